/*
 * Places MapWidget children along one axis at fixed centre positions given to addChild, sizing the
 * cross axis to the largest child. refresh lays out each child and then recomputes placement;
 * paint draws the children, whose bounds stay relative to this layout. handleEvent never consumes
 * events.
 */
package com.dorbeno.j2me;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LinearLayout extends Widget
{
    private Vector children;
    private Vector positions;
    private int orientation;
    
    public LinearLayout(final int orientation) {
        this.orientation = orientation;
        this.children = new Vector();
        this.positions = new Vector();
        this.bounds.width = 0;
        this.bounds.height = 0;
    }
    
    public void refresh() {
        for (int i = 0; i < this.children.size(); ++i) {
            ((MapWidget)this.children.elementAt(i)).layout();
        }
        this.layout2();
    }
    
    public void release() {
    }
    
    public final void addChild(final MapWidget mapWidget, final int n) {
        this.children.addElement(mapWidget);
        this.positions.addElement(new Integer(n));
    }
    
    // bit 0 of the orientation: children centred on their x positions, else on their y positions
    public void layout2() {
        final int size = this.children.size();
        // Horizontal case: height becomes the tallest child, each child is centred on its position
        // in x and centred in the row in y; e.g. row height 20 and a 16 by 10 child at position 40
        // give x 32 and y 5. The layout's width is left unchanged.
        if ((this.orientation & 0x1) != 0x0) {
            this.bounds.height = 0;
            for (int i = 0; i < size; ++i) {
                final MapWidget child;
                if ((child = (MapWidget)this.children.elementAt(i)).bounds.height > this.bounds.height) {
                    this.bounds.height = child.bounds.height;
                }
            }
            for (int j = 0; j < size; ++j) {
                final MapWidget child = (MapWidget)this.children.elementAt(j);
                final int position = (int)this.positions.elementAt(j);
                child.bounds.x = position - (child.bounds.width >> 1);
                child.bounds.y = this.bounds.height - child.bounds.height >> 1;
            }
        }
        else {
            // Vertical case mirrors this: width becomes the widest child, positions set the y
            // centres, and children are centred across the column.
            this.bounds.width = 0;
            for (int k = 0; k < size; ++k) {
                final MapWidget child;
                if ((child = (MapWidget)this.children.elementAt(k)).bounds.width > this.bounds.width) {
                    this.bounds.width = child.bounds.width;
                }
            }
            for (int l = 0; l < size; ++l) {
                final MapWidget child = (MapWidget)this.children.elementAt(l);
                final int position = (int)this.positions.elementAt(l);
                child.bounds.y = position - (child.bounds.height >> 1);
                child.bounds.x = this.bounds.width - child.bounds.width >> 1;
            }
        }
    }
    
    public void paint(final Graphics graphics) {
        final int size = this.children.size();
        for (int i = 0; i < size; ++i) {
            final MapWidget child;
            (child = (MapWidget)this.children.elementAt(i)).bounds.x += this.bounds.x;
            child.bounds.y += this.bounds.y;
            child.paint(graphics);
            child.bounds.x -= this.bounds.x;
            child.bounds.y -= this.bounds.y;
        }
    }
    
    public boolean handleEvent(final int n, final int n2) {
        return false;
    }
}
