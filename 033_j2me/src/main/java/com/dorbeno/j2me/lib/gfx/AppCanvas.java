/*
 * Base canvas that turns keypad and touch events into a shared bitmask of logical keys, clips
 * drawing through a nested rectangle stack, and paints either the subclass frame, a modal message
 * box, a pause prompt or a full-screen notice when the width is not 240. Key handlers write
 * keyState and pendingKeys at any time; saveKeyState copies them into snapshots, the isKey queries
 * read only the snapshots, and restoreKeyState rolls the snapshot into heldKeys, so a game loop is
 * expected to call save, query, then restore once per tick. Nearly all state is static and shared
 * by whichever canvas is current.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameScreen;
import com.dorbeno.j2me.lib.gui.SmallFont;
import com.dorbeno.j2me.lib.gui.layout.MainFont;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.TextTable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class AppCanvas extends Canvas {
	/**
	 * Number of saved rectangles in clips; callers keep push nesting within this many levels.
	 */
	private static int clipStackSize = 5;

	/**
	 * Count of rectangles saved by pushClip and not yet restored by popClip.
	 */
	private static int clipDepth = 0;

	private static Rect[] clips = new Rect[clipStackSize];

	/**
	 * The active clip, intersected in place by pushClip and restored by popClip; starts as the
	 * full 240x348 area.
	 */
	public static Rect clipRect = new Rect(0, 0, 240, 348);

	public static boolean dialogActive = false;

	private static boolean keysLatched = false;

	public static boolean dialogClosePending = false;

	/**
	 * Screen-to-content ratio in 16.16 fixed point; 65536 means 1.0, so toScreenX returns its
	 * input unchanged until setScale runs.
	 */
	public static int scaleX = 65536;

	public static int scaleY = 65536;

	/**
	 * Raised by showNotify and lowered by hideNotify; the app is told it is hidden once this drops
	 * to zero or below.
	 */
	public static int visibilityCount = 0;

	public static int frameCount = 0;

	/**
	 * Live bitmask of logical keys currently down, set and cleared by the key and pointer
	 * handlers.
	 */
	public static int keyState = 0;

	/**
	 * Bits that went down and back up before a snapshot saw them, so a quick tap is still reported
	 * once.
	 */
	private static int pendingKeys = 0;

	/**
	 * The snapshotKeys of the previous tick, kept so edges can be found by comparing with the
	 * current snapshot.
	 */
	public static int heldKeys = 0;

	public static int snapshotPending = 0;

	public static int snapshotKeys = 0;

	public static int screenWidth = 240;

	public static int screenHeight = 348;

	public static boolean cheatEnabled = false;

	// Typing this key sequence toggles cheatEnabled
	final int[] cheatSequence = { '1', '3', '7', '9' };

	static int cheatIndex = 0;

	public static AppCanvas current = null;

	public static int pointerDownX;

	public static int pointerDownY;

	public static int pointerX;

	public static int pointerY;

	/**
	 * Pointer presses below this y, 24 pixels above the bottom edge, count as bottom-edge taps.
	 */
	public static int pointerBottomY = screenHeight - 24;

	/**
	 * Counts paints of the pause prompt to drive its blink cycle.
	 */
	int blinkTick = 0;

	public abstract void render(Graphics g);

	/**
	 * Full-screen mode is set before getWidth and getHeight are read so the stored size is the
	 * full display; the clip slots are filled with the default 240x348 size, read before the real
	 * size.
	 */
	public AppCanvas(boolean fullscreen) {
		super();
		setFullScreenMode(true);
		for (int i = 0; i < clips.length; ++i) {
			clips[i] = new Rect(0, 0, screenWidth, screenHeight);
		}
		screenWidth = getWidth();
		screenHeight = getHeight();
		pointerBottomY = screenHeight - 24;
	}

	/**
	 * Both operands are shifted by 16, and the numerator by 16 more in a long, so the quotient is
	 * screen/content in 16.16; screen 240 over content 120 gives 131072, which is 2.0.
	 */
	public static final void setScale(int contentWidth, int contentHeight) {
		// 16.16 fixed-point ratio of screen size to content size
		scaleX = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16)
				/ (contentWidth < 0 ? -(-contentWidth << 16) : contentWidth << 16));
		scaleY = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16)
				/ (contentHeight < 0 ? -(-contentHeight << 16) : contentHeight << 16));
	}

	/**
	 * Multiplies the 16.16 content coordinate by scaleX in a long and shifts back by 16; with
	 * scaleX 131072 and contentX 10, fixedX is 655360, the product shifts to 1310720, and the
	 * result is 20.
	 */
	public static final int toScreenX(int contentX) {
		int fixedX = contentX < 0 ? -(-contentX << 16) : contentX << 16;
		int screenX = ((scaleX ^ fixedX) & 0x8000000) != 0 ? -(int) ((long) -scaleX * fixedX >> 16)
				: (int) ((long) scaleX * fixedX >> 16);
		// Convert back from 16.16, rounding toward zero
		if (screenX < 0) {
			return -(-screenX >> 16);
		}
		return screenX >> 16;
	}

	/**
	 * Same conversion as toScreenX but with scaleY, for vertical coordinates.
	 */
	public static final int toScreenY(int contentY) {
		int fixedY = contentY < 0 ? -(-contentY << 16) : contentY << 16;
		int screenY = ((scaleY ^ fixedY) & 0x8000000) != 0 ? -(int) ((long) -scaleY * fixedY >> 16)
				: (int) ((long) scaleY * fixedY >> 16);
		// Convert back from 16.16, rounding toward zero
		if (screenY < 0) {
			return -(-screenY >> 16);
		}
		return screenY >> 16;
	}

	/**
	 * Saves the current clip into the next slot, then narrows clipRect to its overlap with
	 * newClip; clip (0,0,240,348) with newClip (10,20,100,50) gives x 10, y 20, width
	 * min(110,240)-10 = 100 and height 50. Width and height are cut to short, and a newClip
	 * outside the current clip gives a zero or negative size.
	 */
	public static final void pushClip(Rect newClip) {
		clips[clipDepth].x = clipRect.x;
		clips[clipDepth].y = clipRect.y;
		clips[clipDepth].width = clipRect.width;
		clips[clipDepth].height = clipRect.height;
		int l = newClip.x + newClip.width;
		int t = newClip.y + newClip.height;
		int r2 = clipRect.x + clipRect.width;
		int b2 = clipRect.y + clipRect.height;
		clipRect.x = (newClip.x > clipRect.x) ? newClip.x : clipRect.x;
		clipRect.y = (newClip.y > clipRect.y) ? newClip.y : clipRect.y;
		clipRect.width = (short) (((l < r2) ? l : r2) - clipRect.x);
		clipRect.height = (short) (((t < b2) ? t : b2) - clipRect.y);
		++clipDepth;
	}

	/**
	 * Restores the rectangle saved by the matching pushClip; extra calls at depth zero do nothing.
	 */
	public static final void popClip() {
		if (clipDepth > 0) {
			--clipDepth;
			clipRect.x = clips[clipDepth].x;
			clipRect.y = clips[clipDepth].y;
			clipRect.width = clips[clipDepth].width;
			clipRect.height = clips[clipDepth].height;
		}
	}

	/**
	 * Called at the start of each frame so pushes left unbalanced by an earlier frame do not carry
	 * over.
	 */
	public static final void popAllClips() {
		while (clipDepth > 0) {
			popClip();
		}
	}

	/**
	 * Sets current before handing the canvas to the display, so static key dispatch and
	 * repaintCurrent follow the new canvas.
	 */
	public static final void show(AppCanvas nextCanvas) {
		current = nextCanvas;
		Application.display.setCurrent(current);
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so the frame is drawn before this
	 * returns.
	 */
	public static final void repaintCurrent() {
		if (current != null) {
			current.repaint();
			current.serviceRepaints();
		}
	}

	/**
	 * Nothing is drawn while stopped, and frameCount is not advanced either.
	 */
	public final void paint(Graphics g) {
		if (stopped) {
			return;
		}
		if (!sizeInvalid) {
			popAllClips();
			if (dialogActive) {
				drawBackdrop(g);
				drawMessageBox(g);
			} else if (!Application.paused) {
				// The splash image reference is dropped at the first normal frame so it can be
				// reclaimed.
				if (splashImage != null) {
					splashImage = null;
				}
				// An exception from the subclass is printed and swallowed so the rest of paint,
				// including the size check, still runs.
				try {
					render(g);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (Application.paused) {
				drawBlinkingPrompt(g);
				Application.pausePromptDrawn = true;
			} else {
				Application.pausePromptDrawn = false;
			}
		}
		// While the canvas is not 240 wide, a notice covers the screen and sizeInvalid blocks
		// normal drawing and pointer input; when the width returns to 240 after that, the message
		// box dialog is opened.
		if (getWidth() != 240) {
			drawMenuBox(g);
			sizeInvalid = true;
		} else {
			if (sizeInvalid) {
				showDialog();
			}
			sizeInvalid = false;
		}
		++frameCount;
	}

	/**
	 * Keys are cleared because release events may not arrive while hidden, which would leave bits
	 * stuck down.
	 */
	protected final void hideNotify() {
		--visibilityCount;
		if ((Application.instance != null) && (visibilityCount <= 0)) {
			Application.instance.onHidden();
		}
		clearKeys();
		super.hideNotify();
	}

	/**
	 * Sound channel 0 is stopped when the canvas comes back while a dialog is open.
	 */
	protected final void showNotify() {
		if (dialogActive) {
			SoundPlayer.stop(0);
		}
		++visibilityCount;
		clearKeys();
		super.showNotify();
	}

	/**
	 * Freezes the live key state for one tick so all queries in that tick see the same values.
	 */
	public static final void saveKeyState() {
		snapshotKeys = keyState;
		snapshotPending = pendingKeys;
		keysLatched = true;
	}

	/**
	 * Drops the pending bits that this tick's snapshot already reported and keeps its keys as
	 * heldKeys for the next edge test. A dialog closed since the last tick is reported here, from
	 * the game loop, rather than from the key or pointer handler.
	 */
	public static final void restoreKeyState() {
		keysLatched = false;
		pendingKeys &= ~snapshotPending;
		heldKeys = snapshotKeys;
		if (dialogClosePending) {
			Application.instance.afterDialogClosed();
			dialogClosePending = false;
		}
	}

	/**
	 * True when a bit is down in the snapshot or was tapped since the previous one.
	 */
	public static final boolean isKeyDown(int keyMask) {
		return ((snapshotKeys | snapshotPending) & keyMask) != 0;
	}

	/**
	 * New presses are bits down now but not in heldKeys; a tap caught in snapshotPending also
	 * counts. Example: UP (1) pressed and released between snapshots leaves keyState 0 but
	 * snapshotPending 1, so isKeyPressed(1) is true for one tick.
	 */
	public static final boolean isKeyPressed(int keyMask) {
		return (((snapshotKeys ^ heldKeys) & snapshotKeys & keyMask) != 0 || (snapshotPending & keyMask) != 0) ? true
				: false;
	}

	/**
	 * Bits in heldKeys that are no longer down, plus any tapped bit, count as released.
	 */
	public static final boolean isKeyReleased(int keyMask) {
		return (((snapshotKeys ^ heldKeys) & heldKeys & keyMask) != 0 || (snapshotPending & keyMask) != 0) ? true : false;
	}

	protected final void keyPressed(int code) {
		if (!Application.inputEnabled) {
			return;
		}
		// Any key clears the idle flag, even one swallowed by an open dialog.
		Application.idle = false;
		if (dialogActive) {
			return;
		}
		// A mismatch resets the sequence without re-checking the key against its first entry, so
		// 1,1,3,7,9 does not toggle: the second 1 fails against 3 and the 3 then fails against 1.
		if (cheatIndex >= cheatSequence.length) {
			cheatIndex = 0;
		}
		if (code == cheatSequence[cheatIndex]) {
			++cheatIndex;
			if (cheatIndex == cheatSequence.length) {
				cheatIndex = 0;
				if (cheatEnabled) {
					cheatEnabled = false;
				} else {
					cheatEnabled = true;
				}
			}
		} else {
			cheatIndex = 0;
		}
		// Every digit key also sets 131072, a shared any-digit bit.
		if ((code >= 48) && (code <= 57)) {
			keyState |= 131072;
		}
		if (code == -6) {
			keyState |= 32768;
		}
		if (code == -7) {
			keyState |= 65536;
		}
		try {
			// Direction bits are UP 1, LEFT 2, RIGHT 4, DOWN 8 and FIRE 16; the keypad switch
			// below sets the same bits, so 2, 4, 5, 6 and 8 act like the directions and fire.
			// getGameAction can throw for a code with no mapping, and the catch keeps bits already
			// set.
			switch (getGameAction(code)) {
				case UP:
					keyState |= 1;
					break;
				case DOWN:
					keyState |= 8;
					break;
				case LEFT:
					keyState |= 2;
					break;
				case RIGHT:
					keyState |= 4;
					break;
				case FIRE:
					// A FIRE action reported for codes -6, -7 or -11 does not set the fire bit.
					if ((code != -6) && (code != -7) && (code != -11)) {
						keyState |= 16;
					}
			}
			switch (code) {
				case KEY_NUM2:
					keyState |= 1;
					break;
				case KEY_NUM4:
					keyState |= 2;
					break;
				case KEY_NUM5:
					keyState |= 16;
					break;
				case KEY_NUM6:
					keyState |= 4;
					break;
				case KEY_NUM8:
					keyState |= 8;
					break;
				case KEY_STAR:
					keyState |= 16384;
					break;
				case KEY_POUND:
					keyState |= 8192;
					break;
				case KEY_NUM0:
					keyState |= 4096;
					break;
				case KEY_NUM1:
					keyState |= 32;
					break;
				case KEY_NUM3:
					keyState |= 64;
					break;
				case KEY_NUM7:
					keyState |= 128;
					break;
				case KEY_NUM9:
					keyState |= 256;
			}
		} catch (Exception localException) {
			// Ignore
		}
		// Codes -6 and -7 are released at once, so their bits go into pendingKeys and each press
		// is reported as one tap on the next snapshot.
		if ((code == -6) || (code == -7)) {
			keyReleased(code);
		}
	}

	/**
	 * While a dialog is open, releasing key 5 closes it and no key bits are cleared. Otherwise
	 * each mask is the complement of the bit set on press, for example -32769 clears 32768.
	 */
	protected final void keyReleased(int code) {
		super.keyReleased(code);
		if (!Application.inputEnabled) {
			return;
		}
		if ((dialogActive) && (isOkKey(code))) {
			hideDialog();
		} else {
			int oldKeys = keyState;
			if (code == -6) {
				keyState &= -32769;
			}
			if (code == -7) {
				keyState &= -65537;
			}
			if ((code >= 48) && (code <= 57)) {
				keyState &= -131073;
			}
			try {
				switch (getGameAction(code)) {
					case UP:
						keyState &= -2;
						break;
					case DOWN:
						keyState &= -9;
						break;
					case LEFT:
						keyState &= -3;
						break;
					case RIGHT:
						keyState &= -5;
						break;
					case FIRE:
						keyState &= -17;
				}
				switch (code) {
					case KEY_NUM2:

						keyState &= -2;
						break;
					case KEY_NUM4:
						keyState &= -3;
						break;
					case KEY_NUM5:
						keyState &= -17;
						break;
					case KEY_NUM6:
						keyState &= -5;
						break;
					case KEY_NUM8:
						keyState &= -9;
						break;
					case KEY_STAR:
						keyState &= -16385;
						break;
					case KEY_POUND:
						keyState &= -8193;
						break;
					case KEY_NUM0:
						keyState &= -4097;
						break;
					case KEY_NUM1:
						keyState &= -33;
						break;
					case KEY_NUM3:
						keyState &= -65;
						break;
					case KEY_NUM7:
						keyState &= -129;
						break;
					case KEY_NUM9:
						keyState &= -257;
				}
			} catch (Exception localException) {
				// Ignore
			}
			int changed;
			if ((changed = oldKeys ^ keyState) != 0) {
				// Remember keys released before the next snapshot saw them
				if ((changed & snapshotKeys) == 0) {
					pendingKeys |= changed;
				}
			}
		}
	}

	/**
	 * Zeroes both the live and snapshot sets, so no press or release is reported on the next tick.
	 */
	public static final void clearKeys() {
		keyState = 0;
		pendingKeys = 0;
		snapshotKeys = 0;
		heldKeys = 0;
		snapshotPending = 0;
	}

	/**
	 * A tap while a dialog is open only closes it and clears keys, and returns before
	 * onPointerPressed is called.
	 */
	protected final void pointerPressed(int x, int y) {
		if (sizeInvalid) {
			return;
		}
		try {
			if (dialogActive) {
				hideDialog();
				clearKeys();
				return;
			}
			pointerDownX = x;
			pointerX = x;
			pointerDownY = y;
			pointerY = y;
			// Taps along the bottom edge act as the soft keys
			if (y > pointerBottomY && (MainFont.currentLayout != GameApp.gameLayout || GameScreen.instance.state == 1
					|| GameScreen.instance.state == 4 || GameScreen.instance.state == 3 || GameApp.softKeysVisible
					|| GameApp.softKeysActive || GameScreen.mode == 1)) {
				// With screenWidth 240, x below 60 sets the left soft key bit and x above 180 the
				// right; the middle half sets neither.
				if (x < screenWidth >> 2) {
					keyState |= 32768;
				} else if (x > screenWidth - (screenWidth >> 2)) {
					keyState |= 65536;
				}
			}
			// Bit 2048 marks the pointer as down whatever the tap position.
			keyState |= 2048;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Application.instance.onPointerPressed();
	}

	/**
	 * Only tracks the current position; the press position stays in pointerDownX and pointerDownY.
	 */
	protected final void pointerDragged(int x, int y) {
		if (sizeInvalid) {
			return;
		}
		try {
			pointerX = x;
			pointerY = y;
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected final void pointerReleased(int x, int y) {
		if (sizeInvalid) {
			return;
		}
		try {
			int deltaX = 0;
			int oldKeys = keyState;
			pointerX = x;
			pointerY = y;
			// Clears the soft key bits by press position alone, without the layout checks used on press.
			if (pointerDownY > pointerBottomY) {
				if (pointerDownX < screenWidth >> 2) {
					keyState &= -32769;
				} else if (pointerDownX > screenWidth - (screenWidth >> 2)) {
					keyState &= -65537;
				}
			}
			// The pointer-down bit is cleared on every release and, like keys, goes to pendingKeys
			// if no snapshot saw it.
			keyState &= -2049;
			int changed;
			if ((changed = oldKeys ^ keyState) != 0) {
				// Remember keys released before the next snapshot saw them
				if ((changed & snapshotKeys) == 0) {
					pendingKeys |= changed;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void showDialog() {
		dialogActive = true;
	}

	/**
	 * Sets dialogClosePending so restoreKeyState later calls afterDialogClosed once.
	 */
	public static final void hideDialog() {
		Application.onDialogHidden();
		dialogActive = false;
		dialogClosePending = true;
	}

	/**
	 * Only key 5 confirms a dialog.
	 */
	public static final boolean isOkKey(int code) {
		if (code == KEY_NUM5) {
			return true;
		}
		return false;
	}

	/**
	 * Clip passed to the font when drawing the three lines of drawMenuBox.
	 */
	public static Rect textClip = new Rect(0, 0, screenHeight, screenWidth);

	/**
	 * The box is as wide as the wider of texts 24 and 19 plus 8, plus another 8 if that still
	 * fits, else the full screen; text widths 100 and 80 on a 240 screen give 116. It is one line
	 * plus 8 high, centred horizontally with its top one line above the middle, and only text 24
	 * is drawn.
	 */
	public final void drawMessageBox(Graphics g) {
		// When the shared flag is set the graphics clip is reset to an area twice the screen size,
		// so earlier clipping cannot hide the box.
		if (RenderFlags.clipDirty) {
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			RenderFlags.clipDirty = false;
		}
		if (MainFont.mainFont != null) {
			String message = "" + TextTable.get(24) + "";
			String measuredText = "" + TextTable.get(19) + "";
			int boxWidth;
			short textWidth = MainFont.mainFont.stringWidth(message);
			int boxHeight = 1 * MainFont.mainFont.getHeight();
			short measuredWidth = MainFont.mainFont.stringWidth(measuredText);
			if (textWidth > measuredWidth) {
				boxWidth = textWidth + 8;
			} else {
				boxWidth = measuredWidth + 8;
			}
			if (boxWidth + 8 < screenWidth) {
				boxWidth += 8;
			} else {
				boxWidth = screenWidth;
			}
			boxHeight += 8;
			int dx = (screenWidth - boxWidth) / 2;
			int dy = screenHeight / 2 - MainFont.mainFont.getHeight();
			g.setColor(13004800);
			g.fillRect(dx, dy - 4, boxWidth, boxHeight);
			g.setColor(16711680);
			g.drawRect(dx, dy - 4, boxWidth - 2, boxHeight);
			// A second rectangle one pixel further out thickens the border.
			g.drawRect(dx - 1, dy - 5, boxWidth, boxHeight + 2);
			MainFont.mainFont.drawString(g, "" + TextTable.get(24) + "",
					(screenWidth - textWidth) / 2, dy, clipRect);
		}
	}

	/**
	 * Draws a bar along the bottom edge with text 16 centred on it.
	 */
	public final void drawBlinkingPrompt(Graphics g) {
		if (RenderFlags.clipDirty) {
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			RenderFlags.clipDirty = false;
		}
		if (MainFont.mainFont != null) {
			String text = "" + TextTable.get(16) + "";
			short textWidth = MainFont.smallFont.stringWidth(text);
			int rectHeight = 2 + MainFont.smallFont.getHeight();
			int dy = screenHeight - rectHeight;
			g.setColor(0);
			g.fillRect(0, dy - 4, screenWidth, rectHeight + 8);
			g.setColor(255 << 8 << 8 | 255 << 8 | 255);
			g.fillRect(0, dy - 4, screenWidth, 2);
			// blinkTick runs through 0 to 10, and the text shows while it is below 5, so on 5 of
			// every 11 pauses paints.
			++blinkTick;
			if (blinkTick > 10) {
				blinkTick = 0;
			}
			if (blinkTick < 5) {
				MainFont.smallFont.drawString(g, text, (screenWidth - textWidth) / 2, dy
						+ (rectHeight - MainFont.mainFont.getHeight()) / 2, clipRect);
			}
		}
	}

	/**
	 * Set when the width is not 240; paint draws only the notice and pointer events are ignored
	 * until a paint sees width 240 again.
	 */
	public static boolean sizeInvalid = false;

	public static boolean stopped = false;

	public static Image splashImage;

	/**
	 * Reads getWidth and getHeight directly because screenWidth and screenHeight are left
	 * unchanged while the width is not 240. Clears the screen and centres texts 20, 21 and 22 in a
	 * box sized to the widest plus 16 and three lines high.
	 */
	public final void drawMenuBox(Graphics g) {
		SmallFont font = MainFont.smallFont;
		int screenW = getWidth();
		int screenH = getHeight();
		if (font != null) {
			String line1 = "" + TextTable.get(20) + "";
			String line2 = "" + TextTable.get(21) + "";
			String line3 = "" + TextTable.get(22) + "";
			short width1 = font.stringWidth(line1);
			short width2 = font.stringWidth(line2);
			short width3 = font.stringWidth(line3);
			int boxWidth;
			if (width1 > width2) {
				boxWidth = width1 + 16;
			} else {
				boxWidth = width2 + 16;
			}
			if (width3 + 16 > boxWidth) {
				boxWidth = width3 + 16;
			}
			int lineHeight = font.getHeight();
			int boxHeight = lineHeight * 3;
			int dx = (screenW - boxWidth) / 2;
			int dy = screenH / 2 - boxHeight / 2;
			g.setColor(255 << 8 << 8 | 255 << 8 | 255);
			g.fillRect(0, 0, screenW, screenH);
			g.setColor(13004800);
			g.fillRect(dx, dy - 4, boxWidth, boxHeight + 8);
			g.setColor(255 << 8 << 8);
			g.drawRect(dx, dy - 4, boxWidth, boxHeight + 8);
			g.drawRect(dx - 1, dy - 5, boxWidth + 2, boxHeight + 10);
			font.drawString(g, "" + TextTable.get(20) + "",
					(screenW - width1) / 2, dy, textClip);
			font.drawString(g, "" + TextTable.get(21) + "",
					(screenW - width2) / 2, dy + lineHeight,
					textClip);
			font.drawString(g, "" + TextTable.get(22) + "",
					(screenW - width3) / 2, dy + lineHeight * 2,
					textClip);
		}
	}

	public final void drawBackdrop(Graphics g) {
		Backdrop.fill(g, 0, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Lets other code feed key codes through the current canvas's normal key handling; nothing
	 * happens when no canvas is current.
	 */
	public static final void dispatchKeyPressed(int code) {
		if (current != null) {
			current.keyPressed(code);
		}
	}

	public static final void dispatchKeyReleased(int code) {
		if (current != null) {
			current.keyReleased(code);
		}
	}

	/**
	 * Only a width of 240 updates the stored size and the bottom tap line; any other width marks
	 * the size invalid and keeps the old values. sizeInvalid is cleared only by paint.
	 */
	public final void sizeChanged(int w, int h) {
		if (240 != w) {
			sizeInvalid = true;
		} else {
			screenWidth = w;
			screenHeight = h;
			pointerBottomY = screenHeight - 24;
		}
	}
}
