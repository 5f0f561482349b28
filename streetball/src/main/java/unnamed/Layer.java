/*
 * Base for drawable parts: bounds start as the whole screen, and update does nothing unless
 * overridden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Layer
{
    public Rect bounds;

    public Layer()
    {
        this.bounds = new Rect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
    }

    public void update()
    {
    }

    public abstract void render(Graphics graphics);
}
