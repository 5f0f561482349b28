/*
 * Serves as the shared base canvas for a 360×640 logical screen. It turns hardware key and touch
 * events into a static key bitmask that game code reads once per frame between beginFrameInput and
 * endFrameInput. It also tracks a four-step corner/number cheat sequence and routes touches to the
 * active scene's handlers. Painting goes through paint: it draws either the subclass's render
 * output or, while paused, a shaded cached snapshot with a two-line dialog, and then a bottom
 * message bar. It also keeps a fixed-point device-to-logical scale and a stack of clip rectangles.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Subclasses supply only render; because all input, clip and pause state is static, every instance
 * shares it, and current records which one is on screen.
 */
public abstract class GameConfig extends GameCanvas {
    /** 현재 클리핑 영역. */
    public static Rect clip = new Rect(0, 0, 360, 640);
    /** 논리적 화면 너비. */
    public static int screenWidth = 360;
    /** 논리적 화면 높이. */
    public static int screenHeight = 640;
    /** 하단 HUD 높이 (화면 하단 60px 예약). */
    public static int hudHeight = 60;
    /** 터치 컨트롤 최상단 Y 좌표 (화면 높이 - HUD 높이). */
    public static int controlsTop = screenHeight - hudHeight;

    // 클리핑 영역 스택 (pushClip/popClip 경로에서 사용)
    private static int clipStackCapacity = 5;
    /**
     * Holds the saved clips for pushClip; the constructor fills every slot with a Rect, so
     * pushClip copies into existing objects instead of allocating.
     */
    private static Rect[] clipStack = new Rect[clipStackCapacity];
    private static int clipStackTop = 0;

    /** 일시정지 상태 플래그. */
    public static boolean paused = false;

    /** Internal frame lifecycle and window state. */
    public static boolean inputSnapshotTaken = false;
    /**
     * Set by resume so the next endFrameInput calls Application.audio.resume(); keepReleasePending
     * keeps that call repeating on every frame.
     */
    public static boolean releasePending     = false;
    public static boolean keepReleasePending = false;
    /**
     * 16.16 fixed-point factors from device pixels to logical pixels; 65536 means 1.0, so
     * coordinates pass through unchanged until setScale runs.
     */
    public static int scaleX = 65536, scaleY = 65536;
    /**
     * visibleCount goes up in showNotify and down in hideNotify; frameCount counts each paint that
     * gets past the rendering guard.
     */
    public static int visibleCount = 0, frameCount = 0;
    /*
     * Current key state bitmask.
     * 비트: 0x1=위, 0x2=왼쪽, 0x4=오른쪽, 0x8=아래, 0x10=발사, 0x800=터치,
     * 0x8000/0x10000=왼쪽/오른쪽 소프트 키, 0x20000=숫자 키.
     */
    public static int keyState = 0;
    /** Short tap bits that should be visible for one frame. */
    private static int quickPressBits = 0;
    /* Key state on previous frame. */
    public static int previousKeys = 0;
    /* Short taps captured for this frame. */
    public static int releasedBits = 0;
    /* Keys currently pressed this frame. */
    public static int currentKeys = 0;
    /* Cheat unlock flag. */
    public static boolean cheatEnabled = false;
    /** Secret key sequence used to unlock special cheats. */
    public static final int[] cheatSequence = {KEY_NUM1,KEY_NUM3,KEY_NUM7,KEY_NUM9};
    /** Current progress through the cheat key sequence. */
    public static int cheatIndex = 0;
    /**
     * Set by setDisplay and used by repaintCurrent; it stays null until setDisplay is called.
     */
    public static GameConfig current = null;

    /* Touch press position and latest touch position. */
    public static int pressX, pressY, lastX, lastY;
    /** Guard flag preventing re-entrant rendering during snapshot creation. */
    public static boolean rendering = false;
    /** Cached snapshot used by pause/dialog overlays. */
    public static Image cachedFrame;

    /**
     * The clip stack is refilled here with full-screen rects, so creating another instance also
     * resets any saved clips.
     */
    public GameConfig(boolean suppressKeyEvents) {
        super(false /*suppressKeyEvents*/);
        setFullScreenMode(true);
        // 클리핑 스택 초기화
        for (int i = 0; i < clipStack.length; i++) {
            clipStack[i] = new Rect(0, 0, screenWidth, screenHeight);
        }

        screenWidth = 360;
        screenHeight = 640;

        System.out.println("displayWidth " + screenWidth + " displayHeight " + screenHeight);
    }

    /** 화면 내용을 그린다 (서브클래스가 구현). */
    public abstract void render(Graphics g);

    // 기기 화면 크기에 대한 논리 화면의 16.16 고정소수점 비율을 계산
    public static final void setScale(int deviceWidth, int deviceHeight) {
        // Shifting the logical size left by 32 in total (a long) and dividing by the device size
        // shifted by 16 leaves a 16.16 ratio. For example, a logical width of 360 on a 720-pixel
        // device gives (360<<16)/720 = 32768, which is 0.5.
        scaleX = (int) (((long) (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) << 16)
                / (deviceWidth < 0 ? -(-deviceWidth << 16) : deviceWidth << 16));
        scaleY = (int) (((long) (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) << 16)
                / (deviceHeight < 0 ? -(-deviceHeight << 16) : deviceHeight << 16));
    }

    /**
     * Converts the pixel to 16.16, multiplies it by scaleX in long arithmetic, drops the fraction,
     * and shifts back to an integer. With scaleX=32768, pixel 100 becomes 6553600, then 3276800,
     * then 50.
     */
    public static final int toLogicalX(int pixel) {
        int fixed = pixel < 0 ? -(-pixel << 16) : pixel << 16;
        int scaled = ((scaleX ^ fixed) & 0x8000000) != 0
                ? -(int) ((long) -scaleX * fixed >> 16)
                : (int) ((long) scaleX * fixed >> 16);
        // Negative results are shifted as magnitudes, so they round toward zero like positive
        // ones.
        if (scaled < 0) return -(-scaled >> 16);
        return scaled >> 16;
    }

    /**
     * Same conversion as toLogicalX, but it uses scaleY.
     */
    public static final int toLogicalY(int pixel) {
        int fixed = pixel < 0 ? -(-pixel << 16) : pixel << 16;
        int scaled = ((scaleY ^ fixed) & 0x8000000) != 0
                ? -(int) ((long) -scaleY * fixed >> 16)
                : (int) ((long) scaleY * fixed >> 16);
        if (scaled < 0) return -(-scaled >> 16);
        return scaled >> 16;
    }

    // 클리핑 스택
    public static final void pushClip(Rect clip2) {
        // Saves the current clip into the next stack slot before narrowing it; each push needs a
        // matching popClip to restore it.
        clipStack[clipStackTop].x = clip.x;
        clipStack[clipStackTop].y = clip.y;
        clipStack[clipStackTop].w = clip.w;
        clipStack[clipStackTop].h = clip.h;

        // 다음 클립을 현재 클립 영역과 교차시킵니다.
        final int cx2 = clip2.x + clip2.w;
        final int cy2 = clip2.y + clip2.h;
        final int ex2 = clip.x  + clip.w;
        final int ey2 = clip.y  + clip.h;
        // Intersects by taking the larger left/top edge and the smaller right/bottom edge. For
        // example, clip (0,0,360,640) and clip2 (10,20,100,50) give (10,20,100,50). Rectangles
        // that don't overlap leave w or h at zero or below.
        clip.x = (clip2.x > clip.x) ? clip2.x : clip.x;
        clip.y = (clip2.y > clip.y) ? clip2.y : clip.y;
        clip.w = (short) ((cx2 < ex2 ? cx2 : ex2) - clip.x);
        clip.h = (short) ((cy2 < ey2 ? cy2 : ey2) - clip.y);

        clipStackTop++;

    }

    public static final void popClip() {
        // Does nothing when no clip is saved, so extra pops are harmless.
        if (clipStackTop > 0) {
            clipStackTop--;
            clip.x = clipStack[clipStackTop].x;
            clip.y = clipStack[clipStackTop].y;
            clip.w = clipStack[clipStackTop].w;
            clip.h = clipStack[clipStackTop].h;
        }

    }

    /**
     * Unwinds to the outermost saved clip; paint calls this first so that a frame starts from the
     * clip in place before any pushes.
     */
    public static final void popAllClips() {
        while (clipStackTop > 0) popClip();

    }

    // 화면 전환 / 다시 그리기
    public static final void setDisplay(GameConfig vs2) {
        current = vs2;
        // Records the canvas before showing it, so repaintCurrent targets the same canvas the
        // display shows.
        Application.display.setCurrent(vs2);
    }

    public static final void repaintCurrent() {
        if (current != null) {
            current.repaint();
            // serviceRepaints blocks until the pending paint has run, so the redraw is finished
            // when this method returns.
            current.serviceRepaints();
        }
    }

    // 오버라이드된 GameCanvas 메서드
    public final void paint(Graphics g) {
        // Set while createSnapshot renders offscreen, so a system paint during that time draws
        // nothing rather than running render twice.
        if (rendering) return;

        popAllClips();

        // While paused, the game is not rendered live; the frozen shaded snapshot and the resume
        // dialog are drawn instead.
        if (paused) {
            drawCachedFrame(g);
            drawDialog(g);
        } else if (!Application.running) {
            // Dropping the snapshot here makes the next pause capture a fresh frame.
            if (cachedFrame != null) cachedFrame = null;

            try {
                // Render exceptions are printed and swallowed, so the bar drawing and frame
                // counting below still happen.
                render(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Application.firstPaint mirrors whether the bar was drawn on this paint.
        if (Application.running) {
            drawBottomBar(g);

            Application.firstPaint = true;
        } else {
            Application.firstPaint = false;
        }

        frameCount++;

    }

    public final void hideNotify() {
        visibleCount--;
        // Audio is suspended only once the count reaches zero, so a hide that overlaps another
        // show doesn't stop it.
        if (Application.audio != null && visibleCount <= 0) Application.audio.suspend();
        // Keys held while the canvas is hidden may never deliver a release, so all input state is
        // wiped here.
        clearKeys();
        super.hideNotify();
    }

    public final void showNotify() {
        // Passes 0 to SoundPlayer.stop only when the canvas comes back while paused.
        if (paused) SoundPlayer.stop(0);
        visibleCount++;
        clearKeys();
        super.showNotify();
    }

    /** Freeze current key state for one frame. */
    public static final void beginFrameInput() {
        // Game logic reads currentKeys instead of keyState, so events that arrive mid-frame don't
        // change what one frame sees.
        currentKeys = keyState;
        // Short taps can arrive as press/release between two frames.
        // Expose them for only one frame, then clear them in endFrameInput().
        releasedBits = quickPressBits;
        inputSnapshotTaken = true;
    }

    /** Advance input state after one frame, including queued short taps. */
    public static final void endFrameInput() {
        inputSnapshotTaken = false;
        // Clears only the taps that were exposed this frame; taps queued after beginFrameInput
        // stay for the next frame.
        quickPressBits &= ~releasedBits;
        // Becomes the baseline for the press/release edge tests on the next frame.
        previousKeys = currentKeys;

        if(releasePending){
            Application.audio.resume();

            if (!keepReleasePending) releasePending = false;
        }
    }

    /** Returns true while a key is held or was tapped during this frame window. */
    public static final boolean isKeyDown(int bit) {
        return ((currentKeys | releasedBits) & bit) != 0;
    }

    /** Returns true on a key press edge during the current frame window. */
    public static final boolean isKeyPressedThisFrame(int bit) {
        // XOR masked with currentKeys keeps the newly set bits. For example, previous 0x1 and
        // current 0x5 give 0x4, so right counts as pressed. A queued tap counts as a press too.
        return (((currentKeys ^ previousKeys) & currentKeys) & bit) != 0 || (releasedBits & bit) != 0;
    }

    /** Returns true on a key release edge during the current frame window. */
    public static final boolean isKeyReleasedThisFrame(int bit) {
        // Masking with previousKeys keeps the bits that were just cleared; a queued tap also
        // reports a release, so a tap shows both edges in the same frame.
        return (((currentKeys ^ previousKeys) & previousKeys) & bit) != 0 || (releasedBits & bit) != 0;
    }

    public final void keyPressed(int key) {
        if (!Application.inputEnabled) return;

        // Any key wakes the app from idle even while paused, but paused then returns before cheat
        // tracking or key bits change.
        Application.idle = false;

        if (paused)
            return;

        // Wraps progress if it is ever left at the end.
        if (cheatIndex >= cheatSequence.length)
            cheatIndex = 0;

        // A wrong key resets progress to zero without rechecking it against the first step. So
        // 1,1,3,7,9 fails: the second 1 resets, and 3 then mismatches.
        if (key == cheatSequence[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                cheatEnabled = true;
                // Completing 1,3,7,9 enables cheats and sets GameSettings.cheatTimer to 90.
                GameSettings.cheatTimer = 90;
            }
        } else {
            cheatIndex = 0;
        }

        // Number keys set a shared "any digit" bit (0x20000) and also their own bits in the switch
        // below.
        if (key >= KEY_NUM0 && key <= KEY_NUM9) keyState |= 0x20000;
        if (key == -6)                          keyState |= 0x8000;
        if (key == -7)                          keyState |= 0x10000;
        try {
            // Device game actions and the number keypad map onto the same direction and fire bits,
            // so either input path moves or fires.
            switch (getGameAction(key)) {
                case UP:
                    keyState |= 0x1;
                    break;
                case LEFT:
                    keyState |= 0x2;
                    break;
                case RIGHT:
                    keyState |= 0x4;
                    break;
                case DOWN:
                    keyState |= 0x8;
                    break;
                case FIRE:
                    // 소프트 키(-6, -7)와 -11 키는 발사로 보지 않음
                    if (key != -6 && key != -7 && key != -11)
                        keyState |= 0x10;
                    break;
            }

            // 숫자 및 특수 키 매핑
            switch (key) {
                case KEY_NUM0 : keyState |= 0x1000; break;
                case KEY_NUM1 : keyState |= 0x20; break;
                case KEY_NUM2 : keyState |= 0x1; break;
                case KEY_NUM3 : keyState |= 0x40; break;
                case KEY_NUM4 : keyState |= 0x2; break;
                case KEY_NUM5 : keyState |= 0x10; break;
                case KEY_NUM6 : keyState |= 0x4; break;
                case KEY_NUM7 : keyState |= 0x80; break;
                case KEY_NUM8 : keyState |= 0x8; break;
                case KEY_NUM9 : keyState |= 0x100; break;
                case KEY_STAR  : keyState |= 0x4000; break;
                case KEY_POUND : keyState |= 0x2000; break;
            }
        } catch (Exception e) {
            // getGameAction은 잘못된 키 코드에 대해 예외를 던질 수 있음
        }
    }

    public final void keyReleased(int key) {
        // super is called before the inputEnabled and pause checks, so the base canvas sees every
        // release.
        super.keyReleased(key);

        if (!Application.inputEnabled) return;

        // While paused, only key 5 resumes, and the release is consumed instead of clearing bits.
        if (paused && isPauseKey(key)) {
            resume();
            return;
        }

        // Snapshot taken before clearing, used to find which bits this release removed.
        int released = keyState;

        // SOFT 키 처리
        if (key == -6)
            keyState &= ~0x8000;
        if (key == -7)
            keyState &= ~0x10000;

        // 숫자키 비트 마스크
        if (key >= KEY_NUM0 && key <= KEY_NUM9)
            keyState &= ~0x20000;

        // 동작 키 비트 마스크
        try {
            switch (getGameAction(key)) {
                case UP:
                    keyState &= ~0x1;
                    break;
                case LEFT:
                    keyState &= ~0x2;
                    break;
                case RIGHT:
                    keyState &= ~0x4;
                    break;
                case DOWN:
                    keyState &= ~0x8;
                    break;
                case FIRE:
                    keyState &= ~0x10;
                    break;
            }

            // 숫자 및 특수 키 매핑
            switch (key) {
                case KEY_NUM0 : keyState &= ~0x1000; break;
                case KEY_NUM1 : keyState &= ~0x20; break;
                case KEY_NUM2 : keyState &= ~0x1; break;
                case KEY_NUM3 : keyState &= ~0x40; break;
                case KEY_NUM4 : keyState &= ~0x2; break;
                case KEY_NUM5 : keyState &= ~0x10; break;
                case KEY_NUM6 : keyState &= ~0x4; break;
                case KEY_NUM7 : keyState &= ~0x80; break;
                case KEY_NUM8 : keyState &= ~0x8; break;
                case KEY_NUM9 : keyState &= ~0x100; break;
                case KEY_STAR  : keyState &= ~0x4000; break;
                case KEY_POUND : keyState &= ~0x2000; break;
            }
        } catch (Exception e) {
            // 하드웨어 키 매핑 오류 무시
        }

        // XOR of the before and after states gives exactly the bits this release cleared.
        int clearedBits = released ^ keyState;
        System.out.println("keyCleared = " + clearedBits);
        // If none of the cleared bits is in currentKeys, the press and release both happened
        // between frames and game code never saw them. They are queued as a one-frame tap for the
        // next beginFrameInput. For example, a quick 5 tap queues 0x20010 plus any game-action
        // bit.
        if (clearedBits != 0 && (clearedBits & currentKeys) == 0) {
            quickPressBits |= clearedBits;
            System.out.println("ssliveQuickPressRelease = " + quickPressBits);
        }
    }

    /**
     * Resets both the live state and the per-frame snapshots, so no edge or tap survives a
     * visibility change.
     */
    public static final void clearKeys() {
        keyState = 0;
        quickPressBits = 0;
        currentKeys = 0;
        previousKeys = 0;
        releasedBits = 0;
    }

    // 포인터 처리
    public final void pointerPressed(int localX, int localY) {
        pressX = localX;
        lastX  = localX;
        pressY = localY;
        lastY  = localY;

        // Touch bit 0x800 stays set until pointerReleased.
        keyState |= 0x800;

        // Any touch while paused resumes the game; HitArea.reset() runs before the return so the
        // touch acts on nothing else.
        if (paused) {
            resume();
            HitArea.reset();
            return;
        }

        // Touching the first or second panel acts as the left or right soft key; pointerReleased
        // clears both bits.
        if (Scene.panels != null) {
            if (Scene.panels[0] != null && Scene.panels[0].contains(localX, localY))
                keyState |= 0x8000;
            else if (Scene.panels[1] != null && Scene.panels[1].contains(localX, localY))
                keyState |= 0x10000;
        }

        // Maps corner taps onto the keypad cheat digits. The top band uses y < screenWidth/4,
        // which is 90. The lower band lies between controlsTop - screenHeight/4 and controlsTop,
        // which is 420 to 580. The left and right quarters are x < 90 and x > 270. Any other tap
        // leaves 0, which resets progress.
        int secretKey = 0;
        if(localY < screenWidth>>2){
            if(localX < screenWidth>>2) {
                secretKey = KEY_NUM1;
                System.out.println("cheat ul");
            }else if(localX > (screenWidth - (screenWidth>>2))) {
                secretKey = KEY_NUM3;
                System.out.println("cheat ur");
            }
        }else if(localY > (controlsTop - (screenHeight>>2)) && localY < controlsTop){
            if(localX < screenWidth>>2) {
                secretKey = KEY_NUM7;
                System.out.println("cheat dl");
            }else if(localX > (screenWidth - (screenWidth>>2))) {
                secretKey = KEY_NUM9;
                System.out.println("cheat dr");
            }
        }

        // Uses the same sequence check as keyPressed, so keys and corner taps share progress in
        // cheatIndex.
        if (cheatIndex >= cheatSequence.length)
            cheatIndex = 0;

        if (secretKey == cheatSequence[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                cheatEnabled = true;
                GameSettings.cheatTimer = 90;
                System.out.println("cheat enabled");
            }
        } else {
            cheatIndex = 0;
        }

        if (SceneManager.currentScene == GameApp.mainMenu) {
            GameLogic.onPointerPressed(localX, localY);
        }

        if (SceneManager.currentScene == GameSettings.instance.lakeMapScene) {
            LakeMap.onTouchPressed(localX, localY);
        }

        if (SceneManager.currentScene == GameSettings.instance.shopScene) {
            ShopScreen.handleTouch(localX, localY);
        }

        // 터치로 계속 진행하는 화면
        if (SceneManager.currentScene == GameSettings.instance.continueScene) {
            // On the continue screen, any touch acts as fire; pointerReleased clears 0x10 and
            // queues it as a tap if no frame saw it.
            keyState |= 0x10; // fire/confirm
            HitArea.reset();
        }
    }

    public final void pointerDragged(int localX, int localY) {
        // The position is always tracked, even while paused, but handlers receive the drag only
        // when a scene is active and the game is not paused.
        lastX = localX; lastY = localY;
        if (SceneManager.currentScene != null && !paused) {
            if (SceneManager.currentScene == GameApp.mainMenu) {
                GameLogic.onPointerDragged(localX, localY);
            }
            if (SceneManager.currentScene == GameSettings.instance.lakeMapScene) {
                LakeMap.onTouchDragged(localX, localY);
            }
            if (SceneManager.currentScene == GameSettings.instance.shopScene) {
                ShopScreen.forwardDrag(localX, localY);
            }
        }
    }

    public final void pointerReleased(int localX, int localY) {
        lastX = localX; lastY = localY;
        // The touch bit is cleared before the snapshot, so it is never queued as a tap; only the
        // soft-key and fire bits cleared below can be.
        keyState &= ~0x800;
        int released = keyState;
        keyState &= ~(0x8000 | 0x10000 | 0x10);
        int clearedBits = released ^ keyState;
        if (clearedBits != 0 && (clearedBits & currentKeys) == 0) {
            quickPressBits |= clearedBits;
        }

        if (SceneManager.currentScene != null && !paused) {
            if (SceneManager.currentScene == GameApp.mainMenu) {
                GameLogic.onPointerReleased(localX, localY);
            }
            if (SceneManager.currentScene == GameSettings.instance.lakeMapScene) {
                LakeMap.onTouchReleased(localX, localY);
            }
        }
    }

    // 일시정지 / 재개
    public static final void pause() {
        paused = true;
    }

    public static final void resume() {
        Application.unpause();
        paused = false;
        // Makes the next endFrameInput resume audio.
        releasePending = true;
    }

    /** Returns true for the pause-dialog resume key (5). */
    public static final boolean isPauseKey(int key) {
        return (key == KEY_NUM5);
    }

    public final void drawDialog(Graphics g) {
        // A dirty MenuWidget clip is reset to twice the logical size so the dialog isn't cut off
        // by an earlier clip.
        if (MenuWidget.clipDirty) {
            g.setClip(0, 0, screenWidth<<1, screenHeight<<1);
            MenuWidget.clipDirty = false;
        }
        if (SceneManager.defaultFont == null) return;

        short topWidth = SceneManager.defaultFont.stringWidth(""+Texts.get(2)+"");
        short botWidth = SceneManager.defaultFont.stringWidth(""+Texts.get(3)+"");
        int wantedWidth;
        // Width is the wider of the two lines plus 16 of padding, capped at screenWidth. For
        // example, widths 120 and 150 give 166, centred at x=97.
        int width = (wantedWidth = (topWidth > botWidth ? topWidth : botWidth) + 16) < screenWidth ? wantedWidth : screenWidth;
        int lineHeight = SceneManager.defaultFont.getHeight() << 1;
        int x = (screenWidth - width) / 2;
        // Starting one font height above centre, with lineHeight covering two lines, centres the
        // two-line block on the screen.
        int y = screenHeight / 2 - SceneManager.defaultFont.getHeight();

        g.setColor(0xC67000); // 다이얼로그 배경
        g.fillRect(x, y - 4, width, lineHeight + 8);

        g.setColor(0xFF0000); // 다이얼로그 테두리
        // The two nested rectangles form a thicker border.
        g.drawRect(x, y - 4, width - 2, lineHeight + 8);
        g.drawRect(x - 1, y - 5, width, lineHeight + 10);

        SceneManager.defaultFont.drawString(g, ""+Texts.get(2)+"",
                (screenWidth - topWidth) / 2, y, clip);
        SceneManager.defaultFont.drawString(g, ""+Texts.get(3)+"",
                (screenWidth - botWidth) / 2, screenHeight / 2, clip);
    }

    // 하단 HUD: 메시지 바
    public final void drawBottomBar(Graphics g) {
        if (MenuWidget.clipDirty) {
            g.setClip(0, 0, screenWidth<<1, screenHeight<<1);
            MenuWidget.clipDirty = false;
        }
        if (SceneManager.defaultFont == null) return;

        String label = ""+Texts.get(0)+"";
        short textWidth = SceneManager.titleFont.stringWidth(label);
        // The bar is two pixels taller than the title font and sits at the bottom. For example, a
        // height of 20 gives barHeight 22 and barY 618, with the fill spanning 614 to 644.
        int barHeight = SceneManager.titleFont.getHeight() + 2;
        int barX = 0;
        int barY = screenHeight - barHeight;

        g.setColor(0x000000);
        g.fillRect(barX, barY - 4, screenWidth, barHeight + 8);

        g.setColor(0xFFFFFF); // white accent line
        // The accent line covers the top two pixels of the filled area.
        g.fillRect(barX, barY - 4, screenWidth, 2);

        int textX = (screenWidth - textWidth) / 2;
        int textY = barY + (barHeight - SceneManager.titleFont.getHeight()) / 2;

        SceneManager.titleFont.drawString(g, label, textX, textY, clip);
    }

    // 스냅샷 생성
    public final Image createSnapshot() {
        try {
            // The rendering flag makes paint skip frames while render writes into the offscreen
            // image; every exit path resets it.
            rendering = true;
            Image snapshot = Image.createImage(screenWidth, screenHeight);
            if (snapshot == null) {
                rendering = false; return null;
            }
            Graphics sg = snapshot.getGraphics();
            if (sg == null) {
                rendering = false; return null;
            }
            render(sg);
            rendering = false;
            return snapshot;
        } catch (Exception e) {
            rendering = false;
            // Any failure yields null, so callers fall back to drawing a plain fill.
            return null;
        }
    }

    // 캐시된 프레임 그리기
    public final void drawCachedFrame(Graphics g) {
        // Builds the snapshot once per pause and shades it, so later paused paints reuse the same
        // dimmed image.
        if (cachedFrame == null) {
            cachedFrame = createSnapshot();
            if (cachedFrame != null)
                cachedFrame = Highlighter.shade(cachedFrame, 0, 0, screenWidth, screenHeight);
        }

        if (cachedFrame != null) {
            if (MenuWidget.clipDirty) {
                g.setClip(0, 0, screenWidth<<1, screenHeight<<1);
                MenuWidget.clipDirty = false;
            }
            g.drawImage(cachedFrame, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Without a snapshot, the screen is filled black so the dialog still has a background.
            Highlighter.fill(g, 0, 0, 0x000000, screenWidth, screenHeight);
        }
    }
}
