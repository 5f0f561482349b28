/*
 * Splits its own bounds among children in proportion to integer weights, side by side when bit 0
 * of axis is set and stacked otherwise. onTick gives each child a position relative to the group
 * and, for Widget2 children, hands down this group's owner and calls onShow. paint shifts each
 * child to screen space only for the draw. onHide and contains forward to the Widget2 children.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class WeightedGroup extends Widget2 {
    private Vector children;
    private Vector weights;
    private int axis;
    
    public Rect savedBounds, tempBounds;
    
    public WeightedGroup(int axis) {
        tempBounds = new Rect(0, 0, 0, 0);
        this.axis = axis;
        children = new Vector();
        weights = new Vector();
    }
    
    public void onShow() {
        onTick();
    }
    
    public final void onHide() {
        int size = children.size();
        for(int i = 0; i < size; i++) {
            Widget w = (Widget)children.elementAt(i);
            if(w instanceof Widget2) {
                Widget2 w2 = (Widget2)w;
                w2.owner = null;
                w2.onHide();
            }
        }
    }
	
    public final void addChild(Widget child, int weightPoints) {
        children.addElement(child);
        weights.addElement(new Integer(weightPoints));
    }
    
    public void onTick() {
        int webSum = 0;
        int size;
        for(int i = 0; i < weights.size(); i++) {
            webSum += ((Integer)weights.elementAt(i)).intValue();
        }
        size = children.size();

        // Each share is truncated, so leftover pixels stay at the far end: width 100 with weights
        // 1,1,1 gives 33,33,33 at x 0,33,66. The weights must sum to non-zero once a child exists,
        // since every share divides by the sum.
        if((axis & 1) != 0) {
            int offs = 0;
            for(int i = 0; i < size; i++) {
                Widget w = (Widget)children.elementAt(i);
                int weight = ((Integer)weights.elementAt(i)).intValue();
                w.bounds.x = (short)offs;
                w.bounds.y = 0;
                w.bounds.width = (short)(weight * this.bounds.width / webSum);
                w.bounds.height = this.bounds.height;
                offs += w.bounds.width;

                if(w instanceof Widget2) {
                    Widget2 w2 = (Widget2)w;
                    w2.owner = super.owner;
                    // onShow runs on every onTick, so child layout is redone each time the group
                    // lays out.
                    w2.onShow();
                }
            }
        }
        else {
            int offs = 0;
            for(int i = 0; i < size; i++) {
                Widget w = (Widget)children.elementAt(i);
                int weight = ((Integer)weights.elementAt(i)).intValue();
                w.bounds.x = 0;
                w.bounds.y = (short)offs;
                w.bounds.width = this.bounds.width;
                w.bounds.height = (short)(weight * this.bounds.height / webSum);
                offs += w.bounds.height;

                if(w instanceof Widget2) {
                    Widget2 w2 = (Widget2)w;
                    w2.owner = super.owner;
                    w2.onShow();
                }
            }
        }
    }
    
    public final void paint(Graphics g) {
        for(int i = 0, size = children.size(); i < size; i++) {
            Widget w = (Widget)children.elementAt(i);
            // tempBounds is one shared Rect that stands in for the child's bounds in screen
            // coordinates, clipped to the group's right and bottom edges; the child's own Rect is
            // restored after painting. A group at x 10, width 100, with a child at x 90, width 30,
            // draws the child at x 100, width 10.
            savedBounds = w.bounds;
            tempBounds.x = (short)(this.bounds.x + w.bounds.x);
            tempBounds.y = (short)(this.bounds.y + w.bounds.y);
            tempBounds.width = (short)(FixedMath.min(tempBounds.x + w.bounds.width, this.bounds.x + this.bounds.width) - tempBounds.x);
            tempBounds.height = (short)(FixedMath.min(tempBounds.y + w.bounds.height, this.bounds.y + this.bounds.height) - tempBounds.y);
            w.bounds = tempBounds;
            
            w.paint(g);
            w.bounds = savedBounds;
        }
    }
	
	public boolean contains(int x, int y) {
        int size = children.size();
        boolean v = false;
        for(int i = 0; i < size; i++) {
            Widget w = (Widget)children.elementAt(i);
            if(w instanceof Widget2) {
                // |= evaluates every child's contains, so each child handles the frame's input
                // even after one has returned true.
                v |= ((Widget2)w).contains(x, y);
            }
        }
		
		return v;
    }
}
