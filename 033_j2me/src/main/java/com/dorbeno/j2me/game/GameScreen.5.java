/*
 * Runs one shooting round, keeping most round state in static fields that Aimer, the HUD and the
 * message drawing all read. A touch turns the 16.16 aim vector into view pixels, fires through
 * aimer and, in game type 0, can also hit the roaming bonus box, which grants a reward and is then
 * moved and re-rolled. Hit testing walks the three layers front to back: first scenery sprites
 * against a pixel bitmask, then actors in reverse draw order. applyResult turns an actor hit into
 * score, time, a floating label and queued messages, and refreshInfo then rebuilds the header and
 * per-cell kill-count strings. updateMessage steps through the message queue as frame time passes.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.AppCanvas;
import com.dorbeno.j2me.lib.gfx.Backdrop;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.SmallFont;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.InfoPanel;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.MainFont;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.BitMask;
import com.dorbeno.j2me.lib.util.TextTable;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends LayoutScreen implements ControlListener {
    public static Aimer aimer;
    Actor[] array = null;
    /**
     * One label slot and one timer slot per actor index; applyResult writes the slot of the actor
     * it is given, so actor indexes must stay below 15.
     */
    public String[] labels = new String[15];
    public int[] labelTimers = new int[15];
    private BitMask hitMask = null;
    /**
     * Side of one hit-mask cell in pixels; hitTestPart divides by it, so it must stay above zero.
     */
    private int cellSize = 1;
    /**
     * Four screens wide; handleTouch takes three screens of it (iconSpacing minus one screen) as
     * the scroll range that shifts the bonus box.
     */
    public static int iconSpacing = AppCanvas.screenWidth * 4;
    static String pendingMessage;
    private static String messageTitle;
    private static String messageText;
    public static String[][] textGroups;
    private static int[][][] animFrames;
    public static short[] animalPrices;
    public static short[] animalTimeouts;
    public static int[][][] hitPoints;
    private static Backdrop background;
    public static int offsetX;
    public static int offsetY;
    public static Backdrop foreground;
    public static SmallFont bodyText;
    public static SpriteSheet bulletSprite;
    public static SpriteSheet bonusSprite;
    public static InfoPanel infoPanel;
    private boolean boosting = false;
    public static int gameMode;
    public static int cellCount;
    public static byte[][] cellStates;
    public static int screenState;
    static boolean blinkOn;
    public static int viewWidth;
    public static int viewHeight;
    public static Rect coinClipArea;
    public static int topMargin;
    public int difficulty = -1;
    public static int timeLeft;
    public static int shotCount;
    public static int targetCount;
    public static int levelIndex;
    public static int score;
    public static int hitCount;
    public static int[] killCounts;
    private boolean menuOpen = false;
    public int bonusPoints = 0;
    public int rareBonus = 0;
    public static int bonusDelay;
    public static int hitKind;
    public static int hitTarget;
    public static int hitLayer;
    public static int hitZone;
    boolean isLoaded = false;
    public static int hudY;
    public static int messageTimer;
    public static String helpText;
    public static String loadingSubtitle;
    static int timerX;
    static int timerY;
    StringBuffer textBuffer = new StringBuffer("");
    String currentText = null;
    int headerX;
    /**
     * Both arrays are sized from cellCount when the screen is built, so cellCount must be set
     * first and must not grow afterwards, since refreshInfo and clearTexts loop up to it.
     */
    String[] cellTexts = new String[GameScreen.cellCount];
    int[] cellWidths = new int[GameScreen.cellCount];
    private int[] hitPosition = new int[3];
    /**
     * hitTestTarget reads this from the end, so the last entry is treated as the topmost actor and
     * is tested first.
     */
    public int[] drawOrder = new int[15];
    static int[] viewOrigin;
    private static int[] spritePosition;
    private static int[] aimVector;
    private static int cameraOffY;
    // Position and size of the bonus box
    private int boxX = AppCanvas.screenWidth;
    private int boxY = 0 - AppCanvas.screenHeight;
    private int boxWidth = 32;
    private int boxHeight = 32;
    // Bonus kinds granted by the bonus box
    private int modeNone = 0;
    private int modeHunt = 1;
    private int modeScore = 2;
    private int modeMultiplier = 3;
    private int mode = modeNone;
    public static short[] ammo;
    public static int messageIndex;
    public static int messageCount;
    public static String[] messageTitles;
    public static String[] messageTexts;
    private static int bounceIndex;

    /**
     * Only game type 0 scores, but kill counts and the info strings are refreshed in every type.
     * Worked example: price 10, aimer multiplier 2 and x5 active give basePrice 50, points 100 and
     * the label "+50 X2"; a tier-2 hit adds 50 and a rare type (5, 7 or 8) adds 30, so score rises
     * by 180.
     */
    public final void applyResult(int i1, boolean counted) {
        int animalType = aimer.animalTypes[i1];
        int hitTier = getHitTier(aimer.positions[i1]);
        if (counted) {
            hitCount++;
            killCounts[animalType]++;
        }
        if (GameManager.gameType == 0) {
            int basePrice = animalPrices[animalType];
            int priceMultiplier = aimer.multiplier;
            short timeBonus = animalTimeouts[animalType];
            int points = basePrice * priceMultiplier;
            int headshotBonus = 0;
            int rarePoints = 0;
            // The x5 scaling is applied to the price shown in the label. points is recomputed from
            // it.
            if (GameApp.multiplierActive) {
                basePrice = animalPrices[animalType] * 5;
                points = basePrice * priceMultiplier;
                addMessage("" + animalPrices[animalType], " X 5");
            }
            if (priceMultiplier > 1) {
                labels[i1] = "+" + basePrice + " X" + priceMultiplier;
            } else {
                labels[i1] = "+" + basePrice;
            }
            // Starts the label countdown at 65536, the same starting value updateMessage uses for
            // its message timer.
            labelTimers[i1] = 65536;
            // The animal's timeout bonus is added to the remaining time on every scored hit.
            timeLeft += timeBonus;
            // The type picks the header text of the breakdown message; types outside these groups
            // still score but show no breakdown.
            switch (animalType) {
                case 0:
                case 1:
                case 4:
                case 9:
                    addMessage(TextTable.get(8) + "", "" + basePrice + " x " + priceMultiplier + " " + TextTable.get(330) + " = " + points + " " + TextTable.get(331) + "");
                    break;
                case 2:
                case 3:
                case 6:
                    addMessage(TextTable.get(325) + "", "" + basePrice + " x " + priceMultiplier + " " + TextTable.get(330) + " = " + points + " " + TextTable.get(331) + "");
                    break;
                case 5:
                case 7:
                case 8:
                    addMessage(TextTable.get(326) + "", "" + basePrice + " x " + priceMultiplier + " " + TextTable.get(330) + " = " + points + " " + TextTable.get(331) + "");
                    rarePoints = 30;
                    rareBonus += 30;
                    addMessage(TextTable.get(328) + "", "" + 30);
                    break;
                default:
                    break;
            }
            // The tier comes from the actor's position; tier 2 earns 50, tier 1 earns 25 and other
            // tiers earn nothing.
            if (hitTier == 2) {
                headshotBonus = 50;
                bonusPoints += 50;
                addMessage(TextTable.get(329) + "", "50");
            } else if (hitTier == 1) {
                headshotBonus = 25;
                bonusPoints += 25;
                addMessage(TextTable.get(329) + "", "25");
            }
            // bonusPoints and rareBonus keep running totals of the extras, while score receives
            // the full sum.
            score += points + headshotBonus + rarePoints;
        }
        refreshInfo();
    }

    /**
     * Replaces the panel contents with one line of text, lays the screen out again and marks the
     * menu as closed.
     */
    public final void openInfoPanel() {
        infoPanel.clear();
        infoPanel.addText(bodyText, "" + TextTable.get(127));
        infoPanel.update();
        refreshLayout();
        menuOpen = false;
    }

    public final void clearInfoPanel() {
        infoPanel.clear();
        infoPanel.update();
        refreshLayout();
    }

    /**
     * Sets the screen and the aimer to state 3 together, so both stay in step.
     */
    public final void finishRound() {
        screenState = 3;
        aimer.setState(3);
    }

    /**
     * Maps rollType 0 to sound 10, 1 to sound 11 and any other value to sound 9.
     */
    private int getSoundId() {
        switch (GameApp.rollType) {
            case 0:
                return 10;
            case 1:
                return 11;
            default:
                return 9;
        }
    }

    /**
     * Fires the shot first, so a tap on the bonus box is also a normal shot. Then, in game type 0,
     * a tap inside the box grants one reward by mode; each branch returns, so a single tap never
     * grants two.
     */
    private void handleTouch() {
        // Scale the 16.16 aim vector to view pixels
        int widthFixed = viewWidth < 0 ? -(-viewWidth << 16) : viewWidth << 16;
        int rawX = ((aimVector[0] ^ widthFixed) & 0x8000000) != 0
                ? -(int) ((long) -aimVector[0] * widthFixed >> 16)
                : (int) ((long) aimVector[0] * widthFixed >> 16);
        int scaledX = rawX < 0 ? -(-rawX >> 16) : rawX >> 16;

        int heightFixed = viewHeight < 0 ? -(-viewHeight << 16) : viewHeight << 16;
        int rawY = ((aimVector[1] ^ heightFixed) & 0x8000000) != 0
                ? -(int) ((long) -aimVector[1] * heightFixed >> 16)
                : (int) ((long) aimVector[1] * heightFixed >> 16);
        int scaledY = rawY < 0 ? -(-rawY >> 16) : rawY >> 16;

        boosting = true;
        // If this sound is already the current track, it is restarted, except sound 9, which is
        // left playing; any other track is replaced.
        if (SoundPlayer.currentTrack == getSoundId()) {
            if (getSoundId() != 9) {
                SoundPlayer.stop(1);
                SoundPlayer.play(1, getSoundId(), false, 10);
            }
        } else {
            SoundPlayer.play(1, getSoundId(), false, 10);
        }
        aimer.fireAt(scaledX, scaledY);

        // Horizontal shift of the bonus box caused by scrolling
        int scrollRange = iconSpacing - AppCanvas.screenWidth;
        int rawShift = -FixedMath.interpolate(cameraOffY, 0,
                scrollRange < 0 ? -(-scrollRange << 16) : scrollRange << 16);
        int i6 = rawShift < 0 ? -(-rawShift >> 16) : rawShift >> 16;
        // The box bounds use strict comparisons, so a tap exactly on an edge misses.
        if (GameManager.gameType == 0 && scaledY > boxY && scaledY < boxY + boxHeight && scaledX > boxX + i6 && scaledX < boxX + i6 + boxWidth) {
            // rollType moves to one of its two other values, with the random roll above 50
            // choosing the first alternative. The new level is entered, the aimer refreshed and
            // the box re-placed with delay 1000.
            if (mode == modeNone) {
                int i7 = Aimer.randomInRange(0, 100);
                if (GameApp.rollType == 0) {
                    if (i7 > 50) {
                        GameApp.rollType = 1;
                    } else {
                        GameApp.rollType = 2;
                    }
                } else if (GameApp.rollType == 1) {
                    if (i7 > 50) {
                        GameApp.rollType = 0;
                    } else {
                        GameApp.rollType = 2;
                    }
                } else if (GameApp.rollType == 2) {
                    if (i7 > 50) {
                        GameApp.rollType = 0;
                    } else {
                        GameApp.rollType = 1;
                    }
                }

                if (GameApp.rollType == 1) {
                    setMessages(TextTable.get(315) + ":", TextTable.get(129) + " !");
                } else if (GameApp.rollType == 2) {
                    setMessages(TextTable.get(315) + ":", TextTable.get(130) + " !");
                } else if (GameApp.rollType == 0) {
                    setMessages(TextTable.get(315) + ":", TextTable.get(128) + " !");
                }

                enterLevel(GameApp.rollType);
                aimer.refresh();
                resetShot(1000);
                return;
            }
            // Grants one extra unit of ammo[0].
            if (mode == modeHunt) {
                ammo[0]++;
                setMessages(TextTable.get(315) + ":", TextTable.get(276) + " !");
                resetShot(0);
                return;
            }
            if (mode == modeScore) {
                // timeLeft is in milliseconds, as drawTime divides it by 1000, so this adds ten
                // seconds.
                timeLeft += 10000;
                setMessages(TextTable.get(315) + ":", TextTable.get(126) + " + 10s!");
                resetShot(0);
                return;
            }
            if (mode == modeMultiplier) {
                // Sets the flag that applyResult reads to scale every price by 5.
                GameApp.multiplierActive = true;
                setMessages(TextTable.get(315) + ":", TextTable.get(169) + " x5!");
                resetShot(500);
            }
        }
    }

    /**
     * Stores the delay, then moves the box to a random x within three screen widths and a random
     * height one to three screens above the top, and picks a new mode.
     */
    public final void resetShot(int delay) {
        bonusDelay = delay;
        boxX = Aimer.randomInRange(0, AppCanvas.screenWidth * 3);
        boxY = 0 - AppCanvas.screenHeight * Aimer.randomInRange(1, 3);
        mode = Aimer.randomInRange(modeNone, modeMultiplier);
    }

    /**
     * Does nothing when rollType is already 0; otherwise it returns to 0, shows the notice and
     * reloads that level.
     */
    public final void resetDifficulty() {
        if (GameApp.rollType > 0) {
            GameApp.rollType = 0;
            setMessages(TextTable.get(316) + "", TextTable.get(317) + "");
            enterLevel(GameApp.rollType);
            aimer.refresh();
        }
    }

    /**
     * Returns -1 for no hit, 3 for scenery and 0 for an actor, and stops at the first layer (0 to
     * 2) that yields a hit. Scenery in front wins unless an actor on the same layer is hit and
     * sets isLoaded, which only actor types 5, 7 and 8 do. hitTarget is restored because the probe
     * call overwrites it.
     */
    public final int findHitAt(int x, int y) {
        hitKind = -1;
        hitLayer = -1;
        for (int p = 0; p < 3; p++) {
            if (hitTestPart(x, y, p)) {
                hitLayer = p;
                if (hitKind == 3) {
                    int sceneryTarget = hitTarget;
                    if (!hitTestTarget(x, y, p) || !isLoaded) {
                        hitTarget = sceneryTarget;
                        break;
                    }
                }
            }
            // Also reached when the scenery test missed, since hitKind is then -1; isLoaded is
            // consumed so it cannot carry over to the next test.
            if (hitTestTarget(x, y, p) && (isLoaded || hitKind == -1)) {
                isLoaded = false;
                hitKind = 0;
                hitLayer = p;
            }
            if (hitLayer != -1) {
                break;
            }
        }
        return hitKind;
    }

    /**
     * For every difficulty from 0 to 3 the same pairs pass: layer 0 with frame 0, and layers 1 or
     * 2 with frame 1. Any other difficulty passes nothing. In hitTestPart a passing pair makes the
     * pixel count as a miss.
     */
    public final boolean isValidStage(int aiIdx, int partIdx) {
        if (difficulty == 0) {
            if (partIdx == 0) {
                if (aiIdx == 0) {
                    return true;
                }
            } else if (partIdx == 1) {
                if (aiIdx == 1) {
                    return true;
                }
            } else if (partIdx == 2 && aiIdx == 1) {
                return true;
            }
        } else if (difficulty == 1) {
            if (partIdx == 0) {
                if (aiIdx == 0) {
                    return true;
                }
            } else if (partIdx == 1) {
                if (aiIdx == 1) {
                    return true;
                }
            } else if (partIdx == 2 && aiIdx == 1) {
                return true;
            }
        } else if (difficulty == 2) {
            if (partIdx == 0) {
                if (aiIdx == 0) {
                    return true;
                }
            } else if (partIdx == 1) {
                if (aiIdx == 1) {
                    return true;
                }
            } else if (partIdx == 2 && aiIdx == 1) {
                return true;
            }
        } else if (difficulty == 3) {
            if (partIdx == 0) {
                if (aiIdx == 0) {
                    return true;
                }
            } else if (partIdx == 1) {
                if (aiIdx == 1) {
                    return true;
                }
            } else if (partIdx == 2 && aiIdx == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each scenery item is anchored at the bottom centre of its frame. A pixel inside the frame
     * box counts only if its mask bit is set. Any exception thrown while testing is treated as a
     * miss.
     */
    public final boolean hitTestPart(int x, int y, int partIdx) {
        try {
            SpriteSheet sprites = spriteForLevel(partIdx);
            if (hitPoints[partIdx] == null) {
                return false;
            }
            for (int j = 0; j < hitPoints[partIdx].length; j++) {
                int[] anims = hitPoints[partIdx][j];
                computeCameraView(spritePosition, anims);
                int spriteSize = animFrames[GameApp.difficultyIndex][partIdx][j];
                int i5 = spritePosition[0] - (sprites.frameWidth(spriteSize) >> 1);
                int i6 = spritePosition[1] - sprites.frameHeight(spriteSize);
                if (x >= i5 && x < i5 + sprites.frameWidth(spriteSize) && y >= i6 && y < i6 + sprites.frameHeight(spriteSize)) {
                    int i7 = x - i5;
                    int i8 = y - i6;
                    // Cell of the hit mask under the touched pixel
                    int cellX = (sprites.frameX(spriteSize) + i7) / cellSize;
                    int cellY = (sprites.frameY(spriteSize) + i8) / cellSize;
                    int width = sprites.frameImage(spriteSize).getWidth();
                    int columns = width / cellSize;
                    int extra = width % cellSize == 0 ? 0 : 1;
                    if (hitMask.isSet(cellX + cellY * (columns + extra))) {
                        if (isValidStage(spriteSize, partIdx)) {
                            hitKind = -1;
                            return false;
                        }
                        hitKind = 3;
                        hitTarget = j;
                        hitLayer = partIdx;
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only actors whose tier equals the layer are tested, topmost first. The hit box is the
     * actor's min/max extent placed at its on-screen position, and the box test uses strict
     * bounds.
     */
    public final boolean hitTestTarget(int x, int y, int partIdx) {
        for (int j = 0; j < aimer.actorCount; j++) {
            int k = drawOrder[aimer.actorCount - j - 1];
            int tier;
            if ((tier = getHitTier(aimer.positions[k])) == partIdx) {
                computeCameraView(hitPosition, aimer.positions[k]);
                int i5 = array[k].maxX - array[k].minX;
                int i6 = array[k].maxY - array[k].minY;
                int i7 = aimer.animalTypes[k];
                int i8 = hitPosition[0] + array[k].minX;
                int i9 = hitPosition[1] + array[k].minY;
                int slope;
                // A positive 16.16 slope trims that share of the height and moves the top down by
                // half of the trim. Example: slope 0x4000 (0.25) and height 40 give cut 10, so the
                // top moves down 5 and the height becomes 30.
                if ((slope = aimer.slopes[k]) > 0) {
                    // Cut the slope share off the hit box height
                    int cut = ((slope ^ i6) & 0x8000000) != 0 ? -(int) ((long) -slope * i6 >> 16)
                            : (int) ((long) slope * i6 >> 16);
                    i9 += cut >> 1;
                    i6 -= cut;
                }
                int partMask = -1;
                int excluded;
                // When the type names an excluded part bit, that bit is cleared from the mask
                // passed to hitPart, so that part cannot register.
                if ((excluded = Aimer.bitIndexes[aimer.animalTypes[k]]) != -1) {
                    partMask = ~0 & ~(1 << excluded);
                }
                if (x > i8 && x < i8 + i5 && y > i9 && y < i9 + i6) {
                    // These types accept any point in the box, leave hitZone untouched and set
                    // isLoaded, which lets findHitAt prefer them over scenery.
                    if (i7 == 5 || i7 == 7 || i7 == 8) {
                        hitTarget = k;
                        hitLayer = partIdx;
                        isLoaded = true;
                        return true;
                    }
                    int localX = x - hitPosition[0];
                    int localY = y - hitPosition[1];
                    int i1;
                    if ((i1 = array[k].hitPart(localX, localY, partMask)) != -1) {
                        // A hit on the type's primary part that also hits its sub-part is recorded
                        // as zone 999; any other hit records the part index.
                        if (i1 == Aimer.primaryParts[aimer.animalTypes[k]]) {
                            if (array[k].hitSubPart(localX, localY, i1, 1, 2, 0, 0) != -1) {
                                hitZone = 999;
                            } else {
                                hitZone = i1;
                            }
                        } else {
                            hitZone = i1;
                        }
                        hitTarget = k;
                        hitLayer = partIdx;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws text 24 only when the flag is set and gameMode is neither 1 nor 2. Its y is hudY plus
     * 5, clamped to 13 above the bottom; with screenHeight 320 and hudY 310, 315 is clamped to
     * 307.
     */
    public static final void drawMessage(Graphics graphics, boolean flag) {
        SmallFont font = MainFont.defaultFont;
        if (gameMode != 2 && gameMode != 1 && flag) {
            int i3 = hudY;
            i3 += 5;
            int maxY = AppCanvas.screenHeight - 13;
            if (i3 > maxY) {
                i3 = maxY;
            }
            drawMessageBox(graphics, font, "" + TextTable.get(24), i3);
        }
    }

    /**
     * The given y is stored in the shared hudY, so later drawMessage calls reuse it.
     */
    public static final void drawMessageAt(Graphics graphics, boolean flag, int msgY) {
        hudY = msgY;
        drawMessage(graphics, flag);
    }

    /**
     * Draws four nested outlines, from the given rectangle out to 3 pixels beyond each side; the
     * middle two share one colour.
     */
    public static final void drawFrame(Graphics graphics, int x, int y, int rw, int rh) {
        graphics.setColor(15908699);
        graphics.drawRect(x, y, rw, rh);
        graphics.setColor(16375713);
        graphics.drawRect(x - 1, y - 1, rw + 2, rh + 2);
        graphics.drawRect(x - 2, y - 2, rw + 4, rh + 4);
        graphics.setColor(8342021);
        graphics.drawRect(x - 3, y - 3, rw + 6, rh + 6);
    }

    /**
     * Counts down only while aimer.phase is 2 or 3. On expiry the panel is cleared and the next
     * queued message gets a fresh 65536 timer; after the last message the queue is emptied. With
     * an empty queue only the panel is cleared.
     */
    public static final void updateMessage() {
        if ((aimer.phase == 2 || aimer.phase == 3) && messageTimer > 0) {
            messageTimer -= Application.deltaTime;
            if (messageTimer <= 0) {
                bounceIndex = 0;
                infoPanel.clear();
                if (messageCount > 0) {
                    // Show the next queued message, or reset the queue after the last one
                    if (messageIndex < messageCount - 1) {
                        messageIndex++;
                        messageTitle = messageTitles[messageIndex];
                        messageText = messageTexts[messageIndex];
                        messageTimer = 65536;
                        return;
                    }
                    messageIndex = 0;
                    messageCount = 0;
                    messageTimer = 0;
                }
            }
        }
    }

    /**
     * The argument is not used; both strings are simply cleared.
     */
    public static final void clearStrings(int i1) {
        helpText = null;
        loadingSubtitle = null;
    }

    public final void drawTime(Graphics graphics) {
        // Negative time draws nothing. At 10000 ms or less the time shows only while blinkOn is
        // set, which makes it blink.
        if (timeLeft < 0) {
            return;
        }
        if (timeLeft > 10000 || blinkOn) {
            textBuffer.setLength(0);
            // Formats as minutes:seconds, with the seconds padded to two digits: 75500 gives 75 s,
            // drawn as "1:15", and 65000 gives "1:05".
            int i3 = timeLeft / 1000;
            int i4 = i3 % 60;
            int i5 = i3 / 60;
            textBuffer.append(i5 + ":");
            if (i4 < 10) {
                textBuffer.append("0" + i4);
            } else {
                textBuffer.append(i4);
            }
            int x = timerX;
            int y = timerY;
            MainFont.defaultFont.drawString(graphics, textBuffer.toString(), x, y, coinClipArea);
        }
    }

    private void clearTexts() {
        currentText = null;
        for (int i = 0; i < cellCount; i++) {
            cellTexts[i] = null;
        }
    }

    /**
     * In game type 0 the header shows the score, right-aligned with a toScreenX(4) margin from the
     * view's right edge. Each cell shows the kill count of its state, and cells in state 10 are
     * blank.
     */
    public final void refreshInfo() {
        if (GameManager.gameType == 0) {
            currentText = "" + TextTable.get(163) + " " + score;
            headerX = viewWidth - (bodyText.stringWidth(currentText) + toScreenX(4));
        } else {
            currentText = null;
        }
        for (int i = 0; i < cellCount; i++) {
            int state;
            if ((state = getCellState(i)) != 10) {
                cellTexts[i] = "" + killCounts[state];
                cellWidths[i] = bodyText.stringWidth(cellTexts[i]) + toScreenX(4);
            } else {
                cellTexts[i] = null;
            }
        }
    }

    /**
     * The state comes from the current level's column; outside game type 0 every cell reports 10,
     * so refreshInfo leaves every cell blank.
     */
    public final int getCellState(int idx) {
        if (GameManager.gameType == 0) {
            return cellStates[idx][levelIndex];
        }
        return 10;
    }
}
