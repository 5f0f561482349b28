package unnamed;

import com.dorbeno.j2me.game.GameApp;

/**
 * Game screen logic for two actors: index 0 is the player side and index 1 the AI side, whose
 * positions, energies and jump power are kept in 16.16 fixed point.
 */
public final class GameScreen extends Screen implements GameEventListener {

	public static int frameCount = 0;
	public static int courtRight = GameScreen.courtWidth - 5;
	public Timer bottomList = new Timer(true);
	public ResourceBank gameSpriteSheet;
	public Sprite basketballShadowSprite;
	public Sprite aimSource;
	public Sprite accuracyArrowSprite;
	public Sprite energyBarsFrameSprite;
	public Sprite levelLayer;
	public static int activeIndex = -1;
	public int offsetY = 0;
	// positions, energies and jump power are 16.16 fixed point
	public int[] posX = new int[2];
	public int[] posY = new int[2];
	public int[] energy = new int[4];
	public int activeIndex2 = 0;
	public int roundIndex = 0;
	public int[] jumpPower = new int[2];
	public int fixedOne = 65536;
	public int actionIndex = 0;
	public int targetX = 0;
	public int targetY = 0;
	public int ballStartX = 0;
	public int ballStartY = 0;
	public int dragX = 0;
	public int delayTicks = 0;
	public int phase = 0;
	public int aimIndex = 1;
	public int attackStep = 0;
	public int durationIdle = FixedMath.parse("60");
	public int baseX = FixedMath.parse("60");
	public int direction = 1;
	public int hitCooldown = 0;
	public int bounceCooldown = 0;
	public int blockTimer = 0;
	public int invulnTimer = 0;
	public int attackCount = 0;
	public int counter = 0;
	public int bumpCount = 0;
	public int comboIndex = 0;
	public boolean dead = false;
	public int currentAction = 0;
	public int currentAnim = 0;
	public boolean actionLocked = false;
	public boolean aiReady = false;
	public boolean canAutoFire = true;
	public int guardPush = 0;
	public int aiMode = 0;
	public Animation animator;
	public Animation aiAnimator;
	public static String[] animNames;
	public static int[] courtLengths;
	public boolean firstCar = false;
	public int bumpTimer = 0;
	public boolean airborne = false;
	public byte[] hitOrder = {0, 1, 2};
	public int lastTargetX;
	public int lastTargetY;
	public int candidateIndex;
	public int candidateWaitMax;
	public int aiPlan;
	public boolean canDash;
	public int frameTick;
	public int grabX;
	public int grabMinX;
	public int grabFlag;
	public int grabOffset;
	public int rightTargetY;
	public boolean inStance;

	private void setTarget(int x, int y) {
		int i1;
		int i2;
		if (posX[1] < 0) {
			// Negate, shift, negate so the conversion to whole pixels truncates toward zero
			// instead of rounding toward minus infinity; for example -98304 (-1.5) gives -1, where
			// a plain shift would give -2.
			i1 = -(-posX[1] >> 16);
		} else {
			i1 = posX[1] >> 16;
		}
		if (posY[1] < 0) {
			i2 = -(-posY[1] >> 16);
		} else {
			i2 = posY[1] >> 16;
		}

		aiMode = 18;
		lastTargetX = x;
		lastTargetY = y;

		if (actionIndex == 1) {
			if (lastTargetX < i1) {
				direction = 2;
				setAnimation(27);
			} else if (lastTargetX > i1) {
				direction = 3;
				setAnimation(25);
			}

			// The vertical test runs after the horizontal one and always sets a direction and
			// animation, so whenever this is reached the vertical facing wins over the horizontal
			// one.
			if (lastTargetY > i2) {
				direction = 1;
				setAnimation(26);
			} else {
				direction = 0;
				setAnimation(28);
			}
		} else {
			if (lastTargetX < i1) {
				direction = 2;
				setAnimation(6);
			} else if (lastTargetX > i1) {
				direction = 3;
				setAnimation(4);
			}

			if (lastTargetY > i2) {
				direction = 1;
				setAnimation(5);
			} else {
				direction = 0;
				setAnimation(7);
			}
		}
	}

	private void startGrab(int x, int y, int fromX, int fromY) {
		candidateWaitMax = RandomUtil.range(3, 12);
		setRingPoints(x, y);

		// A candidate direction is picked only when none is pending (negative index), hasSpace()
		// holds and y is below 87 pixels.
		if (candidateIndex < 0 && hasSpace() && y > 87) {
			candidateIndex = pickDirection(fromX, fromY, x, y);
			chooseFacing(candidateIndex);
			aiMode = 17;
		}
	}

	private void moveToward(int tx, int ty) {
		if (isHurtState(currentAnim)) {
			return;
		}

		// Targets arrive in whole pixels and are shifted into 16.16 so they can be compared with
		// posX and posY.
		if (posX[1] < ((tx < 0) ? -(-tx << 16) : tx << 16)) {
			direction = 3;
			if (!isMovingState(currentAnim)) {
				setAnimation(4);
			}

			// The step is clamped to the target so the actor never overshoots and then oscillates;
			// if one frame's step would pass the target, the position snaps exactly onto it.
			if (posX[1] + FixedMath.mul(GameApp.fp_deltatime, durationIdle) >= ((tx < 0) ? -(-tx << 16) : tx << 16)) {
				posX[1] = (tx < 0) ? -(-tx << 16) : tx << 16;
			} else {
				posX[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		} else if (posX[1] > ((tx < 0) ? -(-tx << 16) : tx << 16)) {
			direction = 2;
			if (!isMovingState(currentAnim)) {
				setAnimation(6);
			}

			if (posX[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) <= ((tx < 0) ? -(-tx << 16) : tx << 16)) {
				posX[1] = (tx < 0) ? -(-tx << 16) : tx << 16;
			} else {
				posX[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		} else if (posY[1] < ((ty < 0) ? -(-ty << 16) : ty << 16)) {
			direction = 1;
			if (!isMovingState(currentAnim)) {
				setAnimation(5);
			}

			if (posY[1] + FixedMath.mul(GameApp.fp_deltatime, durationIdle) >= ((ty < 0) ? -(-ty << 16) : ty << 16)) {
				posY[1] = (ty < 0) ? -(-ty << 16) : ty << 16;
			} else {
				posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		} else if (posY[1] > ((ty < 0) ? -(-ty << 16) : ty << 16)) {
			direction = 0;
			if (!isMovingState(currentAnim)) {
				setAnimation(7);
			}

			if (posY[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) <= ((ty < 0) ? -(-ty << 16) : ty << 16)) {
				posY[1] = (ty < 0) ? -(-ty << 16) : ty << 16;
			} else {
				posY[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		}
	}

	private void walkForward() {
		if (isGroundState(currentAnim) || isDeadState(currentAnim)) {
			return;
		}

		direction = 3;

		if (actionIndex == 1 && phase == 0) {
			setAnimation(25);
		} else {
			setAnimation(4);
		}

		// With space ahead, the actor slides down instead of forward once the step would bring it
		// within one sprite width of actor 0; the width is shifted into 16.16 to match the
		// positions.
		if (hasSpace() && posX[1] + FixedMath.mul(GameApp.fp_deltatime, durationIdle) >= posX[0] - ((aimSource.frameWidth(0) < 0)
				? -(-aimSource.frameWidth(0) << 16)
				: aimSource.frameWidth(0) << 16)) {
			posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		} else {
			posX[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		}

		direction = 3;
	}

	private void updateStance(boolean keepState) {
		if (isHurtState(currentAction)) {
			return;
		}

		if (direction == 1) {
			setAnimation(17);
		}
		if (direction == 0) {
			setAnimation(20);
		}
		if (direction == 2) {
			setAnimation(18);
		}
		if (direction == 3) {
			setAnimation(19);
		}

		frameTick++;
		if (frameTick > 6) {
			frameTick = 0;
			// Every seventh call (frameTick above 6) dragX is scaled by 2.8 and delayTicks by 0.4,
			// the ball origins are reset relative to the active actor, and phase becomes 5; the
			// early return skips the aiMode change on that tick.
			dragX = FixedMath.mul(dragX, FixedMath.parse("2.8"));
			delayTicks = FixedMath.mul(delayTicks, FixedMath.parse("0.4"));
			targetX = posX[actionIndex];
			// 4194304 is 64 in 16.16, so the target sits 64 pixels above the active actor, while
			// the ball starts 16 pixels (0x100000) above it.
			targetY = posY[actionIndex] - 4194304;
			ballStartX = posX[actionIndex];
			ballStartY = posY[actionIndex] - 0x100000;
			// 0x4B0000 is 75 in 16.16; the ball start is never placed higher than y = 75.
			int minY = 0x4B0000;
			if (ballStartY < minY) {
				ballStartY = minY;
			}

			phase = 5;

			return;
		}

		if (!keepState) {
			aiMode = 7;
		}
	}

	private void walkBackward() {
		if (isGroundState(currentAnim)) {
			return;
		}

		if (actionIndex == 1 && phase == 0) {
			setAnimation(27);
		} else {
			setAnimation(6);
		}

		// This mirrors walkForward: when moving back would come within one sprite width of actor 0
		// while space is available, the actor steps down instead.
		if (!hasSpace() || posX[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) < posX[0] + ((aimSource.frameWidth(0) < 0)
				? -(-aimSource.frameWidth(0) << 16)
				: aimSource.frameWidth(0) << 16)) {
			posX[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		} else {
			posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		}

		direction = 2;
	}

	private void pickFacing(boolean force) {
		if (force) {
			direction = RandomUtil.range(0, 3);
		}

		if (actionIndex == 1) {
			if (direction == 1) {
				setAnimation(31);
			}
			if (direction == 0) {
				setAnimation(33);
			}
			if (direction == 2) {
				setAnimation(30);
			}
			if (direction == 3) {
				setAnimation(32);
			}
		} else {
			if (direction == 1) {
				setAnimation(1);
			}
			if (direction == 0) {
				setAnimation(3);
			}
			if (direction == 2) {
				setAnimation(2);
			}
			if (direction == 3) {
				setAnimation(0);
			}
		}

		aiMode = 6;
	}

	private void jumpUp() {
		if (isGroundState(currentAnim) || isDeadState(currentAnim)) {
			return;
		}

		direction = 0;

		if (actionIndex == 1 && phase == 0) {
			setAnimation(28);
		} else {
			setAnimation(7);
		}

		if (hasSpace()) {
			if (posY[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) >= posY[0] + ((aimSource.frameHeight(0) < 0)
					? -(-aimSource.frameHeight(0) << 16)
					: aimSource.frameHeight(0) << 16) || posY[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) <= 5963776) {
				posX[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			} else {
				posY[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
			}
		} else if (posY[1] - FixedMath.mul(GameApp.fp_deltatime, durationIdle) > 4915200) {
			posY[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		}

		direction = 0;
	}

	private void moveDown() {
		if (isGroundState(currentAnim)) {
			return;
		}

		if (actionIndex == 1 && phase == 0) {
			setAnimation(26);
		} else {
			setAnimation(5);
		}

		if (!hasSpace() || posY[1] + FixedMath.mul(GameApp.fp_deltatime, durationIdle) < posY[0] - ((aimSource.frameHeight(
				0) < 0) ? -(-aimSource.frameHeight(0) << 16) : aimSource.frameHeight(0) << 16)) {
			posY[1] += FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		} else {
			posX[1] -= FixedMath.mul(GameApp.fp_deltatime, durationIdle);
		}

		direction = 1;
	}

	private void updateTurn() {
		int j;
		int k;
		if (posX[1] < 0) {
			j = -(-posX[1] >> 16);
		} else {
			j = posX[1] >> 16;
		}

		if (posY[1] < 0) {
			k = -(-posY[1] >> 16);
		} else {
			k = posY[1] >> 16;
		}

		if (isInsideCenter(j, k)) {
			return;
		}

		// These four checks run in sequence and each one sees the result of the one before, so the
		// outcome depends on their order. Nothing changes while aiReady is false.
		if ((direction == 3) || !aiReady) {
		} else {
			direction = 2;
		}
		if ((direction == 2) || !aiReady) {
		} else {
			direction = 3;
		}
		if ((direction == 0) || !aiReady) {
		} else {
			direction = 1;
		}
		if ((direction == 1) || !aiReady) {
		} else {
			direction = 0;
		}
	}

	private void startRecover() {
		if (aiPlan > 0) {
			aiPlan--;
		}
		aiMode = 13;
		setAnimation(24);

		int j;
		if (posY[1] < 0) {
			j = -(-posY[1] >> 16);
		} else {
			j = posY[1] >> 16;
		}

		// Screen-space y above the actor's sprite, shifted by offsetY, used as the recovery
		// target.
		rightTargetY = j - aimSource.frameHeight(0) - offsetY;
		if (canDash) {
			canDash = false;
		}
	}

	private void startKnockdown() {
		aiMode = 4;
		setAnimation(21);
	}

	private void setAnimation(int i) {
		int j = i;

		// A hurt animation is refused once this actor's energy is at or below 20 (0x140000), so
		// the energy deduction further down never fires at that level.
		if (isHurtState(j) && energy[2 + roundIndex] <= 0x140000) {
			return;
		}

		aiReady = false;

		// For these player index values the animation ids 10/11 and 22/23 are swapped before
		// playing; playAction applies the same swap for actor 0.
		if (GameApp.playerIndices[1] == 6) {
			if (j == 10) {
				j = 11;
			} else if (j == 11) {
				j = 10;
			}
		}

		if (GameApp.playerIndices[1] != 1) {
			if (j == 23) {
				j = 22;
			} else if (j == 22) {
				j = 23;
			}
		}

		if (aiAnimator == null) {
			return;
		}

		// walking animations only restart once the current one has finished
		if ((j == 4) || (j == 6) || (j == 7) || (j == 5) || (j == 25) || (j == 27) || (j == 28) || (j == 26)) {
			if (aiAnimator.currentFrame >= aiAnimator.frameCount - 1) {
			} else {
				return;
			}
		}

		currentAnim = j;

		switch (currentAnim) {
			case 11 :
				direction = 3;
				break;
			case 9 :
				direction = 1;
				break;
			case 10 :
				direction = 2;
				break;
			case 8 :
				direction = 0;
				break;
			case 4 :
				direction = 3;
				break;
			case 5 :
				direction = 1;
				break;
			case 6 :
				direction = 2;
				break;
			case 7 :
				direction = 0;
				break;
			case 1 :
				direction = 1;
				break;
			case 3 :
				direction = 0;
				break;
			case 2 :
				direction = 2;
				break;
			case 0 :
				direction = 3;
				break;
		}

		// When actor 0 is active, the facing-specific ids are folded onto the base walk and stand
		// ids 0 to 7 before playing; currentAnim keeps the requested id.
		if (actionIndex == 0) {
			switch (currentAnim) {
				case 28 :
				case 8 :
					j = 7;
					break;
				case 26 :
				case 9 :
					j = 5;
					break;
				case 10 :
				case 27 :
					j = 6;
					break;
				case 11 :
				case 25 :
					j = 4;
					break;
				case 30 :
					j = 2;
					break;
				case 31 :
					j = 1;
					break;
				case 32 :
					j = 0;
					break;
				case 33 :
					j = 3;
					break;
			}
		}

		if (isHurtState(j)) {
			if (energy[2 + roundIndex] > 0) {
				// A hurt animation costs 25 energy and adds 15 jump power; the integer part is
				// clamped at 0, and jump power is capped at 100, where auto-fire is enabled again.
				energy[2 + roundIndex] -= 25 << 16;

				if (((energy[2 + roundIndex] < 0)
						? -(-energy[2 + roundIndex] >> 16)
						: energy[2 + roundIndex] >> 16) < 0) {
					energy[2 + roundIndex] = 0;
				}
			}

			jumpPower[1] += 15 << 16;
			if (((jumpPower[1] < 0) ? -(-jumpPower[1] >> 16) : jumpPower[1] >> 16) > 100) {
				jumpPower[1] = 100 << 16;
				canAutoFire = true;
			}
		}
		aiAnimator.play(j);
	}

	private void playAction(int action, int priority) {
		boolean flag = false;
		actionLocked = flag;

		if (GameApp.playerIndices[0] == 6) {
			if (action == 10) {
				action = 11;
			} else if (action == 11) {
				action = 10;
			}
		}

		if (GameApp.playerIndices[0] != 1) {
			if (action == 23) {
				action = 22;
			} else if (action == 22) {
				action = 23;
			}
		}

		if (animator == null) {
			return;
		}

		// Outside phase 0 while actor 0 is active, the alternate ids 25 to 33 are mapped back to
		// the base ids.
		if ((actionIndex == 0) && (phase != 1) && (phase != 6) && (phase != 2) && (phase != 3) && (phase != 5)
				&& (phase != 4)) {
			flag = false;
		} else {
			flag = true;
		}

		if (flag) {
			switch (action) {
				case 25 :
					action = 4;
					break;
				case 27 :
					action = 6;
					break;
				case 28 :
					action = 7;
					break;
				case 26 :
					action = 5;
					break;
				case 31 :
					action = 1;
					break;
				case 33 :
					action = 3;
					break;
				case 32 :
					action = 0;
					break;
				case 30 :
					action = 2;
					break;
			}
		}

		animator.play(action);

		// Energy is charged only when the action changes, so replaying the same hurt action each
		// frame costs 15 energy just once.
		if (currentAction != action) {
			currentAction = action;

			if (isHurtState(currentAction)) {
				if (energy[activeIndex2] > 0) {
					energy[activeIndex2] -= 15 << 16;

					if (((energy[activeIndex2] < 0)
							? -(-energy[activeIndex2] >> 16)
							: energy[activeIndex2] >> 16) < 0) {
						energy[activeIndex2] = 0;
					}
				}

				jumpPower[0] += 15 << 16;
				if (((jumpPower[0] < 0) ? -(-jumpPower[0] >> 16) : jumpPower[0] >> 16) > 100) {
					canAutoFire = true;
					jumpPower[0] = 100 << 16;
				}
			}
		}
	}

	private void applyAction(int i) {
		int j = i;

		if (actionIndex == 0) {
			playAction(j, 8);
			// Vertical placement is 18 pixels plus the court length for the selected player index;
			// only actor 0's value goes through scaleY.
			posY[actionIndex] = (18
					+ MathUtil.scaleY(courtLengths[GameApp.playerIndices[0]])
					< 0)
					? -(-(18 + MathUtil.scaleY(courtLengths[GameApp.playerIndices[0]])) << 16)
					: (18 + MathUtil.scaleY(courtLengths[GameApp.playerIndices[0]])) << 16;
		} else {
			setAnimation(j);
			posY[actionIndex] = (18
					+ courtLengths[GameApp.playerIndices[1]] < 0)
					? -(-(18 + courtLengths[GameApp.playerIndices[1]]) << 16)
					: (18 + courtLengths[GameApp.playerIndices[1]]) << 16;
		}
	}

	private void updateAi() {
		// No AI update runs in phases 1, 4 and 6.
		if ((phase == 1) || (phase == 6) || (phase == 4)) {
			return;
		}

		if (actionIndex == 0) {
			baseX = FixedMath.parse(animNames[GameApp.playerIndices[0]]);
		} else {
			// The AI side's base speed is 20 higher (0x140000).
			baseX = FixedMath.parse(animNames[GameApp.playerIndices[0]]) + 0x140000;
		}

		switch (attackStep) {
			case 0 :
				int k;
				int i1;
				int j1;
				int k1;

				if (!isMovingState(currentAction) && !isGroundState(currentAction)
						&& !isDeadState(currentAction)) {
					if (isAirState(currentAction)) {
						if (!isKeyHeld(16)) {
							firstCar = true;
						}
					} else if (isWinState(currentAction)) {
						if (actionIndex != 0) {
							playAction(3, 8);
						} else {
							updateMovement();

							if (!isKeyHeld(16)) {
							}
						}
					} else if (isEndState(currentAction) && bumpCount < 2 && isKeyPressed(16)) {
						// Each directional action needs two presses: the first arms a 12-tick
						// window and returns, and the second, while the counter is still positive,
						// performs the action and clears the counter.
						if (attackCount <= 0) {
							attackCount = 12;

							return;
						}

						// An extra bump is recorded only at full jump power (100). bumpCount stays
						// below 2 here, so hitOrder, which has 3 entries, is indexed at 1 or 2 at
						// most.
						if (jumpPower[0] >= 100 << 16) {
							bumpCount++;
							hitOrder[bumpCount] = 2;
							comboIndex = bumpCount;
						}

						attackCount = 0;

						return;
					}
				} else {
					if ((phase == 0) || (phase == 5)) {
						if (isKeyPressed(2)) {
							if (hitCooldown <= 0) {
								hitCooldown = 12;

								return;
							}

							if (energy[activeIndex2] > 0x140000 && actionIndex == 0) {
								playAction(10, 7);

								airborne = true;
							}

							hitCooldown = 0;

							return;
						} else if (isKeyPressed(4)) {
							if (bounceCooldown <= 0) {
								bounceCooldown = 12;

								return;
							}

							if (energy[activeIndex2] > 0x140000 && actionIndex == 0) {
								playAction(11, 7);

								airborne = true;
							}

							bounceCooldown = 0;

							return;
						} else if (isKeyPressed(1)) {
							if (isDeadState(currentAction)) {
								if (invulnTimer <= 0) {
									invulnTimer = 12;
								} else {
									if (grabFlag == 0) {
										if (posY[0] < 0) {
											grabX = -(-posY[0] >> 16);
										} else {
											grabX = posY[0] >> 16;
										}

										grabMinX = grabX - (aimSource.frameHeight(0) + 3);

										int flag = ((posY[0] < 0) ? -(-posY[0] >> 16) : posY[0] >> 16)
												- aimSource.frameHeight(0) - offsetY;

										grabOffset = flag;
										grabFlag = 1;
									}
								}
							} else if (invulnTimer <= 0) {
								invulnTimer = 12;
							} else {
								if (energy[activeIndex2] > 0x140000 && actionIndex == 0) {
									playAction(8, 7);

									airborne = true;
								}

								invulnTimer = 0;
							}

							return;
						} else if (isKeyPressed(8)) {
							if (blockTimer <= 0) {
								blockTimer = 12;

								return;
							}

							if (energy[activeIndex2] > 0x140000 && actionIndex == 0) {
								playAction(9, 7);
								airborne = true;
							}

							blockTimer = 0;

							return;
						}
					}

					if (isKeyPressed(16)) {
						if (actionIndex == 1) {
							i1 = Math.abs(posX[1] - posX[0]);
							j1 = Math.abs(posY[1] - posY[0]);
							// A swap is allowed only when both actors are within 20 scaled pixels
							// on each axis. Each press toggles inStance, so a second press is
							// needed before the turn actually happens.
							if (((i1 < 0) ? -(-i1 >> 16) : i1 >> 16) <= MathUtil.scaleX(20)
									&& ((j1 < 0) ? -(-j1 >> 16) : j1 >> 16) <= MathUtil.scaleY(20)) {
								if (inStance && shouldTurn(aimIndex)) {
									switch (aimIndex) {
										case 0 :
											k1 = 20;
											break;
										case 2 :
											k1 = 18;
											break;
										case 3 :
											k1 = 19;
											break;
										case 1 :
											k1 = 17;
											break;
										default :
											k1 = currentAction;
											break;
									}

									playAction(k1, 8);

									actionIndex = 0;

									if (direction == 1) {
										setAnimation(13);
									}
									if (direction == 0) {
										setAnimation(16);
									}
									if (direction == 2) {
										setAnimation(15);
									}
									if (direction == 3) {
										setAnimation(14);
									}

									aiMode = 8;
								}

								inStance = inStance ? false : true;
							}
						} else {
							counter++;

							if ((actionIndex == 0) && (phase == 0)) {
								guardPush = 10 << 16;
								chooseDirection(false, false);
							}
						}
					}

					updateMovement();
				}

				if (!isKeyHeld(2) && !isKeyHeld(4) && !isKeyHeld(1) && !isKeyHeld(8)
						&& (isMovingState(currentAction) || isDeadState(currentAction))) {
					switch (aimIndex) {
						default :
							k = 0;
							break;

						case 0 :
							if (actionIndex == 0) {
								k = 33;
							} else {
								k = 3;
							}

							break;

						case 1 :
							if (actionIndex == 0) {
								k = 31;
							} else {
								k = 1;
							}

							break;

						case 2 :
							if (actionIndex == 0) {
								k = 30;
							} else {
								k = 2;
							}

							break;

						case 3 :
							if (actionIndex == 0) {
								k = 32;
							} else {
								k = 0;
							}

							break;
					}

					if (actionIndex == 0) {
						playAction(k, 8);

						return;
					}

					// Near the goal, a dead-state actor with no action lock leaves the switch
					// without playing idle action 12.
					if (isNearGoal(0)) {
						if (isDeadState(currentAction) && !actionLocked) {
							break;
						}

						playAction(12, 2);

						return;
					}

					playAction(k, 2);
				}
				break;

			default :
				break;
		}
	}
}
