package com.dorbeno.j2me.lib.sys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameServices;
import unnamed.GameScreen2;
import unnamed.SoundPlayer;

public abstract class Application extends MIDlet implements Runnable{
	public Timer timer = new Timer();
	
	public static Application 		instance = null;
	public static Display 			display = null;
	
	public static boolean 		loaded = false;					// Indicates resources are loaded and ready for use
	public static boolean		applicationPaused = false;
	public static boolean   isLoading = false;
    public static boolean   lastDrawnScreenWasLoading = false;
	public static long  startingMemory = Runtime.getRuntime().freeMemory();
	
	public static int appError = 0;
	public static long logoTime;
	
	private static long[] frameTimes = new long[3];
	private static int frameIndex = -1;
	
	
	public static long timeLastFrame = System.currentTimeMillis();
	public static int lastFrameTime = 20;					// Time between frames in milliseconds
	public static int fp_deltatime = 0;						// Time passed in fixed point. Equals lastFrameTime with some fractional resolution
	
	public Application(){
		instance = this;
		display  = Display.getDisplay(instance);
		
		Application.printMemoryStatus();
	}
	
	public static void printMemoryStatus(){
		Application.gc();
		
		final long free = Runtime.getRuntime().freeMemory();
		// startingMemory is the free memory when this class was loaded, so "used" is the drop
		// since then and may be negative.
		final long total = startingMemory;
		
		System.out.println("Memory Status: "+(total-free)+" / "+total+" ["+free+" free]");
	}
	
	public static byte[] getResourceFromJar(String resourceName){
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A missing resource makes getResourceAsStream return null. The resulting exception is
			// caught and null is returned, as it is for any read failure.
			InputStream is = instance.getClass().getResourceAsStream(resourceName);
			int ch;				
			while ((ch = is.read()) != -1){
				baos.write(ch);
			}
			is.close();
			return baos.toByteArray();
		}
		catch (Exception err){ return null; }
	}
	
	// hold on to the logo for a bit, so they have a chance to actually see it
	public static void waitForLogoTimeout () {
		long timewaited = System.currentTimeMillis() - logoTime;
		// Waits until at least 250 ms have passed since logoTime. logoTime is then reset, so a
		// following call waits another 250 ms.
		long timeleft = 250 - timewaited;
		
		if (timeleft > 0) {
			try {
				Thread.sleep (timeleft);
			}
			catch (Exception e) {}
		}
		
		logoTime = System.currentTimeMillis();
	}
	
	// Keep record of only the first error and set the matching error color
	public static void logError(int err){
		// Only the first error is kept; later calls change neither appError nor the color.
		if (appError != 0)
			return;
		
		appError = err;
		
		int color;
		
		switch (appError){
		    case 1:
		    	color = 0x00FF0000;
		    	break;
		    case 2:
		    	color = 0x00FF00FF;
		    	break;
		    case 3:
		    	color = 0x00FFFF00;
		    	break;
		    default:
		    	color = 0x00FF7F7F;
		    	break;		
		}
		
		GameServices.screen.errorColor = color;
	}
	
	public abstract void startApp() throws MIDletStateChangeException;
	public abstract void pauseApp();
	
	public abstract void load();
	public abstract void process();
	
	public final void start2(){		
		try{
			// An Error from creating or starting the thread, such as OutOfMemoryError, is caught
			// below and ends the application.
			Thread loadThread = new Thread(this);
			loadThread.start();
		}
		catch (Error err){
			// If we reach this point then the system couldn't spawn a thread to load resources,
			// so we have no choice but to quit
			quit();
		}
	}
	
	// Inform the current GameScreen that we are loading, if that is the case (normally after doing a blocking I/O operation)
	public static void setAppLoading(){
		// Returns at once if the loading screen was already drawn. Otherwise the sleeps around the
		// repaint request give the screen time to draw the loading state before blocking work
		// continues.
		if (lastDrawnScreenWasLoading)
			return;
		
		isLoading = true;
		
		try{ Thread.sleep(50); } 
        catch (Exception err){}
        
		GameScreen2.repaintCurrent();
		
		try{ Thread.sleep(50); } 
        catch (Exception err){}
	}
	
	// Loading thread
	public final void run(){		
		load();
				
		GameScreen2.resetInput();
		loaded = true;
		 
		timeLastFrame = System.currentTimeMillis();
		// This runs on the load thread after load() returns. It ticks every 40 ms starting
		// immediately, and only destroyApp cancels the timer.
		timer.schedule(new TimerTask(){ public final void run(){ Application.this.processInternal(); }}, 0, 40);
	}
	
	// Run logical processes and render game screens
	public void processInternal(){
		// Check to see if we need to unpause
		if (GameScreen2.showCount > 0){
			// We went from not-visible to visible, so unpause
			if (applicationPaused)
				unPause();
		}						
		
		// If application is paused, then discard input and 
		// don't process or render anything
		if (applicationPaused){
			// Unpause is tested above, so a newly visible screen resumes in this same tick. Until
			// then the frame clock is kept current and nothing is processed.
			timeLastFrame = System.currentTimeMillis();
			return;
		}
		// If there are no visible screens, then pause
		if (GameScreen2.showCount == 0){						
			doPause();
			return;
		}
		
		// Calculate time since last frame
		final long now = System.currentTimeMillis();		
		
		// If we were loading, then clear the time on the current frame
		if (isLoading){
			isLoading = false;
			timeLastFrame = now;
		}
		
		lastFrameTime = (int) (now-timeLastFrame);
						
		timeLastFrame = now;
		
		// keeps track of last 3 frame times, and takes the average of those
		if (frameIndex == -1){
			// Seeds the history with timestamps 32 ms apart so the first averages have earlier
			// samples to use. The very first frame yields 0, which the clamp below raises to 10.
			for (int i = 0; i < 3; i++)
				frameTimes[i] = timeLastFrame - (i*32);
			
			frameIndex = 0;
		}
		
		// Average of the last three frames: slot frameIndex holds the timestamp from three ticks
		// ago. With ticks at 0, 40 and 80 and now 120, the result is (120-0)/3 = 40.
		lastFrameTime = (int) (timeLastFrame-frameTimes[frameIndex])/3;

		frameTimes[frameIndex++] = timeLastFrame;
		if (frameIndex >= 3)
			frameIndex = 0;
		
		lastFrameTime = lastFrameTime < 10 ? 10 : lastFrameTime > 100 ? 100 : lastFrameTime;
		// lastFrameTime is clamped to 10..100 ms first, so fp_deltatime stays within 660..6600.
		// For example, 40 ms gives 2640.
		fp_deltatime = lastFrameTime*66;
		
		// While a menu is open, process still runs but sees zero elapsed time.
		if (GameScreen2.menuOpen){ lastFrameTime = 0; fp_deltatime = 0; }
		
		// Resume sound		
		SoundPlayer.resume();
				
		// Process player input		
		GameScreen2.saveKeys();
		// Exceptions from process are printed and swallowed, so endFrame and the repaint still run
		// and the timer keeps ticking.
		try{ process(); } catch (Exception err){err.printStackTrace();} 
		GameScreen2.endFrame();
		
		// Schedule a repaint
		GameScreen2.repaintCurrent();
	}
	
	public final static void quit(){
		try{ instance.destroyApp(true); }
		catch (Exception err){err.printStackTrace();}
		
		instance.notifyDestroyed();	
		// instance is null after this, so getResourceFromJar and quit must not be called
		// afterwards.
		instance = null;
	}
	
	public void destroyApp(boolean unconditional){
		try{ 
			timer.cancel();
		}
		catch (Exception err){ err.printStackTrace(); }
	}
	
	public static final void gc(){		
		System.gc();
	}	
	
	public abstract void doPause();
	public abstract void unPause(); 
	public abstract void resumeSound();
		
	public static final String formatNumber(int num, int leadingZeros, char leadChar){		
		// Adds one leadChar per missing digit: formatNumber(7, 3, '0') gives "007" and
		// formatNumber(42, 3, '0') gives "042". Zero returns only lead characters, e.g. "000".
		String r = "";
		
		for (int d = 1, i = 1; i < leadingZeros; i++, d *= 10)
			if (num/d < 10)
				r = r + leadChar;
			
		if (num == 0)
			return r + leadChar;
		
		return r + num;
	}
}
