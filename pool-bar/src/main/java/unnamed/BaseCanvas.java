/*
 * Keeps the input and drawing state shared by the game's screens. The first instance built creates
 * the one GameCanvas, and a static current instance receives input. Producers append events to the
 * parallel eventTypes/eventArgs arrays through nextEventIndex. Once per frame, processEvents
 * drains them into the current instance's keyPressed/keyReleased and the pointer fields, setting
 * keyState bits that callers compare with prevKeyState. render paints the current instance inside
 * a viewport stack, then draws a dimmed resume hint while suspended and a loading bar while
 * Cache.loading is set. setCurrent, pause and resume all clear the input state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shared base for canvases. It owns the single GameCanvas, the queued input events, the key bit
 * mask and viewport clipping.
 */
public abstract class BaseCanvas {
    /**
     * processEvents calls into this without a null check, so it must be set before any queued
     * event is drained.
     */
    public static BaseCanvas instance;

    /**
     * The clip rectangle passed to text drawing; pushViewport stores the caller's Rect itself
     * here, and popViewport puts the earlier one back.
     */
    public static Rect viewport = new Rect(0, 0, 240, 320);
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    /**
     * A touch at or below this line, the bottom 24 px, does not set the tap bit.
     */
    private static int softkeyThreshold = 320 - 24;

    private static int MAX_EVENTS = 5;
    /**
     * Holds at most 5 saved viewports.
     */
    private static Rect[] viewportStack = new Rect[5];
    /**
     * Callers must not nest more than five pushes without pops, since pushViewport writes at this
     * index with no bound check.
     */
    private static int viewportStackSize = 0;

    /**
     * 16.16 fixed point, where 65536 is a scale of 1.0.
     */
    private static int scaleX = 65536;
    public static int scaleY = 65536;

    /**
     * pause lowers this by one and resume raises it by one.
     */
    public static int pauseDepth = 0;
    /**
     * Until this is true, render draws nothing and keyPressed/keyReleased set or clear no key
     * bits.
     */
    public boolean started = false;

    private static int frameCount = 0;
    /**
     * Bits: 0 up, 1 left, 2 right, 3 down, 4 fire or 5, 5/6/7/8 keys 1/3/7/9, 11 screen tap, 12
     * key 0, 13 #, 14 *, 15 key code -6, 16 codes -7/-11, 17 any digit.
     */
    public static int keyState = 0;
    public static int prevKeyState = 0;
    /**
     * Holds 0 to 9 for the digit key just pressed, and -1 after any other key press or a reset.
     */
    public static int digitKey = -1;

    private static int eventCount = 0;
    /**
     * Events are queued here and consumed by processEvents, which resets the count to zero.
     */
    private static int[] eventArgs = new int[10];
    /**
     * Type codes: 1 key press, 2 key release, 3 pointer press, 4 pointer release, 5 drag. Pointer
     * events pack x in the high 16 bits of the arg and y in the low 16.
     */
    private static int[] eventTypes = new int[10];

    private static GameCanvas canvas = null;

    /**
     * Turned on by pressing # 1 3 7 9 in order, and turned off by the next # press.
     */
    public static boolean cheatActive = false;
    private static String cheatBuffer = "";

    /**
     * keyPressed sets this false and keyReleased sets it true.
     */
    public static boolean keyHeld = false;

    /**
     * pointerX/pointerY keep the last press position for the tap test, while
     * lastPointerX/lastPointerY follow every press, drag and release.
     */
    public static int pointerX;
    public static int pointerY;
    public static int lastPointerX;
    public static int lastPointerY;

    public static boolean suspended = false;

    public static void pushViewport(Rect viewport) {
        viewportStack[viewportStackSize++] = BaseCanvas.viewport;
        BaseCanvas.viewport = viewport;
    }

    public static void popViewport() {
        // Popping an empty stack leaves the viewport unchanged.
        if (viewportStackSize > 0) {
            viewport = viewportStack[viewportStackSize - 1];
            // The slot is nulled so the stack keeps no reference to the restored Rect.
            viewportStack[--viewportStackSize] = null;
        }
    }

    public static void processEvents() {
        // Taken before this frame's events, so callers can compare it with the new keyState to
        // find edges.
        prevKeyState = keyState;
        for (int i = 0; i < eventCount; i++) {
            // While suspended, every event is dropped except a key release. That release ends the
            // suspension and restores audio, but it is not forwarded to keyReleased.
            if (suspended) {
                // 松开键时解除暂停状态
                if (eventTypes[i] == 2) {
                    suspended = false;
                    Cache.instance.restoreAudio();
                }
            } else {
                switch (eventTypes[i]) {
                    case 1:
                        // 按下键
                        instance.keyPressed(eventArgs[i]);
                        break;
                    case 2:
                        // 松开键
                        instance.keyReleased(eventArgs[i]);
                        break;
                    case 3:
                        // 点击屏幕(按下)
                        int x = eventArgs[i] >> 16;
                        int y = eventArgs[i] & 0xFFFF;
                        pointerX = x;
                        lastPointerX = x;
                        pointerY = y;
                        lastPointerY = y;
                        // With the default threshold of 296, a press at y 300 still moves the
                        // pointer but sets no tap bit.
                        if (y < softkeyThreshold) {
                            keyState |= 1 << 11;
                        }
                        break;
                    case 4:
                        // 点击屏幕(松开)
                        BaseCanvas current = instance;
                        x = eventArgs[i] >> 16;
                        y = eventArgs[i] & 0xFFFF;
                        // A release within 3 px of the press, after a tap that set bit 11, counts
                        // as pressing 5.
                        if ((pointerX - x < 0 ? -(pointerX - x) : pointerX - x) < 3
                                && (pointerY - y < 0 ? -(pointerY - y) : pointerY - y) < 3
                                && (keyState & 1 << 11) != 0) {
                            // For example, a press at (100, 100) and a release at (102, 101)
                            // differ by 2 and 1, so this counts as 5. A release at (103, 100)
                            // differs by 3 and does not.
                            current.keyPressed(Canvas.KEY_NUM5);
                        }
                        // Bit 11 is cleared on every release, whether or not it counted as a tap.
                        keyState &= ~(1 << 11);
                        lastPointerX = x;
                        lastPointerY = y;
                        break;
                    case 5:
                        // 拖动
                        x = eventArgs[i] >> 16;
                        y = eventArgs[i] & 0xFFFF;
                        lastPointerX = x;
                        lastPointerY = y;
                }
            }
        }
        // All queued events are consumed in one call, including those dropped while suspended.
        eventCount = 0;
    }

    /**
     * Input state is cleared whenever the old or new canvas is non-null.
     */
    public static void setCurrent(BaseCanvas instance) {
        if (instance != null) {
            resetInput();
        }

        if (BaseCanvas.instance != null) {
            resetInput();
        }
        BaseCanvas.instance = instance;
    }

    public static void repaintCanvas() {
        if (canvas != null) {
            // This only requests a repaint, while flushRepaint also calls serviceRepaints, which
            // blocks until the pending paint has run.
            canvas.repaint();
        }
    }

    public static void flushRepaint() {
        if (canvas != null) {
            Canvas display = canvas;
            display.repaint();
            display.serviceRepaints();
        }
    }

    /**
     * Returns 0 when there is no canvas or the lookup throws.
     */
    public static int gameActionOf(int keyCode) {
        try {
            // With no canvas the call throws NullPointerException, which is caught, so the result
            // is 0, the same as a key with no game action.
            return canvas.getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Only the first instance creates the GameCanvas and makes it current; later instances share
     * it.
     */
    public BaseCanvas() {
        if (canvas == null) {
            canvas = new GameCanvas();
            // The new canvas is shown right away.
            Cache.display.setCurrent(canvas);
        }
    }

    public abstract void paint(Graphics graphics);

    /**
     * Polls every 50 ms until setBackgroundImage or other code sets started.
     */
    public final void waitUntilStarted() {
        while (!started) {
            try {
                // Interruptions are swallowed, so the only way out of the loop is started becoming
                // true.
                Thread.sleep(50);
            } catch (Exception ignored) {
            }
        }
    }

    // 16.16 定点数缩放比例
    public static void computeScale(int width, int height) {
        // The scale is screen size over the given size in 16.16. Screen width 240 with width 480
        // gives (240 << 32) / (480 << 16) = 32768, that is 0.5. A width or height of 0 throws
        // ArithmeticException.
        scaleX = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16)
                / (width < 0 ? -(-width << 16) : width << 16));
        scaleY = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16)
                / (height < 0 ? -(-height << 16) : height << 16));
    }

    /**
     * Multiplies by scaleX and returns an integer rounded toward zero.
     */
    public static int scaleXCoord(int x) {
        // Both factors are in 16.16, so the product is shifted back by 16. With scaleX 32768 and x
        // 100, 6553600 * 32768 >> 16 = 3276800, and the final shift gives 50.
        int scaled = ((scaleX ^ (x < 0 ? -(-x << 16) : x << 16)) & 0x8000000) != 0
                ? -(int) ((long) -scaleX * (x < 0 ? -(-x << 16) : x << 16) >> 16)
                : (int) ((long) scaleX * (x < 0 ? -(-x << 16) : x << 16) >> 16);
        if (scaled < 0) {
            // Shifting the magnitude rounds negatives toward zero, so -3.5 becomes -3 rather than
            // the -4 a plain arithmetic shift gives.
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    public static int scaleYCoord(int y) {
        // The same steps as scaleXCoord, using scaleY.
        int scaled = ((scaleY ^ (y < 0 ? -(-y << 16) : y << 16)) & 0x8000000) != 0
                ? -(int) ((long) -scaleY * (y < 0 ? -(-y << 16) : y << 16) >> 16)
                : (int) ((long) scaleY * (y < 0 ? -(-y << 16) : y << 16) >> 16);
        if (scaled < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    /*
     * 画面渲染
     */
    public final void render(Graphics graphics) {
        if (!this.started) {
            // Returning here also skips the frameCount increment, so frames before start are not
            // counted.
            return;
        }
        // Viewports left over from the last frame are unwound so painting starts from the full
        // screen.
        while (viewportStackSize > 0) {
            popViewport();
        }
        try {
            // An exception from paint is printed and swallowed, so the overlays below still draw
            // and the frame loop keeps going.
            paint(graphics);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (suspended) {
            if (SpriteSheet.clipDirty) {
                // A clip left by sprite drawing is widened to twice the screen size so the overlay
                // is not cut off.
                graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                SpriteSheet.clipDirty = false;
            }
            graphics.setColor(0);
            // Every other row is drawn black to dim the frame under the resume hint.
            for (int i = 0; i < screenHeight; i += 2) {
                graphics.drawLine(0, i, screenWidth, i);
            }
            if (SceneCanvas.hintFont != null) {
                String resumeText = "任意键继续";
                int textWidth = SceneCanvas.hintFont.measureWidth(resumeText);
                // The box is 16 px wider than the text, with 4 px above and below it. For text 80
                // px wide on a 240 px screen, w is 96 and x is 72.
                int w = textWidth + 16;
                int h = SceneCanvas.hintFont.getLineHeight();
                int x = (screenWidth - w) / 2;
                int y = (screenHeight - h) / 2;
                graphics.setColor(0xC67000);
                graphics.fillRect(x, y - 4, w, h + 8);
                graphics.setColor(0xff0000);
                graphics.drawRect(x, y - 4, w, h + 8);
                // The second rectangle, one pixel further out, makes the red border two pixels
                // thick.
                graphics.drawRect(x - 1, y - 5, w + 2, h + 10);
                SceneCanvas.hintFont.drawText(graphics, resumeText, (screenWidth - textWidth) / 2, y, viewport);
            }
        }

        if (Cache.loading) {
            if (SpriteSheet.clipDirty) {
                graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                SpriteSheet.clipDirty = false;
            }
            if (SceneCanvas.hintFont != null) {
                String loadingText = "加载中...";
                int w = SceneCanvas.hintFont.measureWidth(loadingText);
                int h = SceneCanvas.hintFont.getLineHeight() + 2;
                int x = (screenWidth - w) / 2;
                // The strip sits at the bottom of the screen, with a 2 px black line along its top
                // edge.
                int y = screenHeight - h;
                graphics.setColor(0xffffff);
                graphics.fillRect(0, y - 4, screenWidth, h + 8);
                graphics.setColor(0);
                graphics.fillRect(0, y - 4, screenWidth, 2);
                SceneCanvas.hintFont.drawTextAt(graphics, loadingText, x, y, 0, viewport);
            }
            // Cache.showing is true only on frames that drew the loading bar.
            Cache.showing = true;
        } else {
            Cache.showing = false;
        }
        // Counts only frames drawn after start.
        frameCount++;
    }

    protected void keyPressed(int keyCode) {
        keyHeld = false;

        // Key code -10 is ignored before any other handling.
        if (keyCode == -10) {
            return;
        }
        // Any key other than a digit, # or * maps to 'a', which never matches the sequence and so
        // restarts it.
        int mappedKey = 'a';
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                mappedKey = '0';
                break;
            case Canvas.KEY_NUM1:
                mappedKey = '1';
                break;
            case Canvas.KEY_NUM2:
                mappedKey = '2';
                break;
            case Canvas.KEY_NUM3:
                mappedKey = '3';
                break;
            case Canvas.KEY_NUM4:
                mappedKey = '4';
                break;
            case Canvas.KEY_NUM5:
                mappedKey = '5';
                break;
            case Canvas.KEY_NUM6:
                mappedKey = '6';
                break;
            case Canvas.KEY_NUM7:
                mappedKey = '7';
                break;
            case Canvas.KEY_NUM8:
                mappedKey = '8';
                break;
            case Canvas.KEY_NUM9:
                mappedKey = '9';
                break;
            case Canvas.KEY_POUND:
                mappedKey = '#';
                break;
            case Canvas.KEY_STAR:
                mappedKey = '*';
        }
        if (!cheatActive) {
            String cheatSequence = "#1379";
            // Each key must match the next character in the sequence; a wrong key clears the
            // buffer.
            if (mappedKey != cheatSequence.charAt(cheatBuffer.length())) {
                cheatBuffer = "";
            } else {
                cheatBuffer = cheatBuffer + (char) mappedKey;
                if (cheatBuffer.equals(cheatSequence)) {
                    cheatBuffer = "";
                    cheatActive = true;
                }
            }
        } else if (mappedKey == '#') {
            // The # that turns the mode off does not also start a new sequence.
            cheatActive = false;
        }

        // The sequence is tracked even before start, but no key bits are set until then.
        if (!this.started) {
            return;
        }
        // Reset on each key press after start.
        Cache.handled = false;

        digitKey = -1;
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // MIDP digit key codes are consecutive, so subtracting KEY_NUM0 gives 0 for key 0
            // through 9 for key 9.
            digitKey = keyCode - Canvas.KEY_NUM0;
            keyState |= 1 << 17;
        }
        if (keyCode == -6) {
            keyState |= 1 << 15;
        }
        if (keyCode == -7 || keyCode == -11) {
            keyState |= 1 << 16;
        }

        try {
            int action = gameActionOf(keyCode);
            // Both the game action and the raw key code are applied. Keys 2, 4, 6 and 8 therefore
            // set the same bits as up, left, right and down, and key 5 the same bit as fire.
            switch (action) {
                case Canvas.UP:
                    keyState |= 1;
                    break;
                case Canvas.LEFT:
                    keyState |= 2;
                    break;
                case Canvas.RIGHT:
                    keyState |= 4;
                    break;
                case Canvas.DOWN:
                    keyState |= 8;
                    break;
                case Canvas.FIRE:
                    // Soft keys that report FIRE do not set the fire bit; they keep their own bits
                    // 15 and 16.
                    if (keyCode != -6
                            && keyCode != -7
                            && keyCode != -11) {
                        keyState |= 1 << 4;
                        break;
                    }
            }
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                    keyState |= 1 << 12;
                    break;
                case Canvas.KEY_NUM1:
                    keyState |= 1 << 5;
                    break;
                case Canvas.KEY_NUM2:
                    keyState |= 1;
                    break;
                case Canvas.KEY_NUM3:
                    keyState |= 1 << 6;
                    break;
                case Canvas.KEY_NUM4:
                    keyState |= 2;
                    break;
                case Canvas.KEY_NUM5:
                    keyState |= 1 << 4;
                    break;
                case Canvas.KEY_NUM6:
                    keyState |= 4;
                    break;
                case Canvas.KEY_NUM7:
                    keyState |= 1 << 7;
                    break;
                case Canvas.KEY_NUM8:
                    keyState |= 8;
                    break;
                case Canvas.KEY_NUM9:
                    keyState |= 1 << 8;
                    break;
                case Canvas.KEY_POUND:
                    keyState |= 1 << 13;
                    break;
                case Canvas.KEY_STAR:
                    keyState |= 1 << 14;
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    protected void keyReleased(int keyCode) {
        // Release clears the same bits that keyPressed set, both by game action and by key code.
        keyHeld = true;
        if (!this.started) {
            return;
        }
        if (keyCode == -6) {
            // Bits 9 and 10 are cleared here as well, though keyPressed never sets them.
            keyState &= ~(1 << 15 | 1 << 9);
        }
        if (keyCode == -7 || keyCode == -11) {
            keyState &= ~(1 << 16 | 1 << 10);
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            keyState &= ~(1 << 17);
        }
        try {
            int action = gameActionOf(keyCode);
            switch (action) {
                case Canvas.UP:
                    keyState &= ~1;
                    break;
                case Canvas.LEFT:
                    keyState &= ~2;
                    break;
                case Canvas.RIGHT:
                    keyState &= ~4;
                    break;
                case Canvas.DOWN:
                    keyState &= ~8;
                    break;
                case Canvas.FIRE:
                    keyState &= ~(1 << 4);
                    break;
            }
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                    keyState &= ~(1 << 12);
                    break;
                case Canvas.KEY_NUM1:
                    keyState &= ~(1 << 5);
                    break;
                case Canvas.KEY_NUM2:
                    keyState &= ~1;
                    break;
                case Canvas.KEY_NUM3:
                    keyState &= ~(1 << 6);
                    break;
                case Canvas.KEY_NUM4:
                    keyState &= ~2;
                    break;
                case Canvas.KEY_NUM5:
                    keyState &= ~(1 << 4);
                    break;
                case Canvas.KEY_NUM6:
                    keyState &= ~4;
                    break;
                case Canvas.KEY_NUM7:
                    keyState &= ~(1 << 7);
                    break;
                case Canvas.KEY_NUM8:
                    keyState &= ~8;
                    break;
                case Canvas.KEY_NUM9:
                    keyState &= ~(1 << 8);
                    break;
                case Canvas.KEY_POUND:
                    keyState &= ~(1 << 13);
                    break;
                case Canvas.KEY_STAR:
                    keyState &= ~(1 << 14);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    protected static void pause() {
        // Pausing also clears queued events and held keys, so nothing replays on return.
        pauseDepth--;

        // Audio is paused only when a Cache instance exists.
        if (Cache.instance != null) {
            Cache.instance.pauseAudio();
        }
        resetInput();
    }

    protected static void resume() {
        if (suspended) {
            // Sound 0 is stopped only when already suspended. suspended itself stays set until a
            // key release reaches processEvents.
            Sound.stop(0);
        }
        pauseDepth++;
        resetInput();
    }

    /**
     * Drops queued events and every held key bit.
     */
    public static void resetInput() {
        eventCount = 0;
        keyState = 0;
        digitKey = -1;
        // Clearing prevKeyState too means no key edge shows on the next frame.
        prevKeyState = 0;
    }

    public static void suspend() {
        // While set, render draws the resume overlay and processEvents drops input until a key
        // release.
        suspended = true;
    }

    public static int getEventCount() {
        return eventCount;
    }

    static int[] getEventArgs() {
        // The live array is returned, so callers write queued event args straight into it.
        return eventArgs;
    }

    public static int[] getEventTypes() {
        return eventTypes;
    }

    /**
     * Returns the count after incrementing.
     */
    static int nextEventIndex() {
        // The slot to fill is the returned value minus one. The arrays hold 10 entries, so at most
        // 10 events can be stored between processEvents calls.
        return ++eventCount;
    }

    /** The piece-1 name of scaleXCoord. */
    public static int scaleX(int x) {
        return scaleXCoord(x);
    }

    /** The piece-1 name of scaleYCoord. */
    public static int scaleY(int y) {
        return scaleYCoord(y);
    }
}
