package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of all drawable elements; bounds start as the full game screen.
 */
public abstract class Widget
{
    public Rect bounds;

    public Widget()
    {
        this.bounds = new Rect(0, 0, GameScreen.width, GameScreen.height);
    }

    /**
     * Called before layout so a widget can fix its own size.
     */
    public void prepare()
    {
    }

    public abstract void paint(Graphics graphics);
}
