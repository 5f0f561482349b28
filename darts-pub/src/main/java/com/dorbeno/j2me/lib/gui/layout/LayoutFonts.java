package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu manager: a canvas that shows one panel at a time from a stack, and holds the fonts
 * the menus and the game draw with. Moving between panels runs in steps (startTransition):
 * 0 the new panel comes in, 1 idle (keys go to the panel), 2 leaving for a pushed panel,
 * 3 leaving back to the previous one. Event 1 (from a timer, scheduleTransitionEnd) ends the
 * step; event 2 cancels a slide. A message panel (showMessage) answers fire and back with the
 * events given to it.
 */
public abstract class LayoutFonts extends ScaledCanvas implements ControlListener {
	public static LayoutFonts instance;
	public static InputState currentPanel;
	public static InputState nextPanel;
	public Vector panelStack = new Vector();
	public Image background = null;
	public int backgroundColor = -1;
	/** bit 1 back, bit 2 select, bit 4 any key goes back, bit 8 ok */
	public int softKeyFlags = 0;
	public int softKeyStyle = 1;
	public static short softKeyBarHeight = 16;
	public static Font smallFont;
	public static Font highlightFont;
	public static Font mediumFont;
	public static Sprite buttonIcon;
	public static ScrollingTextPage messageBox = new ScrollingTextPage();
	public static int messageOkEvent = 1;
	public static int messageCancelEvent = 2;
	public static int transitionState = 0;
	public static boolean inTransition = false;
	public static Image transitionImage;
	public static MenuItem transitionPanel = new MenuItem(false);
	public static Rect transitionRect = new Rect(0, 0, screenWidth, screenHeight);
	public static int transitionOffsetX = 0;
	public static int transitionOffsetY = 0;
	private static Vector tweens = new Vector();
	private static Vector timers = new Vector();
	private static Rect textRect = new Rect(0, 0, 0, 0);

	public LayoutFonts() {
		super(true);
		instance = this;
	}

	/** Called as a panel is shown, before it loads. */
	public abstract void onPanelShown(InputState panel);

	public final void loadBackground(String path) {
		background = SpriteSheet.loadImage(path);
		if (background != null)
			repaint();
	}

	public final void setRootPanel(InputState panel) {
		panelStack.setSize(0);
		showPanel(panel, false);
		startTransition(0);
	}

	/** Opens a panel: at once, or (push) after the leaving step. */
	public final void showPanel(InputState panel, boolean push) {
		nextPanel = panel;
		if (push)
			startTransition(2);
		else
			openNext();
	}

	public final void forwardEvent(InputState panel, boolean push) {
		showPanel(panel, push);
	}

	/** Goes back a panel: after the leaving step (animated) or at once. */
	public final void goBack(boolean animated) {
		if (animated)
			startTransition(3);
		else
			closeCurrent();
	}

	private boolean closeCurrent() {
		clearKeyState();
		if (currentPanel != null) {
			currentPanel.unload();
			panelStack.removeElement(currentPanel);
			if (panelStack.size() > 0) {
				currentPanel = (InputState) panelStack.elementAt(panelStack.size() - 1);
				onPanelShown(currentPanel);
				currentPanel.load();
			} else {
				currentPanel = null;
			}
		}
		return currentPanel != null;
	}

	private void openNext() {
		if (currentPanel != null)
			currentPanel.unload();
		currentPanel = nextPanel;
		panelStack.addElement(nextPanel);
		if (currentPanel.listener == null)
			currentPanel.listener = this;
		softKeyFlags = 0;
		onPanelShown(nextPanel);
		clearKeyState();
		currentPanel.load();
	}

	/**
	 * Shows a message; fire sends okEvent and back sends cancelEvent (-1: no back). Exclusive
	 * replaces the panel, otherwise the message is pushed over it.
	 */
	public final void showMessage(String text, int okEvent, int cancelEvent, boolean exclusive) {
		messageOkEvent = okEvent;
		messageCancelEvent = cancelEvent;
		messageBox.clear();
		messageBox = new ScrollingTextPage();
		messageBox.align = 1;
		messageBox.bounds.y = 0;
		messageBox.bounds.height = (short) (screenHeight - softKeyBarHeight);
		messageBox.addText(mediumFont, text);
		showPanel(messageBox, !exclusive);
	}

	/** Handles an event: 1 ends the running step, 2 cancels a slide; the program adds its own. */
	public void onEvent(int event) {
		switch (event) {
		case 2:
			inTransition = false;
			startTransition(0);
			break;
		case 1:
			switch (transitionState) {
			case 0:
				startTransition(1);
				break;
			case 2:
				instance.openNext();
				startTransition(0);
				break;
			case 3:
				instance.closeCurrent();
				startTransition(0);
				break;
			}
			break;
		}
	}

	public void startTransition(int state) {
		if (transitionState == 0 && (state == 2 || state == 3)) {
			tweens.removeAllElements();
			for (int i = 0; i < timers.size(); ++i) {
				if (((int[]) timers.elementAt(i))[0] < 2)
					timers.removeElementAt(i--);
			}
		}
		transitionState = state;
	}

	/** Sends event after delay milliseconds. */
	public static final void scheduleTransitionEnd(int event, int delay) {
		timers.addElement(new int[] { event, delay });
	}

	/**
	 * Slides an item off the screen (direction bits 1 left, 2 right, 4 up, 8 down) or, with bit
	 * 16, in from there to where it stands, after delay, over duration milliseconds.
	 */
	public static final void animateItem(MenuItem item, int direction, int delay, int duration, int offset) {
		int dx = 0, dy = 0;
		if ((direction & 1) != 0)
			dx = -(item.bounds.x + item.bounds.width + 16 + offset);
		if ((direction & 2) != 0)
			dx = screenWidth - item.bounds.x + 16 + offset;
		if ((direction & 4) != 0)
			dy = -(item.bounds.y + item.bounds.height + 16);
		if ((direction & 8) != 0)
			dy = screenHeight - item.bounds.y + 16;
		if ((direction & 16) != 0) {
			item.bounds.x += dx;
			item.bounds.y += dy;
			dx = -dx;
			dy = -dy;
		}
		// tween: start time, delay, duration, start x, start y, dx, dy
		tweens.addElement(new Object[] { item, new long[] { System.currentTimeMillis(), delay, duration,
				item.bounds.x, item.bounds.y, dx, dy } });
	}

	private static void runTweens() {
		for (int i = 0; i < tweens.size(); ++i) {
			Object[] t = (Object[]) tweens.elementAt(i);
			MenuItem item = (MenuItem) t[0];
			long[] v = (long[]) t[1];
			int elapsed = (int) (System.currentTimeMillis() - v[0] - v[1]);
			if (elapsed > v[2]) {
				tweens.removeElementAt(i--);
				item.bounds.x = (short) (v[3] + v[5]);
				item.bounds.y = (short) (v[4] + v[6]);
			} else if (elapsed > 0) {
				// eased progress: 1 - cos of a quarter turn, in 1/65536
				int eased = 65536 - (int) (65536 * Math.cos(Math.PI / 2 * elapsed / v[2]));
				item.bounds.x = (short) (v[3] + (eased * v[5] >> 16));
				item.bounds.y = (short) (v[4] + (eased * v[6] >> 16));
			}
		}
	}

	private static void runTimers() {
		for (int i = 0; i < timers.size(); ++i) {
			int[] timer = (int[]) timers.elementAt(i);
			timer[1] -= Application.frameTime;
			if (timer[1] <= 0) {
				timers.removeElementAt(i--);
				instance.onEvent(timer[0]);
			}
		}
	}

	/**
	 * One frame of the menus: timers and item slides run; then, when idle, the message panel
	 * answers fire/back, back (bit 1 of softKeyFlags) leaves a panel, and the panel reads its keys.
	 */
	public void update() {
		runTimers();
		runTweens();
		if (inTransition)
			return;
		if (currentPanel == messageBox) {
			if (transitionState == 1) {
				if (isKeyPressed(32768)) {
					goBack(true);
					onEvent(messageOkEvent);
					return;
				}
				if (isKeyPressed(65536) && messageCancelEvent != -1) {
					goBack(true);
					onEvent(messageCancelEvent);
					return;
				}
			}
		} else {
			if (transitionState == 1 && (softKeyFlags & 1) != 0 && isKeyPressed(65536)) {
				goBack(true);
				return;
			}
			if (currentPanel != null && transitionState == 1)
				currentPanel.update();
		}
	}

	/**
	 * A soft-key label on the bar: side 0 left, 1 right; the text scrolls by scroll (16.16 of its
	 * width) and frame is the button icon drawn beside it.
	 */
	public final void drawSoftKey(Graphics g, int side, String text, int top, int areaHeight, int scroll, int frame) {
		int textY = Math.min(top + (areaHeight - smallFont.getHeight()) / 2, screenHeight - smallFont.getHeight());
		int iconY = Math.min(top + (areaHeight - buttonIcon.getHeight2(frame)) / 2, screenHeight - buttonIcon.getHeight2(frame));
		int margin = buttonIcon.getWidth2(0) + toScreenX(4);
		textRect.width = smallFont.stringWidth(text);
		textRect.height = smallFont.getHeight();
		textRect.y = (short) textY;
		int scrollOffset = textRect.width * scroll < 0 ? -(-(textRect.width * scroll) >> 16) : textRect.width * scroll >> 16;
		short iconWidth = buttonIcon.getWidth2(frame);
		if (side == 0) {
			textRect.x = (short) margin;
			smallFont.drawString(g, text, margin - scrollOffset, textY, textRect);
			buttonIcon.draw(g, frame, (margin - iconWidth) / 2, iconY);
			return;
		}
		textRect.x = (short) (screenWidth - textRect.width - margin);
		smallFont.drawString(g, text, screenWidth - textRect.width - margin + scrollOffset, textY, textRect);
		buttonIcon.draw(g, frame, screenWidth - margin + (margin - iconWidth) / 2, iconY);
	}

	/** Draws the background (colour, image) and the current panel. */
	public void renderFrame(Graphics g) {
		if (currentPanel == null || background == null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (background != null)
			g.drawImage(background, (screenWidth - background.getWidth()) / 2, (screenHeight - background.getHeight()) / 2,
					Graphics.TOP | Graphics.LEFT);
		if (currentPanel != null)
			currentPanel.paint(g);
	}
}
