/*
 * Simulates up to fifteen animals walking, grazing, fighting, fleeing and respawning on depth rows
 * of a hunting scene, and tracks the player's weapon ammo, firing cooldown, reload and hunt mode.
 * Per-animal data sits in parallel arrays indexed by slot. tick() advances each slot's state
 * machine, syncs its walk or run animation, decays the kill multiplier and runs the weapon timers.
 * shootAt() turns a screen point into hits through GameApp.game.hitTest and the GameScreen fields
 * it sets, then damages, kills or startles animals. Speeds and health come from a CSV at
 * construction, and bindTarget must run for each type before its animations are used. Mode changes
 * requested by setState are applied by postUpdate after a transition time.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.RandomGenerator;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.util.Vector;

/**
 * The random generator, the per-type animation and bone tables and the mode-transition fields are
 * static, so every instance shares them. Each constructor call replaces the shared generator.
 */
public final class HuntState {
	/**
	 * Fixed capacity of animal slots; every per-animal array is this long, and setSpawnCounts
	 * stops adding animals once count reaches it.
	 */
	private static final int ANIMAL_COUNT = 15;

	//== State machine ==
	// Action-state constants (animalState[])
	private static final int STATE_FLEEING      = 1;
	private static final int STATE_IDLE         = 2;
	private static final int STATE_MOVING       = 3;
	private static final int STATE_FROZEN       = 4;
	private static final int STATE_TICK5        = 5;
	private static final int STATE_TICK6        = 6;
	/**
	 * isDead tests for this value, and tick skips the walk/run animation sync for animals in it.
	 */
	private static final int STATE_DYING        = 7;
	private static final int STATE_SCANNING     = 8;
	private static final int STATE_ATTACKING    = 9;
	private static final int STATE_RETREAT      = 10;
	private static final int STATE_PLAYER_HUNT  = 11;
	private static final int STATE_HUNT_WAIT    = 12;
	private static final int STATE_HEAL         = 13;
	// Movement sub-states (animalSubState[])
	private static final int SUB_WANDER        = 1;
	/**
	 * The sub-state picks the walk or run loop in tick and which chance pair updateTarget uses. A
	 * value of 0 means neither, as while grazing or fleeing.
	 */
	private static final int SUB_RUN           = 2;
	// Animation indices (positions in animationNames)
	private static final int ANIM_WALK          = 0;
	private static final int ANIM_SHOT          = 1;
	private static final int ANIM_RUN_12        = 2;
	private static final int ANIM_START_EAT     = 3;
	private static final int ANIM_EAT           = 4;
	private static final int ANIM_STARTLED      = 5;
	private static final int ANIM_SHOT2         = 6;
	private static final int ANIM_ATTACK        = 7;
	private static final int ANIM_ATTACK_LOOP   = 8;
	private static final int ANIM_HIT_BY_ANIMAL = 9;
	private static final int ANIM_STOP_EAT      = 10;

	/**
	 * Shared by all static helpers; each constructor reseeds it from the current time truncated to
	 * int.
	 */
	private static RandomGenerator random;

	//== Herd mode ==
	/** Current hunt mode (one of the MODE_* values). */
	public int state = 3;

	//== Stats ==
	public int slideTime;

	/**
	 * Type indices treated as threats by isThreatType. Threats get a height and vertical velocity,
	 * die from any hit and are never startled.
	 */
	private static final int THREAT_WOLF = 5;
	private static final int THREAT_BEAR = 8;
	private static final int THREAT_MOUFLON = 7;
	/** Per animal type; added to half the depth's scale to get the walking bound. */
	private static int[] radiusOffset = {
		163840, 262144, 163840, 163840, 196608,
		 98304,  98304, 131072, 131072, 163840,
	};
	/**
	 * Per type. This is both the damage a fighting animal deals its opponent in STATE_ATTACKING
	 * and the amount each finished eating cycle removes from foodLeft.
	 */
	private static int[] hitDamage = {
		3, 5, 1, 3, 3,
		0, 1, 0, 0, 3,
	};

	//== Weapons ==
	private static short[] weaponDamage = new short[] {
		8, 2, 4
	}; // hit points from single shot
	/**
	 * Multiplied by 655 (about 65536/100) into a 16.16 radius, so 60 becomes 39300; shootAt
	 * doubles it for the shotgun to 78600.
	 */
	private static short[] weaponSpread = new short[] {
		 0,  60, 0
	};
	/**
	 * Pellets per shot; shootAt doubles the shotgun's 8 to 16.
	 */
	private static short[] weaponBurst = new short[] {
		1, 8, 1
	};
	// rounds per minute
	private static short[] fireRate = new short[] {
		50, 80, 50
	};
	// rounds in a full clip
	private static short[] clipSize = new short[] {
		20, 2, 1
	};
	/**
	 * Feeds aimSpread: each value is shifted left by 2 and then multiplied by 655, so 5 gives
	 * 20*655 = 13100.
	 */
	private static short[] weaponPowerTable = new short[] {
		 5,  2, 10
	};
	/**
	 * Time between shots in 16.16, computed as 60/rate. The rifle's 50 gives 3932160/50 = 78643,
	 * and the shotgun's 80 gives 49152.
	 */
	private static int fireInterval(int weapon) { return (60 * 65536) / fireRate[weapon]; }
	public static int aimSpread(int weapon) { return (weaponPowerTable[weapon] << 2)*655; }
	private static short[] weaponRangeTable = new short[] {
		20, 15, 25
	};
	/**
	 * Scales the table entry by 655, so the rifle's 20 gives 13100.
	 */
	public static int recoilSpread(int weapon) { return weaponRangeTable[weapon]*655; }
	
	public static String[] weaponNames = new String[] { "weapon-rifle", "weapon-shotgun", "weapon-crossbow" };
	/**
	 * Maps weapons 0..2 to localized strings 99..101 and returns an empty string for any other
	 * value. The concatenation turns the lookup result into a String.
	 */
	public static String levelName(int w) {
		switch (w) {
			case 0: return "" + MultiLingual.get(99) + "";
			case 1: return "" + MultiLingual.get(100) + "";
			case 2: return "" + MultiLingual.get(101) + "";
		}
		return "";
	}
	public static String[] crosshairNames = new String[] { "crosshair-rifle", "crosshair-shotgun", "crosshair-crossbow" };
	public static short[] weaponIcons = new short[] { 102, 77, 72 };
	/**
	 * fire() multiplies these values by 66 to get 16.16 time, so 800 becomes 52800.
	 */
	private static short[] reloadTimes = new short[] {
		800, 1000, 1500
	}; // reload time in ms
	public static short[] weaponKick = new short[] {
		5, 0, 5
	};
	public static short[] driftX = new short[] {
		80, 90, 80
	};
	public static short[] driftY = new short[] {
		80, 90, 80
	};

	/**
	 * Caps the increment used by reloadProgress at 0.25 (16384).
	 */
	private static int maxStep = FixedPoint.stringToFP("0.25");
	/**
	 * Converts the spread offsets in shootAt into screen units. Both scales are fixed when the
	 * class loads.
	 */
	private static int xScale = BaseScreen.getScaledX(20);
	private static int yScale = BaseScreen.getScaledY(20);

	/**
	 * The rate at which clipHeights grows for a fallen animal. Starting from 0 it reaches 65536
	 * after 2.5 time units.
	 */
	private static int chaseSpeed = FixedPoint.stringToFP("0.4");
	/**
	 * Radius on the same depth row inside which a fallen animal startles its neighbours.
	 */
	private static int fleeDistance = FixedPoint.stringToFP("8.0");
	/**
	 * Radius around the struck scenery inside which a missed shot startles animals on that layer.
	 */
	private static int scareDistance = FixedPoint.stringToFP("4.0");

	//========================================
	//== Common Variables
	//========================================

	public int[][] animalPos = new int[ANIMAL_COUNT][3];
	/**
	 * Velocity per slot as x, depth and height in 16.16 per time unit. The sign of x decides
	 * facing.
	 */
	private int[][] animalVel = new int[ANIMAL_COUNT][3];
	/**
	 * Index into animationNames of the last animation started, or -1 after finishSpawn. tick
	 * compares against it so it does not restart a running loop.
	 */
	private int[] currentAnim = new int[ANIMAL_COUNT];
	/**
	 * Type 0..9 per slot. It indexes every per-type table.
	 */
	public int[] targetTypes = new int[ANIMAL_COUNT];
	/**
	 * Slot of the opponent for the scanning, attacking and retreat states.
	 */
	private int[] huntTarget = new int[ANIMAL_COUNT];
	/**
	 * Index into foodLeft for an animal eating in STATE_HUNT_WAIT.
	 */
	private int[] foodSlot = new int[ANIMAL_COUNT];
	/**
	 * Hit points. shootAt and fights lower them, and a value of 0 or less kills the animal.
	 */
	private int[] animalHealth = new int[ANIMAL_COUNT];
	private int[] aggression = new int[ANIMAL_COUNT];
	/**
	 * Runs from 0 to 65536 while a fallen animal leaves. Reaching 65536 triggers the respawn, and
	 * resetAnimal clears it.
	 */
	public int[] clipHeights = new int[ANIMAL_COUNT];
	/**
	 * Number of live slots; every per-animal loop runs from 0 to count-1.
	 */
	public int count;
	/**
	 * Grows with time while an animal is fleeing and stops once it reaches 8192.
	 */
	private int[] turnTimer = new int[ANIMAL_COUNT];
	private int[] animalState = new int[ANIMAL_COUNT];
	private int[] animalSubState = new int[ANIMAL_COUNT];
	/**
	 * Countdown in 16.16 time used by STATE_IDLE and STATE_TICK6.
	 */
	private int[] stateTimer = new int[ANIMAL_COUNT];
	/**
	 * State and sub-state that STATE_TICK6 switches to when its timer ends.
	 */
	private int[] nextState = new int[ANIMAL_COUNT];
	private int[] nextSubState = new int[ANIMAL_COUNT];
	/**
	 * The x destination that targetReached walks toward.
	 */
	private int[] targetPos = new int[ANIMAL_COUNT];
	/**
	 * Two food stocks that eating animals consume; reset() sets both to zero.
	 */
	private int[] foodLeft = new int[2];
	/**
	 * bindTarget looks up each of these names per type, in the order of the ANIM_* constants.
	 */
	private static String[] animationNames = {
			"walk",
			"shot",
			"run-12fps",
			"grazin-beginning",
			"grazin-loop",
			"startled",
			"shot2",
			"attack",
			"attack-loop",
			"hit-by-animal",
			"grazin-end"
	};
	/**
	 * Bone indices per type, compared with GameScreen.hitPart in shootAt to choose the damage
	 * rule.
	 */
	private static int[] headAnim = new int[10], neckAnim = new int[10], bodyAnim = new int[10]; //for hit area definition
	public static int[] frontRightLegAnim = new int[10];
	public static int[] antlersAnim = new int[10];
	/**
	 * One row per type, null until bindTarget fills it. An entry of -1 means the type lacks that
	 * animation.
	 */
	private static int[][] animationIndices = new int[10][];

	//========================================
	//== Regular missions Herd
	//========================================
	private int[] walkMinSpeed = new int[10], walkMaxSpeed = new int[10], walkBaseSpeed = new int[10];
	private int[] runMinSpeed = new int[10], runMaxSpeed = new int[10], runBaseSpeed = new int[10];
	/**
	 * Plain integers. healthMax is also the divisor of the wound percentage in shootAt.
	 */
	private int[] healthMin = new int[10], healthMax = new int[10];

	/**
	 * Builds a fresh shared generator seeded from the clock, then loads the per-type tables from
	 * the animals resource.
	 */
	public HuntState() {
		random = new RandomGenerator();
		int seed = (int) System.currentTimeMillis();
		random.setSeed(seed);
		loadAnimalData();
	}

	// 16.16 fixed-point multiply
	private static int fixedMul(int a, int b) {
		// Multiplies in long and shifts right by 16. When the signs differ, it negates one operand
		// and then the result, so rounding goes toward zero and not toward negative infinity. For
		// example, a = -98304 (-1.5) and b = 65536 give -(98304*65536>>16) = -98304.
		return ((a ^ b) & 0x80000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
	}

	// scales a 16.16 value by a 16.16 factor using int arithmetic
	private static int scaleMul(int a, int b) {
		// Same rounding toward zero as fixedMul, but the product is an int, so it holds only while
		// a*b fits in 32 bits. For example, an offset of 19650 times a scale of 20 gives
		// 393000>>16 = 5.
		return a * b < 0 ? -(-(a * b) >> 16) : a * b >> 16;
	}

	public static int randomRange(int min, int max) {
		// Clears the sign bit, then reduces modulo the span, so both ends are included.
		// randomRange(1, 100) yields 1 to 100, and max must not be below min.
		return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
	}

	private static boolean randomBool() {
		// Uses the low bit of the next random int, giving true and false about equally often.
		return (random.nextInt() & 1) == 1;
	}

	public final void resetLevel() {
		// Switches to MODE_CHASE at once through forceState, with no transition period.
		forceState(MODE_CHASE);
	}

	/**
	 * Empties the herd by zeroing count and clears both weapon timers. It sets both durations to
	 * 65536 so the divisions in recoilTime and reloadProgress stay nonzero, then refills every
	 * clip.
	 */
	public final void reset() {
		count = 0;
		this.shotTimer = 0;
		this.reloadTimer = 0;
		this.shotDuration = 65536;
		this.reloadDuration = 65536;
		for (int i = 0; i < 3; i++) {
			loadAmmo(i);
		}
		// This local shadows the count field, which was already set to zero above.
		int count = 0;
		// Lists the weapons holding rounds. Because loadAmmo has just filled every clip and every
		// clipSize entry is positive, all three weapons are listed.
		for (int i = 0; i < 3; i++) {
			if (this.weaponCount[i] > 0) {
				this.nonEmptyWeapons[count++] = i;
			}
		}
		this.nonEmptyCount = count;
		if (GameScreen.messageTimer > 0) {
			GameScreen.messageTimer = 0;
		}
		for (int i = 0; i < foodLeft.length; i++) {
			foodLeft[i] = 0;
		}
		// A lastKillTime of 0 means no kill yet, and both multiplier checks skip it.
		lastKillTime = 0;
		multiplier = 1;
		hitStreak = 0;
		// Refills the selected weapon's clip from clipSize.
		this.weaponCount[GameApp.selectedWeapon] = clipSize[GameApp.selectedWeapon];
	}

	/**
	 * Matches each CSV tag by name and keeps its row as a short array. All eight tags must be
	 * present with at least ten values each, because the conversion loop below reads indices 0..9
	 * from every array.
	 */
	private void loadAnimalData() {
		int i, type;
		short[] tempMin = null, tempMax = null, tempBase = null;
		short[] tempRunMin = null, tempRunMax = null, tempRunBase = null;
		short[] tempHealthMin = null, tempHealthMax = null;
		Vector strings = new Vector();
		String[] tags = CSVLoader.loadCSV("/animals.bin", strings);
		for (i=0; i<tags.length; i++) {
			if (tags[i].compareTo("WalkSpeedMin") == 0) {
				tempMin = CSVLoader.getCSVShortArray(strings, i);
				if (tempMin == null) continue;
			} else if (tags[i].compareTo("WalkSpeedMax") == 0) {
				tempMax = CSVLoader.getCSVShortArray(strings, i);
				if (tempMax == null) continue;
			} else if (tags[i].compareTo("WalkSpeedBase") == 0) {
				tempBase = CSVLoader.getCSVShortArray(strings, i);
				if (tempBase == null) continue;
			} else if (tags[i].compareTo("RunSpeedMin") == 0) {
				tempRunMin = CSVLoader.getCSVShortArray(strings, i);
				if (tempRunMin == null) continue;
			} else if (tags[i].compareTo("RunSpeedMax") == 0) {
				tempRunMax = CSVLoader.getCSVShortArray(strings, i);
				if (tempRunMax == null) continue;
			} else if (tags[i].compareTo("RunSpeedBase") == 0) {
				tempRunBase = CSVLoader.getCSVShortArray(strings, i);
				if (tempRunBase == null) continue;
			} else if (tags[i].compareTo("HealthMin") == 0) {
				tempHealthMin = CSVLoader.getCSVShortArray(strings, i);
				if (tempHealthMin == null) continue;
			} else if (tags[i].compareTo("HealthMax") == 0) {
				tempHealthMax = CSVLoader.getCSVShortArray(strings, i);
				continue;
			}
		}
		// The raw rows are no longer needed once the arrays are extracted.
		strings.removeAllElements();

		// Speeds are scaled by 655 into 16.16, so a CSV value of 150 becomes 98250 (about 1.5).
		// Health values stay plain integers.
		for (type=0; type<10; type++) {
			walkMinSpeed[type] = tempMin[type]*655;
			walkMaxSpeed[type] = tempMax[type]*655;
			walkBaseSpeed[type] = tempBase[type]*655;
			runMinSpeed[type] = tempRunMin[type]*655;
			runMaxSpeed[type] = tempRunMax[type]*655;
			runBaseSpeed[type] = tempRunBase[type]*655;
			healthMin[type] = tempHealthMin[type];
			healthMax[type] = tempHealthMax[type];
		}
	}

	//========================================
	//== Hunting Logic
	//========================================

	//== Transition helpers ==

	private static boolean isThreatType(int type) {
		return (type == THREAT_WOLF ||
				type == THREAT_MOUFLON ||
				type == THREAT_BEAR);
	}

	/**
	 * The result becomes animalPos[..][2], the height. It is nonzero only for threat types: 5.0 to
	 * 12.0 in 16.16 on slot 0 and 15.0 to 25.0 on other slots.
	 */
	private int computeDuration(int slotIndex, int type) {
		int dur;
		dur = 0;
		if (isThreatType(type)) {
			if (slotIndex == 0)
				dur = randomRange(327680, 786432);
			else
				dur = randomRange(983040, 1638400);
		}
		return dur;
	}

	/**
	 * Stops the animal and rolls fresh health within its type's range. It clears state 0 before
	 * calling startWander, which skips fleeing animals, so the animal always ends up idle and
	 * wandering with a new walking speed.
	 */
	private void resetAnimal(int i) {
		int type = targetTypes[i];
		animalVel[i][0] = 0;
		animalVel[i][1] = 0;
		animalVel[i][2] = 0;
		animalState[i] = 0;
		animalHealth[i] = randomRange(healthMin[type], healthMax[type]);
		aggression[i] = randomRange(32768, 16384);
		clipHeights[i] = 0;
		stateTimer[i] = 0;
		nextState[i] = 0;
		startWander(i);
	}

	/** Spawns {@code counts[type]} animals of each type while free slots remain. */
	public final void setSpawnCounts(int[] counts) {
		int i, n;
		for (i=0; i<counts.length; i++) {
			if (counts[i] <= 0) continue;
			for (n=0; n<counts[i]; n++) {
				if (count < ANIMAL_COUNT) {
					targetTypes[count] = i;
					int AnimalDepth = randomRange(GameScreen.firstVariant(targetTypes[count]), GameScreen.lastVariant(targetTypes[count]));
					int depth = GameScreen.projectDepth(GameScreen.depthBands[AnimalDepth])>>1;
					animalPos[count][0] = randomRange(-depth,depth);
					animalPos[count][1] = GameScreen.depthBands[AnimalDepth];
					animalPos[count][2] = computeDuration(AnimalDepth, i);
					resetAnimal(count);
					count += 1;
				}
			}
		}
	}

	private int getDetectRadius(int i) {
		// Half the projected width of the row plus a per-type offset. Wanderers turn around at
		// this x, runners stop there, and respawns appear at ± this value.
		return (GameScreen.projectDepth(animalPos[i][1])>>1) + radiusOffset[targetTypes[i]];
	}

	public static void bindTarget(int type, Skeleton assets) {
		// Each type binds only once, so a later call with other assets is ignored.
		if (animationIndices[type] != null)
			return; // already loaded for this type
		animationIndices[type] = new int[animationNames.length];
		for (int i = 0; i < animationNames.length; i++)
			animationIndices[type][i] = assets.findAnimation(animationNames[i]);
		headAnim[type] = assets.findBone("head");
		neckAnim[type] = assets.findBone("neck");
		bodyAnim[type] = assets.findBone("body");
		antlersAnim[type] = assets.findBone("antlers");
		frontRightLegAnim[type] = assets.findBone("front-right-leg");
	}
	private static boolean hasAnim(int type, int anim) {
		// The type's row must already be filled by bindTarget.
		return animationIndices[type][anim] != -1;
	}
	private int getDeathAnim(int i) {
		// Picks the strike animation used in fights: attack-loop if the type has it, else attack,
		// else -1.
		int type = targetTypes[i];
		if (hasAnim(type, ANIM_ATTACK_LOOP))
			return ANIM_ATTACK_LOOP;
		if (hasAnim(type, ANIM_ATTACK))
			return ANIM_ATTACK;
		return -1;
	}

	//== Animation & direction helpers ==

	public final void finishSpawn() {
		// Faces each sprite by the sign of its x velocity and sets normal playback (65536).
		// Setting -1 makes the next tick start the walk loop.
		for (int i=0; i<count; i++) {
			GameApp.game.targets[i].flipped = (animalVel[i][0] <= 0);
			GameApp.game.targetSpeed[i] = 65536;
			currentAnim[i] = -1;
		}
	}
	/**
	 * Plays animation {@code animIndex} of the animal's type, a non-looping one repeated
	 * {@code loops} more times; does nothing if the type has no such animation.
	 */
	public final void playAnimation(int i, int animIndex, int loops) {
		int anim = animationIndices[targetTypes[i]][animIndex];
		if (anim == -1) return; // animation does not exist
		GameApp.game.targets[i].setAnimation(anim, (short) loops);
		// Recording the index lets tick skip restarting a loop that is already running.
		currentAnim[i] = animIndex;
		// Clearing the frame word clears bit 0, so isLeaving reads false until the sprite sets it
		// again.
		GameApp.game.targetFrame[i] = 0;
	}
	private static void setAnimalSpeed(int i, int speed) {
		GameApp.game.targetSpeed[i] = speed;
	}
	/** @return whether bit 0 of the unit's animation flags is set */
	public static boolean isLeaving(int i) {
		// tick treats a set bit as the end of the current non-looping animation.
		return (GameApp.game.targetFrame[i] & 1) != 0;
	}

	/** @return true if the animal is dead */
	public final boolean isDead(int i) {
		return animalState[i] == STATE_DYING;
	}

	/** Moves the animal towards targetPos; true only once it already stands there. */
	private boolean targetReached(int i) {
		// Arrival is reported one frame late when approaching from the left: the step that clamps
		// onto the target returns false, and the next call finds the positions equal and returns
		// true. The velocity sign must point toward the target. For example, from 0 toward 5.0 at
		// 2.0 per step, x goes 2, 4, 5, and then the call returns true.
		int dt = Application.fp_deltatime;
		if (animalPos[i][0] < targetPos[i]) {
			animalPos[i][0] += fixedMul(animalVel[i][0], dt);
			if (animalPos[i][0] >= targetPos[i]) {
				animalPos[i][0] = targetPos[i];
			}
		} else {
			if (animalPos[i][0] <= targetPos[i]) {
				return true;
			}
			animalPos[i][0] += fixedMul(animalVel[i][0], dt);
			if (animalPos[i][0] <= targetPos[i]) {
				animalPos[i][0] = targetPos[i];
			}
		}
		return false;
	}

	/** May move the animal one depth slot further or nearer, within its type's range. */
	private void updateTarget(int i) {
		boolean depthChanged;
		int type, depthIdx, firstIdx, lastIdx;
		depthChanged = false;
		type = targetTypes[i];
		depthIdx = GameScreen.pickDepthBand(animalPos[i]);
		firstIdx = GameScreen.firstVariant(type);
		lastIdx = GameScreen.lastVariant(type);
		// With huntChance and fleeChance at 100, only a roll of 100 fails, so a step to the next
		// band happens 99 times in 100. Stepping back needs a roll of 1 to 49.
		int threshold = randomRange(1, 100);
		if (lastIdx > depthIdx && (animalSubState[i] == SUB_RUN && threshold < huntChance
				|| animalSubState[i] == SUB_WANDER && threshold < fleeChance)) {
			depthIdx += 1;
			depthChanged = true;
		} else if (firstIdx < depthIdx && (animalSubState[i] == SUB_RUN && threshold < attackChance
				|| animalSubState[i] == SUB_WANDER && threshold < retreatChance)) {
			depthIdx -= 1;
			depthChanged = true;
		}
		if (depthChanged) {
			animalPos[i][1] = GameScreen.depthBands[depthIdx];
			// Snaps x to the row edge on the same side; x == 0 goes to the negative edge.
			animalPos[i][0] =  (animalPos[i][0] > 0) ?  getDetectRadius(i) : -getDetectRadius(i);
			GameApp.game.refreshTarget(i);
			return;
		}
		// Animals that stay in their band get a new height if they are threats.
		if (isThreatType(type))
			animalPos[i][2] = computeDuration(depthIdx, type);
	}

	/** Starts the shot-down cycle of the animal and startles its neighbours. */
	private void startFlee(int i, boolean killedByPlayer) {
		int type;
		type = targetTypes[i];
		// Types that have shot2 pick it half the time.
		if (hasAnim(type, ANIM_SHOT2) && randomBool())
			playAnimation(i, ANIM_SHOT2, 0);
		else
			playAnimation(i, ANIM_SHOT, 0);
		// Plays the fall at 0.75 to 1.0 speed and notifies the game whether the player caused the
		// kill.
		setAnimalSpeed(i, randomRange(49152, 65536));
		GameApp.game.onTargetHit(i, killedByPlayer);
		animalState[i] = STATE_FLEEING;
		// Sub-state 0 keeps tick from overriding the fall with a walk or run loop.
		animalSubState[i] = 0;
		// Threats start falling; tick makes this downward velocity grow until the height reaches
		// 0.
		if (isThreatType(targetTypes[i]))
			animalVel[i][2] = -655;
		turnTimer[i] = 0;
		// startle every animal on the same depth row within fleeDistance
		int neighbourDist = fleeDistance;
		int sourcePosX = animalPos[i][0];
		int sourceDepth = animalPos[i][1];
		// Only animals at exactly the same depth and less than fleeDistance away in x react.
		for (int j = 0; j < count; j++) {
			if (j == i)
				continue;
			if (animalPos[j][1] != sourceDepth)
				continue;
			if (Math.abs(sourcePosX - animalPos[j][0]) >= neighbourDist)
				continue;
			startle(j, false);
		}
	}
	/** Start wandering on the same depth row in the current direction. */
	private void startWander(int i) {
		// Does nothing to a fleeing animal, so a fallen animal is not revived mid-fall.
		if (animalState[i] != STATE_FLEEING) {
			animalState[i] = STATE_IDLE;
			animalSubState[i] = SUB_WANDER;
			setDirection(i, 2); // current direction
			// Up to 2.0 time units before the first graze decision in STATE_IDLE.
			stateTimer[i] = randomRange(0, 131072);
		}
	}
	/**
	 * Start running to the edge of the depth row.
	 *
	 * @param runAwayFromPlayer true to run to the right edge, false to the left one
	 */
	private void startRun(int i, boolean runAwayFromPlayer) {
		int speed, type;
		if (animalState[i] != STATE_FLEEING) {
			animalState[i] = STATE_MOVING;
			animalSubState[i] = SUB_RUN;
			int flightPos = getDetectRadius(i);
			// The target is the right edge when runAwayFromPlayer is true and the left edge
			// otherwise. The velocity sign chosen below matches that side.
			targetPos[i] = runAwayFromPlayer ? flightPos : -flightPos;
			type = targetTypes[i];
			int dir = runAwayFromPlayer ? 1 : 0;
			boolean left = false;
			switch (dir) {
			case 0: // left
				left = true;
				break;
			case 1: // right
				left = false;
				break;
			case 2: // current
				left = (animalVel[i][0] < 0);
				break;
			case 3: // towards the centre from the right
				left = (animalPos[i][0] > 0);
				break;
			case 4: // towards the centre from the left
				left = (animalPos[i][0] < 0);
				break;
			case 5: // random
				left = randomBool();
				break;
			}
			// Calculate the running speed
			speed = randomRange(runMinSpeed[type], runMaxSpeed[type]);
			animalVel[i][0] = speed;
			animalVel[i][1] = 0;
			animalVel[i][2] = 0;
			if (left) {
				animalVel[i][0] = -animalVel[i][0];
			}
		}
	}
	/**
	 * Give the animal a new walking speed and direction.
	 *
	 * @param dir 0=left, 1=right, 2=current, 3=left if right of centre, 4=left if left of centre, 5=random
	 */
	private void setDirection(int i, int dir) {
		int type;
		int speed;
		boolean left;
		type = targetTypes[i];
		left = false;
		switch (dir) {
		case 0:
			left = true;
			break;
		case 1:
			left = false;
			break;
		case 2:
			// Keeps the current sign; a velocity of 0 counts as moving right.
			left = (animalVel[i][0] < 0);
			break;
		case 3:
			// Case 3 turns toward the centre, and case 4 turns away from it.
			left = (animalPos[i][0] > 0);
			break;
		case 4:
			left = (animalPos[i][0] < 0);
			break;
		case 5:
			left = randomBool();
			break;
		}
		speed = randomRange(walkMinSpeed[type], walkMaxSpeed[type]);
		animalVel[i][0] = speed;
		animalVel[i][1] = 0;
		animalVel[i][2] = 0;
		if (left) {
			animalVel[i][0] = -animalVel[i][0];
		}
		// Threats also drift vertically, between -1.5 and 1.5.
		if (isThreatType(type))
			animalVel[i][2] = randomRange(-98304, 98304);
	}

	//========================================
	//== Ammo and reload
	//========================================
	private int[] weaponCount = new int[3]; // rounds left per weapon
	/**
	 * Weapons with rounds, rebuilt only by reset(). When nonEmptyCount is 0, tick ends the level
	 * early.
	 */
	private int[] nonEmptyWeapons = new int[3];
	private int nonEmptyCount;
	/**
	 * Counts down in tick during MODE_CHASE; a shot is allowed only at 0.
	 */
	private int shotTimer; // time until the next shot
	private int shotDuration; // length of the current shot interval
	private int reloadTimer; // reload time left
	private int reloadDuration; // total reload time
	public final void loadAmmo(int i) {
		this.weaponCount[i] = clipSize[i];
	}
	/** True while weapon i still has rounds in its clip. */
	public final boolean isSlotReady(int i) {
		return this.weaponCount[i] > 0;
	}
	public final void setCount(int n) {
		// Changes the active slot count without resetting any slot.
		count = n;
	}
	public final void setWeapon(int i) {
		// Clears the shot cooldown; any running reload continues.
		GameApp.selectedWeapon = i;
		this.shotTimer = 0;
	}
	public final boolean isReady() {
		// Requires no cooldown, no reload and rounds in the selected clip.
		return this.shotTimer == 0 && this.reloadTimer == 0 && this.weaponCount[GameApp.selectedWeapon] > 0;
	}
	/**
	 * Performs no checks itself, so callers should test isReady first.
	 */
	public final void fire() {
		this.shotTimer = fireInterval(GameApp.selectedWeapon);
		this.shotDuration = this.shotTimer;
		this.weaponCount[GameApp.selectedWeapon]--;
		if (this.weaponCount[GameApp.selectedWeapon] <= 0) {
			// clip empty: start reloading
			this.reloadTimer = reloadTimes[GameApp.selectedWeapon] * 66;
			this.reloadDuration = this.reloadTimer;
			GameApp.game.showTimeUp();
		}
	}
	public final boolean isRecoiling() {
		return this.reloadTimer > 0;
	}
	/**
	 * For example, with reloadDuration 52800 and 26400 left, the result is 65536 - 32768 = 32768.
	 */
	public final int recoilTime() {
		// Goes from 0 when the reload starts to 65536 when it is done. It divides by
		// reloadDuration, which reset() and this reload path always set to a nonzero value.
		return 65536 - (int) (((long) this.reloadTimer << 16) / this.reloadDuration);
	}
	/**
	 * Measures the elapsed part of the shot cooldown, capped at maxStep, as a 16.16 fraction. It
	 * reaches 65536 after 0.25 time units even when the cooldown is longer. For the rifle, an
	 * increment of 16384 and 8192 elapsed give 32768.
	 */
	public final int reloadProgress() {
		int elapsed = shotDuration - shotTimer;
		int increment = fireInterval(GameApp.selectedWeapon) < maxStep ? fireInterval(GameApp.selectedWeapon) : maxStep;
		int minval = elapsed < increment ? elapsed : increment;
		return (int) (((long) minval << 16) / increment);
	}
	//========================================
	//== Gun Logic
	//========================================
	/** Consecutive shots that hit an animal. */
	private int shootHits = 0;
	/** Consecutive head shots. */
	private int hitStreak = 0;
	/**
	 * Stores GameScreen.timeLeft at the last kill; 0 means none yet.
	 */
	private int lastKillTime = 0;
	/**
	 * Climbs 1, 2, 4, 6, 8, 10 on quick successive kills and stops once it is no longer below 10.
	 * tick resets it to 1.
	 */
	public int multiplier = 1;

	public final void shootAt(int screenX, int screenY) {
		int i, remainingShots;
		int spread, effectiveDamage;
		int rndSeed, rndMagnitude;
		boolean hit, headShot;

		int weapon = GameApp.selectedWeapon;
		remainingShots = weaponBurst[weapon];
		spread = weaponSpread[weapon]*655;
		effectiveDamage = weaponDamage[weapon];
		// The shotgun fires 16 pellets with spread 78600 and damage 6.
		if (weapon == 1) {
			// shotgun: double pellet count, double spread, triple damage
			remainingShots <<= 1;
			spread <<= 1;
			effectiveDamage *= 3;
		}
		hit = false;
		headShot = false;
		for (i=0; i < remainingShots; i++) {
			int x = screenX;
			int y = screenY;
			if (spread != 0) {
				// random point within the spread circle
				rndMagnitude = randomRange(0, 16777215);
				rndSeed = randomRange(0, spread);
				// Because of precedence this is (spread + 65536) >> 1, so the shotgun's radius is
				// 0 to 72068.
				if (GameApp.selectedWeapon == 1)
					rndSeed = randomRange(0, spread + 65536 >> 1);
				x = screenX + scaleMul(fixedMul(rndSeed, FixedPoint.sinLut(rndMagnitude)), xScale);
				y = screenY + scaleMul(fixedMul(rndSeed, FixedPoint.sinLut(rndMagnitude + 4194304)), yScale);
			}
			// hitTest also sets GameScreen.hitTarget, hitPart, touchIndex and sceneryX, which this
			// method reads. A result of 0 means an animal was hit, while -1 and 1 are misses.
			GameScreen.touchHit = GameApp.game.hitTest(x, y);
			if (GameScreen.touchHit == -1|| GameScreen.touchHit == 1) {
				// miss
				if (GameScreen.touchIndex != -1) {
					// animals on the hit layer near the impact get startled
					int band = GameScreen.touchIndex;
					int scareDist = scareDistance;
					for (int j=0; j<count; j++) {
						// A miss startles animals on the struck layer that are within
						// scareDistance (4.0) of the struck scenery's x.
						if (GameScreen.pickDepthBand(animalPos[j]) == band && Math.abs(GameScreen.sceneryX - animalPos[j][0]) < scareDist) {
							startle(j, false);
						}
					}
				}
			} else if (GameScreen.touchHit == 0) {
				// hit animal
				int index = GameScreen.hitTarget;
				int hitRegion = GameScreen.hitPart;
				hit = true;
				// Already-fleeing animals take no more damage from later pellets.
				if (animalState[index] != STATE_FLEEING) {
					String msg;
					int t = targetTypes[index];
					int damage = effectiveDamage;
					// Head, neck and part 999 kill non-shotgun shots outright by dealing full
					// health. The shotgun doubles its damage there instead.
					if (hitRegion == headAnim[t]) {
						headShot = true;
						if (GameApp.selectedWeapon == 1)
							damage <<= 1;
						else
							damage = animalHealth[index];
						msg = "" + MultiLingual.get(107) + "";
					} else if (hitRegion == 999) {
						if (GameApp.selectedWeapon == 1)
							damage <<= 1;
						else
							damage = animalHealth[index];
						msg = "" + MultiLingual.get(106) + "";
					} else if (hitRegion == neckAnim[t]) {
						if (GameApp.selectedWeapon == 1)
							damage <<= 1;
						else
							damage = animalHealth[index];
						msg = "" + MultiLingual.get(105) + "";
					} else if (hitRegion == bodyAnim[t]) {
						msg = "" + MultiLingual.get(108) + "";
					} else {
						damage >>= 1;
						msg = "" + MultiLingual.get(109) + "";
					}
					animalHealth[index] -= damage;
					// Threats die from any hit.
					if (isThreatType(t))
						animalHealth[index] = 0;
					int newHealth = animalHealth[index];
					// Uses integer percent, so 30 of 40 gives 75. That is not above 75, so the
					// label falls to string 111.
					int healthPct = (newHealth * 100 / healthMax[targetTypes[index]]);
					String tag = newHealth <= 0 ? "" + MultiLingual.get(114) + ""
							: (healthPct > 75 ? "" + MultiLingual.get(110) + ""
									: (healthPct > 50 ? "" + MultiLingual.get(111) + ""
											: (healthPct > 25 ? "" + MultiLingual.get(112) + ""
													: "" + MultiLingual.get(113) + "")));
					GameScreen.showHint(msg, tag);
					if (animalHealth[index] <= 0) {
						animalHealth[index] = 0;
						if (animalState[index] != STATE_FLEEING) {
							// kills within 6 seconds of each other raise the multiplier
							int timeLeft = GameScreen.timeLeft;
							int last = lastKillTime;
							// timeLeft counts down, so last - timeLeft is the time since the
							// previous kill.
							if (last != 0 && last - timeLeft < 6000 && multiplier < 10) {
								if (multiplier == 1) multiplier++;
								else multiplier += 2;
							}
							lastKillTime = timeLeft;
							startFlee(index, true);
							// A kill ends the pellet loop, so the remaining pellets of this shot
							// are not tested. The hit counters below still update.
							break;
						}
					} else {
						startle(index, false);
					}
				}
			}
		}
		// A fully missed shot resets shootHits but leaves hitStreak alone. A hit without any head
		// shot resets hitStreak.
		if (hit) {
			shootHits++;
			if (!headShot) {
				hitStreak = 0;
				return;
			}
			hitStreak++;
		} else {
			shootHits = 0;
		}
	}
	/** Startles a non-threat animal: it either plays the startled animation or runs off. */
	private void startle(int i, boolean killedByPlayer) {
		// Only idle, frozen, player-hunt and hunt-wait animals react; other states are unchanged.
		// A grazing animal plays the startled animation and moves to STATE_TICK5, and any other
		// runs in its current direction.
		if (!isThreatType(targetTypes[i])) {
			switch (animalState[i]) {
			case STATE_IDLE:
			case STATE_FROZEN:
			case STATE_PLAYER_HUNT:
			case STATE_HUNT_WAIT: {
				int anim = currentAnim[i];
				if (anim != ANIM_START_EAT && anim != ANIM_EAT) {
					// A velocity of 0 or more runs toward the right edge.
					startRun(i, animalVel[i][0] >= 0); //current direction
					break;
				}
				animalState[i] = STATE_TICK5;
				animalSubState[i] = 0;
				playAnimation(i, ANIM_STARTLED, 0);
				return;
			}
			}
		}
	}

	//========================================
	//== Update Logic
	//========================================

	public final void tick() {
		int i, index, distance;
		int type;

		// Accumulates frame time; forceState resets it to 0.
		slideTime = slideTime + Application.fp_deltatime;

		for (i = 0; i < count; i++) {
			switch (animalState[i]) {
			case STATE_FLEEING: {
				index = i;

				// A positive height means the animal is still in the air.
				if (animalPos[index][2] > 0) {
					// still in the air: accelerate downwards
					int drag = fixedMul(Application.fp_deltatime, 589824);
					animalVel[index][2] += fixedMul(animalVel[index][2], drag);
					animalPos[index][0] += fixedMul(animalVel[index][0], Application.fp_deltatime);
					animalPos[index][1] += fixedMul(animalVel[index][1], Application.fp_deltatime);
					animalPos[index][2] += fixedMul(animalVel[index][2], Application.fp_deltatime);
					// The height never goes below the ground.
					if (animalPos[index][2] < 0) animalPos[index][2] = 0;
				} else if (isLeaving(index) || clipHeights[index] > 0) {
					clipHeights[index] += fixedMul(chaseSpeed, Application.fp_deltatime);
					if (clipHeights[index] > 65536) {
						clipHeights[index] = 65536;
						// respawn at a random depth slot of this type
						int previousPos = animalPos[index][1];
						type = targetTypes[index];
						int slot = randomRange(GameScreen.firstVariant(type), GameScreen.lastVariant(type));
						int depth = GameScreen.depthBands[slot];
						distance = getDetectRadius(index);
						animalPos[index][0] =  (randomBool() ? distance : -distance);
						animalPos[index][1] = depth;
						animalPos[index][2] = computeDuration(slot, type);
						// The sprite is refreshed only when the depth row changed.
						if (animalPos[index][1] != previousPos)
							GameApp.game.refreshTarget(index);
						// resetAnimal ends the fleeing state and starts the animal wandering
						// again.
						resetAnimal(index);
					}
				}

				// Stops adding once the timer reaches 8192.
				if (turnTimer[index] < 8192) {
					turnTimer[index] += Application.fp_deltatime;
				}
				break;
			}
			case STATE_IDLE: {
				index = i;
				int elapsed = Application.fp_deltatime;
				type = targetTypes[index];

				if (animalSubState[index] == SUB_WANDER) {
					animalPos[index][0] += fixedMul(animalVel[index][0], Application.fp_deltatime);
					animalPos[index][1] += fixedMul(animalVel[index][1], Application.fp_deltatime);
					animalPos[index][2] += fixedMul(animalVel[index][2], Application.fp_deltatime);

					// turn around at the edges of the row
					boolean hitBoundary;
					distance = getDetectRadius(index);
					// Turns only when outside an edge and still moving outward, so the animal
					// cannot flip back and forth. Each bounce may move it to another band.
					if (animalPos[index][0] < -distance && animalVel[index][0] < 0) {
						animalVel[index][0] = -animalVel[index][0];
						hitBoundary = true;
					} else if (animalPos[index][0] > distance && animalVel[index][0] > 0) {
						animalVel[index][0] = -animalVel[index][0];
						hitBoundary = true;
					} else {
						// Threats inside the row keep a height of at least 1.0.
						if (isThreatType(targetTypes[index]) && animalPos[index][2] < 65536) {
							animalPos[index][2] = 65536;
						}
						hitBoundary = false;
					}

					if (hitBoundary) {
						updateTarget(index);
					}
				} else if (currentAnim[index] == ANIM_START_EAT) {
					if (isLeaving(index)) {
						playAnimation(index, ANIM_EAT, 32767);
						setAnimalSpeed(index, randomRange(49152, 81920));
					}
				} else if (currentAnim[index] == ANIM_STOP_EAT && isLeaving(index)) {
					animalSubState[index] = SUB_WANDER;
					setDirection(index, 2);
				}

				// timer up: start grazing, or stop grazing
				stateTimer[index] -= elapsed;
				// The next timer is 3.0 to 6.0 time units.
				if (stateTimer[index] <= 0) {
					stateTimer[index] = randomRange(196608, 393216);
					if (animalSubState[index] == SUB_WANDER) {
						// Non-threat wanderers begin grazing half the time, and threats reverse
						// their vertical drift. The break skips the stop-grazing check.
						if (randomBool() && !isThreatType(targetTypes[index])) {
							animalSubState[index] = 0;
							playAnimation(index, ANIM_START_EAT, 0);
							setAnimalSpeed(index, randomRange(65536, 81920));
						}
						if (isThreatType(type)) {
							animalVel[index][2] = -animalVel[index][2];
						}
						break;
					}
					// A grazing animal starts stopping with even odds each time the timer ends.
					if (currentAnim[index] != ANIM_STOP_EAT && randomBool())
						playAnimation(index, ANIM_STOP_EAT, 0);
				}
				break;
			}
			case STATE_MOVING: {
				index = i;
				// At the edge the animal may change band, then turns toward the centre and pauses
				// 2.0 time units before walking on in STATE_FROZEN.
				if (targetReached(index)) {
					animalPos[index][0] = targetPos[index];
					updateTarget(index);
					if (animalState[index] != STATE_DYING) {
						setDirection(index, 3);
						// short pause, then walk on in STATE_FROZEN
						if (animalState[index] != STATE_FLEEING) {
							animalState[index] = STATE_TICK6;
							animalSubState[index] = 0;
							stateTimer[index] = 131072;
							nextState[index] = STATE_FROZEN;
							nextSubState[index] = SUB_WANDER;
						}
					}
				}
				break;
			}
			case STATE_FROZEN: {
				index = i;
				distance = getDetectRadius(index);
				// Walks straight without turning while inside the edges. Past an edge it returns
				// to idle wandering, where the IDLE bounce turns it around.
				if (animalPos[index][0] >= -distance && animalPos[index][0] <= distance) {
					int elapsed = Application.fp_deltatime;
					animalPos[index][0] += fixedMul(animalVel[index][0], elapsed);
					animalPos[index][1] += fixedMul(animalVel[index][1], elapsed);
					break;
				}
				startWander(index);
				break;
			}
			case STATE_TICK5: {
				// wait for the startled animation to finish
				index = i;
				if (isLeaving(index)) {
					// Even slots run and odd slots go back to wandering.
					if (index % 2 == 0) {
						startRun(index, animalVel[index][0] >= 0);
						break;
					}
					startWander(index);
				}
				break;
			}
			case STATE_TICK6: {
				// timed pause, then switch to the queued state
				index = i;
				stateTimer[index] -= Application.fp_deltatime;
				if (stateTimer[index] <= 0) {
					stateTimer[index] = 0;
					animalState[index] = nextState[index];
					animalSubState[index] = nextSubState[index];
				}
				break;
			}
			case STATE_SCANNING: {
				index = i;
				// On arrival both fighters play attack if their type has attack-loop. The tiny ±16
				// velocity only sets facing toward the prey.
				if (targetReached(index)) {
					animalState[index] = STATE_ATTACKING;
					animalSubState[index] = 0;
					if (hasAnim(targetTypes[index], ANIM_ATTACK_LOOP)) {
						playAnimation(index, ANIM_ATTACK, 0);
					}
					int prey = huntTarget[index];
					if (hasAnim(targetTypes[prey], ANIM_ATTACK_LOOP)) {
						playAnimation(prey, ANIM_ATTACK, 0);
					}
					animalVel[index][0] = animalPos[prey][0] > animalPos[index][0] ? 16 : -16;
				}
				break;
			}
			case STATE_ATTACKING: {
				// two animals fighting each other
				index = i;
				int prey = huntTarget[index];
				int attackerType = targetTypes[index];
				int preyType = targetTypes[prey];
				int attack = getDeathAnim(index);
				int preyAttack = getDeathAnim(prey);
				// Damage is applied after both animations end, by whichever side had been
				// striking. Prey death makes the attacker wander.
				if (isLeaving(index) && isLeaving(prey)) {
					if (currentAnim[index] == attack) {
						animalHealth[prey] -= hitDamage[attackerType];
						if (animalHealth[prey] <= 0) {
							startFlee(prey, false);
							startWander(index);
						}
					} else if (currentAnim[prey] == preyAttack) {
						animalHealth[index] -= hitDamage[preyType];
					}
					if (animalState[index] != STATE_FLEEING && animalState[prey] != STATE_FLEEING) {
						// 75% the attacker strikes, otherwise the prey strikes back
						if (randomRange(1, 100) < 75) {
							playAnimation(index, attack, 0);
							playAnimation(prey, ANIM_HIT_BY_ANIMAL, 0);
							break;
						}
						playAnimation(prey, preyAttack, 0);
						playAnimation(index, ANIM_HIT_BY_ANIMAL, 0);
					}
				}
				break;
			}
			case STATE_RETREAT: {
				index = i;
				int prey = huntTarget[index];
				// Waits until the prey is no longer scanning or attacking.
				if (animalState[prey] != STATE_SCANNING && animalState[prey] != STATE_ATTACKING) {
					startWander(index);
				}
				break;
			}
			case STATE_PLAYER_HUNT: {
				index = i;
				// On arrival the animal starts grazing and waits in STATE_HUNT_WAIT.
				if (targetReached(index)) {
					animalState[index] = STATE_HUNT_WAIT;
					animalSubState[index] = 0;
					playAnimation(index, ANIM_START_EAT, 0);
				}
				break;
			}
			case STATE_HUNT_WAIT: {
				// grazing on a food slot until it is eaten up
				index = i;
				if (isLeaving(index)) {
					if (currentAnim[index] == ANIM_START_EAT) {
						playAnimation(index, ANIM_EAT, 0);
						break;
					}
					int slot = foodSlot[index];
					// Each finished eating cycle removes the type's hitDamage from the food slot,
					// and the animal wanders once the slot is empty.
					foodLeft[slot] -= hitDamage[targetTypes[index]];
					if (foodLeft[slot] > 0) {
						playAnimation(index, ANIM_EAT, 0);
						break;
					}
					foodLeft[slot] = 0;
					startWander(index);
				}
				break;
			}
			case STATE_HEAL: {
				// after 300 ticks every non-idle, non-threat animal wanders again
				if (idleTimer > 300) {
					for (int j=0; j<count; j++) {
						if (animalState[j] != STATE_IDLE && !isThreatType(targetTypes[j]))
							startWander(j);
					}
					idleTimer = 0;
					break;
				}
				idleTimer ++;
				break;
			}
			}

			// walk/run animation matching the movement
			if (this.animalState[i] != STATE_DYING) {
				type = this.targetTypes[i];
				GameApp.game.targets[i].flipped = this.animalVel[i][0] <= 0;
				int spriteStep = -1;
				int animSpeed = 0;
				switch (this.animalSubState[i]) {
				case SUB_WANDER:
					spriteStep = ANIM_WALK;
					animSpeed = this.walkBaseSpeed[type];
					break;
				case SUB_RUN:
					spriteStep = ANIM_RUN_12;
					animSpeed = this.runBaseSpeed[type];
					break;
				}
				if (spriteStep != -1 && spriteStep != this.currentAnim[i]) {
					this.playAnimation(i, spriteStep, 32767);
				}
				// playback speed follows the actual velocity
				if (spriteStep != -1) {
					// Playback rate is |vx| divided by the type's base speed. A vx of 98250 over a
					// base of 65500 gives about 98304, which is 1.5x.
					GameApp.game.targetSpeed[i] = (int) (((long) Math.abs(this.animalVel[i][0]) << 16) / animSpeed);
				}
			}
		}

		// reset the kill multiplier if no kill for a while
		if (multiplier > 1) {
			int timeLeft = GameScreen.timeLeft;
			int last = lastKillTime;
			if (last != 0 && last - timeLeft > 6000)
				multiplier = 1;
		}

		// Weapon timers run only in MODE_CHASE. A reload counts down only after the shot cooldown
		// reaches 0, and when it ends the selected clip is refilled and tip 0 is cleared.
		switch (this.state) {
		case MODE_NOT_AVAILABLE:
			return;
		case MODE_CHASE:
			this.shotTimer -= Application.fp_deltatime;
			if (this.shotTimer <0) this.shotTimer = 0;
			if (this.shotTimer <=0) {
				// reloading
				if (this.reloadTimer > 0) {
					this.reloadTimer -= Application.fp_deltatime;
					if (this.reloadTimer <=0) {
						this.reloadTimer = 0;
						this.weaponCount[GameApp.selectedWeapon] = clipSize[GameApp.selectedWeapon];
						GameScreen.clearTips(0);
					}
				}
				if (this.nonEmptyCount == 0)
					GameApp.game.endLevelEarly();
			}
			break;
		}
	}

	/**
	 * Percent thresholds used by updateTarget when picking band changes.
	 */
	private static int huntChance = 100;
	private static int fleeChance = 100;
	private static int attackChance = 50;
	private static int retreatChance = 50;
	private int idleTimer = 0;

	//========================================
	//== Mode transitions
	//========================================
	public static int inputLock = 1;
	/**
	 * The mode that postUpdate applies when the current transition period ends.
	 */
	private static int pendingState = -1;
	/**
	 * Phases of inputLock: ready means no transition, fork means a change is pending, and hunting
	 * is the settle period after the change.
	 */
	public static final int STATE_READY = 0;
	public static final int STATE_HUNTING = 1;
	public static final int STATE_FORK = 2;

	private static int modeTimer = 0;
	/**
	 * Each phase lasts 16384 (0.25) in 16.16 time. inputLock starts at 1, so the first period runs
	 * and then returns to ready.
	 */
	private static final int TRANS_DURATION = 0x4000;


	/**
	 * Request a mode change; it takes effect after the transition time.
	 * Requesting the mode already pending, or the current mode while no
	 * change is pending, does nothing.
	 */
	public final void setState(int newMode) {
		if (inputLock == STATE_FORK && pendingState == newMode)
			return;
		if (inputLock != STATE_FORK && state == newMode)
			return;

		// A request made during the settle phase goes back to fork without clearing modeTimer.
		pendingState = newMode;
		inputLock = STATE_FORK;
		BaseScreen.forcePaint();
	}

 	/** Per-frame update of the mode transition timer. */
	public final void postUpdate() {
		if (inputLock == STATE_READY)
			return;

		// Frame time is clamped between 0 and the phase length.
		int t = modeTimer + Application.fp_deltatime;
		if (t < 0) t = 0;
		else if (t > TRANS_DURATION) t = TRANS_DURATION;
		modeTimer = t;
		if (t >= TRANS_DURATION) {
			modeTimer = 0;
			if (inputLock == STATE_FORK) {
				// Applies the pending mode, then holds one more period before input is ready. If
				// forceState refuses the mode, the state stays the same but the lock still moves
				// on.
				forceState(pendingState);
				inputLock = STATE_HUNTING;
				return;
			}
			inputLock = STATE_READY;
		}
	}

	/** Switch the hunt mode; MODE_TIME_IS_UP is refused while time is left. */
	public final void forceState(int newMode) {
		// The time-is-up mode is accepted only once timeLeftMs has reached 0 or less. Any other
		// mode is applied at once and resets slideTime.
		if (GameScreen.timeLeft > 0 && newMode == MODE_TIME_IS_UP)
			return;
		// Applying a mode directly cancels any pending transition.
		modeTimer = 0;
		inputLock = STATE_READY;
		state = newMode;
		slideTime = 0;
		// The game reacts to the new mode through handleCommand.
		GameApp.game.handleCommand(newMode);
		BaseScreen.forcePaint();
	}

	/**
	 * Values of state, which starts at 3. tick runs the weapon timers only in MODE_CHASE.
	 */
	public static final int MODE_NOT_AVAILABLE = 0;
	public static final int MODE_HOMING = 1;
	public static final int MODE_CHASE = 2;
	public static final int MODE_TIME_IS_UP = 3;
}
