/*
 * Sets up the menu and game screens, switches between them through a small state machine, and
 * keeps locale, menu settings, high scores, game save slots and replays in RMS record stores. The
 * constructor restores the locale, loads text and the menu screen, then calls begin(); loadAll
 * builds the ranking table, effects, menu resources and the game screen, then reads stored scores.
 * Each single-record store is written by deleting it, reopening it and adding one record, so
 * readers always fetch record ID 1. Replays use fixed records that resetReplays creates and
 * saveReplay overwrites in place. pauseGame and onResume share savedMusicPosition to bring back
 * the music that was playing.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.audio.Effects;
import com.dorbeno.j2me.lib.gui.screens.BaseScreen;
import com.dorbeno.j2me.lib.gui.screens.Panel;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.Text;
import com.dorbeno.j2me.lib.ui.Input;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Nearly all state is static, so screens and helpers reach the menu, game screen and score table
 * through this class without holding an instance.
 */
public class GameApp extends Application {

    /** Game screen class. */
    public static GameScreen gameScreen = null;

    /** Menu state class. */
    private static MenuState frontEndScreen = null;

    /** High scores table. */
    public static RankingTable hiScores = null;

    /** Game states. */
    public static final int GAME_STATE_INITIALISE = 0;
    public static final int GAME_STATE_MENU = 1;
    public static final int GAME_STATE_GAME = 2;

    /** Current game state. */
    public static int gameState = GAME_STATE_INITIALISE;

    /** Music & Sound locations. */
    private static String[] musicFiles = {"/menu.mid", "/comp.mid", "/win.mid", "/lose.mid", "/alleffects.amr"};
    /**
     * Registered as effect type 1, while musicFiles is type 0; both lists are loaded in loadAll
     * and loaded again in onResume.
     */
    private static String[] soundFiles = {"/ballhitlight.amr", "/ballhit.amr", "/potlight.amr", "/pothard.amr", "/cuehitlight.amr", "/cuehit.amr", "/cough.amr", "/applause.amr",};
    /**
     * -1 means no track is saved. pauseGame fills it from Effects.getCurrentMusic only while it is
     * -1, so a second pause before a resume keeps the first value; onResume consumes it and sets
     * it back to -1.
     */
    private static int savedMusicPosition = -1;

    /** When set, the menu music is restarted on the next resume. */
    public static boolean restartPending = false;

    /** Default hi score table contents. */
    private static final String[] DEFAULT_NAMES = {"SHAUN", "MAT", "MIKE", "JESS", "JO"};
    /**
     * One row of five zeros, matching the single table created with RankingTable(1) and the five
     * default names passed with it to setItems.
     */
    private static final int[][] DEFAULT_SCORES = {{0, 0, 0, 0, 0}};

    /** Opens (creating if needed) the named record store, or returns null. */
    private static synchronized RecordStore openStore(String name) {
        // Passing true creates a missing store, so a null return only means the open itself
        // failed; callers that must tell whether a store exists use storeExists instead.
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * A missing store is not treated as an error. Callers delete before writing so the reopened
     * store is empty and its first added record gets ID 1, the ID every reader asks for.
     */
    private static synchronized void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Swallows every exception; used on error paths in saveReplay, where the store may already be
     * unusable.
     */
    private static void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opening with createIfNecessary false makes a missing store throw, which yields false instead
     * of creating an empty store as openStore would.
     */
    private static synchronized boolean storeExists(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store == null) {
                return false;
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Initialise app. (initialise game resources) */
    public GameApp() {
        // The saved locale is read before the language file is loaded; any failure here is
        // swallowed and startup continues.
        try {
            // restore locale
            RecordStore localeStore = openStore("locale");
            if (localeStore != null) {
                ByteArrayInputStream baos = null;
                DataInputStream dis = null;
                try {
                    // Record 1 is the only record saveAll and destroyApp add to the locale store.
                    byte[] restoreData = localeStore.getRecord(1);
                    baos = new ByteArrayInputStream(restoreData);
                    dis = new DataInputStream(baos);
                    Text.loadState(dis);
                } catch (Exception e) {
                    // ignore errors from corrupt store
                    localeStore.closeRecordStore();
                } finally {
                    try {
                        baos.close();
                        dis.close();
                    } catch (Exception e) {
                    }
                }
                localeStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // load the language file
        Text.load("/ml.bin");
        MathUtil.init();
        // set display & initial state.
        Input.setScreenSize(240, 320);
        // The screen size is set first, then the menu screen is created, made current and given
        // its logo before begin() passes control to the Application base.
        frontEndScreen = new MenuState();
        frontEndScreen.setBackgroundColour(0xffffff);
        Input.setCurrent(frontEndScreen);
        frontEndScreen.loadResource("/plr1logo.png");
        Application.startTime = System.currentTimeMillis();
        begin();
    }

    /**
     * Each stage has its own try, so a failure reports an error code and the later stages still
     * run. The table gets default entries first so loadHiScores has a table to read into, and
     * loadHiScores also creates the replay stores when missing.
     */
    public final void loadAll() {
        try {
            hiScores = new RankingTable(1);
            hiScores.setItems(1, DEFAULT_NAMES, DEFAULT_SCORES);
        } catch (Exception e) {
            e.printStackTrace();
            Application.reportError(2);
        }
        // restore effects (initialise music & sounds)
        try {
            Effects.load(0, musicFiles); // 0 = Music Type
            Effects.load(1, soundFiles); // 1 = Sound Type
            Application.updateLoading();
        } catch (Exception e) {
            e.printStackTrace();
            Application.reportError(2);
        }
        // restore menu resources
        try {
            frontEndScreen.loadResources();
        } catch (Exception e) {
            e.printStackTrace();
            Application.reportError(1);
        }
        // restore MenuState data
        try {
            // Menu settings come from record 1 of the frontEnd store; a missing or corrupt record
            // leaves MenuState as it is.
            RecordStore store = openStore("frontEnd");
            if (store != null) {
                ByteArrayInputStream baos = null;
                DataInputStream dis = null;
                try {
                    byte[] restoreData = store.getRecord(1);
                    baos = new ByteArrayInputStream(restoreData);
                    dis = new DataInputStream(baos);
                    MenuState.loadState(dis);
                } catch (Exception e) {
                    // ignore errors from corrupt store
                    store.closeRecordStore();
                } finally {
                    try {
                        baos.close();
                        dis.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore
        }
        Application.updateLoading();
        // The title is shown only after the saved menu state has been applied.
        frontEndScreen.showTitle();
        // create game
        try {
            // The game screen is built before setGameState or render can hand control to it.
            gameScreen = new GameScreen();
        } catch (Exception e) {
            e.printStackTrace();
            Application.reportError(3);
        }
        loadHiScores();
    }

    // switch to the menu and show the main menu
    public static void startMenu() {
        // Entering the menu state releases the previous state's resources first, then the main
        // menu is shown.
        setGameState(GAME_STATE_MENU);
        frontEndScreen.showMainMenu();
    }
    
    // switch to the menu and show the given panel
    public static void showPanel(Panel newPanel) {
        // Same switch as startMenu but opens the given panel; calling it while already in the menu
        // still runs the menu exit and entry code.
        setGameState(GAME_STATE_MENU);
        frontEndScreen.showPanel(newPanel);
    }

    /**
     * Only the release of the old state's resources is bracketed by beginStateChange and
     * endStateChange; the entry code for the new state runs afterwards. Leaving
     * GAME_STATE_INITIALISE releases nothing. Example: showPanel while in the menu runs
     * releaseMenuImages, then sets up menu effects again.
     */
    public static void setGameState(int newState) {
        Application.beginStateChange();
        // exit code for previous state
        switch (GameApp.gameState) {
            case GAME_STATE_MENU:
                // release images
                frontEndScreen.releaseMenuImages();
                break;
            case GAME_STATE_GAME:
                gameScreen.releaseResources();
                break;
            default:
                break;
        }
        Application.endStateChange();
        // enter code for new state
        gameState = newState;
        switch (newState) {
            case GAME_STATE_INITIALISE:
                break;
            case GAME_STATE_MENU:
                // In the menu only music (type 0) is enabled and sound effects (type 1) are turned
                // off, all gated by MenuState.soundOn.
                Effects.setEnabled(MenuState.soundOn);
                Effects.enableType(0, true);
                Effects.enableType(1, false);
                frontEndScreen.unloadResources();
                break;
            case GAME_STATE_GAME:
                // Static game-screen fields are reset and the labels rebuilt before the game
                // screen is shown as a panel of the menu screen; any sounds still playing are
                // stopped.
                GameScreen.view.mode = 1;
                GameScreen.menuState = 0;
                PlayerInfoScreen.updatePortraits();
                GameScreen.setLabels();
                GameScreen.setOptionLabels();
                GameScreen.setSubLabels();
                frontEndScreen.showPanel(gameScreen);
                GameScreen.stopAllSounds();
                break;
        }
    }

    public final void render() {
        // Every frame is driven through the menu screen, including gameplay, because the game
        // screen is shown as one of its panels.
        frontEndScreen.update();
    }

    /**
     * Once loading has finished, high scores are read again from their store on each start;
     * resuming only happens when a pause was recorded.
     */
    public void startApp() {
        if (Application.loaded) {
            loadHiScores();
        }
        if (Application.paused) {
            resumeGame();
        }
    }

    /** Pauses the game when the MIDlet is paused. */
    public void pauseApp() {
        pauseGame();
    }

    /** Pause the game. */
    public final void pauseGame() {
        // The current track is captured and all effects stopped once per pause; paused is set
        // every time, so repeated calls change nothing further.
        if (!Application.paused) {
            if (savedMusicPosition == -1) {
                savedMusicPosition = Effects.getCurrentMusic();
                Effects.stopAll();
            }
        }
        Application.paused = true;
    }

    /** Resume a paused game. */
    public final void resumeGame() {
        // Only clears the pause flag and resumes input; music is brought back in onResume, not
        // here.
        if (Application.paused) {
            Application.paused = false;
            Input.resume();
        }
    }

    /** Restores the effects and restarts the saved music after a pause. */
    public final void onResume() {
        // Effects are loaded again before anything is played, since pauseGame stopped them all.
        Effects.load(0, musicFiles);
        Effects.load(1, soundFiles);
        // restart from the first music track
        if (restartPending && MenuState.soundOn) {
            savedMusicPosition = 0;
            restartPending = false;
        }
        // On the game screen no music is resumed and all game sounds are stopped; elsewhere the
        // saved track is played again, after turning effects off and back on.
        if (BaseScreen.current == gameScreen) {
            GameScreen.stopAllSounds();
        } else if (savedMusicPosition != -1) {
            Effects.setEnabled(false);
            Effects.setEnabled(true);
            Effects.play(0, savedMusicPosition, true,
                    0, 100);
        }
        // Cleared so the next pause captures a fresh track.
        savedMusicPosition = -1;

    }

    /**
     * Only after loading has finished, this writes the locale, the menu settings, and the high
     * scores when the table is dirty, each by delete, reopen and add. Unlike saveAll it writes no
     * game save slot. super.destroyApp runs last, and any exception is only printed.
     */
    public void destroyApp(boolean unconditional) {
        try {
            if (Application.loaded) {
                Effects.stopAll();
                deleteStore("locale");
                try {
                    RecordStore localeStore = openStore("locale");
                    if (localeStore != null) {
                        ByteArrayOutputStream baos = null;
                        DataOutputStream dos = null;
                        try {
                            baos = new ByteArrayOutputStream();
                            dos = new DataOutputStream(baos);
                            Text.saveState(dos);
                            // The single added record becomes ID 1 because the store was deleted
                            // just before.
                            localeStore.addRecord(baos.toByteArray(), 0,
                                    baos.size());
                        } finally {
                            try {
                                baos.close();
                                dos.close();
                            } catch (Exception e) {
                            }
                        }
                        localeStore.closeRecordStore();
                    }
                } catch (Exception e) {
                }
                // Save frontend data
                deleteStore("frontEnd");
                try {
                    RecordStore store = openStore("frontEnd");
                    if (store != null) {
                        ByteArrayOutputStream baos = null;
                        DataOutputStream dos = null;
                        try {
                            baos = new ByteArrayOutputStream();
                            dos = new DataOutputStream(baos);
                            MenuState.saveState(dos);
                            store.addRecord(baos.toByteArray(), 0,
                                    baos.size());
                        } finally {
                            try {
                                baos.close();
                                dos.close();
                            } catch (Exception e) {
                            }
                        }
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }    // ignore
                // The score store is rewritten only when the table has changed since it was
                // loaded.
                if (RankingTable.dirty) {
                    deleteStore("hiscore");
                    try {
                        RecordStore store = openStore("hiscore");
                        if (store != null) {
                            ByteArrayOutputStream baos = null;
                            DataOutputStream dos = null;
                            try {
                                baos = new ByteArrayOutputStream();
                                dos = new DataOutputStream(baos);
                                hiScores.write(dos);
                                store.addRecord(baos.toByteArray(), 0,
                                        baos.size());
                            } finally {
                                try {
                                    baos.close();
                                    dos.close();
                                } catch (Exception e) {
                                }
                            }
                            store.closeRecordStore();
                        }
                    } catch (Exception e) {
                    }    // ignore
                }
            }
            super.destroyApp(unconditional);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Record store names of the game save slots. */
    private static String[] saveSlots = new String[]{"career", "quick", "multi",
        "fastestbreak", "practice"};

    /** Save the current game state. */
    private static void saveGameState(DataOutputStream dos) {
        // The record is an int menuMode followed by screen state; modes 1 and 4 go through
        // TournamentScreen, all others through GameScreen. loadSave reads the int first to pick
        // the same reader, so both methods must keep the same branch.
        try {
            dos.writeInt(MenuState.menuMode);
            if (MenuState.menuMode == 1
                    || MenuState.menuMode == 4) {
                TournamentScreen.saveState(dos);
            } else {
                GameScreen.saveState(dos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Tests whether the given slot has been used. */
    public static boolean hasSave(int slot) {
        // Same test as storeExists, applied to the slot's store name; the store is opened without
        // creating it.
        try {
            RecordStore store = RecordStore.openRecordStore(saveSlots[slot],
                    false);
            if (store == null) {
                return false;
            } else {
                store.closeRecordStore();
                return true;
            }
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * A slot of -1 is ignored; any other value must be a valid index into saveSlots.
     */
    public static void deleteSave(int slot) {
        if (slot != -1) {
            deleteStore(saveSlots[slot]);
        }
    }

    /** Load the specified game state. */
    public static void loadSave(int slot) {
        // -1 means no slot and loads nothing.
        if (slot == -1) {
            return;
        }
        try {
            RecordStore store = openStore(saveSlots[slot]);
            if (store != null) {
                ByteArrayInputStream baos = null;
                DataInputStream dis = null;
                try {
                    byte[] restoreData = store.getRecord(1);
                    baos = new ByteArrayInputStream(restoreData);
                    dis = new DataInputStream(baos);
                    try {
                        // menuMode is assigned before the screen state is read, so it keeps the
                        // stored value even if the following load fails.
                        MenuState.menuMode = dis.readInt();
                        if (MenuState.menuMode == 1
                                || MenuState.menuMode == 4) {
                            TournamentScreen.loadState(dis);
                        } else {
                            GameScreen.loadState(dis);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // ignore errors from corrupt store
                    store.closeRecordStore();
                } finally {
                    try {
                        baos.close();
                        dis.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reads record 1 of the score store into the table; when the store is new or the record is
     * unreadable, the read fails and the entries already in the table stay. It then makes sure
     * both replay stores exist, recreating both if either is missing.
     */
    private static void loadHiScores() {
        try {
            RecordStore store = openStore("hiscore");
            if (store != null) {
                ByteArrayInputStream baos = null;
                DataInputStream dis = null;
                try {
                    byte[] restoreData = store.getRecord(1);
                    baos = new ByteArrayInputStream(restoreData);
                    dis = new DataInputStream(baos);
                    hiScores.read(dis);
                } catch (Exception e) {
                    // ignore errors from corrupt store
                    store.closeRecordStore();
                } finally {
                    try {
                        baos.close();
                        dis.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            hiScores.setItems(1, DEFAULT_NAMES, DEFAULT_SCORES);
        }
        if (!storeExists("replay")
                || !storeExists("replay_names")) {
            // Both stores are rebuilt together so replay and name record IDs stay in step.
            resetReplays();
        }
    }

    /** Wipe all replays. */
    private static void resetReplays() {
        // Fresh stores get 5 name records and 12 replay records with IDs 1 to 5 and 1 to 12, each
        // holding text entry 72. saveReplay later overwrites them with setRecord, so these records
        // must exist first.
        try {
            deleteStore("replay");
            deleteStore("replay_names");
        } catch (Exception error) {
        }
        try {
            RecordStore replaysStore = openStore("replay");
            RecordStore namesStore = openStore("replay_names");
            String blank = "" + Text.get(72) + "";
            byte[] blankBytes = blank.getBytes();
            for (int loop = 0; loop < 5; loop++) {
                namesStore.addRecord(blankBytes, 0, blankBytes.length);
            }
            for (int loop = 0; loop < 12; loop++) {
                replaysStore.addRecord(blankBytes, 0, blankBytes.length);
            }
            replaysStore.closeRecordStore();
            namesStore.closeRecordStore();
        } catch (Exception error) {
        }
    }

    /**
     * Outcomes:
     * <br>0: Success.
     * <br>1: Not enough space for the replay.
     * <br>2: Replay could not be saved.
     * <br>3: No replay available to save.
     */
    public static int saveReplay(String name, int index) {
        // Replay slots run from 0 to 11 and map to record IDs index + 1; only slots 0 to 4 also
        // store a name. Example: index 3 writes replay record 4 and name record 4; index 7 writes
        // replay record 8 and no name. A full store returns 1, any other failure returns 2, and no
        // recorded game returns 3.
        if (GameScreen.lastSnapshot != null) {
            RecordStore replaysStore = openStore("replay");
            RecordStore namesStore = openStore("replay_names");
            if (replaysStore == null || namesStore == null) {
                return 2;
            }
            try {
                // The replay is taken from GameScreen's recorded history, whose presence
                // lastSnapshot signals.
                byte[] historyBytes = GameScreen.serializeHistory();
                replaysStore.setRecord(index + 1, historyBytes, 0,
                        historyBytes.length);
                if (index < 5) {
                    byte[] nameBytes = name.getBytes();
                    namesStore.setRecord(index + 1, nameBytes, 0,
                            nameBytes.length);
                }
                replaysStore.closeRecordStore();
                namesStore.closeRecordStore();
                return 0;
            } catch (RecordStoreFullException rsfe) {
                closeStore(replaysStore);
                closeStore(namesStore);
                return 1;
            } catch (Exception error) {
                closeStore(replaysStore);
                closeStore(namesStore);
            }
            return 2;
        } else {
            return 3;
        }
    }

    /** Restore a replay. */
    public static boolean loadReplay(int index) {
        // Reads replay record index + 1 into GameScreen. Errors while reading or parsing are
        // handled by the inner catch; false comes from an exception that escapes it, for example
        // while closing the store.
        RecordStore replaysStore = openStore("replay");
        try {
            ByteArrayInputStream baos = null;
            DataInputStream dis = null;
            try {
                byte[] replayBytes = replaysStore.getRecord(index + 1);
                baos = new ByteArrayInputStream(replayBytes);
                dis = new DataInputStream(baos);
                GameScreen.loadHistory(dis);
            } catch (Exception e) {
                replaysStore.closeRecordStore();
            } finally {
                try {
                    baos.close();
                    dis.close();
                } catch (Exception e) {
                }
            }
            replaysStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Plays back a replay bundled with the application through the same loadHistory used for
     * stored replays; false when the resource is absent or cannot be parsed.
     */
    public static boolean loadResource(String resource) {
        InputStream in = Application.instance.getClass().getResourceAsStream(
                resource);
        if (in == null) {
            return false;
        }
        DataInputStream dis = new DataInputStream(in);
        try {
            GameScreen.loadHistory(dis);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns one name per record, in ID order from 1, decoded with the platform default character
     * set; this relies on IDs 1 to n being present, as resetReplays creates them. Returns null
     * when the store is empty, cannot be opened or cannot be read.
     */
    public static String[] loadReplayNames() {
        RecordStore namesStore = openStore("replay_names");
        if (namesStore != null) {
            try {
                if (namesStore.getNumRecords() <= 0) {
                    namesStore.closeRecordStore();
                    return null;
                }
                String[] names = new String[namesStore.getNumRecords()];
                for (int loop = 1; loop <= namesStore.getNumRecords(); loop++) {
                    byte[] data = namesStore.getRecord(loop);
                    names[loop - 1] = new String(data);
                }
                // On this success path the store is closed before returning.
                namesStore.closeRecordStore();
                return names;
            } catch (Exception error) {
            }
        }
        return null;
    }

    /**
     * Writes the locale, the current game slot, the high scores when dirty, and the menu settings,
     * each with delete, reopen and add so every store holds a single record with ID 1.
     */
    public static void saveAll() {
        deleteStore("locale");
        try {
            RecordStore localeStore = openStore("locale");
            if (localeStore != null) {
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    Text.saveState(dos);
                    localeStore.addRecord(baos.toByteArray(), 0, baos.size());
                } finally {
                    try {
                        baos.close();
                        dos.close();
                    } catch (Exception e) {
                    }
                }
                localeStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // save game state
        if (MenuState.screenIndex != -1
                && (GameScreen.isReady() || !TournamentScreen.isActive)) {
            deleteStore(saveSlots[MenuState.screenIndex]);
            try {
                RecordStore store = openStore(
                        saveSlots[MenuState.screenIndex]);
                if (store != null) {
                    ByteArrayOutputStream baos = null;
                    DataOutputStream dos = null;
                    try {
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                        saveGameState(dos);
                        store.addRecord(baos.toByteArray(), 0, baos.size());
                    } finally {
                        try {
                            baos.close();
                            dos.close();
                        } catch (Exception e) {
                        }
                    }
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }    // ignore errors
        }
        if (RankingTable.dirty) {
            deleteStore("hiscore");
            try {
                RecordStore store = openStore("hiscore");
                if (store != null) {
                    ByteArrayOutputStream baos = null;
                    DataOutputStream dos = null;
                    try {
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                        hiScores.write(dos);
                        store.addRecord(baos.toByteArray(), 0, baos.size());
                    } finally {
                        try {
                            baos.close();
                            dos.close();
                        } catch (Exception e) {
                        }
                    }
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }    // ignore errors
        }
        // Menu settings are saved last, after the slot and score stores.
        deleteStore("frontEnd");
        try {
            RecordStore store = openStore("frontEnd");
            if (store != null) {
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    MenuState.saveState(dos);
                    store.addRecord(baos.toByteArray(), 0, baos.size());
                } finally {
                    try {
                        baos.close();
                        dos.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }    // ignore
    }

    /**
     * Writes the selected slot without checking for -1, so MenuState.screenIndex must be a valid
     * slot index; the array lookup comes before the try.
     */
    public static void saveCurrentSlot() {
        deleteStore(saveSlots[MenuState.screenIndex]);
        try {
            RecordStore store = openStore(saveSlots[MenuState.screenIndex]);
            if (store != null) {
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    saveGameState(dos);
                    store.addRecord(baos.toByteArray(), 0, baos.size());
                } finally {
                    try {
                        baos.close();
                        dos.close();
                    } catch (Exception e) {
                    }
                }
                store.closeRecordStore();
            }
        } catch (Exception error) {
        }
    }
}
