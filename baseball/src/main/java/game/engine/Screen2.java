package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * A state that takes the whole screen and its keys itself (the match).
 */
public abstract class Screen2 extends GameState implements KeyHandler {
    /** Anchor for drawString: TOP | LEFT. */
    public static int textAnchor = Graphics.TOP | Graphics.LEFT;
    public static int flags = 0;
}
