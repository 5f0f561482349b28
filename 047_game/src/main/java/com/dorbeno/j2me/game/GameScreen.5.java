/*
 * Runs the in-game screen's input handling and HUD. A tap arrives as fractional aim coordinates
 * and is turned into pixels. It then spawns a shot effect and sound, is passed to the game logic,
 * and may collect a roaming bonus target. Hit testing walks layers 0 to 2 in order, first against
 * scenery sprites through a collision bit mask, then against game objects in reverse draw order,
 * leaving its result in the shared statics hitLayer, hitIndex, cameraX and cameraY2. HUD helpers
 * draw a blinking timer, right-aligned count and item lists, a soft-key label and a framed
 * rectangle, while showMessage and updateMessage run a timed message box that steps through queued
 * titles.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.DisplayInfo;
import com.dorbeno.j2me.lib.gfx.Picture;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gfx.TextStyle;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.MessageBox;
import com.dorbeno.j2me.lib.gui.layout.Theme;
import com.dorbeno.j2me.lib.snd.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.util.BitMask;
import com.dorbeno.j2me.lib.util.TextBank;

import javax.microedition.lcdui.Graphics;

/**
 * Game screen: tap handling, hit testing, bonus targets and HUD drawing.
 */
public class GameScreen extends LayoutScreen implements ControlListener {

    public static GameLogic currentScreen;
    ClipItem[] sprites = null;
    public String[] itemNames = new String[15];
    private BitMask levelData = null;
    private int cellSize = 1;    // collision cell size (pixels)
    /**
     * Four display widths wide, so handleTap can scroll by up to three display widths, the same
     * span startBonusRound uses for the bonus target's X.
     */
    public static int boardWidth = DisplayInfo.width * 4;
    private static final int[] levelPoints;
    static String boarName;
    static String bearMidName;
    private static String cameraKey;
    private static String defaultSuffix;
    public static final String[][] animalTable;
    private static final int[][][] frameIndices;
    public static int[][][] cellGrid;
    public static Picture bannerImage;
    public static BitmapFont bodyText;
    public static SpriteSheet arrowImage;
    public static SpriteSheet fontSmall;
    public static SpriteSheet animalIcon;
    public static MessageBox messageBox;
    /**
     * Added to the Y of the shot effect spawned in handleTap.
     */
    private int crosshairY = 0;
    private boolean dirty = false;
    public static Button buttonHelp;
    public static Button activeControl;
    public static int phase;
    public static int animalTypeCount;
    public static byte[][] itemStates;
    static int blinkPeriod;
    static boolean blinkOn;
    public static int screenWidth;
    public static int screenHeight;
    public static TextStyle textStyle;
    public static EffectManager effectLayer;
    /**
     * Starts at -1; isAllowedPair only recognises 0 to 3 and returns false for any other value.
     */
    public int difficulty = -1;
    /**
     * Thousandths of a second: drawTimer divides by 1000, and the time bonus adds 10000 and
     * announces 10 s.
     */
    public static int timeLeft;
    public static int coins;
    public static int bonusCount;
    public static int currentIndex;
    public static int highScoreIndex;
    public static int killCount;
    public static int[] highScores;
    private static boolean dirtyFlag;
    /**
     * Marks the active bonus mode, with a value set by startBonusRound.
     */
    public static int bonusTimer;
    /**
     * Result of findHitLayer: -1 for no hit, 3 for a blocking scenery pixel, 0 for an object;
     * hitIndex then holds the cell or object index and cameraX the layer.
     */
    public static int hitLayer;
    public static int hitIndex;
    public static int cameraX;
    /**
     * Part index touched on the last object hit, or 999 when a sub-part of that type's special
     * part was hit.
     */
    public static int cameraY2;
    /**
     * Set by hitTestItem when an object of type 5, 7 or 8 is hit on its bounding box alone;
     * findHitLayer clears it.
     */
    boolean doubleHit = false;
    public static int buttonY;
    /**
     * Countdown for the message box, set to 65536 by showMessage and run down by updateMessage.
     */
    public static int ammo;
    public static String messageTop;
    public static String messageBottom;
    static int hudX;
    static int hudY;
    StringBuffer textBuffer = new StringBuffer("");
    String countLabel = null;
    int countX;
    /**
     * Sized from the static animalTypeCount when the instance is built, so that count must be set
     * before a GameScreen is created; later changes do not resize these arrays.
     */
    String[] itemTexts = new String[GameScreen.animalTypeCount];
    int[] itemTextX = new int[GameScreen.animalTypeCount];
    private int[] itemPos = new int[3];
    /**
     * Indexes into the object arrays in draw order; hitTestItem walks it backwards so the
     * last-drawn object is tested first.
     */
    public int[] drawOrder = new int[15];
    private static int[] pointVec;
    private static int[] aimPos;
    private static int[] aimVel;
    /**
     * 16.16 fractions of the screen size, read by handleTap as the tap point.
     */
    private static int[] aimPrev;
    /**
     * 16.16 scroll position; handleTap clamps it to the scrollable range before using it.
     */
    private static int gridOrigin;
    static int bonusMultiplier;
    static int boxHeight;
    static int boxX;
    /**
     * The bonus target starts one display height above the screen until startBonusRound places it.
     */
    private int bonusX = DisplayInfo.width;
    private int bonusY = 0 - DisplayInfo.height;
    private int bonusW = 32;
    private int bonusH = 32;
    /**
     * Values for currentMode, chosen at random in startBonusRound and dispatched on in handleTap.
     */
    private int modeNone = 0;
    private int modeCoins = 1;
    private int modeTime = 2;
    private int modeBoost = 3;
    private int currentMode = modeNone;
    public static short[] ammo2;
    public static int titleIndex;
    public static int titleCount;
    public static String[] nameLabels;
    public static String[] bodies;
    private static int finalCounter;

    // Scales a value by 320/480 using 16.16 fixed point arithmetic
    private int fixedToInt(int fixed) {
        // Example: fixed = 48 gives ratio 6553 (0.1 in 16.16, rounded down), then 6553 * 320 =
        // 2096960, which shifts down to 31, not 32, because each step truncates.
        int ratio = (int) (((long) (fixed < 0 ? -(-fixed << 16) : fixed << 16) << 16) / 31457280L);
        int scaled = ((ratio ^ 0x1400000) & 0x8000000) != 0 ? -(int) (-ratio * 20971520L >> 16)
                : (int) (ratio * 20971520L >> 16);
        return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
    }

    /**
     * Handles one tap: converts aimPrev to pixels, spawns the weapon's shot effect, plays its
     * sound, forwards the tap to currentScreen, then checks the bonus target.
     */
    private void handleTap() {
        // aimPrev[0] times the width, both in 16.16, gives pixels; for aimPrev[0] = 32768 (0.5)
        // and screenWidth = 240 the product is 7864320, which shifts down to tx = 120.
        int fixedWidth = screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16;
        int scaledX = ((aimPrev[0] ^ fixedWidth) & 0x8000000) != 0
                ? -(int) ((long) -aimPrev[0] * fixedWidth >> 16)
                : (int) ((long) aimPrev[0] * fixedWidth >> 16);
        int tx = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
        // The effect starts left of the tap by the arrow frame's width and at the screen bottom,
        // then moves by the current weapon's offsets.
        int tmpX = tx - arrowImage.getWidth(0);
        int tmpY = screenHeight - arrowImage.getHeight(0);
        tmpX += scaleFixed(GameLogic.weaponOffsetX[GameApp.lastText]);
        tmpY += fixedToInt(GameLogic.weaponOffsetY[GameApp.lastText]);
        tmpY += crosshairY;
        effectLayer.spawn(GameApp.lastText, tmpX, tmpY, 3);
        // Recomputes tx from the same inputs and derives ty from aimPrev[1] and screenHeight the
        // same way.
        fixedWidth = screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16;
        scaledX = ((aimPrev[0] ^ fixedWidth) & 0x8000000) != 0
                ? -(int) ((long) -aimPrev[0] * fixedWidth >> 16)
                : (int) ((long) aimPrev[0] * fixedWidth >> 16);
        tx = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
        int fixedHeight = screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16;
        int scaledY = ((aimPrev[1] ^ fixedHeight) & 0x8000000) != 0
                ? -(int) ((long) -aimPrev[1] * fixedHeight >> 16)
                : (int) ((long) aimPrev[1] * fixedHeight >> 16);
        int ty = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        dirty = true;
        // A different track starts fresh; the same track restarts unless it is slot 9, which is
        // left playing.
        if (Sound.getCurrentTrack() != getSelectedSlot()) {
            Sound.play(1, getSelectedSlot(), false, 10, 100);
        } else if (getSelectedSlot() != 9) {
            Sound.stop(1);
            Sound.play(1, getSelectedSlot(), false, 10, 100);
        }
        // The game logic receives the tap in screen pixels before the bonus test.
        currentScreen.tapAt(tx, ty);
        // Scroll offset in pixels, always between minus the range and 0; with a 240-pixel display
        // the range is 720, so x lies in -720..0.
        int range = boardWidth - DisplayInfo.width;
        int offset = -MathUtil.clamp(gridOrigin, 0, range < 0 ? -(-range << 16) : range << 16);
        int x = offset < 0 ? -(-offset >> 16) : offset >> 16;
        // bonusX is in board coordinates, so the scroll offset is added; bounds are strict and the
        // test only runs when MainMenuScreen.lastMode is 0.
        if (MainMenuScreen.lastMode == 0 && ty > bonusY && ty < bonusY + bonusH && tx > bonusX + x && tx < bonusX + x + bonusW) {
            int choice;
            if (currentMode == modeNone) {
                // Switches to one of the two other weapons: a roll above 50 picks the first listed
                // alternative, otherwise the second.
                choice = GameLogic.random(0, 100);
                if (GameApp.lastText == 0) {
                    if (choice > 50) {
                        GameApp.lastText = 1;
                    } else {
                        GameApp.lastText = 2;
                    }
                } else if (GameApp.lastText == 1) {
                    if (choice > 50) {
                        GameApp.lastText = 0;
                    } else {
                        GameApp.lastText = 2;
                    }
                } else if (GameApp.lastText == 2) {
                    if (choice > 50) {
                        GameApp.lastText = 0;
                    } else {
                        GameApp.lastText = 1;
                    }
                }
                if (GameApp.lastText == 1) {
                    showBanner(TextBank.get(294) + "" + ":", TextBank.get(122) + "" + " !");
                } else if (GameApp.lastText == 2) {
                    showBanner(TextBank.get(294) + "" + ":", TextBank.get(123) + "" + " !");
                } else if (GameApp.lastText == 0) {
                    showBanner(TextBank.get(294) + "" + ":", TextBank.get(121) + "" + " !");
                }
                selectWeapon(GameApp.lastText);
                currentScreen.weaponChanged();
                // Re-arms the target elsewhere with bonusTimer 1000; the other modes use 0 or 500.
                startBonusRound(1000);
            } else if (currentMode == modeCoins) {
                // Adds one to the first ammo2 entry.
                ammo2[0] = (short) (ammo2[0] + 1);
                showBanner(TextBank.get(294) + "" + ":", TextBank.get(255) + "" + " !");
                startBonusRound(0);
            } else if (currentMode == modeTime) {
                // 10000 thousandths, matching the "+ 10s" banner.
                timeLeft = timeLeft + 10000;
                showBanner(TextBank.get(294) + "" + ":", TextBank.get(119) + "" + " + 10s!");
                startBonusRound(0);
            } else if (currentMode == modeBoost) {
                GameApp.scoreBoost = true;
                showBanner(TextBank.get(294) + "" + ":", TextBank.get(151) + "" + " x5!");
                startBonusRound(500);
            }
        }
    }

    /**
     * Moves the target to a random X within three display widths and a Y one to three display
     * heights above the screen, then picks its next mode.
     */
    public final void startBonusRound(int timer) {
        bonusTimer = timer;
        bonusX = GameLogic.random(0, DisplayInfo.width * 3);
        bonusY = 0 - DisplayInfo.height * GameLogic.random(1, 3);
        currentMode = GameLogic.random(modeNone, modeBoost);
    }

    /**
     * Restores weapon 0 with a banner only when another weapon is active, so repeated calls do
     * nothing.
     */
    public final void endBonusRound() {
        if (GameApp.lastText > 0) {
            GameApp.lastText = 0;
            showBanner(TextBank.get(295) + "", TextBank.get(296) + "");
            selectWeapon(GameApp.lastText);
            currentScreen.weaponChanged();
        }
    }

    /**
     * Tests layers 0, 1 and 2 in order and stops at the first layer where anything was hit, so a
     * lower index wins.
     */
    public final int findHitLayer(int tx, int ty) {
        hitLayer = -1;
        cameraX = -1;
        for (int k = 0; k < 3; k++) {
            if (hitTestLayer(tx, ty, k)) {    // check if the click (x,y) was on the layer k (on a visible part)
                cameraX = k;
                // A blocking scenery pixel ends the search at once, before objects on that layer
                // are tested.
                if (hitLayer == 3) {
                    break;
                }
            }

            if (hitTestItem(tx, ty, k)) {    // check if the click (x,y) was on the layer k (on an item)
                // Marks an object hit with hitLayer 0 and records its layer.
                if (doubleHit || (hitLayer == -1)) {
                    doubleHit = false;
                    hitLayer = 0;
                    cameraX = k;
                }
            }

            if (cameraX != -1) {
                break;
            }
        }
        return hitLayer;
    }

    /**
     * Every difficulty from 0 to 3 uses the same table: item 0 on layer 0, and item 1 on layers 1
     * and 2.
     */
    public final boolean isAllowedPair(int itemId, int layer) {
        if (difficulty == 0) {
            if (layer == 0) {
                if (itemId == 0) {
                    return true;
                }
            } else if (layer == 1) {
                if (itemId == 1) {
                    return true;
                }
            } else if (layer == 2) {
                if (itemId == 1) {
                    return true;
                }
            }

        } else if (difficulty == 1) {
            if (layer == 0) {
                if (itemId == 0) {
                    return true;
                }
            } else if (layer == 1) {
                if (itemId == 1) {
                    return true;
                }
            } else if (layer == 2) {
                if (itemId == 1) {
                    return true;
                }
            }
        } else if (difficulty == 2) {
            if (layer == 0) {
                if (itemId == 0) {
                    return true;
                }
            } else if (layer == 1) {
                if (itemId == 1) {
                    return true;
                }
            } else if (layer == 2) {
                if (itemId == 1) {
                    return true;
                }
            }

        } else if (difficulty == 3) {
            if (layer == 0) {
                if (itemId == 0) {
                    return true;
                }
            } else if (layer == 1) {
                if (itemId == 1) {
                    return true;
                }
            } else if (layer == 2) {
                if (itemId == 1) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Scans layer num's scenery cells; a set collision bit blocks the tap (hitLayer 3) unless
     * isAllowedPair accepts the frame and layer, which resets hitLayer and stops the scan.
     */
    public final boolean hitTestLayer(int x, int y, int num) {    //num = 0, 1 or 2

        try {
            int left, top, itemId;
            SpriteSheet sprite = layerSprite(num);

            // A layer with no cells cannot be hit.
            if (cellGrid[num] == null) {
                return false;
            }

            for (int k = 0; k < cellGrid[num].length; k++) {
                int[] coord = cellGrid[num][k];

                // Each sprite is anchored at its projected point by its bottom centre.
                projectPoint(pointVec, coord);

                itemId = frameIndices[GameApp.levelIndex][num][k];

                left = pointVec[0] - (sprite.getWidth(itemId) >> 1);
                top = pointVec[1] - sprite.getHeight(itemId);

                if (x >= left && x < (left + sprite.getWidth(itemId))) {

                    if (y >= top && y < (top + sprite.getHeight(itemId))) {
                        int dx = x - left;
                        int dy = y - top;

                        // Example: frame width 30 and cellSize 4 give a row stride of 7 + 1 = 8
                        // bits, so dx 9 and dy 5 with zero offsets map to cell (2, 1) and bit 10.
                        int collX = (dx + sprite.getOffsetX(itemId)) / cellSize;      //wide x
                        int collY = (dy + sprite.getOffsetY(itemId)) / cellSize;      //tall y

                        int w = sprite.getImage(itemId).getWidth();

                        int wa = w / cellSize;
                        int wb = (w % cellSize) == 0 ? 0 : 1;
                        int wc = collX + (collY * (wa + wb));

                        boolean collision = levelData.isSet(wc);

                        if (collision) {
                            // An allowed frame ends the scan of this layer at once, with no hit.
                            if (isAllowedPair(itemId, num)) {
                                hitLayer = -1;
                                return false;
                            }
                            hitLayer = 3;
                            hitIndex = k;
                            cameraX = num;
                            return true;
                        }
                    }
                }
            }

        } catch (Exception ex) {
        }

        // Also reached when an exception in the scan is caught and ignored.
        return false;
    }

    /**
     * Finds the topmost object on layer num under the tap, first by its bounding box and then by
     * sprite part, setting hitIndex, cameraX and cameraY2.
     */
    public final boolean hitTestItem(int tapX, int tapY, int num) {
        for (int i = 0; i < currentScreen.objectCount; i++) {
            int j = drawOrder[currentScreen.objectCount - i - 1];

            int layer = 0;
            // Objects on other layers are skipped.
            if ((layer = layerOf(currentScreen.objectPos[j])) == num) {

                projectPoint(itemPos, currentScreen.objectPos[j]);

                int k = 0;

                // Box bounds are relative to the projected object position.
                int w = sprites[j].right - sprites[j].left;
                int h = sprites[j].bottom - sprites[j].top;

                int type = currentScreen.objectType[j];

                int left = itemPos[0] + sprites[j].left;
                int top = itemPos[1] + sprites[j].top;

                int diff = 0;

                // objectShrink is a 16.16 fraction of the height removed equally from top and
                // bottom; 32768 on h = 40 gives d = 20, so top moves down 10 and h becomes 20.
                if ((diff = currentScreen.objectShrink[j]) > 0) {
                    int d = ((diff ^ h) & 0x8000000) != 0 ? -(int) ((long) -diff * h >> 16)
                            : (int) ((long) diff * h >> 16);
                    top += d >> 1;
                    h -= d;
                }

                int clip = -1;
                int masked;
                // When the type has a masked part, its bit is cleared from the all-ones mask
                // passed to partAt; otherwise -1 passes every part.
                if ((masked = GameLogic.maskedPart[currentScreen.objectType[j]]) != -1) {
                    clip = ~0 & ~(1 << masked);
                }

                // Edges are exclusive, so a tap exactly on the border misses.
                if (tapX > left && tapX < (left + w) && tapY > top && tapY < (top + h)) {
                    // These types count as hit on their box alone.
                    if (type == 5 || type == 7 || type == 8) {
                        hitIndex = j;
                        cameraX = num;
                        doubleHit = true;
                        return true;
                    }

                    // Part lookup uses coordinates relative to the object position, not the box
                    // corner.
                    int dx = tapX - itemPos[0];
                    int dy = tapY - itemPos[1];

                    int k2 = sprites[j].partAt(dx, dy, clip);

                    if (k2 != -1) {
                        // For the type's special part, a sub-part hit is reported as 999 instead
                        // of the part index.
                        if (k2 == GameLogic.specialPart[currentScreen.objectType[j]]) {
                            k = sprites[j].subPartAt(dx, dy, k2, 1, 2, 0, 0);
                            if (k != -1) {
                                cameraY2 = 999;
                            } else {
                                cameraY2 = k2;
                            }
                        } else {
                            cameraY2 = k2;
                        }

                        hitIndex = j;
                        cameraX = num;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws the soft-key label only when noscale is set and phase is neither 1 nor 2.
     */
    public static final void drawCounterText(Graphics g, boolean noscale) {
        BitmapFont font = Theme.defaultFont;
        if (phase != 2 && phase != 1) {
            if (noscale) {
                int i = buttonY;
                i += 5;
                // Keeps the label on screen: with a 320-pixel display and buttonY 310, y becomes
                // 315 and is clamped to 307.
                int j = DisplayInfo.height - 13;
                if (i > j) {
                    i = j;
                }
                drawSoftKey(g, font, TextBank.get(97) + "", i);
            }
        }
    }

    /**
     * Stores y in the static buttonY, so later drawCounterText calls reuse it.
     */
    public static final void drawCounterTextAt(Graphics g, boolean noscale, int y) {
        buttonY = y;
        drawCounterText(g, noscale);
    }

    /**
     * Four nested outlines extend 0 to 3 pixels outside the rectangle: the base colour inside, two
     * lighter rings, and a dark outer ring.
     */
    public static final void drawFrame(Graphics g, int x, int y, int wide, int tall) {
        g.setColor(0x00F2BF5B);
        g.drawRect(x, y, wide, tall);

        g.setColor(0x00F9DFA1);
        g.drawRect(x - 1, y - 1, wide + 2, tall + 2);

        g.drawRect(x - 2, y - 2, wide + 4, tall + 4);

        g.setColor(0x007F4A05);
        g.drawRect(x - 3, y - 3, wide + 6, tall + 6);
    }

    /**
     * Only acts while currentScreen.state is 2; in any other state the text is dropped.
     */
    public static final void showMessage(String msgBody) {
        if (currentScreen.state == 2) {
            messageBox.clear();
            messageBox.setText(bodyText, msgBody);
            messageBox.pack();
            setupStartLayout();
            // 256 << 8 is 65536, the countdown that updateMessage decrements by
            // Application.frameTime.
            ammo = 256 << 8;
        }
    }

    /**
     * Runs the countdown only in states 2 and 3; on expiry it clears the box and, if titles are
     * queued, advances to the next one.
     */
    public static final void updateMessage() {
        if (currentScreen.state == 2 || currentScreen.state == 3) {
            if (ammo > 0) {
                ammo -= Application.frameTime;
                if (ammo <= 0) {
                    finalCounter = 0;
                    messageBox.clear();
                    // After the last queued title the queue index and count reset to 0 and the
                    // countdown stops.
                    if (titleCount > 0) {
                        if (titleIndex < (titleCount - 1)) {
                            titleIndex++;
                            cameraKey = nameLabels[titleIndex];
                            defaultSuffix = bodies[titleIndex];
                            ammo = 256 << 8;
                        } else {
                            titleIndex = 0;
                            titleCount = 0;
                            ammo = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops both HUD message lines; now is not used.
     */
    public static final void clearMessages(int now) {
        Object f = null;
        Object f1 = null;
        messageTop = null;
        messageBottom = null;
    }

    /**
     * A negative timeLeft hides the timer.
     */
    public final void drawTimer(Graphics g) {
        if (timeLeft < 0) {
            return;
        }
        // Above ten seconds the timer is always drawn; at ten or less it shows only while blinkOn,
        // so it flashes.
        if (timeLeft > 10000 || blinkOn) {
            textBuffer.setLength(0);
            // Example: 75500 becomes 75 seconds and shows as "1:15"; 65000 shows as "1:05" thanks
            // to the zero pad.
            int i = timeLeft / 1000;
            int sec = i % 60;
            int min = i / 60;
            textBuffer.append(min + ":");

            if (sec < 10) {
                textBuffer.append("0" + sec);
            } else {
                textBuffer.append(sec);
            }

            Theme.defaultFont.drawString(g, textBuffer.toString(), hudX, hudY, textStyle);
        }
    }

    /**
     * Leaves drawItemList with nothing to draw until updateLabels rebuilds the texts.
     */
    private void clearLabels() {
        countLabel = null;
        for (int i = 0; i < animalTypeCount; i++) {
            itemTexts[i] = null;
        }
    }

    /**
     * Rebuilds the HUD texts: a count label in mode 0, and one score text per animal slot whose
     * value is not the empty marker 10.
     */
    public final void updateLabels() {
        if (MainMenuScreen.lastMode == 0) {
            countLabel = TextBank.get(148) + " " + highScoreIndex;
            // Right-aligned with a scaled 4-pixel margin.
            countX = screenWidth - (bodyText.stringWidth(countLabel) + scaleX(4));
        } else {
            countLabel = null;
        }

        for (int i = 0; i < animalTypeCount; i++) {
            int j;
            if ((j = getItemValue(i)) == 10) {
                itemTexts[i] = null;
            } else {
                if (MainMenuScreen.lastMode == 1) {
                    // Mode 1 shows progress as score/target.
                    itemTexts[i] = highScores[j] + "/" + MainMenuScreen.instance.gameSequence.targetCount(i);
                } else {
                    itemTexts[i] = highScores[j] + "";
                }

                // Stores the text width plus margin, which drawItemList subtracts to place the
                // text left of the icon.
                itemTextX[i] = bodyText.stringWidth(itemTexts[i]) + scaleX(4);
            }
        }
    }

    /**
     * Returns the animal in slot i for the current mode, or 10 as the empty marker for any other
     * mode.
     */
    public final int getItemValue(int i) {
        if (MainMenuScreen.lastMode == 0) {
            return itemStates[i][currentIndex];
        }
        if (MainMenuScreen.lastMode == 1) {
            return MainMenuScreen.instance.gameSequence.animalAt(i);
        }

        return 10;
    }

    /**
     * Draws the count label, then one icon-and-text row per filled slot, stacked downward from a
     * scaled Y of 15.
     */
    public final void drawItemList(Graphics g) {
        int xt = scaleY(15);

        if (countLabel != null) {
            bodyText.drawString(g, countLabel, countX, xt, textStyle);
            xt += bodyText.getHeight();
        }

        int j = 0;
        int k = 0;
        SpriteSheet icons = animalIcon;

        // Rows appear only outside mode 0, while the count label is only built in mode 0.
        if (MainMenuScreen.lastMode != 0) {
            for (int l = 0; l < animalTypeCount; l++) {
                int animal;
                if ((animal = getItemValue(l)) != 10 && itemTexts[l] != null) {
                    int frameIndex = animal;
                    // Icon flush with the right edge, text to its left.
                    k = screenWidth - icons.getWidth(frameIndex);
                    icons.draw(g, frameIndex, k, xt);

                    k -= itemTextX[l];
                    bodyText.drawString(g, itemTexts[l], k, xt, textStyle);
                    // Row height is the taller of icon and font plus a scaled 4-pixel gap.
                    j = icons.getHeight(frameIndex) > bodyText.getHeight() ? icons.getHeight(frameIndex) : bodyText.getHeight();
                    j += scaleY(4);

                    xt += j;
                }
            }

        }

    }

    /**
     * Shell sort with gaps n/2, n/4, …, 1; for n = 10 the gaps are 5, 2 and 1.
     */
    public static final void shellSort(int[] aiSort, int[] aiRef, boolean desc, int[] aiScratch) {
        int n = aiSort.length;
        // Arrays shorter than 2 give a gap of 0, so nothing is sorted.
        int h = n / 2;
        while (h > 0) {
            for (int i = 0; i < h; i++) {
                // Sorts each of the h interleaved subsequences starting at offsets 0 to h-1,
                // passing desc, aiRef and the scratch array through.
                insertionSort(aiSort, aiRef, h, i, desc, aiScratch);
            }

            h = h / 2;
        }
    }
}
