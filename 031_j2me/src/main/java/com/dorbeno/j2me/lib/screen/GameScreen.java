/*
 * Base canvas for the game's screens, drawn in a fixed 240x320 layout. Subclasses supply
 * renderFrame, which paint calls on each frame unless the pause dialog, the size notice or an
 * offscreen capture takes over. Key events are folded into a bit mask kept in static fields; a
 * game loop calls saveKeyState, queries isKeyDown or isKeyPressed against that snapshot, then
 * calls restoreKeyState. A static clip stack narrows the drawing area for nested regions, and show
 * or repaintCurrent drive whichever screen is current.
 */
package com.dorbeno.j2me.lib.screen;

import com.dorbeno.j2me.lib.audio.Audio;
import com.dorbeno.j2me.lib.gfx.text.Fonts;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.Rect;
import com.dorbeno.j2me.lib.util.Texts;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas {

    /**
     * Current clip shared by every screen; pushClip narrows it and popClip restores it, and the
     * text calls in paint pass it as their clip.
     */
    public static Rect clipRect = new Rect(0, 0, 240, 320);

    public static int screenWidth = 240;
    public static int screenHeight = 320;

    private static int clipStackCapacity = 5;
    /**
     * Preallocated save slots for pushClip, so nesting clips creates no objects; clipStackTop
     * indexes the next free slot and must stay below clipStack.length.
     */
    private static Rect[] clipStack = new Rect[5];
    private static int clipStackTop = 0;

    public static boolean showDialog = false;

    private static boolean keyStateSaved = false;
    private static boolean pendingResume = false;

    // 16.16 fixed-point scale factors relative to the 240x320 base layout
    private static int scaleX = 65536;
    public static int scaleY = 65536;

    public static int showCount = 0;
    private static int frameCount = 0;

    /**
     * Live mask of held keys, set in keyPressed and cleared in keyReleased; bits 1, 2, 4, 8 and 16
     * are up, left, right, down and fire, bits 32 to 256 are keypad 1, 3, 7 and 9, 0x1000 to
     * 0x4000 are 0, # and *, 0x8000 and 0x10000 are the soft keys, and 0x20000 is any digit.
     */
    private static int keyBits = 0;
    /**
     * Bits released before a snapshot had seen them held, kept so a quick tap is still reported
     * once.
     */
    private static int pendingKeyBits = 0;
    private static int lastKeyBits = 0;
    private static int releasedKeyBits = 0;
    private static int keyBitsSnapshot = 0;


    public static boolean cheatEnabled = false;
    // Key sequence 1, 3, 7, 9 toggles the cheat flag
    private int[] cheatKeys = {49, 51, 55, 57};
    private static int cheatIndex = 0;

    private static GameScreen current = null;
    private static Rect fullClip = new Rect(0, 0, GameScreen.screenHeight, GameScreen.screenWidth);
    private static boolean sizeWarningShown = false;
    private static boolean renderingOffscreen = false;
    private static Image backBuffer;

    public abstract void renderFrame(Graphics g);

    public static void updateScale(int canvasW, int canvasH) {
        // Gives the ratio of the current width to 240 in 16.16 form: 15728640 is 240 << 16, so
        // width 240 gives 65536 (1.0) and width 480 gives 131072 (2.0). The height uses 20971520,
        // which is 320 << 16. The canvas arguments are not read.
        scaleX = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16) / 15728640L);
        scaleY = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16) / 20971520L);
    }

    public static int toScreenX(int gameX) {
        // The coordinate is shifted to 16.16 and multiplied by the scale in long arithmetic, so
        // the product cannot overflow before the shift back down.
        int result = ((scaleX ^ (gameX < 0 ? -(-gameX << 16) : gameX << 16)) & 0x8000000) != 0
                ? -(int) ((long) -scaleX * (gameX < 0 ? -(-gameX << 16) : gameX << 16) >> 16)
                : (int) ((long) scaleX * (gameX < 0 ? -(-gameX << 16) : gameX << 16) >> 16);
        // Drops the fraction, rounding toward zero for negatives; with scale 2.0, gameX 100 gives
        // 200.
        return (result < 0) ? -(-result >> 16) : result >> 16;
    }

    public static int toScreenY(int gameY) {
        int result = ((scaleY ^ (gameY < 0 ? -(-gameY << 16) : gameY << 16)) & 0x8000000) != 0
                ? -(int) ((long) -scaleY * (gameY < 0 ? -(-gameY << 16) : gameY << 16) >> 16)
                : (int) ((long) scaleY * (gameY < 0 ? -(-gameY << 16) : gameY << 16) >> 16);
        return (result < 0) ? -(-result >> 16) : result >> 16;
    }

    public GameScreen() {
        // Passing false keeps keyPressed and keyReleased events coming to this canvas instead of
        // suppressing them for getKeyStates polling.
        super(false);
        setFullScreenMode(true);

        // The stack is static, so creating any screen resets every slot to the full screen.
        for (int i = 0; i < clipStack.length; ++i) {
            clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
        }

        screenWidth = 240;
        screenHeight = 320;
    }

    public static void pushClip(Rect clip) {
        // Saves the current clip in the next free slot before it is narrowed, so popClip can
        // restore it exactly.
        clipStack[clipStackTop].height = clipRect.height;
        clipStack[clipStackTop].width = clipRect.width;
        clipStack[clipStackTop].y = clipRect.y;
        clipStack[clipStackTop].x = clipRect.x;

        int clipRight = clip.x + clip.width;
        int clipBottom = clip.y + clip.height;
        int currentRight = clipRect.x + clipRect.width;
        int currentBottom = clipRect.y + clipRect.height;

        // Intersects the new clip with the current one. With current (0,0,240,320) and clip
        // (200,300,100,100), the result is x 200, y 300, width 40 and height 20; if the rectangles
        // do not overlap, width or height ends up zero or negative.
        clipRect.x = (clip.x > clipRect.x) ? clip.x : clipRect.x;
        clipRect.y = (clip.y > clipRect.y) ? clip.y : clipRect.y;
        clipRect.width = (short) ((clipRight < currentRight ? clipRight : currentRight) - clipRect.x);
        clipRect.height = (short) ((clipBottom < currentBottom ? clipBottom : currentBottom) - clipRect.y);

        clipStackTop++;
    }

    public static void popClip() {
        // Popping an empty stack leaves clipRect unchanged.
        if (clipStackTop > 0) {
            --clipStackTop;
            clipRect.x = clipStack[clipStackTop].x;
            clipRect.y = clipStack[clipStackTop].y;
            clipRect.width = clipStack[clipStackTop].width;
            clipRect.height = clipStack[clipStackTop].height;
        }
    }

    public static void show(GameScreen screen) {
        current = screen;
        Application.display.setCurrent(current);
    }

    public static void repaintCurrent() {
        if (current != null) {
            current.repaint();
            // serviceRepaints blocks until the queued paint has run, so the frame is drawn before
            // this returns.
            current.serviceRepaints();
        }
    }

    public void paint(Graphics g) {
        // Set while createBackBuffer is running renderFrame offscreen; a paint in that window
        // draws nothing.
        if (renderingOffscreen) {
            return;
        }

        if (!sizeWarningShown) {
            // Unwinds any clips a previous frame left pushed, so each frame starts from the full
            // screen clip.
            while (clipStackTop > 0) {
                popClip();
            }

            if (showDialog) {
                Graphics canvasGraphics = g;
                // The last game frame is captured once when the dialog opens and passed through
                // Gfx.filter. It is then redrawn behind the dialog on every paint until the normal
                // path sets backBuffer back to null.
                if (backBuffer == null) {
                    backBuffer = createBackBuffer();
                    if (backBuffer != null) {
                        backBuffer = Gfx.filter(backBuffer, 0, 0, screenWidth, screenHeight);
                    }
                }
                if (backBuffer != null) {
                    Graphics graphics = canvasGraphics;
                    // resetClip widens the clip once to twice the screen size and then clears the
                    // flag, so later draws in this paint keep whatever clip is set.
                    if (ClipState.resetClip) {
                        graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                        ClipState.resetClip = false;
                    }
                    // Anchor 20 is TOP | LEFT, placing the image at the top-left corner.
                    graphics.drawImage(backBuffer, 0, 0, 20);
                } else {
                    Graphics graphics = canvasGraphics;
                    Gfx.fill(graphics, 0, 0, 0, screenWidth, screenHeight);
                }

                Graphics overlayGraphics = g;
                Graphics graphics = overlayGraphics;
                if (ClipState.resetClip) {
                    graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    ClipState.resetClip = false;
                }

                if (Fonts.primaryFont != null) {
                    String line1 = "" + Texts.get(9) + "";
                    String line2 = "" + Texts.get(10) + "";
                    short w1 = Fonts.primaryFont.stringWidth(line1);
                    short w2 = Fonts.primaryFont.stringWidth(line2);
                    int boxW = (w1 > w2 ? w1 : w2) + 8 * 2;
                    if (boxW > screenWidth) boxW = screenWidth;
                    int boxH = Fonts.primaryFont.getHeight() << 1;
                    int boxX = (screenWidth - boxW) / 2;
                    int boxY = screenHeight / 2 - Fonts.primaryFont.getHeight();

                    graphics.setColor(13004800);
                    graphics.fillRect(boxX, boxY - 4, boxW, boxH + 8);
                    graphics.setColor(16711680);
                    graphics.drawRect(boxX, boxY - 4, boxW - 2, boxH + 8);
                    graphics.drawRect(boxX - 1, boxY - 5, boxW, boxH + 10);

                    Fonts.primaryFont.drawString(graphics, "" + Texts.get(9) + "", (screenWidth - w1) / 2, boxY, clipRect);
                    Fonts.primaryFont.drawString(graphics, "" + Texts.get(10) + "", (screenWidth - w2) / 2, screenHeight / 2, clipRect);
                }

                // Audio keeps being serviced while the dialog stands in for the game frame.
                Audio.update();
            } else if (!Application.suspended) {
                if (backBuffer != null) {
                    backBuffer = null;
                }
                try {
                    // An exception from a subclass is printed rather than thrown, so the overlays
                    // below and the size check still run for this frame.
                    renderFrame(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (Application.suspended) {
                Graphics overlayGraphics = g;
                Graphics graphics = overlayGraphics;
                if (ClipState.resetClip) {
                    graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    ClipState.resetClip = false;
                }

                if (Fonts.primaryFont != null) {
                    String warning = "" + Texts.get(8) + "";
                    // The width and drawing use secondaryFont, although the null check above tests
                    // primaryFont.
                    short warningW = Fonts.secondaryFont.stringWidth(warning);
                    int warningH = Fonts.secondaryFont.getHeight() + 2;
                    int boxY = screenHeight - warningH;

                    graphics.setColor(0);
                    graphics.fillRect(0, boxY - 4, screenWidth, warningH + 8);

                    graphics.setColor(16777215);
                    graphics.fillRect(0, boxY - 4, screenWidth, 2);

                    Fonts.secondaryFont.drawString(graphics, warning, (screenWidth - warningW) / 2, boxY + (warningH - Fonts.primaryFont.getHeight()) / 2, clipRect);
                }

                // Records whether the suspended banner was drawn this frame, for the rest of the
                // application to read.
                Application.bannerShown = true;
            } else {
                Application.bannerShown = false;
            }
        }

        // Only a 240x320 canvas is supported; otherwise show a notice and pause
        if (getWidth() != 240 || getHeight() != 320) {
            Graphics warningGraphics = g;
            if (Fonts.secondaryFont != null) {
                int shadowColor = 16711680;
                String line1 = "" + Texts.get(11) + "";
                String line2 = "" + Texts.get(12) + "";
                String line3 = "" + Texts.get(13) + "";

                short w1 = Fonts.secondaryFont.stringWidth(line1);
                short w2 = Fonts.secondaryFont.stringWidth(line2);
                short w3 = Fonts.secondaryFont.stringWidth(line3);
                // The notice is laid out for a 320x240 landscape area: the box is centred at x 160
                // and y 120, and three lines of secondaryFont are stacked inside it.
                int boxW = Math.max(Math.max(w1, w2), w3) + 8 * 2;
                short lineH = Fonts.secondaryFont.getHeight();
                int boxH = lineH * 3;
                int boxX = (320 - boxW) / 2;
                int boxY = 120 - boxH / 2;

                warningGraphics.setColor(0xFFFFFF);
                warningGraphics.fillRect(0, 0, 320, 240);
                warningGraphics.setColor(13004800);
                warningGraphics.fillRect(boxX, boxY - 4, boxW, boxH + 8);
                warningGraphics.setColor(shadowColor);
                warningGraphics.drawRect(boxX, boxY - 4, boxW, boxH + 8);
                warningGraphics.drawRect(boxX - 1, boxY - 5, boxW + 2, boxH + 10);

                Fonts.secondaryFont.drawString(warningGraphics, "" + Texts.get(11) + "", (320 - w1) / 2, boxY, fullClip);
                Fonts.secondaryFont.drawString(warningGraphics, "" + Texts.get(12) + "", (320 - w2) / 2, boxY + lineH, fullClip);
                Fonts.secondaryFont.drawString(warningGraphics, "" + Texts.get(13) + "", (320 - w3) / 2, boxY + (lineH << 1), fullClip);
            }

            // Setting sizeWarningShown skips the whole normal path on the next paint. Setting
            // showDialog makes the pause dialog appear once the canvas is 240x320 again, and
            // releasing key 5 then resumes play.
            sizeWarningShown = true;
            Audio.stop(0);
            showDialog = true;
        } else {
            sizeWarningShown = false;
        }

        ++frameCount;
    }

    protected void hideNotify() {
        showCount--;
        // showCount counts show notifications minus hide notifications; onHide runs only when it
        // drops to zero or below, so hiding one screen while another is still counted as shown
        // does not pause the application.
        if (Application.instance != null && showCount <= 0) {
            Application.instance.onHide();
        }
        // Keys are cleared on both hide and show, so a key held across a screen change cannot stay
        // set, since its release may never reach this canvas.
        clearKeys();
        super.hideNotify();
    }

    protected void showNotify() {
        if (showDialog) {
            Audio.stop(0);
        }
        showCount++;
        clearKeys();
        super.showNotify();
    }

    public static void saveKeyState() {
        // Freezes the live mask and the pending taps for this tick; isKeyDown and isKeyPressed
        // read only these copies.
        keyBitsSnapshot = keyBits;
        releasedKeyBits = pendingKeyBits;
        keyStateSaved = true;
    }

    public static void restoreKeyState() {
        keyStateSaved = false;
        // Drops the taps that have just been reported and keeps this snapshot as lastKeyBits, so
        // isKeyPressed on the next tick sees only fresh presses.
        pendingKeyBits &= ~releasedKeyBits;
        lastKeyBits = keyBitsSnapshot;
        // The dialog was closed from keyReleased, and onResume is called here so the application
        // resumes between ticks rather than inside the key event.
        if (pendingResume) {
            Application.instance.onResume();
            pendingResume = false;
        }
    }

    public static boolean isKeyDown(int key) {
        return ((keyBitsSnapshot | releasedKeyBits) & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        // True for a key that is held in this snapshot but was not held in the previous one, or
        // that was tapped and released between snapshots. For example, UP pressed and released
        // within one tick sets bit 1 in releasedKeyBits, so isKeyPressed(1) returns true once.
        return ((keyBitsSnapshot ^ lastKeyBits) & keyBitsSnapshot & key) != 0 || (releasedKeyBits & key) != 0;
    }

    protected final void keyPressed(int keyCode) {
        // Input is ignored while the size notice applies.
        if (getWidth() != 240 || getHeight() != 320) {
            return;
        }

        System.out.println("keyPressed : " + keyCode);
        if (keyCode == -10) {
            return;
        }
        if (!Application.inputEnabled) {
            return;
        }
        // Cleared before the dialog check, so any accepted key clears awaitingKey even while the
        // dialog is showing.
        Application.awaitingKey = false;
        if (showDialog) {
            return;
        }

        // A correct key advances cheatIndex and any other key resets it to 0; completing all four
        // flips cheatEnabled.
        if (cheatIndex >= cheatKeys.length) {
            cheatIndex = 0;
        }
        if (keyCode == cheatKeys[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatKeys.length) {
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

        if (keyCode >= 48 && keyCode <= 57) {
            keyBits |= 0x20000;
        }

        if (keyCode == -6) {
            keyBits |= 0x8000;
        }
        if (keyCode == -7) {
            keyBits |= 0x10000;
        }

        int gameAction;
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code; the empty
            // catch then also skips the keypad switch below.
            gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case 1:
                    keyBits |= 1;
                    break;
                case 2:
                    keyBits |= 2;
                    break;
                case 5:
                    keyBits |= 4;
                    break;
                case 6:
                    keyBits |= 8;
                    break;
                case 8:
                    // The fire action is not set for the soft keys or -11, even if the device maps
                    // them to FIRE.
                    if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
                        keyBits |= 16;
                    }
                    break;
                default:
                    break;
            }
            // Keypad 2, 4, 6, 8 and 5 set the same bits as up, left, right, down and fire, so both
            // inputs read the same to the game.
            switch (keyCode) {
                case 48:
                    keyBits |= 0x1000;
                    break;
                case 35:
                    keyBits |= 0x2000;
                    break;
                case 42:
                    keyBits |= 0x4000;
                    break;
                case 49:
                    keyBits |= 32;
                    break;
                case 51:
                    keyBits |= 64;
                    break;
                case 55:
                    keyBits |= 128;
                    break;
                case 57:
                    keyBits |= 256;
                    break;
                case 50:
                    keyBits |= 1;
                    break;
                case 52:
                    keyBits |= 2;
                    break;
                case 54:
                    keyBits |= 4;
                    break;
                case 56:
                    keyBits |= 8;
                    break;
                case 53:
                    keyBits |= 16;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

        // Soft keys are treated as released immediately
        if (keyCode == -6 || keyCode == -7) {
            // Pressing and releasing at once turns a soft-key press into a tap: keyReleased clears
            // the bit and moves it into pendingKeyBits, so the next snapshot reports it through
            // isKeyPressed but not as held.
            keyReleased(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (getWidth() != 240 || getHeight() != 320) {
            return;
        }

        if (keyCode == -10) {
            return;
        }
        super.keyReleased(keyCode);
        if (!Application.inputEnabled) {
            return;
        }
        // Releasing key 5 while the dialog is up only closes it; the key is not recorded as game
        // input.
        if (showDialog && (keyCode == '5')) {
            Application.resume();
            showDialog = false;
            pendingResume = true;
            return;
        }

        int oldKeyBits = keyBits;
        if (keyCode == -6) {
            keyBits &= ~0x8000;
        }
        if (keyCode == -7) {
            keyBits &= ~0x10000;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            keyBits &= ~0x20000;
        }

        int gameAction;
        try {
            gameAction = getGameAction(keyCode);
            switch (gameAction) {
                case 1:
                    keyBits &= ~1;
                    break;
                case 2:
                    keyBits &= ~2;
                    break;
                case 5:
                    keyBits &= ~4;
                    break;
                case 6:
                    keyBits &= ~8;
                    break;
                case 8:
                    keyBits &= ~0x10;
                    break;
                default:
                    break;
            }
            switch (keyCode) {
                case 48:
                    keyBits &= ~0x1000;
                    break;
                case 35:
                    keyBits &= ~0x2000;
                    break;
                case 42:
                    keyBits &= ~0x4000;
                    break;
                case 49:
                    keyBits &= ~32;
                    break;
                case 51:
                    keyBits &= ~64;
                    break;
                case 55:
                    keyBits &= ~128;
                    break;
                case 57:
                    keyBits &= ~256;
                    break;
                case 50:
                    keyBits &= ~1;
                    break;
                case 52:
                    keyBits &= ~2;
                    break;
                case 54:
                    keyBits &= ~4;
                    break;
                case 56:
                    keyBits &= ~8;
                    break;
                case 53:
                    keyBits &= ~16;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

        // Remember keys released since the last snapshot so short taps are not lost
        int diff;
        // diff holds the bits this release cleared. They are kept as pending only if the last
        // snapshot did not already show them held; a key seen held has been reported as pressed,
        // while one pressed and released between snapshots would otherwise go unseen.
        if ((diff = oldKeyBits ^ keyBits) != 0 && (diff & keyBitsSnapshot) == 0) {
            pendingKeyBits |= diff;
        }

    }

    public static void clearKeys() {
        keyBits = 0;
        pendingKeyBits = 0;
        keyBitsSnapshot = 0;
        lastKeyBits = 0;
        releasedKeyBits = 0;
    }

    public static void showDialogNow() {
        showDialog = true;
    }

    public void tick() {
    }

    private Image createBackBuffer() {
        try {
            renderingOffscreen = true;
            // Draws one game frame into an offscreen image for the dialog background, with
            // renderingOffscreen set so paint skips drawing meanwhile.
            Image offscreen = Image.createImage(screenWidth, screenHeight);
            if (offscreen == null) {
                renderingOffscreen = false;
                return null;
            }
            Graphics offscreenGraphics = offscreen.getGraphics();
            if (offscreenGraphics == null) {
                renderingOffscreen = false;
                return null;
            }
            renderFrame(offscreenGraphics);
            renderingOffscreen = false;
            return offscreen;
        } catch (Throwable e) {
            renderingOffscreen = false;
            return null;
        }
    }
}
