/*
 * Lays out child layers along one axis at fixed centre positions and draws them relative to this
 * page's own origin. layout first lays out nested screens so their sizes are known, then places
 * each item's centre at its stored position on the main axis and centres it on the other, then
 * lays nested screens out again with their positions made absolute. Item bounds stay relative to
 * the page: render and the final layout pass add the page origin for the call and subtract it
 * afterwards. start updates every item before layout, and handleInput reaches only the items that
 * are screens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Page2 extends Screen {
   private Vector items;
   private Vector itemPositions;
   private int layoutFlags;
   /**
    * When false, the page's cross-axis size is worked out in layout as the largest item's size;
    * when true, the existing bounds are kept.
    */
   private boolean autoSize = true;

   public Page2(int layoutFlags, boolean autoSize) {
      this.layoutFlags = layoutFlags;
      this.autoSize = autoSize;
      this.items = new Vector();
      this.itemPositions = new Vector();
      if(!this.autoSize) {
         this.bounds.width = 0;
         this.bounds.height = 0;
      }

   }

   public void start() {
      for(int i = 0; i < this.items.size(); ++i) {
         Layer item = (Layer)this.items.elementAt(i);
         item.update();
      }

      this.layout();
   }

   public void stop() {
   }

   /**
    * The item and its position are stored at the same index in two vectors, which layout reads
    * together.
    */
   public final void add(Layer item, int position) {
      this.items.addElement(item);
      this.itemPositions.addElement(new Integer(position));
   }

   public void layout() {
      Layer item;
      for(int i = 0; i < this.items.size(); ++i) {
         item = (Layer)this.items.elementAt(i);
         if(item instanceof Screen) {
            Screen screen = (Screen)item;
            screen.layout();
         }
      }

      int size = this.items.size();
      // Bit 1 selects horizontal placement. For example, with a page height of 40, an item 30x20
      // at position 100 gets x 85 and y 10.
      if((this.layoutFlags & 1) != 0) {
         // items placed along x, centred vertically
         if(!this.autoSize) {
            this.bounds.height = 0;

            for(int i = 0; i < size; ++i) {
               item = (Layer)this.items.elementAt(i);
               if(item.bounds.height > this.bounds.height) {
                  this.bounds.height = item.bounds.height;
               }
            }
         }

         for(int i = 0; i < size; ++i) {
            item = (Layer)this.items.elementAt(i);
            int position = ((Integer)this.itemPositions.elementAt(i)).intValue();
            item.bounds.x = (short)(position - item.bounds.width / 2);
            item.bounds.y = (short)((this.bounds.height - item.bounds.height) / 2);
         }
      } else {
         // items placed along y, centred horizontally
         if(!this.autoSize) {
            this.bounds.width = 0;

            for(int i = 0; i < size; ++i) {
               item = (Layer)this.items.elementAt(i);
               if(item.bounds.width > this.bounds.width) {
                  this.bounds.width = item.bounds.width;
               }
            }
         }

         for(int i = 0; i < size; ++i) {
            item = (Layer)this.items.elementAt(i);
            int position = ((Integer)this.itemPositions.elementAt(i)).intValue();
            item.bounds.y = (short)(position - item.bounds.height / 2);
            item.bounds.x = (short)((this.bounds.width - item.bounds.width) / 2);
         }
      }

      // Nested screens are laid out with their absolute origin so that their own children are
      // placed in screen coordinates, then shifted back to page-relative bounds.
      for(int i = 0; i < size; ++i) {
         item = (Layer)this.items.elementAt(i);
         if(item instanceof Screen) {
            item.bounds.x += this.bounds.x;
            item.bounds.y += this.bounds.y;
            Screen screen = (Screen)item;
            screen.layout();
            item.bounds.x -= this.bounds.x;
            item.bounds.y -= this.bounds.y;
         }
      }

   }

   public void render(Graphics g) {
      int size = this.items.size();

      for(int i = 0; i < size; ++i) {
         Layer item = (Layer)this.items.elementAt(i);
         // Shifted to absolute coordinates only for the duration of the draw.
         item.bounds.x += this.bounds.x;
         item.bounds.y += this.bounds.y;
         item.render(g);
         item.bounds.x -= this.bounds.x;
         item.bounds.y -= this.bounds.y;
      }

   }

   public void handleInput() {
      for(int i = 0; i < this.items.size(); ++i) {
         Layer item = (Layer)this.items.elementAt(i);
         if(item instanceof Screen) {
            Screen screen = (Screen)item;
            screen.handleInput();
         }
      }

   }
}
