/*
 * Runs the hunt: weapon stats from weapons.bin in static arrays, ammo and fire timers for five
 * weapon slots, and up to 15 animals kept in parallel arrays indexed by slot. update is called
 * once per frame; it steps every live animal through its behavior state machine, expires the combo
 * multiplier in game mode 0 and, in phase 2 only, counts down cooldown and reload. shoot turns an
 * aim point into pellets hit-tested through GameApp.game, applies damage by bone and startles
 * animals, while fire separately spends the round and starts the timers. State changes go through
 * the start methods, which set behavior, subBehavior, velocity and target that the per-frame
 * update methods then read; times and positions are 16.16 fixed point advanced by
 * Application.frameBudget.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.RandomGenerator;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.util.Vector;

/*
 * Hunt simulation.
 */

public final class HuntSim {

	/**
	 * Shared by every HuntSim and by the static helpers randomRange and coinFlip; it is created
	 * and seeded only in the constructor, so those helpers need a HuntSim to have been built
	 * first.
	 */
	public static RandomGenerator random;

	// ---- Level / phase state ----
	public int phase;
	/**
	 * Accumulates Application.frameBudget on each update and is zeroed by setPhase, so it measures
	 * time spent in the current phase.
	 */
	public int elapsedTime;

	/**
	 * Sets phase 3 directly rather than through setPhase, so GameApp.game.onPhaseChanged is not
	 * called here. The seed is the clock in milliseconds cut to 32 bits. resetAnimal and
	 * setWalkDirection read the animal tables loaded last, so no animal may be spawned before this
	 * finishes.
	 */
	public HuntSim() {
		this.phase = 3;
		random = new RandomGenerator();
		int seed = (int) System.currentTimeMillis();
		random.setSeed(seed);
		loadWeapons();
		loadAnimals();
	}

	// Per-animal spread limit offset added to half-lane width
	// to produce the x-clamp returned by getSpreadLimit(). Fixed
	// point 16.16.
	public static int[] spreadOffsets = new int[] {
		163840, 262144, 163840,
		163840, 196608, 98304,
		98304, 131072, 131072,
		163840
	};

	// Damage an animal deals per attack, by animal type.
	public static int[] hitDamage = new int[] {
		3, 5, 1, 3, 3, 0, 1, 0, 0, 3
	};

	// ---- Weapon properties from weapons.bin ----
	public static short[] damage = null;
	public static short[] range = null;
	public static short[] scatter = null;
	public static short[] numSpawned = null;
	/**
	 * Rounds per minute; getFireInterval divides by it, so a zero entry raises ArithmeticException
	 * when that slot fires.
	 */
	public static short[] rateRpm = null;
	public static short[] projectileSpeed = null;
	public static short[] clipSize = null;
	public static short[] maxClips = null;
	/**
	 * Column ReloadTimeMillis, in milliseconds; getReloadTime turns it into 16.16 time.
	 */
	public static short[] reloadTime = null;
	/**
	 * A nonzero entry marks the slot as automatic for isAuto.
	 */
	public static short[] auto = null;
	/**
	 * Read by startleAll as the weapon's noise; zero or less disables startling by gunfire.
	 */
	public static short[] volume = null;
	public static short[] crosshairBobIdle = null;
	public static short[] crosshairBobFiring = null;
	public static String[] gunGfx = null;
	public static String[] crosshairGfx = null;
	public static short[] muzzleOffsetX = null;
	public static short[] muzzleOffsetY = null;
	public static short[] maxMoveSpeed = null;
	public static short[] acceleration = null;

	/**
	 * Active weapon slot, 0 to 4, indexing both the weapon columns and the ammo arrays. Slot 4 is
	 * the bonus weapon that resetAmmo empties and triggerBonus fills.
	 */
	public int currentSlot = 0;

	// ---- Timing (fixed-point 16.16) ----
	private int cooldownTimer;
	/**
	 * cooldownTotal and reloadTotal keep the start value of each countdown so the progress getters
	 * can form fractions; resetAmmo sets both to 65536 so they are not zero before the first shot.
	 */
	private int cooldownTotal;
	private int reloadTimer;
	private int reloadTotal;
	/**
	 * Set when a clip runs dry with no spare clip, or when triggerBonus grants the bonus weapon;
	 * tickReload then rebuilds the slot list and switches weapon once the reload is half done.
	 */
	private boolean reloadPending;

	// ---- Ammo tracking (one entry per weapon slot) ----
	public int[] roundsInClip = new int[5];
	/**
	 * Clips left beyond the one in use; fire takes one when the clip empties, and kills with slots
	 * 0 to 3 add the count from GameApp.game.getClipsFor.
	 */
	public int[] spareClips = new int[5];
	/**
	 * Compact list of slots that still have rounds or spare clips; only the first availableCount
	 * entries are valid, and updateAvailableSlots rebuilds them.
	 */
	public int[] availableSlots = new int[5];
	public int availableCount = 0;

	// ---- Animal stat tables (loaded from animals.bin) ----
	public int[] walkSpeedMin = new int[10];
	/**
	 * Indexed by animal type 0 to 9. The speed tables hold the file values times 655, turning
	 * hundredths into 16.16 (100 becomes 65500, just under 1.0); the health bounds are kept raw.
	 */
	public int[] walkSpeedMax = new int[10];
	public int[] walkSpeedBase = new int[10];
	public int[] runSpeedMin = new int[10];
	public int[] runSpeedMax = new int[10];
	public int[] runSpeedBase = new int[10];
	public int[] healthMin = new int[10];
	public int[] healthMax = new int[10];

	// Per-animal position: [0] = x, [1] = lane from GameEngine.distances, [2] = height
	public int[][] positions = new int[15][3];

	// Per-animal velocity, same layout as positions
	public int[][] velocities = new int[15][3];

	/**
	 * Animal type 0 to 9 of each slot; indexes the per-type tables, spreadOffsets and hitDamage.
	 */
	public int[] animalType = new int[15];

	// Partner animal in a fight (behaviors 8 to 10)
	public int[] pairedAnimal = new int[15];

	// Hunter index (as returned by findNearestHunter) while the animal is
	// in behavior 11/12.
	public int[] targetHunter = new int[15];

	/**
	 * Rolled between healthMin and healthMax of the type in resetAnimal and lowered by shots and
	 * fights.
	 */
	public int[] health = new int[15];

	// Random per-animal factor scaling how strongly gunfire noise startles it
	private int[] turnFactor = new int[15];

	// Ramps to 65536 after a shot animal's animation ends; then it is respawned or removed.
	public int[] startleTimer = new int[15];

	/**
	 * Slots 0 to animalCount-1 are live, up to 15; clearAnimals only zeroes this count and leaves
	 * old data to be overwritten by the next spawn.
	 */
	public int animalCount;

	/**
	 * Zeroed by startFleeing and raised by frame time in updateWalk; crossing 16384 (0.25) starts
	 * the sound for the animal's type.
	 */
	public int[] alertTimer = new int[15];

	// 1 = shot, 2 = wandering, 3 = running, 4 = walking back, 5 = startled,
	// 6 = timed pause, 7 = removed, 8 = moving to fight, 9 = fighting,
	// 10 = waiting for partner, 11 = approaching hunter, 12 = attacking hunter
	public int[] behavior = new int[15];

	// Movement mode: 0 = standing, 1 = walking, 2 = running
	private int[] subBehavior = new int[15];

	/**
	 * Countdown in 16.16: the time to the next idle decision while wandering, or the wait of the
	 * timed state 6.
	 */
	private int[] behaviorTimer = new int[15];

	// Behavior and subBehavior applied when the timed state (6) ends
	private int[] nextBehavior = new int[15];

	private int[] nextSubBehavior = new int[15];

	// x position the animal moves toward
	private int[] targetPosition = new int[15];

	// Last played animation index.
	private int[] lastAnimation = new int[15];

	/**
	 * x of each hunter across the lane at GameEngine.distances[1], set by activateHunters only
	 * when it is given a positive delay.
	 */
	public int[] hunterPositions = new int[2];

	/**
	 * Per-hunter counter: findNearestHunter only picks hunters above zero, and updateHit subtracts
	 * the attacker's hitDamage from it.
	 */
	public int[] hunterTimers = new int[2];

	/**
	 * Divided by 640 in activateHunters to give each hunter's fraction across the lane.
	 */
	private static final int[] hunterDistances = new int[] {
		200, 400
	};

	/**
	 * Holds the phase value passed to queueTarget until tickQueue applies it.
	 */
	public static int queuedAnimal = -1;

	/**
	 * 0 = idle, 1 = waiting out the delay after a change (also the start state), 2 = a change to
	 * queuedAnimal is pending.
	 */
	public static int queueState = 1;

	/**
	 * Runs from 0 to 16384 (0.25 in 16.16) per queue step; setPhase resets it.
	 */
	public static int queueTimer = 0;

	/**
	 * Percentages compared in adjustSpeed with a roll of 1 to 100 using a strict <, so 70 passes
	 * on 69 of the 100 rolls.
	 */
	private static int fleeChanceHigh = 70;
	private static int fleeChanceLow = 20;
	private static int chaseChanceLow = 5;
	private static int chaseChanceHigh = 50;
	private static int sideStepChance = 60;

	/**
	 * Rate at which startleTimer fills per unit of frameBudget time; from 0 it reaches 65536 after
	 * 1/0.3, about 3.3 units.
	 */
	public static final int startleRate = FixedPoint.stringToFP("0.3");

	/**
	 * Radius around a shot-down animal inside which others on the same lane may flee.
	 */
	public static final int separation = FixedPoint.stringToFP("12.0");
	/**
	 * Radius around a shot that lands in a lane without hitting an animal.
	 */
	public static final int hitRadius = FixedPoint.stringToFP("4.0");

	/**
	 * Each name's position is the role number used by playAnimation, hasAnimation and
	 * lastAnimation (0 walk, 3 and 4 grazing start and loop, 10 grazing end and so on), so the
	 * order must not change.
	 */
	public static String[] animationNames = new String[] {
		"walk", "shot", "run-12fps", "grazin-beginning",
		"grazin-loop", "startled", "shot2", "attack",
		"attack-loop", "hit-by-animal", "grazin-end"
	};

	/**
	 * Per type, role to animation id, filled once by loadAnimations; a -1 entry means the model
	 * lacks that clip. A type's row stays null until loadAnimations runs for it, and hasAnimation
	 * needs it filled.
	 */
	public static int[][] animationIds = new int[10][];

	/**
	 * Bone ids per type found by loadAnimations and compared with GameEngine.hitBone in shoot to
	 * pick the damage rule.
	 */
	public static int[] headBone = new int[10];

	public static int[] neckBone = new int[10];

	public static int[] bodyBone = new int[10];

	public static int[] frontRightLegBone = new int[10];

	public static int[] antlersBone = new int[10];

	/**
	 * streak counts successive shots that scored a headshot and triggers the bonus at 3;
	 * lastShotTime is GameEngine.timeLeftMs at the last kill, with 0 meaning none yet.
	 */
	private int consecutiveHits = 0;
	private int streak = 0;
	private int lastShotTime = 0;
	public int comboMultiplier = 1;

	// 16.16 multiply; the sign test looks at the sign bit of a ^ b
	private static int fixedMul(int a, int b) {
		// Fixed-point 16.16 multiply through a 64-bit product, so the intermediate cannot overflow
		// before the >> 16. When the sign bit of a ^ b is set, a is negated before the product and
		// the result is negated back, so that case rounds toward zero instead of toward minus
		// infinity.
		return ((a ^ b) & 0x80000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
	}

	public final int getDamage(int i) {
		return damage[i];
	}

	/**
	 * Converts the file's hundredths to 16.16: 50 becomes 32750, about 0.5.
	 */
	public final int getScatter(int i) {
		return scatter[i] * 655;
	}

	public final int getNumSpawned(int i) {
		return numSpawned[i];
	}

	/**
	 * Seconds between shots in 16.16: at 600 RPM this is 3932160 / 600 = 6553, about 0.1.
	 */
	public final int getFireInterval(int i) {
		return 60 * 65536 / rateRpm[i];
	}

	public final int getClipSize(int i) {
		return clipSize[i];
	}

	public final int getMaxClips(int i) {
		return maxClips[i];
	}

	/**
	 * Milliseconds times 66 is close to 16.16 seconds: 1500 ms gives 99000, about 1.51.
	 */
	public final int getReloadTime(int i) {
		return reloadTime[i] * 66;
	}

	public final boolean isAuto(int i) {
		return auto[i] != 0;
	}

	public final int getVolume(int i) {
		return volume[i];
	}

	/**
	 * Same hundredths-to-16.16 scaling as getScatter.
	 */
	public final int getCrosshairBobIdle(int i) {
		return crosshairBobIdle[i] * 655;
	}

	public final int getCrosshairBobFiring(int i) {
		return crosshairBobFiring[i] * 655;
	}

	/**
	 * Compares each header of weapons.bin by exact name and keeps the matching column; unknown
	 * headers are ignored, and a column the file lacks leaves its array null, so its getter would
	 * throw. The continue after a null result only skips the remaining name tests for that header.
	 */
	private void loadWeapons() {

		Vector temp = new Vector();
		String names[];
		names = CSVLoader.loadCSV("/weapons.bin", temp);

		for (int i = 0; i < names.length; i++) {
			if (names[i].compareTo("Damage") == 0) {
				damage = CSVLoader.getCSVShortArray(temp, i);
				if (damage == null)
					continue;
			}
			if (names[i].compareTo("Range") == 0) {
				range = CSVLoader.getCSVShortArray(temp, i);
				if (range == null)
					continue;
			}
			if (names[i].compareTo("Scatter") == 0) {
				scatter = CSVLoader.getCSVShortArray(temp, i);
				if (scatter == null)
					continue;
			}
			if (names[i].compareTo("NumSpawned") == 0) {
				numSpawned = CSVLoader.getCSVShortArray(temp, i);
				if (numSpawned == null)
					continue;
			}
			if (names[i].compareTo("RateRPM") == 0) {
				rateRpm = CSVLoader.getCSVShortArray(temp, i);
				if (rateRpm == null)
					continue;
			}
			if (names[i].compareTo("ProjectileSpeed") == 0) {
				projectileSpeed = CSVLoader.getCSVShortArray(temp, i);
				if (projectileSpeed == null)
					continue;
			}
			if (names[i].compareTo("ClipSize") == 0) {
				clipSize = CSVLoader.getCSVShortArray(temp, i);
				if (clipSize == null)
					continue;
			}
			if (names[i].compareTo("MaxClips") == 0) {
				maxClips = CSVLoader.getCSVShortArray(temp, i);
				if (maxClips == null)
					continue;
			}
			if (names[i].compareTo("ReloadTimeMillis") == 0) {
				reloadTime = CSVLoader.getCSVShortArray(temp, i);
				if (reloadTime == null)
					continue;
			}
			if (names[i].compareTo("Auto") == 0) {
				auto = CSVLoader.getCSVShortArray(temp, i);
				if (auto == null)
					continue;
			}
			if (names[i].compareTo("Volume") == 0) {
				volume = CSVLoader.getCSVShortArray(temp, i);
				if (volume == null)
					continue;
			}
			if (names[i].compareTo("CrosshairBobRadiusIdle") == 0) {
				crosshairBobIdle = CSVLoader.getCSVShortArray(temp, i);
				if (crosshairBobIdle == null)
					continue;
			}
			if (names[i].compareTo("CrosshairBobRadiusFiring") == 0) {
				crosshairBobFiring = CSVLoader.getCSVShortArray(temp, i);
				if (crosshairBobFiring == null)
					continue;
			}
			if (names[i].compareTo("GunGFX") == 0) {
				gunGfx = CSVLoader.getCSVStringArray(temp, i);
				if (gunGfx == null)
					continue;
			}
			if (names[i].compareTo("CrosshairGFX") == 0) {
				crosshairGfx = CSVLoader.getCSVStringArray(temp, i);
				if (crosshairGfx == null)
					continue;
			}
			if (names[i].compareTo("MuzzleOffsetX") == 0) {
				muzzleOffsetX = CSVLoader.getCSVShortArray(temp, i);
				if (muzzleOffsetX == null)
					continue;
			}
			if (names[i].compareTo("MuzzleOffsetY") == 0) {
				muzzleOffsetY = CSVLoader.getCSVShortArray(temp, i);
				if (muzzleOffsetY == null)
					continue;
			}
			if (names[i].compareTo("MaxMoveSpeed") == 0) {
				maxMoveSpeed = CSVLoader.getCSVShortArray(temp, i);
				if (maxMoveSpeed == null)
					continue;
			}
			if (names[i].compareTo("Acceleration") == 0) {
				acceleration = CSVLoader.getCSVShortArray(temp, i);
				if (acceleration == null)
					continue;
			}
		}
		// Drops the parsed rows once every wanted column has been copied out.
		temp.removeAllElements();
	}

	/**
	 * Slots 0 to 4 map to localized texts 133 to 137; any other value gives an empty string.
	 */
	public static final String getWeaponName(int i) {
		switch (i) {
			case 0:
				return "" + MultiLingual.get(133)
						+ "";
			case 1:
				return "" + MultiLingual.get(134)
						+ "";
			case 2:
				return "" + MultiLingual.get(135)
						+ "";
			case 3:
				return "" + MultiLingual.get(136)
						+ "";
			case 4:
				return "" + MultiLingual.get(137)
						+ "";
			default:
				return "";
		}
	}

	/**
	 * Inclusive at both ends: masking the sign bit keeps the remainder from being negative before
	 * min is added. For randomRange(1, 100) the remainder lies in 0..99, giving 1..100; max must
	 * be at least min.
	 */
	public static final int randomRange(int min, int max) {
		return ((random.nextInt() & 0x7fffffff) % (max - min + 1)) + min;
	}

	/**
	 * True when the low bit of the next random int is set, about half the time.
	 */
	public static final boolean coinFlip() {
		return (random.nextInt() & 1) == 1;
	}

	public final void startFiring() {
		this.setPhase(2);
	}

	/**
	 * activateHunters(0) zeroes every hunter counter, so findNearestHunter finds none until
	 * hunters are activated again; hunter positions are left as they were.
	 */
	public final void reset() {
		clearAnimals();
		resetAmmo();
		activateHunters(0);
		lastShotTime = 0;
		comboMultiplier = 1;
		streak = 0;
	}

	/**
	 * Gives each hunter the counter delay; only a positive delay places the hunters across the
	 * lane width of GameEngine.distances[1], measured from the centre.
	 */
	public final void activateHunters(int delay) {
		for (int i = 0; i < hunterTimers.length; i++) {
			hunterTimers[i] = delay;
		}
		if (delay > 0) {
			int frac = GameEngine.computeLaneWidth(GameEngine.distances[1]);

			for (int i = 0; i < hunterDistances.length; i++) {
				// distance / 640 as 16.16
				int fixedVal = (int) (((long) (hunterDistances[i] << 16) << 16) / 41943040L);
				// 200 gives 20480 (0.3125) and 400 gives 40960 (0.625); subtracting half the width
				// centres them, so for width W the hunters land at -0.1875 W and +0.125 W.
				hunterPositions[i] = fixedMul(fixedVal, frac) - (frac >> 1);
			}
		}
	}

	/**
	 * Animals move in every phase, but weapon timers only count down in phase 2, so cooldown and
	 * reload stand still in phases 0, 1 and 3.
	 */
	public final void update() {
		int dt = Application.frameBudget;
		elapsedTime += dt;

		updateAnimals();

		if (0 == FrontEnd.gameMode) {
			// timeLeftMs counts down, so lastShotTime - time is the milliseconds since the last
			// kill; after more than 6000 the combo falls back to 1.
			if (comboMultiplier > 1) {
				int time = GameEngine.timeLeftMs;
				if (lastShotTime != 0 && (lastShotTime - time) > 6000) {
					comboMultiplier = 1;
				}
			}
		}

		switch (this.phase) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				tickReload();
				break;
			case 3:
				break;
		}
	}

	/**
	 * A repeat of the pending target is ignored, and with nothing pending a request for the
	 * current phase is ignored; any other request replaces the pending target without restarting
	 * queueTimer.
	 */
	public final void queueTarget(int target) {
		if (queueState == 2 && queuedAnimal == target) {
			return;
		}
		/* Skip if it's already the current mode and no pending transition. */
		if (queueState != 2 && phase == target) {
			return;
		}
		queuedAnimal = target;
		queueState = 2;
	}

	/**
	 * When queueTimer fills to 16384 a pending change is applied through setPhase, and state 1
	 * then starts another 16384 wait after which the queue goes idle. setPhase sets queueState to
	 * 0, which is why state 1 is written after the call.
	 */
	public final void tickQueue() {
		if (queueState == 0) {
			return;
		}
		int newTime;
		newTime = queueTimer + Application.frameBudget;
		{  // clamp to 0..16384
			queueTimer = newTime < 0 ? 0 : (newTime > 16384 ? 16384 : newTime);
		}
		if (queueTimer >= 16384) {
			queueTimer = 0;
			if (queueState == 2) {
				setPhase(queuedAnimal);
				queueState = 1;
			} else {
				queueState = 0;
			}
		}
	}

	/**
	 * Matches headers of animals.bin as loadWeapons does, but into locals, then copies the first
	 * ten entries of each column into the per-type tables. Every column must exist and hold at
	 * least ten rows, otherwise the copy loop throws.
	 */
	public final void loadAnimals() {
		Vector temp = new Vector();
		short[] walkMin = null;
		short[] walkMax = null;
		short[] walkBase = null;
		short[] runMin = null;
		short[] runMax = null;
		short[] runBase = null;
		short[] hpMin = null;
		short[] hpMax = null;
		int animIdx = 0;
		String names[] = CSVLoader.loadCSV("/animals.bin", temp);

		for (int i = 0; i < names.length; i++) {
			if (names[i].compareTo("WalkSpeedMin") == 0) {
				walkMin = CSVLoader.getCSVShortArray(temp, i);
				if (walkMin == null) {
				}
			} else if (names[i].compareTo("WalkSpeedMax") == 0) {
				walkMax = CSVLoader.getCSVShortArray(temp, i);
				if (walkMax == null)
					continue;
			} else if (names[i].compareTo("WalkSpeedBase") == 0) {
				walkBase = CSVLoader.getCSVShortArray(temp, i);
				if (walkBase == null)
					continue;
			} else if (names[i].compareTo("RunSpeedMin") == 0) {
				runMin = CSVLoader.getCSVShortArray(temp, i);
				if (runMin == null)
					continue;
			} else if (names[i].compareTo("RunSpeedMax") == 0) {
				runMax = CSVLoader.getCSVShortArray(temp, i);
				if (runMax == null)
					continue;
			} else if (names[i].compareTo("RunSpeedBase") == 0) {
				runBase = CSVLoader.getCSVShortArray(temp, i);
				if (runBase == null)
					continue;
			} else if (names[i].compareTo("HealthMin") == 0) {
				hpMin = CSVLoader.getCSVShortArray(temp, i);
				if (hpMin == null)
					continue;
			} else if (names[i].compareTo("HealthMax") == 0) {
				hpMax = CSVLoader.getCSVShortArray(temp, i);
			}
		}
		temp.removeAllElements();
		for (int i = 0; i < 10; i++) {
			walkSpeedMin[i] = walkMin[i] * 655;
			walkSpeedMax[i] = walkMax[i] * 655;
			walkSpeedBase[i] = walkBase[i] * 655;
			runSpeedMin[i] = runMin[i] * 655;
			runSpeedMax[i] = runMax[i] * 655;
			runSpeedBase[i] = runBase[i] * 655;
			healthMin[i] = hpMin[i];
			healthMax[i] = hpMax[i];
		}
	}

	/**
	 * Types 5, 7 and 8 use the height coordinate positions[i][2]: they get a start height, a
	 * vertical wander speed and a fall when shot, and they never graze, approach hunters or react
	 * in maybeFlee.
	 */
	private boolean hasSpecialBehavior(int animalType) {
		return animalType == 5 || animalType == 8 || animalType == 7;
	}

	/**
	 * Start height for special types: 5.0 to 12.0 in 16.16 when the row index is 0, else 15.0 to
	 * 25.0; every other type stays at height 0.
	 */
	private int pickVariant(int rowIndex, int animalType) {
		if (hasSpecialBehavior(animalType)) {
			if (rowIndex == 0) {
				return randomRange(327680, 786432);
			} else {
				return randomRange(983040, 1638400);
			}
		}
		return 0;
	}

	/**
	 * Does nothing once 15 animals exist. The lane is a random index between the type's first and
	 * last sprite index, and x is uniform across the lane width. animalCount is raised only after
	 * resetAnimal so that call works on the new slot.
	 */
	public final void spawnAnimal(int animalType) {

		if (animalCount >= 15) {
			return;
		}

		this.animalType[animalCount] = animalType;

		int laneIndex = randomRange(GameEngine.firstSpriteIndex(animalType), GameEngine.lastSpriteIndex(animalType));
		int row = GameEngine.distances[laneIndex];
		int halfW = GameEngine.computeLaneWidth(row) >> 1;

		positions[animalCount][0] = randomRange(-halfW, halfW);
		positions[animalCount][1] = row;
		int neutral = pickVariant(laneIndex, animalType);
		positions[animalCount][2] = neutral;

		resetAnimal(animalCount);
		animalCount++;
	}

	/**
	 * behavior is zeroed before resetState because startWandering ignores a shot animal (behavior
	 * 1); redirectAnimal relies on this to bring a shot animal back. turnFactor is drawn from 0.25
	 * to 1.0.
	 */
	public final void resetAnimal(int index) {
		int type = animalType[index];
		velocities[index][0] = 0;
		velocities[index][1] = 0;
		velocities[index][2] = 0;
		behavior[index] = 0;
		health[index] = randomRange(healthMin[type], healthMax[type]);
		turnFactor[index] = randomRange(16384, 65536);
		startleTimer[index] = 0;
		resetState(index);
	}

	public final void spawnMany(int animalType, int count) {
		for (int i = 0; i < count; i++) {
			spawnAnimal(animalType);
		}
	}

	/**
	 * groups[i] is how many animals of type i to spawn; spawning stops silently at the 15-animal
	 * limit.
	 */
	public final void spawnGroups(int[] groups) {
		for (int i = 0; i < groups.length; i++) {
			if (groups[i] > 0) {
				spawnMany(i, groups[i]);
			}
		}
	}

	/**
	 * Respawns the animal at the left or right edge, by coin flip, of a random lane of its type
	 * with fresh health and wandering state. The edge comes from getSpreadLimit before the lane
	 * value is replaced, and GameApp.game.refreshAnimal is called only when the lane value
	 * changed.
	 */
	public final void redirectAnimal(int index) {
		int oldLane = positions[index][1];
		int type = animalType[index];
		int cell = randomRange(GameEngine.firstSpriteIndex(type), GameEngine.lastSpriteIndex(type));
		int row = GameEngine.distances[cell];
		int bound = getSpreadLimit(index);

		positions[index][0] = coinFlip() ? bound : -bound;
		positions[index][1] = row;
		positions[index][2] = pickVariant(cell, type);

		if (positions[index][1] != oldLane) {
			GameApp.game.refreshAnimal(index);
		}
		resetAnimal(index);
	}

	/**
	 * Half the lane width plus the type's offset, so for type 1 the bound lies 4.0 beyond half the
	 * lane; walking animals go out to plus or minus this value before bounceAtEdges turns them.
	 */
	public final int getSpreadLimit(int index) {
		int row = positions[index][1];
		int type = animalType[index];
		int frac = GameEngine.computeLaneWidth(row);
		return (frac >> 1) + spreadOffsets[type];
	}

	public final boolean canMove(int cell) {
		return false;
	}

	/**
	 * Runs once per type: later calls see a non-null table and return at once, so the BoneLookup
	 * of the first call decides.
	 */
	public final void loadAnimations(int type, BoneLookup lookup) {
		if (animationIds[type] == null) {
			animationIds[type] = new int[11];

			for (int i = 0; i < animationIds[type].length; i++) {
				animationIds[type][i] = lookup.findAnimation(animationNames[i]);
			}

			headBone[type] = lookup.findBone("head");
			neckBone[type] = lookup.findBone("neck");
			bodyBone[type] = lookup.findBone("body");
			antlersBone[type] = lookup.findBone("antlers");
			frontRightLegBone[type] = lookup.findBone("front-right-leg");
		}
	}

	public final boolean hasAnimation(int type, int animIndex) {
		if (animationIds[type][animIndex] != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Prefers the attack loop (role 8), then the attack (role 7); -1 if the type has neither.
	 */
	public final int getAlertAnimation(int index) {
		int type = animalType[index];
		if (hasAnimation(type, 8)) {
			return 8;
		}
		if (hasAnimation(type, 7)) {
			return 7;
		}
		return -1;
	}

	/**
	 * Marks every lastAnimation as -1 so the next updateAnimation replays the walk or run clip,
	 * and resets the playback scale to 1.0.
	 */
	public final void syncAnimals() {
		for (int i = 0; i < animalCount; i++) {
			int jumpFwd = velocities[i][0];
			GameApp.game.animals[i].stopped = jumpFwd <= 0;
			GameApp.game.animalScales[i] = 65536;
			lastAnimation[i] = -1;
		}
	}

	public final void clearAnimals() {
		animalCount = 0;
	}

	/**
	 * Timers are cleared before the mode check, so even a reset that keeps ammo cancels cooldown,
	 * reload and any pending weapon switch.
	 */
	public final void resetAmmo() {

		cooldownTimer = 0;
		reloadTimer = 0;
		cooldownTotal = 65536;
		reloadTotal = 65536;
		reloadPending = false;

		// In menu mode 1 the ammo is filled only on the reset that follows startRound (which sets
		// needsHudRefresh); otherwise the ammo counts are left as they are.
		if (FrontEnd.gameMode == 1 && (!GameEngine.needsHudRefresh)) {
			return;
		}

		// Slots 0 to 3 get a full clip and their spare clips, while slot 4, the bonus weapon, is
		// emptied; currentSlot ends on 3, the last slot filled.
		for (int i = 0; i < 5; i++) {

			boolean playerHasSlot = false;
			if (i != 4) {
				playerHasSlot = true;
			}

			if (playerHasSlot) {
				roundsInClip[i] = getClipSize(i);
				spareClips[i] = getMaxClips(i);
				currentSlot = i;
			} else {
				roundsInClip[i] = 0;
				spareClips[i] = 0;
			}
		}
		updateAvailableSlots();
	}

	/**
	 * Clears only the fire cooldown; a running reload keeps counting.
	 */
	public final void setCurrentSlot(int slot) {
		currentSlot = slot;
		cooldownTimer = 0;
	}

	public final void setPhase(int p) {
		queueState = 0;
		queueTimer = 0;
		phase = p;
		elapsedTime = 0;
		// Resets elapsedTime and clears any queued change before the game reacts to the new phase.
		GameApp.game.onPhaseChanged(p);
	}

	/**
	 * Lists slots in ascending order, so tickReload's pick of the last entry is the
	 * highest-numbered slot with ammo. Ammo only in slots 0 and 2 gives [0, 2] and a count of 2.
	 */
	public final void updateAvailableSlots() {
		int count = 0;
		for (int i = 0; i < 5; i++) {
			if (roundsInClip[i] > 0 || spareClips[i] > 0) {
				availableSlots[count++] = i;
			}
		}
		availableCount = count;
	}

	/**
	 * nextBehavior is cleared with the timer so no stale timed state carries over.
	 */
	public final void resetState(int index) {
		behaviorTimer[index] = 0;
		nextBehavior[index] = 0;
		startWandering(index);
	}

	/**
	 * Behavior 1 is the shot-down state that startWandering, startRunning and startTimedState all
	 * ignore. Shot2 is used on a coin flip when the type has it, at playback speed 0.75 to 1.0.
	 * Special types get a vertical speed of -655 (about -0.01) that updateWalk speeds up into a
	 * fall; animals on the same lane within separation may then flee.
	 */
	public final void startFleeing(int index, boolean addScared) {
		if (hasAnimation(animalType[index], 6) && coinFlip()) {
			playAnimation(index, 6, 0);
		} else {
			playAnimation(index, 1, 0);
		}
		setAnimSpeed(index, randomRange(49152, 65536));

		GameApp.game.onAnimalHit(index, addScared);

		behavior[index] = 1;
		subBehavior[index] = 0;

		int type = animalType[index];
		if (hasSpecialBehavior(type)) {
			velocities[index][2] = -655;
		}

		alertTimer[index] = 0;
		startleNearby(index, separation);
	}

	/**
	 * Keeps the current walking direction and waits 0 to 2.0 before the first idle decision in
	 * updateWandering.
	 */
	public final void startWandering(int index) {
		if (behavior[index] != 1) {
			behavior[index] = 2;
			subBehavior[index] = 1;
			setWalkDirection(index, 2);
			behaviorTimer[index] = randomRange(0, 131072);
		}
	}

	/**
	 * Runs toward the spread limit on the chosen side; updateReturning takes over from there.
	 */
	public final void startRunning(int index, boolean goesRight) {
		if (behavior[index] != 1) {
			behavior[index] = 3;
			subBehavior[index] = 2;
			int lim = getSpreadLimit(index);
			targetPosition[index] = (goesRight ? lim : -lim);
			setRunDirection(index, goesRight ? 1 : 0);
		}
	}

	/**
	 * Unlike the other start methods this does not check for behavior 1; updateStartled waits for
	 * the startled clip to end before running.
	 */
	public final void startPanic(int index) {
		behavior[index] = 5;
		subBehavior[index] = 0;
		playAnimation(index, 5, 0);
	}

	/**
	 * Until updateTimedState applies the staged pair, the animal stands with subBehavior 0.
	 */
	public final void startTimedState(int index, int timerNew, int nextMain, int nextSub) {
		if (behavior[index] != 1) {
			behavior[index] = 6;
			subBehavior[index] = 0;
			behaviorTimer[index] = timerNew;
			nextBehavior[index] = nextMain;
			nextSubBehavior[index] = nextSub;
		}
	}

	/**
	 * updateAnimals skips removed animals, including their animation.
	 */
	public final void kill(int index) {
		behavior[index] = 7;
	}

	/**
	 * Only normal types that are wandering, walking back, approaching or attacking react. A
	 * grazing animal (last clip 3 or 4) that was only startled plays the startled clip first; any
	 * other case, or a direct hit (applyScared), runs at once the way it faces, right when x
	 * velocity is zero or positive.
	 */
	private void maybeFlee(int index, boolean applyScared) {
		int type = animalType[index];
		if (isNormal(type)) {
			switch (behavior[index]) {
				case 2:
				case 4:
				case 11:
				case 12:
				{
					int anim = lastAnimation[index];
					if ((anim != 3 && anim != 4) || applyScared) {
						startRunning(index, velocities[index][0] >= 0);
						return;
					}
					startPanic(index);
					return;
				}
				default:
					return;
			}
		}
	}

	// Direction mode: 0 = left, 1 = right, 2 = keep current direction,
	// 3 = toward the centre, 4 = away from the centre, 5 = random
	public final void setWalkDirection(int index, int direction) {
		int type = animalType[index];
		boolean flip = false;
		switch (direction) {
			case 0:
				flip = true;
				break;
			case 1:
				flip = false;
				break;
			case 2:
				flip = velocities[index][0] < 0;
				break;
			case 3:
				flip = positions[index][0] > 0;
				break;
			case 4:
				flip = positions[index][0] < 0;
				break;
			case 5:
				flip = coinFlip();
				break;
		}

		// The magnitude comes from the type's walk range and the sign is applied after, so both
		// directions share one speed range. Special types also get a random vertical speed of up
		// to plus or minus 1.5 (0x18000).
		velocities[index][0] = randomRange(walkSpeedMin[type], walkSpeedMax[type]);
		velocities[index][1] = 0;
		velocities[index][2] = 0;

		if (flip) {
			velocities[index][0] = -velocities[index][0];
		}
		if (hasSpecialBehavior(type)) {
			velocities[index][2] = randomRange(-0x18000, 0x18000);
		}
	}

	/**
	 * Same direction modes as setWalkDirection, using the type's run speed range and no vertical
	 * speed.
	 */
	public final void setRunDirection(int index, int mode) {
		int type = animalType[index];
		boolean reverse = false;
		switch (mode) {
			case 0:
				reverse = true;
				break;
			case 1:
				reverse = false;
				break;
			case 2:
				reverse = velocities[index][0] < 0;
				break;
			case 3:
				reverse = positions[index][0] > 0;
				break;
			case 4:
				reverse = positions[index][0] < 0;
				break;
			case 5:
				reverse = coinFlip();
				break;
		}

		velocities[index][0] = randomRange(runSpeedMin[type], runSpeedMax[type]);
		velocities[index][1] = 0;
		velocities[index][2] = 0;

		if (reverse) {
			velocities[index][0] = -velocities[index][0];
		}
	}

	/**
	 * If the type lacks the clip nothing changes, lastAnimation included. Otherwise the clip
	 * starts, lastAnimation records the role and the game's timer for the animal is zeroed, which
	 * clears the done bit that isAnimationDone reads.
	 */
	public final void playAnimation(int index, int role, int flags) {
		int type = animalType[index];
		int id = animationIds[type][role];
		if (id == -1) {
			return;
		}

		GameApp.game.animals[index].playAnim(id, (short) flags);
		lastAnimation[index] = role;

		GameApp.game.animalTimers[index] = 0;
	}

	public final void setAnimSpeed(int index, int speed) {
		GameApp.game.animalScales[index] = speed;
	}

	/**
	 * Reads bit 0 of GameApp.game.animalTimers, which playAnimation clears.
	 */
	public final boolean isAnimationDone(int index) {
		if ((GameApp.game.animalTimers[index] & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Picks the nearest active hunter and stops short of it on the animal's own side by a random
	 * gap; for type 0, whose spread offset is 2.5, the gap is 2.0 to 4.5.
	 */
	public final void startApproach(int index) {

		behavior[index] = 11;
		subBehavior[index] = 1;
		targetHunter[index] = findNearestHunter(index);
		int targetHunterIdx = targetHunter[index];
		boolean hunterRight = hunterPositions[targetHunterIdx] > positions[index][0];

		// gap = randomRange(0x20000, 0x20000 + spread offset), subtracted if the hunter is to the right
		int gap = randomRange(131072, 131072 + spreadOffsets[animalType[index]]);
		if (hunterRight) {
			targetPosition[index] = hunterPositions[targetHunterIdx] - gap;
		} else {
			targetPosition[index] = hunterPositions[targetHunterIdx] + gap;
		}

		boolean faceRight = targetPosition[index] > positions[index][0];
		setWalkDirection(index, faceRight ? 1 : 0);
	}

	/**
	 * Starts with role 3; updateHit switches to role 4 once that clip ends and deals damage each
	 * time role 4 ends after that.
	 */
	public final void startAttack(int index) {
		behavior[index] = 12;
		subBehavior[index] = 0;
		playAnimation(index, 3, 0);
	}

	/**
	 * Each animal plays its attack clip (role 7) only if its type has role 8. The x velocity of 16
	 * does not move the animal, since updateFighting never moves it, but its sign sets the stopped
	 * flag that updateAnimation derives from x velocity.
	 */
	public final void startFighting(int index) {
		behavior[index] = 9;
		subBehavior[index] = 0;

		if (hasAnimation(animalType[index], 8)) {
			playAnimation(index, 7, 0);
		}

		int partner = pairedAnimal[index];
		if (hasAnimation(animalType[partner], 8)) {
			playAnimation(partner, 7, 0);
		}

		boolean partnerRight = positions[partner][0] > positions[index][0];
		velocities[index][0] = partnerRight ? 16 : -16;

		if (phase == 2) {
			GameEngine.showDialog("" + MultiLingual.get(7)
					+ "", false);
		}
	}

	/**
	 * When the clip empties a reload starts: with a spare clip the clip is refilled at once and
	 * canFire waits for the reload timer; without one, reloadPending makes tickReload move to
	 * another slot halfway through the reload.
	 */
	public final void fire() {
		cooldownTimer = getFireInterval(currentSlot);
		cooldownTotal = cooldownTimer;
		roundsInClip[currentSlot]--;

		if (roundsInClip[currentSlot] <= 0) {
			reloadTimer = getReloadTime(currentSlot);
			reloadTotal = reloadTimer;

			if (spareClips[currentSlot] == 0) {
				reloadPending = true;
			} else {
				spareClips[currentSlot]--;
				roundsInClip[currentSlot] = getClipSize(currentSlot);
			}

			GameApp.game.showReloadHint();

		}

	}

	/**
	 * Needs no cooldown, no reload and at least one round in the current slot.
	 */
	public final boolean canFire() {
		if (cooldownTimer == 0 && reloadTimer == 0 && roundsInClip[currentSlot] > 0) {
			return true;
		}
		return false;
	}

	public final boolean isReloading() {
		if (reloadTimer > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 0 when a reload starts and 65536 when it ends; halfway through a 1.5 reload it gives 32768.
	 */
	public final int getReloadProgress() {
		return 65536 - (int) (((long) reloadTimer << 16) / reloadTotal);
	}

	public static final int minFraction = FixedPoint.stringToFP("0.25");

	/**
	 * Share of the cooldown already passed, measured against the shorter of the fire interval and
	 * 0.25 and capped at 1.0. With a 0.5 interval and 0.1 passed, 0.1 / 0.25 gives 26214 (0.4);
	 * with a 0.1 interval and 0.05 passed it gives 32768.
	 */
	public final int getCooldownFraction() {
		int timerNew = cooldownTotal - cooldownTimer;
		int clipType = getFireInterval(currentSlot) < minFraction ? getFireInterval(currentSlot) : minFraction;

		timerNew = timerNew < clipType ? timerNew : clipType;

		return (int) (((long) timerNew << 16) / clipType);
	}

	/**
	 * Scale from a unit scatter offset to game coordinates: the value GameScreen.toGameX gives for
	 * 20.
	 */
	public static final int recoilX = GameScreen.toGameX(20);

	public static final int recoilY = GameScreen.toGameY(20);

	/**
	 * Each pellet of the current slot is aimed at the point plus a random scatter offset and
	 * hit-tested through GameApp.game, which reports in GameEngine.hitType, hitIndex, hitBone and
	 * hitLevel. Hits damage the animal by bone; pellets that land in a lane without a hit startle
	 * animals near that spot. After all pellets the streak and bonus update in game mode 0, and
	 * every shot ends with a gunfire-noise startle check.
	 */
	public final void shoot(int x, int y) {

		int slot = currentSlot;
		int hitCount = 0;
		int pelletCount = getNumSpawned(slot);
		int scatter = getScatter(slot);
		int dmg = getDamage(slot);
		boolean hit = false;
		boolean headshot = false;
		for (int p = 0; p < pelletCount; p++) {
			int hitX = x;
			int hitY = y;
			if (scatter != 0) {
				// The angle spans 0 to 2^24-1; the second sinLut call is shifted by 2^22, a
				// quarter of that span, giving the perpendicular component.
				int angle = randomRange(0, 16777215);
				int dist = randomRange(0, scatter);

				if (currentSlot == 1 || currentSlot == 3) {
					// The + binds before >>, so this is (scatter + 1.0) / 2: a scatter of 0.2
					// gives a range of 0 to 0.6.
					dist = randomRange(0, scatter + 65536 >> 1);
				}

				// shift rounds toward zero
				int offsetX = fixedMul(dist, FixedPoint.sinLut(angle)) * recoilX;
				// Dist 0.5 and sine 1.0 with recoilX 40 give 32768 * 40 = 1310720, which shifts to
				// an offset of 20.
				hitX += offsetX < 0 ? -(-offsetX >> 16) : offsetX >> 16;
				int offsetY = fixedMul(dist, FixedPoint.sinLut(angle + 1024 * 1024 * 4)) * recoilY;
				hitY += offsetY < 0 ? -(-offsetY >> 16) : offsetY >> 16;
			}
			GameApp.game.hitTestScreen(hitX, hitY);

			// hitType -1 and 1 are excluded; every other value is treated as a hit on the animal
			// at hitIndex.
			if (GameEngine.hitType != -1 && GameEngine.hitType != 1) {
				int idx = GameEngine.hitIndex;
				int bone = GameEngine.hitBone;

				hit = true;

				// A pellet on an already shot-down animal counts as a hit for the streak but does
				// no damage.
				if (behavior[idx] != 1) {
					// the damage modifier applies to this pellet only
					dmg = getDamage(slot);
					String head = null;
					int type = animalType[idx];
					// Head, neck and bone 999 are lethal zones: type 1 and slots 1 and 3 take
					// double damage there, and every other case sets damage to the remaining
					// health, killing outright. The body bone deals base damage and any other bone
					// half, rounded down by the shift.
					if (bone == headBone[type]) {
						headshot = true;
						if (type == 1 || currentSlot == 1 || currentSlot == 3) {
							dmg <<= 1;
						} else {
							dmg = health[idx];
						}
						head = MultiLingual.get(143);

					} else if (bone == 999) {
						if (type == 1 || currentSlot == 1 || currentSlot == 3) {
							dmg <<= 1;
						} else {
							dmg = health[idx];
						}
						head = MultiLingual.get(9);

					} else if (bone == neckBone[type]) {
						if (type == 1 || currentSlot == 1 || currentSlot == 3) {
							dmg <<= 1;
						} else {
							dmg = health[idx];
						}
						head = MultiLingual.get(8);
					} else if (bone == bodyBone[type]) {
						head = MultiLingual.get(144);
					} else {
						dmg >>= 1;
						head = MultiLingual.get(145);
					}

					health[idx] -= dmg;
					GameEngine.showMessage("" + head + " " + getAnimalName(type) + " - " + getHealthDescription(idx));

					// A kill clamps health at 0, counts for the combo in mode 0, drops the animal
					// through startFleeing and, with any slot but 4, awards clips.
					if (health[idx] <= 0) {
						health[idx] = 0;
						if (behavior[idx] != 1) {
							if (0 == FrontEnd.gameMode) {
								updateCombo();
							}
							startFleeing(idx, true);
							if (currentSlot != 4) {
								spareClips[currentSlot] += GameApp.game.getClipsFor(animalType[idx]);
							}
						}
					} else {
						// applyScared is true, so a wounded animal runs at once rather than
						// playing the startled clip.
						maybeFlee(idx, true);
					}
				}
			} else if (GameEngine.hitLevel != -1) {
				// The startle centre is the x stored for that lane entry in
				// GameEngine.lanePositions.
				int shotX = GameEngine.lanePositions[GameEngine.hitLevel][GameEngine.hitIndex][0];
				startleInLane(shotX, GameEngine.hitLevel, hitRadius);
			}
		}

		if (0 == FrontEnd.gameMode) {

			// A shot with any headshot pellet extends the streak, a hit without one resets it, and
			// a complete miss leaves it unchanged.
			if (hit) {
				consecutiveHits++;
				if (headshot) {
					streak++;
					if (streak == 1) {
					}
				} else {
					streak = 0;
				}
			} else {
				consecutiveHits = 0;
			}
			triggerBonus();
		}
		// Runs after every shot, hit or miss.
		startleAll();
	}

	/**
	 * After three headshot shots in a row, gives slot 4 a full clip when it has no spare clips
	 * and, unless it is already selected, starts a reload with slot 4's time and sets
	 * reloadPending. Slot 4 is the highest, so tickReload's pick at half reload selects it while
	 * it has ammo.
	 */
	private void triggerBonus() {
		if (streak == 3) {
			int prevSlot = currentSlot;

			if (spareClips[4] == 0) {
				roundsInClip[4] = getClipSize(4);
			}
			updateAvailableSlots();
			currentSlot = prevSlot;

			if (currentSlot != 4) {
				cooldownTimer = 0;
				reloadTimer = getReloadTime(4);
				reloadTotal = reloadTimer;
				reloadPending = true;
				GameApp.game.showReloadHint();
			}
			GameEngine.showMessage("" + MultiLingual.get(4)
					+ "");

			streak = 0;
		}
	}

	/**
	 * Called on kills in mode 0. A kill within 6000 ms of the previous one raises the multiplier
	 * from 1 to 2, then by 2 each time (2, 4, 6, 8, 10); the < 10 test stops it at 10. The first
	 * kill only records the time.
	 */
	private void updateCombo() {
		int time = GameEngine.timeLeftMs;
		if (lastShotTime != 0 && (lastShotTime - time) < 6000 && comboMultiplier < 10) {
			if (comboMultiplier == 1) {
				comboMultiplier++;
			} else {
				comboMultiplier += 2;
			}
		}
		lastShotTime = time;
	}

	/**
	 * The reload timer only counts on frames where the cooldown has reached zero. Once a pending
	 * reload passes half its total (under 0.75 left of 1.5) the slot list is rebuilt and the
	 * highest slot with ammo selected. With no slot holding ammo the round ends through
	 * GameApp.game.forceEnd; availableCount is only as fresh as the last updateAvailableSlots
	 * call.
	 */
	private void tickReload() {
		cooldownTimer -= Application.frameBudget;
		if (cooldownTimer < 0) {
			cooldownTimer = 0;
		}
		if (cooldownTimer > 0) {
			return;
		}
		if (reloadTimer > 0) {
			reloadTimer -= Application.frameBudget;

			if (reloadTimer <= 0) {
				reloadTimer = 0;
				GameApp.game.clearMessage();
			}
		}

		if (reloadPending && reloadTimer < reloadTotal >> 1) {
			reloadPending = false;
			updateAvailableSlots();
			if (availableCount > 0) {
				currentSlot = availableSlots[availableCount - 1];
			}
			GameApp.game.selectWeapon(currentSlot);
		}
		if (availableCount == 0) {
			GameApp.game.forceEnd();
		}
	}

	// ---- Animal AI ----
	private void updateAnimals() {

		for (int i = 0; i < animalCount; i++) {
			switch (behavior[i]) {
				case 0:
					break;
				case 1:
					updateWalk(i);
					break;
				case 2:
					updateWandering(i);
					break;
				case 3:
					updateReturning(i);
					break;
				case 4:
					updateGrazing(i);
					break;
				case 5:
					updateStartled(i);
					break;
				case 6:
					updateTimedState(i);
					break;
				case 7:
					break; // removed
				case 8:
					updateRetreating(i);
					break;
				case 9:
					updateFighting(i);
					break;
				case 10:
					updateFollowing(i);
					break;
				case 11:
					updateApproaching(i);
					break;
				case 12:
					updateHit(i);
					break;
			}
			if (behavior[i] != 7) {
				updateAnimation(i);
			}
		}

	}

	/**
	 * Walking (subBehavior 1) and running (2) loop their clips with flags 32767, restarting only
	 * when the role changes. Playback speed is the absolute x velocity over the type's base speed,
	 * so a run at 1.5 with base 1.0 plays at 98304. Standing (0) keeps the clip and speed set
	 * elsewhere.
	 */
	public final void updateAnimation(int index) {
		int type = animalType[index];
		GameApp.game.animals[index].stopped = velocities[index][0] <= 0;
		int anim = -1;
		int baseSpeed = 0;

		switch (subBehavior[index]) {
			case 0:
				break;
			case 1:
				anim = 0;
				baseSpeed = walkSpeedBase[type];
				break;
			case 2:
				anim = 2;
				baseSpeed = runSpeedBase[type];
				break;
		}

		if (anim != -1 && anim != lastAnimation[index]) {
			playAnimation(index, anim, 32767);
		}

		if (anim != -1) {
			int speed = (int) (((long) Math.abs(velocities[index][0]) << 16) / baseSpeed);
			GameApp.game.animalScales[index] = speed;
		}
	}

	// Per-type index passed to Screens.open when the animal's alert timer expires
	private int getAnimIndex(int index) {
		// The result is the sound index given to SoundBank.play on channel 1 in updateWalk; all
		// ten types have a case, so the final 0 covers only other values.
		switch (animalType[index]) {
			case 0:
			case 6:
			case 9:
				return 2;
			case 1:
				return 0;
			case 7:
				return 5;
			case 2:
				return 7;
			case 3:
				return 1;
			case 8:
				return 4;
			case 5:
				return 3;
			case 4:
				return 6;
		}
		return 0;
	}

	/**
	 * Runs for shot animals (behavior 1). A special type above ground falls first: vertical speed
	 * grows by itself times 9.0 times frame time, and height stops at 0. On the ground, once the
	 * shot clip is done, startleTimer fills at startleRate, and at 1.0 the animal is respawned by
	 * redirectAnimal in game mode 0 or removed otherwise; the startleTimer > 0 test keeps the ramp
	 * going once begun.
	 */
	private void updateWalk(int index) {
		if (positions[index][2] > 0) {
			int startleElapsed = fixedMul(Application.frameBudget, 589824);
			velocities[index][2] += fixedMul(velocities[index][2], startleElapsed);
			positions[index][0] += fixedMul(velocities[index][0], Application.frameBudget);
			positions[index][1] += fixedMul(velocities[index][1], Application.frameBudget);
			positions[index][2] += fixedMul(velocities[index][2], Application.frameBudget);
			if (positions[index][2] < 0) {
				positions[index][2] = 0;
			}
		} else if (isAnimationDone(index) || startleTimer[index] > 0) {
			startleTimer[index] += fixedMul(startleRate, Application.frameBudget);
			if (startleTimer[index] > 65536) {
				startleTimer[index] = 65536;
				if (0 == FrontEnd.gameMode) {
					redirectAnimal(index);
				} else {
					kill(index);
				}
			}
		}

		// When the alert timer runs out, open this animal type's screen unless it is already showing
		int idx = getAnimIndex(index);
		// Plays once, on the frame alertTimer reaches 0.25, and only if channel 1 is not already
		// on this index.
		int screenIndex = SoundBank.currentSound[1];
		if (alertTimer[index] < 16384) {
			alertTimer[index] += Application.frameBudget;
			if (alertTimer[index] >= 16384 && screenIndex != idx) {
				SoundBank.play(1, idx, false, 10);
			}
		}
	}

	// Moves an animal along x toward targetPosition; returns true only when it
	// is already at (or past) the target at the start of the call.
	private boolean moveTowardTarget(int index) {
		// Callers point x velocity toward the target first (startRunning, startApproach).
		// Approaching from the left, the animal is snapped onto the target but true comes only on
		// the following call.
		int dt = Application.frameBudget;
		if (positions[index][0] < targetPosition[index]) {
			positions[index][0] += fixedMul(velocities[index][0], dt);
			if (positions[index][0] >= targetPosition[index]) {
				positions[index][0] = targetPosition[index];
			}
		} else {
			if (positions[index][0] <= targetPosition[index]) {
				return true;
			}
			positions[index][0] += fixedMul(velocities[index][0], dt);
			if (positions[index][0] <= targetPosition[index]) {
				positions[index][0] = targetPosition[index];
			}
		}
		return false;
	}

	// Select the active hunter nearest to the animal.
	// Returns the array index, or -1 if no hunters are active.
	private int findNearestHunter(int animal) {
		int best = Integer.MAX_VALUE;
		int bestIdx = -1;
		for (int i = 0; i < hunterPositions.length; i++) {
			int dx = Math.abs(hunterPositions[i] - positions[animal][0]);
			// Only hunters whose timer is above 0 count.
			if (hunterTimers[i] > 0 && dx < best) {
				best = dx;
				bestIdx = i;
			}
		}
		return bestIdx;
	}

	// Attacking a hunter (behavior 12): after the opening animation each loop
	// deals the type's damage to the targeted hunter; once the hunter's counter
	// reaches zero the animal goes back to wandering.
	private void updateHit(int index) {
		if (!isAnimationDone(index)) {
			return;
		}
		if (lastAnimation[index] == 3) {
			playAnimation(index, 4, 0);
			return;
		}
		int playerRole = targetHunter[index];
		// Types whose hitDamage is 0 never lower the counter; at 0 the hunter also drops out of
		// findNearestHunter's choices.
		hunterTimers[playerRole] -= hitDamage[animalType[index]];
		if (hunterTimers[playerRole] <= 0) {
			hunterTimers[playerRole] = 0;
			startWandering(index);
		} else {
			playAnimation(index, 4, 0);
		}
	}

	// Approach the targeted hunter (behavior 11); start attacking on arrival.
	private void updateApproaching(int index) {
		if (moveTowardTarget(index)) {
			startAttack(index);
		}
	}

	// Move to the fight position (behavior 8); start fighting on arrival.
	private void updateRetreating(int index) {
		if (moveTowardTarget(index)) {
			startFighting(index);
		}
	}

	// Fight between two animals (behavior 9). Whoever played its attack deals
	// its type's damage to the other; a loser at 0 health is shot down,
	// otherwise a random side attacks next.
	private void updateFighting(int index) {
		// thisHp and partnerHp hold the two animal types, used to index hitDamage. Both clips must
		// end before a round resolves, and only one side scores: this animal if its last clip was
		// its attack, else the partner if its was. Unless one is down, a roll under 75 (74 of 100)
		// lets this animal attack next while the partner plays the hit clip (role 9).
		int partner = pairedAnimal[index];
		int thisHp = animalType[index];
		int partnerHp = animalType[partner];
		int myRole = getAlertAnimation(index);
		int partnerRole = getAlertAnimation(partner);
		if (!isAnimationDone(index) || !isAnimationDone(partner)) {
			return;
		}
		if (lastAnimation[index] == myRole) {
			health[partner] -= hitDamage[thisHp];
			if (health[partner] <= 0) {
				startFleeing(partner, false);
				startWandering(index);
			}
		} else if (lastAnimation[partner] == partnerRole) {
			health[index] -= hitDamage[partnerHp];
		}
		if (behavior[index] == 1 || behavior[partner] == 1) {
			return;
		}
		int roll = randomRange(1, 100);
		if (roll < 75) {
			playAnimation(index, myRole, 0);
			playAnimation(partner, 9, 0);
		} else {
			playAnimation(partner, partnerRole, 0);
			playAnimation(index, 9, 0);
		}
	}

	// Fight partner (behavior 10). Returns to wander when the paired fight ends.
	private void updateFollowing(int index) {
		int partner = pairedAnimal[index];
		if (behavior[partner] == 8 || behavior[partner] == 9) {
			return;
		}
		startWandering(index);
	}

	// Wandering (behavior 2); subBehavior 1 = walking, 0 = grazing
	private void updateWandering(int index) {
		// Walking animals move until bounceAtEdges turns them, which may also change their lane
		// through adjustSpeed. Grazing plays clip 3, then loops clip 4 at 0.75 to 1.25 speed, and
		// after end clip 10 walks on the same way. Every 3.0 to 6.0 a walking normal type starts
		// grazing on a coin flip and a special type reverses its vertical speed; a grazing one
		// plays the end clip on a coin flip.
		int frameBudget = Application.frameBudget;
		int type = animalType[index];
		int laneIdx = GameEngine.pickDistanceBand(positions[index]);
		if (subBehavior[index] == 1) {
			positions[index][0] += fixedMul(velocities[index][0], Application.frameBudget);
			positions[index][1] += fixedMul(velocities[index][1], Application.frameBudget);
			positions[index][2] += fixedMul(velocities[index][2], Application.frameBudget);
			if (bounceAtEdges(index)) {
				adjustSpeed(index);
			} else if (behavior[index] == 2 && !hasSpecialBehavior(type) &&
					canMove(laneIdx)) {
				startApproach(index);
			}
		} else if (lastAnimation[index] == 3) {
			if (isAnimationDone(index)) {
				playAnimation(index, 4, 32767);
				setAnimSpeed(index, randomRange(49152, 81920));
			}
		} else if (lastAnimation[index] == 10) {
			if (isAnimationDone(index)) {
				subBehavior[index] = 1;
				setWalkDirection(index, 2);
			}
		}
		behaviorTimer[index] -= frameBudget;
		if (behaviorTimer[index] <= 0) {
			behaviorTimer[index] = randomRange(196608, 393216);
			if (subBehavior[index] == 1) {
				if (coinFlip() && !hasSpecialBehavior(animalType[index])) {
					subBehavior[index] = 0;
					playAnimation(index, 3, 0);
					setAnimSpeed(index, randomRange(65536, 81920));
				}
				if (hasSpecialBehavior(type)) {
					velocities[index][2] = -velocities[index][2];
				}
			} else if (lastAnimation[index] != 10 && coinFlip()) {
				playAnimation(index, 10, 0);
			}
		}
	}

	// Running (behavior 3): move to targetPosition. On arrival snap x to it,
	// maybe change lane, walk back toward the centre at a new speed and pause
	// in a timed state (behavior 6) that continues in behavior 4.
	private void updateReturning(int i) {
		if (!moveTowardTarget(i)) {
			return;
		}
		// setWalkDirection mode 3 runs before the pause so the centre-facing speed is ready; the
		// timed state holds subBehavior 0 for 2.0, then hands over behavior 4 with subBehavior 1.
		positions[i][0] = targetPosition[i];

		adjustSpeed(i);
		if (behavior[i] != 7) {
			setWalkDirection(i, 3);
			startTimedState(i, 131072, 4, 1);
		}
	}

	// Behavior 4: keeps moving while the position test holds, otherwise goes back to wandering.
	private void updateGrazing(int index) {
		// Starting at the spread limit and walking inward, the animal crosses the lane and leaves
		// the range on the far side, where startWandering keeps its direction and bounceAtEdges
		// then turns it.
		int max = getSpreadLimit(index);
		if (positions[index][0] >= -max && positions[index][0] <= max) {
			int frameBudget = Application.frameBudget;
			positions[index][0] += fixedMul(velocities[index][0], frameBudget);
			positions[index][1] += fixedMul(velocities[index][1], frameBudget);
			return;
		}
		startWandering(index);
	}

	// Startled (behavior 5): linger until the startle animation completes, then flee.
	private void updateStartled(int index) {
		if (isAnimationDone(index)) {
			// Runs the way it faces: right when x velocity is zero or more.
			startRunning(index, velocities[index][0] >= 0);
		}
	}

	// Timed state (behavior 6): decrement timer; on expiry apply the
	// next behavior/subBehavior staged by startTimedState.
	private void updateTimedState(int index) {
		behaviorTimer[index] -= Application.frameBudget;
		if (behaviorTimer[index] > 0) {
			return;
		}
		behaviorTimer[index] = 0;
		behavior[index] = nextBehavior[index];
		subBehavior[index] = nextSubBehavior[index];
	}

	// On reaching an edge, maybe move to a neighbouring lane; otherwise
	// re-pick the height for special types.
	private void adjustSpeed(int index) {
		// With canMove false for the current lane, a running animal (subBehavior 2) below its
		// type's last lane index moves to the next index on a roll under 70 and a walking one
		// under 20; failing that, one above its first index moves down on a roll under 5 when
		// running or 50 when walking. A change puts x at the spread limit on the side it was on
		// and refreshes the model; otherwise special types get a new height.
		int moved = 0;
		int type = animalType[index];
		int laneIdx = GameEngine.pickDistanceBand(positions[index]);
		int minLane = GameEngine.firstSpriteIndex(type);
		int maxLane = GameEngine.lastSpriteIndex(type);
		int roll = randomRange(1, 100);
		if (maxLane > laneIdx && !canMove(laneIdx)
				&& (canMove(laneIdx + 1)
				|| (subBehavior[index] == 2 && roll < fleeChanceHigh)
				|| (subBehavior[index] == 1 && roll < fleeChanceLow))) {
			laneIdx++;
			moved = 1;
		} else if (minLane < laneIdx && !canMove(laneIdx)
				&& ((canMove(laneIdx - 1) && roll < sideStepChance)
				|| (subBehavior[index] == 2 && roll < chaseChanceLow)
				|| (subBehavior[index] == 1 && roll < chaseChanceHigh))) {
			laneIdx--;
			moved = 1;
		}
		if (moved != 0) {
			positions[index][1] = GameEngine.distances[laneIdx];
			positions[index][0] = positions[index][0] > 0 ? getSpreadLimit(index) : -getSpreadLimit(index);
			GameApp.game.refreshAnimal(index);
			return;
		}
		if (hasSpecialBehavior(type)) {
			int neutral = pickVariant(laneIdx, type);
			positions[index][2] = neutral;
		}
	}

	// Bounce horizontal velocity at boundary; clamp index 2 for special types.
	private boolean bounceAtEdges(int index) {
		// Reverses x velocity only while the animal is beyond a bound and still moving outward, so
		// one that has already turned is not flipped back on later frames. On frames without a
		// bounce, special types are held at a height of at least 1.0.
		int limit = getSpreadLimit(index);
		if (positions[index][0] < -limit && velocities[index][0] < 0) {
			velocities[index][0] = -velocities[index][0];
			return true;
		}
		if (positions[index][0] > limit && velocities[index][0] > 0) {
			velocities[index][0] = -velocities[index][0];
			return true;
		}
		if (hasSpecialBehavior(animalType[index]) && positions[index][2] < 65536) {
			positions[index][2] = 65536;
		}
		return false;
	}

	public final boolean isDead(int index) {
		if (behavior[index] == 7) {
			return true;
		}
		return false;
	}

	private boolean isNormal(int type) {
		return !hasSpecialBehavior(type);
	}

	/**
	 * Uses the lane band from GameEngine.pickDistanceBand and a strict distance test; affected
	 * animals react as to noise (applyScared false).
	 */
	private void startleInLane(int shotX, int zone, int radius) {
		for (int i = 0; i < animalCount; i++) {
			if (GameEngine.pickDistanceBand(positions[i]) == zone && Math.abs(shotX - positions[i][0]) < radius) {
				maybeFlee(i, false);
			}
		}
	}

	/**
	 * Compares the raw lane value in positions[1], so only animals on exactly the same lane value
	 * count; the shot animal itself is skipped.
	 */
	private void startleNearby(int index, int radius) {
		int x = positions[index][0];
		int z = positions[index][1];
		for (int i = 0; i < animalCount; i++) {
			if (i != index && positions[i][1] == z && Math.abs(x - positions[i][0]) < radius) {
				maybeFlee(i, false);
			}
		}
	}

	// Gunfire noise may scare wandering, walking, approaching or attacking animals;
	// the chance scales with the weapon volume, the animal's turn factor and its position.
	private void startleAll() {
		// One roll of 0 to 100 serves every animal for this shot. The weight is 1.0 when the lane
		// value is at most 30.0, else 0.5 when height is at most 100.0, else 0.25; times
		// turnFactor and the integer volume it gives the threshold. With turnFactor 1.0, weight
		// 0.5 and volume 80, 32768 * 80 >> 16 = 40, so rolls 0 to 39 startle.
		int fear = getVolume(currentSlot);
		if (fear <= 0) {
			return;
		}

		int noisePick = randomRange(0, 100);
		for (int i = 0; i < animalCount; i++) {
			switch (behavior[i]) {
				case 2:
				case 4:
				case 11:
				case 12: {
					int proxScale;
					if (positions[i][1] <= (30 * 65536)) {
						proxScale = 65536;
					} else if (positions[i][2] <= (100 * 65536)) {
						proxScale = 32768;
					} else {
						proxScale = 16384;
					}
					int angleFactor = proxScale;
					int turn = fixedMul(turnFactor[i], angleFactor);
					if (noisePick < fixedMul(turn, fear)) {
						maybeFlee(i, false);
					}
				}
			}
		}
	}

	/**
	 * Types 0 to 8 map to localized texts 109 to 117 and type 9 to 119; any other value gives an
	 * empty string.
	 */
	public static final String getAnimalName(int i) {
		switch (i) {
			case 0:
				return "" + MultiLingual.get(109)
						+ "";
			case 1:
				return "" + MultiLingual.get(110)
						+ "";
			case 2:
				return "" + MultiLingual.get(111)
						+ "";
			case 3:
				return "" + MultiLingual.get(112)
						+ "";
			case 4:
				return "" + MultiLingual.get(113)
						+ "";
			case 5:
				return "" + MultiLingual.get(114)
						+ "";
			case 6:
				return "" + MultiLingual.get(115)
						+ "";
			case 7:
				return "" + MultiLingual.get(116)
						+ "";
			case 8:
				return "" + MultiLingual.get(117)
						+ "";
			case 9:
				return "" + MultiLingual.get(119)
						+ "";
			default:
				return "";
		}
	}

	/**
	 * Health as a percentage of the type's maximum picks one of five texts: 150 at zero or less,
	 * 146 above 75, 147 above 50, 148 above 25 and 149 otherwise. Health 30 of 40 is exactly 75
	 * and gives 147.
	 */
	public final String getHealthDescription(int idx) {
		int hpCurrent = health[idx];
		int type = animalType[idx];
		int hpMax = healthMax[type];

		int hpPercent = hpCurrent * 100 / hpMax;

		if (hpCurrent <= 0) {
			return "" + MultiLingual.get(150) + "";
		} else if (hpPercent > 75) {
			return "" + MultiLingual.get(146) + "";
		} else if (hpPercent > 50) {
			return "" + MultiLingual.get(147) + "";
		} else if (hpPercent > 25) {
			return "" + MultiLingual.get(148) + "";
		} else {
			return "" + MultiLingual.get(149) + "";
		}

	}
}
