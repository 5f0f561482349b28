/*
 * A base MIDlet that holds the game loop and process-wide state in static fields. startThread runs
 * run on a new thread, which calls onLoad and then schedules a TickTask every 20 ms. tick picks
 * onPause, onIdle or onUpdate from the pause flags and GameCanvas.visibleCount. It also sets
 * frameDelta and tickBudget for the rest of the library. quit ends the MIDlet through destroyApp
 * and notifyDestroyed.
 */
package com.dorbeno.j2me.lib.sys;

import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.sound.SoundBank;
import com.dorbeno.j2me.lib.ui.SceneCanvas;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class Application extends MIDlet implements Runnable {
	public static long lastFrameTime;
	private static long initialMemory;
	private static int colorMode;
	public static Application instance;
	public static Display display;
	public static boolean running;
	public static boolean paused;
	public static boolean resumePending;
	/** Whether the last paint drew the loading bar (written from GameCanvas, its caller). */
	public static boolean loadingShown;
	public static boolean quitting;
	public static long frameStart;
	public static int frameDelta;
	public static int tickBudget;
	private Timer timer;

	public abstract void onLoad();
	public abstract void onUpdate();
	public abstract void onIdle();
	public abstract void onPause();
	public abstract void onRender();
	
	
	public Application() {
		this.timer = new Timer();
		Application.instance = this;
		Application.display = Display.getDisplay((MIDlet)this);
		reportMemory();
	}
	
	public static void reportMemory () {
		final long freeMemory;
		System.gc();
		freeMemory = Runtime.getRuntime().freeMemory();
		System.out.println(new StringBuffer().append("Memory Status: ").append(Application.initialMemory - freeMemory).append(" / ").append(Application.initialMemory).append(" [").append(freeMemory).append(" free]").toString());
	}
	
	/**
	 * Sleeps for what is left of 2500 ms since the previous call, spacing back-to-back calls about
	 * that far apart. The first call does not sleep, because lastFrameTime starts at 0.
	 */
	public static void throttle() {
		final long n;
		if ((n = 2500L - (System.currentTimeMillis() - Application.lastFrameTime)) > 0L) {
			try {
				Thread.sleep(n);
			}catch (Exception e) {}
		}
		Application.lastFrameTime = System.currentTimeMillis();
	}
	
	/**
	 * Only the first call with a nonzero mode changes anything, because colorMode stays set
	 * afterwards. Modes 1 to 4 pick a background colour and any other value keeps the default.
	 * SceneCanvas.instance must already exist.
	 */
	public static void setColorMode(final int colorMode) {
		if (Application.colorMode == 0) {
			Application.colorMode = colorMode;
			int color = 16744319;
			switch (colorMode) {
				case 1: {
					color = 16711680;
					break;
				}
				case 3: {
					color = 16776960;
					break;
				}
				case 2: {
					color = 16711935;
					break;
				}
				case 4: {
					color = 65280;
					break;
				}
			}
			SceneCanvas.instance.setBgColor(color);
		}
	}
	
	protected final void startThread() {
		try {
			new Thread(this).start();
		}catch (Error error) {
			quit();
		}
	}
	
	/**
	 * Sets resumePending so the next tick restarts its frame clock rather than counting this wait.
	 * It then waits 50 ms on each side of a repaint request. It does nothing once quitting is set.
	 */
	public static void suspendAndSync() {
		if (!Application.quitting) {
			Application.resumePending = true;
			try {
				Thread.sleep(50L);
			}catch (Exception e) {}
			GameCanvas.repaintCurrent();
			try {
				Thread.sleep(50L);
			}catch (Exception exc) {}
		}
	}
	
	/**
	 * frameStart is reset after onLoad so the first frameDelta does not include the load time.
	 */
	public final void run() {
		onLoad();
		GameCanvas.resetInput();
		running = true;
		frameStart = System.currentTimeMillis();
		timer.schedule(new TickTask(this), 0, 20L);
	}
	
	/**
	 * While paused, frameStart keeps moving, so resuming produces no large delta. With no canvas
	 * visible, only onIdle runs.
	 */
	public final void tick() {
		if (GameCanvas.visibleCount > 0 && Application.paused) {
			onPause();
		}
		if (Application.paused) {
			frameStart = System.currentTimeMillis();
			return;
		}
		if (GameCanvas.visibleCount == 0) {
			onIdle();
			return;
		}
		long currentTimeMillis = System.currentTimeMillis();
		if (Application.resumePending) {
			Application.resumePending = false;
			Application.frameStart = currentTimeMillis;
		}
		Application.frameDelta = (int)(currentTimeMillis - Application.frameStart);
		Application.frameStart = currentTimeMillis;
		// The delta is clamped to 10..100 ms and the budget is 66 per ms: a 150 ms gap gives 100
		// and 6600, a 4 ms gap gives 10 and 660.
		Application.frameDelta = ((Application.frameDelta < 10) ? 10 : ((Application.frameDelta > 100) ? 100 : Application.frameDelta));
		Application.tickBudget = 66 * Application.frameDelta;
		if (GameCanvas.paused) {
			Application.frameDelta = 0;
			Application.tickBudget = 0;
		}
		SoundBank.stopIfFinished();
		// An exception from onUpdate is printed and skips neither the input restore nor the
		// repaint.
		GameCanvas.saveInputState();
		try {
			onUpdate();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		GameCanvas.restoreInputState();
		GameCanvas.repaintCurrent();
	}
	
	public void destroyApp (final boolean b) {
		try {
			this.timer.cancel();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static final void quit() {
		try {
			Application.instance.destroyApp(true);
		}
		catch (Exception ex2) {
			ex2.printStackTrace();
		}
		Application.instance.notifyDestroyed();
		Application.instance = null;
	}
	
	public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Prefixes '0' until the number fills the given digits. For example, (7, 3) gives "007", (123, 3)
     * gives "123", and (0, 2) gives "00".
     */
    public static final String padNumber(final int value, final int digits, final char c) {
    	int place = 1;
    	String s = "";
    	// Each pass checks one more power of ten and adds a zero while value/place is a single
    	// digit, so (45, 3) gives "045".
    	for (int digit = 1; digit < digits; ++digit) {
    		if (value / place < 10) {
    			s = new StringBuffer().append(s).append('0').toString();
    		}
    		place *= 10;
    	}
    	if (value == 0) {
    		return new StringBuffer().append(s).append('0').toString();
    	}
    	return new StringBuffer().append(s).append(value).toString();
    }

	static {
		// The free memory at class load is the baseline that reportMemory subtracts from.
		initialMemory = Runtime.getRuntime().freeMemory();
		colorMode = 0;
		Application.paused = false;
		Application.frameStart = System.currentTimeMillis();
		Application.frameDelta = 20;
	}
    
}
