/*
 * Runs one cricket match in 16.16 fixed point, where 65536 stands for 1.0. Team data comes from
 * bundled binary column files; a delivery is flown with swing, bounce and turn, and then a shot, a
 * computer batsman's choice, the fielders, the runners, the boundary and the stumps decide each
 * ball's outcome. changeState enters each numbered state and sets its duration, while updateFrame,
 * called every frame, advances elapsed and ballTime and moves on to the next state. State 11 books
 * each ball into the per-side, per-player and per-over tallies and checks for the end of an over,
 * an innings or the match. Challenge setups preload the scores for six scenarios, and the save and
 * load methods write and read the fields in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VectorMath;

import app.render.BaseCanvas;
import app.render.MatrixMath;
import app.render.MenuSystem;
import app.render.RandomSource;
import app.render.SoundManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

// CricketMatch: cricket match / simulation logic
final class CricketMatch {

    /**
     * Shared by every instance and by the static randomInRange. The constructor reseeds it from
     * the clock, so each new match gets a different run of field jitter, delivery picks and catch
     * rolls.
     */
    private static RandomSource rng = new RandomSource();

    /**
     * Number of the current phase, -1 until the first changeState. changeState runs each state's
     * entry work once and updateFrame runs its per-frame work; state 11, which books the ball, is
     * the only state guarded against re-entry.
     */
    public int state = -1;
    /**
     * Fixed-point time spent in the current state. updateFrame adds MatchView.frameDelta each
     * frame and changeState sets it back to 0; state 9 also zeroes it at a pickup so it can time
     * the throw.
     */
    public int elapsed;
    /**
     * Fixed-point length of the current state or sub-phase, set by changeState and by the throw in
     * state 9. updateFrame compares elapsed against it and progressRatio divides by it.
     */
    public int duration;

    // Deliveries
    public static final String[] deliveryNames = {
        "FAST BALL", "OUT SWINGER", "IN SWINGER", "LEG CUTTER", "OFF CUTTER",
        "LEG SPIN", "OFF SPIN", "DOOSRA", "GOOGLY", "ARM BALL"
    };
    /**
     * Holds the same ten names as deliveryNames but with the pairs at indices 1-2, 3-4, 5-6 and
     * 7-8 swapped. A lookup with the same deliveryType therefore gives the partner delivery's
     * name.
     */
    public static final String[] deliveryNamesAlt = {
        "FAST BALL", "IN SWINGER", "OUT SWINGER", "OFF CUTTER", "LEG CUTTER",
        "OFF SPIN", "LEG SPIN", "GOOGLY", "DOOSRA", "ARM BALL"
    };
    /**
     * Indexed by deliveryType. State 6 sets the release speed to base plus variance times the
     * bowling team's difficulty scale. A fast ball (index 0) from team 0 (scale 1.0) leaves at 20
     * + 13 = 33, and from team 9 (scale 0.1) at 20 + 1.3 = 21.3.
     */
    private static int[] ballSpeedBase = {
        FixedPoint.parse("20.0"), FixedPoint.parse("19.0"), FixedPoint.parse("19.0"),
        FixedPoint.parse("18.0"), FixedPoint.parse("18.0"), FixedPoint.parse("14.0"),
        FixedPoint.parse("14.0"), FixedPoint.parse("14.0"), FixedPoint.parse("14.0"),
        FixedPoint.parse("16.0")
    };
    private static int[] ballSpeedVariance = {
        FixedPoint.parse("13.0"), FixedPoint.parse("11.0"), FixedPoint.parse("11.0"),
        FixedPoint.parse("9.0"), FixedPoint.parse("9.0"), FixedPoint.parse("6.0"),
        FixedPoint.parse("6.0"), FixedPoint.parse("6.0"), FixedPoint.parse("6.0"),
        FixedPoint.parse("8.0")
    };
    /**
     * Sideways push per unit of speed, applied once. State 6 multiplies it by the release speed
     * into bounceTurn, and moveBall adds that to ballVel[0] at the first bounce. Negative entries
     * push toward -x and positive ones toward +x; deliveries 0-2 and 9 do not turn.
     */
    private static int[] bounceTurnTable = {
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.0"),
        FixedPoint.parse("-0.025"), FixedPoint.parse("+0.025"), FixedPoint.parse("-0.075"),
        FixedPoint.parse("+0.075"), FixedPoint.parse("-0.025"), FixedPoint.parse("+0.025"),
        FixedPoint.parse("0.0")
    };
    /**
     * Sideways acceleration per unit of speed, nonzero only for deliveries 1 and 2, with opposite
     * signs. State 6 turns it into swingAccel, which moveBall adds to ballVel[0] every frame of
     * state 6 until the first bounce, and predictBallAtY includes the same term in its forecast.
     */
    private static int[] swingTable = {
        FixedPoint.parse("0.0"), FixedPoint.parse("-0.06"), FixedPoint.parse("+0.06"),
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.0"),
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.0"),
        FixedPoint.parse("0.0")
    };

    // Field plans
    public static final String[] planNames = {
        "AGGR. OUT SWING", "AGGR. IN SWING", "DEFENSIVE PACE", "DEFENSIVE OFF BREAK",
        "AGGR. LEG SPIN", "DEFENSIVE SPIN"
    };
    /**
     * Index into patternTables for fielders 2 to 10. setPatternIndex clamps it to 0..5, and state
     * 2 forces the last table whenever the human is batting.
     */
    private int patternIndex = 0;
    /**
     * Nine rows of fixed-point (x, y, z) positions, one for each of fielders 2 to 10.
     * buildFieldLayout negates each x for one batting hand and adds up to ±2.0 of random jitter to
     * x and y, while z stays 0. The other pattern arrays below follow the same layout.
     */
    private static int[][] patternsA = {{FixedPoint.parse("-30.0"), FixedPoint.parse("+20.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-20.0"), FixedPoint.parse("+04.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+04.0"), FixedPoint.parse("+20.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+08.0"), FixedPoint.parse("+20.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+12.0"), FixedPoint.parse("+19.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+16.0"), FixedPoint.parse("+18.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+20.0"), FixedPoint.parse("+17.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+24.0"), FixedPoint.parse("+10.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+18.0"), FixedPoint.parse("-12.0"), FixedPoint.parse("0.0")}};
    private static int[][] patternsB = {{FixedPoint.parse("-30.0"), FixedPoint.parse("+25.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-17.0"), FixedPoint.parse("+18.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-18.0"), FixedPoint.parse("+10.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-16.0"), FixedPoint.parse("+04.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-16.0"), FixedPoint.parse("-15.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+10.0"), FixedPoint.parse("-04.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+10.0"), FixedPoint.parse("+18.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+13.0"), FixedPoint.parse("+16.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+14.0"), FixedPoint.parse("+14.0"), FixedPoint.parse("0.0")}};
    private static int[][] patternsC = {{FixedPoint.parse("-40.0"), FixedPoint.parse("+38.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-22.0"), FixedPoint.parse("+08.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-21.0"), FixedPoint.parse("-04.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-15.0"), FixedPoint.parse("-20.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+55.0"), FixedPoint.parse("-01.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+16.0"), FixedPoint.parse("-20.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+22.0"), FixedPoint.parse("-06.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+23.0"), FixedPoint.parse("+09.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+25.0"), FixedPoint.parse("+35.0"), FixedPoint.parse("0.0")}};
    private static int[][] patternsD = {{FixedPoint.parse("-14.0"), FixedPoint.parse("+16.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-13.0"), FixedPoint.parse("+03.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-13.0"), FixedPoint.parse("-18.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+09.0"), FixedPoint.parse("-13.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+16.0"), FixedPoint.parse("-06.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+17.0"), FixedPoint.parse("+08.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+15.0"), FixedPoint.parse("+16.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+12.0"), FixedPoint.parse("+19.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-40.0"), FixedPoint.parse("+01.0"), FixedPoint.parse("0.0")}};
    private static int[][] patternsE = {{FixedPoint.parse("+08.0"), FixedPoint.parse("+20.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+12.0"), FixedPoint.parse("+16.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+16.0"), FixedPoint.parse("+12.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+06.0"), FixedPoint.parse("+08.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+13.0"), FixedPoint.parse("-03.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+09.0"), FixedPoint.parse("-08.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-10.0"), FixedPoint.parse("-20.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+54.0"), FixedPoint.parse("+16.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-09.0"), FixedPoint.parse("+08.0"), FixedPoint.parse("0.0")}};
    private static int[][] patternsF = {{FixedPoint.parse("-34.0"), FixedPoint.parse("+26.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-44.0"), FixedPoint.parse("+06.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-17.0"), FixedPoint.parse("+00.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("-15.0"), FixedPoint.parse("-25.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+12.0"), FixedPoint.parse("-30.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+11.0"), FixedPoint.parse("-04.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+44.0"), FixedPoint.parse("+02.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+11.0"), FixedPoint.parse("+09.0"), FixedPoint.parse("0.0")},
{FixedPoint.parse("+19.0"), FixedPoint.parse("+30.0"), FixedPoint.parse("0.0")}};
    /**
     * Six layouts, the same count as planNames, chosen by patternIndex.
     */
    private static int[][][] patternTables = {patternsA, patternsB, patternsC, patternsD, patternsE, patternsF};

    // Match setup
    public int teamA = 0;
    /**
     * Team indices into teamNames, teamCodes, teamFileNames and difficultyScales, set together by
     * loadTeams. Row 0 of every per-player table and side 0 belong to teamA; row 1 and side 1
     * belong to teamB.
     */
    public int teamB = 1;
    /**
     * Set in state 11 once the second innings is decided, or restored by loadGame. setMode and
     * state 0 clear it for a new match.
     */
    public boolean matchOver = true;
    /**
     * Set in state 11 when the first innings ends by overs or all out. State 14 clears it after
     * switching the batting side.
     */
    public boolean inningsOver = false;
    public int entryCount;
    /**
     * Fixture list of up to seven [team A, team B] index pairs. loadEntries fills it and state 0
     * loads the teams of entries[entryIndex]. entryResults, entryRuns and entryOvers hold each
     * fixture's result code, totals and balls faced per side, written when that match ends.
     */
    public int[][] entries = new int[7][2];
    public int[] entryResults = new int[7];
    public int[][] entryRuns = new int[7][2];
    public int[][] entryOvers = new int[7][2];
    public int entryIndex;

    // Teams / players
    public static final String[] teamNames = {
        "AUSTRALIA", "ENGLAND", "SOUTH AFRICA", "INDIA", "SRI LANKA",
        "PAKISTAN", "NEW ZEALAND", "WEST INDIES", "BANGLADESH", "IRELAND"
    };
    public static final String[] teamCodes = {
        "AUS", "ENG", "SA", "IND", "SRI", "PAK", "NZ", "WIN", "BAG", "IRE"
    };
    /**
     * Names that loadTeams turns into resource paths such as /england.bin for readCsvFile; their
     * order matches teamNames.
     */
    private static String[] teamFileNames = {
        "australia", "england", "southafrica", "india", "srilanka",
        "pakistan", "newzealand", "westindies", "bangladesh", "ireland"
    };
    /**
     * Skill scale per team number, from 1.0 for team 0 down to 0.1 for team 9. The bowling team's
     * value raises delivery speed and catch chance. Its complement, 1.0 minus the scale, lengthens
     * pickup and reaction delays and raises fielder speed. The batting team's value shapes how
     * early the computer batsman swings.
     */
    private static final int[] difficultyScales = {
        FixedPoint.parse("1.0"), FixedPoint.parse("0.9"), FixedPoint.parse("0.8"), FixedPoint.parse("0.7"),
        FixedPoint.parse("0.6"), FixedPoint.parse("0.5"), FixedPoint.parse("0.4"), FixedPoint.parse("0.3"),
        FixedPoint.parse("0.2"), FixedPoint.parse("0.1")
    };

    public static final int[] sequence = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    // Player stats
    public static String[][] playerNames = new String[2][11];
    /**
     * Row 0 belongs to team A and row 1 to team B. loadTeams replaces each row with the column
     * array read from the team file, so after loading a row is as long as the file's row count. A
     * stored value of 0 is the case the shot, field-mirroring and edge code treat as left-handed.
     */
    public static byte[][] battingHandedness = new byte[2][11];
    /**
     * Names for the style codes setBowler reads from bowlingStyles: style 3 offers deliveries 0 to
     * 4, style 1 offers 5, 8 and 9, and style 2 offers 6, 7 and 9.
     */
    public static final String[] bowlingStyleNames = {"None", "LegSpin", "OffSpin", "Fast"};
    public static byte[][] bowlingStyles = new byte[2][11];
    public static byte[][] timings = new byte[2][11];
    /**
     * Per-player byte that setBowler multiplies by 655 (about 0.01) into bowlerAccuracy, so 80
     * becomes 52400, roughly 0.8.
     */
    public static byte[][] accuracies = new byte[2][11];
    /**
     * Loaded only from the second team's file. In state 4, when the human bats, the planned
     * delivery is re-picked whenever balls[0] is a multiple of the bowler's entry. A value of 3
     * keeps one delivery for three balls in a row.
     */
    private static byte[] predictabilities = null;
    public static byte[][] bowlingHandedness = new byte[2][11];

    // Batting / bowling line-up
    private int[] recentDeliveries = new int[3];
    private int recentIndex = 0;
    /**
     * Player indices at the two ends, -1 when an end is empty. striker picks the slot on strike,
     * so getBatsman and getNonStriker read opposite slots.
     */
    private int[] batsmen = new int[2];
    /**
     * The striker slot's value before the latest setBatsman. It lets getBatsmanOrPrevious still
     * name the batsman after state 11 writes -1 on a dismissal.
     */
    private int previousBatsman = -1;
    /**
     * Per-player status for the batting side: 0 not yet batted, 1 sent in, and on dismissal the
     * event code from state 11 (2, 3 or 4). Challenge setups write 2 for players already out. The
     * all-out test looks for any 0, while loadGame counts both 0 and 1.
     */
    private int[] batsmanStatus = new int[11];
    private int bowler;
    public int previousBowler;
    /**
     * Only the first availableCount entries are valid. setBowler rewrites that prefix for the
     * bowler's style, and random picks draw an index in 0..availableCount-1. Style 0 leaves the
     * previous list in place.
     */
    public int[] availableDeliveries = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public int availableCount = 10;
    public int bowlerAccuracy;
    /**
     * Delivery chosen in advance for a computer bowler. State 4 copies it into deliveryType and
     * refreshes it once per predictability cycle.
     */
    private int plannedDelivery;
    /**
     * Set to 2 for the bowler who has just finished an over; setSide resets every entry to 0.
     */
    private int[] bowlerStatus = new int[11];
    public int[][] battingOrder = new int[2][11];

    // Field positions
    public static final int[] creaseFar = {0, FixedPoint.parse("8.5"), 0};
    /**
     * The two crease lines along y: creaseFar at +8.5 at the batsman's end and creaseNear at -8.5.
     * The points below are offsets from creaseNear. releasePoint lies 0.5 toward -x at height 1.5,
     * and sweepStart to sweepEnd is the bowler's run-up from 4.0 behind the crease up to it, 1.0
     * toward -x.
     */
    private static int[] creaseNear = {0, FixedPoint.parse("-8.5"), 0};
    private static int[] releasePoint = {creaseNear[0] - 32768, creaseNear[1], creaseNear[2] + 65536 + 32768};
    /**
     * Batsman's standing spot, 0.6 short of creaseFar; each ball starts with batterPos here.
     */
    public static final int[] homePosition = {0, FixedPoint.parse("7.9"), 0};
    private static int[] sweepStart = {creaseNear[0] - 65536, creaseNear[1] - 262144, 0};
    private static int[] sweepEnd = {creaseNear[0] - 65536, creaseNear[1], 0};
    /**
     * Keeper's spot at y 14.884. Fielder 1 is put here for every delivery, and edges are steered
     * toward it.
     */
    public static final int[] wicketPoint = {0, FixedPoint.parse("14.884"), 0};

    // Physics
    public static final int pitchLength = FixedPoint.parse("3.152");
    /**
     * Distance from creaseNear to homePosition: 7.9 - (-8.5) = 16.4. The half and quarter values
     * below are therefore 8.2 and 4.1.
     */
    public static final int pitchWidth = homePosition[1] - creaseNear[1];
    private static int rollFriction = FixedPoint.parse("0.65");
    private static int catchWidth = FixedPoint.parse("0.5");
    /**
     * Reciprocal of catchWidth, 1 / 0.5 = 2.0. State 6 multiplies a ball's offset from the
     * batsman's centre by it to get a factor between -1 and +1.
     */
    private static int catchScale = FixedPoint.div(65536, catchWidth);
    /**
     * A ball counts as hitting the stumps at creaseFar when |x| < 0.35 and its height is below
     * 1.0. A deflection off the batsman can only be outcome 2 when pitchTarget's |x| is under
     * 0.175. A missed ball is outcome 5 once its |x| at the batsman reaches 1.32.
     */
    private static int stumpsHalfWidth = FixedPoint.parse("0.35");
    private static int lineTolerance = FixedPoint.parse("0.175");
    private static int wideLimit = FixedPoint.parse("1.32");
    private static int stumpsHeight = FixedPoint.parse("1.0");
    public static final int halfPitchLength = pitchLength / 2;
    public static final int pitchMargin = FixedPoint.parse("3.0");
    public static final int threeQuarterPitchLength = pitchLength * 3 / 4;
    public static final int halfPitchWidth = pitchWidth / 2;
    public static final int quarterPitchWidth = pitchWidth / 4;
    public static final int bounceScale = FixedPoint.parse("0.227");
    /**
     * Reciprocals of 60.0 and 66.0, the field's half-extents in x and y. Scaling a point by them
     * and summing the squares gives 1.0 on the boundary ellipse. A point at (0, 70) gives (70/66)²
     * ≈ 1.12, outside the rope, while (30, 30) gives 0.25 + 0.21 = 0.46, inside.
     */
    private static int planeXScale = FixedPoint.div(65536, 3932160);
    private static int planeYScale = FixedPoint.div(65536, 4325376);
    /**
     * Compared with the same squared ellipse measure. moveBall reflects the ball off the rope
     * where the measure crosses 1.25, and stops the ball outright once it exceeds 1.5, hitRadius
     * plus 0.25.
     */
    private static int hitRadius = FixedPoint.parse("1.25");
    public static final int gravity = FixedPoint.parse("-9.8");
    /**
     * Bounces use index 0, so the vertical speed after a bounce is half the speed before it.
     */
    private static int[] restitution = {FixedPoint.parse("0.5"), 37449, 32768};
    /**
     * Each bounce multiplies the whole velocity by 0.9. bounceLow and bounceHigh are the rolling
     * drag per time unit: 0.4 while the squared ground speed is at least 9.0, and 0.8 below that,
     * so slow balls stop sooner.
     */
    private static int bounceFriction = FixedPoint.parse("0.9");
    private static int bounceLow = FixedPoint.parse("0.4");
    private static int bounceHigh = FixedPoint.parse("0.8");
    /**
     * Gravity applied by moveBall. launchBallTo resets it to gravity, and fielding code sets it to
     * 0 while a fielder holds the ball so the ball stays at hand height.
     */
    private int verticalAccel;
    private static int spinUnit = FixedPoint.parse("0.05");
    /**
     * Multiplies shotLift. A perfectly timed shot gets 4096 × 12 = 49152, a vertical speed of
     * 0.75.
     */
    private static final int liftScale = FixedPoint.parse("12");
    /**
     * Bounds the human bowler's random aim error in state 5, scaled by how far the rating falls
     * short of 100.
     */
    private static final int turnRate = FixedPoint.parse("0.375");

    // Ball and fielders
    public int activeFielder = 0;
    /**
     * Single position shared by the batsman and the runner. Each ball starts it at homePosition,
     * updateRunning moves it along y, and the crease and run-out tests read it.
     */
    public int[] batterPos = new int[3];
    public int[][] fielderPos = new int[11][3];
    private int[][] fielderStart = new int[11][3];
    /**
     * Alias of fielderPos[0], not a copy. The run-up in state 5 moves fielder 0, and
     * buildFieldLayout placing fielder 0 also places the bowler.
     */
    public int[] bowlerPos = fielderPos[0];
    public int[] ballPos = new int[3];
    /**
     * Velocity per time unit. moveBall adds swing and gravity to it and then adds it, scaled by
     * the step, to ballPos.
     */
    public int[] ballVel = new int[3];
    private int bounceTurn;
    private int swingAccel;
    private int landingTime;
    /**
     * Ground spot the active fielder runs to: either the predicted landing spot of a lofted shot
     * or the intercept point that sendFielderToBall finds on the ball's path.
     */
    private int[] catchPoint = new int[3];
    public int[] fielderVelocity = new int[2];
    /**
     * Only the y part is used, at ±6.0; its sign says which crease the runner is heading for.
     */
    private int[] runnerVelocity = new int[2];
    /**
     * Ground point each delivery is aimed at. State 6 launches the ball toward it, and its x also
     * gates the deflection-onto-stumps case.
     */
    public int[] pitchTarget = new int[3];
    private int[] contactPoint = new int[3];
    private int[] stumpsPoint = new int[3];
    /**
     * Screen positions from MatrixMath.projectPoint. The code reduces them in place to whole
     * pixels by shifting out the fraction, rounding toward zero.
     */
    private static int[] contactScreenPos = new int[4];
    private static int[] stumpsScreenPos = new int[4];

    // Shot tuning tables
    public static final String[] shotNames = {
        "LEAVE", "COVER DRIVE", "LEG GLANCE", "STRAIGHT DRIVE", "FORWARD DEFENSE",
        "CROUCH", "HOOK SHOT", "SQUARE CUT", "LOFT"
    };
    /**
     * Direction of a clean hit in units where 256.0 (16777216) is a full turn, as the wrap and the
     * left-hand mirror treat it. The ball leaves along (-sin a, -sin(a + 64)), so 0 heads toward
     * -y past the bowler and 128 toward +y. State 6 adds a random offset between shotAngleMin and
     * shotAngleMax.
     */
    private static int[] shotAngleBase = {
        FixedPoint.parse("128.0"), FixedPoint.parse("40.0"), FixedPoint.parse("-40.0"), FixedPoint.parse("0.0"),
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("-80.0"), FixedPoint.parse("40.0"),
        FixedPoint.parse("0.0")
    };
    private static int[] shotAngleMin = {
        FixedPoint.parse("-0.5"), FixedPoint.parse("-20.0"), FixedPoint.parse("-20.0"), FixedPoint.parse("-15.0"),
        FixedPoint.parse("-0.5"), FixedPoint.parse("-0.5"), FixedPoint.parse("-20.0"), FixedPoint.parse("-20.0"),
        FixedPoint.parse("-0.5")
    };
    private static int[] shotAngleMax = {
        FixedPoint.parse("0.5"), FixedPoint.parse("20.0"), FixedPoint.parse("20.0"), FixedPoint.parse("15.0"),
        FixedPoint.parse("0.5"), FixedPoint.parse("0.5"), FixedPoint.parse("20.0"), FixedPoint.parse("20.0"),
        FixedPoint.parse("0.5")
    };
    /**
     * playShot adds this to shotPower after scaling by timing quality, not to an angle. A cover
     * drive at quality 0.5 gets 40 × 0.5 - 5 = 15.
     */
    private static int[] shotAngleOffset = {
        FixedPoint.parse("8.0"), FixedPoint.parse("-5.0"), FixedPoint.parse("-5.0"), FixedPoint.parse("-5.0"),
        FixedPoint.parse("5.0"), FixedPoint.parse("8.0"), FixedPoint.parse("-5.0"), FixedPoint.parse("-5.0"),
        FixedPoint.parse("-5.0")
    };
    /**
     * Top power per shot before timing loss. Leave and crouch have 0, and forward defence is
     * capped near 3.3.
     */
    private static int[] shotSpeedScale = {
        FixedPoint.parse("0.0"), FixedPoint.parse("40.0"), FixedPoint.parse("40.0"), FixedPoint.parse("40.0"),
            FixedPoint.parse("3.3"), FixedPoint.parse("0.0"),
        FixedPoint.parse("50.0"), FixedPoint.parse("50.0"), FixedPoint.parse("50.0")
    };
    /**
     * Together with shotSpinScale this builds shotLift in playShot: lift = (base + loss × scale) ×
     * 12, so later timing sends the ball higher. A cover drive with loss 0.5 gets (0 + 0.5) × 12 =
     * 6.0 of upward speed.
     */
    private static int[] shotSpinBase = {
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.0"),
        FixedPoint.parse("0.1"), FixedPoint.parse("0.0"), FixedPoint.parse("0.9"), FixedPoint.parse("0.9"),
        FixedPoint.parse("0.9")
    };
    private static int[] shotSpinScale = {
        FixedPoint.parse("0.0"), FixedPoint.parse("1.0"), FixedPoint.parse("1.0"), FixedPoint.parse("1.0"),
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.3"), FixedPoint.parse("0.3"),
        FixedPoint.parse("0.3")
    };
    /**
     * Reach box per shot. The ball's predicted x offset from the batsman (batsman x minus ball x,
     * negated for left-handers) must lie strictly between shotXMin and shotXMax, and its height
     * strictly between shotYMin and shotYMax. Otherwise the shot misses with Poor Shot Selection.
     * The computer batsman picks shots with the same boxes.
     */
    private static int[] shotXMin = {
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("-0.8"), FixedPoint.parse("-0.3"),
        FixedPoint.parse("-0.4"), FixedPoint.parse("0.0"), FixedPoint.parse("-0.8"), FixedPoint.parse("0.17"),
        FixedPoint.parse("-0.17")
    };
    private static int[] shotXMax = {
        FixedPoint.parse("0.0"), FixedPoint.parse("1.0"), FixedPoint.parse("0.25"), FixedPoint.parse("0.5"),
        FixedPoint.parse("0.67"), FixedPoint.parse("1.0"), FixedPoint.parse("0.0"), FixedPoint.parse("1.5"),
        FixedPoint.parse("0.83")
    };
    private static int[] shotYMin = {
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.1"), FixedPoint.parse("0.0"),
        FixedPoint.parse("0.0"), FixedPoint.parse("1.25"), FixedPoint.parse("0.3"), FixedPoint.parse("0.3"),
        FixedPoint.parse("0.2")
    };
    private static int[] shotYMax = {
        FixedPoint.parse("2.0"), FixedPoint.parse("1.5"), FixedPoint.parse("1.5"), FixedPoint.parse("1.5"), FixedPoint.parse("1.25"),
        FixedPoint.parse("2.0"), FixedPoint.parse("2.5"), FixedPoint.parse("2.5"),
        FixedPoint.parse("1.5")
    };
    /**
     * How far in front of the batsman, along y, contact is judged, capped by the distance to
     * creaseFar. Only the hook (1.5) and the square cut (1.0) reach forward.
     */
    private static int[] shotAimRange = {
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("0.0"),
        FixedPoint.parse("0.0"), FixedPoint.parse("0.0"), FixedPoint.parse("1.5"), FixedPoint.parse("1.0"),
        FixedPoint.parse("0.0")
    };
    /**
     * Shots that earn Great Shot rather than Well Played when timing quality is at least one
     * third.
     */
    private static boolean[] powerShots = {false, false, false, false, false, false, true, true, true};
    /**
     * Indexed by the computer batsman's confidence, 0..3, since at most three recent deliveries
     * can match. State 6 draws between difficultyScale × aggressionLevels[c] and timingWindows[c],
     * and the swing trigger sits (1 - draw) × 5.0 before the batsman. With confidence 0 and scale
     * 1.0, the draw falls in 0.2..0.25 and the trigger 3.75 to 4.0 short of the batsman.
     */
    private static final int[] aggressionLevels = {
        FixedPoint.parse("0.2"), FixedPoint.parse("0.4"), FixedPoint.parse("0.5"), FixedPoint.parse("0.6")
    };
    private static final int[] timingWindows = {
        FixedPoint.parse("0.25"), FixedPoint.parse("0.6"), FixedPoint.parse("0.85"), FixedPoint.parse("0.85")
    };

    // Innings tracking
    public int overs = 5;
    /**
     * Balls allowed in the innings. setMode sets it to 6 × overs, 30 by default, and challenges
     * overwrite it; state 11 ends the innings once balls[side] reaches it.
     */
    private int ballLimit;
    private int ballsPerOver = 6;
    private int catchCount = 0;
    public int innings = 0;
    public int[] runs = new int[2];
    public int[] balls = new int[2];
    public int[] fours = new int[2];
    public int[] sixes = new int[2];
    public int[] wickets = new int[2];
    public int[][] batsmanRuns = new int[2][11];
    public int[][] batsmanBalls = new int[2][11];
    public int[][] batsmanFours = new int[2][11];
    public int[][] batsmanSixes = new int[2][11];
    public int[][] bowlerBalls = new int[2][11];
    public int[][] bowlerMaidens = new int[2][11];
    public int[][] bowlerRuns = new int[2][11];
    public int[][] bowlerWickets = new int[2][11];
    /**
     * Runs and wickets per over per side, indexed by balls / 6 at booking time.
     */
    public int[][] overRuns = new int[2][80];
    private int[][] overWickets = new int[2][80];
    /**
     * True until a run is conceded in the current over. setBowler sets it for each new over, and
     * state 11 credits a maiden if it is still true when the over's sixth counted ball is booked.
     */
    private boolean maidenPending = true;

    // Ball state
    public int mode = 0;
    /**
     * side is the index of the batting side: side 0 means the human bats and side 1 that the human
     * bowls (state 2). In mode above, 1 runs the selected challenge and enables its checks, 3 and
     * 4 change how advanceEntry steps, and 5 is a fixed setup that skips fielding (state 16).
     */
    public int side = 0;
    public int runsThisBall = 0;
    /**
     * Result code for the current ball: -1 before release, 0 in play or dot ball, 1 caught, 2
     * deflected off the batsman onto the stumps, 3 stumps hit or run out, 4 passed the stumps
     * within wideLimit, 5 passed beyond it, 6 four, 7 six. State 11 books runs and wickets by this
     * code.
     */
    public int shotOutcome = 0;
    /**
     * 0 or 1. State 10 rolls it when the runner is near a crease but not safely in, and 1 turns
     * the run into a run out.
     */
    public int runOutRoll;
    /**
     * 0..3, chosen at random when the human bats. State 6 maps it to 0, 1, 3 or 4 steps of 0.3
     * toward +x from releasePoint, skipping 2.
     */
    public int releaseLine = 0;
    public int deliveryType = 0;
    public int shotType = 0;
    public int shotAttempts;
    /**
     * playShot's timing limits, measured as the ball's y distance still to travel to the contact
     * point: more than 5.0 is too early and less than 0.5 is perfect.
     */
    private int timingWindow = 327680;
    private int perfectWindow = 32768;
    /**
     * y the ball must pass before the computer batsman plays its shot; set at release in state 6.
     */
    private int aiSwingTrigger;
    /**
     * Signed confidence of the computer batsman for this ball, set in state 6. Its size picks the
     * aggression and timing entries and which shots are allowed, and a negative value flips its
     * sideways read of the ball.
     */
    private int shotRating = 0;
    public boolean ballReleased = false;
    private boolean ballHit = false;
    public boolean ballInFlight = false;
    private boolean perfectTiming = false;
    /**
     * 0 idle, 1 moving to catch, 2 caught, 3 fumbling, 4 chasing the ball, 5 holding it before a
     * throw, 6 thrown.
     */
    private int fielderState;
    public boolean fumbled = false;
    public int fumbleTimer = 0;
    /**
     * ballTime at which a fumbling fielder (state 3) goes back to chasing, 1.0 after the fumble.
     */
    private int fumbleEnd;
    /**
     * Nonzero after a perfectly timed hit on certain deliveries. 1 means the ball heads straight
     * to the keeper; 2 and 3 mean it is steered 1.5 to either side. State 7 then marks the ball
     * caught at catchTime.
     */
    public int edgeType = 0;
    private static int keeperReach = FixedPoint.parse("1.5");
    public boolean running = false;
    public boolean runCancelled = false;
    /**
     * Slot of batsmen on strike; each completed run flips it with ^= 1. strikerAtStart is the slot
     * at the start of the ball. It decides which way the first run goes, and state 11 restores it
     * while crediting the batsman who faced.
     */
    private int striker = 0;
    private int strikerAtStart = 0;
    public boolean humanBowling = false;
    public boolean humanBatting = false;
    /**
     * Ground contacts since release. A hit, deflection or edge raises it to at least 1, so the
     * first landing after a shot is number 2. A catch sets it to 6, beyond the first-landing tests
     * in moveBall.
     */
    private int bounceCount = 0;
    /**
     * Set when a bounce leaves less than 0.2 of vertical speed; moveBall then keeps the ball on
     * the ground and applies rolling drag.
     */
    private boolean rolling = false;
    /**
     * Milliseconds left after a catch before the stopped ball lets state 8 move on.
     */
    private int catchTimer = 0;
    /**
     * Up to 120 trail points. moveBall overwrites the current slot each frame, advances only after
     * the ball has moved 1.0 from the previous point, and stays on the last slot once the trail is
     * full.
     */
    public int[][] ballTrail = new int[120][3];
    public int trailIndex = 0;
    public int endTimer;
    /**
     * Centre value 0.5 of the aim and pose controls; setup code resets them here before each ball
     * or match.
     */
    public int aimX = 32768;
    public int aimY = 32768;
    public int poseX = 32768;
    public int poseY = 32768;
    public int shotPower = 32768;
    private int shotLift = 32768;
    public int handX = 32768;
    public int handY = 32768;
    public int fieldX = 32768;
    public int fieldY = 32768;
    public boolean catchDropped = false;
    public boolean fieldFumbled = false;
    /**
     * State 5 reads index 7 as a percentage. A rating of 85 leaves 0.15 of inaccuracy, which
     * bounds the aim error at ±0.375 × 0.15 ≈ ±0.056.
     */
    public static int[] teamRatings = {80, 0, 20, 80, 80, 50, 90, 85};

    // Delivery timing
    int ballTime;
    /**
     * ballTime is time since release, reset in state 6 and advanced every frame. Swing, catch,
     * fumble and fielder-reaction moments are all absolute values on this clock. swingTime is when
     * the batsman's swing animation starts, by default when the ball reaches creaseFar.
     */
    private int swingTime;
    private boolean swingChecked;
    private int shotTime;
    /**
     * ballTime at which an edged ball reaches the keeper's line.
     */
    int catchTime;

    // Fielding skill
    private static int pickupDelayBase = 21845;
    private static int pickupDelayRange = 43690;
    private static int reactionDelayBase = 16384;
    private static int reactionDelayRange = 32768;
    private static int fielderSpeedBase = 262144;
    private static int fielderSpeedRange = 131072;
    private int pickupDelay;
    private int reactionDelay;
    private int fielderSpeed;
    /**
     * Catch chance out of 100.0, equal to 32 + 60 × scale: 92 for scale 1.0 and 38 for scale 0.1.
     * handleCatchAttempt compares a random 0..100.0 draw against it.
     */
    private int catchSkill;
    /**
     * Stops the end-of-match menu switch in updateFrame from running more than once.
     */
    boolean gameOver;

    // Shot feedback
    public static String[] messages = {
        "BLAH!", "Too Late!", "Too Early!", "Poor Shot Selection!",
        "Well Played!", "Great Shot!"
    };
    /**
     * Indices into messages; playShot stores one of them in feedback.
     */
    public static int defaultMessage = 0;
    private static int tooLate = 1;
    private static int tooEarly = 2;
    private static int poorShot = 3;
    private static int wellPlayed = 4;
    private static int greatShot = 5;
    public int feedback = 0;

    // Challenges
    public static final String[] challengeNames = {
        "CHALLENGE 1", "CHALLENGE 2", "CHALLENGE 3", "CHALLENGE 4", "CHALLENGE 5",
        "CHALLENGE 6"
    };
    public static final String[] challengeTexts = {
        "IT'S THE FIRST ODI MATCH AGAINST AUSTRALIA AND MICHAEL VAUGHAN AND IAN BELL ARE OPENING FOR ENGLAND. WE NEED A STEADY START.\n\nSCORE 15 RUNS WITHOUT LOSING A WICKET.",
        "TEST MATCH DAY 1 ENGLAND VERSUS INDIA. INDIA'S OPENERS ARE IN FORM WITH 72 RUNS. BOWL THEM OUT AND START A COLLAPSE.\n\nGET 3 WICKETS BEFORE INDIA GET TO 100.",
        "ENGLAND ARE PLAYING SOUTH AFRICA IN A 20-20 MATCH. WITH 34 RUNS NEEDED FROM 3 OVERS YOUR ONLY CHANCE IS TO SLOG YOUR WAY TO VICTORY. LUCKILY YOU HAVE 5 WICKETS LEFT BUT THIS WON'T BE EASY.\n\nGET 34 RUNS OFF 3 OVERS.",
        "ODI TRIANGLE SERIES ENGLAND VERSUS IRELAND.\n\nMAKE SHORT WORK OF THE 2 TAIL-ENDERS AND GET TWO WICKETS IN TWO OVERS!",
        "TEST MATCH DAY 5. ENGLAND ARE CHASING A MASSIVE NEW ZEALAND TOTAL. WITH ONLY 2 WICKETS REMAINING, THE GAME IS ALL BUT LOST. HOWEVER, RAIN IS PREDICTED SOON. ENGLAND'S ONLY HOPE IS TO HOLD OUT FOR A DRAW.\n\nYOU HAVE 2 WICKETS REMAINING, SURVIVE 3 OVERS.?",
        "ENGLAND ARE PLAYING IRELAND IN A ONE DAY INTERNATIONAL. ENGLAND ARE WELL ON THEIR WAY TO HUMILIATING THE IRISH.\n\nGET SIX SIXES IN A ROW IN THE LAST OVER TO REALLY DRIVE THE POINT HOME!"
    };
    /**
     * Highest challenge index that can be played. Completing challenge n raises it to at least n +
     * 1, and saveChallenges stores it with challengeDone.
     */
    private int unlockedLevel = 0;
    private int selectedLevel = 0;
    private boolean[] challengeDone = new boolean[6];

    // Scratch vectors
    private static int[] launchDelta = new int[2];
    private int[] deliveryCounts = new int[10];
    public static int[] previousBallPos = new int[3];
    private int[] velocityXY = new int[2];
    private int[] toFielder = new int[2];
    private int[] projection = new int[2];
    private int[] perpendicular = new int[2];
    private int[] interceptPoint = new int[2];
    private int[] releaseVel = new int[3];
    private int[] releasePos = new int[3];
    private int[] predictedPos = new int[3];
    private static int bowlingAimError = 0;
    private static int[] negVelocity = new int[2];
    private static int[] inwardNormal = new int[2];
    private static int[] reflected = new int[2];

    static {
        // Values computed at class load but not used by the match logic.
        int[] spareOffset = {creaseNear[0] + 131072, creaseNear[1] - 262144, -16384};
        FixedPoint.parse("0.15");
        FixedPoint.parse("1.25");
        FixedPoint.parse("0.20");
        int[] spinSteps = {spinUnit, 20 * spinUnit, 8 * spinUnit, 12 * spinUnit, 4 * spinUnit};
        String[] fielderStateNames = {"READY", "CATCHING", "CAUGHT", "FUMBLING", "RETURNING", "ABOUT TO RETURN", "RETURNED"};
        int[] fielderAccel = {FixedPoint.parse("1.0"), FixedPoint.parse("1.0"), FixedPoint.parse("1.5"),
                FixedPoint.parse("1.0")};
        int[] fielderTop = {FixedPoint.parse("1.5"), FixedPoint.parse("1.4"), 0, 0};
        FixedPoint.parse("-0.05");
        FixedPoint.parse("0.10");
        int[][] bounceResponse = {
            {FixedPoint.parse("0.4"), FixedPoint.parse("0.2"), FixedPoint.parse("0.1")},
            {FixedPoint.parse("0.3"), FixedPoint.parse("0.15"), FixedPoint.parse("0.1")},
            {FixedPoint.parse("0.2"), FixedPoint.parse("0.1"), FixedPoint.parse("0.05")}
        };
        int[] throwScales = {65536, FixedPoint.parse("1.25"), FixedPoint.parse("1.5")};
    }

    // Utility helpers
    public final int progressRatio() { 
    // Fraction of the current state that has elapsed. It gives 1.0 when duration is 0 or negative,
    // so there is no division by zero and meters read full.
    if (duration > 0) {
        return FixedPoint.div(elapsed, duration);
    }
    return 65536; }

    public final int powerIndex(int meter) {
        // Maps the elapsed fraction to a bucket 0..49: a ratio of 0.5 gives 25, and 1.0 gives 50,
        // which clamps to 49. A negative product truncates toward zero before the clamp.
        int scaled = FixedPoint.mul(50 << 16, progressRatio());
        int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        return FixedPoint.clamp(index, 0, 49);
    }

    // Match management
    public final void loadEntries(int[][] list, int[] winners) {
        // Copies at most seven fixtures and their result codes, so winners must be at least as
        // long as the copied part of list. Totals are zeroed and play starts again at the first
        // entry.
        entryCount = FixedPoint.clamp(list.length, 0, 7);
        for (int i = 0; i < entryCount; i++) {
            entries[i][0] = list[i][0];
            entries[i][1] = list[i][1];
            entryResults[i] = winners[i];
            entryRuns[i][0] = 0;
            entryRuns[i][1] = 0;
            entryOvers[i][0] = 0;
            entryOvers[i][1] = 0;
        }
        entryIndex = 0;
    }

    /**
     * Steps to the next fixture and reports whether one remains. Mode 4 goes 0 → 4 → 6 → 7, mode 3
     * goes from 0 to 1 and from any other index to 3, and other modes step by one. With seven
     * entries in mode 4, the third call returns false.
     */
    public final boolean advanceEntry() {
        if (mode == 4) {
            if (entryIndex == 0) {
                entryIndex = 4;
            } else if (entryIndex == 4) {
                entryIndex = 6;
            } else {
                entryIndex++;
            }
        } else if (mode == 3) {
            if (entryIndex == 0) {
                entryIndex = 1;
            } else {
                entryIndex = 3;
            }
        } else {
            entryIndex++;
        }
        return entryIndex < entryCount;
    }

    // Challenge progress
    public final boolean isChallengeLocked(int index) {
        // A challenge is open when its index is at most unlockedLevel.
        return index > unlockedLevel;
    }

    public final boolean isChallengeDone(int index) {
        return challengeDone[index];
    }

    private boolean isActiveChallenge(int index) {
        return mode == 1 && selectedLevel == index;
    }

    /**
     * Marks the selected challenge done and opens the next one. max keeps a replay of an earlier
     * challenge from lowering unlockedLevel.
     */
    private void completeChallenge() {
        challengeDone[selectedLevel] = true;
        unlockedLevel = FixedPoint.max(selectedLevel + 1, unlockedLevel);
    }

    public final void selectChallenge(int level) {
        selectedLevel = level;
    }

    public CricketMatch() {
        int seed = (int) System.currentTimeMillis();
        rng.seed(seed);
    }

    /**
     * Returns a number in [min, max] with both ends included, since the modulus gives 0..max -
     * min. randomInRange(-131072, 131072) returns any raw value from -2.0 to +2.0.
     */
    public static final int randomInRange(int min, int max) {
        return Math.abs(rng.next()) % (max - min + 1) + min;
    }

    /**
     * Sets up a match for the given mode. ballLimit comes from overs first, and the challenge
     * branches overwrite it.
     */
    public final void setMode(int mode) {
        Application.setStatus("");
        ballLimit = 6 * overs;
        this.mode = mode;
        previousBowler = -1;
        // Mode 5 is a fixed setup: team 1 against itself, player 2 at both ends and bowling, and
        // all ten deliveries offered. loadTeams(1, 1) replaces whatever state 0 loaded.
        if (this.mode == 5) {
            changeState(0);
            entryCount = 0;
            entryIndex = 0;
            loadTeams(1, 1);
            setBatsman(2);
            setNonStriker(2);
            maidenPending = true;
            availableDeliveries[0] = 0;
            availableDeliveries[1] = 1;
            availableDeliveries[2] = 2;
            availableDeliveries[3] = 3;
            availableDeliveries[4] = 4;
            availableDeliveries[5] = 5;
            availableDeliveries[6] = 6;
            availableDeliveries[7] = 7;
            availableDeliveries[8] = 8;
            availableDeliveries[9] = 9;
            availableCount = 10;
            for (int i = 0; i < recentDeliveries.length; i++) {
                recentDeliveries[i] = -1;
            }
            bowlerAccuracy = 32768;
            if (side == 0) {
                plannedDelivery = availableDeliveries[randomInRange(0, availableCount - 1)];
            }
            // bowler is assigned directly rather than through setBowler, which would cut the
            // delivery list down to the bowler's style.
            previousBowler = 8;
            bowler = 2;
            feedback = 0;
            return;
        }
        // Each challenge builds its starting position. setSide clears the batting side's and
        // bowling side's tallies, so the branches that preload those rows write them after calling
        // setSide. setBowler(-1) leaves state 1 waiting for a bowler to be picked.
        if (this.mode == 1) {
            if (selectedLevel == 0) {
                matchOver = false;
                innings = 0;
                wickets[0] = 0;
                wickets[1] = 0;
                catchCount = 0;
                runs[0] = 0;
                runs[1] = 0;
                balls[0] = 0;
                balls[1] = 0;
                fours[0] = 0;
                fours[1] = 0;
                sixes[0] = 0;
                sixes[1] = 0;
                inningsOver = false;
                poseX = 32768;
                poseY = 32768;
                aimX = 32768;
                aimY = 32768;
                batterPos[0] = homePosition[0];
                batterPos[1] = homePosition[1];
                batterPos[2] = homePosition[2];
                resetBattingOrder();
                patternIndex = 0;
                entryCount = 0;
                entryIndex = 0;
                loadTeams(1, 0);
                setSide(0);
                setBatsman(2);
                setNonStriker(3);
                setBowler(-1);
                ballLimit = 30;
                changeState(1);
            } else if (selectedLevel == 1) {
                matchOver = false;
                innings = 0;
                inningsOver = false;
                poseX = 32768;
                poseY = 32768;
                aimX = 32768;
                aimY = 32768;
                batterPos[0] = homePosition[0];
                batterPos[1] = homePosition[1];
                batterPos[2] = homePosition[2];
                resetBattingOrder();
                patternIndex = 0;
                loadTeams(1, 3);
                setSide(1);
                wickets[0] = 0;
                wickets[1] = 0;
                catchCount = 0;
                runs[0] = 0;
                runs[1] = 72;
                balls[0] = 0;
                balls[1] = 24;
                fours[0] = 0;
                fours[1] = 7;
                sixes[0] = 0;
                sixes[1] = 5;
                batsmanRuns[1][0] = 42;
                batsmanRuns[1][1] = 30;
                batsmanBalls[1][0] = 16;
                batsmanBalls[1][1] = 8;
                batsmanFours[1][0] = 5;
                batsmanFours[1][1] = 2;
                batsmanSixes[1][0] = 3;
                batsmanSixes[1][1] = 2;
                overRuns[1][0] = 12;
                overWickets[1][0] = 0;
                overRuns[1][1] = 16;
                overWickets[1][1] = 0;
                overRuns[1][2] = 18;
                overWickets[1][2] = 0;
                overRuns[1][3] = 26;
                overWickets[1][3] = 0;
                bowlerBalls[0][0] = 12;
                bowlerBalls[0][1] = 12;
                bowlerMaidens[0][0] = 0;
                bowlerMaidens[0][1] = 0;
                bowlerRuns[0][0] = 32;
                bowlerRuns[0][1] = 40;
                bowlerWickets[0][0] = 0;
                entryCount = 0;
                entryIndex = 0;
                setBatsman(0);
                setNonStriker(1);
                setBowler(-1);
                ballLimit = 480;
                changeState(1);
            } else if (selectedLevel == 2) {
                matchOver = false;
                innings = 1;
                wickets[0] = 5;
                wickets[1] = 10;
                catchCount = 0;
                runs[0] = 71;
                runs[1] = 104;
                balls[0] = 42;
                balls[1] = 48;
                fours[0] = 0;
                fours[1] = 0;
                sixes[0] = 0;
                sixes[1] = 0;
                inningsOver = false;
                poseX = 32768;
                poseY = 32768;
                aimX = 32768;
                aimY = 32768;
                batterPos[0] = homePosition[0];
                batterPos[1] = homePosition[1];
                batterPos[2] = homePosition[2];
                resetBattingOrder();
                patternIndex = 0;
                loadTeams(1, 2);
                setSide(0);
                entryCount = 0;
                entryIndex = 0;
                batsmanStatus[0] = 2;
                batsmanStatus[1] = 2;
                batsmanStatus[2] = 2;
                batsmanStatus[3] = 2;
                batsmanStatus[4] = 2;
                batsmanStatus[5] = 1;
                batsmanStatus[6] = 1;
                batsmanStatus[7] = 0;
                batsmanStatus[8] = 0;
                batsmanStatus[9] = 0;
                batsmanStatus[10] = 0;
                setBatsman(5);
                setNonStriker(6);
                setBowler(-1);
                ballLimit = 60;
                changeState(1);
            } else if (selectedLevel == 3) {
                matchOver = false;
                inningsOver = false;
                poseX = 32768;
                poseY = 32768;
                aimX = 32768;
                aimY = 32768;
                batterPos[0] = homePosition[0];
                batterPos[1] = homePosition[1];
                batterPos[2] = homePosition[2];
                resetBattingOrder();
                patternIndex = 0;
                loadTeams(1, 9);
                setSide(1);
                entryCount = 0;
                entryIndex = 0;
                setBatsman(8);
                setNonStriker(9);
                setBowler(-1);
                ballLimit = 120;
                innings = 0;
                wickets[0] = 0;
                wickets[1] = 8;
                catchCount = 0;
                runs[0] = 235;
                runs[1] = 186;
                balls[0] = 0;
                balls[1] = 108;
                fours[0] = 0;
                fours[1] = 23;
                sixes[0] = 0;
                sixes[1] = 65;
                overWickets[0][4] = 1;
                overWickets[0][6] = 1;
                overWickets[0][8] = 1;
                overWickets[0][9] = 1;
                overWickets[0][10] = 1;
                overWickets[0][13] = 2;
                overWickets[0][16] = 1;
                bowlerWickets[1][5] = 4;
                bowlerWickets[1][8] = 3;
                batsmanStatus[0] = 2;
                batsmanStatus[1] = 2;
                batsmanStatus[2] = 2;
                batsmanStatus[3] = 2;
                batsmanStatus[4] = 2;
                batsmanStatus[5] = 2;
                batsmanStatus[6] = 2;
                batsmanStatus[7] = 2;
                batsmanStatus[8] = 1;
                batsmanStatus[9] = 1;
                batsmanStatus[10] = 0;
                changeState(1);
            } else if (selectedLevel == 4) {
                matchOver = false;
                innings = 0;
                wickets[0] = 0;
                wickets[1] = 0;
                catchCount = 0;
                runs[0] = 512;
                runs[1] = 821;
                balls[0] = 102;
                balls[1] = 0;
                fours[0] = 23;
                fours[1] = 0;
                sixes[0] = 65;
                sixes[1] = 0;
                inningsOver = false;
                poseX = 32768;
                poseY = 32768;
                aimX = 32768;
                aimY = 32768;
                batterPos[0] = homePosition[0];
                batterPos[1] = homePosition[1];
                batterPos[2] = homePosition[2];
                resetBattingOrder();
                patternIndex = 0;
                loadTeams(1, 6);
                setSide(0);
                entryCount = 0;
                entryIndex = 0;
                setBatsman(2);
                setNonStriker(9);
                setBowler(-1);
                ballLimit = 120;
                overWickets[0][4] = 1;
                overWickets[0][6] = 1;
                overWickets[0][8] = 1;
                overWickets[0][9] = 1;
                overWickets[0][10] = 2;
                overWickets[0][13] = 2;
                overWickets[0][16] = 1;
                wickets[0] = 8;
                bowlerWickets[1][5] = 4;
                bowlerWickets[1][8] = 4;
                batsmanStatus[0] = 2;
                batsmanStatus[1] = 2;
                batsmanStatus[2] = 1;
                batsmanStatus[3] = 2;
                batsmanStatus[4] = 2;
                batsmanStatus[5] = 2;
                batsmanStatus[6] = 2;
                batsmanStatus[7] = 2;
                batsmanStatus[8] = 2;
                batsmanStatus[9] = 1;
                batsmanStatus[10] = 0;
                changeState(1);
            } else if (selectedLevel == 5) {
                matchOver = false;
                innings = 0;
                wickets[0] = 0;
                wickets[1] = 0;
                catchCount = 0;
                runs[0] = 250;
                runs[1] = 0;
                balls[0] = 114;
                balls[1] = 0;
                fours[0] = 0;
                fours[1] = 0;
                sixes[0] = 0;
                sixes[1] = 0;
                inningsOver = false;
                poseX = 32768;
                poseY = 32768;
                aimX = 32768;
                aimY = 32768;
                batterPos[0] = homePosition[0];
                batterPos[1] = homePosition[1];
                batterPos[2] = homePosition[2];
                resetBattingOrder();
                patternIndex = 0;
                entryCount = 0;
                entryIndex = 0;
                loadTeams(1, 9);
                setSide(0);
                setBatsman(0);
                setNonStriker(1);
                setBowler(-1);
                ballLimit = 120;
                changeState(1);
            }
            return;
        }
        changeState(0);
    }

    /**
     * Places all eleven fielders for a new ball. Fielder 0, the bowler, goes to the start of the
     * run-up and fielder 1 to the keeper's spot. Fielders 2-10 come from the current pattern, with
     * x negated when handedness is true and up to ±2.0 of jitter in x and y; pattern A's first row
     * at x = -30 becomes about +30 when mirrored. The result is copied into fielderStart.
     */
    private void buildFieldLayout(boolean handedness) {
        fielderPos[0][0] = sweepStart[0];
        fielderPos[0][1] = sweepStart[1];
        fielderPos[0][2] = sweepStart[2];
        fielderPos[1][0] = wicketPoint[0];
        fielderPos[1][1] = wicketPoint[1];
        fielderPos[1][2] = wicketPoint[2];
        int handSign = handedness ? -65536 : 65536;
        for (int i = 0; i < 9; i++) {
            int spreadX = randomInRange(-131072, 131072);
            int spreadY = randomInRange(-131072, 131072);
            fielderPos[i + 2][0] = spreadX + FixedPoint.mul(patternTables[patternIndex][i][0], handSign);
            fielderPos[i + 2][1] = spreadY + patternTables[patternIndex][i][1];
            fielderPos[i + 2][2] = patternTables[patternIndex][i][2];
        }
        for (int i = 0; i < 11; i++) {
            fielderStart[i][0] = fielderPos[i][0];
            fielderStart[i][1] = fielderPos[i][1];
            fielderStart[i][2] = fielderPos[i][2];
        }
    }

    public final int getPatternIndex() {
        return patternIndex;
    }

    /**
     * Clamps the index to the six layouts and rebuilds the field only when it changes, mirroring
     * for the current striker's batting hand. Each rebuild re-rolls every fielder's jitter.
     */
    public final void setPatternIndex(int value) {
        int newValue = FixedPoint.clamp(value, 0, 5);
        if (patternIndex != newValue) {
            patternIndex = newValue;
            int battingSide = (side == 0) ? 0 : 1;
            buildFieldLayout(battingHandedness[battingSide][getBatsman()] == 0);
        }
    }

    /**
     * Switches the batting side and starts its innings. It clears that side's batting tallies and
     * over tables and the other side's bowling tallies, empties both ends and the bowler, and lays
     * out an unmirrored field. Mode 5 only resets the view.
     */
    public final void setSide(int value) {
        side = value;
        MatchView.reset();
        if (mode == 5) {
            return;
        }
        for (int i = 0; i < 11; i++) {
            batsmanStatus[i] = 0;
            batsmanRuns[side][i] = 0;
            batsmanBalls[side][i] = 0;
            batsmanFours[side][i] = 0;
            batsmanSixes[side][i] = 0;
        }
        batsmen[0] = -1;
        batsmen[1] = -1;
        for (int i = 0; i < overRuns[side].length; i++) {
            overRuns[side][i] = 0;
            overWickets[side][i] = 0;
        }
        buildFieldLayout(false);
        for (int i = 0; i < 11; i++) {
            bowlerStatus[i] = 0;
            bowlerBalls[1 - side][i] = 0;
            bowlerMaidens[1 - side][i] = 0;
            bowlerRuns[1 - side][i] = 0;
            bowlerWickets[1 - side][i] = 0;
        }
        setBowler(-1);
        previousBowler = -1;
    }

    public final int getBatsman() {
        return batsmen[striker];
    }

    public final int getBatsmanOrPrevious() {
        if (batsmen[striker] != -1) {
            return batsmen[striker];
        }
        return previousBatsman;
    }

    /**
     * Keeps the outgoing striker in previousBatsman before replacing it; passing -1 empties the
     * end after a dismissal.
     */
    public final void setBatsman(int value) {
        previousBatsman = batsmen[striker];
        batsmen[striker] = value;
    }

    public final int getNonStriker() {
        return batsmen[1 - striker];
    }

    public final void setNonStriker(int value) {
        batsmen[1 - striker] = value;
    }

    public final int getBowler() {
        return bowler;
    }

    /**
     * Sets the bowler for the coming over and restarts the maiden check. Only a bowler different
     * from previousBowler reloads the delivery list for their style, clears the recent-delivery
     * memory and sets the first delivery and the accuracy. A computer bowler (row 1) also gets a
     * random planned delivery. Passing -1 just clears the bowler.
     */
    public final void setBowler(int value) {
        maidenPending = true;
        if (value != -1 && value != previousBowler) {
            // The bowling team is the one not batting: when side 1 bats, team A's row 0 bowls.
            int bowlingSide = (side == 1) ? 0 : 1;
            if (bowlingStyles[bowlingSide][value] == 3) {
                availableDeliveries[0] = 0;
                availableDeliveries[1] = 1;
                availableDeliveries[2] = 2;
                availableDeliveries[3] = 3;
                availableDeliveries[4] = 4;
                availableCount = 5;
            } else if (bowlingStyles[bowlingSide][value] == 1) {
                availableDeliveries[0] = 5;
                availableDeliveries[1] = 8;
                availableDeliveries[2] = 9;
                availableCount = 3;
            } else if (bowlingStyles[bowlingSide][value] == 2) {
                availableDeliveries[0] = 6;
                availableDeliveries[1] = 7;
                availableDeliveries[2] = 9;
                availableCount = 3;
            }
            for (int i = 0; i < recentDeliveries.length; i++) {
                recentDeliveries[i] = -1;
            }
            deliveryType = availableDeliveries[0];
            bowlerAccuracy = FixedPoint.mul(accuracies[bowlingSide][value] << 16, 655);
            if (bowlingSide == 1) {
                plannedDelivery = availableDeliveries[randomInRange(0, availableCount - 1)];
            }
            previousBowler = value;
        }
        bowler = value;
    }

    /**
     * Loads both squads from their resource files and matches columns by header name, so column
     * order in the file does not matter and unknown headers are ignored. Only the second file
     * supplies Predictability, and a column a file lacks keeps its previous array.
     */
    private void loadTeams(int teamIndexA, int teamIndexB) {
        Vector memoryBanks = new Vector();
        String[] headers = readCsvFile("/" + teamFileNames[teamIndexA] + ".bin", memoryBanks);
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].compareTo("Name") == 0) {
                playerNames[0] = getStringColumn(memoryBanks, i);
            } else if (headers[i].compareTo("BattingHandedness") == 0) {
                battingHandedness[0] = getByteColumn(memoryBanks, i);
            } else if (headers[i].compareTo("Style") == 0) {
                bowlingStyles[0] = getByteColumn(memoryBanks, i);
            } else if (headers[i].compareTo("Timing") == 0) {
                timings[0] = getByteColumn(memoryBanks, i);
            } else if (headers[i].compareTo("Accuracy") == 0) {
                accuracies[0] = getByteColumn(memoryBanks, i);
            } else if (headers[i].compareTo("BowlingHandedness") == 0) {
                bowlingHandedness[0] = getByteColumn(memoryBanks, i);
            }
        }
        Vector bank2 = new Vector();
        headers = readCsvFile("/" + teamFileNames[teamIndexB] + ".bin", bank2);
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].compareTo("Name") == 0) {
                playerNames[1] = getStringColumn(bank2, i);
            } else if (headers[i].compareTo("BattingHandedness") == 0) {
                battingHandedness[1] = getByteColumn(bank2, i);
            } else if (headers[i].compareTo("Style") == 0) {
                bowlingStyles[1] = getByteColumn(bank2, i);
            } else if (headers[i].compareTo("Timing") == 0) {
                timings[1] = getByteColumn(bank2, i);
            } else if (headers[i].compareTo("Accuracy") == 0) {
                accuracies[1] = getByteColumn(bank2, i);
            } else if (headers[i].compareTo("Predictability") == 0) {
                predictabilities = getByteColumn(bank2, i);
            } else if (headers[i].compareTo("BowlingHandedness") == 0) {
                bowlingHandedness[1] = getByteColumn(bank2, i);
            }
        }
        teamA = teamIndexA;
        teamB = teamIndexB;
    }

    private void resetBattingOrder() {
        for (int i = 0; i < battingOrder[0].length; i++) {
            battingOrder[0][i] = i;
            battingOrder[1][i] = i;
        }
    }

    // Launches the ball from its current position towards a ground target; returns the flight time.
    private int launchBallTo(int speed, int[] target) {
        // Launches the ball toward target and returns the flight time: distance along the ground
        // divided by speed, with launchDelta normalized so speed is the horizontal speed.
        verticalAccel = gravity;
        rolling = false;
        MatchView.onBallLaunched();
        VectorMath.sub(launchDelta, target, ballPos);
        int distance = VectorMath.normalize(launchDelta, launchDelta);
        int flightTime = FixedPoint.div(distance, speed);
        ballVel[0] = FixedPoint.mul(launchDelta[0], speed);
        ballVel[1] = FixedPoint.mul(launchDelta[1], speed);
        // The vertical speed brings the ball back to height 0 exactly at flightTime. Solving z0 +
        // vz·t + ½·g·t² = 0 gives vz = -(z0/t + g·t/2); from z0 = 1.5 with t = 0.5, vz = -(3.0 -
        // 2.45) = -0.55.
        ballVel[2] = -(FixedPoint.div(ballPos[2], flightTime)
                + FixedPoint.mul(FixedPoint.mul(verticalAccel, flightTime), 32768));
        return flightTime;
    }

    // Match state helpers
    public final boolean isCatching() {
        return fielderState == 1;
    }

    private boolean isFielding() {
        return fielderState == 4;
    }

    /**
     * Settles a catch attempt. When the human is not batting, success only needs the ball within
     * 4.0 of the catcher, or of the bowler when no fielder is active. When the human bats, it is a
     * random draw against catchSkill. A drop starts a fumble lasting 1.0 of ballTime; a catch
     * stops the ball, marks outcome 1 and starts a 2000 ms wait.
     */
    public final void handleCatchAttempt() {
        fielderVelocity[0] = 0;
        fielderVelocity[1] = 0;
        boolean caught;
        if (!humanBatting) {
            int distance;
            if (activeFielder != -1) {
                distance = VectorMath.distance(ballPos, fielderPos[activeFielder]);
            } else {
                distance = VectorMath.distance(ballPos, bowlerPos);
            }
            caught = distance < 262144;
        } else {
            caught = randomInRange(0, 6553600) < catchSkill;
        }
        if (!caught) {
            catchDropped = true;
            fielderState = 3;
            fumbled = true;
            fumbleTimer = 2000;
            fumbleEnd = ballTime + 65536;
            MatchView.setFielderAnim(0, 0);
            SoundManager.play(1, 6, false);
            return;
        }
        fielderState = 2;
        shotOutcome = 1;
        ballVel[2] = 0;
        ballVel[1] = 0;
        ballVel[0] = 0;
        catchTimer = 2000;
        // Moves bounceCount well past the first-landing tests in moveBall, which check for 1 and
        // 2.
        bounceCount = 6;
        MatchView.setFielderAnim(0, 0);
        catchCount++;
        SoundManager.play(1, 7, false);
        MatchView.clearScene();
    }

    /**
     * True when the batsman is within margin + 0.5 of creaseNear along y; with margin 1.0 that is
     * any y from -10.0 to -7.0. isPastCrease below does the same for creaseFar.
     */
    private boolean isBehindCrease(int margin) {
        int diff = FixedPoint.abs(batterPos[1] - creaseNear[1]);
        return (diff - 32768) < margin;
    }

    private boolean isPastCrease(int margin) {
        int diff = FixedPoint.abs(batterPos[1] - creaseFar[1]);
        return (diff - 32768) < margin;
    }

    /**
     * Starts, continues, cancels and completes runs for the single runner position in batterPos.
     * The human batsman runs with key bit 0x10, and the computer batsman runs when its estimate of
     * the fielding time beats the run time.
     */
    private void updateRunning() {
        boolean startRun = false;
        if (!humanBowling) {
            // Reacts only to a fresh press, meaning the bit is set in keyState and differs from
            // keyLatch. The first press starts a run. A press during a run cancels it, and a
            // runner still within 5.0 of the crease just left turns back toward it.
            if (ballInFlight && ((BaseCanvas.keyLatch ^ BaseCanvas.keyState) & BaseCanvas.keyState & 0x10) != 0
                    && shotOutcome == 0 && !runCancelled) {
                if (!running) {
                    startRun = true;
                } else {
                    runCancelled = true;
                    if (FixedPoint.abs(batterPos[1] - creaseNear[1]) < 327680 && runnerVelocity[1] > 0) {
                        runnerVelocity[1] = -393216;
                        MatchView.setRunnerAnim(13, 0);
                    }
                    if (FixedPoint.abs(batterPos[1] - creaseFar[1]) < 327680 && runnerVelocity[1] < 0) {
                        runnerVelocity[1] = 393216;
                        MatchView.setRunnerAnim(12, 0);
                    }
                }
            }
        } else if (ballInFlight) {
            // The computer batsman runs when the fielder cannot reach the ball in time.
            if ((fielderState == 0 || isCatching() || isFielding()) && !running && shotOutcome == 0
                    && shotType != 4 && shotType != 5 && shotType != 0) {
                // Shots 0, 4 and 5 never start a run. If nobody can cut the ball off, the nearest
                // fielder's own spot stands in as the intercept point for the estimate.
                int fielder = findInterceptFielder(0, interceptPoint);
                if (fielder == -1) {
                    fielder = findNearestFielder(0, ballPos);
                    interceptPoint[0] = fielderPos[fielder][0];
                    interceptPoint[1] = fielderPos[fielder][1];
                }
                // Fielding time estimate: ball-to-intercept plus fielder-to-intercept distance,
                // over the fielder's speed plus or minus the ball's speed depending on whether the
                // ball heads toward the intercept point. A throw of the ball's distance from the
                // pitch centre at 18.0 is added.
                int distance = VectorMath.distance(ballPos, interceptPoint)
                        + VectorMath.distance(fielderPos[fielder], interceptPoint);
                int ballSpeed = VectorMath.length(ballVel);
                int fieldingTime = FixedPoint.div(distance,
                        fielderSpeed + (VectorMath.dot(ballVel, interceptPoint) > 0 ? ballSpeed : -ballSpeed))
                        + FixedPoint.div(VectorMath.length(ballPos), 1179648);
                // One run takes 17.0 between creases at 6.0, about 2.83, so any longer fielding
                // estimate starts a run.
                if (fieldingTime > FixedPoint.div(creaseFar[1] - creaseNear[1], 393216)) {
                    startRun = true;
                }
            }
        }
        if (!running) {
            if (startRun) {
                running = true;
                runnerVelocity[0] = 0;
                // While the original striker is still on strike the run goes toward creaseNear;
                // after each completed run flips striker, it goes back toward creaseFar.
                if (striker == strikerAtStart) {
                    runnerVelocity[1] = -393216;
                    MatchView.setRunnerAnim(13, 0);
                } else {
                    runnerVelocity[1] = 393216;
                    MatchView.setRunnerAnim(12, 0);
                }
                if (MatchView.fieldIndex == 0) {
                    MatchView.autoCamera = false;
                    MatchView.setCamera(1);
                }
            }
        } else {
            boolean scored = false;
            VectorMath.addScaled2D(batterPos, batterPos, runnerVelocity, Application.frameTimeFixed);
            // A run completes on coming within 1.5 of a crease while moving toward it. The
            // velocity is reversed ready for the next run, and a cancelled run scores nothing.
            if (isBehindCrease(65536) && runnerVelocity[1] <= 0) {
                runnerVelocity[1] = 393216;
                running = false;
                if (!runCancelled) {
                    scored = true;
                }
                MatchView.setRunnerAnim(15, 0);
                runCancelled = false;
            } else if (isPastCrease(65536) && runnerVelocity[1] >= 0) {
                runnerVelocity[1] = -393216;
                running = false;
                if (!runCancelled) {
                    scored = true;
                }
                MatchView.setRunnerAnim(14, 0);
                runCancelled = false;
            }
            // Each completed run adds one to the ball's runs and changes the strike.
            if (scored) {
                runsThisBall++;
                striker ^= 1;
            }
        }
    }

    // Main gameplay update tick.
    public final void updateFrame() {
        // Advances one frame: first the end-of-match countdown, then the per-frame work of the
        // current state. States with empty cases here only wait for input or for a changeState
        // call made elsewhere.
        int frameDelta = MatchView.frameDelta;
        ballTime += frameDelta;
        elapsed += frameDelta;
        if (shotOutcome == 1) {
            catchTimer -= Application.frameMillis;
        }
        // Once the view stops playing, endTimer (milliseconds) runs down, and then the game leaves
        // for the result menu just once, guarded by gameOver. In challenge mode progress is saved
        // first, and the challenge menu is pushed on top while any challenge is still undone.
        if (!MatchView.isPlaying()) {
            endTimer -= Application.frameMillis;
            if (endTimer < 0 && !gameOver) {
                boolean challengesLeft = false;
                if (mode == 1) {
                    GameApp.saveProgress();
                    for (int i = 0; i < 6; i++) {
                        if (!challengeDone[i]) {
                            challengesLeft = true;
                            break;
                        }
                    }
                }
                if (challengesLeft) {
                    GameCanvasScreen.challengeMenu.selection = 1;
                    GameApp.switchState(1);
                    GameApp.restart();
                    MenuSystem.current = GameCanvasScreen.resultMenu;
                    GameCanvasScreen.menuStack.push();
                    MenuSystem.current = GameCanvasScreen.challengeMenu;
                    GameCanvasScreen.menuStack.push();
                } else {
                    GameApp.switchState(1);
                    GameApp.restart();
                    MenuSystem.current = GameCanvasScreen.resultMenu;
                    GameCanvasScreen.menuStack.push();
                }
                SoundManager.play(0, 2, true);
                gameOver = true;
            }
            return;
        }
        switch (state) {
            case 0:
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                // State 4 only advances here when the human is batting, and its duration is then
                // 0, so the run-up starts on the next frame.
                if (humanBatting && elapsed > duration) {
                    changeState(5);
                }
                break;
            case 5: {
                    // The bowler slides in a straight line from sweepStart to sweepEnd over the
                    // 3.0 run-up; at ratio 0.5 fielder 0 is at y = -10.5.
                    int ratio = FixedPoint.div(elapsed, duration);
                    bowlerPos[0] = sweepStart[0] + FixedPoint.mul(ratio, sweepEnd[0] - sweepStart[0]);
                    bowlerPos[1] = sweepStart[1] + FixedPoint.mul(ratio, sweepEnd[1] - sweepStart[1]);
                    if (humanBowling) {
                        handX = 32768;
                    }
                    if (elapsed > duration) {
                        changeState(6);
                    }
                }
                break;
            case 6: {
                    moveBall(frameDelta);
                    // The computer batsman picks a shot once the ball passes its trigger point.
                    if (humanBowling && ballPos[1] > aiSwingTrigger && shotAttempts == 0) {
                        // Uses the ball's predicted position at the batsman: nX is the sideways
                        // offset, flipped for the hand and for negative confidence, and nY the
                        // height. The default is forward defence, or crouch above 1.25. Confidence
                        // above 0 allows the drives and above 2 the power shots, and later matches
                        // override earlier ones, so a ball inside both the cover-drive and
                        // square-cut boxes is cut.
                        boolean batterLeftHanded = battingHandedness[1][getBatsman()] == 0;
                        predictBallAtY(contactPoint, batterPos[1]);
                        int nX = batterPos[0] - contactPoint[0];
                        int nY = contactPoint[2];
                        if (batterLeftHanded) {
                            nX = -nX;
                        }
                        int confidence = FixedPoint.abs(shotRating);
                        if (shotRating < 0) {
                            nX = -nX;
                        }
                        int shot = 4;
                        if (nY > shotYMax[4]) {
                            shot = 5;
                        }
                        if (confidence > 0) {
                            if (nX > shotXMin[1] && nX < shotXMax[1] && nY > shotYMin[1] && nY < shotYMax[1]) {
                                shot = 1;
                            } else if (nX > shotXMin[2] && nX < shotXMax[2] && nY > shotYMin[2] && nY < shotYMax[2]) {
                                shot = 2;
                            } else if (nX > shotXMin[3] && nX < shotXMax[3] && nY > shotYMin[3] && nY < shotYMax[3]) {
                                shot = 3;
                            }
                        }
                        if (confidence > 2) {
                            if (nX > shotXMin[7] && nX < shotXMax[7] && nY > shotYMin[7] && nY < shotYMax[7]) {
                                shot = 7;
                            } else if (nX > shotXMin[6] && nX < shotXMax[6] && nY > shotYMin[6] && nY < shotYMax[6]) {
                                shot = 6;
                            } else if (nX > shotXMin[8] && nX < shotXMax[8] && nY > shotYMin[8] && nY < shotYMax[8]) {
                                shot = 8;
                            }
                        }
                        playShot(shot);
                        // Setting swingTime and shotTime one frame back makes the swing animation
                        // below start this same frame, and starts the fielders' reaction clock
                        // from the shot.
                        shotTime = swingTime = ballTime - MatchView.frameDelta;
                    }
                    // From the swing time, or once the ball passes creaseFar, the swing animation
                    // starts once per ball, and a connecting shot is resolved.
                    if (ballTime > swingTime || ballPos[1] > creaseFar[1]) {
                        if (!swingChecked) {
                            switch (shotType) {
                                case 0:
                                    MatchView.setBatterAnim(2, 0);
                                    swingChecked = true;
                                    break;
                                case 1:
                                    MatchView.setBatterAnim(5, 1);
                                    swingChecked = true;
                                    break;
                                case 2:
                                    MatchView.setBatterAnim(4, 1);
                                    swingChecked = true;
                                    break;
                                case 3:
                                    MatchView.setBatterAnim(3, 1);
                                    swingChecked = true;
                                    break;
                                case 4:
                                    MatchView.setBatterAnim(6, 1);
                                    swingChecked = true;
                                    break;
                                case 5:
                                    MatchView.setBatterAnim(7, 1);
                                    swingChecked = true;
                                    break;
                                case 6:
                                    MatchView.setBatterAnim(8, 1);
                                    swingChecked = true;
                                    break;
                                case 7:
                                    MatchView.setBatterAnim(9, 1);
                                    swingChecked = true;
                                    break;
                                case 8:
                                    MatchView.setBatterAnim(10, 1);
                                    swingChecked = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (ballHit) {
                            MatrixMath.projectPoint(contactScreenPos, contactPoint);
                            contactScreenPos[0] = (contactScreenPos[0] < 0 ? -(-contactScreenPos[0] >> 16) : contactScreenPos[0] >> 16);
                            contactScreenPos[1] = (contactScreenPos[1] < 0 ? -(-contactScreenPos[1] >> 16) : contactScreenPos[1] >> 16);
                            int battingSideIndex = (side == 0 ? 0 : 1);
                            boolean leftHanded = battingHandedness[battingSideIndex][getBatsman()] == 0;
                            SoundManager.play(1, 0, false);
                            boolean edge = false;
                            // A perfectly timed shot becomes an edge on deliveries 2 and 6 against
                            // left-handers and on 1 and 5 against right-handers; mode 5 never
                            // edges.
                            if (perfectTiming && mode != 5 && (deliveryType == 2 && leftHanded || deliveryType == 1 && !leftHanded
                                    || deliveryType == 6 && leftHanded || deliveryType == 5 && !leftHanded)) {
                                edge = true;
                            }
                            if (edge) {
                                // Extrapolates to the keeper's line. If the ball would pass more
                                // than 0.5 from wicketPoint, its x speed is reset so it arrives
                                // exactly 1.5 to that side instead: edgeType 3 on the +x side and
                                // 2 on the -x side.
                                int timeToWicket = FixedPoint.div(wicketPoint[1] - ballPos[1], ballVel[1]);
                                int touchLineX = ballPos[0] + FixedPoint.mul(timeToWicket, ballVel[0]);
                                int xOff = touchLineX - wicketPoint[0];
                                int absOff = xOff < 0 ? -xOff : xOff;
                                if (absOff > FixedPoint.parse("0.5")) {
                                    if (xOff > 0) {
                                        edgeType = 3;
                                        int targetX = wicketPoint[0] + keeperReach;
                                        ballVel[0] = targetX - ballPos[0];
                                        ballVel[0] = FixedPoint.div(ballVel[0], timeToWicket);
                                    } else {
                                        edgeType = 2;
                                        int targetX = wicketPoint[0] - keeperReach;
                                        ballVel[0] = targetX - ballPos[0];
                                        ballVel[0] = FixedPoint.div(ballVel[0], timeToWicket);
                                    }
                                } else {
                                    edgeType = 1;
                                }
                                catchTime = ballTime + FixedPoint.div(wicketPoint[1] - ballPos[1], ballVel[1]);
                                ballInFlight = true;
                                if (bounceCount == 0) {
                                    bounceCount++;
                                }
                            } else {
                                // Picks a random direction within the shot's spread, then wraps it
                                // into 0..256.0 before the left-hand mirror.
                                int delAngle = shotAngleBase[shotType] + randomInRange(shotAngleMin[shotType], shotAngleMax[shotType]);
                                while (delAngle < 0) {
                                    delAngle += 16777217;
                                }
                                while (delAngle > 16777216) {
                                    delAngle -= 16777217;
                                }
                                if (leftHanded) {
                                    // Mirror angle for left-handed batsmen
                                    delAngle = 16777216 - delAngle;
                                }
                                ballInFlight = true;
                                ballVel[0] = -FixedPoint.sin(delAngle);
                                ballVel[0] = FixedPoint.mul(ballVel[0], shotPower);
                                ballVel[1] = -FixedPoint.sin(delAngle + 4194304);
                                ballVel[1] = FixedPoint.mul(ballVel[1], shotPower);
                                // The ball leaves with horizontal speed shotPower along the chosen
                                // angle and vertical speed shotLift.
                                ballVel[2] = shotLift;
                                int accel = verticalAccel;
                                int liftVel = ballVel[2];
                                // landingTime is the positive root of z0 + vz·t + ½·g·t² = 0 with
                                // g negative, (-vz - √(vz² - 2·g·z0)) / g. For vz = 0.75 from z0 =
                                // 1.0: √(0.5625 + 19.6) ≈ 4.49, so t ≈ (-0.75 - 4.49) / -9.8 ≈
                                // 0.53.
                                int heightTerm = 2 * FixedPoint.mul(accel, ballPos[2]);
                                landingTime = FixedPoint.div(-liftVel
                                        - FixedPoint.sqrt(FixedPoint.mul(liftVel, liftVel) - heightTerm), accel);
                                catchPoint[0] = ballPos[0] + FixedPoint.mul(ballVel[0], landingTime);
                                catchPoint[1] = ballPos[1] + FixedPoint.mul(ballVel[1], landingTime);
                                // The fielder nearest the landing spot heads for it, and a landing
                                // spot outside the boundary ellipse marks outcome 7 straight away.
                                activeFielder = findNearestFielder(0, catchPoint);
                                VectorMath.sub(fielderVelocity, catchPoint, fielderPos[activeFielder]);
                                int xb = FixedPoint.mul(catchPoint[0], planeXScale);
                                int yb = FixedPoint.mul(catchPoint[1], planeYScale);
                                int boundary = FixedPoint.mulFast(xb, xb) + FixedPoint.mulFast(yb, yb);
                                if (boundary >= 65536) {
                                    MatchView.scheduleCamera(2, 32768);
                                    shotOutcome = 7;
                                    if (GameCanvasScreen.vibrateOn) {
                                        Application.display.vibrate(100);
                                    }
                                } else {
                                    MatchView.scheduleCamera(1, 32768);
                                    shotOutcome = 0;
                                }
                                int distance = VectorMath.normalize(fielderVelocity, fielderVelocity);
                                VectorMath.scale(fielderVelocity, fielderVelocity, fielderSpeed);
                                // The fielder goes for the catch if, after reactionDelay, they can
                                // run to within 2.0 of the landing spot and the shot's power is
                                // under twice its lift. Otherwise they chase (fielderState 4).
                                int runTime = landingTime - reactionDelay;
                                if (runTime < 0) {
                                    runTime = 0;
                                }
                                int reach = FixedPoint.mul(runTime, fielderSpeed);
                                int powerRatio = FixedPoint.div(shotPower, shotLift);
                                if (reach + 131072 >= distance && powerRatio < 131072) {
                                    if (side == 1) {
                                        MatchView.setCamera(2);
                                    }
                                    fielderState = 1;
                                } else {
                                    fielderState = 4;
                                }
                                if (fielderVelocity[0] != 0 || fielderVelocity[1] != 0) {
                                    MatchView.setFielderAnim(1, classifyDirection(fielderPos[activeFielder], fielderVelocity));
                                }
                                if (bounceCount == 0) {
                                    bounceCount++;
                                }
                            }
                            MatrixMath.projectPoint(MatchView.ballScreenPos, ballPos);
                            changeState(7);
                            break;
                        }
                        // Without a hit, the ball is tested as it crosses the batsman's y and then
                        // creaseFar, between the last frame's position and this one.
                        boolean crossedBatter = previousBallPos[1] < batterPos[1] && ballPos[1] > batterPos[1];
                        boolean crossedWicket = previousBallPos[1] < creaseFar[1] && ballPos[1] > creaseFar[1];
                        if (crossedBatter) {
                            // A ball inside the 0.5-wide body zone deflects. Its offset from
                            // centre, times 2.0 and -32.0, is the new direction, so +0.25 gives
                            // -16 (a sixteenth of a turn). It keeps a third of its speed and gains
                            // 1.0 upward; crouch (shot 5) lets it pass.
                            computeLandingPoint(contactPoint, batterPos[1]);
                            int wL = batterPos[0] - (catchWidth >> 1);
                            int wR = batterPos[0] + (catchWidth >> 1);
                            if (contactPoint[0] > wL && contactPoint[0] < wR) {
                                int centerOff = contactPoint[0] - (wL + wR) / 2;
                                int curAngle = FixedPoint.mul(FixedPoint.mul(centerOff, catchScale), -2097152);
                                ballPos[0] = contactPoint[0];
                                ballPos[1] = contactPoint[1];
                                ballPos[2] = contactPoint[2];
                                if (shotType != 5) {
                                    int spinScale = VectorMath.length(ballVel) / 3;
                                    while (curAngle < 0) {
                                        curAngle += 16777217;
                                    }
                                    while (curAngle > 16777216) {
                                        curAngle -= 16777217;
                                    }
                                    ballVel[0] = -FixedPoint.sin(curAngle);
                                    ballVel[1] = FixedPoint.sin(curAngle + 4194304);
                                    ballVel[2] += 65536;
                                    ballVel[0] = FixedPoint.mul(ballVel[0], spinScale);
                                    ballVel[1] = FixedPoint.mul(ballVel[1], spinScale);
                                    runsThisBall = 0;
                                    SoundManager.play(1, randomInRange(2, 3), false);
                                    if (GameCanvasScreen.vibrateOn) {
                                        Application.display.vibrate(500);
                                    }
                                    if (bounceCount == 0) {
                                        bounceCount++;
                                    }
                                    // A deflection from a delivery aimed within 0.175 of the
                                    // middle that would still reach the stumps below 1.0 is
                                    // outcome 2.
                                    computeLandingPoint(stumpsPoint, creaseFar[1]);
                                    if (FixedPoint.abs(pitchTarget[0]) < lineTolerance
                                            && FixedPoint.abs(stumpsPoint[0]) < stumpsHalfWidth && stumpsPoint[2] < stumpsHeight) {
                                        shotOutcome = 2;
                                        MatchView.setWicketAnim(2, 0);
                                        changeState(8);
                                        break;
                                    }
                                    shotOutcome = 0;
                                }
                            }
                        }
                        if (crossedWicket) {
                            computeLandingPoint(stumpsPoint, creaseFar[1]);
                            MatrixMath.projectPoint(stumpsScreenPos, stumpsPoint);
                            stumpsScreenPos[0] = (stumpsScreenPos[0] < 0 ? -(-stumpsScreenPos[0] >> 16) : stumpsScreenPos[0] >> 16);
                            stumpsScreenPos[1] = (stumpsScreenPos[1] < 0 ? -(-stumpsScreenPos[1] >> 16) : stumpsScreenPos[1] >> 16);
                            // Hitting the stumps is outcome 3, and the ball slows to half in x and
                            // z and a fifth in y. Otherwise the ball's x at the batsman decides
                            // between outcome 4 and the one-run outcome 5.
                            if (FixedPoint.abs(stumpsPoint[0]) < stumpsHalfWidth && stumpsPoint[2] < stumpsHeight) {
                                shotOutcome = 3;
                                MatchView.setWicketAnim(2, 0);
                                ballVel[0] = FixedPoint.mul(ballVel[0], 32768);
                                ballVel[1] = FixedPoint.mul(ballVel[1], 13107);
                                ballVel[2] = FixedPoint.mul(ballVel[2], 32768);
                                changeState(8);
                                SoundManager.play(1, 1, false);
                            } else {
                                computeLandingPoint(contactPoint, batterPos[1]);
                                if (FixedPoint.abs(contactPoint[0]) < wideLimit) {
                                    shotOutcome = 4;
                                    if (mode != 5) {
                                        SoundManager.play(1, 6, false);
                                    }
                                } else {
                                    shotOutcome = 5;
                                }
                                ballVel[0] = FixedPoint.mul(ballVel[0], 32768);
                                ballVel[1] = FixedPoint.mul(ballVel[1], 32768);
                                changeState(8);
                            }
                        }
                        // Any ball still in state 6 beyond creaseFar is a dot ball handed on to
                        // state 8.
                        if (ballPos[1] > creaseFar[1] && state == 6) {
                            shotOutcome = 0;
                            changeState(8);
                        }
                    }
                }
                break;
            case 7:
                // An edge flies to the keeper: the outcome is 1 from catchTime on, and 2.0 later
                // the ball is booked.
                if (edgeType != 0) {
                    moveBall(frameDelta);
                    if (catchTime < ballTime) {
                        shotOutcome = 1;
                        MatchView.clearScene();
                    }
                    int delayEnd = catchTime + 131072;
                    if (delayEnd < ballTime) {
                        shotOutcome = 1;
                        MatchView.clearScene();
                        changeState(11);
                    }
                    break;
                }
                // Without an edge the ball is handled like a ball in the field.
            case 8: {
                    // Mode 5 skips fielding and running and only keeps the ball inside the
                    // practice box.
                    if (mode == 5) {
                        changeState(16);
                        break;
                    }
                    moveBall(frameDelta);
                    updateRunning();
                    if (state < 11) {
                        // Stopped means each velocity part is under 0.25 in size and the ball is
                        // on the ground.
                        boolean ballStopped = ballVel[0] > -16384 && ballVel[0] < 16384 && ballVel[1] > -16384 && ballVel[1] < 16384
                                && ballVel[2] > -16384 && ballVel[2] < 16384 && ballPos[2] == 0;
                        if (fielderState != 3) {
                            // A hit ball still in play goes to fielding (state 9). Otherwise the
                            // ball is booked: a caught ball waits for catchTimer, and a delivery
                            // that was never hit waits out state 8's 2.0 duration.
                            if (ballStopped && (shotOutcome != 1 || catchTimer < 0) || state == 8) {
                                if (ballInFlight && shotOutcome != 1 && shotOutcome != 6 && shotOutcome != 7) {
                                    changeState(9);
                                } else if (state != 8 || elapsed > duration) {
                                    changeState(11);
                                }
                            }
                        } else if (fumbleEnd < ballTime) {
                            fielderState = 4;
                            sendFielderToBall();
                        }
                    }
                    // The active fielder starts running only reactionDelay after the shot. Within
                    // 1.0 of catchPoint, a catching fielder waits for the ball, and a chasing
                    // fielder stops a close, low ball and fielding begins.
                    if (fielderVelocity[0] <= -16 || fielderVelocity[0] >= 16 || fielderVelocity[1] <= -16 || fielderVelocity[1] >= 16) {
                        if (ballTime >= shotTime + reactionDelay) {
                            VectorMath.addScaled2D(fielderPos[activeFielder], fielderPos[activeFielder], fielderVelocity, frameDelta);
                        }
                        if (VectorMath.distance(fielderPos[activeFielder], catchPoint) < 65536) {
                            if (isCatching()) {
                                MatchView.setFielderAnim(0, classifyDirection(fielderPos[activeFielder], fielderVelocity));
                                fielderVelocity[0] = 0;
                                fielderVelocity[1] = 0;
                                break;
                            }
                            if (isFielding() && ballInFlight && shotOutcome == 0) {
                                if (VectorMath.distance(fielderPos[activeFielder], ballPos) < 65536 && ballPos[2] < 131072) {
                                    ballVel[0] = 0;
                                    ballVel[1] = 0;
                                    ballVel[2] = 0;
                                    verticalAccel = 0;
                                }
                                changeState(9);
                                break;
                            }
                        } else {
                            // A fielder running beyond 66.0 from the pitch centre is pulled back
                            // onto that radius.
                            int fieldMag = VectorMath.length(fielderPos[activeFielder]);
                            if (fieldMag > 4325376) {
                                fielderPos[activeFielder][0] = FixedPoint.div(fielderPos[activeFielder][0], fieldMag);
                                fielderPos[activeFielder][1] = FixedPoint.div(fielderPos[activeFielder][1], fieldMag);
                                fielderPos[activeFielder][0] = FixedPoint.mul(fielderPos[activeFielder][0], 4325376);
                                fielderPos[activeFielder][1] = FixedPoint.mul(fielderPos[activeFielder][1], 4325376);
                            }
                        }
                    }
                }
                break;
            case 9: {
                    // The nearest fielder keeps chasing the ball. Reaching it within 1.0 while it
                    // is under 2.0 high, they hold it at height 1.0 and the pickup delay starts.
                    if (isFielding()) {
                        activeFielder = findNearestFielder(0, ballPos);
                    }
                    moveBall(frameDelta);
                    updateRunning();
                    if (activeFielder != -1) {
                        if (isFielding()) {
                            VectorMath.sub(fielderVelocity, ballPos, fielderPos[activeFielder]);
                            VectorMath.normalize(fielderVelocity, fielderVelocity);
                            VectorMath.scale(fielderVelocity, fielderVelocity, fielderSpeed);
                            VectorMath.addScaled2D(fielderPos[activeFielder], fielderPos[activeFielder], fielderVelocity, frameDelta);
                            if (VectorMath.distance(fielderPos[activeFielder], ballPos) < 65536 && ballPos[2] < 131072) {
                                fielderVelocity[0] = 0;
                                fielderVelocity[1] = 0;
                                MatchView.setFielderAnim(0, 0);
                                ballPos[2] = 65536;
                                ballVel[2] = 0;
                                ballVel[1] = 0;
                                ballVel[0] = 0;
                                verticalAccel = 0;
                                fielderState = 5;
                                elapsed = 0;
                                duration = pickupDelay;
                            }
                        } else if (fielderState == 5 && elapsed > duration) {
                            // The throw goes at 18.0 to the end on the ball's side of y = 0 and
                            // activeFielder becomes -1. The next branch then waits out the throw's
                            // flight time, stops the ball, and either checks for a run out (state
                            // 10) or books the ball.
                            if (ballPos[1] > 0) {
                                duration = launchBallTo(1179648, creaseFar);
                            } else {
                                duration = launchBallTo(1179648, creaseNear);
                            }
                            elapsed = 0;
                            fielderState = 6;
                            activeFielder = -1;
                        }
                    } else if (elapsed > duration) {
                        ballVel[0] = 0;
                        ballVel[1] = 0;
                        ballVel[2] = 0;
                        if (running) {
                            changeState(10);
                            runCancelled = true;
                            break;
                        }
                        changeState(11);
                    }
                }
                break;
            case 10:
                if (elapsed > duration) {
                    // After the 3.0 wait, a roll of 1 turns the run into a run out.
                    if (runOutRoll == 1) {
                        shotOutcome = 3;
                    }
                    changeState(11);
                }
                break;
            case 11:
                break;
            case 12:
                break;
            case 13:
                break;
            case 14:
                // Innings change: the other side bats, and state 1 waits for new batsmen and a
                // bowler.
                catchCount = 0;
                innings++;
                inningsOver = false;
                if (side == 1) {
                    setSide(0);
                } else {
                    setSide(1);
                }
                changeState(1);
                break;
            case 15:
                break;
            case 16: {
                    moveBall(frameDelta);
                    // Mode 5 keeps the ball within ±2.0 in x and ±12.0 in y. A wall clamps the
                    // position and removes 2 × frameDelta of the ground velocity, capped at all of
                    // it.
                    int damping = FixedPoint.mul(frameDelta, 131072);
                    if (damping > 65536) {
                        damping = 65536;
                    }
                    if (ballPos[0] > 131072) {
                        ballPos[0] = 131072;
                        ballVel[0] += FixedPoint.mul(-damping, ballVel[0]);
                        ballVel[1] += FixedPoint.mul(-damping, ballVel[1]);
                    } else if (ballPos[0] < -131072) {
                        ballPos[0] = -131072;
                        ballVel[0] += FixedPoint.mul(-damping, ballVel[0]);
                        ballVel[1] += FixedPoint.mul(-damping, ballVel[1]);
                    }
                    if (ballPos[1] > 786432) {
                        ballPos[1] = 786432;
                        ballVel[0] += FixedPoint.mul(-damping, ballVel[0]);
                        ballVel[1] += FixedPoint.mul(-damping, ballVel[1]);
                    }
                    if (ballPos[1] < -786432) {
                        ballPos[1] = -786432;
                        ballVel[0] += FixedPoint.mul(-damping, ballVel[0]);
                        ballVel[1] += FixedPoint.mul(-damping, ballVel[1]);
                    }
                }
                break;
            default:
                break;
        }
    }

    public final boolean isBatsmanAvailable(int index) {
        return batsmanStatus[index] == 0;
    }

    public final int sendInBatsman(int index) {
        if (batsmanStatus[index] == 0) {
            batsmanStatus[index] = 1;
            return index;
        }
        return -1;
    }

    public static int identity(int value) {
        return value;
    }

    private int getDifficulty() {
        int teamIndex = (side == 1) ? teamA : teamB;
        return difficultyScales[teamIndex];
    }

    /**
     * Enters state next, resets elapsed and runs the entry work. Several states chain straight
     * into another by calling changeState again. onStateChanged is sent for each entered state;
     * states 1 and 2 return after a chained call, which sends its own.
     */
    public final void changeState(int next) {
        // Clears the 0x10 bit in keyLatch, the bit that updateRunning compares with keyState.
        BaseCanvas.keyLatch &= ~0x10;
        // Entering 11 a second time is ignored, so a ball being booked is not scored twice when
        // several paths call changeState(11) in one frame.
        if (state == 11 && next == 11) {
            return;
        }
        state = next;
        elapsed = 0;
        switch (state) {
            case 0:
                matchOver = false;
                innings = 0;
                wickets[0] = 0;
                wickets[1] = 0;
                catchCount = 0;
                innings = 0;
                runs[0] = 0;
                runs[1] = 0;
                balls[0] = 0;
                balls[1] = 0;
                fours[0] = 0;
                fours[1] = 0;
                sixes[0] = 0;
                sixes[1] = 0;
                inningsOver = false;
                poseX = 32768;
                poseY = 32768;
                aimX = 32768;
                aimY = 32768;
                batterPos[0] = homePosition[0];
                batterPos[1] = homePosition[1];
                batterPos[2] = homePosition[2];
                resetBattingOrder();
                // Starts a fresh match from the current fixture's two teams.
                loadTeams(entries[entryIndex][0], entries[entryIndex][1]);
                setSide(0);
                MatchView.clearScene();
                break;
            case 1:
                // Goes straight on to ball setup once both ends and the bowler are filled;
                // otherwise it waits here.
                if (batsmen[0] != -1 && batsmen[1] != -1 && bowler != -1) {
                    changeState(2);
                    return;
                }
                break;
            case 2: {
                    SoundManager.stop(1);
                    duration = 65536;
                    aimX = 32768;
                    aimY = 32768;
                    poseX = 32768;
                    poseY = 32768;
                    trailIndex = 0;
                    runsThisBall = 0;
                    shotOutcome = -1;
                    running = false;
                    runCancelled = false;
                    fielderState = 0;
                    fumbled = false;
                    catchDropped = false;
                    fieldFumbled = false;
                    ballHit = false;
                    ballInFlight = false;
                    perfectTiming = false;
                    edgeType = 0;
                    ballReleased = false;
                    batterPos[0] = homePosition[0];
                    batterPos[1] = homePosition[1];
                    batterPos[2] = homePosition[2];
                    bowlerPos[0] = sweepStart[0];
                    bowlerPos[1] = sweepStart[1];
                    bowlerPos[2] = sweepStart[2];
                    fielderPos[1][0] = wicketPoint[0];
                    fielderPos[1][1] = wicketPoint[1];
                    fielderPos[1][2] = wicketPoint[2];
                    shotType = 0;
                    swingChecked = false;
                    strikerAtStart = striker;
                    feedback = 0;
                    shotAttempts = 0;
                    // Per-ball reset. Whether the human bowls or bats follows side, and a human
                    // batsman always faces the last field layout.
                    humanBowling = side == 1;
                    humanBatting = side == 0;
                    int battingSide = (side == 0) ? 0 : 1;
                    boolean handedness = battingHandedness[battingSide][getBatsman()] == 0;
                    if (humanBatting) {
                        patternIndex = patternTables.length - 1;
                    }
                    buildFieldLayout(handedness);
                    // Fielding strength comes from the team not batting: getDifficulty and
                    // fieldingTeam pick the same team.
                    int dscale = getDifficulty();
                    int fieldingTeam = side == 1 ? teamA : teamB;
                    int pressure = 65536 - difficultyScales[fieldingTeam];
                    pickupDelay = pickupDelayBase + FixedPoint.mul(pickupDelayRange, pressure);
                    reactionDelay = reactionDelayBase + FixedPoint.mul(reactionDelayRange, pressure);
                    fielderSpeed = fielderSpeedBase + FixedPoint.mul(fielderSpeedRange, pressure);
                    catchSkill = 2097152 + FixedPoint.mul(dscale, 3932160);
                    MatchView.clearScene();
                    GameApp.world.onStateChanged(next);
                    changeState(4);
                    return;
                }
            case 4:
                // The human batsman gets no wait, while a computer batsman waits 4.0 before the
                // run-up.
                duration = side == 0 ? 0 : 262144;
                if (humanBatting) {
                    releaseLine = randomInRange(0, 3);
                    // With a predictability of 3, a new planned delivery is picked at balls[0] =
                    // 0, 3, 6 and so on, and repeated in between. Mode 5 picks a new one every
                    // ball.
                    int cycle = balls[0] % predictabilities[bowler];
                    if (mode == 5) {
                        cycle = 0;
                    }
                    if (cycle == 0) {
                        plannedDelivery = availableDeliveries[randomInRange(0, availableCount - 1)];
                    }
                    deliveryType = plannedDelivery;
                }
                break;
            case 5:
                duration = 196608;
                if (humanBatting) {
                    // Sets fieldX and fieldY by delivery group: 0.25..0.75 for deliveries 0 and 9,
                    // 0.5..0.75 for 1, 3, 5 and 7, and 0.25..0.5 for the rest.
                    if (deliveryType == 0 || deliveryType == 9) {
                        fieldX = randomInRange(16384, 32768 + 16384);
                        fieldY = randomInRange(16384, 32768 + 16384);
                    } else if (deliveryType == 1 || deliveryType == 3 || deliveryType == 5 || deliveryType == 7) {
                        fieldX = randomInRange(32768, 49152);
                        fieldY = randomInRange(32768, 49152);
                    } else {
                        fieldX = randomInRange(16384, 32768);
                        fieldY = randomInRange(16384, 32768);
                    }
                }
                if (humanBowling) {
                    // Aim error for the human bowler, as described at teamRatings.
                    int inaccuracy = 65536 - (teamRatings[7] << 16) / 100;
                    bowlingAimError = FixedPoint.mul(turnRate, inaccuracy);
                    bowlingAimError = randomInRange(-bowlingAimError, bowlingAimError);
                    handX = 32768;
                }
                break;
            case 6: {
                    ballTime = 0;
                    // Release point: releaseLine 0, 1, 2, 3 gives x offsets 0, 0.3, 0.9 and 1.2
                    // from releasePoint.
                    int genLocX = releaseLine > 1 ? releaseLine + 1 : releaseLine;
                    int locX = FixedPoint.mul(genLocX << 16, FixedPoint.parse("0.3"));
                    ballPos[0] = releasePoint[0] + locX;
                    ballPos[1] = releasePoint[1];
                    ballPos[2] = releasePoint[2];
                    ballVel[0] = 0;
                    ballVel[1] = 0;
                    ballVel[2] = 0;
                    bounceCount = 0;
                    // Speed from the delivery tables and the bowling team's scale; the turn and
                    // swing for this ball scale with it.
                    int speed = ballSpeedBase[deliveryType] + FixedPoint.mul(ballSpeedVariance[deliveryType], getDifficulty());
                    bounceTurn = FixedPoint.mul(bounceTurnTable[deliveryType], speed);
                    swingAccel = FixedPoint.mul(swingTable[deliveryType], speed);
                    launchBallTo(speed, pitchTarget);
                    releasePos[0] = ballPos[0];
                    releasePos[1] = ballPos[1];
                    releasePos[2] = ballPos[2];
                    releaseVel[0] = ballVel[0];
                    releaseVel[1] = ballVel[1];
                    releaseVel[2] = ballVel[2];
                    // The ball's release position and velocity are stored for predictBallAtY, and
                    // duration is the time to reach the batsman's y.
                    duration = FixedPoint.div(homePosition[1] - ballPos[1], ballVel[1]);
                    fielderVelocity[0] = 0;
                    fielderVelocity[1] = 0;
                    shotPower = -65536;
                    shotLift = 0;
                    if (humanBowling) {
                        // The computer batsman anticipates the delivery it has seen most recently.
                        handX = 32768;
                        // Counts the three remembered deliveries. The current ball is recorded
                        // only after this, so the guess never includes it.
                        for (int i = 0; i < deliveryCounts.length; i++) {
                            deliveryCounts[i] = 0;
                        }
                        for (int i = 0; i < recentDeliveries.length; i++) {
                            if (recentDeliveries[i] != -1) {
                                deliveryCounts[recentDeliveries[i]]++;
                            }
                        }
                        int expected = -1;
                        int expectedCount = 0;
                        for (int i = 0; i < deliveryCounts.length; i++) {
                            if (deliveryCounts[i] > expectedCount) {
                                expected = i;
                                expectedCount = deliveryCounts[i];
                            }
                        }
                        if (expected == -1) {
                            expected = availableDeliveries[randomInRange(0, availableCount - 1)];
                            expectedCount = 0;
                        }
                        // shotRating is the top count when the guess is right, the count of the
                        // actual type when it was seen but not the most often, and minus the top
                        // count when it was not seen at all. With recent [5, 5, 8], a type-8 ball
                        // gives 1 and a type-9 ball gives -2. Ties keep the lower delivery index.
                        shotRating = expectedCount;
                        if (deliveryType != expected) {
                            if (deliveryCounts[deliveryType] == 0) {
                                shotRating = -shotRating;
                            } else {
                                shotRating = deliveryCounts[deliveryType];
                            }
                        }
                        int confidence = FixedPoint.abs(shotRating);
                        int battingTeam = side == 0 ? teamA : teamB;
                        // A random fraction between the batting team's scale × aggressionLevels[c]
                        // and timingWindows[c] is subtracted from 1.0; the trigger then lies that
                        // fraction of 5.0 before the batsman.
                        int hesitation = 65536 - randomInRange(FixedPoint.mul(difficultyScales[battingTeam], aggressionLevels[confidence]),
                                timingWindows[confidence]);
                        aiSwingTrigger = batterPos[1] - FixedPoint.mul(hesitation, 327680);
                    }
                    // Records this delivery in the ring, overwriting the oldest.
                    recentDeliveries[recentIndex] = deliveryType;
                    recentIndex = (recentIndex + 1) % recentDeliveries.length;
                    ballReleased = true;
                    MatchView.setBatterAnim(1, 0);
                    // Default swing time: the moment the ball would reach creaseFar at its release
                    // speed; playShot replaces it.
                    swingTime = ballTime + FixedPoint.div(creaseFar[1] - ballPos[1], ballVel[1]);
                    break;
                }
            case 7:
                duration = 65536;
                break;
            case 8:
                duration = 131072;
                activeFielder = 1;
                break;
            case 9:
                duration = 655360;
                activeFielder = findNearestFielder(0, ballPos);
                break;
            case 10: {
                    int sweepMargin = 98304;
                    int margin = 32768;
                    // Run-out check on the runner's y: more than 2.0 from both creases is out at
                    // once, between 1.0 and 2.0 from the nearer one is a coin flip after a 3.0
                    // wait, and within 1.0 is safe.
                    if (!isPastCrease(sweepMargin) && !isBehindCrease(sweepMargin)) {
                        shotOutcome = 3;
                        changeState(11);
                        break;
                    }
                    if (!isPastCrease(margin) && !isBehindCrease(margin)) {
                        runOutRoll = randomInRange(0, 1);
                        duration = 196608;
                        break;
                    }
                    runOutRoll = 0;
                    duration = 196608;
                    break;
                }
            case 11: {
                    if (shotOutcome == 6) {
                        duration = 131072;
                    } else {
                        duration = 32768;
                    }
                    // Books the finished ball: a four shows for 2.0 and anything else for 0.5.
                    // scoreBall is false only for outcome 5, which adds a run without counting the
                    // ball.
                    boolean scoreBall = true;
                    boolean striked = false;
                    int event = 0;
                    // overRuns and overWickets have 80 slots, so a side can bowl at most 480
                    // balls, the most ballLimit allows.
                    int overIndex = balls[side] / 6;
                    // Restores the striker at the start of the ball, so dismissals and runs go to
                    // the batsman who faced. Only a ball in play (outcome 0) puts back the strike
                    // changes made by running.
                    int temp = striker;
                    striker = strikerAtStart;
                    switch (shotOutcome) {
                        case 0:
                            runs[side] += runsThisBall;
                            batsmanRuns[side][getBatsman()] += runsThisBall;
                            bowlerRuns[1 - side][bowler] += runsThisBall;
                            overRuns[side][overIndex] += runsThisBall;
                            maidenPending = false;
                            striker = temp;
                            break;
                        case 1:
                            event = 3;
                            striked = true;
                            break;
                        case 2:
                            event = 4;
                            striked = true;
                            break;
                        case 3:
                            event = 2;
                            if (mode != 5) {
                                SoundManager.play(1, 7, false);
                            }
                            runs[side] += runsThisBall;
                            batsmanRuns[side][getBatsman()] += runsThisBall;
                            bowlerRuns[1 - side][bowler] += runsThisBall;
                            overRuns[side][overIndex] += runsThisBall;
                            maidenPending = false;
                            striked = true;
                            break;
                        // Outcome 5 adds one run to the team and the bowler but not to the
                        // batsman, and the ball does not count.
                        case 5:
                            runs[side]++;
                            bowlerRuns[1 - side][bowler]++;
                            overRuns[side][overIndex]++;
                            scoreBall = false;
                            maidenPending = false;
                            break;
                        case 6:
                            fours[side]++;
                            runs[side] += 4;
                            batsmanFours[side][getBatsman()]++;
                            batsmanRuns[side][getBatsman()] += 4;
                            bowlerRuns[1 - side][bowler] += 4;
                            overRuns[side][overIndex] += 4;
                            maidenPending = false;
                            break;
                        case 7:
                            sixes[side]++;
                            runs[side] += 6;
                            batsmanSixes[side][getBatsman()]++;
                            batsmanRuns[side][getBatsman()] += 6;
                            bowlerRuns[1 - side][bowler] += 6;
                            overRuns[side][overIndex] += 6;
                            maidenPending = false;
                            if (mode != 5) {
                                SoundManager.play(1, 7, false);
                            }
                            break;
                        default:
                            break;
                    }
                    runsThisBall = 0;
                    // Each challenge check that shows a message breaks out of this state at once,
                    // before the ball is counted and before the over, innings and match checks.
                    if (isActiveChallenge(0)) {
                        if (runs[side] >= 15) {
                            completeChallenge();
                            MatchView.showMessage("CHALLENGE COMPLETED!");
                            break;
                        }
                        if (striked) {
                            MatchView.showMessage("CHALLENGE FAILED!");
                            break;
                        }
                    }
                    if (isActiveChallenge(1) && runs[side] >= 100) {
                        MatchView.showMessage("CHALLENGE FAILED!");
                        break;
                    }
                    if (isActiveChallenge(4) && striked) {
                        MatchView.showMessage("CHALLENGE FAILED!");
                        break;
                    }
                    if (isActiveChallenge(5) && shotOutcome != 7) {
                        MatchView.showMessage("CHALLENGE FAILED!");
                        break;
                    }
                    if (scoreBall) {
                        balls[side]++;
                        batsmanBalls[side][getBatsman()]++;
                        bowlerBalls[1 - side][bowler]++;
                        if (striked) {
                            overWickets[side][overIndex]++;
                            wickets[side]++;
                            bowlerWickets[1 - side][bowler]++;
                            batsmanStatus[getBatsman()] = event;
                            setBatsman(-1);
                            if (isActiveChallenge(1) && wickets[side] == 3) {
                                completeChallenge();
                                MatchView.showMessage("CHALLENGE COMPLETED!");
                                break;
                            }
                        }
                        // After the sixth counted ball, the over closes: the maiden is credited if
                        // nothing was conceded, the bowler is rested and cleared, the strike
                        // changes ends and progress is saved.
                        int mod = balls[side] % ballsPerOver;
                        if (mod == 0 && bowler != -1) {
                            if (maidenPending) {
                                bowlerMaidens[1 - side][bowler]++;
                            }
                            bowlerStatus[bowler] = 2;
                            setBowler(-1);
                            striker ^= 1;
                            MatchView.endOver();
                            GameApp.saveProgress();
                        }
                        // An innings ends when the chasing side passes the other total, when
                        // ballLimit is reached, or when a wicket leaves no player with status 0.
                        boolean targetChased = innings == 1 && runs[side] > runs[1 - side];
                        boolean oversDone = balls[side] >= ballLimit;
                        boolean allOut = false;
                        if (striked) {
                            allOut = true;
                            for (int k = 0; k < 11; k++) {
                                if (batsmanStatus[k] == 0) {
                                    allOut = false;
                                    break;
                                }
                            }
                        }
                        boolean finished = targetChased || oversDone || allOut;
                        if (isActiveChallenge(2)) {
                            if (targetChased) {
                                completeChallenge();
                                MatchView.showMessage("CHALLENGE COMPLETED!");
                                break;
                            }
                            if (oversDone || allOut) {
                                MatchView.showMessage("CHALLENGE FAILED!");
                                break;
                            }
                        }
                        // Challenge 3 always stops booking here after its checks, so its innings
                        // never reaches the normal result code.
                        if (isActiveChallenge(3)) {
                            if (allOut) {
                                completeChallenge();
                                MatchView.showMessage("CHALLENGE COMPLETED!");
                            }
                            if (oversDone || targetChased) {
                                MatchView.showMessage("CHALLENGE FAILED!");
                            }
                            break;
                        }
                        if (isActiveChallenge(5) && oversDone) {
                            completeChallenge();
                            MatchView.showMessage("ALL CHALLENGES COMPLETED!");
                            break;
                        }
                        if (finished) {
                            if (isActiveChallenge(0)) {
                                MatchView.showMessage("CHALLENGE FAILED!");
                                break;
                            }
                            if (isActiveChallenge(4)) {
                                completeChallenge();
                                MatchView.showMessage("CHALLENGE COMPLETED!");
                                break;
                            }
                            // After the second innings, the result is 1 when side 0 has more runs,
                            // 2 when side 1 has more, and 0 for a tie; entryOvers stores balls,
                            // not overs.
                            if (innings >= 1) {
                                int result;
                                if (runs[0] > runs[1]) {
                                    result = 1;
                                } else if (runs[0] < runs[1]) {
                                    result = 2;
                                } else {
                                    result = 0;
                                }
                                entryResults[entryIndex] = result;
                                entryRuns[entryIndex][0] = runs[0];
                                entryRuns[entryIndex][1] = runs[1];
                                entryOvers[entryIndex][0] = balls[0];
                                entryOvers[entryIndex][1] = balls[1];
                                matchOver = true;
                                break;
                            }
                            inningsOver = true;
                        }
                    }
                    break;
                }
            case 16:
                duration = 655360;
                activeFielder = 1;
                break;
            default:
                break;
        }
        GameApp.world.onStateChanged(next);
    }

    /**
     * Moves the ball by dt with velocity updated before position, records the trail, and handles
     * rolling, bouncing and the boundary. Several branches call changeState(11) or
     * sendFielderToBall from inside the step.
     */
    private void moveBall(int dt) {
        previousBallPos[0] = ballPos[0];
        previousBallPos[1] = ballPos[1];
        previousBallPos[2] = ballPos[2];
        // Swing acts only in state 6 and only before the first bounce.
        if (state == 6 && bounceCount == 0) {
            ballVel[0] += FixedPoint.mul(dt, swingAccel);
        }
        ballVel[2] += FixedPoint.mul(dt, verticalAccel);
        VectorMath.addScaled3D(ballPos, ballPos, ballVel, dt);

        // Capture the tail only when it has visibly separated from the last point.
        ballTrail[trailIndex][0] = ballPos[0];
        // The trail slot follows the ball every frame even when the index does not advance.
        ballTrail[trailIndex][1] = ballPos[1];
        ballTrail[trailIndex][2] = ballPos[2];

        int tailDist;
        if (trailIndex > 0) {
            int[] current = ballTrail[trailIndex];
            int[] last = ballTrail[trailIndex - 1];
            tailDist = FixedPoint.sqrt(FixedPoint.mulFast(current[0] - last[0], current[0] - last[0])
                    + FixedPoint.mulFast(current[1] - last[1], current[1] - last[1])
                    + FixedPoint.mulFast(current[2] - last[2], current[2] - last[2]));
        } else {
            tailDist = 65536;
        }
        if (tailDist >= 65536) {
            trailIndex = FixedPoint.clamp(trailIndex + 1, 0, 119);
            ballTrail[trailIndex][0] = ballPos[0];
            ballTrail[trailIndex][1] = ballPos[1];
            ballTrail[trailIndex][2] = ballPos[2];
        }

        // Rolling drag removes thr × dt of the ground velocity. At squared speed 9.0 or above
        // (speed 3.0) it is 0.4 per time unit and below that 0.8, so with dt = 0.05 a slow ball
        // loses 4% a frame.
        if (rolling) {
            ballPos[2] = 0;
            ballVel[2] = 0;
            int speed = FixedPoint.mul(ballVel[0], ballVel[0]) + FixedPoint.mul(ballVel[1], ballVel[1]);
            int thr = speed < FixedPoint.mul(196608, 196608) ? bounceHigh : bounceLow;
            int f = FixedPoint.mul(thr, dt);
            int fx = FixedPoint.mul(ballVel[0], f);
            int fy = FixedPoint.mul(ballVel[1], f);
            ballVel[0] -= fx;
            ballVel[1] -= fy;
            int dx = FixedPoint.mul(ballPos[0], planeXScale);
            int dy = FixedPoint.mul(ballPos[1], planeYScale);
            int dist = FixedPoint.mulFast(dx, dx) + FixedPoint.mulFast(dy, dy);
            // A ball rolling in state 7 after its first landing either scores four beyond the rope
            // or gets a fielder sent toward it.
            if (state == 7 && bounceCount >= 2 && shotOutcome != 7) {
                if (dist > 65536) {
                    scoreFour();
                    changeState(11);
                } else {
                    sendFielderToBall();
                }
            }
            // Past 1.5 on the ellipse measure the ball stops, and below squared speed 1.0 it stops
            // moving along the ground.
            if (dist > hitRadius + 16384) {
                ballVel[0] = 0;
                ballVel[1] = 0;
                ballVel[2] = 0;
            } else if (speed < FixedPoint.mul(65536, 65536)) {
                ballVel[0] = 0;
                ballVel[1] = 0;
            }
        } else if (ballPos[2] < 0) {
            bounceCount++;
            if (shotOutcome == 1) {
                ballVel[0] = 0;
                ballVel[1] = 0;
                ballVel[2] = 0;
                ballPos[2] = 0;
            } else {
                int zf = restitution[0];
                int hf = bounceFriction;
                // A fast ball's first bounce short of y 2.0 keeps its full vertical speed and
                // halves its ground speed.
                if (deliveryType == 0 && bounceCount == 1 && ballPos[1] < 131072) {
                    zf = 65536;
                    hf = 32768;
                }
                ballVel[2] = FixedPoint.abs(ballVel[2]);
                ballVel[2] = FixedPoint.mul(ballVel[2], zf);
                VectorMath.scale(ballVel, ballVel, hf);
                ballPos[2] = 0;
                // A bounce that leaves less than 0.2 of vertical speed switches the ball to
                // rolling.
                if (FixedPoint.abs(ballVel[2]) < 13107) {
                    ballVel[2] = 0;
                    rolling = true;
                }
                if (bounceCount == 1) {
                    ballVel[0] += bounceTurn;
                }
                int dx = FixedPoint.mul(ballPos[0], planeXScale);
                int dy = FixedPoint.mul(ballPos[1], planeYScale);
                int dist = FixedPoint.mulFast(dx, dx) + FixedPoint.mulFast(dy, dy);
                // In state 7 the first landing after the shot is bounce 2. Beyond the rope it is a
                // six unless caught. Otherwise a landing inside is a fumble for a fielder who was
                // set to catch, and a fielder is sent to the ball.
                if (state == 7) {
                    if (bounceCount == 2) {
                        if (isCatching() && humanBatting
                                && VectorMath.distance(fielderPos[activeFielder], ballPos) < 131072) {
                            handleCatchAttempt();
                        }
                        if (shotOutcome != 1 && dist > 65536) {
                            scoreSix();
                            changeState(11);
                        }
                    }
                    if (bounceCount >= 2 && shotOutcome != 7) {
                        if (dist > 65536) {
                            scoreFour();
                            changeState(11);
                        } else {
                            if (isCatching()) {
                                fielderState = 3;
                                fumbled = true;
                                fieldFumbled = true;
                                fumbleEnd = ballTime + 65536;
                            }
                            sendFielderToBall();
                        }
                    }
                }
                if (dist > hitRadius + 16384) {
                    ballVel[0] = 0;
                    ballVel[1] = 0;
                    ballVel[2] = 0;
                }
            }
        }
        // While the ball is in play, reaching the boundary ellipse scores six if it has not landed
        // since the shot (bounceCount at most 1) and four otherwise.
        int px = FixedPoint.mul(previousBallPos[0], planeXScale);
        int py = FixedPoint.mul(previousBallPos[1], planeYScale);
        int prev = FixedPoint.mulFast(px, px) + FixedPoint.mulFast(py, py);
        if (ballInFlight) {
            int tx = FixedPoint.mul(ballPos[0], planeXScale);
            int ty = FixedPoint.mul(ballPos[1], planeYScale);
            int cur = FixedPoint.mulFast(tx, tx) + FixedPoint.mulFast(ty, ty);
            if (cur >= 65536 && shotOutcome != 6 && shotOutcome != 7) {
                if (bounceCount <= 1) {
                    scoreSix();
                    changeState(11);
                } else {
                    scoreFour();
                    changeState(11);
                }
            }
            // On the frame the ball first crosses the boundary, its velocity is cut to a quarter.
            if (cur >= 65536 && prev < 65536) {
                ballVel[0] = ballVel[0] / 4;
                ballVel[1] = ballVel[1] / 4;
                ballVel[2] = ballVel[2] / 4;
            }
            VectorMath.normalize(inwardNormal, ballPos);
            inwardNormal[0] = -inwardNormal[0];
            inwardNormal[1] = -inwardNormal[1];
            // Bounce the ball back off the boundary rope.
            if (cur >= hitRadius && prev < hitRadius && ballPos[2] < 131072 && VectorMath.dot(ballVel, ballPos) > 0) {
                // Reflects the ball off the rope where the measure crosses 1.25 while low and
                // moving outward: v + 2·(n·(-v))·n with n the inward unit normal mirrors v, and
                // the result is then scaled to an eighth.
                negVelocity[0] = -ballVel[0];
                negVelocity[1] = -ballVel[1];
                VectorMath.scale(reflected, inwardNormal,
                        FixedPoint.mul(VectorMath.dot(inwardNormal, negVelocity), 131072));
                VectorMath.add(reflected, reflected, ballVel);
                VectorMath.scale(ballVel, reflected, 8192);
            }
        }
    }

    /**
     * Marks a four and switches the camera; setting outcome 6 keeps the boundary tests in moveBall
     * from scoring again.
     */
    private void scoreFour() {
        running = false;
        shotOutcome = 6;
        MatchView.setCamera(2);
    }

    private void scoreSix() {
        shotOutcome = 7;
        running = false;
    }

    /**
     * Returns the fielder closest to point, or -1 when none is within 256.0. The bowler and keeper
     * (0 and 1) only count when within 6.0.
     */
    private int findNearestFielder(int flags, int[] point) {
        int best = 16777216;
        int targetIdx = -1;
        for (int i = 0; i < 11; i++) {
            int d = VectorMath.distance(point, fielderPos[i]);
            if (d < best && (i > 1 || d < 393216)) {
                best = d;
                targetIdx = i;
            }
        }
        return targetIdx;
    }

    /**
     * Returns the dominant direction of dir: 3 for +x, 1 for -x, 2 for +y, 0 for -y. When
     * MatchView.fieldIndex is 1, the axes are taken relative to the line from the camera offset to
     * from, with x along its perpendicular; that path allocates three small arrays per call.
     */
    public static int classifyDirection(int[] from, int[] dir) {
        int x = dir[0];
        int y = dir[1];
        if (MatchView.fieldIndex == 1) {
            int[] camFoot = new int[2];
            int[] camRot = new int[2];
            int[] dirCopy = new int[2];
            VectorMath.sub(camFoot, from, MatchView.cameraOffset);
            VectorMath.normalize(camFoot, camFoot);
            VectorMath.normalize(dirCopy, dir);
            camRot[0] = camFoot[1];
            camRot[1] = -camFoot[0];
            x = VectorMath.dot(camRot, dirCopy);
            y = VectorMath.dot(camFoot, dirCopy);
        }
        if (FixedPoint.abs(x) > FixedPoint.abs(y)) {
            if (x > 0) {
                return 3;
            }
            return 1;
        }
        if (y > 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Only the first press per ball picks and judges the shot; a second press only counts, and
     * later ones are ignored. Leave and crouch never connect.
     */
    public final void playShot(int shot) {
        if (shotAttempts >= 2) {
            return;
        }
        if (shotAttempts == 0) {
            shotType = shot;
            shotTime = ballTime;
            swingTime = shotTime;
            int battingIndex = side == 0 ? 0 : 1;
            boolean leftHanded = battingHandedness[battingIndex][getBatsman()] == 0;
            // Contact is predicted at the batsman's y plus the shot's forward reach, never beyond
            // creaseFar.
            int reach = FixedPoint.min(creaseFar[1] - batterPos[1], shotAimRange[shotType]);
            predictBallAtY(contactPoint, batterPos[1] + reach);
            boolean hit;
            if (shotType != 0 && shotType != 5) {
                int depth = FixedPoint.min(creaseFar[1] - batterPos[1], shotAimRange[shotType]);
                int lead = batterPos[1] + depth - ballPos[1];
                // lead is the y distance the ball still has to travel to the contact point: below
                // 0 is too late and above 5.0 too early.
                if (lead < 0) {
                    feedback = tooLate;
                    shotPower = 0;
                    shotLift = 0;
                    hit = false;
                } else if (lead > timingWindow) {
                    feedback = tooEarly;
                    shotPower = 0;
                    shotLift = 0;
                    hit = false;
                } else {
                    int xOffset = batterPos[0] - contactPoint[0];
                    int yOffset = contactPoint[2];
                    int minX = shotXMin[shotType];
                    int maxX = shotXMax[shotType];
                    int minY = shotYMin[shotType];
                    int maxY = shotYMax[shotType];
                    if (leftHanded) {
                        xOffset = -xOffset;
                    }
                    boolean inReach = false;
                    if (xOffset > minX && xOffset < maxX && yOffset > minY && yOffset < maxY) {
                        inReach = true;
                        // Under 0.5 of lead the timing is perfect: power 5.0, lift 0.75, and the
                        // shot may become an edge.
                        if (lead < perfectWindow) {
                            shotPower = 327680;
                            shotLift = FixedPoint.mul(4096, liftScale);
                            perfectTiming = true;
                        } else {
                            // Timing loss grows in three bands across the window.
                            int pitchScale = timingWindow - perfectWindow;
                            // The loss grows from 0 to 0.4 over the first third of the window, to
                            // 0.6 over the second and to 1.0 over the last. A lead of 2.75 gives
                            // progress (2.75 - 0.5) / 4.5 = 0.5, so the loss is 0.4 + 0.5 × 0.2 =
                            // 0.5 and the quality 0.5.
                            int progress = FixedPoint.div(lead - perfectWindow, pitchScale);
                            int center2 = FixedPoint.mul(21845, 131072);
                            int split2 = center2 - 21845;
                            int split3 = 43690;
                            int ratio1 = FixedPoint.parse("0.4");
                            int ratio2 = FixedPoint.parse("0.2");
                            int ratio3 = FixedPoint.parse("0.4");
                            int loss;
                            if (progress <= 21845) {
                                loss = FixedPoint.mul(FixedPoint.div(progress, 21845), ratio1);
                            } else if (progress <= center2) {
                                loss = ratio1 + FixedPoint.mul(FixedPoint.div(progress - 21845, split2), ratio2);
                            } else {
                                loss = ratio1 + ratio2 + FixedPoint.mul(FixedPoint.div(progress - split3, 21846), ratio3);
                            }
                            int quality = 65536 - loss;
                            shotPower = FixedPoint.mul(shotSpeedScale[shotType], quality) + shotAngleOffset[shotType];
                            shotLift = shotSpinBase[shotType] + FixedPoint.mul(loss, shotSpinScale[shotType]);
                            shotLift = FixedPoint.mul(shotLift, liftScale);
                            // Praise needs quality of at least one third, which means a loss of at
                            // most two thirds.
                            if (quality >= 21845) {
                                if (powerShots[shotType]) {
                                    feedback = greatShot;
                                } else {
                                    feedback = wellPlayed;
                                }
                            }
                        }
                    }
                    if (!inReach) {
                        feedback = poorShot;
                    }
                    hit = inReach;
                }
            } else {
                shotPower = 0;
                shotLift = 0;
                hit = false;
            }
            ballHit = hit;
        }
        shotAttempts++;
    }

    // Picks the fielder who can cut off the ball's path soonest; writes the meeting point to out.
    private int findInterceptFielder(int flags, int[] out) {
        // Finds the fielder who can reach the ball's path before the ball arrives and writes the
        // meeting point to out. Ball moving +y at 10 from the origin, fielder at (3, 20):
        // along-path 20 gives 2.0, across 3 at 4.6 gives 0.65, so the fielder qualifies with
        // meeting point (0, 20).
        velocityXY[0] = ballVel[0];
        velocityXY[1] = ballVel[1];
        int speed = VectorMath.normalize(velocityXY, velocityXY);
        int best = 67108864;
        int bestIdx = -1;
        for (int i = 0; i < 11; i++) {
            VectorMath.sub(toFielder, fielderPos[i], ballPos);
            int dot = VectorMath.dot(toFielder, velocityXY);
            if (dot > 0) {
                // approachT is the ball's time to the fielder's foot point on its path and cost
                // the fielder's time to get there. Only fielders ahead who can beat the ball
                // count, and the earliest meeting wins.
                int approachT = FixedPoint.div(dot, speed);
                VectorMath.scale(projection, velocityXY, dot);
                VectorMath.sub(perpendicular, toFielder, projection);
                int cost = FixedPoint.div(VectorMath.normalize(perpendicular, perpendicular), fielderSpeed);
                if (approachT > cost) {
                    int metric = FixedPoint.max(approachT, cost);
                    if (best > metric) {
                        best = metric;
                        bestIdx = i;
                        VectorMath.add(out, ballPos, projection);
                    }
                }
            }
        }
        return bestIdx;
    }

    /**
     * Only for a fielder already chasing (fielderState 4). It targets the intercept point, or the
     * ball itself when nobody can cut it off, and sets the run velocity and animation.
     */
    private void sendFielderToBall() {
        if (isFielding()) {
            int fielderIndex = findInterceptFielder(0, interceptPoint);
            if (fielderIndex != -1) {
                catchPoint[0] = interceptPoint[0];
                catchPoint[1] = interceptPoint[1];
            } else {
                fielderIndex = findNearestFielder(0, ballPos);
                catchPoint[0] = ballPos[0];
                catchPoint[1] = ballPos[1];
            }
            activeFielder = fielderIndex;
            VectorMath.sub(fielderVelocity, catchPoint, fielderPos[activeFielder]);
            VectorMath.normalize(fielderVelocity, fielderVelocity);
            VectorMath.scale(fielderVelocity, fielderVelocity, fielderSpeed);
            MatchView.setFielderAnim(1, classifyDirection(fielderPos[activeFielder], fielderVelocity));
            fielderState = 4;
        }
    }

    // Predicts where the delivered ball will be when it reaches the given y, including one bounce.
    private void predictBallAtY(int[] outPos, int targetY) {
        // Forecasts where the delivered ball will be at targetY from the stored release values,
        // allowing one bounce with the same friction, turn and restitution that moveBall applies.
        int gFactor = releasePos[2];
        int gacc = verticalAccel;
        int vz0 = releaseVel[2];
        int discriminant = 2 * FixedPoint.mul(gacc, gFactor);
        int sqrtPart = FixedPoint.mul(vz0, vz0) - discriminant;
        int dt = FixedPoint.div(-vz0 - FixedPoint.sqrt(sqrtPart), gacc);
        int localY = releasePos[1] + FixedPoint.mul(releaseVel[1], dt);
        // If the ball lands beyond targetY, the time is scaled from the landing time. Otherwise
        // the time after landing is added at 0.9 of the release y speed.
        int timeAtY = localY > targetY
                ? FixedPoint.mul(FixedPoint.div(targetY - releasePos[1], localY - releasePos[1]), dt)
                : dt + FixedPoint.div(targetY - localY, FixedPoint.mul(releaseVel[1], bounceFriction));
        gFactor = releasePos[2];
        gacc = verticalAccel;
        vz0 = releaseVel[2];
        discriminant = 2 * FixedPoint.mul(gacc, gFactor);
        sqrtPart = FixedPoint.mul(vz0, vz0) - discriminant;
        int flightTime = FixedPoint.div(-vz0 - FixedPoint.sqrt(sqrtPart), gacc);
        int t = FixedPoint.min(timeAtY, flightTime);
        int vxAtT = releaseVel[0] + FixedPoint.mul(t, swingAccel);
        int vzAtT = releaseVel[2] + FixedPoint.mul(t, verticalAccel);
        int halfTSq = FixedPoint.mulFast(t, t) >> 1;
        predictedPos[0] = releasePos[0] + FixedPoint.mul(releaseVel[0], t) + FixedPoint.mul(halfTSq, swingAccel);
        predictedPos[1] = releasePos[1] + FixedPoint.mul(releaseVel[1], t);
        predictedPos[2] = releasePos[2] + FixedPoint.mul(releaseVel[2], t) + FixedPoint.mul(halfTSq, verticalAccel);
        // After the bounce, x gains the bounce turn, y slows to 0.9 (0.5 for a short fast ball),
        // and z rises with half the fall speed, mirroring moveBall's bounce rules.
        int remaining = timeAtY - flightTime;
        if (remaining > 0) {
            boolean offSpinLike = deliveryType == 0 && predictedPos[1] < 131072;
            int remainder = remaining >> 1;
            int vx = FixedPoint.mul(vxAtT, bounceFriction) + bounceTurn;
            predictedPos[0] = predictedPos[0] + FixedPoint.mul(vx, remaining);
            int vyScale = offSpinLike ? 32768 : bounceFriction;
            int vy = FixedPoint.mul(releaseVel[1], vyScale);
            predictedPos[1] = predictedPos[1] + FixedPoint.mul(vy, remaining);
            int fall = FixedPoint.mul(remainder, verticalAccel);
            int zScale = offSpinLike ? 65536 : restitution[0];
            int vz = FixedPoint.mul(-vzAtT, zScale) + fall;
            predictedPos[2] = predictedPos[2] + FixedPoint.mul(vz, remaining);
        }
        outPos[0] = predictedPos[0];
        outPos[1] = predictedPos[1];
        outPos[2] = predictedPos[2];
    }

    /**
     * Straight-line extrapolation to y with no gravity or bounce. The height is taken as an
     * absolute value, so a path that would dip below the ground still reads as positive.
     */
    private void computeLandingPoint(int[] out, int targetY) {
        int dt = FixedPoint.div(targetY - ballPos[1], ballVel[1]);
        out[0] = ballPos[0] + FixedPoint.mul(ballVel[0], dt);
        out[1] = targetY;
        out[2] = ballPos[2] + FixedPoint.mul(ballVel[2], dt);
        out[2] = FixedPoint.abs(out[2]);
    }

    /**
     * Reads a column file: column and row counts as shorts, then for each column a UTF header and
     * a type byte (1 strings, 2 bytes), then the data column by column. Each column array is added
     * to out in header order, so a header index is also its element index.
     */
    private static String[] readCsvFile(String fileName, Vector out) {
        InputStream is = null;
        try {
            is = Application.instance.getClass().getResourceAsStream(fileName);
            DataInputStream dis = new DataInputStream(is);
            short numCols = dis.readShort();
            short numRows = dis.readShort();
            String[] headers = new String[numCols];
            byte[] colTypes = new byte[numCols];
            for (int col = 0; col < numCols; col++) {
                headers[col] = dis.readUTF();
                colTypes[col] = dis.readByte();
                switch (colTypes[col]) {
                    case 1:
                        out.addElement(new String[numRows]);
                        break;
                    case 2:
                        out.addElement(new byte[numRows]);
                        break;
                    default:
                        throw new Exception("Error - unknown datatype in binary CSV file: "
                                + colTypes[col]);
                }
            }
            for (int colX = 0; colX < numCols; colX++) {
                switch (colTypes[colX]) {
                    case 1: {
                            String[] colData = (String[]) out.elementAt(colX);
                            for (int row = 0; row < numRows; row++) {
                                colData[row] = dis.readUTF();
                            }
                        }
                        break;
                    case 2: {
                            byte[] colData = (byte[]) out.elementAt(colX);
                            for (int row = 0; row < numRows; row++) {
                                colData[row] = dis.readByte();
                            }
                        }
                        break;
                    default:
                        throw new Exception("Error - unknown datatype in binary CSV file: "
                                + colTypes[colX]);
                }
            }
            return headers;
        } catch (Exception ex) {
            // Any read failure or unknown type code returns null instead of the headers, and the
            // stream is closed either way.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception closeEx) {
                }
            }
        }
    }

    private static byte[] getByteColumn(Vector data, int column) {
        return (byte[]) data.elementAt(column);
    }

    private static String[] getStringColumn(Vector data, int column) {
        return (String[]) data.elementAt(column);
    }

    /**
     * Writes unlockedLevel and then six done flags; loadChallenges reads them back in the same
     * order.
     */
    public final void saveChallenges(DataOutputStream out) {
        try {
            out.writeInt(unlockedLevel);
            for (int i = 0; i < 6; i++) {
                out.writeBoolean(challengeDone[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void loadChallenges(DataInputStream in) {
        try {
            unlockedLevel = in.readInt();
            for (int i = 0; i < 6; i++) {
                challengeDone[i] = in.readBoolean();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the match in a fixed order that loadGame reads back field by field, so any field
     * added here must be added in the same place there.
     */
    public final void saveGame(DataOutputStream out) {
        try {
            out.writeInt(mode);
            out.writeInt(side);
            out.writeInt(teamA);
            out.writeInt(teamB);
            out.writeBoolean(matchOver);
            out.writeBoolean(inningsOver);
            out.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                out.writeInt(entries[i][0]);
                out.writeInt(entries[i][1]);
                out.writeInt(entryResults[i]);
            }
            out.writeInt(entryIndex);
            out.writeInt(batsmen[0]);
            out.writeInt(batsmen[1]);
            for (int i = 0; i < 11; i++) {
                out.writeInt(batsmanStatus[i]);
            }
            out.writeInt(bowler);
            out.writeInt(previousBowler);
            out.writeInt(ballLimit);
            out.writeInt(catchCount);
            out.writeInt(innings);
            for (int i = 0; i < 2; i++) {
                out.writeInt(runs[i]);
                out.writeInt(balls[i]);
                out.writeInt(fours[i]);
                out.writeInt(sixes[i]);
                out.writeInt(wickets[i]);
                for (int j = 0; j < 11; j++) {
                    out.writeInt(batsmanRuns[i][j]);
                    out.writeInt(batsmanBalls[i][j]);
                    out.writeInt(batsmanFours[i][j]);
                    out.writeInt(batsmanSixes[i][j]);
                    out.writeInt(bowlerBalls[i][j]);
                    out.writeInt(bowlerMaidens[i][j]);
                    out.writeInt(bowlerRuns[i][j]);
                    out.writeInt(bowlerWickets[i][j]);
                    out.writeInt(overRuns[i][j]);
                    out.writeInt(overWickets[i][j]);
                }
            }
            out.writeBoolean(maidenPending);
            out.writeInt(striker);
            for (int i = 0; i < battingOrder[0].length; i++) {
                out.writeInt(battingOrder[0][i]);
                out.writeInt(battingOrder[1][i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds a match: setMode and setSide reset the tallies before the saved values are read
     * back over them, and setBowler recomputes the delivery list for the saved bowler.
     */
    public final void loadGame(DataInputStream in) {
        try {
            setMode(in.readInt());
            int battingSide = in.readInt();
            loadTeams(in.readInt(), in.readInt());
            setSide(battingSide);
            matchOver = in.readBoolean();
            inningsOver = in.readBoolean();
            entryCount = in.readInt();
            for (int i = 0; i < entryCount; i++) {
                entries[i][0] = in.readInt();
                entries[i][1] = in.readInt();
                entryResults[i] = in.readInt();
            }
            entryIndex = in.readInt();
            batsmen[0] = in.readInt();
            batsmen[1] = in.readInt();
            // Counts players not yet out; at most one left sends the game to state 15 if the match
            // is over, or to state 13, and otherwise play resumes at state 1.
            int activeBatsmen = 0;
            for (int i = 0; i < 11; i++) {
                batsmanStatus[i] = in.readInt();
                if (batsmanStatus[i] == 0 || batsmanStatus[i] == 1) {
                    activeBatsmen++;
                }
            }
            setBowler(in.readInt());
            previousBowler = in.readInt();
            ballLimit = in.readInt();
            catchCount = in.readInt();
            innings = in.readInt();
            for (int i = 0; i < 2; i++) {
                runs[i] = in.readInt();
                balls[i] = in.readInt();
                fours[i] = in.readInt();
                sixes[i] = in.readInt();
                wickets[i] = in.readInt();
                for (int j = 0; j < 11; j++) {
                    batsmanRuns[i][j] = in.readInt();
                    batsmanBalls[i][j] = in.readInt();
                    batsmanFours[i][j] = in.readInt();
                    batsmanSixes[i][j] = in.readInt();
                    bowlerBalls[i][j] = in.readInt();
                    bowlerMaidens[i][j] = in.readInt();
                    bowlerRuns[i][j] = in.readInt();
                    bowlerWickets[i][j] = in.readInt();
                    overRuns[i][j] = in.readInt();
                    overWickets[i][j] = in.readInt();
                }
            }
            maidenPending = in.readBoolean();
            striker = in.readInt();
            for (int i = 0; i < battingOrder[0].length; i++) {
                battingOrder[0][i] = in.readInt();
                battingOrder[1][i] = in.readInt();
            }
            if (activeBatsmen <= 1) {
                if (matchOver) {
                    changeState(15);
                    return;
                }
                changeState(13);
                return;
            }
            changeState(1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
