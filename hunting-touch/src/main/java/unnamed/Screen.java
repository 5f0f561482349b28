package unnamed;

import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.sys.Application;

/**
 * A screen of the game: a canvas shown by show, which makes it Screen.active. The front end
 * drives the active screen once per tick (update) and the canvas paints it (render).
 */
public abstract class Screen extends GameScreen
{
    public static Screen active = null;

    public static BitmapFont titleFont;
    public static BitmapFont bodyFont;
    public static BitmapFont buttonFont;
    public static int labelStyle = 0;

    public int backgroundColor = 0;

    public Screen()
    {
        super(false);
    }

    public static final void show(Screen screen)
    {
        if (active != null && active != screen)
        {
            // setCurrent takes effect later: the banner frame goes first, so the screen still
            // shown is not drawn from the pictures onLeave releases.
            Application.pumpFrame();
            active.onLeave();
        }
        active = screen;
        GameScreen.show(screen);
        screen.onShow();
    }

    public abstract void onShow();

    public abstract void onHide();

    public abstract void onLeave();

    public abstract void update();
}
