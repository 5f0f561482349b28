package com.dorbeno.j2me.lib.sys;

/**
 * Written from its callers: 16.16 fixed-point arithmetic, angles where 256.0 is a full turn (so
 * 64 << 16 is a quarter turn), and bit-mask helpers. Same conventions as the studio library's
 * FixedPoint (sinLut, asinLut, sqrt_bits, getNextSetBit, getPrevSetBit, getBitCount).
 */
public class MathUtil {

	public static final int mul(int a, int b) {
		return (int)((long)a * b >> 16);
	}

	public static final int div(int a, int b) {
		return (int)(((long)a << 16) / b);
	}

	public static final int abs(int a) {
		return a < 0 ? -a : a;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final short max(short a, short b) {
		return a > b ? a : b;
	}

	public static final short maxShort(short a, short b) {
		return a > b ? a : b;
	}

	public static final int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static final int sin(int angle) {
		return (int)Math.floor(Math.sin(angle * (Math.PI / (128 << 16))) * 65536 + 0.5);
	}

	/** Returns the angle of a 16.16 sine, between -64 << 16 and 64 << 16. */
	public static final int asin(int s) {
		double v = s / 65536.0;
		v = v < -1 ? -1 : (v > 1 ? 1 : v);
		return (int)(Math.asin(v) * ((128 << 16) / Math.PI));
	}

	public static final int sqrt(int a) {
		return sqrtLong(a);
	}

	public static final int sqrtLong(long a) {
		return a <= 0 ? 0 : (int)Math.sqrt(a * 65536.0);
	}

	/** Smoothstep of a progress where 1 << 22 is 1.0, returned in 16.16. */
	public static final int ease(int t) {
		t = t < 0 ? 0 : (t > (1 << 22) ? 1 << 16 : t >> 6);
		return mul(mul(t, t), (3 << 16) - (t << 1));
	}

	public static final int parseFixed(String s) {
		long left = 0;
		int right = 0;
		boolean neg = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '.') {
				right = 1;
			} else if (c == '-') {
				neg = true;
			} else if (c >= '0' && c <= '9') {
				left = left * 10 + (c - '0');
				right *= 10;
			}
		}
		if (right <= 1) {
			right = 1;
		}
		int v = (int)((left << 16) / right);
		return neg ? -v : v;
	}

	/** The lowest set bit above start, or -1; a start of -1 searches from bit 0. */
	public static final int nextSetBit(int mask, int start) {
		for (int i = start + 1; i < 32; i++) {
			if ((mask & (1 << i)) != 0) {
				return i;
			}
		}
		return -1;
	}

	/** The highest set bit below start, or -1; a start of -1 searches from bit 31. */
	public static final int prevBit(int mask, int start) {
		for (int i = (start == -1 ? 32 : start) - 1; i >= 0; i--) {
			if ((mask & (1 << i)) != 0) {
				return i;
			}
		}
		return -1;
	}

	public static final int bitCount(int mask) {
		int n = 0;
		for (; mask != 0; mask &= mask - 1) {
			n++;
		}
		return n;
	}
}
