/*
 * Static color helpers: one sets a Graphics to opaque black and records that color in a shared
 * field. The other blends two packed RGB colors channel by channel, using a 16.16 fixed-point
 * fraction t.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBlend {
	private static int fillColor = -1;

	public ColorBlend() {
	}

	public static void setBlackColor(Graphics g, int bufferIndex) {
		fillColor = 0xff000000;
		g.setColor(fillColor);
	}

	static {
		int suck[] = new int[2];
		suck[0] = 3;
		suck[1] = 3;
	}

	// 按 16.16 定点比例 t 在颜色 a 与 b 之间逐通道插值
	public static final int blendColors(int t, int a, int b) {
		// Each difference lies in -255..255. Bits above 23 of a and b are never read, so the
		// result's top byte is always zero.
		int deltaA = ((b >> 16) & 0xFF) - ((a >> 16) & 0xFF);
		int deltaR = ((b >> 8) & 0xFF) - ((a >> 8) & 0xFF);
		int deltaG = (b & 0xFF) - (a & 0xFF);

		// Example: t = 0x8000 (one half), a channel 0x20, b channel 0xA0. The delta 128 becomes
		// 128<<16, times t shifted right 16 gives 64<<16, and its integer part 64 plus 0x20 gives
		// 0x60.
		int fpA = deltaA < 0 ? -(-deltaA << 16) : deltaA << 16;
		deltaA = ((fpA ^ t) & 0x8000000) != 0 ? -(int) ((long) -fpA * t >> 16) : (int) ((long) fpA * t >> 16);
		// Negative products are truncated toward zero, and the & 0xFF keeps the sum within one
		// byte.
		int result = (((deltaA >= 0 ? (deltaA >> 16) : -(-deltaA >> 16)) + ((a >> 16) & 0xFF)) & 0xFF) << 16;
		int fpR = deltaR < 0 ? -(-deltaR << 16) : deltaR << 16;
		deltaR = ((fpR ^ t) & 0x8000000) != 0 ? -(int) ((long) -fpR * t >> 16) : (int) ((long) fpR * t >> 16);
		result |= (((deltaR >= 0 ? (deltaR >> 16) : -(-deltaR >> 16)) + ((a >> 8) & 0xFF)) & 0xFF) << 8;
		int fpG = deltaG < 0 ? -(-deltaG << 16) : deltaG << 16;
		deltaG = ((fpG ^ t) & 0x8000000) != 0 ? -(int) ((long) -fpG * t >> 16) : (int) ((long) fpG * t >> 16);
		result |= ((deltaG >= 0 ? (deltaG >> 16) : -(-deltaG >> 16)) + (a & 0xFF)) & 0xFF;

		return result;
	}

}
