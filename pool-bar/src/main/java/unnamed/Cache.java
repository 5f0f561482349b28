package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet base: owns the display and the main loop thread, which runs initGame once and then
 * tick every frame, and keeps the frame timing the screens read.
 */
public abstract class Cache extends MIDlet implements Runnable {
    public static Cache instance;
    public static Display display;

    /** Frame time in ms (clamped to 10..100). */
    public static int frameTime = 20;
    public static int frameDelta = 20;
    public static int timeStep = 20;
    /** Frame time in seconds, 16.16 fixed point (the bar walk and marker pulse read it so). */
    public static int frameTicks = 1310;
    /** Frame time in seconds, 16.16 fixed point. */
    public static int gravity = 1310;
    public static int scale = 1310;

    public static boolean loading = false;
    public static boolean showing = false;
    public static boolean handled = false;
    public static boolean busy = false;
    public static boolean locked = false;
    public static boolean inputReady = false;

    public static int bootStage = 0;

    public long startTime;
    public boolean initialized = false;
    public boolean paused = false;
    private boolean running = false;

    public Cache() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public abstract void initGame();

    public abstract void tick();

    public abstract void pauseAudio();

    public abstract void restoreAudio();

    protected final void startMainLoop() {
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        loading = true;
        initGame();
        loading = false;
        initialized = true;
        inputReady = true;
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int delta = (int)(now - last);
            last = now;
            delta = delta < 10 ? 10 : (delta > 100 ? 100 : delta);
            frameTime = delta;
            frameDelta = delta;
            timeStep = delta;
            frameTicks = (delta << 16) / 1000;
            gravity = (delta << 16) / 1000;
            scale = gravity;
            BaseCanvas.processEvents();
            tick();
            try {
                Thread.sleep(20);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops on a start-up failure; the code tells what failed (1 menus, 2 memory or sound, 3
     * screens).
     */
    public final void abort(int code) {
        System.out.println("Error " + code);
        pause();
    }

    public void destroyApp(boolean unconditional) {
        running = false;
    }

    /**
     * Leaves the application.
     */
    public static void pause() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Screens are torn down and loaded between these two calls; nothing is painted meanwhile.
     */
    public static void beginTransition() {
        busy = true;
    }

    public static void endTransition() {
        busy = false;
    }

    public static void initialize() {
        System.gc();
    }

    public static void enable() {
        inputReady = true;
    }

    public static void clear() {
        System.gc();
    }

    public static void freeMemory() {
        System.gc();
    }

    /**
     * The number as text, padded on the left with pad to at least length characters.
     */
    public static String padLeft(int value, int length, char pad) {
        String s = "" + value;
        while (s.length() < length) {
            s = pad + s;
        }
        return s;
    }
}
