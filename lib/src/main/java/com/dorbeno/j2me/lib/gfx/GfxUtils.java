package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-----------------------------------------------------------------------------

public class GfxUtils
{
    // Renders a colour on to a number of subsequent graphics renders

    private static int colour = 0xffffffff;

    public static void setColor(Graphics g, int col)
    {
        // The alpha byte is forced full, so the stored colour is always opaque whatever the caller
        // passes.
        colour = (col | 0xff000000);
        g.setColor(colour);
    }

    // Draw a triangle onto the screen.

    public static void drawTriangle(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2)
    {
        if (ImageSequence.clipSet == true)
        {
            // This clears the clip left behind by drawCrossHatch. A rectangle twice the display
            // size covers the whole screen.
            g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }

        // Draw it

        g.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    public final static int[] resampleImage(Image src, int dst_width, int dst_height)
    {
        // A null source gives null, and so does any exception raised while resampling.
        if (src == null) return null;

        int src_width = src.getWidth();
        int src_height = src.getHeight();
        int dst_rgb[];
        int src_rgb[];

        try
        {
            src_rgb = new int[src_width * src_height];
            if (src_rgb == null) return null;

            src.getRGB(src_rgb, 0, src_width, 0, 0, src_width, src_height);

            dst_rgb = new int[dst_width * dst_height];

            // Each scale factor is source size over destination size, kept in fixed point. For 64
            // source pixels and 32 destination pixels it is 2.0, so each output pixel averages a
            // 2x2 source block.
            int fp_scale_x = (int)(((long)FixedPoint.FP(src_width) << 16) / FixedPoint.FP(dst_width));
            int fp_scale_y = (int)(((long)FixedPoint.FP(src_height) << 16) / FixedPoint.FP(dst_height));

            for (int y=0; y<dst_height; y++)
            {
                for (int x=0; x<dst_width; x++)
                {
                    int count = 0;
                    long r = 0;
                    long g = 0;
                    long b = 0;

                    // This walks the source rows from the start of this destination row up to, but
                    // not including, the start of the next one.
                    for (int y0=FixedPoint.INT(y * fp_scale_y); y0 < Math.max(FixedPoint.INT( (y+1) * fp_scale_y ), FixedPoint.INT(y * fp_scale_y) + 1); y0++)
                    {
                        for (int x0=FixedPoint.INT(x * fp_scale_x); x0 < Math.max(FixedPoint.INT( (x+1) * fp_scale_x ), FixedPoint.INT(x * fp_scale_x) + 1); x0++)
                        {
                            int pixel = src_rgb[(y0 * src_width) + x0];

                            r += (long)((pixel >> 16) & 0xff);
                            g += (long)((pixel >> 8) & 0xff);
                            b += (long)(pixel & 0xff);

                            count++;
                        }
                    }

                    // Take mean average

                    int ir = (int)(r / count);
                    int ig = (int)(g / count);
                    int ib = (int)(b / count);

                    // The alpha byte is left as zero and only the averaged RGB is packed in.
                    dst_rgb[(y * dst_width) + x] = ((ir&0xff)<<16) | ((ig&0xff)<<8) | (ib&0xff);
                }
            }
        }

        catch (Exception e)
        {
            return null;
        }

        src_rgb = null;

        return dst_rgb;
    }

    //-------------------------------------------------------------------------
    // Change colour of an image
    //
    // PNG - PLTE field:
    // INT32: chunk length in bytes
    // Each entry is 3 bytes (R, G, B) - as an 8 bit index (0 -> 255)
    //
    // Each palette entry is multiplied by the overlay colour, in place in
    // the raw PNG file data.
    //-------------------------------------------------------------------------

    public void colourizePng(byte[] png_file, int colour)
    {
        // 1-> Find the PLTE: field

        int palOffset = 0;

        for (int i=0; i<png_file.length-4; i++)
        {
            // Only the first three letters are matched, and the first match wins.
            if (png_file[i] == 'P' && png_file[i + 1] == 'L' && png_file[i + 2] == 'T')
            {
                palOffset = i;
                break;
            }
        }

        // 2-> Get the chunk length field

        int dataOffset = palOffset - 4;
        // The chunk length is a big-endian 32-bit value stored in the 4 bytes before the chunk
        // type, and it counts bytes, not entries.
        int numColors = (((int)png_file[dataOffset] & 0xff) << 24);
        numColors |= (((int)png_file[dataOffset + 1] & 0xff) << 16);
        numColors |= (((int)png_file[dataOffset + 2] & 0xff) << 8);
        numColors |= ((int)png_file[dataOffset + 3] & 0xff);

        // 3-> Colourize the palette

        // RGB colour to overlay

        dataOffset += 8;

        // Moving the offset by 8 skips back over the length and type fields, so it now points at
        // the first palette byte.
        int r = ((colour >> 16) & 0xff);
        int g = ((colour >> 8) & 0xff);
        int b = (colour & 0xff);

        // Loop through palette colours and adjust

        for (int i=dataOffset; i<dataOffset + numColors; i += 3)
        {
            int r_c, g_c, b_c;

            r_c = ((int)png_file[i] & 0xff);
            g_c = ((int)png_file[i + 1] & 0xff);
            b_c = ((int)png_file[i + 2] & 0xff);

            // Multiply each channel by the overlay colour

            r_c = (r * r_c) >> 8;
            g_c = (g * g_c) >> 8;
            b_c = (b * b_c) >> 8;

            png_file[i] = (byte)r_c;
            png_file[i + 1] = (byte)g_c;
            png_file[i + 2] = (byte)b_c;
        }
    }

    //-------------------------------------------------------------------------
    // Linear interpolate between two colours
    //-------------------------------------------------------------------------

    public final static int lerpColour(int t, int rgb0, int rgb1)
    {
        int red = ((rgb1 >> 16) & 0xff) - ((rgb0 >> 16) & 0xff);
        int green = ((rgb1 >> 8) & 0xff) - ((rgb0 >> 8) & 0xff);
        int blue = (rgb1 & 0xff) - (rgb0 & 0xff);

        red = FixedPoint.FP(red); red = FixedPoint.fpMul(red, t); red = FixedPoint.INT(red); red += ((rgb0 >> 16) & 0xff);
        green = FixedPoint.FP(green); green = FixedPoint.fpMul(green, t); green = FixedPoint.INT(green); green += ((rgb0 >> 8) & 0xff);
        blue = FixedPoint.FP(blue); blue = FixedPoint.fpMul(blue, t); blue = FixedPoint.INT(blue); blue += (rgb0 & 0xff);

        // Each channel is masked to 8 bits before it is repacked.
        return ((red & 0xff) << 16) | ((green & 0xff) << 8) | (blue & 0xff);
    }

    //-------------------------------------------------------------------------
    // Renders a crosshatch area [w, h]
    //-------------------------------------------------------------------------

    public final static void drawCrossHatch(Graphics g, int col, int x0, int y0, int w, int h)
    {
        g.setClip(x0, y0, w, h);
        // This flag tells the next triangle, point or circle draw to reset the clip first.
        ImageSequence.clipSet = true;
        g.setColor(col);

        for (int x=0; x<w; x+=2)
        {
            // Diagonal lines are spaced 2 pixels apart and run past the area; the clip set above
            // trims the overrun.
            g.drawLine(x0 + x, y0, x0 + x + w, y0 + w);
        }

        for (int y=0; y<h; y+=2)
        {
            g.drawLine(x0, y0 + y, x0 + h, y0 + y + h);
        }
    }

    //-------------------------------------------------------------------------
    // Draw a crosshair at [x, y]
    //-------------------------------------------------------------------------

    public final static void drawPoint(Graphics g, int x, int y)
    {
        if (ImageSequence.clipSet == true)
        {
            g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }

        g.drawLine(x - 1, y, x + 1, y);
        g.drawLine(x, y - 1, x, y + 1);
    }

    //-------------------------------------------------------------------------
    // Draw a circle outline as a polygon of 'points' line segments
    //-------------------------------------------------------------------------

    public final static void drawCircle(Graphics g, int x, int y, int r, int points)
    {
        if (ImageSequence.clipSet == true)
        {
            g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }

        int x0, y0, x1, y1;
        int fp_i_to_angle;

        x0 = y0 = 0;

        r = FixedPoint.FP(r);

        // A full turn of the sine table is 1 << 24
        fp_i_to_angle = (int)((1L << 40) / FixedPoint.FP(points));

        // The loop runs to points inclusive, so the last segment closes back on the first vertex.
        for (int i=0; i<=points; i++)
        {
            int fp_i = FixedPoint.FP(i);

            // Cosine is the sine shifted by a quarter turn (1 << 22)
            x1 = FixedPoint.sinLut(FixedPoint.fpMul(fp_i, fp_i_to_angle));
            y1 = FixedPoint.sinLut(FixedPoint.fpMul(fp_i, fp_i_to_angle) + (1 << 22));

            x1 = FixedPoint.fpMul(x1, r);
            y1 = FixedPoint.fpMul(y1, r);

            x1 = x + FixedPoint.INT(x1);
            y1 = y + FixedPoint.INT(y1);

            // The first vertex only seeds the previous point; no line is drawn for it.
            if (i > 0)
            {
                g.drawLine(x0, y0, x1, y1);
            }

            x0 = x1;
            y0 = y1;
        }
    }

    //-------------------------------------------------------------------------
    // Create a darkened part of an image
    //
    // Buffer the images main region, convert to greyscale
    // darken et al..
    //-------------------------------------------------------------------------

    public final static int rgbToGreyR = FixedPoint.stringToFP("0.30") / 3;
    public final static int rgbToGreyG = FixedPoint.stringToFP("0.59") / 3;
    public final static int rgbToGreyB = FixedPoint.stringToFP("0.11") / 3;

    public final static Image createDarkImage(Image image, int x0, int y0, int w, int h)
    {
        try
        {
            int area = w * h;
            int rgb[] = new int[area];

            if (rgb == null) return null;

            // The scan length is the sub-region width, so the rows of the sub-region are stored at
            // the right stride.
            image.getRGB(rgb, 0, w, x0, y0, w, h);

            image = null;

            for (int i=0; i<area; i++)
            {
                int new_rgb, old = rgb[i];
                int r,g,b;

                r = (old >> 16) & 0xff;
                g = (old >> 8) & 0xff;
                b = old & 0xff;

                r = (r * rgbToGreyR + g * rgbToGreyG + b * rgbToGreyB) >> 16;

                new_rgb = ((r & 0xff) << 16) | ((r & 0xff) << 8) | (r & 0xff);

                // Blend a quarter of the way back towards the original colour

                new_rgb = lerpColour(16384, new_rgb, old);

                // darken by a quarter (to fake a shadow)

                r = (new_rgb >> 16) & 0xff;
                g = (new_rgb >> 8) & 0xff;
                b = (new_rgb) & 0xff;

                // This subtracts a quarter of each channel, so 200 becomes 150.
                r = r - (r >> 2);
                g = g - (g >> 2);
                b = b - (b >> 2);

                r &= 0xff;
                g &= 0xff;
                b &= 0xff;

                rgb[i] = (r << 16) | (g << 8) | (b);
            }

            Image output = Image.createRGBImage(rgb, w, h, false);

            rgb = null;

            return output;
        }

        catch(Exception e)
        {
            // Any failure, including running out of memory for the buffer, gives null.
            return null;
        }
    }

    /** Fills a rectangle in the given colour. */
    public static void fillRect(Graphics g, int col, int x, int y, int w, int h)
    {
        setColor(g, col);
        g.fillRect(x, y, w, h);
    }
}
