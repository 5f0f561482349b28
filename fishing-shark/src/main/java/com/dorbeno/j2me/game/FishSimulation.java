/*
 * Simulates up to 16 fish swimming, biting and fighting on the line, and keeps the scores, round
 * clock and fade timing that the play screen reads. update runs once per frame: it moves swimming,
 * biting and fleeing fish by velocity times Application.fp_deltatime in 16.16 fixed point, steers
 * the biting fish through its hook stages, then drives the game-state machine (bite search in
 * state 5, the tug-of-war in state 6) and the computer angler's timed catches. setState changes
 * state at once, while queueState changes it through a fade run by updateTransition, and update
 * does nothing while a fade is running. Per-fish data sits in parallel arrays indexed 0..count-1,
 * but the tables, scores and random generator are static and shared, so a FishSimulation must be
 * constructed before any static helper that draws random numbers.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.util.RandomGenerator;



import java.util.Vector;

final class FishSimulation {
    /**
     * Shared by every instance and every static helper; it stays null until the first constructor
     * call, so randomRange, randomWeight and initPlacements need a FishSimulation built first.
     */
    private static RandomGenerator random;
    /**
     * Game state, 10 until start or setState changes it; within this class only setState writes
     * it, and setState always tells the game screen.
     */
    public int state = 10;
    /**
     * Fixed-point time since the last setState, advanced in update only while no fade runs.
     */
    public int elapsed;
    /**
     * Turns the StartStrength percentage into 16.16: this is about 655, so a table value of 50
     * gives about 32750, close to 0.5.
     */
    private static int strengthScale = FixedPoint.stringToFP("0.01");
    private static final int spawnRangeX = FixedPoint.stringToFP("20.0");
    private static final int spawnMinY = FixedPoint.stringToFP("-4.0");
    private static final int spawnMaxY = FixedPoint.stringToFP("4.0");
    private static final int midDepth = FixedPoint.stringToFP("12.0");
    private static final int deepDepth = FixedPoint.stringToFP("18.0");
    private static final int minSwimSpeed = FixedPoint.stringToFP("0.8");
    private static final int maxSwimSpeed = FixedPoint.stringToFP("2.0");
    private static final int fleeSpeed = FixedPoint.stringToFP("5");
    private static final int fleeTimeMin = FixedPoint.stringToFP("3");
    private static final int fleeTimeMax = FixedPoint.stringToFP("5");
    /**
     * Bite distance to the lure, overwritten in tryBite by stage: 524288, 262144 or 131072, which
     * are 8.0, 4.0 and 2.0 in 16.16.
     */
    private static int noticeRange = 131072;
    /**
     * Horizontal walls where swimming fish are clamped and bounced back.
     */
    public static final int minX = FixedPoint.stringToFP("-21.0");
    public static final int maxX = FixedPoint.stringToFP("21.0");
    /**
     * Lower and upper y walls; for bonus fish the lower one is replaced by bonusMinY.
     */
    public static final int minY = FixedPoint.stringToFP("-18.0");
    public static final int maxY = FixedPoint.stringToFP("10.0");
    private static int bonusMinY = FixedPoint.stringToFP("12");
    /**
     * isNearSurface is true once the target's y is no more than this above GameScreen.anchor[1].
     */
    private static int surfaceRange = FixedPoint.stringToFP("4");
    /**
     * Spin rate in angle units per second: 800.0 in 16.16 is 52428800, about 3.1 turns of 16777216
     * units each.
     */
    private static final int spinSpeed = FixedPoint.stringToFP("800");
    /**
     * One row per fish type 0..5 with two lengths, which spawnFish scales by a random 0.4..1.0
     * into wobbleAmp; a type index must stay below the six rows.
     */
    public static int[][] fishSizes = {{FixedPoint.stringToFP("0.2"), FixedPoint.stringToFP("0.8")},
            {FixedPoint.stringToFP("0.3"), FixedPoint.stringToFP("0.9")},
            {FixedPoint.stringToFP("0.4"), FixedPoint.stringToFP("1.0")},
            {FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("1.1")},
            {FixedPoint.stringToFP("0.7"), FixedPoint.stringToFP("1.2")},
            {FixedPoint.stringToFP("0.9"), FixedPoint.stringToFP("1.3")}};
    private static int sizeScaleMin = FixedPoint.stringToFP("0.4");
    private static int sizeScaleMax = FixedPoint.stringToFP("1.0");
    /**
     * Body position x, y, z in 16.16; z is set to 0 at spawn and never moved here.
     */
    public int[][] positions = new int[16][3];
    /**
     * Mouth point of each fish, its position plus mouthOffset along the heading, rebuilt at the
     * end of every update; being static, every instance writes the same array.
     */
    public static int[][] drawPos = new int[16][3];
    /**
     * Velocity per second in 16.16; update multiplies it by the frame delta before adding it to
     * positions.
     */
    private int[][] velocity = new int[16][3];
    /**
     * Scaled size pair from fishSizes; the mouth sits wobbleAmp[1] + wobbleAmp[0] / 2 ahead of the
     * body position.
     */
    public int[][] wobbleAmp = new int[16][2];
    /**
     * Heading in 24-bit angle units, 16777216 to a turn, eased towards the velocity direction in
     * update.
     */
    public int[] angle = new int[16];
    /**
     * Extra rotation in angle units; it grows while the fish fights (2) or flees (5), then
     * finishes its current turn and settles at 0.
     */
    public int[] spin = new int[16];
    /**
     * Size factor in 16.16: 1.0 while biting or fighting, otherwise swinging between 0.5 and 1.0
     * with bobPhase.
     */
    public int[] bobScale = new int[16];
    private int[] bobPhase = new int[16];
    public int[] type = new int[16];
    /**
     * Per-fish state: 0 swimming, 1 drawn to the lure, 2 on the line during game state 6, 3 once
     * scored in game state 8, 5 fleeing.
     */
    public int[] fishState = new int[16];
    /**
     * Weight in sixteenths of the MinWeightLbs and MaxWeightLbs table unit, because randomWeight
     * shifts the table values left by 4.
     */
    private int[] weight = new int[16];
    /**
     * Countdown before a swimming fish may bite, reduced by Application.lastFrameTime rather than
     * the fixed-point delta.
     */
    private int[] delay = new int[16];
    /**
     * Fixed-point time left fleeing; at zero the fish returns to state 0 with a new random
     * velocity.
     */
    private int[] fleeTimer = new int[16];
    /**
     * Bonus fish draw a near-horizontal velocity every frame and use a higher floor; spawnFish
     * always sets it false.
     */
    private boolean[] bonus = new boolean[16];
    /**
     * Number of live fish; every loop here ignores slots at and above it.
     */
    public int count;
    /**
     * Fish on the lure or line, -1 for none; setState(6), isNearSurface, pullTarget and
     * getTargetWeight index arrays with it and need it set.
     */
    public int targetIndex;
    /**
     * During the fight, the x the target is pinned to before its shake is added; it drifts towards
     * 0.
     */
    public int hookTargetX;
    /**
     * Picks the reel key for presses: group 0, 1 or 2 reads key mask 8, 4 or 2; drawn again
     * whenever keyTimer runs out.
     */
    public int buttonGroup;
    /**
     * The fish's pull in 16.16, kept within 0..1.0; reaching 1.0 breaks the line.
     */
    private int strength;
    /**
     * Read from GameScreen.getBendRatio when the fight starts, and used only to pick the starting
     * tension.
     */
    private int tensionMax;
    /**
     * Line tension in 16.16, kept within 0..1.0; reaching 1.0 moves the game to state 12.
     */
    private int tension;
    /**
     * Reel animation phase, advanced by 16.0 per second and wrapped with a mask of numFrames in
     * 16.16 minus one, which wraps as a modulo only when numFrames is a power of two.
     */
    public int linePhase;
    /**
     * Fixed-point time until strength steps up and a new buttonGroup is drawn.
     */
    private int keyTimer;
    /**
     * Progress of the biting fish: 0 backing off, 1 and 4 approaching (4 for nibblerIndex), 2
     * backing off after a touch, 3 hooked and dashing, 5 nibbling.
     */
    public int hookStage;
    /**
     * Countdown used by hook stages 3 and 5.
     */
    private int stateTimer;
    /**
     * Touches left before the next touch hooks the fish: 0..3, or 6..8 for type 5.
     */
    private int hitsLeft;
    /**
     * Distance, 2.0..5.0, the fish backs away in stage 2 before it approaches again.
     */
    private int reelDistance;
    /**
     * Range of keyTimer between strength steps, one to three seconds.
     */
    private static int keyTimeMin = FixedPoint.stringToFP("1.0");
    private static int keyTimeMax = FixedPoint.stringToFP("3.0");
    /**
     * Shake of the target's x during the fight, picked between these by tension.
     */
    private static final int shakeMin = FixedPoint.stringToFP("2");
    private static final int shakeMax = FixedPoint.stringToFP("10");
    /**
     * Swimming or fleeing fish within this radius of the fighting fish are scared off each fight
     * frame.
     */
    private static final int scareRadius = FixedPoint.stringToFP("6");
    /**
     * Depth below GameScreen.anchor[1] chooses the fight splash: up to 14 head splash, up to 22
     * big splash, up to 25 medium splash, beyond that a ripple.
     */
    private static final int hitCloseRange = FixedPoint.stringToFP("14");
    private static final int hitMidRange = FixedPoint.stringToFP("22");
    private static final int hitFarRange = FixedPoint.stringToFP("25");
    /**
     * Seconds between fight splashes.
     */
    private static final int biteIntervalMin = FixedPoint.stringToFP("0.4");
    private static final int biteIntervalMax = FixedPoint.stringToFP("1.2");
    /**
     * Range of the starting tension, picked by tensionMax.
     */
    private static final int tensionStartMin = FixedPoint.stringToFP("0.2");
    private static final int tensionStartMax = FixedPoint.stringToFP("0.8");
    /**
     * Tension gained per second per unit of strength while the hold key is down.
     */
    private static final int tensionGain = FixedPoint.stringToFP("0.3");
    /**
     * Tension relief per press, scaled by 0.5..1.0 as strength falls from 1.0 to 0.
     */
    private static final int tensionDecay = FixedPoint.stringToFP("0.04");
    /**
     * Speed at which a biting fish backs off from the lure in stages 0 and 2.
     */
    private static final int retreatSpeed = FixedPoint.stringToFP("2");
    /**
     * Speed of a biting fish's approach in stages 1 and 4.
     */
    private static final int approachSpeed = FixedPoint.stringToFP("8");
    /**
     * Mouth distance from the lure at which stage 0 ends.
     */
    private static final int retreatDistance = FixedPoint.stringToFP("2");
    /**
     * Range from which reelDistance is drawn.
     */
    private static final int retryMin = FixedPoint.stringToFP("2");
    private static final int retryMax = FixedPoint.stringToFP("5");
    /**
     * Mouth distance at which an approaching fish touches the lure.
     */
    private static final int biteRange = FixedPoint.stringToFP("0.5");
    /**
     * Time a hooked fish dashes before it gets away.
     */
    private static final int escapeTime = FixedPoint.stringToFP("1.25");
    private static final int dashSpeed = FixedPoint.stringToFP("1.5");
    /**
     * Set as the stage 5 timer when the nibbler touches the lure.
     */
    private static final int nibbleTime = FixedPoint.stringToFP("1.5");
    /**
     * Per-type weight bounds from the MinWeightLbs and MaxWeightLbs columns; a column loadData
     * does not find leaves its array as it was.
     */
    private static short[] minWeights = null;
    private static short[] maxWeights = null;
    private static short[][] lureAttract = new short[5][];
    /**
     * Per-type fight values from fishdata; setState(6) and update index them by the target's type.
     */
    private static short[] startStrength = null;
    private static short[] strengthIncRate = null;
    private static short[] strengthDecRate = null;
    /**
     * Ten skill columns from fishermen; skills[5], the Skill6 column, sets each computer
     * placement's catch time.
     */
    private static short[][] skills = new short[10][];
    /**
     * Fisherman row for each placement; placement 0 holds -1 for the player.
     */
    private static short[] fishermanIds;
    /**
     * Per placement, a catch time from Skill6 computed in initPlacements; entry 0 stays 0.
     */
    private static int[] catchTimes;
    /**
     * Best catch weights, one row of slots per placement; addScore writes row 0 for the player and
     * row 1 for the opponent.
     */
    public static int[][] catches;
    public static int opponentTotal;
    public static int playerTotal;
    /**
     * Round of the timed mode, starting at 1; it sets the round bonus and shortens each round by 5
     * seconds.
     */
    public static int round;
    /**
     * Bonus that addScore adds to the score and then resets to 0.
     */
    public static int roundBonus;
    public static int roundTime;
    /**
     * Scratch output of GameScreen.projectPoint, read back as screen x and y.
     */
    private int[] hookPoint = new int[4];
    /**
     * Countdown to the next bubble, reset to 3..8 seconds.
     */
    private int bubbleTimer = FixedPoint.stringToFP("3.0");
    /**
     * Countdown to the next slot event, outside game mode 0.
     */
    private int eventTimer = FixedPoint.stringToFP("30.0");
    /**
     * Countdown to the computer angler's next catch.
     */
    private int spawnTimer = FixedPoint.stringToFP("40.0");
    /**
     * Fixed-point time left in the round in game mode 0; -1 marks that it has run out.
     */
    private static int timeLeft;
    /**
     * State that setState receives when the running fade ends; -1 until one is queued.
     */
    private static int pendingState;
    /**
     * 0 no fade, 1 fading in, 2 fading out before a queued state change.
     */
    public static int transitionMode;
    /**
     * Elapsed fade time, 0..16384, which is a quarter second in 16.16.
     */
    private static int transitionTime;
    /**
     * Fade level 0..1.0: it rises in mode 1, falls in mode 2 and stays 1.0 with no fade.
     */
    public static int transitionProgress;
    /**
     * Middle value of all placements' catch totals, recomputed by addScore.
     */
    private static int medianScore;
    /**
     * Reused buffer for the sorted totals, rebuilt only when the number of placements changes.
     */
    private static int[] sortedTotals;
    /**
     * Computer catch delay in seconds per ChaseScreen.currentStage, so the stage must stay within
     * 0..3.
     */
    private static int[] catchIntervalMin;
    private static int[] catchIntervalMax;
    /**
     * Fixed-point countdown to the next fight splash; starting at 0, the first fight frame
     * splashes at once.
     */
    private int biteTimer = 0;
    /**
     * System time in milliseconds when each group's held key last counted as a press; 0 means
     * never.
     */
    private long lastTapGroup0 = 0L;
    private long lastTapGroup2 = 0L;
    private long lastTapGroup1 = 0L;
    /**
     * Fish whose touches lead to hook stages 4 and 5 and a queued state 7; -1 for none.
     */
    public static int nibblerIndex;
    /** Camera height the play screen adds to its view offset. */
    public static final int offsetY = FixedPoint.stringToFP("-24.0");
    /** The play screen's catch log, a row of 50 per angler, and the catch counts of player and computer. */
    public static int[][] catchLog;
    public static int[][] catchCounts = new int[2][50];
    /** Index of the boss fish, -1 while there is none. */
    public static int bossFish = -1;
    /** Slot the event fish takes, -1 while none is chosen. */
    public static int chosenSlot = -1;
    /** Event slots: their number and which are taken (0 = free). */
    public int slotCount = 16;
    public int[] slotFree = new int[16];
    /**
     * Scratch vector from a fish point to GameScreen.bodyPos, rewritten several times per frame.
     */
    private int[] offset = new int[3];

    static {
        int[] limits = {40, 60, 80, 100, 100};
        fishermanIds = null;
        catchTimes = null;
        catches = null;
        opponentTotal = 0;
        playerTotal = 0;
        round = 1;
        roundBonus = 0;
        roundTime = 45;
        timeLeft = FixedPoint.stringToFP("0.0");
        pendingState = -1;
        // Starts in fade-in mode, so update does nothing until updateTransition ends the fade or
        // setState clears it.
        transitionMode = 1;
        transitionTime = 0;
        transitionProgress = 0;
        medianScore = 0;
        sortedTotals = null;
        // Later stages let the computer catch more often: 20..60 seconds at stage 0, 10..30 at
        // stage 3.
        catchIntervalMin = new int[]{20, 18, 15, 10};
        catchIntervalMax = new int[]{60, 40, 30, 30};
        nibblerIndex = -1;
    }

    // Only iArray is sorted, largest value first; the other arguments are ignored.
    public static void shellSort(int[] iArray, int[] auxArray, boolean descending, int[] auxArray2) {
        // Gap sequence length/2, length/4, ..., 1; each gap runs an insertion sort over every
        // stride. For [3, 9, 1, 7] gap 2 leaves it as is, and gap 1 swaps larger values left to
        // give [9, 7, 3, 1].
        for (int step = iArray.length / 2; step > 0; step /= 2) {
            for (int start = 0; start < step; start++) {
                int[] carried = null;
                int reverse = 0;
                int[] tieBreak = null;
                for (int pivot = start + step; pivot < iArray.length; pivot += step) {
                    for (int scan = pivot; scan >= step; scan -= step) {
                        int previous = scan - step;
                        // With reverse 0 and tieBreak null only the first test decides: the
                        // insertion stops once the element is no greater than the one a gap before
                        // it.
                        if ((reverse != 0 || iArray[scan] <= iArray[previous]) && (reverse == 0 || iArray[scan] >= iArray[previous])
                                && (reverse != 0 || tieBreak == null || iArray[scan] != iArray[previous] || tieBreak[scan] <= tieBreak[previous])
                                && (reverse == 0 || tieBreak == null || iArray[scan] != iArray[previous] || tieBreak[scan] >= tieBreak[previous])) {
                            break;
                        }
                        int swap = iArray[scan];
                        iArray[scan] = iArray[previous];
                        iArray[previous] = swap;
                        if (carried != null) {
                            int swap2 = carried[scan];
                            carried[scan] = carried[previous];
                            carried[previous] = swap2;
                        }
                        if (tieBreak != null) {
                            int swap3 = tieBreak[scan];
                            tieBreak[scan] = tieBreak[previous];
                            tieBreak[previous] = swap3;
                        }
                    }
                }
            }
        }
    }

    public FishSimulation() {
        // The generator is static, so each new instance reseeds the one all instances share, from
        // the low 32 bits of the clock.
        random = new RandomGenerator();
        int seed = (int) System.currentTimeMillis();
        random.setSeed(seed);
        // The tables are read again on every construction.
        loadData();
    }

    private static void loadData() {
        // loadCSV fills the vector with rows and returns the header names; each header that
        // matches a known name has its column copied out as shorts.
        Vector vector = new Vector<>();
        String[] columns = CSVLoader.loadCSV("/fishdata.bin", vector);
        for (int column = 0; column < columns.length; column++) {
            if (columns[column].compareTo("MinWeightLbs") == 0) {
                minWeights = CSVLoader.getCSVShortArray(vector, column);
                if (minWeights == null) {}
            } else if (columns[column].compareTo("MaxWeightLbs") == 0) {
                maxWeights = CSVLoader.getCSVShortArray(vector, column);
                if (maxWeights == null) {}
            } else if (columns[column].compareTo("Lure1_Attract_Per") == 0) {
                lureAttract[0] = CSVLoader.getCSVShortArray(vector, column);
                if (lureAttract[0] == null) {}
            } else if (columns[column].compareTo("Lure2_Attract_Per") == 0) {
                lureAttract[1] = CSVLoader.getCSVShortArray(vector, column);
                if (lureAttract[1] == null) {}
            } else if (columns[column].compareTo("Lure3_Attract_Per") == 0) {
                lureAttract[2] = CSVLoader.getCSVShortArray(vector, column);
                if (lureAttract[2] == null) {}
            } else if (columns[column].compareTo("Lure4_Attract_Per") == 0) {
                lureAttract[3] = CSVLoader.getCSVShortArray(vector, column);
                if (lureAttract[3] == null) {}
            } else if (columns[column].compareTo("Lure5_Attract_Per") == 0) {
                lureAttract[4] = CSVLoader.getCSVShortArray(vector, column);
                if (lureAttract[4] == null) {}
            } else if (columns[column].compareTo("StartStrength") == 0) {
                startStrength = CSVLoader.getCSVShortArray(vector, column);
                if (startStrength == null) {}
            } else if (columns[column].compareTo("StrengthIncRate") == 0) {
                strengthIncRate = CSVLoader.getCSVShortArray(vector, column);
                if (strengthIncRate == null) {}
            } else if (columns[column].compareTo("StrengthDecRate") == 0) {
                strengthDecRate = CSVLoader.getCSVShortArray(vector, column);
            }
        }
        // Rows are dropped once every needed column has been copied out.
        vector.removeAllElements();
        Vector fishermenRows = new Vector<>();
        String[] fishermenColumns = CSVLoader.loadCSV("/fishermen.bin", fishermenRows);
        for (int column = 0; column < fishermenColumns.length; column++) {
            if (fishermenColumns[column].compareTo("Skill1") == 0) {
                skills[0] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[0] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill2") == 0) {
                skills[1] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[1] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill3") == 0) {
                skills[2] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[2] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill4") == 0) {
                skills[3] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[3] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill5") == 0) {
                skills[4] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[4] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill6") == 0) {
                skills[5] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[5] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill7") == 0) {
                skills[6] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[6] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill8") == 0) {
                skills[7] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[7] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill9") == 0) {
                skills[8] = CSVLoader.getCSVShortArray(fishermenRows, column);
                if (skills[8] == null) {}
            } else if (fishermenColumns[column].compareTo("Skill10") == 0) {
                skills[9] = CSVLoader.getCSVShortArray(fishermenRows, column);
            }
        }
        fishermenRows.removeAllElements();
    }

    public static int randomRange(int min, int max) {
        // Masking the sign bit keeps the remainder non-negative, so the result spans min..max
        // inclusive: randomRange(2, 5) gives 2, 3, 4 or 5. max must be at least min, and max equal
        // to min - 1 divides by zero.
        return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    private static boolean randomBool() {
        // Tests the lowest bit of the next number.
        return (random.nextInt() & 1) == 1;
    }

    // angles are stored as 24-bit fractions of a full turn
    private static int randomAngle() {
        return random.nextInt() & 0xffffff;
    }

    public final void start() {
        // Clears the round clock before entering state 1.
        timeLeft = FixedPoint.stringToFP("0.0");
        setState(1);
    }

    public final void reset() {
        // Forgets all fish; their array entries stay and are overwritten by the next spawnFish
        // calls.
        count = 0;
        targetIndex = -1;
    }

    public final void setState(int state) {
        // Input and any fade are cleared, so a change made here takes effect at once and update
        // resumes on the next frame.
        BaseScreen.resetKeys();
        transitionTime = 0;
        transitionMode = 0;
        transitionProgress = 0;
        this.state = state;
        elapsed = 0;
        switch (this.state) {
            case 1:
                targetIndex = -1;
                break;
            case 6:
                // Fight start, which needs a valid targetIndex: strength starts from the table
                // percentage, tension between 0.2 and 0.8 by tensionMax, and the fish's x is saved
                // so update can shake it around hookTargetX.
                fishState[targetIndex] = 2;
                BaseScreen.prompts[2] = null;
                BaseScreen.prompts[3] = null;
                BaseScreen.prompts[4] = null;
                buttonGroup = randomRange(0, 2);
                strength = startStrength[type[targetIndex]] * strengthScale;
                tensionMax = GameScreen.getBendRatio();
                tension = FixedPoint.linearInterpolate(tensionMax, tensionStartMin, tensionStartMax);
                linePhase = 0;
                keyTimer = randomRange(keyTimeMin, keyTimeMax);
                hookTargetX = positions[targetIndex][0];
                break;
            case 8:
                fishState[targetIndex] = 3;
                // Scores the target's weight for the player, index 0.
                addScore(0, weight[targetIndex]);
                break;
            case 10:
                // Back in state 10, any target is released, which also clears the water effects.
                GameScreen.fishingState = 0;
                GameScreen.castTarget = null;
                if (targetIndex != -1) {
                    releaseFish(targetIndex);
                }
                break;
            default:
                break;
        }
        // Runs after the per-state setup, so the screen sees the new fields; it receives the new
        // state.
        GameApp.gameScreen.onEvent(state);
    }

    public final void update() {
        // The whole simulation is paused while a fade runs.
        if (transitionMode != 0) {
            return;
        }
        int delta = Application.fp_deltatime;
        elapsed += delta;
        int frameBudget = Application.fp_deltatime;
        for (int i = 0; i < count; i++) {
            // delay counts down in Application.lastFrameTime units and is clamped at 0; tryBite
            // needs it at 0.
            delay[i] = 0 > delay[i] - Application.lastFrameTime ? 0 : delay[i] - Application.lastFrameTime;
            switch (fishState[i]) {
                case 0:
                case 1:
                case 5: {
                    // Velocity is per second, so it is scaled by the frame delta with a 16.16
                    // multiply whose shift by 16 keeps the product in 16.16.
                    positions[i][0] += ((velocity[i][0] ^ frameBudget) & 0x8000000) != 0
                            ? -(int) ((long) -velocity[i][0] * frameBudget >> 16)
                            : (int) ((long) velocity[i][0] * frameBudget >> 16);
                    positions[i][1] += ((velocity[i][1] ^ frameBudget) & 0x8000000) != 0
                            ? -(int) ((long) -velocity[i][1] * frameBudget >> 16)
                            : (int) ((long) velocity[i][1] * frameBudget >> 16);
                    // Clamp to the wall and reverse the x velocity so the fish bounces.
                    if (positions[i][0] < minX) {
                        positions[i][0] = minX;
                        velocity[i][0] = -velocity[i][0];
                    }
                    if (positions[i][0] > maxX) {
                        positions[i][0] = maxX;
                        velocity[i][0] = -velocity[i][0];
                    }
                    int floor = bonus[i] ? bonusMinY : minY;
                    // The y bounces flip only velocity that still points through the wall, so a
                    // fish already heading back is not turned again.
                    if (positions[i][1] < floor && velocity[i][1] < 0) {
                        positions[i][1] = floor;
                        velocity[i][1] = -velocity[i][1];
                    }
                    if (positions[i][1] > maxY && velocity[i][1] > 0) {
                        positions[i][1] = maxY;
                        velocity[i][1] = -velocity[i][1];
                    }
                    // turn the fish towards its direction of travel
                    int heading = angleOf(velocity[i]);
                    int current = angle[i];
                    // Fleeing fish turn a full turn per second, others an eighth of a turn.
                    int turnRate = fishState[i] == 5 ? 16777216 : 2097152;
                    int turn = ((turnRate ^ Application.fp_deltatime) & 0x8000000) != 0
                            ? -(int) ((long) -turnRate * Application.fp_deltatime >> 16)
                            : (int) ((long) turnRate * Application.fp_deltatime >> 16);
                    boolean increasing = false;
                    // Wrap the gap into minus half to plus half a turn so the fish takes the
                    // shorter way: current 0xF00000 and heading 0x100000 give -0xE00000, wrapped
                    // to +0x200000, so it turns forward through 0.
                    int difference = heading - current;
                    if (difference < -8388608) {
                        difference += 16777216;
                    } else if (difference > 8388608) {
                        difference -= 16777216;
                    }
                    if (difference > 0) {
                        increasing = true;
                    }
                    boolean wasPast = current > heading;
                    int next;
                    if (increasing) {
                        next = current + turn;
                    } else {
                        next = current - turn;
                    }
                    // Snap to the heading once the step crosses it, so the turn never overshoots;
                    // next is masked only afterwards, so a step through 0 is not taken for a
                    // crossing.
                    if ((next > heading) != wasPast) {
                        next = heading;
                    }
                    angle[i] = next & 0xffffff;
                    break;
                }
                default:
                    break;
            }
            if (fishState[i] == 1) {
                // dirX and dirY become the unit vector from the body to the lure; at zero length
                // they stay unscaled.
                int hookStep = Application.fp_deltatime;
                offset[0] = GameScreen.bodyPos[0] - positions[i][0];
                offset[1] = GameScreen.bodyPos[1] - positions[i][1];
                offset[2] = GameScreen.bodyPos[2] - positions[i][2];
                int dirX = offset[0];
                int dirY = offset[1];
                int length;
                if ((length = FixedPoint.sqrt_bits((int) ((long) dirX * dirX >> 16) + (int) ((long) dirY * dirY >> 16))) > 0) {
                    dirX = (int) (((long) dirX << 16) / length);
                    dirY = (int) (((long) dirY << 16) / length);
                }
                int lureAngle = angleOf(offset);
                // Face the lure in every stage but the hooked dash.
                if (hookStage != 3) {
                    angle[i] = lureAngle;
                }
                // Mouth distance uses drawPos as left at the end of the previous frame.
                offset[0] = GameScreen.bodyPos[0] - drawPos[i][0];
                offset[1] = GameScreen.bodyPos[1] - drawPos[i][1];
                offset[2] = GameScreen.bodyPos[2] - drawPos[i][2];
                int mouthX = offset[0];
                int mouthY = offset[1];
                int mouthDistance = FixedPoint.sqrt_bits((int) ((long) mouthX * mouthX >> 16) + (int) ((long) mouthY * mouthY >> 16));
                switch (hookStage) {
                    case 0: {
                        // Back away from the lure until the mouth is retreatDistance away, then
                        // approach: stage 4 for the nibbler, stage 1 for others.
                        int speed = retreatSpeed;
                        velocity[i][0] = -(((dirX ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirX * speed >> 16)
                                : (int) ((long) dirX * speed >> 16));
                        velocity[i][1] = -(((dirY ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirY * speed >> 16)
                                : (int) ((long) dirY * speed >> 16));
                        positions[i][0] += ((velocity[i][0] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][0] * hookStep >> 16)
                                : (int) ((long) velocity[i][0] * hookStep >> 16);
                        positions[i][1] += ((velocity[i][1] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][1] * hookStep >> 16)
                                : (int) ((long) velocity[i][1] * hookStep >> 16);
                        if (mouthDistance >= retreatDistance) {
                            hookStage = 1;
                            if (i == nibblerIndex) {
                                hookStage = 4;
                            }
                        }
                        break;
                    }
                    case 1:
                    case 4: {
                        // A touch costs one hit while hits remain: a small ripple, a new back-off
                        // distance and stage 2, or stage 5 with nibbleTime for the nibbler. With
                        // none left the fish is hooked: a splash, a dash along the approach
                        // direction for escapeTime, and vibration if enabled.
                        if (mouthDistance < biteRange) {
                            GameScreen.projectPoint(hookPoint, drawPos[targetIndex]);
                            int screenX = hookPoint[0];
                            int screenY = hookPoint[1];
                            if (hitsLeft > 0) {
                                GameScreen.layers.spawnEffect(WaterEffects.EFFECT_RIPPLE_SMALL, screenX, screenY);
                                reelDistance = randomRange(retryMin, retryMax);
                                if (hookStage == 4) {
                                    hookStage = 5;
                                    stateTimer = nibbleTime;
                                } else {
                                    hookStage = 2;
                                }
                                hitsLeft--;
                                break;
                            }
                            GameScreen.layers.spawnEffect(WaterEffects.EFFECT_SPLASH_MEDIUM, screenX, screenY);
                            stateTimer = escapeTime;
                            int speed = dashSpeed;
                            velocity[i][0] = ((dirX ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirX * speed >> 16)
                                    : (int) ((long) dirX * speed >> 16);
                            velocity[i][1] = ((dirY ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirY * speed >> 16)
                                    : (int) ((long) dirY * speed >> 16);
                            hookStage = 3;
                            if (MainMenuScreen.vibrateOn) {
                                Application.display.vibrate(100);
                            }
                            break;
                        }
                        // Approach at approachSpeed, then rebuild the mouth point at once so the
                        // pass test below uses this frame's position.
                        int speed = approachSpeed;
                        velocity[i][0] = ((dirX ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirX * speed >> 16)
                                : (int) ((long) dirX * speed >> 16);
                        velocity[i][1] = ((dirY ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirY * speed >> 16)
                                : (int) ((long) dirY * speed >> 16);
                        positions[i][0] += ((velocity[i][0] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][0] * hookStep >> 16)
                                : (int) ((long) velocity[i][0] * hookStep >> 16);
                        positions[i][1] += ((velocity[i][1] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][1] * hookStep >> 16)
                                : (int) ((long) velocity[i][1] * hookStep >> 16);
                        // Mouth offset: wobbleAmp 0.4 and 0.9 give 0.9 + 0.2 = 1.1 ahead along
                        // angle; sinLut(angle + quarter turn) serves as the cosine.
                        int mouthOffset = wobbleAmp[i][1] + (wobbleAmp[i][0] >> 1);
                        int sideX = ((mouthOffset ^ FixedPoint.sinLut(angle[i] + 4194304)) & 0x8000000) != 0
                                ? -(int) ((long) -mouthOffset * FixedPoint.sinLut(angle[i] + 4194304) >> 16)
                                : (int) ((long) mouthOffset * FixedPoint.sinLut(angle[i] + 4194304) >> 16);
                        int sideY = ((mouthOffset ^ FixedPoint.sinLut(angle[i])) & 0x8000000) != 0
                                ? -(int) ((long) -mouthOffset * FixedPoint.sinLut(angle[i]) >> 16)
                                : (int) ((long) mouthOffset * FixedPoint.sinLut(angle[i]) >> 16);
                        drawPos[i][0] = positions[i][0] + sideX;
                        drawPos[i][1] = positions[i][1] + sideY;
                        offset[0] = GameScreen.bodyPos[0] - drawPos[i][0];
                        offset[1] = GameScreen.bodyPos[1] - drawPos[i][1];
                        offset[2] = GameScreen.bodyPos[2] - drawPos[i][2];
                        int toLureX = offset[0];
                        int toLureY = offset[1];
                        // stop at the lure once the mouth has passed it
                        if ((((toLureX ^ velocity[i][0]) & 0x8000000) != 0
                                ? -(int) ((long) -toLureX * velocity[i][0] >> 16)
                                : (int) ((long) toLureX * velocity[i][0] >> 16)) + (((toLureY ^ velocity[i][1]) & 0x8000000)
                                != 0 ? -(int) ((long) -toLureY * velocity[i][1] >> 16)
                                : (int) ((long) toLureY * velocity[i][1] >> 16)) <= 0) {
                            // Pin the mouth on the lure and move the body back by the same offset.
                            drawPos[i][0] = GameScreen.bodyPos[0];
                            drawPos[i][1] = GameScreen.bodyPos[1];
                            positions[i][0] = drawPos[i][0] - sideX;
                            positions[i][1] = drawPos[i][1] - sideY;
                        }
                        break;
                    }
                    case 2: {
                        // Back off until the mouth is reelDistance away, then approach for the
                        // next touch.
                        int speed = retreatSpeed;
                        velocity[i][0] = -(((dirX ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirX * speed >> 16)
                                : (int) ((long) dirX * speed >> 16));
                        velocity[i][1] = -(((dirY ^ speed) & 0x8000000) != 0 ? -(int) ((long) -dirY * speed >> 16)
                                : (int) ((long) dirY * speed >> 16));
                        positions[i][0] += ((velocity[i][0] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][0] * hookStep >> 16)
                                : (int) ((long) velocity[i][0] * hookStep >> 16);
                        positions[i][1] += ((velocity[i][1] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][1] * hookStep >> 16)
                                : (int) ((long) velocity[i][1] * hookStep >> 16);
                        if (mouthDistance >= reelDistance) {
                            hookStage = 1;
                        }
                        break;
                    }
                    case 3:
                        // Keeps the dash velocity while isHooked reports true; if the timer runs
                        // out first the fish gets away: it is released and state 13 opens a
                        // message box.
                        positions[i][0] += ((velocity[i][0] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][0] * hookStep >> 16)
                                : (int) ((long) velocity[i][0] * hookStep >> 16);
                        positions[i][1] += ((velocity[i][1] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][1] * hookStep >> 16)
                                : (int) ((long) velocity[i][1] * hookStep >> 16);
                        stateTimer -= hookStep;
                        if (stateTimer <= 0) {
                            releaseFish(i);
                            setState(13);
                            GameScreen.messageBox.clearText();
                            GameScreen.messageBox.formatText(GameScreen.titleFont, "" + MultiLingual.get(138) + "\n");
                            GameScreen.messageBox.formatText(GameScreen.textFont, "" + MultiLingual.get(135) + "");
                            GameScreen.messageBox.open();
                        }
                        break;
                    case 5:
                        // Drifts on its last velocity and asks for state 7 every frame; queueState
                        // ignores the repeats while that change is pending.
                        stateTimer -= hookStep;
                        positions[i][0] += ((velocity[i][0] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][0] * hookStep >> 16)
                                : (int) ((long) velocity[i][0] * hookStep >> 16);
                        positions[i][1] += ((velocity[i][1] ^ hookStep) & 0x8000000) != 0
                                ? -(int) ((long) -velocity[i][1] * hookStep >> 16)
                                : (int) ((long) velocity[i][1] * hookStep >> 16);
                        queueState(7);
                        break;
                    default:
                        break;
                }
            }
            if (fishState[i] == 5) {
                // When fleeTimer reaches zero the fish swims again with a new random heading.
                fleeTimer[i] -= frameBudget;
                if (fleeTimer[i] <= 0) {
                    fleeTimer[i] = 0;
                    fishState[i] = 0;
                    randomizeVelocity(i);
                }
            }
            if (fishState[i] == 2 || fishState[i] == 1) {
                bobScale[i] = 65536;
            } else {
                // Bob factor (sin + 1) / 4 + 0.5: sin 1.0 gives 65536 (1.0) and sin -1.0 gives
                // 32768 (0.5); the phase advances 3/8 of a turn per second.
                bobScale[i] = (FixedPoint.sinLut(bobPhase[i]) + 65536 >> 2) + 32768;
                bobPhase[i] += ((0x600000 ^ Application.fp_deltatime) & 0x8000000) != 0
                        ? -(int) (-6291456L * Application.fp_deltatime >> 16) : (int) (6291456L * Application.fp_deltatime >> 16);
                bobPhase[i] &= 0xffffff;
            }
            if (bonus[i]) {
                // Bonus fish draw a new velocity every frame, so their course is re-picked each
                // time.
                randomizeVelocity(i);
            }
            int spinStep = Application.fp_deltatime;
            boolean spinning = false;
            switch (fishState[i]) {
                case 2:
                case 5:
                    spinning = true;
                    break;
                default:
                    break;
            }
            if (spinning) {
                int turn = ((spinSpeed ^ spinStep) & 0x8000000) != 0 ? -(int) ((long) -spinSpeed * spinStep >> 16)
                        : (int) ((long) spinSpeed * spinStep >> 16);
                spin[i] += turn;
                spin[i] &= 0xffffff;
            } else if (spin[i] != 0) {
                // Outside fight and flight a spin keeps going at one turn per second until it
                // passes a full turn, then resets to 0.
                int turn = ((0x1000000 ^ spinStep) & 0x8000000) != 0 ? -(int) (-16777216L * spinStep >> 16)
                        : (int) (16777216L * spinStep >> 16);
                spin[i] += turn;
                if (spin[i] > 16777216) {
                    spin[i] = 0;
                }
            }
            // Mouth point for every fish, read by tryBite and by the next frame's hook stages.
            int mouthOffset = wobbleAmp[i][1] + (wobbleAmp[i][0] >> 1);
            drawPos[i][0] = positions[i][0] + (((mouthOffset ^ FixedPoint.sinLut(angle[i] + 4194304)) & 0x8000000) != 0
                    ? -(int) ((long) -mouthOffset * FixedPoint.sinLut(angle[i] + 4194304) >> 16)
                    : (int) ((long) mouthOffset * FixedPoint.sinLut(angle[i] + 4194304) >> 16));
            drawPos[i][1] = positions[i][1] + (((mouthOffset ^ FixedPoint.sinLut(angle[i])) & 0x8000000) != 0
                    ? -(int) ((long) -mouthOffset * FixedPoint.sinLut(angle[i]) >> 16)
                    : (int) ((long) mouthOffset * FixedPoint.sinLut(angle[i]) >> 16));
        }
        // Outside game mode 0, once GameScreen.playTime passes 1000: slot events run outside
        // states 10 and 8, the computer's catches outside state 10.
        if (MainMenuScreen.gameMode != 0) {
            if (GameScreen.playTime > 1000) {
                if (state != 10) {
                    if (state != 8) {
                        eventTimer -= Application.fp_deltatime;
                        // An event needs the player level or ahead, the opponent to have scored
                        // and a coin flip; until then the timer stays expired and the test repeats
                        // each frame.
                        if (eventTimer <= 0 && playerTotal >= opponentTotal && opponentTotal > 0 && randomRange(1, 100) > 50) {
                            GameScreen.chooseEmptySlot(1);
                            // Converts whole seconds 12..24 to 16.16; the sign test and the
                            // shifted value use separate draws, and the positive range always
                            // takes the second branch.
                            eventTimer = randomRange(12, 24) < 0 ? -(-randomRange(12, 24) << 16) : randomRange(12, 24) << 16;
                        }
                    }
                    spawnTimer -= Application.fp_deltatime;
                    if (spawnTimer <= 0) {
                        // Computer catch: a type 0 weight is announced and added for player 1.
                        int caughtWeight = randomWeight(0);
                        GameScreen.setStatusText("" + MultiLingual.get(27) + "" + caughtWeight);
                        addScore(1, caughtWeight);
                        int minDelay = catchIntervalMin[ChaseScreen.currentStage];
                        int maxDelay = catchIntervalMax[ChaseScreen.currentStage];
                        // A computer angler that is level or ahead slows to 45..60 seconds.
                        if (opponentTotal >= playerTotal) {
                            minDelay = 45;
                            maxDelay = 60;
                        }
                        spawnTimer = randomRange(minDelay, maxDelay) < 0 ? -(-randomRange(minDelay, maxDelay) << 16)
                                : randomRange(minDelay, maxDelay) << 16;
                        GameScreen.opponentCatchTimer = 0;
                    }
                }
            }
        } else if (timeLeft >= 0) {
            timeLeft -= Application.fp_deltatime;
        } else {
            // The round ran out: pin the clock at -1 and go back to round 1.
            timeLeft = -1;
            round = 1;
        }
        switch (state) {
            case 5:
                // Waiting: search for a biter only while none is chosen.
                if (targetIndex == -1) {
                    tryBite();
                }
                break;
            case 6: {
                int step = Application.fp_deltatime;
                // 16.0 per second; with numFrames 4 the mask is 0x3FFFF, wrapping the phase at
                // 4.0.
                linePhase += ((0x100000 ^ step) & 0x8000000) != 0 ? -(int) (-1048576L * step >> 16)
                        : (int) (1048576L * step >> 16);
                linePhase &= (GameScreen.reelSprite.numFrames < 0 ? -(-GameScreen.reelSprite.numFrames << 16)
                        : GameScreen.reelSprite.numFrames << 16) - 1;
                keyTimer -= step;
                fight: {
                    // Each keyTimer period the fish pulls harder by StrengthIncRate * 66, about
                    // 0.001 per table unit; at 1.0 the line breaks, the fish is released, state 13
                    // opens a message box and the labelled break skips the rest of the fight.
                    if (keyTimer <= 0) {
                        keyTimer = randomRange(keyTimeMin, keyTimeMax);
                        buttonGroup = randomRange(0, 2);
                        BaseScreen.prompts[2] = null;
                        BaseScreen.prompts[3] = null;
                        BaseScreen.prompts[4] = null;
                        strength += strengthIncRate[type[targetIndex]] * 66;
                        if (strength >= 65536) {
                            strength = 65536;
                            releaseFish(targetIndex);
                            setState(13);
                            GameScreen.messageBox.clearText();
                            GameScreen.messageBox.formatText(GameScreen.titleFont, "" + MultiLingual.get(86) + "\n");
                            GameScreen.messageBox.formatText(GameScreen.textFont, "" + MultiLingual.get(134) + "");
                            GameScreen.messageBox.open();
                            break fight;
                        }
                    }
                    boolean pressed = false;
                    // Key 16 held pulls the line tight: it raises tension and stops presses from
                    // relieving it.
                    boolean holding = BaseScreen.keysDown(16);
                    // A fresh press always counts; a held key also counts, at most once per 150
                    // ms, by the group's last tap time. The early break leaves pressed as
                    // keysPressed set it.
                    switch (buttonGroup) {
                        case 0:
                            if (BaseScreen.keysPressed(8)) {
                                pressed = true;
                            }
                            if (BaseScreen.keysDown(8)) {
                                long now = System.currentTimeMillis();
                                if (lastTapGroup0 != 0L && now - lastTapGroup0 <= 150L) {
                                    break;
                                }
                                lastTapGroup0 = now;
                                pressed = true;
                            }
                            break;
                        case 1:
                            if (BaseScreen.keysPressed(4)) {
                                pressed = true;
                            }
                            if (BaseScreen.keysDown(4)) {
                                long now = System.currentTimeMillis();
                                if (lastTapGroup1 != 0L && now - lastTapGroup1 <= 150L) {
                                    break;
                                }
                                lastTapGroup1 = now;
                                pressed = true;
                            }
                            break;
                        case 2:
                            if (BaseScreen.keysPressed(2)) {
                                pressed = true;
                            }
                            if (BaseScreen.keysDown(2)) {
                                long now = System.currentTimeMillis();
                                if (lastTapGroup2 != 0L && now - lastTapGroup2 <= 150L) {
                                    break;
                                }
                                lastTapGroup2 = now;
                                pressed = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (pressed) {
                        // Each press weakens the fish; without the hold key it also relieves 0.04
                        // * (2 - strength) / 2 of tension, so strength 0.5 gives 0.04 * 0.75 =
                        // 0.03.
                        strength -= strengthDecRate[type[targetIndex]] * 66;
                        if (strength <= 0) {
                            strength = 0;
                        }
                        if (!holding) {
                            int relief = ((tensionDecay ^ (131072 - strength >> 1)) & 0x8000000) != 0
                                    ? -(int) ((long) -tensionDecay * (131072 - strength >> 1) >> 16)
                                    : (int) ((long) tensionDecay * (131072 - strength >> 1) >> 16);
                            tension -= relief;
                            if (tension <= 0) {
                                tension = 0;
                            }
                        }
                    }
                    if (holding) {
                        // Holding raises tension by 0.3 * strength per second: strength 0.5 adds
                        // 0.15 each second.
                        int gain = ((tensionGain ^ strength) & 0x8000000) != 0 ? -(int) ((long) -tensionGain * strength >> 16)
                                : (int) ((long) tensionGain * strength >> 16);
                        if (!holding) {
                            gain >>= 2;
                        }
                        tension += ((gain ^ step) & 0x8000000) != 0 ? -(int) ((long) -gain * step >> 16)
                                : (int) ((long) gain * step >> 16);
                        if (tension > 65536) {
                            tension = 65536;
                        }
                    }
                    // Re-pin x to hookTargetX before shaking so shakes don't add up; the shake
                    // grows from 2 to 10 units per second with tension.
                    positions[targetIndex][0] = hookTargetX;
                    int shake = FixedPoint.linearInterpolate(tension, shakeMin, shakeMax);
                    positions[targetIndex][0] += ((randomRange(-shake, shake) ^ step) & 0x8000000) != 0
                            ? -(int) ((long) -randomRange(-shake, shake) * step >> 16)
                            : (int) ((long) randomRange(-shake, shake) * step >> 16);
                    int drift = FixedPoint.stringToFP("5");
                    // hookTargetX eases to 0 at 5 units per second and stops there without
                    // crossing.
                    if (hookTargetX > 0) {
                        hookTargetX -= ((drift ^ step) & 0x8000000) != 0 ? -(int) ((long) -drift * step >> 16)
                                : (int) ((long) drift * step >> 16);
                        hookTargetX = hookTargetX > 0 ? hookTargetX : 0;
                    } else if (hookTargetX < 0) {
                        hookTargetX += ((drift ^ step) & 0x8000000) != 0 ? -(int) ((long) -drift * step >> 16)
                                : (int) ((long) drift * step >> 16);
                        hookTargetX = hookTargetX < 0 ? hookTargetX : 0;
                    }
                    // The fighting fish faces between 1/8 and 3/8 of a turn, drawn again each
                    // frame.
                    angle[targetIndex] = randomRange(2097152, 6291456);
                    biteTimer -= step;
                    if (biteTimer <= 0) {
                        GameScreen.projectPoint(hookPoint, positions[targetIndex]);
                        int screenX = hookPoint[0];
                        int screenY = hookPoint[1];
                        int depth;
                        if ((depth = positions[targetIndex][1] - GameScreen.anchor[1]) <= hitCloseRange) {
                            GameScreen.layers.spawnFishHeadSplash(type[targetIndex], screenX, screenY);
                            boolean bigSplash;
                            // Types 0 and 1 splash on both sides only half the time, otherwise on
                            // one random side; larger types always on both.
                            if (type[targetIndex] < 2) {
                                bigSplash = randomBool();
                            } else {
                                bigSplash = true;
                            }
                            WaterEffects effects;
                            int kind;
                            if (bigSplash) {
                                GameScreen.layers.spawnEffect(WaterEffects.EFFECT_SPLASH_BIG_LEFT, screenX, screenY);
                                effects = GameScreen.layers;
                                kind = WaterEffects.EFFECT_SPLASH_BIG_RIGHT;
                            } else {
                                effects = GameScreen.layers;
                                if (randomBool()) {
                                    kind = WaterEffects.EFFECT_SPLASH_BIG_LEFT;
                                } else {
                                    kind = WaterEffects.EFFECT_SPLASH_BIG_RIGHT;
                                }
                            }
                            effects.spawnEffect(kind, screenX, screenY);
                        } else if (depth <= hitMidRange) {
                            GameScreen.layers.spawnEffect(randomBool() ? WaterEffects.EFFECT_SPLASH_BIG_LEFT : WaterEffects.EFFECT_SPLASH_BIG_RIGHT, screenX, screenY);
                        } else if (depth <= hitFarRange) {
                            GameScreen.layers.spawnEffect(WaterEffects.EFFECT_SPLASH_MEDIUM, screenX, screenY);
                        } else {
                            GameScreen.layers.spawnEffect(WaterEffects.EFFECT_RIPPLE_BIG, screenX, screenY);
                        }
                        biteTimer = randomRange(biteIntervalMin, biteIntervalMax);
                    }
                }
                // After a line break targetIndex is -1 and this is skipped; otherwise nearby fish
                // flee the fighting fish, which is in state 2 and unaffected, and full tension
                // moves to state 12.
                if (targetIndex != -1) {
                    scareNear(positions[targetIndex], scareRadius, false);
                    if (tension >= 65536) {
                        setState(12);
                    }
                }
                break;
            }
            default:
                break;
        }
        bubbleTimer -= Application.fp_deltatime;
        // Bubble in a random column 0..15, with a first argument drawn from 12..14.
        if (bubbleTimer <= 0) {
            int column = randomRange(0, 15);
            GameScreen.layers.spawnAtPoint(randomRange(12, 14), column);
            bubbleTimer = randomRange(3, 8) < 0 ? -(-randomRange(3, 8) << 16) : randomRange(3, 8) << 16;
        }
    }

    public final void queueState(int pendingState) {
        // A fade towards the same state is already running.
        if (transitionMode == 2 && FishSimulation.pendingState == pendingState) {
            return;
        }
        // Already in that state with no fade, so nothing to do; otherwise the request replaces any
        // pending one and starts the fade-out, and update pauses until updateTransition applies
        // it.
        if (transitionMode != 2 && state == pendingState) {
            return;
        }
        FishSimulation.pendingState = pendingState;
        transitionMode = 2;
    }

    public final void updateTransition() {
        if (transitionMode != 0) {
            // Advance and clamp to 0..16384, a quarter second; progress is time * 4, so 16384 maps
            // to 1.0. With fp_deltatime 4096 the fade takes four frames.
            transitionTime = transitionTime + Application.fp_deltatime < 0 ? 0
                    : transitionTime + Application.fp_deltatime > 16384 ? 16384 : transitionTime + Application.fp_deltatime;
            if (transitionMode == 1) {
                transitionProgress = ((transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16);
            } else {
                transitionProgress = 65536 - (((transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16));
            }
            // At the end a fade-out applies the queued state, and setState clears the mode; a
            // fade-in just ends.
            if (transitionTime >= 16384) {
                transitionTime = 0;
                if (transitionMode == 2) {
                    setState(pendingState);
                    return;
                }
                transitionMode = 0;
                return;
            }
        } else {
            transitionProgress = 65536;
        }
    }

    public static int sum(int[] array) {
        int total = 0;
        // A null array counts as 0.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                total += array[i];
            }
        }
        return total;
    }

    public static int countPositive(int[] array) {
        int total = 0;
        // A null array counts as 0; zero and negative entries are not counted.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                if (array[i] > 0) {
                    total++;
                }
            }
        }
        return total;
    }

    public static void initPlacements(int size, short[] counts, int slots) {
        // Placement 0 is the player (-1); then each fisherman id appears counts[id] times. The
        // counts must sum to at most size - 1, and unfilled entries stay id 0.
        fishermanIds = new short[size];
        fishermanIds[0] = -1;
        int next = 1;
        for (short id = 0; id < counts.length; id++) {
            for (int k = 0; k < counts[id]; k++) {
                fishermanIds[next++] = id;
            }
        }
        catchTimes = new int[size];
        catches = new int[size][slots];
        for (int k = 1; k < size; k++) {
            short id = fishermanIds[k];
            // Catch time (30 * (100 - Skill6) / 100 + 30) * 1000 minus up to 5000: Skill6 60 gives
            // (12 + 30) * 1000 = 42000, then 37000..42000.
            catchTimes[k] = (30 * (100 - skills[id][5]) / 100 + 30) * 1000 + (randomRange(0, 10000) - 10000 >> 1);
        }
        medianScore = 0;
    }

    public static void addScore(int player, int fishWeight) {
        // Mode 1 tracks totals and best catches and needs initPlacements first; other modes turn
        // the weight into points.
        if (MainMenuScreen.gameMode == 1) {
            if (player == 0) {
                playerTotal += fishWeight;
                GameScreen.setSelectedRank(fishWeight);
            } else {
                opponentTotal += fishWeight;
            }
            // keep the heaviest catches: replace the lightest one
            int[] best = catches[player];
            // Ties pick the first lightest slot; an empty row never changes, since no weight
            // exceeds Integer.MAX_VALUE.
            int lowest = Integer.MAX_VALUE;
            int lowestIndex = -1;
            for (int i = 0; i < best.length; i++) {
                if (best[i] < lowest) {
                    lowest = best[i];
                    lowestIndex = i;
                }
            }
            if (fishWeight > lowest) {
                best[lowestIndex] = fishWeight;
            }
            // Totals of every placement, sorted largest first; the median is the entry at length /
            // 2, so [90, 70, 50, 20, 10] gives 50, and with four totals the third largest is
            // taken.
            if (sortedTotals == null || sortedTotals.length != catches.length) {
                sortedTotals = new int[catches.length];
            }
            for (int i = 0; i < catches.length; i++) {
                sortedTotals[i] = sum(catches[i]);
            }
            shellSort(sortedTotals, null, false, null);
            medianScore = sortedTotals[catches.length / 2];
        } else {
            // The bonus is (round + 1) * 500 and the score gains weight * 10 plus that bonus: in
            // round 1 a weight of 37 adds 370 + 1000 = 1370.
            GameScreen.blinkPhase++;
            GameScreen.cursorX += fishWeight;
            GameScreen.setSelectedRank(fishWeight);
            roundBonus += (round + 1) * 500;
            GameScreen.score = (GameScreen.score += fishWeight * 10) + roundBonus;
            roundBonus = 0;
        }
    }

    public static void nextRound() {
        // Only a round ended with time on the clock advances; after expiry update has already
        // reset round to 1. Each round is 5 seconds shorter, so round 3 gets 45 - 10 = 35 seconds,
        // and from round 10 on the length is zero or less.
        if (timeLeft >= 0) {
            round++;
            GameScreen.difficulty = 90;
        }
        timeLeft = roundTime - 5 * (round - 1) < 0 ? -(-(roundTime - 5 * (round - 1)) << 16)
                : roundTime - 5 * (round - 1) << 16;
    }

    public static int getTimeLeft() {
        // Whole seconds, cut toward zero for negative values too, so the -1 marker reads 0.
        if (timeLeft < 0) {
            return -(-timeLeft >> 16);
        }
        return timeLeft >> 16;
    }

    public static void resetStats() {
        // Zeroes the player's score fields and catch row 0; catches must exist from initPlacements
        // first.
        GameScreen.blinkPhase = 0;
        GameScreen.score = 0;
        GameScreen.cursorX = 0;
        for (int i = 0; i < catches[0].length; i++) {
            catches[0][i] = 0;
        }
    }

    private static int randomWeight(int fishType) {
        // Table bounds times 16, inclusive: bounds 2 and 5 give a weight of 32..80.
        return randomRange(minWeights[fishType] << 4, maxWeights[fishType] << 4);
    }

    public static int weightClass(int fishWeight) {
        // Searches from type 5 down and stops at the first minimum, times 16, that the weight
        // reaches: if minWeights[5], [4] and [3] exceed 2 and minWeights[2] is 2, a weight of 40
        // gives 2.
        for (int i = 5; i > 0; i--) {
            if (fishWeight >= minWeights[i] << 4) {
                return i;
            }
        }
        return 0;
    }

    private void spawnFish(int fishType) {
        // Takes the next slot with no bound check, so count must be below 16; x lands within ±20
        // and y within ±4.
        int index = count++;
        type[index] = fishType;
        bonus[index] = false;
        positions[index][0] = randomRange(-spawnRangeX, spawnRangeX);
        positions[index][1] = randomRange(spawnMinY, spawnMaxY);
        positions[index][2] = 0;
        randomizeVelocity(index);
        // One random scale 0.4..1.0 sizes both wobbleAmp entries: type 0 (0.2, 0.8) at scale 0.5
        // gives 0.1 and 0.4.
        int scale = randomRange(sizeScaleMin, sizeScaleMax);
        wobbleAmp[index][0] = ((fishSizes[fishType][0] ^ scale) & 0x8000000) != 0
                ? -(int) ((long) -fishSizes[fishType][0] * scale >> 16)
                : (int) ((long) fishSizes[fishType][0] * scale >> 16);
        wobbleAmp[index][1] = ((fishSizes[fishType][1] ^ scale) & 0x8000000) != 0
                ? -(int) ((long) -fishSizes[fishType][1] * scale >> 16)
                : (int) ((long) fishSizes[fishType][1] * scale >> 16);
        // A new fish faces its direction of travel.
        angle[index] = angleOf(velocity[index]);
        spin[index] = 0;
        fleeTimer[index] = 0;
        bobScale[index] = 0;
        bobPhase[index] = randomAngle();
        fishState[index] = 0;
        weight[index] = randomWeight(fishType);
        // A new fish cannot bite until this 30..900 countdown reaches 0.
        delay[index] = randomRange(30, 900);
    }

    public final void spawnFishes(int fishType, int amount) {
        for (int i = 0; i < amount; i++) {
            // The test is on amount, not i, so in mode 1 a batch whose size divides by 3 is all
            // types 2 and 3: amount 6 gives six such fish.
            if (MainMenuScreen.gameMode == 1) {
                if (amount % 3 == 0) {
                    spawnFish(randomRange(2, 3));
                } else {
                    spawnFish(fishType);
                }
            } else if (GameScreen.spawnSpecialFish && count == 0) {
                GameScreen.spawnSpecialFish = false;
                spawnFish(5);
            } else {
                spawnFish(fishType);
            }
        }
    }

    private void randomizeVelocity(int index) {
        // Speed 0.8..2.0; bonus fish head along 0 or half a turn plus at most 35 angle units out
        // of 16777216 per turn, others in any direction. sinLut(heading + quarter turn) gives the
        // x part as a cosine.
        int speed = randomRange(minSwimSpeed, maxSwimSpeed);
        int heading;
        if (bonus[index]) {
            heading = ((randomBool() ? 8388608 : 0) + randomRange(-35, 35)) & 0xffffff;
        } else {
            heading = randomAngle();
        }
        velocity[index][0] = ((speed ^ FixedPoint.sinLut(heading + 4194304)) & 0x8000000) != 0
                ? -(int) ((long) -speed * FixedPoint.sinLut(heading + 4194304) >> 16)
                : (int) ((long) speed * FixedPoint.sinLut(heading + 4194304) >> 16);
        velocity[index][1] = ((speed ^ FixedPoint.sinLut(heading)) & 0x8000000) != 0
                ? -(int) ((long) -speed * FixedPoint.sinLut(heading) >> 16)
                : (int) ((long) speed * FixedPoint.sinLut(heading) >> 16);
        velocity[index][2] = 0;
    }

    private static int angleOf(int[] vector) {
        int x = vector[0];
        int y = vector[1];
        int length;
        // A zero vector gives angle 0.
        if ((length = FixedPoint.sqrt_bits((int) ((long) x * x >> 16) + (int) ((long) y * y >> 16))) == 0) {
            return 0;
        }
        // A quarter turn minus the arcsine of x / length gives the angle for the upper half;
        // negative y mirrors it, so (0, 1.0) gives 4194304 and (0, -1.0) gives 12582912.
        int result = 4194304 - FixedPoint.asinLut((int) (((long) x << 16) / length));
        if (y < 0) {
            result = -result & 0xffffff;
        }
        return result;
    }

    public final boolean isFishing() {
        return state == 6 || state == 7 || state == 8;
    }

    public final boolean isWaiting() {
        return state == 9 || state == 12;
    }

    public final boolean isNearSurface() {
        // Needs a valid targetIndex.
        return positions[targetIndex][1] - GameScreen.anchor[1] <= surfaceRange;
    }

    public final void pullTarget(int amount) {
        // Lowers the target's y, which shrinks the depth isNearSurface measures.
        positions[targetIndex][1] -= amount;
    }

    public final int getTargetWeight() {
        return weight[targetIndex];
    }

    private boolean tryBite() {
        // The first fish in index order that passes every test bites; update ignores the return
        // value.
        for (int i = 0; i < count; i++) {
            boolean bites;
            if (fishState[i] == 0 && delay[i] <= 0) {
                // Distance is measured from the lure to the fish's mouth point.
                int distance = FixedPoint.sqrt_bits((int) ((long) (GameScreen.bodyPos[0] - drawPos[i][0])
                        * (GameScreen.bodyPos[0] - drawPos[i][0]) >> 16)
                        + (int) ((long) (GameScreen.bodyPos[1] - drawPos[i][1]) * (GameScreen.bodyPos[1] - drawPos[i][1]) >> 16));
                if (ChaseScreen.currentStage == 0) {
                    noticeRange = 524288;
                } else if (ChaseScreen.currentStage == 1) {
                    noticeRange = 262144;
                } else {
                    noticeRange = 131072;
                }
                if (distance < noticeRange) {
                    int toLureX = GameScreen.bodyPos[0] - drawPos[i][0];
                    int toLureY = GameScreen.bodyPos[1] - drawPos[i][1];
                    // only fish swimming towards the lure can bite
                    if ((((toLureX ^ velocity[i][0]) & 0x8000000) != 0 ? -(int) ((long) -toLureX * velocity[i][0] >> 16)
                            : (int) ((long) toLureX * velocity[i][0] >> 16)) + (((toLureY ^ velocity[i][1]) & 0x8000000) != 0
                            ? -(int) ((long) -toLureY * velocity[i][1] >> 16) : (int) ((long) toLureY * velocity[i][1] >> 16)) > 0) {
                        // Chance 75 minus 10 per stage against a roll of 0..100 inclusive, so
                        // stage 0 bites on 75 of 101 rolls; every roll, hit or miss, resets delay
                        // to 30.
                        int chance = 75 - ChaseScreen.currentStage * 10;
                        int roll = randomRange(0, 100);
                        delay[i] = 30;
                        bites = roll < chance;
                    } else {
                        bites = false;
                    }
                } else {
                    bites = false;
                }
            } else {
                bites = false;
            }
            // The biter enters state 1 at hook stage 0, backing off; type 5 needs 6..8 touches
            // before it can be hooked.
            if (bites) {
                fishState[i] = 1;
                hookStage = 0;
                stateTimer = 0;
                if (type[i] == 5) {
                    hitsLeft = randomRange(6, 8);
                } else {
                    hitsLeft = randomRange(0, 3);
                }
                targetIndex = i;
                GameScreen.projectPoint(hookPoint, drawPos[i]);
                int screenX = hookPoint[0];
                int screenY = hookPoint[1];
                GameScreen.layers.spawnEffect(WaterEffects.EFFECT_RIPPLE_SMALL, screenX, screenY);
                return true;
            }
        }
        return false;
    }

    public final void scareNear(int[] center, int radius, boolean all) {
        int centerX = center[0];
        int centerY = center[1];
        // Squared distances in 16.16 are compared, so fish out of range need no square root; with
        // all true every swimming or fleeing fish flees.
        int radiusSquared = (int) ((long) radius * radius >> 16);
        for (int i = 0; i < count; i++) {
            switch (fishState[i]) {
                case 0:
                case 5: {
                    int dx = positions[i][0] - centerX;
                    int dy = positions[i][1] - centerY;
                    int distanceSquared = (((dx ^ dx) & 0x8000000) != 0 ? -(int) ((long) -dx * dx >> 16)
                            : (int) ((long) dx * dx >> 16)) + (((dy ^ dy) & 0x8000000) != 0
                            ? -(int) ((long) -dy * dy >> 16) : (int) ((long) dy * dy >> 16));
                    if (!all && distanceSquared > radiusSquared) {
                        break;
                    }
                    int length;
                    int dirX;
                    int dirY;
                    if ((length = FixedPoint.sqrt_bits(distanceSquared)) > 0) {
                        dirX = (int) (((long) dx << 16) / length);
                        dirY = (int) (((long) dy << 16) / length);
                    } else {
                        // A fish exactly at the centre flees along +x.
                        dirX = 65536;
                        dirY = 0;
                    }
                    velocity[i][0] = ((dirX ^ fleeSpeed) & 0x8000000) != 0 ? -(int) ((long) -dirX * fleeSpeed >> 16)
                            : (int) ((long) dirX * fleeSpeed >> 16);
                    velocity[i][1] = ((dirY ^ fleeSpeed) & 0x8000000) != 0 ? -(int) ((long) -dirY * fleeSpeed >> 16)
                            : (int) ((long) dirY * fleeSpeed >> 16);
                    fishState[i] = 5;
                    // Flee time is raised to 3..5 seconds but never shortened.
                    fleeTimer[i] = Math.max(fleeTimer[i], randomRange(fleeTimeMin, fleeTimeMax));
                    if (i == targetIndex) {
                        targetIndex = -1;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void releaseFish(int index) {
        if (index == -1) {
            return;
        }
        // A fish not yet scored swims off along +y at fleeSpeed, while a scored fish in state 3
        // keeps its state; releasing the target clears targetIndex and all water effects.
        if (fishState[index] != 3) {
            velocity[index][0] = 0;
            velocity[index][1] = fleeSpeed;
            fishState[index] = 5;
            fleeTimer[index] = fleeTimer[index] > randomRange(fleeTimeMin, fleeTimeMax) ? fleeTimer[index]
                    : randomRange(fleeTimeMin, fleeTimeMax);
        }
        if (targetIndex == index) {
            targetIndex = -1;
            GameScreen.layers.clearAll();
        }
    }

    public final int getStrength() {
        // 16.16, within 0..1.0.
        return strength;
    }

    public final int getTension() {
        return tension;
    }

    public final int getTensionMax() {
        return tensionMax;
    }

    public final boolean isHooked() {
        // True only during hook stage 3, while the caught fish dashes before escapeTime runs out.
        return targetIndex != -1 && fishState[targetIndex] == 1 && hookStage == 3;
    }

    public static String labelFor(int fishType) {
        // Localized name for types 0..5, an empty string for any other type.
        switch (fishType) {
            case 0:
                return "" + MultiLingual.get(85) + "";
            case 1:
                return "" + MultiLingual.get(84) + "";
            case 2:
                return "" + MultiLingual.get(83) + "";
            case 3:
                return "" + MultiLingual.get(82) + "";
            case 4:
                return "" + MultiLingual.get(80) + "";
            case 5:
                return "" + MultiLingual.get(81) + "";
            default:
                return "";
        }
    }
}
