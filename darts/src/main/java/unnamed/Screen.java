/*
 * Abstract widget base for game screens: subclasses supply lifecycle, update, paint and input
 * hooks, while static key queries pass a bit mask to MainCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen extends Widget 
{
    public GameListener manager;

    /**
     * Final, so per-frame logic goes in onUpdate rather than an override.
     */
    public final void update()
    {
        onUpdate();
    }

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onUpdate();

    public abstract void paint(Graphics g);

    public abstract void onInput();

    public static final boolean isPressed(int mask)
    {
        return MainCanvas.isHeld(mask);
    }

    public static final boolean isJustPressed(int mask)
    {
        return MainCanvas.isKeyPressed(mask);
    }

    public static final boolean isReleased(int mask)
    {
        return MainCanvas.isKeyReleased(mask);
    }
}
