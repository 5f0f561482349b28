/*
 * Base class for game screens, holding in static fields the state that all screens share: the
 * single canvas, the current screen, the screen size and scale factors, a small clip stack, the
 * key bitmask with its pending-event queue, and a modal dialog flag. processKeyQueue passes the
 * events queued by the canvas to the current screen's press and release handlers, which turn key
 * codes into keyState bits. It first copies keyState into prevKeyState, so isKeyJustPressed can
 * detect newly pressed keys. renderFrame resets clipping, calls the subclass draw, then draws the
 * dialog and debug overlays. The first screen constructed creates the canvas and makes it current.
 */
package com.dorbeno.j2me.lib.display;

import com.dorbeno.j2me.game.MainMenu;
import com.dorbeno.j2me.lib.gfx.Font;
import com.dorbeno.j2me.lib.scene.SceneManager;
import com.dorbeno.j2me.lib.sound.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;

import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {

    /**
     * The screen that receives paint, key and visibility callbacks. Change it through setScreen so
     * key state is reset.
     */
    public static GameScreen currentScreen;

    public static int screenWidth;
    public static int screenHeight;

    /**
     * The clip rectangle passed to font drawing. pushClip and popClip replace it and keep earlier
     * values on clipStack.
     */
    public static Bounds viewport;

    /**
     * Holds up to five saved viewports; a sixth nested push without a pop overflows the array.
     */
    private static Bounds[] clipStack;
    private static int clipDepth;
    /**
     * 16.16 fixed-point factors, where 65536 means 1.0 until computeScale runs.
     */
    private static int scaleX;
    public static int scaleY;

    public static int pauseDepth;
    private static int frameCount;
    /**
     * Bitmask of held keys. prevKeyState is its value when processKeyQueue last started.
     */
    public static int keyState;
    public static int prevKeyState;
    public static int lastDigit;

    /**
     * Parallel arrays of key codes and actions (1 press, 2 release). GameCanvas fills them,
     * processKeyQueue empties them, and queueSize counts the used slots.
     */
    private static int[] keyQueue;
    private static int[] keyActionQueue;
    private static int queueSize;

    /**
     * Character codes that must be pressed one after another to set cheatEnabled; cheatIndex
     * counts how many have matched so far.
     */
    private static int[] cheatCode;
    private static int cheatIndex;
    public static boolean cheatEnabled;

    private static GameCanvas canvas;
    public static boolean dialogOpen;
    public static boolean tickPending;
    /**
     * Set by the subclass once it can draw. Until then renderFrame skips frames and waitReady
     * blocks.
     */
    public boolean ready;

    static {
        screenWidth = 320;
        screenHeight = 240;
        viewport = new Bounds(0, 0, screenWidth, screenHeight);
        new Bounds(0, 0, screenHeight, screenWidth);
        clipStack = new Bounds[5];
        clipDepth = 0;
        scaleX = 65536;
        scaleY = 65536;
        pauseDepth = 0;
        frameCount = 0;
        keyState = 0;
        prevKeyState = 0;
        lastDigit = -1;
        keyQueue = new int[10];
        keyActionQueue = new int[10];
        queueSize = 0;
        cheatCode = new int[] {'1', '3', '7', '9'};
        cheatIndex = 0;
        cheatEnabled = false;
        canvas = null;
        dialogOpen = false;
        tickPending = false;
    }

    public GameScreen() {
        ready = false;
        // Only the first screen creates the canvas; later screens reuse it.
        if (canvas == null) {
            canvas = new GameCanvas();
            Application.display.setCurrent(canvas);
        }
    }

    public abstract void draw(Graphics g);

    /**
     * Polls every 50 ms on the calling thread and returns only after another thread sets ready; it
     * never times out.
     */
    public final void waitReady() {
        while (!ready) {
            try {
                Thread.sleep(50L);
            } catch (Exception _ex) { }
        }
    }

    /**
     * Saves the current viewport and makes b current. Each call must be paired with popClip.
     */
    public static void pushClip(Bounds b) {
        clipStack[clipDepth] = viewport;
        clipDepth++;
        viewport = b;
    }

    /**
     * Does nothing on an empty stack. Clears the freed slot so it holds no old reference.
     */
    public static void popClip() {
        if (clipDepth > 0) {
            viewport = clipStack[clipDepth - 1];
            clipDepth--;
            clipStack[clipDepth] = null;
        }
    }

    // 16.16 fixed-point factors: width relative to 240, height relative to 320
    public static void computeScale(int w, int h) {
        // The shifts total 32 bits before the division by base<<16, which leaves screen/base in
        // 16.16. For 320x240, scaleX = 320*65536/240 = 87381 (about 1.333) and scaleY =
        // 240*65536/320 = 49152 (0.75).
        scaleX = (int) (((long) (screenWidth << 16) << 16) / (240L << 16));
        scaleY = (int) (((long) (screenHeight << 16) << 16) / (320L << 16));
    }

    /**
     * Multiplies v by scaleX in fixed point and truncates. With 87381, scaleX(30) gives 87381*30 =
     * 2621430 in 16.16, which shifts down to 39 rather than 40.
     */
    public static int scaleX(int v) {
        int fp = v << 16;
        int r = ((scaleX ^ fp) & 0x8000000) != 0
                ? -(int) ((long) -scaleX * fp >> 16)
                : (int) ((long) scaleX * fp >> 16);
        // A negative result is shifted as a positive value and then negated, so it rounds toward
        // zero rather than toward negative infinity.
        return r < 0 ? -(-r >> 16) : r >> 16;
    }

    /**
     * With scaleY at 49152, scaleY(100) gives 4915200 in 16.16, which shifts down to 75.
     */
    public static int scaleY(int v) {
        int fp = v << 16;
        int r = ((scaleY ^ fp) & 0x8000000) != 0
                ? -(int) ((long) -scaleY * fp >> 16)
                : (int) ((long) scaleY * fp >> 16);
        return r < 0 ? -(-r >> 16) : r >> 16;
    }

    public final void renderFrame(Graphics g) {
        if (!ready) return;

        while (clipDepth > 0) GameScreen.popClip();

        // Errors in the subclass draw are printed and not rethrown, so the overlays are still
        // drawn and frameCount still advances.
        try {
            draw(g);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int sz;
        int px;
        int py;
        int pw;
        int ph;
        String li1;
        String li2;
        Font font;

        if (dialogOpen) {
            Graphics gx = g;
            // After a clip change flagged in ClipFlags, the clip is widened to twice the screen
            // size so the overlay can cover the whole screen.
            if (ClipFlags.clipDirty) {
                sz = screenWidth * 2;
                g.setClip(0, 0, sz, screenHeight * 2);
                ClipFlags.clipDirty = false;
            }

            // dim the screen with horizontal scanlines
            int i;
            gx.setColor(0x0000);
            // Paints every even row black and leaves the odd rows of the scene visible.
            for (i = 0; i < screenHeight; i += 2) {
                gx.drawLine(0, i, screenWidth, i);
            }

            // Without a title font, the dialog shows only the dimmed scene.
            if ((font = SceneManager.titleFont) != null) {
                li1 = "" + Strings.get(0) + "";
                li2 = "" + Strings.get(1) + "";
                short w1 = font.stringWidth(li1);
                short w2 = font.stringWidth(li2);
                // The box is as wide as the wider string plus 16 and two lines tall. For widths
                // 100 and 80 on a 320-wide screen, pw = 116 and px = 102.
                pw = (w1 > w2 ? w1 : w2) + 16;
                ph = font.getHeight() << 1;
                px = (screenWidth - pw) / 2;
                // The first line sits one line height above the vertical centre and the second at
                // the centre; the box reaches 4 px beyond them above and below.
                py = screenHeight / 2 - font.getHeight();

                gx.setColor(0xC67000);
                gx.fillRect(px, py - 4, pw, ph + 8);
                gx.setColor(0xFF0000);
                gx.drawRect(px, py - 4, pw, ph + 8);
                // A second, larger rectangle makes the red border two pixels thick.
                gx.drawRect(px - 1, py - 5, pw + 2, ph + 10);

                font.drawText(gx, li1, (screenWidth - w1) / 2, py, viewport);
                font.drawText(gx, li2, (screenWidth - w2) / 2, screenHeight / 2, viewport);
            }
        }

        // Draws a white strip across the full width at MainMenu.barY, margin + 8 tall, with a
        // black 2 px top edge and string 7 plus an ellipsis centred in it.
        if (Application.debugOverlay) {
            if (ClipFlags.clipDirty) {
                g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
                ClipFlags.clipDirty = false;
            }

            Font tf = SceneManager.titleFont;
            if (tf != null) {
                String li = "" + Strings.get(7) + "" + "...";
                short qw = tf.stringWidth(li);
                sz = SceneManager.margin;
                py = MainMenu.barY;
                px = (screenWidth - qw) / 2;

                g.setColor(0xFFFFFF);
                g.fillRect(0, py - 4, screenWidth, sz + 8);
                g.setColor(0x0000);
                g.fillRect(0, py - 4, screenWidth, 2);

                SceneManager.titleFont.drawText(g, li, px, py + (sz - SceneManager.titleFont.getHeight()) / 2, viewport);
            }

            // Reflects whether this branch ran in the current frame, even when the missing title
            // font meant no text was drawn.
            Application.overlayDrawn = true;
        } else {
            Application.overlayDrawn = false;
        }

        frameCount++;
    }

    /**
     * Asynchronous. Does nothing before the first screen creates the canvas.
     */
    public static void requestRepaint() {
        if (canvas != null) canvas.repaint();
    }

    public static void flushRepaints() {
        if (canvas != null) canvas.repaintNow();
    }

    /**
     * True only for bits of key that are set now but were clear at the last processKeyQueue. With
     * prevKeyState 0 and keyState 0x10, isKeyJustPressed(0x10) is true; once the next call copies
     * 0x10 into prevKeyState, it is false while the key stays held.
     */
    public static boolean isKeyJustPressed(int key) {
        return ((keyState ^ prevKeyState) & keyState & key) != 0;
    }

    protected void handleKeyPress(int key) {
        if (key == -10) return;
        // Clears keyHandled before the dialog check, so it is cleared even when an open dialog
        // swallows the key.
        if (!Application.keyEnabled) return;
        Application.keyHandled = false;

        if (dialogOpen) return;

        // Cheat matching runs on the raw code, before letters are remapped. Pressing
        // '1','3','7','9' in a row sets cheatEnabled; any other key resets progress, so after
        // '1','3','1' the sequence starts again.
        if (cheatIndex >= cheatCode.length) cheatIndex = 0;
        if (key == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                System.out.println("CHEAT: ENABLED!");
                cheatEnabled = true;
            }
        } else {
            cheatIndex = 0;
        }

        // Letters become digit, '*' or '#' codes; 'f' becomes 52 ('4'), for example, so it reaches
        // the same bit as that digit below.
        switch (key) {
            case 'b':
                key = 56;
                break;
            case 'f':
                key = 52;
                break;
            case 'g':
                key = 53;
                break;
            case 'h':
                key = 54;
                break;
            case 'j':
                key = 35;
                break;
            case 'n':
                key = 57;
                break;
            case 'r':
                key = 49;
                break;
            case 'u':
                key = 42;
                break;
            case 'v':
                key = 55;
                break;
            case 'y':
                key = 51;
                break;
            case 't':
                key = 50;
                break;
            case 'm':
                key = 48;
                break;
        }

        // lastDigit is cleared on each press and set only for '0'-'9', which also set the shared
        // digit bit 0x20000. 'f' becomes 52, gives lastDigit 4, and sets 0x20000 and 0x2.
        lastDigit = -1;
        if (key >= 48 && key <= 57) {
            lastDigit = key - 48;
            keyState |= 0x20000;
        }
        if (key == -6) keyState |= 0x8000;
        if (key == -7) keyState |= 0x10000;

        try {
            // Codes -1, -2, -3, -4 and -5 set the same bits as digits 2, 8, 4, 6 and 5 in the next
            // switch.
            switch (key) {
                case -4:
                case 'h':
                    keyState |= 0x4;
                    break;
                case -3:
                case 'f':
                    keyState |= 0x2;
                    break;
                case -2:
                case 'b':
                    keyState |= 0x8;
                    break;
                case -1:
                case 't':
                    keyState |= 0x1;
                    break;
                case -5:
                case 'g':
                    keyState |= 0x10;
                    break;
                case 'r':
                    keyState |= 0x20;
                    break;
                case 'u':
                    keyState |= 0x4000;
                    break;
                case 'y':
                    keyState |= 0x40;
                    break;
                case 'm':
                    keyState |= 0x1000;
                    break;
                case 'n':
                    keyState |= 0x100;
                    break;
                case 'v':
                    keyState |= 0x80;
                    break;
                case 'j':
                    keyState |= 0x2000;
                    break;
            }

            // Each digit, '*' and '#' sets one bit; remapped letters also end up here.
            switch (key) {
                case 48:
                    keyState |= 0x1000;
                    break;
                case 49:
                    keyState |= 0x20;
                    break;
                case 50:
                    keyState |= 0x1;
                    break;
                case 51:
                    keyState |= 0x40;
                    break;
                case 52:
                    keyState |= 0x2;
                    break;
                case 53:
                    keyState |= 0x10;
                    break;
                case 54:
                    keyState |= 0x4;
                    break;
                case 55:
                    keyState |= 0x80;
                    break;
                case 56:
                    keyState |= 0x8;
                    break;
                case 57:
                    keyState |= 0x100;
                    break;
                case 35:
                    keyState |= 0x2000;
                    break;
                case 42:
                    keyState |= 0x4000;
                    break;
            }
        } catch (Exception _ex) { }
    }

    /**
     * Clears the bits that handleKeyPress sets. While a dialog is open, a release of raw code 53
     * closes it and returns without changing keyState.
     */
    protected void handleKeyRelease(int key) {
        if (!Application.keyEnabled) return;
        if (dialogOpen && isConfirmKey(key)) {
            closeDialog();
            return;
        }

        if (key == -6) keyState &= 0xFFFF7FFF;
        if (key == -7) keyState &= 0xFFFEFFFF;

        switch (key) {
            case 'b':
                key = 56;
                break;
            case 'f':
                key = 52;
                break;
            case 'g':
                key = 53;
                break;
            case 'h':
                key = 54;
                break;
            case 'j':
                key = 35;
                break;
            case 'n':
                key = 57;
                break;
            case 'r':
                key = 49;
                break;
            case 't':
                key = 50;
                break;
            case 'u':
                key = 42;
                break;
            case 'v':
                key = 55;
                break;
            case 'y':
                key = 51;
                break;
            case 'm':
                key = 48;
                break;
        }

        // Any digit release clears the shared digit bit, even if another digit is still held;
        // lastDigit is left as it was.
        if (key >= 48 && key <= 57) keyState &= ~0x20000;

        try {
            switch (key) {
                case -5:
                case 'g':
                    keyState &= ~0x10;
                    break;
                case -4:
                case 'h':
                    keyState &= ~0x4;
                    break;
                case -3:
                case 'f':
                    keyState &= ~0x2;
                    break;
                case -2:
                case 'b':
                    keyState &= ~0x8;
                    break;
                case -1:
                case 't':
                    keyState &= ~0x1;
                    break;
                case 'r':
                    keyState &= ~0x20;
                    break;
                case 'u':
                    keyState &= ~0x4000;
                    break;
                case 'y':
                    keyState &= ~0x40;
                    break;
                case 'm':
                    keyState &= ~0x1000;
                    break;
                case 'n':
                    keyState &= (~0x100);
                    break;
                case 'v':
                    keyState &= (~0x80);
                    break;
                case 'j':
                    keyState &= (~0x2000);
                    break;
            }

            switch (key) {
                case 48:
                    keyState &= (~0x1000);
                    break;
                case 49:
                    keyState &= (~0x20);
                    break;
                case 50:
                    keyState &= (~0x1);
                    break;
                case 51:
                    keyState &= (~0x40);
                    break;
                case 52:
                    keyState &= (~0x2);
                    break;
                case 53:
                    keyState &= (~0x10);
                    break;
                case 54:
                    keyState &= (~0x4);
                    break;
                case 55:
                    keyState &= (~0x80);
                    break;
                case 56:
                    keyState &= (~0x8);
                    break;
                case 57:
                    keyState &= (~0x100);
                    break;
                case 35:
                    keyState &= (~0x2000);
                    break;
                case 42:
                    keyState &= (~0x4000);
                    break;
            }
        } catch (Exception _ex) { }
    }

    /**
     * Decrements pauseDepth, and Application.currentScreen.onPause runs only at zero or below.
     * Held keys are cleared so none stay set after the canvas is shown again.
     */
    protected final void pause() {
        pauseDepth--;
        if (Application.currentScreen != null && pauseDepth <= 0) {
            Application.currentScreen.onPause();
        }
        resetKeyState();
    }

    /**
     * Restarts sound track 0 if a dialog is open, and clears key state as pause does.
     */
    protected final void resume() {
        if (dialogOpen) Sound.playTrack(0);
        pauseDepth++;
        resetKeyState();
    }

    public static void resetKeyState() {
        lastDigit = -1;
        prevKeyState = 0;
        keyState = 0;
    }

    /**
     * While the dialog is open, renderFrame draws it and every key event except the confirm
     * release is ignored.
     */
    public static void openDialog() {
        dialogOpen = true;
    }

    private static void closeDialog() {
        dialogOpen = false;
        Application.currentScreen.onDialogClosed();
    }

    /**
     * 53 is the character code of '5'.
     */
    private static boolean isConfirmKey(int key) {
        return key == 53;
    }

    /**
     * Gives GameCanvas package access; it writes the next free slot and then increments the count.
     */
    static int getQueueSize() {
        return queueSize;
    }

    static int[] getKeyQueue() {
        return keyQueue;
    }

    static int[] getKeyActionQueue() {
        return keyActionQueue;
    }

    static int incrementQueueSize() {
        return ++queueSize;
    }

    /**
     * Key state is reset on every call except when both the old and the new screen are null.
     */
    public static void setScreen(GameScreen newScreen) {
        boolean releasePrev = false;
        if (newScreen != null) releasePrev = true;
        if (currentScreen != null) releasePrev = true;
        if (releasePrev) resetKeyState();
        currentScreen = newScreen;
    }

    /**
     * Copying into prevKeyState comes first, so isKeyJustPressed sees only the changes made by
     * this batch. Events are handled in the order they arrived. While a dialog is open, presses
     * are skipped and a release of 53 closes it; later events in the same batch then go to the
     * screen.
     */
    public static void processKeyQueue() {
        prevKeyState = keyState;

        for (int i = 0; i < queueSize; i++) {
            if (dialogOpen) {
                if (keyActionQueue[i] == 2 && isConfirmKey(keyQueue[i])) closeDialog();
            } else {
                switch (keyActionQueue[i]) {
                    case 1:
                        // currentScreen must be non-null whenever the dialog is closed and events
                        // are queued.
                        currentScreen.handleKeyPress(keyQueue[i]);
                        break;
                    case 2:
                        currentScreen.handleKeyRelease(keyQueue[i]);
                        break;
                }
            }
        }

        // Resetting the count discards every handled event; the slots are overwritten later, not
        // zeroed.
        queueSize = 0;
    }

    /**
     * Maps a key code through the canvas's MIDP game-action table. Any exception, such as no
     * canvas yet or a code the device rejects, yields 0.
     */
    public static int toGameAction(int key) {
        int ret;
        try {
            ret = canvas.getGameAction(key);
        } catch (Exception e) {
            ret = 0;
        }
        return ret;
    }
}
