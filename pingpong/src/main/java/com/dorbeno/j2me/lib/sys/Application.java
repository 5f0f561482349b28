package com.dorbeno.j2me.lib.sys;

import com.dorbeno.j2me.lib.canvas.GameCore;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 039's MIDlet base (not the studio library's Application, whose loop and screens this build does
 * not use): startLoop runs initGame on its own thread, then calls updateScreen once a frame with
 * the frame time in timeStep (16.16 seconds) and frameTicks/frameDelta (milliseconds). Written
 * from its callers in GameApp, GameMenuScreen, GameCore and OpponentSelectScreen.
 */
public abstract class Application extends MIDlet implements Runnable {
	public static Application instance = null;
	public static MIDlet midlet = null;
	public static Display display = null;

	/** Set once initGame has run; the menu ignores keys before. */
	public static boolean active = false;
	public static boolean suspended = false;
	/** Draws the loading bar over the current screen while set. */
	public static boolean loading = false;
	public static boolean loadingDrawn = false;
	public static boolean keysEnabled = true;
	public static boolean userActive = false;

	public static int frameTicks = 0;
	public static int frameDelta = 0;
	public static int timeStep = 0;

	/** Told when the canvas is hidden (onHide). */
	public static PauseListener listener = null;

	public static int errorCode = 0;

	public static boolean appPaused = false;
	protected boolean saveOnExit = true;

	private Thread loop;
	private volatile boolean running;

	public interface PauseListener {
		void onPause();
	}

	public Application() {
		instance = this;
		midlet = this;
		display = Display.getDisplay(this);
	}

	public abstract void initGame();

	public abstract void updateScreen();

	/** Loads what every screen shares; this build loads nothing here. */
	public void loadResources() {
	}

	protected final void startLoop() {
		running = true;
		loop = new Thread(this);
		loop.start();
	}

	public final void run() {
		loading = true;
		initGame();
		loading = false;
		active = true;
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			int ms = (int) (now - last);
			last = now;
			if (ms > 100) ms = 100;
			frameTicks = ms;
			frameDelta = ms;
			timeStep = (ms << 16) / 1000;
			try {
				if (!appPaused) {
					GameCore.flushKeys();
					updateScreen();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Keeps only the first error code. */
	public static void error(int code) {
		if (errorCode == 0) errorCode = code;
		System.out.println("ERROR: " + code);
	}

	public static void collectGarbage() {
		System.gc();
	}

	/** Frees memory before a save is written. */
	public static void beginSave() {
		collectGarbage();
	}

	public static void beginScreenChange() {
		keysEnabled = false;
	}

	public static void endScreenChange() {
		keysEnabled = true;
	}

	public static void lockScreen() {
		suspended = true;
	}

	public static void unlockScreen() {
		suspended = false;
	}

	/** Waits for the pending paint. */
	public static void syncScreen() {
		GameCore.flush();
	}

	public static void clearScreen() {
		GameCore.repaint2();
	}

	public void destroyApp(boolean unconditional) {
		running = false;
	}

	public static void quit() {
		try {
			instance.destroyApp(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		instance.notifyDestroyed();
	}
}
