/*
 * Acts as the MIDlet's application object and owns every saved record store. The constructor
 * restores the locale, loads the text bundle, shows the front end with a logo and then calls
 * backgroundLoad. The overridden load builds the default hiscore table, installs the tunes, starts
 * the front end, reads its options, creates the game screen and reads saved hiscores. Each store
 * keeps its data in record 1: loaders read that record into a DataInputStream for the owning
 * object, and savers delete the store, reopen it with create and add one serialized record. The
 * static frontEnd, gameScreen and hiscoreTable fields are shared by all these paths, so the save
 * and hiscore paths need the objects that the constructor and load create.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * MIDlet entry point. Loads the game resources and loads/saves the
 * record stores for locale, options, hiscores and game progress.
 * 
 */

public class GameApp extends Application
{
	/**
	 * Record store names, indexed by menu type.
	 */
	public static final String[]
	               recordStoreNames = {"career", "quick"};
	/**
	 * Created near the end of load and left null if the GameScreen constructor throws; resumeSound
	 * compares it with ScreenStack.currentContainer to decide whether the game screen picks the
	 * music itself.
	 */
	public static GameScreen gameScreen = null; 
 	/**
 	 * Built in the constructor and used by process, the option load and save paths and autoSave's
 	 * in-progress check, so it must exist before any of those run.
 	 */
 	public static FrontEnd frontEnd = null;
 	/**
 	 * Filled with default entries in load, then overwritten from the hiscore store by autoLoad;
 	 * both save paths write it back only when its modified flag is set.
 	 */
 	public static HiscoreTable hiscoreTable = null;
 	/**
 	 * The midifiles index of the tune that was playing when doPause ran, or -1 when none is
 	 * remembered; resumeSound reads it and resets it to -1.
 	 */
 	public static int lastTunePlaying = -1;
 	/**
	 * Tune Menu type.
	 */
	public static final int eTuneMenu    = 0;
	/**
	 * Tune Win type.
	 */
	public static final int eTuneWin     = 1;
	/**
	 * Tune Lose type.
	 */
	public static final int eTuneLose    = 2;	
	/**
	 * Tune Bite type.
	 */
	public static final int eTuneBite    = 3;
	/**
	 * Tune Catch type.
	 */
	public static final int eTuneCatch   = 4;
	/**
	 * Tune Sailing type.
	 */
	public static final int eTuneSailing = 5;
	/**
	 * Tune Fishing type.
	 */
	public static final int eTuneFishing = 6; 
	/**
	 * Tune Shop type.
	 */
	public static final int eTuneShop 	 = 7;
	public static boolean playCaught = true;
	/**
	 * When false, resumeSound does not restart the win or lose tune after a pause; other
	 * remembered tunes restart regardless.
	 */
	public static boolean playWon = true;
	/**
	 * Tune resource paths indexed by the eTune constants above, eTuneMenu 0 through eTuneShop 7;
	 * the whole array is installed on sound channel 0 in load and again in resumeSound after
	 * doPause has shut the bank down.
	 */
	public static final String[]
	               midifiles = {"/menu.mid", "/win.mid", "/lose.mid", "/bite_edit.mid", "/catch.mid", "/sailing.mid", "/fishing2.mid", "/shop.mid"};
	/**
	 * Loop flag per tune in the same order as midifiles: win (1), lose (2) and catch (4) play once
	 * and the other five repeat.
	 */
	public static final boolean[]
	              tuneLoop = {true, false, false, true, false, true, true, true};
	/**
	 * Names passed with defaultScores to makeDefaultTable, both when load first builds the table
	 * and when autoLoad falls back to defaults.
	 */
	private static final String[] defaultNames = {"MATT", "MARK", "PAUL", "STEVE", "CHRIS"};
	/**
	 * One row of five descending scores per table, indexed by the cHiscore constants below, so row
	 * 2 holds the arcade-score defaults; the three rows match cHiscoreNumTables.
	 */
	private static final int[][] defaultScores = {{560, 480, 400, 320, 240}, {224, 192, 160, 128, 96}, {5005, 2004, 1504, 1003, 753}};
	
	/**
	 * Table indices into the hiscore table, matching the row order of defaultScores.
	 */
	public static final int cHiscoreBiggestCatch = 0;
	public static final int cHiscoreBiggestFish = 1;
	public static final int cHiscoreArcadeScore = 2;	
	/**
	 * Both counts are 3: the first sizes the HiscoreTable constructed in load, the second is how
	 * many default tables makeDefaultTable fills.
	 */
	public static final int cHiscoreNumVisisbleTables = 3;
	public static final int cHiscoreNumTables = 3;
	
	public static int scoreArcadePersonalBest = 100;
	public static int scoreArcadeAllTimeBest = 625;
	
	/**
	 * Attempts to open the recordstore at the specified path
	 */
	public static synchronized RecordStore RS_open(String storeName)
	{
		try
		{
			// createIfNecessary is true, so a missing store is created empty; the loaders then hit
			// an exception on getRecord(1), which their catch blocks log before carrying on.
			return RecordStore.openRecordStore(storeName, true);
		}
		catch(RecordStoreException _re)
		{
			// Report the failure and return null
			System.out.println("\n\n*******************************************************\n" +
					"Unable to access " + storeName +
					"\n*******************************************************\n" + "\n");
		}
		// Reached only when the open threw; every caller in this class checks for null before
		// touching the store.
		return null;
	}
	
	/**
	 * Attempts to delete the recordstore at the specified path
	 */
	public static synchronized void RS_delete(String storeName)
	 {
		try
		{
			// Each save deletes its store first so the following open creates a fresh store, whose
			// first added record gets id 1, the id every loader reads back.
			RecordStore.deleteRecordStore(storeName);
		}
		catch(RecordStoreNotFoundException _rsnfe)
		{
			// If we can't remove a file thats not there, dont worry
		}
		catch(RecordStoreException rse)
		{
			// Unexpected failure - report it
			System.out.println("\n\n*******************************************************\n" +
					"RecordStoreException: " + rse +
					"\n*******************************************************\n" + "\n");
		}
	 }
	
	/**
	 * Check record store exists
	 * 
	 * @param rs_name Name of the record store
	 * @return true if the record store exists
	 */
	public static synchronized boolean RS_exists(String rs_name)
	{	
		System.out.println("Checking " + rs_name + " exists...");
		RecordStore rs = null;		
		try
		{
			// createIfNecessary false makes a missing store throw instead of being created, so the
			// check itself never leaves an empty store behind.
			rs = RecordStore.openRecordStore(rs_name, false);
			if(rs != null)
			{
				rs.closeRecordStore();
				return true;
			}
			else
				return false;
		}
		catch(Exception e)
		{}
		// Any failure, a missing store included, is reported as not existing.
		return false;
	}
	
	/**
	 * Constructor.
	 */
	public GameApp()
	{
		System.out.println("-----------------APPLICATION-ENTRY-POINT----------------------");
		
		System.out.println("Loading locale...");
		RecordStore rs = null;
		try
		{
			// The locale store is read before the /ml.bin text below is loaded; on a first run
			// RS_open creates it empty, getRecord(1) throws and loadLocale is skipped.
			rs = RS_open("locale");
			if(rs != null)
			{
				if(rs == null)
				{
					System.out.println("Assertion Failure: rs!=null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[220]");
					try
					{
						throw new Exception();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				byte byteArray[] = null;
				ByteArrayInputStream byteInputStream = null;
				DataInputStream dataInputStream = null;

				try
				{		
					// Each store holds its whole payload in a single record with id 1, as written
					// by autoSave and saveOptions.
					byteArray = rs.getRecord(1);
					if(byteArray == null)
					{
						System.out.println("Assertion Failure: byteArray != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[220]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					byteInputStream = new ByteArrayInputStream(byteArray);
					if(byteInputStream == null)
					{
						System.out.println("Assertion Failure: byteInputStream != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[220]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					dataInputStream = new DataInputStream(byteInputStream);
					if(dataInputStream == null)
					{
						System.out.println("Assertion Failure: dataInputStream != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[220]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					// MultiLingual parses its own byte layout from the stream, so this must stay
					// in step with MultiLingual.saveLocale in the save methods.
					MultiLingual.loadLocale(dataInputStream);
				}
				catch(Exception e)
				{
					// A missing record or a parse error is logged and start-up continues with
					// whatever locale MultiLingual already holds.
					System.out.println("\n\n*******************************************************\n" +
							"RS_readdata exception " + e +
							"\n*******************************************************\n" + "\n");
					rs.closeRecordStore();
				}
				finally
				{
					try
					{
						// If getRecord threw, both streams are still null, so the exception from
						// close lands in the inner catch and is only logged.
						byteInputStream.close();
						dataInputStream.close();
					}
					catch(Exception e)
					{
						System.out.println("\n\n*******************************************************\n" +
								"RS_readdata exception " + e +
								"\n*******************************************************\n" + "\n");
					}
				}		
				rs.closeRecordStore();
			}
			else
				System.out.println("\n\n*******************************************************\n" +
						"RS_Load: record store null on open - " + "locale" +
						"\n*******************************************************\n" + "\n");
		}
		catch(Exception e)
		{
			// The outer catch covers closeRecordStore and anything else thrown above, so a locale
			// problem never stops the constructor.
			System.out.println("RS_Load: Failed to load recordstore! " + e + " " + "locale");
		}
		
		// Runs whether or not a saved locale was restored.
		MultiLingual.load("/ml.bin");
		
		// Fixed-point support and the 240x320 default resolution are set before the FrontEnd below
		// is constructed.
		FixedPoint.startup();
		BaseScreen.setDefaultRes(240, 320);

		frontEnd = new FrontEnd();
		frontEnd.setBackgroundColour(0xffffff);
		// The front end becomes the current screen straight away, so the logo loaded next can be
		// shown while the rest loads.
		BaseScreen.setCurrent(frontEnd);
		frontEnd.loadImage("/plr1logo.png");


		// Stamps when the logo went up in the logoTime field inherited from Application.
		Application.logoTime = System.currentTimeMillis();
		// The rest of the set-up is in the overridden load method rather than in this constructor.
		backgroundLoad();
		System.out.println("--------------------CONSTRUCTOR-COMPLETE-----------------------");
	}

	/**
	 * overridden
	 */
	public void load()
	{
		System.out.println("-------------STARTING-BACKGROUND-LOADING---------------------");
		//GLOBAL HISCORE TABLE:
		try
		{
			// The table always starts with default entries; autoLoad at the end of this method
			// replaces them when a saved copy reads back.
			hiscoreTable = new HiscoreTable(cHiscoreNumVisisbleTables);
			hiscoreTable.makeDefaultTable(cHiscoreNumTables, defaultNames, defaultScores);
		}
		catch(Exception ex)
		{
			System.out.println("\n\n*******************************************************\n" +
					"Exception in hiscore table creation " + ex +
					"\n*******************************************************\n" + "\n");
			ex.printStackTrace();
			// The code passed to logError differs by stage: 2 for hiscores and sound, 1 for the
			// front end, 3 for the game screen.
			Application.logError(2);
		}
		System.out.println("-------------------------------------------------------------");

		//Should do this before menu starts...
		
		System.out.println("MIDIBank.startup()");
		try
		{					
			// All eight tunes go onto channel 0 under their midifiles index, the same channel and
			// indices resumeSound later uses with SoundBank.play.
			SoundBank.setChannelSounds(0, midifiles);
		}
		catch(Exception e)
		{
			System.out.println("\n\n*******************************************************\n" +
					"Exception in midi startup() " + e +
					"\n*******************************************************\n" + "\n");
			e.printStackTrace();
			Application.logError(2);
		}
		System.out.println("-------------------------------------------------------------");

		System.out.println("FrontEnd.startup()");
		try
		{
			// Started before the options store is read, so loadOptions below works on a front end
			// that has already been started.
			frontEnd.startup();
		}
		catch(Exception e)
		{
			System.out.println("\n\n*******************************************************\n" +
					"Exception in FrontEnd.startup() " + e +
					"\n*******************************************************\n" + "\n");
			e.printStackTrace();
			Application.logError(1);
		}
		//frontEnd can now be viewed, so now is a good time to load optional options..

		//insert loading of anything else compressed that is needed for frontEnd here
		System.out.println("Loading frontEnd...");
		RecordStore rs = null;
		try
		{
			// Same record-1 read pattern as the locale in the constructor, here feeding the front
			// end's saved options.
			rs = RS_open("frontEnd");
			if(rs != null)
			{
				if(rs == null)
				{
					System.out.println("Assertion Failure: rs!=null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[288]");
					try
					{
						throw new Exception();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				byte byteArray[] = null;
				ByteArrayInputStream byteInputStream = null;
				DataInputStream dataInputStream = null;

				try
				{		
					byteArray = rs.getRecord(1);
					if(byteArray == null)
					{
						System.out.println("Assertion Failure: byteArray != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[288]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					byteInputStream = new ByteArrayInputStream(byteArray);
					if(byteInputStream == null)
					{
						System.out.println("Assertion Failure: byteInputStream != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[288]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					dataInputStream = new DataInputStream(byteInputStream);
					if(dataInputStream == null)
					{
						System.out.println("Assertion Failure: dataInputStream != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[288]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					// The stream format must match frontEnd.saveOptions, written by both autoSave
					// and saveOptions.
					frontEnd.loadOptions(dataInputStream);
					//insert other loading here
				}
				catch(Exception e)
				{
					System.out.println("\n\n*******************************************************\n" +
							"RS_readdata exception " + e +
							"\n*******************************************************\n" + "\n");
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
						System.out.println("\n\n*******************************************************\n" +
								"RS_readdata exception " + e +
								"\n*******************************************************\n" + "\n");
					}
				}		
				rs.closeRecordStore();
			}
			else
				System.out.println("\n\n*******************************************************\n" +
						"RS_Load: record store null on open - " + "frontEnd" +
						"\n*******************************************************\n" + "\n");
		}
		catch(Exception e)
		{
			// A missing or unreadable options store is logged, and loading goes on with the front
			// end's current options.
			System.out.println("RS_Load: Failed to load recordstore! " + e + " " + "frontEnd");
		}
		//end of loading anything else compressed specific to frontEnd

		printMemoryStatus();
		System.out.println("-------------------------------------------------------------");
		// The title screen is requested before the game screen is built.
		frontEnd.loadTitleScreen();
		System.out.println("-------------------------------------------------------------");
		System.out.println("Creating GameScreen()");
		try
		{
			// If this throws, gameScreen stays null and the error is logged with code 3; loading
			// still goes on to the hiscores.
			gameScreen = new GameScreen();
		}
		catch(Exception e)
		{
			System.out.println("\n\n*******************************************************\n" +
					"Exception in GameScreen constructor " + e +
					"\n*******************************************************\n" + "\n");
			e.printStackTrace();
			Application.logError(3);
		}
		System.out.println("Created GameScreen()");
		System.out.println("-------------------------------------------------------------");
		System.out.println("-------------------------------------------------------------");

		// Reads saved hiscores over the defaults built at the top of this method; startApp calls
		// it again once loading has finished.
		autoLoad();

		System.out.println("----------------BACKGROUND-LOADING-COMPLETE-------------------");
	}

	/**
	 * overridden
	 */
	public void process()
	{
		// Each application tick is handed straight to the front end.
		frontEnd.process();
	}


	/**
	 * overridden
	 * reload the hiscores and leave the paused state
	 */
	public void startApp()
	throws MIDletStateChangeException
	{
		// hiscoreTable is only created in load, so the hiscore reload is done only once the loaded
		// flag says loading has finished.
		if(loaded)
		{
			autoLoad();			
		}
		if(applicationPaused)
		{
			// unPause only brings up the pause dialog; the music is restarted separately through
			// resumeSound.
			unPause();
		}
	}

	/**
	 * overridden
	 * pause the MIDlet
	 */
	public void pauseApp()
	{
		System.out.println("pauseApp()");
		doPause();
	}
	
	/**
	 * Remembers the current tune and shuts down the sound bank, then marks the application paused.
	 */
	public void doPause()
	{
		System.out.println("doPause()");
		// The guard stops a second pause from overwriting lastTunePlaying with whatever SoundBank
		// holds after its own shutdown.
		if(!applicationPaused)
		{
			lastTunePlaying = SoundBank.currentSound;
			SoundBank.shutdown();
		}
		applicationPaused = true;
	}
	
	/**
	 * Leaves the paused state and asks for a full redraw with the pause dialog on top; calling it
	 * while not paused does nothing.
	 */
	public void unPause()
	{
		System.out.println("unPause()");
		if(applicationPaused)
		{
			applicationPaused = false;	

			// forceRedraw makes the next paint redraw the whole screen, and the pause dialog opens
			// instead of play resuming directly.
			BaseScreen.forceRedraw = true;
			BaseScreen.openPauseDialog();
		}
	}
	
	/**
	 * Restores the music after a pause, using the tune index doPause saved in lastTunePlaying.
	 */
	public void resumeSound()
	{
		// The tunes are installed again because doPause shut the sound bank down.
		SoundBank.setChannelSounds(0, midifiles);
	
		boolean loop = true;
		// Win, lose and catch play once, matching the false entries in tuneLoop; for example
		// lastTunePlaying 4 (eTuneCatch) gives loop false, while 5 (eTuneSailing) keeps it true.
		if((lastTunePlaying == GameApp.eTuneWin)||(lastTunePlaying == GameApp.eTuneLose)||(lastTunePlaying == GameApp.eTuneCatch))
		{
			loop = false;
		}
	
		// On the game screen, the screen chooses its own sound through setupSound, so the
		// remembered tune is not replayed directly.
		if(ScreenStack.currentContainer == gameScreen)
		{
			gameScreen.setupSound();
		}
		else
		{
			if(lastTunePlaying != -1)
			{
				// Sound is switched off and back on before the tune is restarted.
				SoundBank.enableSound(false);
				SoundBank.enableSound(true);
				// Win and lose restart only when playWon allows it; any other remembered tune
				// restarts on channel 0 with the loop flag worked out above.
				if((lastTunePlaying == GameApp.eTuneWin)||(lastTunePlaying == GameApp.eTuneLose))
				{
					if(GameApp.playWon)
						SoundBank.play(0, lastTunePlaying, loop, 0);
				}
				else
					SoundBank.play(0, lastTunePlaying, loop, 0);
			}
		}
		// Cleared so that a later call without a new pause does not replay the same tune.
		lastTunePlaying = -1;		
	}
	
	/**
	 * Destroy the MIDlet.
	 * 
	 * @param unconditional
	 *            Whether unconditional exit is requested or not.
	 */
	public void destroyApp(boolean unconditional)
	{
		try
		{
			// The sound bank and the objects saveOptions writes exist only after loading has
			// finished, so an exit during loading skips both and goes straight to Application.
			if(loaded)
			{
				SoundBank.shutdown();
				saveOptions();
			}
			super.destroyApp(unconditional);
		}
		catch(Exception e)
		{
			System.out.println("\n\n*******************************************************\n" +
					"Exception in destroyApp() " + e.toString() +
					"\n*******************************************************\n" + "\n");
			e.printStackTrace();
		}
	}

	/**
	 * menutype must be 0 (career) or 1 (quick); it indexes recordStoreNames in the println before
	 * the try, so any other value throws to the caller.
	 */
	public static boolean checkStoreExists(int menutype)
	{
		System.out.println("Testing to see if " + recordStoreNames[menutype] + " exists");
		try
		{
			// Opening without create means the check never makes an empty store; a missing store
			// throws and falls into the catch.
			RecordStore rs = RecordStore.openRecordStore(recordStoreNames[menutype], false);
			if(rs != null)
			{
				System.out.println("IT exists!");
				rs.closeRecordStore();
				return true;
			}
		}
		catch(Exception e)
		{
			// store does not exist
		}
		System.out.println("IT does not exist");
		return false;
	}
	
	public static void deleteStore(int menutype)
	{
		System.out.println("RECORDSTORE: DELETESTORE! " + menutype);
		
		// -1 is rejected with a logged stack trace and nothing is deleted; 0 or 1 deletes the
		// career or quick store through RS_delete.
		if(menutype == -1)
		{
			System.out.println("Assertion Failure: menutype != FrontEnd.eMenuMain\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[585]");
			try
			{
				throw new Exception();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if(menutype != -1)
		{
			System.out.println("RECORDSTORE: Deleting store " + recordStoreNames[menutype]);
			RS_delete(recordStoreNames[menutype]);
		}		
	}
	/**
	 * Reads record 1 of the hiscore store into hiscoreTable, which must already exist from load;
	 * it runs at the end of load and on each startApp after loading.
	 */
	public static void autoLoad()
	{
		try
		{
			System.out.println("Loading hiscore...");
			RecordStore rs = null;
			rs = RS_open("hiscore");
			if(rs != null)
			{
				if(rs == null)
				{
					System.out.println("Assertion Failure: rs!=null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[597]");
					try
					{
						throw new Exception();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				byte byteArray[] = null;
				ByteArrayInputStream byteInputStream = null;
				DataInputStream dataInputStream = null;

				try
				{		
					byteArray = rs.getRecord(1);
					if(byteArray == null)
					{
						System.out.println("Assertion Failure: byteArray != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[597]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					byteInputStream = new ByteArrayInputStream(byteArray);
					if(byteInputStream == null)
					{
						System.out.println("Assertion Failure: byteInputStream != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[597]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					dataInputStream = new DataInputStream(byteInputStream);
					if(dataInputStream == null)
					{
						System.out.println("Assertion Failure: dataInputStream != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[597]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					// The format must match hiscoreTable.saveHiscores, which autoSave and
					// saveOptions write only when the table is marked modified.
					hiscoreTable.loadHiscores(dataInputStream);
				}
				catch(Exception e)
				{
					System.out.println("\n\n*******************************************************\n" +
							"RS_readdata exception " + e +
							"\n*******************************************************\n" + "\n");
					rs.closeRecordStore();
					// Nulled after closing, so the close after the finally block is skipped on
					// this path.
					rs = null;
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
						System.out.println("\n\n*******************************************************\n" +
								"RS_readdata exception " + e +
								"\n*******************************************************\n" + "\n");
					}
				}		
				if(rs != null)
					rs.closeRecordStore();
			}
			else
				System.out.println("\n\n*******************************************************\n" +
						"RS_Load: record store null on open - " + "hiscore" +
						"\n*******************************************************\n" + "\n");
		}
		catch(Exception ex)
		{
			System.out.println("\n\n*******************************************************\n" +
					"Error loading hiscore tables - rewriting" +
					"\n*******************************************************\n" + "\n");
			ex.printStackTrace();
			// Errors that escape the inner handlers, such as a failing closeRecordStore, reset the
			// table to its default contents.
			hiscoreTable.makeDefaultTable(cHiscoreNumTables, defaultNames, defaultScores);			
		}
	}
	
	/**
	 * Always reads the career store (index 0) and passes record 1 to GameSequence.loadGame; a
	 * missing or empty store is logged and nothing is loaded.
	 */
	public static void loadCareer()
	{
		System.out.println("Loading " + recordStoreNames[0] + "...");
		RecordStore rs = null;
		try
		{
			rs = RS_open(recordStoreNames[0]);
			if(rs != null)
			{
				if(rs == null)
				{
					System.out.println("Assertion Failure: rs!=null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[608]");
					try
					{
						throw new Exception();
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				byte byteArray[] = null;
				ByteArrayInputStream byteInputStream = null;
				DataInputStream dataInputStream = null;

				try
				{		
					byteArray = rs.getRecord(1);
					if(byteArray == null)
					{
						System.out.println("Assertion Failure: byteArray != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[608]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					byteInputStream = new ByteArrayInputStream(byteArray);
					if(byteInputStream == null)
					{
						System.out.println("Assertion Failure: byteInputStream != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[608]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					dataInputStream = new DataInputStream(byteInputStream);
					if(dataInputStream == null)
					{
						System.out.println("Assertion Failure: dataInputStream != null\nD:\\FLWBF2_CODE\\FLWBF2_K800\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC\\FLWBF2_SonyEricsson_K800i_v0-3-0_SRC/src/master_code/com/dorbeno/j2me/game/GameApp.java[608]");
						try
						{
							throw new Exception();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					// The format must match GameSequence's saveGame, which autoSave writes into
					// the store for the current menu type.
					GameSequence.loadGame(dataInputStream);
				}
				catch(Exception e)
				{
					System.out.println("\n\n*******************************************************\n" +
							"RS_readdata exception " + e +
							"\n*******************************************************\n" + "\n");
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
						System.out.println("\n\n*******************************************************\n" +
								"RS_readdata exception " + e +
								"\n*******************************************************\n" + "\n");
					}
				}		
				rs.closeRecordStore();
			}
			else
				System.out.println("\n\n*******************************************************\n" +
						"RS_Load: record store null on open - " + recordStoreNames[0] +
						"\n*******************************************************\n" + "\n");
		}
		catch(Exception e)
		{
			System.out.println("RS_Load: Failed to load recordstore! " + e + " " + recordStoreNames[0]);
		}
	}
	
	/**
	 * Writes the locale, then the game in progress, then hiscores if they changed, then front-end
	 * options; each store is deleted and recreated so its single record lands at id 1.
	 */
	public static void autoSave()
	{
		System.out.println("***** autoSave *******");
		//insert saving of anything else compressed that is needed for frontEnd here
		System.out.println("deleting old recordstore locale");
		GameApp.RS_delete("locale");	
		System.out.println("Saving locale...");
		RecordStore rs = null;
		try
		{
			rs = GameApp.RS_open("locale");
			if(rs != null)
			{

				ByteArrayOutputStream byteOutputStream = null;
				DataOutputStream dataOutputStream = null;

				try
				{										
					byteOutputStream = new ByteArrayOutputStream();	
					dataOutputStream = new DataOutputStream(byteOutputStream);
					MultiLingual.saveLocale(dataOutputStream);
					// size() bytes of the whole buffer are stored; if saveLocale throws, the
					// finally still closes the streams, the outer catch logs the error, and the
					// locale store stays empty because it was deleted first.
					rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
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
						System.out.println("\n\n*******************************************************\n" +
								"RS_writedata exception " + e +
								"\n*******************************************************\n" + "\n");
					}
				}	
				rs.closeRecordStore();
			}
			else
				System.out.println("\n\n*******************************************************\n" +
						"RS_Save: record store null on open - " + "locale" +
						"\n*******************************************************\n" + "\n");						
		}
		catch(Exception e)
		{
			System.out.println("\n\n*******************************************************\n" +
					"RS_Save: Failed to save recordstore! " + e + " " + "locale" +
					"\n*******************************************************\n" + "\n");
		}
		
		// Game progress is written only while a game is in progress, into the store picked by
		// frontEnd.menuType (0 career, 1 quick); otherwise the existing progress store is left as
		// it is.
		if(GameApp.frontEnd.gameSequence.isGameInProgress())
		{
			System.out.println("deleting old recordstore " + GameApp.recordStoreNames[GameApp.frontEnd.menuType]);
			GameApp.RS_delete(GameApp.recordStoreNames[GameApp.frontEnd.menuType]);	
			System.out.println("Saving " + GameApp.recordStoreNames[GameApp.frontEnd.menuType] + "...");
			rs = null;
			try
			{
				rs = GameApp.RS_open(GameApp.recordStoreNames[GameApp.frontEnd.menuType]);
				if(rs != null)
				{

					ByteArrayOutputStream byteOutputStream = null;
					DataOutputStream dataOutputStream = null;

					try
					{										
						byteOutputStream = new ByteArrayOutputStream();	
						dataOutputStream = new DataOutputStream(byteOutputStream);
						
						frontEnd.gameSequence.saveGame(dataOutputStream);
						rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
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
							System.out.println("\n\n*******************************************************\n" +
									"RS_writedata exception " + e +
									"\n*******************************************************\n" + "\n");
						}
					}	
					rs.closeRecordStore();
				}
				else
					System.out.println("\n\n*******************************************************\n" +
							"RS_Save: record store null on open - " + GameApp.recordStoreNames[GameApp.frontEnd.menuType] +
							"\n*******************************************************\n" + "\n");						
			}
			catch(Exception e)
			{
				System.out.println("\n\n*******************************************************\n" +
						"RS_Save: Failed to save recordstore! " + e + " " + GameApp.recordStoreNames[GameApp.frontEnd.menuType] +
						"\n*******************************************************\n" + "\n");
				try
				{
					// On failure the store is closed here if it was opened, and any error from
					// that close is ignored.
					if(rs != null)
						rs.closeRecordStore();
				}
				catch(Exception ex)
				{
				}
			}	
		}
		
		// Hiscores are rewritten only when the table reports a change; otherwise the stored copy
		// is left alone.
		if(hiscoreTable.modified)
		{
			System.out.println("deleting old recordstore hiscore");
			GameApp.RS_delete("hiscore");	
			System.out.println("Saving hiscore...");
			rs = null;
			try
			{
				rs = GameApp.RS_open("hiscore");
				if(rs != null)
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
					finally
					{
						try
						{
							byteOutputStream.close();
							dataOutputStream.close();
						}
						catch(Exception e)
						{
							System.out.println("\n\n*******************************************************\n" +
									"RS_writedata exception " + e +
									"\n*******************************************************\n" + "\n");
						}
					}	
					rs.closeRecordStore();
				}
				else
					System.out.println("\n\n*******************************************************\n" +
							"RS_Save: record store null on open - " + "hiscore" +
							"\n*******************************************************\n" + "\n");						
			}
			catch(Exception e)
			{
				System.out.println("\n\n*******************************************************\n" +
						"RS_Save: Failed to save recordstore! " + e + " " + "hiscore" +
						"\n*******************************************************\n" + "\n");
			}			
		}
		
		//insert saving of anything else compressed that is needed for frontEnd here
		System.out.println("deleting old recordstore frontEnd");
		// Options are written last, after the locale, the game and the hiscores.
		GameApp.RS_delete("frontEnd");	
		System.out.println("Saving frontEnd...");
		rs = null;
		try
		{
			rs = GameApp.RS_open("frontEnd");
			if(rs != null)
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
				finally
				{
					try
					{
						byteOutputStream.close();
						dataOutputStream.close();
					}
					catch(Exception e)
					{
						System.out.println("\n\n*******************************************************\n" +
								"RS_writedata exception " + e +
								"\n*******************************************************\n" + "\n");
					}
				}	
				rs.closeRecordStore();
			}
			else
				System.out.println("\n\n*******************************************************\n" +
						"RS_Save: record store null on open - " + "frontEnd" +
						"\n*******************************************************\n" + "\n");						
		}
		catch(Exception e)
		{
			System.out.println("\n\n*******************************************************\n" +
					"RS_Save: Failed to save recordstore! " + e + " " + "frontEnd" +
					"\n*******************************************************\n" + "\n");
		}
		
		//end of saving anything else compressed specific to frontEnd

		System.out.println("...autoSave OK");
		
	}

	/**
	 * Writes the same locale, options and hiscore stores as autoSave, in the order locale,
	 * options, hiscores, but never the game progress; destroyApp calls it on exit.
	 */
	public static void saveOptions()
	{
		System.out.println("saveOptions...");
		//insert saving of anything else compressed that is needed for frontEnd here
		System.out.println("deleting old recordstore locale");
		// Same delete, recreate and single-record write as in autoSave, so loaders find the locale
		// at record 1.
		GameApp.RS_delete("locale");	
		System.out.println("Saving locale...");
		RecordStore rs = null;
		try
		{
			rs = GameApp.RS_open("locale");
			if(rs != null)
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
				finally
				{
					try
					{
						byteOutputStream.close();
						dataOutputStream.close();
					}
					catch(Exception e)
					{
						System.out.println("\n\n*******************************************************\n" +
								"RS_writedata exception " + e +
								"\n*******************************************************\n" + "\n");
					}
				}	
				rs.closeRecordStore();
			}
			else
				System.out.println("\n\n*******************************************************\n" +
						"RS_Save: record store null on open - " + "locale" +
						"\n*******************************************************\n" + "\n");						
		}
		catch(Exception e)
		{
			System.out.println("\n\n*******************************************************\n" +
					"RS_Save: Failed to save recordstore! " + e + " " + "locale" +
					"\n*******************************************************\n" + "\n");
		}
		
		//insert saving of anything else compressed that is needed for frontEnd here
		System.out.println("deleting old recordstore frontEnd");
		GameApp.RS_delete("frontEnd");	
		System.out.println("Saving frontEnd...");
		rs = null;
		try
		{
			rs = GameApp.RS_open("frontEnd");
			if(rs != null)
			{
				
				ByteArrayOutputStream byteOutputStream = null;
				DataOutputStream dataOutputStream = null;
				
				try
				{										
					byteOutputStream = new ByteArrayOutputStream();	
					dataOutputStream = new DataOutputStream(byteOutputStream);
					// Must produce exactly what frontEnd.loadOptions reads back in load.
					frontEnd.saveOptions(dataOutputStream);
					rs.addRecord(byteOutputStream.toByteArray(), 0, byteOutputStream.size());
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
						System.out.println("\n\n*******************************************************\n" +
								"RS_writedata exception " + e +
								"\n*******************************************************\n" + "\n");
					}
				}	
				rs.closeRecordStore();
			}
			else
				System.out.println("\n\n*******************************************************\n" +
						"RS_Save: record store null on open - " + "frontEnd" +
						"\n*******************************************************\n" + "\n");						
		}
		catch(Exception e)
		{
			System.out.println("\n\n*******************************************************\n" +
					"RS_Save: Failed to save recordstore! " + e + " " + "frontEnd" +
					"\n*******************************************************\n" + "\n");
		}
		
		//end of saving anything else compressed specific to frontEnd

		if(hiscoreTable.modified)
		{
			// Reached only when hiscoreTable.modified is set; the old store is dropped first so
			// the new data becomes record 1 for autoLoad.
			System.out.println("deleting old recordstore hiscore");
			GameApp.RS_delete("hiscore");	
			System.out.println("Saving hiscore...");
			rs = null;
			try
			{
				rs = GameApp.RS_open("hiscore");
				if(rs != null)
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
					finally
					{
						try
						{
							byteOutputStream.close();
							dataOutputStream.close();
						}
						catch(Exception e)
						{
							System.out.println("\n\n*******************************************************\n" +
									"RS_writedata exception " + e +
									"\n*******************************************************\n" + "\n");
						}
					}	
					rs.closeRecordStore();
				}
				else
					System.out.println("\n\n*******************************************************\n" +
							"RS_Save: record store null on open - " + "hiscore" +
							"\n*******************************************************\n" + "\n");						
			}
			catch(Exception e)
			{
				System.out.println("\n\n*******************************************************\n" +
						"RS_Save: Failed to save recordstore! " + e + " " + "hiscore" +
						"\n*******************************************************\n" + "\n");
			}			
		}
		
		// Each store's failure is logged on its own, so this line is printed even if one of the
		// writes above failed.
		System.out.println("...saveOptions OK");
	}
}
