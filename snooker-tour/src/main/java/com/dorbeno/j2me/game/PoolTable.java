/*
 * Runs a cue-sports table as one shared set of static state: the simulation and the rules for each
 * shot. Positions, velocities and spin sit in 16.16 fixed-point arrays indexed by ball number, and
 * int bit masks (bit i for ball i) mark balls that are on the table, moving, pocketed or legal to
 * hit. A frame starts in loadSettings, which calls layoutBalls and then changeState. A shot then
 * enters through startShot, or prepareNextShot for the computer, and both reach setupShot. After
 * that, tick steps the physics in fixed increments during states 5 and 7, and once nothing moves
 * it calls restoreBalls and then resolveShot, which scores the shot, sets foulCode, respots
 * colours and hands control to endTurn or PoolGameScreen. saveState and loadState write and read
 * balls, flags and shot parameters in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.util.RandomGenerator;
import com.dorbeno.j2me.lib.snd.SoundBank;

final class PoolTable {
    /**
     * Bits for balls numbered 7 and up that have been on the table. isClear compares this mask
     * with activeMask to tell whether any of those balls is still in play.
     */
    public static int extraBallMask;
    /**
     * Balls whose pocketing resolveShot charges to the shooter when the pot was not legal: the cue
     * ball, colours 1 to 6 and every ball in extraBallMask. updateMasks rebuilds it.
     */
    private static int cueMask;
    /**
     * Spots in table coordinates for balls 0 to 6. Balls are placed here on a rack and on a
     * respot, except in mode 2, where positionOf reads savedPositions instead.
     */
    private static int[][] startPositions;
    /**
     * Copy of the positions of balls 0 to 6 taken by saveLayout. It serves as the spots in mode 2.
     */
    private static int[][] savedPositions;
    /**
     * Two entries written in mode 2 when colours drop, each the value n5 that the pocket scan in
     * tick adds to pocketTimer in thousands. tickReplayTimer steps replayIndex through them.
     */
    public static int[] replayBuffer;
    public static int replayIndex;
    private static int replayCount;
    public static int replayTimer;
    private static RandomGenerator random;
    /**
     * Renderer handed the ball positions after a rack, a respot and a load, through
     * update(positions, mask, activeMask).
     */
    public BallRenderer view;
    private static ShotPlanner ai;
    /**
     * State number that tick and changeState switch on. previousState keeps the one before, and
     * stateTime counts fixed-point time from the latest changeState.
     */
    public int state;
    public int previousState;
    public int stateTime;
    /**
     * 16.16 time scale used only in state 7. shotDuration divides the start delay by it and tick
     * multiplies each frame's physics time by it, so 65536 leaves timing unchanged.
     */
    private int spinScale;
    /**
     * Per ball x, y and z. A z equal to TrackGeometry.halfLineWidth means the ball rests on the
     * cloth, and only such balls get rolling physics and contact tests.
     */
    public static int[][] ballPos;
    /**
     * Per ball velocity x, y and z. The z part is nonzero only after pocketBall gives a ball its
     * fall speed.
     */
    public static int[][] ballVel;
    /**
     * Per ball spin pair: [0] is reflected off cushions and decayed, [1] is compared against
     * BallMath.rollingSpin to decide whether the ball still slides.
     */
    public static int[][] ballSpin;
    /**
     * Per ball 2D direction. setupShot stores the shot direction for the cue ball, moveBall and
     * linkBalls write normalised velocities, and tick zeroes it when a ball stops.
     */
    private static int[][] prevPos;
    /**
     * For each ball, the balls it has collided with and not yet moved clear of. findNearest skips
     * these pairs, tick drops them once the balls separate or stop, and clearWork wipes them.
     */
    private static int[] contactMask;
    /**
     * For each ball, the balls touching it when the shot began, built in setupShot with overlaps.
     * linkBalls uses it to pass an impulse through a cluster and removes links as it goes.
     */
    private static int[] neighbourMask;
    /**
     * Number of ball slots in play. layoutBalls snaps it to 8, 13, 17 or 22, while every per-ball
     * array holds 22.
     */
    public static int ballCount;
    /**
     * Bit i is set while ball i is on the table. tick clears it when a ball sinks past
     * pocketThreshold, and resolveShot sets it again for respotted colours.
     */
    public static int activeMask;
    /**
     * Balls whose last BallMath.advance call returned true or that just hit a cushion. The bit is
     * passed back into advance, and linkBalls clears it for both balls of a collision.
     */
    private static int hitMask;
    /**
     * Balls still moving. tick rebuilds this each physics step, and the shot ends on the step
     * where it comes out zero; setupShot sets it to 1 so the cue ball starts the stepping.
     */
    public static int movingMask;
    /**
     * Every ball that moved at any point in the shot. resolveShot passes it to view.update and
     * then clears it.
     */
    private static int newlyMoved;
    private static int sidePocketed;
    private static int bounceMask;
    private static int linkMask;
    /**
     * Wall index from TrackGeometry.nearestWallIndex for the first cushion contact after the cue
     * ball has touched a ball; -1 until that happens.
     */
    private static int firstKickBall;
    /**
     * Multiplier on 25000 ms for the shot clock, indexed by difficulty 0 to 2.
     */
    public static final int[] speedLevelDelay;
    /**
     * Shot clock in ms, or -1 when off. It counts down only in the aiming states, and reaching 0
     * makes resolveShot report event 9.
     */
    public static int autoShotTimer;
    /**
     * In mode 0, updateAutoFlag makes every turn computer-played when this is 2 and only player
     * 1's turns when it is 1. loadSettings also makes player 0 start when it is 0.
     */
    public static int playerMode;
    /**
     * Rule set. Modes 0 to 2 use the colour and extra-ball targeting of filterMask, and modes 3
     * and 4 compare each attempt with a saved reference shot in resolveShot.
     */
    public static int gameMode;
    public static int roundCounter;
    public static int opponent;
    public static int currentPlayer;
    /**
     * -1 when no ball is nominated. resolveShot raises event 8 when a legal pot happens with a
     * ball nominated and lastPocketedC differs from nominatedPocket.
     */
    public static int nominatedBall;
    public static int nominatedPocket;
    /**
     * Sector where the nominated ball dropped during this shot, or -1.
     */
    private static int lastPocketedC;
    /**
     * Fixed-point delay before the simulation starts moving balls, set from the power in
     * setupShot.
     */
    private static int shotWait;
    public static int shotPower;
    public static int difficulty;
    public static int targetBall;
    public static boolean autoPlay;
    public static boolean gameOver;
    public static int lastFoulSide;
    /**
     * Eight slots. Only [0] and [1] are player scores here, indexed by currentPlayer, while
     * loadSettings clears all eight.
     */
    public static int[] playerScores;
    public static int shotCount;
    /**
     * Points scored by the current player in this turn. It is reset when the turn passes and
     * checked against minShotPoints.
     */
    public static int shotPoints;
    /**
     * Balls that dropped during the shot now running, reset by setupShot.
     */
    private static int pocketedNow;
    /**
     * Set by setupShot to the legal targets at the start of the shot. resolveShot checks the first
     * ball hit against it.
     */
    private static int eligibleMask;
    /**
     * Same value as eligibleMask when set. resolveShot uses it to decide which pocketed balls were
     * legal and score.
     */
    private static int playableMask;
    /**
     * Same value again when set. A legal pot inside it decides whether foulCode becomes 1 or 2,
     * which sets or clears onColour.
     */
    private static int frictionMask;
    private static int unusedFlags;
    /**
     * Outcome code from resolveShot. Codes 1 and 2 toggle onColour, 0 and the negative codes lead
     * to endTurn or finishRound, and changeState(1) reads -6, -9 and -10 before resetting it to 0.
     */
    public static int foulCode;
    /**
     * First rule breach found by resolveShot, or 0 when there is none. changeState(1) reads it to
     * decide freeBall and then clears it.
     */
    public static int pendingEvent;
    /**
     * Penalty credited to the opponent on a foul: at least 4, raised by the balls involved, and 5
     * for event 9.
     */
    public static int foulPoints;
    /**
     * First ball the cue ball touched this shot; 0 means it touched nothing.
     */
    private static int firstBallHit;
    /**
     * Sector of the first ball to drop this shot, or -1.
     */
    private static int firstPocketed;
    /**
     * End of the chain of contacts that starts at the cue ball. Each contact struck by the current
     * end moves it to the ball just hit, so it follows the chain.
     */
    private static int cueLastBall;
    private static boolean shotLocked;
    private static boolean waitingFlag;
    /**
     * Set by endTurn when the turn passes. changeState(1) consumes it to switch players and reset
     * the turn totals.
     */
    public static boolean turnOver;
    public static boolean freeBall;
    // true when no legal ball can be struck directly
    public static boolean canAim;
    /**
     * While true, the player places the cue ball. checkAim then skips its line-of-sight test and a
     * human is not sent straight to aiming.
     */
    public static boolean cueBallInHand;
    public static boolean onColour;
    public static boolean canRepeatShot;
    private static boolean unusedFlagA;
    /**
     * Set on a tied frame with only the cue ball left (code -8); startShot clears it.
     */
    public static boolean respotBlack;
    private static boolean autoShotEnabled;
    /**
     * Visits left in the turn. endTurn decrements it, and when it reaches zero the turn passes and
     * the count goes back to 1.
     */
    public static int visitsLeft;
    /**
     * When false, modes 3 and 4 only compare activeMask with the reference, ignoring the first
     * ball hit and the first pocket.
     */
    public static boolean allowRepeat;
    private static int physicsTimeDone;
    /**
     * Modes 3 and 4: -1 at start, 0 while the reference shot is taken, 1 after changeState(1), 3
     * after a compared attempt and 2 when the attempt matched.
     */
    public static int shotPhase;
    /**
     * Reference result of the phase-0 shot. It is copied only while still 0, so later shots cannot
     * replace it.
     */
    private static int savedActiveMask;
    private static int savedFirstBallHit;
    private static int savedFirstPocketed;
    /**
     * Attempts left in modes 3 and 4. The round is lost with finishRound(1) when it reaches 0
     * without a match.
     */
    public static int phaseCounter;
    private static int[] breakStart;
    public static int lastHitTime;
    /**
     * Countdown in ms, -1 when unused. In mode 2, potting colours adds to it and a foul takes
     * 10000 off, never below zero.
     */
    public static int pocketTimer;
    /**
     * When above 0, endTurn ends the round at once, won when shotPoints reached this target.
     */
    public static int minShotPoints;
    /**
     * Depth below zero that a falling ball must pass for tick to count it as pocketed.
     */
    private static int pocketThreshold;
    public static int[] cueStartPos;
    private static int pendingSoundId;
    private static int shotAngleValue;
    /**
     * Player who took the opening turn of the last frame. loadSettings starts the next frame with
     * the other player.
     */
    public int turnStartPlayer;
    public static boolean firstShot;
    private static boolean shotRepeatMask;
    private static boolean sameCueCell;
    /**
     * Half of TrackGeometry.halfLineWidth. randomKick uses it as the base of the computer's aim
     * error.
     */
    private static final int halfBallSize;
    /**
     * Unit direction of the computer's shot, built from the cue ball to targetOffset.
     */
    private static int[] targetPos;
    /**
     * Point the computer aims at: the plan's target plus any random miss.
     */
    private static int[] targetOffset;
    private static int[] tmpVecA;
    private static int[] tmpVecB;
    private static int[] tmpVecC;
    private static int[] tmpNear;
    private static int[] tmpHitPos;
    private static int[] tmpDelta;
    private static int[] tmpBounce;
    private static int[] tmpNormal;
    /**
     * Sum of the times and advanceBy results that moveBall adds up. clearWork resets it.
     */
    private int accumulatedError;
    /**
     * lastAimedBall, lastAimPos and aimRepeatCount let moveBall notice a ball that keeps returning
     * the same position, and give up after 20 such calls.
     */
    private static int lastAimedBall;
    private static int[] lastAimPos;
    private static int aimRepeatCount;
    private static final int maxSpeed;
    /**
     * Positions saved by moveBall the first time each ball is moved, with savedBallMask marking
     * which slots hold one. restoreBalls writes them back.
     */
    private static int[][] savedBalls;
    private static int savedBallMask;
    private static int[] tmpEnd;
    private static int[] tmpEndB;
    private static int[] tmpDir;
    private static int[] tmpDirB;
    /**
     * restitutionHigh (0.99) is the threshold for how closely the stored and current directions
     * must agree for moveBall to treat the ball as rolling. restitutionLow (0.95) is then applied
     * to its velocity.
     */
    private static int restitutionLow;
    private static int restitutionHigh;
    /**
     * One ball width plus 8192, the distance findBlocker uses to call a spot taken.
     */
    private static int contactDistance;
    /**
     * One ball width plus 8192, used by overlaps to find touching balls.
     */
    private static int nearDistance;
    private static int[] tmpWork;
    /**
     * Box size for the overlap pass in tick: centres nearer than 2048 under a ball width on both
     * axes.
     */
    private static int closeDistance;
    private static int[] tmpSpinA;
    private static int[] tmpSpinB;
    /**
     * Gap beyond which tick drops a pair from contactMask: one ball width plus 32768.
     */
    private static int separateDistance;
    private static int[] tmpSavedPos;
    private static int[] tmpNormalV;
    private static int[] tmpOff;
    private static int physicsSteps;
    private static int[] tmpSide;
    private static int[] tmpSideB;
    private static int[] tmpOffB;
    private static int[] tmpSum;
    private static int[] tmpSumB;
    private static int[] tmpDiff;
    private static int[] tmpCenter;
    /**
     * Physics time not yet stepped. tick adds each frame's time and takes off 3276 per step,
     * keeping the remainder.
     */
    private static int accumulatedTime;
    /**
     * Four lines, each a mark position and a unit axis, that pickBestBall intersects with a ball's
     * path.
     */
    private static int[][][] pocketZones;
    private static int[] tmpPocketVel;
    private static int[] tmpPocketTarget;
    private static int[] tmpPocketPos;
    private static int[] tmpZoneHit;
    // match state the screens set and read (no rule here uses them)
    public static int playerCount = 2;
    public static int playerCharacter;
    public static int result;
    public static boolean fouled;
    public static int challengeProgress;
    public static int endReason;
    public static int freeBallMask;
    public static boolean aiPlanned;

    /**
     * True when no ball from extraBallMask is still on the table.
     */
    private static boolean isClear() {
        return (activeMask & extraBallMask) == 0;
    }

    /**
     * Ball value: 0 for the cue ball, index + 1 for colours 1 to 6, and 1 for every ball from 7
     * up. Example: ball 4 scores 5 and ball 12 scores 1.
     */
    public static int scoreOf(final int n) {
        if (n == 0) {
            return 0;
        }
        if (n <= 6) {
            return n + 1;
        }
        return 1;
    }

    /**
     * Modes 0 to 2: with a free ball, colours and extra balls are all legal. On a colour
     * means only colours 1 to 6 (126). Otherwise the legal targets are the remaining extra balls
     * in n, or, when none are left, only the lowest remaining colour.
     */
    private int filterMask(final int n) {
        // Other modes return n unchanged. With a free ball every colour and extra ball counts,
        // on-table or not, since the bits come straight from the masks.
        if (gameMode == 0 || gameMode == 1 || gameMode == 2) {
            if (freeBall) {
                return PoolTable.extraBallMask | 0x7E;
            }
            if (isClear()) {
                if (onColour) {
                    return 126;
                }
                // firstActiveBall gives 0 when no colour is left either, so the result is then the
                // cue ball's own bit.
                return 1 << firstActiveBall();
            } else {
                if (onColour) {
                    return 126;
                }
                // Example: with extra balls 7 and 9 on the table and n equal to activeMask, the
                // result keeps bits 7 and 9 only.
                return PoolTable.extraBallMask & n;
            }
        }
        else {
            return n;
        }
    }

    /**
     * Modes 0 and 1: when n has no extra balls left, only the lowest remaining colour is returned.
     * Otherwise being on a colour gives n's extra balls and its absence gives n's colours 1 to 6.
     */
    public final int maskFor(final int n) {
        if (gameMode == 0 || gameMode == 1) {
            final int count = FixedPoint.getBitCount(n & PoolTable.extraBallMask);
            int mask = 0;
            // The labelled break only skips to the return. Either way, with count 0 the result is
            // the lowest colour on the table, whether or not onColour is set.
            Label_0120: {
                if (!onColour) {
                    if (count == 0) {
                        mask = 1 << firstActiveBall();
                        break Label_0120;
                    }
                    mask = (0x7E & n);
                }
                else if (count == 0) {
                    mask = 1 << firstActiveBall();
                }
                else {
                    mask = (n & PoolTable.extraBallMask);
                }
            }
            return mask;
        }
        return n;
    }

    /**
     * Legal targets for the current table, the same call that maskNow makes.
     */
    public final int currentMask() {
        return this.filterMask(PoolTable.activeMask);
    }

    public static boolean bothSet(final int n, final int n2) {
        return (PoolTable.extraBallMask & 1 << n) != 0x0 && (PoolTable.extraBallMask & 1 << n2) != 0x0;
    }

    public static int clamp7(final int n) {
        return FixedPoint.clamp(n, 0, 7);
    }

    /**
     * Puts the cue ball on its spot from positionOf(0) at table height and marks it active.
     * changeState(1) calls it when the cue ball is off the table.
     */
    public static void initFirstBall() {
        PoolTable.activeMask |= 0x1;
        PoolTable.ballPos[0][0] = positionOf(0)[0];
        PoolTable.ballPos[0][1] = positionOf(0)[1];
        PoolTable.ballPos[0][2] = TrackGeometry.halfLineWidth;
    }

    public final void layoutBalls() {
        // Modes 2, 3 and 4 leave balls 0 to 6 where they are and place no triangle. The other
        // modes return the seven to their spots with no motion.
        if (gameMode != 3 && gameMode != 4 && gameMode != 2) {
            for (int i = 0; i < 7; ++i) {
                final int n = i;
                if (n < 7) {
                    PoolTable.ballPos[n][0] = positionOf(n)[0];
                    PoolTable.ballPos[n][1] = positionOf(n)[1];
                }
                PoolTable.ballPos[n][2] = TrackGeometry.halfLineWidth;
                final int[] array = PoolTable.ballVel[n];
                final int[] array2 = PoolTable.ballVel[n];
                PoolTable.ballVel[n][2] = 0;
                array2[1] = (array[0] = 0);
                final int[] array3 = PoolTable.ballSpin[n];
                PoolTable.ballSpin[n][1] = 0;
                array3[0] = 0;
            }
        }
        int nextBall = 7;
        // 0.886 is close to √3/2, the row spacing of a closely packed triangle of balls.
        final int rowSpacing = FixedPoint.fpMul(TrackGeometry.lineWidth, FixedPoint.stringToFP("0.886"));
        int rowEnd;
        // ballCount is snapped to the sizes that fill complete triangles: 7 + 1 = 8, 7 + 1 + 2 + 3
        // = 13, 7 + 10 = 17, 7 + 15 = 22. rowEnd is one more than the number of rows.
        if (PoolTable.ballCount >= 22) {
            rowEnd = 6;
            PoolTable.ballCount = 22;
        }
        else if (PoolTable.ballCount <= 8) {
            rowEnd = 2;
            PoolTable.ballCount = 8;
        }
        else if (PoolTable.ballCount <= 13) {
            rowEnd = 4;
            PoolTable.ballCount = 13;
        }
        else {
            rowEnd = 5;
            PoolTable.ballCount = 17;
        }
        if (gameMode != 3 && gameMode != 4 && gameMode != 2) {
            // triangle rows behind the colours
            for (int j = 1; j < rowEnd; ++j) {
                final int rowY = TrackGeometry.halfLengthMark + TrackGeometry.halfLineWidth + rowSpacing * j;
                for (int k = 0; k < j; ++k) {
                    // Each row is centred on the x axis. Example: row 3 sits at -w, 0 and +w,
                    // where w is lineWidth.
                    PoolTable.ballPos[nextBall + k][0] = -TrackGeometry.lineWidth * (j - 1) / 2 + TrackGeometry.lineWidth * k;
                    PoolTable.ballPos[nextBall + k][1] = rowY;
                    PoolTable.ballPos[nextBall + k][2] = TrackGeometry.halfLineWidth;
                }
                // nextBall moves on by the row length. Example: row 1 takes ball 7, row 2 balls 8
                // and 9, row 3 balls 10 to 12, and row 4 balls 13 to 16.
                nextBall += j;
            }
        }
        // In every mode, every slot below ballCount becomes active with motion cleared, including
        // balls that were pocketed before.
        PoolTable.activeMask = 0;
        for (int l = 0; l < PoolTable.ballCount; ++l) {
            final int[] array4 = PoolTable.ballVel[l];
            final int[] array5 = PoolTable.ballVel[l];
            PoolTable.ballVel[l][2] = 0;
            array5[1] = (array4[0] = 0);
            final int[] array6 = PoolTable.ballSpin[l];
            PoolTable.ballSpin[l][1] = 0;
            array6[0] = 0;
            PoolTable.activeMask |= 1 << l;
        }
        // Runs after activeMask is rebuilt, so the new triangle balls join extraBallMask and
        // cueMask.
        updateMasks();
        PoolTable.shotCount = 0;
        if (gameMode == 0) {
            this.view.update(PoolTable.ballPos, PoolTable.cueMask, PoolTable.activeMask);
        }
    }

    /**
     * extraBallMask is only OR-ed into here, never cleared. cueMask always includes the cue ball
     * (bit 0) and colours 1 to 6 (0x7E).
     */
    private static void updateMasks() {
        // Only balls 7 and up currently in activeMask add bits.
        for (int i = 7; i < PoolTable.ballCount; ++i) {
            if ((PoolTable.activeMask & 1 << i) != 0x0) {
                PoolTable.extraBallMask |= 1 << i;
            }
        }
        PoolTable.cueMask = (0x1 | PoolTable.extraBallMask | 0x7E);
    }

    public final boolean hasRoomLeft() {
        // True when the current player would still trail even after taking every ball left, with
        // colour i worth i + 1, each extra ball 8 and being on a colour 7.
        return countScore(PoolTable.onColour) + PoolTable.playerScores[PoolTable.currentPlayer] - PoolTable.playerScores[1 - PoolTable.currentPlayer] < 0;
    }

    /**
     * Example: colours 5 and 6 and two extra balls left, not on a colour, give 6 + 7 + 8 + 8 = 29.
     */
    private static int countScore(final boolean b) {
        int n = 0;
        for (int i = 1; i <= 6; ++i) {
            if ((PoolTable.activeMask & 1 << i) != 0x0) {
                n += i + 1;
            }
        }
        for (int j = 7; j < PoolTable.ballCount; ++j) {
            if ((PoolTable.activeMask & 1 << j) != 0x0) {
                n += 8;
            }
        }
        if (b) {
            n += 7;
        }
        return n;
    }

    /**
     * Returns the stored spot array itself. Callers copy its values and must not write into it, or
     * the spot itself would move.
     */
    private static int[] positionOf(final int n) {
        if (gameMode == 2) {
            return PoolTable.savedPositions[n];
        }
        return PoolTable.startPositions[n];
    }

    /**
     * True when any active ball, the ball itself included, sits within contactDistance of ball n's
     * spot.
     */
    private static boolean isPlaced(final int n) {
        return findBlocker(positionOf(n), PoolTable.activeMask, 0) != -1;
    }

    /**
     * Copies the current positions of balls 0 to 6 into savedPositions, which mode 2 then uses as
     * spots.
     */
    public static void saveLayout() {
        for (int i = 0; i < 7; ++i) {
            PoolTable.savedPositions[i][0] = PoolTable.ballPos[i][0];
            PoolTable.savedPositions[i][1] = PoolTable.ballPos[i][1];
        }
    }

    /**
     * The ball's own spot is used if free. For a colour, the highest free spot from 6 down to 1 is
     * tried next. If none is free, the ball is pushed clear of the others from its own spot.
     */
    private int[] freeSpot(final int n) {
        if (!isPlaced(n)) {
            return positionOf(n);
        }
        // The cue ball never takes a colour's spot. It is pushed clear from its own spot instead.
        if (n > 0) {
            for (int i = 6; i > 0; --i) {
                if (!isPlaced(i)) {
                    return positionOf(i);
                }
            }
        }
        // A new array, so moving it with separateFromBalls never changes the stored spot.
        final int[] array = new int[2];
        array[0] = positionOf(n)[0];
        array[1] = positionOf(n)[1];
        separateFromBalls(array, n);
        return array;
    }

    /**
     * Whatever n is, ball 6 goes to the first free spot that freeSpot finds for it and is marked
     * active. The screen is flagged for repaint.
     */
    public final void pocketCue(final int n) {
        PoolGameScreen.dirtyFlag = true;
        final int[] freeSpot = this.freeSpot(6);
        PoolTable.ballPos[6][0] = freeSpot[0];
        PoolTable.ballPos[6][1] = freeSpot[1];
        PoolTable.activeMask |= 64;
    }

    /**
     * Players are 0 and 1, so 1 - currentPlayer is the other one.
     */
    public static int otherPlayer() {
        return 1 - PoolTable.currentPlayer;
    }

    /**
     * Outside mode 0 nothing is computer-played. In mode 0 the choice follows playerMode and, for
     * mode 1, whose turn it is.
     */
    public static void updateAutoFlag() {
        if (gameMode == 0) {
            PoolTable.autoPlay = (playerMode == 2 || (playerMode == 1 && PoolTable.currentPlayer == 1));
        }
        else {
            PoolTable.autoPlay = false;
        }
    }

    /**
     * Each time the 2000 ms timer runs out it moves to the next entry while one is left. Example:
     * with two entries, entry 0 shows for 2000 ms, then entry 1, then the timer stops at or below
     * zero.
     */
    public static void tickReplayTimer() {
        if (PoolTable.replayTimer > 0 && (PoolTable.replayTimer -= Application.lastFrameTime) <= 0) {
            if (PoolTable.replayIndex < PoolTable.replayCount - 1) {
                ++PoolTable.replayIndex;
                PoolTable.replayTimer = 2000;
            }
        }
    }

    /**
     * The random source is seeded from the clock cut to an int, and ai.init gets the view, so the
     * view must exist before that call.
     */
    public PoolTable() {
        this.state = -1;
        this.previousState = -1;
        this.spinScale = 65536;
        this.turnStartPlayer = 1;
        PoolTable.random = new RandomGenerator();
        this.view = new BallRenderer();
        PoolTable.ai = new ShotPlanner();
        final int n = (int)System.currentTimeMillis();
        PoolTable.random.setSeed(n);
        PoolTable.ai.init(this.view, this);
    }

    public final boolean canShoot() {
        // True only in mode 0 on the opening turn, before its first shot, or in state 7 after
        // exactly one shot.
        return (gameMode == 0 && PoolTable.firstShot && PoolTable.shotCount == 0) || (gameMode == 0 && PoolTable.firstShot && this.state == 7 && PoolTable.shotCount == 1);
    }

    /**
     * Fewer planning steps for stronger opponents. Example: a scaled stat of 50 gives 4 steps and
     * a last argument of 5, while 75 gives 2 steps and 7.
     */
    public static void setDifficulty(final int opponent) {
        PoolTable.opponent = opponent;
        final int stat = PlayerSelect.getStat(opponent, 2);
        final int scaledStat = PlayerSelect.getScaledStat(PoolTable.opponent, 1, PoolTable.difficulty);
        int steps = 2;
        if (scaledStat < 30) {
            steps = 6;
        }
        else if (scaledStat < 70) {
            steps = 4;
        }
        ShotPlanner.configure(stat, 15, steps, scaledStat / 10);
    }

    /**
     * Lowest colour from 1 to 6 still on the table once no extra ball is left. It returns 0 while
     * extra balls remain or when no colour is left.
     */
    private static int firstActiveBall() {
        if (isClear()) {
            for (int i = 1; i < 7; ++i) {
                if ((PoolTable.activeMask & 1 << i) != 0x0) {
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    // the computer starts planning its shot; the play screen plays it once aiPlanned is set
    public static void planComputerShot(final int player) {
        PoolTable.ai.start();
        PoolTable.aiPlanned = true;
    }

    public static int randomRange(final int min, final int max) {
        // Masking the sign bit keeps the result within min to max for every random value.
        return (PoolTable.random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
    }

    public final int peekMask() {
        // Swaps the player temporarily to read the opponent's mask and swaps back, so both players
        // get the same filterMask result.
        PoolTable.currentPlayer = 1 - PoolTable.currentPlayer;
        final int filterMask = this.filterMask(PoolTable.activeMask);
        PoolTable.currentPlayer = 1 - PoolTable.currentPlayer;
        return filterMask;
    }

    public final int maskNow() {
        return this.filterMask(PoolTable.activeMask);
    }

    /**
     * The argument is ignored; only shotPower is reset, to 2.
     */
    public static void resetRounds(final int n) {
        PoolTable.shotPower = 2;
    }

    public final void startShot(final int[] direction, final int power, final int spinX, final int spinY) {
        // Shots above half power (32768) queue sound 5 instead of 4, played when the simulation
        // starts.
        PoolTable.pendingSoundId = ((power > 32768) ? 5 : 4);
        PoolTable.shotAngleValue = power;
        PoolGameScreen.cueVector[0] = direction[0];
        PoolGameScreen.cueVector[1] = direction[1];
        PoolGameScreen.cuePower = power;
        PoolGameScreen.spinX = spinX;
        PoolGameScreen.spinY = spinY;
        // Re-arms the shot clock to its full length, or -1. tick only counts it down in aiming
        // states, so it does not run during the roll.
        this.updateAutoTime();
        PoolTable.cueBallInHand = false;
        PoolTable.respotBlack = false;
        this.setupShot(direction, power, spinX, spinY);
    }

    public final void loadSettings() {
        // elapsedTime values 0, 1 and 2 pick 13, 17 or 22 balls. Any other value keeps ballCount,
        // which layoutBalls then snaps.
        switch (PoolGameScreen.elapsedTime) {
            case 0: {
                PoolTable.ballCount = 13;
                break;
            }
            case 1: {
                PoolTable.ballCount = 17;
                break;
            }
            case 2: {
                PoolTable.ballCount = 22;
                break;
            }
        }
        // All eight score slots are cleared, not just the two players'.
        for (int i = 0; i < 8; ++i) {
            PoolTable.playerScores[i] = 0;
        }
        PoolGameScreen.updateBallText();
        PoolTable.shotPoints = 0;
        PoolTable.shotCount = 0;
        // Example: turnStartPlayer starts at 1, so player 0 opens the first frame; endTurn later
        // records who opened.
        PoolTable.currentPlayer = 1 - this.turnStartPlayer;
        if (PoolTable.playerMode == 0) {
            PoolTable.currentPlayer = 0;
        }
        updateAutoFlag();
        PoolTable.shotLocked = false;
        PoolTable.waitingFlag = false;
        PoolTable.onColour = false;
        PoolTable.respotBlack = false;
        PoolTable.nominatedBall = -1;
        PoolTable.nominatedPocket = -1;
        PoolTable.foulCode = 0;
        PoolTable.pendingEvent = 0;
        PoolTable.firstShot = true;
        PoolTable.gameOver = false;
        PoolTable.freeBall = false;
        PoolTable.lastFoulSide = -1;
        PoolTable.canRepeatShot = true;
        PoolTable.minShotPoints = 0;
        PoolTable.pocketTimer = -1;
        // The shot clock is used only when the main menu is in mode 1 (isAutoShot also needs
        // canShoot false).
        PoolTable.autoShotEnabled = ((MainMenuScreen.menuMode == 1) ? true : false);
        if (gameMode == 0) {
            PoolTable.cueBallInHand = true;
        }
        else {
            PoolTable.cueBallInHand = false;
        }
        // Needs to run after the rule flags are reset, since it rebuilds activeMask and
        // extraBallMask from ballCount.
        layoutBalls();
        // Mode 1 starts in state 9. Earlier scores on the screen lead to state 21 in mode 0 or
        // state 1 otherwise, and a fresh start uses state 0.
        if (gameMode == 1) {
            this.changeState(9);
        }
        else if (PoolGameScreen.scores[0] > 0 || PoolGameScreen.scores[1] > 0) {
            if (gameMode == 0) {
                this.changeState(21);
            }
            else {
                this.changeState(1);
            }
        }
        else {
            this.changeState(0);
        }
        PoolGameScreen.resetScoreRow(0);
    }

    private void endTurn(final boolean turnOver) {
        // With a points target set, the turn never passes here. The round ends with result 0 if
        // shotPoints reached minShotPoints, otherwise 1, and nothing else changes.
        if (PoolTable.minShotPoints > 0) {
            PoolGameScreen.finishRound((PoolTable.shotPoints >= PoolTable.minShotPoints) ? 0 : 1);
            return;
        }
        // A running pocketTimer ends the round with result 1, and the turn logic below still runs.
        if (PoolTable.pocketTimer > 0) {
            PoolGameScreen.finishRound(1);
        }
        // A turn ends on a foul or when visitsLeft runs out; ending the opening turn fixes who
        // breaks the next round.
        if (turnOver || --PoolTable.visitsLeft <= 0) {
            PoolTable.turnOver = true;
            if (PoolTable.firstShot) {
                this.turnStartPlayer = PoolTable.currentPlayer;
                PoolTable.firstShot = false;
            }
            PoolTable.visitsLeft = 1;
        }
    }

    /**
     * Runs once at the end of each shot, or when the shot clock or pocketTimer runs out. It
     * classifies the shot, credits points, picks foulCode, respots colours and then applies the
     * per-mode result.
     */
    private void resolveShot() {
        // After the game is over only the screen is moved to state 12, unless it is already in 12
        // or 16.
        if (PoolTable.gameOver) {
            if (this.state != 12 && this.state != 16) {
                PoolGameScreen.setState(12);
            }
            return;
        }
        PoolTable.pendingEvent = 0;
        // If firstBallHit is one of the colour bits 1 to 6, only that ball counts as legally pocketed,
        // whatever playableMask allows.
        int legalPocketed = PoolTable.pocketedNow & PoolTable.playableMask;
        if ((0x7E & 1 << PoolTable.firstBallHit) != 0x0) {
            legalPocketed = 1 << PoolTable.firstBallHit;
        }
        // Balls pocketed from cueMask that were not legal; any such ball gives event 3.
        final int otherPocketed = PoolTable.pocketedNow & ~legalPocketed & PoolTable.cueMask;
        // The checks run in priority order, and only the first match sets pendingEvent: shot
        // clock, pocket timer, cue ball pocketed, several balls pocketed when on a colour, no
        // contact, illegal first contact, other balls pocketed, pocket change.
        if (PoolTable.autoShotTimer == 0) {
            PoolTable.pendingEvent = 9;
        }
        else if (PoolTable.pocketTimer == 0) {
            PoolTable.pendingEvent = 10;
        }
        else if ((PoolTable.pocketedNow & 0x1) != 0x0) {
            PoolTable.pendingEvent = 2;
        }
        else if (PoolTable.onColour && FixedPoint.getBitCount(PoolTable.pocketedNow) > 1) {
            PoolTable.pendingEvent = 3;
        }
        else if (gameMode == 0 && PoolTable.firstBallHit == 0) {
            PoolTable.pendingEvent = 1;
        }
        else if ((PoolTable.eligibleMask & 1 << PoolTable.firstBallHit) == 0x0) {
            PoolTable.pendingEvent = 4;
        }
        else if (otherPocketed > 0) {
            PoolTable.pendingEvent = 3;
        }
        else if ((otherPocketed & 0x1) != 0x0) {
            PoolTable.pendingEvent = 3;
        }
        else if (legalPocketed > 0 && PoolTable.nominatedBall != -1 && PoolTable.nominatedPocket != PoolTable.lastPocketedC) {
            PoolTable.pendingEvent = 8;
        }
        // A clean shot moves the screen to state 6 and any event to state 17, before scoring runs.
        if (PoolTable.pendingEvent == 0) {
            PoolGameScreen.setState(6);
        }
        else {
            PoolGameScreen.setState(17);
        }
        // With no event the shot scores, so every ball from eligibleMask pocketed in it adds to
        // the shooter's score.
        final int potted = PoolTable.pocketedNow & PoolTable.playableMask;
        if (PoolTable.pendingEvent == 0) {
            // Only the ball index returned here sets the value. A colour scores its own value
            // once, while an extra ball is multiplied by the number of balls potted.
            final int bit = FixedPoint.getNextSetBit(potted, 0);
            int points;
            // Extra balls pocketed together multiply the value. Example: two balls of 1 point each
            // score 1 × 2 = 2.
            if ((PoolTable.extraBallMask & 1 << bit) != 0x0) {
                points = scoreOf(bit) * FixedPoint.getBitCount(potted);
            }
            else {
                points = scoreOf(bit);
            }
            PoolTable.playerScores[PoolTable.currentPlayer] += points;
            PoolTable.shotPoints += points;
        }
        else {
            // The penalty is at least 4, or the value of the ball that was hit or pocketed if that
            // is higher; event 9 always gives 5. It goes to the opponent.
            PoolTable.foulPoints = 4;
            final int pottedColours = 0x7E & PoolTable.pocketedNow;
            if ((0x7E & 1 << PoolTable.firstBallHit) != 0x0) {
                PoolTable.foulPoints = Math.max(PoolTable.foulPoints, scoreOf(PoolTable.firstBallHit));
            }
            if (pottedColours != 0) {
                PoolTable.foulPoints = Math.max(PoolTable.foulPoints, scoreOf(FixedPoint.getPrevSetBit(pottedColours, -1)));
            }
            if (PoolTable.pendingEvent == 9) {
                PoolTable.foulPoints = 5;
            }
            // The penalty goes to the opponent of the player who shot.
            PoolTable.playerScores[1 - PoolTable.currentPlayer] += PoolTable.foulPoints;
        }
        PoolTable.foulCode = 0;
        if (PoolTable.pendingEvent == 0) {
            final int k = PoolTable.pocketedNow & PoolTable.playableMask;
            // Screen statistics are counted for player 0 only, and never in state 7.
            if (this.state != 7 && PoolTable.currentPlayer == 0 && k > 0) {
                PoolGameScreen.incrementScore(0, 1, 1);
            }
            final int l = PoolTable.pocketedNow & PoolTable.playableMask;
            // The frame is over when only the cue ball remains, or, outside mode 2, when only the
            // cue ball and ball 6 (mask 65) remain and the score gap is over 7. A drawn score
            // never ends it here.
            if ((PoolTable.gameMode == 2) ? (PoolTable.activeMask == 1) : (PoolTable.activeMask == 1 || (l == 0 && PoolTable.activeMask == 65 && Math.abs(PoolTable.playerScores[0] - PoolTable.playerScores[1]) > 7))) {
                // winner is 2 on a tie, and then code -5 is not set.
                final int winner = (PoolTable.playerScores[0] > PoolTable.playerScores[1]) ? 0 : ((PoolTable.playerScores[0] < PoolTable.playerScores[1]) ? 1 : 2);
                if (winner != 2) {
                    PoolTable.foulCode = -5;
                }
            }
            else if ((PoolTable.pocketedNow & PoolTable.frictionMask) != 0x0) {
                if ((PoolTable.pocketedNow & PoolTable.extraBallMask) == 0x0) {
                    PoolTable.foulCode = 2;
                }
                else {
                    PoolTable.foulCode = 1;
                }
            }
        }
        else {
            // Mode 2 fouls give code 3, or -7 when pocketTimer ran out (event 10).
            if (gameMode == 2) {
                PoolTable.foulCode = ((PoolTable.pendingEvent == 10) ? -7 : 3);
            }
            else {
                // Mode 0 and 1 mapping: no contact and the shot clock give -2, the cue ball
                // pocketed and illegal pots or contacts give -1, the timer gives -7, and any other
                // event -3.
                switch (PoolTable.pendingEvent) {
                    case 1:
                    case 9: {
                        PoolTable.foulCode = -2;
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 6: {
                        PoolTable.foulCode = -1;
                        break;
                    }
                    case 10: {
                        PoolTable.foulCode = -7;
                        break;
                    }
                    default: {
                        PoolTable.foulCode = -3;
                        break;
                    }
                }
            }
            if (gameMode == 2) {
                // Example: a foul with 6000 ms left in mode 2 drops pocketTimer to 0.
                PoolTable.pocketTimer = Math.max(PoolTable.pocketTimer - 10000, 0);
            }
        }
        // A tied score with only the cue ball left gives code -8, overriding the result above.
        if (PoolTable.activeMask == 1 && PoolTable.playerScores[0] == PoolTable.playerScores[1]) {
            PoolTable.foulCode = -8;
        }
        // Example: shotPoints 10 with 5 points left on the table and a target of 20 gives 15 < 20,
        // so code 2 turns into -7.
        if (PoolTable.foulCode == 2 && PoolTable.shotPoints + countScore(PoolTable.onColour) < PoolTable.minShotPoints) {
            PoolTable.foulCode = -7;
        }
        PoolGameScreen.updateBallText();
        ++PoolTable.shotCount;
        if (this.state != 7 && PoolTable.currentPlayer == 0) {
            PoolGameScreen.incrementScore(0, 0, 1);
        }
        // pocketedOther is every ball pocketed but not legally scored, including the cue ball and
        // extra balls; only its colours are respotted.
        final int pocketedLegal = PoolTable.pocketedNow & PoolTable.playableMask;
        final int pocketedOther = PoolTable.pocketedNow & ~pocketedLegal;
        // Colours 1 to 6 that were pocketed are put back on the table unless they counted as a
        // legal pot. On a colour or with a free ball, legally potted colours are put back as
        // well.
        int respotMask = pocketedOther & 0x7E;
        if (PoolTable.onColour || PoolTable.freeBall) {
            respotMask |= (pocketedLegal & 0x7E);
        }
        if (respotMask > 0) {
            PoolGameScreen.dirtyFlag = true;
        }
        // respot pocketed colours
        for (int ball = PoolTable.ballCount - 1; ball >= 0; --ball) {
            if ((respotMask & 1 << ball) != 0x0) {
                final int[] freeSpot = this.freeSpot(ball);
                PoolTable.ballPos[ball][0] = freeSpot[0];
                PoolTable.ballPos[ball][1] = freeSpot[1];
                PoolTable.ballPos[ball][2] = TrackGeometry.halfLineWidth;
            }
        }
        // Bits are set again only after positions are placed, so findBlocker inside freeSpot does
        // not see unplaced respotted balls.
        PoolTable.activeMask |= respotMask;
        if (gameMode == 0) {
            this.view.update(PoolTable.ballPos, PoolTable.newlyMoved, PoolTable.activeMask);
        }
        PoolTable.newlyMoved = 0;
        if (gameMode == 0) {
            // Codes 1 and 2 only change onColour and keep the turn. 0 and -8 call endTurn(false),
            // which may still pass the turn when visitsLeft runs out.
            switch (PoolTable.foulCode) {
                case 2: {
                    PoolTable.onColour = false;
                    break;
                }
                case 1: {
                    PoolTable.onColour = true;
                    break;
                }
                case 0: {
                    this.endTurn(false);
                    break;
                }
                case 3:
                case -4: {
                    this.endTurn(true);
                    break;
                }
                case -1: {
                    this.endTurn(true);
                    break;
                }
                case -2: {
                    this.endTurn(true);
                    break;
                }
                case -3: {
                    this.endTurn(true);
                    break;
                }
                case -8: {
                    this.endTurn(false);
                    PoolTable.respotBlack = true;
                    break;
                }
                case -9: {
                    this.endTurn(true);
                    break;
                }
                case -10: {
                    this.endTurn(true);
                    PoolTable.visitsLeft = 2;
                    break;
                }
                // The higher score wins, and the side stored in lastFoulSide is reported to
                // finishRound.
                case -5: {
                    PoolTable.lastFoulSide = ((PoolTable.playerScores[0] > PoolTable.playerScores[1]) ? 0 : 1);
                    PoolGameScreen.finishRound(PoolTable.lastFoulSide);
                    break;
                }
                // The player who did not shoot wins.
                case -7: {
                    PoolTable.lastFoulSide = ((PoolTable.currentPlayer == 0) ? 1 : 0);
                    PoolGameScreen.finishRound(PoolTable.lastFoulSide);
                    break;
                }
                // The player who shot wins.
                case -11: {
                    PoolTable.lastFoulSide = ((PoolTable.currentPlayer == 1) ? 1 : 0);
                    PoolGameScreen.finishRound(PoolTable.lastFoulSide);
                    break;
                }
            }
            // When the turn stays and the game is not over, play returns to state 1, through state
            // 15 first when a message is pending, unless menuMode is 3.
            if (!PoolTable.turnOver && !PoolTable.gameOver) {
                if (!PoolGameScreen.hasPendingMessage() && PoolTable.shotPoints > 1) {
                    randomRange(0, 2);
                }
                if (MainMenuScreen.menuMode != 3) {
                    if (PoolGameScreen.hasPendingMessage()) {
                        PoolGameScreen.defaultState = 1;
                        PoolGameScreen.setState(15);
                    }
                    else {
                        PoolGameScreen.setState(1);
                    }
                }
            }
            if (PoolTable.foulCode == -6) {
                PoolGameScreen.setState(6);
            }
            // When the turn passes from player 0, the screen records the break, except in state 7.
            if (PoolTable.turnOver && !PoolTable.gameOver && PoolTable.currentPlayer == 0 && this.state != 7) {
                PoolGameScreen.updateMaxScore(0, 5, PoolTable.shotPoints);
                PoolGameScreen.trackMaxTurns(PoolTable.shotPoints);
            }
        }
        else if (gameMode == 2) {
            if (PoolTable.pendingEvent == 0) {
                PoolGameScreen.setState(1);
            }
            switch (PoolTable.foulCode) {
                case -5: {
                    PoolGameScreen.finishRound(0);
                    break;
                }
                case -7: {
                    PoolGameScreen.finishRound(1);
                    break;
                }
                case 2: {
                    PoolTable.onColour = false;
                    break;
                }
                case 1: {
                    if ((0x7E & PoolTable.activeMask) != 0x0) {
                        PoolTable.onColour = true;
                        break;
                    }
                    break;
                }
                default: {
                    PoolTable.onColour = false;
                    break;
                }
            }
        }
        else if (gameMode == 3 || gameMode == 4) {
            // Modes 3 and 4: phase 0 saves the layout after the first shot as a reference; later
            // shots are compared against it.
            if (PoolTable.shotPhase == 0) {
                if (PoolTable.savedActiveMask == 0) {
                    PoolTable.savedActiveMask = PoolTable.activeMask;
                    PoolTable.savedFirstBallHit = PoolTable.firstBallHit;
                    PoolTable.savedFirstPocketed = PoolTable.firstPocketed;
                    if (gameMode == 4) {
                        PoolTable.breakStart[0] = PoolTable.ballPos[0][0];
                        PoolTable.breakStart[1] = PoolTable.ballPos[0][1];
                    }
                    PoolTable.shotCount = 0;
                }
            }
            else if (this.state != 7) {
                PoolTable.shotPhase = 3;
                --PoolTable.phaseCounter;
                // The attempt succeeds only when activeMask, the first ball hit and the first
                // pocket all match the saved reference; if allowRepeat is false only activeMask
                // has to match.
                PoolTable.shotRepeatMask = (PoolTable.savedActiveMask == PoolTable.activeMask);
                PoolTable.sameCueCell = (!PoolTable.allowRepeat || (PoolTable.savedFirstBallHit == PoolTable.firstBallHit && PoolTable.savedFirstPocketed == PoolTable.firstPocketed));
                if (PoolTable.shotRepeatMask && PoolTable.sameCueCell && PoolTable.pendingEvent != 2) {
                    PoolTable.shotPhase = 2;
                    PoolGameScreen.finishRound(0);
                }
                else if (PoolTable.phaseCounter == 0) {
                    PoolGameScreen.finishRound(1);
                }
                // Every compared attempt ends the turn, whatever the result.
                this.endTurn(true);
            }
        }
        // A pending visitsLeft of 2 (set by code -10) is dropped to 1 when the turn did not end.
        if (!PoolTable.turnOver && PoolTable.visitsLeft == 2) {
            PoolTable.visitsLeft = 1;
        }
        // A free ball lasts for one shot only.
        PoolTable.freeBall = false;
        PoolGameScreen.updateBallText();
    }

    /**
     * n = 0 stores side 4 and reports result 1; any other n stores side 5 and reports 0. The
     * current turn's break is recorded for player 0 first.
     */
    public static void finishGame(final int n) {
        if (n == 0) {
            PoolTable.lastFoulSide = 4;
        }
        else {
            PoolTable.lastFoulSide = 5;
        }
        if (PoolTable.currentPlayer == 0) {
            PoolGameScreen.updateMaxScore(0, 5, PoolTable.shotPoints);
            PoolGameScreen.trackMaxTurns(PoolTable.shotPoints);
        }
        PoolGameScreen.copyScores(1, 0);
        PoolGameScreen.finishRound((n == 0) ? 1 : 0);
    }

    /**
     * Mode 0: checks whether any legal ball can be reached in a straight line, aiming at its
     * centre and at points to each side of it. canAim ends up true only when none can.
     */
    private void checkAim() {
        if (gameMode == 0 && !PoolTable.cueBallInHand) {
            final int filterMask = this.filterMask(PoolTable.activeMask);
            final int[] cuePos = PoolTable.ballPos[0];
            boolean found = false;
            for (int i = 0; i < PoolTable.ballCount; ++i) {
                if ((filterMask & 1 << i) != 0x0) {
                    final int[] target = PoolTable.ballPos[i];
                    VecMath.sub(PoolTable.tmpVecA, target, cuePos);
                    VecMath.norm2d(PoolTable.tmpVecA, PoolTable.tmpVecA);
                    // Returning i means the ray meets the target before any other active ball, so
                    // the ball can be hit directly.
                    if (findBestBall(PoolTable.ballPos, cuePos, PoolTable.tmpVecA, PoolTable.tmpNear, PoolTable.activeMask) == i) {
                        found = true;
                        break;
                    }
                    // try both edges of the target ball as well
                    VecMath.scale(PoolTable.tmpVecA, PoolTable.tmpVecA, TrackGeometry.lineWidth - 16384);
                    PoolTable.tmpVecB[0] = -PoolTable.tmpVecA[1];
                    PoolTable.tmpVecB[1] = PoolTable.tmpVecA[0];
                    VecMath.add(PoolTable.tmpVecB, PoolTable.tmpVecB, target);
                    VecMath.sub(PoolTable.tmpVecB, PoolTable.tmpVecB, cuePos);
                    VecMath.norm2d(PoolTable.tmpVecB, PoolTable.tmpVecB);
                    if (findBestBall(PoolTable.ballPos, cuePos, PoolTable.tmpVecB, PoolTable.tmpNear, PoolTable.activeMask) == i) {
                        found = true;
                        break;
                    }
                    PoolTable.tmpVecC[0] = PoolTable.tmpVecA[1];
                    PoolTable.tmpVecC[1] = -PoolTable.tmpVecA[0];
                    VecMath.add(PoolTable.tmpVecC, PoolTable.tmpVecC, target);
                    VecMath.sub(PoolTable.tmpVecC, PoolTable.tmpVecC, cuePos);
                    VecMath.norm2d(PoolTable.tmpVecC, PoolTable.tmpVecC);
                    if (findBestBall(PoolTable.ballPos, cuePos, PoolTable.tmpVecC, PoolTable.tmpNear, PoolTable.activeMask) == i) {
                        found = true;
                        break;
                    }
                }
            }
            PoolTable.canAim = !found;
        }
        else {
            PoolTable.canAim = false;
        }
    }

    /**
     * True when the shot clock is enabled by the menu and the table is not in the opening-shot
     * case of canShoot.
     */
    public final boolean isAutoShot() {
        return PoolTable.autoShotEnabled && !this.canShoot();
    }

    private void updateAutoTime() {
        if (this.isAutoShot()) {
            // Example: difficulty 2 gives 25000 × 1 = 25000 ms; difficulties 0 and 1 give 50000.
            PoolTable.autoShotTimer = 25000 * PoolTable.speedLevelDelay[PoolTable.difficulty];
        }
        else {
            PoolTable.autoShotTimer = -1;
        }
    }

    /**
     * Every change records the old state, resets stateTime and forces a repaint. Only state 1 has
     * its own setup here.
     */
    public final void changeState(final int state) {
        BaseScreen.forcePaint();
        this.previousState = this.state;
        this.state = state;
        this.stateTime = 0;
        int n = -1;
        switch (this.state) {
            case 1: {
                boolean b = false;
                // A missing cue ball is put back on its spot, and b later gives ball in hand in
                // modes 0 and 4.
                if ((PoolTable.activeMask & 0x1) == 0x0) {
                    initFirstBall();
                    b = true;
                }
                // Code -6 in mode 0 re-racks the table and restarts as an opening shot with the
                // cue ball in hand.
                if (gameMode == 0 && PoolTable.foulCode == -6) {
                    layoutBalls();
                    PoolTable.firstShot = true;
                    PoolTable.shotCount = 0;
                    PoolTable.cueBallInHand = true;
                }
                PoolTable.firstBallHit = 0;
                PoolTable.firstPocketed = -1;
                PoolTable.cueLastBall = 0;
                this.updateAutoTime();
                // When the turn has passed, mode 0 switches players and other modes always return
                // to player 0; the turn totals and onColour reset.
                if (PoolTable.turnOver) {
                    if (gameMode == 0) {
                        PoolTable.currentPlayer = 1 - PoolTable.currentPlayer;
                        updateAutoFlag();
                    }
                    else {
                        PoolTable.currentPlayer = 0;
                    }
                    PoolTable.turnOver = false;
                    PoolTable.onColour = false;
                    PoolTable.shotCount = 0;
                    PoolTable.shotPoints = 0;
                    this.checkAim();
                }
                else {
                    this.checkAim();
                    updateAutoFlag();
                    // A human with a clear shot goes straight to aiming: state 2 directly with
                    // quick aim, or through state 8 without it.
                    if (!PoolTable.autoPlay && !PoolTable.canAim && !PoolTable.cueBallInHand) {
                        if (PoolGameScreen.turnsEnabled) {
                            n = 2;
                        }
                        else {
                            // Setting state to 2 first makes the follow-up changeState(8) record 2
                            // as previousState.
                            this.state = 2;
                            n = 8;
                        }
                    }
                }
                // Repeating the shot is allowed while the deficit is within reach: everything left
                // on the table plus 8.
                PoolTable.canRepeatShot = (PoolTable.playerScores[1 - PoolTable.currentPlayer] - PoolTable.playerScores[PoolTable.currentPlayer] <= countScore(PoolTable.onColour) + 8);
                // Code -9 or a cue ball just put back gives ball in hand, but only in modes 0 and
                // 4.
                if ((PoolTable.foulCode == -9 || b) && (gameMode == 0 || gameMode == 4)) {
                    PoolTable.cueBallInHand = true;
                }
                // A free ball is granted after a foul when the next player has no direct line to a
                // legal ball, or always after code -10.
                if ((PoolTable.pendingEvent != 0 && !PoolTable.cueBallInHand && PoolTable.canAim) || PoolTable.foulCode == -10) {
                    PoolTable.freeBall = true;
                }
                // Both are cleared here, so the next shot starts with no leftover event or code.
                PoolTable.pendingEvent = 0;
                PoolTable.foulCode = 0;
                // Modes 3 and 4 mark the start of an attempt with shotPhase 1.
                if (gameMode == 3 || gameMode == 4) {
                    PoolTable.shotPhase = 1;
                    break;
                }
                break;
            }
        }
        PoolGameScreen.enterState(state);
        if (n != -1) {
            // The follow-up state is entered only after onStateChanged has reported the first one.
            this.changeState(n);
        }
    }

    /**
     * Example: a full-power shot has shotWait 32768; in state 7 with spinScale 131072 the wait
     * becomes 16384.
     */
    public final int shotDuration() {
        int n = PoolTable.shotWait;
        if (this.state == 7) {
            // In state 7 the wait before the shot is divided by spinScale, and the physics step is
            // later multiplied by it, so the state runs at a different speed.
            n = VecMath.divFP(n, this.spinScale);
        }
        return n;
    }

    public final void tick() {
        // Frame time in 16.16 for stateTime and the physics; the timers use
        // Application.lastFrameTime in ms.
        final int frameTime = Application.fp_deltatime;
        // The shot clock runs only in the aiming states 2, 3, 4 and 8; when it reaches zero the
        // shot is resolved, and resolveShot then reports event 9.
        if ((this.state == 8 || this.state == 2 || this.state == 3 || this.state == 4) && PoolTable.autoShotTimer > 0
                && (PoolTable.autoShotTimer = Math.max(PoolTable.autoShotTimer - Application.lastFrameTime, 0)) == 0) {
            this.resolveShot();
        }
        this.stateTime += frameTime;
        // pocketTimer runs down during play, a shot's roll included; run out during a roll, it is
        // read at the shot's end (event 10). It stops once only the cue ball is left.
        if (PoolTable.pocketTimer > 0 && this.state != 0 && this.state != 6 && this.state != 7 && this.state != 17 && this.state != 11
                && this.state != 12 && PoolTable.activeMask != 1
                && (PoolTable.pocketTimer = Math.max(PoolTable.pocketTimer - Application.lastFrameTime, 0)) == 0
                && this.state != 5) {
            this.resolveShot();
        }
        // States 1 to 4 do nothing more here. States 5 and 7 run the shot, and all other states
        // only advance the clocks above.
        switch (this.state) {
            case 1:
            case 2:
            case 3:
            case 4: {
                return;
            }
            case 5:
            case 7: {
                // The simulation waits until the state has lasted longer than shotDuration. The
                // queued cue sound plays once, at that moment.
                if (this.stateTime > this.shotDuration()) {
                    if (PoolTable.pendingSoundId >= 0) {
                        SoundBank.play(1, PoolTable.pendingSoundId, false, 0);
                        PoolTable.pendingSoundId = -1;
                    }
                    if (PoolTable.movingMask != 0) {
                        int stepTime = Application.fp_deltatime;
                        if (this.state == 7) {
                            stepTime = FixedPoint.fpMul(stepTime, this.spinScale);
                        }
                        // One frame adds at most 6553, about two steps' worth, so a slow frame
                        // cannot queue a long run of steps. The remainder carries over.
                        PoolTable.accumulatedTime += Math.min(stepTime, 6553);
                        // fixed physics steps of 0.05
                        while (PoolTable.accumulatedTime > 3276) {
                            PoolTable.physicsTimeDone += 3276;
                            // movingMask is rebuilt from scratch every step, so a ball drops out
                            // of it as soon as all its speed and spin components fall inside plus
                            // or minus 16.
                            PoolTable.movingMask = 0;
                            boolean ballHit = false;
                            boolean cushionHit = false;
                            ++PoolTable.physicsSteps;
                            for (int i = 0; i < PoolTable.ballCount; ++i) {
                                if ((PoolTable.activeMask & 1 << i) != 0x0) {
                                    final int[] array = PoolTable.ballPos[i];
                                    final int[] array2 = PoolTable.ballVel[i];
                                    final int[] array3 = PoolTable.ballSpin[i];
                                    // A ball is treated as at rest only when all three velocity
                                    // components and the rolling spin are inside plus or minus 16;
                                    // its side spin and prevPos are then zeroed.
                                    if (array2[0] > -16 && array2[0] < 16 && array2[1] > -16 && array2[1] < 16 && array2[2] > -16 && array2[2] < 16 && array3[1] > -16 && array3[1] < 16) {
                                        array3[0] = 0;
                                        PoolTable.prevPos[i][0] = 0;
                                        PoolTable.prevPos[i][1] = 0;
                                    }
                                    else {
                                        PoolTable.movingMask |= 1 << i;
                                        // Rolling and spin integration only applies to balls
                                        // resting at table height; a ball already dropping into a
                                        // pocket skips it.
                                        if (array[2] == TrackGeometry.halfLineWidth) {
                                            // Only balls on the cloth run rolling and spin.
                                            // advance's result is kept in hitMask and fed back on
                                            // the next step.
                                            if (BallMath.advance(3276, array2, array3, PoolTable.prevPos[i], (PoolTable.hitMask & 1 << i) != 0x0)) {
                                                PoolTable.hitMask |= 1 << i;
                                            }
                                            else {
                                                PoolTable.hitMask &= ~(1 << i);
                                            }
                                        }
                                        // The position before this step is kept for the ball
                                        // contact test and for resolveBoundary.
                                        PoolTable.tmpSavedPos[0] = array[0];
                                        PoolTable.tmpSavedPos[1] = array[1];
                                        // Moves by velocity times the step, z included, so a
                                        // falling ball keeps sinking.
                                        VecMath.addScaled3(array, array, array2, 3276);
                                        // A ball whose height falls below minus pocketThreshold
                                        // counts as pocketed: it leaves activeMask and its
                                        // velocity is zeroed.
                                        if (array[2] < -PoolTable.pocketThreshold) {
                                            PoolTable.pocketedNow |= 1 << i;
                                            // Sector of the drop, used for the nominated pocket
                                            // check and firstPocketed.
                                            final int sectorOf = TrackGeometry.sectorOf(PoolTable.ballPos[i]);
                                            if (i == PoolTable.nominatedBall) {
                                                PoolTable.lastPocketedC = sectorOf;
                                            }
                                            if (PoolTable.firstPocketed == -1) {
                                                PoolTable.firstPocketed = sectorOf;
                                            }
                                            if (PoolTable.gameMode == 2 && i > 0 && i <= 6) {
                                                // Example: ball 3 gives (3 + 1) << 1 = 8, adding
                                                // 8000 to pocketTimer; balls 1 to 6 give 4 to 14.
                                                final int n5 = i + 1 << 1;
                                                PoolTable.pocketTimer += n5 * 1000;
                                                // Only the first two pockets of a shot are recorded
                                                // for replay; the buffer has two entries.
                                                if (PoolTable.replayCount < 2) {
                                                    PoolTable.replayBuffer[PoolTable.replayCount] = n5;
                                                    // A timer of 0 means no entry is showing, so this
                                                    // entry starts showing at once.
                                                    if (PoolTable.replayTimer == 0) {
                                                        PoolTable.replayIndex = PoolTable.replayCount;
                                                        PoolTable.replayTimer = 2000;
                                                    }
                                                    ++PoolTable.replayCount;
                                                }
                                            }
                                            PoolTable.activeMask &= ~(1 << i);
                                            array2[2] = 0;
                                            array2[1] = 0;
                                            array2[0] = 0;
                                            PoolTable.movingMask &= ~(1 << i);
                                        }
                                        else {
                                            int nearest;
                                            // The contact test uses the position from before this
                                            // step, so a fast ball cannot pass through another
                                            // ball within one step.
                                            if (PoolTable.ballPos[i][2] == TrackGeometry.halfLineWidth && (nearest = findNearest(PoolTable.tmpSavedPos, array, i)) != -1) {
                                                ballHit = true;
                                                VecMath.len2d(array2);
                                                // The ball that moved this step is passed as the
                                                // striker.
                                                this.linkBalls(i, nearest);
                                                // The first ball touched by the cue ball is stored
                                                // in firstBallHit; that value drives foul detection in
                                                // resolveShot.
                                                if (i == 0 && PoolTable.firstBallHit == 0) {
                                                    PoolTable.firstBallHit = nearest;
                                                    PoolTable.cueLastBall = nearest;
                                                    PoolTable.movingMask |= 1 << PoolTable.firstBallHit;
                                                    PoolGameScreen.resetTimer();
                                                }
                                                else if (i == PoolTable.cueLastBall) {
                                                    PoolTable.cueLastBall = nearest;
                                                    PoolGameScreen.resetTimer();
                                                }
                                                // Contacts between two object balls are recorded in
                                                // linkMask.
                                                if (i != 0 && nearest != 0) {
                                                    PoolTable.linkMask |= 1 << i;
                                                    PoolTable.linkMask |= 1 << nearest;
                                                }
                                            }
                                            // The boundary is only resolved once the ball is past
                                            // the safe half width or length, which keeps the
                                            // cushion test off most of the cloth.
                                            if ((Math.abs(array[0]) >= TrackGeometry.safeHalfWidth || Math.abs(array[1]) >= TrackGeometry.safeHalfLength) && TrackGeometry.resolveBoundary(array, PoolTable.tmpNormalV, PoolTable.tmpSavedPos, array) != -1) {
                                                // Cushion contacts are recorded in bounceMask and
                                                // sidePocketed only once the cue ball has touched a
                                                // ball.
                                                if (PoolTable.firstBallHit > 0) {
                                                    PoolTable.bounceMask |= 1 << i;
                                                    PoolTable.sidePocketed |= 1 << i;
                                                    if (PoolTable.firstKickBall == -1) {
                                                        PoolTable.firstKickBall = TrackGeometry.nearestWallIndex(array);
                                                    }
                                                }
                                                // The spin in slot [0] is reflected off the cushion
                                                // normal, and the ball is flagged in hitMask.
                                                array3[0] = BallMath.reflectVector(array3[0], array2, PoolTable.tmpNormalV);
                                                PoolTable.hitMask |= 1 << i;
                                                cushionHit = true;
                                            }
                                            // Checked again with the position after the cushion
                                            // was resolved.
                                            if (Math.abs(array[0]) >= TrackGeometry.safeHalfWidth || Math.abs(array[1]) >= TrackGeometry.safeHalfLength) {
                                                final int[] array4 = PoolTable.ballPos[i];
                                                final int[] array5 = PoolTable.ballVel[i];
                                                // Inside the table rectangle, each of the six posts
                                                // is tested for a drop or a pull.
                                                if (Math.abs(array4[0]) <= TrackGeometry.halfWidth && Math.abs(array4[1]) <= TrackGeometry.halfLength) {
                                                    // near a pocket mouth: drop in or get pulled towards it
                                                    for (int j = 0; j < 6; ++j) {
                                                        VecMath.sub(PoolTable.tmpOff, TrackGeometry.postPoints[j], array4);
                                                        // The capture radius is the post radius plus 32768
                                                        // (0.5 in 16.16).
                                                        final int captureRadius = TrackGeometry.postPoints[j][2] + 32768;
                                                        int f;
                                                        if (Math.abs(PoolTable.tmpOff[0]) < captureRadius && Math.abs(PoolTable.tmpOff[1]) < captureRadius
                                                                && (f = VecMath.norm2d(PoolTable.tmpOff, PoolTable.tmpOff)) < captureRadius) {
                                                            if (PoolTable.ballPos[i][2] == TrackGeometry.halfLineWidth) {
                                                                // The ball drops in once its centre is deeper than
                                                                // half a ball inside the capture radius; closer to
                                                                // the edge it is only pulled towards the post.
                                                                if (f < captureRadius - TrackGeometry.halfLineWidth) {
                                                                    pocketBall(i);
                                                                }
                                                                else {
                                                                    // Velocity is nudged towards the post by pocketPull
                                                                    // times one step, along the unit offset from the
                                                                    // ball.
                                                                    VecMath.addScaled(array5, array5, PoolTable.tmpOff, FixedPoint.fpMul(BallMath.pocketPull, 3276));
                                                                }
                                                            }
                                                            else {
                                                                // A ball already falling loses its horizontal speed,
                                                                // so it drops straight down.
                                                                array5[0] = 0;
                                                                array5[1] = 0;
                                                            }
                                                        }
                                                    }
                                                }
                                                else if (array4[2] == TrackGeometry.halfLineWidth) {
                                                    pocketBall(i);
                                                    final int[] array6 = PoolTable.ballPos[i];
                                                    // Starting distance 16777216 (256 in 16.16) is
                                                    // farther than any post.
                                                    int nearestDistance = 16777216;
                                                    int nearestPost = -1;
                                                    for (int k = 0; k < 6; ++k) {
                                                        VecMath.sub(PoolTable.tmpOff, TrackGeometry.postPoints[k], array6);
                                                        int f2;
                                                        if (Math.abs(PoolTable.tmpOff[0]) < nearestDistance && Math.abs(PoolTable.tmpOff[1]) < nearestDistance
                                                                && (f2 = VecMath.norm2d(PoolTable.tmpOff, PoolTable.tmpOff)) < nearestDistance) {
                                                            nearestDistance = f2;
                                                            nearestPost = k;
                                                        }
                                                    }
                                                    // With no post found, the ball is clamped back
                                                    // inside the table rectangle.
                                                    if (nearestPost == -1) {
                                                        array6[0] = FixedPoint.clamp(array6[0], -TrackGeometry.halfWidth, TrackGeometry.halfWidth);
                                                        array6[1] = FixedPoint.clamp(array6[1], -TrackGeometry.halfLength, TrackGeometry.halfLength);
                                                    }
                                                    else {
                                                        final int postRadius = TrackGeometry.postPoints[nearestPost][2];
                                                        VecMath.sub(PoolTable.tmpOff, TrackGeometry.postPoints[nearestPost], array6);
                                                        final int f3 = VecMath.norm2d(PoolTable.tmpOff, PoolTable.tmpOff);
                                                        // Example: with the ball 0.5 outside the inner limit
                                                        // postRadius - halfLineWidth, it moves 0.5 towards
                                                        // the post and ends on that limit.
                                                        if (f3 > postRadius - TrackGeometry.halfLineWidth) {
                                                            VecMath.addScaled(array6, array6, PoolTable.tmpOff, f3 - postRadius + TrackGeometry.halfLineWidth);
                                                        }
                                                    }
                                                }
                                                else {
                                                    PoolTable.ballVel[i][0] = 0;
                                                    PoolTable.ballVel[i][1] = 0;
                                                }
                                            }
                                        }
                                    }
                                    // A contact pair is dropped once the balls have separated
                                    // beyond separateDistance, or once both are nearly still;
                                    // until then findNearest ignores the pair so they cannot
                                    // collide twice.
                                    if (PoolTable.contactMask[i] != 0x0) {
                                        // b3 is true when this ball is almost still in x and y.
                                        final boolean b3 = PoolTable.ballVel[i][0] > -16 && PoolTable.ballVel[i][0] < 16 && PoolTable.ballVel[i][1] > -16 && PoolTable.ballVel[i][1] < 16;
                                        final int[] array7 = PoolTable.ballPos[i];
                                        for (int n13 = 0; n13 < PoolTable.ballCount; ++n13) {
                                            if ((PoolTable.contactMask[i] & 1 << n13) != 0x0) {
                                                // Pairs with an inactive ball, or a ball paired with
                                                // itself, fall through and are dropped at once.
                                                if ((PoolTable.activeMask & 1 << n13) != 0x0 && i != n13) {
                                                    final int[] array8 = PoolTable.ballPos[n13];
                                                    final int b4 = Math.abs(array7[0] - array8[0]);
                                                    final int b5 = Math.abs(array7[1] - array8[1]);
                                                    // A cheap per-axis test first; the exact distance is
                                                    // computed only when the box is exceeded, and a pair
                                                    // past the box but not yet beyond separateDistance
                                                    // is kept.
                                                    if (b4 > PoolTable.separateDistance || b5 > PoolTable.separateDistance) {
                                                        VecMath.sub(PoolTable.tmpWork, array7, array8);
                                                        if (VecMath.norm2d(PoolTable.tmpWork, PoolTable.tmpWork) > PoolTable.separateDistance) {
                                                            PoolTable.contactMask[i] &= ~(1 << n13);
                                                        }
                                                        continue;
                                                    }
                                                    // A pair still inside the box is kept while either
                                                    // ball moves, and dropped once both are nearly
                                                    // still.
                                                    if (!b3 || PoolTable.ballVel[n13][0] <= -16 || PoolTable.ballVel[n13][0] >= 16 || PoolTable.ballVel[n13][1] <= -16 || PoolTable.ballVel[n13][1] >= 16) {
                                                        continue;
                                                    }
                                                }
                                                PoolTable.contactMask[i] &= ~(1 << n13);
                                            }
                                        }
                                    }
                                }
                            }
                            // Collects every ball that moved in this step for resolveShot's view
                            // update.
                            PoolTable.newlyMoved |= PoolTable.movingMask;
                            // push overlapping balls apart
                            for (int l = 0; l < PoolTable.ballCount; ++l) {
                                if ((PoolTable.activeMask & 1 << l) != 0x0) {
                                    final int[] array9 = PoolTable.ballPos[l];
                                    for (int n14 = 0; n14 < PoolTable.ballCount; ++n14) {
                                        if ((PoolTable.activeMask & 1 << n14) != 0x0 && l != n14) {
                                            final int[] array10 = PoolTable.ballPos[n14];
                                            // Per-axis box test before the exact distance, for
                                            // every ordered pair of active balls.
                                            if (Math.abs(array9[0] - array10[0]) < PoolTable.closeDistance && Math.abs(array9[1] - array10[1]) < PoolTable.closeDistance) {
                                                VecMath.sub(PoolTable.tmpWork, array9, array10);
                                                final int f4 = VecMath.norm2d(PoolTable.tmpWork, PoolTable.tmpWork);
                                                // Overlap is corrected only when it is more than
                                                // 2048 below one ball width; each ball moves half of
                                                // the overlap in opposite directions.
                                                if (f4 < TrackGeometry.lineWidth - 2048) {
                                                    // n15 is negative. Example: centres 4096 short of a
                                                    // ball width give n15 = -2048, so each ball moves
                                                    // 2048 away from the other.
                                                    final int n15 = (f4 - TrackGeometry.lineWidth) / 2;
                                                    PoolTable.tmpSavedPos[0] = array9[0];
                                                    PoolTable.tmpSavedPos[1] = array9[1];
                                                    VecMath.addScaled(array9, array9, PoolTable.tmpWork, -n15);
                                                    // Each pushed ball is brought back inside the
                                                    // cushions with its pre-push position as the
                                                    // reference.
                                                    TrackGeometry.resolveBoundary(array9, PoolTable.tmpNormalV, PoolTable.tmpSavedPos, array9);
                                                    PoolTable.tmpSavedPos[0] = array10[0];
                                                    PoolTable.tmpSavedPos[1] = array10[1];
                                                    VecMath.addScaled(array10, array10, PoolTable.tmpWork, n15);
                                                    TrackGeometry.resolveBoundary(array10, PoolTable.tmpNormalV, PoolTable.tmpSavedPos, array10);
                                                    // When both balls list each other as in contact,
                                                    // they are linked again only if their directions of
                                                    // travel now converge (negative dot product); the
                                                    // faster ball is passed as the striker.
                                                    if ((PoolTable.contactMask[l] & 1 << n14) != 0x0 && (PoolTable.contactMask[n14] & 1 << l) != 0x0) {
                                                        final int f5 = VecMath.norm2d(PoolTable.tmpSpinA, PoolTable.ballVel[l]);
                                                        final int f6 = VecMath.norm2d(PoolTable.tmpSpinB, PoolTable.ballVel[n14]);
                                                        if (f5 >= 1024 || f6 >= 1024) {
                                                            if (f5 < f6) {
                                                                VecMath.sub(PoolTable.tmpSpinA, PoolTable.ballPos[n14], PoolTable.ballPos[l]);
                                                                VecMath.norm2d(PoolTable.tmpSpinA, PoolTable.tmpSpinA);
                                                            }
                                                            else {
                                                                VecMath.sub(PoolTable.tmpSpinB, PoolTable.ballPos[l], PoolTable.ballPos[n14]);
                                                                VecMath.norm2d(PoolTable.tmpSpinB, PoolTable.tmpSpinB);
                                                            }
                                                            if (VecMath.dot2d(PoolTable.tmpSpinA, PoolTable.tmpSpinB) < 0) {
                                                                if (f5 > f6) {
                                                                    this.linkBalls(l, n14);
                                                                }
                                                                else {
                                                                    this.linkBalls(n14, l);
                                                                }
                                                            }
                                                        }
                                                    }
                                                    else if (VecMath.norm2d(PoolTable.tmpSpinA, PoolTable.ballVel[l]) > VecMath.norm2d(PoolTable.tmpSpinB, PoolTable.ballVel[n14])) {
                                                        this.linkBalls(l, n14);
                                                    }
                                                    else {
                                                        this.linkBalls(n14, l);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // One click per physics step that had a ball contact.
                            if (ballHit) {
                                SoundBank.play(1, 0, false, 0);
                            }
                            final boolean b6 = ballHit || cushionHit;
                            // The screen applies one step's worth of spin, in the same units as
                            // the physics step.
                            PoolGameScreen.applySpin(3276);
                            PoolTable.accumulatedTime -= 3276;
                            if (b6) {
                                PoolGameScreen.dirtyFlag = true;
                            }
                        }
                        // The shot ends only once no ball is moving; ball positions are restored
                        // and the result is resolved at that point.
                        if (PoolTable.movingMask == 0) {
                            // restoreBalls also calls clearWork, which zeroes velocities, spin,
                            // directions and contactMask for all 22 slots.
                            this.restoreBalls();
                            this.resolveShot();
                        }
                    }
                }
                break;
            }
        }
    }

    private static int randomKick(final int n, final boolean b) {
        // The kick is 10 to 30 in 16.16, scaled by n and divided by 100 (6553600), so it is 10 to
        // 30 percent of n, with a random sign when b is set.
        int kick = randomRange(10, 30) << 16;
        if (b && randomRange(0, 1) == 0) {
            kick = -kick;
        }
        // Example: n = 21845 gives a kick from about 2184 to 6553, always positive when b is
        // false.
        return VecMath.divFP(FixedPoint.fpMul(kick, n), 6553600);
    }

    /**
     * Plays one computer turn: it stores a snapshot, takes the next plan, adds random error from
     * the opponent's stats, fires through startShot and enters state 5.
     */
    public final void prepareNextShot() {
        PoolTable.targetBall = -1;
        PoolTable.pendingEvent = 0;
        PoolTable.foulCode = 0;
        // Table state before the computer's shot is stored in PoolGameScreen.savedSnapshot.
        PoolGameScreen.savedSnapshot = this.saveState();
        PoolTable.ai.tickPlan();
        if (PoolTable.ai.hasPlan()) {
            final ShotPlan nextPlan = PoolTable.ai.nextPlan();
            PoolTable.nominatedBall = -1;
            PoolTable.nominatedPocket = -1;
            PoolTable.targetBall = nextPlan.fromIndex;
            PoolTable.targetOffset[0] = nextPlan.targetPos[0];
            PoolTable.targetOffset[1] = nextPlan.targetPos[1];
            // Plan flag 2 places the cue ball, both in the physics and in the renderer.
            if (nextPlan.hasFlag(2)) {
                PoolTable.ballPos[0][0] = nextPlan.cuePos[0];
                PoolTable.ballPos[0][1] = nextPlan.cuePos[1];
                this.view.basePoints[0][0] = nextPlan.cuePos[0];
                this.view.basePoints[0][1] = nextPlan.cuePos[1];
            }
            int scaledStat = PlayerSelect.getScaledStat(PoolTable.opponent, 0, PoolTable.difficulty);
            if (nextPlan.fromIndex == 0) {
                final int stat = PlayerSelect.getStat(PoolTable.opponent, 3);
                // For the cue ball as target, a failed roll against stat 3 halves the accuracy
                // stat.
                if (randomRange(0, 100) >= stat) {
                    scaledStat >>= 1;
                }
            }
            int powerKick = 0;
            int spinKick = 0;
            // Accuracy is held between 10 and 99 percent, so even the best setting can miss and
            // the worst can still hit.
            final int accuracy = FixedPoint.clamp(scaledStat - nextPlan.difficulty + scaledStat / 2, 10, 99);
            // The opening shot covered by canShoot always gets the random error.
            if (randomRange(0, 100) > accuracy || this.canShoot()) {
                final int missX = randomKick(PoolTable.halfBallSize, true);
                final int missY = randomKick(PoolTable.halfBallSize, true);
                PoolTable.targetOffset[0] += missX;
                PoolTable.targetOffset[1] += missY;
                // Power and spin kicks are always positive, so a miss hits harder and adds spin to
                // both axes.
                powerKick = randomKick(21845, false);
                spinKick = randomKick(21845, false);
            }
            VecMath.sub(PoolTable.targetPos, PoolTable.targetOffset, PoolTable.ballPos[0]);
            VecMath.norm2d(PoolTable.targetPos, PoolTable.targetPos);
            // Power is held between 0 and full (65536) after the kick.
            final int power = FixedPoint.clamp(nextPlan.power + powerKick, 0, 65536);
            this.startShot(PoolTable.targetPos, power, nextPlan.spinX + spinKick, nextPlan.spinY + spinKick);
        }
        else {
            // prevPos[0] is used as scratch for the direction; setupShot then overwrites it with
            // the same value.
            PoolTable.prevPos[0][0] = -FixedPoint.sinLut(0);
            // With no plan, the cue ball is shot straight along +y at half power.
            PoolTable.prevPos[0][1] = FixedPoint.sinLut(4194304);
            this.startShot(PoolTable.prevPos[0], 32768, 0, 0);
        }
        BaseScreen.forcePaint();
        Application.timeLastFrame = System.currentTimeMillis();
        // State 5 starts the simulated roll in tick.
        PoolGameScreen.setState(5);
    }

    public final void setupShot(final int[] direction, final int power, int spinX, int spinY) {
        // Speed is maxSpeed scaled by power. Example: power 32768 gives half of BallMath.maxSpeed.
        final int speed = FixedPoint.fpMul(power, BallMath.maxSpeed);
        // Spin is scaled by power too, so a half-power shot carries half the requested spin.
        spinX = FixedPoint.fpMul(spinX, power);
        spinY = FixedPoint.fpMul(spinY, power);
        PoolTable.prevPos[0][0] = (PoolTable.ballVel[0][0] = direction[0]);
        PoolTable.prevPos[0][1] = (PoolTable.ballVel[0][1] = direction[1]);
        PoolTable.ballVel[0][2] = 0;
        PoolTable.ballVel[0][0] = FixedPoint.fpMul(PoolTable.ballVel[0][0], speed);
        PoolTable.ballVel[0][1] = FixedPoint.fpMul(PoolTable.ballVel[0][1], speed);
        // Slot [0] takes the negated spinX and slot [1] takes spinY, both times spinFactor.
        PoolTable.ballSpin[0][0] = FixedPoint.fpMul(-spinX, BallMath.spinFactor);
        PoolTable.ballSpin[0][1] = FixedPoint.fpMul(spinY, BallMath.spinFactor);
        PoolTable.cueStartPos[0] = PoolTable.ballPos[0][0];
        PoolTable.cueStartPos[1] = PoolTable.ballPos[0][1];
        PoolTable.firstBallHit = 0;
        PoolTable.firstPocketed = -1;
        PoolTable.cueLastBall = 0;
        PoolTable.accumulatedTime = 0;
        PoolTable.foulCode = 0;
        PoolTable.pendingEvent = 0;
        PoolTable.physicsTimeDone = 0;
        // Only the cue ball moves at first, and it counts as moved for the renderer.
        PoolTable.movingMask = 1;
        PoolTable.hitMask = 0;
        PoolTable.newlyMoved = 1;
        PoolTable.bounceMask = 0;
        PoolTable.linkMask = 0;
        PoolTable.sidePocketed = 0;
        PoolTable.firstKickBall = -1;
        PoolTable.replayCount = 0;
        PoolTable.replayIndex = 0;
        PoolTable.replayTimer = 0;
        // Stronger shots wait less before the simulation starts. Example: full power 65536 gives
        // 32768, and zero power gives 98304.
        PoolTable.shotWait = 65536 - power + 32768;
        PoolTable.pocketedNow = 0;
        // The same legal mask fills all three snapshots, taken before any ball moves.
        PoolTable.eligibleMask = this.filterMask(PoolTable.activeMask);
        PoolTable.playableMask = this.filterMask(PoolTable.activeMask);
        PoolTable.lastPocketedC = -1;
        PoolTable.frictionMask = this.filterMask(PoolTable.activeMask);
        // Balls already touching at the start of the shot are recorded, so linkBalls can pass an
        // impulse through a touching cluster.
        for (int i = 0; i < PoolTable.ballCount; ++i) {
            PoolTable.neighbourMask[i] = 0;
            if ((PoolTable.activeMask & 1 << i) != 0x0) {
                final int[] array2 = PoolTable.ballPos[i];
                for (int j = 0; j < PoolTable.ballCount; ++j) {
                    if ((PoolTable.activeMask & 1 << j) != 0x0 && i != j && overlaps(array2, PoolTable.ballPos[j])) {
                        PoolTable.neighbourMask[i] |= 1 << j;
                    }
                }
            }
        }
    }

    /**
     * Skips ball 0. Returns the nearest ball ahead of origin array2 along direction array3 that
     * the ray can touch, and writes the contact point into array4. Returns -1 if no ball
     * qualifies.
     */
    public static int findBestBall(final int[][] array, final int[] array2, final int[] array3, final int[] array4, final int n) {
        int bestDistance = 16777216;
        int best = -1;
        for (int i = 1; i < PoolTable.ballCount; ++i) {
            if ((n & 1 << i) != 0x0) {
                final int[] array5 = array[i];
                VecMath.sub(PoolTable.tmpDelta, array5, array2);
                VecMath.norm2d(PoolTable.tmpDelta, PoolTable.tmpDelta);
                int c;
                // Only balls ahead of the origin and touched by the ray count.
                if (VecMath.dot2d(PoolTable.tmpDelta, array3) > 0 && tryHit(PoolTable.tmpHitPos, array2, array3, array5)
                        && (c = VecMath.distance(array2, array5)) < bestDistance) {
                    bestDistance = c;
                    best = i;
                    array4[0] = PoolTable.tmpHitPos[0];
                    array4[1] = PoolTable.tmpHitPos[1];
                }
            }
        }
        return best;
    }

    /**
     * Builds the normal to direction array3 and uses TrackGeometry helpers to find where a ball
     * moving from array2 first touches array4. On a hit it writes that point into array.
     */
    private static boolean tryHit(final int[] array, final int[] array2, final int[] array3, final int[] array4) {
        PoolTable.tmpNormal[0] = -array3[1];
        PoolTable.tmpNormal[1] = array3[0];
        TrackGeometry.reflectOffset(PoolTable.tmpBounce, array2, array3, array4, PoolTable.tmpNormal);
        // A hit needs the perpendicular miss distance to be under one ball width, meaning the two
        // balls touch.
        if (VecMath.distance(array4, PoolTable.tmpBounce) < TrackGeometry.lineWidth) {
            TrackGeometry.reflectAcross(array, array2, PoolTable.tmpBounce, array4, TrackGeometry.halfLineWidth, TrackGeometry.halfLineWidth);
            return true;
        }
        return false;
    }

    /**
     * Clears per-shot motion for all 22 slots, whatever ballCount is, and resets moveBall's
     * bookkeeping.
     */
    public final void clearWork() {
        this.accumulatedError = 0;
        PoolTable.lastAimedBall = -1;
        PoolTable.lastAimPos[0] = 0;
        PoolTable.lastAimPos[1] = 0;
        PoolTable.aimRepeatCount = 0;
        for (int i = 0; i < 22; ++i) {
            PoolTable.contactMask[i] = 0;
            PoolTable.ballSpin[i][0] = 0;
            PoolTable.ballSpin[i][1] = 0;
            PoolTable.ballVel[i][0] = 0;
            PoolTable.ballVel[i][1] = 0;
            PoolTable.ballVel[i][2] = 0;
            PoolTable.prevPos[i][0] = 0;
            PoolTable.prevPos[i][1] = 0;
        }
    }

    /**
     * Only balls that moveBall saved and that are still active go back, at table height. Pocketed
     * balls stay off.
     */
    public final void restoreBalls() {
        for (int i = 0; i < 22; ++i) {
            if ((PoolTable.savedBallMask & 1 << i) != 0x0 && (PoolTable.activeMask & 1 << i) != 0x0) {
                final int[] array = PoolTable.ballPos[i];
                final int[] array2 = PoolTable.savedBalls[i];
                array[0] = array2[0];
                array[1] = array2[1];
                array[2] = TrackGeometry.halfLineWidth;
            }
        }
        // The saved set is emptied, so the next moveBall call saves afresh.
        PoolTable.savedBallMask = 0;
        this.clearWork();
    }

    /**
     * Returns -2 when the ball stops, is lost or keeps standing still, -3 while it is still
     * sliding, -1 on a cushion hit, or the index of the ball it hits. The first call saves the
     * position so restoreBalls can undo it.
     */
    public final int moveBall(final int n, final boolean b) {
        // Only the first call for a ball saves its position, so restoreBalls returns it to where
        // this run began.
        if ((PoolTable.savedBallMask & 1 << n) == 0x0) {
            final int[] array = PoolTable.ballPos[n];
            final int[] array2 = PoolTable.savedBalls[n];
            array2[0] = array[0];
            array2[1] = array[1];
            PoolTable.savedBallMask |= 1 << n;
        }
        if (isOutOfBounds(n)) {
            return -2;
        }
        if (n != PoolTable.lastAimedBall) {
            PoolTable.lastAimedBall = n;
            PoolTable.aimRepeatCount = 0;
        }
        else if (VecMath.distanceSquared(PoolTable.lastAimPos, PoolTable.ballPos[n]) <= PoolTable.maxSpeed) {
            // give up when the ball keeps standing still
            if (++PoolTable.aimRepeatCount > 20) {
                return -2;
            }
        }
        else {
            PoolTable.aimRepeatCount = 0;
        }
        PoolTable.lastAimPos[0] = PoolTable.ballPos[n][0];
        PoolTable.lastAimPos[1] = PoolTable.ballPos[n][1];
        final int[] array3 = PoolTable.ballPos[n];
        final int[] array4 = PoolTable.ballSpin[n];
        final int[] array5 = PoolTable.ballVel[n];
        // f is the speed and tmpDir the unit direction of travel.
        final int f = VecMath.norm2d(PoolTable.tmpDir, array5);
        // a compares the stored direction with the current one. Nearly equal directions (0.99 or
        // more) mean plain rolling.
        final int a = VecMath.dot2d(PoolTable.prevPos[n], PoolTable.tmpDir);
        if (Math.abs(a) >= PoolTable.restitutionHigh) {
            VecMath.scale(array5, array5, PoolTable.restitutionLow);
        }
        if (f == 0) {
            return -2;
        }
        // Default move: the whole rolling distance and its time, ending with the ball stopped
        // (-2).
        int c = BallMath.travelDistance(f, array4[1]);
        int stepTime = BallMath.travelTime(f, array4[1]);
        int result = -2;
        // Sliding branch: a step of at most 8192, friction along the stored direction with the
        // sign of the slip, and result -3.
        if (Math.abs(a) < PoolTable.restitutionHigh) {
            stepTime = Math.min(8192, BallMath.slideTime(f, array4[1]));
            result = -3;
            final int b2 = FixedPoint.fpMul(BallMath.friction, stepTime);
            final int slip = array4[1] - BallMath.rollingSpin(f);
            final int slipSign = (slip > 0) ? 1 : ((slip < 0) ? -1 : 0);
            VecMath.addScaled(array5, array5, PoolTable.prevPos[n], b2 * slipSign);
            final int f2 = VecMath.norm2d(PoolTable.tmpDirB, array5);
            // The distance is cut to the average of old and new speed times the step.
            c = Math.min(c, FixedPoint.fpMul(stepTime, (f + f2) / 2));
            array4[1] = BallMath.updateSpin(array4[1], f, stepTime, BallMath.friction);
            array4[0] = BallMath.decaySpin(array4[0], stepTime, BallMath.MAX_TURN);
            // When friction reverses the direction, spin [1] changes sign.
            if (VecMath.dot2d(PoolTable.tmpDir, PoolTable.tmpDirB) < 0) {
                array4[1] = -array4[1];
            }
            else {
                final int rolling = BallMath.rollingSpin(f2);
                final int newSlip = array4[1] - rolling;
                final int newSlipSign = (newSlip > 0) ? 1 : ((newSlip < 0) ? -1 : 0);
                // When the slip changes sign the ball has started rolling. Spin is set to rolling
                // speed and the stored direction follows the velocity.
                if (slipSign != newSlipSign) {
                    VecMath.norm2d(PoolTable.prevPos[n], array5);
                    array4[1] = rolling;
                }
            }
            // The path is traced along the direction after friction.
            PoolTable.tmpDir[0] = PoolTable.tmpDirB[0];
            PoolTable.tmpDir[1] = PoolTable.tmpDirB[1];
        }
        // tmpEnd is where the move would end; findNearest cuts it back to the first contact point.
        VecMath.addScaled(PoolTable.tmpEnd, array3, PoolTable.tmpDir, c);
        int hit = findNearest(array3, PoolTable.tmpEnd, n);
        if (hit != -1) {
            final int a3 = Math.abs(array3[0] - PoolTable.tmpEnd[0]);
            final int a4 = Math.abs(array3[1] - PoolTable.tmpEnd[1]);
            if (a3 < c && a4 < c) {
                final int c2 = VecMath.distance(array3, PoolTable.tmpEnd);
                // A cushion lying closer along the path than the ball contact takes priority, so
                // the ball hit is ignored.
                if ((PoolTable.tmpEnd[0] < -TrackGeometry.safeHalfWidth + 64 || PoolTable.tmpEnd[0] > TrackGeometry.safeHalfWidth - 64 || PoolTable.tmpEnd[1] < -TrackGeometry.safeHalfLength + 64 || PoolTable.tmpEnd[1] > TrackGeometry.safeHalfLength - 64)
                        && TrackGeometry.projectToBoundary(PoolTable.tmpEndB, array3, PoolTable.tmpDir) != -1 && VecMath.distance(array3, PoolTable.tmpEndB) < c2) {
                    hit = -1;
                }
                // A contact before the full travel distance stops the ball there.
                if (c2 < c && hit != -1) {
                    array3[0] = PoolTable.tmpEnd[0];
                    array3[1] = PoolTable.tmpEnd[1];
                    // With b set only the position moves. Velocity, spin, accumulatedError and the
                    // other ball are left alone.
                    if (!b) {
                        this.accumulatedError += BallMath.advanceBy(array5, array4, PoolTable.prevPos[n], c2);
                        this.linkBalls(n, hit);
                        VecMath.norm2d(PoolTable.prevPos[hit], PoolTable.ballVel[hit]);
                    }
                    return hit;
                }
            }
        }
        // With no ball in the way, the cushion or pocket in the path is checked.
        if (hit == -1 && TrackGeometry.projectToBoundary(PoolTable.tmpEnd, array3, PoolTable.tmpDir) != -1) {
            final int a5 = Math.abs(array3[0] - PoolTable.tmpEnd[0]);
            final int a6 = Math.abs(array3[1] - PoolTable.tmpEnd[1]);
            int c3;
            if (a5 < c && a6 < c && (c3 = VecMath.distance(array3, PoolTable.tmpEnd)) < c) {
                // tmpEndB is a fallback just past the cushion, used if the ball ends up in a
                // pocket mouth.
                VecMath.addScaled(PoolTable.tmpEndB, array3, PoolTable.tmpDir, c3 + (TrackGeometry.edgeMargin << 1));
                // tmpEnd is at least 16384 past the cushion, and the ball stops 16384 short of it
                // before resolveBoundary.
                VecMath.addScaled(PoolTable.tmpEnd, array3, PoolTable.tmpDir, Math.max(c3 + 16384, c));
                VecMath.addScaled(array3, array3, PoolTable.tmpDir, c3 - 16384);
                // A cushion bounce advances velocity and spin by c3 (unless b), reflects the spin
                // and stores the new direction.
                if (TrackGeometry.resolveBoundary(array3, PoolTable.tmpNormalV, array3, PoolTable.tmpEnd) != -1) {
                    if (!b) {
                        this.accumulatedError += BallMath.advanceBy(array5, array4, PoolTable.prevPos[n], c3);
                        array4[0] = BallMath.reflectVector(array4[0], array5, PoolTable.tmpNormalV);
                        VecMath.norm2d(PoolTable.prevPos[n], array5);
                    }
                }
                else {
                    array3[0] = PoolTable.tmpEnd[0];
                    array3[1] = PoolTable.tmpEnd[1];
                    array5[0] = 0;
                    array5[1] = 0;
                    if (isOutOfBounds(n)) {
                        array3[0] = PoolTable.tmpEndB[0];
                        array3[1] = PoolTable.tmpEndB[1];
                        return -2;
                    }
                }
                return -1;
            }
        }
        // No contact: the ball travels the full distance c.
        VecMath.addScaled(array3, array3, PoolTable.tmpDir, c);
        // A full rolling move leaves the ball at rest.
        if (result == -2) {
            array5[0] = 0;
            array5[1] = 0;
        }
        this.accumulatedError += stepTime;
        return result;
    }

    private static void pocketBall(final int n) {
        // Two drop sounds, chosen by whether the speed is above half of maxSpeed.
        if (VecMath.len2d(PoolTable.ballVel[n]) > BallMath.maxSpeed / 2) {
            SoundBank.play(1, 3, false, 0);
        }
        else {
            SoundBank.play(1, 2, false, 0);
        }
        PoolTable.ballVel[n][0] = 0;
        PoolTable.ballVel[n][1] = 0;
        // The ball is given a fixed fall speed and set slightly below table height; this takes it
        // out of rolling physics and lets it sink under pocketThreshold over the next steps.
        PoolTable.ballVel[n][2] = -3145728;
        PoolTable.ballPos[n][2] = TrackGeometry.halfLineWidth - 4096;
        // Object balls dropping are flagged in sidePocketed; the cue ball is not.
        if (n > 0) {
            PoolTable.sidePocketed |= 1 << n;
        }
    }

    /**
     * Returns the first ball in mask n but not in mask n2 whose centre is within contactDistance
     * of the point; otherwise returns -1.
     */
    public static int findBlocker(final int[] array, final int n, final int n2) {
        for (int i = 0; i < PoolTable.ballCount; ++i) {
            if ((n & 1 << i) != 0x0) {
                if ((n2 & 1 << i) == 0x0) {
                    final int[] array2 = PoolTable.ballPos[i];
                    final int a = Math.abs(array[0] - array2[0]);
                    final int a2 = Math.abs(array[1] - array2[1]);
                    // Per-axis test first, so the exact distance is computed only for nearby
                    // balls.
                    if (a < PoolTable.contactDistance && a2 < PoolTable.contactDistance && VecMath.distance(array, array2) < PoolTable.contactDistance) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * True when the centres are within nearDistance, checked per axis first.
     */
    private static boolean overlaps(final int[] array, final int[] array2) {
        final int a = Math.abs(array[0] - array2[0]);
        final int a2 = Math.abs(array[1] - array2[1]);
        return a < PoolTable.nearDistance && a2 < PoolTable.nearDistance && VecMath.distance(array, array2) < PoolTable.nearDistance;
    }

    /**
     * Moves the point array away from every active ball except n, repeating passes until a pass
     * moves nothing.
     */
    public static void separateFromBalls(final int[] array, final int n) {
        boolean b = false;
        // At most 100 passes, so packed balls cannot make this loop run forever.
        int n2 = 100;
        do {
            b = false;
            for (int i = 0; i < PoolTable.ballCount; ++i) {
                if ((PoolTable.activeMask & 1 << i) != 0x0 && n != i) {
                    VecMath.sub(PoolTable.tmpWork, array, PoolTable.ballPos[i]);
                    // Centres closer than 16 on both axes get a random direction, so the normalize
                    // does not run on a near-zero vector.
                    if (PoolTable.tmpWork[0] > -16 && PoolTable.tmpWork[0] < 16 && PoolTable.tmpWork[1] > -16 && PoolTable.tmpWork[1] < 16) {
                        PoolTable.tmpWork[0] = randomRange(-65536, 65536);
                        PoolTable.tmpWork[1] = randomRange(-65536, 65536);
                    }
                    if (Math.abs(PoolTable.tmpWork[0]) < TrackGeometry.lineWidth && Math.abs(PoolTable.tmpWork[1]) < TrackGeometry.lineWidth) {
                        final int f = VecMath.norm2d(PoolTable.tmpWork, PoolTable.tmpWork);
                        if (f < TrackGeometry.lineWidth) {
                            // Moves the point to one ball width plus 32768 of clearance from the
                            // other ball.
                            final int n3 = f - (TrackGeometry.lineWidth + 32768);
                            VecMath.addScaled(array, array, PoolTable.tmpWork, -n3);
                            b = true;
                        }
                    }
                }
            }
        } while (b && --n2 > 0);
    }

    /**
     * Only a ball in the strip near the edge is tested. It is out when past the table rectangle or
     * within the radius of any of the six posts.
     */
    public static boolean isOutOfBounds(final int n) {
        final int[] array = PoolTable.ballPos[n];
        if (Math.abs(array[0]) > TrackGeometry.halfWidth - TrackGeometry.halfLineWidth - TrackGeometry.edgeMargin || Math.abs(array[1]) > TrackGeometry.halfLength - TrackGeometry.halfLineWidth - TrackGeometry.edgeMargin) {
            if (Math.abs(array[0]) > TrackGeometry.halfWidth || Math.abs(array[1]) > TrackGeometry.halfLength) {
                return true;
            }
            for (int i = 0; i < 6; ++i) {
                VecMath.sub(PoolTable.tmpOff, TrackGeometry.postPoints[i], array);
                final int n3 = TrackGeometry.postPoints[i][2];
                if (VecMath.norm2d(PoolTable.tmpOff, PoolTable.tmpOff) < n3) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first active ball on the cloth that a ball moving from array to array2 would
     * touch. It searches a box around the path widened by one ball width and skips ball n and
     * balls in contact with it.
     */
    private static int findNearest(final int[] array, final int[] array2, final int n) {
        int n2 = -1;
        boolean b = true;
        final int n3 = Math.min(array[0], array2[0]) - TrackGeometry.lineWidth;
        final int n4 = Math.min(array[1], array2[1]) - TrackGeometry.lineWidth;
        final int n5 = Math.max(array[0], array2[0]) + TrackGeometry.lineWidth;
        final int n6 = Math.max(array[1], array2[1]) + TrackGeometry.lineWidth;
        int d;
        // Spans of 128 (8388608 in 16.16) or more would overflow distanceSquared, so the limit
        // becomes Integer.MAX_VALUE.
        if (n5 - n3 < 8388608 && n6 - n4 < 8388608) {
            // The limit starts as the squared path length, so only contacts before the end of the
            // path count.
            d = VecMath.distanceSquared(array, array2);
        }
        else {
            d = Integer.MAX_VALUE;
        }
        for (int i = 0; i < PoolTable.ballCount; ++i) {
            final int[] array3 = PoolTable.ballPos[i];
            if (i != n && (PoolTable.activeMask & 1 << i) != 0x0 && array3[2] == TrackGeometry.halfLineWidth && (PoolTable.contactMask[i] & 1 << n) == 0x0 && array3[0] > n3 && array3[0] < n5 && array3[1] > n4 && array3[1] < n6) {
                if (b) {
                    VecMath.sub(PoolTable.tmpSide, array2, array);
                    VecMath.norm2d(PoolTable.tmpSide, PoolTable.tmpSide);
                    b = false;
                }
                int d2;
                // Overwrites array2 with the nearest contact point found, so the caller's end
                // position is cut back to where the balls touch.
                if (tryHit(PoolTable.tmpSideB, array, PoolTable.tmpSide, array3) && (d2 = VecMath.distanceSquared(array, PoolTable.tmpSideB)) < d) {
                    d = d2;
                    n2 = i;
                    array2[0] = PoolTable.tmpSideB[0];
                    array2[1] = PoolTable.tmpSideB[1];
                }
            }
        }
        return n2;
    }

    /**
     * Collides striker n with n2, damps the striker by BallMath.restitution, passes the impulse on
     * to n2's touching neighbours, swaps spin and marks the pair as in contact.
     */
    private void linkBalls(final int n, final int n2) {
        BallMath.collide(PoolTable.ballVel[n], PoolTable.ballVel[n2], PoolTable.ballPos[n], PoolTable.ballPos[n2]);
        final int[] array = PoolTable.ballVel[n];
        final int na = BallMath.restitution;
        array[0] = FixedPoint.fpMul(array[0], na);
        array[1] = FixedPoint.fpMul(array[1], na);
        array[2] = FixedPoint.fpMul(array[2], na);
        if (PoolTable.neighbourMask[n2] != 0x0) {
            try {
                // pass the impulse on to balls touching the struck one
                PoolTable.neighbourMask[n2] &= ~(1 << n);
                PoolTable.neighbourMask[n] &= ~(1 << n2);
                int n10 = 0;
                int n11 = 0;
                int n12 = 0;
                VecMath.norm2d(PoolTable.tmpCenter, PoolTable.ballVel[n2]);
                for (int i = 0; i < PoolTable.ballCount; ++i) {
                    // n2 != n is always true here; only balls in n2's neighbourMask that lie ahead
                    // of its motion get the impulse.
                    if ((PoolTable.neighbourMask[n2] & 1 << i) != 0x0 && n2 != n) {
                        if (overlaps(PoolTable.ballPos[i], PoolTable.ballPos[n2])) {
                            VecMath.sub(PoolTable.tmpOffB, PoolTable.ballPos[i], PoolTable.ballPos[n2]);
                            VecMath.norm2d(PoolTable.tmpOffB, PoolTable.tmpOffB);
                            final int b = VecMath.dot2d(PoolTable.tmpCenter, PoolTable.tmpOffB);
                            // Only neighbours in front of n2's new motion get part of the impulse.
                            if (b > 0) {
                                n11 += b;
                                ++n12;
                                n10 |= 1 << i;
                            }
                        }
                        else {
                            PoolTable.neighbourMask[n2] &= ~(1 << i);
                            PoolTable.neighbourMask[i] &= ~(1 << n2);
                        }
                    }
                }
                if (n12 > 0) {
                    // A single neighbour takes a full collision with n2.
                    if (n12 == 1) {
                        for (int j = 0; j < PoolTable.ballCount; ++j) {
                            if ((n10 & 1 << j) != 0x0) {
                                BallMath.collide(PoolTable.ballVel[n2], PoolTable.ballVel[j], PoolTable.ballPos[n2], PoolTable.ballPos[j]);
                                PoolTable.neighbourMask[n2] &= ~(1 << j);
                                PoolTable.neighbourMask[j] &= ~(1 << n2);
                            }
                        }
                    }
                    else {
                        // With several neighbours, the impulse is shared out by each ball's
                        // alignment, weighted by 1 over the sum of the dot products.
                        final int c = VecMath.divFP(65536, n11);
                        VecMath.scale(PoolTable.tmpSum, PoolTable.ballVel[n2], c);
                        for (int k = 0; k < PoolTable.ballCount; ++k) {
                            if ((n10 & 1 << k) != 0x0) {
                                PoolTable.tmpSumB[0] = PoolTable.tmpSum[0];
                                PoolTable.tmpSumB[1] = PoolTable.tmpSum[1];
                                PoolTable.tmpSumB[2] = PoolTable.tmpSum[2];
                                BallMath.collide(PoolTable.tmpSumB, PoolTable.ballVel[k], PoolTable.ballPos[n2], PoolTable.ballPos[k]);
                                // Only the change each collision makes to the scaled copy is added
                                // back to n2's velocity.
                                VecMath.sub(PoolTable.tmpDiff, PoolTable.tmpSumB, PoolTable.tmpSum);
                                VecMath.add(PoolTable.ballVel[n2], PoolTable.ballVel[n2], PoolTable.tmpDiff);
                                PoolTable.neighbourMask[n2] &= ~(1 << k);
                                PoolTable.neighbourMask[k] &= ~(1 << n2);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Spin is exchanged and each ball records the other in contactMask, so they are not
        // collided again until they separate.
        BallMath.exchangeSpin(PoolTable.ballSpin[n], PoolTable.ballSpin[n2]);
        PoolTable.contactMask[n] |= 1 << n2;
        PoolTable.contactMask[n2] |= 1 << n;
        // Both balls lose their hit flag, so each starts the next contact afresh.
        PoolTable.hitMask &= ~(1 << n2 | 1 << n);
    }

    public final int pickBestBall() {
        if (PoolTable.movingMask == 0) {
            return 0;
        }
        final int moving = PoolTable.movingMask;
        int n2 = -65536;
        int n3 = 0;
        int i = -1;
        while ((i = FixedPoint.getNextSetBit(moving, i)) != -1) {
            // Score is speed relative to the maximum, times 3, plus 5 for the ball last hit by the
            // cue ball, plus 6 if it is heading for a pocket mark within 12. The highest score
            // wins, and 0 is returned when nothing moves.
            int n4 = FixedPoint.fpMul(VecMath.divFP(VecMath.len2d(PoolTable.ballVel[i]), BallMath.maxSpeed), 196608);
            if (i == PoolTable.cueLastBall) {
                n4 += 327680;
            }
            // Look-ahead of 327680 (5.0 in 16.16): b2 starts as the distance covered in that time.
            final int n5 = 327680;
            PoolTable.tmpPocketVel[0] = PoolTable.ballVel[i][0];
            PoolTable.tmpPocketVel[1] = PoolTable.ballVel[i][1];
            PoolTable.tmpPocketVel[2] = 0;
            final int[] elementAt = PoolTable.ballPos[i];
            VecMath.addScaled3(PoolTable.tmpPocketTarget, elementAt, PoolTable.tmpPocketVel, n5);
            int b2 = FixedPoint.fpMul(VecMath.norm2d(PoolTable.tmpPocketVel, PoolTable.tmpPocketVel), n5);
            boolean zoneHit = false;
            for (int j = 0; j < 4; ++j) {
                int e;
                // Each of the four zone lines is intersected with the path. The nearest hit within
                // the look-ahead becomes tmpPocketPos.
                if (TrackGeometry.reflectOffset(PoolTable.tmpZoneHit, elementAt, PoolTable.tmpPocketVel, PoolTable.pocketZones[j][0], PoolTable.pocketZones[j][1])
                        && (e = Math.max(Math.abs(elementAt[0] - PoolTable.tmpZoneHit[0]), Math.abs(elementAt[1] - PoolTable.tmpZoneHit[1]))) < b2) {
                    b2 = e;
                    PoolTable.tmpPocketPos[0] = PoolTable.tmpZoneHit[0];
                    PoolTable.tmpPocketPos[1] = PoolTable.tmpZoneHit[1];
                    zoneHit = true;
                }
            }
            int pocket = -1;
            if (zoneHit) {
                final int sectorOf = TrackGeometry.sectorOf(PoolTable.tmpPocketPos);
                // The hit counts only when it lies within 786432 of its sector's mark.
                if (VecMath.distance(TrackGeometry.markPositions[sectorOf], PoolTable.tmpPocketPos) < 786432) {
                    pocket = sectorOf;
                }
            }
            if (pocket != -1) {
                n4 += 393216;
            }
            // Ties keep the earlier ball, since the score must be strictly greater.
            if (n4 > n2) {
                n2 = n4;
                n3 = i;
            }
        }
        return n3;
    }

    public final byte[] saveState() {
        // Size estimate in ints: count and mask, two per ball, six flag ints and five shot ints.
        // The stream grows if this is exceeded.
        final int n = 2 + 2 * PoolTable.ballCount + 5 + 5;
        // The estimate is in ints, so it is shifted left by 2 to give bytes.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(n << 2);
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // The order balls, flags, shot parameters must match loadState.
        writeBalls(dataOutputStream);
        writeFlags(dataOutputStream);
        writeShotParams(dataOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public final void loadState(final byte[] array) {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        // The three readers run in the same order the writers used.
        this.readBallState(dataInputStream);
        readFlags(dataInputStream);
        readShotParams(dataInputStream);
        PoolGameScreen.dirtyFlag = true;
    }

    public final void readBallState(final DataInputStream dataInputStream) {
        try {
            // Restores and clears any positions moveBall saved, so a later restoreBalls cannot
            // overwrite the loaded ones.
            this.restoreBalls();
            // Must read in the same order writeBalls writes. ballCount is taken from the data, so
            // a value above 22 would overflow the ball arrays.
            PoolTable.ballCount = dataInputStream.readInt();
            PoolTable.activeMask = dataInputStream.readInt();
            // Rebuilds extraBallMask and cueMask from the loaded activeMask.
            updateMasks();
            for (int i = 0; i < PoolTable.ballCount; ++i) {
                PoolTable.ballPos[i][0] = dataInputStream.readInt();
                PoolTable.ballPos[i][1] = dataInputStream.readInt();
                PoolTable.ballPos[i][2] = TrackGeometry.halfLineWidth;
            }
            this.view.update(PoolTable.ballPos, PoolTable.activeMask, PoolTable.activeMask);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads six ints in writeFlags order: player, two scores, nominated ball, elapsedTime and the
     * flag bits.
     */
    public static void readFlags(final DataInputStream dataInputStream) {
        try {
            PoolTable.currentPlayer = dataInputStream.readInt();
            PoolTable.playerScores[0] = dataInputStream.readInt();
            PoolTable.playerScores[1] = dataInputStream.readInt();
            PoolTable.nominatedBall = dataInputStream.readInt();
            PoolGameScreen.elapsedTime = dataInputStream.readInt();
            final int int1 = dataInputStream.readInt();
            // Bit layout: 1 onColour, 2 waitingFlag, 4 shotLocked, 16 freeBall, 32 cueBallInHand,
            // 64 firstShot.
            PoolTable.onColour = ((int1 & 0x1) != 0x0);
            PoolTable.waitingFlag = ((int1 & 0x2) != 0x0);
            PoolTable.shotLocked = ((int1 & 0x4) != 0x0);
            PoolTable.freeBall = ((int1 & 0x10) != 0x0);
            PoolTable.cueBallInHand = ((int1 & 0x20) != 0x0);
            PoolTable.firstShot = ((int1 & 0x40) != 0x0);
            // Mode 2 never restores the cue ball in hand or the free ball from saved data.
            if (PoolTable.gameMode == 2) {
                PoolTable.cueBallInHand = false;
                PoolTable.freeBall = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        PoolGameScreen.updateBallText();
    }

    public static void writeFlags(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(PoolTable.currentPlayer);
            dataOutputStream.writeInt(PoolTable.playerScores[0]);
            dataOutputStream.writeInt(PoolTable.playerScores[1]);
            dataOutputStream.writeInt(PoolTable.nominatedBall);
            dataOutputStream.writeInt(PoolGameScreen.elapsedTime);
            // Bit 3 (8) is not used. The layout has to match readFlags.
            int n = 0;
            if (PoolTable.onColour) {
                n = 1;
            }
            if (PoolTable.waitingFlag) {
                n |= 2;
            }
            if (PoolTable.shotLocked) {
                n |= 4;
            }
            if (PoolTable.freeBall) {
                n |= 16;
            }
            if (PoolTable.cueBallInHand) {
                n |= 32;
            }
            if (PoolTable.firstShot) {
                n |= 64;
            }
            dataOutputStream.writeInt(n);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes ballCount, activeMask, then x and y for each slot below ballCount: 2 + 2 × ballCount
     * ints.
     */
    public static void writeBalls(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(PoolTable.ballCount);
            dataOutputStream.writeInt(PoolTable.activeMask);
            for (int i = 0; i < PoolTable.ballCount; ++i) {
                dataOutputStream.writeInt(PoolTable.ballPos[i][0]);
                dataOutputStream.writeInt(PoolTable.ballPos[i][1]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order: cue vector x and y, spin x and y, then power, as writeShotParams writes them.
     */
    public static void readShotParams(final DataInputStream dataInputStream) {
        try {
            PoolGameScreen.cueVector[0] = dataInputStream.readInt();
            PoolGameScreen.cueVector[1] = dataInputStream.readInt();
            PoolGameScreen.spinX = dataInputStream.readInt();
            PoolGameScreen.spinY = dataInputStream.readInt();
            PoolGameScreen.cuePower = dataInputStream.readInt();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void writeShotParams(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeInt(PoolGameScreen.cueVector[0]);
            dataOutputStream.writeInt(PoolGameScreen.cueVector[1]);
            dataOutputStream.writeInt(PoolGameScreen.spinX);
            dataOutputStream.writeInt(PoolGameScreen.spinY);
            dataOutputStream.writeInt(PoolGameScreen.cuePower);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static {
        // extraBallMask starts empty and only grows through updateMasks.
        PoolTable.extraBallMask = 0;
        PoolTable.cueMask = 0;
        // Spots for balls 0 to 6 in table coordinates. The cue ball's spot is one ball width
        // behind ball 1 and 2's row, and ball 5 sits on halfLengthMark just in front of the
        // triangle.
        PoolTable.startPositions = new int[][] { { TrackGeometry.fixedWidth / 2, -TrackGeometry.endZoneDepth - TrackGeometry.lineWidth }, { TrackGeometry.fixedWidth, -TrackGeometry.endZoneDepth }, { -TrackGeometry.fixedWidth, -TrackGeometry.endZoneDepth }, { 0, -TrackGeometry.endZoneDepth }, { 0, 0 }, { 0, TrackGeometry.halfLengthMark }, { 0, TrackGeometry.sideZoneDepth } };
        PoolTable.savedPositions = new int[7][2];
        PoolTable.replayBuffer = new int[2];
        PoolTable.replayIndex = 0;
        PoolTable.replayCount = 0;
        PoolTable.replayTimer = 0;
        PoolTable.ballPos = new int[22][3];
        PoolTable.ballVel = new int[22][3];
        PoolTable.ballSpin = new int[22][2];
        PoolTable.prevPos = new int[22][2];
        PoolTable.contactMask = new int[22];
        PoolTable.neighbourMask = new int[22];
        PoolTable.ballCount = 22;
        PoolTable.activeMask = 0;
        PoolTable.hitMask = 0;
        PoolTable.movingMask = 0;
        PoolTable.newlyMoved = 0;
        PoolTable.sidePocketed = 0;
        PoolTable.bounceMask = 0;
        PoolTable.linkMask = 0;
        PoolTable.firstKickBall = -1;
        // Difficulties 0 and 1 double the shot clock, and difficulty 2 keeps 25000 ms.
        speedLevelDelay = new int[] { 2, 2, 1 };
        PoolTable.autoShotTimer = -1;
        PoolTable.playerMode = 1;
        PoolTable.gameMode = 0;
        PoolTable.roundCounter = 0;
        PoolTable.opponent = 1;
        PoolTable.currentPlayer = 0;
        PoolTable.nominatedBall = -1;
        PoolTable.nominatedPocket = -1;
        PoolTable.lastPocketedC = -1;
        PoolTable.shotWait = 65536;
        PoolTable.shotPower = 2;
        PoolTable.difficulty = 1;
        PoolTable.targetBall = -1;
        PoolTable.autoPlay = false;
        // The game counts as over until loadSettings starts a frame.
        PoolTable.gameOver = true;
        PoolTable.lastFoulSide = -1;
        PoolTable.playerScores = new int[8];
        PoolTable.shotCount = 0;
        PoolTable.shotPoints = 0;
        PoolTable.pocketedNow = 0;
        PoolTable.eligibleMask = 0;
        PoolTable.playableMask = 0;
        PoolTable.frictionMask = 0;
        PoolTable.unusedFlags = 0;
        PoolTable.foulCode = 0;
        PoolTable.pendingEvent = 0;
        PoolTable.foulPoints = 0;
        PoolTable.firstBallHit = 0;
        PoolTable.firstPocketed = -1;
        PoolTable.cueLastBall = 0;
        PoolTable.shotLocked = false;
        PoolTable.waitingFlag = false;
        PoolTable.turnOver = false;
        PoolTable.freeBall = false;
        PoolTable.canAim = false;
        PoolTable.cueBallInHand = false;
        PoolTable.onColour = false;
        PoolTable.canRepeatShot = true;
        PoolTable.unusedFlagA = false;
        PoolTable.respotBlack = false;
        PoolTable.autoShotEnabled = false;
        PoolTable.visitsLeft = 0;
        PoolTable.allowRepeat = true;
        PoolTable.physicsTimeDone = 0;
        PoolTable.shotPhase = -1;
        PoolTable.savedActiveMask = 0;
        PoolTable.savedFirstBallHit = 0;
        PoolTable.savedFirstPocketed = -1;
        PoolTable.phaseCounter = 0;
        PoolTable.breakStart = new int[2];
        PoolTable.lastHitTime = 0;
        PoolTable.pocketTimer = -1;
        PoolTable.minShotPoints = 0;
        // A ball counts as pocketed once its z falls below -1.0 in 16.16.
        PoolTable.pocketThreshold = 65536;
        PoolTable.cueStartPos = new int[3];
        PoolTable.pendingSoundId = -1;
        PoolTable.shotAngleValue = 0;
        PoolTable.firstShot = true;
        PoolTable.shotRepeatMask = false;
        PoolTable.sameCueCell = false;
        halfBallSize = TrackGeometry.halfLineWidth >> 1;
        PoolTable.targetPos = new int[2];
        PoolTable.targetOffset = new int[2];
        PoolTable.tmpVecA = new int[2];
        PoolTable.tmpVecB = new int[2];
        PoolTable.tmpVecC = new int[2];
        PoolTable.tmpNear = new int[2];
        PoolTable.tmpHitPos = new int[2];
        PoolTable.tmpDelta = new int[2];
        PoolTable.tmpBounce = new int[2];
        PoolTable.tmpNormal = new int[2];
        PoolTable.lastAimedBall = -1;
        PoolTable.lastAimPos = new int[2];
        PoolTable.aimRepeatCount = 0;
        // Used as a squared distance threshold in moveBall.
        maxSpeed = FixedPoint.fpMul(65536, 65536);
        PoolTable.savedBalls = new int[22][2];
        PoolTable.savedBallMask = 0;
        PoolTable.tmpEnd = new int[2];
        PoolTable.tmpEndB = new int[2];
        PoolTable.tmpDir = new int[2];
        PoolTable.tmpDirB = new int[2];
        // 0.95 and 0.99 in 16.16, used by moveBall's rolling test.
        PoolTable.restitutionLow = FixedPoint.stringToFP("0.95");
        PoolTable.restitutionHigh = FixedPoint.stringToFP("0.99");
        // Both spot and touch tests allow an extra 8192 beyond one ball width.
        PoolTable.contactDistance = TrackGeometry.lineWidth + 8192;
        PoolTable.nearDistance = TrackGeometry.lineWidth + 8192;
        PoolTable.tmpWork = new int[2];
        PoolTable.closeDistance = TrackGeometry.lineWidth - 2048;
        PoolTable.tmpSpinA = new int[2];
        PoolTable.tmpSpinB = new int[2];
        PoolTable.separateDistance = TrackGeometry.lineWidth + 32768;
        PoolTable.tmpSavedPos = new int[2];
        PoolTable.tmpNormalV = new int[2];
        PoolTable.tmpOff = new int[2];
        PoolTable.physicsSteps = 0;
        PoolTable.tmpSide = new int[2];
        PoolTable.tmpSideB = new int[2];
        PoolTable.tmpOffB = new int[2];
        PoolTable.tmpSum = new int[3];
        PoolTable.tmpSumB = new int[3];
        PoolTable.tmpDiff = new int[2];
        PoolTable.tmpCenter = new int[2];
        PoolTable.accumulatedTime = 0;
        // Each entry pairs a mark position with an axis, a line through the mark along x or y.
        PoolTable.pocketZones = new int[][][] { { TrackGeometry.markPositions[0], { 65536, 0, 0 } }, { TrackGeometry.markPositions[4], { 65536, 0, 0 } }, { TrackGeometry.markPositions[4], { 0, 65536, 0 } }, { TrackGeometry.markPositions[5], { 0, 65536, 0 } } };
        PoolTable.tmpPocketVel = new int[3];
        PoolTable.tmpPocketTarget = new int[3];
        PoolTable.tmpPocketPos = new int[3];
        PoolTable.tmpZoneHit = new int[3];
    }
}
