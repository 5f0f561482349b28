/*
 * Container that divides its own bounds among its children in proportion to integer weights, side
 * by side or stacked. children and weights are parallel Vectors kept in step by addChild. arrange
 * gives each child its slice relative to this layout's origin, then passes owner down to nested
 * containers and lays them out. paint shifts each child to absolute coordinates, clipped to this
 * layout, for the duration of its paint call only. handleKey and detach reach only the children
 * that are containers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WeightedLayout extends Container {
    /**
     * Holds the child's real bounds while tmpRect stands in for it during paint.
     */
    public Rect savedBounds;
    /**
     * One rectangle shared by all children in turn during paint; a child that keeps its bounds
     * reference past paint sees it overwritten by the next child.
     */
    public Rect tmpRect = new Rect(0, 0, 0, 0);
    private Vector children;
    private Vector weights;
    // bit 0 set: children are placed side by side, otherwise stacked vertically
    private int flags;

    public WeightedLayout(final int flags) {
        this.flags = flags;
        this.children = new Vector();
        this.weights = new Vector();
    }

    @Override
    public void layout() {
        this.arrange();
    }

    @Override
    public final void detach() {
        // Clears owner on each child container before detaching it; plain widgets are left
        // untouched.
        final int size = this.children.size();
        for (int i = 0; i < size; ++i) {
            final Widget widget;
            if ((widget = (Widget)this.children.elementAt(i)) instanceof Container) {
                final Container container;
                (container = (Container)widget).owner = null;
                container.detach();
            }
        }
    }

    public final void addChild(final Widget widget, final int weight) {
        this.children.addElement(widget);
        this.weights.addElement(new Integer(weight));
    }

    /**
     * index must already exist, because setElementAt does not grow the Vector. The new weight
     * takes effect only at the next arrange.
     */
    public final void setWeight(final int index, final int weight) {
        final Integer value = new Integer(weight);
        this.weights.setElementAt(value, index);
    }

    public void arrange() {
        // Weights are summed on every call, and with any child present a total of zero makes the
        // division throw.
        int total = 0;
        for (int i = 0; i < this.weights.size(); ++i) {
            total += ((Integer)this.weights.elementAt(i)).intValue();
        }
        final int size = this.children.size();
        if ((this.flags & 0x1) != 0x0) {
            int x = 0;
            for (int j = 0; j < size; ++j) {
                final Widget child = (Widget)this.children.elementAt(j);
                final int intValue = ((Integer)this.weights.elementAt(j)).intValue();
                // Child coordinates are relative to this layout; paint adds the layout's own
                // origin.
                child.bounds.x = (short)x;
                child.bounds.y = 0;
                // Integer division truncates each slice, so any leftover pixels stay empty at the
                // far end. Example: width 100 with weights 1, 1, 1 gives widths 33 and x 0, 33,
                // 66, leaving 1 pixel.
                child.bounds.width = (short)(intValue * super.bounds.width / total);
                child.bounds.height = super.bounds.height;
                x += child.bounds.width;
                if (child instanceof Container) {
                    final Container container;
                    (container = (Container)child).owner = super.owner;
                    // owner is assigned before layout() so the nested container already sees it
                    // while laying out.
                    container.layout();
                }
            }
            return;
        }
        int y = 0;
        for (int k = 0; k < size; ++k) {
            final Widget child2 = (Widget)this.children.elementAt(k);
            final int intValue2 = ((Integer)this.weights.elementAt(k)).intValue();
            child2.bounds.x = 0;
            child2.bounds.y = (short)y;
            child2.bounds.width = super.bounds.width;
            // Same truncation as the side-by-side case, applied to height.
            child2.bounds.height = (short)(intValue2 * super.bounds.height / total);
            y += child2.bounds.height;
            if (child2 instanceof Container) {
                final Container container2;
                (container2 = (Container)child2).owner = super.owner;
                container2.layout();
            }
        }
    }

    @Override
    public final void paint(final Graphics graphics) {
        for (int size = this.children.size(), i = 0; i < size; ++i) {
            final Widget widget = (Widget)this.children.elementAt(i);
            this.savedBounds = widget.bounds;
            // paint the child with its bounds moved into place and clipped to this layout
            this.tmpRect.x = (short)(super.bounds.x + widget.bounds.x);
            this.tmpRect.y = (short)(super.bounds.y + widget.bounds.y);
            // Width and height are cut at the layout's right and bottom edges. Example: layout x
            // 10, width 100 and child x 80, width 40 give tmpRect x 90 and width 110 - 90 = 20.
            this.tmpRect.width = (short)(((this.tmpRect.x + widget.bounds.width < super.bounds.x + super.bounds.width) ? (this.tmpRect.x + widget.bounds.width) : (super.bounds.x + super.bounds.width)) - this.tmpRect.x);
            this.tmpRect.height = (short)(((this.tmpRect.y + widget.bounds.height < super.bounds.y + super.bounds.height) ? (this.tmpRect.y + widget.bounds.height) : (super.bounds.y + super.bounds.height)) - this.tmpRect.y);
            widget.bounds = this.tmpRect;
            widget.paint(graphics);
            // Restoring the saved bounds keeps the relative coordinates that arrange assigned.
            widget.bounds = this.savedBounds;
        }
    }

    @Override
    public boolean handleKey(final int keys, final int code) {
        final int size = this.children.size();
        boolean handled = false;
        for (int i = 0; i < size; ++i) {
            final Widget widget;
            if ((widget = (Widget)this.children.elementAt(i)) instanceof Container) {
                // Every child container gets the key even after one has handled it; the result is
                // true if any of them did.
                handled |= ((Container)widget).handleKey(keys, code);
            }
        }
        return handled;
    }
}
