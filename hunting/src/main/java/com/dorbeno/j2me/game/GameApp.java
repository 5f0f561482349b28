/*
 * Runs the game's application lifecycle and holds its shared state in static fields: score, ammo,
 * lives, stage flags and best scores. The constructor restores the saved locale and shows the
 * title logo. load then builds the high score table, registers the sound files, restores menu
 * settings, waits out the logo and creates the game screen before reading high scores. Persistent
 * data lives in RMS record stores. autoSave deletes and rewrites each store as a single record,
 * and the loaders read record 1 back, keeping current values when a read fails.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends Application {
    /**
     * Store names for the two save slots; slot indexes 0 and 1 map onto these.
     */
    private static String[] saveSlotNames = {"career", "quick"};
    public static GameScreen mainScreen = null;
    public static MainMenuScreen frontEnd = null;
    public static HiScoreTable hiScores = null;
    private static int pendingSlot = -1;
    /**
     * Channel 0 sound list; resumeSound plays from this channel by pendingSlot index.
     */
    private static String[] musicFiles = {"/menu.mid", "/shop.mid", "/combined.amr"};
    private static String[] soundFiles = {"/death_bear.amr", "/death_cougar.amr", "/death_deer.amr", "/death_duck.amr", "/death_hawk.amr", "/death_pheasant.amr", "/death_pig.amr", "/death_wolf.amr", "/reload.amr", "/shot_cross.amr", "/shot_rifle.amr", "/shot_shotgun.amr"};
    private static final String[] hiScoreNames = {"MATT", "FRANZ", "MARK", "STEVE", "CHRIS"};
    /**
     * Passed with a table count of 3 to every reset, giving each table five default entries.
     */
    private static final int[][] hiScoreValues = {{1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}, {1000, 800, 600, 400, 200}};
    public static boolean firstRun = true;
    public static boolean roundOver = false;
    public static boolean levelComplete = false;
    public static boolean paused = false;
    public static boolean inMenu = false;
    public static int score = 0;
    public static int kills = 0;
    public static int stageTimer = 0;
    public static int hitCount = 0;
    public static int[] ammo = null;
    public static int[][] weaponStates;
    public static int stage = 0;
    public static int lives = 2;
    /** Written by MainMenuScreen.open when the main menu opens */
    public static boolean inFrontEnd = false;
    public static boolean gameActive = false;
    public static boolean levelStarted = false;
    public static int levelScore = 0;
    /**
     * The best score fields are overwritten from the top entry of each high score table by
     * loadHiScores.
     */
    public static int firstBestTime = 100;
    public static int firstBestScore = 1000;
    public static int secondBestTime = 100;
    public static int secondBestScore = 1000;
    public static int thirdBestTime = 100;
    public static int thirdBestScore = 1000;
    /**
     * Re-entry guard so a nested or concurrent autoSave call returns without writing.
     */
    private static boolean autoSaving = false;

    /**
     * Creates the store when it does not exist, so a first run gets an empty store, and returns
     * null if the store cannot be opened.
     */
    private static synchronized RecordStore openStore(String name) {
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * A missing store is ignored, so callers can always delete before recreating.
     */
    private static synchronized void deleteStore(String key) {
        try {
            RecordStore.deleteRecordStore(key);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Ammo for all three weapons starts at 15, the same values resetGame restores.
     */
    public GameApp() {
        ammo = new int[3];
        ammo[0] = 15;
        ammo[1] = 15;
        ammo[2] = 15;
        printMemoryStatus("START");
        try {
            // Restores the saved language before ml.bin is loaded; on first run the new store has
            // no record 1, getRecord throws and the default locale stays.
            RecordStore store = openStore("locale");
            if (store != null) {
                ByteArrayInputStream stream = null;
                DataInputStream input = null;

                try {
                    byte[] data = store.getRecord(1);
                    stream = new ByteArrayInputStream(data);
                    input = new DataInputStream(stream);
                    MultiLingual.loadLocale(input);
                } catch (Exception e) {
                    // The empty catch in the finally block also absorbs the NullPointerException
                    // raised when getRecord failed before the streams were created.
                    store.closeRecordStore();
                } finally {
                    try {
                        stream.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        MultiLingual.load("/ml.bin");
        FixedPoint.startup();
        // The display size is fixed at 240x320 rather than read from the device.
        BaseScreen.displayWidth = 240; BaseScreen.displayHeight = 320;
        frontEnd = new MainMenuScreen();
        frontEnd.setBackgroundColour(0xFFFFFF);
        BaseScreen.setCurrent(frontEnd);
        frontEnd.loadImage("/plr1logo.png");
        logoTime = System.currentTimeMillis();
        // logoTime is recorded just before this call so that waitForLogoTimeout in load measures
        // the logo's time on screen.
        backgroundLoad();
    }

    /**
     * Each stage is wrapped separately, so a failure logs its code and loading continues with the
     * next stage.
     */
    public final void load() {
        try {
            // The table must exist before loadHiScores runs at the end of this method.
            hiScores = new HiScoreTable(3);
            hiScores.reset(3, hiScoreNames, hiScoreValues);
        } catch (Exception e) {
            e.printStackTrace();
            logError(2);
        }
        try {
            SoundBank.setChannelSounds(0, musicFiles);
            SoundBank.setChannelSounds(1, soundFiles);
        } catch (Exception e) {
            e.printStackTrace();
            logError(2);
        }
        try {
            frontEnd.loadResources();
        } catch (Exception e) {
            e.printStackTrace();
            logError(1);
        }
        try {
            // Menu settings are restored after the front end's resources are loaded and before the
            // title is entered.
            RecordStore store = openStore("frontEnd");
            if (store != null) {
                ByteArrayInputStream stream = null;
                DataInputStream input = null;

                try {
                    byte[] data = store.getRecord(1);
                    stream = new ByteArrayInputStream(data);
                    input = new DataInputStream(stream);
                    MainMenuScreen.loadSettings(input);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        stream.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
waitForLogoTimeout();
        frontEnd.enterTitle();
        try {
            // The same screen is published through ScreenStack.gameScreen and mainScreen;
            // resumeSound compares against mainScreen.
            ScreenStack.gameScreen = mainScreen = new GameScreen();
        } catch (Exception e) {
            e.printStackTrace();
            logError(3);
        }
        // Runs last so that the saved scores overwrite the defaults set at the top of this method.
        loadHiScores();
    }

    public final void process() {
        frontEnd.process();
    }

    /**
     * High scores are reloaded on each start once loading has completed; before that hiScores may
     * not exist yet.
     */
    public void startApp() {
        if (loaded) {
            loadHiScores();
        }
        if (applicationPaused) {
            unPause();
        }
    }

    public void pauseApp() {
        doPause();
    }

    /**
     * Sound is shut down on every pause; resumeSound re-registers both channels afterwards.
     */
    public final void doPause() {
        SoundBank.shutdown();
        applicationPaused = true;
    }

    public final void unPause() {
        if (applicationPaused) {
            applicationPaused = false;
            // Resuming goes through a pause dialog instead of returning straight to play.
            BaseScreen.openPauseDialog();
        }
    }

    public final void resumeSound() {
        SoundBank.setChannelSounds(0, musicFiles);
        SoundBank.setChannelSounds(1, soundFiles);
        // On the game screen, held inputs are cleared so keys pressed during the pause do not
        // carry over.
        if (ScreenStack.currentContainer == mainScreen) {
            GameScreen.clearInputs();
        } else {
            // With no pending music index there is nothing to restart.
            if (pendingSlot == -1) {
                pendingSlot = -1;
                return;
            }
            // Sound is toggled off and on before channel 0 plays the pending index.
            SoundBank.enableSound(false);
            SoundBank.enableSound(true);
            SoundBank.play(0, pendingSlot, true, 0, 100);
        }
        pendingSlot = -1;
    }

    public void destroyApp(boolean unconditional) {
        try {
            // Saving only after loading has completed keeps a half-built state from overwriting
            // the stores.
            if (loaded) {
                SoundBank.shutdown();
                autoSave();
            }
            super.destroyApp(unconditional);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean slotExists(int slot) {
        try {
            // Opens without creating, so a missing store throws and the method reports false.
            RecordStore store = RecordStore.openRecordStore(saveSlotNames[slot], false);
            if (store == null) {
                return false;
            } else {
                store.closeRecordStore();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * An index of -1 means no slot and is ignored.
     */
    public static void deleteSlot(int slot) {
        if (slot != -1) {
            deleteStore(saveSlotNames[slot]);
        }
    }

    private static void loadHiScores() {
        try {
            RecordStore store = openStore("hiscore");
            if (store != null) {
                ByteArrayInputStream stream = null;
                DataInputStream input = null;

                try {
                    byte[] data = store.getRecord(1);
                    stream = new ByteArrayInputStream(data);
                    input = new DataInputStream(stream);
                    hiScores.load(input);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        stream.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
            // Copies the top score of each of the three tables into the best-score fields.
            firstBestScore = hiScores.getScore(0, 0);
            secondBestScore = hiScores.getScore(1, 0);
            thirdBestScore = hiScores.getScore(2, 0);
        } catch (Exception e) {
            // Any failure here, including a null table, resets all three tables to the built-in
            // defaults.
            hiScores.reset(3, hiScoreNames, hiScoreValues);
        }
    }

    /**
     * Reads only the career slot, index 0; the quick slot is written by autoSave but not loaded
     * here.
     */
    public static void loadCareer() {
        try {
            RecordStore store = openStore(saveSlotNames[0]);
            if (store != null) {
                ByteArrayInputStream stream = null;
                DataInputStream input = null;

                try {
                    byte[] data = store.getRecord(1);
                    stream = new ByteArrayInputStream(data);
                    input = new DataInputStream(stream);
                    GameSequence.load(input);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        stream.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

	/**
	 * Each section deletes its store, recreates it and adds one record, so the new record gets ID
	 * 1, which is the ID the loaders read. On a failure inside a section, the store is closed and
	 * the exception is rethrown into that section's empty catch, so the next section still runs.
	 */
	public static void autoSave() {
		if (!autoSaving) {
			autoSaving = true;
			try {
				gc();
				// The locale is written first and on every call, whatever the game state.
				deleteStore("locale");
				try {
					RecordStore store = openStore("locale");
					if (store != null) {
						ByteArrayOutputStream stream = null;
						DataOutputStream output = null;
						try {
							stream = new ByteArrayOutputStream();
							output = new DataOutputStream(stream);
							MultiLingual.saveLocale(output);
							byte[] data = stream.toByteArray();
							store.addRecord(data, 0, data.length);
						} catch (Exception ex) {
							store.closeRecordStore();
							// Rethrowing skips the final closeRecordStore below, since the store
							// was already closed.
							throw ex;
						} finally {
							try {
								stream.close();
								output.close();
							} catch (Exception e) {
							}
						}
						store.closeRecordStore();
					}
				} catch (Exception e) {
				}
				// The slot is written only while a level is in progress and resumeState selects
				// slot 0 or 1.
				if (GameSequence.isLevelActive() && MainMenuScreen.resumeState != -1) {
					deleteStore(saveSlotNames[MainMenuScreen.resumeState]);
					try {
						RecordStore store = openStore(saveSlotNames[MainMenuScreen.resumeState]);
						if (store != null) {
							ByteArrayOutputStream stream = null;
							DataOutputStream output = null;
							try {
								stream = new ByteArrayOutputStream();
								output = new DataOutputStream(stream);
								GameSequence.save(output);
								byte[] data = stream.toByteArray();
								store.addRecord(data, 0, data.length);
							} catch (Exception ex) {
								store.closeRecordStore();
								throw ex;
							} finally {
								try {
									stream.close();
									output.close();
								} catch (Exception e) {
								}
							}
							store.closeRecordStore();
						}
					} catch (Exception e) {
					}
				}
				// Scores are rewritten only when the table is marked as changed.
				if (HiScoreTable.dirty) {
					deleteStore("hiscore");
					try {
						RecordStore store = openStore("hiscore");
						if (store != null) {
							ByteArrayOutputStream stream = null;
							DataOutputStream output = null;
							try {
								stream = new ByteArrayOutputStream();
								output = new DataOutputStream(stream);
								hiScores.save(output);
								byte[] data = stream.toByteArray();
								store.addRecord(data, 0, data.length);
							} catch (Exception ex) {
								store.closeRecordStore();
								throw ex;
							} finally {
								try {
									stream.close();
									output.close();
								} catch (Exception e) {
								}
							}
							store.closeRecordStore();
						}
					} catch (Exception e) {
					}
				}
				// Menu settings are saved on every call, like the locale.
				deleteStore("frontEnd");
				try {
					RecordStore store = openStore("frontEnd");
					if (store != null) {
						ByteArrayOutputStream stream = null;
						DataOutputStream output = null;
						try {
							stream = new ByteArrayOutputStream();
							output = new DataOutputStream(stream);
							MainMenuScreen.saveSettings(output);
							byte[] data = stream.toByteArray();
							store.addRecord(data, 0, data.length);
						} catch (Exception ex) {
							store.closeRecordStore();
							throw ex;
						} finally {
							try {
								stream.close();
								output.close();
							} catch (Exception e) {
							}
						}
						store.closeRecordStore();
					}
				} catch (Exception e) {
				}
			} catch (Exception e) {
				System.out.println("Exception in auto save");
				e.printStackTrace();
			}
			// The outer catch handles every Exception, so the guard is cleared after any failed
			// write.
			autoSaving = false;
		}
	}

    /**
     * Round flags and score are always cleared; fullReset also erases both save slots, all
     * progress and the high scores.
     */
    public static void resetGame(boolean fullReset) {
        firstRun = true;
        roundOver = false;
        levelComplete = false;
        paused = false;
        score = 0;
        kills = 0;
        GameScreen.roundResult = 0;

        if (fullReset) {
            if (slotExists(0)) {
                deleteSlot(0);
            }
            if (slotExists(1)) {
                deleteSlot(1);
            }
            inMenu = false;
            stageTimer = 0;
            hitCount = 0;
            ammo = new int[3];
            ammo[0] = 15;
            ammo[1] = 15;
            ammo[2] = 15;
            lives = 2;
            MapScreen.clearLevels();
            stage = 0;
            GameScreen.resetAmmo();
            GameScreen.markRoundEnded();
            GameSequence.screenPage = 0;
            // The reset tables are written straight to the hiscore store, so the next loadHiScores
            // does not bring back the old scores.
            hiScores.reset(3, hiScoreNames, hiScoreValues);
            GameScreen.score = 0;
            firstBestTime = 100;
            firstBestScore = 1000;
            secondBestTime = 100;
            secondBestScore = 1000;
            thirdBestTime = 100;
            thirdBestScore = 1000;
            deleteStore("hiscore");
            try {
                RecordStore store = openStore("hiscore");
                if (store != null) {
                    ByteArrayOutputStream stream = null;
                    DataOutputStream output = null;
                    try {
                        stream = new ByteArrayOutputStream();
                        output = new DataOutputStream(stream);
                        hiScores.save(output);
                        byte[] data = stream.toByteArray();
                        store.addRecord(data, 0, data.length);
                    } catch (Exception ex) {
                        store.closeRecordStore();
                        throw ex;
                    } finally {
                        try {
                            stream.close();
                            output.close();
                        } catch (Exception e) {
                        }
                    }
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

        // Cleared in both reset modes once the state has been rebuilt.
        Application.isLoading = false;
    }
}
