/*
 * Places child widgets along one axis, centering each one on its stored coordinate and also
 * centering it across the other axis of the box. children and positions are parallel vectors that
 * addChild fills together, so index i of one always matches index i of the other. onShow lets
 * every child lay itself out and then runs onTick, which ticks nested containers first so their
 * sizes are current before this box measures and positions them. Child coordinates stay relative
 * to the box, and paint shifts them to absolute only while each child draws.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AlignBox extends Widget2 {

   private Vector children;
   private Vector positions;
   private int layoutFlags;
   /**
    * When false, the box has no set size, and onTick grows it to fit its largest child along the
    * cross axis.
    */
   private boolean fixedSize = true;


   public AlignBox(int layoutFlags, boolean fixedSize) {
      this.layoutFlags = layoutFlags;
      this.fixedSize = fixedSize;
      this.children = new Vector();
      this.positions = new Vector();
      // A box without a fixed size starts at zero so that onTick can grow it from its children.
      if(!this.fixedSize) {
         Rect ownBounds = this.bounds;
         this.bounds.width = 0;
         ownBounds.height = 0;
      }

   }

   
   public void onShow() {
      for(int i = 0; i < this.children.size(); ++i) {
         Widget child;
         (child = (Widget)this.children.elementAt(i)).onLayout();
      }

      this.onTick();
   }

   
   public void onHide() {
   }

   
   public final void addChild(Widget child, int position) {
      this.children.addElement(child);
      this.positions.addElement(new Integer(position));
   }

   
   public final void removeAll() {
      this.children.removeAllElements();
      this.positions.removeAllElements();
   }

   
   public final Widget childAt(int index) {
      Widget child;
      return child = (Widget)this.children.elementAt(index);
   }

   
   public void onTick() {
      for(int i = 0; i < this.children.size(); ++i) {
         Widget child;
         // Nested containers are ticked before measuring so that their bounds already reflect
         // their own layout.
         if((child = (Widget)this.children.elementAt(i)) instanceof Widget2) {
            Widget2 container;
            (container = (Widget2)child).onTick();
         }
      }

      int count = this.children.size();
      // Bit 1 of layoutFlags lays the children out in a row; otherwise they form a column.
      if((this.layoutFlags & 1) != 0) {
         if(!this.fixedSize) {
            this.bounds.height = 0;

            for(int i = 0; i < count; ++i) {
               Widget child;
               if((child = (Widget)this.children.elementAt(i)).bounds.height > this.bounds.height) {
                  this.bounds.height = child.bounds.height;
               }
            }
         }

         for(int i = 0; i < count; ++i) {
            Widget child = (Widget)this.children.elementAt(i);
            int position = ((Integer)this.positions.elementAt(i)).intValue();
            // Example: position 50 and child width 20 give x 40, and box height 30 with child
            // height 10 gives y 10.
            child.bounds.x = (short)(position - child.bounds.width / 2);
            child.bounds.y = (short)((this.bounds.height - child.bounds.height) / 2);
         }
      } else {
         if(!this.fixedSize) {
            this.bounds.width = 0;

            for(int i = 0; i < count; ++i) {
               Widget child;
               if((child = (Widget)this.children.elementAt(i)).bounds.width > this.bounds.width) {
                  this.bounds.width = child.bounds.width;
               }
            }
         }

         for(int i = 0; i < count; ++i) {
            Widget child = (Widget)this.children.elementAt(i);
            int position = ((Integer)this.positions.elementAt(i)).intValue();
            child.bounds.y = (short)(position - child.bounds.height / 2);
            child.bounds.x = (short)((this.bounds.width - child.bounds.width) / 2);
         }
      }

   }

   
   public void paint(Graphics g) {
      int count = this.children.size();

      // Each child is moved into absolute coordinates, painted, then moved back, so its stored
      // bounds stay relative to this box between frames.
      for(int i = 0; i < count; ++i) {
         Widget child;
         (child = (Widget)this.children.elementAt(i)).bounds.x = (short)(child.bounds.x + this.bounds.x);
         child.bounds.y = (short)(child.bounds.y + this.bounds.y);
         child.paint(g);
         child.bounds.x = (short)(child.bounds.x - this.bounds.x);
         child.bounds.y = (short)(child.bounds.y - this.bounds.y);
      }

   }

   
   /**
    * The box itself never reports a hit.
    */
   public boolean contains(int x, int y) {
      return false;
   }
}
