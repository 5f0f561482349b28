/*
 * Runs a MIDlet's game loop: run() calls initGame, then starts a thread whose runnable paces
 * frames, calls tick and queues itself again with callSerially until destroyApp sets destroyed.
 * Each tick either handles pause and resume, based on ScaledCanvas.visibleCount, or averages the
 * frame time over five frames, clamps it to 10 to 100 ms, and runs sound, input, updateMenu and
 * repaint in that order. State is shared through static fields so the library and subclasses read
 * the timing and flags without a reference.
 */
package com.dorbeno.j2me.lib.sys;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.snd.SoundBank;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class Application extends MIDlet implements Runnable {
	/**
	 * Cleared by quit after notifyDestroyed; instance keeps its value.
	 */
	public static Application currentApplication = null;
	/** the running application as the library (SoundBank, FixedPoint) reads it */
	public static Application instance = null;
	public static Display display = null;
	public static boolean running = false;
	public static boolean paused = false;
	public static boolean resetTiming = false;
	public static boolean stopped = false;
	static {
		Runtime.getRuntime().freeMemory();
	}
	public static int colorMode = 0;
	public static long lastSplashTime;
	private static long frameTimes[] = new long[5];
	private static int frameTimeIndex = -1;
	public static long lastFrameMillis = System.currentTimeMillis();
	public static int frameTime = 20;
	public static int frameUnits = 0;
	static boolean destroyed = false;
	Thread thread;
	
	public abstract void initGame();
	public abstract void updateMenu();
	public abstract void startApp() throws MIDletStateChangeException;
	public abstract void pauseApp();
	public abstract void pauseGame();
	public abstract void resumeGame();
	public abstract void restartSound();
	
	public Application() {
		currentApplication = this;
		instance = this;
		display = Display.getDisplay(this);
		freeMemory();
	}

	public static final void freeMemory() {
		collectGarbage();
		Runtime.getRuntime().freeMemory();
	}

	public static final void waitForSplash() {
		long wait;
		// The splash lasts at least 2500 ms since the last stamp: shown 1000 ms ago sleeps 1500
		// ms, shown 3000 ms ago sleeps not at all.
		if( (wait = 2500 - (System.currentTimeMillis() - lastSplashTime)) > 0 ) {
			try {
				Thread.sleep( wait );
			} catch( Exception e ) {}
		}
		lastSplashTime = System.currentTimeMillis();
	}

	public static final void setColorMode( int mode ) {
		// Only the first call with a nonzero mode takes effect, because colorMode is then set; an
		// unlisted mode keeps 0xff7f7f.
		if( colorMode == 0 ) {
			colorMode = mode;
			int color = 0xff7f7f;
			switch( mode ) {
				case 1: color = 0xff0000; break;
				case 2: color = 0xff00ff; break;
				case 3: color = 0xffff00; break;
				case 4: color = 0x00ff00; break;
			}
			((LayoutFonts) LayoutFonts.instance).backgroundColor = color;
		}
	}

	protected final void startThread() {
		try {
			Thread thread = new Thread( this );
			thread.start();
		} catch( Error e ) {
			// A thread that cannot be created ends the application.
			quit();
		}
	}

	public static final void suspend() {
		if( !stopped ) {
			// Makes the next tick measure from its own time, so the sleeps here do not count as
			// one long frame.
			resetTiming = true;
			try {
				Thread.sleep( 50 );
			} catch( Exception e ) {}
			ScaledCanvas.repaintCurrent();
			try {
				Thread.sleep( 50 );
			} catch( Exception e ) {}
		}
	}

	public final void run() {
		initGame();
		ScaledCanvas.clearKeyState();
		running = true;
		lastFrameMillis = System.currentTimeMillis();
		try {
			thread = new Thread( new Runnable() {
				public final void run() {
					if( destroyed == false ) {
						// A frame at most every 20 ms, the frame of 024's twin of this loop (a 20 ms timer); faster frames, each counted as 10 ms at least, ran play some 16 times too fast
						try { Thread.sleep( Math.max( 0, 20 - (System.currentTimeMillis() - lastFrameMillis) ) ); } catch( InterruptedException e ) {}
						tick();
						// Queues the runnable again on the display's event thread; once destroyed
						// is true it is not queued and the loop ends.
						Application.display.callSerially( this );
					}
				}
			} );
			thread.start();
		} catch( Error e ) {
			destroyApp( false );
			notifyDestroyed();
		}
	}

	public final void tick() {
		if( ScaledCanvas.visibleCount > 0 && paused ) {
			resumeGame();
		}

		if( paused ) {
			// wait() needs this object's monitor, so it is taken for the 50 ms pause.
			try { synchronized( this ) { wait( 50 ); } } catch( Exception e ) {}
			// Restamped while paused so the first frame after resuming is not as long as the
			// pause.
			lastFrameMillis = System.currentTimeMillis();
			return;
		}
		else if( ScaledCanvas.visibleCount == 0 ) {
			pauseGame();
			return;
		}

		long currentTime = System.currentTimeMillis();
		if( resetTiming ) {
			resetTiming = false;
			lastFrameMillis = currentTime;
		}
		frameTime = (int) (currentTime - lastFrameMillis);
		lastFrameMillis = currentTime;

		if( frameTimeIndex == -1 ) {
			for( int i = 0; i < 5; ++i ) {
				frameTimes[ i ] = lastFrameMillis - (5 - i) * 32;
			}
			frameTimeIndex = 0;
		}

		// Average over five frames: the slot about to be overwritten holds the time from five
		// ticks ago. Seeded 32 ms apart, the first result is 160 / 5 = 32 ms.
		frameTime = (int) (lastFrameMillis - frameTimes[ frameTimeIndex ]) / 5;
		frameTimes[ frameTimeIndex++ ] = lastFrameMillis;
		if( frameTimeIndex >= 5 ) frameTimeIndex = 0;
		// A 4 ms average becomes 10 and a 250 ms one 100, so frameUnits stays between 660 and
		// 6600; 32 ms gives 2112.
		frameTime = frameTime < 10 ? 10 : frameTime > 100 ? 100 : frameTime;
		frameUnits = frameTime * 0x42;

		// With a dialog shown, game time stands still, yet input and repaint go on.
		if( ScaledCanvas.dialogVisible ) {
			frameTime = 0;
			frameUnits = 0;
		}
		SoundBank.process();
		ScaledCanvas.beginInputFrame();
		try {
			updateMenu();
		} catch( Exception e ) {
			e.printStackTrace();
		}
		ScaledCanvas.endInputFrame();
		ScaledCanvas.repaintCurrent();
	}
	
	public void destroyApp(boolean unconditional) {
		System.out.println("destroy APP");
		try {
			destroyed = true;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static final void quit() {
		try {
			currentApplication.destroyApp(true);
		} catch(Exception e){
			e.printStackTrace();
		}
		currentApplication.notifyDestroyed();
		currentApplication = null;
	}

	public static final void collectGarbage() {
		System.gc();
	}
}
