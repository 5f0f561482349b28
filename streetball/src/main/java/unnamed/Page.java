/*
 * A container that splits its area among child layers by weight and forwards start, stop,
 * rendering and input to them. Children and weights sit in parallel vectors filled by add. layout
 * gives each child a share of one dimension and the full other dimension, in coordinates relative
 * to this page, and starts every Screen child with this page's currentScreen. render draws each
 * child through a temporary absolute rectangle clipped at this page's right and bottom edges.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Page extends Screen
{
    private Vector children;
    private Vector weights;
    /**
     * The constructor sets this to 1, so bit 1 is set and layout divides the width.
     */
    private int orientation;
    private Rect savedArea;
    /**
     * Scratch rectangle reused for every child during render; savedArea holds the child's own
     * bounds meanwhile.
     */
    private Rect cellArea;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int spacing;

    public Page(int direction) {
        this.orientation = 1;
        this.paddingLeft = 0;
        this.paddingTop = 0;
        this.paddingRight = 0;
        this.paddingBottom = 0;
        this.spacing = 0;
        this.cellArea = new Rect(0, 0, 0, 0);
        this.children = new Vector();
        this.weights = new Vector();
    }

    public void start()
    {
        this.layout();
    }

    public final void stop()
    {
        int count = this.children.size();

        for (int index = 0; index < count; ++index)
        {
            Layer child;
            // Only Screen children are detached from the current screen and stopped.
            if ((child = (Layer)this.children.elementAt(index)) instanceof Screen)
            {
                Screen screen;
                (screen = (Screen)child).currentScreen = null;
                screen.stop();
            }
        }

    }

    public final void add(Layer child, int weight)
    {
        this.children.addElement(child);
        // Weights stay index-aligned with children, one entry per add.
        this.weights.addElement(new Integer(weight));
    }

    // Splits the available length between the children in proportion to their weights;
    // no padding or spacing is applied between them.
    public void layout() {
        // The weights must not sum to zero, since each share divides by the total.
        int totalWeight = 0;

        for (int index = 0; index < this.weights.size(); ++index)
        {
            totalWeight += ((Integer)this.weights.elementAt(index)).intValue();
            if (index < this.weights.size() - 1)
            {
            }
        }

        int count = this.children.size();

        if ((this.orientation & 1) != 0)
        {
            int position = 0 * this.bounds.width / totalWeight;

            for (int index = 0; index < count; ++index)
            {
                Layer child = (Layer)this.children.elementAt(index);
                int weight = ((Integer)this.weights.elementAt(index)).intValue();
                child.bounds.x = (short) position;
                // Width 240 with weights 1 and 2 gives widths 80 and 160 at x 0 and 80; rounding
                // down can leave trailing pixels uncovered, as width 100 split 1:1:1 gives 33
                // each.
                child.bounds.width = (short) (weight * this.bounds.width / totalWeight);
                child.bounds.y = 0;
                child.bounds.height = (short)this.bounds.height;
                position += child.bounds.width;
                if (index < count - 1)
                {
                    position += 0 * this.bounds.width / totalWeight;
                }

                // Laying out also starts nested screens and passes on this page's current screen.
                if (child instanceof Screen) {
                    Screen screen;
                    (screen = (Screen)child).currentScreen = this.currentScreen;
                    screen.start();
                }
            }

            return;
        }

        int position = 0 * this.bounds.height / totalWeight;

        for (int index = 0; index < count; ++index)
        {
            Layer child = (Layer)this.children.elementAt(index);
            int weight = ((Integer)this.weights.elementAt(index)).intValue();
            child.bounds.y = (short) position;
            child.bounds.height = (short) (weight * this.bounds.height / totalWeight);
            child.bounds.x = 0;
            child.bounds.width = (short)this.bounds.width;
            position += child.bounds.height;
            if (index < count - 1)
            {
                position += 0 * this.bounds.height / totalWeight;
            }

            if (child instanceof Screen) {
                Screen screen;
                (screen = (Screen)child).currentScreen = this.currentScreen;
                screen.start();
            }
        }

    }

    public final void render(Graphics graphics)
    {
        int count = this.children.size();

        for (int index = 0; index < count; ++index)
        {
            Layer child = (Layer)this.children.elementAt(index);
            this.savedArea = child.bounds;
            this.cellArea.x = (short) ((int) (this.bounds.x + child.bounds.x));
            this.cellArea.y = (short) ((int) (this.bounds.y + child.bounds.y));
            // Cuts the width at this page's right edge: page x 10 and width 100 with child x 80
            // and width 40 give x 90 and width 20.
            this.cellArea.width = (short) ((this.cellArea.x + child.bounds.width < this.bounds.x + this.bounds.width ? this.cellArea.x + child.bounds.width : this.bounds.x + this.bounds.width) - this.cellArea.x);
            this.cellArea.height = (short) ((this.cellArea.y + child.bounds.height < this.bounds.y + this.bounds.height ? this.cellArea.y + child.bounds.height : this.bounds.y + this.bounds.height) - this.cellArea.y);
            child.bounds = this.cellArea;
            child.render(graphics);
            // Restored so the child's relative bounds survive for the next layout.
            child.bounds = this.savedArea;
        }

    }

    public void handleInput()
    {
        int count = this.children.size();

        for (int index = 0; index < count; ++index)
        {
            Layer child;
            // Only Screen children receive input, in add order.
            if ((child = (Layer)this.children.elementAt(index)) instanceof Screen)
            {
                Screen screen;
                (screen = (Screen)child).handleInput();
            }
        }

    }
}
