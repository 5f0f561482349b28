/*
 * Keeps a stack of screens on top of GameEngine and moves between them through a small state
 * number. pushScreen and back either act at once or only set state 2 or 3, and a later
 * handleKey(1), sent by a timer, a dialog or a subclass, finishes the move. update advances timers
 * and effects each frame, routes the two command keys to the current screen's owner and ticks the
 * screen; paint draws that screen or, with none, the background. Slides paint the current frame
 * into screenBuffer, animate transitionWidget and end when a key-2 timer fires after 500 ms. Much
 * of this state is static and tied to the last constructed instance.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenManager extends GameEngine implements ScreenHost {

    public static ScreenManager instance;
    public Vector screenStack;
    public static Screen currentScreen;
    public static Screen nextScreen;
    public Image backgroundImage = null;
    public int backgroundColor = -1;
    public int flags = 0;
    public static int hudMargin = 16;
    public static DialogScreen transitionScreen = new DialogScreen();
    public static int selectAction = 1;
    public static int altAction = 2;
    private boolean pendingPop = false;
    public static Font titleFont;
    public static Font bodyFont;
    public static Font labelFont;
    public static AnimatedSprite iconSheet;

    /**
     * State 0 once a move settles, 1 while update reads the command keys, 2 while a push waits and
     * 3 while a pop waits for handleKey(1).
     */
    public static int state = 0;

    private static Vector effects = new Vector();
    /**
     * Each timer is an int pair {key, remaining milliseconds}; when it runs out, its key goes to
     * handleKey on the static instance.
     */
    private static Vector timers = new Vector();

    public static Command leftCommand = new Command(true);
    public static Command rightCommand = new Command(true);

    /**
     * Direction bits for the next slide, as in slideWidget; queuedDirection keeps the last sliding
     * push's bits so a later pop can slide the reverse way.
     */
    public static int pendingDirection = 0;
    public static int queuedDirection = 0;

    public static Image screenBuffer = null;
    public static Command transitionWidget = new Command(false);
    /**
     * Sized once, when the class loads, from GameEngine's dimensions.
     */
    public static Rect screenRect = new Rect(0, 0, GameEngine.width, GameEngine.height);
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean transitioning = false;
    private String imageName = "";
    private boolean blockingDialog = false;
    private static Rect scratchRect = new Rect(0, 0, 0, 0);

    /**
     * Also sets the static instance used by updateTimers and the key transitions, and allocates a
     * full-screen off-screen image that startSlide paints into.
     */
    public ScreenManager() {
        super(false);
        instance = this;
        this.screenStack = new Vector();
        screenBuffer = Image.createImage(GameEngine.width, GameEngine.height);
    }

    public abstract void onStackEmpty();

    public abstract void prepareScreen(Screen screen);

    public abstract void dispatchCommand(Screen screen, Command command);

    /**
     * Skips the reload only when the same name is already loaded; the name is stored even when
     * loading returns null, so a repeat call with that name tries again.
     */
    public final void setBackground(String name) {
        if (this.backgroundImage != null && name.equals(this.imageName)) {
            return;
        }
        this.imageName = name;
        this.backgroundImage = ImagePack.loadImage(name);
        if (this.backgroundImage != null) {
            GameEngine.requestRepaint();
        }
    }

    /**
     * Empties the stack, the effects and the timers keyed below 2, pushes the screen at once and
     * leaves state at 0.
     */
    public final void startScreen(Screen screen) {
        this.screenStack.setSize(0);
        clearEffects();
        removeFinishedTimers();
        pushScreen(screen, false);
        changeState(0);
    }

    /**
     * Pops screens off the top until either first or second is on top; the loop also stops once
     * the stack is empty, even when neither is on the stack.
     */
    public final void navigateTo(Screen first, Screen second) {
        // The stack must not be empty here, because elementAt(-1) throws.
        Screen top = (Screen) this.screenStack.elementAt(this.screenStack.size() - 1);
        // Caps the loop at the stack size plus two passes.
        int guard = this.screenStack.size() + 2;
        while (first != top && second != top && !this.screenStack.isEmpty() && --guard > 0) {
            top = (Screen) this.screenStack.elementAt(this.screenStack.size() - 1);
            if (first != top && second != top) {
                top.hide();
                this.screenStack.removeElementAt(this.screenStack.size() - 1);
            } else if (first == top) {
                currentScreen = first;
            } else if (second == top) {
                currentScreen = second;
            }
        }
        // The lines below dereference currentScreen, so by now it must be non-null.
        this.flags = 0;
        if (currentScreen.owner == null) {
            currentScreen.owner = this;
        }
        // The play screen is shown without prepareScreen, here and in pushPendingScreen.
        if (currentScreen != GameApp.playScreen) {
            prepareScreen(currentScreen);
        }
        currentScreen.show();
        GameEngine.resetInput();
    }

    /**
     * Drops the entry just below the top and leaves the current screen on top; with one entry or
     * none nothing changes.
     */
    public final void popScreen() {
        if (this.screenStack.size() > 1) {
            this.screenStack.removeElementAt(this.screenStack.size() - 2);
        } else {
            this.screenStack.size();
        }
    }

    /**
     * When the flag is true only nextScreen and state 2 are recorded, and the push happens on a
     * later handleKey(1); when false the push is done now and state becomes 1.
     */
    public final void pushScreen(Screen screen, boolean immediate) {
        nextScreen = screen;
        if (immediate) {
            changeState(2);
        } else {
            changeState(1);
            pushPendingScreen();
        }
    }

    /**
     * True only sets state 3, so a later handleKey(1) pops; false pops now and state becomes 1.
     */
    public final void back(boolean immediate) {
        if (immediate) {
            changeState(3);
        } else {
            changeState(1);
            popCurrent();
        }
    }

    /**
     * Hides and removes the top screen, then prepares and shows the one below it; when none
     * remains, onStackEmpty is called. Returns whether a screen is still current.
     */
    private boolean popCurrent() {
        GameEngine.resetInput();
        if (currentScreen != null) {
            currentScreen.hide();
            this.screenStack.removeElementAt(this.screenStack.size() - 1);
            if (this.screenStack.size() > 0) {
                currentScreen = (Screen) this.screenStack.elementAt(this.screenStack.size() - 1);
                prepareScreen(currentScreen);
                currentScreen.show();
            } else {
                currentScreen = null;
            }
        }
        if (currentScreen == null) {
            onStackEmpty();
        }
        if (currentScreen != null) {
            return true;
        }
        return false;
    }

    /**
     * Hides the old screen, makes the pending one current and shows it; owner defaults to this
     * manager so update can dispatch its commands.
     */
    private void pushPendingScreen() {
        if (nextScreen == null) {
            return;
        }
        if (currentScreen != null) {
            currentScreen.hide();
        }
        currentScreen = nextScreen;
        this.screenStack.addElement(nextScreen);
        if (currentScreen.owner == null) {
            currentScreen.owner = this;
        }
        this.flags = 0;
        if (nextScreen != GameApp.playScreen) {
            prepareScreen(nextScreen);
        }
        GameEngine.resetInput();
        currentScreen.show();
        // With pendingPop set, the entry under the new screen is removed, so the new screen takes
        // its place.
        if (this.pendingPop) {
            popScreen();
            this.pendingPop = false;
        }
    }

    /**
     * Builds a fresh DialogScreen covering the screen height minus hudMargin, records which codes
     * the two command keys later send to handleKey, and pushes it. A modal dialog is pushed at
     * once; a non-modal one waits in state 2 and sets blockingDialog, so update closes it with a
     * deferred back.
     */
    public final void showDialog(String text, int selectId, int altId, boolean modal) {
        selectAction = selectId;
        altAction = altId;
        this.blockingDialog = modal ? false : true;
        transitionScreen = new DialogScreen();
        transitionScreen.label.alignment = 3;
        transitionScreen.bounds.y = 0;
        transitionScreen.bounds.height = (short) (GameEngine.height - hudMargin);
        transitionScreen.label.setText(bodyFont, text);
        transitionScreen.resume();
        pushScreen(transitionScreen, !modal);
    }

    /**
     * Key 1 completes whatever the state holds: from 0 it moves to 1, in 2 it performs the pending
     * push, sliding when pendingDirection is set, and in 3 the pending pop. Key 2 comes from the
     * slide timer and ends the transition.
     */
    public void handleKey(int key) {
        switch (key) {
            case 1:
                switch (state) {
                    case 0:
                        changeState(1);
                        return;
                    case 2:
                        // A sliding push stores its direction and stays in state 2 until the key-2
                        // timer returns the state to 0.
                        if (pendingDirection != 0) {
                            queuedDirection = pendingDirection;
                            startSlide();
                            instance.pushPendingScreen();
                            return;
                        }
                        queuedDirection = 0;
                        instance.pushPendingScreen();
                        changeState(0);
                        return;
                    case 3:
                        if (queuedDirection != 0) {
                            // Reverses the stored direction for the pop: bit 1 becomes 2 and bit 4
                            // becomes 8, so a push that slid left pops sliding right.
                            if ((queuedDirection & 1) != 0) {
                                pendingDirection = 2;
                            }
                            if ((queuedDirection & 4) != 0) {
                                pendingDirection = 8;
                            }
                            startSlide();
                            instance.popCurrent();
                            return;
                        }
                        instance.popCurrent();
                        changeState(0);
                        return;
                    default:
                        return;
                }
            case 2:
                pendingDirection = 0;
                transitioning = false;
                changeState(0);
                return;
            default:
                return;
        }
    }

    /**
     * Paints the current frame into screenBuffer before anything changes, then slides
     * transitionWidget for 500 ms and schedules key 2 for the same moment. The offsets start one
     * full screen away on the axis of motion: bit 4 gives +height, bit 8 -height, bit 1 +width and
     * otherwise -width.
     */
    public final void startSlide() {
        paint(screenBuffer.getGraphics());
        transitionWidget.bounds.x = 0;
        transitionWidget.bounds.y = 0;
        slideWidget(transitionWidget, pendingDirection, 0, 500);
        addTimer(2, 500);
        if ((pendingDirection & 12) != 0) {
            offsetX = 0;
            if ((pendingDirection & 4) != 0) {
                offsetY = screenRect.height;
            } else {
                offsetY = -screenRect.height;
            }
        } else {
            offsetY = 0;
            if ((pendingDirection & 1) != 0) {
                offsetX = screenRect.width;
            } else {
                offsetX = -screenRect.width;
            }
        }
        transitioning = true;
    }

    /**
     * slide is a 16.16 fixed-point fraction of the text width: width 80 with slide 32768 moves the
     * text 40 pixels, right when align != 0 and left when align is 0. The icon is centred in a
     * margin as wide as icon frame 4 plus a scaled 4, on the same side.
     */
    public final void drawTextWithIcon(Graphics g, int align, String text, int y, int height, int slide, int frame) {
        int textY = y + ((height - labelFont.getHeight()) / 2);
        int iconY = y + ((height - iconSheet.getFrameHeight(frame)) / 2);
        // Clamps both rows so text and icon never start below the last row where they still fit on
        // screen.
        if (textY >= GameEngine.height - labelFont.getHeight()) {
            textY = GameEngine.height - labelFont.getHeight();
        }
        if (iconY >= GameEngine.height - iconSheet.getFrameHeight(frame)) {
            iconY = GameEngine.height - iconSheet.getFrameHeight(frame);
        }
        int margin = iconSheet.getFrameWidth(4) + GameEngine.scaleX(4);
        scratchRect.width = labelFont.stringWidth(text);
        scratchRect.height = labelFont.getHeight();
        scratchRect.y = (short) textY;
        if (align != 0) {
            scratchRect.x = (short) ((GameEngine.width - scratchRect.width) - margin);
            // Negating before the shift makes a negative product round toward zero instead of
            // down.
            int slideOffset = ((scratchRect.width * slide) < 0 ? -(-(scratchRect.width * slide) >> 16) : (scratchRect.width * slide) >> 16);
            labelFont.drawString(g, text, ((GameEngine.width - scratchRect.width) - margin) + slideOffset, textY, scratchRect);
            int w = iconSheet.getFrameWidth(frame);
            iconSheet.draw(g, frame, ((GameEngine.width - margin) + ((margin - w) / 2)), iconY);
            return;
        }
        int slideOffset = ((scratchRect.width * slide) < 0 ? -(-(scratchRect.width * slide) >> 16) : (scratchRect.width * slide) >> 16);
        scratchRect.x = (short) margin;
        labelFont.drawString(g, text, margin - slideOffset, textY, scratchRect);
        int w2 = iconSheet.getFrameWidth(frame);
        iconSheet.draw(g, frame, (margin - w2) / 2, iconY);
    }

    /**
     * With no current screen, fills with backgroundColor and centres backgroundImage, using MIDP
     * anchor 20, TOP|LEFT.
     */
    @Override
    public void paint(Graphics g) {
        if (currentScreen == null) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, GameEngine.width, GameEngine.height);
        }
        if (currentScreen != null) {
            currentScreen.paint(g);
            return;
        }
        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, (GameEngine.width - this.backgroundImage.getWidth()) / 2, (GameEngine.height - this.backgroundImage.getHeight()) / 2, 20);
        }
    }

    /**
     * Timers and effects run before the transitioning check so a slide keeps moving and its key-2
     * timer can fire; all input waits until the slide ends.
     */
    @Override
    public void update() {
        Screen screen;
        if (GameEngine.paused) {
            return;
        }
        updateTimers();
        updateEffects();
        if (transitioning) {
            return;
        }
        // While a dialog is current, in state 1 either key closes it through back with
        // blockingDialog and then sends its recorded code to handleKey; key 65536 does so only
        // when altAction is not -1.
        if (currentScreen == transitionScreen) {
            if (state == 1) {
                if (GameEngine.isKeyPressed(32768)) {
                    back(this.blockingDialog);
                    handleKey(selectAction);
                    return;
                } else if (GameEngine.isKeyPressed(65536) && altAction != -1) {
                    back(this.blockingDialog);
                    handleKey(altAction);
                    return;
                } else {
                    return;
                }
            }
            return;
        }
        if (state == 1) {
            // Flag bit 1 makes key 65536 call back(true), which only sets state 3, instead of
            // sending rightCommand.
            if ((this.flags & 1) != 0 && GameEngine.isKeyPressed(65536)) {
                back(true);
                return;
            }
            if (GameEngine.isKeyPressed(32768)) {
                screen = currentScreen;
                screen.owner.dispatchCommand(screen, leftCommand);
            }
            if (GameEngine.isKeyPressed(65536)) {
                screen = currentScreen;
                screen.owner.dispatchCommand(screen, rightCommand);
            }
        }
        if (currentScreen != null) {
            currentScreen.tick();
        }
    }

    /**
     * Moves the widget just off screen with 16 pixels to spare: bits 1 and 2 pick left or right, 4
     * and 8 up or down, so x=10 and width=50 with bit 1 give dx=-76. Bit 16 first places the
     * widget at that off-screen spot and reverses the motion so it slides back in.
     */
    public static final void slideWidget(Widget widget, int direction, int wait, int duration) {
        int dx = 0;
        int dy = 0;
        if ((direction & 1) != 0) {
            dx = -(widget.bounds.x + widget.bounds.width + 16);
        }
        if ((direction & 2) != 0) {
            dx = (GameEngine.width - widget.bounds.x) + 16;
        }
        if ((direction & 4) != 0) {
            dy = -(widget.bounds.y + widget.bounds.height + 16);
        }
        if ((direction & 8) != 0) {
            dy = (GameEngine.height - widget.bounds.y) + 16;
        }
        if ((direction & 16) != 0) {
            widget.bounds.x += dx;
            widget.bounds.y += dy;
            dx = -dx;
            dy = -dy;
        }
        Effect fx = new Effect(wait, duration, widget, 0, dx, dy);
        addEffect(fx);
    }

    /**
     * State 2 is reapplied even when it is already current.
     */
    public final void changeState(int newState) {
        if (newState != state || newState == 2) {
            applyState(newState);
        }
    }

    /**
     * Leaving state 0 for a pending push or pop drops all effects and every timer keyed below 2.
     */
    public int applyState(int newState) {
        if (state == 0 && (newState == 2 || newState == 3)) {
            clearEffects();
            removeFinishedTimers();
        }
        state = newState;
        return 0;
    }

    public static final void addEffect(Effect effect) {
        effects.addElement(effect);
    }

    public static final void clearEffects() {
        effects.removeAllElements();
    }

    public static final void removeEffect(Effect effect) {
        effects.removeElement(effect);
    }

    public static final void updateEffects() {
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = (Effect) effects.elementAt(i);
            effect.update();
        }
    }

    /**
     * Each timer loses the frame time; on expiry its key goes to handleKey and it is removed, with
     * i stepped back so the next entry is not skipped.
     */
    public static final void updateTimers() {
        for (int i = 0; i < timers.size(); i++) {
            int[] t = (int[]) timers.elementAt(i);
            t[1] = t[1] - Application.frameTime;
            if (t[1] <= 0) {
                instance.handleKey(t[0]);
                timers.removeElementAt(i);
                i--;
            }
        }
    }

    public static final void addTimer(int key, int duration) {
        int[] t = new int[2];
        t[0] = key;
        t[1] = duration;
        timers.addElement(t);
    }

    /**
     * Timers keyed 2 stay, so a running slide still ends.
     */
    public static final void removeFinishedTimers() {
        for (int i = 0; i < timers.size(); i++) {
            int[] t = (int[]) timers.elementAt(i);
            if (t[0] < 2) {
                timers.removeElementAt(i);
                i--;
            }
        }
    }
}
