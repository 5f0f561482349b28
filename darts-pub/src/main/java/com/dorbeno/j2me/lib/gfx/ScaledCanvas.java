package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.MainMenuScreen;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base Canvas subclass with resolution scaling, clipping, dialog, and input handling.
 */
public abstract class ScaledCanvas extends Canvas {

	/** Current clipping rectangle coordinates. */
	public static Rect clipRect = new Rect(0, 0, 360, 480);
	/** Logical screen width. */
	public static int screenWidth = 360;
	/** Logical screen height. */
	public static int screenHeight = 480;
	/** Y coordinate below which touches act as soft keys. */
	public static int softKeyTop = screenHeight - 48;
	/** Maximum clip stack depth. */
	private static int clipStackSize = 5;
	/** Saved clip rectangles for nested clipping. */
	private static Rect[] clipStack = new Rect[clipStackSize];
	/** Current depth of the clip stack. */
	private static int clipDepth = 0;
	/** Whether the standard dialog is currently displayed. */
	public static boolean dialogVisible = false;
	/** Whether an input frame is currently open. */
	public static boolean inputFrameOpen = false;
	/** Whether a dialog close event is pending. */
	public static boolean dialogClosePending = false;
	/** Horizontal scale factor (16.16 fixed-point). */
	public static int scaleX = 65536;
	/** Vertical scale factor (16.16 fixed-point). */
	public static int scaleY = 65536;
	/** Back buffer image for double buffering. */
	private static Image backBuffer;
	/** Back buffer graphics context. */
	private static Graphics backBufferGraphics;
	/** Number of show notifications minus hide notifications. */
	public static int visibleCount = 0;
	/** Number of frames painted. */
	public static int paintCount = 0;
	/** Current key state bitmask. */
	public static int keyState = 0;
	/** Pending key edge events not yet consumed. */
	private static int pendingKeyEdges = 0;
	/** Key state snapshot from last frame. */
	public static int lastKeyState = 0;
	/** Key events for the current frame. */
	public static int frameKeyEvents = 0;
	/** Key state for the current frame. */
	public static int frameKeyState = 0;
	/** Whether the secret cheat code has been entered. */
	public static boolean cheatEnabled = false;
	/** Expected cheat key sequence. */
	final int[] cheatSequence = { '1', '3', '7', '9' };
	/** Current position in the cheat sequence. */
	static int cheatIndex = 0;
	/** The currently active ScaledCanvas instance. */
	public static ScaledCanvas current = null;
	/** X coordinate where the last pointer press occurred. */
	public static int pressX;
	/** Y coordinate where the last pointer press occurred. */
	public static int pressY;
	/** Current X coordinate of a drag operation. */
	public static int dragX;
	/** Current Y coordinate of a drag operation. */
	public static int dragY;
	/** Clip rectangle covering the entire screen. */
	public static Rect fullScreenRect = new Rect(0, 0, screenWidth, screenHeight);
	/** Whether the physical screen size doesn't match the logical size. */
	public static boolean sizeMismatch = false;
	/** Whether a frame capture is in progress. */
	public static boolean snapshotting = false;
	/** Cached snapshot image drawn behind the dialog. */
	public static Image snapshotImage;

	/**
	 * Creates a new ScaledCanvas with double buffering and fullscreen mode.
	 *
	 * @param useLargeScreen Ignored; always uses the fixed logical resolution.
	 */
	public ScaledCanvas(boolean useLargeScreen) {
		// Full-screen mode is set before the clip stack and back buffer are built; entries filled
		// here are overwritten on every push, so their starting size never matters.
		setFullScreenMode(true);
		for (int i = 0; i < clipStack.length; i++) {
			clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
		}
		// The logical resolution is fixed at 360x480 whatever the argument, so the back buffer
		// below always has that size.
		screenWidth = 360;
		screenHeight = 480;
		backBuffer = Image.createImage(screenWidth, screenHeight);
		backBufferGraphics = backBuffer.getGraphics();
	}

	/**
	 * Renders a single frame to the graphics context. Implemented by subclasses.
	 *
	 * @param g Graphics context to draw into.
	 */
	public abstract void renderFrame(Graphics g);

	/**
	 * Computes the fixed-point scale factors that map physical to logical coordinates.
	 *
	 * @param physicalWidth  Physical screen width.
	 * @param physicalHeight Physical screen height.
	 */
	public static final void computeScale(int physicalWidth, int physicalHeight) {
		// Gives the logical/physical ratio in 16.16 fixed point. For a 180-pixel-wide screen,
		// 360/180 gives scaleX = 131072 (2.0). A physical size of 0 throws ArithmeticException.
		scaleX = (int) (((long) (screenWidth << 16) << 16) / (physicalWidth << 16));
		scaleY = (int) (((long) (screenHeight << 16) << 16) / (physicalHeight << 16));
	}

	/**
	 * Converts a physical X coordinate to logical space.
	 *
	 * @param physicalX Physical X coordinate.
	 * @return Logical X coordinate.
	 */
	public static final int toScreenX(int physicalX) {
		// Bit 27 (0x8000000) of the XOR is used as the sign test. When it is set, the magnitude is
		// multiplied and the sign is put back afterwards.
		int result = ((scaleX ^ (physicalX << 16)) & 0x8000000) != 0
				? -(int) ((long) -scaleX * (physicalX << 16) >> 16)
				: (int) ((long) scaleX * (physicalX << 16) >> 16);
		// A negative result is shifted as its magnitude, so truncation goes toward zero: -1.5
		// becomes -1, not -2.
		if (result < 0) {
			return -(-result >> 16);
		}
		return result >> 16;
	}

	/**
	 * Converts a physical Y coordinate to logical space.
	 *
	 * @param physicalY Physical Y coordinate.
	 * @return Logical Y coordinate.
	 */
	public static final int toScreenY(int physicalY) {
		// Same fixed-point steps as toScreenX, using scaleY.
		int result = ((scaleY ^ (physicalY << 16)) & 0x8000000) != 0
				? -(int) ((long) -scaleY * (physicalY << 16) >> 16)
				: (int) ((long) scaleY * (physicalY << 16) >> 16);
		if (result < 0) {
			return -(-result >> 16);
		}
		return result >> 16;
	}

	/**
	 * Intersects the given clip rectangle with the current clip and pushes it.
	 *
	 * @param clip The clip rectangle to push.
	 */
	public static final void pushClip(Rect clip) {
		pushClip(clip.x, clip.y, clip.width, clip.height);
	}

	/**
	 * Intersects the specified region with the current clip and pushes it.
	 *
	 * @param x      Clip X.
	 * @param y      Clip Y.
	 * @param width  Clip width.
	 * @param height Clip height.
	 */
	public static final void pushClip(int x, int y, int width, int height) {
		// The current clip is saved into a preallocated slot, so no object is created per push.
		// More than clipStackSize (5) pushes without a pop go past the end of the array.
		clipStack[clipDepth].x = clipRect.x;
		clipStack[clipDepth].y = clipRect.y;
		clipStack[clipDepth].width = clipRect.width;
		clipStack[clipDepth].height = clipRect.height;
		int rightEdge = x + width;
		int bottomEdge = y + height;
		int currentRight = clipRect.x + clipRect.width;
		int currentBottom = clipRect.y + clipRect.height;
		// The new clip is the intersection with the current one: the larger left/top edge and the
		// smaller right/bottom edge. With no overlap, width or height comes out zero or negative.
		clipRect.x = (short) x > clipRect.x ? (short) x : clipRect.x;
		clipRect.y = (short) y > clipRect.y ? (short) y : clipRect.y;
		// The right and bottom edges were taken before x and y were changed, because the width is
		// measured from the updated left edge.
		clipRect.width = (short) ((rightEdge < currentRight ? rightEdge : currentRight) - clipRect.x);
		clipRect.height = (short) ((bottomEdge < currentBottom ? bottomEdge : currentBottom) - clipRect.y);
		clipDepth++;
	}

	/**
	 * Pops the top clip rectangle from the stack and restores it as current.
	 */
	public static final void popClip() {
		// A pop on an empty stack does nothing, so extra pops are harmless.
		if (clipDepth > 0) {
			clipDepth--;
			clipRect.x = clipStack[clipDepth].x;
			clipRect.y = clipStack[clipDepth].y;
			clipRect.width = clipStack[clipDepth].width;
			clipRect.height = clipStack[clipDepth].height;
		}
	}

	/**
	 * Pops all clip rectangles until the stack is empty.
	 */
	public static final void popAllClips() {
		while (clipDepth > 0) {
			popClip();
		}
	}

	/**
	 * Sets this canvas as the current display and tracks it in {@link #current}.
	 *
	 * @param canvas The ScaledCanvas to make current.
	 */
	public static final void setCurrent(ScaledCanvas canvas) {
		// current is set before the display switches, so repaintCurrent and input handlers already
		// see the new canvas when it becomes visible.
		current = canvas;
		Application.display.setCurrent(canvas);
	}

	/**
	 * Requests a repaint of the current canvas if one is set.
	 */
	public static final void repaintCurrent() {
		if (current != null) {
			((Canvas) current).repaint();
			((Canvas) current).serviceRepaints();
		}
	}

	/**
	 * Overrides Canvas.paint to render via the back buffer.
	 * Handles dialogs, size mismatch, and bottom banner.
	 */
	public final void paint(Graphics g) {
		// While captureFrame renders off-screen, any system repaint is ignored so the shared back
		// buffer is not touched in the middle of a capture.
		if (snapshotting) {
			return;
		}
		Graphics screenGraphics = g;
		if (!sizeMismatch) {
			g = backBufferGraphics;
			// The clip stack is reset every frame, so a push left open by a failed render cannot
			// shrink later frames.
			popAllClips();
			if (dialogVisible) {
				drawCachedFrame(g);
				drawMessageBox(g);
			} else if (!Application.resetTiming) {
				// The dialog backdrop is dropped once normal rendering resumes, so the next dialog
				// captures a fresh frame.
				if (snapshotImage != null) {
					snapshotImage = null;
				}
				// An exception from subclass rendering is printed and the frame is still shown, so
				// one bad frame does not stop the paint loop.
				try {
					renderFrame(g);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
			// While resetTiming is set, only the banner is drawn over the last buffer contents and
			// the application is marked stopped. Clearing it sets stopped back to false.
			if (Application.resetTiming) {
				drawBottomBanner(g);
				Application.stopped = true;
			} else {
				Application.stopped = false;
			}
			screenGraphics.drawImage(backBuffer, 0, 0, 20);
			paintCount++;
		}
		// The status dialog is drawn straight to the screen graphics only when the real canvas is
		// not 360x480. Then pointer input is ignored through sizeMismatch and the application goes
		// idle.
		if (getWidth() == 360 && getHeight() == 480) {
			sizeMismatch = false;
			return;
		}
		drawStatusDialog(screenGraphics);
		sizeMismatch = true;
		Application.currentApplication.pauseGame();
	}

	/**
	 * Called when the canvas is hidden. Decrements visible count and triggers idle state.
	 */
	protected final void hideNotify() {
		// Shows and hides may not come in pairs, so idle is triggered at zero or below rather than
		// only at exactly zero.
		visibleCount--;
		if (Application.currentApplication != null && visibleCount <= 0) {
			Application.currentApplication.pauseGame();
		}
		// Keys held while hidden never send a release, so all state is cleared to avoid keys
		// staying stuck down.
		clearKeyState();
		super.hideNotify();
	}

	/**
	 * Called when the canvas is shown. Increments visible count and resets input state.
	 */
	protected final void showNotify() {
		if (dialogVisible) {
			SoundBank.stop(0);
		}
		visibleCount++;
		clearKeyState();
		super.showNotify();
	}

	/**
	 * Opens a new input frame, copying key state and edges for consistent reads.
	 */
	public static final void beginInputFrame() {
		// One snapshot is taken per frame, so every isKey* call in a frame sees the same values
		// even if input events arrive in between.
		frameKeyState = keyState;
		frameKeyEvents = pendingKeyEdges;
		inputFrameOpen = true;
	}

	/**
	 * Closes the current input frame and processes any pending dialog close.
	 */
	public static final void endInputFrame() {
		inputFrameOpen = false;
		// Only the edges this frame reported are consumed. Edges that arrived after
		// beginInputFrame stay for the next frame.
		pendingKeyEdges &= ~frameKeyEvents;
		lastKeyState = frameKeyState;
		// The dialog exit callback runs here, outside input handling, so onExit happens between
		// frames.
		if (dialogClosePending) {
			Application.currentApplication.restartSound();
			dialogClosePending = false;
		}
	}

	/**
	 * Checks whether the given key bit is held or was just pressed this frame.
	 *
	 * @param mask Key bit mask to test.
	 * @return true if the key is active.
	 */
	public static final boolean isKeyHeld(int mask) {
		// frameKeyEvents is included so a press and release that both fall between two frames
		// still counts as held for one frame.
		if (((frameKeyState | frameKeyEvents) & mask) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks whether the given key bit transitioned from released to pressed.
	 *
	 * @param mask Key bit mask to test.
	 * @return true if the key was newly pressed this frame.
	 */
	public static final boolean isKeyPressed(int mask) {
		// A key is newly pressed when it is set now and was clear last frame, or when a short tap
		// left only a queued edge.
		if (((frameKeyState ^ lastKeyState) & frameKeyState & mask) == 0 && (frameKeyEvents & mask) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the given key bit transitioned from pressed to released.
	 *
	 * @param mask Key bit mask to test.
	 * @return true if the key was newly released this frame.
	 */
	public static final boolean isKeyReleased(int mask) {
		// A key is newly released when it was set last frame and is clear now. A queued edge also
		// counts, so a tap reports both press and release.
		if (((frameKeyState ^ lastKeyState) & lastKeyState & mask) == 0 && (frameKeyEvents & mask) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Handles key press events. Maps device keys and soft keys to internal key state flags.
	 */
	protected final void keyPressed(int keyCode) {
		if (!Application.running) {
			return;
		}
		// Any key press ends the pause, even one that is then ignored because a dialog is up.
		Application.paused = false;
		if (dialogVisible) {
			return;
		}
		switch (getGameAction(keyCode)) {
		case FIRE:
			keyState |= 0x10;
			// On the game screen, fire sets 0x8000 only while the game is paused.
			// On other screens it always sets it.
			if (LayoutFonts.currentPanel == GameApp.gameScreen) {
				if (GameApp.gameScreen.paused) {
					keyState |= 0x8000;
				}
				break;
			}
			keyState |= 0x8000;
			break;
		case UP:
			keyState |= 1;
			break;
		case LEFT:
			keyState |= 2;
			break;
		case RIGHT:
			keyState |= 4;
			break;
		case DOWN:
			keyState |= 8;
			break;
		default:
			break;
		}
		// Each handled press drives one application tick right away.
		Application.currentApplication.tick();
	}

	/**
	 * Handles key release events. Clears the corresponding key state flag.
	 */
	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		// While the dialog is up, only the select key (53) acts on release, and it closes the
		// dialog. No key state changes.
		if (dialogVisible && isSelectKey(keyCode)) {
			hideDialog();
			return;
		}
		int previousKeyState = keyState;
		switch (getGameAction(keyCode)) {
		case FIRE:
			keyState &= ~(0x10 | 0x8000);
			break;
		case UP:
			keyState &= ~1;
			break;
		case LEFT:
			keyState &= ~2;
			break;
		case RIGHT:
			keyState &= ~4;
			break;
		case DOWN:
			keyState &= ~8;
			break;
		default:
			break;
		}
		int changedBits = previousKeyState ^ keyState;
		// An edge is queued only for bits the current frame snapshot does not already show, so the
		// same change is not reported twice.
		if (changedBits != 0 && (changedBits & frameKeyState) == 0) {
			pendingKeyEdges |= changedBits;
		}
	}

	/**
	 * Resets all key state variables to zero.
	 */
	public static final void clearKeyState() {
		keyState = 0;
		pendingKeyEdges = 0;
		frameKeyState = 0;
		lastKeyState = 0;
		frameKeyEvents = 0;
	}

	/**
	 * Handles pointer press events, activating soft key and touch flags
	 * based on screen position. Also processes the secret cheat code sequence.
	 */
	protected final void pointerPressed(int x, int y) {
		if (sizeMismatch) {
			return;
		}
		if (dialogVisible) {
			hideDialog();
			clearKeyState();
			return;
		}
		pressX = x;
		dragX = x;
		pressY = y;
		dragY = y;
		// Touches below softKeyTop act as soft keys on the outer quarters of the width. Touches in
		// the middle of that strip do nothing.
		if (y > softKeyTop) {
			if (x < screenWidth >> 2) {
				keyState |= 32768;
				return;
			}
			if (x > screenWidth - (screenWidth >> 2)) {
				keyState |= 65536;
				return;
			}
		} else {
			keyState |= 0x800;
			// Because && binds tighter than ||, the null check guards only the GridLayout test.
			// Any MenuLayout screen also qualifies.
			if (LayoutFonts.currentPanel != null
					&& LayoutFonts.currentPanel instanceof MenuList
					|| LayoutFonts.currentPanel instanceof MenuList) {
				int cheatKey = 0;
				// This test compares y with a quarter of the width, so the top zone is 90 pixels
				// tall.
				if (y < screenWidth >> 2) {
					if (x < screenWidth >> 2) {
						cheatKey = 49;
						System.out.println("cheat ul");
					} else if (x > screenWidth - (screenWidth >> 2)) {
						cheatKey = 51;
						System.out.println("cheat ur");
					}
				} else if (y > softKeyTop - (screenHeight >> 2) && y < softKeyTop) {
					if (x < screenWidth >> 2) {
						cheatKey = 55;
						System.out.println("cheat dl");
					} else if (x > screenWidth - (screenWidth >> 2)) {
						cheatKey = 57;
						System.out.println("cheat dr");
					}
				}
				// Keeps cheatIndex inside the array before it is used as an index.
				if (cheatIndex >= cheatSequence.length) {
					cheatIndex = 0;
				}
				if (cheatKey == cheatSequence[cheatIndex]) {
					cheatIndex++;
					if (cheatIndex == cheatSequence.length) {
						cheatIndex = 0;
						cheatEnabled = true;
						System.out.println("cheat enabled");
					}
				} else {
					// Any wrong touch, including one outside the four corners (cheatKey 0), starts
					// the sequence over.
					cheatIndex = 0;
				}
			}
			if (GameApp.gameScreen != null && LayoutFonts.currentPanel == GameApp.gameScreen) {
				// 036's one press here (onPointerPressed) is both pieces' handlers: the pause menus and the top bar's throw, then the board's aim unless the press was taken
				GameApp.gameScreen.handlePointerPressed(x, y);
				GameApp.gameScreen.pointerPressed(x, y);
				return;
			} else if (MainMenuScreen.playerSetup != null && LayoutFonts.currentPanel == MainMenuScreen.playerSetup) {
				MainMenuScreen.playerSetup.pointerPressed(x, y);
			}
		}
	}

	/**
	 * Handles pointer drag events and forwards them to the game if active.
	 */
	protected final void pointerDragged(int x, int y) {
		if (sizeMismatch) {
			return;
		}
		dragX = x;
		dragY = y;
		if (GameApp.gameScreen != null && LayoutFonts.currentPanel == GameApp.gameScreen) {
			GameApp.gameScreen.pointerDragged(x, y);
		}
	}

	/**
	 * Handles pointer release events, clearing key state flags and
	 * forwarding the release to the active screen.
	 */
	protected final void pointerReleased(int x, int y) {
		if (sizeMismatch) {
			return;
		}
		int previousKeyState = keyState;
		dragX = x;
		dragY = y;
		if (y > softKeyTop) {
			if (x < screenWidth >> 2) {
				// -32769 and -65537 are ~32768 and ~65536, so each clears only its own soft-key
				// bit.
				keyState &= -32769;
			} else if (x > screenWidth - (screenWidth >> 2)) {
				keyState &= -65537;
			}
		} else {
			// The touch bit is cleared on any release above the soft-key strip. A release in the
			// strip's middle clears nothing.
			keyState &= ~0x800;
			if (GameApp.gameScreen != null && LayoutFonts.currentPanel == GameApp.gameScreen) {
				GameApp.gameScreen.pointerReleased(x, y);
			} else if (MainMenuScreen.playerSetup != null && LayoutFonts.currentPanel == MainMenuScreen.playerSetup) {
				MainMenuScreen.playerSetup.pointerReleased(x, y);
			}
		}
		int changedBits = previousKeyState ^ keyState;
		if (changedBits != 0 && (changedBits & frameKeyState) == 0) {
			pendingKeyEdges |= changedBits;
		}
	}

	/**
	 * Marks the standard dialog as visible.
	 */
	public static final void showDialog() {
		dialogVisible = true;
	}

	/**
	 * Marks the standard dialog as hidden and schedules close processing.
	 */
	public static final void hideDialog() {
		dialogVisible = false;
		// The close is carried out later, in endInputFrame, not from inside the input callback.
		dialogClosePending = true;
	}

	/**
	 * Checks if the given key code corresponds to the select/dismiss key.
	 *
	 * @param keyCode Key code to check.
	 * @return true if the key is the select key.
	 */
	public static final boolean isSelectKey(int keyCode) {
		if (keyCode == KEY_NUM5) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the two-line message box overlay.
	 */
	public final void drawMessageBox(Graphics g) {
		if (Sprite.clipDirty) {
			// Another drawer may have narrowed the Graphics clip, so it is widened before drawing
			// and the flag is cleared.
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			Sprite.clipDirty = false;
		}
		if (LayoutFonts.smallFont != null) {
			short width1 = LayoutFonts.smallFont.stringWidth("" + MultiLingual.get(171) + "");
			short width2 = LayoutFonts.smallFont.stringWidth("" + MultiLingual.get(172) + "");
			// The box is 16 pixels wider than the longer of the two lines and two lines tall,
			// centered on the logical screen.
			int boxWidth = (width1 > width2 ? width1 : width2) + 16;
			int boxHeight = LayoutFonts.smallFont.getHeight() * 2;
			int boxX = (screenWidth - boxWidth) / 2;
			int boxY = (screenHeight / 2) - LayoutFonts.smallFont.getHeight();
			g.setColor(13004800);
			g.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
			g.setColor(16711680);
			g.drawRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
			g.drawRect(boxX - 1, boxY - 5, boxWidth + 2, boxHeight + 10);
			LayoutFonts.smallFont.drawString(g, "" + MultiLingual.get(171) + "", (screenWidth - width1) / 2, boxY, clipRect);
			LayoutFonts.smallFont.drawString(g, "" + MultiLingual.get(172) + "", (screenWidth - width2) / 2, screenHeight / 2,
					clipRect);
		}
	}

	/**
	 * Draws the bottom status banner with the current status text.
	 */
	public final void drawBottomBanner(Graphics g) {
		if (Sprite.clipDirty) {
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			Sprite.clipDirty = false;
		}
		if (LayoutFonts.smallFont != null) {
			String message = "" + MultiLingual.get(1) + "" + "...";
			short textWidth = LayoutFonts.smallFont.stringWidth(message);
			int boxHeight = LayoutFonts.smallFont.getHeight() + 2;
			// The banner is never shorter than the status bar, so it fully covers it.
			if (MainMenuScreen.barSprite != null && boxHeight < MainMenuScreen.barSprite.getHeight2(0)) {
				boxHeight = MainMenuScreen.barSprite.getHeight2(0);
			}
			int boxX = 0;
			int boxY = screenHeight - boxHeight;
			g.setColor(0);
			g.fillRect(boxX, boxY - 4, screenWidth, boxHeight + 8);
			g.setColor(16777215);
			g.fillRect(boxX, boxY - 4, screenWidth, 2);
			LayoutFonts.smallFont.drawString(g,
					message,
					(screenWidth - textWidth) / 2,
					boxY + (boxHeight - LayoutFonts.smallFont.getHeight()) / 2, clipRect);
		}
	}

	/**
	 * Draws the full-screen three-line status dialog.
	 */
	public final void drawStatusDialog(Graphics g) {
		Font font = LayoutFonts.smallFont;
		// The real canvas size is used here, not the logical one, because this dialog is drawn
		// only when the two differ.
		int canvasWidth = getWidth();
		int canvasHeight = getHeight();
		if (font != null) {
			short width1 = font.stringWidth("" + MultiLingual.get(191) + "");
			short width2 = font.stringWidth("" + MultiLingual.get(192) + "");
			short width3 = font.stringWidth("" + MultiLingual.get(193) + "");
			// The widest of the three lines sets the width, so every line fits inside the box.
			int boxWidth = Math.max(width1 > width2 ? width1 : width2, width3) + 16;
			int lineHeight;
			int boxHeight = (lineHeight = font.getHeight()) * 3;
			int boxX = (canvasWidth - boxWidth) / 2;
			int boxY = (canvasHeight / 2) - boxHeight / 2;
			g.setColor(16777215);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			g.setColor(13004800);
			g.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
			g.setColor(16711680);
			g.drawRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
			g.drawRect(boxX - 1, boxY - 5, boxWidth + 2, boxHeight + 10);
			font.drawString(g, "" + MultiLingual.get(191) + "", (canvasWidth - width1) / 2, boxY, fullScreenRect);
			font.drawString(g, "" + MultiLingual.get(192) + "", (canvasWidth - width2) / 2, boxY + lineHeight, fullScreenRect);
			font.drawString(g, "" + MultiLingual.get(193) + "", (canvasWidth - width3) / 2, boxY + lineHeight * 2, fullScreenRect);
		}
	}

	/**
	 * Renders the current frame to an off-screen image for use as the dialog backdrop.
	 *
	 * @return The captured image, or null on failure.
	 */
	public final Image captureFrame() {
		try {
			snapshotting = true;
			// The snapshot is drawn into its own image, so the back buffer is left as it was.
			Image snapshot = Image.createImage(screenWidth, screenHeight);
			if (snapshot == null) {
				snapshotting = false;
				return null;
			}
			Graphics snapshotGraphics = snapshot.getGraphics();
			if (snapshotGraphics == null) {
				snapshotting = false;
				return null;
			}
			renderFrame(snapshotGraphics);
			snapshotting = false;
			return snapshot;
		} catch (Exception exception) {
			// Any failure clears snapshotting, so paint does not stay blocked.
			snapshotting = false;
			return null;
		}
	}

	/**
	 * Draws a darkened grayscale snapshot behind the dialog, or falls back to a diagonal hatch.
	 *
	 * @param g Graphics context to draw into.
	 */
	public final void drawCachedFrame(Graphics g) {
		// A snapshot is captured and grayed only once per dialog and then reused each frame until
		// paint clears it.
		if (snapshotImage == null) {
			snapshotImage = captureFrame();
			if (snapshotImage != null) {
				snapshotImage = GraphicsUtil.grayscaleImage(snapshotImage, 0, 0, screenWidth, screenHeight);
			}
		}
		if (snapshotImage != null) {
			if (Sprite.clipDirty) {
				g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
				Sprite.clipDirty = false;
			}
			g.drawImage(snapshotImage, 0, 0, 20);
			return;
		}
		// When capture or graying fails, a black hatch is drawn over the whole screen instead.
		GraphicsUtil.drawHatch(g, 0, 0, 0, screenWidth, screenHeight);
	}
}
