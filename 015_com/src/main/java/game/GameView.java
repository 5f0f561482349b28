package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that draws the game and queues key events.
 */
public final class GameView extends GameCanvas
{
    /**
     * Fixes the logical screen size at 240 by 320 rather than reading the canvas size.
     */
    GameView()
    {
        super(false);
        setFullScreenMode(true);
        Game.screenWidth = 240;
        Game.screenHeight = 320;
    }

    public final void paint(Graphics g)
    {
        Game.instance.render(g);
    }

    // queue the key event (1 = pressed)
    public final void keyPressed(int keycode)
    {
        // At most 32 key events are queued; events beyond that are dropped until the queue is
        // drained.
        if(Game.getKeyEventCount() < 32)
        {
            Game.getKeyCodes()[Game.getKeyEventCount()] = keycode;
            Game.getKeyEventTypes()[Game.getKeyEventCount()] = 1;
            Game.incrementKeyEventCount();
        }
    }

    // queue the key event (2 = released)
    public final void keyReleased(int keycode)
    {
        if(Game.getKeyEventCount() < 32)
        {
            Game.getKeyCodes()[Game.getKeyEventCount()] = keycode;
            Game.getKeyEventTypes()[Game.getKeyEventCount()] = 2;
            Game.incrementKeyEventCount();
        }
    }

    protected final void hideNotify()
    {
        if(Game.instance != null)
        {
            Game.pause(); //-- pausa o game até sair do modo foreground
        }
        else
        {
            // Before the game exists, showing and hiding only adjust a visibility counter, which
            // is decremented on hide and incremented on show.
            Game.visibleCount--;
        }
        super.hideNotify();
    }

    protected final void showNotify()
    {
        super.showNotify();
        if(Game.instance != null)
        {
            Game.resume(); //-- continua o game
        }
        else
        {
            Game.visibleCount++;
        }
    }//showNotify
}//GameView
