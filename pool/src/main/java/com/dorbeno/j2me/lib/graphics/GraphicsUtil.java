/*
 * Static drawing helpers that work on a MIDP Graphics and on the Nokia DirectGraphics extension.
 * setArgbColor stores the colour that fillTriangle later reads, so it must be called first.
 * fillStripes narrows the clip and sets ClipState.clipDirty, and drawCross and fillTriangle widen
 * the clip again before they draw. blendColor is pure arithmetic on packed RGB values.
 */
package com.dorbeno.j2me.lib.graphics;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil {

    /**
     * Holds -1 until setArgbColor stores a colour.
     */
    private static int currentColor = -1;

    public static final void drawCross(Graphics g, int x, int y) {
        // Undoes a clip left narrowed by fillStripes so the cross isn't cut off.
        if (ClipState.clipDirty) {
            g.setClip(0, 0, GameCanvas.screenWidth << 1, GameCanvas.screenHeight << 1);
            ClipState.clipDirty = false;
        }
        g.drawLine(x - 1, y, x + 1, y);
        g.drawLine(x, y - 1, x, y + 1);
    }

    public static void setArgbColor(Graphics g, int argb) {
        // Forces full alpha. currentColor is reused by fillTriangle, which takes an ARGB colour.
        currentColor = argb | 0xFF000000;
        g.setColor(currentColor);
    }

    public static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        if (ClipState.clipDirty) {
            g.setClip(0, 0, GameCanvas.screenWidth << 1, GameCanvas.screenHeight << 1);
            ClipState.clipDirty = false;
        }
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillTriangle(x1, y1, x2, y2, x3, y3, currentColor);
    }

    public static final void fillStripes(Graphics g, int color, int x, int y, int w, int h) {
        // Lines run diagonally every two pixels and overshoot the area, so the clip trims them at
        // its edges.
        g.setClip(x, y, w, h);
        ClipState.clipDirty = true;
        g.setColor(color);

        for (int i = 0; i < w; i += 2) {
            g.drawLine(x + i, y, x + i + w, y + w);
        }

        for (int i = 0; i < h; i += 2) {
            g.drawLine(x, y + i, x + h, y + i + h);
        }
    }

    // Moves each channel from srcColor toward dstColor by the 16.16 fraction amount.
    public static final int blendColor(int amount, int srcColor, int dstColor) {
        int r, g, b;
        int srcR = srcColor >> 16 & 0xFF;
        int srcG = srcColor >> 8 & 0xFF;
        int srcB = srcColor & 0xFF;
        int dstR = dstColor >> 16 & 0xFF;
        int dstG = dstColor >> 8 & 0xFF;
        int dstB = dstColor & 0xFF;

        int r_diff = dstR - srcR;
        int g_diff = dstG - srcG;
        int b_diff = dstB - srcB;

        // With amount 32768 (0.5), src red 200 and dst red 0, the diff -200 scales to -100 and
        // adds to 200, giving 100.
        r = r_diff < 0 ? -(-r_diff << 16) : r_diff << 16;
        r = com.dorbeno.j2me.lib.sys.MathUtil.mul(r, amount);
        r = r < 0 ? -(-r >> 16) : r >> 16;
        r += srcR;
        r &= 0xFF;

        g = g_diff < 0 ? -(-g_diff << 16) : g_diff << 16;
        g = com.dorbeno.j2me.lib.sys.MathUtil.mul(g, amount);
        g = g < 0 ? -(-g >> 16) : g >> 16;
        g += srcG;
        g &= 0xFF;

        b = b_diff < 0 ? -(-b_diff << 16) : b_diff << 16;
        b = com.dorbeno.j2me.lib.sys.MathUtil.mul(b, amount);
        b = b < 0 ? -(-b >> 16) : b >> 16;
        b += srcB;
        b &= 0xFF;

        // Each channel is masked to 0..255, and the result has no alpha bits.
        return r << 16 | g << 8 | b;
    }
}
