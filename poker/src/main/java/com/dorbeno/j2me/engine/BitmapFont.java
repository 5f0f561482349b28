package com.dorbeno.j2me.engine;

import javax.microedition.lcdui.Graphics;

import unnamed.ImageBank;
import unnamed.Sprite;

/**
 * Custom bitmap font renderer that reads per-character advance widths,
 * heights, and offsets from the frames of an ".is" sprite.
 */
public final class BitmapFont {

  private int[] advances;
  private int[] widths;
  private int[] bearings;
  private int[] offsets;
  public int maxHeight;
  public int lineHeight;
  private ImageBank reader;
  private Sprite glyphs;

  // Shared scratch array for measureBounds()
  private static int[] scratch = new int[4];

  /**
   * Loads "/name.is" sprite and reads character metadata.
   * Advance = anchor_x + pivot_x, Height = pivot_y + anchor_y.
   * Max height = tallest character, line height = average height.
   */
  public BitmapFont(String name) {
    // Frame i is the glyph for char i+32, so character codes index the metric arrays directly.
    reader = new ImageBank("/" + name + ".is", true);
    glyphs = reader.getSprite(name);

    int count = glyphs.frameCount;
    advances = new int[count];
    widths = new int[count];
    bearings = new int[count];
    offsets = new int[count];

    int max = 0, total = 0;

    for (int i = 0; i < count; i++) {
      int offX = glyphs.getAnchorX(i);
      offsets[i] = offX;
      advances[i] = offX + glyphs.getPivotX(i);

      int w = glyphs.getPivotY(i);
      widths[i] = w;

      int h = glyphs.getAnchorY(i);
      bearings[i] = h;

      int charH = w + h;
      if (charH > max) max = charH;
      total += charH;
    }

    maxHeight = max;
    // Dividing by count throws if the sprite has no frames.
    lineHeight = total / count;
  }

  public final int getLineHeight() {
    return lineHeight;
  }

  /**
   * Maps ISO-8859-1 extended characters to the custom font frame layout.
   */
  public static char[] mapCharset(char[] text, int start, int length) {
    for (int i = 0; i < length; i++) {
      char c = text[i];
      // Only chars outside 32..90 are remapped. The start argument is ignored, and the loop always
      // begins at index 0.
      if (c > 90 || c < 32) {
        switch (c) {
          case 161:
            c = 160;
            break;
          case 1:
            c = 162;
            break;
          case 2:
            c = 163;
            break;
          case 3:
            c = 164;
            break;
          case 4:
            c = 165;
            break;
          case 91:
            c = 166;
            break;
          case 93:
            c = 167;
            break;
          case 191:
            c = 161;
            break;
          case 140:
          case 338:
            c = 168;
            break;
          case 169:
            c = 91;
            break;
          default:
            if (c >= 192) {
              // Latin-1 letters from 192 shift down by 96, so 192 maps to 96 and 224 maps to 128.
              c = (char) (64 + (c - 192) + 32);
              break;
            }
            break;
        }
      }
      text[i] = c;
    }
    return text;
  }

  /**
   * Measures pixel width of a string, accounting for line breaks.
   * Returns the widest line's pixel width.
   */
  public final int measureWidth(char[] text, int start, int end) {
    int lineW = 0, maxW = 0;
    for (int i = start; i < end; i++) {
      char c = text[i];
      if (c == 0) break;
      if (c == '\n') {
        if (lineW > maxW) maxW = lineW;
        lineW = 0;
      } else {
        // Assumes c >= 32 and within the frame count; anything else indexes out of bounds.
        lineW += advances[c - 32];
      }
    }
    if (lineW > maxW) maxW = lineW;
    return maxW;
  }

  /**
   * Measures total pixel height of a multi-line string.
   * Accounts for half-height spacing after consecutive newlines.
   */
  public final int measureHeight(char[] text, int start, int end) {
    int lineH = 0, totalH = 0;
    // Scanning always starts at index 0, whatever the start argument is.
    for (int i = 0; i < end; i++) {
      char c = text[i];
      if (c == 0) break;
      if (c == '\n') {
        if (i > 0 && text[i - 1] == '\n') {
          // An empty line, meaning a second newline in a row, adds only half the normal line step.
          // With lineHeight 12, a full step is 10 and a half step is 5.
          lineH = (lineHeight - 2 >> 1);
        } else {
          lineH = lineHeight - 2;
        }
        totalH += lineH;
      } else {
        int h = widths[c - 32]; // pivotY = character glyph height
        if (lineH < h) lineH = h;
      }
    }
    totalH += lineH;
    return totalH;
  }

  /**
   * Gets the bounding box of a text block.
   * Returns [width, minY, maxY, height] where minY is offset from baseline.
   * The returned array is a shared scratch buffer — don't hold references.
   */
  public final int[] measureBounds(char[] text, int start, int end) {
    int lineW = 0, maxW = 0;
    int maxH = 0, minTop = maxHeight - 1, totalH = 0;

    // Mutates the caller's whole array: chars at or above 224 drop by 128, and this runs over the
    // full length, not just up to end.
    for (int i = 0; i < text.length; i++) {
      char c = text[i];
      if (c >= 224) {
        c -= 128;
        text[i] = c;
      }
    }

    for (int i = 0; i < end; i++) {
      char c = text[i];
      if (c == 0) break;
      if (c == '\n') {
        if (lineW > maxW) maxW = lineW;
        lineW = 0;
        // Adds the tallest glyph bottom seen so far. maxH is not reset per line, so later lines
        // count at least the height of earlier ones.
        totalH += maxH;
      } else {
        int ch = c - 32;
        int top = bearings[ch];
        if (top < minTop) minTop = top;
        int bot = top + widths[ch];
        if (maxH < bot) maxH = bot;
        lineW += advances[ch];
      }
    }
    if (lineW > maxW) maxW = lineW;
    totalH += maxH;

    scratch[0] = maxW;
    scratch[1] = minTop;
    scratch[2] = maxH;
    scratch[3] = totalH;
    return scratch;
  }

  public final int getMaxHeight() {
    return maxHeight;
  }

  public final int stringWidth(String str) {
    return measureWidth(str.toCharArray(), 0, str.length());
  }

  public final void drawString(Graphics g, String str, int x, int y, int anchor) {
    // The length is passed as the start parameter, which drawWrapped uses as the end bound of its
    // loop.
    drawWrapped(g, str.toCharArray(), str.length(), x, y, anchor);
  }

  public final void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
    drawWrapped(g, text, text.length, x, y, anchor);
  }

  /**
   * Core drawing method: renders text with newline support and anchor alignment.
   * Handles center (bit 0) and right (bit 3) alignment for each line.
   */
  private void drawWrapped(Graphics g, char[] text, int start, int x, int y, int anchor) {
    int clipY = g.getClipY();
    int clipH = g.getClipHeight();
    int clipX = g.getClipX();
    int clipW = g.getClipWidth();

    int pixelOffset = 0;
    int yOffset = 0;
    int xBase = x;

    // Pre-calculate alignment for first line
    if ((anchor & Graphics.HCENTER) == Graphics.HCENTER || (anchor & Graphics.RIGHT) == Graphics.RIGHT) {
      // Extract first line to measure width
      int lineEnd = text.length;
      for (int i = 0; i < text.length; i++) {
        if (text[i] == '\n') {
          lineEnd = i;
          break;
        }
        if (text[i] == 0) break;
      }
      int lineW = measureWidth(text, 0, lineEnd);
      if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
        xBase = x - (lineW >> 1);
      } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
        xBase = x - lineW;
      }
    }

    for (int i = 0; i < start; i++) {
      char c = text[i];
      if (c == 0) return;

      int frame = c - 32;
      int drawY = y + yOffset;

      if (c == '\n') {
        // Add extra spacing for consecutive newlines
        if (i > 0 && text[i - 1] == '\n') {
          yOffset += (lineHeight - 2 >> 1);
        } else {
          yOffset += lineHeight - 2;
        }
        pixelOffset = 0;
        xBase = x;

        // Pre-calculate alignment for next line
        if ((anchor & Graphics.LEFT) != Graphics.LEFT) { // not left-aligned
          int lineStart = i + 1;
          int lineEnd = text.length;
          for (int j = lineStart; j < text.length; j++) {
            if (text[j] == '\n') {
              lineEnd = j;
              break;
            }
            if (text[j] == 0) break;
          }
          int lineW = measureWidth(text, lineStart, lineEnd);
          if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            xBase = x - (lineW >> 1);
          } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            xBase = x - lineW;
          }
        }
      } else {
        // Skip off-screen vertically
        if (drawY + 11 < clipY || drawY > clipY + clipH) {
          // pass
        } else {
          int drawX = xBase + pixelOffset + offsets[frame];
          // Draw character if it has a visible glyph and is within horizontal clip
          if (c != 32 && drawX >= clipX && drawX <= clipX + clipW) {
            glyphs.paintFrameClipped(g, frame, drawX, drawY);
          }
          // Each step is the advance, which equals pivot plus anchor.
          pixelOffset += advances[frame];
        }
      }
    }
  }

  /**
   * Draws text, skipping characters that fall outside the horizontal clip bounds.
   */
  public final void drawClipped(Graphics g, char[] text, int x, int y) {
    int clipX = g.getClipX();
    int clipW = g.getClipWidth();
    int pixelOffset = 0;

    for (int c : text) {
      if (c == 0) return;

      int frame = c - 32;

      if (c == '\n') {
        y += lineHeight;
        pixelOffset = 0;
      } else {
        int drawX = x + pixelOffset + offsets[frame];
        if (c != 32 && drawX >= clipX && drawX <= clipX + clipW) {
          glyphs.paintFrameClipped(g, frame, drawX, y);
        }
        pixelOffset += advances[frame];
      }
    }
  }

  /**
   * Splits a string into lines that fit within maxWidth.
   * Breaks at spaces when the line would exceed the width limit.
   */
  public final char[][] splitLines(String str, int maxWidth) {
    int lineCount = 0;
    int lineStart = 0;
    int lastSpace = -1;
    char[] chars = str.toCharArray();
    // Sized so that every line, which holds at least one char, gets an entry.
    String[] lines = new String[chars.length + 1]; // one entry per possible line

    for (int i = 0; i < chars.length; i++) {
      // Width is checked only at spaces, so a long final word is handled after the loop.
      if (str.charAt(i) == 32) { // space
        int segmentWidth = measureWidth(chars, lineStart, i);
        if (segmentWidth > maxWidth) {
          if (lastSpace > lineStart) {
            // Break at last space
            lines[lineCount++] = str.substring(lineStart, lastSpace);
            // Skip leading spaces on next line
            lineStart = lastSpace + 1;
            while (lineStart < str.length() && str.charAt(lineStart) == 32) lineStart++;
          }
          lastSpace = i;
        } else {
          lastSpace = i;
        }
      }
    }

    // Handle remaining text
    int finalWidth = measureWidth(chars, lineStart, chars.length);
    if (finalWidth > maxWidth && lastSpace > lineStart) {
      lines[lineCount++] = str.substring(lineStart, lastSpace);
      lineStart = lastSpace + 1;
      while (lineStart < str.length() && str.charAt(lineStart) == 32) lineStart++;
    }
    if (chars.length > lineStart) {
      lines[lineCount++] = str.substring(lineStart, chars.length);
    }

    char[][] result = new char[lineCount][];
    for (int i = 0; i < lineCount; i++) {
      result[i] = lines[i].toCharArray();
    }
    return result;
  }

  /**
   * In-place word wrap: inserts newline characters (char 10) mutating the
   * char array where spaces occur when a line exceeds maxWidth.
   */
  public final void wrapText(char[] text, int maxWidth) {
    int len = text.length;
    int lastBreak = -1;
    int nextChar = 0;

    while (nextChar < len) {
      int lineStart = nextChar;
      for (int i = nextChar; i < len; i++) {
        // nextChar moves with i. A space or newline whose line has reached maxWidth becomes '\n'
        // at the last recorded break, and scanning resumes after it.
        char c = text[nextChar++];
        if (c == 0) return;
        if (c != 32 && c != '\n') {
          if (c == '\n') break;
          if (nextChar >= len) {
            if (measureWidth(text, lineStart, nextChar) >= maxWidth && maxWidth > 0 && lastBreak >= lineStart) {
              text[lastBreak] = '\n';
              nextChar = i + 1;
            }
            break;
          }
          if (text.length > nextChar && text[nextChar] == 0) break;
        } else {
          if (measureWidth(text, lineStart, nextChar) >= maxWidth && maxWidth > 0) {
            if (lastBreak < lineStart) lastBreak = nextChar - 1;
            nextChar = lastBreak;
            nextChar++;
            text[lastBreak] = '\n';
            break;
          }
          lastBreak = nextChar - 1;
        }
      }
    }
  }
}
