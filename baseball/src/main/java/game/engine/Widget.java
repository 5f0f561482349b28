/*
 * Base of drawable rows: bounds start as the whole screen, update does nothing, subclasses paint.
 */
package game.engine;

import unnamed.Rect;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public Rect bounds = new Rect(0, 0, GameState.screenWidth, GameState.screenHeight);

    public void update() {
    }

    public abstract void paint(Graphics g);
}
