package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// base canvas: draws the pause dialog and the loading bar, handles key and pointer input

public abstract class Screen2 extends GameCanvas {

	public static Rect		clipRect		= new Rect(0, 0, 220, 176);
	public static int		screenWidth		= 220;
	public static int		screenHeight	= 176;
	public static int		softKeyTop		= screenHeight - 24;				// taps below this line are left to the soft key bar
	private static int		clipStackSize	= 5;
	private static Rect[]	clipStack		= new Rect[clipStackSize];
	private static int		clipDepth		= 0;

	// menu controls
	public static boolean	menuOpen		= false;
	public static boolean	pendingResumeSound = false;

	// screen scaling
	public static int		scaleX			= 65536;
	public static int		scaleY			= 65536;

	// app pause/resume
	public static int		visibilityCount		= 0;

	public static int		frameCount			= 0;
	
	// input handling
	private static int		keysHeld			= 0;
	private static int		keysChanged			= 0;
	public static int		keysPrevious		= 0;
	public static int		keysReleased		= 0;
	public static int		keysCurrent			= 0;

	// fps display
	private static boolean	showFps				= false;
	private static boolean	showMemory			= false;

	// cheat code detection
	public static boolean 	cheatUnlocked		= false;
	public final int[]		cheatCode			= { '1', '3', '7', '9' };
	public static int		cheatIndex		= 0;

	public static Screen2	currentScreen	= null;

	// pointer touch input
	public static int		pointerDownX;
	public static int		pointerDownY;


	public Screen2() {
		super(false);
		setFullScreenMode(true);
		for (int i = 0; i < clipStack.length; i++) clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
		screenWidth		= 220;
		screenHeight	= 176;
	}

	public abstract void render(Graphics g);


	public static void setScale(int physicalWidth, int physicalHeight)
	{
		// Scale factors are 16.16 fixed point, virtual size over device size; a 440-pixel-wide
		// device gives 220/440, so scaleX = 32768 (0.5).
		int virtualW	= screenWidth << 16;
		int deviceW		= physicalWidth << 16;
		scaleX			= FixedMath.div(virtualW, deviceW);
		int virtualH	= screenHeight << 16;
		int deviceH		= physicalHeight << 16;
		scaleY			= FixedMath.div(virtualH, deviceH);
	}


	/**
	 * Converts a device coordinate to virtual screen space; with scaleX = 32768, 100 becomes 50.
	 */
	public static int toScreenX(int value) {
		int rez = FixedMath.mul(scaleX, value << 16);
		// Shifting the magnitude and then restoring the sign truncates toward zero, so -1.5
		// becomes -1 and not -2.
		return (rez < 0) ? -(-rez >> 16) : rez >> 16;
	}


	public static int toScreenY(int value) {
		int rez = FixedMath.mul(scaleY, value << 16);
		return (rez < 0) ? -(-rez >> 16) : rez >> 16;
	}


	// construct a new clip rectangle by clipping
	//    newClip to the current one.  newClip uses
	//    coordinates relative to parent's clip rect
	public static void pushClip(Rect newClip) {
		// The current clip is saved before it is narrowed, so popClip can restore it exactly; only
		// five levels exist and deeper nesting runs off the stack array.
		clipStack[clipDepth].x		= clipRect.x;
		clipStack[clipDepth].y		= clipRect.y;
		clipStack[clipDepth].width  = clipRect.width;
		clipStack[clipDepth].height = clipRect.height;
		int rcAx1					= newClip.x + newClip.width;
		int rcAy1					= newClip.y + newClip.height;
		int rcBx1					= clipRect.x + clipRect.width;
		int rcBy1					= clipRect.y + clipRect.height;
		// The new clip is the intersection of both rectangles; if they do not overlap, width or
		// height comes out zero or negative.
		clipRect.x					= FixedMath.maxShort(newClip.x, clipRect.x);
		clipRect.y					= FixedMath.maxShort(newClip.y, clipRect.y);
		clipRect.width				= (short) (FixedMath.min(rcAx1, rcBx1) - clipRect.x);
		clipRect.height				= (short) (FixedMath.min(rcAy1, rcBy1) - clipRect.y);
		clipDepth++;
	}


	// pop the clipping rectangle
	public static void popClip() {
		// Popping with nothing pushed is ignored, so extra pops cannot drive the depth below zero.
		if (clipDepth > 0) {
			clipDepth--;
			clipRect.x		= clipStack[clipDepth].x;
			clipRect.y		= clipStack[clipDepth].y;
			clipRect.width  = clipStack[clipDepth].width;
			clipRect.height = clipStack[clipDepth].height;
		}
	}


	// pop all clip rects, restores clipRect to full screen
	public static void popAllClips() {
		while (clipDepth > 0)
			popClip();
	}


	public static void setScreen(Screen2 screen) {
		currentScreen = screen;
		Application.display.setCurrent(screen);
	}


	public static void repaintCurrent() {
		if (currentScreen != null) {
			currentScreen.repaint();
			currentScreen.serviceRepaints();
		}
	}


	public void paint(Graphics g) {
		// Every frame starts from the full-screen clip, so a render that left pushes unmatched
		// cannot shrink the next frame.
		popAllClips();
		// render game contents
		if (!Application.isLoading) {
			// A failing render is caught so that the dialog, debug overlays and loading bar are
			// still drawn on top.
			try {
				render(g);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// render dialog menu if open
		if (menuOpen)
			drawDialog(g);
		// render debug info
		if (showFps) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFF3F3F3F);
			g.fillRect(0, 0, 80, 16);
			g.setColor(0xFFFFFFFF);
			int rez = 0;
			// Frames per second is one over the fixed-point frame delta; a zero delta leaves it at
			// 0 rather than dividing by zero.
			if (Application.fp_deltatime != 0) rez = FixedMath.div(65536, Application.fp_deltatime);
			int fps	= (rez < 0) ? -(-rez >> 16) : rez >> 16;
			g.drawString(Application.formatNumber(Application.lastFrameTime, 3, ' ') + "ms, " + Application.formatNumber(fps, 3, ' ') + "fps", 0, 0, 20);
		}
		// render memory info
		if (showMemory) {
			// Collecting garbage first makes the free memory figure closer to what is actually
			// reachable.
			Runtime.getRuntime().gc();
			long freeMem = Runtime.getRuntime().freeMemory();
			long usedMem = Application.startingMemory - freeMem;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, screenWidth, 24);
			g.setColor(0x00000000);
			g.drawString("" + (usedMem) + "+" + freeMem+ "=" + Application.startingMemory, 0, 0, 20);
		}
		// draw the loading bar while loading
		if (Application.isLoading) {
			drawLoading(g);
			Application.lastDrawnScreenWasLoading = true;
		}
		else {
			Application.lastDrawnScreenWasLoading = false;
		}
		frameCount++;
		long now = System.currentTimeMillis();
	}


	public void hideNotify() {
		visibilityCount--;
		if (Application.instance != null) Application.instance.doPause();
		// Keys are cleared when the canvas is hidden or shown, because releases that happen while
		// hidden never arrive and would leave keys stuck down.
		clearKeys();
		super.hideNotify();
	}


	public void showNotify() {
		// A sound started before the pause dialog opened is stopped when the screen returns, so it
		// does not play under the dialog.
		if (Screen2.menuOpen) {
			SoundManager.stopChannel(0);
		}
		visibilityCount++;
		clearKeys();
		super.showNotify();
	}


	public static void snapshotKeys() {
		// save current state of the keys for querying by other screens or menus
		keysCurrent 	= keysHeld;
		keysReleased	= keysChanged;
	}


	public static void restoreKeys() {
		// save previous key state
		//      clear update keys from those remaining to be processed
		//      ensures that keys are processed once and only once
		keysChanged		&= ~keysReleased;
		keysPrevious	= keysCurrent;
		// Sound resumes here, after the frame has processed its input, rather than inside the key
		// callback that closed the menu.
		if (pendingResumeSound) {
			Application.instance.resumeSound();
			pendingResumeSound = false;
		}
	}


	// queries for input state
	//    held	= the key is down
	//    pressed	= the key went down during this frame
	public static boolean isHeld(int key) {
		if ((keysCurrent & key) != 0)
			return true;
		else
			return false;
	}


	public static boolean isPressed(int key) {
		// True when the key changed since last frame and is now down, or was released within the
		// frame; a tap faster than one frame therefore still counts as a press.
		if (((((keysCurrent ^ keysPrevious) & keysCurrent) | keysReleased) & key) != 0)
			return true;
		else
			return false;
	}


	public final void keyPressed(int code) {
		// cheat detection
		if (cheatIndex >= cheatCode.length)
			cheatIndex = 0;
		if (code == cheatCode[cheatIndex]) {
			cheatIndex++;
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				cheatUnlocked = true;
			}
		} else {
			// Any wrong key restarts the sequence from its first digit.
			cheatIndex = 0;
		}
		if (!Application.loaded) return;	// not loaded yet
		Application.applicationPaused = false;
		// While the dialog is open, key presses set no game bits; keyReleased handles closing it.
		if (menuOpen) {
			return;
		}
		// handle keypresses while in the game
		if (code >= '0' && code <= '9') keysHeld |= 0x00020000;		// any number key
		if (code == -6) keysHeld |= 0x00008000;	// left soft key
		if (code == -7) keysHeld |= 0x00010000;	// right soft key

		try {
			int action = getGameAction(code);
			switch (action) {
				case UP:
					keysHeld |= 0x00000001;
					break;
				case DOWN:
					keysHeld |= 0x00000008;
					break;
				case LEFT:
					keysHeld |= 0x00000002;
					break;
				case RIGHT:
					keysHeld |= 0x00000004;
					break;
				case FIRE:
					// Soft-key codes that some devices also map to FIRE are left out, so a soft
					// key does not also fire.
					if ((code != -6) && (code != -7) && (code != -11)) keysHeld |= 0x00000010;
					break;
				default:
					break;
			}

			switch (code) {
				case ('1'):
					keysHeld |= 0x00000020;
					break;
				case ('2'):
					keysHeld |= 0x00000001;
					break;
				case ('3'):
					keysHeld |= 0x00000040;
					break;
				case ('4'):
					keysHeld |= 0x00000002;
					break;
				case ('5'):
					keysHeld |= 0x00000010;
					break;
				case ('6'):
					keysHeld |= 0x00000004;
					break;
				case ('7'):
					keysHeld |= 0x00000080;
					break;
				case ('8'):
					keysHeld |= 0x00000008;
					break;
				case ('9'):
					keysHeld |= 0x00000100;
					break;
				case ('0'):
					keysHeld |= 0x00001000;
					break;
				case ('#'):
					keysHeld |= 0x00002000;
					break;
				case ('*'):
					keysHeld |= 0x00004000;
					break;
				default:
					break;
			}
		}
		catch (Exception ex) {			// some devices throw for unknown key codes
		}
	}


	public final void keyReleased(int code) {
		// Released key codes go through the same mappings as presses, so each bit set there is
		// cleared here.
		super.keyReleased(code);
		if (!Application.loaded) return;	// not loaded yet

		// if the dialog menu is open,
		// resume the game when a soft key is released
		if (menuOpen && isSoftKey(code)) {
			resume();
			return;
		}

		// saves keys that need to be released
		int oldKeys = keysHeld;
		if (code == -6)	keysHeld &= ~0x00008000;	// left soft key
		if (code == -7)	keysHeld &= ~0x00010000;	// right soft key
		if (code >= '0' && code <= '9') keysHeld &= ~0x00020000;

		try {
			switch (getGameAction(code)) {
				case UP:
					keysHeld &= ~0x00000001;
					break;
				case DOWN:
					keysHeld &= ~0x00000008;
					break;
				case LEFT:
					keysHeld &= ~0x00000002;
					break;
				case RIGHT:
					keysHeld &= ~0x00000004;
					break;
				case FIRE:
					keysHeld &= ~0x00000010;
					break;
				default:
					break;
			}

			switch (code) {
				case ('1'):
					keysHeld &= ~0x00000020;
					break;
				case ('2'):
					keysHeld &= ~0x00000001;
					break;
				case ('3'):
					keysHeld &= ~0x00000040;
					break;
				case ('4'):
					keysHeld &= ~0x00000002;
					break;
				case ('5'):
					keysHeld &= ~0x00000010;
					break;
				case ('6'):
					keysHeld &= ~0x00000004;
					break;
				case ('7'):
					keysHeld &= ~0x00000080;
					break;
				case ('8'):
					keysHeld &= ~0x00000008;
					break;
				case ('9'):
					keysHeld &= ~0x00000100;
					break;
				case ('0'):
					keysHeld &= ~0x00001000;
					break;
				case ('#'):
					keysHeld &= ~0x00002000;
					break;
				case ('*'):
					keysHeld &= ~0x00004000;
					break;
				default:
					break;
			}
		}
		catch (Exception ex) {}	// some devices throw for unknown key codes
		// save off the keys that were just released
		int delta = oldKeys ^ keysHeld;
		// Keys already visible in this frame's snapshot are not recorded as released; the release
		// is only recorded for keys the snapshot has not seen.
		if ((delta != 0) && ((delta & keysCurrent) == 0))
			keysChanged |= delta;
	}


	public static void clearKeys() {
		keysHeld			= 0;
		keysChanged			= 0;
		keysCurrent			= 0;
		keysPrevious		= 0;
		keysReleased		= 0;
	}


	public final void pointerPressed(int x, int y) {
		pointerDownX = x;
		pointerDownY = y;
		// The '5' of the last tap is released here, once the frames since have seen it pressed.
		keyReleased(KEY_NUM5);
		// Taps in the bottom 24 pixels go to the soft key bar and do not count as a game touch.
		if (y < softKeyTop) keysHeld |= 0x00000800;
	}


	public final void pointerDragged( int x, int y ) {}


	public final void pointerReleased(int mx, int my) {
		// a tap that did not move acts like the fire key
		if ((FixedMath.abs(pointerDownX - mx) < 3) && (FixedMath.abs(pointerDownY - my) < 3)) {
			if (isHeld(0x00000800)) 
				keyPressed(KEY_NUM5);
		}
		keysHeld &= ~0x00000800;
	}


	public static void pause() {
		menuOpen = true;
	}


	public static void resume() {
		menuOpen		= false;
		pendingResumeSound = true;
	}


	public static boolean isSoftKey(int code) {
		if (code < 0) return true;
		else if (code == KEY_NUM5) return true;
		else return false;
	}


	public static void drawDialog(Graphics g) {
		// draw scanline over the game
		if (GlyphSheet.clipDirty == true) {
			// The clip is widened to twice the screen size so that the full redraw after a sheet
			// change is not limited by an earlier clip.
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			GlyphSheet.clipDirty = false;
		}
		g.setColor(0x00000000);
		// Every second line is darkened to dim the game behind the dialog.
		for (int y = 0; y < screenHeight; y += 2) {
			g.drawLine(0, y, screenWidth, y);
		}
		// draw dialog border
		if (ScreenManager.mainFont != null) {
			short width1 = ScreenManager.mainFont.measureWidth("" + MultiLingual.get(13) + "");
			short width2 = ScreenManager.mainFont.measureWidth("" + MultiLingual.get(14) + "");
			short width3 = ScreenManager.mainFont.measureWidth("" + MultiLingual.get(15) + "");
			// The box is sized to the widest of the three lines plus 16 pixels.
			int dialogWidth			= FixedMath.max(FixedMath.max(width1, width2), width3) + 16;
			int dialogHeight		= ScreenManager.mainFont.getHeight() * 3;
			int dialogX0			= (screenWidth - dialogWidth) / 2;
			int dialogY0			= ((screenHeight) / 2) - ScreenManager.mainFont.getHeight();
			g.setColor(0x00C67000);
			g.fillRect(dialogX0, dialogY0-4, dialogWidth, dialogHeight+8);
			g.setColor(0x00FF0000);
			g.drawRect(dialogX0, dialogY0-4, dialogWidth, dialogHeight+8);
			g.drawRect(dialogX0-1, dialogY0-5, dialogWidth+2, dialogHeight+10);
			// draw text
			ScreenManager.mainFont.drawText(g, "" + MultiLingual.get(13) + "", (screenWidth - width1) / 2, dialogY0, clipRect);
			ScreenManager.mainFont.drawText(g, "" + MultiLingual.get(14) + "", (screenWidth - width2) / 2, screenHeight / 2, clipRect);
			ScreenManager.mainFont.drawText(g, "" + MultiLingual.get(15) + "", (screenWidth - width3) / 2, (screenHeight / 2) + ScreenManager.mainFont.getHeight(), clipRect);
		}
	}


	public static void drawLoading(Graphics g) {
		if (GlyphSheet.clipDirty == true) {
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			GlyphSheet.clipDirty = false;
		}
		try {
			// draw loading bar at the bottom of the screen
			if (ScreenManager.smallFont != null) {
				// smallFont is only checked to be non-null here; the text itself is measured and
				// drawn with mainFont.
				String str = "" + MultiLingual.get(59) + "" + "...";
				short strWidth = ScreenManager.mainFont.measureWidth(str);
				int dialogHeight 	= ScreenManager.mainFont.getHeight() + 2;
				int dialogY0		= 0;
				dialogY0 = screenHeight - dialogHeight;
				g.setColor(0);
				g.fillRect(0, dialogY0-4, screenWidth, dialogHeight+8);
				g.setColor(0);
				g.fillRect(0, dialogY0-4, screenWidth, 2);
				// draw text
				ScreenManager.mainFont.drawText(g, str, (screenWidth - strWidth) / 2, dialogY0 + ((dialogHeight  - ScreenManager.smallFont.getHeight()) / 2), clipRect);
			}
		}
		catch (Exception ex) {
			// On failure the same bar is drawn again with a fixed message in place of the loading
			// text.
			if (ScreenManager.smallFont != null) {
				String str = "" + MultiLingual.get(59) + "" + "...";
				short strWidth = ScreenManager.mainFont.measureWidth("OH NO !");
				int dialogHeight 	= ScreenManager.mainFont.getHeight() + 2;
				int dialogY0		= 0;
				dialogY0 = screenHeight - dialogHeight;
				g.setColor(0);
				g.fillRect(0, dialogY0-4, screenWidth, dialogHeight+8);
				g.setColor(0);
				g.fillRect(0, dialogY0-4, screenWidth, 2);
				// draw text
				ScreenManager.mainFont.drawText(g, "OH NO !", (screenWidth - strWidth) / 2, dialogY0 + ((dialogHeight  - ScreenManager.smallFont.getHeight()) / 2), clipRect);
			}
		}
	}


	// hook for subclasses; does nothing here
	public void update() {
	}

}
