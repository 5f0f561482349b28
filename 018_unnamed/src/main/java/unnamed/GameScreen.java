/*
 * Provides the base full-screen canvas for a 240x320 layout. It keeps a shared clip rectangle with
 * a fixed-depth save stack, converts design coordinates through 16.16 fixed-point scale factors,
 * and turns key events into bitmasks that the game reads once per frame between latchKeys and
 * unlatchKeys. paint either calls the subclass render directly or, while a game interrupt is
 * active or the canvas size differs from 240x320, shows a cached offscreen copy of the last scene
 * under a message box. A bottom banner is added whenever the application is paused.
 */
package unnamed;

import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas {
    /**
     * Current clip shared by every drawing call; pushClip narrows it and popClip restores it.
     */
    public static Rect clipRect;
    public static int displayWidth;
    public static int displayHeight;
    private static int targetFps;
    private static int clipStackSize;
    /**
     * Saved clips for pushClip; the five slots are filled with Rect objects once and then
     * overwritten field by field, so pushing never allocates.
     */
    private static Rect[] clipStack;
    private static int clipDepth;
    public static boolean gameActive;
    private static boolean keysLatched;
    private static boolean pendingRelease;
    /**
     * Horizontal scale in 16.16 fixed point, where 65536 means 1.0; updateScale sets it and
     * toScreenX reads it.
     */
    private static int scaleX;
    public static int scaleY;
    public static int visibleCount;
    private static int frameCount;
    /**
     * Live bitmask of keys currently down, changed directly by keyPressed and keyReleased.
     */
    private static int keyState;
    /**
     * Bits for keys pressed and released before the game latched them, kept so a tap shorter than
     * a frame is still seen once.
     */
    private static int quickReleaseBits;
    /**
     * The latched mask from the previous frame, compared with latchedKeys to find keys that
     * changed.
     */
    private static int prevKeyState;
    /**
     * Snapshot of quickReleaseBits taken by latchKeys; these bits count as held, pressed and
     * released for one frame.
     */
    private static int releaseMask;
    /**
     * Snapshot of keyState taken by latchKeys; the query methods read this, not the live mask.
     */
    private static int latchedKeys;
    public static boolean cheatActivated;
    private static int[] cheatCode;
    /**
     * Position in cheatCode that the next key must match.
     */
    private static int cheatIndex;
    /**
     * Canvas last passed to show; repaintCurrent acts on it.
     */
    private static GameScreen currentCanvas;
    /**
     * Set while the canvas is not 240x320, so that hideNotify and showNotify fire only once per
     * mismatch.
     */
    private boolean sizeMismatch;
    /**
     * Grows by "B" on each latchKeys and "E" on each unlatchKeys.
     */
    public static String logTrace;
    /**
     * Set while renderOffscreen runs render into an image; paint returns early during that time.
     */
    private static boolean offscreenBusy;
    /**
     * Cached capture of the last rendered scene, drawn behind the message boxes and cleared once
     * live rendering resumes.
     */
    private static Image offscreenImage;

    /**
     * Draws the subclass scene; paint calls it on screen, and renderOffscreen calls it into an
     * image.
     */
    public abstract void render(Graphics g);

    static {
        clipRect = new Rect(0, 0, 240, 320);
        displayWidth = 240;
        displayHeight = 320;
        targetFps = 60;
        clipStackSize = 5;
        clipStack = new Rect[5];
        clipDepth = 0;
        gameActive = false;
        keysLatched = false;
        pendingRelease = false;
        scaleX = 65536;
        scaleY = 65536;
        visibleCount = 0;
        frameCount = 0;
        keyState = 0;
        quickReleaseBits = 0;
        prevKeyState = 0;
        releaseMask = 0;
        latchedKeys = 0;
        cheatActivated = false;
        cheatCode = new int[]{49, 51, 55, 57};
        cheatIndex = 0;
        currentCanvas = null;
        logTrace = "";
        offscreenBusy = false;
        offscreenImage = null;
    }

    public GameScreen() {
        // Passing false to GameCanvas keeps keyPressed and keyReleased events flowing to this
        // class.
        super(false);
        setFullScreenMode(true);
        for (int i = 0; i < GameScreen.clipStack.length; i++) {
            GameScreen.clipStack[i] = new Rect(0, 0, GameScreen.displayWidth, GameScreen.displayHeight);
        }
        GameScreen.displayWidth = 240;
        GameScreen.displayHeight = 320;
        System.out.println(new StringBuffer().append("displayWidth ").append(GameScreen.displayWidth).append(" displayHeight ").append(GameScreen.displayHeight).toString());
    }

    public static void updateScale(int canvasW, int canvasH) {
        // 16.16 fixed-point ratio of the display size to the 240x320 design size
        scaleX = (int) ((((long) (((int) (displayWidth * 65536))) << 16) / ((long) (((int) (240 * 65536))))));
        // With displayWidth at 240 the ratio is 240/240, so scaleX is 65536; a width of 480 would
        // make it 131072.
        scaleY = (int) ((((long) (((int) (displayHeight * 65536))) << 16) / ((long) (((int) (320 * 65536))))));
    }

    /**
     * Converts a design x to screen pixels. It shifts x into 16.16, multiplies by scaleX and
     * shifts back, handling negatives by magnitude so results truncate toward zero. At scale 1.0,
     * 10 maps to 10 and -10 maps to -10.
     */
    public static int toScreenX(int x) {
        int fixedX = x < 0 ? -(-x << 16) : x << 16;
        int result = ((int) ((scaleX ^ fixedX) & 0x08000000) != 0)
            ? -(int) (((long) (-scaleX) * (long) fixedX) >> 16)
            : (int) (((long) scaleX * (long) fixedX) >> 16);
        return result < 0 ? -(-result >> 16) : result >> 16;
    }

    public static int toScreenY(int y) {
        int fixedY = y < 0 ? -(-y << 16) : y << 16;
        int result = ((int) ((scaleY ^ fixedY) & 0x08000000) != 0)
            ? -(int) (((long) (-scaleY) * (long) fixedY) >> 16)
            : (int) (((long) scaleY * (long) fixedY) >> 16);
        return result < 0 ? -(-result >> 16) : result >> 16;
    }

    /**
     * Saves the current clip in the next stack slot and then intersects it with newClip. Clip
     * (0,0,240,320) pushed with (200,300,100,100) becomes x 200, y 300, right min(300,240)=240 and
     * bottom min(400,320)=320, so 40x20. When the rectangles do not overlap, the width or height
     * comes out zero or negative.
     */
    public static void pushClip(Rect newClip) {
        clipStack[clipDepth].x = clipRect.x;
        clipStack[clipDepth].y = clipRect.y;
        clipStack[clipDepth].width = clipRect.width;
        clipStack[clipDepth].height = clipRect.height;
        int newRight = newClip.x + newClip.width;
        int newBottom = newClip.y + newClip.height;
        int oldRight = clipRect.x + clipRect.width;
        int oldBottom = clipRect.y + clipRect.height;
        clipRect.x = newClip.x > clipRect.x ? newClip.x : clipRect.x;
        clipRect.y = newClip.y > clipRect.y ? newClip.y : clipRect.y;
        int right = newRight < oldRight ? newRight : oldRight;
        int bottom = newBottom < oldBottom ? newBottom : oldBottom;
        clipRect.width = (short) (right - clipRect.x);
        clipRect.height = (short) (bottom - clipRect.y);
        clipDepth++;
    }

    /**
     * Restores the clip saved by the matching pushClip; it does nothing when the stack is empty.
     */
    public static void popClip() {
        if (clipDepth > 0) {
            clipDepth--;
            clipRect.x = clipStack[clipDepth].x;
            clipRect.y = clipStack[clipDepth].y;
            clipRect.width = clipStack[clipDepth].width;
            clipRect.height = clipStack[clipDepth].height;
        }
    }

    public static void show(GameScreen screen) {
        currentCanvas = screen;
        Application.display.setCurrent(screen);
    }

    public static void repaintCurrent() {
        if (currentCanvas != null) {
            currentCanvas.repaint();
            // serviceRepaints blocks until the queued paint has run, so the frame is drawn before
            // this method returns.
            currentCanvas.serviceRepaints();
        }
    }

    public void paint(Graphics g) {
        if (offscreenBusy) {
            return;
        }
        // Unwinds any pushes left over from the previous frame so each frame starts with the clip
        // that was active before its first push.
        while (clipDepth > 0) {
            popClip();
        }
        if (getWidth() == 240 && getHeight() == 320) {
            if (sizeMismatch) {
                sizeMismatch = false;
            }
        }
        // Interrupt screen: the cached scene is drawn with a box holding texts 1 and 3. Taking the
        // wider text plus 16, capped at displayWidth, widths 100 and 140 give boxW 156 and boxX
        // (240-156)/2 = 42.
        if (gameActive && !sizeMismatch) {
            drawOffscreen(g);
            if (ClipHelper.clipReset) {
                // Widens the clip to twice the display size so nothing left from an earlier clip
                // hides the overlay; the flag is one-shot.
                g.setClip(0, 0, displayWidth << 1, displayHeight << 1);
                ClipHelper.clipReset = false;
            }
            if (Stage.smallFont != null) {
                String topMsg = new StringBuffer().append("").append(Text.getText(1)).append("").toString();
                String bottomMsg = new StringBuffer().append("").append(Text.getText(3)).append("").toString();
                short topW = Stage.smallFont.stringWidth(topMsg);
                short bottomW = Stage.smallFont.stringWidth(bottomMsg);
                int boxW = (topW > bottomW ? topW : bottomW) + 16;
                if (boxW >= displayWidth) {
                    boxW = displayWidth;
                }
                int boxH = Stage.smallFont.getHeight() << 1;
                int boxX = (displayWidth - boxW) / 2;
                int boxY = displayHeight / 2 - Stage.smallFont.getHeight();
                g.setColor(13004800);
                g.fillRect(boxX, boxY - 4, boxW, boxH + 8);
                g.setColor(16711680);
                g.drawRect(boxX, boxY - 4, boxW - 2, boxH + 8);
                g.drawRect(boxX - 1, boxY - 5, boxW, boxH + 10);
                Stage.smallFont.drawString(g, topMsg, (displayWidth - topW) / 2, boxY, GameScreen.clipRect);
                Stage.smallFont.drawString(g, bottomMsg, (displayWidth - bottomW) / 2, displayHeight / 2, GameScreen.clipRect);
            }
        } else if (getWidth() == 240 && getHeight() == 320) {
            if (!Application.paused) {
                if (offscreenImage != null) {
                    offscreenImage = null;
                }
                try {
                    render(g);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // The canvas is not 240x320, so visibility is cycled once, which clears the key state.
            // The cached scene is then shown with a centred three-line message built from texts 10
            // to 12.
            if (!sizeMismatch) {
                sizeMismatch = true;
                hideNotify();
                showNotify();
            }
            drawOffscreen(g);
            BitmapFont f = Stage.font;
            if (f != null) {
                String line1 = new StringBuffer().append("").append(Text.getText(10)).append("").toString();
                String line2 = new StringBuffer().append("").append(Text.getText(11)).append("").toString();
                String line3 = new StringBuffer().append("").append(Text.getText(12)).append("").toString();
                short w1 = f.stringWidth(line1);
                short w2 = f.stringWidth(line2);
                short w3 = f.stringWidth(line3);
                int maxW = (w1 > w2 ? (w1 > w3 ? w1 : w3) : (w2 > w3 ? w2 : w3)) + 16;
                int lineH = f.getHeight();
                int totalH = lineH * 3;
                int boxX = (displayWidth - maxW) / 2;
                int boxY = displayHeight / 2 - totalH / 2;
                g.setColor(13004800);
                g.fillRect(boxX, boxY - 4, maxW, totalH + 8);
                g.setColor(16711680);
                g.drawRect(boxX, boxY - 4, maxW, totalH + 8);
                g.drawRect(boxX - 1, boxY - 5, maxW + 2, totalH + 10);
                f.drawString(g, line1, (displayWidth - w1) / 2, boxY, GameScreen.clipRect);
                f.drawString(g, line2, (displayWidth - w2) / 2, boxY + lineH, GameScreen.clipRect);
                f.drawString(g, line3, (displayWidth - w3) / 2, boxY + (lineH << 1), GameScreen.clipRect);
            }
        }
        // The pause banner runs along the bottom edge in every branch, with a 2-pixel strip on its
        // top. Application.pauseBannerShown records whether this frame drew it.
        if (Application.paused) {
            if (ClipHelper.clipReset) {
                g.setClip(0, 0, displayWidth << 1, displayHeight << 1);
                ClipHelper.clipReset = false;
            }
            if (Stage.smallFont != null) {
                String bannerMsg = new StringBuffer().append("").append(Text.getText(0)).append("").toString();
                short bannerW = Stage.font.stringWidth(bannerMsg);
                int bannerH = Stage.font.getHeight() + 2;
                int bannerY = displayHeight - bannerH;
                g.setColor(0);
                g.fillRect(0, bannerY - 4, displayWidth, bannerH + 8);
                g.setColor(0xFFFFFF);
                g.fillRect(0, bannerY - 4, displayWidth, 2);
                Stage.font.drawString(g, bannerMsg, (displayWidth - bannerW) / 2, bannerY + (bannerH - Stage.smallFont.getHeight()) / 2, GameScreen.clipRect);
            }
            Application.pauseBannerShown = true;
        } else {
            Application.pauseBannerShown = false;
        }
        frameCount++;
    }

    protected void hideNotify() {
        visibleCount--;
        // Notifies the application only when the count of shown canvases drops to zero or below.
        if (Application.instance != null && visibleCount <= 0) {
            Application.instance.onHidden();
        }
        clearKeys();
        super.hideNotify();
    }

    protected void showNotify() {
        if (gameActive) {
            SoundPlayer.stopIfZero(0);
        }
        visibleCount++;
        clearKeys();
        super.showNotify();
    }

    /**
     * Call at the start of each game update: it freezes the live key mask and the pending quick
     * taps so that every query in the frame sees the same state.
     */
    public static void latchKeys() {
        latchedKeys = keyState;
        releaseMask = quickReleaseBits;
        keysLatched = true;
        GameScreen.logTrace = new StringBuffer().append(GameScreen.logTrace).append("B").toString();
    }

    /**
     * Call at the end of the update. It drops the quick-tap bits the frame has consumed and keeps
     * this frame's keys as the baseline for the next press or release test. If a key ended an
     * interrupt, the application's onResume runs here.
     */
    public static void unlatchKeys() {
        keysLatched = false;
        quickReleaseBits &= ~releaseMask;
        prevKeyState = latchedKeys;
        if (pendingRelease) {
            Application.instance.onResume();
            pendingRelease = false;
        }
        GameScreen.logTrace = new StringBuffer().append(GameScreen.logTrace).append("E").toString();
    }

    public static boolean isKeyHeld(int keyCode) {
        int combined = latchedKeys | releaseMask;
        if ((combined & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int keyCode) {
        // The XOR picks keys that changed since the last frame and the AND keeps those now down; a
        // quick tap also counts.
        int pressed = (latchedKeys ^ prevKeyState) & latchedKeys;
        if ((pressed & keyCode) != 0 || (releaseMask & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int keyCode) {
        // The same change mask ANDed with the previous frame keeps keys that went up.
        int released = (latchedKeys ^ prevKeyState) & prevKeyState;
        if ((released & keyCode) != 0 || (releaseMask & keyCode) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Ignores input unless the canvas is exactly 240x320 and input is enabled. Key presses are
     * dropped while an interrupt is shown, though they still clear awaitingInput.
     */
    public final void keyPressed(int keyCode) {
    	System.out.println("keyPress");
        if (getWidth() != 240 || getHeight() != 320) {
            return;
        }
        if (!Application.inputEnabled) {
            return;
        }
        Application.awaitingInput = false;
        if (gameActive) {
            return;
        }
        // Typing the cheat code sequence in order triggers the cheat
        if (cheatIndex >= cheatCode.length) {
            cheatIndex = 0;
        }
        // A key that does not match resets the sequence without being tested against the first
        // entry. Completing all four entries sets cheatActivated and GameState.cheatValue to 90.
        if (keyCode == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                cheatActivated = true;
                GameState.cheatValue = 90;
            }
        } else {
            cheatIndex = 0;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            keyState |= 131072;
        }
        if (keyCode == -6) {
            keyState |= 32768;
        }
        if (keyCode == -7) {
            keyState |= 65536;
        }
        try {
            // MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE map to bits 1, 2, 4, 8 and 16.
            // getGameAction throws IllegalArgumentException for an invalid key code, which the
            // empty catch absorbs.
            switch (getGameAction(keyCode)) {
                case 1:
                    keyState |= 1;
                    break;
                case 2:
                    keyState |= 2;
                    break;
                case 5:
                    keyState |= 4;
                    break;
                case 6:
                    keyState |= 8;
                    break;
                case 8:
                    if (keyCode != -6 && keyCode != -7 && keyCode != -11) {
                        keyState |= 16;
                        break;
                    }
                    break;
            }
            // Keypad 2, 4, 6, 8 and 5 set the same bits as the directions and fire, while the
            // other keys get bits of their own.
            switch (keyCode) {
                case 35:
                    keyState |= 8192;
                    break;
                case 42:
                    keyState |= 16384;
                    break;
                case 48:
                    keyState |= 4096;
                    break;
                case 49:
                    keyState |= 32;
                    break;
                case 50:
                    keyState |= 1;
                    break;
                case 51:
                    keyState |= 64;
                    break;
                case 52:
                    keyState |= 2;
                    break;
                case 53:
                    keyState |= 16;
                    break;
                case 54:
                    keyState |= 4;
                    break;
                case 55:
                    keyState |= 128;
                    break;
                case 56:
                    keyState |= 8;
                    break;
                case 57:
                    keyState |= 256;
                    break;
            }
        } catch (Exception ex) {
        }
    }

    public final void keyReleased(int keyCode) {
    	System.out.println("xxkeyreleased");
        super.keyReleased(keyCode);
        if (getWidth() != 240 || getHeight() != 320) {
            return;
        }
        if (!Application.inputEnabled) {
            return;
        }
        if (gameActive) {
            // During an interrupt, releasing key 53 resumes the game and arms pendingRelease, so
            // the next unlatchKeys calls onResume. The key clears no bits.
            if (keyCode == 53) {
                Application.resumeFromInterrupt();
                gameActive = false;
                pendingRelease = true;
                return;
            }
        }
        int oldState = keyState;
        if (keyCode == -6) {
            keyState &= ~32768;
        }
        if (keyCode == -7) {
            keyState &= ~65536;
        }
        if (keyCode >= 48 && keyCode <= 57) {
            keyState &= ~131072;
        }
        try {
            switch (getGameAction(keyCode)) {
                case 1:
                    keyState &= ~1;
                    break;
                case 2:
                    keyState &= ~2;
                    break;
                case 5:
                    keyState &= ~4;
                    break;
                case 6:
                    keyState &= ~8;
                    break;
                case 8:
                    // Unlike keyPressed, a released FIRE clears bit 16 with no soft-key exception.
                    keyState &= ~16;
                    break;
            }
            switch (keyCode) {
                case 35:
                    keyState &= ~8192;
                    break;
                case 42:
                    keyState &= ~16384;
                    break;
                case 48:
                    keyState &= ~4096;
                    break;
                case 49:
                    keyState &= ~32;
                    break;
                case 50:
                    keyState &= ~1;
                    break;
                case 51:
                    keyState &= ~64;
                    break;
                case 52:
                    keyState &= ~2;
                    break;
                case 53:
                    keyState &= ~16;
                    break;
                case 54:
                    keyState &= ~4;
                    break;
                case 55:
                    keyState &= ~128;
                    break;
                case 56:
                    keyState &= ~8;
                    break;
                case 57:
                    keyState &= ~256;
                    break;
            }
        } catch (Exception ex) {
        }
        // Holds the bits that this release turned off.
        int cleared = oldState ^ keyState;
        System.out.println(new StringBuffer().append("keyCleared = ").append(cleared).toString());
        // A key pressed and released before the game latched it still counts once
        if (cleared != 0 && (cleared & latchedKeys) == 0) {
            quickReleaseBits |= cleared;
            System.out.println(new StringBuffer().append("ssliveQuickPressRelease = ").append(quickReleaseBits).toString());
        }
    }

    /**
     * Called on every show and hide so keys held across a visibility change do not stay stuck
     * down.
     */
    public static void clearKeys() {
        keyState = 0;
        quickReleaseBits = 0;
        latchedKeys = 0;
        prevKeyState = 0;
        releaseMask = 0;
    }

    public static void startGame() {
        gameActive = true;
    }

    public void onUpdate() {
    }

    /**
     * Renders the scene into a new display-sized image with offscreenBusy set. Any failure resets
     * the flag and returns null.
     */
    private Image renderOffscreen() {
        try {
            offscreenBusy = true;
            Image img = Image.createImage(displayWidth, displayHeight);
            if (img == null) {
                offscreenBusy = false;
                return null;
            }
            Graphics g = img.getGraphics();
            if (g == null) {
                offscreenBusy = false;
                return null;
            }
            render(g);
            offscreenBusy = false;
            return img;
        } catch (Exception ex) {
            offscreenBusy = false;
            return null;
        }
    }

    private void drawOffscreen(Graphics g) {
        // The scene is captured only when no cached copy exists, so the whole interrupt shows the
        // same frame.
        Image frame = offscreenImage;
        if (frame == null) {
            frame = renderOffscreen();
            if (frame != null) {
                frame = Drawing.crop(frame, 0, 0, displayWidth, displayHeight);
                offscreenImage = frame;
            }
        }
        if (frame != null) {
            if (ClipHelper.clipReset) {
                g.setClip(0, 0, displayWidth << 1, displayHeight << 1);
                ClipHelper.clipReset = false;
            }
            // Anchor 20 is TOP|LEFT, placing the image at the display origin.
            g.drawImage(frame, 0, 0, 20);
        } else {
            // When no capture could be made, the display is covered with Drawing.fillRect instead.
            Drawing.fillRect(g, 0, 0, 0, displayWidth, displayHeight);
        }
    }

}
