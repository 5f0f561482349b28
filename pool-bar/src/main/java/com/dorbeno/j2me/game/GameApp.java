/*
 * Runs the pool game's top-level lifecycle and keeps its data in RMS record stores. The
 * constructor shows the logo screen, loads the fixed-point tables and starts the main loop;
 * initGame then builds the ranking table, sound banks, options, menus and both game screens, and
 * finishes by loading hiscores. currentMode decides which screen tick() updates, and switchMode
 * frees the outgoing mode's resources before preparing the incoming one. The stores are "options",
 * "hiscore", one per MODE_STORES name for progress, and "replay"/"replay_names". Progress, option
 * and hiscore saves delete the store, reopen it and add a single record, so their loaders read
 * record 1.
 */
package com.dorbeno.j2me.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BaseCanvas;
import unnamed.Cache;
import unnamed.Container;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import unnamed.Sound;

public class GameApp extends Cache
{
	/**
	 * Progress store names, indexed by slot number 0 to 4 and by GameMainScreen.subMode; the slot
	 * methods treat -1 as no slot.
	 */
	private static String[] MODE_STORES = {"pro", "career", "quick", "multi", "survival"};
	
	/**
	 * Opens with create set to true, so a missing store is created empty; RecordStoreException
	 * becomes null, and callers test for null instead of catching.
	 */
	private static synchronized RecordStore openStore(String name)
	{
		try
		{
			return RecordStore.openRecordStore(name, true);
		}
		catch (RecordStoreException e)
		{
			return null;
		}
	}
	
	/**
	 * A missing store is ignored, so every save can call this unconditionally before recreating
	 * the store.
	 */
	private static synchronized void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreNotFoundException e) {}
		catch (RecordStoreException e) {}
	}
	
	/**
	 * Opening with create set to false makes a missing store throw, so this returns false without
	 * creating it; a store that did open is closed again.
	 */
	private static synchronized boolean storeExists(String name)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(name, false);
			if (rs == null)
				return false;
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
	
	// References to all the canvas screens
	public static GameScreen gameScreen = null;
	/**
	 * Both game screens stay null until initGame constructs them.
	 */
	public static LevelScreen levelScreen = null;
	private static GameMainScreen mainScreen = null;
	
	/**
	 * Created and reset in initGame before loadHiscores fills it, so a missing hiscore record
	 * leaves the reset table in place.
	 */
	public static RankingTable hiscores = null;
	
	// Game current mode
	public static final int MODE_LOADING = 0;	// Loading screens
	public static final int MODE_MENU = 1;		// Menus mode
	public static final int MODE_LEVELS = 2;	// Levels game mode
	public static final int MODE_MINIGAME = 3;	// Minigame mode
	/**
	 * tick() dispatches on this value, and switchMode reads it to know what to unload.
	 */
	public static int currentMode = MODE_LOADING;
	
	// Audio files
	private static final int SOUND_MUSIC = 0;
	private static final int SOUND_SFX = 1;
	/**
	 * Music track that was playing when audio was paused; -1 means nothing to restore, and
	 * restoreAudio puts it back to -1 after use.
	 */
	private static int savedSoundIndex = -1;
	
	// Music files
	private static String[] MUSIC_FILES = new String[]
	{
		"/menu.mid",
		"/versus.mid",
		"/bar.mid",
	};
	
	// Sound effect files
	private static String[] SFX_FILES = new String[]
	{
		"/ball-hit.amr",
		"/cue-ball.amr",
		"/ball-pocket.amr",
		"/cue-ball-soft.amr",
		"/chalk.amr",
		"/break.amr",
		"/ball-pocket-loud.amr",
		"/ball-hit-hard.amr",
		"/rack.amr",
	};
	
	/**
	 * The main screen with its logo is made current first, then /math.bin is loaded and scaling
	 * computed, all before startMainLoop is called.
	 */
	public GameApp()
	{
		mainScreen = new GameMainScreen();
		mainScreen.setBackgroundColor(0xffffff);
		BaseCanvas.setCurrent(mainScreen);
		mainScreen.setBackgroundImage("/logo.png");
		
		// Store the app startup time
		startTime = System.currentTimeMillis();
		
		FixedPoint.startup(getClass().getResourceAsStream("/math.bin"));
		
		// Compute the game screen scaling
		BaseCanvas.computeScale(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
		
		startMainLoop();
	}
	
	/**
	 * Failures are handled by step: the ranking table and sound banks call abort(2), the menus
	 * abort(1), the game screens abort(3), while a missing or unreadable options record is
	 * ignored.
	 */
	public final void initGame()
	{
		// Try to allocate the highscore list
		try
		{
			hiscores = new RankingTable();
			hiscores.reset();
		}
		catch (Exception e)
		{
			abort(2);
		}
		
		// Create the sound player
		try
		{
			Sound.load(SOUND_MUSIC, MUSIC_FILES);
			Sound.load(SOUND_SFX, SFX_FILES);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			abort(2);
		}
		
		// ...and load the saved options
		RecordStore options = null;
		try
		{
			// A freshly created options store has no record 1, so getRecord throws; the exception
			// is caught and loadSettings is never called.
			options = openStore("options");
			if (options != null)
			{
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				try
				{
					byte[] data = options.getRecord(1);
					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
					GameMainScreen.loadSettings(dis);
				}
				catch (Exception e)
				{
					options.closeRecordStore();
				}
				finally
				{
					try
					{
						bais.close();
						dis.close();
					}
					catch (Exception e) {}
				}
				options.closeRecordStore();
			}
		}
		catch (Exception e) {}
		
		// Build the menus
		try
		{
			mainScreen.setup();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			abort(1);
		}
		
		// Show the title screen
		mainScreen.enterTitleScreen();
		
		// Initialize the main game screen
		try
		{
			// Constructed after the title screen is entered; switchMode and tick use this instance
			// once the mode leaves loading or menu.
			gameScreen = new GameScreen();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			abort(3);
		}

		// Initialize the level screen
		try
		{
			levelScreen = new LevelScreen();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			abort(3);
		}
		
		// Load the highscore list
		loadHiscores();
	}
	
	// Enter the main menu screen
	public static void showMainMenu()
	{
		switchMode(MODE_MENU);
		mainScreen.openMainMenu();
	}
	
	// Change the current scene in the main menus
	public static void showScene(Container cont)
	{
		switchMode(MODE_MENU);
		mainScreen.changeScene(cont);
	}
	
	// Switch between the current game modes
	public static void switchMode(int mode)
	{
		// The outgoing mode's resources are released between beginTransition and endTransition.
		// For example, going from MODE_LEVELS to MODE_MENU unloads the game screen images, then
		// shows the main screen with sound set from GameMainScreen.soundOn.
		beginTransition();
		
		switch (currentMode)
		{
		case MODE_LOADING:
			break;
			
		case MODE_MENU:
			mainScreen.exitTitleScreen();
			break;
			
		case MODE_LEVELS:	// unload stage images
			gameScreen.unloadImages();
			break;
			
		case MODE_MINIGAME:	// Unload the minigame image
			LevelScreen.unloadLevelImage();
			break;
		}
		
		endTransition();
		
		// Set before the new mode's setup, so the next tick already updates the new screen.
		currentMode = mode;
		
		switch (mode)
		{
		case MODE_LOADING:
			BaseCanvas.setCurrent(mainScreen);
			break;
			
		case MODE_MENU:		// Resume the menu
			BaseCanvas.setCurrent(mainScreen);
			Sound.setEnabled(GameMainScreen.soundOn);
			mainScreen.resumeMenu();
			break;
			
		case MODE_LEVELS:
			// Levels setup resets the menu selection to 1 and difficulty to 0 and loads images
			// before the game screen becomes current.
			GameScreen.refreshMainMenu();
			
			GameScreen.mainMenu.selected = 1;
			GameScreen.difficulty = 0;
			TournamentScreen.refreshPortrait();
			
			// Load images and get the event count
			gameScreen.loadImages();
			
			GameScreen.getEventCount();
			GameScreen.getEventTypes();
			BaseCanvas.setCurrent(gameScreen);
			
			GameScreen.resetState();
			break;
			
		case MODE_MINIGAME:
			// The level image is loaded before the level screen becomes current.
			levelScreen.loadLevelImage();
			LevelScreen.initMenus();
			
			BaseCanvas.setCurrent(levelScreen);
			LevelScreen.getEventTypes();
			break;
		}
	}
	
	/**
	 * Advances one frame for the active mode only, then flushes pending repaints.
	 */
	public final void tick()
	{
		switch (currentMode)
		{
		case MODE_MENU:
			mainScreen.updateTimers();
			break;
			
		case MODE_LOADING:	// Animate the logo on startup
			mainScreen.updateIdle();
			break;
			
		case MODE_LEVELS:
			gameScreen.update();
			break;
			
		case MODE_MINIGAME:
			levelScreen.update();
			break;
		}
		BaseCanvas.flushRepaint();
	}
	
	public void startApp()
	{
		// On resume the hiscores are reloaded from RMS, but only after initGame has run and only
		// when there are no unsaved scores.
		if (initialized && !RankingTable.dirty)
			loadHiscores();
		if (paused)
			resumeAudio();
	}

	public void pauseApp()
	{
		pauseAudio();
	}
	
	// Pause the game audio
	public final void pauseAudio()
	{
		// Only the first pause records the playing track and stops sound; later calls leave
		// savedSoundIndex unchanged.
		if (!paused)
		{
			try
			{
				savedSoundIndex = Sound.currentTrack;
				Sound.stopAll();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		paused = true;
	}
	
	public final void resumeAudio()
	{
		// Sound is suspended on the canvas and both sound banks reloaded, but no track is started
		// here.
		if (paused)
		{
			paused = false;
			BaseCanvas.suspend();
			Sound.load(SOUND_MUSIC, MUSIC_FILES);
			Sound.load(SOUND_SFX, SFX_FILES);
		}
	}
	
	/**
	 * On the game or level screen this calls their reset or event-type method; on any other screen
	 * it replays the saved music track after disabling and re-enabling sound. The saved index is
	 * cleared either way, so a track is restored at most once per pause.
	 */
	public final void restoreAudio()
	{
		if (BaseCanvas.instance == gameScreen)
		{
			GameScreen.resetState();
		}
		else if (BaseCanvas.instance == levelScreen)
		{
			LevelScreen.getEventTypes();
		}
		else
		{
			if (savedSoundIndex != -1)
			{
				Sound.setEnabled(false);
				Sound.setEnabled(true);
				Sound.playTrack(SOUND_MUSIC, savedSoundIndex, true);
			}
		}
		savedSoundIndex = -1;
	}

	public void destroyApp(boolean unconditional)
	{
		try
		{
			// Nothing is written if initGame has not run; options are always rewritten and
			// hiscores only when dirty.
			if (initialized)
			{
				Sound.stopAll();
				
				// Save game options to RMS
				deleteStore("options");
				RecordStore options = null;
				try
				{
					options = openStore("options");
					if (options != null)
					{
						ByteArrayOutputStream baos = null;
						DataOutputStream dos = null;
						try
						{
							baos = new ByteArrayOutputStream();
							dos = new DataOutputStream(baos);
							GameMainScreen.saveSettings(dos);
							
							options.addRecord(baos.toByteArray(), 0, baos.size());
						}
						finally
						{
							try
							{
								baos.close();
								dos.close();
							}
							catch (Exception e) {}
						}
						options.closeRecordStore();
					}
				}
				catch (Exception e) {}
				
				// Save hiscores to RMS
				if (RankingTable.dirty)
				{
					deleteStore("hiscore");
					RecordStore hs = null;
					try
					{
						hs = openStore("hiscore");
						if (hs != null)
						{
							ByteArrayOutputStream baos = null;
							DataOutputStream dos = null;
							
							try
							{
								baos = new ByteArrayOutputStream();
								dos = new DataOutputStream(baos);
								hiscores.save(dos);
								
								hs.addRecord(baos.toByteArray(), 0, baos.size());
							}
							finally
							{
								try
								{
									baos.close();
									dos.close();
								}
								catch (Exception e) {}
							}
							hs.closeRecordStore();
						}
					}
					catch (Exception e) {}
				}
			}
			
			super.destroyApp(unconditional);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Write the player progress to a stream
	private static void writeProgress(DataOutputStream dos)
	{
		try
		{
			dos.writeInt(GameMainScreen.gameMode);
			if (GameMainScreen.gameMode == 1)
				Difficulty.save(dos);
			else if (GameMainScreen.gameMode == 2)
				TournamentScene.save(dos);
			else
			gameScreen.writeState(dos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Check whether a saved progress slot exists
	public static boolean slotExists(int slot)
	{
		// Opens without creating, so checking an empty slot leaves no store behind; an index
		// outside MODE_STORES also gives false.
		try
		{
			RecordStore rs = RecordStore.openRecordStore(MODE_STORES[slot], false);
			
			if (rs == null)
				return false;
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	// Kill a saved progress
	public static void deleteSlot(int slot)
	{
		if (slot != -1)
			deleteStore(MODE_STORES[slot]);
	}
	
	// Load a saved progress slot
	public static void loadSlot(int slot)
	{
		// gameMode is read first and picks the reader, so it is already overwritten even when the
		// mode-specific data then fails to load.
		if (slot == -1)
			return;

		RecordStore state = null;
		try
		{
			state = openStore(MODE_STORES[slot]);
			if (state != null)
			{
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				try
				{
					byte[] data = state.getRecord(1);
					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
					
					try
					{
						GameMainScreen.gameMode = dis.readInt();
						if (GameMainScreen.gameMode == 1)
							Difficulty.load(dis);
						else if (GameMainScreen.gameMode == 2)
							TournamentScene.load(dis);
						else
						gameScreen.readState(dis);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				catch (Exception e)
				{
					state.closeRecordStore();
				}
				finally
				{
					try
					{
						bais.close();
						dis.close();
					}
					catch (Exception e) {}
				}
				state.closeRecordStore();
			}
		}
		catch (Exception e) {}
	}
	
	// Save progress to a slot
	public static void saveSlot(int slot)
	{
		// Same delete, open and add sequence as saveAll, but for an explicit slot and without its
		// running or locked checks.
		if (slot == -1)
			return;
		
		// Erase the contents of the selected slot
		deleteStore(MODE_STORES[slot]);
		RecordStore state = null;
		try
		{
			state = openStore(MODE_STORES[slot]);
			if (state != null)
			{
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					writeProgress(dos);
					
					state.addRecord(baos.toByteArray(), 0, baos.size());
				}
				finally
				{
					try
					{
						baos.close();
						dos.close();
					}
					catch (Exception e) {}
				}
				state.closeRecordStore();
			}
		}
		catch (Exception e) {}
	}
	
	// Load the existing highscore table
	private static void loadHiscores()
	{
		RecordStore hs = null;
		try
		{
			hs = openStore("hiscore");
			if (hs != null)
			{
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				try
				{
					byte[] data = hs.getRecord(1);
					bais = new ByteArrayInputStream(data);
					dis = new DataInputStream(bais);
					hiscores.load(dis);
				}
				catch (Exception e)
				{
					hs.closeRecordStore();
				}
				finally
				{
					try
					{
						bais.close();
						dis.close();
					}
					catch (Exception e) {}
				}
				hs.closeRecordStore();
			}
		}
		catch (Exception e) {}
		
		// If either replay store is missing, both are recreated, so their record numbers stay
		// aligned.
		if (!storeExists("replay") || !storeExists("replay_names"))
			resetReplays();
	}
	
	// Delete and reset the replay list
	private static void resetReplays()
	{
		try
		{
			deleteStore("replay");
			deleteStore("replay_names");
		}
		catch (Exception e) {}
		
		RecordStore rs = null;
		RecordStore names = null;
		try
		{
			rs = openStore("replay");
			names = openStore("replay_names");
			
			String e = "EMPTY";
			for (int i = 0; i < 5; ++i)
			   names.addRecord(e.getBytes(), 0, e.length());
			for (int i = 0; i < 12; ++i)
				rs.addRecord(e.getBytes(), 0, e.length());
				
			rs.closeRecordStore();
			names.closeRecordStore();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Returns 0 on success, 1 when the store is full, 2 when a store cannot open or another error
	 * occurs, and 3 when there is no snapshot. Slot n maps to record n + 1: slot 4 writes record 5
	 * in both stores, slot 7 writes only record 8 of "replay", keeping no name.
	 */
	public static int saveReplay(String replayName, int replaySlot)
	{
		if (GameScreen.lastSnapshot == null)
			return 3;
		
		RecordStore rs = openStore("replay");
		RecordStore names = openStore("replay_names");
		if (rs == null || names == null)
		{
			try { rs.closeRecordStore(); } catch (Exception e) {}
			try { names.closeRecordStore(); } catch (Exception e) {}
			return 2;
		}
		
		try
		{
			byte[] data = GameScreen.serializeHistory();
			rs.setRecord(replaySlot + 1, data, 0, data.length);
			
			// Only the first 5 replays have names
			if (replaySlot < 5)
				names.setRecord(replaySlot + 1, replayName.getBytes("UTF-8"), 0, replayName.getBytes("UTF-8").length);
			
			rs.closeRecordStore();
			names.closeRecordStore();
			return 0;
		}
		catch (RecordStoreFullException e)
		{
			try { rs.closeRecordStore(); } catch (Exception e2) {}
			try { names.closeRecordStore(); } catch (Exception e2) {}
			return 1;
		}
		catch (Exception e)
		{
			try { rs.closeRecordStore(); } catch (Exception e2) {}
			try { names.closeRecordStore(); } catch (Exception e2) {}
			return 2;
		}
	}
	
	/**
	 * Reads record replaySlot + 1, matching the numbering saveReplay uses.
	 */
	public static boolean loadReplaySlot(int replaySlot)
	{
		RecordStore rs = openStore("replay");
		try
		{
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
			try
			{
				byte[] data = rs.getRecord(replaySlot + 1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				GameScreen.loadHistory(dis);
			}
			catch (Exception e)
			{
				rs.closeRecordStore();
			}
			finally
			{
				try
				{
					bais.close();
					dis.close();
				}
				catch (Exception e) {}
			}
			rs.closeRecordStore();
		}
		catch (Exception e) { return false; }
		return true;
	}
	
	/**
	 * Loads a replay history bundled in the application's resources instead of RMS; false when the
	 * resource is missing or loadHistory throws.
	 */
	public static boolean loadResource(String file)
	{
		InputStream is;
		if ((is = instance.getClass().getResourceAsStream(file)) == null)
			return false;
		
		DataInputStream dis = new DataInputStream(is);
		try
		{
			GameScreen.loadHistory(dis);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try { dis.close(); } catch (Exception e) {}
		}
		
		return true;
	}
	
	/**
	 * Record i is decoded as UTF-8 into out[i - 1]; after resetReplays this gives five entries,
	 * "EMPTY" where no name was saved. Returns null when the store cannot open, holds no records,
	 * or a read fails.
	 */
	public static String[] readReplayNames()
	{
		RecordStore names = null;
		if ((names = openStore("replay_names")) != null)
		{
			try
			{
				String[] out;
				
				if (names.getNumRecords() <= 0)
				{
					names.closeRecordStore();
					return null;
				}
					
				out = new String[names.getNumRecords()];
				for (int i = 1; i <= names.getNumRecords(); ++i)
				{
					byte[] data = names.getRecord(i);
					out[i - 1] = new String(data, "UTF-8");
				}
				
				names.closeRecordStore();
				return out;
			}
			catch (Exception e)
			{
				return null;
			}
		}

		return null;
	}
	
	/**
	 * Writes progress for the current subMode, then hiscores when dirty, then options
	 * unconditionally, each with the delete-then-add sequence.
	 */
	public static void saveAll()
	{
		// Save the current game state
		if (GameMainScreen.subMode != -1)
		{
			// Progress is saved only while a game is running or when Difficulty is not locked;
			// otherwise the slot keeps its previous contents.
			if (GameScreen.isRunning() || !Difficulty.locked)
			{
				deleteStore(MODE_STORES[GameMainScreen.subMode]);
				RecordStore state = null;
				try
				{
					state = openStore(MODE_STORES[GameMainScreen.subMode]);
					if (state != null)
					{
						ByteArrayOutputStream baos = null;
						DataOutputStream dos = null;
						try
						{
							baos = new ByteArrayOutputStream();
							dos = new DataOutputStream(baos);
							writeProgress(dos);
							
							state.addRecord(baos.toByteArray(), 0, baos.size());
						}
						finally
						{
							try
							{
								baos.close();
								dos.close();
							}
							catch (Exception e) {}
						}
						state.closeRecordStore();
					}
				}
				catch (Exception e) {}
			}
		}

		// Save the current highscores
		if (RankingTable.dirty)
		{
			deleteStore("hiscore");
			RecordStore hs = null;
			try
			{
				hs = openStore("hiscore");
				if (hs != null)
				{
					ByteArrayOutputStream baos = null;
					DataOutputStream dos = null;
					
					try
					{
						baos = new ByteArrayOutputStream();
						dos = new DataOutputStream(baos);
						hiscores.save(dos);
						
						hs.addRecord(baos.toByteArray(), 0, baos.size());
					}
					finally
					{
						try
						{
							baos.close();
							dos.close();
						}
						catch (Exception e) {}
					}
					hs.closeRecordStore();
				}
			}
			catch (Exception e) {}
		}
		
		// And save the options
		deleteStore("options");
		RecordStore options = null;
		try
		{
			options = openStore("options");
			if (options != null)
			{
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
				try
				{
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					GameMainScreen.saveSettings(dos);
					options.addRecord(baos.toByteArray(), 0, baos.size());
				}
				finally
				{
					try
					{
						baos.close();
						dos.close();
					}
					catch (Exception e) {}
				}
				options.closeRecordStore();
			}
		}
		catch (Exception e) {}
	}
}
