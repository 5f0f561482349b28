/*
 * Runs the ball and round logic for a two-side match, decides the match result, and saves or loads
 * the shared match progress. updateState is a per-frame switch on phase: flight toward the goal
 * (1), the drop after a score (2), settling (3), deflected flight (4), bouncing (5) and replaying
 * a stored path (6). Scoring goes through startJump, which adds points and moves to phase 2;
 * restartRound then resets positions and hands the ball to the other side. updateResult counts
 * ballX down to zero, then writes the outcome into the static phase2 and records best results. The
 * static save and load methods read and write GameApp fields as fixed sequences of ints, so each
 * reader must follow its writer's order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * One instance holds both sides' per-round state in the two-element arrays, indexed 0 and 1.
 */
public final class GameState extends Container implements Updatable
{
    public static Image[] images;
    /**
     * Static, so it survives between instances; the save methods write it as their last int and
     * the matching loads read it back.
     */
    public static int hitCount = 0;
    /**
     * Taken five units left of baseX when the class initializes; later changes to baseX do not
     * update it.
     */
    public static int baseXInset = GameState.baseX - 5;
    /**
     * initLayout adds headerItem, wrapSpeed, optionItem, middleItem, lowerItem and lastItem to
     * this menu in that order, then centres it vertically.
     */
    public MenuContainer hud = new MenuContainer();
    public WidgetWrapper headerItem = new WidgetWrapper(false);
    public WidgetWrapper wrapSpeed = new WidgetWrapper(true);
    public WidgetWrapper optionItem = new WidgetWrapper(true);
    public WidgetWrapper spareItem = new WidgetWrapper(true);
    public WidgetWrapper extraItem = new WidgetWrapper(true);
    public WidgetWrapper lastItem = new WidgetWrapper(true);
    public WidgetWrapper middleItem = new WidgetWrapper(true);
    public WidgetWrapper lowerItem = new WidgetWrapper(true);
    public Layer overlay;
    public SpriteSheet won;
    /**
     * startJump uses the original width of frame 0 of this sheet to centre the ball horizontally
     * on x = 110.
     */
    public SpriteSheet altSheet;
    /**
     * Result code written by updateResult: 3 when side 0 has fewer points, 2 when it has more, 5
     * when a tournament is finished and 6 on a tie; -1 until a result exists.
     */
    public static int phase2 = -1;
    /**
     * Scroll offsets subtracted from positions in the screen and bounds checks, and added or
     * removed when replaying stored paths.
     */
    public int offsetX = MainCanvas.scaleX(30);
    public int offsetY = 0;
    /**
     * These scaled limits are computed once when the class initializes, so they use the scale
     * MainCanvas reports at that moment.
     */
    public static final int groundY = MainCanvas.scaleY(136);
    public static final int boundaryLeftX = MainCanvas.scaleX(70);
    public static final int bottomLimit = MainCanvas.scaleX(220);
    public static final int baseTargetY = groundY;
    public static final int barWidth = MainCanvas.scaleX(125);
    public static final int buttonHeight = MainCanvas.scaleY(40);
    public static final int barWidth2 = MainCanvas.scaleX(54);
    public static final int barHeight2 = MainCanvas.scaleY(32);
    public int[] startX = new int[2];
    public int[] startY = new int[2];
    /**
     * Per-side values; restartRound lowers the active side's power by 75.0 in 16.16 when finished
     * is set and clamps it at zero.
     */
    public int[] power = new int[2];
    public int[] scores = new int[2];
    /**
     * A 16.16 countdown: updateResult subtracts frameScale on each call and settles the match once
     * it reaches zero.
     */
    public int ballX = baseX<<16;
    /**
     * Side that is currently attacking, 0 or 1; restartRound sets it to the opposite of the side
     * that last scored.
     */
    public int mode2 = 0;
    /**
     * aimX and aimY are the ball position in 16.16; targetY is the floor the ball falls to, and in
     * phase 1 currentY drives aimX.
     */
    public int aimX = 0, aimY = 0;
    public int currentY = 0, targetY = 0;
    public int velocityX = 0, velocityY = 0;
    /**
     * Per-frame steps added to currentY and targetY during phase 1.
     */
    public int chaseX = 0, chaseY = 0;
    /**
     * 0.3 in 16.16, added to velocityY each frame in phases 1, 4 and 5; phase 2 adds it four times
     * over.
     */
    public int gravity = FixedMath.parse("0.3");
    public int phase = 0;
    public int direction = 1;
    public int actionState = 0;
    public int cooldownT = 0, cooldownU = 0, cooldownV = 0;
    public int actionTimer = 0;
    public int chargeTimer = 0;
    public int comboCount = 0;
    public int comboTimer2 = 0;
    public boolean finished = false;
    public int cooldown = 0;
    public boolean dragging = false;
    public int lastAction = 0;
    public int currentAction = 0;
    public int aiKey = 0;
    /**
     * startJump sets bounceTimer to the last index of this table, 6.
     */
    public int[] bounceSteps = {0, -2, 1, 2, -2, 3, -1};
    public int bounceTimer = 0;
    public boolean confirmPending = false;
    public boolean ignoreInput = false;
    public static boolean isTutorial = false, isSoundOn = false, exitRequested = false;
    public int frameCount = 0;
    public int mode = 0;
    public static int gameMode = Draw.MODE_QUICK;
    public static String playerName = "";
    public static String opponentName = "";
    public static int levelNum = 1;
    public int bounceHeight;
    public int bonus = 0;
    /**
     * Sets the length of the four path arrays at construction; phase 6 wraps bounceIndex at this
     * value, so it must not exceed the arrays' length.
     */
    public int particleCap = 16;
    public int[] pathX = new int[particleCap];
    public int[] pathY = new int[particleCap];
    public int[] particleVX = new int[particleCap];
    public int[] particleVY = new int[particleCap];
    public boolean isBonus = false;
    /**
     * Read as comboOrder[2 - comboCount] when the ball lands in phase 2, so comboCount 2 picks
     * index 0 and 1 picks index 1; values above 2 would index below zero.
     */
    public byte[] comboOrder = {0, 1, 2};
    /**
     * Multiplies the horizontal look-ahead in phase 5 and falls by 4 on each resting frame until
     * the ball settles.
     */
    public int bounceSpeed = MainCanvas.scaleX(50);
    public int bounceIndex = 0;
    /**
     * Side credited with the last score; set by startJump and read by restartRound to choose the
     * next attacker.
     */
    private int activeIndex = 0;
    public int pickIndex = 0;
    public int initialBallX = baseX;
    public boolean forceUp = false;
    public int flashTimer = 0;
    /**
     * startJump resets this to -1 after every score.
     */
    public int grabTarget;
    public boolean canJump;
    private int hideTimer;

    // Positions are 16.16 fixed point; conversions to integers round toward zero.
    private void updateState() {
        // These two checks keep forceUp and dragging exclusive; if both are set on entry, forceUp
        // wins, because dragging is cleared first and the second check then sees false.
        if (this.forceUp) {
            this.dragging = false;
        }
        if (this.dragging) {
            this.forceUp = false;
        }
        // Phase 0 is idle and does nothing.
        switch (this.phase)
        {
        case 0:
            return;
        case 1:
            // A bonus deflection sends the ball back up at 30% of its vertical speed; a roll of 0
            // to 32 keeps 30% of horizontal speed, 34 to 65 reverses it at 30%, and 33 or anything
            // from 66 stops it, before switching to phase 4.
            if (this.isBonus) {
                int roll = Draw.randomInt(0, 100);
                this.velocityY = -scaleByWidth(FixedMath.mulSigned(this.velocityY, FixedMath.parse("0.3")));
                if (roll >= 0 && roll < 33) {
                    this.velocityX = FixedMath.mulSigned(this.velocityX, FixedMath.parse("0.3"));
                }
                else if (roll >= 34 && roll < 66) {
                    this.velocityX = -FixedMath.mulSigned(this.velocityX, FixedMath.parse("0.3"));
                }
                else {
                    this.velocityX = FixedMath.mulSigned(this.velocityX, FixedMath.parse("0.0"));
                }
                this.phase = 4;
                this.isBonus = false;
                return;
            }
            // The horizontal position here comes from currentY, advanced by chaseX, rather than
            // from velocityX.
            this.velocityY += this.gravity;
            this.currentY += FixedMath.mulSigned(Application.frameScale, (this.chaseX * 15));
            this.aimX = this.currentY;
            // Only when side 0 attacks, a bounce height of 24 or more selects the drag path and 8
            // or less the forced-up path; heights from 9 to 23 leave both flags unchanged.
            if (this.mode2 == 0 && this.bounceHeight >= 24) {
                this.forceUp = false;
                this.dragging = true;
            }
            if (this.mode2 == 0 && this.bounceHeight <= 8) {
                this.forceUp = true;
                this.dragging = false;
            }
            // While the floor is at or below the ball, both move down together, with a step factor
            // of 75 under forceUp and 50 otherwise; once the ball passes its floor, vertical speed
            // is cut to 80% and phase 5 handles the bounce.
            if (this.targetY >= this.aimY) {
                if (this.forceUp) {
                    this.aimY += scaleByWidth(FixedMath.mulSigned(Application.frameScale, (this.velocityY * 75)));
                    this.targetY += scaleByWidth(FixedMath.mulSigned(Application.frameScale, (this.chaseY * 75)));
                }
                else {
                    this.aimY += scaleByWidth(FixedMath.mulSigned(Application.frameScale, (this.velocityY * 50)));
                    this.targetY += scaleByWidth(FixedMath.mulSigned(Application.frameScale, (this.chaseY * 50)));
                }
                // The floor is never allowed above groundY; for example a floor at 100.5 is raised
                // to groundY if groundY is 136.
                if ((this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) < groundY) {
                    this.targetY = groundY<<16;
                }
            }
            else {
                this.velocityY = scaleByWidth(FixedMath.mulSigned(this.velocityY, FixedMath.parse("0.8")));
                this.phase = 5;
            }
            // The integer part rounds toward zero: aimY = -1.5 in 16.16 (-98304) gives -(98304 >>
            // 16) = -1, where a plain shift would give -2.
            final int screenX = MainCanvas.scaleX(this.aimX < 0 ? -(-this.aimX >> 16) : this.aimX >> 16);
            final int screenY = MainCanvas.scaleY(this.aimY < 0 ? -(-this.aimY >> 16) : this.aimY >> 16);
            final int screenTargetY = MainCanvas.scaleY(this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16);
            // On the forced-up path, reaching the goal height counts as a score: startJump(1) adds
            // 2 points when isNearTarget holds and startJump(2) adds 3 otherwise; when side 1
            // attacks, canJump is also flipped.
            if (this.forceUp) {
                if (screenTargetY <= groundY) {
                    if (this.mode2 == 0) {
                        if (this.isNearTarget(0)) {
                            startJump(1);
                            return;
                        }
                        startJump(2);
                        return;
                    }
                    else {
                        if (this.isNearTarget(1)) {
                            startJump(1);
                        }
                        else {
                            startJump(2);
                        }
                        this.canJump = !this.canJump;
                        return;
                    }
                }
                // A ball that leaves the visible area, after the offsets are applied, ends the
                // round without a score.
                if (screenY - this.offsetY > MainCanvas.height || screenY - this.offsetY < 0 || screenX - this.offsetX < 0 || screenX - this.offsetX > MainCanvas.width) {
                    this.restartRound();
                    this.chooseIdleDelay();
                    return;
                }
            }
            else {
                // On the other path, a ball inside the band from 32 to 32 + barHeight2 and within
                // 8 scaled units of x = 110 scores the same way; the 110 and 32 are compared
                // without scaling.
                if (!this.dragging && screenY > 32 && screenY <= 32 + barHeight2) {
                    if (screenX >= 110 - MainCanvas.scaleX(8) && screenX <= 110 + MainCanvas.scaleX(8)) {
                        if (this.mode2 == 0) {
                            if (this.isNearTarget(0)) {
                                startJump(1);
                                return;
                            }
                            startJump(2);
                            return;
                        }
                        else {
                            if (this.isNearTarget(1)) {
                                startJump(1);
                            }
                            else {
                                startJump(2);
                            }
                            this.canJump = !this.canJump;
                            return;
                        }
                    }
                }
                else if ((screenX >= barWidth && screenX <= barWidth + barWidth2 && screenY <= buttonHeight + barHeight2) || screenY < buttonHeight) {
                    velocityY = -scaleByWidth(FixedMath.mulSigned(velocityY, FixedMath.parse("0.3")));
                    velocityX = FixedMath.mulSigned(velocityX, FixedMath.parse("0.3"));
                    if (forceUp) {
                        if (mode2 == 0) {
                            if (isNearTarget(0)) {
                                startJump(1);
                                return;
                            }
                            startJump(2);
                            return;
                        }
                        return;
                    }
                    this.phase = 4;
                }
                if (screenY - this.offsetY <= MainCanvas.height && screenY - this.offsetY >= 0 && screenX - this.offsetX >= 0 && screenX - this.offsetX > MainCanvas.width) {
                    return;
                }
            }
            break;
        case 2:
            // After a score the ball drops from its start point with a doubled vertical step and
            // four times the gravity.
            this.aimX += this.velocityX;
            this.aimY += this.velocityY << 1;
            this.velocityY += this.gravity << 2;
            if ((this.aimY < 0 ? -(-this.aimY >> 16) : this.aimY >> 16) >= groundY) {
                if (this.activeIndex == 0) {
                    if (this.isDeadPose(this.currentAction)) {
                    }
                }
                else {
                    this.endRound();
                }
                // On landing, a pending combo is applied; otherwise vertical speed is cut to 70%
                // and reversed, and the round ends, although restartRound returns at once while
                // cooldown is positive.
                if (this.comboCount > 0) {
                    this.applyCombo(this.comboOrder[2 - this.comboCount]);
                }
                else {
                    this.velocityY = FixedMath.mulSigned(this.velocityY, FixedMath.parse("0.7"));
                    this.endRound();
                    this.velocityY = -this.velocityY;
                }
                return;
            }
            break;
        case 3:
            // Settling clamps the ball to no higher than baseTargetY, makes it the new floor and
            // then picks the nearest ball.
            if ((this.aimY < 0 ? -(-this.aimY >> 16) : this.aimY >> 16) < baseTargetY) {
                this.aimY = baseTargetY<<16;
            }
            this.targetY = this.aimY;
            this.selectNearestBall();
            break;
        case 4:
            // The bounds check looks ahead with a factor of 50, while the applied step uses 30.
            if (this.isWithinBounds((this.aimX + FixedMath.mulSigned(Application.frameScale, (this.velocityX * 50)) < 0
                    ? -(-(this.aimX + FixedMath.mulSigned(Application.frameScale, (this.velocityX * 50))) >> 16)
                    : this.aimX + FixedMath.mulSigned(Application.frameScale, (this.velocityX * 50)) >> 16) - this.offsetX,
                    this.aimY < 0 ? -(-this.aimY >> 16) : this.aimY >> 16)) {
                this.aimX += FixedMath.mulSigned(Application.frameScale, (this.velocityX * 30));
            }
            // The floor moves at a tenth of the ball's rate, so the ball catches it and phase 5
            // takes over.
            this.aimY += scaleByWidth(FixedMath.mulSigned(Application.frameScale, (this.velocityY * 50)));
            this.targetY += scaleByWidth(FixedMath.mulSigned(Application.frameScale, (this.velocityY * 5)));
            this.velocityY += this.gravity;
            if (this.aimY >= this.targetY) {
                this.phase = 5;
                return;
            }
            break;
        case 5:
            // Predicted integer x after one step at bounceSpeed, minus offsetX, used for every
            // wall test below.
            final int nextX = (this.aimX + FixedMath.mulSigned(Application.frameScale, (this.velocityX * this.bounceSpeed)) < 0
                    ? -(-(this.aimX + FixedMath.mulSigned(Application.frameScale, (this.velocityX * this.bounceSpeed))) >> 16)
                    : this.aimX + FixedMath.mulSigned(Application.frameScale, (this.velocityX * this.bounceSpeed)) >> 16) - this.offsetX;
            if (this.isWithinBounds(nextX, this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16)) {
                this.aimX += FixedMath.mulSigned(Application.frameScale, (this.velocityX * 30));
            }
            else {
                if (this.isWithinBounds(nextX, this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16)) {
                    this.velocityX = FixedMath.mulSigned(this.velocityX, FixedMath.parse("0.6"));
                }
                else if (nextX > MainCanvas.scaleX(150)) {
                    if (this.velocityX > FixedMath.parse("1.0")) {
                        this.velocityX = -FixedMath.mulSigned(this.velocityX, FixedMath.parse("0.6"));
                    }
                    else {
                        this.velocityX = FixedMath.parse("-0.6");
                    }
                }
                else if (this.velocityX < FixedMath.parse("-1.0")) {
                    this.velocityX = -FixedMath.mulSigned(this.velocityX, FixedMath.parse("0.6"));
                }
                else {
                    this.velocityX = FixedMath.parse("0.6");
                }
                this.aimX += FixedMath.mulSigned(Application.frameScale, (this.velocityX * 30));
            }
            // Vertical motion here uses the scaled factor scaleY(50), unlike the fixed factors in
            // other phases.
            this.aimY += FixedMath.mulSigned(Application.frameScale, (this.velocityY * MainCanvas.scaleY(50)));
            this.velocityY += this.gravity;
            // A falling ball slower than 2.0 (131072) rests on the floor; with bounceSpeed 50 it
            // drops to 46, 42, and so on to -2 over 13 frames, and the next frame sets it to 0 and
            // enters phase 3.
            if (this.aimY >= this.targetY && this.velocityY > 0) {
                if (this.velocityY < 131072) {
                    this.aimY = this.targetY;
                    if (this.bounceSpeed > 0) {
                        this.bounceSpeed -= 4;
                        return;
                    }
                    this.bounceSpeed = 0;
                    this.phase = 3;
                    return;
                }
                else {
                    if (this.isWithinBounds(nextX, this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16)) {
                        this.velocityX = FixedMath.mulSigned(this.velocityX, FixedMath.parse("0.6"));
                    }
                    else {
                        this.velocityX = -FixedMath.mulSigned(this.velocityX, FixedMath.parse("0.6"));
                    }
                    this.velocityY = -FixedMath.mulSigned(this.velocityY, FixedMath.parse("0.75"));
                    this.selectNearestBall();
                }
                return;
            }
            break;
        case 6:
            {
                // These screen positions are taken before the copy below, so they describe the
                // previous frame's entry.
                final int pathScreenX = MainCanvas.scaleX(this.aimX < 0 ? -(-this.aimX >> 16) : this.aimX >> 16) - this.offsetX;
                final int pathScreenY = MainCanvas.scaleY(this.aimY < 0 ? -(-this.aimY >> 16) : this.aimY >> 16);
                // After all particleCap entries are replayed, the index wraps to zero and the ball
                // scores as on the other paths.
                if (this.bounceIndex >= this.particleCap) {
                    this.bounceIndex = 0;
                    if (this.mode2 == 0) {
                        if (this.isNearTarget(0)) {
                            this.startJump(1);
                        }
                        else {
                            this.startJump(2);
                        }
                    }
                    else {
                        if (this.isNearTarget(1)) {
                            this.startJump(1);
                        }
                        else {
                            this.startJump(2);
                        }
                        this.canJump = !this.canJump;
                    }
                }
                else {
                    // Each frame loads one stored entry into the ball and floor, adding offsetX
                    // and removing offsetY as the positions are stored.
                    this.aimX = (this.pathX[this.bounceIndex] + this.offsetX)<<16;
                    this.aimY = (this.pathY[this.bounceIndex] - this.offsetY)<<16;
                    this.currentY = (this.particleVX[this.bounceIndex] + this.offsetX)<<16;
                    this.targetY = (this.particleVY[this.bounceIndex] - this.offsetY)<<16;
                    ++this.bounceIndex;
                }
                if (pathScreenY - this.offsetY <= MainCanvas.height && pathScreenY - this.offsetY >= 0 && pathScreenX - this.offsetX >= 0 && pathScreenX - this.offsetX > MainCanvas.width) {
                    return;
                }
                break;
            }
        default:
            break;
        }
        return;
    }
    public final void endRound()
    {
        // Ending a round is the same as restarting it, including the cooldown guard.
        restartRound();
    }
    public final void restartRound()
    {
        // Does nothing while cooldown is positive, so after a 2 or 3 point score by side 0 the
        // round only resets once the cooldown has run out.
        if (this.cooldown > 0) {
            return;
        }
        this.resetAim();
        this.phase = 0;
        // The side that scored defends next: if side 0 scored, side 1 starts at (110, 180) and
        // attacks, and the roles are mirrored otherwise.
        if (this.activeIndex == 0) {
            this.startX[1] = 110<<16;
            this.startY[1] = 180<<16;
            this.startX[0] = 110<<16;
            this.startY[0] = 120<<16;
            this.mode2 = 1;
            this.setAction(3);
            this.setArmAction(1, 8);
        }
        else {
            this.startX[0] = 110<<16;
            this.startY[0] = 180<<16;
            this.startX[1] = 110<<16;
            this.startY[1] = 120<<16;
            this.mode2 = 0;
            this.setAction(1);
            this.setArmAction(33, 8);
        }
        this.actionState = 0;
        if (this.phase == 0) {
            this.mode = 0;
        }
        else {
            this.mode = 0;
        }
        this.comboCount = 0;
        this.comboTimer2 = 0;
        this.chooseIdleDelay();
        // A finished side loses 75.0 of power, clamped at zero; for example 50.0 becomes -25.0 and
        // then 0.
        if (this.finished) {
            final int[] levels = this.power;
            final int activeIndex = this.activeIndex;
            levels[activeIndex] -= 75<<16;
            this.finished = false;
        }
        if (this.power[this.activeIndex] < 0) {
            this.power[this.activeIndex] = 0;
        }
    }
    private void resetVelocity()
    {
        // Both speeds are set to zero in one chained assignment.
        this.velocityX = (this.velocityY = 0);
    }
    // shotType 0, 1 and 2 award 1, 2 and 3 points.
    private void startJump(final int shotType)
    {
        // Stores the integer part of the countdown at the moment of the score.
        this.initialBallX = this.ballX < 0 ? -(-this.ballX >> 16) : this.ballX >> 16;
        this.velocityX = (this.velocityY = 0);
        this.aimX = (110 - (won.getOrigWidth(0) >> 1))<<16;
        // The ball restarts at y = 32 in 16.16 (32 << 16).
        this.aimY = 2097152;
        this.phase = 2;
        this.bounceTimer = this.bounceSteps.length - 1;
        // Points normally go to the attacking side, but go to the other side when that side's
        // current action is a climb pose.
        this.activeIndex = this.mode2;
        if (this.mode2 == 1) {
            if (this.isClimbPose(this.aiKey)) {
                this.activeIndex = 0;
            }
        }
        else if (this.isClimbPose(this.currentAction)) {
            this.activeIndex = 1;
        }
        if (shotType == 0) {
            ++this.scores[this.activeIndex];
        }
        else if (shotType == 1) {
            this.scores[this.activeIndex] += 2;
        }
        else if (shotType == 2) {
            this.scores[this.activeIndex] += 3;
        }
        this.emitBurst(110, 32, 16711680, 8);
        this.forceUp = false;
        if (shotType > 0 && this.mode2 == 0) {
            // Only 2 and 3 point scores by side 0 start the cooldown that holds off restartRound.
            this.cooldown = 30;
        }
        this.grabTarget = -1;
    }
    private void decayTimers()
    {
        // Each counter counts down once per call and stops at zero.
        if (this.actionTimer > 0) {
            --this.actionTimer;
        }
        if (this.cooldownV > 0) {
            --this.cooldownV;
        }
        if (this.cooldownT > 0) {
            --this.cooldownT;
        }
        if (this.cooldownU > 0) {
            --this.cooldownU;
        }
        if (this.chargeTimer > 0) {
            --this.chargeTimer;
        }
    }
    private void advanceLevel()
    {
        // The win count for the player's fighter goes up by one, capped at 3.
        final int wins = GameApp.slots[GameApp.pairScores[0]];
        GameApp.slots[GameApp.pairScores[0]] = wins + 1;
        if (GameApp.slots[GameApp.pairScores[0]] > 3) {
            GameApp.slots[GameApp.pairScores[0]] = 3;
        }
        if (GameApp.slots[GameApp.pairScores[0]] <= 3) {
            this.ignoreInput = true;
        }
        // Stages 0 to 3 select the stage with the same number and set scoreA to it; 4 to 6 select
        // the final stage with scoreA 0 to 2; other values change neither. The result is then
        // persisted.
        switch (GameApp.scoreB) {
        case 0:
            GameApp.selectStage(0);
            GameApp.scoreA = 0;
            break;
        case 1:
            GameApp.selectStage(1);
            GameApp.scoreA = 1;
            break;
        case 2:
            GameApp.selectStage(2);
            GameApp.scoreA = 2;
            break;
        case 3:
            GameApp.selectStage(3);
            GameApp.scoreA = 3;
            break;
        case 4:
            GameApp.selectFinalStage();
            GameApp.scoreA = 0;
            break;
        case 5:
            GameApp.selectFinalStage();
            GameApp.scoreA = 1;
            break;
        case 6:
            GameApp.selectFinalStage();
            GameApp.scoreA = 2;
            break;
        default:
            break;
        }
        GameApp.persist();
    }
    private void updateResult()
    {
        // Runs the countdown; while any sound, music or vibrate flag is on, the scores are
        // overwritten, and the vibrate flag is checked last, so it wins.
        this.ballX -= Application.frameScale;
        if (GameApp.soundOn) {
            this.scores[0] = 1;
            this.scores[1] = 1;
        }
        if (GameApp.musicOn) {
            this.scores[0] = 1;
            this.scores[1] = 0;
        }
        if (GameApp.vibrateOn) {
            this.scores[0] = 0;
            this.scores[1] = 1;
        }
        // At zero the result waits while flashTimer counts up; on the call where it is 91, the
        // match is settled and both timers reset.
        if (this.ballX <= 0) {
            this.ballX = 0;
            if (this.flashTimer > 90) {
                this.flashTimer = 0;
                this.hideTimer = 0;
                if (this.scores[0] < this.scores[1]) {
                    GameState.phase2 = 3;
                    GameApp.finishMatch();
                }
                else if (this.scores[0] > this.scores[1]) {
                    GameState.phase2 = 2;
                    // A tournament win moves to the next stage while scoreB is below the last
                    // index of the fighter's slot row; at the last stage the match finishes with
                    // result 5.
                    if (gameMode == Draw.MODE_TOURNAMENT) {
                        if (GameApp.scoreB < VersusMenu.defaultSlots[GameApp.pairScores[0]].length - 1) {
                            ++GameApp.scoreB;
                            this.advanceLevel();
                            this.recordScore(this.scores[0]);
                        }
                        else {
                            GameApp.finishMatch();
                            GameState.phase2 = 5;
                        }
                    }
                    else {
                        this.recordScore(this.scores[0]);
                    }
                }
                else {
                    if (gameMode == Draw.MODE_TOURNAMENT) {
                        this.recordScore(this.scores[0]);
                    }
                    else {
                        this.recordScore(this.scores[0]);
                    }
                    GameState.phase2 = 6;
                }
                // Clears the bonus, picks a random index and raises confirmPending for the screen
                // that follows.
                this.bonus = 0;
                this.pickIndex = Draw.randomInt(0, 3);
                this.confirmPending = true;
                return;
            }
            ++this.flashTimer;
        }
    }
    // Stores the result when it beats the best one kept for the current fighter.
    private void recordScore(final int n)
    {
        if (gameMode == Draw.MODE_QUICK) {
            // n is compared with the best kept for the player's fighter, but both sides' scores
            // and the opponent's name are stored.
            if (n > GameApp.quickRecords.getBest(GameApp.pairScores[0])) {
                GameApp.quickRecords.store(GameApp.pairScores[0], this.scores[0], this.scores[1], VersusMenu.getFighterName(GameApp.pairScores[1]));
                GameApp.saveQuickRecords();
                return;
            }
        }
        else if (n > GameApp.tournamentRecords.getBest(GameApp.pairScores[0])) {
            GameApp.tournamentRecords.store(GameApp.pairScores[0], this.scores[0], this.scores[1], VersusMenu.getFighterName(GameApp.pairScores[1]));
            GameApp.saveTournamentRecords();
        }
    }
    /**
     * Reads eleven ints in the order saveState writes them; the first one becomes scoreA and
     * levelNum, and both fighters and their names are set from the pair.
     */
    public static final void loadState(final DataInputStream dataInputStream) throws IOException {
        try {
            GameApp.scoreA = dataInputStream.readInt();
            GameApp.scoreB = dataInputStream.readInt();
            GameApp.pairScores[0] = dataInputStream.readInt();
            GameApp.pairScores[1] = dataInputStream.readInt();
            VersusMenu.setFighter(0, GameApp.pairScores[0]);
            VersusMenu.setFighter(1, GameApp.pairScores[1]);
            playerName = VersusMenu.getFighterName(GameApp.pairScores[0]);
            opponentName = VersusMenu.getFighterName(GameApp.pairScores[1]);
            GameApp.lives = dataInputStream.readInt();
            GameApp.timer = dataInputStream.readInt();
            GameApp.bonus = dataInputStream.readInt();
            GameApp.combo = dataInputStream.readInt();
            levelNum = GameApp.scoreA;
            GameApp.gameScreen.scores[0] = dataInputStream.readInt();
            GameApp.gameScreen.scores[1] = dataInputStream.readInt();
            hitCount = dataInputStream.readInt();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        exitRequested = false;
        isSoundOn = false;
        isTutorial = false;
    }
    /**
     * Writes levelNum where the loaders expect scoreA, marks the first save slot as used and
     * persists even when a write failed.
     */
    public static final void saveState(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(levelNum);
            dataOutputStream.writeInt(GameApp.scoreB);
            dataOutputStream.writeInt(GameApp.pairScores[0]);
            dataOutputStream.writeInt(GameApp.pairScores[1]);
            dataOutputStream.writeInt(GameApp.lives);
            dataOutputStream.writeInt(GameApp.timer);
            dataOutputStream.writeInt(GameApp.bonus);
            dataOutputStream.writeInt(GameApp.combo);
            dataOutputStream.writeInt(GameApp.gameScreen.scores[0]);
            dataOutputStream.writeInt(GameApp.gameScreen.scores[1]);
            dataOutputStream.writeInt(hitCount);
            GameApp.firstSaveExists = 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameApp.persist();
        exitRequested = false;
        isSoundOn = false;
        isTutorial = false;
    }
    /**
     * Same format as loadState, but it does not set the fighters or their names.
     */
    public static final void loadProgress(final DataInputStream dataInputStream) throws IOException {
        try {
            GameApp.scoreA = dataInputStream.readInt();
            GameApp.scoreB = dataInputStream.readInt();
            GameApp.pairScores[0] = dataInputStream.readInt();
            GameApp.pairScores[1] = dataInputStream.readInt();
            GameApp.lives = dataInputStream.readInt();
            GameApp.timer = dataInputStream.readInt();
            GameApp.bonus = dataInputStream.readInt();
            GameApp.combo = dataInputStream.readInt();
            levelNum = GameApp.scoreA;
            GameApp.gameScreen.scores[0] = dataInputStream.readInt();
            GameApp.gameScreen.scores[1] = dataInputStream.readInt();
            hitCount = dataInputStream.readInt();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        exitRequested = false;
        isSoundOn = false;
        isTutorial = false;
    }
    /**
     * Same format as saveState, but it marks the second save slot instead of the first.
     */
    public static final void saveProgress(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(levelNum);
            dataOutputStream.writeInt(GameApp.scoreB);
            dataOutputStream.writeInt(GameApp.pairScores[0]);
            dataOutputStream.writeInt(GameApp.pairScores[1]);
            dataOutputStream.writeInt(GameApp.lives);
            dataOutputStream.writeInt(GameApp.timer);
            dataOutputStream.writeInt(GameApp.bonus);
            dataOutputStream.writeInt(GameApp.combo);
            dataOutputStream.writeInt(GameApp.gameScreen.scores[0]);
            dataOutputStream.writeInt(GameApp.gameScreen.scores[1]);
            dataOutputStream.writeInt(hitCount);
            GameApp.secondSaveExists = 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        GameApp.persist();
        exitRequested = false;
        isSoundOn = false;
        isTutorial = false;
    }
    /**
     * Writes only the first eight ints of the full format, with scoreA in place of levelNum, and
     * does not persist.
     */
    public static final void saveScores(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(GameApp.scoreA);
            dataOutputStream.writeInt(GameApp.scoreB);
            dataOutputStream.writeInt(GameApp.pairScores[0]);
            dataOutputStream.writeInt(GameApp.pairScores[1]);
            dataOutputStream.writeInt(GameApp.lives);
            dataOutputStream.writeInt(GameApp.timer);
            dataOutputStream.writeInt(GameApp.bonus);
            dataOutputStream.writeInt(GameApp.combo);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Reads the eight-int format; unlike the other loaders, it sets levelNum one above scoreA.
     */
    public static final void loadScores(final DataInputStream dataInputStream) throws IOException {
        try {
            GameApp.scoreA = dataInputStream.readInt();
            GameApp.scoreB = dataInputStream.readInt();
            GameApp.pairScores[0] = dataInputStream.readInt();
            GameApp.pairScores[1] = dataInputStream.readInt();
            GameApp.lives = dataInputStream.readInt();
            GameApp.timer = dataInputStream.readInt();
            GameApp.bonus = dataInputStream.readInt();
            GameApp.combo = dataInputStream.readInt();
            levelNum = GameApp.scoreA + 1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // The menu height grows by one row for each item that is not enabled.
    public final void updateBounds()
    {
        ((Panel) this.hud).bounds.height = 0;
        // Height starts from zero on each call, so calling this again after items change does not
        // add up.
        for (int i = 0; i < this.hud.items.size(); ++i) {
            final WidgetWrapper item = (WidgetWrapper)this.hud.items.elementAt(i);
            if (!item.enabled) {
                ((Panel) this.hud).bounds.height += Theme.rowMetrics.height();
            }
        }
    }
    public final void initLayout()
    {
        // Items are prepared before they are added, and the height is computed before it is used
        // for centring.
        this.initMenuItems();
        this.hud.addItem(this.headerItem);
        this.hud.addItem(this.wrapSpeed);
        this.hud.addItem(this.optionItem);
        this.hud.addItem(this.middleItem);
        this.hud.addItem(this.lowerItem);
        this.hud.addItem(this.lastItem);
        ((Container) this.hud).parent = this;
        this.updateBounds();
        ((Panel) this.hud).bounds.width = (short)MainCanvas.width;
        ((Panel) this.hud).bounds.x = 0;
        ((Panel) this.hud).bounds.y = (short)((MainCanvas.height - ((Panel) this.hud).bounds.height) / 2);
        this.hud.reset();
    }
}
