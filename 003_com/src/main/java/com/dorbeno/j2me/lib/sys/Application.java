/*
 * Runs a MIDlet's game loop. The constructor records the singleton and its display. run() loads
 * resources, initialises the canvas and schedules runFrame every 20 ms on a Timer thread. runFrame
 * dispatches to the abstract hooks depending on the static paused flag and whether any screens
 * exist. Frame timing lives in static fields (lastFrameTime, frameDelta, stepBudget, timingReset)
 * that other code reads as Application.frameDelta. quitApp tears down through destroyApp, which
 * cancels the timer, and then notifies the platform.
 */
package com.dorbeno.j2me.lib.sys;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AudioManager;
import unnamed.DisplayCanvas;
import unnamed.MenuScreen;

public abstract class Application extends MIDlet implements Runnable {
    public static Application instance = null;
    public static Display display = null;
    public static boolean running = false;
    public static boolean paused = false;
    public static boolean timingReset = false;
    public static boolean frozen = false;
    /**
     * Captured once when the class loads, so logMemory reports usage relative to the free memory
     * at that moment rather than to the total heap.
     */
    public static long initialMemory = Runtime.getRuntime().freeMemory();

    public static int colorTheme = 0;

    /**
     * Starts at 0, so the first waitFrameInterval call finds the interval long past and does not
     * sleep.
     */
    public static long lastPauseTime;
    public static long lastFrameTime = System.currentTimeMillis();
    public static int frameDelta = 1000 / 50;
    // Clamped frame time scaled by 66; zero while the display clock is stopped.
    public static int stepBudget = 0;
    public Timer timer = new Timer();

    public abstract void startApp() throws MIDletStateChangeException;

    public abstract void pauseApp();

    public static final void logMemory() {
        collectGarbage();
        // Used memory is the baseline minus current free memory after a GC, so it can be negative
        // if more memory is free now than at class load.
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.out
                .println(
                        new StringBuffer().append("Memory Status: ").append(initialMemory - freeMemory).append(" / ")
                                .append(initialMemory).append(" [")
                                .append(freeMemory).append(" free]")
                                .toString());
    }

    public static final void setColorTheme(int theme) {
        // Applies only while colorTheme is still 0, so the first nonzero theme sticks and calling
        // with 0 leaves it open. Themes 1 to 4 pick a highlight colour and anything else keeps the
        // default. The colour is written straight into MenuScreen.active, which must already
        // exist.
        if (colorTheme == 0) {
            colorTheme = theme;
            int n = 0xff7f7f;
            switch (theme) {
                case 1:
                    n = 0xff0000;
                    break;
                case 2:
                    n = 0xff00ff;
                    break;
                case 3:
                    n = 0xffff00;
                    break;
                case 4:
                    n = 0xff00;
                    break;
            }
            ((MenuScreen) MenuScreen.active).highlightColor = n;
        }
    }

    public Application() {
        this.instance = this;
        this.display = Display.getDisplay(this);
        this.logMemory();
    }

    public final void startThread() {
        // If the VM cannot create the thread and throws an Error, the app quits instead of running
        // without a loop.
        try {
            new Thread(this).start();
        } catch (Error e) {
            this.quitApp();
        }
    }

    public static final void suspendUpdates() {
        if (!frozen) {
            // Restart frame timing on the next frame and give the display time to flush.
            timingReset = true;

            try {
                Thread.sleep(50);
            } catch (Exception e2) {
            }
            DisplayCanvas.flush();
            try {
                Thread.sleep(50);
            } catch (Exception e2) {
            }
        }
    }

    public final void run() {
        // loadResources must finish before DisplayCanvas.init and before the first frame.
        // schedule(task, 0, 20) is fixed-delay, so a slow frame pushes later ones back instead of
        // bunching them, and the single Timer thread keeps frames from overlapping.
        this.loadResources();

        DisplayCanvas.init();
        running = true;
        lastFrameTime = System.currentTimeMillis();
        // Runs one frame every 20 ms.
        timer.schedule(new TimerTask() {
            public final void run() {
                runFrame();
            }
        }, 0, 20);
    }

    // One frame of game work — called from the Timer thread.
    public final void runFrame() {
        if (DisplayCanvas.screenCount > 0
                && paused) {
            onPausedTick();
        }
        if (paused) {
            // While paused, lastFrameTime keeps tracking the clock, so resuming does not produce
            // one huge delta.
            lastFrameTime = System.currentTimeMillis();
        } else if (DisplayCanvas.screenCount == 0) {
            onIdle();
        } else {
            long now = System.currentTimeMillis();
            if (timingReset) {
                timingReset = false;
                lastFrameTime = now;
            }
            // For example, a 250 ms gap gives frameDelta 100 and stepBudget 6600, and a 4 ms gap
            // is raised to 10, giving 660.
            frameDelta = (int) (now - lastFrameTime);
            lastFrameTime = now;
            frameDelta = frameDelta < 10 ? 10 : (frameDelta > 100 ? 100 : frameDelta);
            stepBudget = frameDelta * 66;
            if (DisplayCanvas.clockStopped) {
                frameDelta = 0;
                stepBudget = 0;
            }
            AudioManager.update();
            DisplayCanvas.beginFrame();
            // An exception from update is printed and swallowed, so endFrame and flush still run
            // and the timer keeps firing.
            try {
                this.update();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            DisplayCanvas.endFrame();
            DisplayCanvas.flush();
        }
    }

    public static final void quitApp() {
        try {
            // destroyApp cancels the timer before notifyDestroyed, and instance is null
            // afterwards.
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance.notifyDestroyed();
        instance = null;
    }

    public abstract void update();

    public abstract void loadResources();

    public abstract void onIdle();

    public abstract void onPausedTick();

    public abstract void onStop();

    // Waits until at least 2.5 seconds have passed since the previous call.
    public static final void waitFrameInterval() {
        // For example, called 1000 ms after the previous call it sleeps 1500 ms; lastPauseTime is
        // taken after the sleep.
        long delta = 2500L - (System.currentTimeMillis() - lastPauseTime);
        if (delta > 0) {
            try {
                Thread.sleep(delta);
            } catch (Exception e) {
            }
        }
        lastPauseTime = System.currentTimeMillis();
    }

    public static final void collectGarbage() {
        System.gc();
    }

    public static final String padNumber(int value, int width, char pad) {
        // Adds one pad char for each of the first width-1 decimal places where value/divisor < 10,
        // then appends the value. Value 7, width 3, pad '0' gives "007", and 42 gives "042". For 0
        // the digit itself is replaced by pad, giving "000". A value wider than width, such as
        // 1234, gets no padding.
        String padStr = "";
        int divisor = 1;
        for (int i = 1; i < width; i++) {
            if (value / divisor < 10) {
                padStr = new StringBuffer().append(padStr).append(pad).toString();
            }
            divisor *= 10;
        }
        padStr = value == 0 ? new StringBuffer().append(padStr).append(pad).toString()
                : new StringBuffer().append(padStr).append(value).toString();
        return padStr;
    }

    public void destroyApp(boolean unconditional) {
        try {
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
