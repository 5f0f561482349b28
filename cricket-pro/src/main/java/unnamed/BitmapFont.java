/*
 * Draws and measures strings using one frame group as glyph images, where the character at
 * position i of the charset is drawn with frame i. The constructor builds a lookup table that
 * covers every code from the lowest to the highest in the charset. glyphIndex reads that table,
 * and resolveChar adds fallbacks for characters the font lacks. measureWidth and measureText
 * predict how far drawText and drawTextSpaced advance, treating spaces, padding and charSpacing
 * the same way in proportional mode. Before each draw, the clip rectangle is copied into one
 * static array that every font shares.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

   private String charset;
   public FrameSet glyphs;
   private short[] charIndex;
   private short maxChar = 0;
   private short minChar = 255;
   private int maxHeight = 0;
   public int charSpacing = 1;
   public int spaceWidth = 4;
   public int maxGlyphWidth = 0;
   public int padTop = 0;
   public int padBottom = 0;
   public int padLeft = 0;
   public int padRight = 0;
   public String fontName;
   /**
    * Shared by all instances; drawText and drawTextSpaced overwrite it on every call.
    */
   private static int[] boundsScratch = new int[4];


   public BitmapFont(SpriteLoader loader, String name) {
      if(loader == null) {
      } else {
         // The charset is taken from a static field of the loader and then cleared, so it must be
         // set just before this constructor runs, and each font consumes it once.
         this.charset = SpriteLoader.charMap;
         SpriteLoader.charMap = null;
         this.fontName = name;
         this.glyphs = loader.getGroup(this.fontName);
         // If no glyph group exists under the name, the font keeps its default fields and gets no
         // lookup table.
         if(this.glyphs == null) {
         } else {
            for(short frame = 0; frame < this.glyphs.frameCount; ++frame) {
               this.maxGlyphWidth = FixedMath.max(this.glyphs.getWidth2(frame), this.maxGlyphWidth);
            }

            short i;
            // Finds the lowest and highest character codes in order to size the lookup table.
            for(i = 0; i < this.charset.length(); ++i) {
               if(this.charset.charAt(i) > this.maxChar) {
                  this.maxChar = (short)this.charset.charAt(i);
               }

               if(this.charset.charAt(i) < this.minChar) {
                  this.minChar = (short)this.charset.charAt(i);
               }
            }

            // Example: charset "AB" gives minChar 65 and maxChar 66, so the table has two entries;
            // any codes in between that are not in the charset stay -1.
            this.charIndex = new short[this.maxChar - this.minChar + 1];

            for(i = 0; i < this.maxChar - this.minChar + 1; ++i) {
               this.charIndex[i] = -1;
            }

            for(i = 0; i < this.charset.length(); ++i) {
               // Each entry holds the charset position, which is also the frame number in glyphs.
               this.charIndex[(short)this.charset.charAt(i) - this.minChar] = i;
               this.maxHeight = FixedMath.max(this.glyphs.getWidth2(i), this.maxHeight);
            }

         }
      }
   }

   /**
    * Shares the charset, glyph frames and lookup table with the source font instead of building
    * new ones.
    */
   public BitmapFont(BitmapFont source) {
      this.charset = source.charset;
      this.glyphs = source.glyphs;
      this.maxGlyphWidth = source.maxGlyphWidth;
      this.maxChar = source.maxChar;
      this.minChar = source.minChar;
      this.charIndex = source.charIndex;
      this.maxHeight = source.maxHeight;
      this.fontName = source.fontName;
      this.charSpacing = source.charSpacing;
   }

   
   public final short getLineHeight() {
      return (short)(this.maxHeight + this.padTop + this.padBottom);
   }

   
   public final short glyphIndex(char ch) {
      int index;
      // Codes below minChar or above maxChar return -1 without reading the table.
      return (index = (short)ch - this.minChar) >= 0 && index <= this.maxChar - this.minChar?this.charIndex[index]:-1;
   }

   
   public final short resolveChar(char ch) {
      short glyph;
      // Codes 0, 9, 10, 26 and 32 are returned as -1 when missing instead of being replaced.
      if((glyph = this.glyphIndex(ch)) == -1 && ch != 0 && ch != 9 && ch != 10 && ch != 26 && ch != 32) {
         // accented capitals fall back to their base letter
         if("\u00c0\u00c1\u00c2\u00c4".indexOf(ch) >= 0) {
            return this.glyphIndex('A');
         } else if("\u00c8\u00c9\u00ca\u00cb".indexOf(ch) >= 0) {
            return this.glyphIndex('E');
         } else if("\u00cc\u00cd\u00ce\u00cf".indexOf(ch) >= 0) {
            return this.glyphIndex('I');
         } else if("\u00d2\u00d3\u00d4\u00d6".indexOf(ch) >= 0) {
            return this.glyphIndex('O');
         } else if("\u00d9\u00da\u00db\u00dc".indexOf(ch) >= 0) {
            return this.glyphIndex('U');
         } else if("\u00d1".indexOf(ch) >= 0) {
            return this.glyphIndex('N');
         } else if("\u00c7".indexOf(ch) >= 0) {
            return this.glyphIndex('C');
         } else if(Character.isLowerCase(ch)) {
            return this.glyphIndex(Character.toUpperCase(ch));
         } else {
            short fallback;
            // Any other missing character is drawn as '$', or as 'X' when '$' is missing as well;
            // -1 is returned only if both are absent.
            if((fallback = this.glyphIndex('$')) == -1) {
               fallback = this.glyphIndex('X');
            }

            return fallback;
         }
      } else {
         return glyph;
      }
   }

   
   /**
    * Spaces add spaceWidth, resolved glyphs add their frame width plus left and right padding, and
    * charSpacing goes between characters but not after the last. Example: glyph widths 5 and 6
    * with no padding and spacing 1 give 5 + 1 + 6 = 12 for a two-letter string.
    */
   public final short measureWidth(String text) {
      int width = 0;
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         char ch;
         if((ch = text.charAt(i)) == 32) {
            width += this.spaceWidth;
         } else {
            short glyph;
            // A character with no glyph and no fallback still takes charSpacing but adds no width.
            if((glyph = this.resolveChar(ch)) != -1) {
               width += this.glyphs.getWidth2(glyph) + this.padLeft + this.padRight;
            }
         }

         if(i < length - 1) {
            width += this.charSpacing;
         }
      }

      return (short)width;
   }

   
   /**
    * Returns the largest frame width among the resolved glyphs of the text; TextFlow uses this as
    * a fixed cell width.
    */
   public final short measureMaxHeight(String text) {
      int result = 0;

      for(int i = 0; i < text.length(); ++i) {
         short glyph;
         if((glyph = this.resolveChar(text.charAt(i))) != -1) {
            result = FixedMath.max(result, this.glyphs.getWidth2(glyph));
         }
      }

      return (short)result;
   }

   
   public final short measureText(String text, int fixedWidth) {
      // With a nonzero fixedWidth, every character takes that width, plus charSpacing between
      // characters. Example: 3 characters with width 8 and spacing 1 give 24 + 2 = 26.
      return fixedWidth == 0?this.measureWidth(text):(short)(fixedWidth * text.length() + this.charSpacing * (text.length() - 1));
   }

   
   public final void drawText(Graphics g, String text, int x, int y, Rect clip) {
      // The clip is copied into the int array form that drawFrameClipped takes.
      boundsScratch[0] = clip.x;
      boundsScratch[1] = clip.y;
      boundsScratch[2] = clip.width;
      boundsScratch[3] = clip.height;
      int length = text.length();
      int penX = x;

      for(int i = 0; i < length; ++i) {
         char ch;
         if((ch = text.charAt(i)) == 32) {
            penX += this.spaceWidth;
         } else {
            short glyph;
            if((glyph = this.resolveChar(ch)) != -1) {
               // Each glyph is drawn at the pen position offset by the padding and clipped to the
               // given rectangle.
               this.glyphs.drawFrameClipped(g, glyph, penX + this.padLeft, y + this.padTop, boundsScratch);
               penX += this.glyphs.getWidth2(glyph) + this.padLeft + this.padRight;
            }
         }

         penX += this.charSpacing;
      }

   }

   
   /**
    * A fixedWidth of 0 falls back to proportional drawing; otherwise each character occupies a
    * cell of fixedWidth, and a space advances by exactly that width.
    */
   public final void drawTextSpaced(Graphics g, String text, int x, int y, Rect clip, int fixedWidth) {
      if(fixedWidth == 0) {
         this.drawText(g, text, x, y, clip);
      } else {
         boundsScratch[0] = clip.x;
         boundsScratch[1] = clip.y;
         boundsScratch[2] = clip.width;
         boundsScratch[3] = clip.height;
         int length = text.length();
         int penX = x;

         for(int i = 0; i < length; ++i) {
            char ch;
            if((ch = text.charAt(i)) == 32) {
               penX += fixedWidth;
            } else {
               short glyph;
               if((glyph = this.resolveChar(ch)) != -1) {
                  // center the glyph inside its fixed-width cell
                  int offset = fixedWidth > this.glyphs.getWidth2(glyph)?fixedWidth - this.glyphs.getWidth2(glyph) >> 1:0;
                  // Example: cell width 8 and glyph width 5 give an offset of (8 - 5) >> 1 = 1; a
                  // glyph at least as wide as its cell gets no offset.
                  this.glyphs.drawFrameClipped(g, glyph, penX + this.padLeft + offset, y + this.padTop, boundsScratch);
                  penX += fixedWidth + this.padLeft + this.padRight;
               }
            }

            penX += this.charSpacing;
         }

      }
   }

}
