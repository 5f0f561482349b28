/*
 * Shared full-screen canvas base that holds the clip stack, coordinate scaling, the pause and
 * loading overlays, and keypad input for the screens that subclass it. Nearly all state is static,
 * so every instance shares it, and setCurrentCanvas picks which instance repaintCurrent repaints.
 * Key callbacks fold presses into the keyState bitmask and record quick taps as pending edges.
 * Each frame the game thread should call saveInputState, then query isPressed, isJustPressed and
 * isJustReleased, then call restoreInputState. paint unwinds leftover clips, then draws either the
 * pause overlay or the subclass's render, then the loading banner.
 */
package com.dorbeno.j2me.lib.graphics;

import com.nokia.mid.ui.FullCanvas;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.SceneCanvas;

import javax.microedition.lcdui.Graphics;

abstract public class GameCanvas extends FullCanvas {
    /**
     * Current clip, changed in place by pushClip and popClip and passed to every text draw in
     * paint.
     */
    public static Rect clipRect = new Rect(0, 0, 128, 128);
    public static int screenWidth = 128;
    public static int screenHeight = 128;

    private static int clipStackSize = 5;
    /**
     * Saved clips, filled with Rects by the constructor so pushClip only copies fields and never
     * allocates; clipDepth is not bounds checked, so at most five pushes may be nested.
     */
    private static Rect[] clipStack = new Rect[clipStackSize];
    private static int clipDepth = 0;
    public static boolean paused = false;
    private static boolean snapshotActive = false;
    /**
     * Set when 5 is released while paused and cleared by restoreInputState after it calls onRender
     * once; this is separate from Application.resumePending, which paint reads.
     */
    private static boolean resumePending = false;
    /**
     * 65536 is 1.0 in the 16.16 format that updateScale writes.
     */
    private static int scaleX = 65536;
    public static int scaleY = 65536;
    public static int visibleCount = 0;
    private static int frameCount = 0;
    private static int keyState = 0;
    /**
     * Bits of keys released before any snapshot had seen them pressed, so short taps still reach
     * one frame.
     */
    private static int pendingEdges = 0;
    private static int previousState = 0;
    private static int snapshotEdges = 0;
    private static int snapshotState = 0;

    public static boolean cheatTriggered = false;
    /**
     * Key codes that must arrive in this order; cheatIndex counts how many have matched so far.
     */
    private int[] cheatSequence = new int[]{35, 42, 49, 51, 55, 57, 42, 35};
    private static int cheatIndex = 0;
    private static GameCanvas currentCanvas = null;

    public static boolean debugFlag = false;

    public GameCanvas() {
        setFullScreenMode(true);
        // clipStack is static, so each new canvas replaces the saved Rects shared by all canvases.
        for (int i = 0; i < clipStack.length; i++) {
            clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
        }
        screenWidth = 128;
        screenHeight = 128;
    }

    abstract public void render(Graphics g);

    // Scale factors relative to a 240x320 reference layout, in 16.16 fixed point.
    public static void updateScale(int screenW, int screenH) {
        // Reads the static screen size; a screen 120 wide gives 120/240 = 0.5, so scaleX becomes
        // 32768.
        int scaleW = screenWidth << 16;
        scaleX = com.dorbeno.j2me.lib.sys.MathUtil.div(scaleW, 240 << 16);
        int scaleH = screenHeight << 16;
        scaleY = com.dorbeno.j2me.lib.sys.MathUtil.div(scaleH, 320 << 16);
    }

    public static int mapX(int x) {
        int w = x << 16;
        int prod = com.dorbeno.j2me.lib.sys.MathUtil.mul(scaleX, w);
        // Shifts the magnitude so negative results truncate toward zero: a product of -98304
        // (-1.5) gives -1, where a plain shift would give -2.
        return prod < 0 ? -(-prod >> 16) : prod >> 16;
    }

    public static int mapY(int y) {
        int h = y << 16;
        int prod = com.dorbeno.j2me.lib.sys.MathUtil.mul(scaleY, h);
        return prod < 0 ? -(-prod >> 16) : prod >> 16;
    }

    /**
     * Saves the current clip in the next stack slot, then narrows clipRect to its overlap with
     * rect: clip (0,0,128,128) and rect (10,20,200,50) give x 10, y 20, width min(210,128)-10 =
     * 118, height 50.
     */
    public static void pushClip(Rect rect) {
        clipStack[clipDepth].x = clipRect.x;
        clipStack[clipDepth].y = clipRect.y;
        clipStack[clipDepth].width = clipRect.width;
        clipStack[clipDepth].height = clipRect.height;
        int rectRight = rect.x + rect.width;
        int rectBottom = rect.y + rect.height;
        int clipRight = clipRect.x + clipRect.width;
        int clipBottom = clipRect.y + clipRect.height;
        clipRect.x = com.dorbeno.j2me.lib.sys.MathUtil.maxShort(rect.x, clipRect.x);
        clipRect.y = com.dorbeno.j2me.lib.sys.MathUtil.maxShort(rect.y, clipRect.y);
        // When rect and the clip do not overlap, width or height comes out zero or negative.
        clipRect.width = (short)(com.dorbeno.j2me.lib.sys.MathUtil.min(rectRight, clipRight) - clipRect.x);
        clipRect.height = (short)(com.dorbeno.j2me.lib.sys.MathUtil.min(rectBottom, clipBottom) - clipRect.y);
        ++clipDepth;
    }

    public static void popClip() {
        // Popping with nothing pushed leaves clipRect unchanged.
        if (clipDepth > 0) {
            --clipDepth;
            clipRect.x = clipStack[clipDepth].x;
            clipRect.y = clipStack[clipDepth].y;
            clipRect.width = clipStack[clipDepth].width;
            clipRect.height = clipStack[clipDepth].height;
        }
    }

    public static void setCurrentCanvas(GameCanvas cv) {
        currentCanvas = cv;
        Application.display.setCurrent(cv);
    }

    public static void repaintCurrent() {
        if (currentCanvas != null) {
            currentCanvas.repaint();
            // serviceRepaints waits for the pending paint, so the frame is drawn before this
            // returns.
            currentCanvas.serviceRepaints();
        }
    }

    public void paint(Graphics g) {
        // Drops any clips a previous render left pushed, so each frame starts from the base clip.
        while (clipDepth > 0) {
            popClip();
        }

        if (paused) {
            GraphicsUtil.fillStripes(g, 0, 0, 0, screenWidth, screenHeight);
            // fillStripes leaves the Graphics clip narrowed and marks it dirty; the clip is
            // widened again before the box is drawn.
            if (ClipState.clipDirty) {
                g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                ClipState.clipDirty = false;
            }

            if (SceneCanvas.titleFont != null) {
                short w1 = SceneCanvas.titleFont.measureWidth("PAUSED: PRESS 5");
                short w2 = SceneCanvas.titleFont.measureWidth("TO CONTINUE");
                // The box is as wide as the longer line plus 16 pixels and two font heights tall,
                // and it is centred on the screen.
                int pw = com.dorbeno.j2me.lib.sys.MathUtil.max(w1, w2) + 16;
                int ph = SceneCanvas.titleFont.getTotalWidth() << 1;
                int px = (screenWidth - pw) / 2;
                int py = screenHeight / 2 - SceneCanvas.titleFont.getTotalWidth();

                g.setColor(13004800);
                g.fillRect(px, py - 4, pw, ph + 8);
                g.setColor(16711680);
                g.drawRect(px, py - 4, pw, ph + 8);
                g.drawRect(px - 1, py - 5, pw + 2, ph + 10);

                SceneCanvas.titleFont.drawText(g, "PAUSED: PRESS 5", (screenWidth - w1) / 2, py, clipRect);
                SceneCanvas.titleFont.drawText(g, "TO CONTINUE", (screenWidth - w2) / 2, screenHeight / 2, clipRect);
            }
        } else if (!Application.resumePending) {
            // Render is skipped while a resume is pending so that only the banner shows;
            // exceptions are printed so the rest of paint still runs.
            try {
                render(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (Application.resumePending) {
            if (ClipState.clipDirty) {
                g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                ClipState.clipDirty = false;
            }

            if (SceneCanvas.titleFont != null) {
                short loadW = SceneCanvas.bodyFont.measureWidth("LOADING...");
                int loadH = SceneCanvas.bodyFont.getTotalWidth() + 2;
                int loadY = screenHeight - loadH;

                g.setColor(0);
                g.fillRect(0, loadY - 4, screenWidth, loadH + 8);
                g.setColor(16777215);
                g.fillRect(0, loadY - 4, screenWidth, 2);

                int textY = loadY + (loadH - SceneCanvas.titleFont.getTotalWidth()) / 2;
                SceneCanvas.bodyFont.drawText(g, "LOADING...", (screenWidth - loadW) / 2, textY, clipRect);
            }

            // Tells Application whether this paint was a loading frame.
            Application.loadingShown = true;
        } else {
            Application.loadingShown = false;
        }

        ++frameCount;
    }

    protected void hideNotify() {
        --visibleCount;
        // visibleCount rises on each show and falls on each hide; onIdle runs once it reaches zero
        // or below.
        if (Application.instance != null && visibleCount <= 0) {
            Application.instance.onIdle();
        }
        // Clears all key bits so that no key stays held in keyState after the canvas is hidden.
        resetInput();
        super.hideNotify();
    }

    protected void showNotify() {
        ++visibleCount;
        resetInput();
        super.showNotify();
    }

    public static void saveInputState() {
        // Freezes the input that the query methods read, so one frame sees the same keys
        // throughout.
        snapshotState = keyState;
        snapshotEdges = pendingEdges;
        snapshotActive = true;
    }

    public static void restoreInputState() {
        snapshotActive = false;
        // Drops the edges this frame consumed and stores the snapshot as previousState, which the
        // next frame compares against.
        pendingEdges &= ~snapshotEdges;
        previousState = snapshotState;
        if (resumePending) {
            Application.instance.onRender();
            resumePending = false;
        }
    }

    public static boolean isPressed(int bits) {
        // A tap on 5 (bit 16) released before the save is held in snapshotEdges, so isPressed(16)
        // is true for that one frame.
        return ((snapshotState | snapshotEdges) & bits) != 0;
    }

    public static boolean isJustPressed(int bits) {
        int pressed = snapshotState & ~previousState & snapshotState;
        return ((pressed | snapshotEdges) & bits) != 0;
    }

    public static boolean isJustReleased(int bits) {
        // Bits held last frame and up now, plus tap edges, because a tap is also a release.
        int released = ~snapshotState & previousState;
        return ((released | snapshotEdges) & bits) != 0;
    }

    protected final void keyPressed(int keyCode) {
        if (!Application.running) return;
        // Any press clears Application.paused, but while this canvas is paused keys are ignored
        // until keyReleased sees 5.
        Application.paused = false;
        if (paused) return;

        // A matching key advances cheatIndex and a wrong key restarts from the beginning; a full
        // match sets cheatTriggered and starts over.
        if (cheatIndex >= cheatSequence.length) {
            cheatIndex = 0;
        }
        if (keyCode == cheatSequence[cheatIndex]) {
            ++cheatIndex;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                cheatTriggered = true;
            }
        } else {
            cheatIndex = 0;
        }

        // Any digit key
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            keyState |= 131072;
        }

        // Soft keys
        if (keyCode == -6) {
            keyState |= 32768;
        }
        if (keyCode == -7) {
            keyState |= 65536;
        }

        try {
            // getGameAction throws for key codes it does not recognise; the catch leaves only the
            // bits already set above.
            switch (getGameAction(keyCode)) {
                case UP: keyState |= 1; break;
                case DOWN: keyState |= 8; break;
                case RIGHT: keyState |= 4; break;
                case LEFT: keyState |= 2; break;
                case FIRE:
                    // Codes -6, -7 and -11 never set the fire bit, even when getGameAction maps
                    // them to FIRE.
                    if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
                        keyState |= 16;
                    }
                    break;
            }

            switch (keyCode) {
                // Keys 2, 4, 6, 8 and 5 set the same bits as UP, LEFT, RIGHT, DOWN and FIRE, so
                // either kind of input works.
                case KEY_NUM2: keyState |= 1; break;
                case KEY_NUM5: keyState |= 16; break;
                case KEY_NUM1: keyState |= 32; break;
                case KEY_NUM3: keyState |= 64; break;
                case KEY_NUM7: keyState |= 128; break;
                case KEY_NUM9: keyState |= 256; break;
                case KEY_NUM0: keyState |= 4096; break;
                case KEY_STAR: keyState |= 16384; break;
                case KEY_POUND: keyState |= 8192; break;
                case KEY_NUM8: keyState |= 8; break;
                case KEY_NUM6: keyState |= 4; break;
                case KEY_NUM4: keyState |= 2; break;
            }
        } catch (Exception e) {
        }
    }

    protected final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        if (!Application.running) return;

        if (paused && keyCode == KEY_NUM5) {
            // Syncs the application, leaves pause, and flags restoreInputState to run onRender
            // once.
            Application.suspendAndSync();
            paused = false;
            resumePending = true;
            return;
        }

        // A reset on the game thread may come while a release is read here; the lock keeps the
        // release from turning a key the reset dropped into a new tap.
        synchronized (GameCanvas.class) {
            int oldState = keyState;

            if (keyCode == -6) {
                // Each mask is the complement of the matching press bit, for example -32769 is
                // ~32768.
                keyState &= -32769;
            }
            if (keyCode == -7) {
                keyState &= -65537;
            }

            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                keyState &= -131073;
            }

            try {
                switch (getGameAction(keyCode)) {
                    case UP: keyState &= -2; break;
                    case DOWN: keyState &= -9; break;
                    case RIGHT: keyState &= -5; break;
                    case FIRE: keyState &= -17; break;
                    case LEFT: keyState &= -3; break;
                }

                switch (keyCode) {
                    case KEY_POUND: keyState &= -8193; break;
                    case KEY_STAR: keyState &= -16385; break;
                    case KEY_NUM0: keyState &= -4097; break;
                    case KEY_NUM1: keyState &= -33; break;
                    case KEY_NUM2: keyState &= -2; break;
                    case KEY_NUM3: keyState &= -65; break;
                    case KEY_NUM4: keyState &= -3; break;
                    case KEY_NUM5: keyState &= -17; break;
                    case KEY_NUM6: keyState &= -5; break;
                    case KEY_NUM7: keyState &= -129; break;
                    case KEY_NUM8: keyState &= -9; break;
                    case KEY_NUM9: keyState &= -257; break;
                }
            } catch (Exception e) {
            }

            // Keep taps released before the next snapshot saw them pressed
            int released = oldState ^ keyState;
            // XOR gives the bits this release cleared; if 16 was cleared and the last snapshot
            // lacked it, bit 16 becomes a pending edge.
            if (released != 0) {
                if ((released & snapshotState) == 0) {
                    pendingEdges |= released;
                }
            }
        }
    }

    public static synchronized void resetInput() {
        // Holds the same class lock as keyReleased and zeroes every state and snapshot field.
        previousState = keyState = pendingEdges = 0;
        snapshotState = snapshotEdges = 0;
    }

    public static void pause() {
        // paint then shows the overlay and keyPressed ignores keys until 5 is released.
        paused = true;
    }

    public void onHidden() {
    }
}
