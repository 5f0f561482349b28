package com.dorbeno.j2me;

import unnamed.*;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable screen elements with a bounding rectangle.
 */
public abstract class MapWidget {
	public Rect bounds;

	/**
	 * Bounds start at full screen size until layout or the parent sets them.
	 */
	public MapWidget() {
		bounds = new Rect(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
	}

	public void layout() {
	}
	

	public abstract void paint(Graphics g);
}
