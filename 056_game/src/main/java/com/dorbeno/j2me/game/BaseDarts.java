/*
 * Simulates a darts visit on a board measured in 16.16 fixed-point units, scores where each dart
 * lands, and paints the board, darts and aiming aids around a movable aim offset. advance(dt) runs
 * one tick of an integer state machine: 0 glides the aim to a target, 1 aims, 2 launches, 3 plays
 * the flight, 4 hands control to the subclass, and 5 has no end time. setState always runs the
 * exit step of the old state before resetting stateTime and running the entry step of the new one,
 * so the order of those two switches matters. aimX/aimY move the whole board on screen through
 * screenScale, and the same offset, negated, is where a launched dart lands. Subclasses supply
 * onPlayerTurn, onRoundStart, isRoundOver and paint, and share the public player arrays; saveState
 * and loadState must keep the same field order.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.core.Engine;
import com.dorbeno.j2me.lib.core.Painter;
import com.dorbeno.j2me.lib.core.Rect;
import com.dorbeno.j2me.lib.gfx.font.BitmapFont;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.text.Strings;

/**
 * Values are 16.16 fixed point; angles use 16777216 for a full turn.
 */
public abstract class BaseDarts
{
    /**
     * Width of the dartboard sprite in board units: the constructor divides the sprite's pixel
     * width by it to get screenScale. speedLimit (0.2255) is exactly half of it, so the aim clamp
     * and the off-board limit both equal the sprite's half width.
     */
    private static int                      scaleDivisor;
    /**
     * Bound for |aimX| and |aimY| during state 1; its square, maxRadiusSq, splits off-board darts
     * into dart type 6 (inside the sprite circle) and 7 (beyond it).
     */
    private static int                      speedLimit;
    private static int                      maxRadiusSq;
    /**
     * Ring radii in board units, from the centre outward; the matching ...Sq fields hold their
     * squares so a hit is classified by comparing squared distances, without a square root.
     */
    private static int                      bullRadius;
    private static int                      bullOuterRadius;
    private static int                      trebleInnerRadius;
    private static int                      trebleOuterRadius;
    private static int                      doubleInnerRadius;
    private static int                      doubleOuterRadius;
    private static int                      bullRadiusSq;
    private static int                      bullOuterRadiusSq;
    private static int                      trebleInnerRadiusSq;
    private static int                      trebleOuterRadiusSq;
    private static int                      doubleInnerRadiusSq;
    private static int                      doubleOuterRadiusSq;

    /**
     * Each square is the 64-bit product shifted right 16 bits, e.g. 0.104 (about 6816) squared
     * gives about 709, i.e. roughly 0.0108 in 16.16.
     */
    static
    {
        BaseDarts.scaleDivisor = FixedMath.parse("0.451");
        BaseDarts.speedLimit = FixedMath.parse("0.2255");
        // 0.2255 squared is about 0.0509, stored as about 3332 in 16.16.
        BaseDarts.maxRadiusSq = ((BaseDarts.speedLimit ^ BaseDarts.speedLimit) & 0x8000000) != 0
                ? -(int) ((long) -BaseDarts.speedLimit * BaseDarts.speedLimit >> 16)
                : (int) ((long) BaseDarts.speedLimit * BaseDarts.speedLimit >> 16);
        BaseDarts.bullRadius = FixedMath.parse("0.006");
        BaseDarts.bullOuterRadius = FixedMath.parse("0.017");
        BaseDarts.trebleInnerRadius = FixedMath.parse("0.094");
        BaseDarts.trebleOuterRadius = FixedMath.parse("0.104");
        BaseDarts.doubleInnerRadius = FixedMath.parse("0.154");
        BaseDarts.doubleOuterRadius = FixedMath.parse("0.165");
        BaseDarts.bullRadiusSq = ((BaseDarts.bullRadius ^ BaseDarts.bullRadius) & 0x8000000) != 0
                ? -(int) ((long) -BaseDarts.bullRadius * BaseDarts.bullRadius >> 16)
                : (int) ((long) BaseDarts.bullRadius * BaseDarts.bullRadius >> 16);
        BaseDarts.bullOuterRadiusSq = ((BaseDarts.bullOuterRadius ^ BaseDarts.bullOuterRadius) & 0x8000000) != 0
                ? -(int) ((long) -BaseDarts.bullOuterRadius * BaseDarts.bullOuterRadius >> 16)
                : (int) ((long) BaseDarts.bullOuterRadius * BaseDarts.bullOuterRadius >> 16);
        BaseDarts.trebleInnerRadiusSq = ((BaseDarts.trebleInnerRadius ^ BaseDarts.trebleInnerRadius) & 0x8000000) != 0
                ? -(int) ((long) -BaseDarts.trebleInnerRadius * BaseDarts.trebleInnerRadius >> 16)
                : (int) ((long) BaseDarts.trebleInnerRadius * BaseDarts.trebleInnerRadius >> 16);
        BaseDarts.trebleOuterRadiusSq = ((BaseDarts.trebleOuterRadius ^ BaseDarts.trebleOuterRadius) & 0x8000000) != 0
                ? -(int) ((long) -BaseDarts.trebleOuterRadius * BaseDarts.trebleOuterRadius >> 16)
                : (int) ((long) BaseDarts.trebleOuterRadius * BaseDarts.trebleOuterRadius >> 16);
        BaseDarts.doubleInnerRadiusSq = ((BaseDarts.doubleInnerRadius ^ BaseDarts.doubleInnerRadius) & 0x8000000) != 0
                ? -(int) ((long) -BaseDarts.doubleInnerRadius * BaseDarts.doubleInnerRadius >> 16)
                : (int) ((long) BaseDarts.doubleInnerRadius * BaseDarts.doubleInnerRadius >> 16);
        BaseDarts.doubleOuterRadiusSq = ((BaseDarts.doubleOuterRadius ^ BaseDarts.doubleOuterRadius) & 0x8000000) != 0
                ? -(int) ((long) -BaseDarts.doubleOuterRadius * BaseDarts.doubleOuterRadius >> 16)
                : (int) ((long) BaseDarts.doubleOuterRadius * BaseDarts.doubleOuterRadius >> 16);
    }

    protected int                           maxDarts;
    public int                              penaltyCounter;
    /**
     * Board numbers in clockwise order, starting with the sector that points to negative y;
     * scoring indexes it with a sector number 0..19.
     */
    private static int[]                    boardOrder;
    /**
     * Inverse of boardOrder in 16.16: entry n-1 holds the sector index of number n, e.g. number 1
     * holds 65536 (sector 1) and number 20 holds 0, so boardOrder[sectorAngles[n - 1] >> 16] == n
     * for all twenty numbers.
     */
    private static int[]                    sectorAngles;
    private static int[]                    sectorOffsets;

    static
    {
        // Read by scoreDart and computeScore through the integer part of the sector index.
        BaseDarts.boardOrder = new int[] { 20, 1, 18, 4, 13, 6, 10, 15, 2, 17, 3, 19, 7, 16, 8, 11, 14, 9, 12, 5 };
        BaseDarts.sectorAngles = new int[] { 65536, 524288, 655360, 196608, 1245184, 327680, 786432, 917504, 1114112, 393216, 983040, 1179648, 262144, 1048576, 458752, 851968, 589824, 131072, 720896, 0 };
        // Radii halfway across a band, indexed by multiplier - 1: [0] lies between treble outer
        // and double inner (outer single area), [1] in the middle of the double ring, [2] in the
        // middle of the treble ring. (a + b) << 15 >> 16 halves the sum, e.g. (0.094 + 0.104) / 2
        // = 0.099.
        BaseDarts.sectorOffsets = new int[] {
                ((BaseDarts.trebleOuterRadius + BaseDarts.doubleInnerRadius ^ 0x8000) & 0x8000000) != 0
                        ? -(int) ((long) (-BaseDarts.trebleOuterRadius + BaseDarts.doubleInnerRadius) << 15 >> 16)
                        : (int) ((long) (BaseDarts.trebleOuterRadius + BaseDarts.doubleInnerRadius) << 15 >> 16),
                ((BaseDarts.doubleInnerRadius + BaseDarts.doubleOuterRadius ^ 0x8000) & 0x8000000) != 0
                        ? -(int) ((long) (-BaseDarts.doubleInnerRadius + BaseDarts.doubleOuterRadius) << 15 >> 16)
                        : (int) ((long) (BaseDarts.doubleInnerRadius + BaseDarts.doubleOuterRadius) << 15 >> 16),
                ((BaseDarts.trebleInnerRadius + BaseDarts.trebleOuterRadius ^ 0x8000) & 0x8000000) != 0
                        ? -(int) ((long) (-BaseDarts.trebleInnerRadius + BaseDarts.trebleOuterRadius) << 15 >> 16)
                        : (int) ((long) (BaseDarts.trebleInnerRadius + BaseDarts.trebleOuterRadius) << 15 >> 16) };
    }

    /**
     * Aim offset in board units: painting adds aim * screenScale pixels to the board position, and
     * a throw lands at minus the aim plus scatter. State 1 clamps it to plus or minus speedLimit.
     */
    private int                             aimX;
    private int                             aimY;
    /**
     * Point the aim glides to in state 0, and in automated turns steers to in state 1. startTurn
     * sets it to the centre for the first dart and to the current aim otherwise; leaving state 0
     * in an automated turn recomputes it from lastScore and multiplier.
     */
    private int                             targetX;
    private int                             targetY;
    /**
     * Read only when leaving state 0 in an automated turn, after onRoundStart: 50 and 25 aim at
     * the bull, any other lastScore must be 1..20 and multiplier 1..3 because both index tables.
     */
    protected int                           lastScore;
    protected int                           multiplier;
    /**
     * Pixels per board unit in 16.16, fixed by the constructor from the sprite width.
     */
    private int                             screenScale;
    public int                              currentPlayer;
    public int                              playerCount;
    /**
     * True after setupGame with one player; then playerCount is still 2 and seat 1 is the
     * automated side checked by isPlayerTurn.
     */
    private boolean                         singlePlayer;
    public int[]                            playerScores;
    public int[]                            playerBestScores;
    /**
     * In state 1 the current player's entry is subtracted from 65536 to scale the automated
     * wobble; a value of 65536 removes it.
     */
    public int[]                            playerLegScores;
    public int[]                            playerFinishes;
    /**
     * Flight endpoints and the interpolated point drawn during state 3; entry to state 2 sets
     * startPos equal to endPos.
     */
    private int[]                           startPos;
    protected int[]                         endPos;
    private int[]                           currentPos;
    /**
     * Landing points of up to three darts in board units, written at index dartCount when a throw
     * starts; dartCount must stay 0..2 while writing.
     */
    protected int[][]                       dartPositions;
    /**
     * Frame index of dartInBoardSprite per dart: 0 when it lands, or 1..4 when a later dart lands
     * within 128 units of it, chosen by direction in setState.
     */
    protected int[]                         dartZones;
    public int                              dartCount;
    public int                              dartsLeft;
    public int[]                            dartValues;
    /**
     * Ring code of the dart at dartCount: 0 bull, 1 outer bull, 3 treble, 4 single, 5 double, 6
     * off board inside speedLimit, 7 beyond it.
     */
    public byte[]                           dartTypes;
    private int                             animFrame;
    /**
     * Largest scatter radius of the next throw in board units; entry to state 2 draws the landing
     * distance between half of it and all of it.
     */
    private int                             throwPower;
    /**
     * Set by setupGame; picks where inside the 0.008..0.015 band the automated scatter falls, 0
     * giving 0.015 and 65536 giving 0.008.
     */
    private int                             aimSpread;
    public boolean                          bust;
    /**
     * 0 while the aim can move, 1 after the first press of key mask 16; aim movement is frozen
     * while it is 1.
     */
    public int                              powerMeterActive;
    public static Rect                      font;
    /**
     * stateTime is zeroed on every setState and grows by dt in advance; a negative stateDuration
     * makes getProgress return the raw time.
     */
    public int                              state;
    public int                              stateTime;
    public int                              stateDuration;
    public boolean                          showPenalty;
    /**
     * Shared across instances: -1 makes paintMessage rebuild its position arrays; otherwise it
     * cycles 0..16 until the end of state 3 sets it back to -1.
     */
    public static int                       messageFrame = -1;
    private int[]                           textX;
    private int[]                           textY;
    private int                             messageTick;
    /**
     * Ring sizes are in pixels from Engine.scaleX; paintAll passes minZoomRadius, zoomRadius and
     * pulseRadius as drawArc width and height, so they act as diameters.
     */
    private int                             zoomDir;
    private int                             minRadius;
    private int                             maxRadius;
    private int                             minZoomRadius;
    private int                             defaultZoomRadius;
    private int                             maxZoomRadius;
    private int                             zoomRadius;
    private int                             ringWidth;
    /**
     * Counts paintAll calls, not time; zoomDelay is compared against it.
     */
    private int                             zoomTimer;
    private int                             zoomDelay;
    /**
     * Ping-pongs between 0 and 16 once per state-1 tick; pulseDir 0 counts up, 1 counts down.
     */
    private int                             pulsePhase;
    private int                             pulseDir;
    private int                             pulseRadius;
    /**
     * Consecutive ticks a direction was applied; from 16 on the step switches from 3072 to 8192
     * per time unit.
     */
    private int                             leftStreak;
    private int                             rightStreak;
    private int                             downStreak;
    private int                             upStreak;
    /**
     * aimVector is scratch space in setState; the four fixed vectors are unit length in 16.16 with
     * positive y as down, used to pick dart zones 1..4.
     */
    private int[]                           aimVector;
    private int[]                           downVector;
    private int[]                           rightVector;
    private int[]                           upVector;
    private int[]                           leftVector;
    public int                              lastPoints;
    public int                              lastMultiplier;

    /**
     * Elapsed fraction of the state in 16.16, e.g. stateTime 1024 of 2048 gives 32768. It is
     * called only from state-3 code, whose duration is 8192 on entry.
     */
    private int getProgress() {
        if (stateDuration < 0) {
            return stateTime;
        }
        return (int)((stateTime * 65536L) / stateDuration);
    }

    /**
     * Entry step of state 0. dartsLeft 0 marks a new visit: refill to maxDarts, clear counts and
     * per-dart arrays (sized 3, so maxDarts must stay at most 3), centre the target and reset the
     * target scale. Otherwise the target is the current aim, so state 0 holds the aim still.
     * stateDuration 65536 is the least time state 0 lasts.
     */
    protected void startTurn() {
        this.stateDuration = 65536;
        final boolean firstDart = this.dartsLeft == 0;
        int randomSpin = 0;
        if (firstDart) {
            this.dartsLeft = this.maxDarts;
            this.dartCount = 0;
            this.dartTypes[2] = (this.dartTypes[1] = (this.dartTypes[0] = 0));
            this.dartValues[2] = (this.dartValues[1] = (this.dartValues[0] = 0));
            this.targetX = 0;
            this.targetY = 0;
            randomSpin = 1024;
            GameScreen.setTargetScale(65536);
        }
        else {
            randomSpin = 2048;
            this.targetX = this.aimX;
            this.targetY = this.aimY;
        }
        GameScreen.randomRange(0, 16777216);
        GameScreen.randomRange(randomSpin, 4096);
        this.animFrame = 0;
    }

    /**
     * Adds dt to stateTime, then runs one tick of the current state. dt uses the same time units
     * as stateDuration, and movement steps scale by it through a 16.16 multiply; the state-0 glide
     * and the ring pulse do not.
     */
    public final void advance(final int dt) {
        this.stateTime += dt;
        switch (this.state) {
            case 1: {
                // pulsePhase ping-pong; nothing else in this state reads it.
                if (this.pulseDir == 0) {
                    if (this.pulsePhase < 16) {
                        ++this.pulsePhase;
                    }
                    else {
                        this.pulseDir = 1;
                    }
                }
                else if (this.pulsePhase > 0) {
                    --this.pulsePhase;
                }
                else {
                    this.pulseDir = 0;
                }
                // In game type 9 key mask 4096 ends the manually aimed visit early; bustTurn does
                // nothing before the first dart.
                if (Engine.isKeyPressed(4096) && GameSettings.gameType == 9 && !this.isPlayerTurn()) {
                    this.bustTurn();
                }
                // Step is speed * dt >> 16, e.g. speed 3072 with dt 2048 moves the aim 96 units.
                // In the steered case the key is up, so the streak is cleared below every tick and
                // speed stays 3072. No movement while the meter runs or the app is paused.
                if ((Engine.isKeyDown(2) && !this.isPlayerTurn()) || (this.isPlayerTurn() && this.targetX > this.aimX)) {
                    ++this.leftStreak;
                    int leftSpeed;
                    if (this.leftStreak >= 0 && this.leftStreak < 16) {
                        leftSpeed = 3072;
                    }
                    else {
                        leftSpeed = 8192;
                    }
                    if (this.powerMeterActive == 0 && !GameApp.instance.paused) {
                        this.aimX += ((leftSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -leftSpeed * dt >> 16)
                                : (int) ((long) leftSpeed * dt >> 16);
                    }
                }
                // Releasing the key restarts the slow phase.
                if (!Engine.isKeyDown(2)) {
                    this.leftStreak = 0;
                }
                // Mirror of the block above: key mask 4, or a target below aimX, moves aimX down.
                if ((Engine.isKeyDown(4) && !this.isPlayerTurn()) || (this.isPlayerTurn() && this.targetX < this.aimX)) {
                    ++this.rightStreak;
                    int rightSpeed;
                    if (this.rightStreak >= 0 && this.rightStreak < 16) {
                        rightSpeed = 3072;
                    }
                    else {
                        rightSpeed = 8192;
                    }
                    if (this.powerMeterActive == 0 && !GameApp.instance.paused) {
                        this.aimX -= ((rightSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rightSpeed * dt >> 16)
                                : (int) ((long) rightSpeed * dt >> 16);
                    }
                }
                if (!Engine.isKeyDown(4)) {
                    this.rightStreak = 0;
                }
                // Vertical counterparts for key masks 1 and 8, steering aimY toward targetY in the
                // automated case.
                if ((Engine.isKeyDown(1) && !this.isPlayerTurn()) || (this.isPlayerTurn() && this.targetY > this.aimY)) {
                    ++this.upStreak;
                    int upSpeed;
                    if (this.upStreak >= 0 && this.upStreak < 16) {
                        upSpeed = 3072;
                    }
                    else {
                        upSpeed = 8192;
                    }
                    if (this.powerMeterActive == 0) {
                        this.aimY += ((upSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -upSpeed * dt >> 16)
                                : (int) ((long) upSpeed * dt >> 16);
                    }
                }
                if (!Engine.isKeyDown(1)) {
                    this.upStreak = 0;
                }
                if ((Engine.isKeyDown(8) && !this.isPlayerTurn()) || (this.isPlayerTurn() && this.targetY < this.aimY)) {
                    ++this.downStreak;
                    int downSpeed;
                    if (this.downStreak >= 0 && this.downStreak < 16) {
                        downSpeed = 3072;
                    }
                    else {
                        downSpeed = 8192;
                    }
                    if (this.powerMeterActive == 0) {
                        this.aimY -= ((downSpeed ^ dt) & 0x8000000) != 0 ? -(int) ((long) -downSpeed * dt >> 16)
                                : (int) ((long) downSpeed * dt >> 16);
                    }
                }
                if (!Engine.isKeyDown(8)) {
                    this.downStreak = 0;
                }
                // 65536 minus the current leg score; only the automated branch uses it, as the
                // wobble amplitude factor legFactor.
                final int timer2 = 65536 - this.playerLegScores[this.currentPlayer];
                // stateTime << 8 (the << 24 >> 16 pair), wrapped into one turn.
                int checkTime = ((this.stateTime ^ 0x1000000) & 0x8000000) != 0 ? -(int) ((long) -this.stateTime << 24 >> 16)
                        : (int) ((long) this.stateTime << 24 >> 16);
                while (checkTime < 0) {
                    checkTime += 16777217;
                }
                while (checkTime > 16777216) {
                    checkTime -= 16777217;
                }
                final int horizontalSway = FixedMath.sin(checkTime);
                // sin times 64 (4194304 is 64.0), used as a second angle.
                int swayAngleX = ((horizontalSway ^ 0x400000) & 0x8000000) != 0 ? -(int) (-horizontalSway * 4194304L >> 16)
                        : (int) (horizontalSway * 4194304L >> 16);
                while (swayAngleX < 0) {
                    swayAngleX += 16777217;
                }
                while (swayAngleX > 16777216) {
                    swayAngleX -= 16777217;
                }
                // Twice the sine, then scaled by dt to a per-tick step.
                final int hsRaw = ((FixedMath.sin(swayAngleX) ^ 0x20000) & 0x8000000) != 0
                        ? -(int) (-FixedMath.sin(swayAngleX) * 131072L >> 16)
                        : (int) (FixedMath.sin(swayAngleX) * 131072L >> 16);
                final int swayStepX = ((hsRaw ^ dt) & 0x8000000) != 0 ? -(int) ((long) -hsRaw * dt >> 16)
                        : (int) ((long) hsRaw * dt >> 16);
                if (!GameApp.instance.paused) {
                    // the applied sway offset always evaluates to zero
                    int swayX;
                    if ((swayStepX & 0x8000000) != 0) {
                        swayX = -(int) (0L >> 16);
                    }
                    else {
                        swayX = (int) (0L >> 16);
                    }
                    this.aimX += swayX;
                }
                // stateTime * 64 plus a quarter turn, so the vertical sway follows a cosine of the
                // same phase.
                int swayAngleY = (((this.stateTime ^ 0x400000) & 0x8000000) != 0 ? -(int) (-this.stateTime * 4194304L >> 16)
                        : (int) (this.stateTime * 4194304L >> 16)) + 4194304;
                while (swayAngleY < 0) {
                    swayAngleY += 16777217;
                }
                while (swayAngleY > 16777216) {
                    swayAngleY -= 16777217;
                }
                final int vsRaw = ((FixedMath.sin(swayAngleY) ^ 0x20000) & 0x8000000) != 0
                        ? -(int) (-FixedMath.sin(swayAngleY) * 131072L >> 16)
                        : (int) (FixedMath.sin(swayAngleY) * 131072L >> 16);
                final int swayStepY = ((vsRaw ^ dt) & 0x8000000) != 0 ? -(int) ((long) -vsRaw * dt >> 16)
                        : (int) ((long) vsRaw * dt >> 16);
                int swayY;
                if ((swayStepY & 0x8000000) != 0) {
                    swayY = -(int) (0L >> 16);
                }
                else {
                    swayY = (int) (0L >> 16);
                }
                this.aimY += swayY;
                // Keeps the aim inside the sprite's half width on both axes, even though the board
                // rings end at 0.165.
                this.aimX = this.aimX > -BaseDarts.speedLimit ? this.aimX : -BaseDarts.speedLimit;
                this.aimX = this.aimX < BaseDarts.speedLimit ? this.aimX : BaseDarts.speedLimit;
                this.aimY = this.aimY > -BaseDarts.speedLimit ? this.aimY : -BaseDarts.speedLimit;
                this.aimY = this.aimY < BaseDarts.speedLimit ? this.aimY : BaseDarts.speedLimit;
                // 98304 is 1.5 in 16.16: wobbleFraction is the position inside a 1.5-unit cycle,
                // and << 8 turns it into an angle, e.g. wobbleTime 49152 gives fraction 32768 and
                // angle 8388608 (half a turn).
                int wobbleTime = this.stateTime;
                while (wobbleTime < 0) {
                    wobbleTime += 98305;
                }
                while (wobbleTime > 98304) {
                    wobbleTime -= 98305;
                }
                final int wobbleFraction = (int) (((long) wobbleTime << 16) / 98304L);
                final int wobbleSin = FixedMath.sin(((wobbleFraction ^ 0x1000000) & 0x8000000) != 0
                        ? -(int) ((long) -wobbleFraction << 24 >> 16) : (int) ((long) wobbleFraction << 24 >> 16));
                // Squared sine, so the wobble is never negative and peaks twice per cycle.
                final int wobble = ((wobbleSin ^ wobbleSin) & 0x8000000) != 0 ? -(int) ((long) -wobbleSin * wobbleSin >> 16)
                        : (int) ((long) wobbleSin * wobbleSin >> 16);
                // The ring pulse shrinks to minZoomRadius and grows back to zoomRadius by
                // scaleX(11) pixels per tick.
                final int zoomStep = Engine.scaleX(11);
                if (this.zoomDir == 1) {
                    if (this.pulseRadius > this.minZoomRadius) {
                        this.pulseRadius -= zoomStep;
                    }
                    else {
                        this.zoomDir = 0;
                    }
                }
                else if (this.pulseRadius < this.zoomRadius) {
                    this.pulseRadius += zoomStep;
                }
                else {
                    this.zoomDir = 1;
                }
                // Automated scatter: legFactor is timer2 / 16, so with leg score 0 throwPower is
                // wobble / 16, e.g. wobble 65536 gives 4096 (0.0625 board units).
                if (this.isPlayerTurn()) {
                    final int legFactor = ((0x1000 ^ timer2) & 0x8000000) != 0 ? -(int) (-4096L * timer2 >> 16)
                            : (int) (4096L * timer2 >> 16);
                    this.throwPower = ((wobble ^ legFactor) & 0x8000000) != 0 ? -(int) ((long) -wobble * legFactor >> 16)
                            : (int) ((long) wobble * legFactor >> 16);
                }
                else {
                    // Manual scatter follows the pulsing ring: pixels << 6, e.g. a pulse of 80
                    // gives 5120, about 0.078 board units.
                    this.throwPower = this.pulseRadius << 6;
                }
                if (!this.isPlayerTurn()) {
                    // First press freezes the aim and starts the ring from zoomRadius; the second
                    // stops it, resets the zoom and launches with the throwPower computed earlier
                    // in this same tick.
                    if (Engine.isKeyPressed(16)) {
                        if (this.powerMeterActive == 0) {
                            this.resetZoom(false);
                            this.powerMeterActive = 1;
                            return;
                        }
                        if (this.powerMeterActive == 1) {
                            this.powerMeterActive = 0;
                            this.resetZoom(true);
                            this.setState(2);
                            return;
                        }
                    }
                    break;
                }
                // Automated aiming: in game type 9 a finished round busts first, then the throw
                // decision below runs; the case returns either way while not paused.
                if (!GameApp.instance.paused) {
                    if (GameSettings.gameType == 9 && this.isRoundOver()) {
                        this.bustTurn();
                    }
                    // Distance from aim to target, sqrt of the summed 16.16 squares.
                    final int dxl = this.targetX - this.aimX;
                    final int dyl = this.targetY - this.aimY;
                    final int dl = FixedMath.sqrt((((dxl ^ dxl) & 0x8000000) != 0
                            ? -(int) ((long) -dxl * dxl >> 16) : (int) ((long) dxl * dxl >> 16)) + (((dyl ^ dyl)
                            & 0x8000000) != 0 ? -(int) ((long) -dyl * dyl >> 16) : (int) ((long) dyl * dyl >> 16)));
                    final int min = FixedMath.parse("0.008");
                    final int max = FixedMath.parse("0.015");
                    // range is negative (about -0.007), so band = max + aimSpread * range falls
                    // from 0.015 toward 0.008, e.g. aimSpread 32768 gives about 0.0115. looseEdge
                    // is the same line at aimSpread + 6553 (0.1), about 0.0007 lower.
                    final int range = min - max;
                    final int band = (((this.aimSpread ^ range) & 0x8000000) != 0 ? -(int) ((long) -this.aimSpread * range >> 16)
                            : (int) ((long) this.aimSpread * range >> 16)) + max;
                    final int looseEdge = (((this.aimSpread + 6553 ^ range) & 0x8000000) != 0
                            ? -(int) ((long) (-this.aimSpread + 6553) * range >> 16)
                            : (int) ((long) (this.aimSpread + 6553) * range >> 16)) + max;
                    // Throws once the aim is within 512 units (about 0.0078) of the target with
                    // throwPower under band after one time unit, or unconditionally after half of
                    // the 524288 duration; the scatter is then redrawn from the band.
                    final boolean tight = (dl < 512 && this.throwPower < band && this.stateTime > 65536);
                    if (tight || this.stateTime > this.stateDuration / 2) {
                        this.throwPower = GameScreen.randomRange(band, looseEdge);
                        this.setState(2);
                    }
                    return;
                }
                break;
            }
            case 4: {
                // State 4 belongs to the subclass, which moves the game on from here.
                this.onPlayerTurn();
                break;
            }
            case 3: {
                // Flight: frames << 16 times progress, integer part, clamped to the last frame,
                // e.g. 8 frames at progress 32768 give frame 4.
                this.updateTarget();
                if (GameScreen.dartSprite != null) {
                    final int frames = GameScreen.dartSprite.frameCount;
                    final int progress = this.getProgress();
                    final int scaledFrame = ((frames << 16 ^ progress) & 0x8000000) != 0
                            ? -(int) ((long) -(frames << 16) * progress >> 16)
                            : (int) ((long) (frames << 16) * progress >> 16);
                    final int frame = scaledFrame < 0 ? -(-scaledFrame >> 16) : scaledFrame >> 16;
                    this.animFrame = frame < 0 ? 0 : frame > frames - 1 ? frames - 1 : frame;
                }
                // After 8192 units the flight ends in state 4, and a running scattered message is
                // reset for the next one.
                if (this.stateTime > this.stateDuration) {
                    GameScreen.clearText();
                    this.setState(4);
                    if (BaseDarts.messageFrame >= 0) {
                        BaseDarts.messageFrame = -1;
                        return;
                    }
                }
                break;
            }
            case 2: {
                // State 2 lasts exactly one advance call before the flight starts.
                this.setState(3);
                return;
            }
            case 0: {
                // bust is cleared on every tick of state 0, so it only holds from bustTurn until
                // the next visit.
                this.bust = false;
                if (!GameApp.instance.paused) {
                    // Closes a quarter of the remaining gap per tick (<< 14 >> 16), e.g. a gap of
                    // 4000 moves the aim 1000.
                    this.aimX += ((this.targetX - this.aimX ^ 0x4000) & 0x8000000) != 0
                            ? -(int) ((long) -(this.targetX - this.aimX) << 14 >> 16)
                            : (int) ((long) (this.targetX - this.aimX) << 14 >> 16);
                    this.aimY += ((this.targetY - this.aimY ^ 0x4000) & 0x8000000) != 0
                            ? -(int) ((long) -(this.targetY - this.aimY) << 14 >> 16)
                            : (int) ((long) (this.targetY - this.aimY) << 14 >> 16);
                }
                // Aiming starts once both axes are within 16 units and the minimum time has
                // passed; in the listed game types the current player must also have a score above
                // 0, or state 0 never ends.
                if (this.targetX - this.aimX > -16 && this.targetX - this.aimX < 16 && this.targetY - this.aimY > -16 && this.targetY - this.aimY < 16) {
                    if (GameSettings.gameType == 1 || GameSettings.gameType == 1 || GameSettings.gameType == 0 || GameSettings.gameType == 6 || GameSettings.gameType == 7) {
                        if (this.stateTime > this.stateDuration && this.playerScores[this.currentPlayer] > 0) {
                            this.setState(1);
                            GameScreen.randomRange(0, 100);
                            return;
                        }
                    }
                    else if (this.stateTime > this.stateDuration) {
                        this.setState(1);
                        GameScreen.randomRange(0, 100);
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A hard reset restores ring sizes and the zoom timer; both kinds restart the pulse at
     * zoomRadius, shrinking first (zoomDir 1).
     */
    public final void resetZoom(final boolean hardReset) {
        if (hardReset) {
            this.minZoomRadius = this.minRadius;
            this.zoomRadius = this.defaultZoomRadius;
            this.zoomTimer = 0;
        }
        this.pulseRadius = this.zoomRadius;
        this.zoomDir = 1;
    }

    /**
     * Busts only after at least one dart: dartCount becomes maxDarts - 1, bust is raised for
     * paintHighlight, and state 4 runs onRoundEnd.
     */
    private void bustTurn() {
        if (this.dartCount <= 0) {
            return;
        }
        this.dartCount = this.maxDarts - 1;
        this.stateDuration = 65536;
        this.bust = true;
        this.setState(4);
    }

    /**
     * Exit steps keyed on the old state run first, then state and stateTime reset, then the entry
     * step for s; passing the current state reruns both.
     */
    public final void setState(final int s) {
        switch (this.state) {
            case 3: {
                // Snaps the flight to its final point and frame before the dart counts as landed.
                this.stateTime = this.stateDuration;
                this.updateTarget();
                if (GameScreen.dartSprite != null) {
                    this.animFrame = GameScreen.dartSprite.frameCount - 1;
                }
                for (int j = 0; j < this.dartCount; ++j) {
                    // Vector from the newest dart (index dartCount) to each earlier one; dartCount
                    // must be at most 2 here.
                    this.aimVector[0] = this.dartPositions[j][0] - this.dartPositions[this.dartCount][0];
                    this.aimVector[1] = this.dartPositions[j][1] - this.dartPositions[this.dartCount][1];
                    final int[] v = this.aimVector;
                    final long clSq = ((long) v[0] * v[0] >> 16) + ((long) v[1] * v[1] >> 16);
                    int cl;
                    if (clSq <= 16L) {
                        cl = 0;
                    }
                    else if (clSq < 2097152L) {
                        // scale up small vectors before the square root to keep precision
                        final int[] scaled = { v[0] < 0 ? -(-v[0] << 5) : v[0] << 5, v[1] < 0 ? -(-v[1] << 5) : v[1] << 5 };
                        cl = FixedMath.sqrt((int) (((long) scaled[0] * scaled[0] >> 16) + ((long) scaled[1] * scaled[1] >> 16))) >> 5;
                    }
                    else if (clSq > 2147483647L) {
                        // scale down large vectors to avoid overflow
                        final int[] scaled = { v[0] < 0 ? -(-v[0] >> 8) : v[0] >> 8, v[1] < 0 ? -(-v[1] >> 8) : v[1] >> 8 };
                        cl = FixedMath.sqrt((int) (((long) scaled[0] * scaled[0] >> 16) + ((long) scaled[1] * scaled[1] >> 16))) << 8;
                    }
                    else {
                        cl = FixedMath.sqrt((int) clSq);
                    }
                    // Earlier darts within 128 units (about 0.002) take the frame whose direction
                    // vector has the largest dot product; ties keep the first tested. E.g.
                    // aimVector (50, -100) gives down -100, right 50, up 100, left -50, so zone 3.
                    if (cl < 128) {
                        int best = (((this.aimVector[0] ^ this.downVector[0]) & 0x8000000) != 0
                                ? -(int) ((long) -this.aimVector[0] * this.downVector[0] >> 16)
                                : (int) ((long) this.aimVector[0] * this.downVector[0] >> 16)) + (((this.aimVector[1] ^ this.downVector[1])
                                & 0x8000000) != 0 ? -(int) ((long) -this.aimVector[1] * this.downVector[1] >> 16)
                                : (int) ((long) this.aimVector[1] * this.downVector[1] >> 16));
                        this.dartZones[j] = 1;
                        final int testDot2 = (((this.aimVector[0] ^ this.rightVector[0]) & 0x8000000) != 0
                                ? -(int) ((long) -this.aimVector[0] * this.rightVector[0] >> 16)
                                : (int) ((long) this.aimVector[0] * this.rightVector[0] >> 16)) + (((this.aimVector[1] ^ this.rightVector[1])
                                & 0x8000000) != 0 ? -(int) ((long) -this.aimVector[1] * this.rightVector[1] >> 16)
                                : (int) ((long) this.aimVector[1] * this.rightVector[1] >> 16));
                        if (testDot2 > best) {
                            this.dartZones[j] = 2;
                            best = testDot2;
                        }
                        final int testDot3 = (((this.aimVector[0] ^ this.upVector[0]) & 0x8000000) != 0
                                ? -(int) ((long) -this.aimVector[0] * this.upVector[0] >> 16)
                                : (int) ((long) this.aimVector[0] * this.upVector[0] >> 16)) + (((this.aimVector[1] ^ this.upVector[1])
                                & 0x8000000) != 0 ? -(int) ((long) -this.aimVector[1] * this.upVector[1] >> 16)
                                : (int) ((long) this.aimVector[1] * this.upVector[1] >> 16));
                        if (testDot3 > best) {
                            this.dartZones[j] = 3;
                            best = testDot3;
                        }
                        final int testDot4 = (((this.aimVector[0] ^ this.leftVector[0]) & 0x8000000) != 0
                                ? -(int) ((long) -this.aimVector[0] * this.leftVector[0] >> 16)
                                : (int) ((long) this.aimVector[0] * this.leftVector[0] >> 16)) + (((this.aimVector[1] ^ this.leftVector[1])
                                & 0x8000000) != 0 ? -(int) ((long) -this.aimVector[1] * this.leftVector[1] >> 16)
                                : (int) ((long) this.aimVector[1] * this.leftVector[1] >> 16));
                        if (testDot4 > best) {
                            this.dartZones[j] = 4;
                        }
                    }
                }
                break;
            }
            case 0: {
                // Automated visit only: onRoundStart chooses lastScore and multiplier, then the
                // target point is derived from them.
                if (this.isPlayerTurn()) {
                    this.onRoundStart();
                    int offset;
                    int angle;
                    // 50 aims at the centre; 25 at angle 0, halfway across the outer bull ring.
                    if (this.lastScore == 50) {
                        angle = 0;
                        offset = 0;
                    }
                    else if (this.lastScore == 25) {
                        angle = 0;
                        offset = ((BaseDarts.bullRadius + BaseDarts.bullOuterRadius ^ 0x8000) & 0x8000000) != 0
                                ? -(int) ((long) (-BaseDarts.bullRadius + BaseDarts.bullOuterRadius) << 15 >> 16)
                                : (int) ((long) (BaseDarts.bullRadius + BaseDarts.bullOuterRadius) << 15 >> 16);
                    }
                    else {
                        // spreadOffset is (dartCount - 1) / 3 of a sector (21845 is about 1/3):
                        // dart 0 aims a third to one side, dart 1 at the centre line, dart 2 a
                        // third to the other side.
                        final int dartSlot = this.dartCount < 0 ? -(-this.dartCount << 16) : this.dartCount << 16;
                        final int spreadOffset = (((dartSlot ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dartSlot * 21845L >> 16)
                                : (int) (dartSlot * 21845L >> 16)) - 21845;
                        final int sector = BaseDarts.sectorAngles[this.lastScore - 1];
                        // (sector + 20 + spread) << 8, then times 65536 / 1310720, gives sector /
                        // 20 of a turn; the added 20 sectors (1310720) are one whole turn and keep
                        // the value positive. E.g. number 1, dart 1 gives about 838859, one
                        // twentieth of a turn after wrapping.
                        angle = (int) (((long) (((sector + 1310720 + spreadOffset ^ 0x1000000) & 0x8000000) != 0
                                ? -(int) ((long) (-sector + 1310720 + spreadOffset) << 24 >> 16)
                                : (int) ((long) (sector + 1310720 + spreadOffset) << 24 >> 16)) << 16) / 1310720L);
                        while (angle < 0) {
                            angle += 16777217;
                        }
                        while (angle > 16777216) {
                            angle -= 16777217;
                        }
                        offset = BaseDarts.sectorOffsets[this.multiplier - 1];
                    }
                    // target = offset * (-sin a, cos a); since a dart lands at minus the aim, it
                    // lands near offset * (sin a, -cos a), so angle 0 points to negative y, the
                    // sector of 20.
                    this.targetX = FixedMath.sin(16777216 - angle);
                    this.targetY = FixedMath.sin(angle + 4194304);
                    this.targetX = ((offset ^ this.targetX) & 0x8000000) != 0 ? -(int) ((long) -offset * this.targetX >> 16)
                            : (int) ((long) offset * this.targetX >> 16);
                    this.targetY = ((offset ^ this.targetY) & 0x8000000) != 0 ? -(int) ((long) -offset * this.targetY >> 16)
                            : (int) ((long) offset * this.targetY >> 16);
                }
                break;
            }
            default:
                break;
        }
        this.state = s;
        this.stateTime = 0;
        switch (this.state) {
            case 2: {
                // Random direction and a distance between throwPower / 2 and throwPower, added to
                // the negated aim; startPos equals endPos, so the state-3 interpolation stays on
                // the landing point. dartCount is not advanced here.
                final int throwAngle = GameScreen.randomRange(0, 16777216);
                final int randomDistance = GameScreen.randomRange(this.throwPower >> 1, this.throwPower);
                final int sinAngle = FixedMath.sin(throwAngle);
                final int cosAngle = FixedMath.sin(throwAngle + 4194304);
                final int offsetX = ((randomDistance ^ sinAngle) & 0x8000000) != 0 ? -(int) ((long) -randomDistance * sinAngle >> 16)
                        : (int) ((long) randomDistance * sinAngle >> 16);
                final int offsetY = ((randomDistance ^ cosAngle) & 0x8000000) != 0 ? -(int) ((long) -randomDistance * cosAngle >> 16)
                        : (int) ((long) randomDistance * cosAngle >> 16);
                this.endPos[0] = -this.aimX + offsetX;
                this.endPos[1] = -this.aimY + offsetY;
                this.startPos[0] = this.endPos[0];
                this.startPos[1] = this.endPos[1];
                this.dartPositions[this.dartCount][0] = this.endPos[0];
                this.dartPositions[this.dartCount][1] = this.endPos[1];
                this.dartZones[this.dartCount] = 0;
                --this.dartsLeft;
                // Durations per state: 2048 launch, 8192 flight, 524288 aiming; the aiming timeout
                // also bounds automated throws.
                this.stateDuration = 2048;
                break;
            }
            case 0: {
                this.startTurn();
                break;
            }
            case 3: {
                this.stateDuration = 8192;
                break;
            }
            case 4: {
                this.onRoundEnd();
                break;
            }
            case 1: {
                this.stateDuration = 524288;
                break;
            }
            case 5: {
                // Negative duration: getProgress returns raw stateTime.
                this.stateDuration = -1;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns GameScreen.randomRange(min, max) unchanged.
     */
    public static int computeScale(final int min, final int max) {
        return GameScreen.randomRange(min, max);
    }

    /**
     * GameScreen.dartboardSprite must be loaded first because screenScale is taken from its width.
     * maxDarts 3 matches the three-slot dart arrays; player arrays hold four seats.
     */
    public BaseDarts() {
        this.maxDarts = 3;
        this.penaltyCounter = 0;
        this.currentPlayer = 0;
        this.playerCount = 2;
        this.singlePlayer = true;
        this.playerScores = new int[4];
        this.playerBestScores = new int[4];
        this.playerLegScores = new int[4];
        this.playerFinishes = new int[4];
        this.startPos = new int[2];
        this.endPos = new int[2];
        this.currentPos = new int[2];
        this.dartPositions = new int[3][2];
        this.dartZones = new int[3];
        this.dartsLeft = this.maxDarts;
        this.dartValues = new int[3];
        this.dartTypes = new byte[3];
        this.animFrame = 0;
        this.bust = false;
        this.powerMeterActive = 0;
        this.state = -1;
        this.stateTime = 0;
        this.stateDuration = 0;
        this.showPenalty = false;
        this.messageTick = 0;
        this.zoomDir = 1;
        this.minRadius = Engine.scaleX(4);
        this.maxRadius = Engine.scaleX(32);
        this.minZoomRadius = this.minRadius;
        this.defaultZoomRadius = Engine.scaleX(80);
        this.maxZoomRadius = Engine.scaleX(120);
        this.zoomRadius = this.defaultZoomRadius;
        this.ringWidth = Engine.scaleX(10);
        this.zoomTimer = 0;
        this.zoomDelay = 200;
        this.pulsePhase = 0;
        this.pulseDir = 0;
        this.pulseRadius = this.zoomRadius;
        this.leftStreak = 0;
        this.rightStreak = 0;
        this.downStreak = 0;
        this.upStreak = 0;
        this.aimVector = new int[2];
        this.downVector = new int[] { 0, 65536 };
        this.rightVector = new int[] { 65536, 0 };
        this.upVector = new int[] { 0, -65536 };
        this.leftVector = new int[] { -65536, 0 };
        BaseDarts.font = Engine.screenRect;
        this.aimX = 0;
        this.aimY = 0;
        // Sprite width divided by 0.451 in 16.16, e.g. 200 px gives about 443 px per unit, so the
        // double outer radius 0.165 spans about 73 px.
        this.screenScale = (int) (((long) (GameScreen.dartboardSprite.getWidth(0) < 0 ? -(-GameScreen.dartboardSprite.getWidth(0) << 16)
                : GameScreen.dartboardSprite.getWidth(0) << 16) << 16) / BaseDarts.scaleDivisor);
        GameScreen.setTargetScale(65536);
        // Even ringWidth lets the crosshair arms use ringWidth >> 1 on each side symmetrically.
        if (this.ringWidth % 2 != 0) {
            --this.ringWidth;
        }
    }

    /**
     * Hook run on entry to state 4; the base does nothing.
     */
    protected void onRoundEnd() {
    }

    protected abstract void onPlayerTurn();

    /**
     * currentPos = start + progress * (end - start) >> 16: progress 0 gives startPos and 65536
     * gives endPos.
     */
    private void updateTarget() {
        this.currentPos[0] = this.startPos[0] + (((this.getProgress() ^ this.endPos[0] - this.startPos[0]) & 0x8000000) != 0
                ? -(int) ((long) -this.getProgress() * (this.endPos[0] - this.startPos[0]) >> 16)
                : (int) ((long) this.getProgress() * (this.endPos[0] - this.startPos[0]) >> 16));
        this.currentPos[1] = this.startPos[1] + (((this.getProgress() ^ this.endPos[1] - this.startPos[1]) & 0x8000000) != 0
                ? -(int) ((long) -this.getProgress() * (this.endPos[1] - this.startPos[1]) >> 16)
                : (int) ((long) this.getProgress() * (this.endPos[1] - this.startPos[1]) >> 16));
    }

    /**
     * A single player still gets a second seat (index 1) for the automated side. dartsLeft 0 makes
     * startTurn open a fresh visit. aimSpread is derived from round, legs and the opponent's
     * skill, then state 0 begins.
     */
    public void setupGame(final int playerCount, final int currentPlayer) {
        this.singlePlayer = (playerCount == 1);
        int playerCount2 = playerCount;
        if (playerCount == 1) {
            playerCount2 = playerCount + 1;
        }
        this.playerCount = playerCount2;
        this.currentPlayer = currentPlayer;
        this.dartCount = 0;
        this.dartsLeft = 0;
        this.showPenalty = false;
        this.aimX = 0;
        this.aimY = 0;
        // (tournamentRound + 1) / legsToWin[0] in 16.16; legsToWin[0] must be non-zero. difficulty
        // = 1 - 0.8 * ratio, e.g. round 0 of 5 legs gives 0.2 and 0.84.
        final int roundRatio = (int) (((long) (GameScreen.tournamentRound + 1 < 0 ? -(-(GameScreen.tournamentRound + 1) << 16)
                : GameScreen.tournamentRound + 1 << 16) << 16) / (GameScreen.legsToWin[0] < 0 ? -(-GameScreen.legsToWin[0] << 16)
                : GameScreen.legsToWin[0] << 16));
        final int difficulty = 65536 - (((roundRatio ^ FixedMath.parse("0.8")) & 0x8000000) != 0
                ? -(int) ((long) -roundRatio * FixedMath.parse("0.8") >> 16)
                : (int) ((long) roundRatio * FixedMath.parse("0.8") >> 16));
        final int easyDelta = GameScreen.easyAimDeltas[0];
        final int hardDelta = GameScreen.hardAimDeltas[0];
        // band = (hard - easy) * difficulty, and aimSpread = hard - band + band * skill, where
        // skill is the seat-1 skill / 100 (6553600 is 100.0): skill 100 gives exactly hardDelta,
        // skill 0 gives hard - band.
        final int band = ((hardDelta - easyDelta ^ difficulty) & 0x8000000) != 0
                ? -(int) ((long) (-hardDelta - easyDelta) * difficulty >> 16)
                : (int) ((long) (hardDelta - easyDelta) * difficulty >> 16);
        final int baseSpread = hardDelta - band;
        final int skill = (int) (((long) (GameScreen.skills[GameScreen.playerIndices[1]] < 0
                ? -(-GameScreen.skills[GameScreen.playerIndices[1]] << 16)
                : GameScreen.skills[GameScreen.playerIndices[1]] << 16) << 16) / 6553600L);
        this.aimSpread = baseSpread + (((band ^ skill) & 0x8000000) != 0 ? -(int) ((long) -band * skill >> 16)
                : (int) ((long) band * skill >> 16));
        this.setState(0);
    }

    /**
     * True only in the inner single area: beyond the outer bull and up to and including the treble
     * inner edge.
     */
    public static boolean isSingleZone(final int[] pos) {
        final int clSq = (int)((pos[0] * (long)pos[0]) >> 16) + (int)((pos[1] * (long)pos[1]) >> 16);
        return clSq > BaseDarts.bullOuterRadiusSq && clSq <= BaseDarts.trebleInnerRadiusSq;
    }

    /**
     * Returns the points times the multiplier and records the ring code at dartCount. Band tests
     * are strict, so a square exactly on a treble or double edge scores as a single; computeScore
     * counts it in the band. r is non-zero in the angle step because bull hits returned earlier.
     */
    public final int scoreDart(final int[] pos) {
        final int clSq = (int)((pos[0] * (long)pos[0]) >> 16) + (int)((pos[1] * (long)pos[1]) >> 16);
        if (clSq < BaseDarts.bullRadiusSq) {
            this.dartTypes[this.dartCount] = 0;
            return 50;
        }
        if (clSq < BaseDarts.bullOuterRadiusSq) {
            this.dartTypes[this.dartCount] = 1;
            return 25;
        }
        if (clSq > BaseDarts.doubleOuterRadiusSq) {
            if (clSq <= BaseDarts.maxRadiusSq) {
                this.dartTypes[this.dartCount] = 6;
            }
            else {
                this.dartTypes[this.dartCount] = 7;
            }
            return 0;
        }
        int multiplier = 1;
        if (clSq > BaseDarts.trebleInnerRadiusSq && clSq < BaseDarts.trebleOuterRadiusSq) {
            multiplier = 3;
            this.dartTypes[this.dartCount] = 3;
        }
        else if (clSq > BaseDarts.doubleInnerRadiusSq && clSq < BaseDarts.doubleOuterRadiusSq) {
            multiplier = 2;
            this.dartTypes[this.dartCount] = 5;
        }
        else {
            this.dartTypes[this.dartCount] = 4;
        }
        // Arcsine of y / r shifted a quarter turn gives the angle on the x >= 0 half; for x < 0 it
        // is mirrored as a full turn minus it.
        int angle = FixedMath.asin((int) (((long) pos[1] << 16) / FixedMath.sqrt((((pos[0] ^ pos[0]) & 0x8000000) != 0
                ? -(int) ((long) -pos[0] * pos[0] >> 16) : (int) ((long) pos[0] * pos[0] >> 16)) + (((pos[1] ^ pos[1])
                & 0x8000000) != 0 ? -(int) ((long) -pos[1] * pos[1] >> 16) : (int) ((long) pos[1] * pos[1] >> 16))))) + 4194304;
        if (pos[0] < 0) {
            angle = 8388608 + (8388608 - angle);
        }
        // Adding half a sector (419430, a fortieth of a turn) centres each number on its sector; a
        // * 20 / 256 then gives the sector index in 16.16. E.g. a = 419430 gives 32767, index 0,
        // number 20.
        int a = angle + 419430;
        while (a < 0) {
            a += 16777217;
        }
        while (a > 16777216) {
            a -= 16777217;
        }
        final int score = (int) (((long) (((a ^ 0x140000) & 0x8000000) != 0 ? -(int) (-a * 1310720L >> 16)
                : (int) (a * 1310720L >> 16)) << 16) / 16777216L);
        return BaseDarts.boardOrder[score < 0 ? -(-score >> 16) : score >> 16] * multiplier;
    }

    /**
     * Same classification as scoreDart, but stores the base number in lastPoints and the ring in
     * lastMultiplier; bulls leave lastMultiplier 0 and off-board darts leave both 0. Band edges
     * here are inclusive.
     */
    public final void computeScore(final int[] pos) {
        this.lastPoints = 0;
        this.lastMultiplier = 0;
        final int clSq = (int)((pos[0] * (long)pos[0]) >> 16) + (int)((pos[1] * (long)pos[1]) >> 16);
        if (clSq < BaseDarts.bullRadiusSq) {
            this.dartTypes[this.dartCount] = 0;
            this.lastPoints = 50;
            return;
        }
        if (clSq < BaseDarts.bullOuterRadiusSq) {
            this.dartTypes[this.dartCount] = 1;
            this.lastPoints = 25;
            return;
        }
        if (clSq > BaseDarts.doubleOuterRadiusSq) {
            if (clSq <= BaseDarts.maxRadiusSq) {
                this.dartTypes[this.dartCount] = 6;
            }
            else {
                this.dartTypes[this.dartCount] = 7;
            }
            return;
        }
        if (clSq >= BaseDarts.trebleInnerRadiusSq && clSq <= BaseDarts.trebleOuterRadiusSq) {
            this.lastMultiplier = 3;
            this.dartTypes[this.dartCount] = 3;
        }
        else if (clSq >= BaseDarts.doubleInnerRadiusSq && clSq <= BaseDarts.doubleOuterRadiusSq) {
            this.lastMultiplier = 2;
            this.dartTypes[this.dartCount] = 5;
        }
        else {
            this.lastMultiplier = 1;
            this.dartTypes[this.dartCount] = 4;
        }
        int angle = FixedMath.asin((int) (((long) pos[1] << 16) / FixedMath.sqrt((((pos[0] ^ pos[0]) & 0x8000000) != 0
                ? -(int) ((long) -pos[0] * pos[0] >> 16) : (int) ((long) pos[0] * pos[0] >> 16)) + (((pos[1] ^ pos[1])
                & 0x8000000) != 0 ? -(int) ((long) -pos[1] * pos[1] >> 16) : (int) ((long) pos[1] * pos[1] >> 16))))) + 4194304;
        if (pos[0] < 0) {
            angle = 8388608 + (8388608 - angle);
        }
        int a = angle + 419430;
        while (a < 0) {
            a += 16777217;
        }
        while (a > 16777216) {
            a -= 16777217;
        }
        final int score = (int) (((long) (((a ^ 0x140000) & 0x8000000) != 0 ? -(int) (-a * 1310720L >> 16)
                : (int) (a * 1310720L >> 16)) << 16) / 16777216L);
        this.lastPoints = BaseDarts.boardOrder[score < 0 ? -(-score >> 16) : score >> 16];
    }

    protected abstract void onRoundStart();

    public abstract int getNextState();

    public abstract void onPlayerSelected(final int p0);

    /**
     * True only in single-player mode for seat 1; state 1 then steers the aim to targetX/targetY
     * and throws by itself.
     */
    protected final boolean isPlayerTurn() {
        return this.singlePlayer && this.currentPlayer == 1;
    }

    protected boolean isPowerMeterActive() {
        return this.powerMeterActive != 0;
    }

    protected final boolean isMultiPlayer() {
        return !this.singlePlayer;
    }

    public void paintBackground(final Graphics g, final int mx, final int my) {
    }

    /**
     * Outlines a scoring region around the board centre shifted by the aim: 25 the outer bull
     * circle, 50 the bull circle, any other value the wedge of that number from the outer bull to
     * the double outer edge, so it must be 1..20.
     */
    public final void paintBullseye(final Graphics g, final int mx, final int my, final int color, final int value, final int max) {
        g.setClip(Engine.screenRect.x, Engine.screenRect.y, Engine.screenRect.width, Engine.screenRect.height);
        Painter.clipChanged = true;
        // Aim to pixels: aim * screenScale >> 16 gives 16.16 pixels, then the integer part
        // truncated toward zero.
        final int scaledX = ((this.aimX ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimX * this.screenScale >> 16)
                : (int) ((long) this.aimX * this.screenScale >> 16);
        final int screenX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
        final int scaledY = ((this.aimY ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimY * this.screenScale >> 16)
                : (int) ((long) this.aimY * this.screenScale >> 16);
        final int screenY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        g.setColor(color);
        if (value == 25) {
            final int radius = BaseDarts.bullOuterRadius;
            final int scaledRadius = ((radius ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -radius * this.screenScale >> 16)
                    : (int) ((long) radius * this.screenScale >> 16);
            final int radiusPx = scaledRadius < 0 ? -(-scaledRadius >> 16) : scaledRadius >> 16;
            // 131072 is 2.0, so this is the diameter in board units.
            final int diameter = ((radius ^ 0x20000) & 0x8000000) != 0 ? -(int) (-radius * 131072L >> 16)
                    : (int) (radius * 131072L >> 16);
            final int scaledDiameter = ((diameter ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -diameter * this.screenScale >> 16)
                    : (int) ((long) diameter * this.screenScale >> 16);
            final int diameterPx = scaledDiameter < 0 ? -(-scaledDiameter >> 16) : scaledDiameter >> 16;
            g.drawArc(mx - radiusPx + screenX, my - radiusPx + screenY, diameterPx, diameterPx, 0, 360);
            return;
        }
        if (value == 50) {
            final int radius = BaseDarts.bullRadius;
            final int scaledRadius = ((radius ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -radius * this.screenScale >> 16)
                    : (int) ((long) radius * this.screenScale >> 16);
            final int radiusPx = scaledRadius < 0 ? -(-scaledRadius >> 16) : scaledRadius >> 16;
            final int diameter = ((radius ^ 0x20000) & 0x8000000) != 0 ? -(int) (-radius * 131072L >> 16)
                    : (int) (radius * 131072L >> 16);
            final int scaledDiameter = ((diameter ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -diameter * this.screenScale >> 16)
                    : (int) ((long) diameter * this.screenScale >> 16);
            final int diameterPx = scaledDiameter < 0 ? -(-scaledDiameter >> 16) : scaledDiameter >> 16;
            g.drawArc(mx - radiusPx + screenX, my - radiusPx + screenY, diameterPx, diameterPx, 0, 360);
            return;
        }
        this.drawMultiplierOutline(g, mx, my, screenX, screenY, value, BaseDarts.bullOuterRadius, BaseDarts.doubleOuterRadius);
    }

    private void drawMultiplierOutline(final Graphics g, final int mx, final int my, final int screenX, final int screenY, final int value, final int inner, final int outer) {
        // Arc angles in degrees: start = (20 - sector) * 18 + 81 with an 18-degree span, e.g.
        // number 20 (sector 0) gives 441, wrapped to 81, so the arc covers 81..99 around 90
        // degrees, the top in drawArc's counter-clockwise-from-3-o'clock convention.
        final int cm = FixedMath.parse("360.0");
        final int sector = BaseDarts.sectorAngles[value - 1];
        final int startFraction = (int) (((long) (((1310720 - sector ^ cm) & 0x8000000) != 0
                ? -(int) ((long) (-1310720 - sector) * cm >> 16)
                : (int) ((long) (1310720 - sector) * cm >> 16)) << 16) / 1310720L);
        int startAngle = (startFraction < 0 ? -(-startFraction >> 16) : startFraction >> 16) + 81;
        while (startAngle < 0) {
            startAngle += 360;
        }
        while (startAngle > 359) {
            startAngle -= 360;
        }
        final int arcFraction = (int) (((long) (((0x10000 ^ cm) & 0x8000000) != 0 ? -(int) (-65536L * cm >> 16)
                : (int) (65536L * cm >> 16)) << 16) / 1310720L);
        final int arcAngle = arcFraction < 0 ? -(-arcFraction >> 16) : arcFraction >> 16;

        final int scaledInner = ((inner ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -inner * this.screenScale >> 16)
                : (int) ((long) inner * this.screenScale >> 16);
        final int innerPx = scaledInner < 0 ? -(-scaledInner >> 16) : scaledInner >> 16;
        final int innerDiameter = ((inner ^ 0x20000) & 0x8000000) != 0 ? -(int) (-inner * 131072L >> 16)
                : (int) (inner * 131072L >> 16);
        final int scaledInnerDiameter = ((innerDiameter ^ this.screenScale) & 0x8000000) != 0
                ? -(int) ((long) -innerDiameter * this.screenScale >> 16)
                : (int) ((long) innerDiameter * this.screenScale >> 16);
        final int innerDiameterPx = scaledInnerDiameter < 0 ? -(-scaledInnerDiameter >> 16) : scaledInnerDiameter >> 16;
        g.drawArc(mx - innerPx + screenX, my - innerPx + screenY, innerDiameterPx, innerDiameterPx, startAngle, arcAngle);

        final int scaledOuter = ((outer ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -outer * this.screenScale >> 16)
                : (int) ((long) outer * this.screenScale >> 16);
        final int outerPx = scaledOuter < 0 ? -(-scaledOuter >> 16) : scaledOuter >> 16;
        final int outerDiameter = ((outer ^ 0x20000) & 0x8000000) != 0 ? -(int) (-outer * 131072L >> 16)
                : (int) (outer * 131072L >> 16);
        final int scaledOuterDiameter = ((outerDiameter ^ this.screenScale) & 0x8000000) != 0
                ? -(int) ((long) -outerDiameter * this.screenScale >> 16)
                : (int) ((long) outerDiameter * this.screenScale >> 16);
        final int outerDiameterPx = scaledOuterDiameter < 0 ? -(-scaledOuterDiameter >> 16) : scaledOuterDiameter >> 16;
        g.drawArc(mx - outerPx + screenX, my - outerPx + screenY, outerDiameterPx, outerDiameterPx, startAngle, arcAngle);

        // The two radial edges close the wedge between the two arcs.
        this.drawSectorEdge(g, mx, my, screenX, screenY, true, value, inner, outer);
        this.drawSectorEdge(g, mx, my, screenX, screenY, false, value, inner, outer);
    }

    /**
     * Finds one sector edge, sector - 0.5 (plus a whole turn to stay positive) or sector + 0.5,
     * converts it to turn units as setState does, and draws the radial line r * (sin, -cos)
     * between the two radii, so angle 0 points up as in scoring.
     */
    private void drawSectorEdge(final Graphics g, final int mx, final int my, final int screenX, final int screenY, final boolean fromStart, final int value, final int inner, final int outer) {
        final int sector = BaseDarts.sectorAngles[value - 1];
        int fromAngle;
        if (fromStart) {
            fromAngle = (int) (((long) (((sector - 32768 + 1310720 ^ 0x1000000) & 0x8000000) != 0
                    ? -(int) ((long) (-sector - 32768 + 1310720) << 24 >> 16)
                    : (int) ((long) (sector - 32768 + 1310720) << 24 >> 16)) << 16) / 1310720L);
        }
        else {
            fromAngle = (int) (((long) (((sector + 32768 ^ 0x1000000) & 0x8000000) != 0
                    ? -(int) ((long) (-sector + 32768) << 24 >> 16)
                    : (int) ((long) (sector + 32768) << 24 >> 16)) << 16) / 1310720L);
        }
        while (fromAngle < 0) {
            fromAngle += 16777217;
        }
        while (fromAngle > 16777216) {
            fromAngle -= 16777217;
        }
        final int sinA = FixedMath.sin(fromAngle);
        final int cosA = -FixedMath.sin(fromAngle + 4194304);

        final int innerX = ((inner ^ sinA) & 0x8000000) != 0 ? -(int) ((long) -inner * sinA >> 16) : (int) ((long) inner * sinA >> 16);
        final int innerY = ((inner ^ cosA) & 0x8000000) != 0 ? -(int) ((long) -inner * cosA >> 16) : (int) ((long) inner * cosA >> 16);
        final int outerX = ((outer ^ sinA) & 0x8000000) != 0 ? -(int) ((long) -outer * sinA >> 16) : (int) ((long) outer * sinA >> 16);
        final int outerY = ((outer ^ cosA) & 0x8000000) != 0 ? -(int) ((long) -outer * cosA >> 16) : (int) ((long) outer * cosA >> 16);

        final int scaledInnerX = ((innerX ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -innerX * this.screenScale >> 16)
                : (int) ((long) innerX * this.screenScale >> 16);
        final int scaledInnerY = ((innerY ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -innerY * this.screenScale >> 16)
                : (int) ((long) innerY * this.screenScale >> 16);
        final int scaledOuterX = ((outerX ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -outerX * this.screenScale >> 16)
                : (int) ((long) outerX * this.screenScale >> 16);
        final int scaledOuterY = ((outerY ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -outerY * this.screenScale >> 16)
                : (int) ((long) outerY * this.screenScale >> 16);

        g.drawLine((scaledInnerX < 0 ? -(-scaledInnerX >> 16) : scaledInnerX >> 16) + mx + screenX,
                (scaledInnerY < 0 ? -(-scaledInnerY >> 16) : scaledInnerY >> 16) + my + screenY,
                (scaledOuterX < 0 ? -(-scaledOuterX >> 16) : scaledOuterX >> 16) + mx + screenX,
                (scaledOuterY < 0 ? -(-scaledOuterY >> 16) : scaledOuterY >> 16) + my + screenY);
    }

    /**
     * Draws text at radius (board units) along the centre line of number i's sector, shifted by
     * the aim and raised half a font height; nothing is drawn for 25 or 50, and any other i must
     * be 1..20.
     */
    public final void paintLabel(final Graphics g, final int x, final int y, final int i, final String text, final int radius, final boolean large, final int color) {
        g.setClip(Engine.screenRect.x, Engine.screenRect.y, Engine.screenRect.width, Engine.screenRect.height);
        Painter.clipChanged = true;
        final int scaledX = ((this.aimX ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimX * this.screenScale >> 16)
                : (int) ((long) this.aimX * this.screenScale >> 16);
        final int screenX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
        final int scaledY = ((this.aimY ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimY * this.screenScale >> 16)
                : (int) ((long) this.aimY * this.screenScale >> 16);
        final int screenY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        if (i != 25) {
            if (i != 50) {
                final int sector = BaseDarts.sectorAngles[i - 1];
                int angle = (int) (((long) (((sector + 1310720 ^ 0x1000000) & 0x8000000) != 0
                        ? -(int) ((long) (-sector + 1310720) << 24 >> 16)
                        : (int) ((long) (sector + 1310720) << 24 >> 16)) << 16) / 1310720L);
                while (angle < 0) {
                    angle += 16777217;
                }
                while (angle > 16777216) {
                    angle -= 16777217;
                }
                final int b = FixedMath.sin(angle);
                final int b2 = -FixedMath.sin(angle + 4194304);
                final int offsetX = ((radius ^ b) & 0x8000000) != 0 ? -(int) ((long) -radius * b >> 16) : (int) ((long) radius * b >> 16);
                final int offsetY = ((radius ^ b2) & 0x8000000) != 0 ? -(int) ((long) -radius * b2 >> 16) : (int) ((long) radius * b2 >> 16);
                final int scaledOffsetX = ((offsetX ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -offsetX * this.screenScale >> 16)
                        : (int) ((long) offsetX * this.screenScale >> 16);
                final int scaledOffsetY = ((offsetY ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -offsetY * this.screenScale >> 16)
                        : (int) ((long) offsetY * this.screenScale >> 16);
                final int textX = (scaledOffsetX < 0 ? -(-scaledOffsetX >> 16) : scaledOffsetX >> 16) + x + screenX;
                final int textY = scaledOffsetY < 0 ? -(-scaledOffsetY >> 16) : scaledOffsetY >> 16;
                GameScreen.drawCenteredText(g, BitmapFont.defaultFont, text, textX,
                        textY + y + screenY - BitmapFont.defaultFont.getHeight() / 2, true, color);
            }
        }
    }

    /**
     * Paint order: tiled backing, board centred on (x, y) plus the aim shift, the paintBackground
     * hook while darts remain, landed and flying darts, then the crosshair or rings, then any
     * penalty message. Ring growth advances once per call here.
     */
    public final void paintAll(final Graphics g, final int x, final int y) {
        final int scaledX = ((this.aimX ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimX * this.screenScale >> 16)
                : (int) ((long) this.aimX * this.screenScale >> 16);
        final int screenX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
        final int scaledY = ((this.aimY ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimY * this.screenScale >> 16)
                : (int) ((long) this.aimY * this.screenScale >> 16);
        final int screenY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        final int boardWidth = GameScreen.dartboardSprite.getWidth(0) + GameScreen.boardRect.width;
        final int boardHeight = GameScreen.dartboardSprite.getHeight(0) + GameScreen.boardRect.height;
        // Backing uses frame 0 when it has a single frame, else frame 4.
        final int backingAnim = (GameScreen.dbBackingSprite.frameCount == 1) ? 0 : 4;
        // Tiled from a full sprite width and height up-left of centre, over twice the summed board
        // and boardRect size, and shifted with the aim like the board.
        GameScreen.tileSprite(g, GameScreen.dbBackingSprite, backingAnim, x - GameScreen.dartboardSprite.getWidth(0) + screenX, y - GameScreen.dartboardSprite.getHeight(0) + screenY, boardWidth << 1, boardHeight << 1);
        GameScreen.dartboardSprite.drawFrame(g, 0, x - GameScreen.dartboardSprite.getWidth(0) / 2 + screenX, y - GameScreen.dartboardSprite.getHeight(0) / 2 + screenY);
        if (this.dartsLeft > 0) {
            this.paintBackground(g, x, y - 2);
        }
        this.paintHighlight(g, x, y);
        // After zoomDelay (200) calls, every tenth call while the meter runs widens minZoomRadius
        // by 1 up to maxRadius and zoomRadius by 1 up to maxZoomRadius.
        if (!this.isPlayerTurn() && this.zoomRadius < this.maxZoomRadius) {
            if (this.zoomTimer > this.zoomDelay && this.zoomTimer % 10 == 0 && this.powerMeterActive == 1) {
                if (this.minZoomRadius < this.maxRadius) {
                    ++this.minZoomRadius;
                }
                if (this.zoomRadius < this.maxZoomRadius) {
                    ++this.zoomRadius;
                }
            }
            ++this.zoomTimer;
        }
        if (this.isPlayerTurn()) {
            this.resetZoom(true);
        }
        else {
            g.setClip(Engine.screenRect.x, Engine.screenRect.y, Engine.screenRect.width, Engine.screenRect.height);
            Painter.clipChanged = true;
            // Only state 1 draws aiming aids.
            if (this.state > 0 && this.state <= 1) {
                // Crosshair: 3-pixel black bars under 1-pixel white bars, each arm ringWidth / 2
                // long; the zoom is reset while steering.
                if (this.powerMeterActive == 0) {
                    g.setColor(0);
                    g.fillRect(x - 1, y - ((this.ringWidth >> 1) + 1), 3, this.ringWidth + 3);
                    g.fillRect(x - ((this.ringWidth >> 1) + 1), y - 1, this.ringWidth + 3, 3);
                    g.setColor(16777215);
                    g.fillRect(x, y - (this.ringWidth >> 1), 1, this.ringWidth + 1);
                    g.fillRect(x - (this.ringWidth >> 1), y, this.ringWidth + 1, 1);
                    this.resetZoom(true);
                }
                else if (this.powerMeterActive == 1) {
                    // The pulse is clamped between the inner and outer sizes. Each circle is drawn
                    // four times offset by one pixel in one colour and once centred in another,
                    // giving outlined rings.
                    int pulse = this.pulseRadius;
                    if (pulse < this.minZoomRadius) {
                        pulse = this.minZoomRadius;
                    }
                    if (pulse > this.zoomRadius) {
                        pulse = this.zoomRadius;
                    }
                    g.setColor(4230210);
                    g.drawArc(x - (this.minZoomRadius >> 1) - 1, y - (this.minZoomRadius >> 1), this.minZoomRadius, this.minZoomRadius, 0, 360);
                    g.drawArc(x - (this.minZoomRadius >> 1) + 1, y - (this.minZoomRadius >> 1), this.minZoomRadius, this.minZoomRadius, 0, 360);
                    g.drawArc(x - (this.minZoomRadius >> 1), y - (this.minZoomRadius >> 1) - 1, this.minZoomRadius, this.minZoomRadius, 0, 360);
                    g.drawArc(x - (this.minZoomRadius >> 1), y - (this.minZoomRadius >> 1) + 1, this.minZoomRadius, this.minZoomRadius, 0, 360);
                    g.setColor(14476459);
                    g.drawArc(x - (this.minZoomRadius >> 1), y - (this.minZoomRadius >> 1), this.minZoomRadius, this.minZoomRadius, 0, 360);
                    g.setColor(11538700);
                    g.drawArc(x - (this.zoomRadius >> 1) - 1, y - (this.zoomRadius >> 1), this.zoomRadius, this.zoomRadius, 0, 360);
                    g.drawArc(x - (this.zoomRadius >> 1) + 1, y - (this.zoomRadius >> 1), this.zoomRadius, this.zoomRadius, 0, 360);
                    g.drawArc(x - (this.zoomRadius >> 1), y - (this.zoomRadius >> 1) - 1, this.zoomRadius, this.zoomRadius, 0, 360);
                    g.drawArc(x - (this.zoomRadius >> 1), y - (this.zoomRadius >> 1) + 1, this.zoomRadius, this.zoomRadius, 0, 360);
                    g.setColor(13655093);
                    g.drawArc(x - (this.zoomRadius >> 1), y - (this.zoomRadius >> 1), this.zoomRadius, this.zoomRadius, 0, 360);
                    g.setColor(14404121);
                    g.drawArc(x - (pulse >> 1) - 1, y - (pulse >> 1), pulse, pulse, 0, 360);
                    g.drawArc(x - (pulse >> 1) + 1, y - (pulse >> 1), pulse, pulse, 0, 360);
                    g.drawArc(x - (pulse >> 1), y - (pulse >> 1) - 1, pulse, pulse, 0, 360);
                    g.drawArc(x - (pulse >> 1), y - (pulse >> 1) + 1, pulse, pulse, 0, 360);
                    g.setColor(15192421);
                    g.drawArc(x - (pulse >> 1), y - (pulse >> 1), pulse, pulse, 0, 360);
                }
            }
        }
        // With the current score at 0 it shows string 118, otherwise "180!!".
        if (this.showPenalty) {
            if (this.playerScores[this.currentPlayer] == 0) {
                this.paintMessage(g, "" + Strings.get(118) + "");
                return;
            }
            this.paintMessage(g, "180!!");
        }
    }

    /**
     * Scatters qty copies of s at random spots across the screen width and from one font height
     * above the board to one below; 16 for "180!!", otherwise board height / (font height - 4), so
     * the font must be taller than 4 pixels.
     */
    private void paintMessage(final Graphics g, final String s) {
        if (GameApp.instance.paused) {
            return;
        }
        GameScreen.randomRange(0, 200);
        int qty = 16;
        final int topY = GameScreen.boardRect.y - BitmapFont.defaultFont.getHeight();
        final int bottomY = GameScreen.boardRect.y + GameScreen.boardRect.height + BitmapFont.defaultFont.getHeight();
        final int strWidth = BitmapFont.defaultFont.stringWidth("" + s);
        if (!s.equals("180!!")) {
            qty = GameScreen.boardRect.height / (BitmapFont.defaultFont.getHeight() - 4);
        }
        // Arrays are sized by qty at rebuild and later calls index them up to qty, so s must stay
        // the same until messageFrame returns below 0.
        if (BaseDarts.messageFrame < 0) {
            this.textX = new int[qty];
            this.textY = new int[qty];
            for (int i = 0; i < qty; ++i) {
                this.textX[i] = GameScreen.randomRange(0, Engine.screenWidth + strWidth) - strWidth;
                this.textY[i] = GameScreen.randomRange(topY, bottomY);
            }
        }
        // Cycles 0..16, so once started it stays non-negative until the end of state 3 resets it.
        if (BaseDarts.messageFrame < 16) {
            ++BaseDarts.messageFrame;
        }
        else {
            BaseDarts.messageFrame = 0;
        }
        // Positions are redrawn on every eighth call (messageTick 0..7).
        ++this.messageTick;
        if (this.messageTick > 7) {
            this.messageTick = 0;
        }
        if (this.messageTick == 0) {
            for (int j = 0; j < qty; ++j) {
                this.textX[j] = GameScreen.randomRange(0, Engine.screenWidth + strWidth) - strWidth;
                this.textY[j] = GameScreen.randomRange(topY, bottomY);
            }
        }
        for (int k = 0; k < qty; ++k) {
            BitmapFont.defaultFont.drawString(g, "" + s, this.textX[k], this.textY[k], BaseDarts.font);
        }
    }

    /**
     * Draws landed darts 0..dartCount-1 with their zone frames, then during state 3 the flying
     * dart at currentPos, raised by scaleY(20).
     */
    public final void paintDarts(final Graphics g, final int x, final int y) {
        final int scaledX = ((this.aimX ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimX * this.screenScale >> 16)
                : (int) ((long) this.aimX * this.screenScale >> 16);
        final int screenX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
        final int scaledY = ((this.aimY ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimY * this.screenScale >> 16)
                : (int) ((long) this.aimY * this.screenScale >> 16);
        final int screenY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        for (int i = 0; i < this.dartCount; ++i) {
            final int scaledDartX = ((this.dartPositions[i][0] ^ this.screenScale) & 0x8000000) != 0
                    ? -(int) ((long) -this.dartPositions[i][0] * this.screenScale >> 16)
                    : (int) ((long) this.dartPositions[i][0] * this.screenScale >> 16);
            final int dartX = (scaledDartX < 0 ? -(-scaledDartX >> 16) : scaledDartX >> 16) + x + screenX;
            final int scaledDartY = ((this.dartPositions[i][1] ^ this.screenScale) & 0x8000000) != 0
                    ? -(int) ((long) -this.dartPositions[i][1] * this.screenScale >> 16)
                    : (int) ((long) this.dartPositions[i][1] * this.screenScale >> 16);
            final int dartY = (scaledDartY < 0 ? -(-scaledDartY >> 16) : scaledDartY >> 16) + y + screenY;
            final int type = this.dartZones[i];
            GameScreen.dartInBoardSprite.drawFrame(g, type, dartX - (GameScreen.dartInBoardSprite.getWidth(type) >> 1), dartY - (GameScreen.dartInBoardSprite.getHeight(type) >> 1));
        }
        if (this.state == 3 && GameScreen.dartSprite != null) {
            final int scaledCoordX = ((this.currentPos[0] ^ this.screenScale) & 0x8000000) != 0
                    ? -(int) ((long) -this.currentPos[0] * this.screenScale >> 16)
                    : (int) ((long) this.currentPos[0] * this.screenScale >> 16);
            final int coordX = (scaledCoordX < 0 ? -(-scaledCoordX >> 16) : scaledCoordX >> 16) + x + screenX;
            final int scaledCoordY = ((this.currentPos[1] ^ this.screenScale) & 0x8000000) != 0
                    ? -(int) ((long) -this.currentPos[1] * this.screenScale >> 16)
                    : (int) ((long) this.currentPos[1] * this.screenScale >> 16);
            final int coordY = scaledCoordY < 0 ? -(-scaledCoordY >> 16) : scaledCoordY >> 16;
            GameScreen.dartSprite.drawFrame(g, this.animFrame, coordX - (GameScreen.dartSprite.getWidth(this.animFrame) >> 1), coordY + y + screenY - Engine.scaleY(20));
        }
    }

    /**
     * Like paintDarts, but the dart count depends on the outcome: a bust shows dartCount -
     * dartsLeft, a score of 0 also shows the dart at index dartCount, so n must stay at most 3.
     * Darts sit 2 pixels lower, and the flying dart appears only after frame 1.
     */
    public void paintHighlight(final Graphics g, final int x, final int y) {
        final int scaledX = ((this.aimX ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimX * this.screenScale >> 16)
                : (int) ((long) this.aimX * this.screenScale >> 16);
        final int screenX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
        final int scaledY = ((this.aimY ^ this.screenScale) & 0x8000000) != 0 ? -(int) ((long) -this.aimY * this.screenScale >> 16)
                : (int) ((long) this.aimY * this.screenScale >> 16);
        final int screenY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
        int n = this.dartCount;
        if (this.bust) {
            n = this.dartCount - this.dartsLeft;
        }
        else if (this.playerScores[this.currentPlayer] == 0) {
            n = this.dartCount + 1;
        }
        for (int i = 0; i < n; ++i) {
            final int scaledDartX = ((this.dartPositions[i][0] ^ this.screenScale) & 0x8000000) != 0
                    ? -(int) ((long) -this.dartPositions[i][0] * this.screenScale >> 16)
                    : (int) ((long) this.dartPositions[i][0] * this.screenScale >> 16);
            final int dartX = (scaledDartX < 0 ? -(-scaledDartX >> 16) : scaledDartX >> 16) + x + screenX;
            final int scaledDartY = ((this.dartPositions[i][1] ^ this.screenScale) & 0x8000000) != 0
                    ? -(int) ((long) -this.dartPositions[i][1] * this.screenScale >> 16)
                    : (int) ((long) this.dartPositions[i][1] * this.screenScale >> 16);
            final int dartY = (scaledDartY < 0 ? -(-scaledDartY >> 16) : scaledDartY >> 16) + y + screenY + 2;
            final int type = this.dartZones[i];
            GameScreen.dartInBoardSprite.drawFrame(g, type, dartX - (GameScreen.dartInBoardSprite.getWidth(type) >> 1), dartY - (GameScreen.dartInBoardSprite.getHeight(type) >> 1));
        }
        if (this.state == 3 && GameScreen.dartSprite != null) {
            final int scaledCoordX = ((this.currentPos[0] ^ this.screenScale) & 0x8000000) != 0
                    ? -(int) ((long) -this.currentPos[0] * this.screenScale >> 16)
                    : (int) ((long) this.currentPos[0] * this.screenScale >> 16);
            final int coordX = (scaledCoordX < 0 ? -(-scaledCoordX >> 16) : scaledCoordX >> 16) + x + screenX;
            final int scaledCoordY = ((this.currentPos[1] ^ this.screenScale) & 0x8000000) != 0
                    ? -(int) ((long) -this.currentPos[1] * this.screenScale >> 16)
                    : (int) ((long) this.currentPos[1] * this.screenScale >> 16);
            final int coordY = (scaledCoordY < 0 ? -(-scaledCoordY >> 16) : scaledCoordY >> 16) + y + screenY;
            if (this.animFrame > 1) {
                GameScreen.dartSprite.drawFrame(g, this.animFrame, coordX - (GameScreen.dartSprite.getWidth(this.animFrame) >> 1), coordY - Engine.scaleY(16));
            }
        }
    }

    public abstract void paint(final Graphics p0);

    public abstract boolean isRoundOver();

    /**
     * Writes nothing with more than two players; the field order must match loadState exactly.
     * Aim, target, zones and timing fields are not stored.
     */
    protected void saveState(final DataOutputStream out) throws IOException {
        if (this.playerCount > 2) {
            return;
        }
        out.writeInt(this.lastScore);
        out.writeInt(this.multiplier);
        out.writeInt(this.currentPlayer);
        out.writeInt(this.playerCount);
        out.writeBoolean(this.singlePlayer);
        for (int i = 0; i < 4; ++i) {
            out.writeInt(this.playerScores[i]);
            out.writeInt(this.playerBestScores[i]);
            out.writeInt(this.playerLegScores[i]);
            out.writeInt(this.playerFinishes[i]);
        }
        for (int i = 0; i < 3; ++i) {
            out.writeInt(this.dartPositions[i][0]);
            out.writeInt(this.dartPositions[i][1]);
        }
        out.writeInt(this.dartCount);
        out.writeInt(this.dartsLeft);
        for (int i = 0; i < 3; ++i) {
            out.writeInt(this.dartValues[i]);
            out.writeByte(this.dartTypes[i]);
        }
        out.writeInt(this.state);
        out.writeInt(this.stateDuration);
    }

    /**
     * Reads the fields in saveState's order; both setState calls below run the exit step of the
     * state just loaded first.
     */
    protected void loadState(final DataInputStream in) throws IOException {
        this.lastScore = in.readInt();
        this.multiplier = in.readInt();
        this.currentPlayer = in.readInt();
        this.playerCount = in.readInt();
        this.singlePlayer = in.readBoolean();
        for (int i = 0; i < 4; ++i) {
            this.playerScores[i] = in.readInt();
            this.playerBestScores[i] = in.readInt();
            this.playerLegScores[i] = in.readInt();
            this.playerFinishes[i] = in.readInt();
        }
        for (int i = 0; i < 3; ++i) {
            this.dartPositions[i][0] = in.readInt();
            this.dartPositions[i][1] = in.readInt();
        }
        this.dartCount = in.readInt();
        this.dartsLeft = in.readInt();
        for (int i = 0; i < 3; ++i) {
            this.dartValues[i] = in.readInt();
            this.dartTypes[i] = in.readByte();
        }
        this.state = in.readInt();
        this.stateDuration = in.readInt();
        // penaltyCounter is not read from the stream, so this uses the object's current value: 180
        // deducts 180 from the current seat, switches seat (1 to 0, any other to 1), clears the
        // counter and restarts with state 0.
        if (this.penaltyCounter == 180) {
            this.playerScores[this.currentPlayer] -= 180;
            if (this.currentPlayer == 1) {
                this.currentPlayer = 0;
            }
            else {
                this.currentPlayer = 1;
            }
            this.penaltyCounter = 0;
            this.setState(0);
            return;
        }
        // A current player on 0 with playerFinishes 9 resumes in state 4, which runs onRoundEnd.
        if (this.playerScores[this.currentPlayer] == 0 && this.playerFinishes[this.currentPlayer] == 9) {
            this.setState(4);
        }
    }
}
