/*
 * Runs the game's MIDP lifecycle and keeps its settings and progress in RMS record stores. The
 * constructor restores the saved locale, shows a logo screen and starts background loading. load
 * then builds the hiscore table, sounds, menu resources, saved menu state and the game screen.
 * setState switches between menu and game by releasing the current state's resources before
 * restoring the next one's. Each store holds one record at id 1: writers delete the store,
 * recreate it and add one serialized byte array, and readers fetch record 1 into a
 * DataInputStream. destroyApp and saveAll write the locale and front-end state, and write hiscores
 * only when HiScoreTable.dirty is set.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.snd.SoundBank;

public class GameApp extends Application {
    /**
     * Record store names for the save slots, chosen by slot index, so a slot must be -1 (none) or
     * 0 to 3. In deleteSaveSlot and saveCurrentSlot, an index outside that range throws
     * ArrayIndexOutOfBoundsException before any try block.
     */
    private static String[] gameModes = {
        "career", "quick", "multi", "survival"
    };
    /**
     * Shared game screen, built in load. It stays null if the PoolGameScreen constructor throws
     * there.
     */
    public static PoolGameScreen game = null;
    private static MainMenuScreen frontEnd = null;
    public static HiScoreTable hiscores = null;
    public static int state = 0; // 0 -intro 1 -frontEnd 2 -game
    /**
     * Sound index read from SoundBank.currentSound[0] when the app pauses. resumeSound treats -1
     * as nothing to restart.
     */
    private static int savedState = -1;
    /**
     * Passed to SoundBank.setChannelSounds as the sound list for channel 0 during load.
     */
    private static String[] musicTracks = {
        "/menu.mid", "/versus.mid", "/alleffects.amr"
    };
    private static final String[] hiscoreNames = {
        "LYNCH", "DAWSON", "HARPER", "KEMPY", "RANA"
    };
    /**
     * Two rows of five default scores, each matched by position with hiscoreNames, handed to
     * HiScoreTable.reset with 2 as its first argument.
     */
    private static final int[][] hiscoreScores = {
        {60000, 50000, 40000, 30000, 20000},
        {20000, 15000, 10000, 7500, 5000}
    };

    /**
     * Passing true creates the store if it does not exist. Any RecordStoreException becomes null,
     * so every caller checks for null before use. Being static synchronized, it runs one call at a
     * time with deleteStore.
     */
    private static synchronized RecordStore openStore(String storeName) {
        try {
            return RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * A store that does not exist is silently ignored, so save paths can delete unconditionally
     * before rewriting a store.
     */
    private static synchronized void deleteStore(String storeName) {
        try {

            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    public GameApp() {
        try {
            // Restores the locale written by destroyApp or saveAll, before MultiLingual.load reads
            // the language file below. A missing store is created empty, and the read then fails
            // harmlessly.
            RecordStore store = openStore("locale");
            if (store != null) {
                ByteArrayInputStream binput = null;
                DataInputStream input = null;
                try {
                    // The save paths add one record to a freshly recreated store, so the data is
                    // always at record id 1. An empty store makes getRecord throw, and the inner
                    // catch leaves the locale unchanged.
                    byte[] data = store.getRecord(1);
                    binput = new ByteArrayInputStream(data);
                    input = new DataInputStream(binput);
                    MultiLingual.loadLocale(input);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        binput.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // attempt to load language file
        MultiLingual.load("/ml.bin");
        com.dorbeno.j2me.lib.sys.Device.init();
        com.dorbeno.j2me.lib.sys.FixedPoint.startup();
        // Sets 240 by 320 as the default screen resolution before the first screen is created.
        BaseScreen.setDefaultRes(240, 320);
        frontEnd = new MainMenuScreen(); // create menu object
        // Shifting 0xff into the red, green and blue bytes gives 0xFFFFFF, which is white.
        frontEnd.setBackgroundColour(0xff << 16 | 0xff << 8 | 0xff);
        BaseScreen.setCurrent(frontEnd);

        frontEnd.loadImage("/plr1logo.png");

        // Timestamp taken right after the logo image is loaded and just before backgroundLoad
        // starts.
        Application.logoTime = System.currentTimeMillis();
        backgroundLoad();
    }

    /**
     * Each phase sits in its own try block, so a failure is logged with an error code (1, 2 or 3)
     * and the later phases still run. The order matters: hiscores must exist before loadHiscores,
     * and frontEnd resources are loaded before the saved menu state is applied and the title is
     * shown.
     */
    public final void load() {
        try {
            // Hiscores is created before loadHiscores runs below; loadHiscores calls load on this
            // instance and reset on it if that fails.
            hiscores = new HiScoreTable(3);
            // Fills the table with defaults first, so it stays usable when no hiscore store exists
            // or its record cannot be read.
            hiscores.reset(2, hiscoreNames, hiscoreScores);
        } catch (Exception e) {
            e.printStackTrace();
            Application.logError(2);
        }
        // load start-up sounds
        try {
            // Registers musicTracks as channel 0's sounds. setAppLoading is then called here and
            // again after the front-end state is restored.
            SoundBank.setChannelSounds(0, musicTracks);
            Application.setAppLoading();
        } catch (Exception e) {
            e.printStackTrace();
            Application.logError(2);
        }

        try {
            frontEnd.loadResources();
        } catch (Exception e) {
            e.printStackTrace();
            Application.logError(1);
        }
        // load front end saved state
        try {
            // Reads the menu state that MainMenuScreen.saveState wrote. It is applied after
            // frontEnd.loadResources, so it lands on a menu whose resources are already loaded.
            RecordStore store = openStore("frontEnd");
            if (store != null) {
                ByteArrayInputStream binput = null;
                DataInputStream input = null;
                try {
                    byte[] data = store.getRecord(1);
                    binput = new ByteArrayInputStream(data);
                    input = new DataInputStream(binput);
                    MainMenuScreen.loadState(input);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        binput.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        Application.setAppLoading();

        // show frontend
        frontEnd.loadTitle();

        // try and create the game screen
        try {
            // Created after the menu is up. setState(2) and loadSaveSlot use game without checking
            // it for null.
            game = new PoolGameScreen();
        } catch (Exception e) {
            e.printStackTrace();
            Application.logError(3);
        }
        // Replaces the defaults set above when the hiscore store holds a record that hiscores.load
        // accepts.
        loadHiscores();

        MainMenuScreen.animateTitle();
    }

    /**
     * Returns to the menu through setState, so the game is unloaded first if it was running, then
     * frontEnd opens its default screen.
     */
    public static void restartFrontEnd() {
        setState(1);
        frontEnd.open();
    }

    /**
     * Same as restartFrontEnd, but opens the given layout instead of the menu's default screen.
     */
    public static void showScene(ScreenLayout screen) {
        setState(1);
        frontEnd.open(screen);
    }

    /**
     * First tears down the current state, then collects garbage, then sets up the new one. For
     * example, going from 1 to 2 releases the title, runs gc, resets the game's substate and
     * timer, and opens the game screen through frontEnd. Going from 2 to 2 unloads the game and
     * then prepares it again. State 0 only tears down the old state.
     */
    public static void setState(int state2) {
        Application.setAppLoading();
        switch (GameApp.state) {
            case 1: // front end
                frontEnd.releaseTitle();
                break;

            case 2: // game
                game.unload();
                break;
        }
        // Runs between the release step and the setup step, so the freed title or game resources
        // can be reclaimed before new ones are allocated.
        Application.gc();
        GameApp.state = state2;
        switch (state2) {
            case 0:

                break;

            case 1: // front end
                // Applies the menu's sound setting again each time the front end is entered.
                SoundBank.enableSound(MainMenuScreen.soundOn);
                frontEnd.restoreResources();
                break;

            case 2: // game

                PoolGameScreen.mainMenu.iLayoutFlags = 1;
                PoolGameScreen.subState = 0;
                PlayerSelect.drawPortraits();
                PoolGameScreen.resetTimer();
                // The game is opened inside frontEnd, and process only forwards to
                // frontEnd.process, so frontEnd also drives the game while it runs.
                frontEnd.open(game);
                PoolGameScreen.stopMusic();
                break;
        }
    }

    public final void process() {
        frontEnd.process();
    }

    @Override
    public void startApp() {
        // Hiscores are re-read on resume once loading is done, unless the in-memory table holds
        // unsaved changes, since startApp is also called after pauseApp.
        if (Application.loaded && !HiScoreTable.dirty) {
            loadHiscores();
        }
        // startApp is also called when the app resumes, so the pause dialog is only opened if a
        // pause was actually recorded.
        if (Application.applicationPaused) {
            unPause();
        }
    }

    @Override
    public void pauseApp() {
        doPause();
    }

    /**
     * The guard keeps a second pause in a row from overwriting savedState with the value left
     * after the sound was stopped. applicationPaused is set either way.
     */
    public final void doPause() {
        if (!Application.applicationPaused) {
            GameApp.savedState = SoundBank.currentSound[0];
            SoundBank.stop(-1);
        }
        Application.applicationPaused = true;
    }

    /**
     * Separate from unPause, which only opens the pause dialog. The track comes back only if one
     * was saved and the menu's sound setting is on.
     */
    public void resumeSound() {
        // the track stopped by doPause starts again
        if (GameApp.savedState != -1 && MainMenuScreen.soundOn) {
            SoundBank.play(0, GameApp.savedState, true, 0);
        }
    }

    /**
     * Clears the pause flag and shows the pause dialog instead of resuming play or sound directly.
     */
    public final void unPause() {
        if (Application.applicationPaused) {
            Application.applicationPaused = false;
            BaseScreen.openPauseDialog();
        }
    }

    /**
     * The stores are written only when loading has finished (Application.loaded). super.destroyApp
     * runs in every case, and any exception that escapes is printed.
     */
    @Override
    public void destroyApp(boolean arg) {
        try {
            if (Application.loaded) {
                SoundBank.stop(-1);
                // save user prefs
                deleteStore("locale");
                try {
                    RecordStore store = openStore("locale");
                    if (store != null) {
                        ByteArrayOutputStream boutput = null;
                        DataOutputStream output = null;
                        try {
                            boutput = new ByteArrayOutputStream();
                            output = new DataOutputStream(boutput);

                            MultiLingual.saveLocale(output);
                            store.addRecord(boutput.toByteArray(), 0, boutput.size());
                        } catch (Exception e) {
                            store.closeRecordStore();
                        } finally {
                            try {
                                boutput.close();
                                output.close();
                            } catch (Exception e) {
                            }
                        }
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }

                // store state of front end
                deleteStore("frontEnd");
                try {
                    RecordStore store = openStore("frontEnd");
                    if (store != null) {
                        ByteArrayOutputStream boutput = null;
                        DataOutputStream output = null;
                        try {
                            boutput = new ByteArrayOutputStream();
                            output = new DataOutputStream(boutput);

                            MainMenuScreen.saveState(output);
                            store.addRecord(boutput.toByteArray(), 0, boutput.size());
                        } catch (Exception e) {
                            store.closeRecordStore();
                        } finally {
                            try {
                                boutput.close();
                                output.close();
                            } catch (Exception e) {
                            }
                        }
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }

                // store hiscores
                if (HiScoreTable.dirty) {
                    // Only rewritten when HiScoreTable.dirty is set; otherwise the existing store is
                    // left as it was.
                    deleteStore("hiscore");
                    try {
                        RecordStore store = openStore("hiscore");
                        if (store != null) {
                            ByteArrayOutputStream boutput = null;
                            DataOutputStream output = null;
                            try {
                                boutput = new ByteArrayOutputStream();
                                output = new DataOutputStream(boutput);

                                hiscores.save(output);
                                store.addRecord(boutput.toByteArray(), 0, boutput.size());
                            } catch (Exception e) {
                                store.closeRecordStore();
                            } finally {
                                try {
                                    boutput.close();
                                    output.close();
                                } catch (Exception e) {
                                }
                            }
                            store.closeRecordStore();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            super.destroyApp(arg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes menuMode as an int, then the mode's own data: ChallengeScreen data for modes 1 and 4,
     * PoolGameScreen state for every other mode. For example, mode 4 writes the int 4 and then the
     * challenge data. loadSaveSlot reads back in this same order.
     */
    private static void writeSaveState(DataOutputStream s) {
        try {
            s.writeInt(MainMenuScreen.menuMode);
            if (MainMenuScreen.menuMode == 1 || MainMenuScreen.menuMode == 4) {
                ChallengeScreen.save(s);
            } else {
                PoolGameScreen.writeState(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens with create set to false, so a missing store throws and the method returns false
     * without creating an empty store. An index outside 0 to 3 also returns false.
     */
    public static boolean hasSaveSlot(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(gameModes[slot], false);
            if (store == null) {
                return false;
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * -1 means no slot is selected and nothing is deleted.
     */
    public static void deleteSaveSlot(int slot) {
        // delete slot
        if (slot != -1) {
            deleteStore(gameModes[slot]);
        }
    }

    /**
     * Uses openStore, which creates a missing slot store empty. In that case getRecord(1) throws,
     * the error is caught and nothing is loaded.
     */
    public static void loadSaveSlot(int slot) {
        if (slot != -1) {
            // load contents of slot
            try {
                RecordStore store = openStore(gameModes[slot]);
                if (store != null) {
                    ByteArrayInputStream binput = null;
                    DataInputStream input = null;
                    try {
                        byte[] data = store.getRecord(1);
                        binput = new ByteArrayInputStream(data);
                        input = new DataInputStream(binput);
                        try {
                            // The mode read here decides which reader gets the rest of the data,
                            // matching the branch in writeSaveState. menuMode is already set even
                            // if the reader after it fails.
                            MainMenuScreen.menuMode = input.readInt();
                            if (MainMenuScreen.menuMode == 1 || MainMenuScreen.menuMode == 4) {
                                ChallengeScreen.load(input);
                            } else {
                                game.load(input);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        store.closeRecordStore();
                    } finally {
                        try {
                            binput.close();
                            input.close();
                        } catch (Exception e) {
                        }
                    }
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * A failure in getRecord or hiscores.load is caught by the inner catch and leaves the table as
     * it stood. The outer reset to defaults runs only for exceptions thrown outside that block,
     * such as when closing the store.
     */
    private static void loadHiscores() {
        try {
            RecordStore store = null;
            store = openStore("hiscore");
            if (store != null) {
                ByteArrayInputStream binput = null;
                DataInputStream input = null;
                try {
                    byte[] data = store.getRecord(1);
                    binput = new ByteArrayInputStream(data);
                    input = new DataInputStream(binput);
                    hiscores.load(input);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        binput.close();
                        input.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            hiscores.reset(2, hiscoreNames, hiscoreScores);
        }
    }

    /**
     * Writes the locale, then the current save slot, then the hiscores (only if dirty), then the
     * front-end state. Each store is deleted and rewritten as a single record. A failure in one
     * step is swallowed and the next step still runs.
     */
    public static void saveAll() {
        // save user prefs
        deleteStore("locale");
        try {
            RecordStore store = openStore("locale");
            if (store != null) {
                ByteArrayOutputStream boutput = null;
                DataOutputStream output = null;
                try {
                    boutput = new ByteArrayOutputStream();
                    output = new DataOutputStream(boutput);

                    MultiLingual.saveLocale(output);
                    store.addRecord(boutput.toByteArray(), 0, boutput.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        boutput.close();
                        output.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // save current save slot
        if (MainMenuScreen.choice != -1
                && (PoolGameScreen.canAct() || !ChallengeScreen.firstRun)) {
            // The slot is written only when a slot is chosen, and either PoolGameScreen.canAct()
            // returns true or ChallengeScreen.firstRun is false. Otherwise the slot's existing
            // store is left as it was.
            deleteStore(gameModes[MainMenuScreen.choice]);
            try {
                RecordStore store = openStore(gameModes[MainMenuScreen.choice]);
                if (store != null) {
                    ByteArrayOutputStream boutput = null;
                    DataOutputStream output = null;
                    try {
                        boutput = new ByteArrayOutputStream();
                        output = new DataOutputStream(boutput);
                        writeSaveState(output);
                        store.addRecord(boutput.toByteArray(), 0, boutput.size());
                    } catch (Exception e) {
                        store.closeRecordStore();
                    } finally {
                        try {
                            boutput.close();
                            output.close();
                        } catch (Exception e) {
                        }
                    }
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        // store hiscores
        if (HiScoreTable.dirty) {
            deleteStore("hiscore");
            try {
                RecordStore _store = openStore("hiscore");
                if (_store != null) {
                    ByteArrayOutputStream boutput = null;
                    DataOutputStream output = null;
                    try {
                        boutput = new ByteArrayOutputStream();
                        output = new DataOutputStream(boutput);

                        hiscores.save(output);
                        _store.addRecord(boutput.toByteArray(), 0, boutput.size());
                    } catch (Exception e) {
                        _store.closeRecordStore();
                    } finally {
                        try {
                            boutput.close();
                            output.close();
                        } catch (Exception e) {
                        }
                    }
                    _store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        // store state of front end
        deleteStore("frontEnd");
        try {
            RecordStore store = openStore("frontEnd");
            if (store != null) {
                ByteArrayOutputStream boutput = null;
                DataOutputStream output = null;
                try {
                    boutput = new ByteArrayOutputStream();
                    output = new DataOutputStream(boutput);

                    MainMenuScreen.saveState(output);
                    store.addRecord(boutput.toByteArray(), 0, boutput.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        boutput.close();
                        output.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike saveAll, there is no check for choice being -1 and no check of game or challenge
     * state. MainMenuScreen.choice must already hold a slot from 0 to 3.
     */
    public static void saveCurrentSlot() {
        // save current save slot
        deleteStore(gameModes[MainMenuScreen.choice]);
        try {
            RecordStore store = openStore(gameModes[MainMenuScreen.choice]);
            if (store != null) {
                ByteArrayOutputStream boutput = null;
                DataOutputStream output = null;
                try {
                    boutput = new ByteArrayOutputStream();
                    output = new DataOutputStream(boutput);
                    writeSaveState(output);
                    store.addRecord(boutput.toByteArray(), 0, boutput.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        boutput.close();
                        output.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
