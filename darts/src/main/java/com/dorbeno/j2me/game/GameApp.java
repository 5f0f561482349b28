/*
 * Binds the application framework to the darts front end and match screen, and keeps their state
 * in RMS record stores. The constructor restores the saved locale, loads strings, sets up the
 * canvas and starts the framework thread, which calls load() for sounds, the front end, the match
 * screen and saved settings. setState moves between the front end (1) and the match (2), releasing
 * the old state's resources before loading the new one's. saveState writes the locale, the match
 * in progress and the front-end settings, and runs when the application is hidden or destroyed.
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

import unnamed.DartsGameScreen;
import unnamed.Effects;
import unnamed.FrontEnd;
import unnamed.MainCanvas;
import unnamed.MathUtil;
import unnamed.Strings;

public class GameApp extends Application {
    
    /**
     * Match screen, created once in load(); saveState and loadFrontEnd call into it, so both
     * depend on load() having run.
     */
    public static DartsGameScreen progress = null;
    public static FrontEnd screen = null;
    
    // game states:
    // 0: none
    // 1: front end
    // 2: game
    public static int state = 0;
    /**
     * Loading progress in 16.16 fixed point, 65536 being full; waitForLoad fills it.
     */
    public static int loadProgress = 65536;
    public static int titleTimer = 0;
    
    public static final String[] musicFiles = { "/menu.mid", "/char_select.mid", "/lose.mid", "/playertheme1.mid", "/playertheme2.mid", "/victory.mid", "/combined.amr"};
    public static final String[] soundFiles = { "/applause.amr", "/dartimpact.amr" };

    public GameApp() {
        DataInputStream in = null;
        ByteArrayInputStream buf = null;
        RecordStore store = null;
        try {
            // Record 1 is read because saveState deletes the store, creates it again and adds a
            // single record, and RMS numbers a new store's first record 1.
            if((store = openStore("locale")) != null) { 
                try { 
                    byte[] data = store.getRecord(1);
                    buf = new ByteArrayInputStream(data);
                    Strings.readLocale(in = new DataInputStream(buf));
                } catch(Exception e) {
                    store.closeRecordStore();
                } finally {
                    try {
                        buf.close(); in.close();
                    } catch(Exception e) { }
                }
                store.closeRecordStore();
            }
        } catch(Exception e) { }
        Strings.loadStrings("/ml.bin");

        MainCanvas.setScale(240, 320);
        MathUtil.init();

        screen = new FrontEnd();

        screen.bgColor = 0xFFFFFF;
        
        MainCanvas.setCanvas(screen);
        
        screen.loadBackground("/plr1logo.png");
        
        // lastTick marks the start of loading; waitForLoad and Application.throttle measure their
        // delays from it.
        Application.lastTick = System.currentTimeMillis();
        startThread();
    }



/* (non-Javadoc)
 * @see com.dorbeno.j2me.lib.sys.Application#load()
 */
    public final void load() {    
        // Runs on the framework thread before the frame loop starts. Each stage reports its own
        // error code through showError, and loading carries on to the next stage.
        printMemory();
    
        try {
            Effects.loadSounds(0, musicFiles);
            Effects.loadSounds(1, soundFiles);
            printMemory();
        } catch (Exception n) {
            n.printStackTrace();
            showError(2);
        }
        
        printMemory();
        
        try {
            screen.load();
        } catch (Exception d) {
            d.printStackTrace();
            showError(1);
        }
        printMemory();
    
        screen.startLogo();
        
        try {
            progress = new DartsGameScreen();
        } catch (Exception o) {
            o.printStackTrace();
            showError(3);
        }
        
        // Settings are read last, once progress exists, since loadFrontEnd asks it whether a match
        // is active.
        loadFrontEnd();
    }
    
    public static final void startGame() {
        setState(1);
    
        screen.update();
    }
    
    // the match is over: its saved game is dropped
    public static final void endMatch() {
        // Store names come per game mode from FrontEnd.gameNames, so only the current mode's saved
        // match is removed.
        deleteStore(FrontEnd.gameNames[FrontEnd.gameMode]);
    }

    public static final void setState(int s) {
        // When the app is not ready, suspendFrame flags the frame timer for reset so the time
        // spent switching is not counted as one long frame. The old state's resources are released
        // and garbage collected before the new state loads its own.
        suspendFrame();
        
        switch(state) {
        case 1:
            screen.releaseResources();
            break;
        case 2:
            progress.unloadResources();
            break;
        }
        
        collectGarbage();
    
        state = s;
        
        switch(state) {
        case 0:
        default:
            break;
        case 1:
            Effects.setEnabled(FrontEnd.soundOn);
            Effects.setChannelEnabled(0, true);
            Effects.setChannelEnabled(1, false);
            screen.restoreResources();
            break;
        case 2:
            // The match screen loads its resources before it is handed to the front end through
            // onConfirm.
            progress.loadResources();
            screen.onConfirm(progress, false);
            
            break;
        }
    }
    
    /**
     * Shows the loading bar. loadProgress climbs to 65536 over 2500 ms from lastTick (1250 ms
     * gives (1250 << 16) / 2500 = 32768), and the loop redraws every 20 ms until 3500 ms have
     * passed, so the full bar stays up about a second.
     */
    public static final void waitForLoad() {
        long delay = 2500L;
        long now = 0;
    
        final long total = 3500L;
        
        do {
            now = System.currentTimeMillis() - Application.lastTick;
        
            try {
                loadProgress = (int) ((now << 16) / delay);
                if(loadProgress > 65536) { loadProgress = 65536; }
    
                MainCanvas.refresh();
                Thread.sleep(20L);
            } catch(Exception e) { }
        } while(now < total);
        
        Application.lastTick = System.currentTimeMillis();
    }
    
    public final void update() {
        screen.tick();
    }
    
    public final void startApp() throws MIDletStateChangeException {
    }

    public final void pauseApp() { }

    /**
     * Called by Application.runFrame while no canvas is visible. The paused flag makes it stop
     * sound and save only on the first such frame, not on every frame while hidden.
     */
    public final void show() {
        if(!paused) {
            Effects.stopSound(Effects.NO_SOUND);
            saveState();
        }
        
        paused = true;
        
        MainCanvas.resetKeys();
    }
    
    public final void hide() {
        if(paused) {
            paused = false;
            
            MainCanvas.pause();
        }
    }

    public final void playSound() {
        try {
            Effects.loadSounds(0, musicFiles);
            Effects.loadSounds(1, soundFiles);
            printMemory();
        } catch (Exception n) {
            n.printStackTrace();
            showError(2);
        }
        
        // In a match the match screen restores its own audio. In the front end with sound on,
        // Effects is switched off and on and track 0 or 1 is restarted; the character select
        // clears needsSoundRefresh when it starts track 1 itself, so the choice follows that
        // track.
        if(state == 2) {
            progress.onRestore();
        } else if(state == 1 && FrontEnd.soundOn) {
            Effects.setEnabled(false);
            Effects.setEnabled(true);
            
            if(FrontEnd.needsSoundRefresh) {
                Effects.playSound(0, 0, true, 0, 100);
            } else {
                Effects.playSound(0, 1, true, 0, 100);
            }
        }
    }
    
    public final void destroyApp(boolean u) {
        try {
            // Saved only once running is set, which Application.run does after load(), so nothing
            // is written while loading.
            if(running) {
                Effects.stopSound(Effects.NO_SOUND);
                saveState();
            }
            
            super.destroyApp(u);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Settings are read only when no match is active, from the single record saveState writes.
     */
    public static final void loadFrontEnd() {
        if(!progress.isMatchActive()) {
            DataInputStream in = null;
            ByteArrayInputStream buf = null;
            RecordStore store = null;
            try {
                if((store = openStore("frontEnd")) != null) {
                    try {
                        byte[] data = store.getRecord(1);
                        buf = new ByteArrayInputStream(data);
                        in = new DataInputStream(buf);
                        screen.loadSettings(in);
                    } catch(Exception e) {
                        store.closeRecordStore();
                    } finally {
                        try {
                            buf.close(); in.close();
                        } catch(Exception e) { }
                    }
                    store.closeRecordStore();
                }
            } catch(Exception e) { }
        }
    }

    /**
     * Each section deletes its store, recreates it and adds one record, and each has its own try,
     * so a failure in one still lets the later sections run.
     */
    public static final void saveState() {
        try {
            { // strings
                deleteStore("locale");
            
                try {
                    RecordStore store = null;

                    DataOutputStream out = null;
                    ByteArrayOutputStream buf = null;

                    if((store = openStore("locale")) != null) {
                        try {
                            buf = new ByteArrayOutputStream();
                            Strings.writeLocale(out = new DataOutputStream(buf));
                            store.addRecord(buf.toByteArray(), 0, buf.size());
                        } finally {
                            try {
                                buf.close();
                                out.close();
                            } catch(Exception e) { }
                            try {
                                store.closeRecordStore();
                            } catch(Exception e) { }
                        }
                    }
                } catch(Exception sx) { }
            }

            // With a match under way it is written to the current mode's store; otherwise that
            // store is deleted so no earlier match is left in it.
            if(progress.isMatchActive()) {
                deleteStore(FrontEnd.gameNames[FrontEnd.gameMode]);
                try {
                    RecordStore store = null;

                    DataOutputStream out = null;
                    ByteArrayOutputStream buf = null;

                    if((store = openStore(FrontEnd.gameNames[FrontEnd.gameMode])) != null) {
                        try {
                            buf = new ByteArrayOutputStream();
                            out = new DataOutputStream(buf);
                            progress.saveState(out);
                            store.addRecord(buf.toByteArray(), 0, buf.size());
                        } finally {
                            try {
                                buf.close();
                                out.close();
                            } catch(Exception e) { }
                            try {
                                store.closeRecordStore();
                            } catch(Exception e) { }
                        }
                    }
                } catch(Exception ex) { }
            } else {
                deleteStore(FrontEnd.gameNames[FrontEnd.gameMode]);
            }
            
            deleteStore("frontEnd");
            try {
                RecordStore store = null;

                DataOutputStream out = null;
                ByteArrayOutputStream buf = null;

                if((store = openStore("frontEnd")) != null) {
                    try {
                        buf = new ByteArrayOutputStream();
                        out = new DataOutputStream(buf);
                        screen.saveSettings(out);
                        store.addRecord(buf.toByteArray(), 0, buf.size());
                    } finally {
                        try {
                            buf.close();
                            out.close();
                        } catch(Exception e) { }
                        try {
                            store.closeRecordStore();
                        } catch(Exception e) { }
                    }
                }
            } catch(Exception ex) { }
        } catch(Exception ex) { }
    }

    
    /**
     * Opens the store, creating it if needed; any RMS failure yields null, and each caller here
     * checks for null before using the store.
     */
    public static final synchronized RecordStore openStore(String name) {
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            return null;
        }
        
        return r;
    }
    
    /**
     * A store that does not exist, or any other RMS failure, is ignored, so callers can delete
     * before every write.
     */
    public static final synchronized void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException rsnfe) {
            return;
        } catch (RecordStoreException rse) {
            return;
        }
    }
}
