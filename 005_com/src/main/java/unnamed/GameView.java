/*
 * Keeps a stack of Screen objects and switches between them either at once or through a small
 * state machine that onCommand(1) advances, with pending holding the screen to push next.
 * popScreen re-enters the screen below, or calls onEmpty when none is left. Each onTick counts
 * down queued timers that fire command codes, updates MoveTween effects, then routes keys to the
 * shared dialog or to the current screen's owner. current, pending, state, effects and timers are
 * static and shared.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.game.GameLoop;
import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameView
extends GameScreen
implements Listener
{
	public static GameView instance;
	//screenStack: Vector<Screen>
	private Vector screenStack;
	public static Screen current;
	private static Screen pending;
	public javax.microedition.lcdui.Image popupImage = null;
	public int backColor = 0xFFFFFFFF;
	public int inputFlags = 0;
	public int bottomMargin = 16;
	public static Dialog dialog = new Dialog();
	/**
	 * Command codes that onTick passes to onCommand when the dialog is confirmed or cancelled; a
	 * cancelAction of -1 makes the cancel key do nothing in the dialog.
	 */
	private static int okAction = 1;
	private static int cancelAction = 2;
	public static TextFont font = null;
	public static TextFont dialogFont = null;
	public static SpriteSheet icons;
	/**
	 * 0 is idle. Command 1 moves 0 to 1, and in state 2 or 3 it performs the deferred push or pop
	 * and returns to 0.
	 */
	private static int state = 0;
	private static Vector effects = new Vector();
	private static Vector timers = new Vector();
	private static GroupSprite okKey = new GroupSprite(true);
	private static GroupSprite cancelKey = new GroupSprite(true);
	private static int pendingAction = 0;
	public static javax.microedition.lcdui.Image buffer = null;
	public static GroupSprite menuKey = new GroupSprite(false);
	public static Rect viewRect = new Rect(0, 0, GameScreen.width, GameScreen.height);
	public static int viewX = 0;
	public static int viewY = 0;
	public static boolean inputPaused = false;
	
	static
	{
		new Rect(0, 0, 0, 0);
	}
	
	public GameView()
	{
		GameView.instance = this;
		this.screenStack = new Vector();
		buffer = javax.microedition.lcdui.Image.createImage(GameScreen.width, GameScreen.height);
	}
	
	public abstract void onEmpty();
	public abstract void enterScreen(Screen screen);
	
	public final void setBackColor(int color)
	{
		this.backColor = color;
	}
	
	public final void setPopup(String name)
	{
		this.popupImage = ImageBank.findImage(name);
		if(this.popupImage != null)
			repaint();
	}
	
	/**
	 * Empties the stack, drops all effects and the timers with code below 2, pushes screen at once
	 * (hiding any current one) and resets the state to idle.
	 */
	public final void start(Screen screen)
	{
		this.screenStack.setSize(0);
		effects.removeAllElements();
		removeExpiredTimers();
		onChange(screen, false);
		setState(0);
	}
	
	/**
	 * With immediate set nothing is pushed here: the screen waits in pending, and only if state is
	 * 1 does it move to 2 so that the next command 1 pushes it.
	 */
	public final void onChange(Screen screen, boolean immediate)
	{
		pending = screen;
		
		if(immediate)
		{
			if(state == 1)
			{
				setState(2);
			}
		}
		else
		{
			pushScreen();
		}
	}
	
	public final void goBack(boolean immediate)
	{
		if(immediate)
		{
			setState(3);
		}
		else
		{
			popScreen();
		}
	}
	
	/**
	 * Returns true when a screen is left showing. Example: stack [A, B] with B current removes B,
	 * re-enters A and calls A.onShow; with only [A], current becomes null and onEmpty runs.
	 */
	private boolean popScreen()
	{
		resetKeys();
		if(current != null)
		{
			current.onHide();
			this.screenStack.removeElement(current);
			
			if(this.screenStack.size() > 0)
			{
				current = (Screen)this.screenStack.elementAt(this.screenStack.size() - 1);
				enterScreen(current);
				current.onShow();
			}
			else
			{
				current = null;
			}
		}
		
		if(current == null)
		{
			onEmpty();
		}
		
		if(current != null)
		{
			return true;
		}
		return false;
	}
	
	private void pushScreen()
	{
		if(current != null)
		{
			current.onHide();
		}
		
		current = pending;
		
		if(current.owner == null)
			current.owner = this;
		
		// Clearing the flags turns off the back-key shortcut in onTick; enterScreen runs next, so
		// it can set bit 1 again.
		inputFlags = 0;
		enterScreen(pending);
		resetKeys();
		current.onShow();
		
		this.screenStack.addElement(pending);
	}
	
	/**
	 * Reuses the one static dialog. The flag is inverted for onChange: immediate true pushes now,
	 * false leaves it pending for the state machine. Example: height 320 with bottomMargin 16
	 * gives 304.
	 */
	public final void showDialog(String text, int ok, int cancel, boolean immediate)
	{
		okAction = ok;
		cancelAction = cancel;
		dialog.reset();
		dialog.kind = 3;
		dialog.bounds.height = (short)(height - this.bottomMargin);
		dialog.setText(dialogFont, text);
		onChange(dialog, !immediate);
	}
	
	/**
	 * Code 1 advances the state machine, and state 1 ignores it. Code 2 clears pendingAction,
	 * unpauses input and returns to idle without touching pending.
	 */
	public void onCommand(int code)
	{
		switch(code)
		{
			case 1:
				switch(state)
				{
					case 0:
						setState(1);
						break;
					case 2:
						instance.pushScreen();
						setState(0);
						break;
					case 3:
						instance.popScreen();
						setState(0);
						break;
				}
				break;
			case 2:
				pendingAction = 0;
				inputPaused = false;
				setState(0);
				break;
		}
	}
	
	public static void drawTitle(Graphics g, int x, int y, int width)
	{
		y += (icons.getY(1) + scaleYToPixels(4) - icons.getY(1)) / 2;
		
		width = icons.getX(4) + scaleXToPixels(4);
		icons.drawFrame(g, 4, (GameScreen.width - width) + (width - icons.getX(4)) / 2, y);
	}
	
	public void render(Graphics g)
	{
		if(current == null)
		{
			g.setColor(this.backColor);
			g.fillRect(0, 0, GameScreen.width, GameScreen.height);
		}

		if(current != null)
		{
			current.paint(g);
			return;
		}

		if(this.popupImage != null)
		{
			g.drawImage(this.popupImage, (GameScreen.width - this.popupImage.getWidth()) / 2, (GameScreen.height - this.popupImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public void onTick()
	{
		super.onTick();

        if(paused)
            return;

        // Fired timers are removed and i steps back so the next entry is not skipped. Example:
        // delay 100 with frameDelta 40 goes 60, 20, -20 and fires on the third tick.
        for(int i=0; i<GameView.timers.size(); i++)
        {
            int[] dat = (int[])GameView.timers.elementAt(i);
            dat[1] -= Application.frameDelta;
            if(dat[1] <= 0)
            {
                GameView.instance.onCommand(dat[0]);
                timers.removeElementAt(i);
                i--;
            }
        }
        
        for(int i=0; i<effects.size(); i++)
        {
            MoveTween effect = ((MoveTween)effects.elementAt(i));
            effect.update();
        }
		
		if(inputPaused)
            return;
		
		if(current == dialog)
        {
            if(isKeyPressed(32784))
            {
                // Popping before the command runs lets onCommand see the screen beneath as
                // current.
                popScreen();
                onCommand(okAction);
            }
            else if(isKeyPressed(65536) && cancelAction != -1)
            {
                popScreen();
                onCommand(cancelAction);
            }
        }
        else
        {
			if((this.inputFlags & 1) != 0 && isKeyPressed(65536))
            {
                goBack(true);
                return;
            }
			
            if(isKeyPressed(32768) && !GameState.exitRequested && current != null)
            {
                current.owner.onSelect(current, okKey);
            }
		
			if(isKeyPressed(65536))
            {
                if(GameState.exitRequested)
                {
                    GameApp.changeScreen(2);
                    GameLoop.paused = true;
                    GameState.exitRequested = false;
                }
                else if(current != null)
                {
                    current.owner.onSelect(current, cancelKey);
                }
            }
            if(current != null)
                current.update();
        }
	}

    /**
     * Flags 1, 2, 4 and 8 give an offset that carries the widget past the left, right, top or
     * bottom edge with a 16-pixel margin; 2 overrides 1 and 8 overrides 4. Flag 16 moves the
     * widget out first and reverses the offset. Example: x 20, width 50, flag 1 gives -86; with 16
     * the widget starts at -66 with offset 86.
     */
    public static final void addEffect(Widget widget, int flags, int delay, int time)
    {
        int x = 0, y = 0;
        if((flags & 1) != 0)
            x = -(widget.bounds.x + widget.bounds.width + 16);
        if((flags & 2) != 0)
            x = GameScreen.width - widget.bounds.x + 16;
        if((flags & 4) != 0)
            y = -(widget.bounds.y + widget.bounds.height + 16);
        if((flags & 8) != 0)
            y = GameScreen.height - widget.bounds.y + 16;

        if((flags & 16) != 0)
        {
            widget.bounds.x += x;
            widget.bounds.y += y;
            x = -x;
            y = -y;
        }

        MoveTween tween = new MoveTween(delay, time, widget, 0, x, y);
        effects.addElement(tween);
    }

    /**
     * Moving from idle to a deferred push or pop drops all effects and the timers with code below
     * 2.
     */
    public void setState(int newState)
    {
        if(state == 0 && (newState == 2 || newState == 3))
        {
            effects.removeAllElements();
            removeExpiredTimers();
        }
        state = newState;
    }



    public static final void removeEffect(MoveTween tween)
    {
        effects.removeElement(tween);
    }

    public static final void addTimer(int code, int delay)
    {
        int[] dat = new int[2];
        dat[0] = code;
        dat[1] = delay;
        timers.addElement(dat);
    }

    /**
     * Removes by command code, not by time: entries with code below 2 go whatever time is left,
     * higher codes stay.
     */
    private static void removeExpiredTimers()
    {
        for(int i=0; i<timers.size(); i++)
        {
            int[] dat = (int[])timers.elementAt(i);
            if(dat[0] < 2)
            {
                timers.removeElementAt(i);
                i--;
            }
        }
    }
}
