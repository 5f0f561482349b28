/*
 * Runs one side's turns in a ball game that works in 16.16 fixed point, where 65536 is 1.0.
 * setState(n) prepares state n: 0 resets the turn and passes straight on to 2, 2 and 3 pick the
 * pitch through wheelPos, laneIndex and the steering and tilt helpers, 4 launches the ball from
 * cornerPos toward aimTarget, and 7 scores the result. updatePhysics, called once per frame with
 * GameMidlet.elapsed, moves the ball and watches its y cross the lines at startPos, centerTarget,
 * sideTarget and prevPos. From those crossings it decides a hit, a glancing deflection, a catch or
 * a landing, sets mode and lastMove, and calls setState(5) or setState(6); state 7 then turns mode
 * and lastMove into score, combo, penalty and a banner, and finishRound may end the round. The
 * random generator, gainA, gainB, biasTotal and lastPosX are static, so every instance shares
 * them, and BaseballScreen's static fields are read and written throughout.
 */
package game.engine;

import unnamed.FixedMath;

import java.util.Random;

/**
 * Uses the state, stateTime and stateDuration fields of StateMachine, which setState writes;
 * durations are 16.16 values, such as 196608 (3.0) for state 7.
 */
public final class VehicleController extends StateMachine {

    /**
     * Shared by every instance and reseeded from the clock by each constructor call, so creating
     * another controller restarts the sequence for both.
     */
    private static Random random = new Random();

    /**
     * Turns per round, indexed by TribalGame.mode.
     */
    public static final int[] turnLimits = { 25, 25, 3, 3, 25, 25 };

    /**
     * Turn-start value of prevPos; the catch test also requires the ball to be within 3.5 in x of
     * this point, and a struck ball's catch forecast aims at this y.
     */
    public static final int[] originPos = { 0, -65536, 0 };

    /**
     * Only the y (14.0) is read: state 4 sets stateDuration to the time the launched ball needs to
     * travel from cornerPos's y to it.
     */
    public static final int[] hoverTarget = { 65536, 917504, 0 };
    /**
     * Its y (16.0) is the third crossing line in updatePhysics, which is tested only while no hit
     * has happened.
     */
    private static int[] sideTarget = { 0, 1048576, 72089 };
    /**
     * Its y (13.0) is the line where the crossing point goes through Projection.transformVertex;
     * its z (about 1.1) is the base height for the zone test and for heightDrop in state 4.
     */
    public static final int[] centerTarget = { 0, 851968, 72089 };

    /**
     * Width (1.5) and height (1.25) of the target zone; half of each is measured from x = 0 and
     * from centerTarget's z, and the height also scales yawAngle in state 4.
     */
    private static int[] zoneBounds = { 98304, 0, 81920 };

    /**
     * Launch point: resetPositions puts the ball here and state 4 aims from it.
     */
    public static final int[] cornerPos = { -32768, -65536, 98304 };

    /**
     * Factor on the rebound speed, indexed by BaseballScreen.stage clamped to 0..4; 32768 halves
     * the rebound speed.
     */
    private static int[] dampingTable = { 30427, 37449, 32768, 21065, 37449 };
    /**
     * Half-width of the random horizontal kick added at each bounce, indexed the same way as
     * dampingTable.
     */
    private static int[] gainTable = { 3276, 65520, 26208, 39312, 13104 };

    /**
     * x and y of the hit line: the ball crossing y = startPos[1] toward higher y is tested against
     * a zone at lower x than startPos[0], and landings after a hit are measured from this point to
     * score.
     */
    public int[] startPos = new int[3];
    /**
     * Reset to originPos by state 0; the ball's y falling through prevPos[1] runs the catch test,
     * and posDelta is measured from it.
     */
    public int[] prevPos  = new int[3];
    public int[] pos      = new int[3];
    public int[] velocity = new int[3];

    /**
     * Where a struck ball is forecast to reach originPos's y, with its height taken from constant
     * gravity.
     */
    private int[] predictedPos = new int[3];
    /**
     * Average x and y velocity from prevPos to predictedPos for a catchable ball; it is zero when
     * the ball is not catchable and after the catch test.
     */
    public int[] posDelta = new int[2];

    /**
     * Only x and y are read, as the point that state 4 aims the launch at from cornerPos.
     */
    public int[] aimTarget = new int[3];

    /**
     * Scratch outputs of projectToLine and Projection.transformVertex; the transformed ones are
     * cut to whole units by a 16-bit shift that rounds toward zero.
     */
    private int[] sensedPos = new int[3];
    private int[] sensedScaled = new int[4];
    private int[] sensedRaw = new int[3];
    private int[] scaledRaw = new int[4];
    private int[] sideSensed = new int[3];

    /**
     * Hit-zone edges in x, rebuilt each time the ball crosses the hit line.
     */
    private int edgeHigh = 0;
    private int edgeLow = 0;
    private int edgeRight = 0;

    /**
     * Contact count for the current ball: 0 after resetPositions, raised to 1 by a hit or
     * deflection, plus one per landing, and set to 8 by a catch.
     */
    public int phase = 0;

    /**
     * -999 means no aim; the automatic batter picks -1, 0 or 1 in state 4, and any value other
     * than -999 switches a hit to the aimed formula.
     */
    public int aimDirection = -999;

    public int activeSlot = 0;
    public int idleSlot   = 0;

    /**
     * Raised by mode 1 and mode 5 results through advanceStage; reaching 3 ends the round, and it
     * indexes the aiTable columns and thresholdTable.
     */
    public int stage = 0;

    public int bounceCount = 0;
    public int roundCount = 0;

    /**
     * Per-side totals indexed by currentSide; state 7 reports any change of score / 50 through
     * BaseballScreen.showScore.
     */
    public int[] scores = new int[2];
    public int turnCount = 0;

    /**
     * Set in state 0: side 1 plays automatically and side 0 is human, and once
     * BaseballScreen.ended is true both flags are true.
     */
    public boolean autoPlay = false;
    public boolean humanTurn = false;
    public boolean bonusFlag = false;
    public int bonusValue = 0;

    public boolean hasTarget = false;
    public boolean noBall = false;
    public boolean hitRight = false;
    public boolean earlySwing = false;
    public boolean stuck = false;

    public boolean crashed = false;

    /**
     * 0 or 1; state 0 flips it at each restart outside TribalGame.mode 2, and derives activeSlot,
     * idleSlot, autoPlay and humanTurn from it.
     */
    public int currentSide = 0;
    /**
     * Points for the turn when mode is 0: set to 0, 2 or 4 by the landing distance after a hit,
     * doubled in state 7 when wasMaxed, and -1 from state 0 until something sets it.
     */
    public int lastMove = 0;

    public int idleCounter = 0;
    public int mode = 0;
    /**
     * Kept in 0..10; a value of 10 at turn start sets wasMaxed, which doubles the points and
     * changes the hit launch.
     */
    public int penalty = 0;
    /**
     * Kept in 0..10; a value of 10 at turn start sets extraTurn, and the next state 7 consumes it
     * and sets combo back to 0.
     */
    public int combo = 0;

    public boolean wasBlocked = false;
    public boolean wasMaxed = false;
    public boolean extraTurn = false;

    /**
     * True when wheelPos lies within 2293 of centre, as set by updateSteerAngle, and cleared in
     * state 2; it fixes launch speed at 25.0, cuts hit power by a quarter and narrows the glancing
     * threshold.
     */
    private boolean fastMode = false;

    private boolean tempFlag = false;

    public boolean caught = false;

    public boolean catchable = false;
    public boolean missedCatch = false;
    public boolean lateSwing = false;

    public int delayMs = 2000;
    public int timer = 0;

    /**
     * Angles and offsets use 32768 (0.5) as centre; state 0 recentres the first four.
     */
    public int pitchAngle = 32768;
    public int rollAngle  = 32768;
    public int tiltAngle  = 32768;
    public int yawAngle   = 32768;
    public int tiltOffset = 32768;
    /**
     * Pitch selector with 0.5 as centre: state 2 sets it within 0..1, and state 3 maps it to
     * laneIndex 0 below centre, 1 above centre and 2 near centre.
     */
    public int wheelPos   = 32768;

    /**
     * Human hit power; a value under 0.25 at the hit line while the meter is in state 2 marks
     * earlySwing.
     */
    public int swingPower = 32768;

    /**
     * Outputs of updateTilt: spin is clamped to 0..1 and spinBias is reset to 0.5.
     */
    public int spin     = 32768;
    public int spinBias = 32768;

    /**
     * Outputs of updateSteering: speedScale is clamped to 0..1 and randomOffset is random in 0..1.
     */
    public int speedScale  = 2;
    public int randomOffset = 32768;

    /**
     * Percent settings: indices 0 to 2 weight the pitch types in state 2, index 4 sets pitch
     * strength and the gains, 5 is the catch chance, 6 the automatic hit power and 7 the automatic
     * side's bias.
     */
    public static int[] difficultyTable = { 80, 0, 20, 80, 80, 50, 90, 85 };

    private static boolean secondaryFlag = false;
    /**
     * Reset to 1.0 in state 0 and set for human turns in state 2: gainA scales the launch speed
     * and gainB scales the sideways drift during state 4.
     */
    private static int gainA = 65536;
    private static int gainB = 65536;

    /**
     * Per-laneIndex tables for updateSteering: the curve value is mapped from the easeTable entry
     * toward the limitTable entry, then jittered by up to the jitterTable entry either way.
     */
    private static int[] easeTable = { 13107, 52428, 32768 };
    private static int[] limitTable = { 65536, 0, 32768 };
    private static int[] jitterTable = { 8192, 8192, 16384 };

    /**
     * Per-laneIndex factors that updateTilt applies to tiltAngle's and tiltOffset's distance from
     * centre.
     */
    private static final int[] tiltTable = { 45875, 58982, 52428 };
    private static final int[] tiltTableAlt = { 65536, 65536, 0 };

    /**
     * Set in state 3 for the automatic side and added to spin by updateTilt; being static, it is
     * shared between instances.
     */
    private static int biasTotal;
    private static int[][] aiTable;
    /**
     * Ratio per stage that side 1's projected score must beat before the aiTable bias is added.
     */
    private static int[] thresholdTable;
    private static int[] tmpVec;

    private int laneIndex = 0;
    private boolean blockedFlag = false;

    /**
     * Ball y from the end of the previous updatePhysics call; comparing it with pos[1] after
     * integration detects line crossings.
     */
    private static int lastPosX;
    private static boolean reverseFlag;

    public boolean needsRestart = false;

    // Read and set by BaseballScreen: the batter's aim and swing, the catch key pressed too soon
    // (dropped) or after the drop (thrown), and the result flags of the last pitch.
    public boolean aimLocked = false;
    public boolean mistimed = false;
    public int hitQuality = 0;
    public boolean dropped = false;
    public boolean thrown = false;
    public boolean playerPrompt = false;
    public boolean cpuPrompt = false;
    public int ballsFaced = 0;
    public int endDelay = 0;
    public boolean matchDone = false;

    static {
        int[] table = new int[2];
        table[1] = -65536;

        biasTotal = 0;

        // Rows are indexed by TribalGame.tier and columns by stage. An entry is scaled by 0.4 and added
        // to biasTotal when the automatic side's projected score runs ahead.
        int[][] t = new int[5][3];
        t[0][0] = FixedMath.parse( "0.4" );
        t[0][1] = FixedMath.parse( "0.2" );
        t[0][2] = FixedMath.parse( "0.1" );

        t[1][0] = FixedMath.parse( "0.3" );
        t[1][1] = FixedMath.parse( "0.15" );
        t[1][2] = FixedMath.parse( "0.1" );

        t[2][0] = FixedMath.parse( "0.2" );
        t[2][1] = FixedMath.parse( "0.1" );
        t[2][2] = FixedMath.parse( "0.05" );

        t[3][0] = FixedMath.parse( "0.2" );
        t[3][1] = FixedMath.parse( "0.1" );
        t[3][2] = FixedMath.parse( "0.05" );

        t[4][0] = FixedMath.parse( "0.2" );
        t[4][1] = FixedMath.parse( "0.1" );
        t[4][2] = FixedMath.parse( "0.05" );

        aiTable = t;

        // At stage 0, side 1 only has to be projected ahead (1.0); later stages need it 1.25 or
        // 1.5 times ahead.
        int[] table1 = new int[5];
        table1[0] = 65536;
        table1[1] = FixedMath.parse( "1.25" );
        table1[2] = FixedMath.parse( "1.5" );
        table1[3] = FixedMath.parse( "1.5" );
        table1[4] = FixedMath.parse( "1.5" );
        thresholdTable = table1;

        tmpVec = new int[2];

        lastPosX = 0;
    }

    /**
     * Returns a value in min..max inclusive: the remainder of nextInt by the span lies strictly
     * inside plus or minus the span, and its absolute value covers 0..span-1 about evenly, since 0
     * comes from one remainder and each other value from two remainders of half the weight. A zero
     * span, when max is min - 1, throws ArithmeticException.
     */
    private static int randomInRange(int min, int max) {
        int v = Math.abs(random.nextInt() % (max - min + 1));
        return v + min;
    }

    /**
     * Puts the ball back at cornerPos at rest and clears the contact count; state 3 calls it
     * before each pitch.
     */
    public final void resetPositions() {
        pos[0] = cornerPos[0];
        pos[1] = cornerPos[1];
        pos[2] = cornerPos[2];

        velocity[0] = 0;
        velocity[1] = 0;
        velocity[2] = 0;

        phase = 0;
    }

    /**
     * Sets speedScale from wheelPos and the lane. Lane 0 squares how far wheelPos lies below
     * centre (doubled and clamped to 0..1), lane 1 does the same above centre, and lane 2 uses the
     * signed offset. The value is then blended from the lane's ease value toward its limit value,
     * jittered and clamped.
     */
    public final void updateSteering() {
        int gg = 0;

        // compute wheelPos skew based on laneIndex
        switch (laneIndex) {
            // Example: wheelPos 16384 gives v = 0.5 and gg = 0.25; with lane 0's ease 0.2 and
            // limit 1.0, speedScale is 0.25 * 0.8 + 0.2 = 0.4 before a jitter of up to 0.125.
            case 0: {
                    int v = 65536 - wheelPos - 32768;
                    v <<= 1;
                    if (v < 0) v = 0;
                    if (v > 65536) v = 65536;
                    gg = (int)(((long)v * v) >> 16);
                    break;
                }
            // Lane 1 has ease 0.8 and limit 0, so the further wheelPos is above centre, the lower
            // speedScale goes.
            case 1: {
                    int v = wheelPos - 32768;
                    v <<= 1;
                    if (v < 0) v = 0;
                    if (v > 65536) v = 65536;
                    gg = (int)(((long)v * v) >> 16);
                    break;
                }
            // Lane 2's ease and limit are both 0.5, so the blend term is zero and speedScale is
            // 0.5 plus a jitter of up to 0.25.
            case 2:
                gg = wheelPos - 32768;
                break;
        }

        if ((((gg ^ (limitTable[laneIndex] - easeTable[laneIndex]))) & 0x08000000) != 0)
            this.speedScale = -(int)(((long)(-gg) * (limitTable[laneIndex] - easeTable[laneIndex])) >> 16);
        else
            this.speedScale = (int)(((long)gg * (limitTable[laneIndex] - easeTable[laneIndex])) >> 16);

        this.speedScale += easeTable[laneIndex];
        this.speedScale += randomInRange(-jitterTable[laneIndex], jitterTable[laneIndex]);

        if (this.speedScale < 0) this.speedScale = 0;
        if (this.speedScale > 65536) this.speedScale = 65536;

        // Below 75 percent difficulty, speedScale's distance from 0.5 is shrunk by (difficulty +
        // 25) / 100; at 50, a speedScale of 0.9 becomes 0.5 + 0.4 * 0.75 = 0.8.
        if (difficultyTable[4] < 75) {
            int mult = ((difficultyTable[4] + 25 < 0) ? -((-(difficultyTable[4] + 25)) << 16) : (difficultyTable[4] + 25) << 16) / 100;
            int rnd = this.speedScale - 32768;
            int val;
            if ((((rnd ^ mult) & 0x08000000)) != 0)
                val = -(int)(((long)(-rnd) * mult) >> 16);
            else
                val = (int)(((long)rnd * mult) >> 16);

            this.speedScale = val + 32768;
        }

        this.randomOffset = randomInRange(0, 65536);
    }

    /**
     * Computes spin = 0.5 - (tiltAngle - 0.5) * tiltTable - (tiltOffset - 0.5) * tiltTableAlt -
     * 0.2 + biasTotal, clamped to 0..1. With both angles at their 0.5 centre, spin is 0.3 plus
     * biasTotal, and lane 2's tiltTableAlt entry of 0 makes tiltOffset irrelevant there.
     */
    public final void updateTilt() {
        int a = tiltTable[laneIndex];
        int b = this.tiltAngle - 32768;
        int c;
        if (((b ^ a) & 0x08000000) != 0)
            c = -(int)(((long)(-b) * a) >> 16);
        else
            c = (int)(((long)b * a) >> 16);

        this.spin = -c + 32768;

        a = tiltTableAlt[laneIndex];
        b = this.tiltOffset - 32768;
        int c2;
        if (((b ^ a) & 0x08000000) != 0)
            c2 = -(int)(((long)(-b) * a) >> 16);
        else
            c2 = (int)(((long)b * a) >> 16);

        this.spin += -c2;
        this.spin -= 13107;

        this.spinBias = 32768;

        // biasTotal must already hold this turn's value; state 3 sets it before calling here, and
        // state 4 calls again with the same value.
        this.spin += biasTotal;

        if (this.spin < 0) this.spin = 0;
        if (this.spin > 65536) this.spin = 65536;
    }

    /**
     * Reseeds the shared generator with the low 32 bits of the clock in milliseconds.
     */
    public VehicleController() {
        long s = System.currentTimeMillis();
        random.setSeed((int)s);
    }

    /**
     * Adds delta and clamps to 0..10; for the automatic side from TribalGame.matchIndex 11 on,
     * half of delta, rounded toward zero, is added again and clamped, so a delta of 2 from 3 gives
     * 5 and then 6, while a delta of 1 adds nothing extra.
     */
    private void addPenalty(int delta) {
        this.penalty += delta;

        if (this.penalty < 0) this.penalty = 0;
        if (this.penalty > 10) this.penalty = 10;

        if (!this.autoPlay)
            return;

        if (TribalGame.matchIndex < 11)
            return;

        this.penalty += delta / 2;

        if (this.penalty < 0) this.penalty = 0;
        if (this.penalty > 10) this.penalty = 10;
    }

    /**
     * Redirects the ball along angle while keeping a third of its horizontal speed, and adds 1.0
     * to its upward speed; with resetBowler it also lowers penalty by 3 and resets lastMove and
     * the bowler frame. Both glancing paths of updatePhysics use it.
     */
    private void applyForce(int angle, boolean resetBowler) {
        // speed squared / sqrt for scaling
        long vx2 = (velocity[0] * (long)velocity[0]) >> 16;
        long vy2 = (velocity[1] * (long)velocity[1]) >> 16;
        long sumSq = vx2 + vy2;

        int speed;
        int magnitude = (int)sumSq;
        // The length of (vx, vy) is found in one of three ways so the squared sum fits an int:
        // tiny sums count as 0, sums under 32.0 use values scaled up by 32 with the root scaled
        // back, and sums past the int range use values scaled down by 256. Velocity (3.0, 4.0)
        // gives 25.0, the scaled root is 160.0, and speed is 5.0.
        if (sumSq <= 16L) {
            speed = 0;
        } else if (sumSq < 2097152L) {
            int scaledX = velocity[0] < 0 ? -(-velocity[0] << 5) : (velocity[0] << 5);
            int scaledY = velocity[1] < 0 ? -(-velocity[1] << 5) : (velocity[1] << 5);
            long scaledXSq = (scaledX * (long)scaledX) >> 16;
            long scaledYSq = ( scaledY * (long)scaledY) >> 16;
            int scaledSumSq = (int)(scaledXSq + scaledYSq);

            magnitude = FixedMath.sqrt(scaledSumSq);
            speed = magnitude >> 5;
        } else if (sumSq > 2147483647L) {
            int scaledX = velocity[0] < 0 ? -(-velocity[0] >> 8) : (velocity[0] >> 8);
            int scaledY = velocity[1] < 0 ? -(-velocity[1] >> 8) : (velocity[1] >> 8);
            long scaledXSq = (scaledX * (long)scaledX) >> 16;
            long scaledYSq = (scaledY * (long)scaledY) >> 16;
            int scaledSumSq = (int)(scaledXSq + scaledYSq);

            magnitude = FixedMath.sqrt(scaledSumSq);
            speed = magnitude << 8;
        } else {
            speed = FixedMath.sqrt(magnitude);
        }

        // A third of the old speed, so 5.0 gives about 1.667.
        int scaled = speed / 3;

        // normalize angle into [0, 16777216]
        while (angle < 0) angle += 16777217;
        while (angle > 16777216) angle -= 16777217;

        // The y component is the sine taken a quarter of the 16777216 wrap range further on; both
        // components are then scaled by the kept speed.
        velocity[0] = -FixedMath.sin(angle);
        velocity[1] = FixedMath.sin(angle + (4 << 20));
        // The vertical speed is raised by 1.0 rather than replaced.
        velocity[2] += 65536;

        // multiply velocity components by scaled / 65536 with sign rules
        if (((velocity[0] ^ scaled) & 0x08000000) != 0)
            velocity[0] = -(int)(((long)(-velocity[0]) * scaled) >> 16);
        else
            velocity[0] = (int)(((long)velocity[0] * scaled) >> 16);

        if (((velocity[1] ^ scaled) & 0x08000000) != 0)
            velocity[1] = -(int)(((long)(-velocity[1]) * scaled) >> 16);
        else
            velocity[1] = (int)(((long)velocity[1] * scaled) >> 16);

        if (resetBowler) {
            this.penalty -= 3;
            if (this.penalty < 0) this.penalty = 0;
            if (this.penalty > 10) this.penalty = 10;
            this.lastMove = 0;
            BaseballScreen.setBowlerFrame(0, 0);
        }

        // Marks the ball as touched if nothing had touched it yet; later landings then count on
        // from 1.
        if (this.phase == 0)
            this.phase++;
    }

    /**
     * Extrapolates the ball in a straight line, without gravity, to where its y equals targetY,
     * and writes that x, targetY and a non-negative height into out. It divides by velocity[1],
     * which is non-zero at the callers because pos[1] has just crossed targetY and updatePhysics
     * changes pos[1] only by velocity[1] * dt.
     */
    private void projectToLine(int[] out, int targetY) {
        out[0] = this.pos[0];
        out[1] = targetY;
        out[2] = this.pos[2];

        // Example: pos y 8.5, targetY 8.0 and vy 10.0 give depth 0.05, so out's x is pos x minus a
        // twentieth of vx, the point 0.05 back along the path.
        int depth = (int)(((long)(this.pos[1] - targetY) << 16) / this.velocity[1]);

        int vx = velocity[0];
        if (((vx ^ depth) & 0x08000000) != 0)
            out[0] -= -(int)(((long)(-vx) * depth) >> 16);
        else
            out[0] -= (int)(((long)vx * depth) >> 16);

        int vz = this.velocity[2];
        if (((vz ^ depth) & 0x08000000) != 0)
            out[2] -= -(int)(((long)(-vz) * depth) >> 16);
        else
            out[2] -= (int)(((long)vz * depth) >> 16);

        // A point projected below the ground is mirrored to the same height above it.
        if (out[2] < 0)
            out[2] = -out[2];
    }

    /**
     * Advances the ball by one frame and acts on the lines it crossed. The crossing flags need the
     * previous y from lastPosX before integration and the new y after it, and lastPosX is written
     * last, so each crossing is seen once.
     */
    public final void updatePhysics() {
        // dt is used as a 16.16 multiplier on every velocity and acceleration.
        int dt = GameMidlet.elapsed;

        // Flags from the previous y: below the hit, centre and side lines, and above prevPos[1]
        // for the falling catch line.
        boolean belowStart   = lastPosX < startPos[1];
        boolean belowCenter  = lastPosX < centerTarget[1];
        boolean belowTrack   = lastPosX < sideTarget[1];
        boolean movingUp     = lastPosX > prevPos[1];

        boolean reverse;

        if (currentSide == 0)
            reverse = true;
        else if (currentSide == 1)
            reverse = false;
        else
            reverse = false;

        reverseFlag = reverse;

        // sideways drift while the ball is in flight
        if (state == 4) {
            // During state 4 the ball drifts sideways: (tiltOffset - 0.5) * 8.0 * gainB, doubled
            // on extraTurn, is applied as an x acceleration over dt, so tiltOffset 0.625 with
            // gainB 1.0 gives 1.0 per unit of dt.
            int dd = tiltOffset - 32768;
            int j;
            if (((dd ^ 0x80000) & 0x08000000) != 0)
                j = -(int)((-dd * 524288L) >> 16);
            else
                j = (int)((dd * 524288L) >> 16);

            int v2;
            if (((j ^ gainB) & 0x08000000) != 0)
                v2 = -(int)(((long)(-j) * gainB) >> 16);
            else
                v2 = (int)(((long)j * gainB) >> 16);

            if (extraTurn)
                v2 <<= 1;

            if (((dt ^ v2) & 0x08000000) != 0)
                velocity[0] += -(int)(((long)(-dt) * v2) >> 16);
            else
                velocity[0] += (int)(((long)dt * v2) >> 16);
        }

        // Gravity is -9.8 (642252/65536) per unit of dt; velocity changes before position, so this
        // frame's step already uses the new velocity.
        int g = -642252;
        if (((dt ^ g) & 0x08000000) != 0)
            velocity[2] += -(int)(((long)(-dt) * g) >> 16);
        else
            velocity[2] += (int)(((long)dt * g) >> 16);

        if (((velocity[0] ^ dt) & 0x08000000) != 0)
            pos[0] += -(int)(((long)(-velocity[0]) * dt) >> 16);
        else
            pos[0] += (int)(((long)velocity[0] * dt) >> 16);

        if (((velocity[1] ^ dt) & 0x08000000) != 0)
            pos[1] += -(int)(((long)(-velocity[1]) * dt) >> 16);
        else
            pos[1] += (int)(((long)velocity[1] * dt) >> 16);

        if (((velocity[2] ^ dt) & 0x08000000) != 0)
            pos[2] += -(int)(((long)(-velocity[2]) * dt) >> 16);
        else
            pos[2] += (int)(((long)velocity[2] * dt) >> 16);

        // Flags from the new y, paired with the earlier ones so each test fires only on a crossing
        // in one direction.
        boolean aboveStart   = pos[1] > startPos[1];
        boolean aboveCenter  = pos[1] > centerTarget[1];
        boolean aboveTrack   = pos[1] > sideTarget[1];
        boolean movingDown   = pos[1] < prevPos[1];

        // ball came back across the return line
        if (movingUp && movingDown) {
            // The catch test needs a hit that marked the ball catchable and an x within 3.5 of
            // originPos.
            if (hasTarget && catchable
                    && (originPos[0] - pos[0] < 0 ? -(originPos[0] - pos[0]) : originPos[0] - pos[0]) < 229376
                    && catchable) {
                // A human-side turn catches with a chance of about difficultyTable[5] percent; if
                // caught is already set, the catch stands without the roll.
                if (humanTurn && randomInRange(0, 100) < difficultyTable[5]) {
                    caught = true;
                }

                // A catch stops the ball dead and sets mode 1 for state 7 and phase 8.
                if (caught) {
                    mode = 1;
                    velocity[2] = 0;
                    velocity[1] = 0;
                    velocity[0] = 0;
                    timer = 2000;
                    phase = 8;
                    BaseballScreen.setBowlerFrame(6, randomInRange(0, 2));
                    bounceCount++;
                } else {
                    missedCatch = true;
                    BaseballScreen.setBowlerFrame(5, 0);
                    mode = 0;
                    lastMove = 0;
                }

                // missedCatch also keeps state 7 from awarding the scoreless-turn combo bonus.
                if (missedCatch) {
                    combo -= 2;
                    if (combo < 0) combo = 0;
                    if (combo > 10) combo = 10;
                }

                // Cleared after one attempt so the same ball is not tested again.
                catchable = false;
                posDelta[0] = 0;
                posDelta[1] = 0;
            }
        }

        // bounce / landing
        if (pos[2] < 0 || pos[1] < -(100 << 16)) {
            // A landing is a height below 0 or a y past -100.0, and each one adds to phase.
            int idx = BaseballScreen.stage;
            if (idx < 0) idx = 0;
            if (idx > 4) idx = 4;
            int bounceScale = dampingTable[idx];

            phase++;

            // After a catch (mode 1) the ball stays on the ground at rest.
            if (mode == 1) {
                velocity[0] = 0;
                velocity[1] = 0;
                velocity[2] = 0;
                pos[2] = 0;
            } else {
                // Otherwise the vertical speed is reflected upward and scaled by the stage's
                // factor: at stage 2 (0.5), 4.0 downward becomes 2.0 upward.
                velocity[2] = (velocity[2] < 0) ? -velocity[2] : velocity[2];
                int vz = velocity[2];
                if (((vz ^ bounceScale) & 0x08000000) != 0)
                    vz = -(int)(((long)(-vz) * bounceScale) >> 16);
                else
                    vz = (int)(((long)vz * bounceScale) >> 16);
                velocity[2] = vz;
                pos[2] = 0;

                int stage = BaseballScreen.stage;
                if (stage < 0) stage = 0;
                if (stage > 4) stage = 4;
                // Each bounce gets a random horizontal kick, which extraTurn widens by 81900
                // (about 1.25).
                int sidewaysAmt = gainTable[stage];
                if (extraTurn) {
                    sidewaysAmt += 81900;
                }

                velocity[0] += randomInRange(-sidewaysAmt, sidewaysAmt);
                velocity[1] += randomInRange(-sidewaysAmt, sidewaysAmt);

                // From the second contact on, horizontal speed drops to three quarters at each
                // landing.
                if (phase != 1 && phase > 1) {
                    velocity[0] = velocity[0] * 3 / 4;
                    velocity[1] = velocity[1] * 3 / 4;
                }

                // When the contact count reaches 2 in state 5, speed is cut to three quarters
                // again and the landing spot's distance from startPos decides lastMove.
                if (phase == 2 && state == 5) {
                    int dx = startPos[0] - pos[0];
                    int dy = startPos[1] - pos[1];

                    long d2x = (dx * (long)dx) >> 16;
                    long d2y = (dy * (long)dy) >> 16;
                    int dist = FixedMath.sqrt((int)d2x + (int)d2y);

                    int vx = velocity[0];
                    if (((vx ^ 0xc000) & 0x08000000) != 0)
                        velocity[0] = -(int)((-vx * 49152L) >> 16);
                    else
                        velocity[0] = (int)((vx * 49152L) >> 16);

                    int vy = velocity[1];
                    if (((vy ^ 0xc000) & 0x08000000) != 0)
                        velocity[1] = -(int)((-vy * 49152L) >> 16);
                    else
                        velocity[1] = (int)((vy * 49152L) >> 16);

                    // Landings at lower y than the hit line score: under 20.0 gives 0, 20.0 up to
                    // 30.0 gives 2 and penalty 1, over 30.0 gives 4 and penalty 2, and exactly
                    // 30.0 leaves lastMove unchanged; mode becomes 0 in every case.
                    if (pos[1] < startPos[1]) {
                        if (dist < (20 << 16)) {
                            lastMove = 0;
                        } else if (dist < (30 << 16)) {
                            lastMove = 2;
                            addPenalty(1);
                        } else if (dist > (30 << 16)) {
                            lastMove = 4;
                            addPenalty(2);
                        }
                        mode = 0;
                    } else {
                        lastMove = 0;
                        mode = 0;
                    }
                }
            }
        }

        // On crossing the centre line toward higher y, the straight-line crossing point goes
        // through Projection.transformVertex and is kept in whole units in scaledRaw.
        if (belowCenter && aboveCenter) {
            projectToLine(sensedRaw, centerTarget[1]);
            Projection.transformVertex(scaledRaw, sensedRaw);

            int v0 = scaledRaw[0];
            scaledRaw[0] = (v0 < 0) ? -(-v0 >> 16) : (v0 >> 16);

            int v1 = scaledRaw[1];
            scaledRaw[1] = (v1 < 0) ? -(-v1 >> 16) : (v1 >> 16);
        }

        // On crossing the hit line, the human batter's meter decides noBall (meter state 0) or
        // lateSwing (state 1, which moves the meter to state 3).
        if (belowStart && aboveStart) {
            if (!autoPlay) {
                if (BaseballScreen.batterMeter.state == 0) {
                    noBall = true;
                }

                if (BaseballScreen.batterMeter.state == 1) {
                    lateSwing = true;
                    BaseballScreen.batterMeter.state = 3;
                }
            }

            if (BaseballScreen.batterMeter.state == 2 && swingPower < 16384) {
                earlySwing = true;
            }

            // The contact zone spans x from startPos[0] - 1.85 to startPos[0] - 1.0, and the
            // crossing must be under 2.0 high.
            edgeHigh = startPos[0] - 65536;
            edgeLow  = startPos[0] - 65536 - 55705;

            projectToLine(sensedPos, startPos[1]);

            // State 3 sets swingPower to -1.0, so a human hit needs swingPower raised above 0 in the meantime.
            if (sensedPos[0] > edgeLow && sensedPos[0] < edgeHigh && sensedPos[2] < 131072 && (swingPower > 0
                || autoPlay)) {
                // v is the crossing point's offset from the zone centre times about 1.18, so the
                // zone's half-width of 0.425 maps to about 0.5 either way.
                int offset = sensedPos[0] - ((edgeHigh + edgeLow) >> 1);
                int v;
                if (((offset ^ 0x12d2e) & 0x08000000) != 0)
                    v = -(int)((-offset * 77102L) >> 16);
                else
                    v = (int)((offset * 77102L) >> 16);

                Projection.transformVertex(sensedScaled, sensedPos);

                int s = sensedScaled[0];
                sensedScaled[0] = (s < 0) ? -(-s >> 16) : (s >> 16);
                s = sensedScaled[1];
                sensedScaled[1] = (s < 0) ? -(-s >> 16) : (s >> 16);

                int absV = (v < 0) ? -v : v;

                // A ball too far off centre glances instead of being hit: beyond 0.3 with
                // extraTurn, beyond 0.4 with fastMode, or beyond 0.2 with both; applyForce turns
                // it by v * 32.0 and state 6 follows.
                if ((extraTurn && absV > 19660)
                    || (fastMode && absV > 26214)
                    || (extraTurn && fastMode && absV > 13107)) {
                    int force;
                    if (((v ^ 0xffe00000) & 0x08000000) != 0)
                        force = -(int)((-v * -2097152L) >> 16);
                    else
                        force = (int)((v * -2097152L) >> 16);

                    applyForce(-force, false);
                    setState(6);
                } else {
                    int force;
                    // Without aim the angle is -32.0 times v, so a v of 0.25 gives -8.0 before
                    // wrapping.
                    if (aimDirection == -999) {
                        if (((v ^ 0xffe00000) & 0x08000000) != 0)
                            force = -(int)((-v * -2097152L) >> 16);
                        else
                            force = (int)((v * -2097152L) >> 16);
                    } else {
                        // With an aim direction the factor is -24.0, and each aimDirection step adds 12.0
                        // to the angle.
                        if (((v ^ 0xffe80000) & 0x08000000) != 0)
                            force = -(int)((-v * -1572864L) >> 16);
                        else
                            force = (int)((v * -1572864L) >> 16);
                    }

                    int magVal;
                    // The automatic batter's power is (90 minus a random 0..(100 -
                    // difficultyTable[6])) percent, so with 90 it falls in 0.8..0.9.
                    if (!autoPlay) {
                        magVal = swingPower;
                    } else {
                        int t = 100 - randomInRange(0, 100 - difficultyTable[6]);
                        t -= 10;
                        magVal = (t < 0 ? -(-t << 16) : t << 16) / 100;
                    }

                    int angle = force;
                    if (aimDirection != -999) {
                        angle += aimDirection * 1572864 / 2;
                    }

                    // wrap angle to [0,16777216]
                    while (angle < 0) angle += 16777217;
                    while (angle > 16777216) angle -= 16777217;

                    // fastMode trims the power by a quarter unless wasMaxed.
                    if (fastMode && !wasMaxed)
                        magVal = magVal * 3 / 4;

                    // speedVal = magVal*30 + 10, so a swingPower of 0.5 gives 25.0.
                    int speedVal = (((magVal ^ 0x1e0000) & 0x08000000) != 0
                            ? -(int)((-magVal * 1966080L) >> 16)
                            : (int)((magVal * 1966080L) >> 16)) + 655360;

                    hasTarget = true;

                    // The direction is taken as in applyForce but with the y component negated;
                    // upward speed is 11.0 times the power, using at least 0.25 as the power.
                    velocity[0] = -FixedMath.sin(angle);
                    velocity[1] = -FixedMath.sin(angle + (4 << 20));
                    int lift = magVal > 16384 ? magVal : 16384;
                    if (((0xb0000 ^ lift) & 0x08000000) != 0)
                        velocity[2] = -(int)((-720896L * lift) >> 16);
                    else
                        velocity[2] = (int)((720896L * lift) >> 16);

                    int sv0 = velocity[0];
                    if (((sv0 ^ speedVal) & 0x08000000) != 0)
                        velocity[0] = -(int)(((long)(-sv0) * speedVal) >> 16);
                    else
                        velocity[0] = (int)(((long)sv0 * speedVal) >> 16);

                    int sv1 = velocity[1];
                    if (((sv1 ^ speedVal) & 0x08000000) != 0)
                        velocity[1] = -(int)(((long)(-sv1) * speedVal) >> 16);
                    else
                        velocity[1] = (int)(((long)sv1 * speedVal) >> 16);

                    // With wasMaxed and no aim, the ball gets 6.0 more lift and, above power 0.85,
                    // goes straight along -y at full speed; with aim it is made 1.5 times faster
                    // horizontally.
                    if (wasMaxed) {
                        if (aimDirection == -999) {
                            velocity[2] += (6 << 16);
                            if (magVal > 55705) {
                                velocity[0] = 0;
                                velocity[1] = -speedVal;
                            }
                        } else {
                            velocity[0] = velocity[0] * 3 / 2;
                            velocity[1] = velocity[1] * 3 / 2;
                        }
                    }

                    // Only a hit without wasMaxed gets a catch forecast: the time to originPos's
                    // y, the x drift over that time, and the height from vz * t - 4.9 * t², half
                    // of updatePhysics' gravity as constant acceleration needs.
                    if (!wasMaxed) {
                        // predict where the ball crosses the origin line
                        int dy = originPos[1] - pos[1];
                        int time = (int)(((long)dy << 16) / velocity[1]);

                        int dx;
                        if (((velocity[0] ^ time) & 0x08000000) != 0)
                            dx = -(int)(((long)(-velocity[0]) * time) >> 16);
                        else
                            dx = (int)(((long)velocity[0] * time) >> 16);

                        int hitX = pos[0] + dx;

                        int timeSq;
                        if (((time ^ time) & 0x08000000) != 0)
                            timeSq = -(int)(((long)(-time) * time) >> 16);
                        else
                            timeSq = (int)(((long)time * time) >> 16);

                        int gravity = -321126;
                        int rise;
                        if (((velocity[2] ^ time) & 0x08000000) != 0)
                            rise = -(int)(((long)(-velocity[2]) * time) >> 16);
                        else
                            rise = (int)(((long)velocity[2] * time) >> 16);

                        if (((gravity ^ timeSq) & 0x08000000) != 0)
                            rise += -(int)(((long)(-gravity) * timeSq) >> 16);
                        else
                            rise += (int)(((long)gravity * timeSq) >> 16);

                        predictedPos[0] = hitX;
                        predictedPos[1] = originPos[1];
                        predictedPos[2] = pos[2] + rise;

                        int px = predictedPos[0];
                        if (px < 0) px = -px;

                        // A ball within 3.5 of x = 0 and between 0 and 2.75 high is marked
                        // catchable. posDelta is then the average velocity from prevPos to that
                        // point, and its x sign picks the animation.
                        if (px < 229376 && predictedPos[2] < 180224 && predictedPos[2] > 0) {
                            posDelta[0] = (int)(((long)(predictedPos[0] - prevPos[0]) << 16) / time);
                            posDelta[1] = (int)(((long)(predictedPos[1] - prevPos[1]) << 16) / time);
                            catchable = true;
                            if (posDelta[0] > 0) {
                                BaseballScreen.setBowlerFrame(2, 0);
                            } else if (posDelta[0] < 0) {
                                BaseballScreen.setBowlerFrame(3, 0);
                            }
                        } else {
                            posDelta[0] = 0;
                            posDelta[1] = 0;
                        }
                    }

                    // A hit counts as the first contact if nothing touched the ball before.
                    if (phase == 0)
                        phase++;

                    setState(5);
                }
            } else {
                // Without contact, a crossing at higher x, between edgeHigh and startPos[0] + 0.5
                // and under 2.0 high, glances with v twice the offset from that band's centre;
                // this path also resets the bowler and lowers penalty by 3.
                edgeRight = startPos[0] + 32768;
                if (sensedPos[0] > edgeHigh && sensedPos[0] < edgeRight && sensedPos[2] < 131072) {
                    int offset = sensedPos[0] - ((edgeHigh + edgeRight) >> 1);
                    int v;
                    if (((offset ^ 0x20000) & 0x08000000) != 0)
                        v = -(int)((-offset * 131072L) >> 16);
                    else
                        v = (int)((offset * 131072L) >> 16);

                    int force;
                    if (((v ^ 0xffe00000) & 0x08000000) != 0)
                        force = -(int)((-v * -2097152L) >> 16);
                    else
                        force = (int)((v * -2097152L) >> 16);

                    applyForce(force, true);
                    setState(6);
                }
            }
        }

        // While nothing has been hit, crossing the side line ends the pitch in state 6 with mode 5
        // inside the zone test and mode 4 outside it.
        if (belowTrack && aboveTrack && !hasTarget) {
            projectToLine(sideSensed, sideTarget[1]);
            if ((sensedRaw[0] < 0 ? -sensedRaw[0] : sensedRaw[0]) < zoneBounds[0] >> 1
                    && sensedRaw[2] < centerTarget[2] + (zoneBounds[2] >> 1)) {
                mode = 5;
                BaseballScreen.setBowlerFrame(6, randomInRange(0, 2));
                setState(6);
            } else {
                mode = 4;
                setState(6);
            }
        }

        // Written last, so the next call compares against this frame's y.
        lastPosX = pos[1];
    }

    /**
     * Each call adds one stage; finishRound runs only when stage becomes exactly 3.
     */
    private void advanceStage() {
        stage++;
        if (stage == 3) {
            finishRound();
        }
    }

    /**
     * In TribalGame.mode 2 the match always ends here; otherwise only from the second round on. The next
     * setState(0) consumes needsRestart.
     */
    private void finishRound() {
        if (TribalGame.mode == 2) {
            if (stage == 3) {
                BaseballScreen.intro = true;
                delayMs = 3000;
            } else {
                BaseballScreen.intro = true;
                delayMs = 3000;
            }
        } else {
            // Outside mode 2 the banner delay applies only once roundCount is at least 1, but
            // needsRestart is set either way; calling finishRound twice in one turn only sets the
            // same values again.
            if (roundCount >= 1) {
                BaseballScreen.intro = true;
                delayMs = 3000;
            }
        }

        needsRestart = true;
    }

    /**
     * Enters newState, prepares it and then notifies BaseballScreen; state 0 instead hands on to
     * state 2 at once unless BaseballScreen.ended.
     */
    public final void setState(int newState) {
        // The 0x10 bit of Screen2.flags is cleared on every call, including one that is ignored
        // below.
        Screen2.flags &= ~0x10;

        // Entering 7 from 7 is ignored, so a turn is not scored twice.
        if (this.state == 7 && newState == 7)
            return;

        this.state = newState;
        this.stateTime = 0;

        switch (this.state) {
            case 0: {
                stateDuration = 65536;

                this.pitchAngle = 32768;
                this.rollAngle = 32768;
                this.tiltAngle = 32768;
                this.yawAngle = 32768;

                // Starts a new round: counters reset and, outside TribalGame.mode 2, the sides swap.
                if (this.needsRestart) {
                    this.stage = 0;
                    this.bounceCount = 0;
                    this.turnCount = 0;
                    this.penalty = 0;
                    this.combo = 0;
                    this.wasMaxed = false;
                    this.extraTurn = false;

                    this.roundCount++;
                    this.needsRestart = false;

                    if (TribalGame.mode != 2) {
                        if (this.currentSide == 1)
                            this.currentSide = 0;
                        else
                            this.currentSide = 1;

                        BaseballScreen.switchSides();
                    }
                }

                // activeSlot follows currentSide and idleSlot takes the other slot.
                if (this.currentSide == 0) {
                    this.activeSlot = 0;
                    this.idleSlot   = 1;
                } else {
                    this.activeSlot = 1;
                    this.idleSlot   = 0;
                }

                // lastMove -1 and mode -1 mean no result yet; a state 7 with mode -1 matches no
                // case, so the turn scores nothing and the banner is empty.
                this.turnCount++;
                this.lastMove = -1;
                this.idleCounter = 0;
                this.mode = -1;

                this.wasBlocked = false;
                this.blockedFlag = false;
                this.lateSwing = false;
                this.hitRight = false;
                this.noBall = false;
                this.earlySwing = false;
                this.stuck = false;
                this.crashed = false;

                // A penalty or combo of 10 from earlier turns becomes this turn's wasMaxed or
                // extraTurn.
                this.wasMaxed = (this.penalty == 10);
                this.extraTurn = (this.combo == 10);

                // One fixed extra turn: the third turn of TribalGame.matchIndex 12 in mode 2.
                if (TribalGame.mode == 2 && TribalGame.matchIndex == 12 && this.turnCount == 3) {
                    this.extraTurn = true;
                }

                this.caught = false;
                this.catchable = false;
                this.missedCatch = false;
                this.dropped = false;
                this.thrown = false;

                this.hasTarget = false;

                this.prevPos[0] = originPos[0];
                this.prevPos[1] = originPos[1];
                this.prevPos[2] = originPos[2];

                gainA = 65536;
                gainB = 65536;

                this.aimDirection = -999;

                this.autoPlay  = (this.currentSide == 1) || BaseballScreen.ended;
                this.humanTurn = (this.currentSide == 0) || BaseballScreen.ended;

                // If not ended, BaseballScreen sees state 0, then the nested setState(2) notifies
                // it of state 2, and the return skips the closing notification; if ended, the
                // controller stays in state 0.
                if (!BaseballScreen.ended) {
                    BaseballScreen.setState(newState);
                    setState(2);
                    return;
                }
            }
            break;

            case 2: {
                // In state 2 side 0 gets a zero duration and side 1 gets 4.0.
                stateDuration = (this.currentSide == 0) ? 0 : 262144;

                if (this.humanTurn) {
                    int pitchType;
                    // Pitch type 2 is forced on extraTurn after TribalGame.matchIndex 5, except in
                    // mode 2 at matchIndex 12; otherwise a roll in 0..(sum of the three weights)
                    // picks the type, so with weights 80, 0 and 20 rolls 0 to 80 give type 0 and
                    // 81 to 100 give type 2.
                    if (this.extraTurn && (TribalGame.matchIndex > 5) && (TribalGame.mode != 2 || TribalGame.matchIndex != 12)) {
                        pitchType = 2;
                    } else {
                        int roll = randomInRange(0, difficultyTable[0] + difficultyTable[1] + difficultyTable[2]);
                        if (roll <= difficultyTable[0]) {
                            pitchType = 0;
                        } else if (roll <= difficultyTable[0] + difficultyTable[1]) {
                            pitchType = 1;
                        } else {
                            pitchType = 2;
                        }
                    }

                    int fixedPercent;
                    if (difficultyTable[4] < 0) {
                        fixedPercent = -((-difficultyTable[4]) << 16);
                    } else {
                        fixedPercent = difficultyTable[4] << 16;
                    }

                    // percent is difficultyTable[4] as a 16.16 fraction; gainA becomes 0.5 + 0.9 *
                    // percent and gainB 1.4 * percent, so 80 gives gainA 1.22 and gainB 1.12.
                    int percent = fixedPercent / 100;

                    if (((percent ^ 0xe666) & 0x08000000) != 0)
                        gainA = -(int)((-percent * 58982L) >> 16) + 32768;
                    else
                        gainA = (int)((percent * 58982L) >> 16) + 32768;

                    if (((percent ^ 0x16666) & 0x08000000) != 0)
                        gainB = -(int)((-percent * 91750L) >> 16);
                    else
                        gainB = (int)((percent * 91750L) >> 16);

                    // Strength is random from half to all of difficultyTable[4]; at matchIndex 0
                    // and 1 it ramps up with turnCount, reaching full strength at turn 15.
                    int strength = randomInRange(difficultyTable[4] >> 1, difficultyTable[4]);
                    if (TribalGame.matchIndex < 2 && turnCount < 15) {
                        strength = strength * turnCount / 15;
                    }

                    int fixedStrength;
                    if (strength < 0) {
                        fixedStrength = -((-strength) << 16);
                    } else {
                        fixedStrength = strength << 16;
                    }

                    int strengthPercent = fixedStrength / 100;
                    int tiltSel = 0;

                    switch (pitchType) {
                        case 0: {
                            // Type 0 puts wheelPos below centre at (1 - strength) / 2, capped at
                            // 30409, so state 3 picks lane 0; a strength of 0.6 gives 0.2.
                            int tmp = (65536 - strengthPercent) / 2;
                            if (tmp < 0) tmp = 0;
                            if (tmp > 30409) tmp = 30409;
                            tiltSel = tmp;
                            break;
                        }
                        case 1: {
                            // Type 1 puts it above centre at 0.5 + strength / 2, at least 35127,
                            // which gives lane 1.
                            int tmp = (strengthPercent / 2) + 32768;
                            if (tmp < 35127) tmp = 35127;
                            if (tmp > 65536) tmp = 65536;
                            tiltSel = tmp;
                            break;
                        }
                        case 2: {
                            // Type 2 sits just below centre at 0.5 - 0.07 * (1 - strength);
                            // strength 0.8 gives 31851, within 2293 of centre, so lane 2, while
                            // strengths of 0.5 or less fall into lane 0.
                            int val = -(65536 - strengthPercent);
                            if (((0x11eb ^ val) & 0x08000000) != 0)
                                tiltSel = -(int)((-4587L * val) >> 16) + 32768;
                            else
                                tiltSel = (int)((4587L * val) >> 16) + 32768;
                            break;
                        }
                    }

                    wheelPos = tiltSel;
                } else {
                    // The automatic side pitches from centre, which state 3 maps to lane 2.
                    wheelPos = 32768;
                }

                fastMode = false;
                secondaryFlag = false;
            }
            break;

            case 3: {
                // A 2.5 duration; the ball is reset and swingPower is set below the hit threshold.
                stateDuration = 163840;

                resetPositions();

                tiltOffset = 32768;
                swingPower = -65536;

                // set laneIndex based on wheelPos
                int delta = wheelPos - 32768;
                if (delta < 0) delta = -delta;
                // Lane 2 when wheelPos is within 2293 (about 0.035) of centre, otherwise 0 below
                // centre and 1 above; updateSteerAngle uses the same band for fastMode.
                laneIndex = (delta < 2293) ? 2 : ((wheelPos < 32768) ? 0 : 1);

                if (humanTurn) {
                    updateSteering();
                    if (TribalGame.matchIndex >= 7) {
                        // From TribalGame.matchIndex 7 on, a bonus is drawn when a random value in
                        // 0..(13 - matchIndex) is under 0.5: at matchIndex 11 the range is 0..2.0,
                        // about one chance in four, and at 13 it always happens.
                        int thr = 13 - TribalGame.matchIndex;
                        if (randomInRange(0, (thr < 0) ? -(-thr << 16) : (thr << 16)) < 32768) {
                            bonusFlag = true;
                            bonusValue = randomInRange(32768, 49152);
                        }
                    }
                }

                if (autoPlay) {
                    // biasTotal starts at 0.4 * (1 - difficultyTable[7] / 100), so 85 gives about
                    // 0.06.
                    int tmp = 65536 - ( (((difficultyTable[7] < 0) ? -((-difficultyTable[7]) << 16) : (difficultyTable[7] << 16)) / 100) );
                    if (((0x6666 ^ tmp) & 0x08000000) != 0)
                        biasTotal = -(int)((-26214L * tmp) >> 16);
                    else
                        biasTotal = (int)((26214L * tmp) >> 16);

                    int ratio;
                    // ratio compares side 1's score, projected to the turn limit, with side 0's
                    // score. When scores[0] is zero, any score for side 1 counts as running ahead.
                    if (turnCount > 6
                            && (scores[0] == 0 ? scores[1] > 0
                                : (ratio = (int)(((long)(scores[1] * turnLimits[TribalGame.mode] / turnCount) << 16) / scores[0])) > thresholdTable[stage])) {
                        // Running ahead adds 0.4 times the tier and stage entry: with turn limit
                        // 25, turnCount 10 and scores 8 for side 1 to 12 for side 0, side 1
                        // projects to 20, a ratio of about 1.67, which beats stage 0's 1.0.
                        int aiBias = aiTable[TribalGame.tier][stage];
                        if (((0x6666 ^ aiBias) & 0x08000000) != 0)
                            biasTotal += -(int)((-26214L * aiBias) >> 16);
                        else
                            biasTotal += (int)((26214L * aiBias) >> 16);
                    }

                    // The final bias is random between plus and minus the total, so it can push
                    // spin either way.
                    biasTotal = randomInRange(-biasTotal, biasTotal);
                    updateTilt();
                }
            }
            break;

            case 4: {
                // Launch speed is gainA times 16.0 + 4.0 * wheelPos (16.0 to 20.0), or 25.0 in
                // fastMode, or 30.0 on extraTurn; gainA 1.0 with a centred wheel gives 18.0.
                int wheel = this.wheelPos;
                int speedTerm;
                if (fastMode) {
                    speedTerm = 1638400;
                } else {
                    speedTerm = 1048576 + (((wheel ^ 0x40000) & 0x08000000) != 0
                            ? -(int)((-wheel * 262144L) >> 16)
                            : (int)((wheel * 262144L) >> 16));
                }

                if (extraTurn) {
                    speedTerm = 1966080;
                }

                int launchSpeed;
                if (((gainA ^ speedTerm) & 0x08000000) != 0)
                    launchSpeed = -(int)(((long)(-gainA) * speedTerm) >> 16);
                else
                    launchSpeed = (int)(((long)gainA * speedTerm) >> 16);

                // tmpVec becomes the unit direction from cornerPos to aimTarget and magTerm its
                // length, using the same three scalings as applyForce; recip is 1/root in 16.16,
                // and in the scaled branches the components and root share one scale, so their
                // ratio is still a unit vector.
                tmpVec[0] = aimTarget[0] - cornerPos[0];
                tmpVec[1] = aimTarget[1] - cornerPos[1];

                // normalise tmpVec in place and keep its length
                long lx = (tmpVec[0] * (long)tmpVec[0]) >> 16;
                long ly = (tmpVec[1] * (long)tmpVec[1]) >> 16;
                long sqrMag = lx + ly;

                int magTerm;

                if (sqrMag <= 16L) {
                    tmpVec[1] = 0;
                    tmpVec[0] = 0;
                    magTerm = 0;
                } else if (sqrMag < 2097152L) {
                    int sx = tmpVec[0] < 0 ? -(-tmpVec[0] << 5) : (tmpVec[0] << 5);
                    int sy = tmpVec[1] < 0 ? -(-tmpVec[1] << 5) : (tmpVec[1] << 5);
                    int root = FixedMath.sqrt(
                        (int)( ((sx * (long)sx) >> 16) + ((sy * (long)sy) >> 16) )
                    );
                    int recip = (int)(4294967296L / root);
                    if (((sx ^ recip) & 0x08000000) != 0)
                        tmpVec[0] = -(int)(((long)(-sx) * recip) >> 16);
                    else
                        tmpVec[0] = (int)(((long)sx * recip) >> 16);
                    if (((sy ^ recip) & 0x08000000) != 0)
                        tmpVec[1] = -(int)(((long)(-sy) * recip) >> 16);
                    else
                        tmpVec[1] = (int)(((long)sy * recip) >> 16);
                    magTerm = root >> 5;
                } else if (sqrMag > 2147483647L) {
                    int sx = tmpVec[0] < 0 ? -(-tmpVec[0] >> 8) : (tmpVec[0] >> 8);
                    int sy = tmpVec[1] < 0 ? -(-tmpVec[1] >> 8) : (tmpVec[1] >> 8);
                    int root = FixedMath.sqrt(
                        (int)( ((sx * (long)sx) >> 16) + ((sy * (long)sy) >> 16) )
                    );
                    int recip = (int)(4294967296L / root);
                    if (((sx ^ recip) & 0x08000000) != 0)
                        tmpVec[0] = -(int)(((long)(-sx) * recip) >> 16);
                    else
                        tmpVec[0] = (int)(((long)sx * recip) >> 16);
                    if (((sy ^ recip) & 0x08000000) != 0)
                        tmpVec[1] = -(int)(((long)(-sy) * recip) >> 16);
                    else
                        tmpVec[1] = (int)(((long)sy * recip) >> 16);
                    magTerm = root << 8;
                } else {
                    int root = FixedMath.sqrt((int)sqrMag);
                    int recip = (int)(4294967296L / root);
                    if (((tmpVec[0] ^ recip) & 0x08000000) != 0)
                        tmpVec[0] = -(int)(((long)(-tmpVec[0]) * recip) >> 16);
                    else
                        tmpVec[0] = (int)(((long)tmpVec[0] * recip) >> 16);
                    if (((tmpVec[1] ^ recip) & 0x08000000) != 0)
                        tmpVec[1] = -(int)(((long)(-tmpVec[1]) * recip) >> 16);
                    else
                        tmpVec[1] = (int)(((long)tmpVec[1] * recip) >> 16);
                    magTerm = root;
                }

                // Time to cover the horizontal distance at launchSpeed.
                int flightTime = (int)(((long)magTerm << 16) / launchSpeed);

                if (((tmpVec[0] ^ launchSpeed) & 0x08000000) != 0)
                    velocity[0] = -(int)(((long)(-tmpVec[0]) * launchSpeed) >> 16);
                else
                    velocity[0] = (int)(((long)tmpVec[0] * launchSpeed) >> 16);

                if (((tmpVec[1] ^ launchSpeed) & 0x08000000) != 0)
                    velocity[1] = -(int)(((long)(-tmpVec[1]) * launchSpeed) >> 16);
                else
                    velocity[1] = (int)(((long)tmpVec[1] * launchSpeed) >> 16);

                // heightDrop is centerTarget's z, less the zone height times yawAngle's offset
                // from centre, less 0.5.
                int yaw = yawAngle - 32768;
                int heightDrop = centerTarget[2] - (((zoneBounds[2] ^ yaw) & 0x08000000) != 0
                        ? -(int)(((long)(-zoneBounds[2]) * yaw) >> 16)
                        : (int)(((long)zoneBounds[2] * yaw) >> 16)) - 32768;

                int gravity = -642252;
                int fall;
                if (((gravity ^ flightTime) & 0x08000000) != 0)
                    fall = -(int)(((long)(-gravity) * flightTime) >> 16);
                else
                    fall = (int)(((long)gravity * flightTime) >> 16);

                // vz = -(heightDrop / flightTime + gravity * flightTime / 2), the
                // constant-acceleration solution for ending heightDrop lower after flightTime
                // under the same -9.8 gravity that updatePhysics applies.
                velocity[2] = -((int)(((long)heightDrop << 16) / flightTime) + (((fall ^ 0x8000) & 0x08000000) != 0
                        ? -(int)(((long)(-fall) << 15) >> 16)
                        : (int)(((long)fall << 15) >> 16)));

                // stateDuration is the time to travel from cornerPos's y to hoverTarget's y at
                // this y speed.
                stateDuration = (int)(((long)(hoverTarget[1] - cornerPos[1]) << 16) / velocity[1]);

                posDelta[0] = 0;
                posDelta[1] = 0;

                // The automatic batter refreshes spin and, past TribalGame.matchIndex 5 in
                // fastMode, picks a random aim; each break leaves the switch, so BaseballScreen is
                // still notified.
                if (autoPlay) {
                    updateTilt();

                    aimDirection = -999;

                    if (aimDirection != -999 && aimDirection != 0)
                        break;

                    if (!fastMode)
                        break;

                    if (TribalGame.matchIndex <= 5)
                        break;

                    // Gives aimDirection 1 about half the time, -1 about a quarter, and 0 about a
                    // quarter.
                    if (randomInRange(-65536, 65536) > 0)
                        aimDirection = 1;
                    else if (randomInRange(-65536, 65536) < 0)
                        aimDirection = -1;
                    else
                        aimDirection = 0;
                }
            }
            break;

            case 5:
                stateDuration = 65536;
                break;

            case 6:
                stateDuration = 0;
                break;

            case 7: {
                // A 3.0 duration; the turn's result is scored here.
                stateDuration = 196608;

                this.caught = false;
                this.catchable = false;
                this.tempFlag = false;

                // An extra turn is consumed and combo restarts at 0; any other turn adds 1 to
                // combo.
                if (this.extraTurn) {
                    this.extraTurn = false;
                    combo = 0;
                } else {
                    this.combo += 1;
                }

                if (this.combo < 0) this.combo = 0;
                if (this.combo > 10) this.combo = 10;

                String msg = "";
                // score / 50 before and after scoring; a change means a multiple of 50 was passed,
                // which raises showScore.
                int scoreSideIndex = 50;
                int scorePoints = this.scores[this.currentSide] / scoreSideIndex;

                switch (mode) {
                    case 0:
                        // Mode 0 awards lastMove points, doubled when wasMaxed; a scoreless turn
                        // without a missed catch adds 2 to combo, plus 1 more for a human turn
                        // from matchIndex 9 on.
                        int pts = lastMove;
                        msg = Strings.get(187) + " " + pts;
                        if (wasMaxed) {
                            lastMove = pts << 1;
                            pts = lastMove;
                            msg += "" + Strings.get(188) + "";
                        }

                        this.scores[currentSide] += pts;

                        if (pts == 0) {
                            if (!missedCatch) {
                                combo += 2;
                                if (combo < 0) combo = 0;
                                if (combo > 10) combo = 10;

                                if (humanTurn && TribalGame.matchIndex >= 9) {
                                    combo += 1;
                                    if (combo < 0) combo = 0;
                                    if (combo > 10) combo = 10;
                                }
                            }
                        }

                        if (pts > 6) {
                        }
                        break;

                    // A catch (mode 1) advances the stage.
                    case 1:
                        msg = Strings.get(189) + "";
                        this.idleCounter = 0;
                        advanceStage();
                        break;

                    // Mode 4 gives one point, does not count the turn unless BaseballScreen.ended,
                    // and adds 1 to penalty.
                    case 4:
                        msg = Strings.get(192) + "";
                        this.idleCounter = 0;
                        scores[this.currentSide] += 1;
                        if (!BaseballScreen.ended) {
                            this.turnCount -= 1;
                        }
                        addPenalty(1);
                        break;

                    // Mode 5 advances the stage, and the banner shows the stage number after the
                    // advance.
                    case 5:
                        advanceStage();
                        if (TribalGame.mode == 2) {
                            msg = Strings.get(190) + "";
                        } else {
                            if (stage == 3) {
                                msg = Strings.get(193) + " " + stage + "! " + Strings.get(190) + "";
                            } else {
                                msg = Strings.get(193) + " " + stage + "!";
                            }
                        }

                        if (this.stage == 3) {
                            this.idleCounter = 0;
                        }
                        break;
                }

                // The banner uses the title font when BaseballScreen.gameState.mode is 4; its line
                // height comes from BaseballScreen.font either way.
                Font font = BaseballScreen.font;
                if (BaseballScreen.gameState.mode == 4) {
                    font = ScreenManager.titleFont;
                }

                BaseballScreen.bannerLabel.anchor = 3;
                BaseballScreen.bannerLabel.lineHeight = (BaseballScreen.font.getHeight() * 5) / 4;
                BaseballScreen.bannerLabel.clear();
                BaseballScreen.bannerLabel.setText(font, msg);
                BaseballScreen.bannerLabel.layout();

                if (scorePoints != this.scores[this.currentSide] / scoreSideIndex) {
                    BaseballScreen.showScore = true;
                }

                // A used wasMaxed resets penalty from 10 to 0 unless the turn ended in mode 4, and
                // is cleared so it applies only once.
                if (this.wasMaxed) {
                    if (mode != 4 && penalty == 10) {
                        penalty = 0;
                    }
                    wasMaxed = false;
                }

                // While roundCount is 1, the current side taking the lead ends the round at once
                // and skips the turn-limit check.
                if (this.roundCount == 1 && this.scores[currentSide] > this.scores[1 - currentSide]) {
                    finishRound();
                    break;
                }

                // Otherwise the round ends at the turn limit for TribalGame.mode, or after 3 turns
                // once BaseballScreen.ended.
                if (this.turnCount >= turnLimits[TribalGame.mode]) {
                    finishRound();
                } else if (BaseballScreen.ended && this.turnCount >= 3) {
                    finishRound();
                }
            }
            break;
        }

        // Reached for every state except a state 0 that passed on to 2 and returned above.
        BaseballScreen.setState(newState);
    }

    /**
     * Sets tiltOffset = 0.5 + d * min(2|d|, 1), with d = wheelPos - 0.5, a curve that keeps the
     * sign of d and flattens near centre; wheelPos 0.75 gives d 0.25, a factor of 0.5 and
     * tiltOffset 0.625.
     */
    public void updateSteerAngle() {
        if (wheelPos < 32768) {
            tiltOffset = wheelPos - 32768;
        } else {
            tiltOffset = -(32768 - wheelPos);
        }

        int abs = (tiltOffset < 0) ? -tiltOffset : tiltOffset;
        int clamped = abs << 1;
        if (clamped < 0) clamped = 0;
        if (clamped > 65536) clamped = 65536;

        int result = clamped;
        if (((result ^ tiltOffset) & 0x08000000) != 0) {
            tiltOffset = -(int)(((long)(-result) * tiltOffset) >> 16);
        } else {
            tiltOffset = (int)(((long)result * tiltOffset) >> 16);
        }

        // fastMode uses the same 2293 band that state 3 uses to choose lane 2.
        tiltOffset += 32768;

        // fastMode if wheel is near center
        fastMode = (((wheelPos - 32768) < 0) ? -(wheelPos - 32768) : (wheelPos - 32768)) < 2293;
    }
}
