/*
 * Runs one match screen in which a player character and a computer opponent move around a court,
 * each with an integer action code that picks its animation and decides how its position changes.
 * The positions are kept in the two-entry arrays ballStartX and ballStartY, with index 0 for the
 * player and index 1 for the opponent. updateHero and updateOpponent each advance their
 * character's animation and then apply the movement for the current action. Bit 0 of the
 * animation's advance result is read as the cue to switch to a follow-up action through setAction
 * or playAnimation. remapActions turns the running variants 25 to 28 and 30 to 33 back into the
 * plain codes 4 to 7 and 0 to 3, and updatePaddle scrolls camX to follow the player.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

// Positions and speeds are 16.16 fixed-point values.
public final class PlayScreen extends BaseScreen implements InputListener {

    public static Image image;
    public KeyState dashKey = new KeyState(true);
    public KeyState flipKey = new KeyState(true);
    public Animation basketballSprite;
    public Animation clockSprite;
    public Animation centerAnimation;
    public static int gameMode2 = -1;
    /**
     * Horizontal scroll offset in whole pixels, not 16.16. updatePaddle moves it one pixel per
     * call and keeps it between minPaddleX and maxPaddleX.
     */
    public int camX = Scale.scaleX(30);
    public int minPaddleX = Scale.scaleX(10);
    /**
     * This uses minPaddleX, so minPaddleX must stay declared above it, because instance fields are
     * set in source order. If scaleX(300) gave 300 on a 176-pixel-wide screen, the value would be
     * 300 - 176 - 10 = 114.
     */
    public int maxPaddleX = Scale.scaleX(300) - Scale.screenWidth - minPaddleX;
    public int baseY = Scale.scaleX(64);
    public static final int finishLineX = Scale.scaleX(150);
    public static final int finishLineY = Scale.scaleY(150);
    public static final int aimX1 = Scale.scaleX(70);
    public static final int aimX2 = Scale.scaleX(236);
    /**
     * This copies finishLineY, so it depends on finishLineY being declared and set earlier among
     * the static initialisers.
     */
    public static final int bottomY = PlayScreen.finishLineY;
    public static final int bottomY2 = Scale.scaleY(300);
    public static final int barHeight = Scale.scaleY(40);
    public static final int barWidth = Scale.scaleX(54);
    /**
     * Index 0 is the player and index 1 the opponent, both in 16.16. The update code below
     * converts them to pixels with x >> 16, negating around the shift so that negative values
     * round toward zero.
     */
    public int[] ballStartX = new int[2];
    public int[] ballStartY = new int[2];
    /**
     * The opponent reads entry 2 + ballFrame and compares it against 1310720, which is 20 in
     * 16.16.
     */
    public int[] energy = new int[4];
    public int ballFrame = 0;
    /**
     * Entry 1 is compared against 6553600 (100 in 16.16) and 1638400 (25 in 16.16) to choose the
     * special-move bonus.
     */
    public int[] boostTimers = new int[2];
    public int mode = 0;
    public int mode2 = 0;
    public int phase = 0;
    /**
     * Player facing, 0 to 3. After a jump, crouch or turn, the switch statements use it to pick
     * the next stand or walk action.
     */
    public int dir = 1;
    public int moveSpeed = FixedParser.parse("80");
    public int chaseSpeed = FixedParser.parse("80");
    /**
     * Per-step vertical speed for the player's actions 8 and 9. dashSpeed below is the horizontal
     * speed for actions 10 and 11.
     */
    public int brake = FixedParser.parse("80");
    public int dashSpeed = FixedParser.parse("112");
    public int turnSpeed = FixedParser.parse("35");
    public int dashSpeed2 = FixedParser.parse("45");
    /**
     * Opponent facing, 0 to 3. Its jump move only happens when this matches the action: 0 for 8, 1
     * for 9, 2 for 10 and 3 for 11.
     */
    public int direction = 1;
    public int attackTimer = 0;
    public int guardTimer = 0;
    public int coinCount = 0;
    public int blockTimer = 0;
    public int fouls = 0;
    public int bonusTimer = 0;
    public int action = 0;
    public int pendingAction = 0;
    public boolean actionLocked = false;
    public boolean autoTurn = false;
    public boolean flashing = false;
    public int friction = FixedParser.parse("0.6");
    /**
     * Opponent state. Value 14 pins the opponent to a fixed spot, and the catch block in
     * updateOpponent sets it to 9.
     */
    public int state = 0;
    public Character hero;
    public Character opponent;
    public static int[] shotAngles;
    public static int[] damageTable;
    public static int[] lengthTable;
    public boolean isFading = false;
    public boolean comboBreak = false;
    public int bonus;
    public boolean fastMode;
    public int ballDY;
    public int ballDZ;
    public int fallFrames;
    public int delay;
    public int netX;
    /**
     * Sidestep distance in pixels, indexed by the current animation frame. Moves add it to the
     * cross axis when the two characters are close.
     */
    public int[] gravity;

    // Advances the player's animation and applies the movement of the current action.
    private void updateHero() {
        // Any exception in the body makes the method return without further work, so the flashing
        // and ballDY updates at the end are skipped for that step.
        try {
            int step = Application.speedFactor;
            if (flashing && !isFading) {
                // While the player flashes and no fade is running, the animation advances at half
                // the step, for example 4 becomes 2.
                step >>= 1;
            }
            // Bit 0 of the advance result is read as the signal to leave the current action for
            // its follow-up.
            actionLocked = (hero.advance(step) & 1) > 0;
            if (!isJumpAction(action)) {
                comboBreak = false;
            }
            if (!isMoveAction(action)) {
                if (isJumpAction(action)) {
                    comboBreak = true;
                    // The pre-move position is saved so that a move which crosses the court lines
                    // can be undone on one axis.
                    int startX = ballStartX[0];
                    int startY = ballStartY[0];
                    // Character 6 swaps the meanings of actions 10 and 11, so for that character
                    // action 10 moves right.
                    if (action == 10 && GameApp.selectedCharacters[0] != 6 || action == 11 && GameApp.selectedCharacters[0] == 6) {
                        // Subtracts the 16.16 product of speedFactor and dashSpeed. The 64-bit
                        // multiply keeps the product from overflowing before the 16-bit shift
                        // back.
                        ballStartX[0] -= ((Application.speedFactor ^ dashSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * dashSpeed >> 16)
                                : (int) ((long) Application.speedFactor * dashSpeed >> 16);
                        // Tests whether the player lies within half the opponent's height above or
                        // below it, with the half height converted to 16.16.
                        if (ballStartY[0] >= ballStartY[1] - (opponent.getHeight() >> 1 < 0 ? -(-(opponent.getHeight() >> 1) << 16) : opponent.getHeight() >> 1 << 16)
                                && ballStartY[0] <= ballStartY[1] + (opponent.getHeight() >> 1 < 0 ? -(-(opponent.getHeight() >> 1) << 16) : opponent.getHeight() >> 1 << 16)
                                && isPairClose() && ballStartX[0] > ballStartX[1]) {
                            // The player has hit the opponent from the right, so it slides down by
                            // the sidestep for its current frame instead of stopping.
                            ballStartY[0] += gravity[hero.frame] < 0 ? -(-gravity[hero.frame] << 16) : gravity[hero.frame] << 16;
                        }
                        // The left-line test uses the pixel position less half the player's width
                        // and the camera offset. If the test fails, only X returns to the saved
                        // value, so any sidestep on Y remains.
                        if (!isAboveLeftLine((ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - (hero.getWidth() >> 1) - camX,
                                ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16)) {
                            ballStartX[0] = startX;
                        }
                    }
                    // This is the mirror of the block above. It moves right and sidesteps up when
                    // the player is left of the opponent.
                    if (action == 11 && GameApp.selectedCharacters[0] != 6 || action == 10 && GameApp.selectedCharacters[0] == 6) {
                        ballStartX[0] += ((Application.speedFactor ^ dashSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * dashSpeed >> 16)
                                : (int) ((long) Application.speedFactor * dashSpeed >> 16);
                        if (ballStartY[0] >= ballStartY[1] - (opponent.getHeight() >> 1 < 0 ? -(-(opponent.getHeight() >> 1) << 16) : opponent.getHeight() >> 1 << 16)
                                && ballStartY[0] <= ballStartY[1] + (opponent.getHeight() >> 1 < 0 ? -(-(opponent.getHeight() >> 1) << 16) : opponent.getHeight() >> 1 << 16)
                                && isPairClose() && ballStartX[0] < ballStartX[1]) {
                            ballStartY[0] -= gravity[hero.frame] < 0 ? -(-gravity[hero.frame] << 16) : gravity[hero.frame] << 16;
                        }
                        // Unlike the left test, this one does not subtract half the player's
                        // width.
                        if (!isAboveRightLine((ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX,
                                ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16)) {
                            ballStartX[0] = startX;
                        }
                    }
                    // Action 8 moves the player up by brake. Action 9 below moves it down.
                    if (action == 8) {
                        ballStartY[0] -= ((Application.speedFactor ^ brake) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * brake >> 16)
                                : (int) ((long) Application.speedFactor * brake >> 16);
                        if (ballStartX[0] >= ballStartX[1] - (opponent.getWidth() >> 1 < 0 ? -(-(opponent.getWidth() >> 1) << 16) : opponent.getWidth() >> 1 << 16)
                                && ballStartX[0] <= ballStartX[1] + (opponent.getWidth() >> 1 < 0 ? -(-(opponent.getWidth() >> 1) << 16) : opponent.getWidth() >> 1 << 16)
                                && isPairClose() && ballStartY[0] > ballStartY[1]) {
                            ballStartX[0] += gravity[hero.frame] < 0 ? -(-gravity[hero.frame] << 16) : gravity[hero.frame] << 16;
                        }
                        // The player cannot go above finishLineY. For example, with finishLineY at
                        // 150 and the player at pixel 148, Y is reset to 150 << 16.
                        if ((ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) < finishLineY) {
                            ballStartY[0] = finishLineY < 0 ? -(-finishLineY << 16) : finishLineY << 16;
                        }
                        // Both line tests restore only Y, so an X sidestep made earlier in this
                        // step is kept.
                        if (!isAboveLeftLine((ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX,
                                ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16)) {
                            ballStartY[0] = startY;
                        }
                        if (!isAboveRightLine((ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX,
                                ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16)) {
                            ballStartY[0] = startY;
                        }
                    }
                    if (action == 9) {
                        ballStartY[0] += ((Application.speedFactor ^ brake) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * brake >> 16)
                                : (int) ((long) Application.speedFactor * brake >> 16);
                        if (ballStartX[0] >= ballStartX[1] - (opponent.getWidth() >> 1 < 0 ? -(-(opponent.getWidth() >> 1) << 16) : opponent.getWidth() >> 1 << 16)
                                && ballStartX[0] <= ballStartX[1] + (opponent.getWidth() >> 1 < 0 ? -(-(opponent.getWidth() >> 1) << 16) : opponent.getWidth() >> 1 << 16)
                                && isPairClose() && ballStartY[0] < ballStartY[1]) {
                            ballStartX[0] -= gravity[hero.frame] < 0 ? -(-gravity[hero.frame] << 16) : gravity[hero.frame] << 16;
                        }
                        // This keeps the downward move no lower than bottomY2.
                        if ((ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) > bottomY2) {
                            ballStartY[0] = bottomY2 < 0 ? -(-bottomY2 << 16) : bottomY2 << 16;
                        }
                    }
                    // When the jump ends, the next action follows dir. In mode 0, outside phases 3
                    // and 5, it is a running variant from 30 to 33, and otherwise a plain action
                    // from 0 to 3.
                    if (actionLocked) {
                        int nextAction = 0;
                        switch (dir) {
                        case 0:
                            if (mode == 0 && phase != 3 && phase != 5) {
                                nextAction = 33;
                            } else {
                                nextAction = 3;
                            }
                            break;

                        case 1:
                            if (mode == 0 && phase != 3 && phase != 5) {
                                nextAction = 31;
                            } else {
                                nextAction = 1;
                            }
                            break;

                        case 2:
                            if (mode == 0 && phase != 3 && phase != 5) {
                                nextAction = 30;
                            } else {
                                nextAction = 2;
                            }
                            break;

                        case 3:
                            if (mode == 0 && phase != 3 && phase != 5) {
                                nextAction = 32;
                            } else {
                                nextAction = 0;
                            }
                            break;

                        default:
                            break;
                        }
                        setAction(nextAction, 8);
                    }
                } else {
                    // At the end of the animation, the player holds on its second-to-last frame.
                    // fire(0) runs unless phase is 2, and the method returns before the flashing
                    // update.
                    if (isDeadAction(action)) {
                        if (actionLocked) {
                            hero.frame = hero.frameCount - 2;
                            if (phase != 2) {
                                fire(0);
                            }
                            return;
                        }
                        // The target X is finishLineX plus the character's scaled damageTable
                        // offset, in 16.16. The entry moved is ballStartX[mode], not always the
                        // player's.
                        int targetX = finishLineX + Scale.scaleX(damageTable[GameApp.selectedCharacters[0]]) < 0
                                ? -(-(finishLineX + Scale.scaleX(damageTable[GameApp.selectedCharacters[0]])) << 16)
                                : finishLineX + Scale.scaleX(damageTable[GameApp.selectedCharacters[0]]) << 16;
                        if (ballStartX[mode] > targetX) {
                            // Moving left uses scaleX(8) pixels per call, while moving right below
                            // uses a fixed 524288, which is 8 << 16. Both are clamped so they
                            // never overshoot the target.
                            ballStartX[mode] -= Scale.scaleX(8) < 0 ? -(-Scale.scaleX(8) << 16) : Scale.scaleX(8) << 16;
                            if (ballStartX[mode] < targetX) {
                                ballStartX[mode] = targetX;
                            }
                            return;
                        }
                        if (ballStartX[mode] < targetX) {
                            ballStartX[mode] += 524288;
                            if (ballStartX[mode] > targetX) {
                                ballStartX[mode] = targetX;
                            }
                        }
                        return;
                    }
                    if (isSpecialAction(action)) {
                        if (actionLocked) {
                            // A finished special action becomes action 29, which sets flashing at
                            // the end of this method.
                            setAction(29, 8);
                        }
                    } else if (isAimAction(action)) {
                        // The trajectory is computed when the animation reaches three frames
                        // before its end, and then the walk animation takes over.
                        if (hero.frame == hero.frameCount - 3) {
                            computeTrajectory();
                            playWalkAnimation();
                        }
                    } else if (isFallAction(action)) {
                        if (actionLocked) {
                            // The player stays in the fall action for several locked updates.
                            // delay counts 0 to 5, and on the seventh locked update it is 6, which
                            // is greater than 5, so the player stands and delay resets.
                            if (delay > 5) {
                                playStandAnimation();
                                delay = 0;
                            } else {
                                delay++;
                            }
                        }
                    } else if (isStunned(action)) {
                        // fallFrames works as a two-stage bounce. Stage 1 raises Y until it
                        // reaches ballDZ pixels, and stage 2 lowers Y until it reaches ballDY,
                        // both at turnSpeed per step scaled by speedFactor.
                        if (fallFrames != 0) {
                            if (fallFrames == 1) {
                                // Action 34 is set again on every step of stage 1.
                                setAction(34, 8);
                                if (ballStartY[0] > (ballDZ < 0 ? -(-ballDZ << 16) : ballDZ << 16)) {
                                    ballStartY[0] -= ((Application.speedFactor ^ turnSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * turnSpeed >> 16) : (int) ((long) Application.speedFactor * turnSpeed >> 16);
                                } else {
                                    fallFrames = 2;
                                }
                            } else if (fallFrames == 2) {
                                if (ballStartY[0] < (ballDY < 0 ? -(-ballDY << 16) : ballDY << 16)) {
                                    ballStartY[0] += ((Application.speedFactor ^ turnSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * turnSpeed >> 16) : (int) ((long) Application.speedFactor * turnSpeed >> 16);
                                } else {
                                    hero.frame = 0;
                                    // When the player lands, the animation restarts at frame 0 and
                                    // moves to action 12 in phase 0, or action 1 otherwise.
                                    setAction(phase == 0 ? 12 : 1, 8);
                                    fallFrames = 0;
                                }
                            }
                        }
                    } else if (isTurning(action)) {
                        if (actionLocked) {
                            playStandAnimation();
                        }
                    } else if (isCrouchAction(action) && actionLocked) {
                        // netX makes the crouch play twice: the first lock replays the action, and
                        // the second lock picks the follow-up.
                        if (netX < 1) {
                            setAction(action, 8);
                            netX++;
                        } else {
                            // netX is reset so that the next crouch again plays twice. In mode 0
                            // the follow-up is a plain stand action from 0 to 3, and otherwise an
                            // action from 17 to 20.
                            netX = 0;
                            int nextAction = 0;
                            switch (dir) {
                            case 0:
                                if (mode == 0) {
                                    nextAction = 3;
                                } else {
                                    nextAction = 20;
                                }
                                break;

                            case 1:
                                if (mode == 0) {
                                    nextAction = 1;
                                } else {
                                    nextAction = 17;
                                }
                                break;

                            case 2:
                                if (mode == 0) {
                                    nextAction = 2;
                                } else {
                                    nextAction = 18;
                                }
                                break;

                            case 3:
                                if (mode == 0) {
                                    nextAction = 0;
                                } else {
                                    nextAction = 19;
                                }
                                break;

                            default:
                                break;
                            }
                            setAction(nextAction, 8);
                        }
                    }
                }
            }
            // Action 29 turns flashing on, aim actions keep its current value, and every other
            // action turns it off. The flag halves the next step's animation speed.
            if (action == 29) {
                flashing = true;
            } else if (!isAimAction(action)) {
                flashing = false;
            }
            // ballDY only keeps its value while the stunned bounce runs.
            if (!isStunned(action)) {
                ballDY = 0;
            }
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Picks the standing action from dir: a running variant from 30 to 33 in mode 0, and otherwise
     * 0 to 3. It matches the post-jump choice except that it does not check phase.
     */
    private void playStandAnimation() {
        int nextAction = 0;
        switch (dir) {
        case 0:
            if (mode == 0) {
                nextAction = 33;
            } else {
                nextAction = 3;
            }
            break;

        case 1:
            if (mode == 0) {
                nextAction = 31;
            } else {
                nextAction = 1;
            }
            break;

        case 2:
            if (mode == 0) {
                nextAction = 30;
            } else {
                nextAction = 2;
            }
            break;

        case 3:
            if (mode == 0) {
                nextAction = 32;
            } else {
                nextAction = 0;
            }
            break;

        default:
            break;
        }
        setAction(nextAction, 8);
    }

    /**
     * Picks the plain action for dir with no mode check. dir 0 maps to 3, 1 to 1, 2 to 2 and 3 to
     * 0.
     */
    private void playWalkAnimation() {
        int nextAction = 0;
        switch (dir) {
        case 0:
            nextAction = 3;
            break;

        case 1:
            nextAction = 1;
            break;

        case 2:
            nextAction = 2;
            break;

        case 3:
            nextAction = 0;
            break;

        default:
            break;
        }
        setAction(nextAction, 8);
    }

    // Advances the opponent's animation and applies the movement of its current action.
    private void updateOpponent() {
        // This runs outside the try, so an exception from advance is not caught here. Bit 0 marks
        // that the opponent's current animation has ended.
        autoTurn = (opponent.advance(Application.speedFactor) & 1) > 0;
        try {
            // In state 14 the opponent is pinned at x = scaleX(150) and y = 55 +
            // scaleY(lengthTable[character]) in 16.16, and no other update runs.
            if (state == 14) {
                ballStartX[1] = Scale.scaleX(150) < 0 ? -(-Scale.scaleX(150) << 16) : Scale.scaleX(150) << 16;
                ballStartY[1] = 55 + Scale.scaleY(lengthTable[GameApp.selectedCharacters[1]]) < 0 ? -(-(55 + Scale.scaleY(lengthTable[GameApp.selectedCharacters[1]])) << 16)
                        : 55 + Scale.scaleY(lengthTable[GameApp.selectedCharacters[1]]) << 16;
                return;
            }
            // A single roll decides whether a running move becomes a jump on this step.
            int chance = Draw.range(0, 90);
            // In the listed states, and when not already jumping, idle or turning, the opponent
            // chooses a walk action for its direction: 25 to 28 in mode 1 and 4 to 7 otherwise.
            if ((state == 1 || state == 2 || state == 9 || state == 0 || state == 15 || state == 16 || state == 17 || state == 18) && !isJumpAction(pendingAction)
                    && !isIdleOrTurn(pendingAction)) {
                int nextAction = 0;
                switch (direction) {
                case 0:
                    if (mode == 1) {
                        nextAction = 28;
                    } else {
                        nextAction = 7;
                    }
                    break;

                case 1:
                    if (mode == 1) {
                        nextAction = 26;
                    } else {
                        nextAction = 5;
                    }
                    break;

                case 2:
                    if (mode == 1) {
                        nextAction = 27;
                    } else {
                        nextAction = 6;
                    }
                    break;

                case 3:
                    if (mode == 1) {
                        nextAction = 25;
                    } else {
                        nextAction = 4;
                    }
                    break;

                default:
                    break;
                }
                // The animation is restarted only when the previous one ended or the choice
                // changed, so an unchanged walk keeps playing.
                if (autoTurn || nextAction != pendingAction) {
                    // In mode 1, a roll below the character's shotAngles entry combined with
                    // enough energy turns the running variant into the jump for that direction.
                    // For example, direction 0 gives 28, which becomes 8. The plain walks 4 to 7
                    // are never upgraded.
                    if (nextAction == 28 && chance < shotAngles[GameApp.selectedCharacters[1]] && energy[2 + ballFrame] > 1310720) {
                        nextAction = 8;
                    }
                    if (nextAction == 26 && chance < shotAngles[GameApp.selectedCharacters[1]] && energy[2 + ballFrame] > 1310720) {
                        nextAction = 9;
                    }
                    if (nextAction == 27 && chance < shotAngles[GameApp.selectedCharacters[1]] && energy[2 + ballFrame] > 1310720) {
                        nextAction = 10;
                    }
                    if (nextAction == 25 && chance < shotAngles[GameApp.selectedCharacters[1]] && energy[2 + ballFrame] > 1310720) {
                        nextAction = 11;
                    }
                    playAnimation(nextAction);
                }
            }
            if (isJumpAction(pendingAction)) {
                // When the jump animation ends, mode 1 hands off to onOpponentMoveEnd, and
                // otherwise the state returns to 1.
                if (autoTurn) {
                    if (mode == 1) {
                        onOpponentMoveEnd();
                    } else {
                        state = 1;
                    }
                } else {
                    switch (pendingAction) {
                    case 8:
                        if (direction == 0) {
                            // The opponent uses moveSpeed in 16.16, scaled by speedFactor, and
                            // sidesteps by gravity[frame] on X when close to the player.
                            ballStartY[1] -= ((Application.speedFactor ^ moveSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * moveSpeed >> 16) : (int) ((long) Application.speedFactor * moveSpeed >> 16);
                            if (isPairClose()) {
                                ballStartX[1] += gravity[opponent.frame] < 0 ? -(-gravity[opponent.frame] << 16) : gravity[opponent.frame] << 16;
                            }
                            if ((ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16) < finishLineY) {
                                ballStartY[1] = finishLineY < 0 ? -(-finishLineY << 16) : finishLineY << 16;
                            }
                        }
                        break;

                    case 9:
                        if (direction == 1) {
                            ballStartY[1] += ((Application.speedFactor ^ moveSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * moveSpeed >> 16) : (int) ((long) Application.speedFactor * moveSpeed >> 16);
                            if (isPairClose()) {
                                ballStartX[1] -= gravity[opponent.frame] < 0 ? -(-gravity[opponent.frame] << 16) : gravity[opponent.frame] << 16;
                            }
                            // The downward move is clamped to the screen height, while the
                            // player's downward move uses bottomY2.
                            if ((ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16) > Scale.screenHeight) {
                                ballStartY[1] = Scale.screenHeight < 0 ? -(-Scale.screenHeight << 16) : Scale.screenHeight << 16;
                            }
                        }
                        break;

                    case 10:
                        if (direction == 2) {
                            // For character 6, action 10 moves right and is clamped so the sprite
                            // stays inside the background image's width.
                            if (GameApp.selectedCharacters[1] == 6) {
                                ballStartX[1] += ((Application.speedFactor ^ moveSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * moveSpeed >> 16) : (int) ((long) Application.speedFactor * moveSpeed >> 16);
                                if (isPairClose()) {
                                    ballStartY[1] -= gravity[opponent.frame] < 0 ? -(-gravity[opponent.frame] << 16) : gravity[opponent.frame] << 16;
                                }
                                if ((ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16) > image.getWidth() - opponent.getWidth()) {
                                    ballStartX[1] = image.getWidth() - opponent.getWidth() < 0 ? -(-(image.getWidth() - opponent.getWidth()) << 16)
                                            : image.getWidth() - opponent.getWidth() << 16;
                                }
                                break;
                            }
                            ballStartX[1] -= ((Application.speedFactor ^ moveSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * moveSpeed >> 16) : (int) ((long) Application.speedFactor * moveSpeed >> 16);
                            if (isPairClose()) {
                                ballStartY[1] += gravity[opponent.frame] < 0 ? -(-gravity[opponent.frame] << 16) : gravity[opponent.frame] << 16;
                            }
                            // Moving left stops at pixel 0.
                            if ((ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16) < 0) {
                                ballStartX[1] = 0;
                            }
                        }
                        break;

                    case 11:
                        if (direction == 3) {
                            if (GameApp.selectedCharacters[1] == 6) {
                                ballStartX[1] -= ((Application.speedFactor ^ moveSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * moveSpeed >> 16) : (int) ((long) Application.speedFactor * moveSpeed >> 16);
                                if (isPairClose()) {
                                    ballStartY[1] += gravity[opponent.frame] < 0 ? -(-gravity[opponent.frame] << 16) : gravity[opponent.frame] << 16;
                                }
                                if ((ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16) < 0) {
                                    ballStartX[1] = 0;
                                }
                                break;
                            }
                            ballStartX[1] += ((Application.speedFactor ^ moveSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * moveSpeed >> 16) : (int) ((long) Application.speedFactor * moveSpeed >> 16);
                            if (isPairClose()) {
                                ballStartY[1] -= gravity[opponent.frame] < 0 ? -(-gravity[opponent.frame] << 16) : gravity[opponent.frame] << 16;
                            }
                            if ((ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16) > image.getWidth() - opponent.getWidth()) {
                                ballStartX[1] = image.getWidth() - opponent.getWidth() < 0 ? -(-(image.getWidth() - opponent.getWidth()) << 16)
                                        : image.getWidth() - opponent.getWidth() << 16;
                            }
                        }
                        break;

                    default:
                        break;
                    }
                }
            } else if (isMoveAction(pendingAction)) {
                // move actions need no update here
            } else if (!isIdleOrTurn(pendingAction) && !isCrouchAction(pendingAction)) {
                if (isSpecialAction(pendingAction)) {
                    // The choice is made only once the special animation has ended.
                    if (autoTurn) {
                        if (fastMode && canUseSpecial(1)) {
                            // bonus becomes 3 when boostTimers[1] is at least 100 in 16.16. Below
                            // that, bonus keeps whatever value it had before.
                            if (boostTimers[1] >= 6553600) {
                                bonus = 3;
                            }
                            performSpecialMove();
                        } else {
                            // Without fastMode, a roll above 50 tries the special move, with bonus
                            // 2 when boostTimers[1] is at least 25 in 16.16. Otherwise the
                            // opponent makes a normal move.
                            int roll = Draw.range(0, 100);
                            if (roll > 50) {
                                if (canUseSpecial(1)) {
                                    if (boostTimers[1] >= 1638400) {
                                        bonus = 2;
                                    }
                                    performSpecialMove();
                                } else {
                                    performNormalMove();
                                }
                            } else {
                                performNormalMove();
                            }
                        }
                    }
                } else if (!isAimAction(pendingAction) && !isStunned(pendingAction) && isDeadAction(pendingAction)) {
                    // A dead pending action puts the opponent back at the same spot used for state
                    // 14.
                    ballStartX[1] = Scale.scaleX(150) < 0 ? -(-Scale.scaleX(150) << 16) : Scale.scaleX(150) << 16;
                    ballStartY[1] = 55 + Scale.scaleY(lengthTable[GameApp.selectedCharacters[1]]) < 0 ? -(-(55 + Scale.scaleY(lengthTable[GameApp.selectedCharacters[1]])) << 16)
                            : 55 + Scale.scaleY(lengthTable[GameApp.selectedCharacters[1]]) << 16;
                }
            }
        } catch (Exception exception) {
            // Unlike updateHero, a failure here does not leave the opponent as it was. It plays
            // action 7, sets state 9 and calls moveUp().
            playAnimation(7);
            state = 9;
            moveUp();
        }
    }

    // Maps the running variants of the walk and stand actions back to their plain forms.
    private void remapActions() {
        // In mode 0, or in phase 3 or 5, the opponent's running codes collapse to plain ones: 25
        // to 28 become 4 to 7, and 30 to 33 become 0 to 3. In phases 3 and 5 both characters are
        // collapsed.
        if (mode == 0 || phase == 3 || phase == 5) {
            switch (pendingAction) {
            case 25:
                pendingAction = 4;
                break;

            case 26:
                pendingAction = 5;
                break;

            case 27:
                pendingAction = 6;
                break;

            case 28:
                pendingAction = 7;
                break;

            case 30:
                pendingAction = 2;
                break;

            case 31:
                pendingAction = 1;
                break;

            case 32:
                pendingAction = 0;
                break;

            case 33:
                pendingAction = 3;
                break;

            default:
                break;
            }
        }
        // In mode 1 the player's action is collapsed the same way. Case 28 uses break rather than
        // return, which has the same effect because nothing follows the switch.
        if (mode == 1 || phase == 3 || phase == 5) {
            switch (action) {
            case 25:
                action = 4;
                return;

            case 26:
                action = 5;
                return;

            case 27:
                action = 6;
                return;

            case 28:
                action = 7;
                break;

            case 30:
                action = 2;
                return;

            case 31:
                action = 1;
                return;

            case 32:
                action = 0;
                return;

            case 33:
                action = 3;
                return;

            default:
                break;
            }
        }
    }

    // Scrolls the camera one step towards the player when it nears either edge.
    private void updatePaddle() {
        // The target keeps the player a quarter of a screen from the left edge. For example, a
        // player at pixel 240 on a 176-pixel screen gives a target of 196.
        int targetX = (ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - (Scale.screenWidth >> 2);
        // The camera follows only when the player is right of scaleX(200) or left of scaleX(100).
        // Between those points camX does not change.
        if ((ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) > Scale.scaleX(200)) {
            if (camX < targetX) {
                // It moves one pixel per call, so in the example above camX goes from 30 to 31 and
                // needs many frames to reach 196.
                camX++;
            }
            if (camX > maxPaddleX) {
                camX = maxPaddleX;
            }
        }
        if ((ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) < Scale.scaleX(100)) {
            if (camX > targetX) {
                camX--;
            }
            // Each bound is applied only in its own branch. The upper bound is checked only while
            // the player is past scaleX(200).
            if (camX < minPaddleX) {
                camX = minPaddleX;
            }
        }
    }
}
