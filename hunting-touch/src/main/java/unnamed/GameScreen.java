/*
 * Base canvas for the game's screens. It holds the shared rendering state, turns key presses and
 * touches into one bit-mask of game inputs, and draws a touch pad below a 240x320 play area. The
 * platform calls keyPressed, keyReleased and the pointer methods, which set and clear bits in
 * keyState and record release edges in keyEdges. The game loop then calls latchKeys, reads input
 * with isPressed and isTapped, and ends the frame with releaseKeys. Each paint either calls the
 * subclass's render or, while a menu is open, shows a darkened snapshot and a two-line panel, then
 * draws the touch pad. Most state is static, so every instance shares it, and current names the
 * screen last shown.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen extends GameCanvas {
    /**
     * Shared clip rectangle passed to font drawing; pushClip narrows it and popClip restores it.
     */
    public static ClipRect viewport = new ClipRect(0, 0, 240, 320);
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static int CLIP_STACK_SIZE = 5;
    /**
     * Saved viewports, one per pushClip. Depth is limited to CLIP_STACK_SIZE, so more than five
     * pushes without matching pops index past the array.
     */
    private static ClipRect[] clipStack = new ClipRect[CLIP_STACK_SIZE];
    private static int clipDepth = 0;
    public static boolean inMenu = false;
    private static boolean keysLatched = false;
    public static boolean pendingClose = false;
    public static Image touchImage = null;
    public static int leftZoneWidth = 55;
    public static int topZoneHeight = 60;
    /**
     * Scale factors in 16.16 fixed point, where 65536 means 1.0; set by setScale and read by
     * toGameX and toGameY.
     */
    public static int scaleX = 65536;
    public static int scaleY = 65536;
    /**
     * Counts showNotify calls minus hideNotify calls across all instances; hideNotify acts when it
     * drops to zero or below.
     */
    public static int visibleCount = 0;
    public static int frameCount = 0;
    /**
     * Live input bits, set and cleared directly by the key and pointer handlers.
     */
    private static int keyState = 0;
    /**
     * Bits whose key was released while not latched as held; releaseKeys clears them once the game
     * has seen them.
     */
    private static int keyEdges = 0;
    /**
     * heldKeys as it was at the end of the previous frame, used by isTapped to find newly pressed
     * bits.
     */
    public static int prevKeyState = 0;
    public static int releasedKeys = 0;
    public static int heldKeys = 0;
    public static boolean cheatActivated = false;
    /**
     * Matched one element at a time by keyPressed; cheatIndex is static, so progress is shared
     * across instances.
     */
    public final int[] cheatSequence = new int[]{42, 35, 49, 51, 55, 57};
    public static int cheatIndex = 0;
    public static GameScreen current = null;
    public static boolean paused = false;
    public static Image offscreenImage;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    public static boolean upPressed = false;
    public static boolean downPressed = false;
    public static boolean firePressed = false;
    /**
     * Copied from screenWidth and screenHeight during static initialization, which textual order
     * makes 240 and 320; the touch zones measure from these, not from the screen fields.
     */
    public static int width = screenWidth;
    public static int height = screenHeight;
    public int sideMargin = 55;
    public int bottomMargin = 88;
    public int fireWidth = 130;
    public int fireOffsetY = 26;
    public int fireHeight = 38;
    /**
     * Takes fireWidth's value once, when the instance is built; later changes to fireWidth do not
     * move the fire zone in pressAt.
     */
    public int fireSpan = fireWidth;

    /**
     * Each construction replaces every clip-stack entry with a fresh full-screen rectangle. The
     * touch pad image is loaded only while touchImage is null and is shared by all instances; if
     * loading fails, the error is printed and the next construction tries again.
     */
    public GameScreen(boolean isGameState) {
        super(false);
        setFullScreenMode(true);

        for(int clipIndex = 0; clipIndex < clipStack.length; ++clipIndex) {
            clipStack[clipIndex] = new ClipRect(0, 0, screenWidth, screenHeight);
        }

        screenWidth = 240;
        screenHeight = 320;

        try {
            if(touchImage == null) {
                touchImage = Image.createImage("/touch.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public abstract void render(Graphics g);

    // 16.16 fixed-point ratio of the screen size to the given size
    public static final void setScale(int origWidth, int origHeight) {
        // Works out to screenWidth * 65536 / origWidth; e.g. origWidth 176 gives 15728640 / 176 =
        // 89367, about 1.36. An origWidth or origHeight of zero makes the long division throw
        // ArithmeticException.
        scaleX = (int)(((long)(screenWidth << 16) << 16) / (origWidth << 16));
        scaleY = (int)(((long)(screenHeight << 16) << 16) / (origHeight << 16));
    }

    /**
     * Multiplies screenX by scaleX. The coordinate becomes 16.16, the 64-bit product is shifted
     * back to 16.16, and the integer part is kept. E.g. scaleX 131072 (2.0) and screenX 10: 655360
     * * 131072 >> 16 = 1310720, and 1310720 >> 16 = 20.
     */
    public static final int toGameX(int screenX) {
        screenX <<= 16;
        // When bit 27 of scaleX ^ screenX is set, the scale is negated before multiplying and the
        // product is negated after; otherwise the two are multiplied directly.
        screenX = ((scaleX ^ screenX) & 0x8000000) == 0?(int)((long)scaleX * (long)screenX >> 16):-((int)((long)(-scaleX) * (long)screenX >> 16));
        // Negative values are truncated toward zero rather than floored, so -1.5 in 16.16 gives
        // -1, not -2.
        return screenX >= 0?screenX >> 16:-(-screenX >> 16);
    }

    /**
     * Same computation as toGameX, using scaleY.
     */
    public static final int toGameY(int screenY) {
        screenY <<= 16;
        screenY = ((scaleY ^ screenY) & 0x8000000) == 0?(int)((long)scaleY * (long)screenY >> 16):-((int)((long)(-scaleY) * (long)screenY >> 16));
        return screenY >= 0?screenY >> 16:-(-screenY >> 16);
    }

    /**
     * Saves the current viewport, then sets it to its intersection with newClip. E.g. viewport
     * (0,0,240,320) and newClip (100,50,200,100): left 100, top 50, right min(300,240) = 240 so w
     * = 140, bottom min(150,320) = 150 so h = 100. If the rectangles don't overlap, w or h comes
     * out zero or negative.
     */
    public static final void pushClip(ClipRect newClip) {
        // Copies the fields into the preallocated entry instead of storing a reference, because
        // viewport itself is changed in place next.
        clipStack[clipDepth].x0 = viewport.x0;
        clipStack[clipDepth].y0 = viewport.y0;
        clipStack[clipDepth].w = viewport.w;
        clipStack[clipDepth].h = viewport.h;
        int newRight = newClip.x0 + newClip.w;
        int newBottom = newClip.y0 + newClip.h;
        int currentRight = viewport.x0 + viewport.w;
        int currentBottom = viewport.y0 + viewport.h;
        viewport.x0 = newClip.x0 > viewport.x0?newClip.x0:viewport.x0;
        viewport.y0 = newClip.y0 > viewport.y0?newClip.y0:viewport.y0;
        viewport.w = (short)((newRight < currentRight?newRight:currentRight) - viewport.x0);
        viewport.h = (short)((newBottom < currentBottom?newBottom:currentBottom) - viewport.y0);
        ++clipDepth;
    }

    /**
     * Restores the viewport saved by the matching pushClip; at depth zero it does nothing, so
     * extra pops have no effect.
     */
    public static final void popClip() {
        if(clipDepth > 0) {
            --clipDepth;
            viewport.x0 = clipStack[clipDepth].x0;
            viewport.y0 = clipStack[clipDepth].y0;
            viewport.w = clipStack[clipDepth].w;
            viewport.h = clipStack[clipDepth].h;
        }

    }

    /**
     * Unwinds every push, leaving viewport as it was before the first pushClip; paint calls this
     * each frame so clips left pushed earlier don't carry over.
     */
    public static final void popAllClips() {
        while(clipDepth > 0) {
            popClip();
        }
    }

    /**
     * Records the screen so repaintCurrent can reach it, then makes it the display's current
     * displayable.
     */
    public static final void show(GameScreen screen) {
        current = screen;
        Application.display.setCurrent(screen);
    }

    /**
     * Requests a repaint and waits in serviceRepaints until it has been painted; does nothing
     * before show has been called.
     */
    public static final void repaintCurrent() {
        if(current != null) {
            current.repaint();
            current.serviceRepaints();
        }
    }

    /**
     * Draws nothing while paused is true, which renderOffscreen holds during its own render call.
     */
    public final void paint(Graphics g) {
        if(!paused) {
            popAllClips();
            if(inMenu) {
                this.drawBuffered(g);
                this.drawCheatPanel(g);
            } else if(!Application.resetTimingPending) {
                // Leaving the menu path drops the cached darkened snapshot, so the next time the
                // menu opens drawBuffered captures a fresh frame.
                if(offscreenImage != null) {
                    offscreenImage = null;
                }

                // A failure in the subclass's render is printed and swallowed so the banner, frame
                // counter and touch pad still update.
                try {
                    this.render(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Application.locked follows resetTimingPending each frame; while it is pending,
            // render is skipped and the banner is drawn over whatever is already there.
            if(Application.resetTimingPending) {
                this.drawBanner(g);
                Application.locked = true;
            } else {
                Application.locked = false;
            }

            ++frameCount;
            // The pad goes below a fixed 240x320 play area and is bottomMargin pixels tall.
            this.drawControls(g, 240, 320, 240, this.bottomMargin);
        }

    }

    /**
     * When the last visible screen hides, Application.instance.onResume is called; clearing keys
     * stops a key held at hide time from staying set.
     */
    public final void hideNotify() {
        --visibleCount;
        if(Application.instance != null && visibleCount <= 0) {
            Application.instance.onResume();
        }

        clearKeys();
        super.hideNotify();
    }

    /**
     * Counterpart of hideNotify. Showing a screen while a menu is open calls SoundBank.stop(0),
     * and keys are cleared so presses made during the switch are dropped.
     */
    public final void showNotify() {
        if(inMenu) {
            SoundBank.stop(0);
        }

        ++visibleCount;
        clearKeys();
        super.showNotify();
    }

    /**
     * Start of a game frame: snapshots live bits and pending release edges so every query in the
     * frame sees the same values. It must be paired with releaseKeys at the end of the frame.
     */
    public static final void latchKeys() {
        heldKeys = keyState;
        releasedKeys = keyEdges;
        keysLatched = true;
    }

    /**
     * End of a frame: drops only the edges that were latched, so edges added after latchKeys
     * survive to the next frame, and remembers heldKeys for isTapped. A menu close requested by
     * closeMenu is completed here with one onRestore call.
     */
    public static final void releaseKeys() {
        keysLatched = false;
        keyEdges &= ~releasedKeys;
        prevKeyState = heldKeys;
        if(pendingClose) {
            Application.instance.onRestore();
            pendingClose = false;
        }

    }

    /**
     * True if a bit is held, or was pressed and released since the last latch, so a tap shorter
     * than a frame still counts.
     */
    public static final boolean isPressed(int keyFlag) {
        return ((heldKeys | releasedKeys) & keyFlag) != 0;
    }

    /**
     * True on the first frame a bit is held, or when it has a release edge. E.g. prevKeyState 0,
     * heldKeys 16, flag 16: (16 ^ 0) & 16 & 16 = 16, so true; next frame prevKeyState is 16, so
     * false while the key is still held.
     */
    public static final boolean isTapped(int keyFlag) {
        return ((heldKeys ^ prevKeyState) & heldKeys & keyFlag) != 0 || (releasedKeys & keyFlag) != 0;
    }

    /**
     * Ignored unless Application.running. Any key clears Application.paused, even while a menu is
     * open, but in the menu no input bit is set and the cheat sequence does not advance.
     */
    public final void keyPressed(int key) {
        if(Application.running) {
            Application.paused = false;
            if(inMenu) {
                return;
            }

            if(cheatIndex >= this.cheatSequence.length) {
                cheatIndex = 0;
            }

            // A mismatch resets to the start without testing the key against the first element, so
            // a wrong key that equals the first element does not begin a new attempt.
            if(key == this.cheatSequence[cheatIndex]) {
                ++cheatIndex;
                if(cheatIndex == this.cheatSequence.length) {
                    cheatIndex = 0;
                    cheatActivated = true;
                    FrontEnd.activate();
                }
            } else {
                cheatIndex = 0;
            }

            // Codes 48 to 57 are KEY_NUM0 to KEY_NUM9, so any digit also sets bit 131072 alongside
            // its own bit from the second switch.
            if(key >= 48 && key <= 57) {
                keyState |= 131072;
            }

            if(key == -6) {
                // The char literal has the value 32768, the same bit that keyReleased clears with
                // -32769.
                keyState |= '耀';
            }

            if(key == -20) {
                keyState |= 65536;
            }

            try {
                // Raw codes in this switch and keypad codes in the next map onto one shared set of
                // bits; e.g. 116, 121 and KEY_NUM2 all set bit 1. Unlike keyReleased, no game
                // action is consulted here.
                switch(key) {
                case -4:
                    keyState |= 16384;
                    break;
                case -3:
                    keyState |= 8192;
                    break;
                case 32:
                    keyState |= 4096;
                    break;
                case 98:
                case 118:
                    keyState |= 8;
                    break;
                case 99:
                case 120:
                    keyState |= 128;
                    break;
                case 100:
                case 102:
                    keyState |= 2;
                    break;
                case 101:
                case 114:
                    keyState |= 32;
                    break;
                case 103:
                case 104:
                    keyState |= 16;
                    break;
                case 105:
                case 117:
                    keyState |= 64;
                    break;
                case 106:
                case 107:
                    keyState |= 4;
                    break;
                case 109:
                case 110:
                    keyState |= 256;
                    break;
                case 116:
                case 121:
                    keyState |= 1;
                }

                switch(key) {
                case KEY_POUND:
                    keyState |= 8192;
                    break;
                case KEY_STAR:
                    keyState |= 16384;
                    break;
                case KEY_NUM0:
                    keyState |= 4096;
                    break;
                case KEY_NUM1:
                    keyState |= 32;
                    break;
                case KEY_NUM2:
                    keyState |= 1;
                    break;
                case KEY_NUM3:
                    keyState |= 64;
                    break;
                case KEY_NUM4:
                    keyState |= 2;
                    break;
                case KEY_NUM5:
                    keyState |= 16;
                    break;
                case KEY_NUM6:
                    keyState |= 4;
                    break;
                case KEY_NUM7:
                    keyState |= 128;
                    break;
                case KEY_NUM8:
                    keyState |= 8;
                    break;
                case KEY_NUM9:
                    keyState |= 256;
                }
            } catch (Exception e) {
                ;
            }

            // These two keys are released at once. keyReleased clears their bit and records it in
            // keyEdges unless that bit is latched as held, so they arrive as one-frame taps rather
            // than a held state.
            if(key == -6 || key == -20) {
                this.keyReleased(key);
            }
        }
    }

    /**
     * In a menu, a back key closes the menu and leaves keyState untouched; otherwise the key's
     * bits are cleared and the change is recorded as a release edge.
     */
    public final void keyReleased(int key) {
        super.keyReleased(key);
        if(Application.running) {
            if(inMenu && isBackKey(key)) {
                closeMenu();
            } else {
                // prev is compared with keyState after all clearing to find which bits this
                // release actually dropped.
                int prev = keyState;
                if(key == -6) {
                    keyState &= -32769;
                }

                if(key == -20) {
                    keyState &= -65537;
                }

                if(key >= 48 && key <= 57) {
                    keyState &= -131073;
                }

                try {
                    // Release clears the bits set from raw codes on press, and also clears bits
                    // through getGameAction.
                    switch(key) {
                    case -4:
                        keyState &= -16385;
                        break;
                    case -3:
                        keyState &= -8193;
                        break;
                    case 32:
                        keyState &= -4097;
                        break;
                    case 98:
                    case 118:
                        keyState &= -9;
                        break;
                    case 99:
                    case 120:
                        keyState &= -129;
                        break;
                    case 100:
                    case 102:
                        keyState &= -3;
                        break;
                    case 101:
                    case 114:
                        keyState &= -33;
                        break;
                    case 103:
                    case 104:
                        keyState &= -17;
                        break;
                    case 105:
                    case 117:
                        keyState &= -65;
                        break;
                    case 106:
                    case 107:
                        keyState &= -5;
                        break;
                    case 109:
                    case 110:
                        keyState &= -257;
                        break;
                    case 116:
                    case 121:
                        keyState &= -2;
                    }

                    // Canvas.getGameAction throws IllegalArgumentException for a code that is not
                    // a valid key. The catch then skips the keypad switch below, but bits already
                    // cleared stay cleared.
                    switch(this.getGameAction(key)) {
                    case UP:
                        keyState &= -2;
                        break;
                    case LEFT:
                        keyState &= -3;
                        break;
                    case RIGHT:
                        keyState &= -5;
                        break;
                    case DOWN:
                        keyState &= -9;
                        break;
                    case FIRE:
                        keyState &= -17;
                    }

                    switch(key) {
                    case KEY_POUND:
                        keyState &= -8193;
                        break;
                    case KEY_STAR:
                        keyState &= -16385;
                        break;
                    case KEY_NUM0:
                        keyState &= -4097;
                        break;
                    case KEY_NUM1:
                        keyState &= -33;
                        break;
                    case KEY_NUM2:
                        keyState &= -2;
                        break;
                    case KEY_NUM3:
                        keyState &= -65;
                        break;
                    case KEY_NUM4:
                        keyState &= -3;
                        break;
                    case KEY_NUM5:
                        keyState &= -17;
                        break;
                    case KEY_NUM6:
                        keyState &= -5;
                        break;
                    case KEY_NUM7:
                        keyState &= -129;
                        break;
                    case KEY_NUM8:
                        keyState &= -9;
                        break;
                    case KEY_NUM9:
                        keyState &= -257;
                    }
                } catch (Exception e) {
                    ;
                }

                int changed;
                // Records a release edge only for bits the game has not latched as held. Releases
                // of latched keys are caught by isTapped comparing against prevKeyState.
                if((changed = prev ^ keyState) != 0 && (changed & heldKeys) == 0) {
                    keyEdges |= changed;
                }

            }
        }
    }

    /**
     * Zeroes live, latched, previous and edge state together, so nothing reads as pressed or
     * tapped afterwards.
     */
    public static final void clearKeys() {
        heldKeys = prevKeyState = releasedKeys = keyEdges = keyState = 0;
    }

    /**
     * While inMenu is set, keyPressed sets no input bits and paint shows the menu overlay instead
     * of render.
     */
    public static final void openMenu() {
        inMenu = true;
    }

    /**
     * Application.pumpFrame runs while inMenu is still true; pendingClose makes the next
     * releaseKeys call onRestore.
     */
    public static final void closeMenu() {
        Application.pumpFrame();
        inMenu = false;
        pendingClose = true;
    }

    /**
     * 103 and 104 set bit 16 in keyPressed, as does KEY_NUM5 (53); in a menu, releasing any of
     * them closes it.
     */
    public static final boolean isBackKey(int key) {
        return key == 53 || key == 103 || key == 104;
    }

    /**
     * If ImageSequence left a clip set, the clip is widened to twice the screen size so the panel
     * is not cut off. Panel width is the wider of strings 18 and 20 plus 16, capped at the screen
     * width; height is two font lines plus 8 of padding, centred. E.g. text widths 100 and 140
     * give pw 156 and px (240 - 156) / 2 = 42.
     */
    public final void drawCheatPanel(Graphics g) {
        if(ImageSequence.clipSet) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            ImageSequence.clipSet = false;
        }

        if(Screen.bodyFont != null) {
            short str1W = Screen.bodyFont.getTextWidth("" + MultiLingual.get(18) + "");
            short str2W = Screen.bodyFont.getTextWidth("" + MultiLingual.get(20) + "");
            int pw = (str1W > str2W?str1W:str2W) + 16;
            if(pw >= screenWidth) {
                pw = screenWidth;
            }

            int ph = Screen.bodyFont.getFontHeight() * 2;
            int px = (screenWidth - pw) / 2;
            // The first line sits one font height above the centre, and the second starts at the
            // centre.
            int py = screenHeight / 2 - Screen.bodyFont.getFontHeight();
            g.setColor(13004800);
            g.fillRect(px, py - 4, pw, ph + 8);
            g.setColor(16711680);
            // Two outlines, the second one pixel further out on each side, give a two-pixel
            // border.
            g.drawRect(px, py - 4, pw - 2, ph + 8);
            g.drawRect(px - 1, py - 5, pw, ph + 10);
            Screen.bodyFont.drawText(g, "" + MultiLingual.get(18) + "", (screenWidth - str1W) / 2, py, viewport);
            Screen.bodyFont.drawText(g, "" + MultiLingual.get(20) + "", (screenWidth - str2W) / 2, screenHeight / 2, viewport);
        }

    }

    /**
     * Draws string 17 centred in a strip at the bottom of the play area. It is drawn only when
     * Screen.bodyFont is set; text width and strip height come from Screen.titleFont, while the
     * text's vertical offset uses bodyFont's height.
     */
    public final void drawBanner(Graphics g) {
        if(ImageSequence.clipSet) {
            g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
            ImageSequence.clipSet = false;
        }

        if(Screen.bodyFont != null) {
            String text = "" + MultiLingual.get(17) + "";
            short textW = Screen.titleFont.getTextWidth(text);
            int panelH = Screen.titleFont.getFontHeight() + 2;
            int margin = 0;
            int panelY = screenHeight - panelH;
            g.setColor(0);
            // The fill starts 4 pixels above the strip and is 8 taller, so it reaches 4 pixels
            // below screenHeight; the 2-pixel fill that follows draws a line along its top.
            g.fillRect(0, panelY - 4, screenWidth, panelH + 8);
            g.setColor(16777215);
            g.fillRect(0, panelY - 4, screenWidth, 2);
            Screen.titleFont.drawText(g, text, (screenWidth - textW) / 2, panelY + (panelH - Screen.bodyFont.getFontHeight()) / 2, viewport);
        }

    }

    /**
     * Renders the current screen into a new screenWidth x screenHeight image. paused is set for
     * the duration so paint draws nothing meanwhile, and it is reset on every exit path. Any
     * Throwable, including running out of memory for the image, yields null.
     */
    public final Image renderOffscreen() {
        try {
            paused = true;
            Image offImg = Image.createImage(screenWidth, screenHeight);
            if(offImg == null) {
                paused = false;
                return null;
            } else {
                Graphics offGraphics;
                if((offGraphics = offImg.getGraphics()) == null) {
                    paused = false;
                    return null;
                } else {
                    this.render(offGraphics);
                    paused = false;
                    return offImg;
                }
            }
        } catch (Throwable e) {
            paused = false;
            return null;
        }
    }

    /**
     * The darkened snapshot is built once and reused for every menu frame until paint's non-menu
     * path clears it. If no snapshot can be made, the screen is filled through GfxUtils.fillRect
     * instead.
     */
    public final void drawBuffered(Graphics g) {
        if(offscreenImage == null) {
            offscreenImage = this.renderOffscreen();
            if(offscreenImage != null) {
                offscreenImage = GfxUtils.createDarkImage(offscreenImage, 0, 0, screenWidth, screenHeight);
            }
        }

        if(offscreenImage != null) {
            if(ImageSequence.clipSet) {
                g.setClip(0, 0, screenWidth * 2, screenHeight * 2);
                ImageSequence.clipSet = false;
            }

            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage(offscreenImage, 0, 0, 20);
        } else {
            GfxUtils.fillRect(g, 0, 0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * A touch sets input bits for whatever zone contains it; phase 0 marks the matching pad part
     * as pressed for drawControls.
     */
    public final void pointerPressed(int x, int y) {
        this.pressAt(x, y, 0);
    }

    /**
     * Drag events are ignored, so sliding a finger between zones doesn't change input.
     */
    public final void pointerDragged(int x, int y) {
    }

    /**
     * In a menu, lifting the finger inside the fire button closes the menu and clears the fire bit
     * and highlight. Anywhere else, releaseAt runs and clearKeys then wipes all input, including
     * keyboard bits and pending edges.
     */
    public final void pointerReleased(int x, int y) {
        if(inMenu && this.inFireButton(x, y)) {
            closeMenu();
            keyState &= -17;
            firePressed = false;
        } else {
            this.releaseAt(x, y, 1);
            clearKeys();
        }

    }

    /**
     * Uses inclusive bounds, unlike the strict ones in pressAt; with defaults, x runs from 55 to
     * 185 and y from 346 to 384.
     */
    public final boolean inFireButton(int x, int y) {
        return x >= this.sideMargin && x <= width - this.sideMargin && y >= height + this.fireOffsetY && y <= height + this.fireOffsetY + this.fireHeight;
    }

    /**
     * Every test uses strict comparisons, so a point exactly on a border hits no zone. With
     * defaults (width 240, height 320), the on-screen corners x 1–54 and 186–239 at y 261–319 set
     * bits 32768 and 65536. Below the play area: up is x 56–184, y 321–345; fire is x 56–184, y
     * 347–383; down is y 385–407; left is x 1–54 and right is x 186–239, both at y 322–407.
     */
    private void pressAt(int x, int y, int phase) {
        int fireX = 0;
        if(x > 0 && y < height && x < leftZoneWidth && y > height - topZoneHeight) {
            keyState |= '耀';
        }

        if(x > width - leftZoneWidth && y < height && x < width && y > height - topZoneHeight) {
            keyState |= 65536;
        }

        if(x > this.sideMargin && x < width - this.sideMargin && y > height && y < height + this.fireOffsetY) {
            keyState |= 1;
            upPressed = phase == 0;
        }

        if(x > this.sideMargin && x < width - this.sideMargin && y > height + this.fireOffsetY + this.fireHeight && y < height + this.bottomMargin) {
            keyState |= 8;
            downPressed = phase == 0;
        }

        if(x > 0 && x < this.sideMargin && y > height + 1 && y < height + this.bottomMargin) {
            keyState |= 2;
            leftPressed = phase == 0;
        }

        if(x > width - this.sideMargin && x < width && y > height + 1 && y < height + this.bottomMargin) {
            keyState |= 4;
            rightPressed = phase == 0;
        }

        if(x > this.sideMargin && x < this.sideMargin + this.fireSpan && y > height + this.fireOffsetY && y < height + this.fireOffsetY + this.fireHeight) {
            keyState |= 16;
            firePressed = phase == 0;
        }

    }

    /**
     * Clears the bits for whichever zone contains the point, mirroring pressAt. Whatever the zone
     * tests set, the lines at the end reset every highlight flag, so no pad part stays drawn as
     * pressed.
     */
    private void releaseAt(int x, int y, int phase) {
        int fireX = 0;
        if(x > 0 && y < height && x < leftZoneWidth && y > height - topZoneHeight) {
            keyState &= -32769;
        }

        if(x > width - leftZoneWidth && y < height && x < width && y > height - topZoneHeight) {
            keyState &= -65537;
        }

        if(x > this.sideMargin && x < width - this.sideMargin && y > height && y < height + this.fireOffsetY) {
            keyState &= -2;
            upPressed = phase == 1;
        }

        if(x > this.sideMargin && x < width - this.sideMargin && y > height + this.fireOffsetY + this.fireHeight && y < height + this.bottomMargin) {
            keyState &= -9;
            downPressed = phase == 1;
        }

        if(x > 0 && x < this.sideMargin && y > height + 1 && y < height + this.bottomMargin) {
            keyState &= -3;
            leftPressed = phase == 1;
        }

        if(x > width - this.sideMargin && x < width && y > height + 1 && y < height + this.bottomMargin) {
            keyState &= -5;
            rightPressed = phase == 1;
        }

        if(x > this.sideMargin && x < this.sideMargin + this.fireSpan && y > height + this.fireOffsetY && y < height + this.fireOffsetY + this.fireHeight) {
            keyState &= -17;
            firePressed = phase == 1;
        }

        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
    }

    // Draws the touch pad below the screen, overlaying the pressed part from the lower half of the image
    public final void drawControls(Graphics g, int screenW, int screenH, int viewW, int viewH) {
        int pressRegionX = 0;
        int pressRegionY = 0;
        int pressRegionW = 0;
        int pressRegionHeight = 0;
        int pressMarginX = 0;
        // The whole pad band, viewH tall below screenH, is first cleared to black; then the
        // unpressed pad from the top of touchImage is drawn with the clip two pixels short of
        // viewW.
        g.setClip(0, screenH, screenW, viewH);
        g.setColor(0);
        g.fillRect(0, screenH, screenW, viewH);
        g.setClip(0, screenH, viewW - 2, viewH);
        g.drawImage(touchImage, 0, screenH, 0);
        // At most one part is highlighted, checked in the order left, right, up, down, fire.
        // Drawing the image viewH higher shows its lower half inside that part's clip; these
        // rectangles are fixed pixel values, not derived from sideMargin or fireWidth.
        if(leftPressed) {
            g.setClip(0, screenH, 55, viewH);
            g.drawImage(touchImage, 0, screenH - viewH, 0);
        } else if(rightPressed) {
            g.setClip(184, screenH, 55, viewH);
            g.drawImage(touchImage, 0, screenH - viewH, 0);
        } else if(upPressed) {
            g.setClip(55, screenH, 130, 28);
            g.drawImage(touchImage, 0, screenH - viewH, 0);
        } else if(downPressed) {
            g.setClip(55, screenH + viewH - 28, 130, 28);
            g.drawImage(touchImage, 0, screenH - viewH, 0);
        } else if(firePressed) {
            g.setClip(55, screenH + 28, 130, 33);
            g.drawImage(touchImage, 0, screenH - viewH, 0);
        }

        // Restores the clip to the play area so the next frame's render is not confined to the
        // pad.
        g.setClip(0, 0, screenW, screenH);
    }
}
