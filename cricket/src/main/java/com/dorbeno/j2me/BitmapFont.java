package com.dorbeno.j2me;

import javax.microedition.lcdui.Graphics;

/** Manages image strip glyphs as one entity, 
 * creates index array from charset. */
public final class BitmapFont {
    
    private short maxChar = 0;
    private short minChar = 255;
    private int maxGlyphHeight = 0;
    private String charset;
    private short[] charIndex;
    
    /** Spacing between each rendered character */
    public int charSpacing = 1;
    /** Pixels to add to the bounds of each rendered character */
    public int letterPadLeft = 0, letterPadRight = 0;
    /** Width of space characters. */
    public int spaceWidth = 4;
    /** The maximum width of each letter. **/
    public int maxGlyphWidth = 0;
    
    public int paddingTop = 0;
    public int paddingBottom = 0;
    
    /** The graphics for each letter   */
    public ImageSequence glyphs;
    
    /** Name of the glyph sequence in the image cache. */
    public String name;
    
    /** Construct a bitmap font. The charset is taken from
     * <code>AnimationSet.accumulated</code> and the glyphs from the
     * sequence with the provided name in the image cache. 
     * @param cache the image cache holding the glyph strip.
     * @param _name the name of the glyph sequence. */
    public BitmapFont(AnimationSet cache, String _name) {
        
        if(cache == null) return;
        
        // The charset is consumed from a static hand-off: it is read and then cleared, so each
        // accumulated charset belongs to exactly one font and a second font built without
        // refilling it will fail on charset.length().
        charset = AnimationSet.accumulated;
        AnimationSet.accumulated = null;
        
        name = _name;
        glyphs = cache.getSequence(name);
        // With a missing sequence the font keeps no charIndex, so any later lookup fails; callers
        // must not draw with such a font.
        if(glyphs == null) return;
        
        // set maximum glyph width
        for(short k = 0; k < glyphs.count; k++) {
            if(glyphs.regions[k].width > maxGlyphWidth) maxGlyphWidth = glyphs.regions[k].width;
        }
        
        // find the character range of the charset
        for(short k = 0; k < charset.length(); k++) {
            if(charset.charAt(k) > maxChar) maxChar = (short) charset.charAt(k);
            if(charset.charAt(k) < minChar) minChar = (short) charset.charAt(k);
        }
        
        // The table spans only minChar..maxChar, e.g. charset "AZ" gives 26 entries, most of them
        // -1 for characters with no glyph.
        charIndex = new short[maxChar - minChar + 1];
        for(short k = 0; k < maxChar - minChar + 1; k++) {
            charIndex[k] = -1;
        }
        
        for(short k = 0; k < charset.length(); k++) {
            // The k-th charset character maps to the k-th glyph region, so the strip must hold at
            // least charset.length() regions in the same order; a repeated character keeps its
            // last index.
            charIndex[(short)charset.charAt(k) - minChar] = k;
            if(glyphs.regions[k].height > maxGlyphHeight) 
                maxGlyphHeight = glyphs.regions[k].height;
        }
    }
    
    /**
     * Line height adds vertical padding to the tallest glyph in the charset, not to the tallest
     * glyph in any given string.
     */
    public final int getLineHeight() {
    	return maxGlyphHeight + paddingTop + paddingBottom;
    }
    
    /** Returns the index of the character map, given a char. Hard-coded
    * to return -1 if the char isn't in the image strip. */
    private short glyphIndex(char c) {
        // Chars outside the table range yield -1 instead of an out-of-bounds index.
        int i = (short)c - minChar;
        if(i < 0 || i > maxChar - minChar) return -1;
        else return charIndex[i];
    }
    
    /** Measure the screen area <code>text</code> would occupy if drawn in
     * the specified font. */
    public final Rect measure(String text) {
        short ascii;
        int result = 0;
        int height = 0;
        int charCap = text.length();
        
        for(int k = 0; k < charCap; k++) {
            // Spaces take spaceWidth even if the charset has a glyph for ' '.
            if(text.charAt(k) == ' ') {
                result += spaceWidth;
            } else {
                ascii = glyphIndex(text.charAt(k));
                // Characters with no glyph add no width but still get charSpacing below.
                if(ascii != -1) {
                    result += glyphs.regions[ascii].width + 
                        letterPadLeft + letterPadRight;
                    height = Math.max(height, glyphs.regions[ascii].height + 
                        paddingTop + paddingBottom);
                }
            }
            // Spacing falls only between characters, so "AB" with widths 5 and 6 and spacing 1
            // measures 12.
            if(k < charCap - 1) result += charSpacing;
        }
        
        return new Rect(0, 0, result, height);
    }
        
    /** Find the character in the string that has the largest width
     * and return that width in pixels. */
    public final int measureMaxWidth(String text) {
        short ascii;
        int maxWidth = 0;
        
        for(int k = 0; k < text.length(); k++) {
            ascii = glyphIndex(text.charAt(k));
            if(ascii != -1) {
                int width = glyphs.regions[ascii].width;
                maxWidth = (maxWidth > width) ? maxWidth : width;
            }
        }
        
        return maxWidth;
    }
    
    /** Measure a string with the specified width (in pixels) taken
     * by each character. If this is 0, the string is measured with
     * the glyphs' own widths. */
    public final Rect measureWrapped(String text, int width) {
        // Fixed-width cells: 3 chars at width 8 with spacing 1 give 3*8 + 2*1 = 26.
        if(width == 0) return measure(text);
        int result = text.length() * width + charSpacing 
          * (text.length() - 1);
        return new Rect(0, 0, result, getLineHeight());
    }
    
     /**
      * Shared static scratch array, so drawing is not reentrant across threads.
      */
     private static int[] rectBuffer = new int[4];

    /** Renders text on a single line, clipped to <code>bounds</code>. */
    public final void drawText(Graphics g, String text, int x, int y,
            Rect bounds) {
        rectBuffer[0] = bounds.x; rectBuffer[1] = bounds.y; rectBuffer[2] 
            = bounds.width; rectBuffer[3] = bounds.height;
        
        int cur = x;
        short ascii;
        int charCount = text.length();
        for(int k = 0; k < charCount; k++) 
        {
            ascii = glyphIndex(text.charAt(k));
            if(text.charAt(k) == ' ') {
                cur += spaceWidth;
            }
            
            else if(ascii != -1) {
                // Glyphs sit at y plus paddingTop, matching the height used by measure.
                glyphs.drawClipped(g, ascii, cur + letterPadLeft, y 
                    + paddingTop, rectBuffer);
                cur += glyphs.regions[ascii].width + letterPadLeft
                    + letterPadRight;
            }
            
            // Unlike measure, spacing is added after the last character too; this only moves the
            // unused end cursor.
            cur += charSpacing;
            
        }
    }
    
    /** Renders the text as evenly separated characters. */
    public final void drawTextCentered(Graphics g, String text, int x, int y,
            Rect bounds, int letterWidth)
    {
        // A width of 0 falls back to proportional drawing, as in measureWrapped.
        if(letterWidth == 0) { drawText(g, text, x, y, bounds); return; }
        rectBuffer[0] = bounds.x; rectBuffer[1] = bounds.y; rectBuffer[2] 
        = bounds.width; rectBuffer[3] = bounds.height;
    
	    int cur = x;
	    short ascii;
	    int charCount = text.length();
	    for(int k = 0; k < charCount; k++) 
	    {
	        ascii = glyphIndex(text.charAt(k));
	        if(text.charAt(k) == ' ') {
	            cur += letterWidth;
	        }
	        
	        else if(ascii != -1) {
	            // Narrow glyphs are centred in the cell by half the leftover, e.g. width 8 and
	            // glyph 5 give an offset of 1; wider glyphs are left-aligned and may overlap the
	            // next cell.
	            int center = (letterWidth > glyphs.regions[ascii].width) ?
	                (letterWidth - glyphs.regions[ascii].width) >> 1 : 0;
	            glyphs.drawClipped(g, ascii, cur + letterPadLeft + center, y 
	                    + paddingTop, rectBuffer);
	            cur += letterWidth + letterPadLeft + letterPadRight;
	        }
	        cur += charSpacing;
	    }
    }

}
