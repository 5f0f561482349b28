package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListLayout extends Container {

    private Vector items;
    private Vector sizes;
    private int orientation;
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
    public Rect savedRect;
    public Rect tempRect = new Rect(0, 0, 0, 0);

    public ListLayout(int orientation) {
        this.orientation = orientation;

        items = new Vector();
        sizes = new Vector();
    }

    public void update() {
        layout();
    }

    public final void clearParents() {
        int i, count;
        Widget item;
        count = items.size();

        for (i = 0; i < count; ++i) {
            if ((item = (Widget) items.elementAt(i)) instanceof Container) {
                Container container;
                (container = (Container) item).parent = null;
                container.clearParents();
            }
        }

    }

    public final void addItem(Widget item, int size) {
        items.addElement(item);
        sizes.addElement(new Integer(size));
    }

    public void layout() {
        int total;

        total = 0;
        // Sizes are relative units; spacing counts once between neighbours, never after the last
        // item.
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
            // Horizontal padding joins the units, so every length scales by width/span. Example:
            // sizes 1 and 1, spacing 1, padding 1 each: span 5, width 100 gives items at 20 and
            // 60, 20 wide.
            span = total + (paddingStart + paddingEnd);

            // span of zero throws here; an empty list with no padding or margins must not be laid
            // out.
            for (pos = paddingStart * bounds.width / span, i = 0; i < count; ++i) {
                Widget child = (Widget) items.elementAt(i);
                size = ((Integer) sizes.elementAt(i)).intValue();
                child.bounds.x = (short) pos;

                child.bounds.width = (short) (size * bounds.width / span);
                // Alignment bit 2 centres across the axis using the child's own height; otherwise
                // margins fix its cross size.
                if ((alignFlags & 2) != 0) {
                    child.bounds.y = (short) ((bounds.height - child.bounds.height) / 2);
                } else {
                    child.bounds.y = (short) marginStart;
                    child.bounds.height = (short) (bounds.height - marginStart - marginEnd);
                }

                pos += child.bounds.width;
                if (i < count - 1) {
                    pos += spacing * bounds.width / span;
                }

                if (child instanceof Container) {
                    Container container;
                    ((Container) (container = (Container) child)).parent = super.parent;
                    container.update();
                }
            }
        } else {
            // Vertical lists use margins along the axis and padding across it, swapped from the
            // horizontal case.
            span = total + (marginStart + marginEnd);


            for (pos = marginStart * bounds.height / span, i = 0; i < count; ++i) {
                Widget child = (Widget) items.elementAt(i);
                size = ((Integer) sizes.elementAt(i)).intValue();
                child.bounds.y = (short) pos;

                child.bounds.height = (short) (size * bounds.height / span);
                if ((alignFlags & 1) != 0) {
                    int center = (bounds.width - child.bounds.width) / 2;
                    child.bounds.x = (short) center;
                } else {
                    child.bounds.x = (short) paddingStart;
                    child.bounds.width = (short) (bounds.width - paddingStart - paddingEnd);
                }

                pos += child.bounds.height;
                if (i < count - 1) {
                    pos += spacing * bounds.height / span;
                }

                if (child instanceof Container) {
                    Container container;
                    ((Container) (container = (Container) child)).parent = super.parent;
                    container.update();
                }
            }
        }

    }

    public final void paint(Graphics g) {
        int count = items.size();

        for (int i = 0; i < count; ++i) {
            Widget child = (Widget) items.elementAt(i);
            savedRect = child.bounds;
            // paint the child in absolute coordinates, clipped to this layout
            tempRect.x = (short) (bounds.x + child.bounds.x);
            tempRect.y = (short) (bounds.y + child.bounds.y);
            tempRect.width = (short) (FixedMath.min(tempRect.x + child.bounds.width, bounds.x + bounds.width) - tempRect.x);
            tempRect.height = (short) (FixedMath.min(tempRect.y + child.bounds.height, bounds.y + bounds.height) - tempRect.y);

            // Children draw in absolute, clipped coordinates through a shared rectangle; saved
            // bounds are put back after painting.
            child.bounds = tempRect;


            child.paint(g);

            child.bounds = savedRect;

        }

    }

    public void refresh() {
        int count;
        Widget item;
        count = items.size();
        for (int i = 0; i < count; ++i) {
            if ((item = (Widget) items.elementAt(i)) instanceof Container) {
                Container container;
                (container = (Container) item).refresh();
            }
        }

    }
}
