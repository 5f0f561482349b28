package com.dorbeno.j2me.lib.util;

/**
 * A seeded pseudo-random source, written from its caller (GameLogic).
 */
public final class Rng {
	private long state = 1;

	public final void seed(int seed) {
		state = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	public final int nextInt() {
		state = (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int) (state >>> 16);
	}
}
