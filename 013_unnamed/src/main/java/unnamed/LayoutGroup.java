/*
 * Lays out child widgets along one axis. Each child is added with the centre coordinate it should
 * have on that axis; layoutChildren puts it there and centres it across the group on the other
 * axis. Child bounds are kept relative to the group: layoutChildren and paint add the group's
 * origin to a child only for the nested layout or paint call, then take it off again. tick
 * prepares every child before laying them out, and handleInput forwards only to children that are
 * themselves BaseScreens.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class LayoutGroup extends BaseScreen {

    /**
     * Bit 0 of direction picks a row when set and a column when clear; left is stored as stacked.
     */
    public LayoutGroup(int direction, boolean left) {
        this.layoutFlags = direction;
        this.stacked = left;
        this.children = new Vector();
        this.offsets = new Vector();
        // the cross-axis size is then taken from the children in layoutChildren()
        if (!this.stacked) {
       		this.bounds.width = 0;
       		this.bounds.height = 0;
       	}
    }

    public void tick() {
        for(int i = 0; i < this.children.size(); ++i) {
            Widget w = (Widget) this.children.elementAt(i);
            w.prepare();
        }
        this.layoutChildren();
    }

    public void reset() {}

    /**
     * midPoint is the child's centre on the main axis, in group coordinates. children and offsets
     * stay index-aligned because both are appended here together.
     */
    public final void addChild(Widget _w, int midPoint) {
    	this.children.addElement(_w);
        this.offsets.addElement(new Integer(midPoint));
    }

    public void layoutChildren() {
        int n;
        Widget w;
        // Nested groups are laid out first, so their sizes are current before this group measures
        // and centres them.
        for (int i = 0; i < this.children.size(); ++i) {
        	w = (Widget) this.children.elementAt(i);
            if (w instanceof BaseScreen) {
            	BaseScreen bs = (BaseScreen) w;
                bs.layoutChildren();
            }
        }
        n = this.children.size();
        // bit 0: children in a row, offsets are x centres; otherwise a column with y centres
        if ((this.layoutFlags & 1) != 0) {
            if (!this.stacked) {
        		this.bounds.height = 0;
        		for (int i = 0; i < n; ++i) {
        			w= (Widget) this.children.elementAt(i);
        			if (w.bounds.height > this.bounds.height) this.bounds.height = w.bounds.height;
        		}
        	}
            for (int i = 0; i < n; ++i) {
            	w = (Widget) this.children.elementAt(i);
                int j = (Integer) this.offsets.elementAt(i);
                // Example: centre 100 and width 40 give x = 80; in a group 50 high, a child 30
                // high gets y = 10.
                w.bounds.x = (short) (j - w.bounds.width / 2);
                w.bounds.y = (short) ((this.bounds.height - w.bounds.height) / 2);
            }
        } else {
            if (!this.stacked) {
                this.bounds.width = 0;
                for (int i = 0; i < n; ++i) {
                    w = (Widget) this.children.elementAt(i);
                    if (w.bounds.width > this.bounds.width) this.bounds.width = w.bounds.width;
                }
            }
            for (int i = 0; i < n; ++i) {
            	w = (Widget) this.children.elementAt(i);
                int j = (Integer) this.offsets.elementAt(i);
                w.bounds.y = (short) (j - w.bounds.height / 2);
                w.bounds.x = (short) ((this.bounds.width - w.bounds.width) / 2);
            }
        }
        // A second pass over nested groups, with each one shifted by this group's origin so that
        // its own children are placed from there, then shifted back.
        for (int i = 0; i < n; ++i) {
            w = (Widget) this.children.elementAt(i);
            if (w instanceof BaseScreen) {
                w.bounds.x += super.bounds.x;
                w.bounds.y += super.bounds.y;
                BaseScreen bs = (BaseScreen) w;
                bs.layoutChildren();
                w.bounds.x -= super.bounds.x;
                w.bounds.y -= super.bounds.y;
            }
        }
    }

    /**
     * Each child paints at its stored position plus this group's origin, and the origin is
     * subtracted afterwards so the stored bounds stay relative.
     */
    public void paint(Graphics g) {
        int n = this.children.size();
        for (int i = 0; i < n; ++i) {
        	Widget w = (Widget) this.children.elementAt(i);
            w.bounds.x += super.bounds.x;
            w.bounds.y += super.bounds.y;
            w.paint(g);
            w.bounds.x -= super.bounds.x;
            w.bounds.y -= super.bounds.y;
        }
    }

    public void handleInput() {
        int i = 0;
        while (i < this.children.size()) {
        	Widget w = (Widget) this.children.elementAt(i);
            if (w instanceof BaseScreen) {
                BaseScreen bs = (BaseScreen) w;
                bs.handleInput();
            }
            ++i;
        }
    }

   
    public Vector   children;
    private Vector  offsets;
    private int     layoutFlags;
    /**
     * When false, layoutChildren recomputes the size across the axis from the largest child; when
     * true, that size is left as it is.
     */
    private boolean stacked = true;
}
