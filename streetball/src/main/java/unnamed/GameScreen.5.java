package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseScreen implements Updatable
{
    public static int frameCount = 0;
    public static int courtCenter = GameScreen.roundTime - 5;
    public MenuGroup ball = new MenuGroup();
    public Command actionButton = new Command(false);
    public Command frontWheel = new Command(true);
    public Command challengeLoadItem = new Command(true);
    public Command angleResetButton = new Command(true);
    public Command hood = new Command(true);
    public Command bottomSensor = new Command(true);
    public Command item4 = new Command(true);
    public Command bottomList = new Command(true);
    public ResourceBank gameSpriteSheet;
    public GlyphSheet aimSource;
    public GlyphSheet accuracyArrowSprite;
    public GlyphSheet energyBarsFrameSprite;
    public GlyphSheet clockSprite;
    public GlyphSheet levelLayer;
    public static int activeIndex2 = -1;
    public int energy = 0;
    public int offsetY = 0;
    public int minAimRange = Screen2.toScreenX(5);
    public int centerRadius = Screen2.toScreenX(64);
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    public int[] teamElems = new int[4];
    public int swingActive = 0;
    public int[] jumpPower = new int[2];
    public int[] lapScores = new int[2];
    /**
     * currentAngle is 16.16 fixed point: roundTime shifted left 16, negating around the shift so
     * negative values scale like positive ones. roundTime 90 gives 5898240.
     */
    public int currentAngle = GameScreen.roundTime < 0 ? -(-GameScreen.roundTime << 16) : GameScreen.roundTime << 16;
    public int fixedOne = 65536;
    public int actionIndex = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int robotSrcX = 0;
    public int robotSrcY = 0;
    public int ballDstX = 0;
    public int ballDstY = 0;
    public int phase = 0;
    public int aimIndex = 1;
    public int durationIdle = FixedMath.parse("60");
    public int dashDelay = FixedMath.parse("60");
    public int dashTimer = FixedMath.parse("60");
    public int dashRate = FixedMath.parse("92");
    public int walkRate = FixedMath.parse("15");
    public int countdown = FixedMath.parse("25");
    public int direction = 1;
    public int hitCooldown = 0;
    public int bounceCooldown = 0;
    public int blockTimer = 0;
    public int invulnTimer = 0;
    public int attackCount = 0;
    public boolean dead = false;
    public int currentAction = 0;
    public int currentAnim = 0;
    public boolean aiReady = false;
    public boolean isHalftime = false;
    public static boolean isMuted = false;
    public static boolean challengeSaveDirty = false;
    public static boolean isDebug = false;
    public int aiMode = 0;
    public static int gameMode = RandomUtil.MODE_QUICK;
    public Ball aiAnimator;
    public static int[] attackChances = { 40, 40, 80, 90, 60, 50, 60, 70 };
    public static int[] defenseChances = { 20, 18, 20, 12, 13, 17, 15, 10 };
    public static int[] teamSpeeds;
    public static int[] reactionDelays;
    public static String[] lookupKeys;
    public int stepCounter = 0;
    public static boolean chasing;
    public boolean frontEndShown = false;
    private int pauseNoticeTimer = 0;
    private int restartTimer = 0;
    private int downHeld = 0;
    private int fireHeld = 0;
    public int menuTicks = 0;
    public int aiCooldown = GameScreen.reactionDelays[GameApp.playerIndices[1]];
    public int aimRange = 15;
    public int[] ringX = new int[8];
    public int[] ringY = new int[8];
    public int lastTargetX;
    public int lastTargetY;
    public int prevCandidate;
    public int candidateIndex;
    public int candidateWait;
    public int candidateWaitMax;
    public int holdTicks;
    public int swingPhase;
    public boolean canDash;
    public int hitY;
    public int swingTopY;
    public int rightTargetY;
    public int aiPlan;
    public int waitCounter;
    public int gearStage;
    public int swingCounter;

    private void buildMenuItems()
    {
        actionButton.label = new TextLabel(RandomUtil.titleFont, "" + MultiLingual.get(198));
        angleResetButton.label = new TextLabel(RandomUtil.defaultFont, "CHEAT: WIN");
        frontWheel.label = new TextLabel(RandomUtil.defaultFont, "" + MultiLingual.get(199));
        challengeLoadItem.label = new TextLabel(RandomUtil.defaultFont, "" + MultiLingual.get(200));
        hood.label = new TextLabel(RandomUtil.defaultFont, (RandomUtil.soundOn ? "" + MultiLingual.get(204) : "" + MultiLingual.get(205)));
        bottomSensor.label = new TextLabel(RandomUtil.defaultFont, "" + MultiLingual.get(201));
        item4.label = new TextLabel(RandomUtil.defaultFont, "" + MultiLingual.get(253));
        bottomList.label = new TextLabel(RandomUtil.defaultFont, "" + MultiLingual.get(254));
    }

    private void resetMenu()
    {
        buildMenuItems();
        ball.onUpdate();
        ball.start();
    }

    private void updateMenu()
    {
        // For the first four ticks after opening, the menu items are rebuilt each tick so the
        // labels and layout settle.
        if (menuTicks < 4)
        {
            menuTicks++;
            resetMenu();
        }
        // Confirm keys act on whichever pending prompt flag is set: halftime exit, save, load,
        // then restart, checked in that order.
        if (isKeyPressed(32768) || isKeyPressed(16))
        {
            if (isHalftime)
            {
                isHalftime = false;
                chasing = false;
                stopSounds();
                updateLogic();
                Application.setAppLoading();
                GameApp.bGameInProgress = false;
                GameApp.openMenu();
                menuTicks = 0;
            }
            else
            {
                if (challengeSaveDirty)
                {
                    challengeSaveDirty = false;
                    chasing = true;
                    Application.setAppLoading();
                    // The save path stores only the integer part of currentAngle in frameCount;
                    // the fraction is lost, and a load rebuilds currentAngle as frameCount << 16.
                    frameCount = (currentAngle < 0 ? -(-currentAngle >> 16) : currentAngle >> 16);
                    if (gameMode == RandomUtil.MODE_QUICK)
                    {
                        GameApp.saveQuickGame();
                    }
                    else
                    {
                        GameApp.saveChallengeGame();
                    }
                    pauseNoticeTimer = 60;
                }
                else if (isMuted)
                {
                    isMuted = false;
                    chasing = true;
                    resetRound();
                    randomizeAimRange();
                    resetGame();
                    if (gameMode == RandomUtil.MODE_QUICK)
                    {
                        GameApp.loadQuickGame();
                        // Rebuilds the 16.16 angle from the whole units just loaded, so a reload
                        // always resumes on a whole-unit boundary.
                        currentAngle = (frameCount < 0 ? -(-frameCount << 16) : frameCount << 16);
                    }
                    else
                    {
                        GameApp.loadChallengeGame();
                        currentAngle = (frameCount < 0 ? -(-frameCount << 16) : frameCount << 16);
                    }
                    loadImages();
                    chasing = true;
                    downHeld = 60;
                }
                else if (isDebug)
                {
                    Application.setAppLoading();
                    isDebug = false;
                    resetGame();
                    menuTicks = 0;
                    chasing = true;
                    restartTimer = 60;
                }
            }
        }
        // Cancel key clears every pending prompt flag. Leaving halftime this way also sets
        // fireHeld.
        if (isKeyPressed(65536) && chasing)
        {
            if (isDebug)
            {
                isDebug = false;
            }
            if (isHalftime)
            {
                isHalftime = false;
                fireHeld = 60;
            }
            if (challengeSaveDirty)
            {
                challengeSaveDirty = false;
            }
            if (isMuted)
            {
                isMuted = false;
            }
            menuTicks = 0;
        }

        // Cheat key is honoured only while the menu is active and the cheat is unlocked. It forces
        // a random 10..50 to 0 score and zeroes the clock.
        if (isKeyPressed(4) && chasing && Screen2.cheatUnlocked)
        {
            lapScores[0] = RandomUtil.nextRange(10, 50);
            lapScores[1] = 0;
            currentAngle = 0;
            chasing = false;
        }
        if (chasing)
        {
            ball.handleInput();
        }
    }

    private void paintMenu(Graphics g)
    {
        if (frontEndShown)
        {
            GameApp.frontEnd.render(g, true);
        }
        else
        {
            if (isHalftime || isDebug)
            {
                return;
            }
            // Repeats the clip reset after setColor in case that call marks the clip dirty.
            if (GlyphSheet.clipDirty)
            {
                g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                GlyphSheet.clipDirty = false;
            }
            ColorUtil.setColor(g, 0);
            if (GlyphSheet.clipDirty)
            {
                g.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
                GlyphSheet.clipDirty = false;
            }
            g.fillRect(-8, -8, Screen2.screenWidth + 16, Screen2.screenHeight + 32);
            RandomUtil.drawMenu(g, ball);
            ball.render(g);
            RandomUtil.drawFade(g, 1, 0, 0, 16777215);
        }
        // Draws a red cross over the load entry when no save of the current mode exists; the cross
        // is 10 pixels on screens under 160 high and 16 otherwise.
        if (ball.getSelected() == bottomList)
        {
            if (gameMode == RandomUtil.MODE_QUICK)
            {
                if (GameApp.iQuickLoadAvailable == 0)
                {
                    if (Screen2.screenHeight < 160)
                    {
                        drawCross(g, 10);
                        return;
                    }
                    drawCross(g, 16);
                    return;
                }
            }
            else
            {
                if (GameApp.iChallengeLoadAvailable == 0)
                {
                    if (Screen2.screenHeight < 160)
                    {
                        drawCross(g, 10);
                        return;
                    }
                    drawCross(g, 16);
                    return;
                }
            }
        }
    }

    private static void drawCross(Graphics g, int dim)
    {
        // Centres a dim-sized X horizontally, just below mid-screen by one font line plus 8. The
        // five offset pairs of lines thicken the X to 5 pixels.
        int x = (Screen2.screenWidth >> 1) - (dim >> 1);
        int y = (Screen2.screenHeight >> 1) - (dim >> 1) + RandomUtil.defaultFont.getHeight() + 8;
        g.setColor(16711680);
        g.drawLine(x, y, x + dim, y + dim);
        g.drawLine(x, y + dim, x + dim, y);
        g.drawLine(x - 1, y, x + dim - 1, y + dim);
        g.drawLine(x - 1, y + dim, x + dim - 1, y);
        g.drawLine(x - 2, y, x + dim - 2, y + dim);
        g.drawLine(x - 2, y + dim, x + dim - 2, y);
        g.drawLine(x + 1, y, x + dim + 1, y + dim);
        g.drawLine(x + 1, y + dim, x + dim + 1, y);
        g.drawLine(x + 2, y, x + dim + 2, y + dim);
        g.drawLine(x + 2, y + dim, x + dim + 2, y);
    }

    private void updateGame()
    {
        try
        {
            int ballX = 0;
            int ballDX = 0;
            int ballDY = 0;
            int ballISize = 0;
            int animFrameIndex = 0;
            // Positions are 16.16 fixed point; these four locals are their integer parts,
            // truncated toward zero for either sign (-98304 gives -1, not -2).
            final int xSelf = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
            final int ySelf = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
            final int xOther = posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16;
            final int pty2Anim = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
            // While the second body's integer Y is under 75 it is pushed down each frame by
            // deltatime times durationIdle; 75 is the same top bound pickRandomTarget and the ring
            // checks use.
            if (pty2Anim < 75)
            {
                posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
            }

            if (isSpecialState(currentAction) && !isCrouchState(currentAnim))
            {
                if (!isNearGoal(0))
                {
                    startGrab(xSelf, ySelf, xOther, pty2Anim);
                }
                else
                {
                    aiMode = 1;
                }
            }
            // Integer part of currentAngle, truncated toward zero, compared with courtCenter
            // (roundTime - 5), so the AI switches to mode 1 in the last five whole units of the
            // round while phase and actionIndex are 0.
            if ((currentAngle < 0 ? -(-currentAngle >> 16) : currentAngle >> 16) >= courtCenter
                    && phase == 0 && actionIndex == 0)
            {
                aiMode = 1;
            }
            if (actionIndex == 1)
            {
                // durationIdle is rebuilt every frame from the per-player key; 1310720 is 20 in
                // 16.16, added whenever actionIndex is not 1.
                durationIdle = FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]);
            }
            else
            {
                durationIdle = FixedMath.parse(lookupKeys[GameApp.playerIndices[1]]) + 1310720;
            }
            // Mode 14 is terminal: it is only set after endRound, and nothing below runs for it.
            if (aiMode == 14)
            {
                return;
            }

            // In phase 3 or 5 any non-zero mode resets to 0 and actionIndex to -1; in phase 5 the
            // animation is also picked from direction.
            if ((phase == 3 || phase == 5) && aiMode != 0)
            {
                actionIndex = -1;
                if (phase == 5)
                {
                    if (direction == 1)
                    {
                        setAnimation(1);
                    }
                    if (direction == 0)
                    {
                        setAnimation(3);
                    }
                    if (direction == 2)
                    {
                        setAnimation(2);
                    }
                    if (direction == 3)
                    {
                        setAnimation(0);
                    }
                }
                aiMode = 0;
            }
            else
            {
                // Phase 4 or an end-state action only re-picks facing; the AI state machine is
                // skipped this frame.
                if (phase == 4 || isEndState(currentAction))
                {
                    pickFacing(false);
                    return;
                }
                // updateAiState runs before the switch, so aiMode may already differ from its
                // value at the top of this method.
                updateAiState();
                switch (aiMode)
                {
                    case 0:
                    {
                        final int xt = targetX;
                        final int yt = targetY;

                        // Steps along the larger of the X and Y gaps to (targetX, targetY), one
                        // axis per frame; ties go to the Y axis.
                        if (phase != 0)
                        {
                            if (Math.abs(xt - posX[1]) > Math.abs(yt - posY[1]))
                            {
                                if (xt >= posX[1])
                                {
                                    walkForward();
                                }
                                else
                                {
                                    walkBackward();
                                }
                            }
                            else if (yt >= posY[1])
                            {
                                moveDown();
                            }
                            else
                            {
                                jumpUp();
                            }
                            // The directional walk animation is set only if not already moving, so
                            // a running walk cycle is not restarted every frame.
                            if (!isMovingState(currentAnim))
                            {
                                if (direction == 1)
                                {
                                    setAnimation(5);
                                }
                                if (direction == 0)
                                {
                                    setAnimation(7);
                                }
                                if (direction == 2)
                                {
                                    setAnimation(6);
                                }
                                if (direction == 3)
                                {
                                    setAnimation(4);
                                }
                            }
                        }
                        else if (actionIndex == 1)
                        {
                            pickRandomTarget();
                        }
                        else
                        {
                            aiMode = 1;
                        }
                        break;
                    }
                    case 1:
                    {
                        if (isMovingState(currentAnim))
                        {
                            if (hasSpace())
                            {
                                updateStance(false);
                                break;
                            }
                            int n13 = posX[0];
                            int n14 = posY[0];
                            if (isFireState(currentAction))
                            {
                                // Aims at the first body offset by the aimSource frame-0 offset on
                                // one axis, picked by the action state; the pixel offset is
                                // shifted into 16.16 to match posX and posY.
                                n13 = posX[0] - (aimSource.getOffsetX(0) < 0 ? -(-aimSource.getOffsetX(0) << 16) : aimSource.getOffsetX(0) << 16);
                            }
                            else if (isLeftState(currentAction))
                            {
                                n13 = posX[0] + (aimSource.getOffsetX(0) < 0 ? -(-aimSource.getOffsetX(0) << 16) : aimSource.getOffsetX(0) << 16);
                            }
                            else if (isIdleState(currentAction))
                            {
                                n14 = posY[0] - (aimSource.getOffsetY(0) < 0 ? -(-aimSource.getOffsetY(0) << 16) : aimSource.getOffsetY(0) << 16);
                            }
                            else if (isRightState(currentAction))
                            {
                                n14 = posY[0] + (aimSource.getOffsetY(0) < 0 ? -(-aimSource.getOffsetY(0) << 16) : aimSource.getOffsetY(0) << 16);
                            }
                            if (Math.abs(n13 - posX[1]) > Math.abs(n14 - posY[1]))
                            {
                                if (n13 > posX[1])
                                {
                                    walkForward();
                                }
                                else
                                {
                                    walkBackward();
                                }
                            }
                            else if (n14 > posY[1])
                            {
                                moveDown();
                            }
                            else
                            {
                                jumpUp();
                            }
                            break;
                        }
                        else if (isGroundState(currentAnim))
                        {
                            if (aiCooldown == 0)
                            {
                                if (posY[0] > posY[1])
                                {
                                    direction = 0;
                                    setAnimation(7);
                                    aiMode = 9;
                                }
                                else
                                {
                                    pickRandomTarget();
                                }
                                // The reaction delay drops by 5 ticks per level. If this goes to
                                // zero or below, the countdown never reaches 0 again, because it
                                // only decrements and is checked for equality.
                                aiCooldown = reactionDelays[GameApp.playerIndices[1]]
                                        - 5 * GameApp.iCurrentLevel;
                            }
                            else
                            {
                                aiCooldown--;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        if (hasSpace() && (isDeadState(currentAction) || isGroundState(currentAction)) && isNearGoal(0) && isNearGoal(1))
                        {
                            aiMode = 3;
                            setAnimation(29);
                            break;
                        }
                        // 7208960 and 4915200 are 110 and 75 in 16.16.
                        int n18 = 7208960;
                        int zt = 4915200;

                        int n20 = Math.abs(n18 - posX[1]);
                        int n21 = Math.abs(zt - posY[1]);
                        if (direction == 1)
                        {
                            setAnimation(26);
                        }
                        if (direction == 0)
                        {
                            setAnimation(28);
                        }
                        if (direction == 2)
                        {
                            setAnimation(27);
                        }
                        if (direction == 3)
                        {
                            setAnimation(25);
                        }
                        randomizeAimRange();
                        // Whole-unit gaps compared with aimRange; the Math.abs above keeps them
                        // non-negative.
                        int n22 = (n20 < 0 ? -(-n20 >> 16) : n20 >> 16);
                        int n23 = (n21 < 0 ? -(-n21 >> 16) : n21 >> 16);
                        int n24;
                        // Stops and switches to mode 3 only when inside aimRange on both axes and
                        // a 0..100 roll is under the per-team speed value.
                        if (n22 <= aimRange && n23 <= aimRange && (n24 = RandomUtil.nextRange(0, 100)) < teamSpeeds[GameApp.playerIndices[1]])
                        {
                            aiMode = 3;
                            setAnimation(29);
                            break;
                        }
                        if (n20 > n21)
                        {
                            if (n18 > posX[1])
                            {
                                walkForward();
                                break;
                            }
                            walkBackward();
                            break;
                        }
                        else
                        {
                            if (zt > posY[1])
                            {
                                moveDown();
                                break;
                            }
                            jumpUp();
                            break;
                        }
                    }
                    // Mode 3 keeps forcing animation 29 until the win state is reached, then
                    // returns without the work after the switch.
                    case 3:
                    {
                        if (!isWinState(currentAnim))
                        {
                            setAnimation(29);
                            break;
                        }
                        return;
                    }
                    case 4:
                    {
                        // Physics runs only on the frame three before the end of aiAnimator; any
                        // other frame returns early.
                        if (aiAnimator.frame == aiAnimator.frameTotal - 3)
                        {
                            updateCarPhysics();
                            break;
                        }
                        return;
                    }
                    case 6:
                    {
                        if (phase == 0)
                        {
                            if (actionIndex == 1)
                            {
                                randomizeAimRange();
                                aiMode = 2;
                                break;
                            }
                            if (hasSpace())
                            {
                                if (shouldTurn(aimIndex))
                                {
                                    int n25;
                                    if ((n25 = RandomUtil.nextRange(0, 100)) < attackChances[GameApp.playerIndices[1]] && isGroundState(currentAction))
                                    {
                                        updateStance(false);
                                    }
                                    break;
                                }
                                break;
                            }
                            else
                            {
                                int n26;
                                // The n26 >= 0 test is always true for a 0..100 range, so this is
                                // a plain 40% chance to go to mode 1.
                                if ((n26 = RandomUtil.nextRange(0, 100)) >= 0 && n26 < 40)
                                {
                                    aiMode = 1;
                                    break;
                                }
                                break;
                            }
                        }
                        else
                        {
                            if (phase != 3 && phase != 5)
                            {
                                break;
                            }
                            // aiMode is 6 inside this case, so this test is never true and the
                            // path always sets aiMode to 0.
                            if (aiMode == 0)
                            {
                                return;
                            }
                            aiMode = 0;
                            break;
                        }
                    }
                    case 7:
                    {
                        if (!hasSpace())
                        {
                            pickRandomTarget();
                        }
                        else if (aiReady)
                        {
                            // The first ready frame replays the current animation once; the
                            // defence roll runs on the next ready frame.
                            if (swingCounter < 1)
                            {
                                aiMode = 7;
                                setAnimation(currentAnim);
                                swingCounter++;
                                break;
                            }
                            swingCounter = 0;
                            int n27 = RandomUtil.nextRange(0, 100);
                            int n28 = 0;
                            // The defence chance rises 10 points per level on top of the per-team
                            // value; at high levels it can reach 100 or more and then always
                            // passes.
                            if (n27 < defenseChances[GameApp.playerIndices[1]] + GameApp.iCurrentLevel * 10)
                            {
                                actionIndex = 1;
                                pickRandomTarget();
                                int n29 = currentAction;
                                int n36 = aimIndex;
                                // Maps aimIndex 0..3 to action ids 16, 13, 15, 14; any other index
                                // keeps currentAction.
                                switch (n36)
                                {
                                    case 0:
                                        n29 = 16;
                                        break;
                                    case 1:
                                        n29 = 13;
                                        break;
                                    case 2:
                                        n29 = 15;
                                        break;
                                    case 3:
                                        n29 = 14;
                                        break;
                                }
                                playAction(n29, 8);
                            }
                            break;
                        }
                        break;
                    }
                    case 8:
                    {
                        if (aiReady)
                        {
                            // Waits 9 ready frames (waitCounter 0..8) before going back to mode 1,
                            // facing from direction.
                            if (waitCounter > 8)
                            {
                                if (direction == 1)
                                {
                                    setAnimation(1);
                                }
                                if (direction == 0)
                                {
                                    setAnimation(3);
                                }
                                if (direction == 2)
                                {
                                    setAnimation(2);
                                }
                                if (direction == 3)
                                {
                                    setAnimation(0);
                                }
                                aiMode = 1;
                                waitCounter = 0;
                                break;
                            }
                            waitCounter++;
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                    case 9:
                    {
                        // 110 - energy converted to 16.16; energy 10 gives 100 << 16 = 6553600.
                        final int wlo = 110 - energy < 0 ? -(-(110 - energy) << 16) : 110 - energy << 16;
                        final int zlo = 4915200;
                        final int n38 = Math.abs(wlo - posX[1]);
                        final int n39 = Math.abs(zlo - posY[1]);
                        aimRange = RandomUtil.nextRange(5, 15);
                        // When the second body is below the first, the aim tolerance is narrowed
                        // to 5 units.
                        if (posY[1] > posY[0])
                        {
                            aimRange = 5;
                        }
                        final int n40 = (n38 < 0 ? -(-n38 >> 16) : n38 >> 16);
                        final int n41 = (n39 < 0 ? -(-n39 >> 16) : n39 >> 16);
                        if (n40 <= aimRange && n41 <= aimRange)
                        {
                            // aiMode is 9 inside this case, so this check always passes; arriving
                            // with the enemy above leads to mode 12.
                            if (aiMode != 12)
                            {
                                if (ySelf > pty2Anim)
                                {
                                    aiMode = 12;
                                    setAnimation(12);
                                    break;
                                }
                                moveToward(xSelf, ySelf + 32);
                                break;
                            }
                        }
                        else if (n38 > n39)
                        {
                            final int n43 = 0;
                            if (wlo > posX[1])
                            {
                                walkForward();
                                break;
                            }
                            walkBackward();
                            break;
                        }
                        else
                        {
                            if (zlo > posY[1])
                            {
                                moveDown();
                                break;
                            }
                            jumpUp();
                            break;
                        }
                        break;
                    }
                    case 12:
                    {
                        // Mode 12 gives up after 31 frames and falls back to mode 1 facing
                        // direction 1.
                        if (holdTicks > 30)
                        {
                            holdTicks = 0;
                            direction = 1;
                            setAnimation(5);
                            aiMode = 1;
                            break;
                        }
                        holdTicks++;
                        // The roll is unused here but still advances the shared random sequence,
                        // which changes later rolls.
                        RandomUtil.nextRange(0, 100);
                        final int n44 = 0;
                        if (!hasSpace())
                        {
                            if (!isNearGoal(0))
                            {
                                startGrab(xSelf, ySelf, xOther, pty2Anim);
                                break;
                            }
                            aiMode = 1;
                            break;
                        }
                        else
                        {
                            // Starts a hop only once: aiPlan 0 and gearStage not 4. hitY is the
                            // take-off Y; swingTopY is 12 screen units above it.
                            if (isAirState(currentAction) && gearStage != 4 && aiPlan == 0)
                            {
                                hitY = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16);
                                swingTopY = hitY - Screen2.toScreenY(12);
                                rightTargetY = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - aimSource.getOffsetY(0) - offsetY;
                                aiPlan = 1;
                                gearStage = 4;
                            }
                            switch (gearStage)
                            {
                                case 0:
                                {
                                    return;
                                }
                                default:
                                {
                                    break;
                                }
                                case 4:
                                {
                                    if (aiPlan == 1)
                                    {
                                        setAnimation(34);
                                        // aiPlan 1 rises at countdown units per second until
                                        // swingTopY; aiPlan 2 falls back to hitY, then resets
                                        // gearStage and aiPlan to 0.
                                        if (posY[1] > (swingTopY < 0 ? -(-swingTopY << 16) : swingTopY << 16))
                                        {
                                            posY[1] -= FixedMath.mul(GameApp.fp_deltatime, countdown);
                                            break;
                                        }
                                        aiPlan = 2;
                                        break;
                                    }
                                    else
                                    {
                                        if (aiPlan == 2)
                                        {
                                            if (posY[1] < (hitY < 0 ? -(-hitY << 16) : hitY << 16))
                                            {
                                                posY[1] += FixedMath.mul(GameApp.fp_deltatime, countdown);
                                                break;
                                            }
                                            aiAnimator.frame = 0;
                                            gearStage = 0;
                                            setAnimation(phase == 0 ? 12 : 1);
                                            aiMode = 12;
                                            aiPlan = 0;
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                    }
                    case 13:
                    {
                        // Holds the animation on its second-last frame. With swingPhase left it
                        // recovers and scores; otherwise the round ends and jumpPower[1] drops by
                        // 25 (1638400 in 16.16), floored at 0.
                        if (aiAnimator.frame >= aiAnimator.frameTotal - 2)
                        {
                            aiAnimator.frame = aiAnimator.frameTotal - 2;
                            if (swingPhase > 0)
                            {
                                startRecover();
                                lapScores[1]++;
                                break;
                            }
                            endRound(0);
                            jumpPower[1] -= 1638400;
                            if (jumpPower[1] < 0)
                            {
                                jumpPower[1] = 0;
                            }
                            aiMode = 14;
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                    case 14:
                    case 16:
                    {
                        break;
                    }
                    case 15:
                    {
                        // Mode 15 walks round the eight ring points. Once it has dwelt on the same
                        // point longer than candidateWaitMax, it leaves only at points 0, 2, 4 or
                        // 6 when aimIndex matches, and sets the facing.
                        if (prevCandidate == candidateIndex)
                        {
                            if (candidateWait > candidateWaitMax)
                            {
                                if (prevCandidate == 0 && aimIndex == 0)
                                {
                                    candidateWait = 0;
                                    direction = 1;
                                    updateStance(false);
                                    candidateIndex = -1;
                                    break;
                                }
                                if (prevCandidate == 2 && aimIndex == 3)
                                {
                                    candidateWait = 0;
                                    direction = 2;
                                    updateStance(false);
                                    candidateIndex = -1;
                                    break;
                                }
                                if (prevCandidate == 4 && aimIndex == 1)
                                {
                                    candidateWait = 0;
                                    direction = 0;
                                    updateStance(false);
                                    candidateIndex = -1;
                                    break;
                                }
                                if (prevCandidate == 6 && aimIndex == 2)
                                {
                                    candidateWait = 0;
                                    direction = 3;
                                    updateStance(false);
                                    candidateIndex = -1;
                                    break;
                                }
                            }
                            else
                            {
                                candidateWait++;
                            }
                            aiMode = 15;
                            // Steps to the next ring point. The clamp to 7 holds the index inside
                            // the 8-slot ringX and ringY arrays.
                            if (prevCandidate < 7)
                            {
                                candidateIndex++;
                            }
                            else
                            {
                                candidateIndex = 0;
                            }
                            if (candidateIndex > 7)
                            {
                                candidateIndex = 7;
                            }
                            // An off-court ring point changes the plan to mode 18, toward a spot
                            // 64 units to the side or 48 below the enemy; 48, 175 and 75 match the
                            // court bounds used in pickRandomTarget.
                            if (!isInsideCourt(ringX[candidateIndex], ringY[candidateIndex]))
                            {
                                aiMode = 18;
                                if (ringX[candidateIndex] <= 48)
                                {
                                    setTarget(xOther + 64, pty2Anim + 2);
                                }
                                else if (ringX[candidateIndex] >= 175)
                                {
                                    setTarget(xOther - 64, pty2Anim + 2);
                                }
                                if (ringY[candidateIndex] <= 75)
                                {
                                    setTarget(xOther, pty2Anim + 48);
                                }
                                candidateIndex = -1;
                                break;
                            }
                            chooseFacing(candidateIndex);
                            if (!isGroundState(currentAction))
                            {
                                aiMode = 6;
                                candidateIndex = -1;
                                break;
                            }
                        }
                        if (!isNear(1, ringX[candidateIndex], ringY[candidateIndex]))
                        {
                            moveToward(ringX[candidateIndex], ringY[candidateIndex]);
                            break;
                        }
                        prevCandidate = candidateIndex;
                        break;
                    }
                    case 17:
                    {
                        if (!isNear(1, ringX[candidateIndex], ringY[candidateIndex]))
                        {
                            moveToward(ringX[candidateIndex], ringY[candidateIndex]);
                            break;
                        }
                        aiMode = 15;
                        if (!isGroundState(currentAction))
                        {
                            aiMode = 6;
                            candidateIndex = -1;
                            break;
                        }
                        prevCandidate = candidateIndex;
                        break;
                    }
                    case 18:
                    {
                        if (!isNear(1, lastTargetX, lastTargetY))
                        {
                            moveToward(lastTargetX, lastTargetY);
                            break;
                        }
                        if (phase == 0)
                        {
                            if (actionIndex == 0)
                            {
                                int n30;
                                // Rolls of 0 and 34 match neither band, so they fall through to
                                // the default branch.
                                if ((n30 = RandomUtil.nextRange(0, 100)) > 0 && n30 <= 33)
                                {
                                    pickRandomTarget();
                                    break;
                                }
                                if (n30 > 34 && n30 <= 66)
                                {
                                    pickFacing(false);
                                    break;
                                }
                                aiMode = 1;
                                break;
                            }
                            else
                            {
                                int n31;
                                if ((n31 = RandomUtil.nextRange(0, 100)) > 0 && n31 <= 33)
                                {
                                    pickRandomTarget();
                                    break;
                                }
                                if (n31 > 34 && n31 <= 66)
                                {
                                    pickFacing(false);
                                    break;
                                }
                                randomizeAimRange();
                                aiMode = 2;
                                break;
                            }
                        }
                        else
                        {
                            aiMode = 0;
                            break;
                        }
                    }
                    default:
                        break;
                }
            }
        }
        catch (Exception ex)
        {
            // Any runtime error in the AI frame is printed and the frame is dropped; state may be
            // left part-updated.
            Exception ex2 = ex;
            ex.printStackTrace();
        }
    }

    private void randomizeAimRange()
    {
        // When canDash is set, the range is always a tight 5..10; otherwise it is a coin flip
        // between that and the wider minAimRange..centerRadius range.
        if (canDash)
        {
            aimRange = RandomUtil.nextRange(5, 10);
            return;
        }
        final int n;
        if ((n = RandomUtil.nextRange(0, 100)) > 50)
        {
            aimRange = RandomUtil.nextRange(minAimRange, centerRadius);
            return;
        }
        aimRange = RandomUtil.nextRange(5, 10);
    }

    private void pickRandomTarget()
    {
        // Picks a random point inside the court: X 48..175, Y 75..165, moved inward by half the
        // animator size so the sprite stays inside.
        setTarget(RandomUtil.nextRange(48, 175), RandomUtil.nextRange(75 + (aiAnimator
                .getSize() >> 1), 165 - (aiAnimator.getSize() >> 1)));
    }
}
