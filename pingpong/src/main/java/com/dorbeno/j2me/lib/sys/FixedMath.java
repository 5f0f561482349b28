package com.dorbeno.j2me.lib.sys;

/**
 * 16.16 fixed-point arithmetic, written from its callers (039 GameCore, RenderUtil, GameMenuScreen;
 * 023 GameLogic, MatchScreen). Angles are 16.16 with a full turn of 256.0 (16777216).
 */
public final class FixedMath {
	public static final int ONE = 65536;
	private static int[] sinTable;

	/** Builds the sine table (one entry per 1/1024 turn). */
	public static void init() {
		if (sinTable != null) return;
		sinTable = new int[1025];
		for (int i = 0; i <= 1024; i++) {
			sinTable[i] = (int) (Math.sin(i * Math.PI * 2 / 1024) * ONE);
		}
	}

	public static int multiply(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	public static int divide(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	public static int toInt(int a) {
		return a >> 16;
	}

	/** Length of (x, y), in the units given. */
	public static int distance(int x, int y) {
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	public static int sqrt(int a) {
		if (a <= 0) return 0;
		return (int) (Math.sqrt(a / 65536.0) * ONE);
	}

	/** The blend of min and max by v (16.16): min at v = 0, max at v = 1.0. */
	public static int clamp(int v, int min, int max) {
		return min + multiply(max - min, v);
	}

	/** "15.25" gives 15.25 in 16.16. */
	public static int parseFixed(String s) {
		return (int) Math.floor(Double.parseDouble(s) * ONE + 0.5);
	}

	public static int sin(int angle) {
		init();
		int i = (angle >> 14) & 1023;
		return sinTable[i];
	}

	/** The angle (full turn 256.0) whose sine is v. */
	public static int asin(int v) {
		double d = v / 65536.0;
		if (d > 1) d = 1;
		if (d < -1) d = -1;
		return (int) (Math.asin(d) / (Math.PI * 2) * 16777216.0);
	}

	/** a at t = 0 to b at t = 1.0, t clamped to 0..1.0. */
	public static int lerp(int t, int a, int b) {
		if (t < 0) t = 0;
		if (t > ONE) t = ONE;
		return a + multiply(b - a, t);
	}
}
