package unnamed;

import com.dorbeno.j2me.game.GameApp;

public final class GameScreen extends Screen implements GameEventListener {
	public static int frameCount = 0;
	public static int courtCenter = GameScreen.courtWidth - 5;
	public MenuButton actionButton = new MenuButton(false);
	public MenuButton hood = new MenuButton(true);
	public MenuButton bottomSensor = new MenuButton(true);
	public MenuButton item4 = new MenuButton(true);
	public MenuButton bottomList = new MenuButton(true);

	public Sprite aimSource;
	public Sprite energyBarsFrameSprite;
	public Sprite clockSprite;

	public static int activeIndex = -1;

	public int offsetX = 0;
	public int offsetY = 0;
	public int centerRadius = MathUtil.scaleX(64);
	// positions of both players, 16.16 fixed point
	public int[] posX = new int[2];
	public int[] posY = new int[2];
	public int[] energy = new int[4];
	public int activeIndex2 = 0;
	public int fixedOne = 65536;
	public int actionIndex = 0;
	public int targetX = 0;
	public int targetY = 0;
	public int ballStartX = 0;
	public int ballStartY = 0;
	public int dragX = 0;
	public int delayTicks = 0;
	public int phase = 0;
	// 0 up, 1 down, 2 left, 3 right
	public int aimIndex = 1;
	public int attackStep = 0;
	public int baseX = FixedMath.parse("60");
	public int invulnTimer = 0;
	public int bumpCount = 0;
	public int comboIndex = 0;
	public boolean isOver = false;
	public int rallyCounter = 0;
	public int currentAction = 0;
	public boolean actionLocked = false;
	public boolean dashing = false;
	public int aiMode = 0;
	public Ball animator;
	public int bumpTimer = 0;
	private int currentPlayer = 0;

	public int grabFlag;
	public int grabOffset;
	public int leftScreenX;


	// Moves player 0 by the held direction keys; the other player blocks the way.
	private void updateMovement() {
		int i1 = 0;
		int i2 = 0;
		// Fixed point to pixels, rounding toward zero for negative values: -0x18000 (-1.5) gives
		// -1, not the -2 a plain arithmetic shift gives.
		int screenX1 = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
		int screenX = screenX1 - offsetX;
		i1 = posY[0];
		int screenY1 = i1 < 0 ? -(-i1 >> 16) : i1 >> 16;
		int screenY = screenY1 - offsetY;
		int targetScreenX = ((i1 = posX[1]) < 0 ? -(-i1 >> 16) : i1 >> 16) - offsetX;
		int targetScreenY = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
		targetScreenY -= offsetY;
		short halfW = aimSource.frameWidth(0);
		short halfH = aimSource.frameHeight(0);
		int i7 = 0;
		if (isEndState(currentAction)) return;

		if (isKeyDown(2) && !isKeyDown(8) && !isKeyDown(1)) {
			// The new x is tested before the move; posX only changes if that tested spot is still
			// on the court.
			screenX1 = (posX[0] - FixedMath.mul(GameApp.fp_deltatime, baseX)) < 0 ? -(-(posX[0] - FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16) : (posX[0] - FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16;
			screenX1 -= offsetX;
			screenY1 = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
			screenY1 -= aimSource.frameHeight(0);
			screenY1 -= offsetY;
			boolean blocked = screenX > targetScreenX - halfW;
			blocked = blocked && screenX < targetScreenX + halfW;
			blocked = blocked && screenY > targetScreenY - halfH;
			blocked = blocked && screenY < targetScreenY + halfH;
			blocked = blocked && screenX > targetScreenX;

			if (isOnLeftHalf(screenX1, screenY1) && !blocked) {
				posX[0] -= FixedMath.mul(GameApp.fp_deltatime, baseX);
			}

			aimIndex = 2;
			// Walking uses animations 4 to 7 normally and 25 to 28 while phase and actionIndex are
			// both 0; isMovingState accepts both sets.
			int i1a = phase == 0 && actionIndex == 0 ? 27 : 6;
			// Restarting only when the animation differs or is locked stops a held key from
			// resetting the animation every frame.
			if (actionLocked || currentAction != i1a)
				playAction(i1a, 8);
		}
		if (isKeyDown(4) && !isKeyDown(8) && !isKeyDown(1)) {
			screenX1 = (posX[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) < 0 ? -(-(posX[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16) : (posX[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16;
			screenX1 -= offsetX;
			screenY1 = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
			screenY1 -= aimSource.frameHeight(0);
			screenY1 -= offsetY;
			boolean blocked = screenX > targetScreenX - halfW;
			blocked = blocked && screenX < targetScreenX + halfW;
			blocked = blocked && screenY > targetScreenY - halfH;
			blocked = blocked && screenY < targetScreenY + halfH;
			blocked = blocked && screenX < targetScreenX;

			if (isOnRightHalf(screenX1, screenY1) && !blocked) {
				posX[0] += FixedMath.mul(GameApp.fp_deltatime, baseX);
			}

			aimIndex = 3;
			int animState1 = phase == 0 && actionIndex == 0 ? 25 : 4;
			if (actionLocked || currentAction != animState1)
				playAction(animState1, 8);
		}
		// a downed player moves only once both timers have run out
		if (isKeyDown(1) && (!isDeadState(currentAction) || invulnTimer <= 0 && grabFlag <= 0)) {
			screenY1 = posY[0] - FixedMath.mul(GameApp.fp_deltatime, baseX);
			screenY1 = (screenY1 < 0 ? -(-screenY1 >> 16) : screenY1 >> 16) - aimSource.frameHeight(0);
			screenY1 -= offsetY;
			screenX1 = (posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16) - offsetX;
			// Going up needs the new spot inside the lower bound and both half-court edges;
			// otherwise the player is pushed sideways along the slanted edges.
			if (isLowerBound(screenY1) && isOnLeftHalf(screenX1, screenY1)
					&& isOnRightHalf(screenX1, screenY1)) {
				// check collision
				if (screenX > targetScreenX - halfW && screenX < targetScreenX + halfW
						&& (screenY > targetScreenY - halfH && screenY < targetScreenY + halfH)) {
					// While overlapping, moving up is allowed only from above or level with player
					// 1, so player 0 can back out of the overlap but not push through.
					if (screenY <= targetScreenY) {
						posY[0] -= FixedMath.mul(GameApp.fp_deltatime, baseX);
					}
				} else {
					posY[0] -= FixedMath.mul(GameApp.fp_deltatime, baseX);
				}
			} else {
				// slide sideways around the obstacle
				if (!isBelowRightLine(screenX1 - (aimSource.frameWidth(0) >> 1), screenY1)) {
					posX[0] -= FixedMath.mul(GameApp.fp_deltatime, baseX);
				}
				if (!isAboveLeftLine(screenX1 + (aimSource.frameWidth(0) >> 1), screenY1)) {
					posX[0] += FixedMath.mul(GameApp.fp_deltatime, baseX);
				}
			}

			aimIndex = 0;
			int i1a = phase == 0 && actionIndex == 0 ? 28 : 7;
			if (actionLocked || currentAction != i1a)
				playAction(i1a, 8);
		}
		if (isKeyDown(8)) {
			screenY1 = (posY[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) < 0 ? -(-(posY[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16) : (posY[0] + FixedMath.mul(GameApp.fp_deltatime, baseX)) >> 16;
			screenY1 -= aimSource.frameHeight(0);
			screenY1 -= offsetY;

			// check collision
			boolean blocked = screenX > targetScreenX - halfW;
			blocked = blocked && screenX < targetScreenX + halfW;
			blocked = blocked && screenY > targetScreenY - halfH;
			blocked = blocked && screenY < targetScreenY + halfH;
			blocked = blocked && screenY < targetScreenY;

			if (isUpperBound(screenY1) && !blocked) {
				posY[0] += FixedMath.mul(GameApp.fp_deltatime, baseX);
			}

			aimIndex = 1;
			int animState1 = phase == 0 && actionIndex == 0 ? 26 : 5;
			if (actionLocked || currentAction != animState1)
				playAction(animState1, 8);
		}
	}

	private void startTurn(int direction) {
		if (direction == 0)
			aimIndex = 2;
		if (direction == 1)
			aimIndex = 3;
		if (direction == 2)
			aimIndex = 0;
		if (direction == 3)
			aimIndex = 1;

		// Keeps the old y in targetY before posY is moved next to the ball.
		phase = 0;
		targetY = posY[currentPlayer];
		delayTicks = 0;
		attackStep = 1;
		// Integer pixels to 16.16 fixed point: a ball y of 10 puts the player at (10 + 18) << 16 =
		// 0x1C0000.
		posY[currentPlayer] = (18 + animator.getY() < 0 ? -(-(18 + animator.getY()) << 16) : (18 + animator.getY()) << 16);
		// A turn ends the game when bumpCount hits exactly zero; if it is already zero or below it
		// goes negative and isOver is never set here.
		bumpCount--;
		chooseDirection(true, true);
		if (bumpCount == 0) isOver = true;
	}

	private static boolean isMovingState(int state) {
		return ((state >= 4 && state <= 7) || (state >= 25 && state <= 28));
	}

	private static boolean isLeftState(int state) {
		return (state == 4 || state == 25);
	}

	private static boolean isFireState(int state) {
		return (state == 6 || state == 27);
	}

	private static boolean isIdleState(int state) {
		return (state == 7 || state == 28);
	}

	private static boolean isRightState(int state) {
		return (state == 5 || state == 26);
	}

	private static boolean isDownAnimState(int state) {
		return (state >= 25 && state <= 28);
	}

	private static boolean isGroundState(int state) {
		return ((state >= 0 && state <= 3) || (state >= 30 && state <= 33));
	}

	private static boolean isSpecialState(int state) {
		return (state >= 30 && state <= 33);
	}

	private static boolean isDeadState(int state) {
		return (state == 12 || state == 34);
	}

	private static boolean isAirState(int state) {
		return (state >= 21 && state <= 23);
	}

	private static boolean isEndState(int state) {
		return (state == 24);
	}

	private static boolean isHurtState(int state) {
		return (state >= 8 && state <= 11);
	}

	private static boolean isCrouchState(int state) {
		return (state >= 17 && state <= 20);
	}

	private static boolean isClimbState(int state) {
		return (state >= 13 && state <= 16);
	}

	private static boolean isWinState(int state) {
		return (state == 29);
	}

	/**
	 * Action 0 (forced, or near the goal) plays the end state 24; otherwise a dash animation is
	 * picked by where leftScreenX sits against a band about 80 scaled pixels wide around the
	 * middle of a 300-pixel court.
	 */
	private void chooseDirection(boolean force, boolean checkBounds) {
		int action = 1;

		if (isNearTarget(0))
			action = 0;
		if (force)
			action = 0;

		// In aiMode 12 with the players close together, the dash wins even when forced.
		if (aiMode == 12 && hasSpace())
			action = 1;

		int targetDist = 1179648 - posY[actionIndex];
		Math.abs(targetDist < 0 ? -(-targetDist >> 16) : targetDist >> 16);
		// Half of the scaled 300-pixel width is the middle of the court; half of 80 is the
		// half-width of the centre band.
		int targetSwitchDist = MathUtil.scaleX(300) >> 1;
		int targetSwitchDist2 = MathUtil.scaleX(80) >> 1;
		int leftBound = targetSwitchDist - targetSwitchDist2 - offsetX;
		int rightBound = targetSwitchDist + targetSwitchDist2 - offsetX;
		int midX = targetSwitchDist - offsetX;

		if (action == 0) {
			if (!checkBounds)
				grabOffset = (posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16) - aimSource.frameHeight(0) - offsetY;
			if (!checkBounds) {
				aimIndex = 0;

				// Within 20 scaled pixels of the middle the aim stays up (0); further left it aims
				// right (3), further right it aims left (2).
				if (leftScreenX < midX - MathUtil.scaleX(20))
					aimIndex = 3;
				else if (leftScreenX >= midX - MathUtil.scaleX(20) && leftScreenX <= midX + MathUtil.scaleX(20))
					aimIndex = 0;
				else if (leftScreenX > midX + MathUtil.scaleX(20))
					aimIndex = 2;
			} else if (aimIndex == 1) {
			}
			applyAction(24);
		} else {
			aimIndex = 0;
			int i2;
			if (leftScreenX > rightBound) {
				i2 = 23;
				aimIndex = 2;
			} else if (leftScreenX < leftBound) {
				i2 = 22;
				aimIndex = 3;
			} else {
				i2 = 21;
				aimIndex = 0;
			}
			playAction(i2, 8);
			dashing = true;
		}
	}

	private boolean isNearGoal(int index) {
		// 7208960 is 110 << 16, the goal's x in 16.16 fixed point.
		int goalX = 7208960;
		int goalY = 75 - offsetY;
		// Pixel goal y to fixed point so it can be compared straight with posY.
		goalY = goalY < 0 ? -(-goalY << 16) : goalY << 16;
		int dx = Math.abs(goalX - posX[index]);
		int dy = Math.abs(goalY - posY[index]);
		// Near means within 48 scaled pixels across and 64 down, compared in whole pixels after
		// shifting the difference back.
		boolean condition = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= MathUtil.scaleX(48) &&
				(dy < 0 ? -(-dy >> 16) : dy >> 16) <= MathUtil.scaleY(64);
		return condition;
	}

	private boolean isNear(int index, int x, int y) {
		int goalX = x < 0 ? -(-x << 16) : x << 16;
		int goalY = y < 0 ? -(-y << 16) : y << 16;
		int dx = Math.abs(goalX - posX[index]);
		int dy = Math.abs(goalY - posY[index]);
		// Used as an arrival test: both axes within 2 scaled pixels.
		boolean condition = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= MathUtil.scaleX(2) &&
				(dy < 0 ? -(-dy >> 16) : dy >> 16) <= MathUtil.scaleY(2);
		return condition;
	}

	private boolean isNearTarget(int index) {
		// test if near goal.
		int goalX = 7208960;
		int goalY = 75 - offsetY;
		goalY = goalY < 0 ? -(-goalY << 16) : goalY << 16;
		int dx = Math.abs(goalX - posX[index]);
		int dy = Math.abs(goalY - posY[index]);
		// Same goal as isNearGoal but with a tighter 30 by 30 scaled-pixel box.
		boolean condition = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= MathUtil.scaleX(30) &&
				(dy < 0 ? -(-dy >> 16) : dy >> 16) <= MathUtil.scaleY(30);
		return condition;
	}

	private boolean hasSpace() {
		int dx = Math.abs(posX[1] - posX[0]);
		int dy = Math.abs(posY[1] - posY[0]);
		// True when the two players are within 20 scaled pixels on both axes, meaning they are
		// close, not apart.
		boolean condition = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= MathUtil.scaleX(20) &&
				(dy < 0 ? -(-dy >> 16) : dy >> 16) <= MathUtil.scaleY(20);
		return condition;
	}

	private boolean shouldTurn(int direction) {
		int dx = Math.abs(posX[1] - posX[0]);
		int dy = Math.abs(posY[1] - posY[0]);

		int x0 = posX[0] < 0 ? -(-posX[0] >> 16) : posX[0] >> 16;
		int y0 = posY[0] < 0 ? -(-posY[0] >> 16) : posY[0] >> 16;
		int x1 = posX[1] < 0 ? -(-posX[1] >> 16) : posX[1] >> 16;
		int y1 = posY[1] < 0 ? -(-posY[1] >> 16) : posY[1] >> 16;
		// About 25 rolls in 100 go straight to the checks; the rest need actionIndex 1 and get
		// through only on every third such call.
		int roll = RandomUtil.nextInt(0, 100);
		if (roll > 25) {
			// otherwise only every third call while actionIndex is 1 goes on
			if (actionIndex != 1)
				return false;
			else {
				rallyCounter++;
				if (rallyCounter < 3)
					return false;
				rallyCounter = 0;
			}
		}

		// These tests are given the literal numbers 1 and 0, not the players' actions;
		// isGroundState holds for both, so only this branch ever runs.
		if (isGroundState(1) && isGroundState(0)) {
			boolean ready = (dx < 0 ? -(-dx >> 16) : dx >> 16) <= MathUtil.scaleX(20) &&
					(dy < 0 ? -(-dy >> 16) : dy >> 16) <= MathUtil.scaleY(20);

			if (ready) {
				// determine if on correct side
				if (direction == 0 && y0 > y1)
					return true;
				else if (direction == 1 && y0 < y1)
					return true;
				else if (direction == 2 && x0 > x1)
					return true;
				else if (direction == 3 && x0 < x1)
					return true;
			}
		} else {
			if (isGroundState(1) && isHurtState(0))
				return true;
			else if (isGroundState(0) && isHurtState(1))
				return true;
		}
		return false;
	}
}
