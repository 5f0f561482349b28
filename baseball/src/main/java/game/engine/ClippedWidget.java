/*
 * Shows a child widget through this widget's window. update copies the child's size, and paint
 * briefly swaps the child's bounds for a shared rectangle offset by this widget's position and cut
 * at its right and bottom edges. The child paints against that rectangle, and its own bounds are
 * restored afterwards.
 */
package game.engine;

import unnamed.Rect;

import javax.microedition.lcdui.Graphics;

public final class ClippedWidget extends Widget {
    public Screen screen;
    public Widget child;
    public boolean clipEnabled = false;
    public boolean transparent = false;
    public boolean disabled = false;
    public Screen owner = null;
    private Rect savedRect;
    private Rect clipRect = new Rect(0, 0, 0, 0);

    public ClippedWidget(boolean transparent) {
        this.transparent = transparent;
    }

    public ClippedWidget(Screen owner) {
        this.owner = owner;
        this.transparent = true;
    }

    public final void update() {
        this.child.update();
        this.bounds.width = this.child.bounds.width;
        this.bounds.height = this.child.bounds.height;
    }

    public final void paint(Graphics g) {
        // Keeps the child's real bounds object so it can be put back once painting ends.
        this.savedRect = this.child.bounds;
        this.clipRect.x = (short)(this.bounds.x + this.child.bounds.x);
        this.clipRect.y = (short)(this.bounds.y + this.child.bounds.y);
        // Width is cut at this widget's right edge. For example, bounds x=10 and width=50 with
        // child x=5 and width=100 give clipRect.x=15, a right edge of min(115, 60)=60, and a width
        // of 45.
        this.clipRect.width = (short)((this.clipRect.x + this.child.bounds.width < this.bounds.x + this.bounds.width ? this.clipRect.x + this.child.bounds.width : this.bounds.x + this.bounds.width) - this.clipRect.x);
        this.clipRect.height = (short)((this.clipRect.y + this.child.bounds.height < this.bounds.y + this.bounds.height ? this.clipRect.y + this.child.bounds.height : this.bounds.y + this.bounds.height) - this.clipRect.y);
        this.child.bounds = this.clipRect;
        this.child.paint(g);
        // Restoring here matters because clipRect is reused on every paint.
        this.child.bounds = this.savedRect;
    }
}
