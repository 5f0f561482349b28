/*
 * Colour helpers for drawing. One sets the Graphics colour with full opacity forced on and
 * remembers it. The other mixes two 0xRRGGBB colours channel by channel by a 16.16 fixed-point
 * fraction, where 65536 means the whole way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorUtil {
    /**
     * Holds -1 until setColor runs, then the last colour set, with alpha bits included.
     */
    private static int lastColor = -1;

    static {
        final int[] values = { 3, 3 };
    }

    public static final void setColor(final Graphics graphics, final int rgb) {
        // The alpha byte is ORed in, so the stored and applied colour is opaque whatever the
        // caller passes.
        ColorUtil.lastColor = 0xFF000000 | rgb;
        graphics.setColor(ColorUtil.lastColor);
    }

    // blends from one colour to another by a 16.16 fixed-point amount, channel by channel
    public static final int blendColor(final int amount, final int from, final int to) {
        // Each channel difference may be negative. It is promoted to 16.16, multiplied by amount
        // through a long product shifted back by 16, and its integer part is added to the from
        // channel. Example: amount 32768 (one half), from 0x00FF00, to 0xFFFF00 gives red
        // 255*32768>>16 = 127, so the result is 0x7FFF00.
        final int deltaRed = (to >> 16 & 0xFF) - (from >> 16 & 0xFF);
        final int deltaGreen = (to >> 8 & 0xFF) - (from >> 8 & 0xFF);
        final int deltaBlue = (to & 0xFF) - (from & 0xFF);
        final int fixedRed = deltaRed < 0 ? -(-deltaRed << 16) : deltaRed << 16;
        final int scaledRed = ((fixedRed ^ amount) & 0x8000000) != 0 ? -(int)((long)-fixedRed * amount >> 16) : (int)((long)fixedRed * amount >> 16);
        final int fixedGreen = deltaGreen < 0 ? -(-deltaGreen << 16) : deltaGreen << 16;
        final int scaledGreen = ((fixedGreen ^ amount) & 0x8000000) != 0 ? -(int)((long)-fixedGreen * amount >> 16) : (int)((long)fixedGreen * amount >> 16);
        final int fixedBlue = deltaBlue < 0 ? -(-deltaBlue << 16) : deltaBlue << 16;
        final int scaledBlue = ((fixedBlue ^ amount) & 0x8000000) != 0 ? -(int)((long)-fixedBlue * amount >> 16) : (int)((long)fixedBlue * amount >> 16);
        // Each channel is masked to 8 bits, so an amount outside 0..65536 wraps rather than
        // clamps. Amount 0 returns from's RGB and 65536 returns to's.
        return ((scaledRed < 0 ? -(-scaledRed >> 16) : scaledRed >> 16) + (from >> 16 & 0xFF) & 0xFF) << 16
                | ((scaledGreen < 0 ? -(-scaledGreen >> 16) : scaledGreen >> 16) + (from >> 8 & 0xFF) & 0xFF) << 8
                | (scaledBlue < 0 ? -(-scaledBlue >> 16) : scaledBlue >> 16) + (from & 0xFF) & 0xFF;
    }
}
