/*
 * Pixel helpers used by SceneCanvas: a hatched fill, a 16.16 fixed-point color blend, and a
 * dimmed, mostly gray copy of an image region. toGrayscale reads the region's pixels, computes a
 * weighted gray level for each, moves it back toward the original color through blendColor,
 * darkens it and builds a new opaque image.
 */
package com.dorbeno.j2me.lib.render;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageEffects {
    private static int fillColor = 0xFFFFFFFF;
    /**
     * Luminance weights, each divided by three; toGrayscale sums weight times channel and shifts
     * right by 16 to get the gray level.
     */
    private static int redWeight = FixedPoint.parse("0.30") / 3;
    private static int greenWeight = FixedPoint.parse("0.59") / 3;
    private static int blueWeight = FixedPoint.parse("0.11") / 3;

    // The color argument is ignored; a fixed value is always used
    public static void setFillColor(Graphics g, int color) {
        fillColor = -68;
        g.setColor(fillColor);
    }

    /**
     * Draws black diagonal lines two pixels apart from the top edge and the left edge, clipped to
     * the rectangle, and raises RenderState.clipDirty so SceneCanvas.paint widens the clip again
     * before drawing more.
     */
    public static final void fillHatched(Graphics g, int color, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        RenderState.clipDirty = true;
        g.setColor(0);
        int i;
        for (i = 0; i < width; i += 2) {
            g.drawLine(x + i, y, x + i + width, y + width);
        }

        for (i = 0; i < height; i += 2) {
            g.drawLine(x, y + i, x + height, y + i + height);
        }
    }

    // alpha is a 16.16 fixed-point factor applied to the difference colorB - colorA
    public static final int blendColor(int alpha, int colorA, int colorB) {
        // Each channel moves from colorA toward colorB by alpha times their difference and is
        // masked to eight bits, with no alpha byte: alpha 0x8000 with red 100 in colorA and 200 in
        // colorB gives 100 + 50 = 150.
        int rDiff = ((colorB >> 16) & 0xFF) - ((colorA >> 16) & 0xFF);
        int gDiff = ((colorB >> 8) & 0xFF) - ((colorA >> 8) & 0xFF);
        int bDiff = (colorB & 0xFF) - (colorA & 0xFF);
        rDiff = rDiff < 0 ? -(-rDiff << 16) : rDiff << 16;
        gDiff = gDiff < 0 ? -(-gDiff << 16) : gDiff << 16;
        bDiff = bDiff < 0 ? -(-bDiff << 16) : bDiff << 16;
        int rBlend = ((rDiff ^ alpha) & 0x8000000) != 0 ? -(int) ((long) -rDiff * alpha >> 16) : (int) ((long) rDiff * alpha >> 16);
        int gBlend = ((gDiff ^ alpha) & 0x8000000) != 0 ? -(int) ((long) -gDiff * alpha >> 16) : (int) ((long) gDiff * alpha >> 16);
        int bBlend = ((bDiff ^ alpha) & 0x8000000) != 0 ? -(int) ((long) -bDiff * alpha >> 16) : (int) ((long) bDiff * alpha >> 16);
        int rFinal = ((((rBlend < 0 ? -(-rBlend >> 16) : rBlend >> 16) + ((colorA >> 16) & 0xFF)) & 0xFF) << 16);
        int gFinal = (((gBlend < 0 ? -(-gBlend >> 16) : gBlend >> 16) + ((colorA >> 8) & 0xFF)) & 0xFF) << 8;
        int bFinal = (bBlend < 0 ? -(-bBlend >> 16) : bBlend >> 16) + (colorA & 0xFF) & 0xFF;
        return rFinal | gFinal | bFinal;
    }

    public static final Image toGrayscale(Image img, int x, int y, int width, int height) {
        try {
            int pixels = width * height;
            int[] rgbData = new int[pixels];
            // Any exception, such as a region outside the image, ends in a null return that
            // callers must handle.
            img.getRGB(rgbData, 0, width, x, y, width, height);
            for (int i = 0; i < pixels; i++) {
                int pixel = rgbData[i];
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                int gray = (redWeight * r + greenWeight * g + blueWeight * b) >> 16;
                // Alpha 0x4000 keeps three quarters gray, and each channel then loses a quarter:
                // gray 80 with red 120 gives 80 + 10 = 90, then 90 - 22 = 68.
                pixel = blendColor(0x4000, (gray & 0xFF) << 16 | (gray & 0xFF) << 8 | gray & 0xFF, pixel);
                r = (pixel >> 16) & 0xFF;
                g = (pixel >> 8) & 0xFF;
                b = pixel & 0xFF;
                rgbData[i] = (((r - (r >> 2)) & 0xFF) << 16) | (((g - (g >> 2)) & 0xFF) << 8) | ((b - (b >> 2)) & 0xFF);
            }

            Image result = Image.createRGBImage(rgbData, width, height, false);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
