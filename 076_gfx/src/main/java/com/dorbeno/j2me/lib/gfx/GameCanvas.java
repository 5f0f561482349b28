/*
 * Renders the game into a fixed 240x400 offscreen frame and shows it on the device doubled to
 * 480x800 by copying one-pixel strips through clips. It also turns key and pointer events into a
 * shared bitmask of logical buttons. drawFrame, called from paint, picks each frame between the
 * subclass's renderScene, a dismissable message box, a blinking prompt and, whenever the halved
 * width is not 240, a full-screen loading dialog. Input runs in frames: event callbacks change
 * keysHeld at any time, beginInputFrame snapshots it, the isHeld/isJustPressed/isJustReleased
 * queries read only that snapshot, and endInputFrame retires consumed taps. All of this state is
 * static, so every canvas instance shares one clip stack, one key state and one set of buffers.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameScreen;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.Layout;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.Strings;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas extends Canvas {
	/**
	 * Current clip in logical 240x400 coordinates; pushClip narrows it in place and popClip
	 * restores it, so callers must not keep their own copy expecting it to stay fixed.
	 */
	public static Rect clipRect;
	public static int screenWidth;
	public static int screenHeight;
	public static int softKeyTop;

	/**
	 * Capacity of clipStack (five), set in the static block; pushClip does no bounds check, so
	 * nesting must stay within it.
	 */
	private static int clipStackSize;
	private static Rect[] clipStack;
	/**
	 * Number of saved clips; index of the next free slot in clipStack.
	 */
	private static int clipStackDepth;

	public static boolean dialogActive;
	/**
	 * Set between beginInputFrame and endInputFrame.
	 */
	private static boolean inputSnapshotTaken;
	public static boolean dialogClosing;

	public static int scaleX;
	public static int scaleY;

	public static int visibleCount;
	public static int frameCount;

	/**
	 * Live button bitmask from key and pointer callbacks: 1 up, 2 left, 4 right, 8 down, 0x10
	 * fire, 0x20/0x40/0x80/0x100 keys 1/3/7/9, 0x800 pointer down, 0x1000 key 0, 0x2000 pound,
	 * 0x4000 star, 0x8000/0x10000 left/right soft key, 0x20000 any number key.
	 */
	public static int keysHeld;
	/**
	 * Bits that changed on release while not in the current snapshot; these keep a press and
	 * release that both land between two snapshots from being lost.
	 */
	private static int keysTappedPending;

	/**
	 * Snapshot of the previous input frame, compared with keysSnapshot to find edges.
	 */
	public static int keysLast;
	/**
	 * Taps taken from keysTappedPending for the current frame; they count as held, just pressed
	 * and just released.
	 */
	public static int keysFrameEdges;
	public static int keysSnapshot;

	public static boolean cheatUnlocked;
	/**
	 * MIDP key codes for keys 1, 3, 7 and 9, entered in this order to toggle cheatUnlocked.
	 */
	final int[] cheatKeys = {49, 51, 55, 57};
	static int cheatIndex;

	public static GameCanvas current;

	/**
	 * The frame is drawn at renderWidth x renderHeight and doubled on both axes to paddedWidth x
	 * paddedHeight for the display.
	 */
	private static int renderWidth, renderHeight;
	private static int paddedWidth, paddedHeight;
	/**
	 * renderImage receives drawFrame output; paddedImage holds the horizontally doubled copy that
	 * paint then doubles vertically onto the screen.
	 */
	private static Image renderImage, paddedImage;
	private static Graphics renderGraphics, paddedGraphics;

	/**
	 * Pointer positions in logical (halved) coordinates: press point and latest drag or release
	 * point.
	 */
	public static int pressX, pressY, dragX, dragY;

	/**
	 * Frame counter for drawBlinkingPrompt's on/off cycle.
	 */
	int blinkCounter;
	/**
	 * Clip passed to the loading dialog text.
	 */
	public static Rect fullClip;
	public static boolean landscape;
	/**
	 * While set, drawFrame draws nothing and does not count the frame.
	 */
	public static boolean paintSuspended;

	public static Image backgroundImage;

	/**
	 * Fills every clip stack slot with the full screen rectangle, so unused slots start valid; the
	 * fullScreen argument is not read.
	 */
	public GameCanvas(boolean fullScreen) {
		blinkCounter = 0;

		setFullScreenMode(true);

		for (int i = 0; i < clipStack.length; ++i) {
			clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
		}

		screenWidth = 240;
		screenHeight = 400;
	}

	/**
	 * Stores screen/physical size ratios as 16.16 fixed point: shifting the dividend left 32 and
	 * the divisor left 16 leaves a 16.16 quotient, so 240 over 480 gives 32768 (0.5) and equal
	 * sizes give 65536 (1.0).
	 */
	public static final void setScale(int physicalWidth, int physicalHeight) {
		scaleX = (int) (((long) (screenWidth << 16) << 16) / (physicalWidth << 16));
		scaleY = (int) (((long) (screenHeight << 16) << 16) / (physicalHeight << 16));
	}

	// 16.16 fixed-point multiply by the horizontal scale
	public static final int toScreenX(int x) {
		// The long product of two 16.16 values is 32.32; the shift by 16 brings it back to 16.16,
		// e.g. scaleX 32768 and x 100 give 3276800.
		int result = ((scaleX ^ (x << 16)) & 0x8000000) != 0 ? -(int) ((long) -scaleX * (x << 16) >> 16) : (int) ((long) scaleX * (x << 16) >> 16);
		// Drops the fraction toward zero on both signs, so 3276800 becomes 50 and a negative
		// result rounds up to the nearer integer instead of down.
		return result >= 0 ? result >> 16 : -(-result >> 16);
	}

	// 16.16 fixed-point multiply by the vertical scale
	public static final int toScreenY(int y) {
		int result = ((scaleY ^ (y << 16)) & 0x8000000) != 0 ? -(int) ((long) -scaleY * (y << 16) >> 16) : (int) ((long) scaleY * (y << 16) >> 16);
		return result >= 0 ? result >> 16 : -(-result >> 16);
	}

	/**
	 * Saves the current clip in the next slot, then intersects clipRect with newClip; a disjoint
	 * newClip yields zero or negative size, and each call must be paired with popClip.
	 */
	public static final void pushClip(Rect newClip) {
		clipStack[clipStackDepth].x = clipRect.x;
		clipStack[clipStackDepth].y = clipRect.y;
		clipStack[clipStackDepth].width = clipRect.width;
		clipStack[clipStackDepth].height = clipRect.height;

		int newRight = newClip.x + newClip.width;
		int newBottom = newClip.y + newClip.height;
		int currentRight = clipRect.x + clipRect.width;
		int currentBottom = clipRect.y + clipRect.height;

		clipRect.x = newClip.x > clipRect.x ? newClip.x : clipRect.x;
		clipRect.y = newClip.y > clipRect.y ? newClip.y : clipRect.y;
		// Right edge is the smaller of both right edges, e.g. current 0..240 and new 200..300 give
		// x 200 and width 40.
		clipRect.width = (short) ((newRight < currentRight ? newRight : currentRight) - clipRect.x);
		clipRect.height = (short) ((newBottom < currentBottom ? newBottom : currentBottom) - clipRect.y);
		++clipStackDepth;
	}

	/**
	 * Restores the clip saved by the matching pushClip; with an empty stack it does nothing.
	 */
	public static final void popClip() {
		if (clipStackDepth > 0) {
			--clipStackDepth;
			clipRect.x = clipStack[clipStackDepth].x;
			clipRect.y = clipStack[clipStackDepth].y;
			clipRect.width = clipStack[clipStackDepth].width;
			clipRect.height = clipStack[clipStackDepth].height;
		}
	}

	public static final void popAllClips() {
		while (clipStackDepth > 0) {
			popClip();
		}
	}

	public static final void show(GameCanvas canvas) {
		current = canvas;
		// Keeps current in step with the displayed canvas so repaintCurrent and the dispatch
		// methods reach it.
		Application.display.setCurrent(current);
	}

	public static final void repaintCurrent() {
		if (current != null) {
			current.repaint();
			// serviceRepaints blocks until the pending paint has run, so the frame is on screen
			// when this returns.
			current.serviceRepaints();
		}
	}

	/**
	 * Subclass hook that draws one frame into the 240x400 offscreen buffer; exceptions it throws
	 * are printed and the frame continues.
	 */
	public abstract void renderScene(Graphics g);

	public final void paint(Graphics g) {
		// Renders into the offscreen buffer, never straight to g, so every path below works on a
		// finished frame.
		drawFrame(renderGraphics);

		// stretch every column of the frame to two pixels
		paddedGraphics.setClip(0, 0, 1, renderHeight);
		// Source column 0 lands on destination column 0 and the right-anchored draw puts source
		// column 239 on destination column 479; in the loop, strip i shows source i-1 at 2i-1 and
		// source i at 2i, so source column 5 fills columns 10 and 11.
		paddedGraphics.drawImage(renderImage, 0, 0, 0);
		paddedGraphics.setClip(paddedWidth - 1, 0, 1, renderHeight);
		paddedGraphics.drawImage(renderImage, paddedWidth, 0, Graphics.TOP | Graphics.RIGHT);
		for (int i = 1, y1 = 1, y2 = 1; y1 < renderWidth; i++, y1++, y2 += 2) {
			paddedGraphics.setClip(y2, 0, 2, renderHeight);
			paddedGraphics.drawImage(renderImage, i, 0, 0);
		}

		if (landscape) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, super.getWidth(), super.getHeight());
			// Centres the 480-wide image across the landscape width, e.g. (800-480)>>1 = 160.
			int paddedX = (paddedHeight - paddedWidth) >> 1;
			g.setClip(0, 0, paddedHeight, 1);
			g.drawImage(paddedImage, paddedX, 0, 0);
			for (int i = 1, y1 = 1, y2 = 1; y1 < renderWidth; i++, y1++, y2 += 2) {
				g.setClip(0, y2, paddedHeight, 2);
				g.drawImage(paddedImage, paddedX, i, 0);
			}
		} else {
			// Portrait repeats the column trick on rows: first row, last row bottom-anchored at
			// 800, then two-row strips, so each frame row covers two screen rows.
			g.setClip(0, 0, paddedWidth, 1);
			g.drawImage(paddedImage, 0, 0, 0);
			g.setClip(0, paddedHeight - 1, paddedWidth, 1);
			g.drawImage(paddedImage, 0, paddedHeight, Graphics.BOTTOM | Graphics.LEFT);
			for (int i = 1, y1 = 1, y2 = 1; y1 < renderHeight; i++, y1++, y2 += 2) {
				g.setClip(0, y2, paddedWidth, 2);
				g.drawImage(paddedImage, 0, i, 0);
			}
		}
	}

	/**
	 * Reports the logical width, half the physical one, so a 480-pixel screen gives 240; drawFrame
	 * and drawLoadingDialog rely on this.
	 */
	public final int getWidth() {
		return super.getWidth() >> 1;
	}

	public final int getHeight() {
		return super.getHeight() >> 1;
	}

	/**
	 * Chooses what one frame shows; in landscape the scene, dialog and prompt are all skipped and
	 * only the loading dialog is drawn.
	 */
	public final void drawFrame(final Graphics g) {
		if (paintSuspended) {
			return;
		}

		if (!landscape) {
			// Drops any clips left pushed by the previous frame so the scene starts from the full
			// screen.
			popAllClips();

			if (dialogActive) {
				drawBackdrop(g);
				drawMessageBox(g);
			} else {
				if (!Application.promptPending) {
					// Any background image is released before each normal scene draw.
					if (backgroundImage != null) {
						backgroundImage = null;
					}

					try {
						renderScene(g);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Records whether the prompt was drawn this frame; while it is pending the scene is
			// not rendered.
			if (Application.promptPending) {
				drawBlinkingPrompt(g);
				Application.promptDrawn = true;
			} else {
				Application.promptDrawn = false;
			}
		}

		// Width other than 240 (physical 480) means the device was turned; when it comes back to
		// 240 after landscape, the message box is raised and stays until dismissed.
		if (getWidth() != 240) {
			drawLoadingDialog(g);

			landscape = true;
		} else {
			if (landscape) {
				showDialog();
			}
			landscape = false;
		}

		++frameCount;
	}

	/**
	 * Counts hides against shows; the handler hears of it once the count reaches zero or below.
	 * Input is cleared so keys held at hide time do not stay pressed.
	 */
	protected final void hideNotify() {
		--visibleCount;

		if (Application.handler != null && visibleCount <= 0) {
			Application.handler.onHidden();
		}

		clearInput();

		super.hideNotify();
	}

	/**
	 * Silences sound channel 0 when returning while the message box is up, and clears input for
	 * the same reason as hideNotify.
	 */
	protected final void showNotify() {
		if (dialogActive) {
			SoundPlayer.stopSound(0);
		}

		++visibleCount;

		clearInput();

		super.showNotify();
	}

	// INPUT FRAME

	public static final void beginInputFrame() {
		// Freezes keysHeld and the pending taps for this frame; queries before the next
		// endInputFrame all see the same values.
		keysSnapshot = keysHeld;
		keysFrameEdges = keysTappedPending;
		inputSnapshotTaken = true;
	}

	public static final void endInputFrame() {
		inputSnapshotTaken = false;
		// Only the taps handed out by beginInputFrame are removed; taps recorded since then wait
		// for the next frame.
		keysTappedPending &= ~keysFrameEdges;
		keysLast = keysSnapshot;
		// The dialog-closed callback is deferred to the end of the input frame, so the key that
		// closed the dialog is not also handled by game logic.
		if (dialogClosing) {
			Application.handler.onDialogClosed();
			dialogClosing = false;
		}
	}

	public static final boolean isHeld(final int key) {
		if (((keysSnapshot | keysFrameEdges) & key) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isJustPressed(final int key) {
		// A bit set in the snapshot but not in keysLast, or a tap. Example: up pressed and
		// released between frames gives snapshot 0 and edges 1, so isHeld, isJustPressed and
		// isJustReleased all return true for bit 1 in that frame.
		if (((keysSnapshot ^ keysLast) & keysSnapshot & key) != 0 || (keysFrameEdges & key) != 0) {
			return true;
		}
		return false;
	}

	public static final boolean isJustReleased(final int key) {
		// A bit set in keysLast but cleared in the snapshot, or a tap.
		if (((keysSnapshot ^ keysLast) & keysLast & key) != 0 || (keysFrameEdges & key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets bits in keysHeld; while the message box is up no bits are set, so its dismiss key
	 * reaches keyReleased alone.
	 */
	protected final void keyPressed(int keyCode) {
		if (!Application.inputEnabled) {
			return;
		}

		Application.keyConsumed = false;

		if (dialogActive) {
			return;
		}

		// cheat code sequence
		if (cheatIndex >= cheatKeys.length) {
			// Any key other than the expected one resets progress to zero; the full sequence
			// toggles the flag each time it is completed.
			cheatIndex = 0;
		}

		if (keyCode == cheatKeys[cheatIndex]) {
			++cheatIndex;
			// cheat code matched
			if (cheatIndex == cheatKeys.length) {
				cheatIndex = 0;
				if (cheatUnlocked) {
					cheatUnlocked = false;
				} else {
					cheatUnlocked = true;
				}
			}
		} else {
			cheatIndex = 0;
		}

		// number key
		if (keyCode >= 48 && keyCode <= 57) {
			// Number keys both set the shared number-key bit here and their own bit in the keyCode
			// switch below.
			keysHeld |= 0x20000;
		}

		// left and right softkeys
		if (keyCode == -6) {
			keysHeld |= 0x8000;
		}

		if (keyCode == -7) {
			keysHeld |= 0x10000;
		}

		try {
			// Game actions are applied first and the raw key switch second, so key 2 and an up
			// action map to the same bit; exceptions from getGameAction for unmapped codes are
			// swallowed.
			int action = getGameAction(keyCode);

			switch (action) {
				case Canvas.UP:
					keysHeld |= 1;
					break;

				case Canvas.DOWN:
					keysHeld |= 8;
					break;

				case Canvas.LEFT:
					keysHeld |= 2;
					break;

				case Canvas.RIGHT:
					keysHeld |= 4;
					break;

				case Canvas.FIRE:
					// ignore fire reported for the soft keys
					if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
						keysHeld |= 0x10;
					}
					break;
			}

			switch (keyCode) {
				case Canvas.KEY_NUM1:
					keysHeld |= 0x20;
					break;

				case Canvas.KEY_NUM2:
					keysHeld |= 1;
					break;

				case Canvas.KEY_NUM3:
					keysHeld |= 0x40;
					break;

				case Canvas.KEY_NUM4:
					keysHeld |= 2;
					break;

				case Canvas.KEY_NUM5:
					keysHeld |= 0x10;
					break;

				case Canvas.KEY_NUM6:
					keysHeld |= 4;
					break;

				case Canvas.KEY_NUM7:
					keysHeld |= 0x80;
					break;

				case Canvas.KEY_NUM8:
					keysHeld |= 8;
					break;

				case Canvas.KEY_NUM9:
					keysHeld |= 0x100;
					break;

				case Canvas.KEY_STAR:
					keysHeld |= 0x4000;
					break;

				case Canvas.KEY_POUND:
					keysHeld |= 0x2000;
					break;

				case Canvas.KEY_NUM0:
					keysHeld |= 0x1000;
					break;
			}
		} catch (Exception e) {
		}

		// soft keys are released right after being pressed
		if (keyCode == -6 || keyCode == -7) {
			// Soft keys become taps: the release that follows clears the bit and, if absent from
			// the snapshot, records it in keysTappedPending.
			keyReleased(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);

		if (!Application.inputEnabled) {
			return;
		}

		// Key 5 closes the message box; the release is then not applied to keysHeld.
		if (dialogActive && isMenuKey(keyCode)) {
			hideDialog();
			return;
		}

		// Kept to work out which bits this release cleared.
		final int oldKeysHeld = keysHeld;

		// common left and right soft keys
		if (keyCode == -6) {
			keysHeld &= ~0x8000;
		}

		if (keyCode == -7) {
			keysHeld &= ~0x10000;
		}

		// number key
		if (keyCode >= 48 && keyCode <= 57) {
			keysHeld &= ~0x20000;
		}

		try {
			int action = getGameAction(keyCode);

			switch (action) {
				case Canvas.UP:
					keysHeld &= ~1;
					break;

				case Canvas.DOWN:
					keysHeld &= ~8;
					break;

				case Canvas.LEFT:
					keysHeld &= ~2;
					break;

				case Canvas.RIGHT:
					keysHeld &= ~4;
					break;

				case Canvas.FIRE:
					keysHeld &= ~0x10;
					break;
			}

			switch (keyCode) {
				case Canvas.KEY_NUM1:
					keysHeld &= ~0x20;
					break;

				case Canvas.KEY_NUM2:
					keysHeld &= ~1;
					break;

				case Canvas.KEY_NUM3:
					keysHeld &= ~0x40;
					break;

				case Canvas.KEY_NUM4:
					keysHeld &= ~2;
					break;

				case Canvas.KEY_NUM5:
					keysHeld &= ~0x10;
					break;

				case Canvas.KEY_NUM6:
					keysHeld &= ~4;
					break;

				case Canvas.KEY_NUM7:
					keysHeld &= ~0x80;
					break;

				case Canvas.KEY_NUM8:
					keysHeld &= ~8;
					break;

				case Canvas.KEY_NUM9:
					keysHeld &= ~0x100;
					break;

				case Canvas.KEY_STAR:
					keysHeld &= ~0x4000;
					break;

				case Canvas.KEY_POUND:
					keysHeld &= ~0x2000;
					break;

				case Canvas.KEY_NUM0:
					keysHeld &= ~0x1000;
					break;

			}
		} catch (Exception e) {
		}

		int changedKeys = oldKeysHeld ^ keysHeld;

		// Records a tap only for bits the current snapshot did not see, so a key held across a
		// frame is reported by normal edge detection instead.
		if (changedKeys != 0 && ((changedKeys & keysSnapshot) == 0)) {
			keysTappedPending |= changedKeys;
		}
	}

	/**
	 * Resets every key mask, so no edges or taps survive the reset.
	 */
	public static final void clearInput() {
		keysHeld = 0;
		keysTappedPending = 0;
		keysSnapshot = 0;
		keysLast = 0;
		keysFrameEdges = 0;
	}

	/**
	 * Touches are ignored in landscape; coordinates are halved to the 240x400 logical frame.
	 */
	protected final void pointerPressed(final int x, final int y) {
		if (landscape) {
			return;
		}

		try {
			int x2 = x >> 1;
			int y2 = y >> 1;

			// With the message box up, any touch dismisses it and input is cleared.
			if (dialogActive) {
				hideDialog();
				clearInput();
				return;
			}

			pressX = x2;
			dragX = x2;
			pressY = y2;
			dragY = y2;

			// Below softKeyTop (376 by default), the left quarter (x < 60) and right quarter (x >
			// 180) act as soft keys, but only when the listed game states hold.
			if (y2 > softKeyTop) {
				// soft key area at the bottom of the screen
				if (Layout.menuMode != GameApp.currentMode || GameScreen.state.phase == 1 || GameScreen.state.phase == 4
						|| GameScreen.state.phase == 3 || GameApp.paused || GameApp.flagged || GameScreen.pendingAction == 1) {
					if (x2 < (screenWidth >> 2)) {
						// left softkey
						keysHeld |= 0x8000;
					} else if (x2 > screenWidth - (screenWidth >> 2)) {
						// right softkey
						keysHeld |= 0x10000;
					}
				}
			}

			// Every accepted press also sets the pointer-down bit.
			keysHeld |= 0x800;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached even if the block above throws, but not after a dismiss or in landscape.
		Application.handler.onPointerPressed();
	}

	/**
	 * Only the drag position changes; pressX/pressY keep the start of the gesture.
	 */
	protected final void pointerDragged(final int x, final int y) {
		if (landscape) {
			return;
		}

		try {
			int x2 = x >> 1;
			int y2 = y >> 1;

			dragX = x2;
			dragY = y2;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected final void pointerReleased(final int x, final int y) {
		if (landscape) {
			return;
		}

		try {
			int x2 = x >> 1;
			int y2 = y >> 1;

			int flags = 0;

			dragX = x2;
			dragY = y2;

			if (y2 > softKeyTop) {
				if (x2 < (screenWidth >> 2)) {
					// left softkey
					keysHeld &= ~0x8000;
				} else if (x2 > screenWidth - (screenWidth >> 2)) {
					// right softkey
					keysHeld &= ~0x10000;
				}
			}

			// Clears pointer-down and both soft key bits wherever the release lands.
			keysHeld &= ~(0x800 | 0x8000 | 0x10000);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static final void showDialog() {
		dialogActive = true;
	}

	/**
	 * Notifies the application, then sets dialogClosing so endInputFrame fires onDialogClosed
	 * later.
	 */
	public static final void hideDialog() {
		Application.onDialogHidden();
		dialogActive = false;

		dialogClosing = true;
	}

	public static final boolean isMenuKey(final int keyCode) {
		return (Canvas.KEY_NUM5 == keyCode);
	}

	/**
	 * Box width fits the wider of strings 24 and 19 plus 16 pixels, capped at the screen, e.g.
	 * widths 100 and 60 give 116 at x (240-116)/2 = 62; only string 24 is drawn, one line above
	 * centre.
	 */
	public final void drawMessageBox(Graphics g) {
		if (RepaintFlags.dirty) {
			// A dirty flag widens the clip to the full doubled size before drawing.
			g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
			RepaintFlags.dirty = false;
		}

		if (Layout.smallFont != null) {
			short messageWidth = Layout.smallFont.measureWidth(new StringBuffer().append("").append(Strings.get(24)).append("").toString());
			int messageHeight = Layout.smallFont.lineHeight() * 1;
			int backButtonWidth = Layout.smallFont.measureWidth(new StringBuffer().append("").append(Strings.get(19)).append("").toString());
			int width = messageWidth > backButtonWidth ? messageWidth : backButtonWidth;

			int xPos, yPos, boxWidth;

			boxWidth = width + 16;
			if (boxWidth >= screenWidth) {
				boxWidth = screenWidth;
			}

			xPos = (screenWidth - boxWidth) / 2;
			yPos = (screenHeight / 2) - Layout.smallFont.lineHeight();

			g.setColor(0xc67000);
			g.fillRect(xPos, yPos - 4, boxWidth, messageHeight + 8);

			g.setColor(0xff0000);
			g.drawRect(xPos, yPos - 4, boxWidth - 2, messageHeight + 8);
			g.drawRect(xPos - 1, yPos - 5, boxWidth, messageHeight + 10);

			Layout.smallFont.draw(g, new StringBuffer().append("").append(Strings.get(24)).append("").toString(), (screenWidth - messageWidth) / 2, yPos, clipRect);
		}
	}

	public final void drawBlinkingPrompt(Graphics g) {
		if (RepaintFlags.dirty) {
			g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
			RepaintFlags.dirty = false;
		}

		if (Layout.font != null) {
			final StringBuffer stb = new StringBuffer("");
			stb.append(Strings.get(16));
			stb.append("");
			final String message = stb.toString();
			short messageWidth = Layout.font.measureWidth(message);

			int messageHeight = Layout.font.lineHeight() + 2;

			// Bottom band of the screen; text is centred within it by (messageHeight -
			// lineHeight)/2, one pixel.
			int yPos = screenHeight - messageHeight;

			g.setColor(0x000000);
			g.fillRect(0, yPos - 4, screenWidth, messageHeight + 8);

			g.setColor(0xffffff);
			g.fillRect(0, yPos - 4, screenWidth, 2);

			int xPos;

			// Counter runs 1..10 then 0, an 11-frame cycle; text shows while it is 0..4, five
			// frames of eleven.
			blinkCounter++;
			if (blinkCounter > 10) {
				blinkCounter = 0;
			}

			xPos = (screenWidth - messageWidth) / 2;
			if (blinkCounter < 5) {
				Layout.font.draw(g, message, xPos, yPos + (messageHeight - Layout.font.lineHeight()) / 2, clipRect);
			}
		}
	}

	public final void drawLoadingDialog(Graphics g) {
		BitmapFont f = Layout.font;
		int gameWidth = renderWidth;
		int gameHeight = getHeight();

		if (f != null) {
			int dialogWidth, dialogHeight, lineHeight, xPos, yPos;

			short messageWidth1 = f.measureWidth(new StringBuffer().append("").append(Strings.get(20)).append("").toString());
			short messageWidth2 = f.measureWidth(new StringBuffer().append("").append(Strings.get(21)).append("").toString());
			short messageWidth3 = f.measureWidth(new StringBuffer().append("").append(Strings.get(22)).append("").toString());
			dialogWidth = messageWidth1 > messageWidth2 ? messageWidth1 : messageWidth2;
			dialogWidth += 16;
			lineHeight = f.lineHeight();
			dialogHeight = lineHeight * 3;

			xPos = (gameWidth - dialogWidth) / 2;
			yPos = (gameHeight / 2) - (dialogHeight / 2);

			// layar background
			g.setColor(0xffffff);
			g.fillRect(0, 0, gameWidth, gameHeight);

			// background dialog message
			g.setColor(0xc67000);
			g.fillRect(xPos, yPos - 4, dialogWidth, dialogHeight + 8);

			// dialog border
			g.setColor(0xff0000);
			g.drawRect(xPos, yPos - 4, dialogWidth, dialogHeight + 8);

			// dinding dialog message
			g.drawRect(xPos - 1, yPos - 5, dialogWidth + 2, dialogHeight + 10);

			f.draw(g, new StringBuffer().append("").append(Strings.get(20)).append("").toString(), (gameWidth - messageWidth1) / 2, yPos, fullClip);
			f.draw(g, new StringBuffer().append("").append(Strings.get(21)).append("").toString(), (gameWidth - messageWidth2) / 2, yPos + lineHeight, fullClip);
			f.draw(g, new StringBuffer().append("").append(Strings.get(22)).append("").toString(), (gameWidth - messageWidth3) / 2, yPos + lineHeight * 2, fullClip);
		}
	}

	public final void drawBackdrop(Graphics g) {
		// Fills the logical screen with the overlay behind the message box.
		Overlay.draw(g, 0, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Sends key events to the displayed canvas from code that holds no canvas reference; nothing
	 * happens before show.
	 */
	public static final void dispatchKeyPressed(int keyCode) {
		if (current != null) {
			current.keyPressed(keyCode);
		}
	}

	public static final void dispatchKeyReleased(int keyCode) {
		if (current != null) {
			current.keyReleased(keyCode);
		}
	}

	/**
	 * Only turns landscape on; drawFrame turns it off once the halved width is 240 again.
	 */
	public final void sizeChanged(int w, int h) {
		if (240 != w) {
			landscape = true;
		}
	}

	static {
		// Logical screen is 240x400 with the soft key strip as its bottom 24 rows.
		clipRect = new Rect(0, 0, 240, 400);

		screenWidth = 240;
		screenHeight = 400;
		softKeyTop = screenHeight - 24;

		clipStackSize = 5;
		clipStack = new Rect[clipStackSize];
		clipStackDepth = 0;

		dialogActive = false;
		inputSnapshotTaken = false;
		dialogClosing = false;

		// 65536 is 1.0 in 16.16, so toScreenX/toScreenY return input unchanged until setScale
		// runs.
		scaleX = 65536;
		scaleY = 65536;

		visibleCount = 0;
		frameCount = 0;

		keysHeld = 0;
		keysTappedPending = 0;

		keysLast = 0;
		keysFrameEdges = 0;
		keysSnapshot = 0;

		cheatUnlocked = false;
		cheatIndex = 0;

		current = null;

		renderWidth = 240;
		renderHeight = 400;
		paddedWidth = 480;
		paddedHeight = 800;

		// Buffers are built here, before any constructor, so paint can use them from the first
		// frame.
		renderImage = Image.createImage(renderWidth, renderHeight);
		renderGraphics = renderImage.getGraphics();

		paddedImage = Image.createImage(paddedWidth, renderHeight);
		paddedGraphics = paddedImage.getGraphics();

		// Width and height are swapped here, giving the 400x240 landscape clip that the loading
		// dialog text is drawn with.
		fullClip = new Rect(0, 0, screenHeight, screenWidth);
		landscape = false;

		paintSuspended = false;
	}
}
