/*
 * Base of the main loop: run() calls the subclass's load() on its own thread and then schedules a
 * TickTask every 20 ms (1000 / 50). Each tick turns the canvas's shownCount into pause or resume
 * calls, measures frame time into frameDelta and frameUnits, then runs input, sound and the
 * subclass's update(). prepareSwitch sets resetTiming so that time spent switching screens is not
 * counted as a frame.
 */
package com.dorbeno.j2me.lib.sys;

import com.cyreria.GameMidlet;
import com.cyreria.AppBase;

import java.util.Timer;

import javax.microedition.lcdui.Display;

import unnamed.Screen;
import unnamed.MainCanvas;
import app.game.SoundManager;
import unnamed.TickTask;

public abstract class Application2 extends AppBase implements Runnable
{
	public static Application2 instance = null;
	public static Display display = null;
	public static boolean running = false;
	public static boolean paused = false;
	public static boolean resetTiming = false;
	public static boolean busy = false;
	
	public static long initialMemory = Runtime.getRuntime().freeMemory();
	public static int errorCode = 0;
	public static long logoTime;
	public static long frameStart = System.currentTimeMillis();
	public static int frameDelta = 20;
	public static int frameUnits = 0;
	
	public Timer timer = new Timer();
	
	public Application2()
	{
		instance = this;
		
		display = GameMidlet.instance.getDisplay();
		
		Application2.printMemory();
	}
	
	public abstract void load();
	public abstract void update();
	public abstract void resumeIfPaused();
	public abstract void onPause();
	public abstract void doPause();
	public abstract void doResume();
	public abstract void restartMusic();
	
	public static final void printMemory()
	{
		Application2.collectGarbage();
		
		long freeMem = Runtime.getRuntime().freeMemory();
		
		System.out.println( "Memory Status: " + ( initialMemory - freeMem ) + " / " + initialMemory + " [" + freeMem + " free]" );
	}
	
	// Sleeps until at least 2500 ms have passed since logoTime
	public static final void waitForLogoTimeout()
	{
		// Example: if logoTime was 1000 ms ago it sleeps 1500 ms; logoTime is then reset, so the
		// next call waits a full 2500 ms.
		long timeToWait = 2500L - ( System.currentTimeMillis() - logoTime );
		
		if( timeToWait > 0 )
		{
			try
			{
				Thread.sleep( timeToWait );
			}
			catch( Exception e ) { }
		}
		
		logoTime = System.currentTimeMillis();
	}
	
	// Only the first error is recorded; it is shown as a background colour
	public static final void showError( int code )
	{
		if( errorCode == 0 )
		{
			errorCode = code;
			
			// Codes other than 1, 2 and 3 get this pale red.
			int col = 0xFF7F7F;
			
			switch( errorCode )
			{
				case 1: col = 0xFF0000; break;
				case 2: col = 0xFF00FF; break;
				case 3: col = 0xFFFF00; break;
			}
			
			Screen.current.backgroundColor = col;
		}
	}
	
	public final void startThread()
	{
		try
		{
			new Thread( this ).start();
		}
		catch( Error e ) { shutdown(); }
	}
	
	public static final void prepareSwitch()
	{
		// Skipped while busy; otherwise it sleeps about 100 ms in total around one redraw.
		if( !busy )
		{
			resetTiming = true;
			
			try
			{
				Thread.sleep( 50 );
			}
			catch( Exception e ) { }
			
			MainCanvas.redraw();
			
			try
			{
				Thread.sleep( 50 );
			}
			catch( Exception e ) { }
		}
	}
	
	public final void run()
	{
		load();
		MainCanvas.clearKeys();
		
		running = true;
		
		frameStart = System.currentTimeMillis();
		
		timer.schedule( new TickTask( this ), 0, 1000 / 50 );
	}
	
	public final void tick()
	{
		if( MainCanvas.shownCount > 0 && paused )
		{
			doResume();
		}
		
		if( paused )
		{
			// Keeping frameStart current while paused stops the first frame after a resume from
			// measuring the whole pause.
			frameStart = System.currentTimeMillis();
		}
		else
		{
			if( MainCanvas.shownCount == 0 )
			{
				onPause();
			}
			else
			{
				long nextFrameStart = System.currentTimeMillis();

				if( resetTiming )
				{
					resetTiming = false;
					frameStart = nextFrameStart;
				}

				// After a prepareSwitch the difference is 0, which the clamp below turns into 10.
				frameDelta = (int) ( nextFrameStart - frameStart );
				
				frameStart = nextFrameStart;
				// Frame time is clamped to 10..100 ms
				frameDelta = frameDelta < 10 ? 10 : frameDelta > 100 ? 100 : frameDelta;
				// E.g. 20 ms gives 1320 units; the clamp keeps the result between 660 and 6600.
				frameUnits = frameDelta * 66;
				
				if( MainCanvas.frozen )
				{
					// A frozen canvas gets zero time, yet input, sound and update still run.
					frameDelta = 0;
					frameUnits = 0;
				}
				
				MainCanvas.processInput();
				SoundManager.update();
				
				try
				{
					update();
				}
				catch( Exception e ) { e.printStackTrace(); }
			}
		}
	}
	
	public void stopTimer( boolean run )
	{
		try
		{
			timer.cancel();
		}
		catch( Exception e ) { e.printStackTrace(); }
	}
	
	public static final void shutdown()
	{
		try
		{
			instance.stopTimer( true );
		}
		catch( Exception e ) { e.printStackTrace(); }
		
		instance.exit();
		instance = null;
	}
	
	public static final void collectGarbage()
	{
		System.gc();
	}
}
