/*
 * Sets Graphics colors with the alpha byte forced on, and mixes two packed RGB colors channel by
 * channel, moving each of red, green and blue from from toward to by the fraction blend.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// ---------------------------------------------------------------------------
// ColorUtil - Graphics setColor and color blending
// ---------------------------------------------------------------------------
public final class ColorUtil {

    private static int currentColor = 0xffffffff;

    static {
        final int[] table = { 3, 3 };
    }

    // sets the color with full alpha
    public static final void setColor(final Graphics g, final int color) {
        // ORing in 0xff000000 overrides any top byte, so 0x7f123456 becomes 0xff123456.
        currentColor = 0xff000000 | color;
        g.setColor(currentColor);
    }

    // blends two RGB colors by a 16.16 fixed-point fraction
    public static final int blendColor(int blend, final int from, int to) {
        final int fromRed   = from >> 16 & 0xff;
        final int fromGreen = from >> 8  & 0xff;
        final int fromBlue  = from       & 0xff;
        int v = (to >> 16 & 0xff) - fromRed;
        int fixedData2; if(v < 0) fixedData2 = -(-v << 16); else fixedData2 = v << 16;
        // Taking mulSigned as a 16.16 product, blend 32768 (one half) with red going from 40 to
        // 200 gives a step of 80 and red 120; negatives are shifted by magnitude, so they truncate
        // toward zero.
        int r; if((r = FixedMath.mulSigned(fixedData2, blend)) < 0) r = -(-r >> 16); else r >>= 16;
        int red = (r + fromRed) & 0xff;
        v = (to >> 8 & 0xff) - fromGreen;
        int fixedData;
        if(v < 0) fixedData = -(-v << 16); else fixedData = v << 16;
        int g2; if((g2 = FixedMath.mulSigned(fixedData, blend)) < 0) g2 = -(-g2 >> 16); else g2 >>= 16;
        int green = (g2 + fromGreen) & 0xff;
        v = (to & 0xff) - fromBlue;
        if(v < 0) v = -(-v << 16); else v <<= 16;
        int b; if((b = FixedMath.mulSigned(v, blend)) < 0) b = -(-b >> 16); else b >>= 16;
        int blue = (b + fromBlue) & 0xff;
        return red << 16 | green << 8 | blue;
    }
}
