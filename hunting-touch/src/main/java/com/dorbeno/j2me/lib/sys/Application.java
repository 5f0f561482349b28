/*
 * Base MIDlet that runs startup and the frame loop. startThread runs run() on a new thread; run()
 * calls the subclass's initialize, sets running and starts a Runnable that calls step and queues
 * itself again with Display.callSerially until destroyed is set. Each step handles pause and
 * resume through the subclass hooks, smooths the frame time over five frames, then processes
 * sound, latches keys, calls tick and repaints. Its static fields are the state the rest of the
 * program reads.
 */
package com.dorbeno.j2me.lib.sys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameScreen;
import unnamed.Screen;
import com.dorbeno.j2me.lib.snd.SoundBank;

public abstract class Application extends MIDlet implements Runnable {

	public static Application instance = null;
	public static Display display = null;

	public static boolean running = false;
	public static boolean paused = false;
	public static boolean resetTimingPending = false;
	public static boolean locked = false;

	/* Free memory before launch */
	public static long initialMemory = Runtime.getRuntime().freeMemory();

	/* First error code passed to logError; 0 while none */
	public static int appError = 0;

	private static final int FRAME_TIME = 20;
	static final int FRAME_TIMING_DIVISOR = 66;
	/**
	 * 20 >> 2, so five timestamps are averaged.
	 */
	private static final int FRAME_COUNT = FRAME_TIME >> 2;
	public static long splashStartTime;
	private static long[] frameTimes = new long[FRAME_COUNT];

	/**
	 * -1 means the timestamp ring has not been seeded yet.
	 */
	private static int frameIndex = -1;
	public static long lastFrameTime = System.currentTimeMillis();
	public static int frameDelta = FRAME_TIME;
	/**
	 * frameDelta times 66, or 0 while a menu is open.
	 */
	public static int frameBudget = 0;
	public Thread loopThread;

	public static boolean destroyed = false;

	public Application() {
		instance = this;
		display = Display.getDisplay(instance);
		printMemoryStatus();
	}

	public abstract void initialize();

	public abstract void tick();

	public abstract void startApp() throws MIDletStateChangeException;

	public abstract void pauseApp();

	public abstract void onResume();

	public abstract void onPause();

	public abstract void onRestore();

	public static final void printMemoryStatus() {
		gc();
		long nowFree = Runtime.getRuntime().freeMemory();
		// Used memory is the difference between now and the free memory recorded when the class
		// loaded, measured after a gc.
		String message = "Memory Status: " + (initialMemory - nowFree)
				+ " / " + initialMemory + " [" + nowFree + " free]";
		System.out.println(message);
	}

	public static final void logMessage(String message) {
		System.out.println(message);
		printMemoryStatus();
	}

	/**
	 * Copies the resource one byte at a time. Any exception, such as a missing resource, returns
	 * null.
	 */
	public static final byte[] readResource(final String name) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = instance.getClass().getResourceAsStream(name);
			int c;
			while ((c = in.read()) != -1) {
				out.write(c);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception exc) {
			return null;
		}
	}

	public static final void waitSplash() {
		// Sleeps for whatever is left of 2500 ms since splashStartTime; for example, 900 ms
		// elapsed gives a 1600 ms sleep. The start time is then reset, so a second call waits a
		// full 2.5 s again.
		final long wait = 2500 - (System.currentTimeMillis() - splashStartTime);
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (Exception e) {
			}
		}
		splashStartTime = System.currentTimeMillis();
	}

	/**
	 * Only the first nonzero code is kept and shown. Codes 0 to 4 pick a colour from the table for
	 * the current screen's background, and any other code gets the first entry. A code of 0 leaves
	 * appError at 0, so it does not block later codes.
	 */
	public static final void logError(int code) {
		if (appError == 0) {
			appError = code;

			final int COLOR_TABLE[] = { 0xFF7F7F, 0xFF0000, 0xFF00FF, 0xFFFF00,
					0x00FF00 };
			final int errorColor = (code >= 0 && code < COLOR_TABLE.length) ? COLOR_TABLE[code]
					: 0xFF7F7F;

			((Screen) Screen.current).backgroundColor = errorColor;
		}
	}

	public final void startThread() {
		try {
			/*
			 * Starts the thread
			 */
			Thread t = null;
			t = new Thread(this);
			t.start();
		} catch (Error e) {
			exit();
		}
	}

	/**
	 * Sets resetTimingPending so the next step rebases lastFrameTime and this 100 ms pause is not
	 * counted as frame time. It does nothing while locked.
	 */
	public static final void pumpFrame() {
		if (!locked) {
			resetTimingPending = true;

			try {
				Thread.sleep(0x32);
			} catch (Exception e) {
			}

			GameScreen.repaintCurrent();
			try {
				Thread.sleep(0x32);
			} catch (Exception e) {
			}
		}
	}

	public final void run() {
		/*
		 * Initializes the game
		 */
		initialize();

		/*
		 * Starts the game
		 */
		GameScreen.clearKeys();
		running = true;
		lastFrameTime = System.currentTimeMillis();
		try {
			// The first step runs on this thread; every later step runs through callSerially on
			// the display's event thread, one at a time.
			loopThread = new Thread(new Runnable() {
				public final void run() {
					if (!destroyed) {
						step();
						display.callSerially(this);
					}
				}

			});
			loopThread.start();
		} catch (Error oom) {
			destroyApp(false);
			notifyDestroyed();
		}
	}

	public final void step() {
		// A screen has become visible again while paused, so the subclass ends the pause.
		if (GameScreen.visibleCount > 0 && paused) {
			onPause();
		}

		if (paused) {
			try {
				synchronized (this) {
					wait(0x32);
				}
			} catch (Exception ex) {
			}
			// Refreshed on every paused step so the paused time never counts toward frameDelta.
			lastFrameTime = System.currentTimeMillis();
		} else {
			if (GameScreen.visibleCount == 0) {
				onResume();
				return;
			}

			try {
				Thread.sleep(FRAME_TIME);
			} catch (Exception ex) {
			}

			long now = System.currentTimeMillis();
			if (resetTimingPending) {
				resetTimingPending = false;
				lastFrameTime = now;
			}

			// After a gap over 4 s, the timing restarts from now and the step goes to onResume
			// instead of ticking.
			if (now - lastFrameTime > 4000) {
				/* Ignore long gaps */
				lastFrameTime = now;

				onResume();
				return;
			}

			frameDelta = (int) (now - lastFrameTime);
			lastFrameTime = now;

			/* Smooth out frame times */
			if (frameIndex == -1) {
				// Seeds the ring as if frames arrived every 32 ms, so the first smoothed delta is
				// (now - (now - 160)) / 5 = 32.
				for (int i = 0; i < FRAME_COUNT; i++) {
					frameTimes[i] = lastFrameTime - ((FRAME_COUNT - i) * 32);
				}
				frameIndex = 0;
			}

			// Averages over five frames: the time since the stamp written five steps ago, divided
			// by five.
			frameDelta = ((int) (lastFrameTime - frameTimes[frameIndex]))
					/ FRAME_COUNT;
			frameTimes[frameIndex++] = lastFrameTime;
			if (frameIndex >= FRAME_COUNT) {
				frameIndex = 0;
			}

			// Clamped to 10..100 ms; for example, a computed 4 becomes 10 and 250 becomes 100.
			frameDelta = (frameDelta < FRAME_TIME / 2) ? FRAME_TIME / 2
					: ((frameDelta > FRAME_TIME * 5) ? FRAME_TIME * 5
							: frameDelta);

			frameBudget = frameDelta * FRAME_TIMING_DIVISOR;
			if (GameScreen.inMenu) {
				/* No time passes while in the menu */
				frameBudget = frameDelta = 0;
			}

			SoundBank.process();
			GameScreen.latchKeys();

			// An exception in tick is printed and the frame still releases keys and repaints.
			try {
				tick();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			GameScreen.releaseKeys();

			GameScreen.repaintCurrent();
		}
	}

	public void destroyApp(boolean cd) {
		try {
			destroyed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void exit() {
		try {
			instance.destroyApp(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Runs even if destroyApp throws.
		instance.notifyDestroyed();
		instance = null;
	}

	public static final void gc() {
		System.gc();
	}

	/**
	 * For each i from 1 to pad-1, a pad char is added when number / 10^(i-1) is below 10. For
	 * example, (42, 3, '0'): 42/1 is not below 10, 42/10 = 4 is, so the result is "042". Zero
	 * returns the pad chars plus one more pad char instead of the digit.
	 */
	public static final String padNumber(int number, int pad, char padChar) {
		String str = "";

		for (int i = 1, factor = 1; i < pad; i++, factor *= 10) {
			if (number / factor < 10) {
				str += padChar;
			}
		}

		if (number == 0) {
			return str + padChar;
		}

		return str + number;
	}

}
