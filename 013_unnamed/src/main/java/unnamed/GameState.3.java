/*
 * Holds the state of a two-player ball match and draws the match field, its top bar and the
 * screens around it: a title screen with a rank icon, a curtain reveal, a help screen, a prompt
 * and a message. Positions and most quantities are 16.16 fixed-point ints; the draw code turns
 * them into pixels by truncating toward zero and subtracting the camera offsets offsetX and
 * offsetY. drawField reads the shared position, pose and phase fields, and on its first call it
 * runs restartRound and then initValues before reading any of them. drawTopBar draws gauges,
 * portraits and the score panel, then the power meter or the sliding name banners when their flags
 * are set. Several draw methods also advance animation counters (blink timers, banner slides,
 * curtain height), so each call changes state and their speed follows the paint rate.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match state and the rendering of the match and its surrounding screens.
 */
public final class GameState extends Container implements Updatable {

    public static Image[] images;
    public static int BALL_ORIGIN_X = 200;
    /**
     * Computed once at class initialisation, so it is 195 with the default origin and does not
     * follow later changes to BALL_ORIGIN_X.
     */
    public static int BALL_ORIGIN_Y = GameState.BALL_ORIGIN_X - 5;
    public Button cheatWinItem = new Button(true);
    public Button cooldownTimer = new Button(true);
    public Button bottomSprite = new Button(true);
    public Button blinkTimer2 = new Button(true);
    public Button centerPad = new Button(true);
    public Sprite ballSprite;
    public Sprite ballShadowSprite;               // ball shadow on ground
    public Sprite hitSprite;
    public Sprite ammoSprite;
    public Sprite clockSprite;
    public Sprite playerSprite2;
    /**
     * Subtracted from every world x before drawing, so a larger value moves the whole field left
     * on screen.
     */
    public int offsetX = ScreenScale.scaleX(30); // camera scroll x
    public int offsetY = 0;               // camera scroll y
    public static final int groundY = ScreenScale.scaleY(136);
    public static final int boundaryLeftX = ScreenScale.scaleX(70);
    public static final int bottomLimit = ScreenScale.scaleX(220);
    public static final int barWidth = ScreenScale.scaleX(125);
    /**
     * Values are 16.16 fixed point. Index 0 is painted with ambientPlayer and index 1 with
     * bodyAnimator.
     */
    public int[] posX = new int[2]; // x position, 2 players
    public int[] posY = new int[2]; // y position, 2 players
    /**
     * Entries 0 and 1 feed the left energy gauge through activeSlot, and entries 2 and 3 feed the
     * right one through 2 + activeRow.
     */
    public int[] energy = new int[4];
    public int activeSlot = 0;
    public int activeRow = 0;
    /**
     * Fixed point. 6553600, which is 100.0, fills a gauge, and at or above it the left gauge
     * starts blinking.
     */
    public int[] distances = new int[2];
    public int[] scores = new int[2];          // score per side
    /**
     * 16.16 form of BALL_ORIGIN_X; 200 gives 13107200. A negative origin is negated before the
     * shift and negated back, so the magnitude is scaled the same either way. drawTopBar shows its
     * whole-number part under the clock.
     */
    public int ballX2 = GameState.BALL_ORIGIN_X < 0 ? -(-GameState.BALL_ORIGIN_X << 16) : GameState.BALL_ORIGIN_X << 16;
    /**
     * A value below zero means no player is selected. Otherwise it indexes posX and posY, so it
     * must be 0 or 1.
     */
    public int selectedPlayer = 0;
    public int aimX = 0;
    public int aimY = 0;
    public int targetY = 0;
    public int phase = 0;
    public int currentAction = 0;
    public int aiKey = 0;
    public boolean idleDone = false;
    public boolean isBackboard = false;
    public boolean blinkOn = true;
    public int frameCount = 0;
    public static int gameMode = TextRenderer.modeTitle;
    public static String playerName = "";
    public static String opponentName = "";
    public Animator ambientPlayer;
    public Animator bodyAnimator;
    public boolean isFlashing = false;
    public String roundText = "";
    public int angle;
    public boolean firstFrame = true;
    public boolean blinkPhase = true;
    public int hrgTimer = 0;
    public int hrgActive = 0;
    public int animStep = 0;
    /**
     * Starts two pixels past the right edge, so the first banner frame is off screen.
     */
    public int bannerX = ScreenScale.screenWidth + 2;
    /**
     * Starts just left of the screen by the opponent name's width plus 2. It reads
     * FontSet.mainFont and the static opponentName when the object is built, so the font must be
     * loaded and the name set before construction.
     */
    public int centerOffset = 0 - (FontSet.mainFont.getStringWidth(GameState.opponentName) + 2);
    public int curtainH = 0;
    /**
     * Final height of each curtain bar; drawCurtain grows curtainH up to this value.
     */
    public int ballRadius2 = 80;
    public int bonus = 0;
    public int penalty = 0;
    public int screenCenterX = ScreenScale.screenWidth;
    /**
     * While it stays above zero, drawCurtain skips the curtain and draws only the overlay. Nothing
     * in this class decrements it.
     */
    public int delayTimer = 300;
    public String playerName2 = "";
    public int goalsScored = 0;
    public int flashTimer = 0;
    public int bounceIndex = 0;
    public int hitIndicatorX;
    public int hit2;
    public int maxScoreTeam;
    public int playerScreenX;
    public int aimTimer;
    public int bestBonus;
    private int hasMagnet;

    /** Draws player, ball, shadows, and aim indicator. */
    private void drawField(Graphics graphics) {
        // Runs only on the first field paint, so restartRound and initValues set up positions and
        // poses before any of them are read below.
        if (firstFrame) {
            restartRound();
            initValues();
            firstFrame = false;
        }
        // Whole-pixel conversion truncates toward zero: -1.5 (-98304) gives -1, where a plain >>
        // 16 would give -2.
        playerScreenX = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX;
        int mwd = 0;
        int shadowY = 0;
        // Centres the hit sprite horizontally on player 0 and puts its bottom edge on the player's
        // ground y.
        int sw = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - (hitSprite.getOrigWidth(0) >> 1) - offsetX;
        int dli = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - hitSprite.getOrigHeight(0) - offsetY;

        // The && binds first. The override applies in any dead pose, or in an attack pose only
        // when hitIndicatorX is non-zero; the replacement y is the screen y held in hit2.
        if (isAttackPose(currentAction) && hitIndicatorX != 0 || isDeadPose(currentAction)) {
            dli = hit2;
        }
        // In dead or attack poses, and in phase 2, the ground shadow is drawn here next to the hit
        // sprite. The paint code below then skips its own shadow for that player, so none is drawn
        // twice.
        if (isDeadPose(currentAction) || isAttackPose(currentAction) || phase == 2) {
            hitSprite.draw(graphics, 0, sw, dli);
            if (isAttackPose(currentAction)) {
                drawCharItemInFront(graphics, sw + 4, dli + 2);
            } else {
                drawCharItemInFront(graphics, sw - 4, dli + 4);
            }
        }
        // Same placement for player 1, but only a dead pose replaces the y, using maxScoreTeam.
        // Here an attack pose keeps the computed y.
        sw = (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - (hitSprite.getOrigWidth(0) >> 1) - offsetX;
        dli = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - hitSprite.getOrigHeight(0) - offsetY;
        if (isDeadPose(aiKey) || isAttackPose(aiKey) || phase == 2) {
            if (isDeadPose(aiKey)) {
                dli = maxScoreTeam;
            }
            hitSprite.draw(graphics, 0, sw, dli);
            if (isAttackPose(aiKey)) {
                drawCharItemInFront(graphics, sw + 4, dli + 2);
            } else {
                drawCharItemInFront(graphics, sw - 4, dli + 4);
            }
        }

        // 327680 is 5.0 in 16.16, so range2 is 5 times the sine of angle. If the sine stays within
        // ±1.0, alpha stays between 10 and 20. Example: a sine of 0.5 gives 2.5, truncated to 2,
        // so alpha is 17.
        int range2 = FixedMath.mulSigned(327680, FixedMath.sin(angle < 0 ? -(-angle << 16) : angle << 16));
        int alpha = 15 + (range2 < 0 ? -(-range2 >> 16) : range2 >> 16);
        if (phase == 3 || phase == 5 || selectedPlayer < 0) {
            // While the ball is in play, or no player is selected, the ring follows the ball and
            // is centred on it. The ellipse is alpha*2 wide and alpha tall.
            mwd = (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - alpha - offsetX;
            shadowY = (aimY < 0 ? -(-aimY >> 16) : aimY >> 16) - (alpha >> 1) - offsetY;
        } else {
            // Around a selected player, the ellipse of height alpha has its top at y - alpha, so
            // its lower edge sits on the player's ground y, centred on x.
            mwd = (posX[selectedPlayer] < 0 ? -(-posX[selectedPlayer] >> 16) : posX[selectedPlayer] >> 16) - alpha - offsetX;
            shadowY = (posY[selectedPlayer] < 0 ? -(-posY[selectedPlayer] >> 16) : posY[selectedPlayer] >> 16) - alpha - offsetY;
        }
        // The selection ring appears only in phase 0 while neither player is in a dead pose.
        if (phase == 0 && !isDeadPose(currentAction) && !isDeadPose(aiKey)) {
            if (selectedPlayer > -1) {
                if (activeSlot == 1) {
                    graphics.setColor(43520);
                    // The + binds before <<, so the width is (alpha + 2) * 2. With alpha 15 the
                    // outer ring is 34 by 19 around a 30 by 15 inner ring, two pixels wider on
                    // every side. It is drawn in a darker shade of the inner ring's colour: green
                    // when activeSlot is 1, yellow otherwise.
                    graphics.drawArc(mwd - 2, shadowY - 2, alpha + 2 << 1, alpha + 4, 0, 360);
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(11184640);
                    graphics.drawArc(mwd - 2, shadowY - 2, alpha + 2 << 1, alpha + 4, 0, 360);
                    graphics.setColor(16776960);
                }
                graphics.drawArc(mwd, shadowY, alpha << 1, alpha, 0, 360);
            } else {
                // With no player selected, a single red ring is drawn with no outline.
                graphics.setColor(16711680);
                graphics.drawArc(mwd, shadowY, alpha << 1, alpha, 0, 360);
            }
        }
        if ((phase == 3 || phase == 1 || phase == 6 || phase == 4 || phase == 5)) {
            // In phase 6 the ball stays hidden until flashTimer reaches 2. The shadow is drawn
            // first so the ball covers it where they overlap.
            if (phase != 6 || flashTimer >= 2) {
                // ball in air
                ballShadowSprite.draw(graphics, 0,
                    (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - offsetX,
                    (targetY < 0 ? -(-targetY >> 16) : targetY >> 16) - offsetY + ScreenScale.scaleY(8));
                // The shadow uses targetY plus scaleY(8) while the ball uses aimY, so the vertical
                // gap between them shows the ball's height above the ground.
                ballSprite.draw(graphics, 0,
                    (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - offsetX,
                    (aimY < 0 ? -(-aimY >> 16) : aimY >> 16) - offsetY);
            }
        }

        // the player further down the field is drawn last
        if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16)) {
            // Player 1 is painted first here so player 0, who is lower on screen, overlaps it.
            // Each player gets a ground shadow only when it was not already drawn with the hit
            // sprite above.
            if (!isDeadPose(aiKey) && !isAttackPose(aiKey) && phase != 2) {
                drawCharItemInFront(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX,
                    (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - offsetY);
            }
            // Each animator is painted twice, the second time one pixel lower.
            bodyAnimator.paint(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX,
                (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - offsetY, true);
            bodyAnimator.paint(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX,
                (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - offsetY + 1, true);
            if (!isDeadPose(currentAction) && !isAttackPose(currentAction) && phase != 2) {
                drawCharItemInFront(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                    (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY);
            }
            ambientPlayer.paint(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY, true);

            ambientPlayer.paint(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY + 1, true);

        } else {
            if (!isDeadPose(currentAction) && !isAttackPose(currentAction) && phase != 2) {
                drawCharItemInFront(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                    (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY);
            }
            ambientPlayer.paint(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY, true);
            ambientPlayer.paint(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY + 1, true);


            if (!isDeadPose(aiKey) && !isAttackPose(aiKey) && phase != 2) {
                drawCharItemInFront(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX,
                    (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - offsetY);
            }
            bodyAnimator.paint(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX,
                (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - offsetY, true);

            bodyAnimator.paint(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX,
                (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - offsetY + 1, true);
        }


        // The label floats over player 0, 8 pixels above the top of its animation, built from
        // string 241, activeSlot + 1 and roundText.
        String tsbuf = StringTable.getString(241) + (activeSlot + 1) + " " + (roundText);
        FontSet.smallFont.draw(graphics, tsbuf,
            (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
            (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY - ambientPlayer.getHeight() - 8, ((Widget) this).color);
        // Corner labels sit 16 pixels above the bottom edge: string 241 with "1" on the left when
        // activeSlot is 0, and string 242 right-aligned with a 2-pixel margin when activeRow is 0.
        if (activeSlot == 0) {
            FontSet.smallFont.draw(graphics, StringTable.getString(241) + "1", 2, ScreenScale.screenHeight - FontSet.smallFont.getHeight() - 16, ((Widget) this).color);
        }
        if (activeRow == 0) {
            tsbuf = StringTable.getString(242);
            FontSet.smallFont.draw(graphics, tsbuf, ScreenScale.screenWidth - FontSet.smallFont.getStringWidth(tsbuf) - 2, ScreenScale.screenHeight - FontSet.smallFont.getHeight() - 16, ((Widget) this).color);
        }


        // A 10 by 10 black box with a white border, two pixels from the bottom-right corner.
        graphics.setColor(0);
        graphics.fillRect(ScreenScale.screenWidth - 12, ScreenScale.screenHeight - 12, 10, 10);
        graphics.setColor(16777215);
        graphics.drawRect(ScreenScale.screenWidth - 12, ScreenScale.screenHeight - 12, 10, 10);
        // Five white lines at y offsets 10, 8, 6, 4 and 2 from the bottom stripe the box; the last
        // one falls on the border's lower edge.
        graphics.drawLine(ScreenScale.screenWidth - 12, ScreenScale.screenHeight - 10, ScreenScale.screenWidth - 2, ScreenScale.screenHeight - 10);
        graphics.drawLine(ScreenScale.screenWidth - 12, ScreenScale.screenHeight - 8, ScreenScale.screenWidth - 2, ScreenScale.screenHeight - 8);
        graphics.drawLine(ScreenScale.screenWidth - 12, ScreenScale.screenHeight - 6, ScreenScale.screenWidth - 2, ScreenScale.screenHeight - 6);
        graphics.drawLine(ScreenScale.screenWidth - 12, ScreenScale.screenHeight - 4, ScreenScale.screenWidth - 2, ScreenScale.screenHeight - 4);
        graphics.drawLine(ScreenScale.screenWidth - 12, ScreenScale.screenHeight - 2, ScreenScale.screenWidth - 2, ScreenScale.screenHeight - 2);
    }

    /** Draws the dark ground shadow under a character. */
    private static void drawCharItemInFront(Graphics graphics, int x, int y) {
        graphics.setColor(2105376);
        // A 16 by 8 filled ellipse centred on x, running from 7 pixels above y to 1 below.
        graphics.fillArc(x - 8, y - 7, 16, 8, 0, 360);
    }

    /** Draws the power gauges, portraits, scores and timer. */
    private void drawTopBar(Graphics graphics) {
        int num1a = 0;
        int num2a = 0;
        int facedimark0 = 0;
        int remaining = 0;
        int facedimark1 = 0;
        int cntV = ScreenScale.scaleY(6);

        int fwd2 = 0;

        // Resets a clip that sprite drawing left pending to an area twice the screen size, so the
        // bar is not cut off. The flag is cleared so the reset happens once.
        if (Sprite.clipPending) {
            graphics.setClip(0, 0, ScreenScale.screenWidth * 2, ScreenScale.screenHeight * 2);
            Sprite.clipPending = false;
        }

        // Below 100.0 the left gauge is drawn steadily, and hrgActive is reset so the next time
        // the value reaches 100.0 the gauge blinks for the full count again.
        if (distances[0] < 6553600) {
            facedimark0 = 1;
            hrgActive = 0;
        }

        // After 16 blink toggles the gauge stops blinking and stays visible until the value drops
        // below 100.0.
        if (hrgActive >= 16) {
            facedimark0 = 1;
        }

        // FixedMath.div by 100.0 turns the value into a fill fraction; 50.0 gives 0.5.
        if (facedimark0 != 0) {
            drawPowerGauge(graphics, 7, 4, 40, cntV, FixedMath.div(distances[0], 6553600), 10371072, 16709497, false);
        } else {
            // the gauge blinks for a while
            if (blinkPhase) {
                drawPowerGauge(graphics, 7, 4, 40, cntV, FixedMath.div(distances[0], 6553600), 10371072, 16709497, false);
            }
            // hrgTimer counts 0 to 5, so the visibility toggles on every sixth call. 16 toggles
            // take 96 calls.
            if (hrgTimer > 4) {
                blinkPhase = !blinkPhase;
                hrgTimer = 0;
                // The first toggle clears blinkOn when hasMagnet is 0.
                if (hasMagnet == 0 && blinkOn) {
                    blinkOn = false;
                }
                hrgActive++;
            } else {
                hrgTimer++;
            }
        }
        // Right-hand gauges use the mirrored flag and swapped colours. Only the left distance
        // gauge blinks.
        drawPowerGauge(graphics, 159, 4, 40, cntV, FixedMath.div(distances[1], 6553600), 16709497, 10371072, true);
        // activeRow must stay 0 or 1, or energy[2 + activeRow] falls outside the four-entry array.
        drawPowerGauge(graphics, 20, 11, 40, cntV, FixedMath.div(energy[activeSlot], 6553600), 28113, 9937663, false);
        drawPowerGauge(graphics, 146, 11, 40, cntV, FixedMath.div(energy[2 + activeRow], 6553600), 9937663, 28113, true);

        int leftX = ScreenScale.scaleX(4);
        // Keeps the same scaled 4-pixel margin from the right edge as leftX keeps from the left;
        // the right copy is drawn flipped.
        int rightX = ScreenScale.screenWidth - (ammoSprite.getWidth2(0) + ScreenScale.scaleX(4));
        int topY = ScreenScale.scaleX(1);

        // The portrait frame index comes from GameApp.pairScores for each side.
        playerSprite2.draw(graphics, GameApp.pairScores[0], 4, (topY + ScreenScale.scaleY(16)));
        ammoSprite.draw(graphics, 0, leftX, topY);
        playerSprite2.draw(graphics, GameApp.pairScores[1], 188, (topY + ScreenScale.scaleY(16)));
        ammoSprite.drawWithFlip(graphics, 0, rightX, topY, 2);

        // score
        int cntV2 = ScreenScale.screenHeight - ScreenScale.scaleY(27);

        // animStep cycles through 17 values, 0 to 16. It is advanced before the test, so the panel
        // shows on 9 of every 17 calls (values 0 to 8) and flashes while bounceIndex is positive.
        if (bounceIndex > 0) {
            if (animStep < 16) {
                animStep++;
            } else {
                animStep = 0;
            }
            if (animStep >= 0 && animStep <= 8) {
                clockSprite.draw(graphics, 0, (ScreenScale.screenWidth >> 1) - (clockSprite.getWidth2(0) >> 1) - 1, ScreenScale.screenHeight - clockSprite.getHeight2(0));

                // Each score is centred on a point scaleX(27) left or right of the screen centre
                // by subtracting half its text width.
                int fwd1 = ((ScreenScale.screenWidth >> 1) - ScreenScale.scaleX(27) - (FontSet.smallFont.getStringWidth(new StringBuffer().append("").append(scores[0]).toString()) >> 1));
                FontSet.smallFont.draw(graphics, new StringBuffer().append("").append(scores[0]).toString(), fwd1, cntV2, ((Widget) this).color);
                int fwd0 = (((ScreenScale.screenWidth >> 1) + ScreenScale.scaleX(27)) - (FontSet.smallFont.getStringWidth(new StringBuffer().append("").append(scores[1]).toString()) >> 1));
                FontSet.smallFont.draw(graphics, new StringBuffer().append("").append(scores[1]).toString(), fwd0, cntV2, ((Widget) this).color);

                // Shows the whole-number part of ballX2, 200 at start, just below the top of the
                // clock sprite.
                TextRenderer.drawText(graphics, FontSet.smallFont, new StringBuffer().append("").append(ballX2 < 0 ? -(-ballX2 >> 16) : ballX2 >> 16).toString(), ScreenScale.screenHeight - clockSprite.getHeight2(0) + ScreenScale.scaleY(5));
            }
        } else {
            clockSprite.draw(graphics, 0, (ScreenScale.screenWidth >> 1) - (clockSprite.getWidth2(0) >> 1) - 1, ScreenScale.screenHeight - clockSprite.getHeight2(0));
            int fwd1 = ((ScreenScale.screenWidth >> 1) - ScreenScale.scaleX(27) - (FontSet.smallFont.getStringWidth(new StringBuffer().append("").append(scores[0]).toString()) >> 1));
            FontSet.smallFont.draw(graphics, new StringBuffer().append("").append(scores[0]).toString(), fwd1, cntV2, ((Widget) this).color);
            int fwd0 = (((ScreenScale.screenWidth >> 1) + ScreenScale.scaleX(27)) - (FontSet.smallFont.getStringWidth(new StringBuffer().append("").append(scores[1]).toString()) >> 1));
            FontSet.smallFont.draw(graphics, new StringBuffer().append("").append(scores[1]).toString(), fwd0, cntV2, ((Widget) this).color);
            TextRenderer.drawText(graphics, FontSet.smallFont, new StringBuffer().append("").append(ballX2 < 0 ? -(-ballX2 >> 16) : ballX2 >> 16).toString(), ScreenScale.screenHeight - clockSprite.getHeight2(0) + ScreenScale.scaleY(5));
        }

        // The meter and banners are drawn last so they lie over the bar.
        if (idleDone || isFlashing) {
            drawCursor(graphics);
        }
        if (isBackboard) {
            drawBanner(graphics);
        }
    }

    /** Slides in the two name banners. */
    public final void drawBanner(Graphics graphics) {
        // banner animation: slides both names in from the screen edges
        if (bannerX > ScreenScale.scaleX(32)) {
            // Moves by an unscaled 32 per call and can pass the stop; the next call sets it back
            // to the stop. With a screen 240 wide and a stop of 32, the values run 242, 210, …,
            // 50, 18, then 32.
            bannerX = bannerX - 32;
        } else {
            bannerX = ScreenScale.scaleX(32);
        }

        // The opponent name moves right by 32 per call toward the point where its right edge is
        // scaleX(32) from the screen edge. It can also overshoot by one step before being clamped.
        if (centerOffset < ScreenScale.screenWidth - (FontSet.mainFont.getStringWidth(opponentName) + ScreenScale.scaleX(32))) {
            centerOffset = centerOffset + 32;
        } else {
            centerOffset = ScreenScale.screenWidth - (FontSet.mainFont.getStringWidth(opponentName) + ScreenScale.scaleX(32));
        }
        if (bannerX == ScreenScale.scaleX(32)) {
            FontSet.mainFont.getStringWidth(opponentName);
        }
        // The player name sits one line above the quarter-height line and the opponent name one
        // line below it.
        TextRenderer.drawTextCentered(graphics, FontSet.mainFont, playerName, bannerX, (ScreenScale.screenHeight >> 2) - FontSet.mainFont.getHeight());
        TextRenderer.drawTextCentered(graphics, FontSet.mainFont, opponentName, centerOffset, (ScreenScale.screenHeight >> 2) + FontSet.mainFont.getHeight());
    }

    /** Draws the power meter. */
    public final void drawCursor(Graphics graphics) {
        int alpha = 0;
        int num3a = 0;

        // The meter's world position is fixed, so subtracting the camera offsets makes it scroll
        // with the field.
        drawPowerMeter(graphics, (barWidth - offsetX), (ScreenScale.scaleY(50) - offsetY));
    }

    /** Draws the title screen with the rank icon. */
    public final void drawMainMenu(Graphics graphics) {
        drawBackground(graphics);

        if (Sprite.clipPending) {
            graphics.setClip(0, 0, ScreenScale.screenWidth * 2, ScreenScale.screenHeight * 2);
            Sprite.clipPending = false;
        }

        // In title mode a black fill hides the background just drawn, and string 224 is shown.
        // Other modes show the team name for GameApp.scoreB, wrapped to the screen width minus a
        // scaled margin.
        if (gameMode == TextRenderer.modeTitle) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ScreenScale.screenWidth, ScreenScale.screenHeight);

            playerName2 = TextRenderer.wrapText(new StringBuffer().append("").append(StringTable.getString(224)).append("").toString(), ScreenScale.screenWidth - ScreenScale.scaleX(4));
        } else {
            playerName2 = TextRenderer.wrapText(teamName(GameApp.scoreB), ScreenScale.screenWidth - ScreenScale.scaleX(4));
        }

        TextRenderer.drawTextCentered(graphics, FontSet.smallFont, playerName2, ScreenScale.scaleY(140));

        // Only values 0 to 3 of GameApp.scoreA draw an icon. Each is placed at scaleY(64), centred
        // using rankIcon0's width.
        if (GameApp.scoreA == 0) {
            TextRenderer.rankIcon0.draw(graphics, 0, ((ScreenScale.screenWidth >> 1) - (TextRenderer.rankIcon0.getWidth2(0) >> 1)), ScreenScale.scaleY(64));
        } else if (GameApp.scoreA == 1) {
            TextRenderer.rankIcon1.draw(graphics, 0, ((ScreenScale.screenWidth >> 1) - (TextRenderer.rankIcon0.getWidth2(0) >> 1)), ScreenScale.scaleY(64));
        } else if (GameApp.scoreA == 2) {
            TextRenderer.rankIcon2.draw(graphics, 0, ((ScreenScale.screenWidth >> 1) - (TextRenderer.rankIcon0.getWidth2(0) >> 1)), ScreenScale.scaleY(64));
        } else if (GameApp.scoreA == 3) {
            TextRenderer.rankIcon3.draw(graphics, 0, ((ScreenScale.screenWidth >> 1) - (TextRenderer.rankIcon0.getWidth2(0) >> 1)), ScreenScale.scaleY(64));
        }
        TextRenderer.drawOverlay(graphics, 1, 2, 0, 16777215);
        TextRenderer.drawText(graphics, FontSet.mainFont, MenuScreen.currentLabel(), ScreenScale.scaleY(12));
    }

    /** Animates the opening/closing curtain reveal. */
    public final void drawCurtain(Graphics graphics) {
        graphics.setColor(0);

        // A negative goalsScored counts up by one per call until it reaches 0.
        if (goalsScored < 0) {
            goalsScored++;
        }
        if (delayTimer <= 0) {
            switch (bonus) {
                case 0:
                    // The bars grow 16 pixels per call and are clamped to ballRadius2. With 80
                    // this takes 5 calls, and the sixth call moves bonus to 1, after which no case
                    // changes curtainH.
                    if (curtainH < ballRadius2) {
                        curtainH += 16;
                        if (curtainH > ballRadius2) {
                            curtainH = ballRadius2;
                        }
                    } else {
                        curtainH = ballRadius2;
                        bonus++;
                    }
                    break;
            }

            // The scanline band is drawn only once the bars are fully closed.
            if (curtainH == ballRadius2) {
                graphics.setColor(0);

                drawScanlines(graphics, 0, ballRadius2, ScreenScale.screenWidth, ScreenScale.screenHeight - ballRadius2);

            }

            // Two black bars of height curtainH cover the top and bottom edges.
            graphics.fillRect(0, 0, ScreenScale.screenWidth, curtainH);
            graphics.fillRect(0, ScreenScale.screenHeight - curtainH, ScreenScale.screenWidth, curtainH);
            if (bonus != 0) {

                // The parity of aimTimer chooses between two layouts. Even shows only the shot
                // title at quarter height and resets screenCenterX to the right edge. Odd slides
                // in the selected preview and moves the title to half height.
                if (aimTimer % 2 == 0) {

                    screenCenterX = ScreenScale.screenWidth;
                    if (penalty < 0) {
                        penalty += 32;
                    } else {
                        penalty = 0;
                    }
                    if (penalty > 0) {
                        penalty = 0;
                    }

                    String str64 = TextRenderer.wrapText(getShotTitle(GameApp.pairScores[0], bestBonus), ScreenScale.screenWidth - 8);
                    TextRenderer.drawText(graphics, FontSet.smallFont, str64, 4, ScreenScale.screenHeight >> 2);
                } else {

                    // The clamp after the step keeps the preview from passing its stop within the
                    // same call, leaving its right edge at the screen edge.
                    penalty = 0 - VersusMenu.getSelectedFrame().getOrigWidth(0);
                    if (screenCenterX > ScreenScale.screenWidth - VersusMenu.getSelectedFrame().getOrigWidth(0)) {
                        screenCenterX -= 32;
                    } else {
                        screenCenterX = ScreenScale.screenWidth - VersusMenu.getSelectedFrame().getOrigWidth(0);
                    }
                    if (screenCenterX < ScreenScale.screenWidth - VersusMenu.getSelectedFrame().getOrigWidth(0)) {
                        screenCenterX = ScreenScale.screenWidth - VersusMenu.getSelectedFrame().getOrigWidth(0);
                    }
                    // The preview sits just above one line of small text at the bottom.
                    VersusMenu.drawPreview(graphics, screenCenterX, (ScreenScale.screenHeight - VersusMenu.getPreview().getHeight()) - FontSet.smallFont.getHeight());
                    String str64 = TextRenderer.wrapText(getShotTitle(GameApp.pairScores[0], bestBonus), ScreenScale.screenWidth - 8);
                    TextRenderer.drawText(graphics, FontSet.smallFont, str64, 4, ScreenScale.screenHeight >> 1);
                }

                String next = StringTable.getString(65);
                int loadNum = FontSet.smallFont.getStringWidth(new StringBuffer().append("").append(next).append("").toString());
                if (loadNum > ScreenScale.screenWidth - FontSet.dotsIcon.getOrigWidth(0) * 3) {
                    String tempstr = TextRenderer.wrapText(new StringBuffer().append("").append(next).append("").toString(), ScreenScale.screenWidth - FontSet.dotsIcon.getOrigWidth(0));
                    TextRenderer.drawTextCentered(graphics, FontSet.smallFont, tempstr, ScreenScale.screenHeight - 28);
                } else {
                    TextRenderer.drawText(graphics, FontSet.smallFont, new StringBuffer().append("").append(next).append("").toString(), ScreenScale.screenHeight - 14);
                }
            }

        }
        // The overlay's second argument is 2 while the delay runs and 0 once it ends.
        if (delayTimer > 0) {
            TextRenderer.drawOverlay(graphics, 1, 2, 0, 16777215);
        } else {

            TextRenderer.drawOverlay(graphics, 1, 0, 0, 16777215);
        }
    }

    /** Draws the help screen. */
    public final void drawHelpScreen(Graphics graphics) {
        // draw underlying screen elements then overlay the specific screen content
        drawBackground(graphics);

        // Strings 206 and 207 are drawn at scaled heights 20 and 48 over the background.
        TextRenderer.drawText(graphics, FontSet.mainFont, new StringBuffer().append("").append(StringTable.getString(206)).append("").toString(), ScreenScale.scaleY(20));
        TextRenderer.drawText(graphics, FontSet.mainFont, new StringBuffer().append("").append(StringTable.getString(207)).append("").toString(), ScreenScale.scaleY(48));
        TextRenderer.drawOverlay(graphics, 1, 1, 0, 16777215);
    }

    /** Draws a prompt/confirmation dialog overlay. */
    public final void drawPromptScreen(Graphics graphics) {
        // draw underlying screen elements then overlay the specific screen content
        drawBackground(graphics);

        String str63 = "";

        BitmapFont font = FontSet.smallFont;
        TextRenderer.drawTextCentered(graphics, font, str63, ScreenScale.screenHeight - FontSet.mainFont.getHeight() * 4);
        String tmpStr = "";
        // The prompt mode picks string 257, otherwise 258, fitted to the screen width minus a
        // scaled 8-pixel margin.
        if (gameMode == TextRenderer.modePrompt) {
            tmpStr = TextRenderer.fitText(font, new StringBuffer().append("").append(StringTable.getString(257)).append("").toString(), ScreenScale.screenWidth - ScreenScale.scaleX(8));
        } else {
            tmpStr = TextRenderer.fitText(font, new StringBuffer().append("").append(StringTable.getString(258)).append("").toString(), ScreenScale.screenWidth - ScreenScale.scaleX(8));
        }

        TextRenderer.drawTextCentered(graphics, font, tmpStr, ScreenScale.scaleY(20));
        TextRenderer.drawOverlay(graphics, 1, 1, 0, 16777215);
    }

    /** Draws a message/hint screen overlay. */
    public final void drawMessageScreen(Graphics graphics) {
        drawBackground(graphics);

        String str63 = "";

        BitmapFont font = FontSet.smallFont;
        TextRenderer.drawTextCentered(graphics, font, str63, ScreenScale.screenHeight - FontSet.mainFont.getHeight() * 4);
        String tmpStr = "";
        // Same layout as the prompt screen, using strings 269 and 270.
        if (gameMode == TextRenderer.modePrompt) {
            tmpStr = TextRenderer.fitText(font, new StringBuffer().append("").append(StringTable.getString(269)).append("").toString(), ScreenScale.screenWidth - ScreenScale.scaleX(8));
        } else {
            tmpStr = TextRenderer.fitText(font, new StringBuffer().append("").append(StringTable.getString(270)).append("").toString(), ScreenScale.screenWidth - ScreenScale.scaleX(8));
        }

        TextRenderer.drawTextCentered(graphics, font, tmpStr, ScreenScale.scaleY(20));
        TextRenderer.drawOverlay(graphics, 1, 1, 0, 16777215);
    }

}
