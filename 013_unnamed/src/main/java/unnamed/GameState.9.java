/*
 * Drives two animated figures on a scrolling field: slot 0 of the position arrays follows
 * currentAction through ambientPlayer, and slot 1 follows aiKey through bodyAnimator, with both
 * moving in 16.16 fixed point. updatePlayer and updateEnemyAi read bit 0 of each animator's update
 * result as the end-of-animation flag and use it to chain pose changes through setArmAction and
 * setAction. Per-frame steps are scaled by Application.frameScale. When one figure walks into the
 * other, arePointsClose and a half-width or half-height overlap band deflect the mover across its
 * path by accelTable. advance scrolls offsetX after the first figure, and applyAcceleration adds
 * runSpeed to both Y positions while they are at or above groundY + 8.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

/**
 * Every field is public and changed in place by the methods below; no method returns a value.
 */
public final class GameState extends Container implements Updatable {

    /**
     * Only images[0] is read here: four times its width, less bodyAnimator's width, is the
     * right-hand limit for the second figure's X in aiKey 10 and 11.
     */
    public static Image[] images;

    public WidgetWrapper collisionFlag = new WidgetWrapper(true);
    public WidgetWrapper cooldownTimer = new WidgetWrapper(true);
    public WidgetWrapper spawnTimer = new WidgetWrapper(true);
    public WidgetWrapper bottomWidget = new WidgetWrapper(true);

    public Sprite playerSprite;
    public Sprite accuracyArrowSprite;
    public Sprite clockSprite;

    /**
     * Horizontal scroll in pixels. Pixel X positions have it subtracted before the isLeftOfLine
     * and isRightOfLine checks, and advance moves it by one pixel per call, between marginLeft and
     * bottomY.
     */
    public int offsetX = MainCanvas.scaleX(30);
    public int offsetY = 0;
    /**
     * Lowest value advance lets offsetX reach.
     */
    public int marginLeft = MainCanvas.scaleX(10);
    /**
     * Highest value advance lets offsetX reach: the scaled width 270 less the screen width and
     * marginLeft. For example, if scaleX returned its input on a 240-wide screen with margin 10,
     * the cap would be 20.
     */
    public int bottomY = MainCanvas.scaleX(270) - MainCanvas.screenWidth - marginLeft;

    /**
     * Smallest pixel Y the first figure may reach in action 8, and the second in aiKey 8.
     * applyAcceleration treats groundY + 8 as the line at or above which it adds runSpeed.
     */
    public static final int groundY = MainCanvas.scaleY(136);
    public static final int bottomLimit = MainCanvas.scaleX(220);
    public static final int baseTargetY = GameState.groundY;
    /**
     * Largest pixel Y for the first figure while it moves down in action 9.
     */
    public static final int bottomY2 = MainCanvas.scaleY(300);
    public static final int barWidth = MainCanvas.scaleX(125);
    public static final int barWidth2 = MainCanvas.scaleX(54);
    public static final int barHeight2 = MainCanvas.scaleY(32);

    // positions are kept in 16.16 fixed point
    public int[] posX = new int[2];
    /**
     * Index 0 belongs to the figure driven by currentAction and ambientPlayer, index 1 to the one
     * driven by aiKey and bodyAnimator; posX uses the same indexes.
     */
    public int[] posY = new int[2];

    /**
     * Only energy[2 + activeRow] is read here, as 16.16. It must exceed 20 << 16 (20.0) before the
     * AI may turn a mode2 == 1 pose into action 8 to 11.
     */
    public int[] energy = new int[4];
    /**
     * Selects energy[2] or energy[3]. A value of 2 or more would index past the array, and
     * updateEnemyAi's catch would then take its recovery path.
     */
    public int activeRow = 0;

    /**
     * distances[1] is read as 16.16 in the hurt-pose AI: at least 100.0 (6553600) sets dropTimer
     * to 3 on the canJump path, and at least 25.0 (1638400) sets it to 2 on the random path.
     */
    public int[] distances = new int[2];

    /**
     * Read as 0 or 1. It decides which figure uses the 30-33 and 25-28 pose variants, which key
     * mirrorActions folds, and which posX slot the dead pose slides.
     */
    public int mode2 = 0;
    public int currentY = 0;
    /**
     * Phases 3 and 5 force plain poses for the first figure and make mirrorActions fold both keys.
     * Phase 2 keeps the dead pose from calling startJump, and phase 0 picks action 12 after an
     * attack.
     */
    public int phase = 0;

    /**
     * Facing of the first figure, 0 to 3. Each switch on it maps 0, 1, 2, 3 to actions 3, 1, 2, 0
     * or their variants; any other value leaves action 0.
     */
    public int direction = 1;

    public int actionState = 0;
    /**
     * Per-frame step of the second figure in aiKey 8 to 11, multiplied by Application.frameScale
     * through FixedMath.mulSigned and added straight to the 16.16 position.
     */
    public int walkSpeed = FixedMath.parse("60");
    /**
     * Added to both Y positions by applyAcceleration.
     */
    public int runSpeed = FixedMath.parse("60");
    /**
     * Vertical step of the first figure in actions 8 and 9.
     */
    public int dribbleSpeed = FixedMath.parse("60");
    /**
     * Horizontal step of the first figure in actions 10 and 11.
     */
    public int jumpPower = FixedMath.parse("92");
    /**
     * Vertical step while an attack pose rises to ballXOffset and falls back to ballX.
     */
    public int ballRadius = FixedMath.parse("15");
    public int grabSpeed = FixedMath.parse("25");

    /**
     * Facing of the second figure, 0 to 3. It selects aiKey 28/26/27/25 or 7/5/6/4, and each
     * movement case 8, 9, 10, 11 moves only while direction2 is 0, 1, 2, 3 respectively.
     */
    public int direction2 = 1;

    public int cooldownU = 0;

    public int cooldownV = 0;

    public int actionTimer = 0;
    public int chargeTimer = 0;
    public int shotCounter = 0;
    public int comboCount = 0;
    /**
     * Pose of the first figure, tested by the is...Pose helpers. Values 25-28 and 30-33 are the
     * variants that mirrorActions folds to 7, 5, 6, 4 and 3, 1, 2, 0.
     */
    public int currentAction = 0;

    /**
     * Pose of the second figure; it is changed through setAction and tested by the same helpers as
     * currentAction.
     */
    public int aiKey = 0;
    /**
     * True on a frame where ambientPlayer.update returned a value with bit 0 set; most pose
     * chaining in updatePlayer waits for it.
     */
    public boolean animEnded = false;
    /**
     * Same end-of-animation flag as animEnded, taken from bodyAnimator for the second figure.
     */
    public boolean allowAction = false;
    /**
     * Set while currentAction is 29 and kept through hop poses. While it is set and isFlashing is
     * false, the first figure animates at half speed.
     */
    public boolean idleDone = false;
    public int frameCount = 0;

    public int mode = 0;

    /**
     * Animates the first figure. Its currentFrame indexes accelTable, and updatePlayer pins or
     * rewinds it.
     */
    public SkeletonPlayer ambientPlayer;
    /**
     * Animates the second figure. Its half width and half height set the overlap band in the first
     * figure's deflection checks.
     */
    public SkeletonPlayer bodyAnimator;

    /**
     * Indexed by GameApp.pairScores[1]. A roll below the entry, with enough energy, lets the AI
     * switch a variant pose to action 8 to 11.
     */
    public static int[] maxSpeeds;

    /**
     * Indexed by GameApp.pairScores[0]. 110 plus the scaled entry is the pixel X the dead pose
     * slides posX[mode2] to.
     */
    public static int[] heightTable;

    /**
     * Indexed by GameApp.pairScores[1]. 32 plus the scaled entry is the pixel Y where the second
     * figure is pinned in mode 14 and in the dead pose.
     */
    public static int[] speedTable;

    /**
     * While true, idleDone no longer halves the animation step.
     */
    public boolean isFlashing = false;
    /**
     * Set on every frame that runs the jump-pose movement branch, and cleared on any frame whose
     * currentAction is not a jump pose.
     */
    public boolean ballKicked = false;

    /**
     * Set to 3 or 2 by the hurt-pose AI just before updateDirection.
     */
    public int dropTimer;

    /**
     * When true and the second figure is at its goal, the hurt-pose AI redirects without the 50/50
     * roll.
     */
    public boolean canJump;

    /**
     * Pixel Y where a falling attack pose lands; reset to 0 whenever currentAction is not an
     * attack pose.
     */
    public int ballX;

    /**
     * Pixel Y an attack pose rises to before it starts falling.
     */
    public int ballXOffset;
    /**
     * Attack sub-state: 0 does nothing, 1 rises, 2 falls.
     */
    public int hitX;

    /**
     * Counts finished climb loops. Starting from 0, the seventh end switches to the standing pose
     * and resets it.
     */
    public int targetX;

    /**
     * Makes a crouch pose play twice before returning to a standing pose.
     */
    public int burstCount;

    /**
     * Pixel offsets per animation frame, added across the direction of travel when the figures
     * overlap. It needs an entry for every frame of both animators.
     */
    public int[] accelTable;

    /**
     * At 4, applyAcceleration leaves the second figure's Y alone.
     */
    public int comboCount2;

    /**
     * Advances the first figure's animation and pose machine once per frame. Move-state poses skip
     * the pose logic, jump poses move the figure and chain to a standing pose, and each other pose
     * family has its own end rule. Only the dead pose returns early, which skips the idleDone and
     * ballX bookkeeping at the end.
     */
    private void updatePlayer() {
        try {
            // Halved while idle: for example, a frameScale of 4 becomes 2, so the idle pose
            // animates at half speed.
            int scale = Application.frameScale;
            if (idleDone && !isFlashing) {
                scale >>= 1;
            }
            // Only bit 0 of the returned value is used, as the end-of-animation flag.
            animEnded = (ambientPlayer.update(scale) & 1) > 0;
            if (!isJumpPose(currentAction)) {
                ballKicked = false;
            }
            if (!isMoveState(currentAction)) {
                if (isJumpPose(currentAction)) {
                    ballKicked = true;
                    // Saved so that a step over the boundary line can be undone on the moved axis
                    // alone.
                    int oldX = posX[0];
                    int oldY = posY[0];
                    // Actions 10 and 11 swap when pairScores[0] is 6. Otherwise action 10 moves
                    // left (X decreases) and 11 moves right.
                    if (currentAction == 10 && GameApp.pairScores[0] != 6
                            || currentAction == 11 && GameApp.pairScores[0] == 6) {
                        // frameScale times jumpPower through FixedMath.mulSigned is already 16.16,
                        // so it is subtracted directly.
                        posX[0] -= FixedMath.mulSigned(Application.frameScale, jumpPower);
                        // Overlap test: Y lies within half the second figure's height (shifted to
                        // 16.16 with its sign kept) of posY[1], arePointsClose holds, and the
                        // mover is still right of the other figure, so it is walking into it from
                        // the right.
                        if (posY[0] >= posY[1] - (
                                bodyAnimator.getHeight() >> 1 < 0
                                        ? -(-(bodyAnimator.getHeight() >> 1) << 16)
                                        : bodyAnimator.getHeight() >> 1 << 16) &&
                                posY[0] <= posY[1] + (
                                bodyAnimator.getHeight() >> 1 < 0
                                        ? -(-(bodyAnimator.getHeight() >> 1) << 16)
                                        : bodyAnimator.getHeight() >> 1 << 16) &&
                                arePointsClose() && posX[0] > posX[1]) {
                            // Deflects the mover down by this frame's accelTable pixels, shifted
                            // into 16.16 with the sign kept.
                            posY[0] +=
                                    accelTable[ambientPlayer.currentFrame] < 0
                                            ? -(-accelTable[ambientPlayer.currentFrame] << 16)
                                            : accelTable[ambientPlayer.currentFrame] << 16;
                        }
                        // Boundary check in screen pixels: X truncated toward zero, less half the
                        // animation width, less the scroll offset. Failing it restores only X, so
                        // a Y deflection already applied stays.
                        if (!isLeftOfLine(
                                (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) -
                                        (ambientPlayer.getWidth() >> 1) - offsetX,
                                posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)) {
                            posX[0] = oldX;
                        }
                    }
                    if (currentAction == 11 && GameApp.pairScores[0] != 6
                            || currentAction == 10 && GameApp.pairScores[0] == 6) {
                        posX[0] += FixedMath.mulSigned(Application.frameScale, jumpPower);
                        if (posY[0] >= posY[1] - (
                                bodyAnimator.getHeight() >> 1 < 0
                                        ? -(-(bodyAnimator.getHeight() >> 1) << 16)
                                        : bodyAnimator.getHeight() >> 1 << 16) &&
                                posY[0] <= posY[1] + (
                                bodyAnimator.getHeight() >> 1 < 0
                                        ? -(-(bodyAnimator.getHeight() >> 1) << 16)
                                        : bodyAnimator.getHeight() >> 1 << 16) &&
                                arePointsClose() && posX[0] < posX[1]) {
                            // Deflects the mover up, the opposite way, because here it approaches
                            // from the left.
                            posY[0] -=
                                    accelTable[ambientPlayer.currentFrame] < 0
                                            ? -(-accelTable[ambientPlayer.currentFrame] << 16)
                                            : accelTable[ambientPlayer.currentFrame] << 16;
                        }
                        // The right-side check uses the reference X less the scroll offset,
                        // without the half-width term used on the left.
                        if (!isRightOfLine(
                                (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                                posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)) {
                            posX[0] = oldX;
                        }
                    }
                    // Action 8 moves the first figure up (Y decreases) by dribbleSpeed scaled by
                    // frameScale.
                    if (currentAction == 8) {
                        posY[0] -= FixedMath.mulSigned(Application.frameScale, dribbleSpeed);
                        // Same overlap rule with the axes swapped: X lies within half the other
                        // figure's width, the mover is below it, and the deflection goes to X.
                        if (posX[0] >= posX[1] - (
                                bodyAnimator.getWidth() >> 1 < 0
                                        ? -(-(bodyAnimator.getWidth() >> 1) << 16)
                                        : bodyAnimator.getWidth() >> 1 << 16) &&
                                posX[0] <= posX[1] + (
                                bodyAnimator.getWidth() >> 1 < 0
                                        ? -(-(bodyAnimator.getWidth() >> 1) << 16)
                                        : bodyAnimator.getWidth() >> 1 << 16) &&
                                arePointsClose() && posY[0] > posY[1]) {
                            posX[0] +=
                                    accelTable[ambientPlayer.currentFrame] < 0
                                            ? -(-accelTable[ambientPlayer.currentFrame] << 16)
                                            : accelTable[ambientPlayer.currentFrame] << 16;
                        }
                        // Upward travel stops at groundY: for example, a pixel Y of 130 with
                        // groundY 136 snaps to 136 << 16.
                        if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) < groundY) {
                            posY[0] = groundY < 0 ? -(-groundY << 16) : groundY << 16;
                        }
                        // Both boundary checks here restore Y, the axis this action moved, and
                        // keep any X deflection already made.
                        if (!isLeftOfLine(
                                (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                                posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)) {
                            posY[0] = oldY;
                        }
                        if (!isRightOfLine(
                                (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX,
                                posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16)) {
                            posY[0] = oldY;
                        }
                    }
                    // Action 9 moves down and only clamps at bottomY2; no boundary-line check runs
                    // on this path.
                    if (currentAction == 9) {
                        posY[0] += FixedMath.mulSigned(Application.frameScale, dribbleSpeed);
                        if (posX[0] >= posX[1] - (
                                bodyAnimator.getWidth() >> 1 < 0
                                        ? -(-(bodyAnimator.getWidth() >> 1) << 16)
                                        : bodyAnimator.getWidth() >> 1 << 16) &&
                                posX[0] <= posX[1] + (
                                bodyAnimator.getWidth() >> 1 < 0
                                        ? -(-(bodyAnimator.getWidth() >> 1) << 16)
                                        : bodyAnimator.getWidth() >> 1 << 16) &&
                                arePointsClose() && posY[0] < posY[1]) {
                            // Deflects X the other way, because the mover approaches from above.
                            posX[0] -=
                                    accelTable[ambientPlayer.currentFrame] < 0
                                            ? -(-accelTable[ambientPlayer.currentFrame] << 16)
                                            : accelTable[ambientPlayer.currentFrame] << 16;
                        }
                        // For example, a pixel Y of 305 with bottomY2 300 is clamped to 300 << 16.
                        if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > bottomY2) {
                            posY[0] = bottomY2 < 0 ? -(-bottomY2 << 16) : bottomY2 << 16;
                        }
                    }
                    // When the jump ends, chooses the standing pose for the facing, with the 30-33
                    // variants only when mode2 is 0 and phase is neither 3 nor 5. This is the same
                    // mapping as playCurrentAction.
                    if (animEnded) {
                        int nextAction = 0;
                        switch (direction) {
                            case 0:
                                if (mode2 == 0 && phase != 3 && phase != 5) {
                                    nextAction = 33;
                                } else {
                                    nextAction = 3;
                                }
                                break;
                            case 1:
                                if (mode2 == 0 && phase != 3 && phase != 5) {
                                    nextAction = 31;
                                } else {
                                    nextAction = 1;
                                }
                                break;
                            case 2:
                                if (mode2 == 0 && phase != 3 && phase != 5) {
                                    nextAction = 30;
                                } else {
                                    nextAction = 2;
                                }
                                break;
                            case 3:
                                if (mode2 == 0 && phase != 3 && phase != 5) {
                                    nextAction = 32;
                                } else {
                                    nextAction = 0;
                                }
                                break;
                        }
                        setArmAction(nextAction, 8);
                    }
                }
                else {
                    // Dead pose: until it ends, it slides posX[mode2] toward a fixed X; once it
                    // ends, it holds the animation and, outside phase 2, starts a jump.
                    if (isDeadPose(currentAction)) {
                        if (animEnded) {
                            // Holding on frameCount - 2 keeps the finished pose from replaying; it
                            // assumes the animation has at least two frames.
                            ambientPlayer.currentFrame = ambientPlayer.frameCount - 2;
                            if (phase != 2) {
                                startJump(0);
                            }
                            return;
                        }
                        // b is 110 plus the scaled heightTable entry, converted to 16.16. For
                        // example, if the scaled entry were 40, b would be 150 << 16.
                        int b = 110 + MainCanvas.scaleX(
                                heightTable[GameApp.pairScores[0]]) <
                                0
                                ? -(-(110 + MainCanvas
                                .scaleX(heightTable[GameApp.pairScores[0]])) <<
                                16)
                                : 110 + MainCanvas
                                        .scaleX(heightTable[GameApp.pairScores[0]]) << 16;
                        // Moving left steps by scaleX(8) pixels and clamps at b, so it never
                        // overshoots: X 155 with b 150 and an 8-pixel step lands on 150.
                        if (posX[mode2] > b) {
                            posX[mode2] -= MainCanvas.scaleX(8) < 0 ? -(-MainCanvas.scaleX(8) << 16) :
                                    MainCanvas.scaleX(8) << 16;
                            if (posX[mode2] < b) {
                                posX[mode2] = b;
                                return;
                            }
                            return;
                        }
                        // Moving right steps by 524288, which is 8 << 16, a fixed 8 pixels not
                        // passed through scaleX, and it clamps at b the same way.
                        if (posX[mode2] < b) {
                            posX[mode2] += 524288;
                            if (posX[mode2] > b) {
                                posX[mode2] = b;
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // A finished hurt pose moves to action 29, the value that sets idleDone
                    // further down.
                    if (isHurtPose(currentAction)) {
                        if (animEnded) {
                            setArmAction(29, 8);
                        }
                    }
                    else if (isHopPose(currentAction)) {
                        // Fires when the animation reaches three frames before its end, not on the
                        // end flag, and computeShot runs before the pose is replaced.
                        if (ambientPlayer.currentFrame == ambientPlayer.frameCount - 3) {
                            computeShot();
                            playNeutralAction();
                        }
                    }
                    else if (isClimbPose(currentAction)) {
                        // targetX is used here as a loop counter, not a position.
                        if (animEnded) {
                            if (targetX > 5) {
                                playCurrentAction();
                                targetX = 0;
                            }
                            else {
                                targetX++;
                            }
                        }
                    }
                    else if (isAttackPose(currentAction)) {
                        // Two-step hop. State 1 rises by ballRadius until Y reaches ballXOffset;
                        // state 2 falls until Y reaches ballX, and then the pose is reset.
                        if (hitX != 0) {
                            if (hitX == 1) {
                                // Requested on every rising frame, not only the first.
                                setArmAction(34, 8);
                                if (posY[0] > (
                                        ballXOffset < 0
                                                ? -(-ballXOffset << 16)
                                                : ballXOffset << 16)) {
                                    posY[0] -= FixedMath.mulSigned(Application.frameScale, ballRadius);
                                }
                                else {
                                    hitX = 2;
                                }
                            }
                            else if (hitX == 2) {
                                if (posY[0] < (ballX < 0 ? -(-ballX << 16) : ballX << 16)) {
                                    posY[0] +=
                                            FixedMath.mulSigned(Application.frameScale, ballRadius);
                                }
                                else {
                                    // Rewinds the animation, then picks action 12 in phase 0 and
                                    // action 1 otherwise.
                                    ambientPlayer.currentFrame = 0;
                                    setArmAction(phase == 0 ? 12 : 1, 8);
                                    hitX = 0;
                                }
                            }
                        }
                    }
                    else if (isBlinkPose(currentAction)) {
                        // A finished blink returns to the standing pose for the facing.
                        if (animEnded) {
                            playCurrentAction();
                        }
                    }
                    else if (isCrouchPose(currentAction) && animEnded) {
                        // With burstCount at 0, the same crouch replays once. On the second end
                        // the counter resets and a standing pose is chosen: plain 3, 1, 2, 0 when
                        // mode2 is 0, or 20, 17, 18, 19 otherwise.
                        if (burstCount < 1) {
                            setArmAction(currentAction, 8);
                            burstCount++;
                        }
                        else {
                            burstCount = 0;
                            int nextAction = 0;
                            switch (direction) {
                                case 0:
                                    if (mode2 == 0) {
                                        nextAction = 3;
                                    }
                                    else {
                                        nextAction = 20;
                                    }
                                    break;
                                case 1:
                                    if (mode2 == 0) {
                                        nextAction = 1;
                                    }
                                    else {
                                        nextAction = 17;
                                    }
                                    break;
                                case 2:
                                    if (mode2 == 0) {
                                        nextAction = 2;
                                    }
                                    else {
                                        nextAction = 18;
                                    }
                                    break;
                                case 3:
                                    if (mode2 == 0) {
                                        nextAction = 0;
                                    }
                                    else {
                                        nextAction = 19;
                                    }
                                    break;
                            }
                            setArmAction(nextAction, 8);
                        }
                    }
                }
            }
            // Hop poses leave idleDone as it was; any pose other than 29 and the hop poses clears
            // it.
            if (currentAction == 29) {
                idleDone = true;
            }
            else if (!isHopPose(currentAction)) idleDone = false;

            // ballX keeps its value only while an attack pose is in progress.
            if (!isAttackPose(currentAction)) {
                ballX = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Maps direction 0, 1, 2, 3 to 33, 31, 30, 32 when mode2 is 0 outside phases 3 and 5, and to
     * 3, 1, 2, 0 otherwise; any other direction gives 0.
     */
    private void playCurrentAction() {
        int nextAction = 0;
        switch (direction) {
            case 0:
                if (mode2 == 0 && phase != 3 && phase != 5) {
                    nextAction = 33;
                }
                else {
                    nextAction = 3;
                }
                break;
            case 1:
                if (mode2 == 0 && phase != 3 && phase != 5) {
                    nextAction = 31;
                }
                else {
                    nextAction = 1;
                }
                break;
            case 2:
                if (mode2 == 0 && phase != 3 && phase != 5) {
                    nextAction = 30;
                }
                else {
                    nextAction = 2;
                }
                break;
            case 3:
                if (mode2 == 0 && phase != 3 && phase != 5) {
                    nextAction = 32;
                }
                else {
                    nextAction = 0;
                }
                break;
        }
        setArmAction(nextAction, 8);
    }

    /**
     * Same mapping without the variant check, so it always gives a plain pose. It runs right after
     * a hop pose computes its shot.
     */
    private void playNeutralAction() {
        int nextAction = 0;
        switch (direction) {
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
        }
        setArmAction(nextAction, 8);
    }

    /**
     * Runs the second figure each frame. It advances bodyAnimator, may pick a new aiKey from
     * direction2 and a random roll, and then moves the figure by aiKey. Unlike updatePlayer, a
     * failure here is recovered rather than ignored.
     */
    private void updateEnemyAi() {
        // Called outside the try, so an exception from the animator reaches the caller.
        allowAction = (bodyAnimator.update(Application.frameScale) & 1) > 0;
        try {
            // Mode 14 pins the figure at pixel X scaleX(150) and Y 32 plus the scaled speedTable
            // entry, and skips everything else.
            if (mode == 14) {
                posX[1] = MainCanvas.scaleX(150) < 0 ? -(-MainCanvas.scaleX(150) << 16) :
                        MainCanvas.scaleX(150) << 16;
                posY[1] = 32 + MainCanvas.scaleY(
                        speedTable[GameApp.pairScores[1]]) < 0 ? -(-(32 + MainCanvas
                        .scaleY(speedTable[GameApp.pairScores[1]])) << 16)
                        : 32 + MainCanvas.scaleY(speedTable[GameApp.pairScores[1]]) << 16;
                return;
            }
            // One roll per frame, compared with maxSpeeds below; the hurt branch draws a fresh
            // one.
            int roll = Draw.randomInt(0, 90);
            // Only these modes let the AI choose a new pose, and only while aiKey is neither a
            // jump nor an idle pose.
            if ((mode == 1 || mode == 2 || mode == 9 || mode == 0 || mode == 15 ||
                    mode == 16 || mode == 17 || mode == 18) &&
                    !isJumpPose(aiKey) &&
                    !isIdlePose(
                            aiKey)) {
                int nextAction = 0;
                switch (direction2) {
                    case 0:
                        if (mode2 == 1) {
                            nextAction = 28;
                        }
                        else {
                            nextAction = 7;
                        }
                        break;
                    case 1:
                        if (mode2 == 1) {
                            nextAction = 26;
                        }
                        else {
                            nextAction = 5;
                        }
                        break;
                    case 2:
                        if (mode2 == 1) {
                            nextAction = 27;
                        }
                        else {
                            nextAction = 6;
                        }
                        break;
                    case 3:
                        if (mode2 == 1) {
                            nextAction = 25;
                        }
                        else {
                            nextAction = 4;
                        }
                        break;
                }
                // Switches only when the animation has ended or the wanted pose differs, so a
                // running animation is not restarted every frame.
                if (allowAction || nextAction != aiKey) {
                    // A variant pose becomes action 8 to 11 (28→8, 26→9, 27→10, 25→11) when the
                    // roll is under the table entry and energy exceeds 20.0. For example, roll 30
                    // with maxSpeeds 40 and energy 25 << 16 turns 28 into 8.
                    if (nextAction == 28 && roll < maxSpeeds[GameApp.pairScores[1]] &&
                            energy[2 + activeRow] > 20 << 16) {
                        nextAction = 8;
                    }
                    if (nextAction == 26 && roll < maxSpeeds[GameApp.pairScores[1]] &&
                            energy[2 + activeRow] > 20 << 16) {
                        nextAction = 9;
                    }
                    if (nextAction == 27 && roll < maxSpeeds[GameApp.pairScores[1]] &&
                            energy[2 + activeRow] > 20 << 16) {
                        nextAction = 10;
                    }
                    if (nextAction == 25 && roll < maxSpeeds[GameApp.pairScores[1]] &&
                            energy[2 + activeRow] > 20 << 16) {
                        nextAction = 11;
                    }
                    setAction(nextAction);
                }
            }
            if (!isJumpPose(aiKey)) {
                if (isMoveState(aiKey)) {
                    if (mode == 2) {
                    }
                }
                else if (!isIdlePose(aiKey) && !isCrouchPose(aiKey)) {
                    if (isHurtPose(aiKey)) {
                        if (allowAction) {
                            // With canJump set and at the goal, the AI always redirects. Otherwise
                            // a roll above 50 redirects only at the goal, and every other outcome
                            // calls moveUp.
                            if (canJump && isAtGoal(1)) {
                                // 6553600 is 100 << 16.
                                if (distances[1] >= 6553600) {
                                    dropTimer = 3;
                                }
                                updateDirection();
                            }
                            else {
                                roll = Draw.randomInt(0, 100);
                                if (roll > 50) {
                                    if (isAtGoal(1)) {
                                        // 1638400 is 25 << 16, a lower threshold for this random
                                        // path.
                                        if (distances[1] >= 1638400) {
                                            dropTimer = 2;
                                        }
                                        updateDirection();
                                    }
                                    else {
                                        moveUp();
                                    }
                                }
                                else {
                                    moveUp();
                                }
                            }
                        }
                    }
                    else if (!isHopPose(aiKey) && !isAttackPose(aiKey)) {
                        // The dead pose pins the figure at the same spot as mode 14, and the pin
                        // is applied again every frame.
                        if (isDeadPose(aiKey)) {
                            posX[1] = MainCanvas.scaleX(150) < 0 ? -(-MainCanvas.scaleX(150) << 16)
                                    : MainCanvas.scaleX(150) << 16;
                            posY[1] = 32 + MainCanvas.scaleY(
                                    speedTable[GameApp.pairScores[1]]) < 0
                                    ? -(-(32 +
                                    MainCanvas.scaleY(speedTable[GameApp.pairScores[1]]))
                                            << 16)
                                    : 32 + MainCanvas.scaleY(speedTable[GameApp.pairScores[1]])
                                    << 16;
                        }
                    }
                }
            }
            else if (allowAction) {
                // A finished jump pose either picks a random target when mode2 is 1, or sets mode
                // 1, which lets the pose chooser run next frame.
                if (mode2 == 1) {
                    moveToRandomTarget();
                }
                else {
                    mode = 1;
                }
            }
            else {
                // Mid-jump movement. Each aiKey 8 to 11 moves only while direction2 is still 0, 1,
                // 2, 3 respectively, so a facing change stops the motion until the pose changes.
                switch (aiKey) {
                    case 8:
                        if (direction2 == 0) {
                            // Moves up by walkSpeed, deflects X by accelTable when close, and
                            // stops at groundY.
                            posY[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
                            if (arePointsClose()) {
                                posX[1] += accelTable[bodyAnimator.currentFrame] < 0
                                        ? -(-accelTable[bodyAnimator.currentFrame] << 16)
                                        : accelTable[bodyAnimator.currentFrame] <<
                                        16;
                            }
                            if ((posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) < groundY) {
                                posY[1] = groundY < 0 ? -(-groundY << 16) : groundY << 16;
                            }
                        }
                        break;
                    case 9:
                        if (direction2 == 1) {
                            // Moves down and stops at screenHeight, not at bottomY2.
                            posY[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
                            if (arePointsClose()) {
                                posX[1] -=
                                        accelTable[bodyAnimator.currentFrame] < 0
                                                ? -(-accelTable[bodyAnimator.currentFrame] << 16)
                                                : accelTable[bodyAnimator.currentFrame] << 16;
                            }
                            if ((posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) > MainCanvas.screenHeight) {
                                posY[1] = MainCanvas.screenHeight < 0 ? -(-MainCanvas.screenHeight << 16)
                                        : MainCanvas.screenHeight << 16;
                            }
                        }
                        break;
                    case 10:
                        if (direction2 == 2) {
                            // As with the first figure, a pairScores[1] of 6 swaps left and right.
                            // Here action 10 moves right and is capped at four times images[0]'s
                            // width less the animator width.
                            if (GameApp.pairScores[1] == 6) {
                                posX[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
                                if (arePointsClose()) {
                                    posY[1] -= accelTable[bodyAnimator.currentFrame] < 0
                                            ? -(-accelTable[bodyAnimator.currentFrame] << 16)
                                            : accelTable[bodyAnimator.currentFrame] <<
                                            16;
                                }
                                if ((posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) > (
                                        images[0].getWidth()) * 4 - bodyAnimator.getWidth()) {
                                    posX[1] = (images[0].getWidth()) * 4 -
                                            bodyAnimator.getWidth() < 0
                                            ? -(-((images[0].getWidth()) * 4 -
                                            bodyAnimator.getWidth()) << 16)
                                            : ((images[0].getWidth()) * 4 -
                                            bodyAnimator
                                                    .getWidth()) << 16;
                                }
                                break;
                            }
                            // Otherwise action 10 moves left, deflects Y the other way, and stops
                            // at pixel 0.
                            posX[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
                            if (arePointsClose()) {
                                posY[1] += accelTable[bodyAnimator.currentFrame] < 0 ?
                                        -(-accelTable[bodyAnimator.currentFrame] << 16)
                                        : accelTable[bodyAnimator.currentFrame] << 16;
                            }
                            // Truncation toward zero lets any X between -1 and 0 pixels pass as 0,
                            // so it is not reset.
                            if ((posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) < 0) {
                                posX[1] = 0;
                            }
                        }
                        break;
                    case 11:
                        if (direction2 == 3) {
                            if (GameApp.pairScores[1] == 6) {
                                // Mirror of action 10: with the swap, action 11 moves left and
                                // stops at 0; otherwise it moves right under the same right-hand
                                // cap.
                                posX[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
                                if (arePointsClose()) {
                                    posY[1] += accelTable[bodyAnimator.currentFrame] < 0
                                            ? -(-accelTable[bodyAnimator.currentFrame] << 16)
                                            : accelTable[bodyAnimator.currentFrame] <<
                                            16;
                                }
                                if ((posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) < 0) {
                                    posX[1] = 0;
                                }
                                break;
                            }
                            posX[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
                            if (arePointsClose()) {
                                posY[1] -= accelTable[bodyAnimator.currentFrame] < 0 ?
                                        -(-accelTable[bodyAnimator.currentFrame] << 16)
                                        : accelTable[bodyAnimator.currentFrame] << 16;
                            }
                            if ((posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) > (
                                    images[0].getWidth()) * 4 - bodyAnimator.getWidth()) {
                                posX[1] = (images[0].getWidth()) * 4 -
                                        bodyAnimator.getWidth() < 0
                                        ? -(-((images[0].getWidth()) * 4 -
                                        bodyAnimator.getWidth()) << 16)
                                        : ((images[0].getWidth()) * 4 -
                                        bodyAnimator
                                                .getWidth()) << 16;
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Recovery forces action 7 and mode 9, one of the modes that lets the pose chooser run
            // next frame, and then calls recoverState.
            setAction(7);
            mode = 9;
            recoverState();
        }
    }

    /**
     * Folds variant poses back to plain ones (28, 26, 27, 25 to 7, 5, 6, 4 and 33, 31, 30, 32 to
     * 3, 1, 2, 0). It folds aiKey when mode2 is 0, currentAction when mode2 is 1, and both in
     * phases 3 and 5, leaving other values unchanged. The keys are assigned directly, not through
     * setAction or setArmAction.
     */
    private void mirrorActions() {
        if (mode2 == 0 || phase == 3 || phase == 5) {
            switch (aiKey) {
                case 28:
                    aiKey = 7;
                    break;
                case 26:
                    aiKey = 5;
                    break;
                case 27:
                    aiKey = 6;
                    break;
                case 25:
                    aiKey = 4;
                    break;
                case 33:
                    aiKey = 3;
                    break;
                case 31:
                    aiKey = 1;
                    break;
                case 30:
                    aiKey = 2;
                    break;
                case 32:
                    aiKey = 0;
                    break;
            }
        }
        if (mode2 == 1 || phase == 3 || phase == 5) {
            switch (currentAction) {
                case 28:
                    currentAction = 7;
                    break;
                case 26:
                    currentAction = 5;
                    break;
                case 27:
                    currentAction = 6;
                    break;
                case 25:
                    currentAction = 4;
                    break;
                case 33:
                    currentAction = 3;
                    break;
                case 31:
                    currentAction = 1;
                    break;
                case 30:
                    currentAction = 2;
                    break;
                case 32:
                    currentAction = 0;
                    break;
            }
        }
    }

    // moves the horizontal scroll offset toward the player, within its limits
    private void advance() {
        // The target places the first figure a quarter screen from the left edge: pixel X 260 on a
        // 240-wide screen gives 200.
        int pixelX = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
        int target = pixelX - (MainCanvas.screenWidth >> 2);
        // Past scaleX(200), the scroll creeps right by one pixel per call toward the target. The
        // bottomY cap applies whenever this branch runs, even if no step was taken.
        if ((posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) > MainCanvas.scaleX(200)) {
            if (offsetX < target) {
                offsetX++;
            }
            if (offsetX > bottomY) {
                offsetX = bottomY;
            }
        }
        // Below scaleX(100), the scroll creeps left and is floored at marginLeft; between the two
        // thresholds offsetX does not move.
        if ((posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) < MainCanvas.scaleX(100)) {
            if (offsetX > target) {
                offsetX--;
            }
            if (offsetX < marginLeft) {
                offsetX = marginLeft;
            }
        }
    }

    /**
     * Adds frameScale times runSpeed to each figure's Y while its pixel Y is at most groundY + 8.
     * The first figure's Y is measured less offsetY.
     */
    public final void applyAcceleration() {
        int a = 0;
        int a2 = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY;
        int b = 0;
        int b2 = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
        // Attack poses already move Y through hitX, and dead poses are excluded as well, so
        // neither gets the extra step.
        if (a2 <= groundY + 8 && !isAttackPose(currentAction) && !isDeadPose(currentAction)) {
            posY[0] += FixedMath.mulSigned(Application.frameScale, runSpeed);
        }
        // The second figure skips the step when comboCount2 is 4 or aiKey is a dead pose. A pixel
        // Y of 140 with groundY 136 still qualifies, since 140 <= 144.
        if (b2 <= groundY + 8 && comboCount2 != 4 && !isDeadPose(aiKey)) {
            posY[1] += FixedMath.mulSigned(Application.frameScale, runSpeed);
        }
    }
}
