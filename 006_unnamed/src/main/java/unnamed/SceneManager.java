/*
 * Keeps a stack of scenes in a Vector whose top is the static currentScene, and drives it each
 * frame through update and render. Pushes and pops run at once in state 1, or are parked in state
 * 2 or 3 until handleSoftKey(1) carries them out. A parked step can first render the old screen
 * into a snapshot that slides away. Timers queued with addTimer call handleSoftKey with their
 * action when they run out, and an action-2 timer is what ends a slide. Effects added by
 * slideActor advance once per frame, and input reaches a scene's owner only in state 1.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneManager extends GameScreen implements SceneHost {
    public static SceneManager instance;
    /**
     * The last element is the top of the stack; currentScene normally refers to it.
     */
    public Vector sceneStack;
    public static Scene currentScene;
    public static Scene pendingScene;
    public Image background = null;
    public int backgroundColor = -1;
    /**
     * Bit 1 lets a 65536 press pop the current scene in update; it is reset to 0 whenever a scene
     * is entered.
     */
    public int transitionPhase = 0;
    public static int bottomMargin = 16;
    /**
     * The dialog most recently built by showDialog; update gives the current scene dialog handling
     * only when it is this exact instance.
     */
    public static Dialog dialog = new Dialog();
    /**
     * Action passed to handleSoftKey when the open dialog is confirmed; cancelKey does the same on
     * cancel, and -1 disables cancelling.
     */
    public static int confirmKey = 1;
    public static int cancelKey = 2;
    private boolean popOnEnter = false;
    public static BitmapFont defaultFont;
    public static BitmapFont titleFont;
    public static BitmapFont bodyFont;
    public static MenuWidget menuBox;
    public static int state = 0;
    private static Vector effects = new Vector();
    private static Vector timers = new Vector();
    public static KeyBinding fireBinding = new KeyBinding(true);
    public static KeyBinding softKeyBinding = new KeyBinding(true);
    /**
     * Direction bits, in slideActor's format, for the next parked push; savedMask keeps the push's
     * bits so the later pop can slide the other way.
     */
    public static int transitionMask = 0;
    public static int savedMask = 0;
    public static Image snapshot = null;
    public static KeyBinding snapshotSprite = new KeyBinding(false);
    /**
     * Built once when the class loads, from the screen size at that time.
     */
    public static Rect screenBounds = new Rect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    public static int slideX = 0;
    public static int slideY = 0;
    public static boolean transitioning = false;
    private String backgroundName = "";
    private boolean keepStackOnClose = false;
    /**
     * Reused as the clip rectangle for caption text, so drawCaption allocates nothing per call.
     */
    private static Rect scratchRect = new Rect(0, 0, 0, 0);

    public SceneManager() {
        super(false);
        instance = this;
        this.sceneStack = new Vector();
    }

    public abstract void onStackEmpty();

    public abstract void enterScene(Scene scene);

    public abstract void handleKeyInScene(Scene scene, KeyBinding keyBinding);

    public final void setBackground(String bgName) {
        // The reload is skipped only when an image is already held under the same name; after a
        // failed load background is null, so the next call with that name tries again.
        if (this.background != null && bgName.equals(this.backgroundName)) {
            return;
        }
        this.backgroundName = bgName;
        this.background = ResourceFile.loadImage(bgName);
        if (this.background != null) {
            GameScreen.repaintCurrent();
        }
    }

    public final void resetTo(Scene scene) {
        // Drops every stacked scene without calling onExit; only the old currentScene still gets
        // onExit, from applyPendingScene, because currentScene is not cleared here.
        this.sceneStack.setSize(0);
        clearEffects();
        pruneTimers();
        pushScene(scene, false);
        // pushScene leaves state 1, so the reset ends in idle state 0.
        setState(0);
    }

    /**
     * Pops scenes off the top until either given scene is on top, calling onExit on each one
     * removed. The loop also stops once the stack is empty, so it cannot run off it when neither
     * scene is present.
     */
    public final void popUntil(Scene first, Scene second) {
        // The stack must hold at least one scene here or elementAt throws. Example with stack [A,
        // B, C] and popUntil(A, null): C and then B get onExit and are removed, A is found and
        // becomes currentScene, and the loop stops.
        Scene scene = (Scene) this.sceneStack.elementAt(this.sceneStack.size() - 1);
        // at most size + 2 passes
        int iterations = this.sceneStack.size() + 2;
        while (first != scene && second != scene && --iterations > 0 && this.sceneStack.size() > 0) {
            scene = (Scene) this.sceneStack.elementAt(this.sceneStack.size() - 1);
            if (first != scene && second != scene) {
                scene.onExit();
                this.sceneStack.removeElementAt(this.sceneStack.size() - 1);
            } else if (first == scene) {
                currentScene = first;
            } else if (second == scene) {
                currentScene = second;
            }
        }
        this.transitionPhase = 0;
        if (currentScene.owner == null) {
            currentScene.owner = this;
        }
        // The main menu gets onEnter but is not passed to enterScene, here and in
        // applyPendingScene.
        if (currentScene != GameApp.mainMenu) {
            enterScene(currentScene);
        }
        currentScene.onEnter();
        GameScreen.clearKeys();
    }

    /**
     * With stack [A, B, C] this leaves [A, C], and B is removed without onExit; with one scene or
     * none nothing changes.
     */
    public final void removeBelowTop() {
        if (this.sceneStack.size() > 1) {
            this.sceneStack.removeElementAt(this.sceneStack.size() - 2);
        } else {
            this.sceneStack.size();
        }
    }

    /**
     * With critical set the push is only recorded, and state 2 waits for handleSoftKey(1);
     * otherwise state becomes 1 and the scene is pushed and entered at once.
     */
    public final void pushScene(Scene scene, boolean critical) {
        pendingScene = scene;
        if (critical) {
            setState(2);
            return;
        }
        setState(1);
        applyPendingScene();
    }

    /**
     * Same split as pushScene: critical parks the pop in state 3 until handleSoftKey(1).
     */
    public final void popScene(boolean critical) {
        if (critical) {
            setState(3);
            return;
        }
        setState(1);
        popCurrent();
    }

    /**
     * Keys are cleared first so the press that closed a scene does not reach the one below. The
     * stack must be non-empty whenever currentScene is set. Returns true while a scene is left;
     * once the stack is empty, onStackEmpty runs and false is returned.
     */
    private boolean popCurrent() {
        GameScreen.clearKeys();
        if (currentScene != null) {
            currentScene.onExit();
            this.sceneStack.removeElementAt(this.sceneStack.size() - 1);
            if (this.sceneStack.size() > 0) {
                currentScene = (Scene) this.sceneStack.elementAt(this.sceneStack.size() - 1);
                enterScene(currentScene);
                currentScene.onEnter();
            } else {
                currentScene = null;
            }
        }
        if (currentScene == null) {
            onStackEmpty();
        }
        if (currentScene != null) {
            return true;
        }
        return false;
    }

    /**
     * Order matters: the old scene gets onExit before the new one becomes current and is stacked,
     * the new scene is bound to this manager if it has no owner, and keys are cleared before its
     * onEnter.
     */
    private void applyPendingScene() {
        if (pendingScene == null) {
            return;
        }
        if (currentScene != null) {
            currentScene.onExit();
        }
        currentScene = pendingScene;
        this.sceneStack.addElement(pendingScene);
        if (currentScene.owner == null) {
            currentScene.owner = this;
        }
        this.transitionPhase = 0;
        if (pendingScene != GameApp.mainMenu) {
            enterScene(pendingScene);
        }
        GameScreen.clearKeys();
        currentScene.onEnter();
        if (this.popOnEnter) {
            removeBelowTop();
            this.popOnEnter = false;
        }
    }

    /**
     * A critical dialog is pushed at once and popped at once when closed; otherwise both the push
     * and the pop are parked for handleSoftKey(1). Example: showDialog(msg, 1, 2, true) leaves
     * state 1, so a 32768 press pops the dialog and then handleSoftKey(1) runs in state 1, which
     * does nothing.
     */
    public final void showDialog(String msg, int confirmKey2, int cancelKey2, boolean critical) {
        confirmKey = confirmKey2;
        cancelKey = cancelKey2;
        this.keepStackOnClose = !critical;
        dialog = new Dialog();
        dialog.textArea.layout = 3;
        dialog.bounds.y = 0;
        // The dialog fills the screen except for a bottomMargin strip at the bottom.
        dialog.bounds.height = (short) (GameScreen.screenHeight - bottomMargin);
        dialog.textArea.setText(titleFont, msg);
        dialog.tick();
        pushScene(dialog, !critical);
    }

    /**
     * Action 1 advances the state machine: idle becomes active, and a parked push or pop is
     * carried out. Action 2 ends a slide and returns to idle. Other values do nothing.
     */
    public void handleSoftKey(int key) {
        switch (key) {
            case 1:
                switch (state) {
                    case 0:
                        setState(1);
                        return;
                    case 2:
                        // When a slide is requested, state stays 2, and the action-2 timer added
                        // by captureTransition returns it to 0 after the slide has run.
                        if (transitionMask != 0) {
                            savedMask = transitionMask;
                            captureTransition();
                            instance.applyPendingScene();
                            return;
                        }
                        savedMask = 0;
                        instance.applyPendingScene();
                        setState(0);
                        return;
                    case 3:
                        // Turns the push's direction around for the pop: bit 1 becomes mask 2 and
                        // bit 4 becomes mask 8, and with both set the vertical one wins. Any other
                        // saved bits leave transitionMask as it was.
                        if (savedMask != 0) {
                            if ((savedMask & 1) != 0) {
                                transitionMask = 2;
                            }
                            if ((savedMask & 4) != 0) {
                                transitionMask = 8;
                            }
                            captureTransition();
                            instance.popCurrent();
                            return;
                        }
                        instance.popCurrent();
                        setState(0);
                        return;
                    default:
                        return;
                }
            case 2:
                transitionMask = 0;
                transitioning = false;
                setState(0);
                break;
        }
    }

    public final void captureTransition() {
        // The current scene is rendered before the pending push or pop runs, so the image holds
        // the outgoing screen.
        snapshot = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
        render(snapshot.getGraphics());
        snapshotSprite.bounds.x = 0;
        snapshotSprite.bounds.y = 0;
        // The slide and the ending timer both use 500; the timer counts down by
        // Application.frameTime each frame and then calls handleSoftKey(2).
        slideActor(snapshotSprite, transitionMask, 0, 500);
        addTimer(2, 500);
        // slideX and slideY get the full screen size with the opposite sign to the snapshot's
        // motion. Mask 1 moves the snapshot left while slideX becomes +width; mask 4 gives slideY
        // +height, and mask 8 gives -height.
        if ((transitionMask & 12) != 0) {
            slideX = 0;
            if ((transitionMask & 4) != 0) {
                slideY = screenBounds.height;
            } else {
                slideY = -screenBounds.height;
            }
        } else {
            slideY = 0;
            if ((transitionMask & 1) != 0) {
                slideX = screenBounds.width;
            } else {
                slideX = -screenBounds.width;
            }
        }
        transitioning = true;
    }

    /**
     * Draws a soft-key caption at the left edge (side 0) or the right edge: label text clipped to
     * scratchRect, beside a button icon in a border strip. y2 centers the text and textY centers
     * the icon in the band starting at y, each clamped so it does not run below the screen.
     */
    public final void drawCaption(Graphics g2, int side, String label, int y, int height, int scrollDir, int button) {
        int y2 = y + (height - bodyFont.getHeight()) / 2;
        int textY = y + (height - menuBox.iconHeight(button)) / 2;
        if (y2 >= screenHeight - bodyFont.getHeight()) {
            y2 = screenHeight - bodyFont.getHeight();
        }
        if (textY >= screenHeight - menuBox.iconHeight(button)) {
            textY = screenHeight - menuBox.iconHeight(button);
        }
        // The icon strip is as wide as icon 4 plus 4 logical units, and the button icon is
        // centered inside it.
        int border = menuBox.iconWidth(4) + GameScreen.toLogicalX(4);
        scratchRect.width = bodyFont.stringWidth(label);
        scratchRect.height = bodyFont.getHeight();
        scratchRect.y = (short) y2;
        if (side == 0) {
            // scrollDir is a 16.16 fraction of the label width, rounded toward zero
            int scrollPx = (scratchRect.width * scrollDir) < 0 ? -(-(scratchRect.width * scrollDir) >> 16) : (scratchRect.width * scrollDir) >> 16;
            scratchRect.x = (short) border;
            bodyFont.drawString(g2, label, border - scrollPx, y2, scratchRect);
            short btnW = menuBox.iconWidth(button);
            menuBox.drawIcon(g2, button, (border - btnW) / 2, textY);
            // The touch area for this caption, the left third of the controls band, is created
            // only on the first draw.
            if (Scene.panels[0] == null) {
                Scene.panels[0] = new ListItem(0, GameScreen.controlsTop, screenWidth / 3, GameScreen.hudHeight);
                return;
            }
            return;
        }
        scratchRect.x = (short) ((screenWidth - scratchRect.width) - border);
        int scrollPx2 = (scratchRect.width * scrollDir) < 0 ? -(-(scratchRect.width * scrollDir) >> 16) : (scratchRect.width * scrollDir) >> 16;
        // On the right side the offset is added, so a positive scrollDir moves the text right.
        bodyFont.drawString(g2, label, ((screenWidth - scratchRect.width) - border) + scrollPx2, y2, scratchRect);
        short btnW2 = menuBox.iconWidth(button);
        menuBox.drawIcon(g2, button, (screenWidth - border) + ((border - btnW2) / 2), textY);
        // The right third of the controls band, created only on the first draw.
        if (Scene.panels[1] == null) {
            Scene.panels[1] = new ListItem(screenWidth - (screenWidth / 3), GameScreen.controlsTop, screenWidth / 3, GameScreen.hudHeight);
        }
    }

    public void render(Graphics g) {
        // With no scene the screen is cleared to backgroundColor; the default -1 paints white
        // because setColor uses only the low 24 bits.
        if (currentScene == null) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (currentScene != null) {
            currentScene.paint(g);
        } else if (this.background != null) {
            // Anchor 20 is TOP|LEFT, so these coordinates center the image on the screen.
            g.drawImage(this.background, (screenWidth - this.background.getWidth()) / 2, (screenHeight - this.background.getHeight()) / 2, 20);
        }
    }

    public void update() {
        if (paused) {
            return;
        }
        // Timers and effects advance before the transitioning check, so a slide keeps moving and
        // its timer can end it while input is blocked.
        updateTimers();
        updateEffects();
        if (transitioning) {
            return;
        }
        // While the dialog is on top, only 32768 and 65536 presses in state 1 are handled, and
        // afterUpdate is not called. The dialog is popped before its action runs, so the action
        // sees the scene below.
        if (currentScene == dialog) {
            if (state == 1) {
                if (isKeyPressedThisFrame(32768)) {
                    popScene(this.keepStackOnClose);
                    handleSoftKey(confirmKey);
                    return;
                } else if (isKeyPressedThisFrame(65536) && cancelKey != -1) {
                    popScene(this.keepStackOnClose);
                    handleSoftKey(cancelKey);
                    return;
                } else {
                    return;
                }
            }
            return;
        }
        if (state == 1) {
            // With transitionPhase bit 1 set, a 65536 press takes the parked pop path and is not
            // also sent to handleKeyInScene.
            if ((this.transitionPhase & 1) != 0 && isKeyPressedThisFrame(65536)) {
                popScene(true);
                return;
            }
            // Both bindings can be delivered in the same frame; each one goes to the scene's
            // owner.
            if (isKeyPressedThisFrame(32768)) {
                currentScene.owner.handleKeyInScene(currentScene, fireBinding);
            }
            if (isKeyPressedThisFrame(65536)) {
                currentScene.owner.handleKeyInScene(currentScene, softKeyBinding);
            }
            // Touch input (2048) above controlsTop: a held press drags a Dialog by its offset from
            // the press point, and a new press passes lastY to Menu.touchAt.
            if (isKeyDown(2048) && lastY < controlsTop && (currentScene instanceof Dialog)) {
                Dialog dialog2 = (Dialog) currentScene;
                dialog2.drag(lastX - pressX, lastY - pressY);
            }
            if (isKeyPressedThisFrame(2048) && lastY < controlsTop && (currentScene instanceof Menu)) {
                Menu menu = (Menu) currentScene;
                menu.touchAt(lastY);
            }
        }
        // afterUpdate runs in every state, but not while paused, while a slide runs or while the
        // dialog is current.
        if (currentScene != null) {
            currentScene.afterUpdate();
        }
    }

    /**
     * Direction bits 1 and 2 send target past the left or right edge, and bits 4 and 8 past the
     * top or bottom, each with a 16-unit margin. A later bit on the same axis overrides an earlier
     * one. Example: x 10 and width 50 with bit 1 give deltaX -76, ending at x -66.
     */
    public static final void slideActor(Component target, int direction, int mode, int duration) {
        int deltaX = 0;
        int deltaY = 0;
        if ((direction & 1) != 0) {
            deltaX = -((target.bounds.x + target.bounds.width) + 16);
        }
        if ((direction & 2) != 0) {
            deltaX = (screenWidth - target.bounds.x) + 16;
        }
        if ((direction & 4) != 0) {
            deltaY = -((target.bounds.y + target.bounds.height) + 16);
        }
        if ((direction & 8) != 0) {
            deltaY = (screenHeight - target.bounds.y) + 16;
        }
        // bit 16: start off-screen and slide back in
        if ((direction & 16) != 0) {
            // The target is first moved to where the slide would end and the delta is negated, so
            // it slides back to its current place.
            target.bounds.x += deltaX;
            target.bounds.y += deltaY;
            deltaX = -deltaX;
            deltaY = -deltaY;
        }
        Effect effect = new Effect(mode, duration, target, 0, deltaX, deltaY);
        addEffect(effect);
    }

    public final void setState(int newState) {
        // State 2 is applied again even when it is already set; any other unchanged state is
        // ignored.
        if (newState != state || newState == 2) {
            applyState(newState);
        }
    }

    // 0 idle, 1 active, 2 push pending, 3 pop pending
    public int applyState(int newState) {
        // Leaving idle for a parked push or pop drops the running effects and every timer whose
        // action is below 2.
        if (state == 0 && (newState == 2 || newState == 3)) {
            clearEffects();
            pruneTimers();
        }
        state = newState;
        return 0;
    }

    public static final void addEffect(Effect e) {
        effects.addElement(e);
    }

    public static final void clearEffects() {
        effects.removeAllElements();
    }

    public static final void removeEffect(Effect e) {
        effects.removeElement(e);
    }

    public static final void updateEffects() {
        for (int i = 0; i < effects.size(); i++) {
            ((Effect) effects.elementAt(i)).update();
        }
    }

    // each timer is {action, remaining time}; fires handleSoftKey(action) when it runs out
    public static final void updateTimers() {
        // Each timer loses Application.frameTime per frame. A fired timer is removed and i is
        // stepped back so the next one is not skipped. A timer added by the fired action, as
        // captureTransition does, is appended and counted down in the same pass.
        for (int i = 0; i < timers.size(); i++) {
            int[] timer = (int[]) timers.elementAt(i);
            int[] timer2 = timer;
            timer2[1] = timer2[1] - Application.frameTime;
            if (timer[1] <= 0) {
                instance.handleSoftKey(timer[0]);
                timers.removeElementAt(i);
                i--;
            }
        }
    }

    public static final void addTimer(int action, int delay) {
        timers.addElement(new int[]{action, delay});
    }

    public static final void pruneTimers() {
        for (int i = 0; i < timers.size(); i++) {
            int[] timer = (int[]) timers.elementAt(i);
            // Only timers with action 2 or more survive, such as the one that ends a slide.
            if (timer[0] < 2) {
                timers.removeElementAt(i);
                i--;
            }
        }
    }
}
