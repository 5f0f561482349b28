package com.dorbeno.j2me.lib.ui.menu;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.canvas.Sprite;
import com.dorbeno.j2me.lib.canvas.SpriteSheet;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.item.MenuItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The front-end canvas screen: a stack of pages (menus, texts, pickers, a yes/no dialog) shown one
 * at a time over a clear colour or background image. Written from its caller GameMenuScreen,
 * which overrides the hooks (setupScreen, onItemSelected, onCommand, layoutMenu, handleKeys,
 * update, paint). Keys reach the current page as the bits GameCore just set; the right soft key
 * goes back, fire or the left soft key chooses.
 */
public abstract class MenuCore extends GameCore {
	public static BitmapFont bodyFont;
	public static BitmapFont headingFont;
	public static BitmapFont headingShadow;
	public static BitmapFont bodyShadow;

	public static Screen current;
	public static Screen next;
	private static Vector stack = new Vector();

	public static TextScreen dialogScreen = new TextScreen();
	/** The command of the second choice (NO), -1 when the dialog has only OK. */
	public static int dialogChoice = -1;
	private static int dialogCommand = -1;

	/** 1 once the current page's entry has played out; 0 while it runs. */
	public static int transitionState = 1;
	private static int transitionTime = 0;
	private static int transitionLength = 0;
	public static boolean busy = false;

	public static Sprite buttonImage;
	public static Sprite buttonIconImage;
	public static int buttonRowHeight;

	/** Bit 1 BACK, bit 2 SELECT/OK, bit 4 any key leaves the page. */
	public int softKeyFlags = 0;
	public Image backgroundImage;
	private int clearColor = 0;
	private int pressedBits;

	public void setClearColor(int colour) {
		clearColor = colour;
	}

	public void loadBackground(String path) {
		backgroundImage = SpriteSheet.loadImage(path);
	}

	/** Shows menu as the only page. */
	public void setMenu(Menu menu) {
		stack.removeAllElements();
		if (current != null) current.exit();
		current = null;
		next = menu;
		switchScreen();
	}

	/** Makes next the current page; the page left goes on the back stack. */
	public void switchScreen() {
		Screen to = next;
		if (to == null) return;
		if (current != null && current != to) {
			current.exit();
			if (current != dialogScreen) stack.addElement(current);
		}
		current = to;
		setupScreen(to);
		to.enter();
		transitionTime = 0;
		transitionState = 0;
		layoutMenu(0);
	}

	public void pushScreen(Screen screen) {
		next = screen;
		switchScreen();
	}

	/** Back to the page before; nothing when there is none. */
	public void popScreen() {
		if (stack.isEmpty()) return;
		Screen back = (Screen) stack.lastElement();
		stack.removeElementAt(stack.size() - 1);
		if (current != null) current.exit();
		current = back;
		next = back;
		setupScreen(back);
		back.enter();
		transitionTime = 0;
		transitionState = 0;
		layoutMenu(0);
	}

	public boolean handleBack() {
		if (stack.isEmpty()) return false;
		popScreen();
		return true;
	}

	/** Shows text with YES/OK sending yes and NO sending no (-1: OK only). */
	public void showDialog(String text, int yes, int no, boolean centred) {
		dialogCommand = yes;
		dialogChoice = no;
		dialogScreen.bounds.top = current != null ? current.bounds.top : 0;
		dialogScreen.bounds.bottom = current != null ? current.bounds.bottom : (short) GameCore.screenHeight;
		dialogScreen.align = centred ? 3 : 1;
		dialogScreen.clear();
		dialogScreen.add(bodyFont, text);
		pushScreen(dialogScreen);
	}

	public void setupScreen(Screen screen) {
	}

	public void onItemSelected(Screen screen, MenuItem item) {
	}

	/** Closes the dialog the command came from. */
	public void onCommand(int command) {
		if (current == dialogScreen) popScreen();
	}

	public void layoutMenu(int mode) {
	}

	/** Places item for the entry; delay and length are in milliseconds. */
	public void layoutItem(MenuItem item, int flags, int delay, int length) {
	}

	/** The entry of the page lasts limit ms. */
	public void setScrollLimit(int kind, int limit) {
		transitionLength = limit;
	}

	public void handleKeys(int key) {
		int bits = pressedBits;
		if (current == null) return;
		if (current == dialogScreen) {
			if ((bits & 0x8010) != 0) {
				onCommand(dialogCommand);
			} else if ((bits & 0x10000) != 0 && dialogChoice != -1) {
				onCommand(dialogChoice);
			}
			return;
		}
		if ((bits & 0x10000) != 0 && (softKeyFlags & 0x1) != 0) {
			handleBack();
			return;
		}
		if (current instanceof Menu) {
			Menu menu = (Menu) current;
			menu.handleKey(bits, key);
			if ((bits & 0x8010) != 0 && (softKeyFlags & 0x2) != 0) {
				MenuItem item = menu.getSelected();
				if (item != null) {
					if (item.target != null) pushScreen(item.target);
					else onItemSelected(menu, item);
				}
			}
			return;
		}
		current.handleKey(bits, key);
	}

	protected void onKeyPressed(int key) {
		int before = GameCore.keyState;
		super.onKeyPressed(key);
		pressedBits = GameCore.keyState & ~before;
		if (!Application.keysEnabled || GameCore.paused) return;
		handleKeys(key);
	}

	public void update() {
		if (transitionState != 1) {
			transitionTime += Application.frameTicks;
			if (transitionTime >= transitionLength) transitionState = 1;
		}
		if (current != null) current.tick();
	}

	public void paint(Graphics g) {
		g.setColor(clearColor);
		g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, (GameCore.screenWidth - backgroundImage.getWidth()) / 2,
					(GameCore.screenHeight - backgroundImage.getHeight()) / 2, 20);
		}
		if (ready && current != null) current.paint(g);
	}

	/** Side 0 left, 1 right; the button and its icon frame with the label on it. */
	public void drawSoftKey(Graphics g, int side, String label, int y, int dx, int icon) {
		int w = buttonImage != null ? buttonImage.getFrameWidth(0) : 0;
		int x = side == 0 ? dx : GameCore.screenWidth - w - dx;
		if (buttonImage != null) buttonImage.drawFrame(g, 0, x, y);
		if (buttonIconImage != null && icon < buttonIconImage.frameCount) buttonIconImage.drawFrame(g, icon, x, y);
		if (bodyFont != null) {
			int h = buttonImage != null ? buttonImage.getFrameHeight(0) : bodyFont.getHeight();
			int tx = side == 0 ? x + w + 2 : x - 2 - bodyFont.stringWidth(label);
			bodyFont.drawString(g, label, tx, y + (h - bodyFont.getHeight()) / 2, GameCore.clip);
		}
	}

	public final void render(Graphics g) {
		paint(g);
	}
}
