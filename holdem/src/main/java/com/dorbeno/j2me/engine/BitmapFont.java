/*
 * Renders text with a bitmap glyph sheet loaded from a resource, and also measures and wraps text
 * for layout. The constructor reads each glyph's offset, advance, ascent and descent into arrays
 * indexed by character code minus 32. Every measure and draw method indexes them the same way, so
 * text must hold codes from 32 up, newlines, or a zero that ends it early. The static helpers
 * translate between character codes and sheet codes in both directions. Wrapping either splits a
 * string into line arrays or turns spaces into newlines in place.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.FontData;
import unnamed.FontFileReader;

public final class BitmapFont
{
    /**
     * Height of the tallest glyph in the sheet, counted as ascent plus descent.
     */
    public int maxExtent;
    public int averageHeight;

    private FontData fontData;
    private FontFileReader resourceFile;
    private int[] advanceWidths;
    private int[] ascents;
    private int[] descents;
    private int[] offsets;
    /**
     * computeMetrics reuses this array and returns it directly, so a later call overwrites the
     * values an earlier caller holds.
     */
    private int[] metricsBuffer = new int[4];

    public BitmapFont(String path)
    {
        // The font data is read from "/" + path + ".is", and the same path is then given to
        // loadSheet.
        resourceFile = new
            FontFileReader("/" + path + ".is", true);
        this.fontData = resourceFile.loadSheet(path);

        int glyphCount = this.fontData.glyphCount;
        advanceWidths = new int[glyphCount];
        ascents = new int[glyphCount];
        descents = new int[glyphCount];
        offsets = new int[glyphCount];

        int totalHeight = 0;
        int heightSum = 0;
        for (int i = 0; i < glyphCount; i++)
        {
            int glyphIndex = i;
            short offset = this.fontData.getOffset(glyphIndex);
            // Horizontal shift from the pen position at which the glyph is drawn.
            offsets[i] = offset;
            // Stored advances already include the offset, and the draw loops step by this width
            // alone.
            advanceWidths[i] = this.fontData.getAdvance(glyphIndex) + offset;
            short ascent = this.fontData.getAscent(glyphIndex);
            ascents[i] = ascent;
            short descent = this.fontData.getDescent(i);
            descents[i] = descent;

            int glyphHeight = ascent + descent;
            if (glyphHeight > totalHeight)
                totalHeight = glyphHeight;

            // Sums glyph heights rather than advances, so averageHeight is the mean glyph height;
            // it is used as the line step in layout.
            heightSum += glyphHeight;
        }
        maxExtent = totalHeight;
        // A sheet with no glyphs makes this division throw ArithmeticException.
        averageHeight = heightSum / glyphCount;
    }

    public final int getAverageHeight()
    {
        return averageHeight;
    }

    /**
     * Maps a character code to its glyph-sheet code. Codes 32 to 90 pass through, the switch swaps
     * a fixed set, other codes from 96 up shift by 96, and the rest pass through. For example, 97
     * gives (97 - 32) - 64 + 192 = 193.
     */
    public static int toGlyphIndex(int charCode)
    {
        if (charCode <= 'Z' && charCode >= ' ')
        {
            return charCode;
        }
        switch (charCode)
        {
            case 161:
                return 191;
            case 160:
                return 161;
            case 162:
                return 1;
            case 163:
                return 2;
            case 164:
                return 3;
            case 165:
                return 4;
            case 91:
                return 169;
            case 166:
                return 91;
            case 167:
                return 93;
            case 168:
                return 338;
        }
        if (charCode >= 96)
        {
            return (charCode - 32) - 64 + 192;
        }
        else
        {
            return charCode;
        }
    }

    /**
     * True for exactly the codes that toGlyphIndex changes: the switch cases and every code of 96
     * or above. False for 32 to 90 and for the other codes below 96.
     */
    public static boolean isExtendedChar(int charCode)
    {
        if (charCode <= 'Z' && charCode >= ' ')
        {
            return false;
        }
        switch (charCode)
        {
            case 161:
                return true;
            case 160:
                return true;
            case 162:
                return true;
            case 163:
                return true;
            case 164:
                return true;
            case 165:
                return true;
            case 91:
                return true;
            case 167:
                return true;
            case 166:
                return true;
            case 168:
                return true;
        }
        if (charCode >= 96)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Reverses toGlyphIndex, rewriting entries 0 to length - 1 of seq in place and returning the
     * same array. For example, 193 becomes (193 - 192) + 64 + 32 = 97. Codes 140 and 338 both
     * become 168, and codes from 91 to 191 outside the switch stay unchanged.
     */
    public static char[] encodeChars(char[] seq, int offset, int length)
    {
        for (int i = 0; i < length; i++)
        {
            char ch = seq[i];
            int convertedChar;
            if (ch > 'Z' || ch < ' ')
            {
                switch ((int)ch)
                {
                    case 1:
                        convertedChar = 162;
                        break;
                    case 2:
                        convertedChar = 163;
                        break;
                    case 3:
                        convertedChar = 164;
                        break;
                    case 4:
                        convertedChar = 165;
                        break;
                    case 91:
                        convertedChar = 166;
                        break;
                    case 93:
                        convertedChar = 167;
                        break;
                    case 140:
                    case 338:
                        convertedChar = 168;
                        break;
                    case 161:
                        convertedChar = 160;
                        break;
                    case 169:
                        convertedChar = 91;
                        break;
                    case 191:
                        convertedChar = 161;
                        break;
                    default:
                        if (ch >= 192)
                            convertedChar = (ch - 192) + 64 + 32;
                        else
                            convertedChar = ch;
                        break;
                }
            }
            else
            {
                convertedChar = ch;
            }
            seq[i] = (char)convertedChar;
        }

        return seq;
    }

    /**
     * Measures chars from start up to the exclusive end. Returns the widest line; a zero character
     * ends the scan early.
     */
    public final int measureWidth(char[] chars, int start, int end)
    {
        int lineWidth = 0;
        int maxWidth = 0;

        for (int i = start; i < end; i++)
        {
            char ch = chars[i];
            if (ch == 0) break;

            if (ch == '\n')
            {
                if (lineWidth > maxWidth)
                    maxWidth = lineWidth;
                lineWidth = 0;
            }
            else
            {
                lineWidth += advanceWidths[ch - 32];
            }
        }

        // The last line has no newline after it, so its width is compared here.
        if (lineWidth > maxWidth)
            maxWidth = lineWidth;

        return maxWidth;
    }

    /**
     * Returns the height of text from index 0 up to the third argument. Each newline adds
     * averageHeight - 2, or half of that when it directly follows another newline. The last line
     * adds its tallest ascent, or the last step if that is larger. For example, averageHeight 12
     * adds 10 per line and 5 for a blank line.
     */
    public final int measureHeight(char[] text, int maxWidth, int width)
    {
        int lineHeight = 0;
        int totalHeight = 0;

        for (int i = 0; i < width; i++)
        {
            char ch = text[i];
            if (ch == 0) break;

            if (ch == '\n')
            {
                if (i > 0 && text[i - 1] == '\n')
                    lineHeight = averageHeight - 2 >> 1;
                else
                    lineHeight = averageHeight - 2;
                totalHeight += lineHeight;
            }
            else
            {
                int ascent = ascents[ch - 32];
                if (lineHeight < ascent)
                    lineHeight = ascent;
            }
        }

        return totalHeight + lineHeight;
    }

    /**
     * Scans text up to the third argument and fills metricsBuffer with four values: the widest
     * line, the smallest descent, the tallest glyph, and the total height.
     */
    public final int[] computeMetrics(char[] text, int width, int height)
    {
        int lineWidth = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        // If no glyph is scanned, this start value is returned as the minimum descent.
        int minDescent = maxExtent - 1;
        int totalHeight = 0;

        // This pass covers the whole array and changes the caller's text: each code of 0xE0 or
        // above drops by 0x80, so 0xE1 becomes 0x61.
        for (int i = 0; i < text.length; i++)
        {
            int code = text[i];
            if (code >= 0xE0)
            {
                code -= 0x80;
                text[i] = (char)code;
            }
        }

        for (int i = 0; i < height; i++)
        {
            char ch = text[i];
            if (ch == 0) break;

            if (ch == '\n')
            {
                if (lineWidth > maxWidth)
                    maxWidth = lineWidth;
                lineWidth = 0;
                // maxHeight is never reset, so each newline adds the tallest glyph seen so far on
                // any line.
                totalHeight += maxHeight;
            }
            else
            {
                int index = ch - 32;

                int descent = descents[index];
                if (descent < minDescent)
                    minDescent = descent;

                int glyphHeight = ascents[index] + descent;
                if (glyphHeight > maxHeight)
                    maxHeight = glyphHeight;

                lineWidth += advanceWidths[index];
            }
        }

        if (lineWidth > maxWidth)
            maxWidth = lineWidth;

        int finalHeight = totalHeight + maxHeight;

        metricsBuffer[0] = maxWidth;
        metricsBuffer[1] = minDescent;
        metricsBuffer[2] = maxHeight;
        metricsBuffer[3] = finalHeight;

        return metricsBuffer;
    }

    public final int getMaxExtent()
    {
        return maxExtent;
    }

    /**
     * Counts lines as one plus the newlines, plus one more when a zero terminator is found before
     * the end, then multiplies by averageHeight.
     */
    public final int getTextHeight(char[] text)
    {
        int maxHeight = averageHeight;
        int totalLines = 1;
        char ch;
        // offset keeps its value across outer passes, so each pass resumes after the newline that
        // ended the previous one.
        for (int offset = 0, i = 0; i < text.length; i++)
        {
            ch = 0;

            int j = offset;
            while (j < text.length)
            {
                ch = text[offset++];

                if (ch == 0)
                {
                    totalLines++;
                    break;
                }
                if (ch == '\n')
                {
                    totalLines++;
                    break;
                }
                j++;
            }

            // A zero ends the count after its own line has been added.
            if (ch == 0) break;
        }

        return maxHeight * totalLines;
    }

    /**
     * For a string with newlines, this returns the width of its widest line.
     */
    public final int getTextWidth(String str)
    {
        char[] chars = str.toCharArray();
        return measureWidth(chars, 0, str.length());
    }

    public final void drawAligned(Graphics gfx, char[] text, int drawX, int drawY, int alignment)
    {
        int textLength = text.length;

        int clipY = gfx.getClipY();
        int clipHeight = gfx.getClipHeight();
        int clipX = gfx.getClipX();
        int clipWidth = gfx.getClipWidth();

        int lineWidth = 0;
        int currentY = 0;
        int startX = drawX;

        // Only the first line is measured here; each later line is measured at its newline below.
        if ((alignment & Graphics.HCENTER) == Graphics.HCENTER || (alignment & Graphics.RIGHT) == Graphics.RIGHT)
        {
            int endIndex = text.length;
            for (int i = 0; i < text.length; i++)
            {
                if (text[i] == '\n')
                {
                    endIndex = i;
                    break;
                }
                if (text[i] == 0)
                    break;
            }

            int segmentWidth = measureWidth(text, 0, endIndex);

            if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)
                startX = drawX - (segmentWidth >> 1);
            else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
                startX = drawX - segmentWidth;
        }

        char ch;
        for (int i = 0; i < textLength; i++)
        {
            ch = text[i];
            if (ch == 0) break;

            int index = ch - 32;
            int yPos = drawY + currentY;

            if (ch == '\n')
            {
                // These steps match measureHeight, so drawn and measured heights agree.
                if (i > 0 && text[i - 1] == '\n')
                {
                    currentY += averageHeight - 2 >> 1;
                }
                else
                {
                    currentY += averageHeight - 2;
                }

                lineWidth = 0;
                startX = drawX;
                // Without the LEFT bit the next line is re-measured, but startX only moves for
                // HCENTER or RIGHT.
                if ((alignment & Graphics.LEFT) != Graphics.LEFT)
                {
                    int endIndex = text.length;
                    for (int j = i + 1; j < text.length; j++)
                    {
                        if (text[j] == '\n')
                        {
                            endIndex = j;
                            break;
                        }
                        if (text[j] == 0)
                            break;
                    }

                    int segmentWidth = measureWidth(text, i + 1, endIndex);

                    if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)
                    {
                        startX = drawX - (segmentWidth >> 1);
                    }
                    else if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
                    {
                        startX = drawX - segmentWidth;
                    }
                }
            }
            else
            {
                // A row is skipped when its top plus 11 lies above the clip or its top lies below
                // it. The whole row shares yPos, so skipping lineWidth growth here has no effect
                // on drawn glyphs.
                if (yPos + 11 < clipY)
                    continue;
                if (yPos > clipY + clipHeight)
                    continue;

                // Spaces are not drawn, but they still advance the pen by their width.
                if (ch != ' ')
                {
                    int left = startX + lineWidth + offsets[index];
                    // Only the glyph's left edge is tested against the horizontal clip.
                    if (left >= clipX && left <= clipX + clipWidth)
                    {
                        fontData.drawFrame(gfx, index, left, yPos);
                    }
                }

                lineWidth += advanceWidths[index];
            }
        }
    }

    public final void drawCentered(Graphics gfx, char[] text, int yPos)
    {
        // 17 is Graphics.HCENTER | Graphics.TOP, so yPos is the top of the first line and each
        // line is centred on the middle of the screen.
        int centerX = Device.screenWidth >> 1;
        drawAligned(gfx, text, centerX, yPos, 17);
    }

    public final void drawAlignedString(Graphics gfx, String str, int x, int y, int align)
    {
        char[] chars = str.toCharArray();
        // Draws with HCENTER | TOP (17).
        drawAligned(gfx, chars, x, y, 17);
    }

    public final void drawCenteredString(Graphics gfx, String str, int yPos)
    {
        int centerX = Device.screenWidth >> 1;
        drawAlignedString(gfx, str, centerX, yPos, 17);
    }

    public final void drawCenteredText(Graphics gfx, String str, int yPos)
    {
        drawCenteredString(gfx, str, yPos);
    }

    /**
     * Steps one full averageHeight per line, unlike the averageHeight - 2 step that drawAligned
     * uses.
     */
    public final void drawLeft(Graphics gfx, char[] text, int startX, int startY)
    {
        drawText(gfx, text, startX, startY, averageHeight);
    }

    /**
     * Draws lines left-aligned from startX with a line step chosen by the caller. Only the
     * left-edge horizontal clip test applies here; nothing is clipped vertically.
     */
    public final void drawText(Graphics gfx, char[] text, int startX, int startY, int lineSpacing)
    {
        int lineWidth = 0;
        int clipX = gfx.getClipX();
        int clipWidth = gfx.getClipWidth();

        for (int i = 0; i < text.length; i++)
        {
            char ch = text[i];
            if (ch == 0) break;

            int index = ch - 32;

            if (ch == '\n')
            {
                startY += lineSpacing;
                lineWidth = 0;
            }
            else
            {
                if (ch != ' ')
                {
                    int drawX = startX + lineWidth + offsets[index];
                    if (drawX >= clipX && drawX <= clipX + clipWidth)
                    {
                        fontData.drawFrame(gfx, index, drawX, startY);
                    }
                }
                lineWidth += advanceWidths[index];
            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth where spaces allow. At each space, the run
     * from segmentStart to that space is measured. If it is too wide, the line ends at the
     * previous space in the run, or at this space if there is none. A word wider than maxWidth
     * stays whole. For example, with every character 10 wide and maxWidth 50, "aaa bbb ccc" yields
     * "aaa", "bbb" and "ccc".
     */
    public final char[][] wrapText(String text, int maxWidth)
    {
        int segmentStart = 0;
        int scanPos = 0;
        char ch;
        char[] buffer = text.toCharArray();
        // Has room for 16 lines.
        String[] segments = new String[16];
        int segmentCount = 0;
        int lastSpacePos = -1;

        while (scanPos < buffer.length)
        {
            ch = text.charAt(scanPos);
            if (ch == ' ')
            {
                int width = measureWidth(buffer, segmentStart, scanPos);
                if (width > maxWidth)
                {
                    if (lastSpacePos > segmentStart)
                    {
                        segments[segmentCount++] = text.substring(segmentStart, lastSpacePos);

                        for (segmentStart = lastSpacePos + 1; segmentStart < text.length(); segmentStart++)
                        {
                            // Leading spaces of the next line are skipped.
                            if (text.charAt(segmentStart) != ' ') break;
                        }

                        // The current space becomes the first break candidate for the new line.
                        lastSpacePos = scanPos;
                    }
                    else
                    {
                        segments[segmentCount++] = text.substring(segmentStart, scanPos);

                        for (segmentStart = scanPos + 1; segmentStart < text.length(); segmentStart++)
                        {
                            if (text.charAt(segmentStart) != ' ') break;
                        }

                        lastSpacePos = scanPos;
                    }
                }
                else
                {
                    lastSpacePos = scanPos;
                }
            }
            scanPos++;
        }

        // The text after the last space gets the same width test, so one more cut can happen here.
        int totalWidth = measureWidth(buffer, segmentStart, scanPos);
        if (totalWidth > maxWidth && lastSpacePos > segmentStart)
        {
            segments[segmentCount++] = text.substring(segmentStart, lastSpacePos);
            for (segmentStart = lastSpacePos + 1; segmentStart < text.length(); segmentStart++)
            {
                if (text.charAt(segmentStart) != ' ') break;
            }
        }

        if (scanPos > segmentStart)
        {
            segments[segmentCount++] = text.substring(segmentStart, scanPos);
        }

        char[][] result = new char[segmentCount][];
        for (int i = 0; i < segmentCount; i++)
        {
            result[i] = segments[i].toCharArray();
        }

        return result;
    }

    /**
     * Replaces spaces, or existing newlines, in text with '\n' so that lines stay under maxWidth
     * where a break point exists. A maxWidth of zero or less changes nothing, and a zero character
     * stops the scan. lineEnd marks where the current line starts, writeIndex holds the latest
     * break candidate, and lineStart is the read cursor, one past i.
     */
    public final void insertLineBreaks(char[] text, int maxWidth)
    {
        int writeIndex = 0;
        int lineStart = 0;
        int textLength = text.length;

        while (lineStart < textLength)
        {
            int lineEnd = lineStart;
            for (int i = lineStart; i < textLength; i++)
            {
                char ch = text[lineStart++];
                if (ch == 0) return;

                if (ch != ' ' && ch != '\n')
                {
                    if (ch == '\n')
                        break;

                    if (i + 1 == textLength)
                    {
                        // At the last character, the final word moves down if the line reaches
                        // maxWidth and a break candidate lies after the line's start.
                        if (writeIndex > lineEnd && measureWidth(text, lineEnd, i + 1) >= maxWidth && maxWidth > 0)
                        {
                            text[writeIndex] = '\n';
                            lineStart = i + 1;
                        }
                        break;
                    }

                    // A zero just ahead ends this pass; the outer loop then reads it and returns.
                    if (text.length > lineStart && text[lineStart] == 0)
                        break;
                }
                else
                {
                    // Break at the last recorded space on this line, or else at this one, once the line gets too wide
                    if (measureWidth(text, lineEnd, lineStart) >= maxWidth && maxWidth > 0)
                    {
                        // The line has no candidate yet, so the current space becomes the break.
                        if (writeIndex <= lineEnd)
                            writeIndex = lineStart - 1;
                        lineStart = writeIndex + 1;
                        text[writeIndex] = '\n';
                        break;
                    }

                    // Records this space or newline as the latest break candidate.
                    writeIndex = lineStart - 1;
                }
            }
        }
    }
}
