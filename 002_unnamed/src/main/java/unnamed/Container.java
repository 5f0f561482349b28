/*
 * Abstract base for widgets that hold or manage others. On top of painting it adds layout, detach,
 * arrange and key handling, and an owner link to a RenderContext.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Container extends Widget {
    /**
     * WeightedLayout sets this on child containers during arrange and clears it on detach.
     */
    public RenderContext owner;

    public abstract void layout();

    public abstract void detach();

    public abstract void arrange();

    @Override
    public abstract void paint(final Graphics graphics);

    public abstract boolean handleKey(final int keys, final int code);
}
