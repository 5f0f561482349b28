/*
 * Screen base with full-display bounds and empty tick and paint hooks to override.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BaseScreen {

    public Rect bounds = new Rect(0, 0, Display.width, Display.height);

    public void tick() {
    }

    public void paint(Graphics g) {
    }
}
