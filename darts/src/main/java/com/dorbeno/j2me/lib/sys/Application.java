/*
 * Base MIDlet that loads the game on its own thread and then runs one frame at a time. startThread
 * runs run(), which calls the subclass's load(), sets running and starts a frame runnable that
 * requeues itself through Display.callSerially until destroyApp sets destroyed. Each frame
 * measures elapsed time into frameTime and frameBudget, switches pausing through show() and
 * hide(), and calls update() between saving and restoring keys.
 */
package com.dorbeno.j2me.lib.sys;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Effects;
import unnamed.MainCanvas;
import unnamed.MathUtil;
import unnamed.ScreenManager;

public abstract class Application
    extends MIDlet implements Runnable {

    public static Application instance = null;
    public static Display display = null;
    
    public static boolean running = false;    
    public static boolean paused = false;
    public static boolean resetTimer = false;
    public static boolean ready = false;
    
    public Thread thread;
 
    /**
     * Free memory when the class is initialised; printMemory reports usage as the drop from this
     * value.
     */
    public static long initialMemory = Runtime.getRuntime().freeMemory();

	public static int errorCode = 0;
	
    public static long lastTick;
    
    public static long frameStart = System.currentTimeMillis();
    public static int frameTime = 20;    
    public static int frameBudget = 0;
    public static boolean dirty = false;
    
    public static boolean destroyed = false;
    public static boolean loadingDrawn = false;
    public static boolean tournamentMode = false;

    public abstract void load();    
    public abstract void update();

    public abstract void startApp() throws MIDletStateChangeException;
    public abstract void pauseApp();

    public abstract void show();
    public abstract void hide();
    public abstract void playSound();

    public Application() {
        super();
        instance = this;
		display = Display.getDisplay(this);    
        printMemory();
    }
	
    public static final void printMemory() {
        collectGarbage();
        
        long n = Runtime.getRuntime().freeMemory();
        
        System.out.println("Memory Status: " + (initialMemory - n) + " / " + initialMemory + " [" + n + " free]");
    }

    /**
     * Sleeps until 2500 ms have passed since lastTick, then restarts the count: 1000 ms elapsed
     * sleeps 1500, and nothing is slept if the time has already passed.
     */
    public static final void throttle() {
        long now = (System.currentTimeMillis() - lastTick);
        long delay = 2500L;
        delay -= now;

        if(delay>0) {
            try {
                Thread.sleep(delay);
            } catch(Exception e) { }
        }
        lastTick = System.currentTimeMillis();
    }    

    public static final void showError(int code) {
        // Only the first error is kept; later codes change neither the code nor the background
        // colour.
        if(errorCode == 0) {
		    errorCode = code;
		    int c = 0xFF7F7F;
    
			switch(code) {
		    case 1: c = 0xFF0000; break;
		    case 2: c = 0xFF00FF; break;
		    case 3: c = 0xFFFF00; break;
		    case 4: c = 0x00FF00; break;
		    }
			
			ScreenManager.instance.bgColor = c;
		}
	}

    public final void startThread() {
        try {
            Thread thread = new Thread(this);
            thread.start();
        } catch(Error e) {
            quit();
        }
    }
    
    public static final void suspendFrame() {
        if(!ready) {
			// The next runFrame starts its timing afresh, so this pause never shows up in
			// frameTime.
			resetTimer = true;

            try { Thread.sleep(50L); } catch(Exception e) { }
			
            MainCanvas.refresh();

            try { Thread.sleep(50L); } catch(Exception e) { }
        }
    }

    public final void run() {
        load();

        MainCanvas.resetKeys();

        running = true;
		frameStart = System.currentTimeMillis();

        try {
			// The first frame runs on the new thread; callSerially then queues each later frame on
			// the display's event thread.
			thread = new Thread(new Runnable() {
				public final void run() {
					if(!Application.destroyed) {
						// A frame at most every 20 ms (frameTime's first value); faster frames, each counted as 10 ms at least, cycled the ring in a few ms
						try { Thread.sleep(Math.max(0, 20 - (System.currentTimeMillis() - frameStart))); } catch(InterruptedException e) { }
						runFrame();
						display.callSerially(this);
					}
				}
			});
			
			thread.start();
		} catch (Error e) {
			destroyApp(false);
            notifyDestroyed();
		}

    }
    
    public final void runFrame() {
		// A paused frame only waits 50 ms and keeps frameStart current, so resuming does not count
		// the pause as frame time.
		if(MainCanvas.visibleCount > 0 && paused) {
            hide();
        }
		
		if(paused) {
            try { synchronized(this) { this.wait(50L); } } catch(Exception e) { }
			frameStart = System.currentTimeMillis();
            
			return;
		} else if(MainCanvas.visibleCount == 0) {
            show();
			return;
        }

		long now = System.currentTimeMillis();
		if(resetTimer) {
            resetTimer = false;
			frameStart = now;
        }
		
		// frameTime is the milliseconds since the last frame, clamped to 10..100, and frameBudget
		// is that times 66: a 20 ms frame gives 1320, and a 500 ms stall only 6600.
		frameTime = (int) (now - frameStart);
		frameStart = now;

		frameTime = MathUtil.clamp(frameTime, 10, 100);
		frameBudget = frameTime * 66;
        
		// While the canvas is paused both are zero, so anything advanced by them stands still.
		if(MainCanvas.paused) {
			frameTime = 0;
			frameBudget = 0;
        }
        
        Effects.update();

		MainCanvas.saveKeys();
		
		try {
			update();
        } catch(Exception e) {
            e.printStackTrace();
		}

		MainCanvas.restoreKeys();
        MainCanvas.refresh();
    }

    public final static void quit() {
		try {
			instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		instance.notifyDestroyed();
		instance = null;
    }
	
	public void destroyApp(boolean u) {
		try {
			destroyed = true;
        } catch (Exception e) {
            e.printStackTrace();
		}
	}

    public static final void collectGarbage() {
        System.gc();
    }
}
