/*
 * Base canvas for every game screen. paint always clears the fixed 128x160 display, then draws a
 * pause overlay, the subclass's paintScreen, or a loading strip. All state is static, so the clip
 * stack, scale factors and key masks are shared by every canvas. Key events update keyDownMask at
 * any time. saveKeys must run at the start of each frame and restoreKeys at its end, so that
 * isHeld, isKeyPressed and isKeyReleased read a stable snapshot and see edges between consecutive
 * frames. pushClip and popClip nest a logical clip in screenRect, which is passed to text drawing
 * rather than applied to the Graphics clip.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class MainCanvas extends GameCanvas 
{
    public boolean softKeyDown = false;
    /**
     * Current logical clip, starting as the whole screen; pushClip narrows it and popClip restores
     * it.
     */
    public static Rect screenRect = new Rect(0, 0, 128, 160);
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    /**
     * Fixed nesting limit: clipStack holds at most five saved rectangles and never grows, so more
     * than five pushClip calls without a popClip run past its end.
     */
    private static int clipStackSize = 5;
    private static Rect[] clipStack = new Rect[clipStackSize];
    private static int clipDepth = 0;
    public static boolean paused = false;
    private static boolean inFrame = false;
    public static boolean pendingResume;
    /**
     * 16.16 fixed-point ratios of screen size to the target size given to setScale; 1 << 16 means
     * one-to-one.
     */
    public static int scaleX = 1 << 16;
    public static int scaleY = 1 << 16;
    /**
     * Number of showNotify calls not yet matched by hideNotify.
     */
    public static int visibleCount = 0;
    public static int frameCount = 0;
    /**
     * Live key state, one bit per key: 1 up, 2 left, 4 right, 8 down, 16 fire or 5, 32/64/128/256
     * for keys 1/3/7/9, 4096 key 0, 8192 pound, 16384 star, 32768 and 65536 for key codes -6 and
     * -7, 131072 any digit.
     */
    private static int keyDownMask = 0;
    /**
     * Bits of keys that were pressed and released before a frame snapshot could see them.
     */
    private static int keyPressedMask = 0;
    /**
     * prevKeyMask holds the previous frame's keyState; keyState and keyHeldMask hold the snapshot
     * taken by saveKeys.
     */
    public static int prevKeyMask = 0;    
    public static int keyHeldMask = 0;
    public static int keyState = 0;
    public static boolean cheatMatched = false;
    // Key codes: # * 1 3 7 9 * #
    public final int[] cheatSequence = {35, 42, 49, 51, 55, 57, 42, 35};
    /**
     * Position reached in cheatSequence. Any key that does not match resets it to zero, including
     * a repeat of the first key, so '#', '#', '*' never counts as a start.
     */
    public static int cheatIndex = 0;
    /**
     * While set, paint only clears the screen to black.
     */
    public boolean needsLayout;
    public static MainCanvas currentCanvas = null;
    public static boolean exitFlag = false;
    public static Image cachedImage = null;

    public MainCanvas(boolean suppressKeyEvents)
    {
        super(false);
        this.setFullScreenMode(true);

        // The clip stack is static, so each new canvas refills every saved entry with a
        // full-screen rectangle.
        for (int i = 0; i < clipStack.length; ++i)
        {
            clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
        }

        screenWidth = 128;
        screenHeight = 160;
    }

    public abstract void paintScreen(Graphics g);

    // Scale factors are 16.16 fixed point
    public static final void setScale(int targetW, int targetH)
    {
        // Example: screenWidth 128 with targetW 256 gives scaleX 0.5 (0x8000), so toScreenX(100)
        // returns 50.
        scaleX = MathUtil.divide(screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16, targetW < 0 ? -(-targetW << 16) : targetW << 16);
        scaleY = MathUtil.divide(screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16, targetH < 0 ? -(-targetH << 16) : targetH << 16);
    }

    public static final int toScreenX(int virtualX)
    {
        // The product is truncated toward zero, so with scaleX at 0.5 an input of -3 maps to -1
        // rather than -2.
        if ((virtualX = MathUtil.multiply(scaleX, virtualX < 0 ? -(-virtualX << 16) : virtualX << 16)) < 0)
        {
            return -(-virtualX >> 16);
        }
        else
        {
            return virtualX >> 16;
        }
    }

    public static final int toScreenY(int virtualY)
    {
        // Same scaling and truncation as toScreenX, using scaleY.
        if ((virtualY = MathUtil.multiply(scaleY, virtualY < 0 ? -(-virtualY << 16) : virtualY << 16)) < 0)
        {
            return -(-virtualY >> 16);
        }
        else
        {
            return virtualY >> 16;
        }
    }

    public static final void pushClip(Rect rect)
    {
        pushClip(rect.x, rect.y, rect.width, rect.height);
    }

    public static final void pushClip(int x, int y, int w, int h)
    {
        // The current clip is saved at clipDepth before it is narrowed, so popClip can restore it
        // exactly.
        clipStack[clipDepth].x = (short)screenRect.x;
        clipStack[clipDepth].y = (short)screenRect.y;
        clipStack[clipDepth].width = (short)screenRect.width;
        clipStack[clipDepth].height = (short)screenRect.height;
        int rightX = x + w;
        int bottomY = y + h;
        int currentRight = screenRect.x + screenRect.width;
        int currentBottom = screenRect.y + screenRect.height;
        // The new clip is the intersection with the current one. Example: on the full 128x160
        // screen, pushClip(100, 150, 50, 50) gives x 100, y 150, width 28, height 10; a rectangle
        // outside the current clip leaves a zero or negative width or height.
        screenRect.x = (short)MathUtil.max((short)x, screenRect.x);
        screenRect.y = (short)MathUtil.max((short)y, screenRect.y);
        screenRect.width = (short)(MathUtil.min(rightX, currentRight) - screenRect.x);
        screenRect.height = (short)(MathUtil.min(bottomY, currentBottom) - screenRect.y);
        ++clipDepth;
    }

    public static final void popClip()
    {
        // Popping an empty stack leaves screenRect unchanged.
        if (clipDepth > 0)
        {
            --clipDepth;
            screenRect.x = (short)clipStack[clipDepth].x;
            screenRect.y = (short)clipStack[clipDepth].y;
            screenRect.width = (short)clipStack[clipDepth].width;
            screenRect.height = (short)clipStack[clipDepth].height;
        }
    }

    public static final void resetClip()
    {
        // Returns screenRect to its state before the outermost pushClip.
        while (clipDepth > 0)
        {
            popClip();
        }
    }

    public static final void setCanvas(MainCanvas canvas)
    {
        // refresh uses this reference, so a canvas made current by other means is not repainted by
        // it.
        currentCanvas = canvas;
        Application.display.setCurrent(canvas);
    }

    public static final void refresh()
    {
        if (currentCanvas != null)
        {
            // serviceRepaints blocks until the pending paint completes, so callers see the frame
            // drawn when it returns.
            currentCanvas.repaint();
            currentCanvas.serviceRepaints();
        }
    }

    public final void paint(Graphics g)
    {
        // Clearing first means the early returns below still leave a black frame rather than stale
        // pixels.
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        if (this.needsLayout)
        {
            return;
        }

        if (exitFlag)
        {
            return;
        }

        // Drops any clip still pushed from an earlier frame, including one left when paintScreen
        // threw.
        resetClip();

        // When paused, the hatch and the two-line dialog replace the game screen. While the
        // loading flag is set, the game screen is skipped and only the loading strip is drawn.
        if (paused)
        {
            drawBackground(g);
            drawDialog(g);
        }
        else if (!Application.resetTimer)
        {
            if (cachedImage != null)
            {
                cachedImage = null;
            }

            try
            {
                paintScreen(g);
            }
            catch (Exception e)
            {
                // Failures in a subclass paint are printed and swallowed, so the loading flag and
                // the frame counter below still update.
                e.printStackTrace();
            }
        }

        if (Application.resetTimer)
        {
            drawLoading(g);
            // Records whether the loading strip was drawn this frame.
            Application.loadingDrawn = true;
        }
        else
        {
            Application.loadingDrawn = false;
        }

        ++frameCount;
    }

    public final void hideNotify()
    {
        Effects.stopSound(0);
        --visibleCount;

        // The application's show method is called only once no canvas remains visible.
        if (Application.instance != null && visibleCount <= 0)
        {
            Application.instance.show();
        }

        // Clears every mask so no key stays held across the visibility change.
        resetKeys();
        super.hideNotify();
    }

    public final void showNotify()
    {
        if (paused)
        {
            Effects.stopSound(0);
        }

        ++visibleCount;
        resetKeys();
        super.showNotify();
    }

    public static final void saveKeys()
    {
        // Snapshot for this frame: events arriving during the frame change only keyDownMask and
        // keyPressedMask, never what the query methods read.
        keyState = keyDownMask;
        keyHeldMask = keyPressedMask;
        inFrame = true;
    }

    public static final void restoreKeys()
    {
        inFrame = false;
        // Quick taps are reported for exactly one frame. The taps just reported are removed, while
        // taps recorded during this frame stay for the next snapshot.
        keyPressedMask &= ~keyHeldMask;
        prevKeyMask = keyState;

        // The first frame that ends after resume plays the sound.
        if (pendingResume)
        {
            Application.instance.playSound();
            pendingResume = false;
        }
    }

    public static final boolean isHeld(int keyMask)
    {
        return ((keyState | keyHeldMask) & keyMask) != 0 ? true : false;
    }

    public static final boolean isKeyPressed(int keyMask)
    {
        // True on the first frame a key bit is set, or when a tap was pressed and released between
        // snapshots. Example: prevKeyMask 0 and keyState 1 give (1 ^ 0) & 1 & 1 = 1 for up.
        return ((keyState ^ prevKeyMask) & keyState & keyMask) != 0 || (keyHeldMask & keyMask) != 0 ? true : false;
    }

    public static final boolean isKeyReleased(int keyMask)
    {
        // Mirror of isKeyPressed for a bit set last frame and clear now; a quick tap reports both
        // pressed and released in the same frame.
        return ((keyState ^ prevKeyMask) & prevKeyMask & keyMask) != 0 || (keyHeldMask & keyMask) != 0 ? true : false;
    }

    public final void keyPressed(int keyCode)
    {
        if (!Application.running)
        {
            return;
        }
        else
        {
            // Any key while running clears the application's paused flag, even when this canvas
            // stays paused.
            Application.paused = false;

            if (paused)
            {
                return;
            }

            switch (keyCode)
            {
                // Key code -10 is ignored entirely, before cheat tracking.
                case -10:
                    return;
            }

            if (cheatIndex >= this.cheatSequence.length)
            {
                cheatIndex = 0;
            }

            if (keyCode == this.cheatSequence[cheatIndex])
            {
                ++cheatIndex;

                if (cheatIndex == this.cheatSequence.length)
                {
                    cheatIndex = 0;
                    cheatMatched = true;
                }
            }
            else
            {
                cheatIndex = 0;
            }

            if (GameApp.state == 0)
            {
                // Set by any key while GameApp.state is 0; nothing here clears it.
                softKeyDown = true;
            }

            // Every digit sets bit 131072, except 0 while Application.dirty is set.
            if ((!Application.dirty || Application.dirty && keyCode != KEY_NUM0) && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            {
                keyDownMask |= 131072;
            }

            if (keyCode == -6)
            {
                keyDownMask |= 32768;
            }

            if (keyCode == -7)
            {
                keyDownMask |= 65536;
            }

            try
            {
                // getGameAction throws IllegalArgumentException for an invalid key code; the catch
                // then skips the digit switch as well.
                switch (getGameAction(keyCode))
                {
                    case UP:
                        keyDownMask |= 1;
                        break;

                    case LEFT:
                        keyDownMask |= 2;
                        break;

                    case RIGHT:
                        keyDownMask |= 4;
                        break;

                    case DOWN:
                        keyDownMask |= 8;
                        break;

                    case FIRE:
                        // These key codes can map to FIRE, but they set only their own bits (-6,
                        // -7) or none (-11).
                        if (keyCode != -6 && keyCode != -7 && keyCode != -11)
                        {
                            keyDownMask |= 16;
                        }

                        break;
                }

                // Digits also map onto the direction and fire bits: 2/4/6/8 share
                // up/left/right/down and 5 shares fire, so releasing one of a pair clears the bit
                // the other set.
                switch (keyCode)
                {
                    case KEY_POUND:
                        keyDownMask |= 8192;
                        break;

                    case KEY_STAR:
                        keyDownMask |= 16384;
                        break;

                    case KEY_NUM0:
                        // In this case keyCode is always KEY_NUM0, so the test reduces to
                        // Application.dirty: key 0 sets 4096 only while that flag is clear.
                        if (Application.dirty && (!Application.dirty || keyCode == KEY_NUM0))
                        {
                            break;
                        }

                        keyDownMask |= 4096;
                        break;

                    case KEY_NUM1:
                        keyDownMask |= 32;
                        break;

                    case KEY_NUM2:
                        keyDownMask |= 1;
                        break;

                    case KEY_NUM3:
                        keyDownMask |= 64;
                        break;

                    case KEY_NUM4:
                        keyDownMask |= 2;
                        break;

                    case KEY_NUM5:
                        keyDownMask |= 16;
                        break;

                    case KEY_NUM6:
                        keyDownMask |= 4;
                        break;

                    case KEY_NUM7:
                        keyDownMask |= 128;
                        break;

                    case KEY_NUM8:
                        keyDownMask |= 8;
                        break;

                    case KEY_NUM9:
                        keyDownMask |= 256;
                        break;
                }

                return;
            }
            catch (Exception e)
            {
            }
        }
    }

    public final void keyReleased(int keyCode)
    {
        super.keyReleased(keyCode);

        if (!Application.running)
        {
            return;
        }

        // While paused, releasing key 5 resumes instead of updating any key bits.
        if (paused && isMenuKey(keyCode))
        {
            resume();
        }
        else
        {
            // Kept so the bits cleared by this release can be found afterwards.
            int prevMask = keyDownMask;

            if (keyCode == -6)
            {
                keyDownMask &= ~32768;
            }

            if (keyCode == -7)
            {
                keyDownMask &= ~65536;
            }

            if ((!Application.dirty || Application.dirty && keyCode != KEY_NUM0) && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            {
                keyDownMask &= ~131072;
            }

            try
            {
                switch (getGameAction(keyCode))
                {
                    case UP:
                        keyDownMask &= ~1;
                        break;

                    case LEFT:
                        keyDownMask &= ~2;
                        break;

                    case RIGHT:
                        keyDownMask &= ~4;
                        break;

                    case DOWN:
                        keyDownMask &= ~8;
                        break;

                    case FIRE:
                        keyDownMask &= ~16;
                        break;
                }

                switch (keyCode)
                {
                    case KEY_POUND:
                        keyDownMask &= ~8192;
                        break;

                    case KEY_STAR:
                        keyDownMask &= ~16384;
                        break;

                    case KEY_NUM0:
                        if (Application.dirty && (!Application.dirty || keyCode == KEY_NUM0))
                        {
                            break;
                        }

                        keyDownMask &= ~4096;
                        break;

                    case KEY_NUM1:
                        keyDownMask &= ~32;
                        break;

                    case KEY_NUM2:
                        keyDownMask &= ~1;
                        break;

                    case KEY_NUM3:
                        keyDownMask &= ~64;
                        break;

                    case KEY_NUM4:
                        keyDownMask &= ~2;
                        break;

                    case KEY_NUM5:
                        keyDownMask &= ~16;
                        break;

                    case KEY_NUM6:
                        keyDownMask &= ~4;
                        break;

                    case KEY_NUM7:
                        keyDownMask &= ~128;
                        break;

                    case KEY_NUM8:
                        keyDownMask &= ~8;
                        break;

                    case KEY_NUM9:
                        keyDownMask &= ~256;
                        break;
                }
            }
            catch (Exception e)
            {
            }

            int changedKeys;

            // Remember keys released before the frame could see them pressed
            if ((changedKeys = prevMask ^ keyDownMask) != 0 && (changedKeys & keyState) == 0)
            {
                keyPressedMask |= changedKeys;
            }
        }
    }

    public static final void resetKeys()
    {
        // Clears both the live and the snapshot masks, so afterwards no key reads as held or as a
        // fresh press.
        prevKeyMask = keyState = keyDownMask = keyPressedMask = 0;
        keyHeldMask = 0;
    }

    public static final void pause()
    {
        paused = true;
    }

    public static final void resume()
    {
        Application.suspendFrame();
        paused = false;
        // Makes the next restoreKeys play the sound.
        pendingResume = true;
    }

    public static final boolean isMenuKey(int keyCode)
    {
        // Only key 5 ends the pause, through keyReleased.
        return keyCode == KEY_NUM5 ? true : false;
    }

    public final void drawDialog(Graphics g)
    {
        if (Sprite.clipDirty)
        {
            // The Graphics clip is reset to twice the screen size, which covers the whole display,
            // after sprite drawing marked it as changed.
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            Sprite.clipDirty = false;
        }

        if (ScreenManager.font != null)
        {
            short firstWidth = ScreenManager.font.stringWidth(new StringBuffer().append("").append(Strings.getString(151)).append("").toString());
            short secondWidth = ScreenManager.font.stringWidth(new StringBuffer().append("").append(Strings.getString(152)).append("").toString());
            // The box fits the wider of strings 151 and 152 plus 16 pixels. It is centred
            // horizontally and starts one font height above the vertical centre, with 4 pixels of
            // margin above and below. Example: font height 10 on 160 rows fills rows 66 through
            // 93.
            int boxWidth = MathUtil.max(firstWidth, secondWidth) + 16;
            int boxHeight = ScreenManager.font.getHeight() * 2;
            int boxX = (screenWidth - boxWidth) / 2;
            int boxY = screenHeight / 2 - ScreenManager.font.getHeight();
            g.setColor(13004800);
            g.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
            g.setColor(16711680);
            g.drawRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
            // The second rectangle, one pixel larger on each side, doubles the outline.
            g.drawRect(boxX - 1, boxY - 5, boxWidth + 2, boxHeight + 10);
            ScreenManager.font.drawString(g, new StringBuffer().append("").append(Strings.getString(151)).append("").toString(), (screenWidth - firstWidth) / 2, boxY, screenRect);
            ScreenManager.font.drawString(g, new StringBuffer().append("").append(Strings.getString(152)).append("").toString(), (screenWidth - secondWidth) / 2, screenHeight / 2, screenRect);
        }
    }

    public final void drawLoading(Graphics g)
    {
        if (Sprite.clipDirty)
        {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            Sprite.clipDirty = false;
        }

        if (ScreenManager.font != null)
        {
            String labelText = new StringBuffer().append("").append(Strings.getString(1)).append("").append("...").toString();
            short labelWidth = ScreenManager.titleFont.stringWidth(labelText);
            int labelHeight = ScreenManager.titleFont.getHeight();
            // The strip is sized from titleFont with 2 pixels of padding. Its fill extends 4
            // pixels past the bottom edge and has a 2-pixel white line on top.
            labelHeight += 2;
            int boxX = 0;
            int boxY = screenHeight - labelHeight;
            g.setColor(0);
            g.fillRect(0, boxY - 4, screenWidth, labelHeight + 8);
            g.setColor(16777215);
            g.fillRect(0, boxY - 4, screenWidth, 2);
            ScreenManager.titleFont.drawString(g, labelText, (screenWidth - labelWidth) / 2, boxY + (labelHeight - ScreenManager.font.getHeight()) / 2, screenRect);
        }
    }

    public final void drawBackground(Graphics g)
    {
        GraphicsUtil.drawHatch(g, 0, 0, 0, screenWidth, screenHeight);
    }

    public final void sizeChanged(int newWidth, int newHeight)
    {
        // Only a width change counts: the canvas then blanks itself until needsLayout is cleared.
        // Otherwise it calls showNotify, which also increments visibleCount.
        if (newWidth != screenWidth)
        {
            Application.instance.show();
            this.needsLayout = true;
        }
        else
        {
            this.needsLayout = false;
            showNotify();
        }
    }

    static
    {
        new Rect(0, 0, 640, 640);
    }
}
