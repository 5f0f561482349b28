package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Base canvas: renders into a back buffer, tracks key and pointer input as bitmasks.
public abstract class GameView extends GameCanvas {

    public static        Rect viewport      = new Rect(0,0,360,640);
    public static int      screenWidth  = 360;
    public static int      screenHeight = 640;
    public static int      softKeyY     = screenHeight - 24;

    private static int      clipStackSize = 5;
    private static Rect[] _clipStack = new Rect[clipStackSize];
    private static int      _clipDepth  = 0;

    public static boolean menuOpen = false;

    /** True between beginFrameInput() and endFrameInput() */
    public static boolean frameInputActive = false;

    /** Deferred: finish closing the menu at the next endFrameInput() */
    public static boolean closeMenuPending = false;

    // ── Scale factors (16.16 fixed point) ─────────────────────────────────────
    public static int scaleX = 0x10000;   // 65536 = 1.0
    public static int scaleY = 0x10000;

    /** Back-buffer image */
    private static Image    _back;

    /** Graphics context of back buffer */
    private static Graphics _g;

    /** Incremented on showNotify(), decremented on hideNotify() */
    public static int showCount = 0;

    // ── Input globals ─────────────────────────────────────────────────────────
    /** Number of frames painted */
    public static int frameCount = 0;

    /** Polled keyboard bitmask updated by keyPressed/keyReleased */
    public static int keyState = 0;

    /** Bits that changed on release since the last endFrameInput() */
    private static int _keyPressed      = 0;

    public static int _latchedKeys    = 0;  // _keyPressed snapshot for the current frame
    public static int frameKeyState   = 0;  // keyState snapshot for the current frame
    public static int _lastKeyState   = 0;  // frameKeyState from previous frame (edge detection)

    /** True after the key sequence *#1379 has been entered */
    public static boolean cheatCodeMatched = false;

    /** Key sequence watched by keyPressed(): *#1379 */
    public final int[] cheatCode = { Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM1,
                                     Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9 };
    public static       int     cheatIndex = 0; // current position in cheatCode[]

    /** The currently shown GameView, set by show(). */
    public static GameView current = null;

    /** Frames to wait before drawing the menu overlay */
    private int repaintCount = -1;

    // ── Pointer state ─────────────────────────────────────────────────────────
    /** Position of the last pointerPressed() */
    public static int pointerX = 0, pointerY = 0;

    /** Position of the last pointer event of any kind */
    public static int _lastPtrX = 0, _lastPtrY = 0;

    /** True while renderOffscreen() is drawing; paint() does nothing then */
    public static boolean renderingOffscreen = false;

    /** Cached off-screen render drawn behind the wrong-size overlay */
    public static Image stackBuf;

    public GameView(boolean suppressKeyEvents) {
        super(false);  // key events are delivered to keyPressed/keyReleased
        setFullScreenMode(true);
        // The clip slots are sized from the current screenWidth and screenHeight, before those are
        // reset to 360×640 below.
        for (int i = 0; i < _clipStack.length; i++) _clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
        screenWidth = 360;
        screenHeight = 640;
        // The back buffer always matches the fixed 360×640 layout. paint only draws the game at
        // that canvas size.
        _back = Image.createImage(screenWidth, screenHeight);
        _g    = _back.getGraphics();
    }

    /** All game rendering goes here. Called once per frame. */
    public abstract void drawFrame(Graphics g);

    /**
     * Compute scale factors mapping the reference size onto screenWidth×screenHeight.
     *
     * @param whiteRef Reference display width
     * @param hFull Reference display height
     */
    public static final void setReferenceSize(int whiteRef, int hFull) {
        // 16.16 quotient of screen size over reference size. For example, screenWidth 360 and
        // whiteRef 240 give 0x18000, which is 1.5. The numerator is widened to long before the
        // second shift so the 32.32 value does not overflow. A reference size of 0 makes this
        // divide by zero.
        scaleX = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16)
                / (whiteRef < 0 ? -(-whiteRef << 16) : whiteRef << 16));
        scaleY = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16)
                / (hFull < 0 ? -(-hFull << 16) : hFull << 16));
    }

    /** Map a design X to screen X, truncating toward zero. */
    public static final int mapX(int whiteRef) {
        // Negative inputs are shifted as magnitudes and negated, so the sign stays on the
        // fixed-point value.
        int fixed = whiteRef < 0 ? -(-whiteRef << 16) : whiteRef << 16;
        int v = ((scaleX ^ fixed) & 0x8000000) != 0
                ? -(int) ((long) -scaleX * fixed >> 16)
                : (int) ((long) scaleX * fixed >> 16);
        // Drops the 16 fraction bits toward zero. For example, scaleX 0x18000 and input 100 give
        // 150, and input -101 gives -151 rather than -152.
        return (v < 0) ? -(-v >> 16) : (v >> 16);
    }

    /** Map a design Y to screen Y, truncating toward zero. */
    public static final int mapY(int hFull) {
        // Same conversion as mapX, using scaleY.
        int fixed = hFull < 0 ? -(-hFull << 16) : hFull << 16;
        int v = ((scaleY ^ fixed) & 0x8000000) != 0
                ? -(int) ((long) -scaleY * fixed >> 16)
                : (int) ((long) scaleY * fixed >> 16);
        // Truncates toward zero, as in mapX.
        return (v < 0) ? -(-v >> 16) : (v >> 16);
    }

    /** Push the current clip and intersect it with c. */
    public static final void pushClip(Rect c) {
        // Saves the current viewport into this depth's slot before narrowing it, so popClip
        // restores it exactly. Only 5 slots exist, so pushes must be balanced by pops.
        _clipStack[_clipDepth].x = viewport.x; _clipStack[_clipDepth].y = viewport.y;
        _clipStack[_clipDepth].width = viewport.width; _clipStack[_clipDepth].height = viewport.height;
        int right = c.x + c.width, bottom = c.y + c.height;
        int curright = viewport.x + viewport.width, curbottom = viewport.y + viewport.height;
        // The new viewport is the intersection of c and the old one. If they do not overlap, width
        // or height comes out zero or negative.
        viewport.x = (c.x > viewport.x) ? c.x : viewport.x;
        viewport.y = (c.y > viewport.y) ? c.y : viewport.y;
        // Width and height are stored through a short cast, so spans must stay within the short
        // range.
        viewport.width = (short)((right < curright ? right : curright) - viewport.x);
        viewport.height = (short)((bottom < curbottom ? bottom : curbottom) - viewport.y);
        _clipDepth++;
    }

    /** Restore clip from push. */
    public static final void popClip() {
        // An extra pop at depth 0 is ignored, so resetClip can always run.
        if (_clipDepth > 0) {
            _clipDepth--;
            viewport.x = _clipStack[_clipDepth].x; viewport.y = _clipStack[_clipDepth].y;
            viewport.width = _clipStack[_clipDepth].width; viewport.height = _clipStack[_clipDepth].height;
        }
    }

    /** Drain the clip stack. */
    public static final void resetClip() {
        while (_clipDepth > 0) popClip();
    }

    /** Make dst the current view and show it. */
    public static final void show(GameView dst) {
        current = dst;
        Application.display.setCurrent(dst);
    }

    /** Trigger immediate repaint of the current GameView. */
    public static final void repaintCurrent() {
        if (current != null) {
            current.repaint();
            current.serviceRepaints();
        }
    }

    public final void paint(Graphics s) {
        // Landscape: show a three-line notice instead of the game.
        if (getWidth() > getHeight()) {
            Application.controller.pause();
            Application.controller.halt();
            s.setColor(0x000000);
            s.fillRect(0, 0, getWidth(), getHeight());
            // Centers a block five line heights tall. The lines are spaced two line heights apart:
            // first, first+2, first+4.
            int centerY = (getHeight() - Globals.font.lineHeight() * 5) >> 1;
            int lineHeight = Globals.font.lineHeight() << 1;
            Globals.font.drawText(s, Strings.get(3), (getWidth() - Globals.font.textWidth(Strings.get(3))) / 2, centerY,
                    new Rect(0, 0, getWidth(), getHeight()));
            Globals.font.drawText(s, Strings.get(4), (getWidth() - Globals.font.textWidth(Strings.get(4))) / 2, centerY + lineHeight,
                    new Rect(0, 0, getWidth(), getHeight()));
            Globals.font.drawText(s, Strings.get(5), (getWidth() - Globals.font.textWidth(Strings.get(5))) / 2, centerY + (lineHeight << 1),
                    new Rect(0, 0, getWidth(), getHeight()));
            return;
        }
        // While renderOffscreen is calling drawFrame, painting is skipped so the back buffer is
        // not drawn in the same pass.
        if (renderingOffscreen) return;

        Graphics screen = s;
        Graphics buf    = _g;

        // Each frame starts at clip depth 0, so a push left unpopped by the last frame cannot
        // shrink this one.
        resetClip();

        if (getWidth() == 360 && getHeight() == 640) {
            // repaintCount counts down once per paint while the menu is open, and the dialog is
            // only drawn after it drops below zero. During those wait frames nothing new is drawn,
            // and the old back buffer is shown again.
            if (menuOpen && repaintCount-- < 0) {
                drawDialog(buf);
            } else if (!Application.paused) {
                // invalidate the cached render when drawing the game
                if (stackBuf != null) stackBuf = null;
                try { drawFrame(buf); } catch (Exception e) { e.printStackTrace(); }
            }
        } else {
            // Unexpected canvas size: pause and show a notice.
            if (repaintCount < 0) {
                Application.controller.pause();
                Application.controller.halt();
                repaintCount = 2;
            }
            // The cached render is drawn and then fully covered by the black fill, so only the
            // notice box stays visible.
            drawCached(buf);
            buf.setColor(0x000000);
            buf.fillRect(0, 0, getWidth(), getHeight());
            drawTitledMenu(buf, getWidth(), getHeight());
        }

        if (Application.paused) {
            drawBottomBar(buf);
            Application.pausedOverlayShown = true;
        } else {
            Application.pausedOverlayShown = false;
        }

        // Everything is drawn into _back first and copied to the screen in one call.
        screen.drawImage(_back, 0, 0, Graphics.LEFT | Graphics.TOP);
        frameCount++;
    }

    // =========================================================================
    // App lifecycle
    // =========================================================================

    public final void hideNotify() {
        showCount--;
        // Pauses only when no show is left outstanding, so several showNotify calls need matching
        // hides first.
        if (Application.controller != null && showCount <= 0) Application.controller.pause();
        resetKeys();
        super.hideNotify();
    }

    public final void showNotify() {
        if (menuOpen) {
            // Opening while the menu is up resets the dialog state.
            Dialogs.reset(0);
        }
        showCount++;
        resetKeys();
        super.showNotify();
    }

    // =========================================================================
    // Frame input: beginFrameInput() snapshots the key state for the frame,
    // endFrameInput() clears the consumed edges.
    // =========================================================================

    /** Begin latched-input phase. */
    public static final void beginFrameInput() {
        // Snapshots both masks so every query in one frame sees the same input, even if key events
        // arrive mid-frame.
        frameKeyState = keyState;
        _latchedKeys  = _keyPressed;
        frameInputActive = true;
    }

    /** End latched-input phase. */
    public static final void endFrameInput() {
        frameInputActive = false;
        // Clears only the taps this frame consumed. A tap latched after beginFrameInput survives
        // to the next frame.
        _keyPressed &= ~_latchedKeys;   // clear latched bits from accumulator
        // The previous-frame state used by isKeyPressed and isKeyReleased for edge detection.
        _lastKeyState = frameKeyState;
        // Resume is deferred to here so the rest of the frame runs with the menu state unchanged.
        if (closeMenuPending) {
            Application.controller.resume();
            closeMenuPending = false;
        }
    }

    /** True while key is held or was pressed and released since the last frame. */
    public static final boolean isKeyHeld(int mask) {
        return ((frameKeyState | _latchedKeys) & mask) != 0;
    }

    /** True on the first frame a key is down, or if it was tapped since the last frame. */
    public static final boolean isKeyPressed(int mask) {
        // A bit that is set now and was clear last frame counts as a new press. A latched tap also
        // counts as a press, even though the key is already up.
        return (((frameKeyState ^ _lastKeyState) & frameKeyState & mask) != 0)
            || ((_latchedKeys & mask) != 0);
    }

    /** True on the first frame a key is up, or if it was tapped since the last frame. */
    public static final boolean isKeyReleased(int mask) {
        // A bit that was set last frame and is clear now counts as a release. Latched taps count
        // as releases too.
        return ((((frameKeyState ^ _lastKeyState) & _lastKeyState) & mask) != 0)
            || ((_latchedKeys & mask) != 0);
    }

    // Key bits: 0x1 up, 0x2 left, 0x4 right, 0x8 down, 0x10 fire,
    // 0x20 '1', 0x40 '3', 0x80 '7', 0x100 '9', 0x800 pointer, 0x1000 '0',
    // 0x2000 '#', 0x4000 '*', 0x8000 left soft key, 0x10000 right soft key,
    // 0x20000 any digit.
    public final void keyPressed(int code) {
        if (!Application.running) return;
        if (Application.paused) return;
        Application.idle = false;
        if (menuOpen) return;

        // Cheat code sequence detector; a wrong key restarts the sequence.
        if(cheatIndex >= cheatCode.length) cheatIndex = 0;
        if (code == cheatCode[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatCode.length) {
                cheatIndex = 0;
                cheatCodeMatched = true;
            }
        } else {
            // A wrong key restarts the sequence at the beginning, even if that key is the first
            // code.
            cheatIndex = 0;
        }

        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            // Every digit also sets the any-digit bit, on top of its own bit below.
            keyState |= 0x20000;
        }

        // Soft keys
        if (code == -6) keyState |= 0x8000;
        // -6 and -7 are the soft-key codes; they set the left and right soft-key bits.
        if (code == -7) keyState |= 0x10000;

        // getGameAction() may throw for unknown key codes
        try {
            switch (getGameAction(code)) {
                case Canvas.UP:    keyState |= 0x1;     break;
                case Canvas.LEFT:  keyState |= 0x2;   break;
                case Canvas.RIGHT: keyState |= 0x4;  break;
                case Canvas.DOWN:  keyState |= 0x8;   break;
                case Canvas.FIRE:
                    // soft keys can be reported as FIRE; exclude them
                    if (code != -6      && code != -7
                        && code != -11     && code != -10) {
                        keyState |= 0x10;
                    }
                    break;
                default: break;
            }
            switch (code) {
                // Code -11 sets both the right soft-key bit and the any-digit bit.
                case -11:              keyState |= 0x30000; break;
                case Canvas.KEY_POUND: keyState |= 0x2000; break;
                case Canvas.KEY_STAR:  keyState |= 0x4000; break;
                case Canvas.KEY_NUM0:  keyState |= 0x1000; break;
                case Canvas.KEY_NUM1:  keyState |= 0x20;   break;
                // Keys 2, 4, 6 and 8 share bits with up, left, right and down, and key 5 shares
                // the fire bit. Releasing either key in a pair clears the shared bit for both.
                case Canvas.KEY_NUM2:  keyState |= 0x1;    break;
                case Canvas.KEY_NUM3:  keyState |= 0x40;   break;
                case Canvas.KEY_NUM4:  keyState |= 0x2;    break;
                case Canvas.KEY_NUM5:  keyState |= 0x10;   break;
                case Canvas.KEY_NUM6:  keyState |= 0x4;    break;
                case Canvas.KEY_NUM7:  keyState |= 0x80;   break;
                case Canvas.KEY_NUM8:  keyState |= 0x8;    break;
                case Canvas.KEY_NUM9:  keyState |= 0x100;  break;
                default: break;
            }
        } catch (Exception e) {}
    }

    public final void keyReleased(int code) {
        super.keyReleased(code);
        if (!Application.running) return;
        // OK key closes the open menu
        if (menuOpen && isOkKey(code) && !Application.paused) {
            // The OK key is consumed by closing the menu, so its key bits are not cleared here.
            closeMenu();
            return;
        }
        // Snapshot keyState before clearing so changed bits can be computed after.
        int before = keyState;
        if (code == -6) keyState &= ~0x8000;
        if (code == -7) keyState &= ~0x10000;
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) {
            keyState &= ~0x20000;
        }
        try {
            switch (getGameAction(code)) {
                case Canvas.UP:    keyState &= ~0x1;    break;
                case Canvas.LEFT:  keyState &= ~0x2;  break;
                case Canvas.RIGHT: keyState &= ~0x4; break;
                case Canvas.DOWN:  keyState &= ~0x8;  break;
                case Canvas.FIRE:  keyState &= ~0x10;  break;
                default: break;
            }
            switch (code) {
                case -11:              keyState &= ~0x30000; break;
                case Canvas.KEY_POUND: keyState &= ~0x2000; break;
                case Canvas.KEY_STAR:  keyState &= ~0x4000; break;
                case Canvas.KEY_NUM0:  keyState &= ~0x1000; break;
                case Canvas.KEY_NUM1:  keyState &= ~0x20;   break;
                case Canvas.KEY_NUM2:  keyState &= ~0x1;    break;
                case Canvas.KEY_NUM3:  keyState &= ~0x40;   break;
                case Canvas.KEY_NUM4:  keyState &= ~0x2;    break;
                case Canvas.KEY_NUM5:  keyState &= ~0x10;   break;
                case Canvas.KEY_NUM6:  keyState &= ~0x4;    break;
                case Canvas.KEY_NUM7:  keyState &= ~0x80;   break;
                case Canvas.KEY_NUM8:  keyState &= ~0x8;    break;
                case Canvas.KEY_NUM9:  keyState &= ~0x100;  break;
                default: break;
            }
        } catch (Exception e) {}

        // Remember keys released before a frame saw them, so a quick tap is not lost.
        int changed = before ^ keyState;
        // If a key went down and up between two frames, frameKeyState never saw it. Such bits are
        // added to the tap accumulator so the next frame still reports the press.
        if (changed != 0
            && (changed & frameKeyState) == 0) {
            _keyPressed |= changed;
        }
    }

    /** Clear all key state. */
    public static final void resetKeys() {
        // Clears every mask together so no stale edge or latched tap survives a visibility change.
        keyState = _keyPressed = frameKeyState = _lastKeyState = _latchedKeys = 0;
    }

    // =========================================================================
    // Pointer input (touchscreen devices)
    // =========================================================================
    public final void pointerPressed(int x, int y) {
        pointerX = _lastPtrX = x;
        pointerY = _lastPtrY = y;
        // Soft-key tap zone: bottom area divided into left/right halves.
        if (y > softKeyY - 60) {
            if (x < screenWidth >> 1) keyPressed(-6);
            else                       keyPressed(-7);
        } else {
            keyState |= 0x800;
        }
        if (Globals.screenState == GameApp.playScreen) TouchHandler.press(x, y);
        // Menu: left third → 4, right third → 6, middle → 5
        if (Globals.screenState == MenuScreen.keypadMenu && y < softKeyY) {
            // A keypad tap sends a press and a release at once. The release latches the bit, so
            // the next frame still sees the key.
            if      (x < screenWidth / 3)       { keyPressed(Canvas.KEY_NUM4); keyReleased(Canvas.KEY_NUM4); }
            else if (x > 2 * screenWidth / 3)  { keyPressed(Canvas.KEY_NUM6); keyReleased(Canvas.KEY_NUM6); }
            else                                { keyPressed(Canvas.KEY_NUM5); keyReleased(Canvas.KEY_NUM5); }
        }
    }

    public final void pointerDragged(int x, int y) {
        _lastPtrX = x; _lastPtrY = y;
        if (Globals.screenState == GameApp.playScreen) TouchHandler.drag(x, y);
    }

    public final void pointerReleased(int x, int y) {
        // The release must use the same zone test as pointerPressed so the matching soft-key bit
        // is cleared.
        if (y > softKeyY - 60) {
            if (x < screenWidth >> 1) keyReleased(-6);
            else                       keyReleased(-7);
        } else {
            keyState &= ~0x800;
        }
        _lastPtrX = x; _lastPtrY = y;
        if (Globals.screenState == GameApp.playScreen) TouchHandler.release(x, y);
        if (Globals.screenState == MenuScreen.touchMenu) MenuScreen.touchMenu.handleTouchRelease(x);
        // tapping anywhere closes the open menu
        if (menuOpen) closeMenu();
    }

    // =========================================================================
    // Menu open/close
    // =========================================================================
    public static final void openMenu() {
        Dialogs.init();
        menuOpen = true;
    }

    public static final void closeMenu() {
        Application.onMenuClosed();
        menuOpen       = false;
        MenuScreen.active = false;
        // Resume happens later, in endFrameInput.
        closeMenuPending = true;
    }

    public static final boolean isOkKey(int code) {
        if (code == Canvas.KEY_NUM5) return true;
        return false;
    }

    /** Two-line box (strings 1 and 2) centered on screen, shown while the menu is open. */
    public final void drawDialog(Graphics g) {
        if (ctx.clipDirty) { g.setClip(0, 0, screenWidth * 2, screenHeight * 2); ctx.clipDirty=false; }
        if (Globals.font == null) return;
        short titleW = Globals.font.textWidth("" + Strings.get(1) + "");
        short msgW   = Globals.font.textWidth("" + Strings.get(2) + "");
        // cap box width to the screen
        int boxW = (titleW > msgW ? titleW : msgW) + 16;
        if (boxW >= screenWidth) boxW = screenWidth;
        int boxH = Globals.font.lineHeight() * 2;        // 2 lines: title + message
        int boxX = 0 + (screenWidth - boxW) / 2;
        int boxY = screenHeight / 2 - Globals.font.lineHeight();
        g.setColor(0xC67000); // box fill
        g.fillRect(boxX, boxY - 4, boxW, boxH + 8);
        g.setColor(0xFF0000); // red outline border
        g.drawRect(boxX, boxY - 4, boxW - 2, boxH + 8);
        g.drawRect(boxX - 1, boxY - 5, boxW, boxH + 10);
        Globals.font.drawText(g, "" + Strings.get(1) + "", 0 + (screenWidth - titleW) / 2, boxY, viewport);
        Globals.font.drawText(g, "" + Strings.get(2) + "", 0 + (screenWidth - msgW) / 2, 0 + screenHeight / 2, viewport);
    }

    /** Black bar at the bottom of the screen with string 0, shown while paused. */
    public final void drawBottomBar(Graphics g) {
        if (ctx.clipDirty) { g.setClip(0, 0, screenWidth * 2, screenHeight * 2); ctx.clipDirty=false; }
        if (Globals.font == null) return;
        String t = "" + Strings.get(0) + "";
        short w = Globals.textFont.textWidth(t);
        int h = Globals.textFont.lineHeight() + 2;
        int cur = 0;
        int barY_py  = screenHeight - h;
        g.setColor(0x000000);
        // The bar starts 4 pixels above barY_py, and its top 2 pixels are then overdrawn in white.
        g.fillRect(0, barY_py - 4, screenWidth, h + 8 + 2);
        g.setColor(0xFFFFFF);
        g.fillRect(0, barY_py - 4, screenWidth, 2);
        Globals.textFont.drawText(g, t, 0 + (screenWidth - w) / 2, barY_py + (h - Globals.font.lineHeight()) / 2, viewport);
    }

    /** Three-line box (strings 3, 4, 5) centered in a w×h area. */
    public final void drawTitledMenu(Graphics g, int w, int h) {
        BitmapFont f = Globals.textFont;
        if (f == null) return;

        int w1 = f.textWidth("" + Strings.get(3) + "") + 10;
        short w2 = f.textWidth("" + Strings.get(4) + "");
        short w3 = f.textWidth("" + Strings.get(5) + "");
        // w1 already includes 10 pixels of padding.
        int boxW = Math.max(Math.max(w1, w2), w3) + 8 * 2;
        short lh = f.lineHeight();
        int boxH = lh * 3;
        int boxX = (w - boxW) / 2;
        int boxY = (h / 2) - (boxH / 2);

        g.setColor(0xC67000);
        g.fillRect(boxX, boxY - 4, boxW, boxH + 8);
        g.setColor(0xFF0000);
        g.drawRect(boxX, boxY - 4, boxW, boxH + 8);
        g.drawRect(boxX - 1, boxY - 5, boxW + 2, boxH + 10);

        f.drawText(g, "" + Strings.get(3) + "", (w - w1) / 2, boxY, viewport);
        f.drawText(g, "" + Strings.get(4) + "", (w - w2) / 2, boxY + lh, viewport);
        f.drawText(g, "" + Strings.get(5) + "", (w - w3) / 2, boxY + lh * 2, viewport);
    }

    /**
     * Render one game frame into a new screen-sized image.
     * Returns null if the image cannot be created or drawing fails.
     */
    public final Image renderOffscreen() {
        try {
            renderingOffscreen = true;
            Image sub = Image.createImage(screenWidth, screenHeight);
            // Every exit path clears renderingOffscreen, so paint is not left blocked.
            if (sub == null) { renderingOffscreen = false; return null; }
            Graphics subg = sub.getGraphics();
            if (subg == null) { renderingOffscreen = false; return null; }
            drawFrame(subg);
            renderingOffscreen = false;
            return sub;
        } catch (Throwable e) {
            renderingOffscreen = false;
            return null;
        }
    }

    /**
     * Draw the cached off-screen render, creating it on first use.
     * Falls back to a black fill if no render is available.
     */
    public final void drawCached(Graphics g) {
        if (stackBuf == null) {
            stackBuf = renderOffscreen();
            // Crops the render to the screen size once; later calls reuse it until paint clears
            // stackBuf.
            if (stackBuf != null) stackBuf = xImageUtil.crop(stackBuf, 0, 0, screenWidth, screenHeight);
        }
        if (stackBuf != null) {
            if (ctx.clipDirty) { g.setClip(0, 0, screenWidth * 2, screenHeight * 2); ctx.clipDirty=false; }
            g.drawImage(stackBuf, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            int cw = screenWidth, ch = screenHeight;
            xImageUtil.fillBackground(g, 0, 0, 0x000000, cw, ch);
        }
    }

}
