/*
 * Base MIDlet that loads the game on a worker thread and then drives a paced frame loop, with
 * static fields holding the timing, pause and error state that screens read. The constructor must
 * run first, because it sets instance and display, which getResourceFromJar, quit and the loop all
 * use. startThread runs run, which calls load and then starts a runnable that executes
 * processInternal once and re-queues itself with display.callSerially until destroyed is set. Each
 * frame measures the elapsed time, smooths and clamps it into lastFrameTime and fp_deltatime, and
 * then calls the subclass's process between the key snapshot and restore calls.
 */
package com.dorbeno.j2me.lib.sys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.FixedMath;
import unnamed.Screen2;
import unnamed.ScreenManager;
import unnamed.SoundManager;

public abstract class Application extends MIDlet implements Runnable {
    public static Application instance = null;
    public static Display display = null;

    public static boolean loaded = false;
    public static boolean applicationPaused = false;
    public static boolean isLoading = false;
    public static boolean lastDrawnScreenWasLoading = false;

    /**
     * Free heap captured when the class is initialised; printMemoryStatus reports this minus the
     * current free memory as used.
     */
    public static long startingMemory = Runtime.getRuntime().freeMemory();
    /**
     * Holds the first nonzero code passed to logError; later codes are ignored while it is
     * nonzero.
     */
    public static int appError = 0;

    public static long logoTime;

    // Timestamps of the last frames, used to average the frame time
    private static long[] frameTimes = new long[2];
    /**
     * -1 means frameTimes is not seeded yet; otherwise it is the slot holding the older stamp,
     * which the next frame reads and then overwrites.
     */
    private static int frameIndex = -1;

    public static long timeLastFrame = System.currentTimeMillis();
    /**
     * Smoothed frame time in milliseconds, kept in 10..100 by processInternal and forced to 0
     * while a menu is open.
     */
    public static int lastFrameTime = 20;
    /**
     * lastFrameTime times 66, so a 20 ms frame gives 1320.
     */
    public static int fp_deltatime = 0;

    public Thread thread;
    /**
     * Checked by the frame runnable before each frame; once true the runnable stops re-queuing
     * itself, which ends the loop.
     */
    public static boolean destroyed = false;

    public abstract void load();

    public abstract void process();

    public abstract void startApp() throws MIDletStateChangeException;

    public abstract void pauseApp();

    public abstract void doPause();

    public abstract void unPause();

    public abstract void resumeSound();

    public Application() {
        instance = this;
        display = Display.getDisplay(this);
        printMemoryStatus();
    }

    public static void printMemoryStatus() {
        Application.gc();
        long free;
        System.out.println("Memory Status: " + (Application.startingMemory - (free = Runtime.getRuntime().freeMemory())) + " / " + Application.startingMemory + " [" + free + " free]");
    }

    /**
     * Reads a classpath resource byte by byte into an array. Any exception, including the one
     * raised when getResourceAsStream returns null for a missing name, closes the stream if it is
     * open and returns null, so callers must check the result.
     */
    public static byte[] getResourceFromJar(final String s) {
        InputStream resourceAsStream = null;
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            resourceAsStream = instance.getClass().getResourceAsStream(s);
            int n;
            while ((n = resourceAsStream.read()) != -1) {
                byteArrayOutputStream.write(n);
            }
            resourceAsStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
            try { if (resourceAsStream != null) resourceAsStream.close(); } catch (Exception e) {}
            return null;
        }
    }

    public static void waitForLogoTimeout() {
        // Remaining part of a 250 ms window since logoTime: if logoTime was 100 ms ago this sleeps
        // 150 ms, and if more than 250 ms have passed it does not sleep.
        final long n = 250L - (System.currentTimeMillis() - Application.logoTime);
        if (n > 0L) {
            try {
                Thread.sleep(n);
            } catch (Exception ex) {
            }
        }
        // Restarting the window here keeps consecutive calls at least 250 ms apart.
        Application.logoTime = System.currentTimeMillis();
    }

    public static void logError(final int i) {
        // Only the first error is recorded and recolours the screen background; codes other than
        // 1, 2 and 3 keep the default colour.
        if (Application.appError == 0) {
            Application.appError = i;
            int backgroundColor = 16744319;
            switch (i) {
                case 1: {
                    backgroundColor = 16711680;
                    break;
                }
                case 2: {
                    backgroundColor = 16711935;
                    break;
                }
                case 3: {
                    backgroundColor = 16776960;
                    break;
                }
            }
            ScreenManager.instance.backgroundColor = backgroundColor;
        }
    }

    public final void startThread() {
        try {
            new Thread(this).start();
        } catch (Error error) {
            quit();
        }
    }

    public static void setAppLoading() {
        // When the loading screen was already the last thing drawn, no repaint is requested.
        // Otherwise the caller blocks for 50 ms before and after the repaint request, and
        // isLoading stays set until the next processInternal clears it.
        if (!Application.lastDrawnScreenWasLoading) {
            Application.isLoading = true;
            try {
                Thread.sleep(50L);
            } catch (Exception ex) {
            }
            Screen2.repaintCurrent();
            try {
                Thread.sleep(50L);
            } catch (Exception ex2) {
            }
        }
    }

    public final void run() {
        this.load();
        Screen2.clearKeys();
        Application.loaded = true;
        // Starting the clock here keeps the loading time out of the 20 ms pacing of the first
        // frame.
        Application.timeLastFrame = System.currentTimeMillis();
        try {
            // Runs one frame and re-queues itself on the display thread
            (this.thread = new Thread(new Runnable() {
                public final void run() {
                    if (!Application.destroyed) {
                        // A frame at most every 20 ms: the frame time's 10 ms floor counted faster frames as longer (game time ran 25 times too fast)
                        try { Thread.sleep(Math.max(0L, 20L - (System.currentTimeMillis() - Application.timeLastFrame))); } catch (InterruptedException e) { }
                        Application.this.processInternal();
                        // Later frames run from the display's serial queue instead of this new
                        // thread.
                        Application.display.callSerially(this);
                    }
                }
            })).start();
        } catch (Error error) {
            // If the frame thread cannot be created, the MIDlet destroys itself directly.
            this.destroyApp(false);
            this.notifyDestroyed();
        }
    }

    public void processInternal() {
        if (Screen2.visibilityCount > 0 && Application.applicationPaused) {
            this.unPause();
        }
        // Paused: wait up to 50 ms without running a frame, and refresh timeLastFrame so the
        // pacing in run counts from now.
        if (Application.applicationPaused) {
            try {
                synchronized (this) {
                    this.wait(50L);
                }
            } catch (Exception ex) {
            }
            Application.timeLastFrame = System.currentTimeMillis();
            return;
        }
        // With no visible screen the app pauses instead of running the frame.
        if (Screen2.visibilityCount == 0) {
            this.doPause();
            return;
        }
        final long currentTimeMillis = System.currentTimeMillis();
        if (Application.isLoading) {
            Application.isLoading = false;
            Application.timeLastFrame = currentTimeMillis;
        }
        Application.lastFrameTime = (int) (currentTimeMillis - Application.timeLastFrame);
        Application.timeLastFrame = currentTimeMillis;
        if (Application.frameIndex == -1) {
            // First frame: seed the two stamps 64 and 32 ms in the past, as if frames had run
            // every 32 ms.
            for (int i = 0; i < 2; ++i) {
                Application.frameTimes[i] = Application.timeLastFrame - (2 - i) * 32;
            }
            Application.frameIndex = 0;
        }
        // Average of the last two frame intervals: now minus the stamp from two frames ago,
        // halved. After seeding at time t the first value is (t - (t-64)) / 2 = 32; a frame 20 ms
        // later gives (t+20 - (t-32)) / 2 = 26.
        Application.lastFrameTime = (int) (Application.timeLastFrame - Application.frameTimes[Application.frameIndex]) / 2;
        Application.frameTimes[Application.frameIndex++] = Application.timeLastFrame;
        if (Application.frameIndex >= 2) {
            Application.frameIndex = 0;
        }
        // Clamping limits the step after a long stall to 100 ms and the step in a burst of fast
        // frames to at least 10 ms.
        Application.lastFrameTime = FixedMath.clamp(Application.lastFrameTime, 10, 100);
        Application.fp_deltatime = Application.lastFrameTime * 33 * 2;
        // An open menu freezes game time by zeroing both deltas for this frame.
        if (Screen2.menuOpen) {
            Application.fp_deltatime = (Application.lastFrameTime = 0);
        }
        SoundManager.applyPending();
        Screen2.snapshotKeys();
        // Exceptions from process are printed and swallowed, so restoreKeys and the repaint still
        // run and the loop keeps going.
        try {
            this.process();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Screen2.restoreKeys();
        Screen2.repaintCurrent();
    }

    public void destroyApp(final boolean b) {
        try {
            // Only the flag is set; the frame loop stops on its next run.
            Application.destroyed = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void quit() {
        try {
            // Order matters: destroyApp stops the loop, notifyDestroyed ends the MIDlet, and
            // instance is cleared last, so nothing that uses instance may run after quit.
            Application.instance.destroyApp(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Application.instance.notifyDestroyed();
        Application.instance = null;
    }

    public static final void gc() {
        System.gc();
    }

    /**
     * Left-pads value with pad to digits places when 0 <= value. For example (5, 3, '0') gives "005", and (0, 3,
     * '0') gives "000". Negative values get full padding because each quotient is below 10.
     */
    public static final String formatNumber(final int value, final int digits, final char pad) {
        String s = "";
        int power = 1;
        for (int j = 1; j < digits; ++j) {
            if (value / power < 10) {
                s = s + pad;
            }
            power *= 10;
        }
        if (value == 0) {
            return s + pad;
        }
        return s + value;
    }
}
