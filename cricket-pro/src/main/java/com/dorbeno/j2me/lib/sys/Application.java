package com.dorbeno.j2me.lib.sys;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BaseCanvas;
import unnamed.FixedMath;
import unnamed.GameEngine;

// MIDlet lifecycle + main loop (init / start / tick / pause / resume / destroy).
public abstract class Application extends MIDlet 
    implements Runnable {
    // Public statics
    public static Application instance = null;
    public static Display display = null;
    public static boolean gameReady = false;
    public static boolean paused = false;
    public static boolean loading = false;
    public static boolean locked = false;
    public static long initialMemory = Runtime.getRuntime().freeMemory();
    // 起動時の空きメモリ量（logMemoryの差分計算用）

    public static int errorCode = 0;
    // アプリの致命的エラーコード（0=正常）
    public static long lastFrameStart;
    public static long lastTime = System.currentTimeMillis();
    public static int frameDelta = 20;
    public static int frameTicks = 0;
    // Thread fields
    public Thread renderThread;
    public static boolean destroyed = false;

    // Subclass implements: load resources.
    public abstract void init();
    public abstract void update();
    public abstract void startApp() throws MIDletStateChangeException;
    public abstract void pauseApp();
    public abstract void suspend();
    public abstract void resume();
    public abstract void releaseSound();

    // Constructor: store instance, create Display, log memory.
    public Application() {
        instance = this;
        display = Display.getDisplay(this);
        logMemory();
    }
    
    // Log current memory usage to stdout.
    public static final void logMemory() {
        collectGarbage();
        long free = Runtime.getRuntime().freeMemory();
        System.out.println("Memory Status: " + (initialMemory - free) + " / " + 
                initialMemory + " [" + free + " free]");
    }
    
    // Sleep until at least 2500ms have passed since lastFrameStart.
    public static final void waitFrame() {
        long target = 2500L;
        long dt = System.currentTimeMillis() - lastFrameStart;
        // Sleeps only for the remainder; when 2500 ms have already passed, the call returns at
        // once.
        if (target - dt > 0L) {
            try {
                Thread.sleep(target - dt);
            }
            catch (Exception e) {
                // ignored
            }
        }
        lastFrameStart = System.currentTimeMillis();
    }
    
    // Set a fatal error color: 1=red, 2=magenta, 3=yellow; otherwise light red. Only the first error is kept.
    public static final void showError(int e) {
        // The first error code is kept and later ones are ignored.
        if (errorCode == 0) {
            errorCode = e;
            int color = 0xFF7F7F;
            switch (e) {
                case 1: color = 0xFF0000; break;
                case 2: color = 0xFF00FF; break;
                case 3: color = 0xFFFF00; break;
            }
            // エラーコード別ステータス色: 1=赤, 2=マゼンタ, 3=黄
            GameEngine.instance.backgroundColor = color;
        }
    }
    
    // Start the main thread, exit on Error.
    public final void startThread() {
        try {
            Thread t = new Thread(this);
            t.start();
        }
        catch (Error err) {
            quit();
        }
    }
    
    // Show a loading message on screen, unless locked.
    public static final void showMessage(String text) {
        // The two 50 ms sleeps around the repaint give the message time to appear. Locked skips
        // the whole call.
        if (!locked) {
            loading = true;
            
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
            
            BaseCanvas.loadingSuffix = text;
            BaseCanvas.serviceRepaints2();
            
            try {
                Thread.sleep(50L);
            } catch (Exception e) {}
        }
    }
    
    // Main loop: init, reset input, then repeat tick via Display.callSerially.
    public final void run() {
        // The game is marked ready only after init and an input reset, which gates loadGame and
        // saveGame.
        init();
        BaseCanvas.resetInput();
        gameReady = true;
        lastTime = System.currentTimeMillis();
        
        try {
            this.renderThread = new Thread(new FrameLoop(this));
            this.renderThread.start();
        }
        catch (Error err) {
            destroyApp(false);
            notifyDestroyed();
        }
    }

    
    // Per-frame tick: handle pause/visibility, compute dt, suspend after a long stall, dispatch keys and update.
    public final void tick() {

        // Wait while paused/hidden
        if (BaseCanvas.visibilityCount > 0 && paused) {
            resume();
        }
        
        if (paused) {
            // this.wait without holding the monitor throws, which is ignored here, so the call
            // returns at once.
            try { this.wait(50L); } catch (Exception e) {}
            lastTime = System.currentTimeMillis();
            return;
        }
        
        if (BaseCanvas.visibilityCount == 0) {
            suspend();
            return;
        }
        
        long now = System.currentTimeMillis();
        // After a loading message the clock is resynced so the time spent loading is not counted
        // as frame time.
        if (loading) {
            loading = false;
            lastTime = now;
        }

        // A gap over 4 seconds is treated as a stall, and the app suspends instead of running one
        // huge frame.
        if (now - lastTime > 4000L) {
            lastTime = now;
            suspend();
            return;
        }
        
        // dt is clamped to 10..100 ms; frameTicks scales it by 66, so 20 ms gives 1320.
        frameDelta = (int)(now - lastTime);
        lastTime = now;
        frameDelta = FixedMath.clamp(frameDelta, 10, 100);
        frameTicks = frameDelta * 66;
        
        // While the canvas is paused, time stops but keys and update still run.
        if (BaseCanvas.paused) {
            frameDelta = 0;
            frameTicks = 0;
        }
        
        BaseCanvas.dispatchQueuedKeys();
        
        try {
            update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    // Mark the application as destroyed so the main loop stops.
    public void destroyApp(boolean unconditional) {
        try {
            // Setting this flag stops the tick loop at its next iteration.
            destroyed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // destroyApp(true) + notifyDestroyed + null instance.
    public static final void quit() {
        try {
            instance.destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // notifyDestroyed is called even if destroyApp threw.
        instance.notifyDestroyed();
        instance = null;
    }
    
    // Call System.gc().
    public static final void collectGarbage() {
        System.gc();
    }
}
