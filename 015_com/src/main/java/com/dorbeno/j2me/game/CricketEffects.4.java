package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import game.ClipState;
import game.Dialog;
import game.Drawable;
import game.FontHolder;
import game.GameCanvas2;
import game.Panel;
import game.VecMath;

import javax.microedition.lcdui.Graphics;

public final class CricketEffects extends GameCanvas2 implements Drawable {
	private static final String[] directionNames = { "up", "left", "down", "right" };
	private static final String fielderPrefixes[] = { "fielder-medium-", "topdown-fielder-" };
	private static final String[] resultMessages = { "LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!" };
	private static ClipState batterFrames;
	private static ClipState batterImages;
	private static ClipState bowlerFrames[];
	private static ClipState ballSprites[];
	private static ClipState ballFrames;
	private static ClipState headerBarSprite;
	private static ClipState crowdSprite2;
	private static Panel hud;
	private static Dialog dialogBox;
	private static String messages[];
	private static int aiAimSpeed;
	public static CricketMatch matchState;
	private static int ballsBowled;
	private static int cameraMode;
	private static int bowlingTurn;
	private static String caption;
	private static int scorecardScreen;
	private static int activeMenu;
	private static int introStep;
	private static int resultStep;
	private static int endStep;
	private int tossChoice = 0;
	private int dragPosition;
	private int choiceA = 0;
	private boolean coinTossDone;
	private int animTimer = 0;
	private int battingChoice;
	private static int batterRuns;
	private static int deliveryType;
	private static int dismissalIndex;
	private static int accumulator;
	public static int[] ballDirection;
	private static int[] ballSpin;
	private static boolean ballInAir;
	private static int[][] fieldPositions;
	private static int[][] fieldTargets;
	private static final int FOV;
	private static int ballScreenPos[];
	private static int keeperZ[];
	private int headerHeight = 0;
	private static Panel captionRenderer;
	private static final int aimBaseX;
	private static final int aimScale;
	private static int timeScale;
	public static int frameDelta;
	private static int flags;
	private int labelOffsetX = 0;
	public static int currentView;
	private static boolean locked;
	private static int focusIndex;
	private static int focusOffset;
	private static int[] teamScores;
	public static boolean autoCamera;
	private static boolean ballReached;
	private static long lastTickTime;
	private boolean fielderLocked[] = null;
	private int keeperFielderIndex = -1;

	private void drawOverlay(Graphics graphics) {
		int cwx;

		Graphics gfx = graphics;
		CricketEffects self = this;
		int color = 5601109;

		int y;
		if ((y = hud.frame.y + hud.title.y - 2) < 0) {
			y = 0;
		}

		if (GameCanvas2.width / 3 - crowdSprite2.frameWidth(0) / 2 < 0) {
			cwx = -(-(GameCanvas2.width / 3 - crowdSprite2.frameWidth(0) / 2) << 16);
		} else {
			cwx = GameCanvas2.width / 3 - crowdSprite2.frameWidth(0) / 2 << 16;
		}
		// Eases the crowd sprite halfway toward its target each frame; with a target 40<<16 and a
		// current 0, the offset goes 20, 30, 35, 37.5 pixels and so on, never overshooting.
		self.labelOffsetX += cwx - self.labelOffsetX >> 1;
		// Shifting the magnitude and restoring the sign rounds toward zero, so -1.5 becomes -1
		// instead of the -2 an arithmetic shift would give.
		int posX = self.labelOffsetX < 0 ? -(-self.labelOffsetX >> 16) : self.labelOffsetX >> 16;
		crowdSprite2.draw(gfx, 0, posX, y - crowdSprite2.frameHeight(0));
		int x = cwx - self.labelOffsetX < 0
				? -(-(cwx - self.labelOffsetX) >> 16)
				: cwx - self.labelOffsetX >> 16;
		// The panel is drawn only once the sprite has settled within two pixels of its target, so
		// the box never appears over a sprite still sliding in.
		if (Math.abs(x) <= 2) {
			if (ClipState.clipDirty) {
				// Resets the clip to a region larger than the screen so the panel is not cut by a
				// clip left by an earlier sprite draw.
				gfx.setClip(0, 0, GameCanvas2.width << 1, GameCanvas2.height << 1);
				ClipState.clipDirty = false;
			}

			gfx.setColor(color);
			gfx.fillRect(
				hud.frame.x - 2,
				y,
				hud.frame.width + 2,
				hud.frame.height + 2);

			gfx.setColor(0);
			gfx.drawRect(
				hud.frame.x - 2,
				y,
				hud.frame.width + 2,
				hud.frame.height + 2);
			gfx.setColor(21760);
			gfx.drawRect(
				hud.frame.x - 1,
				y + 1,
				hud.frame.width,
				hud.frame.height + 2);

			// Taller than five label lines means the scrolling dialog is shown; shorter content
			// uses the plain HUD panel.
			if (hud.frame.height > FontHolder.label.height() * 5) {
				if (!isMatchScreen()) {
					MainMenuScreen.scrollScreen(dialogBox);
				}
				dialogBox.draw(gfx);
			} else {
				hud.draw(gfx);
			}
		}
	}

	@Override
	protected final void update() {
		int a;
		int b;

		// -1 marks "never ticked"; the first tick stamps a time one second ahead.
		if (lastTickTime == -1L) {
			lastTickTime = System.currentTimeMillis() + 1000L;
		}
		// While paused nothing advances, including frameDelta, so the last value stays in place.
		if (GameCanvas2.paused) {
			return;
		}

		// 16.16 fixed-point multiply of the frame time by the time scale
		a = Application.frameTime;
		// The sign test masks bit 27 (0x8000000), not bit 31, so it only matches true sign
		// disagreement while both values stay inside about ±2048.0 in 16.16; larger magnitudes
		// take the unsigned-looking branch.
		if (((a ^ timeScale) & 0x8000000) != 0) {
			frameDelta = -((int)((long)-a * timeScale >> 16));
		} else {
			frameDelta = (int)((long)a * timeScale >> 16);
		}

		flags++;
		if (activeMenu != 0) {
			return;
		}

		// A pending view switch counts down by the scaled frame time and fires once its delay goes
		// negative.
		if (focusIndex != -1 && (focusOffset -= frameDelta) < 0) {
			setView(focusIndex);
		}
		if (matchState.phase >= 4 && matchState.phase < 6 && !matchState.challengeFlag) {
			// 54613/65536 is about 0.833, and 131072 is 2.0, so the vertical aim moves about 2.4
			// times faster than the horizontal one.
			a = (int) ((long) Application.frameTime * 54613L >> 16);
			b = (int) ((long) Application.frameTime * 131072L >> 16);

			int mva;
			int step;
			int v3;
			int v4;
			if (matchState.fieldingSide) {
				// Speed is converted from a percentage: 50 becomes 0.5 in 16.16, and squaring
				// gives 0.25, so the AI aim slows quadratically with lower speed values.
				mva = CricketMatch.trackSpeeds[7];
				if (mva < 0)
					mva = -(-mva << 16);
				else
					mva <<= 16;
				mva /= 100;
				int scaled = (int) ((long) mva * mva >> 16);

				int r2 = (a ^ scaled) & 0x8000000;
				if (r2 != 0) {
					v3 = -((int) ((long) -a * scaled >> 16));
				}
				else {
					v3 = (int) ((long) a * scaled >> 16);
				}

				int r3 = (v3 ^ aiAimSpeed) & 0x8000000;
				 if (r3 != 0) {
					step = -((int) ((long) -v3 * aiAimSpeed >> 16));
				} else {
					step = (int) ((long) v3 * aiAimSpeed >> 16);
				}

				int r3b = (b ^ scaled) & 0x8000000;
				if (r3b != 0) {
					v4 = -((int) ((long) -b * scaled >> 16));
				} else {
					v4 = (int) ((long) b * scaled >> 16);
				}

				int absDiff = matchState.aimTargetX - matchState.aimX;
				if (absDiff < 0) {
					absDiff = -absDiff;
				}
				// Snapping when within one step stops the aim oscillating around the target; the
				// following moves then see equal values and do nothing.
				if (absDiff < step) {
					matchState.aimX = matchState.aimTargetX;
				}

				if (matchState.aimTargetX < matchState.aimX) {
					matchState.aimX -= step;
				}

				if (matchState.aimTargetX > matchState.aimX) {
					matchState.aimX += step;
				}

				int diffB = matchState.aimTargetY - matchState.aimY;
				if (diffB < 0) {
					diffB = -diffB;
				}
				if (diffB < v4) {
					matchState.aimY = matchState.aimTargetY;
				}

				if (matchState.aimTargetY < matchState.aimY) {
					matchState.aimY -= v4;
				}

				if (matchState.aimTargetY > matchState.aimY) {
					matchState.aimY += v4;
				}

			} else if (matchState.battingSide == 0 && !matchState.challengeFlag) {
				if ((GameCanvas2.keyState & 2) != 0) {
					matchState.aimX += a;
				}
				if ((GameCanvas2.keyState & 4) != 0) {
					matchState.aimX -= a;
				}
				if ((GameCanvas2.keyState & 1) != 0) {
					matchState.aimY += b;
				}
				if ((GameCanvas2.keyState & 8) != 0) {
					matchState.aimY -= b;
				}

			}

			// Aim is kept within 0.0 to 1.0 in 16.16 so the crease offset below stays inside the
			// camera scale.
			matchState.aimX =
				matchState.aimX < 0
					? 0
					: matchState.aimX > 65536
					? 65536
					: matchState.aimX;

			matchState.aimY =
				matchState.aimY < 0
					? 0
					: matchState.aimY > 65536
					? 65536
					: matchState.aimY;

			// Centring on 0.5 makes an aim of 0.5 land exactly on the bowling crease; the X offset
			// is inverted relative to Y.
			int offsetXScaled = 32768 - matchState.aimX;
			if (((offsetXScaled ^ CricketMatch.camScaleX) & 0x8000000) != 0) {
				offsetXScaled = -((int) ((long) -offsetXScaled * CricketMatch.camScaleX >> 16));
			} else {
				offsetXScaled = (int) ((long) offsetXScaled * CricketMatch.camScaleX >> 16);
			}

			int offsetYScaled = matchState.aimY - 32768;
			if (((offsetYScaled ^ CricketMatch.camScaleY) & 0x8000000) != 0) {
				offsetYScaled = -((int) ((long) -offsetYScaled * CricketMatch.camScaleY >> 16));
			} else {
				offsetYScaled = (int) ((long) offsetYScaled * CricketMatch.camScaleY >> 16);
			}

			int newBallX = CricketMatch.bowlingCrease[0] + offsetXScaled;
			int newBallY = CricketMatch.bowlingCrease[1] + offsetYScaled;

			if (matchState.ballPosition[0] != newBallX || matchState.ballPosition[1] != newBallY) {
				matchState.ballPosition[0] = newBallX;
				matchState.ballPosition[1] = newBallY;
			}
		}

		switch(matchState.phase) {
			case 0:
				// This is a release edge: the bit was held last frame and is not held now. The
				// other phases below fire on the press edge instead.
				if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.lastKeyState & 0x10) != 0) {
					if (introStep == 0) {
						introStep = introStep + 1;
					} else if (introStep == 1) {
						int v1 = CricketMatch.randomInt(0, messages.length - 1);
						showMessage(messages[v1]);
						introStep = introStep + 1;
					} else if (introStep == 2) {
						fillFieldRows(0);
						introStep = introStep + 1;
					} else if (introStep == 3) {
						tossChoice = 0;
						dragPosition = 0;
						animTimer = 0;
						coinTossDone = false;
						introStep = introStep + 1;
					} else if (introStep == 4) {
						if (dragPosition == 0) {
							dragPosition = 1;
							int v1 = CricketMatch.randomInt(0, 50);
							int startVal = 0;
							if (v1 < 25) {
								startVal = 0;
							} else {
								startVal = 1;
							}
							choiceA = startVal;
							// The second draw is independent of the first; randomInt(0,100) above
							// 50 gives 0, so 0 is slightly less likely than 1.
							v1 = CricketMatch.randomInt(0, 100);
							if (v1 > 50) {
								startVal = 0;
							} else {
								startVal = 1;
							}
							battingChoice = startVal;
						} else if (dragPosition == 2) {
							if (coinTossDone) {
								animTimer = 0;
								introStep = introStep + 1;
							} else {
								matchState.startInnings(battingChoice);
								// Skips step 5, which applies the player's own choice, and starts
								// the innings with the random choice.
								introStep = introStep + 2;
								matchState.setState(1);
							}
						}
					} else if (introStep == 5) {
						int v1;
						if (animTimer == 0) {
							v1 = 0;
						} else {
							v1 = 1;
						}
						matchState.startInnings(v1);
						introStep = introStep + 1;
						if (matchState.matchMode == 5) {
							matchState.setState(17);
						} else {
							matchState.setState(1);
						}
					}
				} else if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.lastKeyState & 0x10000) != 0) {
					if (introStep == 3 && keeperFielderIndex != -1) {
						int r7 = -1;
						int r6 = 0;
						int len = fielderLocked.length;

						// Finds the first unlocked fielder slot; if every slot is locked, the
						// keeper slot is unlocked rather than swapped.
						while (true) {
							if (r6 >= len) break;

							if (!fielderLocked[r6]) {
								r7 = r6;
								break;
							} else {
								r6++;
							}
						}

						if (r7 == -1) {
							fielderLocked[keeperFielderIndex] = false;
							selectNextRow();
						} else {
							int tmp = matchState.playerOrder[0][r7];
							matchState.playerOrder[0][r7] = matchState.playerOrder[0][keeperFielderIndex];
							matchState.playerOrder[0][keeperFielderIndex] = tmp;
							int top = keeperFielderIndex;
							// fillFieldRows resets the keeper index, so it is saved first and
							// restored afterwards to keep the selection.
							fillFieldRows(0);
							keeperFielderIndex = top;
						}
					}
				}
			break;
			case 2:
				if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.keyState & 0x10) != 0
					&& matchState.phaseTime > 65536) {
					matchState.setState(4);
				}
			break;
			case 4:
				if (matchState.battingSide != 1) {
					break;
				}
				if (ballsBowled != 2 || matchState.battingSideFlag != false) {
					break;
				}
				matchState.setState(5);
			break;
			case 5:
					int accumulatorValue;
					int product;
					int limit;

					if (deliveryType == 0 || deliveryType == 1) {
						if (deliveryType == 0) {
							// Delivery type 0 advances the batter animation at 2.0 per unit of
							// time and type 1 at 1.0.
							if (((frameDelta ^ 0x20000) & 0x8000000) != 0) {
								accumulatorValue = -(int) (-frameDelta * 131072L >> 16);
							} else {
								accumulatorValue = (int) (frameDelta * 131072L >> 16);
							}
						} else { // == 1
							if (((frameDelta ^ 0x10000) & 0x8000000) != 0) {
								accumulatorValue = -(int) ((long) -frameDelta << 16 >> 16);
							} else {
								accumulatorValue = (int)((long) frameDelta << 16 >> 16);
							}
						}

						int newAccumulator = accumulator + accumulatorValue;
						accumulator = newAccumulator;
						batterRuns = accumulator;

						int frameLimit = batterFrames.frameCount;
						// The frame count is turned into 16.16 so that accumulator times count,
						// shifted down, gives a frame index.
						int scaledLimit = frameLimit < 0 ? -(-frameLimit << 16) : ((frameLimit << 16));

						int xor = (batterRuns ^ scaledLimit) & 0x8000000;
						if (xor != 0) {
							batterRuns = -(int)((long) -batterRuns * scaledLimit >> 16);
						} else {
							batterRuns = (int)((long) batterRuns * scaledLimit >> 16);
						}

						batterRuns = batterRuns < 0 ? -(-batterRuns >> 16) : batterRuns >> 16;
						// Reaching frame 40 on type 0 resets the accumulator and switches batter
						// state; type 1 clamps at the last frame; any other value wraps around.
						if (batterRuns == 40 && deliveryType == 0) {
							accumulator = 0;
							setBatter(1, 1);
						} else if (deliveryType == 1) {
							limit = batterFrames.frameCount - 1;
							batterRuns = batterRuns < 0 ? 0 : batterRuns > limit ? limit : batterRuns;
						} else {
							// Wraps the index into 0..frameCount-1; a zero frame count would make
							// these loops never end.
							while (batterRuns < 0) {
								batterRuns += batterFrames.frameCount - 1 + 1;
							}
							while (batterRuns > batterFrames.frameCount - 1) {
								batterRuns -= batterFrames.frameCount - 1 + 1;
							}
						}
					} else {
						batterRuns = 0;
					}

					updateBatterMotion();

					if (matchState.battingSide == 1) {
						// A faster ball gives a smaller oscillation rate: the sway frequency is
						// aimBaseX plus the unused speed times aimScale.
						int v14 = 65536 - matchState.ballSpeed;
						if (((v14 ^ aimScale) & 0x8000000) != 0) {
							v14 = -(int)((long) -v14 * aimScale >> 16);
						} else {
							v14 = (int)((long) v14 * aimScale >> 16);
						}
						int v15 = aimBaseX + v14;
							if (cameraMode == 0) {
							int offset = matchState.phaseTime;
							if (((offset ^ v15) & 0x8000000) != 0) {
								offset = -(int)((long) -offset * v15 >> 16);
							} else {
								offset = (int)((long) offset * v15 >> 16);
							}
							// sin plus 1 gives 0..2, and the multiply by 0.5 (<<15>>16) maps it to
							// 0..1 for the bowler position.
							matchState.bowlerX = FixedMath.sin(offset) + 65536;

							product = matchState.bowlerX ^ 0x8000;
							if ((product & 0x8000000) != 0) {
								matchState.bowlerX = -((int)((long) -matchState.bowlerX << 15 >> 16));
							} else {
								matchState.bowlerX = (int)((long) matchState.bowlerX << 15 >> 16);
							}
						} else if (cameraMode == 1) {
							int offset = matchState.phaseTime;
							if (((offset ^ v15) & 0x8000000) != 0) {
								offset = -(int)((long) -offset * v15 >> 16);
							} else {
								offset = (int)((long) offset * v15 >> 16);
							}
							matchState.bowlerY = FixedMath.sin(offset) + 65536;

							product = matchState.bowlerY ^ 0x8000;
							if ((product & 0x8000000) != 0) {
								matchState.bowlerY = -((int)((long) -matchState.bowlerY << 15 >> 16));
							} else {
								matchState.bowlerY = (int)((long) matchState.bowlerY << 15 >> 16);
							}
						}
					}

					if (matchState.battingSideFlag) {
						// Steps at 0.5 per unit of frame time toward the target, snapping when
						// closer than one step.
						product = (int)((long) Application.frameTime * 32768 >> 16); // speed
						int dx = matchState.bowlerX - matchState.bowlerTargetX; // dx
						if (dx < 0) {
							dx = -dx;
						}
						if (dx < product) {
							matchState.bowlerX = matchState.bowlerTargetX;
						}

						int dy = matchState.bowlerY - matchState.bowlerTargetY; // dy
						if (dy < 0) {
							dy = -dy;
						}
						if (dy < product) {
							matchState.bowlerY = matchState.bowlerTargetY;
						}

						if (matchState.bowlerX < matchState.bowlerTargetX) {
							matchState.bowlerX += product;
						}
						if (matchState.bowlerX > matchState.bowlerTargetX) {
							matchState.bowlerX -= product;
						}
						if (matchState.bowlerY < matchState.bowlerTargetY) {
							matchState.bowlerY += product;
						}
						if (matchState.bowlerY > matchState.bowlerTargetY) {
							matchState.bowlerY -= product;
						}

						matchState.bowlerX = matchState.bowlerX < 0
							? 0
							: matchState.bowlerX > 65536
							? 65536
							: matchState.bowlerX;
						matchState.bowlerY = matchState.bowlerY < 0
							? 0
							: matchState.bowlerY > 65536
							? 65536
							: matchState.bowlerY;
					}
					updateBallPosition();

				break;
			case 6:
				updateBatterMotion();
				break;
			case 7:
				if (matchState.hitDirection != 0) {
					updateFielderMotion();
					updateBatterMotion();
					break;
				}
			case 8:
				// Case 7 falls through here when hitDirection is 0, so this guard keeps the wicket
				// check to phase 8 only.
				if (matchState.phase == 8) {
					int wicketTargetY = CricketMatch.wicketTarget[1] - 65536;
					int stumpMinY = CricketMatch.stumpMinY[1];
					int ballPosY = matchState.ballPos[1];

					if (stumpMinY <= wicketTargetY && ballPosY >= wicketTargetY) {
						// Time for the ball to reach the wicket line, in 16.16; a zero Y velocity
						// would throw ArithmeticException.
						int t = (int)(((long) (CricketMatch.wicketTarget[1] - ballPosY) << 16) / matchState.ballVel[1]);
						int deltaX;
						if (((t ^ matchState.ballVel[0]) & 0x8000000) != 0) {
							deltaX = -((int)((long) -t * matchState.ballVel[0] >> 16));
						} else {
							deltaX = (int)((long) t * matchState.ballVel[0] >> 16);
						}
						int predictedX = matchState.ballPos[0] + deltaX;
						int diff = predictedX - CricketMatch.wicketTarget[0];
						if (diff < 0) {
							diff = -diff;
						}

						// The keeper dives only when the predicted crossing misses the wicket
						// centre by more than 0.9 units; the side is chosen from the sign.
						if (diff > FixedMath.parse("0.9")) {
							if (predictedX > CricketMatch.wicketTarget[0]) {
								setKeeper(1, 1);
							} else {
								setKeeper(0, 1);
							}
						}
						ballReached = true;
					}
				}
			// Phases 7 (with no hit direction) and 8 both fall through into this shared update.
			case 9:
				clampView(matchState.ballPos);
				updateBalls();
				updateFielderMotion();
				updateBatterMotion();
				updateKeeperMotion();
				a = matchState.shotVector[0];
				// The stump screen position is refreshed only when the shot's X component is at
				// least 16/65536 in size.
				if (!(a > -16) || !(a < 16)) {
					VecMath.transformPoint(ballScreenPos, matchState.stumpsOwn);
					a = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
					ballScreenPos[0] = a;

					a = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
					ballScreenPos[1] = a;
				}
				break;
			case 11:
				if (matchState.shotPower > 49152 || matchState.fieldingSide) {
					clampView(matchState.ballPos);
				}

				if (matchState.ballOutcome == 6) {
					dismissalIndex = 4;
				} else if (matchState.ballOutcome == 7) {
					dismissalIndex = 5;
				} else if (matchState.ballOutcome == 1 || matchState.ballOutcome == 3) {
					dismissalIndex = 1;
				} else if (matchState.ballOutcome == 2) {
					dismissalIndex = 2;
				}

				updateBalls();
				if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.keyState & 0x10) != 0) {
					if (!matchState.restoreNeeded) {
						if (matchState.inningsOver) {
							matchState.setState(13);
						} else {
							matchState.setState(1);
						}
					} else {
						matchState.setState(15);
					}
				}
				break;
			case 13:
				if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.keyState & 0x10) != 0) {
					if (endStep == 0) {
						a = 1;
						if (matchState.battingSide == 1) {
							a = 0;
						}
						fillBowlingStats(a);
						endStep = endStep + 1;
					} else if (endStep == 1) {
						endStep = endStep + 1;
						layoutPlayfield();
					} else if (endStep != 2) {
						endStep = endStep + 1;
						matchState.setState(14);
					} else {
						endStep = endStep + 1;
					}
				}
				break;
			case 15:
				if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.keyState & 0x10) != 0) {
					if (resultStep == 0) {
						fillBattingStats(1);
						resultStep = resultStep + 1;
						break;
					} else if (resultStep == 1) {
						fillBowlingStats(0);
						resultStep = resultStep + 1;
						break;
					} else if (resultStep == 2) {
						fillBowlingStats(1);
						resultStep = resultStep + 1;
						break;
					} else if (resultStep == 3) {
						layoutPlayfield();
						resultStep = resultStep + 1;
						break;
					} else {

						boolean v5;
						boolean v6;

						a = matchState.currentMatch;
						v6 = false;
						// A result of 2 in knockout mode ends the run before any lineup outcome is
						// considered.
						if (matchState.matchMode == 4 && matchState.matchResults[a] == 2) {
							v6 = true;
						}

						v5 = matchState.advanceLineup();
						if (v6) {
							showDialog("YOU WERE KNOCKED OUT!");
							matchState.idleTimer = 3000;
						} else {
							if (!v5) {

								if (matchState.matchMode == 4) {
									showDialog("YOU WON THE TOURNAMENT!");
								} else if (matchState.matchMode == 3) {
									// series
									if (matchState.matchResults[0] == 1 && matchState.matchResults[1] == 1) {
										showDialog("YOU WON THE SERIES!");
									} else {
										showDialog("YOU LOST! ");
									}
								} else if (matchState.matchMode != 3
									&& matchState.matchMode != 4
									&& matchState.matchResults[0] == 1) {
									showDialog("YOU WON! ");
								} else {
									showDialog("YOU LOST! ");
								}
								matchState.idleTimer = 3000;
							} else {
								matchState.setState(0);
							}
						}
						resultStep  = resultStep + 1;
					}
					break;
				}
				break;
			case 16:
				updateBalls();
				updateBatterMotion();
				updateKeeperMotion();
				a = matchState.shotVector[0];
				if (!(a > -16) || !(a < 16)) {
					VecMath.transformPoint(ballScreenPos, matchState.stumpsOwn);
					a = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
					ballScreenPos[0] = a;
					a = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
					ballScreenPos[1] = a;
				}
				if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.keyState & 0x10) != 0) {
					matchState.setState(18);
				}
				break;
			case 17:
				if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.keyState & 0x10) != 0) {
					if (bowlingTurn == 0) {
						if (matchState.battingSide == 0) {
							showScreen(scorecardScreen);
						} else {
							matchState.setState(1);
						}
						bowlingTurn = bowlingTurn + 1;
					} else {
						matchState.setState(1);
					}
				}
			break;
			case 18:
				if (((GameCanvas2.keyState ^ GameCanvas2.lastKeyState) & GameCanvas2.keyState & 0x10) != 0) {
					matchState.setState(2);
				}
			break;
			default:
			break;
		}
		matchState.update();
	}


	public static void setView(int index) {
		int v1;

		// While locked, neither immediate nor pending view changes are taken.
		if (locked) {
			return;
		}
		v1 = index;
		if (currentView != v1) {
			loadCamera(v1);
			VecMath.buildMatrix(
				fieldPositions,
				VecMath.cameraData[v1][3],
				VecMath.cameraData[v1][0],
				VecMath.cameraData[v1][1],
				VecMath.cameraData[v1][2]);
			VecMath.buildProjection(
				fieldTargets,
				VecMath.cameraPos[v1],
				VecMath.cameraTarget[v1],
				VecMath.cameraZoom[v1],
				FOV);
			VecMath.multiplyMatrix(
				fieldPositions,
				fieldTargets,
				VecMath.cameraData[v1][3],
				VecMath.cameraPos[v1]);

			ballDirection[0] = VecMath.cameraData[v1][3][0];
			ballDirection[1] = VecMath.cameraData[v1][3][1];
			ballDirection[2] = VecMath.cameraData[v1][3][2];
			ballSpin[0] = VecMath.cameraData[v1][2][0];
			ballSpin[1] = VecMath.cameraData[v1][2][1];
			ballSpin[2] = VecMath.cameraData[v1][2][2];
			currentView = v1;
			// Every view except 0 is treated as ball-in-air.
			ballInAir = v1 != 0;

			if (matchState.ballIndex != -1) {
				int shotState = CricketMatch.classifyDirection(
					matchState.stumpPositions[matchState.ballIndex],
					matchState.shotVector);
				setShot(1, shotState);
			} else {
				setShot(0, 0);
			}
		}

		// Any call clears a pending switch, even when the view is already current.
		focusIndex = -1;
		focusOffset = 0;
	}

	public static void setPending(int view, int delay) {
		if (locked) {
			return;
		}
		focusIndex = view;
		focusOffset = delay;
	}

	private static boolean isInView(int view, int[] point) {
		int screenX;
		int screenY;
		VecMath.buildMatrix(fieldPositions, VecMath.cameraData[view][3], VecMath.cameraData[view][0], VecMath.cameraData[view][1], VecMath.cameraData[view][2]);
		VecMath.buildProjection(fieldTargets, VecMath.cameraPos[view], VecMath.cameraTarget[view], VecMath.cameraZoom[view], FOV);
		VecMath.multiplyMatrix(fieldPositions, fieldTargets, VecMath.cameraData[view][3], VecMath.cameraPos[view]);
		VecMath.multiplyMatrix(fieldPositions, fieldTargets, VecMath.cameraData[view][3], VecMath.cameraPos[view]);
		VecMath.transformPoint(teamScores, point);
		if (teamScores[0] < 0) {
			screenX = -(-teamScores[0] >> 16);
		} else {
			screenX = teamScores[0] >> 16;
		}
		if (teamScores[1] < 0) {
			screenY = -(-teamScores[1] >> 16);
		} else {
			screenY = teamScores[1] >> 16;
		}
		// A 32-pixel margin each side counts as outside the view so the point is not tracked at
		// the screen edge.
		if (screenX <= 32 || screenX >= GameCanvas2.width - 32 || screenY <= 0 || screenY >= GameCanvas2.height) {
			return false;
		} else {
			return true;
		}
	}

	private static void clampView(int[] point) {
		if (locked) {
			return;
		}
		if (!isInView(currentView, point) && autoCamera) {
			// Tries views upward until one contains the point, stopping at 2; currentView is reset
			// so setView rebuilds even when the view is the same.
			int view = currentView == -1 ? 0 : currentView;
			// try the next views until one shows the point
			while (!isInView(view, point) && view < 3) {
				view++;
			}
			if (view > 2) {
				view = 2;
			}
			currentView = -1;
			setView(view);
		}
	}

	private static void updateBallPosition() {
		int offsetX = matchState.bowlerX - 32768;
		if (((offsetX ^ CricketMatch.keeperScaleX) & 0x8000000) != 0) {
			offsetX = -(int)((long) -offsetX * CricketMatch.keeperScaleX >> 16);
		} else {
			offsetX = (int)((long) offsetX * CricketMatch.keeperScaleX >> 16);
		}

		matchState.deliveryPoint[0] = offsetX;

		// Both axes are centred on 0.5 before scaling; Y is then offset by the keeper's base
		// position.
		int offsetY = matchState.bowlerY - 32768;
		if (((offsetY ^ CricketMatch.keeperScaleY) & 0x8000000) != 0) {
			offsetY = -(int)((long) -offsetY * CricketMatch.keeperScaleY >> 16);
		} else {
			offsetY = (int)((long) offsetY * CricketMatch.keeperScaleY >> 16);
		}

		matchState.deliveryPoint[1] = CricketMatch.keeperOffsetY + offsetY;

		VecMath.transformPoint(keeperZ, matchState.deliveryPoint);
	}

	private static void drawCaption(Graphics graphics) {
		if (caption != null) {
			captionRenderer.draw(graphics);
		}
	}

	private void drawHeader(Graphics graphics, String text) {
		if (headerBarSprite != null) {
			headerBarSprite.draw(graphics, 0, 0, 0);
		} else {
			boolean bl = ClipState.clipDirty;
			if (true == bl) {
				graphics.setClip(0, 0, GameCanvas2.width << 1, GameCanvas2.height << 1);
				ClipState.clipDirty = false;
			}
			int color = 1916509;
			graphics.setColor(color);
			graphics.fillRect(0, 0, GameCanvas2.width, FontHolder.label.height());
		}
		// Centres the label vertically within headerHeight; the subtraction happens before the
		// shift.
		_drawText(graphics, FontHolder.label, text, headerHeight - FontHolder.label.height() >> 1);
	}
}
