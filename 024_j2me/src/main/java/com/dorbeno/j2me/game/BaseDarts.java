/*
 * Runs the shared turn loop of a dart game in 16.16 fixed point, where 65536 is 1.0 and 16777216
 * is one full turn for FixedMath.sinLookup. update drives a state machine held in gameState. State
 * 0 glides the cursor to its target, 1 lets the cursor move while a throw strength is derived, 2
 * picks the landing point, 3 animates the dart, and 4 hands each frame to the subclass through
 * updateState. setState runs exit work for the old state before entry work for the new one, so the
 * order of calls matters. scoreThrow and evaluateThrow turn a landing vector into a score, and the
 * paint methods draw everything shifted by posX/posY times zoom.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.DisplayUtil;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.text.fonts.GameFonts;
import com.dorbeno.j2me.lib.sys.FixedMath;

/**
 * Abstract base class for all dart game modes.
 * Manages the cursor, dart throwing, scoring, and state machine.
 */
public abstract class BaseDarts
{
	/**
	 * Board-unit length that maps to one cursor-frame width on screen; the constructor derives
	 * zoom from it.
	 */
	private static int angleScale = FixedMath.parseFixed("0.451");
	/**
	 * Half-width of the square that posX and posY are clamped to while aiming; its square,
	 * missLimit, separates result code 6 from code 7.
	 */
	private static int epsilon = FixedMath.parseFixed("0.2255");
	private static int missLimit = FixedMath.mulSigned(epsilon, epsilon); // outside miss threshold (epsilon^2)
	
	// Bull and treble/double ring radii
	private static int bullRadius = FixedMath.parseFixed("0.006");
	/**
	 * All radii are in board units, the same units as posX/posY and dart positions;
	 * doubleOuterRadius is the scoring edge of the board.
	 */
	private static int outerBullRadius = FixedMath.parseFixed("0.017");
	private static int trebleInnerRadius = FixedMath.parseFixed("0.094");
	private static int trebleOuterRadius = FixedMath.parseFixed("0.104");
	private static int doubleInnerRadius = FixedMath.parseFixed("0.154");
	private static int doubleOuterRadius = FixedMath.parseFixed("0.165");
	
	// Derived squared radii for point-in-circle tests
	private static int innerBullLimit = FixedMath.mulSigned(bullRadius, bullRadius);
	/**
	 * Squared radii let ring tests compare against Rect.lengthSq with no square root.
	 * doubleOuterRadius is about 10813 raw units, so doubleOuterLimit is about 10813*10813>>16,
	 * roughly 1784.
	 */
	private static int outerBullLimit = FixedMath.mulSigned(outerBullRadius, outerBullRadius);
	private static int trebleInnerLimit = FixedMath.mulSigned(trebleInnerRadius, trebleInnerRadius);
	private static int trebleOuterLimit = FixedMath.mulSigned(trebleOuterRadius, trebleOuterRadius);
	private static int doubleInnerLimit = FixedMath.mulSigned(doubleInnerRadius, doubleInnerRadius);
	private static int doubleOuterLimit = FixedMath.mulSigned(doubleOuterRadius, doubleOuterRadius);
	
	/**
	 * The dart arrays below are sized 3, so this count must not exceed 3.
	 */
	protected int dartsPerTurn = 3;
	/**
	 * loadState checks this for the value 180 to undo a score and pass the turn.
	 */
	public int phase = 0;
	
	// Standard dartboard number order (clockwise from top)
	private static int[] segmentOrder = new int[] {
		0x14, 0x1, 0x12, 0x4, 0xd, 0x6, 0xa, 0xf,
		0x2, 0x11, 0x3, 0x13, 0x7, 0x10, 0x8, 0xb,
		0xe, 0x9, 0xc, 0x5 };
	/**
	 * Indexed by score minus one. Each entry is a whole fixed-point count of segments. Callers add
	 * 1310720 (20.0) to keep the sum positive, then scale by a full turn over 20 to get an angle.
	 */
	private static int[] segmentAngles = new int[] {
		0x10000, 0x80000, 0xa0000, 0x30000, 0x130000, 0x50000, 0xc0000, 0xe0000,
		0x110000, 0x60000, 0xf0000, 0x120000, 0x40000, 0x100000, 0x70000, 0xd0000,
		0x90000, 0x20000, 0xb0000, 0x0 };
	/**
	 * Each entry is a midpoint, halved by 32768, of two radii. The array is indexed by
	 * hitMultiplier minus one: 1 gives the single area between treble and double, 2 the middle of
	 * the double ring and 3 the middle of the treble ring.
	 */
	private static int[] ringOffsets = new int[] {
		FixedMath.mulSigned(trebleOuterRadius + doubleInnerRadius, 32768),
		FixedMath.mulSigned(doubleInnerRadius + doubleOuterRadius, 32768),
		FixedMath.mulSigned(trebleInnerRadius + trebleOuterRadius, 32768)
	};
	
	// Cursor position and target
	private int posX, posY;
	/**
	 * Point that posX/posY move toward in state 0 and, on the auto-aimed turn, in state 1.
	 */
	private int targetX, targetY;
	/**
	 * Read when leaving state 0 on the auto-aimed turn, after onAimStartAbstract has run. 50 and
	 * 25 aim at the bulls, other values index segmentAngles, and hitMultiplier indexes
	 * ringOffsets.
	 */
	protected int hitScore;
	protected int hitMultiplier;
	
	/**
	 * Fixed-point pixels per board unit; multiplying a board position by it and shifting right 16
	 * gives pixels.
	 */
	private int zoom;
	
	// Player/game state
	public int currentPlayer = 0;
	/**
	 * Player count set by startMatch; a one-player match is stored as 2.
	 */
	public int gameMode = 2;
	/**
	 * True only for a match started with one player; isHumanTurn and isComputerTurn both derive
	 * from it.
	 */
	private boolean humanControlled = true;
	/**
	 * Per-player arrays have a fixed size of four, and saveState/loadState always walk all four
	 * slots.
	 */
	public int[] playerScores = new int[4];
	public int[] playerSets = new int[4];
	public int[] playerHandicaps = new int[4];
	public int[] playerStatus = new int[4];
	
	// Dart interpolation
	private int[] startPos = new int[2];
	/**
	 * Landing point of the current dart in board units, chosen when entering state 2.
	 */
	protected int[] targetPos = new int[2];
	/**
	 * Dart position interpolated by interpolateDart during the flight of state 3.
	 */
	private int[] currentPos = new int[2];
	
	// Dart storage (up to 3 per turn)
	protected int[][] dartPositions = new int[3][2];
	protected int[] dartMultipliers = new int[3]; // sprite frame per dart: 0 = straight, 1-4 = tilted
	/**
	 * Index of the dart being thrown in the per-dart arrays. No code shown here increments it;
	 * beginAiming and startMatch reset it to 0.
	 */
	public int dartsThrown;
	/**
	 * Decremented when a dart is released; when it reaches 0, the next beginAiming starts a fresh
	 * turn.
	 */
	public int dartsLeft = dartsPerTurn;
	
	// Per-dart scoring results
	public int[] dartValues = new int[3];
	/**
	 * Result codes written by scoreThrow and evaluateThrow: 0 inner bull, 1 outer bull, 3 treble,
	 * 4 single, 5 double, 6 off the board but within missLimit, 7 beyond it.
	 */
	public byte[] dartResults = new byte[3];
	
	/**
	 * Frame of GameScreen.scrollList drawn for the dart in flight.
	 */
	private int highlightIndex = 0;
	/**
	 * Largest scatter distance from the aim point; the landing distance is drawn between half of
	 * it and all of it.
	 */
	private int throwStrength;
	private int aimOffset; // computer throw strength factor
	/**
	 * Set by onAimStart and cleared every frame of state 0; while set, paintDartMarkers counts
	 * darts from dartsLeft.
	 */
	public boolean busted = false;
	public int aimState = 0; // 0 = moving cursor, 1 = ring shrinking
	
	/**
	 * Static and overwritten by every constructor call, so all instances share the last screen
	 * clip.
	 */
	public static Rect textStyle;
	
	/**
	 * -1 until startMatch calls setState(0), so that first call runs no exit work.
	 */
	public int gameState = -1;
	public int stateTimer = 0;
	/**
	 * 65536 units of stateTimer equal 1.0 in getProgress; state 5 stores -1 here to switch
	 * getProgress to the raw timer.
	 */
	public int stateTimeLimit = 0;
	
	public boolean maxScoreFlag = false;
	
	// "180" / "Nine darter" message animation state
	public static int messageStep = -1;
	private int[] messageXs;
	private int[] messageYs;
	private int messagePhase = 0;
	
	// Aiming ring state (scaled to the screen)
	private int ringGrowing = 1;
	private int ringMinSize = DisplayUtil.scale(4);
	private int ringMaxSize = DisplayUtil.scale(32);
	private int ringSize = ringMinSize;
	/**
	 * Size that a full resetRing restores ringTargetSize to; paint can widen it up to
	 * ringUpperLimit.
	 */
	private int ringDefaultSize = DisplayUtil.scale(80);
	private int ringUpperLimit = DisplayUtil.scale(120);
	private int ringTargetSize = ringDefaultSize;
	private int crosshairSize = DisplayUtil.scale(10);
	private int ringPulseTimer = 0;
	/**
	 * Number of paint calls before the rings start widening in aim state 1.
	 */
	private int ringPulseDelay = 200;
	private int pulseLevel = 0;
	private int pulseDirection = 0;
	private int ringAnimSize = ringTargetSize;
	
	// Keyboard movement steps (repeat counts)
	private int rightHoldFrames = 0;
	/**
	 * Counts consecutive frames a direction is held; the first 16 frames use the slow step.
	 */
	private int leftHoldFrames = 0;
	private int upHoldFrames = 0;
	private int downHoldFrames = 0;
	/**
	 * Reused scratch vector for the tilt test in setState, so no array is allocated per dart pair.
	 */
	private int[] tmpVector = new int[2];
	
	// Board quadrant direction vectors [x, y]
	private int[] upVector = {0, 65536};
	private int[] rightVector = {65536, 0};
	private int[] downVector = {0, -65536};
	private int[] leftVector = {-65536, 0};
	
	public int lastScore;
	/**
	 * Outputs of evaluateThrow: the segment value without multiplier, and the multiplier (0 for
	 * bulls and misses).
	 */
	public int lastMultiplier;

	/**
	 * Compute interpolation fraction for the current state.
	 * Returns progress 0..65536 representing 0.0..1.0.
	 */
	private int getProgress() {
		// A negative limit returns the raw timer. Otherwise, stateTimer 1024 with a limit of 2048
		// gives 32768 (0.5); the result exceeds 65536 once the timer passes the limit.
		if (stateTimeLimit < 0) {
			return stateTimer;
		}
		return FixedMath.divide(stateTimer, stateTimeLimit);
	}

	/**
	 * Prepares the cursor for the next dart; starts a fresh turn when no darts are left.
	 */
	protected void beginAiming()
	{
		// State 0 hands over to state 1 only after stateTimer passes this limit.
		stateTimeLimit = 65536;
		int dur;
		// No darts left means a new turn: counters and per-dart results are cleared, the cursor
		// target returns to the board centre and the zoom resets.
		if (dartsLeft == 0) {
			dartsLeft = dartsPerTurn;
			dartsThrown = 0;
			dartResults[0] = 0;
			dartResults[1] = 0;
			dartResults[2] = 0;
			dartValues[0] = 0;
			dartValues[1] = 0;
			dartValues[2] = 0;
			targetX = 0;
			targetY = 0;
			dur = 1024;
			GameScreen.setZoom(65536);
		} else {
			// Mid-turn the target equals the current cursor, so state 0 leaves it where it is.
			targetX = posX;
			targetY = posY;
			dur = 2048;
		}
		GameScreen.animate(0, 16777216);
		GameScreen.animate(dur, 4096);
		// Restarts the flight frame sequence for the next dart.
		highlightIndex = 0;
	}

	/**
	 * Main update: advance cursor movement, timers, and dart flight animation.
	 * Called every frame.
	 */
	public final void update(int delta) {
		// All state timing is driven by the accumulated delta, so stateTimer units are those of
		// delta.
		stateTimer += delta;

		switch (gameState) {
		case 0:
			busted = false;
			// Interpolate cursor toward target (FP 0.25 speed per frame)
			if (!GameApp.app.paused) {
				// Each frame covers a quarter (16384) of the remaining gap; for example, a gap of
				// 4096 becomes 3072.
				posX += FixedMath.mulSigned(targetX - posX, 16384);
				posY += FixedMath.mulSigned(targetY - posY, 16384);
			}
			// The target counts as reached within 16 raw units on each axis, about 0.00024 board
			// units.
			boolean reachedTarget = targetX - posX > -16 && targetX - posX < 16
							&& targetY - posY > -16 && targetY - posY < 16;
			if (reachedTarget) {
				// Outside game indices 0, 1, 6 and 7, aiming starts as soon as the timer passes
				// the limit; for those indices, the current player's score must also be positive.
				if (MainMenuScreen.gameIndex != 1 && MainMenuScreen.gameIndex != 1 && MainMenuScreen.gameIndex != 0
						&& MainMenuScreen.gameIndex != 6 && MainMenuScreen.gameIndex != 7) {
					if (stateTimer > stateTimeLimit) {
						setState(1);
						GameScreen.animate(0, 100);
						return;
					}
					break;
				}
				if (stateTimer > stateTimeLimit && playerScores[currentPlayer] > 0) {
					setState(1);
					GameScreen.animate(0, 100);
					return;
				}
			}
			break;
		case 1: {
			// Pulsing animation for the target bullseye
			if (pulseDirection == 0) {
				if (pulseLevel < 16) {
					pulseLevel++;
				} else {
					pulseDirection = 1;
				}
			} else if (pulseLevel > 0) {
				pulseLevel--;
			} else {
				pulseDirection = 0;
			}

			// In game index 9, on a turn that is not auto-aimed, this key press ends the turn
			// early through onAimStart.
			if (DisplayUtil.isPressed(4096) && MainMenuScreen.gameIndex == 9 && !isHumanTurn()) {
				onAimStart();
			}

			// Precedence groups this as (key held and not auto-aimed) or (auto-aimed and target to
			// the right). On the auto-aimed turn the key is not held, so the hold counter resets
			// each frame and the slow step is always used.
			if (DisplayUtil.isHeld(2) && !isHumanTurn() || isHumanTurn() && targetX > posX) {
				rightHoldFrames++;
				// Accelerate movement: faster steps when held longer
				boolean slow = rightHoldFrames >= 0 && rightHoldFrames < 16;
				// The step is per unit of delta: 3072 (about 0.047) for the first 16 held frames,
				// then 8192 (0.125).
				int step = slow ? 3072 : 8192;
				if (aimState == 0) {
					if (!GameApp.app.paused) {
						posX += FixedMath.mulSigned(step, delta);
					}
				}
			}
			if (!DisplayUtil.isHeld(2)) {
				rightHoldFrames = 0;
			}
			if (DisplayUtil.isHeld(4) && !isHumanTurn() || isHumanTurn() && targetX < posX) {
				leftHoldFrames++;
				boolean slow = leftHoldFrames >= 0 && leftHoldFrames < 16;
				int step = slow ? 3072 : 8192;
				if (aimState == 0) {
					if (!GameApp.app.paused) {
						posX -= FixedMath.mulSigned(step, delta);
					}
				}
			}
			if (!DisplayUtil.isHeld(4)) {
				leftHoldFrames = 0;
			}
			if (DisplayUtil.isHeld(1) && !isHumanTurn() || isHumanTurn() && targetY > posY) {
				downHoldFrames++;
				boolean slow = downHoldFrames >= 0 && downHoldFrames < 16;
				int step = slow ? 3072 : 8192;
				if (aimState == 0) {
					posY += FixedMath.mulSigned(step, delta);
				}
			}
			if (!DisplayUtil.isHeld(1)) {
				downHoldFrames = 0;
			}
			if (DisplayUtil.isHeld(8) && !isHumanTurn() || isHumanTurn() && targetY < posY) {
				upHoldFrames++;
				boolean slow = upHoldFrames >= 0 && upHoldFrames < 16;
				int step = slow ? 3072 : 8192;
				if (aimState == 0) {
					posY -= FixedMath.mulSigned(step, delta);
				}
			}
			if (!DisplayUtil.isHeld(8)) {
				upHoldFrames = 0;
			}
			
			// Apply handicap offset to throw spread
			int a = 65536 - playerHandicaps[currentPlayer];
			
			// Wrap timing for wind-like jitter on the aim point
			int t = FixedMath.mulSigned(stateTimer, 16777216);
			while (t < 0) t += 16777217;
			while (t > 16777216) t -= 16777217;
			int sinArg = FixedMath.sinLookup(t);
			int sinVal = FixedMath.mulSigned(sinArg, 4194304);
			while (sinVal < 0) sinVal += 16777217;
			while (sinVal > 16777216) sinVal -= 16777217;
			int dx = FixedMath.sinLookup(sinVal);
			dx = FixedMath.mulSigned(dx, 131072);
			dx = FixedMath.mulSigned(dx, delta);
			if (!GameApp.app.paused) {
				posX += FixedMath.mulSigned(dx, 0);
			}
			// Vertical jitter uses a shifted sine wave
			t = FixedMath.mulSigned(stateTimer, 4194304) + 4194304;
			while (t < 0) t += 16777217;
			while (t > 16777216) t -= 16777217;
			sinArg = FixedMath.sinLookup(t);
			sinVal = FixedMath.mulSigned(sinArg, 131072);
			int dy = FixedMath.mulSigned(sinVal, delta);
			posY += FixedMath.mulSigned(dy, 0);
			
			// Clamp cursor to dartboard bounds
			posX = FixedMath.max(posX, -epsilon);
			posX = FixedMath.min(posX, epsilon);
			posY = FixedMath.max(posY, -epsilon);
			posY = FixedMath.min(posY, epsilon);
			
			// Compute throw strength using sinusoidal envelope
			t = stateTimer;
			while (t < 0) t += 98305;
			while (t > 98304) t -= 98305;
			int frac = FixedMath.divide(t, 98304);
			int strength = FixedMath.mulSigned(frac, 16777216);
			sinVal = FixedMath.sinLookup(strength);
			// Quadratic power curve for the throw meter
			int power = FixedMath.mulSigned(sinVal, sinVal);
			
			// Aiming ring shrinks and grows between its limits
			int ringStep = DisplayUtil.scale(11);
			if (ringGrowing == 1) {
				if (ringAnimSize > ringSize) {
					ringAnimSize -= ringStep;
				} else {
					ringGrowing = 0;
				}
			} else if (ringAnimSize < ringTargetSize) {
				ringAnimSize += ringStep;
			} else {
				ringGrowing = 1;
			}
			
			if (isHumanTurn()) {
				// 4096 is 1/16, so the auto-aimed strength peaks at 1/16 board unit times the
				// handicap factor when power is 1.0.
				throwStrength = FixedMath.mulSigned(power, FixedMath.mulSigned(4096, a));
			} else {
				// Otherwise the scatter follows the animated ring size in pixels shifted into
				// fixed point, so pressing when the ring is small gives a tighter throw.
				throwStrength = ringAnimSize << 6;
			}
			
			if (!isHumanTurn()) {
				// The first press switches from moving the cursor to the ring phase without a full
				// ring reset; the second press releases the dart.
				if (DisplayUtil.isPressed(16)) {
					if (aimState == 0) {
						resetRing(false);
						aimState = 1;
						return;
					}
					if (aimState == 1) {
						aimState = 0;
						resetRing(true);
						setState(2);
						return;
					}
				}
				break;
			}
			
			if (!GameApp.app.paused) {
				if (MainMenuScreen.gameIndex == 9 && isThrowReady()) {
					onAimStart();
				}
				int distX = targetX - posX;
				int distY = targetY - posY;
				int dist = FixedMath.sqrt(FixedMath.mulSigned(distX, distX) + FixedMath.mulSigned(distY, distY));
				int low = FixedMath.parseFixed("0.008");
				int high = FixedMath.parseFixed("0.015");
				// range is negative, so a larger aimOffset lowers both bounds toward 0.008;
				// maxStrength uses aimOffset plus 6553 (about 0.1), making it the smaller bound.
				int range = low - high;
				int minStrength = FixedMath.mulSigned(aimOffset, range) + high;
				int maxStrength = FixedMath.mulSigned(aimOffset + 6553, range) + high;
				// Throw once on target with a small ring, or when time runs out
				boolean ready = dist < 512 && throwStrength < minStrength && stateTimer > 65536;
				if (ready || stateTimer > stateTimeLimit / 2) {
					// The strength actually used is replaced by a value drawn between the two
					// bounds.
					throwStrength = GameScreen.animate(minStrength, maxStrength);
					setState(2);
				}
				// Returning skips the break, though nothing follows in this case either way.
				return;
			}
			break;
		}
		case 2:
			// State 2 lasts a single frame; its work happens in setState's entry step.
			setState(3);
			break;
		case 3:
			interpolateDart();
			if (GameScreen.scrollList != null) {
				int count = GameScreen.scrollList.frameCount;
				// Flight progress times frame count, floored and clamped: with 8 frames at
				// progress 0.5 the frame is 4.
				int frame = FixedMath.mulSigned(count << 16, getProgress());
				highlightIndex = FixedMath.clamp(frame < 0 ? -(-frame >> 16) : frame >> 16, 0, count - 1);
			}
			if (stateTimer > stateTimeLimit) {
				// On landing, setState(4) first runs the state 3 exit work, snapping the dart to
				// its target and tilting neighbours, then calls onTurnEnd.
				GameScreen.onDartLanded();
				setState(4);
				if (messageStep >= 0) {
					messageStep = -1;
					return;
				}
			}
			break;
		case 4:
			updateState();
			break;
		}
	}

	/**
	 * Reset the aiming ring animation; a full reset also restores its sizes.
	 */
	public final void resetRing(boolean reset) {
		// A full reset restores the minimum ring and default outer ring and restarts the widening
		// delay; both kinds restart the animation at the outer size, shrinking.
		if (reset) {
			ringSize = ringMinSize;
			ringTargetSize = ringDefaultSize;
			ringPulseTimer = 0;
		}
		ringAnimSize = ringTargetSize;
		ringGrowing = 1;
	}

	/**
	 * Ends the current turn early once at least one dart has been thrown.
	 */
	private void onAimStart()
	{
		// With no dart thrown yet, the turn cannot end early.
		if (dartsThrown <= 0)
			return;
		// Pointing dartsThrown at the last slot makes later code treat the turn as on its final
		// dart; busted makes paintDartMarkers count from dartsLeft.
		dartsThrown = dartsPerTurn - 1;
		stateTimeLimit = 65536;
		busted = true;
		setState(4);
	}

	/**
	 * Transition to a new game state, initializing the new state's parameters.
	 */
	public final void setState(int s) {
		// First switch: exit work for the state being left, run before gameState changes.
		switch (gameState) {
		case 0:
			// Pick the target position for player 1's automatic throw
			if (isHumanTurn()) {
				// hitScore and hitMultiplier are read right after this hook.
				onAimStartAbstract();
				
				int angle;
				int radius;
				// The inner bull aims at the exact centre; the outer bull aims at angle 0 halfway
				// between the bull and outer bull radii.
				if (hitScore == 50) {
					angle = 0;
					radius = 0;
				} else if (hitScore == 25) {
					angle = 0;
					radius = FixedMath.mulSigned(bullRadius + outerBullRadius, 32768);
				} else {
					// Fans the three darts across the segment: dart 0 aims one third of a segment
					// (21845) early, dart 1 at its centre and dart 2 one third late.
					int spread = FixedMath.mulSigned(dartsThrown << 16, 21845) - 21845;
					// (segment + 20 + spread) times a full turn over 20 converts segments to a
					// sinLookup angle, and the added 20 keeps it positive before wrapping.
					angle = FixedMath.divide(FixedMath.mulSigned(segmentAngles[hitScore - 1] + 1310720
							+ spread, 16777216), 1310720);
					while (angle < 0) angle += 16777217;
					while (angle > 16777216) angle -= 16777217;
					radius = ringOffsets[hitMultiplier - 1];
				}
				
				// x is sin of the negated angle and y is its cosine, so angle 0 puts the target at
				// (0, radius).
				targetX = FixedMath.sinLookup(16777216 - angle);
				targetY = FixedMath.sinLookup(angle + 4194304);
				targetX = FixedMath.mulSigned(radius, targetX);
				targetY = FixedMath.mulSigned(radius, targetY);
			}
			break;
		case 3:
			// Compute final dart position
			stateTimer = stateTimeLimit;
			interpolateDart();
			
			if (GameScreen.scrollList != null) {
				highlightIndex = GameScreen.scrollList.frameCount - 1;
			}
			
			// Darts close to the newly landed one are tilted away from it
			for (int i = 0; i < dartsThrown; i++) {
				int[] temp = tmpVector;
				temp[0] = dartPositions[i][0] - dartPositions[dartsThrown][0];
				temp[1] = dartPositions[i][1] - dartPositions[dartsThrown][1];
				// Products are done in long because a raw coordinate squared can overflow int.
				long distSq = ((long) temp[0] * temp[0] >> 16) + ((long) temp[1] * temp[1] >> 16);
				int dist;
				// Offsets of 16 or less in squared length count as distance 0.
				if (distSq <= 16L) {
					dist = 0;
				} else if (distSq < 2097152L) {
					// Scale small vectors up to keep precision
					int[] scaled = new int[] {
							temp[0] < 0 ? -(-temp[0] << 5) : temp[0] << 5,
							temp[1] < 0 ? -(-temp[1] << 5) : temp[1] << 5
					};
					dist = FixedMath.sqrt((int) (((long) scaled[0] * scaled[0] >> 16)
							+ ((long) scaled[1] * scaled[1] >> 16))) >> 5;
				} else if (distSq > 2147483647L) {
					// Scale large vectors down to avoid overflow
					int[] scaled = new int[] {
							temp[0] < 0 ? -(-temp[0] >> 8) : temp[0] >> 8,
							temp[1] < 0 ? -(-temp[1] >> 8) : temp[1] >> 8
					};
					dist = FixedMath.sqrt((int) (((long) scaled[0] * scaled[0] >> 16)
							+ ((long) scaled[1] * scaled[1] >> 16))) << 8;
				} else {
					dist = FixedMath.sqrt((int) distSq);
				}
				// Darts within 128 raw units get a tilt frame from the direction with the largest
				// dot product: 1 up, 2 right, 3 down, 4 left; ties keep the earlier direction
				// because the tests are strict.
				if (dist < 128) {
					int maxDot = Rect.dot(temp, upVector);
					dartMultipliers[i] = 1;
					int dot = Rect.dot(temp, rightVector);
					if (dot > maxDot) {
						dartMultipliers[i] = 2;
						maxDot = dot;
					}
					dot = Rect.dot(temp, downVector);
					if (dot > maxDot) {
						dartMultipliers[i] = 3;
						maxDot = dot;
					}
					dot = Rect.dot(temp, leftVector);
					if (dot > maxDot) {
						dartMultipliers[i] = 4;
					}
				}
			}
			break;
		}
		
		// Second switch: entry work for the new state, with its timer restarted at 0.
		gameState = s;
		stateTimer = 0;
		switch (gameState) {
		case 0:
			beginAiming();
			break;
		case 1:
			// The auto-aimed throw fires at half this limit, and state 0 needs stateTimer past
			// 65536 first.
			stateTimeLimit = 524288;
			break;
		case 2: {
			// Landing offset: an angle over a full turn and a distance between half and all of
			// throwStrength, turned into x and y with sin and cos.
			int angle = GameScreen.animate(0, 16777216);
			int dist = GameScreen.animate(throwStrength >> 1, throwStrength);
			int s1 = FixedMath.sinLookup(angle);
			int c = FixedMath.sinLookup(angle + 4194304);
			int mx = FixedMath.mulSigned(dist, s1);
			int my = FixedMath.mulSigned(dist, c);
			// The board is drawn shifted by +pos, so board point -pos sits under the fixed
			// on-screen cursor; the offset is added to that point.
			targetPos[0] = -posX + mx;
			targetPos[1] = -posY + my;
			startPos[0] = targetPos[0];
			startPos[1] = targetPos[1];
			// The landing point is stored at once with an untilted frame; setState later may tilt
			// it when another dart lands close.
			dartPositions[dartsThrown][0] = targetPos[0];
			dartPositions[dartsThrown][1] = targetPos[1];
			dartMultipliers[dartsThrown] = 0;
			// The dart counts as used on release, before it lands or scores.
			dartsLeft--;
			stateTimeLimit = 2048;
		} break;
		case 3:
			stateTimeLimit = 8192;
			break;
		case 4:
			onTurnEnd();
			break;
		case 5:
			// -1 switches getProgress to returning the raw timer.
			stateTimeLimit = -1;
			break;
		}
	}

	/**
	 * Generate a random integer in the range [min, max).
	 */
	public static int pickInRange(int min, int max)
	{
		// Delegates to GameScreen.animate with the same bounds.
		return GameScreen.animate(min, max);
	}

	public BaseDarts()
	{
		// Assigns the shared static text clip for showMessage.
		textStyle = DisplayUtil.screenClip;
		posX = 0;
		posY = 0;
		int w = GameScreen.cursorImage.getFrameWidth(0);
		// zoom = cursor frame width / angleScale, so a board distance of angleScale spans one
		// cursor width on screen.
		zoom = FixedMath.divide(w << 16, angleScale);
		GameScreen.setZoom(65536);
		// An even crosshair size lets halves of it centre the crosshair on the cursor pixel.
		if (crosshairSize % 2 != 0) {
			crosshairSize -= 1;
		}
	}
	
	/**
	 * Subclass hook called when a turn ends.
	 */
	protected void onTurnEnd()
	{
		// Override in subclasses
	}

	/**
	 * Subclass hook called each frame in the turn-end state.
	 */
	protected abstract void updateState();

	/**
	 * Compute the current dart screen position by interpolating between
	 * the start (release) and target (landing) positions.
	 */
	private void interpolateDart()
	{
		// startPos + progress * (target - start)
		currentPos[0] = startPos[0] + FixedMath.mulSigned(getProgress(), targetPos[0] - startPos[0]);
		// progress 0.5 places the dart halfway; progress past 1.0 would overshoot, which the exit
		// of state 3 avoids by clamping the timer.
		currentPos[1] = startPos[1] + FixedMath.mulSigned(getProgress(), targetPos[1] - startPos[1]);
	}

	/**
	 * Start a new match with the given player count and current player.
	 */
	public void startMatch(int playerCount, int firstPlayer)
	{
		// A one-player match becomes two slots, with player 1 aimed automatically through
		// isHumanTurn.
		if (playerCount == 1) {
			humanControlled = true;
			playerCount = 2;
		} else {
			humanControlled = false;
		}
		
		gameMode = playerCount;
		currentPlayer = firstPlayer;
		dartsThrown = 0;
		// dartsLeft 0 makes the beginAiming inside setState(0) start a fresh turn.
		dartsLeft = 0;
		maxScoreFlag = false;
		posX = 0;
		posY = 0;
		// ratio = 1 - 0.8 * (targetOffset + 1) / targetLimits[0]; when targetOffset + 1 equals the
		// limit, ratio is 0.2.
		int ratio = 65536 - FixedMath.mulSigned(
				FixedMath.divide((GameScreen.targetOffset + 1) << 16, GameScreen.targetLimits[0] << 16),
				FixedMath.parseFixed("0.8"));
		int rangeMin = GameScreen.throwRangeMin[0];
		int rangeMax = GameScreen.throwRangeMax[0];
		int span = FixedMath.mulSigned(rangeMax - rangeMin, ratio);
		// aimOffset starts span below rangeMax and moves back up by span times the selected
		// segment width over 100 (6553600).
		aimOffset = rangeMax - span + FixedMath.mulSigned(span,
				FixedMath.divide(GameScreen.segmentWidths[GameScreen.segmentIndex[1]] << 16, 6553600));
		
		// gameState is still -1 on the first match, so setState runs no exit work and only enters
		// state 0.
		setState(0);
	}

	/**
	 * Check if the given vector falls in the inner single area between the outer bull and the treble ring.
	 */
	public static boolean isSingleZone(int[] vec)
	{
		// True only strictly outside the outer bull and up to and including the inner treble
		// radius.
		int distSq = Rect.lengthSq(vec);
		if (distSq > outerBullLimit)
		{
			if (distSq <= trebleInnerLimit)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Convert a landing position vector to a score value.
	 * Handles bulls, singles, doubles, trebles, and outer misses.
	 */
	public final int scoreThrow(int[] vec)
	{
		int distSq = Rect.lengthSq(vec);

		// Tests run inward-out by squared distance, so each later test only sees darts outside the
		// earlier circles.
		if (distSq < innerBullLimit)
		{
			dartResults[dartsThrown] = 0;
			return 50;
		}
		if (distSq < outerBullLimit)
		{
			dartResults[dartsThrown] = 1;
			return 25;
		}
		if (distSq <= doubleOuterLimit)
		{
			int mult = 1;
			// Bounds are strict, so a dart exactly on a ring edge scores as a single;
			// evaluateThrow uses inclusive bounds instead.
			if (distSq > trebleInnerLimit && distSq < trebleOuterLimit)
			{
				mult = 3;
				dartResults[dartsThrown] = 3; // treble
			}
			else if (distSq > doubleInnerLimit && distSq < doubleOuterLimit)
			{
				mult = 2;
				dartResults[dartsThrown] = 5; // double
			}
			else
			{
				dartResults[dartsThrown] = 4; // single
			}
			
			// Compute angle to determine which segment was hit
			int len = FixedMath.sqrt(FixedMath.mulSigned(vec[0], vec[0]) + FixedMath.mulSigned(vec[1], vec[1]));
			// arcSin of y/len plus a quarter turn covers half a circle for x at or above 0; for
			// negative x the angle is mirrored to a full turn minus itself.
			int angle = FixedMath.arcSin(FixedMath.divide(vec[1], len)) + 4194304;
			if (vec[0] < 0)
			{
				int half = 8388608;
				angle = half + (half - angle);
			}

			// Adding half a segment (half a turn over 20) puts segment boundaries on whole
			// indices.
			int t = angle + FixedMath.divide(8388608, 1310720);
			// Wrap to one full turn
			while (t < 0) t += 16777217;
			while (t > 16777216) t -= 16777217;

			int t2 = FixedMath.mulSigned(t, 1310720);
			// Angle times 20 over a full turn gives the segment index in fixed point; shifting
			// right 16 floors it, so an angle in the first twentieth gives index 0.
			int index = FixedMath.divide(t2, 16777216);
			return segmentOrder[index < 0 ? -(-index >> 16) : index >> 16] * mult;
		}
		// Off the scoring area the dart scores 0 and only the result code tells a near miss (6)
		// from a far one (7).
		if (distSq <= missLimit)
		{
			dartResults[dartsThrown] = 6;
		}
		else
		{
			dartResults[dartsThrown] = 7;
		}
		return 0;
	}

	/**
	 * Compute the landing zone and score for the current dart throw.
	 * Sets lastScore and lastMultiplier fields.
	 */
	public final void evaluateThrow(int[] vec)
	{
		lastScore = 0;
		lastMultiplier = 0;
		// Same geometry as scoreThrow, but ring bounds are inclusive and the multiplier is kept
		// apart from the segment value.
		int distSq = Rect.lengthSq(vec);

		if (distSq < innerBullLimit)
		{
			dartResults[dartsThrown] = 0;
			lastScore = 50;
			return;
		}
		if (distSq < outerBullLimit)
		{
			dartResults[dartsThrown] = 1;
			lastScore = 25;
			return;
		}
		if (distSq <= doubleOuterLimit)
		{
			if (distSq >= trebleInnerLimit && distSq <= trebleOuterLimit)
			{
				lastMultiplier = 3;
				dartResults[dartsThrown] = 3; // treble
			}
			else if (distSq >= doubleInnerLimit && distSq <= doubleOuterLimit)
			{
				lastMultiplier = 2;
				dartResults[dartsThrown] = 5; // double
			}
			else
			{
				lastMultiplier = 1;
				dartResults[dartsThrown] = 4; // single
			}
			
			int angle = FixedMath.arcSin(FixedMath.divide(vec[1], FixedMath.sqrt(FixedMath.mulSigned(vec[0], vec[0]) + FixedMath.mulSigned(vec[1], vec[1])))) + 4194304;
			if (vec[0] < 0)
			{
				int half = 8388608;
				angle = half + (half - angle);
			}

			int temp = angle + FixedMath.divide(8388608, 1310720);
			while (temp < 0) temp += 16777217;
			while (temp > 16777216) temp -= 16777217;

			int t2 = FixedMath.mulSigned(temp, 1310720);
			int index = FixedMath.divide(t2, 16777216);
			// lastScore holds the plain segment value; callers combine it with lastMultiplier.
			lastScore = segmentOrder[index < 0 ? -(-index >> 16) : index >> 16];
			return;
		}
		if (distSq <= missLimit)
		{
			dartResults[dartsThrown] = 6;
		}
		else
		{
			dartResults[dartsThrown] = 7;
		}
	}

	protected abstract void onAimStartAbstract();

	/**
	 * Return the next state for mode-specific logic (e.g., checking end of match).
	 */
	public abstract int getNextState();

	public abstract void handleKeyPress(int key);

	/**
	 * True when player 1 is on turn in a single-player match; that turn aims automatically.
	 */
	protected final boolean isHumanTurn()
	{
		return humanControlled && currentPlayer == 1;
	}
	protected boolean isAiming() {
		// Nonzero while the second key press is awaited in aim state 1.
		return aimState != 0;
	}

	/**
	 * True for a match started with more than one player.
	 */
	protected final boolean isComputerTurn()
	{
		return !humanControlled;
	}

	/**
	 * No-op overlay painting hook for subclasses.
	 */
	public void paintOverlay(Graphics gc, int dummy, int dummy2) {
	}

	public final void paintScoreZone(Graphics gc, int centerX, int centerY,
			int color, int segment, int mode)
	{
		// Clip and offset match paint, so the outline lines up with the shifted board.
		gc.setClip(DisplayUtil.screenClip.x, DisplayUtil.screenClip.y, DisplayUtil.screenClip.width, DisplayUtil.screenClip.height);
		Sprite.clipEnabled = true;
		int offX = FixedMath.mulSigned(posX, zoom);
		// Negative values are shifted as magnitudes, which truncates toward zero instead of
		// rounding down.
		offX = offX < 0 ? -(-offX >> 16) : offX >> 16;
		int offY = FixedMath.mulSigned(posY, zoom);
		offY = offY < 0 ? -(-offY >> 16) : offY >> 16;
		gc.setColor(color);

		// Bulls are drawn as full circles; drawArc takes the top-left of the bounding box and the
		// diameter, hence centre minus radius.
		if (segment == 25)
		{
			int r = outerBullRadius;
			int d = FixedMath.mulSigned(r, 131072);
			int zr = FixedMath.mulSigned(r, zoom);
			zr = zr < 0 ? -(-zr >> 16) : zr >> 16;
			int zd = FixedMath.mulSigned(d, zoom);
			zd = zd < 0 ? -(-zd >> 16) : zd >> 16;
			int left = centerX - zr + offX;
			int top = centerY - zr + offY;
			gc.drawArc(left, top, zd, zd, 0, 360);
		}
		else if (segment == 50)
		{
			int r = bullRadius;
			int d = FixedMath.mulSigned(r, 131072);
			int zr = FixedMath.mulSigned(r, zoom);
			zr = zr < 0 ? -(-zr >> 16) : zr >> 16;
			int zd = FixedMath.mulSigned(d, zoom);
			zd = zd < 0 ? -(-zd >> 16) : zd >> 16;
			int left = centerX - zr + offX;
			int top = centerY - zr + offY;
			gc.drawArc(left, top, zd, zd, 0, 360);
		}
		else
		{
			// Any other segment is outlined from the outer bull to the outer double edge.
			drawMultiplierOutline(gc, centerX, centerY, offX, offY, segment, outerBullRadius, doubleOuterRadius);
		}
	}

	/**
	 * Draw the arcs and spoke lines outlining one board segment.
	 */
	private void drawMultiplierOutline(Graphics gc, int centerX, int centerY,
			int offX, int offY, int segmentIndex, int innerRadius, int outerRadius)
	{
		int degrees = FixedMath.parseFixed("360.0");

		// Compute start angle for this segment arc
		int t = FixedMath.divide(FixedMath.mulSigned(1310720 - segmentAngles[segmentIndex - 1]
				, degrees), 1310720);
		int startAngle = (t < 0 ? -(-t >> 16) : t >> 16) + 81;
		while (startAngle < 0) startAngle += 360;
		while (startAngle > 359) startAngle -= 360;

		// Arc sweep angle: one segment is a twentieth of the circle
		int sweep = FixedMath.divide(FixedMath.mulSigned(65536, degrees)
				, 1310720);
		// One twentieth of 360 degrees, 18 degrees per segment.
		int sweepAngle = sweep < 0 ? -(-sweep >> 16) : sweep >> 16;
		
		int zrInner = FixedMath.mulSigned(innerRadius, zoom);
		zrInner = zrInner < 0 ? -(-zrInner >> 16) : zrInner >> 16;
		int zrOuter = FixedMath.mulSigned(outerRadius, zoom);
		zrOuter = zrOuter < 0 ? -(-zrOuter >> 16) : zrOuter >> 16;
		// Diameters are twice the radius (131072 is 2.0) in zoomed pixels.
		int diInner = FixedMath.mulSigned(FixedMath.mulSigned(innerRadius, 131072), zoom);
		diInner = diInner < 0 ? -(-diInner >> 16) : diInner >> 16;
		int diOuter = FixedMath.mulSigned(FixedMath.mulSigned(outerRadius, 131072), zoom);
		diOuter = diOuter < 0 ? -(-diOuter >> 16) : diOuter >> 16;
		gc.drawArc(centerX - zrInner + offX, centerY - zrInner + offY, diInner, diInner, startAngle, sweepAngle);
		gc.drawArc(centerX - zrOuter + offX, centerY - zrOuter + offY, diOuter, diOuter, startAngle, sweepAngle);
		
		drawSpoke(gc, centerX, centerY, offX, offY, true, segmentIndex, innerRadius, outerRadius);
		drawSpoke(gc, centerX, centerY, offX, offY, false, segmentIndex, innerRadius, outerRadius);
	}

	/**
	 * Draw one of the two radial spoke lines that bound a segment.
	 */
	private void drawSpoke(Graphics gc, int centerX, int centerY, int offX, int offY,
			boolean leftSpoke, int segmentIndex, int innerRadius, int outerRadius)
	{
		int angle = 0;
		if (leftSpoke) {
			// Spokes sit half a segment (32768) either side of the segment centre; the left one
			// adds 20 segments to keep the value positive before wrapping.
			angle = FixedMath.divide(FixedMath.mulSigned(segmentAngles[segmentIndex - 1] - 32768 + 1310720, 16777216), 1310720);
		} else {
			angle = FixedMath.divide(FixedMath.mulSigned(segmentAngles[segmentIndex - 1] + 32768, 16777216), 1310720);
		}
		while (angle < 0) angle += 16777217;
		while (angle > 16777216) angle -= 16777217;
		
		// x comes from sin and y from the negated cosine, so angle 0 points toward the top of the
		// screen.
		int cosVal = FixedMath.sinLookup(angle);
		angle += 4194304;
		int sinVal = -FixedMath.sinLookup(angle);
		
		int innerX = FixedMath.mulSigned(FixedMath.mulSigned(innerRadius, cosVal), zoom);
		innerX = innerX < 0 ? -(-innerX >> 16) : innerX >> 16;
		int innerY = FixedMath.mulSigned(FixedMath.mulSigned(innerRadius, sinVal), zoom);
		innerY = innerY < 0 ? -(-innerY >> 16) : innerY >> 16;
		
		int outerX = FixedMath.mulSigned(FixedMath.mulSigned(outerRadius, cosVal), zoom);
		outerX = outerX < 0 ? -(-outerX >> 16) : outerX >> 16;
		int outerY = FixedMath.mulSigned(FixedMath.mulSigned(outerRadius, sinVal), zoom);
		outerY = outerY < 0 ? -(-outerY >> 16) : outerY >> 16;
		
		gc.drawLine(innerX + centerX + offX, innerY + centerY + offY,
				outerX + centerX + offX, outerY + centerY + offY);
	}

	/**
	 * Draw a text label next to the given board segment; bulls get no label.
	 */
	public final void drawSegmentLabel(Graphics gc, int centerX, int centerY,
			int segmentIndex, String text, int radius, boolean hasSpeckle, int color)
	{
		gc.setClip(DisplayUtil.screenClip.x, DisplayUtil.screenClip.y, DisplayUtil.screenClip.width, DisplayUtil.screenClip.height);
		Sprite.clipEnabled = true;
		int offX = FixedMath.mulSigned(posX, zoom);
		offX = offX < 0 ? -(-offX >> 16) : offX >> 16;
		int offY = FixedMath.mulSigned(posY, zoom);
		offY = offY < 0 ? -(-offY >> 16) : offY >> 16;
		
		// Bulls have no label; the early returns also keep them off segmentAngles, which only
		// covers scores 1..20.
		if (segmentIndex == 25)
		{
			return;
		}
		if (segmentIndex == 50)
		{
			return;
		}

		// The label sits at the segment's centre angle, at the given board radius.
		int t = FixedMath.divide(FixedMath.mulSigned(segmentAngles[segmentIndex - 1] + 1310720, 16777216), 1310720);
		while (t < 0) t += 16777217;
		while (t > 16777216) t -= 16777217;
		
		int cosVal = FixedMath.sinLookup(t);
		t += 4194304;
		int sinVal = -FixedMath.sinLookup(t);
		
		int textX = FixedMath.mulSigned(FixedMath.mulSigned(radius, cosVal), zoom);
		textX = textX < 0 ? -(-textX >> 16) : textX >> 16;
		int textY = FixedMath.mulSigned(FixedMath.mulSigned(radius, sinVal), zoom);
		textY = textY < 0 ? -(-textY >> 16) : textY >> 16;
		
		// Half the font height is subtracted so the text is vertically centred on the computed
		// point.
		GameScreen.drawText(gc, GameFonts.font, text, textX + centerX + offX, textY + centerY + offY - GameFonts.font.getHeight() / 2, true, color);
	}

	/**
	 * Paint the board, the darts and the aiming cursor.
	 */
	public final void paint(Graphics gc, int originX, int originY)
	{
		int zx = FixedMath.mulSigned(posX, zoom);
		zx = zx < 0 ? -(-zx >> 16) : zx >> 16;
		int zy = FixedMath.mulSigned(posY, zoom);
		zy = zy < 0 ? -(-zy >> 16) : zy >> 16;

		int w = GameScreen.cursorImage.getFrameWidth(0) + GameScreen.scoreRect.width;
		int h = GameScreen.cursorImage.getFrameHeight(0) + GameScreen.scoreRect.height;

		int frame = GameScreen.boardSprite.frameCount == 1 ? 0 : 4;
		// The board sprite is placed one cursor frame above and left of the origin, moved by the
		// aim offset, and sized twice the combined cursor and score-area dimensions.
		GameScreen.drawSprite(gc, GameScreen.boardSprite, frame, originX - GameScreen.cursorImage.getFrameWidth(0) + zx, originY - GameScreen.cursorImage.getFrameHeight(0) + zy, w << 1, h << 1);
		GameScreen.cursorImage.drawFrame(gc, 0, originX - GameScreen.cursorImage.getFrameWidth(0) / 2 + zx, originY - GameScreen.cursorImage.getFrameHeight(0) / 2 + zy);
		// The subclass overlay is only painted while darts remain in the turn.
		if(dartsLeft > 0)
		{
			paintOverlay(gc, originX, originY-2);
		}

		paintDartMarkers(gc, originX, originY);
		
		int x = originX;
		int y = originY;
		
		// The rings slowly widen while aiming
		if (!isHumanTurn() && ringTargetSize < ringUpperLimit) {
			if (ringPulseTimer > ringPulseDelay && ringPulseTimer % 10 == 0 && aimState == 1) {
				if (ringSize < ringMaxSize) {
					ringSize++;
				}
				if (ringTargetSize < ringUpperLimit) {
					ringTargetSize++;
				}
			}
			ringPulseTimer++;
		}
		
		// The auto-aimed turn draws no ring and keeps it fully reset.
		if (isHumanTurn()) {
			resetRing(true);
		} else {
			gc.setClip(DisplayUtil.screenClip.x, DisplayUtil.screenClip.y,
					DisplayUtil.screenClip.width, DisplayUtil.screenClip.height);
			Sprite.clipEnabled = true;
			// True only in state 1.
			boolean aiming = gameState > 0 && gameState <= 1;
			if (aiming) {
				if (aimState == 0) {
					// A 3-pixel black cross under a 1-pixel white cross gives an outlined
					// crosshair.
					gc.setColor(0);
					gc.fillRect(x - 1, y - ((crosshairSize >> 1) + 1), 3, crosshairSize + 3);
					gc.fillRect(x - ((crosshairSize >> 1) + 1), y - 1, crosshairSize + 3, 3);
					gc.setColor(16777215);
					gc.fillRect(x, y - (crosshairSize >> 1), 1, crosshairSize + 1);
					gc.fillRect(x - (crosshairSize >> 1), y, crosshairSize + 1, 1);
					resetRing(true);
				} else if (aimState == 1) {
					// The animated ring is clamped between the inner and outer rings.
					int arcSize = ringAnimSize;
					if (arcSize < ringSize) {
						arcSize = ringSize;
					}
					if (arcSize > ringTargetSize) {
						arcSize = ringTargetSize;
					}
					gc.setColor(4230210);
					// Each ring is drawn four times offset by one pixel in a darker colour and
					// then once centred in a lighter one, giving a thick outlined circle.
					gc.drawArc(x - (ringSize >> 1) - 1, y - (ringSize >> 1), ringSize, ringSize, 0, 360);
					gc.drawArc(x - (ringSize >> 1) + 1, y - (ringSize >> 1), ringSize, ringSize, 0, 360);
					gc.drawArc(x - (ringSize >> 1), y - (ringSize >> 1) - 1, ringSize, ringSize, 0, 360);
					gc.drawArc(x - (ringSize >> 1), y - (ringSize >> 1) + 1, ringSize, ringSize, 0, 360);
					gc.setColor(14476459);
					gc.drawArc(x - (ringSize >> 1), y - (ringSize >> 1), ringSize, ringSize, 0, 360);
					gc.setColor(11538700);
					gc.drawArc(x - (ringTargetSize >> 1) - 1, y - (ringTargetSize >> 1), ringTargetSize, ringTargetSize, 0, 360);
					gc.drawArc(x - (ringTargetSize >> 1) + 1, y - (ringTargetSize >> 1), ringTargetSize, ringTargetSize, 0, 360);
					gc.drawArc(x - (ringTargetSize >> 1), y - (ringTargetSize >> 1) - 1, ringTargetSize, ringTargetSize, 0, 360);
					gc.drawArc(x - (ringTargetSize >> 1), y - (ringTargetSize >> 1) + 1, ringTargetSize, ringTargetSize, 0, 360);
					gc.setColor(13655093);
					gc.drawArc(x - (ringTargetSize >> 1), y - (ringTargetSize >> 1), ringTargetSize, ringTargetSize, 0, 360);
					gc.setColor(14404121);
					gc.drawArc(x - (arcSize >> 1) - 1, y - (arcSize >> 1), arcSize, arcSize, 0, 360);
					gc.drawArc(x - (arcSize >> 1) + 1, y - (arcSize >> 1), arcSize, arcSize, 0, 360);
					gc.drawArc(x - (arcSize >> 1), y - (arcSize >> 1) - 1, arcSize, arcSize, 0, 360);
					gc.drawArc(x - (arcSize >> 1), y - (arcSize >> 1) + 1, arcSize, arcSize, 0, 360);
					gc.setColor(15192421);
					gc.drawArc(x - (arcSize >> 1), y - (arcSize >> 1), arcSize, arcSize, 0, 360);
				}
			}
		}
		// A zero score after the flag gives the nine-darter text; otherwise the 180 text is shown.
		if (maxScoreFlag) {
			if (playerScores[currentPlayer] == 0) {
				showMessage(gc, "NINE\nDARTER!");
			} else {
				showMessage(gc, "180!!");
			}
		}
	}

	/**
	 * Scatter copies of a message across the score area, reshuffled every eight frames.
	 */
	private void showMessage(Graphics gc, String text)
	{
		// While paused the messages are not drawn and their animation does not advance.
		if (GameApp.app.paused) {
			return;
		}

		GameScreen.animate(0, 200);
		// Copies may appear from one font height above the score area to one below it.
		int startY = GameScreen.scoreRect.y - GameFonts.font.getHeight();
		int endY = GameScreen.scoreRect.y + GameScreen.scoreRect.height + GameFonts.font.getHeight();
		int w = GameFonts.font.stringWidth(new StringBuffer().append("").append(text).toString());
		
		int count = 16;
		if (!text.equals("180!!")) {
			// For the nine-darter text, as many copies as fit in the score area; height 100 with a
			// 14-pixel font gives 100/10 = 10. The font must be taller than 4 pixels.
			count = GameScreen.scoreRect.height / (GameFonts.font.getHeight() - 4);
		}
		
		// Initialize message positions
		if (messageStep < 0) {
			// Position arrays are built only while messageStep is negative, so count is fixed from
			// that first call.
			messageXs = new int[count];
			messageYs = new int[count];
			for (int i = 0; i < count; i++) {
				// x runs from -w up to textPadding, so copies can start partly off the left edge.
				messageXs[i] = GameScreen.animate(0, DisplayUtil.textPadding + w) - w;
				messageYs[i] = GameScreen.animate(startY, endY);
			}
		}
		
		// After the first call messageStep cycles through 0..16 and never returns to -1 here.
		if (messageStep < 16) {
			messageStep++;
		} else {
			messageStep = 0;
		}
		messagePhase++;
		if (messagePhase > 7) {
			messagePhase = 0;
		}
		
		// messagePhase cycles 0..7, so positions are reshuffled every eighth call.
		if (messagePhase == 0) {
			for (int i = 0; i < count; i++) {
				messageXs[i] = GameScreen.animate(0, DisplayUtil.textPadding + w) - w;
				messageYs[i] = GameScreen.animate(startY, endY);
			}
		}
		
		for (int i = 0; i < count; i++) {
			GameFonts.font.drawString(gc, new StringBuffer().append("").append(text).toString(), messageXs[i], messageYs[i], textStyle);
		}
	}

	/**
	 * Paint all landed darts and the interpolating dart during flight.
	 */
	public final void paintDarts(Graphics gc, int offsetX, int offsetY)
	{
		int zx = FixedMath.mulSigned(posX, zoom);
		zx = zx < 0 ? -(-zx >> 16) : zx >> 16;
		int zy = FixedMath.mulSigned(posY, zoom);
		zy = zy < 0 ? -(-zy >> 16) : zy >> 16;
		
		// Only darts before index dartsThrown are drawn; the current dart appears through the
		// flight sprite.
		for (int i = 0; i < dartsThrown; i++) {
			int px = FixedMath.mulSigned(dartPositions[i][0], zoom);
			px = (px < 0 ? -(-px >> 16) : px >> 16) + offsetX + zx;
			int py = FixedMath.mulSigned(dartPositions[i][1], zoom);
			py = (py < 0 ? -(-py >> 16) : py >> 16) + offsetY + zy;
			// The stored tilt value selects the dart icon frame: 0 straight, 1-4 tilted.
			int mult = dartMultipliers[i];
			GameScreen.dartIcon.drawFrame(gc, mult, px - (GameScreen.dartIcon.getFrameWidth(mult) >> 1), py - (GameScreen.dartIcon.getFrameHeight(mult) >> 1));
		}
		
		if (gameState == 3) {
			if (GameScreen.scrollList != null) {
				int px = FixedMath.mulSigned(currentPos[0], zoom);
				px = (px < 0 ? -(-px >> 16) : px >> 16) + offsetX + zx;
				int py = FixedMath.mulSigned(currentPos[1], zoom);
				py = py < 0 ? -(-py >> 16) : py >> 16;
				// The flight frame is drawn scaleY(20) pixels above the dart's interpolated point.
				GameScreen.scrollList.drawFrame(gc, highlightIndex, px - (GameScreen.scrollList.getFrameWidth(highlightIndex) >> 1), py + offsetY + zy - DisplayUtil.scaleY(20));
			}
		}
	}

	/**
	 * Paint the darts of the current turn on the board.
	 */
	public void paintDartMarkers(Graphics gc, int offsetX, int offsetY)
	{
		int zx = FixedMath.mulSigned(posX, zoom);
		zx = zx < 0 ? -(-zx >> 16) : zx >> 16;
		int zy = FixedMath.mulSigned(posY, zoom);
		zy = zy < 0 ? -(-zy >> 16) : zy >> 16;
		
		int count = dartsThrown;
		// A busted turn draws every dart used, counted from dartsLeft; a zero score also draws the
		// current dart, so the finishing dart stays visible.
		if (busted) {
			count = dartsPerTurn - dartsLeft;
		} else if (playerScores[currentPlayer] == 0) {
			count = dartsThrown + 1;
		}
		
		for (int i = 0; i < count; i++) {
			int px = FixedMath.mulSigned(dartPositions[i][0], zoom);
			px = (px < 0 ? -(-px >> 16) : px >> 16) + offsetX + zx;
			int py = FixedMath.mulSigned(dartPositions[i][1], zoom);
			// Markers sit 2 pixels lower than the darts drawn by paintDarts.
			py = (py < 0 ? -(-py >> 16) : py >> 16) + offsetY + zy + 2;
			int mult = dartMultipliers[i];
			GameScreen.dartIcon.drawFrame(gc, mult, px - (GameScreen.dartIcon.getFrameWidth(mult) >> 1), py - (GameScreen.dartIcon.getFrameHeight(mult) >> 1));
		}
		
		if (gameState == 3 && GameScreen.scrollList != null) {
			int px = FixedMath.mulSigned(currentPos[0], zoom);
			px = (px < 0 ? -(-px >> 16) : px >> 16) + offsetX + zx;
			int py = FixedMath.mulSigned(currentPos[1], zoom);
			py = (py < 0 ? -(-py >> 16) : py >> 16) + offsetY + zy;
			// Frames 0 and 1 of the flight sequence are not drawn here.
			if (highlightIndex > 1) {
				GameScreen.scrollList.drawFrame(gc, highlightIndex, px - (GameScreen.scrollList.getFrameWidth(highlightIndex) >> 1), py - DisplayUtil.scaleY(16));
			}
		}
	}

	public abstract void paintOverlayAbstract(Graphics gc);

	public abstract boolean isThrowReady();

	/**
	 * Save game state to a DataOutputStream.
	 */
	protected void saveState(DataOutputStream out) throws IOException
	{
		// For more than two players nothing is written.
		if (gameMode > 2) {
			return;
		}
		// Field order here must match loadState exactly; stateTimer and the aiming state are not
		// stored.
		out.writeInt(hitScore);
		out.writeInt(hitMultiplier);
		out.writeInt(currentPlayer);
		out.writeInt(gameMode);
		out.writeBoolean(humanControlled);

		for (int i = 0; i < 4; i++) {
			out.writeInt(playerScores[i]);
			out.writeInt(playerSets[i]);
			out.writeInt(playerHandicaps[i]);
			out.writeInt(playerStatus[i]);
		}

		for (int i = 0; i < 3; i++) {
			out.writeInt(dartPositions[i][0]);
			out.writeInt(dartPositions[i][1]);
		}

		out.writeInt(dartsThrown);
		out.writeInt(dartsLeft);

		for (int i = 0; i < 3; i++) {
			out.writeInt(dartValues[i]);
			out.writeByte(dartResults[i]);
		}

		out.writeInt(gameState);
		out.writeInt(stateTimeLimit);
	}

	/**
	 * Load game state from a DataInputStream.
	 */
	protected void loadState(DataInputStream in) throws IOException
	{
		// Reads in the same order that saveState writes.
		hitScore = in.readInt();
		hitMultiplier = in.readInt();
		currentPlayer = in.readInt();
		gameMode = in.readInt();
		humanControlled = in.readBoolean();

		for (int i = 0; i < 4; i++) {
			playerScores[i] = in.readInt();
			playerSets[i] = in.readInt();
			playerHandicaps[i] = in.readInt();
			playerStatus[i] = in.readInt();
		}

		for (int i = 0; i < 3; i++) {
			dartPositions[i][0] = in.readInt();
			dartPositions[i][1] = in.readInt();
		}

		dartsThrown = in.readInt();
		dartsLeft = in.readInt();

		for (int i = 0; i < 3; i++) {
			dartValues[i] = in.readInt();
			dartResults[i] = in.readByte();
		}

		// gameState is restored directly, so the setState calls below run exit work for the loaded
		// state, such as snapping a dart still in flight.
		gameState = in.readInt();
		stateTimeLimit = in.readInt();

		// phase 180 undoes 180 points for the current player, swaps players 0 and 1 and restarts
		// aiming.
		if (phase == 180) {
			int tmp = currentPlayer;
			playerScores[tmp] -= 180;
			currentPlayer = tmp == 1 ? 0 : 1;
			phase = 0;
			setState(0);
		} else if (playerScores[currentPlayer] == 0 && playerStatus[currentPlayer] == 9) {
			onTurnEnd();
			setState(4);
		}
	}
}
