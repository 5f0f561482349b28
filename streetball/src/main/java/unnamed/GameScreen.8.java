package unnamed;

import com.dorbeno.j2me.game.GameApp;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
        implements Updatable {
    public static Image[] sprites;
    public Timer hood = new Timer(true);
    public Timer bottomList = new Timer(true);
    public Sprite accuracyArrowSprite;
    public Sprite energyBarsFrameSprite;
    public static int activeIndex = -1;
    public int offsetX = 0;
    public int offsetY = 0;
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    public int[] energy = new int[4];
    public int activeIndex2 = 0;
    public int roundIndex = 0;
    public int[] jumpPower = new int[2];
    public int fixedOne = 65536;
    public int actionIndex = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int ballStartX = 0;
    public int ballStartY = 0;
    public int delayTicks = 0;
    public int phase = 0;
    public int aimIndex = 1;
    public int durationIdle = FixedMath.parse("60");
    public int baseX = FixedMath.parse("60");
    public int durationSwing = FixedMath.parse("60");
    public int durationAlert = FixedMath.parse("92");
    public int countdown = FixedMath.parse("15");
    public int dashSpeed = FixedMath.parse("25");
    public int direction = 1;
    public int bounceCooldown = 0;
    public int attackCount = 0;
    public int counter = 0;
    public int cooldown = 0;
    public int spareCount = 0;
    public int currentAction = 0;
    public int currentAnim = 0;
    public boolean actionLocked = false;
    public boolean aiReady = false;
    public int stepIndex = 0;
    public int elapsedMs = 0;
    public boolean dashing = false;
    public int aiMode = 0;
    public Ball animator;
    public Ball aiAnimator;
    public static int[] aimRange2;
    public static int[] bonusPoints;
    public static int[] courtLengths;
    public boolean firstCar = false;
    public int bumpTimer = 0;
    public boolean airborne = false;
    public int aiPlan;
    public boolean canDash;
    public int grabX;
    public int grabMinX;
    public int grabFlag;
    public int idleCount;
    public int attackCooldown;
    public int[] jumpOffsets;
    public int gearStage;

    private void updateState() {
        try {
            // positions are 16.16 fixed-point; ">> 16" and "<< 16" convert to and from pixels
            int deltaTime = GameApp.fp_deltatime;
            // Dashing halves the time step for the player animation unless firstCar is set, so the
            // dash animation runs at half speed.
            if (this.dashing && !this.firstCar) {
                deltaTime >>= 1;
            }
            // Bit 0 of advance's result is read as "animation finished"; most branches below wait
            // for it before switching action.
            this.actionLocked = (this.animator.advance(deltaTime) & 1) > 0;
            if (!GameScreen.isHurtState(this.currentAction)) {
                this.airborne = false;
            }
            if (!GameScreen.isMovingState(this.currentAction)) {
                if (GameScreen.isHurtState(this.currentAction)) {
                    this.airborne = true;
                    int startX = this.posX[0];
                    int startY = this.posY[0];
                    // Actions 10 and 11 swap meaning when playerIndices[0] is 6, so this branch
                    // moves left for action 10 on most players and for action 11 on player 6.
                    if (this.currentAction == 10 && GameApp.playerIndices[0] != 6 || this.currentAction == 11 && GameApp.playerIndices[0] == 6) {
                        this.posX[0] -= FixedMath.mul(GameApp.fp_deltatime, this.durationAlert);
                        // The y-window is the opponent's height halved, in pixels, then shifted to
                        // 16.16; the conditional keeps the sign correct for a negative
                        // half-height.
                        if (this.posY[0] >= this.posY[1] - (this.aiAnimator.height() >> 1 < 0 ? -(-(this.aiAnimator.height() >> 1) << 16) : this.aiAnimator.height() >> 1 << 16)
                                && this.posY[0] <= this.posY[1] + (this.aiAnimator.height() >> 1 < 0 ? -(-(this.aiAnimator.height() >> 1) << 16) : this.aiAnimator.height() >> 1 << 16)
                                && this.hasSpace() && this.posX[0] > this.posX[1]) {
                            // While overlapping the opponent in y and still to its right, the
                            // per-frame jumpOffsets value (pixels) is shifted into 16.16 and added
                            // to y, nudging the player aside.
                            this.posY[0] += this.jumpOffsets[this.animator.frameIndex] < 0 ? -(-this.jumpOffsets[this.animator.frameIndex] << 16) : this.jumpOffsets[this.animator.frameIndex] << 16;
                        }
                        // A step that leaves the left boundary line is undone by restoring the x
                        // saved before the move, so x only changes when the new spot is valid.
                        if (!this.isAboveLeftLine((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - (this.animator.width() >> 1) - this.offsetX,
                                this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16)) {
                            this.posX[0] = startX;
                        }
                    }
                    if (this.currentAction == 11 && GameApp.playerIndices[0] != 6 || this.currentAction == 10 && GameApp.playerIndices[0] == 6) {
                        this.posX[0] += FixedMath.mul(GameApp.fp_deltatime, this.durationAlert);
                        if (this.posY[0] >= this.posY[1] - (this.aiAnimator.height() >> 1 < 0 ? -(-(this.aiAnimator.height() >> 1) << 16) : this.aiAnimator.height() >> 1 << 16)
                                && this.posY[0] <= this.posY[1] + (this.aiAnimator.height() >> 1 < 0 ? -(-(this.aiAnimator.height() >> 1) << 16) : this.aiAnimator.height() >> 1 << 16)
                                && this.hasSpace() && this.posX[0] < this.posX[1]) {
                            this.posY[0] -= this.jumpOffsets[this.animator.frameIndex] < 0 ? -(-this.jumpOffsets[this.animator.frameIndex] << 16) : this.jumpOffsets[this.animator.frameIndex] << 16;
                        }
                        if (!this.isBelowRightLine((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX,
                                this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16)) {
                            this.posX[0] = startX;
                        }
                    }
                    if (this.currentAction == 8) {
                        this.posY[0] -= FixedMath.mul(GameApp.fp_deltatime, this.durationSwing);
                        if (this.posX[0] >= this.posX[1] - (this.aiAnimator.width() >> 1 < 0 ? -(-(this.aiAnimator.width() >> 1) << 16) : this.aiAnimator.width() >> 1 << 16)
                                && this.posX[0] <= this.posX[1] + (this.aiAnimator.width() >> 1 < 0 ? -(-(this.aiAnimator.width() >> 1) << 16) : this.aiAnimator.width() >> 1 << 16)
                                && this.hasSpace() && this.posY[0] > this.posY[1]) {
                            this.posX[0] += this.jumpOffsets[this.animator.frameIndex] < 0 ? -(-this.jumpOffsets[this.animator.frameIndex] << 16) : this.jumpOffsets[this.animator.frameIndex] << 16;
                        }
                        // The top limit is 75 pixels; 4915200 is 75 << 16, so y is clamped there
                        // in fixed-point.
                        if ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) < 75) {
                            this.posY[0] = 4915200;
                        }
                        if (!this.isAboveLeftLine((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX,
                                this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16)) {
                            this.posY[0] = startY;
                        }
                        if (!this.isBelowRightLine((this.posX[0] < 0 ? -(-this.posX[0] >> 16) : this.posX[0] >> 16) - this.offsetX,
                                this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16)) {
                            this.posY[0] = startY;
                        }
                    }
                    if (this.currentAction == 9) {
                        this.posY[0] += FixedMath.mul(GameApp.fp_deltatime, this.durationSwing);
                        if (this.posX[0] >= this.posX[1] - (this.aiAnimator.width() >> 1 < 0 ? -(-(this.aiAnimator.width() >> 1) << 16) : this.aiAnimator.width() >> 1 << 16)
                                && this.posX[0] <= this.posX[1] + (this.aiAnimator.width() >> 1 < 0 ? -(-(this.aiAnimator.width() >> 1) << 16) : this.aiAnimator.width() >> 1 << 16)
                                && this.hasSpace() && this.posY[0] < this.posY[1]) {
                            this.posX[0] -= this.jumpOffsets[this.animator.frameIndex] < 0 ? -(-this.jumpOffsets[this.animator.frameIndex] << 16) : this.jumpOffsets[this.animator.frameIndex] << 16;
                        }
                        // The bottom limit is 165 pixels; 10813440 is 165 << 16.
                        if ((this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16) > 165) {
                            this.posY[0] = 10813440;
                        }
                    }
                    // When the hurt animation ends the player returns to the facing action for
                    // aimIndex; the 30-33 variants apply only when actionIndex is 0 and phase is
                    // neither 3 nor 5.
                    if (this.actionLocked) {
                        int action = 0;
                        switch (this.aimIndex) {
                            case 0: {
                                action = this.actionIndex == 0 && this.phase != 3 && this.phase != 5 ? 33 : 3;
                                break;
                            }
                            case 1: {
                                action = this.actionIndex == 0 && this.phase != 3 && this.phase != 5 ? 31 : 1;
                                break;
                            }
                            case 2: {
                                action = this.actionIndex == 0 && this.phase != 3 && this.phase != 5 ? 30 : 2;
                                break;
                            }
                            case 3: {
                                action = this.actionIndex == 0 && this.phase != 3 && this.phase != 5 ? 32 : 0;
                            }
                        }
                        this.playAction(action, 8);
                    }
                } else if (GameScreen.isEndState(this.currentAction)) {
                    if (this.actionLocked) {
                        // The frame is held at frameCount - 2 so the end animation stays on its
                        // last pose instead of finishing; endRound is skipped when phase is 2.
                        this.animator.frameIndex = this.animator.frameCount - 2;
                        if (this.phase != 2) {
                            this.endRound(0);
                        }
                        return;
                    }
                    // homeX is (110 + pixelRange(bonusPoints)) pixels in 16.16; the player is
                    // walked toward it from either side.
                    int homeX = 110 + MathUtil.pixelRange(bonusPoints[GameApp.playerIndices[0]]) < 0 ? -(-(110 + MathUtil.pixelRange(bonusPoints[GameApp.playerIndices[0]])) << 16) : 110 + MathUtil.pixelRange(bonusPoints[GameApp.playerIndices[0]]) << 16;
                    if (this.posX[this.actionIndex] > homeX) {
                        // Moving left uses pixelRange(8) pixels per update, while moving right
                        // below uses a fixed 524288, which is 8 << 16; each is clamped so it never
                        // overshoots homeX.
                        this.posX[this.actionIndex] -= MathUtil.pixelRange(8) < 0 ? -(-MathUtil.pixelRange(8) << 16) : MathUtil.pixelRange(8) << 16;
                        if (this.posX[this.actionIndex] < homeX) {
                            this.posX[this.actionIndex] = homeX;
                        }
                        return;
                    }
                    if (this.posX[this.actionIndex] < homeX) {
                        this.posX[this.actionIndex] += 524288;
                        if (this.posX[this.actionIndex] > homeX) {
                            this.posX[this.actionIndex] = homeX;
                        }
                    }
                    return;
                } else if (GameScreen.isWinState(this.currentAction)) {
                    if (this.actionLocked) {
                        this.playAction(29, 8);
                    }
                } else if (GameScreen.isAirState(this.currentAction)) {
                    // The air action resolves three frames before the animation ends, not at the
                    // end.
                    if (this.animator.frameIndex == this.animator.frameCount - 3) {
                        this.updateCarPhysics();
                        this.playBaseAction();
                    }
                } else if (GameScreen.isClimbState(this.currentAction)) {
                    if (this.actionLocked) {
                        // After a climb animation completes, the idle action is chosen only on the
                        // seventh completion; idleCount counts the earlier ones.
                        if (this.idleCount > 5) {
                            this.playIdleAction();
                            this.idleCount = 0;
                        } else {
                            ++this.idleCount;
                        }
                    }
                } else if (GameScreen.isDeadState(this.currentAction)) {
                    // grabFlag 1 moves y up at countdown speed until it reaches grabMinX (pixels),
                    // then 2 moves y down until it reaches grabX and the grab ends with frame 0
                    // reset.
                    if (this.grabFlag != 0) {
                        if (this.grabFlag == 1) {
                            this.playAction(34, 8);
                            if (this.posY[0] > (this.grabMinX < 0 ? -(-this.grabMinX << 16) : this.grabMinX << 16)) {
                                this.posY[0] = this.posY[0] - FixedMath.mul(GameApp.fp_deltatime, this.countdown);
                            } else {
                                this.grabFlag = 2;
                            }
                        } else if (this.grabFlag == 2) {
                            if (this.posY[0] < (this.grabX < 0 ? -(-this.grabX << 16) : this.grabX << 16)) {
                                this.posY[0] = this.posY[0] + FixedMath.mul(GameApp.fp_deltatime, this.countdown);
                            } else {
                                this.animator.frameIndex = 0;
                                this.playAction(this.phase == 0 ? 12 : 1, 8);
                                this.grabFlag = 0;
                            }
                        }
                    }
                } else if (GameScreen.isSpecialState(this.currentAction)) {
                    if (this.actionLocked) {
                        this.playIdleAction();
                    }
                } else if (GameScreen.isCrouchState(this.currentAction) && this.actionLocked) {
                    // A crouch animation plays twice; attackCooldown counts the extra replay
                    // before the facing action is chosen.
                    if (this.attackCooldown < 1) {
                        this.playAction(this.currentAction, 8);
                        ++this.attackCooldown;
                    } else {
                        this.attackCooldown = 0;
                        int action = 0;
                        switch (this.aimIndex) {
                            case 0: {
                                action = this.actionIndex == 0 ? 3 : 20;
                                break;
                            }
                            case 2: {
                                action = this.actionIndex == 0 ? 2 : 18;
                                break;
                            }
                            case 1: {
                                action = this.actionIndex == 0 ? 1 : 17;
                                break;
                            }
                            case 3: {
                                action = this.actionIndex == 0 ? 0 : 19;
                            }
                        }
                        this.playAction(action, 8);
                    }
                }
            }
            // Action 29 starts a dash; any later action that is neither 29 nor an air state clears
            // it, so a dash survives only into air states.
            if (this.currentAction == 29) {
                this.dashing = true;
            } else if (!GameScreen.isAirState(this.currentAction)) {
                this.dashing = false;
            }
            // grabX is cleared outside dead states so a stale grab target cannot carry into the
            // next grab.
            if (!GameScreen.isDeadState(this.currentAction)) {
                this.grabX = 0;
            }
        } catch (Exception e) {
            // a failed update is skipped for this frame
        }
    }

    /**
     * Chooses the facing action for aimIndex, with the 30-33 variants used only when actionIndex
     * is 0; any other aimIndex gives action 0.
     */
    private void playIdleAction() {
        int action = 0;
        switch (this.aimIndex) {
            case 0: {
                action = this.actionIndex == 0 ? 33 : 3;
                break;
            }
            case 2: {
                action = this.actionIndex == 0 ? 30 : 2;
                break;
            }
            case 1: {
                action = this.actionIndex == 0 ? 31 : 1;
                break;
            }
            case 3: {
                action = this.actionIndex == 0 ? 32 : 0;
            }
        }
        this.playAction(action, 8);
    }

    /**
     * Same mapping as playIdleAction but always uses the plain 0-3 actions.
     */
    private void playBaseAction() {
        int action = 0;
        switch (this.aimIndex) {
            case 0: {
                action = 3;
                break;
            }
            case 2: {
                action = 2;
                break;
            }
            case 1: {
                action = 1;
                break;
            }
            case 3: {
                action = 0;
            }
        }
        this.playAction(action, 8);
    }

    /**
     * Bit 0 of the opponent animator's advance result marks its animation as finished, the same
     * convention as the player.
     */
    private void updateOpponent() {
        this.aiReady = (this.aiAnimator.advance(GameApp.fp_deltatime) & 1) > 0;
        try {
            // aiMode 14 pins the opponent to 150 range-pixels across and 18 plus its court offset
            // down, and skips all other AI for the frame.
            if (this.aiMode == 14) {
                this.posX[1] = MathUtil.pixelRange(150) < 0 ? -(-MathUtil.pixelRange(150) << 16) : MathUtil.pixelRange(150) << 16;
                this.posY[1] = 18 + MathUtil.courtOffset(courtLengths[GameApp.playerIndices[1]]) < 0 ? -(-(18 + MathUtil.courtOffset(courtLengths[GameApp.playerIndices[1]])) << 16) : 18 + MathUtil.courtOffset(courtLengths[GameApp.playerIndices[1]]) << 16;
                return;
            }
            // roll is compared with aimRange2 for this opponent, so a larger table value makes the
            // hurt variant more likely.
            int roll = RandomGen.nextInt(0, 90);
            // Only these modes steer by direction, and not while already hurt or grounded.
            if ((this.aiMode == 1 || this.aiMode == 2 || this.aiMode == 9 || this.aiMode == 0 || this.aiMode == 15 || this.aiMode == 16 || this.aiMode == 17 || this.aiMode == 18) && !GameScreen.isHurtState(this.currentAnim) && !GameScreen.isGroundState(this.currentAnim)) {
                int anim = 0;
                switch (this.direction) {
                    case 0: {
                        anim = this.actionIndex == 1 ? 28 : 7;
                        break;
                    }
                    case 1: {
                        anim = this.actionIndex == 1 ? 26 : 5;
                        break;
                    }
                    case 2: {
                        anim = this.actionIndex == 1 ? 27 : 6;
                        break;
                    }
                    case 3: {
                        anim = this.actionIndex == 1 ? 25 : 4;
                    }
                }
                // The animation is reset only when the last one finished or the wanted one
                // differs, so a running animation is not restarted each frame.
                if (this.aiReady || anim != this.currentAnim) {
                    // Energy above 1310720 (20 << 16) is needed before a walk animation is swapped
                    // for its hurt counterpart 8-11.
                    if (anim == 28 && roll < aimRange2[GameApp.playerIndices[1]] && this.energy[2 + this.roundIndex] > 1310720) {
                        anim = 8;
                    }
                    if (anim == 26 && roll < aimRange2[GameApp.playerIndices[1]] && this.energy[2 + this.roundIndex] > 1310720) {
                        anim = 9;
                    }
                    if (anim == 27 && roll < aimRange2[GameApp.playerIndices[1]] && this.energy[2 + this.roundIndex] > 1310720) {
                        anim = 10;
                    }
                    if (anim == 25 && roll < aimRange2[GameApp.playerIndices[1]] && this.energy[2 + this.roundIndex] > 1310720) {
                        anim = 11;
                    }
                    this.setAnimation(anim);
                }
            }
            if (GameScreen.isHurtState(this.currentAnim)) {
                if (this.aiReady) {
                    if (this.actionIndex == 1) {
                        this.pickRandomTarget();
                    } else {
                        this.aiMode = 1;
                    }
                } else {
                    switch (this.currentAnim) {
                        case 8: {
                            // Each hurt movement runs only when direction matches the animation;
                            // otherwise the position is left unchanged this frame.
                            if (this.direction != 0) break;
                            this.posY[1] = this.posY[1] - FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                            if (this.hasSpace()) {
                                this.posX[1] += this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                            }
                            if ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) >= 75) break;
                            // 4915200 is 75 << 16, the same top limit used for the player.
                            this.posY[1] = 4915200;
                            break;
                        }
                        case 9: {
                            if (this.direction != 1) break;
                            this.posY[1] = this.posY[1] + FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                            if (this.hasSpace()) {
                                this.posY[1] -= this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                            }
                            if ((this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16) <= MathUtil.maxY) break;
                            this.posY[1] = MathUtil.maxY < 0 ? -(-MathUtil.maxY << 16) : MathUtil.maxY << 16;
                            break;
                        }
                        case 10: {
                            if (this.direction != 2) break;
                            // Opponent index 6 moves the other way in x for animations 10 and 11
                            // and is clamped at the right edge, four widths of sprites[0] less its
                            // own width, instead of at 0.
                            if (GameApp.playerIndices[1] == 6) {
                                this.posX[1] = this.posX[1] + FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                                if (this.hasSpace()) {
                                    this.posY[1] -= this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                                }
                                if ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) <= sprites[0].getWidth() * 4 - this.aiAnimator.width()) break;
                                this.posX[1] = sprites[0].getWidth() * 4 - this.aiAnimator.width() < 0 ? -(-(sprites[0].getWidth() * 4 - this.aiAnimator.width()) << 16) : sprites[0].getWidth() * 4 - this.aiAnimator.width() << 16;
                                break;
                            }
                            this.posX[1] = this.posX[1] - FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                            if (this.hasSpace()) {
                                this.posY[1] += this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                            }
                            if ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) >= 0) break;
                            this.posX[1] = 0;
                            break;
                        }
                        case 11: {
                            if (this.direction != 3) break;
                            if (GameApp.playerIndices[1] == 6) {
                                this.posX[1] = this.posX[1] - FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                                if (this.hasSpace()) {
                                    this.posY[1] += this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                                }
                                if ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) >= 0) break;
                                this.posX[1] = 0;
                                break;
                            }
                            this.posX[1] = this.posX[1] + FixedMath.mul(GameApp.fp_deltatime, this.durationIdle);
                            if (this.hasSpace()) {
                                this.posY[1] -= this.jumpOffsets[this.aiAnimator.frameIndex] < 0 ? -(-this.jumpOffsets[this.aiAnimator.frameIndex] << 16) : this.jumpOffsets[this.aiAnimator.frameIndex] << 16;
                            }
                            if ((this.posX[1] < 0 ? -(-this.posX[1] >> 16) : this.posX[1] >> 16) <= sprites[0].getWidth() * 4 - this.aiAnimator.width()) break;
                            this.posX[1] = sprites[0].getWidth() * 4 - this.aiAnimator.width() < 0 ? -(-(sprites[0].getWidth() * 4 - this.aiAnimator.width()) << 16) : sprites[0].getWidth() * 4 - this.aiAnimator.width() << 16;
                        }
                    }
                }
            } else if (GameScreen.isMovingState(this.currentAnim)) {
                // A moving opponent is left alone unless aiMode is 2, in which case it falls
                // through to the end of the method.
                if (this.aiMode != 2) return;
            } else {
                if (!GameScreen.isGroundState(this.currentAnim) && !GameScreen.isCrouchState(this.currentAnim)) {
                    if (GameScreen.isWinState(this.currentAnim)) {
                        if (!this.aiReady) return;
                        // With canDash set and the target near, a jumpPower of at least 100 << 16
                        // chooses plan 3 before recovering.
                        if (this.canDash && this.isNearTarget(1)) {
                            if (this.jumpPower[1] >= 6553600) {
                                this.aiPlan = 3;
                            }
                            this.startRecover();
                            return;
                        }
                        // Otherwise there is an even split: above 50 the opponent recovers if near
                        // (plan 2 when jumpPower is at least 25 << 16) or is knocked down if not.
                        int chance = RandomGen.nextInt(0, 100);
                        if (chance > 50) {
                            if (this.isNearTarget(1)) {
                                if (this.jumpPower[1] >= 1638400) {
                                    this.aiPlan = 2;
                                }
                                this.startRecover();
                                return;
                            }
                            this.startKnockdown();
                            return;
                        }
                        this.startKnockdown();
                        return;
                    }
                    if (GameScreen.isAirState(this.currentAnim) || GameScreen.isDeadState(this.currentAnim)) return;
                    if (GameScreen.isEndState(this.currentAnim)) {
                        this.posX[1] = MathUtil.pixelRange(150) < 0 ? -(-MathUtil.pixelRange(150) << 16) : MathUtil.pixelRange(150) << 16;
                        this.posY[1] = 18 + MathUtil.courtOffset(courtLengths[GameApp.playerIndices[1]]) < 0 ? -(-(18 + MathUtil.courtOffset(courtLengths[GameApp.playerIndices[1]])) << 16) : 18 + MathUtil.courtOffset(courtLengths[GameApp.playerIndices[1]]) << 16;
                    }
                    return;
                }
            }
        } catch (Exception exception) {
            // Any exception in the AI resets the opponent to animation 7 and mode 9 so it
            // continues from a known state.
            this.setAnimation(7);
            this.aiMode = 9;
            this.resetOpponentState();
        }
    }

    /**
     * When actionIndex is 0 or phase is 3 or 5, the 25-33 opponent animations are folded to their
     * 0-7 counterparts; when actionIndex is 1 or phase is 3 or 5, the player's action is folded
     * the same way, though action 32 maps to 0 and 25 to 4 for both.
     */
    private void mirrorStates() {
        if (this.actionIndex == 0 || this.phase == 3 || this.phase == 5) {
            switch (this.currentAnim) {
                case 33: {
                    this.currentAnim = 3;
                    break;
                }
                case 31: {
                    this.currentAnim = 1;
                    break;
                }
                case 30: {
                    this.currentAnim = 2;
                    break;
                }
                case 32: {
                    this.currentAnim = 0;
                    break;
                }
                case 28: {
                    this.currentAnim = 7;
                    break;
                }
                case 26: {
                    this.currentAnim = 5;
                    break;
                }
                case 27: {
                    this.currentAnim = 6;
                    break;
                }
                case 25: {
                    this.currentAnim = 4;
                }
            }
        }
        if (this.actionIndex != 1 && this.phase != 3 && this.phase != 5) return;
        switch (this.currentAction) {
            case 31: {
                this.currentAction = 1;
                break;
            }
            case 30: {
                this.currentAction = 2;
                break;
            }
            case 32: {
                this.currentAction = 0;
                break;
            }
            case 28: {
                this.currentAction = 7;
                break;
            }
            case 26: {
                this.currentAction = 5;
                break;
            }
            case 27: {
                this.currentAction = 6;
                break;
            }
            case 33: {
                this.currentAction = 3;
                break;
            }
            case 25: {
                this.currentAction = 4;
            }
        }
    }

    private void applyDrift() {
        int playerY = this.posY[0] < 0 ? -(-this.posY[0] >> 16) : this.posY[0] >> 16;
        int playerRelY = playerY - this.offsetY;
        int opponentY = this.posY[1] < 0 ? -(-this.posY[1] >> 16) : this.posY[1] >> 16;
        // The player drifts down while within 83 pixels of offsetY and not in a dead or end state.
        if (playerRelY <= 83 && !GameScreen.isDeadState(this.currentAction) && !GameScreen.isEndState(this.currentAction)) {
            int[] ys = this.posY;
            ys[0] = ys[0] + FixedMath.mul(GameApp.fp_deltatime, this.baseX);
        }
        // The opponent uses its absolute y, not one relative to offsetY, and drift stops at
        // gearStage 4 or an end animation.
        if (opponentY <= 83 && this.gearStage != 4 && !GameScreen.isEndState(this.currentAnim)) {
            int[] ys = this.posY;
            ys[1] = ys[1] + FixedMath.mul(GameApp.fp_deltatime, this.baseX);
        }
    }
}
