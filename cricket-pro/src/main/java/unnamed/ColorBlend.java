/*
 * Blends two packed RGB colours one channel at a time: it scales each channel's signed difference
 * by factor through FixedMath.multiplySigned and adds the result to the first colour's channel.
 * The returned value carries only the low 24 bits, so alpha is always zero.
 */
package unnamed;

public final class ColorBlend {
	static {
		int[] defaults = {3, 3};
	}

	public static final int blendColor(final int factor, final int color1,
			final int color2) {
		final int rDiff = ((color2 >> 16) & 0xFF) - ((color1 >> 16) & 0xFF);
		final int gDiff = ((color2 >> 8) & 0xFF) - ((color1 >> 8) & 0xFF);
		final int bDiff = (color2 & 0xFF) - (color1 & 0xFF);
		// The difference is shifted into the upper 16 bits by its magnitude, and the product is
		// shifted back the same way, so negative differences round toward zero just as positive
		// ones do.
		int t = FixedMath.multiplySigned(
                (rDiff < 0 ? -(-rDiff << 16) : (rDiff << 16)), factor);
		final int blendR = t < 0 ? -(-t >> 16) : (t >> 16);
		t = FixedMath.multiplySigned(
                (gDiff < 0 ? -(-gDiff << 16) : (gDiff << 16)), factor);
		final int blendG = t < 0 ? -(-t >> 16) : (t >> 16);
		t = FixedMath.multiplySigned(
                (bDiff < 0 ? -(-bDiff << 16) : (bDiff << 16)), factor);
		final int blendB = t < 0 ? -(-t >> 16) : (t >> 16);
		// Each sum is masked to 8 bits, so a result outside 0..255 wraps instead of carrying into
		// the next channel. For example, red 0x10 plus a scaled difference of 16 gives 0x20.
		final int r = (((((color1 >> 16) & 0xFF) + blendR) & 0xFF) << 16);
		final int g = (((((color1 >> 8) & 0xFF) + blendG) & 0xFF) << 8);
		final int b = (((((color1) & 0xFF) + blendB) & 0xFF));
		return r | g | b;
	}
}
