/*
 * Runs three per-frame input handlers of a pool game screen, each scaled by Application.deltaTime
 * and driven by Input key polls. processPower varies PoolGame.cueHeight until a key press commits
 * it to the engine, processOutcome chooses the next screen after a shot and can fire a shot by
 * itself, and processMoveBall slides the ball indexed by PoolGame.foulCount inside limits. The
 * methods share state only through static fields of PoolGame and BallSet; PoolGame.savedState,
 * captured in processPower, is what processOutcome restores for rules 1, 3 and 4. Values are 16.16
 * fixed point, multiplied in long and shifted right by 16.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

public class GameScreen extends PoolGame implements com.dorbeno.j2me.lib.ui.event.Listener {

	/**
	 * Length of every two-component vector below: index 0 is x, index 1 is y.
	 */
	private static final int channelCount = 2;

	private static byte[][] tableData;

	/**
	 * In processMoveBall, scaled by the vertical key offset and added to the ball, so it is the
	 * axis that keys 1 and 8 move along.
	 */
	private static int ballVelocity[] = new int[channelCount];

	/**
	 * Axis that keys 2 and 4 move the ball along, used the same way as ballVelocity.
	 */
	private static int ballPosX[] = new int[channelCount];

	/**
	 * Scratch vector holding the ball's offset from FixedConstants.centerPoint; normalized in
	 * place by the radius clamp.
	 */
	private static int[] axisB = new int[channelCount];

	private static int[] scratchValues;

	/**
	 * Set whenever a movement key is held in processMoveBall.
	 */
	public static boolean needsRedraw;

	private void processPower() {
		int timeDelta = Application.deltaTime;
		if (com.dorbeno.j2me.lib.render.Input.isKeyPressed(16)) {
			PoolGame.resetDisplay();

			/* direction from the current angle: sine, and sine a quarter turn on */
			PoolGame.ballPositions[0] = -com.dorbeno.j2me.lib.sys.FixedMath.sin(PoolGame.zoomTarget << 8);
			PoolGame.ballPositions[1] = com.dorbeno.j2me.lib.sys.FixedMath.sin((PoolGame.zoomTarget << 8) + 4194304);
			// The three values pass through fixedDivide before setBallState receives them, so the
			// engine sees the divided values, not the raw ones.
			PoolGame.cueHeight = fixedDivide(PoolGame.cueHeight, 28);
			PoolGame.cueBiasX = fixedDivide(PoolGame.cueBiasX, 3);
			PoolGame.cueBiasY = fixedDivide(PoolGame.cueBiasY, 3);
			// The snapshot is taken before setBallState so processOutcome can roll the table back
			// to its state before this shot.
			if (!BallSet.isValidPocket(PoolGame.lastPocket)) {
				BallSet.packetMode = false;
				PoolGame.savedState = PoolGame.engine.captureState();
			}
			PoolGame.engine.setBallState(PoolGame.ballPositions, PoolGame.cueHeight, PoolGame.cueBiasX,
					PoolGame.cueBiasY);

			if (BallSet.isValidPocket(PoolGame.lastPocket)) {
				if (PoolGame.lastResult != 0) {
					int slot = -1;
					// Finds the lowest set bit of pocketedMask in 1 to ballsLeft-1; bit 0 is
					// skipped, and slot stays -1 when no bit matches.
					for (int i = 0; i < BallSet.ballsLeft; ++i) {
						if (((BallSet.pocketedMask & (0x1 << i)) != 0) && (i != 0)) {
							slot = i;
							break;
						}
					}
					BallSet.selectedIndex = slot;
				} else {
					BallSet.selectedIndex = 0x8;
				}

				BallSet.selectedSlot = 0;
				PoolGame.scrollY = 0;
				// Because selectedIndex is 8 whenever lastResult is 0, screen 14 is reached
				// exactly when lastResult is 0.
				if ((PoolGame.lastResult == 0) && (BallSet.selectedIndex == 0x8)) {
					PoolGame.setScreen(14);
				} else {
					PoolGame.setScreen(13);
				}
			} else {
				BallSet.selectedSlot = -0x1;
				BallSet.selectedIndex = -0x1;
				PoolGame.setScreen(5);
			}
		} else {
			int clamped;
			// When isBusy is false the value oscillates by itself; when true, keys 1 and 8 steer
			// it.
			if (!PoolGame.engine.isBusy()) {
				/* 16.16 fixed point products: timeDelta * (4 * cueHeight) */
				int scaled = ((0x40000 ^ PoolGame.cueHeight) & 0x8000000) != 0
						? -(int) (-262144L * PoolGame.cueHeight >> 16)
						: (int) (262144L * PoolGame.cueHeight >> 16);
				// Example: cueHeight 32768 (0.5) gives scaled 131072 (2.0); with timeDelta 1000,
				// step is 1000*131072>>16 = 2000. The step is proportional to cueHeight, so each
				// frame changes it by a factor, not a fixed amount.
				int step = ((timeDelta ^ scaled) & 0x8000000) != 0
						? -(int) ((long) -timeDelta * scaled >> 16)
						: (int) ((long) timeDelta * scaled >> 16);
				// Falling phase: stops at 6553 (about 0.1) because a step proportional to the
				// value would shrink towards zero and stall. The early return skips the clamp.
				if (!PoolGame.fresh) {
					PoolGame.cueHeight -= step;
					if (PoolGame.cueHeight <= 6553) {
						PoolGame.fresh = true;
					}
					return;
				}
				PoolGame.cueHeight += step;
				// Rising phase: values under 65536 (1.0) return unclamped; reaching 1.0 flips back
				// to falling and pins the value at exactly 1.0.
				if (PoolGame.cueHeight < 65536) {
					return;
				}
				PoolGame.fresh = false;
				clamped = 65536;
			} else {
				// timeDelta<<15>>16 is half of timeDelta, so each held key moves the value by 0.5
				// per unit of time; pressing both keys cancels out.
				if (com.dorbeno.j2me.lib.render.Input.isKeyDown(1)) {
					PoolGame.cueHeight += (((timeDelta ^ 0x8000) & 0x8000000) != 0
							? -(int) ((long) -timeDelta << 15 >> 16)
							: (int) ((long) timeDelta << 15 >> 16));
				}
				if (com.dorbeno.j2me.lib.render.Input.isKeyDown(8)) {
					PoolGame.cueHeight -= (((timeDelta ^ 0x8000) & 0x8000000) != 0
							? -(int) ((long) -timeDelta << 15 >> 16)
							: (int) ((long) timeDelta << 15 >> 16));
				}
				// Clamps the steered value to the range 0 to 65536.
				if (PoolGame.cueHeight < 0) {
					clamped = 0;
				} else if (PoolGame.cueHeight > 65536) {
					clamped = 65536;
				} else {
					clamped = PoolGame.cueHeight;
				}
			}
			PoolGame.cueHeight = clamped;
		}
	}

	private void processOutcome() {
		if (com.dorbeno.j2me.lib.render.Input.isKeyPressed(32784)) {
			if (MainMenuScreen.gameMode == 3) {
				navigateAfterGame();
			} else {
				if (BallSet.gameOver) {
					PoolGame.setScreen(12);
				} else {
					switch (BallSet.rule) {
					case 0:
					case 2:
						PoolGame.text = "";

						if (BallSet.hasFoul) {
							PoolGame.setScreen(18);
						} else {
							PoolGame.setScreen(1);
						}

						// Results 3, 4 and 5 override the screen set just above, including the
						// foul screen 18.
						if ((PoolGame.lastResult == 4)
								|| (PoolGame.lastResult == 5)
								|| (PoolGame.lastResult == 3)) {
							final int displacement = BallSet.getLastPlayer();
							if ((BallSet.lastPlayer == displacement) && (BallSet.streak > 0x2)) {
								PoolGame.setScreen(20);
							} else {
								PoolGame.setScreen(1);
							}
						}
						break;
					case 1:
						PoolGame.engine.restoreState(PoolGame.savedState);
						PoolGame.setScreen(9);
						break;
					case 3:
					case 4:
						// lastResult is saved before restoreState and written back after it, so
						// the result of this shot outlives the rollback.
						final int result = PoolGame.lastResult;
						PoolGame.engine.restoreState(PoolGame.savedState);
						PoolGame.lastResult = result;
						
						PoolGame.setScreen(1);
						break;
					
					default:
						PoolGame.setScreen(1);
						break;
					}
				}
			}
		}

		// Checked on every call, not only on a key press: with rule 0, layer 0, power above 163840
		// (2.5) or a device state of -1, the engine shoots without input.
		if ((BallSet.rule == 0) && (PoolGame.screenLayer == 0)
				&& ((PoolGame.engine.power > 163840) || (com.dorbeno.j2me.lib.device.Device.getState() == -1))
				&& (BallSet.canShoot) && (!BallSet.inHand)
				&& (!BallSet.gameOver && (MainMenuScreen.gameMode != 3))) {
			PoolGame.engine.takeShot();
		}
	}

	/**
	 * manual ball respot
	 */
	private void processMoveBall() {
		final int redrawSpeed = Application.deltaTime;
		// Every frame the moved ball gets its bit in pocketedMask and its third coordinate reset
		// to FixedConstants.cueHeight.
		BallSet.pocketedMask |= (0x1 << PoolGame.foulCount);
		BallSet.ballCoords[PoolGame.foulCount][0x2] = FixedConstants.cueHeight;

		int sideOffset = 0;
		int lowRight = 0;
		// Each held key adds or subtracts timeDelta*10 in 16.16; opposite keys cancel, and with no
		// key both offsets stay 0 so the ball does not move.
		if (com.dorbeno.j2me.lib.render.Input.isKeyDown(2)) {
			sideOffset += (((redrawSpeed ^ 0xa0000) & 0x8000000) != 0
					? -(int) (-redrawSpeed * 655360L >> 16)
					: (int) (redrawSpeed * 655360L >> 16));
			needsRedraw = true;
		}
		if (com.dorbeno.j2me.lib.render.Input.isKeyDown(4)) {
			sideOffset -= (((redrawSpeed ^ 0xa0000) & 0x8000000) != 0
					? -(int) (-redrawSpeed * 655360L >> 16)
					: (int) (redrawSpeed * 655360L >> 16));
			needsRedraw = true;
		}
		if (com.dorbeno.j2me.lib.render.Input.isKeyDown(1)) {
			lowRight += (((redrawSpeed ^ 0xa0000) & 0x8000000) != 0
					? -(int) (-redrawSpeed * 655360L >> 16)
					: (int) (redrawSpeed * 655360L >> 16));
			needsRedraw = true;
		}
		if (com.dorbeno.j2me.lib.render.Input.isKeyDown(8)) {
			lowRight -= (((redrawSpeed ^ 0xa0000) & 0x8000000) != 0
					? -(int) (-redrawSpeed * 655360L >> 16)
					: (int) (redrawSpeed * 655360L >> 16));
			needsRedraw = true;
		}

		// Moves the ball along ballVelocity by lowRight, then along ballPosX by sideOffset.
		BallSet.ballCoords[PoolGame.foulCount][0] += (((ballVelocity[0] ^ lowRight) & 0x8000000) != 0
				? -(int) ((long) -ballVelocity[0] * lowRight >> 16)
				: (int) ((long) ballVelocity[0] * lowRight >> 16));
		BallSet.ballCoords[PoolGame.foulCount][1] += (((ballVelocity[1] ^ lowRight) & 0x8000000) != 0
				? -(int) ((long) -ballVelocity[1] * lowRight >> 16)
				: (int) ((long) ballVelocity[1] * lowRight >> 16));

		BallSet.ballCoords[PoolGame.foulCount][0] += (((ballPosX[0] ^ sideOffset) & 0x8000000) != 0
				? -(int) ((long) -ballPosX[0] * sideOffset >> 16)
				: (int) ((long) ballPosX[0] * sideOffset >> 16));
		BallSet.ballCoords[PoolGame.foulCount][1] += (((ballPosX[1] ^ sideOffset) & 0x8000000) != 0
				? -(int) ((long) -ballPosX[1] * sideOffset >> 16)
				: (int) ((long) ballPosX[1] * sideOffset >> 16));

		// With the cue in bounds, the ball is boxed to a band just below -FIELD_HALF_HEIGHT, then
		// also held within TABLE_HALF_MINUS_WIDTH of the center point.
		if ((BallSet.rule != 1) && (BallSet.isCueInBounds())) {
			BallSet.ballCoords[PoolGame.foulCount][0] = (BallSet.ballCoords[PoolGame.foulCount][0] < -FixedConstants.TABLE_HALF_MINUS_WIDTH
					? -FixedConstants.TABLE_HALF_MINUS_WIDTH
							: ((BallSet.ballCoords[PoolGame.foulCount][0] > FixedConstants.TABLE_HALF_MINUS_WIDTH)
									? FixedConstants.TABLE_HALF_MINUS_WIDTH : BallSet.ballCoords[PoolGame.foulCount][0]));
			BallSet.ballCoords[PoolGame.foulCount][1] = (BallSet.ballCoords[PoolGame.foulCount][1] < -FixedConstants.FIELD_HALF_HEIGHT - FixedConstants.TABLE_HALF_MINUS_WIDTH
					? -FixedConstants.FIELD_HALF_HEIGHT - FixedConstants.TABLE_HALF_MINUS_WIDTH
							: (BallSet.ballCoords[PoolGame.foulCount][1] > -FixedConstants.FIELD_HALF_HEIGHT
							? -FixedConstants.FIELD_HALF_HEIGHT : BallSet.ballCoords[PoolGame.foulCount][1]));
			axisB[0] = BallSet.ballCoords[PoolGame.foulCount][0] - com.dorbeno.j2me.game.FixedConstants.centerPoint[0];
			axisB[0x1] = BallSet.ballCoords[PoolGame.foulCount][1] - com.dorbeno.j2me.game.FixedConstants.centerPoint[0x1];
			/* keep the ball within the radius around the center point */
			int weight = com.dorbeno.j2me.lib.render.VectorMath.normalize(axisB, axisB);
			// weight is the offset length; beyond the radius, the unit direction left in axisB
			// times the radius sets the ball on the circle's edge.
			if (weight > FixedConstants.TABLE_HALF_MINUS_WIDTH) {
				BallSet.ballCoords[PoolGame.foulCount][0] = com.dorbeno.j2me.game.FixedConstants.centerPoint[0]
						+ (((axisB[0] ^ FixedConstants.TABLE_HALF_MINUS_WIDTH) & 0x8000000) != 0
								? -(int) ((long) -axisB[0] * FixedConstants.TABLE_HALF_MINUS_WIDTH >> 16)
								: (int) ((long) axisB[0] * FixedConstants.TABLE_HALF_MINUS_WIDTH >> 16));
				BallSet.ballCoords[PoolGame.foulCount][0x1] = com.dorbeno.j2me.game.FixedConstants.centerPoint[0x1]
						+ (((axisB[0x1] ^ FixedConstants.TABLE_HALF_MINUS_WIDTH) & 0x8000000) != 0
								? -(int) ((long) -axisB[0x1] * FixedConstants.TABLE_HALF_MINUS_WIDTH >> 16)
								: (int) ((long) axisB[0x1] * FixedConstants.TABLE_HALF_MINUS_WIDTH >> 16));
			}
		} else if ((BallSet.rule != 1)
				&& ((PoolGame.engine.hasHit()) || (!BallSet.isInPocketZone()))) {
			// After a hit or outside the pocket zone, y is kept between -boundaryLimitY and
			// -FIELD_HALF_HEIGHT, on the negative side only.
			BallSet.ballCoords[PoolGame.foulCount][1] =
					(BallSet.ballCoords[PoolGame.foulCount][1] < -FixedConstants.boundaryLimitY
					? -FixedConstants.boundaryLimitY
							: ((BallSet.ballCoords[PoolGame.foulCount][1] > -FixedConstants.FIELD_HALF_HEIGHT)
									? -FixedConstants.FIELD_HALF_HEIGHT : BallSet.ballCoords[PoolGame.foulCount][1]));
			BallSet.ballCoords[PoolGame.foulCount][0] =
					(BallSet.ballCoords[PoolGame.foulCount][0] < -FixedConstants.boundaryLimitX
					? -FixedConstants.boundaryLimitX
							: ((BallSet.ballCoords[PoolGame.foulCount][0] > FixedConstants.boundaryLimitX)
									? FixedConstants.boundaryLimitX : BallSet.ballCoords[PoolGame.foulCount][0]));
		} else {
			// Rule 1 and the remaining cases allow the whole rectangle of ±boundaryLimitX by
			// ±boundaryLimitY.
			BallSet.ballCoords[PoolGame.foulCount][0] =
					(BallSet.ballCoords[PoolGame.foulCount][0] < -FixedConstants.boundaryLimitX
					? -FixedConstants.boundaryLimitX
							: ((BallSet.ballCoords[PoolGame.foulCount][0] > FixedConstants.boundaryLimitX)
									? FixedConstants.boundaryLimitX : BallSet.ballCoords[PoolGame.foulCount][0]));
			BallSet.ballCoords[PoolGame.foulCount][1] =
					(BallSet.ballCoords[PoolGame.foulCount][1] < -FixedConstants.boundaryLimitY
					? -FixedConstants.boundaryLimitY
							: ((BallSet.ballCoords[PoolGame.foulCount][1] > FixedConstants.boundaryLimitY)
									? FixedConstants.boundaryLimitY : BallSet.ballCoords[PoolGame.foulCount][1]));
		}
		// The clamped coordinates are committed only here, after every limit has been applied.
		BallSet.setBallPosition(BallSet.ballCoords[PoolGame.foulCount], PoolGame.foulCount);
		// Key 16 confirms the placement, the same key that commits the shot in processPower.
		if (com.dorbeno.j2me.lib.render.Input.isKeyPressed(16)) {
			if (BallSet.rule == 1) {
				PoolGame.setScreen(9);
			} else {
				PoolGame.setScreen(2);
			}
		}
	}
}
