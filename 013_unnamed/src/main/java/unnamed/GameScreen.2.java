/*
 * Drives one screen of a two-player lane game. It draws the lane, two player markers, pins, the
 * ball and its shadow, an aim ring and a charge blob, and it reacts to menu buttons. Positions are
 * 16.16 fixed-point values, turned into pixels with a shift that rounds toward zero and then
 * offset by baseX and bodyHeight. renderFrame is the per-frame entry: it draws the table and
 * status bars, then the panels the static boolean flags select, then any banner whose countdown is
 * still positive. onSelect only sets those flags, options and aim values, so a button's effect
 * shows on the next renderFrame.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements ChoiceListener {
    /**
     * Shared by all instances. loadResources fills it only while it is null, so a later match on
     * another level keeps the old image unless release() has nulled it first.
     */
    public static Image backgroundImage;
    public static int dim = 0;
    /**
     * Evaluated once, when the class initializes, from whatever matchLength holds then; later
     * changes to matchLength do not update it.
     */
    public static int limitScore = matchLength - 5;
    public FlashEffect flashEffect = new FlashEffect();
    public Button menuButton = new Button(false);
    public Button leftMeter = new Button(true);
    public Button challengeButton = new Button(true);
    public Button cheatWinButton = new Button(true);
    public Button accuracyMeter = new Button(true);
    public Button leftPath = new Button(true);
    public Button backButton = new Button(true);
    public Button angleMeter = new Button(true);
    public Button exitButton = new Button(true);
    public ImageLoader leftSprite;
    public ImageLoader dialogImage;
    public ClipState ballSprite;
    public ClipState ballShadowSprite;
    public ClipState pinSprite;
    /**
     * Stays -1 until initMatch sets it to 0; drawTable shows the clock text only for index 0.
     */
    public static int activeIndex = -1;
    public int baseX = Display2.toScreenX(0);
    public int bodyHeight = 0;
    /**
     * Entry 0 and entry 1 are the two players, in 16.16 fixed point. Every reader converts with
     * v<0 ? -(-v>>16) : v>>16, which truncates toward zero: -98304 (-1.5) gives -1, where a plain
     * shift would give -2.
     */
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    public int activePlayer = 0;
    public int activeSide = 0;
    public int[] aimPos = new int[2];
    /**
     * matchLength as 16.16 fixed point, shifting the magnitude so the sign is kept; matchLength 3
     * gives 196608. The cheatWinButton branch sets it to 0.
     */
    public int anchorX = matchLength < 0 ? -(-matchLength << 16) : matchLength << 16;
    /**
     * 65536 is 1.0 in the 16.16 format the positions use.
     */
    public int scale = 65536;
    public int attackMode = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int comboCount2 = 0;
    public int animFrame2 = 0;
    public int currentShot = 0;
    public int drag = 0;
    public int phase = 0;
    public int direction = 1;
    public int accelRate = FixedMath.parse("90");
    public int blockTimer = 0;
    public int attackPhase = 0;
    public boolean attacking = false;
    public int pose = 0;
    public int currentAnim = 0;
    /**
     * While zero or above, drawTable prints it through getClockText once the intro is over; a
     * negative value hides the clock.
     */
    public int hintLimit = 3;
    public boolean animDone = false;
    public boolean inIntro = true;
    public boolean inMenu = false;
    public boolean isReplay = false;
    public static boolean isTutorialShown = false;
    public static boolean isMusicOn = false;
    public static boolean isSoundOn = false;
    public int chargeAmount = 0;
    public int aiState = 0;
    public static int gameMode = Options.defaultMode;
    public static String nameA = "";
    public static String nameB = "";
    public static int difficultyLevel = 1;
    public Marker ball1Marker;
    public Marker ball2Marker;
    public int bounceCount;
    public int flashFrame = 0;
    public int flashCount = 0;
    public boolean fireHeld = false;
    /**
     * Floor for bounceCount in the steady charge blob. At or below it the value is pinned here,
     * the green channel goes to full and isBlocked is set.
     */
    public int minCharge = 5;
    public int frameCount = 0;
    public String playerLabel = "";
    public int angle;
    public int assistCount = 0;
    public int barWidth = 0;
    public int barState = 0;
    public int avatarOffset = 0;
    public int avatarX = Display2.screenWidth;
    public static int initState;
    /**
     * When true, renderFrame calls paintScreen while isIdle() holds and clears the flag as soon as
     * it does not; when false, the overlay image is drawn instead.
     */
    public static boolean exitRequested;
    public int crowdNoise = 0;
    public boolean isBlocked = false;
    /**
     * Frame countdowns. While one is positive, renderFrame draws a blacked-out backdrop with that
     * timer's message and takes one off per frame, and onSelect reads them to cancel the panel a
     * button would open.
     */
    private int bonusTimer = 0;
    private int gutterTimer = 0;
    private int cameraShift = 0;
    private int cameraZoom = 0;
    /**
     * Only counts down: it draws no banner, but while it runs it still stops backButton from
     * turning isReplay on.
     */
    private int cameraTilt = 0;
    public boolean isPlayerTurnEnded = false;
    public int hitLocked;
    public int fixedY1;
    public int fixedY2;
    public int holdCount;
    public int landingX;
    public int flashTimer;
    public int landingScore;
    public int landingCount;

    /**
     * Draws the charge blob near the top of the lane in one of two modes. With fireHeld it blinks:
     * flashFrame cycles 0..4 and the blob shows only on frames 1 and 2. flashCount rises at each
     * wrap, and on the 25th call from zero (flashCount already 4) both reset and fireHeld clears.
     * Without fireHeld the blob is drawn on every call from chargeAmount, but only in an attack
     * pose with blockTimer nonzero. Both modes set isBlocked or attacking from whether the charge
     * is at its floor.
     */
    private void drawCharge(Graphics graphics) {
        int green = 0;
        if(fireHeld) {
            if(flashFrame < 4) {
                flashFrame++;
            } else {
                flashFrame = 0;
                if(flashCount > 3) {
                    flashCount = 0;
                    fireHeld = false;
                } else {
                    flashCount++;
                }
            }
            // Red grows by 5 per unit of charge and is clamped to 0..255. Here it is taken before
            // bounceCount is pinned to 5, so a charge of 3 gives red 20 with full green.
            int red = 5 + bounceCount * 5;
            if(red < 0) {
                red = 0;
            }
            if(red > 255) {
                red = 255;
            }
            // At or under 5 the blob gets full green and the player is marked blocked; above it,
            // red is forced to 255 with no green and the player is marked attacking.
            if(bounceCount <= 5) {
                isBlocked = true;
                attacking = false;
                bounceCount = 5;
                green = 255;
            } else {
                green = 0;
                red = 255;
                isBlocked = false;
                attacking = true;
            }
            int size;
            // The blob is never narrower than 8 pixels, however small the charge.
            if((size = bounceCount) < 8) {
                size = 8;
            }
            if(flashFrame > 0 && flashFrame <= 2) {
                // When ClipState.clipChanged is set, the clip is widened to twice the screen size
                // so the blob is not cut off, and the flag is cleared so later draws skip the
                // reset.
                if(ClipState.clipChanged) {
                    graphics.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
                    ClipState.clipChanged = false;
                }
                graphics.setColor(red, green, 0);
                // Centered on x 240 shifted by baseX, so the blob moves with the lane view; y
                // stays fixed at 60.
                drawBlob(graphics, 240 - baseX - (size >> 1), 60, size);
            }
        } else {
            // Any frame outside an attack pose, or with blockTimer at zero, clears animDone and
            // draws nothing.
            if(!isAttackPose(pose) || blockTimer == 0) {
                animDone = false;
                return;
            }
            // Whole part of chargeAmount times 5: a chargeAmount of 3.5 (229376) gives 3, and so
            // 15.
            bounceCount = (chargeAmount < 0 ? -(-chargeAmount >> 16) : chargeAmount >> 16) * 5;
            // When player 0 stands lower on screen than toScreenY(280), the charge is raised to at
            // least 24.
            if((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > Display2.toScreenY(280) && bounceCount < 24) {
                bounceCount = 24;
            }
            if(bounceCount <= minCharge) {
                isBlocked = true;
                attacking = false;
                bounceCount = minCharge;
                green = 255;
            } else {
                isBlocked = false;
                attacking = true;
            }
            // In this mode red follows the already-floored value: 15 gives 80, and a value floored
            // to a minCharge of 5 gives 30.
            int red = 5 + bounceCount * 5;
            if(red < 0) {
                red = 0;
            }
            if(red > 255) {
                red = 255;
            }
            int size;
            if((size = bounceCount) < 8) {
                size = 8;
            }
            if(ClipState.clipChanged) {
                graphics.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
                ClipState.clipChanged = false;
            }
            graphics.setColor(red, green, 0);
            drawBlob(graphics, 240 - baseX - (size >> 1), 60, size);
        }
        // Leaves the clip wide for whatever draws after this method.
        if(ClipState.clipChanged) {
            graphics.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
            ClipState.clipChanged = false;
        }
    }

    // Thick flat ellipse drawn as several offset arcs
    private static void drawBlob(Graphics graphics, int x, int y, int size) {
        // Each ellipse is size wide and a quarter of that tall, so size 8 gives 8 by 2. The nine
        // passes at offsets of one and two pixels thicken the outline into a solid-looking oval.
        graphics.drawArc(x - 1, y, size, size >> 2, 0, 360);
        graphics.drawArc(x + 1, y, size, size >> 2, 0, 360);
        graphics.drawArc(x, y - 1, size, size >> 2, 0, 360);
        graphics.drawArc(x, y + 1, size, size >> 2, 0, 360);
        graphics.drawArc(x - 2, y, size, size >> 2, 0, 360);
        graphics.drawArc(x + 2, y, size, size >> 2, 0, 360);
        graphics.drawArc(x, y - 2, size, size >> 2, 0, 360);
        graphics.drawArc(x, y + 2, size, size >> 2, 0, 360);
        graphics.drawArc(x, y, size, size >> 2, 0, 360);
    }

    /**
     * Puts the ball back at its start point: phase 3, which drawBall treats as a ball-on-target
     * phase, with x 240 and y 262 less the ball sprite's offset, both in 16.16.
     */
    private void resetShot() {
        phase = 3;
        targetX = 240 << 16;
        // The same fixed-point y goes into targetY, which places the ball, and into animFrame2,
        // which places its shadow, so the two start level.
        animFrame2 = targetY = 262 - ballSprite.getOffsetX(0) < 0 ? -(-(262 - ballSprite.getOffsetX(0)) << 16) : 262 - ballSprite.getOffsetX(0) << 16;
        comboCount2 = targetX;
        attackPhase = 30;
    }

    /**
     * Resets the HUD bar and landing counters and reads both player names. It picks the level from
     * GameApp.iLocation plus one before calling loadResources, so the background path uses the new
     * level. avatarOffset starts at minus the portrait width and avatarX at the screen width.
     */
    public final void initMatch() {
        activeIndex = 0;
        inIntro = true;
        inMenu = false;
        nameA = Hud.getPlayerName(GameApp.playerIndices[0]);
        nameB = Hud.getPlayerName(GameApp.playerIndices[1]);
        barWidth = 0;
        barState = 0;
        avatarOffset = -Hud.getPortrait().getWidth(0);
        avatarX = Display2.screenWidth;
        landingX = 0;
        flashTimer = 0;
        landingScore = 0;
        landingCount = 0;
        difficultyLevel = GameApp.iLocation + 1;
        loadResources();
        startRound();
    }

    /**
     * Acts only once isIdle() holds; otherwise isPlayerTurnEnded stays set and renderFrame retries
     * on the next frame.
     */
    private void resumeIfReady() {
        if(isIdle()) {
            isPlayerTurnEnded = false;
            exitRequested = true;
            createMenuItems();
        }
    }

    /**
     * Buttons are matched by reference in separate ifs. Most branches turn on a flag that
     * renderFrame turns into a panel, and a running countdown turns it off again straight away.
     */
    public final void onSelect(BaseScreen screen, Button button) {
        if(button == leftMeter) {
            exitRequested = false;
            GameApp.bShowPauseMenu = false;
        }
        if(button == backButton) {
            isReplay = true;
            if(cameraTilt > 0) {
                isReplay = false;
            }
        }
        // isSoundOn, which renderFrame draws through drawOptionsMenu, turns on only while
        // isMusicOn and isTutorialShown are both off; a running cameraShift countdown turns it off
        // again.
        if(button == challengeButton && !isMusicOn && !isTutorialShown) {
            isSoundOn = true;
            if(cameraShift > 0) {
                isSoundOn = false;
            }
        }
        // While gutterTimer runs, this choice sets exitRequested instead and leaves isMusicOn off.
        if(button == angleMeter) {
            isMusicOn = true;
            if(gutterTimer > 0) {
                exitRequested = true;
                isMusicOn = false;
            }
        }
        if(button == exitButton) {

            // Loading needs a nonzero availability count for the current mode: the challenge count
            // when gameMode differs from the default, the quick count otherwise.
            if(gameMode != Options.defaultMode) {
                if(GameApp.iChallengeLoadAvailable == 0) {
                    return;
                }
            } else if(GameApp.iQuickLoadAvailable == 0) {
                return;
            }
            // The same count check runs again after gameExists(), and only then does
            // isTutorialShown turn on, unless cameraZoom is running.
            if(GameApp.gameExists()) {
                if(gameMode != Options.defaultMode) {
                    if(GameApp.iChallengeLoadAvailable == 0) {
                        return;
                    }
                } else if(GameApp.iQuickLoadAvailable == 0) {
                    return;
                }
                isTutorialShown = true;
                if(cameraZoom > 0) {
                    exitRequested = true;
                    isTutorialShown = false;
                }
            }

        }
        if(button == accuracyMeter) {
            Options.toggleAccuracy();
        }
        if(button == leftPath) {
            // Flips the vibration option, buzzes for 500 ms when it turns on and stores the new
            // setting. It then rebuilds the menu items and restarts flashEffect so the change
            // shows.
            Options.vibrationOn = !Options.vibrationOn;
            if(Options.vibrationOn) {
                GameApp.iVibration = 1;
                if(GameApp.iVibration == 1) {
                    Application.display.vibrate(500);
                }
            } else {
                GameApp.iVibration = 0;
            }
            if(Options.vibrationOn) {
                Options.setVibration(1);
            } else {
                Options.setVibration(0);
            }
            createMenuItems();
            flashEffect.reset();
            flashEffect.start();
        }
        if(button == cheatWinButton) {
            // Sets the x aim to a random value from Options.randomInRange(10, 50), zeroes the y
            // aim and anchorX, then clears exitRequested.
            aimPos[0] = Options.randomInRange(10, 50);
            aimPos[1] = 0;
            anchorX = 0;
            exitRequested = false;
        }
    }

    public final void onToggle(BaseScreen screen, boolean selected) {
    }

    /**
     * Nulling the static image makes the next loadResources load the level image again.
     */
    public final void release() {
        backgroundImage = null;
        clearParticles();
    }

    public final void loadResources() {
        if(backgroundImage == null) {
            backgroundImage = ImageLoader.loadImage("/level" + difficultyLevel + "-front.png");
        }
        initSprites();
    }

    public final void registerInstance() {
        instance = this;
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    private static void drawBackdrop(Graphics graphics) {
        if(ClipState.clipChanged) {
            graphics.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
            ClipState.clipChanged = false;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        Hud.draw(graphics);
    }

    public final void renderFrame(Graphics graphics) {
        // A finished turn forces exitRequested and tries resumeIfReady on every frame until
        // isIdle() lets it clear isPlayerTurnEnded.
        if(isPlayerTurnEnded) {
            exitRequested = true;
            resumeIfReady();
        }
        // Only the table, the status bars and the exit-or-overlay layer draw under the renderFlags
        // clip; the panels below draw after popClip.
        Display2.pushClip(renderFlags);
        drawTable(graphics);
        drawStatusBars(graphics);
        // paintScreen is reached only while idle; once the screen is busy, the request is dropped
        // rather than kept.
        if(exitRequested) {
            if(isIdle()) {
                paintScreen(graphics);
            } else {
                exitRequested = false;
            }
        } else {
            Options.drawOverlayImage(graphics, 1, Options.overlayImage, 4);
        }
        Display2.popClip();
        if(inIntro) {
            drawTurnPanel(graphics);
        }
        if(inMenu) {
            drawResultPanel(graphics);
        }
        if(isReplay) {
            drawPauseMenu(graphics);
        }
        if(isTutorialShown) {
            drawInstructions(graphics);
        }
        if(isMusicOn) {
            drawAboutScreen(graphics);
        }
        if(isSoundOn) {
            drawOptionsMenu(graphics);
        }
        // Rises to 1 and then stays there, so it only marks that at least one frame has been
        // drawn.
        if(frameCount <= 0) {
            ++frameCount;
        }
        // Each banner draws the black backdrop and HUD, then its message at toScreenY(20). If
        // several countdowns run at once, the last one in this order covers the others.
        if(gutterTimer > 0) {
            --gutterTimer;
            drawBackdrop(graphics);
            Options.drawText(graphics, Options.font, "" + Strings.getString(264) + "", Display2.toScreenY(20));
        }
        if(bonusTimer > 0) {
            --bonusTimer;
            drawBackdrop(graphics);
            Options.drawText(graphics, Options.font, "" + Strings.getString(265) + "", Display2.toScreenY(20));
        }
        if(cameraShift > 0) {
            --cameraShift;
            drawBackdrop(graphics);
            Options.drawText(graphics, Options.font, "" + Strings.getString(266) + "", Display2.toScreenY(20));
        }
        // While it runs, the cameraZoom banner also forces exitRequested and turns off isMusicOn
        // and isTutorialShown on every frame.
        if(cameraZoom > 0) {
            --cameraZoom;
            drawBackdrop(graphics);
            Options.drawText(graphics, Options.font, "" + Strings.getString(267) + "", Display2.toScreenY(20));
            if(!exitRequested) {
                exitRequested = true;
            }
            isMusicOn = false;
            isTutorialShown = false;
        }
        if(cameraTilt > 0) {
            --cameraTilt;
        }
    }

    /**
     * Draws the intro layer, then the ball scene once initState is positive, then particles, then
     * the clock text centered vertically when activeIndex is 0. Case 0 falls straight into
     * default, which only breaks.
     */
    private void drawTable(Graphics graphics) {
        drawIntro(graphics);
        if(initState > 0) {
            drawBall(graphics);
        }
        paintParticles(graphics);
        switch(activeIndex) {
        case 0:
            if(hintLimit >= 0 && !inIntro) {
                if(ClipState.clipChanged) {
                    graphics.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
                    ClipState.clipChanged = false;
                }
                Options.drawText(graphics, Options.font, getClockText(hintLimit), (Display2.screenHeight >> 1) - (Options.font.getHeight() >> 1));
            }
        default:
            break;
        }
    }

    /**
     * True only when the point lies inside both lane edges.
     */
    private boolean isInside(int x, int y) {
        if(isLeftOfLine(x, y) && isRightOfLine(x, y)) {
            return true;
        }
        return false;
    }

    /**
     * Limits y to the 145..300 band the edges span. It tests the pin sprite's x plus half its
     * width against the left edge and x minus half its width against the right edge, so a pin
     * counts as inside while any part of its width overlaps the lane.
     */
    private boolean isInsideRange(int x, int y) {
        if(y >= 145 && y <= 300) {
            if(isLeftOfLine(x + (pinSprite.getWidth(0) >> 1), y) && isRightOfLine(x - (pinSprite.getWidth(0) >> 1), y)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isLeftOfCenter(int x, int y) {
        return this.isLeftOfLine(x + (this.pinSprite.getWidth(0) >> 1), y);
    }

    private boolean isRightOfCenter(int x, int y) {
        return this.isRightOfLine(x - (this.pinSprite.getWidth(0) >> 1), y);
    }

    /**
     * The same inclusive bounds as the end points of the lane edges.
     */
    private static boolean isAboveMinY(int y) {
        if(y >= 145) {
            return true;
        }
        return false;
    }

    private static boolean isBelowMaxY(int y) {
        if(y <= 300) {
            return true;
        }
        return false;
    }

    // Side test against the left lane edge, from (100, 145) to (10, 300)
    private boolean isLeftOfLine(int x, int y) {
        // True means on the edge or on its right, toward the lane. With baseX 0 the edge at y 200
        // is near x 68, and the point (50, 200) gives -50*155 + 55*90 = -2800, so false.
        int originX = 100 - baseX;
        int dx = 10 - baseX - originX;
        int side = (x - originX) * (300 - 145) + (y - 145) * -dx;
        if (side < 0) {
            return false;
        }
        return true;
    }

    // Side test against the right lane edge, from (378, 145) to (470, 300)
    private boolean isRightOfLine(int x, int y) {
        // True means strictly left of the edge, toward the lane. With baseX 0 the edge at y 200 is
        // near x 410, and (400, 200) gives 22*155 - 55*92 = -1650, so true.
        int originX = 378 - baseX;
        int dx = 470 - baseX - originX;
        int side = (x - originX) * (300 - 145) + (y - 145) * -dx;
        if (side < 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws one frame of the scene: fallen or hit pins, the aim ring, the ball and its shadow, the
     * two player markers in depth order, and the labels.
     */
    private void drawBall(Graphics graphics) {
        // Keeps player 0's on-screen x, in pixels after the baseX shift.
        holdCount = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - baseX;
        int pinX1 = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - (pinSprite.getWidth(0) >> 1) - baseX;
        int pinY1 = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - pinSprite.getHeight(0) - bodyHeight;
        // A hurt pose with hitLocked set, or a fall pose, pins the first sprite at fixedY1 instead
        // of letting it follow the player.
        if(isHurtPose(pose) && hitLocked != 0 || isFallPose(pose)) {
            pinY1 = fixedY1;
        }
        if(isFallPose(pose) || isHurtPose(pose) || phase == 2) {
            pinSprite.draw(graphics, 0, pinX1, pinY1);
        }
        int pinX2 = (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - (pinSprite.getWidth(0) >> 1) - baseX;
        int pinY2 = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - pinSprite.getHeight(0) - bodyHeight;
        // The second pin follows currentAnim rather than pose, and only a fall pose fixes it to
        // fixedY2.
        if(isFallPose(currentAnim) || isHurtPose(currentAnim) || phase == 2) {
            if(isFallPose(currentAnim)) {
                pinY2 = fixedY2;
            }
            pinSprite.draw(graphics, 0, pinX2, pinY2);
        }
        // Fixed-point 5.0 times the curve sample, with the sign handled separately
        int wobble = ((0x50000 ^ FixedMath.sampleCurve(angle < 0 ? -(-angle << 16) : angle << 16)) & 0x8000000) != 0
                ? -(int) (-327680L * FixedMath.sampleCurve(angle < 0 ? -(-angle << 16) : angle << 16) >> 16)
                : (int) (327680L * FixedMath.sampleCurve(angle < 0 ? -(-angle << 16) : angle << 16) >> 16);
        // 15 plus the whole-pixel part of the wobble: a curve sample of 0.5 (32768) gives 163840,
        // which is 2 pixels, so the radius is 17.
        int radius = 15 + (wobble < 0 ? -(-wobble >> 16) : wobble >> 16);
        int ringX;
        int ringY;
        // In phases 3 and 5, and when attackMode is -1, the ring follows the ball target with
        // half-height offset. Otherwise it follows the player picked by attackMode.
        if(phase == 3 || phase == 5 || attackMode < 0) {
            ringX = (targetX < 0 ? -(-targetX >> 16) : targetX >> 16) - radius - baseX;
            ringY = (targetY < 0 ? -(-targetY >> 16) : targetY >> 16) - (radius >> 1) - bodyHeight;
        } else {
            ringX = (posX[attackMode] < 0 ? -(-posX[attackMode] >> 16) : posX[attackMode] >> 16) - radius - baseX;
            ringY = (posY[attackMode] < 0 ? -(-posY[attackMode] >> 16) : posY[attackMode] >> 16) - radius - bodyHeight;
        }
        // The ring is drawn only in phase 0 and while neither player is in a fall pose. It is
        // twice the radius wide and radius tall, so radius 17 gives 34 by 17. With a chosen
        // player, an outer ring 2 pixels out is drawn first, in colors picked by activePlayer.
        if(phase == 0 && !isFallPose(pose) && !isFallPose(currentAnim)) {
            if(attackMode > -1) {
                if(activePlayer == 1) {
                    graphics.setColor(43520);
                    graphics.drawArc(ringX - 2, ringY - 2, radius + 2 << 1, radius + 4, 0, 360);
                    graphics.setColor(65280);
                } else {
                    graphics.setColor(11184640);
                    graphics.drawArc(ringX - 2, ringY - 2, radius + 2 << 1, radius + 4, 0, 360);
                    graphics.setColor(16776960);
                }
                graphics.drawArc(ringX, ringY, radius << 1, radius, 0, 360);
            } else {
                graphics.setColor(16711680);
                graphics.drawArc(ringX, ringY, radius << 1, radius, 0, 360);
            }
        }
        // Ball and shadow show in phases 1, 3, 4, 5 and 6, and phase 6 waits until crowdNoise
        // reaches 2. The shadow takes its y from animFrame2 plus toScreenY(8) while the ball uses
        // targetY, so the ball can rise away from its shadow.
        if((phase == 3 || phase == 1 || phase == 6 || phase == 4 || phase == 5) && (phase != 6 || crowdNoise >= 2)) {
            ballShadowSprite.draw(graphics, 0, (targetX < 0 ? -(-targetX >> 16) : targetX >> 16) - baseX, (animFrame2 < 0 ? -(-animFrame2 >> 16) : animFrame2 >> 16) - bodyHeight + Display2.toScreenY(8));
            ballSprite.draw(graphics, 0, (targetX < 0 ? -(-targetX >> 16) : targetX >> 16) - baseX, (targetY < 0 ? -(-targetY >> 16) : targetY >> 16) - bodyHeight);
        }
        // The marker lower on screen, the one with the larger y, is drawn last so it overlaps the
        // other.
        if((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16)) {
            ball2Marker.draw(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - baseX, (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - bodyHeight, true);
            ball1Marker.draw(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - baseX, (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - bodyHeight, true);
        } else {
            ball1Marker.draw(graphics, (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - baseX, (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - bodyHeight, true);
            ball2Marker.draw(graphics, (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - baseX, (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - bodyHeight, true);
        }
        // The label above player 0's marker is string 241, then activePlayer plus one, then
        // playerLabel, placed 8 pixels above the marker's top.
        Options.textFont.draw(graphics, new StringBuffer().append("").append(Strings.getString(241)).append("").append(activePlayer + 1).append(" ").append(playerLabel).toString(), (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - baseX, (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - bodyHeight - ball1Marker.getHeight() - 8, renderFlags);
        // The bottom-left tag shows only while activePlayer is 0. String 242 is right-aligned 2
        // pixels from the right edge while activeSide is 0, and both sit 16 pixels plus one font
        // height above the bottom.
        if(activePlayer == 0) {
            Options.textFont.draw(graphics, new StringBuffer().append("").append(Strings.getString(241)).append("1").toString(), 2, Display2.screenHeight - Options.textFont.getHeight() - 16, renderFlags);
        }
        if(activeSide == 0) {
            Options.textFont.draw(graphics, new StringBuffer().append("").append(Strings.getString(242)).append("").toString(), Display2.screenWidth - Options.textFont.getWidth(new StringBuffer().append("").append(Strings.getString(242)).append("").toString()) - 2, Display2.screenHeight - Options.textFont.getHeight() - 16, renderFlags);
        }
    }

}
