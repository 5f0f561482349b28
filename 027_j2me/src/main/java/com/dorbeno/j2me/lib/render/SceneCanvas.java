/*
 * Base for the game's full-screen canvases, keeping screen size, a clip stack, key bitmasks and
 * overlay state in static fields shared by every instance. paint unwinds the clip stack and then
 * either calls the subclass render or, while the overlay is up, draws a dimmed snapshot made by
 * rendering offscreen, with two messages in a box; a suspend notice can be drawn over either.
 * keyPressed and keyReleased maintain a live key bitmask. Each frame's input handling must call
 * beginKeySnapshot, then isKeyDown or isKeyTapped, then endKeySnapshot, which also resumes the
 * game once the overlay is dismissed.
 */
package com.dorbeno.j2me.lib.render;

import com.nokia.mid.ui.FullCanvas;
import com.dorbeno.j2me.lib.device.DeviceControl;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.ui.text.Fonts;
import com.dorbeno.j2me.lib.util.Rect;
import com.dorbeno.j2me.lib.util.TextStore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneCanvas extends FullCanvas {
    /**
     * Current clip, narrowed by pushClip and restored by popClip; paint passes it to text drawing.
     */
    public static Rect clipRect = new Rect(0, 0, 176, 220);
    public static int screenWidth = 176;
    public static int screenHeight = 220;
    private static int clipStackCapacity = 5;
    /**
     * Preallocated Rects that pushClip overwrites in place, so nesting must stay within five
     * levels.
     */
    private static Rect[] clipStack = new Rect[5];
    private static int clipStackDepth = 0;
    public static boolean overlayVisible = false;
    private static boolean keySnapshotActive = false;
    private static boolean pendingOverlayClose = false;
    /**
     * 16.16 fixed-point factors where 65536 means 1.0, set by updateScale and read by toScreenX
     * and toScreenY.
     */
    private static int scaleX = 65536;
    public static int scaleY = 65536;
    public static int visibilityCount = 0;
    private static int frameCount = 0;
    /**
     * keyState holds the live held keys and keyPressedBits the keys released before a snapshot saw
     * them; snapshotKeyState and keyMask freeze those two at beginKeySnapshot, and prevKeyState
     * keeps the previous snapshot for tap tests.
     */
    private static int keyState = 0;
    private static int keyPressedBits = 0;
    private static int prevKeyState = 0;
    private static int keyMask = 0;
    private static int snapshotKeyState = 0;
    public static boolean cheatEnabled = false;
    private int[] cheatSequence = new int[]{'1', '3', '7', '9'};
    private static int cheatIndex = 0;
    private static SceneCanvas currentCanvas = null;
    private static long lastPaintTime;
    /**
     * Set while createFrameBuffer renders offscreen, so a paint arriving then returns without
     * drawing.
     */
    private static boolean renderingOffscreen = false;
    /**
     * Dimmed frame shown behind the overlay box, built on the first overlay paint and dropped when
     * normal rendering resumes.
     */
    private static Image cachedFrame;

    public abstract void render(Graphics g);

    public void update() {}

    public SceneCanvas() {
        setFullScreenMode(true);
        for (int i = 0; i < clipStack.length; i++) {
            clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
        }
        screenWidth = 176;
        screenHeight = 220;
    }

    // 16.16 fixed-point scale of the screen against a 240x320 reference; the arguments are not used
    public static void updateScale(int width, int height) {
        // The width in 16.16 is shifted to 32 fractional bits and divided by 240 in 16.16, so 176
        // gives 176 * 65536 / 240 = 48059, about 0.733; height 220 over 320 gives 45056.
        scaleX = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / 15728640L);
        scaleY = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16) / 20971520L);
    }

    public static int toScreenX(int x) {
        // The coordinate goes to 16.16, is multiplied by scaleX and truncated toward zero: scaleX
        // 48059 and x = 100 give 6553600 * 48059 >> 16 = 4805900, whose integer part is 73.
        int fx = x < 0 ? -(-x << 16) : x << 16;
        int scaled = ((scaleX ^ fx) & 0x8000000) != 0
                ? -(int) ((long) -scaleX * fx >> 16)
                : (int) ((long) scaleX * fx >> 16);
        if (scaled < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    public static int toScreenY(int y) {
        int fy = y < 0 ? -(-y << 16) : y << 16;
        int scaled = ((scaleY ^ fy) & 0x8000000) != 0
                ? -(int) ((long) -scaleY * fy >> 16)
                : (int) ((long) scaleY * fy >> 16);
        if (scaled < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    public static void pushClip(Rect newClip) {
        // Saves the current clip, then narrows clipRect to its intersection with newClip: current
        // 0,0,176,220 and new 10,20,300,50 give width min(310, 176) - 10 = 166 and height min(70,
        // 220) - 20 = 50; disjoint rectangles yield zero or negative sizes.
        clipStack[clipStackDepth].x = clipRect.x;
        clipStack[clipStackDepth].y = clipRect.y;
        clipStack[clipStackDepth].width = clipRect.width;
        clipStack[clipStackDepth].height = clipRect.height;

        int newRight = newClip.x + newClip.width;
        int newBottom = newClip.y + newClip.height;
        int oldRight = clipRect.x + clipRect.width;
        int oldBottom = clipRect.y + clipRect.height;

        clipRect.x = newClip.x > clipRect.x ? newClip.x : clipRect.x;
        clipRect.y = newClip.y > clipRect.y ? newClip.y : clipRect.y;

        clipRect.width = (short) ((newRight < oldRight ? newRight : oldRight) - clipRect.x);
        clipRect.height = (short) ((newBottom < oldBottom ? newBottom : oldBottom) - clipRect.y);

        clipStackDepth++;
    }

    public static void popClip() {
        // Pops on an empty stack leave clipRect unchanged.
        if (clipStackDepth > 0) {
            clipStackDepth--;
            clipRect.x = clipStack[clipStackDepth].x;
            clipRect.y = clipStack[clipStackDepth].y;
            clipRect.width = clipStack[clipStackDepth].width;
            clipRect.height = clipStack[clipStackDepth].height;
        }
    }

    public static void setCurrentCanvas(SceneCanvas canvas) {
        currentCanvas = canvas;
        Application.display.setCurrent(canvas);
    }

    public static void repaintCurrent() {
        if (currentCanvas != null) {
            // serviceRepaints blocks until the queued paint has run, so the frame is drawn before
            // this returns.
            currentCanvas.repaint();
            currentCanvas.serviceRepaints();
        }
    }

    public void paint(Graphics g) {
        // Stamped first so the check at the end measures how long this paint took.
        lastPaintTime = System.currentTimeMillis();
        // createFrameBuffer calls render on an offscreen image; a real paint arriving meanwhile
        // must not render too.
        if (renderingOffscreen) {
            return;
        }
        //Pop clip stack
        while (clipStackDepth > 0) {
            popClip();
        }
        if (overlayVisible) {
            Graphics g0 = g;
            // The frame is rendered and dimmed once per overlay; if that fails, a hatched fill
            // stands in and the next paint retries.
            if (cachedFrame == null) {
                Image buf = createFrameBuffer();
                if (buf != null) {
                    cachedFrame = ImageEffects.toGrayscale(buf, 0, 0, screenWidth, screenHeight);
                }
            }
            if (cachedFrame != null) {
                if (RenderState.clipDirty) {
                    // The clip is widened to twice the screen size only after something narrowed
                    // it.
                    g0.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    RenderState.clipDirty = false;
                }
                g0.drawImage(cachedFrame, 0, 0, 20);
            } else {
                ImageEffects.fillHatched(g0, 0, 0, 0, screenWidth, screenHeight);
            }
            Graphics og = g;
            if (RenderState.clipDirty) {
                og.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                RenderState.clipDirty = false;
            }
            if (Fonts.mainFont != null) {
                String text1 = "" + TextStore.get(9) + "";
                short w1 = Fonts.mainFont.stringWidth(text1);
                String text2 = "" + TextStore.get(10) + "";
                short w2 = Fonts.mainFont.stringWidth(text2);
                // The box fits the wider message plus 16 pixels, capped at the screen width, and
                // two text lines plus 4 pixels above and below: widths 80 and 100 give a 116-pixel
                // box at x (176 - 116) / 2 = 30.
                int boxWidth = (w1 > w2 ? w1 : w2) + 16;
                boxWidth = boxWidth < screenWidth ? boxWidth : screenWidth;
                int boxHeight = (Fonts.mainFont.getHeight()) << 1;
                int startX = (screenWidth - boxWidth) / 2;
                int startY = (screenHeight / 2) - Fonts.mainFont.getHeight();
                og.setColor(0xC67000);
                og.fillRect(startX, startY - 4, boxWidth, boxHeight + 8);
                og.setColor(0xFF0000);
                og.drawRect(startX, startY - 4, boxWidth - 2, boxHeight + 8);
                og.drawRect(startX - 1, startY - 5, boxWidth, boxHeight + 10);
                Fonts.mainFont.drawString(og, "" + TextStore.get(9) + "", (screenWidth - w1) / 2, startY, clipRect);
                Fonts.mainFont.drawString(og, "" + TextStore.get(10) + "", (screenWidth - w2) / 2, screenHeight / 2, clipRect);
            }
        } else {
            if (!Application.suspended) {
                // Leaving the overlay discards the dimmed frame so the next overlay captures a
                // fresh one.
                if (cachedFrame != null) {
                    cachedFrame = null;
                }
                try {
                    // Exceptions from a subclass render are printed and swallowed, so the suspend
                    // notice and frame count still happen.
                    render(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (Application.suspended) {
            Graphics og = g;
            if (RenderState.clipDirty) {
                og.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                RenderState.clipDirty = false;
            }
            if (Fonts.mainFont != null) {
                String text = "" + TextStore.get(8) + "";
                // The notice is measured and drawn with the secondary font, centered in a black
                // bottom bar with a white two-pixel line on top.
                short w = Fonts.secondaryFont.stringWidth(text);
                int barHeight = Fonts.secondaryFont.getHeight() + 2;
                int startX = (screenWidth - w) / 2;
                int startY = screenHeight - barHeight;
                og.setColor(0);
                og.fillRect(0, startY - 4, screenWidth, barHeight + 8);
                og.setColor(0xFFFFFF);
                og.fillRect(0, startY - 4, screenWidth, 2);
                Fonts.secondaryFont.drawString(og, text, startX, startY + (barHeight - Fonts.secondaryFont.getHeight()) / 2, clipRect);
            }
            Application.suspendNoticeShown = true;
        } else {
            Application.suspendNoticeShown = false;
        }
        frameCount++;
        // A paint that took over a second is followed by a 30 ms sleep.
        if (System.currentTimeMillis() - lastPaintTime > 1000L) {
            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }
        }
    }

    protected void hideNotify() {
        try {
            Thread.sleep(200L);
        } catch (Exception e) {
        }
        // Each hide balances a showNotify increment; the game pauses once the count reaches zero
        // or below, and keys are cleared so none stays held while hidden.
        visibilityCount--;
        if (Application.game != null && visibilityCount <= 0) {
            Application.game.pause();
        }
        resetKeys();
        super.hideNotify();
    }

    protected void showNotify() {
        if (overlayVisible) {
            DeviceControl.apply(0);
        }
        visibilityCount++;
        resetKeys();
        super.showNotify();
    }

    public static void beginKeySnapshot() {
        // Freezes the live keys and the keys pressed and released since the last snapshot; the
        // query methods read only these frozen values until endKeySnapshot.
        snapshotKeyState = keyState;
        keyMask = keyPressedBits;
        keySnapshotActive = true;
    }

    public static void endKeySnapshot() {
        keySnapshotActive = false;
        // Clears only the released bits this frame consumed, keeps the frozen state for the next
        // tap test, and resumes the game after input is read if the overlay closed meanwhile.
        keyPressedBits &= ~keyMask;
        prevKeyState = snapshotKeyState;
        if (pendingOverlayClose) {
            Application.game.resume();
            pendingOverlayClose = false;
        }
    }

    public static boolean isKeyDown(int keyCode) {
        // Down means held at the snapshot or pressed and released before it.
        return ((snapshotKeyState | keyMask) & keyCode) != 0;
    }

    public static boolean isKeyTapped(int keyCode) {
        // Tapped means set now but clear at the previous snapshot, or pressed and released in
        // between: previous 0b10 and current 0b11 make 0b01 tapped but not 0b10.
        return ((snapshotKeyState ^ prevKeyState) & snapshotKeyState & keyCode) != 0 || (keyMask & keyCode) != 0;
    }

    protected final void keyPressed(int keyCode) {
        System.out.println("keyPressed : " + keyCode);
        // Key code -10 is ignored, and nothing is recorded while input is disabled or the overlay
        // is shown.
        if (keyCode != -10) {
            if (Application.inputEnabled) {
                Application.idle = false;
                if (!overlayVisible) {
                    // Each matching key advances cheatIndex and completing the sequence toggles
                    // cheatEnabled; a mismatch resets it without testing that key as a new start,
                    // so 1, 3, 1, 3, 7, 9 does not toggle.
                    if (cheatIndex >= cheatSequence.length) {
                        cheatIndex = 0;
                    }

                    if (keyCode == cheatSequence[cheatIndex++]) {
                        if (cheatIndex == cheatSequence.length) {
                            cheatIndex = 0;
                            if (cheatEnabled) {
                                cheatEnabled = false;
                            } else {
                                cheatEnabled = true;
                            }
                        }
                    } else {
                        cheatIndex = 0;
                    }

                    if (keyCode >= '0' && keyCode <= '9') {
                        keyState |= 1 << 17;
                    }
                    if (keyCode == -6) {
                        keyState |= 1 << 15;
                    }
                    if (keyCode == -7) {
                        keyState |= 1 << 16;
                    }

                    try {
                        // getGameAction can throw IllegalArgumentException for invalid codes,
                        // hence the catch; directions and fire share bits 0 to 4 with keypad 2, 4,
                        // 6, 8 and 5.
                        switch (getGameAction(keyCode)) {
                            case FIRE:
                                if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
                                    keyState |= 1 << 4;
                                }
                                break;
                            case LEFT:
                                keyState |= 1 << 1;
                                break;
                            case RIGHT:
                                keyState |= 1 << 2;
                                break;
                            case UP:
                                keyState |= 1 << 0;
                                break;
                            case DOWN:
                                keyState |= 1 << 3;
                                break;
                            default:
                                break;
                        }

                        switch (keyCode) {
                            case '0':
                                keyState |= 1 << 12;
                                break;
                            case '1':
                                keyState |= 1 << 5;
                                break;
                            case '2':
                                keyState |= 1 << 0;
                                break;
                            case '3':
                                keyState |= 1 << 6;
                                break;
                            case '4':
                                keyState |= 1 << 1;
                                break;
                            case '5':
                                keyState |= 1 << 4;
                                break;
                            case '6':
                                keyState |= 1 << 2;
                                break;
                            case '7':
                                keyState |= 1 << 7;
                                break;
                            case '8':
                                keyState |= 1 << 3;
                                break;
                            case '9':
                                keyState |= 1 << 8;
                                break;
                            case '*':
                                keyState |= 1 << 14;
                                break;
                            case '#':
                                keyState |= 1 << 13;
                        }
                    } catch (Exception e) {
                    }

                    if (keyCode == -6 || keyCode == -7) {
                        // Key codes -6 and -7 are released at once; unless the current snapshot
                        // shows them held, their bits reach keyPressedBits and appear through the
                        // next snapshot's keyMask.
                        keyReleased(keyCode);
                    }
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode != -10) {
            super.keyReleased(keyCode);
            if (Application.inputEnabled) {
                // Releasing 5 closes the overlay; pendingOverlayClose defers the game resume to
                // endKeySnapshot.
                if (overlayVisible && keyCode == '5') {
                    Application.onOverlayClosed();
                    overlayVisible = false;
                    pendingOverlayClose = true;
                } else {
                    int oldKeyState = keyState;
                    if (keyCode == -6) {
                        keyState &= ~(1 << 15);
                    }

                    if (keyCode == -7) {
                        keyState &= ~(1 << 16);
                    }

                    if (keyCode >= '0' && keyCode <= '9') {
                        keyState &= ~(1 << 17);
                    }

                    try {
                        switch (getGameAction(keyCode)) {
                            case LEFT:
                                keyState &= ~(1 << 1);
                                break;
                            case RIGHT:
                                keyState &= ~(1 << 2);
                                break;
                            case UP:
                                keyState &= ~(1 << 0);
                                break;
                            case DOWN:
                                keyState &= ~(1 << 3);
                                break;
                            case FIRE:
                                keyState &= ~(1 << 4);
                        }

                        switch (keyCode) {
                            case '0':
                                keyState &= ~(1 << 12);
                                break;
                            case '1':
                                keyState &= ~(1 << 5);
                                break;
                            case '2':
                                keyState &= ~(1 << 0);
                                break;
                            case '3':
                                keyState &= ~(1 << 6);
                                break;
                            case '4':
                                keyState &= ~(1 << 1);
                                break;
                            case '5':
                                keyState &= ~(1 << 4);
                                break;
                            case '6':
                                keyState &= ~(1 << 2);
                                break;
                            case '7':
                                keyState &= ~(1 << 7);
                                break;
                            case '8':
                                keyState &= ~(1 << 3);
                                break;
                            case '9':
                                keyState &= ~(1 << 8);
                                break;
                            case '*':
                                keyState &= ~(1 << 14);
                                break;
                            case '#':
                                keyState &= ~(1 << 13);
                        }
                    } catch (Exception e) {
                    }

                    int changedKeys;
                    // Cleared bits the current snapshot did not see held go to keyPressedBits, so
                    // pressing and releasing 5 before beginKeySnapshot leaves bit 4 in keyMask and
                    // both queries report it that frame.
                    if ((changedKeys = oldKeyState ^ keyState) != 0 &&
                            (changedKeys & snapshotKeyState) == 0) {
                        keyPressedBits |= changedKeys;
                    }
                }
            }
        }
    }

    public static void resetKeys() {
        // Clears live, frozen and pending bits together so no key appears held after a visibility
        // change.
        keyState = 0;
        keyPressedBits = 0;
        snapshotKeyState = 0;
        prevKeyState = 0;
        keyMask = 0;
    }

    public static void showOverlay() {
        overlayVisible = true;
    }

    private Image createFrameBuffer() {
        try {
            // Each exit clears renderingOffscreen; a null result, also after any Throwable, makes
            // paint fall back to a hatched fill.
            renderingOffscreen = true;
            Image img = Image.createImage(screenWidth, screenHeight);
            if (img == null) {
                renderingOffscreen = false;
                return null;
            }
            Graphics g = img.getGraphics();
            if (g == null) {
                renderingOffscreen = false;
                return null;
            }
            render(g);
            renderingOffscreen = false;
            return img;
        } catch (Throwable e) {
            renderingOffscreen = false;
            return null;
        }
    }
}
