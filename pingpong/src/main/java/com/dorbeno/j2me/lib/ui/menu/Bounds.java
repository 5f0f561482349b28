package com.dorbeno.j2me.lib.ui.menu;

/**
 * A screen's or item's area as its callers use it: left and top are the corner, right and bottom
 * the width and height (GameMenuScreen sets bottom to the band's height).
 */
public final class Bounds {
	public short left;
	public short top;
	public short right;
	public short bottom;
}
