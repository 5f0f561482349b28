/*
 * Wraps one child Drawable so the wrapper takes the child's size, paints it shifted by the
 * wrapper's position and trimmed to the wrapper's bounds, and can register itself and a target
 * form with a screen's layout; screen must be set before attach is called.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final public class ItemWrapper extends Drawable {
    /**
     * Reused as the child's temporary bounds on every paint, so no Rect is allocated per frame.
     */
    public Rect childBounds = new Rect((short)0, (short)0,(short)0,(short)0);
    public Rect savedBounds;

    public Drawable child;
    public Form screen;
    public boolean active = false;

    public boolean attached = false;

    public boolean dirty = false;

    // if this is set, attach() also registers this form with the layout
    public Form target = null;
    
    public final void updateSize() {
        if (child != null) {
            child.updateSize();
            bounds.width = child.bounds.width;
            bounds.height = child.bounds.height;
        }
    }

    public final void paint(Graphics g) {
        if (child != null) {
            // The child's own Rect is kept here because paint swaps the child's bounds.
            savedBounds = child.bounds;

            // paint the child offset by our position and clipped to our bounds
            childBounds.x = (short)(bounds.x + child.bounds.x);
            childBounds.y = (short)(bounds.y + child.bounds.y);
            
            // Shrinks the width so the child ends at the wrapper's right edge; e.g. wrapper x=10
            // width=50, child x=5 width=80 gives x=15, width min(95,60)-15=45.
            childBounds.width = (short) (MathUtil.min(childBounds.x
                                                      + child.bounds.width,
                                                      bounds.x + bounds.width)
                                         - childBounds.x);
            childBounds.height = (short) (MathUtil.min(childBounds.y
                                                       + child.bounds.height,
                                                       bounds.y + bounds.height)
                                          - childBounds.y);
            
            child.bounds = childBounds;
            child.paint(g);
            // Restores the child's own bounds so its layout position stays relative to the
            // wrapper.
            child.bounds = savedBounds;
        }
    }

    public ItemWrapper(boolean attach) {
        attached = attach;
    }

    public ItemWrapper(Form t) {
        target = t;
        attached = true;
    }

    public final void attach() {
        if (attached) {
            screen.layout.register(screen, this);
            if (target != null) {
                screen.layout.register(target, true);
            }
        }
    }

}
