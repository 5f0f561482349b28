/*
 * Drives two figures on a court whose positions are kept as 16.16 fixed-point pairs in posX and
 * posY, with slot 1 moved by the walking and stepping methods and mode2 choosing which slot the
 * player controls. Pose changes go through setAction, which seeks the body animator, or
 * setArmAction, which seeks the ambient player. Both swap mirrored pose codes according to
 * GameApp.pairScores, and both charge energy and grow a distance meter for jump poses.
 * handleInput2 reads keys each call, uses short double-press windows to start kick poses, toggles
 * aiming, can hand control back to mode2 0, and falls back to idle poses once no direction key is
 * held. Helper methods pick random walk targets and idle delays and set stun, drop and timed
 * velocity changes through mode and direction2.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

/**
 * Pixels become fixed point with the pattern v<0 ? -(-v<<16) : v<<16 and go back with the matching
 * >>16 form, which truncates toward zero so negative values round like positive ones; for example
 * -1.5 becomes -1, where a plain >>16 would give -2.
 */
public final class GameState extends Container implements Updatable
{

    public static Image[] images;
    public static int startOffset = baseX - 5;
    public Widget blinkTimer2 = new Widget(true);
    public Widget centerPad = new Widget(true);
    public Sprite playerSprite2;
    public Sprite ballShadowSprite;
    public Sprite hitSprite;
    public Sprite ammoSprite;
    public Sprite ballSprite;
    public static int phase2 = -1;
    public int offsetX = MainCanvas.scaleX(30);
    public int offsetY = 0;
    /**
     * inset and barHeight also serve as the lower and upper bounds of the long idle delay drawn in
     * chooseIdleDelay.
     */
    public int inset = MainCanvas.scaleX(5);
    public int barHeight = MainCanvas.scaleX(64);
    /**
     * Top edge of the walkable band in pixels; baseTargetY repeats it, moveUp and advanceFrame
     * clamp against it, and tryGrab needs a point more than 12 px below it.
     */
    public final static int groundY = MainCanvas.scaleY(136);
    public final static int boundaryLeftX = MainCanvas.scaleX(70);
    /**
     * Used as the right-hand x limit when moveToRandomTarget draws a walk target, with
     * boundaryLeftX as the left limit.
     */
    public final static int bottomLimit = MainCanvas.scaleX(220);
    public final static int baseTargetY = groundY;
    /**
     * Bottom edge of the band for random walk targets; the drawn y is kept half a body height
     * inside it.
     */
    public final static int bottomY2 = MainCanvas.scaleY(300);
    public final static int barWidth = MainCanvas.scaleX(125);
    public final static int barHeight2 = MainCanvas.scaleY(32);
    // Positions in 16.16 fixed point
    public int[] posX = new int[2];
    /**
     * Slot 1 is the figure the move and step methods change; slot 0 is the figure they steer
     * around when arePointsClose holds, and mode2 indexes these arrays where the controlled figure
     * is meant.
     */
    public int[] posY = new int[2];
    /**
     * Fixed-point stamina: slots 0-1 are charged by arm jump poses through activeSlot, slots 2-3
     * by body jump poses through 2+activeRow; kicks and body jumps need more than 20 whole units.
     */
    public int[] energy = new int[4];
    public int activeSlot = 0;
    public int activeRow = 0;
    /**
     * Fixed-point meters, index 0 for arm poses and 1 for body poses; each jump pose adds 15 and
     * the value is capped at 100, and a combo needs distances[0] of at least 100.
     */
    public int[] distances = new int[2];
    /**
     * Holds 0 or 1 in this code; besides picking a slot it chooses between the plain pose codes
     * 0-7 and the alternate walk/idle codes 25-33.
     */
    public int mode2 = 0;
    public int aimX = 0;
    public int aimY = 0;
    public int currentY = 0;
    public int targetY = 0;
    public int velocityX = 0;
    public int velocityY = 0;
    public int phase = 0;
    /**
     * Facing read by handleInput2 to pick aim and idle poses; nothing in this code writes it.
     */
    public int direction = 1;
    public int actionState = 0;
    /**
     * Speeds are parsed from decimal strings into 16.16; walkSpeed times Application.frameScale is
     * the step each move call takes, so movement scales with frame time.
     */
    public int walkSpeed = FixedMath.parse("60");
    public int runSpeed = FixedMath.parse("60");
    public int dribbleSpeed = FixedMath.parse("60");
    public int jumpPower = FixedMath.parse("92");
    public int ballRadius = FixedMath.parse("15");
    public int steerSpeed = FixedMath.parse("25");
    /**
     * Movement facing: 0 is up (y falls), 1 is down, 2 is left and 3 is right, matching moveUp,
     * moveDown, moveLeft and moveRight.
     */
    public int direction2 = 1;
    /**
     * Double-press windows for keys 2, 4 and 8; a first press sets one to 12 and a second press
     * while it is still above zero fires the kick.
     */
    public int cooldownT = 0;
    public int cooldownU = 0;
    public int cooldownV = 0;
    public int actionTimer = 0;
    /**
     * Double-press window for the combo on key 16, set to 12 by the first press.
     */
    public int chargeTimer = 0;
    public int burstCount = 0;
    public int comboCount = 0;
    public boolean dragging = false;
    /**
     * Last pose sent to the ambient player after its remapping; setArmAction compares against it
     * so energy is only charged when the pose actually changes.
     */
    public int currentAction = 0;
    /**
     * Last pose committed to the body animator, stored before the mode2 0 remap, so it can still
     * hold an alternate code such as 25.
     */
    public int aiKey = 0;
    public boolean animEnded = false;
    public boolean allowAction = false;
    public boolean blinkOn = true;
    public int frameCount = 0;
    public int mode = 0;
    public static String playerName = "";
    public SkeletonPlayer ambientPlayer;
    public SkeletonPlayer bodyAnimator;
    /**
     * Decimal strings indexed by pairScores[0] and parsed into runSpeed on every handleInput2
     * call; the index must be in range.
     */
    public static String[] powerLabels;
    public static int[] speedTable;
    public boolean isFlashing = false;
    public boolean ballKicked = false;
    /**
     * Three combo slots; comboCount is below 2 before it is raised, so writes land only at index 1
     * or 2.
     */
    public byte[] animOrder = new byte[]
    {
        0, 1, 2
    };
    /**
     * Delay chosen by chooseIdleDelay: 5-10 when canJump is set, otherwise either 5-10 or the
     * wider inset-barHeight range.
     */
    public int maxAim = 15;
    /**
     * Pixel target stored by walkTo; courtSide is the x and courtPhase the y.
     */
    public int courtSide;
    public int courtPhase;
    /**
     * A negative value means no grab direction has been chosen, which is the only case in which
     * tryGrab picks one.
     */
    public int grabTarget;
    public int multiplier;
    public int dropTimer = 0;
    public boolean canJump = false;
    public int frameCounter2 = 0;
    /**
     * Ball anchor values captured once per hit from slot 0 in handleInput2; hitX set to 1 blocks a
     * second capture.
     */
    public int ballX;
    public int ballXOffset;
    public int hitX;
    public int ballYOffset;
    public int ballHeight;
    public boolean isAiming;

    /**
     * Picks the next idle delay into maxAim; a pending jump always gets the short 5-10 range.
     */
    private void chooseIdleDelay()
    {
        if (canJump)
        {
            maxAim = Draw.randomRange(5, 10);
            return;
        }

        int roll;

        // The roll decides between the long range inset..barHeight, when it exceeds 50, and the
        // short 5-10 range.
        if ((roll = Draw.randomRange(0, 100)) > 50)
        {
            maxAim = Draw.randomRange(inset, barHeight);
            return;
        }

        maxAim = Draw.randomRange(5, 10);
    }

    /**
     * Draws a target inside the walkable band, shrinking the y range by half the body height at
     * each edge so the whole figure stays between baseTargetY and bottomY2.
     */
    private void moveToRandomTarget()
    {
        walkTo(Draw.randomRange(boundaryLeftX, bottomLimit), Draw.randomRange(baseTargetY + (bodyAnimator.getHeight() >> 1), bottomY2 - (bodyAnimator.getHeight() >> 1)));
    }

    /**
     * Starts a walk of slot 1 toward a pixel target: stores the target, sets mode 18 and picks
     * walk poses from the target's side of the current position.
     */
    private void walkTo(int targetX, int targetY)
    {
        // Current position of slot 1 in whole pixels, truncated toward zero, for comparison with
        // the pixel target.
        int curX = posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16;
        int curY = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
        mode = 18;
        courtSide = targetX;
        courtPhase = targetY;

        // Controlled slot 1 uses the alternate walk codes 25-28, other cases the plain codes 4-7;
        // the pairs match right, down, left and up.
        if (mode2 == 1)
        {
            if (courtSide < curX)
            {
                direction2 = 2;
                setAction(27);
            }
            else if (courtSide > curX)
            {
                direction2 = 3;
                setAction(25);
            }

            // The vertical choice runs after the horizontal one, so direction2 always ends as 1 or
            // 0; a target level with or above the figure counts as up.
            if (courtPhase > curY)
            {
                direction2 = 1;
                setAction(26);
                return;
            }

            direction2 = 0;
            setAction(28);
            return;
        }

        if (courtSide < curX)
        {
            direction2 = 2;
            setAction(6);
        }
        else if (courtSide > curX)
        {
            direction2 = 3;
            setAction(4);
        }

        if (courtPhase > curY)
        {
            direction2 = 1;
            setAction(5);
            return;
        }

        direction2 = 0;
        setAction(7);
    }

    /**
     * Rerolls multiplier to 3-12 and updates the diamond points before checking whether a grab can
     * start.
     */
    private void tryGrab(int x, int y, int startX, int startY)
    {
        multiplier = Draw.randomRange(3, 12);
        setDiamondPoints(x, y);
        int spare1 = 0;
        int spare2 = 0;

        // A grab starts only when none is active, the points are close and the target lies more
        // than 12 px below groundY; it then chooses a direction from the start point, sets
        // steering and enters mode 17.
        if (grabTarget < 0 && arePointsClose() && y > groundY + 12)
        {
            grabTarget = pickDirection(startX, startY, x, y);
            chooseSteer(grabTarget);
            mode = 17;
        }
    }

    /**
     * Moves slot 1 one step toward a pixel target, finishing the x axis before touching y, and
     * snaps onto the target when the next step would reach or pass it, so it never overshoots.
     */
    private void stepTowards(int targetX, int targetY)
    {
        // No movement while the body holds a jump pose.
        if (isJumpPose(aiKey))
        {
            return;
        }

        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;

        // Example: slot 1 at 100 px, target 102 px and a step of several pixels; adding the step
        // would pass 102, so the else branch sets posX[1] to exactly 102 in fixed point.
        if (posX[1] < (targetX < 0 ? -(-targetX << 16) : targetX << 16))
        {
            direction2 = 3;

            if (!isMoveState(aiKey))
            {
                setAction(4);
            }

            // A walk pose is only set when the body is not already in a move state, so the running
            // animation is not restarted each frame.
            if (posX[1] + FixedMath.mulSigned(Application.frameScale, walkSpeed) < (targetX < 0 ? -(-targetX << 16) : targetX << 16))
            {
                posX[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
            else
            {
                posX[1] = targetX < 0 ? -(-targetX << 16) : targetX << 16;
            }

            return;
        }

        if (posX[1] > (targetX < 0 ? -(-targetX << 16) : targetX << 16))
        {
            direction2 = 2;

            if (!isMoveState(aiKey))
            {
                setAction(6);
            }

            if (posX[1] - FixedMath.mulSigned(Application.frameScale, walkSpeed) > (targetX < 0 ? -(-targetX << 16) : targetX << 16))
            {
                posX[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
            else
            {
                posX[1] = targetX < 0 ? -(-targetX << 16) : targetX << 16;
            }

            return;
        }

        if (posY[1] < (targetY < 0 ? -(-targetY << 16) : targetY << 16))
        {
            direction2 = 1;

            if (!isMoveState(aiKey))
            {
                setAction(5);
            }

            if (posY[1] + FixedMath.mulSigned(Application.frameScale, walkSpeed) < (targetY < 0 ? -(-targetY << 16) : targetY << 16))
            {
                posY[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
            else
            {
                posY[1] = targetY < 0 ? -(-targetY << 16) : targetY << 16;
            }

            return;
        }

        if (posY[1] > (targetY < 0 ? -(-targetY << 16) : targetY << 16))
        {
            direction2 = 0;

            if (!isMoveState(aiKey))
            {
                setAction(7);
            }

            if (posY[1] - FixedMath.mulSigned(Application.frameScale, walkSpeed) > (targetY < 0 ? -(-targetY << 16) : targetY << 16))
            {
                posY[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
            else
            {
                posY[1] = targetY < 0 ? -(-targetY << 16) : targetY << 16;
            }
        }
    }

    /**
     * Steps slot 1 right by one walk step unless the body is in an idle or attack pose.
     */
    private void moveRight()
    {
        if (isIdlePose(aiKey) || isAttackPose(aiKey))
        {
            return;
        }

        direction2 = 3;

        // The alternate walk code 25 is used only while slot 1 is controlled and phase is 0.
        if (mode2 == 1 && phase == 0)
        {
            this.setAction(25);
        }
        else
        {
            this.setAction(4);
        }

        // When near slot 0, the figure moves right only while it stays a sprite width short of
        // slot 0; otherwise it slides down instead, going around rather than into it.
        if (arePointsClose())
        {
            if (posX[1] + FixedMath.mulSigned(Application.frameScale, walkSpeed) < posX[0] - (hitSprite.getOrigWidth(0) < 0 ? -(-hitSprite.getOrigWidth(0) << 16) : hitSprite.getOrigWidth(0) << 16))
            {
                posX[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
            else
            {
                posY[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
        }
        else
        {
            posX[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
        }

        direction2 = 3;
    }

    /**
     * Holds a lift pose facing direction2 (17-20) and counts calls; the seventh call applies the
     * velocity change and moves to phase 5, otherwise a non-forward call sets mode 7.
     */
    private void advanceFrame(boolean isForward)
    {
        // Nothing happens while the arm already holds a jump pose.
        if (isJumpPose(currentAction))
        {
            return;
        }

        if (direction2 == 1)
        {
            setAction(17);
        }

        if (direction2 == 0)
        {
            setAction(20);
        }

        if (direction2 == 2)
        {
            setAction(18);
        }

        if (direction2 == 3)
        {
            setAction(19);
        }

        frameCounter2++;

        // frameCounter2 passes 6 on the seventh call, then resets to 0.
        if (frameCounter2 > 6)
        {
            frameCounter2 = 0;
            // Horizontal velocity grows by 2.8 and vertical velocity shrinks to 0.4 of its value,
            // both in fixed point.
            velocityX = FixedMath.mulSigned(velocityX, FixedMath.parse("2.8"));
            velocityY = FixedMath.mulSigned(velocityY, FixedMath.parse("0.4"));
            aimX = posX[mode2];
            // Aim point is the controlled slot's position raised by 64 px (4194304 is 64 in
            // 16.16); the target point is raised by 16 px (1048576).
            aimY = posY[mode2] - 4194304;
            currentY = posX[mode2];
            targetY = posY[mode2] - 1048576;
            int limit2;
            limit2 = baseTargetY < 0 ? -(-baseTargetY << 16) : baseTargetY << 16;

            // Keeps the target no higher on screen than the top of the walkable band.
            if (targetY < limit2)
            {
                targetY = limit2;
            }

            phase = 5;
            return;
        }

        if (!isForward)
        {
            mode = 7;
        }
    }

    /**
     * Steps slot 1 left by one walk step unless the body is idle; unlike moveRight, an attack pose
     * does not block it.
     */
    private void moveLeft()
    {
        if (isIdlePose(aiKey))
        {
            return;
        }

        if (mode2 == 1 && phase == 0)
        {
            setAction(27);
        }
        else
        {
            setAction(6);
        }

        // Near slot 0 the figure stops a sprite width to its right and slides down instead.
        if (arePointsClose())
        {
            if (posX[1] - FixedMath.mulSigned(Application.frameScale, walkSpeed) > posX[0] + (hitSprite.getOrigWidth(0) < 0 ? -(-hitSprite.getOrigWidth(0) << 16) : hitSprite.getOrigWidth(0) << 16))
            {
                posX[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
            else
            {
                posY[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
        }
        else
        {
            posX[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
        }

        direction2 = 2;
    }

    /**
     * Puts the body into the idle pose for direction2 and sets mode 6; with randomize true the
     * facing is first drawn from 0-3.
     */
    private void setIdleAnim(boolean randomize)
    {
        if (randomize)
        {
            // Facing codes are 0 to 3, so each branch below sets exactly one pose when the draw
            // stays in that range.
            direction2 = Draw.randomRange(0, 3);
        }

        if (mode2 == 1)
        {
            if (direction2 == 1)
            {
                setAction(31);
            }

            if (direction2 == 0)
            {
                setAction(33);
            }

            if (direction2 == 2)
            {
                setAction(30);
            }

            if (direction2 == 3)
            {
                setAction(32);
            }
        }
        else
        {
            if (direction2 == 1)
            {
                setAction(1);
            }

            if (direction2 == 0)
            {
                setAction(3);
            }

            if (direction2 == 2)
            {
                setAction(2);
            }

            if (direction2 == 3)
            {
                setAction(0);
            }
        }

        mode = 6;
    }

    /**
     * Steps slot 1 up by one walk step unless the body is idle or attacking; the figure never
     * rises past the top of the band.
     */
    private void moveUp()
    {
        if (isIdlePose(aiKey) || isAttackPose(aiKey))
        {
            return;
        }

        direction2 = 0;

        if (mode2 == 1 && phase == 0)
        {
            setAction(28);
        }
        else
        {
            setAction(7);
        }

        // Near slot 0 the figure rises only while it stays below slot 0's sprite-height band and
        // more than 16 px under baseTargetY; otherwise it slides right instead.
        if (arePointsClose())
        {
            if (posY[1] - FixedMath.mulSigned(Application.frameScale, walkSpeed) < posY[0] + (hitSprite.getOrigHeight(0) < 0 ? -(-hitSprite.getOrigHeight(0) << 16) : hitSprite.getOrigHeight(0) << 16) && posY[1] - FixedMath.mulSigned(Application.frameScale, walkSpeed) > (baseTargetY + 16 < 0 ? -(-(baseTargetY + 16) << 16) : baseTargetY + 16 << 16))
            {
                posY[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
            else
            {
                posX[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
        }
        else if (posY[1] - FixedMath.mulSigned(Application.frameScale, walkSpeed) > (baseTargetY < 0 ? -(-baseTargetY << 16) : baseTargetY << 16))
        {
            posY[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
        }

        direction2 = 0;
    }

    /**
     * Steps slot 1 down by one walk step unless the body is idle.
     */
    private void moveDown()
    {
        if (isIdlePose(aiKey))
        {
            return;
        }

        if (mode2 == 1 && phase == 0)
        {
            setAction(26);
        }
        else
        {
            setAction(5);
        }

        // Near slot 0 the figure moves down only while it stays a sprite height above slot 0;
        // otherwise it slides left.
        if (arePointsClose())
        {
            if (posY[1] + FixedMath.mulSigned(Application.frameScale, walkSpeed) < posY[0] - (hitSprite.getOrigHeight(0) < 0 ? -(-hitSprite.getOrigHeight(0) << 16) : hitSprite.getOrigHeight(0) << 16))
            {
                posY[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
            else
            {
                posX[1] -= FixedMath.mulSigned(Application.frameScale, walkSpeed);
            }
        }
        else
        {
            posY[1] += FixedMath.mulSigned(Application.frameScale, walkSpeed);
        }

        direction2 = 1;
    }

    private void updateDirection()
    {
        // Converts the fixed-point position of slot 1 to whole pixels before the bounds test;
        // direction2 is only changed when allowAction is true.
        if (!isWithinBoundsAtWidth(posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16, posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16))
        {
            if (direction2 != 3 && allowAction)
            {
                direction2 = 2;
            }

            if (direction2 != 2 && allowAction)
            {
                direction2 = 3;
            }

            if (direction2 != 0 && allowAction)
            {
                direction2 = 1;
            }

            if (direction2 != 1 && allowAction)
            {
                direction2 = 0;
            }
        }
    }

    /**
     * Counts dropTimer down toward 0, enters mode 13 with body pose 24 and clears any pending
     * jump.
     */
    private void handleDrop()
    {
        if (dropTimer > 0)
        {
            dropTimer--;
        }

        mode = 13;
        setAction(24);
        // Ball height in pixels is slot 1's y minus the hit sprite's height and offsetY.
        ballHeight = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - hitSprite.getOrigHeight(0) - offsetY;

        if (canJump)
        {
            canJump = false;
        }
    }

    /**
     * Stun uses mode 4 and body pose 21.
     */
    private void playStunAnim()
    {
        mode = 4;
        setAction(21);
    }

    /**
     * Commits a body pose: checks energy, swaps mirrored codes by pairScores[1], updates facing,
     * remaps alternates when mode2 is 0, charges energy and the meter for jumps, and seeks the
     * body animator.
     */
    public final void setAction(int action)
    {
        // Jump poses are refused outright when body energy is 20 whole units or less (1310720 is
        // 20 in 16.16).
        if (isJumpPose(action) && energy[2 + activeRow] <= 1310720)
        {
            return;
        }

        allowAction = false;

        // Side score 6 swaps poses 10 and 11, and any score other than 1 swaps 22 and 23, so one
        // call yields mirrored codes.
        if (GameApp.pairScores[1] == 6)
        {
            if (action == 10)
            {
                action = 11;
            }
            else if (action == 11)
            {
                action = 10;
            }
        }

        if (GameApp.pairScores[1] != 1)
        {
            if (action == 23)
            {
                action = 22;
            }
            else if (action == 22)
            {
                action = 23;
            }
        }

        // Without a body animator nothing is committed, though the checks above have already run.
        if (bodyAnimator == null)
        {
            return;
        }

        // Walk poses only replace the current animation once it has reached its last frame; for
        // example, a walk asked for at frame 2 of 6 is ignored, and at frame 5 it is committed.
        if ((action != 4 && action != 6 && action != 7 && action != 5 && action != 25 && action != 27 && action != 28 && action != 26) || bodyAnimator.currentFrame >= bodyAnimator.frameCount - 1)
        {
            // aiKey keeps the code before the mode2 0 remap below, so isMoveState and similar
            // checks see the alternate codes as given.
            aiKey = action;

            switch (aiKey)
            {
                case 0:
                    direction2 = 3;
                    break;

                case 1:
                    direction2 = 1;
                    break;

                case 2:
                    direction2 = 2;
                    break;

                case 3:
                    direction2 = 0;
                    break;

                case 4:
                    direction2 = 3;
                    break;

                case 5:
                    direction2 = 1;
                    break;

                case 6:
                    direction2 = 2;
                    break;

                case 7:
                    direction2 = 0;
                    break;

                case 8:
                    direction2 = 0;
                    break;

                case 9:
                    direction2 = 1;
                    break;

                case 10:
                    direction2 = 2;
                    break;

                case 11:
                    direction2 = 3;
                    break;
            }

            // When mode2 is 0 the alternate walk (25-28) and idle (30-33) codes, and the kick
            // codes 8-11, fall back to the plain poses for the same direction before seeking.
            if (mode2 == 0)
            {
                switch (aiKey)
                {
                    case 11:
                    case 25:
                        action = 4;
                        break;

                    case 10:
                    case 27:
                        action = 6;
                        break;

                    case 8:
                    case 28:
                        action = 7;
                        break;

                    case 9:
                    case 26:
                        action = 5;
                        break;

                    case 32:
                        action = 0;
                        break;

                    case 30:
                        action = 2;
                        break;

                    case 33:
                        action = 3;
                        break;

                    case 31:
                        action = 1;
                        break;
                }
            }

            // Jump poses consume energy
            if (isJumpPose(action))
            {
                if (energy[2 + activeRow] > 0)
                {
                    // Each body jump costs 25 whole units (1638400); a result that truncates below
                    // zero, such as 22 - 25 = -3, is set to 0.
                    energy[2 + activeRow] -= 1638400;

                    if ((energy[2 + activeRow] < 0 ? -(-energy[2 + activeRow] >> 16) : energy[2 + activeRow] >> 16) < 0)
                    {
                        energy[2 + activeRow] = 0;
                    }
                }

                // The body meter grows by 15 per jump; once it passes 100 it is reset to 100 and
                // blinkOn is raised, so 95 becomes 110 and then 100.
                distances[1] += 983040;

                if ((distances[1] < 0 ? -(-distances[1] >> 16) : distances[1] >> 16) > 100)
                {
                    distances[1] = 6553600;
                    blinkOn = true;
                }
            }

            bodyAnimator.seek(action);
        }
    }

    /**
     * Arm counterpart of setAction: swaps mirrored codes by pairScores[0], remaps alternates,
     * seeks the ambient player on every call and charges energy only when the pose changes;
     * priority is not read.
     */
    public final void setArmAction(int action, int priority)
    {
        animEnded = false;

        if (GameApp.pairScores[0] == 6)
        {
            if (action == 10)
            {
                action = 11;
            }
            else if (action == 11)
            {
                action = 10;
            }
        }

        if (GameApp.pairScores[0] != 1)
        {
            if (action == 23)
            {
                action = 22;
            }
            else if (action == 22)
            {
                action = 23;
            }
        }

        if (ambientPlayer == null)
        {
            return;
        }

        // In any phase from 1 to 6, or when slot 1 is controlled, alternate walk and idle codes
        // are mapped to the plain poses for the same direction.
        if (mode2 != 0 || phase == 1 || phase == 6 || phase == 2 || phase == 3 || phase == 5 || phase == 4)
        {
            switch (action)
            {
                case 25:
                    action = 4;
                    break;

                case 26:
                    action = 5;
                    break;

                case 27:
                    action = 6;
                    break;

                case 28:
                    action = 7;
                    break;

                case 30:
                    action = 2;
                    break;

                case 31:
                    action = 1;
                    break;

                case 32:
                    action = 0;
                    break;

                case 33:
                    action = 3;
                    break;
            }
        }

        ambientPlayer.seek(action);

        // Repeating the current pose still seeks the player but skips the energy and meter update
        // below.
        if (currentAction == action)
        {
            return;
        }

        currentAction = action;

        if (isJumpPose(currentAction))
        {
            if (energy[activeSlot] > 0)
            {
                // Arm jumps cost 15 whole units (983040) from energy[activeSlot]; the meter in
                // distances[0] also grows by 15 and caps at 100.
                energy[activeSlot] -= 983040;

                if ((energy[activeSlot] < 0 ? -(-energy[activeSlot] >> 16) : energy[activeSlot] >> 16) < 0)
                {
                    energy[activeSlot] = 0;
                }
            }

            distances[0] += 983040;

            if ((distances[0] < 0 ? -(-distances[0] >> 16) : distances[0] >> 16) > 100)
            {
                blinkOn = true;
                distances[0] = 6553600;
            }
        }
    }

    /**
     * Sets the pose and then the Y position of the controlled slot from speedTable, indexed by the
     * score for that side. Both branches pass the table value through scaleY.
     * speedTable must be loaded and the score must be a valid index.
     */
    public final void setBodyAction(int action)
    {
        if (mode2 == 0)
        {
            setArmAction(action, 8);

            // The y is 32 px plus the scaled table value, converted to 16.16 and written to slot 0
            // because mode2 is 0 here.
            posY[mode2] = 32 + MainCanvas.scaleY(speedTable[GameApp.pairScores[0]]) < 0 ? -(-(32 + MainCanvas.scaleY(speedTable[GameApp.pairScores[0]])) << 16) : 32 + MainCanvas.scaleY(speedTable[GameApp.pairScores[0]]) << 16;

            return;
        }

        setAction(action);

        posY[mode2] = 32 + MainCanvas.scaleY(speedTable[GameApp.pairScores[1]]) < 0 ? -(-(32 + MainCanvas.scaleY(speedTable[GameApp.pairScores[1]])) << 16) : 32 + MainCanvas.scaleY(speedTable[GameApp.pairScores[1]]) << 16;
    }

    /**
     * Reads input once per call; phases 1, 4 and 6 ignore it, and only actionState 0 has handling.
     */
    public final void handleInput2()
    {
        if (phase == 1 || phase == 6 || phase == 4)
        {
            return;
        }

        // Both branches parse the entry for pairScores[0]; controlling slot 1 adds 20 whole units
        // to the run speed.
        if (mode2 == 0)
        {
            runSpeed = FixedMath.parse(powerLabels[GameApp.pairScores[0]]);
        }
        else
        {
            runSpeed = FixedMath.parse(powerLabels[GameApp.pairScores[0]]) + 1310720;
        }

        switch (actionState)
        {
            case 0:
                if (!isMoveState(currentAction) && !isIdlePose(currentAction) && !isAttackPose(currentAction))
                {
                    // In a flash pose, letting go of key 16 raises isFlashing.
                    if (isFlashPose(currentAction))
                    {
                        if (!Container.isKeyHeld(16))
                        {
                            isFlashing = true;
                        }
                    }
                    else if (isResetPose(currentAction))
                    {
                        if (mode2 != 0)
                        {
                            setArmAction(3, 8);
                        }
                        else
                        {
                            moveByKeys();

                            if (!Container.isKeyHeld(16))
                            {
                            }
                        }
                    }
                    else if (isComboPose(currentAction) && comboCount < 2 && Container.isKeyPressed(16))
                    {
                        // Combo double press: the first press opens a 12-tick window, and a second
                        // press inside it adds a combo step only if the arm meter has reached 100;
                        // either way the window then closes.
                        if (chargeTimer > 0)
                        {
                            if (distances[0] >= 6553600)
                            {
                                comboCount++;
                                // animOrder and the combo slot get value 2 at the new comboCount,
                                // which is 1 or 2 here.
                                animOrder[comboCount] = 2;
                                assignComboSlot(comboCount, 2);
                            }

                            chargeTimer = 0;

                            return;
                        }

                        chargeTimer = 12;

                        return;
                    }
                }
                else
                {
                    if (phase == 0 || phase == 5)
                    {
                        // A second press while the timer is non-zero triggers the move
                        if (Container.isKeyPressed(2))
                        {
                            // A second press of key 2 inside the window fires arm kick 10 only
                            // when energy exceeds 20 units and slot 0 is controlled; the window
                            // closes even when nothing fires.
                            if (cooldownT > 0)
                            {
                                if (energy[activeSlot] > 1310720)
                                {
                                    if (mode2 == 0)
                                    {
                                        setArmAction(10, 7);
                                        ballKicked = true;
                                    }
                                }

                                cooldownT = 0;

                                return;
                            }

                            cooldownT = 12;

                            return;
                        }

                        if (Container.isKeyPressed(4))
                        {
                            if (cooldownU > 0)
                            {
                                if (energy[activeSlot] > 1310720)
                                {
                                    if (mode2 == 0)
                                    {
                                        setArmAction(11, 7);
                                        ballKicked = true;
                                    }
                                }

                                cooldownU = 0;

                                return;
                            }

                            cooldownU = 12;

                            return;
                        }

                        // Key 1 is a double press in both cases: in an attack pose the second
                        // press captures ball anchors, otherwise it fires arm kick 8 under the
                        // same energy and mode2 checks as the other kicks.
                        if (Container.isKeyPressed(1))
                        {
                            if (isAttackPose(currentAction))
                            {
                                if (actionTimer > 0)
                                {
                                    // Anchors come from slot 0's y in pixels: ballXOffset sits the
                                    // sprite height plus 3 px above it and ballYOffset the sprite
                                    // height plus offsetY above it.
                                    if (hitX == 0)
                                    {
                                        ballX = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
                                        ballXOffset = ballX - (hitSprite.getOrigHeight(0) + 3);
                                        ballYOffset = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - hitSprite.getOrigHeight(0) - offsetY;
                                        hitX = 1;
                                    }

                                    return;
                                }

                                actionTimer = 12;

                                return;
                            }

                            if (actionTimer > 0)
                            {
                                if (energy[activeSlot] > 1310720)
                                {
                                    if (mode2 == 0)
                                    {
                                        setArmAction(8, 7);
                                        ballKicked = true;
                                    }
                                }

                                actionTimer = 0;

                                return;
                            }

                            actionTimer = 12;

                            return;
                        }

                        if (Container.isKeyPressed(8))
                        {
                            if (cooldownV > 0)
                            {
                                if (energy[activeSlot] > 1310720)
                                {
                                    if (mode2 == 0)
                                    {
                                        setArmAction(9, 7);
                                        ballKicked = true;
                                    }
                                }

                                cooldownV = 0;

                                return;
                            }

                            cooldownV = 12;

                            return;
                        }
                    }

                    // Key 16 either tries to hand control back from slot 1 or, in mode2 0, counts
                    // a burst and in phase 0 retargets with frameCount set to 10 whole units.
                    if (Container.isKeyPressed(16))
                    {
                        if (mode2 == 1)
                        {
                            // Differences are in 16.16 and converted to pixels, so the figures
                            // must be within 20 scaled pixels on both axes.
                            int health = Math.abs(posX[1] - posX[0]);
                            int health2 = Math.abs(posY[1] - posY[0]);

                            if ((health < 0 ? -(-health >> 16) : health >> 16) <= MainCanvas.scaleX(20) && (health2 < 0 ? -(-health2 >> 16) : health2 >> 16) <= MainCanvas.scaleY(20))
                            {
                                if (isAiming && shouldChase(direction, direction2))
                                {
                                    int action = currentAction;

                                    switch (direction)
                                    {
                                        case 0:
                                            action = 20;
                                            break;

                                        case 1:
                                            action = 17;
                                            break;

                                        case 2:
                                            action = 18;
                                            break;

                                        case 3:
                                            action = 19;
                                            break;
                                    }

                                    // The arm pose is set while mode2 is still 1; mode2 then
                                    // becomes 0 before the body pose, so setAction maps the body
                                    // pose under the new mode.
                                    setArmAction(action, 8);

                                    mode2 = 0;

                                    if (direction2 == 1)
                                    {
                                        setAction(13);
                                    }

                                    if (direction2 == 0)
                                    {
                                        setAction(16);
                                    }

                                    if (direction2 == 2)
                                    {
                                        setAction(15);
                                    }

                                    if (direction2 == 3)
                                    {
                                        setAction(14);
                                    }

                                    mode = 8;
                                }

                                // Every key 16 press within range flips isAiming, so a hand-off
                                // needs one press to arm aiming and a later one to act on it.
                                isAiming = !isAiming;
                            }
                        }
                        else
                        {
                            burstCount++;

                            if (mode2 == 0 && phase == 0)
                            {
                                frameCount = 655360;
                                updateTarget(false, false);
                            }
                        }
                    }

                    // Arrow movement runs after the kick checks unless one of them returned first.
                    moveByKeys();
                }

                // Any held direction key keeps the current move or attack pose; the fallback to
                // idle below only runs once all four are released.
                if (Container.isKeyHeld(2) || Container.isKeyHeld(4) || Container.isKeyHeld(1) || Container.isKeyHeld(8))
                {
                    return;
                }

                // From a move or attack pose the arm returns to the idle pose for direction; mode2
                // 0 asks for the alternate idle codes 30-33, which setArmAction maps back to 0-3
                // in phases 2, 3 and 5.
                if (isMoveState(currentAction) || isAttackPose(currentAction))
                {
                    int action = 0;

                    switch (direction)
                    {
                        case 1:
                            action = 1;

                            if (mode2 == 0)
                            {
                                action = 31;
                            }

                            break;

                        case 0:
                            action = 3;

                            if (mode2 == 0)
                            {
                                action = 33;
                            }

                            break;

                        case 2:
                            action = 2;

                            if (mode2 == 0)
                            {
                                action = 30;
                            }

                            break;

                        case 3:
                            action = 0;

                            if (mode2 == 0)
                            {
                                action = 32;
                            }

                            break;
                    }

                    if (mode2 == 0)
                    {
                        setArmAction(action, 8);

                        return;
                    }

                    // For slot 1 near target 0, an unfinished attack animation is left running,
                    // and otherwise the arm switches to pose 12 instead of idle.
                    if (isNearTarget(0))
                    {
                        if (isAttackPose(currentAction) && !animEnded)
                        {
                            break;
                        }

                        setArmAction(12, 2);

                        return;
                    }

                    setArmAction(action, 2);
                }

                break;
        }
    }
}
