/*
 * Shared game canvas that keeps all drawing and input state in static fields for the subclass
 * whose renderScene draws each frame. paint resets the viewport stack, draws the scene unless
 * Application.resetTiming is set, then lays the dialog, FPS and memory overlays and the loading
 * bar on top. Key and pointer callbacks set and clear bits in keysHeld; saveKeys copies them into
 * keysCurrent and keysLatched before a frame reads isKeyHeld or isKeyPressed, and latchKeys
 * afterward makes this frame's state the previous one. pushViewport and popViewport nest clip
 * rectangles on a five-slot stack.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// ---------------------------------------------------------------------------
// MainCanvas - full-screen game canvas: viewport stack, dialog overlay,
// FPS/memory overlays, key and pointer input
// ---------------------------------------------------------------------------
public abstract class MainCanvas extends GameCanvas {

    /**
     * Reduced by pushViewport to its intersection with each pushed rect and restored by
     * popViewport; paint pops back to the outermost one every frame.
     */
    public static Rect viewport = new Rect(0, 0, 208, 208); // current draw viewport
    public static int x = 208;
    public static int y = 208;
    /**
     * Pointer presses with nY less than this (184 on a 208-pixel canvas) arm the tap bit; presses
     * in the bottom 24 rows do not.
     */
    public static int z = y - 24; // bottom control zone start in canvas coords
    /**
     * pushViewport writes to viewportStack[viewportDepth] and then increments it, so no more than
     * five pushes may be outstanding at once.
     */
    private static int viewportStackSize = 5;
    private static Rect[] viewportStack = new Rect[viewportStackSize];
    private static int viewportDepth = 0;
    public static boolean dialogVisible = false;
    private static boolean dialogDismissed = false; // set on close, cleared on next latchKeys()
    public static int scaleFactorX = 65536; // canvas width / target width, 16.16 fixed point
    public static int scaleFactorY = 65536; // canvas height / target height, 16.16 fixed point
    public static int visibleCount = 0; // incremented on show, decremented on hide
    public static int frameCount = 0; // total paint() calls since startup
    /**
     * Live key bits written by the key and pointer callbacks, which can run between frames; frame
     * logic reads the snapshot in keysCurrent instead.
     */
    private static int keysHeld = 0;
    /**
     * Bits released while they were absent from keysCurrent, meaning the release came before any
     * saveKeys saw the key down.
     */
    private static int keysChanged = 0;
    public static int keysPrevious = 0;
    public static int keysLatched = 0;
    public static int keysCurrent = 0;
    private static boolean showFps = false;
    private static boolean showMemory = false;
    public static boolean cheatEntered = false;
    // cheat code sequence buffer
    public final int[] cheatCode = { 0x31, 0x33, 0x37, 0x39 };
    /**
     * Count of cheatCode entries matched in a row by consecutive keyPressed calls; a mismatch
     * restarts it at zero and a full match sets cheatEntered.
     */
    public static int cheatIndex = 0;

    public static MainCanvas current = null;
    public static int pointerDownX;
    public static int pointerDownY;

    // -----------------------------------------------------------------------

    public MainCanvas(boolean suppressKeys) {
        // GameCanvas(false) keeps keyPressed and keyReleased events delivered, which the whole key
        // system depends on.
        super(false);
        setFullScreenMode(true);

        // Each slot gets its own Rect so pushViewport can copy field values into it without
        // allocating.
        for(int i = 0; i < viewportStack.length; i++)
            viewportStack[i] = new Rect(0, 0, x, y);

        y = x = 208;
    }

    public abstract void renderScene(final Graphics g);

    // -----------------------------------------------------------------------
    // SCALE / VIEWPORT
    // -----------------------------------------------------------------------

    public static final void setViewScale(final int nWidth, final int nHeight) {
        // Both sizes are lifted to 16.16 and divided, so a 208-pixel canvas against nWidth 104
        // gives scaleFactorX 131072, i.e. 2.0; x and y must already hold the canvas size.
        scaleFactorX = FixedMath.div(x < 0 ? -(-x << 16) : x << 16, nWidth < 0 ? -(-nWidth << 16) : nWidth << 16);
        scaleFactorY = FixedMath.div(y < 0 ? -(-y << 16) : y << 16, nHeight < 0 ? -(-nHeight << 16) : nHeight << 16);
    }

    public static final int scaleX(final int nPixels) {
        final int s = scaleFactorX;
        int i;
        // The pixel count becomes 16.16, is multiplied by the factor and its integer part taken
        // toward zero: factor 131072 turns 10 into 20 and -10 into -20.
        if((i = FixedMath.mulSigned(s, nPixels < 0 ? -(-nPixels << 16) : nPixels << 16)) < 0) i = -(-i >> 16);
        else i >>= 16;
        return i;
    }

    public static final int scaleY(final int nY) {
        final int s = scaleFactorY;
        int i;
        if((i = FixedMath.mulSigned(s, nY < 0 ? -(-nY << 16) : nY << 16)) < 0) i = -(-i >> 16);
        else i >>= 16;
        return i;
    }

    public static final void pushViewport(final Rect rect) {
        // The current viewport is saved by value into the slot rather than by reference, because
        // the steps below modify viewport in place.
        viewportStack[viewportDepth].left = viewport.left;
        viewportStack[viewportDepth].top = viewport.top;
        viewportStack[viewportDepth].width = viewport.width;
        viewportStack[viewportDepth].height = viewport.height;
        final int n = rect.left + rect.width;
        final int n2 = rect.top + rect.height;
        final int min = viewport.left + viewport.width;
        final int min2 = viewport.top + viewport.height;
        // Intersection: with viewport 0,0,208,208 and rect 10,20,300,50 the result is left 10, top
        // 20, width min(310,208)-10 = 198, height 50; a rect outside the viewport leaves a width
        // or height of zero or less.
        viewport.left = FixedMath.max(rect.left, viewport.left);
        viewport.top = FixedMath.max(rect.top, viewport.top);
        viewport.width = (short) (FixedMath.min(n, min) - viewport.left);
        viewport.height = (short) (FixedMath.min(n2, min2) - viewport.top);
        viewportDepth++;
    }

    public static final void popViewport() {
        // Popping at depth zero does nothing, so extra pops are harmless and popAllViewports
        // always ends at the outermost viewport.
        if(viewportDepth > 0) {
            viewportDepth--;
            viewport.left = viewportStack[viewportDepth].left;
            viewport.top = viewportStack[viewportDepth].top;
            viewport.width = viewportStack[viewportDepth].width;
            viewport.height = viewportStack[viewportDepth].height;
        }
    }

    public static final void popAllViewports() {
        while(viewportDepth > 0)
            popViewport();
    }

    // -----------------------------------------------------------------------
    // DISPLAY / REPAINT
    // -----------------------------------------------------------------------

    public static final void show(final MainCanvas canvas) {
        // current is what repaintCanvas repaints, so it is set together with making the canvas the
        // displayed one.
        current = canvas;
        Application.display.setCurrent(canvas);
    }

    public static final void repaintCanvas() {
        if(current != null) {
            current.repaint();
            // serviceRepaints blocks until the pending paint has run, so the frame is drawn before
            // this returns.
            current.serviceRepaints();
        }
    }

    public final void paint(final Graphics g) {
        // Viewports left pushed by the previous frame are dropped so each frame starts from the
        // outermost one.
        popAllViewports();
        if(!Application.resetTiming) {
            // Exceptions from the scene are printed and swallowed so the overlays and loading bar
            // below still get drawn.
            try {
                renderScene(g);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        if(dialogVisible)
            drawDialog(g);
        if(showFps) {
            g.setClip(0, 0, x, y);
            g.setColor(0xff3f3f3f);
            g.fillRect(0, 0, 80, 16);
            g.setColor(0xffffffff);
            int n;
            // Integer part of FixedMath.div(65536, frameScale), with zero shown when frameScale is
            // zero instead of dividing by it.
            if((n = Application.frameScale != 0 ? FixedMath.div(65536, Application.frameScale) : 0) < 0)
                n = -(-n >> 16);
            else
                n >>= 16;
            final String paddedString = Application.padNumber(Application.frameTime, 3, ' ');
            final String paddedString2 = Application.padNumber(n, 3, ' ');
            g.drawString((new StringBuffer()).append(paddedString).append("ms, ").append(paddedString2).append("fps").toString(), 0, 0, 20);
        }
        if(showMemory) {
            // Collecting first keeps garbage out of freeMemory; the line shows startMemory minus
            // free, plus free, equals startMemory.
            Runtime.getRuntime().gc();
            final long freeMemory = Runtime.getRuntime().freeMemory();
            final long n2 = Application.startMemory - freeMemory;
            g.setClip(0, 0, x, y);
            g.setColor(0xffffff);
            g.fillRect(0, 0, x, 24);
            g.setColor(0);
            g.drawString((new StringBuffer()).append("").append(n2).append("+").append(freeMemory).append("=").append(Application.startMemory).toString(), 0, 0, 20);
        }
        // While timing is being reset the scene was skipped above, the loading bar is drawn over
        // everything, and Application.stopping stays true until a normal frame clears it.
        if(Application.resetTiming) {
            drawLoading(g);
            Application.stopping = true;
        } else {
            Application.stopping = false;
        }
        frameCount++;
    }

    // -----------------------------------------------------------------------
    // CANVAS CALLBACKS
    // -----------------------------------------------------------------------

    public final void hideNotify() {
        visibleCount--;
        if(Application.instance != null) Application.instance.onIdle();
        // Clearing here means no key bit set before hiding survives to the next showNotify.
        clearKeys();
        super.hideNotify();
    }

    public final void showNotify() {
        if(dialogVisible)
            Audio.setMode(0);
        visibleCount++;
        clearKeys();
        super.showNotify();
    }

    // -----------------------------------------------------------------------
    // KEY SYSTEM
    // -----------------------------------------------------------------------

    public static final void saveKeys() {
        // Snapshot step, called once per frame before any key query: it copies the live held bits
        // and the released-early bits so the frame sees one stable state.
        keysCurrent = keysHeld;
        keysLatched = keysChanged;
    }

    public static final void latchKeys() {
        // Bits reported through keysLatched this frame are removed from keysChanged, and
        // keysCurrent becomes the previous state that isKeyPressed compares against next frame.
        keysChanged &= ~keysLatched;
        keysPrevious = keysCurrent;
        if(dialogDismissed) dialogDismissed = false;
    }

    public static final boolean isKeyHeld(final int keymask) {
        if((keysCurrent & keymask) != 0L) return true;
        return false;
    }

    public static final boolean isKeyPressed(final int keymask) {
        // True when a masked bit differs from last frame and is either down now or latched; a key
        // down now but up last frame counts, one down in both frames does not.
        if(((keysCurrent ^ keysPrevious) & (keysCurrent | keysLatched) & keymask) != 0L) return true;
        return false;
    }

    public final void keyPressed(int keyCode) {
        // Key code -10 is ignored entirely, even by the cheat match.
        if(keyCode == -10) return;
        int n3 = keyCode;
        // cheat code sequence check
        if(cheatIndex >= cheatCode.length) cheatIndex = 0;
        // The cheat match runs before the started and dialog checks, so it counts presses even
        // while input is otherwise ignored.
        if(n3 == cheatCode[cheatIndex]) {
            cheatIndex++;
            if(cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                cheatEntered = true;
            }
        } else {
            cheatIndex = 0;
        }
        if(n3 == -7) n3 = -7;
        if(!Application.started) return;
        Application.paused = false; // any key press resumes
        // With the dialog up, presses only resume the game and feed the cheat match; no key bits
        // are set.
        if(dialogVisible) return;
        // any digit key
        if(n3 >= 48 && n3 <= 57)
            keysHeld |= 0x20000;
        // Key code -6 sets 0x8000 and codes -7 and -8 set 0x10000; these three are kept from
        // setting 0x0010 through game action 8 below.
        if(n3 == -6)
            keysHeld |= 0x8000;
        if(n3 == -7 || n3 == -8)
            keysHeld |= 0x10000;
        try {
            // Game actions 1, 2, 5, 6 and 8 are the MIDP UP, LEFT, RIGHT, DOWN and FIRE; the digit
            // switch below can set the same bit again, which OR makes harmless.
            switch(getGameAction(n3)) {
            case 1: keysHeld |= 0x0001; break;
            case 2: keysHeld |= 0x0002; break;
            case 5: keysHeld |= 0x0004; break;
            case 6: keysHeld |= 0x0008; break;
            case 8:
                if(n3 != -6 && n3 != -7 && n3 != -8)
                    keysHeld |= 0x0010;
                break;
            default: break;
            }
            switch(n3) {
            case 50: keysHeld |= 0x0001; break; // '2' → UP
            case 52: keysHeld |= 0x0002; break; // '4' → LEFT
            case 54: keysHeld |= 0x0004; break; // '6' → RIGHT
            case 56: keysHeld |= 0x0008; break; // '8' → DOWN
            case 53: keysHeld |= 0x0010; break; // '5' → SELECT (confirm/fire)
            case 49: keysHeld |= 0x0020; break; // '1' → NUM1
            case 51: keysHeld |= 0x0040; break; // '3' → NUM3
            case 55: keysHeld |= 0x0080; break; // '7' → NUM7
            case 57: keysHeld |= 0x0100; break; // '9' → NUM9
            case 48: keysHeld |= 0x1000; break; // '0' → NUM0
            case 35: keysHeld |= 0x2000; break; // '#' → HASH
            case 42: keysHeld |= 0x4000; break; // '*' → STAR
            default: break;
            }
        } catch(final Exception ex) {}
    }

    public final void keyReleased(final int keyCode) {
        super.keyReleased(keyCode);
        if(!Application.started) return;
        // While the dialog shows, only isBackKey codes close it and are consumed; other releases
        // still clear their bits below.
        if(dialogVisible) {
            if(isBackKey(keyCode)) { // fire or '5' closes the dialog
                hideDialog();
                return;
            }
        }
        // keysHeld before this release, XORed below with the new value to find which bits this
        // release cleared.
        int n2 = keysHeld;
        if(keyCode == -6)
            keysHeld &= ~0x8000;
        if(keyCode == -7 || keyCode == -8)
            keysHeld &= ~0x10000;
        if(keyCode >= 48 && keyCode <= 57)
            keysHeld &= ~0x20000;
        try {
            switch(getGameAction(keyCode)) {
            case 1: keysHeld &= ~0x0001; break;
            case 2: keysHeld &= ~0x0002; break;
            case 5: keysHeld &= ~0x0004; break;
            case 6: keysHeld &= ~0x0008; break;
            case 8: keysHeld &= ~0x0010; break;
            default: break;
            }
            switch(keyCode) {
            case 50: keysHeld &= ~0x0001; break; // '2' → UP
            case 52: keysHeld &= ~0x0002; break; // '4' → LEFT
            case 54: keysHeld &= ~0x0004; break; // '6' → RIGHT
            case 56: keysHeld &= ~0x0008; break; // '8' → DOWN
            case 53: keysHeld &= ~0x0010; break; // '5' → SELECT
            case 49: keysHeld &= ~0x0020; break; // '1' → NUM1
            case 51: keysHeld &= ~0x0040; break; // '3' → NUM3
            case 55: keysHeld &= ~0x0080; break; // '7' → NUM7
            case 57: keysHeld &= ~0x0100; break; // '9' → NUM9
            case 48: keysHeld &= ~0x1000; break; // '0' → NUM0
            case 35: keysHeld &= ~0x2000; break; // '#' → HASH
            case 42: keysHeld &= ~0x4000; break; // '*' → STAR
            default: break;
            }
        } catch(final Exception ex) {}
        n2 ^= keysHeld;
        // A cleared bit goes into keysChanged only if the current snapshot did not have it down,
        // so the release is remembered for the next saveKeys.
        if(n2 != 0 && (n2 & keysCurrent) == 0)
            keysChanged |= n2;
    }

    /**
     * Every key word is reset, snapshot and previous state included, so no press or pending
     * release carries over.
     */
    public static final void clearKeys() {
        keysCurrent = 0;
        keysPrevious = 0;
        keysHeld = 0;
        keysChanged = 0;
        keysLatched = 0;
    }

    // -----------------------------------------------------------------------
    // POINTER SYSTEM
    // -----------------------------------------------------------------------

    public final void pointerPressed(final int nX, final int nY) {
        pointerDownX = nX;
        pointerDownY = nY;
        // the '5' of the last tap is released here, after a frame has seen it pressed
        if(!dialogVisible) keyReleased('5');
        // Only presses above z arm the tap bit that pointerReleased checks.
        if(nY < z) keysHeld |= 0x0800; // POINTER_TAP
    }

    // pen drags are ignored
    public final void pointerDragged(final int nX, final int nY) {
    }

    // a short tap acts like pressing '5'
    public final void pointerReleased(final int nX, final int nY) {
        // A release within 2 pixels of the press on both axes counts as a tap, but isKeyHeld reads
        // keysCurrent, so saveKeys must have run while the pointer was down; the '5' pressed here
        // is released on the next pointerPressed.
        if(FixedMath.abs(pointerDownX - nX) < 3 && FixedMath.abs(pointerDownY - nY) < 3 && isKeyHeld(0x0800)) keyPressed('5');
        keysHeld &= ~0x0800;
    }

    // -----------------------------------------------------------------------
    // DIALOG SYSTEM
    // -----------------------------------------------------------------------

    public static final void showDialog() {
        dialogVisible = true;
    }

    public static final void hideDialog() {
        dialogVisible = false;
        dialogDismissed = true;
    }

    /**
     * Key code -5 and '5' count as back keys; keyReleased uses this to close the dialog.
     */
    public static final boolean isBackKey(int keyCode) {
        if(keyCode == -5) return true;
        if(keyCode == '5') return true;
        return false;
    }

    // -----------------------------------------------------------------------
    // DIALOG RENDERING
    // -----------------------------------------------------------------------

    public final void drawDialog(final Graphics g) {
        if(Sprite.clipPending) {
            // A pending clip request from Sprite is answered by widening the clip to twice the
            // canvas size and clearing the flag.
            g.setClip(0, 0, x * 2, y * 2);
            Sprite.clipPending = false;
        }
        g.setColor(0);
        // Black lines on every other row darken the whole canvas behind the box.
        for(int i = 0; i < y; i += 2)
            g.drawLine(0, i, x, i);
        // Without the small font only the darkening is drawn.
        if(Resources.smallFont == null) return;
        final short stringWidth = Resources.smallFont.getStringWidth((new StringBuffer()).append("").append(Strings.get(13)).append("").toString());
        final short stringWidth2 = Resources.smallFont.getStringWidth((new StringBuffer()).append("").append(Strings.get(14)).append("").toString());
        final short stringWidth3 = Resources.smallFont.getStringWidth((new StringBuffer()).append("").append(Strings.get(15)).append("").toString());
        // The box is 16 pixels wider than the widest of the three lines and three font heights
        // tall, plus 4 pixels above and below, centred horizontally.
        final int n = FixedMath.max(FixedMath.max(stringWidth, stringWidth2), stringWidth3) + 16;
        final int n2 = Resources.smallFont.getHeight() * 3;
        final int n3 = (x - n) / 2;
        // The top line sits one font height above the vertical centre, so the three lines fill
        // rows from n4 to n4 plus three font heights.
        final int n4 = y / 2 - Resources.smallFont.getHeight();
        // background fill
        g.setColor(0xc67000);
        g.fillRect(n3, n4 - 4, n, n2 + 8);
        // border
        g.setColor(0xff0000);
        g.drawRect(n3, n4 - 4, n, n2 + 8);
        // A second rectangle one pixel further out gives the border a two-pixel thickness.
        g.drawRect(n3 - 1, n4 - 5, n + 2, n2 + 10);
        // text
        Resources.smallFont.drawString(g, (new StringBuffer()).append("").append(Strings.get(13)).append("").toString(), (x - stringWidth) / 2, n4, viewport);
        Resources.smallFont.drawString(g, (new StringBuffer()).append("").append(Strings.get(14)).append("").toString(), (x - stringWidth2) / 2, y / 2, viewport);
        Resources.smallFont.drawString(g, (new StringBuffer()).append("").append(Strings.get(15)).append("").toString(), (x - stringWidth3) / 2, y / 2 + Resources.smallFont.getHeight(), viewport);
    }

    // -----------------------------------------------------------------------
    // LOADING SCREEN
    // -----------------------------------------------------------------------

    public final void drawLoading(final Graphics g) {
        if(Sprite.clipPending) {
            g.setClip(0, 0, x * 2, y * 2);
            Sprite.clipPending = false;
        }
        try {
            if(Resources.bigFont != null) {
                // Strings.get(59) with an ellipsis, centred in a bar one small-font height plus 2
                // tall at the bottom of the canvas.
                final String text = (new StringBuffer()).append("").append(Strings.get(59)).append("").append("...").toString();
                final short w = Resources.smallFont.getStringWidth(text);
                final int barHeight = Resources.smallFont.getHeight() + 2;
                final int barY = y - barHeight;

                g.setColor(0);
                // The fill starts 4 pixels above the bar and runs 4 below it, covering whatever
                // overlay was drawn in that strip.
                g.fillRect(0, barY - 4, x, barHeight + 8);
                g.setColor(0);
                g.fillRect(0, barY - 4, x, 2);
                Resources.smallFont.drawString(g,
                    text,
                    (x - w) / 2,
                    barY + (barHeight - Resources.bigFont.getHeight()) / 2,
                    viewport);
            }
        } catch(final Exception e) {
            // fallback text when drawing the loading bar failed
            if(Resources.bigFont != null) {
                // On failure the same bar is drawn with a fixed text in place of the string table
                // entry.
                final String text = (new StringBuffer()).append("").append(Strings.get(59)).append("").append("...").toString();
                final short w = Resources.smallFont.getStringWidth("OH NO !");
                final int barHeight = Resources.smallFont.getHeight() + 2;
                final int barY = y - barHeight;

                g.setColor(0);
                g.fillRect(0, barY - 4, x, barHeight + 8);
                g.setColor(0);
                g.fillRect(0, barY - 4, x, 2);
                Resources.smallFont.drawString(g,
                    "OH NO !",
                    (x - w) / 2,
                    barY + (barHeight - Resources.bigFont.getHeight()) / 2,
                    viewport);
            }
        }
    }
}
