/*
 * Stacks child screens along one axis, giving each a share of this screen's extent in proportion
 * to the size it was added with. addItem appends a child and its size to two parallel vectors;
 * layout, run from enter, places each child, hands it this screen's listener and enters it. exit
 * clears the children's listeners and exits them. Bounds here hold an offset in left and top and a
 * size in right and bottom. paint draws each child with its bounds swapped for a clipped absolute
 * rectangle, and tick forwards to every child.
 */
package com.dorbeno.j2me.lib.ui.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListLayout extends Screen {

    /**
     * items and sizes are kept in step by addItem; index i in one matches index i in the other.
     */
    private Vector items;
    private Vector sizes;
    private int orientation;
    /**
     * Bit 1 centres children vertically in a horizontal layout and bit 0 centres them horizontally
     * in a vertical one; centred children keep their cross size.
     */
    public int alignFlags;
    /**
     * Padding at start of layout.
     */
    public int paddingStart = 0;
    /**
     * Padding at end of layout.
     */
    public int paddingEnd = 0;
    /**
     * Margin at start of layout.
     */
    public int marginStart = 0;
    /**
     * Margin at end of layout.
     */
    public int marginEnd = 0;
    /**
     * Spacing between items.
     */
    public int spacing = 0;
    /**
     * Used by paint to swap each child's bounds; tempRect is reused for all children.
     */
    public Bounds savedRect;
    public Bounds tempRect = new Bounds();

    public ListLayout(int orientation) {
        this.orientation = orientation;

        items = new Vector();
        sizes = new Vector();
    }

    public void enter() {
        layout();
    }

    /**
     * Detaches this screen's listener from each child before exiting it.
     */
    public final void exit() {
        int i, count;
        Screen item;
        count = items.size();

        for (i = 0; i < count; ++i) {
            if ((item = (Screen) items.elementAt(i)) instanceof Screen) {
                Screen container;
                (container = (Screen) item).listener = null;
                container.exit();
            }
        }

    }

    public final void addItem(Screen item, int size) {
        items.addElement(item);
        sizes.addElement(new Integer(size));
    }

    /**
     * Sizes act as weights: total adds every size plus one spacing between each pair, and each
     * length is scaled by the extent over span with integer division.
     */
    public void layout() {
        int total;

        total = 0;
        for (int j = 0; j < sizes.size(); j++) {
            total += ((Integer) sizes.elementAt(j)).intValue();
            if (j < sizes.size() - 1) {
                total += spacing;
            }
        }

        int count = items.size();
        int i;
        int size;
        int span;
        int pos;

        // bit 0 of the orientation lays the items out horizontally
        if ((orientation & 1) != 0) {
            // Horizontal: paddings join the span along the axis and margins inset children across
            // it. Example: sizes 3 and 5, spacing 2, paddings 1 and width 120 give total 10 and
            // span 12, so children sit at 10 and 60 with widths 30 and 50, leaving 10 at the end.
            span = total + (paddingStart + paddingEnd);

            // With no items and zero padding span is 0 and this division throws
            // ArithmeticException.
            for (pos = paddingStart * bounds.right / span, i = 0; i < count; ++i) {
                Screen child = (Screen) items.elementAt(i);
                size = ((Integer) sizes.elementAt(i)).intValue();
                child.bounds.left = (short) pos;

                child.bounds.right = (short) (size * bounds.right / span);
                if ((alignFlags & 2) != 0) {
                    child.bounds.top = (short) ((bounds.bottom - child.bounds.bottom) / 2);
                } else {
                    child.bounds.top = (short) marginStart;
                    child.bounds.bottom = (short) (bounds.bottom - marginStart - marginEnd);
                }

                // Spacing is scaled like the sizes and added only between children.
                pos += child.bounds.right;
                if (i < count - 1) {
                    pos += spacing * bounds.right / span;
                }

                // Children get the listener and are entered after their bounds are set, so a
                // nested ListLayout lays itself out within them.
                if (child instanceof Screen) {
                    Screen container;
                    ((Screen) (container = (Screen) child)).listener = super.listener;
                    container.enter();
                }
            }
        } else {
            // Vertical swaps the roles: margins join the span along the axis and paddings inset
            // children across it.
            span = total + (marginStart + marginEnd);


            for (pos = marginStart * bounds.bottom / span, i = 0; i < count; ++i) {
                Screen child = (Screen) items.elementAt(i);
                size = ((Integer) sizes.elementAt(i)).intValue();
                child.bounds.top = (short) pos;

                child.bounds.bottom = (short) (size * bounds.bottom / span);
                if ((alignFlags & 1) != 0) {
                    int center = (bounds.right - child.bounds.right) / 2;
                    child.bounds.left = (short) center;
                } else {
                    child.bounds.left = (short) paddingStart;
                    child.bounds.right = (short) (bounds.right - paddingStart - paddingEnd);
                }

                pos += child.bounds.bottom;
                if (i < count - 1) {
                    pos += spacing * bounds.bottom / span;
                }

                if (child instanceof Screen) {
                    Screen container;
                    ((Screen) (container = (Screen) child)).listener = super.listener;
                    container.enter();
                }
            }
        }

    }

    /**
     * Children draw in insertion order, so later items draw over earlier ones where they overlap.
     */
    public final void paint(Graphics g) {
        int count = items.size();

        for (int i = 0; i < count; ++i) {
            Screen child = (Screen) items.elementAt(i);
            savedRect = child.bounds;
            // paint the child in absolute coordinates, clipped to this layout
            tempRect.left = (short) (bounds.left + child.bounds.left);
            tempRect.top = (short) (bounds.top + child.bounds.top);
            // The width is clipped at this screen's right edge, so a child reaching past it gets a
            // shorter width.
            tempRect.right = (short) (Math.min(tempRect.left + child.bounds.right, bounds.left + bounds.right) - tempRect.left);
            tempRect.bottom = (short) (Math.min(tempRect.top + child.bounds.bottom, bounds.top + bounds.bottom) - tempRect.top);

            child.bounds = tempRect;


            child.paint(g);

            child.bounds = savedRect;

        }

    }

    /**
     * Forwards the tick to each child in insertion order.
     */
    public void tick() {
        int count;
        Screen item;
        count = items.size();
        for (int i = 0; i < count; ++i) {
            if ((item = (Screen) items.elementAt(i)) instanceof Screen) {
                Screen container;
                (container = (Screen) item).tick();
            }
        }

    }
}
