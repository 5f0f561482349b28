/*
 * Runs one frame of a pool game's screen logic: it turns key events into actions for the current
 * game state, advances a fade transition, and then runs the per-state game logic. update() works
 * in three passes. First, a labelled key block handles overlay, menu and navigation keys, plus
 * press-step adjustments to aim speed, spin and power. Second, the transition fade is advanced;
 * when it is idle and no overlay is shown, a large state switch handles aiming, spin, power,
 * camera following, cue-ball placement, nomination and end-of-frame flow. Most state lives in
 * static fields of PoolGame and GameRules, which this class reads and changes directly.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import javax.microedition.lcdui.Image;

import unnamed.Input;
import unnamed.Listener;
import unnamed.Rect;
import unnamed.Screens;

/**
 * The camera and table buffers, scroll limits and direction vectors are static, so every instance
 * of this screen shares them; only the blink timer, its period and the last focus index belong to
 * each instance.
 */
public final class GameFlowScreen extends PoolGame implements Listener {
    /**
     * Milliseconds counted toward the next blinkOn toggle; each toggle keeps the overshoot, so the
     * blink rate does not drift with frame timing.
     */
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    /**
     * Flipped each time blinkTimer passes blinkPeriod, so with the default period it spends 500 ms
     * in each phase.
     */
    private static boolean blinkOn = false;
    private static Image background;
    private static String[] cameraPaths;
    private static String[] cushionPaths;
    private static String[] rules;
    private static byte[][] tileData;
    private static boolean active = false;
    /**
     * Counters for key 2 and key 4 presses while aiming; a key-9 press resets both to zero.
     */
    private static int pressCountUp = 0;
    private static int pressCountDown = 0;
    /**
     * Aim rotation rates in 16.16 fixed point, indexed by PoolGame.aimSpeedIndex, which state 2
     * keeps within 0..3; the values run from 64/65536 up to 16384/65536, which is 0.25.
     */
    private static int[] powerSteps = {64, 256, 2048, 16384};
    private static int delayTimer = 0;
    private int lastIndex2 = 0;
    private static boolean paused = false;
    /**
     * While above zero, each update zeroes that frame's time deltas and counts down by one, so
     * timers, motion and the fade hold still for that many frames.
     */
    private static int redrawPending = 0;
    /**
     * Direction vectors with two components, used to move the placed cue ball in state 10 and to
     * pick balls with findNominated in states 9 and 13; they are only read in this method.
     */
    private static int[] forwardDir = new int[2];
    private static int[] sideDir = new int[2];
    private static int[] offsetVec = new int[2];
    private static int[][] groupTable;
    private static int scrollPos;
    private static int scrollRange;
    private static int scrollOrigin;
    private static int[] cameraIndices;
    private static int[] cameraTargets;
    private static int[] angles;
    private static int[] cueBallPos;
    private static int[] bounds;
    private static boolean fireHeld;
    private static boolean pauseHeld;
    /**
     * Tested at the end of update together with the ball and state checks before the prediction is
     * refreshed; the aim, spin and power code in this method clears it.
     */
    private static boolean dirty;
    private static int[][] cameraOffsets;
    /**
     * Set when the scroll keys or cue-ball placement keys are held, so another part of the program
     * knows the view changed.
     */
    public static boolean needsRedraw;

    /**
     * Callers need not check the suspend flag first, because the method returns at once when the
     * application is suspended. break keys leaves only the key block, so the release handling, the
     * fade and the state logic below it still run in that frame.
     */
    public final void update() {
        if (Application.suspended) {
            return;
        }
        // Drops the cached background image once no overlay remains.
        if (background != null && PoolGame.overlay == null) {
            background = null;
        }
        keys: {
            // While an overlay is up, it takes all keys: key 65536 closes it and re-enters the
            // current state, and any other key goes to the overlay before Input.clear() empties
            // the input, so the state logic below does not see it.
            if (PoolGame.overlayActive) {
                if (Input.isPressed(65536)) {
                    PoolGame.overlayActive = false;
                    reenterState(PoolGame.stateManager.state);
                } else {
                    PoolGame.overlay.update();
                    Input.clear();
                }
            } else {
                // Handles menu and navigation keys for each state; the press-step tuning after
                // this switch runs only when no case leaves with break keys.
                switch (PoolGame.stateManager.state) {
                    case 0:
                        if (Input.isPressed(16)) {
                            PoolGame.cameraMode = 0;
                            if (GameRules.mode == 0) {
                                PoolGame.gotoState(21);
                                break;
                            }
                            PoolGame.gotoState(1);
                        }
                        break;
                    // State 2 counts presses of keys 2 and 4 and then falls into the key handling
                    // it shares with states 3 and 4.
                    case 2:
                        if (Input.isPressed(2)) {
                            pressCountUp++;
                        }
                        if (Input.isPressed(4)) {
                            pressCountDown++;
                        }
                        if (Input.isPressed(9)) {
                            pressCountUp = 0;
                            pressCountDown = 0;
                        }
                        // falls through to the shared aim/spin/power keys
                    case 3:
                    case 4:
                        // Key 32768 opens state 8, where the camera-row code below runs.
                        if (Input.isPressed(32768)) {
                            PoolGame.gotoState(8);
                            break keys;
                        }
                        // Key 65536 steps back. From state 2 it returns to ball placement (state
                        // 10) when the cue ball is in hand, except for match type 4, and otherwise
                        // to the main menu. From states 3 and 4 it moves back one state, so state
                        // 4 goes to 3 and state 3 goes to 2.
                        if (Input.isPressed(65536)) {
                            if (PoolGame.stateManager.state == 2) {
                                if (MatchConfig.type != 4 && GameRules.ballInHand) {
                                    PoolGame.gotoState(10);
                                    break keys;
                                }
                                returnToMainMenu();
                                break keys;
                            }
                            if (PoolGame.stateManager.state > 2 && PoolGame.stateManager.state < 5) {
                                PoolGame.gotoState(PoolGame.stateManager.state - 1);
                            }
                            break keys;
                        }
                        break;
                    case 6:
                        // Match type 3 ignores key 65536 here, and no message is dismissed when
                        // the queue is empty.
                        if (MatchConfig.type != 3 && PoolGame.messages.size() > 0) {
                            if (Input.isPressed(65536)) {
                                dismissMessage();
                            }
                        }
                        break;
                    case 7:
                        // A replay is finished early only when its recorded length is not zero.
                        if (Input.isPressed(32768) && GameRules.replayLength != 0) {
                            PoolGame.finishReplay();
                        }
                        break;
                    case 8:
                        // Leaving state 8 with key 32768 or key 16 goes back to the state stored
                        // as previousState; key 65536 leaves to the main menu.
                        if (Input.isPressed(32768) || Input.isPressed(16)) {
                            PoolGame.gotoState(PoolGame.stateManager.previousState);
                            break keys;
                        }
                        if (Input.isPressed(65536)) {
                            returnToMainMenu();
                            break keys;
                        }
                        break;
                    case 9:
                        // Each key asks findNominated for the next ball from the current one,
                        // along sideDir or forwardDir; the boolean picks which way along that
                        // vector to search.
                        if (Input.isPressed(2)) {
                            PoolGame.selectedBall = findNominated(PoolGame.selectedBall, sideDir, false);
                            break;
                        }
                        if (Input.isPressed(4)) {
                            PoolGame.selectedBall = findNominated(PoolGame.selectedBall, sideDir, true);
                            break;
                        }
                        if (Input.isPressed(1)) {
                            PoolGame.selectedBall = findNominated(PoolGame.selectedBall, forwardDir, false);
                            break;
                        }
                        if (Input.isPressed(8)) {
                            PoolGame.selectedBall = findNominated(PoolGame.selectedBall, forwardDir, true);
                        }
                        break;
                    case 10:
                        if (Input.isPressed(32768)) {
                            PoolGame.gotoState(8);
                            break keys;
                        }
                        if (Input.isPressed(65536)) {
                            returnToMainMenu();
                            break keys;
                        }
                        break;
                    case 12:
                        if (Input.isPressed(65536) && PoolGame.messages.size() > 0) {
                            dismissMessage();
                        }
                        break;
                    case 13:
                        if (Input.isPressed(2)) {
                            // A result of 0 is thrown away, so the nomination stays the same when
                            // no ball lies in that direction. The console line prints the value
                            // before it is changed.
                            int ball = findNominated(GameRules.nominatedBall, sideDir, false);
                            if (ball != 0) {
                                System.out.println("nominatedBall - " + GameRules.nominatedBall);
                                GameRules.nominatedBall = ball;
                            }
                            break;
                        }
                        if (Input.isPressed(4)) {
                            int ball = findNominated(GameRules.nominatedBall, sideDir, true);
                            if (ball != 0) {
                                System.out.println("nominatedBall - " + GameRules.nominatedBall);
                                GameRules.nominatedBall = ball;
                            }
                            break;
                        }
                        if (Input.isPressed(1)) {
                            int ball = findNominated(GameRules.nominatedBall, forwardDir, false);
                            if (ball != 0) {
                                System.out.println("nominatedBall - " + GameRules.nominatedBall);
                                GameRules.nominatedBall = ball;
                            }
                            break;
                        }
                        if (Input.isPressed(8)) {
                            int ball = findNominated(GameRules.nominatedBall, forwardDir, true);
                            if (ball != 0) {
                                System.out.println("nominatedBall - " + GameRules.nominatedBall);
                                GameRules.nominatedBall = ball;
                            }
                            break;
                        }
                        // Key 16 confirms the ball and goes on to pocket choice in state 14; key
                        // 65536 goes back to the power state 4.
                        if (Input.isPressed(16)) {
                            PoolGame.gotoState(14);
                            break;
                        }
                        if (Input.isPressed(65536)) {
                            PoolGame.gotoState(4);
                        }
                        break;
                    case 14:
                        // Pocket indices 0..5 pair up as 0-1, 2-3 and 4-5. Key 2 moves an odd
                        // index down by one, key 4 moves an even index up by one, and keys 1 and 8
                        // step by two between pairs. For example, from pocket 3 key 1 gives 1, key
                        // 8 gives 5, and key 2 gives 2.
                        if (Input.isPressed(2) && GameRules.nominatedPocket % 2 != 0) {
                            GameRules.nominatedPocket = GameRules.nominatedPocket - 1 < 0 ? 0
                                    : GameRules.nominatedPocket - 1 > 4 ? 4 : GameRules.nominatedPocket - 1;
                        }
                        if (Input.isPressed(4) && GameRules.nominatedPocket % 2 == 0) {
                            GameRules.nominatedPocket = GameRules.nominatedPocket + 1 <= 0 ? 1
                                    : GameRules.nominatedPocket + 1 > 5 ? 5 : GameRules.nominatedPocket + 1;
                        }
                        if (Input.isPressed(1) && GameRules.nominatedPocket > 1) {
                            GameRules.nominatedPocket = GameRules.nominatedPocket - 2 < 0 ? 0
                                    : GameRules.nominatedPocket - 2 > 3 ? 3 : GameRules.nominatedPocket - 2;
                        }
                        if (Input.isPressed(8) && GameRules.nominatedPocket < 4) {
                            GameRules.nominatedPocket = GameRules.nominatedPocket + 2 < 2 ? 2
                                    : GameRules.nominatedPocket + 2 > 5 ? 5 : GameRules.nominatedPocket + 2;
                        }
                        // Confirming the pocket clears ball in hand and saves a state snapshot
                        // before the shot state 5, so states 1, 3 and 4 of GameRules.mode can
                        // later restore from it in state 6.
                        if (Input.isPressed(16)) {
                            GameRules.ballInHand = false;
                            PoolGame.savedState = PoolGame.stateManager.save();
                            PoolGame.gotoState(5);
                            break;
                        }
                        if (Input.isPressed(65536)) {
                            // When the nominated ball is 8 in game type 0, ball choice is skipped,
                            // so going back returns to power (state 4) rather than to state 13.
                            if (PoolGame.gameType == 0 && GameRules.nominatedBall == 8) {
                                PoolGame.gotoState(4);
                                break;
                            }
                            PoolGame.gotoState(13);
                        }
                        break;
                    case 15:
                        // The key mask 32784 is 32768 plus 16, the two bits that other states test
                        // one at a time.
                        if (Input.isPressed(32784)) {
                            PoolGame.statusText = "";
                            PoolGame.gotoState(PoolGame.returnState);
                        }
                        if (Input.isPressed(65536)) {
                            returnToMainMenu();
                            break keys;
                        }
                        break;
                    case 17:
                        if (Input.isPressed(32784)) {
                            PoolGame.statusText = "";
                            PoolGame.gotoState(6);
                        }
                        if (Input.isPressed(65536) && PoolGame.messages.size() > 0) {
                            dismissMessage();
                            break keys;
                        }
                        break;
                    case 19:
                        if (Input.isPressed(1)) {
                            // The frame target moves by one and is clamped to the range from 2 to
                            // GameRules.maxFrames for the current game type; with a maximum of 9,
                            // target 9 stays 9 on key 1, and target 2 stays 2 on key 8.
                            GameRules.frameTarget = GameRules.frameTarget + 1 < 2 ? 2
                                    : GameRules.frameTarget + 1 > GameRules.maxFrames(PoolGame.gameType)
                                    ? GameRules.maxFrames(PoolGame.gameType) : GameRules.frameTarget + 1;
                        }
                        if (Input.isPressed(8)) {
                            GameRules.frameTarget = GameRules.frameTarget - 1 < 2 ? 2
                                    : GameRules.frameTarget - 1 > GameRules.maxFrames(PoolGame.gameType)
                                    ? GameRules.maxFrames(PoolGame.gameType) : GameRules.frameTarget - 1;
                        }
                        break;
                    case 21:
                        if (Input.isPressed(16)) {
                            PoolGame.gotoState(1);
                        }
                        break;
                    default:
                        break;
                }
                // camera menu: row 0 is the preset, row 1 cycles through the 14 camera modes
                if (PoolGame.stateManager.state == 8 && PoolGame.transitionMode == 0) {
                    // Camera modes wrap within 1..14; for example, 14 plus one press of key 2
                    // becomes 15, and the second loop takes it to 1.
                    if (Input.isPressed(2) && PoolGame.cameraRow == 1) {
                        PoolGame.cameraMode++;
                        while (PoolGame.cameraMode <= 0) {
                            PoolGame.cameraMode += 14;
                        }
                        while (PoolGame.cameraMode > 14) {
                            PoolGame.cameraMode -= 14;
                        }
                    }
                    if (Input.isPressed(4) && PoolGame.cameraRow == 1) {
                        PoolGame.cameraMode--;
                        while (PoolGame.cameraMode <= 0) {
                            PoolGame.cameraMode += 14;
                        }
                        while (PoolGame.cameraMode > 14) {
                            PoolGame.cameraMode -= 14;
                        }
                    }
                    // Moving up to row 0 saves the current row-1 mode and sets mode 0. When
                    // MatchConfig.cameraReset is set, the state clock is zeroed and the camera is
                    // refreshed at once.
                    if (Input.isPressed(1) && PoolGame.cameraRow == 1) {
                        PoolGame.cameraRow = 0;
                        PoolGame.savedCameraMode = PoolGame.cameraMode;
                        PoolGame.cameraMode = 0;
                        if (MatchConfig.cameraReset) {
                            PoolGame.stateManager.stateTime = 0;
                            updateCamera();
                        }
                    }
                    // Key 8 on row 0 goes back to row 1 and its saved mode. On row 1 it asks
                    // pickBestCamera for a mode between 1 and 14 and keeps the current one when
                    // the answer is 0.
                    if (Input.isPressed(8)) {
                        if (PoolGame.cameraRow == 0) {
                            PoolGame.cameraRow++;
                            PoolGame.cameraMode = PoolGame.savedCameraMode;
                            if (MatchConfig.cameraReset) {
                                PoolGame.stateManager.stateTime = 0;
                                updateCamera();
                            }
                        } else if (PoolGame.cameraRow == 1) {
                            // Modes 1 and 14 are passed as the limits of the search.
                            int next = pickBestCamera(1, 14);
                            if (next != 0) {
                                PoolGame.cameraMode = next;
                            }
                        }
                    }
                }
                if (PoolGame.transitionMode == 0) {
                    if (PoolGame.stateManager.state == 2) {
                        // Key 8 lowers and key 1 raises the aim speed index, within 0..3 to match
                        // the four powerSteps entries.
                        if (Input.isPressed(8) && PoolGame.aimSpeedIndex > 0) {
                            PoolGame.aimSpeedIndex--;
                        }
                        if (Input.isPressed(1) && PoolGame.aimSpeedIndex < 3) {
                            PoolGame.aimSpeedIndex++;
                        }
                    }
                    if (PoolGame.stateManager.state == 3) {
                        // Each press moves spin by 11946, about 0.18 of full range in 16.16 fixed
                        // point; quantize snaps it again when the key is released.
                        if (Input.isPressed(8)) {
                            PoolGame.spinY -= 11946;
                        }
                        if (Input.isPressed(1)) {
                            PoolGame.spinY += 11946;
                        }
                        if (Input.isPressed(2)) {
                            PoolGame.spinX -= 11946;
                        }
                        if (Input.isPressed(4)) {
                            PoolGame.spinX += 11946;
                        }
                    }
                    // Power changes in steps of 512 per press only under manual control; otherwise
                    // the automatic swing in state 4 sets it.
                    if (PoolGame.stateManager.state == 4 && PoolGame.stateManager.manualControl()) {
                        if (Input.isPressed(8)) {
                            PoolGame.power -= 512;
                        }
                        if (Input.isPressed(1)) {
                            PoolGame.power += 512;
                        }
                    }
                }
            }
        }
        // Release handling sits outside the key block, so a break keys exit does not skip it; each
        // release snaps the changed value and clears dirty.
        if (PoolGame.transitionMode == 0) {
            if (PoolGame.stateManager.state == 3) {
                if (Input.isReleased(8)) {
                    PoolGame.spinY = quantize(PoolGame.spinY, 3);
                    dirty = false;
                }
                if (Input.isReleased(1)) {
                    PoolGame.spinY = quantize(PoolGame.spinY, 3);
                    dirty = false;
                }
                if (Input.isReleased(2)) {
                    PoolGame.spinX = quantize(PoolGame.spinX, 3);
                    dirty = false;
                }
                if (Input.isReleased(4)) {
                    PoolGame.spinX = quantize(PoolGame.spinX, 3);
                    dirty = false;
                }
            }
            if (PoolGame.stateManager.state == 4) {
                // Power is snapped with quantize and 28 when key 9 is released under manual
                // control.
                if (Input.isReleased(9) && PoolGame.stateManager.manualControl()) {
                    PoolGame.power = quantize(PoolGame.power, 28);
                    dirty = false;
                }
            }
        }
        // Both flags are true only while the key is held and the state manager reports manual
        // control.
        fireHeld = Input.isHeld(1) && PoolGame.stateManager.manualControl();
        pauseHeld = Input.isHeld(8) && PoolGame.stateManager.manualControl();
        // Zeroing both deltas here comes before every use of them below, so the fade, the timers
        // and motion all hold still in such a frame.
        if (redrawPending > 0) {
            Application.deltaMs = 0;
            Application.deltaFixed = 0;
            redrawPending--;
        }
        // The fade clock is clamped to 0..16384, and the alpha is the clock times 4.0 in 16.16
        // fixed point, so the alpha reaches 65536 when the clock reaches 16384. With deltaFixed
        // 4096, the fade takes four frames.
        if (PoolGame.transitionMode != 0) {
            PoolGame.transitionTime = PoolGame.transitionTime + Application.deltaFixed < 0 ? 0
                    : PoolGame.transitionTime + Application.deltaFixed > 16384 ? 16384
                    : PoolGame.transitionTime + Application.deltaFixed;
            // Mode 1 ramps the alpha up from 0 to 65536. The XOR test on bit 27 picks truncation
            // toward zero for negative products.
            if (PoolGame.transitionMode == 1) {
                PoolGame.transitionAlpha = ((PoolGame.transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-PoolGame.transitionTime * 262144L >> 16)
                        : (int) (PoolGame.transitionTime * 262144L >> 16);
            } else {
                // Other modes ramp down from 65536 to 0.
                PoolGame.transitionAlpha = 65536 - (((PoolGame.transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-PoolGame.transitionTime * 262144L >> 16)
                        : (int) (PoolGame.transitionTime * 262144L >> 16));
            }
            // At the end of the fade the clock is reset. Mode 2 then enters the target state it
            // was fading out to, while mode 1 simply ends the transition.
            if (PoolGame.transitionTime >= 16384) {
                PoolGame.transitionTime = 0;
                if (PoolGame.transitionMode == 2) {
                    PoolGame.stateManager.setState(PoolGame.targetState);
                } else {
                    PoolGame.transitionMode = 0;
                }
            }
        } else {
            PoolGame.transitionAlpha = 65536;
        }
        // With an overlay shown, the blink, delay timer, state logic, tick and prediction are all
        // skipped; the fade above still advances.
        if (PoolGame.overlayActive) {
            return;
        }
        // Example: with deltaMs 120, after five frames blinkTimer is 600, which is over 500, so
        // blinkOn flips and the timer keeps 100.
        blinkTimer += Application.deltaMs;
        if (blinkTimer > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimer -= blinkPeriod;
        }
        // The delay timer counts down in milliseconds and may go negative; states 5 and 7 treat a
        // negative value as expired.
        delayTimer -= Application.deltaMs;
        int dt = Application.deltaFixed;
        // Per-state game logic runs only when no fade is in progress.
        if (PoolGame.transitionMode == 0) {
            switch (PoolGame.stateManager.state) {
                // State 1 drives the rules until the balls stop. Then, unless the game is over, it
                // waits until the state clock passes 131072 (2.0 in 16.16), or until
                // Screens.current() returns -1, before it either advances within the same turn or
                // begins the current player's turn.
                case 1:
                    GameRules.update();
                    if (GameRules.ballsStopped && !GameRules.gameOver) {
                        if (PoolGame.stateManager.stateTime <= 131072 && Screens.current() != -1) {
                            break;
                        }
                        if (GameRules.turnContinues) {
                            PoolGame.stateManager.advance();
                            break;
                        }
                        GameRules.beginTurn(GameRules.currentPlayer);
                        break;
                    }
                    // Key 16 starts the shot early: with the ball in hand it goes to placement in
                    // state 10, otherwise to aiming in state 2.
                    if (Input.isPressed(16)) {
                        if (GameRules.ballInHand) {
                            PoolGame.gotoState(10);
                            break;
                        }
                        PoolGame.gotoState(2);
                    }
                    break;
                case 2:
                    // The aim turns by dt times the chosen rate in 16.16; for example, dt 1000 at
                    // rate 2048 gives 1000*2048>>16 = 31 angle units per frame.
                    if (Input.isHeld(2)) {
                        PoolGame.aimAngle += ((dt ^ powerSteps[PoolGame.aimSpeedIndex]) & 0x8000000) != 0
                                ? -(int) ((long) -dt * powerSteps[PoolGame.aimSpeedIndex] >> 16)
                                : (int) ((long) dt * powerSteps[PoolGame.aimSpeedIndex] >> 16);
                        dirty = false;
                    }
                    if (Input.isHeld(4)) {
                        PoolGame.aimAngle -= ((dt ^ powerSteps[PoolGame.aimSpeedIndex]) & 0x8000000) != 0
                                ? -(int) ((long) -dt * powerSteps[PoolGame.aimSpeedIndex] >> 16)
                                : (int) ((long) dt * powerSteps[PoolGame.aimSpeedIndex] >> 16);
                        dirty = false;
                    }
                    // The angle wraps with a period of 65537, so it stays within 0..65536; for
                    // example, -10 becomes 65527.
                    while (PoolGame.aimAngle < 0) {
                        PoolGame.aimAngle += 65537;
                    }
                    while (PoolGame.aimAngle > 65536) {
                        PoolGame.aimAngle -= 65537;
                    }
                    if (Input.isPressed(16)) {
                        PoolGame.gotoState(3);
                    }
                    break;
                case 3:
                    {
                        // Held keys move spin by dt itself, because dt times 65536 shifted right
                        // by 16 returns dt.
                        if (Input.isHeld(2)) {
                            PoolGame.spinX -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if (Input.isHeld(4)) {
                            PoolGame.spinX += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if (Input.isHeld(1)) {
                            PoolGame.spinY += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if (Input.isHeld(8)) {
                            PoolGame.spinY -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        // Each axis is clamped to ±65536 before the diamond test below.
                        PoolGame.spinX = PoolGame.spinX < -65536 ? -65536 : PoolGame.spinX > 65536 ? 65536 : PoolGame.spinX;
                        PoolGame.spinY = PoolGame.spinY < -65536 ? -65536 : PoolGame.spinY > 65536 ? 65536 : PoolGame.spinY;
                        int absX = PoolGame.spinX < 0 ? -PoolGame.spinX : PoolGame.spinX;
                        int absY = PoolGame.spinY < 0 ? -PoolGame.spinY : PoolGame.spinY;
                        // keep the spin point inside the diamond |x| + |y| <= 1
                        if (absX + absY > 65536) {
                            // The larger axis is kept and the other is shrunk to fit. Example: x
                            // 50000 and y 30000 add up to 80000, which is over 65536, so y becomes
                            // 65536 - 50000 = 15536 with its sign kept.
                            if (absX > absY) {
                                PoolGame.spinY = (PoolGame.spinY > 0 ? 1 : PoolGame.spinY < 0 ? -1 : 0) * (65536 - absX);
                            } else {
                                PoolGame.spinX = (PoolGame.spinX > 0 ? 1 : PoolGame.spinX < 0 ? -1 : 0) * (65536 - absY);
                            }
                        }
                        if (Input.isPressed(16)) {
                            PoolGame.gotoState(4);
                        }
                        break;
                    }
                case 4:
                    {
                        int powerDt = Application.deltaFixed;
                        // Key 16 fires. The shot direction comes from the aim angle, and power and
                        // spin are snapped with quantize, all before strike uses them.
                        if (Input.isPressed(16)) {
                            PoolGame.prepareShot();
                            // The aim angle is shifted left by 8 bits for FixedMath.sin; the
                            // second component adds 4194304 to it, a quarter of the 65536<<8 span.
                            PoolGame.shotDir[0] = -com.dorbeno.j2me.lib.sys.FixedMath.sin(PoolGame.aimAngle << 8);
                            PoolGame.shotDir[1] = com.dorbeno.j2me.lib.sys.FixedMath.sin((PoolGame.aimAngle << 8) + 4194304);
                            PoolGame.power = quantize(PoolGame.power, 28);
                            PoolGame.spinX = quantize(PoolGame.spinX, 3);
                            PoolGame.spinY = quantize(PoolGame.spinY, 3);
                            // When no nomination is needed, ball in hand is cleared and a snapshot
                            // is saved before the strike. When a nomination is needed, this is
                            // done later, on confirming the pocket in state 14.
                            if (!GameRules.mustNominate(PoolGame.activePlayer)) {
                                GameRules.ballInHand = false;
                                PoolGame.savedState = PoolGame.stateManager.save();
                            }
                            PoolGame.stateManager.strike(PoolGame.shotDir, PoolGame.power, PoolGame.spinX, PoolGame.spinY);
                            // For a shot that needs a nomination, the defaults are set: ball 8 for
                            // game type 0, which goes straight to pocket choice, or otherwise
                            // defaultNomination(0) with ball choice in state 13. The pocket starts
                            // at index 0 and the camera at mode 0.
                            if (GameRules.mustNominate(PoolGame.activePlayer)) {
                                if (PoolGame.gameType == 0) {
                                    GameRules.nominatedBall = 8;
                                } else {
                                    GameRules.nominatedBall = defaultNomination(0);
                                }
                                GameRules.nominatedPocket = 0;
                                PoolGame.cameraMode = 0;
                                if (PoolGame.gameType == 0 && GameRules.nominatedBall == 8) {
                                    PoolGame.gotoState(14);
                                    break;
                                }
                                PoolGame.gotoState(13);
                                break;
                            }
                            // Both nominations are set to -1 when the shot needs none.
                            GameRules.nominatedPocket = -1;
                            GameRules.nominatedBall = -1;
                            PoolGame.gotoState(5);
                            break;
                        }
                        int newPower;
                        // In automatic mode the power change is dt times 4*power in 16.16, so it
                        // grows and shrinks in proportion to power. Example: with power 32768 and
                        // dt 4096, the step is 4096*131072>>16 = 8192.
                        if (!PoolGame.stateManager.manualControl()) {
                            // power bar swings up and down on its own
                            if (!PoolGame.powerRising) {
                                // Falling power turns to rising once it reaches 6553, about 0.1.
                                // This path breaks straight after the subtraction, so the clamp at
                                // the end of the case is skipped.
                                if ((PoolGame.power -= ((powerDt ^ (((0x40000 ^ PoolGame.power) & 0x8000000) != 0
                                        ? -(int) (-262144L * PoolGame.power >> 16)
                                        : (int) (262144L * PoolGame.power >> 16))) & 0x8000000) != 0
                                        ? -(int) ((long) -powerDt * (((0x40000 ^ PoolGame.power) & 0x8000000) != 0
                                        ? -(int) (-262144L * PoolGame.power >> 16) : (int) (262144L * PoolGame.power >> 16)) >> 16)
                                        : (int) ((long) powerDt * (((0x40000 ^ PoolGame.power) & 0x8000000) != 0
                                        ? -(int) (-262144L * PoolGame.power >> 16) : (int) (262144L * PoolGame.power >> 16)) >> 16)) <= 6553) {
                                    PoolGame.powerRising = true;
                                }
                                break;
                            }
                            if ((PoolGame.power += ((powerDt ^ (((0x40000 ^ PoolGame.power) & 0x8000000) != 0
                                    ? -(int) (-262144L * PoolGame.power >> 16)
                                    : (int) (262144L * PoolGame.power >> 16))) & 0x8000000) != 0
                                    ? -(int) ((long) -powerDt * (((0x40000 ^ PoolGame.power) & 0x8000000) != 0
                                    ? -(int) (-262144L * PoolGame.power >> 16) : (int) (262144L * PoolGame.power >> 16)) >> 16)
                                    : (int) ((long) powerDt * (((0x40000 ^ PoolGame.power) & 0x8000000) != 0
                                    ? -(int) (-262144L * PoolGame.power >> 16) : (int) (262144L * PoolGame.power >> 16)) >> 16)) < 65536) {
                                break;
                            }
                            // Rising power that reaches 65536 or more is set to exactly 65536 and
                            // turns to falling.
                            PoolGame.powerRising = false;
                            newPower = 65536;
                        } else {
                            // Under manual control, held keys 1 and 8 change power by half of dt
                            // (32768 is 0.5), and then power is clamped to 0..65536.
                            if (Input.isHeld(1)) {
                                PoolGame.power += ((powerDt ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -powerDt << 15 >> 16)
                                        : (int) ((long) powerDt << 15 >> 16);
                            }
                            if (Input.isHeld(8)) {
                                PoolGame.power -= ((powerDt ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -powerDt << 15 >> 16)
                                        : (int) ((long) powerDt << 15 >> 16);
                            }
                            newPower = PoolGame.power < 0 ? 0 : PoolGame.power > 65536 ? 65536 : PoolGame.power;
                        }
                        PoolGame.power = newPower;
                        break;
                    }
                case 5:
                case 7:
                    {
                        // States 5 and 7 keep the current camera until the delay timer expires or
                        // the paused flag is set.
                        if (delayTimer >= 0 && !paused) {
                            break;
                        }
                        // When FixedMath.countBits finds at least 5 bits set in
                        // GameRules.movingMask, camera mode 8 is used and held for 4000 ms.
                        if (com.dorbeno.j2me.lib.sys.FixedMath.countBits(GameRules.movingMask) >= 5) {
                            PoolGame.cameraMode = 8;
                            delayTimer = 4000;
                            break;
                        }
                        // lastIndex2 records the focus ball index whenever it changes.
                        int focus = PoolGame.stateManager.focusBallIndex();
                        if (focus != lastIndex2) {
                            lastIndex2 = focus;
                        }
                        unnamed.Camera.project(PoolGame.screenPos, GameRules.ballPos[focus]);
                        // Projected coordinates are 16.16 and are turned into whole pixels
                        // rounding toward zero; for example, -98304 becomes -1, not -2.
                        int screenX = PoolGame.screenPos[0] < 0 ? -(-PoolGame.screenPos[0] >> 16) : PoolGame.screenPos[0] >> 16;
                        int screenY = PoolGame.screenPos[1] < 0 ? -(-PoolGame.screenPos[1] >> 16) : PoolGame.screenPos[1] >> 16;
                        // The ball counts as on screen only with a 32-pixel margin on the left and
                        // right and none at the top or bottom.
                        boolean onScreen = screenX > 32 && screenX < PoolGame.screenWidth - 32 && screenY > 0
                                && screenY < PoolGame.screenHeight;
                        if (!paused && onScreen) {
                            break;
                        }
                        // When the ball has left that area or paused was set, the flag is cleared,
                        // cameraModeFor picks a camera for the focus ball, and it is held for 1000
                        // ms.
                        paused = false;
                        PoolGame.cameraMode = cameraModeFor(focus);
                        delayTimer = 1000;
                        break;
                    }
                case 6:
                    // At match type 3, key 32784 ends the match. A finished game goes to the
                    // result state 12. Otherwise GameRules.mode chooses where play continues.
                    if (Input.isPressed(32784)) {
                        if (MatchConfig.type == 3) {
                            finishMatch();
                        } else if (GameRules.gameOver) {
                            PoolGame.gotoState(12);
                        } else {
                            switch (GameRules.mode) {
                                case 0:
                                case 2:
                                    {
                                        PoolGame.statusText = "";
                                        // The state goes to 18 when a notice is pending and to 1
                                        // otherwise. Game types 3, 4 and 5 then ask for a second
                                        // target: 20 when the current player is the leader and
                                        // more than 2 frames are to be played, and 1 otherwise.
                                        if (GameRules.pendingNotice) {
                                            PoolGame.gotoState(18);
                                        } else {
                                            PoolGame.gotoState(1);
                                        }
                                        if (PoolGame.gameType != 4 && PoolGame.gameType != 5 && PoolGame.gameType != 3) {
                                            break;
                                        }
                                        int leader = GameRules.leader();
                                        if (GameRules.currentPlayer == leader && GameRules.frameTarget > 2) {
                                            PoolGame.gotoState(20);
                                            break;
                                        }
                                        PoolGame.gotoState(1);
                                        break;
                                    }
                                case 1:
                                    // Mode 1 rolls the table back to the saved snapshot and
                                    // returns to ball selection in state 9.
                                    PoolGame.stateManager.restore(PoolGame.savedState);
                                    PoolGame.gotoState(9);
                                    break;
                                case 3:
                                case 4:
                                    {
                                        // gameType is read before the restore and written back
                                        // after it, so the snapshot cannot change the game type.
                                        int type = PoolGame.gameType;
                                        PoolGame.stateManager.restore(PoolGame.savedState);
                                        PoolGame.gameType = type;
                                        PoolGame.gotoState(1);
                                        break;
                                    }
                                default:
                                    PoolGame.gotoState(1);
                                    break;
                            }
                        }
                    }
                    // In mode 0, play moves on by itself once the balls have stopped, the result
                    // is not held, the game is not over and the match type is not 3. This happens
                    // after 163840 (2.5 in 16.16) of state time, or at once when Screens.current()
                    // returns -1.
                    if (GameRules.mode == 0 && PoolGame.transitionMode == 0
                            && (PoolGame.stateManager.stateTime > 163840 || Screens.current() == -1)
                            && GameRules.ballsStopped && !GameRules.holdResult && !GameRules.gameOver
                            && MatchConfig.type != 3) {
                        PoolGame.stateManager.advance();
                    }
                    break;
                case 8:
                    // Scrolling works only in camera mode 0, moving 8 units per frame while a key
                    // is held. The position is clamped to [-scrollRange - scrollOrigin,
                    // scrollRange - scrollOrigin]; for example, range 100 and origin 20 give
                    // -120..80.
                    if (PoolGame.cameraMode == 0) {
                        if (Input.isHeld(2)) {
                            scrollPos += 8;
                            needsRedraw = true;
                        }
                        if (Input.isHeld(4)) {
                            scrollPos -= 8;
                            needsRedraw = true;
                        }
                        scrollTo(scrollPos = scrollPos < -scrollRange - scrollOrigin ? -scrollRange - scrollOrigin
                                : scrollPos > scrollRange - scrollOrigin ? scrollRange - scrollOrigin : scrollPos, true);
                    }
                    break;
                case 9:
                    if (Input.isPressed(16)) {
                        PoolGame.gotoState(10);
                    }
                    break;
                case 10:
                    {
                        int moveDt = Application.deltaFixed;
                        // The selected ball's bit is set in placedMask, and its height is set to
                        // the ball radius on each frame of placement.
                        GameRules.placedMask |= 1 << PoolGame.selectedBall;
                        GameRules.ballPos[PoolGame.selectedBall][2] = Table.ballRadius;
                        int sideStep = 0;
                        int forwardStep = 0;
                        // Held keys move the ball by dt times 10.0 (655360 in 16.16) along the
                        // side and forward axes; opposite keys held together cancel each other.
                        if (Input.isHeld(2)) {
                            sideStep = 0 + (((moveDt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-moveDt * 655360L >> 16)
                                    : (int) (moveDt * 655360L >> 16));
                            needsRedraw = true;
                        }
                        if (Input.isHeld(4)) {
                            sideStep -= ((moveDt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-moveDt * 655360L >> 16)
                                    : (int) (moveDt * 655360L >> 16);
                            needsRedraw = true;
                        }
                        if (Input.isHeld(1)) {
                            forwardStep = 0 + (((moveDt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-moveDt * 655360L >> 16)
                                    : (int) (moveDt * 655360L >> 16));
                            needsRedraw = true;
                        }
                        if (Input.isHeld(8)) {
                            forwardStep -= ((moveDt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-moveDt * 655360L >> 16)
                                    : (int) (moveDt * 655360L >> 16);
                            needsRedraw = true;
                        }
                        int[] pos = GameRules.ballPos[PoolGame.selectedBall];
                        // The steps are turned into table coordinates by multiplying them with
                        // forwardDir and sideDir in 16.16 fixed point and adding the result to the
                        // ball position.
                        pos[0] = pos[0] + (((forwardDir[0] ^ forwardStep) & 0x8000000) != 0
                                ? -(int) ((long) -forwardDir[0] * forwardStep >> 16) : (int) ((long) forwardDir[0] * forwardStep >> 16));
                        pos[1] = pos[1] + (((forwardDir[1] ^ forwardStep) & 0x8000000) != 0
                                ? -(int) ((long) -forwardDir[1] * forwardStep >> 16) : (int) ((long) forwardDir[1] * forwardStep >> 16));
                        pos[0] = pos[0] + (((sideDir[0] ^ sideStep) & 0x8000000) != 0
                                ? -(int) ((long) -sideDir[0] * sideStep >> 16) : (int) ((long) sideDir[0] * sideStep >> 16));
                        pos[1] = pos[1] + (((sideDir[1] ^ sideStep) & 0x8000000) != 0
                                ? -(int) ((long) -sideDir[1] * sideStep >> 16) : (int) ((long) sideDir[1] * sideStep >> 16));
                        // When placement is limited to the D, the ball is clamped first to the D's
                        // bounding box behind the baulk line. When Rect.length reports a value
                        // over dRadius, the position is rebuilt from dCenter plus offsetVec scaled
                        // by dRadius.
                        if (GameRules.mode != 1 && GameRules.placeInD()) {
                            pos[0] = pos[0] < -Table.dRadius ? -Table.dRadius : pos[0] > Table.dRadius ? Table.dRadius : pos[0];
                            pos[1] = pos[1] < -Table.baulkLine - Table.dRadius ? -Table.baulkLine - Table.dRadius
                                    : pos[1] > -Table.baulkLine ? -Table.baulkLine : pos[1];
                            offsetVec[0] = pos[0] - Table.dCenter[0];
                            offsetVec[1] = pos[1] - Table.dCenter[1];
                            if (Rect.length(offsetVec, offsetVec) > Table.dRadius) {
                                pos[0] = Table.dCenter[0] + (((offsetVec[0] ^ Table.dRadius) & 0x8000000) != 0
                                        ? -(int) ((long) -offsetVec[0] * Table.dRadius >> 16)
                                        : (int) ((long) offsetVec[0] * Table.dRadius >> 16));
                                pos[1] = Table.dCenter[1] + (((offsetVec[1] ^ Table.dRadius) & 0x8000000) != 0
                                        ? -(int) ((long) -offsetVec[1] * Table.dRadius >> 16)
                                        : (int) ((long) offsetVec[1] * Table.dRadius >> 16));
                            }
                        } else if (GameRules.mode != 1 && (PoolGame.stateManager.restrictedPlacement() || !GameRules.freePlacement())) {
                            pos[1] = pos[1] < -Table.halfLength ? -Table.halfLength : pos[1] > -Table.baulkLine ? -Table.baulkLine : pos[1];
                            pos[0] = pos[0] < -Table.halfWidth ? -Table.halfWidth : pos[0] > Table.halfWidth ? Table.halfWidth : pos[0];
                        } else {
                            pos[0] = pos[0] < -Table.halfWidth ? -Table.halfWidth : pos[0] > Table.halfWidth ? Table.halfWidth : pos[0];
                            pos[1] = pos[1] < -Table.halfLength ? -Table.halfLength : pos[1] > Table.halfLength ? Table.halfLength : pos[1];
                        }
                        GameRules.placeBall(GameRules.ballPos[PoolGame.selectedBall], PoolGame.selectedBall);
                        // GameRules.placeBall has already applied the clamped position, so
                        // confirming only moves on: to ball selection in state 9 in mode 1, or to
                        // aiming in state 2 otherwise.
                        if (Input.isPressed(16)) {
                            if (GameRules.mode == 1) {
                                PoolGame.gotoState(9);
                                break;
                            }
                            PoolGame.gotoState(2);
                        }
                        break;
                    }
                case 11:
                    // In modes 3 and 4, key 16 either restarts with a new game of the same type,
                    // offers a retry through state 15 that returns to aiming, or goes straight
                    // back to aiming. menuList is reset on every key-16 press in this state.
                    if (Input.isPressed(16)) {
                        if (GameRules.mode == 3 || GameRules.mode == 4) {
                            if (GameRules.restartOnFail) {
                                int type = PoolGame.gameType;
                                PoolGame.newGame(0);
                                PoolGame.gameType = type;
                            } else if (canRetry()) {
                                PoolGame.returnState = 2;
                                PoolGame.gotoState(15);
                            } else {
                                PoolGame.gotoState(2);
                            }
                        }
                        PoolGame.menuList.reset();
                    }
                    break;
                case 12:
                    // Results accept input only after 65536 (1.0 in 16.16) of state time.
                    if (Input.isPressed(32784) && PoolGame.stateManager.stateTime > 65536) {
                        if (MatchConfig.type == 1) {
                            if (!PoolGame.isLastRound()) {
                                startNextFrame();
                                GameApp.refresh();
                                break;
                            }
                            finishMatch();
                            break;
                        }
                        if (MatchConfig.type == 0) {
                            // Match type 0 is best of frameCount: play goes on until one side
                            // reaches frameCount/2 + 1 wins. For example, frameCount 5 needs 3
                            // wins.
                            if (PoolGame.wins[0] < PoolGame.frameCount / 2 + 1 && PoolGame.wins[1] < PoolGame.frameCount / 2 + 1) {
                                startNextFrame();
                                break;
                            }
                            finishMatch();
                            break;
                        }
                        finishMatch();
                    }
                    break;
                case 16:
                    // States 16, 18, 19 and 20 each wait for key 16. State 16 also needs 65536 of
                    // state time, 19 needs 13107 (about 0.2), and 20 needs 65536.
                    if (Input.isPressed(16) && PoolGame.stateManager.stateTime > 65536) {
                        finishMatch();
                    }
                    break;
                case 18:
                    if (Input.isPressed(16)) {
                        PoolGame.statusText = "";
                        GameRules.pendingNotice = false;
                        PoolGame.gotoState(1);
                    }
                    break;
                case 19:
                    // Leaving the frame-target screen applies the chosen options before play
                    // resumes in state 1.
                    if (Input.isPressed(16) && PoolGame.stateManager.stateTime > 13107) {
                        PoolGame.applyOptions();
                        PoolGame.gotoState(1);
                    }
                    break;
                case 20:
                    if (Input.isPressed(16) && PoolGame.stateManager.stateTime > 65536) {
                        PoolGame.gotoState(1);
                    }
                    break;
                default:
                    break;
            }
        }
        // The state manager ticks only when no fade is running, after the per-state logic of this
        // frame.
        if (PoolGame.transitionMode == 0) {
            PoolGame.stateManager.tick();
        }
        // The shot prediction is refreshed only while aiming, setting spin or setting power
        // (states 2 to 4), with dirty clear, GameRules.ballsStopped false, and no fade or only a
        // mode-1 fade-in running.
        if ((PoolGame.transitionMode == 0 || PoolGame.transitionMode == 1) && !dirty && !GameRules.ballsStopped
                && PoolGame.stateManager.state >= 2 && PoolGame.stateManager.state <= 4) {
            updatePrediction();
        }
    }
}
