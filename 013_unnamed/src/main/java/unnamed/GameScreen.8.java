/*
 * Holds the state of a two-character play screen, with player positions kept as 16.16 fixed-point
 * values in posX and posY (index 0 is steered by keys, index 1 is the other character), an action
 * code that picks the animation, and a facing code in direction. Each frame, moveByInput turns
 * held keys into steps of delta time times accelerationFactor, checked against stage-limit tests
 * and against overlap of the two sprite boxes. updateAnimState and startTurn choose actions and
 * facings from positions and holdCount. The pose predicates group action codes into ranges, and
 * the distance helpers and chooseDirection compare fixed-point gaps against screen-scaled limits.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

public final class GameScreen extends BaseScreen implements ChoiceListener {
    public static int counter = 0;

    public Animator2 menuButton = new Animator2(false);
    public Animator2 challengeButton = new Animator2(true);
    public Animator2 leftPath = new Animator2(true);
    public Animator2 backButton = new Animator2(true);
    public Animator2 angleMeter = new Animator2(true);
    public Animator2 exitButton = new Animator2(true);
    public Sprite pinSprite;
    public Sprite backSprite;
    public Sprite cannonRenderer;
    public static int activeIndex = -1;
    /**
     * Screen x of stage x 0; it is subtracted from every integer x before the edge tests, so those
     * tests work in offset screen space.
     */
    public int baseX = GameScreen2.toScreenX(0);
    public int bodyHeight = 0;
    /**
     * Index 0 is the key-driven character and index 1 the other one; both hold 16.16 values, so
     * 65536 is one pixel.
     */
    public int[] posX = new int[2];
    public int[] posY = new int[2];
    public int[] energy = new int[4];
    public int activePlayer = 0;
    /**
     * 65536 is 1.0 in 16.16 fixed point.
     */
    public int scale = 65536;
    public int attackMode = 0;
    public int targetY = 0;
    public int comboCount2 = 0;
    public int animFrame2 = 0;
    public int currentShot = 0;
    public int drag = 0;
    public int accel = 0;
    public int phase = 0;
    public int direction = 1;
    public int phase2 = 0;
    // Movement speed, 16.16 fixed point
    public int accelerationFactor = FixedPoint.parse("90");
    public int bonusPoints = 0;
    public int comboCount = 0;
    public int hitCount = 0;
    public boolean dragging = false;
    public int aiTicks = 0;
    public int currentAction = 0;
    public boolean actionChanged = false;
    public boolean animDone = false;
    public int aiState = 0;
    public Animator ball1Marker;
    public int assistCount = 0;
    /**
     * Only ever used as an index into posY here, and it starts at 0, so startTurn acts on player 0
     * unless it is changed elsewhere.
     */
    private int bounceDelay = 0;
    public int hitLocked;
    public int fixedY1;
    public int holdCount;
    // Moves player 0 by the held direction keys, without walking through player 1
    private void moveByInput() {
        int oP0 = 0;
        int oP1 = 0;
        // Converts 16.16 to an integer, truncating toward zero: -98304 (-1.5) gives -(98304>>16) =
        // -1, where a plain >>16 would give -2. These four pre-move values are shared by every key
        // branch below, so a frame with both up and down held tests both moves against the same
        // starting boxes.
        int sX0 = (((posX[0] < 0) ? -(-posX[0] >> 16) : posX[0] >> 16)) - baseX;
        int sY0 = (((posY[0] < 0) ? -(-posY[0] >> 16) : posY[0] >> 16)) - bodyHeight;
        int sX1 = (((posX[1] < 0) ? -(-posX[1] >> 16) : posX[1] >> 16)) - baseX;
        int sY1 = (((posY[1] < 0) ? -(-posY[1] >> 16) : posY[1] >> 16)) - bodyHeight;
        // Player 0's frame-0 size serves as the overlap half-extent for both characters.
        short w0 = pinSprite.getWidth(0);
        short h0 = pinSprite.getHeight(0);
        int curAnim = 0;
        // Action 24 (set by updateAnimState) freezes input movement entirely.
        if (isFallPose(currentAction)) {
            return;
        }
        // Horizontal moves are ignored while key 1 or key 8 is held, so vertical input wins over
        // horizontal. The repeated inner term is the per-frame step, a 16.16 product of
        // fp_deltatime and accelerationFactor done in long arithmetic and shifted right 16.
        if (isKeyDown(2) && (!isKeyDown(8)) && (!isKeyDown(1))) {
            // Tests the would-be position, meaning x after the step and y at the sprite's top edge
            // (integer y minus sprite height minus bodyHeight); if it fails, x stays put but
            // facing and action still change.
            if (isLeftOfCenter(((posX[0] - (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16))) < 0) ? (-(-(posX[0] - (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)))) >> 16)) : ((posX[0] - (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)))) >> 16)) - baseX, ((posY[0] < 0) ? -(-posY[0] >> 16) : posY[0] >> 16) - pinSprite.getHeight(0) - bodyHeight)) {
                // Box overlap: with w0 = 20, sX1 = 110 and sX0 = 100, 100 > 90 and 100 < 130, so
                // the boxes overlap.
                if ((sX0 > sX1 - w0) && (sX0 < sX1 + w0) && (sY0 > sY1 - h0) && (sY0 < sY1 + h0)) {
                    // When overlapping, stepping toward smaller x is allowed only if player 0 is
                    // at or left of player 1, which moves it away; at sX0 = 120 against sX1 = 110
                    // it is blocked.
                    if (sX0 <= sX1) {
                        posX[0] -= (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                    }
                } else {
                    posX[0] -= (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                }
            }
            direction = 2;
            // phase 0 with attackMode 0 picks the 25–28 set of walk actions, anything else the 4–7
            // set.
            int desiredAction = (phase == 0 && attackMode == 0 ? 27 : 6);
            // setAction runs only when the wanted action differs or actionChanged is set, not on
            // every held frame.
            if (actionChanged || currentAction != desiredAction) {
                setAction(desiredAction, 8);
            }
        }
        if (isKeyDown(4) && (!isKeyDown(8)) && (!isKeyDown(1))) {
            if (isRightOfCenter(((posX[0] + (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16))) < 0) ? (-(-(posX[0] + (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)))) >> 16)) : ((posX[0] + (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)))) >> 16)) - baseX, ((posY[0] < 0) ? -(-posY[0] >> 16) : posY[0] >> 16) - pinSprite.getHeight(0) - bodyHeight)) {
                if ((sX0 > sX1 - w0) && (sX0 < sX1 + w0) && (sY0 > sY1 - h0) && (sY0 < sY1 + h0)) {
                    // Mirror of the left case: overlapping boxes allow the step only when player 0
                    // is at or right of player 1.
                    if (sX0 >= sX1) {
                        posX[0] += (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                    }
                } else {
                    posX[0] += (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                }
            }
            direction = 3;
            int desiredAction = (phase == 0 && attackMode == 0 ? 25 : 4);
            if (actionChanged || currentAction != desiredAction) {
                setAction(desiredAction, 8);
            }
        }
        // Upward movement is refused in the hurt poses 12 and 34 unless both bonusPoints and
        // hitLocked are at or below zero.
        if (isKeyDown(1) && (!isHurtPose(currentAction) || (bonusPoints <= 0 && hitLocked <= 0))) {
            int sX = ((posX[0] < 0) ? -(-posX[0] >> 16) : posX[0] >> 16) - baseX;
            // Integer y after stepping upward, truncated toward zero; the next line turns it into
            // the sprite's top edge.
            int sYq = (posY[0] - (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16))) < 0) ? (-(-(posY[0] - (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)))) >> 16)) : ((posY[0] - (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)))) >> 16);
            int sY = (sYq) - pinSprite.getHeight(0) - bodyHeight;
            // The step needs all three limit tests to pass at the new top edge; otherwise the else
            // branch moves x instead of y.
            if (isAboveMinY(sY) && isLeftOfCenter(sX, sY) && isRightOfCenter(sX, sY)) {
                if ((sX0 > sX1 - w0) && (sX0 < sX1 + w0) && (sY0 > sY1 - h0) && (sY0 < sY1 + h0)) {
                    if (sY0 <= sY1) {
                        posY[0] -= (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                    }
                } else {
                    posY[0] -= (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                }
            } else {
                // Left and right edges of player 0's box, half the frame-0 width either side of
                // its centre x.
                int sXl = sX - (pinSprite.getWidth(0) >> 1);
                int sXr = sX + (pinSprite.getWidth(0) >> 1);
                // x steps one unit down when the left edge fails isRightOfLine and one unit up
                // when the right edge fails isLeftOfLine; if both fail in the same frame the two
                // steps cancel.
                if (!isRightOfLine(sXl, sY)) {
                    posX[0] -= (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                }
                if (!isLeftOfLine(sXr, sY)) {
                    posX[0] += (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                }
            }
            direction = 0;
            int desiredAction = (phase == 0 && attackMode == 0 ? 28 : 7);
            if (actionChanged || currentAction != desiredAction) {
                setAction(desiredAction, 8);
            }
        }
        // Downward movement checks only isBelowMaxY, with no horizontal tests.
        if (isKeyDown(8)) {
            int sYd = ((posY[0] + (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16))) < 0) ? (-(-(posY[0] + (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)))) >> 16)) : ((posY[0] + (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)))) >> 16));
            if (isBelowMaxY(sYd - pinSprite.getHeight(0) - bodyHeight)) {
                if ((sX0 > sX1 - w0) && (sX0 < sX1 + w0) && (sY0 > sY1 - h0) && (sY0 < sY1 + h0)) {
                    // When overlapping, moving to larger y is allowed only if player 0 is at or
                    // below player 1.
                    if (sY0 >= sY1) {
                        posY[0] += (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                    }
                } else {
                    posY[0] += (((GameApp.fp_deltatime ^ accelerationFactor) & 0x8000000) != 0 ? (-(int)((long)(-GameApp.fp_deltatime) * (long)accelerationFactor >> 16)) : ((int)((long)GameApp.fp_deltatime * (long)accelerationFactor >> 16)));
                }
            }
            direction = 1;
            int desiredAction = (phase == 0 && attackMode == 0 ? 26 : 5);
            if (actionChanged || currentAction != desiredAction) {
                setAction(desiredAction, 8);
            }
        }
    }
    /**
     * Maps modif 0–3 to direction codes 2, 3, 0, 1; any other value leaves direction unchanged.
     */
    private void startTurn(int modif) {
        if (modif == 0) {
            direction = 2;
        }
        if (modif == 1) {
            direction = 3;
        }
        if (modif == 2) {
            direction = 0;
        }
        if (modif == 3) {
            direction = 1;
        }
        phase = 0;
        // Saves the current y in targetY before it is overwritten below.
        targetY = posY[bounceDelay];
        drag = 0;
        phase2 = 1;
        // Places the y at ball1Marker's position plus 55, converted to 16.16; for example, a
        // position of 10 gives 65 << 16 = 4259840.
        posY[bounceDelay] = (55 + ball1Marker.getPosition() < 0) ? (-(-(55 + ball1Marker.getPosition()) << 16)) : ((55 + ball1Marker.getPosition()) << 16);
        // dragging is set only when this decrement lands exactly on 0; starting from 0 the count
        // goes to -1 and dragging is left alone.
        comboCount--;
        // forceStand and keepDirection both true, so updateAnimState keeps the facing chosen
        // above.
        updateAnimState(true, true);
        if (comboCount == 0) {
            dragging = true;
        }
    }
    /**
     * True for both walk sets that moveByInput chooses from, 4–7 and 25–28.
     */
    private static boolean isWalking(int action) {
        if ((action >= 4 && action <= 7) || (action >= 25 && action <= 28)) {
            return true;
        }
        return false;
    }
    /**
     * Actions 4 and 25 are the pair that moveByInput sets for key 4, which increases x.
     */
    private static boolean isLeftPose(int action) {
        if (action == 4 || action == 25) {
            return true;
        }
        return false;
    }
    /**
     * Actions 6 and 27 are the pair that moveByInput sets for key 2, which decreases x.
     */
    private static boolean isRightPose(int action) {
        if (action == 6 || action == 27) {
            return true;
        }
        return false;
    }
    /**
     * Actions 7 and 28 are the pair that moveByInput sets for key 1, which decreases y.
     */
    private static boolean isDownPose(int action) {
        if (action == 7 || action == 28) {
            return true;
        }
        return false;
    }
    /**
     * Actions 5 and 26 are the pair that moveByInput sets for key 8, which increases y.
     */
    private static boolean isUpPose(int action) {
        if (action == 5 || action == 26) {
            return true;
        }
        return false;
    }
    private static boolean isMovingPose(int action) {
        if (action >= 25 && action <= 28) {
            return true;
        }
        return false;
    }
    /**
     * Includes 30–33, which isSpecialPose also matches.
     */
    private static boolean isIdlePose(int action) {
        if ((action >= 0 && action <= 3) || (action >= 30 && action <= 33)) {
            return true;
        }
        return false;
    }
    private static boolean isSpecialPose(int action) {
        if (action >= 30 && action <= 33) {
            return true;
        }
        return false;
    }
    /**
     * moveByInput uses these two codes to gate upward movement.
     */
    private static boolean isHurtPose(int action) {
        if (action == 12 || action == 34) {
            return true;
        }
        return false;
    }
    private static boolean isAttackPose(int action) {
        if (action >= 21 && action <= 23) {
            return true;
        }
        return false;
    }
    /**
     * The single code updateAnimState passes to setState, and the one that makes moveByInput
     * return at once.
     */
    private static boolean isFallPose(int action) {
        if (action == 24) {
            return true;
        }
        return false;
    }
    private static boolean isJumpPose(int action) {
        if (action >= 8 && action <= 11) {
            return true;
        }
        return false;
    }
    private static boolean isCrouchPose(int action) {
        if (action >= 17 && action <= 20) {
            return true;
        }
        return false;
    }
    private static boolean isClimbPose(int action) {
        if (action >= 13 && action <= 16) {
            return true;
        }
        return false;
    }
    private static boolean isStunPose(int action) {
        if (action == 29) {
            return true;
        }
        return false;
    }
    /**
     * mode 1 picks an action from 21–23 and ends the call; mode 0 sets state 24 instead.
     */
    private void updateAnimState(boolean forceStand, boolean keepDirection) {
        int mode = 1;
        if (isAtHome(0)) {
            mode = 0;
        }
        // forceStand overrides isAtHome, but the aiState 12 test below runs afterwards, so aiState
        // 12 with both characters close still forces mode 1.
        if (forceStand) {
            mode = 0;
        }
        if (aiState == 12 && arePointsClose()) {
            mode = 1;
        }
        int dY = 3604480 - posY[attackMode];
        Math.abs(dY < 0 ? -(-dY >> 16) : dY >> 16);
        int maxSYc1 = GameScreen2.toScreenX(300);
        int maxSYc2 = GameScreen2.toScreenX(80);
        // A band of toScreenX(80) width centred on half of toScreenX(300), offset by baseX. For
        // example, with the conversions returning 300 and 80 and baseX at 0, the band is 110 to
        // 190 with its centre at 150.
        int userSYmin = (maxSYc1 >> 1) - (maxSYc2 >> 1) - baseX;
        int userSYmax = (maxSYc1 >> 1) + (maxSYc2 >> 1) - baseX;
        int userSYcen = (maxSYc1 >> 1) - baseX;
        if (mode != 0) {
            int desiredAction;
            int curAnim = 0;
            direction = 0;
            // holdCount above the band gives action 23 and facing 2, below it gives 22 and facing
            // 3, and inside it gives 21 and facing 0.
            if (holdCount > userSYmax) {
                desiredAction = 23;
                direction = 2;
            } else {
                if (holdCount < userSYmin) {
                    desiredAction = 22;
                    direction = 3;
                } else {
                    desiredAction = 21;
                    direction = 0;
                }
            }
            setAction(desiredAction, 8);
            // animDone is set only on this path; the mode 0 path leaves it unchanged.
            animDone = true;
            return;
        }
        // fixedY1 records player 0's sprite top edge, computed as in moveByInput, only when the
        // facing is recomputed.
        if (!keepDirection) {
            fixedY1 = ((posY[0] < 0) ? -(-posY[0] >> 16) : posY[0] >> 16) - pinSprite.getHeight(0) - bodyHeight;
        }
        int curAnim = 0;
        if (keepDirection) {
            if (direction == 1) {
            }
        } else {
            direction = 0;
            // Uses a tighter zone of ±toScreenX(20) around the band centre: below it gives facing
            // 3, inside it 0, above it 2. keepDirection skips this and leaves direction as it was.
            if (holdCount < userSYcen - GameScreen2.toScreenX(20)) {
                direction = 3;
            } else {
                if (holdCount >= userSYcen - GameScreen2.toScreenX(20) && holdCount <= userSYcen + GameScreen2.toScreenX(20)) {
                    direction = 0;
                } else {
                    if (holdCount > userSYcen + GameScreen2.toScreenX(20)) {
                        direction = 2;
                    }
                }
            }
        }
        int state = 24;
        setState(state);
    }
    private boolean isNearTarget(int p) {
        int targetStageX = 15728640;
        // The target is stage (240, 145 − bodyHeight): 15728640 is 240 << 16, and y is converted
        // to 16.16 the same way.
        int targetStageY = 145 - bodyHeight < 0 ? -(-(145 - bodyHeight) << 16) : 145 - bodyHeight << 16;
        int dX = Math.abs(targetStageX - posX[p]);
        int dY = Math.abs(targetStageY - posY[p]);
        // Both gaps are truncated to whole units and compared with screen-scaled limits of 48
        // horizontally and 64 vertically, so the test covers a box, not a circle.
        if ((((dX < 0) ? (-(-dX >> 16)) : (dX >> 16)) <= GameScreen2.toScreenX(48)) && (((dY < 0) ? (-(-dY >> 16)) : (dY >> 16)) <= GameScreen2.toScreenY(64))) {
            return true;
        }
        return false;
    }
    // Proximity check for a specific stage coordinate
    private boolean isNearPoint(int p, int stageX, int stageY) {
        int targetStageX = stageX < 0 ? -(-stageX << 16) : stageX << 16;
        int targetStageY = stageY < 0 ? -(-stageY << 16) : stageY << 16;
        int dX = Math.abs(targetStageX - posX[p]);
        int dY = Math.abs(targetStageY - posY[p]);
        return (((dX < 0) ? -(-dX >> 16) : dX >> 16) <= GameScreen2.toScreenX(2))
            && (((dY < 0) ? -(-dY >> 16) : dY >> 16) <= GameScreen2.toScreenY(2));
    }
    /**
     * Same target as isNearTarget but with a tighter 30-by-30 box; updateAnimState uses it to pick
     * mode 0.
     */
    private boolean isAtHome(int p) {
        int targetStageX = 15728640;
        int targetStageY = 145 - bodyHeight < 0 ? -(-(145 - bodyHeight) << 16) : 145 - bodyHeight << 16;
        int dX = Math.abs(targetStageX - posX[p]);
        int dY = Math.abs(targetStageY - posY[p]);
        if ((((dX < 0) ? (-(-dX >> 16)) : (dX >> 16)) <= GameScreen2.toScreenX(30)) && (((dY < 0) ? (-(-dY >> 16)) : (dY >> 16)) <= GameScreen2.toScreenY(30))) {
            return true;
        }
        return false;
    }
    /**
     * True when the two characters lie within 20 scaled units of each other on both axes.
     */
    private boolean arePointsClose() {
        int dX = Math.abs(posX[1] - posX[0]);
        int dY = Math.abs(posY[1] - posY[0]);
        if ((((dX < 0) ? (-(-dX >> 16)) : (dX >> 16)) <= GameScreen2.toScreenX(20)) && (((dY < 0) ? (-(-dY >> 16)) : (dY >> 16)) <= GameScreen2.toScreenY(20))) {
            return true;
        }
        return false;
    }
    /**
     * Returns whether player 0 lies on the side of player 1 named by axis: 0 means larger y, 1
     * smaller y, 2 larger x and 3 smaller x. The comparison is made only when the two are within
     * 20 scaled units on each axis.
     */
    private boolean chooseDirection(int axis) {
        int dX = Math.abs(posX[1] - posX[0]);
        int dY = Math.abs(posY[1] - posY[0]);
        int sX0 = ((posX[0] < 0) ? -(-posX[0] >> 16) : posX[0] >> 16);
        int sY0 = ((posY[0] < 0) ? -(-posY[0] >> 16) : posY[0] >> 16);
        int sX1 = ((posX[1] < 0) ? -(-posX[1] >> 16) : posX[1] >> 16);
        int sY1 = ((posY[1] < 0) ? -(-posY[1] >> 16) : posY[1] >> 16);
        // A roll of 25 or less skips the throttle below and goes straight to the position test.
        int roll = MathUtil.randomRange(0, 100);
        // A higher roll returns false unless attackMode is 1, and then only every third such call
        // gets through, because aiTicks counts to 3 and resets.
        if (roll > 25) {
            if (attackMode != 1) {
                return false;
            }
            aiTicks++;
            if (aiTicks < 3) {
                return false;
            }
            aiTicks = 0;
        }
        if (isIdlePose(1) && isIdlePose(0)) {
            if ((((dX < 0) ? (-(-dX >> 16)) : (dX >> 16)) <= GameScreen2.toScreenX(20)) && (((dY < 0) ? (-(-dY >> 16)) : (dY >> 16)) <= GameScreen2.toScreenY(20))) {
                // Integer positions without the baseX offset are enough here, since only the order
                // of the two characters matters.
                if (axis == 0) {
                    if (sY0 > sY1) {
                        return true;
                    }
                }
                if (axis == 1) {
                    if (sY0 < sY1) {
                        return true;
                    }
                }
                if (axis == 2) {
                    if (sX0 > sX1) {
                        return true;
                    }
                }
                if (axis == 3) {
                    if (sX0 < sX1) {
                        return true;
                    }
                }
            }
            return false;
        } else if ((isIdlePose(1) && isJumpPose(0))
                || (isIdlePose(0) && isJumpPose(1))) {
            return true;
        } else {
            return false;
        }
    }
}
