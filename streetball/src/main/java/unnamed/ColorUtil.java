/*
 * Color helpers over Graphics: setColor forces full alpha and keeps the value in currentColor, and
 * blendColor interpolates each RGB channel separately in 16.16 fixed point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorUtil
{
	private static int currentColor;

	static
	{
		currentColor = -1;
		
		int[] dim = {3, 3};
	}
	
	/**
	 * Sets a color with full opacity
	 */
	public static void setColor(Graphics g, int rgb)
	{
		// Any alpha bits in rgb are overridden by full opacity.
		currentColor = 0xff000000 | rgb;
		g.setColor(currentColor);
	}
	
	/**
	 * Interpolates between two colors (t is a 16.16 fixed-point fraction)
	 */
	public static final int blendColor(int t, int startColor, int endColor)
	{
		int dR = (endColor >> 16 & 0xFF) - (startColor >> 16 & 0xFF);
		int dG = (endColor >> 8 & 0xFF) - (startColor >> 8 & 0xFF);
		int dB = (endColor & 0xFF) - (startColor & 0xFF);
		// The magnitude is shifted and the sign put back, so no negative value is shifted; e.g. dR
		// -100 with t one half (0x8000) gives -50.
		int scaledR = FixedMath.mul(dR < 0 ? -(-dR << 16) : dR << 16, t);
		int scaledG = FixedMath.mul(dG < 0 ? -(-dG << 16) : dG << 16, t);
		int scaledB = FixedMath.mul(dB < 0 ? -(-dB << 16) : dB << 16, t);
		// Each channel adds its scaled delta to the start channel and masks to 8 bits; the result
		// carries no alpha.
		return ((scaledR < 0 ? -(-scaledR >> 16) : scaledR >> 16) + (startColor >> 16 & 0xFF) & 0xFF) << 16 | ((scaledG < 0 ? -(-scaledG >> 16) : scaledG >> 16) + (startColor >> 8 & 0xFF) & 0xFF) << 8 | ((scaledB < 0 ? -(-scaledB >> 16) : scaledB >> 16) + (startColor & 0xFF) & 0xFF);
	}
}
