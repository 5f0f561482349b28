/*
 * Keeps an ordered set of child widgets, each with a single anchor coordinate, and lays them out
 * as a row or a column centred on those anchors. layout calls every child's update and then
 * arrange, so children are sized before they are placed. arrange sizes the group's cross dimension
 * to its largest child, and paint temporarily offsets each child by the group's origin.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WidgetGroup extends Container {
   /**
    * Parallel vectors: the position at index i belongs to the child at index i, and addChild is
    * the only method that appends to them, always one to each.
    */
   private Vector children;
   private Vector childPositions;
   private int layoutMode;

   public WidgetGroup(int layoutMode) {
      this.layoutMode = layoutMode;
      this.children = new Vector();
      this.childPositions = new Vector();
      this.bounds.width = 0;
      this.bounds.height = 0;
   }

   public void layout() {
      for(int i = 0; i < this.children.size(); ++i) {
         Widget child;
         (child = (Widget)this.children.elementAt(i)).update();
      }

      this.arrange();
   }

   public void detach() {
   }

   public final void addChild(Widget child, int position) {
      this.children.addElement(child);
      this.childPositions.addElement(new Integer(position));
   }

   // bit 0 of layoutMode centres children on x positions in a row, otherwise on y positions in a column
   public void arrange() {
      int count;
      Widget child;
      int i;
      int position;
      Widget candidate;
      // Example in column mode: if the widest child is 100 and a child is 60 wide and 20 high at
      // position 50, it gets x 20 and y 40.
      if ((this.layoutMode & 1) != 0) {
         count = this.children.size();
         this.bounds.height = 0;

         for(i = 0; i < count; ++i) {
            if ((candidate = (Widget)this.children.elementAt(i)).bounds.height > this.bounds.height) {
               this.bounds.height = candidate.bounds.height;
            }
         }

         for(i = 0; i < count; ++i) {
            child = (Widget)this.children.elementAt(i);
            position = ((Integer)this.childPositions.elementAt(i)).intValue();
            child.bounds.x = (short)(position - (child.bounds.width >> 1));
            // Subtraction binds tighter than the shift, so this is (group height - child height) /
            // 2.
            child.bounds.y = (short)(this.bounds.height - child.bounds.height >> 1);
         }

      } else {
         count = this.children.size();
         this.bounds.width = 0;

         for(i = 0; i < count; ++i) {
            if ((candidate = (Widget)this.children.elementAt(i)).bounds.width > this.bounds.width) {
               this.bounds.width = candidate.bounds.width;
            }
         }

         for(i = 0; i < count; ++i) {
            child = (Widget)this.children.elementAt(i);
            position = ((Integer)this.childPositions.elementAt(i)).intValue();
            child.bounds.y = (short)(position - (child.bounds.height >> 1));
            child.bounds.x = (short)(this.bounds.width - child.bounds.width >> 1);
         }

      }
   }

   // children are stored relative to the group and shifted by its origin only while painting
   public void paint(Graphics graphics) {
      int count = this.children.size();

      for(int i = 0; i < count; ++i) {
         Widget child;
         (child = (Widget)this.children.elementAt(i)).bounds.x = (short)(child.bounds.x + this.bounds.x);
         child.bounds.y = (short)(child.bounds.y + this.bounds.y);
         child.paint(graphics);
         // The offset is undone after each child paints, so arrange and later frames keep seeing
         // coordinates relative to the group.
         child.bounds.x = (short)(child.bounds.x - this.bounds.x);
         child.bounds.y = (short)(child.bounds.y - this.bounds.y);
      }

   }

   public boolean handleKey(int keys, int event) {
      // By default the group handles no keys; subclasses override this.
      return false;
   }
}
