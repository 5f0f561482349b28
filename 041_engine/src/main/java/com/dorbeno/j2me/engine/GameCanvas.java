/*
 * Runs the game on a fixed 480x650 logical screen, with a thread that loops over Game.update and
 * repaint at roughly 30 frames a second, and a second thread that runs a CanvasRunner. Key presses
 * and taps on an on-screen keypad image are turned into bits of the static keyState, which game
 * code reads through isKeyHeld, anyKeyHeld and consumeKey. Pausing goes through pauseGame, which
 * sets the shared paused flag that the loop clears on its next pass. While the device width
 * differs from 480, a rotate-screen image replaces the game and key input is discarded. Digit keys
 * also feed a multi-tap text entry that writes into a caller's char buffer.
 */
package com.dorbeno.j2me.engine;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements unnamed.Pausable, Runnable {

	public static boolean paused;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public static GameCanvas instance;
	 private static Thread gameThread;
	public static int tick = 0;
	private static long keyRepeatUntil;
	public static String appVersion;
	public static String displayName;
	public static boolean debugMode;
	public static MIDletMM midlet = null;
	private Image touchImage, rotateImage;
	private int buttonTop = screenHeight;
	private int buttonWidth, buttonHeight;
	private int cellWidth = 80, cellHeight = 28;
	private int selectedCol, selectedRow;
	private boolean touchPressed = false;
	/**
	 * One bit per key: digits 0-9 use bits 0-9, pound bit 10, star bit 11, and the negative key
	 * codes -1..-7 bits 12-18.
	 */
	private static int keyState;
	private static long lastMultiTapTime;
	private static byte multiTapKey;
	private static byte lastMultiTapKey;
	public static byte multiTapPos;

	public final void resume() {
		System.gc();
		paused = false;
	}

	public final void pause() {
		pauseGame();
	}

	public static void collectGarbage() {
		System.gc();
		Thread.yield();
	}

	protected final void showNotify() { // called when the canvas becomes visible
		resetKeys();
		System.gc();
		paused = false;
		super.showNotify();
	}

	protected final void hideNotify() {
		if (Game.state == 5)
		{
			pauseGame();
		}
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		}
		super.hideNotify();
	}

	private static void pauseGame() {
		paused = true;
		if (Game.state == 5)
		{
			Screen.savedSubState = Game.subState;
		}
		Game.update();
		Screen.mode = 2;
		System.gc();
	}

	static {
		Runtime.getRuntime().freeMemory();
	}

	public GameCanvas(MIDletMM midlet) {


		GameCanvas.midlet = midlet;
		instance = this;
		this.setFullScreenMode(true);

		screenWidth = 480;
		screenHeight = 650;
		// The field initializer ran while screenHeight could still be 0, so the keypad top is set
		// again here, placing the keypad image just below the 480x650 game area.
		buttonTop = screenHeight;
		
		// A device whose width is not 480 at start-up gets the rotate screen and fixedSize, so
		// sizeChanged never clears it and the next tap ends the app.
		if (screenWidth != this.getWidth()) {
			rotateScreenShown = true;
			fixedSize = true;
		}
		Display.getDisplay(GameCanvas.midlet);

		Image.createImage(screenWidth, screenHeight);

		appVersion = ((MIDlet)midlet).getAppProperty("MIDlet-Version");

		
try {
rotateImage = Image.createImage("/RotateScreen.png");
} catch (Exception e) {}
 try {
touchImage = Image.createImage("/touch.png");
buttonWidth = touchImage.getWidth();
// The image holds two keypad pictures stacked vertically, normal on top and pressed below, so one
// keypad is half its height and 4 rows by 3 columns of cells.
buttonHeight = touchImage.getHeight()/2;
cellWidth = touchImage.getWidth()/3;
cellHeight = buttonHeight/4;
} catch (Exception e) {} 
centerX = screenWidth>>1;
centerY = screenHeight>>1;
	
		Game.init();
		new Random(System.currentTimeMillis());



		
		gameThread = new Thread(this);
		gameThread.start();
        
		Thread canvasRunner = new Thread(new CanvasRunner(this));
		canvasRunner.start();
	}

	/** The main game loop, run on the game thread. */
	public final void run() {
		try
		{
			while (true) {

				// Input is thrown away each pass while the rotate prompt is shown.
				if (rotateScreenShown) {
					resetKeys();
				}
				
				// A pause is handled once: keys are cleared and the flag reset, and if the screen
				// is in mode 1 and suspendable the game moves to state 6.
				if (paused) {
					if ((Screen.mode == 1) && (Screen.suspendable)) {
						Game.setState((byte) 6);
						Game.enterState();
					}

					resetKeys();
					paused = false;
					
					continue;
				}

				long startTime = System.currentTimeMillis();

				// A true result from Game.update means the game is over, so the MIDlet is
				// destroyed and the loop stops.
				if (Game.update()) {
					midlet.destroyApp(true);
					break;
				}

					repaint();
					serviceRepaints();
					// Each frame lasts at least 33 ms: a 20 ms sleep, then yielding until 33 ms
					// have passed since the frame started.
					Thread.sleep(20);
					while (System.currentTimeMillis() - startTime < 33)
						Thread.yield();

					// a frame that took too long pauses the game
					if ((!Game.slowFrameExpected)
							&& (System.currentTimeMillis() - startTime > 3000)
							&& (Screen.mode == 1))
						pauseGame();

					// The slow-frame allowance covers only the frame in which it was set.
					Game.slowFrameExpected = false;
				}
		}
		catch (Exception local) {
			System.out.println("---> Exception Caught:" + local.getMessage());
			local.printStackTrace();
		}
				catch (OutOfMemoryError local) {
					System.out.println("---> OutOfMemory Caught:" + local.getMessage());
					local.printStackTrace();
				}
			}

	public final void refreshScreen() {
		Game.forceRedraw = true;
		repaint();
		serviceRepaints();
	}

	

	public final void paint(Graphics g) {
		if (rotateScreenShown) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			g.drawImage(rotateImage, this.getWidth()/2, this.getHeight()/2,Graphics.HCENTER | Graphics.VCENTER);
			return;
		}

		Game.draw(g, screenWidth, screenHeight);
		// The clip limits drawing to the upper half of the image; when a cell is pressed, the
		// image is drawn buttonHeight higher and clipped to that cell, so only that cell shows the
		// pressed picture.
		g.setClip(0, buttonTop, buttonWidth, buttonHeight);
		g.drawImage(touchImage, 0, buttonTop, 0);
		if (touchPressed) {
			g.setClip(selectedCol * cellWidth, buttonTop + selectedRow
					* cellHeight, cellWidth, cellHeight);
			g.drawImage(touchImage, 0, buttonTop - buttonHeight, 0);
		}
	}

	protected final void keyPressed(int keyCode) {

		int mask = keyCodeToMask(keyCode);

		if (mask != 0) {
			pressKey(mask);
		} 

		// The first press sets a repeat deadline 500 ms ahead; presses before a release push it
		// 250 ms ahead. keyReleased zeroes it so the next press starts at 500 again.
		if (!Settings.noKeyRepeat) {
			if (keyRepeatUntil == 0L) {
				keyRepeatUntil = System.currentTimeMillis() + 500L;
			} else {
				keyRepeatUntil = System.currentTimeMillis() + 250L;
			}
		}
		try {
			Thread.sleep(20);
		} catch (Exception e) {
		}
	}

	protected final void keyReleased(int keyCode) {
		int mask;
		releaseKey(mask = keyCodeToMask(keyCode));
		keyRepeatUntil = 0L;
	}

	public final void pointerPressed(int x, int y) {
		// Once fixedSize is set, any tap ends the app.
		if(fixedSize)
			midlet.destroyApp(true);

		// the strip just above the keypad acts as the soft keys
		if (y > buttonTop - 40 && y < buttonTop)
			if (x < screenWidth >> 1)
				keyPressed(-6);
			else
				keyPressed(-7);
		
		// Cells are numbered as a phone keypad: 1-9, then 10 star, 11 zero, 12 pound. A tap in row
		// 1, column 1 gives 5 and presses KEY_NUM5.
		switch (keyAtPointer(x, y)) {
		case 0:
			break;
		case 1:
			keyPressed(KEY_NUM1);
			touchPressed=true; break; 
		case 2:
			keyPressed(KEY_NUM2);
			touchPressed=true; break; 
		case 3:
			keyPressed(KEY_NUM3);
			touchPressed=true; break; 
		case 4:
			keyPressed(KEY_NUM4);
			touchPressed=true; break;
		case 5:
			keyPressed(KEY_NUM5);
			touchPressed=true; break; 
		case 6:
			keyPressed(KEY_NUM6);
			touchPressed=true; break; 
		case 7:
			keyPressed(KEY_NUM7);
			touchPressed=true; break; 
		case 8:
			keyPressed(KEY_NUM8);
			touchPressed=true; break; 
		case 9:
			keyPressed(KEY_NUM9);
			touchPressed=true; break; 
		case 10:
			keyPressed(KEY_STAR);
			touchPressed=true; break; 
		case 11:
			keyPressed(KEY_NUM0);
			touchPressed=true; break;
		case 12:
			keyPressed(KEY_POUND);
			touchPressed=true; break;

		}
	}

	protected final void pointerDragged(int x, int y) {

	}

	protected final void pointerReleased(int x, int y) {
		// the strip just above the keypad acts as the soft keys
		if (y > buttonTop - 40 && y < buttonTop)
			if (x < screenWidth >> 1)
				keyReleased(-6);
			else
				keyReleased(-7);

		// When a cell was pressed, the stored cell is released rather than the one under the
		// finger, so sliding off the cell cannot leave its key held.
		switch (touchPressed ? selectedRow * 3 + selectedCol + 1 : keyAtPointer(x, y)) {
		case 1:
			keyReleased(KEY_NUM1);
			touchPressed=false; break; 
		case 2:
			keyReleased(KEY_NUM2);
			touchPressed=false; break; 
		case 3:
			keyReleased(KEY_NUM3);
			touchPressed=false; break; 
		case 4:
			keyReleased(KEY_NUM4);
			touchPressed=false; break; 
		case 5:
			keyReleased(KEY_NUM5);
			touchPressed=false; break; 
		case 6:
			keyReleased(KEY_NUM6);
			touchPressed=false; break; 
		case 7:
			keyReleased(KEY_NUM7);
			touchPressed=false; break; 
		case 8:
			keyReleased(KEY_NUM8);
			touchPressed=false; break; 
		case 9:
			keyReleased(KEY_NUM9);
			touchPressed=false; break; 
		case 10:
			keyReleased(KEY_STAR);
			touchPressed=false; break; 
		case 11:
			keyReleased(KEY_NUM0);
			touchPressed=false; break;
		case 12:
			keyReleased(KEY_POUND);
			touchPressed=false; break;

		}
		
		// KEY_NUM5 is always released and the pressed look cleared, whatever was touched.
		keyReleased(KEY_NUM5);
		touchPressed=false;
	}

	// Returns 1..12 for the touched keypad cell (row-major, 3 columns), 0 if none
	private int keyAtPointer(int x, int y) {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 3; col++) {
				// Inequalities are strict, so a tap exactly on a cell border matches no cell; the
				// matched cell is stored for paint and pointerReleased.
				if (x > col * cellWidth && x < (col + 1) * cellWidth
						&& y > buttonTop + row * cellHeight
						&& y < buttonTop + (row + 1) * cellHeight) {
					selectedCol = col;
					selectedRow = row;
					return row * 3 + col + 1;
				}
			}
		}
		return 0;
	}			// End of keyAtPointer method

	// Maps a key code to its bit in keyState and records the multi-tap digit
	private static int keyCodeToMask(int keyCode) {
		// multiTapKey stays -1 for any non-digit key, which cycleMultiTap treats as writing a NUL
		// character.
		multiTapKey = -1;
		switch (keyCode) {
		case -1:
			return 4096;
		case -2:
			return 8192;
		case -3:
			return 16384;
		case -4:
			return 32768;
		case -5:
			return 65536;
		case -6:
			return 131072;
		case -7:
			return 262144;
		case KEY_POUND:
			return 1024;
		case KEY_STAR:
			return 2048;
		case KEY_NUM0:
			multiTapKey = digit0;
			return 1;
		case KEY_NUM1:
			multiTapKey = digit1;
			return 2;
		case KEY_NUM2:
			multiTapKey = digit2;
			return 4;
		case KEY_NUM3:
			multiTapKey = digit3;
			return 8;
		case KEY_NUM4:
			multiTapKey = digit4;
			return 16;
		case KEY_NUM5:
			multiTapKey = digit5;
			return 32;
		case KEY_NUM6:
			multiTapKey = digit6;
			return 64;
		case KEY_NUM7:
			multiTapKey = digit7;
			return 128;
		case KEY_NUM8:
			multiTapKey = digit8;
			return 256;
		case KEY_NUM9:
			multiTapKey = digit9;
			return 512;
		}

		// Unknown codes give mask 0, so keyPressed sets no bit and keyReleased clears none.
		return 0;
	}

	public static int getKeyState() {
		return keyState;
	}

	
	public static synchronized void resetKeys() {
		keyState = 0;
		multiTapKey = -1;
		keyRepeatUntil = 0L;
	}

	
	public static synchronized void releaseKey(int mask) {
		// XOR with all ones is the bitwise complement, so only the bits in mask are cleared.
		keyState &= (mask ^ 0xFFFFFFFF);
	}

	
	public static boolean isKeyHeld(int mask) {
		return ((keyState & mask) != 0);
	}

	
	public static boolean anyKeyHeld() {
		return (keyState != 0);
	}

	
	/**
	 * Test and clear happen under the class lock, so a press is reported true once and pressKey or
	 * releaseKey cannot run in between.
	 */
	public static synchronized boolean consumeKey(int key) {
		if (!isKeyHeld(key))
			return false;
		releaseKey(key);
		return true;
	}

	
	public static void resetMultiTap() {
		// With position -1, the next cycleMultiTap moves to index 0 before writing.
		multiTapPos = -1;
		lastMultiTapKey = -1;
	}

	//MutiTap Characters
	private static byte 
	 	digit0,digit1,digit2,digit3,digit4,digit5,digit6,digit7,digit8,digit9;
	
	static {
		// Each value is the row of multiTapChars used for that digit key.
		digit0 = 0;
		digit1 = 1;
		digit2 = 2;
		digit3 = 3;
		digit4 = 4;
		digit5 = 5;
		digit6 = 6;
		digit7 = 7;
		digit8 = 8;
		digit9 = 9;
	}
		
	

	/**
	 * Row n lists the characters for digit key n in cycling order, ending with the digit itself.
	 */
	private static char[][] multiTapChars = {
	
		{ ' ', '0'},
		{ '-', '.', '?', '!', '[', ']', '1' },
		{ 'A', 'B', 'C', '2' }, 
		{ 'D', 'E', 'F', '3' }, 
		{ 'G', 'H', 'I', '4' }, 
		{ 'J', 'K', 'L', '5' }, 
		{ 'M', 'N', 'O', '6' }, 
		{ 'P', 'Q', 'R', 'S', '7' }, 
		{ 'T', 'U', 'V', '8' },
		{ 'W', 'X', 'Y', 'Z', '9' }, 
	};

	
	// Multi-tap text entry: a new key (or a pause over a second) moves to the next
	// position, repeating the same key cycles through its characters
	public static void cycleMultiTap(char[] buffer) {

		// A gap of over 1000 ms since the last tap ends the current character, so even the same
		// key moves on to the next position.
		if (System.currentTimeMillis() > lastMultiTapTime + 1000) {
			lastMultiTapKey = -1;
		}
		if (multiTapPos >= buffer.length) {
			return;
		}
	
		// The position stops at the last index, so further keys overwrite the final character.
		if ((lastMultiTapKey != multiTapKey) && (multiTapPos < buffer.length - 1)) {
			multiTapPos++;
		}
		if (multiTapPos >= 0) { 
			byte pos = multiTapPos;
			char ch = buffer[multiTapPos];
			char c;
			if (multiTapKey != -1) { 
				// A character not in the key's row starts at the row's first entry. Example:
				// buffer[0] is ' ' and key 2 gives 'A'; pressing 2 again within a second gives
				// 'B', and after '2' it wraps back to 'A'.
				c = multiTapChars[multiTapKey][0];
				for (int j = 0; j < multiTapChars[multiTapKey].length; j++) {
					if (ch == multiTapChars[multiTapKey][j]) {
						j++;
						if (j >= multiTapChars[multiTapKey].length) {
							j = 0;
						}
						c = multiTapChars[multiTapKey][j];
						break;
					}
				}
			} else {
				c = '\000';
			}
			buffer[pos] = c;
			lastMultiTapKey = multiTapKey;
			lastMultiTapTime = System.currentTimeMillis();
		}
	}

	
	public static synchronized void pressKey(int mask) {
		keyState |= mask;
	}

	// Scaling

	public static boolean rotateScreenShown = false;
	private boolean fixedSize;

	/**
	 * With a size fixed at start-up, changes are ignored; otherwise any width other than 480 shows
	 * the rotate screen and returning to 480 hides it.
	 */
	protected final void sizeChanged(int w, int h) {
		if (fixedSize)
			return;
		if (w != screenWidth) {
			rotateScreenShown = true;
			return;
		}

		rotateScreenShown = false;
	}

}					// End of GameCanvas class
