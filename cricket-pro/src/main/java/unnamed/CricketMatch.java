/*
 * Runs one cricket match or fixture series in 16.16 fixed point. It loads two squads from binary
 * column files, drives each ball through a numbered phase machine, and simulates flight, bounce,
 * strokes, fielding and running between the creases. It also keeps the batting and bowling
 * scorecards. setPhase is the single entry for phase changes and does each phase's setup. update,
 * called every frame, advances the current phase and calls setPhase again when the ball moves on.
 * Ball motion goes through advanceTime, and scoreBall, reached through phase 11, turns the ball's
 * outcome into scores, over changes, challenge results and innings ends. Challenge progress and
 * the whole match can be written to and read back from data streams in a fixed field order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import app.render.MatrixMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Team rosters, the random generator and several scratch vectors are static and shared by every
 * instance. Scores, fixtures and ball state belong to the instance. Numeric fields are mostly
 * 16.16 fixed point, where 65536 is 1.0 and 32768 is 0.5.
 */
public final class CricketMatch {
    /**
     * Shared by all instances. Every constructor call reseeds it from the clock, and randomRange
     * draws from it.
     */
    public static RandomGenerator rng = new RandomGenerator();
    /**
     * Current phase of the ball cycle, -1 until the first setPhase call. Values 0 to 16 are
     * handled in the switches of setPhase and update.
     */
    public int phase = -1;
    /**
     * Grows by Application.frameTicks on each update and is set back to 0 by every setPhase call,
     * so it measures time spent in the current phase.
     */
    public int timer;
    /**
     * Length the current phase waits for, in the same units as timer. Each phase setup chooses it,
     * and timeRatio divides by it.
     */
    public int timeout;
    /**
     * Delivery labels indexed by deliveryType 0 to 9. shotSpeeds, shotDelays, shotSpins and
     * shotDrifts use the same index.
     */
    public static final String[] shotNames = {"FAST BALL", "OUT SWINGER", "IN SWINGER", "LEG CUTTER", "OFF CUTTER",
            "LEG SPIN", "OFF SPIN", "DOOSRA", "GOOGLY", "ARM BALL"};
    /**
     * Same ten labels with each left and right pair swapped: entries 1 and 2, 3 and 4, 5 and 6, 7
     * and 8 trade places.
     */
    public static final String[] shotNamesAlt = {"FAST BALL", "IN SWINGER", "OUT SWINGER", "OFF CUTTER", "LEG CUTTER",
            "OFF SPIN", "LEG SPIN", "GOOGLY", "DOOSRA", "ARM BALL"};
    /**
     * Base release speed per delivery type. releaseBall adds shotDelays scaled by the fielding
     * side's bowling skill. Example: a FAST BALL (type 0) from a side with skill 1.0 leaves at
     * 20.0 + 13.0 = 33.0; from skill 0.1 it leaves at 20.0 + 1.3 = 21.3.
     */
    public static final int[] shotSpeeds = {FixedMath.parse("20.0"), FixedMath.parse("19.0"), FixedMath.parse("19.0"),
            FixedMath.parse("18.0"), FixedMath.parse("18.0"), FixedMath.parse("14.0"), FixedMath.parse("14.0"),
            FixedMath.parse("14.0"), FixedMath.parse("14.0"), FixedMath.parse("16.0")};
    /**
     * Skill-scaled part of the release speed for each delivery type. The spin types add at most
     * 6.0 and the fast ball up to 13.0.
     */
    public static final int[] shotDelays = {FixedMath.parse("13.0"), FixedMath.parse("11.0"), FixedMath.parse("11.0"),
            FixedMath.parse("9.0"), FixedMath.parse("9.0"), FixedMath.parse("6.0"), FixedMath.parse("6.0"),
            FixedMath.parse("6.0"), FixedMath.parse("6.0"), FixedMath.parse("8.0")};
    /**
     * Sideways kick per type. releaseBall multiplies it by the release speed into spinKick, which
     * handleBounce adds to the x velocity at the first bounce. Example: LEG SPIN at speed 14.0
     * gives -0.075 × 14 = -1.05.
     */
    public static final int[] shotSpins = {FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0"),
            FixedMath.parse("-0.025"), FixedMath.parse("+0.025"), FixedMath.parse("-0.075"), FixedMath.parse("+0.075"),
            FixedMath.parse("-0.025"), FixedMath.parse("+0.025"), FixedMath.parse("0.0")};
    /**
     * Sideways acceleration per type, multiplied by the release speed into swingAccel.
     * integrateBall applies it in phase 6 before any ground contact, so of these ten types only 1
     * and 2 curve in the air.
     */
    public static final int[] shotDrifts = {FixedMath.parse("0.0"), FixedMath.parse("-0.06"), FixedMath.parse("+0.06"),
            FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0"),
            FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0")};
    public static final String[] styleNames = {"AGGR. OUT SWING", "AGGR. IN SWING", "DEFENSIVE PACE",
            "DEFENSIVE OFF BREAK", "AGGR. LEG SPIN", "DEFENSIVE SPIN"};
    /**
     * Picks the field layout in allZones, 0 to 5. setBowlerIndex clamps it, and prepareBall forces
     * the last layout whenever isBowling is true.
     */
    public int bowlerIndex = 0;
    /**
     * One field layout: nine (x, y, z) spots for fielders 2 to 10. setupFieldingPositions negates
     * x for one batting hand and adds up to ±2.0 of random jitter to x and y.
     */
    public static final int[][] fastZones = {{FixedMath.parse("-30.0"), FixedMath.parse("+20.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-20.0"), FixedMath.parse("+04.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+04.0"), FixedMath.parse("+20.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+08.0"), FixedMath.parse("+20.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+12.0"), FixedMath.parse("+19.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+16.0"), FixedMath.parse("+18.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+20.0"), FixedMath.parse("+17.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+24.0"), FixedMath.parse("+10.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+18.0"), FixedMath.parse("-12.0"), FixedMath.parse("0.0")}};
    public static final int[][] swingZones = {{FixedMath.parse("-30.0"), FixedMath.parse("+25.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-17.0"), FixedMath.parse("+18.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-18.0"), FixedMath.parse("+10.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-16.0"), FixedMath.parse("+04.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-16.0"), FixedMath.parse("-15.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+10.0"), FixedMath.parse("-04.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+10.0"), FixedMath.parse("+18.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+13.0"), FixedMath.parse("+16.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+14.0"), FixedMath.parse("+14.0"), FixedMath.parse("0.0")}};
    public static final int[][] seamZones = {{FixedMath.parse("-40.0"), FixedMath.parse("+38.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-22.0"), FixedMath.parse("+08.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-21.0"), FixedMath.parse("-04.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-15.0"), FixedMath.parse("-20.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+55.0"), FixedMath.parse("-01.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+16.0"), FixedMath.parse("-20.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+22.0"), FixedMath.parse("-06.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+23.0"), FixedMath.parse("+09.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+25.0"), FixedMath.parse("+35.0"), FixedMath.parse("0.0")}};
    public static final int[][] spinZones = {{FixedMath.parse("-14.0"), FixedMath.parse("+16.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-13.0"), FixedMath.parse("+03.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-13.0"), FixedMath.parse("-18.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+09.0"), FixedMath.parse("-13.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+16.0"), FixedMath.parse("-06.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+17.0"), FixedMath.parse("+08.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+15.0"), FixedMath.parse("+16.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+12.0"), FixedMath.parse("+19.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-40.0"), FixedMath.parse("+01.0"), FixedMath.parse("0.0")}};
    public static final int[][] offZones = {{FixedMath.parse("+08.0"), FixedMath.parse("+20.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+12.0"), FixedMath.parse("+16.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+16.0"), FixedMath.parse("+12.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+06.0"), FixedMath.parse("+08.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+13.0"), FixedMath.parse("-03.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+09.0"), FixedMath.parse("-08.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-10.0"), FixedMath.parse("-20.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+54.0"), FixedMath.parse("+16.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-09.0"), FixedMath.parse("+08.0"), FixedMath.parse("0.0")}};
    public static final int[][] legZones = {{FixedMath.parse("-34.0"), FixedMath.parse("+26.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-44.0"), FixedMath.parse("+06.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-17.0"), FixedMath.parse("+00.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("-15.0"), FixedMath.parse("-25.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+12.0"), FixedMath.parse("-30.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+11.0"), FixedMath.parse("-04.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+44.0"), FixedMath.parse("+02.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+11.0"), FixedMath.parse("+09.0"), FixedMath.parse("0.0")},
            {FixedMath.parse("+19.0"), FixedMath.parse("+30.0"), FixedMath.parse("0.0")}};
    /**
     * Indexed by bowlerIndex, so the order here fixes which index gives which layout. Index 5
     * (legZones) is the one prepareBall uses while isBowling.
     */
    public static final int[][][] allZones = {fastZones, swingZones, seamZones, spinZones, offZones, legZones};
    /**
     * Team indices for side 0 and side 1 into the name, code, file and skill tables. loadTeams
     * sets them; battingSkill and bowlingSkill read them.
     */
    public int teamAIndex = 0;
    public int teamBIndex = 1;
    /**
     * Set by scoreBall once the second innings ends and the fixture result is stored. loadMatch
     * uses it to choose phase 15 over 13.
     */
    public boolean inningsEnded = true;
    /**
     * Set by scoreBall when the first innings ends, and cleared when phase 14 starts the next
     * innings.
     */
    public boolean inningsClosed = false;
    /**
     * Number of valid fixture slots, 0 to 7.
     */
    public int fixtureCount;
    /**
     * Seven slots for a series of fixtures. setFixtures clamps the count to 7, and
     * advanceFixtureIndex walks through these slots.
     */
    public int[][] fixtureTeams = new int[7][2];
    /**
     * Per fixture: the rating supplied by setFixtures, which scoreBall later overwrites with
     * the result (1 = side 0 won, 2 = side 1 won, 0 = tie).
     */
    public int[] fixtureResults = new int[7];
    /**
     * Final run totals per side for each finished fixture, written by scoreBall.
     */
    public int[][] fixtureRuns = new int[7][2];
    /**
     * Legal balls faced per side for each finished fixture.
     */
    public int[][] fixtureBalls = new int[7][2];
    /**
     * Fixture being played. advanceFixtureIndex moves it, and loadFixtureTeams and scoreBall index
     * the fixture arrays with it.
     */
    public int fixtureIndex;
    /**
     * Display names indexed like teamFileNames and skillTable, so one team index selects the same
     * team in all three.
     */
    public static final String[] oppositionNames = {"AUSTRALIA", "ENGLAND", "SOUTH AFRICA", "INDIA", "SRI LANKA",
            "PAKISTAN", "NEW ZEALAND", "WEST INDIES", "BANGLADESH", "IRELAND"};
    public static final String[] oppositionCodes = {"AUS", "ENG", "SA", "IND", "SRI", "PAK", "NZ", "WIN", "BAG", "IRE"};
    /**
     * Resource names; loadTeams reads "/" + name + ".bin" for each side.
     */
    public static final String[] teamFileNames = {"australia", "england", "southafrica", "india", "srilanka",
            "pakistan", "newzealand", "westindies", "bangladesh", "ireland"};
    /**
     * Team strength by team index, from 1.0 at index 0 down to 0.1 at index 9. Fielder pickup,
     * reaction, running speed, catching and the bowled speed bonus are all derived from it.
     */
    private static final int[] skillTable = {FixedMath.parse("1.0"), FixedMath.parse("0.9"), FixedMath.parse("0.8"),
            FixedMath.parse("0.7"), FixedMath.parse("0.6"), FixedMath.parse("0.5"), FixedMath.parse("0.4"),
            FixedMath.parse("0.3"), FixedMath.parse("0.2"), FixedMath.parse("0.1")};
    public static final int[] rankTable = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Roster columns per side, with side 0 from teamA's file and side 1 from teamB's. loadTeams
     * replaces them as whole arrays. Being static, every instance sees the last teams loaded.
     */
    public static String[][] playerNames = new String[2][11];
    /**
     * BattingHandedness column. Value 0 makes setupFieldingPositions mirror the field and
     * judgeShot mirror the lateral stroke test.
     */
    public static byte[][] batterHandedness = new byte[2][11];
    public static final String[] bowlingStyles = {"None", "LegSpin", "OffSpin", "Fast"};
    /**
     * Style column, read per bowler by setBowlingDelivery. Value 3 allows deliveries 0 to 4, 1
     * allows 5, 8 and 9, and 2 allows 6, 7 and 9, in line with the labels in bowlingStyles.
     */
    public static byte[][] batterStyle = new byte[2][11];
    public static byte[][] batterTiming = new byte[2][11];
    /**
     * Accuracy column. setBowlingDelivery turns a bowler's value into lineTarget, about value /
     * 100; for example, 80 gives about 0.8.
     */
    public static byte[][] batterAccuracy = new byte[2][11];
    /**
     * Predictability column, read only from teamB's file. chooseDeliveryType divides by the
     * current bowler's entry, so every entry must be positive; a zero would throw
     * ArithmeticException.
     */
    public static byte[] predictability = null;
    /**
     * BowlingHandedness column per side.
     */
    public static byte[][] bowlerHandedness = new byte[2][11];
    /**
     * Ring of the last three delivery types bowled, with -1 for an empty slot. A change of bowler
     * clears it, and releaseBall predicts from it.
     */
    private int[] recentFielders = new int[3];
    /**
     * Next slot of recentFielders to overwrite, cycling through 0, 1 and 2.
     */
    private int recentIndex = 0;
    /**
     * Player indices of the two batters by end. Entry currentFielderSide is the one facing; -1
     * means the slot waits for a new batter.
     */
    private int[] currentBatters = new int[2];
    /**
     * Batter who held the facing slot before the last setBatter call, so the dismissed batter can
     * still be shown.
     */
    private int lastBatter = -1;
    /**
     * Per player of the batting side: 0 means yet to bat, 1 means at the crease. Other values are
     * the dismissal type written by scoreBall (2, 3 or 4).
     */
    public int[] dismissalStatus = new int[11];
    /**
     * Bowler of the current over, or -1 between overs; phase 1 will not start a ball while it is
     * -1.
     */
    public int currentBowler;
    /**
     * Bowler for whom fielderOrder was last built. setBowlingDelivery rebuilds the list only when
     * a different bowler arrives.
     */
    public int currentDelivery;
    /**
     * Delivery types the current bowler may bowl. Only the first fielderOrderCount entries are
     * valid.
     */
    public int[] fielderOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public int fielderOrderCount = 10;
    /**
     * Set from the bowler's Accuracy in setBowlingDelivery, and to 0.5 by resetMatch.
     */
    public int lineTarget;
    /**
     * Delivery type prepared for the coming ball. chooseDeliveryType keeps returning it until the
     * bowler's predictability calls for a new draw.
     */
    private int nextFielder;
    /**
     * Per bowler. scoreBall writes 2 for the bowler who has just finished an over, and setInnings
     * clears the entries.
     */
    public int[] zoneHits = new int[11];
    /**
     * Batting order per side. resetPlayerOrder sets it to the identity, and it is written to and
     * read from saves.
     */
    public int[][] orderIndex = new int[2][11];
    /**
     * Crease lines at y = +8.5 and -8.5. The ball is released near battingCrease and travels
     * towards +y, where the stumps test is made on bowlingCrease's line.
     */
    public static final int[] bowlingCrease = {0, FixedMath.parse("8.5"), 0};
    public static final int[] battingCrease = {0, FixedMath.parse("-8.5"), 0};
    /**
     * Release point of every ball: 0.5 to the side of battingCrease and 1.5 above the ground.
     */
    public static final int[] wicketZone = {battingCrease[0] - 32768, battingCrease[1],
            battingCrease[2] + 65536 + 32768};
    /**
     * Start of ballPos for each ball, 0.6 short of bowlingCrease in y.
     */
    public static final int[] bowlerStart = {0, FixedMath.parse("7.9"), 0};
    /**
     * Run-up start for fielderPos[0]: 4.0 behind battingCrease and 1.0 to the side. Phase 5 slides
     * it to bowlerEnd.
     */
    public static final int[] batterStart = {battingCrease[0] - 65536, battingCrease[1] - 262144, 0};
    public static final int[] bowlerEnd = {battingCrease[0] - 65536, battingCrease[1], 0};
    /**
     * Spot given to fielderPos[1] for each ball, and the target of the stumps branch in bowlBall.
     */
    public static final int[] stumpsPos = {0, FixedMath.parse("14.884"), 0};
    public static final int PI_APPROX;
    public static final int pitchLength;
    public static final int maxSpin;
    public static final int bounceFactor;
    public static final int halfWidth;
    public static final int catchRadius;
    public static final int stumpRange;
    public static final int reachLimit;
    public static final int maxHeight;
    public static final int speedScale;
    public static final int threeQuarterPi;
    public static final int halfLength;
    public static final int quarterLength;
    public static final int fieldDrag;
    public static final int boundX;
    public static final int boundY;
    public static final int highRange;
    public static final int ropeLimit;
    public static final int gravity;
    public static final int[] bounceVector;
    public static final int friction;
    public static final int restitution;
    public static final int bounceDamp;
    /**
     * Vertical acceleration used by the integrator. launchBall sets it to gravity; pick-ups and
     * stops set it to 0 so a held ball no longer falls.
     */
    private int verticalAccel;
    public static final int timeStep;
    private static final int maxShotAngle;
    private static final int spinDecay;
    /**
     * Index into fielderPos of the fielder handling the ball. It is -1 after the throw, while the
     * ball flies back.
     */
    public int activeFielder = 0;
    /**
     * Figure that runs between the creases. updateFielding moves it along y by ballDeflect, and
     * updateBatting and evaluateShot measure the ball against its position.
     */
    public int[] ballPos = new int[3];
    /**
     * Positions of all eleven figures. Slot 0 runs in during phase 5, slot 1 stands at stumpsPos,
     * and slots 2 to 10 come from the field layout.
     */
    public int[][] fielderPos = new int[11][3];
    /**
     * Snapshot of fielderPos taken after every field setup.
     */
    public int[][] fielderPosBackup = new int[11][3];
    /**
     * Refers to the same array as fielderPos[0], not a copy, so a write through either name moves
     * the same figure.
     */
    public int[] batterPos = fielderPos[0];
    /**
     * Live ball position and velocity. integrateBall advances them and every hit, bounce and throw
     * rewrites the velocity.
     */
    public int[] ballPosition = new int[3];
    public int[] ballVelocity = new int[3];
    /**
     * Sideways speed added once at the first bounce: the delivery type's spin factor times the
     * release speed.
     */
    public int spinKick;
    /**
     * Sideways acceleration applied during the delivery's flight: the drift factor times the
     * release speed.
     */
    public int swingAccel;
    /**
     * Time from the stroke until the struck ball first reaches the ground, as computed by
     * computeSpinMagnitude.
     */
    public int flightTime;
    /**
     * Predicted landing point of the struck ball, or the intercept point a chasing fielder runs
     * to.
     */
    public int[] targetPos = new int[3];
    /**
     * Velocity of the active fielder. updateBowling moves the fielder only while some component is
     * at least 16 in raw units.
     */
    public int[] fielderOffset = new int[2];
    /**
     * Runner velocity; only y is set, to +6.0 or -6.0.
     */
    public int[] ballDeflect = new int[2];
    /**
     * Aim point that launchBall uses in releaseBall. Its x is also part of the body-hit wicket
     * test in updateBatting.
     */
    public int[] landingCache = new int[3];
    /**
     * Scratch result of the ball's predicted or straight-line position at a given y.
     */
    public int[] projectedPos = new int[3];
    /**
     * Ball position projected onto bowlingCrease's line.
     */
    public int[] bowlerPos = new int[3];
    /**
     * Screen position of the bat impact point, reduced to whole pixels by dropping the 16 fraction
     * bits toward zero.
     */
    public static int[] impactScreenPos;
    /**
     * Screen position where the ball crossed bowlingCrease's line, reduced to whole pixels in the
     * same way.
     */
    public static int[] stumpScreenPos;
    public static final String[] shotTypeNames;
    public static final int[] shotOffsets;
    public static final int[] shotMinAngle;
    public static final int[] shotMaxAngle;
    public static final int[] shotBaseSpin;
    public static final int[] shotRange;
    public static final int[] shotPower;
    public static final int[] shotReach;
    public static final int[] strikeMin;
    public static final int[] strikeMax;
    public static final int[] edgeMin;
    public static final int[] edgeMax;
    public static final int[] shotTravel;
    public static final boolean[] isAttacking;
    private static final int[] defenseStrength;
    private static final int[] spinFactors;
    /**
     * startMode multiplies this by 6 into maxBalls, so the default 5 gives 30 legal balls per
     * innings.
     */
    public int ballsPerOver = 5;
    /**
     * Legal balls allowed in the current innings. Reaching it ends the innings in scoreBall.
     */
    private int maxBalls;
    /**
     * Legal balls per over for the over-end test in scoreBall.
     */
    private int fieldingSlot = 6;
    /**
     * Incremented by each catch in resolveDelivery, and reset to 0 when phase 14 starts the next
     * innings.
     */
    public int wicketsLost = 0;
    /**
     * 0 in the first innings and 1 in the second. The chase test and the match result in scoreBall
     * depend on it.
     */
    public int inningsNumber = 0;
    public int[] runsByTeam = new int[2];
    public int[] ballsFaced = new int[2];
    public int[] fours = new int[2];
    public int[] sixes = new int[2];
    public int[] wickets = new int[2];
    public int[][] runsByBatter = new int[2][11];
    public int[][] ballsByBatter = new int[2][11];
    public int[][] foursByBatter = new int[2][11];
    public int[][] sixesByBatter = new int[2][11];
    public int[][] ballsBowled = new int[2][11];
    /**
     * Per bowler: one is added at each over end in which canGetOut stayed true, meaning no ball of
     * that over scored.
     */
    public int[][] wicketsByBowler = new int[2][11];
    public int[][] runsConceded = new int[2][11];
    public int[][] wicketsTaken = new int[2][11];
    /**
     * Runs and wickets per over (index = ballsFaced / 6), one row per side. Eighty slots cover the
     * longest innings (480 legal balls).
     */
    public int[][] zoneRuns = new int[2][80];
    /**
     * Wickets per over per side, indexed like zoneRuns.
     */
    public int[][] zoneWickets = new int[2][80];
    /**
     * True while no ball of the current over has scored. Every setBowlingDelivery call resets it
     * to true; runs, extras and boundaries clear it.
     */
    public boolean canGetOut = true;
    /**
     * 1 plays challenges; 3 and 4 skip through fixtures in advanceFixtureIndex; 5 skips scoring
     * and keeps the ball in a box (phase 16). Other values play fixtures in order.
     */
    public int gameMode = 0;
    /**
     * Side now batting, 0 or 1. Scorecard arrays indexed by it hold batting figures; those indexed
     * by 1 - battingSide hold bowling figures.
     */
    public int battingSide = 0;
    /**
     * Runs completed on the current ball. A deflection with sound and scoreBall reset it to 0.
     */
    public int runsThisBall = 0;
    /**
     * Result of the ball: -1 none yet; 0 in play; 1 caught, or reached the stumps in phase 7; 2
     * body hit on the stumps line; 3 stumps or run-out; 4 passed within reach; 5 passed wide of
     * it; 6 four; 7 six. scoreBall maps 1, 2 and 3 to dismissal types 3, 4 and 2.
     */
    public int ballOutcome = 0;
    /**
     * Coin flip drawn by setPhase(10); a value of 1 turns the end of phase 10 into a run-out.
     */
    public int runOutFlag;
    public int deliveryLine = 0;
    /**
     * Index of the ball's delivery type into the delivery tables.
     */
    public int deliveryType = 0;
    /**
     * Stroke index into shotTypeNames and all the per-stroke tables. It is 0 (LEAVE) until a
     * stroke is recorded.
     */
    public int shotZone = 0;
    /**
     * Strokes registered on this ball. recordStroke judges only the first and ignores any after
     * the second.
     */
    public int strokeCount;
    /**
     * Gap beyond which a stroke is too early (5.0). zoneMid (0.5) is the gap below which timing is
     * perfect.
     */
    private int zoneMax = 327680;
    private int zoneMid = 32768;
    /**
     * y value the ball must pass before an automatic batter picks a stroke; set per ball in
     * releaseBall.
     */
    private int lastCheck;
    /**
     * Signed prediction level 0 to 3 from releaseBall. A negative value means the batter expected
     * another delivery type.
     */
    private int predictionQuality = 0;
    public boolean ballPrepared = false;
    /**
     * Result of judgeShot for the first stroke: true when the stroke connects.
     */
    public boolean shotFlag = false;
    public boolean ballInPlay = false;
    /**
     * Set by a perfectly timed stroke; it allows the stumps branch in bowlBall.
     */
    private boolean shotQualityFlag = false;
    /**
     * Fielding state; isStateIdle lists its values.
     */
    private int playState;
    public boolean ballAirborne = false;
    public int fieldingTimer = 0;
    /**
     * matchClock time after which a loose ball is chased.
     */
    public int chaseTime;
    /**
     * 0 unless bowlBall took its stumps branch, then 1, 2 or 3 depending on how the x velocity was
     * corrected.
     */
    public int bowlPhase = 0;
    public static final int lowBallHeight;
    /**
     * True while the runner is between the creases.
     */
    public boolean fielderChasing = false;
    /**
     * True once the current leg has been abandoned, so reaching the crease adds no run.
     */
    public boolean fieldingCompleted = false;
    /**
     * End whose batter faces, used as the index into currentBatters. Each completed run and each
     * over end swaps it.
     */
    public int currentFielderSide = 0;
    /**
     * End of the striker when the ball started. scoreBall returns to it for every outcome except
     * 0.
     */
    public int startSide = 0;
    /**
     * Set in prepareBall: isBatting when side 1 bats, isBowling when side 0 bats, so exactly one
     * is true.
     */
    public boolean isBatting = false;
    public boolean isBowling = false;
    /**
     * Ground contacts since the ball left the bowler's hand, counting the stroke. A hit or
     * deflection sets it to 1 if it is still 0, and each bounce adds one.
     */
    public int stepCount = 0;
    /**
     * Rolling mode: set when a bounce leaves less than 0.2 of upward speed. From then on
     * handleBounce only applies drag.
     */
    private boolean spinning = false;
    /**
     * Countdown in Application.frameDelta units after a catch. Phases 7 and 8 do not end the ball
     * until it drops below 0.
     */
    public int pendingCatch = 0;
    /**
     * Ball trail of up to 120 points at least 1.0 apart, filled by recordPath; pathCount indexes
     * the live point.
     */
    public int[][] pathHistory = new int[120][3];
    public int pathCount = 0;
    /**
     * Delay counted down by update while the game is not in progress, before showResults runs.
     */
    public int resultsDelay;
    public int strokeSpinX = 32768;
    public int strokeSpinY = 32768;
    public int strokeAngleX = 32768;
    public int strokeAngleY = 32768;
    /**
     * Horizontal speed of the struck ball (X) and its vertical speed (Y), set by evaluateShot.
     * They are -1.0 and 0 right after release.
     */
    public int strokeSideX = 32768;
    public int strokeSideY = 32768;
    public int spinReset = 32768;
    public int spinA = 32768;
    public int spinB = 32768;
    public int spinC = 32768;
    public boolean fielderInPlay = false;
    public boolean boundaryHit = false;
    public static int[] fieldingRatings;
    /**
     * Clock for the current ball: zeroed at release and advanced by frameTicks. The stamp fields
     * below are times on this clock.
     */
    public int matchClock;
    /**
     * Time at which the stroke animation may start: when the ball is due at bowlingCrease, or the
     * stroke time once a stroke is chosen.
     */
    public int dropStamp;
    public boolean strokeReported;
    /**
     * Time of the stroke; the fielder starts moving reactionTime after it.
     */
    public int catchStamp;
    /**
     * matchClock time when a ball sent down the stumps branch reaches the stumps line.
     */
    public int stumpsArrivalTime;
    private static int rangeBaseA;
    private static int rangeSpanA;
    private static int rangeBaseB;
    private static int rangeSpanB;
    private static int rangeBaseC;
    private static int rangeSpanC;
    /**
     * Fielder abilities set per ball in prepareBall from the fielding side's skill: pickup pause,
     * reaction delay, running speed and catch chance out of 100.
     */
    private int pickupTime;
    private int reactionTime;
    private int fielderRunSpeed;
    private int catchSkill;
    /**
     * Set by showResults, so the end-of-match transition runs once.
     */
    public boolean matchOver;
    public static String[] scoreMessages;
    /**
     * Indices into scoreMessages, stored in zoneOutcome by evaluateShot.
     */
    public static int resultMiss;
    public static int resultLate;
    public static int resultEarly;
    public static int resultPoorShot;
    public static int resultGood;
    public static int resultGreat;
    public int zoneOutcome = 0;
    /**
     * Read by the match screen (GameState). swingProgress is the quality of the last connected
     * stroke (0..1); the shot label's timer, the tip number and the pressed-early/late catch flags
     * have no setter in this build and stay 0/false.
     */
    public int swingProgress, shotTimer, tipIndex;
    public boolean lbwCheck, edgeCheck;
    /** Batter movement range (x, y) and bounce-cursor range and offset, in 16.16. */
    public static final int camScaleX = FixedMath.parse("1.5"), camScaleY = FixedMath.parse("1.4");
    public static final int keeperScaleX = FixedMath.parse("2.0"), keeperScaleY = FixedMath.parse("8.0");
    public static final int keeperOffsetY = FixedMath.parse("4.0"), perspectiveScale = FixedMath.parse("1.0");
    public static final String[] challengeTitles;
    public static final String[] challengeBriefs;
    /**
     * One past the highest challenge completed; saveProgress stores it.
     */
    private int highestChallenge = 0;
    public int currentChallenge = 0;
    /**
     * Completion flag per challenge 0 to 5, saved with highestChallenge.
     */
    private boolean[] challengeDone = new boolean[6];
    /**
     * Static scratch vector shared by every instance. Its contents are only meaningful during the
     * call that fills it.
     */
    private static int[] tempVec;
    /**
     * Count per delivery type over recentFielders, rebuilt in releaseBall.
     */
    private int[] fielderCounts = new int[10];
    /**
     * Ball position before the latest integrateBall step. Plane-crossing, boundary and path tests
     * compare against it.
     */
    public static int[] previousBallPos;
    /**
     * Scratch vectors for findIntercept and updateFielding, overwritten on each call.
     */
    private int[] travelDir = new int[2];
    private int[] toFielder = new int[2];
    private int[] alongPath = new int[2];
    private int[] offPath = new int[2];
    private int[] interceptPos = new int[2];
    /**
     * Ball velocity and position at release. predictPosition and timeToReach project the whole
     * delivery from these.
     */
    private int[] prevVel = new int[3];
    private int[] prevPosSnap = new int[3];
    /**
     * Output of predictPosition.
     */
    public int[] predictedPos = new int[3];
    /**
     * Random sideways offset drawn by computeDrift, within ±0.375 scaled down by
     * fieldingRatings[7].
     */
    public static int driftOffset;
    /**
     * Static scratch for reflect and checkBoundary, shared by every instance.
     */
    private static int[] reversedVelocity;
    private static int[] inwardNormal;
    private static int[] reflectedVelocity;

    static {
        int[] spareStart = {battingCrease[0] + 131072, battingCrease[1] - 262144, -16384};
        // Stands in for π in speedScale and halfLength.
        PI_APPROX = FixedMath.parse("3.152");
        // 7.9 - (-8.5) = 16.4: distance from battingCrease to bowlerStart.
        pitchLength = bowlerStart[1] - battingCrease[1];
        maxSpin = FixedMath.parse("0.65");
        bounceFactor = FixedMath.parse("0.5");
        // 1 / 0.5 = 2.0. updateBatting multiplies the ball's offset from the runner by it when
        // working out a deflection.
        halfWidth = FixedMath.divide(65536, bounceFactor);
        // Half width in x of the stumps test at bowlingCrease; stumpRange (0.175) bounds the aim
        // point in the body-hit test.
        catchRadius = FixedMath.parse("0.35");
        stumpRange = FixedMath.parse("0.175");
        // Half width in x, around x = 0, within which a ball passing the batter is a dot rather
        // than an extra.
        reachLimit = FixedMath.parse("1.32");
        // Height below which a ball at bowlingCrease's line can hit the stumps.
        maxHeight = FixedMath.parse("1.0");
        speedScale = PI_APPROX / 2;
        threeQuarterPi = FixedMath.parse("3.0");
        halfLength = PI_APPROX * 3 / 4;
        quarterLength = pitchLength / 2;
        fieldDrag = pitchLength / 4;
        boundX = FixedMath.parse("0.227");
        // 1/60 and 1/66. Every boundary test scales x and y by these and adds the squares, so the
        // boundary is the ellipse x²/60² + y²/66² = 1. Example: a ball at (0, 66.0) gives exactly
        // 1.0 and counts as over it.
        boundY = FixedMath.divide(65536, 3932160);
        highRange = FixedMath.divide(65536, 4325376);
        // Compared with the same squared sum, so the rope lies where that sum reaches 1.25, about
        // 1.118 times the boundary distance.
        ropeLimit = FixedMath.parse("1.25");
        // Downward acceleration; launchBall installs it as verticalAccel.
        gravity = FixedMath.parse("-9.8");
        // Only entry 0, the 0.5 factor kept of the vertical speed on a bounce, is read by the ball
        // code.
        bounceVector = new int[]{FixedMath.parse("0.5"), 37449, 32768};
        // Share of horizontal speed kept at a bounce; predictPosition and timeToReach apply the
        // same share after the predicted bounce.
        friction = FixedMath.parse("0.9");
        // Drag per time unit on a rolling ball moving at 3.0 or faster; bounceDamp (0.8) applies
        // below that speed.
        restitution = FixedMath.parse("0.4");
        bounceDamp = FixedMath.parse("0.8");
        timeStep = FixedMath.parse("0.05");
        int[] timeSteps = {timeStep, 20 * timeStep, 8 * timeStep, 12 * timeStep, 4 * timeStep};
        // Multiplier for strokeSideY, the struck ball's vertical speed.
        maxShotAngle = FixedMath.parse("12");
        // Largest driftOffset before the fielding rating factor.
        spinDecay = FixedMath.parse("0.375");
        impactScreenPos = new int[4];
        stumpScreenPos = new int[4];
        shotTypeNames = new String[]{"LEAVE", "COVER DRIVE", "LEG GLANCE", "STRAIGHT DRIVE", "FORWARD DEFENSE",
                "CROUCH", "HOOK SHOT", "SQUARE CUT", "LOFT"};
        // Base launch angle per stroke in bowlBall, in the same units as the 16777216 wrap range
        // used there.
        shotOffsets = new int[]{FixedMath.parse("128.0"), FixedMath.parse("40.0"), FixedMath.parse("-40.0"),
                FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("-80.0"),
                FixedMath.parse("40.0"), FixedMath.parse("0.0")};
        // Random spread added to shotOffsets for each stroke: a value between these minimum and
        // the matching maximum.
        shotMinAngle = new int[]{FixedMath.parse("-0.5"), FixedMath.parse("-20.0"), FixedMath.parse("-20.0"),
                FixedMath.parse("-15.0"), FixedMath.parse("-0.5"), FixedMath.parse("-0.5"), FixedMath.parse("-20.0"),
                FixedMath.parse("-20.0"), FixedMath.parse("-0.5")};
        shotMaxAngle = new int[]{FixedMath.parse("0.5"), FixedMath.parse("20.0"), FixedMath.parse("20.0"),
                FixedMath.parse("15.0"), FixedMath.parse("0.5"), FixedMath.parse("0.5"), FixedMath.parse("20.0"),
                FixedMath.parse("20.0"), FixedMath.parse("0.5")};
        // Added to the struck ball's horizontal speed after scaling shotRange by stroke quality.
        shotBaseSpin = new int[]{FixedMath.parse("8.0"), FixedMath.parse("-5.0"), FixedMath.parse("-5.0"),
                FixedMath.parse("-5.0"), FixedMath.parse("5.0"), FixedMath.parse("8.0"), FixedMath.parse("-5.0"),
                FixedMath.parse("-5.0"), FixedMath.parse("-5.0")};
        // Horizontal speed at full quality. Example: COVER DRIVE at quality 0.5 gives 40 × 0.5 - 5
        // = 15.0.
        shotRange = new int[]{FixedMath.parse("0.0"), FixedMath.parse("40.0"), FixedMath.parse("40.0"),
                FixedMath.parse("40.0"), FixedMath.parse("3.3"), FixedMath.parse("0.0"), FixedMath.parse("50.0"),
                FixedMath.parse("50.0"), FixedMath.parse("50.0")};
        // Vertical factor per stroke. evaluateShot adds penalty × shotReach and multiplies the sum
        // by maxShotAngle (12.0).
        shotPower = new int[]{FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0"),
                FixedMath.parse("0.0"), FixedMath.parse("0.1"), FixedMath.parse("0.0"), FixedMath.parse("0.9"),
                FixedMath.parse("0.9"), FixedMath.parse("0.9")};
        shotReach = new int[]{FixedMath.parse("0.0"), FixedMath.parse("1.0"), FixedMath.parse("1.0"),
                FixedMath.parse("1.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.3"),
                FixedMath.parse("0.3"), FixedMath.parse("0.3")};
        // Window for the ball's sideways offset from the runner, mirrored for one hand, inside
        // which a stroke connects.
        strikeMin = new int[]{FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("-0.8"),
                FixedMath.parse("-0.3"), FixedMath.parse("-0.4"), FixedMath.parse("0.0"), FixedMath.parse("-0.8"),
                FixedMath.parse("0.17"), FixedMath.parse("-0.17")};
        strikeMax = new int[]{FixedMath.parse("0.0"), FixedMath.parse("1.0"), FixedMath.parse("0.25"),
                FixedMath.parse("0.5"), FixedMath.parse("0.67"), FixedMath.parse("1.0"), FixedMath.parse("0.0"),
                FixedMath.parse("1.5"), FixedMath.parse("0.83")};
        // Window for the ball's height at the stroke point, inside which a stroke connects.
        edgeMin = new int[]{FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.1"),
                FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("1.25"), FixedMath.parse("0.3"),
                FixedMath.parse("0.3"), FixedMath.parse("0.2")};
        edgeMax = new int[]{FixedMath.parse("2.0"), FixedMath.parse("1.5"), FixedMath.parse("1.5"),
                FixedMath.parse("1.5"), FixedMath.parse("1.25"), FixedMath.parse("2.0"), FixedMath.parse("2.5"),
                FixedMath.parse("2.5"), FixedMath.parse("1.5")};
        // How far forward a stroke meets the ball, capped at bowlingCrease. Only the HOOK SHOT and
        // SQUARE CUT step forward.
        shotTravel = new int[]{FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0"),
                FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("0.0"), FixedMath.parse("1.5"),
                FixedMath.parse("1.0"), FixedMath.parse("0.0")};
        // Strokes that earn "Great Shot!" rather than "Well Played!" when they connect well.
        isAttacking = new boolean[]{false, false, false, false, false, false, true, true, true};
        // Indexed by the prediction level 0 to 3; with three remembered balls the level never
        // exceeds 3. releaseBall draws the reaction share from [skill × defenseStrength,
        // spinFactors].
        defenseStrength = new int[]{FixedMath.parse("0.2"), FixedMath.parse("0.4"), FixedMath.parse("0.5"),
                FixedMath.parse("0.6")};
        spinFactors = new int[]{FixedMath.parse("0.25"), FixedMath.parse("0.6"), FixedMath.parse("0.85"),
                FixedMath.parse("0.85")};
        String[] fielderStates = {"READY", "CATCHING", "CAUGHT", "FUMBLING", "RETURNING", "ABOUT TO RETURN",
                "RETURNED"};
        // Used in bowlBall as the sideways distance from the stumps that a corrected ball is sent
        // to.
        lowBallHeight = FixedMath.parse("1.5");
        // Only entry 7 (85) is read here, by computeDrift.
        fieldingRatings = new int[]{80, 0, 20, 80, 80, 50, 90, 85};
        // Bases and spans for pickupTime (0.333 + 0.667 × w), reactionTime (0.25 + 0.5 × w) and
        // fielderRunSpeed (4.0 + 2.0 × w), with w the fielding side's weakness.
        rangeBaseA = 21845;
        rangeSpanA = 43690;
        rangeBaseB = 16384;
        rangeSpanB = 32768;
        rangeBaseC = 262144;
        rangeSpanC = 131072;
        // Messages indexed by zoneOutcome, through resultMiss to resultGreat.
        scoreMessages = new String[]{"BLAH!", "Too Late!", "Too Early!", "Poor Shot Selection!", "Well Played!",
                "Great Shot!"};
        resultMiss = 0;
        resultLate = 1;
        resultEarly = 2;
        resultPoorShot = 3;
        resultGood = 4;
        resultGreat = 5;
        challengeTitles = new String[]{"CHALLENGE 1", "CHALLENGE 2", "CHALLENGE 3", "CHALLENGE 4", "CHALLENGE 5",
                "CHALLENGE 6"};
        // Brief shown for each challenge index. resetForChallenge builds the matching start, and
        // scoreBall tests the stated targets.
        challengeBriefs = new String[]{"IT'S THE FIRST ODI MATCH AGAINST AUSTRALIA AND MICHAEL VAUGHAN AND IAN BELL ARE OPENING FOR ENGLAND. WE NEED A STEADY START.\n\nSCORE 15 RUNS WITHOUT LOSING A WICKET.",
                "TEST MATCH DAY 1 ENGLAND VERSUS INDIA. INDIA'S OPENERS ARE IN FORM WITH 72 RUNS. BOWL THEM OUT AND START A COLLAPSE.\n\nGET 3 WICKETS BEFORE INDIA GET TO 100.",
                "ENGLAND ARE PLAYING SOUTH AFRICA IN A 20-20 MATCH. WITH 34 RUNS NEEDED FROM 3 OVERS YOUR ONLY CHANCE IS TO SLOG YOUR WAY TO VICTORY. LUCKILY YOU HAVE 5 WICKETS LEFT BUT THIS WON'T BE EASY.\n\nGET 34 RUNS OFF 3 OVERS.",
                "ODI TRIANGLE SERIES ENGLAND VERSUS IRELAND.\n\nMAKE SHORT WORK OF THE 2 TAIL-ENDERS AND GET TWO WICKETS IN TWO OVERS!",
                "TEST MATCH DAY 5. ENGLAND ARE CHASING A MASSIVE NEW ZEALAND TOTAL. WITH ONLY 2 WICKETS REMAINING, THE GAME IS ALL BUT LOST. HOWEVER, RAIN IS PREDICTED SOON. ENGLAND'S ONLY HOPE IS TO HOLD OUT FOR A DRAW.\n\nYOU HAVE 2 WICKETS REMAINING, SURVIVE 3 OVERS.?",
                "ENGLAND ARE PLAYING IRELAND IN A ONE DAY INTERNATIONAL. ENGLAND ARE WELL ON THEIR WAY TO HUMILIATING THE IRISH.\n\nGET SIX SIXES IN A ROW IN THE LAST OVER TO REALLY DRIVE THE POINT HOME!"};
        // Scratch vectors allocated once for the static helpers.
        tempVec = new int[2];
        previousBallPos = new int[3];
        int[] spareScalesA = {FixedMath.parse("1.0"), FixedMath.parse("1.0"), FixedMath.parse("1.5"),
                FixedMath.parse("1.0")};
        int[] spareScalesB = {FixedMath.parse("1.5"), FixedMath.parse("1.4"), 0, 0};
        driftOffset = 0;
        int[][] spareWeights = {{FixedMath.parse("0.4"), FixedMath.parse("0.2"), FixedMath.parse("0.1")},
                {FixedMath.parse("0.3"), FixedMath.parse("0.15"), FixedMath.parse("0.1")},
                {FixedMath.parse("0.2"), FixedMath.parse("0.1"), FixedMath.parse("0.05")}};
        int[] spareMultipliers = {65536, FixedMath.parse("1.25"), FixedMath.parse("1.5")};
        reversedVelocity = new int[2];
        inwardNormal = new int[2];
        reflectedVelocity = new int[2];
    }

    /** The share of the phase time elapsed, scaled to 0..n. */
    public final int currentOver(int n) {
        // Example: timer 1.5 with timeout 3.0 and n = 6 gives ratio 0.5 and the result 3. Past the
        // timeout the result grows beyond n.
        return FixedMath.multiplySigned(timeRatio(), n << 16) >> 16;
    }

    /**
     * Share of the phase elapsed, timer / timeout, without clamping, so it passes 1.0 after the
     * timeout. A zero or negative timeout reports 1.0 instead of dividing.
     */
    public final int timeRatio() {
        if (timeout > 0) {
            return FixedMath.divide(timer, timeout);
        }
        return 65536;
    }

    /**
     * Maps phase progress onto count buckets. Example: count 4 at ratio 0.6 gives 2.4, truncated
     * to 2; at ratio 1.2 it gives 4, clamped to 3. count must be at least 1.
     */
    public final int chooseZone(int count) {
        int scaled = FixedMath.multiplySigned(count << 16, timeRatio());
        // Truncates toward zero rather than flooring, so a small negative product gives 0, not -1.
        int whole = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        return FixedMath.clamp(whole, 0, count - 1);
    }

    /**
     * Copies at most seven fixtures and clears their scores. results needs at least as many entries
     * as teams.
     */
    public final void setFixtures(int[][] teams, int[] results) {
        // Fixtures past the seventh are dropped, since the arrays hold seven slots.
        fixtureCount = FixedMath.clamp(teams.length, 0, 7);
        for (int i = 0; i < fixtureCount; ++i) {
            fixtureTeams[i][0] = teams[i][0];
            fixtureTeams[i][1] = teams[i][1];
            fixtureResults[i] = results[i];
            fixtureRuns[i][0] = 0;
            fixtureRuns[i][1] = 0;
            fixtureBalls[i][0] = 0;
            fixtureBalls[i][1] = 0;
        }
        // The series always starts at the first fixture.
        fixtureIndex = 0;
    }

    /**
     * Loads the squads of the current fixture; fixtureIndex must be below fixtureCount.
     */
    public final void loadFixtureTeams() {
        loadTeams(fixtureTeams[fixtureIndex][0], fixtureTeams[fixtureIndex][1]);
    }

    /**
     * Moves to the next fixture and reports whether one is left. Mode 4 visits 0, then 4, then 6,
     * then steps by one. Mode 3 goes from 0 to 1 and from any other index to 3. Other modes step
     * by one. Example: mode 4 with seven fixtures plays 0, 4 and 6, then 7 returns false.
     */
    public final boolean advanceFixtureIndex() {
        if (gameMode == 4) {
            if (fixtureIndex == 0) {
                fixtureIndex = 4;
            } else if (fixtureIndex == 4) {
                fixtureIndex = 6;
            } else {
                ++fixtureIndex;
            }
        } else if (gameMode == 3) {
            if (fixtureIndex == 0) {
                fixtureIndex = 1;
            } else {
                fixtureIndex = 3;
            }
        } else {
            ++fixtureIndex;
        }
        if (fixtureIndex >= fixtureCount) {
            return false;
        }
        return true;
    }

    /**
     * True when n lies beyond highestChallenge, which completeChallenge raises to one past the
     * highest index completed.
     */
    public final boolean isAboveThreshold(int n) {
        if (n > highestChallenge) {
            return true;
        }
        return false;
    }

    /**
     * v must be 0 to 5.
     */
    public final boolean isChallengeDone(int v) {
        return challengeDone[v];
    }

    public final boolean allChallengesDone() {
        for (int i = 0; i < 6; ++i) {
            if (!challengeDone[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only in gameMode 1 for the challenge being played, so the challenge tests in scoreBall
     * do nothing in other modes.
     */
    public final boolean isChallengeActive(int i) {
        if (gameMode == 1 && currentChallenge == i) {
            return true;
        }
        return false;
    }

    /**
     * Marks the current challenge done. highestChallenge becomes at least one past it, so
     * completing an earlier challenge again never lowers it.
     */
    public final void completeChallenge() {
        challengeDone[currentChallenge] = true;
        highestChallenge = FixedMath.max(currentChallenge + 1, highestChallenge);
    }

    /**
     * Builds the scorecard each challenge starts from and enters phase 1. setInnings zeroes the
     * batting side's per-batter figures, dismissals and over rows, so any of those pre-filled
     * values must be written after it. Team totals, wickets and inningsNumber are not touched by
     * it. An index outside 0 to 5 does nothing.
     */
    public final void resetForChallenge() {
        // Challenge 0: side 0 bats from nothing with 30 legal balls. scoreBall completes it at 15
        // runs and fails it on the first wicket or when the innings ends.
        if (currentChallenge == 0) {
            inningsEnded = false;
            inningsNumber = 0;
            wickets[0] = 0;
            wickets[1] = 0;
            wicketsLost = 0;
            runsByTeam[0] = 0;
            runsByTeam[1] = 0;
            ballsFaced[0] = 0;
            ballsFaced[1] = 0;
            fours[0] = 0;
            fours[1] = 0;
            sixes[0] = 0;
            sixes[1] = 0;
            inningsClosed = false;
            strokeAngleX = 32768;
            strokeAngleY = 32768;
            strokeSpinX = 32768;
            strokeSpinY = 32768;
            ballPos[0] = bowlerStart[0];
            ballPos[1] = bowlerStart[1];
            ballPos[2] = bowlerStart[2];
            resetPlayerOrder();
            bowlerIndex = 0;
            fixtureCount = 0;
            fixtureIndex = 0;
            loadTeams(1, 0);
            setInnings(0);
            // Players 2 and 3 open; the ball cannot start until a bowler is chosen, since
            // setBowlingDelivery(-1) leaves none.
            setBatter(2);
            setOtherBatter(3);
            setBowlingDelivery(-1);
            maxBalls = 30;
            setPhase(1);
            return;
        }
        // Challenge 1: side 1 bats on 72 for none after 24 balls. It completes at the third wicket
        // and fails once side 1 reaches 100.
        if (currentChallenge == 1) {
            inningsEnded = false;
            inningsNumber = 0;
            inningsClosed = false;
            strokeAngleX = 32768;
            strokeAngleY = 32768;
            strokeSpinX = 32768;
            strokeSpinY = 32768;
            ballPos[0] = bowlerStart[0];
            ballPos[1] = bowlerStart[1];
            ballPos[2] = bowlerStart[2];
            resetPlayerOrder();
            bowlerIndex = 0;
            loadTeams(1, 3);
            setInnings(1);
            wickets[0] = 0;
            wickets[1] = 0;
            wicketsLost = 0;
            runsByTeam[0] = 0;
            runsByTeam[1] = 72;
            ballsFaced[0] = 0;
            ballsFaced[1] = 24;
            fours[0] = 0;
            fours[1] = 7;
            sixes[0] = 0;
            sixes[1] = 5;
            // Written after setInnings(1), which would otherwise zero these batting figures.
            runsByBatter[1][0] = 42;
            runsByBatter[1][1] = 30;
            ballsByBatter[1][0] = 16;
            ballsByBatter[1][1] = 8;
            foursByBatter[1][0] = 5;
            foursByBatter[1][1] = 2;
            sixesByBatter[1][0] = 3;
            sixesByBatter[1][1] = 2;
            // Four over rows totalling 12 + 16 + 18 + 26 = 72, which matches runsByTeam[1].
            zoneRuns[1][0] = 12;
            zoneWickets[1][0] = 0;
            zoneRuns[1][1] = 16;
            zoneWickets[1][1] = 0;
            zoneRuns[1][2] = 18;
            zoneWickets[1][2] = 0;
            zoneRuns[1][3] = 26;
            zoneWickets[1][3] = 0;
            ballsBowled[0][0] = 12;
            ballsBowled[0][1] = 12;
            wicketsByBowler[0][0] = 0;
            wicketsByBowler[0][1] = 0;
            runsConceded[0][0] = 32;
            runsConceded[0][1] = 40;
            wicketsTaken[0][0] = 0;
            fixtureCount = 0;
            fixtureIndex = 0;
            setBatter(0);
            setOtherBatter(1);
            setBowlingDelivery(-1);
            // 480 balls is the full 80 over rows, so the wicket and run tests settle this
            // challenge first.
            maxBalls = 480;
            setPhase(1);
            return;
        }
        // Challenge 2: a second innings with side 0 on 71 for 5 after 42 balls, against 104.
        // targetReached needs more than 104, so 34 runs are needed from the 60 - 42 = 18 balls
        // left.
        if (currentChallenge == 2) {
            inningsEnded = false;
            inningsNumber = 1;
            wickets[0] = 5;
            wickets[1] = 10;
            wicketsLost = 0;
            runsByTeam[0] = 71;
            runsByTeam[1] = 104;
            ballsFaced[0] = 42;
            ballsFaced[1] = 48;
            fours[0] = 0;
            fours[1] = 0;
            sixes[0] = 0;
            sixes[1] = 0;
            inningsClosed = false;
            strokeAngleX = 32768;
            strokeAngleY = 32768;
            strokeSpinX = 32768;
            strokeSpinY = 32768;
            ballPos[0] = bowlerStart[0];
            ballPos[1] = bowlerStart[1];
            ballPos[2] = bowlerStart[2];
            resetPlayerOrder();
            bowlerIndex = 0;
            loadTeams(1, 2);
            setInnings(0);
            fixtureCount = 0;
            fixtureIndex = 0;
            // Players 0 to 4 are out, 5 and 6 are at the crease and 7 to 10 wait, which leaves the
            // five wickets that wickets[0] = 5 implies.
            dismissalStatus[0] = 2;
            dismissalStatus[1] = 2;
            dismissalStatus[2] = 2;
            dismissalStatus[3] = 2;
            dismissalStatus[4] = 2;
            dismissalStatus[5] = 1;
            dismissalStatus[6] = 1;
            dismissalStatus[7] = 0;
            dismissalStatus[8] = 0;
            dismissalStatus[9] = 0;
            dismissalStatus[10] = 0;
            setBatter(5);
            setOtherBatter(6);
            setBowlingDelivery(-1);
            maxBalls = 60;
            setPhase(1);
            return;
        }
        // Challenge 3: side 1 on 186 for 8 after 108 balls with 120 allowed, so two overs. It
        // completes when side 1 is all out and fails when the balls run out.
        if (currentChallenge == 3) {
            inningsEnded = false;
            inningsClosed = false;
            strokeAngleX = 32768;
            strokeAngleY = 32768;
            strokeSpinX = 32768;
            strokeSpinY = 32768;
            ballPos[0] = bowlerStart[0];
            ballPos[1] = bowlerStart[1];
            ballPos[2] = bowlerStart[2];
            resetPlayerOrder();
            bowlerIndex = 0;
            loadTeams(1, 9);
            setInnings(1);
            fixtureCount = 0;
            fixtureIndex = 0;
            setBatter(8);
            setOtherBatter(9);
            setBowlingDelivery(-1);
            maxBalls = 120;
            // Set after setInnings; with 0 here targetReached stays 0, so passing the 235 total
            // does not end this challenge.
            inningsNumber = 0;
            wickets[0] = 0;
            wickets[1] = 8;
            wicketsLost = 0;
            runsByTeam[0] = 235;
            runsByTeam[1] = 186;
            ballsFaced[0] = 0;
            ballsFaced[1] = 108;
            fours[0] = 0;
            fours[1] = 23;
            sixes[0] = 0;
            sixes[1] = 65;
            // These over rows belong to side 0; setInnings(1) cleared only side 1's rows.
            zoneWickets[0][4] = 1;
            zoneWickets[0][6] = 1;
            zoneWickets[0][8] = 1;
            zoneWickets[0][9] = 1;
            zoneWickets[0][10] = 1;
            zoneWickets[0][13] = 2;
            zoneWickets[0][16] = 1;
            wicketsTaken[1][5] = 4;
            wicketsTaken[1][8] = 3;
            dismissalStatus[0] = 2;
            dismissalStatus[1] = 2;
            dismissalStatus[2] = 2;
            dismissalStatus[3] = 2;
            dismissalStatus[4] = 2;
            dismissalStatus[5] = 2;
            dismissalStatus[6] = 2;
            dismissalStatus[7] = 2;
            // Players 8 and 9 at the crease and player 10 waiting, so the second wicket makes
            // allBattersUsed true.
            dismissalStatus[8] = 1;
            dismissalStatus[9] = 1;
            dismissalStatus[10] = 0;
            setPhase(1);
            return;
        }
        // Challenge 4: side 0 bats on 512 for 8 after 102 balls with 120 allowed, 18 balls. Any
        // wicket fails it, and the innings ending through the ball limit completes it.
        if (currentChallenge == 4) {
            inningsEnded = false;
            inningsNumber = 0;
            wickets[0] = 0;
            wickets[1] = 0;
            wicketsLost = 0;
            runsByTeam[0] = 512;
            runsByTeam[1] = 821;
            ballsFaced[0] = 102;
            ballsFaced[1] = 0;
            fours[0] = 23;
            fours[1] = 0;
            sixes[0] = 65;
            sixes[1] = 0;
            inningsClosed = false;
            strokeAngleX = 32768;
            strokeAngleY = 32768;
            strokeSpinX = 32768;
            strokeSpinY = 32768;
            ballPos[0] = bowlerStart[0];
            ballPos[1] = bowlerStart[1];
            ballPos[2] = bowlerStart[2];
            resetPlayerOrder();
            bowlerIndex = 0;
            loadTeams(1, 6);
            setInnings(0);
            fixtureCount = 0;
            fixtureIndex = 0;
            setBatter(2);
            setOtherBatter(9);
            setBowlingDelivery(-1);
            maxBalls = 120;
            zoneWickets[0][4] = 1;
            zoneWickets[0][6] = 1;
            zoneWickets[0][8] = 1;
            zoneWickets[0][9] = 1;
            zoneWickets[0][10] = 2;
            zoneWickets[0][13] = 2;
            zoneWickets[0][16] = 1;
            // Replaces the 0 written above; setInnings(0) does not reset team wicket totals.
            wickets[0] = 8;
            wicketsTaken[1][5] = 4;
            wicketsTaken[1][8] = 4;
            dismissalStatus[0] = 2;
            dismissalStatus[1] = 2;
            // Players 2 and 9 at the crease and 10 waiting: two wickets remain.
            dismissalStatus[2] = 1;
            dismissalStatus[3] = 2;
            dismissalStatus[4] = 2;
            dismissalStatus[5] = 2;
            dismissalStatus[6] = 2;
            dismissalStatus[7] = 2;
            dismissalStatus[8] = 2;
            dismissalStatus[9] = 1;
            dismissalStatus[10] = 0;
            setPhase(1);
            return;
        }
        // Challenge 5: side 0 on 250 after 114 balls, so 6 balls remain. Any ball that is not a
        // six (outcome 7) fails it, and using up the balls completes it.
        if (currentChallenge == 5) {
            inningsEnded = false;
            inningsNumber = 0;
            wickets[0] = 0;
            wickets[1] = 0;
            wicketsLost = 0;
            runsByTeam[0] = 250;
            runsByTeam[1] = 0;
            ballsFaced[0] = 114;
            ballsFaced[1] = 0;
            fours[0] = 0;
            fours[1] = 0;
            sixes[0] = 0;
            sixes[1] = 0;
            inningsClosed = false;
            strokeAngleX = 32768;
            strokeAngleY = 32768;
            strokeSpinX = 32768;
            strokeSpinY = 32768;
            ballPos[0] = bowlerStart[0];
            ballPos[1] = bowlerStart[1];
            ballPos[2] = bowlerStart[2];
            resetPlayerOrder();
            bowlerIndex = 0;
            fixtureCount = 0;
            fixtureIndex = 0;
            loadTeams(1, 9);
            setInnings(0);
            setBatter(0);
            setOtherBatter(1);
            setBowlingDelivery(-1);
            maxBalls = 120;
            setPhase(1);
        }
    }

    /**
     * Sets up gameMode 5. setPhase(0) first runs resetGame with the current fixture. The lines
     * after it load team 1's file for both sides, put player 2 at both ends and fix delivery 8 and
     * bowler 2, with all ten delivery types allowed.
     */
    public final void resetMatch() {
        setPhase(0);
        fixtureCount = 0;
        fixtureIndex = 0;
        loadTeams(1, 1);
        setBatter(2);
        setOtherBatter(2);
        canGetOut = true;
        fielderOrder[0] = 0;
        fielderOrder[1] = 1;
        fielderOrder[2] = 2;
        fielderOrder[3] = 3;
        fielderOrder[4] = 4;
        fielderOrder[5] = 5;
        fielderOrder[6] = 6;
        fielderOrder[7] = 7;
        fielderOrder[8] = 8;
        fielderOrder[9] = 9;
        fielderOrderCount = 10;
        // Empty memory, so the first prediction in releaseBall falls back to a random guess.
        for (int i = 0; i < recentFielders.length; ++i) {
            recentFielders[i] = -1;
        }
        lineTarget = 32768;
        if (battingSide == 0) {
            // A delivery is preset only when side 0 bats; chooseDeliveryType may redraw it.
            nextFielder = fielderOrder[randomRange(0, fielderOrderCount - 1)];
        }
        currentDelivery = 8;
        currentBowler = 2;
        zoneOutcome = 0;
    }

    /**
     * Reseeds the shared static generator from the low 32 bits of the clock, so every new instance
     * restarts the random sequence for all instances.
     */
    public CricketMatch() {
        int seed = (int) System.currentTimeMillis();
        rng.seed(seed);
    }

    /**
     * Integer in [n, n2], both ends included. The mask clears the sign bit so the remainder is
     * never negative. Example: randomRange(0, 3) is (r & 0x7fffffff) % 4 + 0, one of 0 to 3. n2
     * must not be below n.
     */
    public static final int randomRange(int n, int n2) {
        return (rng.nextInt() & 0x7fffffff) % (n2 - n + 1) + n;
    }

    /**
     * Starts a new game of the given mode with maxBalls = 6 × ballsPerOver, 30 by default. Mode 5
     * continues in resetMatch and mode 1 in resetForChallenge; other modes start phase 0. Setting
     * currentDelivery to -1 makes the next setBowlingDelivery call rebuild the delivery list.
     */
    public final void startMode(int mode) {
        Application.showMessage("");
        maxBalls = 6 * ballsPerOver;
        gameMode = mode;
        currentDelivery = -1;
        if (gameMode == 5) {
            resetMatch();
            return;
        }
        if (gameMode == 1) {
            resetForChallenge();
            return;
        }
        setPhase(0);
    }

    /**
     * Puts slot 0 at batterStart, slot 1 at stumpsPos and slots 2 to 10 at allZones[bowlerIndex],
     * with x negated when leftSide is set, then copies all eleven into fielderPosBackup. Example:
     * a zone spot (+12, +19) with leftSide becomes about (-12, +19), each coordinate off by up to
     * ±2.0.
     */
    private void setupFieldingPositions(boolean leftSide) {
        fielderPos[0][0] = batterStart[0];
        fielderPos[0][1] = batterStart[1];
        fielderPos[0][2] = batterStart[2];
        fielderPos[1][0] = stumpsPos[0];
        fielderPos[1][1] = stumpsPos[1];
        fielderPos[1][2] = stumpsPos[2];
        int sign = leftSide ? -65536 : 65536;
        for (int i = 0; i < 9; ++i) {
            // Fresh jitter on every call, so each rebuild moves the fielders a little.
            int r1 = randomRange(-131072, 131072);
            int r2 = randomRange(-131072, 131072);
            fielderPos[2 + i][0] = r1 + FixedMath.multiplySigned(allZones[bowlerIndex][i][0], sign);
            fielderPos[2 + i][1] = r2 + allZones[bowlerIndex][i][1];
            fielderPos[2 + i][2] = allZones[bowlerIndex][i][2];
        }
        for (int i = 0; i < 11; ++i) {
            fielderPosBackup[i][0] = fielderPos[i][0];
            fielderPosBackup[i][1] = fielderPos[i][1];
            fielderPosBackup[i][2] = fielderPos[i][2];
        }
    }

    /**
     * Rebuilds the field only when the clamped layout index really changes, because each rebuild
     * re-rolls the jitter. The hand test uses the facing batter of the batting side.
     */
    public final void setBowlerIndex(int n) {
        int v1 = FixedMath.clamp(n, 0, 5);
        if (bowlerIndex != v1) {
            bowlerIndex = v1;
            int bowlerSide = battingSide == 0 ? 0 : 1;
            setupFieldingPositions(batterHandedness[bowlerSide][currentBatter()] == 0);
        }
    }

    /**
     * Makes newInningsNum the batting side. It clears that side's batting figures and over rows
     * and the other side's bowling figures, and leaves team totals, wickets and inningsNumber
     * alone. In mode 5 only the side and the panels change. Both batter slots become -1, so phase
     * 1 waits until batters are set.
     */
    public final void setInnings(int newInningsNum) {
        battingSide = newInningsNum;
        GameState.loadPanels();
        if (gameMode == 5) {
            return;
        }
        for (int i = 0; i < 11; ++i) {
            dismissalStatus[i] = 0;
            runsByBatter[battingSide][i] = 0;
            ballsByBatter[battingSide][i] = 0;
            foursByBatter[battingSide][i] = 0;
            sixesByBatter[battingSide][i] = 0;
        }
        currentBatters[0] = -1;
        currentBatters[1] = -1;
        for (int i = 0; i < zoneRuns[battingSide].length; ++i) {
            zoneRuns[battingSide][i] = 0;
            zoneWickets[battingSide][i] = 0;
        }
        // Resets the field with the unmirrored layout; prepareBall rebuilds it for the batter's
        // hand before every ball.
        setupFieldingPositions(false);
        for (int i = 0; i < 11; ++i) {
            zoneHits[i] = 0;
            ballsBowled[1 - battingSide][i] = 0;
            wicketsByBowler[1 - battingSide][i] = 0;
            runsConceded[1 - battingSide][i] = 0;
            wicketsTaken[1 - battingSide][i] = 0;
        }
        // Clears the bowler: currentBowler becomes -1 and canGetOut becomes true.
        setBowlingDelivery(-1);
        currentDelivery = -1;
    }

    /**
     * Facing batter, the one at end currentFielderSide; -1 straight after a wicket.
     */
    public final int currentBatter() {
        return currentBatters[currentFielderSide];
    }

    /**
     * Falls back to the batter replaced by the last setBatter call, so the dismissed batter can
     * still be named while the slot is empty.
     */
    public final int currentOrNextBatter() {
        if (currentBatters[currentFielderSide] != -1) {
            return currentBatters[currentFielderSide];
        }
        return lastBatter;
    }

    /**
     * Remembers the previous facing batter before replacing it.
     */
    public final void setBatter(int n) {
        lastBatter = currentBatters[currentFielderSide];
        currentBatters[currentFielderSide] = n;
    }

    public final int otherBatter() {
        return currentBatters[1 - currentFielderSide];
    }

    public final void setOtherBatter(int n) {
        currentBatters[1 - currentFielderSide] = n;
    }

    /**
     * Makes bowler the current bowler. For a bowler other than currentDelivery it rebuilds the
     * delivery list from the fielding side's Style, clears the delivery memory and sets lineTarget
     * from Accuracy. -1 just clears the bowler, as at the end of an over. A Style other than 1 to
     * 3 keeps the previous list.
     */
    public final void setBowlingDelivery(int bowler) {
        canGetOut = true;
        if (bowler != -1 && bowler != currentDelivery) {
            // The fielding side, opposite to battingSide.
            int v1 = battingSide == 1 ? 0 : 1;
            if (batterStyle[v1][bowler] == 3) {
                fielderOrder[0] = 0;
                fielderOrder[1] = 1;
                fielderOrder[2] = 2;
                fielderOrder[3] = 3;
                fielderOrder[4] = 4;
                fielderOrderCount = 5;
            } else if (batterStyle[v1][bowler] == 1) {
                fielderOrder[0] = 5;
                fielderOrder[1] = 8;
                fielderOrder[2] = 9;
                fielderOrderCount = 3;
            } else if (batterStyle[v1][bowler] == 2) {
                fielderOrder[0] = 6;
                fielderOrder[1] = 7;
                fielderOrder[2] = 9;
                fielderOrderCount = 3;
            }
            for (int i2 = 0; i2 < recentFielders.length; ++i2) {
                recentFielders[i2] = -1;
            }
            // The first allowed type becomes the default delivery.
            deliveryType = fielderOrder[0];
            // 655 is about 0.01 in 16.16, so lineTarget is about Accuracy / 100. Example: 80 gives
            // 80 × 0.009995 ≈ 0.8.
            lineTarget = FixedMath.multiplySigned(batterAccuracy[v1][bowler] < 0
                    ? -(-batterAccuracy[v1][bowler] << 16) : batterAccuracy[v1][bowler] << 16, 655);
            // Presets the delivery only when side 1 fields, that is, when side 0 bats.
            if (v1 == 1) {
                nextFielder = fielderOrder[randomRange(0, fielderOrderCount - 1)];
            }
            currentDelivery = bowler;
        }
        currentBowler = bowler;
    }

    /**
     * Reads teamA's file into side 0 and teamB's into side 1, matching columns by header name.
     * Unknown headers are skipped, and a missing header leaves the array loaded earlier.
     * Predictability comes only from teamB's file.
     */
    public final void loadTeams(int teamA, int teamB) {
        Vector vector = new Vector();
        // loadCsv returns null when the resource cannot be read or holds an unknown column type.
        String[] str = loadCsv(new StringBuffer().append("/").append(teamFileNames[teamA]).append(".bin").toString(),
                vector);
        for (int index = 0; index < str.length; index++) {
            if (str[index].compareTo("Name") == 0) {
                playerNames[0] = getStringColumn(vector, index);
            } else if (str[index].compareTo("BattingHandedness") == 0) {
                batterHandedness[0] = getByteColumn(vector, index);
            } else if (str[index].compareTo("Style") == 0) {
                batterStyle[0] = getByteColumn(vector, index);
            } else if (str[index].compareTo("Timing") == 0) {
                batterTiming[0] = getByteColumn(vector, index);
            } else if (str[index].compareTo("Accuracy") == 0) {
                batterAccuracy[0] = getByteColumn(vector, index);
            } else if (str[index].compareTo("BowlingHandedness") == 0) {
                bowlerHandedness[0] = getByteColumn(vector, index);
            }
        }
        Vector vector2 = new Vector();
        String[] str2 = loadCsv(new StringBuffer().append("/").append(teamFileNames[teamB]).append(".bin").toString(),
                vector2);
        for (int index = 0; index < str2.length; index++) {
            if (str2[index].compareTo("Name") == 0) {
                playerNames[1] = getStringColumn(vector2, index);
            } else if (str2[index].compareTo("BattingHandedness") == 0) {
                batterHandedness[1] = getByteColumn(vector2, index);
            } else if (str2[index].compareTo("Style") == 0) {
                batterStyle[1] = getByteColumn(vector2, index);
            } else if (str2[index].compareTo("Timing") == 0) {
                batterTiming[1] = getByteColumn(vector2, index);
            } else if (str2[index].compareTo("Accuracy") == 0) {
                batterAccuracy[1] = getByteColumn(vector2, index);
            } else if (str2[index].compareTo("Predictability") == 0) {
                predictability = getByteColumn(vector2, index);
            } else if (str2[index].compareTo("BowlingHandedness") == 0) {
                bowlerHandedness[1] = getByteColumn(vector2, index);
            }
        }
        // Stored after both files are read; battingSkill and bowlingSkill index skillTable with
        // these.
        teamAIndex = teamA;
        teamBIndex = teamB;
    }

    public final void resetPlayerOrder() {
        for (int i = 0; i < orderIndex[0].length; ++i) {
            orderIndex[0][i] = i;
            orderIndex[1][i] = i;
        }
    }

    // Vertical launch speed so the ball falls from its current height in the given time.
    private int computeReturnSpeed(int time) {
        int height = ballPosition[2];
        int accel = this.verticalAccel;
        int drop = FixedMath.multiplySigned(accel, time);
        // Solves h + vz·t + a·t²/2 = 0 for vz, so the ball reaches the ground exactly at time t.
        // Example: h 1.5, t 0.5, a -9.8 gives -(3.0 - 2.45) = -0.55.
        return -(FixedMath.divide(height, time) + FixedMath.multiplySigned(drop, 32768));
    }

    // Time until the ball reaches the ground.
    private int computeSpinMagnitude() {
        int height = ballPosition[2];
        int accel = this.verticalAccel;
        int vz = ballVelocity[2];
        int doubled = 2 * FixedMath.multiplySigned(accel, height);
        int squared = FixedMath.multiplySigned(vz, vz);
        // The later-in-time root of h + vz·t + a·t²/2 = 0 with a negative. Example: h 1.0, vz 6.0,
        // a -9.8 gives (-6.0 - √55.6) / -9.8 ≈ 1.37.
        return FixedMath.divide(-vz - FixedMath.sqrt(squared - doubled), accel);
    }

    /**
     * Aims the ball at target's x and y at the given horizontal speed. The flight time is distance
     * / speed, and the vertical speed is chosen so the ball lands there. Example: 9.0 away at 18.0
     * gives 0.5. It first restores gravity and ends rolling mode, since a held ball has both
     * switched off. Returns the flight time.
     */
    private int launchBall(int speed, int[] target) {
        verticalAccel = gravity;
        spinning = false;
        GameState.resumeDrawing();
        // Only x and y set the direction; height is handled by computeReturnSpeed.
        VectorMath.subtract2(tempVec, target, ballPosition);
        int length = VectorMath.normalize2(tempVec, tempVec);
        int time = FixedMath.divide(length, speed);
        ballVelocity[0] = FixedMath.multiplySigned(tempVec[0], speed);
        ballVelocity[1] = FixedMath.multiplySigned(tempVec[1], speed);
        ballVelocity[2] = computeReturnSpeed(time);
        return time;
    }

    /**
     * playState values: 0 set in prepareBall; 1 fielder waiting under a lofted ball (bowlBall); 2
     * caught (resolveDelivery); 3 ball loose after a miss; 4 fielder running to the ball; 5 ball
     * picked up; 6 ball thrown.
     */
    public final boolean isStateIdle() {
        if (playState == 0) {
            return true;
        }
        return false;
    }

    public final boolean isStateBowling() {
        if (playState == 1) {
            return true;
        }
        return false;
    }

    public final boolean isStateCaught() {
        if (playState == 3) {
            return true;
        }
        return false;
    }

    public final boolean isStateReturn() {
        if (playState == 4) {
            return true;
        }
        return false;
    }

    public final boolean isStateFielding() {
        if (playState == 5) {
            return true;
        }
        return false;
    }

    /**
     * True when the ball is within 4.0 of the active fielder, or of fielderPos[0] when no fielder
     * is active.
     */
    public final boolean isNearWicket() {
        if (activeFielder != -1) {
            int dist = VectorMath.length2(ballPosition, fielderPos[activeFielder]);
            if (dist < 262144) {
                return true;
            }
            return false;
        }
        int dist = VectorMath.length2(ballPosition, batterPos);
        if (dist < 262144) {
            return true;
        }
        return false;
    }

    /**
     * Settles the catch chance when the ball comes down near the waiting fielder. The catch is
     * held when isBowling is false and the ball is within 4.0, or when isBowling is true and
     * rollCatchChance succeeds. A held catch stops the ball, records outcome 1 and starts
     * pendingCatch at 2000. Otherwise the ball is loose (state 3), and chasing starts 1.0 later.
     */
    public final void resolveDelivery() {
        fielderOffset[0] = 0;
        fielderOffset[1] = 0;
        if (!isBowling && isNearWicket() || isBowling && rollCatchChance()) {
            playState = 2;
            ballOutcome = 1;
            ballVelocity[2] = 0;
            ballVelocity[1] = 0;
            ballVelocity[0] = 0;
            pendingCatch = 2000;
            stepCount = 6;
            GameState.setFielderAnim(0, 0);
            wicketsLost++;
            SoundPlayer.play(1, 7, false, 7);
            GameState.updateBallPosition();
            return;
        }
        fielderInPlay = true;
        playState = 3;
        ballAirborne = true;
        fieldingTimer = 2000;
        chaseTime = matchClock + 65536;
        GameState.setFielderAnim(0, 0);
        SoundPlayer.play(1, 6, false, 7);
    }

    /**
     * True when ballPos is within threshold + 0.5 of battingCrease in y. Example with threshold
     * 1.0: y = -7.2 is 1.3 away, 0.8 after the margin, so true.
     */
    private boolean isNearBottom(int threshold) {
        int dist = FixedMath.abs(ballPos[1] - battingCrease[1]) - 32768;
        if (dist < threshold) {
            return true;
        }
        return false;
    }

    /**
     * Same test against bowlingCrease.
     */
    private boolean isNearTop(int threshold) {
        int dist = FixedMath.abs(ballPos[1] - bowlingCrease[1]) - 32768;
        if (dist < threshold) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether to run and moves the runner. While isBatting is false, a new press of key
     * bit 0x10 starts a run, or during one abandons the leg and turns back if still within 5.0 of
     * the crease just left. While isBatting is true, the run is started automatically. Each
     * arrival within 1.5 of a crease turns the runner round and, unless the leg was abandoned,
     * adds a run and swaps ends.
     */
    private void updateFielding() {
        int shouldDeflect = 0;
        if (!isBatting) {
            // The XOR-and-mask keeps bit 0x10 only when it is set in frameKeyFlags and clear in
            // keyFlags, and only while the ball is in play with no result yet.
            if (ballInPlay && ((BaseCanvas.keyFlags ^ BaseCanvas.frameKeyFlags) & BaseCanvas.frameKeyFlags & 0x10) != 0
                    && ballOutcome == 0 && !fieldingCompleted) {
                if (!fielderChasing) {
                    shouldDeflect = 1;
                } else {
                    // A second press marks the leg abandoned, so arriving at the crease scores
                    // nothing.
                    fieldingCompleted = true;
                    if (FixedMath.abs(ballPos[1] - battingCrease[1]) < 327680 && ballDeflect[1] > 0) {
                        ballDeflect[1] = -393216;
                        GameState.setRunnerAnim(13, 0);
                    }
                    if (FixedMath.abs(ballPos[1] - bowlingCrease[1]) < 327680 && ballDeflect[1] < 0) {
                        ballDeflect[1] = 393216;
                        GameState.setRunnerAnim(12, 0);
                    }
                }
            }
        } else if (ballInPlay && (isStateIdle() || isStateBowling() || isStateReturn()) && !fielderChasing
                && ballOutcome == 0 && shotZone != 4 && shotZone != 5 && shotZone != 0) {
            // Uses the fielder who can cut the ball off; if none can, the nearest fielder where
            // they stand.
            int fielder = findIntercept(0, interceptPos);
            if (fielder == -1) {
                fielder = findNearestFielder(0, ballPosition);
                interceptPos[0] = fielderPos[fielder][0];
                interceptPos[1] = fielderPos[fielder][1];
            }
            int pathLength = VectorMath.length2(ballPosition, interceptPos)
                    + VectorMath.length2(fielderPos[fielder], interceptPos);
            // Run test example: 30.0 of path at fielder speed 4.0 plus a 6.0 ball heading towards
            // the intercept gives 30 / 10 = 3.0. A ball 9.0 from the origin adds 9 / 18 = 0.5. The
            // total of 3.5 beats the run time of 17.0 / 6.0 ≈ 2.83, so the batter runs.
            int ballSpeed = VectorMath.magnitude2(ballVelocity);
            // Run when the fielder needs longer to return the ball than a run takes.
            if (FixedMath.divide(pathLength, fielderRunSpeed
                    + (VectorMath.dot2(ballVelocity, interceptPos) > 0 ? ballSpeed : -ballSpeed))
                    + FixedMath.divide(VectorMath.magnitude2(ballPosition), 1179648)
                    > FixedMath.divide(bowlingCrease[1] - battingCrease[1], 393216)) {
                shouldDeflect = 1;
            }
        }
        if (!fielderChasing) {
            if (shouldDeflect != 0) {
                fielderChasing = true;
                ballDeflect[0] = 0;
                // The first leg of a ball heads towards battingCrease (-y) and the next leg back,
                // because each completed run flips currentFielderSide.
                if (currentFielderSide == startSide) {
                    ballDeflect[1] = -393216;
                    GameState.setRunnerAnim(13, 0);
                } else {
                    ballDeflect[1] = 393216;
                    GameState.setRunnerAnim(12, 0);
                }
                // In camera mode 0 automatic camera stops and the view switches to 1 as the run
                // starts.
                if (GameState.cameraMode == 0) {
                    GameState.autoCamera = false;
                    GameState.setView(1);
                    return;
                }
            }
        } else {
            // The runner moves at ballDeflect. Within 1.5 of the crease being approached it turns
            // round and stops running until the next decision.
            int dt = Application.frameTicks;
            int completedRun = 0;
            VectorMath.addScaled2(ballPos, ballPos, ballDeflect, dt);
            if (isNearBottom(65536) && ballDeflect[1] <= 0) {
                ballDeflect[1] = 393216;
                fielderChasing = false;
                if (!fieldingCompleted) {
                    completedRun = 1;
                }
                GameState.setRunnerAnim(15, 0);
                fieldingCompleted = false;
            } else if (isNearTop(65536) && ballDeflect[1] >= 0) {
                ballDeflect[1] = -393216;
                fielderChasing = false;
                if (!fieldingCompleted) {
                    completedRun = 1;
                }
                GameState.setRunnerAnim(14, 0);
                fieldingCompleted = false;
            }
            // A completed leg adds one run and swaps ends. scoreBall keeps the swap only for
            // outcome 0.
            if (completedRun != 0) {
                runsThisBall++;
                currentFielderSide ^= 1;
            }
        }
    }

    /**
     * Leaves the match for the menus. In challenge mode it saves first and, unless every challenge
     * is done, pushes the challenge select screen at step 1 on top of the game select menu.
     * matchOver stops update from calling it again.
     */
    public final void showResults() {
        if (gameMode == 1) {
            GameApp.saveGame();
            if (allChallengesDone()) {
                GameApp.setMode(1);
                GameApp.startMenu();
                GameEngine.nextScreen = MainScreen.gameSelectMenu;
                MainScreen.instance.pushScreen();
            } else {
                MainScreen.selectScreen.step = 1;
                GameApp.setMode(1);
                GameApp.startMenu();
                GameEngine.nextScreen = MainScreen.gameSelectMenu;
                MainScreen.instance.pushScreen();
                GameEngine.nextScreen = MainScreen.selectScreen;
                MainScreen.instance.pushScreen();
            }
        } else {
            GameApp.setMode(1);
            GameApp.startMenu();
            GameEngine.nextScreen = MainScreen.gameSelectMenu;
            MainScreen.instance.pushScreen();
        }
        SoundPlayer.play(0, 2, true, 0);
        matchOver = true;
    }

    /**
     * Phase 6, once per frame. It moves the ball and lets an automatic batter pick a stroke after
     * the ball passes lastCheck. It starts the stroke animation once the ball is due, then
     * resolves the ball: a connected stroke sends it away in phase 7; a body contact deflects it
     * or gives a wicket; crossing bowlingCrease's line near the stumps is a wicket; anything else
     * becomes a dot or an extra in phase 8.
     */
    private void updateBatting(int dt) {
        advanceTime(dt);
        if (isBatting && ballPosition[1] > lastCheck && strokeCount == 0) {
            // Hand test on side 1, which is the side batting whenever isBatting is true.
            int isLeftHanded = batterHandedness[1][currentBatter()] == 0 ? 1 : 0;
            // Predicts the ball at the runner's y from the release snapshot, bounce included.
            extrapolatePosition(projectedPos, ballPos[1]);
            int crossX = ballPos[0] - projectedPos[0];
            int crossZ = projectedPos[2];
            if (isLeftHanded != 0) {
                crossX = -crossX;
            }
            // A negative level means the batter expected another delivery, so the lateral offset
            // is mirrored and the stroke is chosen for the wrong line.
            int quality = FixedMath.abs(predictionQuality);
            if (predictionQuality < 0) {
                crossX = -crossX;
            }
            // Defaults to FORWARD DEFENSE, or CROUCH when the ball will pass above 1.25.
            int shot = 4;
            if (crossZ > edgeMax[4]) {
                shot = 5;
            }
            // Any correct read allows the two drives and the glance. Later tests win, so
            // reordering them changes which stroke is chosen.
            if (quality > 0) {
                if (crossX > strikeMin[1] && crossX < strikeMax[1] && crossZ > edgeMin[1] && crossZ < edgeMax[1]) {
                    shot = 1;
                } else if (crossX > strikeMin[2] && crossX < strikeMax[2] && crossZ > edgeMin[2]
                        && crossZ < edgeMax[2]) {
                    shot = 2;
                } else if (crossX > strikeMin[3] && crossX < strikeMax[3] && crossZ > edgeMin[3]
                        && crossZ < edgeMax[3]) {
                    shot = 3;
                }
            }
            // Attacking strokes need level 3, when all three remembered balls were this type, and
            // they override any earlier choice.
            if (quality > 2) {
                if (crossX > strikeMin[7] && crossX < strikeMax[7] && crossZ > edgeMin[7] && crossZ < edgeMax[7]) {
                    shot = 7;
                } else if (crossX > strikeMin[6] && crossX < strikeMax[6] && crossZ > edgeMin[6]
                        && crossZ < edgeMax[6]) {
                    shot = 6;
                } else if (crossX > strikeMin[8] && crossX < strikeMax[8] && crossZ > edgeMin[8]
                        && crossZ < edgeMax[8]) {
                    shot = 8;
                }
            }
            recordStroke(shot);
            // Backdating both stamps by one frame makes matchClock > dropStamp true at once, so
            // the stroke animation starts this frame.
            catchStamp = dropStamp = matchClock - Application.frameTicks;
        }
        // The stroke plays when the ball is due at bowlingCrease, or already past it.
        if (matchClock > dropStamp || ballPosition[1] > bowlingCrease[1]) {
            if (!strokeReported) {
                // One animation per shotZone. strokeReported keeps it from being restarted on
                // later frames.
                switch (shotZone) {
                    case 0:
                        GameState.setBatterAnim(2, 0);
                        strokeReported = true;
                        break;
                    case 1:
                        GameState.setBatterAnim(5, 1);
                        strokeReported = true;
                        break;
                    case 2:
                        GameState.setBatterAnim(4, 1);
                        strokeReported = true;
                        break;
                    case 3:
                        GameState.setBatterAnim(3, 1);
                        strokeReported = true;
                        break;
                    case 4:
                        GameState.setBatterAnim(6, 1);
                        strokeReported = true;
                        break;
                    case 5:
                        GameState.setBatterAnim(7, 1);
                        strokeReported = true;
                        break;
                    case 6:
                        GameState.setBatterAnim(8, 1);
                        strokeReported = true;
                        break;
                    case 7:
                        GameState.setBatterAnim(9, 1);
                        strokeReported = true;
                        break;
                    case 8:
                        GameState.setBatterAnim(10, 1);
                        strokeReported = true;
                        break;
                    default:
                        break;
                }
            }
            if (shotFlag) {
                MatrixMath.projectPoint(impactScreenPos, projectedPos);
                impactScreenPos[0] = impactScreenPos[0] < 0 ? -(-impactScreenPos[0] >> 16) : impactScreenPos[0] >> 16;
                impactScreenPos[1] = impactScreenPos[1] < 0 ? -(-impactScreenPos[1] >> 16) : impactScreenPos[1] >> 16;
                int bowlIndex = battingSide == 0 ? 0 : 1;
                // bowlBall launches the struck ball from here; the batter's hand decides which way
                // its angles are mirrored.
                bowlBall(batterHandedness[bowlIndex][currentBatter()] == 0);
                MatrixMath.projectPoint(GameState.ballScreenPos, ballPosition);
                setPhase(7);
                return;
            }
            // Checks whether this frame's step crossed the runner's y or bowlingCrease's y,
            // comparing the position before the step with the position after it.
            int hitInPlane1 = previousBallPos[1] < ballPos[1] && ballPosition[1] > ballPos[1] ? 1 : 0;
            int hitInPlane2 = previousBallPos[1] < bowlingCrease[1] && ballPosition[1] > bowlingCrease[1] ? 1 : 0;
            if (hitInPlane1 != 0) {
                linearPosition(projectedPos, ballPos[1]);
                int left = ballPos[0] - (bounceFactor >> 1);
                int right = ballPos[0] + (bounceFactor >> 1);
                // Body contact when the ball passes within ±0.25 of the runner in x. The
                // deflection angle is offset × 2.0 × -32.0, so an offset of 0.1 gives -6.4.
                if (projectedPos[0] > left && projectedPos[0] < right) {
                    int offset = projectedPos[0] - (left + right) / 2;
                    int scaled = FixedMath.multiplySigned(offset, halfWidth);
                    int angle = FixedMath.multiplySigned(scaled, -2097152);
                    ballPosition[0] = projectedPos[0];
                    ballPosition[1] = projectedPos[1];
                    ballPosition[2] = projectedPos[2];
                    // CROUCH lets the ball pass without a deflection.
                    if (shotZone != 5) {
                        deflectBall(angle, true);
                        linearPosition(bowlerPos, bowlingCrease[1]);
                        // After the deflection, an aim point within 0.175 in x, together with a
                        // straight path that meets bowlingCrease within 0.35 in x and below 1.0,
                        // gives outcome 2, scored as dismissal type 4.
                        if (FixedMath.abs(landingCache[0]) < stumpRange && FixedMath.abs(bowlerPos[0]) < catchRadius
                                && bowlerPos[2] < maxHeight && isLegalPlay()) {
                            ballOutcome = 2;
                            GameState.setStumpsAnim(2, 0);
                            setPhase(8);
                            return;
                        }
                        ballOutcome = 0;
                    }
                }
            }
            // Ball reached bowlingCrease's line. Within 0.35 in x and below 1.0 it hits the stumps
            // (outcome 3, dismissal type 2) and loses speed, keeping half in x and z and a fifth
            // in y.
            if (hitInPlane2 != 0) {
                linearPosition(bowlerPos, bowlingCrease[1]);
                MatrixMath.projectPoint(stumpScreenPos, bowlerPos);
                stumpScreenPos[0] = stumpScreenPos[0] < 0 ? -(-stumpScreenPos[0] >> 16) : stumpScreenPos[0] >> 16;
                stumpScreenPos[1] = stumpScreenPos[1] < 0 ? -(-stumpScreenPos[1] >> 16) : stumpScreenPos[1] >> 16;
                if (FixedMath.abs(bowlerPos[0]) < catchRadius && bowlerPos[2] < maxHeight) {
                    ballOutcome = 3;
                    GameState.setStumpsAnim(2, 0);
                    ballVelocity[0] = FixedMath.multiplySigned(ballVelocity[0], 32768);
                    ballVelocity[1] = FixedMath.multiplySigned(ballVelocity[1], 13107);
                    ballVelocity[2] = FixedMath.multiplySigned(ballVelocity[2], 32768);
                    setPhase(8);
                    SoundPlayer.play(1, 1, false, 6);
                } else {
                    // Stumps missed. If the ball passed within 1.32 of x = 0 at the runner, it is
                    // outcome 4, which scoreBall counts as a legal ball without runs. Otherwise it
                    // is outcome 5: one run, not a legal ball.
                    linearPosition(projectedPos, ballPos[1]);
                    if (FixedMath.abs(projectedPos[0]) < reachLimit) {
                        ballOutcome = 4;
                        if (gameMode != 5) {
                            SoundPlayer.play(1, 6, false, 7);
                        }
                    } else {
                        ballOutcome = 5;
                    }
                    ballVelocity[0] = FixedMath.multiplySigned(ballVelocity[0], 32768);
                    ballVelocity[1] = FixedMath.multiplySigned(ballVelocity[1], 32768);
                    setPhase(8);
                }
            }
            // A ball past bowlingCrease that nothing above has moved on ends as outcome 0 with no
            // runs.
            if (ballPosition[1] > bowlingCrease[1] && phase == 6) {
                ballOutcome = 0;
                setPhase(8);
            }
        }
    }

    /**
     * Phases 7 and 8, once per frame. It moves the ball, runs the running logic and ends the ball
     * once it is dead or the fielding is settled. It also walks the active fielder towards
     * targetPos.
     */
    private void updateBowling(int dt) {
        advanceTime(dt);
        updateFielding();
        if (phase < 11) {
            // The ball counts as stopped when every velocity component is within ±0.25 and it lies
            // on the ground.
            int stopped = ballVelocity[0] > -16384 && ballVelocity[0] < 16384 && ballVelocity[1] > -16384
                    && ballVelocity[1] < 16384 && ballVelocity[2] > -16384 && ballVelocity[2] < 16384
                    && ballPosition[2] == 0 ? 1 : 0;
            if (!isStateCaught()) {
                // Phase 8 ends once the ball is dead, or after its 2.0 timeout. After a catch
                // (outcome 1) it waits until pendingCatch runs out.
                if (stopped != 0 && (ballOutcome != 1 || pendingCatch < 0) || phase == 8) {
                    // A live ball still in the field moves to the return phase; wickets, fours and
                    // sixes go straight to scoring.
                    if (ballInPlay && ballOutcome != 1 && ballOutcome != 6 && ballOutcome != 7) {
                        setPhase(9);
                    } else if (phase != 8 || timer > timeout) {
                        setPhase(11);
                    }
                }
            } else if (chaseTime < matchClock) {
                playState = 4;
                attemptCatch();
            }
        }
        if (fielderOffset[0] <= -16 || fielderOffset[0] >= 16 || fielderOffset[1] <= -16 || fielderOffset[1] >= 16) {
            // The fielder waits reactionTime after the stroke before moving.
            if (matchClock >= catchStamp + reactionTime) {
                VectorMath.addScaled2(fielderPos[activeFielder], fielderPos[activeFielder], fielderOffset, dt);
            }
            if (VectorMath.length2(fielderPos[activeFielder], targetPos) < 65536) {
                // Waiting under a lofted ball: the fielder stands facing the run direction until
                // the ball comes down.
                if (isStateBowling()) {
                    GameState.setFielderAnim(0, directionIndex(fielderPos[activeFielder], fielderOffset));
                    fielderOffset[0] = 0;
                    fielderOffset[1] = 0;
                    return;
                }
                // The chasing fielder reached the ball: it is stopped if within 1.0 and below 2.0,
                // and play moves to the return phase.
                if (isStateReturn() && ballInPlay && ballOutcome == 0) {
                    if (VectorMath.length2(fielderPos[activeFielder], ballPosition) < 65536
                            && ballPosition[2] < 131072) {
                        ballVelocity[0] = 0;
                        ballVelocity[1] = 0;
                        ballVelocity[2] = 0;
                        verticalAccel = 0;
                    }
                    setPhase(9);
                    return;
                }
            } else {
                // Keeps the fielder within 66.0 of the origin by rescaling their position onto
                // that circle.
                int mag = VectorMath.magnitude2(fielderPos[activeFielder]);
                if (mag > 4325376) {
                    fielderPos[activeFielder][0] = FixedMath.divide(fielderPos[activeFielder][0], mag);
                    fielderPos[activeFielder][1] = FixedMath.divide(fielderPos[activeFielder][1], mag);
                    fielderPos[activeFielder][0] = FixedMath.multiplySigned(fielderPos[activeFielder][0], 4325376);
                    fielderPos[activeFielder][1] = FixedMath.multiplySigned(fielderPos[activeFielder][1], 4325376);
                }
            }
        }
    }

    /**
     * Phase 9. The active fielder runs straight at the ball, picks it up, waits pickupTime, then
     * throws at 18.0 to the crease on the ball's side of y = 0. When the throw's flight time has
     * passed, the ball stops. If the runner is still between creases phase 10 settles a possible
     * run-out; otherwise the ball is scored.
     */
    private void updateReturn(int dt) {
        advanceTime(dt);
        updateFielding();
        if (activeFielder != -1) {
            if (isStateReturn()) {
                VectorMath.subtract2(fielderOffset, ballPosition, fielderPos[activeFielder]);
                VectorMath.normalize2(fielderOffset, fielderOffset);
                VectorMath.scale2(fielderOffset, fielderOffset, fielderRunSpeed);
                VectorMath.addScaled2(fielderPos[activeFielder], fielderPos[activeFielder], fielderOffset, dt);
                // Pick-up needs the fielder within 1.0 and the ball below 2.0. The ball is then
                // held at 1.0 with gravity off.
                if (VectorMath.length2(fielderPos[activeFielder], ballPosition) < 65536 && ballPosition[2] < 131072) {
                    fielderOffset[0] = 0;
                    fielderOffset[1] = 0;
                    GameState.setFielderAnim(0, 0);
                    ballPosition[2] = 65536;
                    ballVelocity[2] = 0;
                    ballVelocity[1] = 0;
                    ballVelocity[0] = 0;
                    verticalAccel = 0;
                    playState = 5;
                    timer = 0;
                    timeout = pickupTime;
                    return;
                }
            } else if (isStateFielding() && timer > timeout) {
                // The throw goes to bowlingCrease when the ball is on the +y half.
                if (ballPosition[1] > 0) {
                    timeout = launchBall(1179648, bowlingCrease);
                } else {
                    timeout = launchBall(1179648, battingCrease);
                }
                timer = 0;
                playState = 6;
                activeFielder = -1;
                return;
            }
        } else if (timer > timeout) {
            ballVelocity[0] = 0;
            ballVelocity[1] = 0;
            ballVelocity[2] = 0;
            if (fielderChasing) {
                setPhase(10);
                fieldingCompleted = true;
                return;
            }
            setPhase(11);
        }
    }

    /**
     * Per-frame driver. matchClock and timer grow by frameTicks, and pendingCatch counts down in
     * frameDelta units while outcome 1 stands. While the game is not in progress, resultsDelay
     * counts down and then showResults runs once. Phases 0 to 3, 11 to 13 and 15 wait for setPhase
     * calls from elsewhere.
     */
    public final void update() {
        int dt = Application.frameTicks;
        matchClock += dt;
        this.timer += dt;
        if (ballOutcome == 1) {
            pendingCatch -= Application.frameDelta;
        }
        if (!GameState.isInProgress()) {
            resultsDelay -= Application.frameDelta;
            if (resultsDelay < 0 && !matchOver) {
                showResults();
            }
            return;
        }
        switch (phase) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                // When isBowling is false, phase 4 waits for setPhase(5) from elsewhere.
                if (isBowling && this.timer > this.timeout) {
                    setPhase(5);
                    return;
                }
                break;
            case 5: {
                // Run-up progress timer / timeout, which can pass 1.0 on the last frame before
                // phase 6. Example: halfway through the 3.0 timeout, fielderPos[0] is at y = -12.5
                // + 0.5 × 4.0 = -10.5.
                int progress = FixedMath.divide(this.timer, this.timeout);
                batterPos[0] = batterStart[0] + FixedMath.multiplySigned(progress, bowlerEnd[0] - batterStart[0]);
                batterPos[1] = batterStart[1] + FixedMath.multiplySigned(progress, bowlerEnd[1] - batterStart[1]);
                if (isBatting) {
                    resetSpin();
                }
                if (this.timer > this.timeout) {
                    setPhase(6);
                    return;
                }
                break;
            }
            case 6:
                updateBatting(dt);
                return;
            case 7:
                // bowlPhase is nonzero only after bowlBall took its stumps branch.
                if (bowlPhase != 0) {
                    advanceTime(dt);
                    // The ball reaching the stumps line counts as outcome 1, and 2.0 later the
                    // ball is scored.
                    if (stumpsArrivalTime < matchClock) {
                        ballOutcome = 1;
                        GameState.updateBallPosition();
                    }
                    int deadline = stumpsArrivalTime + 131072;
                    if (deadline < matchClock) {
                        ballOutcome = 1;
                        GameState.updateBallPosition();
                        setPhase(11);
                        return;
                    }
                    break;
                }
                // without a stumping attempt the ball is played on as in phase 8
            case 8:
                if (gameMode == 5) {
                    setPhase(16);
                    return;
                }
                updateBowling(dt);
                return;
            case 9:
                // While chasing, the chase passes each frame to whichever fielder is nearest the
                // ball.
                if (isStateReturn()) {
                    activeFielder = findNearestFielder(0, ballPosition);
                }
                updateReturn(dt);
                return;
            case 10:
                if (this.timer > this.timeout) {
                    // runOutFlag 1 from setPhase(10) turns the ball into a run-out.
                    if (runOutFlag == 1) {
                        ballOutcome = 3;
                    }
                    setPhase(11);
                    return;
                }
                break;
            case 11:
                return;
            case 12:
                return;
            case 13:
                return;
            case 14: {
                // Starts the next innings: the other side bats, and the ball cycle restarts at
                // phase 1.
                wicketsLost = 0;
                inningsNumber++;
                inningsClosed = false;
                if (battingSide == 1) {
                    setInnings(0);
                } else {
                    setInnings(1);
                }
                setPhase(1);
                return;
            }
            case 15:
                return;
            // Mode 5 box: the ball is kept within |x| ≤ 2.0 and |y| ≤ 12.0. Each wall contact
            // removes min(2 × dt, 1.0) of the horizontal velocity.
            case 16: {
                advanceTime(dt);
                int damping = FixedMath.multiplySigned(dt, 131072);
                if (damping > 65536) {
                    damping = 65536;
                }
                if (ballPosition[0] > 131072) {
                    ballPosition[0] = 131072;
                    ballVelocity[0] += FixedMath.multiplySigned(-damping, ballVelocity[0]);
                    ballVelocity[1] += FixedMath.multiplySigned(-damping, ballVelocity[1]);
                } else if (ballPosition[0] < -131072) {
                    ballPosition[0] = -131072;
                    ballVelocity[0] += FixedMath.multiplySigned(-damping, ballVelocity[0]);
                    ballVelocity[1] += FixedMath.multiplySigned(-damping, ballVelocity[1]);
                }
                if (ballPosition[1] > 786432) {
                    ballPosition[1] = 786432;
                    ballVelocity[0] += FixedMath.multiplySigned(-damping, ballVelocity[0]);
                    ballVelocity[1] += FixedMath.multiplySigned(-damping, ballVelocity[1]);
                }
                if (ballPosition[1] < -786432) {
                    ballPosition[1] = -786432;
                    ballVelocity[0] += FixedMath.multiplySigned(-damping, ballVelocity[0]);
                    ballVelocity[1] += FixedMath.multiplySigned(-damping, ballVelocity[1]);
                }
                break;
            }
            default:
                break;
        }
    }

    public final boolean isBatterAvailable(int i) {
        if (dismissalStatus[i] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Marks a waiting batter as at the crease and returns their index, or -1 if they have already
     * batted.
     */
    public final int claimBatter(int i) {
        if (dismissalStatus[i] == 0) {
            dismissalStatus[i] = 1;
            return i;
        }
        return -1;
    }

    /**
     * True when nobody waits to bat. With the two batters at the crease marked 1, this first
     * happens at the fall of the tenth wicket.
     */
    public final boolean allBattersUsed() {
        for (int i = 0; i < 11; i++) {
            if (dismissalStatus[i] == 0) {
                return false;
            }
        }
        return true;
    }

    public final int batterSlot(int i) {
        return i;
    }

    /**
     * Phase 0 setup for a fixture match. It zeroes the team totals, loads the current fixture's
     * teams and starts with side 0 batting.
     */
    private void resetGame() {
        inningsEnded = false;
        inningsNumber = 0;
        wickets[0] = 0;
        wickets[1] = 0;
        wicketsLost = 0;
        inningsNumber = 0;
        runsByTeam[0] = 0;
        runsByTeam[1] = 0;
        ballsFaced[0] = 0;
        ballsFaced[1] = 0;
        fours[0] = 0;
        fours[1] = 0;
        sixes[0] = 0;
        sixes[1] = 0;
        inningsClosed = false;
        strokeAngleX = 32768;
        strokeAngleY = 32768;
        strokeSpinX = 32768;
        strokeSpinY = 32768;
        ballPos[0] = bowlerStart[0];
        ballPos[1] = bowlerStart[1];
        ballPos[2] = bowlerStart[2];
        resetPlayerOrder();
        loadFixtureTeams();
        setInnings(0);
        GameState.updateBallPosition();
    }

    /**
     * Side 0 uses teamAIndex and side 1 uses teamBIndex, so this is the batting team's skill.
     */
    private int battingSkill() {
        int team = battingSide == 0 ? teamAIndex : teamBIndex;
        return skillTable[team];
    }

    private int bowlingSkill() {
        int team = battingSide == 1 ? teamAIndex : teamBIndex;
        return skillTable[team];
    }

    /**
     * 1.0 minus the fielding team's skill; for example, 0.7 for team index 3.
     */
    private int bowlingWeakness() {
        int team = battingSide == 1 ? teamAIndex : teamBIndex;
        return 65536 - skillTable[team];
    }

    /**
     * Phase 2. It clears all per-ball state, puts the figures at their start points, builds the
     * field for the batter's hand and derives the fielders' abilities. Example with weakness 0.5:
     * pickupTime ≈ 0.667, reactionTime 0.5 and fielderRunSpeed 5.0. With skill 0.5, catchSkill is
     * 32 + 30 = 62, a 62 % catch chance.
     */
    private void prepareBall() {
        SoundPlayer.stop(1);
        timeout = 65536;
        strokeSpinX = 32768;
        strokeSpinY = 32768;
        strokeAngleX = 32768;
        strokeAngleY = 32768;
        pathCount = 0;
        runsThisBall = 0;
        // -1 means no outcome yet.
        ballOutcome = -1;
        fielderChasing = false;
        fieldingCompleted = false;
        playState = 0;
        ballAirborne = false;
        fielderInPlay = false;
        boundaryHit = false;
        shotFlag = false;
        ballInPlay = false;
        shotQualityFlag = false;
        bowlPhase = 0;
        ballPrepared = false;
        ballPos[0] = bowlerStart[0];
        ballPos[1] = bowlerStart[1];
        ballPos[2] = bowlerStart[2];
        batterPos[0] = batterStart[0];
        batterPos[1] = batterStart[1];
        batterPos[2] = batterStart[2];
        fielderPos[1][0] = stumpsPos[0];
        fielderPos[1][1] = stumpsPos[1];
        fielderPos[1][2] = stumpsPos[2];
        shotZone = 0;
        swingProgress = 0;
        strokeReported = false;
        // Remembers the striker's end so scoreBall can undo run swaps for outcomes other than 0.
        startSide = currentFielderSide;
        zoneOutcome = 0;
        strokeCount = 0;
        isBatting = battingSide == 1;
        isBowling = battingSide == 0;
        int side = battingSide == 0 ? 0 : 1;
        boolean leftSide = batterHandedness[side][currentBatter()] == 0;
        if (isBowling) {
            // While isBowling is true the last field layout is always used.
            bowlerIndex = allZones.length - 1;
        }
        setupFieldingPositions(leftSide);
        int skill = bowlingSkill();
        int weakness = bowlingWeakness();
        pickupTime = rangeBaseA + FixedMath.multiplySigned(rangeSpanA, weakness);
        reactionTime = rangeBaseB + FixedMath.multiplySigned(rangeSpanB, weakness);
        fielderRunSpeed = rangeBaseC + FixedMath.multiplySigned(rangeSpanC, weakness);
        catchSkill = 2097152 + FixedMath.multiplySigned(skill, 3932160);
        GameState.updateBallPosition();
    }

    /**
     * Phase 4. With side 0 batting the wait is 0, so update moves to phase 5 on the next frame;
     * otherwise it is 4.0. When isBowling is true the line and delivery type are drawn here.
     */
    private void startRunUp() {
        timeout = battingSide == 0 ? 0 : 262144;
        if (isBowling) {
            deliveryLine = randomLine();
            deliveryType = chooseDeliveryType();
        }
    }

    /**
     * Phase 5, a 3.0 run-up. When isBowling is true, spinB and spinC are drawn from 0.25 to 0.75
     * for types 0 and 9, 0.5 to 0.75 for types 1, 3, 5 and 7, and 0.25 to 0.5 for the rest.
     */
    private void startDelivery() {
        timeout = 196608;
        if (isBowling) {
            if (deliveryType != 0 && deliveryType != 9) {
                if (deliveryType != 1 && deliveryType != 3 && deliveryType != 5 && deliveryType != 7) {
                    spinB = randomRange(16384, 32768);
                    spinC = randomRange(16384, 32768);
                } else {
                    spinB = randomRange(32768, 49152);
                    spinC = randomRange(32768, 49152);
                }
            } else {
                spinB = randomRange(16384, 32768 + 16384);
                spinC = randomRange(16384, 32768 + 16384);
            }
        }
        if (isBatting) {
            computeDrift();
            resetSpin();
        }
    }

    /**
     * Phase 6 setup. It restarts matchClock, places the ball at the release point shifted by the
     * line, and launches it at the delivery's speed towards landingCrease's point. It snapshots
     * the release state for prediction and, for an automatic batter, sets how late the stroke is
     * chosen. Finally it records the delivery in the memory.
     */
    private void releaseBall() {
        matchClock = 0;
        int line = deliveryLine > 1 ? deliveryLine + 1 : deliveryLine;
        int lateral = FixedMath.multiplySigned(line < 0 ? -(-line << 16) : line << 16, FixedMath.parse("0.3"));
        ballPosition[0] = wicketZone[0] + lateral;
        ballPosition[1] = wicketZone[1];
        ballPosition[2] = wicketZone[2];
        ballVelocity[0] = 0;
        ballVelocity[1] = 0;
        ballVelocity[2] = 0;
        stepCount = 0;
        // Speed = base + bonus × bowling skill, as in the shotSpeeds example.
        int speed = shotSpeeds[deliveryType] + FixedMath.multiplySigned(shotDelays[deliveryType], bowlingSkill());
        spinKick = FixedMath.multiplySigned(shotSpins[deliveryType], speed);
        swingAccel = FixedMath.multiplySigned(shotDrifts[deliveryType], speed);
        launchBall(speed, landingCache);
        // Release snapshot; predictPosition and timeToReach project the whole delivery from it.
        prevPosSnap[0] = ballPosition[0];
        prevPosSnap[1] = ballPosition[1];
        prevPosSnap[2] = ballPosition[2];
        prevVel[0] = ballVelocity[0];
        prevVel[1] = ballVelocity[1];
        prevVel[2] = ballVelocity[2];
        // Phase 6 timeout: flight time to bowlerStart's y at the release y speed.
        timeout = FixedMath.divide(bowlerStart[1] - ballPosition[1], ballVelocity[1]);
        fielderOffset[0] = 0;
        fielderOffset[1] = 0;
        strokeSideX = -65536;
        strokeSideY = 0;
        if (isBatting) {
            resetSpin();
            // Counts how often each delivery type appears among the last three balls.
            for (int i = 0; i < fielderCounts.length; i++) {
                fielderCounts[i] = 0;
            }
            for (int i = 0; i < recentFielders.length; i++) {
                if (recentFielders[i] != -1) {
                    fielderCounts[recentFielders[i]]++;
                }
            }
            // The delivery seen most often recently is the one the batter expects.
            int expected = -1;
            int expectedCount = 0;
            for (int i = 0; i < fielderCounts.length; i++) {
                if (fielderCounts[i] > expectedCount) {
                    expected = i;
                    expectedCount = fielderCounts[i];
                }
            }
            if (expected == -1) {
                expected = fielderOrder[randomRange(0, fielderOrderCount - 1)];
                expectedCount = 0;
            }
            // Level = count of the expected type, 0 to 3. If the ball differs, a type seen before
            // gives its own count and an unseen type makes the level negative. Example: memory 5,
            // 5, 8 and delivery 8 gives expected 5 with count 2, but delivery 8 was seen once, so
            // the level is 1.
            predictionQuality = expectedCount;
            if (deliveryType != expected) {
                if (fielderCounts[deliveryType] == 0) {
                    predictionQuality = -predictionQuality;
                } else {
                    predictionQuality = fielderCounts[deliveryType];
                }
            }
            int level = FixedMath.abs(predictionQuality);
            // Reaction = 1.0 minus a draw from [skill × defenseStrength, spinFactors] for the
            // level. lastCheck lies that share of 5.0 before the runner. Example with skill 1.0:
            // level 3 draws 0.6 to 0.85, deciding 0.75 to 2.0 before; level 0 decides 3.75 to 4.0
            // before.
            int reaction = 65536 - randomRange(FixedMath.multiplySigned(battingSkill(), defenseStrength[level]),
                    spinFactors[level]);
            lastCheck = ballPos[1] - FixedMath.multiplySigned(reaction, 327680);
        }
        // Stored after the prediction, so this ball never predicts itself.
        recentFielders[recentIndex] = deliveryType;
        recentIndex = (recentIndex + 1) % recentFielders.length;
        ballPrepared = true;
        GameState.setBatterAnim(1, 0);
        // Clock time at which the ball reaches bowlingCrease's y.
        dropStamp = matchClock + FixedMath.divide(bowlingCrease[1] - ballPosition[1], ballVelocity[1]);
    }

    /**
     * Phase 11: books the ball's outcome. It adds runs, boundaries, extras and wickets to team,
     * batter, bowler and over figures, and applies the challenge tests, which may end the ball
     * early. It then counts a legal ball, ends the over every six legal balls and ends the innings
     * on target, ball limit or all out. The timeout is 2.0 after a four and 0.5 otherwise.
     */
    private void scoreBall() {
        if (ballOutcome == 6) {
            timeout = 131072;
        } else {
            timeout = 32768;
        }
        int countsAsBall = 1;
        int wicketFell = 0;
        int dismissalType = 0;
        // Over row for this ball. With at most 480 legal balls it stays below 80.
        int over = ballsFaced[battingSide] / 6;
        // Runs may have swapped ends; every outcome except 0 puts the striker back at startSide.
        int striker = currentFielderSide;
        currentFielderSide = startSide;
        switch (ballOutcome) {
            case 0:
                runsByTeam[battingSide] += runsThisBall;
                runsByBatter[battingSide][currentBatter()] += runsThisBall;
                runsConceded[1 - battingSide][currentBowler] += runsThisBall;
                zoneRuns[battingSide][over] += runsThisBall;
                // canGetOut stays true only while no ball of the over has scored.
                canGetOut = canGetOut && runsThisBall == 0;
                currentFielderSide = striker;
                break;
            case 1:
                dismissalType = 3;
                wicketFell = 1;
                break;
            case 2:
                dismissalType = 4;
                wicketFell = 1;
                break;
            case 3:
                dismissalType = 2;
                if (gameMode != 5) {
                    SoundPlayer.play(1, 7, false, 7);
                }
                runsByTeam[battingSide] += runsThisBall;
                runsByBatter[battingSide][currentBatter()] += runsThisBall;
                runsConceded[1 - battingSide][currentBowler] += runsThisBall;
                zoneRuns[battingSide][over] += runsThisBall;
                canGetOut = false;
                wicketFell = 1;
                break;
            case 5:
                runsByTeam[battingSide]++;
                runsConceded[1 - battingSide][currentBowler]++;
                zoneRuns[battingSide][over]++;
                // Outcome 5 adds one run to the team and the bowler, nothing to the batter, and is
                // not a legal ball.
                countsAsBall = 0;
                canGetOut = false;
                break;
            case 6:
                fours[battingSide]++;
                runsByTeam[battingSide] += 4;
                foursByBatter[battingSide][currentBatter()]++;
                runsByBatter[battingSide][currentBatter()] += 4;
                runsConceded[1 - battingSide][currentBowler] += 4;
                zoneRuns[battingSide][over] += 4;
                canGetOut = false;
                break;
            case 7:
                sixes[battingSide]++;
                runsByTeam[battingSide] += 6;
                sixesByBatter[battingSide][currentBatter()]++;
                runsByBatter[battingSide][currentBatter()] += 6;
                runsConceded[1 - battingSide][currentBowler] += 6;
                zoneRuns[battingSide][over] += 6;
                canGetOut = false;
                if (gameMode != 5) {
                    SoundPlayer.play(1, 7, false, 7);
                }
                break;
            default:
                break;
        }
        runsThisBall = 0;
        // A challenge test that returns here skips counting the ball, the over change and the
        // innings end.
        if (isChallengeActive(0)) {
            if (runsByTeam[battingSide] >= 15) {
                completeChallenge();
                GameState.showDialog("CHALLENGE COMPLETED!");
                return;
            }
            if (wicketFell != 0) {
                GameState.showDialog("CHALLENGE FAILED!");
                return;
            }
        }
        if (isChallengeActive(1) && runsByTeam[battingSide] >= 100) {
            GameState.showDialog("CHALLENGE FAILED!");
            return;
        }
        if (isChallengeActive(4) && wicketFell != 0) {
            GameState.showDialog("CHALLENGE FAILED!");
            return;
        }
        if (isChallengeActive(5) && ballOutcome != 7) {
            GameState.showDialog("CHALLENGE FAILED!");
            return;
        }
        if (countsAsBall != 0) {
            ballsFaced[battingSide]++;
            // The ball is credited to the batter who faced it, taken from startSide, since
            // currentFielderSide may have changed.
            ballsByBatter[battingSide][currentBatters[startSide]]++;
            ballsBowled[1 - battingSide][currentBowler]++;
            if (wicketFell != 0) {
                zoneWickets[battingSide][over]++;
                wickets[battingSide]++;
                wicketsTaken[1 - battingSide][currentBowler]++;
                dismissalStatus[currentBatter()] = dismissalType;
                // Empties the facing slot; phase 1 waits until a new batter fills it.
                setBatter(-1);
                if (isChallengeActive(1) && wickets[battingSide] == 3) {
                    completeChallenge();
                    GameState.showDialog("CHALLENGE COMPLETED!");
                    return;
                }
            }
            // The over ends after every six legal balls (fieldingSlot), and only while a bowler is
            // set.
            int ballInOver = ballsFaced[battingSide] % fieldingSlot;
            if (ballInOver == 0 && currentBowler != -1) {
                // An over in which no ball scored adds one to wicketsByBowler for its bowler.
                if (canGetOut) {
                    wicketsByBowler[1 - battingSide][currentBowler]++;
                }
                zoneHits[currentBowler] = 2;
                setBowlingDelivery(-1);
                // Ends swap at the end of each over.
                currentFielderSide ^= 1;
                GameState.onOverEnd();
                GameApp.saveGame();
            }
            // Only in the second innings. Example: the batting side on 105 against 104 has reached
            // the target.
            int targetReached = inningsNumber == 1 && runsByTeam[battingSide] > runsByTeam[1 - battingSide] ? 1 : 0;
            int outOfBalls = ballsFaced[battingSide] >= maxBalls ? 1 : 0;
            int allOut = wicketFell != 0 && allBattersUsed() ? 1 : 0;
            int inningsOver = targetReached == 0 && outOfBalls == 0 && allOut == 0 ? 0 : 1;
            if (isChallengeActive(2)) {
                if (targetReached != 0) {
                    completeChallenge();
                    GameState.showDialog("CHALLENGE COMPLETED!");
                    return;
                }
                if (outOfBalls != 0 || allOut != 0) {
                    GameState.showDialog("CHALLENGE FAILED!");
                    return;
                }
            }
            if (isChallengeActive(3)) {
                if (allOut != 0) {
                    completeChallenge();
                    GameState.showDialog("CHALLENGE COMPLETED!");
                    return;
                }
                if (outOfBalls == 0 && targetReached == 0) {
                    return;
                }
                GameState.showDialog("CHALLENGE FAILED!");
                return;
            }
            if (isChallengeActive(5) && outOfBalls != 0) {
                completeChallenge();
                GameState.showDialog("ALL CHALLENGES COMPLETED!");
                return;
            }
            if (inningsOver != 0) {
                if (isChallengeActive(0)) {
                    GameState.showDialog("CHALLENGE FAILED!");
                    return;
                }
                if (isChallengeActive(4)) {
                    completeChallenge();
                    GameState.showDialog("CHALLENGE COMPLETED!");
                    return;
                }
                // Second innings over: the result is 1 when side 0 has more runs, 2 when side 1
                // does, 0 when level. The totals go into the current fixture slot.
                if (inningsNumber >= 1) {
                    int result;
                    if (runsByTeam[0] > runsByTeam[1]) {
                        result = 1;
                    } else if (runsByTeam[0] < runsByTeam[1]) {
                        result = 2;
                    } else {
                        result = 0;
                    }
                    fixtureResults[fixtureIndex] = result;
                    fixtureRuns[fixtureIndex][0] = runsByTeam[0];
                    fixtureRuns[fixtureIndex][1] = runsByTeam[1];
                    fixtureBalls[fixtureIndex][0] = ballsFaced[0];
                    fixtureBalls[fixtureIndex][1] = ballsFaced[1];
                    inningsEnded = true;
                    return;
                }
                // First innings over; phase 14 later starts the next one.
                inningsClosed = true;
            }
        }
    }

    /**
     * Single entry for phase changes. It stores the phase, zeroes timer, runs the phase's setup
     * and reports the phase with handleAction. Phase 1 moves on to 2 when both batters and a
     * bowler are set, and 2 prepares the ball and moves to 4, so one call can pass several phases.
     * Phase 2 reports itself before moving on; phase 1 does not.
     */
    public final void setPhase(int newPhase) {
        BaseCanvas.keyFlags &= ~0x10;
        // A second request for phase 11 is ignored, so scoreBall runs once per ball even when
        // checkBoundary and handleBounce both ask for it in one frame.
        if (this.phase == 11 && newPhase == 11) {
            return;
        }
        this.phase = newPhase;
        timer = 0;
        switch (this.phase) {
            case 0:
                resetGame();
                break;
            case 1:
                if (currentBatters[0] != -1 && currentBatters[1] != -1 && currentBowler != -1) {
                    setPhase(2);
                    return;
                }
                break;
            case 2:
                prepareBall();
                GameApp.game.handleAction(newPhase);
                setPhase(4);
                return;
            case 4:
                startRunUp();
                break;
            case 5:
                startDelivery();
                break;
            case 6:
                releaseBall();
                break;
            case 7:
                timeout = 65536;
                break;
            case 8:
                timeout = 131072;
                activeFielder = 1;
                break;
            // Return phase: a 10.0 timeout, with the fielder nearest the ball active.
            case 9:
                timeout = 655360;
                activeFielder = findNearestFielder(0, ballPosition);
                break;
            case 10: {
                int farMargin = 98304;
                int nearMargin = 32768;
                // When the ball comes back, a runner more than 2.0 from both creases is run out.
                // One within 2.0 but not within 1.0 is out on a coin flip after a 3.0 wait. A
                // runner closer than that is safe.
                if (!isNearTop(farMargin) && !isNearBottom(farMargin)) {
                    ballOutcome = 3;
                    setPhase(11);
                    break;
                }
                if (!isNearTop(nearMargin) && !isNearBottom(nearMargin)) {
                    runOutFlag = randomRange(0, 1);
                    timeout = 196608;
                    break;
                }
                runOutFlag = 0;
                timeout = 196608;
                break;
            }
            case 11:
                scoreBall();
                break;
            case 16:
                timeout = 655360;
                activeFielder = 1;
                break;
            default:
                break;
        }
        GameApp.game.handleAction(newPhase);
    }

    /**
     * The order matters: integrateBall saves previousBallPos before the path, bounce and boundary
     * tests compare with it.
     */
    public final void advanceTime(int dt) {
        integrateBall(dt);
        recordPath();
        handleBounce(dt);
        checkBoundary(dt);
    }

    /**
     * Velocity is updated before position (semi-implicit Euler). Example with dt 0.05: vz goes
     * from 0 to -0.49, and the ball drops 0.0245.
     */
    public final void integrateBall(int dt) {
        previousBallPos[0] = ballPosition[0];
        previousBallPos[1] = ballPosition[1];
        previousBallPos[2] = ballPosition[2];
        if (phase == 6 && stepCount == 0) {
            ballVelocity[0] += FixedMath.multiplySigned(dt, swingAccel);
        }
        ballVelocity[2] += FixedMath.multiplySigned(dt, verticalAccel);
        VectorMath.addScaled3(ballPosition, ballPosition, ballVelocity, dt);
    }

    /**
     * Boundary test on the ellipse. At the first crossing while in play, it is a six when
     * stepCount ≤ 1, meaning no ground contact since the stroke, and a four otherwise. On the
     * crossing frame the ball keeps a quarter of its speed. A low, outward-moving ball that first
     * reaches the rope (1.25) is reflected at an eighth of its speed.
     */
    private void checkBoundary(int dt) {
        int prevX = FixedMath.multiplySigned(previousBallPos[0], boundY);
        int prevY = FixedMath.multiplySigned(previousBallPos[1], highRange);
        int prevRadius = FixedMath.multiply(prevX, prevX) + FixedMath.multiply(prevY, prevY);
        if (ballInPlay) {
            int x = FixedMath.multiplySigned(ballPosition[0], boundY);
            int y = FixedMath.multiplySigned(ballPosition[1], highRange);
            int radius = FixedMath.multiply(x, x) + FixedMath.multiply(y, y);
            if (radius >= 65536 && ballOutcome != 6 && ballOutcome != 7) {
                if (stepCount <= 1) {
                    scoreSix();
                    setPhase(11);
                } else {
                    scoreFour();
                    setPhase(11);
                }
            }
            if (radius >= 65536 && prevRadius < 65536) {
                ballVelocity[0] = ballVelocity[0] / 4;
                ballVelocity[1] = ballVelocity[1] / 4;
                ballVelocity[2] = ballVelocity[2] / 4;
            }
            // Unit vector from the ball towards the origin: the rope's inward normal for reflect.
            VectorMath.normalize2(inwardNormal, ballPosition);
            inwardNormal[0] = -inwardNormal[0];
            inwardNormal[1] = -inwardNormal[1];
            // Bounce off the rope when the ball first crosses it low and moving outwards.
            if (radius >= ropeLimit && prevRadius < ropeLimit && ballPosition[2] < 131072
                    && VectorMath.dot2(ballVelocity, ballPosition) > 0) {
                reflect(reflectedVelocity, inwardNormal, ballVelocity);
                VectorMath.scale2(ballVelocity, reflectedVelocity, 8192);
            }
        }
    }

    /**
     * Judges the chosen stroke against the predicted ball and sets strokeSideX, strokeSideY and
     * zoneOutcome. gap is the distance the ball still has to travel to the reach point: below 0 is
     * late, above 5.0 early. Inside that range the ball must fall in the stroke's lateral and
     * height windows. A gap under 0.5 is a perfect hit; larger gaps lose quality in three bands.
     * LEAVE and CROUCH never connect.
     */
    public final boolean evaluateShot(boolean mirrored) {
        if (shotZone != 0 && shotZone != 5) {
            // A stroke reaches forward by shotTravel, but never past bowlingCrease.
            int reach = FixedMath.min(bowlingCrease[1] - ballPos[1], shotTravel[shotZone]);
            int gap = ballPos[1] + reach - ballPosition[1];
            if (gap < 0) {
                zoneOutcome = resultLate;
                strokeSideX = 0;
                strokeSideY = 0;
                return false;
            }
            if (gap > zoneMax) {
                zoneOutcome = resultEarly;
                strokeSideX = 0;
                strokeSideY = 0;
                return false;
            }
            int offset = ballPos[0] - projectedPos[0];
            int height = projectedPos[2];
            int minOffset = strikeMin[shotZone];
            int maxOffset = strikeMax[shotZone];
            int minHeight = edgeMin[shotZone];
            int maxHeight = edgeMax[shotZone];
            if (mirrored) {
                offset = -offset;
            }
            boolean connected = false;
            if (offset > minOffset && offset < maxOffset && height > minHeight && height < maxHeight) {
                connected = true;
                // Perfect timing gives speed 5.0 and vertical 0.0625 × 12 = 0.75, and
                // shotQualityFlag enables the stumps branch in bowlBall.
                if (gap < zoneMid) {
                    strokeSideX = 327680;
                    strokeSideY = FixedMath.multiplySigned(4096, maxShotAngle);
                    swingProgress = 65536;
                    shotQualityFlag = true;
                } else {
                    int span = zoneMax - zoneMid;
                    // lateness runs 0 to 1 over gaps 0.5 to 5.0. The penalty rises to 0.4 in the
                    // first third, 0.6 by two thirds and 1.0 at the end. Example: gap 2.75 gives
                    // lateness 0.5, penalty 0.4 + 0.5 × 0.2 = 0.5 and quality 0.5.
                    int lateness = FixedMath.divide(gap - zoneMid, span);
                    int firstBandEnd = FixedMath.multiplySigned(21845, 131072);
                    int secondBand = firstBandEnd - 21845;
                    int thirdBandStart = 43690;
                    int firstWeight = FixedMath.parse("0.4");
                    int secondWeight = FixedMath.parse("0.2");
                    int thirdWeight = FixedMath.parse("0.4");
                    int penalty;
                    if (lateness <= 21845) {
                        penalty = FixedMath.multiplySigned(FixedMath.divide(lateness, 21845), firstWeight);
                    } else if (lateness <= firstBandEnd) {
                        penalty = firstWeight + FixedMath.multiplySigned(
                                FixedMath.divide(lateness - 21845, secondBand), secondWeight);
                    } else {
                        penalty = firstWeight + secondWeight + FixedMath.multiplySigned(
                                FixedMath.divide(lateness - thirdBandStart, 21846), thirdWeight);
                    }
                    int quality = 65536 - penalty;
                    swingProgress = quality;
                    strokeSideX = FixedMath.multiplySigned(shotRange[shotZone], quality) + shotBaseSpin[shotZone];
                    strokeSideY = shotPower[shotZone] + FixedMath.multiplySigned(penalty, shotReach[shotZone]);
                    strokeSideY = FixedMath.multiplySigned(strokeSideY, maxShotAngle);
                    // Quality of at least 1/3 earns Good or Great. Below that, zoneOutcome keeps
                    // the 0 (resultMiss) that prepareBall set.
                    if (quality >= 21845) {
                        if (isAttacking[shotZone]) {
                            zoneOutcome = resultGreat;
                        } else {
                            zoneOutcome = resultGood;
                        }
                    }
                }
            }
            if (!connected) {
                zoneOutcome = resultPoorShot;
            }
            return connected;
        }
        strokeSideX = 0;
        strokeSideY = 0;
        return false;
    }

    /**
     * Predicts the ball at the stroke's reach point and judges the stroke there; handedness 0
     * mirrors the lateral offset.
     */
    public final boolean judgeShot() {
        int side = battingSide == 0 ? 0 : 1;
        boolean mirrored = batterHandedness[side][currentBatter()] == 0;
        int reach = FixedMath.min(bowlingCrease[1] - ballPos[1], shotTravel[shotZone]);
        extrapolatePosition(projectedPos, ballPos[1] + reach);
        return evaluateShot(mirrored);
    }

    private void scoreFour() {
        fielderChasing = false;
        ballOutcome = 6;
        GameState.setView(2);
    }

    private void scoreSix() {
        ballOutcome = 7;
        fielderChasing = false;
    }

    /**
     * Ground handling after each step. A rolling ball stays at height 0 and loses a share of its
     * speed per step: 0.8 × dt below speed 3.0, 0.4 × dt at or above it. It stops below speed 1.0
     * or well past the rope. Otherwise a dip below the ground is a bounce: stepCount grows,
     * vertical speed is reflected and halved, horizontal speed is kept at 0.9, and an upward speed
     * under 0.2 starts rolling. Returns true on a bounce.
     */
    private boolean handleBounce(int dt) {
        if (spinning) {
            ballPosition[2] = 0;
            ballVelocity[2] = 0;
            int speedSq = FixedMath.multiplySigned(ballVelocity[0], ballVelocity[0])
                    + FixedMath.multiplySigned(ballVelocity[1], ballVelocity[1]);
            // Example: at speed 2.0 with dt 0.05, each step removes 0.8 × 0.05 = 4 % of the
            // velocity.
            int drag = FixedMath.multiplySigned(
                    speedSq < FixedMath.multiplySigned(196608, 196608) ? bounceDamp : restitution, dt);
            int dragX = FixedMath.multiplySigned(ballVelocity[0], drag);
            int dragY = FixedMath.multiplySigned(ballVelocity[1], drag);
            ballVelocity[0] = ballVelocity[0] - dragX;
            ballVelocity[1] = ballVelocity[1] - dragY;
            int x = FixedMath.multiplySigned(ballPosition[0], boundY);
            int y = FixedMath.multiplySigned(ballPosition[1], highRange);
            int radius = FixedMath.multiply(x, x) + FixedMath.multiply(y, y);
            // After a stroke, a rolling ball beyond the boundary is a four; inside it, the chase
            // is restarted, which acts only in state 4.
            if (phase == 7 && stepCount >= 2 && ballOutcome != 7) {
                if (radius > 65536) {
                    scoreFour();
                    setPhase(11);
                } else {
                    attemptCatch();
                }
            }
            // 1.25 + 0.25 = 1.5 on the squared scale: a ball that far out just stops.
            if (radius > ropeLimit + 16384) {
                ballVelocity[0] = 0;
                ballVelocity[1] = 0;
                ballVelocity[2] = 0;
            } else if (speedSq < FixedMath.multiplySigned(65536, 65536)) {
                ballVelocity[0] = 0;
                ballVelocity[1] = 0;
            }
            return false;
        }
        if (ballPosition[2] < 0) {
            stepCount++;
            // A caught ball simply comes to rest on the ground.
            if (ballOutcome == 1) {
                ballVelocity[0] = 0;
                ballVelocity[1] = 0;
                ballVelocity[2] = 0;
                ballPosition[2] = 0;
                return true;
            }
            int bounce = bounceVector[0];
            int damping = friction;
            // A FAST BALL landing at y < 2.0 on its first bounce keeps its full vertical speed and
            // half its horizontal speed.
            if (deliveryType == 0 && stepCount == 1 && ballPosition[1] < 131072) {
                bounce = 65536;
                damping = 32768;
            }
            // Example: vz -6.0 becomes 6.0 × 0.5 = 3.0 upward, and vx 10.0 becomes 9.0.
            ballVelocity[2] = FixedMath.abs(ballVelocity[2]);
            ballVelocity[2] = FixedMath.multiplySigned(ballVelocity[2], bounce);
            VectorMath.scale2(ballVelocity, ballVelocity, damping);
            ballPosition[2] = 0;
            if (FixedMath.abs(ballVelocity[2]) < 13107) {
                ballVelocity[2] = 0;
                spinning = true;
            }
            // The delivery's spin kick acts once, at the first bounce.
            if (stepCount == 1) {
                ballVelocity[0] += spinKick;
            }
            int x = FixedMath.multiplySigned(ballPosition[0], boundY);
            int y = FixedMath.multiplySigned(ballPosition[1], highRange);
            int radius = FixedMath.multiply(x, x) + FixedMath.multiply(y, y);
            if (phase == 7) {
                // First ground contact after the stroke, which itself set stepCount to 1. A
                // fielder waiting within 2.0 gets the catch chance when isBowling is true, and
                // landing beyond the boundary is a six.
                if (stepCount == 2) {
                    if (isStateBowling() && isBowling
                            && VectorMath.length2(fielderPos[activeFielder], ballPosition) < 131072) {
                        resolveDelivery();
                    }
                    if (ballOutcome != 1 && radius > 65536) {
                        scoreSix();
                        setPhase(11);
                    }
                }
                // From then on, a contact beyond the boundary is a four. A ball landing inside
                // ends a waiting fielder's catch chance and starts the chase.
                if (stepCount >= 2 && ballOutcome != 7) {
                    if (radius > 65536) {
                        scoreFour();
                        setPhase(11);
                    } else {
                        if (isStateBowling()) {
                            playState = 3;
                            ballAirborne = true;
                            boundaryHit = true;
                            chaseTime = matchClock + 65536;
                        }
                        attemptCatch();
                    }
                }
            }
            // Beyond 1.5 on the squared scale the ball stops dead.
            if (radius > ropeLimit + 16384) {
                ballVelocity[0] = 0;
                ballVelocity[1] = 0;
                ballVelocity[2] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Sends the ball along angle at a third of its current speed and adds 1.0 upward. The loops
     * bring angle into 0..16777216. With sound it also clears runsThisBall, plays a random hit
     * sound and vibrates when vibration is on.
     */
    private void deflectBall(int angle, boolean withSound) {
        int speed = VectorMath.magnitude2(ballVelocity);
        int newSpeed = speed / 3;
        while (angle < 0) {
            angle += 16777217;
        }
        while (angle > 16777216) {
            angle -= 16777217;
        }
        ballVelocity[0] = -FixedMath.sin(angle);
        ballVelocity[1] = FixedMath.sin(angle + 4194304);
        ballVelocity[2] += 65536;
        ballVelocity[0] = FixedMath.multiplySigned(ballVelocity[0], newSpeed);
        ballVelocity[1] = FixedMath.multiplySigned(ballVelocity[1], newSpeed);
        if (withSound) {
            runsThisBall = 0;
            SoundPlayer.play(1, randomRange(2, 3), false, 6);
            if (MainScreen.vibrateOn) {
                Application.display.vibrate(500);
            }
        }
        // stepCount becomes 1 if it is still 0, so the next ground contact counts as the first
        // after the hit.
        if (stepCount == 0) {
            stepCount++;
        }
    }

    /**
     * Returns the closest figure from index start on, within 256.0. Figures 0 and 1 qualify only
     * within 6.0. Returns -1 when none qualifies.
     */
    public final int findNearestFielder(int start, int[] fromPos) {
        int minDist = 16777216;
        int nearest = -1;
        for (int i = start; i < 11; i++) {
            int dist = VectorMath.length2(fromPos, fielderPos[i]);
            if (dist < minDist && (i > 1 || dist < 393216)) {
                minDist = dist;
                nearest = i;
            }
        }
        return nearest;
    }

    /**
     * Launches the struck ball. After a perfect stroke outside mode 5, four delivery and hand
     * pairs take the stumps branch, which corrects the x velocity towards the stumps. Otherwise
     * the direction comes from shotOffsets plus a random spread, mirrored for faceRight, at speed
     * strokeSideX with vertical speed strokeSideY. It finds the landing point and the fielder
     * nearest it, presets a six for a landing beyond the boundary, and decides whether that
     * fielder can get under the ball.
     */
    private void bowlBall(boolean faceRight) {
        SoundPlayer.play(1, 0, false, 3);
        int aimAtStumps = 0;
        if (shotQualityFlag && gameMode != 5 && (deliveryType == 2 && faceRight || deliveryType == 1 && !faceRight
                || deliveryType == 6 && faceRight || deliveryType == 5 && !faceRight)) {
            aimAtStumps = 1;
        }
        if (aimAtStumps != 0) {
            // Time to the stumps' y, used to predict x there. A miss of more than 0.5 resets x
            // velocity so the ball passes 1.5 to the side it was heading (bowlPhase 3 or 2);
            // otherwise bowlPhase is 1.
            int time = FixedMath.divide(stumpsPos[1] - ballPosition[1], ballVelocity[1]);
            int arrivalX = ballPosition[0] + FixedMath.multiplySigned(time, ballVelocity[0]);
            int missX = arrivalX - stumpsPos[0];
            if ((missX < 0 ? -missX : missX) > FixedMath.parse("0.5")) {
                if (missX > 0) {
                    bowlPhase = 3;
                    int aimX = stumpsPos[0] + lowBallHeight;
                    ballVelocity[0] = aimX - ballPosition[0];
                    ballVelocity[0] = FixedMath.divide(ballVelocity[0], time);
                } else {
                    bowlPhase = 2;
                    int aimX = stumpsPos[0] - lowBallHeight;
                    ballVelocity[0] = aimX - ballPosition[0];
                    ballVelocity[0] = FixedMath.divide(ballVelocity[0], time);
                }
            } else {
                bowlPhase = 1;
            }
            stumpsArrivalTime = matchClock + FixedMath.divide(stumpsPos[1] - ballPosition[1], ballVelocity[1]);
            ballInPlay = true;
            if (stepCount == 0) {
                stepCount++;
            }
            return;
        }
        int angle = shotOffsets[shotZone] + randomRange(shotMinAngle[shotZone], shotMaxAngle[shotZone]);
        while (angle < 0) {
            angle += 16777217;
        }
        while (angle > 16777216) {
            angle -= 16777217;
        }
        // Mirrors the angle for the other hand: full range minus angle.
        if (faceRight) {
            angle = 16777216 - angle;
        }
        ballInPlay = true;
        ballVelocity[0] = -FixedMath.sin(angle);
        ballVelocity[0] = FixedMath.multiplySigned(ballVelocity[0], strokeSideX);
        ballVelocity[1] = -FixedMath.sin(angle + 4194304);
        ballVelocity[1] = FixedMath.multiplySigned(ballVelocity[1], strokeSideX);
        ballVelocity[2] = strokeSideY;
        // Time until the struck ball first reaches the ground.
        flightTime = computeSpinMagnitude();
        targetPos[0] = ballPosition[0] + FixedMath.multiplySigned(ballVelocity[0], flightTime);
        targetPos[1] = ballPosition[1] + FixedMath.multiplySigned(ballVelocity[1], flightTime);
        activeFielder = findNearestFielder(0, targetPos);
        VectorMath.subtract2(fielderOffset, targetPos, fielderPos[activeFielder]);
        int x = FixedMath.multiplySigned(targetPos[0], boundY);
        int y = FixedMath.multiplySigned(targetPos[1], highRange);
        int radius = FixedMath.multiply(x, x) + FixedMath.multiply(y, y);
        // A landing beyond the boundary ellipse presets the six before the ball arrives.
        if (radius >= 65536) {
            GameState.setPending(2, 32768);
            ballOutcome = 7;
            if (MainScreen.vibrateOn) {
                Application.display.vibrate(100);
            }
        } else {
            GameState.setPending(1, 32768);
            ballOutcome = 0;
        }
        int distanceToLanding = VectorMath.normalize2(fielderOffset, fielderOffset);
        VectorMath.scale2(fielderOffset, fielderOffset, fielderRunSpeed);
        // The fielder starts reactionTime after the stroke. The ball is catchable when that run
        // covers the distance to the landing point within 2.0 and the stroke is lofted, with
        // horizontal speed under twice the vertical. Example: 15.0 and 6.0 give 2.5, so it cannot
        // be caught; the perfect 5.0 and 0.75 give about 6.7.
        int runTime = flightTime - reactionTime;
        if (runTime < 0) {
            runTime = 0;
        }
        int runDistance = FixedMath.multiplySigned(runTime, fielderRunSpeed);
        int steepness = FixedMath.divide(strokeSideX, strokeSideY);
        // The fielder can reach a lofted ball before it lands.
        if (runDistance + 131072 >= distanceToLanding && steepness < 131072) {
            if (battingSide == 1) {
                GameState.setView(2);
            }
            playState = 1;
        } else {
            playState = 4;
        }
        if (fielderOffset[0] != 0 || fielderOffset[1] != 0) {
            GameState.setFielderAnim(1, directionIndex(fielderPos[activeFielder], fielderOffset));
        }
        if (stepCount == 0) {
            stepCount++;
        }
    }

    /**
     * Four-way facing for animations: 0 and 2 along the direction, 1 and 3 across it, with ties
     * going to along. In camera mode 1 the direction is measured against the line from
     * GameState.ballDirection to from instead of the world axes.
     */
    public static final int directionIndex(int[] from, int[] direction) {
        int across = direction[0];
        int along = direction[1];
        if (GameState.cameraMode == 1) {
            int[] view = new int[2];
            int[] side = new int[2];
            int[] unit = new int[2];
            VectorMath.subtract2(view, from, GameState.ballDirection);
            VectorMath.normalize2(view, view);
            VectorMath.normalize2(unit, direction);
            side[0] = view[1];
            side[1] = -view[0];
            across = VectorMath.dot2(side, unit);
            along = VectorMath.dot2(view, unit);
        }
        if (FixedMath.abs(across) > FixedMath.abs(along)) {
            if (across > 0) {
                return 3;
            }
            return 1;
        }
        if (along > 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Only the first stroke of a ball chooses shotZone and is judged. A second is counted and
     * ignored, and further ones return at once.
     */
    public final void recordStroke(int shot) {
        if (strokeCount >= 2) {
            return;
        }
        if (strokeCount == 0) {
            shotZone = shot;
            catchStamp = matchClock;
            dropStamp = catchStamp;
            shotFlag = judgeShot();
        }
        strokeCount++;
    }

    /**
     * Fielder ahead of the ball whose perpendicular distance is covered sooner than the ball
     * reaches their projection, at the fielders' running speed. It returns the earliest such fielder
     * and the intercept point, or -1.
     */
    private int findIntercept(int start, int[] outPos) {
        travelDir[0] = ballVelocity[0];
        travelDir[1] = ballVelocity[1];
        int speed = VectorMath.normalize2(travelDir, travelDir);
        int bestTime = 67108864;
        int nearest = -1;
        for (int i = start; i < 11; i++) {
            VectorMath.subtract2(toFielder, fielderPos[i], ballPosition);
            int along = VectorMath.dot2(toFielder, travelDir);
            if (along > 0) {
                int ballTime = FixedMath.divide(along, speed);
                VectorMath.scale2(alongPath, travelDir, along);
                VectorMath.subtract2(offPath, toFielder, alongPath);
                int fielderTime = FixedMath.divide(VectorMath.normalize2(offPath, offPath), fielderRunSpeed);
                if (ballTime > fielderTime) {
                    int time = FixedMath.max(ballTime, fielderTime);
                    if (bestTime > time) {
                        bestTime = time;
                        nearest = i;
                        VectorMath.add2(outPos, ballPosition, alongPath);
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Acts only in state 4: re-picks the fielder who can cut the ball off, or sends the nearest
     * one at the ball, and sets their running velocity.
     */
    public final void attemptCatch() {
        if (isStateReturn()) {
            int fielder = findIntercept(0, interceptPos);
            if (fielder != -1) {
                targetPos[0] = interceptPos[0];
                targetPos[1] = interceptPos[1];
            } else {
                fielder = findNearestFielder(0, ballPosition);
                targetPos[0] = ballPosition[0];
                targetPos[1] = ballPosition[1];
            }
            activeFielder = fielder;
            VectorMath.subtract2(fielderOffset, targetPos, fielderPos[activeFielder]);
            VectorMath.normalize2(fielderOffset, fielderOffset);
            VectorMath.scale2(fielderOffset, fielderOffset, fielderRunSpeed);
            GameState.setFielderAnim(1, directionIndex(fielderPos[activeFielder], fielderOffset));
            playState = 4;
        }
    }

    /**
     * Keeps the live ball in the current trail slot. Once it is 1.0 or more from the previous
     * point it opens the next slot, up to slot 119, after which the last slot keeps being
     * overwritten.
     */
    public final void recordPath() {
        pathHistory[pathCount][0] = ballPosition[0];
        pathHistory[pathCount][1] = ballPosition[1];
        pathHistory[pathCount][2] = ballPosition[2];
        int spacing = pathCount > 0 ? VectorMath.length2(pathHistory[pathCount], pathHistory[pathCount - 1])
                : 65536;
        if (spacing >= 65536) {
            pathCount = FixedMath.clamp(pathCount + 1, 0, 119);
            pathHistory[pathCount][0] = ballPosition[0];
            pathHistory[pathCount][1] = ballPosition[1];
            pathHistory[pathCount][2] = ballPosition[2];
        }
    }

    /**
     * Closed-form position of the ball the given time after release, from the snapshot, with no
     * stepping. Before the bounce, x adds half the swing acceleration times time² and z follows
     * gravity. After it, x continues at 0.9 of its speed plus spinKick, y at 0.9 (0.5 for the fast
     * ball's near bounce), and z from the reflected vertical speed.
     */
    public final void predictPosition(int time) {
        int height = prevPosSnap[2];
        int accel = this.verticalAccel;
        int vz = prevVel[2];
        int doubled = 2 * FixedMath.multiplySigned(accel, height);
        int squared = FixedMath.multiplySigned(vz, vz);
        // Time to the ground: the positive root of z0 + vz·t + a·t²/2 = 0. Example: z0 1.5, vz 0,
        // a -9.8 gives √29.4 / 9.8 ≈ 0.553.
        int bounceTime = FixedMath.divide(-vz - FixedMath.sqrt(squared - doubled), accel);
        int flight = FixedMath.min(time, bounceTime);
        int vxAtBounce = prevVel[0] + FixedMath.multiplySigned(flight, swingAccel);
        int vzAtBounce = prevVel[2] + FixedMath.multiplySigned(flight, this.verticalAccel);
        int halfSquared = FixedMath.multiply(flight, flight) >> 1;
        int swing = FixedMath.multiplySigned(halfSquared, swingAccel);
        predictedPos[0] = prevPosSnap[0] + FixedMath.multiplySigned(prevVel[0], flight) + swing;
        predictedPos[1] = prevPosSnap[1] + FixedMath.multiplySigned(prevVel[1], flight);
        int fall = FixedMath.multiplySigned(halfSquared, this.verticalAccel);
        predictedPos[2] = prevPosSnap[2] + FixedMath.multiplySigned(prevVel[2], flight) + fall;
        int afterBounce = time - bounceTime;
        if (afterBounce > 0) {
            int slowBounce = deliveryType == 0 && predictedPos[1] < 131072 ? 1 : 0;
            int halfAfter = afterBounce >> 1;
            int vxAfter = FixedMath.multiplySigned(vxAtBounce, friction) + spinKick;
            predictedPos[0] = predictedPos[0] + FixedMath.multiplySigned(vxAfter, afterBounce);
            int damping = slowBounce != 0 ? 32768 : friction;
            int vyAfter = FixedMath.multiplySigned(prevVel[1], damping);
            predictedPos[1] = predictedPos[1] + FixedMath.multiplySigned(vyAfter, afterBounce);
            int fallAfter = FixedMath.multiplySigned(halfAfter, this.verticalAccel);
            int bounce = slowBounce != 0 ? 65536 : bounceVector[0];
            // Reflected vertical speed plus half the gravity over the remaining time; multiplied
            // by that time it gives v·t + a·t²/2.
            int vzAfter = FixedMath.multiplySigned(-vzAtBounce, bounce) + fallAfter;
            predictedPos[2] = predictedPos[2] + FixedMath.multiplySigned(vzAfter, afterBounce);
        }
    }

    /**
     * Time from release until the ball's y reaches y. Before the bounce point it is a linear share
     * of the bounce time; after it, the rest is covered at 0.9 of the y speed. Example: release at
     * y -8.5, bounce at y 4.0 after 0.5, target y 0 gives 8.5 / 12.5 × 0.5 = 0.34.
     */
    private int timeToReach(int y) {
        int height = prevPosSnap[2];
        int accel = this.verticalAccel;
        int vz = prevVel[2];
        int doubled = 2 * FixedMath.multiplySigned(accel, height);
        int squared = FixedMath.multiplySigned(vz, vz);
        int bounceTime = FixedMath.divide(-vz - FixedMath.sqrt(squared - doubled), accel);
        int bounceY = prevPosSnap[1] + FixedMath.multiplySigned(prevVel[1], bounceTime);
        if (bounceY > y) {
            return FixedMath.multiplySigned(FixedMath.divide(y - prevPosSnap[1], bounceY - prevPosSnap[1]), bounceTime);
        }
        return bounceTime + FixedMath.divide(y - bounceY, FixedMath.multiplySigned(prevVel[1], friction));
    }

    public final void extrapolatePosition(int[] out, int y) {
        predictPosition(timeToReach(y));
        out[0] = predictedPos[0];
        out[1] = predictedPos[1];
        out[2] = predictedPos[2];
    }

    /**
     * Straight-line position at y from the live ball, ignoring gravity and bounces, with the
     * height taken as absolute. ballVelocity[1] must be nonzero.
     */
    public final void linearPosition(int[] out, int y) {
        int time = FixedMath.divide(y - ballPosition[1], ballVelocity[1]);
        out[0] = ballPosition[0] + FixedMath.multiplySigned(ballVelocity[0], time);
        out[1] = y;
        out[2] = ballPosition[2] + FixedMath.multiplySigned(ballVelocity[2], time);
        out[2] = FixedMath.abs(out[2]);
    }

    public final int randomLine() {
        return randomRange(0, 3);
    }

    /**
     * Draws a new delivery when ballsFaced[0] is a multiple of the bowler's predictability, and on
     * every ball in mode 5; otherwise it repeats nextFielder. Example with predictability 3: new
     * types at balls 0, 3 and 6, each bowled three times.
     */
    public final int chooseDeliveryType() {
        int ballCount = ballsFaced[0] % predictability[currentBowler];
        if (gameMode == 5) {
            ballCount = 0;
        }
        if (ballCount == 0) {
            nextFielder = fielderOrder[randomRange(0, fielderOrderCount - 1)];
        }
        return nextFielder;
    }

    /**
     * Succeeds when a draw from 0 to 100.0 falls below catchSkill. Example: skill 1.0 gives
     * catchSkill 92, about a 92 % chance.
     */
    public final boolean rollCatchChance() {
        int roll = randomRange(0, 6553600);
        if (roll < catchSkill) {
            return true;
        }
        return false;
    }

    public final boolean isLegalPlay() {
        return true;
    }

    public final void resetSpin() {
        spinReset = 32768;
    }

    /**
     * Draws driftOffset within ±0.375 × (1 - rating / 100). Example: rating 85 gives a factor of
     * 0.15 and a limit of about 0.056.
     */
    public final void computeDrift() {
        int factor = 65536 - (fieldingRatings[7] < 0 ? -(-fieldingRatings[7] << 16) : fieldingRatings[7] << 16) / 100;
        driftOffset = FixedMath.multiplySigned(spinDecay, factor);
        driftOffset = randomRange(-driftOffset, driftOffset);
    }

    /**
     * out = v - 2(n·v)n, the mirror of v in a surface with normal n; n must be a unit vector.
     */
    public static final void reflect(int[] out, int[] normal, int[] velocity) {
        reversedVelocity[0] = -velocity[0];
        reversedVelocity[1] = -velocity[1];
        int along = VectorMath.dot2(normal, reversedVelocity);
        VectorMath.scale2(out, normal, FixedMath.multiplySigned(along, 131072));
        VectorMath.add2(out, out, velocity);
    }

    /**
     * Reads a binary table: column count and row count as shorts, then for each column a UTF name
     * and a type byte (1 text, 2 byte), then the data column by column. Each column array is added
     * to vector in header order, and the names are returned. Any read error or unknown type
     * returns null.
     */
    public static final String[] loadCsv(String path, Vector vector) {
        InputStream resourceAsStream = null;
        try {
            // A missing resource gives a null stream, whose first read fails and ends in the null
            // return.
            resourceAsStream = Application.instance.getClass().getResourceAsStream(path);
            DataInputStream stream = new DataInputStream(resourceAsStream);
            short columnCount = stream.readShort();
            short rowCount = stream.readShort();
            String[] names = new String[columnCount];
            byte[] types = new byte[columnCount];
            for (int i = 0; i < columnCount; i++) {
                names[i] = stream.readUTF();
                types[i] = stream.readByte();
                switch (types[i]) {
                    case 1:
                        // Columns are allocated in header order, so vector index i matches
                        // names[i].
                        vector.addElement(new String[rowCount]);
                        break;
                    case 2:
                        vector.addElement(new byte[rowCount]);
                        break;
                    default:
                        throw new Exception(new StringBuffer()
                                .append("Error - unknown datatype in binary CSV file: ").append(types[i]).toString());
                }
            }
            // All rows of one column come before the next column.
            for (int i = 0; i < columnCount; i++) {
                switch (types[i]) {
                    case 1: {
                        String[] column = (String[]) vector.elementAt(i);
                        for (int row = 0; row < rowCount; row++) {
                            column[row] = stream.readUTF();
                        }
                        break;
                    }
                    case 2: {
                        byte[] column = (byte[]) vector.elementAt(i);
                        for (int row = 0; row < rowCount; row++) {
                            column[row] = stream.readByte();
                        }
                        break;
                    }
                    default:
                        throw new Exception(new StringBuffer()
                                .append("Error - unknown datatype in binary CSV file: ").append(types[i]).toString());
                }
            }
            return names;
        } catch (Exception e) {
            return null;
        } finally {
            if (resourceAsStream != null) {
                try {
                    resourceAsStream.close();
                } catch (Exception closeEx) {
                }
            }
        }
    }

    public static final byte[] getByteColumn(Vector vector, int i) {
        return (byte[]) vector.elementAt(i);
    }

    public static final String[] getStringColumn(Vector vector, int i) {
        return (String[]) vector.elementAt(i);
    }

    /**
     * Writes highestChallenge and the six done flags, the order loadProgress reads. Errors are
     * printed and swallowed, which can leave a partial record.
     */
    public final void saveProgress(DataOutputStream stream) {
        try {
            stream.writeInt(highestChallenge);
            for (int i = 0; i < 6; i++) {
                stream.writeBoolean(challengeDone[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads back what saveProgress wrote, in the same order.
     */
    public final void loadProgress(DataInputStream stream) throws IOException {
        try {
            highestChallenge = stream.readInt();
            for (int i = 0; i < 6; i++) {
                challengeDone[i] = stream.readBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Record read back by loadMatch in exactly this order: header fields, fixtureCount fixtures of
     * seven ints, batters, eleven statuses, bowler data, then per side the totals, 11 × 8 player
     * ints and 80 over pairs, then flags and batting order. Only fixtureCount changes the record's
     * length. Any change here must be mirrored in loadMatch.
     */
    public final void saveMatch(DataOutputStream stream) {
        try {
            stream.writeInt(currentChallenge);
            stream.writeInt(gameMode);
            stream.writeInt(battingSide);
            stream.writeInt(teamAIndex);
            stream.writeInt(teamBIndex);
            stream.writeBoolean(inningsEnded);
            stream.writeBoolean(inningsClosed);
            stream.writeInt(fixtureCount);
            for (int i = 0; i < fixtureCount; i++) {
                stream.writeInt(fixtureTeams[i][0]);
                stream.writeInt(fixtureTeams[i][1]);
                stream.writeInt(fixtureResults[i]);
                stream.writeInt(fixtureRuns[i][0]);
                stream.writeInt(fixtureRuns[i][1]);
                stream.writeInt(fixtureBalls[i][0]);
                stream.writeInt(fixtureBalls[i][1]);
            }
            stream.writeInt(fixtureIndex);
            stream.writeInt(currentBatters[0]);
            stream.writeInt(currentBatters[1]);
            for (int i = 0; i < 11; i++) {
                stream.writeInt(dismissalStatus[i]);
            }
            stream.writeInt(currentBowler);
            stream.writeInt(currentDelivery);
            stream.writeInt(maxBalls);
            stream.writeInt(wicketsLost);
            stream.writeInt(inningsNumber);
            for (int i = 0; i < 2; i++) {
                stream.writeInt(runsByTeam[i]);
                stream.writeInt(ballsFaced[i]);
                stream.writeInt(fours[i]);
                stream.writeInt(sixes[i]);
                stream.writeInt(wickets[i]);
                for (int j = 0; j < 11; j++) {
                    stream.writeInt(runsByBatter[i][j]);
                    stream.writeInt(ballsByBatter[i][j]);
                    stream.writeInt(foursByBatter[i][j]);
                    stream.writeInt(sixesByBatter[i][j]);
                    stream.writeInt(ballsBowled[i][j]);
                    stream.writeInt(wicketsByBowler[i][j]);
                    stream.writeInt(runsConceded[i][j]);
                    stream.writeInt(wicketsTaken[i][j]);
                }
                for (int j = 0; j < zoneRuns[i].length; j++) {
                    stream.writeInt(zoneRuns[i][j]);
                    stream.writeInt(zoneWickets[i][j]);
                }
            }
            stream.writeBoolean(canGetOut);
            stream.writeInt(currentFielderSide);
            for (int i = 0; i < orderIndex[0].length; i++) {
                stream.writeInt(orderIndex[0][i]);
                stream.writeInt(orderIndex[1][i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores a saveMatch record. currentChallenge is read first because startMode(1) rebuilds
     * that challenge before the saved values overwrite it. loadTeams and setInnings run before the
     * figures they would clear are read. With at most one player able to bat, play resumes at 15
     * when inningsEnded is set, at 13 otherwise; else at phase 1.
     */
    public final void loadMatch(DataInputStream stream) throws IOException {
        try {
            currentChallenge = stream.readInt();
            startMode(stream.readInt());
            int side = stream.readInt();
            loadTeams(stream.readInt(), stream.readInt());
            setInnings(side);
            inningsEnded = stream.readBoolean();
            inningsClosed = stream.readBoolean();
            fixtureCount = stream.readInt();
            for (int i = 0; i < fixtureCount; i++) {
                fixtureTeams[i][0] = stream.readInt();
                fixtureTeams[i][1] = stream.readInt();
                fixtureResults[i] = stream.readInt();
                fixtureRuns[i][0] = stream.readInt();
                fixtureRuns[i][1] = stream.readInt();
                fixtureBalls[i][0] = stream.readInt();
                fixtureBalls[i][1] = stream.readInt();
            }
            fixtureIndex = stream.readInt();
            currentBatters[0] = stream.readInt();
            currentBatters[1] = stream.readInt();
            int remaining = 0;
            for (int i = 0; i < 11; i++) {
                dismissalStatus[i] = stream.readInt();
                // Statuses 0 and 1 count players still able to bat, waiting or at the crease.
                if (dismissalStatus[i] == 0 || dismissalStatus[i] == 1) {
                    remaining++;
                }
            }
            // setInnings has just set currentDelivery to -1, so this rebuilds the delivery list
            // for the saved bowler. The saved currentDelivery read next then overwrites it.
            setBowlingDelivery(stream.readInt());
            currentDelivery = stream.readInt();
            maxBalls = stream.readInt();
            wicketsLost = stream.readInt();
            inningsNumber = stream.readInt();
            for (int i = 0; i < 2; i++) {
                runsByTeam[i] = stream.readInt();
                ballsFaced[i] = stream.readInt();
                fours[i] = stream.readInt();
                sixes[i] = stream.readInt();
                wickets[i] = stream.readInt();
                for (int j = 0; j < 11; j++) {
                    runsByBatter[i][j] = stream.readInt();
                    ballsByBatter[i][j] = stream.readInt();
                    foursByBatter[i][j] = stream.readInt();
                    sixesByBatter[i][j] = stream.readInt();
                    ballsBowled[i][j] = stream.readInt();
                    wicketsByBowler[i][j] = stream.readInt();
                    runsConceded[i][j] = stream.readInt();
                    wicketsTaken[i][j] = stream.readInt();
                }
                for (int j = 0; j < zoneRuns[i].length; j++) {
                    zoneRuns[i][j] = stream.readInt();
                    zoneWickets[i][j] = stream.readInt();
                }
            }
            canGetOut = stream.readBoolean();
            currentFielderSide = stream.readInt();
            for (int i = 0; i < orderIndex[0].length; i++) {
                orderIndex[0][i] = stream.readInt();
                orderIndex[1][i] = stream.readInt();
            }
            if (remaining <= 1) {
                if (inningsEnded) {
                    setPhase(15);
                } else {
                    setPhase(13);
                }
            } else {
                setPhase(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
