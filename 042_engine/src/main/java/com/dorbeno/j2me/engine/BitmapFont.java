package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.ImageSequence;
import unnamed.ResourceReader;

/**
 * Bitmap font drawn from an ImageSequence; glyph frames are in character
 * order starting at U+0020 (space).
 */
public final class BitmapFont
{
    /** The resource file. */
    private ResourceReader resourceFile;

    /** The glyph sheet. */
    private ImageSequence glyphSheet;

    /** The advances. */
    private int[] advances;

    /** The glyph heights. */
    private int[] glyphWidths;

    /** The left bearings. */
    private int[] leftBearings;

    /** The top offsets. */
    private int[] topOffsets;

    /** The max height. */
    public int maxHeight;

    /** The line height. */
    public int lineHeight;

    /** The metrics. */
    private static int[] metrics = new int[4];

    /**
     * Instantiates a new bitmap font.
     *
     * @param file the file
     */
    public BitmapFont(String file)
    {
        this.resourceFile = new ResourceReader("/" + file + ".is", true);
        this.glyphSheet = this.resourceFile.loadSheet(file);
        int count = this.glyphSheet.frameCount;
        this.advances = new int[count];
        this.glyphWidths = new int[count];
        this.topOffsets = new int[count];
        this.leftBearings = new int[count];
        int maxVal = 0;
        int total = 0;

        for (int i = 0; i < count; i++)
        {
            int index = i;

            int leftPad = this.leftBearings[i] = this.glyphSheet.leftBearing(index);
            this.advances[i] = leftPad + this.glyphSheet.advance(index);
            // glyphWidths actually holds each frame's vertical size, which is used as the glyph
            // height.
            int height = this.glyphWidths[i] = this.glyphSheet.width(index);
            int top = this.topOffsets[i] = this.glyphSheet.topOffset(i);
            int bottom = height + top;

            if (bottom > maxVal)
            {
                maxVal = bottom;
            }

            total += bottom;
        }

        this.maxHeight = maxVal;
        // lineHeight is the mean glyph bottom, not the maximum; count must not be 0.
        this.lineHeight = total / count;
    }

    /**
     * Gets the line height.
     *
     * @return the line height
     */
    public final int getLineHeight()
    {
        return this.lineHeight;
    }

    /**
     * Map chars to resource file glyphs
     */
    public static char[] mapToGlyphs(char[] chars, int index, int count)
    {
        // The index argument is overwritten; mapping always starts at 0 and edits the array in
        // place.
        for (index = 0; index < count; ++index)
        {
            char ch;

            switch (ch = chars[index])
            {
                case 1: // 0x01 -> ¢
                    chars[index] = 162;
                    break;

                case 2: // 0x02 -> £
                    chars[index] = 163;
                    break;

                case 3: // 0x03 -> ¤
                    chars[index] = 164;
                    break;

                case 4: // 0x04 -> ¥
                    chars[index] = 165;
                    break;

                case 91: // [ -> ¦
                    chars[index] = 166;
                    break;

                case 93: // ] -> §
                    chars[index] = 167;
                    break;

                case 140: // 0x8C, Œ -> ¨
                case 338:
                    chars[index] = 168;
                    break;

                case 161: // ¡ -> 0xA0
                    chars[index] = 160;
                    break;

                case 169: // © -> [
                    chars[index] = 91;
                    break;

                case 191: // ¿ -> ¡
                    chars[index] = 161;
                    break;

                default:
                    if (ch >= 192)
                    {
                        // Chars from 192 up move down by 96 onto glyph slots, e.g. 'É' (201)
                        // becomes 105.
                        chars[index] = (char)(ch - 192 + 64 + 32);
                    }
                    else
                    {
                        chars[index] = (char)ch;
                    }

                    break;
            }
        }

        return chars;
    }

    /**
     * Measure the width of the widest line.
     *
     * @param chars the text
     * @param start first index
     * @param end end index (exclusive)
     * @return width
     */
    public final int measureWidth(char[] chars, int start, int end)
    {
        int maxWidth = 0;
        int lineWidth = 0;

        // A 0 char ends the text early. Every other char must be at least 32 or the advance lookup
        // goes out of bounds.
        for (int i = start; i < end && chars[i] != 0; ++i)
        {
            if (chars[i] == 10)
            {
                if (lineWidth > maxWidth)
                {
                    maxWidth = lineWidth;
                }

                lineWidth = 0;
            }
            else
            {
                lineWidth += this.advances[chars[i] - 32];
            }
        }

        if (lineWidth > maxWidth)
        {
            maxWidth = lineWidth;
        }

        return maxWidth;
    }

    /**
     * Measure height.
     *
     * @param chars the text
     * @param offset unused; measuring starts at 0
     * @param count number of chars
     * @return height
     */
    public final int measureHeight(char[] chars, int offset, int count)
    {
        int rowHeight = 0;
        int total = 0;

        for (int i = 0; i < count && chars[i] != 0; ++i)
        {
            if (chars[i] == 10)
            {
                // A blank line (two newlines in a row) adds only half a line: with lineHeight 14,
                // (14-2)>>1 = 6.
                if (i > 0 && chars[i - 1] == 10)
                {
                    rowHeight = this.lineHeight - 2 >> 1;
                }
                else
                {
                    rowHeight = this.lineHeight - 2;
                }

                total += rowHeight;
            }
            else
            {
                int glyphHeight = this.glyphWidths[chars[i] - 32];

                if (rowHeight < glyphHeight)
                {
                    rowHeight = glyphHeight;
                }
            }
        }

        return rowHeight + total;
    }

    /**
     * Measure metrics.
     *
     * @param chars the text
     * @param offset unused; measuring starts at 0
     * @param count number of chars
     * @return int[] metrics: max width, min top, last line height, total height
     */
    public final int[] measureMetrics(char[] chars, int offset, int count)
    {
        int maxWidth = 0;
        int lineWidth = 0;
        int rowHeight = 0;
        // minTop starts at maxHeight-1 so any glyph's top replaces it.
        int minTop = this.maxHeight - 1;
        int totalHeight = 0;

        // Changes the caller's whole array in place, beyond count: chars from 224 up lose 128.
        for (offset = 0; offset < chars.length; ++offset)
        {
            if (chars[offset] >= 224)
            {
                chars[offset] -= 128;
            }
        }

        for (offset = 0; offset < count && chars[offset] != 0; ++offset)
        {
            if (chars[offset] == 10)
            {
                if (lineWidth > maxWidth)
                {
                    maxWidth = lineWidth;
                }

                lineWidth = 0;
                totalHeight += rowHeight;
            }
            else
            {
                int glyph = chars[offset] - 32;
                int top = this.topOffsets[glyph];

                if (top < minTop)
                {
                    minTop = top;
                }

                int bottom = top + this.glyphWidths[glyph];

                if (rowHeight < bottom)
                {
                    rowHeight = bottom;
                }

                lineWidth += this.advances[glyph];
            }
        }

        if (lineWidth > maxWidth)
        {
            maxWidth = lineWidth;
        }

        int total = totalHeight + rowHeight;
        metrics[0] = maxWidth;
        metrics[1] = minTop;
        metrics[2] = rowHeight;
        metrics[3] = total;
        return metrics;
    }

    /**
     * Gets the max height.
     *
     * @return the max height
     */
    public final int getMaxHeight()
    {
        return this.maxHeight;
    }

    /**
     * String width.
     *
     * @param text the string
     * @return width
     */
    public final int stringWidth(String text)
    {
        return this.measureWidth(text.toCharArray(), 0, text.length());
    }

    /**
     * Draw string.
     *
     * @param g graphics
     * @param text the string
     * @param x x
     * @param y y
     * @param anchor anchor
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        this.drawWrapped(g, text.toCharArray(), text.length(), x, y, anchor);
    }

    /**
     * Draw chars.
     *
     * @param g graphics
     * @param chars the text
     * @param x x
     * @param y y
     * @param anchor anchor
     */
    public final void drawChars(Graphics g, char[] chars, int x, int y, int anchor)
    {
        this.drawWrapped(g, chars, chars.length, x, y, anchor);
    }

    /**
     * Draw text line by line, aligning each line by the anchor flags.
     *
     * @param g graphics
     * @param chars the text
     * @param count number of chars
     * @param x x
     * @param y y
     * @param anchor anchor flags
     */
    private void drawWrapped(Graphics g, char[] chars, int count, int x, int y, int anchor)
    {
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipW = g.getClipWidth();
        int xOffset = 0;
        int yOffset = 0;
        int lineX = x;

        // Anchor bits: 1 centres and 8 right-aligns each line, 4 keeps later lines at x.
        if ((anchor & 1) == 1 || (anchor & 8) == 8)
        {
            int lineEnd = chars.length;

            for (int j = 0; j < chars.length; ++j)
            {
                if (chars[j] == 10)
                {
                    lineEnd = j;
                    break;
                }

                if (chars[j] == 0)
                {
                    break;
                }
            }

            int lineWidth = this.measureWidth(chars, 0, lineEnd);

            if ((anchor & 1) == 1)
            {
                lineX = x - (lineWidth >> 1);
            }
            else if ((anchor & 8) == 8)
            {
                lineX = x - lineWidth;
            }
        }

        for (int i = 0; i < count; ++i)
        {
            char ch;

            if ((ch = chars[i]) == 0)
            {
                return;
            }

            int glyph = ch - 32;
            int drawY = y + yOffset;

            if (ch == 10)
            {
                if (i > 0 && chars[i - 1] == 10)
                {
                    yOffset += this.lineHeight - 2 >> 1;
                }
                else
                {
                    yOffset += this.lineHeight - 2;
                }

                xOffset = 0;
                lineX = x;

                if ((anchor & 4) != 4)
                {
                    int lineStart = i + 1;
                    int lineEnd = chars.length;

                    for (int j = lineStart; j < chars.length; ++j)
                    {
                        if (chars[j] == 10)
                        {
                            lineEnd = j;
                            break;
                        }

                        if (chars[j] == 0)
                        {
                            break;
                        }
                    }

                    int lineWidth = this.measureWidth(chars, lineStart, lineEnd);

                    if ((anchor & 1) == 1)
                    {
                        lineX = x - (lineWidth >> 1);
                    }
                    else if ((anchor & 8) == 8)
                    {
                        lineX = x - lineWidth;
                    }
                }
            }
            else if (drawY + 11 >= clipY && drawY <= clipY + clipH)
            {
                int drawX;

                if (ch != 32 && (drawX = lineX + xOffset + this.leftBearings[glyph]) >= clipX && drawX <= clipX + clipW)
                {
                    this.glyphSheet.drawFrame(g, glyph, drawX, drawY);
                }

                // The left bearing is added again here on top of the advance, which already
                // includes it, so spacing here differs from measureWidth.
                xOffset += this.advances[glyph] + this.leftBearings[glyph];
            }
        }
    }

    /**
     * Draw plain.
     *
     * @param g graphics
     * @param chars the text
     * @param x x
     * @param y y
     */
    public final void drawPlain(Graphics g, char[] chars, int x, int y)
    {
        int clipX = g.getClipX();
        int clipW = g.getClipWidth();
        int pos = 0;

        for (int i = 0; i < chars.length; ++i)
        {
            char ch;

            if ((ch = chars[i]) == 0)
            {
                return;
            }

            int glyph = ch - 32;

            if (ch == '\n')
            {
                // Uses the full lineHeight per newline, unlike drawWrapped's lineHeight-2.
                y += this.lineHeight;
                pos = 0;
            }
            else
            {
                if (ch != 32)
                {
                    int drawX;
                    if ((drawX = x + pos + this.leftBearings[glyph]) >= clipX && drawX <= clipX + clipW)
                    {
                        this.glyphSheet.drawFrame(g, glyph, drawX, y);
                    }
                }

                pos += this.advances[glyph] + this.leftBearings[glyph];
            }
        }
    }

    /**
     * Split a line of text at spaces into lines no wider than maxWidth pixels.
     *
     * @param text the string
     * @param maxWidth the maximum line width
     * @return the lines
     */
    public final char[][] wrapText(String text, int maxWidth)
    {
        // Breaks only at spaces; a word wider than maxWidth stays on its own line. The line buffer
        // has room for one line per char.
        int start = 0;
        int lineCount = start;
        int pos = 0;
        int lastSpace = -1;
        char[] chars = text.toCharArray();
        String[] lines = new String[chars.length + 1];
        int width;

        for (pos = 0; pos < chars.length; ++pos)
        {
            if (text.charAt(pos) == 32)
            {
                if ((width = this.measureWidth(chars, start, pos)) > maxWidth)
                {
                    if (lastSpace > start)
                    {
                        lines[lineCount++] = text.substring(start, lastSpace);

                        // Skips runs of spaces so the next line does not start with one.
                        for (start = lastSpace + 1; start < text.length() && text.charAt(start) == 32; ++start)
                        {
                            ;
                        }

                    }

                    lastSpace = pos;
                }
                else
                {
                    lastSpace = pos;
                }
            }
        }

        // The tail after the last space is checked once more, so the final word can still move to
        // a new line.
        if ((width = this.measureWidth(chars, start, pos)) > maxWidth && lastSpace > start)
        {
            lines[lineCount++] = text.substring(start, lastSpace);

            for (start = lastSpace + 1; start < text.length() && text.charAt(start) == 32; ++start)
            {
                ;
            }
        }

        if (pos > start)
        {
            lines[lineCount++] = text.substring(start, pos);
        }

        char[][] result = new char[lineCount][];

        for (pos = 0; pos < lineCount; ++pos)
        {
            result[pos] = lines[pos].toCharArray();
        }

        return result;
    }

    /**
     * scan a char[] array and insert <ENTER> bytes so as to split
     * into lines no wider than maxWidth pixels.
     *
     * @param chars the text
     * @param maxWidth the maximum line width
     */
    public final void insertLineBreaks(char[] chars, int maxWidth)
    {
        // Replaces the last space before the overflow with a newline, so the array length never
        // changes.
        int length = chars.length;
        int breakPos = -1;
        int pos = 0;

        while (pos < length)
        {
            int lineStart = pos;

            for (int i = pos; i < length; ++i)
            {
                char ch;

                if ((ch = chars[pos++]) == 0)
                {
                    return;
                }

                if (ch != 32 && ch != 10)
                {
                    if (ch == 10)
                    {
                        break;
                    }

                    if (i >= length)
                    {
                        int width = this.measureWidth(chars, lineStart, i);

                        if (width >= maxWidth && maxWidth > 0)
                        {
                            chars[breakPos] = 10;
                            pos = i + 1;
                        }

                        break;
                    }

                    if (chars.length > pos && chars[pos] == 0)
                    {
                        break;
                    }
                }
                else
                {
                    // breakPos is the latest space or newline seen; the width is measured from
                    // lineStart up to pos.
                    if (this.measureWidth(chars, lineStart, pos) >= maxWidth && maxWidth > 0)
                    {
                        if (breakPos < lineStart)
                        {
                            breakPos = pos - 1;
                        }

                        pos = breakPos;
                        pos++;
                        chars[breakPos] = 10;
                        break;
                    }

                    breakPos = pos - 1;
                }
            }
        }
    }
}
