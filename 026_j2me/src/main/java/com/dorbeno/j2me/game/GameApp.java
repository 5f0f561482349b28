/*
 * Runs a cricket game's application lifecycle on top of FrameTimer. The constructor shows a splash
 * on the menu screen and starts the loop. initialize builds the score tables, registers media,
 * restores options and menu assets, creates the play screen and loads saved data. update then
 * drives whichever screen screenId names each frame, and changeScreen switches between the 0, 1
 * and 2 states by tearing down the old screen before setting up the new one. Persistence uses RMS
 * stores holding one record each: loadScores reads them into the shared static tables, saveScores
 * rewrites them, and pause and resume stop and re-queue the remembered music track.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.Bootstrap;
import com.dorbeno.j2me.BonusScoreTable;
import com.dorbeno.j2me.Callback;
import com.dorbeno.j2me.CricketGame;
import com.dorbeno.j2me.CricketGame2;
import com.dorbeno.j2me.FrameTimer;
import com.dorbeno.j2me.GameView;
import com.dorbeno.j2me.HiScoreTable;
import com.dorbeno.j2me.LevelData;
import com.dorbeno.j2me.SoundManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameApp extends FrameTimer {
    /**
     * Stays null until initialize creates it, and stays null if that creation throws, which is why
     * update checks it before driving the play screen.
     */
    public static CricketGame playScreen = null;

    /**
     * Created in the constructor, so it exists before initialize, setTeam and every screen change
     * use it.
     */
    public static CricketGame2 menuScreen = null;

    /**
     * All three tables are reset in initialize before loadScores fills them, so a missing or
     * unreadable store leaves the reset values in place.
     */
    public static HiScoreTable hiScores = null;

    public static BonusScoreTable bonusScores = null;

    public static HiScoreTable quickMatchScores = null;

    /**
     * Holds 0, 1 or 2: 1 ticks menuScreen, 2 runs playScreen, and 0 shows menuScreen but only
     * polls its timers; any other value makes update and changeScreen do nothing for the screen.
     */
    public static int screenId = 0;

    /**
     * -1 means pauseGame has remembered no track; resumeGame re-queues only other values.
     */
    public static int savedSoundIndex = -1;

    /**
     * Both suffixes are declared before the arrays below, so static initialization has already set
     * them when the resource paths are concatenated.
     */
    private static String soundSuffix = ".none";

    private static String resourceSuffix = ".none";

    /**
     * Installed as track list 0 in SoundManager; resumeGame re-queues savedSoundIndex against this
     * list.
     */
    public static final String[] screenResources = new String[] {
            "/menu" + GameApp.resourceSuffix,
            "/congrats" + GameApp.resourceSuffix,
            "/worldmap" + GameApp.resourceSuffix,
            "/unlock" + GameApp.resourceSuffix,
            "/personalbest" + GameApp.resourceSuffix,
            "/level_0" + GameApp.resourceSuffix,
            "/level_1" + GameApp.resourceSuffix,
            "/level_2" + GameApp.resourceSuffix,
            "/level_3" + GameApp.resourceSuffix,
            "/level_4" + GameApp.resourceSuffix };

    /**
     * Installed as track list 1 in SoundManager, both in initialize and again on every resume.
     */
    public static final String[] soundResources = new String[] {
            "/hitball_8khz2" + GameApp.soundSuffix,
            "/wickethit_2_8khz" + GameApp.soundSuffix,
            "/ouch_8khz" + GameApp.soundSuffix,
            "/ouch2_8khz" + GameApp.soundSuffix,
            "/bonusping_8khz" + GameApp.soundSuffix,
            "/superbarfull_8khz" + GameApp.soundSuffix,
            "/ooh_8khz" + GameApp.soundSuffix,
            "/claps_8khz" + GameApp.soundSuffix,
            "/howzat_8khz" + GameApp.soundSuffix };

    /**
     * Opens with create set, so a missing store is created rather than reported; any
     * RecordStoreException becomes null, and every caller skips its block on null.
     */
    public static synchronized RecordStore openStore(String store) {
        try {
            return RecordStore.openRecordStore(store, true);
        } catch (RecordStoreException ex) {
        }

        return null;
    }

    /**
     * Both a missing store and other store errors are ignored, so callers can delete
     * unconditionally before recreating a store.
     */
    public static synchronized void deleteStore(String store) {
        try {
            RecordStore.deleteRecordStore(store);
        } catch (RecordStoreNotFoundException ex) {
        } catch (RecordStoreException ex) {
        }
    }

    public GameApp() {
        super();
        // The menu screen is built first so it can become the current view and show the splash
        // before the loop starts.
        GameApp.menuScreen = new CricketGame2();

        // 16777215 is 0xFFFFFF, a white background.
        GameApp.menuScreen.backgroundColor = 16777215;
        GameView.setCurrentView(GameApp.menuScreen);
        GameApp.menuScreen.loadSplashImage("/plr1logo.png");

        Bootstrap.init();

        GameView.setScale(176, 220);

        // Started last, once the view, splash, bootstrap and scale are all set up.
        super.startLoop();
    }

    /**
     * 0 means no team chosen yet; setTeam acts only while it is still 0.
     */
    public static int selectedTeam = 0;

    // Only the first call takes effect; the code picks the menu screen's background colour.
    public static void setTeam(int id) {
        // Example: setTeam(2) stores 2 and paints 0xff00ff, and a later setTeam(1) sees 2 and
        // changes nothing; a call with 0 leaves the field at 0, so the next call still takes
        // effect.
        if (selectedTeam == 0) {
            selectedTeam = id;

            // Kept for any id other than 1, 2 or 3.
            int color = 0xff7f7f;

            switch (selectedTeam) {
            case 1: {
                color = 0xff0000;

            }
                break;
            case 2: {
                color = 0xff00ff;
            }
                break;
            case 3: {
                color = 0xffff00;
            }
            }

            GameApp.menuScreen.backgroundColor = color;
        }
    }

    /**
     * Order matters: tables are reset before loadScores fills them, options are read before the
     * menu assets load, and playScreen is built before loadScores because a saved round is read
     * into it.
     */
    public final void initialize() {
        GameApp.hiScores = new HiScoreTable();
        GameApp.hiScores.reset();

        GameApp.bonusScores = new BonusScoreTable();
        GameApp.bonusScores.reset();

        GameApp.quickMatchScores = new HiScoreTable();
        GameApp.quickMatchScores.reset();

        try {
            // -- media
            SoundManager.setTrackList(0, GameApp.screenResources);
            SoundManager.setTrackList(1, GameApp.soundResources);

            FrameTimer.sync();
        } catch (Exception e) {
            e.printStackTrace();

            // Each failure handler here passes a different id to setTeam, and only the first one
            // to run sets the colour, so the menu background shows which step failed first; a
            // media failure gives 0xff00ff.
            GameApp.setTeam(2);
        }

        try {
            RecordStore store;

            if ((store = openStore("options")) != null) {
                DataInputStream stream = null;
                ByteArrayInputStream bais = null;

                try {
                    // Options are stored in record 1; a missing record or a read error lands in
                    // the catch, leaving the options as they were.
                    byte[] record = store.getRecord(1);
                    bais = new ByteArrayInputStream(record);
                    stream = new DataInputStream(bais);

                    CricketGame2.loadState(stream);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        bais.close();
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        try {
            GameApp.menuScreen.loadMenuAssets();
        } catch (Exception e) {
            e.printStackTrace();

            GameApp.setTeam(1);
        }

        FrameTimer.sync();

        GameApp.menuScreen.onShow2();

        try {
            // Create play screen
            GameApp.playScreen = new CricketGame();
        } catch (Exception e) {
            e.printStackTrace();

            GameApp.setTeam(3);
        }

        // Runs after playScreen exists, since the saved round may be loaded into it.
        GameApp.loadScores();

        // Set last: startApp reloads scores and destroyApp saves only once this is true, so
        // exiting before setup finishes never overwrites the stores with freshly reset tables.
        this.initialized = true;
    }

    /**
     * Shows the main menu
     */
    public static void showMenu() {
        // Switches to screen 1, then runs one menu update after it is shown.
        GameApp.changeScreen(1);
        GameApp.menuScreen.update();
    }

    public static void showOverlay(Callback c) {
        GameApp.changeScreen(1);
        // Pushed after changeScreen has shown the menu, so the overlay sits on top of the freshly
        // shown menu.
        GameApp.menuScreen.pushOverlay(c);
    }

    /**
     * Set by changeScreen and cleared on the next update call.
     */
    public static boolean screenChanging = false;

    /**
     * Teardown runs before screenId changes, so the first switch sees the old id; changing to the
     * same id still hides and reshows. Example: going from 2 to 1 unloads playScreen, resets the
     * clock, then makes the menu the current view, stops music and shows the menu.
     */
    public static void changeScreen(int i) {
        GameApp.screenChanging = true;

        // Phase out current screen
        switch (GameApp.screenId) {
        case 1: {
            GameApp.menuScreen.hideMenu();
        }
            break;
        case 2: {
            GameApp.playScreen.unload();
        }
            break;
        }

        FrameTimer.resetClock();

        // Phase in next screen
        GameApp.screenId = i;

        switch (GameApp.screenId) {
        case 1: {
            GameView.setCurrentView(GameApp.menuScreen);

            SoundManager.queueStop(CricketGame2.optionFlag);

            GameApp.menuScreen.showMenu();
        }
            break;
        case 2: {
            // Waits for the play screen to be ready, then loads level data only once, because
            // levelsLoaded stops repeat visits from reloading it.
            GameApp.playScreen.waitReady();

            if (!LevelData.levelsLoaded) {
                LevelData.loadLevels();
            }

            // Set before load so the play screen loads with this menu index already in place.
            CricketGame.mainMenu.selectedIndex = 1;
            GameApp.playScreen.load();
            GameView.setCurrentView(GameApp.playScreen);
            CricketGame.playMusic();
        }
            break;
        case 0: {
            GameView.setCurrentView(GameApp.menuScreen);
        }
            break;
        }
    }

    /**
     * Each frame applies pending sound changes first, then advances only the screen named by
     * screenId.
     */
    public final void update() {
        if (GameApp.screenChanging) {
            GameApp.screenChanging = false;
        }

        SoundManager.applyPending();

        switch (GameApp.screenId) {
        case 2: {
            // Guards the case where initialize has not yet created playScreen or its creation
            // threw.
            if (GameApp.playScreen != null) {
                GameApp.playScreen.updateGame();

                GameView.repaintCanvas();
            }
        }
            break;
        case 1: {
            GameApp.menuScreen.tick();
        }
            break;
        case 0: {
            GameApp.menuScreen.pollTimers();
        }
            break;
        }
    }

    public final void startApp() {
        // On the first start initialized is still false, so initialize does the loading; later
        // starts re-read the stores.
        if (this.initialized) {
            GameApp.loadScores();
        }

        if (this.paused) {
            this.resumeGame();
        }
    }

    public final void pauseApp() {
        this.pauseGame();
    }

    public final void pauseGame() {
        try {
            // The track index is read before the sound stops so resumeGame can re-queue it; a
            // failure is printed, and paused is still set afterwards.
            GameApp.savedSoundIndex = SoundManager.currentTrack;

            SoundManager.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.paused = true;
    }

    public final void resumeGame() {
        this.paused = false;

        // Track lists are installed again before re-queuing, and the saved track is queued from
        // list 0 with the true flag.
        CricketGame.menuOpen = true;

        SoundManager.setTrackList(0, GameApp.screenResources);
        SoundManager.setTrackList(1, GameApp.soundResources);

        if (GameApp.savedSoundIndex != -1) {
            SoundManager.queueTrack(0, GameApp.savedSoundIndex, true);
        }
    }

    public final void destroyApp(boolean uncond) {
        // Sound stops and data is saved only after full initialization; any exception, including
        // one from super.destroyApp, is printed rather than thrown.
        try {
            if (this.initialized) {
                SoundManager.stop();

                saveScores();
            }

            super.destroyApp(uncond);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each store holds its data in record 1, as saveScores writes it. Every block swallows its own
     * errors, so a missing or corrupt store leaves that table at its current values while the
     * later blocks still run.
     */
    public static void loadScores() {
        try {
            RecordStore store;

            if ((store = GameApp.openStore("hiscore")) != null) {
                DataInputStream stream = null;
                ByteArrayInputStream bais = null;

                try {
                    byte[] record = store.getRecord(1);
                    bais = new ByteArrayInputStream(record);
                    stream = new DataInputStream(bais);

                    GameApp.hiScores.load(stream);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        bais.close();
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                store.closeRecordStore();

            }
        } catch (Exception e) {
        }

        try {
            RecordStore store;

            if ((store = GameApp.openStore("hiscore2")) != null) {
                DataInputStream stream = null;
                ByteArrayInputStream bais = null;

                try {
                    byte[] record = store.getRecord(1);
                    bais = new ByteArrayInputStream(record);
                    stream = new DataInputStream(bais);

                    GameApp.bonusScores.load(stream);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        bais.close();
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // Load quick match high scores
        try {
            RecordStore store;

            if ((store = GameApp.openStore("hiscoreQM")) != null) {
                DataInputStream stream = null;
                ByteArrayInputStream bais = null;

                try {
                    byte[] record = store.getRecord(1);
                    bais = new ByteArrayInputStream(record);
                    stream = new DataInputStream(bais);

                    GameApp.quickMatchScores.load(stream);
                } catch (Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        bais.close();
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // The saved round is read only when no round is running, so restarting the app mid-round
        // keeps the live state rather than replacing it with the stored one.
        if (!CricketGame.isRoundActive()) {
            try {
                RecordStore store;

                if ((store = GameApp.openStore("game")) != null) {
                    DataInputStream stream = null;
                    ByteArrayInputStream bais = null;

                    try {
                        byte[] record = store.getRecord(1);
                        bais = new ByteArrayInputStream(record);
                        stream = new DataInputStream(bais);

                        GameApp.playScreen.loadState(stream);
                    } catch (Exception e) {
                        store.closeRecordStore();
                    } finally {
                        try {
                            bais.close();
                            stream.close();
                        } catch (Exception ex) {
                        }
                    }

                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every store is deleted and recreated before its single addRecord, so the new record is the
     * first in a fresh store and gets ID 1, the ID loadScores reads. A failure in one block is
     * caught by its outer try, and the next store is still written.
     */
    public static void saveScores() {
        // A running round is saved; otherwise the game store is only deleted, so loadScores has no
        // old round to restore.
        if (CricketGame.isRoundActive()) {
            GameApp.deleteStore("game");

            try {
                RecordStore store;

                if ((store = GameApp.openStore("game")) != null) {
                    DataOutputStream stream = null;
                    ByteArrayOutputStream bais = null;

                    try {
                        bais = new ByteArrayOutputStream();
                        stream = new DataOutputStream(bais);

                        CricketGame.saveState(stream);

                        byte[] data = bais.toByteArray();

                        // size() equals data.length here, because nothing is written between
                        // toByteArray and size.
                        store.addRecord(data, 0, bais.size());
                    } catch (Exception e) {
                        store.closeRecordStore();
                        // Rethrown to the enclosing catch, which swallows it so the score stores
                        // below are still written.
                        throw e;
                    } finally {
                        try {
                            bais.close();
                            stream.close();
                        } catch (Exception ex) {
                        }
                    }

                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        } else {
            GameApp.deleteStore("game");
        }

        GameApp.deleteStore("hiscore");

        try {
            RecordStore store;

            if ((store = GameApp.openStore("hiscore")) != null) {
                DataOutputStream stream = null;
                ByteArrayOutputStream bais = null;

                try {
                    bais = new ByteArrayOutputStream();
                    stream = new DataOutputStream(bais);

                    GameApp.hiScores.save(stream);

                    byte[] data = bais.toByteArray();

                    store.addRecord(data, 0, bais.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                    throw e;
                } finally {
                    try {
                        bais.close();
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        GameApp.deleteStore("hiscore2");

        try {
            RecordStore store;

            if ((store = GameApp.openStore("hiscore2")) != null) {
                DataOutputStream stream = null;
                ByteArrayOutputStream bais = null;

                try {
                    bais = new ByteArrayOutputStream();
                    stream = new DataOutputStream(bais);

                    GameApp.bonusScores.save(stream);

                    byte[] data = bais.toByteArray();

                    store.addRecord(data, 0, bais.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                    throw e;
                } finally {
                    try {
                        bais.close();
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // Save the quick match scores
        GameApp.deleteStore("hiscoreQM");

        try {
            RecordStore store;

            if ((store = GameApp.openStore("hiscoreQM")) != null) {
                DataOutputStream stream = null;
                ByteArrayOutputStream bais = null;

                try {
                    bais = new ByteArrayOutputStream();
                    stream = new DataOutputStream(bais);

                    GameApp.quickMatchScores.save(stream);

                    byte[] data = bais.toByteArray();

                    store.addRecord(data, 0, bais.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                    throw e;
                } finally {
                    try {
                        bais.close();
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        // Options are written last through CricketGame2.saveState, in the format that
        // CricketGame2.loadState reads back in initialize.
        GameApp.deleteStore("options");

        try {
            RecordStore store;

            if ((store = GameApp.openStore("options")) != null) {
                DataOutputStream stream = null;
                ByteArrayOutputStream bais = null;

                try {
                    bais = new ByteArrayOutputStream();
                    stream = new DataOutputStream(bais);

                    CricketGame2.saveState(stream);

                    byte[] data = bais.toByteArray();

                    store.addRecord(data, 0, bais.size());
                } catch (Exception e) {
                    store.closeRecordStore();
                    throw e;
                } finally {
                    try {
                        bais.close();
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
