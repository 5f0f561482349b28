/*
 * Drives one computer-controlled figure through a per-frame state machine. Positions in posX and
 * posY are 16.16 fixed point: index 0 is the other figure and index 1 is the one this code moves.
 * Each updateAi call first sets speed and handles the phase overrides, then switches on aiState.
 * Most branches either step index 1 with moveTowardPoint or the move and turn helpers, or set a
 * new aiState for the next call. setTarget, considerStrike and the ring arrays choose destinations
 * for states 18, 17 and 15. Static tables indexed by GameApp.playerIndices[1] tune speeds, delays
 * and random chances.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

public final class GameScreen extends BaseScreen implements Listener {

	public static int counter = 0;

	/**
	 * Compared in updateAi with the integer part of anchorX; once reached while phase and
	 * chaseMode are both 0, the AI is sent back to state 1.
	 */
	public static int limitScore = matchLength - 5;

	public Gauge flashEffect = new Gauge();

	public Animator2 backButton = new Animator2(true);

	public Animator2 angleMeter = new Animator2(true);

	public Animator2 exitButton = new Animator2(true);

	public Menu gameResources;

	public Sprite pinSprite;

	public Sprite accuracyArrowSprite;

	public Sprite backSprite;

	public Sprite cannonRenderer;

	public static int activeIndex = -1;

	/**
	 * Used in state 9, which walks toward x = 240 - baseX.
	 */
	public int baseX = GameScreen2.toScreenX(0);

	public int bodyHeight = 0;

	/**
	 * Lower bound for the wide random reaction range that rollReactRange picks.
	 */
	public int jumpHeight = GameScreen2.toScreenX(5);

	/**
	 * Upper bound for that same wide reaction range.
	 */
	public int maxShotDistance = GameScreen2.toScreenX(64);

	/**
	 * 16.16 fixed point, so 100 << 16 means x = 100; index 0 is the other figure and only index 1
	 * is written here.
	 */
	public int[] posX = new int[2];

	public int[] posY = new int[2];

	public int[] energy = new int[4];

	/**
	 * State 13 lowers element 1 by 25.0 per call and clamps it at zero.
	 */
	public int[] ballVelocity = new int[2];

	public int[] aimPos = new int[2];

	/**
	 * matchLength in 16.16; the sign is handled apart so a negative value shifts its magnitude.
	 */
	public int anchorX = matchLength < 0 ? -((-matchLength) << 16) : matchLength << 16;

	/**
	 * 1.0 in 16.16 fixed point.
	 */
	public int scale = 1 << 16;

	public int chaseMode = 0;

	public int targetX = 0;

	public int targetY = 0;

	public int attack = 0;

	public int comboCount2 = 0;

	public int currentShot = 0;

	public int phase = 0;

	public int direction = 1;

	/**
	 * Movement speed per unit of frame time; updateAi overwrites it on every call from moveNames.
	 */
	public int accelRate = FixedMath.parseFixed("90");

	public int decelerationFactor = FixedMath.parseFixed("122");

	public int dashSpeed = FixedMath.parseFixed("45");

	/**
	 * Vertical speed used by the state-12 dodge hop, both rising and falling.
	 */
	public int jumpSpeed = FixedMath.parseFixed("55");

	/**
	 * Read from moveTowardPoint: 3 when moving toward larger x, 2 toward smaller x, 1 toward
	 * larger y, 0 toward smaller y. Each value picks one of four animation ids.
	 */
	public int facing = 1;

	public int counterH = 0;

	public int airTimeTotal = 0;

	public int animFrame = 0;

	public int comboBonus = 0;

	public int counterL = 0;

	public boolean attacking = false;

	public int currentAction = 0;

	public int currentAnim = 0;

	public boolean active = false;

	/**
	 * Current AI state; updateAi switches on it, and the helpers that set a target also set it to
	 * 18.
	 */
	public int aiState = 0;

	public Animator animPlayer;

	/**
	 * Percent chances, indexed by playerIndices[1]; in state 6 a roll below the entry allows a
	 * launch.
	 */
	public static int shotDelays[] = {40, 40, 80, 90, 60, 50, 60, 70};

	/**
	 * Percent base for starting a chase in state 7; ten points are added per current level.
	 */
	public static int attackChance[] = {20, 18, 20, 12, 13, 17, 15, 10};

	public static int playerSpeeds[];

	/**
	 * Must be assigned before any instance is built, since the cooldown initialiser below indexes
	 * it.
	 */
	public static int levelDelay[];

	/**
	 * Each entry goes through FixedMath.parseFixed to give the base accelRate.
	 */
	public static String moveNames[];

	public int assistCount = 0;

	public int cooldown = levelDelay[GameApp.playerIndices[1]];

	/**
	 * Reaction distance in whole units, compared with the truncated gaps on both axes; it is
	 * rerolled by rollReactRange and by state 9.
	 */
	public int maxSteals = 15;

	/**
	 * Eight waypoints around the other figure; considerStrike refreshes them, and states 15 and 17
	 * walk them by index.
	 */
	public int ringX[] = new int[8];
	public int ringY[] = new int[8];
	/**
	 * sliderValue and sliderMin hold the integer destination of state 18, as written by setTarget.
	 */
	public int sliderValue;
	public int sliderMin;
	/**
	 * lastWaypoint is the ring index last reached; lastTouchIndex is the one being walked to, and
	 * -1 means none is chosen.
	 */
	public int lastWaypoint;
	public int lastTouchIndex = -1;
	/**
	 * menuIndex counts waypoint arrivals in state 15; menuCount is the random limit, from 3 to 12,
	 * after which a launch may fire.
	 */
	public int menuIndex;
	public int menuCount;
	public int idleCounter;
	public int aiAttackLevel;
	/**
	 * Dodge hop: lastInput is the starting y, pressCount the top of the hop, and dodgePhase is 1
	 * while rising and 2 while falling.
	 */
	public int lastInput;
	public int pressCount;
	public int fixedY2;
	public int dodgePhase;
	public int pauseCounter;
	public int dodgeMode;
	public int burstCounter;
	/**
	 * When set, rollReactRange always picks the short 5 to 10 range.
	 */
	public boolean closeRange;


	private void updateAi() {
		try {
			int currentSide = 0;
			int fpPlayerX = 0;
			int fpRingX = 0;
			int fpPlayerY = 0;
			int fpTargetY = 0;
			// Truncates toward zero, so -1.5 (-98304) gives -1, where a plain >> 16 would give -2.
			int intPlayerX = posX[0] < 0 ? -((-posX[0]) >> 16) : posX[0] >> 16;
			int intPlayerY = posY[0] < 0 ? -((-posY[0]) >> 16) : posY[0] >> 16;
			int intBotX = posX[1] < 0 ? -((-posX[1]) >> 16) : posX[1] >> 16;
			int intBotY = posY[1] < 0 ? -((-posY[1]) >> 16) : posY[1] >> 16;
			// While its integer y is under 145, index 1 is pushed toward larger y by one speed
			// step on every call.
			if (intBotY < 145) {
				// fixed-point product of the frame time and the speed, sign handled apart
				posY[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
						? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
						: (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
			}
			// In a special pose, unless crouching, the AI either plans a ring approach or returns
			// to state 1 when already near target 0.
			if (isSpecialPose(currentAction) && !isCrouchPose(currentAnim)) {
				if (!isNearTarget(0))
					considerStrike(intPlayerX, intPlayerY, intBotX, intBotY);
				else
					aiState = 1;
			}
			if ((anchorX < 0 ? -((-anchorX) >> 16) : anchorX >> 16) >= limitScore && phase == 0 && chaseMode == 0)
				aiState = 1;
			// Recomputed before any movement below: chasing uses the table speed, and every other
			// mode adds 20.0 (20 << 16).
			if (chaseMode == 1)
				accelRate = FixedMath.parseFixed(moveNames[GameApp.playerIndices[1]]);
			else
				accelRate = FixedMath.parseFixed(moveNames[GameApp.playerIndices[1]]) + (20 << 16);
			// State 14 is frozen; only the speed and gravity steps above still run.
			if (aiState == 14)
				return;
			// Phases 3 and 5 cancel the current behaviour and reset to state 0; phase 5 also plays
			// the standing animation 1, 3, 2 or 0 for facing 1, 0, 2 or 3.
			if ((phase == 3 || phase == 5) && aiState != 0) {
				chaseMode = -1;
				if (phase == 5) {
					if (facing == 1)
						setAnimation(1);
					if (facing == 0)
						setAnimation(3);
					if (facing == 2)
						setAnimation(2);
					if (facing == 3)
						setAnimation(0);
				}
				aiState = 0;
				return;
			}
			if (phase == 4 || isFallPose(currentAction)) {
				applyStance(false);
				return;
			}
			updateFacing();
			switch (aiState) {
				// Walks toward targetX and targetY along the axis with the larger gap. In phase 0
				// it either wanders while chasing or falls back to state 1.
				case 0:
					fpRingX = targetX;
					fpTargetY = targetY;
					if (phase != 0) {
						if (Math.abs(fpRingX - posX[1]) > Math.abs(fpTargetY - posY[1])) {
							if (fpRingX >= posX[1])
								moveForward();
							else
								moveBackward();
						} else if (fpTargetY >= posY[1])
							turnRight();
						else
							turnLeft();
						// Walking animations are 5, 7, 6 and 4 for facing 1, 0, 2 and 3.
						if (!isWalking(currentAnim)) {
							if (facing == 1)
								setAnimation(5);
							if (facing == 0)
								setAnimation(7);
							if (facing == 2)
								setAnimation(6);
							if (facing == 3)
								setAnimation(4);
						}
					} else if (chaseMode == 1)
						wanderRandomly();
					else
						aiState = 1;
					break;

				case 1:
					// While walking, it aims at a point one sprite frame beside the other figure,
					// on the side given by its pose. A 16-pixel frame offsets the point by 16 <<
					// 16.
					if (isWalking(currentAnim)) {
						if (arePointsClose()) {
							launch(false);
							break;
						}
						int X = posX[0];
						int Y = posY[0];
						if (isRightPose(currentAction))
							X = posX[0] - (pinSprite.getFrameWidth(0) < 0 ? -((-pinSprite.getFrameWidth(0)) << 16) : pinSprite.getFrameWidth(0) << 16);
						else if (isLeftPose(currentAction))
							X = posX[0] + (pinSprite.getFrameWidth(0) < 0 ? -((-pinSprite.getFrameWidth(0)) << 16) : pinSprite.getFrameWidth(0) << 16);
						else if (isDownPose(currentAction))
							Y = posY[0] - (pinSprite.getFrameHeight(0) < 0 ? -((-pinSprite.getFrameHeight(0)) << 16) : pinSprite.getFrameHeight(0) << 16);
						else if (isUpPose(currentAction))
							Y = posY[0] + (pinSprite.getFrameHeight(0) < 0 ? -((-pinSprite.getFrameHeight(0)) << 16) : pinSprite.getFrameHeight(0) << 16);
						if (Math.abs(X - posX[1]) > Math.abs(Y - posY[1])) {
							if (X > posX[1]) {
								moveForward();
								break;
							}
							moveBackward();
							break;
						}
						if (Y > posY[1])
							turnRight();
						else
							turnLeft();
						break;
					}
					// Counts down while idle. At zero it heads into state 9 when the other figure
					// has the larger y, or wanders otherwise, then restarts the delay. For
					// example, a table value of 60 at level 2 gives 50.
					if (isIdlePose(currentAnim)) {
						if (cooldown == 0) {
							if (posY[0] > posY[1]) {
								facing = 0;
								setAnimation(7);
								aiState = 9;
							} else {
								wanderRandomly();
							}
							cooldown = levelDelay[GameApp.playerIndices[1]] - 5 * GameApp.iCurrentLevel;
							break;
						}
						cooldown--;
					}
					break;

				// Heads for the fixed point (240, 145). Within maxSteals on both axes, a roll
				// below playerSpeeds switches to state 3 with animation 29.
				case 2:
					if (arePointsClose() && (isHurtPose(currentAction) || isIdlePose(currentAction)) && isNearTarget(0) && isNearTarget(1)) {
						aiState = 3;
						setAnimation(29);
						break;
					}
					fpRingX = 240 << 16;
					fpPlayerY = 145 << 16;
					int distXToTarget = Math.abs(fpRingX - posX[1]);
					int distYToTarget = Math.abs(fpPlayerY - posY[1]);
					if (facing == 1)
						setAnimation(26);
					if (facing == 0)
						setAnimation(28);
					if (facing == 2)
						setAnimation(27);
					if (facing == 3)
						setAnimation(25);
					rollReactRange();
					// The gaps are 16.16 values and are truncated to whole units before comparing
					// with maxSteals.
					if (
					(distXToTarget < 0 ? -((-distXToTarget) >> 16) :
					 distXToTarget >> 16) <= maxSteals &&
					(distYToTarget < 0 ? -((-distYToTarget) >> 16) :
					 distYToTarget >> 16) <= maxSteals) {
						int num = MathUtil.randomRange(0, 100);
						if (num < playerSpeeds[GameApp.playerIndices[1]]) {
							aiState = 3;
							setAnimation(29);
							break;
						}
					}
					if (distXToTarget > distYToTarget) {
						if (fpRingX > posX[1]) {
							moveForward();
							break;
						}
						moveBackward();
						break;
					}
					if (fpPlayerY > posY[1])
						turnRight();
					else
						turnLeft();
					break;

				case 3:
					if (!isStunPose(currentAnim))
						setAnimation(29);
					break;

				case 4:
					// Calls updateTrajectory while the animation sits on its third-from-last
					// frame, such as frame 7 of 10.
					if (animPlayer.frame == animPlayer.frameCount - 3)
						updateTrajectory();
					break;

				case 6:
					// In phase 0, a chase goes to state 2. When the points are close, a shotDelays
					// roll can launch. Otherwise a roll from 0 to 39 returns the AI to state 1.
					if (phase == 0) {
						if (chaseMode == 1) {
							rollReactRange();
							aiState = 2;
							break;
						}
						if (arePointsClose()) {
							if (chooseDirection(direction)) {
								int num2 = MathUtil.randomRange(0, 100);
								if (num2 < shotDelays[GameApp.playerIndices[1]] && isIdlePose(currentAction))
									launch(false);
							}
							break;
						}
						int num = MathUtil.randomRange(0, 100);
						if (num >= 0 && num < 40)
							aiState = 1;
						break;
					}
					if (phase == 3 || phase == 5) {
						if (aiState == 0)
							break;
						aiState = 0;
					}
					break;

				case 7:
					// The first active call only replays the animation. The next one rolls
					// attackChance plus ten per level, so 20 at level 2 needs a roll under 40.
					if (!arePointsClose()) {
						wanderRandomly();
						break;
					}
					if (active) {
						if (burstCounter < 1) {
							aiState = 7;
							setAnimation(currentAnim);
							burstCounter++;
							break;
						}
						burstCounter = 0;
						int num = MathUtil.randomRange(0, 100);
						byte byte0 = 0;
						if (num < attackChance[GameApp.playerIndices[1]] + GameApp.iCurrentLevel * 10) {
							chaseMode = 1;
							wanderRandomly();
							int newAnim = currentAction;
							// Direction 0 to 3 maps to action ids 16, 13, 15 and 14.
							switch (direction) {
								case 0:
									newAnim = 16;
									break;

								case 1:
									newAnim = 13;
									break;

								case 2:
									newAnim = 15;
									break;

								case 3:
									newAnim = 14;
									break;
							}
							if (GameApp.iVibration == 1)
								Application.display.vibrate(500);
							setAction(newAnim, 8);
						}
					}
					break;

				case 8:
					if (active) {
						// pauseCounter climbs from 0 to 9, so the stand-and-return to state 1
						// happens on the tenth active call.
						if (pauseCounter > 8) {
							if (facing == 1)
								setAnimation(1);
							if (facing == 0)
								setAnimation(3);
							if (facing == 2)
								setAnimation(2);
							if (facing == 3)
								setAnimation(0);
							aiState = 1;
							pauseCounter = 0;
							break;
						}
						pauseCounter++;
					}
					break;

				// Walks to (240 - baseX, 145) with a reach rerolled from 5 to 15 each call, or 5
				// when index 1 has the larger y. Once there, it enters state 12 or steps to 32
				// units past the other figure's y.
				case 9:
					int distToTargetX = 240 - baseX;
					int fpDistToTargetX = distToTargetX < 0 ? -(-distToTargetX << 16) : distToTargetX << 16;
					int fpTargetPlayerY = 145 << 16;
					fpPlayerX = Math.abs(fpDistToTargetX - posX[1]);
					int fpPlayerYDiff = Math.abs(fpTargetPlayerY - posY[1]);
					int rand = MathUtil.randomRange(5, 15);
					maxSteals = rand;
					if (posY[1] > posY[0])
						maxSteals = 5;
					if (
					(fpPlayerX < 0 ? -((-fpPlayerX) >> 16) :
					 fpPlayerX >> 16) <= maxSteals &&
					(fpPlayerYDiff < 0 ? -((-fpPlayerYDiff) >> 16) :
					 fpPlayerYDiff >> 16) <= maxSteals) {
						if (aiState == 12)
							break;
						if (intPlayerY > intBotY) {
							aiState = 12;
							setAnimation(12);
							break;
						}
						moveTowardPoint(intPlayerX, intPlayerY + 32);
						break;
					}
					if (fpPlayerX > fpPlayerYDiff) {
						if (fpDistToTargetX > posX[1]) {
							moveForward();
							break;
						}
						moveBackward();
						break;
					}
					if (fpTargetPlayerY > posY[1])
						turnRight();
					else
						turnLeft();
					break;

				case 12:
					// Leaves state 12 for state 1 after 31 counted calls.
					if (idleCounter > 30) {
						idleCounter = 0;
						facing = 1;
						setAnimation(5);
						aiState = 1;
						break;
					}
					idleCounter++;
					int num3 = MathUtil.randomRange(0, 100);
					byte byte1 = 0;
					if (!arePointsClose()) {
						if (!isNearTarget(0))
							considerStrike(intPlayerX, intPlayerY, intBotX, intBotY);
						else
							aiState = 1;
						break;
					}
					// An attack pose starts one dodge hop: it records the start y and sets the top
					// to toScreenY(12) above it.
					if (isAttackPose(currentAction) && dodgeMode != 4 && dodgePhase == 0) {
						lastInput = posY[1] < 0 ? -((-posY[1]) >> 16) : posY[1] >> 16;
						pressCount = lastInput - GameScreen2.toScreenY(12);
						fixedY2 = posY[1] < 0 ? -((-posY[1]) >> 16) : posY[1] >> 16;
						fixedY2 = fixedY2 - pinSprite.getFrameHeight(0) - bodyHeight;
						dodgePhase = 1;
						dodgeMode = 4;
					}
					switch (dodgeMode) {
						case 0:
							break;

						case 4:
							if (dodgePhase == 1) {
								setAnimation(34);
								// pressCount is converted to 16.16 before the comparison, and so
								// is lastInput below.
								if (posY[1] > (pressCount < 0 ? -((-pressCount) << 16) : pressCount << 16))
									posY[1] -= ((GameApp.fp_deltatime ^ jumpSpeed) & 0x8000000) != 0
											? -(int) ((long) -GameApp.fp_deltatime * jumpSpeed >> 16)
											: (int) ((long) GameApp.fp_deltatime * jumpSpeed >> 16);
								else
									dodgePhase = 2;
								break;
							}
							if (dodgePhase != 2)
								break;
							if (posY[1] < (lastInput < 0 ? -((-lastInput) << 16) : lastInput << 16))
								posY[1] += ((GameApp.fp_deltatime ^ jumpSpeed) & 0x8000000) != 0
										? -(int) ((long) -GameApp.fp_deltatime * jumpSpeed >> 16)
										: (int) ((long) GameApp.fp_deltatime * jumpSpeed >> 16);
							else {
								// Landing back at the start y ends the hop and resets the frame,
								// so the next animation begins from frame 0.
								animPlayer.frame = 0;
								dodgeMode = 0;
								setAnimation(phase == 0 ? 12 : 1);
								aiState = 12;
								dodgePhase = 0;
							}
							break;
					}
					break;

				case 13:
					// Holds the animation on its second-to-last frame. While aiAttackLevel is
					// positive it calls updateBrake each frame; after that it starts the round,
					// cuts the velocity (30.0 becomes 5.0 and 10.0 becomes 0), and freezes in
					// state 14.
					if (animPlayer.frame >= animPlayer.frameCount - 2) {
						animPlayer.frame = animPlayer.frameCount - 2;
						if (aiAttackLevel > 0) {
							updateBrake();
							aimPos[1]++;
							break;
						}
						startRound(0);
						ballVelocity[1] -= 25 << 16;
						if (ballVelocity[1] < 0)
							ballVelocity[1] = 0;
						aiState = 14;
					}
					break;

				case 15:
					// Each time the current waypoint is reached, the AI may launch. That needs
					// more than menuCount arrivals and a waypoint and direction pair of 0/0, 2/3,
					// 4/1 or 6/2.
					if (lastWaypoint == lastTouchIndex) {
						if (menuIndex > menuCount) {
							if (lastWaypoint == 0 && direction == 0) {
								menuIndex = 0;
								facing = 1;
								launch(false);
								lastTouchIndex = -1;
								break;
							}
							if (lastWaypoint == 2 && direction == 3) {
								menuIndex = 0;
								facing = 2;
								launch(false);
								lastTouchIndex = -1;
								break;
							}
							if (lastWaypoint == 4 && direction == 1) {
								menuIndex = 0;
								facing = 0;
								launch(false);
								lastTouchIndex = -1;
								break;
							}
							if (lastWaypoint == 6 && direction == 2) {
								menuIndex = 0;
								facing = 3;
								launch(false);
								lastTouchIndex = -1;
								break;
							}
						} else {
							menuIndex++;
						}
						aiState = 15;
						// Advances to the next waypoint and wraps after 7; for example
						// lastWaypoint 6 gives 7, and 7 gives 0.
						if (lastWaypoint < 7)
							lastTouchIndex++;
						else
							lastTouchIndex = 0;
						if (lastTouchIndex > 7)
							lastTouchIndex = 7;
						// A waypoint outside the area sends the AI to state 18 with a retreat
						// target 64 units sideways. When the waypoint y is 145 or less, the
						// retreat goes 48 units down instead, since the later setTarget call wins.
						if (!isInside(ringX[lastTouchIndex], ringY[lastTouchIndex])) {
							aiState = 18;
							if (ringX[lastTouchIndex] <= 100)
								setTarget(intBotX + 64, intBotY + 2);
							else if (ringX[lastTouchIndex] >= 378)
								setTarget(intBotX - 64, intBotY + 2);
							if (ringY[lastTouchIndex] <= 145)
								setTarget(intBotX, intBotY + 48);
							lastTouchIndex = -1;
							break;
						}
						updateDirection(lastTouchIndex);
						if (!isIdlePose(currentAction)) {
							aiState = 6;
							lastTouchIndex = -1;
							break;
						}
					}
					// Steps toward the waypoint, and marks it reached once near.
					if (!isNearPoint(1, ringX[lastTouchIndex], ringY[lastTouchIndex])) {
						moveTowardPoint(ringX[lastTouchIndex], ringY[lastTouchIndex]);
						break;
					}
					lastWaypoint = lastTouchIndex;
					break;

				case 17:
					// Approaches the first chosen waypoint, then continues in state 15, or in
					// state 6 if not idle.
					if (!isNearPoint(1, ringX[lastTouchIndex], ringY[lastTouchIndex])) {
						moveTowardPoint(ringX[lastTouchIndex], ringY[lastTouchIndex]);
						break;
					}
					aiState = 15;
					if (!isIdlePose(currentAction)) {
						aiState = 6;
						lastTouchIndex = -1;
						break;
					}
					lastWaypoint = lastTouchIndex;
					break;

				case 18:
					// On arrival, a 0 to 100 roll picks: 1 to 33 wanders again, 35 to 66 takes a
					// stance, and any other value (0, 34, 67 or more) goes to state 1, or to state
					// 2 while chasing.
					if (isNearPoint(1, sliderValue, sliderMin)) {
						if (phase == 0) {
							if (chaseMode == 0) {
								int num4 = MathUtil.randomRange(0, 100);
								if (num4 > 0 && num4 <= 33) {
									wanderRandomly();
									break;
								}
								if (num4 > 34 && num4 <= 66) {
									applyStance(false);
									break;
								}
								aiState = 1;
								break;
							}
							int num5 = MathUtil.randomRange(0, 100);
							if (num5 > 0 && num5 <= 33) {
								wanderRandomly();
								break;
							}
							if (num5 > 34 && num5 <= 66) {
								applyStance(false);
								break;
							}
							rollReactRange();
							aiState = 2;
						} else {
							aiState = 0;
						}
						break;
					}
					moveTowardPoint(sliderValue, sliderMin);
					break;

				// States 14 and 16, like values with no case, do nothing.
				case 14:
				case 16:
					break;
			}
		} catch (Exception e) {
			// An exception ends this call early, and the state keeps whatever was assigned before
			// the throw.
			e.printStackTrace();
		}
	}


	/**
	 * Chooses maxSteals: always 5 to 10 at close range, or otherwise a coin flip between 5 to 10
	 * and jumpHeight to maxShotDistance.
	 */
	private void rollReactRange() {
		int distToTargetX;
		if (closeRange) {
			maxSteals = MathUtil.randomRange(5, 10);
			return;
		}
		distToTargetX = MathUtil.randomRange(0, 100);
		if (distToTargetX > 50) {
			int num = maxShotDistance;
			int num2 = jumpHeight;
			distToTargetX = MathUtil.randomRange(num2, num);
			maxSteals = distToTargetX;
		} else {
			distToTargetX = MathUtil.randomRange(5, 10);
			maxSteals = distToTargetX;
		}
	}

	/**
	 * Picks a random point with x from 100 to 378. The y range is inset by half the sprite height,
	 * so a height of 40 gives 165 to 280.
	 */
	private void wanderRandomly() {
		int distToTargetX = MathUtil.randomRange(100, 378);
		int distToTargetY = MathUtil.randomRange((145 + (animPlayer.getHeight() >> 1)), (300 - (animPlayer.getHeight() >> 1)));
		setTarget(distToTargetX, distToTargetY);
	}

	/**
	 * Stores the destination and enters state 18. The vertical test runs last and always sets
	 * facing, so facing ends as 1 or 0. Chasing uses running animations 25 to 28 and the rest use
	 * 4 to 7.
	 */
	private void setTarget(int tx, int ty) {
		int intPlayerX = posX[1] < 0 ? -((-posX[1]) >> 16) : posX[1] >> 16;
		int intPlayerY = posY[1] < 0 ? -((-posY[1]) >> 16) : posY[1] >> 16;
		aiState = 18;
		sliderValue = tx;
		sliderMin = ty;
		if (chaseMode == 1) {
			if (sliderValue < intPlayerX) {
				facing = 2;
				setAnimation(27);
			} else if (sliderValue > intPlayerX) {
				facing = 3;
				setAnimation(25);
			}
			if (sliderMin > intPlayerY) {
				facing = 1;
				setAnimation(26);
				return;
			}
			facing = 0;
			setAnimation(28);
			return;
		}
		if (sliderValue < intPlayerX) {
			facing = 2;
			setAnimation(6);
		} else if (sliderValue > intPlayerX) {
			facing = 3;
			setAnimation(4);
		}
		if (sliderMin > intPlayerY) {
			facing = 1;
			setAnimation(5);
			return;
		}
		facing = 0;
		setAnimation(7);
	}

	/**
	 * Rerolls the lap limit, refreshes the ring around the other figure, and starts a ring
	 * approach in state 17. That happens only when no waypoint is active, the points are close,
	 * and the other figure's y exceeds 157.
	 */
	private void considerStrike(int PlayerX, int PlayerY, int botX, int botY) {
		menuCount = MathUtil.randomRange(3, 12);
		setRingPositions(PlayerX, PlayerY);
		if (lastTouchIndex < 0 && arePointsClose() && PlayerY > 157) {
			lastTouchIndex = chooseDirectionIndex(botX, botY, PlayerX, PlayerY);
			updateDirection(lastTouchIndex);
			aiState = 17;
		}
	}

	/**
	 * Moves along one axis per call, x first and then y. It does nothing in a jump pose, and snaps
	 * to the target when the next step would overshoot: at 100.0, a 3.0 step toward 102 lands on
	 * 102.
	 */
	private void moveTowardPoint(int x, int y) {
		if (isJumpPose(currentAnim))
			return;
		// target point in 16.16 fixed point
		int remappedDirX = x < 0 ? -((-x) << 16) : x << 16;
		int remappedDirY = y < 0 ? -((-y) << 16) : y << 16;
		// The step added here is the 16.16 product of frame time and accelRate, the same form as
		// in updateAi.
		if (posX[1] < remappedDirX) {
			facing = 3;
			if (!isWalking(currentAnim))
				setAnimation(4);
			if (posX[1] + (((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
					? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
					: (int) ((long) GameApp.fp_deltatime * accelRate >> 16)) >= remappedDirX) {
				posX[1] = remappedDirX;
				return;
			}
			posX[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
					? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
					: (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
		} else if (posX[1] > remappedDirX) {
			facing = 2;
			if (!isWalking(currentAnim))
				setAnimation(6);
			if (posX[1] - (((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
					? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
					: (int) ((long) GameApp.fp_deltatime * accelRate >> 16)) <= remappedDirX) {
				posX[1] = remappedDirX;
				return;
			}
			posX[1] -= ((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
					? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
					: (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
		} else if (posY[1] < remappedDirY) {
			facing = 1;
			if (!isWalking(currentAnim))
				setAnimation(5);
			if (posY[1] + (((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
					? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
					: (int) ((long) GameApp.fp_deltatime * accelRate >> 16)) >= remappedDirY) {
				posY[1] = remappedDirY;
				return;
			}
			posY[1] += ((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
					? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
					: (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
		} else if (posY[1] > remappedDirY) {
			facing = 0;
			if (!isWalking(currentAnim))
				setAnimation(7);
			if (posY[1] - (((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
					? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
					: (int) ((long) GameApp.fp_deltatime * accelRate >> 16)) > remappedDirY) {
				posY[1] -= ((GameApp.fp_deltatime ^ accelRate) & 0x8000000) != 0
						? -(int) ((long) -GameApp.fp_deltatime * accelRate >> 16)
						: (int) ((long) GameApp.fp_deltatime * accelRate >> 16);
			} else {
				posY[1] = remappedDirY;
			}
		}
	}
}
