package com.dorbeno.j2me.lib.ui.menu;

import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.canvas.Rect;

import javax.microedition.lcdui.Graphics;

/**
 * One page a MenuCore shows (a menu, a text, a picker), written from its callers: MenuCore calls
 * enter when the page becomes current, exit when it leaves, tick once a frame, paint to draw and
 * handleKey with the key bits just pressed.
 */
public abstract class Screen {
	public Bounds bounds = new Bounds();
	/** The clip text is drawn in. */
	public Rect textAnchor = GameCore.clip;
	/** Told when an item of this page is chosen. */
	public MenuListener listener;

	public Screen() {
		bounds.right = (short) GameCore.screenWidth;
		bounds.bottom = (short) GameCore.screenHeight;
	}

	public void enter() {
	}

	public void exit() {
	}

	public void tick() {
	}

	public void unload() {
	}

	public void layout() {
	}

	public abstract void paint(Graphics g);

	public boolean handleKey(int keys, int key) {
		return false;
	}
}
