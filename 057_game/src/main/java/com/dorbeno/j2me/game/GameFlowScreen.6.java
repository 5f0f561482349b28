/*
 * Draws the in-game info panel and header bar, and computes the aim preview for the current shot,
 * all in 16.16 fixed point. updateTrajectory runs the shared physics step on the cue ball along
 * the aim angle. It records a clamped cue path and the path of the first ball struck, then puts
 * the cue ball back and leaves that ball's index in targetBall. drawInfoPanel reads targetBall, so
 * its warning mark reflects whichever preview ran last. drawInfoPanel and drawHeader share static
 * state across frames (slide offset, timers, fade flags, one clip box) rather than passing it, so
 * each call depends on what earlier frames left behind.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import javax.microedition.lcdui.Graphics;

import unnamed.ColorUtil;
import unnamed.Graphics2D;
import unnamed.Input;
import unnamed.Listener;
import unnamed.Sprite;
import unnamed.TextFont;
import unnamed.TextRenderer;
import unnamed.TextTable;
import unnamed.VectorMath;

public final class GameFlowScreen extends PoolGame implements Listener {

    private int blinkPeriod = 500;

    /**
     * Toggled outside the shown code; when true, drawInfoPanel adds the "!" mark over the panel's
     * first ball.
     */
    private static boolean blinkOn = false;

    private static String[] labels;
    private static String[] subLabels;
    private static byte[][] tileData;
    private static boolean bordersLoaded = false;

    /**
     * Recomputed on every drawInfoPanel call from the label and sprite widths; it is also the
     * upper limit, in whole pixels, of the panel's slide.
     */
    private static int panelWidth;
    /**
     * Time in 16.16 since the panel's ball last changed, summed from Application.deltaTime while
     * screenState is 0.
     */
    private static int elapsedTime;
    /** Slide-in offset of the info panel (16.16 fixed). */
    private static int offsetFixed;
    /**
     * Ball index shown by the panel on the previous frame; a change resets elapsedTime so the
     * panel slides back in.
     */
    private static int lastSlot;

    /**
     * One clip rectangle reused by every label drawn in drawHeader; each draw rewrites all four
     * fields first, so nothing carries over between labels.
     */
    private static VectorMath clipBox;

    // Trajectory preview points (16.16 fixed)
    private static int[] hardCushions;
    /**
     * End of the cue ball's first preview leg, at most pathRadius[0] from the first contact point
     * in hardCushions.
     */
    private static int[] moveVector2;
    /**
     * End of the cue ball's second preview leg, at most half of pathRadius[0] beyond moveVector2.
     */
    private static int[] moveVector;
    /**
     * Position of the ball hit first, read when the cue ball's simulation finishes; it is also
     * written back to that ball afterwards.
     */
    private static int[] ghostPos;
    /**
     * End of the hit ball's first leg, at most ghostR from ghostPos.
     */
    private static int[] ghostBend;
    /**
     * End of the hit ball's second leg, at most half of ghostR beyond ghostBend.
     */
    private static int[] ghostEnd;
    /** Saved cue ball position, restored after the preview simulation. */
    private static int[] walkState;
    /** Saved cue ball offset, restored after the preview simulation. */
    private static int[] cameraLag;

    /** Ball hit first by the previewed shot (-1 = none). */
    private static int targetBall;
    private static boolean trendUp;
    /**
     * Element 0 is the maximum length of the cue ball's first preview leg.
     */
    private static int[] pathRadius;
    /**
     * Element 0 is the total preview length; the cue ball's travel to the hit ball is subtracted
     * from it to size the hit ball's path.
     */
    private static int[] pathLength;
    private static int[] ringPoint;
    /**
     * Two projected points used alternately, so each ring segment joins the point just projected
     * to the one before it.
     */
    private static int[][] drawPoints;

    /**
     * Text for header slot 0; drawHeader skips it when null unless the ball is moving.
     */
    private static String primaryLabel;
    private static String secondaryLabel;
    private static int primaryAction;
    private static int secondaryAction;
    /**
     * When set, the slot 0 label is drawn with headerFade instead of full strength; cleared once
     * the fade reaches 1.0.
     */
    private static boolean midChanged;
    private static boolean endChanged;
    private static int headerFade;

    /**
     * Drawn only for states 1 to 5 and 10 while idleTicks is not 6. It picks the ball to show from
     * the pressed-key mask or the current selection, and slides the panel out after a delay and
     * back in when that ball changes. It draws the ball sprite or sprites, a fixed label and a
     * ball-description line, plus a blinking "!" when the previewed first hit is not in the mask.
     */
    private void drawInfoPanel(Graphics graphics) {
        if (PoolGame.stateManager.state != 0
                && (PoolGame.stateManager.state < 6 || PoolGame.stateManager.state == 10)
                && PoolGame.idleTicks != 6) {
            TextFont font = TextRenderer.defaultFont;
            int ballMask = GameSession.getPressedKeys();
            // True only during states 2 to 4 when the preview found a ball whose bit is absent
            // from ballMask; for example targetBall 5 with ballMask 0b110 gives (6 & 32) == 0, so
            // true.
            boolean refreshColor = PoolGame.stateManager.state >= 2 && PoolGame.stateManager.state <= 4
                    && targetBall != -1 && (ballMask & 1 << targetBall) == 0;
            // Takes the lowest set bit of the mask as the default ball; the panel's ball drawing
            // is skipped if this stays -1.
            int centerBall = MathUtil.nextSetBit(ballMask, -1);
            if (GameSession.hasSelection && GameSession.selectedIndex != -1) {
                centerBall = GameSession.selectedIndex;
            }
            // lastShotPocket is copied from targetBall only when no warning is pending, and this
            // happens before the phase check below, so it runs even when nothing is drawn.
            if (!refreshColor) {
                PoolGame.lastShotPocket = targetBall;
            }
            // Phases other than 0 and 2 keep the updates above but draw nothing.
            if (GameSession.phase != 0 && GameSession.phase != 2) {
                return;
            }
            // Sprite frame index used for every ball and overlay drawn here: four sevenths of the
            // first ball sprite's width, rounded down.
            int logoSize = (PoolGame.ballSprites[0].width << 2) / 7;
            short logoStripes = font.stringWidth(
                    new StringBuffer().append("").append(TextTable.getString(174)).append("").toString());
            int posY = 0;
            short w = PoolGame.ballSprites[0].frameWidth(logoSize);
            // Room for the fixed label, two ball widths and the 2.2-width offset used when a
            // second ball is shown; the ball-description width below can only widen it.
            panelWidth = logoStripes + (w << 1) + w * 22 / 10;
            String leftText = "";
            if (GameSession.noTeams) {
                leftText = new StringBuffer().append("").append(TextTable.getString(171)).append("").toString();
            } else if (centerBall != -1) {
                PoolGame.getBallName(GameSession.indexOfSlot(centerBall));
                if (GameSession.isHuman()) {
                    if (GameSession.shuffled) {
                        leftText = new StringBuffer().append("").append(TextTable.getString(169)).append("").toString();
                    } else if (PoolGame.displayMode == 0) {
                        leftText = PoolGame.getBallName(GameSession.indexOfSlot(centerBall));
                    } else if (centerBall == 8) {
                        leftText = new StringBuffer().append(centerBall).append(" ").append("")
                                .append(TextTable.getString(155)).append("").toString();
                    } else if (GameSession.isSpecial(centerBall)) {
                        leftText = new StringBuffer().append("").append(TextTable.getString(164)).append("").toString();
                    } else {
                        leftText = new StringBuffer().append("").append(TextTable.getString(163)).append("").toString();
                    }
                } else if (PoolGame.displayMode == 2) {
                    leftText = new StringBuffer().append(centerBall).append(" ").append("")
                            .append(TextTable.getString(155)).append("").toString();
                } else {
                    leftText = new StringBuffer().append("").append(TextTable.getString(156)).append("").toString();
                }
            }
            short w2 = font.stringWidth(leftText);
            // Makes the slide distance cover the longer of the two text lines.
            if (w2 > panelWidth) {
                panelWidth = w2;
            }
            if (PoolGame.screenState == 0) {
                // A new ball or a pending warning restarts the timer, which pulls the panel back
                // in.
                if (centerBall != lastSlot || refreshColor) {
                    elapsedTime = 0;
                    lastSlot = centerBall;
                }
                elapsedTime += Application.deltaTime;
                // After 7.0 time units the panel slides out by 2 * panelWidth * deltaTime, so a
                // full slide takes 0.5 units; for example panelWidth 60 and deltaTime 3277 (about
                // 0.05) add 393240, about 6.0 pixels.
                if (elapsedTime > 458752 && offsetFixed < panelWidth << 16) {
                    offsetFixed += panelWidth * Application.deltaTime << 1;
                }
                // Before 7.0 it slides back toward 0 at the same rate; at exactly 458752 neither
                // branch moves it.
                if (elapsedTime < 458752 && offsetFixed > 0) {
                    offsetFixed -= panelWidth * Application.deltaTime << 1;
                }
                // Keeps the offset within 0 and panelWidth in 16.16, so a large deltaTime cannot
                // overshoot either end.
                offsetFixed = offsetFixed < 0 ? 0 : offsetFixed > panelWidth << 16 ? panelWidth << 16 : offsetFixed;
            }
            // Whole-pixel slide, truncated toward zero, added to every x drawn below.
            int slide = offsetFixed < 0 ? -(-offsetFixed >> 16) : offsetFixed >> 16;
            int lastBallSec = -1;
            // In display mode 2 a second ball is shown: the next set bit of slotMask after the
            // centre ball.
            if (PoolGame.displayMode == 2) {
                lastBallSec = MathUtil.nextSetBit(GameSession.slotMask, centerBall);
            }
            short spriteH = font.fontHeight();
            // The first ball sits one width left of the right edge, or 2.2 widths left when a
            // second ball takes the edge position histX.
            int baseX = PoolGame.timerTicks - w;
            if (lastBallSec != -1) {
                baseX = PoolGame.timerTicks - w * 22 / 10;
            }
            int histX = PoolGame.timerTicks - w;
            if (centerBall != -1) {
                int tid = GameSession.indexOfSlot(centerBall);
                // elapsedTicks times two, computed in long because elapsedTicks << 16 overflows an
                // int once elapsedTicks reaches 0.5; its integer part steps every half unit and
                // drives the cycling below.
                int calc = (int) (((long) PoolGame.stateManager.elapsedTicks << 16) / 32768L);
                if (GameSession.shuffled) {
                    if (PoolGame.displayMode == 0) {
                        // Shuffled mode 0 alternates ball 1 and ball 8, and the increment below
                        // turns 8 into 9.
                        centerBall = (calc < 0 ? -(-calc >> 16) : calc >> 16) % 2 == 0 ? 1 : 8;
                    } else {
                        // Other shuffled modes cycle 1 to 14, and the increment below maps 8 to 14
                        // onto 9 to 15, so ball 8 is never shown; for example a step count of 20
                        // gives 20 % 14 + 1 = 7, and 21 gives 8, which becomes 9.
                        centerBall = (calc < 0 ? -(-calc >> 16) : calc >> 16) % 14 + 1;
                    }
                    if (centerBall >= 8) {
                        centerBall++;
                    }
                    tid = GameSession.indexOfSlot(centerBall);
                } else if (PoolGame.displayMode == 1) {
                    // Mode 1 cycles through the set bits of ballMask: the loop takes nextSetBit
                    // idx + 1 times, landing on the (idx + 1)th set ball.
                    int idx = (calc < 0 ? -(-calc >> 16) : calc >> 16) % MathUtil.bitCount(ballMask);
                    centerBall = -1;
                    for (int i = 0; i <= idx; i++) {
                        centerBall = MathUtil.nextSetBit(ballMask, centerBall);
                    }
                    tid = GameSession.indexOfSlot(centerBall);
                }
                // When the font is taller than the ball frame, the ball is moved down to centre it
                // on the first text line, plus one pixel.
                if (font.fontHeight() > PoolGame.ballSprites[tid].frameHeight(logoSize)) {
                    posY = (font.fontHeight() - PoolGame.ballSprites[tid].frameHeight(logoSize) >> 1) + 1;
                }
                PoolGame.ballSprites[tid].paintFrame(graphics, logoSize, slide + baseX, posY);
                if (GameSession.isSpecial(centerBall)) {
                    // elapsedTicks times 16 in 16.16; its integer part mod 8 gives the overlay
                    // step, which changes 16 times per unit.
                    int spinTicks = (int) (((long) PoolGame.stateManager.elapsedTicks << 16) / 4096L);
                    int degree = (spinTicks < 0 ? -(-spinTicks >> 16) : spinTicks >> 16) % 8;
                    int shift0 = spinFrame(0, degree);
                    int shift1 = spinAngle(0, degree);
                    // Keeps the overlay frame within the overlay sprite's width.
                    int frame = shift0 < 0 ? 0
                            : shift0 > PoolGame.overlaySprites[logoSize].width - 1
                                    ? PoolGame.overlaySprites[logoSize].width - 1 : shift0;
                    // Touch input or isGameReady shows the overlay unrotated on frame 0.
                    if (PoolGame.isTouchEnabled || PoolGame.isGameReady) {
                        frame = 0;
                        shift1 = 0;
                    }
                    PoolGame.overlaySprites[logoSize].paintRotated(graphics, frame, slide + baseX, posY, shift1);
                }
                if (lastBallSec != -1) {
                    int secondTid = GameSession.indexOfSlot(lastBallSec);
                    PoolGame.ballSprites[secondTid].paintFrame(graphics, logoSize, slide + histX, posY);
                    if (GameSession.isSpecial(lastBallSec)) {
                        PoolGame.overlaySprites[logoSize].paintFrame(graphics, 0, slide + histX, posY);
                    }
                }
            }
            // The fixed label ends where the first ball begins.
            font.drawString(graphics,
                    new StringBuffer().append("").append(TextTable.getString(174)).append("").toString(),
                    slide + baseX - logoStripes, 0, PoolGame.screenClip);
            short leftWidth = font.stringWidth(leftText);
            // The ball description is right-aligned to the panel edge on the second text row.
            font.drawString(graphics, leftText, slide + PoolGame.timerTicks - leftWidth, spriteH, PoolGame.screenClip);
            // The "!" is centred horizontally on the first ball's frame.
            if (blinkOn && centerBall != -1 && refreshColor) {
                font.drawString(graphics, "!", slide + baseX + (w >> 1) - (font.stringWidth("!") >> 1), 0,
                        PoolGame.screenClip);
            }
        }
    }

    /**
     * Draws the header bar, two action labels that fade in after a state change, and the selected
     * player's name, score and status, then the footer.
     */
    private void drawHeader(Graphics graphics) {
        short height = MainMenu.headerBar.getBarHeight(0);
        // The bar's bottom edge is at menuSelection; the labels' y is a further bar height above
        // the bar's top.
        int yPos = PoolGame.menuSelection - height;
        MainMenu.headerBar.drawBar(graphics, 0, 0, yPos);
        int textY = yPos - height;
        // While a ball is moving both labels are drawn at fade 0 and headerFade is held at 0, even
        // when a label is null.
        if (PoolGame.isBallMoving) {
            headerFade = 0;
            TextRenderer.drawTextBlock(graphics, 0, primaryLabel, textY, height, 0, primaryAction);
            TextRenderer.drawTextBlock(graphics, 1, secondaryLabel, textY, height, 0, secondaryAction);
        } else {
            // Without a ball moving the fade starts from 1.0 minus dragStartY, then tracks state
            // time from 3.0 on; for example elapsedTicks 229376 (3.5) gives s = 32768, a half
            // fade.
            headerFade = 65536 - PoolGame.dragStartY;
            // fade runs from 3.0 to 4.0 seconds of state time (16.16 fixed)
            if (PoolGame.stateManager.elapsedTicks > 196608) {
                int s = PoolGame.stateManager.elapsedTicks - 196608;
                headerFade = s < 0 ? 0 : s > 65536 ? 65536 : s;
                // Once fully shown, the change flags clear so later frames draw the labels at full
                // strength.
                if (headerFade == 65536) {
                    midChanged = false;
                    endChanged = false;
                }
            }
            // Only labels flagged as changed use the fade; others stay at 65536.
            if (primaryLabel != null) {
                TextRenderer.drawTextBlock(graphics, 0, primaryLabel, textY, height,
                        midChanged ? headerFade : 65536, primaryAction);
            }
            if (secondaryLabel != null) {
                TextRenderer.drawTextBlock(graphics, 1, secondaryLabel, textY, height,
                        endChanged ? headerFade : 65536, secondaryAction);
            }
        }
        short textHeight = TextRenderer.label.fontHeight();
        int barTop = PoolGame.menuSelection - MainMenu.headerBar.getBarHeight(0);
        // Centres the text row vertically in the bar.
        int labelY = barTop + (MainMenu.headerBar.getBarHeight(0) - textHeight) / 2;
        int colIndex = GameSession.selectedPlayer;
        short nameWidth = TextRenderer.label.stringWidth(PoolGame.playerLabels[colIndex]);
        // Name is left-aligned 5 scaled units in; its clip box matches the text exactly.
        clipBox.x = (short) PoolGame.scaleX(5);
        clipBox.y = (short) labelY;
        clipBox.width = (short) nameWidth;
        clipBox.height = (short) textHeight;
        TextRenderer.label.drawString(graphics, PoolGame.playerLabels[colIndex], clipBox.x, clipBox.y, clipBox);
        short scoreWidth = TextRenderer.label.stringWidth(PoolGame.scoreLabels[colIndex]);
        // Score is right-aligned so it ends 5 scaled units before x 175 in scaled units.
        clipBox.x = (short) (PoolGame.scaleX(175) - (scoreWidth + PoolGame.scaleX(5)));
        clipBox.y = (short) labelY;
        clipBox.width = (short) scoreWidth;
        clipBox.height = (short) textHeight;
        // Player labels that begin with text 205 get no score and, below, no status.
        if (!PoolGame.playerLabels[colIndex].startsWith(
                new StringBuffer().append("").append(TextTable.getString(205)).append("").toString())) {
            TextRenderer.label.drawString(graphics, PoolGame.scoreLabels[colIndex], clipBox.x, clipBox.y, clipBox);
        }
        // Status is right-aligned to 5 units before 235 and is left out in phase 2.
        if (GameSession.phase != 2) {
            short statusWidth = TextRenderer.label.stringWidth(PoolGame.statusText);
            clipBox.x = (short) (PoolGame.scaleX(235) - (statusWidth + PoolGame.scaleX(5)));
            clipBox.y = (short) labelY;
            clipBox.width = (short) statusWidth;
            clipBox.height = (short) textHeight;
            if (!PoolGame.playerLabels[colIndex].startsWith(
                    new StringBuffer().append("").append(TextTable.getString(205)).append("").toString())) {
                TextRenderer.label.drawString(graphics, PoolGame.statusText, clipBox.x, clipBox.y, clipBox);
            }
        }
        // The footer is drawn last, over the bar and labels.
        drawFooter(graphics);
    }

    /**
     * Simulates the aimed shot to find the cue ball path and the path of the first ball hit,
     * then restores the cue ball.
     */
    private static void updateTrajectory() {
        // Aim direction as a unit vector: minus the sine of the angle, then the sine shifted by a
        // quarter turn, which is the cosine since a full turn is 1 << 24 as in drawRingSegments.
        PoolGame.trajectoryBuffer[0] = -MathUtil.sin(PoolGame.aimAngle << 8);
        PoolGame.trajectoryBuffer[1] = MathUtil.sin((PoolGame.aimAngle << 8) + 4194304);
        // The cue ball's position and offset are saved so the preview leaves the real table as it
        // was.
        walkState[0] = GameSession.slotPositions[0][0];
        walkState[1] = GameSession.slotPositions[0][1];
        cameraLag[0] = GameSession.slotOffsets[0][0];
        cameraLag[1] = GameSession.slotOffsets[0][1];
        PoolGame.stateManager.beginFrame();
        // While key 15 is held only the first step runs and the preview shrinks to the contact
        // point.
        boolean hasMove = Input.isKeyDown(15);
        if (!hasMove) {
            trendUp = true;
        }
        PoolGame.stateManager.advanceBodies(PoolGame.trajectoryBuffer, PoolGame.scaleFactor, PoolGame.volumeLevel,
                PoolGame.startOffset);
        // pollTouch advances ball 0 and returns the index of a ball hit, -1 for none, or -3 to
        // keep stepping; its first result is kept as the hit ball.
        int scale = PoolGame.stateManager.pollTouch(0, hasMove);
        // The cue ball's position after that first step anchors both preview legs.
        hardCushions[0] = GameSession.slotPositions[0][0];
        hardCushions[1] = GameSession.slotPositions[0][1];
        if (!hasMove) {
            int pocketR = pathRadius[0];
            int polled;
            // -3: keep stepping
            while ((polled = PoolGame.stateManager.pollTouch(0, false)) == -3) {
            }
            // Cue travel after stepping to the end; if longer than pocketR it is cut to pocketR
            // along the same direction and the second leg collapses onto it.
            moveVector2[0] = GameSession.slotPositions[0][0] - hardCushions[0];
            moveVector2[1] = GameSession.slotPositions[0][1] - hardCushions[1];
            if (VectorMath.length(moveVector2) > pocketR) {
                VectorMath.normalize(moveVector2, moveVector2);
                // Scales the unit direction by pocketR in 16.16 and adds it to the anchor point.
                moveVector2[0] = hardCushions[0] + (((moveVector2[0] ^ pocketR) & 0x8000000) != 0
                        ? -(int) ((long) -moveVector2[0] * pocketR >> 16)
                        : (int) ((long) moveVector2[0] * pocketR >> 16));
                moveVector2[1] = hardCushions[1] + (((moveVector2[1] ^ pocketR) & 0x8000000) != 0
                        ? -(int) ((long) -moveVector2[1] * pocketR >> 16)
                        : (int) ((long) moveVector2[1] * pocketR >> 16));
                moveVector[0] = moveVector2[0];
                moveVector[1] = moveVector2[1];
            } else {
                // A ball struck only during the continued stepping becomes the hit ball when the
                // first step found none.
                if (polled != -1 && scale == -1) {
                    scale = polled;
                }
                // The second leg starts where the first one stopped and runs under pollTouch with
                // the flag set.
                moveVector2[0] = GameSession.slotPositions[0][0];
                moveVector2[1] = GameSession.slotPositions[0][1];
                while (PoolGame.stateManager.pollTouch(0, true) == -3) {
                }
                moveVector[0] = GameSession.slotPositions[0][0] - moveVector2[0];
                moveVector[1] = GameSession.slotPositions[0][1] - moveVector2[1];
                // A second leg shorter than pocketR / 2 is kept as is; a longer one is cut to
                // pocketR / 2.
                if (VectorMath.length(moveVector) < pocketR / 2) {
                    moveVector[0] = GameSession.slotPositions[0][0];
                    moveVector[1] = GameSession.slotPositions[0][1];
                } else {
                    VectorMath.normalize(moveVector, moveVector);
                    moveVector[0] = moveVector2[0] + (((moveVector[0] ^ pocketR / 2) & 0x8000000) != 0
                            ? -(int) ((long) -moveVector[0] * (pocketR / 2) >> 16)
                            : (int) ((long) moveVector[0] * (pocketR / 2) >> 16));
                    moveVector[1] = moveVector2[1] + (((moveVector[1] ^ pocketR / 2) & 0x8000000) != 0
                            ? -(int) ((long) -moveVector[1] * (pocketR / 2) >> 16)
                            : (int) ((long) moveVector[1] * (pocketR / 2) >> 16));
                }
            }
            // Index 0 is the cue ball itself, so only a positive result gets a hit-ball path.
            if (scale > 0) {
                ghostPos[0] = GameSession.slotPositions[scale][0];
                ghostPos[1] = GameSession.slotPositions[scale][1];
                // Straight-line distance from the cue's saved start to the hit ball, squared terms
                // each shifted back to 16.16 before the square root.
                int cueToBall = MathUtil.sqrt(
                        (int) ((long) (walkState[0] - ghostPos[0]) * (walkState[0] - ghostPos[0]) >> 16)
                                + (int) ((long) (walkState[1] - ghostPos[1]) * (walkState[1] - ghostPos[1]) >> 16));
                // The hit ball gets what is left of pathLength[0], kept within 6.0 and 18.0; for
                // example a length of 20.0 with 8.0 already used leaves 12.0, while 3.0 left
                // becomes 6.0.
                int remaining = pathLength[0] - cueToBall;
                // clamp to 6.0 .. 18.0
                int ghostR = remaining < 393216 ? 393216 : remaining > 1179648 ? 1179648 : remaining;
                // The hit ball's legs follow the cue ball's pattern: full ghostR first, then
                // ghostR / 2.
                while (PoolGame.stateManager.pollTouch(scale, false) == -3) {
                }
                ghostBend[0] = GameSession.slotPositions[scale][0] - ghostPos[0];
                ghostBend[1] = GameSession.slotPositions[scale][1] - ghostPos[1];
                if (VectorMath.length(ghostBend) > ghostR) {
                    VectorMath.normalize(ghostBend, ghostBend);
                    ghostBend[0] = ghostPos[0] + (((ghostBend[0] ^ ghostR) & 0x8000000) != 0
                            ? -(int) ((long) -ghostBend[0] * ghostR >> 16)
                            : (int) ((long) ghostBend[0] * ghostR >> 16));
                    ghostBend[1] = ghostPos[1] + (((ghostBend[1] ^ ghostR) & 0x8000000) != 0
                            ? -(int) ((long) -ghostBend[1] * ghostR >> 16)
                            : (int) ((long) ghostBend[1] * ghostR >> 16));
                    ghostEnd[0] = ghostBend[0];
                    ghostEnd[1] = ghostBend[1];
                } else {
                    ghostBend[0] = GameSession.slotPositions[scale][0];
                    ghostBend[1] = GameSession.slotPositions[scale][1];
                    while (PoolGame.stateManager.pollTouch(scale, true) == -3) {
                    }
                    ghostEnd[0] = GameSession.slotPositions[scale][0] - ghostBend[0];
                    ghostEnd[1] = GameSession.slotPositions[scale][1] - ghostBend[1];
                    if (VectorMath.length(ghostEnd) < ghostR / 2) {
                        ghostEnd[0] = GameSession.slotPositions[scale][0];
                        ghostEnd[1] = GameSession.slotPositions[scale][1];
                    } else {
                        VectorMath.normalize(ghostEnd, ghostEnd);
                        ghostEnd[0] = ghostBend[0] + (((ghostEnd[0] ^ ghostR / 2) & 0x8000000) != 0
                                ? -(int) ((long) -ghostEnd[0] * (ghostR / 2) >> 16)
                                : (int) ((long) ghostEnd[0] * (ghostR / 2) >> 16));
                        ghostEnd[1] = ghostBend[1] + (((ghostEnd[1] ^ ghostR / 2) & 0x8000000) != 0
                                ? -(int) ((long) -ghostEnd[1] * (ghostR / 2) >> 16)
                                : (int) ((long) ghostEnd[1] * (ghostR / 2) >> 16));
                    }
                }
                // The hit ball is put back at the position read before its own stepping.
                GameSession.slotPositions[scale][0] = ghostPos[0];
                GameSession.slotPositions[scale][1] = ghostPos[1];
            }
        } else {
            // With key 15 held, every preview point collapses onto the first contact point or onto
            // the hit ball's position.
            if (scale > 0) {
                ghostPos[0] = GameSession.slotPositions[scale][0];
                ghostPos[1] = GameSession.slotPositions[scale][1];
                ghostBend[0] = GameSession.slotPositions[scale][0];
                ghostBend[1] = GameSession.slotPositions[scale][1];
                ghostEnd[0] = GameSession.slotPositions[scale][0];
                ghostEnd[1] = GameSession.slotPositions[scale][1];
            }
            moveVector2[0] = hardCushions[0];
            moveVector2[1] = hardCushions[1];
            moveVector[0] = hardCushions[0];
            moveVector[1] = hardCushions[1];
        }
        // endFrame runs before the cue ball is restored, matching the earlier beginFrame.
        PoolGame.stateManager.endFrame();
        GameSession.slotPositions[0][0] = walkState[0];
        GameSession.slotPositions[0][1] = walkState[1];
        GameSession.slotOffsets[0][0] = cameraLag[0];
        GameSession.slotOffsets[0][1] = cameraLag[1];
        // Read by drawInfoPanel; -1 when no ball was hit.
        targetBall = scale;
    }

    /**
     * One fixed color for type 0 and one shared by every other type.
     */
    private static int getHighlightColor(int ballType) {
        switch (ballType) {
            case 0:
                return 14939352;
            default:
                return 15673344;
        }
    }

    /**
     * Shadow colors chosen the same way: type 0 gets one value, every other type another.
     */
    private static int getShadowColor(int ballType) {
        switch (ballType) {
            case 0:
                return 10272722;
            default:
                return 7827875;
        }
    }

    /** Draws a projected circle of radius r around (cx, cy) at height cz as 16 line segments. */
    private static void drawRingSegments(Graphics graphics, int cx, int cy, int cz, int r, int color) {
        // A pending clip is replaced by one twice the screen size, so the ring is not cut by an
        // earlier sprite clip.
        if (Sprite.clipPending) {
            graphics.setClip(0, 0, Input.screenWidth << 1, Input.screenHeight << 1);
            Sprite.clipPending = false;
        }
        ColorUtil.applyColor(graphics, color);
        int current = 0;
        // 17 points for 16 segments, since point 16 lands on point 0 and closes the ring.
        for (int i = 0; i < 17; i++) {
            // Each step is 1 << 20, so 16 steps make the full turn of 1 << 24; for example i = 4
            // is a quarter turn, giving sin 1.0 and cos 0 and the point (cx + r, cy).
            int sinQ = MathUtil.sin((i < 0 ? -(-i << 16) : i << 16) << 4);
            int cosQ = MathUtil.sin(((i < 0 ? -(-i << 16) : i << 16) << 4) + 4194304);
            // Offsets the centre by r times the sine on x and r times the cosine on y, in 16.16.
            ringPoint[0] = cx + (((sinQ ^ r) & 0x8000000) != 0 ? -(int) ((long) -sinQ * r >> 16)
                    : (int) ((long) sinQ * r >> 16));
            ringPoint[1] = cy + (((cosQ ^ r) & 0x8000000) != 0 ? -(int) ((long) -cosQ * r >> 16)
                    : (int) ((long) cosQ * r >> 16));
            ringPoint[2] = cz;
            // All points share height cz and are projected into the current buffer slot.
            Graphics2D.project(drawPoints[current], ringPoint);
            // The first point has no predecessor, so drawing starts from the second; coordinates
            // are truncated toward zero to whole pixels.
            if (i > 0) {
                graphics.drawLine(
                        drawPoints[current][0] < 0 ? -(-drawPoints[current][0] >> 16) : drawPoints[current][0] >> 16,
                        drawPoints[current][1] < 0 ? -(-drawPoints[current][1] >> 16) : drawPoints[current][1] >> 16,
                        drawPoints[1 - current][0] < 0 ? -(-drawPoints[1 - current][0] >> 16)
                                : drawPoints[1 - current][0] >> 16,
                        drawPoints[1 - current][1] < 0 ? -(-drawPoints[1 - current][1] >> 16)
                                : drawPoints[1 - current][1] >> 16);
            }
            // Switches slots so this point becomes the previous one for the next segment.
            current = 1 - current;
        }
    }
}
