/*
 * Full-screen game canvas base class whose static state is shared by drawing and input code. Key
 * and pointer callbacks set bits in keyState, and bits that change on a release go into
 * pendingKeys. The game loop calls saveKeyState, then the isKey* queries, then restoreKeyState.
 * paint has three cases: it calls the subclass render; or, while the pause overlay is on, it draws
 * a shaded offscreen copy of the frame with a two-line message; or, when Application.resetTiming
 * is set, it draws a centered message and sets Application.exiting. A clip stack narrows the
 * static viewport that font drawing uses.
 */
package com.dorbeno.j2me.lib.display;

import com.dorbeno.j2me.game.ChaseScreen;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameScreen;
import com.dorbeno.j2me.game.MainMenuScreen;
import com.dorbeno.j2me.lib.audio.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.StringTable;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.screen.DisplayHolder;
import com.dorbeno.j2me.lib.ui.screen.SoftKeyBar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class AppCanvas extends GameCanvas {
	// Fullscreen dimensions
	public static int screenWidth = 240;
	public static int screenHeight = 348;
	
	public static int menuBarHeight = 30;
	/**
	 * Computed once at class load from the default height, giving 318; the constructor replaces
	 * screenHeight with the real height but does not recompute this.
	 */
	public static int menuBarTop = screenHeight - menuBarHeight;
	
	// Clip stack
	private static int clipStackSize = 5;
	/**
	 * Nesting depth is limited to five: pushClip has no bound check, so a sixth push without a pop
	 * indexes past the array.
	 */
	private static Rect[] clipStack = new Rect[clipStackSize];
	private static int clipStackTop = 0;
	   	
	/**
	 * Current clip rectangle passed to BitmapFont.drawString; it starts at 240x348, not the real
	 * screen size.
	 */
	public static Rect viewport;

	// Overlay/offscreen state
	public static boolean overlayActive = false; // true when pause cover is visible
	private static boolean inputSnapshotActive = false;
	/**
	 * Set by hideOverlay; the next restoreKeyState calls Application.instance.onExit and clears
	 * it, so that call runs from the game loop rather than from the key or pointer event.
	 */
	private static boolean pendingRelease = false;
	
	/**
	 * showNotify calls minus hideNotify calls; onIdle fires when it drops to zero or below.
	 */
	public static int shownCount = 0;
	private static int frameCount = 0;
	/**
	 * Bit layout: 0 up, 1 left, 2 right, 3 down, 4 fire, 5 to 8 keys 1/3/7/9, 11 pointer down, 12
	 * key 0, 13 pound, 14 star, 15 key -6 or left touch area, 16 key -20 or right touch area, 17
	 * any digit held.
	 */
	public static int keyState = 0;
	/**
	 * Bits cleared by a release that were not held in the current snapshot, so a press and release
	 * between two frames is still seen once.
	 */
	private static int pendingKeys = 0;
	private static int prevKeyState = 0;
	
	// Snapshot fields	
	private static int snapshotPending = 0;
	private static int snapshotKeys = 0;
	
	// Cheat
	private static int[] cheatSequence = {
		KEY_NUM1, KEY_NUM3, KEY_NUM7, KEY_NUM9
	};

	/**
	 * Progress through cheatSequence, shared by key presses and corner touches.
	 */
	private static int cheatIndex = 0;	
	
	public static boolean cheatActivated = false;

	/**
	 * Shaded copy of a rendered frame, built on the first overlay paint and dropped on the next
	 * normal paint.
	 */
	private static Image backBuffer;
	// Touch
	public static int pointerX;
	public static int pointerY;
	public static int dragX;
	public static int dragY;
	
	/**
	 * True while createBackBuffer renders offscreen; a paint arriving then returns at once.
	 */
	private static boolean offscreenBusy=false;
	static
	{
		viewport = new Rect(0, 0, 240, 348);
	}

	/**
	 * super(false) keeps key events delivered to keyPressed and keyReleased; the clip rectangles
	 * built with the default size are overwritten on each push.
	 */
	public AppCanvas() {
		super(false);
		setFullScreenMode(true);

		
		for (int i = 0; i < clipStack.length; i++) {
			clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
		}

		// Use the real display size
		screenWidth = getWidth();
		screenHeight = getHeight();			
	}

	public abstract void render(Graphics g);
	
	private static int scaleX = 65536;
	public static int scaleY = 65536;
	
	// Parameters are unused; the 16.16 scale compares the screen size with 240x320
	public static void updateScale(int logW, int logH) {
		// Converts the size to 16.16 fixed point while keeping the sign; 240 becomes 15728640.
		int logicalWidthRef = screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16;
		int logicalHeightRef = screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16;

		// (w<<16)<<16 divided by 240<<16 gives w/240 in 16.16; a width of 480 yields 131072 (2.0),
		// a height of 320 yields 65536.
		scaleX = (int)(((long)logicalWidthRef<<16)/(240L<<16));
		scaleY = (int)(((long)logicalHeightRef<<16)/(320L<<16));
	}

	// Multiplies a coordinate by the 16.16 scale factor
	public static int scaleToX(int x) {	
		// Multiplies x in 16.16 by scaleX in long arithmetic and keeps the integer part. With
		// scaleX 131072 and x 10: 655360*131072>>16 = 1310720, which shifts down to 20. Negative
		// products are shifted as a magnitude, so they truncate toward zero.
		int fixed = x < 0 ? -(-x << 16) : x << 16;
		int scale = ((scaleX ^ fixed) & 0x8000000) != 0
				? -(int)((long)-scaleX * fixed >> 16)
				: (int)((long)scaleX * fixed >> 16);
		
		if (scale < 0)
			scale = -(-scale >> 16);
		else
			scale >>= 16;
		
		return scale;
	}
	
	/**
	 * Same computation as scaleToX using scaleY.
	 */
	public static int scaleToY(int y) {	
		int fixed = y < 0 ? -(-y << 16) : y << 16;
		int scale = ((scaleY ^ fixed) & 0x8000000) != 0
				? -(int)((long)-scaleY * fixed >> 16)
				: (int)((long)scaleY * fixed >> 16);
		if (scale < 0)
			scale = -(-scale >> 16);
		else
			scale >>= 16;
		
		return scale;
	}
	
	/**
	 * Saves the current viewport, then intersects it with clip. Viewport (0,0,240,320) and clip
	 * (10,300,50,40) give x 10, y 300, width 60-10=50 and height min(340,320)-300=20. Disjoint
	 * rectangles give zero or negative sizes. Width and height are narrowed to 16 bits.
	 */
	public static void pushClip(Rect clip) {
		clipStack[clipStackTop].x = viewport.x;
		clipStack[clipStackTop].y = viewport.y;
		clipStack[clipStackTop].width = viewport.width;
		clipStack[clipStackTop].height = viewport.height;
		
		// Calculate intersection
		int right = clip.x + clip.width;
		int bottom = clip.y + clip.height;
		int currentRight = viewport.x + viewport.width;
		int currentBottom = viewport.y + viewport.height;
		
		viewport.x = clip.x > viewport.x ? clip.x : viewport.x;
		viewport.y = clip.y > viewport.y ? clip.y : viewport.y;
		viewport.width = (short) ((right < currentRight ? right
				: currentRight)
				- viewport.x);
		viewport.height = (short) ((bottom < currentBottom ? bottom
				: currentBottom)
				- viewport.y);
		
		clipStackTop++;
	}

	/**
	 * Pops on an empty stack are ignored.
	 */
	public static void popClip() {
		if (clipStackTop > 0) {
			clipStackTop--;
			viewport.x = clipStack[clipStackTop].x;
			viewport.y = clipStack[clipStackTop].y;
			viewport.width = clipStack[clipStackTop].width;
			viewport.height = clipStack[clipStackTop].height;
		}
	}

	private static AppCanvas currentCanvas = null;

	/**
	 * Records the canvas for repaintCurrent and makes it the displayed one.
	 */
	public static void setCurrentCanvas(AppCanvas c) {
		currentCanvas = c;
		Application.display.setCurrent(c);
	}

	/**
	 * serviceRepaints waits until the queued paint has finished, so the frame is drawn before this
	 * returns; it does nothing before a canvas has been set.
	 */
	public static void repaintCurrent() {
		if (currentCanvas != null) {
			currentCanvas.repaint();
			currentCanvas.serviceRepaints();
		}
	}

	public void paint(Graphics g) {
		if (offscreenBusy) return;
		
		// Unwind any clip left on the stack
		while (clipStackTop > 0) popClip();
		
		if (overlayActive)
		{
			Graphics og = g;
			// Paint backbuffer if available
			if (backBuffer == null)
			{
				// The first overlay paint renders a frame offscreen and shades it once; later
				// overlay paints reuse it.
				backBuffer = createBackBuffer();
				if (backBuffer != null)
					backBuffer = Gfx.shadeImage(backBuffer, 0, 0, screenWidth, screenHeight);
			}
			
			if (backBuffer != null)
			{
				// A pending clip reset widens the clip to twice the screen and clears the flag; it
				// is checked again below because any branch may be the first to draw.
				if (DisplayState.clipResetPending) { g.setClip(0,0, screenWidth<<1, screenHeight<<1); DisplayState.clipResetPending = false; }
				g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			else
				Gfx.shadeRect(og, 0, 0, 0, screenWidth, screenHeight);
			
			// Draw overlay message
			Graphics gl = g;
			BitmapFont f;
			if (DisplayState.clipResetPending) { g.setClip(0,0, screenWidth<<1, screenHeight<<1); DisplayState.clipResetPending = false; }
			// Without loaded assets only the shaded background is shown.
			if (DisplayHolder.assets != null)
			{
				f = DisplayHolder.font;
				String msg = "" + StringTable.get(232) + "";
				String msg2 = "" + StringTable.get(231) + "";
				int w1 = f.stringWidth(msg);
				int w2 = f.stringWidth(msg2);
				// Wider line plus 16, capped at the screen width. With w1=100 and w2=140, boxW=156
				// and boxX=(240-156)/2=42.
				int boxW = (w1 > w2 ? w1 : w2) + 16;
				if (boxW > screenWidth) boxW = screenWidth;
				// The box spans two font lines plus 4 pixels above and below; line one sits at
				// boxY, line two at the screen center, one font height lower.
				int lineH = f.getHeight() << 1;
				int boxX = (screenWidth - boxW) / 2;
				int boxY = (screenHeight / 2) - f.getHeight();
				gl.setColor(0x00000000);
				gl.fillRect(boxX, boxY - 4, boxW, lineH + 8);
				gl.setColor(0x00FFFFFF);
				// Two white outlines one pixel apart form a double border.
				gl.drawRect(boxX, boxY - 4, boxW - 2, lineH + 8);
				gl.drawRect(boxX - 1, boxY - 5, boxW, lineH + 10);
				f.drawString(gl, msg, (screenWidth - w1) / 2, boxY, viewport);
				f.drawString(gl, msg2, (screenWidth - w2) / 2, screenHeight / 2, viewport);
			}
			
		} else if (!Application.resetTiming) {
			// Dropping the buffer makes the next pause capture a fresh frame.
			if (backBuffer != null) backBuffer = null;
			try {
				// A failing render is printed and skipped, so the reset message and frameCount
				// still run this paint.
				render(g);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Drawn on top of whichever branch ran: black screen, centered message, bitmap font if
		// loaded, otherwise the system default font.
		if (Application.resetTiming) {
			Graphics gl = g;
			if (DisplayState.clipResetPending) { g.setClip(0,0, screenWidth<<1, screenHeight<<1); DisplayState.clipResetPending = false; }
			gl.setColor(0x00000000);
			gl.fillRect(0, 0, screenWidth, screenHeight);
			
			String msg = "" + StringTable.get(199) + "";
			BitmapFont f = null;
			
			int msgW = 0;
			int msgH = 0;
			
			if (DisplayHolder.font != null) {
				f = DisplayHolder.font;
				msgW = f.stringWidth(msg);
				msgH = f.getHeight() + 2;
			} else {
				msgW = Font.getDefaultFont().stringWidth(msg);
				msgH = Font.getDefaultFont().getHeight() + 2;
			}

			int msgX = (screenWidth - msgW) >> 1;
			int msgY = (screenHeight - msgH) >> 1;
			gl.setColor(0x00000000);
			gl.fillRect(0, msgY - 4, screenWidth, msgH + 8);

			if (f != null) {
				f.drawString(gl, msg, msgX, msgY, viewport);
			} else {
				gl.setFont(Font.getDefaultFont());
				gl.drawString(msg, msgX, msgY, Graphics.LEFT | Graphics.TOP);
			}
			
			// exiting follows resetTiming on every paint.
			Application.exiting = true;
		} else {
			Application.exiting = false;
		}
		frameCount++;
	}

	protected void hideNotify() {
		shownCount--;
		if(Application.instance != null && shownCount <= 0) Application.instance.onIdle();
		resetKeyState();
		super.hideNotify();
	}

	protected void showNotify() {
		// Sound channel 0 is stopped when the canvas returns while the pause cover is up.
		if (overlayActive) Sound.stop(0);
		shownCount++;
		// Clearing input keeps keys held across a visibility change from staying down.
		resetKeyState();
		super.showNotify();
	}

	public void onTick() {
	}
	
	/**
	 * Saves a snapshot of the current key state for the key queries below.
	 */
	public static void saveKeyState() { 
		snapshotKeys = keyState;
		snapshotPending = pendingKeys;
		inputSnapshotActive = true; 	
	}

	/**
	 * Ends the snapshot: consumes its pending keys and keeps its state as the previous one.
	 */
	public static void restoreKeyState() { 
		inputSnapshotActive = false; 
		// Only the pending bits captured by saveKeyState are consumed; releases after it stay for
		// the next frame.
		pendingKeys &= ~snapshotPending;
		prevKeyState = snapshotKeys;		
		if (pendingRelease) {
			Application.instance.onExit();
			pendingRelease = false;
		}		
	}

	public static boolean isKeyDown(int keyCode) {
		// True if held at the snapshot or released since the previous one.
		if (((snapshotKeys | snapshotPending) & keyCode) != 0) return true;
		return false;
	}

	public static boolean isKeyJustPressed(int keyCode) {
		// Set now and clear in the previous snapshot: prev 0 and snapshot 1 give (1^0)&1=1 for up.
		// Pending bits count as both just pressed and just released, so a tap shorter than a frame
		// is seen once.
		if ((((snapshotKeys ^ prevKeyState) &  snapshotKeys) & keyCode) != 0 || 
				(snapshotPending & keyCode) != 0) return true;
		return false;
	}

	public static boolean isKeyJustReleased(int keyCode) {
		if ( (((snapshotKeys ^ prevKeyState ) & prevKeyState) & keyCode)!= 0 || 
				(snapshotPending & keyCode )!= 0) return true;		
		return false;
	}

	public final void keyPressed(int key) {
		// Any key clears Application.paused; while the overlay is shown nothing else is recorded.
		if (!Application.running) return;
		Application.paused = false;
		if (overlayActive) return;
		
		// Cheat entry is tracked only off the career, match and game screens. A wrong key restarts
		// the sequence, and completing it sets a timer of 3000/33 = 90.
		if (DisplayHolder.currentScreen != MainMenuScreen.instance.careerScreen && DisplayHolder.currentScreen != MainMenuScreen.instance.matchScreen && DisplayHolder.currentScreen != GameApp.gameScreen) {
			// Entering the cheat sequence outside of play enables cheats
			if (cheatIndex >= cheatSequence.length) cheatIndex = 0;
			if (key == cheatSequence[cheatIndex]) {
				cheatIndex++;
				if (cheatIndex == cheatSequence.length) {
					cheatIndex = 0;
					
					cheatActivated = true;
					MainMenuScreen.cheatsTimer = 3000/33;
				}
			} else {
				cheatIndex = 0;
			}
		}
		
		// A digit sets bit 17 in addition to its own bit below.
		if (key >= KEY_NUM0 && key <= KEY_NUM9)
			keyState |= (1<<17);
		if (key == -6)
			keyState |= 1<<15;
		if (key == -20)
			keyState |= 1<<16;
		
		// getGameAction can throw IllegalArgumentException for an invalid code; it is caught and
		// ignored, as are any other exceptions.
		try {
			switch (getGameAction(key)) {
			case UP:
				keyState |= 1<<0;
				break;
			case DOWN:
				keyState |= 1<<3;
				break;
			case LEFT:
				keyState |= 1<<1;
				break;
			case RIGHT:
				keyState |= 1<<2;
				break;
			case FIRE:
				// Keys -6, -20 and -8 do not also set the fire bit.
				if (!(key == -6 || key == -20 || key == -8))
					keyState |= 1<<4;
				break;
			}

			// Digits 2, 4, 5, 6 and 8 reuse the up, left, fire, right and down bits.
			switch (key) {
			case KEY_STAR:
				keyState |= 1<<14;
				return;
			case KEY_POUND:
				keyState |= 1<<13;
				break;
			case KEY_NUM0:
				keyState |= 1<<12;
				break;
			case KEY_NUM1:
				keyState |= 1<<5;
				break;
			case KEY_NUM2:
				keyState |= 1<<0;
				break;
			case KEY_NUM3:
				keyState |= 1<<6;
				break;
			case KEY_NUM4:
				keyState |= 1<<1;
				break;
			case KEY_NUM5:
				keyState |= 1<<4;
				break;
			case KEY_NUM6:
				keyState |= 1<<2;
				break;
			case KEY_NUM7:
				keyState |= 1<<7;
				break;
			case KEY_NUM8:
				keyState |= 1<<3;
				break;
			case KEY_NUM9:
				keyState |= 1<<8;
				break;
			}
		} catch (Exception ex) {
		}
	}

	public final void keyReleased(int key) {	
		super.keyReleased(key);
		if (!Application.running)
			return;

		// While the overlay is shown, select resumes
		if (overlayActive) {
			// While the overlay is shown, only keys 5, 103 and 104 resume; other releases fall
			// through and clear their bits.
			boolean isSelect = (key == KEY_NUM5 || key == 103 || key == 104);
			if (isSelect) {
				hideOverlay();
				return;
			}
		}

		int oldKeyState;
		
		oldKeyState = keyState;

		if (key == -6)
			keyState &= ~(1<<15);
		if (key == -20)
			keyState &= ~(1<<16);
		
		if (key >= KEY_NUM0 && key <= KEY_NUM9) {
			keyState &= ~(1<<17);
		}
		
		try {
			switch (getGameAction(key)) {
			case Canvas.UP:
				keyState &= ~(1<<0);
				break;
			case Canvas.DOWN:
				keyState &= ~(1<<3);
				break;
			case Canvas.LEFT:
				keyState &= ~(1<<1);
				break;
			case Canvas.RIGHT:
				keyState &= ~(1<<2);
				break;
			case Canvas.FIRE:
				keyState &= ~(1<<4);
				break;
			}
			switch (key) {
			case KEY_STAR:
				keyState &= ~(1<<14);
				break;
			case KEY_POUND:
				keyState &= ~(1<<13);
				break;
			case KEY_NUM0:
				keyState &= ~(1<<12);
				break;
			case KEY_NUM1:
				keyState &= ~(1<<5);
				break;
			case KEY_NUM2:
				keyState &= ~(1<<0);
				break;
			case KEY_NUM3:
				keyState &= ~(1<<6);
				break;
			case KEY_NUM4:
				keyState &= ~(1<<1);
				break;
			case KEY_NUM5:
				keyState &= ~(1<<4);
				break;
			case KEY_NUM6:
				keyState &= ~(1<<2);
				break;
			case KEY_NUM7:
				keyState &= ~(1<<7);
				break;
			case KEY_NUM8:
				keyState &= ~(1<<3);
				break;
			case KEY_NUM9:
				keyState &= ~(1<<8);
				break;
			}
		} catch (Exception ex) {
		}

		// These are the bits this release cleared. They go pending only if none is held in the
		// snapshot, so an up tap between two saveKeyState calls is reported on the next frame.
		int pressedKeys = oldKeyState ^ keyState;
		if (pressedKeys != 0) {
			// Keep released keys pending unless they belong to the current snapshot
			if ((pressedKeys & snapshotKeys) == 0) pendingKeys |= pressedKeys;			
		}
	}

	public static void resetKeyState() {
		keyState = 0;
		// Snapshot and history are cleared too, so no just-pressed or just-released event
		// survives.
		pendingKeys = snapshotKeys = prevKeyState = snapshotPending = 0;
	}

	protected final void pointerPressed(int x, int y) {
		pointerX = x;
		dragX = pointerX;
		pointerY = y;
		dragY = pointerY;
		
		// A touch also records the start of any drag.
		keyState |= 1<<11;

		if (overlayActive) {
			hideOverlay();
			resetKeyState();
			return;
		}
		
		int actionId = 0;
		
		// pointerReleased clears only bit 11, so bits 15 and 16 set here stay until resetKeyState
		// or a release of key -6 or -20.
		if (SoftKeyBar.buttons != null) {
			if (SoftKeyBar.buttons[0] != null && SoftKeyBar.buttons[0].contains(x, y)) {
				// Left soft key touched
				keyState |= 1<<15;
			} else if (SoftKeyBar.buttons[1] != null && SoftKeyBar.buttons[1].contains(x, y)) {
				// Right soft key touched
				keyState |= 1<<16;
			}
		}
		
		if (DisplayHolder.currentScreen != MainMenuScreen.instance.careerScreen && DisplayHolder.currentScreen != MainMenuScreen.instance.matchScreen && DisplayHolder.currentScreen != GameApp.gameScreen) {
			// Screen corners stand for keys 1, 3, 7 and 9 of the cheat sequence
			if (y < screenWidth >> 2) {
				if (x < screenWidth >> 2) {
					actionId = KEY_NUM1;
				} else if (x > screenWidth - (screenWidth >> 2)) {
					actionId = KEY_NUM3;
				}
			} else if (y > menuBarTop - (screenHeight >> 2)
					&& y < menuBarTop) {
				if (x < screenWidth >> 2) {
					actionId = KEY_NUM7;
				} else if (x > screenWidth - (screenWidth >> 2)) {
					actionId = KEY_NUM9;
				}
			}
			
			if (cheatIndex >= cheatSequence.length) cheatIndex = 0;
			if (actionId == cheatSequence[cheatIndex]) {
				cheatIndex++;
				if (cheatIndex == cheatSequence.length) {
					cheatIndex = 0;
					cheatActivated = true;
					MainMenuScreen.cheatsTimer = 3000/33;
				}
			} else {
				cheatIndex = 0;
			}
		}
		
		// Touches are forwarded only on the game and match screens.
		if (DisplayHolder.currentScreen == GameApp.gameScreen)
			GameScreen.onPointerPressed(x, y);
		
		if (DisplayHolder.currentScreen == MainMenuScreen.instance.matchScreen)
			ChaseScreen.handlePointer(x, y);
	}

	protected final void pointerDragged(int x, int y) {
		// The drag position is updated even while the overlay is shown.
		dragX = x;
		dragY = y;

		if (DisplayHolder.currentScreen != null && !overlayActive) {
			if (DisplayHolder.currentScreen == GameApp.gameScreen)
				GameScreen.onPointerDragged(x, y);
		}
	}

	protected final void pointerReleased(int x, int y) {
		dragX = x;
		dragY = y;

		keyState &= ~(1<<11);

		if (DisplayHolder.currentScreen != null && !overlayActive) {
			if (DisplayHolder.currentScreen == GameApp.gameScreen)
				GameScreen.onPointerReleased(x, y);
		}
	}
	
	public static void enableOverlay() {
		// Only sets the flag; the next paint builds the shaded buffer.
		overlayActive = true;
	}
	
	private static void hideOverlay() {
		// onExit is deferred to the next restoreKeyState through pendingRelease.
		Application.suspend();
		overlayActive = false;
		pendingRelease = true;
	}
		
	/**
	 * Creates offscreen image and renders game to it. Called once when paused.
	 */
	private Image createBackBuffer() {
		try {
			// offscreenBusy is cleared on every return and on any Exception; a null result makes
			// paint shade the screen directly.
			offscreenBusy = true;
			Image img = Image.createImage(screenWidth, screenHeight);
			if (img == null) { offscreenBusy = false; return null; }
			Graphics g = img.getGraphics();
			if (g == null) { offscreenBusy = false; return null; }
			render(g);
			offscreenBusy = false;
			return img;
		} catch (Exception e) {
			offscreenBusy = false;
			return null;
		}
	}
}
