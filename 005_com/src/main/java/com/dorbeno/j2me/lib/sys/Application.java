/*
 * Base MIDlet for a timer-driven game loop, with init, update, idle, handleInput and onPause
 * supplied by subclasses. The constructor records the singleton instance and its Display.
 * startThread runs run on a new thread, which calls init, resets keys and schedules a TickTask
 * every 20 ms. Each tick checks the static paused flag and GameScreen visibility, measures a
 * clamped frame time into frameDelta and frameScale, calls update, then ends and repaints the
 * frame. Static helpers load resources, pace loops, set a one-time theme colour, and pause or shut
 * down the app.
 */
package com.dorbeno.j2me.lib.sys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GameView;
import unnamed.PlatformInfo;

public abstract class Application extends MIDlet implements Runnable {

    public static Application instance = null;
    public static Display display = null;
    public static boolean started = false;
    public static boolean paused = false;
    public static boolean resetTimer = false;
    public static boolean locked = false;
    public static long initialMemory = Runtime.getRuntime().freeMemory();
    private static int theme = 0;
    public static long frameTime = 0L;
    /**
     * Time of the last counted tick; it is kept current while paused or on resetTimer, so a long
     * gap is never measured as one frame.
     */
    private static long prevTickTime = System.currentTimeMillis();
    public static int frameDelta = 20;
    /**
     * frameDelta times 66; both are forced to 0 while GameScreen.paused is set.
     */
    public static int frameScale = 0;
    private Timer timer;

    public Application() {
        this.timer = new Timer();
        instance = this;
        display = Display.getDisplay((MIDlet) instance);
        reportMemory();
    }

    public abstract void init();

    public abstract void update();

    public abstract void idle();

    public abstract void handleInput();

    public abstract void onPause();

    protected final void startThread() {
        try {
            final Thread thread = new Thread(this);
            thread.start();
        } catch (Error error) {
            // If the thread can't be created (an Error), the app shuts down.
            shutdown();
        }
    }

    public final void run() {
        init();
        GameScreen.resetKeys();
        started = true;
        prevTickTime = System.currentTimeMillis();
        this.timer.schedule(new TickTask(this), 0L, 20L);
    }

    public final void tick() {
        // When paused but visible, input is still handled, yet nothing else in the frame runs.
        if (GameScreen.visibilityCount > 0 && paused) {
            handleInput();
        }
        if (paused) {
            prevTickTime = System.currentTimeMillis();
            return;
        }
        // When nothing is visible, idle runs instead of update and prevTickTime is left unchanged.
        if (GameScreen.visibilityCount == 0) {
            idle();
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // pauseGame sets this flag so that the next frame measures from now; the delta is then 0
        // and clamps up to 10.
        if (resetTimer) {
            resetTimer = false;
            prevTickTime = currentTimeMillis;
        }
        frameDelta = (int) (currentTimeMillis - prevTickTime);
        prevTickTime = currentTimeMillis;
        // keep the frame time between 10 and 100 ms
        frameDelta = ((frameDelta < 10) ? 10 : ((frameDelta > 100) ? 100 : frameDelta));
        // For example, 250 ms since the last tick clamps to 100, giving a frameScale of 6600; 5 ms
        // becomes 10 and 660.
        frameScale = frameDelta * 66;
        if (GameScreen.paused) {
            frameDelta = 0;
            frameScale = 0;
        }
        PlatformInfo.refresh();
        GameScreen.saveKeyState();
        try {
            // Exceptions from update are printed rather than thrown out of the timer task, so
            // later ticks still run.
            update();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        GameScreen.endFrame();
        GameScreen.repaintCurrent();
    }

    public void destroyApp(final boolean b) {
        try {
            this.timer.cancel();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void reportMemory() {
        System.gc();
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.out.println("Memory Status: " + (initialMemory - freeMemory) + " / " + initialMemory + " [" + freeMemory + " free]");
    }

    /**
     * Reads a classpath resource byte by byte into memory; any failure, including a missing
     * resource, returns null.
     */
    public static byte[] readResource(final String s) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final InputStream resourceAsStream = instance.getClass().getResourceAsStream(s);
            int read;
            while ((read = resourceAsStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            resourceAsStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sleeps so that calls are at least 250 ms apart: if the last call was 100 ms ago it sleeps
     * 150 ms, and on the first call frameTime is 0, so there is no sleep.
     */
    public static void pace() {
        final long n = 250L - (System.currentTimeMillis() - frameTime);
        if (n > 0L) {
            try {
                Thread.sleep(n);
            } catch (Exception ex) {
            }
        }
        frameTime = System.currentTimeMillis();
    }

    /**
     * Only the first call with a non-zero theme takes effect, and themes other than 1 to 3 keep
     * the default colour; GameView.instance must already exist.
     */
    public static void setTheme(final int theme) {
        if (Application.theme == 0) {
            Application.theme = theme;
            int backColor = 16744319;
            switch (theme) {
                case 1: {
                    backColor = 16711680;
                    break;
                }
                case 2: {
                    backColor = 16711935;
                    break;
                }
                case 3: {
                    backColor = 16776960;
                    break;
                }
            }
            GameView.instance.setBackColor(backColor);
        }
    }

    /**
     * Tells the platform the MIDlet is finished and clears instance, so readResource and
     * FixedMath.loadTables can't be used afterwards.
     */
    public static final void shutdown() {
        try {
            instance.destroyApp(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ((MIDlet) instance).notifyDestroyed();
        instance = null;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Does nothing while locked; otherwise it flags the timer reset and repaints between two 50 ms
     * sleeps on the calling thread.
     */
    public static void pauseGame() {
        if (!locked) {
            resetTimer = true;
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
            GameScreen.repaintCurrent();
            try {
                Thread.sleep(50L);
            } catch (Exception ex2) {
            }
        }
    }
}
