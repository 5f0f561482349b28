/*
 * Measures and draws text with a bitmap font in which frame i of one image is the glyph for
 * character i of a charset taken from Resources.pendingCharset. The constructor builds charIndex,
 * which maps a character code minus minChar to a frame index. resolveChar passes each character
 * through TextUtils.normalizeChar and that table, falling back to an unaccented capital or a
 * placeholder glyph. measureWidth and drawStringClipped walk text the same way, so a measured
 * width equals a drawn string's advance minus the spacing after its last character.
 */
package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.Bounds;
import unnamed.FrameImage;
import unnamed.Resources;
import unnamed.ScaledCanvas;

public final class BitmapFont {
    private FrameImage glyphImage;
    private String charset;
    private short[] charIndex;
    private short maxChar = 0;
    private short minChar = 255;
    private int maxHeight = 0;
    private boolean upperCaseOnly;
    private int letterSpacing = 1;
    private int spaceWidth = 4;
    private int maxWidth = 0;
    private int spaceMinWidth = 0;
    private int spaceMaxWidth = 0;
    private int minSpaceWidth = 0;
    private int maxSpaceWidth = 0;
    private String fontName;
    private static boolean accentUsed = false;
    private static final String accentUpperA = "\u00c0"
                                             + "\u00c1"
                                             + "\u00c2"
                                             + "\u00c4";

    private static final String accentUpperE = "\u00c8"
                                             + "\u00c9"
                                             + "\u00ca";

    private static final String accentUpperI = "\u00cc"
                                             + "\u00cd"
                                             + "\u00ce"
                                             + "\u00cf";

    private static final String accentUpperO = "\u00d2"
                                             + "\u00d3"
                                             + "\u00d4"
                                             + "\u00d6";

    private static final String accentUpperU = "\u00d9"
                                             + "\u00da"
                                             + "\u00db"
                                             + "\u00dc";

    private static final String accentUpperN = "\u00d1";

    private static final String accentUpperC = "\u00c7";

    private static int[] clipBuffer = new int[4];

    private static int[] widthBuffer = new int[4];

    /**
     * Upper-cases the whole text unless its first lower-case character is one that
     * TextUtils.keepsCase accepts. Only that first lower-case character decides, and text with no
     * lower-case characters, null text and empty text come back unchanged.
     */
    private static String toUpperIfNeeded(String text) {
        if (text == null || text.length() == 0) {
            return text;
        } else {
            boolean keepOriginal = true;
            
            int textLen = text.length();
        
            for (int i = 0; i < textLen; i++)
            {
                if (Character.isLowerCase(text.charAt(i)))
                {
                    if (!TextUtils.keepsCase(text.charAt(i)))
                    {
                        keepOriginal = false;
                    }

                    break;
                }
            }
            
            if (keepOriginal)
            {
                return text;
            }
            else
            {
                StringBuffer textBuffer = new StringBuffer(text.length() + 6);

                for (int i = 0; i < textLen; i++)
                {
                    textBuffer.append(Character.toUpperCase(text.charAt(i)));
                }

                return textBuffer.toString();
            }
        }
    }

    /**
     * Takes and clears the shared Resources.pendingCharset, so it must be set just before each
     * font is built. A null pack or a missing image returns before any table is built. maxWidth
     * covers every frame, while maxHeight covers only frames that have a charset character.
     */
    public BitmapFont(Resources resourcePak, String fontName) {

        if (resourcePak == null) {
            return;
        }

        this.charset = Resources.pendingCharset;
        Resources.pendingCharset = null;

        this.fontName = fontName;
        this.glyphImage = resourcePak.loadImage(this.fontName);

        if (this.glyphImage == null) {
            return;
        }
        
        for (short i = 0; i < this.glyphImage.frameCount; i++) {
            this.maxWidth = this.glyphImage.getFrameWidth(i) > this.maxWidth ? this.glyphImage.getFrameWidth(i) : this.maxWidth;
        }

        for (short i = 0; i < this.charset.length(); i++) {
            if (this.charset.charAt(i) > this.maxChar) {
                this.maxChar = (short) this.charset.charAt(i);
            }

            if (this.charset.charAt(i) < this.minChar) {
                this.minChar = (short) this.charset.charAt(i);
            }
        }

        // charIndex spans every code from minChar to maxChar; a charset of 'A' and 'C' gives 3
        // entries, with -1 for 'B'.
        this.charIndex = new short[maxChar - minChar + 1];

        for (short i = 0; i < maxChar - minChar + 1; i++) {
            charIndex[i] = -1;
        }

        this.upperCaseOnly = true;

        for (short i = 0; i < this.charset.length(); i++) {
            // A character listed twice maps to its last position.
            this.charIndex[(short) this.charset.charAt(i) - this.minChar] = i;
            this.maxHeight = this.glyphImage.getFrameHeight(i) > this.maxHeight ? this.glyphImage.getFrameHeight(i) : this.maxHeight;
        }
    }
    
    public final short getMaxHeight() {
        return (short) this.maxHeight;
    }

    /**
     * Returns -1 both for codes outside minChar..maxChar and for gaps inside that range.
     */
    private short indexOfChar(char character) {
        
        int index = (short) character - this.minChar;

        if (index >= 0 && index <= (maxChar - minChar)) {
            return charIndex[index];
        } else {
            return -1;
        }
    }

    /**
     * Normalizes the character, then looks it up. A miss on anything other than codes 0, 9, 10, 26
     * and space sets the shared accentUsed flag and substitutes a glyph: listed accented capitals
     * map to their base letter, and anything else maps to '$' or, failing that, 'X'. A hit, or a
     * miss on one of those codes, clears the flag and returns the lookup result, which may be -1.
     */
    private short resolveChar(char ch) {
        ch = (char) TextUtils.normalizeChar(ch);

        short result = indexOfChar(ch);

        if (result == -1
         && (ch != 0)
         && (ch != 9)
         && (ch != 10)
         && (ch != 26) 
         && (ch != 32)) {

            this.accentUsed = true;

            if (accentUpperA.indexOf(ch) >= 0)
            {
                return indexOfChar('A');
            }

            if (accentUpperE.indexOf(ch) >= 0)
            {
                return indexOfChar('E');
            }

            if (accentUpperI.indexOf(ch) >= 0)
            {
                return indexOfChar('I');
            }

            if (accentUpperO.indexOf(ch) >= 0)
            {
                return indexOfChar('O');
            }

            if (accentUpperU.indexOf(ch) >= 0)
            {
                return indexOfChar('U');
            }

            if (accentUpperN.indexOf(ch) >= 0)
            {
                return indexOfChar('N');
            }

            if (accentUpperC.indexOf(ch) >= 0)
            {
                return indexOfChar('C');
            }

            result = indexOfChar('$');
            if (result == -1) {
                result = indexOfChar('X');
            }

            return result;
        }

        this.accentUsed = false;

        return result;
    }

    /**
     * Sums glyph widths, spaceWidth for each space and letterSpacing between characters; "AB" with
     * 5-pixel glyphs gives 5 + 1 + 5 = 11. A character with no glyph adds only spacing, and the
     * total is cast to short.
     */
    public final short measureWidth(String text) {
        if (this.upperCaseOnly) {
            text = toUpperIfNeeded(text);
        }

        int totalWidth = 0;
        final int length = text.length();

        for (int i = 0; i < length; i++) {

            char character = text.charAt(i);
            short glyphIndex = 0;

            if (character == ' ') {
                totalWidth += this.spaceWidth;
            } else if ((glyphIndex = resolveChar(character)) != -1) {
                totalWidth += this.glyphImage.getFrameWidth(glyphIndex);
            }
            if (i < (length - 1)) {
                totalWidth += this.letterSpacing;
            }
        }

        return (short) totalWidth;
    }

    public final void drawString(Graphics g, String text, int x, int y) {
        this.drawStringClipped(g, text, x, y, ScaledCanvas.bounds);
    }

    /**
     * Paints from x rightward, advancing exactly as measureWidth counts. The clip rectangle is
     * copied into the static clipBuffer that each glyph paint receives, and spaces only move x.
     */
    public final void drawStringClipped(Graphics g, String text, int x, int y, Bounds clip) {
        if (this.upperCaseOnly) {
            text = toUpperIfNeeded(text);
        }

        clipBuffer[0] = clip.left;
        clipBuffer[1] = clip.top;
        clipBuffer[2] = clip.right;
        clipBuffer[3] = clip.bottom;

        int length = text.length();

        for (int i = 0; i < length; i++) {
            char character = text.charAt(i);
            short glyphIndex = 0;

            if (character == ' ') {
                x += this.spaceWidth;
            } else if ((glyphIndex = resolveChar(character)) != -1) {

                // a substituted glyph is marked with a yellow box behind it
                if (this.accentUsed) {
                    short height = this.glyphImage.getFrameHeight(glyphIndex);
                    short width = this.glyphImage.getFrameWidth(glyphIndex);
                    g.setColor(0xFFFF00);
                    g.fillRect(x - 1, y - 1, width + 2, height + 2);
                }

                this.glyphImage.paint(g, glyphIndex, x, y, clipBuffer);
                x += this.glyphImage.getFrameWidth(glyphIndex);
            }
            x += this.letterSpacing;
        }
    }

    /**
     * Returns the shared widthBuffer holding the string width followed by the maximum glyph height
     * three times. Every call on every font returns the same array, so callers must copy any
     * values they keep.
     */
    public final int[] measureChars(char[] text) {
        widthBuffer[0] = measureWidth(new String(text));
        widthBuffer[1] = this.getMaxHeight();
        widthBuffer[2] = this.getMaxHeight();
        widthBuffer[3] = this.getMaxHeight();

        return widthBuffer;
    }
}
