/*
 * Application entry point that ties together the front end, game logic, music and hi-score table,
 * and keeps their state in RMS record stores. The constructor restores the saved locale, loads
 * language data and shows a logo screen. load() then builds the hi-score table, the music channel,
 * the menu assets and the game logic, and reads back the saved front-end state and hi-scores. Each
 * store holds one DataOutputStream blob, read back as record 1. Pausing stops channel 0 and
 * remembers its track so resumeSound() can replay it, and destroyApp saves the locale, the front
 * end and any changed hi-scores.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.GameSettings;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import unnamed.GameLogic;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import unnamed.GameSequence;

public class GameApp extends Application {

	/**
	 * Store names indexed by save type: 0 is the career save read by loadCareer(), and
	 * GameSettings.lastChoice picks the index when saving.
	 */
	public static final String[] saveNames = { "career", "quick" };
	public static GameLogic gameScreen = null;
	public static GameSettings frontEnd = null;
	public static HiScoreTable hiScoreTable = null;
	/**
	 * Channel-0 track index captured at pause; -1 means there is nothing to resume.
	 */
	public static int lastTrack = -1;
	public static boolean musicOn = true;
	public static boolean trackResumable = true;
	/**
	 * Registered on sound channel 0, so the track numbers used by doPause and resumeSound index
	 * this array.
	 */
	public static final String[] trackFiles = { "/menu.mid", "/win.mid", "/lose.mid", "/bite_edit.mid", "/catch.mid", "/sailing.mid", "/fishing2.mid", "/shop.mid" };
	/**
	 * The false entries at indices 1, 2 and 4 are the same tracks that resumeSound plays without
	 * looping.
	 */
	public static final boolean[] trackLoops = { true, false, false, true, false, true, true, true };
	private static final String[] hiScoreNames = { "ANNA", "BRUNO", "CLARA", "DENIS", "ELLA" };
	/**
	 * Three default tables of five scores each, paired with hiScoreNames by reset(3, ...).
	 */
	private static final int[][] hiScoreValues = new int[][] { { 560, 480, 400, 320, 240 }, { 224, 192, 160, 128, 96 }, { 5005, 2004, 1504, 1003, 753 } };
	public static int startLives = 100;
	public static int startScore = 625;

	/**
	 * Creates the store if it is missing, so a first run yields an empty store whose getRecord(1)
	 * throws; callers catch that and keep their defaults. Returns null if RMS fails.
	 */
	public static final synchronized RecordStore openStore(final String aRecordName)
	{
		try {
			return RecordStore.openRecordStore(aRecordName, true);

		} catch (RecordStoreException e) {
			return null;
		}
	}

	/**
	 * A missing store and any other RMS failure are both ignored, so callers can delete before
	 * rewriting without checking first.
	 */
	public static final synchronized void deleteStore(final String aRecordName)
	{
		try {
			RecordStore.deleteRecordStore(aRecordName);

		} catch (RecordStoreNotFoundException e) {

		} catch (RecordStoreException e) {

		}
	}

	public GameApp() {

		RecordStore store = null;
		ByteArrayInputStream bs = null;
		DataInputStream ds = null;

		try {
			// Locale failures are swallowed, so a missing or corrupt locale record leaves
			// MultiLingual on its default language.
			if (null != (store = openStore("locale"))) {
				try {
					bs = new ByteArrayInputStream(store.getRecord(1));
					ds = new DataInputStream(bs);
					MultiLingual.loadLocale(ds);

				} catch (Exception e) {
					store.closeRecordStore();

				} finally {
					try {
						bs.close();
						ds.close();
					} catch (Exception ef) {

					}
				}

				store.closeRecordStore();
			}

		} catch (Exception e) {

		}

		// load languages
		MultiLingual.load("/ml.bin");
		FixedPoint.startup();

		frontEnd = new GameSettings();
		// The 240x320 layout scale reads the size of the screen just built.
		BaseScreen.setDefaultRes(240, 320);
		frontEnd.colBackground = 16777215;
		BaseScreen.setCurrent(frontEnd);
		frontEnd.loadImage("/plr1logo.png");

		// Marks when the logo went up before the rest of the assets start loading.
		Application.logoTime = System.currentTimeMillis();
		this.backgroundLoad();
	}

	@Override
	public final void load()
	{
		// load hi-scores
		try {
			// Seeded with defaults first; loadHiScores() at the end of load() overwrites them if a
			// saved record exists.
			hiScoreTable = new HiScoreTable(3);
			hiScoreTable.reset(3, hiScoreNames, hiScoreValues);

		} catch (Exception e) {
			e.printStackTrace();
			Application.logError(2);
		}

		// init music
		try {
			SoundBank.setChannelSounds(0, trackFiles);

		} catch (Exception e) {
			e.printStackTrace();
			Application.logError(2);

		}

		// init main menu
		try {
			// Front-end state is read only after its assets exist, so loadState runs against a
			// built menu.
			frontEnd.loadAssets();

		} catch (Exception e) {
			e.printStackTrace();
			Application.logError(1);
		}

		RecordStore store = null;
		ByteArrayInputStream bs = null;
		DataInputStream ds = null;

		try {
			if (null != (store = openStore("frontEnd"))) {
				try {
					bs = new ByteArrayInputStream(store.getRecord(1));
					ds = new DataInputStream(bs);
					frontEnd.loadState(ds);

				} catch (Exception e) {
					store.closeRecordStore();

				} finally {
					try {
						bs.close();
						ds.close();
					} catch (Exception ef) {

					}
				}

				store.closeRecordStore();
			}

		} catch (Exception e) {

		}

		Application.printMemoryStatus();
		frontEnd.resetBackground();

		// init game
		try {
			// The same instance is published to ScreenStack so resumeSound can tell when the game
			// screen is the active container.
			ScreenStack.gameScreen = gameScreen = new GameLogic();

		} catch (Exception e) {
			e.printStackTrace();
			Application.logError(3);
		}

		loadHiScores();
	}

	@Override
	public final void process()
	{
		frontEnd.process();
	}

	@Override
	public final void startApp() throws MIDletStateChangeException
	{
		// Reloads hi-scores on every start after loading finishes; before that, hiScoreTable may
		// not exist yet.
		if (Application.loaded) {
			loadHiScores();
		}

		if (applicationPaused) {
			unPause();
		}
	}

	@Override
	public final void pauseApp()
	{
		doPause();
	}

	public final void doPause()
	{
		// Guarded so that a repeated pause leaves lastTrack as it was captured at the first pause.
		if (!applicationPaused) {
			// get current track
			lastTrack = SoundBank.currentSound[0];
			SoundBank.stop(0);
		}

		applicationPaused = true;
	}

	public final void unPause()
	{
		if (applicationPaused) {
			applicationPaused = false;

			// Shows the pause dialog instead of restarting sound directly.
			BaseScreen.openPauseDialog();
		}
	}

	public final void resumeSound()
	{
		// Track files are registered again before any replay.
		SoundBank.setChannelSounds(0, GameApp.trackFiles);

		boolean loop = true;

		if (lastTrack == 1 || lastTrack == 2 || lastTrack == 4) {
			loop = false;
		}

		// When the game screen is active, the game handles its own input and sound state, and
		// lastTrack is not replayed here.
		if (ScreenStack.currentContainer == gameScreen) {
			gameScreen.handleInput();

		} else if (lastTrack != -1) {
			// Switches sound off and back on before replaying. For example, lastTrack 5 replays
			// looped, while lastTrack 4 replays once.
			SoundBank.enableSound(false);
			SoundBank.enableSound(true);

			// The win and lose tracks (1 and 2) replay only while trackResumable allows it.
			if (lastTrack == 1 || lastTrack == 2) {
				if(GameApp.trackResumable) {
					SoundBank.play(0, lastTrack, loop, 0);
				}

			} else {
				SoundBank.play(0, lastTrack, loop, 0);
			}
		}

		// The remembered track is kept only when the screen asks for sound to resume after a
		// pause.
		if(!BaseScreen.resumeSoundAfterPause) {
			lastTrack = -1;
		}
	}

	@Override
	public final void destroyApp(boolean unconditional)
	{
		try {
			// Saving needs the objects built in load(), so it is skipped if loading never
			// completed.
			if (Application.loaded) {
				SoundBank.stop(0);

				saveOnExit();
			}

			super.destroyApp(unconditional);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final boolean hasSave(final int aSaveType)
		{
			try {
				// Opened with create set to false, so a missing store throws and reports false
				// instead of creating an empty save.
				RecordStore store = RecordStore.openRecordStore(GameApp.saveNames[aSaveType], false);

				if (null == store) {
					return false;
				}

				store.closeRecordStore();
			} catch (final Exception e) {
				return false;
			}

			return true;
		}

	public static final void deleteSave(final int aSaveType)
		{
			// -1 means no save slot is chosen.
			if (aSaveType != -1) {
				deleteStore(saveNames[aSaveType]);
			}
		}

	public static final void loadHiScores()
	{
		try {
			RecordStore store = null;
			ByteArrayInputStream bs = null;
			DataInputStream ds = null;

			if (null != (store = openStore("hiscore"))) {
				try {
					bs = new ByteArrayInputStream(store.getRecord(1));
					ds = new DataInputStream(bs);
					hiScoreTable.load(ds);

				} catch (Exception e) {
					store.closeRecordStore();
					// Clearing store skips the second close below after a failed read.
					store = null;

				} finally {
					try {
						bs.close();
						ds.close();
					} catch (Exception ef) {

					}
				}

				if (store != null)
					store.closeRecordStore();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Reached only when an exception escapes the inner handling, for example from closing
			// the store; it falls back to the default tables.
			hiScoreTable.reset(3, hiScoreNames, hiScoreValues);
		}
	}

	public static final void loadCareer()
	{
		try {
			RecordStore store = null;
			ByteArrayInputStream bs = null;
			DataInputStream ds = null;

			if (null != (store = openStore(saveNames[0]))) {
				try {
					bs = new ByteArrayInputStream(store.getRecord(1));
					ds = new DataInputStream(bs);
					GameSequence.loadState(ds);

				} catch (final Exception e) {
					store.closeRecordStore();

				} finally {
					try {
						bs.close();
						ds.close();
					} catch (final Exception ef) {

					}
				}

				store.closeRecordStore();
			}

		} catch (final Exception e) {

		}
	}

	public static final void saveAll()
	{
		RecordStore store = null;
		ByteArrayOutputStream bs = null;
		DataOutputStream ds = null;

		// save language data
		deleteStore("locale");

		try {
			if (null != (store = openStore("locale"))) {
				try {
					bs = new ByteArrayOutputStream();
					ds = new DataOutputStream(bs);
					MultiLingual.saveLocale(ds);

					store.addRecord(bs.toByteArray(), 0, bs.size());

				} finally {
					try {
						bs.close();
						ds.close();
					} catch (Exception e) {

					}
					store.closeRecordStore();
				}

			}

		} catch (Exception e) {

		}

		// save game progress
		if (GameSequence.isInGame() && GameSettings.lastChoice != -1) {
			deleteStore(saveNames[GameSettings.lastChoice]);

			try {
				if (null != (store = openStore(saveNames[GameSettings.lastChoice]))) {
					try {
						bs = new ByteArrayOutputStream();
						ds = new DataOutputStream(bs);
						GameSequence.saveState(ds);

						store.addRecord(bs.toByteArray(), 0, bs.size());

					} finally {
						try {
							bs.close();
							ds.close();
						} catch (Exception e) {

						}
						store.closeRecordStore();
					}

				}

			} catch (Exception e) {

			}
		}

		// save highscore data
		if (HiScoreTable.dirty) {
			deleteStore("hiscore");

			try {
				if (null != (store = openStore("hiscore"))) {
					try {
						bs = new ByteArrayOutputStream();
						ds = new DataOutputStream(bs);
						hiScoreTable.save(ds);

						store.addRecord(bs.toByteArray(), 0, bs.size());

					} finally {
						try {
							bs.close();
							ds.close();
						} catch (Exception e) {

						}
						store.closeRecordStore();
					}

				}

			} catch (Exception e) {

			}
		}

		deleteStore("frontEnd");

		try {
			if (null != (store = openStore("frontEnd"))) {
				try {
					bs = new ByteArrayOutputStream();
					ds = new DataOutputStream(bs);
					frontEnd.saveState(ds);

					store.addRecord(bs.toByteArray(), 0, bs.size());

				} finally {
					try {
						bs.close();
						ds.close();
					} catch (Exception e) {

					}
					store.closeRecordStore();
				}

			}

		} catch (Exception e) {

		}
	}

	/**
	 * Like saveAll but without game progress, and it writes the front end before the hi-scores.
	 * Any failure in one store is swallowed so the remaining stores are still attempted.
	 */
	public static final void saveOnExit()
	{
		RecordStore store = null;
		ByteArrayOutputStream bs = null;
		DataOutputStream ds = null;

		// save language data
		deleteStore("locale");

		try {
			if (null != (store = openStore("locale"))) {
				try {
					bs = new ByteArrayOutputStream();
					ds = new DataOutputStream(bs);
					MultiLingual.saveLocale(ds);

					store.addRecord(bs.toByteArray(), 0, bs.size());

				} catch (Exception ex) {
					store.closeRecordStore();
					throw ex;
				} finally {
					try {
						bs.close();
						ds.close();
					} catch (Exception e) {

					}
				}

				store.closeRecordStore();
			}

		} catch (Exception e) {

		}

		deleteStore("frontEnd");

		try {
			if (null != (store = openStore("frontEnd"))) {
				try {
					bs = new ByteArrayOutputStream();
					ds = new DataOutputStream(bs);
					frontEnd.saveState(ds);

					store.addRecord(bs.toByteArray(), 0, bs.size());

				} catch (Exception ex) {
					store.closeRecordStore();
					throw ex;
				} finally {
					try {
						bs.close();
						ds.close();
					} catch (Exception e) {

					}
				}

				store.closeRecordStore();
			}

		} catch (Exception e) {

		}

		// save highscore data
		if (HiScoreTable.dirty) {
			deleteStore("hiscore");

			try {
				if (null != (store = openStore("hiscore"))) {
					try {
						bs = new ByteArrayOutputStream();
						ds = new DataOutputStream(bs);
						hiScoreTable.save(ds);

						store.addRecord(bs.toByteArray(), 0, bs.size());

					} catch (Exception ex) {
						store.closeRecordStore();
						throw ex;
					} finally {
						try {
							bs.close();
							ds.close();
						} catch (Exception e) {

						}
					}

					store.closeRecordStore();
				}
			} catch (Exception e) {

			}
		}
	}

}
