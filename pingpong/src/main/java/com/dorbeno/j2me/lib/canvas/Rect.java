package com.dorbeno.j2me.lib.canvas;

/**
 * A rectangle (x, y, width, height), written from its callers (GameCore clip, OpponentSelectScreen
 * label box).
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
