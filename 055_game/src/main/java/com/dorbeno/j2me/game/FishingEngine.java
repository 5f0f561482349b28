/*
 * Runs a fishing pond simulation in 16.16 fixed point, with per-fish data kept in parallel arrays
 * sized for 18 fish and fishCount marking how many are live. Fish swim and bounce inside fixed
 * bounds, bite the hook, fight on the line, and flee after being scared or released. A separate
 * tally of rival fishers keeps their best catch weights and ranks the player against them. The
 * constructor seeds the shared static random source and loads the weight, lure and skill tables,
 * so one instance must exist before the static helpers are used. Each frame, update moves every
 * fish and then runs the bite check in phase 5 or the reel fight in phase 6; it does nothing while
 * updateTransition is running a fade, and the fade that queueState starts ends in setState.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.Vector;

import unnamed.CompetitorLoader;
import unnamed.Device;
import unnamed.SeededRandom;
import unnamed.StringTable;

final class FishingEngine {
   /**
    * One generator shared by every static helper; each construction replaces it and reseeds it, so
    * every instance draws from the same sequence.
    */
   private static SeededRandom random;
   /**
    * Current game phase, changed through setState, which also sets up per-phase data; it starts at
    * 10.
    */
   public int phase = 10;
   /**
    * Fixed-point frame time added up since the last setState call.
    */
   public int stateTime;
   /**
    * Turns a StartStrength table entry into a 16.16 strength, so an entry of 50 gives about 0.5.
    */
   private static int strengthScale = FixedPoint.parse("0.01");
   /**
    * New fish start at a random x within plus or minus this value, and at a y between spawnMinY
    * and spawnMaxY.
    */
   private static final int spawnRangeX = FixedPoint.parse("20.0");
   private static final int spawnMinY = FixedPoint.parse("-8.0");
   private static final int spawnMaxY = FixedPoint.parse("2.0");
   /**
    * Special fish spawn in this higher y band instead of the normal spawn band.
    */
   private static final int boostMinY = FixedPoint.parse("12.0");
   private static final int boostMaxY = FixedPoint.parse("18.0");
   private static final int swimSpeedMin = FixedPoint.parse("0.5");
   private static final int swimSpeedMax = FixedPoint.parse("2.0");
   private static final int sinkSpeed = FixedPoint.parse("5");
   private static final int fleeTimeMin = FixedPoint.parse("3");
   private static final int fleeTimeMax = FixedPoint.parse("5");
   /**
    * Swim limits. On x a fish is clamped and its velocity flipped; on y the velocity is only
    * flipped once the fish is past the limit and still moving outward.
    */
   public static final int boundsMinX = FixedPoint.parse("-21.0");
   public static final int boundsMaxX = FixedPoint.parse("21.0");
   public static final int boundsMinY = FixedPoint.parse("-16.0");
   public static final int boundsMaxY = FixedPoint.parse("18.0");
   /**
    * Lower y limit used in place of boundsMinY for special fish, which keeps them in the band
    * between this value and boundsMaxY.
    */
   private static int surfaceLimit = FixedPoint.parse("12");
   /**
    * The hooked fish counts as near the surface when its y is no more than this above the boat's
    * y.
    */
   private static int catchDepth = FixedPoint.parse("4");
   private static final int struggleRate = FixedPoint.parse("800");
   /**
    * One pair per fish type (six rows, so types 0 to 5). spawnFish scales each pair by a random
    * 0.7 to 1.0 into bodyOffsets.
    */
   private static int[][] speedRanges = new int[][]{{FixedPoint.parse("0.4"), FixedPoint.parse("0.6")}, {FixedPoint.parse("0.7"), FixedPoint.parse("0.8")}, {FixedPoint.parse("0.8"), FixedPoint.parse("0.9")}, {FixedPoint.parse("0.9"), FixedPoint.parse("1.1")}, {FixedPoint.parse("1.1"), FixedPoint.parse("1.2")}, {FixedPoint.parse("1.2"), FixedPoint.parse("1.4")}};
   private static int scaleMin = FixedPoint.parse("0.7");
   private static int scaleMax = FixedPoint.parse("1.0");
   /**
    * Body position x, y, z of each fish; z is set to 0 at spawn.
    */
   public int[][] positions = new int[18][3];
   /**
    * Head point of each fish: the body position moved along the heading by bodyOffsets[1] plus
    * half of bodyOffsets[0]. The bite test and the hook chase use this point, not the body
    * position.
    */
   public static int[][] lastPositions = new int[18][3];
   /**
    * Velocity per unit of fixed-point frame time. It is added to the position each frame as
    * velocity times frameTime.
    */
   private int[][] velocities = new int[18][3];
   public int[][] bodyOffsets = new int[18][2];
   /**
    * Angles in 24-bit turn units: 16777216 is a full turn and values are kept masked to
    * 0..16777215. sin(angle + 4194304) serves as the cosine.
    */
   public int[] headings = new int[18];
   /**
    * Animation phase that loops while a fish struggles and runs on to 0 once it stops.
    */
   public int[] struggleTimers = new int[18];
   public int[] renderScales = new int[18];
   private int[] phases = new int[18];
   public int[] fishTypes = new int[18];
   /**
    * Fish state. 0 is free swimming, 1 is on the hook and driven by hookState, 2 is fighting (set
    * in phase 6), 3 is caught (set in phase 8), and 5 is fleeing until fleeTimers runs out.
    */
   public int[] fishStates = new int[18];
   /**
    * Weight rolled at spawn by randomWeight, in sixteenths of the table unit.
    */
   private int[] fishWeights = new int[18];
   /**
    * Milliseconds left before the fish may roll to bite again; counted down with frameMillis.
    */
   private int[] cooldowns = new int[18];
   /**
    * Fixed-point time left in the fleeing state.
    */
   private int[] fleeTimers = new int[18];
   /**
    * Set only in screen mode 1 for fish of specialType. It changes the spawn band, the lower swim
    * limit and the starting heading.
    */
   private boolean[] isSpecial = new boolean[18];
   public int fishCount;
   /**
    * Index of the fish on the line, or -1 when no fish is hooked.
    */
   public int hookedIndex;
   private int specialType;
   /**
    * Base x that the hooked fish is reset to each fight frame; it decays toward 0 at 5 per unit of
    * time.
    */
   public int lineTension;
   /**
    * 0, 1 or 2. It picks which key (8, 4 or 2) counts as a correct tap in the fight.
    */
   public int pullDirection;
   /**
    * Fish strength from 0 to 65536 (1.0). When it reaches 1.0 the fish escapes.
    */
   private int strength;
   /**
    * Reel speed read when the fight starts. A value of 1.0 or more turns on assisted reeling.
    */
   private int hookPower;
   /**
    * Fight progress from 0 to 1.0. When it reaches 1.0, phase 12 is entered.
    */
   private int lineStrength;
   /**
    * Fight animation counter, wrapped at downArrow.frameCount whole units.
    */
   public int reelProgress;
   private int eventTimer;
   /**
    * Sub-state of the fish in state 1: 0 backs off, 1 charges the hook, 2 backs off after a jump,
    * 3 drifts stunned. hookState and hookTimer are single fields shared by any fish in state 1.
    */
   private int hookState;
   private int hookTimer;
   /**
    * How many more times the hooked fish charges, backs off and charges again before it is
    * stunned.
    */
   private int jumpsLeft;
   /**
    * Head-to-hook distance the fish backs off to in hookState 2 before it charges again.
    */
   private int escapeThreshold;
   private static int minEventTime = FixedPoint.parse("1.0");
   private static int maxEventTime = FixedPoint.parse("3.0");
   private static final int strengthMin = FixedPoint.parse("2");
   private static final int strengthMax = FixedPoint.parse("10");
   private static final int pullForce = FixedPoint.parse("6");
   private static final int closeDistance = FixedPoint.parse("14");
   private static final int midDistance = FixedPoint.parse("22");
   private static final int farDistance = FixedPoint.parse("25");
   private static final int nextActionMin = FixedPoint.parse("0.4");
   private static final int nextActionMax = FixedPoint.parse("1.2");
   private static final int hookMinFactor = FixedPoint.parse("0.2");
   private static final int hookMaxFactor = FixedPoint.parse("0.8");
   private static final int reelFactor = FixedPoint.parse("0.2");
   private static final int drainFactor = FixedPoint.parse("0.02");
   private static final int pullSpeed = FixedPoint.parse("2");
   private static final int struggleSpeed = FixedPoint.parse("8");
   private static final int approachDistance = FixedPoint.parse("2");
   private static final int escapeMin = FixedPoint.parse("2");
   private static final int escapeMax = FixedPoint.parse("5");
   private static final int landDistance = FixedPoint.parse("0.5");
   private static final int stunTime = FixedPoint.parse("1.25");
   private static final int jumpSpeed = FixedPoint.parse("1.5");
   /**
    * Tables read from fishdata.bin and fishermen.bin by loadTables. They are indexed by fish type,
    * and skillChances is indexed by skill row.
    */
   private static short[] minWeights = null;
   private static short[] maxWeights = null;
   private static short[][] lureAttract = new short[5][];
   private static short[] startStrength = null;
   private static short[] strengthIncRate = null;
   private static short[] strengthDecRate = null;
   private static short[][] skillChances = new short[10][];
   /**
    * Roster of fishers. Slot 0 is the player and holds -1; every other slot holds the skill row of
    * one rival.
    */
   private static short[] fishSlots;
   /**
    * Milliseconds until each rival's next catch roll; slot 0 is unused.
    */
   private static int[] fishTimers;
   /**
    * For each fisher, the best catch weights kept so far; their sums rank the fishers.
    */
   public static int[][] sampleBuckets;
   /**
    * Scratch output filled by FishingScreen.projectToScreen with screen coordinates used to place
    * effects.
    */
   private int[] hookPosition = new int[4];
   /**
    * Time left until the next ambient effect is spawned.
    */
   private int ambientTimer = FixedPoint.parse("3.0");
   private static int pendingState = -1;
   /**
    * Transition mode: 0 none, 1 fade in, 2 fade out and then switch to pendingState. It starts at
    * 1, so the first frames fade in.
    */
   public static int subState = 1;
   /**
    * Clamped to 0..16384 (0.25). transitionProgress is four times this value, so a fade takes 0.25
    * units of time.
    */
   private static int subTimer;
   public static int transitionProgress;
   /**
    * 1-based position of the player's total among all fishers, sorted from highest to lowest.
    */
   public static int rankIndex = 1;
   /**
    * Median fisher total, taken from the middle of the sorted totals.
    */
   public static int lastRank;
   private static int[] sortedScores;
   /**
    * Scratch table of running chance totals per catch tier, used in updateFishTimers.
    */
   private static int[] cumulativeChances = new int[5];
   private int actionTimer;
   /**
    * Time in milliseconds of the last accepted tap for each fight key. A held key is accepted
    * again only after more than 150 ms.
    */
   private long lastTapLeft;
   private long lastTapRight;
   private long lastTapMid;
   private int[] vectorToTarget = new int[3];

   // 16.16 fixed-point multiply
   private static int fixedMul(int value, int factor) {
      // Widens to long so the product cannot overflow before the shift; for example 1.5 (98304)
      // times 2.0 (131072) gives 196608, which is 3.0. The arithmetic shift rounds toward negative
      // infinity.
      return (int) ((long) value * factor >> 16);
   }

   // Shell sort; descending unless ascending is set. The tie-break and companion arrays are not applied.
   public static void shellSort(int[] values, int[] keys, boolean ascending, int[] companion) {
      // Gapped insertion sort: the gap halves each pass from length/2 down to 1, and each chain of
      // elements gap apart is sorted by swapping an element back until it is in order.
      for(int gap = values.length / 2; gap > 0; gap /= 2) {
         for(int start = 0; start < gap; ++start) {
            int[] moved = null;
            int[] tieKeys = null;

            for(int idx = start + gap; idx < values.length; idx += gap) {
               for(int current = idx; current >= gap; current -= gap) {
                  int previous = current - gap;
                  // The break fires once the element is in order. When descending, that means
                  // current is at most previous; when ascending, current is at least previous.
                  // Equal values stop the walk, so their order within a chain is kept.
                  if ((ascending || values[current] <= values[previous])
                        && (!ascending || values[current] >= values[previous])
                        && (ascending || tieKeys == null || values[current] != values[previous] || tieKeys[current] <= tieKeys[previous])
                        && (!ascending || tieKeys == null || values[current] != values[previous] || tieKeys[current] >= tieKeys[previous])) {
                     break;
                  }

                  int temp = values[current];
                  values[current] = values[previous];
                  values[previous] = temp;
                  if (moved != null) {
                     int count = moved[current];
                     moved[current] = moved[previous];
                     moved[previous] = count;
                  }

                  if (tieKeys != null) {
                     int count = tieKeys[current];
                     tieKeys[current] = tieKeys[previous];
                     tieKeys[previous] = count;
                  }
               }
            }
         }
      }

   }

   /**
    * Seeds with the low 32 bits of the millisecond clock and reloads the static tables on every
    * construction.
    */
   public FishingEngine() {
      random = new SeededRandom();
      int seed = (int)System.currentTimeMillis();
      random.setSeed(seed);
      loadTables();
   }

   private static void loadTables() {
      Vector entries = new Vector();
      // readFile returns the table names in the same order as the tables it puts into entries, so
      // readEntry(entries, i) gets the table named keys[i].
      String[] keys = CompetitorLoader.readFile("/fishdata.bin", entries);

      // Tables are matched by exact name and unknown names are skipped. A name missing from the
      // file leaves that static table as it was before, which is null on the first load.
      for(int i = 0; i < keys.length; ++i) {
         if (keys[i].compareTo("MinWeightLbs") == 0) {
            minWeights = CompetitorLoader.readEntry(entries, i);
            if (minWeights == null) {
            }
         } else if (keys[i].compareTo("MaxWeightLbs") == 0) {
            maxWeights = CompetitorLoader.readEntry(entries, i);
            if (maxWeights == null) {
            }
         } else if (keys[i].compareTo("Lure1_Attract_Per") == 0) {
            lureAttract[0] = CompetitorLoader.readEntry(entries, i);
            if (lureAttract[0] == null) {
            }
         } else if (keys[i].compareTo("Lure2_Attract_Per") == 0) {
            lureAttract[1] = CompetitorLoader.readEntry(entries, i);
            if (lureAttract[1] == null) {
            }
         } else if (keys[i].compareTo("Lure3_Attract_Per") == 0) {
            lureAttract[2] = CompetitorLoader.readEntry(entries, i);
            if (lureAttract[2] == null) {
            }
         } else if (keys[i].compareTo("Lure4_Attract_Per") == 0) {
            lureAttract[3] = CompetitorLoader.readEntry(entries, i);
            if (lureAttract[3] == null) {
            }
         } else if (keys[i].compareTo("Lure5_Attract_Per") == 0) {
            lureAttract[4] = CompetitorLoader.readEntry(entries, i);
            if (lureAttract[4] == null) {
            }
         } else if (keys[i].compareTo("StartStrength") == 0) {
            startStrength = CompetitorLoader.readEntry(entries, i);
            if (startStrength == null) {
            }
         } else if (keys[i].compareTo("StrengthIncRate") == 0) {
            strengthIncRate = CompetitorLoader.readEntry(entries, i);
            if (strengthIncRate == null) {
            }
         } else if (keys[i].compareTo("StrengthDecRate") == 0) {
            strengthDecRate = CompetitorLoader.readEntry(entries, i);
         }
      }

      // The fish data vector is emptied before the fisher file is read into its own vector.
      entries.removeAllElements();
      Vector skillEntries = new Vector();
      keys = CompetitorLoader.readFile("/fishermen.bin", skillEntries);

      // Each Skill row holds the catch chances for tiers 0 to 4 in columns 0 to 4;
      // computeFishTimer reads a skill percentage from column 5.
      for(int i = 0; i < keys.length; ++i) {
         if (keys[i].compareTo("Skill1") == 0) {
            skillChances[0] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[0] == null) {
            }
         } else if (keys[i].compareTo("Skill2") == 0) {
            skillChances[1] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[1] == null) {
            }
         } else if (keys[i].compareTo("Skill3") == 0) {
            skillChances[2] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[2] == null) {
            }
         } else if (keys[i].compareTo("Skill4") == 0) {
            skillChances[3] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[3] == null) {
            }
         } else if (keys[i].compareTo("Skill5") == 0) {
            skillChances[4] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[4] == null) {
            }
         } else if (keys[i].compareTo("Skill6") == 0) {
            skillChances[5] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[5] == null) {
            }
         } else if (keys[i].compareTo("Skill7") == 0) {
            skillChances[6] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[6] == null) {
            }
         } else if (keys[i].compareTo("Skill8") == 0) {
            skillChances[7] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[7] == null) {
            }
         } else if (keys[i].compareTo("Skill9") == 0) {
            skillChances[8] = CompetitorLoader.readEntry(skillEntries, i);
            if (skillChances[8] == null) {
            }
         } else if (keys[i].compareTo("Skill10") == 0) {
            skillChances[9] = CompetitorLoader.readEntry(skillEntries, i);
         }
      }

      skillEntries.removeAllElements();
   }

   public static int randomInRange(int min, int max) {
      // Both ends are inclusive: randomInRange(0, 2) takes a non-negative draw modulo 3 and
      // returns 0, 1 or 2. For fixed-point bounds it returns any raw value between them, so 0.5 to
      // 2.0 can give values such as 1.2345.
      int range = max - min + 1;
      return Math.abs(random.nextInt()) % range + min;
   }

   private static boolean randomBool() {
      return (random.nextInt() & 1) == 1;
   }

   private static int randomPhase() {
      // Keeps the low 24 bits, which is a random angle over the whole turn.
      return random.nextInt() & 16777215;
   }

   public final void enterIdle() {
      this.setState(1);
   }

   public final void reset() {
      this.clearFish();
   }

   /**
    * Ends any running fade by zeroing subState, subTimer and transitionProgress, so update runs
    * again right away. stateTime starts again from zero.
    */
   public final void setState(int state) {
      Device.reset();
      subTimer = 0;
      subState = 0;
      transitionProgress = 0;
      this.phase = state;
      this.stateTime = 0;
      switch (this.phase) {
         case 1:
            // Idle only forgets which fish was hooked; it does not release it.
            this.hookedIndex = -1;
            break;
         case 6:
            // Starting the fight needs a valid hookedIndex. Strength starts at the type's
            // StartStrength, and lineStrength starts between 0.2 and 0.8 depending on hookPower.
            this.fishStates[this.hookedIndex] = 2;
            this.pullDirection = randomInRange(0, 2);
            this.strength = startStrength[this.fishTypes[this.hookedIndex]] * strengthScale;
            this.hookPower = FishingScreen.getReelSpeed();
            this.lineStrength = FixedPoint.lerp(this.hookPower, hookMinFactor, hookMaxFactor);
            this.reelProgress = 0;
            this.eventTimer = randomInRange(minEventTime, maxEventTime);
            // lineTension starts at the fish's current x so the fight frames keep the fish where
            // it was hooked.
            this.lineTension = this.positions[this.hookedIndex][0];
            break;
         case 8:
            this.fishStates[this.hookedIndex] = 3;
            // A caught fish goes to slot 0, the player's record.
            recordSample(0, this.fishWeights[this.hookedIndex]);
            break;
         case 10:
            if (this.hookedIndex != -1) {
               this.releaseFish(this.hookedIndex);
            }
      }

      // The canvas is told only after all per-phase fields are set, so it reads the new values.
      GameApp.canvas.onStateChanged(this.phase);
   }

   public final void update() {
      // While a fade is running the whole frame is skipped, and stateTime does not advance either.
      if (subState != 0) {
         return;
      }

      int deltaTime = Application.frameTime;
      this.stateTime += deltaTime;

      for(int i = 0; i < this.fishCount; ++i) {
         this.cooldowns[i] = Math.max(0, this.cooldowns[i] - Application.frameMillis);
         switch(this.fishStates[i]) {
         case 0:
         case 5:
            // Sign-aware multiply, used throughout this file. For operands within plus or minus
            // 2048.0, bit 27 of their XOR is set exactly when their signs differ; the product is
            // then formed from the positive operand and negated, so it rounds toward zero instead
            // of down. Example: -1 raw times 0.99998 (65535) gives 0 here, while fixedMul alone
            // gives -1.
            this.positions[i][0] += ((this.velocities[i][0] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][0], deltaTime) : fixedMul(this.velocities[i][0], deltaTime);
            this.positions[i][1] += ((this.velocities[i][1] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][1], deltaTime) : fixedMul(this.velocities[i][1], deltaTime);
            if (this.positions[i][0] < boundsMinX) {
               this.positions[i][0] = boundsMinX;
               this.velocities[i][0] = -this.velocities[i][0];
            }

            if (this.positions[i][0] > boundsMaxX) {
               this.positions[i][0] = boundsMaxX;
               this.velocities[i][0] = -this.velocities[i][0];
            }

            // On y the fish is not clamped; its velocity is flipped only when it is past the limit
            // and still moving outward, so it cannot stick flipping back and forth at the edge.
            int y = this.isSpecial[i] ? surfaceLimit : boundsMinY;
            if (this.positions[i][1] < y && this.velocities[i][1] < 0) {
               this.velocities[i][1] = -this.velocities[i][1];
            }

            if (this.positions[i][1] > boundsMaxY && this.velocities[i][1] > 0) {
               this.velocities[i][1] = -this.velocities[i][1];
            }

            int targetHeading = angleOf(this.velocities[i]);
            int currentHeading = this.headings[i];
            // Turn-rate limit per unit of time: a full turn when fleeing, an eighth of a turn
            // (2097152) otherwise.
            int baseTurn = this.fishStates[i] == 5 ? 16777216 : 2097152;
            int maxTurn = ((baseTurn ^ Application.frameTime) & 134217728) != 0 ? -fixedMul(-baseTurn, Application.frameTime) : fixedMul(baseTurn, Application.frameTime);
            // Wraps the difference into half a turn either way so the fish turns the short way
            // round.
            int diff = targetHeading - currentHeading;
            if (diff < -8388608) {
               diff += 16777216;
            } else if (diff > 8388608) {
               diff -= 16777216;
            }

            boolean turnRight = diff > 0;
            boolean wasAbove = currentHeading > targetHeading;
            int newHeading = turnRight ? currentHeading + maxTurn : currentHeading - maxTurn;
            boolean isAbove = newHeading > targetHeading;
            // Snaps to the target when a step would carry the heading past it. Example: current
            // 100000, target 150000, step 40000 gives 140000 and keeps it; the next step would
            // give 180000, which is past the target, so the heading becomes 150000.
            if (isAbove != wasAbove || diff == 0) {
               newHeading = targetHeading;
            }

            this.headings[i] = newHeading & 16777215;
            break;
         default:
            break;
         }

         // For the fish on the hook, dirX and dirY become the unit direction from its body to the
         // hook. When the distance is zero they stay zero.
         if (this.fishStates[i] == 1) {
            this.vectorToTarget[0] = FishingScreen.hookPosition[0] - this.positions[i][0];
            this.vectorToTarget[1] = FishingScreen.hookPosition[1] - this.positions[i][1];
            this.vectorToTarget[2] = FishingScreen.hookPosition[2] - this.positions[i][2];
            int dirX = this.vectorToTarget[0];
            int dirY = this.vectorToTarget[1];
            int distance = FixedPoint.sqrt(fixedMul(dirX, dirX) + fixedMul(dirY, dirY));
            if (distance > 0) {
               dirX = (int) (((long) dirX << 16) / distance);
               dirY = (int) (((long) dirY << 16) / distance);
            }

            int heading = angleOf(this.vectorToTarget);
            // In hookState 3 the heading is left as it was, so the stunned fish keeps facing its
            // last direction.
            if (this.hookState != 3) {
               this.headings[i] = heading;
            }

            // Measures from the head point of the previous frame to the hook; each hookState
            // branch tests this distance.
            this.vectorToTarget[0] = FishingScreen.hookPosition[0] - lastPositions[i][0];
            this.vectorToTarget[1] = FishingScreen.hookPosition[1] - lastPositions[i][1];
            this.vectorToTarget[2] = FishingScreen.hookPosition[2] - lastPositions[i][2];
            int hookDistX = this.vectorToTarget[0];
            int hookDistY = this.vectorToTarget[1];
            distance = FixedPoint.sqrt(fixedMul(hookDistX, hookDistX) + fixedMul(hookDistY, hookDistY));
            switch(this.hookState) {
            // Backs away from the hook at pullSpeed until the head is at least approachDistance
            // from it, then starts charging.
            case 0:
               this.velocities[i][0] = -(((dirX ^ pullSpeed) & 134217728) != 0 ? -fixedMul(-dirX, pullSpeed) : fixedMul(dirX, pullSpeed));
               this.velocities[i][1] = -(((dirY ^ pullSpeed) & 134217728) != 0 ? -fixedMul(-dirY, pullSpeed) : fixedMul(dirY, pullSpeed));
               this.positions[i][0] += ((this.velocities[i][0] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][0], deltaTime) : fixedMul(this.velocities[i][0], deltaTime);
               this.positions[i][1] += ((this.velocities[i][1] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][1], deltaTime) : fixedMul(this.velocities[i][1], deltaTime);
               if (distance < approachDistance) {
                  break;
               }

               this.hookState = 1;
               break;
            case 1:
               // When the head comes within landDistance of the hook, either a jump is used up or
               // the fish is stunned.
               if (distance < landDistance) {
                  FishingScreen.projectToScreen(this.hookPosition, lastPositions[this.hookedIndex]);
                  int splashX = this.hookPosition[0];
                  int splashY = this.hookPosition[1];
                  if (this.jumpsLeft > 0) {
                     FishingScreen.effects.spawn(1, splashX, splashY);
                     // With jumps left, the fish backs off again, to a random distance of 2 to 5,
                     // before its next charge.
                     this.escapeThreshold = randomInRange(escapeMin, escapeMax);
                     this.hookState = 2;
                     --this.jumpsLeft;
                  } else {
                     FishingScreen.effects.spawn(2, splashX, splashY);
                     // Without jumps left, the fish is stunned for stunTime and keeps moving
                     // toward the hook at jumpSpeed; when enabled, the device vibrates for 100 ms.
                     this.hookTimer = stunTime;
                     this.velocities[i][0] = ((dirX ^ jumpSpeed) & 134217728) != 0 ? -fixedMul(-dirX, jumpSpeed) : fixedMul(dirX, jumpSpeed);
                     this.velocities[i][1] = ((dirY ^ jumpSpeed) & 134217728) != 0 ? -fixedMul(-dirY, jumpSpeed) : fixedMul(dirY, jumpSpeed);
                     this.hookState = 3;
                     if (MainMenuScreen.vibrateOn) {
                        Application.display.vibrate(100);
                     }
                  }
               } else {
                  // Charges the hook at struggleSpeed 8, then recomputes the head point after the
                  // move, using the same offset as the end of the loop.
                  this.velocities[i][0] = ((dirX ^ struggleSpeed) & 134217728) != 0 ? -fixedMul(-dirX, struggleSpeed) : fixedMul(dirX, struggleSpeed);
                  this.velocities[i][1] = ((dirY ^ struggleSpeed) & 134217728) != 0 ? -fixedMul(-dirY, struggleSpeed) : fixedMul(dirY, struggleSpeed);
                  this.positions[i][0] += ((this.velocities[i][0] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][0], deltaTime) : fixedMul(this.velocities[i][0], deltaTime);
                  this.positions[i][1] += ((this.velocities[i][1] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][1], deltaTime) : fixedMul(this.velocities[i][1], deltaTime);
                  int offset = this.bodyOffsets[i][1] + (this.bodyOffsets[i][0] >> 1);
                  int offsetX = ((offset ^ FixedPoint.sin(this.headings[i] + 4194304)) & 134217728) != 0 ? -fixedMul(-offset, FixedPoint.sin(this.headings[i] + 4194304)) : fixedMul(offset, FixedPoint.sin(this.headings[i] + 4194304));
                  int offsetY = ((offset ^ FixedPoint.sin(this.headings[i])) & 134217728) != 0 ? -fixedMul(-offset, FixedPoint.sin(this.headings[i])) : fixedMul(offset, FixedPoint.sin(this.headings[i]));
                  lastPositions[i][0] = this.positions[i][0] + offsetX;
                  lastPositions[i][1] = this.positions[i][1] + offsetY;
                  this.vectorToTarget[0] = FishingScreen.hookPosition[0] - lastPositions[i][0];
                  this.vectorToTarget[1] = FishingScreen.hookPosition[1] - lastPositions[i][1];
                  this.vectorToTarget[2] = FishingScreen.hookPosition[2] - lastPositions[i][2];
                  hookDistX = this.vectorToTarget[0];
                  hookDistY = this.vectorToTarget[1];
                  // Dot product of the head-to-hook vector and the velocity; it is negative or
                  // zero once this move carried the head past the hook.
                  int dot = ((hookDistX ^ this.velocities[i][0]) & 134217728) != 0 ? -fixedMul(-hookDistX, this.velocities[i][0]) : fixedMul(hookDistX, this.velocities[i][0]);
                  dot += ((hookDistY ^ this.velocities[i][1]) & 134217728) != 0 ? -fixedMul(-hookDistY, this.velocities[i][1]) : fixedMul(hookDistY, this.velocities[i][1]);
                  // the head passed the hook: snap it onto the hook
                  if (dot <= 0) {
                     lastPositions[i][0] = FishingScreen.hookPosition[0];
                     lastPositions[i][1] = FishingScreen.hookPosition[1];
                     // Moves the body back by the same offset so that the body and head stay the
                     // same distance apart.
                     this.positions[i][0] = lastPositions[i][0] - offsetX;
                     this.positions[i][1] = lastPositions[i][1] - offsetY;
                  }
               }
               break;
            case 2:
               this.velocities[i][0] = -(((dirX ^ pullSpeed) & 134217728) != 0 ? -fixedMul(-dirX, pullSpeed) : fixedMul(dirX, pullSpeed));
               this.velocities[i][1] = -(((dirY ^ pullSpeed) & 134217728) != 0 ? -fixedMul(-dirY, pullSpeed) : fixedMul(dirY, pullSpeed));
               this.positions[i][0] += ((this.velocities[i][0] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][0], deltaTime) : fixedMul(this.velocities[i][0], deltaTime);
               this.positions[i][1] += ((this.velocities[i][1] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][1], deltaTime) : fixedMul(this.velocities[i][1], deltaTime);
               // Once the head is at least escapeThreshold away, the fish charges again.
               if (distance >= this.escapeThreshold) {
                  this.hookState = 1;
               }
               break;
            case 3:
               this.positions[i][0] += ((this.velocities[i][0] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][0], deltaTime) : fixedMul(this.velocities[i][0], deltaTime);
               this.positions[i][1] += ((this.velocities[i][1] ^ deltaTime) & 134217728) != 0 ? -fixedMul(-this.velocities[i][1], deltaTime) : fixedMul(this.velocities[i][1], deltaTime);
               // When the stun runs out the fish is let go, phase 13 is entered and a two-line
               // message is shown.
               this.hookTimer -= deltaTime;
               if (this.hookTimer <= 0) {
                  this.releaseFish(i);
                  this.setState(13);
                  FishingScreen.mainPanel.clear();
                  FishingScreen.mainPanel.addText(FishingScreen.gameFont, "" + StringTable.getString(149) + "\n");
                  FishingScreen.mainPanel.addText(FishingScreen.smallFont, "" + StringTable.getString(160) + "");
                  FishingScreen.mainPanel.show();
               }
               break;
            default:
               break;
            }
         }

         // A fleeing fish goes back to free swimming with a new random speed and heading once its
         // timer reaches zero.
         if (this.fishStates[i] == 5) {
            this.fleeTimers[i] -= deltaTime;
            if (this.fleeTimers[i] <= 0) {
               this.fleeTimers[i] = 0;
               this.fishStates[i] = 0;
               this.initFishMotion(i);
            }
         }

         if (this.fishStates[i] != 2 && this.fishStates[i] != 1) {
            // Bobbing scale: sin ranges from -1 to 1, so the result runs from 0.5 to 1.0; sin 0
            // gives (65536 >> 2) + 32768 = 49152, which is 0.75. A fish in state 1 or 2 is drawn
            // at a fixed 1.0.
            this.renderScales[i] = (FixedPoint.sin(this.phases[i]) + 65536 >> 2) + 32768;
            this.phases[i] += ((6291456 ^ Application.frameTime) & 134217728) != 0 ? -fixedMul(-6291456, Application.frameTime) : fixedMul(6291456, Application.frameTime);
            this.phases[i] &= 16777215;
         } else {
            this.renderScales[i] = 65536;
         }

         boolean struggling = false;
         // The switch falls through, so only fish in states 2 and 5 count as struggling.
         switch(this.fishStates[i]) {
         case 2:
         case 5:
            struggling = true;
         }

         if (struggling) {
            // While struggling the timer loops, masked to 24 bits. Afterwards it keeps advancing
            // at one turn per unit of time and is reset to 0 after passing a full turn, which
            // finishes the cycle.
            int advance = ((struggleRate ^ deltaTime) & 134217728) != 0 ? -fixedMul(-struggleRate, deltaTime) : fixedMul(struggleRate, deltaTime);
            this.struggleTimers[i] += advance;
            this.struggleTimers[i] &= 16777215;
         } else if (this.struggleTimers[i] != 0) {
            int advance = ((16777216 ^ deltaTime) & 134217728) != 0 ? -fixedMul(-16777216, deltaTime) : fixedMul(16777216, deltaTime);
            this.struggleTimers[i] += advance;
            if (this.struggleTimers[i] > 16777216) {
               this.struggleTimers[i] = 0;
            }
         }

         // Recomputes every fish's head point after this frame's movement. tryHookFish and the
         // next frame's hook chase read these values.
         int tailX = this.bodyOffsets[i][1] + (this.bodyOffsets[i][0] >> 1);
         lastPositions[i][0] = this.positions[i][0] + (((FixedPoint.sin(this.headings[i] + 4194304) ^ tailX) & 134217728) != 0 ? -fixedMul(-tailX, FixedPoint.sin(this.headings[i] + 4194304)) : fixedMul(tailX, FixedPoint.sin(this.headings[i] + 4194304)));
         lastPositions[i][1] = this.positions[i][1] + (((FixedPoint.sin(this.headings[i]) ^ tailX) & 134217728) != 0 ? -fixedMul(-tailX, FixedPoint.sin(this.headings[i])) : fixedMul(tailX, FixedPoint.sin(this.headings[i])));
      }

      // Rival catches are simulated only in screen mode 1.
      if (MainMenuScreen.screenMode == 1) {
         this.updateFishTimers();
      }

      int direction;
      switch(this.phase) {
      case 5:
         // The bite check runs every frame of phase 5 until a fish is hooked.
         if (this.hookedIndex == -1) {
            this.tryHookFish();
         }
         break;
      case 6:
         // Advances by 16.0 per unit of time. The mask (frameCount << 16) - 1 wraps it when
         // frameCount is a power of two; for example, 4 frames gives a mask of 262143, which wraps
         // at 4.0.
         direction = ((1048576 ^ deltaTime) & 134217728) != 0 ? -fixedMul(-1048576, deltaTime) : fixedMul(1048576, deltaTime);
         this.reelProgress += direction;
         this.reelProgress &= (FishingScreen.downArrow.frameCount < 0 ? -(-FishingScreen.downArrow.frameCount << 16) : FishingScreen.downArrow.frameCount << 16) - 1;
         // With a reel power of 1.0 or more, taps no longer drain lineStrength, and lineStrength
         // rises even while the reel key is not held.
         boolean groundedFish = this.hookPower >= 65536;
         this.eventTimer -= deltaTime;
         reel: {
            // Every 1 to 3 units of time the fish picks a new direction and gains StrengthIncRate
            // times 66 in strength; an entry of 20 adds 1320, about 0.02. At 1.0 the fish escapes:
            // it is released, phase 13 is entered and the labelled break skips the rest of the
            // fight frame.
            if (this.eventTimer <= 0) {
               this.eventTimer = randomInRange(minEventTime, maxEventTime);
               this.pullDirection = randomInRange(0, 2);
               this.strength += strengthIncRate[this.fishTypes[this.hookedIndex]] * 66;
               if (this.strength >= 65536) {
                  this.strength = 65536;
                  this.releaseFish(this.hookedIndex);
                  this.setState(13);
                  FishingScreen.mainPanel.clear();
                  FishingScreen.mainPanel.addText(FishingScreen.gameFont, "" + StringTable.getString(145) + "\n");
                  FishingScreen.mainPanel.addText(FishingScreen.smallFont, "" + StringTable.getString(159) + "");
                  FishingScreen.mainPanel.show();
                  break reel;
               }
            }

            boolean pressed = false;
            // Key 16 is the reel key. The tap for pullDirection counts on a fresh press, or again
            // while the key is held once more than 150 ms have passed since the last accepted tap;
            // the inner break leaves only the switch.
            boolean held = Device.isHeld(16);
            switch(this.pullDirection) {
            case 0:
               pressed = Device.wasPressed(8);
               if (Device.isHeld(8)) {
                  long currentTime = System.currentTimeMillis();
                  if (this.lastTapLeft != 0L && currentTime - this.lastTapLeft <= 150L) {
                     break;
                  }

                  this.lastTapLeft = currentTime;
                  pressed = true;
               }
               break;
            case 1:
               pressed = Device.wasPressed(4);
               if (Device.isHeld(4)) {
                  long currentTime = System.currentTimeMillis();
                  if (this.lastTapMid != 0L && currentTime - this.lastTapMid <= 150L) {
                     break;
                  }

                  this.lastTapMid = currentTime;
                  pressed = true;
               }
               break;
            case 2:
               pressed = Device.wasPressed(2);
               if (Device.isHeld(2)) {
                  long currentTime = System.currentTimeMillis();
                  if (this.lastTapRight != 0L && currentTime - this.lastTapRight <= 150L) {
                     break;
                  }

                  this.lastTapRight = currentTime;
                  pressed = true;
               }
            }

            if (pressed) {
               // A correct tap lowers strength by StrengthDecRate times 66, but not below 0.
               this.strength -= strengthDecRate[this.fishTypes[this.hookedIndex]] * 66;
               if (this.strength <= 0) {
                  this.strength = 0;
               }

               if (!held) {
                  // Without reeling, a tap lowers lineStrength by 0.02 times half of (2.0 minus
                  // strength). A strength of 0 costs about 0.02; a strength of 1.0 costs about
                  // 0.01.
                  int drainAmount = ((drainFactor ^ 131072 - this.strength >> 1) & 134217728) != 0 ? -fixedMul(-drainFactor, 131072 - this.strength >> 1) : fixedMul(drainFactor, 131072 - this.strength >> 1);
                  if (!groundedFish) {
                     this.lineStrength -= drainAmount;
                  }

                  if (this.lineStrength <= 0) {
                     this.lineStrength = 0;
                  }
               }
            }

            if (held || groundedFish) {
               // Reeling adds 0.2 times strength per unit of time, and a quarter of that when only
               // the assisted reel is working. Example: strength 0.5 and a frame of 0.05 add about
               // 0.005. The total is capped at 1.0.
               int reelAmount = ((reelFactor ^ this.strength) & 134217728) != 0 ? -fixedMul(-reelFactor, this.strength) : fixedMul(reelFactor, this.strength);
               if (!held) {
                  reelAmount >>= 2;
               }

               reelAmount = ((reelAmount ^ deltaTime) & 134217728) != 0 ? -fixedMul(-reelAmount, deltaTime) : fixedMul(reelAmount, deltaTime);
               this.lineStrength += reelAmount;
               if (this.lineStrength > 65536) {
                  this.lineStrength = 65536;
               }
            }

            // Each frame the fish's x is reset to lineTension and then shaken by a random amount
            // within plus or minus a value between 2 and 10, chosen by lineStrength and scaled by
            // the frame time. lineTension then eases toward 0 at 5 per unit of time without
            // passing it.
            this.positions[this.hookedIndex][0] = this.lineTension;
            int shakeAmount = FixedPoint.lerp(this.lineStrength, strengthMin, strengthMax);
            direction = ((randomInRange(-shakeAmount, shakeAmount) ^ deltaTime) & 134217728) != 0 ? -fixedMul(-randomInRange(-shakeAmount, shakeAmount), deltaTime) : fixedMul(randomInRange(-shakeAmount, shakeAmount), deltaTime);
            this.positions[this.hookedIndex][0] += direction;
            int returnSpeed = FixedPoint.parse("5");
            if (this.lineTension > 0) {
               this.lineTension -= ((returnSpeed ^ deltaTime) & 134217728) != 0 ? -fixedMul(-returnSpeed, deltaTime) : fixedMul(returnSpeed, deltaTime);
               this.lineTension = this.lineTension > 0 ? this.lineTension : 0;
            } else if (this.lineTension < 0) {
               this.lineTension += ((returnSpeed ^ deltaTime) & 134217728) != 0 ? -fixedMul(-returnSpeed, deltaTime) : fixedMul(returnSpeed, deltaTime);
               this.lineTension = this.lineTension < 0 ? this.lineTension : 0;
            }

            // A random heading between an eighth and three eighths of a turn.
            this.headings[this.hookedIndex] = randomInRange(2097152, 6291456);
            this.actionTimer -= deltaTime;
            if (this.actionTimer <= 0) {
               FishingScreen.projectToScreen(this.hookPosition, this.positions[this.hookedIndex]);
               int splashX = this.hookPosition[0];
               int splashY = this.hookPosition[1];
               // Effects depend on how far the fish's y is from the boat's y. Up to 14 there is a
               // fish effect and splashes: types 0 and 1 get both splashes on a coin flip, other
               // types always get both. Up to 22 there is one random splash, up to 25 effect 2,
               // and beyond that effect 0.
               int depth = this.positions[this.hookedIndex][1] - FishingScreen.boatPosition[1];
               if (depth <= closeDistance) {
                  FishingScreen.effects.spawnFishEffect(this.fishTypes[this.hookedIndex], splashX, splashY);
                  boolean nearSplash;
                  if (this.fishTypes[this.hookedIndex] < 2) {
                     nearSplash = randomBool();
                  } else {
                     nearSplash = true;
                  }

                  if (nearSplash) {
                     FishingScreen.effects.spawn(3, splashX, splashY);
                     FishingScreen.effects.spawn(4, splashX, splashY);
                  } else if (randomBool()) {
                     FishingScreen.effects.spawn(3, splashX, splashY);
                  } else {
                     FishingScreen.effects.spawn(4, splashX, splashY);
                  }
               } else if (depth <= midDistance) {
                  if (randomBool()) {
                     FishingScreen.effects.spawn(3, splashX, splashY);
                  } else {
                     FishingScreen.effects.spawn(4, splashX, splashY);
                  }
               } else if (depth <= farDistance) {
                  FishingScreen.effects.spawn(2, splashX, splashY);
               } else {
                  FishingScreen.effects.spawn(0, splashX, splashY);
               }

               this.actionTimer = randomInRange(nextActionMin, nextActionMax);
            }
         }

         // Scares any free-swimming or fleeing fish within 6 of the hooked fish. The fight is won
         // when lineStrength reaches 1.0.
         if (this.hookedIndex != -1) {
            this.pullFishToward(this.positions[this.hookedIndex], pullForce, false);
            if (this.lineStrength >= 65536) {
               this.setState(12);
            }
         }
         break;
      default:
         break;
      }

      this.ambientTimer -= Application.frameTime;
      if (this.ambientTimer <= 0) {
         // Spawns an ambient effect at a random column from 0 to 17, then waits a whole number of
         // 3 to 8 units of time, converted to fixed point.
         int spawnX = randomInRange(0, 17);
         FishingScreen.effects.spawnAmbient(randomInRange(12, 14), spawnX);
         this.ambientTimer = randomInRange(3, 8) < 0 ? -(-randomInRange(3, 8) << 16) : randomInRange(3, 8) << 16;
      }

   }

   public final void queueState(int nextState) {
      // Does nothing if the same state is already pending, or if no fade is running and the phase
      // already equals nextState. Otherwise it starts or retargets a fade-out.
      if (subState != 2 || pendingState != nextState) {
         if (subState == 2 || this.phase != nextState) {
            pendingState = nextState;
            subState = 2;
         }
      }
   }

   public final void updateTransition() {
      if (subState != 0) {
         // Must be called every frame alongside update. Progress is four times subTimer, so it
         // runs from 0 to 1.0 over 0.25 units of time; it rises when fading in and falls when
         // fading out.
         subTimer = Math.min(Math.max(subTimer + Application.frameTime, 0), 16384);
         if (subState == 1) {
            transitionProgress = ((subTimer ^ 262144) & 134217728) != 0 ? -fixedMul(-subTimer, 262144) : fixedMul(subTimer, 262144);
         } else {
            transitionProgress = 65536 - (((subTimer ^ 262144) & 134217728) != 0 ? -fixedMul(-subTimer, 262144) : fixedMul(subTimer, 262144));
         }

         if (subTimer >= 16384) {
            subTimer = 0;
            // At the end of a fade-out the pending state is entered; setState zeroes subState, so
            // no fade-in follows. At the end of a fade-in, subState is simply cleared.
            if (subState == 2) {
               this.setState(pendingState);
            } else {
               subState = 0;
            }
         }
      } else {
         transitionProgress = 65536;
      }

   }

   public static int sumArray(int[] values) {
      int sum = 0;
      // A null array sums to 0.
      if (values != null) {
         for(int i = 0; i < values.length; ++i) {
            sum += values[i];
         }
      }

      return sum;
   }

   public static int maxOfArray(int[] values) {
      // Starts from the first element, so the array must hold at least one value.
      int max = values[0];
      if (values != null) {
         for(int i = 0; i < values.length; ++i) {
            if (values[i] > max) {
               max = values[i];
            }
         }
      }

      return max;
   }

   public static int countPositive(int[] values) {
      int count = 0;
      if (values != null) {
         for(int i = 0; i < values.length; ++i) {
            if (values[i] > 0) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Builds the roster. Slot 0 is the player and each skill type fills weights[type] slots, so
    * totalSlots must equal 1 plus the sum of weights. Example: weights {2, 1} gives {-1, 0, 0, 1}
    * with 4 slots.
    */
   public static void initSlots(int totalSlots, short[] weights, int bucketSize) {
      fishSlots = new short[totalSlots];
      fishSlots[0] = -1;
      int slot = 1;

      int i;
      for(short type = 0; type < weights.length; ++type) {
         for(i = 0; i < weights[type]; ++i) {
            fishSlots[slot++] = type;
         }
      }

      fishTimers = new int[totalSlots];
      sampleBuckets = new int[totalSlots][bucketSize];

      // Only rival slots get timers. The buckets start at zero and the rank is reset to first.
      for(i = 1; i < totalSlots; ++i) {
         fishTimers[i] = computeFishTimer(fishSlots[i]);
      }

      rankIndex = 1;
      lastRank = 0;
   }

   private static int computeFishTimer(int type) {
      int skill = skillChances[type][5];
      // Column 5 is a skill percentage. Higher skill shortens the base wait, and the random term
      // takes off 0 to 5000 ms. Example: skill 50 gives base 15, so the wait is 45000 ms minus 0
      // to 5000.
      int base = 30 * (100 - skill) / 100;
      int spread = (randomInRange(0, 10000) - 10000 >> 1) + (base + 30) * 1000;
      return spread;
   }

   public final void updateFishTimers() {
      for(int i = 1; i < fishSlots.length; ++i) {
         fishTimers[i] -= Application.frameMillis;
         // When a rival's timer runs out it is scheduled again and rolls for a catch.
         if (fishTimers[i] <= 0) {
            fishTimers[i] = computeFishTimer(fishSlots[i]);

            int tierIdx;
            int total = 0;
            for(tierIdx = 0; tierIdx < 5; ++tierIdx) {
               short slot = fishSlots[i];
               cumulativeChances[tierIdx] = skillChances[slot][tierIdx];
               total += cumulativeChances[tierIdx];
               // Builds running totals but leaves zero-chance tiers at 0. Example: chances {50,
               // 30, 0, 20, 0} become {50, 80, 0, 100, 0}.
               if (cumulativeChances[tierIdx] != 0) {
                  cumulativeChances[tierIdx] = total;
               }
            }

            // The roll is 1 to 100 and must be below a running total. In the example, 1 to 49
            // gives tier 0, 50 to 79 tier 1, and 80 to 99 tier 3, while 100 catches nothing. A
            // zero-chance tier can never match.
            int roll = randomInRange(1, 100);
            int tier = -1;

            for(tierIdx = 0; tierIdx < 5; ++tierIdx) {
               if (roll < cumulativeChances[tierIdx]) {
                  tier = tierIdx;
                  short slotType = fishSlots[i];
                  if (skillChances[slotType][tierIdx] == 0) {
                  }
                  break;
               }
            }

            if (tier != -1) {
               // The tier index is used as a fish type to roll the caught weight.
               int weight = randomWeight(tier);
               recordSample(i, weight);
            }
         }
      }

   }

   private static void recordSample(int slot, int weight) {
      if (MainMenuScreen.screenMode == 1) {
         int[] bucket = sampleBuckets[slot];
         int minValue = 2147483647;
         int minIndex = -1;

         // Finds the smallest kept weight, the first one on ties, and replaces it only if the new
         // weight is larger. The bucket therefore holds the largest weights seen so far. Example:
         // {0, 12, 5} with 7 becomes {7, 12, 5}.
         for(int i = 0; i < bucket.length; ++i) {
            if (bucket[i] < minValue) {
               minValue = bucket[i];
               minIndex = i;
            }
         }

         if (weight > minValue) {
            bucket[minIndex] = weight;
         }

         int previousMedian = lastRank;
         if (sortedScores == null || sortedScores.length != sampleBuckets.length) {
            sortedScores = new int[sampleBuckets.length];
         }

         // Totals are sorted from highest to lowest. The median is the element at length/2, and
         // the player's rank is the first position holding the player's total, so a tie gives the
         // better rank.
         for(int i = 0; i < sampleBuckets.length; ++i) {
            sortedScores[i] = sumArray(sampleBuckets[i]);
         }

         int playerScore = sumArray(sampleBuckets[0]);
         shellSort(sortedScores, (int[])null, false, (int[])null);
         lastRank = sortedScores[sampleBuckets.length / 2];

         for(int i = 0; i < sortedScores.length; ++i) {
            if (playerScore == sortedScores[i]) {
               rankIndex = i + 1;
               break;
            }
         }

         // Outside round 2 the title shows the player's total whenever the player catches or the
         // median moves. In round 2 it shows a rival's catch weight, but only once the previous
         // message has scrolled past its own width.
         if (GameSequence.round != 2) {
            if (slot == 0 || previousMedian != lastRank) {
               FishingScreen.showLevelTitle(sumArray(sampleBuckets[0]));
            }
         } else if (slot != 0 && FishingScreen.messageX < -FishingScreen.messageWidth) {
            FishingScreen.showLevelTitle(weight);
         }
      } else {
         // In other modes each catch is appended to slot 0 at catchTotal, which must stay below
         // the bucket size, and the level score is ten times the running catch weight.
         sampleBuckets[0][FishingScreen.catchTotal] = weight;
         ++FishingScreen.catchTotal;
         FishingScreen.levelScore = (FishingScreen.catchCount += weight) * 10;
      }

   }

   private static int randomWeight(int type) {
      // Shifting by 4 puts weights in sixteenths of the table unit. Example: a minimum of 2 and a
      // maximum of 5 give 32 to 80.
      int weight = randomInRange(minWeights[type] << 4, maxWeights[type] << 4);
      return weight;
   }

   public static int rankOf(int weight) {
      // Returns the highest type from 5 down to 1 whose minimum weight the value reaches, or 0
      // below minWeights[1]. minWeights[0] is never checked.
      for(int rank = 5; rank > 0; --rank) {
         if (weight >= minWeights[rank] << 4) {
            return rank;
         }
      }

      return 0;
   }

   public final void spawnFish(int type) {
      // Takes the next free index, so at most 18 fish fit in the arrays.
      int index = this.fishCount++;
      this.fishTypes[index] = type;
      boolean isMain = false;
      if (MainMenuScreen.screenMode == 1 && type == this.specialType) {
         isMain = true;
      }

      this.isSpecial[index] = isMain;
      this.positions[index][0] = randomInRange(-spawnRangeX, spawnRangeX);
      if (isMain) {
         // Special fish start in the high band, which matches their lower swim limit of
         // surfaceLimit.
         this.positions[index][1] = randomInRange(boostMinY, boostMaxY);
      } else {
         this.positions[index][1] = randomInRange(spawnMinY, spawnMaxY);
      }

      this.positions[index][2] = 0;
      this.initFishMotion(index);
      int scale = randomInRange(scaleMin, scaleMax);
      this.bodyOffsets[index][0] = ((speedRanges[type][0] ^ scale) & 134217728) != 0 ? -fixedMul(-speedRanges[type][0], scale) : fixedMul(speedRanges[type][0], scale);
      this.bodyOffsets[index][1] = ((speedRanges[type][1] ^ scale) & 134217728) != 0 ? -fixedMul(-speedRanges[type][1], scale) : fixedMul(speedRanges[type][1], scale);
      // The heading is set straight from the velocity, so a new fish does not turn on its first
      // frame.
      this.headings[index] = angleOf(this.velocities[index]);
      this.struggleTimers[index] = 0;
      this.fleeTimers[index] = 0;
      this.renderScales[index] = 0;
      this.phases[index] = randomPhase();
      this.fishStates[index] = 0;
      this.fishWeights[index] = randomWeight(type);
      // A new fish cannot bite for its first 30 to 900 ms.
      this.cooldowns[index] = randomInRange(30, 900);
   }

   public final void spawnFishes(int type, int count) {
      for(int i = 0; i < count; ++i) {
         this.spawnFish(type);
      }

   }

   public final void setSpecialType(int type) {
      this.specialType = type;
   }

   private void initFishMotion(int index) {
      int speed = randomInRange(swimSpeedMin, swimSpeedMax);
      int heading;
      if (this.isSpecial[index]) {
         // Special fish swim roughly sideways, at angle 0 or half a turn, with a jitter of up to
         // 16 raw units. Other fish swim in any direction.
         int diagonal = randomBool() ? 8388608 : 0;
         int jitter = randomInRange(-16, 16);
         heading = (diagonal + jitter) & 16777215;
      } else {
         heading = randomPhase();
      }

      // Velocity is speed times (cosine, sine) of the heading, using the sign-aware multiply.
      this.velocities[index][0] = ((speed ^ FixedPoint.sin(heading + 4194304)) & 134217728) != 0 ? -fixedMul(-speed, FixedPoint.sin(heading + 4194304)) : fixedMul(speed, FixedPoint.sin(heading + 4194304));
      this.velocities[index][1] = ((speed ^ FixedPoint.sin(heading)) & 134217728) != 0 ? -fixedMul(-speed, FixedPoint.sin(heading)) : fixedMul(speed, FixedPoint.sin(heading));
      this.velocities[index][2] = 0;
   }

   private static int angleOf(int[] vector) {
      int dx = vector[0];
      int dy = vector[1];
      int length = FixedPoint.sqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
      // A zero vector returns 0 instead of dividing by zero.
      if (length == 0) {
         return 0;
      } else {
         // Takes acos of the normalized x component and offsets it by a quarter turn. acos alone
         // cannot tell whether y is above or below zero, so the angle is reflected when dy is
         // negative.
         int angle = 4194304 - FixedPoint.acos((int) (((long) dx << 16) / length));
         if (dy < 0) {
            angle = -angle & 16777215;
         }

         return angle;
      }
   }

   public final void clearFish() {
      // Only the count is reset. Old slot data stays until spawnFish overwrites it, and nothing is
      // released or cleared.
      this.fishCount = 0;
      this.hookedIndex = -1;
   }

   public final boolean isFightState() {
      if (this.phase != 6 && this.phase != 7 && this.phase != 8) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean isSpecialState() {
      if (this.phase != 9 && this.phase != 12) {
         return false;
      } else {
         return true;
      }
   }

   public final boolean isNearSurface() {
      // Needs a valid hookedIndex. Compares the fish's y with the boat's y against catchDepth.
      int depthOffset = this.positions[this.hookedIndex][1] - FishingScreen.boatPosition[1];
      if (depthOffset <= catchDepth) {
         return true;
      } else {
         return false;
      }
   }

   public final void adjustDepth(int amount) {
      // Needs a valid hookedIndex; a positive amount lowers the fish's y.
      this.positions[this.hookedIndex][1] -= amount;
   }

   public final int getHookedWeight() {
      return this.fishWeights[this.hookedIndex];
   }

   private boolean tryHookFish() {
      boolean hooked = false;

      for(int i = 0; i < this.fishCount; ++i) {
         // The first eligible fish in index order that bites wins. A fish is eligible only while
         // free swimming with no cooldown left.
         if (this.fishStates[i] == 0 && this.cooldowns[i] <= 0) {
            // Its head point must be within 2.0 (131072) of the hook.
            if (FixedPoint.sqrt(fixedMul(FishingScreen.hookPosition[0] - lastPositions[i][0], FishingScreen.hookPosition[0] - lastPositions[i][0]) + fixedMul(FishingScreen.hookPosition[1] - lastPositions[i][1], FishingScreen.hookPosition[1] - lastPositions[i][1])) < 131072) {
               int dx = FishingScreen.hookPosition[0] - lastPositions[i][0];
               int dy = FishingScreen.hookPosition[1] - lastPositions[i][1];
               int dot = ((dx ^ this.velocities[i][0]) & 134217728) != 0 ? -fixedMul(-dx, this.velocities[i][0]) : fixedMul(dx, this.velocities[i][0]);
               dot += ((dy ^ this.velocities[i][1]) & 134217728) != 0 ? -fixedMul(-dy, this.velocities[i][1]) : fixedMul(dy, this.velocities[i][1]);
               // only a fish swimming toward the hook can bite
               if (dot <= 0) {
                  continue;
               }

               int lure = FishingScreen.getLevelStat(3);
               // Bite chance is the lure table's percentage plus 10, tested against a roll of 0 to
               // 99. Every attempt sets a 30 ms cooldown, so a fish rolls at most once every 30
               // ms. In screen mode 0 the chance is 99, so only a roll of 99 fails.
               int chance = lureAttract[lure][this.fishTypes[i]] + 10;
               int roll = randomInRange(0, 99);
               this.cooldowns[i] = 30;
               if (MainMenuScreen.screenMode == 0) {
                  chance = 99;
               }

               hooked = roll < chance;
            } else {
               hooked = false;
            }

            if (hooked) {
               this.fishStates[i] = 1;
               this.hookState = 0;
               this.hookTimer = 0;
               // Type 5 fish make 6 to 8 charges before they are stunned; other types make 0 to 3.
               if (this.fishTypes[i] == 5) {
                  this.jumpsLeft = randomInRange(6, 8);
               } else {
                  this.jumpsLeft = randomInRange(0, 3);
               }

               this.hookedIndex = i;
               FishingScreen.projectToScreen(this.hookPosition, lastPositions[i]);
               int splashX = this.hookPosition[0];
               int splashY = this.hookPosition[1];
               FishingScreen.effects.spawn(1, splashX, splashY);
               return true;
            }
         }
      }

      return false;
   }

   public final void pullFishToward(int[] target, int strength, boolean force) {
      int tx = target[0];
      int ty = target[1];
      // The radius is compared as a square to avoid a square root for fish that are out of range;
      // force scares every free-swimming or fleeing fish.
      int thresholdSq = fixedMul(strength, strength);

      for(int i = 0; i < this.fishCount; ++i) {
         switch(this.fishStates[i]) {
         case 0:
         case 5:
            int dx = this.positions[i][0] - tx;
            int dy = this.positions[i][1] - ty;
            int distSq = ((dx ^ dx) & 134217728) != 0 ? -fixedMul(-dx, dx) : fixedMul(dx, dx);
            distSq += ((dy ^ dy) & 134217728) != 0 ? -fixedMul(-dy, dy) : fixedMul(dy, dy);
            if (!force && distSq > thresholdSq) {
               continue;
            }

            int length = FixedPoint.sqrt(distSq);
            int normX;
            int normY;
            // A fish sitting exactly on the target is pushed along +x.
            if (length > 0) {
               normX = (int) (((long) dx << 16) / length);
               normY = (int) (((long) dy << 16) / length);
            } else {
               normX = 65536;
               normY = 0;
            }

            // The fish flees away from the target at sinkSpeed. Its flee timer keeps the longer of
            // what is left and a new 3 to 5.
            this.velocities[i][0] = ((normX ^ sinkSpeed) & 134217728) != 0 ? -fixedMul(-normX, sinkSpeed) : fixedMul(normX, sinkSpeed);
            this.velocities[i][1] = ((normY ^ sinkSpeed) & 134217728) != 0 ? -fixedMul(-normY, sinkSpeed) : fixedMul(normY, sinkSpeed);
            this.fishStates[i] = 5;
            int fleeTime = randomInRange(fleeTimeMin, fleeTimeMax);
            this.fleeTimers[i] = this.fleeTimers[i] > fleeTime ? this.fleeTimers[i] : fleeTime;
            if (i == this.hookedIndex) {
               this.hookedIndex = -1;
            }
         // Fish in states 1 to 4 fall into empty cases and are left untouched.
         case 1:
         case 2:
         case 3:
         case 4:
         }
      }

   }

   public final void releaseFish(int index) {
      // -1 is ignored. A caught fish (state 3) is not moved, but any other fish is set fleeing
      // straight along +y at sinkSpeed.
      if (index != -1) {
         if (this.fishStates[index] != 3) {
            this.velocities[index][0] = 0;
            this.velocities[index][1] = sinkSpeed;
            this.fishStates[index] = 5;
            this.fleeTimers[index] = this.fleeTimers[index] > randomInRange(fleeTimeMin, fleeTimeMax) ? this.fleeTimers[index] : randomInRange(fleeTimeMin, fleeTimeMax);
         }

         // Releasing the hooked fish clears hookedIndex and all effects.
         if (this.hookedIndex == index) {
            this.hookedIndex = -1;
            FishingScreen.effects.clear();
         }

      }
   }

   public final int getStrength() {
      return this.strength;
   }

   public final int getLineStrength() {
      return this.lineStrength;
   }

   public final int getHookPower() {
      return this.hookPower;
   }

   public final boolean isFishLanded() {
      // True only while the hooked fish is in state 1 and stunned in hookState 3.
      return this.hookedIndex != -1 && this.fishStates[this.hookedIndex] == 1 && this.hookState == 3;
   }

   public static String getHintText(int index) {
      String text;
      // Hint indices 0 to 5 map to string table entries 125 to 130; any other index gives an empty
      // string.
      switch(index) {
      case 0:
         text = "" + StringTable.getString(125) + "";
         break;
      case 1:
         text = "" + StringTable.getString(126) + "";
         break;
      case 2:
         text = "" + StringTable.getString(127) + "";
         break;
      case 3:
         text = "" + StringTable.getString(128) + "";
         break;
      case 4:
         text = "" + StringTable.getString(129) + "";
         break;
      case 5:
         text = "" + StringTable.getString(130) + "";
         break;
      default:
         text = "";
      }

      return text;
   }
}
