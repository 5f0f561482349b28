package com.dorbeno.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Handles auto-arranging children of parent LayoutPanels. MapWidgets 
 * contained within will be depending on these to arrange them 
 * for painting. */
public class LayoutPanel extends Widget {
    
    /** Child widget coordinates specified in terms of this widget. */
    private Vector children, childWeights;
    /** Collection of bit flags specifying how children are arranged 
     * (bit 1 set: horizontally, otherwise vertically). */
    private int layoutFlags;
    /** Sum of the weights of all children. */
    private int totalWeight = 0;
    // used for swapping a child's bounds with scratchBounds while painting
    public Rect savedBounds, scratchBounds = new Rect(0, 0, 0, 0);
    
    /**
     * Bit 1 of the flags selects horizontal packing; otherwise children stack vertically.
     */
    public LayoutPanel(int _layoutFlags) {
        layoutFlags = _layoutFlags;
        children = new Vector();
        childWeights = new Vector();
    }
    
    public void refresh() { layout2(); }
    
    /** Clear the screen reference of each child widget and release it. */
    public final void release() {
        int count = children.size();
        for(int k = 0; k < count; k++) {
            // Every child is cast to MapWidget, so only MapWidgets may be added.
            MapWidget mw = (MapWidget) children.elementAt(k);
            if(mw instanceof Widget) {
                ((Widget) mw).screen = null;
                ((Widget) mw).release();
            }
        }
    }
    
    /** Specify elements of the packed layout, and their ratios of
     * the width or height of this widget. */
    public final void addChild(MapWidget child, int weight) {
        children.addElement(child);
        childWeights.addElement(new Integer(weight));
        // setChildWeight keeps totalWeight equal to the sum of the weights.
        totalWeight += weight;
    }
    
    public final void setChildWeight(int index, int weight) {
        totalWeight += weight - ((Integer) childWeights.elementAt(index)).intValue();
        Integer weightInt = new Integer(weight); 
        childWeights.setElementAt(weightInt, index);
    }
    
    /** Places the children one after another along the packing axis,
     * each sized by its share of the total weight, and refreshes
     * child widgets. */
    public void layout2() {
        int currentPos = 0, count = children.size();
        MapWidget child;
        int weight;
        if((layoutFlags & 1) != 0) {
            for(int k = 0; k < count; k++) {
                child = (MapWidget) children.elementAt(k);
                weight = ((Integer) childWeights.elementAt(k)).intValue();
                child.bounds.x = (0) + currentPos;
                child.bounds.y = (0);
                // Integer division truncates each share, so rounding can leave up to count-1
                // pixels unused at the far end.
                child.bounds.width = weight * bounds.width / totalWeight;
                child.bounds.height = bounds.height;
                currentPos += child.bounds.width;
                // The screen is passed down before refresh so children lay out against the current
                // screen.
                if(child instanceof Widget) {
                    ((Widget) child).screen = screen;
                    ((Widget) child).refresh();
                }
            }
        } else {
            for(int k = 0; k < count; k++) {
                child = (MapWidget) children.elementAt(k);
                weight = ((Integer) childWeights.elementAt(k)).intValue();
                child.bounds.x = 0;
                child.bounds.y = 0 + currentPos;
                child.bounds.width = bounds.width;
                child.bounds.height = weight * bounds.height / totalWeight;
                currentPos += child.bounds.height;
                if(child instanceof Widget) {
                    ((Widget) child).screen = screen;
                    ((Widget) child).refresh();
                }
            }
        }
    }
    
    /** Render child widgets (in the order they were added) with regard to
     * the widget's own position and size. */
    public final void paint(Graphics g) {
        int count = children.size();
        MapWidget child;
        for(int k = 0; k < count; k++) {
            child = (MapWidget) children.elementAt(k);
            // Child bounds are briefly replaced with absolute bounds clipped to this panel and
            // then restored; the shared scratch Rect means a child must not keep its bounds
            // reference past paint.
            savedBounds = child.bounds;
            scratchBounds.x = bounds.x + child.bounds.x;
            scratchBounds.y = bounds.y + child.bounds.y;
            scratchBounds.width = ((scratchBounds.x + child.bounds.width < bounds.x + bounds.width) ?
                scratchBounds.x + child.bounds.width : bounds.x + bounds.width) - scratchBounds.x;
            scratchBounds.height = ((scratchBounds.y + child.bounds.height < bounds.y + bounds.height) ?
                scratchBounds.y + child.bounds.height : bounds.y + bounds.height) - scratchBounds.y;
            child.bounds = scratchBounds;
            child.paint(g);
            child.bounds = savedBounds;
        }
    }
    
    /**
     * Every Widget child sees every event; the result is true if any of them handled it.
     */
    public boolean handleEvent(int keys, int old) {
        int count = children.size();
        MapWidget child;
        boolean result = false;
        for(int k = 0; k < count; k++) {
            child = (MapWidget) children.elementAt(k);
            if(child instanceof Widget)
                result |= ((Widget) child).handleEvent(keys, old);
        }
        return result;
    }
    
}
