/*
 * Provides a MIDlet base class that runs the subclass's hooks on background threads, measures
 * frame timing and drives the engine and canvas once per frame. startThread runs run() on a new
 * thread: run() calls onCreate, resets key state, marks the app running and starts a second thread
 * built from a GameLoop around this instance. runFrame is the per-frame step. It handles the
 * paused and no-canvas cases, then updates the averaged frame time, updates the Engine, calls
 * onTick between saving and restoring key state, and repaints. State is shared through public
 * static fields, so the other classes read and change the flags directly.
 */
package com.dorbeno.j2me.lib.sys;

import com.dorbeno.j2me.lib.display.AppCanvas;
import com.dorbeno.j2me.lib.ui.screen.DisplayHolder;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Base MIDlet class providing game loop, threading, and app lifecycle.
 * Manages the main game thread, frame timing, pause/resume, and shutdown.
 */
public abstract class Application extends MIDlet implements Runnable {
    /**
     * Set by the constructor and cleared by exitApp, which dereferences it, so exitApp must run
     * while it is still set.
     */
    public static Application instance;
    public static Display display;
    public static boolean running;
    public static boolean paused;
    public static boolean resetTiming;
    public static boolean exiting;
    private static int colorMode = 0;
    private Thread gameThread;
    /**
     * Holds the timestamps of the last three frames as a ring. A frameIndex of -1 means the ring
     * has not yet been seeded.
     */
    private static long[] frameTimes;
    private static int frameIndex;
    private static long lastFrameTime;
    /**
     * Holds milliseconds per frame, clamped to 10..100, or 0 while the overlay is active.
     * frameBudget is always frameTime times 66.
     */
    public static int frameTime;
    public static int frameBudget;
    static boolean destroyed;

    static {
        Runtime.getRuntime().freeMemory();
        frameTimes = new long[3];
        frameIndex = -1;
        lastFrameTime = System.currentTimeMillis();
        frameTime = 20;  // Default to 20ms initially (50fps)
        frameBudget = 0;
        destroyed = false;
    }

    public abstract void onCreate();
    public abstract void onTick();
    public abstract void onIdle();
    public abstract void onPause();
    public abstract void onExit();    
    
    public Application() {
        instance = this;
        display = Display.getDisplay(this);
        
        collectGarbage();
    }
    
    public static void collectGarbage() {
        System.gc();
        Runtime.getRuntime().freeMemory();
    }
    
    public static void sleepOneSecond() {
        final long duration = 1000L;
        if (duration > 0L) {
            try {
                Thread.sleep(duration);
            }
            catch (Exception ex) {}
        }
    }
    
    // Only the first call takes effect
    public static void setColorMode(final int colorMode) {
        // A mode of 0 means unset. A call with 0 therefore still sets the color but leaves a later
        // call free to apply. Values outside 1..4 keep the default color.
        if (Application.colorMode == 0) {
            Application.colorMode = colorMode;
            int newColor = 0xFF80FF;
            switch (colorMode) {
                case 1: {
                    newColor = 0xFF0000;
                    break;
                }
                case 2: {
                    newColor = 0xFF00FF;
                    break;
                }
                case 3: {
                    newColor = 0xFFFF00;
                    break;
                }
                case 4: {
                    newColor = 65280;
                    break;
                }
            }
            DisplayHolder.instance.setColor(newColor);
        }
    }
    
    /**
     * If creating or starting the thread throws an Error, the app exits instead of running without
     * a loop.
     */
    protected final void startThread() {
        try {
            final Thread t = new Thread(this);
            t.start();
        }
        catch (Error e) {
            exitApp();
        }
            
    }
    
    public static void suspend() {
        
            // Setting resetTiming makes the next frame discard the time spent suspended, so
            // frameTime does not jump.
            if (!Application.exiting) {
                resetTiming = true;
                try {
                    Thread.sleep(50L);
                }
                catch (Exception ex) {}
                AppCanvas.repaintCurrent();
                try {
                    Thread.sleep(50L);
                }
                catch (Exception ex2) {}
            }        
    }
    
    public final void run() {
        this.onCreate();       
        AppCanvas.resetKeyState();
        running = true;
        lastFrameTime = System.currentTimeMillis();
        
        try {
            // If the loop thread cannot be created, the app destroys itself and notifies the
            // platform.
            gameThread = new Thread(new GameLoop(this));
            gameThread.start();
        } catch (Error e) {
            destroyApp(false);
            notifyDestroyed();            
        }
    }
    
    public final void runFrame() {
        // onPause runs on every frame while paused with a canvas shown, not only once.
        if (AppCanvas.shownCount > 0 && Application.paused) {
            this.onPause();                      
        }
        
        if (Application.paused) {
            try {
                this.wait(50L);
            }
            catch (Exception ex) {}
            // Refreshes the timestamp so that the paused interval is not counted when frames
            // resume.
            lastFrameTime = System.currentTimeMillis();
            return;
        }
        
        if (AppCanvas.shownCount == 0) {
            this.onIdle();
            return;
        }
    
        try {
            Thread.sleep(5L);
        }
        catch (Exception ex2) {}
    
        final long r = System.currentTimeMillis();
        
        if (Application.resetTiming) {
            Application.resetTiming = false;
            lastFrameTime = r;
        }
        
        frameTime = (int)(r - lastFrameTime);
        lastFrameTime = r;
        
        // Seeds the ring on the first timed frame. For example, at t=1000 it holds [1000, 968,
        // 936] and the first average is (1000-1000)/3=0, which is clamped to 10. At t=1020 the
        // average is (1020-968)/3=17.
        if (frameIndex == -1) {
            for (int i = 0; i < 3; ++i) {
                frameTimes[i] = lastFrameTime - (i << 5);
            }
            frameIndex = 0;
        }
        
        // Average over the last three frames, clamped to 10..100 ms
        frameTime = (int)(lastFrameTime - frameTimes[frameIndex]) / 3;
        frameTimes[frameIndex++] = lastFrameTime;
        
        if (frameIndex >= 3) {
            frameIndex = 0;
        }
        
        frameTime = ((frameTime < 10) ? 10 : ((frameTime > 100) ? 100 : frameTime));
        // For example, a 20 ms frame gives a budget of 1320.
        frameBudget = frameTime * 66;
        
        // Both values are zeroed after clamping, which overrides the 10 ms floor.
        if (AppCanvas.overlayActive) {
            frameTime = 0;
            frameBudget = 0;
        }
        
        
        com.dorbeno.j2me.lib.engine.Engine.update();
        // Key state is saved before onTick and restored after it. Exceptions from onTick are only
        // printed, so the restore and the repaint still happen.
        AppCanvas.saveKeyState();
        
        try {
            this.onTick();
        }
        catch (Exception ex3) {
            ex3.printStackTrace();
        }

        AppCanvas.restoreKeyState();
        AppCanvas.repaintCurrent();
    }
    
    /**
     * Only sets the destroyed flag. Any exception is printed rather than rethrown.
     */
    public void destroyApp(final boolean unconditional) {
        try {
            destroyed = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }      
    }
    
    public static final void exitApp() {
        try {
            instance.destroyApp(true);            
        }
        catch (Exception ex) {
            ex.printStackTrace();            
        }
        
        // Notifies the platform and then clears instance, so a second call to exitApp would
        // dereference null.
        instance.notifyDestroyed();
        instance = null;   
    }
    
    public static final void requestGc() {
        System.gc();
    }

    
    // Pads to three digits; minLength and padChar are not used
    public static final String padNumber(final int value, final int minLength, final char padChar) {
        String text = "";
        int require = 1;
        // Adds one '0' for each digit position below the hundreds that the value does not reach.
        // For example, 7 gives "007", 42 gives "042", and 0 gives "00"+"0"="000". Values of 100 or
        // more get no padding.
        for (int l = 1; l < 3; ++l) {
            if (value / require < 10) {
                text = String.valueOf(text) + '0';
            }
            require *= 10;
        }
        
        if (value == 0) {
            text = String.valueOf(text) + '0';
        }
        else {
            text = String.valueOf(text) + value;
        }

        return text;
    }
}
