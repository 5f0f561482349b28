/*
 * Base MIDlet that owns the app's shared static state and drives its main loop. The constructor
 * registers the singleton and display. backgroundLoad() then starts a thread running run(), which
 * calls the subclass's load() and schedules a 20 ms timer. Each tick calls processInternal(),
 * which pauses or resumes based on BaseScreen.screensShown, measures a clamped frame time, then
 * runs sound, input, the subclass's process() and a forced paint. quit() cancels the timer through
 * destroyApp() and clears the singleton.
 */
package com.dorbeno.j2me.lib.sys;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class Application extends MIDlet implements Runnable {

	public static Application instance = null;
	public static Display display = null;
	
	public static boolean loaded = false;
	public static boolean applicationPaused = false;
	public static boolean isLoading = false;
	public static boolean lastDrawnScreenWasLoading = false;
	/** Set for builds that must not show operator messages (the "more games" prompt) */
	public static boolean restrictedMode = false;
	
	/**
	 * Captured when the class loads, so printMemoryStatus reports usage as this baseline minus the
	 * current free memory.
	 */
	public static long startingMemory = Runtime.getRuntime().freeMemory();
    
    public static int appError = 0;
    public static long logoTime;
   
	public Application() {
		instance = this;
		display = Display.getDisplay(this);
		printMemoryStatus();
	}
	
	static public void printMemoryStatus() {
		gc();
		long free_memory = Runtime.getRuntime().freeMemory();
		String out = "Memory Status: " + String.valueOf(startingMemory - free_memory) + " / " + String.valueOf(startingMemory) + " ["+free_memory +" free]";
		System.out.println(out);
	}
	
	static public void printMemoryStatus(String msg) {
		System.out.println(msg);
		printMemoryStatus();
	}
	
	/**
	 * Reads the whole resource byte by byte and returns null on any exception, including a missing
	 * resource, since getResourceAsStream then yields null and read() throws. Requires instance to
	 * be set.
	 */
	public static byte[] getResourceFromJar(String file) {
        byte[] temp = null;
        InputStream is = null;
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            is = instance.getClass().getResourceAsStream(file);
            int _byte = 0;
            while ((_byte = is.read()) !=-1){
               bo.write(_byte);
             }
            is.close();
            temp = bo.toByteArray();
        } catch(Exception ex){
            try { if (is != null) is.close(); } catch (Exception e) {}
            return null;
        }
        return temp;
    }
	
	/**
	 * Sleeps until 2500 ms have passed since logoTime, e.g. 1000 ms elapsed means a 1500 ms sleep.
	 * It then restarts logoTime, so the next call waits a full period again.
	 */
	public static void waitForLogoTimeout() {
		
		long time = System.currentTimeMillis();
		long time_left = 2500L - (time - logoTime);
		if (time_left > 0L) {
			try {
				Thread.sleep(time_left);
			} catch (Exception ex) {
			}
		}
		logoTime = System.currentTimeMillis();
	}
	
	public static void logError(int code) {
		// Only the first error is kept; later codes are ignored while appError is nonzero. Codes
		// without a case keep the default colour.
		if (appError != 0) return;

		appError = code;
		
		int colour = 0xff7f7f;
		
		switch (code) {
			case 1:
				colour = 0xff0000;
				break;
			case 2:
				colour = 0xff00ff;
				break;
			case 3:
				colour = 0xffff00;
				break;
			case 4:
				colour = 0x00ff00;
				break;
			default:
				break;
		}
		ScreenStack.instance.setBackgroundColour(colour);
	}
	
	public abstract void load();

	public static long timeLastFrame = System.currentTimeMillis();

	/** Starts the frame clock again, so time spent loading is not taken as one long frame. */
	public static void resetFrameTime() { timeLastFrame = System.currentTimeMillis(); }
	public static int lastFrameTime = 20;
	public static int fp_deltatime = 0;
	
	
	Timer iTimer = new Timer();
	
	static class MyTimerTask extends TimerTask
	{
	    private final Application application;
		MyTimerTask(Application application)
		{ this.application = application; }
		
	    public void run() 
	    { application.processInternal(); }
	}

	
	/**
	 * If the thread cannot be created, the Error is caught and the app quits instead of running
	 * without a loop.
	 */
	protected final void backgroundLoad() {			
		try {
			Thread myThread = new Thread(this);
			myThread.start();
		}
		catch (Error e) {
			instance.quit();
		}
	}

	static public void setAppLoading() {
			// Skipped when the loading screen is already on show. isLoading later makes
			// processInternal restart the frame clock, so loading time is not counted as a frame.
			if (!Application.lastDrawnScreenWasLoading) {
				Application.isLoading = true;
				try {
					Thread.sleep(50);
				} catch (Exception ex) {}
				BaseScreen.forcePaint();
				try {
					Thread.sleep(50);
				} catch (Exception ex) {}
			}
		}
	
	public final void run() {

		load();
		
		BaseScreen.resetKeys();
		
		Application.loaded = true;
		
		// The clock is reset after load() so the first tick does not measure the whole load as
		// elapsed time.
		timeLastFrame = System.currentTimeMillis();
		
		// drive the main loop from a 20 ms timer
		iTimer.schedule(new MyTimerTask(this), 0, 20);
	}

	public void processInternal()
	{
		// Checked before the paused test so a tick that finds screens shown again resumes and runs
		// a frame at once.
		if (BaseScreen.screensShown > 0 && applicationPaused) {
			unPause();
		}
		
		if (applicationPaused)
		{
			  timeLastFrame = System.currentTimeMillis();
			  return;
		}
		
		if (BaseScreen.screensShown == 0) {
			doPause();
			return;
		}
		
		long time = System.currentTimeMillis();
		
		if (isLoading) {
			isLoading = false;
			timeLastFrame = time;
		}
		
		lastFrameTime = (int)(time - timeLastFrame);
		timeLastFrame = time;

		// Clamped to 10..100 ms, e.g. a 250 ms stall gives 100 and fp_deltatime 6600, while a 5 ms
		// gap gives 10 and 660.
		lastFrameTime = lastFrameTime < 10 ? 10 : (lastFrameTime > 100 ? 100 : lastFrameTime);
		fp_deltatime = lastFrameTime * 66;
		
		if (BaseScreen.pauseDialogShown) {
			// Zeroed after clamping so process() sees no time pass while the pause dialog is up.
			lastFrameTime = 0;
			fp_deltatime = 0;
		}
		SoundBank.process();
		BaseScreen.beginInputProcessing();
		
		try {
			process();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
				
		BaseScreen.endInputProcessing();
        BaseScreen.forcePaint();	
	}
        
	public abstract void startApp() throws MIDletStateChangeException;

	public void destroyApp(boolean unconditional) {
		try {
			this.iTimer.cancel();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void quit() {
		
		try {
			instance.destroyApp(true);
			
		}
		catch (Exception e) {
            e.printStackTrace();
		}
		
		// Static helpers that use instance will fail after this.
		instance.notifyDestroyed();
        instance = null;
	}
 	
	public abstract void pauseApp();
	
	public abstract void doPause();
	
	public abstract void unPause();
	
	
	public static final void gc() { System.gc(); }

	/**
	 * Left-pads with blank to length characters, e.g. (42, 4, ' ') adds blanks at i=10 and i=100,
	 * giving "  42". Zero is returned as blanks only.
	 */
	public static final String formatNumber(int num, int length, char blank) {
		String s = "";
		int i = 1;
		for (int j=1;j<length;j++) {
			if (num/i < 10) {
				s = s + blank;
			}
			i*=10;
		}
		if (num == 0) {
			return s + blank;
		}
		return s + num;
	}
    
    public abstract void process();

	public abstract void resumeSound();

}
