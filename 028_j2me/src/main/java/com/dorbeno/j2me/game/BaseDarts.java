/*
 * Runs one player's darts visit as a timed state machine and draws the board, the aim and the
 * darts for it. setState leaves the old state through exitState, zeroes timer and sets up the new
 * one in enterState. Each update adds to timer and moves through waiting for the aim (0), aiming
 * (1), release (2), flight (3) and end of turn (4). Positions are 16.16 fixed-point values in
 * board units, the aim offsets the whole board, and the paint methods turn them into pixels with
 * scale. Subclasses supply the variant's rules through the abstract hooks, and scoreForPosition
 * and computeScore turn a landing point into points and a dartZones code.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.GameCanvas;
import com.dorbeno.j2me.lib.gfx.GfxState;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gui.layout.KeyInput;
import com.dorbeno.j2me.lib.gui.layout.UI;
import com.dorbeno.j2me.lib.snd.SoundPlayer;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorMath;
import com.dorbeno.j2me.lib.util.StringCodes;

public abstract class BaseDarts {

	// Board geometry (fixed-point)
	public static final int boardRadius = FixedMath.fromString("0.451");
	/**
	 * Half of boardRadius. The aim is clamped to plus or minus this in update, and its square
	 * separates zone 6 from zone 7 in the scorers.
	 */
	public static final int halfBoardRadius = FixedMath.fromString("0.2255");
	public static final int halfBoardRadiusSq = FixedMath.mul(halfBoardRadius,
			halfBoardRadius);

	// Ring radii
	public static final int bullRadius = FixedMath.fromString("0.006");
	public static final int outerBullRadius = FixedMath.fromString("0.017");
	/**
	 * Radii are distances from the centre in board units; tripleRingOuter (0.094) is the smaller
	 * of the two triple radii.
	 */
	public static final int tripleRingOuter = FixedMath.fromString("0.094");
	public static final int tripleRingInner = FixedMath.fromString("0.104");
	public static final int doubleRingInner = FixedMath.fromString("0.154");
	public static final int doubleRingOuter = FixedMath.fromString("0.165");

	// Squared radii (for fast distance comparisons)
	public static final int bullRadiusSq = FixedMath.mul(bullRadius,
			bullRadius);
	public static final int outerBullRadiusSq = FixedMath.mul(outerBullRadius,
			outerBullRadius);
	/**
	 * tripleRingInnerSq squares tripleRingOuter and tripleRingOuterSq squares tripleRingInner, so
	 * by the squared names the triple band runs from 0.094² to 0.104² and the tests against them
	 * stay ordered.
	 */
	public static final int tripleRingInnerSq = FixedMath.mul(tripleRingOuter,
			tripleRingOuter);
	public static final int tripleRingOuterSq = FixedMath.mul(tripleRingInner,
			tripleRingInner);
	public static final int doubleRingInnerSq = FixedMath.mul(doubleRingInner,
			doubleRingInner);
	public static final int doubleRingOuterSq = FixedMath.mul(doubleRingOuter,
			doubleRingOuter);

	/**
	 * Darts per visit. dartsLeft starts here, and resetDart refills it when it reaches 0.
	 */
	protected int maxThrows = 3;
	/**
	 * Read only in loadState, where the value 180 deducts 180 from the current player's score and
	 * hands the turn to the other of seats 0 and 1.
	 */
	public int pendingFlip = 0;

	// Sector tables
	public static final int[] sectorOrder = { 20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3,
			19, 7, 16, 8, 11, 14, 9, 12, 5 };
	/**
	 * Inverse of sectorOrder in 16.16: entry n-1 is the slot of sector n in sectorOrder. For
	 * example, sector 2 sits at slot 8, so entry 1 is 8<<16 = 524288. aimAtSector and the outline
	 * painters index it by sector number minus one.
	 */
	public static final int[] sectorAngles = { 65536, 524288, 655360,
			196608, 1245184, 327680, 786432, 917504, 1114112, 393216, 983040,
			1179648, 262144, 1048576, 458752, 851968, 589824, 131072, 720896, 0 };
	/**
	 * Midpoint radii, (a+b)/2 by multiplying with 32768 (0.5): index 0 lies between
	 * tripleRingInner and doubleRingInner (single area), index 1 in the double ring and index 2 in
	 * the triple ring. aimAtSector picks one by hitSegment - 1.
	 */
	public static final int[] ringAngles = {
			FixedMath.mul(tripleRingInner + doubleRingInner, 32768),
			FixedMath.mul(doubleRingInner + doubleRingOuter, 32768),
			FixedMath.mul(tripleRingOuter + tripleRingInner, 32768) };

	/**
	 * Offset of the board against the screen origin in board units. The paint methods add
	 * aimX*scale to every board drawing, and placeDart subtracts it to get a board position.
	 */
	protected int aimX;
	protected int aimY;
	/**
	 * Point the aim eases toward in state 0 and is steered toward on automatic turns in state 1;
	 * set by aimAtSector or resetDart.
	 */
	protected int targetX;
	protected int targetY;
	/**
	 * Target for the automatic aim: hitZone 1 to 20 picks an entry of sectorAngles, while 25 and
	 * 50 pick the bulls. hitSegment (1 to 3) picks the ringAngles radius.
	 */
	protected int hitZone;
	protected int hitSegment;
	/**
	 * Fixed-point pixels per board unit, set in the constructor. mul(value, scale) followed by
	 * dropping 16 bits turns a board coordinate into pixels.
	 */
	public int scale;

	// Player state (up to 4 players)
	public int currentPlayer = 0;
	public int numPlayers = 2;
	public boolean isHumanPlayer = true;
	/**
	 * Per-seat arrays sized for four seats; saveState and loadState always write and read all four
	 * entries.
	 */
	public int[] remainingScore = new int[4];
	public int[] throwCount = new int[4];
	public int[] hitCount = new int[4];
	public int[] lastSector = new int[4];

	// Position vectors (indexed [0]=x, [1]=y)
	protected int[] startPosition = new int[2];
	protected int[] targetPosition = new int[2];
	protected int[] currentPosition = new int[2];
	/**
	 * Landing points of the visit's darts in board units, with slot dartsThrown as the newest.
	 * dartMultipliers holds each dart's sprite frame: 0 upright, or 1 to 4 leaning, set in
	 * placeDart and exitState.
	 */
	protected int[][] dartPositions = new int[3][2];
	protected int[] dartMultipliers = new int[3];

	public int dartsThrown;
	public int dartsLeft = maxThrows;
	public int[] dartScores = new int[3];
	/**
	 * Zone code per dart written by the scorers: 0 bull, 1 outer bull, 3 triple, 4 single, 5
	 * double, 6 off the rings but inside halfBoardRadius, 7 beyond it.
	 */
	public byte[] dartZones = new byte[3];
	public int animFrame = 0;
	/**
	 * Scatter radius read by placeDart. State 1 derives it from the gauge ring on manual turns, or
	 * from the time wave and skill on automatic turns.
	 */
	public int dartDepth;
	/**
	 * Accuracy value set in startGame. In state 1 a larger value lowers the automatic scatter
	 * bounds.
	 */
	public int aimAngle;
	public boolean isReturning = false;
	public int phase = 0; // 0 = AIMING POINT, 1 = AIMING DEPTH
	/**
	 * Static, and set by each constructor to GameCanvas.clip; drawFloatingText clips its text to
	 * it.
	 */
	public static Rect clipRect;

	// Phase/state state machine
	public int state = -1; // current dart state
	public int timer = 0; // current time in this game state
	public int timeLimit = 0; // time available to take an action in this
								// dart state
	public boolean showsMaximum = false;
	/**
	 * A negative value makes drawFloatingText pick fresh positions. State 3 puts it back to -1
	 * when a flight ends.
	 */
	public static int textAnimFrame = -1;

	/**
	 * Per-copy text positions, reallocated whenever textAnimFrame is negative.
	 */
	private int[] textOffsetsX;
	private int[] textOffsetsY;
	private int textTick = 0;

	int isGrowing = 1; // 1 = shrinking, 0 = letting the ring grow
	/**
	 * Gauge sizes in logical pixels. ringCurrent swings between ringMin and ringSize, and paintAim
	 * lets ringMin rise to maxRingSize and ringSize rise to ringMax while a manual player is in
	 * phase 1.
	 */
	int minRingSize = GameCanvas.toLogicalX(4);
	int maxRingSize = GameCanvas.toLogicalX(32);
	int ringMin = minRingSize;
	int ringDefault = GameCanvas.toLogicalX(80);
	int ringMax = GameCanvas.toLogicalX(120);
	int ringSize = ringDefault;
	int markerSize = GameCanvas.toLogicalX(10);
	int ringElapsed = 0;
	int ringDelay = 200;
	/**
	 * Counts from 0 up to 16 and back down in state 1, flipping pressPhase at each end.
	 */
	int pressTicks = 0;
	int pressPhase = 0; // 0 = growing, 1 = shrinking
	int ringCurrent = ringSize;
	/**
	 * Updates for which a direction has been held. Below 16 the slow step of 1260 applies, and
	 * from 16 on the fast step of 8192.
	 */
	int leftHoldTicks = 0;
	int rightHoldTicks = 0;
	int upHoldTicks = 0;
	int downHoldTicks = 0;

	/**
	 * Scratch vector for the dart-to-dart offset in exitState.
	 */
	private int[] tmpVector = new int[2];

	// Direction vectors used to pick the sprite frame of a dart
	private int[] dirUp = { 0, 65536 };
	private int[] dirRight = { 65536, 0 };
	private int[] dirDown = { 0, -65536 };
	private int[] dirLeft = { -65536, 0 };

	// Result of computeScore
	public int scoreResult;
	public int multiplierResult;

	/**
	 * Returns timer/timeLimit in 16.16; for example, timer 32768 with limit 65536 gives 0.5. A
	 * negative limit (state 5 sets -1) returns the raw timer instead. The result passes 1.0 once
	 * timer exceeds the limit.
	 */
	public final int getTimeFraction() {
		if (timeLimit < 0) {
			return timer;
		}
		return FixedMath.div(timer, timeLimit);
	}

	/**
	 * Maps the elapsed fraction to an index in 0..count-1. With count 8 and fraction 0.5, 8<<16
	 * times 0.5 is 4<<16, which gives index 4. The clamp holds fractions of 1.0 or more on the
	 * last index. Used to choose dart animation frames.
	 */
	public final int pickSector(int count) {
		int x = FixedMath.mul(count << 16, getTimeFraction());
		// Drops the fraction rounding toward zero rather than down; every pixel conversion in this
		// class repeats this pattern.
		x = x < 0? -(-x >> 16) : x >> 16;

		return FixedMath.clamp(x, 0, count - 1);
	}

	/**
	 * Prepares the next dart. When the visit's darts are used up, it starts a new visit by
	 * clearing the per-dart records and targeting the centre. Otherwise the new target is wherever
	 * the aim is now.
	 */
	protected void resetDart() {
		// One timer unit must pass in state 0 before aiming may start.
		timeLimit = 65536;
		int lowerBound;
		// Reset on new round
		if (dartsLeft == 0) {
			// Next round
			dartsLeft = maxThrows;
			dartsThrown = 0;
			dartZones[2] = dartZones[1] = dartZones[0] = 0;
			dartScores[2] = dartScores[1] = dartScores[0] = 0;
			targetX = 0;
			targetY = 0;
			lowerBound = 1024;
			GameScreen.setZoomTarget(65536);
		} else {
			// Next dart
			lowerBound = 2048;
			targetX = aimX;
			targetY = aimY;
		}
		// Random draws whose results are discarded
		randomInRange(0, 16777216);
		randomInRange(lowerBound, 4096);
		animFrame = 0;
	}

	/**
	 * Sets up the state just stored by setState, mainly its timeLimit in timer units: 8.0 for
	 * aiming, 1/32 for release and 1/8 for the flight.
	 */
	protected final void enterState() {
		switch (state) {
		case 0:
			resetDart();
			return;

		case 1:
			timeLimit = 524288;
			return;

		case 2:
			// The landing point is fixed at release, using the dartDepth chosen while aiming.
			placeDart();
			dartsLeft--;
			timeLimit = 2048;
			return;

		case 3:
			timeLimit = 8192;
			return;

		case 4:
			// In mode 9 the sound is skipped for the visit's last dart unless the screen is in
			// state 3.
			if (GameUi.mode == 9) {
				if (dartsThrown != maxThrows - 1 || GameApp.screen.state == 3)
				{
					SoundPlayer.stop(1);
					SoundPlayer.play(1, 1, false, 10);
				}
			} else {
				SoundPlayer.stop(1);
				SoundPlayer.play(1, 1, false, 10);
			}
			onTurnEnd();
			return;

		case 5:
			// A negative limit makes getTimeFraction return the raw timer.
			timeLimit = -1;
			break;

		default:
			break;
		}
	}

	/**
	 * Per-frame step: adds timestep to timer and runs the current state's logic. State changes go
	 * through setState, which zeroes timer.
	 */
	public final void update(int timestep) {
		timer += timestep;

		switch (state) {
		case 0:
			isReturning = false;
			if (!GameApp.screen.menuOpen) {
				// Moves a quarter of the remaining distance each update (16384 is 0.25), so the
				// aim eases into the target.
				aimX = aimX
						+ FixedMath.mul(targetX - aimX, 16384);
				aimY = aimY
						+ FixedMath.mul(targetY - aimY, 16384);
			}

			// Being within 16 raw units (about 0.00024) on both axes counts as arrived.
			if (targetX - aimX > -16 && targetX - aimX < 16
					&& targetY - aimY > -16 && targetY - aimY < 16) {
				// In modes other than 0, 1, 6 and 7, aiming starts once the timer has passed. In
				// those four modes the current player must also have score left.
				if (GameUi.mode != 1 && GameUi.mode != 1
						&& GameUi.mode != 0 && GameUi.mode != 6
						&& GameUi.mode != 7) {
					if (timer > timeLimit) {
						setState(1);
						randomInRange(0, 100);
						return;
					}
					break;
				}
				if (timer > timeLimit && remainingScore[currentPlayer] > 0) {
					setState(1);
					randomInRange(0, 100);
					return;
				}
			}
			break;

		case 1: {
			// pressTicks climbs from 0 to 16 and falls back, one step per update.
			if (pressPhase == 0) {
				if (pressTicks < 16) {
					pressTicks++;
				} else {
					pressPhase = 1;
				}
			} else if (pressTicks > 0) {
				pressTicks--;
			} else {
				pressPhase = 0;
			}

			// Key 4096 in mode 9 ends the visit early on a manual turn.
			if (KeyInput.isJustPressed(4096) && GameUi.mode == 9
					&& !isPlayerTurn()) {
				cancelLastDart();
			}

			// On automatic turns (isPlayerTurn) no key is needed and the aim moves toward
			// targetX/targetY. Raising aimX shifts the drawn board right, since aimX offsets the
			// board.
			if (KeyInput.isHeld(2) && !isPlayerTurn() || isPlayerTurn()
					&& targetX > aimX) {
				leftHoldTicks++;
				int step;
				// Slow step for the first 15 updates of a hold, then the fast one. On automatic
				// turns the counter is reset to 0 each update the key is up, so the slow step
				// applies.
				if (leftHoldTicks >= 0 && leftHoldTicks < 16) {
					step = 1260;
				} else {
					step = 8192;
				}
				if (phase == 0 && !GameApp.screen.menuOpen) {
					// Horizontal movement stops while the menu is open or the gauge phase is
					// active.
					aimX += FixedMath.mul(step, timestep);
				}
			}

			if (!KeyInput.isHeld(2)) {
				leftHoldTicks = 0;
			}

			if (KeyInput.isHeld(4) && !isPlayerTurn() || isPlayerTurn()
					&& targetX < aimX) {
				rightHoldTicks++;
				int step;
				if (rightHoldTicks >= 0 && rightHoldTicks < 16) {
					step = 1260;
				} else {
					step = 8192;
				}
				if (phase == 0 && !GameApp.screen.menuOpen) {
					aimX -= FixedMath.mul(step, timestep);
				}
			}

			if (!KeyInput.isHeld(4)) {
				rightHoldTicks = 0;
			}

			if (KeyInput.isHeld(1) && !isPlayerTurn() || isPlayerTurn()
					&& targetY > aimY) {
				downHoldTicks++;
				int step;
				if (downHoldTicks >= 0 && downHoldTicks < 16) {
					step = 1260;
				} else {
					step = 8192;
				}
				if (phase == 0) {
					aimY += FixedMath.mul(step, timestep);
				}
			}

			if (!KeyInput.isHeld(1)) {
				downHoldTicks = 0;
			}

			if (KeyInput.isHeld(8) && !isPlayerTurn() || isPlayerTurn()
					&& targetY < aimY) {
				upHoldTicks++;
				int step;
				if (upHoldTicks >= 0 && upHoldTicks < 16) {
					step = 1260;
				} else {
					step = 8192;
				}
				if (phase == 0) {
					aimY -= FixedMath.mul(step, timestep);
				}
			}

			if (!KeyInput.isHeld(8)) {
				upHoldTicks = 0;
			}

			// A higher hitCount for the current player lowers steadiness, which scales the
			// automatic scatter.
			int steadiness = 65536 - hitCount[currentPlayer];

			int angle;
			for (angle = FixedMath.mul(timer, 16777216); angle < 0; angle += 16777217) {
			}
			for (; angle > 16777216; angle -= 16777217) {
			}

			int swayAngle;
			for (swayAngle = FixedMath.mul(FixedMath.fraction(angle), 4194304); swayAngle < 0; swayAngle += 16777217) {
			}
			for (; swayAngle > 16777216; swayAngle -= 16777217) {
			}

			int swayX = FixedMath.mul(FixedMath.mul(FixedMath.fraction(swayAngle), 131072), timestep);
			if (!GameApp.screen.menuOpen) {
				aimX += FixedMath.mul(swayX, 0);
			}

			int swayYAngle;
			for (swayYAngle = FixedMath.mul(timer, 4194304) + 4194304; swayYAngle < 0; swayYAngle += 16777217) {
			}
			for (; swayYAngle > 16777216; swayYAngle -= 16777217) {
			}

			int swayY = FixedMath.mul(FixedMath.mul(FixedMath.fraction(swayYAngle), 131072), timestep);
			aimY += FixedMath.mul(swayY, 0);

			// Limit the aim to the board area
			aimX = FixedMath.max(aimX, -halfBoardRadius);
			aimX = FixedMath.min(aimX, halfBoardRadius);
			aimY = FixedMath.max(aimY, -halfBoardRadius);
			aimY = FixedMath.min(aimY, halfBoardRadius);

			// Wraps timer into 0..98304 (1.5), so the wave below repeats every 1.5 timer units.
			int cycle = timer;
			int cycleLength = 98304;
			for (; cycle < 0; cycle += cycleLength + 1) {
			}
			for (; cycle > cycleLength; cycle -= cycleLength + 1) {
			}

			int wave = FixedMath.fraction(FixedMath.mul(FixedMath.div(cycle, cycleLength), 16777216));
			int waveSq = FixedMath.mul(wave, wave);

			// Per-update step of the gauge ring between ringMin and ringSize, reversing direction
			// at each end.
			int ringStep = GameCanvas.toLogicalX(11);

			if (isGrowing == 1) {
				if (ringCurrent > ringMin) {
					ringCurrent -= ringStep;
				} else {
					isGrowing = 0;
				}
			} else if (ringCurrent < ringSize) {
				ringCurrent += ringStep;
			} else {
				isGrowing = 1;
			}
			if (isPlayerTurn()) {
				// Automatic scatter is waveSq times 1/16 (4096) times steadiness.
				dartDepth = FixedMath.mul(waveSq, FixedMath.mul(4096, steadiness));
			} else {
				// Manual scatter follows the gauge as ringCurrent shifted left by 6; for example,
				// 40 logical pixels gives 2560, about 0.039 board units.
				dartDepth = ringCurrent << 6;
			}

			if (!isPlayerTurn()) {
				// The first press of fire key 16 freezes the aim and starts the gauge (phase 1).
				// The second press releases the dart with the dartDepth of that moment.
				if (KeyInput.isJustPressed(16)) {
					if (phase == 0) {
						// Passing false keeps the grown ringMin and ringSize and only restarts
						// ringCurrent.
						setBoardPhase(false);
						phase = 1;
						return;
					}

					if (phase == 1) {
						phase = 0;
						setBoardPhase(true);
						setState(2);
						return;
					}
				}
				break;
			}

			if (GameApp.screen.menuOpen) {
				return;
			}

			if (GameUi.mode == 9 && isRoundOver()) {
				cancelLastDart();
			}

			// The distance from aim to target, in board units, decides whether the automatic aim
			// has settled.
			int dx = targetX - aimX;
			int dy = targetY - aimY;
			int distance = FixedMath.sqrt(FixedMath.mul(dx, dx)
					+ FixedMath.mul(dy, dy));
			int minSpread = FixedMath.fromString("0.008");
			int maxSpread = FixedMath.fromString("0.015");
			// spreadRange is negative, so lowDepth falls as aimAngle rises. An aimAngle of 0.5
			// gives 0.015 - 0.0035 = 0.0115, and highDepth, using aimAngle + 0.1 (6553), gives
			// about 0.0108.
			int spreadRange = minSpread - maxSpread;
			int lowDepth = FixedMath.mul(aimAngle, spreadRange) + maxSpread;
			int highDepth = FixedMath.mul(aimAngle + 6553, spreadRange) + maxSpread;
			// Settled requires three things: the aim within 512 (about 0.0078) of the target, the
			// wave-driven dartDepth below lowDepth, and more than one timer unit spent aiming.
			boolean settled = distance < 512 && dartDepth < lowDepth && timer > 65536;

			// Throw once the aim has settled or after half the time has elapsed
			if (settled || timer > timeLimit / 2) {
				// Replaces the wave value with a random depth between the two bounds before
				// release.
				dartDepth = randomInRange(lowDepth, highDepth);
				setState(2);
			}
			return;
		}

		case 2:
			// Release lasts one update. placeDart already ran in enterState, so the dart goes
			// straight into flight.
			setState(3);
			return;

		case 3:
			// Position and animation frame follow the elapsed fraction of the 1/8-unit flight.
			computeLandingPosition();
			if (GameScreen.dartSprite != null) {
				animFrame = pickSector(GameScreen.dartSprite.frameCount);
			}

			if (timer > timeLimit) {
				// When the flight is over, this clears any message, moves to state 4 and makes the
				// next floating text pick new positions.
				GameScreen.clearMessage();
				setState(4);
				if (textAnimFrame > -1) {
					textAnimFrame = -1;
					return;
				}
			}
			break;

		case 4:
			onIdle();
			break;

		default:
			break;
		}
	}

	/**
	 * Restarts the gauge at full size and shrinking. With place true it also returns ringMin and
	 * ringSize to their defaults and restarts the growth counter that paintAim uses.
	 */
	public final void setBoardPhase(boolean place) {
		if (place) {
			ringMin = minRingSize;
			ringSize = ringDefault;
			ringElapsed = 0;
		}
		ringCurrent = ringSize;
		isGrowing = 1;
	}

	/**
	 * Ends the visit early. With at least one dart thrown, it marks the visit as on its last dart,
	 * sets isReturning for paintHeldDarts and jumps to state 4. With none thrown, it does nothing.
	 */
	public final void cancelLastDart() {
		if (dartsThrown > 0) {
			dartsThrown = maxThrows - 1;
			timeLimit = 65536;
			isReturning = true;
			setState(4);
			return;
		}
	}

	/**
	 * Cleanup for the state being left; setState calls it while state still holds the old value.
	 */
	protected final void exitState() {
		switch (state) {
		case 0:
			// On an automatic turn, onTurnStart runs first, so aimAtSector reads hitZone and
			// hitSegment only after the subclass hook has run.
			if (isPlayerTurn()) {
				onTurnStart();
				aimAtSector();
				return;
			}
			break;

		case 3:
			// Forces the fraction to 1.0, so the flight ends exactly on the landing point and on
			// the last frame even when the state is left early.
			timer = timeLimit;
			computeLandingPosition();
			if (GameScreen.dartSprite != null) {
				animFrame = GameScreen.dartSprite.frameCount - 1;
			}

			// Darts lying close to the newest one are drawn leaning away from it
			for (int i = 0; i < dartsThrown; i++) {
				// Offset from the newest dart (slot dartsThrown) to dart i. Only darts under 128
				// (about 0.002 board units) away get a new frame.
				VectorMath.subtract(tmpVector, dartPositions[i], dartPositions[dartsThrown]);
				int len = VectorMath.length(tmpVector);
				if (len < 128) {
					// Picks the direction with the largest dot product, checked in the order up,
					// right, down, left; on a tie the earlier direction stays. Frames 1 to 4 match
					// that order.
					int best = VectorMath.dot(tmpVector, dirUp);
					dartMultipliers[i] = 1;
					int dot;
					if ((dot = VectorMath.dot(tmpVector, dirRight)) > best) {
						dartMultipliers[i] = 2;
						best = dot;
					}

					if ((dot = VectorMath.dot(tmpVector, dirDown)) > best) {
						dartMultipliers[i] = 3;
						best = dot;
					}

					if ((dot = VectorMath.dot(tmpVector, dirLeft)) > best) {
						dartMultipliers[i] = 4;
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Order matters: exitState sees the old state, and timer is zeroed before enterState, so new
	 * limits are measured from 0.
	 */
	public final void setState(int newState) {
		exitState();
		state = newState;
		timer = 0;
		enterState();
	}

	public final int randomInRange(int minValue, int maxValue) {
		return GameScreen.randomRange(minValue, maxValue);
	}

	/**
	 * scale is the board sprite width divided by boardRadius. A 200-pixel sprite gives about 443.5
	 * pixels per unit, so an aimX of 0.1 draws the board 44 pixels off centre.
	 */
	public BaseDarts() {
		clipRect = GameCanvas.clip;
		aimX = 0;
		aimY = 0;
		scale = FixedMath.div(GameScreen.dartboardSprite.getFrameWidth(0) << 16, boardRadius);
		GameScreen.setZoomTarget(65536);

		// markerSize is made even, so the two crosshair halves (markerSize >> 1) are equal.
		if (markerSize % 2 != 0) {
			markerSize--;
		}
	}

	/**
	 * Scatters the dart around the aim, using a random heading over the full 16777216 range and a
	 * distance between dartDepth/2 and dartDepth. The aim is subtracted because aimX/aimY offset
	 * the board, not the dart. Start and target are set equal, so the flight interpolation stays
	 * on the landing point.
	 */
	public final void placeDart() {
		int heading = randomInRange(0, 16777216);
		int range = randomInRange(dartDepth >> 1, dartDepth);
		int x = FixedMath.fraction(heading);
		// Shifting the heading by a quarter of the range gives the second axis.
		int y = FixedMath.fraction(heading + 4194304);
		x = FixedMath.mul(range, x);
		y = FixedMath.mul(range, y);
		targetPosition[0] = -aimX + x;
		targetPosition[1] = -aimY + y;
		startPosition[0] = targetPosition[0];
		startPosition[1] = targetPosition[1];
		dartPositions[dartsThrown][0] = targetPosition[0];
		dartPositions[dartsThrown][1] = targetPosition[1];
		dartMultipliers[dartsThrown] = 0;
	}

	protected void onTurnEnd() {
	}

	protected abstract void onIdle();

	/**
	 * Linear blend from startPosition to targetPosition by the elapsed fraction.
	 */
	public final void computeLandingPosition() {
		currentPosition[0] = startPosition[0] + FixedMath.mul(getTimeFraction(),
								targetPosition[0] - startPosition[0]);
		currentPosition[1] = startPosition[1] + FixedMath.mul(getTimeFraction(),
								targetPosition[1] - startPosition[1]);
	}

	/**
	 * gameType 1 is a two-seat game in which seat 1 aims automatically; any other value is the
	 * seat count with all seats manual. Setting dartsLeft to 0 makes the first resetDart start a
	 * fresh visit.
	 */
	public void startGame(int gameType, int startingPlayer) {
		isHumanPlayer = gameType == 1;
		if (gameType == 1) {
			gameType++;
		}
		this.numPlayers = gameType;
		this.currentPlayer = startingPlayer;
		dartsThrown = 0;
		dartsLeft = 0;
		showsMaximum = false;
		aimX = 0;
		aimY = 0;

		// difficulty = 1 - 0.8*(roundIndex+1)/legsToWin; for example, round 0 with 4 legs to win
		// gives 0.8.
		int difficulty = 65536 - FixedMath.mul(
				FixedMath.div((GameScreen.roundIndex + 1) << 16,
						GameScreen.legsToWin[GameUi.playerIndex] << 16),
				FixedMath.fromString("0.8"));
		int lowSkill = GameScreen.skillThresholds[GameUi.playerIndex];
		int highSkill = GameScreen.skillOffsets[GameUi.playerIndex];
		int spread = FixedMath.mul(highSkill - lowSkill, difficulty);
		// aimAngle runs from highSkill - spread at skill 0 to highSkill at skill 100 (6553600 is
		// 100.0). For example, lowSkill 0.2, highSkill 0.6 and difficulty 0.8 give a spread of
		// 0.32, and at skill 50 aimAngle is 0.28 + 0.16 = 0.44.
		aimAngle = highSkill - spread
				+ FixedMath.mul(
						spread,
						FixedMath.div(GameScreen.skills[GameScreen.seatPlayers[1]] << 16, 6553600));
		this.setState(0);
	}

	/**
	 * True between the outer bull and the 0.094 radius, which is the inner single area; the
	 * comparison uses squared lengths.
	 */
	public final boolean isInRingBand(int[] position) {
		int score = VectorMath.lengthSquared(position);
		return score > outerBullRadiusSq && score <= tripleRingInnerSq;
	}

	/**
	 * Returns points including the multiplier and records the zone in dartZones[dartsThrown]. Ring
	 * edges are exclusive here, so a point exactly on a triple or double edge scores as single;
	 * computeScore uses inclusive edges.
	 */
	public final int scoreForPosition(int[] position) {
		int score = VectorMath.lengthSquared(position);
		if (score < bullRadiusSq) {
			// bullseye
			dartZones[dartsThrown] = 0;
			return 50;
		}
		if (score < outerBullRadiusSq) {
			// outer bull
			dartZones[dartsThrown] = 1;
			return 25;
		}
		if (score <= doubleRingOuterSq) {
			int multiplier = 1;
			if (score > tripleRingInnerSq && score < tripleRingOuterSq) {
				multiplier = 3;
				dartZones[dartsThrown] = 3;
			} else if (score > doubleRingInnerSq && score < doubleRingOuterSq) {
				multiplier = 2;
				dartZones[dartsThrown] = 5;
			} else {
				dartZones[dartsThrown] = 4;
			}

			// The angle is asin(y/len) plus a quarter of the range, mirrored for negative x to
			// cover the whole range.
			int angle = FixedMath.asin(FixedMath.div(position[1], FixedMath.sqrt(FixedMath.mul(position[0], position[0]) + FixedMath.mul(position[1], position[1])))) + 4194304;
			if (position[0] < 0) {
				angle = 8388608 + (8388608 - angle);
			}

			// Adding half a sector (128/20 = 6.4) makes the truncation below round to the nearest
			// sector.
			for (angle = angle + FixedMath.div(8388608, 1310720); angle < 0; angle += 16777217) {
			}

			for (; angle > 16777216; angle -= 16777217) {
			}

			// Sector index = angle*20/256, truncated. For example, an angle of 8388608 plus the
			// half sector gives 10.5, so index 10; sectorOrder[10] is 3, tripled to 9 in the
			// triple band.
			int sector = FixedMath.div(FixedMath.mul(angle, 1310720), 16777216);
			sector = sector < 0? -(-sector >> 16) : sector >> 16;
			return sectorOrder[sector] * multiplier;
		}
		if (score <= halfBoardRadiusSq) {
			dartZones[dartsThrown] = 6;
		} else {
			dartZones[dartsThrown] = 7;
		}
		return 0;
	}

	/**
	 * Uses the same zones as scoreForPosition but with inclusive ring edges, and returns the
	 * sector value and multiplier separately in scoreResult and multiplierResult. Bulls leave
	 * multiplierResult at 0, and misses leave both at 0.
	 */
	public final void computeScore(int[] position) {
		scoreResult = 0;
		multiplierResult = 0;
		int lengthSq = VectorMath.lengthSquared(position);
		if (lengthSq < bullRadiusSq) {
			// Bullseye
			dartZones[dartsThrown] = 0;
			scoreResult = 50;
			return;
		}
		if (lengthSq < outerBullRadiusSq) {
			// Outer bull
			dartZones[dartsThrown] = 1;
			scoreResult = 25;
			return;
		}
		if (lengthSq <= doubleRingOuterSq) {
			if (lengthSq >= tripleRingInnerSq && lengthSq <= tripleRingOuterSq) {
				multiplierResult = 3;
				dartZones[dartsThrown] = 3;
			} else if (lengthSq >= doubleRingInnerSq
					&& lengthSq <= doubleRingOuterSq) {
				multiplierResult = 2;
				dartZones[dartsThrown] = 5;
			} else {
				multiplierResult = 1;
				dartZones[dartsThrown] = 4;
			}
			int len = FixedMath.sqrt(FixedMath.mul(position[0], position[0])
					+ FixedMath.mul(position[1], position[1]));
			int angle = FixedMath.asin(FixedMath.div(position[1], len))
					+ 4194304;
			if (position[0] < 0) {
				angle = 8388608 + (8388608 - angle);
			}

			for (angle += FixedMath.div(8388608, 1310720); angle < 0; angle += 16777217) {
			}

			for (; angle > 16777216; angle -= 16777217) {
			}

			int aimPoint = FixedMath.div(FixedMath.mul(angle, 1310720), 16777216);
			scoreResult = sectorOrder[aimPoint < 0? -(-aimPoint >> 16) : aimPoint >> 16];
			return;
		}
		if (lengthSq <= halfBoardRadiusSq) {
			dartZones[dartsThrown] = 6;
			return;
		}
		dartZones[dartsThrown] = 7;
	}

	protected abstract void onTurnStart();

	public abstract int getStartScore();

	public abstract void applyAiLevel(int level);

	/**
	 * Sets targetX/targetY from hitZone and hitSegment. Bulls aim at the centre or midway through
	 * the outer bull; other sectors use the sector's slot angle and a ringAngles radius.
	 */
	protected final void aimAtSector() {
		int angle;
		int radius;
		if (hitZone == 50) {
			// bullseye
			angle = 0;
			radius = 0;
		} else if (hitZone == 25) {
			// outer bull
			angle = 0;
			radius = FixedMath.mul(bullRadius + outerBullRadius, 32768);
		} else {
			// Spread the darts of one turn slightly across the sector
			int offset = FixedMath.mul(dartsThrown << 16, 21845) - 21845;
			// (slot + 20 + offset) * 256/20 turns a slot into the angle range. For sector 20 (slot
			// 0) on the first dart this gives 19.667 * 12.8, about 251.7.
			for (angle = FixedMath.div(FixedMath.mul(sectorAngles[hitZone - 1]
					+ 1310720 + offset, 16777216), 1310720); angle < 0; angle += 16777217) {
			}

			for (; angle > 16777216; angle -= 16777217) {
			}

			radius = ringAngles[hitSegment - 1];
		}
		// targetX takes the mirrored angle and targetY the quarter-shifted one, and both are then
		// scaled by the radius.
		targetX = FixedMath.fraction(16777216 - angle);
		targetY = FixedMath.fraction(angle + 4194304);
		targetX = FixedMath.mul(radius, targetX);
		targetY = FixedMath.mul(radius, targetY);
	}

	/**
	 * True only for seat 1 in a gameType 1 game; those turns aim automatically.
	 */
	protected final boolean isPlayerTurn() {
		return isHumanPlayer && currentPlayer == 1;
	}

	protected boolean isCharging() {
		return phase != 0;
	}

	protected final boolean isComputerPlayer() {
		return !isHumanPlayer;
	}

	/**
	 * Grows the gauge on manual turns, counted in paint calls. After ringDelay (200) calls, every
	 * tenth call in phase 1 widens ringMin up to maxRingSize and ringSize up to ringMax. Automatic
	 * turns reset the gauge and draw nothing. Otherwise state 1 draws the crosshair in phase 0 or
	 * the three gauge circles in phase 1.
	 */
	public final void paintAim(Graphics g, int originX, int originY) {
		if (!isPlayerTurn() && ringSize < ringMax) {
			if (ringElapsed > ringDelay && ringElapsed % 10 == 0
					&& phase == 1) {
				if (ringMin < maxRingSize) {
					ringMin++;
				}
				if (ringSize < ringMax) {
					ringSize++;
				}
			}
			ringElapsed++;
		}
		if (isPlayerTurn()) {
			setBoardPhase(true);
			return;
		}
		g.setClip(GameCanvas.clip.x, GameCanvas.clip.y, GameCanvas.clip.width, GameCanvas.clip.height);
		GfxState.dirty = true;
		int x = originX;
		int y = originY;

		// Only state 1 draws anything here.
		if (state > 0 && state <= 1) {
			if (phase == 0) {
				// Crosshair with a black outline
				g.setColor(0);
				// Black bars one pixel wider on each side sit under one-pixel lines to form the
				// outlined cross.
				g.fillRect(x - 1, y - ((markerSize >> 1) + 1), 3, markerSize + 3);
				g.fillRect(x - ((markerSize >> 1) + 1), y - 1, markerSize + 3, 3);
				g.setColor(16777215);
				g.fillRect(x, y - (markerSize >> 1), 1, markerSize + 1);
				g.fillRect(x - (markerSize >> 1), y, markerSize + 1, 1);
				setBoardPhase(true);
				return;
			}
			if (phase == 1) {
				int gaugeSize;
				// Clamps the moving ring into [ringMin, ringSize].
				if ((gaugeSize = ringCurrent) < ringMin) {
					gaugeSize = ringMin;
				}

				if (gaugeSize > ringSize) {
					gaugeSize = ringSize;
				}

				int shCol = 4230210;
				int borderCol = 14476459;
				int shadow = 1;

				g.setColor(shCol);
				// Each circle is drawn four times, shifted one pixel left, right, up and down in a
				// second colour, then once centred, which gives it an outline.
				g.drawArc(x - (ringMin >> 1) - shadow, y - (ringMin >> 1), ringMin,
						ringMin, 0, 360);
				g.drawArc(x - (ringMin >> 1) + shadow, y - (ringMin >> 1), ringMin,
						ringMin, 0, 360);
				g.drawArc(x - (ringMin >> 1), y - (ringMin >> 1) - shadow, ringMin,
						ringMin, 0, 360);
				g.drawArc(x - (ringMin >> 1), y - (ringMin >> 1) + shadow, ringMin,
						ringMin, 0, 360);
				g.setColor(borderCol);
				g.drawArc(x - (ringMin >> 1), y - (ringMin >> 1), ringMin,
						ringMin, 0, 360);

				int randomCenter = 11538700;
				int centerCol = 13655093;
				g.setColor(randomCenter);
				g.drawArc(x - (ringSize >> 1) - shadow, y - (ringSize >> 1),
						ringSize, ringSize, 0, 360);
				g.drawArc(x - (ringSize >> 1) + shadow, y - (ringSize >> 1),
						ringSize, ringSize, 0, 360);
				g.drawArc(x - (ringSize >> 1), y - (ringSize >> 1) - shadow,
						ringSize, ringSize, 0, 360);
				g.drawArc(x - (ringSize >> 1), y - (ringSize >> 1) + shadow, ringSize,
						ringSize, 0, 360);
				g.setColor(centerCol);
				g.drawArc(x - (ringSize >> 1), y - (ringSize >> 1), ringSize,
						ringSize, 0, 360);

				int midRing = 14404121;
				g.setColor(midRing);
				g.drawArc(x - (gaugeSize >> 1) - shadow, y - (gaugeSize >> 1),
						gaugeSize, gaugeSize, 0, 360);
				g.drawArc(x - (gaugeSize >> 1) + shadow, y - (gaugeSize >> 1),
						gaugeSize, gaugeSize, 0, 360);
				g.drawArc(x - (gaugeSize >> 1), y - (gaugeSize >> 1) - shadow,
						gaugeSize, gaugeSize, 0, 360);
				g.drawArc(x - (gaugeSize >> 1), y - (gaugeSize >> 1) + shadow,
						gaugeSize, gaugeSize, 0, 360);

				int midR = 15192421;
				g.setColor(midR);
				g.drawArc(x - (gaugeSize >> 1), y - (gaugeSize >> 1), gaugeSize,
						gaugeSize, 0, 360);
			}
		}
	}

	/**
	 * Empty hook; paintAll calls it only while darts are left in the visit.
	 */
	public void paintScene(Graphics g, int originX, int originY) {
	}

	/**
	 * Outlines a target area shifted by the aim. Sector 25 or 50 draws that bull's circle.
	 * Otherwise a multiplier of 3 or 2 outlines the triple or double band, and any other
	 * multiplier outlines the sector's whole wedge from the outer bull to the double ring.
	 */
	public final void paintOverlay(Graphics g, int originX, int originY,
			int color, int sector, int multiplier) {
		g.setClip(GameCanvas.clip.x, GameCanvas.clip.y, GameCanvas.clip.width, GameCanvas.clip.height);
		GfxState.dirty = true;
		int ox = FixedMath.mul(aimX, scale);
		ox = ox < 0? -(-ox >> 16) : ox >> 16;
		int oy = FixedMath.mul(aimY, scale);
		oy = oy < 0? -(-oy >> 16) : oy >> 16;
		g.setColor(color);
		if (sector == 25) {
			// drawArc takes a bounding box, so left and top are the centre minus the radius and
			// the size is twice the radius (131072 is 2.0).
			g.drawArc(
					originX - (FixedMath.mul(outerBullRadius, scale) < 0? 
							-(-FixedMath.mul(outerBullRadius, scale) >> 16) : 
								FixedMath.mul(outerBullRadius, scale) >> 16) + ox,
					originY - (FixedMath.mul(outerBullRadius, scale) < 0? 
							-(-FixedMath.mul(outerBullRadius, scale) >> 16) : 
								FixedMath.mul(outerBullRadius, scale) >> 16) + oy,
					FixedMath.mul(
							FixedMath.mul(outerBullRadius, 131072), scale) < 0? 
									-(-FixedMath.mul(FixedMath.mul(outerBullRadius, 131072), scale) >> 16)
							: FixedMath.mul(FixedMath.mul(outerBullRadius, 131072), scale) >> 16,
					FixedMath.mul(
							FixedMath.mul(outerBullRadius, 131072), scale) < 0?
								-(-FixedMath.mul(FixedMath.mul(outerBullRadius, 131072), scale) >> 16)
							: FixedMath.mul(FixedMath.mul(outerBullRadius, 131072), scale) >> 16,
					0, 360);
		} else if (sector == 50) {
			g.drawArc(
					originX - (FixedMath.mul(bullRadius, scale) < 0?
							-(-FixedMath.mul(bullRadius, scale) >> 16)
                            :FixedMath.mul(bullRadius, scale) >> 16) + ox,
					originY - (FixedMath.mul(bullRadius, scale) < 0?
							-(-FixedMath.mul(bullRadius, scale) >> 16)
                            :FixedMath.mul(bullRadius, scale) >> 16) + oy,
					FixedMath.mul(
							FixedMath.mul(bullRadius, 131072), scale) < 0?
								-(-FixedMath.mul(FixedMath.mul(bullRadius, 131072), scale) >> 16)
                                :FixedMath.mul(FixedMath.mul(bullRadius, 131072), scale) >> 16,
					FixedMath.mul(
							FixedMath.mul(bullRadius, 131072), scale) < 0?
								-(-FixedMath.mul(FixedMath.mul(bullRadius, 131072), scale) >> 16)
                                :FixedMath.mul(FixedMath.mul(bullRadius, 131072), scale) >> 16, 0, 360);
		} else if (multiplier == 3) {
			drawMultiplierOutline(g, originX, originY, ox, oy, sector,
					tripleRingOuter, tripleRingInner);
		} else if (multiplier == 2) {
			drawMultiplierOutline(g, originX, originY, ox, oy, sector,
					doubleRingInner, doubleRingOuter);
		} else {
			drawMultiplierOutline(g, originX, originY, ox, oy, sector,
					outerBullRadius, doubleRingOuter);
		}
	}

	/**
	 * The start angle in degrees is (20 - slot)*18, truncated, plus 81 and wrapped into 0..359,
	 * over an 18-degree arc. Sector 20 (slot 0) gives 360 + 81 = 441, wrapped to 81, so the arc
	 * spans 81 to 99 around the top, since drawArc counts counterclockwise from three o'clock.
	 * Each radius gets an arc, and drawSectorEdges adds the wedge sides.
	 */
	private void drawMultiplierOutline(Graphics g, int originX, int originY,
			int ox, int oy, int sector, int innerRadius, int outerRadius) {
		int fullTurn = FixedMath.fromString("360.0");
		int angle2 = FixedMath.div(
				FixedMath.mul(1310720 - sectorAngles[sector - 1], fullTurn),
				1310720);
		angle2 = angle2 < 0?
                -(-angle2 >> 16)
                : angle2 >> 16;
		angle2 += 81;
		for (; angle2 < 0; angle2 += 360) {
		}

		for (; angle2 > 359; angle2 -= 360) {
		}

		int arcLength = FixedMath.div(FixedMath.mul(65536,
				fullTurn), 1310720);
		arcLength = arcLength < 0?
                -(-arcLength >> 16)
                : arcLength >> 16;

		int scaledInnerRadius = FixedMath.mul(innerRadius, scale);
		scaledInnerRadius = scaledInnerRadius < 0?
                -(-scaledInnerRadius >> 16)
                : scaledInnerRadius >> 16;
		int scaledTwiceInnerRadius = FixedMath.mul(
				FixedMath.mul(innerRadius, 131072), scale);
		scaledTwiceInnerRadius = scaledTwiceInnerRadius < 0?
                -(-scaledTwiceInnerRadius >> 16)
                : scaledTwiceInnerRadius >> 16;
		g.drawArc(originX - scaledInnerRadius + ox, originY - scaledInnerRadius + oy,
				scaledTwiceInnerRadius, scaledTwiceInnerRadius, angle2, arcLength);
		int scaledOuterRadius = FixedMath.mul(outerRadius, scale);
		scaledOuterRadius = scaledOuterRadius < 0?
                -(-scaledOuterRadius >> 16)
                : scaledOuterRadius >> 16;
		int scaledTwiceOuterRadius = FixedMath.mul(
				FixedMath.mul(outerRadius, 131072), scale);
		scaledTwiceOuterRadius = scaledTwiceOuterRadius < 0?
                -(-scaledTwiceOuterRadius >> 16)
                : scaledTwiceOuterRadius >> 16;
		g.drawArc(originX - scaledOuterRadius + ox, originY - scaledOuterRadius + oy,
				scaledTwiceOuterRadius, scaledTwiceOuterRadius, angle2,
				arcLength);
		drawSectorEdges(g, originX, originY, ox, oy, true, sector, innerRadius,
				outerRadius);
		drawSectorEdges(g, originX, originY, ox, oy, false, sector, innerRadius,
				outerRadius);
	}

	/**
	 * Draws one radial side of a wedge, from innerRadius to outerRadius, half a slot (32768)
	 * before or after the slot's centre. The extra 20 slots on the left edge keep the angle
	 * positive before the wrap loops.
	 */
	private void drawSectorEdges(Graphics g, int originX, int originY, int ox,
			int oy, boolean isLeft, int sector, int innerRadius, int outerRadius) {
		int angle = isLeft ? FixedMath
				.div(
						FixedMath.mul(
								sectorAngles[sector - 1] - 32768 + 1310720,
								16777216), 1310720) : FixedMath.div(
				FixedMath.mul(sectorAngles[sector - 1] + 32768, 16777216),
				1310720);

		for (; angle < 0; angle += 16777217) {
		}

		for (; angle > 16777216; angle -= 16777217) {
		}

		int cosAngle = FixedMath.fraction(angle);
		int sinAngle = -FixedMath.fraction(angle + 4194304);
		int x1 = FixedMath.mul(FixedMath.mul(innerRadius, cosAngle), scale);
		x1 = x1< 0?
                -(-x1 >> 16)
                : x1 >> 16;
		int y1 = FixedMath.mul(FixedMath.mul(innerRadius, sinAngle), scale);
		y1 = y1< 0?
                -(-y1 >> 16)
                : y1 >> 16;
		int x2 = FixedMath.mul(FixedMath.mul(outerRadius, cosAngle), scale);
		x2 = x2< 0?
                -(-x2 >> 16)
                : x2 >> 16;
		int y2 = FixedMath.mul(FixedMath.mul(outerRadius, sinAngle), scale);
		y2 = y2 < 0?
                -(-y2 >> 16)
                : y2 >> 16;
		g.drawLine(x1 + originX + ox, y1 + originY + oy, x2 + originX + ox, y2
				+ originY + oy);
	}

	/**
	 * Draws centerText in a box at radius along the centre line of the sector's wedge, shifted by
	 * the aim and centred vertically on that point. The bulls (25 and 50) get no label.
	 */
	public final void drawSectorLabel(Graphics g, int originX, int originY,
			int sector, String centerText, int radius, boolean showBadge,
			int roundScore) {
		g.setClip(GameCanvas.clip.x, GameCanvas.clip.y, GameCanvas.clip.width, GameCanvas.clip.height);
		GfxState.dirty = true;

		int ox = FixedMath.mul(aimX, scale);
		ox = ox< 0?
                -(-ox >> 16)
                : ox >> 16;
		int oy = FixedMath.mul(aimY, scale);
		oy = oy< 0?
                -(-oy >> 16)
                : oy >> 16;
		if (sector == 25) {
			return;
		}
		if (sector == 50) {
			return;
		}

		int angle = FixedMath.div(FixedMath.mul(sectorAngles[sector - 1]
				+ 1310720, 16777216), 1310720);

		for (; angle < 0; angle += 16777217) {
		}

		for (; angle > 16777216; angle -= 16777217) {
		}

		int sin = FixedMath.fraction(angle);
		int cos = -FixedMath.fraction(angle + 4194304);
		int x = FixedMath.mul(FixedMath.mul(radius, sin), scale);
		x = x< 0?
                -(-x >> 16)
                : x >> 16;
		x = x + originX + ox;
		int y = FixedMath.mul(FixedMath.mul(radius, cos), scale);
		y = y < 0?
                -(-y >> 16)
                : y >> 16;
		GameScreen.drawTextBox(g, UI.f_small_medium, centerText, x,
				y + originY + oy - UI.f_small_medium.getHeight() / 2,
				showBadge, roundScore);
	}

	/**
	 * Paint order: tiled backing, board sprite centred on the origin plus the aim offset, subclass
	 * scene, stuck darts, aim marker, then the floating text when showsMaximum is set.
	 */
	public final void paintAll(Graphics g, int originX, int originY) {
		int ox = FixedMath.mul(aimX, scale);
		ox = ox < 0?
                -(-ox >> 16)
                : ox >> 16;
		int oy = FixedMath.mul(aimY, scale);
		oy = oy < 0?
                -(-oy >> 16)
                : oy >> 16;
		int w = GameScreen.dartboardSprite.getFrameWidth(0) + GameScreen.dartboardArea.width;
		int h = GameScreen.dartboardSprite.getFrameHeight(0) + GameScreen.dartboardArea.height;
		// A single-tile backing uses 0 rows, otherwise 4.
		int rows = GameScreen.dartboardBacking.tileCount == 1 ? 0 : 4;
		GameScreen.tileArea(g, GameScreen.dartboardBacking, rows,
				originX - GameScreen.dartboardSprite.getFrameWidth(0) + ox,
				originY - GameScreen.dartboardSprite.getFrameHeight(0) + oy,
				w * 2, h * 2, GameScreen.boardRingColors[4]);
		GameScreen.dartboardSprite.paintFrame(g, 0,
				originX - GameScreen.dartboardSprite.getFrameWidth(0) / 2 + ox,
				originY - GameScreen.dartboardSprite.getFrameHeight(0) / 2 + oy);
		if (dartsLeft > 0) {
			paintScene(g, originX, originY - 2);
		}
		paintHeldDarts(g, originX, originY);
		paintAim(g, originX, originY);
		if (showsMaximum) {
			if (remainingScore[currentPlayer] == 0) {
				// A checkout (remaining score 0) shows string 118 instead of "180!!".
				drawFloatingText(g, "" + StringCodes.getString(118) + "");
				return;
			}
			drawFloatingText(g, "180!!");
		}
	}

	/**
	 * Scatters copies of wholeText over the board band: 16 copies for "180!!", otherwise one per
	 * (font height - 4) of board height. Positions are drawn fresh when textAnimFrame is negative
	 * and again every eighth call, when textTick wraps to 0. Nothing is drawn while the menu is
	 * open.
	 */
	public final void drawFloatingText(Graphics g, String wholeText) {
		if (GameApp.screen.menuOpen) {
			return;
		}
		randomInRange(0, 200);
		int roundScore = 0;
		int lowestY = GameScreen.dartboardArea.y - UI.f_small_medium.getHeight();
		int heightOfGame = GameScreen.dartboardArea.y + GameScreen.dartboardArea.height + UI.f_small_medium.getHeight();
		short textWidth = UI.f_small_medium.getWidth("" + wholeText);
		if (!wholeText.equals("180!!")) {
			roundScore = GameScreen.dartboardArea.height / (UI.f_small_medium.getHeight() - 4);
		} else {
			roundScore = 16;
		}

		if (textAnimFrame < 0) {
			// Initialize text positions
			textOffsetsX = new int[roundScore];
			textOffsetsY = new int[roundScore];

			for (int i = 0; i < roundScore; i++) {
				// x ranges from -textWidth to screenWidth, so copies can sit partly off either
				// edge.
				textOffsetsX[i] = randomInRange(0,
						GameCanvas.screenWidth + textWidth)
						- textWidth;
				// y spans from one text line above the board area to one line below it.
				textOffsetsY[i] = randomInRange(lowestY, heightOfGame);
			}
		}

		if (textAnimFrame < 16) {
			textAnimFrame++;
		} else {
			textAnimFrame = 0;
		}

		textTick++;
		if (textTick > 7) {
			textTick = 0;
		}

		if (textTick == 0) {
			// Move text
			for (int i = 0; i < roundScore; i++) {
				textOffsetsX[i] = randomInRange(0,
						GameCanvas.screenWidth + textWidth)
						- textWidth;
				textOffsetsY[i] = randomInRange(lowestY, heightOfGame);
			}
		}

		for (int i = 0; i < roundScore; i++) {
			UI.f_small_medium.drawString(g, "" + wholeText, textOffsetsX[i],
					textOffsetsY[i], clipRect);
		}
	}

	/**
	 * Draws each stuck dart with its lean frame centred on its point. In state 3 it also draws the
	 * flying dart, raised 20 logical pixels.
	 */
	public final void paintDarts(Graphics g, int originX, int originY) {
		int ox = FixedMath.mul(aimX, scale);
		ox = ox < 0?
                -(-ox >> 16)
                : ox >> 16;
		int oy = FixedMath.mul(aimY, scale);
		oy = oy < 0?
                -(-oy >> 16)
                : oy >> 16;
		for (int i = 0; i < dartsThrown; i++) {
			int x = FixedMath.mul(dartPositions[i][0], scale);
			x = x< 0?
                    -(-x >> 16)
                    : x >> 16;
			x += originX + ox;
			int y = FixedMath.mul(dartPositions[i][1], scale);
			y = y< 0?
                    -(-y >> 16)
                    : y >> 16;
			y += originY + oy;

			int frame = dartMultipliers[i];
			GameScreen.dartInBoardSprite.paintFrame(g, frame,
					x - (GameScreen.dartInBoardSprite.getFrameWidth(frame) >> 1),
					y - (GameScreen.dartInBoardSprite.getFrameHeight(frame) >> 1));

		}
		if (state == 3 && GameScreen.dartSprite != null) {
			// Dart in flight
			int x = FixedMath.mul(currentPosition[0], scale);
			x = x< 0?
                    -(-x >> 16)
                    : x >> 16;
			x += originX + ox;
			int y = FixedMath.mul(currentPosition[1], scale);
			y = y< 0?
                    -(-y >> 16)
                    : y >> 16;
			y += originY + oy;
			GameScreen.dartSprite.paintFrame(g, animFrame,
					x - (GameScreen.dartSprite.getFrameWidth(animFrame) >> 1),
					y - GameCanvas.toLogicalY(20));
		}
	}

	/**
	 * Like paintDarts, except the count varies. After cancelLastDart only dartsThrown - dartsLeft
	 * darts are drawn, and on a checkout one more than dartsThrown, so the finishing dart shows.
	 * Stuck darts sit 2 pixels lower, and the flying dart appears only from frame 2 on, raised 16.
	 */
	public void paintHeldDarts(Graphics g, int originX, int originY) {
		int ox = FixedMath.mul(aimX, scale);
		ox = ox< 0?
                -(-ox >> 16)
                : ox >> 16;
		int oy = FixedMath.mul(aimY, scale);
		oy = oy< 0?
                -(-oy >> 16)
                : oy >> 16;
		int loops = dartsThrown;
		if (isReturning) {
			loops = dartsThrown - dartsLeft;
		} else if (remainingScore[currentPlayer] == 0) {
			loops = dartsThrown + 1;
		}
		// Sticking darts
		for (int i = 0; i < loops; i++) {
			int x = FixedMath.mul(dartPositions[i][0], scale);
			x = x< 0?
                    -(-x >> 16)
                    : x >> 16;
			x += originX + ox;
			int y = FixedMath.mul(dartPositions[i][1], scale);
			y = y < 0?
                    -(-y >> 16)
                    : y >> 16;
			y += originY + oy + 2;
			int frame = dartMultipliers[i];
			GameScreen.dartInBoardSprite.paintFrame(g, frame,
					x - (GameScreen.dartInBoardSprite.getFrameWidth(frame) >> 1),
					y - (GameScreen.dartInBoardSprite.getFrameHeight(frame) >> 1));

		}

		// Throwing dart
		if (state == 3 && GameScreen.dartSprite != null) {
			int x = FixedMath.mul(currentPosition[0], scale);
			x = x < 0?
                    -(-x >> 16)
                    : x >> 16;
			x += originX + ox;
			int y = FixedMath.mul(currentPosition[1], scale);
			y = y < 0?
                    -(-y >> 16)
                    : y >> 16;
			y += originY + oy;

			if (animFrame > 1) {
				GameScreen.dartSprite.paintFrame(g, animFrame,
						x - (GameScreen.dartSprite.getFrameWidth(animFrame) >> 1), y - GameCanvas.toLogicalY(16));
			}
		}
	}

	public abstract void paint(Graphics g);

	public abstract boolean isRoundOver();

	/**
	 * Writes nothing for more than two seats. Layout: hitZone, hitSegment, currentPlayer,
	 * numPlayers, isHumanPlayer, four seats of four ints, three positions, dartsThrown, dartsLeft,
	 * three score/zone pairs, state and timeLimit. loadState reads in the same order.
	 */
	protected void saveState(DataOutputStream stream) throws IOException {
		if (numPlayers > 2) {
			return;
		}

		stream.writeInt(hitZone);
		stream.writeInt(hitSegment);
		stream.writeInt(currentPlayer);
		stream.writeInt(numPlayers);
		stream.writeBoolean(isHumanPlayer);
		for (int i = 0; i < 4; i++) {
			stream.writeInt(remainingScore[i]);
			stream.writeInt(throwCount[i]);
			stream.writeInt(hitCount[i]);
			stream.writeInt(lastSector[i]);
		}
		for (int i = 0; i < 3; i++) {
			stream.writeInt(dartPositions[i][0]);
			stream.writeInt(dartPositions[i][1]);
		}

		stream.writeInt(dartsThrown);
		stream.writeInt(dartsLeft);
		for (int i = 0; i < 3; i++) {
			stream.writeInt(dartScores[i]);
			stream.writeByte(dartZones[i]);
		}
		stream.writeInt(state);
		stream.writeInt(timeLimit);
	}

	/**
	 * Reads the saveState layout straight into the fields. state is set without setState, so no
	 * enter or exit logic runs for it; the checks at the end may then change state.
	 */
	protected void loadState(DataInputStream stream) throws IOException {
		hitZone = stream.readInt();
		hitSegment = stream.readInt();
		currentPlayer = stream.readInt();
		numPlayers = stream.readInt();
		isHumanPlayer = stream.readBoolean();
		for (int i = 0; i < 4; i++) {
			remainingScore[i] = stream.readInt();
			throwCount[i] = stream.readInt();
			hitCount[i] = stream.readInt();
			lastSector[i] = stream.readInt();
		}
		for (int i = 0; i < 3; i++) {
			dartPositions[i][0] = stream.readInt();
			dartPositions[i][1] = stream.readInt();
		}
		dartsThrown = stream.readInt();
		dartsLeft = stream.readInt();
		for (int i = 0; i < 3; i++) {
			dartScores[i] = stream.readInt();
			dartZones[i] = stream.readByte();
		}
		state = stream.readInt();
		timeLimit = stream.readInt();

		// A pending 180 is applied after loading: it is subtracted, the turn passes between seats
		// 0 and 1, and the visit restarts.
		if (pendingFlip == 180) {
			remainingScore[currentPlayer] -= 180;
			if (currentPlayer == 1) {
				currentPlayer = 0;
			} else {
				currentPlayer = 1;
			}
			pendingFlip = 0;
			resetDart();
			setState(0);
		} else if (remainingScore[currentPlayer] == 0
				&& lastSector[currentPlayer] == 9) {
			// A current player on zero with lastSector 9 resumes at the end of the turn.
			onTurnEnd();
			setState(4);
		}
	}
}
