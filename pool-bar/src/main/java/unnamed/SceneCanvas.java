/*
 * Runs a stack of Container scenes on a Canvas, driven by a small state machine, frame timers and
 * slide-in effects. State 0 is idle, 1 lets keys start scene changes, 2 waits to push pendingScene
 * and 3 waits to pop the current scene; onAction(1), called directly or fired by a timer from
 * addTimer, takes the next step. updateTimers must run every frame to count timers down by
 * Cache.frameDelta and update effects, and while effectsActive is set keys and captions are
 * skipped. showMessage reuses one Banner as a modal prompt whose keys run stored actions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneCanvas extends BaseCanvas implements ItemListener {
    // 当前画布实例
    public static SceneCanvas instance;

    // 场景栈
    private Vector scenes;

    /**
     * The top of the stack, which gets paint and key input; pendingScene holds the scene waiting
     * for pushPendingScene.
     */
    public static Container currentScene;
    public static Container pendingScene;

    public static boolean hasPendingState = false;

    // 背景图片
    public Image backgroundImage = null;
    // 背景色
    public int backgroundColor = 0xFFFFFFFF;

    // 按键标志
    public int flags = 0;
    public int transitionSpeed = 16;

    // 信息弹窗
    public static Banner menuScene = new Banner();

    /**
     * Actions run by onAction when the banner is closed with fire or key -6 (primary) or -7/-11
     * (secondary); a secondary of -1 leaves that key to normal handling.
     */
    private static int primaryKeyAction = 1;
    public static int secondaryKeyAction = 2;


    public static TextRenderer hintFont;
    public static TextRenderer titleFont;
    public static TextRenderer textFont;
    public static TextRenderer measureFont;
    public static SpriteSheet iconRenderer;
    public static SpriteSheet badgeRenderer;
    public static SpriteSheet buttonImage;
    public static SpriteSheet buttonIconImage;

    /**
     * Scene-change step: 0 idle, 1 ready, 2 push pendingScene, 3 pop currentScene; onAction(1)
     * moves each one on.
     */
    public static int state = 0;
    private static Vector effects = new Vector(); // of slideins
    private static Vector timers = new Vector(); // of int[2]
    /**
     * Reused clip rectangle for drawCaption, so no Rect is allocated per draw.
     */
    private static Rect scratchRect = new Rect(0, 0, 0, 0);
    /**
     * Set by slideIn and cleared only by updateTimers once no effect remains.
     */
    private static boolean effectsActive = false;

    public SceneCanvas() {
        instance = this;
        this.scenes = new Vector();
    }

    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public final void setBackgroundImage(String identifier) {
        // The image is shown by paint only while no scene is current; a repaint is requested only
        // when loading returned an image.
        this.backgroundImage = AtlasLoader.loadImage(identifier);
        this.started = true;
        if (this.backgroundImage != null) {
            repaintCanvas();
        }
    }

    public final void changeScene(Container container) {
        // Clears the stack, the effects and timers with action below 2, so queued steps cannot act
        // on the new scene; only the old currentScene gets onLeave, inside pushPendingScene.
        this.scenes.setSize(0);
        effects.removeAllElements();
        removeExpiredTimers();
        pendingScene = container;
        // onPrepare runs before pushPendingScene, so before onSceneChanged and onEnter.
        pendingScene.onPrepare();
        pushPendingScene();
        setState(0);
    }

    public final boolean handleBack() {
        // Only marks a pending pop; the scene is removed on the next onAction(1).
        setState(3);
        return true;
    }

    public abstract void openMainMenu();

    public boolean popScene() {
        // Cleared so the key that closed the scene is not passed on to the scene revealed.
        this.keyState = 0;
        if (currentScene != null) {
            currentScene.onLeave();
            // Detached so the removed scene no longer reports events to this canvas.
            currentScene.listener = null;
            this.scenes.removeElement(currentScene);
            if (this.scenes.size() > 0) {
                currentScene = (Container) this.scenes.elementAt(this.scenes.size() - 1);
                onSceneChanged(currentScene);
                currentScene.onEnter();
            } else {
                currentScene = null;
            }
        }
        // With an empty stack the subclass is asked for a scene; the result is true only if one is
        // current afterwards.
        if (currentScene == null) {
            openMainMenu();
        }
        return currentScene != null;
    }

    /*
     * 弹出窗口回调
     */
    public final void onContainerEvent(Container container) {
        pendingScene = container;
        // Only from state 1 is the change queued as state 2; in other states the container is just
        // remembered in pendingScene.
        if (this.state == 1) {
            setState(2);
        }
    }

    public final void pushPendingScene() {
        // Order matters: the old scene leaves, the new one becomes listener, flags reset so the
        // old key filters do not carry over, the subclass is told, then onEnter, then the push.
        if (currentScene != null) {
            currentScene.onLeave();
        }
        (currentScene = pendingScene).listener = this;
        this.flags = 0;
        onSceneChanged(pendingScene);
        this.keyState = 0;
        currentScene.onEnter();
        this.scenes.addElement(pendingScene);
    }

    public abstract void onSceneChanged(Container container);

    /*
     * 显示一个banner弹出窗口
     */
    public final void showMessage(String msg, int primaryKeyAction, int secondaryKeyAction, boolean immediate) {
        // The parameters shadow the static fields, hence the class-qualified writes.
        SceneCanvas.primaryKeyAction = primaryKeyAction;
        SceneCanvas.secondaryKeyAction = secondaryKeyAction;
        menuScene.onEnter();
        menuScene.mode = 3;
        // The banner spans the full screen height.
        menuScene.bounds.height = (short) this.screenHeight;
        menuScene.setTitle(titleFont, msg);
        // immediate shows the banner at once; otherwise it goes through onContainerEvent, which
        // queues it only from state 1.
        if (immediate) {
            pendingScene = menuScene;
            pushPendingScene();
        } else {
            onContainerEvent(menuScene);
        }
    }

    public abstract void onItemEvent(Container container, Button command);

    /*
     * 动作 1 推进场景切换状态
     */
    public void onAction(final int action) {
        switch (action) {
            case 1:
                // Example: in state 2 an action 1 pushes pendingScene and returns to 0; a second
                // action 1 moves 0 to 1. In state 1, and for any other action, nothing happens
                // here.
                switch (state) {
                    case 0:
                        setState(1);
                        return;
                    case 2:
                        instance.pushPendingScene();
                        setState(0);
                        return;
                    case 3:
                        instance.popScene();
                        setState(0);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }

    }

    public static void drawCaption(Graphics graphics, int position, String text, int top, int scroll, int badge) {
        if (effectsActive) {
            return;
        }
        // Draws only while the banner is current or the state is 1.
        if (currentScene == menuScene || (currentScene != menuScene && state == 1)) {
            // Text and badge are centred vertically on icon frame 0: icon height 20 and line
            // height 12 give textY = top + 4.
            int textY = top + (iconRenderer.getHeight2(0) - measureFont.getLineHeight()) / 2;
            int badgeY = top + (iconRenderer.getHeight2(0) - badgeRenderer.getHeight2(badge)) / 2;
            // pad is the icon width and is the margin kept for the icon and badge.
            short pad = iconRenderer.getWidth2(0);
            scratchRect.width = measureFont.measureWidth(text);
            scratchRect.height = measureFont.getLineHeight();
            scratchRect.y = (short) textY;
            // Position 0 puts icon and badge at the left edge and slides the text left by the
            // scroll; other positions mirror this on the right, with text right-aligned at
            // screenWidth - pad and sliding right.
            if (position == 0) {
                iconRenderer.drawFrame(graphics, 0, 0, top);
                // 16.16 定点数转整数
                int shift = scratchRect.width * scroll < 0 ? -(-(scratchRect.width * scroll) >> 16) : scratchRect.width * scroll >> 16;
                // scroll is a 16.16 fraction of the text width, rounded toward zero for negatives:
                // width 40 and scroll 0x8000 give shift 20; scratchRect clips the shifted text.
                scratchRect.x = pad;
                measureFont.drawText(graphics, text, pad - shift, textY, scratchRect);
                short badgeWidth = badgeRenderer.getWidth2(badge);
                // The badge is centred horizontally inside the pad.
                badgeRenderer.drawFrame(graphics, badge, (pad - badgeWidth) / 2, badgeY);
            } else {
                iconRenderer.drawFrame(graphics, 0, screenWidth - pad, top);
                scratchRect.x = (short) ((screenWidth - scratchRect.width) - pad);
                int shift = scratchRect.width * scroll < 0 ? -(-(scratchRect.width * scroll) >> 16) : scratchRect.width * scroll >> 16;
                measureFont.drawText(graphics, text, (screenWidth - scratchRect.width) - pad + shift, textY, scratchRect);
                short badgeWidth = badgeRenderer.getWidth2(badge);
                badgeRenderer.drawFrame(graphics, badge, screenWidth - pad + ((pad - badgeWidth) / 2), badgeY);
            }
        }
    }

    public void paint(Graphics graphics) {
        // With no scene, the background colour fills the screen and the image is drawn centred
        // using LEFT | TOP anchoring.
        if (currentScene == null) {
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (currentScene != null) {
            currentScene.paint(graphics);
        } else if (this.backgroundImage != null) {
            graphics.drawImage(this.backgroundImage, (screenWidth - this.backgroundImage.getWidth()) / 2, (screenHeight - this.backgroundImage.getHeight()) / 2, 4 | 16);
        }
    }

    public void updateTimers() {
        int i;
        // Each timer loses Cache.frameDelta per call; one at or below zero runs its action and is
        // removed, with i stepped back so the next entry is not skipped. E.g. {1, 100} with
        // frameDelta 40 fires on the third call.
        for (i = 0; i < timers.size(); ++i) {
            int[] current = (int[]) timers.elementAt(i);
            current[1] -= Cache.frameDelta;
            if (current[1] <= 0) {
                instance.onAction(current[0]);
                timers.removeElementAt(i);
                --i;
            }
        }
        for (i = 0; i < effects.size(); ++i) {
            Effect current = (Effect) effects.elementAt(i);
            current.update();
        }
        // effectsActive stays set until a frame runs with an empty effects list.
        if (effects.size() == 0) {
            effectsActive = false;
        }
    }

    /*
     * 控件的滑入效果
     */
    public static final void slideIn(Component component, int direction, int distance, int onComplete) {
        // The offset puts the component 16 pixels past the chosen edge: direction 0 left, 1 right,
        // 2 top, 3 bottom, others none; for 0 with x 10 and width 30 it is -56.
        int x = 0;
        int y = 0;
        switch (direction & 7) {
            case 0:
                x = -(component.bounds.x + component.bounds.width + 16);
                break;
            case 1:
                x = (instance.screenWidth - component.bounds.x) + 16;
                break;
            case 2:
                y = -(component.bounds.y + component.bounds.height + 16);
                break;
            case 3:
                y = (instance.screenHeight - component.bounds.y) + 16;
        }
        // 0x10: 控件先移到屏幕外，再移回原位
        if ((direction & 0x10) != 0) {
            component.bounds.x += x;
            component.bounds.y += y;
            x = -x;
            y = -y;
        }
        // Without bit 0x10 the component stays in place and the offset given to the Effect points
        // off screen.
        Effect e = new Effect(distance, onComplete, component, 0, x, y);
        effects.addElement(e);
        effectsActive = true;
    }

    public void setState(int state) {
        // Entering 2 or 3 from 0 drops effects and timers with action below 2, so earlier queued
        // steps cannot advance the new transition.
        if (this.state == 0
                && (state == 2 || state == 3)) {
            effects.removeAllElements();
            removeExpiredTimers();
        }
        this.state = state;
    }

    /*
     * 添加一个timer
     * 加入到 timers 向量中
     * 固定大小 2
     */
    public static final void addTimer(int action, int time) {
        // The first slot holds the action that fires when time runs out.
        int[] timer = new int[]{action, time};
        timers.addElement(timer);
    }

    private static void removeExpiredTimers() {
        for (int i = 0; i < timers.size(); i++) {
            int[] timer = (int[]) timers.elementAt(i);
            // Keeps timers whose action is 2 or higher; the rest, including the scene-step action
            // 1, are removed, with i stepped back after each removal.
            if (timer[0] < 2) {
                timers.removeElementAt(i);
                i--;
            }
        }
    }

    public static final void removeEffect(Effect effect) {
        effects.removeElement(effect);
    }

    public void keyPressed(int keyCode) {
        // Keys are dropped entirely while an effect is active.
        if (effectsActive) {
            return;
        }
        // 事件过滤
        // 是否暂停中
        if (!suspended) {
            // 非 menuScene
            if (currentScene != menuScene && state == 1) {
                // 后退键+返回键
                if ((flags & 1) != 0
                        && (keyCode == -7 || keyCode == -11)) {
                    setState(3);
                    return;
                }
                // flags & 2: 键码 -6
                if ((flags & 2) != 0 && keyCode == -6) {
                    if (currentScene != null) {
                        // Key -6 goes straight to the scene as bit 9 and returns, skipping
                        // super.keyPressed.
                        keyState = 1 << 9;
                        currentScene.handleKeyInput(keyState, 0);
                    }
                    return;
                }
            }
            int action = -9999;
            try {
                // gameActionOf can throw for unmapped codes; -9999 then matches nothing.
                action = gameActionOf(keyCode);
            } catch (Exception ignored) {
            }
            // With any of flag bits 0-2 set, keyState is rebuilt from this key alone: -6 gives bit
            // 9, -7 or -11 bit 10, key 5 or FIRE bit 4; otherwise keyState keeps its earlier
            // value.
            if ((flags & 7) != 0) {
                keyState = 0;
                if (keyCode == -6) {
                    keyState |= 1 << 9;
                } else if (keyCode == -7 || keyCode == -11) {
                    keyState |= 1 << 10;
                } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
                    keyState |= 1 << 4;
                }
            }
            if (currentScene == menuScene) {
                if ((keyState & (1 << 4 | 1 << 9)) != 0) {
                    // The banner is popped before its action runs, so the action sees the scene
                    // underneath as current.
                    popScene();
                    onAction(primaryKeyAction);
                    return;
                }
                if ((keyState & 1 << 10) != 0 && secondaryKeyAction != -1) {
                    popScene();
                    onAction(secondaryKeyAction);
                    return;
                }
            }
        }
        super.keyPressed(keyCode);
        if (currentScene != null && !suspended) {
            currentScene.handleKeyInput(keyState, digitKey);
        }
    }
}
