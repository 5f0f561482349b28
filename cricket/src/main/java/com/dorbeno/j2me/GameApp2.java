/*
 * Base MIDlet that runs the game clock: startLoop starts a thread whose run calls init and then
 * schedules tick every 20 ms on the Timer. Each tick routes to onPausedTick, onIdle or update
 * according to the static paused flag and GameScreenBase.activeCount, and publishes the frame time
 * in deltaTime and speedFactor for subclasses to read. destroyApp cancels the timer, and quit
 * calls it before notifyDestroyed.
 */
package com.dorbeno.j2me;

import unnamed.*;

import unnamed.GameScreenBase;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameApp2 extends MIDlet implements Runnable {
    public static GameApp2 instance;
    public static Display display;
    public static boolean running;
    public static boolean paused;
    public static long startMemory;
    public static int deltaTime;
    public static long lastTimeMillis;
    public static int speedFactor;
    public Timer timer;

    public GameApp2() {
        this.timer = new Timer();
        GameApp2.instance = this;
        GameApp2.display = Display.getDisplay((MIDlet)this);
        logMemory();
    }

    public abstract void init();

    public abstract void update();

    public abstract void onPausedTick();

    public abstract void onIdle();

    public static void logMemory() {
        collectGarbage();
        long freeMemory;
        // Used memory is reported against startMemory, the free memory recorded when the class
        // loaded, measured after a collection.
        System.out.println("Memory Status: " + (GameApp2.startMemory - (freeMemory = Runtime.getRuntime().freeMemory())) + " / " + GameApp2.startMemory + " [" + freeMemory + " free]");
    }

    public final void startLoop() {
        try {
            final Thread thread;
            (thread = new Thread(this)).start();
        }
        catch (Error error) {
            // If the loop thread cannot be started, the application quits at once.
            quit();
        }
    }

    public final void run() {
        this.init();
        GameApp2.running = true;
        this.timer.schedule(new TimerTask() {
            private final GameApp2 app = GameApp2.this;

            public final void run() {
                app.tick();
            }
        }, 0L, 20L);
    }

    public final void tick() {
        if (GameScreenBase.activeCount > 0 && GameApp2.paused) {
            this.onPausedTick();
        }
        if (GameApp2.paused) {
            // While paused the timestamp keeps moving, so the first frame after resuming measures
            // only its own interval.
            GameApp2.lastTimeMillis = System.currentTimeMillis();
            return;
        }
        if (GameScreenBase.activeCount == 0) {
            this.onIdle();
            return;
        }
        final long currentTimeMillis;
        GameApp2.deltaTime = (int)((currentTimeMillis = System.currentTimeMillis()) - GameApp2.lastTimeMillis);
        GameApp2.lastTimeMillis = currentTimeMillis;
        // frame time kept within 10..100 ms
        GameApp2.deltaTime = ((GameApp2.deltaTime < 10) ? 10 : ((GameApp2.deltaTime > 100) ? 100 : GameApp2.deltaTime));
        // Works out to deltaTime * 66; e.g. the 20 ms tick gives 1320, and the clamp above keeps
        // it within 660..6600.
        GameApp2.speedFactor = (int)((GameApp2.deltaTime << 16) * 66L >> 16);
        try {
            this.update();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void destroyApp(final boolean unconditional) {
        try {
            this.timer.cancel();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void quit() {
        try {
            GameApp2.instance.destroyApp(true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameApp2.instance.notifyDestroyed();
        GameApp2.instance = null;
    }

    public static final void collectGarbage() {
        System.gc();
    }

    static {
        GameApp2.instance = null;
        GameApp2.display = null;
        GameApp2.running = false;
        GameApp2.paused = false;
        GameApp2.startMemory = Runtime.getRuntime().freeMemory();
        GameApp2.lastTimeMillis = System.currentTimeMillis();
        GameApp2.deltaTime = 20;
        GameApp2.speedFactor = 0;
    }
}
