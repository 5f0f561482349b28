package com.dorbeno.j2me;

public final class ColorBlend {
	/** Blends hexadecimal color <code>c1</code> to <code>c2</code> by factor
	 * <code>f</code>, a fixed point multiplier where (0x10000)_16 represents 
	 * a factor of 1.0 (remember that the radix point is between the fourth 
	 * and fifth least significant hexits). */
	public static final int blendColor(int f, int c1, int c2) {
		int x, y, z;
		// Each channel difference lies in -255..255 and is made 16.16 fixed point; negatives are
		// shifted as magnitudes to keep the sign.
		z = (c2 >> 16 & 0xff) - (c1 >> 16 & 0xff);
		y = (c2 >> 8 & 0xff) - (c1 >> 8 & 0xff);
		x = (c2 & 0xff) - (c1 & 0xff);
		if (z < 0)
			z = -(-z << 16);
		else
			z <<= 16;
		if (y < 0)
			y = -(-y << 16);
		else
			y <<= 16;
		if (x < 0)
			x = -(-x << 16);
		else
			x <<= 16;
		// Bit 27 is the only sign test here, so this path assumes factors and values below 2^27;
		// multiplying magnitudes rounds toward zero.
		if (((z ^ f) & 134217728) != 0) {
			z = -(int) ((long) -z * f >> 16);
		} else {
			z = (int) ((long) z * f >> 16);
		}
		if (((y ^ f) & 134217728) != 0) {
			y = -(int) ((long) -y * f >> 16);
		} else {
			y = (int) ((long) y * f >> 16);
		}
		if (((x ^ f) & 134217728) != 0) {
			x = -(int) ((long) -x * f >> 16);
		} else {
			x = (int) ((long) x * f >> 16);
		}
		if (z < 0)
			z = -(-z >> 16);
		else
			z >>= 16;
		if (y < 0)
			y = -(-y >> 16);
		else
			y >>= 16;
		if (x < 0)
			x = -(-x >> 16);
		else
			x >>= 16;
		// Adds the c1 channel back, e.g. f=0x8000 with red 0 to 255 gives 127; the final masks
		// keep each channel in a byte and drop alpha.
		z += (c1 >> 16) & 0xff;
		y += (c1 >> 8) & 0xff;
		x += (c1 & 0xff);
		z &= 0xff;
		y &= 0xff;
		x &= 0xff;
		return z << 16 | y << 8 | x;
	}

}
