/*
 * Runs the baseball game's MIDlet. It restores the saved locale, options and an unfinished game
 * from record stores, steps the game logic, and writes those stores back when the application is
 * destroyed. The constructor reads the locale, builds the TribalGame canvas, computes the screen
 * scale and starts a thread on this object. initialize then loads options, screens and sprites,
 * builds the BaseballScreen and restores any saved game. Static fields hold the two screens and
 * the current mode; switchMode unloads the old mode's sprites before loading the new one's. update
 * dispatches on mode, and in game mode it advances the fixed-point state machine held in
 * BaseballScreen.gameState.
 */
package com.dorbeno.j2me.game;

import game.engine.BaseballScreen;
import game.engine.GameMidlet;
import game.engine.GameState;
import game.engine.Platform;
import game.engine.Projection;
import game.engine.ScreenManager;
import game.engine.Strings;
import game.engine.TribalGame;
import game.engine.Transition;
import game.engine.VehicleController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends GameMidlet
{
	/**
	 * Game screen built in initialize; it stays null if its constructor throws, and switchMode and
	 * update reach it through this field.
	 */
	public static BaseballScreen gameWorld = null;
	/**
	 * Menu canvas, created in the constructor and made current before the game screen exists.
	 */
	public static TribalGame gameCanvas = null;
	/**
	 * Selects what update does: 0 goes to the menu through showMenu, 1 ticks the menu canvas, 2
	 * runs the game logic, and any other value makes update return without a refresh.
	 */
	public static int mode = 0;
	/**
	 * Raised by initialize and switchMode, and cleared by the next unpaused update.
	 */
	public static boolean repaintPending = false;
	/**
	 * Time of the last unpaused update in milliseconds; -1 means none has run yet, so the first
	 * tick skips the stall check.
	 */
	private long lastTickTime = -1L;
	/**
	 * Set at the end of switchMode so that the next tick, which may follow sprite loading and
	 * garbage collection, is not counted as a stall.
	 */
	private static boolean justSwitched = false;
		
	/**
	 * Opens the named store and creates it if it is absent; on failure it returns null instead of
	 * throwing, so every caller tests for null first.
	 */
	private static synchronized RecordStore openStore(String away)
	{
		try {
			return RecordStore.openRecordStore(away, true);
			} 
		catch (RecordStoreException e) {}
		
		return null;
	}

	/**
	 * Deletes the named store and ignores a missing store or any other store error, which lets
	 * destroyApp delete a store before every rewrite.
	 */
	private static synchronized void deleteStore(String away)
	{
		try {
			RecordStore.deleteRecordStore(away);
			} 
		catch (RecordStoreNotFoundException e) 
		{ 
		}
		catch (RecordStoreException e) {}
	}

	/**
	 * First stage of start-up; initialize finishes the loading once the canvas and thread exist.
	 */
	public GameApp()
	{			
		RecordStore localeStore = null;
		DataInputStream localeInput = null;
		ByteArrayInputStream localeBuffer = null;

		try
		{
			// Restores the locale from record 1 of the locale store; a missing store, a missing
			// record or a short read leaves Strings.locale unchanged.
			localeStore = openStore("locale");

			if(localeStore != null)
			{
				try
				{
					try
					{
						byte[] data = localeStore.getRecord(1);
						localeBuffer = new ByteArrayInputStream(data);
						localeInput = new DataInputStream(localeBuffer);

						try
						{
							// destroyApp writes this record with Strings.save; it is read back
							// here as a single short.
							Strings.locale = localeInput.readShort();
						}
						catch(Exception readError)
						{
							readError.printStackTrace();
						}
					}
					catch(Exception recordError)
					{
						localeStore.closeRecordStore();
					}
				}
				finally
				{
					try
					{
						// If getRecord threw, these streams are still null and the close calls
						// throw, and the empty catch absorbs that.
						localeBuffer.close();
						localeInput.close();
					}
					catch(Exception closeError)
					{
						;
					}

				}

				localeStore.closeRecordStore();
			}
		}
		catch(Exception storeError)
		{
			;
		}
		// This runs after the locale read, so Strings.locale is already set when the string table
		// is loaded.
		Strings.load("/ml.bin");
		gameCanvas = new TribalGame();
		
		gameCanvas.color = 0xFFFFFF;
		GameState.setCurrent(gameCanvas);
		System.currentTimeMillis();
		Platform.init();

		// 16.16 fixed-point scale of the screen against the 176x220 base layout
		int baseWidth = 176;
		int baseHeight = 220;

		// Shifting by 16 twice and dividing by base<<16 reduces to (size<<16)/base. A 240x320
		// screen gives scaleX 89367 (about 1.36) and scaleY 95325 (about 1.45); a 176x220 screen
		// gives exactly 65536 for both.
		if(GameState.screenWidth < 0)
		{
			GameState.scaleX = (int)(((long)(-(-GameState.screenWidth << 16)) << 16) / (baseWidth << 16));
		}
		else
		{
			GameState.scaleX = (int)(((long)(GameState.screenWidth << 16) << 16) / (baseWidth << 16));
		}

		if(GameState.screenHeight < 0)
		{
			GameState.scaleY = (int)(((long)(-(-GameState.screenHeight << 16)) << 16) / (baseHeight << 16));
		}
		else
		{
			GameState.scaleY = (int)(((long)(GameState.screenHeight << 16) << 16) / (baseHeight << 16));
		}

		GameApp app = this;

		try
		{
			// The application runs on its own thread; if creating or starting that thread throws
			// an Error, the game exits.
			Thread thread = new Thread(app);
			thread.start();
		}
		catch(Error err)
		{
			exitGame();
		}

	}

	/**
	 * Second start-up stage: options, screens, sprites, the game screen and any saved game are
	 * loaded in that order, and only then is started set.
	 */
	public final void initialize()
	{
		RecordStore optionsStore = null;
		DataInputStream optionsInput = null;
		ByteArrayInputStream optionsBuffer = null;

		try
		{
			// Options come from record 1 of the options store and are parsed by TribalGame.load;
			// on any failure TribalGame keeps the values it already holds.
			optionsStore = openStore("options");

			if(optionsStore != null)
			{
				try
				{
					try
					{
						byte[] data = optionsStore.getRecord(1);
						optionsBuffer = new ByteArrayInputStream(data);
						TribalGame.load(optionsInput = new DataInputStream(optionsBuffer));
					}
					catch(Exception recordError)
					{
						optionsStore.closeRecordStore();
					}
				}
				finally
				{
					try
					{
						optionsBuffer.close();
						optionsInput.close();
					}
					catch(Exception closeError)
					{
						;
					}

				}

				optionsStore.closeRecordStore();
			}
		}
		catch(Exception storeError)
		{
			;
		}

		try
		{
			// A failure while loading screens is ignored, and start-up goes on.
			gameCanvas.loadScreens();
		}
		catch(Exception ex){}
		TribalGame tribal = gameCanvas;
		repaintPending = true;
		// The splash reference is dropped before System.gc so its memory can be reclaimed before
		// the sprite sheet loads.
		tribal.splash = null;
		System.gc();

		TribalGame.spriteSheet.load();
		// ready marks the menu canvas as loaded; switchMode tests it to decide whether to tear the
		// canvas down or reload its sprite sheet.
		tribal.loadStep = 4;
		tribal.ready = true;
		
		try 
		{
			// If construction throws, gameWorld stays null.
			gameWorld = new BaseballScreen();
		}
		catch(Exception ex)
		{
			
		}
		// Restores any saved game before started is set; started is what lets startApp reload a
		// game and destroyApp save one.
		loadGame();
		GameMidlet.started = true;
	}

	/**
	 * onEmptyStack is called only after switchMode has made the canvas current and loaded its
	 * sprites.
	 */
	public static void showMenu()
	{
		switchMode(1);
		gameCanvas.onEmptyStack();
	}

	/**
	 * Leaves the current mode first, freeing its resources, and then enters newMode. A switch from
	 * mode 1 to mode 1 therefore hides the current screen and reloads the sprite sheet.
	 */
	public static void switchMode(int newMode)
	{
		repaintPending = true;

		switch(mode)
		{
			case 1:
				TribalGame target = gameCanvas;
				// Only a loaded canvas is torn down: ready is cleared and the current screen is
				// hidden.
				if(target.ready)
				{
					target.ready = false;
					repaintPending = true;

					if(ScreenManager.currentScreen != null)
					{
						ScreenManager.currentScreen.hide();
					}
				}
				break;
			
			case 2:
				BaseballScreen game = gameWorld;
				repaintPending = true;
				try 
				{  
					// Resetting lastStage and unloading the game sprites, the ball sprites and
					// four animation sets releases the game screen's graphics; an exception stops
					// the unloading at that point and is ignored.
					game.lastStage = -1;
					System.gc();
					game.gameSprites.unload();
					BaseballScreen.ballSprites.unload();

					for(int sets = 0; sets < 4; sets++)
					{
						game.animSets[sets].unload();
					}
				} 
				catch(Exception ex5) {}				
		}
		
		// Collects garbage between leaving the old mode and entering the new one.
		System.gc();
		mode = newMode;
		
		switch(newMode)
		{
			case 0:
				GameState.setCurrent(gameCanvas);
				break;
				
			case 1:
				GameState.setCurrent(gameCanvas);
				TribalGame target = gameCanvas;
				// The sprite sheet is loaded only after a previous exit from mode 1 cleared ready.
				// Entering from mode 0 after initialize, which already loaded it, therefore does
				// not load it twice.
				if(!target.ready)
				{
					repaintPending = true;
					TribalGame.spriteSheet.load();
					target.ready = true;
				}
				break;
			
			case 2:
				BaseballScreen game = gameWorld;
				
				// wait until the game screen has finished loading
				while(!game.ready) 
				{
					// Polls every 50 ms, and the caller is blocked for as long as ready stays
					// false.
					try
					{
						Thread.sleep(50L);
					}
					catch(Exception ex3) 
					{ 
					}
				}
										
				BaseballScreen.menu.selected = 1;
				game = gameWorld;
				repaintPending = true;
				
				try
				{
					// The display update, sprite loads and switchSides run before the screen
					// becomes current; their failures are ignored.
					game.updateDisplay();
					game.gameSprites.load();
					BaseballScreen.ballSprites.load();
					game.switchSides();
				}
				catch(Exception ex4) { }
										
				GameState.setCurrent(gameWorld);
				BaseballScreen.buildMenus();				
				break;			
		}

		justSwitched = true;
	}

	/**
	 * Does nothing while paused. Otherwise it checks for a stall, stamps the time and dispatches
	 * on mode. GameState.refresh runs after modes 0 and 1, and after mode 2 only when gameWorld
	 * exists.
	 */
	public final void update()
	{
		if(!paused) 
		{			
			// a long stall during play pauses the game
			if(GameState.current == gameWorld && !justSwitched && lastTickTime > 0) 
			{
				// Example: a tick at 10000 ms and then one at 12500 ms gives 2500, above 2000, so
				// the game pauses; this tick still runs to the end, because paused was tested
				// above.
				long elapsed = System.currentTimeMillis() - lastTickTime;
				if (elapsed > 2000L) pause();	
			}
			
			lastTickTime = System.currentTimeMillis();
			justSwitched = false;

			if(repaintPending)
			{
				repaintPending = false;
			}

			switch(mode)
			{
				case 0:
					showMenu();
					break;
					
				case 1:
					gameCanvas.tickEffects();
					break;
				
				case 2:
					BaseballScreen gameWorld0 = gameWorld;				
		
					if(gameWorld0 != null)
					{	
						BaseballScreen t = gameWorld0;						
						// delta, which is also the amount later added to stateTime, scales each
						// per-tick movement below; frameDelta drives frameTimer, timer and
						// delayMs.
						int delta = GameMidlet.elapsed;
						
						// frameTimer flips the screen's humanTurn once every pitchDelay, even
						// while the screen is transitioning or paused. Subtracting keeps the
						// overshoot: with pitchDelay 1000, a frameTimer of 980 plus 50 gives 1030,
						// flips, and leaves 30.
						t.frameTimer += GameMidlet.frameDelta;
												
						if(t.frameTimer > t.pitchDelay) 
						{
							t.humanTurn = !t.humanTurn;
							t.frameTimer -= t.pitchDelay;
						}
						
						// While the screen is transitioning or paused, only bowlerFrameCount
						// advances.
						if(!BaseballScreen.transitioning && !BaseballScreen.paused) 
						{						
							int x = delta;
							int z = delta;
							
							// Aiming runs in states 2 to 4: pitchAngle and rollAngle, each kept
							// within 0..65536, are steered by the computer or the player and then
							// mapped to startPos.
							if(BaseballScreen.gameState.state >= 2 && BaseballScreen.gameState.state < 5)
							{
								x = (int) ((long) x << 16 >> 16);
								z = (int) ((long) z << 16 >> 16);
								
								if(BaseballScreen.gameState.autoPlay) 
								{
									// skillFactor is difficultyTable[7] as a 16.16 fraction of
									// 100, then squared. A table value of 50 gives 32768 and then
									// 16384, so z becomes a quarter of delta.
									int skillFactor = ((VehicleController.difficultyTable[7] < 0 ? -(-VehicleController.difficultyTable[7] << 16) : VehicleController.difficultyTable[7] << 16) / 100);
									skillFactor = (int) ((long) skillFactor * skillFactor >> 16);
									
									x = ((x ^ skillFactor) & 0x8000000) != 0 ? -(int) ((long) -x * skillFactor >> 16) : (int) ((long) x * skillFactor >> 16);
									x = (((x ^ 65536) & 0x8000000) != 0) ? -(int) ((long) -x << 16 >> 16) : (int) ((long) x << 16 >> 16);
									z = ((z ^ skillFactor) & 0x8000000) != 0 ? -(int) ((long) -z * skillFactor >> 16) : (int) ((long) z * skillFactor >> 16);
	
									// The computer moves pitchAngle toward spin by at most x per
									// tick and snaps when within x. After a snap the two are equal
									// and neither step below fires. Example: spin 40000,
									// pitchAngle 30000 and x 4096 give 34096.
									if((BaseballScreen.gameState.spin - BaseballScreen.gameState.pitchAngle < 0 ? -(BaseballScreen.gameState.spin - BaseballScreen.gameState.pitchAngle) : BaseballScreen.gameState.spin - BaseballScreen.gameState.pitchAngle) < x) {
										BaseballScreen.gameState.pitchAngle = BaseballScreen.gameState.spin;
									}
	
									if(BaseballScreen.gameState.spin < BaseballScreen.gameState.pitchAngle) {
										BaseballScreen.gameState.pitchAngle -= x;
									}
	
									if(BaseballScreen.gameState.spin > BaseballScreen.gameState.pitchAngle) {
										BaseballScreen.gameState.pitchAngle += x;
									}
	
									// rollAngle follows spinBias by the same rule, with step z.
									if((BaseballScreen.gameState.spinBias - BaseballScreen.gameState.rollAngle < 0 ? -(BaseballScreen.gameState.spinBias - BaseballScreen.gameState.rollAngle) : BaseballScreen.gameState.spinBias - BaseballScreen.gameState.rollAngle) < z) {
										BaseballScreen.gameState.rollAngle = BaseballScreen.gameState.spinBias;
									}
	
									if(BaseballScreen.gameState.spinBias < BaseballScreen.gameState.rollAngle) {
										BaseballScreen.gameState.rollAngle -= z;
									}
	
									if(BaseballScreen.gameState.spinBias > BaseballScreen.gameState.rollAngle) {
										BaseballScreen.gameState.rollAngle += z;
									}
								} 
								else if(BaseballScreen.batterMeter.state == 0 && BaseballScreen.gameState.currentSide == 0) 
								{
									// The player aims only while the batter meter is in state 0
									// and side 0 is active. Key bits 2 and 4 lower and raise
									// pitchAngle; bits 1 and 8 lower and raise rollAngle.
									if((GameState.keyStates & 2) != 0) {
										BaseballScreen.gameState.pitchAngle -= x;
									}
	
									if((GameState.keyStates & 4) != 0) {
										BaseballScreen.gameState.pitchAngle += x;
									}
	
									if((GameState.keyStates & 1) != 0) {
										BaseballScreen.gameState.rollAngle -= z;
									}
	
									if((GameState.keyStates & 8) != 0) {
										BaseballScreen.gameState.rollAngle += z;
									}
								}
																	
								if(BaseballScreen.gameState.pitchAngle < 0) {
										BaseballScreen.gameState.pitchAngle = 0;
									} else if( BaseballScreen.gameState.pitchAngle > 65536) {
										BaseballScreen.gameState.pitchAngle = 65536;
									}
	
									if(BaseballScreen.gameState.rollAngle < 0) {
										BaseballScreen.gameState.rollAngle = 0;
									} else if(BaseballScreen.gameState.rollAngle > 65536) {
										BaseballScreen.gameState.rollAngle = 65536;
									}
	
									// The centre value 32768 leaves hoverTarget unchanged.
									// pitchAngle 0 adds 32768*154926>>16 = 77463 to
									// hoverTarget[0], and 65536 subtracts the same amount;
									// rollAngle offsets hoverTarget[1] by its distance from 32768.
									int meter = VehicleController.hoverTarget[0] + (((32768 - BaseballScreen.gameState.pitchAngle ^ 154926) & 0x8000000) != 0 ? -(int) ((long) -(32768 - BaseballScreen.gameState.pitchAngle) * 154926L >> 16) : (int) ((long) (32768 - BaseballScreen.gameState.pitchAngle) * 154926L >> 16));
									int pos = VehicleController.hoverTarget[1] + ((((BaseballScreen.gameState.rollAngle - 32768) ^ 65536) & 0x8000000) != 0 ? -(int) ((long) -(BaseballScreen.gameState.rollAngle - 32768) << 16 >> 16) : (int) ((long) (BaseballScreen.gameState.rollAngle - 32768) << 16 >> 16));
	
									// The projection is recomputed only when startPos actually
									// changes.
									if(BaseballScreen.gameState.startPos[0] != meter || BaseballScreen.gameState.startPos[1] != pos) {
										BaseballScreen.gameState.startPos[0] = meter;
										BaseballScreen.gameState.startPos[1] = pos;
										Projection.transformVertex(BaseballScreen.batterScreen, BaseballScreen.gameState.startPos);
									}
		
										Transition meterBar = BaseballScreen.batterMeter;
										// The batter meter shows pos[1] relative to originPos[1].
										pos = BaseballScreen.gameState.pos[1] - VehicleController.originPos[1]; 
										meterBar.current = pos;
								}
						
								// Per-state input and animation; this switch reads keys and sets
								// frames, and the second switch below advances the simulation.
								switch(BaseballScreen.gameState.state)
								{
									case 0:
										// Key bit 16 starts aiming, but only after stateTime has
										// passed 65536.
										if((GameState.keyStates & 16) != 0 && BaseballScreen.gameState.stateTime > 65536) {
											BaseballScreen.gameState.setState(2);
										}
										break;
									case 2:
										// Only side 1 runs the pitch meter. wheelPos bounces
										// between 0 and 65536 at ballSpeedScale*delta, and forcing
										// the sign at each end reverses it. Example: wheelPos
										// 60000, speed 131072 and delta 4096 give 68192, which is
										// clamped to 65536 with the speed made negative.
										if(BaseballScreen.gameState.currentSide == 1) {
											t.frameCounter -= delta;
											BaseballScreen.gameState.wheelPos += ((t.ballSpeedScale ^ delta) & 0x8000000) != 0 ? -(int) ((long) -t.ballSpeedScale * delta >> 16) : (int) ((long) t.ballSpeedScale * delta >> 16);
	
											if(BaseballScreen.gameState.wheelPos > 65536) {
												t.ballSpeedScale = -(t.ballSpeedScale < 0 ? -t.ballSpeedScale : t.ballSpeedScale);
												BaseballScreen.gameState.wheelPos = 65536;
											}
	
											if(BaseballScreen.gameState.wheelPos < 0) {
												t.ballSpeedScale = t.ballSpeedScale < 0 ? -t.ballSpeedScale : t.ballSpeedScale;
												BaseballScreen.gameState.wheelPos = 0;
											}
	
											BaseballScreen.pitchMeter.state = 0;
											BaseballScreen.pitchMeter.current = BaseballScreen.gameState.wheelPos;
	
											// Key bit 16 locks the meter and moves to state 3, but
											// not while gameState.humanTurn is set.
											if((GameState.keyStates & 16) != 0 && !BaseballScreen.gameState.humanTurn) {
												BaseballScreen.gameState.setState(3);
											} 
										}
	
										break;
									case 3:
										VehicleController gs = BaseballScreen.gameState;
										if(BaseballScreen.bowlerIndex == 0 && BaseballScreen.bowlerAnim != null) 
										{
											// The bowler animation uses only the last quarter of
											// progress(frameCount*4). With 8 frames, progress 28
											// gives frame 4, anything up to 24 gives 0, and 31 or
											// more gives 7.
											BaseballScreen.bowlerFrame = (BaseballScreen.bowlerFrame = gs.progress(BaseballScreen.bowlerAnim.frameCount << 2)) - BaseballScreen.bowlerAnim.frameCount * 3 < 0 ? 0 : (BaseballScreen.bowlerFrame - BaseballScreen.bowlerAnim.frameCount * 3 > BaseballScreen.bowlerAnim.frameCount - 1 ? BaseballScreen.bowlerAnim.frameCount - 1 : BaseballScreen.bowlerFrame - BaseballScreen.bowlerAnim.frameCount * 3);
										} 
										else 
										{
											BaseballScreen.bowlerFrame = 0;
										}
	
										// Steering runs on side 1 while progress(4) is below 3.
										// pitchIndex and swingIndex first decay toward 0 by
										// returnStep (2.0*delta) and snap to 0 within that step;
										// then held keys add or remove turnStep (4.0*delta), so a
										// held key nets 2.0*delta per tick in its own direction.
										if(BaseballScreen.gameState.currentSide == 1 && BaseballScreen.gameState.progress(4) < 3) 
										{										
											int turnStep = (int)((long)262144 * delta >> 16);
											int returnStep = (int)((long)131072 * delta >> 16);
											
											if((BaseballScreen.pitchIndex < 0 ? -BaseballScreen.pitchIndex : BaseballScreen.pitchIndex) < returnStep) 
											{
												BaseballScreen.pitchIndex = 0;
											} 
											else 
											{
												BaseballScreen.pitchIndex -= (BaseballScreen.pitchIndex > 0 ? 1 : (BaseballScreen.pitchIndex < 0 ? -1 : 0)) * returnStep;
											}
	
											if((BaseballScreen.swingIndex < 0 ? -BaseballScreen.swingIndex : BaseballScreen.swingIndex) < returnStep) 
											{
												BaseballScreen.swingIndex = 0;
											} 
											else 
											{
												BaseballScreen.swingIndex -= (BaseballScreen.swingIndex > 0 ? 1 : (BaseballScreen.swingIndex < 0 ? -1 : 0)) * returnStep;
											}
	
											if((GameState.keyStates & 2) != 0) 
											{
												BaseballScreen.pitchIndex += turnStep;
											}
	
											if((GameState.keyStates & 4) != 0) 
											{
												BaseballScreen.pitchIndex -= turnStep;
											}
	
											if((GameState.keyStates & 1) != 0) 
											{
												BaseballScreen.swingIndex += turnStep;
											}
	
											if((GameState.keyStates & 8) != 0) 
											{
												BaseballScreen.swingIndex -= turnStep;
											}
	
											// tiltAngle and yawAngle integrate pitchIndex and
											// swingIndex over delta and are clamped to 0..65536.
											BaseballScreen.gameState.tiltAngle = BaseballScreen.gameState.tiltAngle + (((BaseballScreen.pitchIndex ^ delta) & 0x8000000) != 0 ? -(int) ((long) -BaseballScreen.pitchIndex * delta >> 16) : (int) ((long) BaseballScreen.pitchIndex * delta >> 16)) < 0 ? 0 : (BaseballScreen.gameState.tiltAngle + (((BaseballScreen.pitchIndex ^ delta) & 0x8000000) != 0 ? -(int) ((long) -BaseballScreen.pitchIndex * delta >> 16) : (int) ((long) BaseballScreen.pitchIndex * delta >> 16)) > 65536 ? 65536 : BaseballScreen.gameState.tiltAngle + (((BaseballScreen.pitchIndex ^ delta) & 0x8000000) != 0 ? -(int) ((long) -BaseballScreen.pitchIndex * delta >> 16) : (int) ((long) BaseballScreen.pitchIndex * delta >> 16)));
											BaseballScreen.gameState.yawAngle = BaseballScreen.gameState.yawAngle + (((BaseballScreen.swingIndex ^ delta) & 0x8000000) != 0 ? -(int) ((long) -BaseballScreen.swingIndex * delta >> 16) : (int) ((long) BaseballScreen.swingIndex * delta >> 16)) < 0 ? 0 : (BaseballScreen.gameState.yawAngle + (((BaseballScreen.swingIndex ^ delta) & 0x8000000) != 0 ? -(int) ((long) -BaseballScreen.swingIndex * delta >> 16) : (int) ((long) BaseballScreen.swingIndex * delta >> 16)) > 65536 ? 65536 : BaseballScreen.gameState.yawAngle + (((BaseballScreen.swingIndex ^ delta) & 0x8000000) != 0 ? -(int) ((long) -BaseballScreen.swingIndex * delta >> 16) : (int) ((long) BaseballScreen.swingIndex * delta >> 16)));
										}
	
										// When gameState.humanTurn is set, tilt and yaw are pulled
										// toward speedScale and randomOffset at 0.5*delta per
										// tick, using the same snap-then-step rule, and then
										// clamped.
										if(BaseballScreen.gameState.humanTurn) 
										{
											int turnStep = (int)((long)32768 * delta >> 16);
											if((BaseballScreen.gameState.tiltAngle - BaseballScreen.gameState.speedScale < 0 ? -(BaseballScreen.gameState.tiltAngle - BaseballScreen.gameState.speedScale) : BaseballScreen.gameState.tiltAngle - BaseballScreen.gameState.speedScale) < turnStep) 
											{
												BaseballScreen.gameState.tiltAngle = BaseballScreen.gameState.speedScale;
											}
	
											if((BaseballScreen.gameState.yawAngle - BaseballScreen.gameState.randomOffset < 0 ? -(BaseballScreen.gameState.yawAngle - BaseballScreen.gameState.randomOffset) : BaseballScreen.gameState.yawAngle - BaseballScreen.gameState.randomOffset) < turnStep) 
											{
												BaseballScreen.gameState.yawAngle = BaseballScreen.gameState.randomOffset;
											}
	
											if(BaseballScreen.gameState.tiltAngle < BaseballScreen.gameState.speedScale) 
											{
												BaseballScreen.gameState.tiltAngle += turnStep;
											}
	
											if(BaseballScreen.gameState.tiltAngle > BaseballScreen.gameState.speedScale) 
											{
												BaseballScreen.gameState.tiltAngle -= turnStep;
											}
	
											if(BaseballScreen.gameState.yawAngle < BaseballScreen.gameState.randomOffset) 
											{
												BaseballScreen.gameState.yawAngle += turnStep;
											}
	
											if(BaseballScreen.gameState.yawAngle > BaseballScreen.gameState.randomOffset) 
											{
												BaseballScreen.gameState.yawAngle -= turnStep;
											}
	
											if(BaseballScreen.gameState.tiltAngle < 0) {
												BaseballScreen.gameState.tiltAngle = 0;
											} else if(BaseballScreen.gameState.tiltAngle > 65536) {
												BaseballScreen.gameState.tiltAngle = 65536;
											}
	
											if(BaseballScreen.gameState.yawAngle < 0) {
												BaseballScreen.gameState.yawAngle = 0;
											} else if(BaseballScreen.gameState.yawAngle > 65536) {
												BaseballScreen.gameState.yawAngle = 65536;
											}
										}
	
										// Screen limits are refreshed on every state-3 tick, after
										// tilt and yaw have changed.
										BaseballScreen.updateScreenLimits();
										break;
									case 4:
										// The batter animation advances only once it has started
										// (batterFrame above 0) or under autoPlay, and in state 4
										// only within the last 8192 of stateDuration.
										if(BaseballScreen.batterFrame > 0 || BaseballScreen.gameState.autoPlay) 
										{
											if(BaseballScreen.gameState.stateTime >= BaseballScreen.gameState.stateDuration - 8192) 
											{											
												BaseballScreen.timerTicks += GameMidlet.elapsed;
	
												if(BaseballScreen.batterAnim != null) {
													// The frame is timerTicks*4 times frameCount, taken
													// as a whole number and clamped to 1..frameCount-1.
													// With timerTicks 4096 and 8 frames, 16384*8 =
													// 131072 gives frame 2.
													BaseballScreen.batterFrame = (BaseballScreen.batterFrame = (BaseballScreen.batterFrame = (((BaseballScreen.batterFrame = BaseballScreen.timerTicks << 2) ^ (BaseballScreen.batterAnim.frameCount < 0 ? -(-BaseballScreen.batterAnim.frameCount << 16) : BaseballScreen.batterAnim.frameCount << 16)) & 0x8000000) != 0 ? -(int) ((long) -BaseballScreen.batterFrame * (BaseballScreen.batterAnim.frameCount < 0 ? -(-BaseballScreen.batterAnim.frameCount << 16) : BaseballScreen.batterAnim.frameCount << 16) >> 16) : (int) ((long) BaseballScreen.batterFrame * (BaseballScreen.batterAnim.frameCount < 0 ? -(-BaseballScreen.batterAnim.frameCount << 16) : BaseballScreen.batterAnim.frameCount << 16) >> 16)) < 0 ? -(-BaseballScreen.batterFrame >> 16) : BaseballScreen.batterFrame >> 16) < 1 ? 1 : (BaseballScreen.batterFrame > BaseballScreen.batterAnim.frameCount - 1 ? BaseballScreen.batterAnim.frameCount - 1 : BaseballScreen.batterFrame);
												}
											}
										}
	
										break;
									case 5:
									case 6:										
										// pitcherScreen is re-projected from prevPos only while
										// posDelta[0] is 16 or more in size, and it is then turned
										// from 16.16 into whole units with the sign kept.
										if(BaseballScreen.gameState.posDelta[0] <= -16 || BaseballScreen.gameState.posDelta[0] >= 16) 
										{
											Projection.transformVertex(BaseballScreen.pitcherScreen, BaseballScreen.gameState.prevPos);
											BaseballScreen.pitcherScreen[0] = BaseballScreen.pitcherScreen[0] < 0 ? -(-BaseballScreen.pitcherScreen[0] >> 16) : BaseballScreen.pitcherScreen[0] >> 16;
											BaseballScreen.pitcherScreen[1] = BaseballScreen.pitcherScreen[1] < 0 ? -(-BaseballScreen.pitcherScreen[1] >> 16) : BaseballScreen.pitcherScreen[1] >> 16;
										}
	
										if(BaseballScreen.batterFrame > 0 || BaseballScreen.gameState.autoPlay)
										{											
											BaseballScreen.timerTicks += GameMidlet.elapsed;
	
											// Cases 5 and 6 animate only batter 0; any other
											// batter is held at frame 0.
											if(BaseballScreen.batterIndex == 0 && BaseballScreen.batterAnim != null) 
											{
												BaseballScreen.batterFrame = (BaseballScreen.batterFrame = (BaseballScreen.batterFrame = (((BaseballScreen.batterFrame = BaseballScreen.timerTicks << 2) ^ (BaseballScreen.batterAnim.frameCount < 0 ? -(-BaseballScreen.batterAnim.frameCount << 16) : BaseballScreen.batterAnim.frameCount << 16)) & 0x8000000) != 0 ? -(int) ((long) -BaseballScreen.batterFrame * (BaseballScreen.batterAnim.frameCount < 0 ? -(-BaseballScreen.batterAnim.frameCount << 16) : BaseballScreen.batterAnim.frameCount << 16) >> 16) : (int) ((long) BaseballScreen.batterFrame * (BaseballScreen.batterAnim.frameCount < 0 ? -(-BaseballScreen.batterAnim.frameCount << 16) : BaseballScreen.batterAnim.frameCount << 16) >> 16)) < 0 ? -(-BaseballScreen.batterFrame >> 16) : BaseballScreen.batterFrame >> 16) < 1 ? 1 : (BaseballScreen.batterFrame > BaseballScreen.batterAnim.frameCount - 1 ? BaseballScreen.batterAnim.frameCount - 1 : BaseballScreen.batterFrame);
											} 
											else 
											{
												BaseballScreen.batterFrame = 0;
											}
										}
	
										// Bowlers 2 and 3 loop their animation at 16 frames per
										// 65536 of stateTime, or 8 when slowAnim is set. The mask
										// wraps the index: with 8 frames, index 11 becomes 3.
										if(BaseballScreen.bowlerAnim != null && (BaseballScreen.bowlerIndex == 2 || BaseballScreen.bowlerIndex == 3)) {
											if(BaseballScreen.slowAnim) 
											{
												BaseballScreen.bowlerFrame = BaseballScreen.gameState.stateTime << 3;
											} else 
											{
												BaseballScreen.bowlerFrame = BaseballScreen.gameState.stateTime << 4;
											}
											
											BaseballScreen.bowlerFrame = (BaseballScreen.bowlerFrame = BaseballScreen.bowlerFrame < 0 ? -(-BaseballScreen.bowlerFrame >> 16) : BaseballScreen.bowlerFrame >> 16) & BaseballScreen.bowlerAnim.frameCount - 1;
										}
										break;
									case 7:
										// Key bit 16 returns to state 0 unless the intro is
										// showing.
										if((GameState.keyStates & 16) != 0 && !BaseballScreen.intro) {
											BaseballScreen.gameState.setState(0);
										}
										break;
										
									default:
										break;	
								}
		
								VehicleController state = BaseballScreen.gameState;
								int elapsed = GameMidlet.elapsed;
										
								// stateTime grows by elapsed in every state; in mode 1 the
								// countdown timer also runs down by frameDelta.
								state.stateTime += elapsed;
								
								if(state.mode == 1)
								{
									state.timer -=  GameMidlet.frameDelta;
								}
								
								// During the intro the simulation below is skipped. delayMs counts
								// down, and once it is negative and the game is not over, the code
								// either opens the stats menu (TribalGame mode 2, with bonusRound
								// set when stage is 2) or returns to the menu. Each break here
								// leaves the mode switch, so refresh still runs.
								if(BaseballScreen.intro) 
								{
									VehicleController v = state;
																
									state.delayMs -= GameMidlet.frameDelta;
									
									if(v.delayMs < 0) 
									{
										if(!BaseballScreen.gameOver) {
											if(TribalGame.mode == 2) 
											{
												TribalGame canvas = gameCanvas;
												boolean bRnd = v.stage == 2; 
												canvas.bonusRound = bRnd;
												canvas.requestScreen(TribalGame.statsMenu);
										
												if(v.stage == 3) 
												{
												}
												break;
											} 

											showMenu();
											TribalGame.instance.update();
										}
									}
									
									break;
								}
		
								switch(state.state) 
								{	
									case 2:
										state.updateSteerAngle();
										// State 2 ends once humanTurn is set and stateTime exceeds
										// stateDuration.
										if(state.humanTurn && state.stateTime > state.stateDuration) {
											state.setState(3);
										}
	
										break;
									
									case 3:
										int cp = state.stateDuration;
	
										// curBonus is the progress through state 3 in 16.16:
										// stateTime 3000 of 6000 gives 32768. stateDuration must
										// not be 0 or the division throws. updateSteering fires
										// once, on the first tick curBonus passes bonusValue,
										// because bonusFlag is then cleared.
										int curBonus = (int)(((long)state.stateTime << 16) / cp);
										state.updateSteerAngle();
										state.updateTilt();
										
										if(state.bonusFlag) {
											if(curBonus > state.bonusValue) {
												state.updateSteering();
												state.bonusFlag = false;
											}
										}
	
										if(state.stateTime > state.stateDuration) {
											state.setState(4);
										}
	
										break;
									case 4:
										state.updatePhysics();
										break;
									case 5:
									case 6:
										state.updatePhysics();
	
										// Play ends in state 7 once phase passes 7; in mode 1 it
										// also waits for the timer to run out.
										if(state.state < 7 && state.phase > 7 && (state.mode != 1 || state.timer < 0)) {
											state.setState(7);
										}
	
										// prevPos moves by posDelta*elapsed in 16.16, and the
										// first switch projects it into pitcherScreen on the next
										// tick.
										state.prevPos[0] += ((state.posDelta[0] ^ elapsed) & 0x8000000) != 0 ? -(int) ((long) -state.posDelta[0] * elapsed >> 16) : (int) ((long) state.posDelta[0] * elapsed >> 16);
										state.prevPos[1] += ((state.posDelta[1] ^ elapsed) & 0x8000000) != 0 ? -(int) ((long) -state.posDelta[1] * elapsed >> 16) : (int) ((long) state.posDelta[1] * elapsed >> 16);
										break;
										
									default:
										break;
								}

								break;
							}

							// Reached only while the screen is transitioning or paused.
							BaseballScreen.bowlerFrameCount += GameMidlet.elapsed;	
							break;
						}

						// A missing game screen returns without a refresh.
						return;

				default:
					return;
			}

			GameState.refresh();
		}
	}

	/**
	 * Once initialize has finished, every start tries to reload a saved game (loadGame skips this
	 * while a game is in play), and then resumes if paused.
	 */
	public void startApp()
	{		
		if(GameMidlet.started)
		{
			loadGame();
		}
		
		if(paused)
		{
			resume();
		}
	}

	public void pauseApp()
	{
		pause();
	}

	public final void pause()
	{
		paused = true;
	}

	/**
	 * GameState.resumed is set only on a real change out of the paused state.
	 */
	public final void resume()
	{
		if(paused)
		{
			paused = false;
			GameState.resumed = true;
		}
	}

	/**
	 * After start-up has finished, this saves the locale, the game and the options before calling
	 * the superclass. Each store has its own catch, so one failed write does not stop the next.
	 */
	public void destroyApp(boolean unconditional)
	{
		try
		{
			if(started)
			{
				System.out.println("AutoSAve");
				Object localeStore = null;
				// Each store is deleted and recreated before it is written, so the single
				// addRecord becomes record 1 of a fresh store, which is the record the loaders
				// read with getRecord(1).
				deleteStore("locale");

				try 
				{
					localeStore = openStore("locale");

					if(localeStore != null)
					{
						ByteArrayOutputStream dataStore = null;
						DataOutputStream localeOut = null;

						try
						{
							dataStore = new ByteArrayOutputStream();
							localeOut = new DataOutputStream(dataStore);
							Strings.save(localeOut);
							byte[] e = dataStore.toByteArray();
							((RecordStore)localeStore).addRecord(e, 0, dataStore.size());
						}
						finally
						{
							try
							{
								dataStore.close();
								localeOut.close();
							}
							catch(Exception closeError)
							{
								;
							}
							
						}

						((RecordStore)localeStore).closeRecordStore();
					}
				} 
				catch(Exception ex7) { }
				
				Object stateStore = null;
				DataOutputStream stateStream = null;

				// A game is saved only while in play; otherwise the old save is deleted, so
				// loadGame finds nothing to resume.
				if(BaseballScreen.isInPlay())
				{
					deleteStore("game");

					try
					{
						stateStore = openStore("game");
						
						if(stateStore != null)
						{
							ByteArrayOutputStream gameStore = null;

							try
							{
								gameStore = new ByteArrayOutputStream();
								stateStream = new DataOutputStream(gameStore);
								
								// The layout written here is the one loadGame reads back field by
								// field.
								BaseballScreen.saveState(stateStream);
								
								byte[] gameData = gameStore.toByteArray();
								((RecordStore)stateStore).addRecord(gameData, 0, gameStore.size());
							}
							finally
							{
								try
								{
									gameStore.close();
									stateStream.close();
								}
								catch(Exception closeError)
								{
									;
								}

							}

							((RecordStore)stateStore).closeRecordStore();
						}
					} 
					catch(Exception ex10) { }
				} 
				else 
				{
					deleteStore("game");
				}

				deleteStore("options");

				try
				{
					RecordStore optStore = openStore("options");

					if(optStore != null)
					{
						ByteArrayOutputStream optBuffer = null;
						DataOutputStream optStream = null;

						try 
						{  
							optBuffer = new ByteArrayOutputStream();
							optStream = new DataOutputStream(optBuffer);
							// This is the record that initialize parses back with TribalGame.load.
							TribalGame.save(optStream);
							byte[] optData = optBuffer.toByteArray();
							optStore.addRecord(optData, 0, optBuffer.size());
						}
						finally
						{
							try
							{
								optBuffer.close();
								optStream.close();
							}
							catch(Exception ex21)
							{
								
							}

						}

						optStore.closeRecordStore();
					}
				}
				catch(Exception ex15) { }
			}

			super.destroyApp(unconditional);
		}
		catch(Exception ex16) { }
	}

	/**
	 * Restores a saved game only when none is in play; the state is read from record 1 of the game
	 * store.
	 */
	private static void loadGame()
	{		
		if(!BaseballScreen.isInPlay())
		{	
			RecordStore gameStore = null;
			DataInputStream gameInput = null;
			ByteArrayInputStream gameBuffer = null;
	
			try
			{
				gameStore = openStore("game");
	
				if(gameStore != null)
				{
					try
					{
						try
						{
							byte[] data = gameStore.getRecord(1);
							gameBuffer = new ByteArrayInputStream(data);
	
							gameInput = new DataInputStream(gameBuffer);
							
							try
							{
								// The leading boolean says whether a game was saved. The ints that
								// follow come in a fixed order that must match
								// BaseballScreen.saveState, and a short record keeps whatever
								// fields were read before the failure.
								if(gameInput.readBoolean()) 
								{
									// startInning(0) resets the game before the saved values
									// overwrite it.
									BaseballScreen.startInning(0);
									BaseballScreen.gameState.penalty = gameInput.readInt();
									BaseballScreen.gameState.combo = gameInput.readInt();
									BaseballScreen.gameState.scores[0] = gameInput.readInt();
									BaseballScreen.gameState.scores[1] = gameInput.readInt();
									BaseballScreen.gameState.stage = gameInput.readInt();
									BaseballScreen.gameState.turnCount = gameInput.readInt();
									BaseballScreen.gameState.roundCount = gameInput.readInt();
									BaseballScreen.gameState.currentSide = gameInput.readInt();
									BaseballScreen.stage = gameInput.readInt();
									TribalGame.matchIndex = gameInput.readInt();
									TribalGame.level = gameInput.readInt();
	
									TribalGame.tier = gameInput.readInt();
									TribalGame.mode = gameInput.readInt();									
	
									// The difficulty table is chosen from the restored matchIndex,
									// and the animations are loaded, before the state is reset to
									// 0.
									VehicleController.difficultyTable = TribalGame.teamStats[TribalGame.matchIndex];
									BaseballScreen.loadAnimations();
	
									BaseballScreen.gameState.setState(0);
									TribalGame.tierChosen = gameInput.readBoolean();
								}
							} 
							catch(Exception ex1)
							{
								;
							}
						}
						catch(Exception ex)
						{
							gameStore.closeRecordStore();
						}
					}
					finally
					{
						try
						{
							gameBuffer.close();
							gameInput.close();
						}
						catch(Exception ex2)
						{
							;
						}
					}
	
					gameStore.closeRecordStore();
				}
			}
			catch(Exception ex3)
			{
				;
			}
			
		}
	}

}
