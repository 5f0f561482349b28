/*
 * Serves as the base canvas for every screen of the game. It owns the shared static state for the
 * 480x800 logical screen, a small stack of clip rectangles and a frame-based input model, and
 * turns touch events into input bits or into direct changes to Menus, Panels and Scroller. A frame
 * loop is expected to call latchInput, then query isKeyDown, isKeyPressed or isKeyReleased, then
 * call unlatchInput, so that edges are measured against the previous frame. paint clears the
 * screen and then picks the subclass render, the pause dialog or the loading panel, adding a
 * footer while Application.loading is set. Visibility and size callbacks pause the application,
 * reset input and toggle the resizing mode that paint checks first.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Subclasses supply render; the clip stack, input bits and menu selection are static and so shared
 * by all instances, and switching screens with setCurrent keeps them.
 */
public abstract class GameScreen extends GameCanvas {

    /**
     * Current clip rectangle for text drawing; pushClip narrows this object in place and popClip
     * restores it, so code holding a reference to it sees each change.
     */
    public static Rect screenRect = new Rect(0, 0, 480, 800);

    /**
     * Fixed 640x640 clip passed to the font when drawing the loading panel text, independent of
     * the clip stack.
     */
    public static Rect canvasRect = new Rect(0, 0, 640, 640);

    public static int screenWidth = 480;

    public static int screenHeight = 800;

    /**
     * Computed once during class initialisation from the initial screenHeight, giving 776; later
     * changes to screenHeight do not move it, and backBounds takes its top from it.
     */
    public static int footerY = GameScreen.screenHeight - 24;

    private static int clipStackSize = 5;

    /**
     * Saved clip rectangles, one per nesting level; the Rect objects are allocated by the
     * GameScreen constructor and clipStackTop is the next free slot, so at most five pushes may be
     * outstanding.
     */
    private static Rect[] clipStack = new Rect[GameScreen.clipStackSize];

    private static int clipStackTop = 0;

    /**
     * True while the pause dialog is showing; paint then draws only the dialog, and the next
     * pointer press closes it through exitMenu.
     */
    public static boolean menuOpen = false;

    private static boolean inputLatched = false;

    /**
     * Set by exitMenu and consumed by unlatchInput, which calls Application.instance.resume at the
     * end of the next input frame.
     */
    public static boolean resumePending = false;

    /**
     * Horizontal and vertical scale factors in 16.16 fixed point, where 65536 stands for 1.0;
     * setScale writes them and toLogicalX and toLogicalY read them.
     */
    public static int scaleX = 65536;

    public static int scaleY = 65536;

    /**
     * Incremented by showNotify and decremented by hideNotify; hideNotify calls pause again once
     * the count is zero or less.
     */
    public static int visibleCount = 0;

    /**
     * Counts completed paint passes; it does not advance when paint returns early for skipPaint or
     * while resizing.
     */
    public static int frameCount = 0;

    /**
     * Live touch-derived bits: pointerPressed and pointerDragged set them, pointerReleased and
     * exitMenu clear them, and latchInput copies them into keysDown.
     */
    private static int inputBits = 0;

    /**
     * Copied into keysReleased by latchInput; unlatchInput then clears whichever of its bits were
     * just reported, so each bit is seen for one frame.
     */
    private static int latchedInputBits = 0;

    /**
     * keysDown as it was at the end of the previous frame, stored by unlatchInput for edge
     * detection.
     */
    public static int keysPrevious = 0;

    public static int keysReleased = 0;

    /**
     * Snapshot of inputBits taken by latchInput; the isKey queries read only this snapshot and
     * keysReleased, never inputBits directly.
     */
    public static int keysDown = 0;

    public static boolean dirtyFlag = false;

    /**
     * Screen last passed to setCurrent; repaintCurrent does nothing while it is null.
     */
    public static GameScreen current = null;

    /**
     * Position of the last press, compared in pointerReleased to tell a tap (under 3 pixels of
     * movement on each axis) from a drag.
     */
    public static int pointerX;

    public static int pointerY;

    /**
     * Y of the previous pointer event; pointerDragged compares against it to pick a scroll
     * direction, and every pointer handler updates it.
     */
    public static int lastPointerY;

    /**
     * All hit-box arrays use the layout described at hitTestButton; backBounds is filled in the
     * constructor because its top depends on footerY.
     */
    public int[] backBounds;

    /**
     * Six buttons in a row, each starting 80 pixels (width 60 plus gap 20) right of the previous
     * one: x 16, 96, 176, 256, 336 and 416, all 85 pixels tall from y 415.
     */
    public int[] startBounds = new int[]{16, 0x19f, 0x3c, 0x55, 0x14, 0, 0x6};

    /**
     * Four buttons in a column with tops 40 pixels apart (height 35 plus gap 5): y 400, 440, 480
     * and 520.
     */
    public int[] optionBounds = new int[]{0xcd, 0x190, 0x46, 0x23, 0, 0x5, 0x4};

    /**
     * Seven stacked buttons, used when Menus.difficulty is 1; loadBounds and saveBounds cover the
     * same column with six and five buttons for higher levels.
     */
    public int[] slotBounds = new int[]{0xb4, 0x145, 0x82, 0x24, 0, 0x4, 0x7};

    public int[] loadBounds = new int[]{0xb4, 0x15a, 0x82, 0x24, 0, 0x4, 0x6};

    public int[] saveBounds = new int[]{0xb4, 0x169, 0x82, 0x24, 0, 0x4, 0x5};

    /**
     * Two buttons side by side for the start menu, at x 90 and x 240, since the step is width 130
     * plus gap 20.
     */
    public int[] helpBounds = new int[]{0x5a, 0x14d, 0x82, 0x28, 0x14, 0, 0x2};

    public int[] soundBounds = new int[]{0xc8, 0x1a4, 0x5a, 0x23, 0, 0x6, 0x3};

    public int[] levelBounds = new int[]{0xbe, 0x195, 0x64, 0x23, 0, 0x5, 0x5};

    public int[] resetBounds = new int[]{0xb9, 0x193, 0x73, 0x23, 0, 0x5, 0x4};

    /**
     * Three tall stacked rows for the grid menu, each 80 pixels high with tops 85 apart.
     */
    public int[] boardBounds = new int[]{0x69, 0x113, 0x118, 0x50, 0, 0x5, 0x3};

    /**
     * Three stacked buttons for the single-slider panel; cancelBounds below is the two-button
     * version used when Panels.twoSliders is set.
     */
    public int[] confirmBounds = new int[]{0xbe, 0x159, 0x6e, 0x21, 0, 0x7, 0x3};

    public int[] cancelBounds = new int[]{0xd2, 0x17c, 0x3c, 0x28, 0, 0x5, 0x2};

    /**
     * Toolbar button currently highlighted; 3 corresponds to toolbar value 0 in the mapping used
     * by pointerPressed, and the second back button resets it to 3.
     */
    public static int selectedIndex = 3;

    /**
     * When set, paint clears the screen to black and returns before drawing anything else.
     */
    public static boolean skipPaint = false;

    /**
     * Set to null by paint on every normal render so the image can be collected.
     */
    public static Image backBuffer;

    /**
     * Set by sizeChanged when the width differs from screenWidth; paint then shows only the
     * loading panel, and pointerPressed does not close the menu.
     */
    public boolean resizing;

    /**
     * Both sizes are shifted into 16.16 form before FixedMath.divide, so the stored factors relate
     * the fixed logical screen to the given view size.
     */
    public static final void setScale(int viewWidth, int viewHeight) {
        scaleX = FixedMath.divide(screenWidth << 16, viewWidth << 16);
        scaleY = FixedMath.divide(screenHeight << 16, viewHeight << 16);
    }

    /**
     * Scales a view coordinate by scaleX and drops the 16 fraction bits, rounding toward zero in
     * both directions. A negative product is negated, shifted and negated back, so -1.5 in 16.16
     * (-98304) gives -1, where a plain arithmetic shift would give -2.
     */
    public static final int toLogicalX(int value) {
        int result = FixedMath.multiply(scaleX, value << 16);
        return result < 0 ? -(-result >> 16) : result >> 16;
    }

    /**
     * Same steps as toLogicalX, but with scaleY.
     */
    public static final int toLogicalY(int value) {
        int result = FixedMath.multiply(scaleY, value << 16);
        return result < 0 ? -(-result >> 16) : result >> 16;
    }

    /**
     * Convenience form of pushClip that takes the bounds from a Rect.
     */
    public static final void pushClipRect(Rect rect) {
        pushClip(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Saves the current clip into the next stack slot, then narrows screenRect toward the
     * requested box; the save must come first because the following lines overwrite screenRect in
     * place. The slots exist only after a GameScreen has been constructed, and a push beyond the
     * fifth outstanding one indexes past the array.
     */
    public static final void pushClip(int x, int y, int w, int h) {
        GameScreen.clipStack[GameScreen.clipStackTop].x = GameScreen.screenRect.x;
        GameScreen.clipStack[GameScreen.clipStackTop].y = GameScreen.screenRect.y;
        GameScreen.clipStack[GameScreen.clipStackTop].width = GameScreen.screenRect.width;
        GameScreen.clipStack[GameScreen.clipStackTop].height = GameScreen.screenRect.height;
        // The right and bottom edges of both the request and the current clip are taken before
        // screenRect changes, because the new width and height are measured from the new left and
        // top.
        int right = x + w;
        int bottom = y + h;
        int clipRight = GameScreen.screenRect.x + GameScreen.screenRect.width;
        int clipBottom = GameScreen.screenRect.y + GameScreen.screenRect.height;
        // Coordinates are narrowed to short before FixedMath.clampMin, and width and height are
        // cast back to short, so values outside the short range wrap.
        GameScreen.screenRect.x = FixedMath.clampMin((short) x, GameScreen.screenRect.x);
        GameScreen.screenRect.y = FixedMath.clampMin((short) y, GameScreen.screenRect.y);
        GameScreen.screenRect.width = (short) (FixedMath.min(right, clipRight) - GameScreen.screenRect.x);
        GameScreen.screenRect.height = (short) (FixedMath.min(bottom, clipBottom) - GameScreen.screenRect.y);
        // Advanced only after the save, so popClip reads back exactly the slot just written.
        GameScreen.clipStackTop++;
    }

    /**
     * Restores the rectangle saved by the matching pushClip by copying its fields into screenRect;
     * with an empty stack it does nothing, so an extra pop leaves the clip unchanged.
     */
    public static final void popClip() {
        if (clipStackTop > 0) {
            GameScreen.clipStackTop--;
            GameScreen.screenRect.x = GameScreen.clipStack[GameScreen.clipStackTop].x;
            GameScreen.screenRect.y = GameScreen.clipStack[GameScreen.clipStackTop].y;
            GameScreen.screenRect.width = GameScreen.clipStack[GameScreen.clipStackTop].width;
            GameScreen.screenRect.height = GameScreen.clipStack[GameScreen.clipStackTop].height;
        }
    }

    /**
     * Unwinds every outstanding push, leaving screenRect as it was before the first one; paint
     * calls this so each frame starts from the outermost clip.
     */
    public static final void popAllClips() {
        while (GameScreen.clipStackTop > 0) popClip();
    }

    /**
     * Records the screen for repaintCurrent and makes it visible through Application.display.
     */
    public static final void setCurrent(GameScreen screen) {
        GameScreen.current = screen;
        Application.display.setCurrent(screen);
    }

    /**
     * repaint only queues a paint; serviceRepaints then blocks until that paint has run, so on
     * return the frame has been drawn.
     */
    public static final void repaintCurrent() {
        if (GameScreen.current != null) {
            GameScreen.current.repaint();
            GameScreen.current.serviceRepaints();
        }
    }

    /**
     * The constructor argument is ignored; super(false) keeps key events flowing to the key
     * callbacks instead of suppressing them.
     */
    public GameScreen(boolean unused) {
        super(false);
        int[] keyCodes = new int[]{0x23, 0x2a, 0x31, 0x33, 0x37, 0x39, 0x2a, 0x23};
        // Two 70x56 buttons on the footer line: the first at x 0 and the second 420 pixels in (70
        // plus the 350 gap), both with top 746, since footerY is 776.
        this.backBounds = new int[]{0, GameScreen.footerY - 0x1e, 0x46, 0x38, 0x15e, 0, 0x2};
        this.setFullScreenMode(true);

        // Every stack slot gets its own Rect of the current screen size; each construction
        // replaces the slots and drops whatever was saved in them.
        for (int i = 0; i < GameScreen.clipStack.length; ++i)
            GameScreen.clipStack[i] = new Rect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        GameScreen.screenWidth = 480;
        GameScreen.screenHeight = 800;
    }

    /**
     * Draws the subclass frame; paint calls it only when the canvas is exactly 480x800, no menu is
     * open and Application.loading is false, and any exception it throws is printed instead of
     * propagated.
     */
    public abstract void render(Graphics g);

    /**
     * Clears the fixed 480x800 area first, so every branch below, including the early skipPaint
     * return, starts from black.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 480, 800);
        // Resizing takes priority over everything else and also skips the footer and the frame
        // counter.
        if (this.resizing) {
            this.drawLoadingPanel(g);
        } else {
            if (GameScreen.skipPaint) return;

            // Resets screenRect to the outermost clip in case the previous frame left pushes
            // outstanding.
            GameScreen.popAllClips();
            if (GameScreen.menuOpen) {
                this.drawBackground(g);
                this.drawDialog(g);
            } else if (this.getWidth() == 480 && this.getHeight() == 800) {
                if (!Application.loading) {
                    if (GameScreen.backBuffer != null) GameScreen.backBuffer = null;
                    // Catching here keeps a failing render from escaping paint; the footer and the
                    // frameCount update below still run.
                    try {
                        this.render(g);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                this.drawBackground(g);
                this.drawLoadingPanel(g);
            }

            // loadingShown tells Application whether the footer was drawn in this frame.
            if (Application.loading) {
                this.drawFooter(g);
                Application.loadingShown = true;
            } else {
                Application.loadingShown = false;
            }

            ++frameCount;
        }
    }

    /**
     * Moving off screen sets Session state 0, pauses the application and clears all input so no
     * bit stays held while hidden; pause is called once unconditionally and again when
     * visibleCount drops to zero or below.
     */
    public final void hideNotify() {
        Session.setState(0);
        Application.instance.pause();
        --visibleCount;
        if (Application.instance != null && visibleCount <= 0) Application.instance.pause();

        GameScreen.resetInput();
        super.hideNotify();
    }

    /**
     * Counts the screen as visible and drops stale input; with the pause dialog open it also sets
     * Session state 0 again.
     */
    public final void showNotify() {
        if (GameScreen.menuOpen) Session.setState(0);
        ++visibleCount;
        GameScreen.resetInput();
        super.showNotify();
    }

    /**
     * Starts an input frame by copying the live bits into keysDown and the pending one-frame bits
     * into keysReleased, so every query in the frame sees the same values even if pointer
     * callbacks run meanwhile.
     */
    public static final void latchInput() {
        GameScreen.keysDown = GameScreen.inputBits;
        GameScreen.keysReleased = GameScreen.latchedInputBits;
        GameScreen.inputLatched = true;
    }

    /**
     * Ends an input frame and must follow latchInput and the queries. It removes the one-frame
     * bits just reported, stores keysDown as the previous state for the next frame's edge tests,
     * and performs any resume requested by exitMenu.
     */
    public static final void unlatchInput() {
        GameScreen.inputLatched = false;
        GameScreen.latchedInputBits &= ~GameScreen.keysReleased;
        GameScreen.keysPrevious = GameScreen.keysDown;
        if (GameScreen.resumePending) {
            Application.instance.resume();
            GameScreen.resumePending = false;
        }
    }

    /**
     * True while any bit of key is in the snapshot or in the one-frame bits, so several bits can
     * be tested at once.
     */
    public static final boolean isKeyDown(int key) {
        return ((GameScreen.keysDown | GameScreen.keysReleased) & key) != 0;
    }

    /**
     * Reports a rising edge: the bit is down now but was not in the previous frame. With
     * keysPrevious 0 and keysDown 0x800, (0x800 ^ 0) & 0x800 is non-zero, so a press is reported;
     * in the next frame both hold 0x800, the XOR is 0 and no press is reported. One-frame bits
     * always count as a press.
     */
    public static final boolean isKeyPressed(int key) {
        return ((GameScreen.keysDown ^ GameScreen.keysPrevious) & GameScreen.keysDown & key) != 0 || (GameScreen.keysReleased & key) != 0;
    }

    /**
     * Reports a falling edge: the bit was set in the previous frame and is clear now. One-frame
     * bits count as a release too, so the same one-frame bit reads as both pressed and released
     * within one frame.
     */
    public static final boolean isKeyReleased(int key) {
        return ((GameScreen.keysDown ^ GameScreen.keysPrevious) & GameScreen.keysPrevious & key) != 0 || (GameScreen.keysReleased & key) != 0;
    }

    /**
     * Clears live, pending, snapshot and previous state together, so no press or release edge is
     * reported across the reset.
     */
    public static final void resetInput() {
        GameScreen.inputBits = 0;
        GameScreen.latchedInputBits = 0;
        GameScreen.keysDown = 0;
        GameScreen.keysPrevious = 0;
        GameScreen.keysReleased = 0;
    }

    /**
     * Bounds layout: x, y, width, height, horizontal gap, vertical gap, button count.
     * Returns the index of the hit button or 99 when none is hit.
     */
    public final int hitTestButton(int touchX, int touchY, int[] bounds) {
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        int dx = bounds[4];
        int dy = bounds[5];
        int count = bounds[6];

        // Each miss steps the box by its size plus gap along whichever axis has a positive gap, so
        // a row advances left and a column advances top; with both gaps zero every pass tests the
        // same box. Edges are exclusive, so a touch exactly on a border misses. For startBounds, a
        // touch at (100, 450) misses button 0 (x 16 to 76) and hits button 1 (x 96 to 156), so 1
        // is returned.
        for (int i = 0; i < count; ++i) {
            if (touchX > left && touchX < left + width && touchY > top && touchY < top + height) {
                return i;
            }

            if (dx > 0) left += width + dx;
            if (dy > 0) top += height + dy;
        }

        return 0x63;
    }

    /**
     * Routes a press by state: with the pause dialog up it only closes the dialog, otherwise
     * GameApp.mode selects the handling. Most menu buttons follow a two-tap rule, where the first
     * tap moves the selection to that button and a second tap on the already selected one also
     * sets bit 0x8000. Bits set here stay in inputBits until pointerReleased clears them.
     */
    public final void pointerPressed(int x, int y) {
        // The press position is kept for the tap test in pointerReleased and as the starting point
        // for drag direction.
        GameScreen.pointerX = x;
        GameScreen.pointerY = y;
        GameScreen.lastPointerY = y;

        if (GameScreen.menuOpen) {
            // While resizing, the press is swallowed and the dialog stays open.
            if (!this.resizing) GameScreen.exitMenu();
            return;
        }

        switch (GameApp.mode) {
            case 0:
                // Held until release; pointerReleased turns a short tap with this bit down into a
                // key press.
                inputBits |= 0x800;
                break;
            case 1:
                // Toolbar buttons 0 to 5 map to toolbar values 3, 4, 5, 0, 1 and 2; the back
                // button below reuses the same mapping, so both places must be changed together.
                if (Game.activeMenu == Menus.toolbarMenu) {
                    switch (this.hitTestButton(x, y, this.startBounds)) {
                        case 0:
                            if (selectedIndex == 0) {
                                Menus.toolbarMenu.value = 3;
                                inputBits |= 0x8000;
                            } else {
                                selectedIndex = 0;
                            }
                            break;
                        case 1:
                            if (selectedIndex == 1) {
                                Menus.toolbarMenu.value = 4;
                                inputBits |= 0x8000;
                            } else {
                                selectedIndex = 1;
                            }
                            break;
                        case 2:
                            if (selectedIndex == 2) {
                                Menus.toolbarMenu.value = 5;
                                inputBits |= 0x8000;
                            } else {
                                selectedIndex = 2;
                            }
                            break;
                        case 3:
                            if (selectedIndex == 3) {
                                Menus.toolbarMenu.value = 0;
                                inputBits |= 0x8000;
                            } else {
                                selectedIndex = 3;
                            }
                            break;
                        case 4:
                            if (selectedIndex == 4) {
                                Menus.toolbarMenu.value = 1;
                                inputBits |= 0x8000;
                            } else {
                                selectedIndex = 4;
                            }
                            break;
                        case 5:
                            if (selectedIndex == 5) {
                                Menus.toolbarMenu.value = 2;
                                inputBits |= 0x8000;
                            } else {
                                selectedIndex = 5;
                            }
                            break;
                    }

                    // The first back button commits whatever selectedIndex holds using that
                    // mapping; the handler then returns whether or not a back button was hit. An
                    // out-of-range selectedIndex still sets the bit but leaves the value
                    // unchanged.
                    switch (this.hitTestButton(x, y, this.backBounds)) {
                        case 0:
                            switch (selectedIndex) {
                                case 0:
                                    Menus.toolbarMenu.value = 3;
                                    break;
                                case 1:
                                    Menus.toolbarMenu.value = 4;
                                    break;
                                case 2:
                                    Menus.toolbarMenu.value = 5;
                                    break;
                                case 3:
                                    Menus.toolbarMenu.value = 0;
                                    break;
                                case 4:
                                    Menus.toolbarMenu.value = 1;
                                    break;
                                case 5:
                                    Menus.toolbarMenu.value = 2;
                                    break;
                                default:
                                    break;
                            }

                            inputBits |= 0x8000;
                            return;
                        default:
                            return;
                    }
                } else {
                    // Outside the toolbar, back buttons are tested before the active menu. The
                    // first sets the confirm bit; the second resets the toolbar to value 0 with
                    // selectedIndex 3 and sets 0x10000. A hit on either returns before any menu
                    // button is checked.
                    switch (this.hitTestButton(x, y, this.backBounds)) {
                        case 0:
                            inputBits |= 0x8000;
                            return;
                        case 1:
                            Menus.toolbarMenu.value = 0;
                            selectedIndex = 3;
                            inputBits |= 0x10000;
                            return;
                    }

                    if (Game.activeMenu == Menus.optionMenu) {
                        switch (this.hitTestButton(x, y, this.optionBounds)) {
                            case 0:
                                if (Menus.optionMenu.value == 0) inputBits |= 0x8000;
                                else Menus.optionMenu.value = 0;
                                break;
                            case 1:
                                if (Menus.optionMenu.value == 1) inputBits |= 0x8000;
                                else Menus.optionMenu.value = 1;
                                break;
                            case 2:
                                if (Menus.optionMenu.value == 2) inputBits |= 0x8000;
                                else Menus.optionMenu.value = 2;
                                break;
                            case 3:
                                if (Menus.optionMenu.value == 3) inputBits |= 0x8000;
                                else Menus.optionMenu.value = 3;
                                break;
                        }
                    } else if (Game.activeMenu == Menus.difficultyMenu) {
                        // The number and meaning of the buttons depend on Menus.difficulty: level
                        // 1 offers seven choices, level 2 six, level 3 and above five, and any
                        // other level leaves the press unused. Each button sets a menu value and a
                        // difficultyIndex that does not always equal it.
                        if (Menus.difficulty == 1) {
                            switch (this.hitTestButton(x, y, this.slotBounds)) {
                                // Here only button 0 rewrites difficultyIndex on the confirming
                                // tap; the other buttons keep the index set by their selecting
                                // tap.
                                case 0:
                                    if (Menus.difficultyMenu.value == 0) {
                                        inputBits |= 0x8000;
                                        Menus.difficultyIndex = 0;
                                    } else {
                                        Menus.difficultyMenu.value = 0;
                                        Menus.difficultyIndex = 0;
                                    }
                                    break;
                                case 1:
                                    if (Menus.difficultyMenu.value == 1) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 1;
                                        Menus.difficultyIndex = 1;
                                    }
                                    break;
                                case 2:
                                    if (Menus.difficultyMenu.value == 2) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 2;
                                        Menus.difficultyIndex = 2;
                                    }
                                    break;
                                case 3:
                                    if (Menus.difficultyMenu.value == 3) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 3;
                                        Menus.difficultyIndex = 3;
                                    }
                                    break;
                                case 4:
                                    if (Menus.difficultyMenu.value == 4) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 4;
                                        Menus.difficultyIndex = 4;
                                    }
                                    break;
                                // Button 5 selects value 5 with difficultyIndex 6, and button 6
                                // selects value 7 with index 7, so value 6 is not offered at this
                                // level.
                                case 5:
                                    if (Menus.difficultyMenu.value == 5) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 5;
                                        Menus.difficultyIndex = 6;
                                    }
                                    break;
                                case 6:
                                    if (Menus.difficultyMenu.value == 7) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 7;
                                        Menus.difficultyIndex = 7;
                                    }
                                    break;
                            }
                        } else if (Menus.difficulty == 2) {
                            // The six buttons map to values 2, 3, 4, 5, 6 and 7, with indices 2,
                            // 3, 4, 6, 10 and 7.
                            switch (this.hitTestButton(x, y, this.loadBounds)) {
                                case 0:
                                    if (Menus.difficultyMenu.value == 2) {
                                        inputBits |= 0x8000;
                                        Menus.difficultyIndex = 2;
                                    } else {
                                        Menus.difficultyMenu.value = 2;
                                        Menus.difficultyIndex = 2;
                                    }
                                    break;
                                case 1:
                                    if (Menus.difficultyMenu.value == 3) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 3;
                                        Menus.difficultyIndex = 3;
                                    }
                                    break;
                                case 2:
                                    if (Menus.difficultyMenu.value == 4) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 4;
                                        Menus.difficultyIndex = 4;
                                    }
                                    break;
                                case 3:
                                    if (Menus.difficultyMenu.value == 5) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 5;
                                        Menus.difficultyIndex = 6;
                                    }
                                    break;
                                case 4:
                                    if (Menus.difficultyMenu.value == 6) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 6;
                                        Menus.difficultyIndex = 10;
                                    }
                                    break;
                                case 5:
                                    if (Menus.difficultyMenu.value == 7) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 7;
                                        Menus.difficultyIndex = 7;
                                    }
                                    break;
                            }
                        } else if (Menus.difficulty >= 3) {
                            // The five buttons map to values 2, 3, 5, 6 and 7, with indices 2, 3,
                            // 6, 10 and 7; value 4 is not offered here.
                            switch (this.hitTestButton(x, y, this.saveBounds)) {
                                case 0:
                                    if (Menus.difficultyMenu.value == 2) {
                                        inputBits |= 0x8000;
                                        Menus.difficultyIndex = 2;
                                    } else {
                                        Menus.difficultyMenu.value = 2;
                                        Menus.difficultyIndex = 2;
                                    }
                                    break;
                                case 1:
                                    if (Menus.difficultyMenu.value == 3) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 3;
                                        Menus.difficultyIndex = 3;
                                    }
                                    break;
                                case 2:
                                    if (Menus.difficultyMenu.value == 5) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 5;
                                        Menus.difficultyIndex = 6;
                                    }
                                    break;
                                case 3:
                                    if (Menus.difficultyMenu.value == 6) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 6;
                                        Menus.difficultyIndex = 10;
                                    }
                                    break;
                                case 4:
                                    if (Menus.difficultyMenu.value == 7) inputBits |= 0x8000;
                                    else {
                                        Menus.difficultyMenu.value = 7;
                                        Menus.difficultyIndex = 7;
                                    }
                                    break;
                            }
                        }
                    } else if (Game.activeMenu == Menus.startMenu) {
                        // Start menu buttons set a bit directly with no selection step: 0x2 for
                        // the left button and 0x4 for the right.
                        switch (this.hitTestButton(x, y, this.helpBounds)) {
                            case 0:
                                inputBits |= 0x2;
                                break;
                            case 1:
                                inputBits |= 0x4;
                                break;
                        }
                    } else if (Game.activeMenu == Menus.soundMenu) {
                        switch (this.hitTestButton(x, y, this.soundBounds)) {
                            case 0:
                                if (Menus.soundMenu.value == 0) inputBits |= 0x8000;
                                else Menus.soundMenu.value = 0;
                                break;
                            case 1:
                                if (Menus.soundMenu.value == 1) inputBits |= 0x8000;
                                else Menus.soundMenu.value = 1;
                                break;
                            case 2:
                                if (Menus.soundMenu.value == 2) inputBits |= 0x8000;
                                else Menus.soundMenu.value = 2;
                                break;
                        }
                    } else if (Game.activeMenu == Menus.listMenu) {
                        // List choices act on the first tap: the tapped index picks the entry of
                        // Menus.choices that is passed to Menus.menuActions.apply.
                        switch (this.hitTestButton(x, y, this.levelBounds)) {
                            case 0:
                                Menus.menuActions.apply(Menus.listMenu, Menus.choices[0]);
                                break;
                            case 1:
                                Menus.menuActions.apply(Menus.listMenu, Menus.choices[1]);
                                break;
                            case 2:
                                Menus.menuActions.apply(Menus.listMenu, Menus.choices[2]);
                                break;
                            case 3:
                                Menus.menuActions.apply(Menus.listMenu, Menus.choices[3]);
                                break;
                            case 4:
                                Menus.menuActions.apply(Menus.listMenu, Menus.choices[4]);
                                break;
                        }
                    } else if (Game.activeMenu == Menus.musicMenu) {
                        switch (this.hitTestButton(x, y, this.resetBounds)) {
                            case 0:
                                if (Menus.musicMenu.value == 0) inputBits |= 0x8000;
                                else Menus.musicMenu.value = 0;
                                break;
                            case 1:
                                if (Menus.musicMenu.value == 1) inputBits |= 0x8000;
                                else Menus.musicMenu.value = 1;
                                break;
                            case 2:
                                if (Menus.musicMenu.value == 2) inputBits |= 0x8000;
                                else Menus.musicMenu.value = 2;
                                break;
                            case 3:
                                if (Menus.musicMenu.value == 3) inputBits |= 0x8000;
                                else Menus.musicMenu.value = 3;
                                break;
                        }
                    } else if (Game.activeMenu == Menus.gridMenu) {
                        switch (this.hitTestButton(x, y, this.boardBounds)) {
                            case 0:
                                if (Menus.gridMenu.value == 0) inputBits |= 0x8000;
                                else Menus.gridMenu.value = 0;
                                break;
                            case 1:
                                if (Menus.gridMenu.value == 1) inputBits |= 0x8000;
                                else Menus.gridMenu.value = 1;
                                break;
                            case 2:
                                if (Menus.gridMenu.value == 2) inputBits |= 0x8000;
                                else Menus.gridMenu.value = 2;
                                break;
                        }
                    }
                }
                break;
            case 2:
                // In mode 2 the back buttons again take precedence over everything below and
                // return at once.
                switch (this.hitTestButton(x, y, this.backBounds)) {
                    case 0:
                        GameScreen.inputBits |= 0x8000;
                        return;
                    case 1:
                        GameScreen.inputBits |= 0x10000;
                        return;
                }

                // An open panel takes the press for its slider, whose values start at 1; the
                // two-slider layout has two buttons and the other has three, both following the
                // select-then-confirm rule.
                if (Panels.panelOpen) {
                    if (Panels.twoSliders) {
                        switch (this.hitTestButton(x, y, this.cancelBounds)) {
                            case 0:
                                if (Panels.sliderB.value == 1) {
                                    GameScreen.inputBits |= 0x8000;
                                    Panels.sliderB.value = 1;
                                } else {
                                    Panels.sliderB.value = 1;
                                }
                                break;
                            case 1:
                                if (Panels.sliderB.value == 2) {
                                    GameScreen.inputBits |= 0x8000;
                                    Panels.sliderB.value = 2;
                                } else {
                                    Panels.sliderB.value = 2;
                                }
                                break;
                        }
                    } else {
                        switch (this.hitTestButton(x, y, this.confirmBounds)) {
                            case 0:
                                if (Panels.sliderA.value == 1) {
                                    GameScreen.inputBits |= 0x8000;
                                    Panels.sliderA.value = 1;
                                } else {
                                    Panels.sliderA.value = 1;
                                }
                                break;
                            case 1:
                                if (Panels.sliderA.value == 2) {
                                    GameScreen.inputBits |= 0x8000;
                                } else {
                                    Panels.sliderA.value = 2;
                                }
                                break;
                            case 2:
                                if (Panels.sliderA.value == 3) {
                                    GameScreen.inputBits |= 0x8000;
                                } else {
                                    Panels.sliderA.value = 3;
                                }
                                break;
                        }
                    }
                } else if (Scroller.scrollMode == 1) {
                    int scrollX = 0;
                    int scrollY = 0;
                    int scrollStep = 0;

                    // Scroll the view towards the touched point, relative to the view centre (240, 369)
                    if (Scroller.scrollPhase == 0 && !Scroller.isMoving()) {
                        // Each pixel of distance from the centre moves the offset by 87 units: a
                        // tap at x 100 adds 87 * 140 = 12180 to offsetX, and a tap at x 300
                        // subtracts 87 * 60 = 5220.
                        if (x < 240) {
                            Scroller.offsetX += 87 * (240 - x);
                        } else {
                            Scroller.offsetX -= 87 * (x - 240);
                        }

                        if (y < 369) {
                            Scroller.offsetY += 87 * (369 - y);
                        } else {
                            Scroller.offsetY -= 87 * (y - 369);
                        }

                        // Phase 1 blocks a second offset change; further presses during phase 1
                        // only set 0x10.
                        Scroller.scrollPhase = 1;
                        Panels.panelDirty = true;
                    } else if (Scroller.scrollPhase == 1) {
                        GameScreen.inputBits |= 0x10;
                    }
                } else if (Scroller.scrollMode == 5) {
                    // These scroll modes and panel states only forward the press as bit 0x10.
                    GameScreen.inputBits |= 0x10;
                } else if (Panels.panelState == 2) {
                    GameScreen.inputBits |= 0x10;
                } else if (Panels.panelState == 7) {
                    GameScreen.inputBits |= 0x10;
                } else if (Panels.panelState == 8) {
                    GameScreen.inputBits |= 0x10;
                }
                break;
        }
    }

    /**
     * A drag sets bits only in mode 1 while one of the four scrolling menus is active: moving up
     * sets 0x1, moving down sets 0x8, and no vertical change sets nothing. The bits stay set until
     * release, and lastPointerY is updated on every drag, so direction is measured per move.
     */
    public final void pointerDragged(int x, int y) {
        if (GameApp.mode == 1) {
            if (Game.activeMenu == Menus.resumeMenu || Game.activeMenu == Menus.confirmMenu || Game.activeMenu == Menus.helpMenu || Game.activeMenu == Menus.quitMenu) {
                if (y < GameScreen.lastPointerY) {
                    GameScreen.inputBits |= 0x1;
                } else if (y > GameScreen.lastPointerY) {
                    GameScreen.inputBits |= 0x8;
                }
            }
        }

        GameScreen.lastPointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        // A tap is a release within 2 pixels of the press on both axes. isKeyDown reads the
        // latched snapshot, so the 0x800 bit counts only if latchInput ran between press and
        // release; the tap then reaches keyPressed with 53, the MIDP Canvas.KEY_NUM5 code.
        if (FixedMath.abs(GameScreen.pointerX - x) < 3 && FixedMath.abs(GameScreen.pointerY - y) < 3) {
            if (GameScreen.isKeyDown(0x800)) {
                this.keyPressed(53);
            }
        }

        // Every pointer-driven bit is cleared on release, so none of them outlives the touch; bits
        // not listed here are left alone.
        GameScreen.inputBits &= ~0x800;
        GameScreen.inputBits &= ~0x2;
        GameScreen.inputBits &= ~0x4;
        GameScreen.inputBits &= ~0x1;
        GameScreen.inputBits &= ~0x8;
        GameScreen.inputBits &= ~0x10;
        GameScreen.inputBits &= ~0x8000;
        GameScreen.inputBits &= ~0x10000;
        GameScreen.lastPointerY = y;
    }

    /**
     * Shows the pause dialog on the next paint; the next press then closes it.
     */
    public static final void enterMenu() {
        GameScreen.menuOpen = true;
    }

    /**
     * Closing the dialog notifies Application, schedules a resume for the next unlatchInput
     * instead of resuming now, and clears drag bits that could otherwise keep scrolling.
     */
    public static final void exitMenu() {
        Application.onMenuClosed();
        GameScreen.menuOpen = false;
        GameScreen.resumePending = true;
        GameScreen.inputBits &= ~0x1;
        GameScreen.inputBits &= ~0x8;
    }

    /**
     * Draws the pause dialog centred on the screen, with string 151 as a title one font line above
     * centre and string 152 as the prompt at centre.
     */
    public final void drawDialog(Graphics g) {
        // When ClipState marks the clip as stale, the clip is reset to twice the screen size
        // before drawing.
        if (ClipState.dirty) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            ClipState.dirty = false;
        }

        if (Game.mainFont != null) {
            short w1 = Game.mainFont.width("" + Strings.get(151) + "");
            short w2 = Game.mainFont.width("" + Strings.get(152) + "");
            // The box is 16 pixels wider than the wider string and gains a third line when the
            // prompt is wider than the screen.
            int boxWidth = FixedMath.max(w1, w2) + 16;
            int boxHeight = w2 > screenWidth ? Game.mainFont.height() * 3 : Game.mainFont.height() * 2;
            int boxX = (screenWidth - boxWidth) / 2;
            int boxY = screenHeight / 2 - Game.mainFont.height();
            g.setColor(0xC67000);
            // The filled box extends 4 pixels above and below the text, and two nested drawRect
            // calls give a two-pixel border.
            g.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
            g.setColor(0xFF0000);
            g.drawRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
            g.drawRect(boxX - 1, boxY - 5, boxWidth + 2, boxHeight + 10);
            String prompt = "" + Strings.get(152) + "";
            Game.mainFont.draw(g, "" + Strings.get(151) + "", (screenWidth - w1) / 2, boxY, screenRect);
            if (w2 > screenWidth) {
                // Too wide for one line: split the prompt in two halves
                short firstWidth = Game.mainFont.width(prompt.substring(0, prompt.length() / 2));
                // The halves split at length / 2 and the second starts one past that index, so the
                // character there is drawn in neither: for a 10-character prompt the lines hold
                // characters 0 to 4 and 6 to 9. The second line sits 15 pixels lower.
                short secondWidth = Game.mainFont.width(prompt.substring(prompt.length() / 2 + 1, prompt.length()));
                Game.mainFont.draw(g, prompt.substring(0, prompt.length() / 2), (screenWidth - firstWidth) / 2, screenHeight / 2, screenRect);
                Game.mainFont.draw(g, prompt.substring(prompt.length() / 2 + 1, prompt.length()), (screenWidth - secondWidth) / 2, screenHeight / 2 + 15, screenRect);
            } else {
                Game.mainFont.draw(g, "" + Strings.get(152) + "", (screenWidth - w2) / 2, screenHeight / 2, screenRect);
            }
        }
    }

    /**
     * Draws the loading bar across the bottom of the screen: a black band starting 4 pixels above
     * the bar, a 2-pixel white line on its top edge, and string 1 followed by three dots centred
     * in it.
     */
    public final void drawFooter(Graphics g) {
        if (ClipState.dirty) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            ClipState.dirty = false;
        }

        if (Game.mainFont != null) {
            String text = "" + Strings.get(1) + "" + "...";
            short textWidth = Game.smallFont.width(text);
            int barHeight = Game.smallFont.height() + 2;
            int left = 0;
            int barY = screenHeight - barHeight;
            g.setColor(0);
            g.fillRect(left, barY - 4, screenWidth, barHeight + 8);
            g.setColor(0xFFFFFF);
            g.fillRect(left, barY - 4, screenWidth, 2);
            Game.smallFont.draw(g, text, (screenWidth - textWidth) / 2, barY + (barHeight - Game.mainFont.height()) / 2, screenRect);
        }
    }

    /**
     * Draws strings 171 to 173 inside a framed panel, after clearing the real canvas size reported
     * by getWidth and getHeight, which may differ from 480x800.
     */
    public final void drawLoadingPanel(Graphics g) {
        TextRenderer font = Game.smallFont;
        if (font != null) {
            short w1 = font.width("" + Strings.get(171) + "");
            short w2 = font.width("" + Strings.get(172) + "");
            short w3 = font.width("" + Strings.get(173) + "");
            // Panel width is the widest line plus 16, and its height is three text lines.
            int panelW = FixedMath.max(FixedMath.max(w1, w2), w3) + 16;
            short textH = font.height();
            int panelH = textH * 3;
            int panelX;
            // Horizontal placement is computed from screenHeight and vertical placement from
            // screenWidth. With screenHeight 800 the first branch applies, so a 200-pixel panel
            // gets x (800 - 200) / 2 = 300; a height between 321 and 479 places it at two thirds
            // of the spare space instead.
            if (screenHeight >= 0x1e0) {
                panelX = (screenHeight - panelW) / 2;
            } else if (screenHeight > 320) {
                panelX = (screenHeight - panelW) / 3 * 2;
            } else {
                panelX = (screenHeight - panelW) / 2;
            }

            // With screenWidth 480 and a 60-pixel panel, this gives 240 - 30 = 210.
            int panelY = screenWidth / 2 - panelH / 2;
            int width = this.getWidth();
            int height = this.getHeight();
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(0xC67000);
            g.fillRect(panelX, panelY - 4, panelW, panelH + 8);
            g.setColor(0xFF0000);
            g.drawRect(panelX, panelY - 4, panelW, panelH + 8);
            g.drawRect(panelX - 1, panelY - 5, panelW + 2, panelH + 10);

            // Each line uses the same rule as the panel, so it sits over the panel; the text is
            // clipped to canvasRect, not screenRect.
            if (screenHeight >= 0x1e0) {
                font.draw(g, "" + Strings.get(171) + "", (screenHeight - w1) / 2, panelY, canvasRect);
                font.draw(g, "" + Strings.get(172) + "", (screenHeight - w2) / 2, panelY + textH, canvasRect);
                font.draw(g, "" + Strings.get(173) + "", (screenHeight - w3) / 2, panelY + textH * 2, canvasRect);
            } else if (screenHeight > 320) {
                font.draw(g, "" + Strings.get(171) + "", (screenHeight - w1) / 3 * 2, panelY, canvasRect);
                font.draw(g, "" + Strings.get(172) + "", (screenHeight - w2) / 3 * 2, panelY + textH, canvasRect);
                font.draw(g, "" + Strings.get(173) + "", (screenHeight - w3) / 3 * 2, panelY + textH * 2, canvasRect);
            } else {
                font.draw(g, "" + Strings.get(171) + "", (screenHeight - w1) / 2, panelY, canvasRect);
                font.draw(g, "" + Strings.get(172) + "", (screenHeight - w2) / 2, panelY + textH, canvasRect);
                font.draw(g, "" + Strings.get(173) + "", (screenHeight - w3) / 2, panelY + textH * 2, canvasRect);
            }
        }
    }

    /**
     * Fills the logical screen through Background.fill; paint draws it under the dialog and the
     * loading panel.
     */
    public final void drawBackground(Graphics g) {
        Background.fill(g, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Only the width is compared. A width different from screenWidth pauses the application and
     * puts paint into loading-panel mode; a matching width leaves that mode and runs showNotify,
     * which increments visibleCount and resets input.
     */
    public final void sizeChanged(int width, int height) {
        if (width != GameScreen.screenWidth) {
            Application.instance.pause();
            this.resizing = true;
        } else {
            this.resizing = false;
            this.showNotify();
        }
    }
}
