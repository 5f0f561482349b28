/*
 * Runs the fish side of a fishing game: up to 18 fish, kept in parallel per-fish arrays, swim and
 * turn toward their heading, notice and strike a lure, fight a hooked line and flee, while
 * per-slot timers simulate rival catches and rank the totals. A driver calls update() each frame.
 * It moves every fish, advances the rival slots in game mode 1, and runs the hook check in state 5
 * or the line fight in state 6. updateTransition() fades between states that were queued with
 * queueState(). setState() runs each state's entry work: starting a fight, landing a catch or
 * releasing the hooked fish. Tuning tables come from two CSV resources, which the constructor
 * loads into static arrays. Most arithmetic is fixed point, where the code treats 0x10000 as 1.0
 * and 0x1000000 as a full turn of angle.
 */
package unnamed;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.util.RandomGenerator;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

public final class FishingGame {
    public static RandomGenerator          random;
    /**
     * Current game state, starting at 10. update() reacts to 5 and 6, isActiveState to 6 through
     * 8, and isEndState to 9 and 12. The fight code moves to 12 or 13 when the line snaps or the
     * fish escapes.
     */
    public int                             state      = 10; 
    public int                             elapsed;
    /**
     * Converts StartStrength entries into strength values. An entry of 50 gives about 0.5, half of
     * the 0x10000 at which the fish breaks free.
     */
    public static final int                strengthScale = FixedPoint.stringToFP("0.01");
    private static final int               maxStartSpeedX;
    private static final int               minSpeedY;
    private static final int               maxSpeedY;
    private static final int               minLureSpeedY;
    private static final int               maxLureSpeedY;
    private static final int               minSwimRate;
    private static final int               maxSwimRate;
    private static final int               hookPullRate;
    private static final int               minCatchDelay;
    private static final int               maxCatchDelay;
    public static final int                leftBound;
    public static final int                rightBound;
    public static final int                topBound;
    public static final int                bottomBound;
    public static final int                deepLimit;
    public static final int                nearDistance;
    private static final int               struggleRate;
    public static final int[][]            sizeScales;
    public static final int                minTurn;
    public static final int                maxTurn;
    /**
     * Per-fish arrays are parallel and indexed 0..fishCount-1 with room for 18 fish. spawnFish
     * does not check this limit, so callers must keep fishCount below it. Positions are x, y, z in
     * fixed point.
     */
    public int[][]                         fishPositions = new int[18][3];
    /**
     * Mouth point of each fish: its position pushed forward along its facing angle by its swim
     * step. updateFishes rebuilds it every frame. canBite, tryHook and updateLure measure the
     * distance to the lure from this point, not from the body position.
     */
    public static int[][]                  fishTargets = new int[18][3];
    public int[][]                         fishVelocities = new int[18][3];
    /**
     * Two sizes from sizeScales for the species, each scaled by a 0.7 to 1.0 roll. The mouth
     * offset is element 1 plus half of element 0.
     */
    public int[][]                         fishSwimStep = new int[18][2];
    public int[]                           fishAngles = new int[18];
    /**
     * Struggle animation phase on the 24-bit angle scale, advanced by updateStruggle.
     */
    public int[]                           fishStruggle = new int[18];
    /**
     * Bob scale: 0x10000 while striking or fighting, otherwise a sine between 0.5 and 1.0.
     */
    public int[]                           fishWobble = new int[18];
    public int[]                           fishPhaseSeed = new int[18];
    public int[]                           fishSpecies = new int[18];
    /**
     * Fish states used here: 0 swims freely, 1 is striking the lure, 2 is fighting the line, 3 is
     * landed, and 5 is fleeing until fishTimer runs out.
     */
    public int[]                           fishStates = new int[18];
    public int[]                           fishWeights = new int[18];
    /**
     * Time left before the fish may roll another bite. It counts down by Application.lastFrameTime
     * and is set to 30 after each bite roll.
     */
    public int[]                           fishCooldown = new int[18];
    /**
     * Flee countdown for state 5, counted in fp_deltatime units.
     */
    public int[]                           fishTimer = new int[18];
    public boolean[]                       fishIsTarget = new boolean[18];
    public int                             fishCount;
    /**
     * Index of the fish on the line, or -1. setState(6) and setState(8) use it without a check, so
     * a fish must be hooked before either call.
     */
    public int                             hookedIndex;
    public int                             targetSpecies;
    public int                             savedX;
    /**
     * Chooses the key the player must tap in the fight: 0 uses key code 8, 1 uses code 4 and 2
     * uses code 2. It is rerolled every reel interval.
     */
    public int                             swimMode;
    /**
     * Fish strength in fixed point. Reaching 0x10000 ends the fight with the fish escaping.
     */
    public int                             hookStrength;
    public int                             hookRating;
    /**
     * Line tension in fixed point. Reaching 0x10000 makes update() move to state 12.
     */
    public int                             lineTension;
    public int                             reelPhase;
    public int                             reelTimer;
    /**
     * Stage of the lure strike in updateLure: 0 backs off, 1 darts in, 2 backs off to a random
     * distance, and 3 is the final run.
     */
    public int                             fightPhase;
    public int                             runawayTimer;
    /**
     * Feints left before the final run: 6 to 8 for species 5, 0 to 3 for other species.
     */
    public int                             runCount;
    public int                             pullThreshold;
    public static final int                minReelInterval = FixedPoint.stringToFP("1.0");
    public static final int                maxReelInterval = FixedPoint.stringToFP("3.0");
    private static final int               minLineStep = FixedPoint.stringToFP("2");
    private static final int               maxLineStep = FixedPoint.stringToFP("10");
    private static final int               fightRadius = FixedPoint.stringToFP("6");
    private static final int               lureNearDistance = FixedPoint.stringToFP("14");
    private static final int               lureMidDistance = FixedPoint.stringToFP("22");
    private static final int               lureFarDistance = FixedPoint.stringToFP("25");
    private static final int               minNibbleDelay = FixedPoint.stringToFP("0.4");
    private static final int               maxNibbleDelay = FixedPoint.stringToFP("1.2");
    private static final int               tensionDecay = FixedPoint.stringToFP("0.2");
    private static final int               tensionMax = FixedPoint.stringToFP("0.8");
    private static final int               tensionGain = FixedPoint.stringToFP("0.2");
    private static final int               tensionLoss = FixedPoint.stringToFP("0.02");
    private static final int               escapeKick = FixedPoint.stringToFP("2");
    private static final int               fleeKick = FixedPoint.stringToFP("8");
    private static final int               landingSpeed = FixedPoint.stringToFP("2");
    private static final int               minPullSpeed = FixedPoint.stringToFP("2");
    private static final int               maxPullSpeed = FixedPoint.stringToFP("5");
    private static final int               minFightRate = FixedPoint.stringToFP("0.5");
    private static final int               runKick = FixedPoint.stringToFP("1.25");
    private static final int               dartKick = FixedPoint.stringToFP("1.5");
    public static short[]                  minWeights = null;
    public static short[]                  maxWeights = null;
    public static short[][]                lureAttractRates;
    public static short[]                  startStrengths = null;
    public static short[]                  strengthIncRates = null;
    public static short[]                  strengthDecRates = null;
    public static short[][]                skillTables;
    /**
     * Species of each rival slot. Slot 0 holds -1 and is the slot that landed catches are recorded
     * into.
     */
    private static short[] slotSpecies;
    private static int[]                   slotTimers;
    /**
     * Best catch weights per slot, kept by recordScore. rankSlots compares the row sums.
     */
    public static int[][]                  slotHistory;
    /**
     * catchUpSlots only simulates the part of GameLogic.timeLeft above this value.
     */
    public static int            timeThreshold;
    public int[]                           screenPos = new int[4];
    /**
     * Countdown to the next ambient water effect.
     */
    private int                            spawnTimer = FixedPoint.stringToFP("3.0");
    /**
     * Target state for a running fade-out, which setState receives when the fade completes.
     */
    public static int            pendingState;
    /**
     * 0 means no fade, 1 fades in, and 2 fades out and then switches state. update() does nothing
     * while this is non-zero.
     */
    public static int                      transitionMode;
    public static int          transitionTime;
    public static int       transitionAlpha;
    /**
     * 1-based position of slot 0's total in the largest-first ordering built by rankSlots.
     */
    public static int                      rankIndex;
    public static int                      medianValue;
    private static int[]                   sortedScores;

    static {
        maxStartSpeedX = FixedPoint.stringToFP("20.0");
        minSpeedY = FixedPoint.stringToFP("-8.0");
        maxSpeedY = FixedPoint.stringToFP("2.0");
        minLureSpeedY = FixedPoint.stringToFP("12.0");
        maxLureSpeedY = FixedPoint.stringToFP("18.0");
        minSwimRate = FixedPoint.stringToFP("0.5");
        maxSwimRate = FixedPoint.stringToFP("2.0");
        hookPullRate = FixedPoint.stringToFP("5");
        minCatchDelay = FixedPoint.stringToFP("3");
        maxCatchDelay = FixedPoint.stringToFP("5");
        leftBound = FixedPoint.stringToFP("-21.0");
        rightBound = FixedPoint.stringToFP("21.0");
        topBound = FixedPoint.stringToFP("-16.0");
        bottomBound = FixedPoint.stringToFP("18.0");
        deepLimit = FixedPoint.stringToFP("12");
        nearDistance = FixedPoint.stringToFP("4");
        struggleRate = FixedPoint.stringToFP("800");
        // One min/max size pair per species, so species indices 0..5 are valid for spawnFish.
        sizeScales = (new int[][] { new int[] { FixedPoint.stringToFP("0.4"), FixedPoint.stringToFP("0.6") }, new int[] { FixedPoint.stringToFP("0.7"), FixedPoint.stringToFP("0.8") }, new int[] { FixedPoint.stringToFP("0.8"), FixedPoint.stringToFP("0.9") }, new int[] { FixedPoint.stringToFP("0.9"), FixedPoint.stringToFP("1.1") }, new int[] { FixedPoint.stringToFP("1.1"), FixedPoint.stringToFP("1.2") }, new int[] { FixedPoint.stringToFP("1.2"), FixedPoint.stringToFP("1.4") } });
        minTurn = FixedPoint.stringToFP("0.7");
        maxTurn = FixedPoint.stringToFP("1.0");
        lureAttractRates = new short[5][];
        skillTables = new short[10][]; 
        int[] profileValues = { 40, 60, 80, 100, 100 };
        slotSpecies = null;
        slotTimers = null;
        slotHistory = (int[][]) null;
        timeThreshold = 30000; 
        pendingState = -1;
        // Starts in fade-in mode 1, so update() does nothing until that fade finishes or setState
        // runs.
        transitionMode = 1;
        transitionTime = 0;
        transitionAlpha = 0;
        rankIndex = 1; 
        medianValue = 0;
        sortedScores = null;
        cumulativeRates = new int[5];
    }

    /**
     * Row is the fisher (the species value of a rival slot) and column is the skill. Columns 0..4
     * weight the catch buckets, and column 5 sets the catch interval in nextSlotDelay.
     */
    public static final int skillValue(int fisher, int skill) {
        return skillTables[fisher][skill];
    }

    /**
     * Shell sort with gaps n/2, n/4, ... down to 1. It permutes others and extra in step with
     * values so the arrays stay paired. Despite the flag's name, false moves larger values earlier
     * and gives largest-first order, while true gives smallest-first. Equal values are then
     * ordered by others in the same direction. Example: values {3, 9, 5} with false become {9, 5,
     * 3}. Either companion array may be null.
     */
    public static final void sortParallel(int[] values, int[] others, boolean descending, int[] extra) {
        for(int gap = values.length / 2; gap > 0; gap /= 2)
            for(int start = 0; start < gap; start++) {
                sortGapPass(values, others, gap, start, descending, extra);
            }

    }

    /**
     * Insertion sort over the chain start, start+gap, start+2·gap, and so on. Each element is
     * swapped back one gap at a time until the pair test finds it in place.
     */
    private static void sortGapPass(int values[], int others[], int gap, int start, boolean descending, int extra[]) {
        for(int i = start + gap; i < values.length; i += gap) {
            for(int j = i; j >= gap; j -= gap) {
                int prev = j - gap;
                // stop once this pair is already in order (ties broken by the second array)
                if((descending || values[j] <= values[prev]) && (!descending || values[j] >= values[prev]) && (descending || others == null || values[j] != values[prev] || others[j] <= others[prev]) && (!descending || others == null || values[j] != values[prev] || others[j] >= others[prev]))
                    break;
                // Swaps values, extra and others at the same two indices so the rows stay aligned.
                int temp1 = values[j];
                values[j] = values[prev];
                values[prev] = temp1;
                if(extra != null) {
                    int temp2 = extra[j];
                    extra[j] = extra[prev];
                    extra[prev] = temp2;
                }
                if(others != null) {
                    int temp3 = others[j];
                    others[j] = others[prev];
                    others[prev] = temp3;
                }
            }

        }
    }

    /**
     * Reseeds the shared static generator from the clock and reloads every static table, replacing
     * any loaded by an earlier instance.
     */
    public FishingGame() {
        random = new RandomGenerator();
        int seed = (int)System.currentTimeMillis();
        random.setSeed(seed);
        loadConfigFiles();
    }

    private void loadConfigFiles() {
        Vector vector = new Vector();
        // Columns are matched by exact header text and unknown headers are skipped. A table whose
        // header is absent stays null, so later indexing into it throws a NullPointerException.
        String keys[] = CSVLoader.loadCSV("/fishdata.bin", vector);
        for(int i = 0; i < keys.length; i++)
            if(keys[i].compareTo("MinWeightLbs") == 0) {
                minWeights = CSVLoader.getCSVShortArray(vector, i);
                if(minWeights == null);
            } else
            if(keys[i].compareTo("MaxWeightLbs") == 0) {
                maxWeights = CSVLoader.getCSVShortArray(vector, i);
                if(maxWeights == null);
            } else
            if(keys[i].compareTo("Lure1_Attract_Per") == 0) {
                lureAttractRates[0] = CSVLoader.getCSVShortArray(vector, i);
                if(lureAttractRates[0] == null);
            } else
            if(keys[i].compareTo("Lure2_Attract_Per") == 0) {
                lureAttractRates[1] = CSVLoader.getCSVShortArray(vector, i);
                if(lureAttractRates[1] == null);
            } else
            if(keys[i].compareTo("Lure3_Attract_Per") == 0) {
                lureAttractRates[2] = CSVLoader.getCSVShortArray(vector, i);
                if(lureAttractRates[2] == null);
            } else
            if(keys[i].compareTo("Lure4_Attract_Per") == 0) {
                lureAttractRates[3] = CSVLoader.getCSVShortArray(vector, i);
                if(lureAttractRates[3] == null);
            } else
            if(keys[i].compareTo("Lure5_Attract_Per") == 0) {
                lureAttractRates[4] = CSVLoader.getCSVShortArray(vector, i);
                if(lureAttractRates[4] == null);
            } else
            if(keys[i].compareTo("StartStrength") == 0) {
                startStrengths = CSVLoader.getCSVShortArray(vector, i);
                if(startStrengths == null);
            } else
            if(keys[i].compareTo("StrengthIncRate") == 0) {
                strengthIncRates = CSVLoader.getCSVShortArray(vector, i);
                if(strengthIncRates == null);
            } else
            if(keys[i].compareTo("StrengthDecRate") == 0)
                strengthDecRates = CSVLoader.getCSVShortArray(vector, i);

        vector.removeAllElements();
        Vector fishermenVector = new Vector();
        // The ten Skill columns fill skillTables rows 0..9, one row per fisher.
        String fishermenKeys[] = CSVLoader.loadCSV("/fishermen.bin", fishermenVector);
        for(int i = 0; i < fishermenKeys.length; i++)
            if(fishermenKeys[i].compareTo("Skill1") == 0) {
                skillTables[0] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[0] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill2") == 0) {
                skillTables[1] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[1] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill3") == 0) {
                skillTables[2] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[2] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill4") == 0) {
                skillTables[3] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[3] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill5") == 0) {
                skillTables[4] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[4] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill6") == 0) {
                skillTables[5] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[5] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill7") == 0) {
                skillTables[6] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[6] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill8") == 0) {
                skillTables[7] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[7] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill9") == 0) {
                skillTables[8] = CSVLoader.getCSVShortArray(fishermenVector, i);
                if(skillTables[8] == null);
            } else
            if(fishermenKeys[i].compareTo("Skill10") == 0)
                skillTables[9] = CSVLoader.getCSVShortArray(fishermenVector, i);

        fishermenVector.removeAllElements();
    }

    /**
     * Inclusive range min..max. Masking the sign bit keeps the result at or above min for every
     * random value. max must not be below min-1, or the modulus is zero or negative.
     */
    public static final int randomRange(int min, int max) {
        // Example: randomRange(3, 8) takes a non-negative value modulo 6 and adds 3, giving 3..8.
        return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    public static final boolean randomBit() {
        if((random.nextInt() & 1) == 1)
            return true;
        else
            return false;
    }

    /**
     * Keeps the low 24 bits, which spans one full turn of the 0x1000000 angle scale.
     */
    public static final int nextRandomBits() {
        return random.nextInt() & 0xffffff;
    }

    public final void begin() {
        setState(1);
    }

    public final void reset() {
        clearFish();
    }

    /**
     * Entering any state cancels a running fade, clears key state and restarts elapsed. It then
     * runs the entry work for the new state and finally tells the game screen.
     */
    public final void setState(int newState) {
        BaseScreen.resetKeys();
        transitionTime = 0;
        transitionMode = 0; 
        transitionAlpha = 0;
        state = newState;
        elapsed = 0;
        switch(state) {
        case 1: // '\001'
            hookedIndex = -1;
            break;

        case 6: // '\006'
            startFight();
            break;

        case 8: // '\b'
            startLanding();
            break;

        case 10: // '\n'
            // Entering state 10 releases any fish still on the line so it swims away.
            if(hookedIndex != -1)
                releaseFish(hookedIndex);
            break;
        }
        GameApp.gameScreen.onStateEntered(newState);
    }

    public final void update() {
        // No simulation runs during a fade; updateTransition drives the fade meanwhile.
        if(transitionMode != 0)
            return;
        int frame = Application.fp_deltatime;
        elapsed += frame;
        // Fish move first, so the hook check and fight below see this frame's mouth points.
        updateFishes();
        if(GameSettings.gameMode == 1)
            updateSlots();
        switch(state) {
        case 5: // '\005'
            if(hookedIndex == -1)
                tryHook();
            break;

        case 6: // '\006'
            updateFight();
            if(hookedIndex != -1) {
                // The hooked fish's position pushes away free or fleeing fish within fightRadius
                // 6.0. force is false, so distant fish are left alone.
                scareFish(fishPositions[hookedIndex], fightRadius, false);
                if(lineTension >= 65536)
                    setState(12);
            }
            break;
        }
        
        spawnTimer -= Application.fp_deltatime;
        if(spawnTimer <= 0) {
            // Every 3 to 8 units, a random effect id 12 to 14 is attached to a random slot 0..17.
            int slotIndex = randomRange(0, 17);
            GameLogic.waterFx.attachEffect(randomRange(12, 14), slotIndex);
            // randomRange(3, 8) is never negative, so the shift branch runs and a separate 3..8
            // roll, shifted into whole fixed-point units, becomes the next delay.
            spawnTimer = randomRange(3, 8) < 0 ? -(-randomRange(3, 8) << 16) : randomRange(3, 8) << 16;
        }
    }

    /**
     * Ignores a request that matches the pending target, or, when no fade-out is running, the
     * current state. Otherwise it stores the target and starts fade-out mode 2, which
     * updateTransition completes by calling setState.
     */
    public final void queueState(int newState) {
        if(transitionMode == 2 && pendingState == newState)
            return;
        if(transitionMode != 2 && state == newState)
            return;
        pendingState = newState;
        transitionMode = 2; 
    }

    public final void updateTransition() {
        if(transitionMode != 0) {
            // Advances the fade clock, clamped to 0..16384, which is a quarter of 0x10000.
            transitionTime = transitionTime + Application.fp_deltatime >= 0 ? transitionTime + Application.fp_deltatime <= 16384 ? transitionTime + Application.fp_deltatime : 16384 : 0;
            // Alpha is four times the clock because 262144 is 4·0x10000; a clock of 8192 gives
            // 32768, or one half. Mode 1 rises from 0 to 0x10000, and other modes fall from
            // 0x10000 to 0.
            if(transitionMode == 1)
                transitionAlpha = ((transitionTime ^ 64 << 12) & 0x8000000) != 0 ? -(int)(-transitionTime * 262144L >> 16) : (int)(transitionTime * 262144L >> 16);
            else
                transitionAlpha = 0x10000 - (((transitionTime ^ 64 << 12) & 0x8000000) != 0 ? -(int)(-transitionTime * 262144L >> 16) : (int)(transitionTime * 262144L >> 16));
            if(transitionTime >= 16384) {
                transitionTime = 0;
                if(transitionMode == 2) {
                    // setState zeroes transitionMode, so a queued change is not followed by a
                    // fade-in.
                    setState(pendingState);
                    return;
                }
                transitionMode = 0;
            }
        } else {
            // Outside a fade the scene is fully visible.
            transitionAlpha = 0x10000;
        }
    }

    /**
     * Example: row totals {50, 80, 20} sort to {80, 50, 20}. That gives a medianValue of 50, and
     * slot 0's total of 50 gives a rankIndex of 2.
     */
    private static void rankSlots() {
        if(sortedScores == null || sortedScores.length != slotHistory.length)
            sortedScores = new int[slotHistory.length];
        for(int i = 0; i < slotHistory.length; i++)
            sortedScores[i] = sum(slotHistory[i]);

        // Slot 0's total is read before sorting, because the sort reorders sortedScores and keeps
        // no index mapping.
        int first = sum(slotHistory[0]);
        sortParallel(sortedScores, null, false, null);
        // Middle entry of the largest-first list; for an even count this is the smaller of the two
        // middle totals.
        medianValue = sortedScores[slotHistory.length / 2];
        // The first equal total wins, so a tie gives slot 0 the best of the tied positions.
        for(int i = 0; i < sortedScores.length; i++)
            if(first == sortedScores[i]) {
                rankIndex = i + 1;
                return;
            }

    }

    /**
     * A null array totals 0.
     */
    public static final int sum(int values[]) {
        int total = 0;
        if(values != null)
            for(int i = 0; i < values.length; i++)
                total += values[i];

        return total;
    }

    /**
     * Needs a non-null, non-empty array, because values[0] is read first.
     */
    public static final int max(int values[]) {
        int best = values[0];
        if(values != null)
            for(int i = 0; i < values.length; i++)
                if(values[i] > best)
                    best = values[i];

        return best;
    }

    public static final int countPositive(int values[]) {
        int count = 0;
        if(values != null)
            for(int i = 0; i < values.length; i++)
                if(values[i] > 0)
                    count++;

        return count;
    }

    /**
     * Fills slots from index 1 with each species repeated counts[species] times. Example: count 4
     * and counts {1, 2} give {-1, 0, 1, 1}. count must be at least 1 plus the sum of counts, and
     * any extra slots keep species 0.
     */
    public static final void initSlots(int count, short counts[], int historyLength) {
        slotSpecies = new short[count];
        slotSpecies[0] = -1;
        int index = 1;
        for(short species = 0; species < counts.length; species = (short)(species + 1))
            for(int k = 0; k < counts[species]; k++)
                slotSpecies[index++] = species;

        slotTimers = new int[count];
        slotHistory = new int[count][historyLength];
        // Slot 0 gets no timer, and updateSlots starts at slot 1, so slot 0 only changes through
        // recordCatch calls for it.
        for(int k = 1; k < count; k++)
            slotTimers[k] = nextSlotDelay(slotSpecies[k]);

        rankIndex = 1;
        medianValue = 0;
    }

    public static final int nextSlotDelay(int species) {
        int skill = skillValue(species, 5);
        // Skill 40 gives (30 + 30·60/100)·1000 = 48000, and (roll − 10000) >> 1 then subtracts
        // 0..5000, giving 43000..48000. Skill 100 gives 25000..30000.
        return (0x1e + (0x1e * (100 - skill)) / 100) * 1000 + (randomRange(0, 10000) - 10000 >> 1);
    }

    public final void updateSlots() {
        for(int i = 1; i < slotSpecies.length; i++) {
            // Timers run on Application.lastFrameTime, the same clock as the values from
            // nextSlotDelay.
            slotTimers[i] -= Application.lastFrameTime;
            if(slotTimers[i] <= 0) {
                slotTimers[i] = nextSlotDelay(slotSpecies[i]);
                // Builds a running total of skills 0..4. A zero skill adds nothing to the running
                // total, so its bucket repeats the previous cumulative and can never be chosen.
                for(int j = 0; j < 5; j++) {
                    int skill = skillValue(slotSpecies[i], j);
                    cumulativeRates[j] = skill;
                    if(j != 0)
                        cumulativeRates[j] += cumulativeRates[j - 1];
                }

                // With those totals, rolls 1..19 pick bucket 0, 20..49 pick bucket 1 and 50..99
                // pick bucket 3, while a roll of 100 picks nothing.
                int roll = randomRange(1, 100);
                int bucket = -1;
                int k = 0;
                // Picks the first bucket whose running total exceeds the roll. A roll at or above
                // the last total leaves bucket at -1, and no catch is made.
                do {
                    if(k >= 5)
                        break;
                    if(roll < cumulativeRates[k]) {
                        bucket = k;
                        if(skillValue(slotSpecies[i], bucket) == 0);
                        break;
                    }
                    k++;
                } while(true);
                // The bucket also indexes the weight tables, so a rival's catch weighs like that
                // species.
                if(bucket != -1)
                    recordCatch(i, bucket, rollWeight(bucket));
            }
        }

    }

    /**
     * Keeps the best values: replaces the first smallest entry if the new value beats it. Example:
     * {5, 0, 3} with 4 becomes {5, 4, 3}. An empty array is left unchanged, since no value exceeds
     * Integer.MAX_VALUE.
     */
    public static final void recordScore(int scores[], int value) {
        int minValue = 0x7fffffff;
        int minIndex = -1;
        for(int i = 0; i < scores.length; i++)
            if(scores[i] < minValue) {
                minValue = scores[i];
                minIndex = i;
            }

        if(value > minValue)
            scores[minIndex] = value;
    }

    /**
     * Mode 1 adds the weight to the slot's best list and re-ranks all slots. Other modes append it
     * to slot 0's list and add it to the round totals.
     */
    public final void recordCatch(int slot, int bucket, int weight) {
        if(GameSettings.gameMode == 1) {
            recordScore(slotHistory[slot], weight);
            // The old median is kept, so the info text refreshes only for slot 0 or when a rival
            // catch moves the median.
            int prevRank = medianValue;
            rankSlots();
            // On day 2 the text shows a single rival catch's weight instead of slot 0's total, and
            // only while the lure is beyond the cast range.
            if(GameSequence.day != 2) {
                if(slot == 0 || prevRank != medianValue)
                    GameLogic.updateInfoText(sum(slotHistory[0]));
            } else
            if(slot != 0 && GameLogic.lureOffY < -GameLogic.castRange)
                GameLogic.updateInfoText(weight);
            return;
        } else { 
            @SuppressWarnings("unused") int unusedA = 0, unusedB = 0, unusedC = 0;
            // Weights are stored in catch order in row 0, so roundCount must stay below that row's
            // length.
            slotHistory[0][GameLogic.roundCount] = weight;
            GameLogic.roundCount++;
            GameLogic.roundPoints += weight;
            // roundCatch is ten times the running point total: 3 catches weighing 40 total give
            // 400.
            GameLogic.roundCatch = GameLogic.roundPoints * 10;
            return;
        }
    }

    /**
     * Simulates the rival catches that would fall in the time above timeThreshold. Only slots
     * whose timer would expire within that gap take part.
     */
    public final void catchUpSlots()
    {
        int timeGap;
        if ((timeGap = GameLogic.timeLeft - timeThreshold) <= 0) {
            return;
        }
        for (int i = 1; i < slotSpecies.length; i++) {
            if (slotTimers[i] <= timeGap) {
                // Example: a gap of 60000, a timer of 10000 and a fresh delay of 45000 give 1 +
                // 50000/45000 = 2 catches. The delay is a new random roll, not the slot's stored
                // timer.
                int repeats = 1 + (timeGap - slotTimers[i]) / nextSlotDelay(slotSpecies[i]);
                for (int r = 0; r < repeats; r++) {
                    // Same cumulative bucket draw as updateSlots; slotTimers are not changed here.
                    for (int j = 0; j < 5; j++) {
                        int skill = skillValue(slotSpecies[i], j);
                        cumulativeRates[j] = skill;
                        if (j != 0) (cumulativeRates[j]) += (cumulativeRates[j - 1]);
                    }
                    int roll = randomRange(1, 100);
                    int bucket = -1;
                    for (int k = 0; k < 5; k++) {
                        if (roll < cumulativeRates[k]) {
                            bucket = k;
                            break;
                        }
                    }
                    if (bucket != -1) {
                        recordCatch(i, bucket, rollWeight(bucket));
                    }
                }

            }
        }
    }
   
    /**
     * Weights are scaled by 16, so table entries of 2 and 5 give a weight of 32..80 inclusive.
     */
    public static final int rollWeight(int species) {
        return randomRange(minWeights[species] * 16, maxWeights[species] * 16);
    }

    /**
     * Scans classes 5 down to 1 and returns the first whose minimum, scaled by 16, the weight
     * reaches, or class 0 otherwise. Example: with minWeights[4] = 5 and minWeights[3] = 4, a
     * weight of 70 is below 80 but reaches 64, giving class 3.
     */
    public static final int weightClass(int weight) {
        for(int i = 5; i > 0; i--)
            if(weight >= minWeights[i] * 16)
                return i;

        return 0;
    }

    public final void spawnFish(int species) {
        // Appends without a bound check; fishCount must be below 18.
        int fish = fishCount++;
        fishSpecies[fish] = species;
        boolean isTarget = false;
        // Only in game mode 1 do fish of targetSpecies start deep (y 12..18) and later stay below
        // deepLimit in clampFish. Other fish start at y −8..2.
        if(GameSettings.gameMode == 1 && species == targetSpecies)
            isTarget = true;
        fishIsTarget[fish] = isTarget;
        fishPositions[fish][0] = randomRange(-maxStartSpeedX, maxStartSpeedX);
        if(isTarget)
            fishPositions[fish][1] = randomRange(minLureSpeedY, maxLureSpeedY);
        else
            fishPositions[fish][1] = randomRange(minSpeedY, maxSpeedY);
        fishPositions[fish][2] = 0;
        initFishVelocity(fish);
        int speed = randomRange(minTurn, maxTurn);
        // Fixed-point product of each size and the speed roll: the 64-bit product shifted right by
        // 16.
        fishSwimStep[fish][0] = ((sizeScales[species][0] ^ speed) & 0x8000000) != 0 ? -(int)((long)-sizeScales[species][0] * speed >> 16) : (int)((long)sizeScales[species][0] * speed >> 16);
        fishSwimStep[fish][1] = ((sizeScales[species][1] ^ speed) & 0x8000000) != 0 ? -(int)((long)-sizeScales[species][1] * speed >> 16) : (int)((long)sizeScales[species][1] * speed >> 16);
        // Facing starts aligned with the velocity, so updateFishSpeed has nothing to turn on the
        // first frame.
        fishAngles[fish] = angleOf(fishVelocities[fish]);
        fishStruggle[fish] = 0;
        fishTimer[fish] = 0;
        fishWobble[fish] = 0;
        // A random wobble phase keeps fish from bobbing in step.
        fishPhaseSeed[fish] = nextRandomBits();
        fishStates[fish] = 0;
        fishWeights[fish] = rollWeight(species);
        // Starting bite cooldown of 30..900 frame-time units.
        fishCooldown[fish] = randomRange(30, 0x384);
    }

    /**
     * Speed is 0.5 to 2.0 along a heading chosen by phase.
     */
    public final void initFishVelocity(int fish) {
        int speed = randomRange(minSwimRate, maxSwimRate);
        int phase;
        if(fishIsTarget[fish]) {
            // Target fish head within 16 angle units of 0 or of half a turn (0x800000), so they
            // swim almost level, to the left or the right.
            int jitterSign = randomBit() ? 0x800000 : 0;
            int jitter = jitterSign + randomRange(-16, 16);
            phase = jitter & 0xffffff;
        } else {
            phase = nextRandomBits();
        }
        // x comes from sinLut shifted a quarter turn and y from sinLut, both times the speed; z is
        // flat.
        fishVelocities[fish][0] = ((speed ^ FixedPoint.sinLut(phase + 0x400000)) & 0x8000000) != 0 ? -(int)((long)-speed * FixedPoint.sinLut(phase + 0x400000) >> 16) : (int)((long)speed * FixedPoint.sinLut(phase + 0x400000) >> 16);
        fishVelocities[fish][1] = ((speed ^ FixedPoint.sinLut(phase)) & 0x8000000) != 0 ? -(int)((long)-speed * FixedPoint.sinLut(phase) >> 16) : (int)((long)speed * FixedPoint.sinLut(phase) >> 16);
        fishVelocities[fish][2] = 0;
    }

    /**
     * Heading of a 2D vector on the 24-bit turn scale, or 0 for a zero vector.
     */
    public final int angleOf(int vector[]) {
        int vx = vector[0];
        int vy = vector[1];
        int len;
        if((len = FixedPoint.sqrt_bits((((vx ^ vx) & 0x8000000) != 0 ? -(int)((long)-vx * vx >> 16) : (int)((long)vx * vx >> 16)) + (((vy ^ vy) & 0x8000000) != 0 ? -(int)((long)-vy * vy >> 16) : (int)((long)vy * vy >> 16)))) == 0)
            return 0;
        // A quarter turn minus asinLut of the normalised x picks the angle in the upper half-turn
        // whose x part matches the vector.
        int angle = 0x400000 - FixedPoint.asinLut((int)(((long)vx << 16) / (long)len));
        // A negative y mirrors the angle into the other half-turn, matching the sinLut(angle) used
        // for y elsewhere.
        if(vy < 0)
            angle = -angle & 0xffffff;
        return angle;
    }

    /**
     * Only species 0 and 1 are spawned this way.
     */
    public final void spawnFishes(int count) {
        for(int i = 0; i < count; i++)
            spawnFish(randomRange(0, 1));

    }

    /**
     * Drops all fish by count only; the array contents are overwritten by later spawns.
     */
    public final void clearFish() {
        fishCount = 0;
        hookedIndex = -1;
    }

    /**
     * x is clamped to ±21.0 and bounces. For y only the velocity flips, and only when still
     * heading outward, so a fish may sit past the edge for a frame before turning back.
     */
    private void clampFish(int fish) {
        if(fishPositions[fish][0] < leftBound) {
            fishPositions[fish][0] = leftBound;
            fishVelocities[fish][0] = -fishVelocities[fish][0];
        }
        if(fishPositions[fish][0] > rightBound) {
            fishPositions[fish][0] = rightBound;
            fishVelocities[fish][0] = -fishVelocities[fish][0];
        }
        // Target fish bounce at deepLimit 12.0 instead of topBound −16.0, so they stay in the deep
        // band.
        int limit = fishIsTarget[fish] ? deepLimit : topBound;
        if(fishPositions[fish][1] < limit && fishVelocities[fish][1] < 0)
            fishVelocities[fish][1] = -fishVelocities[fish][1];
        if(fishPositions[fish][1] > bottomBound && fishVelocities[fish][1] > 0)
            fishVelocities[fish][1] = -fishVelocities[fish][1];
    }

    /**
     * A bite needs a free fish off cooldown, its mouth near the lure, the lure ahead of it and a
     * successful chance roll.
     */
    private boolean canBite(int fish) {
        if(fishStates[fish] != 0)
            return false;
        if(fishCooldown[fish] > 0)
            return false;
        int dist;
        // The mouth-to-lure distance must be under 131072, twice 0x10000.
        if((dist = FixedPoint.sqrt_bits((int)((long)(GameLogic.lureTarget[0] - fishTargets[fish][0]) * (long)(GameLogic.lureTarget[0] - fishTargets[fish][0]) >> 16) + (int)((long)(GameLogic.lureTarget[1] - fishTargets[fish][1]) * (long)(GameLogic.lureTarget[1] - fishTargets[fish][1]) >> 16))) < 131072) {
            int dx = GameLogic.lureTarget[0] - fishTargets[fish][0];
            int dy = GameLogic.lureTarget[1] - fishTargets[fish][1];
            int facing;
            // A positive dot product of the offset to the lure and the velocity means the lure is
            // ahead of the fish.
            if((facing = (((dx ^ fishVelocities[fish][0]) & 0x8000000) != 0 ? -(int)((long)-dx * fishVelocities[fish][0] >> 16) : (int)((long)dx * fishVelocities[fish][0] >> 16)) + (((dy ^ fishVelocities[fish][1]) & 0x8000000) != 0 ? -(int)((long)-dy * fishVelocities[fish][1] >> 16) : (int)((long)dy * fishVelocities[fish][1] >> 16))) > 0) {
                int gear = GameLogic.getGear(3);
                // The chance is the lure's attract rate for the species plus 10. A rate of 25
                // gives 35, so rolls 0..34 succeed (35 in 100).
                int chance = lureAttractRates[gear][fishSpecies[fish]] + 10;
                int roll = randomRange(0, 99);
                // The cooldown is set whether or not the roll succeeds, so a fish rolls at most
                // once per 30 units while the lure stays in front.
                fishCooldown[fish] = 30;
                // Game mode 0 bites on 99 of 100 rolls.
                if(GameSettings.gameMode == 0)
                    chance = 99;
                if(roll < chance)
                    return true;
            }
        }
        return false;
    }

    /**
     * Needs hookedIndex to be set.
     */
    private void startFight() {
        fishStates[hookedIndex] = 2;
        swimMode = randomRange(0, 2);
        hookStrength = hookStrengthFor();
        hookRating = GameLogic.computeCatchRatio();
        // Initial tension comes from FixedPoint.linearInterpolate over 0.2..0.8, driven by
        // hookRating.
        lineTension = FixedPoint.linearInterpolate(hookRating, tensionDecay, tensionMax);
        reelPhase = 0;
        reelTimer = randomRange(minReelInterval, maxReelInterval);
        // savedX is the x the fight sway is centred on; updateFight eases it toward 0.
        savedX = fishPositions[hookedIndex][0];
    }

    private void startLanding() {
        fishStates[hookedIndex] = 3;
        // A landed catch is recorded into slot 0 with the species index as bucket and the fish's
        // rolled weight.
        recordCatch(0, fishSpecies[hookedIndex], fishWeights[hookedIndex]);
    }

    public final boolean isActiveState() {
        if(state == 6 || state == 7 || state == 8)
            return true;
        else
            return false;
    }

    public final boolean isEndState() {
        if(state == 9 || state == 12)
            return true;
        else
            return false;
    }

    /**
     * Vertical gap from fish to lure of at most 4.0; a fish above the lure gives a negative gap
     * and also counts.
     */
    public final boolean isNearLure() {
        int dist;
        if((dist = fishPositions[hookedIndex][1] - GameLogic.lurePos[1]) <= nearDistance)
            return true;
        else
            return false;
    }

    public final void pullLure(int amount) {
        fishPositions[hookedIndex][1] -= amount;
    }

    public final int hookedWeight() {
        return fishWeights[hookedIndex];
    }

    /**
     * The first fish in index order that passes canBite wins. It enters state 1, the strike run
     * state is reset, and a small ripple is drawn at its mouth's screen position.
     */
    private boolean tryHook() {
        for(int i = 0; i < fishCount; i++)
            if(canBite(i)) {
                fishStates[i] = 1;
                fightPhase = 0;
                runawayTimer = 0;
                if(fishSpecies[i] == 5)
                    runCount = randomRange(6, 8);
                else
                    runCount = randomRange(0, 3);
                hookedIndex = i;
                GameLogic.computeCameraPos(screenPos, fishTargets[i]);
                int x = screenPos[0];
                int y = screenPos[1];
                GameLogic.waterFx.addEffect(GameEffects.cEffectIdRippleSmall, x, y);
                return true;
            }

        return false;
    }

    /**
     * Runs one frame of the line fight. It updates the reel animation, grows fish strength on a
     * timer and applies tap and hold input to strength and tension. It sways the fish sideways by
     * tension and periodically splashes by depth.
     */
    private void updateFight() {
        int frame = Application.fp_deltatime;
        // The reel animation advances 16 frames per 0x10000 of time.
        reelPhase += ((0x100000 ^ frame) & 0x8000000) != 0 ? -(int)(-0x100000L * frame >> 16) : (int)(0x100000L * frame >> 16);
        // Wraps by masking with numFrames·0x10000 − 1, which wraps exactly only when numFrames is
        // a power of two.
        reelPhase &= (GameLogic.reelIcon.numFrames < 0 ? -(-GameLogic.reelIcon.numFrames << 16) : GameLogic.reelIcon.numFrames << 16) - 1;
        // A hookRating of 1.0 or more lets tension build without holding fire and stops taps from
        // draining it.
        boolean powered = hookRating >= 0x10000;
        reelTimer -= frame;
        // Each reel interval of 1 to 3 units, the fish gains strength and may switch which key it
        // answers to.
        if(reelTimer <= 0) {
            reelTimer = randomRange(minReelInterval, maxReelInterval);
            swimMode = randomRange(0, 2);
            hookStrength += strengthIncrease();
            // Full strength frees the fish, moves to state 13 and shows the escape message in the
            // HUD panel.
            if(hookStrength >= 0x10000) {
                hookStrength = 0x10000;
                releaseFish(hookedIndex);
                setState(13); 
                GameLogic.hudPanel.clearText();
                GameLogic.hudPanel.formatText(GameLogic.fontGame, (new StringBuffer()).append("").append(MultiLingual.get(151)).append("\n").toString());
                GameLogic.hudPanel.formatText(GameLogic.fontSmall, (new StringBuffer()).append("").append(MultiLingual.get(165)).append("").toString());
                GameLogic.hudPanel.open();
                return;
            }
        }
        boolean pressed = false;
        // Key code 16 is the hold that tightens the line.
        boolean fireHeld = ScreenLayout.keysDown(16);
        switch(swimMode) {
            default:
                break;

            case 0: // '\0'
                if(ScreenLayout.keysPressed(8))
                    pressed = true;
                // Holding the key also counts, but at most once per 150 ms of system time after
                // the last counted hold.
                if(ScreenLayout.keysDown(8)) {
                    long now = System.currentTimeMillis();
                    if(lastUpTapMs != 0L && now - lastUpTapMs <= 150L)
                        break;
                    lastUpTapMs = now;
                    pressed = true;
                }
                break;

            case 1: // '\001'
                if(ScreenLayout.keysPressed(4))
                    pressed = true;
                if(ScreenLayout.keysDown(4)) {
                    long now = System.currentTimeMillis();
                    if(lastDownTapMs != 0L && now - lastDownTapMs <= 150L)
                        break;
                    lastDownTapMs = now;
                    pressed = true;
                }
                break;

            case 2: // '\002'
                if(ScreenLayout.keysPressed(2))
                    pressed = true;
                if(ScreenLayout.keysDown(2)) {
                    long now = System.currentTimeMillis();
                    if(lastFireTapMs != 0L && now - lastFireTapMs <= 150L)
                        break;
                    lastFireTapMs = now;
                    pressed = true;
                }
                break;
        }
        // Each counted tap weakens the fish, with strength floored at 0.
        if(pressed) {
            hookStrength -= strengthDecrease();
            if(hookStrength <= 0)
                hookStrength = 0;
            if(!fireHeld) {
                // Drain is tensionLoss times (2 − strength)/2. At strength 0.5, that is 0.02 ·
                // 0.75 = 0.015 per tap, so a tired fish lets the line slacken faster.
                int drain = ((tensionLoss ^ 0x20000 - hookStrength >> 1) & 0x8000000) != 0 ? -(int)((long)-tensionLoss * (0x20000 - hookStrength >> 1) >> 16) : (int)((long)tensionLoss * (0x20000 - hookStrength >> 1) >> 16);
                if(!powered)
                    lineTension -= drain;
                if(lineTension <= 0)
                    lineTension = 0;
            }
        }
        // Tension grows by 0.2 times strength per unit of time and is capped at 1.0.
        if(fireHeld || powered) {
            int gain = ((tensionGain ^ hookStrength) & 0x8000000) != 0 ? -(int)((long)-tensionGain * hookStrength >> 16) : (int)((long)tensionGain * hookStrength >> 16);
            // Without the hold, a powered rating builds tension at a quarter of the rate.
            if(!fireHeld)
                gain >>= 2;
            lineTension += ((gain ^ frame) & 0x8000000) != 0 ? -(int)((long)-gain * frame >> 16) : (int)((long)gain * frame >> 16);
            if(lineTension > 0x10000)
                lineTension = 0x10000;
        }
        // The fish's x is rebuilt from savedX every frame, so the sway jitter does not accumulate.
        fishPositions[hookedIndex][0] = savedX;
        // The jitter half-width grows from 2.0 when the line is slack to 10.0 at full tension.
        int sway = FixedPoint.linearInterpolate(lineTension, minLineStep, maxLineStep);
        fishPositions[hookedIndex][0] += ((randomRange(-sway, sway) ^ frame) & 0x8000000) != 0 ? -(int)((long)-randomRange(-sway, sway) * frame >> 16) : (int)((long)randomRange(-sway, sway) * frame >> 16);
        int drift = FixedPoint.stringToFP("5");
        // savedX moves toward 0 at 5.0 per unit of time and stops at 0 without crossing it.
        if(savedX > 0) {
            savedX -= ((drift ^ frame) & 0x8000000) != 0 ? -(int)((long)-drift * frame >> 16) : (int)((long)drift * frame >> 16);
            savedX = savedX > 0 ? savedX : 0;
        } else
        if(savedX < 0) {
            savedX += ((drift ^ frame) & 0x8000000) != 0 ? -(int)((long)-drift * frame >> 16) : (int)((long)drift * frame >> 16);
            savedX = savedX < 0 ? savedX : 0;
        }
        // Facing jitters across the quarter-turn to three-quarter-turn band each frame.
        fishAngles[hookedIndex] = randomRange(0x200000, 0x600000);
        // Every 0.4 to 1.2 units a splash is drawn, sized by how far the fish is below the lure.
        nibbleTimer -= frame;
        if(nibbleTimer <= 0) {
            GameLogic.computeCameraPos(screenPos, fishPositions[hookedIndex]);
            int x = screenPos[0];
            int y = screenPos[1];
            int dist;
            // Bands by vertical gap: up to 14.0 gives a money shot and big splashes, up to 22.0
            // one big splash, up to 25.0 a medium splash, and anything deeper a ripple.
            if((dist = fishPositions[hookedIndex][1] - GameLogic.lurePos[1]) <= lureNearDistance) {
                GameLogic.waterFx.addMoneyShot(fishSpecies[hookedIndex], x, y);
                boolean allSpecies;
                // Species 0 and 1 splash on both sides only half the time; larger species always
                // do.
                if(fishSpecies[hookedIndex] < 2)
                    allSpecies = randomBit();
                else
                    allSpecies = true;
                if(allSpecies) {
                    GameLogic.waterFx.addEffect(GameEffects.cEffectIdBigSplashLeft, x, y);
                    GameLogic.waterFx.addEffect(GameEffects.cEffectIdBigSplashRight, x, y);
                } else {
                    GameLogic.waterFx.addEffect(randomBit() ? GameEffects.cEffectIdBigSplashLeft : GameEffects.cEffectIdBigSplashRight, x, y);
                }
            } else
            if(dist <= lureMidDistance)
                GameLogic.waterFx.addEffect(randomBit() ? GameEffects.cEffectIdBigSplashLeft : GameEffects.cEffectIdBigSplashRight, x, y);
            else
            if(dist <= lureFarDistance)
                GameLogic.waterFx.addEffect(GameEffects.cEffectIdSplashMedium, x, y);
            else
                GameLogic.waterFx.addEffect(GameEffects.cEffectIdRippleBig, x, y);
            nibbleTimer = randomRange(minNibbleDelay, maxNibbleDelay);
        }
    }

    /**
     * Per fish and per frame: count down the cooldown, move free or fleeing fish, run the strike
     * for state 1, end expired flights, then update bob, struggle and the mouth point.
     */
    private void updateFishes() {
        int frame = Application.fp_deltatime;
        for(int i = 0; i < fishCount; i++) {
            // The cooldown runs on lastFrameTime, unlike the movement, which uses fp_deltatime,
            // and is floored at 0.
            fishCooldown[i] = 0 > fishCooldown[i] - Application.lastFrameTime ? 0 : fishCooldown[i] - Application.lastFrameTime;
            switch(fishStates[i]) {
            case 0: // '\0'
            case 5: // '\005'
                fishPositions[i][0] += ((fishVelocities[i][0] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[i][0] * frame >> 16) : (int)((long)fishVelocities[i][0] * frame >> 16);
                fishPositions[i][1] += ((fishVelocities[i][1] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[i][1] * frame >> 16) : (int)((long)fishVelocities[i][1] * frame >> 16);
                clampFish(i);
                updateFishSpeed(i);
                break;
            }
            // Striking fish are moved by updateLure, not by their own velocity.
            if(fishStates[i] == 1)
                updateLure(i);
            // When the flee timer expires, the fish returns to free swimming with a fresh random
            // velocity.
            if(fishStates[i] == 5) {
                fishTimer[i] -= frame;
                if(fishTimer[i] <= 0) {
                    fishTimer[i] = 0;
                    fishStates[i] = 0;
                    initFishVelocity(i);
                }
            }
            // Fish on the line hold a fixed 1.0 scale; others bob between 0.5 and 1.0 as (sin +
            // 1)/4 + 0.5.
            if(fishStates[i] == 2 || fishStates[i] == 1) {
                fishWobble[i] = 0x10000;
            } else {
                fishWobble[i] = (FixedPoint.sinLut(fishPhaseSeed[i]) + 0x10000 >> 2) + 0x8000;
                // The bob phase advances 0x600000 (three-eighths of a turn) per 0x10000 of time
                // and wraps at a full turn.
                fishPhaseSeed[i] += ((0x600000 ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int)(-0x600000L * Application.fp_deltatime >> 16) : (int)(0x600000L * Application.fp_deltatime >> 16);
                fishPhaseSeed[i] &= 0xffffff;
            }
            updateStruggle(i);
            // The mouth point sits ahead of the body along the facing angle by this swim length.
            int swim = fishSwimStep[i][1] + (fishSwimStep[i][0] >> 1);
            fishTargets[i][0] = fishPositions[i][0] + (((swim ^ FixedPoint.sinLut(fishAngles[i] + 0x400000)) & 0x8000000) != 0 ? -(int)((long)-swim * FixedPoint.sinLut(fishAngles[i] + 0x400000) >> 16) : (int)((long)swim * FixedPoint.sinLut(fishAngles[i] + 0x400000) >> 16));
            fishTargets[i][1] = fishPositions[i][1] + (((swim ^ FixedPoint.sinLut(fishAngles[i])) & 0x8000000) != 0 ? -(int)((long)-swim * FixedPoint.sinLut(fishAngles[i]) >> 16) : (int)((long)swim * FixedPoint.sinLut(fishAngles[i]) >> 16));
        }

    }

    /**
     * Turns the facing toward the velocity heading by at most an eighth of a turn per unit of
     * time, or a full turn per unit while fleeing, so fleeing fish snap round.
     */
    private void updateFishSpeed(int fish) {
        int targetAngle = angleOf(fishVelocities[fish]);
        int angle = fishAngles[fish];
        int rate = 0x200000;
        if(fishStates[fish] == 5)
            rate = 0x1000000;
        int delta = ((rate ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int)((long)-rate * Application.fp_deltatime >> 16) : (int)((long)rate * Application.fp_deltatime >> 16);
        boolean turn = false;
        int diff;
        // Wraps the difference into ±half a turn, so the fish turns the short way round.
        if((diff = targetAngle - angle) < -8388608)
            diff += 0x1000000;
        else
        if(diff > 8388608)
            diff -= 0x1000000;
        if(diff > 0)
            turn = true;
        boolean sideBefore = angle > targetAngle;
        int next;
        if(turn)
            next = angle + delta;
        else
            next = angle - delta;
        // Snaps to the target once the step crosses it. Example: facing 0x100000, target 0x120000
        // and a step of 0x40000 give 0x140000, which crosses, so the facing becomes 0x120000.
        if(next > targetAngle != sideBefore || diff == 0)
            next = targetAngle;
        fishAngles[fish] = next & 0xffffff;
    }

    /**
     * Fighting and fleeing fish spin their struggle phase at struggleRate. Other fish with a
     * non-zero phase run it on at one full turn per unit and reset to 0 once it passes a turn,
     * which settles them.
     */
    private void updateStruggle(int fish) {
        int frame = Application.fp_deltatime;
        boolean struggling = false;
        switch(fishStates[fish]) {
        case 2: // '\002'
        case 5: // '\005'
            struggling = true;
            break;
        }
        if(struggling) {
            int delta = ((struggleRate ^ frame) & 0x8000000) != 0 ? -(int)((long)-struggleRate * frame >> 16) : (int)((long)struggleRate * frame >> 16);
            fishStruggle[fish] += delta;
            fishStruggle[fish] &= 0xffffff;
            return;
        }
        if(fishStruggle[fish] != 0) {
            int delta = ((0x1000000 ^ frame) & 0x8000000) != 0 ? -(int)(-0x1000000L * frame >> 16) : (int)(0x1000000L * frame >> 16);
            fishStruggle[fish] += delta;
            if(fishStruggle[fish] > 0x1000000)
                fishStruggle[fish] = 0;
        }
    }

    /**
     * Sends every free or fleeing fish within radius of target (or every such fish when force is
     * set) fleeing straight away from it at hookPullRate.
     */
    public final void scareFish(int target[], int radius, boolean force) {
        int targetX = target[0];
        int targetY = target[1];
        // Compared as squares to avoid a square root for fish out of range: a radius of 6.0 gives
        // 36.0.
        int radiusSq = ((radius ^ radius) & 0x8000000) != 0 ? -(int)((long)-radius * radius >> 16) : (int)((long)radius * radius >> 16);
        for(int i = 0; i < fishCount; i++)
            switch(fishStates[i]) {
            case 0: // '\0'
            case 5: // '\005'
                int dx = fishPositions[i][0] - targetX;
                int dy = fishPositions[i][1] - targetY;
                int distSq = (((dx ^ dx) & 0x8000000) != 0 ? -(int)((long)-dx * dx >> 16) : (int)((long)dx * dx >> 16)) + (((dy ^ dy) & 0x8000000) != 0 ? -(int)((long)-dy * dy >> 16) : (int)((long)dy * dy >> 16));
                if(force || distSq <= radiusSq) {
                    int len;
                    int nx;
                    int ny;
                    // A fish exactly on the point is sent along +x.
                    if((len = FixedPoint.sqrt_bits(distSq)) > 0) {
                        nx = (int)(((long)dx << 16) / (long)len);
                        ny = (int)(((long)dy << 16) / (long)len);
                    } else {
                        nx = 0x10000;
                        ny = 0;
                    }
                    // Unit direction times 5.0.
                    fishVelocities[i][0] = ((nx ^ hookPullRate) & 0x8000000) != 0 ? -(int)((long)-nx * hookPullRate >> 16) : (int)((long)nx * hookPullRate >> 16);
                    fishVelocities[i][1] = ((ny ^ hookPullRate) & 0x8000000) != 0 ? -(int)((long)-ny * hookPullRate >> 16) : (int)((long)ny * hookPullRate >> 16);
                    fishStates[i] = 5;
                    // The timer is only ever raised, never shortened.
                    int delay = randomRange(minCatchDelay, maxCatchDelay);
                    fishTimer[i] = fishTimer[i] > delay ? fishTimer[i] : delay;
                    // A scared fish that was hooked is no longer on the line.
                    if(i == hookedIndex)
                        hookedIndex = -1;
                }
                break;
            }

    }

    /**
     * Sets a fish fleeing unless it is landed and, if it was the hooked fish, clears the hook and
     * all water effects. An index of -1 is ignored.
     */
    public final void releaseFish(int fish) {
        if(fish == -1)
            return;
        if(fishStates[fish] != 3) {
            fishVelocities[fish][0] = 0;
            // A released fish leaves straight along +y at 5.0.
            fishVelocities[fish][1] = hookPullRate;
            fishStates[fish] = 5;
            int delay = randomRange(minCatchDelay, maxCatchDelay);
            fishTimer[fish] = fishTimer[fish] > delay ? fishTimer[fish] : delay;
        }
        if(hookedIndex == fish) {
            hookedIndex = -1;
            GameLogic.waterFx.killAllEffects();
        }
    }

    /**
     * Strike run for a fish in state 1, stepped by fightPhase. The fish backs off, darts at the
     * lure, feints runCount times, then makes a final run that ends in escape after runKick time
     * unless state changes first.
     */
    private void updateLure(int fish) {
        int frame = Application.fp_deltatime;
        // pointerDelta is reused scratch. First it holds the body-to-lure offset, normalised into
        // dx and dy.
        pointerDelta[0] = GameLogic.lureTarget[0] - fishPositions[fish][0];
        pointerDelta[1] = GameLogic.lureTarget[1] - fishPositions[fish][1];
        pointerDelta[2] = GameLogic.lureTarget[2] - fishPositions[fish][2];
        int dx = pointerDelta[0];
        int dy = pointerDelta[1];
        int len;
        if((len = FixedPoint.sqrt_bits((((dx ^ dx) & 0x8000000) != 0 ? -(int)((long)-dx * dx >> 16) : (int)((long)dx * dx >> 16)) + (((dy ^ dy) & 0x8000000) != 0 ? -(int)((long)-dy * dy >> 16) : (int)((long)dy * dy >> 16)))) > 0) {
            dx = (int)(((long)dx << 16) / (long)len);
            dy = (int)(((long)dy << 16) / (long)len);
        }
        int dirAngle = angleOf(pointerDelta);
        // During the final run the facing is frozen.
        if(fightPhase != 3)
            fishAngles[fish] = dirAngle;
        // Then it holds the mouth-to-lure offset, whose length dist drives the phase changes.
        pointerDelta[0] = GameLogic.lureTarget[0] - fishTargets[fish][0];
        pointerDelta[1] = GameLogic.lureTarget[1] - fishTargets[fish][1];
        pointerDelta[2] = GameLogic.lureTarget[2] - fishTargets[fish][2];
        int ex = pointerDelta[0];
        int ey = pointerDelta[1];
        int dist = FixedPoint.sqrt_bits((((ex ^ ex) & 0x8000000) != 0 ? -(int)((long)-ex * ex >> 16) : (int)((long)ex * ex >> 16)) + (((ey ^ ey) & 0x8000000) != 0 ? -(int)((long)-ey * ey >> 16) : (int)((long)ey * ey >> 16)));
        switch(fightPhase) {
        case 0: // '\0'
            // Phase 0 backs straight away from the lure at 2.0 until the mouth is 2.0 away.
            fishVelocities[fish][0] = -(((dx ^ escapeKick) & 0x8000000) != 0 ? -(int)((long)-dx * escapeKick >> 16) : (int)((long)dx * escapeKick >> 16));
            fishVelocities[fish][1] = -(((dy ^ escapeKick) & 0x8000000) != 0 ? -(int)((long)-dy * escapeKick >> 16) : (int)((long)dy * escapeKick >> 16));
            fishPositions[fish][0] += ((fishVelocities[fish][0] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[fish][0] * frame >> 16) : (int)((long)fishVelocities[fish][0] * frame >> 16);
            fishPositions[fish][1] += ((fishVelocities[fish][1] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[fish][1] * frame >> 16) : (int)((long)fishVelocities[fish][1] * frame >> 16);
            if(dist >= landingSpeed)
                fightPhase = 1;
            break;

        case 1: // '\001'
            // Phase 1: once the mouth is within 0.5 of the lure, the fish either feints or starts
            // its final run.
            if(dist < minFightRate) {
                GameLogic.computeCameraPos(screenPos, fishTargets[hookedIndex]);
                int x = screenPos[0];
                int y = screenPos[1];
                // A feint draws a ripple, picks a 2.0 to 5.0 back-off distance and spends one run.
                if(runCount > 0) {
                    GameLogic.waterFx.addEffect(GameEffects.cEffectIdRippleSmall, x, y);
                    pullThreshold = randomRange(minPullSpeed, maxPullSpeed);
                    fightPhase = 2;
                    runCount--;
                } else {
                    GameLogic.waterFx.addEffect(GameEffects.cEffectIdSplashMedium, x, y);
                    // The final run lasts 1.25 units at 1.5 toward the lure, with a medium splash
                    // and optional vibration.
                    runawayTimer = runKick;
                    fishVelocities[fish][0] = ((dx ^ dartKick) & 0x8000000) != 0 ? -(int)((long)-dx * dartKick >> 16) : (int)((long)dx * dartKick >> 16);
                    fishVelocities[fish][1] = ((dy ^ dartKick) & 0x8000000) != 0 ? -(int)((long)-dy * dartKick >> 16) : (int)((long)dy * dartKick >> 16);
                    fightPhase = 3;
                    if(GameSettings.vibrateOn)
                        Application.display.vibrate(100);
                }
                break;
            }
            // Otherwise the fish darts at the lure at 8.0.
            fishVelocities[fish][0] = ((dx ^ fleeKick) & 0x8000000) != 0 ? -(int)((long)-dx * fleeKick >> 16) : (int)((long)dx * fleeKick >> 16);
            fishVelocities[fish][1] = ((dy ^ fleeKick) & 0x8000000) != 0 ? -(int)((long)-dy * fleeKick >> 16) : (int)((long)dy * fleeKick >> 16);
            fishPositions[fish][0] += ((fishVelocities[fish][0] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[fish][0] * frame >> 16) : (int)((long)fishVelocities[fish][0] * frame >> 16);
            fishPositions[fish][1] += ((fishVelocities[fish][1] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[fish][1] * frame >> 16) : (int)((long)fishVelocities[fish][1] * frame >> 16);
            // Recomputes the mouth point after the move, so the overshoot test sees the new
            // position.
            int swim = fishSwimStep[fish][1] + (fishSwimStep[fish][0] >> 1);
            int tx = ((swim ^ FixedPoint.sinLut(fishAngles[fish] + 0x400000)) & 0x8000000) != 0 ? -(int)((long)-swim * FixedPoint.sinLut(fishAngles[fish] + 0x400000) >> 16) : (int)((long)swim * FixedPoint.sinLut(fishAngles[fish] + 0x400000) >> 16);
            int ty = ((swim ^ FixedPoint.sinLut(fishAngles[fish])) & 0x8000000) != 0 ? -(int)((long)-swim * FixedPoint.sinLut(fishAngles[fish]) >> 16) : (int)((long)swim * FixedPoint.sinLut(fishAngles[fish]) >> 16);
            fishTargets[fish][0] = fishPositions[fish][0] + tx;
            fishTargets[fish][1] = fishPositions[fish][1] + ty;
            pointerDelta[0] = GameLogic.lureTarget[0] - fishTargets[fish][0];
            pointerDelta[1] = GameLogic.lureTarget[1] - fishTargets[fish][1];
            pointerDelta[2] = GameLogic.lureTarget[2] - fishTargets[fish][2];
            int tdx = pointerDelta[0];
            int tdy = pointerDelta[1];
            int dot;
            // once the fish has passed the lure, snap its mouth onto it
            if((dot = (((tdx ^ fishVelocities[fish][0]) & 0x8000000) != 0 ? -(int)((long)-tdx * fishVelocities[fish][0] >> 16) : (int)((long)tdx * fishVelocities[fish][0] >> 16)) + (((tdy ^ fishVelocities[fish][1]) & 0x8000000) != 0 ? -(int)((long)-tdy * fishVelocities[fish][1] >> 16) : (int)((long)tdy * fishVelocities[fish][1] >> 16))) <= 0) {
                fishTargets[fish][0] = GameLogic.lureTarget[0];
                fishTargets[fish][1] = GameLogic.lureTarget[1];
                fishPositions[fish][0] = fishTargets[fish][0] - tx;
                fishPositions[fish][1] = fishTargets[fish][1] - ty;
            }
            break;

        case 2: // '\002'
            // Phase 2 backs off at 2.0 until the mouth reaches pullThreshold, then darts again.
            fishVelocities[fish][0] = -(((dx ^ escapeKick) & 0x8000000) != 0 ? -(int)((long)-dx * escapeKick >> 16) : (int)((long)dx * escapeKick >> 16));
            fishVelocities[fish][1] = -(((dy ^ escapeKick) & 0x8000000) != 0 ? -(int)((long)-dy * escapeKick >> 16) : (int)((long)dy * escapeKick >> 16));
            fishPositions[fish][0] += ((fishVelocities[fish][0] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[fish][0] * frame >> 16) : (int)((long)fishVelocities[fish][0] * frame >> 16);
            fishPositions[fish][1] += ((fishVelocities[fish][1] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[fish][1] * frame >> 16) : (int)((long)fishVelocities[fish][1] * frame >> 16);
            if(dist >= pullThreshold)
                fightPhase = 1;
            break;

        // Phase 3 coasts on the final-run velocity; when runawayTimer ends, the fish is released
        // and state 13 shows the lost-fish message.
        case 3: // '\003'
            fishPositions[fish][0] += ((fishVelocities[fish][0] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[fish][0] * frame >> 16) : (int)((long)fishVelocities[fish][0] * frame >> 16);
            fishPositions[fish][1] += ((fishVelocities[fish][1] ^ frame) & 0x8000000) != 0 ? -(int)((long)-fishVelocities[fish][1] * frame >> 16) : (int)((long)fishVelocities[fish][1] * frame >> 16);
            runawayTimer -= frame;
            if(runawayTimer <= 0) {
                releaseFish(fish);
                setState(13); 
                GameLogic.hudPanel.clearText();
                GameLogic.hudPanel.formatText(GameLogic.fontGame, (new StringBuffer()).append("").append(MultiLingual.get(155)).append("\n").toString());
                GameLogic.hudPanel.formatText(GameLogic.fontSmall, (new StringBuffer()).append("").append(MultiLingual.get(167)).append("").toString());
                GameLogic.hudPanel.open();
            }
            break;
        }
    }

    /**
     * Example: a StartStrength entry of 50 gives 50 · strengthScale, about 0.5.
     */
    private int hookStrengthFor() {
        return startStrengths[fishSpecies[hookedIndex]] * strengthScale;
    }

    /**
     * Example: a rate of 10 adds 660 per reel interval, so a fish starting at 0x8000 reaches
     * 0x10000 after about 50 intervals if never tapped.
     */
    private int strengthIncrease() {
        int rate;
        return rate = strengthIncRates[fishSpecies[hookedIndex]] * 66;
    }

    private int strengthDecrease() {
        int rate;
        return rate = strengthDecRates[fishSpecies[hookedIndex]] * 66;
    }

    /**
     * True only during the final run of a strike.
     */
    public final boolean isReeling() {
        if(hookedIndex != -1 && fishStates[hookedIndex] == 1 && fightPhase == 3)
            return true;
        else
            return false;
    }

    /**
     * Indices 0..4 give localized strings from MultiLingual, 5 gives a fixed literal, and anything
     * else gives an empty string.
     */
    public static final String stateLabel(int index) {
        switch(index) {
        default:
            return "";

        case 0: // '\0'
            return (new StringBuffer()).append("").append(MultiLingual.get(131)).append("").toString();

        case 1: // '\001'
            return (new StringBuffer()).append("").append(MultiLingual.get(132)).append("").toString();

        case 2: // '\002'
            return (new StringBuffer()).append("").append(MultiLingual.get(133)).append("").toString();

        case 3: // '\003'
            return (new StringBuffer()).append("").append(MultiLingual.get(134)).append("").toString();

        case 4: // '\004'
            return (new StringBuffer()).append("").append(MultiLingual.get(135)).append("").toString();

        case 5: // '\005'
            return "$game.fish.kempy$";
        }
    }

    /**
     * Scratch vector for updateLure, also passed to angleOf.
     */
    public int pointerDelta[] = new int[3];
    /**
     * Countdown to the next fight splash, refilled with 0.4 to 1.2 units.
     */
    private int nibbleTimer;
    /**
     * System time of the last counted key hold per fight key, used for the 150 ms repeat limit; 0
     * means none yet.
     */
    private long lastUpTapMs;
    private long lastFireTapMs;
    private long lastDownTapMs;
    /**
     * Scratch running totals for the five catch buckets, shared by updateSlots and catchUpSlots.
     */
    private static int cumulativeRates[];

}
