/*
 * Wraps a single child widget, takes the child's size at layout, and paints the child with bounds
 * cut to this view's own rectangle. attach reports the wrapped widget to its owner's listener and,
 * when an overlay was given, asks the owner to dismiss it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ClippedView extends Widget {
   public Widget2 widget;
   public Widget child;
   public boolean active;
   public boolean attached;
   public Widget2 overlay;
   public Rect savedBounds;
   public Rect clipBounds;

   /**
    * child and widget are not set here; child must be assigned before layout or paint, and widget
    * before attach.
    */
   public ClippedView(boolean attached) {
      this.active = false;
      this.attached = false;
      this.overlay = null;
      this.clipBounds = new Rect(0, 0, 0, 0);
      this.attached = attached;
   }

   public ClippedView(Widget2 overlay) {
      this.active = false;
      this.attached = false;
      this.overlay = null;
      this.clipBounds = new Rect(0, 0, 0, 0);
      this.overlay = overlay;
      // Supplying an overlay always makes the view attached, so attach will dismiss that overlay.
      this.attached = true;
   }

   public final void onLayout() {
      this.child.onLayout();
      super.bounds.width = this.child.bounds.width;
      super.bounds.height = this.child.bounds.height;
   }

   public final void paint(Graphics g) {
      // temporarily swap the child's bounds for ones clipped to this view
      this.savedBounds = this.child.bounds;
      // Child offsets are relative to this view: view x 10 width 50 with child x 5 width 100 gives
      // x 15 and width min(115, 60) - 15 = 45.
      this.clipBounds.x = (short)(super.bounds.x + this.child.bounds.x);
      this.clipBounds.y = (short)(super.bounds.y + this.child.bounds.y);
      this.clipBounds.width = (short)(FixedMath.min(this.clipBounds.x + this.child.bounds.width, super.bounds.x + super.bounds.width) - this.clipBounds.x);
      this.clipBounds.height = (short)(FixedMath.min(this.clipBounds.y + this.child.bounds.height, super.bounds.y + super.bounds.height) - this.clipBounds.y);
      this.child.bounds = this.clipBounds;
      this.child.paint(g);
      // Putting the saved object back keeps the reused clipBounds from staying installed on the
      // child after painting.
      this.child.bounds = this.savedBounds;
   }

   public final void attach() {
      if(this.attached) {
         this.widget.owner.onItemChanged(this.widget, this);
         if(this.overlay != null) {
            this.widget.owner.onDismiss(this.overlay);
         }
      }

   }
}
