/*
 * Turns a font image set into a text renderer: the constructor takes the character list that the
 * last ImageSet load left in the static ImageSet.sCharacters. It maps each character code to the
 * frame of the named sequence at the same position. Measuring and drawing look glyphs up through
 * that map and advance by glyph width, offsets and spacing; proportional and fixed-width variants
 * exist for both. When the font has no a-z glyphs, every call folds text to upper case first. The
 * font must be built right after its ImageSet, before another set overwrites or another font takes
 * the character list.
 */
package com.dorbeno.j2me.lib.gui;

import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    private String      sCharacters;
    public  ImageSequence  imgCharacters;
    /**
     * Indexed by character code minus iMinAscii; each value is a frame index, or -1 where no glyph
     * exists.
     */
    private short[]     mapAsciiToImage;
    /**
     * Start values let the first character in the set replace both bounds.
     */
    private short       iMaxAscii = 0;
    private short       iMinAscii = 255;
    private int         iFontHeight = 0;
    /**
     * True when the set has no a-z glyphs, which makes every measure and draw call fold text to
     * upper case.
     */
    public boolean      uppercaseOnly;
    /**
     * Gap added between characters; iSpaceWidth is the advance for a space, which needs no glyph.
     */
    public int          iSpacing = 1;
    public int          iSpaceWidth = 4;
    public int          iMaxLetterWidth = 0;
    public int          iOffsetTop = 0;
    public int          iOffsetBottom = 0;
    public int          iOffsetLeft = 0;
    public int          iOffsetRight = 0;
    public String       fontName;
    /** Text, outline and shadow colours a front end sets; -1 = none. The glyphs are images, so drawText does not use them */
    public int          color = 0;
    public int          outlineColor = -1;
    public int          shadowColor = -1;
    
    /**
     * Converts the string to upper case, expanding the sharp s to "SS".
     * 
     * @return The string itself if it is null, empty or has no lower case
     *         characters, otherwise the upper case copy.
     */
    public static String slgToUpperCase(String str)
    {
        // Null and empty strings are returned unchanged, so the calls below get null back for null
        // input.
        if (str == null || str.length() == 0) return str;
       
        boolean isUpper = true;
        int len = str.length();
        
        for (int i = 0; i<len; i++) {
            if (Character.isLowerCase(str.charAt(i))) {
                isUpper = false;
                break;
            }
        }
        
        if (isUpper) return str;
        
        // Six extra characters of room allow for sharp s expansions; StringBuffer grows if more
        // are needed.
        StringBuffer buf = new StringBuffer(str.length()+6);
        for (int i = 0; i<len; i++) {
            char c = str.charAt(i);
            int code = c;
            // 223 is the Latin-1 sharp s, which becomes two letters, so the result can be longer
            // than the input.
            if (code == 223) {
                buf.append("SS");
            } else {
                buf.append(Character.toUpperCase(c));
            }
        }
        return buf.toString();
    
    }
    
     
    public BitmapFont(ImageSet imageSet, String _fontName) {
        
        if (imageSet == null)
            return;
        
        // Null means another font has already taken the characters of the last set loaded.
        if (ImageSet.sCharacters == null)
            return;
        
        sCharacters = ImageSet.sCharacters;
        // Clearing the shared string makes a second font built from the same load return early
        // with no glyph map.
        ImageSet.sCharacters = null;
        
        // find the Sequence
        fontName = _fontName;
        
        imgCharacters = imageSet.getImageSequence(_fontName);
        
        if (imgCharacters == null)
            return;
        
        // Width is taken over every frame of the sequence, including frames that have no
        // character.
        for (short i = 0; i < imgCharacters.numFrames; i++) {
            iMaxLetterWidth = imgCharacters.getRectWidth(i) > iMaxLetterWidth ? (int)imgCharacters.getRectWidth(i) : iMaxLetterWidth;
        }
        
        for (short i = 0; i < sCharacters.length(); i++) {
            if (sCharacters.charAt(i) > iMaxAscii)
                iMaxAscii = (short)sCharacters.charAt(i);
            if (sCharacters.charAt(i) < iMinAscii)
                iMinAscii = (short)sCharacters.charAt(i);
        }
        
        // For the characters "AB" the bounds are 65 and 66, so the array has two entries.
        mapAsciiToImage = new short[iMaxAscii - iMinAscii + 1];
        
        for (short i = 0; i < iMaxAscii - iMinAscii + 1; i++) {
            mapAsciiToImage[i] = -1;
        }

        uppercaseOnly = true;
        
        for (short i = 0; i < sCharacters.length(); i++) {
            // Character i maps to frame i; if a character appears twice, the later position wins.
            mapAsciiToImage[(short)sCharacters.charAt(i)-iMinAscii] = i;
            
            // Font height is the tallest glyph among the frames that have characters.
            iFontHeight = imgCharacters.getRectHeight(i) > iFontHeight ? (int)imgCharacters.getRectHeight(i) : iFontHeight;
            
            int ch = sCharacters.charAt(i);
            
            if (uppercaseOnly && ch >= 'a' && ch <= 'z')
                uppercaseOnly = false;
        }
    }
    
    /**
     * Shares the glyph sequence and map array with the source; spacing, space width and colours
     * are not copied and keep their defaults.
     */
    public BitmapFont(BitmapFont source) {
        sCharacters = source.sCharacters;
        imgCharacters = source.imgCharacters;
        iMaxLetterWidth = source.iMaxLetterWidth;
        iMaxAscii = source.iMaxAscii;
        iMinAscii = source.iMinAscii;
        mapAsciiToImage = source.mapAsciiToImage;
        iFontHeight = source.iFontHeight;
        fontName = source.fontName;
        uppercaseOnly = source.uppercaseOnly;
        
        // set offsets
        iOffsetTop = source.iOffsetTop;
        iOffsetBottom = source.iOffsetBottom;
        iOffsetLeft = source.iOffsetLeft;
        iOffsetRight = source.iOffsetRight;
    }
    
    public final short getFontHeight() {
        // Offsets pad every line of text above and below the tallest glyph.
        return (short)(iFontHeight + iOffsetTop + iOffsetBottom);
    }

    private static boolean characterRemapped = false;
    
    public final short getCharacterIndexInternal(char character) {
        int idx;
        
        idx = ((short)character - iMinAscii);
        
        // Codes outside the mapped range give -1, as do unmapped codes inside it.
        if (idx >= 0 && idx <= (iMaxAscii - iMinAscii))
            return mapAsciiToImage[idx];
        
        return -1;
    }
    
    public final short getCharacterIndex(char character) {
        short       rtn_idx;
        int         idx;
        
        idx = ((short)character - iMinAscii);
        rtn_idx = getCharacterIndexInternal(character);

        return rtn_idx;

    }

    /**
     * Widths 5 and 6 with spacing 1 and zero offsets make "AB" 5 + 1 + 6 = 12; spacing goes only
     * between characters, and unknown characters add spacing but no width.
     */
    public short getTextWidth(String text) {
        if (uppercaseOnly) 
            text = slgToUpperCase(text);
        
        int width = 0;
        int length = text.length();

        for (int i = 0; i < length; i++) {
            char chr = text.charAt(i);
            
            if (chr == ' ') {
                width += iSpaceWidth;
            } else {
                int idx = getCharacterIndex(chr);
                if(idx != -1){
                    width += imgCharacters.getRectWidth(idx) + iOffsetLeft + iOffsetRight;
                }
            }
            if (i < length-1) width += iSpacing;
            
        }
        
        return (short)width;
    }

    /**
     * Returns the widest glyph in the text, ignoring spaces and unknown characters, or 0 if none
     * is found.
     */
    public short getFixedWidth(String text) {

        if (uppercaseOnly) 
            text = slgToUpperCase(text);
        
        int fixedwidth = 0;
        
        for(int i = 0; i < text.length(); i++) {
            short idx = getCharacterIndex( text.charAt(i) );
            if(idx != -1) {
                int charwidth = imgCharacters.getRectWidth(idx);
                fixedwidth = fixedwidth > charwidth ? fixedwidth : charwidth;
            }
        }
        return (short)fixedwidth;
    }
    
    /**
     * Width of the text drawn with a fixed character width
     * @param text Text
     * @param fixedwidth Width of each character, or 0 for proportional width
     * @return Total text width
     */
    public short getTextWidth(String text, int fixedwidth) {
        
        if (uppercaseOnly) 
            text = slgToUpperCase(text);
        
        if (fixedwidth == 0)
            return getTextWidth(text);

        // Every character, spaces included, counts as one fixed cell: "ABC" at width 8 with
        // spacing 1 gives 24 + 2 = 26.
        return (short)(fixedwidth * text.length() + iSpacing * (text.length()-1));
    }

    /**
     * One scratch clip array shared by all fonts, filled from the clip rectangle before each draw.
     */
    private static int rect[] = new int[4];
    
    public void drawText(Graphics g, String text, int x0, int y0, ClipRect cliprect) {
        if (uppercaseOnly)
            text = slgToUpperCase(text);
        
        rect[0] = cliprect.x0;
        rect[1] = cliprect.y0;
        rect[2] = cliprect.w;
        rect[3] = cliprect.h;
        
        int x = x0;
        int length = text.length();

        
        for(int i = 0; i < length; i++) {
            char chr = text.charAt(i);

            if (chr == ' ') {
                x += iSpaceWidth;
            } else {
                int idx = getCharacterIndex(chr);

                if(idx != -1) {
                    imgCharacters.drawImageClipped(g, idx, x+iOffsetLeft, y0+iOffsetTop, rect);
                    x += imgCharacters.getRectWidth(idx) + iOffsetLeft + iOffsetRight;
                }
            }
            // Spacing follows every character, the last one included, and an unknown character
            // advances only by the spacing.
            x += iSpacing;
        }
    }

    /**
     * Draws text with a fixed width per character, each glyph centred
     */
    public void drawText(Graphics g, String text, int x0, int y0, ClipRect cliprect, int fixedwidth) {
        if (uppercaseOnly)
            text = slgToUpperCase(text);
        
        if (fixedwidth == 0) {
            drawText(g, text, x0, y0, cliprect);
            return;
        }
        
        rect[0] = cliprect.x0;
        rect[1] = cliprect.y0;
        rect[2] = cliprect.w;
        rect[3] = cliprect.h;
        
        int x = x0;
        int iCentre;
        int length = text.length();

        for(int i = 0; i < length; i++) {
            char chr = text.charAt(i);

            if (chr == ' ') {
                x += fixedwidth;
            } else {
                int idx = getCharacterIndex(chr);

                if(idx != -1) {
                    // A glyph narrower than the cell is centred: cell width 10 and glyph width 6
                    // give (10 - 6) >> 1 = 2. Wider glyphs start at the cell edge.
                    iCentre = (fixedwidth > imgCharacters.getRectWidth(idx)) ? (fixedwidth - imgCharacters.getRectWidth(idx)) >> 1 : 0;
                    
                    imgCharacters.drawImageClipped(g, idx, x+iOffsetLeft+iCentre, y0+iOffsetTop, rect);
                    // Known glyphs advance by the full cell plus offsets; spaces advance by the
                    // cell alone.
                    x += fixedwidth + iOffsetLeft + iOffsetRight;
                }
            }
            x += iSpacing;
        }
    }

    /**
     * Splits text into lines no wider than width, breaking at spaces; a word wider than width
     * stands on a line of its own.
     */
    public String[] wrap(String text, int width) {
        java.util.Vector lines = new java.util.Vector();
        String line = "";
        int start = 0;
        // Running while start equals the length handles the last word after the final space. With
        // "one two three" and a width that fits only "one two", the result is "one two" and
        // "three". Empty text gives one empty line, and repeated spaces give empty words that keep
        // an extra space inside a line.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end == -1) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && getTextWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
