package com.dorbeno.j2me.lib.display;

/**
 * 16.16 vector helpers, written from their callers (GameLogic).
 */
public final class Bounds {
	/** Length of a 3-vector. */
	public static int length(int[] v) {
		double x = v[0], y = v[1], z = v.length > 2 ? v[2] : 0;
		return (int) Math.sqrt(x * x + y * y + z * z);
	}

	/** out = v / |v|; returns |v| (0 leaves out unchanged). */
	public static int normalize(int[] out, int[] v) {
		int len = length(v);
		if (len == 0) return 0;
		for (int i = 0; i < out.length && i < v.length; i++) out[i] = (int) (((long) v[i] << 16) / len);
		return len;
	}
}
