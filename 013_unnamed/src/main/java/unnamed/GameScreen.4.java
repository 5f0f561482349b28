/*
 * Simulates a thrown ball between two sides, with every position and speed held in 16.16 fixed
 * point. updateMovement aims a throw from the side chosen by attackMode while phase is 0. It fills
 * in the ball position (targetX, targetY), its ground point (comboCount2, animFrame2) and their
 * per-step speeds, then sets phase to 1. runStateMachine advances that shared state once per call
 * through phases 1 to 6, scaled by GameApp.fp_deltatime, and settles a shot through startRound,
 * setupRound or selectNearbyTarget. setupRound places both sides for the next round and sets phase
 * back to 0, where runStateMachine does nothing until a new throw is aimed.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

// Positions and velocities below are 16.16 fixed-point values unless noted otherwise.
public final class GameScreen extends BaseScreen implements ChoiceListener {
    public static int counter = 0;

    public Gauge flashEffect = new Gauge();
    public Animator2 leftPath = new Animator2(true);
    public Animator2 exitButton = new Animator2(true);
    public Sprite ballShadowSprite;
    public Sprite accuracyArrowSprite;
    public static int activeIndex = -1;
    public int baseX = ScreenMetrics.toScreenX(0);
    public int bodyHeight = 0;
    /**
     * Positions of the two sides; attackMode is the index of the side holding the shot, and
     * setupRound puts both at x 240 with y 170 and 280.
     */
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    public int[] energy = new int[4];
    /**
     * Indexed by bounceDelay in setupRound, which takes 75.0 off it when dragging was set and then
     * clamps it so it never stays below zero.
     */
    public int[] ballVelocity = new int[2];
    public int scale = 65536;
    public int attackMode = 0;
    /**
     * Ball position; the ball starts above its ground point (smaller y) and counts as landed once
     * targetY reaches animFrame2.
     */
    public int targetX = 0;
    public int targetY = 0;
    /**
     * comboCount2 and animFrame2 hold the ball's ground point, the spot beneath it, moved by accel
     * and accelY during phase 1.
     */
    public int comboCount2 = 0;
    public int animFrame2 = 0;
    /**
     * currentShot and drag are the ball's horizontal and vertical speeds; aimSpeed (0.3) is added
     * to drag on most frames, pulling the ball down.
     */
    public int currentShot = 0;
    public int drag = 0;
    /**
     * accel and accelY are the ground point's per-step speeds, each a distance divided by a step
     * count in updateMovement.
     */
    public int accel = 0;
    public int accelY = 0;
    public int aimSpeed = FixedMath.parseFixed("0.3");
    /**
     * Flight state read by runStateMachine: 0 waits, 1 is the aimed flight, 2 and 4 fall, 5
     * bounces and rolls, 3 rests, 6 replays key points.
     */
    public int phase = 0;
    public int direction = 1;
    public int phase2 = 0;
    public int dashSpeed = FixedMath.parseFixed("45");
    public int comboCount = 0;
    public int hitCount = 0;
    public boolean dragging = false;
    public int attackPhase = 0;
    public boolean attacking = false;
    public int poseIndex = 0;
    public int aiState = 0;
    /**
     * For the side at index 0, a value of 8 or less blocks throwing and 24 or more turns a phase 1
     * flight into an attacking one.
     */
    public int bounceCount;
    public boolean fireHeld = false;
    public int assistCount = 0;
    /**
     * Length of the four key-point arrays, which are sized from it at construction, so it must not
     * grow later or phase 6 would read past their end.
     */
    public int capacity = 16;
    public int[] keyX = new int[capacity];
    public int[] keyY = new int[capacity];
    public int[] keyX2 = new int[capacity];
    public int[] keyY2 = new int[capacity];
    public boolean bounce = false;
    public boolean isSlamDunk = false;
    /**
     * Phase 2 passes entry 2 - comboCount to startTurn, so comboCount 1 picks entry 1 and 2 picks
     * entry 0.
     */
    public byte[] comboBuffer = {0, 1, 2};
    /**
     * Horizontal speed factor in phase 5; once the ball rests it counts down by 4 per call to zero
     * before phase 3, and each new throw resets it.
     */
    public int hudAlpha = ScreenMetrics.toScreenX(50);
    /**
     * Index of the next key point replayed in phase 6, set back to 0 when the replay ends.
     */
    public int crowdNoise = 0;
    /**
     * Chooses which side starts in setupRound and indexes the two-element ballVelocity, so it must
     * stay 0 or 1.
     */
    private int bounceDelay = 0;
    public boolean isBlocked = false;
    public boolean aiCanRetreat;
    public int hitLocked;
    public int dodgeMode;

    // Prepares the velocities of a new shot from the current shooter's position.
    private void updateMovement() {
        // The side at index 0 cannot throw with bounceCount at 8 or below: the shot is marked
        // blocked, bounceCount is clamped to 8 and the method returns with phase unchanged.
        if (attackMode == 0 && bounceCount <= 8) {
            isBlocked = true;
            attacking = false;
            bounceCount = 8;
            resetShot2();
            return;
        }
        attacking = false;
        isSlamDunk = false;
        try {
            // Aiming only happens from phase 0; in any other phase the call changes nothing but
            // the two flags cleared above.
            if (phase == 0) {
                targetX = posX[attackMode];
                // The ball starts 80.0 above the shooter (5242880 is 80 << 16); for index 0 a
                // lower shooter starts it higher, so at y 280 the 260 rule applies and the ball
                // starts at y 180.
                targetY = posY[attackMode] - 5242880;
                if (attackMode == 0) {
                    // The ternary converts 16.16 to a whole number by truncating toward zero, so
                    // -1.5 gives -1 where a plain right shift would give -2; the same form recurs
                    // throughout.
                    if ((posY[attackMode] < 0 ? -(-posY[attackMode] >> 16) : posY[attackMode] >> 16) >= 260) {
                        targetY = posY[attackMode] - 6553600;
                    }
                    if ((posY[attackMode] < 0 ? -(-posY[attackMode] >> 16) : posY[attackMode] >> 16) >= 300) {
                        targetY = posY[attackMode] - 7864320;
                    }
                }
                // The ground point starts exactly under the shooter.
                comboCount2 = posX[attackMode];
                animFrame2 = posY[attackMode];
                // For index 0 the roll is twice bounceCount, which is above 16 here because of the
                // early return, so a close throw needs bounceCount 9 or 10; index 1 draws a random
                // roll instead.
                int roll = bounceCount * 2;
                if (attackMode == 1) {
                    roll = MathUtil.random(2, 100);
                } else {
                    fireHeld = true;
                }
                MathUtil.random(0, 100);
                boolean closeThrow = false;
                int aimX;
                // A roll of 20 or less marks a close throw, which is the only kind that may
                // bounce.
                if (roll <= 20) {
                    closeThrow = true;
                    aimX = (ScreenMetrics.toScreenX(150) < 0 ? -(-ScreenMetrics.toScreenX(150) << 16)
                            : ScreenMetrics.toScreenX(150) << 16) - baseX;
                } else {
                    aimX = (ScreenMetrics.toScreenX(150) < 0 ? -(-ScreenMetrics.toScreenX(150) << 16)
                            : ScreenMetrics.toScreenX(150) << 16) - baseX;
                }
                // A slam dunk by index 0 needs aiState 12, dodgeMode 4, the other side higher on
                // screen (smaller y) and arePointsClose to hold.
                if (aiState == 12 && posY[1] < posY[0] && dodgeMode == 4 && arePointsClose()) {
                    isSlamDunk = true;
                }
                // Index 1 slam-dunks when its whole-number y exceeds the other side's by more than
                // the first frame height of ballShadowSprite, with hitLocked positive and the
                // points close.
                if (attackMode == 1 && (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16)
                        > (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) + ballShadowSprite.frameHeight(0)
                        && hitLocked > 0 && arePointsClose()) {
                    isSlamDunk = true;
                }
                int dx = aimX - comboCount2;
                // The ground point travels to y 145.0 (9502720); steps is one per 5 units of that
                // drop, at least 10, so from y 280 the drop of 135 gives 27 steps.
                int dy = 9502720 - animFrame2;
                int steps = Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) / 5;
                if (steps < 10) {
                    steps = 10;
                }
                // A bounce needs more than 15 steps, so taking 8 off still leaves at least 8 and
                // the divisions below stay nonzero; half the time the bounce is dropped instead.
                bounce = steps > 15 && closeThrow;
                if (bounce) {
                    if (MathUtil.random(0, 100) < 50) {
                        steps -= 8;
                    } else {
                        bounce = false;
                    }
                }
                // For index 0 standing between screen y 240 (exclusive) and 270, a random roll
                // above 50 also blocks the shot.
                if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) <= ScreenMetrics.toScreenY(270)
                        && (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > ScreenMetrics.toScreenY(240)
                        && attackMode == 0 && MathUtil.random(0, 100) > 50) {
                    isBlocked = true;
                }
                try {
                    // Shifting the 16.16 distance left 16 and dividing by the step count shifted
                    // left 16 yields distance per step in 16.16: a dx of 100.0 over 20 steps gives
                    // 5.0.
                    accel = (int) (((long) dx << 16) / (steps < 0 ? -(-steps << 16) : steps << 16));
                    accelY = (int) (((long) dy << 16) / (steps < 0 ? -(-steps << 16) : steps << 16));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int dxShot = aimX - targetX;
                // The ball itself aims at y 55.0 (3604480) with at least 8 steps, fewer than the
                // ground point's minimum of 10.
                int dyShot = 3604480 - targetY;
                int shotSteps = Math.abs(dyShot < 0 ? -(-dyShot >> 16) : dyShot >> 16) / 5;
                if (shotSteps < 8) {
                    shotSteps = 8;
                }
                if (bounce) {
                    // A bounce takes 8 steps off shotSteps but stops at one step, so the divisions
                    // below never divide by zero.
                    shotSteps = Math.max(shotSteps - 8, 1);
                }
                try {
                    currentShot = (int) (((long) dxShot << 16) / (shotSteps < 0 ? -(-shotSteps << 16) : shotSteps << 16));
                    drag = (int) (((long) dyShot << 16) / (shotSteps < 0 ? -(-shotSteps << 16) : shotSteps << 16));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (closeThrow) {
                    isBlocked = true;
                }
                // For index 0 bounceCount is above 8 here, so it always takes the else branch; the
                // pair is set together so exactly one of isBlocked and attacking is true,
                // replacing the isBlocked values chosen above.
                if (bounceCount <= 8) {
                    isBlocked = true;
                    attacking = false;
                    bounceCount = 8;
                } else {
                    isBlocked = false;
                    attacking = true;
                }
                hudAlpha = ScreenMetrics.toScreenX(50);
                // Phase 1 starts the flight, and runStateMachine reads every value set above from
                // its next call on.
                phase = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Makes the player whose position is within 15 units of the ball the current one.
    private void selectNearbyTarget() {
        for (int i = 0; i < 2; i++) {
            // Distances are compared in whole units, squared against 225 (15 squared), so no
            // square root is needed; index 0 is tested first and wins when both are close.
            int ddx = (targetX < 0 ? -(-targetX >> 16) : targetX >> 16) - (posX[i] < 0 ? -(-posX[i] >> 16) : posX[i] >> 16);
            int ddy = (targetY < 0 ? -(-targetY >> 16) : targetY >> 16) - (posY[i] < 0 ? -(-posY[i] >> 16) : posY[i] >> 16);
            if (ddx * ddx + ddy * ddy <= 225) {
                // Setting phase to 0 hands the ball to that side and lets updateMovement aim
                // again.
                phase = 0;
                attackMode = i;
                return;
            }
        }
    }

    /**
     * Advances the ball one frame according to phase, moving it by GameApp.fp_deltatime-scaled
     * speeds and choosing the next phase or settling the round.
     */
    private void runStateMachine() {
        // isBlocked wins when both flags are set, so after these two checks at most one of them is
        // true.
        if (isBlocked) {
            attacking = false;
        }
        if (attacking) {
            isBlocked = false;
        }
        switch (phase) {
            case 0:
                return;
            case 1: {
                // A slam dunk reverses the vertical speed at 0.3 of itself and picks the
                // horizontal speed from a random roll before the ball falls in phase 4.
                if (isSlamDunk) {
                    int variationIndex = MathUtil.random(0, 100);
                    drag = -roundToFixed(((drag ^ FixedMath.parseFixed("0.3")) & 0x8000000) != 0
                            ? -(int) ((long) -drag * FixedMath.parseFixed("0.3") >> 16)
                            : (int) ((long) drag * FixedMath.parseFixed("0.3") >> 16));
                    // Rolls 0–32 and 34–65 both leave currentShot at about 0.3 of itself (the
                    // second form negates twice); any other roll, 33 included, multiplies by 0.0
                    // and stops horizontal motion.
                    if (variationIndex >= 0 && variationIndex < 33) {
                        currentShot = ((currentShot ^ FixedMath.parseFixed("0.3")) & 0x8000000) != 0
                                ? -(int) ((long) -currentShot * FixedMath.parseFixed("0.3") >> 16)
                                : (int) ((long) currentShot * FixedMath.parseFixed("0.3") >> 16);
                    } else if (variationIndex >= 34 && variationIndex < 66) {
                        currentShot = -(((currentShot ^ -FixedMath.parseFixed("0.3")) & 0x8000000) != 0
                                ? -(int) ((long) -currentShot * -FixedMath.parseFixed("0.3") >> 16)
                                : (int) ((long) currentShot * -FixedMath.parseFixed("0.3") >> 16));
                    } else {
                        currentShot = ((currentShot ^ FixedMath.parseFixed("0.0")) & 0x8000000) != 0
                                ? -(int) ((long) -currentShot * FixedMath.parseFixed("0.0") >> 16)
                                : (int) ((long) currentShot * FixedMath.parseFixed("0.0") >> 16);
                    }
                    phase = 4;
                    isSlamDunk = false;
                    return;
                }
                // The ground point moves along its precomputed per-step speed at 25 times
                // fp_deltatime, and the ball's x follows it exactly.
                drag += aimSpeed;
                // The masked-xor ternary is a 16.16 multiply, the 64-bit product shifted right 16;
                // its negate–shift–negate branch changes only the rounding of the last bit.
                comboCount2 += ((GameApp.fp_deltatime ^ accel * 25) & 0x8000000) != 0
                        ? -(int) ((long) -GameApp.fp_deltatime * (accel * 25) >> 16)
                        : (int) ((long) GameApp.fp_deltatime * (accel * 25) >> 16);
                targetX = comboCount2;
                if (attackMode == 0 && bounceCount >= 24) {
                    isBlocked = false;
                    attacking = true;
                }
                if (attackMode == 0 && bounceCount <= 8) {
                    isBlocked = true;
                    attacking = false;
                }
                // While the ball is still at or above its ground point, both move, at 75 times
                // fp_deltatime for a blocked shot and 50 times otherwise.
                if (animFrame2 >= targetY) {
                    if (isBlocked) {
                        targetY += roundToFixed(((GameApp.fp_deltatime ^ drag * 75) & 0x8000000) != 0
                                ? -(int) ((long) -GameApp.fp_deltatime * (drag * 75) >> 16)
                                : (int) ((long) GameApp.fp_deltatime * (drag * 75) >> 16));
                        animFrame2 += roundToFixed(((GameApp.fp_deltatime ^ accelY * 75) & 0x8000000) != 0
                                ? -(int) ((long) -GameApp.fp_deltatime * (accelY * 75) >> 16)
                                : (int) ((long) GameApp.fp_deltatime * (accelY * 75) >> 16));
                    } else {
                        targetY += roundToFixed(((GameApp.fp_deltatime ^ drag * 50) & 0x8000000) != 0
                                ? -(int) ((long) -GameApp.fp_deltatime * (drag * 50) >> 16)
                                : (int) ((long) GameApp.fp_deltatime * (drag * 50) >> 16));
                        animFrame2 += roundToFixed(((GameApp.fp_deltatime ^ accelY * 50) & 0x8000000) != 0
                                ? -(int) ((long) -GameApp.fp_deltatime * (accelY * 50) >> 16)
                                : (int) ((long) GameApp.fp_deltatime * (accelY * 50) >> 16));
                    }
                    // The ground point is not allowed above y 145, the end point it was aimed at.
                    if ((animFrame2 < 0 ? -(-animFrame2 >> 16) : animFrame2 >> 16) < 145) {
                        animFrame2 = 9502720;
                    }
                } else {
                    // Once the ball reaches its ground point, the vertical speed is damped to 0.8
                    // and bouncing takes over in phase 5.
                    drag = roundToFixed(((drag ^ FixedMath.parseFixed("0.8")) & 0x8000000) != 0
                            ? -(int) ((long) -drag * FixedMath.parseFixed("0.8") >> 16)
                            : (int) ((long) drag * FixedMath.parseFixed("0.8") >> 16));
                    phase = 5;
                }
                int ballScreenX = ScreenMetrics.toScreenX(targetX < 0 ? -(-targetX >> 16) : targetX >> 16);
                int ballScreenY = ScreenMetrics.toScreenY(targetY < 0 ? -(-targetY >> 16) : targetY >> 16);
                int groundScreenY = ScreenMetrics.toScreenY(animFrame2 < 0 ? -(-animFrame2 >> 16) : animFrame2 >> 16);
                // A blocked shot settles the round once its ground point is at screen y 145 or
                // less; otherwise it keeps flying while on screen, and leaving the screen restarts
                // the round.
                if (isBlocked) {
                    if (groundScreenY <= 145) {
                        if (attackMode == 0) {
                            // startRound(1) when isNearTarget holds for the shooter, startRound(2)
                            // otherwise; after a shot by index 1, aiCanRetreat also flips.
                            if (isNearTarget(0)) {
                                startRound(1);
                            } else {
                                startRound(2);
                            }
                        } else {
                            if (isNearTarget(1)) {
                                startRound(1);
                            } else {
                                startRound(2);
                            }
                            aiCanRetreat = !aiCanRetreat;
                        }
                        return;
                    }
                    if (ballScreenY - bodyHeight <= ScreenMetrics.screenHeight && ballScreenY - bodyHeight >= 0
                            && ballScreenX - baseX >= 0 && ballScreenX - baseX <= ScreenMetrics.screenWidth) {
                        break;
                    }
                    setupRound();
                    rollReactRange();
                    return;
                }
                // An unblocked, non-attacking ball in the screen band y 56–73 scores only within
                // toScreenX(8) of x 240; elsewhere in that band the frame just ends.
                if (!attacking && ballScreenY > 55 && ballScreenY <= 73) {
                    if (ballScreenX >= 240 - ScreenMetrics.toScreenX(8) && ballScreenX <= 240 + ScreenMetrics.toScreenX(8)) {
                        if (attackMode == 0) {
                            if (isNearTarget(0)) {
                                startRound(1);
                            } else {
                                startRound(2);
                            }
                        } else {
                            if (isNearTarget(1)) {
                                startRound(1);
                            } else {
                                startRound(2);
                            }
                            aiCanRetreat = !aiCanRetreat;
                        }
                        return;
                    }
                    break;
                }
                // && binds before ||, so this reads (x 204–279 and y at most 60) or y below 42
                // anywhere; the ball rebounds with both speeds cut to 0.3 and the vertical one
                // reversed.
                if (ballScreenX >= 204 && ballScreenX <= 279 && ballScreenY <= 60 || ballScreenY < 42) {
                    drag = -roundToFixed(((drag ^ FixedMath.parseFixed("0.3")) & 0x8000000) != 0
                            ? -(int) ((long) -drag * FixedMath.parseFixed("0.3") >> 16)
                            : (int) ((long) drag * FixedMath.parseFixed("0.3") >> 16));
                    currentShot = ((currentShot ^ FixedMath.parseFixed("0.3")) & 0x8000000) != 0
                            ? -(int) ((long) -currentShot * FixedMath.parseFixed("0.3") >> 16)
                            : (int) ((long) currentShot * FixedMath.parseFixed("0.3") >> 16);
                    // A blocked rebound settles the round only for index 0; for index 1 the method
                    // returns without calling startRound.
                    if (isBlocked) {
                        if (attackMode == 0) {
                            if (isNearTarget(0)) {
                                startRound(1);
                                return;
                            }
                            startRound(2);
                        }
                        return;
                    }
                    // An unblocked rebound falls in phase 4.
                    phase = 4;
                }
                if (ballScreenY - bodyHeight <= ScreenMetrics.screenHeight && ballScreenY - bodyHeight >= 0
                        && ballScreenX - baseX >= 0 && ballScreenX - baseX > ScreenMetrics.screenWidth) {
                    return;
                }
                break;
            }
            case 2:
                // Phase 2 moves without fp_deltatime: x by currentShot, y by twice drag, with drag
                // growing by four times aimSpeed each call.
                targetX += currentShot;
                targetY += drag << 1;
                drag += aimSpeed << 2;
                // Reaching y 145 ends the fall; with a nonzero bounceDelay the round is restarted
                // first.
                if ((targetY < 0 ? -(-targetY >> 16) : targetY >> 16) >= 145) {
                    if (bounceDelay == 0) {
                        if (isFallPose(poseIndex)) {}
                    } else {
                        restartRound();
                    }
                    // With combo turns pending, startTurn takes the next entry from comboBuffer
                    // and the method stops; comboCount must be 1 or 2 to index it.
                    if (comboCount > 0) {
                        startTurn(comboBuffer[2 - comboCount]);
                        break;
                    }
                    // Otherwise the vertical speed is damped to 0.7 before the restart and negated
                    // after it.
                    drag = ((drag ^ FixedMath.parseFixed("0.7")) & 0x8000000) != 0
                            ? -(int) ((long) -drag * FixedMath.parseFixed("0.7") >> 16)
                            : (int) ((long) drag * FixedMath.parseFixed("0.7") >> 16);
                    restartRound();
                    drag = -drag;
                    return;
                }
                break;
            case 3:
                // Phase 3 keeps the resting ball no higher than y 145, puts its ground point under
                // it and waits for a side within 15 units to take it.
                if ((targetY < 0 ? -(-targetY >> 16) : targetY >> 16) < 145) {
                    targetY = 9502720;
                }
                animFrame2 = targetY;
                selectNearbyTarget();
                break;
            case 4: {
                // The x step is first probed at 50 times fp_deltatime with isInside, and only when
                // that probe is inside does the ball move, by the smaller 30 times step.
                int nextX = targetX + (((GameApp.fp_deltatime ^ currentShot * 50) & 0x8000000) != 0
                        ? -(int) ((long) -GameApp.fp_deltatime * (currentShot * 50) >> 16)
                        : (int) ((long) GameApp.fp_deltatime * (currentShot * 50) >> 16));
                if (isInside((nextX < 0 ? -(-nextX >> 16) : nextX >> 16) - baseX,
                        targetY < 0 ? -(-targetY >> 16) : targetY >> 16)) {
                    targetX += ((GameApp.fp_deltatime ^ currentShot * 30) & 0x8000000) != 0
                            ? -(int) ((long) -GameApp.fp_deltatime * (currentShot * 30) >> 16)
                            : (int) ((long) GameApp.fp_deltatime * (currentShot * 30) >> 16);
                }
                targetY += roundToFixed(((GameApp.fp_deltatime ^ drag * 50) & 0x8000000) != 0
                        ? -(int) ((long) -GameApp.fp_deltatime * (drag * 50) >> 16)
                        : (int) ((long) GameApp.fp_deltatime * (drag * 50) >> 16));
                // The ground point takes a tenth of the ball's vertical step (5 against 50), so a
                // falling ball closes on it and lands when targetY reaches it.
                animFrame2 += roundToFixed(((GameApp.fp_deltatime ^ drag * 5) & 0x8000000) != 0
                        ? -(int) ((long) -GameApp.fp_deltatime * (drag * 5) >> 16)
                        : (int) ((long) GameApp.fp_deltatime * (drag * 5) >> 16));
                drag += aimSpeed;
                if (targetY >= animFrame2) {
                    phase = 5;
                    return;
                }
                break;
            }
            case 5: {
                // Phase 5 probes the next x scaled by hudAlpha; inside the area the ball moves,
                // outside it the speed is turned back toward the area first.
                int nextX = targetX + (((GameApp.fp_deltatime ^ currentShot * hudAlpha) & 0x8000000) != 0
                        ? -(int) ((long) -GameApp.fp_deltatime * (currentShot * hudAlpha) >> 16)
                        : (int) ((long) GameApp.fp_deltatime * (currentShot * hudAlpha) >> 16));
                int relX = (nextX < 0 ? -(-nextX >> 16) : nextX >> 16) - baseX;
                if (isInside(relX, animFrame2 < 0 ? -(-animFrame2 >> 16) : animFrame2 >> 16)) {
                    targetX += ((GameApp.fp_deltatime ^ currentShot * 30) & 0x8000000) != 0
                            ? -(int) ((long) -GameApp.fp_deltatime * (currentShot * 30) >> 16)
                            : (int) ((long) GameApp.fp_deltatime * (currentShot * 30) >> 16);
                } else {
                    if (isInside(relX, animFrame2 < 0 ? -(-animFrame2 >> 16) : animFrame2 >> 16)) {
                        currentShot = ((currentShot ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
                                ? -(int) ((long) -currentShot * FixedMath.parseFixed("0.6") >> 16)
                                : (int) ((long) currentShot * FixedMath.parseFixed("0.6") >> 16);
                    } else if (relX > ScreenMetrics.toScreenX(150)) {
                        // Beyond the right edge: send the ball back to the left
                        if (currentShot > FixedMath.parseFixed("1.0")) {
                            // A fast ball is reversed at 0.6 of its speed, so 2.0 becomes -1.2; a
                            // speed of 1.0 or less is set to -0.6 so it still heads left.
                            currentShot = -(((currentShot ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
                                    ? -(int) ((long) -currentShot * FixedMath.parseFixed("0.6") >> 16)
                                    : (int) ((long) currentShot * FixedMath.parseFixed("0.6") >> 16));
                        } else {
                            currentShot = FixedMath.parseFixed("-0.6");
                        }
                    } else if (currentShot < FixedMath.parseFixed("-1.0")) {
                        // On the other side the mirror rule applies: below -1.0 the speed is
                        // reversed at 0.6, otherwise it is set to 0.6 heading right.
                        currentShot = -(((currentShot ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
                                ? -(int) ((long) -currentShot * FixedMath.parseFixed("0.6") >> 16)
                                : (int) ((long) currentShot * FixedMath.parseFixed("0.6") >> 16));
                    } else {
                        currentShot = FixedMath.parseFixed("0.6");
                    }
                    targetX += ((GameApp.fp_deltatime ^ currentShot * 30) & 0x8000000) != 0
                            ? -(int) ((long) -GameApp.fp_deltatime * (currentShot * 30) >> 16)
                            : (int) ((long) GameApp.fp_deltatime * (currentShot * 30) >> 16);
                }
                // Vertical motion uses drag times toScreenY(50), and aimSpeed is added on every
                // call.
                targetY += ((GameApp.fp_deltatime ^ drag * ScreenMetrics.toScreenY(50)) & 0x8000000) != 0
                        ? -(int) ((long) -GameApp.fp_deltatime * (drag * ScreenMetrics.toScreenY(50)) >> 16)
                        : (int) ((long) GameApp.fp_deltatime * (drag * ScreenMetrics.toScreenY(50)) >> 16);
                drag += aimSpeed;
                // A landing counts only while the ball is falling (drag positive).
                if (targetY >= animFrame2 && drag > 0) {
                    // Too slow to bounce again: the ball comes to rest
                    if (drag < 131072) {
                        // Below 2.0 the ball rests on its ground point; from a hudAlpha of 50 the
                        // countdown takes 13 calls to reach -2, and phase 3 starts on the 14th.
                        targetY = animFrame2;
                        if (hudAlpha > 0) {
                            hudAlpha -= 4;
                            return;
                        }
                        hudAlpha = 0;
                        phase = 3;
                        return;
                    }
                    // Otherwise the ball bounces: its horizontal speed is kept at 0.6, reversed
                    // when the position is outside, and its vertical speed is reversed at 0.75, so
                    // 4.0 becomes -3.0.
                    if (isInside(relX, animFrame2 < 0 ? -(-animFrame2 >> 16) : animFrame2 >> 16)) {
                        currentShot = ((currentShot ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
                                ? -(int) ((long) -currentShot * FixedMath.parseFixed("0.6") >> 16)
                                : (int) ((long) currentShot * FixedMath.parseFixed("0.6") >> 16);
                    } else {
                        currentShot = -(((currentShot ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
                                ? -(int) ((long) -currentShot * FixedMath.parseFixed("0.6") >> 16)
                                : (int) ((long) currentShot * FixedMath.parseFixed("0.6") >> 16));
                    }
                    drag = -(((drag ^ FixedMath.parseFixed("0.75")) & 0x8000000) != 0
                            ? -(int) ((long) -drag * FixedMath.parseFixed("0.75") >> 16)
                            : (int) ((long) drag * FixedMath.parseFixed("0.75") >> 16));
                    // After each bounce a side within 15 units may take the ball.
                    selectNearbyTarget();
                    return;
                }
                break;
            }
            case 6: {
                // lx and ly come from the position before this call's key point is applied, so the
                // screen test below uses the previous position.
                int lx = ScreenMetrics.toScreenX(targetX < 0 ? -(-targetX >> 16) : targetX >> 16) - baseX;
                int ly = ScreenMetrics.toScreenY(targetY < 0 ? -(-targetY >> 16) : targetY >> 16);
                // Replays the recorded key points; at the end the round is decided
                if (crowdNoise >= capacity) {
                    // After all capacity entries are replayed, the index returns to 0 and the
                    // round is settled as for a scored shot.
                    crowdNoise = 0;
                    if (attackMode == 0) {
                        if (isNearTarget(0)) {
                            startRound(1);
                        } else {
                            startRound(2);
                        }
                    } else {
                        if (isNearTarget(1)) {
                            startRound(1);
                        } else {
                            startRound(2);
                        }
                        aiCanRetreat = !aiCanRetreat;
                    }
                } else {
                    // Key points are stored in whole screen units relative to baseX and
                    // bodyHeight; adding those back and shifting left 16 gives 16.16, negating
                    // around the shift for negative values.
                    targetX = keyX[crowdNoise] + baseX < 0 ? -(-(keyX[crowdNoise] + baseX) << 16) : keyX[crowdNoise] + baseX << 16;
                    targetY = keyY[crowdNoise] - bodyHeight < 0 ? -(-(keyY[crowdNoise] - bodyHeight) << 16) : keyY[crowdNoise] - bodyHeight << 16;
                    comboCount2 = keyX2[crowdNoise] + baseX < 0 ? -(-(keyX2[crowdNoise] + baseX) << 16) : keyX2[crowdNoise] + baseX << 16;
                    animFrame2 = keyY2[crowdNoise] - bodyHeight < 0 ? -(-(keyY2[crowdNoise] - bodyHeight) << 16) : keyY2[crowdNoise] - bodyHeight << 16;
                    crowdNoise++;
                }
                if (ly - bodyHeight <= ScreenMetrics.screenHeight && ly - bodyHeight >= 0
                        && lx - baseX >= 0 && lx - baseX > ScreenMetrics.screenWidth) {
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Delegates to setupRound, so its attackPhase guard applies here too.
     */
    private void restartRound() {
        setupRound();
    }

    /**
     * Does nothing while attackPhase is positive; otherwise clears the shot through resetShot and
     * places both sides for a new round starting from phase 0.
     */
    private void setupRound() {
        if (attackPhase > 0) {
            return;
        }
        resetShot();
        phase = 0;
        // bounceDelay picks which side starts the next round
        if (bounceDelay == 0) {
            // bounceDelay 0 puts index 1 at (240, 280) holding the ball and index 0 at (240, 170);
            // any other value swaps them and gives the ball to index 0.
            posX[1] = 15728640;
            posY[1] = 18350080;
            posX[0] = 15728640;
            posY[0] = 11141120;
            attackMode = 1;
            setAnimation(3);
            setAction(1, 8);
        } else {
            posX[0] = 15728640;
            posY[0] = 18350080;
            posX[1] = 15728640;
            posY[1] = 11141120;
            attackMode = 0;
            setAnimation(1);
            setAction(33, 8);
        }
        // Per-round counters are cleared so a new round starts with no combo or hits.
        phase2 = 0;
        if (phase == 0) {}
        aiState = 0;
        comboCount = 0;
        hitCount = 0;
        rollReactRange();
        // Taking 75.0 from a value of 50.0 gives -25.0, which the clamp below turns into 0.
        if (dragging) {
            ballVelocity[bounceDelay] -= 4915200;
            dragging = false;
        }
        if (ballVelocity[bounceDelay] < 0) {
            ballVelocity[bounceDelay] = 0;
        }
    }

    /**
     * Stops the ball by zeroing both of its speeds; the ground point's speeds accel and accelY
     * keep their values.
     */
    private void clearVelocity() {
        currentShot = 0;
        drag = 0;
    }
}
