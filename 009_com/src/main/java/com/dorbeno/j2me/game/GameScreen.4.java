package com.dorbeno.j2me.game;
import javax.microedition.lcdui.Image;
import unnamed.Banner;
import unnamed.BaseCanvas;
import unnamed.Button;
import unnamed.Clock;
import unnamed.FixedMath;
import unnamed.Geometry;
import unnamed.ItemListener;
import unnamed.SpriteSheet;
import unnamed.TextBox;
import unnamed.Vec2;

public final class GameScreen extends BaseCanvas implements ItemListener {

    public static GameState state;

    public static boolean paused = false;

    public static int gameMode = 0;

    private static int pendingAction = -1;

    public static int[] pairScore = new int[2];

    // Sets in a best-of match; a side wins after bestOf / 2 + 1 sets.
    private static int bestOf = 1;

    private static int ballRadius = 64;

    public static int scrollX = 0;

    public static int scrollY = 0;

    public static int halfUnit = 32768;

    private static SpriteSheet dialogBox;

    private static SpriteSheet clipPlayer;

    private static Image background;

    private static boolean loaded = false;

    private static TextBox titleBox;

    private static TextBox infoBox;

    private static TextBox scoreBox;

    private static TextBox hintBox;

    private static int[] timeLimits = {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};

    public static int roundNumber = 1;

    private static int[] screenPos = new int[4];

    private static boolean dialogOpen = false;

    private static Banner banner = new Banner();

    private static Button keyState2 = new Button(true);

    private static Button backButton = new Button(true);

    private int blinkTimer = 0;

    private int blinkPeriod = 500;

    private static boolean blinkState = false;

    private static int level = 0;

    private static int elapsed = 0;

    private static int activeIndex = 0;

    private static int lastBall = -1;

    public static int activeBall = -1;

    private static int lastState = -1;

    // Screen transition: 0 none, 1 fading in, 2 fading out.
    public static int difficulty = 1;

    private static int transitionTime = 0;

    private static int aimAngle = 0;

    public static byte[] currentReplay;

    private static int[] gearTable = {256, 2048, 16384};

    private static int cooldown = 0;

    private int lastTarget = 0;

    private static boolean dirty2 = false;

    private static int resetTimer = 0;

    private static int[] ballX = new int[2];

    private static int[] ballY = new int[2];

    private static int[] centerOffset = new int[2];

    private static final int[][] groupTable;

    private static int placeOffset;

    private static int placeRange;

    private static int placeCenter;

    private static int[] aimLineStart;

    private static int[] aimLineEnd;

    private static int[] aimTrailA;

    private static int[] segPocketDir;

    private static int[] tailDir;

    private static int[] tailPost;

    private static int[] savedPos;

    private static int[] savedDir;

    private static int lastRank;

    private static boolean aimingActive;

    private static int[] distanceTable;

    private static int[] pocketAngles;

    public static int[] cameraOffset;

    public static boolean dirty;

    // Values are 16.16 fixed point; the ternaries testing 0x8000000 are inlined signed multiplies.
    protected final void update() {
        if (Clock.stopped) {
            return;
        }
        // While the reset counter is above zero, each frame has its elapsed time forced to zero,
        // so nothing moves or fades for that many frames after a reset.
        if (resetTimer > 0) {
            Clock.frameTime = 0;
            Clock.turnDelta = 0;
            resetTimer--;
        }
        if (difficulty != 0) {
            // The transition clock is clamped to [0, 16384], which is a quarter of 1.0 in 16.16
            // fixed point.
            transitionTime = transitionTime + Clock.turnDelta < 0 ? 0
                    : transitionTime + Clock.turnDelta > 16384 ? 16384 : transitionTime + Clock.turnDelta;
            if (difficulty == 1) {
                // Multiplying by 262144 (4.0) maps the clock's range [0, 16384] onto [0, 65536],
                // so aimAngle fades from 0 to 1.0 when fading in.
                aimAngle = ((transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16);
            } else {
                // When fading out, the same ramp is reversed and runs from 1.0 down to 0.
                aimAngle = 65536 - (((transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16));
            }
            // When the clock reaches the end, a fade-out goes on to restore the saved state, while
            // a fade-in just ends by setting the transition to 0.
            if (transitionTime >= 16384) {
                transitionTime = 0;
                if (difficulty == 2) {
                    state.restoreState(lastState);
                } else {
                    difficulty = 0;
                }
            }
        } else {
            // With no transition running, aimAngle stays at full 1.0.
            aimAngle = 65536;
        }
        // While a dialog is open, nothing below runs, including the blink timer and the physics
        // step; only the fade above keeps going.
        if (dialogOpen) {
            return;
        }
        blinkTimer += Clock.frameTime;
        if (blinkTimer > blinkPeriod) {
            blinkState = !blinkState;
            // Subtracting the period, instead of setting the timer to zero, keeps the time that
            // ran over, so the blink rate does not drift.
            blinkTimer -= blinkPeriod;
        }
        cooldown -= Clock.frameTime;
        int dt = Clock.turnDelta;
        // Input is handled only when no transition is running, so a key press during a fade is
        // ignored.
        if (difficulty == 0) {
            switch (state.gameState) {
                case 0:
                    GameState.tick();
                    // While a ball is still in play, the shot is let through once strength is
                    // above 1.0, and the select key is not read.
                    if (GameState.ballInPlay && !GameState.shotEnded) {
                        if (state.strength > 65536) {
                            state.shoot();
                        }
                        break;
                    }
                    // Bit 0x10 is the select key. Bits 1, 2, 4 and 8 are the direction keys used
                    // below.
                    if ((keyState & 0x10) != 0) {
                        if (GameState.canShoot) {
                            setNextState(10);
                            break;
                        }
                        setNextState(1);
                    }
                    break;
                case 1:
                    if ((keyState & 2) != 0) {
                        // The turn rate comes from gearTable[level], so a higher level turns the
                        // aim faster. Pressing a key marks the aim preview as stale.
                        ballRadius += ((dt ^ gearTable[level]) & 0x8000000) != 0
                                ? -(int) ((long) -dt * gearTable[level] >> 16)
                                : (int) ((long) dt * gearTable[level] >> 16);
                        aimingActive = false;
                    }
                    if ((keyState & 4) != 0) {
                        ballRadius -= ((dt ^ gearTable[level]) & 0x8000000) != 0
                                ? -(int) ((long) -dt * gearTable[level] >> 16)
                                : (int) ((long) dt * gearTable[level] >> 16);
                        aimingActive = false;
                    }
                    // The angle wraps around inside [0, 65536]. Adding or subtracting 65537, not
                    // 65536, makes 0 and 65536 two separate steps.
                    while (ballRadius < 0) {
                        ballRadius += 65537;
                    }
                    while (ballRadius > 65536) {
                        ballRadius -= 65537;
                    }
                    if ((keyState & 0x10) != 0) {
                        setNextState(2);
                    }
                    break;
                case 2:
                    {
                        if ((keyState & 2) != 0) {
                            // Multiplying by 0x10000 (1.0) keeps dt as it is, so the offset moves
                            // one unit per unit of turn time.
                            scrollX -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if ((keyState & 4) != 0) {
                            scrollX += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if ((keyState & 1) != 0) {
                            scrollY += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if ((keyState & 8) != 0) {
                            scrollY -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        // Each axis is first clamped to ±1.0, and the diamond rule below then
                        // limits the two axes together.
                        scrollX = scrollX < -65536 ? -65536 : scrollX > 65536 ? 65536 : scrollX;
                        scrollY = scrollY < -65536 ? -65536 : scrollY > 65536 ? 65536 : scrollY;
                        int absCamX = scrollX < 0 ? -scrollX : scrollX;
                        int absCamY = scrollY < 0 ? -scrollY : scrollY;
                        // Keep the offset inside the diamond |x| + |y| <= 1.0.
                        if (absCamX + absCamY > 65536) {
                            // The larger axis is kept and the smaller one is cut to the budget
                            // left over, keeping its sign. For example, x = 0.75 and y = 0.5
                            // becomes y = 0.25.
                            if (absCamX > absCamY) {
                                scrollY = (scrollY > 0 ? 1 : scrollY < 0 ? -1 : 0) * (65536 - absCamX);
                            } else {
                                scrollX = (scrollX > 0 ? 1 : scrollX < 0 ? -1 : 0) * (65536 - absCamY);
                            }
                        }
                        if ((keyState & 0x10) != 0) {
                            setNextState(3);
                        }
                        break;
                    }
                case 3:
                    if ((keyState & 0x10) != 0) {
                        // The direction vector is (-sin a, cos a). The angle is scaled up by << 8,
                        // and adding 4194304 shifts it by a quarter turn in that scaled range,
                        // which turns sin into cos.
                        cameraOffset[0] = -FixedMath.sin(ballRadius << 8);
                        cameraOffset[1] = FixedMath.sin((ballRadius << 8) + 4194304);
                        // Power and spin are scaled down here, just before the shot is applied.
                        halfUnit = fixedDivide(halfUnit, 28);
                        scrollX = fixedDivide(scrollX, 3);
                        scrollY = fixedDivide(scrollY, 3);
                        // A snapshot for replay is taken only when lastBall is not already
                        // pocketed. This has to run before applyCamera, which changes the table.
                        if (!state.isPocketed(lastBall)) {
                            GameState.canShoot = false;
                            currentReplay = state.saveState();
                        }
                        state.applyCamera(cameraOffset, halfUnit, scrollX, scrollY);
                        if (state.isPocketed(lastBall)) {
                            // If lastBall is -1, index 0 is used, so the pocket lookup never reads
                            // ballPos[-1].
                            GameState.ballIndex = lastBall != -1 ? lastBall : 0;
                            GameState.pocket = Court.pocketOf(GameState.ballPos[GameState.ballIndex]);
                            elapsed = 0;
                            // In mode 0, when the ball counted is index 8, the game goes to state
                            // 14 instead of 13.
                            if (gameMode == 0 && GameState.ballIndex == 8) {
                                setNextState(14);
                                break;
                            }
                            setNextState(13);
                            break;
                        }
                        GameState.pocket = -1;
                        GameState.ballIndex = -1;
                        setNextState(4);
                        break;
                    }
                    if ((keyState & 1) != 0) {
                        // 21845 is about one third of 1.0, so holding a key changes power by a
                        // third of a unit per unit of turn time. The result is clamped to [0, 1.0]
                        // below.
                        halfUnit += ((dt ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dt * 21845L >> 16)
                                : (int) (dt * 21845L >> 16);
                    }
                    if ((keyState & 8) != 0) {
                        halfUnit -= ((dt ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dt * 21845L >> 16)
                                : (int) (dt * 21845L >> 16);
                    }
                    halfUnit = halfUnit < 0 ? 0 : halfUnit > 65536 ? 65536 : halfUnit;
                    break;
                case 4:
                case 6:
                    {
                        // The camera view is picked again only when the cooldown has run out or a
                        // refresh was asked for. It then waits a second before checking again.
                        if (cooldown >= 0 && !dirty2) {
                            break;
                        }
                        // Once five or more bits are set in pocketedMask, the view is reset to 0
                        // and the next pick waits four seconds.
                        if (FixedMath.countBits(GameState.pocketedMask) >= 5) {
                            elapsed = 0;
                            cooldown = 4000;
                            break;
                        }
                        int target;
                        if ((target = state.targetBall()) != lastTarget) {
                            lastTarget = target;
                        }
                        Geometry.project(screenPos, GameState.ballPos[target]);
                        // The shift rounds toward zero on both sides of zero, which a plain
                        // arithmetic shift would not do for negative values. This changes 16.16
                        // values into whole pixels.
                        int screenX = screenPos[0] < 0 ? -(-screenPos[0] >> 16) : screenPos[0] >> 16;
                        int screenY = screenPos[1] < 0 ? -(-screenPos[1] >> 16) : screenPos[1] >> 16;
                        boolean onScreen = screenX > 32 && screenX < screenWidth - 32
                                && screenY > 0 && screenY < screenHeight;
                        // With a view already chosen and the target ball more than 32 pixels
                        // inside the sides and within screen height, the view is kept.
                        if (!dirty2 && onScreen) {
                            break;
                        }
                        dirty2 = false;
                        int group;
                        int view;
                        if ((group = GameState.nearestPocket(target, 327680)) != -1) {
                            // Pick the view from this group that reaches both the target and the cue ball.
                            int length = groupTable[group].length;
                            int bestScore = 0;
                            int best = -1;
                            // Views score 0 to 2. Only a strictly higher score replaces the
                            // current best, so if two views tie, the first one listed wins. If no
                            // view scores at all, view 0 is used.
                            for (int index = 0; index < length; index++) {
                                int candidate = groupTable[group][index];
                                int score = (isReachable(candidate, target) ? 1 : 0)
                                        + (isReachable(candidate, 0) ? 1 : 0);
                                if (score > bestScore) {
                                    best = candidate;
                                    bestScore = score;
                                }
                            }
                            view = best == -1 ? 0 : best;
                        } else {
                            int[] pos = GameState.ballPos[target];
                            int[] vel = GameState.ballVel[target];
                            // With no pocket nearby, the view follows the target's main direction
                            // of travel. When it moves mostly along x, the view comes from the
                            // side and the band of y it is in. Otherwise, it comes from the end it
                            // is closer to.
                            view = (vel[0] < 0 ? -vel[0] : vel[0]) > (vel[1] < 0 ? -vel[1] : vel[1])
                                    ? pos[0] < 0 ? pos[1] < -3170942 ? 14 : pos[1] < 0 ? 11 : pos[1] < 3170942 ? 12 : 10
                                    : pos[1] < -3170942 ? 3 : pos[1] < 0 ? 5 : pos[1] < 3170942 ? 4 : 7
                                    : pos[1] < 0 ? 1 : 8;
                        }
                        elapsed = view;
                        cooldown = 1000;
                        break;
                    }
                case 5:
                    if ((keyState & 0x10) != 0) {
                        if (Menu.currentMenu == 4) {
                            leaveGame();
                        } else if (GameState.shotEnded) {
                            setNextState(12);
                        } else {
                            switch (GameState.stage) {
                                case 0:
                                    if (gameMode == 4) {
                                        int nextPlayer = GameState.nextPlayer();
                                        if (GameState.lastPlayer == nextPlayer) {
                                            setNextState(18);
                                            break;
                                        }
                                        setNextState(0);
                                        break;
                                    }
                                    if (hasLine()) {
                                        activeBall = 0;
                                        onStateChange(15);
                                    } else {
                                        onStateChange(0);
                                    }
                                    setNextState(0);
                                    break;
                                case 1:
                                    // Stage 1 loads the saved replay before going on to state 9.
                                    state.loadState(currentReplay);
                                    setNextState(9);
                                    break;
                                case 3:
                                case 4:
                                    {
                                        // Loading a state overwrites gameMode, so the mode is
                                        // saved first and put back afterwards.
                                        int replayMode = gameMode;
                                        state.loadState(currentReplay);
                                        gameMode = replayMode;
                                        setNextState(0);
                                        break;
                                    }
                                default:
                                    setNextState(0);
                                    break;
                            }
                        }
                    }
                    // An auto shot happens only when strength is above 2.5 (163840), which is a
                    // higher bar than the 1.0 used in state 0.
                    if (GameState.stage == 0 && difficulty == 0 && state.strength > 163840 && GameState.ballInPlay
                            && !GameState.gameOver && !GameState.shotEnded && Menu.currentMenu != 4) {
                        state.shoot();
                    }
                    break;
                case 8:
                    if (elapsed == 0) {
                        if ((keyState & 2) != 0) {
                            placeOffset += 8;
                            dirty = true;
                        }
                        if ((keyState & 4) != 0) {
                            placeOffset -= 8;
                            dirty = true;
                        }
                        // The vertical pan is clamped to placeCenter ± placeRange, and then the
                        // viewport is moved to match. This happens only while view 0 is active.
                        placeOffset = placeOffset < -placeRange - placeCenter ? -placeRange - placeCenter
                                : placeOffset > placeRange - placeCenter ? placeRange - placeCenter : placeOffset;
                        Geometry.setViewport(0, placeOffset, screenWidth, screenHeight);
                    }
                    break;
                case 9:
                    if ((keyState & 0x10) != 0) {
                        setNextState(10);
                    }
                    break;
                case 10:
                    {
                        GameState.ballState |= 1 << activeIndex;
                        // The ball being placed is marked as active and raised to height 1.25
                        // (81920).
                        GameState.ballPos[activeIndex][2] = 81920;
                        int moveH = 0;
                        int moveV = 0;
                        if ((keyState & 2) != 0) {
                            // Movement speed is 10.0 (655360) per unit of turn time. Forward and
                            // back follow the ballX basis vector, and left and right follow ballY.
                            moveH += ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
                                    : (int) (dt * 655360L >> 16);
                            dirty = true;
                        }
                        if ((keyState & 4) != 0) {
                            moveH -= ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
                                    : (int) (dt * 655360L >> 16);
                            dirty = true;
                        }
                        if ((keyState & 1) != 0) {
                            moveV += ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
                                    : (int) (dt * 655360L >> 16);
                            dirty = true;
                        }
                        if ((keyState & 8) != 0) {
                            moveV -= ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
                                    : (int) (dt * 655360L >> 16);
                            dirty = true;
                        }
                        GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] + (((ballX[0] ^ moveV) & 0x8000000) != 0
                                ? -(int) ((long) -ballX[0] * moveV >> 16) : (int) ((long) ballX[0] * moveV >> 16));
                        GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] + (((ballX[1] ^ moveV) & 0x8000000) != 0
                                ? -(int) ((long) -ballX[1] * moveV >> 16) : (int) ((long) ballX[1] * moveV >> 16));
                        GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] + (((ballY[0] ^ moveH) & 0x8000000) != 0
                                ? -(int) ((long) -ballY[0] * moveH >> 16) : (int) ((long) ballY[0] * moveH >> 16));
                        GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] + (((ballY[1] ^ moveH) & 0x8000000) != 0
                                ? -(int) ((long) -ballY[1] * moveH >> 16) : (int) ((long) ballY[1] * moveH >> 16));
                        // There are three placement areas. One is a box at the baulk end limited
                        // to a circle of radius 512579 around the table centre. One is a deeper
                        // band at the same end. The last is the whole table.
                        if (GameState.stage != 1 && GameState.canDragBall()) {
                            // Keep the ball inside the circle around the table centre.
                            GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] < -512579 ? -512579
                                    : GameState.ballPos[activeIndex][0] > 512579 ? 512579 : GameState.ballPos[activeIndex][0];
                            GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] < -2098050 ? -2098050
                                    : GameState.ballPos[activeIndex][1] > -1585471 ? -1585471 : GameState.ballPos[activeIndex][1];
                            centerOffset[0] = GameState.ballPos[activeIndex][0] - Court.tableCenter[0];
                            centerOffset[1] = GameState.ballPos[activeIndex][1] - Court.tableCenter[1];
                            // dot returns the squared length, and it is compared to the radius
                            // itself. The pull-back also scales the offset by the radius without
                            // dividing by its length first.
                            if (Vec2.dot(centerOffset, centerOffset) > 512579) {
                                GameState.ballPos[activeIndex][0] = Court.tableCenter[0] + (((centerOffset[0] ^ 0x7d243) & 0x8000000) != 0
                                        ? -(int) (-centerOffset[0] * 512579L >> 16) : (int) (centerOffset[0] * 512579L >> 16));
                                GameState.ballPos[activeIndex][1] = Court.tableCenter[1] + (((centerOffset[1] ^ 0x7d243) & 0x8000000) != 0
                                        ? -(int) (-centerOffset[1] * 512579L >> 16) : (int) (centerOffset[1] * 512579L >> 16));
                            }
                        } else if (GameState.stage != 1 && (state.isMoving() || !GameState.isCueSettled())) {
                            GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] < -2939377 ? -2939377
                                    : GameState.ballPos[activeIndex][1] > -1585471 ? -1585471 : GameState.ballPos[activeIndex][1];
                            GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] < -1455819 ? -1455819
                                    : GameState.ballPos[activeIndex][0] > 1455819 ? 1455819 : GameState.ballPos[activeIndex][0];
                        } else {
                            GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] < -1455819 ? -1455819
                                    : GameState.ballPos[activeIndex][0] > 1455819 ? 1455819 : GameState.ballPos[activeIndex][0];
                            GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] < -2939377 ? -2939377
                                    : GameState.ballPos[activeIndex][1] > 2939377 ? 2939377 : GameState.ballPos[activeIndex][1];
                        }
                        // The clamped position is sent through moveBall, so the game sees the
                        // ball's final position after all the limits.
                        GameState.moveBall(GameState.ballPos[activeIndex], activeIndex);
                        if ((keyState & 0x10) != 0) {
                            if (GameState.stage == 1) {
                                setNextState(9);
                                break;
                            }
                            setNextState(1);
                        }
                        break;
                    }
                case 11:
                    if ((keyState & 0x10) != 0) {
                        if (GameState.stage == 3 || GameState.stage == 4) {
                            if (GameState.matchOver) {
                                // Resetting the game overwrites gameMode, so the mode is kept and
                                // put back after the reset.
                                int replayMode = gameMode;
                                resetGame(0);
                                gameMode = replayMode;
                            } else {
                                showMessage(6);
                                if (hasLine()) {
                                    activeBall = 1;
                                    setNextState(15);
                                } else {
                                    setNextState(1);
                                }
                            }
                        }
                        if (GameState.stage == 2) {
                            setNextState(1);
                        }
                        banner.reset();
                    }
                    break;
                case 12:
                    if ((keyState & 0x10) != 0 && state.strength > 65536) {
                        if (Menu.currentMenu == 1) {
                            // A side has won the match once it reaches bestOf / 2 + 1 sets. For
                            // example, with best of 3, 2 sets wins. Until then, the next set
                            // starts.
                            if (pairScore[0] < bestOf / 2 + 1 && pairScore[1] < bestOf / 2 + 1) {
                                startNextSet(pendingAction);
                                break;
                            }
                            if (GameState.stage != 0 && GameState.stage != 2) {
                                leaveGame();
                                break;
                            }
                            setNextState(16);
                            break;
                        }
                        if (Menu.currentMenu == 0) {
                            if (pairScore[0] < bestOf / 2 + 1 && pairScore[1] < bestOf / 2 + 1) {
                                startNextSet(pendingAction);
                                break;
                            }
                            if (gameMode != 4) {
                                setNextState(16);
                                break;
                            }
                            leaveGame();
                            break;
                        }
                        if (Menu.currentMenu == 2 && GameState.stage == 2) {
                            setNextState(16);
                            break;
                        }
                        leaveGame();
                    }
                    break;
                case 16:
                    if ((keyState & 0x10) != 0 && state.strength > 65536) {
                        leaveGame();
                    }
                    break;
                case 17:
                    // This state asks for a lower strength (0.2, 13107) before it reacts to the
                    // select key, while the others ask for 1.0.
                    if ((keyState & 0x10) != 0 && state.strength > 13107) {
                        setNextState(0);
                    }
                    break;
                case 18:
                    if ((keyState & 0x10) != 0 && state.strength > 65536) {
                        setNextState(0);
                    }
                    break;
                default:
                    break;
            }
        }
        if (difficulty == 0) {
            state.advance();
        }
        // While aiming, simulate the shot ahead to draw the cue ball and first hit ball paths.
        if ((difficulty == 0 || difficulty == 1) && !aimingActive && !GameState.ballInPlay
                && state.gameState >= 1 && state.gameState <= 3) {
            // The preview works on the live ball arrays. The cue ball's position and velocity are
            // saved here and put back at the end, so the table looks unchanged afterwards.
            cameraOffset[0] = -FixedMath.sin(ballRadius << 8);
            cameraOffset[1] = FixedMath.sin((ballRadius << 8) + 4194304);
            savedPos[0] = GameState.ballPos[0][0];
            savedPos[1] = GameState.ballPos[0][1];
            savedDir[0] = GameState.ballVel[0][0];
            savedDir[1] = GameState.ballVel[0][1];
            state.beginFrame();
            boolean keyHeld;
            // While a direction key is held, only one short step is run, and the lines fold down
            // to the cue ball. The full path is simulated only once the keys are let go, which
            // also marks the preview as done.
            if (!(keyHeld = (keyState & 0xf) != 0)) {
                aimingActive = true;
            }
            state.setCamera(cameraOffset, halfUnit, scrollX, scrollY);
            int hitBall = state.stepSimulation(0, keyHeld);
            aimLineStart[0] = GameState.ballPos[0][0];
            aimLineStart[1] = GameState.ballPos[0][1];
            if (!keyHeld) {
                int gameType;
                if ((gameType = Settings.gameType) == -1) {
                    gameType = 0;
                }
                // When no game type is set (-1), it is treated as type 0. It picks the greatest
                // length for the cue line.
                int lineLength = distanceTable[gameType];
                int firstHit;
                // stepSimulation returns -3 while the ball is still moving. It returns -1 when
                // nothing was hit, and otherwise the index of the first ball hit.
                while ((firstHit = state.stepSimulation(0, false)) == -3) {}
                aimLineEnd[0] = GameState.ballPos[0][0] - aimLineStart[0];
                aimLineEnd[1] = GameState.ballPos[0][1] - aimLineStart[1];
                if (Vec2.length(aimLineEnd) > lineLength) {
                    // The result of this call is not used.
                    Vec2.dot(aimLineEnd, aimLineEnd);
                    aimLineEnd[0] = aimLineStart[0] + (((aimLineEnd[0] ^ lineLength) & 0x8000000) != 0
                            ? -(int) ((long) -aimLineEnd[0] * lineLength >> 16) : (int) ((long) aimLineEnd[0] * lineLength >> 16));
                    aimLineEnd[1] = aimLineStart[1] + (((aimLineEnd[1] ^ lineLength) & 0x8000000) != 0
                            ? -(int) ((long) -aimLineEnd[1] * lineLength >> 16) : (int) ((long) aimLineEnd[1] * lineLength >> 16));
                    aimTrailA[0] = aimLineEnd[0];
                    aimTrailA[1] = aimLineEnd[1];
                } else {
                    // If the long line reached no ball but the full run hit one, that ball is used
                    // for the object-ball line.
                    if (firstHit != -1 && hitBall == -1) {
                        hitBall = firstHit;
                    }
                    aimLineEnd[0] = GameState.ballPos[0][0];
                    aimLineEnd[1] = GameState.ballPos[0][1];
                    while (state.stepSimulation(0, true) == -3) {}
                    aimTrailA[0] = GameState.ballPos[0][0] - aimLineEnd[0];
                    aimTrailA[1] = GameState.ballPos[0][1] - aimLineEnd[1];
                    // The second segment is drawn only when it reaches at least half the line
                    // length. Below that, it ends where the ball stopped. Otherwise, it is scaled
                    // by half the length.
                    if (Vec2.length(aimTrailA) < lineLength / 2) {
                        aimTrailA[0] = GameState.ballPos[0][0];
                        aimTrailA[1] = GameState.ballPos[0][1];
                    } else {
                        Vec2.dot(aimTrailA, aimTrailA);
                        aimTrailA[0] = aimLineEnd[0] + (((aimTrailA[0] ^ lineLength / 2) & 0x8000000) != 0
                                ? -(int) ((long) -aimTrailA[0] * (lineLength / 2) >> 16) : (int) ((long) aimTrailA[0] * (lineLength / 2) >> 16));
                        aimTrailA[1] = aimLineEnd[1] + (((aimTrailA[1] ^ lineLength / 2) & 0x8000000) != 0
                                ? -(int) ((long) -aimTrailA[1] * (lineLength / 2) >> 16) : (int) ((long) aimTrailA[1] * (lineLength / 2) >> 16));
                    }
                }
                if (hitBall > 0) {
                    segPocketDir[0] = GameState.ballPos[hitBall][0];
                    segPocketDir[1] = GameState.ballPos[hitBall][1];
                    int hitDistance = FixedMath.sqrt((int) ((long) (savedPos[0] - segPocketDir[0]) * (savedPos[0] - segPocketDir[0]) >> 16)
                            + (int) ((long) (savedPos[1] - segPocketDir[1]) * (savedPos[1] - segPocketDir[1]) >> 16));
                    int remaining;
                    // The object-ball line gets whatever length the cue line did not use, clamped
                    // to the range [6.0, 30.0].
                    int tailLen = (remaining = pocketAngles[gameType] - hitDistance) < 393216 ? 393216
                            : remaining > 1966080 ? 1966080 : remaining;
                    while (state.stepSimulation(hitBall, false) == -3) {}
                    tailDir[0] = GameState.ballPos[hitBall][0] - segPocketDir[0];
                    tailDir[1] = GameState.ballPos[hitBall][1] - segPocketDir[1];
                    if (Vec2.length(tailDir) > tailLen) {
                        Vec2.dot(tailDir, tailDir);
                        tailDir[0] = segPocketDir[0] + (((tailDir[0] ^ tailLen) & 0x8000000) != 0
                                ? -(int) ((long) -tailDir[0] * tailLen >> 16) : (int) ((long) tailDir[0] * tailLen >> 16));
                        tailDir[1] = segPocketDir[1] + (((tailDir[1] ^ tailLen) & 0x8000000) != 0
                                ? -(int) ((long) -tailDir[1] * tailLen >> 16) : (int) ((long) tailDir[1] * tailLen >> 16));
                        tailPost[0] = tailDir[0];
                        tailPost[1] = tailDir[1];
                    } else {
                        tailDir[0] = GameState.ballPos[hitBall][0];
                        tailDir[1] = GameState.ballPos[hitBall][1];
                        while (state.stepSimulation(hitBall, true) == -3) {}
                        tailPost[0] = GameState.ballPos[hitBall][0] - tailDir[0];
                        tailPost[1] = GameState.ballPos[hitBall][1] - tailDir[1];
                        if (Vec2.length(tailPost) < tailLen / 2) {
                            tailPost[0] = GameState.ballPos[hitBall][0];
                            tailPost[1] = GameState.ballPos[hitBall][1];
                        } else {
                            Vec2.dot(tailPost, tailPost);
                            tailPost[0] = tailDir[0] + (((tailPost[0] ^ tailLen / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -tailPost[0] * (tailLen / 2) >> 16) : (int) ((long) tailPost[0] * (tailLen / 2) >> 16));
                            tailPost[1] = tailDir[1] + (((tailPost[1] ^ tailLen / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -tailPost[1] * (tailLen / 2) >> 16) : (int) ((long) tailPost[1] * (tailLen / 2) >> 16));
                        }
                    }
                    // Only the x and y of the object ball are put back. Anything else the
                    // simulation changed on it is left as it is.
                    GameState.ballPos[hitBall][0] = segPocketDir[0];
                    GameState.ballPos[hitBall][1] = segPocketDir[1];
                }
            } else {
                if (hitBall > 0) {
                    segPocketDir[0] = GameState.ballPos[hitBall][0];
                    segPocketDir[1] = GameState.ballPos[hitBall][1];
                    tailDir[0] = GameState.ballPos[hitBall][0];
                    tailDir[1] = GameState.ballPos[hitBall][1];
                    tailPost[0] = GameState.ballPos[hitBall][0];
                    tailPost[1] = GameState.ballPos[hitBall][1];
                }
                aimLineEnd[0] = aimLineStart[0];
                aimLineEnd[1] = aimLineStart[1];
                aimTrailA[0] = aimLineStart[0];
                aimTrailA[1] = aimLineStart[1];
            }
            state.beginFrame();
            GameState.ballPos[0][0] = savedPos[0];
            GameState.ballPos[0][1] = savedPos[1];
            GameState.ballVel[0][0] = savedDir[0];
            GameState.ballVel[0][1] = savedDir[1];
            // The ball hit in this preview is kept for drawing. Index 0 or less means no object
            // ball was hit.
            lastRank = hitBall;
        }
    }
}
