/*
 * Runs the menu flow as a stack of Screen objects. The last one pushed is currentScreen; it alone
 * is painted, and key presses are turned into action bits and passed to its handleKeys. Subclasses
 * learn of changes through onScreenEnter, which runs before each enter() call, and through
 * onEmptyStack, which runs when the last screen is popped. showMenu shows a shared Menu with a
 * chosen index and a fallback index, and the choice comes back through onMenuSelect. The
 * constructor stores the newest manager in instance, which tickEffects uses.
 */
package game.engine;

import unnamed.Rect;

import com.dorbeno.j2me.game.GameApp;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenManager extends GameState implements KeyHandler {
    private static ScreenManager instance;
    private Vector screenStack;
    /**
     * Top of screenStack, or null when the stack is empty; it is static, so every manager shares
     * it.
     */
    public static Screen currentScreen;
    /**
     * The screen that pushScreen will place on top; it must be set before pushScreen is called.
     */
    public static Screen nextScreen;
    public static boolean pendingPush = false;
    public Image background = null;
    public int backgroundColor = -1;
    /**
     * Bit 1 lets the right soft key (-22) or -11 pop the screen. Bit 2 sends the left soft key
     * (-21) to the screen as 512. Any of the low three bits makes keyPressed rebuild keysPressed
     * from the soft and fire keys. Cleared on each push.
     */
    public int keyMask = 0;
    public int lineHeight = 16;
    public static Menu menu = new Menu();
    /**
     * Index passed to onMenuSelect when the menu is confirmed. menuDefault is passed on the back
     * key instead, and a value of -1 turns that off.
     */
    private static int selectedIndex = 1;
    public static int menuDefault = 2;
    public static Font titleFont;
    public static Font textFont;
    public static SpriteSheet labelSprites;
    public static SpriteSheet iconSprites;
    /**
     * Delayed menu selections as int pairs {index, time left}, counted down by tickEffects.
     */
    private static Vector effects = new Vector();
    private static Rect scratchRect = new Rect(0, 0, 0, 0);

    public ScreenManager() {
        instance = this;
        this.screenStack = new Vector();
    }

    public abstract void onEmptyStack();

    public abstract void onScreenEnter(Screen screen);

    public abstract void onScreenEnterWith(Screen screen, ClippedWidget widget);

    /**
     * Drops every screen on the stack without calling their exit(), then runs init() on the new
     * one and pushes it; the old currentScreen still gets exit() inside pushScreen.
     */
    public final void setScreen(Screen screen) {
        this.screenStack.setSize(0);
        nextScreen = screen;
        screen.init();
        this.pushScreen();
    }

    /**
     * The popped screen gets exit() and loses its owner, and the one beneath it is re-entered with
     * onScreenEnter and enter() but not init(). removeElement drops the first occurrence, so a
     * screen that is on the stack twice keeps its later copy. Returns false when the stack ends up
     * empty, after onEmptyStack has run.
     */
    public final boolean popScreen() {
        GameState.keysPressed = 0;
        if (currentScreen != null) {
            currentScreen.exit();
            currentScreen.owner = null;
            this.screenStack.removeElement(currentScreen);
            if (this.screenStack.size() > 0) {
                currentScreen = (Screen)this.screenStack.elementAt(this.screenStack.size() - 1);
                this.onScreenEnter(currentScreen);
                currentScreen.enter();
            } else {
                currentScreen = null;
            }
        }

        if (currentScreen == null) {
            this.onEmptyStack();
        }

        return currentScreen != null;
    }

    /**
     * Pushes on top just as pushScreen does; the screen below stays on the stack and comes back on
     * the next pop.
     */
    public final void replaceScreen(Screen screen) {
        nextScreen = screen;
        this.pushScreen();
    }

    /**
     * Order matters here. The outgoing screen exits first, and keyMask is cleared before
     * onScreenEnter so the subclass can set it for the new screen. keysPressed is cleared so that
     * enter() starts with no pressed bits.
     */
    public final void pushScreen() {
        if (currentScreen != null) {
            currentScreen.exit();
        }

        (currentScreen = nextScreen).owner = this;
        this.keyMask = 0;
        this.onScreenEnter(nextScreen);
        GameState.keysPressed = 0;
        currentScreen.enter();
        this.screenStack.addElement(nextScreen);
    }

    /**
     * Outside mode 1 the app is switched first and the screen goes through gameCanvas.setScreen,
     * which clears that manager's stack; in mode 1 it is pushed here. pendingPush is set either
     * way and is not cleared here.
     */
    public final void requestScreen(Screen screen) {
        pendingPush = true;
        if (GameApp.mode != 1) {
            GameApp.switchMode(1);
            GameApp.gameCanvas.setScreen(screen);
        } else {
            nextScreen = screen;
            this.pushScreen();
        }
    }

    /**
     * Both branches end in pushScreen with the menu on top, so the earlier screen stays beneath it
     * and returns when the menu pops.
     */
    public final void showMenu(String title, int selected, int fallback, boolean push) {
        selectedIndex = selected;
        menuDefault = fallback;
        menu.clear();
        menu.kind = 3;
        menu.bounds.height = (short) GameState.screenHeight;
        menu.setTitle(textFont, title);
        if (push) {
            nextScreen = menu;
            this.pushScreen();
        } else {
            this.replaceScreen(menu);
        }

    }

    public void onMenuSelect(int index) {
    }

    /**
     * Draws label frame 0 against the left edge (side 0) or the right edge, places the text just
     * beside it and centres the icon frame inside it. Text and icon are centred vertically on the
     * label: a 24-pixel label and a 16-pixel line put the text at y + 4.
     */
    public static void drawTitle(Graphics g, int side, String text, int y, int style, int icon) {
        int textY = y + (labelSprites.getFrameHeight(0) - textFont.lineHeight()) / 2;
        int iconY = y + (labelSprites.getFrameHeight(0) - iconSprites.getFrameHeight(icon)) / 2;
        short labelWidth = labelSprites.getFrameWidth(0);
        scratchRect.width = textFont.measure(text);
        scratchRect.height = textFont.lineHeight();
        scratchRect.y = (short) textY;
        int offset;
        if (side == 0) {
            labelSprites.draw(g, 0, 0, y);
            short width = scratchRect.width;
            int shift;
            if (0 < 0) {
                width = scratchRect.width;
                shift = -(-0 >> 16);
            } else {
                width = scratchRect.width;
                shift = 0 >> 16;
            }

            // shift works out to 0, so the text starts flush at the label's right edge;
            // scratchRect is the box handed to drawText.
            offset = shift;
            scratchRect.x = (short) labelWidth;
            textFont.drawText(g, text, labelWidth - offset, textY, scratchRect);
            short iconWidth = iconSprites.getFrameWidth(icon);
            iconSprites.draw(g, icon, (labelWidth - iconWidth) / 2, iconY);
        } else {
            labelSprites.draw(g, 0, GameState.screenWidth - labelWidth, y);
            // On the right the text ends where the label begins: with width 176, label 30 and text
            // 50, it starts at x = 96.
            scratchRect.x = (short) (GameState.screenWidth - scratchRect.width - labelWidth);
            short width = scratchRect.width;
            int shift;
            if (0 < 0) {
                width = scratchRect.width;
                shift = -(-0 >> 16);
            } else {
                width = scratchRect.width;
                shift = 0 >> 16;
            }

            offset = shift;
            textFont.drawText(g, text, GameState.screenWidth - scratchRect.width - labelWidth + offset, textY, scratchRect);
            short iconWidth = iconSprites.getFrameWidth(icon);
            iconSprites.draw(g, icon, GameState.screenWidth - labelWidth + (labelWidth - iconWidth) / 2, iconY);
        }
    }

    /**
     * With no screen the whole screen is filled with backgroundColor; the default of -1 paints
     * white because setColor keeps only the low 24 bits.
     */
    public void paint(Graphics g) {
        if (currentScreen == null) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        }

        if (currentScreen != null) {
            currentScreen.paint(g);
        }

    }

    /**
     * Each effect's time drops by the frame delta. At zero or below, its index goes to
     * onMenuSelect on instance and the effect is removed; --i keeps the loop from skipping the
     * element that slides into its slot.
     */
    public void tickEffects() {
        for(int i = 0; i < effects.size(); ++i) {
            int[] effect = (int[])effects.elementAt(i);
            effect[1] -= GameMidlet.frameDelta;
            if (effect[1] <= 0) {
                instance.onMenuSelect(effect[0]);
                effects.removeElementAt(i);
                --i;
            }
        }
    }

    /**
     * While input is blocked, only the bits in super.keyPressed are updated and the screen gets
     * nothing.
     */
    public void keyPressed(int key) {
        if (!GameState.inputBlocked) {
            if (currentScreen != menu) {
                // These soft-key shortcuts are skipped on the menu, which handles back and confirm
                // itself below.
                if ((this.keyMask & 1) != 0 && (key == -22 || key == -11)) {
                    this.popScreen();
                    return;
                }

                if ((this.keyMask & 2) != 0 && key == -21) {
                    if (currentScreen != null) {
                        GameState.keysPressed = 512;
                        currentScreen.handleKeys(GameState.keysPressed, 0);
                    }

                    return;
                }
            }

            int action = -9999;

            try {
                action = GameState.toGameAction(key);
            } catch (Exception e) {
            }

            // keysPressed is rebuilt from scratch: left soft gives 512, right soft or -11 gives
            // 1024, and 53 (the '5' key) or FIRE gives 16.
            if ((this.keyMask & 7) != 0) {
                GameState.keysPressed = 0;
                if (key == -21) {
                    GameState.keysPressed |= 512;
                } else if (key != -22 && key != -11) {
                    if (key == 53 || action == Canvas.FIRE) {
                        GameState.keysPressed |= 16;
                    }
                } else {
                    GameState.keysPressed |= 1024;
                }
            }

            if (currentScreen == menu) {
                // 528 is 512 | 16, so either left soft or fire confirms. The menu is popped before
                // onMenuSelect runs, so a screen pushed there lands on top.
                if ((GameState.keysPressed & 528) != 0) {
                    this.popScreen();
                    this.onMenuSelect(selectedIndex);
                    return;
                }

                if ((GameState.keysPressed & 1024) != 0 && menuDefault != -1) {
                    this.popScreen();
                    this.onMenuSelect(menuDefault);
                    return;
                }
            }
        }

        // super.keyPressed ORs the key's direction or fire bit into keysPressed and keyStates, and
        // the screen then sees both.
        super.keyPressed(key);
        if (currentScreen != null && !GameState.inputBlocked) {
            currentScreen.handleKeys(GameState.keysPressed, GameState.keyStates);
        }

    }
}
