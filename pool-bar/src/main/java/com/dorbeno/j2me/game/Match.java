package com.dorbeno.j2me.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import com.dorbeno.j2me.lib.sys.FixedPoint;

/**
 * The rules and table state of the frame in play: the balls (16.16 positions on the table, the
 * cue ball is ball 0), their motion, the players' scores and turn, and the match settings the
 * menus pick. There is one table, so every member is static; GameScreen.state is the instance
 * the screens call through. GameState is the same class under the name some of the play
 * screen's pieces use.
 *
 * Written from its callers: the play screen, the career hub (LevelScreen), the tournament
 * screens and the menus. Several members are one value read under two names (the pieces drift);
 * the arrays are shared, the screen-state numbers are set together in restoreState.
 */
public class Match {
    public static final int maxBalls = 16;
    /** Ball radius, and the height of a ball's centre over the cloth. */
    public static final int RADIUS = 81920;
    /** Where a ball's centre meets the cushions. */
    public static final int LIMIT_X = 1455819;
    public static final int LIMIT_Y = 2939377;

    public static int[][] ballPos = new int[maxBalls][3];
    public static int[][] positions = ballPos;
    public static int[][] ballCoords = ballPos;
    public static int[][] spriteCoords = ballPos;
    public static int[][] ballVel = new int[maxBalls][3];
    public static int[][] spins = new int[maxBalls][2];
    public static int[][] basis = new int[maxBalls][3];
    public static int[] cuePos = new int[3];
    public static int[] cueBase = cuePos;
    public static int[] ballStates = new int[maxBalls];
    public static int[] scores = new int[8];
    public static int[] bonusCounts = new int[8];

    public static int ballCount, count, spriteCount, ballTotal;
    public static int activeMask, spriteMask, movingMask, pocketedMask, ballState;

    // The play screen's state numbers (one number, read under these names).
    public static int phase, stage, gameState, status, previousMode;
    public static int stageTime, maxTime, timeLeft, timeLimit, timer, hintTimer, replayTick;

    // Match settings picked by the menus, the career and the tournaments.
    public static int mode, matchType, gameType = -1, variant, practice, playerMode;
    public static int slot, selectedCount = 2, selectedIndex, replayIndex, tableIndex, speedMode;
    public static int opponentIndex, opponentIdx, opponentType, playerTeam, teamIndex, portraitFrame;
    public static int player1Type, player2Type, player2Side, firstTurn, difficulty, levelParam;
    public static int matchScore, headToHead, matchStage, serveSide;
    public static int currentTarget, targetPoints, talent, level, rulesPage, aimStep;
    public static boolean autoAim, customSetup, demoEnabled, hideText, holdBall, levelLocked;
    public static boolean continueMatch, userControlled, limitedShots, outOfShots, paused, replaying;

    // The frame.
    public static int playerCount = 2, currentPlayer, activePlayer, lastPlayer, side, turn;
    public static int winner = -1, outcome, foul, foulType, foulCount, lastEvent, infoFlags;
    public static int frameCount, frameNumber, points, shotsLeft, runCount, remaining, pocketed;
    public static int killCount, targetBall, ballIndex, selBall = -1, selPocket = -1, pocket = -1;
    /** strength: the time (16.16 s) the play screen has been in its state. */
    public static int strength, progress, aimDistance, matchState;
    /** ballInPlay: the computer is to play; shotEnded: the frame is over. */
    public static boolean firstShot = true, ballInPlay, shotEnded, canShoot, gameOver, matchOver;
    public static boolean isOver, finished, quitting, thinking, placing, inHand, hitBall, hitCue;

    /** Ball first touched by the cue ball in this shot, -1 for none. */
    private static int firstHit = -1;
    /** While a preview runs only the cue ball and the ball it meets move, and nothing drops. */
    private static boolean preview;
    private static int previewBall = -1;
    private static final int[][] previewFrom = new int[maxBalls][2];
    private static int steps;
    private static final Random random = new Random();
    private static final int[] rackUK = { 0, 1, 2, 8, 3, 4, 5, 6, 7 };

    public static int randomInRange(int low, int high) {
        return low + (random.nextInt() & 0x7fffffff) % (high - low + 1);
    }

    public static int randomInt(int low, int high) {
        return randomInRange(low, high);
    }

    /** Racks the balls of the current game type; the cue ball goes to the baulk end. */
    public static void reset() {
        int type = gameType < 0 ? 0 : gameType;
        ballCount = type == 2 ? 10 : type == 4 ? 8 : 16;
        count = spriteCount = ballTotal = ballCount;
        activeMask = spriteMask = (1 << ballCount) - 1;
        movingMask = pocketedMask = ballState = 0;
        rolling = false;
        int row = 0, inRow = 0;
        for (int i = 0; i < maxBalls; i++) {
            ballVel[i][0] = ballVel[i][1] = ballVel[i][2] = 0;
            spins[i][0] = spins[i][1] = 0;
            basis[i][0] = 65536;
            basis[i][1] = basis[i][2] = 0;
            ballPos[i][2] = RADIUS;
            ballStates[i] = 0;
            if (i == 0) {
                ballPos[0][0] = 0;
                ballPos[0][1] = -2097152;
                continue;
            }
            // A triangle towards the foot end, rows of 1, 2, 3 ...
            ballPos[i][0] = (inRow * 2 - row) * RADIUS;
            ballPos[i][1] = 1572864 + row * 141894;
            if (++inRow > row) {
                row++;
                inRow = 0;
            }
        }
        if (ballCount == 9 || ballCount == 16) {
            // The black ball (8) sits in the middle of the third row.
            int[] t = ballPos[rackUK[3]];
            int[] b = ballPos[5];
            swap(t, b);
        }
        for (int i = 0; i < scores.length; i++) {
            // Killer's scores are lives, three each (the rules page).
            scores[i] = type == 4 ? 3 : 0;
            bonusCounts[i] = 0;
            groups[i] = 0;
        }
        currentPlayer = activePlayer = lastPlayer = 0;
        replayIndex = 0;
        firstShot = true;
        ballInPlay = thinking = shotEnded = gameOver = matchOver = isOver = finished = false;
        canShoot = true;
        winner = -1;
        foul = foulType = foulCount = 0;
        pocketed = killCount = runCount = 0;
        playerMode = mode != 0 ? 1 : 0;
        targetBall = ballCount > 1 ? 1 : 0;
        remaining = ballCount - 1;
        timeLeft = timeLimit;
        firstHit = -1;
        preview = false;
    }

    private static void swap(int[] a, int[] b) {
        for (int k = 0; k < 3; k++) {
            int t = a[k];
            a[k] = b[k];
            b[k] = t;
        }
    }

    /** Multiplayer (mode 0) is for the number of players picked (selectedCount). */
    public static void setupRules(int type, int players) {
        gameType = type;
        playerCount = mode == 0 ? selectedCount : players;
        reset();
    }

    public static void setupLevel(int type, int players) {
        setupRules(type, players);
    }

    public static void applyMode(int type) {
        gameType = type;
        reset();
    }

    public static void loadLevel(int type) {
        applyMode(type);
    }

    public static void setLevel(int value) {
        level = value;
    }

    public static void setTeam(int team) {
        playerTeam = team;
        teamIndex = team;
        setOpponent(team);
    }

    public static void setOpponent(int opponent) {
        opponentIdx = opponent;
        opponentIndex = opponent;
    }

    public static void setTableIndex(int index) {
        tableIndex = index;
    }

    /** Enters a screen state of the play screen. */
    public static void restoreState(int next) {
        if (gameType == 4 && next == 0 && (phase == 5 || phase == 18)) {
            // Killer: each player has one shot; the turn passes once its result (the shooter's
            // life lost or the shooter out, state 5) has been shown.
            currentPlayer = activePlayer = turn = nextPlayer();
        }
        previousMode = phase;
        phase = stage = gameState = status = next;
        stageTime = strength = 0;
        GameScreen.onStateChange(next);
    }

    public static void setPhase(int next) {
        restoreState(next);
    }

    public static void setState(int next) {
        restoreState(next);
    }

    public static void changeMode(int next) {
        restoreState(next);
    }

    /** The in-game menu's concede: side gives the frame up, the other side wins it. */
    public static void resume(int side) {
        isOver = gameOver = matchOver = finished = shotEnded = true;
        winner = outcome = 1 - side;
        GameScreen.finishShot(winner);
    }

    /** State 0's call; the state clock and the time challenge's clock count in advance. */
    public static void tick() {
    }

    /** Counts the state clock (every state) and the time challenge's clock (while played). */
    private static void countClocks() {
        stageTime += unnamed.Cache.gravity;
        strength = progress = stageTime;
        if (matchType == 2 && phase < 11 && timeLeft > 0 && !shotEnded) {
            timeLeft -= unnamed.Cache.frameTime;
            if (timeLeft <= 0) {
                // Time is up: the challenge is lost.
                timeLeft = 0;
                isOver = gameOver = matchOver = finished = shotEnded = true;
                winner = outcome = 1;
                GameScreen.finishShot(1);
            }
        }
    }

    public static void update() {
        tick();
        advance();
    }

    /** Runs the balls for one frame; when they come to rest the shot is judged. */
    public static void advance() {
        countClocks();
        if (!rolling || preview) {
            return;
        }
        if (stepSimulation(unnamed.Cache.frameTime, true) == -3) {
            return;
        }
        judgeShot();
    }

    public static void beginFrame() {
        firstHit = -1;
        if (preview) {
            // The play screen ends its aim preview here: the table is put back as it was before.
            for (int i = 0; i < ballCount; i++) {
                ballPos[i][0] = previewFrom[i][0];
                ballPos[i][1] = previewFrom[i][1];
            }
            preview = false;
            stopAll();
        }
    }

    /** Strikes the cue ball: direction (unit), power and spin (16.16). */
    public static void applyCamera(int[] dir, int power, int spinX, int spinY) {
        if (phase != 6) {
            // A shot played (6 plays one back): the table before it and the shot go to the
            // history the replays play (replayIndex counts its entries).
            GameScreen.cameraOffset[0] = dir[0];
            GameScreen.cameraOffset[1] = dir[1];
            GameScreen.halfUnit = power;
            GameScreen.scrollX = spinX;
            GameScreen.scrollY = spinY;
            GameScreen.addToHistory();
            replayIndex = GameScreen.currentRecords.size();
        }
        strike(dir, power, spinX, spinY);
        preview = false;
        rolling = true;
        canShoot = inHand = false;
        hitBall = hitCue = false;
        pocketed = 0;
        foul = 0;
        steps = 0;
    }

    /** The same strike for the aim preview. */
    public static void setCamera(int[] dir, int power, int spinX, int spinY) {
        for (int i = 0; i < ballCount; i++) {
            previewFrom[i][0] = ballPos[i][0];
            previewFrom[i][1] = ballPos[i][1];
        }
        strike(dir, power, spinX, spinY);
        preview = true;
        previewBall = -1;
        steps = 0;
    }

    private static void strike(int[] dir, int power, int spinX, int spinY) {
        // Power is 16.16 (the play screen's gauge, 1.0 full; its /28 rounds it to steps of 1/28):
        // full power is about 146 table units a second.
        int speed = power * 146;
        ballVel[0][0] = (int) ((long) dir[0] * speed >> 16);
        ballVel[0][1] = (int) ((long) dir[1] * speed >> 16);
        spins[0][0] = spinX >> 4;
        spins[0][1] = spinY >> 4;
        firstHit = -1;
        movingMask |= 1;
    }

    /** The computer's shot: at the target ball, firm; the table view follows the balls. */
    public static void shoot() {
        int t = targetBall();
        int[] dir = new int[] { ballPos[t][0] - ballPos[0][0], ballPos[t][1] - ballPos[0][1] };
        unnamed.Vec2.normalize(dir, dir);
        strength = 0;
        // The table before the shot, as the player's shot keeps it (a save in flight rolls back to it).
        GameScreen.currentReplay = saveState();
        applyCamera(dir, (1200 + randomInRange(0, 1140)) * 28, 0, 0);
        GameScreen.setNextState(4);
    }

    /**
     * Runs the table for millis (20 when 0). Returns -3 while balls still move, -1 when all
     * stopped and the cue ball met nothing, else the first ball the cue ball met (at the moment
     * it is met, unless untilStop).
     */
    public static int stepSimulation(int millis, boolean untilStop) {
        int substeps = millis > 0 ? (millis + 4) / 5 : 4;
        for (int n = 0; n < substeps; n++) {
            int met = move();
            if (met >= 0 && !untilStop) {
                return met;
            }
            if (movingMask == 0 || ++steps > 6000) {
                stopAll();
                return firstHit;
            }
        }
        return -3;
    }

    private static void stopAll() {
        for (int i = 0; i < maxBalls; i++) {
            ballVel[i][0] = ballVel[i][1] = 0;
        }
        movingMask = 0;
    }

    private static boolean moves(int i) {
        return !preview || i == 0 || i == previewBall;
    }

    /** Moves the balls by 1/200 s; returns a ball the cue ball met first in this step, or -1. */
    private static int move() {
        int met = -1;
        movingMask = 0;
        for (int i = 0; i < ballCount; i++) {
            if ((activeMask & 1 << i) == 0 || !moves(i)) {
                continue;
            }
            int[] p = ballPos[i];
            int[] v = ballVel[i];
            p[0] += v[0] / 200;
            p[1] += v[1] / 200;
            // Cushions.
            if (p[0] > LIMIT_X || p[0] < -LIMIT_X) {
                p[0] = p[0] > 0 ? LIMIT_X : -LIMIT_X;
                v[0] = -v[0] * 7 / 8;
                if (i == 0) {
                    hitCue = true;
                }
            }
            if (p[1] > LIMIT_Y || p[1] < -LIMIT_Y) {
                p[1] = p[1] > 0 ? LIMIT_Y : -LIMIT_Y;
                v[1] = -v[1] * 7 / 8;
                if (i == 0) {
                    hitCue = true;
                }
            }
            // Rolling friction: a quarter of a percent of the speed and a little more each step.
            v[0] -= v[0] / 400 + (v[0] > 0 ? 2048 : v[0] < 0 ? -2048 : 0);
            v[1] -= v[1] / 400 + (v[1] > 0 ? 2048 : v[1] < 0 ? -2048 : 0);
            if (v[0] > -4096 && v[0] < 4096 && v[1] > -4096 && v[1] < 4096) {
                v[0] = v[1] = 0;
            } else {
                movingMask |= 1 << i;
            }
            int pk = Court.pocketOf(p);
            if (pk != -1) {
                v[0] = v[1] = 0;
                movingMask &= ~(1 << i);
                if (!preview) {
                    activeMask &= ~(1 << i);
                    spriteMask = activeMask;
                    pocketedMask |= 1 << i;
                    pocket = pk;
                    pocketed++;
                    lastEvent = i;
                }
                continue;
            }
        }
        for (int i = 0; i < ballCount; i++) {
            if ((activeMask & 1 << i) == 0) {
                continue;
            }
            for (int j = i + 1; j < ballCount; j++) {
                if ((activeMask & 1 << j) == 0) {
                    continue;
                }
                int dx = ballPos[j][0] - ballPos[i][0];
                int dy = ballPos[j][1] - ballPos[i][1];
                if (dx >= 2 * RADIUS || dx <= -2 * RADIUS || dy >= 2 * RADIUS || dy <= -2 * RADIUS) {
                    continue;
                }
                long d2 = (long) dx * dx + (long) dy * dy;
                long r2 = 4L * RADIUS * RADIUS;
                if (d2 >= r2 || d2 == 0) {
                    continue;
                }
                if (i == 0 && firstHit == -1) {
                    firstHit = j;
                    met = j;
                    hitBall = true;
                    if (preview) {
                        previewBall = j;
                    }
                }
                if (!moves(i) || !moves(j)) {
                    if (preview) {
                        stopAll();
                        return met;
                    }
                }
                collide(i, j, dx, dy, d2);
            }
        }
        return met;
    }

    /** Equal masses: the parts of the velocities along the line of centres swap. */
    private static void collide(int i, int j, int dx, int dy, long d2) {
        int d = FixedPoint.sqrt_bits((int) (d2 >> 16));
        if (d == 0) {
            return;
        }
        int nx = (int) (((long) dx << 16) / d);
        int ny = (int) (((long) dy << 16) / d);
        int vi = (int) (((long) ballVel[i][0] * nx + (long) ballVel[i][1] * ny) >> 16);
        int vj = (int) (((long) ballVel[j][0] * nx + (long) ballVel[j][1] * ny) >> 16);
        if (vi - vj <= 0) {
            return;
        }
        int dv = vi - vj;
        ballVel[i][0] -= (int) ((long) dv * nx >> 16);
        ballVel[i][1] -= (int) ((long) dv * ny >> 16);
        ballVel[j][0] += (int) ((long) dv * nx >> 16);
        ballVel[j][1] += (int) ((long) dv * ny >> 16);
        // Push the pair apart so they do not stick.
        int overlap = 2 * RADIUS - d;
        ballPos[j][0] += (int) ((long) overlap * nx >> 17);
        ballPos[j][1] += (int) ((long) overlap * ny >> 17);
        ballPos[i][0] -= (int) ((long) overlap * nx >> 17);
        ballPos[i][1] -= (int) ((long) overlap * ny >> 17);
        movingMask |= 1 << i | 1 << j;
    }

    /** The rules at the end of a shot: fouls, scores, whose turn, the end of the frame. */
    private static void judgeShot() {
        rolling = false;
        if (phase == 6) {
            // A shot played back is not judged; the player leaves the replay (left soft key).
            return;
        }
        firstShot = false;
        boolean scratched = (activeMask & 1) == 0;
        boolean potted = (pocketedMask & ~1 & ~lastPocketed) != 0;
        int newly = pocketedMask & ~lastPocketed & ~1;
        lastPocketed = pocketedMask;
        int type = gameType < 0 ? 0 : gameType;
        int legal = legalMask(currentPlayer, activeMask | newly);
        if (firstHit == -1) {
            foul = 1;
        } else if (type <= 2 && (legal & 1 << firstHit) == 0) {
            foul = 4;
        }
        if (scratched) {
            foul = 2;
            activeMask |= 1;
            spriteMask = activeMask;
            ballPos[0][0] = 0;
            ballPos[0][1] = -2097152;
            inHand = true;
        }
        // Killer: a shot that pots nothing or fouls costs the shooter a life; at 0 he is out.
        scores[currentPlayer] += type != 4 ? FixedPoint.getBitCount(newly) : potted && foul == 0 ? 0 : -1;
        int left = 0;
        for (int i = 0; i < playerCount; i++) {
            left += scores[i] > 0 ? 1 : 0;
        }
        remaining = FixedPoint.getBitCount(activeMask & ~1);
        if (foul != 0) {
            foulCount++;
            foulType = foul;
        }
        boolean blackDown = ballCount > 8 && type <= 1 && (newly & 1 << 8) != 0;
        if (type <= 1 && groups[currentPlayer] == 0 && foul == 0 && (newly & ~(1 << 8)) != 0) {
            // 8-ball: the first pot gives the player the group of the ball potted, the other side the other.
            int taken = (newly & 0xfe) != 0 ? 1 : 2;
            for (int i = 0; i < playerCount; i++) {
                groups[i] = ((i ^ currentPlayer) & 1) == 0 ? taken : 3 - taken;
            }
        }
        runCount = potted && foul == 0 ? runCount + FixedPoint.getBitCount(newly) : 0;
        infoFlags = foul;
        boolean nineDown = type == 2 && (newly & 1 << 9) != 0;
        boolean ended = blackDown || nineDown || remaining == 0
                || type == 3 && targetPoints > 0 && scores[currentPlayer] >= targetPoints || type == 4 && left < 2;
        if (matchType == 3) {
            // A trick shot is made when one shot clears the table without a foul; else it is
            // tried again from its layout.
            ended = remaining == 0 && foul == 0;
            talent = ended ? 2 : 0;
        }
        if (ended) {
            gameOver = matchOver = isOver = finished = shotEnded = true;
            boolean lost = blackDown && matchType < 2 && (foul != 0 || (legal & 1 << 8) == 0);
            winner = lost ? 1 - (currentPlayer & 1) : type == 4 && left < 2 ? nextPlayer() : currentPlayer;
            outcome = winner == 0 ? 0 : 1;
            GameScreen.finishShot(winner);
        }
        lastPlayer = currentPlayer;
        // The time challenge and trick shots have one player; killer's turn passes in restoreState.
        if ((!potted || foul != 0) && matchType < 2 && type != 4) {
            currentPlayer = nextPlayer();
            activePlayer = currentPlayer;
            turn = currentPlayer;
        }
        lastEvent = ended ? -4 : type == 4 && (!potted || foul != 0) ? -6 : foul != 0 ? -1 : potted ? -2 : 0;
        targetBall();
        canShoot = foul != 0;
        pocketedMask = lastPocketed = 0;
        // Against the computer (every mode but multiplayer, Match.mode 0) player 2 is the computer.
        ballInPlay = thinking = currentPlayer != 0 && mode != 0;
        GameScreen.setNextState(5);
    }

    private static int lastPocketed;
    /** Balls roll after a shot until they rest and the shot is judged. */
    private static boolean rolling;

    /** 8-ball: each player's group once taken (0 none yet, 1 balls 1-7, 2 balls 9-15). */
    public static int[] groups = new int[8];

    /**
     * The balls of mask the player may hit first: in 8-ball his group (any but the black while no
     * group is taken), the black once his group is down; in 9-ball the lowest; else any.
     */
    public static int legalMask(int player, int mask) {
        int balls = mask & ~1;
        int type = gameType < 0 ? 0 : gameType;
        if (type == 2) {
            return balls & -balls;
        }
        if (type > 1) {
            return balls;
        }
        int group = balls & (groups[player] == 1 ? 0xfe : groups[player] == 2 ? 0xfe00 : 0xfefe);
        return group != 0 ? group : balls & 1 << 8;
    }

    private static int lowestBall(int mask) {
        for (int i = 1; i < ballCount; i++) {
            if ((mask & 1 << i) != 0) {
                return i;
            }
        }
        return 0;
    }

    public static boolean isMoving() {
        return rolling;
    }

    public static boolean isPocketed(int ball) {
        return ball >= 0 && (activeMask & 1 << ball) == 0;
    }

    public static int activeBallMask() {
        return activeMask;
    }

    /** The ball the player should play next; the cue ball when there is none. */
    public static int targetBall() {
        return targetBall = lowestBall(legalMask(currentPlayer, activeMask));
    }

    public static int pickBall() {
        return targetBall();
    }

    /** Killer skips the players who are out. */
    public static int nextPlayer() {
        int next = currentPlayer;
        do {
            next = (next + 1) % (playerCount < 1 ? 1 : playerCount);
        } while (gameType == 4 && scores[next] <= 0 && next != currentPlayer);
        return next;
    }

    public static int otherPlayer() {
        return currentPlayer == 0 ? 1 : 0;
    }

    public static int playerIndex() {
        return currentPlayer;
    }

    public static int winnerIndex() {
        return winner;
    }

    /**
     * The ball's colour, an index of the play screen's ball sheets (0 white, 1 yellow, 2 blue, 3
     * red, 4 purple, 5 orange, 6 green, 7 wine, 8 black): UK 8-ball's groups are yellow (1-7) and
     * red (9-15); otherwise balls 9-15 have the colours of 1-7, striped (isSpecial).
     */
    public static int ballColor(int ball, int type) {
        if (ball == 0 || ball == 8) {
            return ball;
        }
        if (gameType <= 0) {
            return ball < 8 ? 1 : 3;
        }
        return ball < 8 ? ball : ball - 8;
    }

    public static boolean isSpecial(int ball) {
        return gameType > 0 && ball > 8;
    }

    /** The pocket within reach of the ball, -1 for none. */
    public static int nearestPocket(int ball, int reach) {
        int best = -1;
        long bestD = (long) reach * reach;
        for (int p = 0; p < Court.pockets.length; p++) {
            long dx = Court.pockets[p][0] - ballPos[ball][0];
            long dy = Court.pockets[p][1] - ballPos[ball][1];
            if (dx * dx + dy * dy < bestD) {
                bestD = dx * dx + dy * dy;
                best = p;
            }
        }
        return best;
    }

    public static boolean canDragBall() {
        return inHand;
    }

    /** The cue ball in hand touches no other ball. */
    public static boolean isCueSettled() {
        for (int i = 1; i < ballCount; i++) {
            if ((activeMask & 1 << i) != 0) {
                long dx = ballPos[i][0] - ballPos[0][0];
                long dy = ballPos[i][1] - ballPos[0][1];
                if (dx * dx + dy * dy < 4L * RADIUS * RADIUS) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasTable() {
        return true;
    }

    /** Puts a ball where the player dragged it. */
    public static void moveBall(int[] pos, int ball) {
        ballPos[ball][0] = pos[0];
        ballPos[ball][1] = pos[1];
        ballPos[ball][2] = RADIUS;
        ballVel[ball][0] = ballVel[ball][1] = 0;
    }

    /**
     * The first ball a ball from start along dir would meet among points; -1 for none. mode is
     * the mask of balls in play.
     */
    public static int trace(int[][] points, int[] start, int[] dir, int[] out, int mask) {
        int best = -1;
        long bestT = Long.MAX_VALUE;
        for (int i = 1; i < points.length; i++) {
            if (mask != 0 && (mask & 1 << i) == 0) {
                continue;
            }
            long rx = points[i][0] - start[0];
            long ry = points[i][1] - start[1];
            long t = (rx * dir[0] + ry * dir[1]) >> 16;
            if (t <= 0) {
                continue;
            }
            long px = rx - (t * dir[0] >> 16);
            long py = ry - (t * dir[1] >> 16);
            if (px * px + py * py < 4L * RADIUS * RADIUS && t < bestT) {
                bestT = t;
                best = i;
            }
        }
        if (best != -1 && out != null) {
            out[0] = start[0] + (int) (bestT * dir[0] >> 16);
            out[1] = start[1] + (int) (bestT * dir[1] >> 16);
        }
        return best;
    }

    /** The frame of a ball's sprite in the career hub's table pictures. */
    public static int spriteFrame(int ball, int set) {
        int colour = ball == 0 ? 0 : gameType == 2 ? (ball == 9 ? 3 : 1) : ball == 8 ? 3 : ball < 8 ? 1 : 2;
        return colour + (set > 1 ? 4 : 0);
    }

    // Saving: a layout is the balls; a snapshot also the players and turn.

    public static byte[] snapshot() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        try {
            writePlayers(os);
            writeBalls(os);
            writeTurn(os);
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    public static void restore(byte[] data) {
        if (data == null) {
            return;
        }
        DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
        try {
            readPlayers(is);
            readBalls(is);
            readTurn(is);
        } catch (IOException e) {
        }
        ballInPlay = thinking = false;
        movingMask = 0;
    }

    public static byte[] saveState() {
        return snapshot();
    }

    public static void loadState(byte[] data) {
        restore(data);
    }

    public static byte[] exportSetup() {
        return snapshot();
    }

    public static void loadLayout(byte[] data) {
        restore(data);
        // A layout file with more entries than the layout holds a demonstration of the shot.
        demoEnabled = GameScreen.currentRecords.size() > 1;
    }

    public static void loadSnapshot(byte[] data) {
        restore(data);
    }

    public static byte[] save() {
        return snapshot();
    }

    public static void load(byte[] data) {
        restore(data);
    }

    /** Rebuilds what follows from the balls just read. */
    public static void refresh(int unused) {
        remaining = FixedPoint.getBitCount(activeMask & ~1);
        targetBall();
        spriteMask = activeMask;
        count = spriteCount = ballTotal = ballCount;
        ballInPlay = thinking = currentPlayer != 0 && mode != 0;
    }

    public static void writePlayers(DataOutputStream os) throws IOException {
        os.writeInt(playerCount);
        for (int i = 0; i < scores.length; i++) {
            os.writeInt(scores[i]);
        }
    }

    public static void readPlayers(DataInputStream is) throws IOException {
        playerCount = is.readInt();
        for (int i = 0; i < scores.length; i++) {
            scores[i] = is.readInt();
        }
    }

    public static void writeBalls(DataOutputStream os) throws IOException {
        os.writeInt(gameType);
        os.writeInt(ballCount);
        os.writeInt(activeMask);
        for (int i = 0; i < ballCount; i++) {
            os.writeInt(ballPos[i][0]);
            os.writeInt(ballPos[i][1]);
        }
    }

    public static void readBalls(DataInputStream is) throws IOException {
        gameType = is.readInt();
        ballCount = is.readInt();
        activeMask = is.readInt();
        for (int i = 0; i < ballCount; i++) {
            ballPos[i][0] = is.readInt();
            ballPos[i][1] = is.readInt();
            ballPos[i][2] = RADIUS;
            ballVel[i][0] = ballVel[i][1] = 0;
        }
        refresh(0);
    }

    public static void writeTurn(DataOutputStream os) throws IOException {
        os.writeInt(currentPlayer);
        os.writeBoolean(firstShot);
        os.writeBoolean(inHand);
        // the shot played from here: direction, power, spin
        os.writeInt(GameScreen.cameraOffset[0]);
        os.writeInt(GameScreen.cameraOffset[1]);
        os.writeInt(GameScreen.halfUnit);
        os.writeInt(GameScreen.scrollX);
        os.writeInt(GameScreen.scrollY);
        os.writeBoolean(canShoot); // the cue ball to place (a layout file ends before it)
    }

    public static void readTurn(DataInputStream is) throws IOException {
        currentPlayer = activePlayer = turn = is.readInt();
        targetBall();
        firstShot = is.readBoolean();
        inHand = is.readBoolean();
        GameScreen.cameraOffset[0] = is.readInt();
        GameScreen.cameraOffset[1] = is.readInt();
        GameScreen.halfUnit = is.readInt();
        GameScreen.scrollX = is.readInt();
        GameScreen.scrollY = is.readInt();
        canShoot = is.readBoolean();
    }
}
