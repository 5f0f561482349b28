package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base gameplay controller for the dartboard view.
 * <p>
 * Responsibilities include:
 * <ul>
 *   <li>Managing dart aiming, throwing animations, and landing positions.</li>
 *   <li>Tracking the player, turn state, dart values and handicaps.</li>
 *   <li>Handling keypad aiming and automatic aiming towards a target.</li>
 *   <li>Rendering the dartboard, the aim reticule, darts and overlays.</li>
 * </ul>
 * Positions and sizes are 16.16 fixed-point values ({@code MathUtil}).
 */
public abstract class DartboardPlayer
{
    public Sprite                 arrowSprite;
    public Image                  boardImage;
    public static final int       boardDiameter     = MathUtil.parseFixed("0.451");                             // in meters
    public static final int       boardRadius       = MathUtil.parseFixed("0.2255");                            // diameter / 2
    public static final int       boardRadiusSq     = MathUtil.multiply(boardRadius, boardRadius);

    public static final int       bullRadius        = MathUtil.parseFixed("0.006");
    public static final int       outerBullRadius   = MathUtil.parseFixed("0.017");
    public static final int       tripleInnerRadius = MathUtil.parseFixed("0.094");
    public static final int       tripleOuterRadius = MathUtil.parseFixed("0.104");
    public static final int       doubleInnerRadius = MathUtil.parseFixed("0.154");
    public static final int       doubleOuterRadius = MathUtil.parseFixed("0.165");

    public static final int       bullRadiusSq      = MathUtil.multiply(bullRadius, bullRadius);
    public static final int       outerBullRadiusSq = MathUtil.multiply(outerBullRadius, outerBullRadius);
    public static final int       tripleInnerSq     = MathUtil.multiply(tripleInnerRadius, tripleInnerRadius);
    public static final int       tripleOuterSq     = MathUtil.multiply(tripleOuterRadius, tripleOuterRadius);
    public static final int       doubleInnerSq     = MathUtil.multiply(doubleInnerRadius, doubleInnerRadius);
    public static final int       doubleOuterSq     = MathUtil.multiply(doubleOuterRadius, doubleOuterRadius);
    public int                    dartsPerTurn      = 3;
    public final static int[]     sectorOrder       = { 20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5 }; // the order of numbers on the dartboard, starting north and going clockwise
    public final static int[]     sectorAngles      = { 65536, 524288, 655360, 196608, 1245184, 327680, 786432, 917504, 1114112, 393216,
                                                        983040, 1179648, 262144, 1048576, 458752, 851968, 589824, 131072, 720896, 0 }; // position of each number (1..20) within sectorOrder, in fixed point
    public static final int[]     ringCenters       = { MathUtil.multiply(tripleOuterRadius + doubleInnerRadius, 32768), MathUtil.multiply(doubleInnerRadius + doubleOuterRadius, 32768), MathUtil.multiply(tripleInnerRadius + tripleOuterRadius, 32768) }; // mid radius of the outer single, double and triple rings
    public static int             aimX, aimY;                                                                                            // Units in FixedPoint
    public int                    targetX, targetY;
    public int                    lastScore;
    public int                    ringIndex;
    public int                    aimScale;
    public static int             pendingThrow           = 0;
    public static int             playerIndex            = 0;
    public int                    skillLevel             = 2;

    public static boolean         playerActive           = true;
    public static int[]           roundsWon              = new int[4];
    public int[]                  playerBestScores    = new int[4];
    public int[]                  playerHandicap         = new int[4];
    public int[]                  startPos               = new int[2];
    public int[]                  dartPos                = new int[2];
    public int[]                  smoothPos              = new int[2];
    public int[][]                dartPositions          = new int[3][2];
    public int[]                  dartRings              = new int[3];
    public int                    dartsThrown, dartsLeft = dartsPerTurn;
    public int[]                  dartValues             = new int[3];
    public byte[]                 dartTypes              = new byte[3];
    public int                    hintFrame              = 0;
    public int                    difficultyRadius;
    public int                    aimAngle;
    public boolean                throwInProgress        = false;
    public static int             aimState               = 0;                                                  // 1 while the aim circle is active
    public static Rect            clipRect;
    public static int             phase                  = -1;
    public int                    phaseTime              = 0;
    public int                    lastPhaseTime          = 0;
    public int                    phaseDuration          = 0;
    public int                    powerDirection         = 1;                                                  // 1 while the spread shrinks, 0 while it grows
    public int                    minSpread              = MainCanvas.toScreenX(4);
    public int                    maxSpread              = MainCanvas.toScreenX(32);

    public int                    currentMinSpread       = minSpread;

    public int                    baseRadius             = MainCanvas.toScreenX(80);
    public int                    maxRadius              = MainCanvas.toScreenX(120);

    public int                    currentRadius          = baseRadius;
    public int                    hintSize               = MainCanvas.toScreenX(10);
    public int                    growCounter            = 0;
    public int                    growDelay              = 200;
    public int                    sizeStep               = 0;

    public int                    currentSpread          = currentRadius;

    public int                    leftHold               = 0;
    public int                    rightHold              = 0;
    public int                    upHold                 = 0;
    public int                    downHold               = 0;

    public int                    idleTicks              = 0;                                                                             // for mode 9
    private int[]                 tmpVec                 = new int[2];
    // Unit vectors used for dot products
    private int[]                 unitY                  = { 0, 65536 };
    private int[]                 unitX                  = { 65536, 0 };
    private int[]                 unitNegY               = { 0, -65536 };
    private int[]                 unitNegX               = { -65536, 0 };
    public int                    scoreValue;
    public int                    scoreMultiplier;

    /**
     * Computes the normalized progress of the current animation phase.
     * <p>
     * When {@code phaseDuration} is negative, the raw ticks ({@code phaseTime})
     * are returned. Otherwise {@code phaseTime / phaseDuration} is returned in
     * 16.16 fixed point.
     *
     * @return fixed-point progress value, or the raw tick count when {@code phaseDuration < 0}
     */
    public final int getProgress()
    {
        if(phaseDuration < 0)
            return phaseTime;
        return MathUtil.divide(phaseTime, phaseDuration);
    }

    /**
     * Multiplies a scale factor against the normalized animation progress and
     * clamps the result to the inclusive range {@code [0, limit - 1]}.
     *
     * @param limit upper bound (exclusive) for the computed index
     * @return an index suitable for table lookups or array access
     */
    public final int clampedIndex(int limit)
    {
        int scaled = MathUtil.multiply(limit << 16, getProgress());
        return MathUtil.clamp(toInt(scaled), 0, limit - 1);
    }


    /**
     * Resets the turn state when no darts are left, otherwise keeps the current
     * aim as target, and restarts the phase timer.
     */
    public void resetGame()
    {
        phaseDuration = 65536;

        int startDuration;
        if(dartsLeft == 0)
        {// reset variables for new turn
            dartsLeft = dartsPerTurn;
            dartsThrown = 0;
            dartTypes[2] = dartTypes[1] = dartTypes[0] = 0;
            dartValues[2] = dartValues[1] = dartValues[0] = 0;
            targetX = 0;
            targetY = 0;
            startDuration = 1024;
            DartsGameScreen.setScrollTarget(65536);
        }
        else
        {
            startDuration = 2048;
            targetX = aimX;
            targetY = aimY;
        }

        computeAimValue(0, 16777216);
        computeAimValue(startDuration, 4096);

        hintFrame = 0;
    }

    /**
     * Performs setup work each time the gameplay state machine enters a new
     * phase: resets the turn, places the dart, or sets the phase duration.
     */
    public final void onEnterPhase()
    {
        switch(phase)
        {
            case 0: // WARMUP
                resetGame();
                return;

            case 1: // AIMING
                phaseDuration = 262144;
                return;

            case 2: // PLACE_DART
                placeDart();
                dartsLeft--;
                phaseDuration = 2048;
                return;

            case 3: // SMOOTH_DART
                phaseDuration = 8192;
                return;

            case 4: // GAME UPDATE
                Effects.setChannelEnabled(1, true);
                Effects.playSound(1, 1, false, 1, 100);
                onBeforeThrow();
                return;

            case 5: // Finished
                phaseDuration = -1;
                break;

            default:
                break;
        }
    }

    /**
     * Advances the active phase animation timers and executes per-frame logic such
     * as dart aiming, throwing, and scoring calculations.
     *
     * @param e elapsed time for this update tick
     */
    public final void updatePhase(int e)
    {
        lastPhaseTime = phaseTime;
        phaseTime += e;
        int aimMotionX = 0;
        int aimMotionY = 0;

        switch(phase)
        {
            case 0: // WARMUP
                throwInProgress = false;
                aimX += MathUtil.multiply(targetX - aimX, 0x4000);
                aimY += MathUtil.multiply(targetY - aimY, 0x4000);

                if((targetX - aimX) > -0x10 && (targetX - aimX) < 0x10 && (targetY - aimY) > -0x10 && (targetY - aimY) < 0x10 && phaseTime > phaseDuration)
                {
                    setPhase(1); // AIMING
                    idleTicks = computeAimValue(0, 100); // random delay for mode 9
                    return;
                }
                break;

            case 1: // AIMING
                if(Screen.isJustPressed(4096) && !isHuman())
                {
                    finishThrow();
                }
                if((!isHuman() && Screen.isPressed(2)) || (isHuman() && targetX > aimX))
                {
                    leftHold++;
                    int move = 3072;

                    if(leftHold >= 0 && leftHold < 16)
                    {
                        move = 3072;
                    }
                    else
                    {
                        move = 8192;
                    }

                    if(aimState == 0) // only allow a move if aim hasnt been launched
                        aimX += MathUtil.multiply(move, e);
                }

                if(!Screen.isPressed(2) && !isHuman())
                {
                    leftHold = 0;
                }

                if((!isHuman() && Screen.isPressed(4)) || (isHuman() && targetX < aimX))
                {
                    rightHold++;
                    int move = 3072;
                    if(rightHold >= 0 && rightHold < 16)
                    {
                        move = 3072;
                    }
                    else
                    {
                        move = 8192;
                    }

                    if(aimState == 0) // only allow a move if aim hasnt been launched
                        aimX -= MathUtil.multiply(move, e);
                }
                if(!Screen.isPressed(4) && !isHuman())
                {
                    rightHold = 0;
                }

                if((!isHuman() && Screen.isPressed(1)) || (isHuman() && targetY > aimY))
                {
                    downHold++;
                    int move = 3072;
                    if(downHold >= 0 && downHold < 16)
                    {
                        move = 3072;
                    }
                    else
                    {
                        move = 8192;
                    }

                    if(aimState == 0) // only allow a move if aim hasnt been launched
                        aimY += MathUtil.multiply(move, e);
                }
                if(!Screen.isPressed(1) && !isHuman())
                {
                    downHold = 0;
                }

                if((!isHuman() && Screen.isPressed(8)) || (isHuman() && targetY < aimY))
                {
                    upHold++;
                    int move = 3072;
                    if(upHold >= 0 && upHold < 16)
                    {
                        move = 3072;
                    }
                    else
                    {
                        move = 8192;
                    }

                    if(aimState == 0) // only allow a move if aim hasnt been launched
                        aimY -= MathUtil.multiply(move, e);
                }
                if(!Screen.isPressed(8) && !isHuman())
                {
                    upHold = 0;
                }

                int r = 65536 - playerHandicap[playerIndex];

                // Aim jitter; its amplitude is multiplied by zero, so the aim is not moved
                int jitterPhase;
                for(jitterPhase = MathUtil.multiply(phaseTime, 16777216); jitterPhase < 0; jitterPhase += 16777217) {}
                for(; jitterPhase > 16777216; jitterPhase -= 16777217) {}
                int jitterAngleX;
                for(jitterAngleX = MathUtil.multiply(MathUtil.cos(jitterPhase), 4194304); jitterAngleX < 0; jitterAngleX += 16777217) {}
                for(; jitterAngleX > 16777216; jitterAngleX -= 16777217) {}
                aimMotionX = MathUtil.multiply(MathUtil.multiply(MathUtil.cos(jitterAngleX), 131072), e);
                aimX += MathUtil.multiply(aimMotionX, 0);
                int jitterAngleY;
                for(jitterAngleY = MathUtil.multiply(phaseTime, 4194304) + 4194304; jitterAngleY < 0; jitterAngleY += 16777217) {}
                for(; jitterAngleY > 16777216; jitterAngleY -= 16777217) {}
                aimMotionY = MathUtil.multiply(MathUtil.multiply(MathUtil.cos(jitterAngleY), 131072), e);
                aimY += MathUtil.multiply(aimMotionY, 0);

                // Limit distance to edge (dont go off board)
                aimX = MathUtil.max(aimX, -boardRadius);
                aimX = MathUtil.min(aimX, boardRadius);
                aimY = MathUtil.max(aimY, -boardRadius);
                aimY = MathUtil.min(aimY, boardRadius);

                // do bounce
                int bounceTime = phaseTime;
                int bouncePeriod = 98304;
                for(; bounceTime < 0; bounceTime += bouncePeriod + 1) {}
                for(; bounceTime > bouncePeriod; bounceTime -= bouncePeriod + 1) {}
                int bounce = MathUtil.cos(MathUtil.multiply(MathUtil.divide(bounceTime, bouncePeriod), 16777216));
                int bounceSq = MathUtil.multiply(bounce, bounce);

                int spreadMove = MainCanvas.toScreenX(11);

                if(powerDirection == 1)
                { // shrinking
                    if(currentSpread > currentMinSpread)
                    {
                        currentSpread = currentSpread - spreadMove;
                    }
                    else
                    {
                        powerDirection = 0;
                    }
                    if(sizeStep < 0x10)
                        sizeStep++;
                }
                else
                {
                    if(currentSpread < currentRadius)
                    {
                        currentSpread = currentSpread + spreadMove;
                    }
                    else
                    {
                        powerDirection = 1;
                    }
                    if(sizeStep > 0x00)
                        sizeStep--;
                }

                if(isHuman())
                {
                    aimAngle = MathUtil.multiply(bounceSq, MathUtil.multiply(0x1000, r));
                }
                else
                {
                    aimAngle = currentSpread << 6;
                }

                // keypad control of the aim circle
                if(!isHuman())
                {
                    if(Screen.isJustPressed(16))
                    {
                        if(aimState == 0)
                        { // Click 1 - launch aim sequence (aim grows)
                            resetSpread(false);
                            aimState = 1;
                            DartsGameScreen.showExtraMessage = true;
                        }
                        else if(aimState == 1)
                        { // Click 2 - throw dart, and reset
                            aimState = 0;
                            resetSpread(true);

                            setPhase(2); // PLACE_DART
                            DartsGameScreen.showExtraMessage = false;
                        }
                    }
                    else if(Screen.isJustPressed(65536))
                    {
                        // set back to normal state
                        aimState = 0;
                        DartsGameScreen.showExtraMessage = false;
                    }
                    break;
                }

                if(FrontEnd.gameMode == 9 && idleTicks > 60 && isTargetReached())
                {
                    finishThrow();
                }

                int x = targetX - aimX;
                int y = targetY - aimY;
                int d = MathUtil.sqrtFixed(MathUtil.multiply(x, x) + MathUtil.multiply(y, y));

                int worst = MathUtil.parseFixed("0.008");
                int best = MathUtil.parseFixed("0.015");

                int result = worst - best;
                int fld = MathUtil.multiply(difficultyRadius, result) + best;
                int worstaccuracy = MathUtil.multiply(difficultyRadius + 6553, result) + best;
                if((d < 0x0200 && aimAngle < fld && phaseTime > 65536) || phaseTime > phaseDuration)
                {
                    aimAngle = computeAimValue(fld, worstaccuracy);
                    setPhase(2); // PLACE_DART
                }
                return;

            case 2: // LAND_DART
                setPhase(3); // SMOOTH_DART
                return;

            case 3: // SMOOTH_DART
                smoothAim();

                if(DartsGameScreen.dartSprite != null)
                    hintFrame = clampedIndex(DartsGameScreen.dartSprite.frameCount);

                if(phaseTime > phaseDuration)
                {
                    DartsGameScreen.clearSubtitle();
                    setPhase(4); // GAME UPDATE
                    return;
                }
                break;

            case 4: // GAME UPDATE
                updateGame();
                break;

            default:
                break;
        }
    }

    /**
     * Resets the aim circle either fully or just the current spread.
     */
    public final void resetSpread(boolean resetAll)
    {
        if(resetAll)
        { // reset all
            currentMinSpread = minSpread;
            currentRadius = baseRadius;
            growCounter = 0;
        }

        // set current spread only
        currentSpread = currentRadius;
        powerDirection = 1;
    }

    /**
     * Ends the turn when at least one dart has been thrown and switches to the
     * game update phase.
     */
    public final void finishThrow()
    {
        if(dartsThrown > 0)
        {
            dartsThrown = dartsPerTurn - 1;
            phaseDuration = 65536;
            throwInProgress = true;
            setPhase(4); // GAME UPDATE
        }
    }

    /**
     * Runs when leaving the current phase. After phase 0 the target point is
     * resolved; after phase 3 the dart animation is finished and, for each
     * earlier dart close to the newest one, the direction towards it is stored.
     */
    public final void computeDartRings()
    {
        switch(phase)
        {
            case 0: // WARMUP
                if(isHuman())
                {
                    layoutBoard();
                    resolveTargetPoint();
                }
                break;

            case 3: // SMOOTH_DART
                phaseTime = lastPhaseTime = phaseDuration;
                smoothAim();
                if(DartsGameScreen.dartSprite != null)
                {
                    hintFrame = DartsGameScreen.dartSprite.frameCount - 1;
                }

                for(int i = 0; i < dartsThrown; i++)
                {
                    Vec2.subtract(tmpVec, dartPositions[i], dartPositions[dartsThrown]);
                    int dsq = Vec2.length(tmpVec);

                    if(dsq >= 128)
                        continue; // out of range - don't bother computing

                    int amount = Vec2.dot(tmpVec, unitY);
                    dartRings[i] = 1;
                    int dot = Vec2.dot(tmpVec, unitX);
                    if(dot > amount)
                    {
                        dartRings[i] = 2;
                        amount = dot;
                    }
                    dot = Vec2.dot(tmpVec, unitNegY);
                    if(dot > amount)
                    {
                        dartRings[i] = 3;
                        amount = dot;
                    }
                    dot = Vec2.dot(tmpVec, unitNegX);
                    if(dot > amount)
                    {
                        dartRings[i] = 4;
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Leaves the current phase and enters a new one.
     *
     * @param i target phase identifier defined in this class
     */
    public final void setPhase(int i)
    {
        computeDartRings();
        phase = i;
        lastPhaseTime = 0;
        phaseTime = 0;
        onEnterPhase();
    }

    /**
     * Wrapper around {@link DartsGameScreen#randomInRange(int, int)}.
     *
     * @param from lower bound
     * @param to   upper bound
     * @return a random value within the requested range
     */
    public final int computeAimValue(int from, int to)
    {
        return DartsGameScreen.randomRange(from, to);
    }

    /**
     * Constructs a player controller, resolves the arrow sprite, centers the aim,
     * computes the board scale and loads the image drawn for darts in the board.
     */
    public DartboardPlayer()
    {
        clipRect = MainCanvas.screenRect;
        arrowSprite = DartsGameScreen.gameSprites.getGroup("arrow");
        aimX = 0;
        aimY = 0;
        aimScale = MathUtil.divide(DartsGameScreen.dartboardSprite.getFrameWidth(0) << 16, boardDiameter); // in fixedpoint
        DartsGameScreen.setScrollTarget(65536);

        // load boardImage
        try
        {
            boardImage = Image.createImage("/dartinboard.png");
        }
        catch(IOException ex)
        {
        }
    }

    /**
     * Places the next dart at a random offset (random angle, distance between
     * half and the full aimAngle) from the current aim and stores its position.
     */
    public final void placeDart()
    {
        int angle = computeAimValue(0, 16777216);
        int distanceFromCenter = computeAimValue(aimAngle >> 1, aimAngle);

        int dirX = MathUtil.cos(angle);
        int dirY = MathUtil.cos(angle + 4194304);
        int offsetX = MathUtil.multiply(distanceFromCenter, dirX);
        int offsetY = MathUtil.multiply(distanceFromCenter, dirY);

        dartPos[0] = -aimX + offsetX;
        dartPos[1] = -aimY + offsetY;

        // Save initial dart position for interpolation
        startPos[0] = dartPos[0];
        startPos[1] = dartPos[1];

        dartPositions[dartsThrown][0] = dartPos[0];
        dartPositions[dartsThrown][1] = dartPos[1];

        dartRings[dartsThrown] = 0;
    }

    /**
     * Hook invoked when the game update phase is entered.
     */
    public void onBeforeThrow()
    {
    }

    /**
     * Subclass specific handling executed every tick of the game update phase.
     */
    public abstract void updateGame();

    /**
     * Interpolates the displayed dart position from its start to its landing
     * position according to the phase progress.
     */
    public final void smoothAim()
    {
        smoothPos[0] = startPos[0] + MathUtil.multiply(getProgress(), dartPos[0] - startPos[0]);
        smoothPos[1] = startPos[1] + MathUtil.multiply(getProgress(), dartPos[1] - startPos[1]);
    }

    /**
     * Prepares a new game: stores the mode and player, scales the difficulty
     * radius by leg progress and skill, and enters phase 0.
     *
     * @param playerMode dart mode selection
     * @param player     player index
     */
    public void setupGame(int playerMode, int player)
    {
        playerActive = (playerMode == 1);
        if(playerMode == 1)
        {
            playerMode = 2;
        }

        skillLevel = playerMode;
        playerIndex = player;

        dartsThrown = 0;
        dartsLeft = 0;
        aimState = 0;
        pendingThrow = 0;

        aimX = 0;
        aimY = 0;

        int r = 65536 - MathUtil.multiply(MathUtil.divide((DartsGameScreen.roundTurns + 1) << 16, DartsGameScreen.legsPerRound[FrontEnd.menuChoice] << 16), MathUtil.parseFixed("0.8"));

        int min = DartsGameScreen.skillLow[FrontEnd.menuChoice];
        int max = DartsGameScreen.skillHigh[FrontEnd.menuChoice];

        difficultyRadius = MathUtil.multiply(max - min, r);
        difficultyRadius = max - difficultyRadius + MathUtil.multiply(difficultyRadius, MathUtil.divide(DartsGameScreen.skills[DartsGameScreen.playerIndices[1]] << 16, 6553600));

        setPhase(0);
    }

    /**
     * Determines whether a point lies in the inner single area, between the
     * outer bull and the triple ring.
     *
     * @param v point in fixed-point units relative to the board center
     * @return {@code true} when the point falls between the outer bull and
     *         treble inner radii
     */
    public final boolean isSingleArea(int[] v)
    {
        int r = Vec2.lengthSquared(v);

        if(r > outerBullRadiusSq && r <= tripleInnerSq)
            return true;

        return false;
    }

    /**
     * Converts a contact point into the dart score and stores the dart type.
     *
     * @param v point in fixed-point vector coordinates relative to the board center
     * @return numeric score awarded for the detected section
     */
    public final int scoreDart(int[] v)
    {
        int dist = Vec2.lengthSquared(v);

        // determine in bull area
        if(dist < bullRadiusSq)
        {
            dartTypes[dartsThrown] = 0;
            return 50;
        }
        else if(dist < outerBullRadiusSq)
        {
            dartTypes[dartsThrown] = 1;
            return 25;
        }
        else if(dist > doubleOuterSq)
        {
            if(dist <= boardRadiusSq)
            { // inside board but beyond double
                dartTypes[dartsThrown] = 6;
            }
            else
            { // miss
                dartTypes[dartsThrown] = 7;
            }
            return 0;
        }

        int r = 1; // ring multiplier
        if(dist > tripleInnerSq && dist < tripleOuterSq)
        {
            r = 3;
            dartTypes[dartsThrown] = 3;
        }
        else if(dist > doubleInnerSq && dist < doubleOuterSq)
        {
            r = 2;
            dartTypes[dartsThrown] = 5;
        }
        else
        {
            dartTypes[dartsThrown] = 4;
        }
        int y = MathUtil.asin(MathUtil.divide(v[1], MathUtil.sqrtFixed(MathUtil.multiply(v[0], v[0]) + MathUtil.multiply(v[1], v[1])))) + 4194304;
        if(v[0] < 0)
            y = 8388608 + (8388608 - y);

        // determine sector, shifted by half a sector
        y += MathUtil.divide(8388608, 1310720);

        while(y < 0)
            y += 16777217;

        while(y > 16777216)
            y -= 16777217;

        int sector = MathUtil.divide(MathUtil.multiply(y, 1310720), 16777216);

        return (sectorOrder[toInt(sector)]) * r;
    }

    /**
     * Computes the sector value and ring multiplier of a contact point into
     * {@code scoreValue} and {@code scoreMultiplier} and stores the dart type.
     */
    public final void scoreDartFields(int[] v)
    {
        scoreValue = 0;
        scoreMultiplier = 0;

        int dist = Vec2.lengthSquared(v);

        // determine bull
        if(dist < bullRadiusSq)
        {
            dartTypes[dartsThrown] = 0;
            scoreValue = 50;
            return;
        }
        else if(dist < outerBullRadiusSq)
        {
            dartTypes[dartsThrown] = 1;
            scoreValue = 25;
            return;
        }
        else if(dist > doubleOuterSq)
        {
            if(dist <= boardRadiusSq)
            { // inside board but beyond double
                dartTypes[dartsThrown] = 6;
            }
            else
            { // miss
                dartTypes[dartsThrown] = 7;
            }
            return;
        }

        if(dist >= tripleInnerSq && dist <= tripleOuterSq)
        {
            scoreMultiplier = 3;
            dartTypes[dartsThrown] = 3;
        }
        else if(dist >= doubleInnerSq && dist <= doubleOuterSq)
        {
            scoreMultiplier = 2;
            dartTypes[dartsThrown] = 5;
        }
        else
        {
            scoreMultiplier = 1;
            dartTypes[dartsThrown] = 4;
        }

        int y = MathUtil.asin(MathUtil.divide(v[1], MathUtil.sqrtFixed(MathUtil.multiply(v[0], v[0]) + MathUtil.multiply(v[1], v[1])))) + 4194304;
        if(v[0] < 0)
            y = 8388608 + (8388608 - y);

        // determine sector, shifted by half a sector
        y += MathUtil.divide(8388608, 1310720);
        while (y < 0)
            y += 16777217;

        while (y > 16777216)
            y -= 16777217;

        int sector = MathUtil.divide(MathUtil.multiply(y, 1310720), 16777216);

        scoreValue = sectorOrder[toInt(sector)];
    }

    /**
     * Implemented by concrete players; called when phase 0 ends.
     */
    public abstract void layoutBoard();

    // Game Specific Virtual Methods
    public abstract int getTurnCount();

    public abstract void setTurnState(int player);

    /**
     * Resolves targetX and targetY on the dartboard from lastScore (a sector
     * number, 25 or 50) and ringIndex.
     */
    public final void resolveTargetPoint()
    {
        int angle, dist;

        if(lastScore == 50)
        {
            angle = 0;
            dist = 0;
        }
        else if(lastScore == 25)
        {
            angle = 0;
            dist = MathUtil.multiply(bullRadius + outerBullRadius, 32768);
        }
        else
        {
            // offset within the sector depends on the number of darts thrown
            int sectorOffset = MathUtil.multiply(dartsThrown << 16, 21845) - 21845;
            for(angle = MathUtil.divide(MathUtil.multiply(sectorAngles[lastScore - 1] + 1310720 + sectorOffset, 16777216), 1310720); angle < 0; angle += 16777217) {}
            for(; angle > 16777216; angle -= 16777217) {}
            dist = ringCenters[ringIndex - 1];
        }

        this.targetX = MathUtil.cos(16777216 - angle);
        this.targetY = MathUtil.cos(angle + 4194304);
        this.targetX = MathUtil.multiply(dist, this.targetX);
        this.targetY = MathUtil.multiply(dist, this.targetY);
    }

    /**
     * @return {@code true} when {@code playerActive} is set and {@code playerIndex} is 1;
     *         the aim then moves automatically towards the target
     */
    public static final boolean isHuman()
    {
        return(playerActive && playerIndex == 1);
    }

    /**
     * @return {@code true} when {@code playerActive} is not set
     */
    public final boolean isAiTurn()
    {
        return(!playerActive);
    }

    /**
     * Renders the aim crosshair or the animated aim circles, and grows the
     * circles over time while the aim is active.
     *
     * @param cx screen-space center x of the board
     * @param cy screen-space center y of the board
     */
    public final void paintAim(Graphics g, int cx, int cy)
    {
        int x, y;
        if(!isHuman() && currentRadius < maxRadius)
        {
            if(growCounter > growDelay)
            {
                if(growCounter % 10 == 0 && aimState == 1 && !GameApp.progress.paused)
                { // Only grow if aim is launched
                    if(currentMinSpread < maxSpread)
                        currentMinSpread++;

                    if(currentRadius < maxRadius)
                        currentRadius++;
                }
            }
            growCounter++;
        }

        if(isHuman())
        {
            resetSpread(true);
        }
        else
        {
            g.setClip(MainCanvas.screenRect.x, MainCanvas.screenRect.y, MainCanvas.screenRect.width, MainCanvas.screenRect.height);
            Sprite.clipEnabled = true;

            x = cx;
            y = cy;

            if(phase > 0 && phase <= 1)
            {

                if(aimState == 0)
                { // crosshair
                    g.setColor(0x000000);
                    // vertical lines
                    g.fillRect(x - 1, y - ((hintSize >> 1) + 1), 3, hintSize + 2);
                    // horizontal lines
                    g.fillRect(x - ((hintSize >> 1) + 1), y - 1, hintSize + 2, 3);

                    g.setColor(0xFFFFFF);
                    // vertical lines
                    g.fillRect(x, y - (hintSize >> 1), 1, hintSize);
                    // horizontal lines
                    g.fillRect(x - (hintSize >> 1), y, hintSize, 1);

                }
                else if(aimState == 1)
                {
                    int ringOffset = currentSpread;
                    if(ringOffset < currentMinSpread)
                    {
                        ringOffset = currentMinSpread;
                    }
                    if(ringOffset > currentRadius)
                    {
                        ringOffset = currentRadius;
                    }

                    // inner circle outline
                    g.setColor(0x668866);
                    g.drawArc(x - (currentMinSpread >> 1) - 1, y - (currentMinSpread >> 1),
                              currentMinSpread,
                              currentMinSpread,
                              0, 360);

                    g.drawArc(x - (currentMinSpread >> 1) + 1, y - (currentMinSpread >> 1),
                              currentMinSpread,
                              currentMinSpread,
                              0, 360);

                    g.drawArc(x - (currentMinSpread >> 1), y - (currentMinSpread >> 1) - 1,
                              currentMinSpread,
                              currentMinSpread,
                              0, 360);

                    g.drawArc(x - (currentMinSpread >> 1), y - (currentMinSpread >> 1) + 1,
                              currentMinSpread,
                              currentMinSpread,
                              0, 360);

                    g.setColor(0x66FF66);
                    g.drawArc(x - (currentMinSpread >> 1), y - (currentMinSpread >> 1),
                              currentMinSpread,
                              currentMinSpread,
                              0, 360);

                    // outer circle outline
                    g.setColor(0x886688);
                    g.drawArc(x - (currentRadius >> 1) - 1, y - (currentRadius >> 1),
                              currentRadius,
                              currentRadius,
                              0, 360);

                    g.drawArc(x - (currentRadius >> 1) + 1, y - (currentRadius >> 1),
                              currentRadius,
                              currentRadius,
                              0, 360);

                    g.drawArc(x - (currentRadius >> 1), y - (currentRadius >> 1) - 1,
                              currentRadius,
                              currentRadius,
                              0, 360);

                    g.drawArc(x - (currentRadius >> 1), y - (currentRadius >> 1) + 1,
                              currentRadius,
                              currentRadius,
                              0, 360);

                    g.setColor(0xFF66FF);
                    g.drawArc(x - (currentRadius >> 1), y - (currentRadius >> 1),
                              currentRadius,
                              currentRadius,
                              0, 360);

                    // moving circle outline
                    g.setColor(0x668888);
                    g.drawArc(x - (ringOffset >> 1) - 1, y - (ringOffset >> 1),
                              ringOffset,
                              ringOffset,
                              0, 360);

                    g.drawArc(x - (ringOffset >> 1) + 1, y - (ringOffset >> 1),
                              ringOffset,
                              ringOffset,
                              0, 360);

                    g.drawArc(x - (ringOffset >> 1), y - (ringOffset >> 1) - 1,
                              ringOffset,
                              ringOffset,
                              0, 360);

                    g.drawArc(x - (ringOffset >> 1), y - (ringOffset >> 1) + 1,
                              ringOffset,
                              ringOffset,
                              0, 360);

                    g.setColor(0x66FFFF);
                    g.drawArc(x - (ringOffset >> 1), y - (ringOffset >> 1),
                              ringOffset,
                              ringOffset,
                              0, 360);
                }
            }
        }
    }

    /**
     * Allows derived players to paint additional overlays on the board.
     *
     * @param g  graphics context to draw into
     * @param cx board center X coordinate
     * @param cy board center Y coordinate
     */
    public void paintOverlay(Graphics g, int cx, int cy)
    {
    }

    /**
     * Outlines a board field: the bull, the outer bull, or the part of a
     * sector in the triple, double or single ring.
     *
     * @param g              graphics context
     * @param x              screen X of the center of the board
     * @param y              screen Y of the center of the board
     * @param colorRGB       outline color
     * @param sectorValue    sector number, 25 or 50
     * @param ringMultiplier 3 for triple, 2 for double, otherwise single
     */
    public final void paintDart(Graphics g, int x, int y, int colorRGB, int sectorValue, int ringMultiplier)
    {
        g.setClip(MainCanvas.screenRect.x, MainCanvas.screenRect.y, MainCanvas.screenRect.width, MainCanvas.screenRect.height);
        Sprite.clipEnabled = true;

        x += toInt(MathUtil.multiply(aimX, aimScale));
        y += toInt(MathUtil.multiply(aimY, aimScale));
        g.setColor(colorRGB);

        if(sectorValue == 25)
        {
            g.drawArc(x - toInt(MathUtil.multiply(outerBullRadius, aimScale)), y - toInt(MathUtil.multiply(outerBullRadius, aimScale)),
                      toInt(MathUtil.multiply(MathUtil.multiply(outerBullRadius, 131072), aimScale)), toInt(MathUtil.multiply(MathUtil.multiply(outerBullRadius, 131072), aimScale)), 0, 360);
            return;
        }
        else if(sectorValue == 50)
        {
            g.drawArc(x - toInt(MathUtil.multiply(bullRadius, aimScale)), y - toInt(MathUtil.multiply(bullRadius, aimScale)),
                      toInt(MathUtil.multiply(MathUtil.multiply(bullRadius, 131072), aimScale)), toInt(MathUtil.multiply(MathUtil.multiply(bullRadius, 131072), aimScale)), 0, 360);
            return;
        }

        // arc start and length in degrees
        int fullCircle = MathUtil.parseFixed("360.0");
        int startAngle;
        for(startAngle = toInt(MathUtil.divide(MathUtil.multiply(1310720 - sectorAngles[sectorValue - 1], fullCircle), 1310720)) + 81; startAngle < 0; startAngle += 360) {}
        for(; startAngle > 359; startAngle -= 360) {}

        int arcAngle = toInt(MathUtil.divide(MathUtil.multiply(65536, fullCircle), 1310720));

        // sector edges
        int firstEdge;
        for(firstEdge = MathUtil.divide(MathUtil.multiply(sectorAngles[sectorValue - 1] - 32768 + 1310720, 16777216), 1310720); firstEdge < 0; firstEdge += 16777217) {}
        for(; firstEdge > 16777216; firstEdge -= 16777217) {}

        int secondEdge;
        for(secondEdge = MathUtil.divide(MathUtil.multiply(sectorAngles[sectorValue - 1] + 32768, 16777216), 1310720); secondEdge < 0; secondEdge += 16777217) {}
        for(; secondEdge > 16777216; secondEdge -= 16777217) {}

        int innerRadius, outerRadius;
        if(ringMultiplier == 3)
        { // triple
            innerRadius = tripleInnerRadius;
            outerRadius = tripleOuterRadius;
        }
        else if(ringMultiplier == 2)
        { // double
            innerRadius = doubleInnerRadius;
            outerRadius = doubleOuterRadius;
        }
        else
        { // single
            innerRadius = outerBullRadius;
            outerRadius = doubleOuterRadius;
        }

        g.drawArc(x - toInt(MathUtil.multiply(innerRadius, aimScale)), y - toInt(MathUtil.multiply(innerRadius, aimScale)),
                  toInt(MathUtil.multiply(MathUtil.multiply(innerRadius, 131072), aimScale)),
                  toInt(MathUtil.multiply(MathUtil.multiply(innerRadius, 131072), aimScale)), startAngle, arcAngle);
        g.drawArc(x - toInt(MathUtil.multiply(outerRadius, aimScale)), y - toInt(MathUtil.multiply(outerRadius, aimScale)),
                  toInt(MathUtil.multiply(MathUtil.multiply(outerRadius, 131072), aimScale)),
                  toInt(MathUtil.multiply(MathUtil.multiply(outerRadius, 131072), aimScale)), startAngle, arcAngle);

        int rx = MathUtil.cos(firstEdge);
        int ry = -MathUtil.cos(firstEdge + 4194304);
        g.drawLine(x + toInt(MathUtil.multiply(MathUtil.multiply(innerRadius, rx), aimScale)), y + toInt(MathUtil.multiply(MathUtil.multiply(innerRadius, ry), aimScale)), x + toInt(MathUtil.multiply(MathUtil.multiply(outerRadius, rx), aimScale)), y + toInt(MathUtil.multiply(MathUtil.multiply(outerRadius, ry), aimScale)));

        int secondrx = MathUtil.cos(secondEdge);
        int secondry = -MathUtil.cos(secondEdge + 4194304);
        g.drawLine(x + toInt(MathUtil.multiply(MathUtil.multiply(innerRadius, secondrx), aimScale)), y + toInt(MathUtil.multiply(MathUtil.multiply(innerRadius, secondry), aimScale)), x + toInt(MathUtil.multiply(MathUtil.multiply(outerRadius, secondrx), aimScale)), y + toInt(MathUtil.multiply(MathUtil.multiply(outerRadius, secondry), aimScale)));
    }

    /**
     * Renders a text label at a sector's direction and distance from the
     * board center.
     *
     * @param g               graphics context
     * @param x               screen x coordinate of the board center
     * @param y               screen y coordinate of the board center
     * @param sectorValue     sector number; 25 and 50 draw nothing
     * @param txt             text to draw
     * @param offset          distance from the board center
     * @param isToppingBorder whether to highlight the text with a border
     * @param borderColor     color used for the border stroke
     */
    public final void paintLabel(Graphics g, int x, int y, int sectorValue, String txt, int offset, boolean isToppingBorder, int borderColor)
    {
        g.setClip(MainCanvas.screenRect.x, MainCanvas.screenRect.y, MainCanvas.screenRect.width, MainCanvas.screenRect.height);
        Sprite.clipEnabled = true;

        x += toInt(MathUtil.multiply(aimX, aimScale));
        y += toInt(MathUtil.multiply(aimY, aimScale));
        if(sectorValue == 25)
        {
            return;
        }
        else if(sectorValue == 50)
        {
            return;
        }

        int d;
        for(d = MathUtil.divide(MathUtil.multiply(sectorAngles[sectorValue - 1] + 1310720, 16777216), 1310720); d < 0; d += 16777217) {}
        for(; d > 16777216; d -= 16777217) {}
        int rx = MathUtil.cos(d);
        int ry = -MathUtil.cos(d + 4194304);

        x += toInt(MathUtil.multiply(MathUtil.multiply(offset, rx), aimScale));
        y += toInt(MathUtil.multiply(MathUtil.multiply(offset, ry), aimScale));

        DartsGameScreen.drawBoxedText(g, ScreenManager.font, txt, x, y - ScreenManager.font.getHeight() / 2, isToppingBorder, borderColor);
    }

    /**
     * Draws the dartboard background and board sprite, then the overlay,
     * the previous darts and the aim.
     *
     * @param g  graphics context
     * @param cx board center X on screen
     * @param cy board center Y on screen
     */
    public final void paintBoard(Graphics g, int cx, int cy)
    {
        int offsetX = toInt(MathUtil.multiply(aimX, aimScale));
        int offsetY = toInt(MathUtil.multiply(aimY, aimScale));
        int x1 = DartsGameScreen.dartboardSprite.getFrameWidth(0) + DartsGameScreen.boardRect.width;
        int y1 = DartsGameScreen.dartboardSprite.getFrameHeight(0) + DartsGameScreen.boardRect.height;
        if(FrontEnd.gameMode != 1)
        {
            DartsGameScreen.drawTiledSprite(g, DartsGameScreen.boardBacking, 3, cx - DartsGameScreen.dartboardSprite.getFrameWidth(0) + offsetX, cy - DartsGameScreen.dartboardSprite.getFrameHeight(0) + offsetY, x1 << 1, y1 << 1, DartsGameScreen.tournamentColors[FrontEnd.menuChoice]);
        }
        else
        {
            DartsGameScreen.drawTiledSprite(g, DartsGameScreen.boardBacking, FrontEnd.menuChoice, cx - DartsGameScreen.dartboardSprite.getFrameWidth(0) + offsetX, cy - DartsGameScreen.dartboardSprite.getFrameHeight(0) + offsetY, x1 << 1, y1 << 1, DartsGameScreen.tournamentColors[FrontEnd.menuChoice]);
        }

        DartsGameScreen.dartboardSprite.drawFrame(g, 0, cx - DartsGameScreen.dartboardSprite.getFrameWidth(0) / 2 + offsetX, cy - DartsGameScreen.dartboardSprite.getFrameHeight(0) / 2 + offsetY);

        paintOverlay(g, cx, cy);

        paintPreviousDarts(g, cx, cy);

        paintAim(g, cx, cy);
    }

    /**
     * Renders the thrown darts and, during phase 3, the flying dart sprite.
     *
     * @param g  graphics context
     * @param cx board center X on screen
     * @param cy board center Y on screen
     */
    public void paintDarts(Graphics g, int cx, int cy)
    {
        cx += toInt(MathUtil.multiply(aimX, aimScale));
        cy += toInt(MathUtil.multiply(aimY, aimScale));

        // draw previous darts
        for(int i = 0; i < dartsThrown; i++)
        {
            int x = cx + toInt(MathUtil.multiply(dartPositions[i][0], aimScale));
            int y = cy + toInt(MathUtil.multiply(dartPositions[i][1], aimScale));

            g.setClip(0, DartsGameScreen.boardRect.y, 128, DartsGameScreen.boardRect.height);
            g.drawImage(boardImage, x, y - boardImage.getHeight() - 4, 0);
        }
        if(phase == 3 && DartsGameScreen.dartSprite != null)
        { // draw smoothed dart
            int moveX = cx + toInt(MathUtil.multiply(smoothPos[0], aimScale));
            int moveY = toInt(MathUtil.multiply(smoothPos[1], aimScale));
            DartsGameScreen.dartSprite.drawFrame(g, hintFrame, moveX - (DartsGameScreen.dartSprite.getFrameWidth(hintFrame) >> 1), moveY + cy - MainCanvas.toScreenY(20));
        }
    }

    public void paintPreviousDarts(Graphics g, int cx, int cy)
    {
        cx += toInt(MathUtil.multiply(aimX, aimScale));
        cy += toInt(MathUtil.multiply(aimY, aimScale));

        // draw previous darts
        int dartsToRender = dartsThrown;
        if(throwInProgress)
        {
            dartsToRender = dartsThrown - dartsLeft;
        }
        else if(roundsWon[playerIndex] == 0 && pendingThrow != 0)
        {
            dartsToRender = dartsThrown + 1;
        }

        for(int i = 0; i < dartsToRender; i++)
        {
            int x = cx + toInt(MathUtil.multiply(dartPositions[i][0], aimScale));
            int y = cy + toInt(MathUtil.multiply(dartPositions[i][1], aimScale));

            y += 2;
            g.setClip(0, DartsGameScreen.boardRect.y, 128, DartsGameScreen.boardRect.height);
            g.drawImage(boardImage, x, y - boardImage.getHeight() - 4, 0);
        }
    }

    /**
     * Paints the scene of the concrete player.
     * @param g graphics context
     */
    public abstract void paintScene(Graphics g);

    /**
     * Evaluates whether the aim has reached the target, so that in mode 9
     * the throw can be finished.
     *
     * @return {@code true} when the aim has reached the target
     */
    public abstract boolean isTargetReached();

    /**
     * Writes the gameplay state (target, player, scores, dart positions,
     * phase) to a stream.
     *
     * @param out stream used to write the state snapshot
     * @throws java.io.IOException when streaming fails
     */
    public void saveState(DataOutputStream out) throws IOException
    {
        out.writeInt(lastScore);
        out.writeInt(ringIndex);
        out.writeInt(playerIndex);
        out.writeInt(skillLevel);
        out.writeBoolean(playerActive);

        for(int i = 0; i < 4; i++)
        {
            out.writeInt(roundsWon[i]);
            out.writeInt(playerBestScores[i]);
            out.writeInt(playerHandicap[i]);
        }
        for(int i = 0; i < 3; i++)
        {
            out.writeInt(dartPositions[i][0]);
            out.writeInt(dartPositions[i][1]);
        }
        out.writeInt(dartsThrown);
        out.writeInt(dartsLeft);

        for(int i = 0; i < 3; i++)
        {
            out.writeInt(dartValues[i]);
            out.writeByte(dartTypes[i]);
        }

        // other gameplay settings
        out.writeInt(phase);
        out.writeInt(phaseDuration);
    }

    /**
     * Loads a previously saved state snapshot into all of the core gameplay
     * fields tracked by this class.
     *
     * @param in data stream containing the saved state
     * @throws java.io.IOException when reading fails
     */
    public void loadState(DataInputStream in) throws IOException
    {
        lastScore = in.readInt();
        ringIndex = in.readInt();
        playerIndex = in.readInt();
        skillLevel = in.readInt();
        playerActive = in.readBoolean();

        for(int i = 0; i < 4; i++)
        {
            roundsWon[i] = in.readInt();
            playerBestScores[i] = in.readInt();
            playerHandicap[i] = in.readInt();
        }
        for(int i = 0; i < 3; i++)
        {
            dartPositions[i][0] = in.readInt();
            dartPositions[i][1] = in.readInt();
        }
        dartsThrown = in.readInt();
        dartsLeft = in.readInt();

        for(int i = 0; i < 3; i++)
        {
            dartValues[i] = in.readInt();
            dartTypes[i] = in.readByte();
        }

        // other gameplay settings
        phase = in.readInt();
        phaseDuration = in.readInt();
    }

    /**
     * Converts a 16.16 fixed-point value to an integer, rounding toward zero.
     */
    private static int toInt(int value)
    {
        return value < 0 ? -(-value >> 16) : value >> 16;
    }
}
