/*
 * Connects a menu screen, a gameplay state and a sound player to the Application lifecycle, and
 * keeps progress in three RMS stores: "options", "challenge" and "game". The constructor shows a
 * splash screen and starts the thread that runs init. init restores options, loads assets, builds
 * the GameState and then calls loadGame. Each frame, update toggles a blink flag and drives
 * whichever mode is active. setMode shuts down the outgoing mode before it sets up the new one.
 * saveGame deletes each store and rewrites it, so each store holds a single record that the
 * loaders read back as record 1.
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

import unnamed.BaseCanvas;
import unnamed.FixedMath;
import unnamed.GameEngine;
import com.dorbeno.j2me.game.GameState;
import unnamed.MainScreen;
import unnamed.SoundPlayer;

public class GameApp extends Application {
    // Game singleton instances
    public static GameState game = null;
    /**
     * Created in the constructor, so it exists before init runs. game stays null until init
     * constructs it, which is why setMode and update must not enter mode 2 before then.
     */
    public static MainScreen menu = null;
    
    // Game mode: 0=sound prompt, 1=menu, 2=gameplay
    public static int mode = 0;
    /**
     * -1 means there is no sound to restart. suspend saves SoundPlayer.currentIndex here, and
     * releaseSound plays it once and then clears it.
     */
    private static int savedSound = -1;
    
    // Blink timer for UI elements
    private int frameTimer = 0;
    /**
     * Half-period of the blink in milliseconds. With 20 ms frames, frameTimer reaches 520 after 26
     * frames, so blink flips and 20 ms carries over to the next period.
     */
    private int frameInterval = 500;
    public static boolean blink = false;
    
    // Sound resource names
    public static final String[] levelFiles = {
        "/menu.mmf", "/congrats.mmf", "/worldmap.mmf", 
        "/unlock.mmf", "/personalbest.mmf", "/level_0.mmf"
    };
    /**
     * Source list given to sound channel 1, in init and again in resume.
     */
    public static final String[] emptyFiles = {""};
    
    // RMS-based store open helper
    public static final synchronized RecordStore openStore(String name) {
        RecordStore rs = null;
        try {
            // Passing true creates the store if it is missing. Any RMS failure returns null, and
            // every caller skips that store when it gets null.
            rs = RecordStore.openRecordStore(name, true);
            return rs;
        } catch (RecordStoreException e) {
            return null;
        }
    }
    
    // Delete a named RecordStore, ignoring errors.
    public static final synchronized void deleteStore(String name) {
        try {
            // Callers delete a store before re-creating it, so the fresh store's first addRecord
            // gets ID 1, which is the ID the loaders ask for.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            // Acceptable: store did not exist
        } catch (RecordStoreException e) {
            // Acceptable: operation failed
        }
    }
    
    // Sets up the splash screen and starts the main thread.
    public GameApp() {
        FixedMath.loadTables();
        BaseCanvas.setScale(240, 320);
        menu = new MainScreen();
        menu.backgroundColor = 0x00FFFFFF;
        // The splash screen becomes current before the logo loads, so something is on screen right
        // away.
        BaseCanvas.setCurrent(menu);
        menu.loadBackground("/plr1logo.png");
        // Stamps the start time that Application.waitFrame measures from.
        Application.lastFrameStart = System.currentTimeMillis();
        // The new thread runs Application.run, which calls init and only then sets gameReady.
        startThread();
    }
    
    // Initialize game - load resources and saved state
    public final void init() {
        try {
            // A sound setup failure reports code 2. Because showError keeps only the first code, a
            // later asset failure (1) or state failure (3) will not replace it.
            SoundPlayer.setSources(0, levelFiles);
            SoundPlayer.setSources(1, emptyFiles);
            logMemory();
        } catch (Exception e) {
            e.printStackTrace();
            showError(2);
        }
        
        // Restore saved options
        try {
            // Options are restored before loadAssets. When the store is new and empty, getRecord
            // throws, the catch takes over, and the menu keeps its defaults.
            RecordStore rs = openStore("options");
            if (rs != null) {
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try {
                    byte[] data = rs.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    menu.loadState(dis);
                } catch (Exception e) {
                    rs.closeRecordStore();
                }
                finally {
                    try { bais.close(); dis.close(); } catch (Exception e) { }
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) { /* ignored */ }
        
        try {
            menu.loadAssets();
        } catch (Exception e) {
            e.printStackTrace();
            showError(1);
        }
        logMemory();
        menu.resetToTitle();
        
        try {
            // Must come before loadGame, because loadGame calls game.loadState.
            game = new GameState();
        } catch (Exception e) {
            e.printStackTrace();
            showError(3);
        }
        
        loadGame();
    }
    
    // Switch to the menu mode
    public static final void startMenu() {
        setMode(1);
        menu.onNoScreen();
    }
    
    // Leave the current mode and enter the given one
    public static final void setMode(int newMode) {
        // Clears any loading text first. The first switch then pauses the menu or stops the game
        // for the mode being left; mode 0 needs nothing torn down.
        Application.showMessage("");
        switch (mode) {
            case 1:
                menu.pause();
                break;
            case 2:
                game.stop();
                break;
            default:
                break;
        }
        // Collects garbage between leaving the old mode and setting up the new one.
        Application.collectGarbage();
        mode = newMode;
        switch (mode) {
            case 0:
                BaseCanvas.setCurrent(menu);
                return;
            case 1:
                BaseCanvas.setCurrent(menu);
                // The sound setting is reapplied from MainScreen.soundOn every time the menu is
                // entered, so changes made in the options take effect.
                SoundPlayer.setEnabled(MainScreen.soundOn);
                menu.resume();
                return;
            case 2:
                // The game is reset and GameEngine.state is set to 1 before start, and the canvas
                // is shown only after that.
                game.reset();
                GameEngine.state = 1;
                game.start();
                BaseCanvas.setCurrent(game);
                break;
            default:
                break;
        }
    }
    
    // Per-frame update: blink timer, then the current mode
    public final void update() {
        // Blink timer update
        frameTimer += Application.frameDelta;
        // Subtracting the interval, rather than zeroing the timer, keeps the overshoot, so the
        // average blink period stays at 500 ms even with uneven frame times.
        if (frameTimer > frameInterval) {
            blink = !blink;
            frameTimer -= frameInterval;
        }
        
        // Mode-specific updates
        switch (mode) {
            case 0: // Initial sound prompt
                menu.showSoundPrompt();
                break;
            case 1: // Menu
                menu.update();
                break;
            case 2: // Game
                game.tickGame();
                break;
        }
        
        // Repaints once per frame, after the mode update has finished.
        BaseCanvas.serviceRepaints2();
    }
    
    // Application lifecycle: start
    public final void startApp() 
            throws MIDletStateChangeException {
        // gameReady is set only after init has finished, so this never reads storage before the
        // game objects exist. A resume after pauseApp keeps this session's progress in memory.
        if (Application.gameReady && !Application.paused) {
            loadGame();
        }
        // On the first start paused is false, so only loadGame may run here; resume runs only
        // after a pauseApp or suspend.
        if (Application.paused) {
            resume();
        }
    }
    
    // Application lifecycle: pause
    public final void pauseApp() {
        suspend();
    }
    
    // Suspend the game, releasing sound resources
    public final void suspend() {
        // Only the first of several suspend calls saves the sound index and releases the player,
        // so repeated calls do not overwrite savedSound.
        if (!Application.paused) {
            try {
                savedSound = SoundPlayer.currentIndex;
                SoundPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Application.paused = true;
    }
    
    // Resume the game, restoring sound resources
    public final void resume() {
        if (Application.paused) {
            Application.paused = false;
            // The sound sources are reloaded because suspend released them. The saved music is not
            // restarted here; that is done by releaseSound.
            BaseCanvas.setPaused();
            SoundPlayer.setSources(0, levelFiles);
            SoundPlayer.setSources(1, emptyFiles);
        }
    }
    
    // Restart the sound saved at suspend, unless the game screen is showing
    public final void releaseSound() {
        // The saved music restarts only when the game canvas is not current. Either way savedSound
        // is cleared, so one suspend leads to at most one replay.
        if (BaseCanvas.currentCanvas != game && savedSound != -1) {
            SoundPlayer.play(0, savedSound, true, 0);
        }
        savedSound = -1;
    }
    
    // Application lifecycle: destroy (save state first)
    public final void destroyApp(boolean isForced) {
        try {
            if (Application.gameReady) {
                // Saving is skipped until gameReady is set, because before init finishes game may
                // still be null.
                SoundPlayer.release();
                saveGame();
            }
            // Sets Application.destroyed, which stops the main loop.
            super.destroyApp(isForced);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Load saved game state from persistent storage
    public static final void loadGame() {
        // Load challenge state
        try {
            // Challenge progress is always loaded, whether or not a match is in progress.
            RecordStore chall = openStore("challenge");
            if (chall != null) {
                ByteArrayInputStream bais = null;
                DataInputStream dis = null;
                try {
                    byte[] data = chall.getRecord(1);
                    bais = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bais);
                    GameState.matchState.loadProgress(dis);
                } catch (Exception e) {
                    chall.closeRecordStore();
                }
                finally {
                    try { bais.close(); dis.close(); } catch (Exception e) { }
                }
                chall.closeRecordStore();
            }
        } catch (Exception e) { /* ignored */ }
        
        // Load game state if not in progress
        if (!GameState.isInProgress()) {
            // The saved game is read only when no match is in progress, so a match already running
            // in memory is never overwritten by the stored copy.
            try {
                RecordStore gameRS = openStore("game");
                if (gameRS != null) {
                    ByteArrayInputStream bais = null;
                    DataInputStream dis = null;
                    try {
                        byte[] data = gameRS.getRecord(1);
                        bais = new ByteArrayInputStream(data);
                        dis = new DataInputStream(bais);
                        game.loadState(dis);
                    } catch (Exception e) {
                        gameRS.closeRecordStore();
                    }
                    finally {
                        try { bais.close(); dis.close(); } catch (Exception e) { }
                    }
                    gameRS.closeRecordStore();
                }
            } catch (Exception e) { /* ignored */ }
        }
    }
    
    // Save game state to persistent storage
    public static final void saveGame() {
        showMessage("");
        // The old store is removed so the new one holds exactly one record, with ID 1.
        deleteStore("challenge");

        // Save challenge state
        try {
            RecordStore chall = openStore("challenge");
            if (chall != null) {
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    GameState.matchState.saveProgress(dos);
                    chall.addRecord(baos.toByteArray(), 0, baos.size());
                } finally {
                    try { baos.close(); dos.close(); } catch (Exception e) { }
                    chall.closeRecordStore();
                }
            }
        } catch (Exception e) { }
        
        // Save game state if in progress, otherwise delete
        if (GameState.isInProgress()) {
            deleteStore("game");
            try {
                RecordStore gameRS = openStore("game");
                if (gameRS != null) {
                    ByteArrayOutputStream baos = null;
                    DataOutputStream dos = null;
                    try {
                        baos = new ByteArrayOutputStream();
                        dos = new DataOutputStream(baos);
                        game.saveState(dos);
                        gameRS.addRecord(baos.toByteArray(), 0, baos.size());
                    } finally {
                        try { baos.close(); dos.close(); } catch (Exception e) { }
                        gameRS.closeRecordStore();
                    }
                }
            } catch (Exception e) { }
        } else {
            deleteStore("game");
        }
        
        // Save options (menu state)
        deleteStore("options");
        // Menu options are saved last, using the same delete-then-add pattern as the other two
        // stores.
        try {
            RecordStore optsRS = openStore("options");
            if (optsRS != null) {
                ByteArrayOutputStream baos = null;
                DataOutputStream dos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    dos = new DataOutputStream(baos);
                    menu.saveState(dos);
                    optsRS.addRecord(baos.toByteArray(), 0, baos.size());
                } finally {
                    try { baos.close(); dos.close(); } catch (Exception e) { }
                    optsRS.closeRecordStore();
                }
            }
        } catch (Exception e) { /* ignored */ }
    }
}
