/*
 * Colour helpers used for the overlay background. toGrayscale reads an image's pixels, mixes each
 * pixel's luma-based gray a quarter of the way back toward its own colour and darkens the result
 * by a quarter, producing a new opaque image or null on any failure. blendColor does the
 * per-channel fixed-point mix, and drawHatch draws the fallback pattern, setting
 * RenderState.clipDirty so the caller restores its clip.
 */
package com.dorbeno.j2me.lib.canvas;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageEffects {
   private static int currentColor = -1;
   /**
    * The standard 0.30, 0.59 and 0.11 luma weights, each divided by three, so the gray value comes
    * out at about a third of the pixel's luminance.
    */
   private static int lumaRed = FixedPoint.parse("0.30") / 3;
   private static int lumaGreen = FixedPoint.parse("0.59") / 3;
   private static int lumaBlue = FixedPoint.parse("0.11") / 3;

   public static void setDrawColor(Graphics graphics, int color) {
      // Forces a fully opaque alpha byte onto the stored colour.
      currentColor = -16777216 | color;
      graphics.setColor(currentColor);
   }

   public static final void drawHatch(Graphics graphics, int color, int x, int y, int width, int height) {
      // Leaves this narrow clip on the Graphics; clipDirty tells GameView to reset it before
      // drawing more.
      graphics.setClip(x, y, width, height);
      RenderState.clipDirty = true;
      graphics.setColor(0);

      int offset;
      for(offset = 0; offset < width; offset += 2) {
         // Diagonal lines start every 2 pixels along the top edge and then along the left edge and
         // run past the rectangle, and the clip trims them to its bounds.
         graphics.drawLine(x + offset, y, x + offset + width, y + width);
      }

      for(offset = 0; offset < height; offset += 2) {
         graphics.drawLine(x, y + offset, x + height, y + offset + height);
      }

   }

   // Interpolates each channel from "from" towards "to" by a 16.16 fixed-point amount
   public static final int blendColor(int amount, int from, int to) {
      int deltaRed = (to >> 16 & 255) - (from >> 16 & 255);
      int deltaGreen = (to >> 8 & 255) - (from >> 8 & 255);
      int deltaBlue = (to & 255) - (from & 255);

      // amount is 16.16, so 0 keeps from and 65536 reaches to. For example, amount 16384 with a
      // red delta of 200 gives (200<<16)*16384>>16, which is 50 in integer part, so red is from
      // plus 50.
      int fixedRed = deltaRed < 0 ? -(-deltaRed << 16) : deltaRed << 16;
      int scaledRed = ((fixedRed ^ amount) & 134217728) != 0
            ? -(int)((long)-fixedRed * amount >> 16)
            : (int)((long)fixedRed * amount >> 16);
      // The sum is masked to 8 bits, and the alpha byte of both inputs is dropped from the result.
      int red = (scaledRed < 0 ? -(-scaledRed >> 16) : scaledRed >> 16) + (from >> 16 & 255) & 255;

      int fixedGreen = deltaGreen < 0 ? -(-deltaGreen << 16) : deltaGreen << 16;
      int scaledGreen = ((fixedGreen ^ amount) & 134217728) != 0
            ? -(int)((long)-fixedGreen * amount >> 16)
            : (int)((long)fixedGreen * amount >> 16);
      int green = (scaledGreen < 0 ? -(-scaledGreen >> 16) : scaledGreen >> 16) + (from >> 8 & 255) & 255;

      int fixedBlue = deltaBlue < 0 ? -(-deltaBlue << 16) : deltaBlue << 16;
      int scaledBlue = ((fixedBlue ^ amount) & 134217728) != 0
            ? -(int)((long)-fixedBlue * amount >> 16)
            : (int)((long)fixedBlue * amount >> 16);
      int blue = (scaledBlue < 0 ? -(-scaledBlue >> 16) : scaledBlue >> 16) + (from & 255) & 255;

      return red << 16 | green << 8 | blue;
   }

   public static final Image toGrayscale(Image image, int x, int y, int width, int height) {
      try {
         int count = width * height;
         int[] pixels = new int[count];
         // Pixels are always read from the image origin with a scan length equal to width.
         image.getRGB(pixels, 0, width, 0, 0, width, height);

         for(int index = 0; index < count; ++index) {
            int pixel = pixels[index];
            int gray = (pixel >> 16 & 255) * lumaRed + (pixel >> 8 & 255) * lumaGreen + (pixel & 255) * lumaBlue >> 16;
            // 16384 is a quarter in 16.16, so the result is the gray value moved a quarter of the
            // way toward the original pixel colour.
            int blended = blendColor(16384, (gray & 255) << 16 | (gray & 255) << 8 | gray & 255, pixel);
            int red = blended >> 16 & 255;
            int green = blended >> 8 & 255;
            int blue = blended & 255;
            // Each channel loses a quarter of its value, for example 200 becomes 200 - 50 = 150.
            pixels[index] = (red - (red >> 2) & 255) << 16 | (green - (green >> 2) & 255) << 8 | blue - (blue >> 2) & 255;
         }

         // With processAlpha false the new image is fully opaque.
         return Image.createRGBImage(pixels, width, height, false);
      } catch (Exception e) {
         // Any failure, such as running out of memory for the pixel array, gives null, and
         // GameView then draws the hatch pattern instead.
         return null;
      }
   }

}
