package com.dorbeno.j2me.lib.gfx;

/**
 * A screen rectangle: left, top, width and height in screen pixels. Clip regions, layout areas
 * and the text box of Font.drawString use it.
 */
public final class Rect {
	public short x;
	public short y;
	public short width;
	public short height;

	public Rect(int x, int y, int width, int height) {
		this.x = (short) x;
		this.y = (short) y;
		this.width = (short) width;
		this.height = (short) height;
	}
}
