/*
 * Runs a darts game as a MIDlet on the BlackBerry platform. The constructor restores the saved
 * locale, loads text and fixed-point tables, shows the menu with a logo on white, and then starts
 * the loader thread. initGame then loads sounds, menu resources and the GameScreen, in that order.
 * A static state number picked through setState decides which screen's resources are released and
 * which are restored. Saves use record stores named "locale", "frontEnd" and one per game type,
 * each rebuilt to hold a single record. Platform key events are turned into bits of
 * ScaledCanvas.keyState and also matched against an unlock sequence.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Device;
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

import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

/**
 * There is a single instance, which the constructor stores in instance; most fields are static, so
 * screens and the save code reach them without a reference.
 */
public class GameApp extends Application implements GlobalEventListener, KeyListener {
    static UiApplication uiApp;
    public static GameScreen gameScreen = null;
    public static boolean hasSavedGame = false;
    public static MainMenuScreen menu = null;

    /**
     * 0 is the starting value, 1 means the menu is active and 2 means gameScreen is the menu's
     * root panel; change it only through setState, which tears down the old state first.
     */
    public static int state = 0;

    /**
     * One in 16.16 fixed point, that is 1 << 16.
     */
    public static int FIXED_ONE = 65536;

    public static boolean musicEnabled = true;
    public static boolean soundPaused = false;

    /**
     * initGame registers these on sound channel 0; entering state 1 enables channel 0.
     */
    public static final String[] menuTracks = {"/menu.mid", "/char_select.mid", "/lose.mid", "/playertheme1.mid", "/playertheme2.mid", "/victory.mid"};
    /**
     * initGame registers these on channel 1, which entering state 1 turns off.
     */
    public static final String[] sfxTracks = {"/applause.amr", "/dartimpact.amr"};

    public static boolean initialized = true;
    /**
     * Set by the constructor to the GameApp last built.
     */
    public static GameApp instance;
    /** the partner logo shows before the title */
    public static boolean showPartnerLogo = true;
    /** time of the title splash, 16.16 */
    public static int splashTime = 0;
    /** no option turns the camera flashes off */
    public boolean flashDisabled = false;

    /**
     * The second argument creates the store if it is absent; a failure returns null instead of
     * throwing, so every caller checks for null before using the store.
     */
    public static final synchronized RecordStore openStore(final String id) {
        try {
            return RecordStore.openRecordStore(id, true);
        } catch (final RecordStoreException localRecordStoreException) {
            return null;
        }
    }

    /**
     * A missing store and any other store failure are both ignored, so saveGame can call this
     * before recreating a store that may not exist yet.
     */
    public static final synchronized void deleteStore(final String id) {
        try {
            RecordStore.deleteRecordStore(id);
        } catch (final RecordStoreNotFoundException ex) {
        } catch (final RecordStoreException ex2) {
        }
    }

    /**
     * The saved language is read from record 1 of "locale" and applied before the text tables
     * load; any failure is swallowed, so startup goes on without a saved locale.
     */
    public GameApp() {
        instance = this;
        try {
            final RecordStore localRecordStore;
            // openStore creates the store when it is absent, so on a first run getRecord(1) throws
            // on the empty store and the locale step is skipped.
            if ((localRecordStore = openStore("locale")) != null) {
                ByteArrayInputStream localByteArrayInputStream = null;
                DataInputStream localDataInputStream2 = null;
                try {
                    localByteArrayInputStream = new ByteArrayInputStream(localRecordStore.getRecord(1));
                    MultiLingual.loadLocale(localDataInputStream2 = new DataInputStream(localByteArrayInputStream));
                } catch (final Exception say) {
                    localRecordStore.closeRecordStore();
                } finally {
                    // If getRecord threw, both streams are still null, and the
                    // NullPointerException from close is caught here.
                    try {
                        localByteArrayInputStream.close();
                        localDataInputStream2.close();
                    } catch (final Exception say) {
                    }
                }
                localRecordStore.closeRecordStore();
            }
        } catch (final Exception say) {
        }

        // Runs after the saved locale has been applied.
        MultiLingual.load("/ml.bin");
        FixedPoint.startup();

        ScaledCanvas.computeScale(240, 320);

        Device.init();

        menu = new MainMenuScreen();

        // 16777215 is 0xFFFFFF, white, shown behind the logo image.
        menu.backgroundColor = 16777215;
        ScaledCanvas.setCurrent(menu);
        menu.loadBackground("/plr1logo.png");
        // Records the start time before startThread() begins loading.
        lastSplashTime = System.currentTimeMillis();

        startThread();
    }

    /**
     * Each loading step is followed or preceded by freeMemory. A failure inside a guarded step is
     * printed and passed to setColorMode as 2 for sound, 1 for menu resources or 3 for the game
     * screen, and the later steps still run.
     */
    public final void initGame() {
        freeMemory();
        SoundBank.setChannelSounds(0, menuTracks);
        SoundBank.setChannelSounds(1, sfxTracks);
        try {
            SoundBank.setChannelSounds(0, menuTracks);
            SoundBank.setChannelSounds(1, sfxTracks);
            freeMemory();
        } catch (final Exception ex) {
            ex.printStackTrace();
            setColorMode(2);
        }

        freeMemory();
        try {
            menu.loadResources();
        } catch (final Exception ex) {
            ex.printStackTrace();
            setColorMode(1);
        }

        freeMemory();
        menu.initTitleScreen();
        try {
            gameScreen = new GameScreen();
        } catch (final Exception ex) {
            ex.printStackTrace();
            setColorMode(3);
        }

        // Called after gameScreen is built, because loadGame reads gameScreen.canOpenMenu().
        loadGame();
    }

    /**
     * The menu click, called where the D11 twins of GameScreen call playMenuSound/playClick (the
     * pause, the quit question, a key that goes on, the tournament table's steps). None of the
     * tracks loaded here is a click, so it plays nothing.
     */
    public static final void refresh() {
    }

    /** Checkout hints: no option turns them off. */
    public final boolean isHintsEnabled() {
        return true;
    }

    /**
     * Switching to state 1 first releases the previous state's resources and restores the menu's
     * before the main menu panel is shown.
     */
    public static final void showMenu() {
        setState(1);
        menu.showMainMenu();
    }

    /** After the last venue is won: the menu, then the credits scrolling over it. */
    public static final void showEnding() {
        showMenu();
        menu.showPanel(MainMenuScreen.gameLinkPage, true);
    }

    public static final void showTitle() {
        setState(1);
        menu.initTitleScreen();
    }

    /**
     * Works in two passes. suspend runs first, then the first switch tears down the state being
     * left, collectGarbage runs while neither state is set up, and the second switch sets up
     * nstate. For example, setState(2) from 1 releases menu resources, collects garbage, calls
     * stopAnimations and makes gameScreen the root panel. Setting the current state again still
     * runs both passes. State 2 dereferences gameScreen, so initGame must have built it.
     */
    public static final void setState(final int nstate) {
        suspend();
        switch (state) {
            case 0:
                break;
            case 1:
                menu.releaseResources();
                break;
            case 2:
                gameScreen.startAnimations();
                break;
        }
        collectGarbage();

        state = nstate;
        switch (state) {
            case 0:
                break;
            case 1:
                SoundBank.enableSound(MainMenuScreen.soundEnabled);
                SoundBank.enableChannel(0, true);
                SoundBank.enableChannel(1, false);
                menu.restoreResources();
                break;
            case 2:
                gameScreen.stopAnimations();
                menu.setRootPanel(gameScreen);
        }
    }

    public final void updateMenu() {
        menu.update();
    }

    /**
     * Each listener is removed before it is added, so a second startApp after a pause does not
     * register this object twice. If running is already set, the saved menu state is read again,
     * and if paused is set, resumeGame clears it.
     */
    public final void startApp()
            throws MIDletStateChangeException {
        uiApp = UiApplication.getUiApplication();
        uiApp.removeGlobalEventListener(this);
        uiApp.removeKeyListener(this);
        uiApp.addGlobalEventListener(this);
        uiApp.addKeyListener(this);

        if (running) {
            loadGame();
        }

        if (paused) {
            resumeGame();
        }
    }

    public final void pauseApp() {
        pauseGame();
    }

    /**
     * Both sound channels are stopped and the game is saved only on the first pause; repeated
     * calls while paused just keep paused true.
     */
    public final void pauseGame() {
        if (!paused) {
            SoundBank.stop(1);
            SoundBank.stop(0);
            saveGame();
        }
        paused = true;
    }

    /**
     * Does nothing unless paused; otherwise it clears the flag and repaints the current canvas.
     */
    public final void resumeGame() {
        if (paused) {
            paused = false;
            ScaledCanvas.repaintCurrent();
        }
    }

    /**
     * In the game the GameScreen restarts its own sound. In the menu, and only when sound is
     * enabled, the sound system is switched off and on again before channel 0 is played.
     */
    public final void restartSound() {
        if (state == 2)
            gameScreen.onResume();
        else if ((state == 1) && (MainMenuScreen.soundEnabled)) {
            SoundBank.enableSound(false);
            SoundBank.enableSound(true);
            SoundBank.play(0, 0, true, 0, 100);
        }
    }

    /**
     * Sound is shut down and the game saved only if running is set; any exception, including one
     * from super.destroyApp, is printed and not rethrown.
     */
    public final void destroyApp(final boolean flag) {
        try {
            if (running) {
                SoundBank.shutdown();
                saveGame();
            }
            super.destroyApp(flag);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns without reading when gameScreen.canOpenMenu() is true; otherwise it feeds record 1
     * of "frontEnd" to the menu. Because gameScreen is dereferenced before the try, it must
     * already exist, which is why initGame calls this last.
     */
    public static final void loadGame() {
        if (gameScreen.canOpenMenu()) return;
        try {
            final RecordStore localRecordStore;
            if ((localRecordStore = openStore("frontEnd")) != null) {
                ByteArrayInputStream localByteArrayInputStream = null;
                DataInputStream localDataInputStream2 = null;
                try {
                    // On a store with no record 1, getRecord throws, the store is closed, and the
                    // NullPointerException from closing the null streams is caught in finally.
                    localDataInputStream2 = new DataInputStream(localByteArrayInputStream = new ByteArrayInputStream(localRecordStore.getRecord(1)));
                    menu.loadState(localDataInputStream2);
                } catch (final Exception e) {
                    localRecordStore.closeRecordStore();
                } finally {
                    try {
                        localByteArrayInputStream.close();
                        localDataInputStream2.close();
                    } catch (final Exception localException3) {
                    }
                }
                localRecordStore.closeRecordStore();
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Writes three saves in order: the locale, then, in gameMode 1, the game state under the store
     * name for gameType, then the menu state to "frontEnd". suspend runs first unless gameScreen
     * is null or in phase 9.
     */
    public static final void saveGame() {
        if (gameScreen != null)
            if (gameScreen.phase != 9)
                suspend();
        try {
            // Deleting and then opening with create gives an empty store, so the one addRecord
            // gets record id 1, the id every reader asks for with getRecord(1).
            deleteStore("locale");
            try {
                final RecordStore localRecordStore;
                if ((localRecordStore = openStore("locale")) != null) {
                    ByteArrayOutputStream localByteArrayOutputStream = null;
                    DataOutputStream localDataOutputStream = null;
                    try {
                        localByteArrayOutputStream = new ByteArrayOutputStream();
                        MultiLingual.saveLocale(localDataOutputStream = new DataOutputStream(localByteArrayOutputStream));
                        localRecordStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.size());
                    } finally {
                        try {
                            localByteArrayOutputStream.close();
                            localDataOutputStream.close();
                        } catch (final Exception e) {
                        }
                        localRecordStore.closeRecordStore();
                    }
                }
            } catch (final Exception e) {
            }
            // Only gameMode 1 keeps a saved game per game type.
            if (MainMenuScreen.gameMode == 1) {
                // When canOpenMenu() is false, the old save for this type is deleted and not
                // replaced.
                if (gameScreen.canOpenMenu()) {
                    deleteStore(MainMenuScreen.RECORD_STORE_NAMES[MainMenuScreen.gameType]);
                    try {
                        final RecordStore localRecordStore;
                        if ((localRecordStore = openStore(MainMenuScreen.RECORD_STORE_NAMES[MainMenuScreen.gameType])) != null) {
                            ByteArrayOutputStream localByteArrayOutputStream = null;
                            DataOutputStream localDataOutputStream = null;
                            try {
                                localByteArrayOutputStream = new ByteArrayOutputStream();
                                localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
                                gameScreen.saveState(localDataOutputStream);
                                localRecordStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.size());
                            } finally {
                                try {
                                    localByteArrayOutputStream.close();
                                    localDataOutputStream.close();
                                } catch (final Exception e) {
                                }
                                localRecordStore.closeRecordStore();
                            }
                        }
                    } catch (final Exception e) {
                    }
                } else {
                    deleteStore(MainMenuScreen.RECORD_STORE_NAMES[MainMenuScreen.gameType]);
                }
            }

            // Written last, after the game save; loadGame reads it back into the menu.
            deleteStore("frontEnd");
            try {
                final RecordStore localRecordStore;
                if ((localRecordStore = openStore("frontEnd")) != null) {
                    ByteArrayOutputStream localByteArrayOutputStream = null;
                    DataOutputStream localDataOutputStream = null;
                    try {
                        localByteArrayOutputStream = new ByteArrayOutputStream();
                        localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
                        menu.saveState(localDataOutputStream);
                        localRecordStore.addRecord(localByteArrayOutputStream.toByteArray(), 0, localByteArrayOutputStream.size());
                    } finally {
                        try {
                            localByteArrayOutputStream.close();
                            localDataOutputStream.close();
                        } catch (final Exception localException3) {
                        }
                        localRecordStore.closeRecordStore();
                    }
                }
            } catch (final Exception e) {
            }
        } catch (final Exception e) {
        }
    }

    /**
     * For the one GUID checked, with data0 equal to 1, the game pauses and resumes at once. If it
     * was not already paused, this stops sound and saves. If it was paused, nothing is saved, but
     * resumeGame still clears paused.
     */
    public final void eventOccurred(final long guid, final int data0, final int data1, final Object object0, final Object object1) {
        // a specific system event GUID triggers a save-and-refresh cycle
        if ((guid == 5961289116197897667L) && (data0 == 1)) {
            pauseGame();
            resumeGame();
        }
    }

    /**
     * Returning false leaves character events unconsumed; keys are handled through keyDown and
     * keyUp.
     */
    public final boolean keyChar(final char key, final int status, final int time) {
        return false;
    }

    // key codes of the sequence Q A W R Z C A Q
    final int[] cheatCode = {81, 65, 87, 82, 90, 67, 65, 81};

    /**
     * Number of sequence keys matched so far; it is static, while cheatCode belongs to the
     * instance.
     */
    static int cheatIndex = 0;

    /**
     * Keys are first matched against the unlock sequence and then mapped to bits in
     * ScaledCanvas.keyState. Any key that breaks the sequence sets the index back to zero, so the
     * sequence must be typed without other keys in between.
     */
    public final boolean keyDown(int keyCode, final int time) {
        // Keypad.key reduces the raw code to the key value that the case labels and cheatCode
        // compare against.
        keyCode = Keypad.key(keyCode);

        // Keeps the index inside cheatCode, because the field is not private and can be set from
        // outside.
        if (cheatIndex >= cheatCode.length) cheatIndex = 0;

        // A wrong key sets the count back to zero and does not start a new match, so Q A Q leaves
        // cheatIndex at 0, since the second Q is compared with cheatCode[2], which is W.
        if (keyCode == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                ScaledCanvas.cheatEnabled = true;
            }
        } else cheatIndex = 0;

        // Each listed key sets its own bit, so several keys can be held at once, and keyUp clears
        // the same bit; unlisted keys set nothing.
        switch (keyCode) {
            case 27:
                ScaledCanvas.keyState |= 0x10000;
                break;
            case 48:
                ScaledCanvas.keyState |= 0x1000;
                break;
            case 67:
                ScaledCanvas.keyState |= 0x100;
                break;
            case 68:
                ScaledCanvas.keyState |= 0x10;
                break;
            case 69:
                ScaledCanvas.keyState |= 1;
                break;
            case 70:
                ScaledCanvas.keyState |= 4;
                break;
            case 82:
                ScaledCanvas.keyState |= 0x40;
                break;
            case 83:
                ScaledCanvas.keyState |= 2;
                break;
            case 87:
                ScaledCanvas.keyState |= 0x20;
                break;
            case 88:
                ScaledCanvas.keyState |= 8;
                break;
            case 90:
                ScaledCanvas.keyState |= 0x80;
                break;
            case 4098:
                ScaledCanvas.keyState |= 0x8000;
                break;
        }
        // tick runs after every press, listed or not, with the new bit already set.
        tick();
        return true;
    }

    /**
     * Repeats and status changes are reported as consumed and otherwise ignored, so a held key
     * keeps its bit until keyUp.
     */
    public final boolean keyRepeat(int arg1, int arg2) {
        return true;
    }

    public final boolean keyStatus(int arg1, int arg2) {
        return true;
    }

    /**
     * Clears the bit that keyDown set for the same code; 4096, 4097 and unlisted keys leave
     * keyState unchanged.
     */
    public final boolean keyUp(int keyCode, final int time) {
        keyCode = Keypad.key(keyCode);
        switch (keyCode) {
            case 27:
                ScaledCanvas.keyState &= ~0x10000;
                break;
            case 48:
                ScaledCanvas.keyState &= ~0x1000;
                break;
            case 67:
                ScaledCanvas.keyState &= ~0x100;
                break;
            case 68:
                ScaledCanvas.keyState &= ~0x10;
                // This is the only release that calls tick, and only while cheatEnabled is set.
                if (ScaledCanvas.cheatEnabled) tick();
                break;
            case 69:
                ScaledCanvas.keyState &= ~1;
                break;
            case 70:
                ScaledCanvas.keyState &= ~4;
                break;
            case 82:
                ScaledCanvas.keyState &= ~0x40;
                break;
            case 83:
                ScaledCanvas.keyState &= ~2;
                break;
            case 87:
                ScaledCanvas.keyState &= ~0x20;
                break;
            case 88:
                ScaledCanvas.keyState &= ~8;
                break;
            case 90:
                ScaledCanvas.keyState &= ~0x80;
                break;
            case 4096:
            case 4097:
                return true;
            case 4098:
                ScaledCanvas.keyState &= ~0x8000;
                break;
        }
        return true;
    }
}
