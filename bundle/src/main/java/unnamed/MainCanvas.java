/*
 * Holds the one canvas and its static state. Key presses arrive on the UI thread in keyPressed and
 * are queued under the class lock; processInput later drains the queue and hands each code to
 * currentScreen. paint draws whatever currentScreen is, and redraw repaints and waits for the
 * paint to finish. setScreen keeps MainCanvas.currentScreen and Screen.current equal.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one canvas: draws the current screen and queues key presses until the tick hands
 * them on (processInput). shownCount is above 0 while the canvas is on the display.
 */
public final class MainCanvas extends Canvas {
    public static MainCanvas instance = null;
    public static Screen currentScreen = null;
    public static int shownCount = 0;
    public static boolean frozen = false;
    public static int width = 240;
    public static int height = 320;

    /**
     * Holds at most 32 unread presses; keyPressed drops any further ones until processInput
     * empties it.
     */
    private static int[] keys = new int[32];
    private static int keyCount = 0;

    MainCanvas() {
        this.setFullScreenMode(true);
    }

    public static void setScreen(Screen screen) {
        currentScreen = screen;
        Screen.current = screen;
    }

    public static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public static void redraw() {
        if (instance != null) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    public static synchronized void clearKeys() {
        keyCount = 0;
    }

    public static void processInput() {
        int[] pressed;
        synchronized (MainCanvas.class) {
            pressed = new int[keyCount];
            // The copy is taken and the count reset under the lock, so keyPressed can keep queuing
            // while handlers run outside it. currentScreen is read for each key, so a handler that
            // switches screen sends the rest of the batch to the new one.
            System.arraycopy(keys, 0, pressed, 0, keyCount);
            keyCount = 0;
        }

        for (int i = 0; i < pressed.length; ++i) {
            if (currentScreen != null) {
                currentScreen.keyPressed(pressed[i]);
            }
        }
    }

    public static void onResume() {
        // Presses queued while the app was away are discarded before the repaint.
        clearKeys();
        redraw();
    }

    protected void keyPressed(int keyCode) {
        synchronized (MainCanvas.class) {
            if (keyCount < keys.length) {
                keys[keyCount++] = keyCode;
            }
        }
    }

    protected void paint(Graphics g) {
        // Read once into a local, so a setScreen on another thread cannot change it between the
        // null check and the call.
        Screen screen = currentScreen;
        if (screen != null) {
            screen.paint(g);
        }
    }

    /** Shown again: the music of the screen showing starts anew (GameApp2.restartMusic). */
    protected void showNotify() {
        ++shownCount;
        Application2.instance.restartMusic();
    }

    protected void hideNotify() {
        --shownCount;
    }
}
