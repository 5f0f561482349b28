/*
 * Implements the shared engine of a dart throw on a fixed-point board: a per-player state machine
 * that moves through aiming, release, flight and landing, plus the geometry that turns a landing
 * point into a score and the drawing of the board, aim rings, darts and overlays. Positions are
 * 16.16 fixed-point board units that become pixels through projectionScale. The cursor shifts the
 * whole board and its darts while the crosshair stays at the given center. setState runs exitState
 * for the old state, clears stateTime and runs enterState for the new one, while update advances
 * stateTime and decides each transition. Subclasses supply turn rules through the abstract hooks,
 * and saveState and loadState must write and read the same fields in the same order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.layout.InputState;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class BaseDarts {
    /**
     * 0.451 is twice boardRadius, so the constructor divides the board image width by it and the
     * board edge lands on the image edge.
     */
    public static final int scale = FixedPoint.stringToFP("0.451");
    public static final int boardRadius = FixedPoint.stringToFP("0.2255");
    /**
     * Ring tests compare squared distances against these squared radii, so scoring needs no square
     * root.
     */
    public static final int boardRadiusSq = mul(boardRadius, boardRadius);
    /**
     * The radii rise in this order: bullRadius, innerBullRadius, tripleOuterRadius,
     * tripleInnerRadius, doubleOuterRadius, doubleInnerRadius, boardRadius. scoreDart and
     * evaluateDart test them from the center outward, so that order has to hold.
     */
    public static final int bullRadius = FixedPoint.stringToFP("0.006");
    public static final int innerBullRadius = FixedPoint.stringToFP("0.017");
    public static final int tripleOuterRadius = FixedPoint.stringToFP("0.094");
    public static final int tripleInnerRadius = FixedPoint.stringToFP("0.104");
    public static final int doubleOuterRadius = FixedPoint.stringToFP("0.154");
    public static final int doubleInnerRadius = FixedPoint.stringToFP("0.165");
    public static final int bullRadiusSq = mul(bullRadius, bullRadius);
    public static final int innerBullRadiusSq = mul(innerBullRadius, innerBullRadius);
    public static final int tripleOuterRadiusSq = mul(tripleOuterRadius, tripleOuterRadius);
    public static final int tripleInnerRadiusSq = mul(tripleInnerRadius, tripleInnerRadius);
    public static final int doubleOuterRadiusSq = mul(doubleOuterRadius, doubleOuterRadius);
    public static final int doubleInnerRadiusSq = mul(doubleInnerRadius, doubleInnerRadius);
    /**
     * Darts per turn; remainingThrows refills to this value when a new turn starts in startThrow.
     */
    protected int defaultTurns = 3;
    /**
     * loadState treats the value 180 as a request to deduct 180 from the current player and hand
     * the turn over.
     */
    public int pendingAction = 0;
    /**
     * Sector numbers in board order; scoreDart indexes this table by the angular slot a hit falls
     * in.
     */
    public static final int[] sectorOrder = {20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5};
    /**
     * Entry n-1 is the position of sector n in sectorOrder as a 16.16 value. For example, sector 2
     * maps to 524288, which is 8.0, and sectorOrder[8] is 2. The drawing and aiming code turns
     * this slot into an angle.
     */
    public static final int[] sectorAngles = {65536, 524288, 655360, 196608, 1245184, 327680, 786432, 917504, 1114112,
            393216, 983040, 1179648, 262144, 1048576, 458752, 851968, 589824, 131072, 720896, 0};
    /**
     * For non-negative radii each entry is half the sum of two radii, the middle of a band. Index
     * 0 is the single band between tripleInnerRadius and doubleOuterRadius (about 0.129), index 1
     * is the double ring (about 0.1595), and index 2 is the triple ring (about 0.099).
     * computeDartPositionImpl picks entry lastMultiplier - 1.
     */
    public static final int[] multiplierAngles = {
            ((tripleInnerRadius + doubleOuterRadius ^ 0x8000) & 0x8000000) != 0
                    ? -(int) ((-tripleInnerRadius + doubleOuterRadius) * 32768L >> 16)
                    : (int) ((tripleInnerRadius + doubleOuterRadius) * 32768L >> 16),
            ((doubleOuterRadius + doubleInnerRadius ^ 0x8000) & 0x8000000) != 0
                    ? -(int) ((-doubleOuterRadius + doubleInnerRadius) * 32768L >> 16)
                    : (int) ((doubleOuterRadius + doubleInnerRadius) * 32768L >> 16),
            ((tripleOuterRadius + tripleInnerRadius ^ 0x8000) & 0x8000000) != 0
                    ? -(int) ((-tripleOuterRadius + tripleInnerRadius) * 32768L >> 16)
                    : (int) ((tripleOuterRadius + tripleInnerRadius) * 32768L >> 16)};
    /**
     * Board offset in board units. The drawing methods shift the board and darts by this value
     * times projectionScale, and the aim center does not move.
     */
    protected int cursorX;
    protected int cursorY;
    /**
     * Point that the cursor eases toward in states 0 and 1.
     */
    protected int targetX;
    protected int targetY;
    /**
     * Sector score and multiplier that computeDartPositionImpl aims at; 50 and 25 aim at the
     * center.
     */
    protected int lastScore;
    protected int lastMultiplier;
    /**
     * Pixels per board unit in 16.16, set by the constructor from the board image width.
     */
    public int projectionScale;
    public int currentPlayer = 0;
    public int playerCount = 2;
    public boolean humanControlled = true;
    /**
     * Per-player tables sized for four players; all four entries are saved and loaded.
     */
    public int[] playerScores = new int[4];
    public int[] dartSectors = new int[4];
    public int[] dartAngles = new int[4];
    public int[] dartMultipliers = new int[4];
    protected int[] lastDartPos = new int[2];
    protected int[] dartOffset = new int[2];
    protected int[] predictedPos = new int[2];
    /**
     * Landing points of the current turn's darts relative to the board center; slot dartCount
     * receives the dart being thrown.
     */
    protected int[][] dartPositions = new int[3][2];
    /**
     * Arrow sprite frame per dart: 0 for a dart as thrown, and 1 to 4 for the side that exitState
     * pushed it to because a newer dart landed close by.
     */
    protected int[] dartHitZones = new int[3];
    public int dartCount;
    public int remainingThrows = defaultTurns;
    public int[] dartDistances = new int[3];
    /**
     * Landing class per dart, written by scoreDart and evaluateDart: 0 inner bull, 1 outer bull, 3
     * triple, 4 single, 5 double, 6 on the board without score, 7 off the board.
     */
    public byte[] dartResults = new byte[3];
    /**
     * Frame index of the flying dart image, chosen from state progress in state 3.
     */
    public int checkoutHint = 0;
    /**
     * Scatter radius in board units; computeDartTarget lands the dart between half of it and all
     * of it away from the aim point.
     */
    public int throwPower;
    /**
     * Skill-adjusted value from beginPlayerTurn that sets the random throwPower range in the
     * isPlayerTurn branch of state 1.
     */
    public int targetDistance;
    /**
     * Frame passed to drawStack: the shake level in state 1 and the release progress in state 2.
     */
    public int displayValue = 0;
    public boolean pendingRethrow = false;
    /**
     * 0 while the crosshair is shown, 1 while the power rings are shown. Key 16 moves from 0 to 1,
     * and a second press in phase 1 releases the dart.
     */
    public int throwPhase = 0;
    public static Rect labelFont;
    /**
     * -1 before the first turn. 0 starts a throw, 1 aims, 2 and 3 are short timed steps before
     * landing, 4 hands control to updateFrame, and 5 has no timeout.
     */
    public int state = -1;
    public int stateTime = 0;
    /**
     * Length of the current state in 16.16 time units; a negative value makes getProgress return
     * raw stateTime.
     */
    public int stateDuration = 0;
    public boolean isGameOver = false;
    /**
     * -1 tells drawMessage to reseed its text and particle positions; after that it cycles from 0
     * to 16.
     */
    public static int animFrame = -1;
    /**
     * Particle slots; the loops in drawMessage use one fewer than this.
     */
    private int particleCount = 50;
    private int[] particleX;
    private int[] particleY;
    private int[] textX;
    private int[] textY;
    private int[] particleSpeed;
    private int particleTick = 0;
    public static SpriteSheet portraitAtlas;
    public static Sprite dartSprite;
    /**
     * 1 while ringCurrent shrinks toward ringSize, 0 while it grows back to ringTarget.
     */
    int aimPhase = 1;
    /**
     * Ring and crosshair sizes are screen pixels scaled from a reference layout. drawAim grows
     * ringSize up to maxRingSize and ringTarget up to ringMax.
     */
    int minRingSize = ScaledCanvas.toScreenX(4);
    int maxRingSize = ScaledCanvas.toScreenX(32);
    int ringSize = minRingSize;
    int baseRingSize = ScaledCanvas.toScreenX(80);
    int ringMax = ScaledCanvas.toScreenX(120);
    int ringTarget = baseRingSize;
    int dartSize = ScaledCanvas.toScreenX(10);
    int ringTick = 0;
    /**
     * Number of drawAim ticks before the rings start to grow.
     */
    int ringDelay = 200;
    /**
     * shakeTick climbs to 16 and falls back to 0, with shakePhase giving the direction.
     */
    int shakeTick = 0;
    int shakePhase = 0;
    int ringCurrent = ringTarget;
    /**
     * Count updates in state 1 while a direction key is held or the cursor is pulled toward the
     * target on that axis; each counter returns to 0 whenever its key is up.
     */
    int pullRightTicks = 0;
    int pullLeftTicks = 0;
    int pullUpTicks = 0;
    int pullDownTicks = 0;

    /**
     * Scratch vector reused by exitState for each offset between darts.
     */
    private int[] relativeVec = new int[2];
    /**
     * Unit vectors in 16.16 that exitState compares by dot product; their order decides ties.
     */
    private int[] dirUp = {0, 65536};
    private int[] dirRight = {65536, 0};
    private int[] dirDown = {0, -65536};
    private int[] dirLeft = {-65536, 0};

    /**
     * Outputs of evaluateDart: the sector number without multiplier, and the multiplier, or 0 for
     * bulls and misses.
     */
    public int scoreValue;
    public int multiplierValue;

    // 16.16 fixed-point multiply
    private static int mul(int a, int b) {
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    // integer part of a 16.16 value, rounded toward zero
    private static int toInt(int value) {
        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    // integer to 16.16
    private static int fromInt(int value) {
        return value < 0 ? -(-value << 16) : value << 16;
    }

    /**
     * Returns stateTime / stateDuration in 16.16, so 0 on entry and 65536 at the timeout. For
     * example, stateTime 1024 in a 2048 state gives 32768. A negative duration, as set in state 5,
     * returns stateTime unchanged.
     */
    public final int getProgress() {
        if (stateDuration < 0) {
            return stateTime;
        }
        return (int) (((long) stateTime << 16) / stateDuration);
    }

    /**
     * Maps state progress onto 0..total-1 by truncating progress times total. For example, total 8
     * at progress 0.5 gives 4. Values past the timeout are clamped to total - 1.
     */
    public final int pickSector(int total) {
        int progress = getProgress();
        int scaled = mul(total << 16, progress);
        int index = toInt(scaled);
        if (index < 0) {
            return 0;
        }
        if (index > total - 1) {
            return total - 1;
        }
        return index;
    }

    /**
     * Entry work for state 0: the state lasts 1.0 time unit, and the aim target depends on whether
     * a turn is starting or continuing.
     */
    protected void startThrow() {
        stateDuration = 65536;

        int xOff;
        // A new turn refills the darts, clears the per-dart tables and sends the cursor back to
        // the board center.
        if (remainingThrows == 0) {
            remainingThrows = defaultTurns;
            dartCount = 0;
            dartResults[2] = 0;
            dartResults[1] = 0;
            dartResults[0] = 0;
            dartDistances[2] = 0;
            dartDistances[1] = 0;
            dartDistances[0] = 0;
            targetX = 0;
            targetY = 0;
            xOff = 1024;
            GameScreen.setValueClamped(65536);
            GameScreen.setTargetRate(43690, stateDuration);
        } else {
            // A continuing turn targets the cursor's own position, so the easing in update is
            // already finished.
            xOff = 2048;
            targetX = cursorX;
            targetY = cursorY;
        }
        // advances the random sequence; the results are not used
        randomInRange(0, 16777216);
        randomInRange(xOff, 4096);

        checkoutHint = 0;
    }

    /**
     * Sets each state's timeout on entry. For example, 524288 is 8.0 for aiming, 2048 is 1/32 and
     * 8192 is 1/8 for the two short steps.
     */
    protected final void enterState() {
        switch (state) {
        case 0:
            startThrow();
            break;
        case 1:
            displayValue = 0;
            stateDuration = 524288;
            break;
        case 2:
            displayValue = 0;
            computeDartTarget();
            // The dart is counted when it leaves, after computeDartTarget has stored its landing
            // point in slot dartCount.
            remainingThrows--;
            stateDuration = 2048;
            break;
        case 3:
            stateDuration = 8192;
            break;
        case 4:
            onLanding();
            break;
        case 5:
            // A negative duration turns off the timeout in getProgress.
            stateDuration = -1;
            break;
        default:
            break;
        }
    }

    /**
     * Advances stateTime by dt and runs the current state's per-frame work; transitions go through
     * setState, so the new state's entry runs inside this call.
     */
    public final void update(int dt) {
        stateTime += dt;
        switch (state) {
        case 0:
            pendingRethrow = false;
            if (!GameApp.gameScreen.paused) {
                // Each update closes a quarter of the gap (16384 is 0.25). For example, a gap of
                // 0.1 shrinks to 0.075, then to about 0.056.
                cursorX += mul(targetX - cursorX, 16384);
                cursorY += mul(targetY - cursorY, 16384);
            }
            // 16 raw units is 1/4096 of a board unit; the throw waits here until the cursor is
            // that close on both axes.
            boolean endThrow = targetX - cursorX > -16 && targetX - cursorX < 16
                    && targetY - cursorY > -16 && targetY - cursorY < 16;
            if (!endThrow) {
                break;
            }
            // Game types other than 0, 1, 6 and 7 move to aiming once the cursor has settled and
            // the state has timed out.
            if (MainMenuScreen.gameType != 1 && MainMenuScreen.gameType != 1
                    && MainMenuScreen.gameType != 0 && MainMenuScreen.gameType != 6
                    && MainMenuScreen.gameType != 7) {
                if (stateTime > stateDuration) {
                    setState(1);
                    randomInRange(0, 100);
                }
                break;
            }
            // In game types 0, 1, 6 and 7, aiming also waits until the current player has points
            // left.
            if (stateTime > stateDuration && playerScores[currentPlayer] > 0) {
                setState(1);
                randomInRange(0, 100);
                break;
            }
            break;
        case 1: {
            // Runs the triangle wave behind displayValue: up for 16 updates, then down for 16.
            if (shakePhase == 0) {
                if (shakeTick < 16) {
                    ++shakeTick;
                } else {
                    shakePhase = 1;
                }
            } else if (shakeTick > 0) {
                --shakeTick;
            } else {
                shakePhase = 0;
            }

            // In game type 9, key 4096 ends the turn early when isPlayerTurn is false.
            if (InputState.isKeyPressed(4096) && MainMenuScreen.gameType == 9 && !isPlayerTurn()) {
                requestRethrow();
            }
            // Each axis block counts held-key ticks and, while throwPhase is 0 and the game is not
            // paused, eases the cursor a quarter of the way toward the target on that axis. In the
            // isPlayerTurn case the target alone drives it.
            if (InputState.isDown(2) && !isPlayerTurn()
                    || isPlayerTurn() && targetX > cursorX
                    || !isPlayerTurn() && GameScreen.aimLocked && targetX > cursorX) {
                ++pullRightTicks;
                if (throwPhase == 0 && !GameApp.gameScreen.paused) {
                    cursorX += mul(targetX - cursorX, 16384);
                }
            }

            // The counter returns to 0 when the key is up, even if the target pulled the cursor
            // this update.
            if (!InputState.isDown(2)) {
                pullRightTicks = 0;
            }

            if (InputState.isDown(4) && !isPlayerTurn()
                    || isPlayerTurn() && targetX < cursorX
                    || !isPlayerTurn() && GameScreen.aimLocked && targetX < cursorX) {
                ++pullLeftTicks;
                if (throwPhase == 0 && !GameApp.gameScreen.paused) {
                    cursorX -= mul(cursorX - targetX, 16384);
                }
            }

            if (!InputState.isDown(4)) {
                pullLeftTicks = 0;
            }

            if (InputState.isDown(1) && !isPlayerTurn()
                    || isPlayerTurn() && targetY > cursorY
                    || !isPlayerTurn() && GameScreen.aimLocked && targetY > cursorY) {
                ++pullDownTicks;
                if (throwPhase == 0 && !GameApp.gameScreen.paused) {
                    cursorY += mul(targetY - cursorY, 16384);
                }
            }

            if (!InputState.isDown(1)) {
                pullDownTicks = 0;
            }

            if (InputState.isDown(8) && !isPlayerTurn()
                    || isPlayerTurn() && targetY < cursorY
                    || !isPlayerTurn() && GameScreen.aimLocked && targetY < cursorY) {
                ++pullUpTicks;
                if (throwPhase == 0 && !GameApp.gameScreen.paused) {
                    cursorY -= mul(cursorY - targetY, 16384);
                }
            }

            if (!InputState.isDown(8)) {
                pullUpTicks = 0;
            }

            // 1.0 minus the player's dartAngles entry; it scales throwPower in the isPlayerTurn
            // branch.
            int throwAngle = 65536 - dartAngles[currentPlayer];

            // sway angles are wrapped into the full circle range
            int phase = mul(stateTime, 16777216);
            while (phase < 0) {
                phase += 16777217;
            }
            while (phase > 16777216) {
                phase -= 16777217;
            }

            int swayAngleX = mul(FixedPoint.sinLut(phase), 4194304);
            while (swayAngleX < 0) {
                swayAngleX += 16777217;
            }
            while (swayAngleX > 16777216) {
                swayAngleX -= 16777217;
            }

            int swayX = mul(mul(FixedPoint.sinLut(swayAngleX), 131072), dt);

            if (!GameApp.gameScreen.paused) {
                cursorX += mul(swayX, 0);
            }

            int swayAngleY = mul(stateTime, 4194304) + 4194304;
            while (swayAngleY < 0) {
                swayAngleY += 16777217;
            }
            while (swayAngleY > 16777216) {
                swayAngleY -= 16777217;
            }

            int swayY = mul(mul(FixedPoint.sinLut(swayAngleY), 131072), dt);
            cursorY += mul(swayY, 0);

            // Clamps each axis on its own, so the cursor stays inside a square of half-side
            // boardRadius.
            cursorX = cursorX > -boardRadius ? cursorX : -boardRadius;
            cursorX = cursorX < boardRadius ? cursorX : boardRadius;

            cursorY = cursorY > -boardRadius ? cursorY : -boardRadius;
            cursorY = cursorY < boardRadius ? cursorY : boardRadius;

            // Wraps stateTime into 0..1.5 (98304), so the pulse repeats every 1.5 time units.
            int cycleTime = stateTime;
            int cyclePeriod = 98304;
            while (cycleTime < 0) {
                cycleTime += cyclePeriod + 1;
            }
            while (cycleTime > cyclePeriod) {
                cycleTime -= cyclePeriod + 1;
            }

            // The wrapped time becomes a fraction of the period times 256.0, the full circle for
            // sinLut. Squaring gives a pulse between 0 and 1.
            int pulse = FixedPoint.sinLut(mul((int) (((long) cycleTime << 16) / cyclePeriod), 16777216));
            int pulseSq = mul(pulse, pulse);

            int ringStep = ScaledCanvas.toScreenX(5);

            // ringCurrent shrinks toward ringSize, then grows back to ringTarget, and repeats,
            // ringStep pixels per update.
            if (aimPhase == 1) {
                if (ringCurrent > ringSize) {
                    ringCurrent -= ringStep;
                } else {
                    aimPhase = 0;
                }
            } else if (ringCurrent < ringTarget) {
                ringCurrent += ringStep;
            } else {
                aimPhase = 1;
            }

            // In the isPlayerTurn case the power follows the pulse, scaled by 1/16 (4096) and
            // throwAngle. Otherwise it is the ring size in pixels shifted by 6; for example, a
            // 40-pixel ring gives 2560, about 0.039.
            if (isPlayerTurn()) {
                throwPower = mul(pulseSq, mul(4096, throwAngle));
            } else {
                throwPower = ringCurrent << 6;
            }

            // Shake values 0..16 become drawStack frames 0..4.
            displayValue = shakeTick >> 2;

            // Key 16 drives the manual throw: the first press switches to the rings, and the
            // second resets them and releases the dart.
            if (!isPlayerTurn()) {
                if (InputState.isKeyPressed(16)) {
                    if (throwPhase == 0) {
                        resetRing(false);
                        throwPhase = 1;
                    } else if (throwPhase == 1) {
                        throwPhase = 0;
                        resetRing(true);
                        setState(2);
                    }
                }
            } else if (GameApp.gameScreen.paused) {
                // Returns before the automatic aim, so a paused game neither releases nor changes
                // power.
                return;
            } else {
                if (MainMenuScreen.gameType == 9 && isTurnComplete()) {
                    requestRethrow();
                }

                int dx = targetX - cursorX;
                int dy = targetY - cursorY;

                // Distance between cursor and target in 16.16 board units.
                int aimDist = FixedPoint.sqrt_bits(mul(dx, dx) + mul(dy, dy));

                int power = throwPower;
                // 512 is 1/128 of a board unit.
                int closeThreshold = 512;
                int maxPower = FixedPoint.stringToFP("0.008");
                int minPower = FixedPoint.stringToFP("0.015");
                int powerRange = maxPower - minPower;

                // Both bounds fall as targetDistance grows, because powerRange is 0.008 minus
                // 0.015, a negative value. upperBound uses targetDistance plus 6553, about 0.1.
                int scaledDist = mul(targetDistance, powerRange) + minPower;
                int upperBound = (((targetDistance + 6553 ^ powerRange) & 0x8000000) != 0
                        ? -(int) ((long) (-(targetDistance + 6553)) * powerRange >> 16)
                        : (int) ((long) (targetDistance + 6553) * powerRange >> 16)) + minPower;

                boolean lowPower = aimDist < closeThreshold && power < scaledDist;
                boolean afterHalf = stateTime > stateDuration / 2;
                // Releases once the cursor is close and the power is low after 1.0 time unit, or
                // unconditionally after half the 8.0 aiming time. The final power is drawn at
                // random between the two bounds.
                if (lowPower && stateTime > 65536 || afterHalf) {
                    throwPower = randomInRange(scaledDist, upperBound);
                    setState(2);
                }
            }
            break;
        }
        case 2:
            // Steps the release animation through the dart frames over the 1/32 duration.
            displayValue = pickSector(GameScreen.dartFrame.frameCount);
            if (stateTime > stateDuration) {
                setState(3);
            }
            break;
        case 3:
            // Updates predictedPos for the flying dart drawn by drawLandedDarts and
            // drawDartMarkers.
            computeCursorTarget();
            if (GameScreen.dartImage != null) {
                checkoutHint = pickSector(GameScreen.dartImage.frameCount);
            }
            if (stateTime > stateDuration) {
                // dartLanded runs before setState(4), so exitState for state 3 places the dart
                // after that call.
                GameScreen.dartLanded();
                setState(4);
                // Clearing animFrame makes the next drawMessage reseed its animation.
                if (animFrame > -1) {
                    animFrame = -1;
                }
            }
            break;
        case 4:
            updateFrame();
            break;
        default:
            break;
        }
    }

    /**
     * Always restarts the shrinking phase from ringTarget. With newRing set, it also drops the
     * growth that drawAim added.
     */
    public final void resetRing(boolean newRing) {
        if (newRing) {
            ringSize = minRingSize;
            ringTarget = baseRingSize;
            ringTick = 0;
        }
        ringCurrent = ringTarget;
        aimPhase = 1;
    }

    /**
     * Ends the turn at once if a dart has been thrown: dartCount jumps to defaultTurns - 1 and
     * state 4 runs with a 1.0 duration. pendingRethrow changes how many darts drawLandedDarts
     * shows. With no dart thrown it does nothing.
     */
    public final void requestRethrow() {
        if (dartCount > 0) {
            dartCount = defaultTurns - 1;
            stateDuration = 65536;
            pendingRethrow = true;
            setState(4);
        }
    }

    /**
     * Runs with state still holding the state being left, because setState calls it before
     * changing state.
     */
    protected final void exitState() {
        switch (state) {
        case 0:
            // The subclass hook runs first, then the shared step, which sets targetX and targetY
            // from the lastScore and lastMultiplier held at that moment.
            if (isPlayerTurn()) {
                computeDartPosition();
                computeDartPositionImpl();
            }
            break;
        case 3:
            // Forcing progress to 1.0 puts predictedPos on the landing point and shows the last
            // flight frame.
            stateTime = stateDuration;
            computeCursorTarget();
            if (GameScreen.dartImage != null) {
                checkoutHint = GameScreen.dartImage.frameCount - 1;
            }

            // darts close to the new one are drawn pushed aside
            for (int hitIdx = 0; hitIdx < dartCount; ++hitIdx) {
                relativeVec[0] = dartPositions[hitIdx][0] - dartPositions[dartCount][0];
                relativeVec[1] = dartPositions[hitIdx][1] - dartPositions[dartCount][1];
                int dist = VecMath.len2d(relativeVec);
                // Only earlier darts within 128 raw units (1/512 of a board unit) of the new dart
                // get moved.
                if (dist >= 128) {
                    continue;
                }
                // Picks the direction with the largest dot product with the offset from the new
                // dart. Comparisons are strict, so on a tie the earlier direction wins, starting
                // with zone 1 for dirUp.
                int bestDot = mul(relativeVec[0], dirUp[0])
                        + mul(relativeVec[1], dirUp[1]);

                dartHitZones[hitIdx] = 1;
                int dot = mul(relativeVec[0], dirRight[0])
                        + mul(relativeVec[1], dirRight[1]);
                if (dot > bestDot) {
                    dartHitZones[hitIdx] = 2;
                    bestDot = dot;
                }

                dot = mul(relativeVec[0], dirDown[0])
                        + mul(relativeVec[1], dirDown[1]);
                if (dot > bestDot) {
                    dartHitZones[hitIdx] = 3;
                    bestDot = dot;
                }

                dot = mul(relativeVec[0], dirLeft[0])
                        + mul(relativeVec[1], dirLeft[1]);
                if (dot > bestDot) {
                    dartHitZones[hitIdx] = 4;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * The order matters: exit work sees the old state, and entry work sees the new state with
     * stateTime already 0.
     */
    public final void setState(int state) {
        exitState();
        this.state = state;
        stateTime = 0;
        enterState();
    }

    /**
     * Every call advances the shared random sequence in GameScreen, so calls whose results are
     * ignored still change later results.
     */
    public final int randomInRange(int min, int max) {
        return GameScreen.randomInRange(min, max);
    }

    /**
     * Needs GameScreen.dartboardImage loaded, since projectionScale is derived from its width.
     */
    public BaseDarts() {
        labelFont = ScaledCanvas.clipRect;
        cursorX = 0;
        cursorY = 0;

        // Board image width in pixels divided by 0.451. For example, a 90-pixel board gives about
        // 199.6 pixels per unit, so boardRadius maps to 45 pixels.
        projectionScale = (int) (((long) fromInt(GameScreen.dartboardImage.getWidth2(0)) << 16) / scale);
        GameScreen.setValueClamped(65536);
        GameScreen.setTargetRate(43690, 65536);
        // A fresh portrait sheet is loaded unless both the atlas and the dart sprite already
        // exist, in which case CharacterSelect's sheet is used.
        if (portraitAtlas == null || dartSprite == null) {
            portraitAtlas = new SpriteSheet("/portraits.is", false);
        } else {
            portraitAtlas = CharacterSelect.portraitSheet;
        }

        // An even size keeps the crosshair arms the same length on both sides of its center pixel.
        if (dartSize % 2 != 0) --dartSize;
    }

    /**
     * Scatters the landing point: a random angle over the full 256.0 circle and a random distance
     * between throwPower/2 and throwPower.
     */
    public final void computeDartTarget() {
        int angle = randomInRange(0, 16777216);
        int distance = randomInRange(throwPower >> 1, throwPower);

        int sinVal = FixedPoint.sinLut(angle);
        // Adding 4194304 (64.0, a quarter of 256.0) to the angle turns sine into cosine.
        int cosVal = FixedPoint.sinLut(angle + 4194304);

        int dx = mul(distance, sinVal);
        int dy = mul(distance, cosVal);

        // The board is drawn shifted by the cursor, so the point under the aim center is minus the
        // cursor in board coordinates; the scatter is added to it.
        dartOffset[0] = -cursorX + dx;
        dartOffset[1] = -cursorY + dy;

        lastDartPos[0] = dartOffset[0];
        lastDartPos[1] = dartOffset[1];

        // Stores the landing point in the slot of the dart being thrown and clears its push
        // marker.
        dartPositions[dartCount][0] = dartOffset[0];
        dartPositions[dartCount][1] = dartOffset[1];
        dartHitZones[dartCount] = 0;
    }

    /**
     * Once the turn's darts are used up, asks GameScreen to move toward 1.0 over the current
     * state's duration.
     */
    protected void onLanding() {
        if (dartCount >= defaultTurns) {
            GameScreen.setTargetRate(65536, stateDuration);
        }
    }

    protected abstract void updateFrame();

    /**
     * Linear interpolation from lastDartPos to dartOffset by state progress, done for each axis.
     */
    public final void computeCursorTarget() {
        predictedPos[0] = lastDartPos[0] + mul(getProgress(), dartOffset[0] - lastDartPos[0]);
        predictedPos[1] = lastDartPos[1] + mul(getProgress(), dartOffset[1] - lastDartPos[1]);
    }

    /**
     * Sets up a turn: a playerType of 1 marks human control and makes playerCount 2, while other
     * values become the count as given. Then computes targetDistance and enters state 0.
     */
    public void beginPlayerTurn(int playerType, int player) {
        humanControlled = playerType == 1;
        if (playerType == 1) {
            playerType++;
        }
        playerCount = playerType;
        currentPlayer = player;
        dartCount = 0;
        remainingThrows = 0;
        isGameOver = false;
        cursorX = 0;
        cursorY = 0;

        // Fraction of the match played. For example, round 0 of a 5-leg venue gives 0.2, so
        // distanceFactor is 1 - 0.16 = 0.84.
        int scoreRatio = (int) (((long) fromInt(GameScreen.currentRound + 1) << 16)
                / fromInt(GameScreen.legsToWin[MainMenuScreen.venue]));
        int distanceFactor = 65536 - mul(scoreRatio, FixedPoint.stringToFP("0.8"));
        int lowDistance = GameScreen.easySpeeds[MainMenuScreen.venue];
        int highDistance = GameScreen.hardSpeeds[MainMenuScreen.venue];

        int distRange = ((highDistance - lowDistance ^ distanceFactor) & 0x8000000) != 0
                ? -(int) ((long) (-highDistance - lowDistance) * distanceFactor >> 16)
                : (int) ((long) (highDistance - lowDistance) * distanceFactor >> 16);
        // With low 0.2, high 0.6 and factor 0.84, distRange is 0.336 and nearDistance 0.264.
        int nearDistance = highDistance - distRange;

        // 6553600 is 100.0, so skill 50 becomes 0.5. In the example, targetDistance is 0.264 +
        // 0.168 = 0.432.
        int skillFactor = (int) (((long) fromInt(GameScreen.skills[GameScreen.indices[1]]) << 16)
                / 6553600L);
        targetDistance = nearDistance + mul(distRange, skillFactor);

        // setState runs exitState for whatever state was active before the turn began.
        setState(0);
    }

    /**
     * True only between the outer bull radius (exclusive) and tripleOuterRadius (inclusive);
     * squared distance is computed straight in 16.16.
     */
    public final boolean isInSingleZone(int[] dist) {
        int distSq = (int) ((long) dist[0] * dist[0] >> 16) + (int) ((long) dist[1] * dist[1] >> 16);
        return distSq > innerBullRadiusSq && distSq <= tripleOuterRadiusSq;
    }

    /**
     * Returns the points for a landing point relative to the board center, multiplier applied, and
     * records its landing class in dartResults[dartCount].
     */
    public final int scoreDart(int[] dist) {
        int distSq = (int) ((long) dist[0] * dist[0] >> 16) + (int) ((long) dist[1] * dist[1] >> 16);
        if (distSq < bullRadiusSq) {
            dartResults[dartCount] = 0;
            return 50;
        }
        if (distSq < innerBullRadiusSq) {
            dartResults[dartCount] = 1;
            return 25;
        }
        if (distSq <= doubleInnerRadiusSq) {
            int zone = 1;
            // Ring edges are strict here and inclusive in evaluateDart, so a point exactly on an
            // edge can score differently in the two methods.
            if (distSq > tripleOuterRadiusSq && distSq < tripleInnerRadiusSq) {
                zone = 3;
                dartResults[dartCount] = 3;
            } else if (distSq > doubleOuterRadiusSq && distSq < doubleInnerRadiusSq) {
                zone = 2;
                dartResults[dartCount] = 5;
            } else {
                dartResults[dartCount] = 4;
            }

            // Gets the angle from asinLut of y over length, shifts it by a quarter circle, and
            // mirrors it for negative x to cover the full 256.0 circle.
            int length = FixedPoint.sqrt_bits(mul(dist[0], dist[0]) + mul(dist[1], dist[1]));
            int angle = FixedPoint.asinLut((int) (((long) dist[1] << 16) / length)) + 4194304;
            if (dist[0] < 0) {
                angle = 8388608 + (8388608 - angle);
            }

            // 419430 is 6.4, half of a 12.8-wide sector (256/20), so each sector's slot starts
            // half a sector before its center.
            int offset = angle + 419430;
            while (offset < 0) {
                offset += 16777217;
            }
            while (offset > 16777216) {
                offset -= 16777217;
            }
            // Multiplies by 20 (1310720) and divides by 256.0 to get the slot. For example, an
            // offset of 25.6 gives 2.0, which is slot 2 and sector 18.
            int index = (int) (((long) mul(offset, 1310720) << 16) / 16777216L);

            return sectorOrder[toInt(index)] * zone;
        }
        // Beyond the double ring, no points are scored; class 6 means still on the board and class
        // 7 means off it.
        if (distSq <= boardRadiusSq) {
            dartResults[dartCount] = 6;
        } else {
            dartResults[dartCount] = 7;
        }
        return 0;
    }

    /**
     * Same classification as scoreDart, but it leaves the sector and multiplier in scoreValue and
     * multiplierValue instead of returning the product. Both are 0 for a miss.
     */
    public final void evaluateDart(int[] dist) {
        scoreValue = 0;
        multiplierValue = 0;
        int distSq = (int) ((long) dist[0] * dist[0] >> 16) + (int) ((long) dist[1] * dist[1] >> 16);
        if (distSq < bullRadiusSq) {
            dartResults[dartCount] = 0;
            scoreValue = 50;
            return;
        }
        if (distSq < innerBullRadiusSq) {
            dartResults[dartCount] = 1;
            scoreValue = 25;
            return;
        }
        if (distSq <= doubleInnerRadiusSq) {
            if (distSq >= tripleOuterRadiusSq && distSq <= tripleInnerRadiusSq) {
                multiplierValue = 3;
                dartResults[dartCount] = 3;
            } else if (distSq >= doubleOuterRadiusSq && distSq <= doubleInnerRadiusSq) {
                multiplierValue = 2;
                dartResults[dartCount] = 5;
            } else {
                multiplierValue = 1;
                dartResults[dartCount] = 4;
            }

            int length = FixedPoint.sqrt_bits(mul(dist[0], dist[0]) + mul(dist[1], dist[1]));
            int angle = FixedPoint.asinLut((int) (((long) dist[1] << 16) / length)) + 4194304;
            if (dist[0] < 0) {
                angle = 8388608 + (8388608 - angle);
            }

            int offset = angle + 419430;
            while (offset < 0) {
                offset += 16777217;
            }
            while (offset > 16777216) {
                offset -= 16777217;
            }
            int index = (int) (((long) mul(offset, 1310720) << 16) / 16777216L);

            // The multiplier is not applied here; callers combine it with multiplierValue.
            scoreValue = sectorOrder[toInt(index)];
            return;
        }
        if (distSq <= boardRadiusSq) {
            dartResults[dartCount] = 6;
            return;
        }
        dartResults[dartCount] = 7;
    }

    protected abstract void computeDartPosition();
    public abstract int getWinner();
    public abstract void setMode(int mode);

    /**
     * Sets targetX and targetY to the cursor offset that brings the chosen sector and band under
     * the aim center. A score of 50 aims at the center exactly.
     */
    protected final void computeDartPositionImpl() {
        int scoreFactor;
        int ringFactor;

        if (lastScore == 50) {
            scoreFactor = 0;
            ringFactor = 0;
        } else if (lastScore == 25) {
            scoreFactor = 0;
            // Aims at the middle of the outer bull, half the sum of the two bull radii.
            ringFactor = ((bullRadius + innerBullRadius ^ 0x8000) & 0x8000000) != 0
                    ? -(int) ((-bullRadius + innerBullRadius) * 32768L >> 16)
                    : (int) ((bullRadius + innerBullRadius) * 32768L >> 16);
        } else {
            // each dart of the turn aims slightly to another side of the sector
            int spread = mul(fromInt(dartCount), 21845) - 21845;
            // Slot plus 20 plus spread, times 12.8, wrapped to the circle. For example, sector 20
            // (slot 0) on the first dart gives (20 - 1/3) * 12.8, about 251.7; the middle dart
            // gives 256.0.
            scoreFactor = (int) (((long) (((sectorAngles[lastScore - 1] + 1310720 + spread ^ 0x1000000) & 0x8000000) != 0
                    ? -(int) ((-sectorAngles[lastScore - 1] + 1310720 + spread) * 16777216L >> 16)
                    : (int) ((sectorAngles[lastScore - 1] + 1310720 + spread) * 16777216L >> 16)) << 16) / 1310720L);
            while (scoreFactor < 0) {
                scoreFactor += 16777217;
            }
            while (scoreFactor > 16777216) {
                scoreFactor -= 16777217;
            }

            // Needs lastMultiplier from 1 to 3 for any score other than 50 and 25.
            ringFactor = multiplierAngles[lastMultiplier - 1];
        }

        // This gives (-sin, cos) of the angle, the opposite of the (sin, -cos) direction where
        // drawSectorLabel places a sector. Moving the board by the negated point puts that point
        // under the aim center.
        targetX = FixedPoint.sinLut(16777216 - scoreFactor);
        targetY = FixedPoint.sinLut(scoreFactor + 4194304);

        targetX = mul(ringFactor, targetX);
        targetY = mul(ringFactor, targetY);
    }

    /**
     * True only for a human-controlled side in player slot 1.
     */
    protected final boolean isPlayerTurn() {
        return humanControlled && currentPlayer == 1;
    }

    /**
     * A throw is allowed only in states up to 2, outside game over, when the screen can open its
     * menu and the rings are not showing.
     */
    protected boolean canThrow() {
        if (state > 2) {
            return false;
        }
        if (isGameOver) {
            return false;
        }
        if (!GameApp.gameScreen.canOpenMenu()) {
            return false;
        }
        if (throwPhase == 1) {
            return false;
        }
        return state != 4;
    }

    protected boolean isInThrowPhase() {
        return throwPhase != 0;
    }

    protected final boolean isComputerControlled() {
        return !humanControlled;
    }

    /**
     * Grows the rings, then draws the aim at the fixed center: a crosshair while throwPhase is 0,
     * or three rings while it is 1. Nothing is drawn outside state 1 or on an isPlayerTurn turn.
     */
    public final void drawAim(Graphics g, int centerX, int centerY) {
        // After ringDelay ticks, every tenth tick with the rings up widens both the inner ring and
        // the outer target ring by a pixel, up to their limits.
        if (!isPlayerTurn() && ringTarget < ringMax) {
            if (ringTick > ringDelay && ringTick % 10 == 0 && throwPhase == 1) {
                if (ringSize < maxRingSize) {
                    ++ringSize;
                }
                if (ringTarget < ringMax) {
                    ++ringTarget;
                }
            }
            ++ringTick;
        }

        // The isPlayerTurn case keeps the rings at their starting sizes and draws no aim.
        if (isPlayerTurn()) {
            resetRing(true);
            return;
        }

        // Resets the clip to the canvas area and flags Sprite that the clip changed.
        g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
                ScaledCanvas.clipRect.height);
        Sprite.clipDirty = true;

        int offsetX = centerX;
        int offsetY = centerY;

        if (state <= 0 || state > 1) {
            return;
        }

        // Black 3-pixel bars under 1-pixel white bars give the crosshair a dark outline.
        if (throwPhase == 0) {
            g.setColor(0x000000);
            g.fillRect(offsetX - 1, offsetY - ((dartSize >> 1) + 1), 3, dartSize + 3);
            g.fillRect(offsetX - ((dartSize >> 1) + 1), offsetY - 1, dartSize + 3, 3);
            g.setColor(0xFFFFFF);
            g.fillRect(offsetX, offsetY - (dartSize >> 1), 1, dartSize + 1);
            g.fillRect(offsetX - (dartSize >> 1), offsetY, dartSize + 1, 1);
            resetRing(true);
            return;
        }

        if (throwPhase != 1) {
            return;
        }

        // The moving ring is clamped between the inner ring and the target ring.
        int displaySize = ringCurrent < ringSize ? ringSize : ringCurrent;
        if (displaySize > ringTarget) {
            displaySize = ringTarget;
        }

        // Each ring is drawn four times, one pixel off in each direction, under a lighter centered
        // circle to give an outline.
        g.setColor(0x408C42);
        g.drawArc(offsetX - (ringSize >> 1) - 1, offsetY - (ringSize >> 1), ringSize, ringSize, 0, 360);
        g.drawArc(offsetX - (ringSize >> 1) + 1, offsetY - (ringSize >> 1), ringSize, ringSize, 0, 360);
        g.drawArc(offsetX - (ringSize >> 1), offsetY - (ringSize >> 1) - 1, ringSize, ringSize, 0, 360);
        g.drawArc(offsetX - (ringSize >> 1), offsetY - (ringSize >> 1) + 1, ringSize, ringSize, 0, 360);
        g.setColor(0xDCE4AB);
        g.drawArc(offsetX - (ringSize >> 1), offsetY - (ringSize >> 1), ringSize, ringSize, 0, 360);

        g.setColor(0xB0110C);
        g.drawArc(offsetX - (ringTarget >> 1) - 1, offsetY - (ringTarget >> 1), ringTarget, ringTarget, 0, 360);
        g.drawArc(offsetX - (ringTarget >> 1) + 1, offsetY - (ringTarget >> 1), ringTarget, ringTarget, 0, 360);
        g.drawArc(offsetX - (ringTarget >> 1), offsetY - (ringTarget >> 1) - 1, ringTarget, ringTarget, 0, 360);
        g.drawArc(offsetX - (ringTarget >> 1), offsetY - (ringTarget >> 1) + 1, ringTarget, ringTarget, 0, 360);
        g.setColor(0xD05C35);
        g.drawArc(offsetX - (ringTarget >> 1), offsetY - (ringTarget >> 1), ringTarget, ringTarget, 0, 360);

        g.setColor(0xDBCA19);
        g.drawArc(offsetX - (displaySize >> 1) - 1, offsetY - (displaySize >> 1), displaySize, displaySize, 0, 360);
        g.drawArc(offsetX - (displaySize >> 1) + 1, offsetY - (displaySize >> 1), displaySize, displaySize, 0, 360);
        g.drawArc(offsetX - (displaySize >> 1), offsetY - (displaySize >> 1) - 1, displaySize, displaySize, 0, 360);
        g.drawArc(offsetX - (displaySize >> 1), offsetY - (displaySize >> 1) + 1, displaySize, displaySize, 0, 360);
        g.setColor(0xE7D165);
        g.drawArc(offsetX - (displaySize >> 1), offsetY - (displaySize >> 1), displaySize, displaySize, 0, 360);
    }

    public void drawExtras(Graphics g, int centerX, int centerY) {
    }

    /**
     * Outlines the area a hit counts for: a circle for 25 or 50, otherwise the sector's band for
     * the multiplier. The outline is shifted by the cursor like the board.
     */
    public final void drawHitMarker(Graphics g, int centerX, int centerY, int color, int sector, int multiplier) {
        g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
                ScaledCanvas.clipRect.height);
        Sprite.clipDirty = true;

        int shiftX = toInt(mul(cursorX, projectionScale));
        int shiftY = toInt(mul(cursorY, projectionScale));

        g.setColor(color);
        if (sector == 25) {
            int radius = toInt(mul(innerBullRadius, projectionScale));
            // 131072 is 2.0, so this is the diameter matching the radius above.
            int diameter = toInt(mul(mul(innerBullRadius, 131072), projectionScale));
            g.drawArc(centerX - radius + shiftX, centerY - radius + shiftY, diameter, diameter, 0, 360);
            return;
        }
        if (sector == 50) {
            int radius = toInt(mul(bullRadius, projectionScale));
            int diameter = toInt(mul(mul(bullRadius, 131072), projectionScale));
            g.drawArc(centerX - radius + shiftX, centerY - radius + shiftY, diameter, diameter, 0, 360);
            return;
        }
        if (multiplier == 3) {
            drawMultiplierOutline(g, centerX, centerY, shiftX, shiftY, sector, tripleOuterRadius, tripleInnerRadius);
            return;
        }
        if (multiplier == 2) {
            drawMultiplierOutline(g, centerX, centerY, shiftX, shiftY, sector, doubleOuterRadius, doubleInnerRadius);
            return;
        }
        // A single is outlined from the outer bull radius to the double ring's outer edge,
        // covering both single bands and the triple ring.
        drawMultiplierOutline(g, centerX, centerY, shiftX, shiftY, sector, innerBullRadius, doubleInnerRadius);
    }

    /**
     * Draws two arcs of the sector at two radii and joins them with the sector's two radial edges.
     */
    private void drawMultiplierOutline(Graphics g, int centerX, int centerY, int offsetX, int offsetY, int sector,
            int outerRadius, int innerRadius) {
        int fullCircle = FixedPoint.stringToFP("360.0");
        // Converts the slot to degrees as (20 - slot) * 360 / 20, then adds 81. For example,
        // sector 1 (slot 1) gives 342 + 81 = 423, which wraps to 63.
        int sectorSpan = ((1310720 - sectorAngles[sector - 1] ^ fullCircle) & 0x8000000) != 0
                ? -(int) ((long) (-1310720 - sectorAngles[sector - 1]) * fullCircle >> 16)
                : (int) ((long) (1310720 - sectorAngles[sector - 1]) * fullCircle >> 16);
        int startAngle = toInt((int) (((long) sectorSpan << 16) / 1310720L)) + 81;

        while (startAngle < 0) {
            startAngle += 360;
        }
        while (startAngle > 359) {
            startAngle -= 360;
        }

        // 360 / 20 gives an 18-degree sweep, one sector.
        int sweepAngle = toInt((int) (((long) mul(65536, fullCircle) << 16) / 1310720L));

        int outerShift = toInt(mul(outerRadius, projectionScale));
        int outerDiameter = toInt(mul(mul(outerRadius, 131072), projectionScale));
        g.drawArc(centerX - outerShift + offsetX, centerY - outerShift + offsetY,
                outerDiameter, outerDiameter, startAngle, sweepAngle);

        int innerShift = toInt(mul(innerRadius, projectionScale));
        int innerDiameter = toInt(mul(mul(innerRadius, 131072), projectionScale));
        g.drawArc(centerX - innerShift + offsetX, centerY - innerShift + offsetY,
                innerDiameter, innerDiameter, startAngle, sweepAngle);

        drawSegmentEdge(g, centerX, centerY, offsetX, offsetY, true, sector, outerRadius, innerRadius);
        drawSegmentEdge(g, centerX, centerY, offsetX, offsetY, false, sector, outerRadius, innerRadius);
    }

    /**
     * Draws one radial edge of a sector from outerRadius to innerRadius. leading selects the edge
     * half a slot before the center, and otherwise the edge half a slot after it.
     */
    private void drawSegmentEdge(Graphics g, int centerX, int centerY, int offsetX, int offsetY, boolean leading,
            int sector, int outerRadius, int innerRadius) {
        int angle;
        if (leading) {
            // Slot minus 0.5 plus 20, times 12.8. For sector 20 this is 19.5 * 12.8 = 249.6, while
            // the other edge is 0.5 * 12.8 = 6.4.
            angle = (int) (((long) (((sectorAngles[sector - 1] - 32768 + 1310720 ^ 0x1000000) & 0x8000000) != 0
                    ? -(int) ((-sectorAngles[sector - 1] - 32768 + 1310720) * 16777216L >> 16)
                    : (int) ((sectorAngles[sector - 1] - 32768 + 1310720) * 16777216L >> 16)) << 16) / 1310720L);
        } else {
            angle = (int) (((long) (((sectorAngles[sector - 1] + 32768 ^ 0x1000000) & 0x8000000) != 0
                    ? -(int) ((-sectorAngles[sector - 1] + 32768) * 16777216L >> 16)
                    : (int) ((sectorAngles[sector - 1] + 32768) * 16777216L >> 16)) << 16) / 1310720L);
        }

        while (angle < 0) {
            angle += 16777217;
        }
        while (angle > 16777216) {
            angle -= 16777217;
        }

        int sinVal = FixedPoint.sinLut(angle);
        // Negated cosine makes larger angles point up on a screen whose y axis grows downward.
        int cosVal = -FixedPoint.sinLut(angle + 4194304);

        g.drawLine(toInt(mul(mul(outerRadius, sinVal), projectionScale)) + centerX + offsetX,
                toInt(mul(mul(outerRadius, cosVal), projectionScale)) + centerY + offsetY,
                toInt(mul(mul(innerRadius, sinVal), projectionScale)) + centerX + offsetX,
                toInt(mul(mul(innerRadius, cosVal), projectionScale)) + centerY + offsetY);
    }

    /**
     * Centers text at the given radius along the middle of the sector, shifted by the cursor.
     * Bulls get no label.
     */
    public final void drawSectorLabel(Graphics g, int centerX, int centerY, int sector, String text, int radius,
            boolean outlined, int color) {
        g.setClip(ScaledCanvas.clipRect.x, ScaledCanvas.clipRect.y, ScaledCanvas.clipRect.width,
                ScaledCanvas.clipRect.height);
        Sprite.clipDirty = true;

        int shiftX = toInt(mul(cursorX, projectionScale));
        int shiftY = toInt(mul(cursorY, projectionScale));

        if (sector == 25) {
            return;
        }
        if (sector == 50) {
            return;
        }

        // Slot plus 20, times 12.8, wrapped; the 20 only lifts the value before wrapping, so the
        // direction is the slot's center.
        int angle = (int) (((long) (((sectorAngles[sector - 1] + 1310720 ^ 0x1000000) & 0x8000000) != 0
                ? -(int) ((-sectorAngles[sector - 1] + 1310720) * 16777216L >> 16)
                : (int) ((sectorAngles[sector - 1] + 1310720) * 16777216L >> 16)) << 16) / 1310720L);
        while (angle < 0) {
            angle += 16777217;
        }
        while (angle > 16777216) {
            angle -= 16777217;
        }

        int sinVal = FixedPoint.sinLut(angle);
        int cosVal = -FixedPoint.sinLut(angle + 4194304);
        int x = toInt(mul(mul(radius, sinVal), projectionScale)) + centerX + shiftX;
        int y = toInt(mul(mul(radius, cosVal), projectionScale));

        // Moves up by half the font height so the text is centered on the point vertically.
        GameScreen.drawCenteredLabel(g, LayoutFonts.highlightFont, text, x,
                y + centerY + shiftY - LayoutFonts.highlightFont.getHeight() / 2, outlined, color);
    }

    /**
     * Draws the whole throw view in order: tiled surround, board, extras while throws remain,
     * landed darts, aim, and the game-over message.
     */
    public final void drawDart(Graphics g, int centerX, int centerY) {
        int shiftX = toInt(mul(cursorX, projectionScale));
        int shiftY = toInt(mul(cursorY, projectionScale));

        // The tiled surround spans twice the board size plus the top area, centered on the shifted
        // board.
        int fadeOffset = GameScreen.dartboardImage.getWidth2(0) + GameScreen.rectTop.width;
        int fadeHeight = GameScreen.dartboardImage.getHeight2(0) + GameScreen.rectTop.height;
        int themeId = MainMenuScreen.venue;
        if (MainMenuScreen.gameType != 1) {
            GameScreen.tileFill(g, GameScreen.dartIcon, 4, centerX - GameScreen.dartboardImage.getWidth2(0) + shiftX,
                    centerY - GameScreen.dartboardImage.getHeight2(0) + shiftY, fadeOffset * 2, fadeHeight * 2,
                    GameScreen.colors[4]);
        } else {
            GameScreen.tileFill(g, GameScreen.dartIcon, themeId,
                    centerX - GameScreen.dartboardImage.getWidth2(0) + shiftX,
                    centerY - GameScreen.dartboardImage.getHeight2(0) + shiftY, fadeOffset * 2, fadeHeight * 2,
                    GameScreen.colors[themeId]);
        }

        if (MainMenuScreen.gameType != 1) {
            // Game types other than 1 use the pub board image when it is loaded.
            if (GameScreen.pubDartboardImage != null) {
                GameScreen.pubDartboardImage.draw(g, 0, centerX - GameScreen.dartboardImage.getWidth2(0) / 2 + shiftX,
                        centerY - GameScreen.dartboardImage.getHeight2(0) / 2 + shiftY);
            } else {
                GameScreen.dartboardImage.draw(g, 0, centerX - GameScreen.dartboardImage.getWidth2(0) / 2 + shiftX,
                        centerY - GameScreen.dartboardImage.getHeight2(0) / 2 + shiftY);
            }
        } else {
            GameScreen.dartboardImage.draw(g, 0, centerX - GameScreen.dartboardImage.getWidth2(0) / 2 + shiftX,
                    centerY - GameScreen.dartboardImage.getHeight2(0) / 2 + shiftY);
        }

        if (remainingThrows > 0) {
            drawExtras(g, centerX, centerY - 2);
        }
        drawLandedDarts(g, centerX, centerY);
        drawAim(g, centerX, centerY);

        if (isGameOver) {
            // A score of exactly 0 shows localized text 140; any other game over shows "180!!".
            if (playerScores[currentPlayer] == 0) {
                drawMessage(g, "" + MultiLingual.get(140) + "");
                return;
            }
            drawMessage(g, "180!!");
        }
    }

    /**
     * Animates a repeated message with flying dart sprites. Called each frame; the arrays are
     * rebuilt only when animFrame is negative, so anything that resets animFrame restarts the
     * effect.
     */
    public final void drawMessage(Graphics g, String message) {
        if (GameApp.gameScreen.paused) {
            return;
        }
        // Advances the shared random sequence once per frame; the result is not used.
        randomInRange(0, 200);

        int count = 16;

        int minY = GameScreen.rectTop.y - LayoutFonts.highlightFont.getHeight();
        int maxY = GameScreen.rectTop.y + GameScreen.rectTop.height + LayoutFonts.highlightFont.getHeight();
        int screenWidth = ScaledCanvas.screenWidth;
        short textWidth = LayoutFonts.highlightFont.stringWidth("" + message);

        if (!message.equals("180!!")) {
            // Other messages fill the top area with one copy per line height, the height minus 4
            // pixels.
            count = GameScreen.rectTop.height / (LayoutFonts.highlightFont.getHeight() - 4);
        }

        if (animFrame < 0) {
            textX = new int[count];
            textY = new int[count];
            particleX = new int[particleCount];
            particleY = new int[particleCount];
            particleSpeed = new int[particleCount];

            // Particles start off the right edge, up to eight screen widths away, within a
            // 32-pixel margin top and bottom, with a speed of up to 32 scaled pixels.
            for (int i = 0; i < particleCount - 1; ++i) {
                particleX[i] = ScaledCanvas.screenWidth + randomInRange(0, screenWidth << 3);
                particleY[i] = randomInRange(ScaledCanvas.toScreenY(32),
                        ScaledCanvas.screenHeight - ScaledCanvas.toScreenY(32));
                particleSpeed[i] = randomInRange(0, ScaledCanvas.toScreenX(32));
            }

            for (int i = 0; i < count; ++i) {
                // Positions can start up to a text width off the left edge, so copies can be
                // partly visible.
                textX[i] = randomInRange(0, screenWidth + textWidth) - textWidth;
                textY[i] = randomInRange(minY, maxY);
            }
        }

        if (animFrame < 16) {
            ++animFrame;
        } else {
            animFrame = 0;
        }

        ++particleTick;
        // Text copies jump to new random spots every eighth frame.
        if (particleTick > 7) {
            particleTick = 0;
        }

        if (particleTick == 0) {
            for (int i = 0; i < count; ++i) {
                textX[i] = randomInRange(0, screenWidth + textWidth) - textWidth;
                textY[i] = randomInRange(minY, maxY);
            }
        }

        for (int i = 0; i < count; ++i) {
            // labelFont holds the canvas clip rectangle set in the constructor.
            LayoutFonts.highlightFont.drawString(g, "" + message, textX[i], textY[i], labelFont);
        }
        int frame = 0;

        // Frames run 0 to 7 across the particles, and each particle moves left by its own speed
        // per frame.
        for (int i = 0; i < particleCount - 1; ++i) {
            drawDartSprite(g, particleX[i], particleY[i], frame);
            particleX[i] -= particleSpeed[i];
            ++frame;
            if (frame > 7) {
                frame = 0;
            }
        }
    }

    /**
     * The sprite is cached on first use, so character selects a name only on the first call while
     * dartSprite is null.
     */
    public static final void drawDartSprite(Graphics g, int centerX, int centerY, int character) {
        if (dartSprite == null) {
            dartSprite = portraitAtlas.getSprite(GameScreen.playerNames[character].toLowerCase() + "-dart");
            dartSprite.reloadImages();
        }
        dartSprite.draw(g, 0, centerX, centerY);
    }

    /**
     * Draws each of the turn's darts with its push marker frame; in state 3, it also draws the
     * flying dart 20 scaled pixels above its predicted point.
     */
    public final void drawDartMarkers(Graphics g, int centerX, int centerY) {
        int shiftX = toInt(mul(cursorX, projectionScale));
        int shiftY = toInt(mul(cursorY, projectionScale));

        for (int i = 0; i < dartCount; ++i) {
            int scaledX = toInt(mul(dartPositions[i][0], projectionScale)) + centerX + shiftX;
            int scaledY = toInt(mul(dartPositions[i][1], projectionScale)) + centerY + shiftY;

            int marker = dartHitZones[i];
            GameScreen.arrowSprite.draw(g, marker, scaledX - (GameScreen.arrowSprite.getWidth2(marker) >> 1),
                    scaledY - (GameScreen.arrowSprite.getHeight2(marker) >> 1));
        }

        if (state != 3 || GameScreen.dartImage == null) {
            return;
        }
        int x = toInt(mul(predictedPos[0], projectionScale)) + centerX + shiftX;
        int y = toInt(mul(predictedPos[1], projectionScale));

        int hint = checkoutHint;
        GameScreen.dartImage.draw(g, hint, x - (GameScreen.dartImage.getWidth2(hint) >> 1),
                y + centerY + shiftY - ScaledCanvas.toScreenY(20));
    }

    /**
     * Like drawDartMarkers, with darts drawn 2 pixels lower and the flying dart 16 pixels above
     * its point, skipping flight frames 0 and 1.
     */
    public void drawLandedDarts(Graphics g, int centerX, int centerY) {
        int offsetX = toInt(mul(cursorX, projectionScale));
        int offsetY = toInt(mul(cursorY, projectionScale));

        int drawCount = dartCount;
        // After requestRethrow, it shows dartCount minus remainingThrows darts. When the player is
        // on 0, it also shows the dart in slot dartCount.
        if (pendingRethrow) {
            drawCount = dartCount - remainingThrows;
        } else if (playerScores[currentPlayer] == 0) {
            drawCount = dartCount + 1;
        }

        for (int i = 0; i < drawCount; ++i) {
            int x = toInt(mul(dartPositions[i][0], projectionScale)) + centerX + offsetX;
            int y = toInt(mul(dartPositions[i][1], projectionScale)) + centerY + offsetY + 2;

            int frame = dartHitZones[i];
            GameScreen.arrowSprite.draw(g, frame, x - (GameScreen.arrowSprite.getWidth2(frame) >> 1),
                    y - (GameScreen.arrowSprite.getHeight2(frame) >> 1));
        }

        if (state != 3 || GameScreen.dartImage == null) {
            return;
        }
        int x = toInt(mul(predictedPos[0], projectionScale)) + centerX + offsetX;
        int y = toInt(mul(predictedPos[1], projectionScale)) + centerY + offsetY;

        int hint = checkoutHint;
        if (hint > 1) {
            GameScreen.dartImage.draw(g, hint, x - (GameScreen.dartImage.getWidth2(hint) >> 1),
                    y - ScaledCanvas.toScreenY(16));
        }
    }

    /**
     * Tiles the side-view background for the game type, loading it on first use and otherwise
     * reloading its images, then draws the player's stack.
     */
    public void drawBoard(Graphics g, int centerX, int centerY) {
        if (MainMenuScreen.gameType == 1) {
            if (GameScreen.sideViewBackground == null) {
                GameScreen.sideViewBackground = Sprite.loadSprite("player-side-view-background_00.png");
            } else {
                GameScreen.sideViewBackground.reloadImages();
            }
            GameScreen.tileFill(g, GameScreen.sideViewBackground, 0, -GameScreen.rectLeft.x, GameScreen.rectLeft.y,
                    ScaledCanvas.screenWidth << 1, GameScreen.rectLeft.height, 0);
        } else {
            if (GameScreen.pubBackgroundSprite == null) {
                GameScreen.pubBackgroundSprite = Sprite.loadSprite("player-side-view-pub-background_00.png");
            } else {
                GameScreen.pubBackgroundSprite.reloadImages();
            }
            GameScreen.tileFill(g, GameScreen.pubBackgroundSprite, 0, -GameScreen.rectLeft.x, GameScreen.rectLeft.y,
                    ScaledCanvas.screenWidth << 1, GameScreen.rectLeft.height, 0);
        }

        // drawStack gets mode 3 once the dart is released (state 2 and later) and mode 2 before
        // that.
        if (state >= 2) {
            GameScreen.drawStack(g, currentPlayer, 3, centerX, centerY, displayValue, false, displayValue);
        } else {
            GameScreen.drawStack(g, currentPlayer, 2, centerX, centerY, displayValue, false, displayValue);
        }
    }

    public abstract void paintScene(Graphics g);

    public abstract boolean isTurnComplete();

    /**
     * Writes nothing when playerCount is above 2. Field order must match loadState exactly.
     */
    protected void saveState(DataOutputStream dos) throws IOException {
        if (playerCount > 2) return;

        dos.writeInt(lastScore);
        dos.writeInt(lastMultiplier);
        dos.writeInt(currentPlayer);
        dos.writeInt(playerCount);
        dos.writeBoolean(humanControlled);

        for (int i = 0; i < 4; ++i) {
            dos.writeInt(playerScores[i]);
            dos.writeInt(dartSectors[i]);
            dos.writeInt(dartAngles[i]);
            dos.writeInt(dartMultipliers[i]);
        }

        for (int i = 0; i < 3; ++i) {
            dos.writeInt(dartPositions[i][0]);
            dos.writeInt(dartPositions[i][1]);
        }

        dos.writeInt(dartCount);
        dos.writeInt(remainingThrows);

        for (int i = 0; i < 3; ++i) {
            dos.writeInt(dartDistances[i]);
            dos.writeByte(dartResults[i]);
        }

        dos.writeInt(state);
        dos.writeInt(stateDuration);
    }

    /**
     * Reads fields in saveState's order and sets state and stateDuration without running
     * enterState. stateTime, throwPhase and the ring fields keep their current values.
     */
    protected void loadState(DataInputStream dis) throws IOException {
        lastScore = dis.readInt();
        lastMultiplier = dis.readInt();
        currentPlayer = dis.readInt();
        playerCount = dis.readInt();
        humanControlled = dis.readBoolean();

        for (int i = 0; i < 4; ++i) {
            playerScores[i] = dis.readInt();
            dartSectors[i] = dis.readInt();
            dartAngles[i] = dis.readInt();
            dartMultipliers[i] = dis.readInt();
        }

        for (int i = 0; i < 3; ++i) {
            dartPositions[i][0] = dis.readInt();
            dartPositions[i][1] = dis.readInt();
        }

        dartCount = dis.readInt();
        remainingThrows = dis.readInt();

        for (int i = 0; i < 3; ++i) {
            dartDistances[i] = dis.readInt();
            dartResults[i] = dis.readByte();
        }

        state = dis.readInt();
        stateDuration = dis.readInt();

        // A pending 180 is deducted from the current player, the turn passes between players 0 and
        // 1, and a new throw starts through setState.
        if (pendingAction == 180) {
            playerScores[currentPlayer] -= 180;
            if (currentPlayer == 1) {
                currentPlayer = 0;
            } else {
                currentPlayer = 1;
            }
            pendingAction = 0;
            setState(0);
        } else if (playerScores[currentPlayer] == 0 && dartMultipliers[currentPlayer] == 9) {
            setState(4);
        }
    }
}
