/*
 * Holds a single child widget, taking the child's size in layout and painting it translated into
 * and clipped by the wrapper's own bounds. attach registers the wrapper with its parent's manager
 * only when the attached flag is set, and can also make a scene the root.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetWrapper extends Widget {
   public Container parent;
   public Widget child;
   public boolean enabled = false;
   public boolean attached = false;
   public Container scene = null;
   public Rect savedBounds;
   public Rect clipBounds = new Rect(0, 0, 0, 0);

   public WidgetWrapper(Container scene) {
      this.scene = scene;
      this.attached = true;
   }

   public WidgetWrapper(boolean attach) {
      this.attached = attach;
   }

   public final void layout() {
      if (this.child != null) {
         this.child.layout();
         super.bounds.width = this.child.bounds.width;
         super.bounds.height = this.child.bounds.height;
      }

   }

   public final void paint(Graphics g) {
      if (this.child != null) {
         // Paint the child with its bounds offset and clipped to this wrapper
         this.savedBounds = this.child.bounds;
         // The child's bounds are briefly swapped for the shared clipBounds and then restored. For
         // example, a wrapper at x 10 with width 50 and a child at x 5 with width 60 give x 15 and
         // width min(75, 60) - 15 = 45.
         this.clipBounds.x = (short)(super.bounds.x + this.child.bounds.x);
         this.clipBounds.y = (short)(super.bounds.y + this.child.bounds.y);
         this.clipBounds.width = (short)(FixedMath.min(this.clipBounds.x + this.child.bounds.width, super.bounds.x + super.bounds.width) - this.clipBounds.x);
         this.clipBounds.height = (short)(FixedMath.min(this.clipBounds.y + this.child.bounds.height, super.bounds.y + super.bounds.height) - this.clipBounds.y);
         this.child.bounds = this.clipBounds;
         this.child.paint(g);
         this.child.bounds = this.savedBounds;
      }

   }

   public final void attach() {
      // parent must already be set, since its manager is used without a check.
      if (this.attached) {
         this.parent.manager.addWidget(this.parent, this);
         if (this.scene != null) {
            this.parent.manager.setSceneRoot(this.scene, true);
         }
      }

   }
}
