/*
 * Runs the in-game screen of a cue-sports match as a state machine keyed on battle.gameState. Each
 * tick reads keys, freezes frame time while displayState counts down, and dispatches to per-state
 * code for aiming, cue offset, power, ball placement, camera panning and end-of-frame menus, then
 * advances the simulation. Nearly all state is static and shared with BattleState, which owns unit
 * positions and flags. updateCamera and aimCamera pan the viewport toward the unit or pocket the
 * current state focuses on. loadSheet must run before setFrame, since setFrame reads the frame
 * data, names and part ids that loadSheet fills per sheet.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Renderer3D;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.gui.layout.PanelManager;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.Vector3;
import com.dorbeno.j2me.lib.util.Texts;

/**
 * Static fields hold the match, aim and camera state, so every instance of this screen shares
 * them.
 */
public class GameScreen extends LayoutScreen implements ControlListener {
    public static BattleState battle;
    public static boolean cheatEnabled = false;
    public static boolean paused = false;
    public static boolean animating = false;
    public static int selectedIndex = 0;
    public static boolean canReturnToMenu = false;
    /**
     * Frames won per side; together with matchFrames this decides whether another frame is played
     * or the match ends.
     */
    public static int[] framesWon = new int[2];
    public static int matchFrames = 1;
    /**
     * Shot angle in fixed point where 65536 is one full turn; state 2 keeps it wrapped into
     * 0..65536.
     */
    public static int angle = 64;
    public static int cueX = 0;
    public static int cueY = 0;
    /**
     * Shot power in fixed point, clamped to 0..65536 by state 4; the start value 32768 is half of
     * that range.
     */
    public static int shotStrength = 32768;
    public static boolean flatShading = false;
    private static Sprite[] sprites = new Sprite[8];
    private static Sprite background;
    private static Sprite[] barImages = new Sprite[2];
    public static Font font;
    private static Panel labelsPanel;
    private static Panel bottomPanel;
    public static int[][] boardCells;
    public static boolean menuOpen;
    public static Button cheatWinAllButton;
    public static Button centerButton;
    public static boolean controlPending;
    public static Panel hud;
    /**
     * Milliseconds gathered toward the next blink toggle; the remainder carries over so the blink
     * keeps its period at uneven frame times.
     */
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    private static boolean blinkOn;
    public static int aimSpeedLevel;
    public static int tickCounter;
    public static boolean finished;
    public static int activeUnit;
    public static int targetUnit;
    public static int screenWidth;
    public static int screenHeight;
    private Button callerButton;
    public static String[][] sheetNames;
    public static String[][] cushionNames;
    public static int mode;
    public static int phase;
    public static int elapsed;
    public static boolean ignoreInput;
    private static boolean flagDirty;
    /**
     * Per-level angle change rates; aimSpeedLevel picks which one state 2 applies.
     */
    private static int[] cursorPos;
    /**
     * Snapshot taken just before a shot, restored by state 6 in modes 3 and 4 to replay the
     * position.
     */
    public static byte[] saveBuffer;
    public static final int[] speedSteps;
    /**
     * Counts down by Application.deltaMillis each tick; resetCooldown sets it to 2000.
     */
    private static int cooldown;
    /**
     * While positive, each tick zeroes both frame-time values and decrements it, so that many
     * ticks run with no movement or timer progress.
     */
    public static int displayState;
    private static int[] axisX;
    private static int[] axisY;
    private static int[] tempDir;
    private static int[][] transformA;
    private static int[][] currentFrame;
    private static int[][] transformB;
    public static int[][] frameIndices;
    public static final int[][] frameLengths;
    public static final int[][] frameOffsets;
    public static final int DEFAULT_LIMIT;
    /**
     * Vertical viewport offset in pixels; aimCamera eases it toward a target and state 8 moves it
     * by hand.
     */
    public static int cameraBaseY;
    public static int cameraPadY;
    public static int cameraOffsetX;
    public static int cameraOffset;
    public static int currentSheet;
    public static int[][][][] frameData;
    public static final int[] frameKinds;
    public static final int[] bodyScale;
    public static final int[] headScale;
    public static final int[] limbScale;
    /**
     * Last view passed to setFrame; when a call repeats it, all the rebuild work is skipped.
     */
    private static int hoverIndex;
    private static int[] trackPoint;
    private static int[] trackVelocity;
    private static int[] offsetTemp;
    static boolean upHeld;
    static boolean downHeld;
    private static int leftMargin;
    private static int panelBottom;
    private static int fillTicks;
    public static int[] leftPoint;
    public static int[] rightPoint;
    private static int[] moveBuffer;
    private static int focusIndex2;
    public static boolean dragActive;
    public static int[] shotDirection;
    private static int[] cameraTarget;
    private static int[][] cameraMatrix;
    public static boolean needsRedraw;

    /**
     * True only for states 2, 3, 4, 8 and 10, the ones that show a HUD hint.
     */
    public static final boolean isActiveMode() {
        if (battle.gameState != 2 && battle.gameState != 3 && battle.gameState != 4 && battle.gameState != 8 && battle.gameState != 10) {
            return false;
        }
        return true;
    }

    /**
     * The HUD is reset before its text is rebuilt. States 2, 4 and 8 also set its horizontal
     * bounds, while states 3 and 10 keep whatever x and width an earlier call left.
     */
    public static final void updateHud() {
        if (isActiveMode()) {
            hud.reset();
        }

        if (isActiveMode()) {
            String t = "";
            switch(battle.gameState) {
                case 2:
                    hud.bounds.x = (short)(barImages[0].frameWidth(0) + scaleByDensity(8));
                    hud.bounds.width = (short)(screenWidth - hud.bounds.x);
                    t = t + Texts.get(19) + "";
                    break;
                case 3:
                    t = t + Texts.get(22) + "";
                    break;
                case 4:
                    hud.bounds.x = (short)(barImages[0].frameWidth(0) + scaleByDensity(12));
                    hud.bounds.width = (short)(screenWidth - hud.bounds.x);
                    t = t + Texts.get(21) + "";
                    break;
                case 5:
                case 6:
                case 7:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                case 17:
                default:
                    break;
                case 8:
                    // Centred between two equal margins: x is leftMargin + 2, and the width takes
                    // that same margin off both sides.
                    hud.bounds.x = (short)(leftMargin + 2);
                    hud.bounds.width = (short)(screenWidth - (hud.bounds.x << 1));
                    t = t + Texts.get(25) + "";
                    break;
                case 10:
                    t = t + Texts.get(20) + "";
            }

            // The top sits two text lines down, and the height reaches panelBottom.
            hud.bounds.y = (short)(font.getHeight() * 2);
            hud.bounds.height = (short)(panelBottom - hud.bounds.y);
            hud.setText(PanelManager.textStyle, t);
            hud.layout();
            // Any open panel is closed first, so only this hint is shown.
            PanelManager.closeAll();
            // y is assigned again after layout and closeAll so open receives this value.
            hud.bounds.y = (short)(font.getHeight() * 2);
            PanelManager.open(hud, 24, 0, 500);
        }
    }

    /**
     * Sets the shared countdown to 2000; tick lowers it by elapsed milliseconds.
     */
    static final void resetCooldown() {
        cooldown = 2000;
    }

    /**
     * Keeps the full screen size and moves only the vertical origin of the 3D viewport; force does
     * not change the result.
     */
    private void applyViewPan(int offsetY, boolean force) {
        Renderer3D.setViewport(0, offsetY, screenWidth, screenHeight);
    }

    /**
     * Projects a point on the table surface and slides cameraBaseY toward an offset that leans
     * against the point's screen position. Example: cameraPadY 40, screenY 10, cameraOffsetX 100
     * give -4*40*10/100 = -16, inside plus or minus 40; with screenHeight 320 the target is -16 -
     * 110 = -126.
     */
    public final void aimCamera(int[] target) {
        cameraTarget[0] = target[0];
        cameraTarget[1] = target[1];
        // Only x and y are copied from the target; z is forced to the table surface so height
        // never moves the camera.
        cameraTarget[2] = GameConstants.surfaceZ;
        // The pan is cleared before projecting, so the screen position is measured in an unpanned
        // view and the result does not feed back on itself.
        this.applyViewPan(0, true);
        Renderer3D.project(cameraMatrix[0], cameraTarget);
        // Turns fixed point into whole pixels rounding toward zero, not down, so negative
        // positions mirror positive ones.
        int screenY = (cameraMatrix[0][1] < 0 ? -(-cameraMatrix[0][1] >> 16) : cameraMatrix[0][1] >> 16) - cameraOffsetX / 2;
        int rawOffset;
        int clampedOffset;
        int wantedY;
        if ((wantedY = (clampedOffset = FixedMath.clamp(rawOffset = -4 * cameraPadY * screenY / cameraOffsetX, -cameraPadY, cameraPadY)) - (screenHeight - cameraOffsetX) / 2) != cameraBaseY) {
            int speed;
            int scaled;
            // pan towards the wanted offset, at most 75 pixels per second
            int steps = (scaled = FixedMath.mul((speed = FixedMath.min(75,
                    FixedMath.abs(cameraBaseY - wantedY) * 3)) < 0 ? -(-speed << 16) : speed << 16, Application.deltaTime)) < 0
                    ? -(-scaled >> 16) : scaled >> 16;

            // Moves one pixel per step and stops changing once cameraBaseY reaches wantedY, so the
            // pan cannot overshoot. Example: a gap of 126 gives speed min(75, 378) = 75, and a
            // deltaTime of 0.1 in fixed point gives 7 steps this tick.
            for(int step = 0; step < steps; ++step) {
                if (wantedY < cameraBaseY) {
                    --cameraBaseY;
                } else if (wantedY > cameraBaseY) {
                    ++cameraBaseY;
                }
            }
        }

        this.applyViewPan(cameraBaseY, true);
        needsRedraw = true;
    }

    /**
     * Does nothing unless tickCounter is 0. States 9 and 10 follow the unit being placed, 13 a
     * focused unit, 14 a focused pocket, states below 5 a dragged track point, and the rest the
     * selected unit, except state 8, which is panned by hand in tick.
     */
    public final void updateCamera() {
        if (tickCounter == 0) {
            try {
                if (battle.gameState != 9 && battle.gameState != 10) {
                    if (battle.gameState == 13) {
                        this.aimCamera(BattleState.unitPositions[BattleState.focusUnit]);
                    } else if (battle.gameState == 14) {
                        this.aimCamera(GameConstants.pocketPositions[BattleState.focusPocket]);
                    } else if (battle.gameState < 5) {
                        if (dragActive) {
                            // The dragged point moves by its velocity first; for a positive
                            // focusIndex2 its y is then held within tolerance of that unit's y.
                            reflectVelocity(trackPoint, trackVelocity);
                            if (focusIndex2 > 0) {
                                trackPoint[1] = FixedMath.clamp(trackPoint[1], BattleState.unitPositions[focusIndex2][1] - GameConstants.tolerance, BattleState.unitPositions[focusIndex2][1] + GameConstants.tolerance);
                            }

                            this.aimCamera(trackPoint);
                        }
                    } else if (battle.gameState != 8) {
                        int unit = battle.selectedUnit();
                        this.aimCamera(BattleState.unitPositions[unit]);
                    }
                } else {
                    this.aimCamera(BattleState.unitPositions[activeUnit]);
                }
                return;
            } catch (Exception ex) {
                cameraBaseY = 0;
                needsRedraw = true;
                ex.printStackTrace();
                return;
            }
        }
    }

    /**
     * Key handling runs before the held-key flags are stored, so those handlers still see the
     * previous tick's upHeld and downHeld values.
     */
    public final void tick() {
        if (Application.suspended) {
            return;
        }

        this.processKeyPressed();
        this.handleHeldKeys();
        upHeld = LayoutScreen.isKeyDown(1);
        downHeld = LayoutScreen.isKeyDown(8);
        if (displayState > 0) {
            Application.deltaMillis = 0;
            Application.deltaTime = 0;
            --displayState;
        }

        this.updateTransition();

        // While a control action is pending, it is handled and the rest of the tick, including the
        // state machine and simulation, is skipped.
        if (controlPending) {
            this.processControlExecuted();
            return;
        }

        this.blinkTimer += Application.deltaMillis;
        if (this.blinkTimer > this.blinkPeriod) {
            blinkOn = !blinkOn;
            this.blinkTimer -= this.blinkPeriod;
        }

        // Can go far below zero; only resetCooldown sets it up again.
        cooldown -= Application.deltaMillis;
        if ((battle.gameState == 2 || battle.gameState == 3 || battle.gameState == 4) && BattleState.random(0, 5000) < 5) {
            BattleState.random(0, 70);
            int unusedIndex = 0;
        }

        // Frame time in fixed point; every rate below is multiplied by it so speed does not depend
        // on frame rate.
        int frameTime = Application.deltaTime;

        if (phase == 0) {
            switch(battle.gameState) {
                case 1:
                    battle.onTurnStart();

                    // While input is locked and no overlay shows, the battle makes the move
                    // itself; otherwise key 16 begins the player's turn, with ball placement first
                    // if the cue ball is in hand.
                    if (BattleState.inputLocked && !BattleState.overlayShown) {
                        if (BattleState.selectionMode) {
                            battle.advanceTurn();
                        } else {
                            battle.moveSelection(BattleState.targetIndex);
                        }
                    } else if (LayoutScreen.isKeyPressed(16) && !ignoreInput) {
                        if (BattleState.ballInHand) {
                            setNextScreen(10);
                        } else {
                            setNextScreen(2);
                        }
                    }
                    break;
                case 2:
                    // aiming: turn the shot angle
                    if (LayoutScreen.isKeyDown(2)) {
                        angle += FixedMath.mul(frameTime, speedSteps[aimSpeedLevel]);
                        dragActive = false;
                    }

                    if (LayoutScreen.isKeyDown(4)) {
                        angle -= FixedMath.mul(frameTime, speedSteps[aimSpeedLevel]);
                        dragActive = false;
                    }

                    // Wraps into 0..65536; 65536 itself is kept. Example: -100 becomes 65436.
                    while(angle < 0) {
                        angle += 65536;
                    }

                    while(angle > 65536) {
                        angle -= 65536;
                    }

                    if (LayoutScreen.isKeyPressed(16)) {
                        setNextScreen(3);
                    }
                    break;
                case 3:
                    {
                        if (LayoutScreen.isKeyDown(2)) {
                            cueX -= FixedMath.mul(frameTime, 65536);
                        }

                        if (LayoutScreen.isKeyDown(4)) {
                            cueX += FixedMath.mul(frameTime, 65536);
                        }

                        if (LayoutScreen.isKeyDown(1)) {
                            cueY += FixedMath.mul(frameTime, 65536);
                        }

                        if (LayoutScreen.isKeyDown(8)) {
                            cueY -= FixedMath.mul(frameTime, 65536);
                        }

                        // cueY may only go negative when BattleState.noBackSpin is false.
                        cueX = FixedMath.clamp(cueX, -65536, 65536);
                        cueY = FixedMath.clamp(cueY, BattleState.noBackSpin ? 0 : -65536, 65536);
                        int absX = FixedMath.abs(cueX);
                        int absY = FixedMath.abs(cueY);
                        int sum;
                        // Keeps the cue offset inside a diamond where |x| + |y| <= 65536 by
                        // shortening the smaller axis. Example: cueX 49152 and cueY 32768 sum to
                        // 81920, so cueY becomes 65536 - 49152 = 16384.
                        if ((sum = absX + absY) > 65536) {
                            if (absX > absY) {
                                cueY = (cueY > 0 ? 1 : (cueY < 0 ? -1 : 0)) * (65536 - absX);
                            } else {
                                cueX = (cueX > 0 ? 1 : (cueX < 0 ? -1 : 0)) * (65536 - absY);
                            }
                        }

                        if (LayoutScreen.isKeyPressed(16)) {
                            setNextScreen(4);
                        }
                        break;
                    }
                case 4:
                    // Firing builds the direction from the angle; the second component's phase
                    // shift, 4194304, is a quarter of 65536 << 8.
                    if (LayoutScreen.isKeyPressed(16)) {
                        BattleState.shotCount++;
                        shotDirection[0] = -FixedMath.sin(angle << 8);
                        shotDirection[1] = FixedMath.sin((angle << 8) + 4194304);
                        // Power and cue offset are rescaled in place, so the aim values left in
                        // these fields after a shot are the rescaled ones.
                        shotStrength = fixedDivide(shotStrength, 28);
                        cueX = fixedDivide(cueX, 3);
                        cueY = fixedDivide(cueY, 3);
                        // The snapshot is taken before applyMove, so restoring it puts the table
                        // back as it was before this shot.
                        if (!battle.isCompleted(targetUnit)) {
                            BattleState.ballInHand = false;
                            saveBuffer = battle.saveState();
                        }

                        battle.applyMove(shotDirection, shotStrength, cueX, cueY);
                        // When the target is completed at once, the camera focuses on it, or on
                        // unit 0 if there is no target, and its nearest pocket, and the state
                        // stays 4 instead of moving to 5.
                        if (battle.isCompleted(targetUnit)) {
                            BattleState.focusUnit = targetUnit != -1 ? targetUnit : 0;
                            BattleState.focusPocket = GameConstants.nearestPocket(BattleState.unitPositions[BattleState.focusUnit]);
                            tickCounter = 0;
                            break;
                        }

                        BattleState.focusPocket = -1;
                        BattleState.focusUnit = -1;
                        setNextScreen(5);
                        break;
                    }

                    // Power changes by half a unit per unit of frame time.
                    if (LayoutScreen.isKeyDown(1)) {
                        shotStrength += FixedMath.mul(frameTime, 32768);
                    }

                    if (LayoutScreen.isKeyDown(8)) {
                        shotStrength -= FixedMath.mul(frameTime, 32768);
                    }

                    shotStrength = FixedMath.clamp(shotStrength, 0, 65536);
                    break;
                case 6:
                    // Closing the result: the menu state, an overlay, and then the battle mode
                    // decide where play goes next.
                    if (LayoutScreen.isKeyPressed(32784)) {
                        if (Settings.menuState == 3) {
                            showResultScreen();
                        } else if (BattleState.overlayShown) {
                            setNextScreen(12);
                        } else {
                            switch(BattleState.mode) {
                                case 0:
                                case 2:
                                    clearPendingText();
                                    if (BattleState.pendingReset) {
                                        setNextScreen(18);
                                        break;
                                    }
                                    setNextScreen(1);
                                    break;
                                case 1:
                                    clearPendingText();
                                    BattleState.moveCount = 0;
                                    BattleState.moveFlags[0] = 0;
                                    // A unit mask of exactly 1 hands the turn over with the cue
                                    // ball in hand and goes to placement, state 10.
                                    if (BattleState.unitMask == 1) {
                                        battle.assignTurn(GameScreen.selectedIndex, 1);
                                        battle.finishTurn();
                                        battle.prepareTurn();
                                        BattleState.ballInHand = true;
                                        activeUnit = 0;
                                        setNextScreen(10);
                                    } else {
                                        setNextScreen(1);
                                    }

                                    buildTimeText();
                                    break;
                                case 3:
                                case 4:
                                    {
                                        // restoreState replaces the table, but the player's
                                        // selection is put back afterwards so it survives the
                                        // restore.
                                        int savedIndex = GameScreen.selectedIndex;
                                        battle.restoreState(saveBuffer);
                                        GameScreen.selectedIndex = savedIndex;
                                        setNextScreen(1);
                                        break;
                                    }
                                default:
                                    setNextScreen(1);
                                    break;
                            }
                        }
                    }

                    // In mode 0 the battle keeps moving by itself while input is locked, unless
                    // the game is over, an overlay is shown or menu state 3 is active.
                    if (BattleState.mode == 0 && phase == 0 && BattleState.inputLocked && !BattleState.gameOver && !BattleState.overlayShown && Settings.menuState != 3) {
                        battle.advanceTurn();
                    }
                    break;
                case 8:
                    // Manual pan: 8 pixels per tick, limited to cameraPadY on either side of
                    // -cameraOffset.
                    if (tickCounter == 0) {
                        if (LayoutScreen.isKeyDown(2)) {
                            cameraBaseY += 8;
                            needsRedraw = true;
                        }

                        if (LayoutScreen.isKeyDown(4)) {
                            cameraBaseY -= 8;
                            needsRedraw = true;
                        }

                        cameraBaseY = FixedMath.clamp(cameraBaseY, -cameraPadY - cameraOffset, cameraPadY - cameraOffset);
                        this.applyViewPan(cameraBaseY, true);
                    }
                    break;
                case 9:
                    if (LayoutScreen.isKeyPressed(16)) {
                        setNextScreen(10);
                    }
                    break;
                case 10:
                    {
                        // The unit being placed is put back in the mask and laid on the surface
                        // every tick, so it counts as present while it moves.
                        BattleState.unitMask |= 1 << activeUnit;
                        BattleState.unitPositions[activeUnit][2] = GameConstants.surfaceZ;
                        int moveX = 0;
                        int moveY = 0;
                        if (LayoutScreen.isKeyDown(2)) {
                            // Movement rate is 655360, ten units per unit of frame time; moveY is
                            // applied along axisX and moveX along axisY, the axes setFrame took
                            // from the current view.
                            moveX = FixedMath.mul(frameTime, 655360);
                            needsRedraw = true;
                        }

                        if (LayoutScreen.isKeyDown(4)) {
                            moveX -= FixedMath.mul(frameTime, 655360);
                            needsRedraw = true;
                        }

                        if (LayoutScreen.isKeyDown(1)) {
                            moveY = FixedMath.mul(frameTime, 655360);
                            needsRedraw = true;
                        }

                        if (LayoutScreen.isKeyDown(8)) {
                            moveY -= FixedMath.mul(frameTime, 655360);
                            needsRedraw = true;
                        }

                        Vector3.addScaled(BattleState.unitPositions[activeUnit], BattleState.unitPositions[activeUnit], axisX, moveY);
                        Vector3.addScaled(BattleState.unitPositions[activeUnit], BattleState.unitPositions[activeUnit], axisY, moveX);
                        // When airborne outside mode 1, the unit is first held in a box behind
                        // -bound and then pulled back onto a circle of the given radius around the
                        // origin if it lies outside it.
                        if (BattleState.mode != 1 && BattleState.isAirborne()) {
                            BattleState.unitPositions[activeUnit][0] = FixedMath.clamp(BattleState.unitPositions[activeUnit][0], -GameConstants.radius, GameConstants.radius);
                            BattleState.unitPositions[activeUnit][1] = FixedMath.clamp(BattleState.unitPositions[activeUnit][1], -GameConstants.bound - GameConstants.radius, -GameConstants.bound);
                            Vector3.subtract(tempDir, BattleState.unitPositions[activeUnit], GameConstants.origin);
                            int length;
                            if ((length = Vector3.normalize(tempDir, tempDir)) > GameConstants.radius) {
                                Vector3.addScaled(BattleState.unitPositions[activeUnit], GameConstants.origin, tempDir, GameConstants.radius);
                            }
                        } else if (BattleState.mode != 1 && (battle.canMove() || !BattleState.isGrounded())) {
                            BattleState.unitPositions[activeUnit][1] = FixedMath.clamp(BattleState.unitPositions[activeUnit][1], -GameConstants.halfLength, -GameConstants.bound);
                            BattleState.unitPositions[activeUnit][0] = FixedMath.clamp(BattleState.unitPositions[activeUnit][0], -GameConstants.halfWidth, GameConstants.halfWidth);
                        } else {
                            BattleState.unitPositions[activeUnit][0] = FixedMath.clamp(BattleState.unitPositions[activeUnit][0], -GameConstants.halfWidth, GameConstants.halfWidth);
                            BattleState.unitPositions[activeUnit][1] = FixedMath.clamp(BattleState.unitPositions[activeUnit][1], -GameConstants.halfLength, GameConstants.halfLength);
                        }

                        battle.updateUnit(BattleState.unitPositions[activeUnit], activeUnit);
                        if (LayoutScreen.isKeyPressed(16)) {
                            setNextScreen(2);
                        }
                        break;
                    }
                case 11:
                    if (LayoutScreen.isKeyPressed(16)) {
                        setNextScreen(1);
                    }
                    break;
                case 12:
                    // Besides the key, battle.power must be above 65536 before the result can be
                    // closed.
                    if (LayoutScreen.isKeyPressed(32784) && battle.power > 65536) {
                        if (Settings.menuState == 0) {
                            // Frames go on until one side reaches a majority. Example: matchFrames
                            // 5 needs 3, so framesWon {2, 1} resets for another frame.
                            if (framesWon[0] < matchFrames / 2 + 1 && framesWon[1] < matchFrames / 2 + 1) {
                                resetGame();
                                break;
                            }
                            setNextScreen(16);
                            break;
                        }
                        showResultScreen();
                    }
                    break;
                case 16:
                    if (LayoutScreen.isKeyPressed(16) && battle.power > 65536) {
                        labelsPanel.reset();
                        bottomPanel.reset();
                        showResultScreen();
                    }
                    break;
                case 18:
                    if (LayoutScreen.isKeyPressed(16)) {
                        clearPendingText();
                        BattleState.pendingReset = false;
                        setNextScreen(1);
                    }
                    break;
                case 19:
                    // This state needs power above only 13107, about a fifth of the 65536 the
                    // other states wait for.
                    if (LayoutScreen.isKeyPressed(16) && battle.power > 13107) {
                        loadOptionLabels();
                        setNextScreen(1);
                    }
                    break;
                case 20:
                    if (LayoutScreen.isKeyPressed(16) && battle.power > 65536) {
                        setNextScreen(1);
                    }
                    break;
                default:
                    break;
            }
        }

        // The simulation steps only in phase 0, after this tick's input has been applied.
        if (phase == 0) {
            battle.tickBattle();
        }

        // The predicted path is refreshed only in the aiming states 2 to 4, while no drag is
        // active and input is not locked.
        if ((phase == 0 || phase == 1) && !dragActive && !BattleState.inputLocked && battle.gameState >= 2 && battle.gameState <= 4) {
            updatePath();
        }

    }

    /**
     * Sets tickCounter to 0 whatever the menu state is.
     */
    private static void resetActionPhase() {
        if (Settings.menuState != 1 && Settings.menuState != 2 || Settings.menuState == 3) {
            tickCounter = 0;
            return;
        }

        tickCounter = 0;
    }

    /**
     * Loads a mesh, records a name, a cushion name and a renderer part id for each part, then
     * copies each frame kind's frame into frameData. frameData[sheet][part] must already hold
     * arrays to copy into.
     */
    public final void loadSheet(int sheet, String prefix, String meshName) {
        int scale = FixedMath.parse("1.0");
        int count = Renderer3D.loadMesh(meshName, -GameConstants.maxWidth, scale);
        sheetNames[sheet] = new String[count];
        cushionNames[sheet] = new String[count];
        frameIndices[sheet] = new int[count];

        for(int index = 0; index < count; ++index) {
            sheetNames[sheet][index] = prefix + index;
            cushionNames[sheet][index] = sheetNames[sheet][index] + "-cushion";
            frameIndices[sheet][index] = Renderer3D.partIds[index];
        }

        // Part 4 gets the head scale, parts 5 to 7 the limb scale and part 8 the body scale; other
        // parts keep the copied frame unchanged.
        for(int part = 0; part < frameKinds.length; ++part) {
            Renderer3D.copyFrame(frameData[sheet][part], Renderer3D.partFrames[frameKinds[part]]);
            switch(part) {
                case 4:
                    Vector3.scale(frameData[sheet][part][1], frameData[sheet][part][1], headScale);
                    Vector3.scale(frameData[sheet][part][2], frameData[sheet][part][2], headScale);
                    // Axis 0 is rebuilt as the cross product of the scaled axes 1 and 2, so it
                    // stays perpendicular to them after scaling.
                    Vector3.cross(frameData[sheet][part][0], frameData[sheet][part][1], frameData[sheet][part][2]);
                    Vector3.scale(frameData[sheet][part][3], frameData[sheet][part][3], headScale);
                    break;
                case 5:
                case 6:
                case 7:
                    Vector3.scale(frameData[sheet][part][0], frameData[sheet][part][0], limbScale);
                    Vector3.scale(frameData[sheet][part][1], frameData[sheet][part][1], limbScale);
                    Vector3.scale(frameData[sheet][part][2], frameData[sheet][part][2], limbScale);
                    Vector3.scale(frameData[sheet][part][3], frameData[sheet][part][3], limbScale);
                    break;
                case 8:
                    Vector3.scale(frameData[sheet][part][1], frameData[sheet][part][1], bodyScale);
                    Vector3.scale(frameData[sheet][part][2], frameData[sheet][part][2], bodyScale);
                    Vector3.cross(frameData[sheet][part][0], frameData[sheet][part][1], frameData[sheet][part][2]);
                    Vector3.scale(frameData[sheet][part][3], frameData[sheet][part][3], bodyScale);
                    break;
                default:
                    break;
            }
        }

        // Ends loading only after the loop has read partIds and partFrames.
        Renderer3D.endLoad();
    }

    /**
     * Builds the view's transform and movement axes and refreshes each unit that is present and
     * active; repeated calls with the same view do nothing.
     */
    public final void setFrame(int view) {
        if (hoverIndex != view) {
            hoverIndex = view;
            this.setCameraMode(view);
            // currentFrame is the array stored in frameData, not a copy, so combine writes its
            // result back into that frame's position vector.
            currentFrame = frameData[currentSheet][view];
            int kind = frameKinds[view];
            Renderer3D.buildMatrix(transformA, currentFrame[3], currentFrame[0], currentFrame[1], currentFrame[2]);
            Renderer3D.buildPartTransform(transformB, frameLengths[currentSheet][kind], frameOffsets[currentSheet][kind], frameIndices[currentSheet][kind], DEFAULT_LIMIT);
            Renderer3D.combine(transformA, transformB, currentFrame[3]);
            // View 0 moves along frame axis 1 and keeps the camera pan; other views move along
            // axis 2 and drop the pan to 0.
            if (view == 0) {
                Vector3.normalize(axisX, currentFrame[1]);
                this.applyViewPan(cameraBaseY, true);
            } else {
                Vector3.normalize(axisX, currentFrame[2]);
                this.applyViewPan(0, false);
            }

            Vector3.normalize(axisY, frameData[currentSheet][view][0]);

            for(int unit = 0; unit < BattleState.unitCount; ++unit) {
                if ((BattleState.unitMask & 1 << unit) != 0 && BattleState.isUnitActive(unit)) {
                    this.updateObjectFrame(unit);
                }
            }
        }

    }

    /**
     * Returns the closest unit in the mask whose offset from 'from' points along direction, or
     * along its reverse when reverse is set; with no such unit it returns 'from'.
     */
    public static final int nearestUnit(int from, int[] direction, boolean reverse) {
        int bestDistance = Integer.MAX_VALUE;
        int best = from;

        for(int unit = 0; unit < BattleState.unitCount; ++unit) {
            if ((BattleState.unitMask & 1 << unit) != 0 && unit != from) {
                Vector3.subtract(offsetTemp, BattleState.unitPositions[unit], BattleState.unitPositions[from]);
                // normalize returns the length before it scales offsetTemp to a unit vector, so
                // one call gives both the distance and the direction for the dot product.
                int distance = Vector3.normalize(offsetTemp, offsetTemp);
                int facing = Vector3.dot(offsetTemp, direction);
                if (reverse) {
                    facing = -facing;
                }

                // only units within 45 degrees of the direction count
                if (facing >= 46341 && distance < bestDistance) {
                    bestDistance = distance;
                    best = unit;
                }
            }
        }

        return best;
    }
}
