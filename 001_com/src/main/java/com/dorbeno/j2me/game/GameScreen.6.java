package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.a.Buffer;
import com.dorbeno.j2me.lib.a.Input;
import com.dorbeno.j2me.lib.a.Layer;
import com.dorbeno.j2me.lib.a.Transform;
import com.dorbeno.j2me.lib.a.Vector2;
import com.dorbeno.j2me.lib.b.b.BaseScreen;
import com.dorbeno.j2me.lib.b.b.View;
import com.dorbeno.j2me.lib.b.c.Renderable;
import com.dorbeno.j2me.lib.b.c.Widget;
import com.dorbeno.j2me.lib.d.Effects;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import javax.microedition.lcdui.Image;

/**
 * Per-frame game screen driven by gameState.state. Most fields are static, so only one live game
 * screen is expected at a time.
 */
public class GameScreen extends BaseScreen implements Renderable {
    public static GameState gameState;
    public static boolean active = false;
    private static boolean ready = false;
    public static int savedIndex = 0;
    public static int[] values = null;
    public static int[] playerWins = new int[2];
    public static int totalRounds = 1;
    private static int aimAngle = 64;
    public static int spinX = 0;
    public static int spinY = 0;
    public static int shotPower = 32768;
    private static int counter = 0;
    private static Buffer buffer;
    private static boolean bufferReady = false;
    private static Layer[] layers = new Layer[8];
    private static Image backgroundImage;
    private static Layer primaryLayer;
    private static Layer secondaryLayer;
    private static View primaryView;
    private static View secondaryView;
    private static String messageText;
    private static int[] screenPos;
    private static Widget headerWidget;
    private static Widget footerWidget;
    private static Widget infoWidget;
    public static boolean controlPending;
    private static boolean redrawNeeded;
    private static Widget helpWidget;
    private static Widget scoreWidget;
    private static Widget statusWidget;
    private static Widget promptWidget;
    private static Widget resultWidget;
    private static Widget messageWidget;
    private int blinkTimer = 0;
    private int blinkInterval = 500;
    private static boolean blinkOn;
    private static int speedLevel;
    private static int cameraMode;
    private static int scrollOffset;
    private static int activeBall;
    public static int displayMode;
    private static int screenWidth;
    private static int screenHeight;
    private static int x;
    private int y;
    private static int pendingState;
    public static int transitionMode;
    private static int transitionTime;
    private static int transitionLevel;
    public static byte[] savedState;
    private static int savedScore;
    private static int[] rotationSpeeds;
    private static int cameraTimer;
    private int lastTarget;
    private static boolean forceCameraUpdate;
    private static int inputSkipFrames;
    private static int[] forwardAxis;
    private static int[] sideAxis;
    private static int[] zoneOffset;
    private static final int[][] cameraOptions;
    private static int scrollPos;
    private static int scrollRange;
    private static int scrollBase;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean previewValid;
    public static int[] shotDirection;
    public static boolean inputMoved;

    public final void update() {
        if (Application.paused) {
            return;
        }
        processKeyPressed();
        if (transitionMode == 0) {
            if (gameState.state == 3) {
                if (Input.wasReleased(8)) {
                    // When a direction key is released, the adjusted value is snapped, so the
                    // value left in place is the one that is also used for the shot.
                    spinY = snapValue(spinY, 3);
                    previewValid = false;
                }
                if (Input.wasReleased(1)) {
                    spinY = snapValue(spinY, 3);
                    previewValid = false;
                }
                if (Input.wasReleased(2)) {
                    spinX = snapValue(spinX, 3);
                    previewValid = false;
                }
                if (Input.wasReleased(4)) {
                    spinX = snapValue(spinX, 3);
                    previewValid = false;
                }
            }
            if (gameState.state == 4) {
                if (Input.wasReleased(9)) {
                    shotPower = snapValue(shotPower, 28);
                    previewValid = false;
                }
            }
        }
        upHeld = Input.isDown(1);
        downHeld = Input.isDown(8);
        // Zeroing the frame deltas for the next few frames stops a long stall, such as loading or
        // a resume, from feeding a huge time step into animation and physics.
        if (inputSkipFrames > 0) {
            Application.frameDeltaMs = 0;
            Application.frameDeltaFixed = 0;
            inputSkipFrames--;
        }
        if (transitionMode != 0) {
            // Accumulate frame time into the transition, clamped to 0..16384. At 16384 (0.25 in
            // 16.16) the transition ends, and the clamp keeps one long frame from overshooting.
            transitionTime = transitionTime + Application.frameDeltaFixed < 0 ? 0
                    : transitionTime + Application.frameDeltaFixed > 16384 ? 16384
                    : transitionTime + Application.frameDeltaFixed;
            // 16.16 fixed-point scaling of the transition time to the 0..65536 range
            if (transitionMode == 1) {
                // The XOR/sign test works out the sign of the product before shifting, so negative
                // values are truncated toward zero rather than floored. Multiplying by 262144
                // (4.0) maps 0..16384 to 0..65536. For example, 8192 gives a level of 32768, half
                // faded in.
                transitionLevel = ((transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16);
            } else {
                // Mode 2 runs the same ramp backwards, fading out from 65536 to 0.
                transitionLevel = 65536 - (((transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16));
            }
            if (transitionTime >= 16384) {
                transitionTime = 0;
                // A fade-out changes state only once it is complete. It leaves transitionMode set,
                // so the pending state has to start its own fade-in.
                if (transitionMode == 2) {
                    gameState.setState(pendingState);
                } else {
                    transitionMode = 0;
                }
            }
        } else {
            transitionLevel = 65536;
        }
        // While a control action is pending, no other per-frame logic runs, including gameplay and
        // physics.
        if (controlPending) {
            processControlExecuted();
            return;
        }
        blinkTimer += Application.frameDeltaMs;
        if (blinkTimer > blinkInterval) {
            blinkOn = !blinkOn;
            blinkTimer -= blinkInterval;
        }
        cameraTimer -= Application.frameDeltaMs;
        // Roughly a 5-in-5000 chance per frame of a random effect while aiming. It is skipped if
        // effect 6 is already playing, so effects don't stack.
        if ((gameState.state == 2 || gameState.state == 3 || gameState.state == 4)
                && GameState.randomInt(0, 5000) < 5 && Effects.current() != 6) {
            Effects.play(1, 6, false, 3, 30 + GameState.randomInt(0, 70));
        }
        int step = Application.frameDeltaFixed;
        if (transitionMode == 0) {
            switch (gameState.state) {
                case 1:
                    {
                        GameState.updateTimers();
                        if (GameState.aiTurn && !GameState.gameOver) {
                            // On the AI's turn, it waits until either 2.0 in 16.16 state time has
                            // passed or the current effect has finished.
                            if (gameState.stateTime <= 131072 && Effects.current() != -1) {
                                break;
                            }
                            if (GameState.aiShotReady) {
                                gameState.advanceState();
                                break;
                            }
                            GameState.prepareAiShot(GameState.aiLevel);
                            break;
                        }
                        if (Input.wasPressed(16)) {
                            if (GameState.ballInHand) {
                                changeState(10);
                                break;
                            }
                            changeState(2);
                        }
                        break;
                    }
                case 2:
                    {
                        if (Input.isDown(2)) {
                            // Turn rate is frameDeltaFixed times the per-level speed in 16.16, so
                            // rotation is frame-rate independent.
                            aimAngle += ((step ^ rotationSpeeds[speedLevel]) & 0x8000000) != 0
                                    ? -(int) ((long) -step * rotationSpeeds[speedLevel] >> 16)
                                    : (int) ((long) step * rotationSpeeds[speedLevel] >> 16);
                            previewValid = false;
                        }
                        if (Input.isDown(4)) {
                            aimAngle -= ((step ^ rotationSpeeds[speedLevel]) & 0x8000000) != 0
                                    ? -(int) ((long) -step * rotationSpeeds[speedLevel] >> 16)
                                    : (int) ((long) step * rotationSpeeds[speedLevel] >> 16);
                            previewValid = false;
                        }
                        // The angle wraps into 0..65536 inclusive. That is why the step is 65537
                        // rather than 65536.
                        while (aimAngle < 0) {
                            aimAngle += 65537;
                        }
                        while (aimAngle > 65536) {
                            aimAngle -= 65537;
                        }
                        if (Input.wasPressed(16)) {
                            changeState(3);
                        }
                        break;
                    }
                case 3:
                    {
                        if (Input.isDown(2)) {
                            // Spin changes at 1.0 per second of fixed time. Shifting left then
                            // right by 16 only applies the sign handling.
                            spinX -= ((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16)
                                    : (int) ((long) step << 16 >> 16);
                        }
                        if (Input.isDown(4)) {
                            spinX += ((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16)
                                    : (int) ((long) step << 16 >> 16);
                        }
                        if (Input.isDown(1)) {
                            spinY += ((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16)
                                    : (int) ((long) step << 16 >> 16);
                        }
                        if (Input.isDown(8)) {
                            spinY -= ((step ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -step << 16 >> 16)
                                    : (int) ((long) step << 16 >> 16);
                        }
                        spinX = spinX < -65536 ? -65536 : spinX > 65536 ? 65536 : spinX;
                        // When restrictSpin is set, negative vertical spin is not allowed and the
                        // lower bound becomes 0.
                        spinY = spinY < (GameState.restrictSpin ? 0 : -65536) ? GameState.restrictSpin ? 0 : -65536
                                : spinY > 65536 ? 65536 : spinY;
                        // keep the spin point inside the diamond |x| + |y| <= 1
                        int absX = spinX < 0 ? -spinX : spinX;
                        int absY = spinY < 0 ? -spinY : spinY;
                        // Beyond the diamond, the smaller axis is pulled in so the larger one is
                        // kept. For example, x=0.75 and y=0.5 gives y=0.25.
                        if (absX + absY > 65536) {
                            if (absX > absY) {
                                spinY = (spinY > 0 ? 1 : spinY < 0 ? -1 : 0) * (65536 - absX);
                            } else {
                                spinX = (spinX > 0 ? 1 : spinX < 0 ? -1 : 0) * (65536 - absY);
                            }
                        }
                        if (Input.wasPressed(16)) {
                            changeState(4);
                        }
                        break;
                    }
                case 4:
                    {
                        if (Input.wasPressed(16)) {
                            GameState.shotCount++;
                            // Angle units run 0..65536 per turn, and the shift by 8 scales them to
                            // the 24-bit angle MathUtil.sin expects. Adding 4194304, a quarter
                            // turn, gives cosine.
                            shotDirection[0] = -MathUtil.sin(aimAngle << 8);
                            shotDirection[1] = MathUtil.sin((aimAngle << 8) + 4194304);
                            // Values are snapped before saveState, so the recorded shot is the one
                            // that gets replayed.
                            shotPower = snapValue(shotPower, 28);
                            spinX = snapValue(spinX, 3);
                            spinY = snapValue(spinY, 3);
                            GameState.ballInHand = false;
                            // The state snapshot and score are taken before shoot. The retry modes
                            // (3 and 4) in state 6 restore this snapshot.
                            savedState = gameState.saveState();
                            savedScore = GameState.scores[0];
                            gameState.shoot(shotDirection, shotPower, spinX, spinY);
                            GameState.firstHitBall = -1;
                            GameState.firstPottedBall = -1;
                            changeState(5);
                            break;
                        }
                        if (Input.isDown(1)) {
                            // Holding up or down changes power at 0.5 per second of fixed time,
                            // clamped to 0..1.0.
                            shotPower += ((step ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -step << 15 >> 16)
                                    : (int) ((long) step << 15 >> 16);
                        }
                        if (Input.isDown(8)) {
                            shotPower -= ((step ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -step << 15 >> 16)
                                    : (int) ((long) step << 15 >> 16);
                        }
                        shotPower = shotPower < 0 ? 0 : shotPower > 65536 ? 65536 : shotPower;
                        break;
                    }
                case 5:
                case 7:
                    {
                        // The camera is re-evaluated only when its timer runs out or an update is
                        // forced.
                        if (cameraTimer >= 0 && !forceCameraUpdate) {
                            break;
                        }
                        // With five or more balls moving, the camera switches to the overview mode
                        // and holds it for 4 seconds.
                        if (MathUtil.bitCount(GameState.movingMask) >= 5) {
                            cameraMode = 5;
                            cameraTimer = 4000;
                            break;
                        }
                        int target;
                        if ((target = gameState.targetBall()) != lastTarget) {
                            lastTarget = target;
                        }
                        Transform.project(screenPos, GameState.ballPositions[target]);
                        // Converts the projected 16.16 coordinates to pixels, truncating toward
                        // zero. The 32-pixel side margin counts a ball as off-screen before it
                        // reaches the edge.
                        int targetX = screenPos[0] < 0 ? -(-screenPos[0] >> 16) : screenPos[0] >> 16;
                        int targetY = screenPos[1] < 0 ? -(-screenPos[1] >> 16) : screenPos[1] >> 16;
                        boolean onScreen = targetX > 32 && targetX < screenWidth - 32 && targetY > 0
                                && targetY < screenHeight;
                        if (!forceCameraUpdate && onScreen) {
                            break;
                        }
                        forceCameraUpdate = false;
                        int pocket;
                        int mode;
                        if ((pocket = GameState.findNearPocket(target, 327680)) != -1) {
                            // pick the camera that sees both the target ball and the cue ball
                            int count = cameraOptions[pocket].length;
                            int bestScore = 0;
                            int best = -1;
                            for (int n = 0; n < count; n++) {
                                int option = cameraOptions[pocket][n];
                                // Each candidate camera scores one point per visible ball. Ties
                                // keep the earlier option, and if nothing is visible the camera
                                // falls back to mode 0.
                                int score = (hasLineOfSight(option, target) ? 1 : 0)
                                        + (hasLineOfSight(option, 0) ? 1 : 0);
                                if (score > bestScore) {
                                    best = option;
                                    bestScore = score;
                                }
                            }
                            mode = best == -1 ? 0 : best;
                        } else {
                            mode = 5;
                        }
                        cameraMode = mode;
                        cameraTimer = 1000;
                        break;
                    }
                case 6:
                    {
                        if (Input.wasPressed(32784)) {
                            if (GameMenuScreen.menuMode == 3) {
                                quitToMenu();
                            } else if (GameState.gameOver) {
                                changeState(12);
                            } else {
                                switch (GameState.gameMode) {
                                    case 0:
                                    case 2:
                                        messageText = "";
                                        if (GameState.tutorialPending) {
                                            changeState(18);
                                            break;
                                        }
                                        changeState(1);
                                        break;
                                    case 1:
                                        messageText = "";
                                        GameState.turnCount = 0;
                                        GameState.scores[0] = 0;
                                        if (GameState.placedMask == 1) {
                                            GameState.setupRack(1);
                                            GameState.resetTable();
                                            gameState.resetTurn();
                                            GameState.ballInHand = true;
                                            activeBall = 0;
                                            changeState(10);
                                        } else {
                                            changeState(1);
                                        }
                                        resetScoreboard();
                                        break;
                                    case 3:
                                    case 4:
                                        {
                                            // savedIndex is kept across restoreState, which would
                                            // otherwise replace it.
                                            int index = GameScreen.savedIndex;
                                            gameState.restoreState(savedState);
                                            GameScreen.savedIndex = index;
                                            changeState(1);
                                            break;
                                        }
                                    default:
                                        changeState(1);
                                        break;
                                }
                            }
                        }
                        if (GameState.gameMode == 0 && transitionMode == 0
                                && (gameState.stateTime > 163840 || Effects.current() == -1) && GameState.aiTurn
                                && !GameState.aiBusy && !GameState.gameOver && GameMenuScreen.menuMode != 3) {
                            gameState.advanceState();
                        }
                        break;
                    }
                case 8:
                    if (cameraMode == 0) {
                        if (Input.isDown(2)) {
                            scrollPos += 8;
                            inputMoved = true;
                        }
                        if (Input.isDown(4)) {
                            scrollPos -= 8;
                            inputMoved = true;
                        }
                        // The scroll position is clamped to plus or minus scrollRange around
                        // -scrollBase before it is applied.
                        scrollTo(scrollPos = scrollPos < -scrollRange - scrollBase ? -scrollRange - scrollBase
                                : scrollPos > scrollRange - scrollBase ? scrollRange - scrollBase : scrollPos, true);
                    }
                    break;
                case 9:
                    {
                        if (Input.wasPressed(16)) {
                            changeState(10);
                        }
                        break;
                    }
                case 10:
                    {
                        // The ball being placed is marked as placed and held at rest height on
                        // every frame of placement.
                        GameState.placedMask |= 1 << activeBall;
                        GameState.ballPositions[activeBall][2] = GameBounds.restHeight;
                        int lateral = 0;
                        int forward = 0;
                        if (Input.isDown(2)) {
                            // Placement moves at 10.0 table units per second along the
                            // camera-relative forward and side axes.
                            lateral = 0 + (((step ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-step * 655360L >> 16)
                                    : (int) (step * 655360L >> 16));
                            inputMoved = true;
                        }
                        if (Input.isDown(4)) {
                            lateral -= ((step ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-step * 655360L >> 16)
                                    : (int) (step * 655360L >> 16);
                            inputMoved = true;
                        }
                        if (Input.isDown(1)) {
                            forward = 0 + (((step ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-step * 655360L >> 16)
                                    : (int) (step * 655360L >> 16));
                            inputMoved = true;
                        }
                        if (Input.isDown(8)) {
                            forward -= ((step ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-step * 655360L >> 16)
                                    : (int) (step * 655360L >> 16);
                            inputMoved = true;
                        }
                        int[] ball = GameState.ballPositions[activeBall];
                        GameState.ballPositions[activeBall][0] = GameState.ballPositions[activeBall][0]
                                + (((forwardAxis[0] ^ forward) & 0x8000000) != 0
                                        ? -(int) ((long) -forwardAxis[0] * forward >> 16)
                                        : (int) ((long) forwardAxis[0] * forward >> 16));
                        GameState.ballPositions[activeBall][1] = GameState.ballPositions[activeBall][1]
                                + (((forwardAxis[1] ^ forward) & 0x8000000) != 0
                                        ? -(int) ((long) -forwardAxis[1] * forward >> 16)
                                        : (int) ((long) forwardAxis[1] * forward >> 16));
                        GameState.ballPositions[activeBall][0] = GameState.ballPositions[activeBall][0]
                                + (((sideAxis[0] ^ lateral) & 0x8000000) != 0
                                        ? -(int) ((long) -sideAxis[0] * lateral >> 16)
                                        : (int) ((long) sideAxis[0] * lateral >> 16));
                        GameState.ballPositions[activeBall][1] = GameState.ballPositions[activeBall][1]
                                + (((sideAxis[1] ^ lateral) & 0x8000000) != 0
                                        ? -(int) ((long) -sideAxis[1] * lateral >> 16)
                                        : (int) ((long) sideAxis[1] * lateral >> 16));
                        if (GameState.gameMode != 1) {
                            // Outside mode 1, the ball is first clamped to the box around the
                            // zone, then projected onto the zone circle's edge.
                            GameState.ballPositions[activeBall][0] = GameState.ballPositions[activeBall][0] < -GameBounds.zoneRadius
                                    ? -GameBounds.zoneRadius
                                    : GameState.ballPositions[activeBall][0] > GameBounds.zoneRadius ? GameBounds.zoneRadius
                                    : GameState.ballPositions[activeBall][0];
                            GameState.ballPositions[activeBall][1] = GameState.ballPositions[activeBall][1] < -GameBounds.lineOffset - GameBounds.zoneRadius
                                    ? -GameBounds.lineOffset - GameBounds.zoneRadius
                                    : GameState.ballPositions[activeBall][1] > -GameBounds.lineOffset ? -GameBounds.lineOffset
                                    : GameState.ballPositions[activeBall][1];
                            zoneOffset[0] = GameState.ballPositions[activeBall][0] - GameBounds.zoneCenter[0];
                            zoneOffset[1] = GameState.ballPositions[activeBall][1] - GameBounds.zoneCenter[1];
                            // keep the ball within the placement zone radius
                            int length;
                            // normalize leaves zoneOffset as a unit vector, so scaling it by
                            // zoneRadius puts the ball exactly on the zone's edge.
                            if ((length = Vector2.normalize(zoneOffset, zoneOffset)) > GameBounds.zoneRadius) {
                                GameState.ballPositions[activeBall][0] = GameBounds.zoneCenter[0]
                                        + (((zoneOffset[0] ^ GameBounds.zoneRadius) & 0x8000000) != 0
                                                ? -(int) ((long) -zoneOffset[0] * GameBounds.zoneRadius >> 16)
                                                : (int) ((long) zoneOffset[0] * GameBounds.zoneRadius >> 16));
                                GameState.ballPositions[activeBall][1] = GameBounds.zoneCenter[1]
                                        + (((zoneOffset[1] ^ GameBounds.zoneRadius) & 0x8000000) != 0
                                                ? -(int) ((long) -zoneOffset[1] * GameBounds.zoneRadius >> 16)
                                                : (int) ((long) zoneOffset[1] * GameBounds.zoneRadius >> 16));
                            }
                        } else if (GameState.gameMode != 1) {
                            GameState.ballPositions[activeBall][1] = GameState.ballPositions[activeBall][1] < -GameBounds.halfLength
                                    ? -GameBounds.halfLength
                                    : GameState.ballPositions[activeBall][1] > -GameBounds.lineOffset ? -GameBounds.lineOffset
                                    : GameState.ballPositions[activeBall][1];
                            GameState.ballPositions[activeBall][0] = GameState.ballPositions[activeBall][0] < -GameBounds.halfWidth
                                    ? -GameBounds.halfWidth
                                    : GameState.ballPositions[activeBall][0] > GameBounds.halfWidth ? GameBounds.halfWidth
                                    : GameState.ballPositions[activeBall][0];
                        } else {
                            GameState.ballPositions[activeBall][0] = GameState.ballPositions[activeBall][0] < -GameBounds.halfWidth
                                    ? -GameBounds.halfWidth
                                    : GameState.ballPositions[activeBall][0] > GameBounds.halfWidth ? GameBounds.halfWidth
                                    : GameState.ballPositions[activeBall][0];
                            GameState.ballPositions[activeBall][1] = GameState.ballPositions[activeBall][1] < -GameBounds.halfLength
                                    ? -GameBounds.halfLength
                                    : GameState.ballPositions[activeBall][1] > GameBounds.halfLength ? GameBounds.halfLength
                                    : GameState.ballPositions[activeBall][1];
                        }
                        GameState.placeBall(GameState.ballPositions[activeBall], activeBall);
                        if (Input.wasPressed(16)) {
                            changeState(2);
                        }
                        break;
                    }
                case 11:
                    {
                        if (Input.wasPressed(16)) {
                            changeState(1);
                        }
                        break;
                    }
                case 12:
                    {
                        // Requiring 1.0 of state time stops a key press carried over from the
                        // previous screen from skipping the result.
                        if (Input.wasPressed(32784) && gameState.stateTime > 65536) {
                            if (GameMenuScreen.menuMode == 1) {
                                if (!hasNextLevel()) {
                                    endFrame();
                                    GameApp.returnToMenu();
                                    break;
                                }
                                if (GameState.gameMode == 0) {
                                    changeState(16);
                                    break;
                                }
                                quitToMenu();
                                break;
                            }
                            if (GameMenuScreen.menuMode == 0) {
                                // A match is best of totalRounds. For example, with 3 rounds a
                                // player needs 2 wins before the match ends.
                                if (playerWins[0] < totalRounds / 2 + 1 && playerWins[1] < totalRounds / 2 + 1) {
                                    endFrame();
                                    break;
                                }
                                changeState(16);
                                break;
                            }
                            quitToMenu();
                        }
                        break;
                    }
                case 16:
                    {
                        if (Input.wasPressed(16) && gameState.stateTime > 65536) {
                            primaryView.clear();
                            secondaryView.clear();
                            quitToMenu();
                        }
                        break;
                    }
                case 18:
                    {
                        if (Input.wasPressed(16)) {
                            messageText = "";
                            GameState.tutorialPending = false;
                            changeState(1);
                        }
                        break;
                    }
                case 19:
                    {
                        if (Input.wasPressed(16) && gameState.stateTime > 13107) {
                            resetMatch();
                            changeState(1);
                        }
                        break;
                    }
                case 20:
                    {
                        if (Input.wasPressed(16) && gameState.stateTime > 65536) {
                            changeState(1);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        if (transitionMode == 0) {
            gameState.updatePhysics();
        }
        // The aim preview is recomputed only while the player is aiming (states 2 to 4) and after
        // an input has invalidated it.
        if ((transitionMode == 0 || transitionMode == 1) && !previewValid && !GameState.aiTurn
                && gameState.state >= 2 && gameState.state <= 4) {
            updateAimPreview();
        }
    }
}
