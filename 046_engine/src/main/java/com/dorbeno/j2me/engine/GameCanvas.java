/*
 * Runs the game on a full-screen canvas: a loop thread drives Engine frame by frame, painting is
 * handed to Engine.paint, and key and pointer events become bits in a shared action mask. The
 * constructor fixes a 240x320 screen, initialises Engine, then starts the loop thread and a
 * ScreenMonitor thread. Each loop pass calls Engine.update, repaints synchronously and holds the
 * frame to at least 33 ms, and a true result from update destroys the MIDlet. Event callbacks set
 * bits under the class lock, and game code reads them with isKeyDown or consumeKey. handleKey
 * reuses the character group left by the last mapped key to do multi-tap text entry into a char
 * array.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import unnamed.CanvasListener;

public final class GameCanvas extends Canvas implements CanvasListener, Runnable
{
    public static MIDletMM midlet = null;
    /**
     * Set by the constructor, so it refers to the last canvas created.
     */
    public static GameCanvas instance;
    public static boolean paused;

    public static int screenWidth;
    public static int screenHeight;

    public static int centerX;
    public static int centerY;

    /**
     * One bit per action. Writes happen inside the GameCanvas.class lock, either in a synchronized
     * block or in a static synchronized method, while reads are plain field reads.
     */
    private static int keyMask;
    /**
     * Set on each press to now plus 500 ms, or plus 250 ms if it was already non-zero, and zeroed
     * on release and in clearKeys.
     */
    private static long keyHoldTime;
    private static long lastKeyTime;
    /**
     * Row of keyChars chosen by the last mapKey call, or -1 when that key has no character group.
     */
    private static byte keyIndex;
    private static byte lastKey;
    /**
     * Cursor into the text buffer that handleKey edits; -1 means no character has been entered
     * yet.
     */
    public static byte charIndex;
    public static int counter = 0;

    private static final byte group0 = 0;
    private static final byte group1 = 1;
    private static final byte group2 = 2;
    private static final byte group3 = 3;
    private static final byte group4 = 4;
    private static final byte group5 = 5;
    private static final byte group6 = 6;
    private static final byte group7 = 7;
    private static final byte group8 = 8;
    private static final byte group9 = 9;
    private static final byte group10 = 10;
    private static final byte group11 = 11;
    private static final byte group12 = 12;
    private static final byte group13 = 13;
    private static final byte group14 = 14;

    /**
     * Row n is the cycle of characters for group n. For example, group 1 cycles E, R, 1 and back
     * to E.
     */
    private static char[][] keyChars = new char[][] {
            {'Q', 'W'},
            {'E', 'R', '1'},
            {'T', 'Y', '2'},
            {'U', 'I', '3'},
            {'O', 'P'},
            {'A', 'S'},
            {'D', 'F', '4'},
            {'G', 'H', '5'},
            {'J', 'K', '6'},
            {'L'},
            {'Z'},
            {'X', 'C', '7'},
            {'V', 'B', '8'},
            {'N', 'M', '9'},
            {' ', '0'}
    };

    public static String appVersion;
    public static String label;
    public static boolean debugFlag;

    static {
        Runtime.getRuntime().freeMemory();
    }

    private static Thread gameThread;

    public GameCanvas(MIDletMM model) {
        midlet = model;
        instance = this;
        setFullScreenMode(true);
        // The size is fixed rather than queried, so centerX becomes 120 and centerY becomes 160.
        screenWidth = 240;
        screenHeight = 320;
        Display.getDisplay(model);
        // Read from the application descriptor; null if the attribute is absent.
        appVersion = midlet.getAppProperty("MIDlet-Version");
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        Engine.init();
        new Random(System.currentTimeMillis());
        // Started only after Engine.init, so the first Engine.update sees an initialised engine.
        gameThread = new Thread(this);
        gameThread.start();
        Thread screenMonitor = new Thread(new ScreenMonitor(this));
        screenMonitor.start();
    }

    public final void reset() {
        System.gc();
        paused = false;
    }

    public final void pause() {
        pauseGame();
    }

    public static void yieldToGc() {
        System.gc();
        Thread.yield();
    }

    protected final void showNotify() {
        clearKeys();
        System.gc();
        paused = false;
        super.showNotify();
    }

    protected final void hideNotify() {
        // Only state 5 is paused on hide; pauseGame then also saves the sub-state.
        if (Engine.state == 5) {
            pauseGame();
        }
        try {
            Thread.sleep(100L);
        } catch (Exception ignored) {
        }
        super.hideNotify();
    }

    /**
     * Marks the game paused, saves Engine.subState into Game.savedSubState while in state 5, and
     * runs one extra Engine.update.
     */
    private static void pauseGame() {
        paused = true;
        if (Engine.state == 5) {
            Game.savedSubState = Engine.subState;
        }
        Engine.update();
        System.gc();
    }

    public final void run() {
        try {
            while (true) {
                while (true) {
                    // Runs once per pause, because it clears paused itself. In mode 1 with a game
                    // in progress it switches Engine to state 6, and it drops keys pressed before
                    // the pause.
                    while (paused) {
                        if (Game.mode == 1 && Game.inProgress) {
                            Engine.setState((byte) 6);
                            Engine.initState();
                        }
                        clearKeys();
                        paused = false;
                    }
                    long startTime = System.currentTimeMillis();
                    // A true result is the only way the loop returns normally, and it destroys the
                    // MIDlet first.
                    if (Engine.update()) {
                        midlet.destroyApp(true);
                        return;
                    }
                    repaint();
                    // Blocks until paint has run, so the frame time below includes drawing.
                    serviceRepaints();
                    try {
                        // Sleep, then spin to 33 ms. At 5 ms of work the sleep reaches about 25 ms
                        // and yields fill the last 8 ms; at 40 ms of work the frame ends near 60
                        // ms with no yielding.
                        Thread.sleep(20L);
                    } catch (Exception ignored) {
                    }
                    // hold each frame to at least 33 ms
                    while (System.currentTimeMillis() - startTime < 33L) {
                        Thread.yield();
                    }
                    // a frame stalled for over 3 s pauses the game unless that was allowed
                    if (!Engine.slowFrameAllowed && System.currentTimeMillis() - startTime > 3000L) {
                        pauseGame();
                    }
                    // Cleared every frame, so it must be set again for each frame allowed to run
                    // slow.
                    Engine.slowFrameAllowed = false;
                }
            }
        } catch (Exception ex) {
            System.out.println("---> Exception Caught:" + ex.getMessage());
            ex.printStackTrace();
        } catch (OutOfMemoryError err) {
            System.out.println("---> OutOfMemory Caught:" + err.getMessage());
            err.printStackTrace();
        }
    }

    public final void redraw() {
        // Set before repainting so the coming paint redraws the whole screen.
        Engine.fullRepaint = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics gfx) {
        Engine.paint(gfx, screenWidth, screenHeight);
    }

    protected final void keyPressed(int keyCode) {
        int mappedKey;
        // Key codes that map to 0 leave the mask unchanged.
        if ((mappedKey = mapKey(keyCode)) != 0) {
            synchronized (GameCanvas.class) {
                keyMask |= mappedKey;
            }
        }
        if (!Settings.keyRepeatDisabled) {
            // The first press of a hold gets 500 ms, and a further press before release gets 250
            // ms.
            if (keyHoldTime == 0L) {
                keyHoldTime = System.currentTimeMillis() + 500L;
            } else {
                keyHoldTime = System.currentTimeMillis() + 250L;
            }
        }
        try {
            Thread.sleep(10L);
        } catch (Exception ignored) {
        }
    }

    protected final void keyReleased(int keyCode) {
        int mappedKey;
        // mapKey also runs on release, so keyIndex is set again to the released key's group. An
        // unmapped code clears nothing, since ~0 keeps every bit.
        releaseKey(mappedKey = mapKey(keyCode));
        keyHoldTime = 0L;
    }

    protected final void pointerPressed(int x, int y) {
        int key = 0;
        // The bottom-left corner sets bit 17 and the bottom-right sets bit 18, with all bounds
        // exclusive. pointerReleased does not clear these bits, so consumeKey, releaseKey or
        // clearKeys must.
        if (x > 0 && x < 60 && y > 285 && y < 320) {
            key = 131072;
        }
        if (x > 180 && x < 240 && y > 285 && y < 320) {
            key = 262144;
        }
        synchronized (GameCanvas.class) {
            keyMask |= key;
        }
    }

    protected final void pointerReleased(int x, int y) {
    }

    // Maps a key code to its action bit and sets the character group used for text entry.
    private static int mapKey(int keyCode) {
        // Reset first, so codes without a group leave -1 for handleKey. Positive codes are
        // character codes: 48 to 57 are '0' to '9', 97 to 122 are 'a' to 'z', 35 is '#' and 42 is
        // '*'.
        keyIndex = -1;
        switch (keyCode) {
            case -8: {
                keyIndex = group9;
                return 524288;
            }
            case -4:
            case 35: {
                return 1024;
            }
            case -3:
            case 42: {
                return 2048;
            }
            case -2: {
                return 8192;
            }
            case -1: {
                return 4096;
            }
            case 13:
            case 46: {
                return 65536;
            }
            case 48:
            case 32: {
                keyIndex = group14;
                return 1;
            }
            // Several groups share action bit 2; for example 'a' and 'l' both return 2 but choose
            // groups 5 and 9.
            case 97:
            case 115: {
                keyIndex = group5;
                return 2;
            }
            case 49:
            case 101:
            case 114: {
                keyIndex = group1;
                return 2;
            }
            case 108: {
                keyIndex = group9;
                return 2;
            }
            case 50:
            case 116:
            case 121: {
                keyIndex = group2;
                return 4;
            }
            case 106:
            case 107:
            case 54: {
                keyIndex = group8;
                return 64;
            }
            case -10:
            case 103:
            case 104:
            case 53: {
                keyIndex = group7;
                return 32;
            }
            case 111:
            case 112: {
                keyIndex = group4;
                return 2;
            }
            case 113:
            case 119: {
                // Group 0 is the row holding Q and W.
                keyIndex = 0;
                return 2;
            }
            case 51:
            case 105:
            case 117: {
                keyIndex = group3;
                return 8;
            }
            case 52:
            case 100:
            case 102: {
                keyIndex = group6;
                return 16;
            }
            case 55:
            case 99:
            case 120: {
                keyIndex = group11;
                return 128;
            }
            case 56:
            case 98:
            case 118: {
                keyIndex = group12;
                return 256;
            }
            case 57:
            case 109:
            case 110: {
                keyIndex = group13;
                return 512;
            }
            case 44: // Comma
            case 122: {
                keyIndex = group10;
                return 2;
            }
        }
        return 0;
    }

    /**
     * Returns the whole mask, and callers test bits with the same constants mapKey returns.
     */
    public static int getKeyMask() {
        return keyMask;
    }

    public static synchronized void clearKeys() {
        keyMask = 0;
        keyIndex = -1;
        keyHoldTime = 0L;
    }

    public static synchronized void releaseKey(int key) {
        keyMask &= ~key;
    }

    public static boolean isKeyDown(int key) {
        return (keyMask & key) != 0;
    }

    public static boolean anyKeyDown() {
        return keyMask != 0;
    }

    /**
     * Clears the bit it reports, so repeated calls see one press only once.
     */
    public static boolean consumeKey(int key) {
        if (isKeyDown(key)) {
            releaseKey(key);
            return true;
        } else {
            return false;
        }
    }

    public static void resetCursor() {
        // -1 makes the next handleKey call advance the cursor to index 0.
        charIndex = -1;
        lastKey = -1;

    }

    // Multi-tap text entry: repeated presses of the same key within a second cycle
    // the character at the cursor through that key's group, another key advances the cursor.
    public static void handleKey(char[] textInput) {
        // After more than a second without input, the same key again moves on to a new character.
        if (System.currentTimeMillis() > lastKeyTime + 1000L) {
            lastKey = -1;
        }

        // Stops once the cursor has passed the end of the buffer.
        if (charIndex >= textInput.length) {
            return;
        }

        // A different key advances the cursor, except in the last slot, which is overwritten
        // instead. Trace with three blanks and cursor -1: 'e' moves to 0 and writes E, a second
        // 'e' within a second gives R, then 1, then wraps to E.
        if (lastKey != keyIndex && charIndex < textInput.length - 1) {
            charIndex++;
        }

        if (charIndex >= 0) {
            byte wordPos = charIndex;
            char word = textInput[charIndex];

            if (keyIndex != -1) {
                int i = 0;

                while (true) {
                    // Looks up the current character in the group; if it is not there, the group's
                    // first character is used.
                    if (i < keyChars[keyIndex].length) {
                        if (word == keyChars[keyIndex][i]) {
                            ++i;
                            if (i >= keyChars[keyIndex].length) {
                                i = 0;
                            }

                            word = keyChars[keyIndex][i];
                            break;
                        }

                        ++i;
                        continue;
                    }

                    word = keyChars[keyIndex][0];
                    break;
                }
            } else {
                // A key without a group writes the char 0 at the cursor.
                word = 0;
            }

            textInput[wordPos] = word;
            lastKey = keyIndex;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets bits as a physical press would, without touching keyHoldTime or keyIndex.
     */
    public static synchronized void pressKey(int key) {
        keyMask |= key;
    }
}
