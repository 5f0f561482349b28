package com.dorbeno.j2me.lib.canvas;

/**
 * A rectangle (x, y, width, height), written from its callers (GameCore clip, OpponentSelectScreen
 * label box, MatchScreen bar and panel bounds).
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

	/** out becomes the unit vector (16.16) along v. */
	public static void setDirection(int[] out, int[] v) {
		double x = v[0], y = v[1], z = v[2];
		double len = Math.sqrt(x * x + y * y + z * z);
		if (len == 0) return;
		out[0] = (int) (x / len * 65536);
		out[1] = (int) (y / len * 65536);
		out[2] = (int) (z / len * 65536);
	}
}
