/*
 * Turns the platform canvas's input into per-frame key state and routes its painting to one
 * current screen. The first BaseCanvas builds the only GameCanvas. Its callbacks run on the
 * platform event thread and add key and pointer events to a 32-slot queue under the
 * BaseCanvas.class lock. Application.tick then calls dispatchQueuedKeys on the game thread, which
 * replays each event into keyPressed2, keyReleased2, setPointer or handlePointerRelease on
 * currentCanvas and so updates the keyFlags bitmask. Each paint goes through renderFrame to the
 * subclass's paint2, followed by the pause and loading overlays. visibilityCount, changed by show
 * and hide, is what Application.tick checks before it suspends or resumes.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Owns the single platform GameCanvas and turns its events into a key queue and keyFlags bitmask
 * read each frame.
 */
public abstract class BaseCanvas {
	/**
	 * Receives every dispatched event and every paint call; setCurrent clears input before it
	 * replaces this.
	 */
	public static BaseCanvas currentCanvas;
    /**
     * 176x220 are defaults until the GameCanvas constructor reads the real full-screen size.
     */
    public static Rect currentClip = new Rect(0, 0, 176, 220);
    public static int screenWidth = 176;
    public static int screenHeight = 220;
	/**
	 * Recomputed from the real height once the GameCanvas is created.
	 */
	public static int softKeyY = screenHeight - 24;

	/**
	 * A fixed stack of saved clips; clipStackDepth counts the saved entries, and each slot is set
	 * back to null when it is popped.
	 */
	private static int clipStackCapacity = 5;
	private static Rect[] clipStack = new Rect[clipStackCapacity];
	private static int clipStackDepth = 0;
    
	/**
	 * 16.16 fixed-point factors where 65536 means 1.0; setScale writes them and scaleX and scaleY
	 * read them.
	 */
	public static int scaleFactorX = 65536;
    public static int scaleFactorY = 65536;
    /**
     * showNotify adds one and hideNotify takes one away; Application.tick suspends while this is
     * zero and resumes a paused app once it is above zero.
     */
    public static int visibilityCount;
	/**
	 * Gates renderFrame, keyPressed2 and keyReleased2, so a canvas ignores input and paints
	 * nothing until this is set.
	 */
	public boolean initialized;

    public static int frameCount;
    /**
     * Bits: 0x1 up, 0x2 left, 0x4 right, 0x8 down, 0x10 fire or 5, 0x20/0x40/0x80/0x100 keys
     * 1/3/7/9, 0x1000 key 0, 0x2000 pound, 0x4000 star, 0x8000 and 0x10000 soft keys, 0x20000 any
     * digit, 0x800 touch.
     */
    public static int keyFlags;
    /**
     * A snapshot of keyFlags taken at the start of each dispatch, with soft-key press bits added
     * so a press shows even though its release follows at once.
     */
    public static int frameKeyFlags = 0;
    public static int lastDigitKey = -1;
    public static final int QK_TOUCH = 2048;
    public static final int KEY_EVENT_PRESSED = 1;
    public static final int KEY_EVENT_RELEASED = 2;
    /**
     * The two arrays run in parallel: codes hold the key code or packed pointer x and y, and types
     * hold 1 press, 2 release, 3 pointer press or 4 pointer release.
     */
    private static int queuedKeyCount;
    private static int[] queuedKeyCodes = new int[32];
	private static int[] queuedKeyTypes = new int[32];
    public static GameCanvas canvasView;
    public static int pointerX;
    public static int pointerY;
    /**
     * Separate from Application.paused: while set, dispatch drops input and renderFrame draws the
     * pause overlay.
     */
    public static boolean paused;
    private static boolean tapPressed;
	public static String loadingSuffix = "";
    
	/**
	 * No bound check: more than five nested pushes overflow clipStack.
	 */
	public static final void pushClip(Rect rect) {
		clipStack[clipStackDepth++] = currentClip;
		currentClip = rect;
	}

	public static final void popClip() {
		if (clipStackDepth > 0) {
			// Brings back the last saved clip; with an empty stack the current clip stays as it
			// is.
			currentClip = clipStack[clipStackDepth - 1];
			clipStack[--clipStackDepth] = null;
		}
	}

	/**
	 * renderFrame calls this every frame, so pushes that paint2 leaves unbalanced are undone and
	 * each frame starts from the bottom clip.
	 */
	public static final void popAllClips() {
		while (clipStackDepth > 0) {
			popClip();
		}
	}
	
	/**
	 * Runs queued events on the game thread; while paused only a released 5 key unpauses, other
	 * events are dropped.
	 */
	public static final void dispatchQueuedKeys() {
		// Presses handled later in this dispatch change keyFlags only, so game code that reads
		// frameKeyFlags sees them on the next frame.
		BaseCanvas.frameKeyFlags = keyFlags;
		// A tap's press of 5 is released at the next dispatch, so it reads as a press, then a release.
		if (tapPressed) {
			tapPressed = false;
			currentCanvas.keyReleased2(Canvas.KEY_NUM5);
		}
		// The count is checked under the lock on each pass, so events queued while this loop runs
		// are handled in the same call. The reset to zero happens in that same locked check, so no
		// enqueue can slip in between.
		for (int i = 0; !queueDrained(i); i++) {
			if (paused) {
				// For example, pressing and releasing 5 while paused drops the press and unpauses
				// on the release, and keyFlags is left unchanged.
				if (queuedKeyTypes[i] == KEY_EVENT_RELEASED) {
					if (isSelectKey(queuedKeyCodes[i])) {
						BaseCanvas.clearPaused();
					}
				}
				continue;
			}

			switch(queuedKeyTypes[i]) {
				case KEY_EVENT_PRESSED:
					currentCanvas.keyPressed2(queuedKeyCodes[i]);
					// Soft keys get a release right after the press, so their bits last only for
					// this dispatch.
					if (queuedKeyCodes[i] ==  -6 || queuedKeyCodes[i] ==  -7) {
						BaseCanvas.frameKeyFlags |= queuedKeyCodes[i] == -6 ? 0x8000 : 0x10000;
						currentCanvas.keyReleased2(queuedKeyCodes[i]);
					}
					break;
				case KEY_EVENT_RELEASED:
					// A soft key was already released right after its press.
					if (queuedKeyCodes[i] != -6 && queuedKeyCodes[i] != -7)
						currentCanvas.keyReleased2(queuedKeyCodes[i]);
					break;
				case 3:
					// Pointer events pack x in the high 16 bits and y in the low 16.
					currentCanvas.setPointer((queuedKeyCodes[i] >> 16), (queuedKeyCodes[i] & 0xFFFF));
					break;
				// A pointer release is unpacked the same way and may become a tap of 5.
				case 4:
					currentCanvas.handlePointerRelease((queuedKeyCodes[i] >> 16), (queuedKeyCodes[i] & 0xFFFF));
					break;
			}
		}
	}

	/**
	 * Empties the queue once every event in it has been run; returns whether it did.
	 */
	private static synchronized boolean queueDrained(int next) {
		// Being static and synchronized, this method locks BaseCanvas.class, the monitor the
		// GameCanvas callbacks use when they enqueue.
		if (next < queuedKeyCount) {
			return false;
		}
		queuedKeyCount = 0;
		return true;
	}

	/**
	 * Whenever the old or the new canvas is non-null, queued events and held keys are cleared, so
	 * no key carries over to the next screen.
	 */
	public static final void setCurrent(BaseCanvas baseCanvas){
		if (baseCanvas != null) {
			resetInput();
		}
		if (currentCanvas != null) {
			resetInput();
		}
		currentCanvas = baseCanvas;
	}

	/**
	 * Only asks for a repaint; unlike serviceRepaints2 it does not wait for painting to finish.
	 */
	public final void requestRepaint() {
		if (canvasView != null) {
			canvasView.repaint();	
		}
	}

	/**
	 * Blocks until the pending paint has run; exceptions are swallowed, and it does nothing before
	 * the GameCanvas exists.
	 */
	public static final void serviceRepaints2() {
		if (canvasView != null) {
			try {
				canvasView.repaint();
				canvasView.serviceRepaints();
			}catch (Exception ex) {
			}
		}
	}

	/**
	 * Returns 0, which matches none of the Canvas game actions, when no canvas exists or
	 * getGameAction throws for a code with no mapping.
	 */
	public static final int keyToGameAction(int key){
		try {
			return canvasView.getGameAction(key);
		}catch (Exception ex) {
		}
		return 0;
	}
    
	public BaseCanvas(boolean full) {
		this.initialized = false;
		if (canvasView == null) {
			// Created only once, by the first BaseCanvas; later instances share it.
			canvasView = new GameCanvas(false) {{
					// The size is read after full-screen mode is switched on; softKeyY marks the
					// bottom 24 pixels as the soft-key strip.
					setFullScreenMode(true);
					BaseCanvas.screenWidth = getWidth();
					BaseCanvas.screenHeight = getHeight();
					BaseCanvas.softKeyY = BaseCanvas.screenHeight - 24;
				}

				public final void paint(Graphics g) {
					// Every platform paint goes to the current screen's renderFrame.
					currentCanvas.renderFrame(g);
				}

				public final void keyPressed(int keyCode) {
					// Events beyond 32 per frame are dropped.
					synchronized (BaseCanvas.class) {
						if (BaseCanvas.getQueuedKeyCount() < 32) {
							// The slot is filled before enqueueKey moves the count, and both steps
							// are under the lock, so dispatch only sees finished entries.
							BaseCanvas.getQueuedKeyCodes()[BaseCanvas.getQueuedKeyCount()] = keyCode;
							BaseCanvas.getQueuedKeyTypes()[BaseCanvas.getQueuedKeyCount()] = KEY_EVENT_PRESSED;
							BaseCanvas.enqueueKey();
						}
					}
				}

				public final void keyReleased(int keyCode) {
					synchronized (BaseCanvas.class) {
						if (BaseCanvas.getQueuedKeyCount() < 32) {
							BaseCanvas.getQueuedKeyCodes()[BaseCanvas.getQueuedKeyCount()] = keyCode;
							BaseCanvas.getQueuedKeyTypes()[BaseCanvas.getQueuedKeyCount()] = KEY_EVENT_RELEASED;
							BaseCanvas.enqueueKey();
						}
					}
				}

				public final void pointerPressed(int x, int y) {
					synchronized (BaseCanvas.class) {
						if (BaseCanvas.getQueuedKeyCount() < 32) {
							// For example, a press at (100, 50) is stored as 0x00640032.
							BaseCanvas.getQueuedKeyCodes()[BaseCanvas.getQueuedKeyCount()] = (x << 16) | (y & 0xFFFF);
							BaseCanvas.getQueuedKeyTypes()[BaseCanvas.getQueuedKeyCount()] = 3;
							BaseCanvas.enqueueKey();
						}
					}
				}

				public final void pointerReleased(int x, int y) {
					synchronized (BaseCanvas.class) {
						if (BaseCanvas.getQueuedKeyCount() < 32) {
							BaseCanvas.getQueuedKeyCodes()[BaseCanvas.getQueuedKeyCount()] = (x << 16) | (y & 0xFFFF);
							BaseCanvas.getQueuedKeyTypes()[BaseCanvas.getQueuedKeyCount()] = 4;
							BaseCanvas.enqueueKey();
						}
					}
				}


				public final void hideNotify() {
					// With a current canvas, hideCanvas also suspends the app and clears input;
					// without one only the count changes.
					if (currentCanvas != null) {
						currentCanvas.hideCanvas();
					} else {
						BaseCanvas.visibilityCount--;
					}
					super.hideNotify();
				}

				public final void showNotify() {
					super.showNotify();
					if (currentCanvas != null) {
						currentCanvas.showCanvas();
					} else {
						BaseCanvas.visibilityCount++;
					}
				}

				public final void refreshDisplay() {
					try {
						repaint();
						serviceRepaints();
					} catch (Exception ex) {
					}
				}
			};
			// Shows the new canvas at once; later instances reuse it and do not call this.
			Application.display.setCurrent(canvasView);
		}
	}

	public abstract void paint2(Graphics g);
	
	/**
	 * Busy-waits in 50 ms steps until initialized is set, e.g. by loadBackground.
	 */
	public final void waitUntilReady() {
		// Blocks the calling thread until another thread sets the flag; sleep interruptions are
		// ignored.
		while(!initialized) {
			try {
				Thread.sleep(50);
			} catch (Exception ex) {
			}
		}
	}

	public static final void setScale(int width, int height) {
		// 16.16 factor of screen over design size, e.g. 352 screen and 176 design give 0x20000,
		// doubling coordinates.
		scaleFactorX = FixedMath.divide((screenWidth < 0 ? -(-screenWidth << 16) : (screenWidth << 16)), (width < 0 ? -(-width << 16) : (width << 16)));
        scaleFactorY = FixedMath.divide((screenHeight < 0 ? -(-screenHeight << 16) : (screenHeight << 16)), (height < 0 ? -(-height << 16) : (height << 16)));
    }

	public static final int scaleX(int x) {
		// Negative values are shifted as positive values and then negated, so the result rounds
		// toward zero; for example 1.5 times -3 gives -4.
		int tmp = FixedMath.multiplySigned(scaleFactorX, (x < 0 ? -(-x << 16) : (x << 16)));
		return tmp < 0 ? -(-tmp >> 16) : (tmp >> 16);
	}

	public static final int scaleY(int y) {
		int tmp = FixedMath.multiplySigned(scaleFactorY, (y < 0 ? -(-y << 16) : (y << 16)));
		return tmp < 0 ? -(-tmp >> 16) : (tmp >> 16);
	}
	
	/**
	 * Does nothing until initialized; errors from paint2 are printed so the overlays still draw.
	 */
	public final void renderFrame(Graphics g) {
		if (!initialized) {
			return;
		}
		popAllClips();
		try {
			// While loading, the scene is skipped and only the loading band is drawn.
			if (!Application.loading) {
			paint2(g);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		// The overlays still draw when paint2 throws, because the exception is caught above.
		if (paused) {
			paintPauseOverlay(g);
		}
		if (Application.loading) {
			paintLoadingOverlay(g);
			// Application.locked mirrors whether the loading overlay was shown this frame.
			Application.locked = true;
		}
		else Application.locked = false;
		// Counts only frames painted after the canvas was initialized.
		++frameCount;
	}

	public void keyPressed2(int code) {
		if (!initialized) {
			return;
		}
		// Any key press clears Application.paused, so the next tick runs the game again.
		Application.paused = false;
		lastDigitKey = -1;
		// Digit keys set 0x20000 and record the digit; 2, 4, 6, 8 and 5 also act as up, left,
		// right, down and fire.
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
                lastDigitKey = code - Canvas.KEY_NUM0;
				keyFlags |= 0x20000;
            }
		if(code == -6) keyFlags |= 0x8000;
		// Code -999 is treated the same as the right soft key.
		if(code == -7 || code == -999) keyFlags |= 0x10000;
		try {
			// Both the game-action switch and the key-code switch run; when a device maps a digit
			// to a game action, both set the same bit.
			switch (keyToGameAction(code)) {
			case Canvas.UP:
				keyFlags |= 0x1;
				break;
			case Canvas.LEFT:
				keyFlags |= 0x2;
				break;
			case Canvas.DOWN:
				keyFlags |= 0x8;
				break;
			case Canvas.RIGHT:
				keyFlags |= 0x4;
				break;
			case Canvas.FIRE:
				// Soft keys some devices map to FIRE must not count as fire.
				if (code != -6 && code != -7 && code != -999) {
					keyFlags |= 0x10;
				}
				break;
			}
			switch (code) {
                case Canvas.KEY_NUM2:
                    keyFlags = (keyFlags | 0x1);
                    break;
                case Canvas.KEY_NUM4:
                    keyFlags = (keyFlags | 0x2);
                    break;
                case Canvas.KEY_NUM6:
                    keyFlags = (keyFlags | 0x4);
                    break;
                case Canvas.KEY_NUM8:
                    keyFlags = (keyFlags | 0x8);
                    break;
                case Canvas.KEY_NUM5:
                    keyFlags = (keyFlags | 0x10);
                    break;
                case Canvas.KEY_NUM1:
                    keyFlags = (keyFlags | 0x20);
                    break;
                case Canvas.KEY_NUM3:
                    keyFlags = (keyFlags | 0x40);
                    break;
                case Canvas.KEY_NUM7:
                    keyFlags = (keyFlags | 0x80);
                    break;
                case Canvas.KEY_NUM9:
                    keyFlags = (keyFlags | 0x100);
                    break;
                case Canvas.KEY_POUND:
                    keyFlags = (keyFlags | 0x2000);
                    break;
                case Canvas.KEY_STAR:
                    keyFlags = (keyFlags | 0x4000);
                    break;
                case Canvas.KEY_NUM0:
                    keyFlags = (keyFlags | 0x1000);
                    break;
            }
		} catch (Exception ex) {
		}
	}

	public void keyReleased2(int code) {
		if (!initialized) {
			return;
		}
		// Clearing also drops the per-engine soft key bits 0x200 and 0x400.
		if(code == -6) keyFlags &= ~(0x8200);
		if(code == -7 || code  == -999) keyFlags &= ~(0x10400);
		// Releasing any digit clears 0x20000, even when another digit is still held.
		if(code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) keyFlags &= ~0x20000;
		try {
			// Releasing a key mapped to a direction clears that bit even while the matching digit
			// is still held down.
			switch (keyToGameAction(code)) {
			case Canvas.UP:
				keyFlags &= ~(0x1);
				break;
			case Canvas.LEFT:
				keyFlags &= ~(0x2);
				break;
			case Canvas.DOWN:
				keyFlags &= ~(0x8);
				break;
			case Canvas.RIGHT:
				keyFlags &= ~(0x4);
				break;
			case Canvas.FIRE:
				keyFlags &= ~(0x10);
				break;
			}
			switch (code) {
                case Canvas.KEY_NUM2:
                    keyFlags = (keyFlags & ~0x1);
                    break;
                case Canvas.KEY_NUM4:
                    keyFlags = (keyFlags & ~0x2);
                    break;
                case Canvas.KEY_NUM6:
                    keyFlags = (keyFlags & ~0x4);
                    break;
                case Canvas.KEY_NUM8:
                    keyFlags = (keyFlags & ~0x8);
                    break;
                case Canvas.KEY_NUM5:
                    keyFlags = (keyFlags & ~(0x10));
                    break;
                case Canvas.KEY_NUM1:
                    keyFlags = (keyFlags & ~(0x20));
                    break;
                case Canvas.KEY_NUM3:
                    keyFlags = (keyFlags & ~(0x40));
                    break;
                case Canvas.KEY_NUM7:
                    keyFlags = (keyFlags & ~(0x80));
                    break;
                case Canvas.KEY_NUM9:
                    keyFlags = (keyFlags & ~(0x100));
                    break;
                case Canvas.KEY_POUND:
                    keyFlags = (keyFlags & ~(0x2000));
                    break;
                case Canvas.KEY_STAR:
                    keyFlags = (keyFlags & ~(0x4000));
                    break;
                case Canvas.KEY_NUM0:
                    keyFlags = (keyFlags & ~(0x1000));
					break;
			}
		} catch (Exception ex) {
		}
	}

	public final void setPointer(int x, int y) {
        BaseCanvas.pointerX = x;
        BaseCanvas.pointerY = y;
		// Touches on the soft-key strip at the bottom never set QK_TOUCH.
		if (y < softKeyY) {
			keyFlags = keyFlags | QK_TOUCH;
		}
	}

	public final void handlePointerRelease(int x, int y) {
		// A release within 2 pixels of the press on the play area counts as pressing 5.
		if (FixedMath.abs(BaseCanvas.pointerX - x) < 3 && FixedMath.abs(BaseCanvas.pointerY - y) < 3) {
			if ((BaseCanvas.keyFlags & QK_TOUCH) != 0) {
				keyPressed2(Canvas.KEY_NUM5);
				// The matching release of 5 is sent at the start of the next dispatch.
				tapPressed = true;
			}
		}
		// The touch bit is cleared on every release, whether or not it was a tap.
		BaseCanvas.keyFlags = BaseCanvas.keyFlags & ~QK_TOUCH;
	}

	/**
	 * Releases that arrive while hidden are never seen, so clearing input here keeps keys from
	 * staying stuck down.
	 */
	public final void hideCanvas() {
		visibilityCount--;
		if (Application.instance != null) {
			Application.instance.suspend();
		}
		resetInput();
	}

	public final void showCanvas() {
		if (paused) {
			// While paused, becoming visible calls SoundPlayer.stop(0) before the canvas counts as
			// visible.
			SoundPlayer.stop(0);
		}
		visibilityCount++;
		resetInput();
	}

	/**
	 * Runs without the queue lock; it clears the queued events, all key bits and the last digit
	 * together.
	 */
	public static final void resetInput() {
		queuedKeyCount = 0;
		keyFlags = 0;
		lastDigitKey = -1;
		frameKeyFlags = 0;
	}

	public static final void setPaused() {
		paused = true;
	}

	public static final void clearPaused() {
		paused = false;
		// Requires Application.instance to be set, as it calls releaseSound on it.
		Application.instance.releaseSound();
	}
	
	public static final boolean isSelectKey(int code) {
		switch (code) {
		case 53: //Number 5
			return true;
		}
		return false;
	}
	public static final int getQueuedKeyCount() {
		return queuedKeyCount;
	}

	public static final int[] getQueuedKeyCodes() {
		return queuedKeyCodes;
	}
	
	public static final int[] getQueuedKeyTypes() {
		return queuedKeyTypes;
	}
	
	/**
	 * Callers hold the BaseCanvas.class lock and have already written the slot at the old count.
	 */
	public static final int enqueueKey() {
		return ++queuedKeyCount;
	}

	public final void paintPauseOverlay(Graphics g) {
		// clipReset is used up by whichever overlay sees it first.
		if (FrameSet.clipReset) {
			// Double the screen size so the clip surely covers the display.
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			FrameSet.clipReset = false;
		}
	    g.setColor(0);
	    final int stripe = 2;
	    // Black lines on every second row darken the scene behind the box.
	    for (int y = 0; y < screenHeight; y += stripe) {
	        g.drawLine(0, y, screenWidth, y);
	    }
        if (GameEngine.pauseFont != null) {
			short firstLineWidth = GameEngine.pauseFont.measureWidth("Paused: Press 5");
			short secondLineWidth = GameEngine.pauseFont.measureWidth("To Continue");
	        final int boxWidth = FixedMath.max(firstLineWidth, secondLineWidth) + 16;
			final int boxHeight = (GameEngine.pauseFont.getLineHeight() * 2);
	        final int boxX = (screenWidth - boxWidth) / 2;
		    final int boxY = (screenHeight / 2) - GameEngine.pauseFont.getLineHeight();
	        g.setColor(0xC67000);
	        g.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
		    g.setColor(0xff0000);
		    g.drawRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
		    g.drawRect(boxX - 1, boxY - 5, boxWidth + 2, boxHeight + 10);
		    GameEngine.pauseFont.drawText(g, "Paused: Press 5", (screenWidth - firstLineWidth) / 2, boxY, currentClip);
		    GameEngine.pauseFont.drawText(g, "To Continue", (screenWidth - secondLineWidth) / 2, (screenHeight / 2), currentClip);
		}
	}
    
	public final void paintLoadingOverlay(Graphics g) {
		if (FrameSet.clipReset) {
			g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
			FrameSet.clipReset = false;
		}
		if (GameEngine.loadingFont != null) {
			short textWidth = GameEngine.loadingFont.measureWidth("LOADING...");
			final int margin = 0;
			final int bandHeight = GameEngine.loadingFont.getLineHeight() + 2;
			final int bandY = screenHeight - bandHeight;
			g.setColor(0xffffff);
			g.fillRect(margin, bandY - 4, screenWidth, bandHeight + 8);
			g.setColor(0);
			final int border = 2;
			g.fillRect(margin, bandY - 4, screenWidth, border);
			// The text is centred on the width of "LOADING..." alone, so any loadingSuffix extends
			// past the centre to the right.
			GameEngine.loadingFont.drawText(g, "LOADING..." + loadingSuffix, (screenWidth - textWidth) / 2, bandY + (bandHeight - GameEngine.loadingFont.getLineHeight()) / 2, currentClip);
		}
	}
}
