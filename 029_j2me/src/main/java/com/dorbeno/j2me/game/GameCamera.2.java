/*
 * Runs each frame of a cue-ball game screen through updateState, which works in 16.16 fixed point
 * and shares its values through static fields. It first advances a fade timer that holds a
 * requested phase change until the fade ends. When no fade is running it reads keys for the
 * current state.phase: it turns the aim angle, sets the cue offset and strength, hands them to
 * state.shoot, lets the AI pick a view of the table, moves a ball being placed, and drives the
 * end-of-frame and end-of-match flow. It then calls state.update and, while aiming, simulates the
 * shot on a swapped copy of the state to build the trajectory preview points, restoring the cue
 * ball afterwards.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPointMath;
import com.dorbeno.j2me.lib.sys.VectorMath;
import ex.Controller;
import ex.Geometry;
import ex.ImageBank;
import ex.Paintable;
import ex.Screen;

/**
 * Main gameplay screen.
 * <p>
 * Handles user input and game flow during play, the view the AI chooses
 * for its shot and the trajectory preview while aiming.
 * </p>
 */
public final class GameCamera extends Screen implements Paintable {
    /**
     * Reference to the current game state handler.
     */
    public static Obstacles state;
    public static boolean dirty = false;

    /**
     * The player's current score.
     */
    public static int score = 0;
    private static int bestScore = 0;

    public static int[] bestTimes = null;

    /**
     * Number of frames won by each player in a match.
     */
    public static int[] framesWon = new int[2];
    /**
     * Number of frames in a match.
     */
    private static int framesToWin = 1;

    /**
     * Aiming angle, wrapped to 0..65536.
     */
    private static int gridCellLimit = 64;
    /**
     * Vertical offset for the cue position in fixed-point units.
     */
    public static int cueOffsetY = 0;
    /**
     * Horizontal offset for the cue position in fixed-point units.
     */
    public static int cueOffsetX = 0;
    /**
     * Shot strength, 0..65536.
     */
    public static int cueSpin = 1 << 15;
    private static int aimY = 0;

    private static ImageBank camera;

    /**
     * Screen position of the AI's target ball.
     */
    private static int[] probeBuffer;

    /**
     * While true, updateState stops right after the fade step, so the blink timer, AI countdown,
     * input, state.update and the preview all wait until it is cleared.
     */
    public static boolean ballsMoving;

    /**
     * Blink timer.
     */
    private int idleTicks = 0;
    /**
     * Blink period.
     */
    private int idleLimit = 500;
    /**
     * Blink state, toggled every period.
     */
    private static boolean alarmArmed;
    /**
     * Index into gearRatios, choosing how fast the aim angle turns in phase 2.
     */
    private static int barCount;

    /**
     * View chosen by the AI for its shot.
     */
    private static int aiMode;

    public static boolean autoPlay;

    /**
     * Index of the ball being placed.
     */
    private static int carIndex;

    public static int mode;
    /**
     * Phase entered when the fade-out ends.
     */
    private static int gearState;
    /**
     * Fade state: 0 none, 1 fading in, 2 fading out before changing phase.
     */
    public static int camCount;

    /**
     * Transition progress counter.
     */
    private static int elapsedTimer;
    /**
     * Fade level for transitions (0 to 65536).
     */
    private static int fadeLevel;

    /**
     * State saved before the last shot.
     */
    public static byte[] savedState;

    public static byte[] buffer;

    /**
     * Aim speeds, indexed by barCount.
     */
    private static int[] gearRatios;

    /**
     * Countdown in milliseconds until the AI picks a view again.
     */
    private static int countdown;

    /**
     * Last AI target ball.
     */
    private int frameSkip = 0;

    /**
     * Force AI update regardless of countdown.
     */
    private static boolean forceAiUpdate;

    /**
     * Frames for which the timers are held at zero.
     */
    private static int pendingRedraw;

    /**
     * Axes used to move the ball being placed.
     */
    private static int[] frontTyreForce;
    /**
     * Multiplied by the up/down input during placement, while frontTyreForce takes the left/right
     * input; both act as 16.16 direction vectors in table space.
     */
    private static int[] rearTyreForce;

    /**
     * Offset of the placed ball from the centre of its area.
     */
    private static int[] offsetBuffer;

    /**
     * Views to choose from for each table zone.
     */
    private static int[][] pairTable;

    /**
     * Scroll position and limits of the table view.
     */
    private static int camBaseY;
    /**
     * The phase 8 scroll clamps camBaseY to the range from -maxCameraY - baseOffset up to
     * maxCameraY - baseOffset.
     */
    private static int maxCameraY;
    private static int baseOffset;

    public static String[] labels;

    /**
     * Trajectory preview points.
     */
    private static int[] basePos;
    /**
     * End of the cue ball's first preview segment, or the first segment's displacement while it is
     * being measured.
     */
    private static int[] firstStep;
    /**
     * End of the cue ball's second preview segment after it is cut to half the first segment's
     * limit.
     */
    private static int[] firstStepFix;
    /**
     * Position of the first ball the cue ball reaches in the preview; that ball is put back here
     * once its path has been traced.
     */
    private static int[] cueOrigin;
    /**
     * End of the struck ball's first preview segment.
     */
    private static int[] focusPos;
    /**
     * End of the struck ball's second preview segment.
     */
    private static int[] secondStepFix;
    /**
     * Cue ball position and velocity saved before the preview runs and written back after it, so
     * the preview never moves the real cue ball.
     */
    private static int[] savedPos;
    private static int[] savedDir;
    /**
     * Index returned by the preview's first simulation step, which is positive when another ball
     * is reached.
     */
    private static int cameraLock;
    /**
     * Set when a preview is computed with no aim key held; while it is true the preview block is
     * skipped.
     */
    private static boolean aiPaused;
    /**
     * Element 0 is the length limit of the cue ball's first preview segment; its second segment is
     * limited to half of it.
     */
    private static int[] colorPrimary;
    /**
     * Element 0 is the base length from which the cue-to-struck-ball distance is subtracted to
     * limit the struck ball's preview.
     */
    private static int[] colorSecondary;

    /**
     * Shot direction vector.
     */
    public static int[] cameraOffset;

    /**
     * Set when the placed ball or the view was moved.
     */
    public static boolean dirty2;

    /**
     * {@inheritDoc}
     * <p>
     * Updates timers and fades, handles the input of the current phase,
     * lets the AI choose its view and computes the trajectory preview
     * while aiming. Updates the game state object continuously.
     * </p>
     *
     * @see Obstacles
     */
    @Override
    protected final void updateState() {
        // With a timer reset flagged the whole update is skipped for this frame, so no fade,
        // timer, input or simulation step advances.
        if (Application.timerReset) {
            return;
        }
        // For the frames counted here the elapsed time and speed are forced to zero, so the fade,
        // blink, countdown and every speed-scaled input below move by nothing.
        if (pendingRedraw > 0) {
            Application.deltaTime = 0;
            Application.speed = 0;
            pendingRedraw--;
        }
        if (camCount != 0) {
            elapsedTimer += Application.speed;
            // The fade clock is kept within 0..16384, one full fade.
            elapsedTimer = elapsedTimer < 0 ? 0 : elapsedTimer > (1 << 14) ? (1 << 14) : elapsedTimer;
            if (camCount == 1) {
                // elapsedTimer * 262144 >> 16 is elapsedTimer * 4, mapping 0..16384 onto 0..65536;
                // for example 8192 gives 32768, half way through a fade in.
                fadeLevel = ((elapsedTimer ^ (1 << 18)) & 0x8000000) != 0
                        ? -(int) (-elapsedTimer * 262144L >> 16)
                        : (int) (elapsedTimer * 262144L >> 16);
            } else {
                // Fading out runs the same ramp backwards, from 65536 down to 0.
                fadeLevel = (1 << 16) - (((elapsedTimer ^ (1 << 18)) & 0x8000000) != 0
                        ? -(int) (-elapsedTimer * 262144L >> 16)
                        : (int) (elapsedTimer * 262144L >> 16));
            }

            // When the fade completes, a fade out enters the stored phase gearState, while a fade
            // in simply ends with camCount set to 0.
            if (elapsedTimer >= (1 << 14)) {
                elapsedTimer = 0;
                if (camCount == 2) {
                    state.setPhase(gearState);
                } else {
                    camCount = 0;
                }
            }
        } else {
            // With no fade running the level stays at full, 65536.
            fadeLevel = (1 << 16);
        }

        if (ballsMoving) {
            return;
        }

        // Subtracting the period instead of zeroing keeps the overshoot: 490 + 20 = 510 toggles
        // the blink and leaves 10.
        idleTicks += Application.deltaTime;
        if (idleTicks > idleLimit) {
            alarmArmed = !alarmArmed;
            idleTicks -= idleLimit;
        }

        // Counts down in the same time units; phases 5 and 7 pick a new AI view once it drops
        // below zero.
        countdown -= Application.deltaTime;

        // While aiming in phases 2 to 4, when Obstacles.random(0, 5000) returns less than 5 and
        // Controller.current is not 6, Controller.select(1, 6, false) is called.
        if ((state.phase == 2 || state.phase == 3 || state.phase == 4) && Obstacles.random(0, 5000) < 5
                && Controller.current != 6) {
            Obstacles.random(0, 70);
            Controller.select(1, 6, false);
        }
        // Key-driven movements below are scaled by this per-frame speed, so they advance by the
        // same amount per unit of time whatever the frame rate.
        int delta = Application.speed;
        // ---------------------- INPUT
        if (camCount == 0) {
            // Input is read only while no fade is running, so keys pressed during a fade are
            // ignored.
            switch (state.phase) {
                case 1:
                    // Once the frame is busy and not finished, and more than 65536 of phaseTime
                    // has passed, it either advances on its own or restarts from the start data;
                    // otherwise the fire key leads to ball placement (phase 10) when the ball is
                    // in hand, or straight to aiming (phase 2).
                    Obstacles.idle();
                    if (Obstacles.busy && !Obstacles.finished) {
                        if (state.phaseTime > (1 << 16)) {
                            if (Obstacles.autoNext) {
                                state.advance();
                            } else {
                                Obstacles.restart(Obstacles.startData);
                            }
                        }
                    } else if ((Screen.keyState & 0x10) != 0) {
                        if (Obstacles.ballInHand) {
                            setPendingTarget(10);
                        } else {
                            setPendingTarget(2);
                        }
                    }
                    break;

                case 2:
                    if ((Screen.keyState & 2) != 0) {
                        // The pattern (x ^ y) & 0x8000000 ? -((-x * y) >> 16) : (x * y) >> 16 is a
                        // 16.16 fixed-point product; here the angle turns by delta times the
                        // selected speed, and turning clears any forced AI update.
                        gridCellLimit += ((delta ^ gearRatios[barCount]) & 0x8000000) != 0
                                ? -(int) ((long) -delta * gearRatios[barCount] >> 16)
                                : (int) ((long) delta * gearRatios[barCount] >> 16);
                        forceAiUpdate = false;
                    }
                    if ((Screen.keyState & 4) != 0) {
                        gridCellLimit -= ((delta ^ gearRatios[barCount]) & 0x8000000) != 0
                                ? -(int) ((long) -delta * gearRatios[barCount] >> 16)
                                : (int) ((long) delta * gearRatios[barCount] >> 16);
                        forceAiUpdate = false;
                    }

                    // Wraps the angle into 0..65536 by steps of 65537, so -100 becomes 65437.
                    while (gridCellLimit < 0) {
                        gridCellLimit += (1 << 16) + 1;
                    }
                    while (gridCellLimit > (1 << 16)) {
                        gridCellLimit -= (1 << 16) + 1;
                    }
                    // Fire locks the angle and moves on to setting the cue offset in phase 3.
                    if ((Screen.keyState & 0x10) != 0) {
                        setPendingTarget(3);
                    }

                    break;

                case 3:
                    if ((Screen.keyState & 2) != 0) {
                        // delta << 16 >> 16 equals delta, so each axis of the offset moves by
                        // delta per frame.
                        cueOffsetY -= ((delta ^ (1 << 16)) & 0x8000000) != 0
                                ? -(int) ((long) -delta << 16 >> 16)
                                : (int) ((long) delta << 16 >> 16);
                    }
                    if ((Screen.keyState & 4) != 0) {
                        cueOffsetY += ((delta ^ (1 << 16)) & 0x8000000) != 0
                                ? -(int) ((long) -delta << 16 >> 16)
                                : (int) ((long) delta << 16 >> 16);
                    }
                    if ((Screen.keyState & 1) != 0) {
                        cueOffsetX += ((delta ^ (1 << 16)) & 0x8000000) != 0
                                ? -(int) ((long) -delta << 16 >> 16)
                                : (int) ((long) delta << 16 >> 16);
                    }
                    if ((Screen.keyState & 8) != 0) {
                        cueOffsetX -= ((delta ^ (1 << 16)) & 0x8000000) != 0
                                ? -(int) ((long) -delta << 16 >> 16)
                                : (int) ((long) delta << 16 >> 16);
                    }
                    // Each axis is first clamped to ±65536.
                    cueOffsetY = (cueOffsetY < -(1 << 16)) ? -(1 << 16) : (cueOffsetY > (1 << 16)) ? (1 << 16) : cueOffsetY;
                    cueOffsetX = (cueOffsetX < -(1 << 16)) ? -(1 << 16) : (cueOffsetX > (1 << 16)) ? (1 << 16) : cueOffsetX;
                    {
                        // keep the offset inside the unit diamond
                        int a = cueOffsetY < 0 ? -cueOffsetY : cueOffsetY;
                        int b = cueOffsetX < 0 ? -cueOffsetX : cueOffsetX;
                        // Example: Y = 50000 and X = 30000 sum to 80000 > 65536; Y is larger, so X
                        // becomes 65536 - 50000 = 15536 with its sign kept. When both are equal, Y
                        // is the one shortened.
                        if (a + b > (1 << 16)) {
                            if (a > b) {
                                cueOffsetX = ((cueOffsetX > 0) ? 1 : (cueOffsetX < 0) ? -1 : 0) * ((1 << 16) - a);
                            } else {
                                cueOffsetY = ((cueOffsetY > 0) ? 1 : (cueOffsetY < 0) ? -1 : 0) * ((1 << 16) - b);
                            }
                        }
                    }
                    if ((Screen.keyState & 0x10) != 0) {
                        setPendingTarget(4);
                    }

                    break;

                case 4:
                    if ((Screen.keyState & 0x10) != 0) {
                        // angle << 8 spans 0..1 << 24 and 4194304 is a quarter of that span, so
                        // the second component is the sine taken a quarter of the range ahead of
                        // the first.
                        cameraOffset[0] = -FixedPointMath.sin(gridCellLimit << 8);
                        cameraOffset[1] = FixedPointMath.sin((gridCellLimit << 8) + 4194304);
                        cueSpin = scaleFixed(cueSpin, 28);
                        cueOffsetY = scaleFixed(cueOffsetY, 3);
                        cueOffsetX = scaleFixed(cueOffsetX, 3);
                        Obstacles.ballInHand = false;
                        // The state is saved before shoot changes it, so phase 6 can restore it
                        // for game types 1, 3 and 4.
                        savedState = state.saveState();
                        state.shoot(cameraOffset, cueSpin, cueOffsetY, cueOffsetX);
                        // The first and last hit records are cleared to -1 before the new shot is
                        // tracked.
                        Obstacles.firstHit = -1;
                        Obstacles.lastHit = -1;
                        setPendingTarget(5);
                    } else {
                        if ((Screen.keyState & 1) != 0) {
                            // delta << 15 >> 16 is delta / 2, so strength changes at half the
                            // offset speed.
                            cueSpin += ((delta ^ (1 << 15)) & 0x8000000) != 0
                                    ? -(int) ((long) -delta << 15 >> 16)
                                    : (int) ((long) delta << 15 >> 16);
                        }
                        if ((Screen.keyState & 8) != 0) {
                            cueSpin -= ((delta ^ (1 << 15)) & 0x8000000) != 0
                                    ? -(int) ((long) -delta << 15 >> 16)
                                    : (int) ((long) delta << 15 >> 16);
                        }

                        // Strength is clamped to 0..65536.
                        cueSpin = cueSpin < 0 ? 0 : (cueSpin > (1 << 16)) ? (1 << 16) : cueSpin;
                    }
                    break;

                case 5: // AI
                case 7: {
                    // the AI picks a view of the table
                    if (countdown >= 0 && !forceAiUpdate) {
                        break;
                    }
                    // With five or more bits set in ballMask, view 0 is chosen and held for 4000.
                    if (FixedPointMath.bitCount(Obstacles.ballMask) >= 5) {
                        aiMode = 0;
                        countdown = 4000;
                        break;
                    }
                    int f = state.targetBall();

                    if (f != frameSkip) {
                        frameSkip = f;
                    }
                    // The target ball is projected to the screen and its 16.16 coordinates are
                    // truncated to pixels; it counts as visible only when it lies more than 32
                    // pixels inside the left and right edges and strictly inside the top and
                    // bottom.
                    Geometry.project(probeBuffer, Obstacles.positions[f]);
                    boolean vis = (probeBuffer[0] < 0 ? -(-probeBuffer[0] >> 16) : probeBuffer[0] >> 16) > 32
                            && (probeBuffer[0] < 0 ? -(-probeBuffer[0] >> 16) : probeBuffer[0] >> 16) < (Screen.width - 32)
                            && (probeBuffer[1] < 0 ? -(-probeBuffer[1] >> 16) : probeBuffer[1] >> 16) > 0
                            && (probeBuffer[1] < 0 ? -(-probeBuffer[1] >> 16) : probeBuffer[1] >> 16) < Screen.height;
                    if (forceAiUpdate || !vis) {
                        forceAiUpdate = false;
                        // A new view is chosen only when forced or when the target is off screen;
                        // zone -1 means no zone was found for the ball.
                        int z = Obstacles.findZone(f, (5 << 16));
                        if (z != -1) {
                            int maxT = 0;
                            int bestPocket = -1;
                            // Each candidate view scores one point for the target ball and one for
                            // ball 0 passing isBallInPocket; the first view with the highest score
                            // above zero wins, and view 0 is used if none scores.
                            for (int i = 0, n = pairTable[z].length; i < n; i++) {
                                int pid = pairTable[z][i];
                                int d = 0;
                                d += isBallInPocket(pid, f) ? 1 : 0;
                                d += isBallInPocket(pid, 0) ? 1 : 0;
                                if (d > maxT) {
                                    maxT = d;
                                    bestPocket = pid;
                                }
                            }
                            aiMode = bestPocket == -1 ? 0 : bestPocket;
                        } else if ((Obstacles.velocities[f][0] < 0 ? -Obstacles.velocities[f][0] : Obstacles.velocities[f][0])
                                > (Obstacles.velocities[f][1] < 0 ? -Obstacles.velocities[f][1] : Obstacles.velocities[f][1])) {
                            // When the ball moves more along x than y, the view comes from the
                            // side of x it is on and from four bands of y split at -middleY, 0 and
                            // middleY.
                            aiMode = (Obstacles.positions[f][0] < 0)
                                    ? (Obstacles.positions[f][1] < -Vectors.middleY ? 14
                                    : (Obstacles.positions[f][1] < 0) ? 11 : (Obstacles.positions[f][1] < Vectors.middleY) ? 12 : 10)
                                    : (Obstacles.positions[f][1] < -Vectors.middleY ? 3 : Obstacles.positions[f][1] < 0 ? 5
                                    : (Obstacles.positions[f][1] < Vectors.middleY) ? 4 : 7);
                        } else {
                            // Otherwise only the sign of y matters: view 1 below zero, view 8
                            // otherwise.
                            aiMode = Obstacles.positions[f][1] < 0 ? 1 : 8;
                        }
                        // A view chosen this way is kept for 1000 before the next check.
                        countdown = 1000;
                    }

                    break;
                }

                case 6:
                    if ((Screen.keyState & 0x10) != 0) {
                        // In menu mode 3 fire goes to handleAppState, and a finished game goes to
                        // phase 12; otherwise the game type decides.
                        if (MainMenu.mode == 3) {
                            handleAppState();
                        } else if (Obstacles.finished) {
                            setPendingTarget(12);
                        } else {
                            switch (Obstacles.gameType) {
                                case 1:
                                    // Game type 1 restores the state saved before the shot and
                                    // returns to phase 9.
                                    state.loadState(savedState);
                                    setPendingTarget(9);
                                    break;
                                case 3:
                                case 4: {
                                    // Game types 3 and 4 restore the saved state but keep the
                                    // current score, since loadState would overwrite it.
                                    int s = score;
                                    state.loadState(savedState);
                                    score = s;
                                    setPendingTarget(1);
                                    break;
                                }
                                case 0:
                                case 2:
                                    // Game types 0 and 2 clear the text, then show a pending
                                    // message in phase 18 or return to phase 1.
                                    clearText();
                                    if (Obstacles.pendingMessage) {
                                        setPendingTarget(18);
                                    } else {
                                        setPendingTarget(1);
                                    }
                                    break;
                                default:
                                    setPendingTarget(1);
                                    break;
                            }
                        }

                    }
                    // In game type 0, outside menu mode 3, a clean shot with no foul, no finish
                    // and no fade advances on its own once phaseTime passes 163840, two and a half
                    // units of 65536.
                    if (Obstacles.gameType == 0 && camCount == 0 && state.phaseTime > 163840
                            && Obstacles.busy && !Obstacles.foul && !Obstacles.finished && MainMenu.mode != 3) {
                        state.advance();
                    }
                    break;

                case 8:
                    // The view scrolls by a fixed 8 per frame, not scaled by speed, and only while
                    // AI view 0 is active.
                    if (aiMode == 0) {
                        if ((Screen.keyState & 2) != 0) {
                            camBaseY += 8;
                            dirty2 = true;
                        }
                        if ((Screen.keyState & 4) != 0) {
                            camBaseY -= 8;
                            dirty2 = true;
                        }
                        {
                            camBaseY = camBaseY < -maxCameraY - baseOffset ? -maxCameraY - baseOffset
                                    : camBaseY > (maxCameraY - baseOffset) ? maxCameraY - baseOffset : camBaseY;

                            // The clamped scroll position is passed to Geometry.setView on every
                            // frame this branch runs, whether or not a key was pressed.
                            Geometry.setView(0, camBaseY, Screen.width, Screen.height);
                        }
                    }
                    break;
                case 9:
                    if ((Screen.keyState & 0x10) != 0) {
                        setPendingTarget(10);
                    }
                    break;
                case 10: {
                    // place the ball in hand
                    Obstacles.placedMask |= (1 << carIndex);
                    // The ball being placed is marked in placedMask and kept at ball height on
                    // every frame of placement.
                    Obstacles.positions[carIndex][2] = Vectors.ballZ;

                    // delta * 655360 >> 16 is delta * 10; a collects the up/down input and c the
                    // left/right input.
                    int a = 0;
                    int c = 0;
                    if ((Screen.keyState & 2) != 0) {
                        a += ((delta ^ (10 << 16)) & 0x8000000) != 0
                                ? -(int) (-delta * 655360L >> 16)
                                : (int) (delta * 655360L >> 16);
                        dirty2 = true;
                    }
                    if ((Screen.keyState & 4) != 0) {
                        a -= ((delta ^ (10 << 16)) & 0x8000000) != 0
                                ? -(int) (-delta * 655360L >> 16)
                                : (int) (delta * 655360L >> 16);
                        dirty2 = true;
                    }
                    if ((Screen.keyState & 1) != 0) {
                        c += ((delta ^ (10 << 16)) & 0x8000000) != 0
                                ? -(int) (-delta * 655360L >> 16)
                                : (int) (delta * 655360L >> 16);
                        dirty2 = true;
                    }
                    if ((Screen.keyState & 8) != 0) {
                        c -= ((delta ^ (10 << 16)) & 0x8000000) != 0
                                ? -(int) (-delta * 655360L >> 16)
                                : (int) (delta * 655360L >> 16);
                        dirty2 = true;
                    }
                    // The ball moves by c along frontTyreForce plus a along rearTyreForce, each a
                    // 16.16 product.
                    Obstacles.positions[carIndex][0] += ((frontTyreForce[0] ^ c) & 0x8000000) != 0
                            ? -(int) ((long) -frontTyreForce[0] * c >> 16) : (int) ((long) frontTyreForce[0] * c >> 16);
                    Obstacles.positions[carIndex][1] += ((frontTyreForce[1] ^ c) & 0x8000000) != 0
                            ? -(int) ((long) -frontTyreForce[1] * c >> 16) : (int) ((long) frontTyreForce[1] * c >> 16);

                    Obstacles.positions[carIndex][0] += ((rearTyreForce[0] ^ a) & 0x8000000) != 0
                            ? -(int) ((long) -rearTyreForce[0] * a >> 16) : (int) ((long) rearTyreForce[0] * a >> 16);
                    Obstacles.positions[carIndex][1] += ((rearTyreForce[1] ^ a) & 0x8000000) != 0
                            ? -(int) ((long) -rearTyreForce[1] * a >> 16) : (int) ((long) rearTyreForce[1] * a >> 16);

                    if (Obstacles.gameType != 1) {
                        // Outside game type 1 the ball is first boxed to ±dRadius across and to
                        // the band from -baulkY - dRadius to -baulkY along the table.
                        Obstacles.positions[carIndex][0] = Obstacles.positions[carIndex][0] < -Vectors.dRadius ? -Vectors.dRadius
                                : Obstacles.positions[carIndex][0] > Vectors.dRadius ? Vectors.dRadius : Obstacles.positions[carIndex][0];
                        Obstacles.positions[carIndex][1] = Obstacles.positions[carIndex][1] < -Vectors.baulkY - Vectors.dRadius
                                ? -Vectors.baulkY - Vectors.dRadius
                                : Obstacles.positions[carIndex][1] > -Vectors.baulkY ? -Vectors.baulkY : Obstacles.positions[carIndex][1];
                        // The offset from dCenter is normalized in place and its returned length
                        // compared with dRadius; if the ball is farther out it is put back on the
                        // circle of radius dRadius around dCenter.
                        offsetBuffer[0] = Obstacles.positions[carIndex][0] - Vectors.dCenter[0];
                        offsetBuffer[1] = Obstacles.positions[carIndex][1] - Vectors.dCenter[1];
                        if (VectorMath.normalize(offsetBuffer, offsetBuffer) > Vectors.dRadius) {
                            Obstacles.positions[carIndex][0] = Vectors.dCenter[0] + (((offsetBuffer[0] ^ Vectors.dRadius) & 0x8000000) != 0
                                    ? -(int) ((long) -offsetBuffer[0] * Vectors.dRadius >> 16)
                                    : (int) ((long) offsetBuffer[0] * Vectors.dRadius >> 16));
                            Obstacles.positions[carIndex][1] = Vectors.dCenter[1] + (((offsetBuffer[1] ^ Vectors.dRadius) & 0x8000000) != 0
                                    ? -(int) ((long) -offsetBuffer[1] * Vectors.dRadius >> 16)
                                    : (int) ((long) offsetBuffer[1] * Vectors.dRadius >> 16));
                        }
                    } else if (Obstacles.gameType != 1) {
                        Obstacles.positions[carIndex][1] = Obstacles.positions[carIndex][1] < -Vectors.halfLength ? -Vectors.halfLength
                                : Obstacles.positions[carIndex][1] > -Vectors.baulkY ? -Vectors.baulkY : Obstacles.positions[carIndex][1];
                        Obstacles.positions[carIndex][0] = Obstacles.positions[carIndex][0] < -Vectors.halfWidth ? -Vectors.halfWidth
                                : Obstacles.positions[carIndex][0] > Vectors.halfWidth ? Vectors.halfWidth : Obstacles.positions[carIndex][0];
                    } else {
                        // Game type 1 allows placement anywhere within the table's half width and
                        // half length.
                        Obstacles.positions[carIndex][0] = Obstacles.positions[carIndex][0] < -Vectors.halfWidth ? -Vectors.halfWidth
                                : Obstacles.positions[carIndex][0] > Vectors.halfWidth ? Vectors.halfWidth : Obstacles.positions[carIndex][0];
                        Obstacles.positions[carIndex][1] = Obstacles.positions[carIndex][1] < -Vectors.halfLength ? -Vectors.halfLength
                                : Obstacles.positions[carIndex][1] > Vectors.halfLength ? Vectors.halfLength : Obstacles.positions[carIndex][1];
                    }
                    // The clamped position is stored back through setPosition.
                    Obstacles.setPosition(Obstacles.positions[carIndex], carIndex);
                    // Fire confirms placement: game type 1 goes to phase 9, the others to aiming
                    // in phase 2.
                    if ((Screen.keyState & 0x10) != 0) {
                        if (Obstacles.gameType == 1) {
                            setPendingTarget(9);
                        } else {
                            setPendingTarget(2);
                        }
                    }
                    break;
                }
                case 11:

                    if ((Screen.keyState & 0x10) != 0) {
                    }

                    break;
                case 12:
                    // Fire counts only after more than 65536 of phaseTime, which stops a held key
                    // from skipping the results.
                    if ((Screen.keyState & 0x10) != 0 && state.phaseTime > (1 << 16)) {
                        if (MainMenu.mode == 1) {
                            if (!isMatchOver()) {
                                // The outcome is read before resetMatch runs, and an outcome of 0
                                // is what is passed to advanceScenario as true.
                                int scenarioIndex = Obstacles.outcome;
                                resetMatch();
                                ScenarioMenu.advanceScenario(scenarioIndex == 0);
                            } else {
                                handleAppState();
                            }

                        } else if (MainMenu.mode == 0) {
                            // classic game mode
                            if (framesWon[0] >= framesToWin / 2 + 1 || framesWon[1] >= framesToWin / 2 + 1) {
                                // A match is won with a majority of framesToWin: 1 frame of 1, 2
                                // of 3, 3 of 5. Until either player has that many, resetMatch is
                                // called and play goes on.
                                handleAppState();
                            } else {
                                resetMatch();
                            }
                        } else {
                            handleAppState();
                        }
                    }
                    break;
                case 16:
                    // Fire ends this phase through handleAppState, again only after 65536 of
                    // phaseTime.
                    if ((Screen.keyState & 0x10) != 0 && state.phaseTime > (1 << 16)) {
                        handleAppState();
                    }
                    break;
                case 18:
                    // Fire clears the text and the pending message flag, then returns to phase 1.
                    if ((Screen.keyState & 0x10) != 0) {
                        clearText();
                        Obstacles.pendingMessage = false;
                        setPendingTarget(1);
                    }
                    break;
                default:
                    break;
            }
        }

        // The game state is stepped only when no fade is running.
        if (camCount == 0) {
            state.update();
        }
        // ---------------------- TRAJECTORY PREVIEW
        if ((camCount == 0 || camCount == 1) && !aiPaused && !Obstacles.busy && state.phase >= 2 && state.phase <= 4) {
            // The preview runs while aiming (phases 2 to 4), during no fade or a fade in, when
            // nothing is in motion and no still-key preview has been made; the direction is
            // rebuilt here as in phase 4.
            cameraOffset[0] = -FixedPointMath.sin(gridCellLimit << 8);
            cameraOffset[1] = FixedPointMath.sin((gridCellLimit << 8) + 4194304);
            // The cue ball's position and velocity are saved because the simulation below moves
            // it.
            savedPos[0] = Obstacles.positions[0][0];
            savedPos[1] = Obstacles.positions[0][1];
            savedDir[0] = Obstacles.velocities[0][0];
            savedDir[1] = Obstacles.velocities[0][1];
            // Simulation runs between two swapState calls, so the stepping below does not touch
            // the state used for play.
            state.swapState();

            // Keys 1, 2, 4 and 8 are the aim keys; holding any of them takes the cheaper one-step
            // path.
            boolean run = (Screen.keyState & 0xf) != 0;
            if (!run) {
                // with no key held the full preview is computed once, until the aim changes
                aiPaused = true;
            }

            // The shot is set up with the current aim and passed through step, which gives the
            // index of any ball reached; 0 is the cue ball.
            state.aim(cameraOffset, cueSpin, cueOffsetY, cueOffsetX);
            int ball = state.step(0, run);
            basePos[0] = Obstacles.positions[0][0];
            basePos[1] = Obstacles.positions[0][1];
            if (!run) {
                // Loops with state.step repeat while it returns -3 and stop on any other value,
                // leaving the ball where it ended.
                int d = colorPrimary[0];
                int next;
                while ((next = state.step(0, false)) == -3) {
                }
                // Example with d = 40 << 16: if the first stretch is 55 units long it is cut to 40
                // along the same direction, and the second segment collapses onto that point.
                firstStep[0] = Obstacles.positions[0][0] - basePos[0];
                firstStep[1] = Obstacles.positions[0][1] - basePos[1];
                if (VectorMath.length(firstStep) > d) {
                    VectorMath.normalize(firstStep, firstStep);
                    firstStep[0] = basePos[0] + (((firstStep[0] ^ d) & 0x8000000) != 0
                            ? -(int) ((long) -firstStep[0] * d >> 16) : (int) ((long) firstStep[0] * d >> 16));
                    firstStep[1] = basePos[1] + (((firstStep[1] ^ d) & 0x8000000) != 0
                            ? -(int) ((long) -firstStep[1] * d >> 16) : (int) ((long) firstStep[1] * d >> 16));

                    firstStepFix[0] = firstStep[0];
                    firstStepFix[1] = firstStep[1];
                } else {
                    // If the opening step reached no ball (-1), a ball reached by the longer run
                    // is used instead.
                    if (next != -1 && ball == -1) {
                        ball = next;
                    }
                    firstStep[0] = Obstacles.positions[0][0];
                    firstStep[1] = Obstacles.positions[0][1];
                    // The second segment is traced with run set to true and limited to d / 2.
                    while (state.step(0, true) == -3) {
                    }

                    firstStepFix[0] = Obstacles.positions[0][0] - firstStep[0];
                    firstStepFix[1] = Obstacles.positions[0][1] - firstStep[1];
                    // A second stretch shorter than d / 2 ends at the cue ball's actual position;
                    // a longer one is cut to d / 2 from firstStep.
                    if (VectorMath.length(firstStepFix) < d / 2) {
                        firstStepFix[0] = Obstacles.positions[0][0];
                        firstStepFix[1] = Obstacles.positions[0][1];

                    } else {
                        VectorMath.normalize(firstStepFix, firstStepFix);
                        firstStepFix[0] = firstStep[0] + (((firstStepFix[0] ^ d / 2) & 0x8000000) != 0
                                ? -(int) ((long) -firstStepFix[0] * (d / 2) >> 16)
                                : (int) ((long) firstStepFix[0] * (d / 2) >> 16));
                        firstStepFix[1] = firstStep[1] + (((firstStepFix[1] ^ d / 2) & 0x8000000) != 0
                                ? -(int) ((long) -firstStepFix[1] * (d / 2) >> 16)
                                : (int) ((long) firstStepFix[1] * (d / 2) >> 16));

                    }
                }

                // A positive index means another ball was reached; its own path is traced from its
                // current position.
                if (ball > 0) {
                    cueOrigin[0] = Obstacles.positions[ball][0];
                    cueOrigin[1] = Obstacles.positions[ball][1];
                    // Both squared differences are 16.16 products shifted back by 16 before
                    // FixedPointMath.sqrt, giving the distance from the cue ball's start to that
                    // ball.
                    int dist = FixedPointMath.sqrt((int) ((long) (savedPos[0] - cueOrigin[0]) * (savedPos[0] - cueOrigin[0]) >> 16)
                            + (int) ((long) (savedPos[1] - cueOrigin[1]) * (savedPos[1] - cueOrigin[1]) >> 16));
                    // The nearer the struck ball, the longer its preview: colorSecondary[0] minus
                    // the distance, clamped to 9 << 16 .. 30 << 16 (589824..1966080).
                    int max = colorSecondary[0] - dist;
                    max = max < 589824 ? 589824 : max > 1966080 ? 1966080 : max;

                    // The struck ball's path is cut into two segments the same way as the cue
                    // ball's, with limits max and max / 2.
                    while (state.step(ball, false) == -3) {
                    }
                    focusPos[0] = Obstacles.positions[ball][0] - cueOrigin[0];
                    focusPos[1] = Obstacles.positions[ball][1] - cueOrigin[1];
                    if (VectorMath.length(focusPos) > max) {
                        VectorMath.normalize(focusPos, focusPos);

                        focusPos[0] = cueOrigin[0] + (((focusPos[0] ^ max) & 0x8000000) != 0
                                ? -(int) ((long) -focusPos[0] * max >> 16) : (int) ((long) focusPos[0] * max >> 16));
                        focusPos[1] = cueOrigin[1] + (((focusPos[1] ^ max) & 0x8000000) != 0
                                ? -(int) ((long) -focusPos[1] * max >> 16) : (int) ((long) focusPos[1] * max >> 16));
                        secondStepFix[0] = focusPos[0];
                        secondStepFix[1] = focusPos[1];

                    } else {
                        focusPos[0] = Obstacles.positions[ball][0];
                        focusPos[1] = Obstacles.positions[ball][1];
                        while (state.step(ball, true) == -3) {
                        }
                        secondStepFix[0] = Obstacles.positions[ball][0] - focusPos[0];
                        secondStepFix[1] = Obstacles.positions[ball][1] - focusPos[1];
                        if (VectorMath.length(secondStepFix) < max / 2) {
                            secondStepFix[0] = Obstacles.positions[ball][0];
                            secondStepFix[1] = Obstacles.positions[ball][1];
                        } else {
                            VectorMath.normalize(secondStepFix, secondStepFix);
                            secondStepFix[0] = focusPos[0] + (((secondStepFix[0] ^ max / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -secondStepFix[0] * (max / 2) >> 16)
                                    : (int) ((long) secondStepFix[0] * (max / 2) >> 16));
                            secondStepFix[1] = focusPos[1] + (((secondStepFix[1] ^ max / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -secondStepFix[1] * (max / 2) >> 16)
                                    : (int) ((long) secondStepFix[1] * (max / 2) >> 16));
                        }
                    }
                    // Only x and y of the struck ball are put back to where the trace began.
                    Obstacles.positions[ball][0] = cueOrigin[0];
                    Obstacles.positions[ball][1] = cueOrigin[1];
                }
            } else {
                // With an aim key held only the opening step is taken, and every preview point
                // collapses onto the positions after that step, so no segments are drawn until the
                // keys are released.
                if (ball > 0) {
                    cueOrigin[0] = Obstacles.positions[ball][0];
                    cueOrigin[1] = Obstacles.positions[ball][1];
                    focusPos[0] = Obstacles.positions[ball][0];
                    focusPos[1] = Obstacles.positions[ball][1];
                    secondStepFix[0] = Obstacles.positions[ball][0];
                    secondStepFix[1] = Obstacles.positions[ball][1];
                }
                firstStep[0] = basePos[0];
                firstStep[1] = basePos[1];
                firstStepFix[0] = basePos[0];
                firstStepFix[1] = basePos[1];
            }
            // The second swapState returns to the play state, then the cue ball's saved position
            // and velocity are written back.
            state.swapState();
            Obstacles.positions[0][0] = savedPos[0];
            Obstacles.positions[0][1] = savedPos[1];
            Obstacles.velocities[0][0] = savedDir[0];
            Obstacles.velocities[0][1] = savedDir[1];

            // The index from the first step is kept, negative when no other ball was reached.
            cameraLock = ball;
        }

    }

}
