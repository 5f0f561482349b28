/*
 * Runs the snooker game's lifecycle on top of Application. The constructor restores the saved
 * locale, loads the strings and shows a logo. load() then builds the hiscore table, sound banks,
 * front end and game screens, and finally reads the saved hiscores. setApplicationState moves
 * between menu and game by unloading the old state's screen before reloading the new one, and the
 * key and global event listeners feed device input into BaseScreen's shared liveInputState and
 * pause dialog. Locale, options, hiscores, per-mode games and replays each live in their own RMS
 * record store, and most state is static and shared with FrontEnd, GameScreen and GameSequence.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

/**
 * Receives platform key events and global events as well as the MIDlet lifecycle calls, so input
 * and pause handling reach the game without going through a Canvas.
 */
public class GameApp extends Application implements GlobalEventListener, KeyListener {

	/**
	 * Set in startApp and used there to register and unregister this object as a listener.
	 */
	static UiApplication uiApp;
	
	/**
	 * Save-store names indexed by FrontEnd.menuType, so menu type 0 saves to "career" and 3 to
	 * "survival"; a menu type of -1 means there is no store, and the store helpers return early
	 * for it.
	 */
	public static final String[] recordStoreNames = new String[] {
		"career", 
		"quick", 
		"multi",
		"survival",
		"practice",

	};

	/**
	 * Created in load(); the key handlers and state switches reach these through the static fields
	 * rather than through instances.
	 */
	public static GameScreen gameScreen = null;
	public static GameScreenSupport gameScreenSupport = null;
	public static FrontEnd frontEnd = null;
	public static HiscoreTable hiscoreTable = null;

	/**
	 * Values for applicationState; setApplicationState has no branch for splash screen or venue,
	 * so entering or leaving those states only sets the field.
	 */
	public static final int eStateSplashScreen = 0;
	public static final int eStateMenu = 1;
	public static final int eStateGame = 2;
	public static final int eStateVenue = 3;

	public static int applicationState = eStateSplashScreen;
	
	/**
	 * Holds the sound index that was playing when the app was paused, or -1 when there is nothing
	 * to restore; resumeSound reads it and then resets it.
	 */
	public static int lastTunePlaying = -1;

	/**
	 * Indices into midifiles, the sound list of channel 0, so eTuneWin (2) selects "/win.mid".
	 */
	public static final int eTuneMenu = 0;
	public static final int eTuneComp = 1;
	public static final int eTuneWin = 2;
	public static final int eTuneLose = 3;

	/**
	 * Indices into sfxfiles, the sound list of channel 1, so sfxCough (6) selects "/cough.amr".
	 */
	public static final int sfxHitBall = 0;
	public static final int sfxHitBallHard = 1;
	public static final int sfxBallPocket = 2;
	public static final int sfxBallPocketHard = 3;
	public static final int sfxCueBallSoft = 4;
	public static final int sfxCueBall = 5;
	public static final int sfxCough = 6;
	public static final int sfxCrowdApplause = 7;

	public static final int sfxBreak = 0;

	/**
	 * Replay slots run from 0 to 11 and map to record IDs 1 to 12 of the "replay" store; slot 10
	 * is the best break and slot 11 the current replay.
	 */
	public static final int cNumReplays = 12;
	public static final int cBestBreakReplay = 10;
	public static final int cCurrentReplay = 11;
	
	public static final String[] midifiles = new String[] {"/menu.mid", "/comp.mid","/win.mid","/lose.mid",
		"/alleffects.amr",};

	public static final String[] sfxfiles = new String[] {"/ballhitlight.amr",
		"/ballhit.amr",
		"/potlight.amr",
		"/pothard.amr",
		"/cuehitlight.amr",
		"/cuehit.amr",
		"/cough.amr",
		"/applause.amr"
	};

	/**
	 * Seed for the hiscore table when no saved table can be read; the single score row has five
	 * entries, one for each default name.
	 */
	private static final String[] defaultNames = {"ALPHA", "BRAVO", "CHARLIE", "DELTA", "ECHO"};
    private static final int[][] defaultScores = {{20000, 15000, 10000, 7500, 5000}};
    
	/**
	 * Hiscore table indices; cHiscoreNumVisisbleTables and cHiscoreBreaks share the value 1.
	 */
	public static final int cHiscoreTimeChallenge = 0;
	public static final int cHiscoreNumVisisbleTables = 1;
	public static final int cHiscoreBreaks = 1;
	public static final int cHiscoreNumTables = 2;

	/**
	 * Opens the store, creating it if missing, and returns null instead of throwing, so every
	 * caller tests for null before use. Synchronized with the other RS_ helpers so opens and
	 * deletes do not interleave.
	 */
	public static synchronized RecordStore RS_open(String storeName)
	{
		try
		{
			return RecordStore.openRecordStore(storeName, true);
		}
		catch (RecordStoreException ex)
		{
			return null;
		}
	}
	
	/**
	 * Deleting a store that does not exist is not an error here, so callers can clear a store
	 * unconditionally before rebuilding it.
	 */
	public static synchronized void RS_delete(String storeName)
	{
		try
		{
			RecordStore.deleteRecordStore(storeName);
		}
		catch(RecordStoreNotFoundException e)
		{
			// ignore
		}
		catch(RecordStoreException rse)
		{
			// ignore
		}
	}
	
	/**
	 * Opens with create set to false, so a missing store throws and the method returns false
	 * without creating it; an existing store is closed again at once.
	 */
	public static synchronized boolean RS_exists(String rs_name)
	{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(rs_name, false);
			if(null == rs)
			{
				return false;
			}
			else
			{
				rs.closeRecordStore();
				return true;
			}
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * The saved locale is read before MultiLingual.load so that the string table loaded next uses
	 * the chosen language; with no saved locale, or an unreadable one, the default is kept.
	 */
	public GameApp()
	{
		// have we got a saved locale?
		RecordStore rs = null;
		try
		{
			// RS_open creates the store when it is absent, so on first run the store is empty,
			// getRecord(1) throws, and the locale is left as it is.
			rs = RS_open("locale");
			if(null != rs)
			{
				byte[] byteArray = null;
				ByteArrayInputStream byteInputStream = null;
				DataInputStream dataInputStream = null;
				try
				{
					byteArray = rs.getRecord(1);
					byteInputStream = new ByteArrayInputStream(byteArray);
					dataInputStream = new DataInputStream(byteInputStream);
					MultiLingual.loadLocale(dataInputStream);
				}
				catch(Exception e)
				{
					// ignore
					rs.closeRecordStore();
				}
				finally
				{
					try
					{
						byteInputStream.close();
						dataInputStream.close();
					}
					catch(Exception e)
					{
						// ignore
					}
				}
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			// empty catch
		}
		// Startup order: strings, fixed-point tables, then the 240x320 default resolution, which
		// comes before the first screen is created.
		MultiLingual.load("/ml.bin");
		FixedPoint.startup();
		BaseScreen.setDefaultRes(240, 320);

		frontEnd = new FrontEnd();
		frontEnd.setBackgroundColour(0xffffff);
		BaseScreen.setCurrent(frontEnd);

		frontEnd.loadImage("/plr1logo.png");
		// Records when the logo was shown; the timing is kept by the inherited logoTime field.
		logoTime = System.currentTimeMillis();

		backgroundLoad();
	}

	/**
	 * Heavy startup work that follows the constructor. Each stage has its own try so that a
	 * failure logs an error code (2 for hiscores and sound, 1 for the front end, 3 for the game
	 * screens) and the remaining stages still run.
	 */
	public void load()
	{
		try{
			// A default table is built first so that hiscoreTable is never null; autoLoad at the
			// end of this method replaces it with the saved scores when the "hiscore" store can be
			// read.
			hiscoreTable = new HiscoreTable(2);
			hiscoreTable.makeDefaultTable(1, defaultNames, defaultScores);
		}catch(Exception ex){
			ex.printStackTrace();
			logError(2);	
		}

		try
		{
			// Channel 0 carries the tunes and channel 1 the sound effects; resumeSound registers
			// the same lists again after a pause.
			SoundBank.setChannelSounds(0, midifiles);
			SoundBank.setChannelSounds(1, sfxfiles);
			printMemoryStatus();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logError(2);	
		}

		try
		{
			frontEnd.startup();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logError(1);
		}

		// have we got saved options?
		RecordStore rs = null;
		try
		{
			// Saved options are read after frontEnd.startup, so loadOptions overwrites the
			// defaults that startup set.
			rs = RS_open("frontEnd");
			if(null != rs)
			{
				byte[] byteArray = null;
				ByteArrayInputStream byteInputStream = null;
				DataInputStream dataInputStream = null;
				try
				{
					byteArray = rs.getRecord(1);
					byteInputStream = new ByteArrayInputStream(byteArray);
					dataInputStream = new DataInputStream(byteInputStream);
					frontEnd.loadOptions(dataInputStream);
				}
				catch(Exception e)
				{
					// ignore
					rs.closeRecordStore();
				}
				finally
				{
					try
					{
						byteInputStream.close();
						dataInputStream.close();
					}
					catch(Exception e)
					{
						// ignore
					}
				}
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			
			// empty catch
		}

		printMemoryStatus();
		
		frontEnd.loadTitleScreen();

		try
		{
			gameScreenSupport = new GameScreenSupport();
			// The game screen is also published to ScreenStack, which other code compares against
			// ScreenStack.currentContainer, as resumeSound does.
			ScreenStack.gameScreen = gameScreen = new GameScreen();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			logError(3);
		}

		// Runs only after hiscoreTable and gameScreen exist, because autoLoad writes into the
		// table.
		autoLoad();
		frontEnd.animateTitle();
	}

	/**
	 * Switches to the menu state and opens the front end's default screen.
	 */
	public static void openMenu()
	{
		setApplicationState(eStateMenu);
		frontEnd.open();
	}

	/**
	 * Same as openMenu, but opens the given layout instead of the default.
	 */
	public static void openMenuScreen(ScreenLayout nextScreen)
	{
		setApplicationState(eStateMenu);
		frontEnd.open(nextScreen);
	}

	/**
	 * Unloads the screen of the current state, runs gc(), then stores the new state and reloads
	 * its screen, so the assets of both states are never held at once. Switching from menu to menu
	 * unloads the front end and then reloads it.
	 */
	public static void setApplicationState(int next_state)
	{
		setAppLoading();
		switch(applicationState)
		{
			case eStateMenu : 
			{
				frontEnd.unload();
				break;
			}
			case eStateGame :
			{
				gameScreen.unload();
				break;
			}
		}
		gc();
		applicationState = next_state;
		switch(applicationState)
		{
			case eStateMenu : 
			{
				// In the menu the user's sound setting applies, with channel 0 (tunes) on and
				// channel 1 (effects) off.
				SoundBank.enableSound(frontEnd.sound);
				SoundBank.enableChannel(0, true);
				SoundBank.enableChannel(1, false);
				frontEnd.reload();
				break;
			}
			case eStateGame : 
			{
				BaseScreen.forceRedraw = true;
				// Resets the pause menu selection and transition, and rebuilds the pause, practice
				// and replay menu texts before the game screen is opened and its sound is set up.
				GameScreen.menuPause.iSelected = 1;
	            GameScreen.transitionState = 0;
	            VersusScreen.forceLoadSelectedPortraits();
				gameScreenSupport.setupPauseMenuText();
				gameScreenSupport.setupPracticeMenuText();
	            gameScreenSupport.setupReplayMenuText();
				frontEnd.open(gameScreen);
				gameScreen.setupSound();
				break;
            }
		}
	}

	public void process()
	{
		frontEnd.process();
	}

	/**
	 * Called on first start and again on each resume.
	 */
	public void startApp() throws MIDletStateChangeException
	{
		// added for BB
		uiApp = UiApplication.getUiApplication();
		// Removing the listeners before adding them keeps a repeated startApp from registering
		// this object twice.
		uiApp.removeGlobalEventListener(this);
		uiApp.removeKeyListener(this);
		uiApp.addGlobalEventListener(this);
		uiApp.addKeyListener(this);

		// reload storage if already started up, as startApp is also called upon resume,
		// unless the hiscore table holds unsaved changes
		if(Application.loaded && !HiscoreTable.modified) {
			autoLoad();
		}

		if(Application.applicationPaused) {
			unPause();
		}
	}

	/**
	 * Only the event that matches this GUID with data0 equal to 1 is handled. doPause then unPause
	 * stops the sound and opens the pause dialog in one step.
	 */
	public void eventOccurred(long guid,int data0,int data1,Object object0,Object object1) {
		// on this system event, pause and bring up the pause dialog
		if(guid==5961289116197897667L && data0==1) {
			doPause();
			unPause();
		}
	}
	
	/**
	 * Character events are not consumed, so they pass on to other listeners.
	 */
	public boolean keyChar(char key, int status, int time) {
		return false;
	}
	
	/**
	 * Maps device keys to bits of BaseScreen.liveInputState, which keyUp clears again. For
	 * example, pressing 'D' and then 'S' leaves 0x12, and releasing 'S' leaves 0x10. Escape and
	 * the menu key are passed to the active screen as key codes -7 and -6 instead.
	 */
	public boolean keyDown(int keycode, int time) {
		final int Key=Keypad.key(keycode);
		switch(Key) {
		case 27: // escape
			((BaseScreen)ScreenStack.instance).keyPressed(-7);
			break;
		case 48: // '0'
			BaseScreen.liveInputState|=0x1000;
			break;
		case 67: // 'C'
			BaseScreen.liveInputState|=0x100;
			break;
		case 68: // 'D'
			BaseScreen.liveInputState|=0x10;
			break;
		case 69: // 'E'
			BaseScreen.liveInputState|=1;
			break;
		case 70: // 'F'
			BaseScreen.liveInputState|=4;
			break;
		case 82: // 'R'
			BaseScreen.liveInputState|=0x40;
			break;
		case 83: // 'S'
			BaseScreen.liveInputState|=2;
			break;
		case 87: // 'W'
			BaseScreen.liveInputState|=0x20;
			break;
		case 88: // 'X'
			BaseScreen.liveInputState|=8;
			break;
		case 90: // 'Z'
			BaseScreen.liveInputState|=0x80;
			break;
		// These two key values are consumed without changing any input bits.
		case 4096:
		case 4097:
			return true;
		case 4098: // menu
			((BaseScreen)ScreenStack.instance).keyPressed(-6);
			break;
		// Any key that is not listed sets the same bit, 0x1000, as '0'.
		default:
			BaseScreen.liveInputState|=0x1000;
			break;
		}
		return true;
	}

	/**
	 * Returning true consumes the event, so held keys never reach other listeners.
	 */
	public boolean keyRepeat(int keycode, int time) {
		// key repeats are swallowed
		return true;
	}

	public boolean keyStatus(int keycode, int time) {
		return true;
	}

	/**
	 * Mirrors keyDown: each case clears the bit that keyDown set, using AND with the complement so
	 * that other held keys keep their bits.
	 */
	public boolean keyUp(int keycode, int time) {
		final int Key=Keypad.key(keycode);
		switch(Key) {
		case 27: // escape
			((BaseScreen)ScreenStack.instance).keyReleased(-7);
			break;
		case 48: // '0'
			BaseScreen.liveInputState&=~0x1000;
			break;
		case 67: // 'C'
			BaseScreen.liveInputState&=~0x100;
			break;
		case 68: // 'D'
			BaseScreen.liveInputState&=~0x10;
			// Releasing 'D' also closes the pause dialog when it is showing.
			if(BaseScreen.pauseDialogShown) {
				BaseScreen.closePauseDialog();
			}
			break;
		case 69: // 'E'
			BaseScreen.liveInputState&=~1;
			break;
		case 70: // 'F'
			BaseScreen.liveInputState&=~4;
			break;
		case 82: // 'R'
			BaseScreen.liveInputState&=~0x40;
			break;
		case 83: // 'S'
			BaseScreen.liveInputState&=~2;
			break;
		case 87: // 'W'
			BaseScreen.liveInputState&=~0x20;
			break;
		case 88: // 'X'
			BaseScreen.liveInputState&=~8;
			break;
		case 90: // 'Z'
			BaseScreen.liveInputState&=~0x80;
			break;
		case 4096:
		case 4097:
			return true;
		case 4098: // menu
			((BaseScreen)ScreenStack.instance).keyReleased(-6);
			break;
		default:
			BaseScreen.liveInputState&=~0x1000;
			break;
		}

		return true;
	}

	/**
	 * The MIDlet pause callback goes through doPause, the same path the global event uses.
	 */
	public void pauseApp()
	{
		doPause();
	}
	
	/**
	 * The sound is saved and shut down only on the first pause; a second pause while already
	 * paused keeps the tune saved the first time.
	 */
	public void doPause()
	{
		if(!applicationPaused)
		{
			// save tune
			lastTunePlaying = SoundBank.getCurrentSound();
			SoundBank.shutdown();
		}
		applicationPaused = true;
	}
	
	/**
	 * Does nothing unless paused. It does not restart the sound itself; it opens the pause dialog
	 * and forces a redraw, and sound is brought back through resumeSound.
	 */
	public void unPause()
	{
		if(applicationPaused)
		{
			applicationPaused = false;
			BaseScreen.forceRedraw = true;

			BaseScreen.openPauseDialog();
		}
	}

	/**
	 * The sound banks are registered again because doPause shut SoundBank down.
	 */
	public void resumeSound()
	{
		// reload the sound banks
		SoundBank.setChannelSounds(0, midifiles);
		SoundBank.setChannelSounds(1, sfxfiles);
		// On the game screen, setupSound chooses the sound. Elsewhere the tune saved at pause is
		// played again on channel 0 after sound is switched off and on.
		if(ScreenStack.currentContainer == gameScreen)
		{
			gameScreen.setupSound();
		}
		else if (lastTunePlaying != -1)
		{
			SoundBank.enableSound(false);
			SoundBank.enableSound(true);
			SoundBank.play(0, lastTunePlaying, true, 0, 100);
		}
		lastTunePlaying = -1;
	}

	/**
	 * Sound is shut down and options are saved only when loading finished, so a half-built front
	 * end or hiscore table is never written.
	 */
	public void destroyApp(boolean unconditional)
	{
		try
		{
			if(Application.loaded) // only save once loading has finished
			{
				SoundBank.shutdown();
				saveOptions();
			}
			super.destroyApp(unconditional);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the game type written first by saveGame, then passes the rest of the stream to
	 * GameSequence for types 1 and 4, or to gameScreenSupport for any other type. The layout must
	 * stay in step with saveGame.
	 */
	public static void loadGame(DataInputStream inputStream)
	{
		try
		{
			FrontEnd.gameType = inputStream.readInt();
			if(FrontEnd.gameType == 1 || FrontEnd.gameType == 4)
			{
				GameSequence.loadGame(inputStream);
			}
			else
			{
				gameScreenSupport.loadGame(inputStream);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the game type as the first int so that loadGame can choose the same reader later.
	 */
	public static void saveGame(DataOutputStream dataStream)
	{
		try
		{
			dataStream.writeInt(FrontEnd.gameType);
			if(FrontEnd.gameType == 1 || FrontEnd.gameType == 4)
			{
				GameSequence.saveGame(dataStream);
			}
			else
			{
				gameScreenSupport.saveGame(dataStream);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same test as RS_exists, but selected by menu type. A value outside recordStoreNames throws
	 * inside the try and so yields false.
	 */
	public static boolean checkStoreExists(int menutype)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(recordStoreNames[menutype], false);
			if(null == rs)
			{
				return false;
			}
			rs.closeRecordStore();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static void deleteStore(int menutype)
	{
		if(menutype == -1) return;
		RS_delete(recordStoreNames[menutype]);
	}
	
	/**
	 * Restores a saved game for the given menu type from record 1 of its store. A missing store is
	 * created empty, getRecord fails, and nothing is loaded.
	 */
	public static void loadStore(int menutype)
	{
		if(menutype == -1) return;
		RecordStore rs = null;
		try
		{
			rs = RS_open(recordStoreNames[menutype]);
			if(null != rs)
			{
				byte[] byteArray = null;
				ByteArrayInputStream byteInputStream = null;
				DataInputStream dataInputStream = null;
				try
				{
					byteArray = rs.getRecord(1);
					byteInputStream = new ByteArrayInputStream(byteArray);
					dataInputStream = new DataInputStream(byteInputStream);
					loadGame(dataInputStream);
				}
				catch(Exception e)
				{
					// ignore
					rs.closeRecordStore();
				}
				finally
				{
					try
					{
						byteInputStream.close();
						dataInputStream.close();
					}
					catch(Exception e)
					{
						// ignore
					}
				}
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			// empty catch
		}
	}

	/**
	 * The store is deleted first so that the recreated store is empty and its single added record
	 * gets ID 1, which loadStore reads back.
	 */
	public static void saveStore(int menutype)
	{
		if(menutype == -1) return;
		RS_delete(recordStoreNames[menutype]);
		try
		{
			RecordStore rs = RS_open(recordStoreNames[menutype]);
			if(null != rs)
			{
				ByteArrayOutputStream byteOutputStream = null;
				DataOutputStream dataOutputStream = null;
				try
				{
					byteOutputStream = new ByteArrayOutputStream();
					dataOutputStream = new DataOutputStream(byteOutputStream);
					saveGame(dataOutputStream);
					rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
				}
				catch(Exception e)
				{
					// ignore
					rs.closeRecordStore();
				}
				finally
				{
					try
					{
						byteOutputStream.close();
						dataOutputStream.close();
					}
					catch(Exception e)
					{
						// ignore
					}
				}
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
			// empty catch
		}
	}

	/**
	 * Replaces the hiscore table with the saved one when it can be read. If reading it throws out
	 * to the outer catch, the default table is rebuilt. Afterwards both replay stores are
	 * recreated with placeholders when either one is missing.
	 */
	public static void autoLoad()
    {
	    try
	    {
	        RecordStore rs = null;
	        rs = RS_open("hiscore");
	        if(null != rs)
	        {
	            byte[] byteArray = null;
	            ByteArrayInputStream byteInputStream = null;
	            DataInputStream dataInputStream = null;
	            try
	            {
	                byteArray = rs.getRecord(1);
	                byteInputStream = new ByteArrayInputStream(byteArray);
	                dataInputStream = new DataInputStream(byteInputStream);
					hiscoreTable.loadHiscores(dataInputStream);
	            }
	            catch(Exception e)
	            {
	                // ignore
					rs.closeRecordStore();
	            }
	            finally
	            {
	                try
	                {
	                    byteInputStream.close();
	                    dataInputStream.close();
	                }
	                catch(Exception e)
	                {
	                    // ignore
	                }
	            }
	            rs.closeRecordStore();
	        }
	    }
	    catch(Exception ex)
	    {
			ex.printStackTrace();
			hiscoreTable.makeDefaultTable(1, defaultNames, defaultScores);
	    }

		// check replay saves exist
		if (!RS_exists("replay") || !RS_exists("replay_names"))
		{
			wipeReplayRMS();
		}
    }
	
	/**
	 * Rebuilds the replay stores with placeholder records: 5 names and cNumReplays (12) replays.
	 * setRecord can only replace a record that already exists, so these slots must be present
	 * before saveReplayToRMS writes into them.
	 */
	public static void wipeReplayRMS()
	{
		try
		{
			RS_delete("replay");
			RS_delete("replay_names");
		}
		catch(Exception e)
		{
			// ignore
		}
		
		try
		{
			RecordStore rs_replay = RS_open("replay");
			RecordStore rs_replay_names = RS_open("replay_names");
			 
			// The placeholder is string 66 of the current language and is used both as name and as
			// replay data.
			String dummy = "" +  
				MultiLingual.get(66) 
                + ""; 
				 
			byte [] dummyBytes = dummy.getBytes();
			for(int i = 0; i < 5; ++i) 
			{ 
				rs_replay_names.addRecord(dummyBytes, 0, dummyBytes.length); 
			} 

			 
			for(int i = 0; i < cNumReplays; ++i)
			{
				rs_replay.addRecord(dummyBytes, 0, dummyBytes.length);
			}
			rs_replay.closeRecordStore();
			rs_replay_names.closeRecordStore();
		}
		catch(Exception e)
		{
			// ignore
		}		
	}
	
	// save replay to a rms store 
	public static int saveReplayToRMS(String name, int index) 
	{ 

		if (GameScreen.dataReplay == null) 
		{
			return 3; 
		}
		RecordStore rs_replay = RS_open("replay"); 
		RecordStore rs_replay_names = RS_open("replay_names"); 
		 
		if(null == rs_replay || null == rs_replay_names) 
		{
			try { rs_replay.closeRecordStore(); } catch (Exception e2) { }
			try { rs_replay_names.closeRecordStore(); } catch (Exception e2) { }
			return 2; 
		}
 
		try 
		{
			byte [] data = GameScreen.getReplayBytes(); 
			// Slots are zero-based and record IDs start at 1, so index 10 (cBestBreakReplay)
			// writes record 11 and, being 5 or higher, stores no name.
			rs_replay.setRecord(index +1, data, 0, data.length); 
			if(index < 5)
			{
				// The length passed is the encoded byte count, not the char count.
				byte [] nameBytes = name.getBytes();
				rs_replay_names.setRecord(index + 1, nameBytes, 0, nameBytes.length); 
			}
			rs_replay.closeRecordStore(); 
			rs_replay_names.closeRecordStore(); 
			return 0;
		} 
		catch (RecordStoreFullException e)
		{ 
			try { rs_replay.closeRecordStore(); } catch (Exception e2) { }
			try { rs_replay_names.closeRecordStore(); } catch (Exception e2) { }
			return 1;
		} 
		catch(Exception e) 
		{ 
			try { rs_replay.closeRecordStore(); } catch (Exception e2) { }
			try { rs_replay_names.closeRecordStore(); } catch (Exception e2) { }
			 return 2; 
		}
	} 	
	
	public static void saveReplayToDisk(String fn)
	{
	}
	
	
	/**
	 * Loads replay slot index from record index + 1. It returns false when an exception escapes to
	 * the outer catch, and true otherwise.
	 */
	public static boolean loadReplayFromRMS(int index)
    {  
        RecordStore rs_replay = RS_open("replay");  
		try 
        {
            byte[] byteArray = null;
            ByteArrayInputStream byteInputStream = null;
            DataInputStream dataInputStream = null;	
			try 
            {
                byteArray = rs_replay.getRecord(index + 1);
                byteInputStream = new ByteArrayInputStream(byteArray);
                dataInputStream = new DataInputStream(byteInputStream);
                GameScreen.loadReplay(dataInputStream);
            }
            catch(Exception e) 
            {
                // ignore
                rs_replay.closeRecordStore();
            }
            finally
            {
                try
                {
                    byteInputStream.close();
                    dataInputStream.close();
                }
                catch(Exception e)
                {
                    // ignore
                }
            }
            rs_replay.closeRecordStore();
        }
        catch (Exception e) 
        {
			return false;
		}
		return true;	
	}  
	
	/**
	 * Reads a replay bundled as a resource with the path fn; a missing resource or a load error
	 * returns false.
	 */
	public static boolean loadReplayFromJAR(String fn)
    {  
	    	InputStream inputstream = instance.getClass().getResourceAsStream(fn);
	        if(inputstream == null)
	            return false;
	    	DataInputStream datain = new DataInputStream(inputstream);

	    	try
	        {
	            GameScreen.loadReplay(datain);
	            return true;
	        }
	    	catch(Exception exception)
	        {
	            exception.printStackTrace();
	        }
	    	finally
	        {
	            try { datain.close(); } catch (Exception e) { }
	        }
	    	return false;
        
    }  
	
	// retrieve all replay names from the rms store 

	public static String [] getReplaysFromRMS() 
	{ 
		RecordStore rs_replay_names = RS_open("replay_names"); 
		 
		String [] names = null; 
		if (rs_replay_names != null) 
		{
			try 
			{ 

				int num_records = rs_replay_names.getNumRecords(); 
				if(num_records <= 0) 
				{
					rs_replay_names.closeRecordStore(); 
					return null; 
				} 
				 
				names = new String [rs_replay_names.getNumRecords()]; 
				for(int r = 1; r <= rs_replay_names.getNumRecords(); ++r) 
				{ 
					byte [] byteArray = rs_replay_names.getRecord(r); 
					// Decoded with the platform default encoding, matching the name.getBytes()
					// call that saveReplayToRMS uses to store it.
					names [r - 1] = new String(byteArray); 
				} 
				rs_replay_names.closeRecordStore(); 
			} 
			catch(Exception e) 
			{ 
				// return null in case of any error 
				try { rs_replay_names.closeRecordStore(); } catch (Exception e2) { }
				return null;
			} 
		} 
		else 
		{ 
			return null; 
		} 
		 
		return names; 
	} 

	/**
	 * Saves in this order: locale, the current game, hiscores, then front-end options. Each store
	 * is deleted and rewritten so that its one record is read back as record 1.
	 */
	public static void autoSave()
    {
        // saving to clear old data always
        RS_delete("locale");
        try
        {
			RecordStore rs = RS_open("locale");
            if(null != rs)
            {
    			ByteArrayOutputStream byteOutputStream = null;
	    		DataOutputStream dataOutputStream = null;
		    	try
                {
		    		byteOutputStream = new ByteArrayOutputStream();
			    	dataOutputStream = new DataOutputStream(byteOutputStream);
    				MultiLingual.saveLocale(dataOutputStream);
	    	    	rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
                }
                catch(Exception e)
                {
                	// ignore
                	rs.closeRecordStore();
                }
                finally
                {
    				try
	    			{
		    			byteOutputStream.close();
		    			dataOutputStream.close();
		    		}
		    		catch(Exception e)
		    		{
		    			// ignore
		    		}
		    	}
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            // empty catch
        }

		// The game is saved only when a menu type is set and a game is in progress or the sequence
		// has not ended; otherwise the saved game from earlier stays in the store.
		if(FrontEnd.menuType != -1 && (gameScreen.isGameInProgress() || !GameSequence.gameOver)) // don't save if game over/not started
		{

			RS_delete(recordStoreNames[FrontEnd.menuType]);
			try
			{
				RecordStore rs = RS_open(recordStoreNames[FrontEnd.menuType]);
				if(null != rs)
				{
					ByteArrayOutputStream byteOutputStream = null;
					DataOutputStream dataOutputStream = null;
					try
					{
						byteOutputStream = new ByteArrayOutputStream();
						dataOutputStream = new DataOutputStream(byteOutputStream);
						saveGame(dataOutputStream);
						rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
					}
					catch(Exception e)
					{
						// ignore
						rs.closeRecordStore();
					}
					finally
					{
						try
						{
							byteOutputStream.close();
							dataOutputStream.close();
						}
						catch(Exception e)
						{
							// ignore
						}
					}
					rs.closeRecordStore();
				}
			}
			catch(Exception e)
			{
				// empty catch
			}
		}
	

		// Hiscores are rewritten only when the table reports changes.
		if(hiscoreTable.modified)
		{
			RS_delete("hiscore");
			try
			{
				RecordStore rs = RS_open("hiscore");
				if(null != rs)
				{
					ByteArrayOutputStream byteOutputStream = null;
					DataOutputStream dataOutputStream = null;
					try
					{
						byteOutputStream = new ByteArrayOutputStream();
						dataOutputStream = new DataOutputStream(byteOutputStream);
						hiscoreTable.saveHiscores(dataOutputStream);
						rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
					}
					catch(Exception e)
					{
						// ignore
						rs.closeRecordStore();
					}
					finally
					{
						try
						{
							byteOutputStream.close();
							dataOutputStream.close();
						}
						catch(Exception e)
						{
							// ignore
						}
					}
					rs.closeRecordStore();
				}
			}
			catch(Exception e)
			{
				// empty catch
			}
		}	
	

		// saving to clear old data always
        RS_delete("frontEnd");
        try
        {
			RecordStore rs = RS_open("frontEnd");
            if(null != rs)
            {
    			ByteArrayOutputStream byteOutputStream = null;
	    		DataOutputStream dataOutputStream = null;
		    	try
                {
		    		byteOutputStream = new ByteArrayOutputStream();
			    	dataOutputStream = new DataOutputStream(byteOutputStream);
    				frontEnd.saveOptions(dataOutputStream);
	    	    	rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
                }
                catch(Exception e)
                {
                	// ignore
                	rs.closeRecordStore();
                }
                finally
                {
    				try
	    			{
		    			byteOutputStream.close();
		    			dataOutputStream.close();
		    		}
		    		catch(Exception e)
		    		{
		    			// ignore
		    		}
		    	}
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            // empty catch
        }

	}

	/**
	 * Overwrites the save store of the current menu type with the current game state, using the
	 * same delete-then-add pattern as saveStore.
	 */
	public static void saveGameSequenceProgress()
	{
		if (FrontEnd.menuType != 0 && FrontEnd.menuType != 3) {}
		
		RS_delete(recordStoreNames[FrontEnd.menuType]);
		try{
			RecordStore rs = RS_open(GameApp.recordStoreNames[FrontEnd.menuType]);
            if(null != rs)
            {
				ByteArrayOutputStream byteOutputStream = null;
				DataOutputStream dataOutputStream = null;
				try{
					byteOutputStream = new ByteArrayOutputStream();
					dataOutputStream = new DataOutputStream(byteOutputStream);
					GameApp.saveGame(dataOutputStream);
					rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
				}catch(Exception e){
					rs.closeRecordStore();
				}finally{
					try{
						byteOutputStream.close();
						dataOutputStream.close();
					}catch(Exception e){
						// ignore
					}
				}
				rs.closeRecordStore();
			}
		}catch(Exception e){
			// empty catch
		}
	}

	/**
	 * Same as autoSave without the game save: locale, front-end options, and hiscores when
	 * modified. destroyApp calls it on exit.
	 */
	public static void saveOptions()
    {
        RS_delete("locale");
        try
        {
			RecordStore rs = RS_open("locale");
            if(null != rs)
            {
    			ByteArrayOutputStream byteOutputStream = null;
	    		DataOutputStream dataOutputStream = null;
		    	try
                {
		    		byteOutputStream = new ByteArrayOutputStream();
			    	dataOutputStream = new DataOutputStream(byteOutputStream);
    				MultiLingual.saveLocale(dataOutputStream);
	    	    	rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
                }
                catch(Exception e)
                {
                	// ignore
                	rs.closeRecordStore();
                }
                finally
                {
    				try
	    			{
		    			byteOutputStream.close();
		    			dataOutputStream.close();
		    		}
		    		catch(Exception e)
		    		{
		    			// ignore
		    		}
		    	}
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            // empty catch
        }

        // saving to clear old data always
        RS_delete("frontEnd");
        try
        {
			RecordStore rs = RS_open("frontEnd");
            if(null != rs)
            {
    			ByteArrayOutputStream byteOutputStream = null;
	    		DataOutputStream dataOutputStream = null;
		    	try
                {
		    		byteOutputStream = new ByteArrayOutputStream();
			    	dataOutputStream = new DataOutputStream(byteOutputStream);
    				frontEnd.saveOptions(dataOutputStream);
	    	    	rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
                }
                catch(Exception e)
                {
                	// ignore
                	rs.closeRecordStore();
                }
                finally
                {
    				try
	    			{
		    			byteOutputStream.close();
		    			dataOutputStream.close();
		    		}
		    		catch(Exception e)
		    		{
		    			// ignore
		    		}
		    	}
                rs.closeRecordStore();
            }
        }
        catch(Exception e)
        {
            // empty catch
        }

		if(hiscoreTable.modified)
		{
			RS_delete("hiscore");
			try
			{
				RecordStore rs = RS_open("hiscore");
				if(null != rs)
				{
					ByteArrayOutputStream byteOutputStream = null;
					DataOutputStream dataOutputStream = null;
					try
					{
						byteOutputStream = new ByteArrayOutputStream();
						dataOutputStream = new DataOutputStream(byteOutputStream);
						hiscoreTable.saveHiscores(dataOutputStream);
						rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
					}
					catch(Exception e)
					{
						// ignore
						rs.closeRecordStore();
					}
					finally
					{
						try
						{
							byteOutputStream.close();
							dataOutputStream.close();
						}
						catch(Exception e)
						{
							// ignore
						}
					}
					rs.closeRecordStore();
				}
			}
			catch(Exception e)
			{
				// empty catch
			}
		}
	}

}
