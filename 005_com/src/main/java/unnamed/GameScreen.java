/*
 * Full-screen canvas base that keeps static shared state: screen size, layout scale, a nested clip
 * rectangle, the displayed screen and the keyboard. Key and pointer callbacks set or clear bits in
 * a live mask. Once per frame saveKeyState snapshots that mask, isKeyHeld and isKeyPressed read
 * only the snapshot, and endFrame then clears consumed edges and remembers the frame, so those
 * calls must come in that order. paint hands drawing to the subclass's render, then overlays a
 * dimmed pause box or a loading bar depending on the pause and Application.resetTimer flags.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas {
	/**
	 * Current clip: pushClip narrows it and popClip restores it. It starts at 240x320.
	 */
	public static Rect clipRect = new Rect(0, 0, 240, 320);
	/**
	 * 240x320 is only the starting value; the constructor replaces width and height with the
	 * canvas's real size.
	 */
	public static int width = 240;//240*320
	public static int height = 320;

	public abstract void render(Graphics g);

	// 相对于 240x320 的基准布局计算缩放比例（16.16 定点数）
	public static void updateScale(int w, int h) {
		// The scale comes from the static width and height, not from the arguments. 15728640 and
		// 20971520 are 240<<16 and 320<<16, so a 176-wide screen gives scaleX =
		// (176<<32)/(240<<16) = 48059, about 0.733.
		scaleX = (int) (((long) (width < 0 ? -(-width << 16) : width << 16) << 16) / 15728640L);
		scaleY = (int) (((long) (height < 0 ? -(-height << 16) : height << 16) << 16) / 20971520L);
	}

	public static int scaleXToPixels(int dx) {
		// Converts dx to 16.16, multiplies it by scaleX and truncates toward zero. With scaleX
		// 48059, dx = 100 gives 73.
		int fpX = dx < 0 ? -(-dx << 16) : dx << 16;
		dx = ((scaleX ^ fpX) & 0x8000000) != 0 ? -(int) ((long) -scaleX * fpX >> 16)
				: (int) ((long) scaleX * fpX >> 16);
		return dx >= 0 ? dx >> 16 : -(-dx >> 16);
	}

	public static int scaleYToPixels(int dy) {
		int fpY = dy < 0 ? -(-dy << 16) : dy << 16;
		dy = ((scaleY ^ fpY) & 0x8000000) != 0 ? -(int) ((long) -scaleY * fpY >> 16)
				: (int) ((long) scaleY * fpY >> 16);
		return dy >= 0 ? dy >> 16 : -(-dy >> 16);
	}

	/**
	 * The stack holds saved copies of clipRect. The constructor allocates its slots, so pushClip
	 * needs a constructed GameScreen and allows at most five pushes without a pop.
	 */
	private static int clipStackCapacity = 5;
	private static Rect[] clipStack = new Rect[clipStackCapacity];
	private static int clipStackDepth = 0;

	public static void pushClip(Rect r) {
		// Saves the current clip by copying fields into the preallocated slot rather than storing
		// a reference, because clipRect is then changed in place.
		GameScreen.clipStack[GameScreen.clipStackDepth].x = GameScreen.clipRect.x;
		GameScreen.clipStack[GameScreen.clipStackDepth].y = GameScreen.clipRect.y;
		GameScreen.clipStack[GameScreen.clipStackDepth].width = GameScreen.clipRect.width;
		GameScreen.clipStack[GameScreen.clipStackDepth].height = GameScreen.clipRect.height;

		int r1 = r.x + r.width;
		int b1 = r.y + r.height;
		int r2 = GameScreen.clipRect.x + GameScreen.clipRect.width;
		int b2 = GameScreen.clipRect.y + GameScreen.clipRect.height;

		// The new clip takes the larger left and top edges and the smaller right and bottom edges.
		// Example: clip 0,0,240,320 with r = 200,10,100,50 gives 200,10,40,50; rectangles that do
		// not overlap give a width or height of zero or less.
		GameScreen.clipRect.x = r.x > GameScreen.clipRect.x ? r.x : GameScreen.clipRect.x;
		GameScreen.clipRect.y = r.y > GameScreen.clipRect.y ? r.y : GameScreen.clipRect.y;
		GameScreen.clipRect.width = (short) ((r1 < r2 ? r1 : r2) - GameScreen.clipRect.x); // 得到 交集部分宽
		GameScreen.clipRect.height = (short) ((b1 < b2 ? b1 : b2) - GameScreen.clipRect.y); // 得到 交集部分高

		GameScreen.clipStackDepth++;
	}

	public static void popClip() {
		// Popping an empty stack leaves clipRect unchanged.
		if (GameScreen.clipStackDepth > 0) {
			GameScreen.clipStackDepth--;
			GameScreen.clipRect.x = GameScreen.clipStack[GameScreen.clipStackDepth].x;
			GameScreen.clipRect.y = GameScreen.clipStack[GameScreen.clipStackDepth].y;
			GameScreen.clipRect.width = GameScreen.clipStack[GameScreen.clipStackDepth].width;
			GameScreen.clipRect.height = GameScreen.clipStack[GameScreen.clipStackDepth].height;
		}
	}

	private static GameScreen currentScreen = null;

	public static void show(GameScreen v) {
		currentScreen = v;
		Application.display.setCurrent(currentScreen);
	}

	/**
	 * serviceRepaints makes the requested paint finish before this returns. Nothing happens until
	 * show has set a screen.
	 */
	public static void repaintCurrent() {
		if (currentScreen != null) {
			currentScreen.repaint();
			currentScreen.serviceRepaints();
		}
	}

	public GameScreen() {
		// Passing false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		// The slots are filled before width and height are read from the canvas.
		for (int counter = 0; counter < clipStack.length; counter++)
			clipStack[counter] = new Rect(0, 0, GameScreen.width, GameScreen.height);
		GameScreen.width = this.getWidth();
		GameScreen.height = this.getHeight();
	}

	public static boolean paused = false;
	private static boolean resumePending = false;

	/**
	 * 65536 is 1.0 in 16.16 fixed point.
	 */
	private static int scaleX = 65536;
	public static int scaleY = 65536;

	public static int visibilityCount = 0;
	private static int frameCount = 0;

	public void paint(Graphics g) {
		// Undoes any pushes left from the previous frame, so every paint starts from the outermost
		// clip.
		while (clipStackDepth > 0)
			this.popClip();

		// While resetTimer is set the subclass is not drawn and only the loading bar appears.
		// Exceptions from render are printed and swallowed so the overlays still draw.
		if (!Application.resetTimer) {
			try {
				render(g);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The pause overlay first dims the frame by drawing every other scanline black. It then
		// draws a box with a double border that holds three lines of text, centered near
		// mid-screen.
		if (paused) {
			Graphics dc = g;
			// A pending SpriteSheet.clipReset widens the clip to twice the screen size before
			// drawing, and the flag is cleared.
			if (SpriteSheet.clipReset) {
				dc.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
				SpriteSheet.clipReset = false;
			}
			PlatformInfo.setLayer(0);
			PlatformInfo.setLayer(1);
			dc.setColor(0);
			for (int i = 0; i < GameScreen.height; i += 2)
				dc.drawLine(0, i, GameScreen.width, i);
			if (GameView.dialogFont != null) {
				int pausedWidth = GameView.dialogFont.stringWidth("\u6682\u505c\uff1a\u63095\u6216\u786e\u5b9a\u952e");
				int resumeWidth = GameView.dialogFont.stringWidth("\u7ee7\u7eed");
				int cautionWidth = GameView.dialogFont.stringWidth("");
				// Example: string widths 120 and 40 give a box 136 wide, which starts at x 52 on a
				// 240-wide screen.
				int contentAreaWidth = (pausedWidth > resumeWidth ? pausedWidth : resumeWidth) + 16;
				int contentAreaHeight = GameView.dialogFont.getLineHeight() * 3;
				int contentAreaLeft = (GameScreen.width - contentAreaWidth) / 2;
				int contentAreaTop = GameScreen.height / 2 - GameView.dialogFont.getLineHeight();
				dc.setColor(13004800);
				dc.fillRect(contentAreaLeft, contentAreaTop - 4, contentAreaWidth, contentAreaHeight + 8);
				dc.setColor(16711680);
				dc.drawRect(contentAreaLeft, contentAreaTop - 4, contentAreaWidth, contentAreaHeight + 8);
				dc.drawRect(contentAreaLeft - 1, contentAreaTop - 5, contentAreaWidth + 2, contentAreaHeight + 10);
				GameView.dialogFont.drawPlain(dc, "\u6682\u505c\uff1a\u63095\u6216\u786e\u5b9a\u952e", (GameScreen.width - pausedWidth) / 2, contentAreaTop);
				GameView.dialogFont.drawPlain(dc, "\u7ee7\u7eed", (GameScreen.width - resumeWidth) / 2, GameScreen.height / 2);
				GameView.dialogFont.drawPlain(dc, "", (GameScreen.width - cautionWidth) / 2,
						GameScreen.height / 2 + GameView.dialogFont.getLineHeight());
			}
		}
		// The text is guarded by GameView.font but measured and drawn with dialogFont. If drawing
		// throws, the bar is redrawn with fallback text. Application.locked is set to match
		// resetTimer on each paint.
		if (Application.resetTimer) {
			Graphics g2 = g;
			if (SpriteSheet.clipReset) {
				g2.setClip(0, 0, GameScreen.width << 1, GameScreen.height << 1);
				SpriteSheet.clipReset = false;
			}
			try {
				if (GameView.font != null) {
					int textWidth = GameView.dialogFont.stringWidth("\u8bfb\u53d6\u4e2d...");
					int bottomBarHeight = GameView.dialogFont.getLineHeight() + 2;
					int cautionTop = GameScreen.height - bottomBarHeight;
					g2.setColor(0);
					g2.fillRect(0, cautionTop - 4, GameScreen.width, bottomBarHeight + 8);
					g2.setColor(0);
					g2.fillRect(0, cautionTop - 4, GameScreen.width, 2);
					GameView.dialogFont.drawPlain(g2, "\u8bfb\u53d6\u4e2d...", (GameScreen.width - textWidth) / 2,
							cautionTop + (bottomBarHeight - GameView.font.getLineHeight()) / 2);
				}
			} catch (Exception e) {
				if (GameView.font != null) {
					int textWidth = GameView.dialogFont.stringWidth("\u8bfb\u53d6\u4e2d...");
					int bottomBarHeight = GameView.dialogFont.getLineHeight() + 2;
					int cautionTop = GameScreen.height - bottomBarHeight;
					g2.setColor(0);
					g2.fillRect(0, cautionTop - 4, GameScreen.width, bottomBarHeight + 8);
					g2.setColor(0);
					g2.fillRect(0, cautionTop - 4, GameScreen.width, 2);
					GameView.dialogFont.drawPlain(g2, "OH NO !", (GameScreen.width - textWidth) / 2,
							cautionTop + (bottomBarHeight - GameView.font.getLineHeight()) / 2);
				}
			}
			Application.locked = true;
		} else {
			Application.locked = false;
		}
		++frameCount;
		long curTime = System.currentTimeMillis();
	}

	/**
	 * Clears all key state so nothing stays pressed while hidden, and lets Application.instance
	 * idle if one exists.
	 */
	protected void hideNotify() {
		--visibilityCount;
		if (Application.instance != null)
			Application.instance.idle();
		resetKeys();
		super.hideNotify();
	}

	protected void showNotify() {
		// When paused, layer 0 is selected again on return to view.
		if (paused)
			PlatformInfo.setLayer(0);
		// visibilityCount rises here and falls in hideNotify.
		++visibilityCount;
		resetKeys();
		super.showNotify();
	}

	/**
	 * Live mask. Bits 1, 2, 4, 8 and 16 are up, left, right, down and fire. 0x20, 0x40, 0x80 and
	 * 0x100 are keys 1, 3, 7 and 9. 0x800 is the pointer, and 0x1000, 0x2000 and 0x4000 are 0, #
	 * and *. 32768 is code -6, 65536 is -7 or -11, and 131072 is any digit.
	 */
	private static int keyState = 0;
	/**
	 * Collects bits released while the current snapshot did not contain them. saveKeyState copies
	 * it to heldKeys, and endFrame clears the copied bits.
	 */
	private static int keyEdgeState = 0;
	private static int prevKeyState = 0; // 上帧的按键状态
	private static int heldKeys = 0; // 这帧用于记录的 缓存
	private static int currentKeys = 0; // 该帧用于判断的 缓存

	public static void saveKeyState() {
		// Called once per frame so that queries see a stable state while callbacks keep changing
		// keyState.
		GameScreen.currentKeys = GameScreen.keyState;
		GameScreen.heldKeys = GameScreen.keyEdgeState;
	}

	/**
	 * 实际上的清空缓存
	 */
	public static void endFrame() {
		// Clears only the edge bits already snapshotted, so releases that arrive mid-frame survive
		// to the next snapshot. A resume queued by keyReleased is delivered here through
		// Application.instance.onPause().
		GameScreen.keyEdgeState &= ~GameScreen.heldKeys;
		GameScreen.prevKeyState = GameScreen.currentKeys;
		if (resumePending) {
			Application.instance.onPause();
			resumePending = false;
		}
	}

	/**
	 * 几帧检测，只要处于按下状态就行
	 */
	public static boolean isKeyHeld(int mask) {
		return (GameScreen.currentKeys & mask) != 0;
	}

	/**
	 * 首帧检测
	 */
	public static boolean isKeyPressed(int keys) {
		// True for bits that changed since the last frame and are now down or in the saved edges.
		// Example: fire pressed this frame only gives (16^0)&16&16, which is not zero. Fire held
		// in both frames gives 0.
		return ((currentKeys ^ GameScreen.prevKeyState) & (GameScreen.currentKeys
				| GameScreen.heldKeys) & keys) != 0;
	}

	protected final void keyPressed(int keyCode) {
		// Code -10 is ignored before any handling, including cheat tracking.
		if (keyCode == -10)
			return;

		// Keys are matched in order against cheatCode. A wrong key resets progress, and finishing
		// the sequence sets cheatUnlocked. This runs even before the game starts or while paused.
		if (cheatIndex >= cheatCode.length)
			cheatIndex = 0;
		if (keyCode == cheatCode[cheatIndex]) {
			++cheatIndex;
			if (cheatIndex == cheatCode.length) {
				cheatIndex = 0;
				cheatUnlocked = true;
			}
		} else
			cheatIndex = 0;
		if (!Application.started)
			return;
		// Any press clears Application.paused. While this class is paused, presses change no bits,
		// and resuming is left to keyReleased.
		Application.paused = false;
		if (paused)
			return;
		// Raw codes set their own bits whatever their game action. Digits 48 to 57 also set
		// 131072, so any number key can be detected.
		switch (keyCode) {
		case -6:
			GameScreen.keyState |= 32768;
			break;
		case -7:
		case -11:
			GameScreen.keyState |= 65536;
			break;
		default:
			if (keyCode >= 48 && keyCode <= 57)
				GameScreen.keyState |= 131072;
			break;
		}
		try {
			// getGameAction throws on codes it does not accept. The catch then also skips the
			// numeric mapping below for that code.
			switch (this.getGameAction(keyCode)) {
			case Canvas.DOWN:
				GameScreen.keyState |= 8;
				break;
			case Canvas.FIRE:
				// FIRE reported for -6, -7 or -11 is skipped, so those keys set only their own
				// bits on press.
				if (keyCode == -6 || keyCode == -7 || keyCode == -11)
					break;
				GameScreen.keyState |= 16;
				break;
			case Canvas.LEFT:
				GameScreen.keyState |= 2;
				break;
			case Canvas.RIGHT:
				GameScreen.keyState |= 4;
				break;
			case Canvas.UP:
				GameScreen.keyState |= 1;
				break;
			}
			// Number keys 2, 4, 6 and 8 share the direction bits, and 5 shares the fire bit.
			switch (keyCode) {
			case Canvas.KEY_STAR:
				GameScreen.keyState |= 0x4000;
				break;
			case Canvas.KEY_POUND:
				GameScreen.keyState |= 0x2000;
				break;
			case Canvas.KEY_NUM0:
				GameScreen.keyState |= 0x1000;
				break;
			case Canvas.KEY_NUM1:
				GameScreen.keyState |= 0x20;
				break;
			case Canvas.KEY_NUM2:
				GameScreen.keyState |= 0x1;
				break;
			case Canvas.KEY_NUM3:
				GameScreen.keyState |= 0x40;
				break;
			case Canvas.KEY_NUM4:
				GameScreen.keyState |= 0x2;
				break;
			case Canvas.KEY_NUM5:
				GameScreen.keyState |= 0x10;
				break;
			case Canvas.KEY_NUM6:
				GameScreen.keyState |= 0x4;
				break;
			case Canvas.KEY_NUM7:
				GameScreen.keyState |= 0x80;
				break;
			case Canvas.KEY_NUM8:
				GameScreen.keyState |= 0x8;
				break;
			case Canvas.KEY_NUM9:
				GameScreen.keyState |= 0x100;
				break;
			}
		} catch (Exception e) {
		}
	}

	protected final void keyReleased(int keyCode) {
		if (keyCode == -10)
			return;
		super.keyReleased(keyCode);
		if (!Application.started)
			return;
		// 暂停时松开 5 或确定键则恢复
		if (paused && (keyCode == -5 || keyCode == Canvas.KEY_NUM5)) {
			// Releasing 5 or -5 while paused only unpauses. No key bits change, and resumePending
			// defers the resume to endFrame.
			paused = false;
			resumePending = true;
			return;
		}
		int oldState = GameScreen.keyState;
		switch (keyCode) {
		case -6:
			GameScreen.keyState &= ~32768;
			break;
		case -7:
		case -11:
			GameScreen.keyState &= ~65536;
			break;
		default:
			if (keyCode >= 48 && keyCode <= 57)
				GameScreen.keyState &= ~131072;
			break;
		}
		try {
			switch (this.getGameAction(keyCode)) {
			case Canvas.DOWN:
				GameScreen.keyState &= ~8;
				break;
			case Canvas.FIRE:
				// Unlike keyPressed, this clears the fire bit even for -6, -7 and -11.
				GameScreen.keyState &= ~16;
				break;
			case Canvas.LEFT:
				GameScreen.keyState &= ~2;
				break;
			case Canvas.RIGHT:
				GameScreen.keyState &= ~4;
				break;
			case Canvas.UP:
				GameScreen.keyState &= ~1;
				break;
			}
			switch (keyCode) {
			case Canvas.KEY_STAR:
				GameScreen.keyState &= ~0x4000;
				break;
			case Canvas.KEY_POUND:
				GameScreen.keyState &= ~0x2000;
				break;
			case Canvas.KEY_NUM0:
				GameScreen.keyState &= ~0x1000;
				break;
			case Canvas.KEY_NUM1:
				GameScreen.keyState &= ~0x20;
				break;
			case Canvas.KEY_NUM2:
				GameScreen.keyState &= ~0x1;
				break;
			case Canvas.KEY_NUM3:
				GameScreen.keyState &= ~0x40;
				break;
			case Canvas.KEY_NUM4:
				GameScreen.keyState &= ~0x2;
				break;
			case Canvas.KEY_NUM5:
				GameScreen.keyState &= ~0x10;
				break;
			case Canvas.KEY_NUM6:
				GameScreen.keyState &= ~0x4;
				break;
			case Canvas.KEY_NUM7:
				GameScreen.keyState &= ~0x80;
				break;
			case Canvas.KEY_NUM8:
				GameScreen.keyState &= ~0x8;
				break;
			case Canvas.KEY_NUM9:
				GameScreen.keyState &= ~0x100;
				break;
			}
		} catch (Exception e) {
		}
		int changes;
		// Bits this release cleared are recorded as edges only if the current snapshot lacked
		// them.
		if ((changes = oldState ^ GameScreen.keyState) != 0)
			if ((changes & GameScreen.currentKeys) == 0) {
				GameScreen.keyEdgeState |= changes;
			}

	}

	public static void resetKeys() {
		GameScreen.keyState = 0;
		GameScreen.keyEdgeState = 0;
		GameScreen.currentKeys = 0;
		GameScreen.prevKeyState = 0;
		GameScreen.heldKeys = 0;
	}

	/**
	 * Once paused, paint draws the overlay and keyPressed records no bits until a resume key is
	 * released.
	 */
	public static void pause() {
		paused = true;
	}

	public void onTick() {
	}

	private static boolean debugFlag = false;
	private static boolean soundFlag = false;
	private static boolean musicFlag = false;
	public static boolean cheatUnlocked = false;
	/**
	 * Per instance, while cheatIndex is static and shared.
	 */
	private int[] cheatCode = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
	private static int cheatIndex = 0;

	protected final void pointerPressed(int x, int y) {
		// A touch sets 0x800, a drag wipes all key state including it, and a release clears it.
		keyState |= 0x800;
	}

	protected final void pointerDragged(int x, int y) {
		resetKeys();
	}

	protected final void pointerReleased(int x, int y) {
		keyState &= ~0x800;
	}
}
