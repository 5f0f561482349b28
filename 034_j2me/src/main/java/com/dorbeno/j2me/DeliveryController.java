/*
 * Plays out one ball of a bat-and-ball match as a timed state machine and keeps the running
 * innings and match tallies. setState runs each state's setup, and update is called every frame.
 * update advances stateTime, and timers carry play from aiming (2) to run-up (3) to flight (4).
 * updateBall then finds bat, pad or stump contact at the crease and moves play to state 5 or 6,
 * and once ballPhase passes 5, state 7 tallies the result. Flight, bounces and target collisions
 * all write the shared ballPos and ballVel, while rng, skills, the scale fields and the scratch
 * vectors are static and shared by every instance.
 */
package com.dorbeno.j2me;

import com.dorbeno.j2me.game.GameApp;

import java.util.Vector;

/**
 * Runs a single delivery: bowling, batting, ball flight, bounces, scoring targets and the
 * innings bookkeeping. All positions, speeds and ratios are 16.16 fixed-point values.
 */
public final class DeliveryController extends ScaleRatio {
    // RNG state
    public static RandomGenerator rng = new RandomGenerator();
    // Balls per innings for each match type
    public static final int[] ballsPerOver = {24, 24, 999, 3, 12, 999};
    /**
     * Stump plane: checkStumps projects the ball onto y = 10.6 and judges bowled, near miss or
     * wide from the x and height there. It lies 0.5 beyond the crease y of 10.1, so a ball
     * travelling along +y meets the crease test in updateBall first.
     */
    public static final int[] wicketPos = {0, FixedMath.parse("10.6"), 0};
    public static final int[] bowlerPos = {0, FixedMath.parse("-4.95"), 0};
    /**
     * Derived from bowlerPos: 0.5 to its left (-32768) and 1.5 up (65536 + 32768), giving (-0.5,
     * -4.95, 1.5). resetBall puts the ball here, and launchSpeedZ takes this height as the drop
     * the ball must fall.
     */
    public static final int[] releasePos = {bowlerPos[0] - 32768, bowlerPos[1],
            bowlerPos[2] + 65536 + 32768};
    /**
     * Starting value of creasePos, copied there by resetMatch; its y also ends the delivery time
     * that launchBall stores in stateDuration.
     */
    public static final int[] batterPosition = {FixedMath.parse("0.35"), FixedMath.parse("10.1"), 0};
    /**
     * batterPos walks from here to batterEndPos during state 3. Both points share x = bowlerPos x
     * - 1.0 and z = -0.25, and the start lies 4.0 (262144) further back on y, so only y changes
     * during the walk.
     */
    public static final int[] batterStartPos = {bowlerPos[0] - 65536, bowlerPos[1] - 262144, -16384};
    public static final int[] batterEndPos = {bowlerPos[0] - 65536, bowlerPos[1], -16384};
    public static final int pitchLength = FixedMath.parse("3.152");
    /**
     * 10.1 - (-4.95) = 15.05, the y distance from the release point to the batter.
     */
    public static final int pitchDepth = batterPosition[1] - releasePos[1];
    public static final int creaseWidth = FixedMath.parse("0.65");
    public static final int bodyWidth = FixedMath.parse("0.5");
    public static final int creaseMargin = FixedMath.parse("0.15");
    /**
     * Top of the bat and pad windows in updateBall: a crease crossing at height 1.25 or more
     * misses both and can only reach the stump test.
     */
    public static final int ballHeightLimit = FixedMath.parse("1.25");
    public static final int stumpHitRange;
    public static final int edgeRange;
    public static final int heightLimit;
    public static final int halfPitchLength;
    public static final int nearBounceScale;
    public static final int threeQuarterPitchLength;
    public static final int quarterPitchDepth;
    /**
     * Vertical acceleration along z. stepBall adds gravity times the step to the vertical speed,
     * and launchSpeedZ and timeToGround solve the same parabola.
     */
    public static final int gravity;
    // Bounce damping per ground
    public static final int[] speedTable;
    /**
     * Base random spread added to each horizontal velocity component on a bounce; jitterTable
     * scales it per ground.
     */
    public static final int jitter;
    public static final int[] jitterTable;
    public static final int spinJitter;
    /**
     * Radius 4.0 around bowlerPos. A predicted landing inside it makes batterPos chase the ball in
     * hitBall, and a second bounce inside it becomes a catch attempt in handleBounce.
     */
    public static final int catchRange;
    /**
     * Landing distances from the crease that split the runs in handleBounce: under 20 scores 0,
     * under 30 scores 4, and beyond 30 scores 6.
     */
    public static final int shortLength;
    public static final int fullLength;
    /**
     * In a pressureMax shot with no pendingShot, power above 0.85 drives the ball straight along
     * -y at full speed.
     */
    public static final int slowSpeed;
    private static final int speedMin;
    private static final int speedRange;
    private static final int loftFactor;
    /**
     * 0.5 on the lineAim scale. Above it the ball curves in the air in stepBall; at or below it
     * the curl is applied at the first bounce in handleBounce. updateAim also measures lineAim
     * from this point.
     */
    public static final int releaseThreshold;
    /**
     * A lineAim within 0.05 of 0.5 counts as centered and gives bowlType 2.
     */
    public static final int centerTolerance;
    /**
     * Keeps line types 0 and 1 at least 0.051 away from the 0.5 middle in chooseLineAim, so they
     * never fall inside centerTolerance.
     */
    public static final int edgeClamp;
    public static final int bounceFactor;
    /**
     * Delivery speed in launchBall runs from 10 to 14 as lineAim goes from 0 to 1. A centered ball
     * uses wideSpeed (18), and a bigMoment overrides both with strongSpeed (20).
     */
    private static final int minSpeed;
    private static final int maxSpeed;
    private static final int wideSpeed;
    private static final int strongSpeed;
    /**
     * Multiplier that turns shotAngle into spinAmt in update's state 4: shotAngle 0.75 gives (1.5
     * - 1.0) * 6 = 3.0.
     */
    private static final int curlDamping;
    private static final int spinCurl;
    /**
     * Base of the random swingOffset band in updateSwingOffset, before skills[7] shrinks it.
     */
    private static final int runAdjust;
    /**
     * Edge thresholds on the bat contact value in updateBall. Beyond them the ball is deflected
     * instead of hit: 0.25 on a bigMoment, 0.35 when centered, and 0.15 when both hold.
     */
    private static final int catchMargin;
    private static final int sideThreshold;
    private static final int spinThreshold;
    // Ball position
    public int[] creasePos = new int[3];
    /**
     * Position of the running figure. It moves from batterStartPos to batterEndPos in state 3,
     * then by hitDir in states 5 and 6. isNearBowler measures the ball against it.
     */
    public int[] batterPos = new int[3];
    /**
     * x across the pitch, y along it from the release point (-4.95) towards the wicket (10.6), z
     * height with the ground at 0.
     */
    public int[] ballPos = new int[3];
    // Ball velocity
    public int[] ballVel = new int[3];
    /**
     * Set every frame of state 4 from shotAngle; handleBounce adds it, times curlScale, to the
     * sideways speed at the first bounce.
     */
    public int spinAmt;
    /**
     * Landing x and y that hitBall predicts from the new velocity and timeToGround.
     */
    public int[] predictedPos = new int[2];
    /**
     * Velocity that moves batterPos each frame in states 5 and 6. hitBall sets it so batterPos
     * reaches the predicted landing as the ball does, and other paths zero it.
     */
    public int[] hitDir = new int[2];
    /**
     * Aim point of the delivery: launchBall heads the ball towards its x and y, and updateSwing
     * compares its y with the crease.
     */
    public int[] targetPos = new int[3];
    /**
     * Where the ball crossed the crease plane, from projectToPlane; updateBall tests it against
     * the bat and pad windows.
     */
    public int[] candidatePos = new int[3];
    /**
     * Where the ball crossed the stump plane; checkStumps judges the result from its x and height.
     */
    public int zoneRight[] = new int[3];
    /**
     * Window limits set in updateBall. The bat spans batLeft to batRight, 0.65 wide and ending
     * 0.15 left of the crease x; the pad spans batRight to padRight, 0.5 right of the crease x.
     */
    public int batRight = 0;
    public int batLeft = 0;
    public int padRight = 0;
    // Number of bounces/contacts since release
    public int ballPhase = 0;
    /**
     * -999 means no directed shot; otherwise -1, 0 or 1 from chooseShotDirection. hitBall turns
     * the shot angle by pendingShot times 10.0.
     */
    public int pendingShot = -999;
    /**
     * Set in state 0: both are 0 outside gameMode 0; in gameMode 0 they swap with battingSide.
     */
    public int player = 0;
    public int batter = 0;
    /**
     * Outs this innings. onWicket counts them, and the third one ends the innings. resetMatch
     * starts match type 3 at 2, so one out ends it. It also indexes speedMult and speedFactors,
     * which hold 3 entries each.
     */
    public int overBalls = 0;
    /**
     * Catches taken this innings, counted by onCatchAttempt and reported by endInnings both as
     * catches and subtracted from the wickets figure.
     */
    public int wideBalls = 0;
    /**
     * Incremented by startInnings, so 1 marks the second innings, where state 7 ends play once the
     * batting side passes the other score.
     */
    public int inningsCount = 0;
    /**
     * Runs per side, indexed by battingSide.
     */
    public int[] scores = new int[2];
    /**
     * Balls this innings. setState(0) adds one, a wide takes it back outside the tutorial, and
     * state 7 ends the innings when it reaches ballsPerOver for the match type.
     */
    public int ballCount = 0;
    public boolean humanBatting = false;
    public boolean humanBowling = false;
    public boolean pendingSwing = false;
    public int swingStart = 0;
    public boolean releasing = false;
    public boolean gotEdge = false;
    public boolean appealed = false;
    public boolean shotMissed = false;
    public boolean deliveryFlag = false;
    public int battingSide = 0;
    /**
     * -1 until the ball is settled, then 0, 4 or 6 from handleBounce, or 0 from a pad hit or a
     * dropped catch; state 7 doubles it under pressureMax.
     */
    public int runsThisBall = 0;
    /**
     * Target points won this ball by scoreZone; added to the score in state 7 unless the ball
     * ended in an out, near miss or wide.
     */
    public int bonusRuns = 0;
    /**
     * -1 until decided. State 7 reads 0 as runs, 1 as caught, 2 as bowled, 3 as near miss and 4 as
     * wide. A value of 1 also freezes the ball on its next bounce and blocks target points.
     */
    public int ballState = 0;
    /**
     * 0 to 10. Reaching 10 makes the next ball pressureMax, which doubles runs, changes hitBall's
     * launch and keeps target bounces at full speed.
     */
    public int tension = 0;
    /**
     * 0 to 10. It is raised by dot balls and near misses and lowered by a dropped catch. At 10 the
     * next ball is a bigMoment with stronger bowling and more curl.
     */
    public int nerves = 0;
    public boolean hasBonus = false;
    public boolean pressureMax = false;
    public boolean bigMoment = false;
    public boolean centered = false;
    public boolean humanControl = false;
    public boolean hitStumps = false;
    public boolean ballNearBat = false;
    public boolean missedBall = false;
    public boolean reviewed = false;
    // Recent ball trajectory
    public int[][] ballTrail = new int[120][3];
    /**
     * Write slot in ballTrail, reset each ball and clamped to 119, so once the array fills every
     * later point overwrites the last slot.
     */
    public int trailIdx = 0;
    /**
     * Counts down by GameApp2.deltaTime once MatchView.matchOver is set, and finishMatch runs when
     * it goes below 0.
     */
    public int serveTimer = 2000;
    /**
     * Set to 2000 on a catch; update lowers it by deltaTime, and state 7 waits for it to go below
     * 0.
     */
    public int delayTimer = 0;
    /**
     * Control values on a 0 to 1 scale with 0.5 (32768) as the middle; setState(0) and resetMatch
     * return the stance and aim values to it.
     */
    public int stanceX = 32768;
    public int stanceZ = 32768;
    public int aimAngle = 32768;
    public int sideSpin = 32768;
    public int shotAngle = 32768;
    public int lineAim = 32768;
    public int fieldCover = 32768;
    public int swing = 32768;
    public int deflect = 32768;
    public int landX = 32768;
    public int landZ = 32768;
    /**
     * Percent values read by index. [0] to [2] weight the line types, [4] sets accuracy and the
     * spin scales, [5] the catch chance, [6] shot power, [7] narrows swingOffset, and [8] is the
     * chance to aim at a target.
     */
    public static int[] skills;
    /**
     * Weights for the 9 cells of a 3 by 3 landing grid: index % 3 is the column for landX and
     * index / 3 the row for landZ.
     */
    public static int[] shotWeights;
    /**
     * While set, canControl returns true in any game mode; state 2 clears it.
     */
    public static boolean paused;
    public static final int maxSpinScale;
    public static final int minSpin;
    /**
     * Per-ball scales, reset to 1.0 in setState(0) and set from skills[4] by chooseLineAim.
     * spinScale multiplies launch speed, bounceScale the air curve, and curlScale the bounce curl.
     */
    public static int spinScale;
    public static int bounceScale;
    public static int curlScale;
    /**
     * For bowlType 0, a lineAim at or above 0.25 bars the side columns in isTargetAllowed.
     */
    public static final int strikeSpeed;
    private int[] tmpPos = new int[2];
    private static int edgeTopLimit;
    private static int edgeBotLimit;
    private static int edgeAngle;
    private static int[] deflectDir;
    /**
     * Index of the target chooseShotDirection last examined, counted boxes first and then
     * cylinders; -1 when the skills[8] roll skips the search.
     */
    public int zoneIndex = -1;
    private static final int[] shotAngleScale;
    private static final int[] shotBias;
    private static final int spinBias;
    private static final int edgeLimit;
    /**
     * Random lateral shift added to swing, drawn in updateSwingOffset from a band of plus or minus
     * its computed size.
     */
    public static int swingOffset;
    /**
     * Indexed [difficulty][outs]: the fraction of runAdjust added to the swing band when the
     * projected chasing rate exceeds speedMult[outs].
     */
    public static int[][] speedFactors;
    public static int[] speedMult;
    private static int[] tmpVec;
    /**
     * 0 when lineAim is below 0.5, 1 when above, and 2 when within centerTolerance of 0.5; it
     * indexes shotAngleScale and shotBias.
     */
    public int bowlType = 0;
    /**
     * Cleared each ball. Together with battingSide it decides whether updateBall moves the ball
     * outside gameMode 0 and whether a catch attempt is made.
     */
    public boolean lockedOut = false;
    /**
     * Target solids per ground. Cylinders are {x, y, radius, height} and boxes are {maxX, minX,
     * maxY, minY, height}. zonesA, zonesC, zonesE and zonesF are used as cylinders; zonesB, zonesD
     * and zonesG as boxes.
     */
    private static int[][] zonesA;
    /**
     * Ground 1 walls: [0] and [1] are the x limits, [2] and [3] y values, and [4] the wall height.
     */
    private static int[] zoneBounds;
    private static int[][] zonesB;
    private static int[][] zonesC;
    /**
     * On ground 3, a second bounce after a hit with x below -5.0 stops the ball.
     */
    private static int keeperLimit;
    private static int[][] zonesD;
    private static int[][] zonesE;
    private static int[][] zonesF;
    private static int[][] zonesG;
    /**
     * Circle {x, y, radius} for ground 4: a second bounce after a hit inside it stops the ball.
     */
    private static int[] keeperBox;
    // Points per target, by ground
    public static int[][] scoreTable;
    // Target shapes by ground: [0] boxes, [1] cylinders
    public static int[][][][] zoneShapes;
    /**
     * Static scratch vectors for reflect and bounceOffCylinder, shared by every instance, so these
     * calls must not overlap.
     */
    private static int[] reflectOut;
    private static int[] offsetVec;
    private static int[] bounceDir;
    /**
     * Outline point arrays rebuilt by buildShapes, boxes before cylinders, in the same order as
     * the zone indices used for scoring.
     */
    public Vector shotShapes = new Vector();
    /**
     * Bit per target touched this ball, cleared in setState(0); scoreZone only awards a target
     * whose bit is clear.
     */
    public int shotHits = 0;
    /**
     * Bit per target touched since the last completed set. It survives across balls and is cleared
     * only when scoreAnimPending is set, or at a new innings or match.
     */
    public int shotSeen = 0;
    /**
     * Last target touched. checkZones skips it so a ball still inside the same solid does not
     * bounce again each frame, and handleBounce keeps full rolling speed once any target was hit.
     */
    public int lastZone = -1;
    public int zoneHitCount = 0;
    /**
     * Set when a target set is completed; the next setState(0) then clears shotSeen so collection
     * starts again.
     */
    public boolean scoreAnimPending = false;
    private int[] tmpOut = new int[3];
    /**
     * Ball y at the end of the previous updateBall. Comparing it with the new y detects the frame
     * in which the crease or stump plane is crossed.
     */
    private static int prevBallY;
    /**
     * Set by endInnings; the next setState(0) then calls startInnings, and state 7 skips its own
     * end checks while it is set.
     */
    public boolean started = false;

    static {
        FixedMath.parse("0.20");
        stumpHitRange = FixedMath.parse("0.35");
        edgeRange = FixedMath.parse("0.7");
        heightLimit = FixedMath.parse("1.0");
        // Derived lengths: half and three quarters of 3.152, and a quarter of pitchDepth, 15.05 /
        // 4 ≈ 3.76, which updateSwing uses as its full-scale distance.
        halfPitchLength = pitchLength / 2;
        nearBounceScale = FixedMath.parse("0.85");
        threeQuarterPitchLength = pitchLength * 3 / 4;
        quarterPitchDepth = pitchDepth / 4;
        int[][] batZone = {{batterPosition[0] - creaseMargin, batterPosition[1], 0},
                {batterPosition[0] - creaseMargin - creaseWidth, batterPosition[1], 0},
                {batterPosition[0] - creaseMargin - creaseWidth, batterPosition[1], ballHeightLimit},
                {batterPosition[0] - creaseMargin, batterPosition[1], ballHeightLimit}};
        gravity = FixedMath.parse("-9.8");
        // Fractions of 65536 by ground 0 to 4: 32768 keeps half the rebound speed, and 21065 about
        // a third.
        speedTable = new int[]{30427, 37449, 32768, 21065, 37449};
        jitter = FixedMath.parse("0.05");
        // 0.05, 1.0, 0.4, 0.6 and 0.2 for grounds 0 to 4; spinJitter adds 1.25 more on a
        // bigMoment.
        jitterTable = new int[]{jitter, 20 * jitter, 8 * jitter, 12 * jitter, 4 * jitter};
        spinJitter = 25 * jitter;
        catchRange = FixedMath.parse("4");
        FixedMath.parse("0.75");
        shortLength = FixedMath.parse("20");
        fullLength = FixedMath.parse("30");
        slowSpeed = FixedMath.parse("0.85");
        // Shot speed is speedMin plus power times (21.5 - 8), so power 0 gives 8 and power 1.0
        // gives 21.5; loftFactor 8 turns power into upward speed.
        speedMin = FixedMath.parse("8");
        speedRange = FixedMath.parse("21.5");
        loftFactor = FixedMath.parse("8");
        releaseThreshold = FixedMath.parse("0.5");
        centerTolerance = FixedMath.parse("0.05");
        edgeClamp = FixedMath.parse("0.051");
        bounceFactor = FixedMath.parse("0.10");
        minSpeed = FixedMath.parse("10");
        maxSpeed = FixedMath.parse("14");
        wideSpeed = FixedMath.parse("18");
        strongSpeed = FixedMath.parse("20");
        curlDamping = FixedMath.parse("6");
        spinCurl = FixedMath.parse("5");
        runAdjust = FixedMath.parse("0.375");
        catchMargin = FixedMath.parse("0.25");
        sideThreshold = FixedMath.parse("0.35");
        spinThreshold = FixedMath.parse("0.15");
        // Default skill percentages, read by index throughout the CPU choices.
        skills = new int[]{80, 0, 20, 80, 80, 50, 90, 85};
        // By default only cells 3, 6 and 7 carry weight in chooseLandingSpot.
        shotWeights = new int[]{0, 0, 0, 10, 0, 0, 50, 50, 0};
        paused = false;
        maxSpinScale = FixedMath.parse("1.25");
        minSpin = FixedMath.parse("0.20");
        spinScale = 65536;
        bounceScale = 65536;
        curlScale = 65536;
        strikeSpeed = FixedMath.parse("0.25");
        // Thresholds for the dot product in chooseShotDirection, taken from FixedMath.sin at 69.0
        // and 74.0.
        edgeTopLimit = FixedMath.sin(4521984);
        edgeBotLimit = FixedMath.sin(4849664);
        edgeAngle = FixedMath.parse("0.2");
        // Reference direction (0, -1) used for the dot product in chooseShotDirection.
        deflectDir = new int[]{0, -65536};
        // Indexed by bowlType; index 2 is also used for the low-spin case of bowlType 0 in
        // updateSwing, and shotBias[2] = 0 removes the shotAngle term for centered balls.
        shotAngleScale = new int[]{FixedMath.parse("1.0"), FixedMath.parse("1.0"), FixedMath.parse("1.5")};
        shotBias = new int[]{FixedMath.parse("1.5"), FixedMath.parse("1.4"), 0};
        spinBias = FixedMath.parse("-0.05");
        edgeLimit = FixedMath.parse("0.10");
        swingOffset = 0;
        speedFactors = new int[][]{{FixedMath.parse("0.4"), FixedMath.parse("0.2"), FixedMath.parse("0.1")},
                {FixedMath.parse("0.3"), FixedMath.parse("0.15"), FixedMath.parse("0.1")},
                {FixedMath.parse("0.2"), FixedMath.parse("0.1"), FixedMath.parse("0.05")}};
        // Projected-rate ratios per outs (1.0, 1.25, 1.5) that updateSwingOffset compares against.
        speedMult = new int[]{65536, FixedMath.parse("1.25"), FixedMath.parse("1.5")};
        tmpVec = new int[2];
        zonesA = new int[][]{{FixedMath.parse("4.27"), FixedMath.parse("0"), FixedMath.parse("0.4"), FixedMath.parse("3.5")},
                {FixedMath.parse("-4.33"), FixedMath.parse("0"), FixedMath.parse("0.4"), FixedMath.parse("4.0")},
                {FixedMath.parse("-4.0"), FixedMath.parse("-7.3"), FixedMath.parse("1.6"), FixedMath.parse("1.0")},
                {FixedMath.parse("3.75"), FixedMath.parse("-6.8"), FixedMath.parse("1.6"), FixedMath.parse("1.0")},
                {FixedMath.parse("-1.4"), FixedMath.parse("-18.5"), FixedMath.parse("1.5"), FixedMath.parse("2.5")},
                {FixedMath.parse("2.4"), FixedMath.parse("-18.5"), FixedMath.parse("1.5"), FixedMath.parse("2.5")},
                {FixedMath.parse("-3.7"), FixedMath.parse("-13.5"), FixedMath.parse("1.0"), FixedMath.parse("5.0")},
                {FixedMath.parse("-7"), FixedMath.parse("-20.7"), FixedMath.parse("1.5"), FixedMath.parse("2.5")},
                {FixedMath.parse("-9.3"), FixedMath.parse("-18.5"), FixedMath.parse("1.5"), FixedMath.parse("2.5")}};
        zoneBounds = new int[]{FixedMath.parse("-3.76"), FixedMath.parse("4.53"), FixedMath.parse("-5.9"),
                FixedMath.parse("-13.3"), FixedMath.parse("4.0")};
        zonesB = new int[][]{{FixedMath.parse("-1.94"), FixedMath.parse("-4.0"), FixedMath.parse("3.5"), FixedMath.parse("-1.5"), FixedMath.parse("1.4")},
                {FixedMath.parse("5.6"), FixedMath.parse("3.44"), FixedMath.parse("-21.4"), FixedMath.parse("-26"), FixedMath.parse("2.5")},
                {FixedMath.parse("-1.92"), FixedMath.parse("-4.04"), FixedMath.parse("-27"), FixedMath.parse("-32"), FixedMath.parse("2.5")},
                {FixedMath.parse("4.27"), FixedMath.parse("3.72"), FixedMath.parse("1.6"), FixedMath.parse("0.9"), FixedMath.parse("1.3")},
                {FixedMath.parse("6.25"), FixedMath.parse("3.961"), FixedMath.parse("0.164"), FixedMath.parse("-3.971"), FixedMath.parse("1.9")}};
        zonesC = new int[][]{{FixedMath.parse("6.0"), FixedMath.parse("-12.1"), FixedMath.parse("2.4"), FixedMath.parse("3.0")},
                {FixedMath.parse("-5.7"), FixedMath.parse("-17.1"), FixedMath.parse("2.4"), FixedMath.parse("3.0")},
                {FixedMath.parse("-7.2"), FixedMath.parse("-7.6"), FixedMath.parse("2.43"), FixedMath.parse("3.0")},
                {FixedMath.parse("2.83"), FixedMath.parse("-21.935"), FixedMath.parse("1.8"), FixedMath.parse("1.3")}};
        keeperLimit = FixedMath.parse("-5.0");
        zonesD = new int[][]{{FixedMath.parse("-9.4"), FixedMath.parse("-11.7"), FixedMath.parse("-13.7"), FixedMath.parse("-25.6"), FixedMath.parse("2.5")},
                {FixedMath.parse("10.7"), FixedMath.parse("-3.76"), FixedMath.parse("-18.0"), FixedMath.parse("-19.0"), FixedMath.parse("0.4")}};
        zonesE = new int[][]{{FixedMath.parse("4.37"), FixedMath.parse("-2.4"), FixedMath.parse("1.5"), FixedMath.parse("1.5")},
                {FixedMath.parse("5.0"), FixedMath.parse("-15"), FixedMath.parse("1.5"), FixedMath.parse("1.5")},
                {FixedMath.parse("-6.5"), FixedMath.parse("-19.4"), FixedMath.parse("2.8"), FixedMath.parse("3.0")},
                {FixedMath.parse("5.0"), FixedMath.parse("-24.0"), FixedMath.parse("3.0"), FixedMath.parse("2.0")}};
        zonesF = new int[][]{{FixedMath.parse("6.142"), FixedMath.parse("-2.7"), FixedMath.parse("1.34"), FixedMath.parse("1.7")},
                {FixedMath.parse("7.6"), FixedMath.parse("-16.1"), FixedMath.parse("0.8"), FixedMath.parse("1.0")},
                {FixedMath.parse("-22.7"), FixedMath.parse("-23.7"), FixedMath.parse("10.0"), FixedMath.parse("4.8")},
                {FixedMath.parse("-0.6"), FixedMath.parse("-39"), FixedMath.parse("1.0"), FixedMath.parse("3.0")},
                {FixedMath.parse("-13.3"), FixedMath.parse("-33.2"), FixedMath.parse("1.0"), FixedMath.parse("3.0")},
                {FixedMath.parse("4.28"), FixedMath.parse("-35.1"), FixedMath.parse("2.2"), FixedMath.parse("2.2")},
                {FixedMath.parse("5.64"), FixedMath.parse("-12.2"), FixedMath.parse("2.2"), FixedMath.parse("1.2")},
                {FixedMath.parse("10.822"), FixedMath.parse("-31.166"), FixedMath.parse("2.5"), FixedMath.parse("1.8")}};
        zonesG = new int[][]{{FixedMath.parse("-3.3"), FixedMath.parse("-9.0"), FixedMath.parse("-4.43"), FixedMath.parse("-9.1"), FixedMath.parse("2.3")},
                {FixedMath.parse("-7.969"), FixedMath.parse("-17.937"), FixedMath.parse("-15.646"), FixedMath.parse("-19.046"), FixedMath.parse("3.0")},
                {FixedMath.parse("-8.077"), FixedMath.parse("-11.478"), FixedMath.parse("-26.625"), FixedMath.parse("-32.545"), FixedMath.parse("3.0")}};
        keeperBox = new int[]{FixedMath.parse("48"), FixedMath.parse("-42"), FixedMath.parse("40")};
        // Row lengths 9, 5, 4, 6 and 11 match each ground's box count plus cylinder count, boxes
        // first, which is how checkZones numbers the zones.
        scoreTable = new int[][]{{0, 0, 4, 4, 3, 3, 0, 4, 4}, {2, 4, 6, 0, 3}, {4, 4, 4, 6}, {4, 0, 4, 4, 2, 4},
                {3, 4, 3, 0, 0, 0, 0, 0, 6, 4, 6}};
        // Per ground: [0] boxes and [1] cylinders, null where a ground has none;
        // chooseShotDirection and scoreZone walk them in this order.
        zoneShapes = new int[][][][]{{(int[][]) null, zonesA}, {zonesB, (int[][]) null}, {(int[][]) null, zonesC},
                {zonesD, zonesE}, {zonesG, zonesF}};
        reflectOut = new int[2];
        offsetVec = new int[2];
        bounceDir = new int[2];
        prevBallY = 0;
    }

    /**
     * True in gameMode 0, or in any mode while paused is set.
     */
    public static boolean canControl() {
        if (GameSettings.gameMode != 0 && !paused) {
            return false;
        }
        return true;
    }

    /**
     * Rolls 100 - random(0 .. 100 - skills[6]) and subtracts 5, then divides by 100 into fixed
     * point. With skills[6] = 90 the roll is 90..100, giving power 0.85 to 0.95. hitBall uses it
     * when humanBatting is set.
     */
    private static int cpuShotPower() {
        int power = 100 - randomInt(0, 100 - skills[6]);
        power -= 5;
        return (power < 0 ? -(-power << 16) : power << 16) / 100;
    }

    /**
     * A bigMoment on higher selectedIndex values forces type 2, except in match type 3 at index
     * 12. Otherwise a roll 0..sum of skills[0..2] picks by cumulative weight. With the defaults
     * 80, 0 and 20, rolls up to 80 give 0 and the rest give 2, since skills[1] = 0 leaves type 1
     * no room.
     */
    private int chooseLineType() {
        if (bigMoment && VersusScreen.selectedIndex > 5
                && (GameSettings.matchType != 3 || VersusScreen.selectedIndex != 12)) {
            return 2;
        }
        int roll;
        if ((roll = randomInt(0, skills[0] + skills[1] + skills[2])) <= skills[0]) {
            return 0;
        }
        if (roll <= skills[0] + skills[1]) {
            return 1;
        }
        return 2;
    }

    private int chooseLineAim(int type) {
        // First the per-ball scales are set from s = skills[4] / 100: spinScale = 0.5 + s * 0.75,
        // bounceScale = 2s and curlScale = 0.2 + s * 0.8. With skills[4] = 80 they are 1.1, 1.6
        // and 0.84.
        spinScale = ((((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100 ^ maxSpinScale - 32768) & 0x8000000) != 0
                ? -(int) ((long) -((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100) * (maxSpinScale - 32768) >> 16)
                : (int) ((long) ((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100) * (maxSpinScale - 32768) >> 16)) + 32768;
        bounceScale = ((((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100 ^ 0x20000) & 0x8000000) != 0
                ? -(int) (-((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100) * 131072L >> 16)
                : (int) ((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100 * 131072L >> 16)) + 0;
        curlScale = ((((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100 ^ 65536 - minSpin) & 0x8000000) != 0
                ? -(int) ((long) -((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100) * (65536 - minSpin) >> 16)
                : (int) ((long) ((skills[4] < 0 ? -(-skills[4] << 16) : skills[4] << 16) / 100) * (65536 - minSpin) >> 16)) + minSpin;
        // Accuracy roll from 100 - random(0 .. 100 - skills[4]). With 80 it lies in 80..100. Below
        // 80 it is capped at skills[4] + 20.
        int roll = 100 - randomInt(0, 100 - skills[4]);
        if (skills[4] < 80) {
            roll = roll < skills[4] + 20 ? roll : skills[4] + 20;
        }
        // At selectedIndex 1 the first 12 balls are scaled down: on ball 6 the roll is halved.
        if (VersusScreen.selectedIndex == 1 && ballCount < 12) {
            roll = roll * ballCount / 12;
        }
        int normalized = (roll < 0 ? -(-roll << 16) : roll << 16) / 100;
        int result = 0;
        switch (type) {
            // Type 0 maps full accuracy towards 0: normalized 0.9 gives 0.05. The result is kept
            // between 0 and 0.5 - edgeClamp.
            case 0:
                result = (65536 - normalized) / 2;
                if (result < 0) {
                    result = 0;
                } else if (result > 32768 - edgeClamp) {
                    result = 32768 - edgeClamp;
                }
                break;
            // Type 1 mirrors type 0 above the middle: normalized 0.9 gives 0.95, kept between 0.5
            // + edgeClamp and 1.0.
            case 1:
                result = normalized / 2 + 32768;
                if (result < 32768 + edgeClamp) {
                    result = 32768 + edgeClamp;
                } else if (result > 65536) {
                    result = 65536;
                }
                break;
            // Type 2 sits just below the middle: 0.5 - 0.10 * (1 - normalized), so normalized 0.9
            // gives 0.49.
            case 2:
                result = (((bounceFactor ^ -(65536 - normalized)) & 0x8000000) != 0
                        ? -(int) ((long) -bounceFactor * -(65536 - normalized) >> 16)
                        : (int) ((long) bounceFactor * -(65536 - normalized) >> 16)) + 32768;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Index runs over the 3 by 3 landing grid, with index % 3 == 1 as the middle column. Centered
     * balls allow only that column. bowlType 0 bars the first row (indexes 0 to 2) and, when
     * lineAim is 0.25 or more, the side columns. bowlType 1 bars the middle column.
     */
    private boolean isTargetAllowed(int index) {
        if (centered && index % 3 != 1
                || bowlType == 0 && index <= 2
                || bowlType == 1 && index % 3 == 1
                || bowlType == 0 && index % 3 != 1 && lineAim >= strikeSpeed) {
            return false;
        }
        return true;
    }

    private void chooseLandingSpot() {
        // Weighted pick among allowed cells: a roll from 1 to the allowed total is walked down by
        // each allowed weight. When the total is 0 the roll is 0, and the loop stops at cell 0 on
        // its first check.
        int total = 0;
        for (int i = 0; i < 9; i++) {
            if (isTargetAllowed(i)) {
                total += shotWeights[i];
            }
        }
        int roll = total > 0 ? randomInt(1, total) : 0;
        int best;
        for (best = 0; best < 9; best++) {
            if (isTargetAllowed(best)) {
                roll -= shotWeights[best];
            }
            if (roll <= 0) {
                break;
            }
        }
        // 21845 is about a third of 1.0, so the spot is a random point inside the chosen cell:
        // cell 7 gives x in the middle third and z in the top third.
        landX = randomInt(0, 21845) + best % 3 * 21845;
        landZ = randomInt(0, 21845) + best / 3 * 21845;
        // Tighten the target cluster around the centre for weaker bowlers
        if (skills[4] < 75) {
            // Scales landX about 0.5 by (skills[4] + 25) / 100: with skills[4] = 50, a landX of
            // 0.9 becomes 0.5 + 0.4 * 0.75 = 0.8. landZ is left as rolled.
            int spread = (skills[4] + 25 < 0 ? -(-(skills[4] + 25) << 16) : skills[4] + 25 << 16) / 100;
            landX -= 32768;
            landX = ((landX ^ spread) & 0x8000000) != 0 ? -(int) ((long) -landX * spread >> 16)
                    : (int) ((long) landX * spread >> 16);
            landX += 32768;
        }
    }

    /**
     * Picks a side for the CPU shot towards a target not yet collected:
     * 0 straight, -1/1 to a side, -999 for no special shot.
     */
    private int chooseShotDirection(int ground) {
        // A ground of -1 skips the search and returns -999.
        if (ground != -1) {
            // The search runs only when a roll 0..100 does not exceed skills[8]; otherwise
            // zoneIndex is set to -1 as well.
            if (skills[8] < randomInt(0, 100)) {
                zoneIndex = -1;
            } else {
                zoneIndex = 0;
                // zoneIndex counts across boxes and then cylinders, so it matches scoreTable's
                // order. Only targets still clear in shotSeen that carry points are considered.
                for (int kind = 0; kind < 2; kind++) {
                    if (zoneShapes[ground][kind] != null) {
                        for (int p = 0; p < zoneShapes[ground][kind].length; p++) {
                            if ((shotSeen & 1 << zoneIndex) == 0 && scoreTable[ground][zoneIndex] > 0) {
                                if (kind == 0) {
                                    // Box centre is the mean of its two x limits and its two y
                                    // limits, taken relative to the crease.
                                    tmpPos[0] = (zoneShapes[ground][kind][p][0] + zoneShapes[ground][kind][p][1]) / 2;
                                    tmpPos[1] = (zoneShapes[ground][kind][p][2] + zoneShapes[ground][kind][p][3]) / 2;
                                    tmpPos[0] = tmpPos[0] - creasePos[0];
                                    tmpPos[1] = tmpPos[1] - creasePos[1];
                                } else {
                                    tmpPos[0] = zoneShapes[ground][kind][p][0] - creasePos[0];
                                    tmpPos[1] = zoneShapes[ground][kind][p][1] - creasePos[1];
                                }
                                // After normalizing, the product with deflectDir (0, -1) is the
                                // negated y of the unit direction towards the target.
                                Vector2.normalize(tmpPos, tmpPos);
                                int dot = (((tmpPos[0] ^ deflectDir[0]) & 0x8000000) != 0
                                        ? -(int) ((long) -tmpPos[0] * deflectDir[0] >> 16)
                                        : (int) ((long) tmpPos[0] * deflectDir[0] >> 16)) + (((tmpPos[1] ^ deflectDir[1]) & 0x8000000)
                                        != 0 ? -(int) ((long) -tmpPos[1] * deflectDir[1] >> 16)
                                        : (int) ((long) tmpPos[1] * deflectDir[1] >> 16));
                                // A target is accepted when it lies on the same side of the pitch
                                // as aimAngle's offset from 0.5, or when aimAngle is within 0.2 of
                                // the middle. Otherwise the search moves on to the next target.
                                if ((aimAngle - 32768 > 0 ? 1 : aimAngle - 32768 < 0 ? -1 : 0)
                                        == (tmpPos[0] > 0 ? 1 : tmpPos[0] < 0 ? -1 : 0)
                                        || (aimAngle - 32768 < 0 ? -(aimAngle - 32768) : aimAngle - 32768) < edgeAngle) {
                                    // Of the accepted target: above edgeTopLimit returns 0, above
                                    // edgeBotLimit returns -999, and otherwise returns the side
                                    // opposite the target's x sign. The first accepted target
                                    // decides the result.
                                    if (dot > edgeTopLimit) {
                                        return 0;
                                    }
                                    if (dot > edgeBotLimit) {
                                        return -999;
                                    }
                                    return -(tmpPos[0] > 0 ? 1 : tmpPos[0] < 0 ? -1 : 0);
                                }
                            }
                            zoneIndex++;
                        }
                    }
                }
            }
        }
        return -999;
    }

    /**
     * randomInt(0, 100) has 101 outcomes, so skills[5] = 50 catches on 50 of them.
     */
    private static boolean rollCatch() {
        int roll;
        if ((roll = randomInt(0, 100)) < skills[5]) {
            return true;
        }
        return false;
    }

    private void updateSwing() {
        // Base swing is 0.5 minus aimAngle's offset times shotAngleScale[bowlType]: aimAngle 0.75
        // with scale 1.0 gives 0.25.
        swing = -(((aimAngle - 32768 ^ shotAngleScale[bowlType]) & 0x8000000) != 0
                ? -(int) ((long) -(aimAngle - 32768) * shotAngleScale[bowlType] >> 16)
                : (int) ((long) (aimAngle - 32768) * shotAngleScale[bowlType] >> 16)) + 32768;
        // Correction opposite to shotAngle's offset, weighted by shotBias[bowlType]; bowlType 2
        // has weight 0.
        int adjust = -(((shotAngle - 32768 ^ shotBias[bowlType]) & 0x8000000) != 0
                ? -(int) ((long) -(shotAngle - 32768) * shotBias[bowlType] >> 16)
                : (int) ((long) (shotAngle - 32768) * shotBias[bowlType] >> 16));
        // For bowlType 0 the correction fades with how far the target lies before the crease, out
        // to quarterPitchDepth. A target 1.88 short keeps about half, and one at or past the
        // crease keeps none.
        if (bowlType == 0) {
            int t = (int) (((long) (creasePos[1] - targetPos[1] < 0 ? 0
                    : creasePos[1] - targetPos[1] > quarterPitchDepth ? quarterPitchDepth
                    : creasePos[1] - targetPos[1]) << 16) / quarterPitchDepth);
            adjust = ((adjust ^ t) & 0x8000000) != 0 ? -(int) ((long) -adjust * t >> 16) : (int) ((long) adjust * t >> 16);
        }
        // For bowlType 1 the correction is scaled by 0.7 + 0.3 * (1 - sideSpin): 1.0 at sideSpin 0
        // and 0.7 at sideSpin 1.
        if (bowlType == 1) {
            int scale = (((65536 - sideSpin ^ FixedMath.parse("0.3")) & 0x8000000) != 0
                    ? -(int) ((long) -(65536 - sideSpin) * FixedMath.parse("0.3") >> 16)
                    : (int) ((long) (65536 - sideSpin) * FixedMath.parse("0.3") >> 16)) + FixedMath.parse("0.7");
            adjust = ((adjust ^ scale) & 0x8000000) != 0 ? -(int) ((long) -adjust * scale >> 16)
                    : (int) ((long) adjust * scale >> 16);
        }
        swing += adjust;
        swing += spinBias;
        // Low sideSpin on bowlType 0 sets deflect. At 0.3 or less it also replaces swing with the
        // 1.5 scale alone, dropping the correction and spinBias; swingOffset is still added below.
        if (bowlType == 0 && sideSpin <= FixedMath.parse("0.5")) {
            if (sideSpin <= FixedMath.parse("0.3")) {
                deflect = 0;
                swing = -(((aimAngle - 32768 ^ shotAngleScale[2]) & 0x8000000) != 0
                        ? -(int) ((long) -(aimAngle - 32768) * shotAngleScale[2] >> 16)
                        : (int) ((long) (aimAngle - 32768) * shotAngleScale[2] >> 16)) + 32768;
            } else {
                deflect = 65536;
            }
        } else {
            deflect = 32768;
        }
        swing += swingOffset;
        // Swing is clamped to 0..1. At selectedIndex 6 and above, a non-zero bowlType whose swing
        // lies within 0.10 of either end is pulled back to 0.5.
        swing = swing < 0 ? 0 : swing > 65536 ? 65536 : swing;
        if (VersusScreen.selectedIndex >= 6 && bowlType != 0 && (swing < edgeLimit || swing > 65536 - edgeLimit)) {
            swing = 32768;
        }
    }

    private void updateSwingOffset() {
        // Band size is runAdjust * (1 - skills[7]/100): 0.375 * 0.15 ≈ 0.056 with the default 85.
        int mult = 65536 - (skills[7] < 0 ? -(-skills[7] << 16) : skills[7] << 16) / 100;
        swingOffset = ((runAdjust ^ mult) & 0x8000000) != 0 ? -(int) ((long) -runAdjust * mult >> 16)
                : (int) ((long) runAdjust * mult >> 16);
        // After 6 balls, outside match type 2, side 1's projected innings total (scores[1] *
        // ballsPerOver / ballCount) is divided by scores[0]. For example, 20 runs after 12 of 24
        // balls projects 40; against 30 that is 1.33, which beats speedMult[1] = 1.25 and widens
        // the band.
        if (ballCount > 6 && GameSettings.matchType != 2 && scores[0] > 0
                && (int) (((long) (scores[1] * ballsPerOver[GameSettings.matchType] / ballCount) << 16) / scores[0])
                > speedMult[overBalls]) {
            swingOffset += ((runAdjust ^ speedFactors[GameSettings.difficulty][overBalls]) & 0x8000000) != 0
                    ? -(int) ((long) -runAdjust * speedFactors[GameSettings.difficulty][overBalls] >> 16)
                    : (int) ((long) runAdjust * speedFactors[GameSettings.difficulty][overBalls] >> 16);
        }
        // The final offset is uniform within plus or minus the band.
        swingOffset = randomInt(-swingOffset, swingOffset);
    }

    /** Creates the controller and randomizes its seed. */
    public DeliveryController() {
        // Every new instance reseeds the shared static rng from the clock.
        int seed = (int) System.currentTimeMillis();
        rng.setSeed(seed);
    }

    /** Returns a random integer from min to max inclusive. */
    public static final int randomInt(int min, int max) {
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    /** Resets the ball to the release point with zero velocity. */
    public final void resetBall() {
        ballPos[0] = releasePos[0];
        ballPos[1] = releasePos[1];
        ballPos[2] = releasePos[2];
        ballVel[0] = 0;
        ballVel[1] = 0;
        ballVel[2] = 0;
        spinAmt = 0;
        ballPhase = 0;
    }

    // Vertical launch speed that brings the ball down after the given flight time
    private static int launchSpeedZ(int time) {
        int height = releasePos[2];
        int drop = ((gravity ^ time) & 0x8000000) != 0 ? -(int) ((long) -gravity * time >> 16)
                : (int) ((long) gravity * time >> 16);
        return -((int) (((long) height << 16) / time)
                + (((drop ^ 0x8000) & 0x8000000) != 0 ? -(int) (-drop * 32768L >> 16) : (int) (drop * 32768L >> 16)));
    }

    // Time until the ball reaches the ground
    private int timeToGround() {
        int height = ballPos[2];
        int grav = gravity;
        int velZ = ballVel[2];
        return (int) (((long) (-velZ - FixedMath.sqrt((((velZ ^ velZ) & 0x8000000) != 0
                ? -(int) ((long) -velZ * velZ >> 16)
                : (int) ((long) velZ * velZ >> 16))
                - 2 * (((grav ^ height) & 0x8000000) != 0 ? -(int) ((long) -grav * height >> 16)
                : (int) ((long) grav * height >> 16)))) << 16) / grav);
    }

    private void launchBall(int aim) {
        // Speed rises from 10 to 14 with aim, for example 12 at aim 0.5, and is then multiplied by
        // spinScale.
        int speed = centered ? wideSpeed
                : minSpeed + (((aim ^ maxSpeed - minSpeed) & 0x8000000) != 0
                ? -(int) ((long) -aim * (maxSpeed - minSpeed) >> 16)
                : (int) ((long) aim * (maxSpeed - minSpeed) >> 16));
        if (bigMoment) {
            speed = strongSpeed;
        }
        int scaled = ((spinScale ^ speed) & 0x8000000) != 0 ? -(int) ((long) -spinScale * speed >> 16)
                : (int) ((long) spinScale * speed >> 16);
        // Horizontal heading to targetPos. The value returned by normalize is used as the
        // distance, so flight time is distance over speed: 15 units at speed 12 takes 1.25. vz is
        // then set so the ball lands there after that time.
        tmpVec[0] = targetPos[0] - releasePos[0];
        tmpVec[1] = targetPos[1] - releasePos[1];
        int flightTime = (int) (((long) Vector2.normalize(tmpVec, tmpVec) << 16) / scaled);
        ballVel[0] = ((tmpVec[0] ^ scaled) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[0] * scaled >> 16)
                : (int) ((long) tmpVec[0] * scaled >> 16);
        ballVel[1] = ((tmpVec[1] ^ scaled) & 0x8000000) != 0 ? -(int) ((long) -tmpVec[1] * scaled >> 16)
                : (int) ((long) tmpVec[1] * scaled >> 16);
        ballVel[2] = launchSpeedZ(flightTime);
        // stateDuration becomes the time to cover y from release to the batter at the launch speed
        // along y.
        stateDuration = (int) (((long) (batterPosition[1] - releasePos[1]) << 16) / ballVel[1]);
    }

    private void buildBatZone() {
        int[][] batZone = {{creasePos[0] - creaseMargin, creasePos[1], 0},
                {creasePos[0] - creaseMargin - creaseWidth, creasePos[1], 0},
                {creasePos[0] - creaseMargin - creaseWidth, creasePos[1], ballHeightLimit},
                {creasePos[0] - creaseMargin, creasePos[1], ballHeightLimit}};
    }

    private void startDelivery() {
        // Launches along lineAim and stops any drift of batterPos left from the last ball.
        launchBall(lineAim);
        hitDir[0] = 0;
        hitDir[1] = 0;
    }

    /**
     * True when the horizontal distance between the ball and batterPos is below 3.5 (229376).
     */
    private boolean isNearBowler() {
        if (FixedMath.sqrt((((ballPos[0] - batterPos[0] ^ ballPos[0] - batterPos[0]) & 0x8000000) != 0
                ? -(int) ((long) (-ballPos[0] - batterPos[0]) * (ballPos[0] - batterPos[0]) >> 16)
                : (int) ((long) (ballPos[0] - batterPos[0]) * (ballPos[0] - batterPos[0]) >> 16))
                + (((ballPos[1] - batterPos[1] ^ ballPos[1] - batterPos[1]) & 0x8000000) != 0
                ? -(int) ((long) (-ballPos[1] - batterPos[1]) * (ballPos[1] - batterPos[1]) >> 16)
                : (int) ((long) (ballPos[1] - batterPos[1]) * (ballPos[1] - batterPos[1]) >> 16))) < 229376) {
            return true;
        }
        return false;
    }

    /**
     * Called from outside this class: near batterPos it sets hitStumps, otherwise shotMissed.
     */
    public final void checkBowlerCatch() {
        if (isNearBowler()) {
            hitStumps = true;
            return;
        }
        shotMissed = true;
    }

    private void onCatchAttempt(boolean caught) {
        // A catch freezes the ball, sets ballPhase to 6 so update can end the ball, and holds
        // state 7 back until delayTimer runs out. The catch is counted for endInnings.
        if (caught) {
            ballState = 1;
            ballVel[2] = 0;
            ballVel[1] = 0;
            ballVel[0] = 0;
            delayTimer = 2000;
            ballPhase = 6;
            MatchView.batsmanAnim = 6;
            MatchView.batsmanFrame = randomInt(0, 2);
            wideBalls++;
            Music.play(1, 8, false);
        } else {
            missedBall = true;
            MatchView.batsmanAnim = 5;
            MatchView.batsmanFrame = 0;
            ballState = 0;
            runsThisBall = 0;
            Music.play(1, 6, false);
        }
        if (missedBall) {
            nerves = nerves - 2 < 0 ? 0 : nerves - 2 > 10 ? 10 : nerves - 2;
        }
        // Cleared in both cases so a later bounce in this ball cannot make a second attempt.
        ballNearBat = false;
    }

    private void addTension(int amount) {
        // The sound plays only on the step that crosses from below 10 to 10.
        if (tension < 10 && tension + amount >= 10) {
            Music.play(1, 5, false);
        }
        tension = tension + amount < 0 ? 0 : tension + amount > 10 ? 10 : tension + amount;
        // At selectedIndex 11 and above with humanBatting, half the amount is added again, rounded
        // towards zero: amount 2 from 7 gives 9 and then 10, while amount 1 adds nothing extra.
        if (humanBatting && VersusScreen.selectedIndex >= 11) {
            tension = tension + amount / 2 < 0 ? 0 : tension + amount / 2 > 10 ? 10 : tension + amount / 2;
        }
    }

    private boolean handleBounce() {
        // A bounce happens at ground level, or anywhere once y drops below -50.0 (3276800);
        // otherwise returns false. updateBall ignores the result.
        if (ballPos[2] >= 0 && ballPos[1] >= -3276800) {
            return false;
        }
        int damping = speedTable[MatchView.groundIndex < 0 ? 0 : MatchView.groundIndex > 4 ? 4 : MatchView.groundIndex];
        ballPhase++;
        // A caught ball just stops on the ground.
        if (ballState == 1) {
            ballVel[0] = 0;
            ballVel[1] = 0;
            ballVel[2] = 0;
            ballPos[2] = 0;
            return true;
        }
        // Vertical speed is turned upward and damped by the ground's factor: falling at 6 on
        // ground 2 rebounds at 3.
        ballVel[2] = ballVel[2] < 0 ? -ballVel[2] : ballVel[2];
        ballVel[2] = ((ballVel[2] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -ballVel[2] * damping >> 16)
                : (int) ((long) ballVel[2] * damping >> 16);
        ballPos[2] = 0;
        int spread = jitterTable[MatchView.groundIndex < 0 ? 0 : MatchView.groundIndex > 4 ? 4 : MatchView.groundIndex];
        if (bigMoment) {
            spread += spinJitter;
        }
        ballVel[0] += randomInt(-spread, spread);
        ballVel[1] += randomInt(-spread, spread);
        // Only the first bounce adds curl, and only when lineAim is at or below releaseThreshold;
        // a bigMoment doubles it.
        if (ballPhase == 1) {
            if (lineAim <= releaseThreshold) {
                if (bigMoment) {
                    ballVel[0] += ((curlScale ^ spinAmt * 2) & 0x8000000) != 0
                            ? -(int) ((long) -curlScale * (spinAmt * 2) >> 16)
                            : (int) ((long) curlScale * (spinAmt * 2) >> 16);
                } else {
                    ballVel[0] += ((curlScale ^ spinAmt) & 0x8000000) != 0 ? -(int) ((long) -curlScale * spinAmt >> 16)
                            : (int) ((long) curlScale * spinAmt >> 16);
                }
            }
            GameApp.matchView.onBallBounce();
        } else if (ballPhase > 1 && lastZone == -1) {
            ballVel[0] = ballVel[0] * 3 / 4;
            ballVel[1] = ballVel[1] * 3 / 4;
        }
        // The second bounce of a hit ball (state 5) settles the outcome: speed is halved, the
        // batter stops, and runs or a catch attempt are decided from where it landed.
        if (ballPhase == 2 && state == 5) {
            int distance = FixedMath.sqrt((((creasePos[0] - ballPos[0] ^ creasePos[0] - ballPos[0]) & 0x8000000) != 0
                    ? -(int) ((long) (-creasePos[0] - ballPos[0]) * (creasePos[0] - ballPos[0]) >> 16)
                    : (int) ((long) (creasePos[0] - ballPos[0]) * (creasePos[0] - ballPos[0]) >> 16))
                    + (((creasePos[1] - ballPos[1] ^ creasePos[1] - ballPos[1]) & 0x8000000) != 0
                    ? -(int) ((long) (-creasePos[1] - ballPos[1]) * (creasePos[1] - ballPos[1]) >> 16)
                    : (int) ((long) (creasePos[1] - ballPos[1]) * (creasePos[1] - ballPos[1]) >> 16)));
            ballVel[0] = ((ballVel[0] ^ 0x8000) & 0x8000000) != 0 ? -(int) (-ballVel[0] * 32768L >> 16)
                    : (int) (ballVel[0] * 32768L >> 16);
            ballVel[1] = ((ballVel[1] ^ 0x8000) & 0x8000000) != 0 ? -(int) (-ballVel[1] * 32768L >> 16)
                    : (int) (ballVel[1] * 32768L >> 16);
            hitDir[0] = 0;
            hitDir[1] = 0;
            // Only a landing short of the crease y can score or be caught; landing beyond it gives
            // 0.
            if (ballPos[1] < creasePos[1]) {
                // Near bowlerPos, and only while the ball has touched no target since hitBall,
                // this is a catch attempt. With humanBowling a rollCatch success marks it caught.
                if (FixedMath.sqrt((((bowlerPos[0] - ballPos[0] ^ bowlerPos[0] - ballPos[0]) & 0x8000000) != 0
                        ? -(int) ((long) (-bowlerPos[0] - ballPos[0]) * (bowlerPos[0] - ballPos[0]) >> 16)
                        : (int) ((long) (bowlerPos[0] - ballPos[0]) * (bowlerPos[0] - ballPos[0]) >> 16))
                        + (((bowlerPos[1] - ballPos[1] ^ bowlerPos[1] - ballPos[1]) & 0x8000000) != 0
                        ? -(int) ((long) (-bowlerPos[1] - ballPos[1]) * (bowlerPos[1] - ballPos[1]) >> 16)
                        : (int) ((long) (bowlerPos[1] - ballPos[1]) * (bowlerPos[1] - ballPos[1]) >> 16))) < catchRange
                        && ballNearBat) {
                    if (humanBowling && rollCatch()) {
                        hitStumps = true;
                    }
                    if (battingSide == 1 || !lockedOut) {
                        onCatchAttempt(hitStumps);
                    }
                } else {
                    // Runs by how far the ball travelled before landing
                    if (distance < shortLength) {
                        runsThisBall = 0;
                    } else if (distance < fullLength) {
                        runsThisBall = 4;
                        addTension(1);
                    } else if (distance > fullLength) {
                        runsThisBall = 6;
                        addTension(2);
                    }
                    ballState = 0;
                }
            } else {
                runsThisBall = 0;
                ballState = 0;
            }
            // On grounds 3 and 4 a landing in the marked area stops the ball dead.
            if (MatchView.groundIndex == 3 && ballPos[0] < keeperLimit
                    || MatchView.groundIndex == 4 && insideCircle(keeperBox)) {
                ballVel[0] = 0;
                ballVel[1] = 0;
                ballVel[2] = 0;
                GameApp.matchView.onBallStopped();
            }
        }
        return true;
    }

    private void deflectBall(int angle, boolean offBody) {
        // New speed is a third of Vector2.length of the current velocity.
        int speed = Vector2.length(ballVel) / 3;
        // Wraps the angle into 0..256.0 (16777216) before taking sines.
        for (; angle < 0; angle += 16777217) {
        }
        for (; angle > 16777216; angle -= 16777217) {
        }
        // Heading is (-sin a, sin(a + 64.0)), scaled by the speed; vz keeps its value plus 1.0
        // upward. The y sign is opposite to hitBall's.
        ballVel[0] = -FixedMath.sin(angle);
        ballVel[1] = FixedMath.sin(angle + 4194304);
        ballVel[2] += 65536;
        ballVel[0] = ((ballVel[0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -ballVel[0] * speed >> 16)
                : (int) ((long) ballVel[0] * speed >> 16);
        ballVel[1] = ((ballVel[1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -ballVel[1] * speed >> 16)
                : (int) ((long) ballVel[1] * speed >> 16);
        // A pad hit scores nothing, lowers tension by 3 (clamped at 0) and plays a reaction.
        if (offBody) {
            tension = tension - 3 < 0 ? 0 : tension - 3 > 10 ? 10 : tension - 3;
            runsThisBall = 0;
            MatchView.reactionAnim = 2;
            MatchView.reactionFrame = 0;
            Music.play(1, randomInt(2, 3), false);
        }
        // Counts the contact only when nothing has been counted yet, so a contact after a bounce
        // does not add a phase.
        if (ballPhase == 0) {
            ballPhase++;
        }
    }

    private void hitBall(int aim) {
        Music.play(1, 0, false);
        // Without humanBatting the power is fieldCover, which state 4 sets to -1.0; updateBall
        // only reaches here in that case once fieldCover is above 0.
        int power = !humanBatting ? fieldCover : cpuShotPower();
        int angle = aim;
        // A directed shot turns the angle by pendingShot * 10.0.
        if (pendingShot != -999) {
            angle = aim + pendingShot * 1310720 / 2;
        }
        for (; angle < 0; angle += 16777217) {
        }
        for (; angle > 16777216; angle -= 16777217) {
        }
        // Centered deliveries lose a quarter of power unless pressureMax is set.
        if (centered && !pressureMax) {
            power = power * 3 / 4;
        }
        // Power 0.5 gives speed 8 + 0.5 * 13.5 = 14.75 and upward speed 0.5 * 8 = 4.0.
        int speed = (((power ^ speedRange - speedMin) & 0x8000000) != 0
                ? -(int) ((long) -power * (speedRange - speedMin) >> 16)
                : (int) ((long) power * (speedRange - speedMin) >> 16)) + speedMin;
        releasing = true;
        ballVel[0] = -FixedMath.sin(angle);
        ballVel[1] = -FixedMath.sin(angle + 4194304);
        ballVel[2] = ((power ^ loftFactor) & 0x8000000) != 0 ? -(int) ((long) -power * loftFactor >> 16)
                : (int) ((long) power * loftFactor >> 16);
        ballVel[0] = ((ballVel[0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -ballVel[0] * speed >> 16)
                : (int) ((long) ballVel[0] * speed >> 16);
        ballVel[1] = ((ballVel[1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -ballVel[1] * speed >> 16)
                : (int) ((long) ballVel[1] * speed >> 16);
        // Under pressureMax a plain shot climbs 6.0 (393216) faster and, above slowSpeed, goes
        // straight along -y; a directed shot goes 1.5 times as fast along the ground and three
        // quarters as high.
        if (pressureMax) {
            if (pendingShot == -999) {
                ballVel[2] += 393216;
                if (power > slowSpeed) {
                    ballVel[0] = 0;
                    ballVel[1] = -speed;
                }
            } else {
                ballVel[0] = ballVel[0] * 3 / 2;
                ballVel[1] = ballVel[1] * 3 / 2;
                ballVel[2] = ballVel[2] * 3 / 4;
            }
        }
        // Landing point from timeToGround; the position is extrapolated in a straight line over
        // that time.
        int t = timeToGround();
        predictedPos[0] = ballPos[0] + (((ballVel[0] ^ t) & 0x8000000) != 0 ? -(int) ((long) -ballVel[0] * t >> 16)
                : (int) ((long) ballVel[0] * t >> 16));
        predictedPos[1] = ballPos[1] + (((ballVel[1] ^ t) & 0x8000000) != 0 ? -(int) ((long) -ballVel[1] * t >> 16)
                : (int) ((long) ballVel[1] * t >> 16));
        // Landing close to the bowler: the bowler runs for the catch
        if (FixedMath.sqrt((((bowlerPos[0] - predictedPos[0] ^ bowlerPos[0] - predictedPos[0]) & 0x8000000) != 0
                ? -(int) ((long) (-bowlerPos[0] - predictedPos[0]) * (bowlerPos[0] - predictedPos[0]) >> 16)
                : (int) ((long) (bowlerPos[0] - predictedPos[0]) * (bowlerPos[0] - predictedPos[0]) >> 16))
                + (((bowlerPos[1] - predictedPos[1] ^ bowlerPos[1] - predictedPos[1]) & 0x8000000) != 0
                ? -(int) ((long) (-bowlerPos[1] - predictedPos[1]) * (bowlerPos[1] - predictedPos[1]) >> 16)
                : (int) ((long) (bowlerPos[1] - predictedPos[1]) * (bowlerPos[1] - predictedPos[1]) >> 16))) < catchRange) {
            // Velocity that brings batterPos to the landing point in the same time t. A sideways
            // speed beyond 1.0 either way picks the running animation.
            hitDir[0] = (int) (((long) (predictedPos[0] - batterPos[0]) << 16) / t);
            hitDir[1] = (int) (((long) (predictedPos[1] - batterPos[1]) << 16) / t);
            ballNearBat = true;
            if (hitDir[0] > 65536) {
                MatchView.batsmanAnim = 2;
                MatchView.batsmanFrame = 0;
            } else if (hitDir[0] < -65536) {
                MatchView.batsmanAnim = 3;
                MatchView.batsmanFrame = 0;
            }
        } else {
            hitDir[0] = 0;
            hitDir[1] = 0;
        }
        // Counts the hit as the first contact only if nothing has been counted yet.
        if (ballPhase == 0) {
            ballPhase++;
        }
    }

    private void stepBall(int dt) {
        // In flight (state 4), and only when lineAim is above releaseThreshold, a lateral
        // acceleration of (shotAngle - 0.5) * 5 * lineAim * bounceScale is applied. shotAngle
        // 0.75, lineAim 0.8 and bounceScale 1 give 1.0, which a bigMoment doubles.
        if (lineAim > releaseThreshold && state == 4) {
            int curve = ((shotAngle - 32768 ^ spinCurl) & 0x8000000) != 0
                    ? -(int) ((long) -(shotAngle - 32768) * spinCurl >> 16)
                    : (int) ((long) (shotAngle - 32768) * spinCurl >> 16);
            curve = ((curve ^ lineAim) & 0x8000000) != 0 ? -(int) ((long) -curve * lineAim >> 16)
                    : (int) ((long) curve * lineAim >> 16);
            curve = ((curve ^ bounceScale) & 0x8000000) != 0 ? -(int) ((long) -curve * bounceScale >> 16)
                    : (int) ((long) curve * bounceScale >> 16);
            if (bigMoment) {
                curve *= 2;
            }
            ballVel[0] += ((dt ^ curve) & 0x8000000) != 0 ? -(int) ((long) -dt * curve >> 16) : (int) ((long) dt * curve >> 16);
        }
        // Vertical speed is updated before the position, so each step already moves with the new
        // speed.
        ballVel[2] += ((dt ^ gravity) & 0x8000000) != 0 ? -(int) ((long) -dt * gravity >> 16) : (int) ((long) dt * gravity >> 16);
        ballPos[0] = ballPos[0]
                + (((ballVel[0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -ballVel[0] * dt >> 16) : (int) ((long) ballVel[0] * dt >> 16));
        ballPos[1] = ballPos[1]
                + (((ballVel[1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -ballVel[1] * dt >> 16) : (int) ((long) ballVel[1] * dt >> 16));
        ballPos[2] = ballPos[2]
                + (((ballVel[2] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -ballVel[2] * dt >> 16) : (int) ((long) ballVel[2] * dt >> 16));
    }

    // Adds a trail point once the ball has moved at least one unit
    private void recordTrail() {
        // Each frame overwrites the current slot with the position; the slot is kept and the index
        // advanced once it is at least 1.0 from the previous point. The first point always
        // advances.
        if (ballPhase < 6) {
            ballTrail[trailIdx][0] = ballPos[0];
            ballTrail[trailIdx][1] = ballPos[1];
            ballTrail[trailIdx][2] = ballPos[2];
            if ((trailIdx > 0
                    ? FixedMath.sqrt((((ballTrail[trailIdx][0] - ballTrail[trailIdx - 1][0] ^ ballTrail[trailIdx][0] - ballTrail[trailIdx - 1][0]) & 0x8000000) != 0
                    ? -(int) ((long) (-ballTrail[trailIdx][0] - ballTrail[trailIdx - 1][0]) * (ballTrail[trailIdx][0] - ballTrail[trailIdx - 1][0]) >> 16)
                    : (int) ((long) (ballTrail[trailIdx][0] - ballTrail[trailIdx - 1][0]) * (ballTrail[trailIdx][0] - ballTrail[trailIdx - 1][0]) >> 16))
                    + (((ballTrail[trailIdx][1] - ballTrail[trailIdx - 1][1] ^ ballTrail[trailIdx][1] - ballTrail[trailIdx - 1][1]) & 0x8000000) != 0
                    ? -(int) ((long) (-ballTrail[trailIdx][1] - ballTrail[trailIdx - 1][1]) * (ballTrail[trailIdx][1] - ballTrail[trailIdx - 1][1]) >> 16)
                    : (int) ((long) (ballTrail[trailIdx][1] - ballTrail[trailIdx - 1][1]) * (ballTrail[trailIdx][1] - ballTrail[trailIdx - 1][1]) >> 16))
                    + (((ballTrail[trailIdx][2] - ballTrail[trailIdx - 1][2] ^ ballTrail[trailIdx][2] - ballTrail[trailIdx - 1][2]) & 0x8000000) != 0
                    ? -(int) ((long) (-ballTrail[trailIdx][2] - ballTrail[trailIdx - 1][2]) * (ballTrail[trailIdx][2] - ballTrail[trailIdx - 1][2]) >> 16)
                    : (int) ((long) (ballTrail[trailIdx][2] - ballTrail[trailIdx - 1][2]) * (ballTrail[trailIdx][2] - ballTrail[trailIdx - 1][2]) >> 16)))
                    : 65536) >= 65536) {
                trailIdx = trailIdx + 1 < 0 ? 0 : trailIdx + 1 > 119 ? 119 : trailIdx + 1;
                ballTrail[trailIdx][0] = ballPos[0];
                ballTrail[trailIdx][1] = ballPos[1];
                ballTrail[trailIdx][2] = ballPos[2];
            }
        }
    }

    // Where the ball crossed the plane y = planeY, with the height mirrored above ground
    private void projectToPlane(int[] out, int planeY) {
        out[0] = ballPos[0];
        out[1] = planeY;
        out[2] = ballPos[2];
        // t is the time since the plane was crossed (y past the plane divided by vy); x and z are
        // moved back by velocity times t. At y = 10.3 with vy = 20 and plane 10.1, t is 0.01.
        int t = (int) (((long) (ballPos[1] - planeY) << 16) / ballVel[1]);
        out[0] -= ((ballVel[0] ^ t) & 0x8000000) != 0 ? -(int) ((long) -ballVel[0] * t >> 16) : (int) ((long) ballVel[0] * t >> 16);
        out[2] -= ((ballVel[2] ^ t) & 0x8000000) != 0 ? -(int) ((long) -ballVel[2] * t >> 16) : (int) ((long) ballVel[2] * t >> 16);
        out[2] = out[2] < 0 ? -out[2] : out[2];
    }

    // Reflects the direction across the surface normal
    private static void reflect(int[] out, int[] normal, int[] direction) {
        // Computes d - 2(n·d)n by negating d, doubling its dot with n, scaling n by that and
        // adding d back. The normal must be unit length for this to reflect exactly.
        reflectOut[0] = -direction[0];
        reflectOut[1] = -direction[1];
        int dot;
        int twiceDot = (((dot = (((normal[0] ^ reflectOut[0]) & 0x8000000) != 0 ? -(int) ((long) -normal[0] * reflectOut[0] >> 16)
                : (int) ((long) normal[0] * reflectOut[0] >> 16)) + (((normal[1] ^ reflectOut[1]) & 0x8000000) != 0
                ? -(int) ((long) -normal[1] * reflectOut[1] >> 16) : (int) ((long) normal[1] * reflectOut[1] >> 16))) ^ 0x20000) & 0x8000000)
                != 0 ? -(int) (-dot * 131072L >> 16) : (int) (dot * 131072L >> 16);
        out[0] = ((normal[0] ^ twiceDot) & 0x8000000) != 0 ? -(int) ((long) -normal[0] * twiceDot >> 16)
                : (int) ((long) normal[0] * twiceDot >> 16);
        out[1] = ((normal[1] ^ twiceDot) & 0x8000000) != 0 ? -(int) ((long) -normal[1] * twiceDot >> 16)
                : (int) ((long) normal[1] * twiceDot >> 16);
        out[0] += direction[0];
        out[1] += direction[1];
    }

    private boolean insideCircle(int[] circle) {
        // Compares squared horizontal distance with radius squared, so no square root is needed.
        if ((((circle[0] - ballPos[0] ^ circle[0] - ballPos[0]) & 0x8000000) != 0
                ? -(int) ((long) (-circle[0] - ballPos[0]) * (circle[0] - ballPos[0]) >> 16)
                : (int) ((long) (circle[0] - ballPos[0]) * (circle[0] - ballPos[0]) >> 16))
                + (((circle[1] - ballPos[1] ^ circle[1] - ballPos[1]) & 0x8000000) != 0
                ? -(int) ((long) (-circle[1] - ballPos[1]) * (circle[1] - ballPos[1]) >> 16)
                : (int) ((long) (circle[1] - ballPos[1]) * (circle[1] - ballPos[1]) >> 16))
                < (int) ((long) circle[2] * circle[2] >> 16)) {
            return true;
        }
        return false;
    }

    // Bounces the ball off a vertical cylinder {x, y, radius, height}
    private boolean bounceOffCylinder(int[] solid) {
        // Anything above the cylinder's height passes over it.
        if (ballPos[2] > solid[3]) {
            return false;
        }
        if ((((solid[0] - ballPos[0] ^ solid[0] - ballPos[0]) & 0x8000000) != 0
                ? -(int) ((long) (-solid[0] - ballPos[0]) * (solid[0] - ballPos[0]) >> 16)
                : (int) ((long) (solid[0] - ballPos[0]) * (solid[0] - ballPos[0]) >> 16))
                + (((solid[1] - ballPos[1] ^ solid[1] - ballPos[1]) & 0x8000000) != 0
                ? -(int) ((long) (-solid[1] - ballPos[1]) * (solid[1] - ballPos[1]) >> 16)
                : (int) ((long) (solid[1] - ballPos[1]) * (solid[1] - ballPos[1]) >> 16))
                < (int) ((long) solid[2] * solid[2] >> 16)) {
            // Keeps the speed, reflects the unit heading about the normal from the centre to the
            // ball, then scales back. Speed halves unless pressureMax, and halves again on ground
            // 0; vertical speed is untouched.
            int speed = Vector2.normalize(ballVel, ballVel);
            offsetVec[0] = ballPos[0] - solid[0];
            offsetVec[1] = ballPos[1] - solid[1];
            Vector2.normalize(offsetVec, offsetVec);
            reflect(bounceDir, offsetVec, ballVel);
            if (!pressureMax) {
                speed /= 2;
            }
            if (MatchView.groundIndex == 0) {
                speed /= 2;
            }
            ballVel[0] = ((bounceDir[0] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -bounceDir[0] * speed >> 16)
                    : (int) ((long) bounceDir[0] * speed >> 16);
            ballVel[1] = ((bounceDir[1] ^ speed) & 0x8000000) != 0 ? -(int) ((long) -bounceDir[1] * speed >> 16)
                    : (int) ((long) bounceDir[1] * speed >> 16);
            return true;
        }
        return false;
    }

    // Bounces the ball off a box {maxX, minX, maxY, minY, height} through its nearest side
    private boolean bounceOffBox(int[] box) {
        // All bounds are strict, so a ball exactly on an edge is outside.
        if (ballPos[0] < box[0] && ballPos[0] > box[1] && ballPos[1] < box[2] && ballPos[1] > box[3]
                && ballPos[2] < box[4]) {
            int[] distances = {box[0] - ballPos[0] < 0 ? -(box[0] - ballPos[0]) : box[0] - ballPos[0],
                    box[1] - ballPos[0] < 0 ? -(box[1] - ballPos[0]) : box[1] - ballPos[0],
                    box[2] - ballPos[1] < 0 ? -(box[2] - ballPos[1]) : box[2] - ballPos[1],
                    box[3] - ballPos[1] < 0 ? -(box[3] - ballPos[1]) : box[3] - ballPos[1]};
            // Picks the side nearest the ball; ties keep the earlier side. Distances of 512.0
            // (33554432) or more pick none, which skips the push but not the damping.
            int nearest = 33554432;
            int bestSide = -1;
            for (int side = 0; side < 4; side++) {
                if (distances[side] < nearest) {
                    bestSide = side;
                    nearest = distances[side];
                }
            }
            // Forces the speed outward through the chosen side. With box {4.27, 3.72, 1.6, 0.9}
            // and ball (4.2, 1.2) the distances are 0.07, 0.48, 0.4 and 0.3, so vx is made
            // positive.
            switch (bestSide) {
                case 0:
                    ballVel[0] = ballVel[0] < 0 ? -ballVel[0] : ballVel[0];
                    break;
                case 1:
                    ballVel[0] = -(ballVel[0] < 0 ? -ballVel[0] : ballVel[0]);
                    break;
                case 2:
                    ballVel[1] = ballVel[1] < 0 ? -ballVel[1] : ballVel[1];
                    break;
                case 3:
                    ballVel[1] = -(ballVel[1] < 0 ? -ballVel[1] : ballVel[1]);
                    break;
                default:
                    break;
            }
            // The same damping as bounceOffCylinder: half unless pressureMax, and half again on
            // ground 0.
            if (!pressureMax) {
                ballVel[0] /= 2;
                ballVel[1] /= 2;
            }
            if (MatchView.groundIndex == 0) {
                ballVel[0] /= 2;
                ballVel[1] /= 2;
            }
            return true;
        }
        return false;
    }

    // Outline points of a cylinder target: 8 on the ground, 8 at the top
    private static int[][] cylinderShape(int[] cylinder) {
        // Points are taken at angles i * 32.0 for i from 0 to 7. The second coordinate uses the
        // angle plus 64.0. The top ring copies the ground ring at the cylinder's height.
        int[][] shape = new int[16][3];
        for (int i = 0; i < 8; i++) {
            int dx = FixedMath.sin((i < 0 ? -(-i << 16) : i << 16) * 32);
            int dy = FixedMath.sin((i < 0 ? -(-i << 16) : i << 16) * 32 + 4194304);
            shape[i][0] = cylinder[0] + (((dx ^ cylinder[2]) & 0x8000000) != 0 ? -(int) ((long) -dx * cylinder[2] >> 16)
                    : (int) ((long) dx * cylinder[2] >> 16));
            shape[i][1] = cylinder[1] + (((dy ^ cylinder[2]) & 0x8000000) != 0 ? -(int) ((long) -dy * cylinder[2] >> 16)
                    : (int) ((long) dy * cylinder[2] >> 16));
            shape[i][2] = 0;
            shape[8 + i][0] = cylinder[0] + (((dx ^ cylinder[2]) & 0x8000000) != 0 ? -(int) ((long) -dx * cylinder[2] >> 16)
                    : (int) ((long) dx * cylinder[2] >> 16));
            shape[8 + i][1] = cylinder[1] + (((dy ^ cylinder[2]) & 0x8000000) != 0 ? -(int) ((long) -dy * cylinder[2] >> 16)
                    : (int) ((long) dy * cylinder[2] >> 16));
            shape[8 + i][2] = cylinder[3];
        }
        return shape;
    }

    // Corner points of a box target: 4 on the ground, 4 at the top
    private static int[][] boxShape(int[] box) {
        int[][] shape;
        (shape = new int[8][3])[0][0] = box[0];
        shape[0][1] = box[2];
        shape[1][0] = box[1];
        shape[1][1] = box[2];
        shape[2][0] = box[1];
        shape[2][1] = box[3];
        shape[3][0] = box[0];
        shape[3][1] = box[3];
        for (int i = 0; i < 4; i++) {
            shape[i][2] = 0;
            shape[i + 4][0] = shape[i][0];
            shape[i + 4][1] = shape[i][1];
            shape[i + 4][2] = box[4];
        }
        return shape;
    }

    /** Rebuilds the target outlines for the current ground. */
    public final void buildShapes() {
        // Order matches checkZones and scoreTable: boxes, then cylinders.
        shotShapes.removeAllElements();
        switch (MatchView.groundIndex) {
            case 0:
                for (int i = 0; i < zonesA.length; i++) {
                    shotShapes.addElement(cylinderShape(zonesA[i]));
                }
                break;
            case 1:
                for (int i = 0; i < zonesB.length; i++) {
                    shotShapes.addElement(boxShape(zonesB[i]));
                }
                break;
            case 2:
                for (int i = 0; i < zonesC.length; i++) {
                    shotShapes.addElement(cylinderShape(zonesC[i]));
                }
                break;
            case 3:
                for (int i = 0; i < zonesD.length; i++) {
                    shotShapes.addElement(boxShape(zonesD[i]));
                }
                for (int i = 0; i < zonesE.length; i++) {
                    shotShapes.addElement(cylinderShape(zonesE[i]));
                }
                break;
            case 4:
                for (int i = 0; i < zonesG.length; i++) {
                    shotShapes.addElement(boxShape(zonesG[i]));
                }
                for (int i = 0; i < zonesF.length; i++) {
                    shotShapes.addElement(cylinderShape(zonesF[i]));
                }
                break;
            default:
                break;
        }
    }

    private void markZoneHit(int zone) {
        // Records the touch in both masks and sets lastZone. On ground 1 the walls use ids 5 and
        // 6, past the end of that scoreTable row.
        zoneHitCount++;
        this.lastZone = zone;
        shotHits |= 1 << zone;
        shotSeen |= 1 << zone;
        GameApp.matchView.onZoneHit();
        // Touching anything clears ballNearBat, so handleBounce no longer offers a catch for this
        // ball.
        if (ballNearBat) {
            ballNearBat = false;
        }
    }

    private boolean isZoneHit(int zone) {
        if ((shotHits & 1 << zone) != 0) {
            return true;
        }
        return false;
    }

    // Awards the target's points; once every target is collected, awards the rest as a bonus
    private void scoreZone(int ground, int zone) {
        // A caught ball earns no target points.
        if (ballState == 1) {
            return;
        }
        int points;
        if ((points = scoreTable[ground][zone]) > 0) {
            bonusRuns += points;
            GameApp.matchView.showScorePopup(ballPos, new StringBuffer().append("+").append(points).toString());
            Music.play(1, 4, false);
        }
        // Returns early while any other point-bearing target is still clear in shotSeen. The
        // current zone is excluded because markZoneHit sets its bit only after this call.
        for (int i = 0; i < scoreTable[ground].length; i++) {
            if (scoreTable[ground][i] > 0 && (shotSeen & 1 << i) == 0 && i != zone) {
                return;
            }
        }
        // Completing the set pays every other target's points again, each with a popup at its
        // centre and half height. On ground 2, finishing on the 6 target adds 6 and then 4 + 4 + 4
        // = 12.
        for (int i = 0; i < scoreTable[ground].length; i++) {
            if (scoreTable[MatchView.groundIndex][i] > 0 && i != zone) {
                int boxCount = zoneShapes[ground][0] == null ? 0 : zoneShapes[ground][0].length;
                int bonus = scoreTable[ground][i];
                bonusRuns += bonus;
                if (i < boxCount) {
                    tmpOut[0] = (zoneShapes[ground][0][i][0] + zoneShapes[ground][0][i][1]) / 2;
                    tmpOut[1] = (zoneShapes[ground][0][i][2] + zoneShapes[ground][0][i][3]) / 2;
                    tmpOut[2] = zoneShapes[ground][0][i][4] / 2;
                } else {
                    if (zoneShapes[ground][1] == null) {
                        continue;
                    }
                    tmpOut[0] = zoneShapes[ground][1][i - boxCount][0];
                    tmpOut[1] = zoneShapes[ground][1][i - boxCount][1];
                    tmpOut[2] = zoneShapes[ground][1][i - boxCount][3] / 2;
                }
                GameApp.matchView.showScorePopup(tmpOut, new StringBuffer().append("+").append(bonus).toString());
            }
        }
        // Makes the next ball clear shotSeen so the set can be collected again.
        scoreAnimPending = true;
    }

    private void checkZones() {
        switch (MatchView.groundIndex) {
            case 0:
                for (int i = 0; i < zonesA.length; i++) {
                    // Every touch bounces and is marked, but points come only on the first touch
                    // of a target in this ball.
                    if (lastZone != i && bounceOffCylinder(zonesA[i])) {
                        if (!isZoneHit(i)) {
                            scoreZone(0, i);
                        }
                        markZoneHit(i);
                    }
                }
                break;
            case 1:
                for (int i = 0; i < zonesB.length; i++) {
                    if (lastZone != i && bounceOffBox(zonesB[i])) {
                        if (!isZoneHit(i)) {
                            scoreZone(1, i);
                        }
                        markZoneHit(i);
                    }
                }
                // Side walls outside the middle section
                if (ballPos[2] < zoneBounds[4] && (ballPos[1] < zoneBounds[2] || ballPos[1] > zoneBounds[3])) {
                    // Ground 1 walls: below x -3.76 the ball is sent back along +x, and above x
                    // 4.53 along -x. Each wall uses its own id so it bounces once per approach.
                    if (ballPos[0] < zoneBounds[0] && lastZone != zonesB.length) {
                        ballVel[0] = ballVel[0] < 0 ? -ballVel[0] : ballVel[0];
                        markZoneHit(zonesB.length);
                    }
                    if (ballPos[0] > zoneBounds[1] && lastZone != zonesB.length + 1) {
                        ballVel[0] = -(ballVel[0] < 0 ? -ballVel[0] : ballVel[0]);
                        markZoneHit(zonesB.length + 1);
                        return;
                    }
                }
                break;
            case 2:
                for (int i = 0; i < zonesC.length; i++) {
                    if (lastZone != i && bounceOffCylinder(zonesC[i])) {
                        if (!isZoneHit(i)) {
                            scoreZone(2, i);
                        }
                        markZoneHit(i);
                    }
                }
                break;
            case 3:
                for (int i = 0; i < zonesD.length; i++) {
                    if (lastZone != i && bounceOffBox(zonesD[i])) {
                        if (!isZoneHit(i)) {
                            scoreZone(3, i);
                        }
                        markZoneHit(i);
                    }
                }
                // Ground 3 cylinders are numbered after its boxes, so zone ids run 2 to 5 here.
                for (int zone = zonesD.length; zone < zonesD.length + zonesE.length; zone++) {
                    if (lastZone != zone && bounceOffCylinder(zonesE[zone - zonesD.length])) {
                        if (!isZoneHit(zone)) {
                            scoreZone(3, zone);
                        }
                        markZoneHit(zone);
                    }
                }
                break;
            case 4:
                for (int i = 0; i < zonesG.length; i++) {
                    if (lastZone != i && bounceOffBox(zonesG[i])) {
                        if (!isZoneHit(i)) {
                            scoreZone(4, i);
                        }
                        markZoneHit(i);
                    }
                }
                for (int i = 0; i < zonesF.length; i++) {
                    // Ground 4 cylinders take ids 3 to 10, after its 3 boxes.
                    if (lastZone != i + zonesG.length && bounceOffCylinder(zonesF[i])) {
                        if (!isZoneHit(i + zonesG.length)) {
                            scoreZone(4, i + zonesG.length);
                        }
                        markZoneHit(i + zonesG.length);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void updateBall() {
        int dt = GameApp2.speedFactor;
        // Crossings are found by comparing the previous y with the new one, so each plane triggers
        // on one frame only.
        boolean beforeCrease = prevBallY < creasePos[1];
        boolean beforeWicket = prevBallY < wicketPos[1];
        // Outside gameMode 0 the ball moves only for battingSide 0 when not lockedOut, or for
        // battingSide 1 when lockedOut. Trail, targets and bounces are still processed either way.
        boolean canMove = battingSide == 0 && !lockedOut || battingSide == 1 && lockedOut;
        if (GameSettings.gameMode == 0 || canMove) {
            stepBall(dt);
        }
        // Order matters: the move comes first, targets may redirect the new position, and the
        // ground test follows before the crease test.
        recordTrail();
        checkZones();
        handleBounce();
        boolean pastCrease = ballPos[1] > creasePos[1];
        boolean pastWicket = ballPos[1] > wicketPos[1];
        if (beforeCrease && pastCrease) {
            if (!humanBatting) {
                // Without humanBatting, tutorial steps 0 and 1 set flags at the crease, and step 1
                // also advances the tutorial.
                if (MatchView.tutorial.step == 0) {
                    gotEdge = true;
                }
                if (MatchView.tutorial.step == 1) {
                    reviewed = true;
                    MatchView.tutorial.advance();
                }
            }
            if (MatchView.tutorial.step == 2 && fieldCover < 16384) {
                appealed = true;
            }
            batRight = creasePos[0] - creaseMargin;
            batLeft = creasePos[0] - creaseMargin - creaseWidth;
            // Projection gives the exact crossing point, so contact is judged where the ball met
            // the plane, not where the frame step left it.
            projectToPlane(candidatePos, creasePos[1]);
            // The bat needs humanBatting or a positive fieldCover, which the -1.0 set in state 4
            // prevents until something raises it.
            if (candidatePos[0] > batLeft && candidatePos[0] < batRight && candidatePos[2] < ballHeightLimit
                    && (fieldCover > 0 || humanBatting)) {
                // Contact point across the bat, -0.5..0.5
                int contact = (int) (((long) (candidatePos[0] - (batRight + batLeft) / 2) << 16) / creaseWidth);
                // The ball is snapped back to the contact point before the new velocity takes
                // over.
                for (int axis = 0; axis < 3; axis++) {
                    ballPos[axis] = candidatePos[axis];
                }
                // Off-centre contacts under bigMoment or centered lines are edged instead of hit.
                if (bigMoment && (contact < 0 ? -contact : contact) > catchMargin
                        || centered && (contact < 0 ? -contact : contact) > sideThreshold
                        || bigMoment && centered && (contact < 0 ? -contact : contact) > spinThreshold) {
                    // An edge deflects at contact * 32.0: contact 0.4 under a bigMoment gives 12.8
                    // and ends in state 6.
                    deflectBall(-(((contact ^ 0xffe00000) & 0x8000000) != 0 ? -(int) (-contact * -2097152L >> 16)
                            : (int) (contact * -2097152L >> 16)), false);
                    setState(6);
                } else {
                    int aim;
                    // A clean hit aims at contact * -32.0, or * -20.0 when a directed shot is
                    // pending: contact 0.25 gives -8.0 or -5.0.
                    if (pendingShot == -999) {
                        aim = ((contact ^ 0xffe00000) & 0x8000000) != 0 ? -(int) (-contact * -2097152L >> 16)
                                : (int) (contact * -2097152L >> 16);
                    } else {
                        aim = ((contact ^ 0xffec0000) & 0x8000000) != 0 ? -(int) (-contact * -1310720L >> 16)
                                : (int) (contact * -1310720L >> 16);
                    }
                    hitBall(aim);
                    setState(5);
                }
            } else {
                // Right of the bat, up to 0.5 past the crease x, the pad deflects the ball and
                // ends the ball in state 6.
                padRight = creasePos[0] + bodyWidth;
                if (candidatePos[0] > batRight && candidatePos[0] < padRight && candidatePos[2] < ballHeightLimit) {
                    int contact = (int) (((long) (candidatePos[0] - (batRight + padRight) / 2) << 16) / bodyWidth);
                    int aim = ((contact ^ 0xffe00000) & 0x8000000) != 0 ? -(int) (-contact * -2097152L >> 16)
                            : (int) (contact * -2097152L >> 16);
                    for (int axis = 0; axis < 3; axis++) {
                        ballPos[axis] = candidatePos[axis];
                    }
                    deflectBall(aim, true);
                    setState(6);
                }
                // A ball that missed bat and pad can still reach the stumps, unless hitBall has
                // already sent it away.
                if (beforeWicket && pastWicket && !releasing) {
                    checkStumps();
                }
            }
        } else if (beforeWicket && pastWicket && !releasing) {
            checkStumps();
        }
        // Saved for the next frame's crossing test; it is static, so every instance shares it.
        prevBallY = ballPos[1];
    }

    private void checkStumps() {
        // Judged at the stump plane. Within 0.35 of x = 0 and below height 1.0 the ball is bowled;
        // within 0.7 it is a near miss; otherwise it is a wide. Each case ends in state 6.
        projectToPlane(zoneRight, wicketPos[1]);
        if ((zoneRight[0] < 0 ? -zoneRight[0] : zoneRight[0]) < stumpHitRange && zoneRight[2] < heightLimit) {
            ballState = 2;
            MatchView.batsmanAnim = 6;
            MatchView.batsmanFrame = randomInt(0, 2);
            setState(6);
            Music.play(1, 1, false);
            MatchView.shatterStumps();
            return;
        }
        if ((zoneRight[0] < 0 ? -zoneRight[0] : zoneRight[0]) < edgeRange) {
            ballState = 3;
            Music.play(1, 6, false);
        } else {
            ballState = 4;
        }
        setState(6);
    }

    /** Resets delivery state for a new match. */
    public final void resetMatch() {
        StatsScreen.resetStats();
        // Match type 3 starts at 2 outs, so a single out ends its innings.
        overBalls = GameSettings.matchType == 3 ? 2 : 0;
        wideBalls = 0;
        inningsCount = 0;
        scores[0] = 0;
        scores[1] = 0;
        ballCount = 0;
        shotSeen = 0;
        zoneHitCount = 0;
        // Match type 2 uses the chosen first side; otherwise gameMode 2 starts with side 1 batting
        // and the rest with side 0.
        battingSide = GameSettings.matchType == 2
                ? GameSettings.firstBattingSide
                : GameSettings.gameMode == 2 ? 1 : 0;
        serveTimer = 3000;
        started = false;
        aimAngle = 32768;
        sideSpin = 32768;
        shotAngle = 32768;
        stanceX = 32768;
        stanceZ = 32768;
        creasePos[0] = batterPosition[0];
        creasePos[1] = batterPosition[1];
        creasePos[2] = batterPosition[2];
        batterPos[0] = batterStartPos[0];
        batterPos[1] = batterStartPos[1];
        batterPos[2] = batterStartPos[2];
        humanControl = GameSettings.gameMode == 0;
        tension = 0;
        nerves = 0;
        // Runs the new-ball setup, which also counts the first ball.
        setState(0);
    }

    private void onWicket() {
        // Match type 2 never counts outs here, so its innings ends only through the other checks
        // in state 7.
        if (GameSettings.matchType != 2) {
            overBalls++;
            humanControl = GameSettings.gameMode == 0;
            // overBalls is reset after endInnings, which reads the count of 3.
            if (overBalls == 3) {
                endInnings();
                overBalls = 0;
            }
        }
    }

    /** Stores the innings statistics and ends the innings or the match. */
    private void endInnings() {
        // At least one ball is assumed, so the rates below never divide by zero.
        if (ballCount == 0) {
            ballCount = 1;
        }
        StatsScreen.runs[battingSide] = scores[battingSide];
        // Runs per ball times 6 in fixed point: 30 runs from 24 balls gives 7.5.
        StatsScreen.economy[1 - battingSide] = 6 * (int) (((long) (scores[battingSide] < 0
                ? -(-scores[battingSide] << 16) : scores[battingSide] << 16) << 16)
                / (ballCount < 0 ? -(-ballCount << 16) : ballCount << 16));
        // Match type 3 subtracts its starting 2 to get real outs; with no outs, balls per out is
        // reported as 0.
        int outs = GameSettings.matchType == 3 ? overBalls - 2 : overBalls;
        StatsScreen.bowlsPerOut[1 - battingSide] = outs > 0
                ? (int) (((long) (ballCount < 0 ? -(-ballCount << 16) : ballCount << 16) << 16)
                / (outs < 0 ? -(-outs << 16) : outs << 16)) : 0;
        // Percent of balls that went for four or six, rounded down.
        StatsScreen.strikeRate[battingSide] = 100 * (StatsScreen.sixes[battingSide] + StatsScreen.fours[battingSide]) / ballCount;
        StatsScreen.targets[battingSide] = zoneHitCount;
        StatsScreen.bowls[1 - battingSide] = ballCount;
        StatsScreen.wickets[1 - battingSide] = outs - wideBalls;
        StatsScreen.catches[1 - battingSide] = wideBalls;
        if (GameSettings.matchType == 3) {
            if (overBalls != 2) {
                MatchView.showResults();
            } else {
                MatchView.showResults();
            }
            serveTimer = 3000;
        } else if (inningsCount >= 1 || GameSettings.matchType == 2) {
            MatchView.showResults();
            serveTimer = 3000;
        }
        // Flags the innings as over, so state 7 skips its end checks and the next setState(0)
        // starts a new innings.
        started = true;
        humanControl = GameSettings.gameMode == 0;
    }

    /** Resets counters for a new innings. */
    private void startInnings() {
        overBalls = 0;
        wideBalls = 0;
        ballCount = 0;
        tension = 0;
        nerves = 0;
        pressureMax = false;
        bigMoment = false;
        inningsCount++;
        shotSeen = 0;
        zoneHitCount = 0;
        started = false;
        // Match type 3 keeps the batting side, and match type 2 keeps it too; other types swap
        // sides for the second innings.
        if (GameSettings.matchType == 3) {
            return;
        }
        if (GameSettings.matchType != 2) {
            battingSide = battingSide == 1 ? 0 : 1;
        }
    }

    /** Changes the delivery state and runs its setup. */
    public final void setState(int newState) {
        // Clears input bit 0x10 on every state change, even when the change is ignored below.
        GameBase.inputFlags &= ~0x10;
        // Entering 7 twice is ignored, so a ball is never tallied twice.
        if (this.state == 7 && newState == 7) {
            return;
        }
        this.state = newState;
        stateTime = 0;
        switch (this.state) {
            case 0: {
                Music.stop(1);
                stateDuration = 65536;
                stanceX = 32768;
                stanceZ = 32768;
                aimAngle = 32768;
                sideSpin = 32768;
                // Runs only after endInnings has set started.
                if (started) {
                    startInnings();
                }
                if (GameSettings.gameMode != 0) {
                    player = 0;
                    batter = 0;
                } else if (battingSide == 0) {
                    player = 0;
                    batter = 1;
                } else {
                    player = 1;
                    batter = 0;
                }
                // Every new ball counts here; state 7 takes it back for a wide.
                ballCount++;
                trailIdx = 0;
                runsThisBall = -1;
                bonusRuns = 0;
                ballState = -1;
                hasBonus = false;
                lockedOut = false;
                reviewed = false;
                gotEdge = false;
                appealed = false;
                shotMissed = false;
                deliveryFlag = false;
                // A maxed tension or nerves value turns this ball special; match type 3 at index
                // 12 also forces it on the third ball.
                pressureMax = tension == 10;
                bigMoment = nerves == 10;
                if (GameSettings.matchType == 3 && VersusScreen.selectedIndex == 12 && ballCount == 3) {
                    bigMoment = true;
                }
                hitStumps = false;
                ballNearBat = false;
                missedBall = false;
                releasing = false;
                // Completed target sets restart collection only here, after the ball that
                // completed them has been tallied.
                if (scoreAnimPending) {
                    shotSeen = 0;
                    scoreAnimPending = false;
                }
                shotHits = 0;
                lastZone = -1;
                batterPos[0] = batterStartPos[0];
                batterPos[1] = batterStartPos[1];
                batterPos[2] = batterStartPos[2];
                spinScale = 65536;
                bounceScale = 65536;
                curlScale = 65536;
                pendingShot = -999;
                // The tutorial sets both flags regardless of battingSide.
                humanBatting = GameSettings.gameMode == 0 && battingSide == 1 || MatchView.tutorialMode;
                humanBowling = GameSettings.gameMode == 0 && battingSide == 0 || MatchView.tutorialMode;
                MatchView.resetPlayers();
                // In gameMode 0 without humanControl, aiming is skipped straight to state 2.
                // Listeners hear state 0 here, then the nested call reports state 2.
                if (!humanControl && !MatchView.tutorialMode && GameSettings.gameMode == 0) {
                    MatchView.onStateChanged(newState);
                    setState(2);
                    return;
                }
                break;
            }
            case 2:
                // No aiming time when side 0 bats; otherwise 4.0.
                stateDuration = battingSide == 0 ? 0 : 262144;
                // With humanBowling the line is rolled from skills; otherwise it starts at the
                // middle and updateAim leaves it there.
                if (humanBowling) {
                    int lineType = chooseLineType();
                    lineAim = chooseLineAim(lineType);
                } else {
                    lineAim = 32768;
                }
                centered = false;
                paused = false;
                break;
            case 3:
                // Run-up lasts 2.5.
                stateDuration = 163840;
                shotAngle = 32768;
                bowlType = (lineAim - 32768 < 0 ? -(lineAim - 32768) : lineAim - 32768) < centerTolerance
                        ? 2 : lineAim < 32768 ? 0 : 1;
                if (humanBowling) {
                    chooseLandingSpot();
                    // At index 10 and above, a roll 0..(15 - index) below 0.5 arms a second
                    // landing pick partway through the run-up: at index 10 the range is 0..5,
                    // about a 10% chance.
                    if (VersusScreen.selectedIndex >= 10) {
                        int chance = 15 - VersusScreen.selectedIndex;
                        if (randomInt(0, chance < 0 ? -(-chance << 16) : chance << 16) < 32768) {
                            pendingSwing = true;
                            swingStart = randomInt(32768, 49152);
                        }
                    }
                }
                if (humanBatting) {
                    updateSwingOffset();
                    updateSwing();
                }
                break;
            case 4:
                resetBall();
                startDelivery();
                // -1.0 keeps the bat inactive for a batter without humanBatting until fieldCover
                // is raised above 0.
                fieldCover = -65536;
                if (humanBatting) {
                    updateSwing();
                    pendingShot = chooseShotDirection(MatchView.groundIndex);
                    // From index 6 up, a centered ball with no side chosen gets a random side of
                    // -1 or 1.
                    if ((pendingShot == -999 || pendingShot == 0) && centered && VersusScreen.selectedIndex > 5) {
                        pendingShot = randomInt(0, 1) == 0 ? -1 : 1;
                    }
                }
                break;
            case 5:
            case 6:
                stateDuration = 65536;
                break;
            case 7: {
                // The result screen lasts 3.0.
                stateDuration = 196608;
                hitStumps = false;
                ballNearBat = false;
                humanControl = false;
                if (bigMoment) {
                    bigMoment = false;
                    nerves = 0;
                }
                // Fifties before this ball's runs, compared after them to flag a milestone.
                int fifties = scores[battingSide] / 50;
                String message = "";
                switch (ballState) {
                    case 0:
                        message = new StringBuffer().append("RUNS: ").append(runsThisBall).toString();
                        if (runsThisBall == 4) {
                            StatsScreen.fours[battingSide]++;
                        }
                        if (runsThisBall == 6) {
                            StatsScreen.sixes[battingSide]++;
                        }
                        // Boundary counts use the runs before doubling.
                        if (pressureMax) {
                            runsThisBall *= 2;
                            message = new StringBuffer().append(message).append("X2").toString();
                        }
                        scores[battingSide] += runsThisBall + bonusRuns;
                        // A ball with no runs and no target points, and not a dropped catch, adds
                        // 2 nerves; from index 9 with humanBowling, one more.
                        if (runsThisBall == 0 && bonusRuns == 0 && !missedBall) {
                            nerves = nerves + 2 < 0 ? 0 : nerves + 2 > 10 ? 10 : nerves + 2;
                            if (humanBowling && VersusScreen.selectedIndex >= 9) {
                                nerves = nerves + 1 < 0 ? 0 : nerves + 1 > 10 ? 10 : nerves + 1;
                            }
                        }
                        // The sound is skipped unless target points were won, doubled runs passed
                        // 6, or hasBonus is set.
                        if (bonusRuns <= 0 && runsThisBall <= 6 && !hasBonus) {
                            break;
                        }
                        Music.play(1, 7, false);
                        break;
                    case 1:
                        message = "HOWZAT!";
                        bonusRuns = 0;
                        // Counts the out. Replays, when enabled outside the tutorial, switch to
                        // state 8 at once; the nested call notifies 8 before this call later
                        // notifies 7, and the rest of this case still runs.
                        onWicket();
                        if (GameSettings.replayEnabled && !MatchView.tutorialMode) {
                            setState(8);
                        }
                        break;
                    case 2:
                        message = "BOWLED OUT!";
                        bonusRuns = 0;
                        onWicket();
                        if (GameSettings.replayEnabled && !MatchView.tutorialMode) {
                            setState(8);
                        }
                        Music.play(1, 7, false);
                        break;
                    case 3:
                        message = "NEAR MISS!";
                        bonusRuns = 0;
                        nerves = nerves + 3 < 0 ? 0 : nerves + 3 > 10 ? 10 : nerves + 3;
                        if (humanBowling && VersusScreen.selectedIndex >= 8) {
                            nerves = nerves + 1 < 0 ? 0 : nerves + 1 > 10 ? 10 : nerves + 1;
                        }
                        if (GameSettings.replayEnabled && !MatchView.tutorialMode) {
                            setState(8);
                        }
                        break;
                    case 4:
                        message = "WIDE BALL!";
                        bonusRuns = 0;
                        // A wide gives one run and, outside the tutorial, does not use up a ball.
                        scores[battingSide]++;
                        if (!MatchView.tutorialMode) {
                            ballCount--;
                        }
                        addTension(1);
                        break;
                    default:
                        break;
                }
                MatchView.showMessage(message);
                if (fifties != scores[battingSide] / 50) {
                    MatchView.milestoneReached = true;
                }
                // A maxed tension resets after its ball unless the ball was wide or hasBonus is
                // set; pressureMax is cleared in any case.
                if (pressureMax) {
                    if (ballState != 4 && tension == 10 && !hasBonus) {
                        tension = 0;
                    }
                    pressureMax = false;
                }
                // The innings already ended on this ball.
                if (started) {
                    break;
                }
                // In the second innings the match ends as soon as the batting side passes the
                // first side's score.
                if (inningsCount == 1 && scores[battingSide] > scores[1 - battingSide]) {
                    endInnings();
                    break;
                }
                // The innings also ends when the ball limit for the match type is reached; 999 is
                // never reached in a normal innings.
                if (ballCount >= ballsPerOver[GameSettings.matchType]) {
                    endInnings();
                    break;
                }
                if (MatchView.tutorialMode && ballCount >= 3) {
                    endInnings();
                }
                break;
            }
            case 9:
                stateDuration = 655360;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                stateDuration = 327680;
                break;
            default:
                break;
        }
        // Listeners are notified after the setup, so they see the new state's values.
        MatchView.onStateChanged(newState);
    }

    private void updateAim() {
        int aim;
        // With humanBowling and a line more than 0.125 (8192) from the middle, shotAngle follows
        // 0.5 - aimAngle, shrunk to 7/8 and pushed 0.125 away from zero. Otherwise it is ±0.5 by
        // which side aimAngle lies on.
        if (humanBowling && (lineAim - 32768 < 0 ? -(lineAim - 32768) : lineAim - 32768) > 8192) {
            shotAngle = 65536 - aimAngle - 32768;
            if (shotAngle < 0) {
                aim = shotAngle * 7 / 8 - 8192;
            } else {
                aim = shotAngle * 7 / 8 + 8192;
            }
        } else if (aimAngle < 32768) {
            aim = 32768;
        } else {
            aim = -32768;
        }
        shotAngle = aim;
        long numerator;
        int denominator;
        // ratio is lineAim's distance from releaseThreshold as a fraction of the room on that
        // side: lineAim 0.75 gives 0.5, and 0 or 1 gives 1.0.
        if (lineAim > releaseThreshold) {
            numerator = (long) (lineAim - releaseThreshold) << 16;
            denominator = 65536 - releaseThreshold;
        } else {
            numerator = (long) (releaseThreshold - lineAim) << 16;
            denominator = releaseThreshold;
        }
        int ratio = (int) (numerator / denominator);
        ratio = ratio < 0 ? 0 : ratio > 65536 ? 65536 : ratio;
        // Final shotAngle is 0.5 plus the aim scaled by ratio. With humanBowling, aimAngle 0.25
        // and lineAim 0.75: 0.34375 * 0.5 + 0.5 ≈ 0.672.
        shotAngle = (((ratio ^ shotAngle) & 0x8000000) != 0 ? -(int) ((long) -ratio * shotAngle >> 16)
                : (int) ((long) ratio * shotAngle >> 16)) + 32768;
        centered = (lineAim - 32768 < 0 ? -(lineAim - 32768) : lineAim - 32768) < centerTolerance;
    }

    private void finishMatch() {
        // The tutorial saves nothing and plays no track.
        if (MatchView.tutorialMode) {
            return;
        }
        int channel;
        int track;
        boolean loop;
        // Match type 3 counts as won when its out count is still at the starting 2, and plays a
        // one-shot track; other outcomes save and loop track 2.
        if (GameSettings.matchType == 3) {
            GameApp.progress.saveChallenge(overBalls == 2);
            if (overBalls == 2) {
                channel = 0;
                track = 4;
                loop = false;
            } else {
                channel = 0;
                track = 2;
                loop = true;
            }
        } else {
            GameApp.progress.saveMatch(GameSettings.matchIndex);
            channel = 0;
            track = 2;
            loop = true;
        }
        Music.play(channel, track, loop);
    }

    /** Updates the delivery state for the current frame. */
    public final void update() {
        // stateTime advances by the frame's speed factor, while timers in ms-style units use
        // GameApp2.deltaTime.
        int dt = GameApp2.speedFactor;
        stateTime += dt;
        if (ballState == 1) {
            delayTimer -= GameApp2.deltaTime;
        }
        // After the match ends only the countdown runs; finishMatch is called on each frame after
        // it expires.
        if (MatchView.matchOver) {
            serveTimer -= GameApp2.deltaTime;
            if (serveTimer < 0) {
                finishMatch();
            }
            return;
        }
        buildBatZone();
        switch (state) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                updateAim();
                // Aiming ends on the timer only with humanBowling; otherwise something outside
                // this method must call setState.
                if (humanBowling && stateTime > stateDuration) {
                    setState(3);
                    return;
                }
                break;
            case 3: {
                // progress goes from 0 to 1.0 over the run-up; batterPos is moved linearly between
                // the start and end points.
                int progress = (int) (((long) stateTime << 16) / stateDuration);
                batterPos[0] = batterStartPos[0] + (((progress ^ batterEndPos[0] - batterStartPos[0]) & 0x8000000) != 0
                        ? -(int) ((long) -progress * (batterEndPos[0] - batterStartPos[0]) >> 16)
                        : (int) ((long) progress * (batterEndPos[0] - batterStartPos[0]) >> 16));
                batterPos[1] = batterStartPos[1] + (((progress ^ batterEndPos[1] - batterStartPos[1]) & 0x8000000) != 0
                        ? -(int) ((long) -progress * (batterEndPos[1] - batterStartPos[1]) >> 16)
                        : (int) ((long) progress * (batterEndPos[1] - batterStartPos[1]) >> 16));
                updateAim();
                updateSwing();
                // An armed second pick happens once progress passes swingStart, a point between
                // 0.5 and 0.75.
                if (pendingSwing && progress > swingStart) {
                    chooseLandingSpot();
                    pendingSwing = false;
                }
                if (stateTime > stateDuration) {
                    setState(4);
                    return;
                }
                break;
            }
            case 4:
                // spinAmt is (2 * shotAngle - 1) * 6: shotAngle 0.75 gives 3.0, and 0.5 gives
                // none.
                spinAmt = shotAngle * 2 - 65536;
                spinAmt = ((curlDamping ^ spinAmt) & 0x8000000) != 0 ? -(int) ((long) -curlDamping * spinAmt >> 16)
                        : (int) ((long) curlDamping * spinAmt >> 16);
                // Outside gameMode 0 with side 1 batting, the ball is not advanced in flight.
                if (GameSettings.gameMode != 0 && battingSide != 0) {
                    break;
                }
                updateBall();
                return;
            case 5:
            case 6:
                if (GameSettings.gameMode == 0 || battingSide == 0 && !lockedOut || battingSide == 1 && lockedOut) {
                    updateBall();
                }
                // The ball ends once ballPhase passes 5; after a catch, state 7 also waits for
                // delayTimer to go below 0.
                if (state < 7 && ballPhase > 5 && (ballState != 1 || delayTimer < 0)) {
                    setState(7);
                }
                // batterPos keeps moving by hitDir every frame of states 5 and 6, even after the
                // ball stops.
                batterPos[0] = batterPos[0] + (((hitDir[0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -hitDir[0] * dt >> 16)
                        : (int) ((long) hitDir[0] * dt >> 16));
                batterPos[1] = batterPos[1] + (((hitDir[1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -hitDir[1] * dt >> 16)
                        : (int) ((long) hitDir[1] * dt >> 16));
                break;
            default:
                break;
        }
    }
}
