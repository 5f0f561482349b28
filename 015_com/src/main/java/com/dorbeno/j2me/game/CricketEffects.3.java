package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import game.ClipState;
import game.DialogBox;
import game.Drawable;
import game.FontHolder;
import game.GameCanvas2;
import game.Hud;
import game.SoundManager;
import game.TextFont;
import game.VecMath;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

public final class CricketEffects extends GameCanvas2 implements Drawable {
	private static final String[] DIRECTION_NAMES = { "up", "left", "down", "right" };
	private static final String[] FIELDER_PREFIXES = { "fielder-medium-", "topdown-fielder-" };
	private static final String[] BOWLER_ACTIONS = { "stand", "run", "throw" };
	private static final String[] keeperAnimNames = { "keeper-diveleft", "keeper-diveright", "keeper-hold" };
	private static final String[] UMPIRE_ANIMATIONS = { "umpire-idle", "umpire-out", "umpire-out", "umpire-wide", "umpire-four", "umpire-six" };
	private static final String[] RESULT_TEXTS = { "LBW!", "OUT!", "OUT - LBW!", "WIDE!", "FOUR!", "SIX!" };

	private static ClipState batterFrames;
	private static ClipState batsmanSprite;
	private static ClipState ballFrames;
	private static ClipState coinFont;
	private static ClipState bowlerSprite;

	private static Image pitchImage;

	private static ClipState[] batterAnims;
	private static ClipState[][][] animationFrames;
	private static ClipState[] dismissalSprites;
	private static Hashtable spriteCache;
	private static ClipState aimSprite;
	private static ClipState bannerSprite;
	private static Hud hud;
	private static DialogBox dialogBox;

	private static TextFont cachedRectA;
	private static TextFont cachedRectB;
	private static TextFont bannerFont;
	private static int shotInput;
	public static CricketMatch matchState;

	private static int ballsBowled;
	private static int cameraMode;
	private static int bowlingTurn;
	private static int ballSpeed;
	private static int activeMenu;
	private static int introStep;
	private static int endStep;
	private static int deliveryType;

	private int dragPosition;
	private int choiceA = 0;
	private int animTimer = 0;

	private static int batterRuns;
	private static int batFrame;
	private static int actionPhase;
	private static int ballFrame;
	private static int ballPhase;
	private static int bowlFrame;
	private static int ballSpriteIndex;
	private static int dismissalIndex;
	private static int bowlerReady;
	private static int aimIndex;
	private static int animTick;
	private static int accumulator;
	private static int runTimer;
	private static int overTimer;
	private static int inningsTimer;
	private static int[][] pitchTargets;
	private static int[] batterPos;
	private static int[] bowlerPos;
	private static int[] ballVelocity;
	public static int[] ballDirection;
	private static int[] cameraBounds;
	private static int[] ballScreenPos;
	private static String[] batsmanCommentary;
	private static String[] batsmanOptions;

	private PlayerStatsBuffer playerStats = new PlayerStatsBuffer();
	private int headerHeight = 0;
	private int defaultTopColour = 34816;
	private int defaultBottomColour = 5601109;
	private int defaultAccentColour = 13387305;
	private static boolean ballInFlight;
	private int[] batterScores = new int[3];
	public static int frameDelta;
	private int labelOffsetX = 0;
	public static int battingSide;
	public static boolean ballInFlight2;
	private int labelSlideOffset = 0;
	private String[] headerRow = null;
	private String[] cellTexts = null;
	private boolean[] fielderLocked = null;
	private int rowCount = 1;
	private int activeTopColour = 34816;
	private int activeBottomColour = 5601109;
	private int activeAccentColour = 13387305;

	private void layoutPlayfield() {
		// Set up viewport dimensions for graph panel
		this.playerStats.bounds.height = (short) (3 * GameCanvas2.screenWidth / 4);
		this.playerStats.bounds.width = (short) GameCanvas2.screenWidth;
		this.playerStats.bounds.x = 0;
		// Centres the graph vertically, then lifts it 15 scaled pixels to leave room for the
		// legend below.
		this.playerStats.bounds.y = (short) ((GameCanvas2.screenHeight - this.playerStats.bounds.height >> 1) - GameCanvas2.scale(15));

		int[][] byTeam = new int[2][];

		// Format: [colour, startX, startY, x1, y1, x2, y2, ...], points in 16.16 fixed point
		int numBatters = (matchState.ballCount[0] + 5) / 6;
		// One x,y pair per over after the three header slots; with 13 balls numBatters is 3, so
		// the array holds 9 ints.
		byTeam[0] = new int[(numBatters << 1) + 3];
		byTeam[0][0] = 8947967;
		byTeam[0][1] = 0;
		byTeam[0][2] = 0;

		// Starts the y range at 5 runs in 16.16, so an innings with almost no runs still gets a
		// usable scale.
		int maxY = 327680;
		// Rounds the over count up to an even number and converts to 16.16; 3 overs becomes 4, or
		// 262144.
		int maxX = (numBatters + 1) / 2 << 1 < 0 ? -(-((numBatters + 1) / 2 << 1) << 16) : (numBatters + 1) / 2 << 1 << 16;
		int cumulativeRuns = 0;

		// Cumulative runs per over for the first team
		for (int batter = 0; batter < numBatters; batter++) {
			cumulativeRuns += matchState.overRuns[0][batter];
			// The int-to-16.16 conversion is written to shift the magnitude and restore the sign,
			// so negative values convert symmetrically.
			byTeam[0][(batter << 1) + 3] = batter + 1 < 0 ? -(-(batter + 1) << 16) : batter + 1 << 16;
			byTeam[0][(batter << 1) + 4] = cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16;
			maxY = maxY > (cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16) ? maxY
					: cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16;
		}

		int numBowlers = (matchState.ballCount[1] + 5) / 6;
		byTeam[1] = new int[(numBowlers << 1) + 3];
		byTeam[1][0] = 16746615;
		byTeam[1][1] = 0;
		byTeam[1][2] = 0;

		// The x axis covers the longer of the two innings, rounded up to an even number of overs
		int xScale = (numBowlers + 1) / 2 << 1 < 0 ? -(-((numBowlers + 1) / 2 << 1) << 16) : (numBowlers + 1) / 2 << 1 << 16;
		if (xScale > maxX) {
			maxX = xScale;
		}
		cumulativeRuns = 0;

		// Cumulative runs per over for the second team
		for (int bowler = 0; bowler < numBowlers; bowler++) {
			cumulativeRuns += matchState.overRuns[1][bowler];
			byTeam[1][(bowler << 1) + 3] = bowler + 1 < 0 ? -(-(bowler + 1) << 16) : bowler + 1 << 16;
			byTeam[1][(bowler << 1) + 4] = cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16;
			maxY = maxY > (cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16) ? maxY
					: cumulativeRuns < 0 ? -(-cumulativeRuns << 16) : cumulativeRuns << 16;
		}

		// Tick spacing along the x axis
		this.playerStats.tickStepX = 131072;

		// The y axis is split into eight steps, each rounded up to a whole number
		int yTicks = 524288;
		// Divides the highest point by 8 in 16.16; a maximum of 37 runs gives a step of 4.625 runs
		// before rounding.
		int yStep = (int) (((long) maxY << 16) / yTicks);
		// Any fractional part pushes the step up to the next whole run, so 4.625 becomes 5 and
		// eight steps reach 40, which covers 37.
		if ((yStep < 0 ? -yStep & 0xffff : yStep & 0xffff) != 0) {
			yStep = 65536 + (yStep < 0 ? -(-yStep & ~0xffff) : yStep & ~0xffff);
		}
		// Guards a zero step so the tick spacing is never zero even when maxY is zero.
		if (yStep == 0) {
			yStep = 65536;
		}
		this.playerStats.tickStepY = yStep;
		// The visible y maximum is step times eight, which is always at least maxY after the
		// rounding above.
		int yMaxValue = ((yStep ^ yTicks) & 0x8000000) != 0 ? -(int) ((long) -yStep * yTicks >> 16)
				: (int) ((long) yStep * yTicks >> 16);

		this.playerStats.setSeries(FontHolder.defaultFont, byTeam);
		// Series must be set before the range so the range applies to the new data.
		this.playerStats.setRange(0, maxX, 0, yMaxValue);

		// Create legend labels for the two series
		String[] seriesLabels = new String[2];
		seriesLabels[0] = CricketMatch.teamNames[matchState.firstTeam];
		seriesLabels[1] = CricketMatch.teamNames[matchState.secondTeam];

		// Set up legend
		this.playerStats.legendLabels = seriesLabels;
		this.playerStats.showLegend = true;

		// Position legend at bottom
		this.playerStats.legendY = this.playerStats.bounds.y + this.playerStats.bounds.height + GameCanvas2.scale(6);
	}

	public final void handleAction(int action) {
		if (GameApp.deviceMode == 2) {
			GameCanvas2.flags &= -17;
		}
		switch (action) {
			case 0:
				setView(2);
				labelSlideOffset = 0;
				if (matchState.gameMode == 4) {
					introStep = 0;
					this.headerRow = batsmanOptions;
					this.activeTopColour = this.defaultTopColour;
					this.activeBottomColour = this.defaultBottomColour;
					this.activeAccentColour = this.defaultAccentColour;

					int pairOffset = matchState.fixtureIndex;
					// Number of fixtures listed in this round is chosen by the fixture index: 4
					// from index 0, 2 from index 4, 1 from index 6, otherwise none.
					int iterationBound = (matchState.fixtureIndex == 0) ? 4 : (matchState.fixtureIndex == 4) ? 2 : (matchState.fixtureIndex == 6) ? 1 : 0;
					// Cells are stored column-major by row: first all home codes, then all "vs",
					// then all away codes, each block iterationBound long.
					this.cellTexts = new String[iterationBound * batsmanOptions.length];

					int col = 0;
					while (col < iterationBound) {
						this.cellTexts[iterationBound * 0 + col] = CricketMatch.teamCodes[matchState.fixtures[pairOffset + col][0]];
						col++;
					}
					col = 0;
					while (col < iterationBound) {
						this.cellTexts[iterationBound * 1 + col] = "vs";
						col++;
					}
					col = 0;
					while (col < iterationBound) {
						this.cellTexts[iterationBound * 2 + col] = CricketMatch.teamCodes[matchState.fixtures[pairOffset + col][1]];
						col++;
					}
					this.rowCount = iterationBound;
					// layout must run before fielderLocked is cleared because the clearing loop
					// indexes rows up to rowCount.
					layout();
					int col2 = 0;
					while (col2 < iterationBound) {
						this.fielderLocked[col2] = false;
						col2++;
					}
					return;
				}
				if (matchState.gameMode == 3) {
					introStep = 0;
					this.headerRow = batsmanCommentary;
					this.cellTexts = new String[batsmanCommentary.length * 3];
					this.activeTopColour = this.defaultTopColour;
					this.activeBottomColour = this.defaultBottomColour;
					this.activeAccentColour = this.defaultAccentColour;
					// The three teams shown are both sides of the first fixture and the away side
					// of the second.
					this.batterScores[0] = matchState.fixtures[0][0];
					this.batterScores[1] = matchState.fixtures[0][1];
					this.batterScores[2] = matchState.fixtures[1][1];
					this.cellTexts[0] = CricketMatch.teamNames[this.batterScores[0]];
					this.cellTexts[1] = CricketMatch.teamNames[this.batterScores[1]];
					this.cellTexts[2] = CricketMatch.teamNames[this.batterScores[2]];

					for (int t = 0; t < 3; t++) {
						int count = 0;
						// Only fixtures already played count, bounded by whichever of fixtureCount
						// and fixtureIndex is smaller.
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							if (matchState.fixtures[m][0] == this.batterScores[t] || matchState.fixtures[m][1] == this.batterScores[t]) {
								count++;
							}
						}
						this.cellTexts[t + 3] = "" + count;
					}

					for (int t = 0; t < 3; t++) {
						int count = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							// A result of 1 counts as a win for the first-listed team and 2 as a
							// win for the second; the losses block below swaps them.
							if ((matchState.fixtures[m][0] == this.batterScores[t] && matchState.fixtureResults[m] == 1)
									|| (matchState.fixtures[m][1] == this.batterScores[t] && matchState.fixtureResults[m] == 2)) {
								count++;
							}
						}
						this.cellTexts[t + 6] = "" + count;
					}

					for (int t = 0; t < 3; t++) {
						int count = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							if ((matchState.fixtures[m][0] == this.batterScores[t] && matchState.fixtureResults[m] == 2)
									|| (matchState.fixtures[m][1] == this.batterScores[t] && matchState.fixtureResults[m] == 1)) {
								count++;
							}
						}
						this.cellTexts[t + 9] = "" + count;
					}

					for (int t = 0; t < 3; t++) {
						int totalRuns = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							if (matchState.fixtures[m][0] == this.batterScores[t]) {
								totalRuns += matchState.fixtureRuns[m][0];
							} else if (matchState.fixtures[m][1] == this.batterScores[t]) {
								totalRuns += matchState.fixtureRuns[m][1];
							}
						}
						this.cellTexts[t + 12] = "" + totalRuns;
					}

					for (int t = 0; t < 3; t++) {
						int totalRuns = 0;
						int totalOvers = 0;
						int limit = matchState.fixtureCount < matchState.fixtureIndex ? matchState.fixtureCount : matchState.fixtureIndex;
						for (int m = 0; m < limit; m++) {
							if (matchState.fixtures[m][0] == this.batterScores[t]) {
								totalRuns += matchState.fixtureRuns[m][0];
								totalOvers += matchState.fixtureBalls[m][0];
							} else if (matchState.fixtures[m][1] == this.batterScores[t]) {
								totalRuns += matchState.fixtureRuns[m][1];
								totalOvers += matchState.fixtureBalls[m][1];
							}
						}
						// Runs per over in 16.16 fixed point
						int avg = 0;
						if (totalOvers > 0) {
							// Runs per over: balls are converted to overs by dividing by 6 in
							// 16.16, so 30 runs from 36 balls gives 5.0. Zero balls leaves the
							// average at 0.
							avg = (int) (((long) (totalRuns < 0 ? -(-totalRuns << 16) : totalRuns << 16) << 16)
									/ (int) (((long) (totalOvers < 0 ? -(-totalOvers << 16) : totalOvers << 16) << 16) / 393216L));
						}
						this.cellTexts[t + 15] = FixedPoint.format(avg, 1);
					}

					this.rowCount = 3;
					layout();
					int row = 0;
					while (row < 3) {
						this.fielderLocked[row] = false;
						row++;
					}
					return;
				}
				if (matchState.gameMode == 5) {
					introStep = 5;
					return;
				}
				introStep = 1;
				return;
			case 1:
				dismissalIndex = -1;
				if (matchState.getBatterIndex() != -1 && matchState.getBowlerIndex() != -1) {
					if (matchState.getNextBatterIndex() == -1) {
						selectNextBatter();
						showSelection();
						return;
					}
					// With both players chosen and a next batter present, falls through past the
					// switch with nothing else to do.
					break;
				}
				selectPlayers();
				return;
			case 3:
				return;
			case 4:
				return;
			case 10:
				return;
			case 11:
				// A swing still at or below 0.75 that is not active ends here without following
				// the hit.
				if (matchState.swingProgress <= 49152 && !matchState.swingActive) {
					break;
				}
				followHit(matchState.hitVector);
				return;
			case 14:
				return;
			case 15:
				setView(2);
				if (matchState.gameMode == 1 || matchState.gameMode == 5) {
					endStep = 5;
				} else {
					fillStatsRows(0);
					endStep = 0;
				}
				return;
			case 16:
				return;
			case 17:
				if (matchState.playerSide == 0) {
					showMessage("Batting\n\nBatting is about keeping your eyes on the ball's line and length, timing and choice of stroke.\n\nIn the Practice Nets use the 'Deliveries' table to let the bowler know what kind of bowls you would like to receive.");
				} else {
					showMessage("Bowling\n\nBowling is as much about strategy as it is about good technique. Whether you're a Spin or Fast Bowler, try and vary your bowls and make the batsman play a certain way. A predictable bowler will be hit all over the ground!");
				}
				bowlingTurn = 0;
				return;
			case 18:
				if (matchState.tipIndex != 0) {
					if (matchState.playerSide != 0) {
						matchState.requestPhase(2);
						return;
					} else {
						showMessage(CricketMatch.tipTexts[matchState.tipIndex]);
						return;
					}
				}
				matchState.requestPhase(2);
				return;
			case 2:
				batterRuns = 0;
				batFrame = 0;
				bowlerReady = 0;
				cameraMode = 0;
				ballsBowled = 0;
				// Minus one in 16.16, used as the starting ball speed value.
				ballSpeed = -65536;
				setBowler(11, 0);
				setFielder(14, 0);
				setShot(0, 0);
				setKeeper(2, 0);
				setView(0);
				ballInFlight2 = false;
				VecMath.copy(cameraBounds, matchState.viewBounds);
				VecMath.copy(ballScreenPos, matchState.ballStart);
				// Ball start is held in 16.16; the screen position keeps only the integer part,
				// truncated toward zero.
				ballScreenPos[0] = ballScreenPos[0] < 0 ? -(-ballScreenPos[0] >> 16) : ballScreenPos[0] >> 16;
				ballScreenPos[1] = ballScreenPos[1] < 0 ? -(-ballScreenPos[1] >> 16) : ballScreenPos[1] >> 16;
				updateBallPosition();
				dismissalIndex = -1;
				ballInFlight = false;
				resetBalls();
				SoundManager.requestStop(1);
				SoundManager.requestStop(0);
				SoundManager.preparePlayer(1, 0);
				return;
			case 5:
				batterRuns = 0;
				batFrame = 0;
				runTimer = 0;
				overTimer = 0;
				accumulator = 0;
				setBatter(0, 1);
				return;
			case 6:
				batFrame = 0;
				runTimer = 0;
				return;
			case 7: {
				if (matchState.keeperAction != 0) {
					if (matchState.keeperAction == 2) {
						setKeeper(0, 1);
					} else if (matchState.keeperAction == 3) {
						setKeeper(1, 1);
					}
				}
				// Release is half a time unit before the ball arrives; if the keeper acts later,
				// the timer starts ahead by the difference.
				int releaseTime = matchState.ballTime - 32768;
				if (releaseTime < matchState.keeperTime) {
					inningsTimer = matchState.keeperTime - releaseTime;
					return;
				}
				inningsTimer = 0;
				return;
			}
			case 8:
				if (matchState.deliveryResult == 3) {
					resetBalls();
					bowlerReady = 1;
					animTick = 0;
					int row = 0;
					// For deliveryResult 3, the two pitch targets get random x, y and z ranges in
					// 16.16, each row with a slightly shifted x range.
					pitchTargets[row][0] = CricketMatch.randomInt(-131072, 65536);
					pitchTargets[row][1] = CricketMatch.randomInt(131072, 196608);
					pitchTargets[row][2] = CricketMatch.randomInt(131072, 262144);
					int row2 = 1;
					pitchTargets[row2][0] = CricketMatch.randomInt(-65536, 131072);
					pitchTargets[row2][1] = CricketMatch.randomInt(131072, 196608);
					pitchTargets[row2][2] = CricketMatch.randomInt(131072, 262144);
					batterPos[0] = 0;
					batterPos[1] = 0;
					bowlerPos[0] = CricketMatch.randomInt(-33554432, 33554432);
					bowlerPos[1] = CricketMatch.randomInt(-33554432, 33554432);
					ballVelocity[0] = CricketMatch.randomInt(-524288, 524288);
					ballVelocity[1] = CricketMatch.randomInt(-524288, 524288);
					ballVelocity[2] = CricketMatch.randomInt(-524288, 524288);
				}
				inningsTimer = 0;
				// Maps the delivery result to the dismissal effect shown; results not listed leave
				// dismissalIndex unchanged.
				if (matchState.deliveryResult == 3) {
					dismissalIndex = 1;
					return;
				} else if (matchState.deliveryResult == 2) {
					dismissalIndex = 2;
					return;
				} else if (matchState.deliveryResult == 5) {
					dismissalIndex = 3;
					return;
				} else {
					return;
				}
			case 13:
				deliveryType = 0;
				fillStatsRows((matchState.playerSide == 0) ? 0 : 1);
				return;
			default:
				break;
		}
	}

	// Advances the batsman's swing frame and the running bowler's frame
	private static void updateBatterMotion() {
		if ((matchState.phase <= 11 || matchState.phase == 16) && (batFrame > 0 || actionPhase == 11) && batsmanSprite != null) {
			if (actionPhase == 11) {
				// Multiplies the swing angle by 8 in 16.16, so the swing is spread across up to
				// eight frames plus one.
				int scaledAngle = ((matchState.swingAngle ^ 0x80000) & 0x8000000) != 0
						? -(int) (-matchState.swingAngle * 524288L >> 16)
						: (int) (matchState.swingAngle * 524288L >> 16);
				batFrame = (scaledAngle < 0 ? -(-scaledAngle >> 16) : scaledAngle >> 16) + 1;

				// Wraps the frame into 0..frameCount-1 so an out-of-range angle still picks a
				// valid frame.
				while (batFrame < 0) {
					batFrame += batsmanSprite.frameCount - 1 + 1;
				}
				while (batFrame > batsmanSprite.frameCount - 1) {
					batFrame -= batsmanSprite.frameCount - 1 + 1;
				}
			} else {
				runTimer += Application.frameTime;
				int spriteFrames = batsmanSprite.frameCount < 0 ? -(-batsmanSprite.frameCount << 16) : batsmanSprite.frameCount << 16;
				// Frame time runs at twice the timer rate and is scaled by the frame count, then
				// clamped to 1..frameCount-1 so frame 0 is never shown mid-run.
				batFrame = ((runTimer ^ 0x20000) & 0x8000000) != 0
						? -(int) (-runTimer * 131072L >> 16)
						: (int) (runTimer * 131072L >> 16);
				batFrame = ((batFrame ^ spriteFrames) & 0x8000000) != 0
						? -(int) ((long) -batFrame * spriteFrames >> 16)
						: (int) ((long) batFrame * spriteFrames >> 16);
				batFrame = batFrame < 0 ? -(-batFrame >> 16) : batFrame >> 16;
				batFrame = batFrame < 1 ? 1 : batFrame > batsmanSprite.frameCount - 1 ? batsmanSprite.frameCount - 1 : batFrame;
			}
		}
		if (matchState.bowlerRunning && bowlerSprite != null) {
			// The bowler's run advances at twice frameDelta, and the index wraps so the run cycle
			// loops.
			overTimer += ((frameDelta ^ 0x20000) & 0x8000000) != 0
					? -(int) (-frameDelta * 131072L >> 16)
					: (int) (frameDelta * 131072L >> 16);
			int spriteFrames = bowlerSprite.frameCount < 0 ? -(-bowlerSprite.frameCount << 16) : bowlerSprite.frameCount << 16;
			ballSpriteIndex = ((overTimer ^ spriteFrames) & 0x8000000) != 0
					? -(int) ((long) -overTimer * spriteFrames >> 16)
					: (int) ((long) overTimer * spriteFrames >> 16);
			ballSpriteIndex = ballSpriteIndex < 0 ? -(-ballSpriteIndex >> 16) : ballSpriteIndex >> 16;

			while (ballSpriteIndex < 0) {
				ballSpriteIndex += bowlerSprite.frameCount - 1 + 1;
			}
			while (ballSpriteIndex > bowlerSprite.frameCount - 1) {
				ballSpriteIndex -= bowlerSprite.frameCount - 1 + 1;
			}
		}
	}

	private static void updateFielderMotion() {
		if ((matchState.phase == 8 || matchState.phase == 7 && matchState.keeperAction != 0) && bowlFrame > 0) {
			inningsTimer += Application.frameTime;
			if (coinFont != null) {
				int spriteFrames = coinFont.frameCount < 0 ? -(-coinFont.frameCount << 16) : coinFont.frameCount << 16;
				bowlFrame = ((inningsTimer ^ 0x20000) & 0x8000000) != 0
						? -(int) (-inningsTimer * 131072L >> 16)
						: (int) (inningsTimer * 131072L >> 16);
				bowlFrame = ((bowlFrame ^ spriteFrames) & 0x8000000) != 0
						? -(int) ((long) -bowlFrame * spriteFrames >> 16)
						: (int) ((long) bowlFrame * spriteFrames >> 16);
				bowlFrame = bowlFrame < 0 ? -(-bowlFrame >> 16) : bowlFrame >> 16;
				bowlFrame = bowlFrame < 1 ? 1 : bowlFrame > coinFont.frameCount - 1 ? coinFont.frameCount - 1 : bowlFrame;
			}
		}
	}

	private static void updateKeeperMotion() {
		if (batFrame > 0 || matchState.swingActive) {
			runTimer += Application.frameTime;
		}
		if (aimSprite != null) {
			// The aim animation runs at 15 frames per time unit; once past the last frame the
			// index becomes -1.
			aimIndex = matchState.elapsedTime * (7 + 7 + 1);
			aimIndex = aimIndex < 0 ? -(-aimIndex >> 16) : (aimIndex >> 16);
			aimIndex = aimIndex < 0 ? 0 : aimIndex;
			aimIndex = aimIndex > aimSprite.frameCount ? aimSprite.frameCount : aimIndex;

			if (aimIndex == aimSprite.frameCount) {
				aimIndex = -1;
			}
		}
		if (ballFrames != null && ballPhase == 1) {
			ballFrame = (matchState.elapsedTime << 3);
			ballFrame = ballFrame < 0 ? -(-ballFrame >> 16) : (ballFrame >> 16);
			// The ball sprite loops over all but its last frame at 8 frames per time unit.
			ballFrame %= ballFrames.frameCount - 1;
		}
	}

	private void showMessage(String msg) {
		hud.clear();
		hud.setText(FontHolder.defaultFont, msg);
		hud.layout();

		// The hud is placed with a 3 pixel left margin.
		hud.bounds.x = 3;

		// Centre the text around two fifths of the screen height
		hud.bounds.y = (short) (((GameCanvas2.screenHeight << 1) / 5)
				- ((hud.textBounds.height + bannerSprite.getFrameHeight(0)) >> 1)
				+ bannerSprite.getFrameHeight(0));

		// Keep the text below the banner and header
		if (hud.bounds.y < bannerSprite.getFrameHeight(0) + headerHeight) {
			hud.bounds.y = (short) (bannerSprite.getFrameHeight(0) + headerHeight);
		}

		// Keep the text from running off the bottom of the screen
		hud.bounds.height = (short) (hud.textBounds.height + 4);
		// Leaves two font lines at the bottom of the screen; when the box would overlap them it is
		// shortened, with 8 more pixels of margin.
		if (hud.bounds.y + hud.bounds.height + 4 > GameCanvas2.screenHeight - (FontHolder.defaultFont.getHeight() << 1)) {
			hud.bounds.height = (short) (GameCanvas2.screenHeight - (FontHolder.defaultFont.getHeight() << 1) - hud.bounds.y);
			hud.bounds.height -= 8;
		}
		// Starts the label one banner width off to the left, in 16.16, ready to slide in.
		labelOffsetX = -(bannerSprite.getFrameWidth(0) < 0 ? -(-bannerSprite.getFrameWidth(0) << 16) : (bannerSprite.getFrameWidth(0) << 16));

		dialogBox = new DialogBox();
		dialogBox.textBox.alignment = 3;
		dialogBox.bounds.y = hud.bounds.y;
		dialogBox.bounds.x = hud.bounds.x;
		// The dialog copies the hud placement but is 6 pixels shorter.
		dialogBox.bounds.height = (short) (hud.bounds.height - 6);
		dialogBox.bounds.width = hud.bounds.width;

		dialogBox.textBox.clear();
		dialogBox.textBox.setText(FontHolder.defaultFont, msg);
		dialogBox.layout();
	}
}
