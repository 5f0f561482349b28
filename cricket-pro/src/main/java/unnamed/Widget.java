/*
 * Base for drawable elements: bounds start as the full screen, and onLayout does nothing unless
 * overridden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	public Rect bounds;

	public Widget() {
		bounds = new Rect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
	}
	
	public void onLayout() {}
	
	public abstract void paint(Graphics g);
}
