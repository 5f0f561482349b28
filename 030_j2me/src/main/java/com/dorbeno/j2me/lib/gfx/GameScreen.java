/*
 * Full-screen MIDP canvas base that holds the game's shared screen state: a fixed-size
 * clip-rectangle stack, 16.16 scale factors that map logical coordinates to the screen, and a
 * key-bit input model. Key events update keyBits as they arrive. The game loop calls latchInput
 * before its logic to snapshot heldBits and pressedBits, queries isHeld and wasTapped, then calls
 * releaseInput to consume those bits and run any pending resume. paint resets the clip stack and
 * then draws the pause overlay, the subclass render and the loading bar, depending on paused and
 * Application.loading. Most state is static, so every GameScreen instance shares it.
 */
package com.dorbeno.j2me.lib.gfx;

import com.dorbeno.j2me.lib.gui.layout.Layout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas {

    /**
     * Current clip in screen pixels; pushClip narrows it and popClip restores it from clipStack.
     */
    public static Rect clipRect = new Rect(0, 0, 176, 220);
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    private static int clipStackSize = 5;
    /**
     * Saved clips, allocated up front so pushClip copies into existing Rects; with five slots, at
     * most five pushes may be outstanding before a pop.
     */
    private static Rect clipStack[] = new Rect[clipStackSize];
    private static int clipDepth = 0;
    public static boolean paused = false;
    private static boolean inputLatched = false;
    /**
     * Set by resume so that Application.resumeGame runs at the next releaseInput instead of inside
     * the key event.
     */
    public static boolean resumePending = false;
    // 1.0 in 16.16 fixed point
    public static int scaleX = 65536;
    public static int scaleY = 65536;
    /**
     * showNotify increments it and hideNotify decrements it; when it drops to zero or below,
     * hideNotify pauses the game.
     */
    public static int visibleCount = 0;
    public static int frameCount = 0;
    /**
     * Live key state written by keyPressed and keyReleased, one bit per logical key; keypad digits
     * and game actions share the direction and fire bits.
     */
    public static int keyBits = 0;
    /**
     * Bits cleared by a release that the latest latch did not see as held, so a press and release
     * that fall between two latches are not lost.
     */
    private static int releasedBits = 0;
    public static int heldBits = 0;
    /**
     * heldBits of the previous frame, kept for edge detection in wasTapped.
     */
    public static int prevHeldBits = 0;
    /**
     * Copy of releasedBits taken by latchInput; isHeld and wasTapped treat these bits as active
     * for that one frame.
     */
    public static int pressedBits = 0;
    public static boolean cheatActive = false;
    /**
     * Typing these four characters in order toggles cheatActive.
     */
    final int cheatCode[] = {
        '1', '3', '7', '9'
    };
    /**
     * Position of the next expected character in cheatCode.
     */
    static int cheatIndex = 0;
    public static GameScreen current = null;
    /**
     * When true, paint returns at once without drawing or counting a frame.
     */
    public static boolean skipPaint = false;
    public static Image backBuffer;

    /**
     * Creates a new GameScreen
     */
    public GameScreen(boolean fullScreen) {

        setFullScreenMode(true);

        // Fills each saved clip slot so that pushClip can copy into it without allocating.
        for (int i = 0; i < clipStack.length; ++i) {
            clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
        }

        screenWidth = 176;
        screenHeight = 220;
    }

    /**
     * Stores the ratio of the screen size to a logical width and height as 16.16 scale factors.
     * For example, if FixedPoint.divide returns the 16.16 quotient, screenWidth 176 over width 88
     * gives scaleX 131072, which is 2.0.
     */
    public static final void setScale(int width, int height) {

        scaleX = FixedPoint.divide(screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16,
                width < 0 ? -(-width << 16) : width << 16);
        scaleY = FixedPoint.divide(screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16,
                height < 0 ? -(-height << 16) : height << 16);
    }

    /**
     * Maps a logical x to screen pixels by multiplying by scaleX in 16.16 and dropping the
     * fraction. Negative results are shifted as magnitudes, so they round toward zero: a product
     * of -98304 (-1.5) yields -1, not the -2 a plain arithmetic shift gives.
     */
    public static final int toScreenX(int sx) {
        int scaled;

        if ((scaled = FixedPoint.multiply(scaleX, sx < 0 ? -(-sx << 16) : sx << 16)) < 0)
            return -(-scaled >> 16);

        return scaled >> 16;
    }

    /**
     * Same mapping as toScreenX, using scaleY.
     */
    public static final int toScreenY(int sy) {
        int scaled;

        if ((scaled = FixedPoint.multiply(scaleY, sy < 0 ? -(-sy << 16) : sy << 16)) < 0)
            return -(-scaled >> 16);

        return scaled >> 16;
    }

    /**
     * Saves the current clip in the next stack slot, then replaces clipRect with its intersection
     * with r. Example: clip (0,0,176,220) and r (10,20,50,300) give x 10, y 20, width
     * min(60,176)-10 = 50 and height min(320,220)-20 = 200. If r lies outside the current clip,
     * the width or height comes out zero or negative, and nothing clamps it.
     */
    public static final void pushClip(Rect r) {

        clipStack[clipDepth].x = clipRect.x;
        clipStack[clipDepth].y = clipRect.y;
        clipStack[clipDepth].width = clipRect.width;
        clipStack[clipDepth].height = clipRect.height;

        int right = r.x + r.width;
        int bottom = r.y + r.height;

        int srcRight = clipRect.x + clipRect.width;
        int srcBottom = clipRect.y + clipRect.height;

        clipRect.x = FixedPoint.max(r.x, clipRect.x);
        clipRect.y = FixedPoint.max(r.y, clipRect.y);
        clipRect.width = (short)(FixedPoint.min(right, srcRight) - clipRect.x);
        clipRect.height = (short)(FixedPoint.min(bottom, srcBottom) - clipRect.y);

        clipDepth += 1;
    }

    /**
     * Restores the clip saved by the matching pushClip; with nothing pushed, it leaves clipRect
     * unchanged.
     */
    public static final void popClip() {

        if (clipDepth > 0) {
            clipDepth -= 1;
            clipRect.x = clipStack[clipDepth].x;
            clipRect.y = clipStack[clipDepth].y;
            clipRect.width = clipStack[clipDepth].width;
            clipRect.height = clipStack[clipDepth].height;
        }
    }

    /**
     * Unwinds to the bottom slot, which holds the clip in force before the first push.
     */
    public static final void popAllClips() {

        while (clipDepth > 0)
            popClip();
    }

    /**
     * Records the screen for repaintCurrent and hands it to the MIDlet's Display.
     */
    public static final void setCurrent(GameScreen display) {

        current = display;
        Application.display.setCurrent(display);
    }

    /**
     * serviceRepaints blocks until the requested paint has finished, so callers get a synchronous
     * redraw; with no current screen it does nothing.
     */
    public static final void repaintCurrent() {

        if (current != null) {
            current.repaint();
            current.serviceRepaints();
        }
    }
    /**
     * Time at the start of the latest paint; paint uses it to detect a slow frame.
     */
    long lastPaintTime;

    /**
     * Renders the GameScreen
     */
    public final void paint(Graphics g) {

        lastPaintTime = System.currentTimeMillis();

        if (skipPaint)
            return;

        // Each frame starts from the bottom clip, so pushes left unbalanced by an earlier frame or
        // by a thrown render do not carry over.
        popAllClips();

        // While paused, the subclass render is not called; the hatch background and the pause box
        // are drawn instead.
        if (paused) {
            paintBackground(g);
            paintPauseOverlay(g);
        }
        else if (!Application.loading) {

            // Drops the back buffer image reference whenever normal rendering runs.
            if (backBuffer != null) {
                backBuffer = null;
            }

            // Exceptions from render are printed and swallowed, so the frame still counts and the
            // loading bar still draws.
            try {
                render(g);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The loading bar is painted over whatever was drawn above, and loadingShown tells
        // Application whether the bar is on screen this frame.
        if (Application.loading) {
            paintLoading(g);
            Application.loadingShown = true;
        }
        else
            Application.loadingShown = false;

        ++frameCount;

        // If this paint took over a second, a hide/show cycle runs. visibleCount ends at its old
        // value and input is cleared. If the count reached zero or below in between, hideNotify
        // pauses the game.
        if (System.currentTimeMillis() - lastPaintTime > 1000) {
            hideNotify();
            showNotify();
        }
    }

    /**
     * Renders the GameScreen
     */
    public abstract void render(Graphics g);

    /**
     * Event fired when the canvas is hidden
     */
    protected final void hideNotify() {

        // Balanced against showNotify; a count of zero or below means no screen is visible, so the
        // game is paused if an Application instance exists.
        visibleCount -= 1;

        if (Application.instance != null &&
                visibleCount <= 0) {
            Application.instance.pauseGame();
        }

        // Clears all key bits so that keys held when the canvas was hidden do not stay pressed
        // after it returns.
        resetInput();
        super.hideNotify();
    }

    /**
     * Event fired when the canvas is shown
     */
    protected final void showNotify() {

        visibleCount += 1;

        resetInput();
        super.showNotify();
    }

    /**
     * Call once per frame before game logic: heldBits gets the live key state and pressedBits gets
     * the releases collected since the previous latch.
     */
    public static final void latchInput() {

        heldBits = keyBits;
        pressedBits = releasedBits;
        inputLatched = true;
    }

    /**
     * Call once per frame after game logic. Drops the release bits just consumed while keeping any
     * that arrived after latchInput, and saves heldBits for the next wasTapped. A resume requested
     * by keyReleased runs here, on the game loop's side.
     */
    public static final void releaseInput() {

        inputLatched = false;
        releasedBits &= ~pressedBits; // clear the latched released bits
        prevHeldBits = heldBits;

        if (resumePending) {
            Application.instance.resumeGame();
            resumePending = false;
        }
    }

    /**
     * True if any requested bit is held in this frame's snapshot or was released since the
     * previous latch, so a press too short to be seen as held still registers for one frame.
     */
    public static final boolean isHeld(int keyBits) {

        if (((heldBits | pressedBits) & keyBits) != 0)
            return true;

        return false;
    }

    /**
     * A key counts as tapped when it is held now but was not held in the previous frame, or when
     * it was pressed and released between latches. Example: heldBits 0b0101 and prevHeldBits
     * 0b0001 give tappedBits 0b0100.
     */
    public static final boolean wasTapped(int keyBits) {

        int tappedBits = ((heldBits ^ prevHeldBits) & heldBits);

        if ((tappedBits & keyBits) != 0 ||
                (pressedBits & keyBits) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Event called when a key is pressed
     */
    protected final void keyPressed(int key) {

        System.out.println("keyPressed : " + key);

        // Key code -10 is ignored before any state changes, in both keyPressed and keyReleased.
        if (key == -10)
            return;

        if (!Application.inputEnabled)
            return;

        // Any accepted press clears the idle flag, even while paused, but presses while paused
        // change no key bits and do not advance the cheat.
        Application.idle = false;

        if (paused) {
            return;
        }

        // A matching key advances cheatIndex, and any other key resets it to 0 without being
        // rechecked against the first character. So "1 1 3 7 9" does not toggle the cheat, but "1
        // 3 7 9" does, and completing the sequence flips cheatActive.
        if (cheatIndex >= cheatCode.length)
            cheatIndex = 0;

        if (key == cheatCode[cheatIndex]) {
            cheatIndex += 1;

            if (cheatIndex == cheatCode.length) {

                cheatIndex = 0;

                if (cheatActive) {
                    cheatActive = false;
                }
                else {
                    cheatActive = true;
                }
            }
        }
        else {
            cheatIndex = 0;
        }

        // Every digit also sets 0x20000, on top of its own bit below.
        if (key >= '0' && key <= '9') {
            keyBits |= 0x20000;
        }

        if (key == -6) {
            keyBits |= 0x8000;
        }

        if (key == -7) {
            keyBits |= 0x10000;
        }

        // If getGameAction throws, the catch also skips the character switch below, so that key
        // sets no bits from either switch.
        try {
            switch (getGameAction(key)) {

                case Canvas.LEFT:
                    keyBits |= 2;
                    break;
                case Canvas.RIGHT:
                    keyBits |= 4;
                    break;
                case Canvas.UP:
                    keyBits |= 1;
                    break;
                case Canvas.DOWN:
                    keyBits |= 8;
                    break;
                case Canvas.FIRE:

                    // Key codes -6, -7 and -11 never set the fire bit 0x10, even when the device
                    // maps them to FIRE.
                    if (key == -6 ||
                            key == -7 ||
                            key == -11) {
                        break;
                    }
                    else
                        keyBits |= 0x10;

                    break;
                default:
                    break;
            }

            // The keypad mirrors the game actions: '2', '4', '6', '8' and '5' set the same bits as
            // UP, LEFT, RIGHT, DOWN and FIRE, while '0', '1', '3', '7', '9', '#' and '*' each get
            // a bit of their own.
            switch (key) {

                case '#':
                    keyBits |= 0x2000;
                    break;
                case '*':
                    keyBits |= 0x4000;
                    break;
                case '0':
                    keyBits |= 0x1000;
                    break;
                case '1':
                    keyBits |= 0x20;
                    break;
                case '2':
                    keyBits |= 1;
                    break;
                case '3':
                    keyBits |= 0x40;
                    break;
                case '4':
                    keyBits |= 2;
                    break;
                case '5':
                    keyBits |= 0x10;
                    break;
                case '6':
                    keyBits |= 4;
                    break;
                case '7':
                    keyBits |= 0x80;
                    break;
                case '8':
                    keyBits |= 8;
                    break;
                case '9':
                    keyBits |= 0x100;
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Event called when a key is released
     */
    protected final void keyReleased(int key) {

        if (key == -10)
            return;

        super.keyReleased(key);

        if (!Application.inputEnabled)
            return;

        // While paused, releasing the pause key resumes and returns before any key bits are
        // cleared; other releases while paused still clear their bits.
        if (paused && isPauseKey(key)) {
            resume();
            return;
        }

        // Snapshot used below to find which bits this release cleared.
        int prevGameBits = keyBits;

        if (key == -6) {
            keyBits &= ~0x8000;
        }

        if (key == -7) {
            keyBits &= ~0x10000;
        }

        if (key >= '0' && key <= '9') {
            keyBits &= ~0x20000;
        }

        try {
            switch (getGameAction(key)) {

                case Canvas.LEFT:
                    keyBits &= ~2;
                    break;
                case Canvas.RIGHT:
                    keyBits &= ~4;
                    break;
                case Canvas.UP:
                    keyBits &= ~1;
                    break;
                case Canvas.DOWN:
                    keyBits &= ~8;
                    break;
                case Canvas.FIRE:
                    keyBits &= ~0x10;
                    break;
                default:
                    break;
            }

            switch (key) {

                case '#':
                    keyBits &= ~0x2000;
                    break;
                case '*':
                    keyBits &= ~0x4000;
                    break;
                case '0':
                    keyBits &= ~0x1000;
                    break;
                case '1':
                    keyBits &= ~0x20;
                    break;
                case '2':
                    keyBits &= ~1;
                    break;
                case '3':
                    keyBits &= ~0x40;
                    break;
                case '4':
                    keyBits &= ~2;
                    break;
                case '5':
                    keyBits &= ~0x10;
                    break;
                case '6':
                    keyBits &= ~4;
                    break;
                case '7':
                    keyBits &= ~0x80;
                    break;
                case '8':
                    keyBits &= ~8;
                    break;
                case '9':
                    keyBits &= ~0x100;
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
        }

        // changedBits holds the bits this release cleared. They are added to releasedBits only
        // when none of them is in the latched heldBits, meaning the current frame never saw the
        // key held. Example: '5' pressed and released between two latches clears 0x10 and 0x20000
        // while heldBits has neither, so releasedBits gains both and the next latch reports them
        // in pressedBits.
        int changedBits;

        if ((changedBits = prevGameBits ^ keyBits) != 0) {

            if ((changedBits & GameScreen.heldBits) == 0) {
                releasedBits |= changedBits;
            }
        }
    }

    /**
     * Clears both the live and the latched state, so the next frame sees no key as held, pressed
     * or tapped.
     */
    public static final void resetInput() {
        keyBits = 0;
        releasedBits = 0;
        heldBits = 0;
        prevHeldBits = 0;
        pressedBits = 0;
    }

    public static final void pause() {
        paused = true;
    }

    /**
     * Clears paused at once so painting returns to normal, but sets resumePending so that
     * Application.resumeGame waits for the next releaseInput.
     */
    public static final void resume() {
        Application.unpause();
        paused = false;
        resumePending = true;
    }

    /**
     * Only the '5' key counts as the pause key.
     */
    public static final boolean isPauseKey(int keyCode) {

        if (keyCode == '5')
            return true;

        return false;
    }

    /**
     * If drawHatch changed the clip, it is widened to twice the screen size so the box is not cut
     * off; with no Layout.font, nothing is drawn.
     */
    public final void paintPauseOverlay(Graphics g) {

        if (FrameSet.clipDirty) {

            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            FrameSet.clipDirty = false;
        }

        if (Layout.font == null) {
            return;
        }

        short w0 = Layout.font.stringWidth("PAUSED: PRESS 5");
        short w1 = Layout.font.stringWidth("TO CONTINUE");
        // The box is 16 pixels wider than the wider line, capped at the screen width, and centred:
        // boxWidth 106 on the 176-pixel screen gives boxX 35. It spans two text lines plus 4
        // pixels above and below, and the first line starts one line height above the vertical
        // centre.
        int boxWidth = FixedPoint.min(FixedPoint.widest(w0, w1) + 16, screenWidth);
        int boxHeight = Layout.font.lineHeight() * 2;
        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = (screenHeight / 2) - Layout.font.lineHeight();

        g.setColor(0xC67000);
        g.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
        g.setColor(0xFF0000);
        // The second, slightly larger rectangle sits one pixel outside the first, giving a double
        // outline around the filled box.
        g.drawRect(boxX, boxY - 4, boxWidth - 2, boxHeight + 8);
        g.drawRect(boxX - 1, boxY - 5, boxWidth, boxHeight + 10);

        Layout.font.drawString(g, "PAUSED: PRESS 5",
                (screenWidth - w0) / 2, boxY, clipRect);
        Layout.font.drawString(g, "TO CONTINUE",
                (screenWidth - w1) / 2, screenHeight / 2, clipRect);
    }

    /**
     * Draws a black strip along the bottom edge with a 2-pixel white line on top and "LOADING..."
     * centred in it, after widening the clip as the pause overlay does. Example: a line height of
     * 10 gives h 12 and y 208, so the strip starts at 204 and runs 20 pixels, past the bottom
     * edge, where clipping trims it.
     */
    public final void paintLoading(Graphics g) {

        if (FrameSet.clipDirty) {

            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            FrameSet.clipDirty = false;
        }

        if (Layout.smallFont == null) {
            return;
        }

        short w = Layout.smallFont.stringWidth("LOADING...");
        int h = Layout.smallFont.lineHeight() + 2;
        int x = 0;
        int y = screenHeight - h;

        g.setColor(0);
        g.fillRect(x, y - 4, screenWidth, h + 8);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y - 4, screenWidth, 2);

        Layout.smallFont.drawString(g, "LOADING...",
                x + (screenWidth - w) / 2,
                y + (h - Layout.smallFont.lineHeight()) / 2, clipRect);
    }

    /**
     * Covers the whole screen with the black hatch from Painter.drawHatch, which sets the clip and
     * raises FrameSet.clipDirty for the overlays to undo.
     */
    public final void paintBackground(Graphics g) {
        Painter.drawHatch(g, 0, 0, 0, screenWidth, screenHeight);
    }
}
