/*
 * Keeps a list of items, stacks the ones whose active flag is false evenly down its height, paints
 * them, and moves a focus index with key presses. focusNext, refresh and the backward branch of
 * update step the index cyclically until it lands on an item that is sticky and not active, giving
 * up after twice the item count. The action key calls onItemAction on the focused item's target
 * parent and then pushes the item's anchor screen, if it has one.
 */
package com.dorbeno.j2me.lib.ui;

import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.text.item.Drawable;
import com.dorbeno.j2me.lib.text.item.Item;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FocusGroup extends Widget {
   public Vector items;
   /**
    * Index of the focused item; the wrap loops keep it within 0..size-1.
    */
   public int focusIndex = 0;
   public int flags = 1;
   /** Delay before the items slide in (written from its callers, MainMenuScreen and GameApp). */
   public int animDelay = 0;

   public FocusGroup() {
      this.items = new Vector();
   }

   public final void add(Item item) {
      this.items.addElement(item);
      // Setting target lets the action key reach this group's parent through item.target.parent.
      item.target = this;
   }

   public final void focusNext() {
      if (this.items.isEmpty()) {
         return;
      }

      // The step limit ends the search when no item qualifies: with 3 items it stops after 6
      // steps, back at the starting index.
      int retry = this.items.size() << 1;

      Item item;
      do {
         ++this.focusIndex;
         int total = this.items.size();

         // Wraps the index into 0..total-1; an empty vector returns above, since with total 0
         // this loop would never end.
         while(this.focusIndex < 0) {
            this.focusIndex += total;
         }

         while(this.focusIndex > total - 1) {
            this.focusIndex -= total;
         }

         item = (Item)this.items.elementAt(this.focusIndex);
      } while(--retry > 0 && (!item.sticky || item.active));

   }

   public final void refresh() {
      if (this.items.isEmpty()) {
         this.layout();
         return;
      }

      // Stepping back once makes the first pass of the loop re-test the current index, so focus
      // stays put if that item still qualifies.
      --this.focusIndex;
      int retry = this.items.size() << 1;

      Item item;
      do {
         ++this.focusIndex;
         int total = this.items.size();

         while(this.focusIndex < 0) {
            this.focusIndex += total;
         }

         while(this.focusIndex > total - 1) {
            this.focusIndex -= total;
         }

         item = (Item)this.items.elementAt(this.focusIndex);
      } while(--retry > 0 && (!item.sticky || item.active));

      for(int i = 0; i < this.items.size(); ++i) {
         item = (Item)this.items.elementAt(i);
         // Each item updates before layout so their heights are current when the gaps are worked
         // out.
         item.update();
      }

      this.layout();
   }

   public final void reset() {
   }

   public final void layout() {
      int margin = this.items.size();
      int totalHeight = 0;
      int itemCount = 0;

      int i;
      Item item;
      Drawable dw;
      for(i = 0; i < margin; ++i) {
         // Items whose active flag is set are skipped here and in paint.
         dw = (item = (Item)this.items.elementAt(i)).active ? null : item;
         if (dw != null) {
            totalHeight += dw.bounds.height;
            ++itemCount;
         }
      }

      // visible items are spread evenly over the height
      int gap = (this.bounds.height - totalHeight) / (itemCount + 1);
      // For a height of 100 and two items of 20, gap is (100-40)/3 = 20, so they land at y 20 and
      // 60; integer division can leave a few pixels at the bottom.
      int currentY = gap;

      for(i = 0; i < margin; ++i) {
         Rect rect = (item = (Item)this.items.elementAt(i)).active ? null : ((Drawable)item).bounds;
         if (rect != null) {
            if ((this.flags & 1) == 0) {
               if ((this.flags & 512) != 0) {
                  ;
               }
            }

            // Only x and y are set; each item keeps its own width and height, inset one pixel from
            // the left edge.
            rect.x = (short)(this.bounds.x + 1);
            rect.y = (short)(this.bounds.y + currentY);
            currentY += rect.height + gap;
         }
      }

   }

   public final void paint(Graphics g) {
      int margin = this.items.size();

      for(int i = 0; i < margin; ++i) {
         Item item;
         if (!(item = (Item)this.items.elementAt(i)).active) {
            item.paint(g);
         }
      }

   }

   public final void update() {
      // Key code 1 steps focus backward with the same wrap and step limit as focusNext, key code 8
      // steps forward.
      if (GameCanvas.isJustPressed(1)) {
         if (this.items.isEmpty()) {
            return;
         }

         FocusGroup group = this;
         int retry = this.items.size() << 1;

         Item candidate;
         do {
            --group.focusIndex;
            int total = group.items.size();

            while(group.focusIndex < 0) {
               group.focusIndex += total;
            }

            while(group.focusIndex > total - 1) {
               group.focusIndex -= total;
            }

            candidate = (Item)group.items.elementAt(group.focusIndex);
         } while(--retry > 0 && (!candidate.sticky || candidate.active));

      } else if (GameCanvas.isJustPressed(8)) {
         this.focusNext();
      } else {
         Item item;
         if (GameCanvas.isJustPressed(32784)) {
            item = (Item)this.items.elementAt(this.focusIndex);
            // Only sticky items respond to the action key.
            if (item.sticky) {
               item.target.parent.onItemAction(item.target, item);
               if (item.anchor != null) {
                  SceneCanvas.instance.pushScreen(item.anchor, true);
               }
            }
         }

      }
   }
}
