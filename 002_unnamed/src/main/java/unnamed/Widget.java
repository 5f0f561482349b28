/*
 * Base of all drawable elements: a bounds rectangle that starts as the full screen, a no-op update
 * hook and an abstract paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public Rect bounds;

    public Widget() {
        this.bounds = new Rect(0, 0, Display.width, Display.height);
    }

    public void update() {
    }

    public abstract void paint(final Graphics graphics);
}
