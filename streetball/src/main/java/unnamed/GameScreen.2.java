package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Match screen. Positions, jump power and energy are 16.16 fixed point: 65536 is 1.0. Pixel values
 * are read from them by shifting right by 16, negated around the shift so the result truncates
 * toward zero.
 */
public final class GameScreen extends BaseScreen implements Updatable {
    public static Image[] icon;
    public static int courtWidth = 200;
    public static int courtLeft = 0;
    public static int courtRight = GameScreen.courtWidth - 5;
    public MenuGroup iconMoveAnim = new MenuGroup();
    public Timer headerItem = new Timer(false);
    public Timer resumeItem = new Timer(true);
    public Timer highScoresItem = new Timer(true);
    public Timer resetItem = new Timer(true);
    public Timer vibrationItem = new Timer(true);
    public Timer resultsItem = new Timer(true);
    public Timer congratsItem = new Timer(true);
    public Timer loadItem = new Timer(true);
    public ResourceBank background;
    public Sprite aimSprite;
    public Sprite basketballShadowSprite;
    public Sprite aimSource;
    public Sprite overlaySprite;
    public Sprite energyBarsFrameSprite;
    public Sprite clockSprite;
    public Sprite levelLayer;
    public static int gameState = -1;
    public int offsetX = 0;
    public int offsetY = 0;
    public int courtHalfWidth = Screen2.screenWidth - 0;
    public int edgeMargin = Screen2.toScreenX(64);
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    public int[] energy = new int[4];
    public int activeIndex2 = 0;
    public int roundIndex = 0;
    public int[] jumpPower = new int[2];
    public int[] lapScores = new int[2];
    /**
     * Court width in 16.16 fixed point. The negation wrapped around the shift keeps negative
     * widths symmetric with positive ones: 200 gives 200 << 16 = 13107200.
     */
    public int currentAngle = GameScreen.courtWidth < 0 ? -(-GameScreen.courtWidth << 16) : GameScreen.courtWidth << 16;
    public int fixedOne = 65536;
    public int actionIndex = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int ballOffset = 0;
    public int ballStartY = 0;
    public int moveCounter = 0;
    public int phase = 0;
    public int timeLimit = FixedMath.parse("60");
    public boolean isOver = false;
    public int currentAction = 0;
    public int currentAnim = 0;
    public int cooldown = 0;
    public int countdown2 = 3;
    public boolean dashing = false;
    public boolean flashActive = false;
    public boolean isIntro = true;
    public boolean finished = false;
    public boolean isHalftime = false;
    public static boolean isMuted = false;
    public static boolean challengeSaveDirty = false;
    public static boolean isDebug = false;
    public boolean canAutoFire = true;
    public int gravity = FixedMath.parse("0.6");
    public int aiMode = 0;
    public static int gameMode = RandomUtil.gameModeQuick;
    public static String leftPlayerName = "";
    public static String rightPlayerName = "";
    public static int stageNumber = 1;
    public Animator animator;
    public Animator aiAnimator;
    public boolean firstCar = false;
    public int bumpTimer = 0;
    public String playerLabel = "";
    public int ballStartX;
    public boolean needsInit = true;
    public boolean blinkOn = true;
    public int blinkCounter = 0;
    public int blinkCycles = 0;
    public int pulseFrame = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public int scrollMin = 0;
    public int scrollMax = Screen2.screenWidth;
    public static int flightTicks;
    public static boolean chasing;
    public int comboCount = 0;
    public int cooldown2 = 0;
    private int highscoreFlashTimer = 0;
    private int pauseNoticeTimer = 0;
    private int restartTimer = 0;
    private int downHeld = 0;
    private int fireHeld = 0;
    public boolean needsReset = false;
    public int grabFlag;
    public int grabOffset;
    public int rightTargetY;
    public int leftScreenX;
    public int roundStat0;
    public int roundStat1;
    public int roundStat2;
    private int autoSaveTimer;

    /**
     * Sets up a new match: resets scroll limits and round statistics, takes the stage from the
     * current location (counted from 1), loads images and starts the first round.
     */
    public final void initMatch() {
        gameState = 0;
        isIntro = true;
        finished = false;
        leftPlayerName = VersusMenu.getPlayerName(GameApp.playerIndices[0]);
        rightPlayerName = VersusMenu.getPlayerName(GameApp.playerIndices[1]);
        scrollX = 0;
        scrollY = 0;
        scrollMin = -VersusMenu.getPortraitSprite().frameWidth(0);
        scrollMax = Screen2.screenWidth;
        roundStat0 = 0;
        roundStat1 = 0;
        roundStat2 = 0;
        stageNumber = GameApp.iLocation + 1;
        loadImages();
        startRound();
    }

    /**
     * Clears the pending reset and reopens the menu only once isOnPace() holds. Until then the
     * reset stays pending.
     */
    private void checkReset() {
        if (isOnPace()) {
            this.needsReset = false;
            chasing = true;
            buildMenuItems();
        }
    }

    /**
     * Each menu item sets its overlay flag, but the same call clears it again if the matching
     * notice timer is still running.
     */
    public final void onItemSelected(BaseScreen screen, Timer item) {
        if (item == resumeItem) {
            chasing = false;
            GameApp.bShowPauseMenu = false;
        }
        if (item == resultsItem) {
            isHalftime = true;
            if (fireHeld > 0) {
                isHalftime = false;
            }
        }
        if (item == highScoresItem && !challengeSaveDirty && !isMuted) {
            isDebug = true;
            if (restartTimer > 0) {
                isDebug = false;
            }
        }
        if (item == congratsItem) {
            challengeSaveDirty = true;
            if (pauseNoticeTimer > 0) {
                chasing = true;
                challengeSaveDirty = false;
            }
        }
        if (item == loadItem) {
            // loading needs a saved game of the current mode
            if (gameMode == RandomUtil.gameModeQuick) {
                if (GameApp.iQuickLoadAvailable == 0) {
                    return;
                }
            } else if (GameApp.iChallengeLoadAvailable == 0) {
                return;
            }
            isMuted = true;
            if (downHeld > 0) {
                chasing = true;
                isMuted = false;
            }
        }
        if (item == vibrationItem) {
            // Vibration preference toggle. Turning it on gives a 500 ms buzz as feedback, then the
            // menu is rebuilt so its label shows the new state.
            RandomUtil.vibrationOn = !RandomUtil.vibrationOn;
            if (RandomUtil.vibrationOn) {
                GameApp.iVibration = 1;
                if (GameApp.iVibration == 1) {
                    Application.display.vibrate(500);
                }
            } else {
                GameApp.iVibration = 0;
            }
            if (RandomUtil.vibrationOn) {
                RandomUtil.setVibration(1);
            } else {
                RandomUtil.setVibration(0);
            }
            buildMenuItems();
            iconMoveAnim.refresh();
            iconMoveAnim.layout();
        }
        if (item == resetItem) {
            // Reset gives the left score a random value from randomRange(10, 50) and zeroes the
            // right score and the angle.
            lapScores[0] = RandomUtil.randomRange(10, 50);
            lapScores[1] = 0;
            currentAngle = 0;
            chasing = false;
        }
    }

    public final void onScreenClosed(BaseScreen screen) {
    }

    public final void stop() {
        releaseArrays();
    }

    public final void loadImages() {
        // The icons are static and loaded only once, then shared by every later match.
        if (icon == null) {
            icon = new Image[2];
            for (int index = 0; index < 2; index++) {
                icon[index] = ResourceBank.loadImage(new StringBuffer().append("/level3-front").append(index).append(".png").toString());
            }
        }
        loadSprites();
    }

    public final void start() {
        currentScreen = this;
    }

    public final void onUpdate() {
    }

    public final void onResume() {
    }

    private static void drawBackground(Graphics g) {
        if (Sprite.clipReset) {
            // The clip is reset to twice the screen size so that later drawing is not cut off by a
            // clip left over from sprite painting.
            g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
            Sprite.clipReset = false;
        }
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        VersusMenu.drawBackground(g);
    }

    /**
     * Draw order matters here. The playfield is drawn inside a pushed clip, then the overlays in
     * order, so later ones cover earlier ones. Each timed notice counts down by one per frame.
     */
    public final void render(Graphics g) {
        if (this.needsReset) {
            chasing = true;
            checkReset();
        }
        Screen2.pushClip(this.clipArea);
        g.setColor(0);
        g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
        // The clip is narrowed by one pixel on each side before the HUD is drawn.
        g.setClip(g.getClipX() + 1, g.getClipY(), g.getClipWidth() - 2, g.getClipHeight());
        drawHud(g);
        drawPowerBars(g);
        // The menu stays open only while isOnPace() holds. Otherwise chasing is dropped here, so
        // the next frame draws the menu icon instead.
        if (chasing) {
            if (isOnPace()) {
                paintMenu(g);
            } else {
                chasing = false;
            }
        } else {
            RandomUtil.drawIcon(g, 1, RandomUtil.iconSprite, 4);
        }
        Screen2.popClip();
        if (this.isIntro) {
            drawSlideIn(g);
        }
        if (this.finished) {
            drawRanking(g);
        }
        if (this.isHalftime) {
            drawResults(g);
        }
        if (isMuted) {
            drawGameOver(g);
        }
        if (challengeSaveDirty) {
            drawCongrats(g);
        }
        if (isDebug) {
            drawHighScores(g);
        }
        if (this.bumpTimer <= 0) {
            this.bumpTimer++;
        }
        if (this.pauseNoticeTimer > 0) {
            this.pauseNoticeTimer--;
            drawBackground(g);
            RandomUtil.drawText(g, RandomUtil.font, new StringBuffer().append("").append(MultiLingual.get(264)).append("").toString(), Screen2.toScreenY(20));
        }
        if (this.highscoreFlashTimer > 0) {
            this.highscoreFlashTimer--;
            drawBackground(g);
            RandomUtil.drawText(g, RandomUtil.font, new StringBuffer().append("").append(MultiLingual.get(265)).append("").toString(), Screen2.toScreenY(20));
        }
        if (this.restartTimer > 0) {
            this.restartTimer--;
            drawBackground(g);
            RandomUtil.drawText(g, RandomUtil.font, new StringBuffer().append("").append(MultiLingual.get(266)).append("").toString(), Screen2.toScreenY(20));
        }
        // While this notice shows, the menu is forced open and the save and load overlay flags are
        // cleared, so those overlays end once this notice starts.
        if (this.downHeld > 0) {
            this.downHeld--;
            drawBackground(g);
            RandomUtil.drawText(g, RandomUtil.font, new StringBuffer().append("").append(MultiLingual.get(267)).append("").toString(), Screen2.toScreenY(20));
            if (!chasing) {
                chasing = true;
            }
            challengeSaveDirty = false;
            isMuted = false;
        }
        if (this.fireHeld > 0) {
            this.fireHeld--;
        }
    }

    private void drawHud(Graphics g) {
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Once the cooldown runs out, the horizontal scroll is clamped to courtHalfWidth.
        if (this.cooldown == 0 && this.offsetX > this.courtHalfWidth) {
            this.offsetX = this.courtHalfWidth;
        }
        drawBackdrop(g);
        if (flightTicks > 0) {
            drawTanks(g);
        }
        drawCounter(g);
        switch (gameState) {
            case 0:
                // The countdown number is centred vertically. It is shown only in state 0, after
                // the intro slide-in has finished.
                if (this.countdown2 >= 0 && !this.isIntro) {
                    if (Sprite.clipReset) {
                        g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                        Sprite.clipReset = false;
                    }
                    RandomUtil.drawText(g, RandomUtil.font, getCountText(this.countdown2), (Screen2.screenHeight >> 1) - (RandomUtil.font.getHeight() >> 1));
                    return;
                }
                return;
            default:
                return;
        }
    }

    private boolean isBetweenLines(int px, int py) {
        return isAboveLeftLine(px, py) && isBelowRightLine(px, py);
    }

    private boolean isInsideCenter(int px, int py) {
        // Only rows 75 to 165 lie inside the court. The sprite's half width is added on the left
        // and subtracted on the right, so the whole sprite, not just its centre, must fit between
        // the slanted lines.
        return py >= 75 && py <= 165 && isAboveLeftLine(px + (this.aimSource.frameWidth(0) >> 1), py) && isBelowRightLine(px - (this.aimSource.frameWidth(0) >> 1), py);
    }

    private boolean isOnLeftHalf(int cx, int cy) {
        return isAboveLeftLine(cx + (this.aimSource.frameWidth(0) >> 1), cy);
    }

    private boolean isOnRightHalf(int cx, int cy) {
        return isBelowRightLine(cx - (this.aimSource.frameWidth(0) >> 1), cy);
    }

    private static boolean isLowerBound(int py) {
        return py >= 75;
    }

    private static boolean isUpperBound(int py) {
        return py <= 165;
    }

    // side of the slanted left line from (48, 75) to (10, 165), shifted by the scroll
    private boolean isAboveLeftLine(int px, int py) {
        // Cross-product sign test against the line from (48 - offsetX, 75) to (10 - offsetX, 165).
        // The direction is (-38, 90), so the test is (px - x0) * 90 + (py - 75) * 38 >= 0. A point
        // on the line scores 0 and counts as inside.
        return (px - (48 - this.offsetX)) * 90 + (py - 75) * (-((10 - this.offsetX) - (48 - this.offsetX))) >= 0;
    }

    // side of the slanted right line from (175, 75) to (210, 165), shifted by the scroll
    private boolean isBelowRightLine(int px, int py) {
        // Same test against the line from (175, 75) to (210, 165), direction (35, 90). Here the
        // inequality is strict, so a point exactly on this line counts as outside.
        return (px - (175 - this.offsetX)) * 90 + (py - 75) * (-((210 - this.offsetX) - (175 - this.offsetX))) < 0;
    }

    private void resetAimPoints() {
        // Start points in 16.16: 3801088 is x = 58, 9502720 is y = 145, and 10092544 is x = 154.
        // Both players start on the same row.
        this.posX[0] = 3801088;
        this.posY[0] = 9502720;
        this.posX[1] = 10092544;
        this.posY[1] = 9502720;
        playAction(0, 8);
        setAnimation(2);
        initPositions();
    }

    private void drawTanks(Graphics g) {
        // The round and positions are reset lazily, the first time the players are drawn, and only
        // once until needsInit is set again.
        if (this.needsInit) {
            resetRound();
            resetAimPoints();
            this.needsInit = false;
        }
        // Truncates toward zero rather than flooring. A position of -1.5 (-98304) gives -1, where
        // a plain >> 16 would give -2.
        this.leftScreenX = (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX;
        int sx = ((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - (this.aimSource.frameWidth(0) >> 1)) - this.offsetX;
        int sy = ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.aimSource.frameHeight(0)) - this.offsetY;
        // While grabbed or finished, the left player's marker uses the stored grabOffset row
        // instead of the position-derived row.
        if ((isDeadState(this.currentAction) && this.grabFlag != 0) || isEndState(this.currentAction)) {
            sy = this.grabOffset;
        }
        if (isEndState(this.currentAction) || isDeadState(this.currentAction) || this.phase == 2) {
            this.aimSource.paintFrame(g, 0, sx, sy);
            if (isDeadState(this.currentAction)) {
                drawShadow(g, sx + 4, sy + 2);
            } else {
                drawShadow(g, sx - 4, sy + 4);
            }
        }
        int sx2 = ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - (this.aimSource.frameWidth(0) >> 1)) - this.offsetX;
        int sy2 = ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.aimSource.frameHeight(0)) - this.offsetY;
        if (isEndState(this.currentAnim) || isDeadState(this.currentAnim) || this.phase == 2) {
            if (isEndState(this.currentAnim)) {
                sy2 = this.rightTargetY;
            }
            this.aimSource.paintFrame(g, 0, sx2, sy2);
            if (isDeadState(this.currentAnim)) {
                drawShadow(g, sx2 + 4, sy2 + 2);
            } else {
                drawShadow(g, sx2 - 4, sy2 + 4);
            }
        }
        // The ring radius pulses with sin(ballStartX) scaled by 5.0 (327680), so it ranges about
        // 10 to 20 pixels around a base of 15.
        int sAngle = FixedMath.mul(327680, FixedMath.sin(this.ballStartX < 0 ? -(-this.ballStartX << 16) : this.ballStartX << 16));
        int ballRadius = 15 + (sAngle < 0 ? -(-sAngle >> 16) : sAngle >> 16);
        int ringX;
        int ringY;
        // In phases 3 and 5 the ring follows the target point and is flattened to half height
        // vertically. In all other phases it sits on the active player.
        if (this.phase != 3 && this.phase != 5) {
            ringX = ((this.posX[this.actionIndex] < 0 ? -(-this.posX[this.actionIndex] >> 16) : this.posX[this.actionIndex] >> 16) - ballRadius) - this.offsetX;
            ringY = ((this.posY[this.actionIndex] < 0 ? -(-this.posY[this.actionIndex] >> 16) : this.posY[this.actionIndex] >> 16) - ballRadius) - this.offsetY;
        } else {
            ringX = ((this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - ballRadius) - this.offsetX;
            ringY = ((this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) - (ballRadius >> 1)) - this.offsetY;
        }
        if (this.phase == 0 && !isEndState(this.currentAction) && !isEndState(this.currentAnim)) {
            // A negative actionIndex means no player is selected, so a plain red ring is drawn.
            // Otherwise a darker outer ring, green or yellow depending on activeIndex2, is drawn 2
            // pixels outside the bright inner ring.
            if (this.actionIndex > -1) {
                if (this.activeIndex2 == 1) {
                    g.setColor(43520);
                    g.drawArc(ringX - 2, ringY - 2, (ballRadius + 2) << 1, ballRadius + 4, 0, 360);
                    g.setColor(65280);
                } else {
                    g.setColor(11184640);
                    g.drawArc(ringX - 2, ringY - 2, (ballRadius + 2) << 1, ballRadius + 4, 0, 360);
                    g.setColor(16776960);
                }
                g.drawArc(ringX, ringY, ballRadius << 1, ballRadius, 0, 360);
            } else {
                g.setColor(16711680);
                g.drawArc(ringX, ringY, ballRadius << 1, ballRadius, 0, 360);
            }
        }
        // Phase 6 shows the ball only once comboCount reaches 2. The shadow goes first so the ball
        // is drawn over it, 8 scaled pixels below the ball's start row.
        if ((this.phase == 3 || this.phase == 1 || this.phase == 6 || this.phase == 4 || this.phase == 5) && (this.phase != 6 || this.comboCount >= 2)) {
            this.basketballShadowSprite.paintFrame(g, 0, (this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - this.offsetX, ((this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16) - this.offsetY) + Screen2.toScreenY(8));
            this.aimSprite.paintFrame(g, 0, (this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - this.offsetX, (this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) - this.offsetY);
        }
        // the player standing lower on screen is drawn last so it overlaps the other
        if ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) > (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16)) {
            // The shadow is skipped in the end and grabbed states and in phase 2, where the marker
            // is drawn with its own shadow instead.
            if (!isEndState(this.currentAnim) && !isDeadState(this.currentAnim) && this.phase != 2) {
                drawShadow(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY);
            }
            // Each animator is rendered twice, one pixel apart vertically. Dropping one call
            // changes how thick the figure looks.
            this.aiAnimator.render(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY, true);
            this.aiAnimator.render(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY) + 1, true);
            if (!isEndState(this.currentAction) && !isDeadState(this.currentAction) && this.phase != 2) {
                drawShadow(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY);
            }
            this.animator.render(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY, true);
            this.animator.render(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY) + 1, true);
        } else {
            if (!isEndState(this.currentAction) && !isDeadState(this.currentAction) && this.phase != 2) {
                drawShadow(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY);
            }
            this.animator.render(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY, true);
            this.animator.render(g, (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY) + 1, true);
            if (!isEndState(this.currentAnim) && !isDeadState(this.currentAnim) && this.phase != 2) {
                drawShadow(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY);
            }
            this.aiAnimator.render(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, (this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY, true);
            this.aiAnimator.render(g, (this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) - this.offsetX, ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) - this.offsetY) + 1, true);
        }
        RandomUtil.labelFont.drawString(g, new StringBuffer().append("").append(MultiLingual.get(241)).append("").append(this.activeIndex2 + 1).append(" ").append(this.playerLabel).toString(), (this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX, (((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) - this.offsetY) - this.animator.getHeight()) - 8, this.clipArea);
        if (this.activeIndex2 == 0) {
            RandomUtil.labelFont.drawString(g, new StringBuffer().append("").append(MultiLingual.get(241)).append("1").toString(), 2, (Screen2.screenHeight - RandomUtil.labelFont.getHeight()) - 16, this.clipArea);
        }
        if (this.roundIndex == 0) {
            RandomUtil.labelFont.drawString(g, new StringBuffer().append("").append(MultiLingual.get(242)).append("").toString(), (Screen2.screenWidth - RandomUtil.labelFont.stringWidth(new StringBuffer().append("").append(MultiLingual.get(242)).append("").toString())) - 2, (Screen2.screenHeight - RandomUtil.labelFont.getHeight()) - 16, this.clipArea);
        }
        g.setColor(0);
        g.fillRect(Screen2.screenWidth - 12, Screen2.screenHeight - 12, 10, 10);
        g.setColor(16777215);
        g.drawRect(Screen2.screenWidth - 12, Screen2.screenHeight - 12, 10, 10);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 10, Screen2.screenWidth - 2, Screen2.screenHeight - 10);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 8, Screen2.screenWidth - 2, Screen2.screenHeight - 8);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 6, Screen2.screenWidth - 2, Screen2.screenHeight - 6);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 4, Screen2.screenWidth - 2, Screen2.screenHeight - 4);
        g.drawLine(Screen2.screenWidth - 12, Screen2.screenHeight - 2, Screen2.screenWidth - 2, Screen2.screenHeight - 2);
    }

    /**
     * A dark elliptical shadow 16 by 8 pixels, centred horizontally on cx, with its top 7 pixels
     * above cy.
     */
    private static void drawShadow(Graphics g, int cx, int cy) {
        g.setColor(2105376);
        g.fillArc(cx - 8, cy - 7, 16, 8, 0, 360);
    }

    private void drawPowerBars(Graphics g) {
        if (Sprite.clipReset) {
            g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
            Sprite.clipReset = false;
        }
        int soundManPosition = 0;
        int soundPower = 0;
        int soundBarPosition = 0;
        int sClockY = Screen2.toScreenY(6);
        int soundOffset = 0;
        // 6553600 is 100.0 in 16.16, the full bar. Below full, the bar is drawn steadily and the
        // blink cycle count restarts.
        if (this.jumpPower[0] < 6553600) {
            soundManPosition = 1;
            this.blinkCycles = 0;
        }
        // After 16 blink toggles the full bar stops blinking and stays lit.
        if (this.blinkCycles >= 16) {
            soundManPosition = 1;
        }
        if (soundManPosition != 0) {
            drawGradientBar(g, 7, 4, 40, sClockY, FixedMath.div(this.jumpPower[0], 6553600), 10371072, 16709497, false);
        } else {
            if (this.blinkOn) {
                drawGradientBar(g, 7, 4, 40, sClockY, FixedMath.div(this.jumpPower[0], 6553600), 10371072, 16709497, false);
            }
            // The blink state flips every fifth frame, since blinkCounter runs 0 to 4 before
            // flipping. The first flip while autoSaveTimer is 0 also clears canAutoFire.
            if (this.blinkCounter > 4) {
                this.blinkOn = !this.blinkOn;
                this.blinkCounter = 0;
                if (this.autoSaveTimer == 0 && this.canAutoFire) {
                    this.canAutoFire = false;
                }
                this.blinkCycles++;
            } else {
                this.blinkCounter++;
            }
        }
        drawGradientBar(g, 170, 4, 40, sClockY, FixedMath.div(this.jumpPower[1], 6553600), 16709497, 10371072, true);
        // The bar values are fractions of 100.0, so a full 6553600 divides to 1.0 and the bar is
        // drawn full length. The left energy bar follows activeIndex2 and the right one reads
        // slots 2 and 3 via roundIndex.
        drawGradientBar(g, 20, 11, 40, sClockY, FixedMath.div(this.energy[this.activeIndex2], 6553600), 28113, 9937663, false);
        drawGradientBar(g, 157, 11, 40, sClockY, FixedMath.div(this.energy[2 + this.roundIndex], 6553600), 9937663, 28113, true);
        int minX = Screen2.toScreenX(4);
        int maxX = Screen2.screenWidth - (this.energyBarsFrameSprite.imageWidth(0) + Screen2.toScreenX(4));
        int sPlayerY = Screen2.toScreenX(1);
        this.levelLayer.paintFrame(g, GameApp.playerIndices[0], 4, sPlayerY + Screen2.toScreenY(16) + 2);
        this.energyBarsFrameSprite.paintFrame(g, 0, minX, sPlayerY);
        this.levelLayer.paintFrame(g, GameApp.playerIndices[1], 200, sPlayerY + Screen2.toScreenY(16) + 2);
        this.energyBarsFrameSprite.paintFrameAligned(g, 0, maxX, sPlayerY, 2);
        int sBarY = Screen2.screenHeight - Screen2.toScreenY(27);
        // While cooldown2 is positive, the clock and scores are shown for frames 0 to 8 of a
        // 17-frame cycle and hidden for the rest, giving a flashing effect.
        if (this.cooldown2 > 0) {
            if (this.pulseFrame < 16) {
                this.pulseFrame++;
            } else {
                this.pulseFrame = 0;
            }
            if (this.pulseFrame >= 0 && this.pulseFrame <= 8) {
                this.clockSprite.paintFrame(g, 0, (Screen2.screenWidth >> 1) - (this.clockSprite.imageWidth(0) >> 1) - 1, Screen2.screenHeight - this.clockSprite.imageHeight(0));
                int leftScoreX = ((Screen2.screenWidth >> 1) - Screen2.toScreenX(27)) - (RandomUtil.labelFont.stringWidth(new StringBuffer().append("").append(this.lapScores[0]).toString()) >> 1);
                RandomUtil.labelFont.drawString(g, new StringBuffer().append("").append(this.lapScores[0]).toString(), leftScoreX, sBarY - 4, this.clipArea);
                int rightScoreX = ((Screen2.screenWidth >> 1) + Screen2.toScreenX(27)) - (RandomUtil.labelFont.stringWidth(new StringBuffer().append("").append(this.lapScores[1]).toString()) >> 1);
                RandomUtil.labelFont.drawString(g, new StringBuffer().append("").append(this.lapScores[1]).toString(), rightScoreX, sBarY - 4, this.clipArea);
                // currentAngle is 16.16 and is shown as its truncated whole part.
                RandomUtil.drawText(g, RandomUtil.labelFont, new StringBuffer().append("").append(this.currentAngle < 0 ? -(-this.currentAngle >> 16) : this.currentAngle >> 16).toString(), (Screen2.screenHeight - this.clockSprite.imageHeight(0)) + Screen2.toScreenY(12));
            }
        } else {
            this.clockSprite.paintFrame(g, 0, (Screen2.screenWidth >> 1) - (this.clockSprite.imageWidth(0) >> 1) - 1, Screen2.screenHeight - this.clockSprite.imageHeight(0));
            int leftScoreX = ((Screen2.screenWidth >> 1) - Screen2.toScreenX(27)) - (RandomUtil.labelFont.stringWidth(new StringBuffer().append("").append(this.lapScores[0]).toString()) >> 1);
            RandomUtil.labelFont.drawString(g, new StringBuffer().append("").append(this.lapScores[0]).toString(), leftScoreX, sBarY - 4, this.clipArea);
            int rightScoreX = ((Screen2.screenWidth >> 1) + Screen2.toScreenX(27)) - (RandomUtil.labelFont.stringWidth(new StringBuffer().append("").append(this.lapScores[1]).toString()) >> 1);
            RandomUtil.labelFont.drawString(g, new StringBuffer().append("").append(this.lapScores[1]).toString(), rightScoreX, sBarY - 4, this.clipArea);
            RandomUtil.drawText(g, RandomUtil.labelFont, new StringBuffer().append("").append(this.currentAngle < 0 ? -(-this.currentAngle >> 16) : this.currentAngle >> 16).toString(), (Screen2.screenHeight - this.clockSprite.imageHeight(0)) + Screen2.toScreenY(12));
        }
        if (this.dashing || this.firstCar) {
            drawWarning(g);
        }
        if (this.flashActive) {
            drawWarnings(g);
        }
    }
}
