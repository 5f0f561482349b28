/*
 * Base MIDlet that sets up the game and runs it one tick at a time. startThread runs run on a new
 * thread, which calls the subclass's initialize, initialises Screen and starts a GameLoop thread.
 * loopOnce handles the paused and idle states and computes a smoothed, clamped deltaTime and speed
 * that game code reads as statics. It then services repaints, updates audio and calls the
 * subclass's update. pauseGame sets timerReset so the next tick restarts its timing.
 */
package com.dorbeno.j2me.lib.sys;

import ex.Audio;
import ex.Screen;
import ex.StringTable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class Application
   extends MIDlet
   implements Runnable
{
   public static Application instance =
    null;
   public static Display    display =
    null;
   public static boolean started = false;
   public static boolean paused = false;
   /**
    * Set by pauseGame; the next active loopOnce measures from the current time instead of across
    * the pause.
    */
   public static boolean timerReset = false;
   public static boolean exiting = false;
   static {
      Runtime.getRuntime().freeMemory();
   }
   private static int    warningLevel = 0;
   public static long    lastSplashTime;
   /**
    * Ring of the last five tick times; frameIndex -1 means it has not been seeded yet.
    */
   private static long[] frameTimes = new long[5];
   private static int    frameIndex = -1;
   private static long   lastTickTime = System.currentTimeMillis();
   /**
    * Milliseconds per frame after smoothing, kept within 10 to 100; speed is deltaTime times 66,
    * and both are 0 while Screen.frozen is set.
    */
   public static int     deltaTime  = 20;
   public static int     speed      = 0;
   private Thread        thread;
   
   public static void collectGarbage() {
      System.gc();
      Runtime.getRuntime().freeMemory();
   }
   
   public static void delayFrame() {
      // Wait until 2.5 seconds have passed since the previous call
      long delay =
         2500 - (System.currentTimeMillis() - lastSplashTime);
      // On the first call lastSplashTime is 0, so the delay is negative and the call only records
      // the time.
      if (delay > 0) {
         try {
            Thread.sleep(delay);
         }
         catch (Exception e) { ; }
      }
      lastSplashTime = System.currentTimeMillis();
   }
   
   /**
    * Only a call made while warningLevel is 0 changes the colour: levels 1 to 3 choose one of
    * three colours and any other level the default, and once a nonzero level is stored later calls
    * do nothing.
    */
   public static void setWarningColor(int level) {
      if (warningLevel == 0) {
         warningLevel = level;
         int warningColor = 0xFF7F7F;
         switch (level) {
            case 1: warningColor = 0xFF0000; break;
            case 2: warningColor = 0xFF00FF; break;
            case 3: warningColor = 0xFFFF00; break;
            default: break;
         }
         StringTable.warningText.setColor(warningColor);
      }
   }

   /**
    * Runs run on a new thread; an Error while creating or starting it quits the application.
    */
   protected final void startThread() {
      try {
         Thread thread = new Thread(this);
         thread.start();
      }
      catch (Error e) {
         quit();
      }
   }
   
   public abstract void initialize();
   public abstract void update();
   public abstract void startApp();
   public abstract void pauseApp();
   public abstract void onIdle();
   public abstract void renderPaused();

   public Application()
   {
      instance = this;
      display = Display.getDisplay(this);
      collectGarbage();
   }


   /**
    * Does nothing once exiting is set; otherwise it sleeps 50 ms before and after suspending
    * Screen.
    */
   public static void pauseGame()
   {
      if (!exiting) {
         timerReset = true;
         try { Thread.sleep(50); } catch (Exception e) { ; }
         Screen.suspend();
         try { Thread.sleep(50); } catch (Exception e) { ; }
      }
   }

   /**
    * Runs on the thread from startThread; an Error while starting the GameLoop thread destroys the
    * application.
    */
   public final void run() {
      initialize();
      Screen.init();
      started = true;
      lastTickTime = System.currentTimeMillis();
      try {
         GameLoop gameLoop = new GameLoop(this);
         thread = new Thread(gameLoop);
         thread.start();
      }
      catch (Error e) {
         destroyApp(false);
         notifyDestroyed();
      }
   }
   
   public final void loopOnce() {
      // While paused, the paused screen is redrawn if a display is present, the tick time is
      // refreshed so the pause is not counted, and update is skipped.
      if (Screen.displayCount > 0 && paused) {
          renderPaused();
      }
      if (paused) {
         try { this.wait(50); } catch (Exception e) { ; }
         lastTickTime = System.currentTimeMillis();
         return;
      }
      else if (Screen.displayCount == 0) {
         onIdle();
         return;
      }
      // Compute frame time
      try { Thread.sleep(5); } catch (Exception e) { ; }
      long thisTime = System.currentTimeMillis();
      if (timerReset) {
         timerReset = false;
         lastTickTime = thisTime;
      }
      // Check for frame time out (4 seconds)
      if (thisTime - lastTickTime > 4000) {
         // A gap of over 4 seconds resets timing and calls onIdle instead of update.
         lastTickTime = thisTime;
         onIdle();
         return;
      }
      deltaTime = (int) ((long) thisTime - lastTickTime);
      lastTickTime = thisTime;
      // Compute average latency over the last 5 frames
      if (frameIndex == -1) {
         // Seeded with times 32 ms apart, so the first average is 0 and is raised to 10.
         for (int i = 0; i < 5; i++)
            frameTimes[i] = lastTickTime - (i << 5);
         frameIndex = 0;
      }
      // The current time minus the time stored five ticks ago, divided by 5; ticks at 0, 20, 40,
      // 60 and 80 followed by one at 100 give (100 - 0) / 5 = 20.
      deltaTime = (int) ((long) lastTickTime - frameTimes[frameIndex]) / 5;
      frameTimes[frameIndex++] = lastTickTime;
      if (frameIndex >= 5) frameIndex = 0;
      // Limit to acceptable frame rates
      if (deltaTime <  10) deltaTime = 10;
      if (deltaTime > 100) deltaTime = 100;
      // At 20 ms, speed is 1320.
      speed = deltaTime * 66;
      if (Screen.frozen) {
         deltaTime = 0;
         speed = 0;
      }
      Screen.serviceRepaints();
      Audio.update();
      // Run through one tick of the main loop
      try { update(); }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   public void destroyApp(boolean unconditional) {
      try { destroyed = true; }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   public static final void quit() {
      // An exception from destroyApp is printed and does not stop notifyDestroyed.
      try { instance.destroyApp(true); }
      catch (Exception e) { e.printStackTrace(); }
      instance.notifyDestroyed();
      instance = null;
   }

   static       boolean destroyed = false;
   public final static void forceGc() {
      System.gc();
	}

	/**
	 * Adds one '0' for each column the value does not reach; padInt(7, 3, c) gives "007",
	 * padInt(123, 3, c) gives "123" and padInt(0, 3, c) gives "000".
	 */
	public final static String padInt(int val, int columns, char c1) {
		String s1 = "";
      int power = 1;
      for (int i = 1; i < columns; i++) {
         if (val / power < 10) { s1 += '0'; }
         power *= 10;
      }
		if (val == 0) return s1 + '0';
		return s1 + val;
	}
}
