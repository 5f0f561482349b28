/*
 * Holds the game's shared state in static fields and drives the MIDlet lifecycle. The constructor
 * or startApp builds the score boards and the menu screen and starts the frame thread. init then
 * loads audio, creates the other screens and restores saved menu state. changeScreen moves between
 * the menu and gameplay views, releasing one screen's resources and resuming the other's. idle and
 * handleInput share Application.paused and a saved track index to stop and restore sound across
 * interruptions. Each persisted item lives in its own RMS store: saves delete the store and add
 * one record, and loads read record 1 back through data streams.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.PlatformInfo;
import unnamed.Screen;
import unnamed.SplashCanvas;

/**
 * Root MIDlet for the game.
 * Manages all screens and overall application lifecycle.
 */
public class GameApp extends Application {

	// Screen state constants
	public static final int SCREEN_NONE = 0;
	/**
	 * screenState holds one of these values. Any other value matches no case in changeScreen, so
	 * only the release, garbage collection and state change happen.
	 */
	public static final int SCREEN_FRONTEND = 1;
	public static final int SCREEN_GAMEPLAY = 2;

	// Active screen instances
	public static GameScene gameState = null;
	/**
	 * frontEnd is built by the constructor or startApp. The other four are built only in init,
	 * each in its own try, so one failing constructor leaves just that field null.
	 */
	public static MenuScreen frontEnd = null;
	public static TeamSelectMenu hud = null;
	public static CharSelectScreen options = null;
	public static DressUpScreen lobby = null;

	// High scores
	public static ScoreBoard quickplayScores = null;
	/**
	 * Both boards hold 8 entries and are rebuilt empty by the constructor, startApp and
	 * resetScoreTables; only loadHighScores fills them from storage.
	 */
	public static ScoreBoard challengeScores = null;

	// Slot data and counters
	public static int[] tempPair = new int[2];
	/**
	 * All eight entries are zeroed by resetCounters, which resetGameData calls.
	 */
	public static int[] slotValues = new int[8];
	public static int timerA = 0;
	public static int timerB = 0;
	public static int speedLevel = 1;
	public static int counterA = 0;
	public static int counterB = 0;
	public static int counterC = 0;
	public static int counterD = 0;
	public static int pendingAction = 0;
	public static int pendingMode = 0;

	// Current screen being displayed
	public static int screenState = SCREEN_NONE;

	// Sound tracking (for pause/resume)
	private static int savedMusicTrack = -1;
	/**
	 * Set to 1 by idle and cleared by handleInput, so repeated idle calls without a resume in
	 * between do nothing. savedMusicTrack, above, stays -1 unless idle recorded a track.
	 */
	private int paused2 = 0;

	// Slot flags
	public static int[] usedSlots = new int[] { 0, 1, 1, 1 };

	// Feature flags
	public static boolean soundEnabled = false;
	public static boolean musicEnabled = false;
	public static boolean vibrationEnabled = false;
	public static boolean tutorialShown = false;
	public static boolean cheatsEnabled = false;
	public static boolean demoMode = false;
	public static boolean networkActive = false;

	// Audio resources
	private static String musicTracks[] =
	{
		"/menu.mid",
		"/menu.mid",
		"/acehood.mid",
		"/djquik.mid",
		"/fatjoe.mid",
		"/murs.mid",
		"/paulwall.mid",
		"/raekwon.mid",
		"/rakim.mid",
		"/florida.mid"
	};
	/**
	 * loadResources receives 0 with the music list and 1 with this list, both in init and again in
	 * onPause.
	 */
	private static String soundFiles[] =
	{
		"/alleffects.amr"
	};

	// When set, only the splash canvas is shown
	public static boolean trialMode = true;

	/**
	 * Start the application.
	 */
	public GameApp()
	{
		// Check trial mode
		if ( trialMode ) return;

		// Setup presentation
		GameScreen.updateScale(240, 320);

		// Setup the math tables
		FixedMath.loadTables();

		// Setup highscore lists
		quickplayScores = new ScoreBoard(8);
		challengeScores = new ScoreBoard(8);

		// Create the front end instance and show it
		frontEnd = new MenuScreen();
		// The frame clock is stamped just before the thread starts. startApp repeats this
		// sequence, and its frontEnd null check skips it when this constructor already ran.
		frontEnd.setBackColor(0xffffff);
		GameScreen.show(frontEnd);

		// Start the frame timer and game thread
		lastFrameTime = System.currentTimeMillis();
		startThread();

		// Setup all game data
		resetGameData();
	}

	// Utility methods
	public static void resetScoreTables() {
		// Replaces both boards with fresh empty ones without touching storage, so a later
		// saveAllHighScores writes the empty lists over the stored scores.
		quickplayScores = null;
		challengeScores = null;
		quickplayScores = new ScoreBoard(8);
		challengeScores = new ScoreBoard(8);
	}

	// Load game resources
	public final void init()
	{
		// Preload music and sounds
		try
		{
			// Each stage of init has its own try. A failure prints the trace, calls setTheme with
			// 2 for audio, 1 for popScreen or 3 for any object construction, and init carries on
			// with the next stage.
			PlatformInfo.loadResources(0, musicTracks);
			PlatformInfo.loadResources(1, soundFiles);
			
			reportMemory();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			
			setTheme(2);
		}
		
		try { frontEnd.popScreen(); } 
		catch ( Exception e )
		{
			e.printStackTrace();
			
			setTheme(1);
		}
		
		reportMemory();
		
		// The new instance is discarded; only what its constructor does has any effect.
		try { new PlaceholderHelper(); }
		catch ( Exception e )
		{
			e.printStackTrace();
			
			setTheme(3);
		}
		
		// Create the gameplay instance
		try { gameState = new GameScene(); }
		catch ( Exception e )
		{
			e.printStackTrace();
			
			setTheme(3);
		}
		
		try { hud = new TeamSelectMenu(); }
		catch ( Exception e )
		{
			e.printStackTrace();
			
			setTheme(3);
		}
		
		try { options = new CharSelectScreen(); }
		catch ( Exception e )
		{
			e.printStackTrace();
			
			setTheme(3);
		}
		
		try { lobby = new DressUpScreen(); }
		catch ( Exception e )
		{
			e.printStackTrace();
			
			setTheme(3);
		}
		
		// Setup defaults for front end
		MenuScreen.currentState = 0;
		// The copied flag is what changeScreen later passes to PlatformInfo.selectTrack when music
		// restarts.
		MenuScreen.soundEnabled = SplashCanvas.skipRequested;

		MenuScreen.loadTitleImages();
		// The state is set directly rather than through changeScreen, so no release, garbage
		// collection or music start happens here. A later changeScreen call sees from as
		// SCREEN_FRONTEND.
		screenState = SCREEN_FRONTEND;
		((GameView)frontEnd).showDialog("", 9, 10, true);

		// Load the previous state
		try
		{
			RecordStore store;
			
			// openStore creates the store when absent, so on first run the store has no record 1,
			// getRecord throws, and the catch leaves MenuScreen with its defaults.
			if ( ( store = openStore("frontEnd") ) != null )
			{
				ByteArrayInputStream bi = null;
				DataInputStream	input = null;
				
				try
				{
					byte data[] = store.getRecord(1);
					MenuScreen.loadState(input = new DataInputStream(bi = new ByteArrayInputStream(data)));
				}
				catch ( Exception e )
				{
					store.closeRecordStore();
				}
				finally
				{
					try { bi.close(); input.close(); } catch ( Exception e ) { }
				}
				
				store.closeRecordStore();
			}
		}
		catch ( Exception e )
		{
		}
		
		// Remove all expired timers
		try { MenuScreen.removeExpiredTimers(); }
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	// Transition between screens
	public static void showFrontEnd()
	{
		// Switches to the menu state, then lets frontEnd react with onEmpty after its resources
		// are resumed.
		changeScreen(SCREEN_FRONTEND);
		frontEnd.onEmpty();
	}
	
	/**
	 * The given screen runs inside frontEnd's view, which changeScreen also uses to show
	 * gameState.
	 */
	public static void showDialog(Screen screen)
	{
		changeScreen(SCREEN_FRONTEND);
		((GameView)frontEnd).start(screen);
	}

	/**
	 * The order matters: the old screen releases its resources, the garbage collector runs, and
	 * only then does the new screen load. Example: going from 2 to 1 calls
	 * gameState.releaseResources, collects, restarts music because from is not SCREEN_NONE, then
	 * calls frontEnd.resumeResources. Going from 1 to 1 also releases, restarts music and resumes.
	 */
	public static void changeScreen(int to)
	{
		// Let the previous screen release any resources it was using
		switch ( screenState )
		{
			case SCREEN_FRONTEND :
			{
				frontEnd.releaseResources();
				break;
			}
			
			case SCREEN_GAMEPLAY :
			{
				gameState.releaseResources();
				break;
			}
		}
		
		// Run the garbage collector to free up previously used memory
		collectGarbage();

		// Change to new screen
		int from = screenState;
		screenState = to;
		
		switch ( screenState )
		{
			case SCREEN_NONE :
			{
				break;
			}
			
			case SCREEN_FRONTEND :
			{
				// Coming from another screen
				if ( from != SCREEN_NONE )
				{
					// Start music
					PlatformInfo.selectTrack(MenuScreen.soundEnabled);
					PlatformInfo.setChannelEnabled(0, true);
					PlatformInfo.setChannelEnabled(1, false);
				}
				
				frontEnd.resumeResources();
				break;
			}
			
			case SCREEN_GAMEPLAY :
			{	
				// The level image loads before the view switches. If MenuScreen.exitRequested is
				// set, sounds are reset; otherwise gameplay sound starts.
				gameState.loadLevelImage();
				
				// Start the gameplay sound / music
				if ( MenuScreen.exitRequested ) GameScene.resetSounds();
				else gameState.playSound();
				
				// Show the gameplay view
				((GameView)frontEnd).start(gameState);
				break;
			}
		}
	}

	// Update the application state
	public final void update()
	{
		// Each tick goes only to frontEnd; gameState gets no direct call here.
		frontEnd.onTick();
	}

	// Lifecycle management
	public void startApp()
	{
		// While trialMode is set, every start shows only the splash canvas and returns before any
		// setup.
		if ( trialMode )
		{
			Display.getDisplay(this).setCurrent(new SplashCanvas(this));
			return;
		}

		// On resume after a pause, this clears paused2 and Application.paused and calls
		// GameScreen.pause before the setup check.
		if ( Application.paused )
		{
			handleInput();
		}

		// Setup already done by the constructor or an earlier start
		if ( frontEnd != null ) return;

		// Same setup as the constructor, reached only when frontEnd is still null.
		GameScreen.updateScale(240, 320);

		FixedMath.loadTables();

		quickplayScores = new ScoreBoard(8);
		challengeScores = new ScoreBoard(8);

		frontEnd = new MenuScreen();
		frontEnd.setBackColor(0xffffff);
		GameScreen.show(frontEnd);

		lastFrameTime = System.currentTimeMillis();
		startThread();

		resetGameData();
	}

	public void pauseApp()
	{
		// The platform pause is handled by idle.
		idle();
	}

	public final void idle()
	{
		// The track is saved only when Application.paused was false. A second idle cannot
		// overwrite the saved index with whatever is current after stopAll.
		if ( paused2 == 1 )
		{
			return;
		}
		
		paused2 = 1;

		// GameScene.paused is set only when GameScene.state is zero or above.
		if ( GameScene.state >= 0 )
		{
			GameScene.paused = true;
		}

		if ( !Application.paused )
		{
			// Stop all sounds
			savedMusicTrack = PlatformInfo.currentTrack();
			PlatformInfo.stopAll();
			
			Application.paused = true;
		}
	}

	/**
	 * Always clears paused2 so idle can run again. GameScreen.pause is called only when
	 * Application.paused was set.
	 */
	public final void handleInput()
	{
		paused2 = 0;

		if ( Application.paused )
		{
			Application.paused = false;

			GameScreen.pause();
		}
	}

	/**
	 * Reloads both audio lists. In gameplay it restarts gameplay sound unless gameState reports
	 * saved state; on other screens it replays the track idle saved, if any. Resetting
	 * savedMusicTrack to -1 keeps a second call from replaying that track.
	 */
	public final void onPause()
	{
		// Reload music and sounds
		PlatformInfo.loadResources(0, musicTracks);
		PlatformInfo.loadResources(1, soundFiles);
		
		if ( screenState == SCREEN_GAMEPLAY )
		{
			// Resume gameplay music
			if ( !gameState.hasSavedState() ) gameState.playSound();
		}
		else if ( savedMusicTrack != -1 )
		{
			// Muted then unmuted before playing the saved track; both calls run on every restore.
			PlatformInfo.setMuted(true);
			PlatformInfo.setMuted(false);
			PlatformInfo.playClip(0, savedMusicTrack, true, 0, 100);
		}
		
		savedMusicTrack = -1;
	}

	public void destroyApp( boolean forced )
	{
		try
		{
			// Stop all sounds
			if ( started )
			{
				PlatformInfo.stopAll();
				
				saveFrontEnd();
			}
			
			super.destroyApp(forced);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Deleting first makes the new record the store's record 1, which init reads back. If the
	 * reopen fails, the old data is already gone.
	 */
	public static void saveFrontEnd()
	{
		// Delete any existing data
		deleteStore("frontEnd");
		
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("frontEnd") ) == null ) return;
			
			ByteArrayOutputStream bo = null;
			DataOutputStream output = null;
			
			try
			{
				MenuScreen.saveState(output = new DataOutputStream(bo = new ByteArrayOutputStream()));
				store.addRecord(bo.toByteArray(), 0, bo.size());
			}
			finally
			{
				// Each close has its own try, so a failure closing the streams still lets the
				// store close.
				try { bo.close(); output.close(); } catch ( Exception e ) { }
				try { store.closeRecordStore(); } catch ( Exception e ) { }
			}
		}
		catch ( Exception e )
		{
		}		
	}

	// Slot management methods
	public static void resetSlots()
	{
		// Restores {0,1,1,1}, for which countAvailable returns 3.
		usedSlots[0] = 0;
		usedSlots[1] = 1;
		usedSlots[2] = 1;
		usedSlots[3] = 1;
	}

	/**
	 * Writes 0 at the index; an index outside 0..3 throws ArrayIndexOutOfBoundsException.
	 */
	public static void markSlotUsed( int index )
	{
		usedSlots[index] = 0;
	}

	public static void clearSlots()
	{
		usedSlots[0] = 0;
		usedSlots[1] = 0;
		usedSlots[2] = 0;
		usedSlots[3] = 0;
	}

	/**
	 * Starts from 4 and subtracts one for each zero among the first three entries, since the loop
	 * stops at length - 1. Example: {0,1,1,1} gives 3; after clearSlots, {0,0,0,0} gives 1.
	 */
	public static int countAvailable()
	{
		int count = 4;
		
		for ( int i = 0; i < usedSlots.length - 1; i++ )
			if ( usedSlots[i] == 0 ) count--;
		
		if ( count < 0 ) count = 0;
		
		return count;
	}

	/**
	 * Zeroes slotValues and six counters. resetTimers zeroes only the counters, and neither
	 * touches speedLevel, pendingAction or pendingMode.
	 */
	public static void resetCounters()
	{
		slotValues[0] = 0;
		slotValues[1] = 0;
		slotValues[2] = 0;
		slotValues[3] = 0;
		slotValues[4] = 0;
		slotValues[5] = 0;
		slotValues[6] = 0;
		slotValues[7] = 0;
		
		timerA = 0;
		timerB = 0;
		counterD = 0;
		counterB = 0;
		counterA = 0;
		counterC = 0;
	}

	public static void resetTimers()
	{
		timerA = 0;
		timerB = 0;
		counterD = 0;
		counterB = 0;
		counterA = 0;
		counterC = 0;
	}

	/**
	 * Ends by restoring usedSlots, so the game data matches its initial field values apart from
	 * the untouched fields.
	 */
	public static void resetGameData()
	{
		resetCounters();
		
		slotValues[0] = 0;
		slotValues[1] = 0;
		slotValues[2] = 0;
		slotValues[3] = 0;
		slotValues[4] = 0;
		slotValues[5] = 0;
		slotValues[6] = 0;
		slotValues[7] = 0;
		
		resetSlots();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// SESSION STATE
	///////////////////////////////////////////////////////////////////////////

	// Open an access to a record store
	private static synchronized RecordStore openStore( String name )
	{
		// Creates the store if missing and returns null on RecordStoreException; each caller
		// treats null as nothing to read or write. The lock covers only opening, deleting and
		// checking, not the record reads and writes.
		try
		{
			return RecordStore.openRecordStore(name, true);
		}
		catch ( RecordStoreException e )
		{
			// Store could not be opened
			return null;
		}
	}
	
	// Delete the record store
	private static synchronized void deleteStore( String name )
	{
		try
		{
			// A missing store is ignored, so saves can delete before their first write.
			RecordStore.deleteRecordStore(name);
		}
		catch ( RecordStoreNotFoundException e )
		{
		}
		catch ( RecordStoreException e )
		{
		}
	}
	
	// Check if a record store exists
	private static synchronized boolean storeExists( String name )
	{
		try
		{
			RecordStore store;
			
			// Opens without creating, so a missing store throws and gives false instead of leaving
			// an empty store behind.
			if ( ( store = RecordStore.openRecordStore(name, false) ) == null ) return false;
			
			store.closeRecordStore();
			
			return true;
		}
		catch ( Exception e )
		{
		}
		
		// Unable to open record store
		return false;
	}
	
	/**
	 * Only checks that the store opens, not that it holds a record.
	 */
	public static boolean gameScreenExists() { return storeExists("gameScreen"); }
	
	public static boolean saveQuickExists() { return storeExists("saveQuick"); }
	
	public static void deleteGameScreen()
	{
		deleteStore("gameScreen");
	}
	
	/**
	 * GameScene.readRecord must read the format that saveGameScreen writes through
	 * GameScene.writeRecord.
	 */
	public static void loadGameScreen()
	{
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("gameScreen") ) == null ) return;
			
			ByteArrayInputStream bi = null;
			DataInputStream	input = null;
			
			try
			{
				byte data[] = store.getRecord(1);
				GameScene.readRecord(input = new DataInputStream(bi = new ByteArrayInputStream(data)));
			}
			catch ( Exception e )
			{
				store.closeRecordStore();
			}
			finally
			{
				try { bi.close(); input.close(); } catch ( Exception e ) { }
			}
			
			store.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Same delete-then-add pattern as saveFrontEnd, with GameScene.writeRecord producing the
	 * bytes.
	 */
	public static void saveGameScreen()
	{
		// Delete any existing data
		deleteStore("gameScreen");
		
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("gameScreen") ) == null ) return;
			
			ByteArrayOutputStream bo = null;
			DataOutputStream output = null;
			
			try
			{
				GameScene.writeRecord(output = new DataOutputStream(bo = new ByteArrayOutputStream()));
				store.addRecord(bo.toByteArray(), 0, bo.size());
			}
			finally
			{
				try { bo.close(); output.close(); } catch ( Exception e ) { }
				try { store.closeRecordStore(); } catch ( Exception e ) { }
			}
		}
		catch ( Exception e )
		{
		}		
	}
	
	/**
	 * Pairs with saveQuickSave: GameScene.loadState reads what GameScene.saveState wrote.
	 */
	public static void loadQuickSave()
	{
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("saveQuick") ) == null ) return;
			
			ByteArrayInputStream bi = null;
			DataInputStream	input = null;
			
			try
			{
				byte data[] = store.getRecord(1);
				GameScene.loadState(input = new DataInputStream(bi = new ByteArrayInputStream(data)));
			}
			catch ( Exception e )
			{
				store.closeRecordStore();
			}
			finally
			{
				try { bi.close(); input.close(); } catch ( Exception e ) { }
			}
			
			store.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}
	
	public static void saveQuickSave()
	{
		// Delete any existing data
		deleteStore("saveQuick");
		
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("saveQuick") ) == null ) return;
			
			ByteArrayOutputStream bo = null;
			DataOutputStream output = null;
			
			try
			{
				GameScene.saveState(output = new DataOutputStream(bo = new ByteArrayOutputStream()));
				store.addRecord(bo.toByteArray(), 0, bo.size());
			}
			finally
			{
				try { bo.close(); output.close(); } catch ( Exception e ) { }
				try { store.closeRecordStore(); } catch ( Exception e ) { }
			}
		}
		catch ( Exception e )
		{
		}		
	}
	
	/**
	 * Pairs with saveChallenge: GameScene.readState reads what GameScene.writeState wrote.
	 */
	public static void loadChallenge()
	{
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("saveChallenge") ) == null ) return;
			
			ByteArrayInputStream bi = null;
			DataInputStream	input = null;
			
			try
			{
				byte data[] = store.getRecord(1);
				GameScene.readState(input = new DataInputStream(bi = new ByteArrayInputStream(data)));
			}
			catch ( Exception e )
			{
				store.closeRecordStore();
			}
			finally
			{
				try { bi.close(); input.close(); } catch ( Exception e ) { }
			}
			
			store.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}
	
	public static void saveChallenge()
	{
		// Delete any existing data
		deleteStore("saveChallenge");
		
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("saveChallenge") ) == null ) return;
			
			ByteArrayOutputStream bo = null;
			DataOutputStream output = null;
			
			try
			{
				GameScene.writeState(output = new DataOutputStream(bo = new ByteArrayOutputStream()));
				store.addRecord(bo.toByteArray(), 0, bo.size());
			}
			finally
			{
				try { bo.close(); output.close(); } catch ( Exception e ) { }
				try { store.closeRecordStore(); } catch ( Exception e ) { }
			}
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * The two boards load in separate tries, so a failure on the quick play store still lets the
	 * challenge store load. Both boards must already exist.
	 */
	public static void loadHighScores()
	{
		// Load in the Quick Play scores
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("highscoreQuickplay") ) != null )
			{
				ByteArrayInputStream bi = null;
				DataInputStream	input = null;
				
				try
				{
					byte data[] = store.getRecord(1);
					input = new DataInputStream(bi = new ByteArrayInputStream(data));
					quickplayScores.load(input);
				}
				catch ( Exception e )
				{
					store.closeRecordStore();
				}
				finally
				{
					try { bi.close(); input.close(); } catch ( Exception e ) { }
				}
				
				store.closeRecordStore();
			}
		}
		catch ( Exception e )
		{
		}
		
		// Load in the Challenge scores
		try
		{
			RecordStore store;
			
			// This return ends only the challenge part, since it comes last.
			if ( ( store = openStore("highscoreChallenge") ) == null ) return;
			
			ByteArrayInputStream bi = null;
			DataInputStream	input = null;
			
			try
			{
				byte data[] = store.getRecord(1);
				input = new DataInputStream(bi = new ByteArrayInputStream(data));
				challengeScores.load(input);
			}
			catch ( Exception e )
			{
				store.closeRecordStore();
			}
			finally
			{
				try { bi.close(); input.close(); } catch ( Exception e ) { }
			}
			
			store.closeRecordStore();
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Rewrites only the quick play store; saveAllHighScores covers both.
	 */
	public static void saveQuickplayScores()
	{
		// Delete any existing data
		deleteStore("highscoreQuickplay");
		
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("highscoreQuickplay") ) == null ) return;
			
			ByteArrayOutputStream bo = null;
			DataOutputStream output = null;
			
			try
			{
				output = new DataOutputStream(bo = new ByteArrayOutputStream());
				quickplayScores.save(output);
				store.addRecord(bo.toByteArray(), 0, bo.size());
			}
			finally
			{
				try { bo.close(); output.close(); } catch ( Exception e ) { }
				try { store.closeRecordStore(); } catch ( Exception e ) { }
			}
		}
		catch ( Exception e )
		{
		}
	}
	
	public static void saveChallengeScores()
	{
		// Delete any existing data
		deleteStore("highscoreChallenge");
		
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("highscoreChallenge") ) == null ) return;
			
			ByteArrayOutputStream bo = null;
			DataOutputStream output = null;
			
			try
			{
				output = new DataOutputStream(bo = new ByteArrayOutputStream());
				challengeScores.save(output);
				store.addRecord(bo.toByteArray(), 0, bo.size());
			}
			finally
			{
				try { bo.close(); output.close(); } catch ( Exception e ) { }
				try { store.closeRecordStore(); } catch ( Exception e ) { }
			}
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * A failure while writing quick play scores is swallowed, and the challenge store is still
	 * rewritten.
	 */
	public static void saveAllHighScores()
	{
		deleteStore("highscoreQuickplay");
		
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("highscoreQuickplay") ) != null )
			{
				ByteArrayOutputStream bo = null;
				DataOutputStream output = null;
				
				try
				{
					output = new DataOutputStream(bo = new ByteArrayOutputStream());
					quickplayScores.save(output);
					store.addRecord(bo.toByteArray(), 0, bo.size());
				}
				finally
				{
					try { bo.close(); output.close(); } catch ( Exception e ) { }
					try { store.closeRecordStore(); } catch ( Exception e ) { }
				}
			}
		}
		catch ( Exception e )
		{
		}
		
		deleteStore("highscoreChallenge");
		
		try
		{
			RecordStore store;
			
			if ( ( store = openStore("highscoreChallenge") ) == null ) return;
			
			ByteArrayOutputStream bo = null;
			DataOutputStream output = null;
			
			try
			{
				output = new DataOutputStream(bo = new ByteArrayOutputStream());
				challengeScores.save(output);
				store.addRecord(bo.toByteArray(), 0, bo.size());
			}
			finally
			{
				try { bo.close(); output.close(); } catch ( Exception e ) { }
				try { store.closeRecordStore(); } catch ( Exception e ) { }
			}
		}
		catch ( Exception e )
		{
		}
	}
	
	/**
	 * Does the same as deleteGameScreen.
	 */
	public static void clearGameScreen()
	{
		deleteStore("gameScreen");
	}

}
