/*
 * Runs one match scene in which a ball is stepped frame by frame through numbered phases, with
 * positions and speeds kept as 16.16 fixed-point values. updateState moves the ball according to
 * phase and calls beginFall when a shot scores or resetBoard when the ball leaves play. beginFall
 * awards points to a player slot and drops the ball. resetBoard places both players again and
 * hands the serve to the other side. All of these share the instance fields (phase, ball position,
 * timers, per-slot arrays), so the order in which they assign them matters. The static loadState
 * and saveState move match progress through a data stream in one fixed field order, and
 * recordScore adds results to the quickplay or challenge tables.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;

import unnamed.GameScreen;
import unnamed.GroupSprite;
import unnamed.ImageBank;
import unnamed.Listener;
import unnamed.Screen;
import unnamed.SpriteSheet;

public final class GameScene extends Screen implements Listener {

	/**
	 * Static fields are shared by every GameScene instance and outlive it, so loadState and
	 * saveState can reach them without an object.
	 */
	private static Image sprite;
	private static int frameCounter2 = 0;
	private GroupSprite effectsA = new GroupSprite(true);
	private GroupSprite attackTimer = new GroupSprite(true);
	private GroupSprite bottomSegments = new GroupSprite(true);
	private GroupSprite overlaySprites = new GroupSprite(true);
	private GroupSprite hudSprites = new GroupSprite(true);
	private ImageBank gameSprites;
	private SpriteSheet ballSprite;
	/**
	 * Static, starting at -1 before anything assigns it.
	 */
	static int state = -1;
	private int offsetX;
	/**
	 * These are computed once, when the class loads, from the GameScreen scaling of the 150, 40,
	 * 54 and 32 units, so they keep the screen metrics of that moment.
	 */
	private static int centerX = GameScreen.scaleXToPixels(150);
	private static int centerY = GameScreen.scaleYToPixels(150);
	private static int baseY = centerY;
	private static int hoopX = GameScreen.scaleXToPixels(125);
	private static int gaugeY = GameScreen.scaleYToPixels(40);
	private static int boardWidth = GameScreen.scaleXToPixels(54);
	private static int boardHeight = GameScreen.scaleYToPixels(32);
	// Positions and speeds below are 16.16 fixed-point values.
	private int[] posX;
	private int[] posY;
	/**
	 * Per-slot charge in 16.16, reduced in resetBoard after a scored shot and never left below
	 * zero.
	 */
	private int[] jumpCharge;
	/**
	 * Per-slot points, raised by beginFall and written by saveState.
	 */
	private int[] counts;
	private int power;
	private int playerSide;
	private int ballWorldX;
	private int ballWorldY;
	private int startX;
	private int startY;
	private int flightTime;
	private int shotTimer;
	private int gravityFactor;
	private int comboCount2;
	private int gravity;
	/**
	 * Selects the branch in updateState: 0 stops movement, 1 is the live shot, 2 is the drop after
	 * a score, 3 is resting, 4 is a rebound arc and 5 is bouncing along the floor; 6 replays a
	 * stored path.
	 */
	private int phase;
	private int facing;
	private int hitCount2;
	private int bounceCount;
	private int comboCount;
	private boolean isScored;
	private int aimTimer;
	private boolean descending;
	private int action;
	private int action2;
	/**
	 * Only its length is used here, to set frameIndex to its last index when a fall begins.
	 */
	private int[] bounceTable;
	private int frameIndex;
	private static boolean isShootPressed = false;
	private static boolean dirtyFlagA = false;
	private static boolean dirtyFlagB = false;
	private int comboCount4;
	public static int gameMode = 0; // 0 - quickplay, 1 - challenge
	private static String rankTextA = "";
	private static String rankTextB = "";
	private static int levelNumber = 1;
	private SpritePlayer animator;
	private int barLength;
	int counter;
	public static boolean paused;
	private int landingCount;
	private int[] pathX;
	private int[] pathY;
	private int[] pathXAlt;
	private int[] pathYAlt;
	private boolean alerted;
	/**
	 * Read at index 2 - bounceCount in phase 2, so it needs at least two entries while bounceCount
	 * is 1 or 2.
	 */
	private byte[] ballFlags;
	private int bounceDecay;
	private int counter2;
	private int activeSlot;
	private int displayLevel;
	private boolean attacking;
	private int lastHitIndex;
	private boolean canJump;

	// Advances the ball by one frame according to the current phase.
	// Fixed-point products are written out inline.
	private void updateState() {
		// attacking and descending are kept apart, and attacking wins when both are set because it
		// is tested first.
		if (attacking) {
			descending = false;
		}

		if (descending) {
			attacking = false;
		}

		switch (phase) {
		case 0: {
			return;
		}

		case 1: {
			// When alerted, a value from MenuScreen.randomInt(0, 100) picks the sideways
			// deflection: below 33 keeps the sign of flightTime scaled by 0.3, 34 to 65 reverses
			// it, and anything else, 33 included, sets it to zero.
			if (alerted) {
				int position = MenuScreen.randomInt(0, 100);

				// The vertical speed is scaled down by 0.3 and reversed, so the ball rebounds
				// before phase 4 takes over.
				shotTimer = -snapToPixel(((shotTimer ^ FixedMath.parseFixed("0.3")) & 0x8000000) != 0
						? -(int) ((long) -shotTimer * FixedMath.parseFixed("0.3") >> 16)
						: (int) ((long) shotTimer * FixedMath.parseFixed("0.3") >> 16));

				if (position >= 0 && position < 33) {
					flightTime = ((flightTime ^ FixedMath.parseFixed("0.3")) & 0x8000000) != 0
							? -(int) ((long) -flightTime * FixedMath.parseFixed("0.3") >> 16)
							: (int) ((long) flightTime * FixedMath.parseFixed("0.3") >> 16);
				} else if (position >= 34 && position < 66) {
					flightTime = (((flightTime ^ -FixedMath.parseFixed("0.3")) & 0x8000000) != 0
							? -(int) ((long) -flightTime * -FixedMath.parseFixed("0.3") >> 16)
							: (int) ((long) flightTime * -FixedMath.parseFixed("0.3") >> 16));
				} else {
					flightTime = ((flightTime ^ FixedMath.parseFixed("0.0")) & 0x8000000) != 0
							? -(int) ((long) -flightTime * FixedMath.parseFixed("0.0") >> 16)
							: (int) ((long) flightTime * FixedMath.parseFixed("0.0") >> 16);
				}

				phase = 4;
				alerted = false;

				return;
			}

			// shotTimer serves as the vertical speed here; gravity is added each frame before the
			// positions move.
			shotTimer += gravity;
			startX += ((Application.frameScale ^ (gravityFactor * 25)) & 0x8000000) != 0
					? -(int) ((long) -Application.frameScale * (gravityFactor * 25) >> 16)
					: (int) ((long) Application.frameScale * (gravityFactor * 25) >> 16);
			ballWorldX = startX;

			// Only side 0 switches mode from barLength: 24 or more means descending, 8 or less
			// means attacking, and values from 9 to 23 keep the current mode.
			if (playerSide == 0) {
				if ((barLength) >= 24) {
					attacking = false;
					descending = true;
				}

				if ((barLength) <= 8) {
					attacking = true;
					descending = false;
				}
			}

			// While the shadow startY has not risen above ballWorldY, both advance each frame,
			// scaled by Application.frameScale; attacking shots move at 75 rather than 50 per unit
			// of speed.
			if (startY >= ballWorldY) {

				if (attacking) {
					ballWorldY += snapToPixel(((Application.frameScale ^ (shotTimer * 75)) & 0x8000000) != 0
							? -(int) ((long) -Application.frameScale * (shotTimer * 75) >> 16)
							: (int) ((long) Application.frameScale * (shotTimer * 75) >> 16));
					startY += snapToPixel(((Application.frameScale ^ (comboCount2 * 75)) & 0x8000000) != 0
							? -(int) ((long) -Application.frameScale * (comboCount2 * 75) >> 16)
							: (int) ((long) Application.frameScale * (comboCount2 * 75) >> 16));
				} else {
					ballWorldY += snapToPixel(((Application.frameScale ^ (shotTimer * 50)) & 0x8000000) != 0
							? -(int) ((long) -Application.frameScale * (shotTimer * 50) >> 16)
							: (int) ((long) Application.frameScale * (shotTimer * 50) >> 16));
					startY += snapToPixel(((Application.frameScale ^ (comboCount2 * 50)) & 0x8000000) != 0
							? -(int) ((long) -Application.frameScale * (comboCount2 * 50) >> 16)
							: (int) ((long) Application.frameScale * (comboCount2 * 50) >> 16));
				}

				// The integer part of startY is compared against centerY and clamped to it, so the
				// shadow never goes above that line.
				if ((startY < 0 ? -(-startY >> 16) : startY >> 16) < centerY) {
					startY = (centerY < 0) ? -(-centerY << 16) : centerY << 16;
				}
			} else {
				// Once the ball drops below its shadow, the speed is cut by 0.8 and the ball moves
				// to floor bouncing.
				shotTimer = snapToPixel(((shotTimer ^ FixedMath.parseFixed("0.8")) & 0x8000000) != 0
						? -(int) ((long) -shotTimer * FixedMath.parseFixed("0.8") >> 16)
						: (int) ((long) shotTimer * FixedMath.parseFixed("0.8") >> 16));
				phase = 5;
			}

			// Converted to whole units (truncated toward zero) and then scaled to screen pixels
			// for the hit tests that follow.
			int dx = GameScreen.scaleXToPixels(ballWorldX < 0 ? -(-ballWorldX >> 16) : ballWorldX >> 16);
			int dy = GameScreen.scaleYToPixels(ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16);
			int dy2 = GameScreen.scaleYToPixels(startY < 0 ? -(-startY >> 16) : startY >> 16);

			// An attacking shot scores as soon as its shadow reaches centerY; isNearTargetX picks
			// 2 points (type 1) or 3 points (type 2), and for side 1 each score also toggles
			// canJump. If the ball leaves the screen first, the board is reset.
			if (attacking) {
				if (dy2 <= centerY) {
					if (playerSide == 0) {
						if (isNearTargetX(0)) {
							beginFall(1);
							break;
						}
						beginFall(2);
						break;
					} else {
						if (isNearTargetX(1)) {
							beginFall(1);
						} else {
							beginFall(2);
						}
						canJump = !canJump;
						break;
					}
				}

				if ((dy > GameScreen.height) || (dy < 0) || (dx - offsetX < 0)
						|| ((dx - offsetX) > GameScreen.width)){
					resetBoard();
					pickTimer();
				}

				break;
			}

			// A non-descending ball scores when it lies in the band just below y 55, no deeper
			// than boardHeight, and within 8 scaled units of centerX on either side.
			if (!descending && (dy > 55)
					&& (dy <= 55 + boardHeight)) {
				if (dx >= centerX - GameScreen.scaleXToPixels(8) && dx <= centerX + GameScreen.scaleXToPixels(8)) {
					if (playerSide == 0) {
						if (isNearTargetX(0)) {
							beginFall(1);
							break;
						}
						beginFall(2);
						break;
					} else {
						if (isNearTargetX(1)) {
							beginFall(1);
						} else {
							beginFall(2);
						}
						canJump = !canJump;
						break;
					}
				}
				break;
			}

			// Striking the board rectangle, or rising above gaugeY, bounces the ball off: both
			// speeds are scaled by 0.3, the vertical one reversed, and phase 4 carries on the arc.
			if (((dx >= hoopX && dx <= hoopX + boardWidth && dy <= gaugeY
							+ boardHeight) || (dy < gaugeY))) {
				shotTimer = -snapToPixel(((shotTimer ^ FixedMath.parseFixed("0.3")) & 0x8000000) != 0
						? -(int) ((long) -shotTimer * FixedMath.parseFixed("0.3") >> 16)
						: (int) ((long) shotTimer * FixedMath.parseFixed("0.3") >> 16));
				flightTime = ((flightTime ^ FixedMath.parseFixed("0.3")) & 0x8000000) != 0
						? -(int) ((long) -flightTime * FixedMath.parseFixed("0.3") >> 16)
						: (int) ((long) flightTime * FixedMath.parseFixed("0.3") >> 16);

                if (attacking) {
                    if (playerSide == 0) {
                        if (isNearTargetX(0)) {
                            beginFall(1);
                            break;
                        }
                        beginFall(2);
                    }
                    break;
                }

				phase = 4;
			}

			if (dy <= GameScreen.height && dy >= 0 && dx - offsetX >= 0) {
				return;
			}
			break;
		}

		case 2: {
			// flightTime is zero after beginFall, so the drop is normally straight down at double
			// speed under four times gravity.
			ballWorldX += flightTime;
			ballWorldY += (shotTimer << 1);
			shotTimer += (gravity << 2);

			// Landing is tested on the integer part against centerY; a ball landing on slot 1's
			// side resets the board at once.
			if ((ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16) >= centerY) {
				if (activeSlot == 0) {
					if (isCastState(action)) {
					}
				} else {
					resetBoard();
				}

				if (bounceCount > 0) {

					// With bounceCount 2 this reads ballFlags[0] and then ballFlags[1]; codes 0 to
					// 3 map to facing 2, 3, 0 and 1, and any other code leaves facing unchanged.
					byte direction = ballFlags[2 - bounceCount];

					if (direction == 0) {
						facing = 2;
					}

					if (direction == 1) {
						facing = 3;
					}

					if (direction == 2) {
						facing = 0;
					}

					if (direction == 3) {
						facing = 1;
					}

					phase = 0;
					ballWorldY = posY[activeSlot];
					shotTimer = 0;
					hitCount2 = 1;
					// The slot's y is set to 55 plus the animator width, converted to 16.16.
					posY[activeSlot] = (55 + animator.getWidth() < 0) ? -(-(55 + animator
							.getWidth()) << 16) : (55 + animator.getWidth()) << 16;

					bounceCount--;
					updateTarget(true, true);

					// After the last counted bounce the shot is marked scored, which makes the
					// next resetBoard deduct jump charge.
					if (bounceCount == 0) {
						isScored = true;
					}

					break;
				}

				// Without counted bounces the ball loses 30 percent of its speed and is sent back
				// upward after the board is reset.
				shotTimer = ((shotTimer ^ FixedMath.parseFixed("0.7")) & 0x8000000) != 0
						? -(int) ((long) -shotTimer * FixedMath.parseFixed("0.7") >> 16)
						: (int) ((long) shotTimer * FixedMath.parseFixed("0.7") >> 16);

				resetBoard();
				shotTimer *= -1;

				break;
			}

			break;
		}

		case 3: {
			// The ball is held no higher than baseY, and the shadow follows it while it rests.
			if ((ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16) < baseY) {
				ballWorldY = (baseY < 0) ? -(-baseY << 16) : (baseY << 16);
			}

			startY = ballWorldY;
			findTargetInRange();
			break;
		}

		case 4: {
			// The step is tested at 50 per unit of speed, but the ball only moves at 30 per unit,
			// and only if that test lands inside the court.
			int step = ((Application.frameScale ^ (flightTime * 50)) & 0x8000000) != 0
					? -(int) ((long) -Application.frameScale * (flightTime * 50) >> 16)
					: (int) ((long) Application.frameScale * (flightTime * 50) >> 16);
			if (isInsideCourt(
							(ballWorldX + step < 0 ? -(-(ballWorldX + step) >> 16) : ballWorldX + step >> 16) - offsetX,
							ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16)) {
				ballWorldX += ((Application.frameScale ^ (flightTime * 30)) & 0x8000000) != 0
						? -(int) ((long) -Application.frameScale * (flightTime * 30) >> 16)
						: (int) ((long) Application.frameScale * (flightTime * 30) >> 16);
			}

			ballWorldY += snapToPixel(((Application.frameScale ^ (shotTimer * 50)) & 0x8000000) != 0
					? -(int) ((long) -Application.frameScale * (shotTimer * 50) >> 16)
					: (int) ((long) Application.frameScale * (shotTimer * 50) >> 16));
			startY += snapToPixel(((Application.frameScale ^ (shotTimer * 5)) & 0x8000000) != 0
					? -(int) ((long) -Application.frameScale * (shotTimer * 5) >> 16)
					: (int) ((long) Application.frameScale * (shotTimer * 5) >> 16));
			shotTimer += gravity;

			// The arc ends when the ball comes back down to its shadow, and floor bouncing begins.
			if (ballWorldY >= startY) {
				phase = 5;
				break;
			}

			break;
		}

		case 5: {
			// bounceDecay scales the look-ahead step, so the horizontal check shrinks as bounces
			// die out.
			int step = ((Application.frameScale ^ (flightTime * bounceDecay)) & 0x8000000) != 0
					? -(int) ((long) -Application.frameScale * (flightTime * bounceDecay) >> 16)
					: (int) ((long) Application.frameScale * (flightTime * bounceDecay) >> 16);
			int courtX = (ballWorldX + step < 0 ? -(-(ballWorldX + step) >> 16) : ballWorldX + step >> 16) - offsetX;

			if (isInsideCourt(courtX, startY < 0 ? -(-startY >> 16) : startY >> 16)) {
				ballWorldX += ((Application.frameScale ^ (flightTime * 30)) & 0x8000000) != 0
						? -(int) ((long) -Application.frameScale * (flightTime * 30) >> 16)
						: (int) ((long) Application.frameScale * (flightTime * 30) >> 16);
			} else {
				if (isInsideCourt(courtX, startY < 0 ? -(-startY >> 16) : startY >> 16)) {
					flightTime = ((flightTime ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
							? -(int) ((long) -flightTime * FixedMath.parseFixed("0.6") >> 16)
							: (int) ((long) flightTime * FixedMath.parseFixed("0.6") >> 16);
				} else {
					// Past scaled x 150 the ball is pushed left: a speed above 1.0 is reversed and
					// cut to 60 percent, and a smaller one is replaced by -0.6. The left side
					// mirrors this with 1.0 and 0.6.
					if (courtX > GameScreen.scaleXToPixels(150)) {
						if (flightTime > FixedMath.parseFixed("1.0")) {
							flightTime = -(((flightTime ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
									? -(int) ((long) -flightTime * FixedMath.parseFixed("0.6") >> 16)
									: (int) ((long) flightTime * FixedMath.parseFixed("0.6") >> 16));
						} else {
							flightTime = FixedMath.parseFixed("-0.6");
						}
					} else {
						if (flightTime < FixedMath.parseFixed("-1.0")) {
							flightTime = -(((flightTime ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
									? -(int) ((long) -flightTime * FixedMath.parseFixed("0.6") >> 16)
									: (int) ((long) flightTime * FixedMath.parseFixed("0.6") >> 16));
						} else {
							flightTime = FixedMath.parseFixed("0.6");
						}
					}
				}

				ballWorldX += ((Application.frameScale ^ (flightTime * 30)) & 0x8000000) != 0
						? -(int) ((long) -Application.frameScale * (flightTime * 30) >> 16)
						: (int) ((long) Application.frameScale * (flightTime * 30) >> 16);
			}

			ballWorldY += ((Application.frameScale ^ (shotTimer * GameScreen.scaleYToPixels(50))) & 0x8000000) != 0
					? -(int) ((long) -Application.frameScale * (shotTimer * GameScreen.scaleYToPixels(50)) >> 16)
					: (int) ((long) Application.frameScale * (shotTimer * GameScreen.scaleYToPixels(50)) >> 16);
			shotTimer += gravity;

			// A landing counts only while moving down. Below 131072, which is 2.0 in 16.16, the
			// ball stops bouncing. For example, a bounceDecay of 10 goes to 6, then 2, then -2,
			// and the next settle sets it to 0 and moves to phase 3.
			if ((ballWorldY >= startY) && (shotTimer > 0)) {
				if (shotTimer < 131072) {
					ballWorldY = startY;

					if (bounceDecay > 0) {
						bounceDecay -= 4;
						break;
					}

					bounceDecay = 0;
					phase = 3;
					break;
				}

				// A harder landing bounces: horizontal speed is cut to 60 percent (and reversed if
				// outside the court), and vertical speed is reversed and cut to 75 percent.
				if (isInsideCourt(courtX, startY < 0 ? -(-startY >> 16) : startY >> 16)) {
					flightTime = ((flightTime ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
							? -(int) ((long) -flightTime * FixedMath.parseFixed("0.6") >> 16)
							: (int) ((long) flightTime * FixedMath.parseFixed("0.6") >> 16);
				} else {
					flightTime = -(((flightTime ^ FixedMath.parseFixed("0.6")) & 0x8000000) != 0
							? -(int) ((long) -flightTime * FixedMath.parseFixed("0.6") >> 16)
							: (int) ((long) flightTime * FixedMath.parseFixed("0.6") >> 16));
				}
				shotTimer = -(((shotTimer ^ FixedMath.parseFixed("0.75")) & 0x8000000) != 0
						? -(int) ((long) -shotTimer * FixedMath.parseFixed("0.75") >> 16)
						: (int) ((long) shotTimer * FixedMath.parseFixed("0.75") >> 16));
				findTargetInRange();
				break;
			}

			break;
		}

		case 6: {
			// dx and dy are taken before this frame's path step, so the screen test below uses the
			// previous position.
			int dx = GameScreen.scaleXToPixels(ballWorldX < 0 ? -(-ballWorldX >> 16) : ballWorldX >> 16) - offsetX;
			int dy = GameScreen.scaleYToPixels(ballWorldY < 0 ? -(-ballWorldY >> 16) : ballWorldY >> 16);

			// Path entries are replayed one per frame until counter2 reaches landingCount; then
			// the shot resolves the same way as in phase 1, and counter2 returns to 0 for the next
			// replay.
			if (counter2 >= landingCount) {
				counter2 = 0;

				if (playerSide == 0) {
					if (isNearTargetX(0)) {
						beginFall(1);
					} else {
						beginFall(2);
					}
				} else {
					if (isNearTargetX(1)) {
						beginFall(1);
					} else {
						beginFall(2);
					}
					canJump = !canJump;
				}

			} else {
				// Path x values are relative to the view, so offsetX is added before conversion to
				// 16.16.
				ballWorldX = (pathX[counter2] + offsetX < 0) ? -(-(pathX[counter2] + offsetX) << 16) : ((pathX[counter2] + offsetX) << 16);
				ballWorldY = (pathY[counter2] < 0) ? -(-pathY[counter2] << 16) : (pathY[counter2] << 16);
				startX = (pathXAlt[counter2] + offsetX < 0) ? -(-(pathXAlt[counter2] + offsetX) << 16) : ((pathXAlt[counter2] + offsetX) << 16);
				startY = (pathYAlt[counter2] < 0) ? -(-pathYAlt[counter2] << 16) : (pathYAlt[counter2] << 16);
				counter2++;
			}

			if (dy <= GameScreen.height && dy >= 0 && dx - offsetX >= 0) {
				return;
			}
			break;
		}
		}
	}

	/**
	 * Does nothing while aimTimer is positive, which beginFall sets to 30 after a side-0 score, so
	 * the serve waits for that delay.
	 */
	private void resetBoard() {
		if (aimTimer > 0)
			return;

		resetBall();
		phase = 0;

		// The side that just received the ball (activeSlot) moves to scaled y 270 and the other to
		// y 180, both at x 150; playerSide then flips to the opposite slot.
		if (activeSlot == 0) {
			posX[1] = (GameScreen.scaleXToPixels(150) < 0) ? -(-GameScreen.scaleXToPixels(150) << 16)
					: (GameScreen.scaleXToPixels(150) << 16);
			posY[1] = (GameScreen.scaleYToPixels(270) < 0) ? -(-GameScreen.scaleYToPixels(270) << 16)
					: (GameScreen.scaleYToPixels(270) << 16);
			posY[0] = (GameScreen.scaleYToPixels(180) < 0) ? -(-GameScreen.scaleYToPixels(180) << 16)
					: (GameScreen.scaleYToPixels(180) << 16);
			posX[0] = (GameScreen.scaleXToPixels(150) < 0) ? -(-GameScreen.scaleXToPixels(150) << 16)
					: (GameScreen.scaleXToPixels(150) << 16);
			posY[0] = (GameScreen.scaleYToPixels(180) < 0) ? -(-GameScreen.scaleYToPixels(180) << 16)
					: (GameScreen.scaleYToPixels(180) << 16);

			playerSide = 1;
			sendAction(3);
			setState(1, 8);
		} else {
			posX[0] = (GameScreen.scaleXToPixels(150) < 0) ? -(-GameScreen.scaleXToPixels(150) << 16)
					: (GameScreen.scaleXToPixels(150) << 16);
			posY[0] = (GameScreen.scaleYToPixels(270) < 0) ? -(-GameScreen.scaleYToPixels(270) << 16)
					: (GameScreen.scaleYToPixels(270) << 16);
			posX[1] = (GameScreen.scaleXToPixels(150) < 0) ? -(-GameScreen.scaleXToPixels(150) << 16)
					: (GameScreen.scaleXToPixels(150) << 16);
			posY[1] = (GameScreen.scaleYToPixels(180) < 0) ? -(-GameScreen.scaleYToPixels(180) << 16)
					: (GameScreen.scaleYToPixels(180) << 16);

			playerSide = 0;
			sendAction(1);
			setState(33, 8);
		}

		// Rally counters return to zero for the new serve.
		hitCount2 = 0;
		comboCount4 = 0;
		bounceCount = 0;
		comboCount = 0;
		pickTimer();

		// A scored shot costs 75 units of jump charge.
		if (isScored) {
			jumpCharge[activeSlot] -= 75 << 16;
			isScored = false;
		}

		// For example, a charge of 50 << 16 minus the 75 << 16 cost gives -25 << 16, which is
		// clamped to 0.
		if (jumpCharge[activeSlot] < 0)
			jumpCharge[activeSlot] = 0;
	}

	/**
	 * scoreType 0, 1 and 2 add 1, 2 and 3 points; any other value adds none but still starts the
	 * drop.
	 */
	private void beginFall(int scoreType) {
		displayLevel = power < 0 ? -(-power >> 16) : power >> 16;
		flightTime = 0;
		shotTimer = 0;
		// Centres the ball on centerX by subtracting half of ballSprite.getX(0), then converts to
		// 16.16 at height 55.
		ballWorldX = (centerX - (ballSprite.getX(0) >> 1) < 0) ? -((-(centerX - (ballSprite
				.getX(0) >> 1))) << 16) : ((centerX - (ballSprite.getX(0) >> 1)) << 16);
		ballWorldY = 55 << 16;
		phase = 2;
		// Becomes -1 if bounceTable is empty.
		frameIndex = bounceTable.length - 1;
		// The points go to the shooting side unless the other side is in a blocking action
		// (action2 for side 1, action for side 0), in which case that side is credited instead.
		activeSlot = playerSide;

		if (playerSide == 1) {
			if (isBlockState(action2)) {
				activeSlot = 0;
			}
		} else {
			if (isBlockState(action)) {
				activeSlot = 1;
			}
		}

		if (scoreType == 0) {
			counts[activeSlot]++;
		} else if (scoreType == 1) {
			counts[activeSlot] += 2;
		} else if (scoreType == 2) {
			counts[activeSlot] += 3;
		}

		onKeyInput(comboCount);

		if(GameApp.speedLevel == 1 && activeSlot == 0) {
			// On the MIDP Display this vibrates for 200 milliseconds, and only when slot 0 scores
			// with speedLevel 1.
			Application.display.vibrate(200);
		}

		spawnParticles(centerX, 55, 0xff0000, 8);
		attacking = false;

		if ((scoreType > 0) && playerSide == 0) {
			// Blocks resetBoard for 30 units of aimTimer after a side-0 score of 2 or 3 points.
			aimTimer = 30;
		}

		lastHitIndex = -1;
	}

	/**
	 * An entry is added and saved only when aScore beats the lowest stored value for character
	 * tempPair[0]; any gameMode other than 0 uses the challenge table.
	 */
	private void recordScore(int aScore) {

		if(gameMode == 0) {
			if (aScore > GameApp.quickplayScores.getMinLow(GameApp.tempPair[0])) {
				GameApp.quickplayScores.addEntry(GameApp.tempPair[0], counts[0], counts[1],
						CharSelectScreen.getCharacterName(GameApp.tempPair[1]));
				GameApp.saveQuickplayScores();
			}
		} else {
			if (aScore > GameApp.challengeScores.getMinLow(GameApp.tempPair[0])) {
				GameApp.challengeScores.addEntry(GameApp.tempPair[0], counts[0], counts[1],
						CharSelectScreen.getCharacterName(GameApp.tempPair[1]));
				GameApp.saveChallengeScores();
			}
		}
	}

	/**
	 * Reads eleven ints in the exact order that saveState writes them. If a read fails, the stack
	 * trace is printed and the fields not yet read keep their old values. The three input flags
	 * are cleared in every case.
	 */
	public static void loadState(DataInputStream stream) {
	      try {
	    	GameApp.timerA = stream.readInt();

	        GameApp.timerB = stream.readInt();
	        GameApp.tempPair[0] = stream.readInt();
	        GameApp.tempPair[1] = stream.readInt();

	        // Both slots get their characters before the names are fetched for the rank texts.
	        CharSelectScreen.setSlotCharacter(0, GameApp.tempPair[0]);
	        CharSelectScreen.setSlotCharacter(1, GameApp.tempPair[1]);

	        rankTextA = CharSelectScreen.getCharacterName(GameApp.tempPair[0]);
	        rankTextB = CharSelectScreen.getCharacterName(GameApp.tempPair[1]);

	        GameApp.counterA = stream.readInt();
	        GameApp.counterB = stream.readInt();
	        GameApp.counterC = stream.readInt();
	        GameApp.counterD = stream.readInt();

	        // The first int stored is levelNumber, so after timerA is read it is copied back into
	        // levelNumber.
	        levelNumber = GameApp.timerA;
	        // Scores go into GameApp.gameState, not into this instance.
	        GameApp.gameState.counts[0] = stream.readInt();
	        GameApp.gameState.counts[1] = stream.readInt();

	        frameCounter2 = stream.readInt();
	      } catch (Exception error) {
	        error.printStackTrace();
	      }

	      dirtyFlagB = false;
	      dirtyFlagA = false;
	      isShootPressed = false;

	    }

	    /**
	     * levelNumber is written where loadState reads timerA, so a save followed by a load
	     * restores the level.
	     */
	    public static void saveState(DataOutputStream stream) {
	      try {
	        stream.writeInt(levelNumber);
	        stream.writeInt(GameApp.timerB);
	        stream.writeInt(GameApp.tempPair[0]);
	        stream.writeInt(GameApp.tempPair[1]);
	        stream.writeInt(GameApp.counterA);
	        stream.writeInt(GameApp.counterB);
	        stream.writeInt(GameApp.counterC);
	        stream.writeInt(GameApp.counterD);
	        stream.writeInt(GameApp.gameState.counts[0]);
	        stream.writeInt(GameApp.gameState.counts[1]);
	        stream.writeInt(frameCounter2);

	        // Set only if every write succeeded, because an exception skips it.
	        GameApp.pendingMode = 1;
	      } catch (Exception error) {
	        error.printStackTrace();
	      }

	      // Runs even after a failed write, followed by the same flag clearing that loadState
	      // does.
	      GameApp.saveFrontEnd();
	      dirtyFlagB = false;
	      dirtyFlagA = false;
	      isShootPressed = false;

	    }

}
