/*
 * Base drawable element: full-screen bounds by default, required paint, optional onUpdate hook.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Component {
    public Rect bounds = new Rect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

    public void onUpdate() {
    }

    public abstract void paint(Graphics g);
}
