/*
 * Small drawing helpers over a MIDP Graphics: an opaque colour setter, a diagonal hatch fill, and
 * a linear blend between two RGB colours. The hatch fill changes the clip and flags
 * FrameSet.clipDirty so that later overlays can restore it.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

public final class Painter {

    /**
     * Last colour set through setSolidColor.
     */
    private static int currentColor = 0xFFFFFFFF;

    public static final void setSolidColor(Graphics g, int color) {

        // Forces the top byte to 0xFF; Graphics.setColor ignores that byte.
        currentColor = 0xFF000000 | color;
        g.setColor(currentColor);
    }

    public static final void drawHatch(Graphics g,
            int color, int x, int y, int w, int h) {

        // The clip confines the diagonal lines, which are drawn longer than the region and overrun
        // its edges.
        g.setClip(x, y, w, h);
        FrameSet.clipDirty = true;
        g.setColor(color);

        // line settings
        int lineOffset = 2;
        int startX = 0;
        int startY = 0;

        // 1 if odd, 0 if even
        if (FixedPoint.floor(x) % 2 != 0)
            startX = 1;

        if (FixedPoint.floor(y) % 2 != 0)
            startY = 1;

        for (int offset = 0; offset < w; offset += lineOffset) {
            g.drawLine((x + offset) - startX, y - startY,
                    (x + offset + w) - startX, (y - startY) + w);
        }

        for (int offset = 0; offset < h; offset += lineOffset) {
            g.drawLine(x - startX, (y - startY) + offset,
                    (x - startX) + h, (y - startY) + offset + h);
        }
    }

    /**
     * percentage is a 16.16 fraction, so 32768 blends halfway: a red channel going from 0 to 255
     * gives 127 after truncation toward zero. The result carries only the RGB bytes, with no
     * alpha.
     */
    public static final int blendColor(int percentage, int startColor, int endColor) {

        int r0 = (endColor >> 16 & 0xFF) - (startColor >> 16 & 0xFF);
        int g0 = (endColor >> 8 & 0xFF) - (startColor >> 8 & 0xFF);
        int b0 = (endColor & 0xFF) - (startColor & 0xFF);
        // channel differences are scaled in 16.16 fixed point
        r0 = FixedPoint.multiply(r0 < 0 ? -(-r0 << 16) : r0 << 16, percentage);
        r0 = ((r0 < 0 ? -(-r0 >> 16) : r0 >> 16) + (startColor >> 16 & 0xFF)) & 0xFF;
        g0 = FixedPoint.multiply(g0 < 0 ? -(-g0 << 16) : g0 << 16, percentage);
        g0 = ((g0 < 0 ? -(-g0 >> 16) : g0 >> 16) + (startColor >> 8 & 0xFF)) & 0xFF;
        b0 = FixedPoint.multiply(b0 < 0 ? -(-b0 << 16) : b0 << 16, percentage);
        b0 = ((b0 < 0 ? -(-b0 >> 16) : b0 >> 16) + (startColor & 0xFF)) & 0xFF;

        return r0 << 16 | g0 << 8 | b0;
    }
}
