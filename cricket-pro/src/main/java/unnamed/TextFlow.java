/*
 * Lays out a list of widgets as wrapped lines of text-like items and draws the visible ones
 * through a scroll offset. appendText splits strings into word items, and a newline records a
 * line-break index that takes effect at the next item added. onTick first wraps the items to the
 * flow's width. If any flags are set, a second pass walks the same lines and shifts items
 * horizontally and vertically. onTick then records contentBounds, which scrollBy uses to limit
 * scrolling. paint draws each item in a temporary absolute rectangle and restores its relative
 * bounds afterwards.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextFlow extends Widget2 {

   public Vector items;
   public Vector lineBreaks = new Vector();
   /**
    * Bits used here: 1 centers lines, 4 distributes spare width, 16 with 4 spreads items to both
    * edges, 256 right-aligns, 2 centers the block vertically, 8 distributes spare height, 32 with
    * 8 spreads lines, 64 gives fixed-width glyph cells in appendText, and 128 sizes the flow to
    * its content.
    */
   public int flags = 0;
   /**
    * -1 makes each line as tall as its tallest item; any other value is a fixed line pitch.
    */
   public int lineSpacing = -1;
   /**
    * Set after a word ending in a newline, so the break is placed before the next item even if
    * that item arrives in a later appendText call.
    */
   public boolean breakPending = false;
   /**
    * The y offset and total height of the laid-out lines within the flow, updated by onTick.
    */
   public Rect contentBounds = new Rect(0, 0, 0, 0);
   public int scrollX = 0;
   public int scrollY = 0;
   public boolean layoutValid = true;
   /**
    * Scroll offset in 16.16 fixed point; scrollY holds its whole-pixel part.
    */
   public int scrollPos = 0;
   /**
    * savedBounds and tempBounds are swapped into an item only while paint draws it.
    */
   public Rect savedBounds;
   public Rect tempBounds = new Rect(0, 0, 0, 0);


   public TextFlow() {
      items = new Vector();
   }

   
   public final void addItem(Widget item) {
      this.items.addElement(item);
   }

   
   /**
    * Marks the layout invalid, so paint draws nothing until onTick lays out again.
    */
   public final void clear() {
      this.breakPending = false;
      this.items.removeAllElements();
      this.lineBreaks.removeAllElements();
      this.layoutValid = false;
   }

   
   public final void onShow() {
      this.onTick();
   }

   
   public final void onHide() {
      this.clear();
   }

   
   public final void addLineBreak(int index) {
      this.lineBreaks.addElement(new Integer(index));
   }

   
   /**
    * Linear search; index is the position of the item that starts a new line.
    */
   public final boolean hasLineBreak(int index) {
      for(int i = 0; i < this.lineBreaks.size(); ++i) {
         Integer lineBreak;
         if((lineBreak = (Integer)this.lineBreaks.elementAt(i)).intValue() == index) {
            return true;
         }
      }

      return false;
   }

   
   public final void onTick() {
      this.layoutValid = false;
      // Any previous scroll is discarded because positions are rebuilt from zero.
      this.scrollX = this.scrollY = this.scrollPos = 0;
      int itemCount = this.items.size();

      for(int i = 0; i < itemCount; ++i) {
         Widget item = (Widget)this.items.elementAt(i);
         item.onLayout();
      }

      int lineWidth = 0;
      int lineY = 0;
      int lineItems = 0;
      Vector lineWidths = new Vector();
      Vector lineCounts = new Vector();
      int maxWidth = 0;
      // With bit 128, items wrap at the screen width, and the flow then shrinks to its widest
      // line.
      if((this.flags & 128) != 0) {
         this.bounds.width = (short)BaseCanvas.screenWidth;
      }

      int lineHeight = 0;

      for(int i = 0; i < itemCount; ++i) {
         Widget item;
         Rect itemBounds = (item = (Widget)this.items.elementAt(i)).bounds;
         // A new line starts when the item would overflow a non-empty line or when a break is
         // recorded at its index. A break at index 0 records an empty first line, so line numbers
         // match the second pass. Example: width 100 with items 60 and 50 wide puts the second
         // item on line two, at a y equal to the first line's height.
         if ((lineItems > 0 && lineWidth + itemBounds.width > this.bounds.width) || hasLineBreak(i)) {
            lineY += this.lineSpacing == -1 ? lineHeight : this.lineSpacing;
            maxWidth = FixedMath.max(maxWidth, lineWidth);
            lineWidths.addElement(new Integer(lineWidth));
            lineCounts.addElement(new Integer(lineItems));
            lineWidth = 0;
            lineItems = 0;
            lineHeight = 0;
         }

         lineHeight = FixedMath.max(lineHeight, itemBounds.height);
         itemBounds.x = (short)lineWidth;
         itemBounds.y = (short)lineY;
         lineWidth += itemBounds.width;
         ++lineItems;
      }

      // The last line is closed here because the loop only closes a line when the next one begins.
      int totalHeight = lineY + (this.lineSpacing == -1 ? lineHeight : this.lineSpacing);
      int widest = FixedMath.max(maxWidth, lineWidth);
      lineWidths.addElement(new Integer(lineWidth));
      lineCounts.addElement(new Integer(lineItems));
      if((this.flags & 128) != 0) {
         this.bounds.width = (short)widest;
      }

      if(this.flags != 0) {
         int line = 0;
         int lineTotal = lineWidths.size();
         int countInLine = ((Integer)lineCounts.elementAt(0)).intValue();
         int widthOfLine = ((Integer)lineWidths.elementAt(0)).intValue();
         int indexInLine = 0;
         short currentY = 0;
         int rowHeight = 0;

         for(int i = 0; i < itemCount; ++i) {
            Widget item = (Widget)this.items.elementAt(i);
            Rect itemBounds = item.bounds;
            // A line begins where the first-pass y changes or a break was recorded, mirroring how
            // the first pass split the lines; currentY keeps the unshifted y, so shifts applied
            // below do not affect this test.
            if(currentY != itemBounds.y || this.hasLineBreak(i)) {
               currentY = itemBounds.y;
               indexInLine = 0;
               ++line;
               widthOfLine = ((Integer)lineWidths.elementAt(line)).intValue();
               countInLine = ((Integer)lineCounts.elementAt(line)).intValue();
               rowHeight = 0;
            }

            rowHeight = FixedMath.max(rowHeight, itemBounds.height);
            if((this.flags & 1) != 0) {
               // Adds half of the line's spare width.
               itemBounds.x = (short)(itemBounds.x + (this.bounds.width - widthOfLine) / 2);
            } else if((this.flags & 4) != 0) {
               if((this.flags & 16) != 0) {
                  if(countInLine > 1) {
                     // Spare width is spread across the gaps, so the first item stays put and the
                     // last ends at the right edge. Example: width 100, line width 70 and 3 items
                     // shift them by 0, 15 and 30.
                     itemBounds.x = (short)(itemBounds.x + (this.bounds.width - widthOfLine) * indexInLine / (countInLine - 1));
                  } else {
                     itemBounds.x = (short)(itemBounds.x + (this.bounds.width - widthOfLine) / 2);
                  }
               } else {
                  // Example: spare width 30 and 3 items shift them by 30*1/5 = 6, then 12, then
                  // 18.
                  itemBounds.x = (short)(itemBounds.x + (this.bounds.width - widthOfLine) * (indexInLine + 1) / (countInLine + 2));
               }
            } else if((this.flags & 256) != 0) {
               itemBounds.x = (short)(itemBounds.x + this.bounds.width - widthOfLine);
            }

            int offsetY;
            if((this.flags & 2) != 0) {
               // Centering only moves content down; content taller than the flow stays at the top.
               if((offsetY = (this.bounds.height - totalHeight) / 2) > 0) {
                  itemBounds.y = (short)(itemBounds.y + offsetY);
               }
            } else if((this.flags & 8) != 0) {
               if((this.flags & 32) != 0) {
                  if(lineTotal > 1) {
                     // Spreads the lines so the first stays at the top and the last reaches the
                     // bottom; a single line is not moved.
                     itemBounds.y = (short)(itemBounds.y + (this.bounds.height - totalHeight) * line / (lineTotal - 1));
                  }
               } else {
                  // Unlike bit 2, this offset may be negative.
                  itemBounds.y = (short)(itemBounds.y + (this.bounds.height - totalHeight) / 2);
               }
            }

            // Items shorter than the fixed pitch are centered within it.
            if(this.lineSpacing != -1 && this.lineSpacing > itemBounds.height) {
               itemBounds.y = (short)(itemBounds.y + (this.lineSpacing - itemBounds.height >> 1));
            }

            // Items shorter than the tallest item seen so far on their line are centered against
            // that height.
            if(this.lineSpacing == -1 && rowHeight > itemBounds.height) {
               itemBounds.y = (short)(itemBounds.y + (rowHeight - itemBounds.height >> 1));
            }

            ++indexInLine;
         }
      }

      this.contentBounds.x = 0;
      this.contentBounds.y = (short)((this.flags & 2) != 0?(this.bounds.height - totalHeight) / 2:0);
      // Kept non-negative so that scrollBy's upper limit stays at or below zero.
      this.contentBounds.y = (short)FixedMath.max(0, this.contentBounds.y);
      this.contentBounds.width = this.bounds.width;
      this.contentBounds.height = (short)totalHeight;
      this.layoutValid = true;
   }

   
   /**
    * Splits text into items that each keep their trailing space or newline. Example: "ab cd\nef"
    * yields "ab ", "cd\n" and "ef", with a break recorded before "ef".
    */
   public final void appendText(BitmapFont font, String text) {
      this.layoutValid = false;
      int pos = 0;
      short itemWidth = 0;
      // Bit 64 gives every word cells as wide as the widest glyph in the whole text.
      if((this.flags & 64) != 0) {
         itemWidth = font.measureMaxHeight(text);
      }

      while(pos < text.length()) {
         if(this.breakPending) {
            this.addLineBreak(this.items.size());
            this.breakPending = false;
         }

         int start = pos;
         int afterSpace = text.indexOf(' ', start) + 1;
         int afterNewline = text.indexOf('\n', start) + 1;
         // Takes the newline when there is no later space or the newline comes first; if neither
         // exists, the rest of the text becomes one item.
         if(afterSpace <= 0 || afterSpace >= afterNewline && afterNewline != 0) {
            if(afterNewline > 0) {
               pos = afterNewline;
               this.breakPending = true;
            } else {
               pos = text.length();
            }
         } else {
            pos = afterSpace;
         }

         String word = text.substring(start, pos);
         this.addItem(new TextItem(font, word, itemWidth));
      }

   }

   
   public final void paint(Graphics g) {
      if(!this.layoutValid) {
      } else {
         BaseCanvas.pushClip(this.bounds);

         for(int i = 0; i < this.items.size(); ++i) {
            Widget item;
            // Only items that overlap the flow's area after scrolling are drawn.
            if(((item = (Widget)this.items.elementAt(i)).bounds.x + item.bounds.width + this.scrollX > 0 && item.bounds.x + this.scrollX < 0 + this.bounds.width && item.bounds.y + item.bounds.height + this.scrollY > 0 && item.bounds.y + this.scrollY < 0 + this.bounds.height)) {
               if(!this.layoutValid) {
                  break;
               }

               this.savedBounds = item.bounds;
               this.tempBounds.x = (short)(this.bounds.x + item.bounds.x + this.scrollX);
               this.tempBounds.y = (short)(this.bounds.y + item.bounds.y + this.scrollY);
               // Width and height are cut at the flow's right and bottom edges, in screen
               // coordinates.
               this.tempBounds.width = (short)(FixedMath.min((int)(this.tempBounds.x + item.bounds.width), (int)(this.bounds.x + this.bounds.width)) - this.tempBounds.x);
               this.tempBounds.height = (short)(FixedMath.min((int)(this.tempBounds.y + item.bounds.height), (int)(this.bounds.y + this.bounds.height)) - this.tempBounds.y);
               item.bounds = this.tempBounds;
               item.paint(g);
               item.bounds = this.savedBounds;
            }
         }

         BaseCanvas.popClip();
      }
   }

   
   public final boolean contains(int x, int y) {
      // True when a key bit in mask 9 is set in keyFlags but not in frameKeyFlags.
      return ((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.keyFlags & 9) != 0;
   }

   
   public final boolean scrollBy(int delta) {
      int previous = this.scrollPos;
      int top = -this.contentBounds.y;
      // Scrolling runs from top, the negated content offset, down to bottom, the negative of the
      // overflow height. Example: content 300 high in a flow 100 high with offset 0 allows
      // scrolling from 0 down to -200 pixels.
      int bottom = -FixedMath.max(0, this.contentBounds.height - this.bounds.height);
      // scroll position is kept in 16.16 fixed point
      this.scrollPos = FixedMath.clamp(this.scrollPos + delta, (bottom < 0?-(-bottom << 16):bottom << 16), top < 0?-(-top << 16):top << 16);
      // The sign is handled separately so that the whole-pixel part truncates toward zero.
      top = this.scrollPos < 0?-(-this.scrollPos >> 16):this.scrollPos >> 16;
      this.scrollY = top;
      // Returns false only when a nonzero delta was fully absorbed by a limit.
      if(previous == this.scrollPos && delta != 0) {
         return false;
      } else {
         return true;
      }
   }
}
