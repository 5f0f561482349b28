package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.GfxCanvas;
import com.dorbeno.j2me.lib.gfx.GfxUtil;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.button.Button;
import com.dorbeno.j2me.lib.ui.button.ButtonListener;
import com.dorbeno.j2me.lib.ui.render.SpritePainter;
import com.dorbeno.j2me.lib.ui.widget.Screen;
import com.dorbeno.j2me.lib.ui.widget.ScrollList;
import com.dorbeno.j2me.lib.ui.widget.TextPanel;
import com.dorbeno.j2me.lib.ui.widget.Widget;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen for a game in progress. Nearly all state is static, so one game is live at a time, and
 * saveState/loadState persist it between sessions.
 */
public class GameScreen extends Screen implements ButtonListener {
    public static GameState gameState;
    public static boolean inMenu = false, aimingEnabled = false;
    public static int replayMoves = 0;
    public static int[] pointerOffset = new int[2];
    public static int frameScale = 1;
    private static int angle = 64;
    public static int aimX = 0;
    public static int selectedIndex = 0;
    public static int cueAngle = 32768;
    private static int menuOffset = 0;
    private static int counterValue = 0;
    private static SpriteSheet layerMatrixB;
    private static SpriteSheet[] sprites;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static Sprite[] ballSprites = new Sprite[8];
    private static Image backImage;
    private static Sprite crosshairSprite;
    private static Sprite barSprite;
    private static BitmapFont graphicsContext;
    private static BitmapFont indicatorBar = null;
    public static int[][] playerStats;
    private static String statusText;
    private static boolean clipDirty;
    private static ScrollList dialog;
    private static Button controller;
    private static Button forceWinAllButton;
    public static boolean dialogOpen;
    private static boolean hasOverlay;
    private static Button difficultyHard;
    private static Button clearCommand;
    private static Button menuSecondary;
    private static Button downButton;
    private static Button backButton3;
    private static int levelIndex;
    private static int lineCount;
    private static int screenWidth;
    private static int screenHeight;
    private Button selectedButton;
    private static int cursor;
    public static int menuState;
    private static int fadeLevel;
    private static int cursorY;
    public static byte[] boardSnapshot;
    private static int ballCount;
    private static byte[] pendingData;
    private static Vector currentBreak;
    private static Vector bestBreak;
    private static int[] scaleTable;
    private int pendingIndex;
    private static final Rect hudLeftRect;
    private static final Rect glowRect;
    public static String[] labels;
    private static int[] labelWidths;
    private static boolean cursorActive;
    private static TextPanel ballPanelLayout;
    private static int viewMode;
    private static int viewRow;
    private static int ballRadius;
    private static boolean showCommentary;
    private static int lastX;
    private static int lastY;
    private static boolean isTouched;
    private static boolean isTapped;
    private static long lastTouchTime;
    private static boolean isMoved;

    /**
     * Only row and colIndex are kept. Note the swap: row goes to viewMode and colIndex to viewRow.
     */
    private static void setView(Sprite unused, int colIndex, int row, int dummy, int mode) {
        viewMode = row;
        viewRow = colIndex;
    }

    /**
     * Sizes the text panel before filling it. When the portrait is shown it leaves room for it
     * plus three margins, otherwise two margins. Layout runs twice because the height depends on
     * the measured text height from the first pass.
     */
    private static void drawMessage(String text, int col, int mode) {
        boolean isSpecialMode = (mode == 2);

        if (showCommentary && !isSpecialMode) {
            ballPanelLayout.bounds.width =
                    (short) (screenWidth - GfxCanvas.scale(ballRadius) * 3 - (PlayerInfoScreen.portraits.getFrameWidth(0) + 2));
        } else {
            ballPanelLayout.bounds.width =
                    (short) (screenWidth - (GfxCanvas.scale(ballRadius) << 1));
        }

        ballPanelLayout.reset();
        ballPanelLayout.setText(indicatorBar, text);
        ballPanelLayout.layout();

        // The height is the larger of menuOffset and the text height plus half a font line. This
        // keeps the panel from shrinking below menuOffset.
        ballPanelLayout.bounds.height =
                (short) (menuOffset > ballPanelLayout.textBounds.height + indicatorBar.getHeight() / 2
                        ? menuOffset
                        : ballPanelLayout.textBounds.height + indicatorBar.getHeight() / 2);

        ballPanelLayout.layout();

        // Overwrites what setView stored, so the values passed here are the ones that stick.
        viewMode = mode;
        viewRow = col;
    }

    /**
     * Draws the sliding message panel. It does nothing while a dialog is open.
     */
    private static void drawScoreboard(Graphics g) {
        if (dialogOpen) return;

        boolean isCommentator = (viewMode == PlayerInfoScreen.findPlayerIndex("COMMENTATOR"));

        int margin = GfxCanvas.scale(ballRadius);

        int width = screenWidth
                - ballPanelLayout.bounds.width
                - GfxCanvas.scale(ballRadius);

        // The panel slides in from the right edge (screenWidth) towards its resting x as
        // panelProgress grows.
        ballPanelLayout.bounds.x =
                (short) MathUtil.interpolate((gameState.panelProgress << 2) - 32768, screenWidth, width);

        ballPanelLayout.bounds.y = 0;

        // Restores the full-screen clip once after a sprite left it invalid. Without this the fill
        // and panel could be cut off.
        if (Sprite.clipInvalid) {
            g.setClip(0, 0, GfxCanvas.halfWidth << 1, GfxCanvas.halfHeight << 1);
            Sprite.clipInvalid = false;
        }

        short y0 = ballPanelLayout.bounds.y;
        short h0 = ballPanelLayout.bounds.height;

        // panel reveal factor in 16.16 fixed point, clamped to [0, 1]
        int t = gameState.panelProgress << 3 < 0
                ? 0
                : gameState.panelProgress << 3 > 65536 ? 65536 : gameState.panelProgress << 3;

        int center = y0 + h0 / 2;

        // The opened height is h0 scaled by t. For example, h0 = 40 and t = 32768 give 20 rows.
        // The negative branch rounds toward zero instead of down.
        int clipHeight = h0 * t < 0 ? -(-(h0 * t) >> 16) : h0 * t >> 16;

        // The band opens symmetrically about the panel's vertical centre.
        int clipY = center - clipHeight / 2;

        GfxUtil.fillRect(g, 0, 0, clipY, screenWidth, clipHeight);

        ballPanelLayout.paint(g);

        GfxUtil.setColor(g, 16777148);

        g.drawLine(0, clipY, screenWidth, clipY);
        g.drawLine(0, clipY + clipHeight, screenWidth, clipY + clipHeight);

        short panelHeight = ballPanelLayout.bounds.height;

        short portraitHeight = PlayerInfoScreen.portraits.getFrameHeight(0);

        // The portrait is vertically centred in the panel. It is skipped for the commentator and
        // when commentary is off.
        if (showCommentary && !isCommentator) {
            SpritePainter.drawFrame(
                    g,
                    PlayerInfoScreen.portraits,
                    viewRow,
                    margin,
                    0 + (panelHeight - portraitHeight) / 2,
                    null
            );
        }
    }

    private static void showCommentator(String message) {
        int index = PlayerInfoScreen.findPlayerIndex("COMMENTATOR");

        // Unlike the other message helpers, this calls initLimits rather than setting lineCount
        // directly.
        initLimits();

        setView(
                PlayerInfoScreen.portraits,
                2,
                index,
                0,
                0
        );

        drawMessage(message, 2, index);
    }

    private static void showReferee(String message) {
        int index = PlayerInfoScreen.findPlayerIndex("REF");

        lineCount = 5;

        setView(
                PlayerInfoScreen.portraits,
                2,
                index,
                0,
                0
        );

        drawMessage(message, 2, index);
    }

    private static void showStatus(String message) {
        // Modes 1 and 2 allow 9 lines of status text. Every other mode allows 5.
        if (GameState.mode == 1 || GameState.mode == 2) {
            lineCount = 9;
        } else {
            lineCount = 5;
        }

        setView(PlayerInfoScreen.portraits, 0, 0, 0, 0);

        drawMessage(message, 0, 0);
    }

    /**
     * Requires statusText to be set. A null statusText makes this throw.
     */
    public static boolean hasPlayerName() {
        return statusText.length() > 0;
    }

    /**
     * Touch input is handled only when no menu is up. Each on-screen hot zone consumes the press
     * and returns early, so it never reaches the double-tap and drag tracking below.
     */
    public static void onPointerPressed(int x, int y) {
        if (menuState != 0) return;

        if (gameState.screenType == 2) {
            int cx = (glowRect.x + glowRect.width) << 1;
            int cy = glowRect.y + (glowRect.height >> 1);

            // Taps just above the glow rectangle's centre raise levelIndex, capped at 3. Taps just
            // below it lower levelIndex, with a floor of 0. levelIndex selects the entry in
            // scaleTable.
            if (x > 0 && x < cx) {
                if (y > cy - (glowRect.height << 1) && y < cy) {
                    if (levelIndex < 3) levelIndex++;
                    isTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                    return;
                } else if (y > cy && y < cy + (glowRect.height << 1)) {
                    if (levelIndex > 0) levelIndex--;
                    isTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                    return;
                }
            }
        }

        if (gameState.screenType == 4) {
            int cx = (hudLeftRect.x + hudLeftRect.width) << 1;

            // The hit zones around the top and bottom of the HUD rectangle nudge cueAngle by 512
            // and hold the up (0x01) or down (0x08) key bit. The release handler clears those
            // bits.
            if (x > 0 && x < cx) {
                if (y > hudLeftRect.y - cx && y < hudLeftRect.y + cx) {
                    cueAngle += 512;
                    GfxCanvas.keyStates |= 0x01;
                    isTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                    return;
                } else if (y > hudLeftRect.y + hudLeftRect.height - cx
                        && y < hudLeftRect.y + hudLeftRect.height + cx) {
                    isTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                    GfxCanvas.keyStates |= 0x08;
                    cueAngle -= 512;
                    return;
                }
            }
        }

        int hitSize = graphicsContext.getHeight() << 2;

        if (gameState.screenType == 8) {
            int left = (screenWidth - hitSize) >> 1;
            int top = (screenHeight - hitSize) >> 1;

            // touches at the screen edges act as the 2/4/6/8 direction keys
            if (x > left && x < left + hitSize) {
                if (y < hitSize) {
                    ((GfxCanvas) GameMenuScreen.instance).keyPressed(50);
                    isTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                    return;
                } else if (y > screenHeight - hitSize) {
                    ((GfxCanvas) GameMenuScreen.instance).keyPressed(56);
                    isTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                    return;
                }
            } else if (y > top && y < top + hitSize) {
                if (x < hitSize) {
                    ((GfxCanvas) GameMenuScreen.instance).keyPressed(52);
                    isTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                    return;
                } else if (x > screenWidth - hitSize) {
                    ((GfxCanvas) GameMenuScreen.instance).keyPressed(54);
                    isTouched = true;
                    lastTouchTime = System.currentTimeMillis();
                    return;
                }
            }
        }

        // isMoved is set here. The first drag after a press therefore skips the angle step in
        // screen type 2.
        isMoved = true;

        // a second press within 500 ms counts as a double tap
        if (System.currentTimeMillis() - lastTouchTime < 500L) {
            GfxCanvas.keyStates |= 0x10;
            GfxCanvas.keyHandled = false;
            isTapped = true;
        }

        isTouched = true;
        lastX = x;
        lastY = y;
        lastTouchTime = System.currentTimeMillis();

        // The dialog receives only the y coordinate, for scrolling.
        if (dialog != null && dialogOpen) {
            dialog.onPointerPressed(lastY);
        }
    }

    /**
     * Converts drags into key bits or direct aim changes, depending on the screen type.
     */
    public static void onPointerDragged(int x, int y) {
        if (menuState != 0) return;

        isTapped = false;

        // The first drag event after a press, or any drag within 200 ms of the last touch, only
        // clears isTouched. This stops the touch that hit a zone from also counting as a drag.
        if (isTouched || System.currentTimeMillis() - lastTouchTime < 200L) {
            isTouched = false;
            return;
        }

        switch (gameState.screenType) {
            case 10:
                // The dominant axis wins. The opposite axis's key bits are cleared first, so
                // left/right and up/down are never held together by a drag.
                if (Math.abs(lastX - x) > Math.abs(lastY - y)) {
                    // -0x09 clears only bit 0x08, and -0x02 clears only bit 0x01.
                    GfxCanvas.keyStates &= -0x09;
                    GfxCanvas.keyStates &= -0x02;

                    if (lastX - x > 0) {
                        GfxCanvas.keyStates |= 0x02;
                    } else {
                        GfxCanvas.keyStates |= 0x04;
                    }
                } else {
                    // -0x03 clears bit 0x02, and -0x05 clears bit 0x04.
                    GfxCanvas.keyStates &= -0x03;
                    GfxCanvas.keyStates &= -0x05;

                    if (lastY - y > 0) {
                        GfxCanvas.keyStates |= 0x01;
                    } else {
                        GfxCanvas.keyStates |= 0x08;
                    }
                }
                break;
            case 2:
                // Only every other drag event moves the angle, because the step below runs only
                // when isMoved is false and isMoved is set again after.
                if (!isMoved) {
                    int startA = 0;
                    int delta = 0;
                    boolean updated;

                    // step is frame time times the selected scale, in 16.16 fixed point
                    if (lastX - x > 0) {
                        angle -= ((Application.frameTime ^ scaleTable[levelIndex]) & 0x8000000) != 0
                                ? -(int) ((long) -Application.frameTime * scaleTable[levelIndex] >> 16)
                                : (int) ((long) Application.frameTime * scaleTable[levelIndex] >> 16);
                        updated = true;
                    } else {
                        startA = angle;
                        delta = ((Application.frameTime ^ scaleTable[levelIndex]) & 0x8000000) != 0
                                ? -(int) ((long) -Application.frameTime * scaleTable[levelIndex] >> 16)
                                : (int) ((long) Application.frameTime * scaleTable[levelIndex] >> 16);
                        updated = false;
                    }

                    // wrap the angle back into range
                    while (true) {
                        if (updated) {
                            if (angle < 0) {
                                startA = angle;
                                delta = 65537;
                                updated = false;
                                continue;
                            }

                            while (angle > 65536) {
                                angle -= 65537;
                            }

                            cursorActive = false;
                            lastX = x;
                            lastY = y;
                            break;
                        }

                        angle = startA + delta;
                        updated = true;
                    }
                }

                isMoved = false;
                break;
            case 3:
                // drag distance is added as distance / 64 in 16.16 fixed point
                int dx = x - lastX < 0 ? -(-(x - lastX) << 16) : x - lastX << 16;
                aimX += ((dx ^ 0x400) & 0x8000000) != 0
                        ? -(int) ((long) -dx << 10 >> 16)
                        : (int) ((long) dx << 10 >> 16);

                int dy = lastY - y < 0 ? -(-(lastY - y) << 16) : lastY - y << 16;
                selectedIndex += ((dy ^ 0x400) & 0x8000000) != 0
                        ? -(int) ((long) -dy << 10 >> 16)
                        : (int) ((long) dy << 10 >> 16);

                // Both aim values stay within -1.0..1.0 in 16.16.
                aimX = aimX < -65536 ? -65536 : (aimX > 65536 ? 65536 : aimX);

                selectedIndex =
                        selectedIndex < -65536
                                ? -65536
                                : (selectedIndex > 65536 ? 65536 : selectedIndex);

                lastX = x;
                lastY = y;
                break;
            default:
                break;
        }
    }

    /**
     * Clears the key bits that touch zones or drags set. Without this, a key would stay held after
     * the finger lifts.
     */
    public static void onPointerReleased(int x, int y) {
        if (menuState != 0) return;

        if (isTapped) {
            GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x11;
        }

        isTapped = false;

        switch (gameState.screenType) {
            case 3:
                // Aim values are scaled by fixedDivide with 3 on release, and cueAngle with 28,
                // before the next drag.
                aimX = fixedDivide(aimX, 3);
                selectedIndex = fixedDivide(selectedIndex, 3);
                cursorActive = false;
                break;

            case 4:
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x02;
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x09;
                cueAngle = fixedDivide(cueAngle, 28);
                cursorActive = false;
                break;

            case 10:
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x02;
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x09;
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x03;
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x05;
                break;

            case 8:
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x02;
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x09;
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x03;
                GfxCanvas.keyStates = GfxCanvas.keyStates &= -0x05;
                break;

            default:
                break;
        }

        lastX = x;
        lastY = y;
        isMoved = true;
    }

    /**
     * Writes a flag first, so loadState can tell whether a game follows. The field order here must
     * match the reads in loadState exactly. Inserting or reordering a write breaks every saved
     * game.
     */
    protected static void saveState(DataOutputStream out) {
        try {
            if (isReady() && GameMenuScreen.menuMode != 3) {
                out.writeBoolean(true);

                // Screen types 7 and 5 restore the board from a stored copy before saving. This
                // keeps a shot in progress out of the saved state. Type 5 also gives back one
                // shot.
                if (gameState.screenType == 7) {
                    gameState.restoreBoard(pendingData);
                }

                if (gameState.screenType == 5) {
                    gameState.restoreBoard(boardSnapshot);
                    GameState.shotsLeft--;
                }

                out.writeBoolean(inMenu);
                out.writeBoolean(aimingEnabled);
                out.writeInt(GameState.mode);
                out.writeInt(replayMoves);
                out.writeInt(frameScale);

                out.writeInt(pointerOffset[0]);
                out.writeInt(pointerOffset[1]);

                out.writeInt(GameState.shotCount);
                out.writeInt(GameState.roundCount);
                out.writeInt(GameState.roundLimit);

                out.writeUTF(labels[0]);
                out.writeUTF(labels[1]);

                out.writeBoolean(GameState.finished);
                out.writeInt(GameState.shotsLeft);
                out.writeInt(GameState.scoreTotal);
                out.writeInt(GameState.turnIndex);

                out.writeInt(GameState.slotCount);

                // Slots 0 and 1 are not written. The load loop also starts at 2.
                for (int i = 2; i < GameState.slotCount; i++) {
                    out.writeInt(GameState.slotValues[i]);
                }

                GameState.saveHistory(out);
                GameState.saveScores(out);
                GameState.saveRanks(out);

                // Stats are interleaved per index: player 0 then player 1 for each of the 7
                // entries.
                for (int i = 0; i < 7; i++) {
                    out.writeInt(playerStats[0][i]);
                    out.writeInt(playerStats[1][i]);
                }

                out.writeInt(ballCount);
                out.writeInt(GameState.phase);
                out.writeInt(GameState.bonus);
                out.writeInt(GameState.streak);
                out.writeInt(GameState.tickCount);
                out.writeInt(GameState.sequence);
                out.writeInt(GameState.elapsed);
                out.writeBoolean(clipDirty);

                // The replay slots are separate from this stream. Slot 11 holds the current break,
                // and slot 10 holds the best break.
                GameApp.saveReplay("CurrentReplay", 11);

                // the best break is saved through the current-break slot, then the current break is restored
                Vector temp = new Vector();

                // saveReplay in slot 10 writes whatever currentBreak holds. The current break is
                // parked in temp and put back afterwards, so live play is unchanged.
                copyVector(currentBreak, temp);

                copyVector(bestBreak, currentBreak);

                GameApp.saveReplay("CurrentBestBreak", 10);

                copyVector(temp, currentBreak);
            } else {
                out.writeBoolean(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in the same order saveState writes. On any exception, the remaining fields keep
     * whatever values they had.
     */
    protected static void loadState(DataInputStream in) {
        try {
            boolean hasData = in.readBoolean();

            if (hasData) {
                inMenu = in.readBoolean();
                aimingEnabled = in.readBoolean();

                GameState.mode = in.readInt();

                int savedMode = in.readInt();

                frameScale = in.readInt();

                pointerOffset[0] = in.readInt();
                pointerOffset[1] = in.readInt();

                GameState.shotCount = in.readInt();

                int level = in.readInt();

                // The phase is forced to 3 around setLevel and resetGame. The saved phase is read
                // later and overwrites it.
                GameState.phase = 3;
                GameState.setLevel(level);

                GameState.roundLimit = in.readInt();

                resetGame();

                setScreenMode(savedMode);

                labels[0] = in.readUTF();
                labels[1] = in.readUTF();

                labelWidths[0] = Widget.font.stringWidth(labels[0]);
                labelWidths[1] = Widget.font.stringWidth(labels[1]);

                GameState.finished = in.readBoolean();

                GameState.shotsLeft = in.readInt();
                // A save taken on screen type 5 can store -1 shots, so the value is clamped to 0.
                if (GameState.shotsLeft < 0) {
                    GameState.shotsLeft = 0;
                }

                GameState.scoreTotal = in.readInt();
                GameState.turnIndex = in.readInt();

                GameState.slotCount = in.readInt();

                for (int i = 2; i < GameState.slotCount; i++) {
                    GameState.slotValues[i] = in.readInt();
                }

                gameState.loadScores(in);
                GameState.loadHistory(in);
                GameState.loadRanks(in);

                gameState.setPhase(1);

                for (int i = 0; i < 7; i++) {
                    playerStats[0][i] = in.readInt();
                    playerStats[1][i] = in.readInt();
                }

                ballCount = in.readInt();

                GameState.phase = in.readInt();
                GameState.bonus = in.readInt();
                GameState.streak = in.readInt();
                GameState.tickCount = in.readInt();
                GameState.sequence = in.readInt();
                GameState.elapsed = in.readInt();
                clipDirty = in.readBoolean();

                // Loads the best break into currentBreak, copies it to bestBreak, and then loads
                // the current break over it. This mirrors the order used in saveState.
                GameApp.loadReplay(10);

                copyVector(currentBreak, bestBreak);

                GameApp.loadReplay(11);

                // A restored game with no shots left that can finish is marked won at once.
                if (GameState.shotsLeft == 0 && GameState.canFinish) {
                    GameState.gameWon = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getScore(int index, int type) {
        return playerStats[index][type];
    }

    private static void setScore(int index, int type, int scores) {
        playerStats[index][type] = scores;
    }

    public static void addScore(int index, int type, int value) {
        setScore(index, type, getScore(index, type) + value);
    }

    /**
     * Only maxType is used. It keeps the highest value seen in player 0's slot 6.
     */
    public static void updateMaxScore(int scoreType, int diviType, int maxType) {
        if (maxType > getScore(0, 6)) {
            setScore(0, 6, maxType);
        }
    }

    /**
     * Slots 0 to 5 are summed into myType. Slot 6 is a maximum, so it takes the larger of the two
     * values instead.
     */
    public static void mergeScores(int myType, int type) {
        for (int i = 0; i < 6; i++) {
            setScore(myType, i, getScore(myType, i) + getScore(type, i));
        }

        for (int i = 6; i < 7; i++) {
            if (getScore(type, 6) > getScore(myType, 6)) {
                setScore(myType, 6, getScore(type, 6));
            }
        }
    }

    /**
     * Zeroes all 7 stat slots for one player index.
     */
    public static void clearScores(int mode) {
        for (int y = 0; y < 7; y++) {
            playerStats[mode][y] = 0;
        }
    }
}
