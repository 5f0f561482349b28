/*
 * Launches the ball for the side held in playerSide and traces its flight in 16.16 fixed point.
 * startPhase takes one of two branches. It either fills pathX and pathY with landingCount points
 * toward the target and enters phase 6, or, from phase 0, works out per-step speeds for the side
 * (gravityFactor, eFires) and for the ball (flightTime, shootTime) and enters phase 1.
 * findTargetInRange sets as playerSide a side close to the ball and resets phase to 0, which lets
 * the second branch of startPhase run again. Both methods share posX, posY, barLength, phase and
 * the flags.
 */
package com.dorbeno.j2me.game;
import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.GroupSprite;
import unnamed.Listener;
import unnamed.Screen;
import unnamed.SpriteSheet;

public final class GameScene extends Screen implements Listener {

	private static Image sprite;
	private GroupSprite effectsA = new GroupSprite(true);
	private SpriteSheet ballShadowSprite;
	private SpriteSheet arrowSprite2;
	private int offsetX;
	private static int centerX = GameScreen.scaleXToPixels(150);
	private static int centerY = GameScreen.scaleYToPixels(150);
	/**
	 * Indexed by side, 0 or 1, and held in 16.16 fixed point.
	 */
	private int[] posX;
	private int[] posY;
	private int playerSide;
	private int ballWorldX;
	private int ballWorldY;
	private int startX;
	private int startY;
	private int flightTime;
	private int shootTime;
	private int gravityFactor;
	private int eFires;
	private int phase;
	private boolean descending;
	private int mode;
	private int barLength;
	private boolean blinking;
	int counter;
	public static boolean paused;
	private int lastCombo;
	private int bestScore;
	private int comboBonus;
	private int landingCount;
	/**
	 * startPhase fills each of these with landingCount pixel points, so each array must hold at
	 * least landingCount entries. The Alt pair keeps the same x, but its y is lowered by a scaled
	 * 64 pixels and lacks heightTable's lift.
	 */
	private int[] pathX;
	private int[] pathY;
	private int[] pathXAlt;
	private int[] pathYAlt;
	private int[] heightTable;
	private boolean isBallVisible;
	private boolean alerted;
	private int counter2;
	private boolean attacking;
	private int chargeCount;
	private int aimState;

	// Positions are 16.16 fixed point; converting back to pixels truncates toward zero.
	private void startPhase() {
		// Only side 0 with a bar of 8 or less takes the precomputed path. Every other case falls
		// through to the phase-0 launch below.
		if (playerSide == 0 && barLength <= 8) {
			attacking = true;
			descending = false;
			barLength = 8;
			int rand = RandomUtil.randomInt(0, 100);
			counter2 = 0;
			ballWorldX = posX[playerSide] - (offsetX << 16);
			ballWorldY = posY[playerSide] - (GameScreen.scaleYToPixels(64) << 16);
			startX = posX[playerSide];
			startY = posY[playerSide];
			int targetX = (centerX - offsetX) << 16;
			lastCombo = ballWorldX < 0 ? -(-ballWorldX >> 16) : ballWorldX >> 16;
			comboBonus = targetX < 0 ? -(-targetX >> 16) : targetX >> 16;
			bestScore = ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16;
			int deltaX = targetX - ballWorldX;
			// 3604480 is 55 in 16.16 fixed point
			int deltaY = 3604480 - ballWorldY;
			// landingCount must be positive, because this division is outside the try. Example: a
			// 60-pixel horizontal gap over 6 points gives stepX 10, so pathX moves by 10 per point
			// toward the target, with the sign chosen by comparing comboBonus with lastCombo.
			int stepY = Math.abs(deltaY < 0 ? -(-deltaY >> 16) : deltaY >> 16) / landingCount;
			int stepX = Math.abs(deltaX < 0 ? -(-deltaX >> 16) : deltaX >> 16) / landingCount;
			int i = 0;
			while (i < landingCount) {
				if (comboBonus < lastCombo) {
					this.pathX[i] = lastCombo - stepX * i;
				} else {
					this.pathX[i] = lastCombo + stepX * i;
				}
				// heightTable lifts each point above the straight line from start to target.
				this.pathY[i] = bestScore - stepY * i - heightTable[i];
				this.pathXAlt[i] = this.pathX[i];
				this.pathYAlt[i] = bestScore - stepY * i + GameScreen.scaleYToPixels(64);
				++i;
			}
			try {
				// When stepX is 0, the horizontal speed keeps its previous value.
				if (stepX > 0) {
					flightTime = (int) (((long) deltaX << 16) / (stepX << 16));
				}
				// A zero stepY is divided as a single pixel step, so shootTime is always set.
				shootTime = (int) (((long) deltaY << 16) / (Math.max(stepY, 1) << 16));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (playerSide == 0) {
				if (barLength <= 8) {
					attacking = true;
					descending = false;
					barLength = 8;
				} else {
					attacking = false;
					descending = true;
				}
			} else if (rand > 0) {
				attacking = true;
				descending = false;
				barLength = 8;
			} else {
				attacking = false;
				descending = true;
			}
			phase = 6;
			return;
		}
		descending = false;
		alerted = false;
		try {
			// The launch only runs from phase 0, which findTargetInRange sets.
			if (phase != 0) {
				return;
			}
			ballWorldX = posX[playerSide];
			ballWorldY = posY[playerSide] - (80 << 16);
			if (playerSide == 0) {
				// Side 0 deep in the field, at 260 or 300 pixels and beyond, gets the ball 100 or
				// 120 pixels above it instead of 80. The later test overrides the earlier one.
				if ((posY[playerSide] < 0 ? -(-posY[playerSide] >> 16) : posY[playerSide] >> 16) >= 260) {
					ballWorldY = posY[playerSide] - (100 << 16);
				}
				if ((posY[playerSide] < 0 ? -(-posY[playerSide] >> 16) : posY[playerSide] >> 16) >= 300) {
					ballWorldY = posY[playerSide] - (120 << 16);
				}
			}
			startX = posX[playerSide];
			startY = posY[playerSide];
			// Side 0's power is twice the bar, so b below holds for a bar of 10 or less. Side 1
			// uses a random power.
			int power = barLength << 1;
			if (playerSide == 1) {
				power = RandomUtil.randomInt(2, 100);
			} else {
				blinking = true;
			}
			RandomUtil.randomInt(0, 100);
			boolean b = false;
			int targetX;
			if (power <= 20) {
				b = true;
				targetX = (GameScreen.scaleXToPixels(150) - offsetX) << 16;
			} else {
				targetX = (GameScreen.scaleXToPixels(150) - offsetX) << 16;
			}
			if (mode == 12 && posY[1] < posY[0] && aimState == 4 && isAligned()) {
				alerted = true;
			}
			if (playerSide == 1 && (posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16)
					> (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) + ballShadowSprite.getFrameHeight(0)
					&& chargeCount > 0 && isAligned()) {
				alerted = true;
			}
			int startDeltaX = targetX - startX;
			int startDeltaY = (centerY << 16) - startY;
			// Five pixels per step: a 120-pixel vertical gap gives 24 steps, while a 30-pixel gap
			// gives 6, which is raised to the floor of 10.
			int startSteps = Math.abs(startDeltaY < 0 ? -(-startDeltaY >> 16) : startDeltaY >> 16) / 5;
			if (startSteps < 10) {
				startSteps = 10;
			}
			isBallVisible = (startSteps > 15 && b);
			// A short shot with more than 15 steps has an even chance of flying 8 steps faster.
			// Otherwise the flag is cleared.
			if (isBallVisible) {
				if (RandomUtil.randomInt(0, 100) < 50) {
					startSteps -= 8;
				} else {
					isBallVisible = false;
				}
			}
			if ((posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) <= GameScreen.scaleYToPixels(270)
					&& (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) > GameScreen.scaleYToPixels(240)
					&& playerSide == 0 && (RandomUtil.randomInt(0, 100) > 50)) {
				attacking = true;
			}
			try {
				// Shifting both the long numerator and the divisor by 16 leaves a 16.16 per-step
				// speed. With 24 steps over 120 pixels, eFires is 5 pixels, stored as 327680.
				gravityFactor = (int) (((long) startDeltaX << 16) / (startSteps << 16));
				eFires = (int) (((long) startDeltaY << 16) / (startSteps << 16));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			int ballDeltaX = targetX - ballWorldX;
			int ballDeltaY = 3604480 - ballWorldY;
			int ballSteps = Math.abs(ballDeltaY < 0 ? -(-ballDeltaY >> 16) : ballDeltaY >> 16) / 5;
			// Floor of 8 keeps the divisor non-zero; when isBallVisible is set the subtraction
			// stops at one step, so the divisor stays non-zero.
			if (ballSteps < 8) {
				ballSteps = 8;
			}
			if (isBallVisible) {
				ballSteps = Math.max(ballSteps - 8, 1);
			}
			try {
				flightTime = (int) (((long) ballDeltaX << 16) / (ballSteps << 16));
				shootTime = (int) (((long) ballDeltaY << 16) / (ballSteps << 16));
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			if (b) {
				attacking = true;
			}
			// barLength decides the final attacking and descending flags. At 8 or below, the bar
			// is clamped to 8 and attacking is set; above 8, descending is set.
			if (barLength <= 8) {
				attacking = true;
				descending = false;
				barLength = 8;
			} else {
				attacking = false;
				descending = true;
			}
			phase = 1;
			return;
		} catch (Exception ex3) {
			ex3.printStackTrace();
			return;
		}
	}

	// Picks the first side whose position lies within 15 pixels of the ball.
	private void findTargetInRange() {
		int found = -1;
		for (int side = 0; side < 2; ++side) {
			final int dx = (ballWorldX < 0 ? -(-ballWorldX >> 16) : ballWorldX >> 16)
					- (posX[side] < 0 ? -(-posX[side] >> 16) : posX[side] >> 16);
			final int dy = (ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16)
					- (posY[side] < 0 ? -(-posY[side] >> 16) : posY[side] >> 16);
			// Side 0 is tested first, so it wins when both sides are in range.
			if (dx * dx + dy * dy <= 225) {
				found = side;
				break;
			}
		}
		// With no side in range, playerSide and phase keep their values.
		if (found > -1) {
			phase = 0;
			playerSide = found;
		}
	}

}
