/*
 * Per-tick movement and animation-state logic for two characters whose positions are kept as 16.16
 * fixed-point values in posX and posY. Index 0 is moved by updateMovement and paced by
 * ball1Marker. Index 1 is moved by updateOpponent, paced by animPlayer and partly steered by
 * random rolls. Both read a numeric pose or animation code, move by GameApp.fp_deltatime times a
 * speed, clamp to bounds, and pick the next action when bit 0 of the animator's advance result is
 * set. Action codes come in a base form (0–7) and an alternate form (25–28, 30–33) chosen by
 * attackMode and phase, and mirrorStates folds the alternates back to base.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen implements ChoiceListener {

    /**
     * Its width bounds the opponent's horizontal jumps in updateOpponent.
     */
    public static Image backgroundImage; //background
    public Animator2 leftPath = new Animator2(true);
    public Animator2 exitButton = new Animator2(true);
    public Sprite accuracyArrowSprite, backSprite;
    public static int activeIndex = -1;
    /**
     * Screen-space origin subtracted from pixel x before the line tests in updateMovement.
     */
    public int baseX = ScreenScale.toScreenX(0);

    /**
     * Entry 0 is the player, moved in updateMovement, and entry 1 is the opponent, moved in
     * updateOpponent, all in 16.16 fixed point.
     */
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    /**
     * updateOpponent reads entry 2 + activeSide against toFixed(20), so these entries are
     * fixed-point amounts too.
     */
    public int[] energy = new int[4];
    public int activeSide = 0;
    public int[] ballVelocity = new int[2];
    /**
     * 65536 is 1.0 in 16.16 fixed point.
     */
    public int scale = 65536;
    /**
     * Picks between base and alternate action codes, and also indexes posX for the fall-pose
     * slide, so it is expected to be 0 or 1.
     */
    public int attackMode = 0;
    public int targetY = 0;
    public int comboCount2 = 0;
    public int animFrame2 = 0;
    public int currentShot = 0;

    public int accel = 0;
    public int phase = 0;
    public int direction = 1;

    /**
     * Speeds parsed from decimal strings; each is multiplied by fp_deltatime through multiplyFixed
     * to get a per-tick step.
     */
    public int accelRate = MathUtil.parseFixed("90");
    public int panelDepth = MathUtil.parseFixed("90");
    public int decelerationFactor = MathUtil.parseFixed("122");
    public int dashSpeed = MathUtil.parseFixed("45");

    public int jumpSpeed = MathUtil.parseFixed("55");
    public int facing = 1;
    public int animFrame = 0;
    public int counterL = 0;
    public int blockTimer = 0;
    public int attackPhase = 0;
    public int aiTicks = 0;
    public int pose = 0;
    public int currentAnim = 0;
    /**
     * Set each tick from bit 0 of ball1Marker.advance; gates the player's action changes.
     */
    public boolean actionChanged = false;
    public boolean active = false;
    public int bounceIndex = 0;
    /**
     * Set while pose is 29 and kept through attack poses; while set and fire is not held, the
     * player's animation advances at half speed.
     */
    public boolean animDone = false;
    public int aiState = 0;

    public Animator ball1Marker;
    public Animator animPlayer;

    public static int opponentRange[], playerBonusValues[], baseSpeeds[];
    public boolean fireHeld = false;
    public boolean bonusFlag = false;
    public int assistCount = 0;
    public int aiAttackLevel;
    public boolean aiCanRetreat;
    public int dragOffsetX;
    public int dragOffsetY;
    public int hitLocked;
    public int comboTicks;
    public int attackCooldown;
    public int[] jumpOffsets;

    // 16.16 fixed point conversions, rounding toward zero
    private static int toFixed(int value) {
        return value < 0 ? -(-value << 16) : value << 16;
    }

    /**
     * Shifting the magnitude makes negatives round toward zero: 0xFFFE8000 (-1.5) becomes
     * -(0x18000 >> 16) = -1, where a plain arithmetic shift would give -2.
     */
    private static int fromFixed(int value) {
        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    /**
     * Widens to long so the product of two 16.16 values does not overflow before the 16-bit shift
     * back; the masked XOR test picks which of the two paths computes it.
     */
    private static int multiplyFixed(int a, int b) {
        return ((a ^ b) & 0x8000000) != 0
                ? -(int) ((long) -a * b >> 16)
                : (int) ((long) a * b >> 16);
    }

    /**
     * Advances the player's animation, then acts on the current pose. Jump poses move and clamp
     * posX[0] or posY[0], and the other poses run small state machines that change action when the
     * animation cycle bit is set. Any exception ends the tick with fields as they stood at the
     * throw.
     */
    private void updateMovement(){
        try {
            int dt = GameApp.fp_deltatime;
            if (animDone && !fireHeld) {
                // Halves the animation step only, so the frame timing slows while movement still
                // uses the full fp_deltatime.
                dt >>= 1;
            }
            actionChanged = (ball1Marker.advance(dt) & 1) > 0;

            if (!isJumpPose(pose)) { bonusFlag = false; }

            if (!isWalking(pose)) {
                if (isJumpPose(pose)) {
                    bonusFlag = true;
                    int px = posX[0], py = posY[0];

                    // Poses 10 and 11 swap meaning when the player's index is 6, so the same pose
                    // moves the opposite way.
                    if ((pose == 10 && GameApp.playerIndices[0] != 6) ||
                        (pose == 11 && GameApp.playerIndices[0] == 6)) {
                        posX[0] -= multiplyFixed(GameApp.fp_deltatime, decelerationFactor);
                        // If the player is within half the opponent's height vertically and has
                        // passed it, jumpOffsets for the current frame shifts it in y so it slides
                        // around the opponent.
                        if (posY[0] >= posY[1] - toFixed(animPlayer.getHeight() >> 1) &&
                                posY[0] <= posY[1] + toFixed(animPlayer.getHeight() >> 1)) {
                            if (arePointsClose() && posX[0] > posX[1]) {
                                posY[0] += toFixed(jumpOffsets[ball1Marker.frameIndex]);
                            }
                        }
                        // The move is undone when the new left edge fails the line test, keeping
                        // the player inside the playfield boundary.
                        if (!isLeftOfLine(fromFixed(posX[0]) - (ball1Marker.getWidth() >> 1) - baseX, fromFixed(posY[0]))) {
                            posX[0] = px;
                        }
                    }

                    if ((pose == 11 && GameApp.playerIndices[0] != 6) ||
                        (pose == 10 && GameApp.playerIndices[0] == 6)) {
                        posX[0] += multiplyFixed(GameApp.fp_deltatime, decelerationFactor);
                        if (posY[0] >= posY[1] - toFixed(animPlayer.getHeight() >> 1) &&
                                posY[0] <= posY[1] + toFixed(animPlayer.getHeight() >> 1)) {
                            if (arePointsClose() && posX[0] < posX[1]) {
                                posY[0] -= toFixed(jumpOffsets[ball1Marker.frameIndex]);
                            }
                        }
                        if (!isRightOfLine(fromFixed(posX[0]) - baseX, fromFixed(posY[0]))) {
                            posX[0] = px;
                        }
                    }

                    if (pose == 8) { //Jump up.
                        posY[0] -= multiplyFixed(GameApp.fp_deltatime, panelDepth);
                        if (posX[0] >= posX[1] - toFixed(animPlayer.getWidth() >> 1) &&
                                posX[0] <= posX[1] + toFixed(animPlayer.getWidth() >> 1)) {
                            if (arePointsClose() && posY[0] > posY[1]) {
                                posX[0] += toFixed(jumpOffsets[ball1Marker.frameIndex]);
                            }
                        }
                        // The upward jump is clamped at y = 145; either line test failing restores
                        // the previous y.
                        if (fromFixed(posY[0]) < 145) { posY[0] = toFixed(145); }
                        if (!isLeftOfLine(fromFixed(posX[0]) - baseX, fromFixed(posY[0]))) { posY[0] = py; }
                        if (!isRightOfLine(fromFixed(posX[0]) - baseX, fromFixed(posY[0]))) { posY[0] = py; }
                    }

                    if (pose == 9) { //Jump down.
                        posY[0] += multiplyFixed(GameApp.fp_deltatime, panelDepth);
                        if (posX[0] >= posX[1] - toFixed(animPlayer.getWidth() >> 1) &&
                                posX[0] <= posX[1] + toFixed(animPlayer.getWidth() >> 1)) {
                            if (arePointsClose() && posY[0] < posY[1]) {
                                posX[0] -= toFixed(jumpOffsets[ball1Marker.frameIndex]);
                            }
                        }
                        // The downward jump is clamped at y = 300.
                        if (fromFixed(posY[0]) > 300) {
                            posY[0] = toFixed(300);
                        }
                    }

                    // At the end of a jump cycle, direction chooses the next action: 0→33, 1→31,
                    // 2→30, 3→32 when attackMode is 0 and phase is not 3 or 5, otherwise the base
                    // codes 3, 1, 2, 0.
                    if (actionChanged) {
                        int action = 0;
                        switch (direction) {
                            case 0:
                                action = (attackMode == 0 && phase != 3 && phase != 5) ? 33 : 3;
                                break;
                            case 1:
                                action = (attackMode == 0 && phase != 3 && phase != 5) ? 31 : 1;
                                break;
                            case 2:
                                action = (attackMode == 0 && phase != 3 && phase != 5) ? 30 : 2;
                                break;
                            case 3:
                                action = (attackMode == 0 && phase != 3 && phase != 5) ? 32 : 0;
                                break;
                        }
                        setAction(action, 8);
                    }

                } else {
                    if (isFallPose(pose)) {
                        if (actionChanged) {
                            // Parks the animation two frames before its end; startRound(0) is
                            // skipped while phase is 2, and the slide below does not run on this
                            // tick.
                            ball1Marker.frameIndex = ball1Marker.frameCount - 2;
                            if (phase != 2) { startRound(0); }
                            return;
                        }
                        // Slides posX[attackMode] toward 240 plus the scaled bonus, 8 scaled units
                        // per tick, clamped so it stops on the target. With a target of 250 and a
                        // position of 255, one step gives 247, which is clamped to 250.
                        int limitX = toFixed(240 + ScreenScale.toScreenX(playerBonusValues[GameApp.playerIndices[0]]));
                        if (posX[attackMode] > limitX) {
                            posX[attackMode] -= toFixed(ScreenScale.toScreenX(8));
                            if (posX[attackMode] < limitX) { posX[attackMode] = limitX; }
                        } else if (posX[attackMode] < limitX) {
                            posX[attackMode] += toFixed(ScreenScale.toScreenX(8));
                            if (posX[attackMode] > limitX) { posX[attackMode] = limitX; }
                        }
                        return;
                    } else if (isStunPose(pose)) {
                        if (actionChanged) { setAction(29, 8); }
                    } else if (isAttackPose(pose)) {
                        // At the frame three before the end, the trajectory is updated and the
                        // player returns to its base direction action.
                        if (ball1Marker.frameIndex == ball1Marker.frameCount - 3) {
                            updateTrajectory();
                            returnToIdle();
                        }
                    } else if (isClimbPose(pose)) {
                        if (actionChanged) {
                            // comboTicks counts cycles from 0 to 6, so a new action is picked on
                            // every seventh cycle change.
                            if (comboTicks > 5) { selectNearbyTarget(); comboTicks = 0; }
                            else { comboTicks++; }
                        }
                    } else if (isHurtPose(pose)) {
                        // hitLocked 1 raises y at dashSpeed until it reaches dragOffsetY, then
                        // hitLocked 2 lowers it back to dragOffsetX. After that the frame is reset
                        // and the action becomes 12 when phase is 0, otherwise 1.
                        if (hitLocked != 0) {
                            if (hitLocked == 1) {
                                setAction(34, 8);
                                if (posY[0] > toFixed(dragOffsetY)) {
                                    posY[0] -= multiplyFixed(GameApp.fp_deltatime, dashSpeed);
                                } else {
                                    hitLocked = 2;
                                }
                            } else if (hitLocked == 2) {
                                if (posY[0] < toFixed(dragOffsetX)) {
                                    posY[0] += multiplyFixed(GameApp.fp_deltatime, dashSpeed);
                                } else {
                                    ball1Marker.frameIndex = 0;
                                    setAction((phase == 0) ? 12 : 1, 8);
                                    hitLocked = 0;
                                }
                            }
                        }
                    } else if (isSpecialPose(pose)) {
                        if (actionChanged) { selectNearbyTarget(); }
                    } else if (isCrouchPose(pose)) {
                        if (actionChanged) {
                            // The crouch replays once, and the next cycle picks a direction
                            // action: base 3, 1, 2, 0 when attackMode is 0, otherwise 20, 17, 18,
                            // 19.
                            if (attackCooldown < 1) { setAction(pose, 8); attackCooldown++; }
                            else {
                                attackCooldown = 0;
                                int action = 0;
                                switch (direction) {
                                    case 0: action = (attackMode == 0) ? 3 : 20; break;
                                    case 1: action = (attackMode == 0) ? 1 : 17; break;
                                    case 2: action = (attackMode == 0) ? 2 : 18; break;
                                    case 3: action = (attackMode == 0) ? 0 : 19; break;
                                }
                                setAction(action, 8);
                            }
                        }
                    }
                }
            }

            // animDone stays set through attack poses, so the slowed timing lasts from pose 29
            // until a non-attack pose arrives.
            if (pose == 29) { animDone = true; } else if (!isAttackPose(pose)) { animDone = false; }
            // Resets the descent target whenever the player leaves a hurt pose.
            if (!isHurtPose(pose)) { dragOffsetX = 0; }

        } catch (Exception e) { }
    }

    /**
     * Uses the same direction mapping as the end-of-jump switch, but without the phase check, so
     * attackMode alone picks the alternate or base code.
     */
    private void selectNearbyTarget() { //Handle the direction and mode to use.
        int action = 0;
        switch (direction) {
            case 0:
                action = (attackMode == 0) ? 33 : 3;
                break;
            case 1:
                action = (attackMode == 0) ? 31 : 1;
                break;
            case 2:
                action = (attackMode == 0) ? 30 : 2;
                break;
            case 3:
                action = (attackMode == 0) ? 32 : 0;
                break;
        }
        setAction(action, 8);
    }

    /**
     * The mapping is direction 0→3, 1→1, 2→2, 3→0, matching the base codes in the other switches.
     */
    private void returnToIdle() { // base action for the current direction
        int action = 0;
        switch (direction) {
            case 0: action = 3; break;
            case 1: action = 1; break;
            case 2: action = 2; break;
            case 3: action = 0; break;
        }
        setAction(action, 8);
    }

    /**
     * Advances the opponent's animation, then either pins it in place, picks a new walk or jump
     * animation from facing, moves it along a jump, or resolves a stun. If an exception is caught,
     * it falls back to animation 7 with aiState 9 and turns left.
     */
    private void updateOpponent() {
        active = (animPlayer.advance(GameApp.fp_deltatime) & 1) > 0;

        try {
            // State 14 holds the opponent at x 240 and at a y offset from its baseSpeeds entry,
            // skipping all other logic.
            if (aiState == 14) {
                posX[1] = toFixed(240);
                posY[1] = toFixed(55 + ScreenScale.toScreenY(baseSpeeds[GameApp.playerIndices[1]]));
                return;
            }

            // Compared against opponentRange for this opponent, so a higher range value makes
            // jumps likelier.
            int randomValue = RandomUtil.randomInRange(0, 90);

            if ((aiState == 1 || aiState == 2 || aiState == 9)
                    || (aiState == 0 || aiState == 15 || aiState == 16 || aiState == 17 || aiState == 18)) {
                if (!isJumpPose(currentAnim) && !isIdlePose(currentAnim)) {
                    int nextAction = 0;
                    switch (facing) {
                        // Facing 0..3 maps to 28, 26, 27, 25 when attackMode is 1, otherwise to 7,
                        // 5, 6, 4.
                        case 0: nextAction = (attackMode == 1) ? 28 : 7; break;
                        case 1: nextAction = (attackMode == 1) ? 26 : 5; break;
                        case 2: nextAction = (attackMode == 1) ? 27 : 6; break;
                        case 3: nextAction = (attackMode == 1) ? 25 : 4; break;
                    }

                    // Only alternate codes can become jumps, and only when the roll is under the
                    // range and the energy is above 20.0: 28→8, 26→9, 27→10, 25→11. That makes
                    // each jump case below match the facing it came from.
                    if (active || nextAction != currentAnim) {
                        if (nextAction == 28 && randomValue < opponentRange[GameApp.playerIndices[1]] && energy[2 + activeSide] > toFixed(20)) { nextAction = 8; }
                        if (nextAction == 26 && randomValue < opponentRange[GameApp.playerIndices[1]] && energy[2 + activeSide] > toFixed(20)) { nextAction = 9; }
                        if (nextAction == 27 && randomValue < opponentRange[GameApp.playerIndices[1]] && energy[2 + activeSide] > toFixed(20)) { nextAction = 10; }
                        if (nextAction == 25 && randomValue < opponentRange[GameApp.playerIndices[1]] && energy[2 + activeSide] > toFixed(20)) { nextAction = 11; }
                        setAnimation(nextAction);
                    }
                }
            }

            if (isJumpPose(currentAnim)) {

                // When the jump cycle completes, attackMode 1 hands off to wanderRandomly;
                // otherwise aiState becomes 1, which allows a new animation on the next tick.
                if (active) {
                    if (attackMode == 1) { wanderRandomly(); return; }
                    aiState = 1;
                } else {
                    switch(currentAnim) {
                        case 8: //Jump up.
                            // Each jump case moves only when facing still matches, so a facing
                            // change mid-jump freezes it.
                            if (facing == 0) {
                                posY[1] -= multiplyFixed(GameApp.fp_deltatime, accelRate);
                                if (arePointsClose()) { posX[1] += toFixed(jumpOffsets[animPlayer.frameIndex]); }
                                // Upward jumps stop at y = 145, and downward jumps stop at
                                // ScreenScale.performanceHeight.
                                if (fromFixed(posY[1]) < 145) { posY[1] = toFixed(145); }
                            }
                            break;
                        case 9: //Jump down.
                            if (facing == 1) {
                                posY[1] += multiplyFixed(GameApp.fp_deltatime, accelRate);
                                if (arePointsClose()) { posX[1] -= toFixed(jumpOffsets[animPlayer.frameIndex]); }
                                if (fromFixed(posY[1]) > ScreenScale.performanceHeight) { posY[1] = toFixed(ScreenScale.performanceHeight); }
                            }
                            break;
                        case 10:
                            if (facing == 2) {
                                // As with the player, index 6 reverses the horizontal direction of
                                // poses 10 and 11. x is clamped to 0 through background width
                                // minus sprite width.
                                if (GameApp.playerIndices[1] == 6) {
                                    posX[1] += multiplyFixed(GameApp.fp_deltatime, accelRate);
                                    if (arePointsClose()) { posY[1] -= toFixed(jumpOffsets[animPlayer.frameIndex]); }
                                    if (fromFixed(posX[1]) > backgroundImage.getWidth() - animPlayer.getWidth()) { posX[1] = toFixed(backgroundImage.getWidth() - animPlayer.getWidth()); }
                                } else {
                                    posX[1] -= multiplyFixed(GameApp.fp_deltatime, accelRate);
                                    if (arePointsClose()) { posY[1] += toFixed(jumpOffsets[animPlayer.frameIndex]); }
                                    if (fromFixed(posX[1]) < 0) { posX[1] = toFixed(0); }
                                }
                            }
                            break;
                        case 11:
                            if (facing == 3) {
                                if (GameApp.playerIndices[1] == 6) {
                                    posX[1] -= multiplyFixed(GameApp.fp_deltatime, accelRate);
                                    if (arePointsClose()) { posY[1] += toFixed(jumpOffsets[animPlayer.frameIndex]); }
                                    if (fromFixed(posX[1]) < 0) { posX[1] = toFixed(0); }
                                } else {
                                    posX[1] += multiplyFixed(GameApp.fp_deltatime, accelRate);
                                    if (arePointsClose()) { posY[1] -= toFixed(jumpOffsets[animPlayer.frameIndex]); }
                                    if (fromFixed(posX[1]) > backgroundImage.getWidth() - animPlayer.getWidth()) { posX[1] = toFixed(backgroundImage.getWidth() - animPlayer.getWidth()); }
                                }
                            }
                            break;
                    }
                }


            } else if (isWalking(currentAnim)) {
                if (aiState != 2) {
                    return;
                }

            } else if (isIdlePose(currentAnim) || isCrouchPose(currentAnim)) {
                // nothing to do for these animations

            } else if (isStunPose(currentAnim)) {
                // Stun is resolved only on a completed cycle. With aiCanRetreat and at home, a
                // velocity of at least 100.0 raises the attack level to 3. Otherwise a roll above
                // 50 at home sets level 2 for a velocity of at least 25.0 before braking, and any
                // other outcome plays idle.
                if (!active) {
                    return;
                }
                if (aiCanRetreat && isAtHome(1)) {
                    if (ballVelocity[1] >= toFixed(100)) { aiAttackLevel = 3; }
                    updateBrake();
                } else {
                    if ((randomValue = RandomUtil.randomInRange(0, 100)) > 50) {
                        if (isAtHome(1)) {
                            if (ballVelocity[1] >= toFixed(25)) { aiAttackLevel = 2; }
                            updateBrake();
                        } else {
                            playIdle();
                        }
                    } else {
                        playIdle();
                    }
                }
            } else if (isAttackPose(currentAnim)) {
                return;
            } else if (isHurtPose(currentAnim)) {
                return;
            } else if (isFallPose(currentAnim)) {
                // A falling opponent is put back at the same spot used for state 14.
                posX[1] = toFixed(240);
                posY[1] = toFixed(55 + ScreenScale.toScreenY(baseSpeeds[GameApp.playerIndices[1]]));
            }

        } catch (Exception e) {
            setAnimation(7);
            aiState = 9;
            turnLeft();
        }
    }

    /**
     * Alternate animation codes are folded for attackMode 0 and alternate pose codes for
     * attackMode 1, and both are folded when phase is 3 or 5. Codes outside 25–28 and 30–33, such
     * as 29 or 34, are left unchanged.
     */
    private void mirrorStates() { //Maps the alternate animation and pose values back to their base values
        if (attackMode == 0 || phase == 3 || phase == 5) {
            switch (currentAnim) {
                case 25: currentAnim = 4; break;
                case 26: currentAnim = 5; break;
                case 27: currentAnim = 6; break;
                case 28: currentAnim = 7; break;
                case 30: currentAnim = 2; break;
                case 31: currentAnim = 1; break;
                case 32: currentAnim = 0; break;
                case 33: currentAnim = 3; break;
            }
        }

        if (attackMode == 1 || phase == 3 || phase == 5) {
            switch (pose) {
                case 25: pose = 4; break;
                case 26: pose = 5; break;
                case 27: pose = 6; break;
                case 28: pose = 7; break;
                case 30: pose = 2; break;
                case 31: pose = 1; break;
                case 32: pose = 0; break;
                case 33: pose = 3; break;
            }
        }
    }
}
