/*
 * A flow-layout container of Layer children, where addText splits text into one label per word.
 * reflow places the children left to right in rows, breaking where a row overflows or where an
 * index was stored in flags. It then shifts each child according to the alignFlags bits and
 * records the used area in content. render draws only the children overlapping the panel, offset
 * by the scroll. moveScroll keeps a 16.16 fixed-point scroll limited by content.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Panel extends Screen {
   public Vector children;
   /**
    * Child indexes at which a new row is forced, searched linearly by isBreakAt.
    */
   public Vector flags = new Vector();
   public int alignFlags = 0;
   public int mode;
   /**
    * -1 makes each row advance by its tallest child; any other value is a fixed row pitch.
    */
   public int lineGap = -1;
   public boolean needsNewRow = false;
   public Rect content = new Rect(0, 0, 0, 0);
   public int scrollX = 0;
   public int scrollY = 0;
   public boolean laidOut = true;
   public Rect hoverBounds;
   /**
    * 16.16 fixed-point scroll position; scrollY holds its integer part.
    */
   public int scrollOffset = 0;
   public Rect tempBounds = new Rect(0, 0, 0, 0);

   public Panel() {
      this.children = new Vector();
   }

   public final void add(Layer child) {
      this.children.addElement(child);
   }

   public final void clear() {
      this.needsNewRow = false;
      this.children.removeAllElements();
      this.flags.removeAllElements();
      this.laidOut = false;
   }

   public final void layout() {
      this.reflow();
   }

   public final void reset() {
      this.clear();
   }

   public final void addBreak(int index) {
      this.flags.addElement(new Integer(index));
   }

   public final boolean isBreakAt(int index) {
      for(int ii = 0; ii < this.flags.size(); ++ii) {
         Integer i;
         if ((i = (Integer)this.flags.elementAt(ii)).intValue() == index) {
            return true;
         }
      }

      return false;
   }

   // Places the children left to right, wrapping into rows, then applies the alignment flags
   public final void reflow() {
      this.laidOut = false;
      this.scrollX = 0;
      this.scrollY = 0;
      this.scrollOffset = 0;

      int ii;
      for(ii = 0; ii < this.children.size(); ++ii) {
         ((Layer)this.children.elementAt(ii)).update();
      }

      int rowheight = 0;
      int rowX = 0;
      int rowY = 0;
      int rowCount = 0;
      Vector rowWidths = new Vector();
      Vector rowCounts = new Vector();
      int maxWidth = 0;
      // With bit 128, rows wrap at the screen width and the panel then shrinks to its widest row.
      boolean fixedWidth = (this.alignFlags & 128) != 0;
      if (fixedWidth) {
         super.bounds.width = (short)Screen2.screenWidth;
      }

      for(ii = 0; ii < this.children.size(); ++ii) {
         Rect r = ((Layer)this.children.elementAt(ii)).bounds;
         // A child starts a new row when the current row is non-empty and would overflow, or at a
         // stored break. For example, at width 100, three children of width 40 sit at x 0 and 40,
         // then x 0 on the next row, giving row widths 80 and 40.
         if (rowCount > 0 && rowX + r.width > super.bounds.width || this.isBreakAt(ii)) {
            rowY += this.lineGap == -1 ? rowheight : this.lineGap;
            maxWidth = FixedMath.max(maxWidth, rowX);
            rowWidths.addElement(new Integer(rowX));
            rowCounts.addElement(new Integer(rowCount));
            rowCount = 0;
            rowheight = 0;
            rowX = 0;
         }

         rowheight = FixedMath.max(rowheight, r.height);
         r.x = (short)rowX;
         r.y = (short)rowY;
         rowX += r.width;
         ++rowCount;
      }

      // The last row is never closed inside the loop, so its height, width and count are added
      // here.
      rowY += this.lineGap == -1 ? rowheight : this.lineGap;
      maxWidth = FixedMath.max(maxWidth, rowX);
      rowWidths.addElement(new Integer(rowX));
      rowCounts.addElement(new Integer(rowCount));
      if (fixedWidth) {
         super.bounds.width = (short)maxWidth;
      }

      int ymax = rowY;
      if (this.alignFlags != 0) {
         int row = 0;
         int totalRows = rowWidths.size();
         int rowItems = ((Integer)rowCounts.elementAt(0)).intValue();
         int rowwidth = ((Integer)rowWidths.elementAt(0)).intValue();
         int column = 0;
         short rowy = 0;
         int lineHeight = 0;

         for(ii = 0; ii < this.children.size(); ++ii) {
            Rect r = ((Layer)this.children.elementAt(ii)).bounds;
            // A new row is seen when a child's y changes or a break is stored, and that row's
            // width and item count are then fetched.
            if (rowy != r.y || this.isBreakAt(ii)) {
               rowy = r.y;
               column = 0;
               ++row;
               rowwidth = ((Integer)rowWidths.elementAt(row)).intValue();
               rowItems = ((Integer)rowCounts.elementAt(row)).intValue();
               lineHeight = 0;
            }

            lineHeight = FixedMath.max(lineHeight, r.height);
            // Bit 1 centres each row, and bit 512 aligns it right. Bit 4 with bit 16 spreads the
            // slack across gaps, so width 100, row width 80 and 3 items shift by 0, 10 and 20. Bit
            // 4 alone shifts by slack*(column+1)/(items+2), which gives 4, 8 and 12.
            if ((this.alignFlags & 1) != 0) {
               r.x += (super.bounds.width - rowwidth) / 2;
            } else if ((this.alignFlags & 4) != 0) {
               if ((this.alignFlags & 16) != 0) {
                  if (rowItems > 1) {
                     r.x += (super.bounds.width - rowwidth) * column / (rowItems - 1);
                  } else {
                     r.x += (super.bounds.width - rowwidth) / 2;
                  }
               } else {
                  r.x += (super.bounds.width - rowwidth) * (column + 1) / (rowItems + 2);
               }
            } else if ((this.alignFlags & 512) != 0) {
               r.x += super.bounds.width - rowwidth;
            }

            // Bit 2 centres the whole block only when it fits. Bit 8 with 32 spreads rows over the
            // free height, and bit 8 alone centres it even when the offset is negative.
            if ((this.alignFlags & 2) != 0) {
               int offset;
               if ((offset = (super.bounds.height - ymax) / 2) > 0) {
                  r.y += offset;
               }
            } else if ((this.alignFlags & 8) != 0) {
               if ((this.alignFlags & 32) != 0) {
                  if (totalRows > 1) {
                     r.y += (super.bounds.height - ymax) * row / (totalRows - 1);
                  }
               } else {
                  r.y += (super.bounds.height - ymax) / 2;
               }
            }

            if (this.lineGap != -1 && this.lineGap > r.height) {
               r.y += (this.lineGap - r.height) >> 1;
            }

            // Without a fixed gap, a child is lowered to the middle of the tallest child seen so
            // far in its row.
            if (this.lineGap == -1 && lineHeight > r.height) {
               r.y += (lineHeight - r.height) >> 1;
            }

            ++column;
         }
      }

      this.content.x = 0;
      // content.y is the top of the centred block, never negative, and moveScroll uses it as the
      // upper scroll limit.
      this.content.y = (short)((this.alignFlags & 2) != 0 ? (super.bounds.height - ymax) / 2 : 0);
      this.content.y = (short)FixedMath.max(0, this.content.y);
      this.content.width = super.bounds.width;
      this.content.height = (short)ymax;
      this.laidOut = true;
   }

   public final void addText(BitmapFontMetrics font, String text) {
      this.laidOut = false;
      int i = 0;
      short charHeight = 0;
      // With bit 64, the font's widest character for this text is passed to every label.
      if ((this.alignFlags & 64) != 0) {
         charHeight = font.getMaxCharWidth(text);
      }

      // Split the text into words, each ending after a space or a line break
      while(i < text.length()) {
         if (this.needsNewRow) {
            this.addBreak(this.children.size());
            this.needsNewRow = false;
         }

         int start = i;
         // Each word keeps its trailing space or newline. For example, "ab cd\nef" gives "ab ",
         // "cd\n" and "ef", and the newline marks a break before the next word, even if that word
         // comes from a later call.
         int space = text.indexOf(32, start) + 1;
         int nl = text.indexOf('\n', start) + 1;
         if (space > 0 && (space < nl || nl == 0)) {
            i = space;
         } else if (nl > 0) {
            i = nl;
            this.needsNewRow = true;
         } else {
            i = text.length();
         }

         String word = text.substring(start, i);
         this.add(new TextLabel(font, word, charHeight));
      }

   }

   public final void render(Graphics g) {
      // Nothing is drawn until reflow has finished. The check inside the loop stops drawing if a
      // child's render left the panel needing layout again.
      if (this.laidOut) {
         Screen2.pushClip(super.bounds);

         for(int ii = 0; ii < this.children.size(); ++ii) {
            Layer w;
            if ((w = (Layer)this.children.elementAt(ii)).bounds.x + w.bounds.width + this.scrollX > 0 && w.bounds.x + this.scrollX < 0 + super.bounds.width && w.bounds.y + w.bounds.height + this.scrollY > 0 && w.bounds.y + this.scrollY < 0 + super.bounds.height) {
               if (!this.laidOut) {
                  break;
               }

               this.hoverBounds = w.bounds;
               this.tempBounds.x = (short)(super.bounds.x + w.bounds.x + this.scrollX);
               this.tempBounds.y = (short)(super.bounds.y + w.bounds.y + this.scrollY);
               this.tempBounds.width = (short)(FixedMath.min(this.tempBounds.x + w.bounds.width, super.bounds.x + super.bounds.width) - this.tempBounds.x);
               this.tempBounds.height = (short)(FixedMath.min(this.tempBounds.y + w.bounds.height, super.bounds.y + super.bounds.height) - this.tempBounds.y);
               // A child that starts left of the panel or is wider than it is first filled with a
               // fixed colour, after the graphics clip is reset to twice the screen size if
               // GlyphSheet marked it dirty.
               if (w.bounds.x < 0 || w.bounds.width > super.bounds.width) {
                  if (GlyphSheet.clipDirty) {
                     g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                     GlyphSheet.clipDirty = false;
                  }

                  g.setColor(16711680);
                  g.fillRect(this.tempBounds.x, this.tempBounds.y, this.tempBounds.width, this.tempBounds.height);
               }

               // As in WidgetWrapper, the child briefly takes the shared screen-space rectangle
               // and then gets its own bounds back.
               w.bounds = this.tempBounds;
               w.render(g);
               w.bounds = this.hoverBounds;
            }
         }

         Screen2.popClip();
      }

   }

   public final void handleInput() {
   }

   public final boolean moveScroll(int amount) {
      // The limits are converted to 16.16 on their magnitude, and scrollY truncates toward zero.
      // For example, content height 300, panel height 100 and content.y 0 allow -200 to 0 pixels,
      // and an amount of -5<<16 gives scrollY -5. The method returns true when the offset changed
      // or the amount was zero.
      int orig = this.scrollOffset;
      int min = -FixedMath.max(0, this.content.height - super.bounds.height);
      int max = -this.content.y;
      this.scrollOffset = FixedMath.clamp(this.scrollOffset + amount, min < 0 ? -(-min << 16) : min << 16, max < 0 ? -(-max << 16) : max << 16);
      this.scrollY = this.scrollOffset < 0 ? -(-this.scrollOffset >> 16) : this.scrollOffset >> 16;
      return orig != this.scrollOffset || amount == 0;
   }

   public final void start() {
   }

   public final void stop() {
   }
}
