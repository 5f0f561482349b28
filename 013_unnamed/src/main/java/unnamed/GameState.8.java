/*
 * Holds the screen state for two bodies: a key-driven one at index 0 and a second one at index 1,
 * each with a position in posX/posY stored as 16.16 fixed point. moveByKeys runs each frame and
 * steps body 0 by a frame-scaled amount. Each step is allowed only if the boundary probes pass and
 * the move does not push into body 1's hit box. The pose helpers sort action ids into ranges. The
 * distance tests compare whole-pixel gaps against scaled thresholds. resetPosition counts down a
 * combo and hands off to updateTarget, which sets direction and either an arm action or the body
 * action.
 */
package unnamed;
import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

public final class GameState extends Container implements Updatable {

    /**
     * Number of over-chance rolls in mode2 1 that shouldChase must see before one passes.
     */
    private static final int FOUL_INTERVAL = 3;
    /**
     * A random roll above this value fails shouldChase unless the mode2 and foul-count rule lets
     * it through.
     */
    private static final int TRICK_CHANCE = 25;

    public WidgetWrapper cheatWinItem = new WidgetWrapper(true);
    public WidgetWrapper cooldownTimer = new WidgetWrapper(true);
    public WidgetWrapper bottomSprite = new WidgetWrapper(true);
    public WidgetWrapper blinkTimer2 = new WidgetWrapper(true);
    public WidgetWrapper centerPad = new WidgetWrapper(true);
    public Sprite playerSprite2;
    public Sprite hitSprite;
    public Sprite ammoSprite;
    public Sprite clockSprite;
    public int offsetX = ScreenScale.scaleX(30);
    public int offsetY = 0;

    // images & layout
    public static Image[] images;
    public static int startOffset = GameState.baseX - 5;
    public int barHeight = ScreenScale.scaleX(64);
    public static final int groundY = ScreenScale.scaleY(136);
    public static final int boundaryLeftX = ScreenScale.scaleX(70);
    public static final int bottomLimit = ScreenScale.scaleX(220);
    public static final int baseTargetY = groundY;
    public static final int barWidth = ScreenScale.scaleX(125);
    public static final int barWidth2 = ScreenScale.scaleX(54);
    public static final int barHeight2 = ScreenScale.scaleY(32);

    // positions (16.16 fixed-point)
    public int[] posX = new int[2];
    /**
     * posX and posY hold two entries each: index 0 is moved by moveByKeys, and index 1 is the body
     * it must not push into.
     */
    public int[] posY = new int[2];
    public int[] energy = new int[4];
    public int[] distances = new int[2];
    public int mode2 = 0;
    public int aimY = 0;
    public int velocityY = 0;
    public int phase = 0;
    public int direction = 1;
    public int actionState = 0;
    public int runSpeed = FixedMath.parse("60");

    public int cooldownT = 0;
    public int actionTimer = 0;
    /**
     * finished is set only when the decrement lands exactly on zero, so a count that starts at
     * zero or below keeps going negative.
     */
    public int comboCount = 0;   // counts down; reaching 0 sets finished
    public int comboTimer2 = 0;
    public boolean finished = false;

    public int foulCount = 0;   // retries counted by shouldChase
    public int currentAction = 0; // current animation action
    public boolean animEnded = false;
    public boolean idleDone = false;

    public int frameCount = 0;
    public int mode = 0;
    public SkeletonPlayer ambientPlayer;

    private int activeIndex = 0;

    public int hitX;
    public int ballYOffset;
    public int dragEndY;

    private boolean isMovingPose(int action) {
        if (action >= 25 && action <= 28) return true;
        return false;
    }

    private boolean isIdlePose(int action) {
        if ((action >= 0 && action <= 3) || (action >= 30 && action <= 33)) return true;
        return false;
    }

    private boolean isBlinkPose(int action) {
        if (action >= 30 && action <= 33) return true;
        return false;
    }

    private boolean isStunnedPose(int action) {
        if (action == 12 || action == 34) return true;
        return false;
    }

    private boolean isHopPose(int action) {
        if (action >= 21 && action <= 23) return true;
        return false;
    }

    private boolean isDeadPose(int action) {
        if (action == 24) return true;
        return false;
    }

    private boolean isJumpPose(int action) {
        if (action >= 8 && action <= 11) return true;
        return false;
    }

    private boolean isCrouchPose(int action) {
        if (action >= 17 && action <= 20) return true;
        return false;
    }

    private boolean isClimbPose(int action) {
        if (action >= 13 && action <= 16) return true;
        return false;
    }

    private boolean isHurtPose(int action) {
        if (action == 29) return true;
        return false;
    }

    private boolean isUpPose(int action) {
        if (action == 5 || action == 26) return true;
        return false;
    }

    private boolean isDownPose(int action) {
        if (action == 7 || action == 28) return true;
        return false;
    }

    private boolean isLeftPose(int action) {
        if (action == 6 || action == 27) return true;
        return false;
    }

    private boolean isRightPose(int action) {
        if (action == 4 || action == 25) return true;
        return false;
    }

    /**
     * True for the same ids as the four directional checks combined: 4 to 7 and 25 to 28.
     */
    private boolean isMoveState(int action) {
        if ((action >= 4 && action <= 7) || (action >= 25 && action <= 28)) return true;
        return false;
    }

    /**
     * Faces the body away from the side given, so 0 (left) gives direction 2 and 2 (up) gives
     * direction 0. It saves the old y in aimY, moves body 0 to y = 32 + ambientPlayer width, and
     * spends one combo count.
     */
    private void resetPosition(int dir) {
        // dir: 0=left, 1=right, 2=up, 3=down
        if (dir == 0) direction = 2;
        if (dir == 1) direction = 3;
        if (dir == 2) direction = 0;
        if (dir == 3) direction = 1;
        phase = 0;
        aimY = posY[activeIndex];
        velocityY = 0;
        actionState = 1;
        // Converts the pixel value to 16.16 by shifting the magnitude, so for example a width of
        // 20 gives 52 << 16 = 3407872.
        posY[activeIndex] = (32 + ambientPlayer.getWidth()) < 0 ? -(-(32 + ambientPlayer.getWidth()) << 16) : (32 + ambientPlayer.getWidth()) << 16;
        comboCount--;
        // With flag1 true, updateTarget takes its cooldown path only when mode is 12 and both
        // bodies are close.
        updateTarget(true, true);
        if (comboCount == 0) {
            finished = true;
        }
    }

    /**
     * Only the action id is kept, in comboTimer2; flags is not read.
     */
    private void setPhase(int action, int flags) {
        comboTimer2 = action;
    }

    /**
     * The random gate runs first; the geometry tests below decide the result only for calls that
     * pass it.
     */
    public final boolean shouldChase(int side, int extra) {
        int dx = Math.abs(posX[1] - posX[0]);
        int dy = Math.abs(posY[1] - posY[0]);
        // Shifting the magnitude and restoring the sign truncates toward zero, so -1.5 becomes -1
        // rather than -2 as a plain >> would give.
        int px = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
        int py = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
        int ox = posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16;
        int oy = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
        // passes on a roll of 25 or less, otherwise every third call while mode2 is 1
        int targetSide = TextRenderer.randomInt(0, 100);
        // For example, in mode2 1 with three rolls over 25 in a row, the first two return false
        // and the third resets foulCount and goes on.
        if (targetSide > TRICK_CHANCE) {
            if (mode2 != 1) return false;
            foulCount++;
            if (foulCount < FOUL_INTERVAL) return false;
            foulCount = 0;
        }
        // The pose helpers here are given the constants 1 and 0, not the bodies' current actions.
        if (isIdlePose(1) && isIdlePose(0)) {
            // The bodies must be within 20 scaled pixels on both axes.
            if ((dx < 0 ? -(-dx >> 16) : dx >> 16) > ScreenScale.scaleX(20)) return false;
            if ((dy < 0 ? -(-dy >> 16) : dy >> 16) > ScreenScale.scaleY(20)) return false;
            // side 0 passes when body 0 is lower on screen than body 1, side 1 when it is higher,
            // side 2 when it is further right, and side 3 when it is further left.
            if (side == 0 && py > oy) return true;
            if (side == 1 && py < oy) return true;
            if (side == 2 && px > ox) return true;
            if (side == 3 && px < ox) return true;
            return false;
        }
        if ((isIdlePose(1) && isJumpPose(0)) || (isIdlePose(0) && isJumpPose(1))) {
            return true;
        }
        return false;
    }

    /**
     * Reports whether the two bodies are within 20 scaled pixels on each axis, comparing
     * whole-pixel gaps.
     */
    public final boolean arePointsClose() {
        int dx = Math.abs(posX[1] - posX[0]);
        int dy = Math.abs(posY[1] - posY[0]);
        if ((dx < 0 ? -(-dx >> 16) : dx >> 16) > ScreenScale.scaleX(20)) return false;
        return (dy < 0 ? -(-dy >> 16) : dy >> 16) <= ScreenScale.scaleY(20);
    }

    /**
     * The goal point is x 110 and y groundY - offsetY. A body counts as at the goal within 30
     * scaled pixels on each axis.
     */
    public final boolean isAtGoal(int idx) {
        int gx = 7208960; // 110 in 16.16 fixed point
        int gy = (groundY - offsetY) < 0 ? -(-(groundY - offsetY) << 16) : (groundY - offsetY) << 16;
        int dx = Math.abs(gx - posX[idx]);
        int dy = Math.abs(gy - posY[idx]);
        if ((dx < 0 ? -(-dx >> 16) : dx >> 16) > ScreenScale.scaleX(30)) return false;
        return (dy < 0 ? -(-dy >> 16) : dy >> 16) <= ScreenScale.scaleY(30);
    }

    /**
     * The given point is in whole pixels and is converted to 16.16 before the gap is taken. A
     * match needs both gaps to be within 2 scaled pixels.
     */
    public final boolean isNearPoint(int idx, int ptX, int ptY) {
        int tx = ptX < 0 ? -(-ptX << 16) : ptX << 16;
        int ty = ptY < 0 ? -(-ptY << 16) : ptY << 16;
        int dx = Math.abs(tx - posX[idx]);
        int dy = Math.abs(ty - posY[idx]);
        if ((dx < 0 ? -(-dx >> 16) : dx >> 16) > ScreenScale.scaleX(2)) return false;
        return (dy < 0 ? -(-dy >> 16) : dy >> 16) <= ScreenScale.scaleY(2);
    }

    /**
     * Uses the same goal point as isAtGoal with a looser box: 48 scaled pixels across and 64 down.
     */
    public final boolean isNearTarget(int idx) {
        int gx = 7208960; // 110 in 16.16 fixed point
        int gy = (groundY - offsetY) < 0 ? -(-(groundY - offsetY) << 16) : (groundY - offsetY) << 16;
        int dx = Math.abs(gx - posX[idx]);
        int dy = Math.abs(gy - posY[idx]);
        if ((dx < 0 ? -(-dx >> 16) : dx >> 16) > ScreenScale.scaleX(48)) return false;
        return (dy < 0 ? -(-dy >> 16) : dy >> 16) <= ScreenScale.scaleY(64);
    }

    /**
     * flag1 forces the non-cooldown path unless the mode 12 closeness rule applies. flag2 skips
     * the ballYOffset update and the direction update on that path.
     */
    private void updateTarget(boolean flag1, boolean flag2) {
        boolean isCooldown = true;
        if (isAtGoal(0)) isCooldown = false;
        if (flag1) isCooldown = false;
        if (mode == 12 && arePointsClose()) isCooldown = true;

        int gridSize = ScreenScale.scaleX(300);
        int zoneHalf = ScreenScale.scaleX(80);
        // If scaleX returns its argument, the band is 150 - 40 - 30 = 80 up to 160, and the center
        // is 120.
        int leftBound = (gridSize >> 1) - (zoneHalf >> 1) - offsetX;
        int rightBound = (gridSize >> 1) + (zoneHalf >> 1) - offsetX;
        int centerPoint = (gridSize >> 1) - offsetX;

        if (isCooldown) {
            direction = 0;
            int animId;
            // dragEndY above the band picks action 23 and direction 2, below it picks 22 and
            // direction 3, and inside it picks 21 and direction 0.
            if (dragEndY > rightBound) {
                animId = 23;
                direction = 2;
            } else if (dragEndY < leftBound) {
                animId = 22;
                direction = 3;
            } else {
                animId = 21;
                direction = 0;
            }
            setArmAction(animId, 8);
            idleDone = true;
            // Returning here skips setBodyAction, so the cooldown path sets only an arm action.
            return;
        }
        if (!flag2) {
            // Stores body 0's top edge on screen: its y in pixels minus the hit sprite height and
            // offsetY.
            ballYOffset = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - hitSprite.getOrigHeight(0) - offsetY;
        }
        if (!flag2) {
            direction = 0;
            // The dead zone is 20 scaled pixels either side of the center. With the numbers above,
            // dragEndY 90 gives direction 3, 130 gives 0 and 150 gives 2.
            if (dragEndY < centerPoint - ScreenScale.scaleX(20)) {
                direction = 3;
            } else if (dragEndY >= centerPoint - ScreenScale.scaleX(20) && dragEndY <= centerPoint + ScreenScale.scaleX(20)) {
                direction = 0;
            } else if (dragEndY > centerPoint + ScreenScale.scaleX(20)) {
                direction = 2;
            }
        }
        setBodyAction(24);
    }

    /**
     * Key bits 2, 4, 1 and 8 move body 0 left, right, up and down and set direction 2, 3, 0 and 1.
     * Left and right are ignored while up or down is held.
     */
    private void moveByKeys() {
        int moveStep = 0;
        int moveStepY = 0;
        // These screen positions are taken once before any move, so every overlap test in this
        // call uses the positions from the start of the frame.
        int paddleX = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX;
        int paddleY = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - offsetY;
        int ballX = (posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16) - offsetX;
        int ballYVal = (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16) - offsetY;
        int hitW = hitSprite.getOrigWidth(0);
        int hitH = hitSprite.getOrigHeight(0);
        int moveType = 0;

        // A body in pose 24 cannot be moved by keys.
        if (isDeadPose(currentAction)) return;

        if (Container.isKeyDown(2) && !Container.isKeyDown(8) && !Container.isKeyDown(1)) {
            // The step scales runSpeed by Application.frameScale, so the distance covered depends
            // on frame time rather than on call count.
            int nextX = posX[0] - FixedMath.mulSigned(Application.frameScale, runSpeed);
            int nextXPx = (nextX < 0 ? -(-nextX >> 16) : nextX >> 16) - offsetX;
            int curYPx = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - hitSprite.getOrigHeight(0) - offsetY;
            if (isLeftClear(nextXPx, curYPx)) {
                // While the hit boxes overlap, body 0 may move left only if it is not right of
                // body 1, so it can back out but never push further in.
                if (paddleX > ballX - hitW && paddleX < ballX + hitW
                        && paddleY > ballYVal - hitH && paddleY < ballYVal + hitH) {
                    if (paddleX <= ballX) {
                        posX[0] -= FixedMath.mulSigned(Application.frameScale, runSpeed);
                    }
                } else {
                    posX[0] -= FixedMath.mulSigned(Application.frameScale, runSpeed);
                }
            }

            direction = 2;
            // Phase 0 with mode2 0 uses the 25–28 walk ids; any other combination uses 4–7.
            int actionId = phase == 0 && mode2 == 0 ? 27 : 6;
            // The arm action is restarted only when it has ended or differs, so holding the key
            // does not restart it every frame.
            if (animEnded || currentAction != actionId) {
                setArmAction(actionId, 8);
            }
        }

        if (Container.isKeyDown(4) && !Container.isKeyDown(8) && !Container.isKeyDown(1)) {
            int nextX = posX[0] + FixedMath.mulSigned(Application.frameScale, runSpeed);
            int nextXPx = (nextX < 0 ? -(-nextX >> 16) : nextX >> 16) - offsetX;
            int curYPx = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - hitSprite.getOrigHeight(0) - offsetY;
            if (isRightClear(nextXPx, curYPx)) {
                if (paddleX > ballX - hitW && paddleX < ballX + hitW
                        && paddleY > ballYVal - hitH && paddleY < ballYVal + hitH) {
                    if (paddleX >= ballX) {
                        posX[0] += FixedMath.mulSigned(Application.frameScale, runSpeed);
                    }
                } else {
                    posX[0] += FixedMath.mulSigned(Application.frameScale, runSpeed);
                }
            }

            direction = 3;
            int actionId = phase == 0 && mode2 == 0 ? 25 : 4;
            if (animEnded || currentAction != actionId) {
                setArmAction(actionId, 8);
            }
        }

        // A stunned body (12 or 34) may move up only once actionTimer and hitX are both zero or
        // below.
        if (Container.isKeyDown(1) && (!isStunnedPose(currentAction) || (actionTimer <= 0 && hitX <= 0))) {
            int curX = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX;
            int nextY = posY[0] - FixedMath.mulSigned(Application.frameScale, runSpeed);
            int nextYPx = (nextY < 0 ? -(-nextY >> 16) : nextY >> 16) - hitSprite.getOrigHeight(0) - offsetY;
            // Moving up needs the next head position to pass isPastLeft and both side probes at
            // the current x.
            if (isPastLeft(nextYPx) && isLeftClear(curX, nextYPx) && isRightClear(curX, nextYPx)) {
                if (paddleX > ballX - hitW && paddleX < ballX + hitW
                        && paddleY > ballYVal - hitH && paddleY < ballYVal + hitH) {
                    if (paddleY <= ballYVal) {
                        posY[0] -= FixedMath.mulSigned(Application.frameScale, runSpeed);
                    }
                } else {
                    posY[0] -= FixedMath.mulSigned(Application.frameScale, runSpeed);
                }
            } else {
                // blocked above: slide sideways around the obstacle
                if (!isRightOfLine(curX - (hitSprite.getOrigWidth(0) >> 1), nextYPx)) {
                    posX[0] -= FixedMath.mulSigned(Application.frameScale, runSpeed);
                }
                if (!isLeftOfLine(curX + (hitSprite.getOrigWidth(0) >> 1), nextYPx)) {
                    posX[0] += FixedMath.mulSigned(Application.frameScale, runSpeed);
                }
            }

            direction = 0;
            int actionId = phase == 0 && mode2 == 0 ? 28 : 7;
            if (animEnded || currentAction != actionId) {
                setArmAction(actionId, 8);
            }
        }

        // Down is checked only against isAboveBottom, with no side probes. It can run in the same
        // call as up, and then the two steps cancel out when both are allowed.
        if (Container.isKeyDown(8)) {
            int nextY = posY[0] + FixedMath.mulSigned(Application.frameScale, runSpeed);
            int nextYPx = (nextY < 0 ? -(-nextY >> 16) : nextY >> 16) - hitSprite.getOrigHeight(0) - offsetY;
            if (isAboveBottom(nextYPx)) {
                if (paddleX > ballX - hitW && paddleX < ballX + hitW
                        && paddleY > ballYVal - hitH && paddleY < ballYVal + hitH) {
                    // While overlapping, moving down is allowed only when body 0 is not above body
                    // 1, which moves it away.
                    if (paddleY >= ballYVal) {
                        posY[0] += FixedMath.mulSigned(Application.frameScale, runSpeed);
                    }
                } else {
                    posY[0] += FixedMath.mulSigned(Application.frameScale, runSpeed);
                }
            }

            direction = 1;
            int actionId = phase == 0 && mode2 == 0 ? 26 : 5;
            if (animEnded || currentAction != actionId) {
                setArmAction(actionId, 8);
            }
        }
    }
}
