/*
 * Runs the physics, scoring and computer-opponent logic of a two-sided ball-and-bat rally in 16.16
 * fixed point, where 65536 is 1.0. Side 0 plays from negative y and side 1 from positive y, with
 * the playing surface at z = ballRadius and the net line at y = 0. setState drives states 0 to 4;
 * in state 2, updatePhysics steps the ball in fixed substeps, detects surface, floor, net and bat
 * crossings, and calls hitBat, which builds the return velocity and hands the turn to the other
 * side. A fault is recorded by awardPoint and scored on setState(4). setDifficulty,
 * predictBallPath and updatePredictions steer the computer, and much of this state is static, so
 * it is shared by every instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.display.Bounds;
import com.dorbeno.j2me.lib.canvas.GameCore;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.util.Rng;
import com.dorbeno.j2me.lib.text.Strings;

// Values are 16.16 fixed point; a product is taken as (a * b) >> 16 with the sign handled separately.
class GameLogic {
    /**
     * One generator for all instances; every constructor call reseeds it from the clock.
     */
    private static Rng rng = new Rng();
    /**
     * Full table width: |x| below halfBaseUnit counts as on the table. It also bounds the depth
     * ratio in scaleByPosition and computeAngle.
     */
    private static int baseUnit = FixedMath.parseFixed("15.25");
    private static int trackLength;
    private static int halfTrackLength;
    private static int quarterTrackLength;
    private static int sixthTrackLength;
    /**
     * Also the height of the playing surface: the table bounce is detected where z crosses this
     * value, and the corners and net outline sit at it.
     */
    public static final int ballRadius;
    private static int halfBaseUnit;
    private static int quarterBaseUnit;
    private static int sixthBaseUnit;
    /**
     * Reciprocal of trackLength in 16.16, so multiplying by it divides by the track length.
     */
    private static int invTrackLength;
    /**
     * Half width of the net span in x, used by the net test in updatePhysics and by the net
     * outline.
     */
    private static int batHalfWidth;
    private static int batHeightExtra;
    /**
     * Bat reach: a ball hits when it passes within batHalfReach of the bat centre in both x and z.
     */
    public static final int batWidth;
    private static int maxSpeed;
    private static int batHalfReach;
    /**
     * Resting height of the players; verticalSpin scales heights around it.
     */
    private static int ballLimitZ;
    private static int invBallLimitZ;
    private static int spinStep;
    /**
     * Starting depth setting; through updateBatPositions it places each player 0.2 trackLength
     * behind its end.
     */
    private static int initialSpin;
    /**
     * Width of the rim band along the table edges where the ball is deflected by a tilted normal;
     * also a tolerance in the net test.
     */
    private static int edgeMargin;
    /**
     * Limit on |y| for post-bounce predictions; predictions are shortened so they stop at this
     * depth.
     */
    private static int sideLimit;
    /**
     * Indexed [side][corner][xyz]: the two corners of the far end that a side aims at, inset by
     * 1.0 from the end and the sides. Side 0 aims at +y, side 1 at -y.
     */
    private static int[][][] corners;
    /**
     * Vertical acceleration per second. computeSpinDrag adds a term to it for top or back spin.
     */
    private static int gravity;
    /**
     * Bounce factors: damping scales vertical speed and friction the horizontal speeds in
     * applySpinToVector.
     */
    private static int damping;
    private static int friction;
    /**
     * Scale factors turning spin into velocity changes: lateralScale and spinScale at a bounce,
     * spinForce for sideways acceleration in flight.
     */
    private static int lateralScale;
    private static int spinScale;
    /**
     * Top spin is weighted by upWeight and back spin by downWeight when computeSpinDrag turns
     * spinVel[1] into extra vertical acceleration.
     */
    private static int upWeight;
    private static int downWeight;
    private static int spinForce;
    /**
     * A shot's speed runs from minSpeed at aiEnergy 0 to speedCap, or 1.25 times speedCap in game
     * mode 1, at aiEnergy 1.0.
     */
    private static final int minSpeed;
    private static final int speedCap;
    /**
     * setupServe tosses the ball up at three times this speed.
     */
    private static int serveSpeed;

    static {
        // Along y the table spans ±halfTrackLength; the quarter and sixth are used for player
        // depth and shot rules.
        trackLength = FixedMath.parseFixed("27.4");
        halfTrackLength = trackLength / 2;
        quarterTrackLength = trackLength / 4;
        sixthTrackLength = trackLength / 6;
        ballRadius = FixedMath.parseFixed("7.6");
        halfBaseUnit = baseUnit / 2;
        quarterBaseUnit = baseUnit / 4;
        sixthBaseUnit = baseUnit / 6;
        // 2^32 divided by a 16.16 value gives its reciprocal in 16.16: about 27.4 in gives about
        // 0.0365.
        invTrackLength = (int) (4294967296L / trackLength);
        batHalfWidth = FixedMath.parseFixed("9.2");
        batHeightExtra = FixedMath.parseFixed("1.52");
        batWidth = FixedMath.parseFixed("2.5");
        maxSpeed = FixedMath.parseFixed("2.65");
        batHalfReach = batWidth / 2;
        // Surface height plus 1.5: about 9.1.
        ballLimitZ = ballRadius + 98304;
        // Reciprocal of ballLimitZ, used to turn a height back into a verticalSpin setting.
        invBallLimitZ = (int) (4294967296L / ballLimitZ);
        spinStep = FixedMath.parseFixed("0.125");
        initialSpin = FixedMath.parseFixed("-0.8");
        edgeMargin = FixedMath.parseFixed("0.2");
        // Three quarters of the track: halfTrackLength plus trackLength/4, about 20.55.
        sideLimit = halfTrackLength + trackLength / 4;
        // Each corner is pulled in by 1.0 in x and y, so a shot aimed at it still lands on the
        // table.
        corners = new int[][][]{
                {{-(halfBaseUnit - 65536), halfTrackLength - 65536, ballRadius},
                        {halfBaseUnit - 65536, halfTrackLength - 65536, ballRadius}},
                {{halfBaseUnit - 65536, -(halfTrackLength - 65536), ballRadius},
                        {-(halfBaseUnit - 65536), -(halfTrackLength - 65536), ballRadius}}
        };
        gravity = FixedMath.parseFixed("-40.0");
        damping = FixedMath.parseFixed("0.9");
        friction = FixedMath.parseFixed("0.9");
        lateralScale = FixedMath.parseFixed("8.0");
        spinScale = FixedMath.parseFixed("12.0");
        upWeight = FixedMath.parseFixed("20.0");
        downWeight = FixedMath.parseFixed("5.0");
        spinForce = FixedMath.parseFixed("30.0");
        minSpeed = FixedMath.parseFixed("20.0");
        speedCap = FixedMath.parseFixed("45.0");
        serveSpeed = FixedMath.parseFixed("5.0");
    }

    /** The charge that makes a full-power shot, the charge limit of the lob shots (2 and 3), and
     * the sideways distance within which the human's bat reaches the ball. */
    public static final int maxPower = 65536;
    public static final int maxLobPower = 49152;
    public static final int reachRange = batWidth;

    /**
     * State machine value handled by setState: 0 reset request, 1 waiting to serve, 2 rally, 3
     * paused, 4 point scored.
     */
    public int gameState;
    public int elapsedTime;
    private static int[][] batCorners = new int[4][3];
    private static int[][] batCornersAdjusted = new int[4][3];
    /**
     * Current bat position of each side; updateBatPositions rewrites it from the control values
     * every frame while gameState < 3.
     */
    public int[][] playerPositions = new int[2][3];
    /**
     * Predicted point where the side to hit next should meet the ball, refreshed by updatePhysics
     * and advanceBall.
     */
    public int[] predictedPos = new int[3];
    /**
     * Predicted or actual point where the ball meets the surface after a hit.
     */
    public int[] anchorPos = new int[3];
    public int[] ballPos = new int[3];
    public int[] ballVel = new int[3];
    /**
     * [0] is sideways spin and [1] is top (positive) or back (negative) spin; each table or floor
     * bounce halves both.
     */
    public int[] spinVel = new int[2];
    /**
     * Counts table bounces since the last hit. A rally hit sets 0 and a serve moves it from -2 to
     * -1, so a serve needs one bounce on the server's own half before the usual count applies.
     */
    public int phase;
    /**
     * These flags pair with those below: each is a test on the previous step (checkBatHit,
     * canHitSecondary, inPlay, canBounce) or on the current step (ballMovingToward,
     * ballApproaching, belowNet, ballBehind). updatePhysics acts only when both halves of a pair
     * are true, so each crossing is handled on one step.
     */
    private boolean checkBatHit;
    private boolean ballMovingToward;
    private boolean canHitSecondary;
    private boolean ballApproaching;
    private boolean inPlay;
    private boolean belowNet;
    private boolean canBounce;
    private boolean ballBehind;
    /**
     * Ball height and depth from the previous substep; the previous-step flags are derived from
     * them.
     */
    private int prevZ;
    private int prevY;
    /**
     * Where the ball crosses the hitter's y plane, filled by projectAtY in the bat test.
     */
    public int[] batPos;
    private int[] tmpPos;
    /**
     * Where the ball crossed the surface or floor; advanceBall moves the ball here after a bounce.
     */
    public int[] hitPoint;
    public int[] scores;
    /**
     * servingSide serves the next point; currentSide is the side that must hit next, flipped by
     * each hitBat.
     */
    public int servingSide;
    public int currentSide;
    /**
     * Points played since the serve last changed; setState(4) sets needsReset at 2, or on every
     * point once both scores reach 10.
     */
    public int rallyCount;
    private boolean needsReset;
    private boolean netTouched;
    /**
     * -1 before the serve is hit, 0 after it; each hitBat adds one.
     */
    private int hitsThisRally;
    /**
     * 0 while no fault is pending, 1 to 5 for the first fault recorded by awardPoint, and -1 after
     * the point has been scored so no more faults are recorded until setupServe.
     */
    public int pointReason;
    public int pointWinner;
    public int matchWinner;
    /**
     * Per-side control values: paddleSpeed scales the x position, spinFactor sets depth and
     * verticalSpin sets height, each mapped in updateBatPositions.
     */
    public int[] paddleSpeed;
    public int[] spinFactor;
    public int[] verticalSpin;
    /**
     * netFlags and floorFlags let a side's depth and height follow its prediction target in
     * updateBatPositions; all three arrays are cleared by resetBallState and hitBat.
     */
    public boolean[] bounceFlags;
    public boolean[] netFlags;
    public boolean[] floorFlags;
    /**
     * Replay ring buffers of 128 frames for the ball and both players, written by updatePhysics;
     * historyFlags marks hit or smash display at each frame.
     */
    public int[][] ballHistory;
    public int[][] playerHistoryA;
    public int[][] playerHistoryB;
    public byte[] historyFlags;
    public int historyIndex;
    /**
     * Time accumulated across substeps; a frame is recorded each time it passes 4096.
     */
    private int frameAccumulator;
    public int historyCount;
    /**
     * Position each side moves toward, written by updatePredictions and predictBallPath.
     */
    public static int[][] predictedPositions = new int[2][3];
    /**
     * Results of predictBallPath: aiMoveType is copied into shotType, which hitBat reads as the
     * kind of shot.
     */
    public static int aiMoveType = 0;
    public static int aiTarget = 0;
    public static int aiStrength = 0;
    public static int aiBias = 0;
    public static int aiPanic = 0;
    /**
     * The last three positions where side 1 hit the ball, kept as a ring; hitBat averages them
     * into targetPos.
     */
    private static int[][] recentPositions = new int[3][2];
    private static int recentCount = 0;
    /**
     * Where side 1 heads while it is not the side to hit.
     */
    private static int[] targetPos = {0, 0, 0};
    private static boolean aiCurving = false;
    public int[] moveTimer;
    /**
     * Row of skillTable used for each side; set by setDifficulty.
     */
    public static int[] difficultyLevels = {0, 1};
    /**
     * Six per-side values built by buildAiTable from the skill row; predictBallPath reads entry 3.
     */
    private static int[][] aiTables = new int[2][6];
    /**
     * Fifteen difficulty rows of five percentages each; getSkillValue subtracts 5 before use.
     */
    private static int[][] skillTable = {{40, 60, 40, 30, 50}, {60, 70, 40, 40, 50}, {65, 55, 60, 55, 60},
            {60, 65, 70, 60, 60}, {70, 60, 65, 70, 60}, {70, 80, 85, 85, 70}, {80, 85, 80, 70, 70},
            {85, 80, 85, 80, 70}, {90, 75, 70, 85, 70}, {80, 95, 90, 90, 80}, {90, 90, 80, 90, 80},
            {90, 80, 95, 90, 80}, {100, 90, 100, 100, 90}, {90, 100, 100, 100, 90}, {100, 100, 100, 100, 100}};
    /**
     * Power of the coming shot from 0 to 1.0. hitBat turns it into speed, depth and timing spread.
     */
    private static int aiEnergy = 0;
    /**
     * Charge and shot kind of the current hitter; hitBat consumes both.
     */
    public static int swingPower = 0;
    public static int shotType = 0;
    /**
     * Shared scratch vectors, so the methods that use them must not run at the same time for two
     * instances.
     */
    private static int[] tmpA = new int[2];
    private static int[] tmpB = new int[2];
    private static int[] tmpC = new int[3];
    private static int[] tmpD = new int[3];
    private static int[] tmpE = new int[3];
    private static int[] tmpF = new int[3];
    private static int[] tmpG = new int[3];
    private static int[] lastPos = new int[3];
    private static boolean leftSide = false;
    /**
     * Time debt of the fixed-step loop: each frame subtracts the frame time and each substep adds
     * 2048 back.
     */
    private static int frameTimer = 0;
    /**
     * resetPendingStatic is set by requestReset when pendingState holds a value other than -1, and
     * cleared by states 3 and 4.
     */
    private static boolean resetPendingStatic = false;
    private static int pendingState = -1;
    /**
     * shotWeights is the minimum skill that allows each of the nine shots; shotRanges is each
     * allowed shot's weight in the random pick.
     */
    private static int[] shotWeights = {30, 40, 50, 60, 70, 0, 0, 0, 0};
    private static int[] shotRanges = {70, 50, 30, 60, 30, 50, 20, 10, 30};
    /**
     * Filled by predictBallPath: shotBounds holds each shot's half-open slice of the weight total,
     * and shotIndex maps a slice back to its shot.
     */
    private static int[] shotIndex = new int[9];
    private static int[][] shotBounds = new int[9][2];
    /**
     * State of shot 4, which holds one direction for several calls: whether it has started this
     * point, calls left, the direction, and the locked choice.
     */
    private static boolean[] usedSpecial = {false, false};
    private static int[] shotChoice = {-1, -1};
    private static int[] specialTimer = {0, 0};
    private static int[] specialShot = {0, 0};

    /**
     * Side 0 serves first and side 1 is set to hit next; hitsThisRally starts at -1 as before a
     * serve.
     */
    public GameLogic() {
        this.checkBatHit = true;
        this.ballMovingToward = false;
        this.canHitSecondary = true;
        this.ballApproaching = false;
        this.inPlay = true;
        this.belowNet = false;
        this.canBounce = true;
        this.ballBehind = false;
        this.prevZ = 0;
        this.prevY = 0;
        this.batPos = new int[3];
        this.tmpPos = new int[3];
        this.hitPoint = new int[3];
        this.scores = new int[2];
        this.servingSide = 0;
        this.currentSide = 1;
        this.rallyCount = 0;
        this.needsReset = false;
        this.netTouched = false;
        this.hitsThisRally = -1;
        this.pointReason = 0;
        this.pointWinner = 0;
        this.matchWinner = 0;
        this.paddleSpeed = new int[2];
        this.spinFactor = new int[2];
        this.verticalSpin = new int[2];
        this.bounceFlags = new boolean[2];
        this.netFlags = new boolean[2];
        this.floorFlags = new boolean[2];
        this.ballHistory = new int[128][3];
        this.playerHistoryA = new int[128][3];
        this.playerHistoryB = new int[128][3];
        this.historyFlags = new byte[128];
        this.historyIndex = 0;
        this.frameAccumulator = 0;
        this.historyCount = 0;
        this.moveTimer = new int[2];

        // Reseeding the shared generator affects every instance, not only this one.
        int seed = (int) System.currentTimeMillis();
        rng.seed(seed);
        // Four corners of a rectangle in the x-z plane at y = 0, spanning ±batHalfWidth and from
        // the surface up by batHeightExtra: the net outline.
        batCorners[0][0] = -batHalfWidth;
        batCorners[0][1] = 0;
        batCorners[0][2] = ballRadius;
        batCorners[1][0] = batHalfWidth;
        batCorners[1][1] = 0;
        batCorners[1][2] = ballRadius;
        batCorners[2][0] = batHalfWidth;
        batCorners[2][1] = 0;
        batCorners[2][2] = ballRadius + batHeightExtra;
        batCorners[3][0] = -batHalfWidth;
        batCorners[3][1] = 0;
        batCorners[3][2] = ballRadius + batHeightExtra;
        for (int i = 0; i < 4; i++) {
            batCornersAdjusted[i][0] = batCorners[i][0];
            batCornersAdjusted[i][1] = batCorners[i][1];
            batCornersAdjusted[i][2] = batCorners[i][2];
        }
        // The adjusted copy raises the two lower corners by batHeightExtra minus edgeMargin,
        // leaving a band edgeMargin tall under the top edge.
        batCornersAdjusted[0][2] += batHeightExtra - edgeMargin;
        batCornersAdjusted[1][2] += batHeightExtra - edgeMargin;
    }

    /**
     * Inclusive on both ends and requires max ≥ min. The mask clears the sign bit so the remainder
     * is never negative; for example min -1 and max 1 give range 3 and results -1, 0 or 1.
     */
    public static final int randomInRange(int min, int max) {
        int range = max - min + 1;
        return (rng.nextInt() & 0x7fffffff) % range + min;
    }

    /**
     * Puts both players back to neutral controls: centred in x, depth -0.8 and height 0.125.
     * updateBatPositions then places them at once, for example side 0 at y = -13.7 - 0.8 × 6.85 ≈
     * -19.18 and z = 9.1 × 1.125 ≈ 10.24.
     */
    public final void resetBallState() {
        this.paddleSpeed[0] = 0;
        this.paddleSpeed[1] = 0;
        this.spinFactor[0] = initialSpin;
        this.spinFactor[1] = initialSpin;
        this.verticalSpin[0] = spinStep;
        this.verticalSpin[1] = spinStep;
        this.bounceFlags[0] = false;
        this.netFlags[0] = false;
        this.floorFlags[0] = false;
        this.bounceFlags[1] = false;
        this.netFlags[1] = false;
        this.floorFlags[1] = false;
        this.updateBatPositions();
    }

    /**
     * Clears scores and replay history and resets the controls before the state change, so state 0
     * or 1 starts from a clean board. A continuing game goes straight to the serve state.
     */
    public final void resetMatch() {
        this.servingSide = 0;
        this.currentSide = 1;
        this.scores[0] = 0;
        this.scores[1] = 0;
        this.rallyCount = 0;
        this.needsReset = false;
        this.frameAccumulator = 0;
        this.historyIndex = 0;
        this.historyCount = 0;

        this.resetBallState();

        if (GameMenuScreen.continuing) {
            this.setState(1);
        } else {
            this.setState(0);
        }

        MatchScreen.forceWin = false;
    }

    /**
     * Records only the first fault of a rally, and only during state 2. The second argument is the
     * side charged, and the point goes to the other side: awardPoint(3, 0) sets pointWinner to 1.
     * Returns whether the fault was recorded; each reason shows its own message.
     */
    private boolean awardPoint(int reason, int winner) {
        boolean awarded = false;

        if (this.pointReason == 0 && this.gameState == 2) {
            awarded = true;
            this.pointReason = reason;
            this.pointWinner = 1 - winner;

            switch (reason) {
                case 1:
                    MatchScreen.showMessage("" + Strings.get(169) + "", null);
                    break;
                case 2:
                    MatchScreen.showMessage("" + Strings.get(170) + "", null);
                    break;
                case 3:
                    MatchScreen.showMessage("" + Strings.get(171) + "", null);
                    break;
                case 4:
                    if (winner == 0) {
                        MatchScreen.showMessage("" + Strings.get(172) + "", null);
                    } else {
                        MatchScreen.showMessage("" + Strings.get(173) + "", null);
                    }
                    break;
                case 5:
                    MatchScreen.showMessage("" + Strings.get(174) + "", null);
                    break;
                default:
                    MatchScreen.showMessage("ERROR", null);
            }
        }

        return awarded;
    }

    /**
     * Places the ball on the server with no motion, marks the serve as unhit (phase -2) and sets
     * the shot power to 0.25 for the coming serve.
     */
    public final void prepareServe() {
        MatchScreen.ballHit = false;
        MatchScreen.smashVisible = false;
        MatchScreen.roundPoints = 0;
        this.ballPos[0] = this.playerPositions[this.servingSide][0];
        this.ballPos[1] = this.playerPositions[this.servingSide][1];
        this.ballPos[2] = this.playerPositions[this.servingSide][2];
        this.ballVel[0] = 0;
        this.ballVel[1] = 0;
        this.ballVel[2] = 0;
        this.spinVel[0] = 0;
        this.spinVel[1] = 0;
        this.phase = -2;
        aiEnergy = 16384;
        swingPower = 0;
        this.netTouched = false;
        frameTimer = 0;
    }

    /**
     * Tosses the ball straight up at 15.0, starting 1.0 nearer the net than the server. The flight
     * time back to the same height is -2 × vz / gravity = 0.75 s, so vy is 1.0 / 0.75 ≈ 1.33, away
     * from the net, and the ball drops back into the server's plane.
     */
    public final void setupServe() {
        this.pointReason = 0;
        this.ballVel[0] = 0;
        this.ballVel[1] = 0;
        this.ballVel[2] = serveSpeed * 3;
        this.ballPos[0] = this.playerPositions[this.servingSide][0];
        this.ballPos[1] = this.playerPositions[this.servingSide][1];
        if (this.ballPos[1] > 0) {
            this.ballPos[1] -= 65536;
        } else if (this.ballPos[1] < 0) {
            this.ballPos[1] += 65536;
        }

        this.ballPos[2] = this.playerPositions[this.servingSide][2];
        this.ballVel[1] = this.playerPositions[this.servingSide][1] - this.ballPos[1];
        // The inner division is the flight time in 16.16; the outer divides the 1.0 offset by it,
        // both shifted so the quotient stays in 16.16.
        this.ballVel[1] = (int) (((long) this.ballVel[1] << 16)
                / (int) (((long) (this.ballVel[2] * -2) << 16) / gravity));
        this.spinVel[0] = 0;
        this.spinVel[1] = 0;
        this.currentSide = this.servingSide;
        this.phase = -2;
        this.hitsThisRally = -1;
        // Shot power for the serve hit is preset to 0.75.
        aiEnergy = 49152;
        this.resetHitFlags();
    }

    /**
     * Multiplies scale by half of player 0's depth ratio |y| / trackLength, after that ratio is
     * clamped between baseUnit and twice baseUnit. computeAngle divides by the same factor.
     */
    public final int scaleByPosition(int value, int scale) {
        // Compute depth ratio from player position (how far back/forward on court)
        int depth = FixedMath.clamp(
                (int) (((long) (this.playerPositions[0][1] < 0 ? -this.playerPositions[0][1] : this.playerPositions[0][1]) << 16) / trackLength),
                baseUnit, baseUnit << 1) / 2;
        // Fixed-point multiply
        int result;
        // Bit 27 matches the sign bit for any value whose magnitude is below 2048.0, so within
        // that range this tests whether the signs differ. The negative operand is negated first,
        // so the shift truncates the magnitude toward zero.
        if (((scale ^ depth) & 0x8000000) != 0) {
            result = -(int) ((long) (-scale) * depth >> 16);
        } else {
            result = (int) ((long) scale * depth >> 16);
        }
        return result;
    }

    /**
     * Rebuilds both players' positions from the control values unless the game is paused or
     * scoring (state ≥ 3). x scales with the depth ratio; y and z come from spinFactor and
     * verticalSpin, unless the side to hit is set to track its target.
     */
    private void updateBatPositions() {
        int[] pos1 = this.playerPositions[0];
        int[] pos2 = this.playerPositions[1];
        if (this.gameState < 3) {
            int val;
            int clamped;

            // x = paddleSpeed times |y| / trackLength, clamped to [halfBaseUnit, baseUnit].
            int dist1 = pos1[1] < 0 ? -pos1[1] : pos1[1];
            int ratio1 = (int) (((long) dist1 << 16) / trackLength);
            clamped = FixedMath.clamp(ratio1, halfBaseUnit, baseUnit);
            val = this.paddleSpeed[0];
            pos1[0] = ((val ^ clamped) & 0x8000000) != 0 ? -(int) ((long) (-val) * clamped >> 16) : (int) ((long) val * clamped >> 16);

            int dist2 = pos2[1] < 0 ? -pos2[1] : pos2[1];
            int ratio2 = (int) (((long) dist2 << 16) / trackLength);
            clamped = FixedMath.clamp(ratio2, halfBaseUnit, baseUnit);
            val = this.paddleSpeed[1];
            pos2[0] = ((val ^ clamped) & 0x8000000) != 0 ? -(int) ((long) (-val) * clamped >> 16) : (int) ((long) val * clamped >> 16);

            // Side 0 tracks the physics prediction and side 1 tracks its own predictedPositions
            // entry.
            int[] target = this.currentSide == 0 ? this.predictedPos : predictedPositions[1];
            if (this.netFlags[0] && this.currentSide == 0 && target[1] < 0) {
                pos1[1] = target[1];
                // Tracking branch: spinFactor is recomputed as (y + halfTrackLength) × 4 /
                // trackLength, the inverse of the else branch, so when tracking stops the player
                // stays where it was.
                val = pos1[1] + halfTrackLength << 2;
                this.spinFactor[0] = ((val ^ invTrackLength) & 0x8000000) != 0
                        ? -(int) ((long) (-val) * invTrackLength >> 16) : (int) ((long) val * invTrackLength >> 16);
            } else {
                val = this.spinFactor[0];
                // y = -halfTrackLength + spinFactor × trackLength/4; for example spinFactor 0 puts
                // side 0 on its end line.
                pos1[1] = -halfTrackLength + (((val ^ quarterTrackLength) & 0x8000000) != 0
                        ? -(int) ((long) (-val) * quarterTrackLength >> 16) : (int) ((long) val * quarterTrackLength >> 16));
            }

            if (this.netFlags[1] && this.currentSide == 1 && target[1] > 0) {
                pos2[1] = target[1];
                // Mirror of side 0: spinFactor = (halfTrackLength - y) × 4 / trackLength.
                val = halfTrackLength - pos2[1] << 2;
                this.spinFactor[1] = ((val ^ invTrackLength) & 0x8000000) != 0
                        ? -(int) ((long) (-val) * invTrackLength >> 16) : (int) ((long) val * invTrackLength >> 16);
            } else {
                val = this.spinFactor[1];
                pos2[1] = halfTrackLength - (((val ^ quarterTrackLength) & 0x8000000) != 0
                        ? -(int) ((long) (-val) * quarterTrackLength >> 16) : (int) ((long) val * quarterTrackLength >> 16));
            }

            if (this.floorFlags[this.currentSide] && this.currentSide == 0 && target[1] < 0) {
                pos1[2] = target[2];
                // Inverse of the else branch: verticalSpin = z / ballLimitZ - 1, so z = ballLimitZ
                // × (1 + verticalSpin) gives back the same height.
                val = pos1[2] - ballLimitZ;
                this.verticalSpin[0] = ((val ^ invBallLimitZ) & 0x8000000) != 0
                        ? -(int) ((long) (-val) * invBallLimitZ >> 16) : (int) ((long) val * invBallLimitZ >> 16);
            } else {
                val = this.verticalSpin[0];
                pos1[2] = ballLimitZ + (((val ^ ballLimitZ) & 0x8000000) != 0
                        ? -(int) ((long) (-val) * ballLimitZ >> 16) : (int) ((long) val * ballLimitZ >> 16));
            }

            if (this.floorFlags[1] && this.currentSide == 1 && target[1] > 0) {
                pos2[2] = target[2];
                val = pos2[2] - ballLimitZ;
                this.verticalSpin[1] = ((val ^ invBallLimitZ) & 0x8000000) != 0
                        ? -(int) ((long) (-val) * invBallLimitZ >> 16) : (int) ((long) val * invBallLimitZ >> 16);
            } else {
                val = this.verticalSpin[1];
                pos2[2] = ballLimitZ + (((val ^ ballLimitZ) & 0x8000000) != 0
                        ? -(int) ((long) (-val) * ballLimitZ >> 16) : (int) ((long) val * ballLimitZ >> 16));
            }
        }
    }

    /**
     * Divides x by half of the clamped depth ratio of the vector's own y, undoing the multiply
     * done by scaleByPosition.
     */
    public static int computeAngle(int[] vec) {
        int dist = vec[1] < 0 ? -vec[1] : vec[1];
        int scale = (int) (((long) dist << 16) / trackLength);
        int clamped = FixedMath.clamp(scale, baseUnit, baseUnit << 1);
        return (int) (((long) vec[0] << 16) / (clamped / 2));
    }

    /**
     * Plays a hit by the side in currentSide, then hands the turn over. offset steers side 0's
     * aim. A pending fault ends the point instead. Otherwise it may roll a mistake, turns shotType
     * and swingPower into power, spin and aim, limits the aim to the far corners, solves the
     * vertical speed to land at the target depth, then flips currentSide and sets both movement
     * delays.
     */
    public void hitBat(int offset) {
        if (this.pointReason != 0 && this.gameState == 2) {
            this.setState(4);
            return;
        }

        if (this.currentSide == 1) {
            MatchScreen.ballHit = false;
            MatchScreen.smashVisible = false;
        } else if (MatchScreen.smashVisible) {
            MatchScreen.ballHit = true;
        }

        // roundPoints counts every hit after the serve.
        if (this.hitsThisRally >= 0) {
            MatchScreen.roundPoints = MatchScreen.roundPoints + 1;
        }

        int skill = getSkill(this.currentSide, 3);
        int errorType = -1;
        boolean ignorePositioning = false;

        // Chance of a computer mistake, scaled by panic and by how hard the shot is
        if (isHumanSide(this.currentSide) && aiEnergy > 21845 && aiPanic < 43690) {
            // Mistake chance: a first roll 0 to 100 must fall under both (1 - aiPanic/0.667) × 100
            // and the power above 0.333 scaled to 100, and a second roll must beat skill. With no
            // panic and power 0.75: limits 100 and 35, so the first roll must be below 35.
            int panicRatio = (int) (((long) (43690 - aiPanic) << 16) / 43690L);
            int panicLimit = panicRatio * 100 < 0 ? -(-(panicRatio * 100) >> 16) : panicRatio * 100 >> 16;
            int diffRatio = (int) (((long) (aiEnergy - 21845) << 16) / 76459L);
            int diffScale = diffRatio * 100 < 0 ? -(-(diffRatio * 100) >> 16) : diffRatio * 100 >> 16;
            int roll;
            if ((roll = randomInRange(0, 100)) < panicLimit && roll < diffScale && randomInRange(0, 100) > skill) {
                // errorType 0 aims past the corner bounds, 1 adds a depth error; 2 is turned into
                // 1 below.
                errorType = randomInRange(0, 2);
            }
        }

        if (isHumanSide(this.currentSide) && aiPanic < 6553) {
            shotType = 0;
        }

        // Shot 1 at a height up to 5.0 above the net top: with no error it turns into shot 4,
        // otherwise it takes a depth error.
        if (isHumanSide(this.currentSide) && shotType == 1 && this.playerPositions[this.currentSide][2] <= ballRadius + batHeightExtra + 327680) {
            if (errorType == -1) {
                errorType = randomInRange(0, 100) >= skill ? 2 : -1;
            }

            if (errorType != -1) {
                errorType = 1;
            } else {
                shotType = 4;
            }
        }

        aiPanic = 0;
        // Phase 0 here means a hit before the ball bounced. If the predicted landing is off the
        // table the hitter wins the point and the ball is sent to drop on the hitter's end in one
        // second; otherwise the hitter is charged with reason 5 and the shot goes on.
        if (this.phase == 0) {
            int absX = this.anchorPos[0] < 0 ? -this.anchorPos[0] : this.anchorPos[0];
            int absY = this.anchorPos[1] < 0 ? -this.anchorPos[1] : this.anchorPos[1];
            if (absX > halfBaseUnit || absY > halfTrackLength) {
                this.awardPoint(3, 1 - this.currentSide);
                int[] fallPos = new int[]{0, halfTrackLength, ballRadius};
                if (this.ballPos[1] < 0) {
                    fallPos[1] = -fallPos[1];
                }

                this.spinVel[0] = 0;
                this.spinVel[1] = 0;
                this.ballVel[0] = fallPos[0] - this.ballPos[0];
                this.ballVel[1] = fallPos[1] - this.ballPos[1];
                this.ballVel[2] = fallPos[2] - this.ballPos[2];
                // computeVerticalVel with time 1.0 gives the vertical speed that reaches the
                // surface height one second later.
                this.ballVel[2] = this.computeVerticalVel(65536, 0);
                return;
            }

            this.awardPoint(5, this.currentSide);
        }

        MatchScreen.resetHumanSpin(this.currentSide);
        // 8388608 is half of the 16777216 wrap range used below, so side 1's base aim points the
        // other way. Both sides get a random spread of ±393216.
        int angle = (this.currentSide == 0 ? offset : 8388608) + randomInRange(-393216, 393216);
        int energy;
        if (shotType == 4) {
            // Shot 4 blends the power with 0.75 × swing + 0.25 and adds the swing as top spin.
            energy = aiEnergy / 2 + (swingPower * 3 / 4 + 16384) / 2;
            aiEnergy = energy < 0 ? 0 : (energy > 65536 ? 65536 : energy);
            this.spinVel[1] += swingPower;
        }

        // Shots 2 and 3 first average power and swing here, then their own blocks below halve that
        // again and add 0.5. Power 0.5 and swing 0.5 give 0.5, then 0.75.
        if (shotType == 2 || shotType == 3) {
            energy = aiEnergy / 2 + swingPower / 2;
            aiEnergy = energy < 0 ? 0 : (energy > 65536 ? 65536 : energy);
        }

        if (shotType == 5) {
            // Shot 5: power/3 + 0.333 - swing/3, and the swing is taken off as back spin.
            energy = aiEnergy / 3 + (21845 - swingPower / 3);
            aiEnergy = energy < 0 ? 0 : (energy > 65536 ? 65536 : energy);
            this.spinVel[1] -= swingPower;
        }

        if (shotType == 1) {
            // Shot 1 takes 1.5 × swing as power, adds half the swing as top spin and turns the aim
            // by 24.0 times the side's spin angle.
            aiEnergy = swingPower * 3 / 2;
            this.spinVel[1] += swingPower / 2;
            int spinVal = MatchScreen.spinAngles[this.currentSide];
            angle += ((0x180000 ^ spinVal) & 0x8000000) != 0
                    ? -(int) (-1572864L * spinVal >> 16) : (int) (1572864L * spinVal >> 16);
        }

        if (shotType == 0) {
            // Shot 0 keeps a quarter of the power plus 0.1875: power 0.75 becomes 0.375.
            energy = aiEnergy / 4 + 12288;
            aiEnergy = energy < 0 ? 0 : (energy > 65536 ? 65536 : energy);
        }

        if (shotType == 2) {
            angle -= ((0x180000 ^ swingPower) & 0x8000000) != 0
                    ? -(int) (-1572864L * swingPower >> 16) : (int) (1572864L * swingPower >> 16);
            energy = aiEnergy / 2 + 32768;
            aiEnergy = energy < 0 ? 0 : (energy > 65536 ? 65536 : energy);
        }

        if (shotType == 3) {
            angle += ((0x180000 ^ swingPower) & 0x8000000) != 0
                    ? -(int) (-1572864L * swingPower >> 16) : (int) (1572864L * swingPower >> 16);
            energy = aiEnergy / 2 + 32768;
            aiEnergy = energy < 0 ? 0 : (energy > 65536 ? 65536 : energy);
        }

        // On a serve the paddle speed turns the aim by 24.0 per unit, in opposite senses for the
        // two sides so the same input steers toward the same table side.
        if (this.phase == -2) {
            int speed = this.paddleSpeed[this.currentSide];
            if (this.currentSide == 0) {
                angle -= ((speed ^ 0x180000) & 0x8000000) != 0
                        ? -(int) (-speed * 1572864L >> 16) : (int) (speed * 1572864L >> 16);
            } else {
                angle += ((speed ^ 0x180000) & 0x8000000) != 0
                        ? -(int) (-speed * 1572864L >> 16) : (int) (speed * 1572864L >> 16);
            }
        } else {
            // Keep the shot between the angles to the two far corners
            int side = this.currentSide;
            // Bounds are the angles from the hitter to each far corner; side 1 measures from the
            // half turn, so it subtracts.
            int base = side == 0 ? 0 : 8388608;
            tmpA[0] = corners[side][0][0] - this.playerPositions[side][0];
            tmpA[1] = corners[side][0][1] - this.playerPositions[side][1];
            int boundA = base + timeToReach(tmpA);
            if (side == 1) {
                boundA = base - timeToReach(tmpA);
            }

            tmpB[0] = corners[side][1][0] - this.playerPositions[side][0];
            tmpB[1] = corners[side][1][1] - this.playerPositions[side][1];
            int boundB = base + timeToReach(tmpB);
            if (side == 1) {
                boundB = base - timeToReach(tmpB);
            }

            int minBound = boundA < boundB ? boundA : boundB;
            int maxBound = boundA > boundB ? boundA : boundB;
            int origAngle = angle;
            // An aim outside the corner bounds is pulled onto the nearer bound; with errorType 0
            // it is pushed 196608 past it and no depth error is added.
            if (angle < minBound) {
                if (errorType == 0) {
                    angle = minBound - 196608;
                    ignorePositioning = true;
                } else {
                    angle = minBound;
                }
            } else if (origAngle > maxBound) {
                if (errorType == 0) {
                    ignorePositioning = true;
                    angle = maxBound + 196608;
                } else {
                    angle = maxBound;
                }
            }
        }

        // Brings the angle into 0 to 16777216 before sin is taken.
        while (angle < 0) {
            angle += 16777217;
        }

        while (angle > 16777216) {
            angle -= 16777217;
        }
        // Unit direction: x is sin(angle) and y is the sine a quarter of the range further on.
        this.ballVel[0] = FixedMath.sin(angle);
        this.ballVel[1] = FixedMath.sin(angle + 4194304);
        timeToReach(this.ballVel);
        // Game mode 1 raises the cap to 1.25 × speedCap for rally hits but not serves.
        int topSpeed = (GameMenuScreen.gameMode == 1) && this.phase != -2
                ? ((speedCap ^ 0x14000) & 0x8000000) != 0 ? -(int) (-speedCap * 81920L >> 16) : (int) (speedCap * 81920L >> 16)
                : speedCap;
        int speedRange = topSpeed - minSpeed;
        // speed = minSpeed + power × (top - minSpeed); power 0.5 gives 20 + 0.5 × 25 = 32.5, or
        // 38.125 in mode 1.
        int finalSpeed = (((aiEnergy ^ speedRange) & 0x8000000) != 0
                ? -(int) ((long) (-aiEnergy) * speedRange >> 16) : (int) ((long) aiEnergy * speedRange >> 16)) + minSpeed;
        this.ballVel[0] = ((this.ballVel[0] ^ finalSpeed) & 0x8000000) != 0
                ? -(int) ((long) (-this.ballVel[0]) * finalSpeed >> 16) : (int) ((long) this.ballVel[0] * finalSpeed >> 16);
        this.ballVel[1] = ((this.ballVel[1] ^ finalSpeed) & 0x8000000) != 0
                ? -(int) ((long) (-this.ballVel[1]) * finalSpeed >> 16) : (int) ((long) this.ballVel[1] * finalSpeed >> 16);
        // Depth target is negative here and is scaled by 0.9; shot 5 uses a shorter range and,
        // outside serves, loses a quarter of its horizontal speed.
        int targetDepth;
        if (shotType == 4) {
            targetDepth = -FixedMath.clamp(swingPower, trackLength / 3, halfTrackLength - 65536);
        } else if (shotType == 5) {
            targetDepth = -FixedMath.clamp(swingPower, trackLength / 8, trackLength / 3);
            if (this.phase != -2) {
                this.ballVel[0] = this.ballVel[0] * 3 / 4;
                this.ballVel[1] = this.ballVel[1] * 3 / 4;
            }
        } else {
            targetDepth = -FixedMath.clamp(aiEnergy, trackLength / 4, halfTrackLength - 65536);
        }

        int depthScale = FixedMath.parseFixed("0.9");
        int finalTargetY = ((targetDepth ^ depthScale) & 0x8000000) != 0
                ? -(int) ((long) (-targetDepth) * depthScale >> 16) : (int) ((long) targetDepth * depthScale >> 16);
        // A serve ignores power and uses trackLength/4 plus a clamp of the server's spinFactor.
        if (this.phase == -2) {
            finalTargetY = trackLength / 4 + FixedMath.clamp(this.spinFactor[this.currentSide], 131072, -131072);
        }

        if (this.phase > -2 && errorType == 1 && !ignorePositioning) {
            // Random depth error
            int depthError = (randomInRange(10, 30) < 0 ? -(-randomInRange(10, 30) << 16) : randomInRange(10, 30) << 16) / 10;
            if (randomInRange(0, 100) < 50) {
                finalTargetY -= depthError;
            } else {
                finalTargetY += depthError;
            }
        }

        // After the flip the target lies on the receiver's half for rally hits (side 0 aims at +y)
        // and on the server's own half for serves, where the first bounce must land.
        if (this.currentSide == 0) {
            finalTargetY = -finalTargetY;
        }

        timeToReach(this.ballVel);
        int spinDragResult = this.computeSpinDrag();
        // Time to reach the target depth at the current vy; computeVerticalVel then picks vz so
        // the ball is at surface height at that time, with spin drag included.
        int timeToReachTarget = (int) (((long) (finalTargetY - this.ballPos[1]) << 16) / this.ballVel[1]);
        this.ballVel[2] = this.computeVerticalVel(timeToReachTarget, spinDragResult);
        // Timing spread of ±1.0, two thirds of that in game mode 1, scaled by power and added to
        // vz so stronger shots scatter more.
        int timingVariance = randomInRange(FixedMath.parseFixed("-1.0"), FixedMath.parseFixed("1.0"));
        if ((GameMenuScreen.gameMode == 1)) {
            timingVariance = (timingVariance << 1) / 3;
        }

        this.ballVel[2] += ((timingVariance ^ aiEnergy) & 0x8000000) != 0
                ? -(int) ((long) (-timingVariance) * aiEnergy >> 16) : (int) ((long) timingVariance * aiEnergy >> 16);
        MatchScreen.resetPlayerState(this.currentSide);
        // A serve hit moves phase from -2 to -1; every other hit restarts the bounce count at 0.
        if (this.phase >= 0) {
            this.phase = 0;
        } else {
            ++this.phase;
        }

        this.bounceFlags[0] = this.bounceFlags[1] = false;
        this.netFlags[0] = this.netFlags[1] = false;
        this.floorFlags[0] = this.floorFlags[1] = false;
        // When side 1 has just hit, its contact point goes into the three-slot ring. After three
        // hits targetPos becomes the sums (x, and -3 × halfTrackLength minus the y values) each
        // divided by 5.0.
        if (this.currentSide == 1) {
            aiCurving = false;
            int slot = recentCount % 3;
            recentPositions[slot][0] = this.playerPositions[this.currentSide][0];
            recentPositions[slot][1] = this.playerPositions[this.currentSide][1];
            ++recentCount;
            targetPos[0] = 0;
            targetPos[1] = -halfTrackLength;
            if (recentCount >= 3) {
                int sumX = 0;
                int sumY = -halfTrackLength * 3;

                for (int i = 0; i < 3; ++i) {
                    sumX += recentPositions[i][0];
                    sumY -= recentPositions[i][1];
                }

                targetPos[0] = (int) (((long) sumX << 16) / 327680L);
                targetPos[1] = (int) (((long) sumY << 16) / 327680L);
            }

            // From the fourth hit of a rally, side 1 may head for a random wide x of trackLength/3
            // to trackLength. The chance is (hits - 2, capped at 22) × (1 - skill) out of 15.0: at
            // 5 hits and skill 0.45, 3 × 0.55 = 1.65, about 11 percent.
            if (this.hitsThisRally > 2) {
                int rally = this.hitsThisRally - 2 < 0 ? 0 : (this.hitsThisRally - 2 > 22 ? 22 : this.hitsThisRally - 2);
                int side = this.currentSide;
                int curveChance = rally * (65536 - scaledSkill(difficultyLevels[side], 3, side));
                if (aiCurving = randomInRange(0, 983040) < curveChance) {
                    targetPos[0] = randomInRange(trackLength / 3, trackLength);
                    if (randomInRange(0, 65536) > 32768) {
                        targetPos[0] = -targetPos[0];
                    }
                }
            }
        }

        // The hitter's delay is set before the flip and the receiver's after, with the receiver's
        // base at 0.75 of the hitter's. resetHitFlags runs after the flip so the crossing tests
        // start from the ball's new position.
        this.moveTimer[this.currentSide] = computeBlend(this.currentSide, true);
        this.currentSide = 1 - this.currentSide;
        this.resetHitFlags();
        ++this.hitsThisRally;
        this.moveTimer[this.currentSide] = computeBlend(this.currentSide, false);
        if (aiCurving) {
            this.moveTimer[this.currentSide] += 16384;
        }
    }

    /**
     * Solves z0 + v t + ½ (gravity + extra) t² = ballRadius for v, giving ballRadius/t - (z0/t + ½
     * g t); time must not be zero. From z0 9.1 over 0.5 s with g -40: 15.2 - (18.2 - 10) = 7.0.
     */
    private int computeVerticalVel(int time, int extra) {
        int startZ = this.ballPos[2];
        int gravAdj = gravity + extra;
        int result;
        if (((gravAdj ^ time) & 0x8000000) != 0) {
            result = -(int) ((long) (-gravAdj) * time >> 16);
        } else {
            result = (int) ((long) gravAdj * time >> 16);
        }

        int startTerm = (int) (((long) startZ << 16) / time);
        int halfResult;
        if (((result ^ 0x8000) & 0x8000000) != 0) {
            halfResult = -(int) ((long) (-result) << 15 >> 16);
        } else {
            halfResult = (int) ((long) result << 15 >> 16);
        }

        int targetTerm = (int) (((long) ballRadius << 16) / time);
        return targetTerm - (startTerm + halfResult);
    }

    private int computeSpinDrag() {
        // Top spin (positive) adds 20 times the spin to the downward pull; back spin lessens it by
        // 5 times. Spin 0.5 makes gravity -50, spin -0.5 makes it -37.5.
        int drag = this.spinVel[1];
        if (drag > 0) {
            return -(((drag ^ upWeight) & 0x8000000) != 0
                    ? -(int) ((long) (-drag) * upWeight >> 16) : (int) ((long) drag * upWeight >> 16));
        }

        return -(((drag ^ downWeight) & 0x8000000) != 0
                ? -(int) ((long) (-drag) * downWeight >> 16) : (int) ((long) drag * downWeight >> 16));
    }

    /**
     * Strict bounds, so a ball exactly on a table edge counts as out.
     */
    public final boolean isBallInCourt() {
        if ((this.ballPos[0] < 0 ? -this.ballPos[0] : this.ballPos[0]) < halfBaseUnit
                && (this.ballPos[1] < 0 ? -this.ballPos[1] : this.ballPos[1]) < halfTrackLength) {
            return true;
        }

        return false;
    }

    public final boolean isPlayerInCourt(int side) {
        if ((this.playerPositions[side][0] < 0 ? -this.playerPositions[side][0] : this.playerPositions[side][0]) < halfBaseUnit
                && (this.playerPositions[side][1] < 0 ? -this.playerPositions[side][1] : this.playerPositions[side][1]) < halfTrackLength) {
            return true;
        }

        return false;
    }

    // out = dir + normal * 2 * dot(normal, -dir)
    private static void reflectVelocity(int[] out, int[] normal, int[] dir) {
        // dir comes in as a unit vector from Bounds.normalize, so the result is dir mirrored in
        // the plane of normal: normal (0,0,1) and dir (0,0.6,-0.8) give dot 0.8 and out
        // (0,0.6,0.8). It uses the shared tmpD scratch.
        tmpD[0] = -dir[0];
        tmpD[1] = -dir[1];
        tmpD[2] = -dir[2];
        int dot = (((normal[0] ^ tmpD[0]) & 0x8000000) != 0
                ? -(int) ((long) (-normal[0]) * tmpD[0] >> 16) : (int) ((long) normal[0] * tmpD[0] >> 16))
                + (((normal[1] ^ tmpD[1]) & 0x8000000) != 0
                ? -(int) ((long) (-normal[1]) * tmpD[1] >> 16) : (int) ((long) normal[1] * tmpD[1] >> 16))
                + (((normal[2] ^ tmpD[2]) & 0x8000000) != 0
                ? -(int) ((long) (-normal[2]) * tmpD[2] >> 16) : (int) ((long) normal[2] * tmpD[2] >> 16));
        int scale = ((dot ^ 0x20000) & 0x8000000) != 0 ? -(int) (-dot * 131072L >> 16) : (int) (dot * 131072L >> 16);
        out[0] = ((normal[0] ^ scale) & 0x8000000) != 0 ? -(int) ((long) (-normal[0]) * scale >> 16) : (int) ((long) normal[0] * scale >> 16);
        out[1] = ((normal[1] ^ scale) & 0x8000000) != 0 ? -(int) ((long) (-normal[1]) * scale >> 16) : (int) ((long) normal[1] * scale >> 16);
        out[2] = ((normal[2] ^ scale) & 0x8000000) != 0 ? -(int) ((long) (-normal[2]) * scale >> 16) : (int) ((long) normal[2] * scale >> 16);
        out[0] += dir[0];
        out[1] += dir[1];
        out[2] += dir[2];
    }

    /**
     * Handles a bounce on the surface or floor: applies bounce damping and spin to the velocity
     * and halves the spins. On the first bounce after a hit it predicts where the receiver meets
     * the ball. It then counts the bounce and snaps the ball to the computed contact point.
     */
    private void advanceBall() {
        this.applySpinToVector(this.ballVel);
        this.spinVel[0] = this.spinVel[0] / 2;
        this.spinVel[1] = this.spinVel[1] / 2;
        if (this.phase == 0) {
            MatchScreen.clearTimers();
            this.anchorPos[0] = this.hitPoint[0];
            this.anchorPos[1] = this.hitPoint[1];
            // Prediction looks 0.25 s past the bounce, shortened when the ball would pass
            // sideLimit in depth: anchor y 10 and vy 60 would reach 25, so time becomes (20.55 -
            // 10) / 60 ≈ 0.176 s.
            int clampedDist = 16384;
            this.predictedPos[1] = this.anchorPos[1] + (((this.ballVel[1] ^ 0x4000) & 0x8000000) != 0
                    ? -(int) ((long) (-this.ballVel[1]) << 14 >> 16) : (int) ((long) this.ballVel[1] << 14 >> 16));
            if ((this.predictedPos[1] < 0 ? -this.predictedPos[1] : this.predictedPos[1]) > sideLimit) {
                int delta = sideLimit - (this.anchorPos[1] < 0 ? -this.anchorPos[1] : this.anchorPos[1]);
                clampedDist = (int) (((long) delta << 16) / (this.ballVel[1] < 0 ? -this.ballVel[1] : this.ballVel[1]));
            }

            int drag = this.computeSpinDrag();
            int force = this.spinVel[0];
            int ff = ((force ^ spinForce) & 0x8000000) != 0
                    ? -(int) ((long) (-force) * spinForce >> 16) : (int) ((long) force * spinForce >> 16);
            int halfDist = (int) ((long) clampedDist * clampedDist >> 16) / 2;
            // Full flight over that time: velocity times t plus half the sideways spin force times
            // t², and for z the spin-adjusted gravity times t²/2.
            this.predictedPos[0] = this.anchorPos[0] + (((this.ballVel[0] ^ clampedDist) & 0x8000000) != 0
                    ? -(int) ((long) (-this.ballVel[0]) * clampedDist >> 16) : (int) ((long) this.ballVel[0] * clampedDist >> 16))
                    + (((ff ^ halfDist) & 0x8000000) != 0 ? -(int) ((long) (-ff) * halfDist >> 16) : (int) ((long) ff * halfDist >> 16));
            this.predictedPos[1] = this.anchorPos[1] + (((this.ballVel[1] ^ clampedDist) & 0x8000000) != 0
                    ? -(int) ((long) (-this.ballVel[1]) * clampedDist >> 16) : (int) ((long) this.ballVel[1] * clampedDist >> 16));
            this.predictedPos[2] = this.anchorPos[2] + (((this.ballVel[2] ^ clampedDist) & 0x8000000) != 0
                    ? -(int) ((long) (-this.ballVel[2]) * clampedDist >> 16) : (int) ((long) this.ballVel[2] * clampedDist >> 16))
                    + (((gravity + drag ^ halfDist) & 0x8000000) != 0
                    ? -(int) ((long) (-(gravity + drag)) * halfDist >> 16) : (int) ((long) (gravity + drag) * halfDist >> 16));
        }

        ++this.phase;
        this.ballPos[0] = this.hitPoint[0];
        this.ballPos[1] = this.hitPoint[1];
        this.ballPos[2] = this.hitPoint[2];
    }

    /**
     * Turns vel into its post-bounce value: vertical speed made upward and scaled by damping,
     * horizontal speeds scaled by friction. Sideways spin then adds to vx, and top spin speeds vy
     * toward the side in currentSide, back spin slows it.
     */
    private void applySpinToVector(int[] vel) {
        vel[2] = vel[2] < 0 ? -vel[2] : vel[2];
        int fVal = vel[2];
        fVal = ((fVal ^ damping) & 0x8000000) != 0 ? -(int) ((long) (-fVal) * damping >> 16) : (int) ((long) fVal * damping >> 16);
        vel[2] = fVal;
        fVal = vel[0];
        fVal = ((fVal ^ friction) & 0x8000000) != 0 ? -(int) ((long) (-fVal) * friction >> 16) : (int) ((long) fVal * friction >> 16);
        vel[0] = fVal;
        fVal = vel[1];
        fVal = ((fVal ^ friction) & 0x8000000) != 0 ? -(int) ((long) (-fVal) * friction >> 16) : (int) ((long) fVal * friction >> 16);
        vel[1] = fVal;
        int product = this.spinVel[0];
        fVal = lateralScale;
        fVal = ((product ^ fVal) & 0x8000000) != 0 ? -(int) ((long) (-product) * fVal >> 16) : (int) ((long) product * fVal >> 16);
        vel[0] += fVal;
        if (this.currentSide == 0) {
            product = this.spinVel[1];
            fVal = spinScale;
            fVal = ((product ^ fVal) & 0x8000000) != 0 ? -(int) ((long) (-product) * fVal >> 16) : (int) ((long) product * fVal >> 16);
            vel[1] -= fVal;
        } else {
            product = this.spinVel[1];
            fVal = spinScale;
            fVal = ((product ^ fVal) & 0x8000000) != 0 ? -(int) ((long) (-product) * fVal >> 16) : (int) ((long) product * fVal >> 16);
            vel[1] += fVal;
        }

    }

    /**
     * Moves back along the current velocity in a straight line to where the ball had y equal to
     * the given plane; vy must not be zero. Gravity is ignored over that short step, and the
     * height is mirrored to stay non-negative.
     */
    private void projectAtY(int[] out, int y) {
        out[0] = this.ballPos[0];
        out[1] = y;
        out[2] = this.ballPos[2];
        int delta = this.ballPos[1] - y;
        int time = (int) (((long) delta << 16) / (long) this.ballVel[1]);
        int timeScaledHorizontal;
        if (((this.ballVel[0] ^ time) & 0x8000000) != 0) {
            timeScaledHorizontal = -(int) ((long) (-this.ballVel[0]) * time >> 16);
        } else {
            timeScaledHorizontal = (int) ((long) this.ballVel[0] * time >> 16);
        }

        out[0] -= timeScaledHorizontal;
        int timeScaledVertical;
        if (((this.ballVel[2] ^ time) & 0x8000000) != 0) {
            timeScaledVertical = -(int) ((long) (-this.ballVel[2]) * time >> 16);
        } else {
            timeScaledVertical = (int) ((long) this.ballVel[2] * time >> 16);
        }

        out[2] -= timeScaledVertical;
        out[2] = out[2] < 0 ? -out[2] : out[2];
    }

    /**
     * Same as projectAtY but back to the given height; vz must not be zero.
     */
    private void projectAtZ(int[] out, int z) {
        out[0] = this.ballPos[0];
        out[1] = this.ballPos[1];
        out[2] = z;
        int delta = this.ballPos[2] - z;
        int time = (int) (((long) delta << 16) / (long) this.ballVel[2]);
        int timeScaledHorizontal;
        if (((this.ballVel[0] ^ time) & 0x8000000) != 0) {
            timeScaledHorizontal = -(int) ((long) (-this.ballVel[0]) * time >> 16);
        } else {
            timeScaledHorizontal = (int) ((long) this.ballVel[0] * time >> 16);
        }

        out[0] -= timeScaledHorizontal;
        int timeScaledVertical;
        if (((this.ballVel[1] ^ time) & 0x8000000) != 0) {
            timeScaledVertical = -(int) ((long) (-this.ballVel[1]) * time >> 16);
        } else {
            timeScaledVertical = (int) ((long) this.ballVel[1] * time >> 16);
        }

        out[1] -= timeScaledVertical;
    }

    /**
     * Arms every previous-step test and snapshots the ball's depth and height. The current-step
     * tests are recomputed on the next substep, so no crossing fires from stale values.
     */
    private void resetHitFlags() {
        this.canHitSecondary = true;
        this.ballApproaching = false;
        this.checkBatHit = true;
        this.ballMovingToward = false;
        this.inPlay = true;
        this.belowNet = false;
        this.canBounce = true;
        this.ballBehind = false;
        this.netTouched = false;
        this.prevY = this.ballPos[1];
        this.prevZ = this.ballPos[2];
    }

    /**
     * Clears the 16 bit of GameCore.keyState and restarts elapsedTime on every change. State 1
     * readies a serve and changes server when needsReset is set; state 2 clears the replay. State
     * 4 scores the point and chooses the messages. MatchScreen.onStateChanged runs last, so it
     * sees the final scores and flags.
     */
    public final void setState(int state) {
        GameCore.keyState &= -17;
        this.gameState = state;
        this.elapsedTime = 0;
        switch (this.gameState) {
            case 0:
                requestReset();
                break;
            case 1:
                this.prepareServe();
                usedSpecial[0] = false;
                usedSpecial[1] = false;
                recentCount = 0;
                targetPos[0] = 0;
                targetPos[1] = -halfTrackLength;
                targetPos[2] = ballLimitZ;
                aiCurving = false;
                if (this.needsReset) {
                    this.servingSide = 1 - this.servingSide;
                    this.rallyCount = 0;
                    this.needsReset = false;
                }

                requestReset();
                break;
            case 2:
                this.frameAccumulator = 0;
                this.historyIndex = 0;
                this.historyCount = 0;
                break;
            case 3:
                resetPendingStatic = false;
                break;
            case 4:
                // Reason 1 awards nothing; the point is replayed without counting toward the serve
                // change.
                if (this.pointReason != 1) {
                    ++this.scores[this.pointWinner];
                }

                MatchScreen.saveState();
                String pointMsg = null;
                String gameMsg = null;
                switch (this.pointReason) {
                    case 1:
                        pointMsg = "" + Strings.get(169) + "";
                        break;
                    case 2:
                        pointMsg = "" + Strings.get(170) + "";
                        break;
                    case 3:
                        pointMsg = "" + Strings.get(171) + "";
                        break;
                    case 4:
                        if (this.pointWinner == 1) {
                            pointMsg = "" + Strings.get(172) + "";
                        } else {
                            pointMsg = "" + Strings.get(173) + "";
                        }
                        break;
                    case 5:
                        pointMsg = "" + Strings.get(174) + "";
                        break;
                    default:
                        pointMsg = "ERROR";
                }

                // Below 10-10 a second message is chosen by score, and the checks for 10 run after
                // those for 11, so 10 overrides: 11-5 and 10-5 give different messages. From 10-10
                // the choice depends on the lead: a lead of 1 gives one message, 2 or more
                // another, and a tie none.
                if (this.scores[0] < 10 || this.scores[1] < 10) {
                    if (this.scores[0] == 11) {
                        gameMsg = "" + Strings.get(176) + "";
                    }

                    if (this.scores[1] == 11) {
                        gameMsg = "" + Strings.get(176) + "";
                    }

                    if (this.scores[0] == 10) {
                        gameMsg = "" + Strings.get(177) + "";
                    }

                    if (this.scores[1] == 10) {
                        gameMsg = "" + Strings.get(177) + "";
                    }
                } else {
                    int diff = this.scores[0] - this.scores[1];
                    int absDiff = diff < 0 ? -diff : diff;
                    if (absDiff == 1) {
                        gameMsg = "" + Strings.get(175) + "";
                    }

                    if (diff >= 2) {
                        gameMsg = "" + Strings.get(176) + "";
                    }

                    if (diff <= -2) {
                        gameMsg = "" + Strings.get(176) + "";
                    }
                }

                if (MatchScreen.forceWin || MatchScreen.unlockAll) {
                    gameMsg = "FORCED WIN " + gameMsg;
                }

                MatchScreen.showMessage(pointMsg, gameMsg);
                if (this.pointReason != 1) {
                    ++this.rallyCount;
                    // The serve changes after two points, or after every point once both scores
                    // reach 10; the change itself happens on the next setState(1).
                    if (this.rallyCount >= 2 || this.scores[0] >= 10 && this.scores[1] >= 10) {
                        this.needsReset = true;
                    }
                }

                // The match ends at more than 10 points with a lead of at least 2: 11-9 and 12-10
                // win, 11-10 does not.
                if (this.scores[this.pointWinner] > this.scores[1 - this.pointWinner] + 1 && this.scores[this.pointWinner] > 10) {
                    this.matchWinner = this.pointWinner;
                    MatchScreen.addRoundPoint();
                }

                // -1 stops awardPoint from recording anything more until setupServe sets it back
                // to 0.
                this.pointReason = -1;
                resetPendingStatic = false;
                break;
            default:
                break;
        }

        MatchScreen.onStateChanged(state);
    }

    /**
     * Called once per frame. In state 1 the ball follows the server. In state 2 it runs up to two
     * fixed substeps, then ends the point if the ball has bounced too often or flown far off. Each
     * substep moves the players, integrates spin force and gravity, refreshes the predictions,
     * records replay frames, and tests crossings of surface, floor, net line and bat in that
     * order.
     */
    public final void updatePhysics() {
        int timeDelta = Application.timeStep;
        this.elapsedTime += timeDelta;
        if (this.gameState == 1) {
            this.ballPos[0] = this.playerPositions[this.servingSide][0];
            this.ballPos[1] = this.playerPositions[this.servingSide][1];
            this.ballPos[2] = this.playerPositions[this.servingSide][2];
        }

        this.updateBatPositions();
        if (this.gameState == 2) {
            // leftSide follows whether side 0 is the side to hit.
            boolean sideActive = this.currentSide == 0 || this.gameState == 1 && this.servingSide == 0;
            if (leftSide != sideActive) {
                leftSide = sideActive;
            }

            frameTimer -= timeDelta;
            int maxSteps = 3;

            // Fixed steps of 2048 (1/32 s), at most two per frame
            while (frameTimer < 0 && --maxSteps > 0) {
                // When continuing, both sides are driven as computer players; otherwise side 0
                // takes the human controls.
                if (!GameMenuScreen.continuing) {
                    System.out.println("GameLogic :: doPlayerControls");
                    GameApp.mainScene.updateHuman(2048);
                    GameApp.mainScene.updateComputer(2048, 1);
                } else {
                    GameApp.mainScene.updateComputer(2048, 0);
                    GameApp.mainScene.updateComputer(2048, 1);
                }

                // Velocity is updated before position, so each position step uses the new
                // velocity.
                int lateralForce = ((this.spinVel[0] ^ spinForce) & 0x8000000) != 0
                        ? -(int) ((long) (-this.spinVel[0]) * spinForce >> 16) : (int) ((long) this.spinVel[0] * spinForce >> 16);
                this.ballVel[0] += ((0x800 ^ lateralForce) & 0x8000000) != 0
                        ? -(int) (-2048L * lateralForce >> 16) : (int) (2048L * lateralForce >> 16);
                int spinDrag = this.computeSpinDrag();
                this.ballVel[2] += ((0x800 ^ gravity + spinDrag) & 0x8000000) != 0
                        ? -(int) (-2048L * (gravity + spinDrag) >> 16) : (int) (2048L * (gravity + spinDrag) >> 16);
                this.ballPos[0] += ((this.ballVel[0] ^ 0x800) & 0x8000000) != 0
                        ? -(int) ((long) (-this.ballVel[0]) << 11 >> 16) : (int) ((long) this.ballVel[0] << 11 >> 16);
                this.ballPos[1] += ((this.ballVel[1] ^ 0x800) & 0x8000000) != 0
                        ? -(int) ((long) (-this.ballVel[1]) << 11 >> 16) : (int) ((long) this.ballVel[1] << 11 >> 16);
                this.ballPos[2] += ((this.ballVel[2] ^ 0x800) & 0x8000000) != 0
                        ? -(int) ((long) (-this.ballVel[2]) << 11 >> 16) : (int) ((long) this.ballVel[2] << 11 >> 16);
                // Before a rally hit, the prediction is where the ball crosses the hitter's plane
                // in a straight line, at resting height. The ±16 raw guard keeps the division away
                // from a zero vy.
                if (this.phase < 0 && (this.ballVel[1] <= -16 || this.ballVel[1] >= 16)) {
                    // Where the ball crosses the hitter's plane
                    int time = (int) (((long) (this.playerPositions[this.currentSide][1] - this.ballPos[1]) << 16) / this.ballVel[1]);
                    this.predictedPos[0] = this.ballPos[0] + (((this.ballVel[0] ^ time) & 0x8000000) != 0
                            ? -(int) ((long) (-this.ballVel[0]) * time >> 16) : (int) ((long) this.ballVel[0] * time >> 16));
                    this.predictedPos[1] = this.ballPos[1] + (((this.ballVel[1] ^ time) & 0x8000000) != 0
                            ? -(int) ((long) (-this.ballVel[1]) * time >> 16) : (int) ((long) this.ballVel[1] * time >> 16));
                    this.predictedPos[2] = this.ballPos[2] + (((this.ballVel[2] ^ time) & 0x8000000) != 0
                            ? -(int) ((long) (-this.ballVel[2]) * time >> 16) : (int) ((long) this.ballVel[2] * time >> 16));
                    this.predictedPos[2] = ballLimitZ;
                } else if (this.phase == 0) {
                    // Where the ball lands on the table, then where it goes after the bounce
                    int hitDist = this.ballPos[2] - ballRadius;
                    int gravityWithSpin = gravity + spinDrag;
                    int rawVel = this.ballVel[2];
                    int squaredRawVel = (int) ((long) rawVel * rawVel >> 16);
                    int termProduct = ((gravityWithSpin ^ hitDist) & 0x8000000) != 0
                            ? -(int) ((long) (-gravityWithSpin) * hitDist >> 16) : (int) ((long) gravityWithSpin * hitDist >> 16);
                    // Root of z0 + v t + ½ g t² = ballRadius: t = (-v - sqrt(v² - 2 g h)) / g with
                    // h = z0 - ballRadius. With g negative this root is the later, downward
                    // crossing.
                    int timeToTable = (int) (((long) (-rawVel - FixedMath.sqrt(squaredRawVel - 2 * termProduct)) << 16) / gravityWithSpin);
                    this.anchorPos[0] = this.ballPos[0] + (((this.ballVel[0] ^ timeToTable) & 0x8000000) != 0
                            ? -(int) ((long) (-this.ballVel[0]) * timeToTable >> 16) : (int) ((long) this.ballVel[0] * timeToTable >> 16));
                    this.anchorPos[1] = this.ballPos[1] + (((this.ballVel[1] ^ timeToTable) & 0x8000000) != 0
                            ? -(int) ((long) (-this.ballVel[1]) * timeToTable >> 16) : (int) ((long) this.ballVel[1] * timeToTable >> 16));
                    this.anchorPos[2] = this.ballPos[2] + (((this.ballVel[2] ^ timeToTable) & 0x8000000) != 0
                            ? -(int) ((long) (-this.ballVel[2]) * timeToTable >> 16) : (int) ((long) this.ballVel[2] * timeToTable >> 16));
                    this.anchorPos[2] = ballRadius;
                    // A landing on the table is followed through the bounce for 0.25 s, or less at
                    // sideLimit. The bounce vertical speed is the landing speed after damping,
                    // made upward.
                    if ((this.anchorPos[0] < 0 ? -this.anchorPos[0] : this.anchorPos[0]) <= halfBaseUnit
                            && (this.anchorPos[1] < 0 ? -this.anchorPos[1] : this.anchorPos[1]) <= halfTrackLength) {
                        int boundaryProjection = 16384;
                        tmpC[0] = this.ballVel[0];
                        tmpC[1] = this.ballVel[1];
                        tmpC[2] = this.ballVel[2];
                        this.applySpinToVector(tmpC);
                        this.predictedPos[0] = this.anchorPos[0] + (((tmpC[0] ^ 0x4000) & 0x8000000) != 0
                                ? -(int) ((long) (-tmpC[0]) << 14 >> 16) : (int) ((long) tmpC[0] << 14 >> 16));
                        this.predictedPos[1] = this.anchorPos[1] + (((tmpC[1] ^ 0x4000) & 0x8000000) != 0
                                ? -(int) ((long) (-tmpC[1]) << 14 >> 16) : (int) ((long) tmpC[1] << 14 >> 16));
                        this.predictedPos[2] = this.anchorPos[2] + (((tmpC[2] ^ 0x4000) & 0x8000000) != 0
                                ? -(int) ((long) (-tmpC[2]) << 14 >> 16) : (int) ((long) tmpC[2] << 14 >> 16));
                        if ((this.predictedPos[1] < 0 ? -this.predictedPos[1] : this.predictedPos[1]) > sideLimit) {
                            boundaryProjection = (int) (((long) (sideLimit - (this.anchorPos[1] < 0 ? -this.anchorPos[1] : this.anchorPos[1])) << 16)
                                    / (tmpC[1] < 0 ? -tmpC[1] : tmpC[1]));
                            this.predictedPos[0] = this.anchorPos[0] + (((tmpC[0] ^ boundaryProjection) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpC[0]) * boundaryProjection >> 16) : (int) ((long) tmpC[0] * boundaryProjection >> 16));
                            this.predictedPos[1] = this.anchorPos[1] + (((tmpC[1] ^ boundaryProjection) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpC[1]) * boundaryProjection >> 16) : (int) ((long) tmpC[1] * boundaryProjection >> 16));
                            this.predictedPos[2] = this.anchorPos[2] + (((tmpC[2] ^ boundaryProjection) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpC[2]) * boundaryProjection >> 16) : (int) ((long) tmpC[2] * boundaryProjection >> 16));
                        }

                        int hitVelZ = this.ballVel[2] + (((gravityWithSpin ^ timeToTable) & 0x8000000) != 0
                                ? -(int) ((long) (-gravityWithSpin) * timeToTable >> 16) : (int) ((long) gravityWithSpin * timeToTable >> 16));
                        int dampedVelZ = ((hitVelZ ^ damping) & 0x8000000) != 0
                                ? -(int) ((long) (-hitVelZ) * damping >> 16) : (int) ((long) hitVelZ * damping >> 16);
                        int bounceVelZ = dampedVelZ < 0 ? -dampedVelZ : dampedVelZ;
                        int halfTimeSquared = (int) ((long) boundaryProjection * boundaryProjection >> 16) / 2;
                        this.predictedPos[2] = this.anchorPos[2] + (((bounceVelZ ^ boundaryProjection) & 0x8000000) != 0
                                ? -(int) ((long) (-bounceVelZ) * boundaryProjection >> 16) : (int) ((long) bounceVelZ * boundaryProjection >> 16))
                                + (((gravityWithSpin ^ halfTimeSquared) & 0x8000000) != 0
                                ? -(int) ((long) (-gravityWithSpin) * halfTimeSquared >> 16) : (int) ((long) gravityWithSpin * halfTimeSquared >> 16));
                    } else {
                        // A landing off the table: predicts where the ball passes the end line,
                        // plus 0.125 s.
                        int boundaryBuffer = (int) (((long) (halfTrackLength - (this.ballPos[1] < 0 ? -this.ballPos[1] : this.ballPos[1])) << 16)
                                / (this.ballVel[1] < 0 ? -this.ballVel[1] : this.ballVel[1])) + 8192;
                        this.predictedPos[0] = this.ballPos[0] + (((this.ballVel[0] ^ boundaryBuffer) & 0x8000000) != 0
                                ? -(int) ((long) (-this.ballVel[0]) * boundaryBuffer >> 16) : (int) ((long) this.ballVel[0] * boundaryBuffer >> 16));
                        this.predictedPos[1] = this.ballPos[1] + (((this.ballVel[1] ^ boundaryBuffer) & 0x8000000) != 0
                                ? -(int) ((long) (-this.ballVel[1]) * boundaryBuffer >> 16) : (int) ((long) this.ballVel[1] * boundaryBuffer >> 16));
                        this.predictedPos[2] = this.ballPos[2] + (((this.ballVel[2] ^ boundaryBuffer) & 0x8000000) != 0
                                ? -(int) ((long) (-this.ballVel[2]) * boundaryBuffer >> 16) : (int) ((long) this.ballVel[2] * boundaryBuffer >> 16));
                    }
                }

                this.frameAccumulator += 2048;
                // Strictly greater than 4096, so the first frame is recorded on the third substep
                // and then every second substep.
                if (this.frameAccumulator > 4096) {
                    this.frameAccumulator -= 4096;
                    if (this.phase < 3) {
                        this.ballHistory[this.historyIndex][0] = this.ballPos[0];
                        this.ballHistory[this.historyIndex][1] = this.ballPos[1];
                        this.ballHistory[this.historyIndex][2] = this.ballPos[2];
                        if (MatchScreen.smashVisible && MatchScreen.ballHit) {
                            this.historyFlags[this.historyIndex] = 1;
                        } else if (MatchScreen.ballHit) {
                            this.historyFlags[this.historyIndex] = 2;
                        } else {
                            this.historyFlags[this.historyIndex] = 0;
                        }

                        this.playerHistoryA[this.historyIndex][0] = this.playerPositions[0][0];
                        this.playerHistoryA[this.historyIndex][1] = this.playerPositions[0][1];
                        this.playerHistoryA[this.historyIndex][2] = this.playerPositions[0][2];
                        this.playerHistoryB[this.historyIndex][0] = this.playerPositions[1][0];
                        this.playerHistoryB[this.historyIndex][1] = this.playerPositions[1][1];
                        this.playerHistoryB[this.historyIndex][2] = this.playerPositions[1][2];
                        ++this.historyIndex;
                        // historyCount grows with the index until it reaches 128 and then stays
                        // there while the index wraps.
                        if (this.historyCount < 128) {
                            this.historyCount = this.historyIndex;
                        }

                        if (this.historyIndex >= 128) {
                            this.historyIndex = 0;
                        }
                    }
                }

                this.prevZ = this.ballPos[2];
                this.ballBehind = this.prevZ < 0;
                this.belowNet = this.prevZ < ballRadius;
                // Surface crossing: the ball was at or above the surface on the previous step and
                // is below it now.
                if (this.inPlay && this.belowNet) {
                    this.projectAtZ(this.hitPoint, ballRadius);
                    int[] hit = this.hitPoint;
                    boolean bounced;
                    edgeCheck:
                    {
                        // Ball clips a side edge of the table
                        if ((hit[0] < 0 ? -hit[0] : hit[0]) >= halfBaseUnit
                                && (hit[0] < 0 ? -hit[0] : hit[0]) < halfBaseUnit + edgeMargin
                                && (hit[1] < 0 ? -hit[1] : hit[1]) < halfTrackLength + edgeMargin) {
                            int edgeAngle = (int) (((long) ((hit[0] < 0 ? -hit[0] : hit[0]) - halfBaseUnit) << 16) / edgeMargin);
                            tmpE[0] = hit[0] < 0 ? -FixedMath.sin(edgeAngle << 6) : FixedMath.sin(edgeAngle << 6);
                            tmpE[1] = 0;
                            tmpE[2] = FixedMath.sin((edgeAngle << 6) + 4194304);
                            int speed = Bounds.normalize(tmpG, this.ballVel);
                            int dot = (((tmpE[0] ^ tmpG[0]) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpE[0]) * tmpG[0] >> 16) : (int) ((long) tmpE[0] * tmpG[0] >> 16))
                                    + (((tmpE[1] ^ tmpG[1]) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpE[1]) * tmpG[1] >> 16) : (int) ((long) tmpE[1] * tmpG[1] >> 16))
                                    + (((tmpE[2] ^ tmpG[2]) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpE[2]) * tmpG[2] >> 16) : (int) ((long) tmpE[2] * tmpG[2] >> 16));
                            if (dot < 0) {
                                reflectVelocity(tmpF, tmpE, tmpG);
                                this.ballVel[0] = ((tmpF[0] ^ speed) & 0x8000000) != 0
                                        ? -(int) ((long) (-tmpF[0]) * speed >> 16) : (int) ((long) tmpF[0] * speed >> 16);
                                this.ballVel[1] = ((tmpF[1] ^ speed) & 0x8000000) != 0
                                        ? -(int) ((long) (-tmpF[1]) * speed >> 16) : (int) ((long) tmpF[1] * speed >> 16);
                                this.ballVel[2] = ((tmpF[2] ^ speed) & 0x8000000) != 0
                                        ? -(int) ((long) (-tmpF[2]) * speed >> 16) : (int) ((long) tmpF[2] * speed >> 16);
                                bounced = true;
                                break edgeCheck;
                            }
                        }

                        // Ball clips an end edge of the table
                        if ((hit[1] < 0 ? -hit[1] : hit[1]) >= halfTrackLength
                                && (hit[1] < 0 ? -hit[1] : hit[1]) < halfTrackLength + edgeMargin
                                && (hit[0] < 0 ? -hit[0] : hit[0]) <= halfBaseUnit) {
                            int edgeAngle = (int) (((long) ((hit[1] < 0 ? -hit[1] : hit[1]) - halfTrackLength) << 16) / edgeMargin);
                            tmpE[0] = 0;
                            tmpE[1] = hit[1] < 0 ? -FixedMath.sin(edgeAngle << 6) : FixedMath.sin(edgeAngle << 6);
                            tmpE[2] = FixedMath.sin((edgeAngle << 6) + 4194304);
                            int speed = Bounds.normalize(tmpG, this.ballVel);
                            int dot = (((tmpE[0] ^ tmpG[0]) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpE[0]) * tmpG[0] >> 16) : (int) ((long) tmpE[0] * tmpG[0] >> 16))
                                    + (((tmpE[1] ^ tmpG[1]) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpE[1]) * tmpG[1] >> 16) : (int) ((long) tmpE[1] * tmpG[1] >> 16))
                                    + (((tmpE[2] ^ tmpG[2]) & 0x8000000) != 0
                                    ? -(int) ((long) (-tmpE[2]) * tmpG[2] >> 16) : (int) ((long) tmpE[2] * tmpG[2] >> 16));
                            if (dot < 0) {
                                reflectVelocity(tmpF, tmpE, tmpG);
                                this.ballVel[0] = ((tmpF[0] ^ speed) & 0x8000000) != 0
                                        ? -(int) ((long) (-tmpF[0]) * speed >> 16) : (int) ((long) tmpF[0] * speed >> 16);
                                this.ballVel[1] = ((tmpF[1] ^ speed) & 0x8000000) != 0
                                        ? -(int) ((long) (-tmpF[1]) * speed >> 16) : (int) ((long) tmpF[1] * speed >> 16);
                                this.ballVel[2] = ((tmpF[2] ^ speed) & 0x8000000) != 0
                                        ? -(int) ((long) (-tmpF[2]) * speed >> 16) : (int) ((long) tmpF[2] * speed >> 16);
                                bounced = true;
                                break edgeCheck;
                            }
                        }

                        // A clean landing strictly inside the table. A second bounce after a hit
                        // loses the point for the receiver, or for the hitter if the ball touched
                        // the net. A miss sends nothing to advanceBall and lets the ball fall on.
                        if ((hit[0] < 0 ? -hit[0] : hit[0]) < halfBaseUnit && (hit[1] < 0 ? -hit[1] : hit[1]) < halfTrackLength) {
                            if (this.phase == 1) {
                                if (this.netTouched) {
                                    this.awardPoint(2, 1 - this.currentSide);
                                } else {
                                    this.awardPoint(4, this.currentSide);
                                }
                            }

                            bounced = true;
                        } else {
                            bounced = false;
                        }
                    }

                    if (bounced) {
                        this.advanceBall();
                    }
                }

                // Floor crossing: a ball that never bounced on the table loses the point for its
                // hitter, and one that bounced once loses it for the receiver, as on the table.
                // The ball always bounces off the floor.
                if (this.canBounce && this.ballBehind) {
                    this.projectAtZ(this.hitPoint, 0);
                    if (this.phase <= 0) {
                        this.awardPoint(3, 1 - this.currentSide);
                    }

                    if (this.phase == 1) {
                        if (this.netTouched) {
                            this.awardPoint(2, 1 - this.currentSide);
                        } else {
                            this.awardPoint(4, this.currentSide);
                        }
                    }

                    this.advanceBall();
                }

                this.prevY = this.ballPos[1];
                // Current-step tests: the ball has reached the hitter's depth on the hitter's
                // half, and the ball is on the hitter's half; each pairs with a flag from the
                // previous step.
                int ballPosY = this.playerPositions[this.currentSide][1];
                this.ballMovingToward = (this.prevY < 0 ? -this.prevY : this.prevY) >= (ballPosY < 0 ? -ballPosY : ballPosY)
                        && (this.prevY > 0 ? 1 : this.prevY < 0 ? -1 : 0) == (ballPosY > 0 ? 1 : ballPosY < 0 ? -1 : 0);
                this.ballApproaching = this.currentSide == 0 && this.prevY < 0 || this.currentSide == 1 && this.prevY > 0;
                // The ball crossed y = 0 this step.
                if (this.canHitSecondary && this.ballApproaching) {
                    // Ball has crossed the net line
                    MatchScreen.applyPlayerSpin(this.currentSide);
                    this.projectAtY(this.tmpPos, 0);
                    // The crossing point lies in the net span and between edgeMargin below the
                    // surface and the net top.
                    if (this.tmpPos[2] < ballRadius + batHeightExtra && this.tmpPos[2] > ballRadius - edgeMargin
                            && (this.tmpPos[0] < 0 ? -this.tmpPos[0] : this.tmpPos[0]) < batHalfWidth) {
                        // Below the top band the ball is stopped by the net: it is placed at the
                        // net, sent back at half speed with no spin, and the hitter loses the
                        // point.
                        if (this.tmpPos[2] < ballRadius + batHeightExtra - edgeMargin) {
                            this.netTouched = true;
                            this.ballPos[0] = this.tmpPos[0];
                            this.ballPos[1] = this.tmpPos[1];
                            this.ballPos[2] = this.tmpPos[2];
                            this.ballVel[0] = this.ballVel[0] / 2;
                            this.ballVel[1] = -this.ballVel[1] / 2;
                            this.spinVel[0] = 0;
                            this.spinVel[1] = 0;
                            this.awardPoint(2, 1 - this.currentSide);
                        } else {
                            // In the top band the ball rolls over: it goes up at a third of its
                            // vertical speed with half its horizontal speed. On the serve this is
                            // reason 1, a replay.
                            if (this.hitsThisRally == 0) {
                                this.awardPoint(1, this.servingSide);
                            }

                            this.ballVel[2] = (this.ballVel[2] < 0 ? -this.ballVel[2] : this.ballVel[2]) / 3;
                            this.ballVel[0] = this.ballVel[0] / 2;
                            this.ballVel[1] = this.ballVel[1] / 2;
                            this.spinVel[1] = 0;
                        }
                    }
                }

                int[] bat = this.playerPositions[this.currentSide];
                batCheck:
                {
                    // The ball reached the hitter's depth this step. It hits when it passes within
                    // batHalfReach of the bat in x and z; on a serve the bat height stands in for
                    // the ball's, so only x decides.
                    if (this.checkBatHit && this.ballMovingToward) {
                        int batLeft = bat[0] - batHalfReach;
                        int batRight = bat[0] + batHalfReach;
                        this.projectAtY(this.batPos, bat[1]);
                        if (this.phase == -2) {
                            this.batPos[2] = bat[2];
                        }

                        if (this.batPos[0] > batLeft && this.batPos[0] < batRight
                                && (this.batPos[2] - bat[2] < 0 ? -(this.batPos[2] - bat[2]) : this.batPos[2] - bat[2]) < batHalfReach) {
                            // Side 0's aim offset is the distance from bat centre over batWidth,
                            // times -6.0: a ball 0.625 right of centre gives ratio 0.25 and offset
                            // -98304.
                            int deltaXFromCenter = this.batPos[0] - (batLeft + batRight) / 2;
                            int angleFromSweetSpot = (int) (((long) deltaXFromCenter << 16) / batWidth);
                            this.ballPos[0] = this.batPos[0];
                            this.ballPos[1] = this.batPos[1];
                            this.ballPos[2] = this.batPos[2];
                            this.hitBat(this.currentSide != 1 && !GameMenuScreen.continuing
                                    ? ((angleFromSweetSpot ^ 0xfffa0000) & 0x8000000) != 0
                                    ? -(int) (-angleFromSweetSpot * -393216L >> 16) : (int) (angleFromSweetSpot * -393216L >> 16)
                                    : 0);
                        } else if (this.pointReason != 0 && this.gameState == 2) {
                            this.setState(4);
                            break batCheck;
                        }
                    }

                    int depthFP = this.playerPositions[this.currentSide][1];
                    // Previous-step flags for the next substep: before the hitter's depth or on
                    // the other half; on the other half of the net; above the floor; above the
                    // surface.
                    this.checkBatHit = (this.prevY < 0 ? -this.prevY : this.prevY) < (depthFP < 0 ? -depthFP : depthFP)
                            || (this.prevY > 0 ? 1 : this.prevY < 0 ? -1 : 0) == -(depthFP > 0 ? 1 : depthFP < 0 ? -1 : 0);
                    this.canHitSecondary = this.currentSide == 0 && this.prevY > 0 || this.currentSide == 1 && this.prevY < 0;
                    this.canBounce = this.prevZ >= 0;
                    this.inPlay = this.prevZ >= ballRadius;
                    lastPos[0] = this.ballPos[0];
                    lastPos[1] = this.ballPos[1];
                    lastPos[2] = this.ballPos[2];
                }

                frameTimer += 2048;
            }

            // maxSteps reaches 0 only when the timer is still behind after two substeps; the
            // remaining debt is then dropped so a slow frame does not pile up steps.
            if (maxSteps == 0) {
                frameTimer = 0;
            }
        }

        // Ends the point once the ball has bounced more than three times, or is farther than twice
        // the table width in x or twice the track length in y.
        if (this.gameState == 2
                && (this.phase > 3 || (this.ballPos[0] < 0 ? -this.ballPos[0] : this.ballPos[0]) > baseUnit << 1
                || (this.ballPos[1] < 0 ? -this.ballPos[1] : this.ballPos[1]) > trackLength << 1)) {
            if (this.phase <= 0) {
                this.awardPoint(3, 1 - this.currentSide);
            } else {
                this.awardPoint(4, this.currentSide);
            }

            this.setState(4);
        }

    }

    /**
     * Turns a pending state request into the resetPendingStatic flag and clears the request.
     */
    private void requestReset() {
        if (pendingState != -1) {
            resetPendingStatic = true;
            pendingState = -1;
        }

    }

    public static boolean isSingleplayer() {
        return true;
    }

    /**
     * Reads column 3 of the side's difficulty row, less 5.
     */
    private static int getSkill(int side, int index) {
        return getSkillValue(difficultyLevels[side], 3);
    }

    /**
     * diff must be 0 to 14 and index 0 to 4; row 0 column 3 gives 30 - 5 = 25.
     */
    public static final int getSkillValue(int diff, int index) {
        return skillTable[diff][index] - 5;
    }

    /**
     * Turns a percentage into a 16.16 fraction, since 6553600 is 100.0: 25 becomes 16384, or 0.25.
     */
    private static int scaledSkill(int diff, int index, int side) {
        int factor = getSkillValue(diff, index) << 16;
        return (int) (((long) factor << 16) / 6553600L);
    }

    public static int[] getAiTable(int side) {
        return aiTables[side];
    }

    /**
     * Stores both levels before building the tables, so the tables match difficultyLevels.
     */
    public static void setDifficulty(int player, int opponent) {
        difficultyLevels[0] = player;
        difficultyLevels[1] = opponent;
        buildAiTable(0, player);
        buildAiTable(1, opponent);
    }

    /**
     * Clamps the skill fractions of columns 0, 1 and 2 into fixed ranges, for example column 2
     * into 0.5 to 1.0 and 1.5 to 2.0. A level with column 2 at 35 gives 0.35, stored as 0.5 and
     * 1.5.
     */
    private static void buildAiTable(int side, int diff) {
        int skill0 = scaledSkill(diff, 0, side);
        int skill2 = scaledSkill(diff, 2, side);
        int skill1 = scaledSkill(diff, 1, side);
        int[] table = aiTables[side];
        table[0] = FixedMath.clamp(skill0, 131072, 196608);
        table[1] = FixedMath.clamp(skill0, 1572864, 2097152);
        table[2] = FixedMath.clamp(skill2, 32768, 65536);
        table[3] = FixedMath.clamp(skill2, 98304, 131072);
        table[4] = FixedMath.clamp(skill1, 32768, 65536);
        table[5] = FixedMath.clamp(skill1, 196608, 262144);
    }

    /**
     * Movement delay of (1 - column 4 skill) times 1.0 for the hitter or 0.75 for the receiver,
     * halved in game mode 1. Skill 45 gives 0.55 and 0.4125; updatePredictions counts it down by
     * Application.timeStep.
     */
    private static int computeBlend(int side, boolean isPlayer) {
        int blendSkill = 65536 - scaledSkill(difficultyLevels[side], 4, side);
        int base = isPlayer ? 65536 : 49152;
        int blend;
        if (((blendSkill ^ base) & 0x8000000) != 0) {
            blend = -(int) ((long) (-blendSkill) * base >> 16);
        } else {
            blend = (int) ((long) blendSkill * base >> 16);
        }

        return (GameMenuScreen.gameMode == 1) ? blend / 2 : blend;
    }

    /**
     * Picks each side's movement target. A server waiting to serve keeps its own depth and height.
     * During the delay the side holds where it is. After it the hitter heads for the predicted
     * meeting point, or the middle of its end while the serve is unhit. An idle side 1 goes to
     * targetPos and an idle side 0 to the middle of its end.
     */
    public final void updatePredictions(int side) {
        if (this.servingSide == side && this.phase == -2) {
            predictedPositions[side][1] = this.playerPositions[side][1];
            predictedPositions[side][2] = this.playerPositions[side][2];
        } else if (this.moveTimer[side] > 0) {
            this.moveTimer[side] -= Application.timeStep;
            predictedPositions[side][0] = this.playerPositions[side][0];
            predictedPositions[side][1] = this.playerPositions[side][1];
            predictedPositions[side][2] = this.playerPositions[side][2];
        } else {
            this.moveTimer[side] = 0;
            if (this.currentSide == side) {
                if (this.phase == -2) {
                    predictedPositions[side][0] = 0;
                    predictedPositions[side][1] = side == 0 ? -halfTrackLength : halfTrackLength;
                    predictedPositions[side][2] = ballLimitZ;
                } else {
                    predictedPositions[side][0] = this.predictedPos[0];
                    predictedPositions[side][1] = this.predictedPos[1];
                    predictedPositions[side][2] = this.predictedPos[2];
                }
            } else if (side == 1) {
                predictedPositions[side][0] = targetPos[0];
                predictedPositions[side][1] = targetPos[1];
                predictedPositions[side][2] = targetPos[2];
            } else {
                predictedPositions[side][0] = 0;
                predictedPositions[side][1] = side == 0 ? -halfTrackLength : halfTrackLength;
                predictedPositions[side][2] = ballLimitZ;
            }

        }
    }

    /**
     * Chooses the computer's shot for side. Starting from the predicted contact point, it measures
     * the flight time and the angles to the two target corners, which it turns into threats. It
     * then draws a weighted random shot among those the skill and the position allow, and maps
     * that shot to aiMoveType and shotType.
     */
    public final void predictBallPath(int side) {
        predictedPositions[side][0] = this.predictedPos[0];
        predictedPositions[side][1] = this.predictedPos[1];
        predictedPositions[side][2] = this.predictedPos[2];
        int flightTime = (int) (((long) FixedMath.sqrt(
                (int) ((long) (predictedPositions[side][0] - this.ballPos[0]) * (predictedPositions[side][0] - this.ballPos[0]) >> 16)
                + (int) ((long) (predictedPositions[side][1] - this.ballPos[1]) * (predictedPositions[side][1] - this.ballPos[1]) >> 16)) << 16)
                / (this.ballVel[1] < 0 ? -this.ballVel[1] : this.ballVel[1]));
        int skill = getSkill(side, 3);
        int[] deltaRight = new int[2];
        deltaRight[0] = corners[side][0][0] - predictedPositions[side][0];
        deltaRight[1] = corners[side][0][1] - predictedPositions[side][1];
        int angleR = timeToReach(deltaRight);
        Bounds.length(deltaRight);
        int[] deltaLeft = new int[2];
        deltaLeft[0] = corners[side][1][0] - predictedPositions[side][0];
        deltaLeft[1] = corners[side][1][1] - predictedPositions[side][1];
        int angleL = timeToReach(deltaLeft);
        Bounds.length(deltaLeft);
        int other = 1 - side;
        int la = corners[side][1][0] - this.playerPositions[other][0] < 0
                ? -(corners[side][1][0] - this.playerPositions[other][0]) : corners[side][1][0] - this.playerPositions[other][0];
        int ra = corners[side][0][0] - this.playerPositions[other][0] < 0
                ? -(corners[side][0][0] - this.playerPositions[other][0]) : corners[side][0][0] - this.playerPositions[other][0];
        // Corner angles over 24.0, limited to 0 to 1.0; a corner is in danger when its value is
        // below 2.5 × flight time + 0.5.
        int ratio = (int) (((long) (angleL < 0 ? -angleL : angleL) << 16) / 1572864L);
        int leftThreat = ratio < 0 ? 0 : (ratio > 65536 ? 65536 : ratio);
        ratio = (int) (((long) (angleR < 0 ? -angleR : angleR) << 16) / 1572864L);
        int rightThreat = ratio < 0 ? 0 : (ratio > 65536 ? 65536 : ratio);
        int threshold = (int) (163840L * flightTime >> 16) + 32768;
        boolean danger1 = rightThreat < threshold;
        boolean danger2 = leftThreat < threshold;
        aiTarget = 0;
        // While shot 4 is running, the choice is kept and no new draw is made.
        if (shotChoice[side] != 4) {
            // Pick a shot at random among those the skill allows and the position suits
            int total = 0;
            for (int shot = 0; shot < 9; shot++) {
                // Every slot is zeroed first, so a shot that is not allowed this time keeps an
                // empty range and cannot be drawn.
                shotBounds[shot][0] = shotBounds[shot][1] = 0;
                if (skill >= shotWeights[shot]) {
                    int[] aiTable = aiTables[side];
                    int flight = (int) (((long) FixedMath.sqrt(
                            (int) ((long) (predictedPositions[side][0] - this.ballPos[0]) * (predictedPositions[side][0] - this.ballPos[0]) >> 16)
                            + (int) ((long) (predictedPositions[side][1] - this.ballPos[1]) * (predictedPositions[side][1] - this.ballPos[1]) >> 16)) << 16)
                            / (this.ballVel[1] < 0 ? -this.ballVel[1] : this.ballVel[1]));
                    int opponent = 1 - side;
                    int targetOffset = predictedPositions[side][0] - this.playerPositions[opponent][0] < 0
                            ? -(predictedPositions[side][0] - this.playerPositions[opponent][0])
                            : predictedPositions[side][0] - this.playerPositions[opponent][0];
                    int cornerLeftOffset = corners[side][1][0] - this.playerPositions[opponent][0] < 0
                            ? -(corners[side][1][0] - this.playerPositions[opponent][0])
                            : corners[side][1][0] - this.playerPositions[opponent][0];
                    int cornerRightOffset = corners[side][0][0] - this.playerPositions[opponent][0] < 0
                            ? -(corners[side][0][0] - this.playerPositions[opponent][0])
                            : corners[side][0][0] - this.playerPositions[opponent][0];
                    int reactionTime = (int) (4294967296L / aiTable[3]);
                    boolean available;
                    switch (shot) {
                        case 0:
                            // Shot 0 is allowed only when one corner is more than 5.0 farther in x
                            // from the opponent than the other; otherwise it falls through to
                            // default.
                            if (cornerRightOffset <= cornerLeftOffset + 327680 && cornerLeftOffset <= cornerRightOffset + 327680) {
                                available = false;
                                break;
                            }
                        default:
                            available = true;
                            break;
                        case 1:
                            available = reactionTime / 2 <= flight && targetOffset >= quarterBaseUnit;
                            break;
                        case 2:
                            available = opponent == 1
                                    ? (this.playerPositions[opponent][1] < 0 ? -this.playerPositions[opponent][1] : this.playerPositions[opponent][1]) >= sixthTrackLength + halfTrackLength
                                    : this.playerPositions[opponent][1] <= -(sixthTrackLength + halfTrackLength);
                            break;
                        case 3:
                            available = (this.paddleSpeed[opponent] < 0 ? -this.paddleSpeed[opponent] : this.paddleSpeed[opponent]) > 0;
                            break;
                        case 4:
                        case 5:
                        case 7:
                        case 8:
                            available = true;
                            break;
                        case 6:
                            available = reactionTime / 2 <= flight;
                            break;
                    }

                    if (available) {
                        shotBounds[shot][0] = total;
                        total += shotRanges[shot];
                        shotBounds[shot][1] = total;
                        shotIndex[shot] = shot;
                    }
                }
            }

            // Weighted draw: with shots 0, 1, 5, 6, 7 and 8 allowed, the slices are [0,70),
            // [70,120), [120,170), [170,190), [190,200) and [200,230), and a draw of 125 picks
            // shot 5.
            int random = randomInRange(0, total - 1);
            for (int posIdx = 0; posIdx < shotIndex.length; ++posIdx) {
                if (random >= shotBounds[posIdx][0] && random < shotBounds[posIdx][1]) {
                    shotChoice[side] = shotIndex[posIdx];
                    break;
                }
            }
        }

        int cornerAngle;
        // Cases that set nothing leave aiMoveType and aiStrength from the previous call.
        switch (shotChoice[side]) {
            case 0:
                if (ra > la + 327680) {
                    aiMoveType = 2;
                    aiStrength = 65536;
                    break;
                }
                if (la > ra + 327680) {
                    aiMoveType = 3;
                    aiStrength = 65536;
                }
                break;
            case 1:
            case 6:
                aiMoveType = 1;
                aiStrength = 65536;
                if (randomInRange(0, 100) < 50) {
                    aiTarget = leftThreat > rightThreat ? 3 : 2;
                } else if (randomInRange(0, 100) < 50) {
                    aiTarget = la > ra ? 3 : 2;
                }

                if (aiTarget != 0) {
                    cornerAngle = aiTarget == 2 ? angleR : angleL;
                    aiTarget = cornerAngle > 0 ? 2 : 3;
                }
                break;
            case 2:
            case 7:
                aiMoveType = 5;
                aiStrength = 65536;
                break;
            case 3: {
                boolean wrongDirLeft = other == 0 ? this.paddleSpeed[0] > 0 : this.paddleSpeed[1] < 0;
                boolean wrongDirRight = other == 0 ? this.paddleSpeed[0] < 0 : this.paddleSpeed[1] > 0;
                if (wrongDirLeft && danger2) {
                    aiMoveType = 3;
                    aiStrength = 65536;
                    break;
                }
                if (wrongDirRight && danger1) {
                    aiMoveType = 2;
                    aiStrength = 65536;
                }
                break;
            }
            case 4:
                // Shot 4 holds one random direction for 2 to 4 further calls, then plays the
                // opposite once and clears the choice so the next call draws again; usedSpecial is
                // cleared on each serve setup.
                if (usedSpecial[side]) {
                    if (specialTimer[side] <= 0) {
                        aiMoveType = specialShot[side] == 2 ? 3 : 2;
                        aiStrength = 65536;
                        shotChoice[side] = -1;
                        break;
                    }
                    aiMoveType = specialShot[side];
                    aiStrength = 65536;
                    --specialTimer[side];
                    break;
                }
                usedSpecial[side] = true;
                specialTimer[side] = randomInRange(2, 4);
                aiMoveType = randomInRange(0, 1) == 0 ? 2 : 3;
                specialShot[side] = aiMoveType;
                break;
            case 5:
                aiMoveType = randomInRange(0, 100) > 50 ? 3 : 2;
                break;
            case 8:
                aiMoveType = 4;
                aiStrength = 65536;
                break;
            default:
                break;
        }

        // For the two corner moves the final type follows the sign of the chosen corner's angle,
        // not the corner picked.
        if (aiMoveType == 2 || aiMoveType == 3) {
            cornerAngle = aiMoveType == 2 ? angleR : angleL;
            aiBias = 65536;
            aiMoveType = cornerAngle > 0 ? 2 : 3;
        }
        shotType = aiMoveType;
    }

    /**
     * Returns the asin of x over the vector's length from Bounds.length, that is the vector's
     * angle from the y axis; the length must not be zero.
     */
    private static int timeToReach(int[] v) {
        int dist = Bounds.length(v);
        int ratio = (int) (((long) v[0] << 16) / dist);
        int angle = FixedMath.asin(ratio);
        return angle;
    }

    /**
     * When continuing every side counts as human; otherwise only side 1.
     */
    public static boolean isHumanSide(int side) {
        return GameMenuScreen.continuing ? true : side == 1;
    }
}
