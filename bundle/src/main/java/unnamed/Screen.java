package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What the canvas shows: the menu or the game scene. current is the one on the canvas.
 */
public abstract class Screen {
    public static Screen current = null;
    public int backgroundColor = 0;

    public abstract void paint(Graphics g);

    public abstract void keyPressed(int keyCode);
}
