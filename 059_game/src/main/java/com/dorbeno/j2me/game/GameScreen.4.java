/*
 * Runs the per-frame logic of the game screen, all of it in update(), which reads and writes
 * static fields shared with the rest of the class and with GameState, Board and the game object.
 * Each frame it advances a screen transition, a blink timer and a countdown, then runs one step of
 * a state machine chosen by game.timer: key input turns the aim angle, moves two offsets inside a
 * diamond, sets a third value from 0 to 65536, places pieces, and moves between end-of-round
 * screens through setPhase. While aiming, it then runs the game's simulation in preview mode to
 * build two guide paths, limited in length, for piece 0 and for the piece whose index the
 * simulation returns. It saves and restores the positions it disturbs. The dragging flag lets the
 * full preview run only when something has invalidated it.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.core.Animation;
import com.dorbeno.j2me.lib.core.Input;
import com.dorbeno.j2me.lib.core.VectorMath;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.control.Control;
import com.dorbeno.j2me.lib.ui.control.ControlListener;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;
import com.dorbeno.j2me.lib.ui.screen.Panel;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements ControlListener {
    private static Image backgroundImage;
    private static Image overlayImage;
    public static GameState game;
    public static boolean controlsLocked = false;
    public static int currentMode = 0;
    public static boolean debugMode = false;
    /**
     * Two counts compared in the timer-12 step against difficulty / 2 + 1 to choose between
     * initGame and setPhase(16).
     */
    private static int[] bestTime = new int[2];
    public static int difficulty = 1;
    /**
     * Aim angle in the range 0 to 65536 inclusive; update wraps it by 65537 and shifts it left by
     * 8 before passing it to FixedMath.sin.
     */
    private static int aimAngle = 64;
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Starts at 32768, half of the 0 to 65536 range that the timer-4 step clamps it to.
     */
    public static int cameraZ = 32768;
    private static int frameCounter = 0;
    private static boolean tutorialShown = false;
    private static Animation currentSprite;
    private static Animation[] playerSprites = new Animation[8];
    private static Animation cursorSprite;
    private static Animation arrowSprite;
    private static int[] paletteColors = new int[]{16250871, 15455531, 2201105, 9588224, 2974448, 16751008, 2763306, 15550794};
    private static Panel menuItem;
    private static Panel bottomPanel;
    private static String pendingMessage;
    private static boolean messageShown;
    private static Control okControl;
    private static Control backControl;
    private static Control menuControl;
    public static boolean dialogOpen;
    private static boolean finished;
    private static Control pauseControl;
    private static Control resumeControl;
    private static Control quitControl;
    /**
     * Milliseconds gathered from Application.frameTime; each time the total passes blinkInterval,
     * blinkOn flips.
     */
    private int accumulatedTime = 0;
    private int blinkInterval = 500;
    private static boolean blinkOn;
    private static int speedLevel;
    private static int dealIndex;
    private static int currentPointIndex;
    private static int screenWidth;
    private static int barHeight;
    private static int selectedLevel;
    private static int coins;
    public static int phase;
    /**
     * Progress of the screen transition, clamped to 0..16384; at 16384 the transition ends and
     * this resets to 0.
     */
    private static int cameraX4;
    /**
     * Transition factor in 16.16, equal to cameraX4 times 4, so it spans 0 to 65536 over the
     * transition; it stays at 65536 while no transition runs.
     */
    private static int originY;
    /**
     * Game snapshot taken just before each shot; game types 3 and 4 load it back to repeat the
     * shot.
     */
    public static byte[] saveBuffer;
    /**
     * Turn rates indexed by speedLevel, multiplied by the frame delta in the timer-2 step.
     */
    private static int[] rotationSpeeds;
    private static int timerLimit;
    private static int bonus;
    private static int[] hStops;
    private static int[] origin;
    private static int[] tempVector;
    private static int currentScroll;
    private static int cameraOffsetY;
    private static int cameraRange;
    private static int cameraOffsetX;
    private static boolean leftSelected;
    private static boolean rightSelected;
    private static int[] startPoint;
    private static int[] targetPoint;
    /**
     * Far end of the second preview segment for piece 0; equal to targetPoint when the first
     * segment was cut to its maximum length.
     */
    private static int[] lastTargetPoint;
    private static int[] anchorPoint;
    private static int[] dragPoint;
    private static int[] lastDragPoint;
    private static int[] savedStart;
    private static int[] savedTarget;
    private static int dragIndex;
    /**
     * Set once a full preview has been computed with no direction key held, which stops the
     * preview from running again; key input that changes the aim clears it.
     */
    private static boolean dragging;
    /**
     * Maximum preview length for piece 0, indexed by a level that comes from GameState.barHeight,
     * or 0 in game type 2 or game mode 2.
     */
    private static int[] stopRadius;
    /**
     * Per-level base range for the second piece's preview; the distance from piece 0 to that piece
     * is subtracted from it, and minLimit and maxLimit bound the result.
     */
    private static int[] baseRange;
    private static int[] minLimit;
    private static int[] maxLimit;
    private static boolean resetBlink;
    /**
     * Two-entry direction vector built from aimAngle and shared by the preview and the shot.
     */
    public static int[] frameTable;
    public static boolean hasError;


    // Fixed-point values are 16.16; the multiplications below take the sign of the product from bit 27.
    public final void update() {
        // While the application is suspended nothing below runs, so no timer, input or transition
        // moves on.
        if (Application.suspended) {
            return;
        }

        processKeyPressed();

        // In timers 3 and 4, releasing a key replaces the value it moves with fixedDivide of it
        // and clears dragging, so the next frame recomputes the preview.
        if (phase == 0) {
            if (game.timer == 3) {
                if (Input.wasReleased(8)) {
                    cameraY = fixedDivide(cameraY, 3);
                    dragging = false;
                }
                if (Input.wasReleased(1)) {
                    cameraY = fixedDivide(cameraY, 3);
                    dragging = false;
                }

                if (Input.wasReleased(2)) {
                    cameraX = fixedDivide(cameraX, 3);
                    dragging = false;
                }
                if (Input.wasReleased(4)) {
                    cameraX = fixedDivide(cameraX, 3);
                    dragging = false;
                }
            }

            if (game.timer == 4) {
                if (Input.wasReleased(9)) {
                    cameraZ = fixedDivide(cameraZ, 28);
                    dragging = false;
                }
            }

        }

        // The up and down hold states are sampled on every frame, also while a dialog is open.
        leftSelected = Input.isHeld(1);
        rightSelected = Input.isHeld(8);

        // While bonus is positive, both frame times are zeroed for one frame each, so every
        // time-scaled step below, the transition included, stands still for that many frames.
        if (bonus > 0) {
            Application.frameTime = 0;
            Application.frameDelta = 0;
            bonus--;
        }

        // Any nonzero phase runs the transition; only phase 2 hands off to game.changeState(coins)
        // at its end, and every other phase returns to 0.
        if (phase != 0) {
            cameraX4 +=  Application.frameDelta;

            cameraX4 = cameraX4 < 0 ? 0 : cameraX4 > 16384 ? 16384 : cameraX4;

            // Multiplying by 262144 (4.0) maps 0..16384 onto 0..65536: with cameraX4 = 4096, phase
            // 1 gives originY 16384 (ramping up), and the other phases give 65536 - 16384 = 49152
            // (ramping down).
            if (phase == 1) {
                originY = ((cameraX4 ^ 0x40000) & 0x8000000) != 0 ? -(int) (-cameraX4 * 262144L >> 16)
                        : (int) (cameraX4 * 262144L >> 16);
            } else {
                originY = 65536 - (((cameraX4 ^ 0x40000) & 0x8000000) != 0 ? -(int) (-cameraX4 * 262144L >> 16)
                        : (int) (cameraX4 * 262144L >> 16));
            }

            if (cameraX4 >= 16384) {
                cameraX4 = 0;
                if (phase == 2) {
                    game.changeState(coins);
                } else {
                    phase = 0;
                }

            }
        } else {
            originY = 65536;
        }

        // An open dialog gets only control handling; the blink, the countdown, the state machine,
        // updateFrame and the preview all wait until it closes.
        if (dialogOpen) {
            processControlExecuted();
            return;
        }


        //UPDATE BLINK TIMER
        accumulatedTime += Application.frameTime;
        // Subtracting the interval instead of zeroing keeps the leftover time: 520 ms with a 500
        // ms interval flips blinkOn and leaves 20. At most one flip happens per frame.
        if(accumulatedTime > blinkInterval) {
            blinkOn = !blinkOn;
            accumulatedTime -= blinkInterval;
        }



        // Counted down by the frame time with no lower bound here, so it can go negative.
        timerLimit -= Application.frameTime;

        if ((game.timer == 2 || game.timer == 3 || game.timer == 4) && GameState.randomInt(0, 5000) < 5) {
            GameState.randomInt(0, 70);
        }

        // Frame delta shared by every time-scaled movement below, so speeds follow elapsed time
        // and not frame count.
        int mX = Application.frameDelta;

        if (phase == 0) {
            switch (game.timer) {
                // Waiting state: while paused and the match is not over, the game either resumes
                // by itself or shows the time-up message; otherwise key 16 calls setPhase with 10
                // in penalty mode, else 2, the same numbers the case labels use.
                case 1: {
                    GameState.tick();
                    if (GameState.paused && !GameState.matchOver) {
                        if (GameState.autoResume) {
                            game.resume();
                            break;
                        }
                        GameState.showMessage(GameState.timeUpMessageType);
                        break;
                    }
                    if (Input.wasPressed(16)) {
                        if(GameState.penaltyMode) {
                            setPhase(10);
                            break;
                        }
                        setPhase(2);
                    }

                    break;
                }


                case 2: {
                    if (Input.isHeld(2)) {
                        // Turn rate times frame delta in 16.16: with mX 32768 and a rate of 4096,
                        // the angle changes by 2048 this frame.
                        aimAngle += ((mX ^ rotationSpeeds[speedLevel]) & 0x8000000) != 0
                                ? -(int) ((long) -mX * rotationSpeeds[speedLevel] >> 16)
                                : (int) ((long) mX * rotationSpeeds[speedLevel] >> 16);
                        dragging = false;
                    }

                    if (Input.isHeld(4)) {
                        aimAngle -= ((mX ^ rotationSpeeds[speedLevel]) & 0x8000000) != 0
                                ? -(int) ((long) -mX * rotationSpeeds[speedLevel] >> 16)
                                : (int) ((long) mX * rotationSpeeds[speedLevel] >> 16);
                        dragging = false;
                    }

                    // Keep the angle inside one full turn
                    while (aimAngle < 0) {
                        // Wrapping by 65537 keeps both 0 and 65536 as valid values; the loops also
                        // absorb steps larger than one turn, so -10 becomes 65527 and 65540
                        // becomes 3.
                        aimAngle += 65537;
                    }
                    while (aimAngle > 65536) {
                        aimAngle -= 65537;
                    }

                    if (Input.wasPressed(16)) {
                        setPhase(3);
                    }
                    break;
                }


                case 3: {


                    // Multiplying by 0x10000 (1.0) moves each offset by exactly mX per frame while
                    // its key is held.
                    if (Input.isHeld(2)) {
                        cameraX -= ((mX ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -mX << 16 >> 16)
                                : (int) ((long) mX << 16 >> 16);
                    }

                    if (Input.isHeld(4)) {
                        cameraX += ((mX ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -mX << 16 >> 16)
                                : (int) ((long) mX << 16 >> 16);
                    }

                    if (Input.isHeld(1)) {
                        cameraY += ((mX ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -mX << 16 >> 16)
                                : (int) ((long) mX << 16 >> 16);
                    }

                    if (Input.isHeld(8)) {
                        cameraY -= ((mX ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -mX << 16 >> 16)
                                : (int) ((long) mX << 16 >> 16);
                    }

                    cameraX = cameraX < -65536 ? -65536 : cameraX > 65536 ? 65536 : cameraX;
                    // Each axis is first clamped to plus or minus 65536; in limited mode the Y
                    // offset cannot go below 0.
                    cameraY = cameraY < (GameState.limitedMode ? 0 : -65536) ? (GameState.limitedMode ? 0 : -65536) : cameraY > 65536 ? 65536 : cameraY;

                    int aaX = cameraX < 0 ? -cameraX : cameraX;
                    int aaY = cameraY < 0 ? -cameraY : cameraY;

                    // The offsets are then kept inside the diamond |x| + |y| <= 65536 by shrinking
                    // the axis with the smaller magnitude (X when the magnitudes are equal): x =
                    // 50000 and y = 30000 sum to 80000, so y becomes 65536 - 50000 = 15536.
                    if ((aaX + aaY) > 65536) {
                        if (aaX > aaY) {
                            cameraY = (cameraY > 0 ? 1 : cameraY < 0 ? -1 : 0) * (65536 - aaX);
                        } else {
                            cameraX = (cameraX > 0 ? 1 : cameraX < 0 ? -1 : 0) * (65536 - aaY);
                        }
                    }

                    if (Input.wasPressed(16)) {
                        setPhase(4);
                    }
                    break;
                }


                case 4: {
                    if (Input.wasPressed(16)) {
                        // The shot: the direction comes from aimAngle, where 4194304 is a quarter
                        // of 65536 << 8. The three values are replaced by their fixedDivide
                        // results before use, and the state is saved before game.shoot so that it
                        // can be restored afterwards.
                        GameState.shotCount++;
                        frameTable[0] = -FixedMath.sin(aimAngle << 8);
                        frameTable[1] = FixedMath.sin((aimAngle << 8) + 4194304);
                        cameraZ = fixedDivide(cameraZ, 28);
                        cameraX = fixedDivide(cameraX, 3);
                        cameraY = fixedDivide(cameraY, 3);
                        GameState.penaltyMode = false;
                        saveBuffer = game.saveState();
                        game.shoot(frameTable, cameraZ, cameraX, cameraY);
                        GameState.lastContact = -1;
                        GameState.firstContact = -1;
                        setPhase(5);
                        break;
                    }

                    // Key 16 breaks out first, so on the shot frame the value is not adjusted;
                    // otherwise up and down move it at half of mX per frame (shift by 15 instead
                    // of 16).
                    if (Input.isHeld(1)) {
                        cameraZ += ((mX ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -mX << 15 >> 16)
                                : (int) ((long) mX << 15 >> 16);
                    }

                    if (Input.isHeld(8)) {
                        cameraZ -= ((mX ^ 0x8000) & 0x8000000) != 0 ? -(int) ((long) -mX << 15 >> 16)
                                : (int) ((long) mX << 15 >> 16);
                    }

                    // Clamped to 0..65536, the same range as its starting value of 32768.
                    cameraZ = cameraZ < 0 ? 0 : cameraZ > 65536 ? 65536 : cameraZ;
                    break;
                }


                case 6: {

                    // Key mask 32784 is 32768 + 16. Game mode 3 leaves the game, a finished match
                    // goes to step 12, and any other outcome depends on the game type.
                    if (Input.wasPressed(32784)) {
                        if (GameData.gameMode == 3) {
                            navigateAfterGame();
                        } else if (GameState.matchOver) {
                            setPhase(12);
                        } else {
                            switch (GameState.gameType) {
                                case 0:
                                case 2:
                                    pendingMessage = "";
                                    if (GameState.infoPending) {
                                        setPhase(18);
                                        break;
                                    }
                                    setPhase(1);
                                    break;

                                case 1:
                                    pendingMessage = "";
                                    GameState.turnCounter = 0;
                                    GameState.roundPoints[0] = 0;

                                    // placedMask == 1 means only piece 0's bit is set, so the
                                    // round restarts in penalty mode with placement starting at
                                    // index 0.
                                    if (GameState.placedMask == 1) {
                                        GameState.startRound(1);
                                        GameState.resetPieces();
                                        game.restart();

                                        GameState.penaltyMode = true;
                                        currentPointIndex = 0;

                                        setPhase(10);
                                    }
                                    else
                                        setPhase(1);

                                    updateBestTimeText();
                                    break;

                                case 3:
                                case 4: {
                                    // loadState restores the snapshot taken before the shot;
                                    // currentMode is kept across it so the restore does not change
                                    // the mode.
                                    int savedMode = currentMode;
                                    game.loadState(saveBuffer);

                                    currentMode = savedMode;

                                    setPhase(1);
                                    break;
                                }

                                default:
                                    setPhase(1);
                                    break;
                            }
                        }
                    }

                    //AUTO UNPAUSE
                    if (GameState.gameType == 0 && phase == 0 && GameState.paused && !GameState.busy && !GameState.matchOver && GameData.gameMode != 3)
                        game.resume();


                    break;
                }


                // Scroll moves by 8 per frame with no time scaling and is clamped around
                // -cameraOffsetX: with cameraOffsetY 100 and cameraOffsetX 20, the range is -120
                // to 80.
                case 8: {

                    if (Input.isHeld(2)) {
                        currentScroll += 8;
                        hasError = true;
                    }
                    if (Input.isHeld(4)) {
                        currentScroll -= 8;
                        hasError = true;
                    }

                    currentScroll = (currentScroll < -cameraOffsetY - cameraOffsetX ? -cameraOffsetY - cameraOffsetX : currentScroll > cameraOffsetY - cameraOffsetX ? cameraOffsetY - cameraOffsetX : currentScroll);
                    setScrollOffset(currentScroll);

                    break;
                }


                case 9: {
                    if (Input.wasPressed(16)) {
                        setPhase(10);
                    }
                    break;
                }


                case 10: {
                    // On every frame of placement the piece at currentPointIndex is marked as
                    // placed and given the board's rest height.
                    GameState.placedMask = GameState.placedMask | (1 << currentPointIndex);
                    GameState.score[currentPointIndex][2] = Board.restHeight;

                    int sideways = 0;
                    int forward = 0;

                    // Input speed is mX times 655360 (10.0); sideways and forward are then applied
                    // along the origin and hStops axes.
                    if (Input.isHeld(2)) {
                        sideways += ((mX ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-mX * 655360L >> 16)
                                : (int) (mX * 655360L >> 16);
                        hasError = true;
                    }
                    if (Input.isHeld(4)) {
                        sideways -= ((mX ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-mX * 655360L >> 16)
                                : (int) (mX * 655360L >> 16);
                        hasError = true;
                    }

                    if (Input.isHeld(1)) {
                        forward += ((mX ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-mX * 655360L >> 16)
                                : (int) (mX * 655360L >> 16);
                        hasError = true;
                    }
                    if (Input.isHeld(8)) {
                        forward -= ((mX ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-mX * 655360L >> 16)
                                : (int) (mX * 655360L >> 16);
                        hasError = true;
                    }

                    // Forward motion adds hStops scaled by the forward amount to the piece's x and
                    // y, in 16.16.
                    GameState.score[currentPointIndex][0] += ((hStops[0] ^ forward) & 0x8000000) != 0
                            ? -(int) ((long) -hStops[0] * forward >> 16) : (int) ((long) hStops[0] * forward >> 16);
                    GameState.score[currentPointIndex][1] += ((hStops[1] ^ forward) & 0x8000000) != 0
                            ? -(int) ((long) -hStops[1] * forward >> 16) : (int) ((long) hStops[1] * forward >> 16);


                    // Sideways motion adds origin scaled by the sideways amount in the same way.
                    GameState.score[currentPointIndex][0] += ((origin[0] ^ sideways) & 0x8000000) != 0
                            ? -(int) ((long) -origin[0] * sideways >> 16) : (int) ((long) origin[0] * sideways >> 16);
                    GameState.score[currentPointIndex][1] += ((origin[1] ^ sideways) & 0x8000000) != 0
                            ? -(int) ((long) -origin[1] * sideways >> 16) : (int) ((long) origin[1] * sideways >> 16);


                    // Outside game type 1, x is bounded by plus or minus radius and y lies between
                    // -baseline - radius and -baseline. The piece is then drawn back to the circle
                    // of that radius around Board.spot.
                    if (GameState.gameType != 1) {
                        GameState.score[currentPointIndex][0] = (GameState.score[currentPointIndex][0] < -Board.radius ? -Board.radius : GameState.score[currentPointIndex][0] > Board.radius ? Board.radius : GameState.score[currentPointIndex][0]);
                        GameState.score[currentPointIndex][1] = (GameState.score[currentPointIndex][1] < -Board.baseline - Board.radius ? -Board.baseline - Board.radius : GameState.score[currentPointIndex][1] > -Board.baseline ? -Board.baseline : GameState.score[currentPointIndex][1]);
                        tempVector[0] = (GameState.score[currentPointIndex][0] - Board.spot[0]);
                        tempVector[1] = (GameState.score[currentPointIndex][1] - Board.spot[1]);

                        // normalize writes the unit vector into tempVector in place and returns
                        // the length before it, so a piece 1.5 radii from the spot lands on spot +
                        // unit * radius.
                        int distance = VectorMath.normalize(tempVector, tempVector);

                        // Keep the piece within the circle around the spot
                        if (distance > Board.radius) {
                            GameState.score[currentPointIndex][0] = Board.spot[0] + (((tempVector[0] ^ Board.radius) & 0x8000000) != 0
                                    ? -(int) ((long) -tempVector[0] * Board.radius >> 16) : (int) ((long) tempVector[0] * Board.radius >> 16));
                            GameState.score[currentPointIndex][1] = Board.spot[1] + (((tempVector[1] ^ Board.radius) & 0x8000000) != 0
                                    ? -(int) ((long) -tempVector[1] * Board.radius >> 16) : (int) ((long) tempVector[1] * Board.radius >> 16));
                        }
                    } else if (GameState.gameType != 1){

                        GameState.score[currentPointIndex][1] = GameState.score[currentPointIndex][1] < -Board.halfLength ? -Board.halfLength : GameState.score[currentPointIndex][1] > -Board.baseline ? -Board.baseline : GameState.score[currentPointIndex][1];

                        GameState.score[currentPointIndex][0] = GameState.score[currentPointIndex][0] < -Board.halfWidth ? -Board.halfWidth : GameState.score[currentPointIndex][0] > Board.halfWidth ? Board.halfWidth : GameState.score[currentPointIndex][0];
                    }else{

                        // Game type 1 keeps the piece inside the whole rectangle, plus or minus
                        // halfWidth by plus or minus halfLength.
                        GameState.score[currentPointIndex][0] = (GameState.score[currentPointIndex][0] < -Board.halfWidth ? -Board.halfWidth : GameState.score[currentPointIndex][0] > Board.halfWidth ? Board.halfWidth : GameState.score[currentPointIndex][0]);
                        GameState.score[currentPointIndex][1] = (GameState.score[currentPointIndex][1] < -Board.halfLength ? -Board.halfLength : GameState.score[currentPointIndex][1] > Board.halfLength ? Board.halfLength : GameState.score[currentPointIndex][1]);
                    }

                    // The clamped position is pushed to the game on every frame, so the piece
                    // follows the keys live.
                    GameState.setPiecePosition(GameState.score[currentPointIndex], currentPointIndex);

                    if (Input.wasPressed(16)) {
                        setPhase(2);
                    }
                    break;
                }


                case 11: {
                    if (Input.wasPressed(16)) {
                        setPhase(1);
                    }
                    break;
                }


                case 12: {
                    // stateTime above 65536 keeps a key press too early in this state from
                    // skipping it.
                    if (Input.wasPressed(32784) && game.stateTime > 65536) {
                        if(GameData.gameMode == 0) {
                            // Integer division sets the threshold: difficulty 1 gives 1, so both
                            // counts must be 0; difficulty 4 gives 3.
                            if(bestTime[0] < difficulty / 2 + 1 && bestTime[1] < difficulty / 2 + 1) {
                                initGame();
                                break;
                            }
                            setPhase(16);
                            break;
                        }
                        navigateAfterGame();
                    }
                    break;
                }


                case 16: {

                    // Both panels are reset before navigating away.
                    if (Input.wasPressed(16) && game.stateTime > 65536) {

                        menuItem.reset();
                        bottomPanel.reset();

                        navigateAfterGame();
                    }

                    break;
                }


                case 18: {
                    if (Input.wasPressed(16)) {
                        pendingMessage = "";
                        GameState.infoPending = false;
                        setPhase(1);
                    }
                    break;
                }


                case 19: {
                    // This state accepts key 16 after a stateTime of 13107, about 0.2 in 16.16, a
                    // shorter wait than the 65536 used by the other states.
                    if (Input.wasPressed(16) && game.stateTime > 13107) {
                        updateLabels();
                        setPhase(1);
                    }
                    break;
                }


                case 20: {
                    if (Input.wasPressed(16) && game.stateTime > 65536) {
                        setPhase(1);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // The game advances only when no transition is running.
        if (phase == 0) {
            game.updateFrame();
        }


        // Preview the shot and limit how far the predicted paths reach
        if ((phase == 0 || phase == 1) && !dragging && !GameState.paused && (game.timer >= 2 && game.timer <= 4)) {
            // The real position of piece 0 and its soundOn entry are saved here and restored after
            // the preview, so the simulation leaves them unchanged.
            frameTable[0] = -FixedMath.sin(aimAngle << 8);
            frameTable[1] = FixedMath.sin((aimAngle << 8) + 4194304);
            savedStart[0] = GameState.score[0][0];
            savedStart[1] = GameState.score[0][1];
            savedTarget[0] = GameState.soundOn[0][0];
            savedTarget[1] = GameState.soundOn[0][1];
            game.setDirection(frameTable);

            int hitIndex = 0;

            if (GameState.limitedMode ){
                resetBlink = true;
            }

            // Every simulation in this block runs between beginPreview and endPreview.
            game.beginPreview();

            // 15 is the OR of masks 1, 2, 4 and 8. While it is held, only one simulation step runs
            // and the guide paths collapse to points; dragging stays false, so the full preview
            // runs on the first frame after release and then stops.
            boolean keyHeld = Input.isHeld(15);

            if (!keyHeld)
                dragging = true;

            game.previewShot(frameTable, cameraZ, cameraX, cameraY);


            // The first result becomes hitIndex; a value above 0 selects the piece whose path is
            // previewed second.
            hitIndex = game.simulate(0, keyHeld);

            startPoint[0] = GameState.score[0][0];
            startPoint[1] = GameState.score[0][1];

            if (!keyHeld) {

                // The level indexes all four limit tables; game type 2 and game mode 2 always use
                // level 0.
                int level = GameState.barHeight;

                if(GameState.gameType == 2 || GameData.gameMode == 2)
                    level = 0;

                int maxLength = stopRadius[level];

                if (GameState.limitedMode)
                    maxLength = maxLength >> 1;

                // simulate returns -3 while it still needs more steps, so each loop runs it until
                // it returns something else.
                int rs = 0;
                while ((rs = game.simulate(0, false)) == -3) ;

                // First segment: piece 0's movement from its start. If that movement is longer
                // than maxLength, it is cut to maxLength along the same direction and the second
                // segment is dropped.
                targetPoint[0] = (GameState.score[0][0] - startPoint[0]);
                targetPoint[1] = (GameState.score[0][1] - startPoint[1]);

                int length = VectorMath.length(targetPoint);
                if (length > maxLength) {

                    VectorMath.normalize(targetPoint, targetPoint);

                    targetPoint[0] = startPoint[0] + (((targetPoint[0] ^ maxLength) & 0x8000000) != 0
                            ? -(int) ((long) -targetPoint[0] * maxLength >> 16) : (int) ((long) targetPoint[0] * maxLength >> 16));
                    targetPoint[1] = startPoint[1] + (((targetPoint[1] ^ maxLength) & 0x8000000) != 0
                            ? -(int) ((long) -targetPoint[1] * maxLength >> 16) : (int) ((long) targetPoint[1] * maxLength >> 16));

                    Board.clamp(targetPoint);

                    lastTargetPoint[0] = targetPoint[0];
                    lastTargetPoint[1] = targetPoint[1];
                } else {
                    // A result from the longer run only counts as the hit when the first step
                    // returned -1.
                    if (rs != -1 && hitIndex == -1)
                        hitIndex = rs;

                    targetPoint[0] = GameState.score[0][0];
                    targetPoint[1] = GameState.score[0][1];

                    while ((rs = game.simulate(0, true)) == -3) ;

                    // Second segment: what remains after another run. Under half of maxLength it
                    // ends where the piece stops; otherwise it is drawn a full maxLength from
                    // targetPoint along that direction. With maxLength 65536, a remainder of 20000
                    // keeps its real end, while 40000 is drawn as 65536.
                    lastTargetPoint[0] = (GameState.score[0][0] - targetPoint[0]);
                    lastTargetPoint[1] = (GameState.score[0][1] - targetPoint[1]);

                    int remainder = VectorMath.length(lastTargetPoint);
                    if (remainder < (maxLength / 2)) {
                        lastTargetPoint[0] = GameState.score[0][0];
                        lastTargetPoint[1] = GameState.score[0][1];
                    } else {
                        VectorMath.normalize(lastTargetPoint, lastTargetPoint);

                        lastTargetPoint[0] = targetPoint[0] + (((lastTargetPoint[0] ^ maxLength) & 0x8000000) != 0
                                ? -(int) ((long) -lastTargetPoint[0] * maxLength >> 16) : (int) ((long) lastTargetPoint[0] * maxLength >> 16));
                        lastTargetPoint[1] = targetPoint[1] + (((lastTargetPoint[1] ^ maxLength) & 0x8000000) != 0
                                ? -(int) ((long) -lastTargetPoint[1] * maxLength >> 16) : (int) ((long) lastTargetPoint[1] * maxLength >> 16));

                        Board.clamp(lastTargetPoint);
                    }
                }

                // The second piece's paths follow the same two-segment rule, starting from its
                // position before it was simulated.
                if (hitIndex > 0) {

                    anchorPoint[0] = GameState.score[hitIndex][0];
                    anchorPoint[1] = GameState.score[hitIndex][1];

                    int dx = savedStart[0] - anchorPoint[0];
                    int dy = savedStart[1] - anchorPoint[1];

                    // Squares are taken in 16.16 by shifting each product down by 16 before adding
                    // them and taking FixedMath.sqrt.
                    int distance = FixedMath.sqrt((int) ((long) dx * dx >> 16) + (int) ((long) dy * dy >> 16));

                    // The farther piece 0 starts from the second piece, the shorter that piece's
                    // allowed path: base 200000 minus distance 150000 gives 50000, which a
                    // minLimit of 60000 raises to 60000.
                    int maxNewLength = (baseRange[level] - distance);

                    maxNewLength = maxNewLength < minLimit[level]? minLimit[level]: maxNewLength > maxLimit[level]? maxLimit[level]: maxNewLength;

                    if (GameState.limitedMode)
                        maxNewLength = maxNewLength >> 1;


                    while ((rs = game.simulate(hitIndex, false)) == -3) ;
                    // The first segment is the second piece's movement from the anchor, cut to
                    // maxNewLength when longer.
                    dragPoint[0] = (GameState.score[hitIndex][0] - anchorPoint[0]);
                    dragPoint[1] = (GameState.score[hitIndex][1] - anchorPoint[1]);

                    int ldn = VectorMath.length(dragPoint);
                    if (ldn > maxNewLength) {

                        VectorMath.normalize(dragPoint, dragPoint);

                        dragPoint[0] = anchorPoint[0] + (((dragPoint[0] ^ maxNewLength) & 0x8000000) != 0
                                ? -(int) ((long) -dragPoint[0] * maxNewLength >> 16) : (int) ((long) dragPoint[0] * maxNewLength >> 16));
                        dragPoint[1] = anchorPoint[1] + (((dragPoint[1] ^ maxNewLength) & 0x8000000) != 0
                                ? -(int) ((long) -dragPoint[1] * maxNewLength >> 16) : (int) ((long) dragPoint[1] * maxNewLength >> 16));

                        Board.clamp(dragPoint);

                        lastDragPoint[0] = dragPoint[0];
                        lastDragPoint[1] = dragPoint[1];
                    } else {

                        dragPoint[0] = GameState.score[hitIndex][0];
                        dragPoint[1] = GameState.score[hitIndex][1];

                        while ((rs = game.simulate(hitIndex, true)) == -3) ;

                        lastDragPoint[0] = (GameState.score[hitIndex][0] - dragPoint[0]);
                        lastDragPoint[1] = (GameState.score[hitIndex][1] - dragPoint[1]);


                        int minvm = VectorMath.length(lastDragPoint);
                        // The same half-length rule as piece 0's second segment, measured from
                        // dragPoint.
                        if (minvm < (maxNewLength / 2)) {
                            lastDragPoint[0] = GameState.score[hitIndex][0];
                            lastDragPoint[1] = GameState.score[hitIndex][1];
                        } else {
                            VectorMath.normalize(lastDragPoint, lastDragPoint);

                            lastDragPoint[0] = dragPoint[0] + (((lastDragPoint[0] ^ maxNewLength) & 0x8000000) != 0
                                    ? -(int) ((long) -lastDragPoint[0] * maxNewLength >> 16) : (int) ((long) lastDragPoint[0] * maxNewLength >> 16));
                            lastDragPoint[1] = dragPoint[1] + (((lastDragPoint[1] ^ maxNewLength) & 0x8000000) != 0
                                    ? -(int) ((long) -lastDragPoint[1] * maxNewLength >> 16) : (int) ((long) lastDragPoint[1] * maxNewLength >> 16));

                            Board.clamp(lastDragPoint);

                        }
                    }

                    // The second piece goes back to its real position; the simulation moved it
                    // only for the preview.
                    GameState.score[hitIndex][0] = anchorPoint[0];
                    GameState.score[hitIndex][1] = anchorPoint[1];
                }
            } else {
                // While a key is held, every guide point collapses onto its start, so no line
                // extends from it.
                if (hitIndex > 0) {
                    anchorPoint[0] = GameState.score[hitIndex][0];
                    anchorPoint[1] = GameState.score[hitIndex][1];
                    dragPoint[0] = GameState.score[hitIndex][0];
                    dragPoint[1] = GameState.score[hitIndex][1];
                    lastDragPoint[0] = GameState.score[hitIndex][0];
                    lastDragPoint[1] = GameState.score[hitIndex][1];
                }

                targetPoint[0] = startPoint[0];
                targetPoint[1] = startPoint[1];
                lastTargetPoint[0] = startPoint[0];
                lastTargetPoint[1] = startPoint[1];
            }

            // Closes the preview before the saved values are put back.
            game.endPreview();

            GameState.score[0][0] = savedStart[0];
            GameState.score[0][1] = savedStart[1];
            GameState.soundOn[0][0] = savedTarget[0];
            GameState.soundOn[0][1] = savedTarget[1];
            // The piece index found by this preview, 0 or below when no second path was built, is
            // kept for use after update returns.
            dragIndex = hitIndex;
        }


    }
}
