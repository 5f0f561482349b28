/*
 * Runs the rules, ball physics and computer shots of a pool match. Ball state lives in static
 * 16.16 fixed-point arrays indexed by ball number, and masks use bit i for ball i, with ball 0 the
 * cue ball. startShot or planAiShot call setupShot to launch the cue ball and clear the per-shot
 * records; tick then steps every ball until none moves and calls resolveShot. resolveShot grades
 * the shot, scores it, ends the visit or frame and leads back to state 1, where setGameState
 * readies the next turn. saveState and loadState pack positions, rule flags and aim into bytes in
 * one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.Rect;
import java.util.Random;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Nearly all state is static, so the static helpers can read it without an instance. The instance
 * holds the state machine fields (state, previousState, stateTime), the ContactSet view,
 * lastPlayer and the error total kept by moveBall.
 */
final class PoolGame2 {
  // Match state read and set by GameScreen, MainMenuScreen and MoveSearcher; written from those
  // callers.
  public static boolean aiShotPlanned;
  public static int attemptsLeft;
  public static int breakTotal;
  public static int foulTotal;
  public static boolean freeBall;
  public static boolean hasDemo;
  public static boolean hitCorrectFirst;
  public static boolean pendingRulesNotice;
  public static boolean placeCueOnBreak;
  public static boolean pottedCorrect;
  public static boolean quitToMenu;
  public static int rackCount;
  public static boolean retryDirect;
  public static int shotClock = -1;
  public static int startingPlayer;
  public static int trickResult;
  public static int turnClock = -1;
  /**
   * Rack rows from the apex down. Each entry is a ball number, and -1 marks a slot that
   * placeRackBalls fills with a random ball that is not fixed elsewhere in the layout.
   */
  private static int[][] rackLayoutA = { { 1 }, { 2, 10 }, { 9, 8, 4 }, { 5, 14, 3, 11 }, { 15, 7, 12, 13, 6 } };
  private static int[][] rackLayoutB = { { 1 }, { 2, 11 }, { 12, 8, 3 }, { 7, 10, 4, 13 }, { 15, 14, 5, 9, 6 } };
  /**
   * Mode 2 layout: balls 1 and 9 are fixed and seven slots are random. placeRackBalls draws those
   * from balls 1 to 8 minus ball 1, so exactly balls 2 to 8 fill them.
   */
  private static int[][] rackLayoutC = { { 1 }, { -1, -1 }, { -1, 9, -1 }, { -1, -1 }, { -1 } };
  /**
   * All fifteen slots are random, drawn from balls 1 to 15.
   */
  private static int[][] rackLayoutD = { { -1 }, { -1, -1 }, { -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 } };
  /**
   * Indexed by PoolGame.selectedMode 0 to 5; modes 3, 4 and 5 share the all-random layout.
   */
  private static int[][][] layoutsByMode = { rackLayoutA, rackLayoutB, rackLayoutC, rackLayoutD, rackLayoutD, rackLayoutD };
  /**
   * Run bonus indexed by balls potted in the visit minus one, capped at the last entry: a run of 3
   * gives 100, 5 gives 200, 10 gives 500 and 15 or more gives 1000. Other lengths give nothing.
   */
  private static final int[] pointsForRun = { 0, 0, 100, 0, 200, 0, 0, 0, 0, 500, 0, 0, 0, 0, 1000 };
  /**
   * Bonus indexed by balls potted in one shot minus one, capped at five: one ball gives 0, two
   * give 200, three or more give 300.
   */
  private static final int[] bonusForCount = { 0, 200, 300, 300, 300 };
  /**
   * Queue of up to five bonus messages per shot, with their points. messageIndex is the one
   * showing and messageTimer its remaining display time, while messageTotal sums the points of
   * every queued message.
   */
  public static String[] messages = new String[5];
  public static int[] messagePoints = new int[5];
  public static int messageIndex = 0;
  private static int messageCount = 0;
  public static int messageTimer = 0;
  private static int messageTotal = 0;
  private static Random random;
  private ContactSet view;
  private static MoveSearcher ai;
  public int state = -1;
  public int previousState = -1;
  public int stateTime;
  /**
   * 1.0 in fixed point. In replay (state 7), getShotTimeLimit divides by it and tick multiplies
   * the frame delta by it, so any other value changes the replay's pace.
   */
  private int timeScale = 65536;
  /**
   * Per-ball x, y, z. z equals TableGeometry.pocketHalfRadius while a ball rests on the cloth, and
   * several checks use that equality to tell a ball on the table from one dropping into a pocket.
   */
  public static int[][] ballPositions;
  public static int[][] ballVelocities;
  /**
   * ballSpin[0] starts as the negated side input and ballSpin[1] as the vertical input, both
   * scaled by power. ballSpinAccum holds a unit direction per ball: setupShot seeds the cue ball's
   * with the aim, and moveBall renormalizes it from the velocity.
   */
  public static int[][] ballSpin;
  private static int[][] ballSpinAccum;
  /**
   * ballContacts: per ball, a mask of the balls it has collided with and not yet separated from,
   * which findNearestBall skips. ballContactsPrev: per ball, the balls touching it when the shot
   * began, used by resolveBallCollision to pass impulses on.
   */
  private static int[] ballContacts;
  private static int[] ballContactsPrev;
  public static int ballCount;
  /**
   * Balls on the table; pocketed balls are cleared from it in tick.
   */
  public static int activeBallMask;
  /**
   * Bits follow the result of Dynamics.step for each ball and are cleared for both balls after a
   * collision.
   */
  private static int collisionMask;
  /**
   * Balls still moving in the last physics step. pendingMask gathers every ball that moved during
   * the shot, for the view update in resolveShot.
   */
  public static int movingMask;
  private static int pendingMask;
  /**
   * Object balls dropped by pocketBall, plus any ball that hits a cushion after the cue ball's
   * first contact; the break and outcome 6 checks count it.
   */
  private static int pocketedMask;
  /**
   * doubleMask: balls that met a cushion after first contact. cannonMask: object balls that struck
   * another object ball. Both feed the bonus messages in tick.
   */
  private static int doubleMask;
  private static int cannonMask;
  /**
   * railShotFlag: the cue ball hit a cushion before touching any ball. firstCushion: nearest
   * cushion at the first cushion contact after first contact, or -1.
   */
  private static boolean railShotFlag;
  private static int firstCushion;
  public static int preShotDelay;
  public static int nominationMode;
  public static int playerType;
  public static int matchState;
  public static int rackIndex;
  public static int activePlayer;
  public static int targetBall;
  public static int targetPocket;
  private static int targetBallPocket;
  private static int shotTimeLimit;
  public static int playerCount;
  public static int aiDifficulty;
  public static int lastBallIndex;
  public static boolean canNominate;
  public static boolean breakPending;
  public static int lastTurnResult;
  public static int[] playerScores;
  public static int shotCount;
  public static int turnScore;
  /**
   * Balls pocketed during this shot, the cue ball included at bit 0.
   */
  private static int ballsHitMask;
  /**
   * allowedMask: legal first-contact balls. ballsInPlay: balls that may be potted legally. Both
   * are fixed by setupShot when the shot starts.
   */
  private static int allowedMask;
  private static int ballsInPlay;
  /**
   * rackMask: balls whose pot lets the visit continue. rackBall: the ball whose legal pot wins the
   * frame (8, 9, or 0 when the mode has none).
   */
  private static int rackMask;
  private static int rackBall;
  public static int rackTarget;
  public static int pendingResult;
  public static int nextOutcome;
  /**
   * firstBall: first ball struck by the cue ball, 0 until contact. firstPocket: pocket of the
   * first ball to drop. lastFirstBall: the most recently struck ball in the chain that starts at
   * the cue ball.
   */
  private static int firstBall;
  private static int firstPocket;
  private static int lastFirstBall;
  /**
   * Once groups are set, true means player 0 owns balls 1 to 7 and player 1 owns 9 to 15; false
   * means the reverse.
   */
  private static boolean isYellow;
  /**
   * In modes 0 and 1, true while groups are still open; resolveShot clears it when it assigns
   * groups.
   */
  public static boolean ballInHand;
  public static boolean shotEnded;
  public static boolean nominated;
  public static boolean cueBlocked;
  public static boolean needsCueMove;
  private static boolean foulCommitted;
  public static boolean turnStart;
  private static boolean kitchenFoul;
  public static boolean replayRequested;
  private static boolean playerLock;
  public static int shotDelay;
  public static boolean trickSuccessFlag;
  private static int timeAccumulator;
  public static int trickStep;
  private static int savedMask;
  private static int savedFirstBall;
  private static int savedFirstPocket;
  public static int trickShotsLeft;
  public static int[] savedCuePosition;
  public static int roundCounter;
  public static int pocketDelay;
  public static int replayDelay;
  private static int maxForce;
  public static int[] cueSavedPos;
  public static int cueSoundId;
  private static int cueForce;
  public int lastPlayer = 1;
  public static boolean shotAllowed;
  public static boolean trickSuccess;
  public static boolean trickStrict;
  /**
   * Half of pocketHalfRadius; the scale of the computer player's aim error.
   */
  private static final int jitter;
  private static int[] scratchPos;
  private static int[] aimVector;
  private static int[] tmpDirA;
  private static int[] tmpDirB;
  private static int[] tmpDirC;
  private static int[] tmpHit;
  private static int[] tmpReflect;
  private static int[] tmpNormal;
  private static int[] tmpBounce;
  private static int[] tmpPerp;
  private int accumulatedError = 0;
  private static int lastTargetIdx;
  private static int[] lastAimPos;
  private static int stuckCount;
  /**
   * 1.0 squared in fixed point; moveBall treats smaller moves of the same ball as no progress.
   */
  private static final int stuckThreshold;
  /**
   * Positions of balls before moveBall first moved them, with savedBallMask marking which are
   * stored; applyCuePositions restores them.
   */
  private static int[][] savedPositions;
  private static int savedBallMask;
  private static int[] tmpTarget;
  private static int[] tmpSave;
  private static int[] tmpVel;
  private static int[] tmpVel2;
  /**
   * frictionSlow (0.95) scales the velocity when the heading matches the stored direction;
   * frictionStop (0.99) is the dot-product threshold for that match.
   */
  private static int frictionSlow;
  private static int frictionStop;
  /**
   * nearDist and nearDist2 are pocketRadius plus 0.125, the touching distance for
   * findCollidingBall and isNear; tightDist is pocketRadius minus 1/32, the overlap box in
   * resolveOverlaps; contactRadius is pocketRadius plus 0.5, the gap that ends a contact.
   */
  private static int nearDist;
  private static int nearDist2;
  private static int[] tmpDelta;
  private static int tightDist;
  private static int[] tmpSepA;
  private static int[] tmpSepB;
  private static int contactRadius;
  private static int[] tmpBallPos;
  private static int[] tmpCushion;
  private static int[] tmpPocketDir;
  private static int tickCount;
  private static int[] tmpCollA;
  private static int[] tmpCollB;
  private static int[] tmpCollC;
  private static int[] tmpSumA;
  private static int[] tmpSumB;
  private static int[] tmpSumC;
  private static int[] tmpJ;
  private static int accumTime;
  /**
   * Four lines, each a point and a unit axis, which chooseBestBall crosses with a ball's path to
   * see whether it heads for a pocket.
   */
  private static int[][][] pocketZones;
  private static int[] tmpZoneA;
  private static int[] tmpZoneB;
  private static int[] tmpZoneC;
  private static int[] tmpZoneD;

  /**
   * Returns the balls in mask that the active player may hit first or pot. Player types other than
   * 0, 1 and 2 get mask unchanged. Modes 0 and 1: while groups are open, every object ball but 8
   * (65278 is balls 1-7 and 9-15); otherwise the player's group, or only ball 8 (256) once none of
   * the group is left. Mode 2: the lowest object ball. Modes 3-5: any object ball. Example: player
   * 0, isYellow set, mask holds 3, 8 and 12; 0xFE finds ball 3, so only ball 3 is returned.
   */
  private static int filterBalls(int mask) {
    if ((playerType != 0) && (playerType != 1) && (playerType != 2)) {
      return mask;
    }
    int i = 0;
    switch (PoolGame.selectedMode) {
    case 0:
    case 1:
      // Player 0 owns balls 1-7 when isYellow is set, and player 1 owns them when it is clear.
      boolean ownsLowGroup = ((activePlayer == 0) && (isYellow)) || ((activePlayer == 1) && (!isYellow));
      if (ballInHand) {
        i = 65278;
      } else if (ownsLowGroup) {
        if ((mask & 0xFE) == 0) {
          i = 256;
        } else {
          i = 254;
        }
      } else if ((mask & 0xFE00) == 0) {
        i = 256;
      } else {
        i = 65024;
      }
      break;
    case 2:
      // The second argument is the bit to search after (chooseBestBall steps through a mask this
      // way), so the cue ball at bit 0 is skipped and the lowest object ball is found.
      int j = MathUtil.nextSetBit(mask, 0);
      if (j != -1) {
        i = 1 << j;
      }
      break;
    case 3:
    case 4:
    case 5:
      i = 65534;
      break;
    default:
      // Modes outside 0-5 leave i at 0, so nothing is legal.
      break;
    }
    return i & mask;
  }

  /**
   * For player types 0 and 1, narrows mask to the balls grouped with ball; other types get mask
   * back. In modes 0 and 1 with groups open, this is ball's own group: 9-15 if ball is among them,
   * else 1-7, which also covers ball 8 and the cue ball. Mode 4 and modes outside 0-5 give 0, and
   * the other modes defer to filterBalls.
   */
  public static int maskBallsForSpot(int mask, int ball) {
    if ((playerType == 0) || (playerType == 1)) {
      int i = 0;
      switch (PoolGame.selectedMode) {
      case 4:
        i = 0;
        break;
      case 0:
      case 1:
        if (ballInHand) {
          if ((1 << ball & 0xFE00) != 0) {
            i = mask & 0xFE00;
          } else {
            i = mask & 0xFE;
          }
        } else {
          i = filterBalls(mask);
        }
        break;
      case 2:
      case 3:
      case 5:
        i = filterBalls(mask);
      }
      return i;
    }
    return mask;
  }

  /**
   * Balls that may be potted legally this shot: the player's legal balls in modes 0 and 1, every
   * object ball (65534) in modes 2-5, and none otherwise. setupShot stores the result as
   * ballsInPlay and rackMask.
   */
  public static int getActiveBalls() {
    int i = 0;
    switch (PoolGame.selectedMode) {
    default:
      break;
    case 0:
    case 1:
      i = filterBalls(activeBallMask);
      break;
    case 2:
      i = 65534;
      break;
    case 3:
    case 4:
    case 5:
      i = 65534;
    }
    return i & activeBallMask;
  }

  public static boolean isMultiplayerMode() {
    if ((PoolGame.selectedMode != 0) && (PoolGame.selectedMode != 4)) {
      return true;
    }
    return false;
  }

  public static boolean isBasicMode() {
    if ((PoolGame.selectedMode == 0) || (PoolGame.selectedMode == 1)) {
      return true;
    }
    return false;
  }

  /**
   * planAiShot uses this to decide whether the computer's target ball and pocket are recorded as a
   * nomination. Only player type 0 qualifies: in mode 0 when the target is ball 8, in mode 0 with
   * no target (-1) while ball 8 is legal, and for any target in mode 3.
   */
  public static boolean canShootCue(int paramInt) {
    if (playerType != 0) {
      return false;
    }
    if ((PoolGame.selectedMode == 0) && (paramInt == 8)) {
      return true;
    }
    if ((PoolGame.selectedMode == 0) && (paramInt == -1)) {
      int i = getActiveBalls();
      if ((i & 0x100) != 0) {
        return true;
      }
      return false;
    }
    if (PoolGame.selectedMode == 3) {
      return true;
    }
    return false;
  }

  public static boolean isAboveEightBall(int ball) {
    if (PoolGame.selectedMode == 0) {
      return false;
    }
    if (ball > 8) {
      return true;
    }
    return false;
  }

  public static boolean isStandardMode() {
    if (PoolGame.selectedMode == 0) {
      return true;
    }
    return false;
  }

  public static boolean isSpecialMode() {
    if (PoolGame.selectedMode == 3) {
      return true;
    }
    return false;
  }

  /**
   * Draws an integer between the opponent's stat 4 (raised to at least 60) and 100, then returns
   * it as a fraction in fixed point: j << 16 divided by 100.0. A draw of 80 gives 0.8 (52428).
   */
  public static int randomOffset() {
    int i = MathUtil.max(60, QuickMatchScreen.getRawStat(rackIndex, 4));
    int j = randomInRange(i, 100);
    return MathUtil.div(j < 0 ? -(-j << 16) : j << 16, 6553600);
  }

  public static boolean isAlternateMode() {
    if (PoolGame.selectedMode == 4) {
      return true;
    }
    return false;
  }

  /**
   * Value of a ball. In mode 0 balls 1-7 are worth 1, ball 8 is worth 8 and balls 9-15 are worth
   * 3. In other modes a ball up to 8 is worth its number and a higher ball its number minus 8, so
   * ball 12 is worth 4. The cue ball is worth 0.
   */
  public static int getBallCountBonus(int ball) {
    if (ball == 0) {
      return 0;
    }
    if (PoolGame.selectedMode == 0) {
      if (ball == 8) {
        return 8;
      }
      return ball < 8 ? 1 : 3;
    }
    return ball <= 8 ? ball : ball - 8;
  }

  /**
   * Puts the cue ball back on the table at x 0, y -pocketSpan, resting height; its velocity is
   * left as it was.
   */
  private static void resetCueBall() {
    activeBallMask |= 0x1;
    ballPositions[0][0] = 0;
    ballPositions[0][1] = (-TableGeometry.pocketSpan);
    ballPositions[0][2] = TableGeometry.pocketHalfRadius;
  }

  /**
   * Racks the balls for the current mode and stops all motion; player types 2 and 3 get only the
   * cue ball. ballCount becomes 10 in mode 2 and 16 otherwise, and it bounds every per-ball loop
   * in this class.
   */
  public final void resetTable() {
    activeBallMask = 0;
    resetCueBall();
    // Row spacing of the rack: ball diameter times sqrt(3)/2
    int i = MathUtil.mul(TableGeometry.pocketRadius, MathUtil.parseFixed("0.886"));
    ballCount = 16;
    if (PoolGame.selectedMode == 2) {
      ballCount = 10;
    } else {
      ballCount = 16;
    }
    int k = TableGeometry.pocketSpanAlt;
    int[][] layout = layoutsByMode[PoolGame.selectedMode];
    // First pass collects the balls fixed by the layout, so that random slots cannot reuse them.
    int m = 0;
    for (int n = 0; n < layout.length; n++) {
      int[] row = layout[n];
      for (int slot = 0; slot < row.length; slot++) {
        int ball = row[slot];
        if (ball != -1) {
          m |= 1 << ball;
        }
      }
    }
    if ((playerType != 3) && (playerType != 2)) {
      for (int n = 0; n < layout.length; n++) {
        // Row n sits n row spacings beyond the apex line pocketSpanAlt.
        placeRackBalls(layout[n], k + i * n, m);
      }
    }
    for (int n = 0; n < ballCount; n++) {
      ballVelocities[n][0] = (ballVelocities[n][1] = ballVelocities[n][2] = 0);
      ballSpin[n][0] = (ballSpin[n][1] = 0);
    }
    shotCount = 0;
    if (playerType == 0) {
      // 65535 marks every ball as changed, so the view refreshes all of them.
      view.update(ballPositions, 65535, activeBallMask);
    }
  }

  /**
   * True when the ball lies in the box over the first four rack rows: x within three row spacings
   * of the centre, and y from the apex to three row spacings past it. setGameState uses it to
   * clear the rack area before a mode 3 re-rack.
   */
  private static boolean isBallOnSpot(int ball) {
    int i = MathUtil.mul(TableGeometry.pocketRadius, MathUtil.parseFixed("0.886"));
    int k = TableGeometry.pocketSpanAlt;
    int m = k + i * 3;
    if ((ballPositions[ball][0] >= -i * 3) && (ballPositions[ball][0] <= i * 3)
        && (ballPositions[ball][1] >= k) && (ballPositions[ball][1] <= m)) {
      return true;
    }
    return false;
  }

  /**
   * Places one rack row at height y, with balls pocketRadius apart and centred on x 0; a row of
   * three gets x at -r, 0 and r. Each placed ball joins activeBallMask, which keeps later random
   * draws from repeating it.
   */
  private void placeRackBalls(int[] row, int y, int fixedMask) {
    for (int i = 0; i < row.length; i++) {
      int j = row[i];
      if (j == -1) {
        // Random slot: pick any ball not fixed by the layout and not yet on the table
        int k = fixedMask;
        // Candidates are balls 1-8 (510) in mode 2 and balls 1-15 (65534) otherwise, minus the
        // fixed balls and the balls already on the table.
        int m = PoolGame.selectedMode == 2 ? 510 : 65534;
        int n = m & (k ^ 0xFFFFFFFF) & (activeBallMask ^ 0xFFFFFFFF);
        int lowest = MathUtil.nextSetBit(n, -1);
        int highest = MathUtil.prevBit(n, -1);
        // A random number between the lowest and highest candidate. If it lands on a
        // non-candidate, the next candidate above it is used, else the one below. No layout asks
        // for more random slots than there are candidates, so a ball is found.
        int pick = randomInRange(lowest, highest);
        j = pick;
        if ((n & 1 << j) == 0) {
          j = MathUtil.nextSetBit(n, pick);
          if (j == -1) {
            j = MathUtil.prevBit(n, pick);
          }
        }
      }
      ballPositions[j][0] = (-TableGeometry.pocketRadius * (row.length - 1) / 2 + TableGeometry.pocketRadius * i);
      ballPositions[j][1] = y;
      ballPositions[j][2] = TableGeometry.pocketHalfRadius;
      activeBallMask |= 1 << j;
    }
  }

  /**
   * Mode 4: the highest-numbered player with lives left, or -1 if none. Other modes: the last
   * player slot, playerCount - 1.
   */
  public static int getLastPlayer() {
    int i = -1;
    switch (PoolGame.selectedMode) {
    case 4:
      for (int j = playerCount - 1; j >= 0; j--) {
        if (playerScores[j] > 0) {
          i = j;
          return i;
        }
      }
      return i;
    default:
      i = playerCount - 1;
      break;
    }
    return i;
  }

  /**
   * Returns the leading player or -1. Modes 3 and 5: the highest positive score, with the lower
   * index winning ties. Mode 4: the one player with lives left, or -1 when none or several remain.
   * Other modes compare players 0 and 1 only and give -1 on a tie.
   */
  public static int getLeadingPlayer() {
    int i = -1;
    switch (PoolGame.selectedMode) {
    case 3:
    case 5: {
      int j = 0;
      for (int k = 0; k < playerCount; k++) {
        if (playerScores[k] > j) {
          i = k;
          j = playerScores[k];
        }
      }
      break;
    }
    case 4: {
      int j = 0;
      for (int k = 0; k < playerCount; k++) {
        if (playerScores[k] > 0) {
          i = k;
          if (++j > 1) {
            i = -1;
            break;
          }
        }
      }
      break;
    }
    default:
      if (playerScores[0] > playerScores[1]) {
        i = 0;
      } else if (playerScores[0] < playerScores[1]) {
        i = 1;
      }
      break;
    }
    return i;
  }

  /**
   * The player after the active one. In mode 4 players without lives are skipped, and if the loop
   * comes back to the active player it stops there. Example: scores {2, 0, 1} with player 0
   * active; player 1 is skipped and 2 is returned. Non-human player types get 0.
   */
  public static int nextPlayer() {
    if (playerType == 0) {
      if (PoolGame.selectedMode == 4) {
        int i = activePlayer;
        do {
          i = (i + 1) % playerCount;
          if (i == activePlayer) {
            break;
          }
        } while (playerScores[i] <= 0);
        return i;
      }
      return (activePlayer + 1) % playerCount;
    }
    return 0;
  }

  /**
   * Whether the active player must nominate: nominationMode 2 means both players, 1 means player 1
   * only, and any other value means nobody. Only player type 0 nominates.
   */
  public static void updateNominateFlag() {
    if (playerType == 0) {
      canNominate = ((nominationMode == 2) || ((nominationMode == 1) && (activePlayer == 1)));
      return;
    }
    canNominate = false;
  }

  public static int getRackSize(int gameType) {
    switch (gameType) {
    case 3:
      return 8;
    case 4:
    case 5:
      return 8;
    }
    return 2;
  }

  /**
   * Mode 3 shots are always free; in other modes every shot after the break is free, as judged by
   * isFirstShot.
   */
  public final boolean isFreeShot() {
    switch (PoolGame.selectedMode) {
    case 3:
      return true;
    default:
      return !isFirstShot();
    }
  }

  /**
   * Queues a bonus message. A sixth or later call in one shot is dropped, points included. Queued
   * points go into messageTotal at once, which resolveShot credits in gameStage 1 and mode 5. If
   * nothing is showing, this message starts showing for 1000 time units.
   */
  private static void addScoreMessage(String text, int points) {
    if (messageCount >= 5) {
      return;
    }
    messages[messageCount] = text;
    messagePoints[messageCount] = points;
    messageTotal += points;
    if (messageTimer == 0) {
      messageIndex = messageCount;
      messageTimer = 1000;
    }
    messageCount += 1;
  }

  /**
   * Counts the shown message down by the frame delta, then steps to the next queued one; after the
   * last, the timer is left at zero or below.
   */
  public static void updateMessageTimer() {
    if (messageTimer > 0) {
      messageTimer -= Application.frameDelta;
      if ((messageTimer <= 0) && (messageIndex < messageCount - 1)) {
        messageIndex += 1;
        messageTimer = 1000;
      }
    }
  }

  /**
   * Seeds the shared Random from the low 32 bits of the clock and hands the ContactSet view and
   * this game to the MoveSearcher. random and ai are static, so each new instance replaces them.
   */
  public PoolGame2() {
    random = new Random();
    view = new ContactSet();
    ai = new MoveSearcher();
    int i = (int) System.currentTimeMillis();
    random.setSeed(i);
    ai.attach(view, this);
  }

  /**
   * True for human player types 0 and 6 while the break is still to be judged: shotAllowed is set
   * and no shot has been resolved, or the game is replaying (state 7) the one shot taken.
   * resolveShot increments shotCount and clears shotAllowed, so this turns false after the break
   * unless an illegal break (-6) re-racks.
   */
  public final boolean isFirstShot() {
    if (((playerType == 0) || (playerType == 6)) && (shotAllowed)) {
      if (shotCount == 0) {
        return true;
      }
      if ((state == 7) && (shotCount == 1)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Sets the search parameters from the opponent's stats. A skill below 30 gives 6, below 70 gives 4,
   * and otherwise 2. The last argument is skill / 10.
   */
  public static void setOpponent(int opponent) {
    rackIndex = opponent;
    // Stat 2 goes to MoveSearcher.configure unchanged; the skill j is stat 1 read through
    // getPlayerStat with aiDifficulty.
    int i = QuickMatchScreen.getRawStat(opponent, 2);
    int j = QuickMatchScreen.getPlayerStat(rackIndex, 1, aiDifficulty);
    int k = 2;
    if (j < 30) {
      k = 6;
    } else if (j < 70) {
      k = 4;
    }
    MoveSearcher.configure(i, 15, k, j / 10);
  }

  /**
   * Integer from min to max, both included. The sign bit is masked off so the modulo is never
   * negative, and max must not be below min. Example: min 10 and max 30 give one of 21 values.
   */
  public static int randomInRange(int min, int max) {
    return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
  }

  /**
   * Returns the other player's legal balls by flipping activePlayer around the filterBalls call
   * and flipping it back; the flip works for players 0 and 1.
   */
  public static int getTurnScore() {
    activePlayer = (1 - activePlayer);
    int i = filterBalls(activeBallMask);
    activePlayer = (1 - activePlayer);
    return i;
  }

  public static int getBallMaskScore() {
    return filterBalls(activeBallMask);
  }

  /**
   * True only for player type 0 in mode 0; resolveShot then maps fouls to -10, which gives the
   * incoming player two visits, instead of -9.
   */
  private static boolean isSimpleShot() {
    if (playerType != 0) {
      return false;
    }
    if (PoolGame.selectedMode == 0) {
      return true;
    }
    return false;
  }

  /**
   * playerCount is reset to 2. With player type 0 and paramInt1 of 3, rackTarget becomes 20, the
   * score at which resolveShot ends the frame in modes 3 and 5.
   */
  public static void resetRules(int paramInt1, int paramInt2) {
    playerCount = 2;
    if ((playerType == 0) && (paramInt1 == 3)) {
      rackTarget = 20;
    }
  }

  /**
   * Launches a shot from user or computer input: direction is a unit vector, and power and spins
   * are fixed-point fractions. cueSoundId picks sound 8 for power of 0.5 or more and 9 below; tick
   * clears it once the balls start. The inputs are copied into PoolGame and PoolGame.pushState
   * runs before setupShot changes any ball.
   */
  public final void startShot(int[] direction, int power, int spinX, int spinY) {
    cueSoundId = ((power >= 32768) ? 8 : 9);
    cueForce = power;
    PoolGame.shotVector[0] = direction[0];
    PoolGame.shotVector[1] = direction[1];
    PoolGame.powerScale = power;
    PoolGame.spinX = spinX;
    PoolGame.spinY = spinY;
    PoolGame.pushState();
    clearPlayerState();
    needsCueMove = false;
    replayRequested = false;
    setupShot(direction, power, spinX, spinY);
  }

  public final void resetTurn() {
    int i = PoolGame.selectedMode == 4 ? 3 : 0;
    // Scores reset to 3 lives in mode 4 and 0 elsewhere, except in gameStage 1 once either player
    // has won a frame, where the scores carry over. All eight slots of playerScores are written.
    if ((MainMenuScreen.gameStage != 1) || ((PoolGame.framesWon[0] <= 0) && (PoolGame.framesWon[1] <= 0))) {
      for (int j = 0; j < 8; j++) {
        System.out.println("Here 1");
        playerScores[j] = i;
      }
    }
    PoolGame.updateScoreLabels();
    turnScore = 0;
    shotCount = 0;
    // The player other than lastPlayer breaks. lastPlayer starts at 1, so player 0 takes the first
    // break. nominationMode 0 and player type 6 always give player 0 the break.
    activePlayer = (1 - lastPlayer);
    if ((nominationMode == 0) || (playerType == 6)) {
      activePlayer = 0;
    }
    updateNominateFlag();
    isYellow = false;
    // Modes 0 and 1 start with groups open.
    ballInHand = isBasicMode();
    foulCommitted = false;
    replayRequested = false;
    targetBall = -1;
    targetPocket = -1;
    pendingResult = 0;
    nextOutcome = 0;
    shotAllowed = true;
    breakPending = false;
    nominated = false;
    lastTurnResult = -1;
    turnStart = true;
    replayDelay = 0;
    pocketDelay = -1;
    if (MainMenuScreen.gameStage != 1) {
      playerLock = false;
    }
    if ((playerType != 0) && (playerType != 6)) {
      needsCueMove = false;
    } else {
      // Human player types must place the cue ball before the break.
      needsCueMove = true;
    }
    // Visits per turn: 1, or 2 in modes 4 and 5. endShotPhase counts this down.
    if ((PoolGame.selectedMode != 4) && (PoolGame.selectedMode != 5)) {
      shotDelay = 1;
    } else {
      shotDelay = 2;
    }
    resetTable();
    // State numbers follow the stateNames table in the static block: 9 selects a ball, 0 is the
    // welcome, 21 is the break decision for later frames and 1 starts a shot.
    if (playerType == 1) {
      setGameState(9);
    } else if ((PoolGame.framesWon[0] <= 0) && (PoolGame.framesWon[1] <= 0)) {
      setGameState(0);
    } else if (playerType == 0) {
      setGameState(21);
    } else {
      setGameState(1);
    }
    PoolGame.resetScores(0);
  }

  /**
   * Ends the visit when force is set or when shotDelay counts down to 0, and sets shotEnded so
   * that the next setGameState(1) hands the turn to nextPlayer. With replayDelay set, the frame
   * ends instead, and player 0 wins if turnScore reached it. A positive pocketDelay ends the frame
   * for player 1, while the visit handling below still runs.
   */
  private void endShotPhase(boolean force) {
    if (replayDelay > 0) {
      PoolGame.endFrame(turnScore >= replayDelay ? 0 : 1);
      return;
    }
    if (pocketDelay > 0) {
      PoolGame.endFrame(1);
    }
    if ((force) || (--shotDelay <= 0)) {
      shotEnded = true;
      if (shotAllowed) {
        lastPlayer = activePlayer;
        shotAllowed = false;
      }
      shotDelay = 1;
    }
  }

  /**
   * Grades a finished shot, or an expired countdown, into nextOutcome: 0 is clean and 1-10 are
   * fouls or losses. It turns that into a pendingResult code, scores it, and hands control to
   * endShotPhase, endFrame or the next screen. tick calls it when the balls stop or when a
   * countdown runs out.
   */
  private void resolveShot() {
    movingMask = 0;
    // While breakPending, the shot only leads to screen 12 and nothing is scored.
    if (breakPending) {
      if ((state != 12) && (state != 16)) {
        PoolGame.setScreen(12);
      }
      return;
    }
    nextOutcome = 0;
    // legalPotted holds the legal balls potted. wrongPotted holds other object balls potted: the
    // cue ball is masked out by 0xFFFE.
    int legalPotted = ballsHitMask & ballsInPlay;
    int wrongPotted = ballsHitMask & (legalPotted ^ 0xFFFFFFFF) & 0xFFFE;
    // In mode 1, wrong-group pots count only when ball 8 also dropped.
    if ((PoolGame.selectedMode == 1) && ((ballsHitMask & 0x100) == 0)) {
      wrongPotted = 0;
    }
    // preShotDelay and pocketDelay are countdowns run in tick. Reaching 0 there calls this method
    // and gives outcome 9 or 10, whatever happened on the table.
    if (preShotDelay == 0) {
      nextOutcome = 9;
    } else if (pocketDelay == 0) {
      nextOutcome = 10;
    } else {
      if ((playerType == 0) && (isFirstShot())) {
        // Decide whether the break shot was legal
        int legalBreak;
        if (canNominate) {
          legalBreak = 1;
        } else {
          // i1 counts object balls in pocketedMask, meaning balls that dropped or hit a cushion
          // after first contact. Bit 0 can be set by the cushion case, so it is taken off. i2 is 1
          // when the cue ball is off the table.
          int i1 = MathUtil.bitCount(pocketedMask);
          if ((pocketedMask & 0x1) != 0) {
            i1--;
          }
          int i2 = (activeBallMask & 0x1) == 0 ? 1 : 0;
          switch (PoolGame.selectedMode) {
          case 0:
          case 1:
          case 2:
            // In modes 0-2 a break must pot a legal ball or send at least four object balls to a
            // cushion or pocket. Example: nothing potted and three balls reaching cushions gives
            // 0, so the outcome is 5.
            legalBreak = ((legalPotted <= 0) && (i1 < 4)) ? 0 : 1;
            break;
          case 3:
            // A mode 3 break with nothing legal potted needs the cue ball off the table or at a
            // cushion after contact, and two object balls there too; otherwise the nominated ball
            // must have dropped in the nominated pocket.
            if ((legalPotted == 0) && (((pocketedMask & 0x1) != 0) || (i2 != 0)) && (i1 >= 2)) {
              legalBreak = 1;
            } else if ((targetPocket != -1) && (targetPocket == targetBallPocket)) {
              legalBreak = 1;
            } else {
              legalBreak = 0;
            }
            break;
          case 4:
          case 5:
            legalBreak = 1;
            break;
          default:
            legalBreak = 0;
          }
        }
        if (legalBreak == 0) {
          nextOutcome = 5;
        }
      }
      if (nextOutcome == 0) {
        // Checks run in order and the first match wins: 2 the cue ball potted; 3 the foul flag
        // with two or more balls potted; 1 a human hit nothing without a nomination; 4 wrong first
        // contact; 3 a wrong ball potted; 8 a legal pot while the nominated ball did not drop in
        // the nominated pocket; 6 no ball reached a cushion or pocket.
        if ((ballsHitMask & 0x1) != 0) {
          nextOutcome = 2;
        } else if ((foulCommitted) && (MathUtil.bitCount(ballsHitMask) > 1)) {
          nextOutcome = 3;
        } else if ((playerType == 0) && (firstBall == 0) && (!nominated)) {
          nextOutcome = 1;
        } else if ((allowedMask & 1 << firstBall) == 0) {
          nextOutcome = 4;
        } else if (wrongPotted > 0) {
          nextOutcome = 3;
        } else if ((wrongPotted & 1 << rackBall) != 0) {
          nextOutcome = 3;
        } else if ((legalPotted > 0) && (targetBall != -1) && (targetPocket != targetBallPocket)) {
          nextOutcome = 8;
        } else {
          int i4 = 6;
          // Outcome 6 applies only to player type 0 in modes other than 0, 4 and 5.
          i4 = (playerType != 0) || (PoolGame.selectedMode == 0) || (PoolGame.selectedMode == 4) || (PoolGame.selectedMode == 5) ? 0 : 1;
          if ((i4 != 0) && (pocketedMask == 0)) {
            nextOutcome = 6;
          }
        }
      }
    }
    // Any foul that also pots rackBall becomes outcome 7, which maps to -7 and a lost frame for
    // player types other than 2.
    if ((nextOutcome != 0) && (rackBall > 0) && ((ballsHitMask & 1 << rackBall) != 0)) {
      nextOutcome = 7;
    }
    // Screen 6 follows a clean shot and screen 17 any foul.
    if (nextOutcome == 0) {
      PoolGame.setScreen(6);
    } else {
      PoolGame.setScreen(17);
    }
    int i2 = ballsHitMask & ballsInPlay;
    // A clean shot scores one point per legal ball potted; a foul scores none.
    int points = nextOutcome == 0 ? MathUtil.bitCount(i2) : 0;
    if (MainMenuScreen.gameStage == 1) {
      if (nextOutcome == 0) {
        playerScores[activePlayer] += messageTotal;
        turnScore += points;
      }
    } else {
      switch (PoolGame.selectedMode) {
      case 3:
        // Mode 3 scores only when targetBallPocket equals targetPocket, which also holds when no
        // target was nominated, since both are then -1.
        if (targetBallPocket == targetPocket) {
          playerScores[activePlayer] += points;
          turnScore += points;
        }
        break;
      // Mode 4 scores are lives and are handled below.
      case 4:
        break;
      case 5:
        if (nextOutcome == 0) {
          playerScores[activePlayer] += messageTotal;
          turnScore += points;
        }
        break;
      default:
        playerScores[activePlayer] += points;
        turnScore += points;
        break;
      }
    }
    pendingResult = 0;
    // Clean shot: -11 when rackBall is potted (frame won), 1 when a rackMask ball dropped (the
    // visit continues), and -11 in modes 3 and 5 once the score reaches rackTarget; otherwise it
    // stays 0.
    if (nextOutcome == 0) {
      int i6 = ballsHitMask & ballsInPlay;
      if ((state != 7) && (activePlayer == 0) && (i6 > 0)) {
        PoolGame.addScore(0, 1, 1);
      }
      if ((rackBall > 0) && ((ballsHitMask & 1 << rackBall) != 0)) {
        pendingResult = -11;
      } else if ((ballsHitMask & rackMask) != 0) {
        pendingResult = 1;
        if (playerType == 0) {
          if ((PoolGame.selectedMode == 3) && (playerScores[activePlayer] >= rackTarget)) {
            pendingResult = -11;
          }
          if ((PoolGame.selectedMode == 5) && (playerScores[activePlayer] >= rackTarget)) {
            pendingResult = -11;
          }
        }
      }
    } else {
      int result;
      // Player type 2 maps a timeout (10) to -7 and every other foul to 3.
      if (playerType == 2) {
        result = nextOutcome == 10 ? -7 : 3;
      } else {
        // Nothing hit, a timeout (9) and general fouls become -10 in mode 0 for player type 0 and
        // -9 elsewhere; an illegal break becomes -6; a rack-ball foul or pocket timeout becomes
        // -7; a wrong pocket becomes -3.
        switch (nextOutcome) {
        case 1:
        case 9:
          result = isSimpleShot() ? -10 : -9;
          break;
        case 2:
        case 3:
        case 4:
        case 6:
          result = isSimpleShot() ? -10 : -9;
          break;
        case 5:
          result = -6;
          break;
        case 7:
          result = -7;
          break;
        case 8:
          result = -3;
          break;
        case 10:
          result = -7;
          break;
        default:
          result = -3;
        }
      }
      pendingResult = result;
    }
    // Mode 4: a foul, or a clean shot with nothing potted on the last visit, costs a life. The
    // frame ends once getLeadingPlayer finds only one player with lives left, lost by the shooter (-7).
    if (PoolGame.selectedMode == 4) {
      if ((nextOutcome != 0) || ((pendingResult == 0) && (shotDelay <= 1))) {
        playerScores[activePlayer] -= 1;
        if (getLeadingPlayer() != -1) {
          pendingResult = -7;
        } else {
          pendingResult = -4;
        }
      } else if ((pendingResult != 0) || (shotDelay <= 1)) {
        pendingResult = 3;
      } else {
        pendingResult = 1;
      }
    } else if ((PoolGame.selectedMode == 5) && (playerType == 6)) {
      if ((nextOutcome != 0) || ((pendingResult == 0) && (shotDelay <= 1))) {
        if (state != 7) {
          trickShotsLeft -= 1;
        }
        if (trickShotsLeft <= 0) {
          pendingResult = -11;
        } else {
          pendingResult = -4;
        }
      } else {
        pendingResult = 1;
      }
    }
    System.out.println("11111");
    PoolGame.updateScoreLabels();
    // shotCount counts the resolved shots in the visit and feeds isFirstShot.
    shotCount += 1;
    shotAllowed = false;
    if ((state != 7) && (activePlayer == 0)) {
      PoolGame.addScore(0, 0, 1);
    }
    if (playerType == 0) {
      // pendingMask lists every ball that moved, so the view refreshes only those.
      view.update(ballPositions, pendingMask, activeBallMask);
    }
    pendingMask = 0;
    if (playerType == 0) {
      switch (pendingResult) {
      case -11:
        // -11 means the shooter wins and -7 means the shooter loses; endFrame takes the winner's
        // index.
        lastTurnResult = (activePlayer == 1 ? 1 : 0);
        PoolGame.endFrame(lastTurnResult);
        break;
      case -10:
        // -10 ends the visit and gives the next player two visits. endShotPhase resets shotDelay
        // to 1 and this raises it to 2, so the next clean miss only counts it down to 1.
        endShotPhase(true);
        shotDelay = 2;
        break;
      case -9:
        endShotPhase(true);
        break;
      case -8:
        endShotPhase(false);
        replayRequested = true;
        break;
      case -7:
        lastTurnResult = (activePlayer == 0 ? 1 : 0);
        PoolGame.endFrame(lastTurnResult);
        break;
      case -6:
        // Illegal break: shotAllowed is set again so the next shot is judged as a break, and the
        // next entry to state 1 re-racks on seeing -6.
        shotAllowed = true;
        break;
      case -5:
        lastTurnResult = (playerScores[0] > playerScores[1] ? 0 : 1);
        PoolGame.endFrame(lastTurnResult);
        break;
      case -4:
      case 3:
        endShotPhase(true);
        break;
      case -3:
        endShotPhase(true);
        break;
      case -2:
        endShotPhase(true);
        break;
      case -1:
        endShotPhase(true);
        break;
      case 0:
        endShotPhase(false);
        break;
      case 1:
        // Groups are assigned on the first pot while open: the shooter takes the group with more
        // balls potted, and ties go to balls 1-7. Example: player 1 pots balls 2 and 11, a tie, so
        // isYellow becomes false and player 1 owns 1-7.
        if ((ballInHand) && (isBasicMode())) {
          ballInHand = false;
          boolean lowPottedMore = MathUtil.bitCount(0xFE & ballsHitMask) >= MathUtil.bitCount(0xFE00 & ballsHitMask);
          if ((activePlayer == 0) && (lowPottedMore)) {
            isYellow = true;
          } else if ((activePlayer == 1) && (!lowPottedMore)) {
            isYellow = true;
          } else {
            isYellow = false;
          }
          if (!GameScreen.hasMessage()) {
            // Announces the groups unless a message is already pending. Mode 0 names them yellows
            // and reds, and other modes name them spots and stripes.
            PoolGame.blankText = (PoolGame.playerNames[activePlayer] + " IS ON" + " ");
            if (((activePlayer == 0) && (isYellow)) || ((activePlayer == 1) && (!isYellow))) {
              PoolGame.blankText += PoolGame.selectedMode == 0 ? "YELLOWS" : "SPOTS";
            }
            if (((activePlayer == 0) && (!isYellow)) || ((activePlayer == 1) && (isYellow))) {
              PoolGame.blankText += PoolGame.selectedMode == 0 ? "REDS" : "STRIPES";
            }
          }
        }
        break;
      case 2:
        foulCommitted = false;
        break;
      default:
        break;
      }
      // When the visit continues, screen 15 shows a pending message and returns to state 1
      // afterwards; otherwise the game goes straight to screen 1. gameStage 3 leaves the screen as
      // it is.
      if ((!shotEnded) && (!breakPending)) {
        if (!GameScreen.hasMessage()) {
          int legal = filterBalls(activeBallMask);
          if (((rackBall <= 0) || ((legal & 1 << rackBall) == 0)) && (turnScore > 1)) {
            randomInRange(0, 2);
          }
        }
        if (MainMenuScreen.gameStage != 3) {
          if (GameScreen.hasMessage()) {
            GameScreen.returnState = 1;
            PoolGame.setScreen(15);
          } else {
            PoolGame.setScreen(1);
          }
        }
      }
      if (pendingResult == -6) {
        PoolGame.setScreen(6);
      }
      // At the end of a visit by human player 0, outside replays, the visit's pot count goes to
      // the break record and the high score.
      if ((shotEnded) && (!breakPending) && (activePlayer == 0) && (state != 7)) {
        PoolGame.recordMaxBreak(0, 5, turnScore);
        PoolGame.updateHighScore(turnScore);
      }
    } else if ((playerType != 3) && (playerType != 4)) {
      if (playerType == 6) {
        if (nextOutcome == 0) {
          PoolGame.setScreen(1);
        }
        if (pendingResult == -11) {
          PoolGame.endFrame(0);
        } else if (pendingResult == -4) {
          endShotPhase(true);
          PoolGame.setScreen(6);
        }
      }
    } else if (trickStep == 0) {
      if (savedMask == 0) {
        savedMask = activeBallMask;
        savedFirstBall = firstBall;
        savedFirstPocket = firstPocket;
        System.out.println("Storing trick outcome balls: " + activeBallMask + " first ball: " + firstBall + " firstPocket: " + firstPocket);
        if (playerType == 4) {
          savedCuePosition[0] = ballPositions[0][0];
          savedCuePosition[1] = ballPositions[0][1];
        }
        shotCount = 0;
      }
    } else if (state != 7) {
      trickStep = 3;
      trickShotsLeft -= 1;
      trickSuccess = savedMask == activeBallMask;
      trickStrict = (!trickSuccessFlag) || ((savedFirstBall == firstBall) && (savedFirstPocket == firstPocket));
      int trickMade = (trickSuccess) && (trickStrict) && (nextOutcome != 2) ? 1 : 0;
      if (trickMade != 0) {
        trickStep = 2;
        PoolGame.endFrame(0);
      } else if (trickShotsLeft == 0) {
        PoolGame.endFrame(1);
      }
      endShotPhase(true);
    }
    // On a continuing visit a two-visit allowance drops to one, so this shot spends the bonus.
    if ((!shotEnded) && (shotDelay == 2)) {
      shotDelay = 1;
    }
    nominated = false;
    System.out.println("22222");
    PoolGame.updateScoreLabels();
  }

  /**
   * Ends the frame against loser: lastTurnResult is 4 when player 0 lost and 5 otherwise. If
   * player 0 is active, the visit is recorded first.
   */
  public static void endTurn(int loser) {
    if (loser == 0) {
      lastTurnResult = 4;
    } else {
      lastTurnResult = 5;
    }
    if (activePlayer == 0) {
      PoolGame.recordMaxBreak(0, 5, turnScore);
      PoolGame.updateHighScore(turnScore);
    }
    PoolGame.accumulateTotals(1, 0);
    PoolGame.endFrame(loser == 0 ? 1 : 0);
  }

  /**
   * Sets cueBlocked when the human player cannot reach any legal ball in a straight line. For each
   * legal ball it casts three rays from the cue ball: one at the centre and two at points
   * pocketRadius - 0.25 to either side, perpendicular to that line. A ball is reachable when
   * findBestTarget returns it as the nearest hit. Other player types and a pending cue placement
   * clear the flag.
   */
  private void updateLineOfSight() {
    if ((playerType != 0) || (needsCueMove)) {
      cueBlocked = false;
      return;
    }
    int i = filterBalls(activeBallMask);
    boolean canHit = false;
    int[] cuePos = ballPositions[0];
    // Try the centre and both edges of each legal ball
    for (int j = 0; j < ballCount; j++) {
      if ((i & 1 << j) != 0) {
        int[] target = ballPositions[j];
        Rect.subtract2(tmpDirA, target, cuePos);
        Rect.normalizeTo2(tmpDirA, tmpDirA);
        int k = findBestTarget(ballPositions, cuePos, tmpDirA, tmpHit, activeBallMask);
        if (k == j) {
          canHit = true;
          break;
        }
        Rect.scale2(tmpDirA, tmpDirA, TableGeometry.pocketRadius - 16384);
        tmpDirB[0] = (-tmpDirA[1]);
        tmpDirB[1] = tmpDirA[0];
        Rect.add2(tmpDirB, tmpDirB, target);
        Rect.subtract2(tmpDirB, tmpDirB, cuePos);
        Rect.normalizeTo2(tmpDirB, tmpDirB);
        k = findBestTarget(ballPositions, cuePos, tmpDirB, tmpHit, activeBallMask);
        if (k == j) {
          canHit = true;
          break;
        }
        tmpDirC[0] = tmpDirA[1];
        tmpDirC[1] = (-tmpDirA[0]);
        Rect.add2(tmpDirC, tmpDirC, target);
        Rect.subtract2(tmpDirC, tmpDirC, cuePos);
        Rect.normalizeTo2(tmpDirC, tmpDirC);
        k = findBestTarget(ballPositions, cuePos, tmpDirC, tmpHit, activeBallMask);
        if (k == j) {
          canHit = true;
          break;
        }
      }
    }
    cueBlocked = (!canHit);
  }

  public final boolean isRemote() {
    return false;
  }

  private void clearPlayerState() {
    // -1 turns off the preShotDelay countdown in tick.
    preShotDelay = -1;
  }

  /**
   * Enters newState and lets state 1 chain straight into another state: j holds the follow-on
   * state, and the loop repeats, calling GameScreen.handleState for each state entered. Input is
   * reset and stateTime is zeroed on every entry.
   */
  public final void setGameState(int newState) {
    for (;;) {
      GameCanvas.resetInput();
      previousState = state;
      state = newState;
      stateTime = 0;
      int j = -1;
      switch (state) {
      case 1: {
        boolean cueReplaced = false;
        // State 1 prepares a shot. A potted cue ball is respotted, and cueReplaced later forces a
        // cue placement.
        if ((activeBallMask & 0x1) == 0) {
          resetCueBall();
          cueReplaced = true;
        }
        int i = MathUtil.bitCount(activeBallMask);
        // Re-racks for human types when mode 4 or 5 is down to the cue ball alone, or after an
        // illegal break (-6).
        boolean rerack = ((playerType == 0) || (playerType == 6))
            && ((((PoolGame.selectedMode == 4) || (PoolGame.selectedMode == 5)) && (i <= 1)) || (pendingResult == -6));
        if (rerack) {
          resetTable();
          shotAllowed = true;
          shotCount = 0;
          turnScore = 0;
          needsCueMove = true;
          if ((PoolGame.selectedMode == 4) || (PoolGame.selectedMode == 5)) {
            shotDelay = 2;
          }
        } else if ((PoolGame.selectedMode == 3) && (i <= 2) && (MainMenuScreen.gameStage != 4)) {
          // Re-rack around the last remaining ball
          int k = MathUtil.nextSetBit(activeBallMask, 0);
          boolean cueRespotted = false;
          // Balls inside the rack box are moved: the cue ball goes back to its spot, and the last
          // object ball goes to the cue's spot, or to the table centre if the cue ball was just
          // put there.
          if (isBallOnSpot(0)) {
            resetCueBall();
            cueRespotted = true;
          }
          if (isBallOnSpot(k)) {
            if (cueRespotted) {
              ballPositions[k][1] = (ballPositions[k][0] = 0);
            } else {
              ballPositions[k][0] = 0;
              ballPositions[k][1] = (-TableGeometry.pocketSpan);
            }
          }
          int rowSpacing = MathUtil.mul(TableGeometry.pocketRadius, MathUtil.parseFixed("0.886"));
          int rackY = TableGeometry.pocketSpanAlt;
          int[][] layout = layoutsByMode[3];
          // Only rows 1-4 are placed, so the apex slot is not filled here, and the draw excludes
          // the balls already on the table.
          for (int row = 1; row < layout.length; row++) {
            placeRackBalls(layout[row], rackY + rowSpacing * row, 0);
          }
          for (int i2 = 0; i2 < ballCount; i2++) {
            ballVelocities[i2][0] = (ballVelocities[i2][1] = ballVelocities[i2][2] = 0);
            ballSpin[i2][0] = (ballSpin[i2][1] = 0);
          }
          if (playerType == 0) {
            view.update(ballPositions, 65535, activeBallMask);
          }
        }
        firstBall = 0;
        firstPocket = -1;
        lastFirstBall = 0;
        clearPlayerState();
        // After a finished visit the turn passes to nextPlayer (player 0 for non-human types) and
        // the visit counters reset.
        if (shotEnded) {
          if (playerType == 0) {
            activePlayer = nextPlayer();
            updateNominateFlag();
          } else {
            activePlayer = 0;
          }
          shotEnded = false;
          foulCommitted = false;
          shotCount = 0;
          turnScore = 0;
          updateLineOfSight();
        } else {
          updateLineOfSight();
          updateNominateFlag();
          // With nothing to nominate, place or aim around, the game moves ahead: into state 2 when
          // PoolGame.isLocked is set, otherwise into state 8 with state already set to 2.
          if ((!canNominate) && (!cueBlocked) && (!needsCueMove)) {
            if (PoolGame.isLocked) {
              j = 2;
            } else {
              state = 2;
              j = 8;
            }
          }
        }
        turnStart = true;
        if (((pendingResult == -9) || (cueReplaced)) && ((playerType == 0) || (playerType == 4))) {
          needsCueMove = true;
        }
        // Setting nominated here lets a shot that hits nothing pass without outcome 1: after a
        // foul that left the cue ball blocked, or after a -10 foul.
        if (((nextOutcome != 0) && (!needsCueMove) && (cueBlocked)) || (pendingResult == -10)) {
          nominated = true;
        }
        // The outcome and result are consumed here, so the next shot starts clean.
        nextOutcome = (pendingResult = 0);
        // Trick types are put at trickStep 1, the attempt phase that resolveShot checks.
        if ((playerType == 3) || (playerType == 4)) {
          trickStep = 1;
        }
        break;
      }
      default:
        break;
      }
      GameScreen.handleState(newState);
      if (j == -1) {
        return;
      }
      newState = j;
    }
  }

  /**
   * Delay before the balls start moving; in replay it is divided by timeScale, which leaves it
   * unchanged at 1.0.
   */
  public final int getShotTimeLimit() {
    int i = shotTimeLimit;
    if (state == 7) {
      i = MathUtil.div(i, timeScale);
    }
    return i;
  }

  /**
   * Per-frame update. It runs the countdowns that can end a shot early; then, in states 5 and 7,
   * it waits out the shot time limit and steps the physics until every ball has stopped, and calls
   * resolveShot.
   */
  public final void tick() {
    int i = Application.tickBudget;
    // preShotDelay counts down only in states 8, 2, 3 and 4; hitting 0 resolves the shot as
    // outcome 9.
    if (((state == 8) || (state == 2) || (state == 3) || (state == 4)) && (preShotDelay > 0)
        && ((preShotDelay = MathUtil.max(preShotDelay - Application.frameDelta, 0)) == 0)) {
      resolveShot();
    }
    stateTime += i;
    // pocketDelay counts down outside the listed states while object balls remain. The decrement
    // sits inside the condition before the state 5 test, so in state 5 it still counts down
    // without resolving.
    if ((pocketDelay > 0) && (state != 0) && (state != 6) && (state != 7) && (state != 17) && (state != 11)
        && (state != 12) && (activeBallMask != 1)
        && ((pocketDelay = MathUtil.max(pocketDelay - Application.frameDelta, 0)) == 0) && (state != 5)) {
      resolveShot();
    }
    switch (state) {
    case 1:
    case 2:
    case 3:
    case 4:
      return;
    case 5:
    case 7:
      // shotTimeLimit is 1.5 minus the shot power, so a full-power shot starts moving after 0.5
      // and a soft one after up to 1.5.
      if (stateTime > getShotTimeLimit()) {
        if (cueSoundId >= 0) {
          cueSoundId = -1;
        }
        if (movingMask != 0) {
          int delta = Application.tickBudget;
          if (state == 7) {
            delta = MathUtil.mul(delta, timeScale);
          }
          // Frame time is capped at 6553 (about 0.1). With at most 3276 carried over, one frame
          // runs at most three steps: 3276 + 6553 = 9829 drops to 6553, then 3277, then 1.
          accumTime += MathUtil.min(delta, 6553);
          // Fixed physics steps of 0.05 in 16.16 fixed point
          while (accumTime > 3276) {
            int j = 3276;
            timeAccumulator += j;
            // movingMask is rebuilt in each step from the balls still moving.
            movingMask = 0;
            boolean hitBall = false;
            boolean hitCushion = false;
            boolean hadFirstBall = firstBall != 0;
            tickCount += 1;
            for (int ball = 0; ball < ballCount; ball++) {
              if ((activeBallMask & 1 << ball) != 0) {
                int[] position = ballPositions[ball];
                int[] velocity = ballVelocities[ball];
                int[] spin = ballSpin[ball];
                // A ball below 16/65536 on every velocity axis and in forward spin counts as
                // stopped; its side spin and stored direction are cleared.
                if ((velocity[0] > -16) && (velocity[0] < 16) && (velocity[1] > -16) && (velocity[1] < 16)
                    && (velocity[2] > -16) && (velocity[2] < 16) && (spin[1] > -16) && (spin[1] < 16)) {
                  spin[0] = 0;
                  ballSpinAccum[ball][0] = 0;
                  ballSpinAccum[ball][1] = 0;
                } else {
                  movingMask |= 1 << ball;
                  // Friction and spin apply only to balls at cloth height, not to balls dropping
                  // into a pocket.
                  if (position[2] == TableGeometry.pocketHalfRadius) {
                    if (Dynamics.step(j, velocity, spin, ballSpinAccum[ball], (collisionMask & 1 << ball) != 0)) {
                      collisionMask |= 1 << ball;
                    } else {
                      collisionMask &= (1 << ball ^ 0xFFFFFFFF);
                    }
                  }
                  // The position before the step is the start of the sweep used for ball and
                  // cushion contacts.
                  tmpBallPos[0] = position[0];
                  tmpBallPos[1] = position[1];
                  Rect.addScaled3(position, position, velocity, j);
                  if (position[2] < -maxForce) {
                    // Ball has dropped into a pocket
                    ballsHitMask |= 1 << ball;
                    // Records the pocket of the nominated target and of the first ball to drop;
                    // resolveShot compares them with the nomination.
                    int pocket = TableGeometry.zoneOf(ballPositions[ball]);
                    if (ball == targetBall) {
                      targetBallPocket = pocket;
                    }
                    if (firstPocket == -1) {
                      firstPocket = pocket;
                    }
                    int runBefore = turnScore;
                    int legalPotted;
                    // Bonus messages are given outside replays, in mode 5 or in gameStage 1 unless
                    // player 1 is shooting, and only for legal pots.
                    if ((state != 7) && ((PoolGame.selectedMode == 5) || (MainMenuScreen.gameStage == 1))
                        && ((PoolGame.selectedMode == 5) || (activePlayer != 1))
                        && (((legalPotted = ballsHitMask & ballsInPlay) & 1 << ball) != 0)) {
                      int potted = MathUtil.bitCount(legalPotted & ballsHitMask);
                      if (!isFirstShot()) {
                        // The order matters. Rail shot: the first-struck ball drops after the cue
                        // ball met a cushion first. Plant: any other ball drops. Double: the
                        // first-struck ball hit a cushion that is not beside its pocket. Cannon:
                        // it touched another object ball. The break gets none of these.
                        if ((railShotFlag) && (firstBall == ball)) {
                          addScoreMessage("RAIL SHOT!", 200);
                        } else if (firstBall != ball) {
                          addScoreMessage("PLANT!", 300);
                        } else if ((firstBall == ball) && ((doubleMask & 1 << ball) != 0)) {
                          int pocketCushions = TableGeometry.getSectorEnd(pocket);
                          if ((firstCushion != -1) && ((pocketCushions & 1 << firstCushion) == 0)) {
                            addScoreMessage("DOUBLE!", 100);
                          }
                        } else if ((cannonMask & 1 << ball) != 0) {
                          addScoreMessage("CANON!", 200);
                        }
                      }
                      // potted includes this ball, so the index is at least 0.
                      int countIndex = MathUtil.min(potted, bonusForCount.length) - 1;
                      int bonus;
                      if ((bonus = bonusForCount[countIndex]) > 0) {
                        addScoreMessage(potted + " AT ONCE", bonus);
                      }
                      int rackRun = -1;
                      if (PoolGame.selectedMode == 2) {
                        rackRun = 9;
                      } else if ((PoolGame.selectedMode == 0) || (PoolGame.selectedMode == 1)) {
                        rackRun = 8;
                      }
                      // A single pot of the rack ball that brings the visit to 8 (9 in mode 2)
                      // earns RAN RACK instead of a run bonus. Example: 7 earlier pots plus ball 8
                      // gives 7 + 1 >= 8.
                      if ((rackRun != -1) && (runBefore + potted >= rackRun) && (potted == 1) && ((legalPotted & 1 << rackBall) != 0)) {
                        addScoreMessage("RAN RACK!", 1000);
                      } else {
                        int runIndex = MathUtil.min(runBefore + potted, pointsForRun.length) - 1;
                        int runBonus;
                        if ((runBonus = pointsForRun[runIndex]) > 0) {
                          addScoreMessage((runBefore + potted) + " IN A ROW", runBonus);
                        }
                      }
                    }
                    // The ball leaves play; resolveShot reads ballsHitMask for the outcome.
                    activeBallMask &= (1 << ball ^ 0xFFFFFFFF);
                    velocity[0] = (velocity[1] = velocity[2] = 0);
                    movingMask &= (1 << ball ^ 0xFFFFFFFF);
                  } else {
                    int other;
                    // findNearestBall moves position back to the contact point, so the collision
                    // is resolved where the balls touch.
                    if ((ballPositions[ball][2] == TableGeometry.pocketHalfRadius)
                        && ((other = findNearestBall(tmpBallPos, position, ball)) != -1)) {
                      hitBall = true;
                      Rect.length2(velocity);
                      resolveBallCollision(ball, other);
                      // The cue ball's first contact sets firstBall. Later contacts by the last
                      // struck ball move lastFirstBall along the chain, and chooseBestBall favours
                      // that ball.
                      if ((ball == 0) && (firstBall == 0)) {
                        firstBall = other;
                        lastFirstBall = other;
                        movingMask |= 1 << firstBall;
                        GameScreen.resetMessageTimer();
                      } else if (ball == lastFirstBall) {
                        lastFirstBall = other;
                        GameScreen.resetMessageTimer();
                      }
                      // Contacts between two object balls mark both for the cannon bonus.
                      if ((ball != 0) && (other != 0)) {
                        cannonMask = (cannonMask | 1 << ball | 1 << other);
                      }
                    }
                    if (((MathUtil.abs(position[0]) >= TableGeometry.cushionLimitX) || (MathUtil.abs(position[1]) >= TableGeometry.cushionLimitY))
                        && (TableGeometry.findCushionHit(position, tmpCushion, tmpBallPos, position) != -1)) {
                      // Cushion contacts after first contact feed the double bonus and the cushion
                      // count used by the break and outcome 6 checks; a cue-ball cushion contact
                      // before any ball sets the rail flag.
                      if (firstBall > 0) {
                        doubleMask |= 1 << ball;
                        pocketedMask |= 1 << ball;
                        if (firstCushion == -1) {
                          firstCushion = TableGeometry.nearestCushion(position);
                        }
                      } else if (ball == 0) {
                        railShotFlag = true;
                      }
                      Rect.length2(position);
                      randomInRange(0, 1);
                      spin[0] = Dynamics.cushionBounce(spin[0], velocity, tmpCushion);
                      collisionMask |= 1 << ball;
                      hitCushion = true;
                    }
                    // keepBallOnTable handles balls still past the cushion lines: it pulls them
                    // toward a pocket, pockets them, or holds them on the table.
                    if ((MathUtil.abs(position[0]) >= TableGeometry.cushionLimitX) || (MathUtil.abs(position[1]) >= TableGeometry.cushionLimitY)) {
                      keepBallOnTable(ball, j);
                    }
                  }
                }
                // Contacts are dropped once the balls part, which lets them collide again.
                if (ballContacts[ball] != 0) {
                  clearContactFlags(ball);
                }
              }
            }
            pendingMask |= movingMask;
            // Overlaps are resolved after every ball has moved in this step.
            resolveOverlaps();
            if ((hitBall) && ((hadFirstBall) || (firstBall == 0) || (!isFirstShot()))) {
              randomInRange(0, 1);
            }
            boolean anyHit = (hitBall) || (hitCushion);
            GameScreen.updateBallRotation(j);
            accumTime -= j;
            if (anyHit) {
              GameScreen.needsRedraw = true;
            }
          }
          // Once all balls have stopped, balls moved by moveBall are restored, all motion is
          // cleared and the shot is resolved. In replay, a true from PoolGame.popState skips the
          // resolve, except for player type 5.
          if (movingMask == 0) {
            applyCuePositions();
            if (state == 7) {
              if ((playerType != 5) && (PoolGame.popState())) {
                break;
              }
              resolveShot();
              return;
            }
            resolveShot();
          }
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * A random fraction of scale between 10% and 30%, optionally with a random sign: 10 to 30 as
   * fixed point, times scale, divided by 100.0. With scale 21845 (one third), the result is about
   * 0.033 to 0.1.
   */
  private static int randomSpinValue(int scale, boolean signed) {
    int value = randomInRange(10, 30) << 16;
    if ((signed) && (randomInRange(0, 1) == 0)) {
      value = -value;
    }
    return MathUtil.div(MathUtil.mul(value, scale), 6553600);
  }

  /**
   * Plays the computer's turn. It stores the table, lets MoveSearcher search, takes the best
   * candidate, adds skill-based error and fires it through startShot. With no candidate it plays a
   * fixed half-power shot. It ends on screen 5.
   */
  public final void planAiShot() {
    aiShotPlanned = true;
    lastBallIndex = -1;
    nextOutcome = 0;
    pendingResult = 0;
    // The table is stored in PoolGame.savedState before the search runs.
    PoolGame.savedState = saveState();
    ai.search();
    if (ai.hasCandidates()) {
      Unit shot = ai.pickBest();
      if ((canShootCue(shot.typeA)) && (!shot.isPowerUp())) {
        targetBall = shot.typeA;
        targetPocket = shot.indexC;
      } else {
        targetBall = -1;
        targetPocket = -1;
      }
      lastBallIndex = shot.typeA;
      aimVector[0] = shot.positions[0];
      aimVector[1] = shot.positions[1];
      // With flag 2, the cue ball is first moved to the point in shot.velocities, in both the
      // table and the view.
      if (shot.hasFlag(2)) {
        ballPositions[0][0] = shot.velocities[0];
        ballPositions[0][1] = shot.velocities[1];
        view.points[0][0] = shot.velocities[0];
        view.points[0][1] = shot.velocities[1];
      }
      int skill = QuickMatchScreen.getPlayerStat(rackIndex, 0, aiDifficulty);
      int powerError = 0;
      int spinError = 0;
      // Accuracy is 1.5 times skill minus the shot's score, clamped to 10-99. Skill 60 and score
      // 20 give 70, so a draw of 71-100 out of 0-100 (30 chances in 101) adds error. Breaks always
      // get error.
      int accuracy = MathUtil.clamp(skill - shot.score + skill / 2, 10, 99);
      // Miss on purpose depending on skill
      if ((randomInRange(0, 100) > accuracy) || (isFirstShot())) {
        // Aim error on each axis is 10-30% of jitter with a random sign; the power and spin errors
        // are 3-10% of 1.0 and only positive.
        int a = randomSpinValue(jitter, true);
        int b = randomSpinValue(jitter, true);
        aimVector[0] += a;
        aimVector[1] += b;
        QuickMatchScreen.getPlayerStat(rackIndex, 0, aiDifficulty);
        QuickMatchScreen.getPlayerStat(rackIndex, 1, aiDifficulty);
        powerError = randomSpinValue(21845, false);
        spinError = randomSpinValue(21845, false);
      }
      Rect.subtract2(scratchPos, aimVector, ballPositions[0]);
      Rect.normalizeTo2(scratchPos, scratchPos);
      // Power stays within 0 to 1.0 after the error is added.
      int power = MathUtil.clamp(shot.originX + powerError, 0, 65536);
      startShot(scratchPos, power, shot.depth + spinError, shot.originY + spinError);
    } else {
      // With no candidate, the direction comes from two sine values, at half power and with no
      // spin. ballSpinAccum[0] serves as the vector here because setupShot overwrites it anyway.
      ballSpinAccum[0][0] = (-MathUtil.sin(0));
      ballSpinAccum[0][1] = MathUtil.sin(4194304);
      startShot(ballSpinAccum[0], 32768, 0, 0);
    }
    GameCanvas.resetInput();
    Application.lastFrameTime = System.currentTimeMillis();
    PoolGame.setScreen(5);
  }

  /**
   * Gives the cue ball its launch velocity and spin and clears every per-shot record that tick and
   * resolveShot read. Speed is power times Dynamics.maxForce along direction. Side spin is -spinX
   * times power and forward spin is spinY times power, both scaled by Dynamics.maxSpeed.
   */
  public final void setupShot(int[] direction, int power, int spinX, int spinY) {
    int i = MathUtil.mul(power, Dynamics.maxForce);
    int j = MathUtil.mul(spinX, power);
    int k = MathUtil.mul(spinY, power);
    ballSpinAccum[0][0] = (ballVelocities[0][0] = direction[0]);
    ballSpinAccum[0][1] = (ballVelocities[0][1] = direction[1]);
    ballVelocities[0][2] = 0;
    ballVelocities[0][0] = MathUtil.mul(ballVelocities[0][0], i);
    ballVelocities[0][1] = MathUtil.mul(ballVelocities[0][1], i);
    ballSpin[0][0] = MathUtil.mul(-j, Dynamics.maxSpeed);
    ballSpin[0][1] = MathUtil.mul(k, Dynamics.maxSpeed);
    cueSavedPos[0] = ballPositions[0][0];
    cueSavedPos[1] = ballPositions[0][1];
    firstBall = 0;
    firstPocket = -1;
    lastFirstBall = 0;
    accumTime = 0;
    pendingResult = 0;
    nextOutcome = 0;
    timeAccumulator = 0;
    movingMask = 1;
    collisionMask = 0;
    pendingMask = 1;
    doubleMask = 0;
    cannonMask = 0;
    pocketedMask = 0;
    railShotFlag = false;
    firstCushion = -1;
    messageCount = 0;
    messageIndex = 0;
    messageTimer = 0;
    messageTotal = 0;
    shotTimeLimit = (65536 - power + 32768);
    ballsHitMask = 0;
    // The legal balls are fixed now, so pots during the shot cannot change what was legal at the
    // start.
    allowedMask = filterBalls(activeBallMask);
    ballsInPlay = getActiveBalls();
    targetBallPocket = -1;
    rackMask = getActiveBalls();
    rackMask = 0;
    rackBall = 0;
    // Modes 0 and 1: rackMask is the legal balls and rackBall is 8. Mode 2: all object balls with
    // rackBall 9. Modes 3-5: all object balls and no rack ball.
    switch (PoolGame.selectedMode) {
    case 0:
    case 1:
      rackMask = allowedMask;
      rackBall = 8;
      break;
    case 2:
      rackMask = 65534;
      rackBall = 9;
      break;
    case 3:
    case 4:
    case 5:
      rackMask = 65534;
      break;
    default:
      break;
    }
    rackMask &= activeBallMask;
    // Remember which balls start out touching each other
    for (int m = 0; m < ballCount; m++) {
      ballContactsPrev[m] = 0;
      if ((activeBallMask & 1 << m) != 0) {
        int[] position = ballPositions[m];
        for (int n = 0; n < ballCount; n++) {
          if (((activeBallMask & 1 << n) != 0) && (m != n) && (isNear(position, ballPositions[n]))) {
            ballContactsPrev[m] |= 1 << n;
          }
        }
      }
    }
  }

  /**
   * Returns the nearest ball in mask, from index 1 so the cue ball is excluded, that a ball
   * leaving origin along direction would strike. The ball must lie ahead (positive dot product)
   * and the line must pass within pocketRadius of its centre. Distance is measured centre to
   * centre from a starting limit of 256.0, and hitPoint gets the contact position from tryBounce;
   * the result is -1 when nothing is hit.
   */
  public static int findBestTarget(int[][] positions, int[] origin, int[] direction, int[] hitPoint, int mask) {
    int bestDistance = 16777216;
    int bestSoFar = -1;
    for (int index = 1; index < ballCount; index++) {
      if ((mask & 1 << index) != 0) {
        int[] ball = positions[index];
        Rect.subtract2(tmpNormal, ball, origin);
        Rect.normalizeTo2(tmpNormal, tmpNormal);
        int distance;
        if ((Rect.dot2(tmpNormal, direction) > 0) && (tryBounce(tmpReflect, origin, direction, ball))
            && ((distance = Rect.distance2(origin, ball)) < bestDistance)) {
          bestDistance = distance;
          bestSoFar = index;
          hitPoint[0] = tmpReflect[0];
          hitPoint[1] = tmpReflect[1];
        }
      }
    }
    return bestSoFar;
  }

  /**
   * computeIntersection finds the point on the line nearest target, using the line's normal. If
   * target lies within pocketRadius of that point the balls touch, and out is filled by
   * offsetBallAlongNormal.
   */
  private static boolean tryBounce(int[] out, int[] origin, int[] direction, int[] target) {
    tmpPerp[0] = (-direction[1]);
    tmpPerp[1] = direction[0];
    TableGeometry.computeIntersection(tmpBounce, origin, direction, target, tmpPerp);
    int a = Rect.distance2(target, tmpBounce);
    if (a < TableGeometry.pocketRadius) {
      TableGeometry.offsetBallAlongNormal(out, origin, tmpBounce, target, TableGeometry.pocketHalfRadius, TableGeometry.pocketHalfRadius);
      return true;
    }
    return false;
  }

  /**
   * Stops all 16 balls and resets accumulatedError and the stall tracking in moveBall.
   */
  public final void clearVelocities() {
    accumulatedError = 0;
    lastTargetIdx = -1;
    lastAimPos[0] = 0;
    lastAimPos[1] = 0;
    stuckCount = 0;
    for (int i = 0; i < 16; i++) {
      ballContacts[i] = 0;
      ballSpin[i][0] = 0;
      ballSpin[i][1] = 0;
      ballVelocities[i][0] = 0;
      ballVelocities[i][1] = 0;
      ballVelocities[i][2] = 0;
      ballSpinAccum[i][0] = 0;
      ballSpinAccum[i][1] = 0;
    }
  }

  /**
   * Puts balls moved by moveBall back at their saved positions and resting height, skipping balls
   * no longer on the table; then it forgets the saves and stops everything.
   */
  public final void applyCuePositions() {
    for (int i = 0; i < 16; i++) {
      if (((savedBallMask & 1 << i) != 0) && ((activeBallMask & 1 << i) != 0)) {
        int[] position = ballPositions[i];
        int[] saved = savedPositions[i];
        position[0] = saved[0];
        position[1] = saved[1];
        position[2] = TableGeometry.pocketHalfRadius;
      }
    }
    savedBallMask = 0;
    clearVelocities();
  }

  /**
   * Advances one ball in a single jump to its next event and returns that event: a struck ball's
   * index; -1 after a cushion; -3 while still sliding, needing another call; or -2 when it
   * stopped, left the table, had no speed or stalled. The first call for a ball saves its position
   * for applyCuePositions. With collisionCheck the ball still moves to the contact point, but
   * velocities are left alone.
   */
  public final int moveBall(int ball, boolean collisionCheck) {
    if ((savedBallMask & 1 << ball) == 0) {
      int[] position = ballPositions[ball];
      int[] saved = savedPositions[ball];
      saved[0] = position[0];
      saved[1] = position[1];
      savedBallMask |= 1 << ball;
    }
    if (isBallOutOfBounds(ball)) {
      return -2;
    }
    // Stall guard: 21 calls in a row on the same ball, each moving it no more than stuckThreshold,
    // return -2.
    if (ball != lastTargetIdx) {
      lastTargetIdx = ball;
      stuckCount = 0;
    } else if (Rect.distanceSquared2(lastAimPos, ballPositions[ball]) <= stuckThreshold) {
      if (++stuckCount > 20) {
        return -2;
      }
    } else {
      stuckCount = 0;
    }
    lastAimPos[0] = ballPositions[ball][0];
    lastAimPos[1] = ballPositions[ball][1];
    int[] position = ballPositions[ball];
    int[] spin = ballSpin[ball];
    int[] velocity = ballVelocities[ball];
    int speed = Rect.normalizeTo2(tmpVel, velocity);
    // j compares the heading with the ball's stored direction. At 0.99 or more the two are aligned
    // and the velocity is cut to 0.95.
    int j = Rect.dot2(ballSpinAccum[ball], tmpVel);
    if (MathUtil.abs(j) >= frictionStop) {
      Rect.scale2(velocity, velocity, frictionSlow);
    }
    if (speed == 0) {
      return -2;
    }
    // Aligned case: the ball covers its full stop distance and ends at rest (-2).
    int distance = Dynamics.stopDistance(speed, spin[1]);
    int time = Dynamics.stopTime(speed, spin[1]);
    int result = -2;
    // Misaligned case: at most 8192 (0.125) of sliding is simulated. Velocity is pushed along the
    // stored direction by wheelbase times time, signed by whether forward spin is above or below
    // the rolling value; distance is the average of the old and new speeds times time, capped at
    // the stop distance.
    if (MathUtil.abs(j) < frictionStop) {
      time = MathUtil.min(8192, Dynamics.slideTime(speed, spin[1]));
      result = -3;
      int speedChange = MathUtil.mul(Dynamics.wheelbase, time);
      int slip = spin[1] - Dynamics.rollingSpin(speed);
      int slipSign = slip > 0 ? 1 : slip < 0 ? -1 : 0;
      Rect.addScaled2(velocity, velocity, ballSpinAccum[ball], speedChange * slipSign);
      int newSpeed = Rect.normalizeTo2(tmpVel2, velocity);
      distance = MathUtil.min(distance, MathUtil.mul(time, (speed + newSpeed) / 2));
      spin[1] = Dynamics.updateSpin(spin[1], speed, time, Dynamics.wheelbase);
      spin[0] = Dynamics.decaySideSpin(spin[0], time);
      // Reversed motion flips the forward spin. If the slip sign changed, the direction resets to
      // the heading and the spin to the rolling value.
      if (Rect.dot2(tmpVel, tmpVel2) < 0) {
        spin[1] = (-spin[1]);
      } else {
        int rollingSpin = Dynamics.rollingSpin(newSpeed);
        int newSlipSign = spin[1] - rollingSpin > 0 ? 1 : spin[1] - rollingSpin < 0 ? -1 : 0;
        if (slipSign != newSlipSign) {
          Rect.normalizeTo2(ballSpinAccum[ball], velocity);
          spin[1] = rollingSpin;
        }
      }
      tmpVel[0] = tmpVel2[0];
      tmpVel[1] = tmpVel2[1];
    }
    Rect.addScaled2(tmpTarget, position, tmpVel, distance);
    // tmpTarget is moved back to the contact point when a ball lies on the path.
    int hit = findNearestBall(position, tmpTarget, ball);
    if (hit != -1) {
      int dx = position[0] - tmpTarget[0];
      int dy = position[1] - tmpTarget[1];
      if ((MathUtil.abs(dx) < distance) && (MathUtil.abs(dy) < distance)) {
        int hitDistance = Rect.distance2(position, tmpTarget);
        // The cushion path is checked only when the contact point lies within 64/65536 of a
        // cushion line.
        if (((tmpTarget[0] < -TableGeometry.cushionLimitX + 64) || (tmpTarget[0] > TableGeometry.cushionLimitX - 64)
            || (tmpTarget[1] < -TableGeometry.cushionLimitY + 64) || (tmpTarget[1] > TableGeometry.cushionLimitY - 64))
            && (TableGeometry.findNearestCushion(tmpSave, position, tmpVel) != -1)
            && (Rect.distance2(position, tmpSave) < hitDistance)) {
          // A cushion is closer than the ball
          hit = -1;
        }
        if ((hitDistance < distance) && (hit != -1)) {
          position[0] = tmpTarget[0];
          position[1] = tmpTarget[1];
          if (!collisionCheck) {
            accumulatedError += Dynamics.advance(velocity, spin, ballSpinAccum[ball], hitDistance);
            resolveBallCollision(ball, hit);
            Rect.normalizeTo2(ballSpinAccum[hit], ballVelocities[hit]);
          }
          return hit;
        }
      }
    }
    // With a cushion in range, tmpSave is a fallback two margins past it, tmpTarget is a probe
    // beyond it, and the ball stops 0.25 short. findCushionHit then bounces the ball; if it finds
    // no cushion, the ball goes on to the probe and stops, falling back to tmpSave when the probe
    // is off the table.
    if ((hit == -1) && (TableGeometry.findNearestCushion(tmpTarget, position, tmpVel) != -1)) {
      int dx = position[0] - tmpTarget[0];
      int dy = position[1] - tmpTarget[1];
      int cushionDistance;
      if ((MathUtil.abs(dx) < distance) && (MathUtil.abs(dy) < distance) && ((cushionDistance = Rect.distance2(position, tmpTarget)) < distance)) {
        Rect.addScaled2(tmpSave, position, tmpVel, cushionDistance + (TableGeometry.margin << 1));
        Rect.addScaled2(tmpTarget, position, tmpVel, MathUtil.max(cushionDistance + 16384, distance));
        Rect.addScaled2(position, position, tmpVel, cushionDistance - 16384);
        if (TableGeometry.findCushionHit(position, tmpCushion, position, tmpTarget) != -1) {
          if (!collisionCheck) {
            accumulatedError += Dynamics.advance(velocity, spin, ballSpinAccum[ball], cushionDistance);
            spin[0] = Dynamics.cushionBounce(spin[0], velocity, tmpCushion);
            Rect.normalizeTo2(ballSpinAccum[ball], velocity);
          }
        } else {
          position[0] = tmpTarget[0];
          position[1] = tmpTarget[1];
          velocity[0] = 0;
          velocity[1] = 0;
          if (isBallOutOfBounds(ball)) {
            position[0] = tmpSave[0];
            position[1] = tmpSave[1];
            return -2;
          }
        }
        return -1;
      }
    }
    // With no contact the ball covers the whole distance, and accumulatedError adds up the time
    // simulated.
    Rect.addScaled2(position, position, tmpVel, distance);
    if (result == -2) {
      velocity[0] = 0;
      velocity[1] = 0;
    }
    accumulatedError += time;
    return result;
  }

  /**
   * Starts a ball's drop: horizontal motion stops, z velocity becomes -48.0 and z goes 1/16 below
   * resting height, which takes the ball out of the on-cloth checks. tick removes it once z passes
   * -maxForce. Object balls are added to pocketedMask.
   */
  private static void pocketBall(int ball) {
    if (((ball != rackBall) || ((ballsInPlay & 1 << ball) == 0)) && (ball != 0)
        && ((ballsInPlay & 1 << ball) != 0)) {
      Rect.length2(ballVelocities[ball]);
      randomInRange(0, 1);
    }
    ballVelocities[ball][0] = 0;
    ballVelocities[ball][1] = 0;
    ballVelocities[ball][2] = -3145728;
    ballPositions[ball][2] = (TableGeometry.pocketHalfRadius - 4096);
    if (ball > 0) {
      pocketedMask |= 1 << ball;
    }
  }

  /**
   * Returns the first ball in mask and not in excludeMask whose centre is within nearDist of
   * position, or -1. A box test runs before each exact distance.
   */
  public static int findCollidingBall(int[] position, int mask, int excludeMask) {
    for (int i = 0; i < ballCount; i++) {
      if (((mask & 1 << i) != 0) && ((excludeMask & 1 << i) == 0)) {
        int[] board = ballPositions[i];
        int dx = position[0] - board[0];
        int dy = position[1] - board[1];
        int ax = MathUtil.abs(dx);
        int ay = MathUtil.abs(dy);
        if ((ax < nearDist) && (ay < nearDist) && (Rect.distance2(position, board) < nearDist)) {
          return i;
        }
      }
    }
    return -1;
  }

  private static boolean isNear(int[] a, int[] b) {
    int dx = a[0] - b[0];
    int dy = a[1] - b[1];
    int ax = MathUtil.abs(dx);
    int ay = MathUtil.abs(dy);
    if ((ax < nearDist2) && (ay < nearDist2) && (Rect.distance2(a, b) < nearDist2)) {
      return true;
    }
    return false;
  }

  /**
   * Moves point a until it clears every other active ball by pocketRadius + 0.5, in at most 100
   * passes, since one push can create another overlap. Example: a ball at distance pocketRadius -
   * 0.25 is pushed 0.75 further along the line of centres.
   */
  public static void separateBalls(int[] a, int index) {
    int passesLeft = 100;
    boolean moved;
    do {
      moved = false;
      for (int other = 0; other < ballCount; other++) {
        if (((activeBallMask & 1 << other) != 0) && (index != other)) {
          Rect.subtract2(tmpDelta, a, ballPositions[other]);
          if ((tmpDelta[0] > -16) && (tmpDelta[0] < 16) && (tmpDelta[1] > -16) && (tmpDelta[1] < 16)) {
            // Exactly on top of each other: push in a random direction
            tmpDelta[0] = randomInRange(-65536, 65536);
            tmpDelta[1] = randomInRange(-65536, 65536);
          }
          int dist;
          if ((MathUtil.abs(tmpDelta[0]) < TableGeometry.pocketRadius) && (MathUtil.abs(tmpDelta[1]) < TableGeometry.pocketRadius)
              && ((dist = Rect.normalizeTo2(tmpDelta, tmpDelta)) < TableGeometry.pocketRadius)) {
            dist = dist - (TableGeometry.pocketRadius + 32768);
            Rect.addScaled2(a, a, tmpDelta, -dist);
            moved = true;
          }
        }
      }
    } while ((moved) && (--passesLeft > 0));
  }

  /**
   * Pushes apart pairs closer than pocketRadius - 1/32, each ball by half the overlap, keeping
   * each on the table through findCushionHit, then collides them. Each pair is visited from both
   * sides.
   */
  private void resolveOverlaps() {
    for (int ball = 0; ball < ballCount; ball++) {
      if ((activeBallMask & 1 << ball) != 0) {
        int[] position = ballPositions[ball];
        for (int other = 0; other < ballCount; other++) {
          if (((activeBallMask & 1 << other) != 0) && (ball != other)) {
            int[] otherPosition = ballPositions[other];
            int dx = MathUtil.abs(position[0] - otherPosition[0]);
            int dy = MathUtil.abs(position[1] - otherPosition[1]);
            if ((dx < tightDist) && (dy < tightDist)) {
              Rect.subtract2(tmpDelta, position, otherPosition);
              int dist;
              if ((dist = Rect.normalizeTo2(tmpDelta, tmpDelta)) < TableGeometry.pocketRadius - 2048) {
                // Push both balls apart by half the overlap each
                dist = (dist - TableGeometry.pocketRadius) / 2;
                tmpBallPos[0] = position[0];
                tmpBallPos[1] = position[1];
                Rect.addScaled2(position, position, tmpDelta, -dist);
                TableGeometry.findCushionHit(position, tmpCushion, tmpBallPos, position);
                tmpBallPos[0] = position[0];
                tmpBallPos[1] = position[1];
                Rect.addScaled2(otherPosition, otherPosition, tmpDelta, dist);
                TableGeometry.findCushionHit(otherPosition, tmpCushion, tmpBallPos, otherPosition);
                // Pairs already in contact collide again only if one ball moves at 1/64 or more
                // and the faster ball is heading toward the other. New pairs collide faster into
                // slower at once.
                if (((ballContacts[ball] & 1 << other) != 0) && ((ballContacts[other] & 1 << ball) != 0)) {
                  int speed = Rect.normalizeTo2(tmpSepA, ballVelocities[ball]);
                  int otherSpeed = Rect.normalizeTo2(tmpSepB, ballVelocities[other]);
                  if ((speed >= 1024) || (otherSpeed >= 1024)) {
                    if (speed < otherSpeed) {
                      Rect.subtract2(tmpSepA, ballPositions[other], ballPositions[ball]);
                      Rect.normalizeTo2(tmpSepA, tmpSepA);
                    } else {
                      Rect.subtract2(tmpSepB, ballPositions[ball], ballPositions[other]);
                      Rect.normalizeTo2(tmpSepB, tmpSepB);
                    }
                    if (Rect.dot2(tmpSepA, tmpSepB) < 0) {
                      if (speed > otherSpeed) {
                        resolveBallCollision(ball, other);
                      } else {
                        resolveBallCollision(other, ball);
                      }
                    }
                  }
                } else if (Rect.normalizeTo2(tmpSepA, ballVelocities[ball]) > Rect.normalizeTo2(tmpSepB, ballVelocities[other])) {
                  resolveBallCollision(ball, other);
                } else {
                  resolveBallCollision(other, ball);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Drops contact bits for balls now more than contactRadius apart, for pairs in which both balls
   * have stopped, and for balls no longer on the table.
   */
  private static void clearContactFlags(int ball) {
    boolean stopped = (ballVelocities[ball][0] > -16) && (ballVelocities[ball][0] < 16) && (ballVelocities[ball][1] > -16) && (ballVelocities[ball][1] < 16);
    int[] position = ballPositions[ball];
    for (int other = 0; other < ballCount; other++) {
      if ((ballContacts[ball] & 1 << other) != 0) {
        if (((activeBallMask & 1 << other) != 0) && (ball != other)) {
          int[] otherPosition = ballPositions[other];
          int dx = position[0] - otherPosition[0];
          int dy = position[1] - otherPosition[1];
          int ax = MathUtil.abs(dx);
          int ay = MathUtil.abs(dy);
          if ((ax > contactRadius) || (ay > contactRadius)) {
            Rect.subtract2(tmpDelta, position, otherPosition);
            if (Rect.normalizeTo2(tmpDelta, tmpDelta) > contactRadius) {
              ballContacts[ball] &= (1 << other ^ 0xFFFFFFFF);
            }
            continue;
          }
          // Still close: keep the contact unless both balls have stopped
          if ((!stopped) || (ballVelocities[other][0] <= -16) || (ballVelocities[other][0] >= 16)
              || (ballVelocities[other][1] <= -16) || (ballVelocities[other][1] >= 16)) {
            continue;
          }
        }
        ballContacts[ball] &= (1 << other ^ 0xFFFFFFFF);
      }
    }
  }

  /**
   * Balls well inside the cushions are in bounds. Balls beyond the table's half extents, or inside
   * a pocket's radius (pocketCenters[p][2]), are out.
   */
  public static boolean isBallOutOfBounds(int ball) {
    int[] position = ballPositions[ball];
    if ((MathUtil.abs(position[0]) > TableGeometry.halfLengthX - TableGeometry.pocketHalfRadius - TableGeometry.margin)
        || (MathUtil.abs(position[1]) > TableGeometry.halfWidthY - TableGeometry.pocketHalfRadius - TableGeometry.margin)) {
      if ((MathUtil.abs(position[0]) > TableGeometry.halfLengthX) || (MathUtil.abs(position[1]) > TableGeometry.halfWidthY)) {
        return true;
      }
      for (int pocket = 0; pocket < 6; pocket++) {
        Rect.subtract2(tmpPocketDir, TableGeometry.pocketCenters[pocket], position);
        int pocketRadius = TableGeometry.pocketCenters[pocket][2];
        int dist = Rect.normalizeTo2(tmpPocketDir, tmpPocketDir);
        if (dist < pocketRadius) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Handles a ball past the cushion lines. Within the table extents, an on-cloth ball is pocketed
   * once it is deeper than the pocket radius plus 0.5 minus its half radius; otherwise it is
   * pulled toward the pocket in proportion to the time step, and a dropping ball loses its
   * horizontal motion. Beyond the extents, an on-cloth ball is pocketed and drawn into the nearest
   * pocket's radius, or clamped to the table if no pocket lies within 256.0; a dropping ball stops
   * horizontally.
   */
  private void keepBallOnTable(int ball, int timeStep) {
    int[] position = ballPositions[ball];
    int[] velocities = ballVelocities[ball];
    if ((MathUtil.abs(position[0]) <= TableGeometry.halfLengthX) && (MathUtil.abs(position[1]) <= TableGeometry.halfWidthY)) {
      for (int pocket = 0; pocket < 6; pocket++) {
        Rect.subtract2(tmpPocketDir, TableGeometry.pocketCenters[pocket], position);
        int pocketRadius = TableGeometry.pocketCenters[pocket][2] + 32768;
        int ax = MathUtil.abs(tmpPocketDir[0]);
        int ay = MathUtil.abs(tmpPocketDir[1]);
        int d;
        if ((ax < pocketRadius) && (ay < pocketRadius) && ((d = Rect.normalizeTo2(tmpPocketDir, tmpPocketDir)) < pocketRadius)) {
          if (ballPositions[ball][2] == TableGeometry.pocketHalfRadius) {
            if (d < pocketRadius - TableGeometry.pocketHalfRadius) {
              pocketBall(ball);
            } else {
              // Pull the ball towards the pocket
              int factor = MathUtil.mul(Dynamics.size, timeStep);
              Rect.addScaled2(velocities, velocities, tmpPocketDir, factor);
            }
          } else {
            velocities[0] = 0;
            velocities[1] = 0;
          }
        }
      }
      return;
    }
    if (position[2] == TableGeometry.pocketHalfRadius) {
      pocketBall(ball);
      int[] ballPos = ballPositions[ball];
      int bestDist = 16777216;
      int bestIndex = -1;
      for (int pocket = 0; pocket < 6; pocket++) {
        Rect.subtract2(tmpPocketDir, TableGeometry.pocketCenters[pocket], ballPos);
        int ax = MathUtil.abs(tmpPocketDir[0]);
        int ay = MathUtil.abs(tmpPocketDir[1]);
        int dist;
        if ((ax < bestDist) && (ay < bestDist) && ((dist = Rect.normalizeTo2(tmpPocketDir, tmpPocketDir)) < bestDist)) {
          bestDist = dist;
          bestIndex = pocket;
        }
      }
      if (bestIndex != -1) {
        int pocketRadius = TableGeometry.pocketCenters[bestIndex][2];
        Rect.subtract2(tmpPocketDir, TableGeometry.pocketCenters[bestIndex], ballPos);
        int dist;
        if ((dist = Rect.normalizeTo2(tmpPocketDir, tmpPocketDir)) > pocketRadius - TableGeometry.pocketHalfRadius) {
          dist = dist - pocketRadius + TableGeometry.pocketHalfRadius;
          Rect.addScaled2(ballPos, ballPos, tmpPocketDir, dist);
        }
        return;
      }
      ballPos[0] = MathUtil.clamp(ballPos[0], -TableGeometry.halfLengthX, TableGeometry.halfLengthX);
      ballPos[1] = MathUtil.clamp(ballPos[1], -TableGeometry.halfWidthY, TableGeometry.halfWidthY);
    } else {
      ballVelocities[ball][0] = 0;
      ballVelocities[ball][1] = 0;
    }
  }

  /**
   * Sweeps ball from start to end and returns the first active, on-cloth ball it would hit,
   * skipping balls it is already in contact with; the result is -1 if there is none. A box around
   * the path filters the candidates, and only hits nearer than the full move count. end is
   * overwritten with the contact point, which tick relies on.
   */
  private static int findNearestBall(int[] start, int[] end, int ball) {
    int nearest = -1;
    boolean needDirection = true;
    int minX = MathUtil.min(start[0], end[0]) - TableGeometry.pocketRadius;
    int minY = MathUtil.min(start[1], end[1]) - TableGeometry.pocketRadius;
    int maxX = MathUtil.max(start[0], end[0]) + TableGeometry.pocketRadius;
    int maxY = MathUtil.max(start[1], end[1]) + TableGeometry.pocketRadius;
    int bestDistSq;
    // For spans of 128.0 or more the squared length is not computed, and any hit counts.
    if ((maxX - minX < 8388608) && (maxY - minY < 8388608)) {
      bestDistSq = Rect.distanceSquared2(start, end);
    } else {
      bestDistSq = Integer.MAX_VALUE;
    }
    for (int other = 0; other < ballCount; other++) {
      int[] position = ballPositions[other];
      if ((other != ball) && ((activeBallMask & 1 << other) != 0) && (position[2] == TableGeometry.pocketHalfRadius)
          && ((ballContacts[other] & 1 << ball) == 0) && (position[0] > minX) && (position[0] < maxX)
          && (position[1] > minY) && (position[1] < maxY)) {
        if (needDirection) {
          Rect.subtract2(tmpCollA, end, start);
          Rect.normalizeTo2(tmpCollA, tmpCollA);
          needDirection = false;
        }
        int distSq;
        if ((tryBounce(tmpCollB, start, tmpCollA, position)) && ((distSq = Rect.distanceSquared2(start, tmpCollB)) < bestDistSq)) {
          bestDistSq = distSq;
          nearest = other;
          end[0] = tmpCollB[0];
          end[1] = tmpCollB[1];
        }
      }
    }
    return nearest;
  }

  /**
   * Collides ball into other through Dynamics.collide, then scales ball's velocity by restitution.
   * If other was touching balls when the shot began, its new motion passes to those still near it
   * and ahead of its path: directly to one ball, or split among several. Finally spin is damped
   * and the pair is marked in contact, so they do not collide again until apart.
   */
  private void resolveBallCollision(int ball, int other) {
    Dynamics.collide(ballVelocities[ball], ballVelocities[other], ballPositions[ball], ballPositions[other]);
    int[] velocity = ballVelocities[ball];
    int restitution = Dynamics.restitution;
    velocity[0] = MathUtil.mul(velocity[0], restitution);
    velocity[1] = MathUtil.mul(velocity[1], restitution);
    velocity[2] = MathUtil.mul(velocity[2], restitution);
    if (ballContactsPrev[other] != 0) {
      try {
        // Pass the impulse on to balls that were touching the struck ball
        ballContactsPrev[other] &= ~(1 << ball);
        ballContactsPrev[ball] &= ~(1 << other);
        int count = 0;
        int total = 0;
        int hitMask = 0;
        Rect.normalizeTo2(tmpJ, ballVelocities[other]);
        for (int i = 0; i < ballCount; i++) {
          if (((ballContactsPrev[other] & 1 << i) != 0) && (other != ball)) {
            if (isNear(ballPositions[i], ballPositions[other])) {
              Rect.subtract2(tmpCollC, ballPositions[i], ballPositions[other]);
              Rect.normalizeTo2(tmpCollC, tmpCollC);
              int dot;
              if ((dot = Rect.dot2(tmpJ, tmpCollC)) > 0) {
                total += dot;
                count++;
                hitMask |= 1 << i;
              }
            } else {
              ballContactsPrev[other] &= ~(1 << i);
              ballContactsPrev[i] &= ~(1 << other);
            }
          }
        }
        if (count > 0) {
          if (count == 1) {
            for (int i = 0; i < ballCount; i++) {
              if ((hitMask & 1 << i) != 0) {
                Dynamics.collide(ballVelocities[other], ballVelocities[i], ballPositions[other], ballPositions[i]);
                ballContactsPrev[other] &= ~(1 << i);
                ballContactsPrev[i] &= ~(1 << other);
              }
            }
          } else {
            // Example: two touching balls each aligned at 0.7 give a total of 1.4 and a share of
            // about 0.71 of other's velocity per collision. Each collision's change is added back
            // to other.
            int share = MathUtil.div(65536, total);
            Rect.scale2(tmpSumA, ballVelocities[other], share);
            for (int i = 0; i < ballCount; i++) {
              if ((hitMask & 1 << i) != 0) {
                tmpSumB[0] = tmpSumA[0];
                tmpSumB[1] = tmpSumA[1];
                tmpSumB[2] = tmpSumA[2];
                Dynamics.collide(tmpSumB, ballVelocities[i], ballPositions[other], ballPositions[i]);
                Rect.subtract2(tmpSumC, tmpSumB, tmpSumA);
                Rect.add2(ballVelocities[other], ballVelocities[other], tmpSumC);
                ballContactsPrev[other] &= ~(1 << i);
                ballContactsPrev[i] &= ~(1 << other);
              }
            }
          }
        }
      } catch (Exception localException) {
        localException.printStackTrace();
      }
    }
    Dynamics.dampPair(ballSpin[ball], ballSpin[other]);
    ballContacts[ball] |= 1 << other;
    ballContacts[other] |= 1 << ball;
    collisionMask &= ~(1 << other | 1 << ball);
  }

  /**
   * Picks the moving ball the camera should follow, or 0 when nothing moves. The score is 3 times
   * speed over maxForce, plus 5 for the last ball struck in the chain, plus 6 when its path within
   * 5.0 time units crosses a pocketZones line within 12.0 of a pocket opening. The highest score
   * wins, with the lower index winning ties.
   */
  public final int chooseBestBall() {
    if (movingMask == 0) {
      return 0;
    }
    int mask = movingMask;
    int bestScore = -65536;
    int best = 0;
    int ball = -1;
    // Pick the most interesting moving ball for the camera
    while ((ball = MathUtil.nextSetBit(mask, ball)) != -1) {
      int score = 0 + MathUtil.mul(MathUtil.div(Rect.length2(ballVelocities[ball]), Dynamics.maxForce), 196608);
      if (ball == lastFirstBall) {
        score += 327680;
      }
      tmpZoneA[0] = ballVelocities[ball][0];
      tmpZoneA[1] = ballVelocities[ball][1];
      tmpZoneA[2] = 0;
      int[] position = ballPositions[ball];
      Rect.addScaled3(tmpZoneB, position, tmpZoneA, 327680);
      int pocketDist = MathUtil.mul(Rect.normalizeTo2(tmpZoneA, tmpZoneA), 327680);
      boolean found = false;
      for (int i = 0; i < 4; i++) {
        int dist;
        if ((TableGeometry.computeIntersection(tmpZoneD, position, tmpZoneA, pocketZones[i][0], pocketZones[i][1]))
            && ((dist = MathUtil.max(MathUtil.abs(position[0] - tmpZoneD[0]), MathUtil.abs(position[1] - tmpZoneD[1]))) < pocketDist)) {
          pocketDist = dist;
          tmpZoneC[0] = tmpZoneD[0];
          tmpZoneC[1] = tmpZoneD[1];
          found = true;
        }
      }
      int pocket;
      if (found) {
        int zone = TableGeometry.zoneOf(tmpZoneC);
        if (Rect.distance2(TableGeometry.pocketOpenings[zone], tmpZoneC) < 786432) {
          pocket = zone;
        } else {
          pocket = -1;
        }
      } else {
        pocket = -1;
      }
      if (pocket != -1) {
        score += 393216;
      }
      if (score > bestScore) {
        bestScore = score;
        best = ball;
      }
    }
    return best;
  }

  /**
   * Serializes the table: ball count, active mask and x, y for each ball, then writeGameRules,
   * then writeAimData; loadState reads in the same order. The size given is an initial capacity,
   * and the stream grows as needed.
   */
  public final byte[] saveState() {
    ByteArrayOutputStream bao = new ByteArrayOutputStream(4 * (2 + 2 * ballCount + 5 + 5));
    DataOutputStream dos = new DataOutputStream(bao);
    writeBallPositions(dos);
    writeGameRules(dos);
    writeAimData(dos);
    return bao.toByteArray();
  }

  public final void loadState(byte[] data) {
    ByteArrayInputStream bin = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bin);
    readBallPositions(dis);
    readGameRules(dis);
    readAimData(dis);
    GameScreen.needsRedraw = true;
  }

  /**
   * applyCuePositions first stops every ball and drops any moveBall saves. z is set to resting
   * height because only x and y are stored.
   */
  public final void readBallPositions(DataInputStream in) {
    try {
      applyCuePositions();
      ballCount = in.readInt();
      activeBallMask = in.readInt();
      for (int i = 0; i < ballCount; i++) {
        ballPositions[i][0] = in.readInt();
        ballPositions[i][1] = in.readInt();
        ballPositions[i][2] = TableGeometry.pocketHalfRadius;
      }
      view.update(ballPositions, activeBallMask, activeBallMask);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * The flags use bits 1, 2, 4, 16, 32 and 64 as writeGameRules sets them; only players 0 and 1
   * have scores stored.
   */
  public static void readGameRules(DataInputStream in) {
    try {
      activePlayer = in.readInt();
      playerScores[0] = in.readInt();
      playerScores[1] = in.readInt();
      targetBall = in.readInt();
      PoolGame.selectedMode = in.readInt();
      int i = in.readInt();
      foulCommitted = ((i & 0x1) != 0);
      ballInHand = ((i & 0x2) != 0);
      isYellow = ((i & 0x4) != 0);
      nominated = ((i & 0x10) != 0);
      needsCueMove = ((i & 0x20) != 0);
      shotAllowed = ((i & 0x40) != 0);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
    System.out.println("33333");
    PoolGame.updateScoreLabels();
  }

  public static void writeGameRules(DataOutputStream out) {
    try {
      out.writeInt(activePlayer);
      out.writeInt(playerScores[0]);
      out.writeInt(playerScores[1]);
      out.writeInt(targetBall);
      out.writeInt(PoolGame.selectedMode);
      int i = 0;
      if (foulCommitted) {
        i = 1;
      }
      if (ballInHand) {
        i |= 0x2;
      }
      if (isYellow) {
        i |= 0x4;
      }
      if (nominated) {
        i |= 0x10;
      }
      if (needsCueMove) {
        System.out.println("moveCueBall true on save!!!");
        i |= 0x20;
      }
      if (shotAllowed) {
        i |= 0x40;
      }
      out.writeInt(i);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  /**
   * Only balls below ballCount are written, so loading gives back the same count.
   */
  public static void writeBallPositions(DataOutputStream out) {
    try {
      out.writeInt(ballCount);
      out.writeInt(activeBallMask);
      for (int i = 0; i < ballCount; i++) {
        out.writeInt(ballPositions[i][0]);
        out.writeInt(ballPositions[i][1]);
      }
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public static void readAimData(DataInputStream in) {
    try {
      PoolGame.shotVector[0] = in.readInt();
      PoolGame.shotVector[1] = in.readInt();
      PoolGame.spinX = in.readInt();
      PoolGame.spinY = in.readInt();
      PoolGame.powerScale = in.readInt();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public static void writeAimData(DataOutputStream out) {
    try {
      out.writeInt(PoolGame.shotVector[0]);
      out.writeInt(PoolGame.shotVector[1]);
      out.writeInt(PoolGame.spinX);
      out.writeInt(PoolGame.spinY);
      out.writeInt(PoolGame.powerScale);
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  static {
    // Names the state numbers 0-21 in order, for example 5 statePlayShot and 7 stateReplay; the
    // array is local to this block.
    String[] stateNames = { "stateWelcome", "stateStartShot", "stateAim", "stateSpin", "statePower", "statePlayShot",
        "stateOutcome", "stateReplay", "stateView", "stateSelectBall", "stateMoveBall", "stateGameIntro",
        "stateMatchSummary", "stateNominateBall", "stateNominatePocket", "stateChat", "stateMatchStats",
        "stateFoul", "stateRespotBlack", "stateKillerPlayers", "stateKillerScore", "stateBreakDecision" };
    // Every per-ball array holds 16 entries, while ballCount may be lower (10 in mode 2).
    ballPositions = new int[16][3];
    ballVelocities = new int[16][3];
    ballSpin = new int[16][2];
    ballSpinAccum = new int[16][2];
    ballContacts = new int[16];
    ballContactsPrev = new int[16];
    ballCount = 16;
    activeBallMask = 0;
    collisionMask = 0;
    movingMask = 0;
    pendingMask = 0;
    pocketedMask = 0;
    doubleMask = 0;
    cannonMask = 0;
    railShotFlag = false;
    firstCushion = -1;
    int[] order = { 0, 2, 1 };
    preShotDelay = -1;
    nominationMode = 1;
    playerType = 0;
    matchState = 0;
    rackIndex = 1;
    activePlayer = 0;
    targetBall = -1;
    targetPocket = -1;
    targetBallPocket = -1;
    shotTimeLimit = 65536;
    playerCount = 2;
    aiDifficulty = 2;
    lastBallIndex = -1;
    canNominate = false;
    breakPending = true;
    lastTurnResult = -1;
    playerScores = new int[8];
    shotCount = 0;
    turnScore = 0;
    ballsHitMask = 0;
    allowedMask = 0;
    ballsInPlay = 0;
    rackMask = 0;
    rackBall = 0;
    rackTarget = 0;
    pendingResult = 0;
    nextOutcome = 0;
    firstBall = 0;
    firstPocket = -1;
    lastFirstBall = 0;
    isYellow = false;
    ballInHand = false;
    shotEnded = false;
    nominated = false;
    cueBlocked = false;
    needsCueMove = false;
    foulCommitted = false;
    turnStart = true;
    kitchenFoul = false;
    replayRequested = false;
    playerLock = false;
    shotDelay = 0;
    trickSuccessFlag = true;
    timeAccumulator = 0;
    trickStep = -1;
    savedMask = 0;
    savedFirstBall = 0;
    savedFirstPocket = -1;
    trickShotsLeft = 0;
    savedCuePosition = new int[2];
    roundCounter = 0;
    pocketDelay = -1;
    replayDelay = 0;
    maxForce = 65536;
    cueSavedPos = new int[3];
    cueSoundId = -1;
    cueForce = 0;
    shotAllowed = true;
    trickSuccess = false;
    trickStrict = false;
    jitter = TableGeometry.pocketHalfRadius >> 1;
    scratchPos = new int[2];
    aimVector = new int[2];
    tmpDirA = new int[2];
    tmpDirB = new int[2];
    tmpDirC = new int[2];
    tmpHit = new int[2];
    tmpReflect = new int[2];
    tmpNormal = new int[2];
    tmpBounce = new int[2];
    tmpPerp = new int[2];
    lastTargetIdx = -1;
    lastAimPos = new int[2];
    stuckCount = 0;
    // 1.0 times 1.0 in fixed point, which is 65536.
    stuckThreshold = MathUtil.mul(65536, 65536);
    savedPositions = new int[16][2];
    savedBallMask = 0;
    tmpTarget = new int[2];
    tmpSave = new int[2];
    tmpVel = new int[2];
    tmpVel2 = new int[2];
    frictionSlow = MathUtil.parseFixed("0.95");
    frictionStop = MathUtil.parseFixed("0.99");
    nearDist = TableGeometry.pocketRadius + 8192;
    nearDist2 = TableGeometry.pocketRadius + 8192;
    tmpDelta = new int[2];
    tightDist = TableGeometry.pocketRadius - 2048;
    tmpSepA = new int[2];
    tmpSepB = new int[2];
    contactRadius = TableGeometry.pocketRadius + 32768;
    tmpBallPos = new int[2];
    tmpCushion = new int[2];
    tmpPocketDir = new int[2];
    tickCount = 0;
    tmpCollA = new int[2];
    tmpCollB = new int[2];
    tmpCollC = new int[2];
    tmpSumA = new int[3];
    tmpSumB = new int[3];
    tmpSumC = new int[2];
    tmpJ = new int[2];
    accumTime = 0;
    // The lines pass through pocket openings 0, 4 and 5 along the x or y axis.
    pocketZones = new int[][][] { { TableGeometry.pocketOpenings[0], { 65536, 0, 0 } },
        { TableGeometry.pocketOpenings[4], { 65536, 0, 0 } }, { TableGeometry.pocketOpenings[4], { 0, 65536, 0 } },
        { TableGeometry.pocketOpenings[5], { 0, 65536, 0 } } };
    tmpZoneA = new int[3];
    tmpZoneB = new int[3];
    tmpZoneC = new int[3];
    tmpZoneD = new int[3];
  }
}
