/*
 * A full-screen canvas fixed at 240x320 that runs the game: the constructor starts the loading,
 * then starts this class's run loop and a separate GameLoop thread. Each frame in run calls
 * PokerGame.updateGame, repaints synchronously and holds the frame to about 30 per second, and a
 * true result from updateGame ends the loop and the MIDlet. showNotify and hideNotify drive a
 * pause and restore cycle that stops and restarts sounds. Key events are turned into a bit mask in
 * keyState, which game code reads through getKeys, isKeyDown and isKeyPressed.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.ScreenUtil;

/**
 * Core game canvas and entry point.
 * Manages the device display surface, input handling, game loop, and audio lifecycle.
 */
public final class Device extends Canvas implements Runnable {

    public static boolean paused;
    /**
     * Volatile because it is written by pauseGame, which can run on the UI event thread through
     * hideNotify, and read by the run thread. When it is set, run makes one extra updateGame call
     * before anything else.
     */
    private static volatile boolean pauseUpdatePending;

    public static boolean wasPaused = false;

    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Device canvas;
    private static Thread gameThread;
    /**
     * Reference to the MIDlet
     */
    public static MIDletMM midlet = null;

    public static String appVersion;

    private static boolean initialized = false;

    public static String lastText;

    /** The operator's "more games" entry is shown (JAD Operator-Mode 1 or 2) and its URL. */
    public static boolean operatorMenu;
    public static String operatorUrl;

    /** hidden: the canvas is not shown; silenced: no music; redraw/stateChanged: repaint all. */
    public static boolean hidden;
    public static boolean silenced;
    public static boolean redraw;
    public static boolean stateChanged;

    /** Table layout: bottom of the status line, message panel x, last text row. */
    public static int statusY = 320;
    public static int panelX = 120;
    public static int lastRow = 320;

    public static boolean hasFocus;

    static {
        Runtime.getRuntime().freeMemory();
    }


    /**
     * PokerGame.startLoading runs before either thread starts, so the first frame finds loading
     * already begun.
     */
    public Device(MIDletMM midlet) {
        this.midlet = midlet;
        canvas = this;

        setFullScreenMode(true);

        // Set screen dimensions
        screenWidth = 240;
        screenHeight = 320;

        ScreenUtil.setSize(screenWidth, screenHeight);

        Display.getDisplay(this.midlet);

        String _appVersion = midlet.getAppProperty("MIDlet-Version");

        appVersion = _appVersion;

        // With the fixed 240x320 size this gives a centre of (120, 160).
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        PokerGame.startLoading();

        Random rand = new Random(System.currentTimeMillis());

        // Main game thread
        gameThread = new Thread(this);
        gameThread.start();

        // Start the GameLoop thread
        GameLoop loop = new GameLoop(this);
        Thread loopThread = new Thread(loop);
        loopThread.start();
    }

    /**
     * Resume the game
     */
    public final void resume() {
        restore();
        // Here, not in restore: showNotify runs restore before MicroEmulator makes the canvas
        // current, and a second setCurrent there would hide (pause) and show it again.
        if (Display.getDisplay(midlet).getCurrent() != this) Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Pause the game
     */
    public final void pause() {
        // Same path as hideNotify, without marking the canvas hidden.
        pauseGame();
    }

    /**
     * Collect garbage
     */
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * Clearing keys first drops any key that was still held when the canvas was hidden, so it
     * cannot fire on return.
     */
    protected final void showNotify() {
        clearKeys();

        restore();
        hidden = false;

        super.showNotify();
    }

    protected final void hideNotify() {
        hidden = true;
        // Pauses before the 100 ms sleep, so the flags are set before the system finishes hiding
        // the canvas.
        pauseGame();

        try {
            Thread.sleep(100);
        } catch (Exception exa) {
        }

        super.hideNotify();
    }

    /**
     * The first call only sets initialized; each later call resumes music, reloads sounds and
     * restarts the pending sound. Every call then clears keys and the paused flag.
     */
    private void restore() {
        if (initialized) {
            SoundFx.resumeMusic();
            SoundFx.loadSounds();
            SoundFx.startSound(SoundFx.pendingSound);
        }

        clearKeys();

        initialized = true;

        System.gc();

        paused = false;
    }

    /**
     * The paused guard makes repeated calls harmless: sounds are stopped and a pending update is
     * flagged only once per pause.
     */
    private static void pauseGame() {
        if (!paused) {
            paused = true;

            SoundFx.resumeMusic();
            SoundFx.stopSound(SoundFx.pendingSound);

            pauseUpdatePending = true;

            System.gc();
        }
    }

    public final void run() {
        try {
            while (true) {
                if (pauseUpdatePending) {
                    pauseUpdatePending = false;
                    if (PokerGame.updateGame() == true) {
                        break;
                    }
                }
                // Because restore clears paused, this branch runs once per pause and the next pass
                // goes back to normal frames; while on screen state 1, the game is first sent to
                // state 9.
                if (paused) {
                    wasPaused = true;
                    if (GameController.screenState == 1) {
                        PokerGame.requestState((byte) 9);
                        PokerGame.applyState();
                    }
                    clearKeys();
                    Thread.yield();
                    this.restore();
                    continue;
                }

                long nowFrameStartMs = System.currentTimeMillis();

                // A true result ends the game loop
                if (PokerGame.updateGame() == true) {
                    break;
                }

                repaint();
                serviceRepaints();

                // Hold each frame for at least 33 ms
                while ((System.currentTimeMillis() - nowFrameStartMs < 1000L / 30)) {
                    Thread.yield();

                }

                // A frame that took longer than 3 seconds pauses the game
                if (!skipSlowFrame) {
                    if (System.currentTimeMillis() - nowFrameStartMs > 3000L) {
                        pauseGame();
                    }
                }

                skipSlowFrame = false;
            }

            // Reached only when updateGame returns true. The sounds are closed and released before
            // the MIDlet is destroyed.
            SoundFx.menuMusic.close();
            SoundFx.winSound.close();
            SoundFx.loseSound.close();
            SoundFx.soundSelectSound.close();
            SoundFx.menuMusic = null;
            SoundFx.winSound = null;
            SoundFx.loseSound = null;
            SoundFx.soundSelectSound = null;

            midlet.destroyApp(true);
        } catch (Exception e) {
            System.out.println("---> Exception Caught:" + e.getMessage());
            e.printStackTrace();
        } catch (OutOfMemoryError oome) {
            System.out.println("---> OutOfMemory Caught:" + oome.getMessage());
            oome.printStackTrace();
        }
    }

    /**
     * Sets the loading flag and paints at once, without waiting for the next frame.
     */
    public final void requestRepaint() {
        PokerGame.loading = true;

        repaint();
        serviceRepaints();
    }

    /**
     * Painting
     */
    public final void paint(Graphics graphics) {
        // Draw the entire game
        PokerGame.paint(graphics, screenWidth, screenHeight);
    }

    /**
     * keyState holds one bit for each key that is down. holdingKeyTimeMs is 0 when no key is held,
     * and otherwise a time in the future.
     */
    private static int keyState;
    private static long holdingKeyTimeMs;

    protected final void keyPressed(int keyCode) {
        int key = mapKeyCode(keyCode);
        if (key != 0) keyState |= key;

        // Track the cheat key sequence; a wrong key restarts it
        if (PokerGame.pendingCount < PokerGame.entryData.length
                && key == PokerGame.entryData[PokerGame.pendingCount]) {
            PokerGame.pendingCount++;
            if (PokerGame.pendingCount == PokerGame.entryData.length) {
                PokerGame.pendingCount = 0;

                PokerGame.cheatNoticeTicks = 90;
                PokerGame.cheatsEnabled = !PokerGame.cheatsEnabled;
            }
        } else {
            PokerGame.pendingCount = 0;
        }

        // Give a delay if holding a key; soft keys have none
        if (key == 131072 || key == 262144) return;

        // The first press sets a mark 500 ms ahead; a press while the mark is still nonzero sets
        // it 250 ms ahead. keyReleased and clearKeys reset it to 0.
        if (holdingKeyTimeMs == 0) holdingKeyTimeMs = System.currentTimeMillis() + 500;
        else holdingKeyTimeMs = System.currentTimeMillis() + 250;
    }

    /**
     * Handle key events
     */
    protected final void keyReleased(int keyCode) {
        int key = mapKeyCode(keyCode);

        // Clear the key
        releaseKey(key);

        holdingKeyTimeMs = 0;
    }

    /**
     * Digits map to bits 0 to 9 (KEY_NUM5 gives 32), pound to bit 10, star to bit 11, and codes -1
     * to -7 to bits 12 to 18. Any other code gives 0 and sets no bit.
     */
    private static int mapKeyCode(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 1 << (keyCode - Canvas.KEY_NUM0);
        } else if (keyCode == Canvas.KEY_POUND) {
            return 1024;
        } else if (keyCode == Canvas.KEY_STAR) {
            return 2048;
        } else if (keyCode == -1) {
            return 4096;
        } else if (keyCode == -2) {
            return 8192;
        } else if (keyCode == -3) {
            return 16384;
        } else if (keyCode == -4) {
            return 32768;
        } else if (keyCode == -5) {        // Middle
            return 65536;
        } else if (keyCode == -6) {        // Left Key
            return 131072;
        } else if (keyCode == -7) {        // Right Key
            return 262144;
        }
        return 0;
    }

    public static int getKeys() {
        return keyState;
    }

    public static void clearKeys() {
        keyState = 0;
        holdingKeyTimeMs = 0;
    }

    public static void releaseKey(int key) {
        keyState &= ~key;
    }

    public static boolean isKeyDown(int key) {
        return (keyState & key) != 0;
    }

    /**
     * Consumes the key bit, so one press is reported only once; the bit is set again only by
     * another keyPressed.
     */
    public static boolean isKeyPressed(int key) {
        if (!isKeyDown(key)) return false;
        releaseKey(key);
        return true;
    }

    public static boolean skipSlowFrame = false;

    /**
     * Ignores its argument: 0x10020 is 65536 | 32, so it sets both the middle key bit and the
     * digit 5 bit.
     */
    public static void pressSoftKeys(int keyCode) {
        keyState |= 0x10020;
    }

    /**
     * Ten scores in descending order, paired by index with highScoreNames.
     */
    public static int[] highScores = {1000, 800, 700, 600, 500, 400, 300, 200, 100, 50};
    public static String[] highScoreNames = {"OTTO", "IVAN", "KARL", "NINA", "PAUL", "RUTH", "TINA", "VERA", "WANDA", "YURI"};

    private static byte valueZero = 0;
    private static byte valueOne = 1;
    private static byte valueTwo = 2;
    private static byte valueThree = 3;
    private static byte valueFour = 4;
    private static byte valueFive = 5;
    private static byte valueSix = 6;
    private static byte valueSeven = 7;
    private static byte valueEight = 8;
    private static byte valueNine = 9;

    /**
     * Row n holds the characters for digit key n, and each row ends with the digit itself.
     */
    private static final char[][] key = {
            {' ', '0'},
            {'-', '.', '?', '!', '[', ']', '1'},
            {'A', 'B', 'C', '2'},
            {'D', 'E', 'F', '3'},
            {'G', 'H', 'I', '4'},
            {'J', 'K', 'L', '5'},
            {'M', 'N', 'O', '6'},
            {'P', 'Q', 'R', 'S', '7'},
            {'T', 'U', 'V', '8'},
            {'W', 'X', 'Y', 'Z', '9'}
    };

    /**
     * Three rows of ten characters in QWERTY order, with the rest filled by '<', '>' and spaces.
     */
    private static final char[][] key_standard = {

            {'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P'},
            {'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', ' '},
            {'Z', 'X', 'C', 'V', 'B', 'N', 'M', '<', '>', ' '},

    };

}
