/*
 * Full-screen GameCanvas base that double-buffers every frame, turns key and touch events into bit
 * flags read once per game-loop tick, and draws pause and loading overlays over the game's own
 * painting. Almost all state is static and shared by every screen: the clip stack, display size,
 * offscreen buffer, input bitmasks and pause flags. Event callbacks write liveInputState. The loop
 * calls beginInputProcessing, queries keysDown, keysPressed and keysReleased, then calls
 * endInputProcessing. paint resets the clip, renders paintInternal or the pause overlay into the
 * buffer, adds the loading bar, and copies the buffer to the screen.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseScreen extends GameCanvas {

	/*
	 * Static field to ensure all screen objects repaint the offscreen buffer
	 * first. Should be set to true if something changes across all screens that
	 * has a knock-on effect.
	 */
	public static boolean forceRedraw = true;

	/* visibleRect: the clipping rectangle for drawing primitives, etc. */
	public static ClipRect visibleRect = new ClipRect(0, 0, 480, 320);

	/* Arena info */
	public static int displayWidth = 480;
	/**
	 * The constructor replaces both dimensions with the canvas's real size, so 480x320 holds only
	 * until a screen is built.
	 */
	public static int displayHeight = 320;
	/**
	 * Starts from the default height and is recomputed from the real size set in the
	 * constructor.
	 */
	public static int cPointerMenuBarY = displayHeight - 24;

	/* Screen rectangle stack: */
	private static int cMaxRectStack = 5;
	/**
	 * The constructor allocates these slots, so pushVisibleRect copies values into them; a screen
	 * must be constructed before the first push.
	 */
	private static ClipRect[] rectStack = new ClipRect[cMaxRectStack];
	private static int rectStackTop = 0;

	/**
	 * Saves the current clip, then narrows visibleRect to its intersection with newRect, so nested
	 * pushes can only shrink the area. Example: visible (0,0,480,320) and new (100,50,500,100)
	 * give x1=600, y1=150, x2=480, y2=320, hence (100,50,380,100). Rectangles that don't overlap
	 * give a zero or negative width or height.
	 */
	public static void pushVisibleRect(ClipRect newRect) {
		if (rectStackTop >= cMaxRectStack) {
		}

		rectStack[rectStackTop].x0 = visibleRect.x0;
		rectStack[rectStackTop].y0 = visibleRect.y0;
		rectStack[rectStackTop].w = visibleRect.w;
		rectStack[rectStackTop].h = visibleRect.h;

		int  x1, y1, x2, y2;
		x1 = newRect.x0 + newRect.w;
		y1 = newRect.y0 + newRect.h;
		x2 = visibleRect.x0 + visibleRect.w;
		y2 = visibleRect.y0 + visibleRect.h;
		visibleRect.x0 = (newRect.x0 > visibleRect.x0) ? newRect.x0 : visibleRect.x0;
		visibleRect.y0 = (newRect.y0 > visibleRect.y0) ? newRect.y0 : visibleRect.y0;
		visibleRect.w = (short) ((((x1 < x2) ? (x1) : x2)) - visibleRect.x0);
		visibleRect.h = (short) ((((y1 < y2) ? (y1) : y2)) - visibleRect.y0);

		rectStackTop++;
	}

	/**
	 * Restores the rectangle saved by the matching push; a pop on an empty stack does nothing.
	 */
	public static void popVisibleRect() {
		if (rectStackTop > 0) {
			rectStackTop--;
			visibleRect.x0 = rectStack[rectStackTop].x0;
			visibleRect.y0 = rectStack[rectStackTop].y0;
			visibleRect.w = rectStack[rectStackTop].w;
			visibleRect.h = rectStack[rectStackTop].h;
		}
	}

	/**
	 * paint calls this at the start of each frame, so rectangles left pushed by the previous frame
	 * never carry over.
	 */
	public static void clearVisibleRect() {
		while (rectStackTop > 0) {
			popVisibleRect();
		}
	}

	/**
	 * Each new screen reallocates the shared clip slots and offscreen buffer, so the last
	 * constructed screen's size is the one in effect.
	 */
	public BaseScreen(boolean supressKeyEvents) {
		super(false);
		// Full-screen mode is set before the size is read, so getWidth and getHeight report the
		// full-screen area.
		this.setFullScreenMode(true);
		for (int i = 0; i < rectStack.length; i++) {
			rectStack[i] = new ClipRect(0, 0, displayWidth, displayHeight);
		}

		displayWidth = this.getWidth();
		displayHeight = this.getHeight();
		// pointerPressed treats touches in the bottom 24 pixels, at or below this line, as
		// menu-bar touches.
		cPointerMenuBarY = displayHeight - 24;

		bufferImage = Image.createImage(displayWidth, displayHeight);
		buffer = bufferImage.getGraphics();
	}

	/* Screen scaling subsystem (16.16 fixed point): */
	public static int fp_sx = 65536;
	public static int fp_sy = 65536;

	/**
	 * Sets 16.16 scale factors that map coordinates for a w x h layout onto the real display.
	 * Example: a 480x320 display with setDefaultRes(240,160) gives fp_sx = (480<<16<<16)/(240<<16)
	 * = 131072, a factor of 2.0. A w or h of zero throws ArithmeticException, and values of 32768
	 * or more overflow the 16-bit shift.
	 */
	public static void setDefaultRes(int w, int h) {
		int fp_def_x = displayWidth < 0 ? -(-displayWidth << 16) : displayWidth << 16;
		int fp_def_y = displayHeight < 0 ? -(-displayHeight << 16) : displayHeight << 16;

		fp_sx = (int) (((long) fp_def_x << 16) / (w < 0 ? -(-w << 16) : w << 16));
		fp_sy = (int) (((long) fp_def_y << 16) / (h < 0 ? -(-h << 16) : h << 16));
	}

	/**
	 * Converts x to 16.16, multiplies by fp_sx in a long, shifts the product back to 16.16, then
	 * drops the fraction toward zero. With fp_sx = 131072, getScaledX(10) gives 655360, then
	 * 1310720, then 20.
	 */
	public static int getScaledX(int x) {
		int fp_x = x < 0 ? -(-x << 16) : x << 16;
		int fp_nx = ((fp_sx ^ fp_x) & 0x8000000) != 0
				? -(int) ((long) -fp_sx * fp_x >> 16)
				: (int) ((long) fp_sx * fp_x >> 16);
		return fp_nx < 0 ? -(-fp_nx >> 16) : fp_nx >> 16;
	}

	public static int getScaledY(int y) {
		int fp_y = y < 0 ? -(-y << 16) : y << 16;
		int fp_ny = ((fp_sy ^ fp_y) & 0x8000000) != 0
				? -(int) ((long) -fp_sy * fp_y >> 16)
				: (int) ((long) fp_sy * fp_y >> 16);
		return fp_ny < 0 ? -(-fp_ny >> 16) : fp_ny >> 16;
	}

	/**
	 * paint passes the offscreen buffer's Graphics here, and takeScreenShot passes an image's
	 * Graphics.
	 */
	public abstract void paintInternal(Graphics g);

	/**
	 * Offscreen frame shared by all screens, recreated by each constructor at the current display
	 * size.
	 */
	private static Image bufferImage;
	private static Graphics buffer;

	/**
	 * showNotify raises this count and hideNotify lowers it.
	 */
	public static int screensShown = 0;
	public static int frameNumber = 0;

	public static BaseScreen currentScreen = null;

	public static void setCurrent(BaseScreen screen) {
		currentScreen = screen;
		Application.display.setCurrent(screen);
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so the frame is on screen when this
	 * returns.
	 */
	public static void forcePaint() {
		if (currentScreen != null) {
			currentScreen.repaint();
			currentScreen.serviceRepaints();
		}
	}

	public void paint(Graphics g) {
		// While takeScreenShot calls paintInternal itself, a system paint is skipped.
		if (takingScreenshot) {
			return;
		}
		Graphics original = g;
		g = buffer;

		clearVisibleRect();
		if (BaseScreen.pauseDialogShown) {
			drawDarkscreen(g);
			drawPauseDialog(g);
		} else {
			// Normal drawing drops the cached darkened screenshot, so the next pause captures a
			// fresh frame.
			if (!Application.isLoading) {
				if (imgDarkScreen != null) {
					imgDarkScreen = null;
				}
				// An exception from the game's drawing is printed, and the frame is still finished
				// and shown.
				try {
					paintInternal(g);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		// The loading bar is drawn over whatever was painted, paused or not, and the flag records
		// which kind of frame was shown last.
		if (Application.isLoading) {
			drawLoadingDialog(g);
			Application.lastDrawnScreenWasLoading = true;
		} else {
			Application.lastDrawnScreenWasLoading = false;
		}

		forceRedraw = false;
		// Anchor 20 is TOP|LEFT, which puts the buffer at the screen origin.
		original.drawImage(bufferImage, 0, 0, 20);
		frameNumber++;
	}

	protected void hideNotify() {
		screensShown--;
		if (Application.instance != null) {
			// The application pauses only when the count drops to zero or below, that is, when no
			// shown screen remains.
			if (screensShown <= 0) {
				Application.instance.doPause();
			}
		}

		// Clears held keys, because their release events may not reach this screen once it is
		// hidden.
		resetKeys();
		super.hideNotify();
	}

	protected void showNotify() {
		// When a screen is shown again while the pause dialog is up, SoundBank.stop(0) is called.
		if (BaseScreen.pauseDialogShown) {
			SoundBank.stop(0);
		}

		screensShown++;

		resetKeys();
		forceRedraw = true;
		super.showNotify();
	}

	// ------------------------------------------------------------------
	// Read key / pointer events
	// ------------------------------------------------------------------

	static private boolean isInProcessLoop = false;

	/**
	 * Freezes the live bits into userInputState and quickPressRelease, so every query in one tick
	 * sees the same values even if events arrive meanwhile.
	 */
	public static void beginInputProcessing() {
		userInputState = liveInputState;
		quickPressRelease = liveQuickPressRelease;
		isInProcessLoop = true;
	}

	public static void endInputProcessing() {
		isInProcessLoop = false;
		// Only the quick bits that were snapshotted are cleared, so taps recorded after
		// beginInputProcessing carry over to the next tick.
		liveQuickPressRelease &= ~quickPressRelease;

		lastInputState = userInputState;

		// closePauseDialog sets this flag, and sound resumes here in the game loop.
		if (resumeSoundAfterPause) {
			Application.instance.resumeSound();
			resumeSoundAfterPause = false;

		}
	}

	/**
	 * True while any key in bitmask is held in the snapshot or was tapped between snapshots.
	 */
	public static boolean keysDown(int bitmask) {
		if (!isInProcessLoop) {
		}
		return ((userInputState | quickPressRelease) & bitmask) != 0;
	}

	public static boolean keysPressed(int bitmask) {
		if (!isInProcessLoop) {
		}
		// Bits that changed and are now set are new presses. Example: lastInputState 0x1 and
		// userInputState 0x11 give (0x11^0x1)&0x11 = 0x10, so keysPressed(0x10) is true. A quick
		// tap also counts as a press.
		return (((userInputState ^ lastInputState) & userInputState) & bitmask) != 0
				|| (quickPressRelease & bitmask) != 0;
	}

	public static boolean keysReleased(int bitmask) {
		if (!isInProcessLoop) {
		}
		// Bits that changed and were set last tick are releases: last 0x11 and user 0x1 give
		// 0x10&0x11 = 0x10. A quick tap reports as both pressed and released in the same tick.
		return (((userInputState ^ lastInputState) & lastInputState) & bitmask) != 0
				|| (quickPressRelease & bitmask) != 0;
	}

	public static boolean pauseDialogShown = false;
	
	/**
	 * Key codes that must come in unbroken order to set cheatsEnabled; cheatIndex counts how many
	 * have matched so far.
	 */
	final int[] cheatSequence = { 42, 35, 49, 51, 55, 57 };
	static int cheatIndex = 0;

	public static boolean cheatsEnabled = false;

	public final void keyPressed(int keyCode) {
		// Keys are ignored until loading finishes. Any press then clears applicationPaused, even
		// one that the pause dialog swallows next.
		if (!Application.loaded) {
			return;
		}
		
		Application.applicationPaused = false;

		if (BaseScreen.pauseDialogShown) {
			return;
		}
		
		if (cheatIndex >= cheatSequence.length) {
			cheatIndex = 0;
		}

		// A wrong key resets the index to 0 without being tested against the first entry.
		if (keyCode == cheatSequence[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == cheatSequence.length) {

				// we got the code
				cheatIndex = 0;
				cheatsEnabled = true;
			}
		} else {
			// reset if the key was wrong
			cheatIndex = 0;
		}
		
		// numberKey holds the digit 0-9 of this press, or -1 for any other key, and any digit also
		// sets 0x20000.
		numberKey = -1;
		if (keyCode >= '0' && keyCode <= '9') {
			numberKey = keyCode - '0';
			liveInputState |= 0x20000;
		}

		// soft keys
		if (keyCode == -6) {
			liveInputState |= 0x8000;
		}
		if (keyCode == -7) {
			liveInputState |= 0x10000;
		}

		try {
			// getGameAction throws IllegalArgumentException for an invalid code, and the empty
			// catch keeps the bits already set.
			switch (this.getGameAction(keyCode)) {
			case UP:
				liveInputState |= 0x1;
				break;
			case DOWN:
				liveInputState |= 0x8;
				break;
			case LEFT:
				liveInputState |= 0x2;
				break;
			case RIGHT:
				liveInputState |= 0x4;
				break;
			case FIRE:
				// Codes -6, -7 and -11 never set the FIRE bit 0x10, even when getGameAction maps
				// them to FIRE.
				if (keyCode != -6 && keyCode != -7
						&& keyCode != -11) {
					liveInputState |= 0x10;
				}
				break;
			}

			// Keypad digits share bits with game actions: 5 with FIRE (0x10), and 2, 4, 6 and 8
			// with up, left, right and down.
			switch (keyCode) {
			case '1':
				liveInputState |= 0x20;
				break;
			case '3':
				liveInputState |= 0x40;
				break;
			case '5':
				liveInputState |= 0x10;
				break;
			case '7':
				liveInputState |= 0x80;
				break;
			case '9':
				liveInputState |= 0x100;
				break;
			case '*':
				liveInputState |= 0x4000;
				break;
			case '0':
				liveInputState |= 0x1000;
				break;
			case '#':
				liveInputState |= 0x2000;
				break;

			case '2':
				liveInputState |= 0x1;
				break;
			case '4':
				liveInputState |= 0x2;
				break;
			case '6':
				liveInputState |= 0x4;
				break;
			case '8':
				liveInputState |= 0x8;
				break;

			}

		} catch (Exception e) {
		}
	}
	
	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		if (!Application.loaded) {
			return;
		}

		// Releasing the unpause key closes the dialog and returns before any bits are cleared.
		if (BaseScreen.pauseDialogShown) {
			if (isUnpauseKey(keyCode)) {
				closePauseDialog();
				return;
			}
		}

		int keyBitmapBeforeChange = liveInputState;

		if (keyCode == -6) {
			liveInputState &= ~0x8000;
		}
		if (keyCode == -7) {
			liveInputState &= ~0x10000;
		}
		if (keyCode >= '0' && keyCode <= '9') {
			liveInputState &= ~0x20000;
		}

		// Clearing mirrors keyPressed, except that any code mapped to FIRE clears 0x10.
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				liveInputState &= ~0x1;
				break;
			case DOWN:
				liveInputState &= ~0x8;
				break;
			case LEFT:
				liveInputState &= ~0x2;
				break;
			case RIGHT:
				liveInputState &= ~0x4;
				break;
			case FIRE:
				liveInputState &= ~0x10;
				break;
			}

			switch (keyCode) {
			case '1':
				liveInputState &= ~0x20;
				break;
			case '3':
				liveInputState &= ~0x40;
				break;
			case '5':
				liveInputState &= ~0x10;
				break;
			case '7':
				liveInputState &= ~0x80;
				break;
			case '9':
				liveInputState &= ~0x100;
				break;

			case '*':
				liveInputState &= ~0x4000;
				break;
			case '0':
				liveInputState &= ~0x1000;
				break;
			case '#':
				liveInputState &= ~0x2000;
				break;

			case '2':
				liveInputState &= ~0x1;
				break;
			case '4':
				liveInputState &= ~0x2;
				break;
			case '6':
				liveInputState &= ~0x4;
				break;
			case '8':
				liveInputState &= ~0x8;
				break;
			}

		} catch (Exception e) {
		}

		int keyBitmapCleared = keyBitmapBeforeChange ^ liveInputState;
		
		// Example: '5' pressed and released between two ticks sets and then clears 0x10|0x20000
		// while userInputState stays 0, so both bits go to liveQuickPressRelease and the next tick
		// still sees one press. If any cleared bit is in the snapshot, nothing is recorded.
		if ((keyBitmapCleared != 0) && ((keyBitmapCleared & userInputState) == 0)) {
			// A key state change occured that was never read in as pressed
			liveQuickPressRelease |= keyBitmapCleared;
		}
	}

	public static void resetKeys() {
		userInputState = 0;
		liveInputState = 0; // input

		liveQuickPressRelease = 0;
		lastInputState = 0;
		quickPressRelease = 0;
		numberKey = -1;
	}

	/**
	 * Taps completed since the last snapshot; endInputProcessing removes them once they have been
	 * copied into quickPressRelease.
	 */
	private static int liveQuickPressRelease = 0;
	public static int quickPressRelease = 0;

	// --------------------------------------------------------
	public static int liveInputState = 0;

	public static int lastInputState = 0;
	public static int userInputState = 0;
	public static int numberKey = -1;

	// --------------------------------------------------------
	public static int pointerStartX = 0;
	public static int pointerStartY = 0;
	public static int pointerX = 0;
	/** Touch areas of the on-screen prompts; a program that has them fills and clears the slots */
	public static ClipRect[] prompts = new ClipRect[5];
	public static int pointerY = 0;

	/**
	 * Touches above cPointerMenuBarY set 0x800 while the pointer is down, and the start point is
	 * kept to detect a stationary tap on release.
	 */
	protected void pointerPressed(int x, int y) {
		pointerStartX = pointerX = x;
		pointerStartY = pointerY = y;

		if (y < cPointerMenuBarY) {
			liveInputState |= 0x800;
		}
	}

	protected void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
	}

	/**
	 * A release within 2 pixels of the start on both axes, for a touch that set 0x800, becomes a
	 * '5' key press.
	 */
	protected void pointerReleased(int x, int y) {
		// If pointer has been stationary
		if (Math.abs(pointerStartX - x) < 3
				&& Math.abs(pointerStartY - y) < 3) {
			// Given a key event
			if ((liveInputState & 0x800) != 0) {
				// The bits that keyPressed('5') newly sets move from the live state to
				// liveQuickPressRelease, so the tap reads as a one-tick press and release with no
				// keyReleased event. Example: from a live state of 0x800 the call adds
				// 0x10|0x20000, and those become the tap bits. While the pause dialog is shown,
				// keyPressed returns early and no bits move.
				int before = liveInputState;
				keyPressed('5');
				int tapBits = liveInputState & ~before;
				liveInputState &= ~tapBits;
				liveQuickPressRelease |= tapBits;
			}
		}
		// 0x800 is cleared on every release, whether tap or drag.
		liveInputState &= ~0x800;
		pointerX = x;
		pointerY = y;
	}

	// -------------------------------
	// Pause options / dialogs
	// -------------------------------
	public static void openPauseDialog() {
		pauseDialogShown = true;
	}

	
	public static boolean resumeSoundAfterPause = false;
	
	/**
	 * setAppLoading runs before the flag is cleared, and sound resumes later in endInputProcessing
	 * rather than here.
	 */
	public static void closePauseDialog() {
		Application.setAppLoading();
		pauseDialogShown = false;
		resumeSoundAfterPause = true;
	}

	public static boolean isUnpauseKey(int keycode) {
		if (keycode == Canvas.KEY_NUM5) {
			return true;
		}
		return false;
	}

	public void drawPauseDialog(Graphics g) {

		// When ImageSequence.clipSet is true, a clip twice the display size replaces the current
		// one so the dialog draws in full, and the flag is cleared.
		if (ImageSequence.clipSet) {
			g.setClip(0, 0, displayWidth * 2, displayHeight * 2);
			ImageSequence.clipSet = false;
		}

		if (ScreenStack.font != null) {
			int topWidth, bottomWidth, boxX, boxY, boxWidth, boxHeight;
			topWidth = ScreenStack.font
					.getTextWidth(""
							+ MultiLingual.get(1)
							+ "");
			bottomWidth = ScreenStack.font
					.getTextWidth(""
							+ MultiLingual.get(2)
							+ "");

			// The box is the wider string plus 16 px, capped at the display width, two font lines
			// tall and centred. Example: widths 100 and 140 on a 480 px display give boxWidth 156
			// and boxX 162.
			boxWidth = ((topWidth > bottomWidth) ? topWidth : bottomWidth) + 16;
			boxWidth = (boxWidth < displayWidth) ? boxWidth : displayWidth;
			boxHeight = ScreenStack.font.getFontHeight() * 2;
			boxX = (displayWidth - boxWidth) / 2;
			boxY = (displayHeight / 2) - ScreenStack.font.getFontHeight();
			g.setColor(0xC67000);
			// The fill and the double outline extend 4 px above and below the two text lines.
			g.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
			g.setColor(0xFF0000);
			g.drawRect(boxX, boxY - 4, boxWidth - 2, boxHeight + 8);
			g.drawRect(boxX - 1, boxY - 5, boxWidth, boxHeight + 10);
			// The first string starts at the top of the box and the second at the vertical centre
			// of the display.
			ScreenStack.font.drawText(
					g,
					"" + MultiLingual.get(1)
							+ "", (displayWidth - topWidth) / 2,
					boxY, visibleRect);
			ScreenStack.font.drawText(
					g,
					"" + MultiLingual.get(2) + "",
					(displayWidth - bottomWidth) / 2, displayHeight/2, visibleRect);

		}
	}

	// -------------------------------
	public void drawLoadingDialog(Graphics g) {
		if (ImageSequence.clipSet) {
			g.setClip(0, 0, displayWidth * 2, displayHeight * 2);
			ImageSequence.clipSet = false;
		}

		if (ScreenStack.fontSmall != null) {
			String loadingText = ""
					+ MultiLingual.get(0) + "";
			int rectHeight, x, y;

			rectHeight = ScreenStack.fontSmall.getFontHeight() + 2;

			int textWidth = ScreenStack.fontSmall.getTextWidth(loadingText);

			x = (displayWidth - textWidth) / 2;
			// The bar sits at the bottom of the display, one font height plus 2 px tall, filled
			// from 4 px above it, with a 2 px line along its top.
			y = displayHeight - rectHeight;

			g.setColor(0x000000);
			g.fillRect(0, y - 4, displayWidth, rectHeight + 4 + 4);
			g.setColor(0xFFFFFF);
			g.fillRect(0, y - 4, displayWidth, 2);

			// The text is centred horizontally and placed 1 px below the bar's top, since
			// (rectHeight - fontHeight)/2 = 1.
			ScreenStack.fontSmall.drawText(g, loadingText,
					(displayWidth - textWidth) / 2,
					y+(rectHeight - ScreenStack.fontSmall.getFontHeight()) / 2,
					visibleRect);
		}

	}

	public void process() {
	}
	
	public static boolean takingScreenshot = false;

	/**
	 * Renders paintInternal into a new display-sized image instead of the screen. Returns null if
	 * the image or its Graphics can't be created, or if anything is thrown, errors included. The
	 * flag is cleared on every exit path.
	 */
	public Image takeScreenShot() {
		try {
			takingScreenshot = true;
			Image screenshot = Image.createImage(displayWidth, displayHeight);
			if (screenshot == null) {
				takingScreenshot = false;
				return null;
			}
			Graphics rendertarget = screenshot.getGraphics();
			if (rendertarget == null) {
				takingScreenshot = false;
				return null;
			}
			paintInternal(rendertarget);
			takingScreenshot = false;
			return screenshot;
		} catch (Throwable ex) {
			takingScreenshot = false;
			return null;
		}
	}

	/**
	 * Cached darkened screenshot drawn behind the pause dialog; null means the next paused frame
	 * rebuilds it.
	 */
	public static Image imgDarkScreen;

	/**
	 * The darkened copy is built once and reused on every paused frame until paint clears it. If
	 * capture fails, a cross-hatch is drawn over the buffer instead.
	 */
	public void drawDarkscreen(Graphics g) {
		if (imgDarkScreen == null) {
			imgDarkScreen = takeScreenShot();
			if (imgDarkScreen != null) {
				imgDarkScreen = GfxUtils.createDarkImage(imgDarkScreen, 0, 0,
						displayWidth, displayHeight);
			}
		}
		if (imgDarkScreen != null) {

			if (ImageSequence.clipSet) {
				g.setClip(0, 0, displayWidth * 2, displayHeight * 2);
				ImageSequence.clipSet = false;
			}

			g.drawImage(imgDarkScreen, 0, 0, 20);
		} else {

			GfxUtils.drawCrossHatch(g, 0, 0, 0, displayWidth, displayHeight);
		}
	}
}
