package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing helpers. Colors are 0xRRGGBB ints, and blend factors are 16.16 fixed point, where
 * 65536 means 1.0.
 */
public final class GraphicsUtil {
    // Red channel weight (0.30 in fixed point, divided by 3)
    public static final int RED_WEIGHT = FixedPoint.stringToFP("0.30") / 3;
    // Green channel weight (0.59 in fixed point, divided by 3)
    public static final int GREEN_WEIGHT = FixedPoint.stringToFP("0.59") / 3;
    // Blue channel weight (0.11 in fixed point, divided by 3)
    public static final int BLUE_WEIGHT = FixedPoint.stringToFP("0.11") / 3;

    /**
     * Draws a diagonal hatch pattern within the specified clip region.
     */
    public static final void drawHatch(Graphics g, int color, int x, int y, int width, int height) {
        // The hatch replaces the Graphics clip and sets clipDirty, so later drawers reset it
        // before full-screen drawing.
        g.setClip(x, y, width, height);
        Sprite.clipDirty = true;
        g.setColor(color);
        int step = 2;
        for (int i = 0; i < width; i += step) {
            // Lines run at 45 degrees, one every 2 pixels, and can extend past the clip, which
            // cuts them off.
            g.drawLine(x + i, y, x + i + width, y + width);
        }
        for (int i = 0; i < height; i += step) {
            g.drawLine(x, y + i, x + height, y + i + height);
        }
    }

    /**
     * Draws a linear color gradient across the specified region.
     */
    public static final void drawGradient(Graphics g, int x, int y, int width, int height,
                                           int startColor, int endColor, int direction) {
        if (direction == 0) {
            for (int i = 0; i < width; i++) {
                // t runs from 0 up to (width-1)/width in 16.16, so endColor itself is never drawn.
                // A width of 0 skips the loop.
                int t = (int) (((long) (i << 16) << 16) / (long) (width << 16));
                g.setColor(blendColor(t, startColor, endColor));
                g.fillRect(x + i, y, 1, height);
            }
        } else {
            for (int i = 0; i < height; i++) {
                int t = (int) (((long) (i << 16) << 16) / (long) (height << 16));
                g.setColor(blendColor(t, startColor, endColor));
                g.fillRect(x, y + i, width, 1);
            }
        }
    }

    /**
     * Interpolates between two RGB colors using a fixed-point blend factor.
     */
    public static final int blendColor(int t, int startColor, int endColor) {
        int startRed = startColor >> 16 & 0xFF;
        int startGreen = startColor >> 8 & 0xFF;
        int startBlue = startColor & 0xFF;

        // Fixed-point multiply of each channel delta by t; the integer part is rounded toward zero
        int redDelta = (endColor >> 16 & 0xFF) - startRed << 16;
        // Same sign and magnitude multiply as toScreenX. t = 32768 blends halfway, so 0 to 200
        // gives 100.
        int redStep = ((redDelta ^ t) & 0x8000000) != 0 ? -(int) ((long) -redDelta * t >> 16)
                : (int) ((long) redDelta * t >> 16);
        // The final & 0xFF keeps the channel to 8 bits if t is outside 0 to 65536.
        int red = startRed + (redStep < 0 ? -(-redStep >> 16) : redStep >> 16) & 0xFF;

        int greenDelta = (endColor >> 8 & 0xFF) - startGreen << 16;
        int greenStep = ((greenDelta ^ t) & 0x8000000) != 0 ? -(int) ((long) -greenDelta * t >> 16)
                : (int) ((long) greenDelta * t >> 16);
        int green = startGreen + (greenStep < 0 ? -(-greenStep >> 16) : greenStep >> 16) & 0xFF;

        int blueDelta = (endColor & 0xFF) - startBlue << 16;
        int blueStep = ((blueDelta ^ t) & 0x8000000) != 0 ? -(int) ((long) -blueDelta * t >> 16)
                : (int) ((long) blueDelta * t >> 16);
        int blue = startBlue + (blueStep < 0 ? -(-blueStep >> 16) : blueStep >> 16) & 0xFF;

        return red << 16 | green << 8 | blue;
    }

    /**
     * Converts an image region to a darkened, mostly desaturated copy,
     * used as the dialog backdrop.
     */
    public static final Image grayscaleImage(Image source, int x, int y, int width, int height) {
        try {
            // 16384 is 0.25, so the result keeps a quarter of the original color and takes three
            // quarters from the gray.
            int normStart = 16384;
            int pixelCount = width * height;
            int[] rgbData = new int[pixelCount];
            // The scan length is the region width, so rows are packed back to back in the buffer.
            source.getRGB(rgbData, 0, width, x, y, width, height);
            for (int i = 0; i < pixelCount; i++) {
                int pixel = rgbData[i];
                int red = pixel >> 16 & 0xFF;
                int green = pixel >> 8 & 0xFF;
                int blue = pixel & 0xFF;
                // The weights are divided by 3, so gray is about a third of the luminance, which
                // darkens the image. Mid-gray 128 gives about 42.
                int gray = (red * RED_WEIGHT + green * GREEN_WEIGHT + blue * BLUE_WEIGHT >> 16) & 0xFF;
                gray = gray << 16 | (gray & 0xFF) << 8 | gray & 0xFF;
                int normalized = blendColor(normStart, gray, pixel);
                int r = (normalized >> 16) & 0xFF;
                int g = (normalized >> 8) & 0xFF;
                int b = normalized & 0xFF;
                // Each channel is scaled to 3/4 (c - c/4) for extra darkening. 200 becomes 150.
                rgbData[i] = (r - (r >> 2) & 0xFF) << 16 | (g - (g >> 2) & 0xFF) << 8 | b - (b >> 2) & 0xFF;
            }
            Image result = Image.createRGBImage(rgbData, width, height, false);
            return result;
        } catch (Exception e) {
            return null;
        }
    }
}
