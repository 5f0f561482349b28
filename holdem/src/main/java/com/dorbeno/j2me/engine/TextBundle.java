/*
 * Draws and measures text with a bitmap font. The constructor takes the character set left in
 * FontFileReader.pendingCharset, loads the glyph sheet and builds a table from character code to
 * glyph index. measure and drawText both walk the string the same way: a space advances by
 * spaceWidth, and every other character goes through mapChar, which can fall back to a similar
 * glyph. The constructor sets uppercaseOnly, so text is first upper-cased by normalizeCase.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.FontData;
import unnamed.FontFileReader;

/**
 * Bitmap font renderer that measures and draws text with glyphs from a font file.
 */
public final class TextBundle {

    private FontData glyphs;
    private short[] charIndex;
    private short maxChar = 0;
    private short minChar = 255;
    private int maxHeight = 0;
    private boolean uppercaseOnly;
    private int letterSpacing = 1;
    private int spaceWidth = 4;
    private int maxWidth = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int clipX = 0;
    private int clipY = 0;

    /**
     * Static and shared by all fonts: each mapChar call sets it, and drawText reads it straight
     * after to decide on the yellow marker.
     */
    private static boolean usedFallback = false;

    /**
     * Converts a string to capitals, unless its first lower-case character
     * is an extended char.
     */
    private static String normalizeCase(String text) {
        if (text == null || text.length() == 0) return text;
        boolean skip = true;
        for (int i = 0, l = text.length(); i < l; i++) {
            if (Character.isLowerCase(text.charAt(i))) {
                skip = BitmapFont.isExtendedChar(text.charAt(i));
                break;
            }
        }

        if (skip) return text;

        StringBuffer buffer = new StringBuffer(text.length() + 6);
        for (int i = 0, l = text.length(); i < l; i++) {
            char ch = text.charAt(i);
            buffer.append(Character.toUpperCase(ch));
        }

        return buffer.toString();
    }

    private String charset; // the characters covered, in glyph order
    private String name;

    /**
     * A null reader leaves an empty instance. pendingCharset is read and then cleared, so each
     * font load must set it again, and character i of the charset uses glyph i.
     */
    public TextBundle(FontFileReader is, String fileName) {
        if (is == null) return;

        charset = FontFileReader.pendingCharset;
        FontFileReader.pendingCharset = null;

        name = fileName;

        glyphs = is.loadSheet(name);

        if (glyphs == null) return;

        // maxWidth covers every glyph in the sheet, not only those in the charset.
        for (short i = 0; i < glyphs.glyphCount; i++) {
            maxWidth = glyphs.frameWidth(i) > maxWidth ? glyphs.frameWidth(i) : maxWidth;
        }

        for (short i = 0; i < charset.length(); i++) {
            if (charset.charAt(i) > maxChar) {
                maxChar = (short) charset.charAt(i);
            }

            if (charset.charAt(i) < minChar) {
                minChar = (short) charset.charAt(i);
            }
        }

        // The table covers minChar to maxChar inclusive: a charset from ' ' (32) to 'Z' (90) gives
        // 59 entries. Codes in that span that the charset does not contain stay -1.
        charIndex = new short[maxChar - minChar + 1];

        for (short i = 0; i < maxChar - minChar + 1; i++) {
            charIndex[i] = -1;
        }

        uppercaseOnly = true;

        // maxHeight counts only glyphs that the charset indexes.
        for (short i = 0; i < charset.length(); i++) {
            charIndex[((short) charset.charAt(i)) - minChar] = i;

            maxHeight = glyphs.frameHeight(i) > maxHeight ? glyphs.frameHeight(i) : maxHeight;
        }
    }

    public final short getMaxHeight() {
        return (short) maxHeight;
    }

    /**
     * Returns -1 outside the table's range. With minChar 32, 'A' (65) reads entry 33.
     */
    private short charIndexOf(char character) {
        int i = (short) character;
        if ((i -= minChar) < 0 || i > (maxChar - minChar)) return -1;
        return charIndex[i];
    }

    /**
     * Returns the glyph index for a character, falling back to a similar
     * glyph when the character itself is missing.
     */
    private short mapChar(char character) {
        // The character is first remapped by BitmapFont.toGlyphIndex. A missing null, tab,
        // newline, 26 or space returns -1 with no substitute. Accented capitals fall back to their
        // base letter, anything else to '$' and then 'X', and the result can still be -1.
        character = (char) BitmapFont.toGlyphIndex(character);

        final short glyphIndex = charIndexOf(character);

        // Do not attempt to replace null, tab, newline, 0x1A and space
        if (glyphIndex == -1 && (character != 0 && character != '\t' && character != '\n' && character != 26 && character != ' ')) {
            usedFallback = true;
            // We do not have this char. See if we know about any good substitutes
            if ("\u00c0\u00c1\u00c2\u00c4".indexOf(character) >= 0) {
                return charIndexOf('A');
            }
            if ("\u00c8\u00c9\u00ca\u00cb".indexOf(character) >= 0) {
                return charIndexOf('E');
            }
            if ("\u00cc\u00cd\u00ce\u00cf".indexOf(character) >= 0) {
                return charIndexOf('I');
            }
            if ("\u00d2\u00d3\u00d4\u00d6".indexOf(character) >= 0) {
                return charIndexOf('O');
            }
            if ("\u00d9\u00da\u00db\u00dc".indexOf(character) >= 0) {
                return charIndexOf('U');
            }
            if ("\u00d1".indexOf(character) >= 0) {
                return charIndexOf('N');
            }
            if ("\u00c7".indexOf(character) >= 0) {
                return charIndexOf('C');
            }

            short fi = charIndexOf('$');
            if (fi == -1) fi = charIndexOf('X');

            return fi;
        }

        usedFallback = false;

        return glyphIndex;
    }

    /**
     * Measure string width
     */
    public final short measure(String text) {
        // Spacing is added between characters but not after the last one: "AB" with glyph widths 5
        // and 6 gives 5 + 1 + 6 = 12. A character with no glyph adds no width but still gets
        // spacing.
        if (uppercaseOnly) {
            text = normalizeCase(text);
        }

        int textWidth = 0;
        int textLen = text.length();

        for (int i = 0; i < textLen; i++) {
            short gi = -1;
            char ch = 0;

            if ((ch = text.charAt(i)) == ' ') {
                // measure whitespace characters.
                textWidth += spaceWidth;
            } else if ((gi = mapChar(ch)) != -1) {
                // Add glyph width to string length
                textWidth += glyphs.frameWidth(gi);
            }

            if (i < textLen - 1) {
                textWidth += letterSpacing;
            }
        }
        return (short) textWidth;
    }

    /**
     * Shared by every instance and overwritten on each drawText call.
     */
    private static int[] clipRect = new int[4];

    /**
     * Draw a string on the graphics context
     */
    public final void drawText(Graphics graphics, String string, int x, int y, RecordStoreUtil rect) {
        // The rectangle's fields are copied into clipRect for drawGlyph. Unlike measure, the
        // spacing is added after every character, but that only moves the unused end position.
        if (uppercaseOnly) {
            string = normalizeCase(string);
        }

        clipRect[0] = rect.x;
        clipRect[1] = rect.y;
        clipRect[2] = rect.width;
        clipRect[3] = rect.height;

        int textX = x;
        short gi = -1;

        for (int i = 0, l = string.length(); i < l; i++) {
            char ch = 0;

            if ((ch = string.charAt(i)) == ' ') {
                // Advance past the space
                textX += spaceWidth;
            } else if ((gi = mapChar(ch)) != -1) {
                // Mark substituted glyphs with a yellow box
                if (usedFallback) {
                    final short height = glyphs.frameHeight(gi);
                    final short width = glyphs.frameWidth(gi);
                    graphics.setColor(0xFFFF00);
                    // The box reaches one pixel past the glyph on each side and is drawn before
                    // the glyph, so it shows as a border.
                    graphics.fillRect(textX - 1, y - 1, width + 2, height + 2);
                }

                glyphs.drawGlyph(graphics, gi, textX, y, clipRect);

                // Advance past the glyph
                textX += glyphs.frameWidth(gi);
            }

            textX += letterSpacing;
        }
    }

    private static int[] metrics = new int[4];

    /**
     * Returns the shared static array, which the next call overwrites. It holds the width, then
     * the maximum glyph height three times.
     */
    public final int[] measureMetrics(char[] chars) {
        metrics[0] = measure(new String(chars)); // width
        metrics[1] = getMaxHeight();
        metrics[2] = getMaxHeight();
        metrics[3] = getMaxHeight();

        return metrics;
    }
}
