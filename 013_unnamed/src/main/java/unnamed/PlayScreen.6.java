/*
 * Drives the computer-controlled opponent, whose position is slot 1 of the shared 16.16 position
 * arrays, with slot 0 holding the player. Each call to updateAi first applies rules that hold in
 * every state: a downward push above finishLineY, reactions to player attacks, and a speed that
 * depends on possession. It then runs one branch of a switch on aiState. The branches chase the
 * player, try to take possession, carry it toward the fixed point (finishLineX, finishLineY) to
 * shoot, patrol candidate points around the player, or jump when the player shoots. Movement goes
 * through stepToward and setDestination, which change ballStartX[1]/ballStartY[1], enemyDirection
 * and the enemy action together. Many branches only set aiState, so the actual move happens on a
 * later call.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends BaseScreen implements InputListener {
    /**
     * Shared by every instance because it is static.
     */
    public static Image image;
    public static int crashThreshold = PlayScreen.startEnergy - 5;
    public Panel firstPanel = new Panel(true);
    public Panel secondPanel = new Panel(true);
    public Panel thirdPanel = new Panel(true);
    public Element element;
    public SpriteSheet hudSprite;
    public SpriteSheet playerSprite;
    public SpriteSheet enemySprite;
    public SpriteSheet effectSprite;
    public static int modeFlag2 = -1;
    /**
     * Horizontal gap left of finishLineX that state 9 aims for.
     */
    public int approachOffset = Scale.scaleX(30);
    public int jumpOffset = 0;
    /**
     * Pixel height derived from the scaled 300 minus Scale.y and headerHeight.
     */
    public int areaHeight = Scale.scaleX(300) - Scale.y - headerHeight;
    /**
     * Lower bound of the random tolerance drawn by pickTolerance.
     */
    public int minTolerance = Scale.scaleX(5);
    /**
     * Upper bound of that random tolerance (scaled 64).
     */
    public int maxTolerance = Scale.scaleX(64);
    /**
     * Whole-pixel target point the opponent carries possession to; states 2 and 9 shift it into
     * 16.16 before comparing.
     */
    public static final int finishLineX = Scale.scaleX(150);
    public static final int finishLineY = Scale.scaleY(150);
    /**
     * Left edge of the band moveToRandomSpot picks from; state 15 also uses it to decide which way
     * to retreat from an off-track point.
     */
    public static final int aimX1 = Scale.scaleX(70);
    /**
     * Right edge of the same band.
     */
    public static final int aimX2 = Scale.scaleX(236);
    /**
     * Top of the random-spot band, equal to finishLineY; bottomY2 is its bottom.
     */
    public static final int bottomY = PlayScreen.finishLineY;
    public static final int bottomY2 = Scale.scaleY(300);
    public static final int barWidth = Scale.scaleX(54);
    // 16.16 fixed-point positions; index 1 is moved by the computer opponent
    public int[] ballStartX = new int[2];
    /**
     * Slot 0 holds the player and slot 1 the opponent, in 16.16 like ballStartX.
     */
    public int[] ballStartY = new int[2];
    /**
     * 16.16 values; state 13 takes 25.0 (1638400) from slot 1 and clamps it at zero.
     */
    public int[] boostTimers = new int[2];
    /**
     * State 13 increments slot 1 each time it launches another shot.
     */
    public int[] aimVector = new int[2];
    public int angle2 = PlayScreen.startEnergy < 0 ? -(-PlayScreen.startEnergy << 16) : PlayScreen.startEnergy << 16;
    public int possession = 0;
    /**
     * 16.16 goal that state 0 walks toward while phase is not 0.
     */
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Zero is the open-play phase in which the chase and shooting states run; 3 and 5 reset the
     * opponent, and 4 makes it retreat.
     */
    public int phase = 0;
    /**
     * Facing of the player, using the same 0..3 codes as enemyDirection; states 6, 7 and 15 read
     * it.
     */
    public int playerDirection = 1;
    /**
     * Not touched by the methods here.
     */
    public int subState = 0;
    /**
     * 16.16 step rate that stepToward multiplies by frameTime; updateAi reloads it from moveSpeeds
     * on every call.
     */
    public int basicSpeed = Fixed.parse("80");
    public int enemyShotSpeed = Fixed.parse("80");
    public int minimumShotSpeed = Fixed.parse("80");
    public int playerShotSpeed = Fixed.parse("112");
    /**
     * 16.16 values parsed from decimal strings by Fixed.parse.
     */
    public int turnSpeed = Fixed.parse("35");
    /**
     * Vertical rate of the opponent's jump in state 12.
     */
    public int offenseSpeed = Fixed.parse("45");
    /**
     * Opponent facing: 0 toward smaller y, 1 toward larger y, 2 toward smaller x, 3 toward larger
     * x, as stepToward assigns them.
     */
    public int enemyDirection = 1;
    public boolean drawFlag = false;
    public int playerAction = 0;
    public int enemyAction = 0;
    /**
     * States 7 and 8 only advance on calls where this flag is true.
     */
    public boolean stepReady = false;
    /**
     * Parsed as 0.6 in 16.16.
     */
    public int slowFactor = Fixed.parse("0.6");
    /**
     * Selects the branch of the switch in updateAi; the values used are 0-4, 6-9, 12-15, 17 and
     * 18, and 14 stops the switch from running.
     */
    public int aiState = 0;
    public Animation enemyAnimation;
    /**
     * Per-level percentages, indexed by GameApp.progress[1], that state 6 rolls against before
     * trying a steal; both tables have 8 entries.
     */
    public static int[] attackChances = {40, 40, 80, 90, 60, 50, 60, 70};
    /**
     * Per-level base percentage for a successful steal in state 7; each difficulty step adds 10.
     */
    public static int[] dodgeChances = {20, 18, 20, 12, 13, 17, 15, 10};
    /**
     * These three tables are indexed by GameApp.progress[1] and must be assigned before they are
     * read; moveSpeeds holds decimal strings for Fixed.parse.
     */
    public static int[] shotChances;
    public static int[] hoopMissChance;
    public static String[] moveSpeeds;
    /**
     * Reads hoopMissChance as each instance is built, so that table must already be filled and
     * progress[1] must index into it. State 1 uses the value as a countdown.
     */
    public int aimSpeed = PlayScreen.hoopMissChance[GameApp.progress[1]];
    /**
     * Whole-pixel closeness, per axis, at which states 2 and 9 count the target as reached.
     */
    public int tolerance = 15;
    /**
     * Eight patrol points in whole pixels, filled by setShapePoints and visited in index order by
     * state 15.
     */
    public int[] candidateXs = new int[8];
    public int[] candidateYs = new int[8];
    /**
     * Whole-pixel goal for state 18, written by setDestination.
     */
    public int destX;
    public int destY;
    /**
     * Patrol index last arrived at, and the one being walked to; nextPoint is -1 when no patrol
     * point is chosen.
     */
    public int currentPoint;
    public int nextPoint;
    /**
     * State 15 counts ticks spent at a point in waitTicks and compares them with waitLimit, which
     * evade draws from 3..12.
     */
    public int waitTicks;
    public int waitLimit;
    /**
     * Ticks spent in state 12; past 30 the opponent gives up and goes back to chasing.
     */
    public int standTicks;
    /**
     * Shots still to launch in state 13 before the turn ends.
     */
    public int repeatCount;
    /**
     * When true, pickTolerance always draws the tight 5..10 range.
     */
    public boolean cautious;
    /**
     * Whole-pixel jump geometry set when a jump starts in state 12: the start height and a peak 12
     * scaled pixels above it.
     */
    public int jumpBaseY;
    public int jumpTopY;
    public int jumpReachY;
    /**
     * 0 when not jumping, 1 when rising, 2 when falling.
     */
    public int jumpPhase;
    /**
     * stepReady ticks counted in state 8 before the opponent recovers.
     */
    public int recoverTicks;
    /**
     * 4 while a jump is in progress, 0 otherwise.
     */
    public int jumpMode;
    /**
     * Lets state 7 replay its action once before it rolls for the steal.
     */
    public int retryCount;

    // runs one step of the opponent's state machine
    public final void updateAi() {
        // Any exception inside one step is printed and swallowed. Fields already changed by that
        // step stay changed, and the next call carries on from them.
        try {
            int unusedX = 0;
            int unusedY = 0;
            int unusedDx = 0;
            int unusedDy = 0;
            int unusedDist = 0;
            // Whole-pixel positions. A negative value is negated before the shift, so it truncates
            // toward zero instead of flooring: -1.5 becomes -1, not -2.
            int playerX = ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16;
            int playerY = ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16;
            int enemyX = ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16;
            int enemyY;
            // While the opponent is above finishLineY, it is pushed toward larger y by frameTime
            // times basicSpeed each call. The long multiply keeps the 16.16 product from
            // overflowing.
            if ((enemyY = ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16) < finishLineY) {
                ballStartY[1] += ((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                        : (int) ((long) Application.frameTime * basicSpeed >> 16);
            }
            // When the player attacks and the opponent is free to act, it either evades (outside
            // area 0) or switches to chasing. This runs before the state-14 stop, so it can pull
            // the opponent out of state 14.
            if (isAttackAction(this.playerAction) && !isBusyAction(enemyAction)) {
                if (!isInsideArea(0)) {
                    evade(playerX, playerY, enemyX, enemyY);
                } else {
                    aiState = 1;
                }
            }
            // In open play with no possession, the opponent is sent to chase while angle2's
            // integer part is at or above crashThreshold.
            if ((angle2 < 0 ? -(-angle2 >> 16) : angle2 >> 16) >= crashThreshold && phase == 0 && possession == 0) {
                aiState = 1;
            }
            // Speed comes from the level table, plus 20.0 (1310720 in 16.16) when the opponent
            // does not have possession. This makes it faster when chasing than when carrying.
            if (possession == 1) {
                basicSpeed = Fixed.parse(moveSpeeds[GameApp.progress[1]]);
            } else {
                basicSpeed = Fixed.parse(moveSpeeds[GameApp.progress[1]]) + 1310720;
            }
            // State 14 ends the step here, after the common rules above have run.
            if (aiState == 14) {
                return;
            }
            // Phases 3 and 5 reset any active state to 0. Phase 5 also puts the opponent in the
            // standing action for its facing, using 1→1, 0→3, 2→2, 3→0.
            if ((phase == 3 || phase == 5) && aiState != 0) {
                possession = -1;
                if (phase == 5) {
                    if (enemyDirection == 1) {
                        setEnemyAction(1);
                    }
                    if (enemyDirection == 0) {
                        setEnemyAction(3);
                    }
                    if (enemyDirection == 2) {
                        setEnemyAction(2);
                    }
                    if (enemyDirection == 3) {
                        setEnemyAction(0);
                    }
                }
                aiState = 0;
                return;
            }
            // During phase 4, or once the player is in a dead action, retreat replaces the whole
            // state machine. updateTimers is then skipped for that call.
            if (phase == 4 || isDeadAction(this.playerAction)) {
                retreat(false);
                return;
            }
            updateTimers();
            switch (aiState) {
                case 0:
                    {
                        // State 0 outside open play walks toward (targetX, targetY) along
                        // whichever axis is farther off. If no move action results, it sets the
                        // move action for the current facing (3→4, 1→5, 2→6, 0→7).
                        int goalX = targetX;
                        int goalY = targetY;
                        if (phase != 0) {
                            if (Math.abs(goalX - ballStartX[1]) > Math.abs(goalY - ballStartY[1])) {
                                if (goalX >= ballStartX[1]) {
                                    moveRight();
                                } else {
                                    moveLeft();
                                }
                            } else if (goalY >= ballStartY[1]) {
                                moveDown();
                            } else {
                                moveUp();
                            }
                            if (!isMoveAction(enemyAction)) {
                                if (enemyDirection == 1) {
                                    setEnemyAction(5);
                                }
                                if (enemyDirection == 0) {
                                    setEnemyAction(7);
                                }
                                if (enemyDirection == 2) {
                                    setEnemyAction(6);
                                }
                                if (enemyDirection == 3) {
                                    setEnemyAction(4);
                                    return;
                                }
                            }
                            return;
                        }
                        // In open play, state 0 wanders to a random spot when holding possession
                        // and otherwise starts chasing.
                        if (possession == 1) {
                            moveToRandomSpot();
                            return;
                        }
                        aiState = 1;
                        return;
                    }
                case 1:
                    // While moving, the opponent aims for the side of the player that the player
                    // faces, one frame width or height away. It then steps along the larger gap,
                    // or starts a steal once near.
                    if (isMoveAction(enemyAction)) {
                        if (isNearPlayer()) {
                            startSteal(false);
                            return;
                        }
                        int goalX = ballStartX[0];
                        int goalY = ballStartY[0];
                        if (isFacingLeft(this.playerAction)) {
                            goalX = ballStartX[0] - (playerSprite.frameWidth(0) < 0 ? -(-playerSprite.frameWidth(0) << 16) : playerSprite.frameWidth(0) << 16);
                        } else if (isFacingRight(this.playerAction)) {
                            goalX = ballStartX[0] + (playerSprite.frameWidth(0) < 0 ? -(-playerSprite.frameWidth(0) << 16) : playerSprite.frameWidth(0) << 16);
                        } else if (isFacingUp(this.playerAction)) {
                            goalY = ballStartY[0] - (playerSprite.frameHeight(0) < 0 ? -(-playerSprite.frameHeight(0) << 16) : playerSprite.frameHeight(0) << 16);
                        } else if (isFacingDown(this.playerAction)) {
                            goalY = ballStartY[0] + (playerSprite.frameHeight(0) < 0 ? -(-playerSprite.frameHeight(0) << 16) : playerSprite.frameHeight(0) << 16);
                        }
                        if (Math.abs(goalX - ballStartX[1]) > Math.abs(goalY - ballStartY[1])) {
                            if (goalX > ballStartX[1]) {
                                moveRight();
                                return;
                            }
                            moveLeft();
                            return;
                        }
                        if (goalY > ballStartY[1]) {
                            moveDown();
                            return;
                        }
                        moveUp();
                        return;
                    }
                    // When idle, aimSpeed counts down one per call. At zero the opponent either
                    // faces toward smaller y and goes to state 9 (player below it) or wanders. The
                    // countdown then restarts at hoopMissChance minus 5 per difficulty level.
                    if (isIdleAction(enemyAction)) {
                        if (aimSpeed == 0) {
                            if (ballStartY[0] > ballStartY[1]) {
                                enemyDirection = 0;
                                setEnemyAction(7);
                                aiState = 9;
                            } else {
                                moveToRandomSpot();
                            }
                            aimSpeed = hoopMissChance[GameApp.progress[1]] - 5 * GameApp.difficulty;
                            return;
                        }
                        aimSpeed--;
                    }
                    return;
                case 2:
                    {
                        // With possession and the player close but only aiming or idle, and both
                        // inside the area, the opponent shoots at once (state 3, action 29).
                        if (isNearPlayer() && (isAimAction(this.playerAction) || isIdleAction(this.playerAction)) && isInsideArea(0) && isInsideArea(1)) {
                            aiState = 3;
                            setEnemyAction(29);
                            return;
                        }
                        // Goal is the finish point in 16.16; distX and distY stay in 16.16 until
                        // the tolerance test below.
                        int goalX = finishLineX < 0 ? -(-finishLineX << 16) : finishLineX << 16;
                        int goalY = finishLineY < 0 ? -(-finishLineY << 16) : finishLineY << 16;
                        int distX = Math.abs(goalX - ballStartX[1]);
                        int distY = Math.abs(goalY - ballStartY[1]);
                        // Picks the carrying action for the current facing: 1→26, 0→28, 2→27,
                        // 3→25.
                        if (enemyDirection == 1) {
                            setEnemyAction(26);
                        }
                        if (enemyDirection == 0) {
                            setEnemyAction(28);
                        }
                        if (enemyDirection == 2) {
                            setEnemyAction(27);
                        }
                        if (enemyDirection == 3) {
                            setEnemyAction(25);
                        }
                        // A new tolerance is drawn on every call, so the shot test below uses a
                        // different closeness each frame.
                        pickTolerance();
                        int roll;
                        // Both gaps are truncated to whole pixels before comparing. For example,
                        // with tolerance 8, gaps of 8.9 and 3.0 pixels both pass, and the shot
                        // then needs a roll below the level's shotChances value.
                        if ((distX < 0 ? -(-distX >> 16) : distX >> 16) <= tolerance
                                && (distY < 0 ? -(-distY >> 16) : distY >> 16) <= tolerance
                                && (roll = Rng.range(0, 100)) < shotChances[GameApp.progress[1]]) {
                            aiState = 3;
                            setEnemyAction(29);
                            return;
                        }
                        // Otherwise the opponent steps along the axis with the larger gap toward
                        // the finish point.
                        if (distX > distY) {
                            if (goalX > ballStartX[1]) {
                                moveRight();
                                return;
                            }
                            moveLeft();
                            return;
                        }
                        if (goalY > ballStartY[1]) {
                            moveDown();
                            return;
                        }
                        moveUp();
                        return;
                    }
                case 3:
                    // Re-sets action 29 whenever the shooting action has ended, holding the
                    // opponent in the shot until some other code changes aiState.
                    if (!isShooting(enemyAction)) {
                        setEnemyAction(29);
                    }
                    return;
                case 4:
                    // Releases when the animation is three frames from its end; exact equality
                    // means a frame skipped past that point does not release.
                    if (enemyAnimation.frame == enemyAnimation.frameCount - 3) {
                        releaseBall();
                    }
                    return;
                case 6:
                    // In open play with possession, state 6 moves on to carrying (state 2) with a
                    // fresh tolerance.
                    if (phase == 0) {
                        if (possession == 1) {
                            pickTolerance();
                            aiState = 2;
                            return;
                        }
                        // Near the player, a steal starts only when shouldTurn accepts the two
                        // facings, the level's attack roll succeeds and the player is idle.
                        if (isNearPlayer()) {
                            int roll;
                            if (shouldTurn(playerDirection, enemyDirection) && ((roll = Rng.range(0, 100)) < attackChances[GameApp.progress[1]] && isIdleAction(this.playerAction))) {
                                startSteal(false);
                            }
                            return;
                        }
                        int roll;
                        // Away from the player, a roll below 40 sends the opponent back to
                        // chasing; otherwise it stays in state 6.
                        if ((roll = Rng.range(0, 100)) >= 0 && roll < 40) {
                            aiState = 1;
                        }
                        return;
                    }
                    if (phase != 3 && phase != 5 || aiState == 0) {
                        return;
                    }
                    aiState = 0;
                    return;
                case 7:
                    // Losing contact during a steal sends the opponent wandering instead.
                    if (!isNearPlayer()) {
                        moveToRandomSpot();
                        return;
                    }
                    if (stepReady) {
                        // The first ready tick replays the current action and counts it in
                        // retryCount; only the second ready tick rolls.
                        if (retryCount < 1) {
                            aiState = 7;
                            setEnemyAction(enemyAction);
                            retryCount++;
                            return;
                        }
                        retryCount = 0;
                        int roll = Rng.range(0, 100);
                        int unusedIndex = 0;
                        // Success chance is the level value plus 10 per difficulty. For example,
                        // level 3 at difficulty 1 succeeds on rolls below 22.
                        if (roll < dodgeChances[GameApp.progress[1]] + GameApp.difficulty * 10) {
                            possession = 1;
                            moveToRandomSpot();
                            int hitAction = this.playerAction;
                            // Chooses the player's hit action from the player's facing: 0→16,
                            // 1→13, 2→15, 3→14; any other facing keeps the current action.
                            switch (playerDirection) {
                                case 0:
                                    hitAction = 16;
                                    break;
                                case 1:
                                    hitAction = 13;
                                    break;
                                case 2:
                                    hitAction = 15;
                                    break;
                                case 3:
                                    hitAction = 14;
                                    break;
                                default:
                                    break;
                            }
                            // Vibrates for 500 ms when the vibration setting is 1.
                            if (GameApp.vibration == 1) {
                                Application.display.vibrate(500);
                            }
                            setPlayerAction(hitAction, 8);
                            return;
                        }
                    }
                    return;
                case 8:
                    if (stepReady) {
                        // Counts only ready ticks, so recovery waits for nine of them. The
                        // opponent then goes back to the standing action for its facing and
                        // resumes chasing.
                        if (recoverTicks > 8) {
                            if (enemyDirection == 1) {
                                setEnemyAction(1);
                            }
                            if (enemyDirection == 0) {
                                setEnemyAction(3);
                            }
                            if (enemyDirection == 2) {
                                setEnemyAction(2);
                            }
                            if (enemyDirection == 3) {
                                setEnemyAction(0);
                            }
                            aiState = 1;
                            recoverTicks = 0;
                            return;
                        }
                        recoverTicks++;
                    }
                    return;
                case 9:
                    {
                        // Goal is approachOffset pixels left of the finish point, in 16.16.
                        int goalX = finishLineX - approachOffset < 0 ? -(-(finishLineX - approachOffset) << 16) : finishLineX - approachOffset << 16;
                        int goalY = finishLineY < 0 ? -(-finishLineY << 16) : finishLineY << 16;
                        int distX = Math.abs(goalX - ballStartX[1]);
                        int distY = Math.abs(goalY - ballStartY[1]);
                        // Tolerance is redrawn each call from 5..15, and is forced to 5 while the
                        // opponent is below the player.
                        tolerance = Rng.range(5, 15);
                        if (ballStartY[1] > ballStartY[0]) {
                            tolerance = 5;
                        }
                        // On arrival, the opponent waits in state 12 if the player is below it;
                        // otherwise it steps toward a point 32 pixels below the player.
                        if ((distX < 0 ? -(-distX >> 16) : distX >> 16) <= tolerance
                                && (distY < 0 ? -(-distY >> 16) : distY >> 16) <= tolerance) {
                            if (aiState != 12) {
                                if (playerY > enemyY) {
                                    aiState = 12;
                                    setEnemyAction(12);
                                    return;
                                }
                                stepToward(playerX, playerY + 32);
                            }
                            return;
                        }
                        // Otherwise it steps along the axis with the larger gap.
                        if (distX > distY) {
                            int unusedStep = 0;
                            if (goalX > ballStartX[1]) {
                                moveRight();
                                return;
                            }
                            moveLeft();
                            return;
                        }
                        if (goalY > ballStartY[1]) {
                            moveDown();
                            return;
                        }
                        moveUp();
                        return;
                    }
                case 12:
                    {
                        // After more than 30 ticks in state 12, the opponent faces toward larger y
                        // and returns to chasing.
                        if (standTicks > 30) {
                            standTicks = 0;
                            enemyDirection = 1;
                            setEnemyAction(5);
                            aiState = 1;
                            return;
                        }
                        standTicks++;
                        // The result of this draw is discarded.
                        Rng.range(0, 100);
                        // When the player moves away, the opponent evades if outside area 0 and
                        // otherwise chases.
                        if (!isNearPlayer()) {
                            if (!isInsideArea(0)) {
                                evade(playerX, playerY, enemyX, enemyY);
                                return;
                            }
                            aiState = 1;
                            return;
                        }
                        // A jump starts only when the player shoots and no jump is running.
                        // Positions are recorded in whole pixels, with the peak 12 scaled pixels
                        // above the start.
                        if (isShootAction(this.playerAction) && jumpMode != 4 && jumpPhase == 0) {
                            jumpBaseY = ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16;
                            jumpTopY = jumpBaseY - Scale.scaleY(12);
                            jumpReachY = (ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16) - playerSprite.frameHeight(0) - jumpOffset;
                            jumpPhase = 1;
                            jumpMode = 4;
                        }
                        switch (jumpMode) {
                            case 4:
                                // jump up to the top, then fall back to the base
                                if (jumpPhase == 1) {
                                    setEnemyAction(34);
                                    if (ballStartY[1] > (jumpTopY < 0 ? -(-jumpTopY << 16) : jumpTopY << 16)) {
                                        ballStartY[1] -= ((Application.frameTime ^ offenseSpeed) & 0x8000000) != 0
                                                ? -(int) ((long) -Application.frameTime * offenseSpeed >> 16)
                                                : (int) ((long) Application.frameTime * offenseSpeed >> 16);
                                        return;
                                    }
                                    jumpPhase = 2;
                                    return;
                                }
                                // Falling stops at the recorded base. The opponent then takes
                                // action 12 in open play (otherwise action 1) and stays in state
                                // 12.
                                if (jumpPhase == 2) {
                                    if (ballStartY[1] < (jumpBaseY < 0 ? -(-jumpBaseY << 16) : jumpBaseY << 16)) {
                                        ballStartY[1] += ((Application.frameTime ^ offenseSpeed) & 0x8000000) != 0
                                                ? -(int) ((long) -Application.frameTime * offenseSpeed >> 16)
                                                : (int) ((long) Application.frameTime * offenseSpeed >> 16);
                                        return;
                                    }
                                    enemyAnimation.frame = 0;
                                    jumpMode = 0;
                                    setEnemyAction(phase == 0 ? 12 : 1);
                                    aiState = 12;
                                    jumpPhase = 0;
                                }
                                return;
                            default:
                                return;
                        }
                    }
                case 13:
                    // Holds the animation on its second-to-last frame while the shot sequence
                    // continues. Each later call launches another shot while repeatCount is
                    // positive.
                    if (enemyAnimation.frame >= enemyAnimation.frameCount - 2) {
                        enemyAnimation.frame = enemyAnimation.frameCount - 2;
                        if (repeatCount > 0) {
                            launchShot();
                            aimVector[1]++;
                            return;
                        }
                        // With no shots left, the turn ends, slot 1 of boostTimers loses 25.0
                        // (clamped at 0), and state 14 stops further state steps.
                        endTurn(0);
                        boostTimers[1] -= 1638400;
                        if (boostTimers[1] < 0) {
                            boostTimers[1] = 0;
                        }
                        aiState = 14;
                    }
                    return;
                case 15:
                    // At a patrol point, the opponent waits until waitTicks passes waitLimit. Once
                    // past it, each of the even points 0, 2, 4 and 6 pairs with one player facing
                    // (0, 3, 1, 2) to start a steal. waitTicks is reset only when a steal starts.
                    if (currentPoint == nextPoint) {
                        if (waitTicks > waitLimit) {
                            if (currentPoint == 0 && playerDirection == 0) {
                                waitTicks = 0;
                                enemyDirection = 1;
                                startSteal(false);
                                nextPoint = -1;
                                return;
                            }
                            if (currentPoint == 2 && playerDirection == 3) {
                                waitTicks = 0;
                                enemyDirection = 2;
                                startSteal(false);
                                nextPoint = -1;
                                return;
                            }
                            if (currentPoint == 4 && playerDirection == 1) {
                                waitTicks = 0;
                                enemyDirection = 0;
                                startSteal(false);
                                nextPoint = -1;
                                return;
                            }
                            if (currentPoint == 6 && playerDirection == 2) {
                                waitTicks = 0;
                                enemyDirection = 3;
                                startSteal(false);
                                nextPoint = -1;
                                return;
                            }
                        } else {
                            waitTicks++;
                        }
                        aiState = 15;
                        // Advances to the next point and wraps 7 back to 0; the clamp keeps the
                        // index inside the eight-slot arrays.
                        if (currentPoint < 7) {
                            nextPoint++;
                        } else {
                            nextPoint = 0;
                        }
                        if (nextPoint > 7) {
                            nextPoint = 7;
                        }
                        // A point outside the track is replaced by a short detour from the current
                        // position: 64 pixels inward when past aimX1 or aimX2, or 48 pixels down
                        // when at or above bottomY. The vertical detour overrides the horizontal
                        // one.
                        if (!isInsideTrack(candidateXs[nextPoint], candidateYs[nextPoint])) {
                            aiState = 18;
                            if (candidateXs[nextPoint] <= aimX1) {
                                setDestination(enemyX + 64, enemyY + 2);
                            } else if (candidateXs[nextPoint] >= aimX2) {
                                setDestination(enemyX - 64, enemyY + 2);
                            }
                            if (candidateYs[nextPoint] <= bottomY) {
                                setDestination(enemyX, enemyY + 48);
                            }
                            nextPoint = -1;
                            return;
                        }
                        chooseDirection(nextPoint);
                        // Patrolling is abandoned for state 6 as soon as the player is not idle.
                        if (!isIdleAction(this.playerAction)) {
                            aiState = 6;
                            nextPoint = -1;
                            return;
                        }
                    }
                    // Walks toward the chosen point and records it as reached once isNearPoint
                    // accepts it, so the arrival branch above runs on the next call.
                    if (!isNearPoint(1, candidateXs[nextPoint], candidateYs[nextPoint])) {
                        stepToward(candidateXs[nextPoint], candidateYs[nextPoint]);
                        return;
                    }
                    currentPoint = nextPoint;
                    return;
                case 17:
                    // State 17 walks to the point chosen by evade, then hands over to patrolling
                    // in state 15 unless the player is no longer idle.
                    if (!isNearPoint(1, candidateXs[nextPoint], candidateYs[nextPoint])) {
                        stepToward(candidateXs[nextPoint], candidateYs[nextPoint]);
                        return;
                    }
                    aiState = 15;
                    if (!isIdleAction(this.playerAction)) {
                        aiState = 6;
                        nextPoint = -1;
                        return;
                    }
                    currentPoint = nextPoint;
                    return;
                case 18:
                    // State 18 walks to destX/destY before choosing what to do next.
                    if (!isNearPoint(1, destX, destY)) {
                        stepToward(destX, destY);
                        return;
                    }
                    if (phase == 0) {
                        if (possession == 0) {
                            int roll;
                            // Rolls 1..33 wander again and 35..66 retreat. Any other value,
                            // including 0 and 34, chases (no possession) or carries the ball with
                            // a fresh tolerance (possession held).
                            if ((roll = Rng.range(0, 100)) > 0 && roll <= 33) {
                                moveToRandomSpot();
                                return;
                            }
                            if (roll > 34 && roll <= 66) {
                                retreat(false);
                                return;
                            }
                            aiState = 1;
                            return;
                        }
                        int roll;
                        if ((roll = Rng.range(0, 100)) > 0 && roll <= 33) {
                            moveToRandomSpot();
                            return;
                        }
                        if (roll > 34 && roll <= 66) {
                            retreat(false);
                            return;
                        }
                        pickTolerance();
                        aiState = 2;
                        return;
                    }
                    // Outside open play, state 18 always ends in state 0.
                    aiState = 0;
                    break;
                default:
                    return;
            }
            return;
        } catch (Exception e) {
            Exception caught = e;
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws a new tolerance: 5..10 when cautious. Otherwise a roll above 50 picks the wide
     * minTolerance..maxTolerance range and any other roll picks 5..10.
     */
    private void pickTolerance() {
        if (cautious) {
            tolerance = Rng.range(5, 10);
            return;
        }
        int roll;
        if ((roll = Rng.range(0, 100)) > 50) {
            tolerance = Rng.range(minTolerance, maxTolerance);
            return;
        }
        tolerance = Rng.range(5, 10);
    }

    private void moveToRandomSpot() {
        // Keeps half the animation height clear of both band edges so the whole sprite lands
        // between bottomY and bottomY2. It then goes to state 18 through setDestination.
        setDestination(Rng.range(aimX1, aimX2), Rng.range(bottomY + (enemyAnimation.height() >> 1), bottomY2 - (enemyAnimation.height() >> 1)));
    }

    /**
     * Parameters shadow the fields of the same name, hence the this. prefixes. Always switches to
     * state 18.
     */
    private void setDestination(int destX, int destY) {
        int enemyX = ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16;
        int enemyY = ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16;
        aiState = 18;
        this.destX = destX;
        this.destY = destY;
        // The horizontal facing is set first, but the vertical test always runs afterward and
        // overrides it. The final facing is therefore always 0 or 1; for example, a destination
        // straight to the left ends facing 0. Carrying uses actions 25-28, otherwise 4-7.
        if (possession == 1) {
            if (this.destX < enemyX) {
                enemyDirection = 2;
                setEnemyAction(27);
            } else if (this.destX > enemyX) {
                enemyDirection = 3;
                setEnemyAction(25);
            }
            if (this.destY > enemyY) {
                enemyDirection = 1;
                setEnemyAction(26);
                return;
            }
            enemyDirection = 0;
            setEnemyAction(28);
            return;
        }
        if (this.destX < enemyX) {
            enemyDirection = 2;
            setEnemyAction(6);
        } else if (this.destX > enemyX) {
            enemyDirection = 3;
            setEnemyAction(4);
        }
        if (this.destY > enemyY) {
            enemyDirection = 1;
            setEnemyAction(5);
            return;
        }
        enemyDirection = 0;
        setEnemyAction(7);
    }

    private void evade(int playerX, int playerY, int enemyX, int enemyY) {
        // Redraws the patrol wait and rebuilds the candidate points around the player on every
        // call.
        waitLimit = Rng.range(3, 12);
        setShapePoints(playerX, playerY);
        int unusedX = 0;
        int unusedY = 0;
        // A new point is picked only when none is pending, the opponent is near, and the player is
        // more than 12 pixels below finishLineY. Otherwise aiState is left as it was.
        if (nextPoint < 0 && isNearPlayer() && playerY > finishLineY + 12) {
            nextPoint = pickDirection(enemyX, enemyY, playerX, playerY);
            chooseDirection(nextPoint);
            aiState = 17;
        }
    }

    // moves the opponent one frame toward (x, y), first along x, then along y
    private void stepToward(int x, int y) {
        // A stunned opponent does not move or change facing.
        if (isStunned(enemyAction)) {
            return;
        }
        int unusedX = 0;
        int unusedY = 0;
        int unusedDx = 0;
        int unusedDy = 0;
        // Only one axis moves per call; y is handled only once x equals the target exactly.
        if (ballStartX[1] < (x < 0 ? -(-x << 16) : x << 16)) {
            enemyDirection = 3;
            if (!isMoveAction(enemyAction)) {
                setEnemyAction(4);
            }
            // A step that would reach or pass the target snaps to it exactly, which lets the axis
            // settle. For example, x at 100.0 with target 101 and a step of 1.5 gives 101.5, so x
            // becomes 101.0.
            if (ballStartX[1] + (((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                    : (int) ((long) Application.frameTime * basicSpeed >> 16)) < (x < 0 ? -(-x << 16) : x << 16)) {
                ballStartX[1] += ((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                        : (int) ((long) Application.frameTime * basicSpeed >> 16);
                return;
            }
            ballStartX[1] = x < 0 ? -(-x << 16) : x << 16;
            return;
        }
        // Same as the rising case, in the direction of smaller x.
        if (ballStartX[1] > (x < 0 ? -(-x << 16) : x << 16)) {
            enemyDirection = 2;
            if (!isMoveAction(enemyAction)) {
                setEnemyAction(6);
            }
            if (ballStartX[1] - (((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                    : (int) ((long) Application.frameTime * basicSpeed >> 16)) > (x < 0 ? -(-x << 16) : x << 16)) {
                ballStartX[1] -= ((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                        : (int) ((long) Application.frameTime * basicSpeed >> 16);
                return;
            }
            ballStartX[1] = x < 0 ? -(-x << 16) : x << 16;
            return;
        }
        // Vertical steps run only after the x axis matches, with the same snap-to-target rule.
        if (ballStartY[1] < (y < 0 ? -(-y << 16) : y << 16)) {
            enemyDirection = 1;
            if (!isMoveAction(enemyAction)) {
                setEnemyAction(5);
            }
            if (ballStartY[1] + (((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                    : (int) ((long) Application.frameTime * basicSpeed >> 16)) < (y < 0 ? -(-y << 16) : y << 16)) {
                ballStartY[1] += ((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                        : (int) ((long) Application.frameTime * basicSpeed >> 16);
                return;
            }
            ballStartY[1] = y < 0 ? -(-y << 16) : y << 16;
            return;
        }
        // Same as the previous case, in the direction of smaller y; an exact match leaves the
        // position unchanged.
        if (ballStartY[1] > (y < 0 ? -(-y << 16) : y << 16)) {
            enemyDirection = 0;
            if (!isMoveAction(enemyAction)) {
                setEnemyAction(7);
            }
            if (ballStartY[1] - (((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                    : (int) ((long) Application.frameTime * basicSpeed >> 16)) > (y < 0 ? -(-y << 16) : y << 16)) {
                ballStartY[1] -= ((Application.frameTime ^ basicSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * basicSpeed >> 16)
                        : (int) ((long) Application.frameTime * basicSpeed >> 16);
                return;
            }
            ballStartY[1] = y < 0 ? -(-y << 16) : y << 16;
        }
    }
}
