/*
 * Runs per-frame play logic for two players whose positions are stored in ballStartX and
 * ballStartY as 16.16 fixed-point values, with index 0 steered by the keys. updateMovement reads
 * the held keys and builds a candidate position. It checks that position against the edge tests
 * and against overlap with player 1, then steps player 0 and picks a walk action code. takeHit
 * resets a player and calls chooseAction, which picks either an aim action (21 to 23), steered by
 * where pointerPos lies among camera-adjusted columns, or action 24. The distance helpers turn
 * fixed-point gaps into whole pixels and compare them with boxes sized through Scale.
 */
package unnamed;
import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends BaseScreen implements InputListener {
    public static Image image;
    /**
     * Computed once, when the class initialises, as startEnergy less 5.
     */
    public static int captureDistance = PlayScreen.startEnergy - 5;
    public KeyState leftKey = new KeyState(true);
    public KeyState bottomMeter = new KeyState(true);
    public KeyState boostMeter = new KeyState(true);
    public KeyState downKey = new KeyState(true);
    public KeyState bufferTwo = new KeyState(true);
    public KeyState ballMeter = new KeyState(true);
    public Animation basketballSprite;
    public Animation ballImage;
    public Animation energyFrameSprite;
    public Animation clockSprite;
    public Animation centerAnimation;
    public static int gameMode2 = -1;
    /**
     * camX is subtracted from x coordinates and scrollX from y coordinates wherever a fixed-point
     * position is turned into a screen position.
     */
    public int camX = Scale.scaleX(30), scrollX = 0;
    public int rowHeight = Scale.scaleX(64);
    public static final int finishLineX = Scale.scaleX(150);
    public static final int finishLineY = Scale.scaleY(150);
    public static final int aimX1 = Scale.scaleX(70), aimX2 = Scale.scaleX(236), bottomY = finishLineY,
            edgeHeight = Scale.scaleY(40), edgeWidth = Scale.scaleX(54);
    /**
     * Positions are pixels shifted left 16 bits (16.16 fixed point). Slot 0 is the key-driven
     * player and slot 1 the other one.
     */
    public int[] ballStartX = new int[2], ballStartY = new int[2], energy = new int[4];
    public int mode = 0;
    /**
     * dir follows the keys in updateMovement: 0 up, 1 down, 2 left, 3 right. chaseSpeed is
     * multiplied by Application.speedFactor to give the per-frame step.
     */
    public int targetY = 0, comboCount = 0, phase = 0, dir = 1, frameCount = 0,
            chaseSpeed = FixedParser.parse("80"), direction = 1, blockTimer = 0,
            comboCount2 = 0, crashCount = 0;
    public boolean isPaused = false;
    public int missCount = 0;
    public int action = 0;
    public boolean actionLocked = false;
    public boolean flashing = false;
    public int friction = FixedParser.parse("0.6");
    public int stage = 0;
    public Character hero;
    private int arrayIndex = 0;
    public int fallFrames;
    /**
     * Set by chooseAction to player 0's sprite top in screen coordinates.
     */
    public int distance;
    /**
     * A screen x compared against the columns computed in chooseAction.
     */
    public int pointerPos;

    // Moves player 0 by the held keys and picks its walk animation
    private void updateMovement() {
        // Converts to whole pixels, truncating toward zero: -98304 (-1.5) gives -(98304>>16) = -1,
        // where a plain shift would give -2. These values are taken before any move, so every
        // overlap test uses the frame-start positions.
        int hx0 = (ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX;
        int hy0 = (ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) - scrollX;
        int hx1 = (ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16) - camX;
        int hy1 = (ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16) - scrollX;
        int hw = ballImage.getWidth(0), hh = ballImage.getHeight(0);
        // Action 24 stops all key handling for the frame.
        if (isDeadAction(action)) {
            return;
        }

        if (BaseScreen.isKeyDown(2) && !BaseScreen.isKeyDown(8) && !BaseScreen.isKeyDown(1)) { // left
            // The candidate x is ballStartX[0] minus one step, in pixels, and y is the sprite top
            // (position minus image height). The step is a fixed-point product: with speedFactor
            // 32768 (0.5) and chaseSpeed 131072 (2.0), (32768*131072)>>16 = 65536, one pixel. When
            // bit 27 of their XOR is set, the multiply uses the negated speedFactor and negates
            // the shifted result.
            if (isRightEdgeInside((ballStartX[0] - (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16)) < 0
                    ? -(-(ballStartX[0] - (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16))) >> 16)
                    : ballStartX[0] - (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16)) >> 16) - camX,
                    (ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) - ballImage.getHeight(0) - scrollX)) {
                // The sprites overlap when their screen positions differ by less than one image
                // width and height. The step is refused only while overlapping with player 0 to
                // the right of player 1, so moving away is still allowed.
                if (!(hx0 > hx1 - hw && hx0 < hx1 + hw && hy0 > hy1 - hh && hy0 < hy1 + hh) || !(hx0 > hx1)) {
                    ballStartX[0] -= ((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                            ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                            : (int) ((long) Application.speedFactor * chaseSpeed >> 16);
                }
            }
            dir = 2;
            // Re-issued when actionLocked, even if the code is unchanged. Otherwise setAction is
            // called only on a change.
            int ry = phase == 0 && mode == 0 ? 27 : 6;
            if (actionLocked || action != ry) {
                setAction(ry, 8);
            }
        }
        if (BaseScreen.isKeyDown(4) && !BaseScreen.isKeyDown(8) && !BaseScreen.isKeyDown(1)) { // right
            if (isLeftEdgeInside((ballStartX[0] + (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16)) < 0
                    ? -(-(ballStartX[0] + (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16))) >> 16)
                    : ballStartX[0] + (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16)) >> 16) - camX,
                    (ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16) - ballImage.getHeight(0) - scrollX)) {
                // Mirror of the left case: refused while overlapping with player 0 to the left of
                // player 1.
                if (!(hx0 > hx1 - hw && hx0 < hx1 + hw && hy0 > hy1 - hh && hy0 < hy1 + hh) || !(hx0 < hx1)) {
                    ballStartX[0] += ((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                            ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                            : (int) ((long) Application.speedFactor * chaseSpeed >> 16);
                }
            }
            dir = 3;
            // The right key sets 25 or 4.
            int rx = phase == 0 && mode == 0 ? 25 : 4;
            if (actionLocked || action != rx) {
                setAction(rx, 8);
            }
        }
        // The up key is not excluded by the down key, so both can step in the same frame. A
        // stunned player may still move once blockTimer and fallFrames are both zero or below.
        if (BaseScreen.isKeyDown(1) && (!isStunned(action) || blockTimer <= 0 && fallFrames <= 0)) { // up
            int nh0x = (ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16) - camX;
            int nh0y = (ballStartY[0] - (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16)) < 0
                    ? -(-(ballStartY[0] - (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16))) >> 16)
                    : ballStartY[0] - (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16)) >> 16) - ballImage.getHeight(0) - scrollX;
            // Moving up needs the top test and both edge tests to pass at the candidate point.
            if (isTopInside(nh0y) && isRightEdgeInside(nh0x, nh0y) && isLeftEdgeInside(nh0x, nh0y)) {
                if (!(hx0 > hx1 - hw && hx0 < hx1 + hw && hy0 > hy1 - hh && hy0 < hy1 + hh) || !(hy0 > hy1)) {
                    ballStartY[0] -= ((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                            ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                            : (int) ((long) Application.speedFactor * chaseSpeed >> 16);
                }
            } else {
                // blocked: slide sideways around the obstacle
                if (!isAboveRightLine(nh0x - (ballImage.getWidth(0) >> 1), nh0y)) {
                    // When the right-line test fails half a sprite width left of centre, player 0
                    // is pushed one step left. The two nudges are independent, so both can fire
                    // and cancel each other.
                    ballStartX[0] -= ((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                            ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                            : (int) ((long) Application.speedFactor * chaseSpeed >> 16);
                }
                if (!isAboveLeftLine(nh0x + (ballImage.getWidth(0) >> 1), nh0y)) {
                    ballStartX[0] += ((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                            ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                            : (int) ((long) Application.speedFactor * chaseSpeed >> 16);
                }
            }
            dir = 0;
            // The up key sets 28 or 7.
            int uy = phase == 0 && mode == 0 ? 28 : 7;
            if (actionLocked || action != uy) {
                setAction(uy, 8);
            }
        }
        if (BaseScreen.isKeyDown(8)) { // down
            // Moving down needs only the bottom test.
            if (isBottomInside((ballStartY[0] + (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16)) < 0
                    ? -(-(ballStartY[0] + (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16))) >> 16)
                    : ballStartY[0] + (((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                    ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                    : (int) ((long) Application.speedFactor * chaseSpeed >> 16)) >> 16) - ballImage.getHeight(0) - scrollX)) {
                // The step is refused while overlapping with player 0 above (smaller y than)
                // player 1.
                if (!(hx0 > hx1 - hw && hx0 < hx1 + hw && hy0 > hy1 - hh && hy0 < hy1 + hh) || !(hy0 < hy1)) {
                    ballStartY[0] += ((Application.speedFactor ^ chaseSpeed) & 134217728) != 0
                            ? -(int) ((long) -Application.speedFactor * chaseSpeed >> 16)
                            : (int) ((long) Application.speedFactor * chaseSpeed >> 16);
                }
            }
            dir = 1;
            // The down key sets 26 or 5.
            int downPlayVel = phase == 0 && mode == 0 ? 26 : 5;
            if (actionLocked || action != downPlayVel) {
                setAction(downPlayVel, 8);
            }

        }
    }

    /**
     * Keeps only the first argument, in crashCount.
     */
    private void setLastAction(int carryRef, int dirAngle) {
        this.crashCount = carryRef;
    }

    /**
     * Maps n values 0, 1, 2 and 3 to dir 2, 3, 0 and 1. Any other n leaves dir as it was.
     */
    private void takeHit(int n) {
        if (n == 0) {
            dir = 2;
        }
        if (n == 1) {
            dir = 3;
        }
        if (n == 2) {
            dir = 0;
        }
        if (n == 3) {
            dir = 1;
        }
        phase = 0;
        // Captured before the same slot is overwritten below.
        targetY = ballStartY[arrayIndex];
        comboCount = 0;
        frameCount = 1;
        int b = arrayIndex;
        // Sets y to 55 plus the hero offset, in fixed point. A negative sum is shifted as its
        // magnitude and then negated: -3 gives -(3<<16) = -196608.
        ballStartY[b] = (55 + hero.getOffset() < 0 ? -(-(55 + hero.getOffset()) << 16) : 55 + hero.getOffset() << 16);
        // Pausing happens only when this decrement lands exactly on zero. A count already at or
        // below zero keeps going negative.
        comboCount2--;
        // objectRef true clears R unless stage 12 has the pair close. queue true skips the
        // distance and dir updates, so the dir set from n reaches startAction(24).
        chooseAction(true, true);
        if (comboCount2 == 0) {
            isPaused = true;
        }

    }

    // ==========================================================================
    // Move action classification
    // ==========================================================================

    /** Any directional movement action */
    private boolean isMoveAction(int a) {
        // Covers 4 to 7 and 25 to 28, the codes updateMovement sets. The ranges tested by these
        // helpers do not overlap.
        if (a >= 4 && a <= 7 || a >= 25 && a <= 28) return true;
        return false;
    }

    private boolean isLeftAction(int a) {
        // Accepts the codes the right key sets.
        if (a == 4 || a == 25) return true;
        return false;
    }

    private boolean isUpAction(int a) {
        // Accepts the codes the left key sets.
        if (a == 6 || a == 27) return true;
        return false;
    }

    private boolean isDownAction(int a) {
        // Accepts the codes the up key sets.
        if (a == 7 || a == 28) return true;
        return false;
    }

    private boolean isRightAction(int a) {
        // Accepts the codes the down key sets.
        if (a == 5 || a == 26) return true;
        return false;
    }

    private boolean isFacingAction(int a) {
        // These are the walk codes updateMovement picks when phase and mode are both 0.
        if (a >= 25 && a <= 28) return true;
        return false;
    }

    // ==========================================================================
    // State action classification
    // ==========================================================================

    private boolean isIdleOrTurn(int a) {
        // Includes the 30 to 33 range that isTurning tests on its own.
        if (a >= 0 && a <= 3 || a >= 30 && a <= 33) return true;
        return false;
    }

    private boolean isTurning(int a) {
        if (a >= 30 && a <= 33) return true;
        return false;
    }

    private boolean isStunned(int a) {
        // Gates the up key in updateMovement.
        if (a == 12 || a == 34) return true;
        return false;
    }

    /** Aim actions chosen in chooseAction */
    private boolean isAimAction(int a) {
        // Exactly the three codes chooseAction picks when R is nonzero.
        if (a >= 21 && a <= 23) return true;
        return false;
    }

    private boolean isDeadAction(int a) {
        // updateMovement returns early on this code, and chooseAction passes it to startAction.
        if (a == 24) return true;
        return false;
    }

    private boolean isJumpAction(int a) {
        // Used by shouldTurn.
        if (a >= 8 && a <= 11) return true;
        return false;
    }

    private boolean isCrouchAction(int a) {
        if (a >= 17 && a <= 20) return true;
        return false;
    }

    private boolean isFallAction(int a) {
        if (a >= 13 && a <= 16) return true;
        return false;
    }

    private boolean isSpecialAction(int a) {
        if (a == 29) return true;
        return false;
    }

    /**
     * The checks run in order, so the stage-12 pair test wins over both clearing conditions.
     */
    private void chooseAction(boolean objectRef, boolean queue) {
        int R = 1;
        if (isNearHome(0)) {
            R = 0;
        }
        if (objectRef) {
            R = 0;
        }
        if (stage == 12 && isPairClose()) {
            R = 1;
        }

        // For example, if Scale.scaleX returned its argument and camX were 30, then loC =
        // 150-40-30 = 80, hiC = 160 and aiC = 120. A pointerPos of 170 would give action 23 and
        // dir 2.
        int refColScrollTimer = Scale.scaleX(300), refRowScrollTimer = Scale.scaleX(80), loC = (refColScrollTimer >> 1)
                - (refRowScrollTimer >> 1) - camX, hiC = (refColScrollTimer >> 1) + (refRowScrollTimer >> 1)
                - camX, aiC = (refColScrollTimer >> 1) - camX;

        if (R != 0) {
            dir = 0;
            // This local shadows the action field. It only carries the choice into setAction.
            int action = 21;
            if (pointerPos > hiC) {
                action = 23;
                dir = 2;
            } else if (pointerPos < loC) {
                action = 22;
                dir = 3;
            } else {
                action = 21;
                dir = 0;
            }

            setAction(action, 8);
            flashing = true;
            return;
        }

        if (!queue) {
            // Player 0's sprite top on screen, the same form updateMovement uses for its candidate
            // y.
            distance = (ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16)
                    - ballImage.getHeight(0) - scrollX;
        }
        if (queue) {
            if (dir == 1) {
            }
        } else {
            // A dead zone of scaleX(20) on each side of aiC keeps dir at 0. With the example
            // numbers above, pointerPos from 100 to 140 gives 0.
            dir = 0;
            if (pointerPos < aiC - Scale.scaleX(20)) {
                dir = 3;
            } else if (pointerPos >= aiC - Scale.scaleX(20)
                    && pointerPos <= aiC + Scale.scaleX(20)) {
                dir = 0;
            } else if (pointerPos > aiC + Scale.scaleX(20)) {
                dir = 2;
            }
        }
        // Reached whenever R is 0, for both queue values.
        startAction(24);

    }

    /**
     * The subtraction binds before the shift, so the target is (finishLineY - scrollX) in fixed
     * point. The box is scaleX(48) by scaleY(64) pixels.
     */
    public final boolean isAtHome(int j) {
        int i = finishLineX << 16;
        int k = finishLineY - scrollX << 16;
        int dx = Math.abs(i - ballStartX[j]);
        int dy = Math.abs(k - ballStartY[j]);
        dx = dx < 0 ? -(-dx >> 16) : dx >> 16;
        dy = dy < 0 ? -(-dy >> 16) : dy >> 16;
        if (dx <= Scale.scaleX(48) && dy <= Scale.scaleY(64))
            return true;
        else
            return false;
    }

    /**
     * j and k are whole pixels, shifted into fixed point before comparing. No camera offset is
     * applied, and the tolerance is two scaled pixels.
     */
    public final boolean isNearPoint(int i, int j, int k) {
        int dx, dy;
        j <<= 16;
        k <<= 16;
        dx = Math.abs(j - ballStartX[i]);
        dy = Math.abs(k - ballStartY[i]);
        dx = dx < 0 ? -(-dx >> 16) : dx >> 16;
        dy = dy < 0 ? -(-dy >> 16) : dy >> 16;
        if (dx <= Scale.scaleX(2) && dy <= Scale.scaleY(2))
            return true;
        else
            return false;
    }

    /**
     * Same target as isAtHome with a tighter 30 by 30 box. chooseAction uses it for player 0.
     */
    public final boolean isNearHome(int j) {
        int i = finishLineX << 16;
        int k = finishLineY - scrollX << 16;
        int dx = Math.abs(i - ballStartX[j]);
        int dy = Math.abs(k - ballStartY[j]);
        dx = dx < 0 ? -(-dx >> 16) : dx >> 16;
        dy = dy < 0 ? -(-dy >> 16) : dy >> 16;
        if (dx <= Scale.scaleX(30) && dy <= Scale.scaleY(30))
            return true;
        else
            return false;
    }

    /**
     * Both axes must be within 20 scaled pixels.
     */
    public final boolean isPairClose() {
        int dx = Math.abs(ballStartX[1] - ballStartX[0]);
        int dy = Math.abs(ballStartY[1] - ballStartY[0]);
        dx = dx < 0 ? -(-dx >> 16) : dx >> 16;
        dy = dy < 0 ? -(-dy >> 16) : dy >> 16;
        if (dx <= Scale.scaleX(20) && dy <= Scale.scaleY(20))
            return true;
        else
            return false;
    }

    /**
     * si is not read. dx and dy stay in fixed point until the pixel check converts them.
     */
    public final boolean shouldTurn(int d, int si) { // d: 0 = up, 1 = down, 2 = left, 3 = right
        int dx = Math.abs(ballStartX[1] - ballStartX[0]);
        int dy = Math.abs(ballStartY[1] - ballStartY[0]);
        int x0 = ballStartX[0] < 0 ? -(-ballStartX[0] >> 16) : ballStartX[0] >> 16;
        int y0 = ballStartY[0] < 0 ? -(-ballStartY[0] >> 16) : ballStartY[0] >> 16;
        int x1 = ballStartX[1] < 0 ? -(-ballStartX[1] >> 16) : ballStartX[1] >> 16;
        int y1 = ballStartY[1] < 0 ? -(-ballStartY[1] >> 16) : ballStartY[1] >> 16;
        // A roll above 25 returns false outside mode 1. In mode 1, every third such roll still
        // proceeds and resets missCount to 0.
        int vsi = Draw.random(0, 100);
        if (vsi > 25) {
            if (mode != 1) return false;
            missCount++;
            if (missCount >= 3) missCount = 0;
            else return false;
        }
        if (!(isIdleOrTurn(1) && isIdleOrTurn(0))) {
            if (isIdleOrTurn(1) && isJumpAction(0) ||
                    isIdleOrTurn(0) && isJumpAction(1))
                return true;

        } else {
            dx = dx < 0 ? -(-dx >> 16) : dx >> 16;
            dy = dy < 0 ? -(-dy >> 16) : dy >> 16;
            // Inside the 20-pixel box, true means player 0 lies on side d of player 1: d 0 needs
            // y0 > y1, d 1 needs y0 < y1, d 2 needs x0 > x1, and d 3 needs x0 < x1.
            if (dx <= Scale.scaleX(20) && dy <= Scale.scaleY(20)) {
                if (d == 0 && y0 > y1) return true;
                if (d == 1 && y0 < y1) return true;
                if (d == 2 && x0 > x1) return true;
                if (d == 3 && x0 < x1) return true;
            }
        }
        return false;
    }

}
