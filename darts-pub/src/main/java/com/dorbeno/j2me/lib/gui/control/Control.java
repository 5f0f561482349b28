package com.dorbeno.j2me.lib.gui.control;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every menu element: a rectangle on the screen that can update and paint itself.
 * The bounds start as the whole screen at the time the control is made.
 */
public class Control {
	public Rect bounds = new Rect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);

	public void update() {
	}

	public void paint(Graphics g) {
	}
}
