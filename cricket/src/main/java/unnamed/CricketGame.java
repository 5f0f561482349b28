package unnamed;

import com.dorbeno.j2me.*;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

/**
 * The unqualified state, stateTime and stateDuration fields used throughout come from ScaleRatio.
 * stateTime is set to zero only in setState and to 1.5 only in judgeShot, so each state measures
 * the time elapsed since it was entered.
 */
public final class CricketGame extends ScaleRatio {

    /**
     * Reseeds the shared static generator from the low 32 bits of the clock, so creating another
     * instance restarts the sequence seen by every caller of randomBetween.
     */
    public CricketGame() {
        random.seed(((int) System.currentTimeMillis()));
    }

    /**
     * Returns a value in x..y with both ends included. The mask clears the sign bit so the
     * remainder is never negative, and adding x shifts that remainder into range. For
     * randomBetween(-3, 3) the span is 7 and the results run -3..3. Callers must pass y >= x,
     * because a span of zero divides by zero.
     */
    public static final int randomBetween(int x, int y) {
        return (random.nextInt() & 0x7fffffff) % (y - x + 1) + x;
    }

    public static RandomGenerator random = new RandomGenerator();
    /**
     * Reference point of the contact plane. startLevel sets it to releasePoint; updateGameLogic
     * detects crossings of its y and builds the contact window from its x; findInterceptor
     * measures fielder directions from it.
     */
    public int[] ballPosition = new int[3];
    /**
     * Slides from batStartPoint toward batEndPoint in state 3, then drifts by pushVelocity in
     * states 5 and 6. isBallNearStumps measures the ball's distance from this point.
     */
    public int[] batPosition = new int[3];
    /**
     * Live ball position. stepBall integrates it from ballVelocity, and resetBallState returns it
     * to pitchOrigin.
     */
    public int[] ballPos = new int[3];
    public int[] ballVelocity = new int[3];
    /**
     * Set every frame of state 4 from batCameraAngle. On the first bounce it is scaled by
     * dropScale and added to the sideways speed.
     */
    public int yawAmount;
    /**
     * Ground landing point in x and y that launchDelivery predicts from the launch velocity and
     * the time to reach the ground.
     */
    public int[] predictedPosition = new int[2];
    /**
     * Velocity that updateState applies to batPosition in states 5 and 6, so the bat reaches
     * predictedPosition as the ball lands. It is zeroed when the landing is out of reach.
     */
    public int[] pushVelocity = new int[2];
    public int[] targetPosition = new int[3];
    public int[] shotPosition = new int[3];
    public int[] stumpPosition = new int[3];
    public int batMeter = 0, ballLift = 0, targetOffset = 0;
    /**
     * Contact counter. It is 0 before contact, a launch raises it to 1, each ground contact in
     * updateBallMovement adds one, and a caught result forces it to 6. Values above 5 let
     * updateState enter state 7, and at 6 or more recordTrail stops sampling.
     */
    public int phase = 0;
    /**
     * -999 means no steering. Otherwise it holds findInterceptor's 0 or plus/minus 1, which
     * launchDelivery turns into an angle offset and which also picks the smaller contact-angle
     * factor in updateGameLogic.
     */
    public int curveBias = -999;
    /**
     * batterScore and bowlerScore are set per ball in state 0 from matchState and controlMode.
     * wicketCount counts resolveShot(true) results. extraCount counts finished innings, and its
     * value 1 turns on the chase check in state 7.
     */
    public int batterScore = 0, bowlerScore = 0, ballsInOver = 0, wicketCount = 0, extraCount = 0;
    /**
     * Runs for each side, indexed by controlMode. State 7 adds to runTotals[controlMode], and
     * endOver copies it into Statistics.
     */
    public int[] runTotals = new int[2];
    /**
     * Incremented on every entry to state 0 and decremented again for a wide outside demo mode, so
     * wides do not use up the innings length.
     */
    public int ballsBowled = 0;
    public boolean isPlayerBatting = false, isPlayerBowling = false;
    public boolean hasSpinFlag = false;
    public int spinCount = 0;
    public boolean ballInFlight = false;
    public boolean ballHitFlag = false, slowBallFlag = false, missedFlag = false, edgeFlag = false;
    /**
     * shotState is the result read in state 7: -1 unset, 0 runs (shotCount plus bonusRuns), 1
     * HOWZAT!, 2 BOWLED OUT!, 3 NEAR MISS!, 4 WIDE BALL!. momentum and pressure are clamped to
     * 0..10, and reaching 10 turns on isBigHit or isWideMode for the next ball.
     */
    public int controlMode = 0, shotCount = 0, bonusRuns = 0, shotState = 0, momentum = 0, pressure = 0;
    public boolean boundaryFlag = false;
    public boolean isBigHit = false;
    public boolean isWideMode = false;
    public boolean isStraightBall = false;
    public boolean isAwaitingInput = false;
    public boolean isWicket = false, ballHitsBat = false, isOutFlag = false, isCaughtFlag = false;

    /**
     * 120 sampled ball positions filled by recordTrail. trailIndex stops at 119, so later samples
     * overwrite the last slot; lastTrail records the index reached at contact or at a dead ball.
     */
    public int[][] ballTrail = new int[120][3];
    public int trailIndex = 0, lastTrail = 0;
    /**
     * timer counts down by GameApp2.deltaTime while CricketGame2.inputLocked is set, and
     * updateState calls exitToMenu once it drops below zero. phaseTimer counts down the same way
     * after a caught result, holding the ball before state 7.
     */
    public int timer = 2000;
    public int phaseTimer = 0;
    /**
     * Normalised controls on the 0..65536 range, started at the midpoint 0.5 (32768).
     */
    public int wobble = 32768, trajectoryShift = 32768, aimAngle = 32768;
    public int batPower = 32768, batCameraAngle = 32768, batAngle = 32768;
    public int throwSpeed = 32768;
    public int batAngleY = 32768, batAngleX = 32768;
    public int fieldX = 32768, fieldY = 32768;


    /**
     * Innings length in balls, indexed by GameData.gameMode. State 7 ends the innings once
     * ballsBowled reaches the entry, and updateSwing scales the run rate by it.
     */
    public static final int[] oversPerDifficulty = {24, 24, 999, 3, 12, 999};
    public static final int pitchWidth = FixedPoint.stringToFP("3.152");
    public static final int[] stumpTarget = new int[]{0, FixedPoint.stringToFP("10.6"), 0};
    public static final int[] creasePoint = new int[]{0, FixedPoint.stringToFP("-4.95"), 0};
    /**
     * Start point of each delivery: creasePoint moved 0.5 to the left and raised to 1.5 (2 * 32768
     * + 32768 = 98304).
     */
    public static final int[] pitchOrigin = new int[]{(creasePoint[0] - 1 * 32768),
        creasePoint[1], creasePoint[2] + 2 * 32768 + 1 * 32768};
    public static final int[] releasePoint = {FixedPoint.stringToFP("0.35"), FixedPoint.stringToFP("10.1"), 0};
    /**
     * Bat path for state 3. Both ends sit 1.0 left of the crease at height -0.25 (-1 * 16384), and
     * the start lies 4.0 (8 * 32768) further down y, so the bat slides 4.0 along y.
     */
    public static final int[] batStartPoint = new int[]{(creasePoint[0] - 2 * 32768),
        (creasePoint[1] - 8 * 32768), -1 * 16384};
    public static final int[] batEndPoint = new int[]{(creasePoint[0] - 2 * 32768),
        creasePoint[1], -1 * 16384};
    private final static int crossScale = FixedPoint.stringToFP("5");
    /**
     * With the values above this is 10.1 - (-4.95) = 15.05, the y distance the delivery covers
     * from pitchOrigin to the release line.
     */
    public final static int pitchDepth = releasePoint[1] - pitchOrigin[1];
    public final static int creaseHalfWidth = FixedPoint.stringToFP("0.65");         //1.30 / 2
    public final static int sideRange = FixedPoint.stringToFP("0.5");
    public final static int edgeOffset = FixedPoint.stringToFP("0.15");            //0.30 / 2
    public final static int heightLimit = FixedPoint.stringToFP("1.25");            //2.50 / 2
    public final static int lowCatchHeight = FixedPoint.stringToFP("0.35");
    public final static int shortDistance = FixedPoint.stringToFP("0.7");
    public final static int fullDistance = FixedPoint.stringToFP("1.0");
    public static final int halfWidth = pitchWidth / 2;
    public static final int midDistance = FixedPoint.stringToFP("0.85");    //0.50 * 1.7
    public static final int threeQuarterWidth = pitchWidth * 3 / 4;
    /**
     * About 3.76. It caps the depth ratio for bowlType 0 in updateBatAngle.
     */
    public static final int quarterDepth = pitchDepth / 4;
    public static final int gravity = FixedPoint.stringToFP("-9.8");
    /**
     * Fractions of 65536 chosen by the clamped CricketGame2.level; 32768 keeps half, and index 3
     * keeps the least.
     */
    public static final int[] ballSpeeds = {30427, 37449, 32768, 21065, 37449};
    public static final int speedUnit = FixedPoint.stringToFP("0.05");              //0.15 / 3
    /**
     * Per-level bound of the random horizontal kick on each bounce. Level 1 allows plus or minus
     * 20 * 0.05 = 1.0 on each axis, and wide mode adds speedBonus (1.25) to the bound.
     */
    public static final int[] speedSteps = {1 * speedUnit, 20 * speedUnit, 8 * speedUnit, 12 * speedUnit, 4 * speedUnit};
    public static final int speedBonus = 25 * speedUnit;
    /**
     * nearMissDistance is the 4.0 radius around creasePoint inside which a landing counts as
     * catchable. minRunDistance and maxRunDistance split the distance from the contact point into
     * 0, 4 or 6 runs.
     */
    public static final int nearMissDistance = FixedPoint.stringToFP("4");
    public static final int minRunDistance = FixedPoint.stringToFP("20");
    public static final int maxRunDistance = FixedPoint.stringToFP("30");
    public static final int maxSpeedFactor = FixedPoint.stringToFP("0.85");
    private final static int driftScale = FixedPoint.stringToFP("0.375");
    private final static int wideSideLimit = FixedPoint.stringToFP("0.25");
    private final static int straightSideLimit = FixedPoint.stringToFP("0.35");
    private final static int combinedSideLimit = FixedPoint.stringToFP("0.15");
    /**
     * Off-bat speed is batSpeedMin plus the swing strength times (21.5 - 8), and the upward speed
     * is the strength times batSpeedLift. Strength 0.9 gives 8 + 12.15 = 20.15 along the ground
     * and 7.2 upward.
     */
    private static final int batSpeedMin = FixedPoint.stringToFP("8");
    private static final int batSpeedMax = FixedPoint.stringToFP("21.5");
    private static final int batSpeedLift = FixedPoint.stringToFP("8");
    /**
     * swingLimit splits batAngle into two sides for swing and bounce kicks. swingThreshold marks
     * the straight band around 0.5, and swingMargin, slightly wider, keeps placements on either
     * side clear of that band.
     */
    public static final int swingLimit = FixedPoint.stringToFP("0.5");
    public static final int swingThreshold = FixedPoint.stringToFP("0.05");           //0.10/2
    public static final int swingMargin = FixedPoint.stringToFP("0.051");
    public static final int spinLimit = FixedPoint.stringToFP("0.10");              //0.20/2
    /**
     * Delivery speeds used by planBallTrajectory before swingScale: 10 to 14 by aim, 18 for a
     * straight ball, 20 in wide mode.
     */
    private static final int batDistNear = FixedPoint.stringToFP("10");
    private static final int batDistMid = FixedPoint.stringToFP("14");
    private static final int batDistFar = FixedPoint.stringToFP("18");
    private static final int batDistCatch = FixedPoint.stringToFP("20");
    /**
     * Multiplier that turns the camera offset into yawAmount in state 4.
     */
    private static final int yawSmoothing = FixedPoint.stringToFP("6");            //12/2
    /**
     * Difficulty percentages by index as read here: 0 to 2 are ball-type weights, 4 is placement
     * accuracy and scale strength, 5 is catch chance, 6 is bowl speed, 7 is drift damping, and 8
     * is the interceptor chance.
     */
    public static int[] difficultyWeights = new int[]{80, 0, 20, 80, 80, 50, 90, 85};
    /**
     * Weights for the 3 x 3 field grid in updateFieldPositions. index % 3 is the column and index
     * / 3 is the row.
     */
    public static int[] fieldWeights = new int[]{0, 0, 0, 10, 0, 0, 50, 50, 0};
    /**
     * Static flags written by judgeShot. isPlayable reads shotResolved, and state 2 clears it for
     * the next ball.
     */
    public static boolean shotResolved = false;
    public static boolean shotMatched = true;
    public static final int batReachMax = FixedPoint.stringToFP("1.25");
    public static final int batReachMin = FixedPoint.stringToFP("0.20");
    /**
     * Per-ball scales that computeFieldPlacement rebuilds and state 0 resets to 1.0. swingScale
     * multiplies delivery speed, spinScale the sideways swing in stepBall, and dropScale the
     * first-bounce kick.
     */
    public static int swingScale = 65536;
    public static int spinScale = 65536;
    public static int dropScale = 65536;
    public static final int batFrontDistance = FixedPoint.stringToFP("0.25");
    public int[] fielderZone = new int[2];
    private static int highEdgeLimit = FixedPoint.sinLut(4521984);
    private static int lowEdgeLimit = FixedPoint.sinLut(4849664);
    private static int swingPivot = FixedPoint.stringToFP("0.2");
    /**
     * Unit vector (0, -1). Its dot product with a unit direction equals that direction's y
     * component negated.
     */
    private static int[] swingVector = new int[]{0, -65536};
    public int fielderIndex = -1;
    /**
     * Indexed by bowlType 0..2 in updateBatAngle. pitchFactors[2] also serves the low-power
     * override for bowlType 0.
     */
    private static final int[] pitchFactors = new int[]{FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("1.5")};
    private static final int[] yawFactors = new int[]{FixedPoint.stringToFP("1.5"), FixedPoint.stringToFP("1.4"), 0};
    private static final int driftLimit = FixedPoint.stringToFP("-0.05");
    private static final int edgeThreshold = FixedPoint.stringToFP("0.10");
    public static int driftSpeed = 0;
    /**
     * Drift boosts indexed by [GameData.cupIndex][ballsInOver]. updateSwing adds one when the
     * scaled run rate beats powerLevels[ballsInOver].
     */
    public static int[][] ballWeights = new int[][]{{FixedPoint.stringToFP("0.4"), FixedPoint.stringToFP("0.2"), FixedPoint.stringToFP("0.1")}, {FixedPoint.stringToFP("0.3"), FixedPoint.stringToFP("0.15"), FixedPoint.stringToFP("0.1")}, {FixedPoint.stringToFP("0.2"), FixedPoint.stringToFP("0.1"), FixedPoint.stringToFP("0.05")}};
    public static int[] powerLevels = new int[]{65536, FixedPoint.stringToFP("1.25"), FixedPoint.stringToFP("1.5")};
    private static int[] scratchVector = new int[2];
    /**
     * Demo mode indexes stateOrder and speedTable with ballsBowled - 1, so each holds one entry
     * for each of the three demo balls.
     */
    private static final int[] stateOrder = new int[]{0, 1, 2};
    private static final int[][] speedTable = new int[][]{{0xE000, 0xC000}, {0x4000, 0xC000}, {0x8000, 0xC000}};
    public int bowlType = 0;
    public boolean isHitPending = false;
    /**
     * Round fielders for level 0, one row each: centre x, centre y, radius and height.
     * bounceOffBat tests these rows, and buildCatchZone draws an eight-sided prism from the same
     * row.
     */
    private static int[][] pitchZones = {{FixedPoint.stringToFP("4.27"), FixedPoint.stringToFP("0"), FixedPoint.stringToFP("0.4"), FixedPoint.stringToFP("3.5")},
        {FixedPoint.stringToFP("-4.33"), FixedPoint.stringToFP("0"), FixedPoint.stringToFP("0.4"), FixedPoint.stringToFP("4.0")},
        {FixedPoint.stringToFP("-4.0"), FixedPoint.stringToFP("-7.3"), FixedPoint.stringToFP("1.6"), FixedPoint.stringToFP("1.0")},
        {FixedPoint.stringToFP("3.75"), FixedPoint.stringToFP("-6.8"), FixedPoint.stringToFP("1.6"), FixedPoint.stringToFP("1.0")},
        {FixedPoint.stringToFP("-1.4"), FixedPoint.stringToFP("-18.5"), FixedPoint.stringToFP("1.5"), FixedPoint.stringToFP("2.5")},
        {FixedPoint.stringToFP("2.4"), FixedPoint.stringToFP("-18.5"), FixedPoint.stringToFP("1.5"), FixedPoint.stringToFP("2.5")},
        {FixedPoint.stringToFP("-3.7"), FixedPoint.stringToFP("-13.5"), FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("5.0")},
        {FixedPoint.stringToFP("-7"), FixedPoint.stringToFP("-20.7"), FixedPoint.stringToFP("1.5"), FixedPoint.stringToFP("2.5")},
        {FixedPoint.stringToFP("-9.3"), FixedPoint.stringToFP("-18.5"), FixedPoint.stringToFP("1.5"), FixedPoint.stringToFP("2.5")}};
    /**
     * Level 1 side walls. The ball bounces back when x is below [0] or above [1], its height is
     * under [4], and its y lies outside the band from [3] up to [2].
     */
    private static int[] catchZone = {FixedPoint.stringToFP("-3.76"), FixedPoint.stringToFP("4.53"), FixedPoint.stringToFP("-5.9"), FixedPoint.stringToFP("-13.3"), FixedPoint.stringToFP("4.0")};
    /**
     * Rectangular fielders stored as x max, x min, y max, y min and height. checkEdgeCollision
     * tests them and buildSideZone draws them.
     */
    private static int[][] spinZones = {{FixedPoint.stringToFP("-1.94"), FixedPoint.stringToFP("-4.0"), FixedPoint.stringToFP("3.5"), FixedPoint.stringToFP("-1.5"), FixedPoint.stringToFP("1.4")},
        {FixedPoint.stringToFP("5.6"), FixedPoint.stringToFP("3.44"), FixedPoint.stringToFP("-21.4"), FixedPoint.stringToFP("-26"), FixedPoint.stringToFP("2.5")},
        {FixedPoint.stringToFP("-1.92"), FixedPoint.stringToFP("-4.04"), FixedPoint.stringToFP("-27"), FixedPoint.stringToFP("-32"), FixedPoint.stringToFP("2.5")},
        {FixedPoint.stringToFP("4.27"), FixedPoint.stringToFP("3.72"), FixedPoint.stringToFP("1.6"), FixedPoint.stringToFP("0.9"), FixedPoint.stringToFP("1.3")},
        {FixedPoint.stringToFP("6.25"), FixedPoint.stringToFP("3.961"), FixedPoint.stringToFP("0.164"), FixedPoint.stringToFP("-3.971"), FixedPoint.stringToFP("1.9")}};
    private static int[][] straightZones = {{FixedPoint.stringToFP("6.0"), FixedPoint.stringToFP("-12.1"), FixedPoint.stringToFP("2.4"), FixedPoint.stringToFP("3.0")},
        {FixedPoint.stringToFP("-5.7"), FixedPoint.stringToFP("-17.1"), FixedPoint.stringToFP("2.4"), FixedPoint.stringToFP("3.0")},
        {FixedPoint.stringToFP("-7.2"), FixedPoint.stringToFP("-7.6"), FixedPoint.stringToFP("2.43"), FixedPoint.stringToFP("3.0")},
        {FixedPoint.stringToFP("2.83"), FixedPoint.stringToFP("-21.935"), FixedPoint.stringToFP("1.8"), FixedPoint.stringToFP("1.3")}};
    /**
     * At level 3, a bounce stops the ball dead once x falls below this value.
     */
    private static int leftBoundary = FixedPoint.stringToFP("-5.0");
    private static int[][] leftZones = {{FixedPoint.stringToFP("-9.4"), FixedPoint.stringToFP("-11.7"), FixedPoint.stringToFP("-13.7"), FixedPoint.stringToFP("-25.6"), FixedPoint.stringToFP("2.5")},
        {FixedPoint.stringToFP("10.7"), FixedPoint.stringToFP("-3.76"), FixedPoint.stringToFP("-18.0"), FixedPoint.stringToFP("-19.0"), FixedPoint.stringToFP("0.4")}};
    /**
     * Levels 3 and 4 list boxes first and circles after, and fielder indices follow that order, so
     * circle i of rightZones is fielder leftZones.length + i.
     */
    private static int[][] rightZones = {{FixedPoint.stringToFP("4.37"), FixedPoint.stringToFP("-2.4"), FixedPoint.stringToFP("1.5"), FixedPoint.stringToFP("1.5")},
        {FixedPoint.stringToFP("5.0"), FixedPoint.stringToFP("-15"), FixedPoint.stringToFP("1.5"), FixedPoint.stringToFP("1.5")},
        {FixedPoint.stringToFP("-6.5"), FixedPoint.stringToFP("-19.4"), FixedPoint.stringToFP("2.8"), FixedPoint.stringToFP("3.0")},
        {FixedPoint.stringToFP("5.0"), FixedPoint.stringToFP("-24.0"), FixedPoint.stringToFP("3.0"), FixedPoint.stringToFP("2.0")}};
    private static int[][] lowZones = {{FixedPoint.stringToFP("6.142"), FixedPoint.stringToFP("-2.7"), FixedPoint.stringToFP("1.34"), FixedPoint.stringToFP("1.7")},
        {FixedPoint.stringToFP("7.6"), FixedPoint.stringToFP("-16.1"), FixedPoint.stringToFP("0.8"), FixedPoint.stringToFP("1.0")},
        {FixedPoint.stringToFP("-22.7"), FixedPoint.stringToFP("-23.7"), FixedPoint.stringToFP("10.0"), FixedPoint.stringToFP("4.8")},
        {FixedPoint.stringToFP("-0.6"), FixedPoint.stringToFP("-39"), FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("3.0")},
        {FixedPoint.stringToFP("-13.3"), FixedPoint.stringToFP("-33.2"), FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("3.0")},
        {FixedPoint.stringToFP("4.28"), FixedPoint.stringToFP("-35.1"), FixedPoint.stringToFP("2.2"), FixedPoint.stringToFP("2.2")},
        {FixedPoint.stringToFP("5.64"), FixedPoint.stringToFP("-12.2"), FixedPoint.stringToFP("2.2"), FixedPoint.stringToFP("1.2")},
        {FixedPoint.stringToFP("10.822"), FixedPoint.stringToFP("-31.166"), FixedPoint.stringToFP("2.5"), FixedPoint.stringToFP("1.8")}};
    private static int[][] highZones = {{FixedPoint.stringToFP("-3.3"), FixedPoint.stringToFP("-9.0"), FixedPoint.stringToFP("-4.43"), FixedPoint.stringToFP("-9.1"), FixedPoint.stringToFP("2.3")},
        {FixedPoint.stringToFP("-7.969"), FixedPoint.stringToFP("-17.937"), FixedPoint.stringToFP("-15.646"), FixedPoint.stringToFP("-19.046"), FixedPoint.stringToFP("3.0")},
        {FixedPoint.stringToFP("-8.077"), FixedPoint.stringToFP("-11.478"), FixedPoint.stringToFP("-26.625"), FixedPoint.stringToFP("-32.545"), FixedPoint.stringToFP("3.0")}};
    /**
     * Level 4 stop region: a circle centred at (48, -42) with radius 40, tested by isInsideZone.
     */
    private static int[] wicketZone = new int[]{FixedPoint.stringToFP("48"), FixedPoint.stringToFP("-42"), FixedPoint.stringToFP("40")};
    /**
     * Run value of each fielder by level and fielder index. Row lengths match the fielder count
     * per level (9, 5, 4, 2 + 4, 3 + 8). Zero-valued fielders still deflect the ball but score
     * nothing, and findInterceptor skips them.
     */
    public static int[][] runValues = {{0, 0, 4, 4, 3, 3, 0, 4, 4}, {2, 4, 6, 0, 3}, {4, 4, 4, 6}, {4, 0, 4, 4, 2, 4}, {3, 4, 3, 0, 0, 0, 0, 0, 6, 4, 6}};
    /**
     * Per level, [0] is the box table and [1] the circle table; either can be null.
     */
    public static int[][][][] fielderZones = {{null, pitchZones}, {spinZones, null}, {null, straightZones}, {leftZones, rightZones}, {highZones, lowZones}};
    /**
     * Static scratch vectors for reflectVector and bounceOffBat, so they are shared by every
     * instance.
     */
    private static int[] negatedVector = new int[2];
    private static int[] offsetVector = new int[2];
    private static int[] reflectedVector = new int[2];
    /**
     * Drawable prisms for the current level's fielders, rebuilt by populateZones in fielder-index
     * order.
     */
    public Vector shotZones = new Vector();
    /**
     * hitMask lists the fielders touched on this ball and is cleared in state 0. fielderMask
     * accumulates across balls and is cleared only after awardFielderHit finds every scoring
     * fielder touched.
     */
    public int hitMask = 0;
    public int fielderMask = 0;
    public int lastFielder = -1;
    public int fieldChangeCount = 0;
    public boolean fielderHitDone = false;
    private int[] hitPoint = new int[3];
    /**
     * Ball y at the end of the previous updateGameLogic call. Comparing it with the new y detects
     * plane crossings. It is static, so instances share it.
     */
    private static int lastBallY = 0;
    public boolean overComplete = false;
    public boolean innsFlag = false;

    static {
        int[][] zones = {
            {releasePoint[0] - edgeOffset, releasePoint[1], 0},
            {releasePoint[0] - edgeOffset - creaseHalfWidth, releasePoint[1], 0},
            {releasePoint[0] - edgeOffset - creaseHalfWidth, releasePoint[1], heightLimit},
            {releasePoint[0] - edgeOffset, releasePoint[1], heightLimit}
        };
    }

    /**
     * Folds momentum, pressure, ballsInOver and both run totals into one int by shifting two bits
     * and XOR-ing. For momentum 3, pressure 1, ballsInOver 2 and runs 10 and 7: 3<<2^1 = 13,
     * 13<<2^2 = 54, 54<<2 = 216, 216^10 = 210, 210^7 = 213.
     */
    private int packedState() {
        return ((momentum << 2 ^ pressure) << 2 ^ ballsInOver) << 2 ^ runTotals[0] ^ runTotals[1];
    }

    /**
     * Compares the local packed state with the given value, stores the result in shotMatched and
     * marks the shot resolved. In state 0 it also sets stateTime to 1.5 (98304).
     */
    public final void judgeShot(int expectedHash) {
        int actual = packedState();
        shotResolved = true;
        shotMatched = actual == expectedHash;
        if (state == 0) {
            stateTime = 98304;
        }
    }

    /**
     * True when play is local (matchState 0) or judgeShot has run since state 2 last cleared the
     * flag.
     */
    public static boolean isPlayable() {
        if (GameData.matchState == 0 || shotResolved) {
            return true;
        }
        return false;
    }

    /**
     * Returns a swing strength between 0 and 1. With difficultyWeights[6] = 90, randomBetween(0,
     * 10) makes roll 90..100; minus 5 gives 85..95, and dividing the shifted value by 100 gives
     * 0.85..0.95.
     */
    private static int computeBowlSpeed() {
        int roll = 100 - randomBetween(0, 100 - difficultyWeights[6]);
        roll -= 5;
        if (roll < 0) {
            // Shifts the magnitude and restores the sign, so a negative roll never shifts a
            // negative int.
            roll = -(-roll << 16);
        } else {
            roll <<= 16;
        }
        return roll / 100;
    }

    /**
     * Picks the delivery side: 0, 1, or 2 for the centre, as computeFieldPlacement reads it. With
     * weights 80, 0 and 20 the roll is 0..100: 0..80 gives type 0 (81 of 101 outcomes), and
     * 81..100 give type 2, because weight 0 leaves type 1 no range.
     */
    private int chooseBallType() {
        if (CricketGame2.isDemoMode) {
            // Demo balls follow stateOrder, which needs ballsBowled to be 1..3.
            return stateOrder[ballsBowled - 1];
        }
        // Wide mode at higher Session.selectedIndex forces a centre ball, except for index 12 in
        // gameMode 3.
        if (isWideMode && Session.selectedIndex > 5 && (GameData.gameMode != 3 || Session.selectedIndex != 12)) {
            return 2;
        }
        int roll = randomBetween(0, difficultyWeights[0] + difficultyWeights[1] + difficultyWeights[2]);
        if (roll <= difficultyWeights[0]) {
            return 0;
        }
        if (roll <= (difficultyWeights[0] + difficultyWeights[1])) {
            return 1;
        }
        return 2;
    }

    /**
     * Sets the three per-ball scales from difficultyWeights[4], then returns a placement in 0..1
     * for the chosen side. A higher weight narrows the random spread toward the edge of each side.
     */
    private int computeFieldPlacement(int side) {
        // swingScale = w/100 * (1.25 - 0.5) + 0.5. With w = 80 that is 0.6 + 0.5 = 1.1, so
        // deliveries run 10% faster.
        swingScale = ((((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100 ^ batReachMax - 32768) & 0x8000000) != 0
                ? -(int) ((long) -((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100) * (batReachMax - 32768) >> 16)
                : (int) ((long) ((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100) * (batReachMax - 32768) >> 16)) + 32768;
        // spinScale = w/100 * 2, giving 1.6 for w = 80.
        spinScale = ((((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100 ^ 0x20000) & 0x8000000) != 0
                ? -(int) (-((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100) * 131072L >> 16)
                : (int) ((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100 * 131072L >> 16)) + 0;
        // dropScale = w/100 * (1 - 0.2) + 0.2, giving 0.84 for w = 80.
        dropScale = ((((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100 ^ 65536 - batReachMin) & 0x8000000) != 0
                ? -(int) ((long) -((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100) * (65536 - batReachMin) >> 16)
                : (int) ((long) ((difficultyWeights[4] < 0 ? -(-difficultyWeights[4] << 16) : difficultyWeights[4] << 16) / 100) * (65536 - batReachMin) >> 16)) + batReachMin;
        // value lies in w..100. Below 80 it is capped at w + 20, so with w = 50 the cap keeps it
        // at 50..70.
        int value = 100 - randomBetween(0, 100 - difficultyWeights[4]);
        if (difficultyWeights[4] < 80) {
            value = value < (difficultyWeights[4] + 20) ? value : difficultyWeights[4] + 20;
        }
        // For Session.selectedIndex 1 the first 12 balls scale accuracy by ballsBowled/12, so ball
        // 6 keeps half.
        if (Session.selectedIndex == 1 && ballsBowled < 12) {
            value = value * ballsBowled / 12;
        }
        if (CricketGame2.isDemoMode) {
            value = 100;
        }
        value = (value < 0 ? -(-value << 16) : value << 16) / 100;
        int placement = 0;
        switch (side) {
            case 0:
                // Side 0 maps to (1 - v)/2, capped below 0.5 - swingMargin. For v = 0.9 this gives
                // 0.05, which state 3 turns into bowlType 0.
                value = (65536 - value) / 2;
                placement = value < 0 ? 0 : value > (32768 - swingMargin) ? (32768 - swingMargin) : value;
                break;
            case 1:
                // Side 1 maps to v/2 + 0.5, floored at 0.551. For v = 0.9 this gives 0.95, which
                // becomes bowlType 1.
                value = value / 2 + 32768;
                placement = value < (32768 + swingMargin) ? (32768 + swingMargin) : value > 65536 ? 65536 : value;
                break;
            case 2:
                // The centre maps to 0.5 - 0.1 * (1 - v). For v = 0.9 this gives 0.49, which stays
                // inside swingThreshold, so state 3 picks bowlType 2.
                placement = (((spinLimit ^ -(65536 - value)) & 0x8000000) != 0 ? -(int) ((long) -spinLimit * -(65536 - value) >> 16)
                        : (int) ((long) spinLimit * -(65536 - value) >> 16)) + 32768;
                break;
            default:
                break;
        }
        return placement;
    }

    /**
     * Filters the 3 x 3 grid. A straight ball allows only the middle column; bowlType 0 bars the
     * first row; bowlType 1 bars the middle column; and bowlType 0 with batAngle at least 0.25
     * bars the side columns.
     */
    private boolean isFieldingAllowed(int index) {
        if ((isStraightBall && index % 3 != 1) || (bowlType == 0 && index <= 2) || (bowlType == 1 && index % 3 == 1) || (bowlType == 0 && (index % 3) != 1 && batAngle >= batFrontDistance)) {
            return false;
        }
        return true;
    }

    /**
     * In demo mode it takes fieldX and fieldY from speedTable. Otherwise it draws an allowed cell
     * with weighted odds and picks a random point inside that cell.
     */
    private void updateFieldPositions() {
        int index;
        if (CricketGame2.isDemoMode) {
            fieldX = speedTable[ballsBowled - 1][0];
            fieldY = speedTable[ballsBowled - 1][1];
        } else {
            int total = 0;
            for (index = 0; index < 9; index++) {
                if (isFieldingAllowed(index)) {
                    total += fieldWeights[index];
                }
            }
            // Inclusive roll over the total. If every allowed weight is zero, roll is 0 and the
            // first allowed cell is taken. If the loop finds no stop, index ends at 9 and the row becomes
            // 3.
            int roll = total > 0 ? randomBetween(1, total) : 0;
            for (index = 0; index < 9; index++) {
                if (isFieldingAllowed(index)) {
                    roll -= fieldWeights[index];
                    if (roll <= 0) {
                        break;
                    }
                }
            }
            // Each cell spans 21845, a third of 65536. For index 7 (row 2, column 1), fieldX falls
            // in 21845..43690 and fieldY in 43690..65535.
            fieldX = randomBetween(0, 21845) + 21845 * (index % 3);
            fieldY = randomBetween(0, 21845) + 21845 * (index / 3);
            // A weight below 75 pulls fieldX toward 0.5 by (w + 25)/100. With w = 50 the factor is
            // 0.75, so 0.9 becomes 0.5 + 0.4 * 0.75 = 0.8.
            if (difficultyWeights[4] < 75) {
                int factor = ((difficultyWeights[4] + 25) < 0 ? -(-(difficultyWeights[4] + 25) << 16) : (difficultyWeights[4] + 25) << 16) / 100;
                fieldX -= 32768;
                fieldX = ((fieldX ^ factor) & 0x8000000) != 0 ? -(int) ((long) -fieldX * factor >> 16) : (int) ((long) fieldX * factor >> 16);
                fieldX += 32768;
            }
        }
    }

    /**
     * Chooses the steering for the coming shot: 0, plus or minus 1, or -999 for none. It returns
     * -999 at once for zone -1, for a failed difficultyWeights[8] roll, or when no fielder
     * qualifies.
     */
    private int findInterceptor(int zoneIndex) {
        if (zoneIndex == -1) {
            return -999;
        }
        int randomVal = difficultyWeights[8];
        // difficultyWeights[8] = 85 succeeds for rolls 0..85, 86 of 101 outcomes.
        if (randomVal < randomBetween(0, 100)) {
            fielderIndex = -1;
        } else {
            int zoneVal = zoneIndex;
            fielderIndex = 0;

            // Walks boxes, then circles, while fielderIndex counts across both lists so it matches
            // runValues and the fielder masks.
            for (int yawLimit = 0; yawLimit < 2; ++yawLimit) {
                if (fielderZones[zoneVal][yawLimit] != null) {
                    for (int yawMin = 0; yawMin < fielderZones[zoneVal][yawLimit].length; ++yawMin) {
                        // Skips fielders already hit in earlier balls and fielders worth no runs.
                        if ((fielderMask & 1 << fielderIndex) == 0 && runValues[zoneVal][fielderIndex] > 0) {
                            if (yawLimit == 0) {
                                // A box's target is its centre, the average of its x bounds and of
                                // its y bounds.
                                fielderZone[0] = (fielderZones[zoneVal][yawLimit][yawMin][0] + fielderZones[zoneVal][yawLimit][yawMin][1]) / 2;
                                fielderZone[1] = (fielderZones[zoneVal][yawLimit][yawMin][2] + fielderZones[zoneVal][yawLimit][yawMin][3]) / 2;
                                fielderZone[0] = fielderZone[0] - ballPosition[0];
                                fielderZone[1] = fielderZone[1] - ballPosition[1];
                            } else {
                                // A circle's target is its stored centre.
                                fielderZone[0] = fielderZones[zoneVal][yawLimit][yawMin][0] - ballPosition[0];
                                fielderZone[1] = fielderZones[zoneVal][yawLimit][yawMin][1] - ballPosition[1];
                            }
                            // Normalises the direction from ballPosition to the fielder in place,
                            // so the dot product below is a cosine.
                            VecMath.norm2d(fielderZone, fielderZone);
                            // The fixed-point products: each takes the product in long and shifts
                            // it right 16, branching on the operands' XOR to negate before and
                            // after the shift. With swingVector this dot product reduces to the
                            // negated y of the direction.
                            int offset = (((fielderZone[0] ^ swingVector[0]) & 0x8000000) != 0 ? -(int) ((long) -fielderZone[0] * swingVector[0] >> 16)
                                    : (int) ((long) fielderZone[0] * swingVector[0] >> 16)) + (((fielderZone[1] ^ swingVector[1]) & 0x8000000) != 0
                                    ? -(int) ((long) -fielderZone[1] * swingVector[1] >> 16) : (int) ((long) fielderZone[1] * swingVector[1] >> 16));
                            // A fielder qualifies when it lies on the same x side as the aim
                            // offset, or when the aim is within 0.2 of centre.
                            boolean yawDirection = (aimAngle - 32768 > 0 ? 1 : aimAngle - 32768 < 0 ? -1 : 0)
                                    == (fielderZone[0] > 0 ? 1 : fielderZone[0] < 0 ? -1 : 0)
                                    || (aimAngle - 32768 < 0 ? -(aimAngle - 32768) : aimAngle - 32768) < swingPivot;
                            if (yawDirection) {
                                // The first qualifying fielder decides the result, even when that
                                // result is -999. Beyond highEdgeLimit it gives 0; beyond
                                // lowEdgeLimit it gives no steering; otherwise it steers toward
                                // the opposite x side.
                                if (offset > highEdgeLimit) {
                                    return 0;
                                }
                                if (offset > lowEdgeLimit) {
                                    return -999;
                                }
                                return -(fielderZone[0] > 0 ? 1 : (fielderZone[0] < 0 ? -1 : 0));
                            }
                        }
                        ++fielderIndex;
                    }
                }
            }
        }
        return -999;
    }

    /**
     * Succeeds when a roll in 0..100 falls below difficultyWeights[5]. With 50 that is 50 of 101
     * outcomes.
     */
    private static boolean rollCatchChance() {
        int randomVal = randomBetween(0, 100);
        if (randomVal < difficultyWeights[5]) {
            return true;
        }
        return false;
    }

    /**
     * Derives batAngleY and batAngleX from the aim, the camera angle and the bowl type, then adds
     * random drift and clamps to 0..1. With aim 0.6, camera 0.5 and bowlType 2: 0.5 - 0.1 * 1.5 =
     * 0.35, then 0.30 after driftLimit, before driftSpeed.
     */
    private void updateBatAngle() {
        int yawAdjust = 0;
        batAngleY = -((((aimAngle - 32768) ^ pitchFactors[bowlType]) & 0x8000000) != 0 ? -(int) ((long) -(aimAngle - 32768) * pitchFactors[bowlType] >> 16)
                : (int) ((long) (aimAngle - 32768) * pitchFactors[bowlType] >> 16)) + 32768;
        // Camera offset term, negated and scaled per bowl type; it is zero for bowlType 2.
        yawAdjust = -((((batCameraAngle - 32768) ^ yawFactors[bowlType]) & 0x8000000) != 0 ? -(int) ((long) -(batCameraAngle - 32768) * yawFactors[bowlType] >> 16)
                : (int) ((long) (batCameraAngle - 32768) * yawFactors[bowlType] >> 16));
        if (bowlType == 0) {
            // For bowlType 0 the camera term shrinks with how far the target lies before
            // ballPosition, clamped to 0..quarterDepth and turned into a 0..1 ratio.
            int depth = (ballPosition[1] - targetPosition[1]) < 0 ? 0 : (ballPosition[1] - targetPosition[1]) > quarterDepth ? quarterDepth : (ballPosition[1] - targetPosition[1]);
            int ratio = (int) (((long) depth << 16) / quarterDepth);
            yawAdjust = ((yawAdjust ^ ratio) & 0x8000000) != 0 ? -(int) ((long) -yawAdjust * ratio >> 16) : (int) ((long) yawAdjust * ratio >> 16);
        }
        if (bowlType == 1) {
            // For bowlType 1 the camera term is weighted 0.7 + 0.3 * (1 - batPower), so full power
            // keeps 70% of it.
            int weight = ((((65536 - batPower) ^ FixedPoint.stringToFP("0.3")) & 0x8000000) != 0
                    ? -(int) ((long) -(65536 - batPower) * FixedPoint.stringToFP("0.3") >> 16)
                    : (int) ((long) (65536 - batPower) * FixedPoint.stringToFP("0.3") >> 16)) + FixedPoint.stringToFP("0.7");
            yawAdjust = ((yawAdjust ^ weight) & 0x8000000) != 0 ? -(int) ((long) -yawAdjust * weight >> 16) : (int) ((long) yawAdjust * weight >> 16);
        }
        batAngleY += yawAdjust;
        batAngleY += driftLimit;
        // bowlType 0 picks batAngleX by power: 0.5 above 0.5, 1.0 above 0.3, otherwise 0. The last
        // case also rebuilds batAngleY with factor 1.5, dropping the camera term and driftLimit.
        if (bowlType == 0) {
            if (batPower > FixedPoint.stringToFP("0.5")) {
                batAngleX = 32768;
            } else if (batPower > FixedPoint.stringToFP("0.3")) {
                batAngleX = 65536;
            } else {
                batAngleX = 0;
                batAngleY = -((((aimAngle - 32768) ^ pitchFactors[2]) & 0x8000000) != 0 ? -(int) ((long) -(aimAngle - 32768) * pitchFactors[2] >> 16)
                        : (int) ((long) (aimAngle - 32768) * pitchFactors[2] >> 16)) + 32768;
            }
        } else {
            batAngleX = 32768;
        }
        batAngleY += driftSpeed;
        batAngleY = batAngleY < 0 ? 0 : batAngleY > 65536 ? 65536 : batAngleY;
        // From Session.selectedIndex 6, non-zero bowl types snap values within 0.1 of either edge
        // back to 0.5.
        if (Session.selectedIndex >= 6 && bowlType != 0) {
            if (batAngleY < edgeThreshold || batAngleY > 65536 - edgeThreshold) {
                batAngleY = 32768;
            }
        }
    }

    /**
     * Sets the static driftSpeed to a random value within plus or minus a bound. The base bound is
     * 0.375 * (1 - difficultyWeights[7]/100); with 85 that is 0.375 * 0.15 = 0.05625.
     */
    private void updateSwing() {
        int roll = 65536 - (difficultyWeights[7] < 0 ? -(-difficultyWeights[7] << 16) : difficultyWeights[7] << 16) / 100;
        driftSpeed = ((driftScale ^ roll) & 0x8000000) != 0 ? -(int) ((long) -driftScale * roll >> 16) : (int) ((long) driftScale * roll >> 16);
        if (ballsBowled > 6 && GameData.gameMode != 2 && runTotals[0] != 0) {
            // Projects side 1's runs over the innings length and divides by side 0's total. With
            // limit 24, 20 runs in 10 balls gives 48; against 40 runs that is a ratio of 1.2,
            // which beats powerLevels[0] = 1.0 and adds a boost.
            int crr = (int) (((long) (oversPerDifficulty[GameData.gameMode] * runTotals[1] / ballsBowled) << 16) / runTotals[0]);
            if (crr > powerLevels[ballsInOver]) {
                driftSpeed += ((driftScale ^ ballWeights[GameData.cupIndex][ballsInOver]) & 0x8000000) != 0
                        ? -(int) ((long) -driftScale * ballWeights[GameData.cupIndex][ballsInOver] >> 16)
                        : (int) ((long) driftScale * ballWeights[GameData.cupIndex][ballsInOver] >> 16);
            }
        }
        driftSpeed = randomBetween(-driftSpeed, driftSpeed);
    }

    /**
     * Puts the ball at pitchOrigin at rest with phase 0, ready for planBallTrajectory.
     */
    public final void resetBallState() {
        ballPos[0] = pitchOrigin[0];
        ballPos[1] = pitchOrigin[1];
        ballPos[2] = pitchOrigin[2];
        ballVelocity[0] = 0;
        ballVelocity[1] = 0;
        ballVelocity[2] = 0;
        yawAmount = 0;
        phase = 0;
    }

    /**
     * Treats its argument as a flight time t and returns the upward speed that brings a ball from
     * height h to the ground in that time: vz = -(h/t + g t/2). For h = 1.5 and t = 1 that is
     * -(1.5 - 4.9) = 3.4.
     */
    private static int computeTimeToPitch(int velocity) {
        int heightOffset = pitchOrigin[2];
        int gravityFactor = gravity;
        gravityFactor = ((gravityFactor ^ velocity) & 0x8000000) != 0 ? -(int) ((long) -gravityFactor * velocity >> 16) : (int) ((long) gravityFactor * velocity >> 16);
        return -((int) (((long) heightOffset << 16) / velocity)
                + (((gravityFactor ^ 0x8000) & 0x8000000) != 0 ? -(int) (-gravityFactor * 32768L >> 16) : (int) (gravityFactor * 32768L >> 16)));
    }

    /**
     * Returns the positive root t of h + vz t + g t^2/2 = 0, the time until the ball reaches the
     * ground. With h = 0 and vz = 4.9 the root term is 4.9, so t = (-4.9 - 4.9)/-9.8 = 1.0.
     */
    private int computeLaunchAngle() {
        int height = ballPos[2];
        int g = gravity;
        int vz = ballVelocity[2];
        int vSq = ((vz ^ vz) & 0x8000000) != 0 ? -(int) ((long) -vz * vz >> 16) : (int) ((long) vz * vz >> 16);
        return (int) (((long) (-vz - FixedPoint.sqrt_bits(vSq
                - 2 * (((g ^ height) & 0x8000000) != 0 ? -(int) ((long) -g * height >> 16) : (int) ((long) g * height >> 16))))
                << 16) / g);
    }

    /**
     * Aims the delivery from pitchOrigin at targetPosition. Speed comes from the aim (0.5 gives
     * 12, then 13.2 with swingScale 1.1), the flight time is the distance over that speed, and
     * computeTimeToPitch gives the upward speed needed to land in that time.
     */
    private void planBallTrajectory(int aim) {
        int speed;
        if (isStraightBall) {
            speed = batDistFar;
        } else {
            speed = batDistNear + (((aim ^ batDistMid - batDistNear) & 0x8000000) != 0 ? -(int) ((long) -aim * (batDistMid - batDistNear) >> 16)
                    : (int) ((long) aim * (batDistMid - batDistNear) >> 16));
        }
        if (isWideMode) {
            speed = batDistCatch;
        }
        speed = ((swingScale ^ speed) & 0x8000000) != 0 ? -(int) ((long) -swingScale * speed >> 16) : (int) ((long) swingScale * speed >> 16);
        scratchVector[0] = targetPosition[0] - pitchOrigin[0];
        scratchVector[1] = targetPosition[1] - pitchOrigin[1];
        // norm2d returns the length and leaves a unit direction in scratchVector, so the next
        // lines scale that unit vector by speed.
        int dist = VecMath.norm2d(scratchVector, scratchVector);
        int speedRaw = (int) (((long) dist << 16) / speed);
        ballVelocity[0] = ((scratchVector[0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -scratchVector[0] * speed >> 16) : (int) ((long) scratchVector[0] * speed >> 16);
        ballVelocity[1] = ((scratchVector[1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -scratchVector[1] * speed >> 16) : (int) ((long) scratchVector[1] * speed >> 16);
        ballVelocity[2] = computeTimeToPitch(speedRaw);
        // State 4 lasts as long as the ball takes to cover the y span to releasePoint; a zero
        // ballVelocity[1] would divide by zero.
        stateDuration = (int) (((long) (releasePoint[1] - pitchOrigin[1]) << 16) / ballVelocity[1]);
    }

    private void buildBoundingBoxes() {
        int[][] zones = new int[][]{
            {ballPosition[0] - edgeOffset, ballPosition[1], 0},
            {ballPosition[0] - edgeOffset - creaseHalfWidth, ballPosition[1], 0},
            {ballPosition[0] - edgeOffset - creaseHalfWidth, ballPosition[1], heightLimit},
            {ballPosition[0] - edgeOffset, ballPosition[1], heightLimit}
        };
    }

    private void initBallPlan() {
        planBallTrajectory(batAngle);
        pushVelocity[0] = 0;
        pushVelocity[1] = 0;
    }

    /**
     * Applies an action code: 0 marks a hit as pending, 1 and 2 resolve it as caught or not out,
     * and 3 clears the pending mark.
     */
    public final void handleAction(int action) {
        switch (action) {
            case 0:
                isHitPending = true;
                return;
            case 1:
                resolveShot(true);
                isHitPending = false;
                return;
            case 2:
                resolveShot(false);
                isHitPending = false;
                return;
            case 3:
                isHitPending = false;
                break;
            default:
                break;
        }
    }

    /**
     * True when the ball's ground distance from batPosition is under 3.5 (229376).
     */
    private boolean isBallNearStumps() {
        int dist = FixedPoint.sqrt_bits((((ballPos[0] - batPosition[0] ^ ballPos[0] - batPosition[0]) & 0x8000000) != 0
                ? -(int) ((long) (-ballPos[0] - batPosition[0]) * (ballPos[0] - batPosition[0]) >> 16)
                : (int) ((long) (ballPos[0] - batPosition[0]) * (ballPos[0] - batPosition[0]) >> 16)) + (((ballPos[1] - batPosition[1] ^ ballPos[1] - batPosition[1])
                & 0x8000000) != 0 ? -(int) ((long) (-ballPos[1] - batPosition[1]) * (ballPos[1] - batPosition[1]) >> 16)
                : (int) ((long) (ballPos[1] - batPosition[1]) * (ballPos[1] - batPosition[1]) >> 16)));
        if (dist < 229376) {
            return true;
        }
        return false;
    }

    public final void checkStumpHit() {
        if (isBallNearStumps()) {
            isWicket = true;
        } else {
            missedFlag = true;
        }
    }

    /**
     * For a catch, one array is reached through three names, so all three velocity components
     * become zero. phase 6 ends trail sampling, and phaseTimer holds state 7 back for 2000
     * deltaTime units. For a miss it records isOutFlag and zero runs and lowers pressure by 2,
     * clamped.
     */
    private void resolveShot(boolean hit) {
        if (hit) {
            shotState = 1;
            int[] velocity = ballVelocity;
            int[] sameVelocity = ballVelocity;
            ballVelocity[2] = 0;
            sameVelocity[1] = 0;
            velocity[0] = 0;
            phaseTimer = 2000;
            phase = 6;
            lastTrail = trailIndex;
            CricketGame2.bowlState = 6;
            CricketGame2.bowlerFrame = randomBetween(0, 2);
            ++wicketCount;
            SoundManager.queueTrack(1, 8, false);
        } else {
            isOutFlag = true;
            CricketGame2.bowlState = 5;
            CricketGame2.bowlerFrame = 0;
            shotState = 0;
            shotCount = 0;
            SoundManager.queueTrack(1, 6, false);
        }
        if (isOutFlag) {
            pressure -= 2;
            pressure = pressure < 0 ? 0 : pressure > 10 ? 10 : pressure;
        }
        // Cleared so updateBallMovement cannot resolve the same ball again.
        ballHitsBat = false;
    }

    /**
     * Adds to momentum with 0..10 clamping and plays a cue only when the sum first crosses 10.
     * From 8, adding 2 plays it; from 10, nothing plays. Batting players at Session.selectedIndex
     * 11 or more get half again, rounded down, so adding 1 brings no extra.
     */
    private void addMomentum(int amount) {
        if (momentum < 10 && (momentum + amount) >= 10) {
            SoundManager.queueTrack(1, 5, false);
        }
        momentum += amount;
        momentum = momentum < 0 ? 0 : momentum > 10 ? 10 : momentum;
        if (isPlayerBatting && Session.selectedIndex >= 11) {
            momentum += amount / 2;
            momentum = momentum < 0 ? 0 : momentum > 10 ? 10 : momentum;
        }
    }

    /**
     * Returns false while the ball is at or above ground and its y is at least -50 (-3276800).
     * Otherwise each call counts one contact in phase and applies one bounce.
     */
    private boolean updateBallMovement() {
        if (ballPos[2] >= 0 && ballPos[1] >= -3276800) {
            return false;
        }
        // The bounce keeps a level-dependent share of vertical speed. CricketGame2.level is clamped to
        // 0..4 to index the tables.
        int bounceFactor = ballSpeeds[CricketGame2.level < 0 ? 0 : CricketGame2.level > 4 ? 4 : CricketGame2.level];
        ++phase;
        // A caught ball stays pinned to the ground.
        if (shotState == 1) {
            ballVelocity[0] = 0;
            ballVelocity[1] = 0;
            ballVelocity[2] = 0;
            ballPos[2] = 0;
            return true;
        } else {
            // The bounce always sends the ball upward, whatever the sign it arrived with.
            ballVelocity[2] = ballVelocity[2] < 0 ? -ballVelocity[2] : ballVelocity[2];
            ballVelocity[2] = ((ballVelocity[2] ^ bounceFactor) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[2] * bounceFactor >> 16)
                    : (int) ((long) ballVelocity[2] * bounceFactor >> 16);
            ballPos[2] = 0;
            int diff = speedSteps[CricketGame2.level < 0 ? 0 : CricketGame2.level > 4 ? 4 : CricketGame2.level];
            if (isWideMode) {
                diff += speedBonus;
            }
            ballVelocity[0] += randomBetween(-diff, diff);
            ballVelocity[1] += randomBetween(-diff, diff);
            // The first contact adds the camera-driven kick only when batAngle is at most
            // swingLimit, doubled in wide mode.
            if (phase == 1) {
                if (batAngle <= swingLimit) {
                    if (isWideMode) {
                        ballVelocity[0] += ((dropScale ^ yawAmount * 2) & 0x8000000) != 0 ? -(int) ((long) -dropScale * (yawAmount * 2) >> 16)
                                : (int) ((long) dropScale * (yawAmount * 2) >> 16);
                    } else {
                        ballVelocity[0] += ((dropScale ^ yawAmount) & 0x8000000) != 0 ? -(int) ((long) -dropScale * yawAmount >> 16)
                                : (int) ((long) dropScale * yawAmount >> 16);
                    }
                }
                GameApp.game.spawnDust();
            } else if (phase > 1 && lastFielder == -1) {
                ballVelocity[0] = ballVelocity[0] * 3 / 4;
                ballVelocity[1] = ballVelocity[1] * 3 / 4;
            }
            // The second contact in state 5 settles the scoring. d is the distance from the
            // contact point, and both horizontal speeds are halved.
            if (phase == 2 && state == 5) {
                int d = FixedPoint.sqrt_bits((((ballPosition[0] - ballPos[0] ^ ballPosition[0] - ballPos[0]) & 0x8000000) != 0
                        ? -(int) ((long) (-ballPosition[0] - ballPos[0]) * (ballPosition[0] - ballPos[0]) >> 16)
                        : (int) ((long) (ballPosition[0] - ballPos[0]) * (ballPosition[0] - ballPos[0]) >> 16)) + (((ballPosition[1] - ballPos[1] ^ ballPosition[1] - ballPos[1])
                        & 0x8000000) != 0 ? -(int) ((long) (-ballPosition[1] - ballPos[1]) * (ballPosition[1] - ballPos[1]) >> 16)
                        : (int) ((long) (ballPosition[1] - ballPos[1]) * (ballPosition[1] - ballPos[1]) >> 16)));

                ballVelocity[0] = ((ballVelocity[0] ^ 0x8000) & 0x8000000) != 0 ? -(int) (-ballVelocity[0] * 32768L >> 16) : (int) (ballVelocity[0] * 32768L >> 16);
                ballVelocity[1] = ((ballVelocity[1] ^ 0x8000) & 0x8000000) != 0 ? -(int) (-ballVelocity[1] * 32768L >> 16) : (int) (ballVelocity[1] * 32768L >> 16);
                pushVelocity[0] = 0;
                pushVelocity[1] = 0;
                // Only a ball that has come back past the contact line can score or be caught.
                if (ballPos[1] < ballPosition[1]) {
                    int dist = FixedPoint.sqrt_bits((((creasePoint[0] - ballPos[0] ^ creasePoint[0] - ballPos[0]) & 0x8000000) != 0
                            ? -(int) ((long) (-creasePoint[0] - ballPos[0]) * (creasePoint[0] - ballPos[0]) >> 16)
                            : (int) ((long) (creasePoint[0] - ballPos[0]) * (creasePoint[0] - ballPos[0]) >> 16)) + (((creasePoint[1] - ballPos[1] ^ creasePoint[1] - ballPos[1])
                            & 0x8000000) != 0 ? -(int) ((long) (-creasePoint[1] - ballPos[1]) * (creasePoint[1] - ballPos[1]) >> 16)
                            : (int) ((long) (creasePoint[1] - ballPos[1]) * (creasePoint[1] - ballPos[1]) >> 16)));
                    // A landing within 4.0 of creasePoint while ballHitsBat is still set may be
                    // caught. The roll runs only for a bowling player, and the result is applied
                    // at once unless a pending hit is waiting in controlMode 0.
                    if (dist < nearMissDistance && ballHitsBat) {
                        if (isPlayerBowling && rollCatchChance()) {
                            isWicket = true;
                        }
                        if (controlMode == 1 || !isHitPending) {
                            resolveShot(isWicket);
                        }
                    } else {
                        // Distance decides runs: under 20 scores nothing, 25 scores 4 plus 1
                        // momentum, and 35 scores 6 plus 2 momentum. Exactly 30 matches no branch
                        // and keeps the earlier shotCount.
                        if (d < minRunDistance) {
                            shotCount = 0;
                        } else if (d < maxRunDistance) {
                            shotCount = 4;
                            addMomentum(1);
                        } else if (d > maxRunDistance) {
                            shotCount = 6;
                            addMomentum(2);
                        }
                        shotState = 0;
                    }
                } else {
                    shotCount = 0;
                    shotState = 0;
                }
                // With controlMode 1 and a pending hit, the outcome is sent as code 15: 1 for
                // caught, 2 for out, 3 otherwise.
                if (controlMode == 1 && isHitPending) {
                    int soundId;
                    switch (shotState) {
                        case 0:
                            if (isOutFlag) {
                                soundId = 2;
                            } else {
                                soundId = 3;
                            }
                            break;
                        case 1:
                            soundId = 1;
                            break;
                        default:
                            soundId = 3;
                            break;
                    }
                    GameData.sendValue(15, soundId);
                    isHitPending = false;
                }
                // Level 3 past leftBoundary and level 4 inside wicketZone stop the ball outright.
                if ((CricketGame2.level == 3 && ballPos[0] < leftBoundary) || (CricketGame2.level == 4 && isInsideZone(wicketZone))) {
                    ballVelocity[0] = 0;
                    ballVelocity[1] = 0;
                    ballVelocity[2] = 0;
                    GameApp.game.spawnSplash();
                }
            }
            return true;
        }
    }

    /**
     * Re-launches the ball at angle with a third of its current ground speed and one extra unit of
     * upward speed. The penalty variant costs 3 momentum and zeroes the runs.
     */
    private void launchBall(int angle, boolean hasPenalty) {
        int speed = VecMath.len2d(ballVelocity);
        speed = (speed / 3);
        // Wraps the angle into 0..16777216. Adding 4194304, a quarter of that range, gives the
        // second lookup a quarter-turn offset from the first.
        for (; angle < 0; angle += 16777217) {
        }
        for (; angle > 16777216; angle -= 16777217) {
        }
        ballVelocity[0] = -FixedPoint.sinLut(angle);
        ballVelocity[1] = FixedPoint.sinLut(angle + 4194304);
        ballVelocity[2] += 65536;
        ballVelocity[0] = ((ballVelocity[0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[0] * speed >> 16) : (int) ((long) ballVelocity[0] * speed >> 16);
        ballVelocity[1] = ((ballVelocity[1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[1] * speed >> 16) : (int) ((long) ballVelocity[1] * speed >> 16);
        if (hasPenalty) {
            momentum -= 3;
            momentum = momentum < 0 ? 0 : momentum > 10 ? 10 : momentum;
            shotCount = 0;
            CricketGame2.batterSet = 2;
            CricketGame2.batterFrame = 0;
            SoundManager.queueTrack(1, randomBetween(2, 3), false);
        }
        if (phase == 0) {
            ++phase;
        }
    }

    /**
     * Sends the ball off the bat. The swing strength sets speed and lift, the angle sets
     * direction, and big hits change the mix. It then predicts the landing and, if that is near
     * the crease, moves the bat to meet it.
     */
    private void launchDelivery(int angle) {
        SoundManager.queueTrack(1, 0, false);
        int speedLocal;
        if (!isPlayerBatting) {
            speedLocal = throwSpeed;
        } else {
            speedLocal = computeBowlSpeed();
        }
        // Steering adds curveBias * 655360 to the angle.
        angle += curveBias == -999 ? 0 : (curveBias * 1310720 / 2);
        for (; angle < 0; angle += 16777217) {
        }
        for (; angle > 16777216; angle -= 16777217) {
        }
        // A straight ball without a big hit loses a quarter of its strength.
        if (isStraightBall && !isBigHit) {
            speedLocal = speedLocal * 3 / 4;
        }
        int speed = (((speedLocal ^ batSpeedMax - batSpeedMin) & 0x8000000) != 0 ? -(int) ((long) -speedLocal * (batSpeedMax - batSpeedMin) >> 16)
                : (int) ((long) speedLocal * (batSpeedMax - batSpeedMin) >> 16)) + batSpeedMin;
        ballInFlight = true;
        ballVelocity[0] = -FixedPoint.sinLut(angle);
        // Unlike launchBall, the y component here is negated, sending the ball back down the
        // pitch.
        ballVelocity[1] = -FixedPoint.sinLut(angle + 4194304);
        ballVelocity[2] = ((speedLocal ^ batSpeedLift) & 0x8000000) != 0 ? -(int) ((long) -speedLocal * batSpeedLift >> 16) : (int) ((long) speedLocal * batSpeedLift >> 16);
        ballVelocity[0] = ((ballVelocity[0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[0] * speed >> 16) : (int) ((long) ballVelocity[0] * speed >> 16);
        ballVelocity[1] = ((ballVelocity[1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[1] * speed >> 16) : (int) ((long) ballVelocity[1] * speed >> 16);
        // A big hit without steering adds 6.0 of lift. Above strength 0.85 it also points straight
        // down y at full speed. With steering it trades a quarter of the lift for 1.5 times the
        // ground speed.
        if (isBigHit) {
            if (curveBias == -999) {
                ballVelocity[2] += 393216;
                if (speedLocal > maxSpeedFactor) {
                    ballVelocity[0] = 0;
                    ballVelocity[1] = -speed;
                }
            } else {
                ballVelocity[0] = ballVelocity[0] * 3 / 2;
                ballVelocity[1] = ballVelocity[1] * 3 / 2;
                ballVelocity[2] = ballVelocity[2] * 3 / 4;
            }
        }
        int time = computeLaunchAngle();
        predictedPosition[0] = ballPos[0] + (((ballVelocity[0] ^ time) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[0] * time >> 16) : (int) ((long) ballVelocity[0] * time >> 16));
        predictedPosition[1] = ballPos[1] + (((ballVelocity[1] ^ time) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[1] * time >> 16) : (int) ((long) ballVelocity[1] * time >> 16));
        int predDist = FixedPoint.sqrt_bits((((creasePoint[0] - predictedPosition[0] ^ creasePoint[0] - predictedPosition[0]) & 0x8000000) != 0
                ? -(int) ((long) (-creasePoint[0] - predictedPosition[0]) * (creasePoint[0] - predictedPosition[0]) >> 16)
                : (int) ((long) (creasePoint[0] - predictedPosition[0]) * (creasePoint[0] - predictedPosition[0]) >> 16)) + (((creasePoint[1] - predictedPosition[1] ^ creasePoint[1] - predictedPosition[1])
                & 0x8000000) != 0 ? -(int) ((long) (-creasePoint[1] - predictedPosition[1]) * (creasePoint[1] - predictedPosition[1]) >> 16)
                : (int) ((long) (creasePoint[1] - predictedPosition[1]) * (creasePoint[1] - predictedPosition[1]) >> 16)));
        // If the landing lies within 4.0 of creasePoint, the bat is given the velocity that covers
        // the gap in the flight time. A sideways push above 1.0 in either direction picks the
        // matching bowler animation.
        if (predDist < nearMissDistance) {
            pushVelocity[0] = (int) (((long) (predictedPosition[0] - batPosition[0]) << 16) / time);
            pushVelocity[1] = (int) (((long) (predictedPosition[1] - batPosition[1]) << 16) / time);
            ballHitsBat = true;
            if (pushVelocity[0] > 65536) {
                CricketGame2.bowlState = 2;
                CricketGame2.bowlerFrame = 0;
            } else if (pushVelocity[0] < -65536) {
                CricketGame2.bowlState = 3;
                CricketGame2.bowlerFrame = 0;
            }
        } else {
            pushVelocity[0] = 0;
            pushVelocity[1] = 0;
        }
        if (phase == 0) {
            ++phase;
        }
    }

    /**
     * Advances the ball by dt. Velocity gains gravity before position moves, so each step uses the
     * updated vertical speed.
     */
    private void stepBall(int dt) {
        // In state 4 with batAngle above 0.5 the ball swings sideways. With camera 0.6, batAngle
        // 0.8 and spinScale 1.0, the swing is 0.1 * 5 * 0.8 = 0.4 per unit time.
        if (batAngle > swingLimit && state == 4) {
            int yaw = ((batCameraAngle - 32768 ^ crossScale) & 0x8000000) != 0 ? -(int) ((long) -(batCameraAngle - 32768) * crossScale >> 16)
                    : (int) ((long) (batCameraAngle - 32768) * crossScale >> 16);
            yaw = ((yaw ^ batAngle) & 0x8000000) != 0 ? -(int) ((long) -yaw * batAngle >> 16) : (int) ((long) yaw * batAngle >> 16);
            yaw = ((yaw ^ spinScale) & 0x8000000) != 0 ? -(int) ((long) -yaw * spinScale >> 16) : (int) ((long) yaw * spinScale >> 16);
            if (isWideMode) {
                yaw *= 2;
            }
            ballVelocity[0] += ((dt ^ yaw) & 0x8000000) != 0 ? -(int) ((long) -dt * yaw >> 16) : (int) ((long) dt * yaw >> 16);
        }
        ballVelocity[2] += ((dt ^ gravity) & 0x8000000) != 0 ? -(int) ((long) -dt * gravity >> 16) : (int) ((long) dt * gravity >> 16);
        ballPos[0] += ((ballVelocity[0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[0] * dt >> 16) : (int) ((long) ballVelocity[0] * dt >> 16);
        ballPos[1] += ((ballVelocity[1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[1] * dt >> 16) : (int) ((long) ballVelocity[1] * dt >> 16);
        ballPos[2] += ((ballVelocity[2] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[2] * dt >> 16) : (int) ((long) ballVelocity[2] * dt >> 16);
    }

    /**
     * Writes the ball into the current slot, and moves to a new slot only after at least 1.0 of
     * travel since the previous sample. The first sample always advances, because the test treats
     * it as exactly 1.0. The copy into the new slot keeps the newest slot on the ball.
     */
    private void recordTrail() {
        if (phase >= 6) {
            return;
        }
        ballTrail[trailIndex][0] = ballPos[0];
        ballTrail[trailIndex][1] = ballPos[1];
        ballTrail[trailIndex][2] = ballPos[2];
        int step = trailIndex > 0 ? FixedPoint.sqrt_bits(((((ballTrail[trailIndex][0] - ballTrail[trailIndex - 1][0]) ^ (ballTrail[trailIndex][0] - ballTrail[trailIndex - 1][0])) & 0x8000000) != 0
                ? -(int) ((long) (-ballTrail[trailIndex][0] - ballTrail[trailIndex - 1][0]) * (ballTrail[trailIndex][0] - ballTrail[trailIndex - 1][0]) >> 16)
                : (int) ((long) (ballTrail[trailIndex][0] - ballTrail[trailIndex - 1][0]) * (ballTrail[trailIndex][0] - ballTrail[trailIndex - 1][0]) >> 16)) + ((((ballTrail[trailIndex][1] - ballTrail[trailIndex - 1][1]) ^ (ballTrail[trailIndex][1] - ballTrail[trailIndex - 1][1])) & 0x8000000) != 0
                ? -(int) ((long) (-ballTrail[trailIndex][1] - ballTrail[trailIndex - 1][1]) * (ballTrail[trailIndex][1] - ballTrail[trailIndex - 1][1]) >> 16)
                : (int) ((long) (ballTrail[trailIndex][1] - ballTrail[trailIndex - 1][1]) * (ballTrail[trailIndex][1] - ballTrail[trailIndex - 1][1]) >> 16)) + ((((ballTrail[trailIndex][2] - ballTrail[trailIndex - 1][2]) ^ (ballTrail[trailIndex][2] - ballTrail[trailIndex - 1][2])) & 0x8000000) != 0
                ? -(int) ((long) (-ballTrail[trailIndex][2] - ballTrail[trailIndex - 1][2]) * (ballTrail[trailIndex][2] - ballTrail[trailIndex - 1][2]) >> 16)
                : (int) ((long) (ballTrail[trailIndex][2] - ballTrail[trailIndex - 1][2]) * (ballTrail[trailIndex][2] - ballTrail[trailIndex - 1][2]) >> 16))) : 65536;
        if (step >= 65536) {
            trailIndex = trailIndex + 1 < 0 ? 0 : trailIndex + 1 > 119 ? 119 : trailIndex + 1;
            ballTrail[trailIndex][0] = ballPos[0];
            ballTrail[trailIndex][1] = ballPos[1];
            ballTrail[trailIndex][2] = ballPos[2];
        }
    }

    /**
     * Extrapolates along the current velocity, ignoring gravity, to the plane y = zTarget. It
     * mirrors negative heights to positive. ballVelocity[1] must be nonzero.
     */
    private void projectBallPosition(int[] outVec, int zTarget) {
        outVec[0] = ballPos[0];
        outVec[1] = zTarget;
        outVec[2] = ballPos[2];
        int t = (int) (((long) (ballPos[1] - zTarget) << 16) / ballVelocity[1]);
        outVec[0] -= ((ballVelocity[0] ^ t) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[0] * t >> 16) : (int) ((long) ballVelocity[0] * t >> 16);
        outVec[2] -= ((ballVelocity[2] ^ t) & 0x8000000) != 0 ? -(int) ((long) -ballVelocity[2] * t >> 16) : (int) ((long) ballVelocity[2] * t >> 16);
        outVec[2] = outVec[2] < 0 ? -outVec[2] : outVec[2];
    }

    /**
     * Computes incoming * 2(incoming . -normal) + normal. As bounceOffBat calls it, with the
     * contact normal n first and the ball direction v second, the result is v - 2(v . n)n, the
     * ball direction mirrored across the contact surface.
     */
    private static void reflectVector(int[] outVec, int[] incoming, int[] normal) {
        negatedVector[0] = -normal[0];
        negatedVector[1] = -normal[1];
        int dot = (((incoming[0] ^ negatedVector[0]) & 0x8000000) != 0 ? -(int) ((long) -incoming[0] * negatedVector[0] >> 16)
                : (int) ((long) incoming[0] * negatedVector[0] >> 16)) + (((incoming[1] ^ negatedVector[1]) & 0x8000000) != 0
                ? -(int) ((long) -incoming[1] * negatedVector[1] >> 16) : (int) ((long) incoming[1] * negatedVector[1] >> 16));
        int scalar = ((dot ^ 0x20000) & 0x8000000) != 0 ? -(int) (-dot * 131072L >> 16) : (int) (dot * 131072L >> 16);
        outVec[0] = ((incoming[0] ^ scalar) & 0x8000000) != 0 ? -(int) ((long) -incoming[0] * scalar >> 16) : (int) ((long) incoming[0] * scalar >> 16);
        outVec[1] = ((incoming[1] ^ scalar) & 0x8000000) != 0 ? -(int) ((long) -incoming[1] * scalar >> 16) : (int) ((long) incoming[1] * scalar >> 16);
        outVec[0] += normal[0];
        outVec[1] += normal[1];
    }

    /**
     * True when the ball's ground position lies strictly inside the circle with centre points[0],
     * points[1] and radius points[2]. Squared distances avoid a root.
     */
    private boolean isInsideZone(int[] points) {
        int dist = (((points[0] - ballPos[0] ^ points[0] - ballPos[0]) & 0x8000000) != 0
                ? -(int) ((long) (-points[0] - ballPos[0]) * (points[0] - ballPos[0]) >> 16)
                : (int) ((long) (points[0] - ballPos[0]) * (points[0] - ballPos[0]) >> 16)) + (((points[1] - ballPos[1] ^ points[1] - ballPos[1]) & 0x8000000) != 0
                ? -(int) ((long) (-points[1] - ballPos[1]) * (points[1] - ballPos[1]) >> 16)
                : (int) ((long) (points[1] - ballPos[1]) * (points[1] - ballPos[1]) >> 16));
        if (dist < (int) ((long) points[2] * points[2] >> 16)) {
            return true;
        }
        return false;
    }

    /**
     * Bounces the ball off a round fielder whose height is at least the ball's. The ground
     * velocity is mirrored about the contact normal and its speed halved unless a big hit is
     * active, then halved again at level 0, so speed 12 becomes 3 there. Vertical speed is kept.
     */
    private boolean bounceOffBat(int[] points) {
        if (ballPos[2] > points[3]) {
            return false;
        }
        int dist = (((points[0] - ballPos[0] ^ points[0] - ballPos[0]) & 0x8000000) != 0
                ? -(int) ((long) (-points[0] - ballPos[0]) * (points[0] - ballPos[0]) >> 16)
                : (int) ((long) (points[0] - ballPos[0]) * (points[0] - ballPos[0]) >> 16)) + (((points[1] - ballPos[1] ^ points[1] - ballPos[1]) & 0x8000000) != 0
                ? -(int) ((long) (-points[1] - ballPos[1]) * (points[1] - ballPos[1]) >> 16)
                : (int) ((long) (points[1] - ballPos[1]) * (points[1] - ballPos[1]) >> 16));
        if (dist < (int) ((long) points[2] * points[2] >> 16)) {
            // norm2d turns ballVelocity into a unit vector and returns the speed, which is
            // reapplied below.
            int speed = VecMath.norm2d(ballVelocity, ballVelocity);
            offsetVector[0] = ballPos[0] - points[0];
            offsetVector[1] = ballPos[1] - points[1];
            VecMath.norm2d(offsetVector, offsetVector);
            reflectVector(reflectedVector, offsetVector, ballVelocity);
            if (!isBigHit) {
                speed /= 2;
            }
            if (CricketGame2.level == 0) {
                speed /= 2;
            }
            ballVelocity[0] = ((reflectedVector[0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -reflectedVector[0] * speed >> 16) : (int) ((long) reflectedVector[0] * speed >> 16);
            ballVelocity[1] = ((reflectedVector[1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -reflectedVector[1] * speed >> 16) : (int) ((long) reflectedVector[1] * speed >> 16);
            return true;
        }
        return false;
    }

    /**
     * For a ball inside a box, picks the nearest of the four sides and sets the matching velocity
     * component to point out through that side. It uses the same damping as bounceOffBat.
     */
    private boolean checkEdgeCollision(int[] bounds) {
        if (ballPos[0] < bounds[0] && ballPos[0] > bounds[1] && ballPos[1] < bounds[2] && ballPos[1] > bounds[3] && ballPos[2] < bounds[4]) {
            int[] dists = new int[]{bounds[0] - ballPos[0] < 0 ? -(bounds[0] - ballPos[0]) : bounds[0] - ballPos[0], bounds[1] - ballPos[0] < 0 ? -(bounds[1] - ballPos[0]) : bounds[1] - ballPos[0], bounds[2] - ballPos[1] < 0 ? -(bounds[2] - ballPos[1]) : bounds[2] - ballPos[1], bounds[3] - ballPos[1] < 0 ? -(bounds[3] - ballPos[1]) : bounds[3] - ballPos[1]};
            // 33554432 is 512.0, an initial minimum larger than any side distance in the tables.
            int minDist = 33554432;
            int minDir = -1;
            for (int i = 0; i < 4; ++i) {
                if (dists[i] < minDist) {
                    minDir = i;
                    minDist = dists[i];
                }
            }
            switch (minDir) {
                case 0:
                    ballVelocity[0] = ballVelocity[0] < 0 ? -ballVelocity[0] : ballVelocity[0];
                    break;
                case 1:
                    ballVelocity[0] = -(ballVelocity[0] < 0 ? -ballVelocity[0] : ballVelocity[0]);
                    break;
                case 2:
                    ballVelocity[1] = ballVelocity[1] < 0 ? -ballVelocity[1] : ballVelocity[1];
                    break;
                case 3:
                    ballVelocity[1] = -(ballVelocity[1] < 0 ? -ballVelocity[1] : ballVelocity[1]);
                    break;
                default:
                    break;
            }
            if (!isBigHit) {
                ballVelocity[0] /= 2;
                ballVelocity[1] /= 2;
            }
            if (CricketGame2.level == 0) {
                ballVelocity[0] /= 2;
                ballVelocity[1] /= 2;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a 16-vertex prism around a circle row. Vertices 0..7 are on the ground and 8..15 at
     * dims[3]. Step i uses angle i * 2097152, an eighth of the 16777216 range, with the
     * quarter-range offset for the y coordinate.
     */
    private static int[][] buildCatchZone(int[] dims) {
        int[][] verts = new int[16][3];
        for (int i = 0; i < 8; i++) {
            int sinHalf = FixedPoint.sinLut((i < 0 ? -(-i << 16) : i << 16) * 32);
            int cosHalf = FixedPoint.sinLut((i < 0 ? -(-i << 16) : i << 16) * 32 + 4194304);
            verts[i][0] = dims[0] + (((sinHalf ^ dims[2]) & 0x8000000) != 0 ? -(int) ((long) -sinHalf * dims[2] >> 16) : (int) ((long) sinHalf * dims[2] >> 16));
            verts[i][1] = dims[1] + (((cosHalf ^ dims[2]) & 0x8000000) != 0 ? -(int) ((long) -cosHalf * dims[2] >> 16) : (int) ((long) cosHalf * dims[2] >> 16));
            verts[i][2] = 0;
            verts[8 + i][0] = dims[0] + (((sinHalf ^ dims[2]) & 0x8000000) != 0 ? -(int) ((long) -sinHalf * dims[2] >> 16) : (int) ((long) sinHalf * dims[2] >> 16));
            verts[8 + i][1] = dims[1] + (((cosHalf ^ dims[2]) & 0x8000000) != 0 ? -(int) ((long) -cosHalf * dims[2] >> 16) : (int) ((long) cosHalf * dims[2] >> 16));
            verts[8 + i][2] = dims[3];
        }
        return verts;
    }

    /**
     * Builds an 8-vertex box prism from a box row, with corners at (x max, y max), (x min, y max),
     * (x min, y min) and (x max, y min). Vertices 4..7 repeat the corners at height dims[4].
     */
    private static int[][] buildSideZone(int[] dims) {
        int[][] verts;
        (verts = new int[16 / 2][3])[0][0] = dims[0];
        verts[0][1] = dims[2];
        verts[0 + 1][0] = dims[1];
        verts[0 + 1][1] = dims[2];
        verts[0 + 2][0] = dims[1];
        verts[0 + 2][1] = dims[3];
        verts[0 + 3][0] = dims[0];
        verts[0 + 3][1] = dims[3];
        for (int i2 = 0; i2 < 4; i2++) {
            verts[i2][2] = 0;
            verts[i2 + 4][0] = verts[i2][0];
            verts[i2 + 4][1] = verts[i2][1];
            verts[i2 + 4][2] = dims[4];
        }

        return verts;
    }

    /**
     * Rebuilds shotZones in fielder-index order, boxes before circles, matching the indices
     * checkFielderCollisions and runValues use.
     */
    public final void populateZones() {
        int i = 0;
        shotZones.removeAllElements();
        switch (CricketGame2.level) {
            case 0:
                for (i = 0; i < pitchZones.length; i++) {
                    shotZones.addElement(buildCatchZone(pitchZones[i]));
                }
                break;
            case 1:
                for (i = 0; i < spinZones.length; i++) {
                    shotZones.addElement(buildSideZone(spinZones[i]));
                }
                break;
            case 2:
                for (i = 0; i < straightZones.length; i++) {
                    shotZones.addElement(buildCatchZone(straightZones[i]));
                }
                break;
            case 3:
                for (i = 0; i < leftZones.length; i++) {
                    shotZones.addElement(buildSideZone(leftZones[i]));
                }
                for (i = 0; i < rightZones.length; i++) {
                    shotZones.addElement(buildCatchZone(rightZones[i]));
                }
                break;
            case 4:
                for (i = 0; i < highZones.length; i++) {
                    shotZones.addElement(buildSideZone(highZones[i]));
                }
                for (i = 0; i < lowZones.length; i++) {
                    shotZones.addElement(buildCatchZone(lowZones[i]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Marks a fielder as touched on this ball and in the running mask. lastFielder stops the same
     * fielder from registering again on the next frame, and the cleared ballHitsBat stops a later
     * catch.
     */
    private void recordHit(int hitIndex) {
        ++fieldChangeCount;
        lastFielder = hitIndex;
        hitMask |= (1 << hitIndex);
        fielderMask |= (1 << hitIndex);
        GameApp.game.spawnHitEffect();
        if (ballHitsBat) {
            ballHitsBat = false;
        }
    }

    private boolean hasFielderHit(int index) {
        if ((hitMask & (1 << index)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Adds this fielder's value unless the ball was caught. If every other fielder worth runs is
     * already in fielderMask, it pays each of their values again as a bonus and sets
     * fielderHitDone. The j != index tests exist because recordHit adds this fielder to the mask
     * only afterwards.
     */
    private void awardFielderHit(int zoneSet, int index) {
        if (shotState == 1) {
            return;
        }
        int hitRuns;
        if ((hitRuns = runValues[zoneSet][index]) > 0) {
            bonusRuns += hitRuns;
            GameApp.game.addPopup(ballPos, new StringBuffer().append("+")
                    .append(hitRuns).toString());
            SoundManager.queueTrack(1, 4, false);
        }
        for (int j = 0; j < runValues[zoneSet].length; ++j) {
            if (runValues[zoneSet][j] > 0 && (fielderMask & (1 << j)) == 0 && j != index) {
                return;
            }
        }
        for (int j = 0; j < runValues[zoneSet].length; ++j) {
            // Example at level 2 with values 4, 4, 4, 6: hitting fielder 3 after 0 to 2 pays 6,
            // then 4 + 4 + 4 more, 18 in all.
            if (runValues[CricketGame2.level][j] > 0 && j != index) {
                int left = fielderZones[zoneSet][0] == null ? 0 : fielderZones[zoneSet][0].length;
                int value = runValues[zoneSet][j];
                bonusRuns += value;
                if (j < left) {
                    hitPoint[0] = (fielderZones[zoneSet][0][j][0] + fielderZones[zoneSet][0][j][1]) / 2;
                    hitPoint[1] = (fielderZones[zoneSet][0][j][2] + fielderZones[zoneSet][0][j][3]) / 2;
                    hitPoint[2] = fielderZones[zoneSet][0][j][4] / 2;
                    GameApp.game.addPopup(hitPoint, new StringBuffer().append("+")
                            .append(value).toString());
                } else if (fielderZones[zoneSet][1] != null) {
                    hitPoint[0] = fielderZones[zoneSet][1][j - left][0];
                    hitPoint[1] = fielderZones[zoneSet][1][j - left][1];
                    hitPoint[2] = fielderZones[zoneSet][1][j - left][3] / 2;
                    GameApp.game.addPopup(hitPoint, new StringBuffer().append("+")
                            .append(value).toString());
                }
            }
        }
        fielderHitDone = true;
    }

    /**
     * Tests every fielder of the current level against the ball, skipping the one hit last. Runs
     * are awarded once per fielder per ball, and any hit is recorded.
     */
    private void checkFielderCollisions() {
        switch (CricketGame2.level) {
            case 0:
                for (int i = 0; i < pitchZones.length; i++) {
                    if (lastFielder != i && bounceOffBat(pitchZones[i])) {
                        if (!hasFielderHit(i)) {
                            awardFielderHit(0, i);
                        }
                        recordHit(i);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < spinZones.length; i++) {
                    if (lastFielder != i && checkEdgeCollision(spinZones[i])) {
                        if (!hasFielderHit(i)) {
                            awardFielderHit(1, i);
                        }
                        recordHit(i);
                    }
                }
                // The two level 1 side walls act as extra fielders numbered 5 and 6. They set the
                // x direction outright and are recorded, but runValues[1] has no entries for them,
                // so they never score.
                if (ballPos[2] < catchZone[4] && ((ballPos[1] > catchZone[2]) || (ballPos[1] < catchZone[3]))) {
                    if (ballPos[0] < catchZone[0] && lastFielder != spinZones.length) {
                        ballVelocity[0] = ballVelocity[0] < 0 ? -ballVelocity[0] : ballVelocity[0];
                        recordHit(spinZones.length);
                    }
                    if (ballPos[0] > catchZone[1] && lastFielder != (spinZones.length + 1)) {
                        ballVelocity[0] = -(ballVelocity[0] < 0 ? -ballVelocity[0] : ballVelocity[0]);
                        recordHit(spinZones.length + 1);
                    }
                }
                break;
            case 2:
                for (int i = 0; i < straightZones.length; i++) {
                    if (lastFielder != i && bounceOffBat(straightZones[i])) {
                        if (!hasFielderHit(i)) {
                            awardFielderHit(2, i);
                        }
                        recordHit(i);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < leftZones.length; i++) {
                    if (lastFielder != i && checkEdgeCollision(leftZones[i])) {
                        if (!hasFielderHit(i)) {
                            awardFielderHit(3, i);
                        }
                        recordHit(i);
                    }
                }
                for (int i = leftZones.length; i < (leftZones.length + rightZones.length); i++) {
                    if (lastFielder != i && bounceOffBat(rightZones[i - leftZones.length])) {
                        if (!hasFielderHit(i)) {
                            awardFielderHit(3, i);
                        }
                        recordHit(i);
                    }
                }
                break;
            case 4:
                for (int i = 0; i < highZones.length; i++) {
                    if (lastFielder != i && checkEdgeCollision(highZones[i])) {
                        if (!hasFielderHit(i)) {
                            awardFielderHit(4, i);
                        }
                        recordHit(i);
                    }
                }
                for (int i = 0; i < lowZones.length; i++) {
                    if (lastFielder != i + highZones.length && bounceOffBat(lowZones[i])) {
                        if (!hasFielderHit(i + highZones.length)) {
                            awardFielderHit(4, i + highZones.length);
                        }
                        recordHit(i + highZones.length);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the ball in flight crosses ambient object index within half its width and below its
     * height, the ball is slowed to a quarter of its y speed. Momentum is filled to 10 and
     * boundaryFlag is set for the state 7 sound.
     */
    private void checkCatchZone(int index) {
        if (CricketGame2.level == -1) {
            return;
        }
        if (shotState == 1) {
            return;
        }
        int dx = ballPos[0] - CricketGame2.ambientPos[index][0] < 0 ? -(ballPos[0] - CricketGame2.ambientPos[index][0]) : ballPos[0] - CricketGame2.ambientPos[index][0];
        int dz = ballPos[2] - CricketGame2.ambientPos[index][2];
        if (dx < CricketGame2.ambientRanges[CricketGame2.level][index][0] / 2 && dz < CricketGame2.ambientRanges[CricketGame2.level][index][1] && ballInFlight) {
            ballVelocity[1] = (ballVelocity[1] < 0 ? -ballVelocity[1] : ballVelocity[1]) / 4;
            CricketGame2.jumpActive = true;
            addMomentum(10);
            GameApp.game.addPopup(ballPos, null);
            boundaryFlag = true;
            if (ballHitsBat) {
                ballHitsBat = false;
            }
        }
    }

    /**
     * One simulation tick for states 4 to 6. It records which side of each plane the ball was on,
     * steps it, then compares sides to catch crossings of the contact plane, the stump plane and
     * the ambient planes in between.
     */
    public final void updateGameLogic() {
        int dt = GameApp2.speedFactor;
        boolean aboveZ0 = lastBallY < ballPosition[1];
        boolean aboveZ1 = lastBallY < stumpTarget[1];
        boolean aboveEdge0 = (CricketGame2.isDemoMode ? false : lastBallY > CricketGame2.ambientPos[0][1]);
        boolean aboveEdge1 = (CricketGame2.isDemoMode ? false : (CricketGame2.ambientPos.length > 1 ? (lastBallY > CricketGame2.ambientPos[1][1]) : false));
        // True when this side is the one allowed to advance: controlMode 0 without a pending hit,
        // or controlMode 1 with one.
        boolean hasUpdated = (controlMode == 0 && !isHitPending) || (controlMode == 1 && isHitPending);
        if (GameData.matchState == 0 || hasUpdated) {
            stepBall(dt);
        }
        recordTrail();
        // In a shared match the advancing side sends throw speed, steering, position and velocity
        // every tick.
        if (GameData.matchState != 0) {
            if (hasUpdated) {
                GameData.sendValue(7, throwSpeed);
                GameData.sendValue(16, curveBias);
                GameData.sendValue(8, ballPos[0]);
                GameData.sendValue(9, ballPos[1]);
                GameData.sendValue(10, ballPos[2]);
                GameData.sendValue(11, ballVelocity[0]);
                GameData.sendValue(12, ballVelocity[1]);
                GameData.sendValue(13, ballVelocity[2]);
            }
            // In controlMode 0 a ball near the bat after contact pauses for the catch decision,
            // sending code 15 with 0 and returning before collisions. In controlMode 1 it ends
            // that pause once the ball is out of reach.
            if (controlMode == 0 && !isHitPending && ballHitsBat && isBallNearStumps() && state > 4) {
                GameData.sendValue(15, 0);
                isHitPending = true;
                return;
            } else if (controlMode == 1 && isHitPending && !isBallNearStumps()) {
                GameData.sendValue(15, 3);
                isHitPending = false;
                return;
            }
        }
        // Collisions run before ground handling, so a deflected velocity is the one that bounces.
        checkFielderCollisions();
        updateBallMovement();
        boolean belowZ0 = ballPos[1] > ballPosition[1];
        boolean belowZ1 = ballPos[1] > stumpTarget[1];
        boolean belowEdge0 = (CricketGame2.isDemoMode ? false : ballPos[1] < CricketGame2.ambientPos[0][1]);
        boolean belowEdge1 = (CricketGame2.isDemoMode ? false : (CricketGame2.ambientPos.length > 1 ? (ballPos[1] < CricketGame2.ambientPos[1][1]) : false));
        if (aboveEdge0 && belowEdge0) {
            checkCatchZone(0);
        }
        if (aboveEdge1 && belowEdge1) {
            checkCatchZone(1);
        }
        // The ball crossed the contact line this tick.
        if (aboveZ0 && belowZ0) {
            if (!isPlayerBatting) {
                if (CricketGame2.batPowerBar.mode == 0) {
                    ballHitFlag = true;
                }
                if (CricketGame2.batPowerBar.mode == 1) {
                    isCaughtFlag = true;
                    CricketGame2.batPowerBar.setAlert();
                }
            }
            // A slow throw in power-bar mode 2 sets the slow ball flag.
            if (CricketGame2.batPowerBar.mode == 2 && throwSpeed < 16384) {
                slowBallFlag = true;
            }
            // The contact window spans 0.65 in x, ending 0.15 left of ballPosition's x, and is
            // 1.25 high.
            batMeter = ballPosition[0] - edgeOffset;
            ballLift = ballPosition[0] - edgeOffset - creaseHalfWidth;
            projectBallPosition(shotPosition, ballPosition[1]);
            lastTrail = trailIndex;
            // A hit counts only when the projected point falls inside the window and the throw
            // speed is positive or the player is batting. State 4 sets throwSpeed to -1.0, so it
            // starts out failing that test.
            if (shotPosition[0] > ballLift && shotPosition[0] < batMeter && shotPosition[2] < heightLimit && (throwSpeed > 0 || isPlayerBatting)) {
                int t = shotPosition[0] - (batMeter + ballLift) / 2;
                // The centre offset as a fraction of 0.65, roughly -0.5..0.5. A point 0.13 right
                // of centre gives t_u = 0.2 (13107) and, by the factor below, an angle of -419424.
                int t_u = (int) (((long) t << 16) / creaseHalfWidth);
                for (int i = 0; i < 3; i++) {
                    ballPos[i] = shotPosition[i];
                }
                // Wide and straight balls struck too far from centre become penalty-free edges
                // launched by launchBall.
                if ((isWideMode && (t_u < 0 ? -t_u : t_u) > wideSideLimit)
                        || (isStraightBall && (t_u < 0 ? -t_u : t_u) > straightSideLimit)
                        || (isWideMode && isStraightBall && (t_u < 0 ? -t_u : t_u) > combinedSideLimit)) {
                    launchBall(-(((t_u ^ -2097152) & 0x8000000) != 0 ? -(int) (-t_u * -2097152L >> 16) : (int) (t_u * -2097152L >> 16)), false);
                    setState(6);
                } else {
                    int a;
                    // Steered shots use the smaller factor -1310720, since launchDelivery adds its
                    // own offset.
                    if (curveBias == -999) {
                        a = ((t_u ^ -2097152) & 0x8000000) != 0 ? -(int) (-t_u * -2097152L >> 16) : (int) (t_u * -2097152L >> 16);
                    } else {
                        a = ((t_u ^ -1310720) & 0x8000000) != 0 ? -(int) (-t_u * -1310720L >> 16) : (int) (t_u * -1310720L >> 16);
                    }
                    launchDelivery(a);
                    setState(5);
                }
            } else {
                // Past the window there is a 0.5-wide strip to the right. A ball there becomes a
                // penalised edge.
                targetOffset = ballPosition[0] + sideRange;
                if (shotPosition[0] > batMeter && shotPosition[0] < targetOffset && shotPosition[2] < heightLimit) {
                    int t = shotPosition[0] - (batMeter + targetOffset) / 2;
                    int t_u = (int) (((long) t << 16) / sideRange);
                    int a = ((t_u ^ -2097152) & 0x8000000) != 0 ? -(int) (-t_u * -2097152L >> 16) : (int) (t_u * -2097152L >> 16);
                    for (int i = 0; i < 3; i++) {
                        ballPos[i] = shotPosition[i];
                    }
                    launchBall(a, true);
                    setState(6);
                }
                // A ball not yet struck that crosses the stump plane is resolved as bowled, near
                // miss or wide.
                if (aboveZ1 && belowZ1 && !this.ballInFlight) {
                    resolveDeadBall();
                }
            }
        } else if (aboveZ1 && belowZ1 && !this.ballInFlight) {
            resolveDeadBall();
        }
        // Saves y for the next tick's crossing tests.
        lastBallY = ballPos[1];
    }

    /**
     * Projects the ball onto the stump plane. Within 0.35 of centre and below 1.0 it is bowled;
     * within 0.7 it is a near miss; farther out it is wide. An x of 0.5 gives a near miss.
     */
    private void resolveDeadBall() {
        projectBallPosition(stumpPosition, stumpTarget[1]);
        lastTrail = trailIndex;
        if ((stumpPosition[0] < 0 ? -stumpPosition[0] : stumpPosition[0]) < lowCatchHeight && stumpPosition[2] < fullDistance) {
            shotState = 2;
            CricketGame2.bowlState = 6;
            CricketGame2.bowlerFrame = randomBetween(0, 2);
            setState(6);
            SoundManager.queueTrack(1, 1, false);
            GameApp.game.spawnHitEffect();
            return;
        }
        if ((stumpPosition[0] < 0 ? -stumpPosition[0] : stumpPosition[0]) < shortDistance) {
            shotState = 3;
            SoundManager.queueTrack(1, 6, false);
        } else {
            shotState = 4;
        }
        setState(6);
    }

    /**
     * Clears scores, counters and controls for a new match and puts the ball and bat at their
     * start points. gameMode 3 starts ballsInOver at 2, so one more dismissal ends the over.
     */
    public final void startLevel() {
        Statistics.resetStats();
        ballsInOver = GameData.gameMode == 3 ? 2 : 0;
        wicketCount = 0;
        extraCount = 0;
        runTotals[0] = 0;
        runTotals[1] = 0;
        ballsBowled = 0;
        fielderMask = 0;
        fieldChangeCount = 0;
        // Practice mode takes GameData.practiceMode. Otherwise matchState 2 starts this side in
        // controlMode 1.
        controlMode = GameData.gameMode == 2 ? GameData.practiceMode : (GameData.matchState == 2) ? 1 : 0;
        timer = 3000;
        overComplete = false;
        aimAngle = 32768;
        batPower = 32768;
        batCameraAngle = 32768;
        wobble = 32768;
        trajectoryShift = 32768;
        ballPosition[0] = releasePoint[0];
        ballPosition[1] = releasePoint[1];
        ballPosition[2] = releasePoint[2];
        batPosition[0] = batStartPoint[0];
        batPosition[1] = batStartPoint[1];
        batPosition[2] = batStartPoint[2];
        isAwaitingInput = (GameData.matchState == 0);
        momentum = 0;
        pressure = 0;
        if (CricketGame2.isDemoMode) {
            setState(9);
        } else {
            setState(0);
        }
    }

    /**
     * Counts HOWZAT! and BOWLED OUT! results. At 3 the over ends and the counter resets, keeping
     * ballsInOver in 0..2 for the tables indexed by it. Practice mode never counts.
     */
    private void countBall() {
        if (GameData.gameMode == 2) {
            return;
        }
        ++ballsInOver;
        isAwaitingInput = (GameData.matchState == 0);
        if (ballsInOver == 3) {
            endOver();
            ballsInOver = 0;
        }
    }

    /**
     * Writes innings statistics and sets overComplete, so the next state 0 runs endInnings. It
     * forces ballsBowled to at least 1 so the divisions below cannot divide by zero.
     */
    private void endOver() {
        if (ballsBowled == 0) {
            ballsBowled = 1;
        }
        Statistics.runs[controlMode] = runTotals[controlMode];
        // Runs per six balls: 30 runs in 12 balls gives 6 * 2.5 = 15.0 in fixed point.
        Statistics.economy[1 - controlMode] = 6 * (int) (((long) (runTotals[controlMode] < 0 ? -(-runTotals[controlMode] << 16) : runTotals[controlMode] << 16) << 16)
                / (ballsBowled < 0 ? -(-ballsBowled << 16) : ballsBowled << 16));
        Statistics.bowlsPerOut[1 - controlMode] = ballsInOver > 0 ? (int) (((long) (ballsBowled < 0 ? -(-ballsBowled << 16) : ballsBowled << 16) << 16) / (ballsInOver < 0 ? -(-ballsInOver << 16) : ballsInOver << 16)) : 0;
        Statistics.strikeRate[controlMode] = 100 * (Statistics.sixes[controlMode] + Statistics.fours[controlMode]) / ballsBowled;
        Statistics.targets[controlMode] = fieldChangeCount;
        Statistics.bowls[1 - controlMode] = ballsBowled;
        Statistics.wickets[1 - controlMode] = ballsInOver - wicketCount;
        Statistics.catches[1 - controlMode] = wicketCount;
        if (GameData.gameMode == 3) {
            if (ballsInOver == 2) {
                CricketGame2.clearBallFlag();
                timer = 3000;
            } else {
                CricketGame2.clearBallFlag();
                timer = 3000;
            }
        } else if (extraCount >= 1 || GameData.gameMode == 2) {
            CricketGame2.clearBallFlag();
            timer = 3000;
        }
        overComplete = true;
        isAwaitingInput = (GameData.matchState == 0);
    }

    /**
     * Resets per-innings counters and counts the finished innings in extraCount. Except in
     * gameModes 2 and 3, it swaps controlMode so the sides change roles.
     */
    private void endInnings() {
        ballsInOver = 0;
        wicketCount = 0;
        ballsBowled = 0;
        momentum = 0;
        pressure = 0;
        isBigHit = false;
        isWideMode = false;
        ++extraCount;
        fielderMask = 0;
        fieldChangeCount = 0;
        innsFlag = true;
        overComplete = false;
        if (GameData.gameMode == 3) {
            return;
        }
        if (GameData.gameMode == 2) {
            return;
        }
        if (controlMode == 1) {
            controlMode = 0;
        } else {
            controlMode = 1;
        }
    }

    /**
     * Enters newState and does its entry work. Some states chain into others: state 0 may jump to
     * 2, and state 7 may call state 8 partway through.
     */
    public final void setState(int newState) {
        // Clears bit 0x10 of the shared key state on every transition.
        GameScreenBase.keyState &= ~0x10;
        // Ignores a repeat request for state 7 while already in it, so the scoring below cannot
        // run twice.
        if (state == 7 && newState == 7) {
            return;
        }
        state = newState;
        stateTime = 0;
        String msg;
        switch (state) {
            case 0:
                SoundManager.queueStop(1);
                stateDuration = 65536;
                wobble = 32768;
                trajectoryShift = 32768;
                aimAngle = 32768;
                batPower = 32768;
                innsFlag = false;
                // An innings ended on the previous ball is wrapped up here, before the new ball's
                // counters are set.
                if (overComplete) {
                    endInnings();
                }
                if (GameData.matchState != 0) {
                    batterScore = 0;
                    bowlerScore = 0;
                } else if (controlMode == 0) {
                    batterScore = 0;
                    bowlerScore = 1;
                } else {
                    batterScore = 1;
                    bowlerScore = 0;
                }
                ++ballsBowled;
                trailIndex = 0;
                shotCount = -1;
                bonusRuns = 0;
                shotState = -1;
                boundaryFlag = false;
                isHitPending = false;
                isCaughtFlag = false;
                ballHitFlag = false;
                slowBallFlag = false;
                missedFlag = false;
                edgeFlag = false;
                // A full momentum or pressure bar turns into a big hit or wide mode for this ball
                // only. State 7 consumes both.
                isBigHit = (momentum == 10);
                isWideMode = (pressure == 10);
                if (GameData.gameMode == 3 && Session.selectedIndex == 12 && ballsBowled == 3) {
                    isWideMode = true;
                }
                isWicket = false;
                ballHitsBat = false;
                isOutFlag = false;
                ballInFlight = false;
                // fielderMask is cleared only once awardFielderHit has paid out every fielder.
                if (fielderHitDone) {
                    fielderMask = 0;
                    fielderHitDone = false;
                }
                hitMask = 0;
                lastFielder = -1;
                batPosition[0] = batStartPoint[0];
                batPosition[1] = batStartPoint[1];
                batPosition[2] = batStartPoint[2];
                swingScale = 65536;
                spinScale = 65536;
                dropScale = 65536;
                curveBias = -999;
                isPlayerBatting = (GameData.matchState == 0 && controlMode == 1) || CricketGame2.isDemoMode;
                isPlayerBowling = (GameData.matchState == 0 && controlMode == 0) || CricketGame2.isDemoMode;
                CricketGame2.resetCamera();
                if (GameData.matchState != 0) {
                    GameData.sendValue(14, packedState());
                }
                // In local play with no wait for input, the ball goes straight to placement. The
                // camera is set for state 0 first, and the return skips the second camera call.
                if (!isAwaitingInput && !CricketGame2.isDemoMode && GameData.matchState == 0) {
                    CricketGame2.setupLevelCamera(newState);
                    setState(2);
                    return;
                }
                break;
            case 2:
                // controlMode 0 lets state 2 end on its first update; otherwise it waits 4.0.
                stateDuration = controlMode == 0 ? 0 : (4 * 65536);
                if (isPlayerBowling) {
                    batAngle = computeFieldPlacement(chooseBallType());
                } else {
                    batAngle = 32768;
                }
                isStraightBall = false;
                shotResolved = false;
                innsFlag = false;
                break;
            case 3:
                stateDuration = ((2 * 65536) + 65536 / 2);
                batCameraAngle = 32768;
                innsFlag = false;
                // A placement within 0.05 of centre is bowlType 2, one below is 0, and one above
                // is 1. For batAngle 0.95 the offset is 0.45, giving type 1.
                if ((batAngle - 32768 < 0 ? -(batAngle - 32768) : batAngle - 32768) < swingThreshold) {
                    bowlType = 2;
                } else {
                    bowlType = batAngle < 32768 ? 0 : 1;
                }
                if (isPlayerBowling) {
                    updateFieldPositions();
                    if (Session.selectedIndex >= 10) {
                        int remaining = (15 - Session.selectedIndex);
                        int thres = remaining < 0 ? -(-remaining << 16) : (remaining << 16);
                        // A spin re-roll of the field is armed with chance about 0.5 / (15 -
                        // selectedIndex). Index 13 gives about one in four and index 10 about one
                        // in ten. spinCount picks when in state 3 it fires, between 0.5 and 0.75
                        // progress.
                        if (randomBetween(0, thres) < 32768) {
                            hasSpinFlag = true;
                            spinCount = randomBetween(32768, 49152);
                        }
                    }
                }
                if (isPlayerBatting) {
                    updateSwing();
                    updateBatAngle();
                }
                break;
            case 4:
                resetBallState();
                initBallPlan();
                // Negative until something sets a real throw speed, which blocks contact in
                // updateGameLogic when the player is not batting.
                throwSpeed = -65536;
                if (isPlayerBatting) {
                    updateBatAngle();
                    curveBias = findInterceptor(CricketGame2.level);
                    // A centre ball at higher selectedIndex that got no steering, or straight
                    // steering, is sent randomly left or right.
                    if ((curveBias == -999 || curveBias == 0)
                            && isStraightBall && Session.selectedIndex > 5) {
                        curveBias = randomBetween(0, 1) == 0 ? -1 : 1;
                    }
                }
                break;
            case 5:
                stateDuration = 65536;
                break;
            case 6:
                stateDuration = 65536;
                break;
            case 7:
                stateDuration = 3 * 65536;
                isWicket = false;
                ballHitsBat = false;
                isAwaitingInput = false;
                // Wide mode lasts one ball and empties the pressure bar.
                if (isWideMode) {
                    isWideMode = false;
                    pressure = 0;
                }
                // Counts completed 50-run blocks before scoring, so crossing a multiple of 50,
                // such as 48 to 52, shows the hint.
                int prevScore = runTotals[controlMode] / 50;
                msg = "";
                switch (shotState) {
                    case 0:
                        msg = new StringBuffer().append("RUNS: ").append(shotCount).toString();
                        if (shotCount == 4) {
                            Statistics.fours[controlMode]++;
                        }
                        if (shotCount == 6) {
                            Statistics.sixes[controlMode]++;
                        }
                        // A big hit doubles shotCount after the four or six has been counted. A 4
                        // with 3 bonus runs adds 8 + 3 = 11.
                        if (isBigHit) {
                            shotCount *= 2;
                            msg = new StringBuffer().append(msg).append("X2").toString();
                        }
                        runTotals[controlMode] += shotCount + bonusRuns;
                        // A dot ball that is not out adds 2 pressure, plus 1 for a bowling player
                        // at selectedIndex 9 or more.
                        if (shotCount == 0 && bonusRuns == 0 && !isOutFlag) {
                            pressure += 2;
                            pressure = pressure < 0 ? 0 : pressure > 10 ? 10 : pressure;
                            if (isPlayerBowling && Session.selectedIndex >= 9) {
                                pressure += 1;
                                pressure = pressure < 0 ? 0 : pressure > 10 ? 10 : pressure;
                            }
                        }
                        if (bonusRuns > 0 || shotCount > 6 || boundaryFlag) {
                            SoundManager.queueTrack(1, 7, false);
                        }
                        break;
                    case 1:
                        msg = "HOWZAT!";
                        bonusRuns = 0;
                        // The nested setState(8) leaves state at 8, but the rest of this case
                        // still runs afterwards, and the trailing camera call receives 7.
                        countBall();
                        if (GameData.replays3D && !CricketGame2.isDemoMode) {
                            setState(8);
                        }
                        break;
                    case 2:
                        msg = "BOWLED OUT!";
                        bonusRuns = 0;
                        countBall();
                        if (GameData.replays3D && !CricketGame2.isDemoMode) {
                            setState(8);
                        }
                        SoundManager.queueTrack(1, 7, false);
                        break;
                    case 3:
                        msg = "NEAR MISS!";
                        bonusRuns = 0;
                        pressure += 3;
                        pressure = pressure < 0 ? 0 : pressure > 10 ? 10 : pressure;
                        if (isPlayerBowling && Session.selectedIndex >= 8) {
                            pressure += 1;
                            pressure = pressure < 0 ? 0 : pressure > 10 ? 10 : pressure;
                        }
                        if (GameData.replays3D && !CricketGame2.isDemoMode) {
                            setState(8);
                        }
                        break;
                    case 4:
                        msg = "WIDE BALL!";
                        bonusRuns = 0;
                        ++runTotals[controlMode];
                        if (!CricketGame2.isDemoMode) {
                            // The wide does not use up a ball, since state 0 increments the count
                            // again.
                            --ballsBowled;
                        }
                        addMomentum(1);
                        break;
                    default:
                        break;
                }
                CricketGame2.showScoreText(msg);
                if (prevScore != (runTotals[controlMode] / 50)) {
                    CricketGame2.showHint = true;
                }
                // A big hit uses up full momentum unless it was wide or touched an ambient object.
                if (isBigHit) {
                    if (shotState != 4) {
                        if (momentum == 10 && !boundaryFlag) {
                            momentum = 0;
                        }
                    }
                    isBigHit = false;
                }
                // The innings already ended on this ball.
                if (overComplete) {
                    break;
                }
                // In the second innings, passing the other side's total ends it early. Otherwise
                // the innings ends at the length limit, or after three demo balls.
                if (extraCount == 1 && runTotals[controlMode] > runTotals[1 - controlMode]) {
                    endOver();
                } else if (ballsBowled >= oversPerDifficulty[GameData.gameMode]) {
                    endOver();
                } else if (CricketGame2.isDemoMode && ballsBowled >= 3) {
                    endOver();
                }
                break;
            case 9:
                stateDuration = 10 * 65536;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                stateDuration = 5 * 65536;
                break;
            default:
                break;
        }
        // Every transition not cut short above ends by setting up the camera for the requested
        // state.
        CricketGame2.setupLevelCamera(newState);
    }

    /**
     * Derives batCameraAngle and isStraightBall from aim and placement. A bowling player with
     * placement more than 0.125 off centre gets 0.5 - aim, scaled by 7/8 and pushed 0.125 outward.
     * The result is then scaled by how far batAngle sits from 0.5. Aim 0.3 with batAngle 0.8 gives
     * 0.3 * 0.6 + 0.5 = 0.68.
     */
    private void updateCameraAngle() {
        if (isPlayerBowling && (batAngle - 32768 < 0 ? -(batAngle - 32768) : batAngle - 32768) > 8192) {
            batCameraAngle = 65536 - aimAngle - 32768;
            if (batCameraAngle < 0) {
                batCameraAngle = batCameraAngle * 7 / 8 - 8192;
            } else {
                batCameraAngle = batCameraAngle * 7 / 8 + 8192;
            }
        } else if (aimAngle < 0x8000) {
            batCameraAngle = 0x8000;
        } else {
            batCameraAngle = 0x8000 - 0x10000;
        }
        int swingAmount = batAngle > swingLimit ? (int) (((long) (batAngle - swingLimit) << 16) / (65536 - swingLimit))
                : (int) (((long) (swingLimit - batAngle) << 16) / swingLimit);
        swingAmount = swingAmount < 0 ? 0 : swingAmount > 65536 ? 65536 : swingAmount;
        batCameraAngle = (((swingAmount ^ batCameraAngle) & 0x8000000) != 0 ? -(int) ((long) -swingAmount * batCameraAngle >> 16) : (int) ((long) swingAmount * batCameraAngle >> 16)) + 32768;
        isStraightBall = (batAngle - 32768 < 0 ? -(batAngle - 32768) : batAngle - 32768) < swingThreshold;
    }

    public final void exitToMenu() {
        if (CricketGame2.isDemoMode) {
            if (GameData.tutorialSeen) {
                GameData.tutorialSeen = false;
                GameApp.showScreen(GameData.gameSelectMenu);
                return;
            }
            GameApp.showScreen(GameData.helpMenu);
            return;
        }
        if (GameData.gameMode == 3) {
            GameApp.screen.onSurvivalEnd(ballsInOver == 2);
            if (ballsInOver == 2) {
                SoundManager.queueTrack(0, 4, false);
                return;
            }
            SoundManager.queueTrack(0, 2, true);
            return;
        }
        GameApp.showScreen(GameData.helpScreen);
        SoundManager.queueTrack(0, 2, true);
    }

    /**
     * Per-frame driver. It advances stateTime, runs the current state's update and moves to the
     * next state when its duration or condition is met. While input is locked it only counts timer
     * down toward exitToMenu.
     */
    public final void updateState() {
        int dt = GameApp2.speedFactor;
        stateTime += dt;
        boolean validStateUpdate;
        if (shotState == 1) {
            phaseTimer -= GameApp2.deltaTime;
        }
        if (CricketGame2.inputLocked) {
            timer -= GameApp2.deltaTime;
            if (timer < 0) {
                exitToMenu();
            }
            return;
        }
        buildBoundingBoxes();
        switch (state) {
            case 0:
                if (CricketGame2.isDemoMode && stateTime > stateDuration) {
                    setState(2);
                    return;
                }
                break;
            case 1:
                return;
            case 2:
                updateCameraAngle();
                if (isPlayerBowling && stateTime > stateDuration) {
                    setState(3);
                    return;
                }
                break;
            case 3: {
                // Run-up progress is 0..1 over 2.5. Halfway, the bat's y is -8.95 + 0.5 * 4 =
                // -6.95.
                int progress = (int) (((long) stateTime << 16) / stateDuration);
                batPosition[0] = batStartPoint[0] + (((progress ^ batEndPoint[0] - batStartPoint[0]) & 0x8000000) != 0
                        ? -(int) ((long) -progress * (batEndPoint[0] - batStartPoint[0]) >> 16)
                        : (int) ((long) progress * (batEndPoint[0] - batStartPoint[0]) >> 16));
                batPosition[1] = batStartPoint[1] + (((progress ^ batEndPoint[1] - batStartPoint[1]) & 0x8000000) != 0
                        ? -(int) ((long) -progress * (batEndPoint[1] - batStartPoint[1]) >> 16)
                        : (int) ((long) progress * (batEndPoint[1] - batStartPoint[1]) >> 16));
                updateCameraAngle();
                updateBatAngle();
                // The armed re-roll fires once, when progress passes spinCount.
                if (hasSpinFlag && progress > spinCount) {
                    updateFieldPositions();
                    hasSpinFlag = false;
                }
                if (stateTime > stateDuration) {
                    setState(4);
                    return;
                }
                break;
            }
            case 4:
                // Camera 0.68 gives (1.36 - 1) * 6 = 2.16.
                yawAmount = batCameraAngle * 2 - 65536;
                yawAmount = ((yawSmoothing ^ yawAmount) & 0x8000000) != 0 ? -(int) ((long) -yawSmoothing * yawAmount >> 16) : (int) ((long) yawSmoothing * yawAmount >> 16);
                // In a shared match with controlMode 1, this side does not run ball logic before
                // contact.
                if (GameData.matchState != 0 && controlMode != 0) {
                    break;
                }
                updateGameLogic();
                return;
            case 5:
            case 6:
                validStateUpdate = (GameData.matchState == 0) || (controlMode == 0 && !isHitPending) || (controlMode == 1 && isHitPending);
                if (validStateUpdate) {
                    updateGameLogic();
                }
                // Scoring starts after more than five contacts, or at once after a catch once
                // phaseTimer has run out.
                if ((state < 7) && (phase > 5) && (shotState != 1 || phaseTimer < 0)) {
                    setState(7);
                }
                // The bat moves after the logic tick, following the pushVelocity set at launch.
                batPosition[0] = batPosition[0] + (((pushVelocity[0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -pushVelocity[0] * dt >> 16) : (int) ((long) pushVelocity[0] * dt >> 16));
                batPosition[1] = batPosition[1] + (((pushVelocity[1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -pushVelocity[1] * dt >> 16) : (int) ((long) pushVelocity[1] * dt >> 16));
                return;
            case 7:
                if (CricketGame2.isDemoMode && stateTime > stateDuration) {
                    setState(0);
                }
                break;
            default:
                break;
        }
    }
}
