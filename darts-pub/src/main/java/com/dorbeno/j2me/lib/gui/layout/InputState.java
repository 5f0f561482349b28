package com.dorbeno.j2me.lib.gui.layout;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.ControlListener;

import javax.microedition.lcdui.Graphics;

/**
 * A panel the menu manager shows: it is loaded when shown, unloaded when left, refreshed to lay
 * itself out, painted, and reads the keys each frame (update). The key tests read ScaledCanvas.
 */
public abstract class InputState extends Control {
	public ControlListener listener;

	public void load() {
	}

	public void unload() {
	}

	public void layout() {
	}

	public void paint(Graphics g) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public static final boolean isDown(int mask) {
		return ScaledCanvas.isKeyHeld(mask);
	}

	public static final boolean isKeyPressed(int mask) {
		return ScaledCanvas.isKeyPressed(mask);
	}

	public static final boolean isReleased(int mask) {
		return ScaledCanvas.isKeyReleased(mask);
	}
}
