/*
 * Runs the game on its own thread. Each pass replays a held key once its repeat time has passed,
 * calls GameScreen.update, repaints synchronously and then yields until about 33 ms have gone by.
 * Key and pointer events become bits in the shared static keyState, which game code reads with
 * isKeyHeld or consumeKey and clears with clearKeyBits. showNotify, hideNotify, resume and suspend
 * switch the paused flag. When GameScreen.update returns true, the loop ends and the MIDlet is
 * destroyed.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.ScaledCanvas;

public final class GameCanvas2 extends Canvas
    implements Runnable {

    public static MIDletMM midlet = null;
    public static GameCanvas2 instance;
    private static Thread gameThread;
    public static boolean paused;
    public static boolean inTransition = false;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Zero means no key is armed for repeat; otherwise it is the time in milliseconds at which
     * lastKey is pressed again by the loop.
     */
    private static long keyRepeatTime;
    /**
     * Set from the event thread and read by the game thread, hence volatile.
     */
    private static volatile boolean pauseUpdatePending;
    private static int lastKey;
    private static int pointerX;
    private static int pointerY;
    /**
     * One bit per input: digits '0' to '9' use bits 1 to 512, '#' is 1024, '*' is 2048, and device
     * key codes -1 to -7 use 4096 up to 0x40000.
     */
    private static int keyState;
    public static String version;
    public static String appName;
    public static boolean initialized;
    /**
     * Scores in descending order, paired by index with highScoreNames.
     */
    public static int highScores[] = {
        1000, 800, 700, 600, 500, 400, 300, 200, 100, 50
    };
    public static String highScoreNames[] = {
        "MAX", "MAT", "SHAUN", "MIKE", "LEE", "ROB", "SIMON", "ANDREEA", "LOREDANA", "MIHAI"
    };
    private static byte sortIndex0 = 0;
    private static byte sortIndex1 = 1;
    private static byte sortIndex2 = 2;
    private static byte sortIndex3 = 3;
    private static byte sortIndex4 = 4;
    private static byte sortIndex5 = 5;
    private static byte sortIndex6 = 6;
    private static byte sortIndex7 = 7;
    private static byte sortIndex8 = 8;
    private static byte sortIndex9 = 9;

    public final void resume() {
        activate();
    }

    public final void suspend() {
        deactivate();
    }

    public static void yieldAndCollect() {
        System.gc();
        Thread.yield();
    }

    protected final void showNotify() {
        clearInput();
        activate();
        super.showNotify();
    }

    protected final void hideNotify() {
        deactivate();
        try {
            Thread.sleep(100L);
        } catch (Exception _ex) {
        }
        super.hideNotify();
    }

    private void activate() {
        // Clearing input here drops keys still marked held from before the canvas was hidden.
        clearInput();
        System.gc();
        paused = false;
        Display.getDisplay(midlet).setCurrent(this);
    }

    private static void deactivate() {
        // The guard keeps a second deactivation from requesting another pause update.
        if(!paused) {
            paused = true;
            pauseUpdatePending = true;
            System.gc();
        }
    }

    public final void run() {
        try {
            do {
                // After a pause request, one more update runs before the loop starts idling.
                if(pauseUpdatePending) {
                    pauseUpdatePending = false;
                    if(GameScreen.update()) {
                        break;
                    }
                }
                // While paused the loop only yields. On screen 1 it applies state 9 on every pass.
                // inTransition stays set, so pointer presses are ignored afterwards.
                if(paused) {
                    inTransition = true;
                    if(Hud.currentScreenId == 1) {
                        GameScreen.setState((byte)9);
                        GameScreen.applyState();
                    }
                    clearInput();
                    Thread.yield();
                    continue;
                }
                long l = System.currentTimeMillis();
                synchronized(this) {
                    // Replaying lastKey through keyPressed re-arms the repeat 250 ms ahead,
                    // because keyRepeatTime is nonzero. A key pressed at t=0 repeats at 500 ms,
                    // then at 750 ms, 1000 ms and so on.
                    if(keyRepeatTime > 0L && l > keyRepeatTime) {
                        keyPressed(lastKey);
                    }
                }
                if(GameScreen.update()) {
                    break;
                }
                repaint();
                serviceRepaints();
                // Holds each frame to at least 33 ms, about 30 frames per second, by yielding
                // instead of sleeping.
                for(; System.currentTimeMillis() - l < 33L; Thread.yield());
            } while(true);
            // Reached only through a break, that is when an update reports the game is over.
            midlet.destroyApp(true);
        } catch(Exception exception) {
            System.out.println("---> Exception Caught:" + exception.getMessage());
            exception.printStackTrace();
        } catch(OutOfMemoryError outofmemoryerror) {
            System.out.println("---> OutOfMemory Caught:" + outofmemoryerror.getMessage());
            outofmemoryerror.printStackTrace();
        }
    }

    public final void requestRepaint() {
        // Setting forceRedraw before the synchronous repaint tells GameScreen.draw to repaint
        // fully.
        GameScreen.forceRedraw = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics screenGraphics) {
       GameScreen.draw(screenGraphics, screenWidth, screenHeight);

    }

    /**
     * Synchronized with the loop's repeat check, so a replayed press and a real one cannot
     * interleave their keyState and keyRepeatTime updates.
     */
    protected final synchronized void keyPressed(int keyCode) {
        int mask;
        if((mask = keyCodeToMask(keyCode)) != 0) {
            keyState |= mask;
        }
        // Track progress through the cheat key sequence
        if(GameScreen.cheatProgress >= GameScreen.cheatSequence.length || mask != GameScreen.cheatSequence[GameScreen.cheatProgress]) {
            GameScreen.cheatProgress = 0;
        } else if(++GameScreen.cheatProgress == GameScreen.cheatSequence.length) {
            GameScreen.cheatProgress = 0;
            GameScreen.cheatTimer = 90;
            GameScreen.cheatEnabled = !GameScreen.cheatEnabled;
        }
        // The two masks from key codes -6 and -7 never arm key repeat.
        if((mask != 0x20000) && (mask != 0x40000)) {
            lastKey = keyCode;
            // The first press waits 500 ms before repeating; later replays use 250 ms.
            if(keyRepeatTime == 0L) {
                keyRepeatTime = System.currentTimeMillis() + 500L;
            } else {
                keyRepeatTime = System.currentTimeMillis() + 250L;
            }
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int mask;
        clearKeyBits(mask = keyCodeToMask(keyCode));
        // Any release stops repeat, even one from a different key than lastKey.
        keyRepeatTime = 0L;
    }

    protected final void pointerPressed(int mx, int my) {
        if((paused) || (inTransition)) {
            return;
        }
        pointerX = mx;
        pointerY = my;
        int mask = pointerToKeyMask(pointerX, pointerY);
        // A tap that hits nothing gives mask 0, so keyState is unchanged.
        keyState |= mask;
    }

    /**
     * Hit testing goes in order: GameScreen.buttons, then buttonAt, then the board's areas, then
     * softKeyAt. The first match wins. The index found becomes the same bit as a key: 0 and 1
     * match key codes -7 and -6, 2 is -5, 3 and 4 are -3 and -4, 5 and 6 are -1 and -2, 7 is '#'
     * and 8 is '*'.
     */
    private static int pointerToKeyMask(int mx, int my) {
        int button = -1;

        if(GameScreen.buttons != null) {
            for(int i = 0; i < GameScreen.buttons.length; i++) {
                if((null != GameScreen.buttons[i]) && (GameScreen.buttons[i].contains(mx, my))) {
                    button = i;
                    break;
                }
            }

        }
        int index;
        if(button == -1) {
            button = GameScreen.buttonAt(mx, my);
        }
        Board screen;
        // Board areas are tested only while no state change is pending and the state is not 8.
        if((button == -1) && (GameScreen.currentScreen != null) && (GameScreen.currentState == GameScreen.nextState) && (GameScreen.currentState != 8)
                && ((screen = GameScreen.currentScreen) != null) && (screen.areas != null)) {
            // Tapping the selected area confirms it, tapping another one selects it
            for(index = 0; index < screen.areas.length; index++) {
                if((screen.areas[index] != null) && (screen.areas[index].contains(mx, my))) {
                    if(screen.selectedIndex == index) {
                        // In mode 2, tapping the already selected area gives no button at all.
                        if(GameScreen.currentScreen.mode != 2) {
                            button = 1;
                        }
                        break;
                    }
                    screen.selectedIndex = index;
                    // -2 matches no case, so a tap that only moves the selection returns 0.
                    button = -2;
                    break;
                }
            }
        }
        if(button == -1) {
            button = GameScreen.softKeyAt(my);
        }
        index = 0;
        switch(button) {
            case 0:
                index = 0x40000;
                break;

            case 1:
                index = 0x20000;
                break;

            case 2:
                index = 0x10000;
                break;

            case 3:
                index = 0x4000;
                break;

            case 4:
                index = 0x8000;
                break;

            case 5:
                index = 4096;
                break;

            case 6:
                index = 8192;
                break;

            case 7:
                index = 1024;
                break;

            case 8:
                index = 2048;
                break;
        }
        return index;
    }

    protected final void pointerDragged(int mx, int my) {
        if((paused) || (inTransition)) {
            return;
        } else {
            pointerX = mx;
            pointerY = my;
            return;
        }
    }

    protected final void pointerReleased(int mx, int my) {
        if(paused) {
            return;
        }
        if(inTransition) {
            // During a transition, a release sets the '5' bit.
            keyState |= 0x20;
            return;
        }
        pointerX = mx;
        pointerY = my;
        int mask = pointerToKeyMask(pointerX, pointerY);
        // In states 11 and 12, a release clears the bit its tap set, so the button counts as held
        // only while touched. In other states the bit stays until game code consumes it.
        if((GameScreen.currentState == 11) || (GameScreen.currentState == 12)) {
            keyState &= ~mask;
        }
    }

    private static int keyCodeToMask(int keyCode) {
        switch(keyCode) {
            case -1:
                return 4096;

            case -2:
                return 8192;

            case -3:
                return 16384;

            case -4:
                return 32768;

            case -5:
                return 65536;

            case -6:
                return 131072;

            case -7:
                return 262144;

            case 48: // '0'
                return 1;

            case 49: // '1'
                return 2;

            case 50: // '2'
                return 4;

            case 51: // '3'
                return 8;

            case 52: // '4'
                return 16;

            case 53: // '5'
                return 32;

            case 54: // '6'
                return 64;

            case 55: // '7'
                return 128;

            case 56: // '8'
                return 256;

            case 57: // '9'
                return 512;

            case 35: // '#'
                return 1024;

            case 42: // '*'
                return 2048;


        }
        return 0;
    }

    public static int getKeyState() {
        return keyState;
    }

    public static void clearInput() {
        keyState = 0;
        keyRepeatTime = 0L;
    }

    public static void clearKeyBits(int mask) {
        keyState &= ~mask;
    }

    public static boolean isKeyHeld(int mask) {
        if((keyState & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Testing and clearing together make one press act only once.
     */
    public static boolean consumeKey(int mask) {
        if(isKeyHeld(mask)) {
            clearKeyBits(mask);
            return true;
        } else {
            return false;
        }
    }

    public static void setSpecialKeys(int keys) {
        // The argument is not read; the fire bit 0x10000 and the '5' bit 0x20 are always set.
        keyState |= 0x10000 | 0x20;
    }

    static {
        Runtime.getRuntime().freeMemory();
    }

    public GameCanvas2(MIDletMM midletmm) {
        midlet = midletmm;
        instance = this;
        setFullScreenMode(true);
        // Logical play area is 240x298, while the scaler is set up for a 240x320 screen.
        screenWidth = 240;
        screenHeight = 298;
        ScaledCanvas.updateScale(240, 320);
        Display display = Display.getDisplay(midlet);
        version = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        // GameScreen is initialised before the threads start, so the first update sees a ready
        // screen.
        GameScreen.init();
        Random random = new Random(System.currentTimeMillis());
        gameThread = new Thread(this);
        gameThread.start();
        // A second thread runs an Updater given this canvas, alongside the game loop.
        Thread thread = new Thread(new Updater(this));
        thread.start();
    }
}
