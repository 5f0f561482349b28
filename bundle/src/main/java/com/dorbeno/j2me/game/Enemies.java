/*
 * Simulates a school of enemies as parallel per-index arrays, moving them in 16.16 fixed point
 * (values are converted with << 16 and >> 16) and drawing them through Projection. Each enemy runs
 * a small state machine in update: 0 wanders and may bite the lure, 1 is hooked briefly, 2 is the
 * engaged fight, 4 swims away and then returns to 0, and 3 is neither updated nor drawn. Static
 * fields share the fight with other code. currentIndex and currentType name the enemy being
 * fought, gauge is the 0..100 tension that setMode raises and onKey lowers, and mode is the escape
 * direction that onKey checks. resetCounts must run before init, which sizes every array from the
 * zone's count.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application2;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import app.game.ClipState;
import app.game.Projection;
import unnamed.GameScene;
import app.game.Screen;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;

public final class Enemies {

	/**
	 * Per-enemy position, indexed [enemy][axis]; only x and y move, and clampBounds keeps them
	 * inside fixed limits.
	 */
	int[][] positions;
	/**
	 * Per-enemy velocity that advance adds to the position each frame; setMode replaces it with a
	 * single-axis escape speed.
	 */
	private int[][] velocities;
	/**
	 * Type 0, 1 or 2, picked in init from spawnWeights; it selects the energy range, gauge gain,
	 * fight speed and timers.
	 */
	private int[] types;
	/**
	 * Bite radius, 2.0 for every enemy; an idle enemy closer than this to the lure may bite.
	 */
	private int[] thresholds;
	private int[] states;
	/**
	 * Frames until the next fight effect; it starts at 0, so the first engaged frame fires at
	 * once.
	 */
	private int[] shotTimers;
	private int[] energies;
	private int[] stateTimers;
	/**
	 * init marks at most one enemy as elite; an elite bites only on bait 4 and sets assisting when
	 * hooked.
	 */
	private boolean[] elites;
	/**
	 * Counts down by Application2.frameDelta each frame, floored at 0, and is set to 2000 when the
	 * enemy nears the lure.
	 */
	private int[] idleTimers;
	/**
	 * Frames until a wandering enemy picks a new random velocity; it starts at 0, so the first
	 * update picks one.
	 */
	private int[] moveDelays;
	/**
	 * 0 or 1 with even odds; 1 draws the sprite shifted left by its frame width.
	 */
	private byte[] flags;
	/**
	 * Fight tension: onKey floors it at 0, and setMode caps it at 100, sending the enemy away when
	 * it would pass 100.
	 */
	public static int gauge;
	/**
	 * Direction of the last setMode call: 0 moves along +y, 1 along -x and 2 along +x; onKey
	 * accepts only the keys that match it.
	 */
	public static int mode = 0;
	// cumulative percent thresholds per type, indexed by settings row and zone
	private static final int spawnWeights[][][] = {
			{ { 10, 40, 100 }, { 0, 30, 100 }, { 0, 10, 100 }, { 0, 25, 100 },
					{ 0, 10, 100 } },
			{ { 50, 80, 100 }, { 20, 45, 100 }, { 10, 40, 100 },
					{ 15, 40, 100 }, { 0, 10, 100 } },
			{ { 70, 95, 100 }, { 40, 60, 100 }, { 10, 50, 100 },
					{ 30, 60, 100 }, { 10, 30, 100 } },

	};

	// min/max enemy count per zone
	private static final int levelStats[][] = {
			{ 2, 6 },
			{ 4, 6 },
			{ 5, 10 }, { 2, 10 }, { 5, 10 } };
	/**
	 * Bite chance in percent, indexed [bait][type]; for example, bait 1 gives type 2 an 80 chance
	 * and type 0 none.
	 */
	private static final int chances[][] = { { 0, 0, 100 }, { 0, 25, 80 },
			{ 20, 60, 30 }, { 50, 60, 0 }, { 80, 0, 0 } };
	/**
	 * Single cooldown, used only by the enemy at currentIndex; when it drops below 0, the enemy
	 * turns through setMode.
	 */
	private int fireCooldown;
	/**
	 * Scratch vector from the enemy to the lure, reused across frames.
	 */
	private int[] delta = new int[3];
	/**
	 * Output of Projection.project; entries 0 and 1 are read as screen x and y after >> 16.
	 */
	private int[] projected = new int[4];
	/**
	 * True while a fight runs; startAttack sets it and init clears it.
	 */
	public static boolean engaged = false;
	/**
	 * True while an enemy is hooked in state 1; while it is set, no other enemy can bite.
	 */
	public static boolean active = false;
	public static int cooldown = 0;
	public static int currentType;
	public static int currentIndex;
	/**
	 * True when the hooked enemy is the elite; resetElite reads it.
	 */
	public static boolean assisting;
	/**
	 * Enemies left per zone: resetCounts rolls them, and update lowers a zone's count by one on
	 * each catch.
	 */
	private static int counts[] = new int[5];
	public static boolean disabled = false;
	private static boolean eliteSpawned = false;

	/**
	 * Rolls each zone's enemy count from its levelStats row, with both bounds raised by 2 when
	 * perks[0] is set; for example, zone 2 gives 5..10, or 7..12 with the perk.
	 */
	public static void resetCounts()
	{
		for (int i = 0; i < counts.length; i++) {
			int minCount = levelStats[i][0];
			int maxCount = levelStats[i][1];
			if (GameLogic.perks[0]) {
				minCount += 2;
				maxCount += 2;
			}

			counts[i] = GameLogic.random(minCount, maxCount);
		}
	}

	/**
	 * Handles input during a fight. A key that matches the current escape direction costs 7 gauge
	 * and slows the escape to 80 percent. Mode 0 moves along y, so its keys damp velocity[1];
	 * modes 1 and 2 move along x and damp velocity[0]. Keys that don't match the mode do nothing.
	 */
	public final void onKey(int keyCode) {
		// Ignored unless a fight runs, since currentIndex names the fought enemy only then.
		if (!engaged)
			return;
		switch (mode) {
		case 0:
			if (keyCode == 16 || keyCode == 8) {
				gauge -= 7;
				velocities[currentIndex][1] = FixedPoint.fpMul(
						velocities[currentIndex][1], FixedPoint
								.stringToFP("0.8"));
			}
			break;
		case 1:
			if (keyCode == 4) {
				gauge -= 7;
				velocities[currentIndex][0] = FixedPoint.fpMul(
						velocities[currentIndex][0], FixedPoint
								.stringToFP("0.8"));
			}
			break;
		case 2:
			if (keyCode == 2) {
				gauge -= 7;
				velocities[currentIndex][0] = FixedPoint.fpMul(
						velocities[currentIndex][0], FixedPoint
								.stringToFP("0.8"));
			}
			break;
		default:
			break;
		}
		// Without this floor, presses would drive gauge negative and lower the speed that setMode
		// derives from gaugeRatio.
		if (gauge <= 0) {
			gauge = 0;
		}
	}

	/**
	 * Energy of the engaged enemy, or 0 when no fight runs.
	 */
	public final int getEnergy() {
		if (engaged)
			return energies[currentIndex];
		return 0;
	}

	// gauge as a fixed-point fraction of 100
	private static int gaugeRatio() {
		// Divides gauge by 100 after shifting both into fixed point, so gauge 50 gives 0.5
		// (32768).
		return (int) FixedPoint.div(((gauge << (gauge < 0 ? 16 : 16))), (100 << 16));
	}

	/**
	 * The type's random range is shifted left by 4 into the upper bits, and a random 0..15 is
	 * added as the low part; for example, type 2 rolling 3 gives 48 plus up to 15. Any other type
	 * gets only the low part.
	 */
	public static int randomEnergy(int type) {
		int energy = 0;
		switch (type) {
		case 0:
			energy = GameLogic.random(13, 20) << 4;
			break;
		case 1:
			energy = GameLogic.random(5, 12) << 4;
			break;
		case 2:
			energy = GameLogic.random(1, 4) << 4;
			break;
		default:
			break;
		}
		energy += GameLogic.random(0, 15);
		return energy;
	}

	/**
	 * Counts the entries above zero; a null array gives 0.
	 */
	public static int countPositive(int a[]) {
		int counted = 0;
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				if (a[i] > 0) {
					counted++;
				}
			}
		}
		return counted;
	}

	/**
	 * Adds up all entries; a null array gives 0.
	 */
	public static int sum(int a[]) {
		int counted = 0;
		if (a != null) {
			for (int i = 0; i < a.length; i++) {
				counted += a[i];
			}
		}
		return counted;
	}

	/**
	 * For a hooked elite, turns the enemy at currentIndex into type 0 with 560 energy (80 percent
	 * of 700) plus 1..15. Does nothing when assisting is false.
	 */
	public final void resetElite() {
		if (assisting) {
			types[currentIndex] = 0;
			currentType = 0;
			if (assisting) {
				energies[currentIndex] = 700 * 80 / 100;
				energies[currentIndex] += GameLogic.random(1, 15);
			}
		}
	}

	/**
	 * Builds the enemy arrays for the current zone, sized by counts[GameLogic.zone]; a count of 0
	 * gives empty arrays, and update and render then do nothing. Each enemy gets a weighted type,
	 * energy, start position and small random velocity.
	 */
	public final void init() {
		int n = counts[GameLogic.zone];
		positions = new int[n][3];
		velocities = new int[n][3];
		types = new int[n];
		thresholds = new int[n];
		states = new int[n];
		shotTimers = new int[n];
		energies = new int[n];
		stateTimers = new int[n];
		elites = new boolean[n];
		idleTimers = new int[n];
		moveDelays = new int[n];
		flags = new byte[n];

		int r = 0;
		eliteSpawned = false;
		for (int i = 0; i < states.length; i++) {
			elites[i] = false;
			r = GameLogic.random(0, 99);
			types[i] = 2;
			// The first weight above the 0..99 roll picks the type, and type 2 is the fallback.
			// With difficulty 0 and zone 0 ({10, 40, 100}), a roll of 25 gives type 1. A 0 in the
			// first slot means type 0 is never picked there.
			int a[] = spawnWeights[Settings.difficulty][GameLogic.zone];
			for (int j = 0; j < a.length; j++) {
				if (r < a[j]) {
					types[i] = j;
					break;
				}
			}

			// Only the first type 0 enemy in the elite zone becomes elite, and only with perks[4]
			// set and disabled false.
			if (GameLogic.perks[4] && !disabled && !eliteSpawned
					&& GameLogic.eliteZone == GameLogic.zone
					&& types[i] == 0) {
				elites[i] = true;
				eliteSpawned = true;
			}
			energies[i] = randomEnergy(types[i]);
			positions[i][0] = GameLogic.random(FixedPoint.stringToFP("-16.0"),
					FixedPoint.stringToFP("16.0"));
			// Type 0 starts between y 2.0 and 9.0, the other types between -8.0 and 2.0.
			if (types[i] == 0) {
				positions[i][1] = GameLogic.random(FixedPoint.stringToFP("2.0"),
						FixedPoint.stringToFP("9.0"));
			} else {
				positions[i][1] = GameLogic.random(FixedPoint.stringToFP("-8.0"),
						FixedPoint.stringToFP("2.0"));

			}
			velocities[i][0] = GameLogic.random(FixedPoint.stringToFP("-0.05"),
					FixedPoint.stringToFP("0.05"));
			velocities[i][1] = GameLogic.random(FixedPoint.stringToFP("-0.05"),
					FixedPoint.stringToFP("0.05"));
			thresholds[i] = FixedPoint.stringToFP("2.0");
			idleTimers[i] = GameLogic.random(500, 600);

			// Even coin flip for the sprite anchor stored in flags.
			if ((r = GameLogic.random(0, 99)) < 50) {
				flags[i] = 0;
			} else {
				flags[i] = 1;
			}
		}

		engaged = false;
	}
	/**
	 * Raises gauge by a base amount plus a weight term. It then points the engaged enemy's
	 * velocity along one axis, at a speed that grows with gauge. The parameter shadows the static
	 * field, hence Enemies.mode below. It may set state 4 and return early, so callers during a
	 * fight check the state afterwards.
	 */
	private void setMode(int mode)
	{
		int speed = 0;
		// raise the gauge, more for heavier enemies; above 100 the engaged enemy leaves
		if (gauge > 30) {

			// Above 30, the base gain is 8 when boosted and 4 otherwise. To this is added the
			// energy over the type's divisor, times 10, 9 or 7 and truncated. For example, a
			// boosted type 0 with energy 300 adds about 8 + 8 = 16.
			int n = 8;
			int b = 0;
			if (!GameLogic.boosted)
				n = 4;
			switch (types[currentIndex]) {
			case 0:
				b = (int) FixedPoint.div(
						((energies[currentIndex] << (energies[currentIndex] < 0 ? 16
								: 16))), (336 << 16));
				b = FixedPoint
						.fpMul(FixedPoint.stringToFP("10"), b) < 0 ? -(-FixedPoint
						.fpMul(FixedPoint.stringToFP("10"), b) >> 16) : FixedPoint.fpMul(FixedPoint.stringToFP("10"), b) >> 16;
				break;
			case 1:
				b = (int) FixedPoint.div(
						((energies[currentIndex] << (energies[currentIndex] < 0 ? 16
								: 16))), (208 << 16));
				b = FixedPoint
						.fpMul(FixedPoint.stringToFP("9"), b) < 0 ? -(-FixedPoint.fpMul(FixedPoint.stringToFP("9"), b) >> 16)
						: FixedPoint.fpMul(FixedPoint.stringToFP("9"), b) >> 16;
				break;
			case 2:
				b = (int) FixedPoint.div(
						((energies[currentIndex] << (energies[currentIndex] < 0 ? 16
								: 16))), (80 << 16));
				b = FixedPoint
						.fpMul(FixedPoint.stringToFP("7"), b) < 0 ? -(-FixedPoint.fpMul(FixedPoint.stringToFP("7"), b) >> 16)
						: FixedPoint.fpMul(FixedPoint.stringToFP("7"), b) >> 16;
				break;
			default:
				break;
			}
			n += b;
			gauge += n;
			// Past 100, gauge is pinned at 100 and the enemy swims off in state 4 for 30..40
			// frames, with no new velocity set.
			if (gauge > 100) {
				gauge = 100;
				GameScene.instance.showMessage(""
						+ MultiLingual.get(90) + "");
				states[currentIndex] = 4;
				stateTimers[currentIndex] = GameLogic.random(30, 40);
				return;
			}
		} else {
			// At or below 30, the gain is smaller: base 5 when boosted or 2 otherwise, with
			// multipliers 6, 5 and 4.
			int n = 5;
			int b = 0;
			if (!GameLogic.boosted)
				n = 2;

			switch (types[currentIndex]) {
			case 0:
				b = (int) FixedPoint.div(
						((energies[currentIndex] << (energies[currentIndex] < 0 ? 16
								: 16))), (336 << 16));
				b = FixedPoint
						.fpMul(FixedPoint.stringToFP("6"), b) < 0 ? -(-FixedPoint.fpMul(FixedPoint.stringToFP("6"), b) >> 16)
						: FixedPoint.fpMul(FixedPoint.stringToFP("6"), b) >> 16;
				break;
			case 1:
				b = (int) FixedPoint.div(
						((energies[currentIndex] << (energies[currentIndex] < 0 ? 16
								: 16))), (208 << 16));
				b = FixedPoint
						.fpMul(FixedPoint.stringToFP("5"), b) < 0 ? -(-FixedPoint.fpMul(FixedPoint.stringToFP("5"), b) >> 16)
						: FixedPoint.fpMul(FixedPoint.stringToFP("5"), b) >> 16;
				break;
			case 2:
				b = (int) FixedPoint.div(
						((energies[currentIndex] << (energies[currentIndex] < 0 ? 16
								: 16))), (80 << 16));
				b = FixedPoint
						.fpMul(FixedPoint.stringToFP("4"), b) < 0 ? -(-FixedPoint.fpMul(FixedPoint.stringToFP("4"), b) >> 16)
						: FixedPoint.fpMul(FixedPoint.stringToFP("4"), b) >> 16;
				break;
			default:
				break;
			}

			n += b;
			gauge += n;
		}
		// Speed is the type's base (0.08, 0.07 or 0.04) plus 0.05 times gauge/100; for example,
		// type 2 at gauge 50 gives 0.04 + 0.025 = 0.065 per frame.
		switch (types[currentIndex]) {
		case 0:
			speed = FixedPoint.stringToFP("0.08") + FixedPoint.fpMul(FixedPoint.stringToFP("0.05"), gaugeRatio());
			break;
		case 1:
			speed = FixedPoint.stringToFP("0.07") + FixedPoint.fpMul(FixedPoint.stringToFP("0.05"), gaugeRatio());
			break;
		case 2:
			speed = FixedPoint.stringToFP("0.04") + FixedPoint.fpMul(FixedPoint.stringToFP("0.05"), gaugeRatio());
			break;
		default:
			break;
		}
		// The other axis is zeroed, so onKey's damping acts on the only moving component.
		if (mode == 1) {
			velocities[currentIndex][0] = -speed;
			velocities[currentIndex][1] = (0);
			Enemies.mode = 1;
		}
		else if (mode == 2) {
			velocities[currentIndex][0] = (speed);
			velocities[currentIndex][1] = (0);
			Enemies.mode = 2;

		}
		else if (mode == 0) {
			velocities[currentIndex][0] = 0;
			velocities[currentIndex][1] = (speed);
			Enemies.mode = 0;
		}
	}

	/**
	 * Takes the engaged enemy out of play; update and render skip state 3.
	 */
	public final void markEscaped() {
		states[currentIndex] = 3;
	}

	/**
	 * Starts the fight with the enemy at currentIndex, which update set when it bit. Heavier types
	 * start lower: gauge 50, 65 and 75 for types 0, 1 and 2. The fight clock starts at 120.0.
	 */
	public final void startAttack() {
		states[currentIndex] = 2;
		engaged = true;
		switch (types[currentIndex]) {
		case 0:
			gauge = 50;
			break;
		case 1:
			gauge = 65;
			break;
		case 2:
			gauge = 75;
			break;
		default:
			break;
		}

		GameLogic.fightTimer = FixedPoint.stringToFP("120.0");
	}

	/**
	 * Advances every enemy by one frame according to its state. Idle enemies wander and may bite.
	 * The hooked or engaged enemy drags GameLogic.lure with it. Engaged enemies spawn effects by
	 * depth and end the fight at an offset of -8.
	 */
	public final void update() {
		for (int i = 0; i < states.length; i++) {
			idleTimers[i] = Math.max(
					0,
					idleTimers[i]
							- Application2.frameDelta);
			switch (states[i]) {
			case 0:
				advance(i);
				clampBounds(i);
				// After the first frame, a new heading is picked every 15..30 frames.
				if (--moveDelays[i] <= 0) {
					moveDelays[i] = GameLogic.random(15, 30);
					Projection.project(projected,
							positions[i]);
					int screenX = (projected[0] < 0 ? -(-projected[0] >> 16)
							: projected[0] >> 16);
					int screenY = (projected[1] < 0 ? -(-projected[1] >> 16)
							: projected[1] >> 16);
					if (GameLogic.random(0, 99) < 5) {
						GameLogic.spawnEffect(6, screenX, screenY);
					}

					// The wander ranges are chosen by currentType, the static type of the enemy
					// last hooked; lower numbers get wider x ranges.
					switch (currentType) {
					case 0:
						velocities[i][0] = GameLogic.random(FixedPoint.stringToFP("-0.3"), FixedPoint
								.stringToFP("0.3"));
						velocities[i][1] = GameLogic.random(FixedPoint.stringToFP("-0.05"), FixedPoint
								.stringToFP("0.05"));
						break;
					case 1:
						velocities[i][0] = GameLogic.random(FixedPoint.stringToFP("-0.2"), FixedPoint
								.stringToFP("0.2"));
						velocities[i][1] = GameLogic.random(FixedPoint.stringToFP("-0.1"), FixedPoint
								.stringToFP("0.1"));
						break;
					case 2:
						velocities[i][0] = GameLogic.random(FixedPoint.stringToFP("-0.1"), FixedPoint
								.stringToFP("0.1"));
						velocities[i][1] = GameLogic.random(FixedPoint.stringToFP("-0.1"), FixedPoint
								.stringToFP("0.1"));
						break;
					default:
						break;
					}
				}
				// idle enemies only go for the lure while none is engaged
				if (!engaged
						&& !active) {
					delta[0] = GameLogic.lure[0] - positions[i][0];
					delta[1] = GameLogic.lure[1] - positions[i][1];

					// Each product is shifted right 16 to stay in 16.16, and the sum is held in a
					// long because squares can exceed the int range.
					long distSq = ((long) delta[0] * delta[0] >> 16)
							+ ((long) delta[1] * delta[1] >> 16)
							+ ((long) delta[2] * delta[2] >> 16);

					int dist = 0;

					if (distSq <= 16) {
						dist = 0;
					} else if (distSq < 2097152) {
						// scale up before the square root to keep precision
						int scaled[] = {
								((delta[0] << (delta[0] < 0 ? 5 : 5))),
								((delta[1] << (delta[1] < 0 ? 5 : 5))),
								((delta[2] << (delta[2] < 0 ? 5 : 5))) };
						// Multiplying each delta by 32 makes the square 1024 times and its root 32
						// times larger, which >> 5 undoes. This applies while the squared value is
						// under 2097152 (32 << 16).
						int sq = (int) (((long) scaled[0] * scaled[0] >> 16)
								+ ((long) scaled[1] * scaled[1] >> 16) + ((long) scaled[2] * scaled[2] >> 16));
						dist = (FixedPoint.sqrt_bits(sq) >> 5);

					} else if (distSq > Integer.MAX_VALUE) {
						// scale down before the square root to avoid overflow
						int scaled[] = {
								((delta[0] < 0 ? -(-delta[0] >> 8)
										: delta[0] >> 8)),
								((delta[1] < 0 ? -(-delta[1] >> 8)
										: delta[1] >> 8)),
								((delta[2] < 0 ? -(-delta[2] >> 8)
										: delta[2] >> 8)) };
						// Dividing each delta by 256 shrinks the square by 65536 and the root by
						// 256, which << 8 restores, so the int passed to sqrt_bits stays in range.
						int sq = (int) (((long) scaled[0] * scaled[0] >> 16)
								+ ((long) scaled[1] * scaled[1] >> 16) + ((long) scaled[2] * scaled[2] >> 16));
						dist = (FixedPoint.sqrt_bits(sq) << 8);
					} else {
						dist = FixedPoint.sqrt_bits((int) distSq);
					}

					// On a bite attempt, idleTimers is set to 2000.
					if (dist < thresholds[i] && GameLogic.lure[2] == 0) {

						idleTimers[i] = 2000;

						int biteRoll = GameLogic.random(0, 99);
						// An elite ignores the table and bites only on bait 4; a second 0..100
						// roll must then also be at most 70.
						boolean bites = biteRoll < chances[GameLogic.bait][types[i]];
						if (elites[i]) {
							bites = GameLogic.bait == 4;
						}
						int keepRoll = GameLogic.random(0, 100);
						if (bites && keepRoll <= 70) {
							// gauge restarts at 0, so setMode takes its low branch. This enemy
							// becomes currentIndex in state 1, and its escape velocity is
							// multiplied by 5 for a burst.
							gauge = 0;
							active = true;
							states[i] = 1;
							currentType = types[i];
							currentIndex = i;

							setMode(GameLogic.random(0, 2));

							if (elites[i]) {
								assisting = true;
							} else {
								assisting = false;
							}
							switch (currentType) {
							case 0:
								stateTimers[i] = GameLogic.random(10, 15);
								break;
							case 1:
								stateTimers[i] = GameLogic.random(15, 20);
								break;
							case 2:
								stateTimers[i] = GameLogic.random(20, 30);
								break;
							default:
								break;
							}
							velocities[i][0] = FixedPoint.fpMul(velocities[i][0], FixedPoint
									.stringToFP("5.0"));
							velocities[i][1] = FixedPoint.fpMul(velocities[i][1], FixedPoint
									.stringToFP("5.0"));
							Screen.alert();
						}

					}
				}

				break;
			case 1:
				// While the enemy is hooked, the lure follows it each frame.
				GameLogic.hooked = true;
				advance(i);
				clampBounds(i);
				GameLogic.lure[0] = positions[i][0];
				GameLogic.lure[1] = positions[i][1];

				stateTimers[i]--;
				// If time runs out before startAttack, the enemy slips off at triple escape speed
				// into state 4 for 30..40 frames, and cooldown is set to 1000.
				if (stateTimers[i] < 0) {
					active = false;
					cooldown = 1000;
					setMode(GameLogic.random(0, 2));
					velocities[i][0] = FixedPoint.fpMul(velocities[i][0], FixedPoint
							.stringToFP("3.0"));
					velocities[i][1] = FixedPoint.fpMul(velocities[i][1], FixedPoint
							.stringToFP("3.0"));

					states[i] = 4;
					stateTimers[i] = GameLogic.random(30, 40);
					break;
				}
				// Over the last 20 frames, the velocity decays by 10 percent per frame.
				if (stateTimers[i] < 20) {
					velocities[i][0] = FixedPoint.fpMul(velocities[i][0], FixedPoint
							.stringToFP("0.9"));
					velocities[i][1] = FixedPoint.fpMul(velocities[i][1], FixedPoint
							.stringToFP("0.9"));
				}
				break;
			case 2:
				// On expiry, the cooldown is rerolled by type (28..30, 31..35 or 36..40 frames),
				// and setMode picks a new direction and adds gauge.
				fireCooldown--;
				if (fireCooldown < 0) {
					switch (currentType) {

					case 0:

						fireCooldown = GameLogic.random(28, 30);
						break;
					case 1:

						fireCooldown = GameLogic.random(31, 35);
						break;
					case 2:

						fireCooldown = GameLogic.random(36, 40);
						break;
					default:
						break;
					}
					setMode(GameLogic.random(0, 2));

					// setMode may have sent the enemy away
					if (states[i] != 2) {
						break;
					}
				}

				// Vertical offset from GameLogic.basePosition in whole units, truncated toward
				// zero like the other fixed-point to int conversions.
				int offsetY = positions[i][1]
						- GameLogic.basePosition[1];

				offsetY = (offsetY < 0 ? -(-offsetY >> 16) : offsetY >> 16);
				Projection.project(projected,
						positions[i]);
				int screenX = (projected[0] < 0 ? -(-projected[0] >> 16)
						: projected[0] >> 16);
				int screenY = (projected[1] < 0 ? -(-projected[1] >> 16)
						: projected[1] >> 16);
				int extraDelay = 0;
				if (gauge <= 20) {
					extraDelay = 3;
				}

				// effects depend on the vertical distance to the base position
				if (offsetY <= -8) {
					// Reaching an offset of -8 counts as a catch: the enemy leaves play, and the
					// zone's count drops by one but not below 0.
					GameScene.instance.onCaught();
					states[i] = 3;
					if (counts[GameLogic.zone] > 0) {
						counts[GameLogic.zone]--;
					}
					break;
				} else if (offsetY <= 2) {
					// Within 2 units, effect 4 plays every frame, with effects 2 and 3 together
					// every 10..15 frames. From 3 to 10, one of 2 or 3 plays per shot. From 11 to
					// 13, effect 1 plays every 15..20 frames, and deeper offsets use effect 0.
					// GameLogic.pull runs every frame once the offset passes 10.
					GameLogic.spawnEffect(4, 0, 0);
					shotTimers[i]--;
					if (shotTimers[i] <= 0) {
						shotTimers[i] = (GameLogic.random(
								10 + extraDelay, 15 + extraDelay));
						GameLogic.spawnEffect(2, screenX, screenY);
						GameLogic.spawnEffect(3, screenX, screenY);
					}

				} else if (offsetY <= 10) {

					shotTimers[i]--;
					if (shotTimers[i] <= 0) {
						shotTimers[i] = (GameLogic.random(
								10 + extraDelay, 15 + extraDelay));
						if (GameLogic.random(0, 10) < 5) {

							GameLogic.spawnEffect(2, screenX, screenY);
						} else {
							GameLogic.spawnEffect(3, screenX, screenY);
						}
					}
				} else if (offsetY <= 13) {

					shotTimers[i]--;
					if (shotTimers[i] <= 0) {
						shotTimers[i] = (GameLogic.random(
								15 + extraDelay, 20 + extraDelay));
						GameLogic.spawnEffect(1, screenX, screenY);
					}
					GameLogic.pull();
				} else {

					shotTimers[i]--;
					if (shotTimers[i] <= 0) {
						shotTimers[i] = (GameLogic.random(
								10 + extraDelay, 15 + extraDelay));
						GameLogic.spawnEffect(0, screenX, screenY);
					}

					GameLogic.pull();
				}
				// Movement comes after the effects, so the next frame's offset reflects this step.
				advance(i);
				clampBounds(i);

				GameLogic.lure[0] = positions[i][0];
				GameLogic.lure[1] = positions[i][1];

				break;
			// Once its timer ends, a fleeing enemy goes back to state 0, where it can bite again
			// unless a fight is running.
			case 4:
				advance(i);
				clampBounds(i);

				stateTimers[i]--;
				if (stateTimers[i] < 0) {
					states[i] = 0;
					break;
				}
				if (stateTimers[i] < 20) {
					velocities[i][0] = FixedPoint.fpMul(velocities[i][0], FixedPoint
							.stringToFP("0.9"));
					velocities[i][1] = FixedPoint.fpMul(velocities[i][1], FixedPoint
							.stringToFP("0.9"));
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sends the engaged enemy off in state 4 for 30..40 frames and shows MultiLingual text 90.
	 */
	public final void markCaptured() {

		GameScene.instance.showMessage(""
				+ MultiLingual.get(90) + "");
		states[currentIndex] = 4;
		stateTimers[currentIndex] = GameLogic.random(30, 40);
	}

	/**
	 * Bounces the enemy by clamping the position and reversing the velocity on that axis. The
	 * limits are in 16.16: x is ±917504 (±14.0), y at most 1048576 (16.0) and at least -655360
	 * (-10.0).
	 */
	private void clampBounds(int index) {
		if (positions[index][0] < -917504) {
			positions[index][0] = -917504;
			velocities[index][0] = -velocities[index][0];
		}
		if (positions[index][0] > 917504) {
			positions[index][0] = 917504;
			velocities[index][0] = -velocities[index][0];
		}
		if (positions[index][1] > 1048576) {
			positions[index][1] = 1048576;
			velocities[index][1] = -velocities[index][1];
			// An engaged enemy that reaches the upper y edge escapes into state 3.
			if (engaged && states[index] == 2) {
				states[index] = 3;
				GameScene.instance.showMessage(""
						+ MultiLingual.get(90) + "");
			}
		}
		// The lower y limit applies only outside a fight, so the engaged enemy can move below
		// -10.0 toward the catch offset.
		if (!engaged) {
			if (positions[index][1] < -655360) {
				positions[index][1] = -655360;
				velocities[index][1] = -velocities[index][1];
			}
		}
	}

	private void advance(int index) {
		positions[index][0] += velocities[index][0];
		positions[index][1] += velocities[index][1];
	}

	/**
	 * Marker ring phase, stepped by 10 each render and wrapped into 0..255.
	 */
	private int phase = 0;

	/**
	 * Draws enemies in states 0, 1 and 4, so state 2 and state 3 enemies are not drawn here.
	 * Markers are added on type 0 enemies when perks[3] is set and on the elite when perks[4] is
	 * set.
	 */
	public final void render(Graphics g) {
		phase += 10;
		if (phase > 255) {
			phase -= 256;
		}
		for (int i = 0; i < states.length; i++) {
			switch (states[i]) {

			case 0:
			case 1:
			case 4:
				Projection.project(projected,
						positions[i]);
				int screenX = (projected[0] < 0 ? -(-projected[0] >> 16)
						: projected[0] >> 16);
				int screenY = (projected[1] < 0 ? -(-projected[1] >> 16)
						: projected[1] >> 16);
				// sprite frame by screen height
				int frame = 0;
				// The frame rises with screen height; a screenY beyond scale(320) falls back to
				// frame 0.
				if (screenY <= Screen.scale(150)) {
					frame = 0;
				} else if (screenY <= Screen.scale(190)) {
					frame = 1;
				} else if (screenY <= Screen.scale(200)) {
					frame = 2;
				} else if (screenY <= Screen.scale(320)) {
					frame = 3;
				}
				if (flags[i] == 0) {
					GameScene.enemySprite.draw(g, frame, screenX, screenY);
				} else {
					GameScene.enemySprite.draw(g, frame, screenX
							- GameScene.enemySprite.frameWidth(frame),
							screenY);
				}

				if (GameLogic.perks[3] && types[i] == 0) {
					// The first marker drawn resets the clip to the full screen (both half sizes
					// doubled) and clears the flag.
					if (ClipState.dirty) {

						g.setClip(0, 0,
								Screen.halfWidth << 1,
								Screen.halfHeight << 1);
						ClipState.dirty = false;
					}
					g.setColor(0xC36800);
					g.fillRect(screenX - 1, screenY - 1, 3,
							3);

					// pulsing marker ring
					int wave = FixedPoint.fpMul(0x30000, FixedPoint.sinLut(phase << (phase < 0 ? 16
							: 16)));
					wave = (wave < 0 ? -(-wave >> 16) : wave >> 16);
					// The radius is 2 plus 3.0 times the sine of phase, truncated, so it pulses as
					// phase cycles.
					int r = 2 + wave;
					g.setColor(0xA1ED63);
					g.drawArc(screenX - r, screenY - r, (r << 1), (r << 1),
							0, 360);
				}
				// The elite marker has the same shape as the type 0 marker in other colours, and
				// is hidden when disabled is set.
				if (GameLogic.perks[4] && elites[i] && !disabled) {
					if (ClipState.dirty) {

						g.setClip(0, 0,
								Screen.halfWidth << 1,
								Screen.halfHeight << 1);
						ClipState.dirty = false;
					}
					g.setColor(0xBA69D5);
					g.fillRect(screenX - 1, screenY - 1, 3,
							3);

					int wave = FixedPoint.fpMul(0x30000, FixedPoint.sinLut(phase << (phase < 0 ? 16
							: 16)));
					wave = (wave < 0 ? -(-wave >> 16) : wave >> 16);
					int r = 2 + wave;
					g.setColor(0xA2E8F2);
					g.drawArc(screenX - r, screenY - r, (r << 1), (r << 1),
							0, 360);
				}
				break;

			default:
				break;
			}
		}
	}
}
