/*
 * Keeps a stack of screens, a state machine that defers pushes and pops, one-shot timers, and
 * tween animations. A deferred push or pop sets STATE_PUSHING or STATE_POPPING, and the change
 * takes place when handleEvent receives STATUS_CONFIRM. At that point it can start a slide, whose
 * timer later sends STATUS_CANCEL to go back to STATE_RUNNING. Each frame, tick counts down the
 * timers (which call handleEvent), advances the tweens, and then passes input to the menu dialog
 * or to the current screen. Most state is static and is reached through instance, which points to
 * the last manager constructed.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenManager extends MainCanvas implements GameListener
{
    public static ScreenManager instance;
    public Vector screenStack;
    /**
     * The top of screenStack while the stack is non-empty; null when no screen is shown.
     */
    public static Screen currentScreen;
    /**
     * Set by onConfirm and consumed by showNextScreen, possibly several frames later when the push
     * is deferred.
     */
    public static Screen nextScreen;
    public Image background = null;
    public int bgColor = -1;
    /**
     * Bit 0 lets the back key pop a non-menu screen while in STATE_MENU; it is reset to 0 each
     * time a screen is shown.
     */
    public int inputFlags = 0;
    public int itemGap = 16;
    public static Dialog menu = new Dialog();
    /**
     * Events that tick passes to handleEvent when the menu dialog's fire or back key is pressed;
     * keyBack of -1 turns the back key off.
     */
    public static int keyFire = 1;
    public static int keyBack = 2;
    public static Font font;
    public static Font titleFont;
    public static Font smallFont;
    public static Sprite iconSet;
    public static final int STATE_RUNNING = 0;
    public static final int STATE_MENU = 1;
    public static final int STATE_PUSHING = 2;
    public static final int STATE_POPPING = 3;
    public static int screenState = 0;
    /**
     * Holds Tween objects, each advanced once per tick by updateAnimations.
     */
    private static Vector drawQueue = new Vector();
    // Entries are int[] {event, remaining time}
    private static Vector timerQueue = new Vector();
    public static final int STATUS_CANCEL = 2;
    public static final int STATUS_CONFIRM = 1;
    /**
     * Direction bits that startSlide passes to addSlide; 0 means the change happens without a
     * slide.
     */
    public static int pendingTransition = 0;
    public static Image bufferImage;
    public static ActionWidget transitionRect;
    public static Rect screenRect2;
    public static int slideX;
    public static int slideY;
    public static boolean slidingFlag;
    private static Rect textRect;

    public ScreenManager()
    {
        super(false);
        instance = this;
        this.screenStack = new Vector();
    }

    public abstract void update();

    public abstract void enterScreen(Screen screen);

    public abstract void onAccept(Screen screen, ActionWidget widget);

    public final void loadBackground(String path)
    {
        this.background = ImageCache.loadImage(path);

        if (this.background != null)
        {
            repaint();
        }
    }

    public final void setRootScreen(Screen screen)
    {
        this.screenStack.setSize(0);
        // The stack is emptied first, so the root screen ends up as its only entry; the old
        // currentScreen still gets onExit from showNextScreen.
        onConfirm(screen, false);
        setState(STATE_RUNNING);
    }

    public final void onConfirm(Screen screen, boolean push)
    {
        nextScreen = screen;

        // A push only records the target and waits for a STATUS_CONFIRM event; otherwise the
        // screen is shown at once.
        if (push)
        {
            setState(STATE_PUSHING);
        }
        else
        {
            showNextScreen();
        }
    }

    public final void popOrExit(boolean exitToMain)
    {
        if (exitToMain)
        {
            setState(STATE_POPPING);
        }
        else
        {
            popScreen();
        }
    }

    /**
     * Removes the current screen and re-enters the one below it, calling update when the stack
     * becomes empty. Vector.removeElement drops the first matching entry, so a screen pushed twice
     * loses its lower copy. Returns whether a screen is left.
     */
    private boolean popScreen()
    {
        resetKeys();

        if (currentScreen != null)
        {
            currentScreen.onExit();
            this.screenStack.removeElement(currentScreen);

            if (this.screenStack.size() > 0)
            {
                currentScreen = (Screen)this.screenStack.elementAt(this.screenStack.size() - 1);
                enterScreen(currentScreen);
                currentScreen.onEnter();
            }
            else
            {
                currentScreen = null;
            }
        }

        if (currentScreen == null)
        {
            update();
        }

        return currentScreen != null ? true : false;
    }

    private void showNextScreen()
    {
        if (currentScreen != null)
        {
            currentScreen.onExit();
        }

        System.out.println("-----nextScreen:" + nextScreen);
        currentScreen = nextScreen;
        // The previous screen stays on the stack below the new one, so popScreen can return to it;
        // nextScreen must not be null, or the manager check below throws.
        this.screenStack.addElement(nextScreen);

        if (currentScreen.manager == null)
        {
            currentScreen.manager = this;
        }

        this.inputFlags = 0;
        // Keys are reset after enterScreen and before onEnter, so a key press that triggered the
        // change does not reach the new screen.
        enterScreen(nextScreen);
        resetKeys();
        currentScreen.onEnter();
    }

    public final void showDialog(String text, int actionFire, int actionBack, boolean exclusive)
    {
        keyFire = actionFire;
        keyBack = actionBack;
        // Any earlier dialog is closed and replaced, so only one dialog exists at a time.
        menu.close();
        menu = new Dialog();
        menu.mode = 3;
        menu.bounds.y = 0;
        menu.bounds.height = (short)(screenHeight - this.itemGap);
        menu.setup(titleFont, text);
        // An exclusive dialog is shown at once; otherwise it waits in STATE_PUSHING until
        // STATUS_CONFIRM arrives.
        onConfirm(menu, !exclusive);
    }

    public void handleEvent(int event)
    {
        System.out.println("---ScreenStack---handleEvent:" + event);

        switch (event)
        {
            default:
                break;

            // Sent by the timer that startSlide sets, this ends the slide and returns to the
            // running state.
            case STATUS_CANCEL:
                pendingTransition = 0;
                slidingFlag = false;
                setState(STATE_RUNNING);
                break;

            case STATUS_CONFIRM:
                System.out.println("---ScreenStack---screenState:" + screenState);

                // In STATE_MENU nothing happens, so a second confirm while the menu is up has no
                // effect.
                switch (screenState)
                {
                    case STATE_RUNNING:
                        setState(STATE_MENU);
                        break;

                    case STATE_PUSHING:

                        if (pendingTransition != 0)
                        {
                            // The slide starts before the screen changes so that startSlide
                            // captures the outgoing screen in bufferImage.
                            startSlide();
                        }

                        instance.showNextScreen();
                        setState(STATE_RUNNING);
                        break;

                    case STATE_POPPING:

                        if (pendingTransition != 0)
                        {
                            startSlide();
                        }

                        instance.popScreen();
                        setState(STATE_RUNNING);
                        break;
                }
        }
    }

    public final void startSlide()
    {
        // Snapshot the current screen into the buffer before it slides out
        Graphics g = bufferImage.getGraphics();
        paintScreen(g);
        transitionRect.bounds.x = 0;
        transitionRect.bounds.y = 0;
        // The slide and the STATUS_CANCEL timer both last 500, so the slide ends as its tween
        // finishes.
        addSlide(transitionRect, pendingTransition, 0, 500, 0);
        addTimer(STATUS_CANCEL, 500);

        // Bits 4 and 8 mean a vertical move, with bit 4 giving a positive slideY; otherwise bit 1
        // gives a positive slideX and any other value a negative one.
        if ((pendingTransition & 12) != 0)
        {
            slideX = 0;

            if ((pendingTransition & 4) != 0)
            {
                slideY = screenRect2.height;
            }
            else
            {
                slideY = -screenRect2.height;
            }
        }
        else
        {
            slideY = 0;

            if ((pendingTransition & 1) != 0)
            {
                slideX = screenRect2.width;
            }
            else
            {
                slideX = -screenRect2.width;
            }
        }

        slidingFlag = true;
    }

    public final void drawLabel(Graphics g, int direction, String text, int top, int areaHeight, int scroll, int frame)
    {
        int centeredY = top + (areaHeight - smallFont.getHeight()) / 2;
        int centeredIconY = top + (areaHeight - iconSet.getFrameHeight(frame)) / 2;
        // Centering within the area is limited so that the text and the icon never extend past the
        // bottom of the screen.
        int textY = MathUtil.min(centeredY, screenHeight - smallFont.getHeight());
        int iconY = MathUtil.min(centeredIconY, screenHeight - iconSet.getFrameHeight(frame));
        // The margin is the width of icon frame 4 plus toScreenX(4); the icon is centered inside
        // it, and the text starts just outside it.
        int margin = iconSet.getFrameWidth(4) + toScreenX(4);
        textRect.width = (short)smallFont.stringWidth(text);
        textRect.height = (short)smallFont.getHeight();
        textRect.y = (short)textY;

        // Direction 0 puts the label against the left edge; any other value mirrors it against the
        // right edge, with the scroll reversed.
        if (direction == 0)
        {
            // scroll is a 16.16 fraction of the text width
            int scrollOffset = textRect.width * scroll < 0 ? -(-(textRect.width * scroll) >> 16) : textRect.width * scroll >> 16;
            textRect.x = (short)margin;
            // textRect, which is shared and overwritten on every call, is passed with the text
            // position, and the text shifts by the scroll offset inside it.
            smallFont.drawString(g, text, margin - scrollOffset, textY, textRect);
            short iconFrameWidth = iconSet.getFrameWidth(frame);
            iconSet.drawFrame(g, frame, (margin - iconFrameWidth) / 2, iconY);
            return;
        }

        textRect.x = (short)(screenWidth - textRect.width - margin);
        int scrollOffset = textRect.width * scroll < 0 ? -(-(textRect.width * scroll) >> 16) : textRect.width * scroll >> 16;
        smallFont.drawString(g, text, screenWidth - textRect.width - margin + scrollOffset, textY, textRect);
        short iconFrameWidth = iconSet.getFrameWidth(frame);
        iconSet.drawFrame(g, frame, screenWidth - margin + (margin - iconFrameWidth) / 2, iconY);
    }

    public void paintScreen(Graphics g)
    {
        if (currentScreen == null)
        {
            // The screen is cleared only when no screen is shown, because a current screen paints
            // the whole area itself.
            g.setColor(this.bgColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (currentScreen != null)
        {
            currentScreen.paint(g);
        }
        else if (this.background != null)
        {
            g.drawImage(this.background, (screenWidth - this.background.getWidth()) / 2, (screenHeight - this.background.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void tick()
    {
        if (!paused)
        {
            // Timers run first, so an event they fire this frame, such as the end of a slide,
            // takes effect before input is handled.
            tickTimers();
            updateAnimations();

            // While a slide is running, all input is ignored.
            if (!slidingFlag)
            {
                if (currentScreen == menu)
                {
                    if (screenState == STATE_MENU)
                    {
                        if (isKeyPressed(32768))
                        {
                            popOrExit(true);
                            // popOrExit(true) sets STATE_POPPING first, so a keyFire of
                            // STATUS_CONFIRM pops the dialog right away through handleEvent.
                            handleEvent(keyFire);
                            return;
                        }

                        if (isKeyPressed(65536) && keyBack != -1)
                        {
                            popOrExit(true);
                            handleEvent(keyBack);
                            return;
                        }
                    }
                }
                else
                {
                    if (screenState == STATE_MENU && (this.inputFlags & 0x1) != 0 && isKeyPressed(65536))
                    {
                        popOrExit(true);
                        return;
                    }

                    if (currentScreen != null)
                    {
                        currentScreen.onInput();
                    }
                }
            }
        }
    }

    public void setState(int state)
    {
        // Timers are cleared only when leaving STATE_RUNNING for a push or pop. cleanTimers keeps
        // events of STATUS_CANCEL and above, so a slide's end timer survives.
        if (screenState == STATE_RUNNING && (state == STATE_PUSHING || state == STATE_POPPING))
        {
            clearAnimations();
            cleanTimers();
        }

        screenState = state;
    }

    public static final void addTween(Tween tween)
    {
        drawQueue.addElement(tween);
    }

    /**
     * Bit 1 moves the target off the left edge and bit 2 off the right edge, with bit 2 winning
     * when both are set; bits 4 and 8 do the same vertically. Each move adds a 16-pixel gap.
     * Example: x 10, width 100, offset 0 and direction 1 give dx = -126.
     */
    public static final void addSlide(Widget target, int direction, int delay, int duration, int offset)
    {
        int dx = 0;
        int dy = 0;

        if ((direction & 1) != 0)
        {
            dx = -(target.bounds.x + target.bounds.width + 16 + offset);
        }

        if ((direction & 2) != 0)
        {
            dx = screenWidth - target.bounds.x + 16 + offset;
        }

        if ((direction & 4) != 0)
        {
            dy = -(target.bounds.y + target.bounds.height + 16);
        }

        if ((direction & 8) != 0)
        {
            dy = screenHeight - target.bounds.y + 16;
        }

        // Slide in: start off-screen and move back to the original position
        if ((direction & 16) != 0)
        {
            target.bounds.x += dx;
            target.bounds.y += dy;
            dx = -dx;
            dy = -dy;
        }

        Tween tween;
        addTween(tween = new Tween(delay, duration, target, 0, dx, dy));
    }

    public static final void clearAnimations()
    {
        drawQueue.removeAllElements();
    }

    public static final void removeTween(Tween tween)
    {
        drawQueue.removeElement(tween);
    }

    public static final void updateAnimations()
    {
        for (int i = 0; i < drawQueue.size(); ++i)
        {
            Tween tween;
            (tween = (Tween)drawQueue.elementAt(i)).advance();
        }
    }

    public static final void tickTimers()
    {
        for (int i = 0; i < timerQueue.size(); ++i)
        {
            int[] timer = (int[])timerQueue.elementAt(i);
            // Each timer loses the frame's elapsed time and fires once its remaining time reaches
            // 0 or less.
            timer[1] -= Application.frameTime;
            
            if ((timer)[1] <= 0)
            {
                instance.handleEvent((timer)[0]);
                timerQueue.removeElementAt(i);
                // The index steps back after a removal so that the element shifted into this slot
                // is not skipped.
                --i;
            }
        }
    }

    public static final void addTimer(int event, int delay)
    {
        int[] timer = new int[]{event, delay};
        timerQueue.addElement(timer);
    }

    public static final void cleanTimers()
    {
        for (int i = 0; i < timerQueue.size(); ++i)
        {
            int[] timer = (int[])timerQueue.elementAt(i);

            // Timers with events below STATUS_CANCEL are dropped; STATUS_CANCEL and higher events
            // are kept.
            if ((timer)[0] < STATUS_CANCEL)
            {
                timerQueue.removeElementAt(i);
                --i;
            }
        }
    }

    static
    {
        new ActionWidget(true);
        new ActionWidget(true);
        bufferImage = null;
        transitionRect = new ActionWidget(false);
        // Built from screenWidth and screenHeight at class load; startSlide uses its width and
        // height as the slide distances.
        screenRect2 = new Rect(0, 0, screenWidth, screenHeight);
        slideX = 0;
        slideY = 0;
        slidingFlag = false;
        textRect = new Rect(0, 0, 0, 0);
    }
}
