/*
 * Draws the table scene with an optional alarm dial and overlay panel, routes key presses by the
 * numeric id of the shared Obstacles object in state, and saves or restores a match through data
 * streams. pressKey and releaseKey read the bit mask in Screen.keys after the superclass call.
 * Presses step cue offsets, spin, menu cursors and grid cells, and releases snap the offsets and
 * spin back onto coarse fixed-point steps through scaleFixed. While ballsMoving is set, keys go
 * only to currentScreen and paint draws that panel over the scene, until key code -11 closes it
 * and updateStatusText refreshes the label and hint texts. showDialog sizes the shared TextBox,
 * drawProgressBar slides it over a band sized by state.progress, and saveState pauses and rewinds
 * a pending shot before writing.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.VectorMath;

import ex.ColorSetter;
import ex.Dial;
import ex.Font;
import ex.ImageBank;
import ex.Paintable;
import ex.Panel;
import ex.Screen;
import ex.SpriteDrawer;
import ex.StringTable;
import ex.TextBox;
import ex.Texts;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances and any screens reading the public fields share one set
 * of match, cue and dialog values.
 */
public final class GameCamera extends Screen implements Paintable {
    /**
     * Current game state; its id picks the branch taken in paint, pressKey, releaseKey and
     * updateStatusText, and its enter, snapshot and restore calls move between positions.
     */
    public static Obstacles state;
    public static boolean gameFlag = false;
    public static boolean modeFlag = false;
    public static int stage = 0;
    public static boolean hasSavedGame2 = false;
    public static int[] sharedValues = null;
    /**
     * Frames won by each of the two sides, indexed 0 and 1, written and read with the match.
     */
    public static int[] framesWon = new int[2];
    private static int framesToWin = 1;
    private static int gridCellLimit = 64;
    /**
     * Vertical cue offset in 16.16 fixed point: each press in state 3 moves it by 11946 and each
     * release snaps it to a multiple of 65536/3.
     */
    public static int cueOffsetY = 0;
    public static int cueOffsetX = 0;
    /**
     * Spin value starting at 32768; presses in state 4 move it by 512 and a release snaps it to a
     * multiple of 65536/28, so a single press (33280) snaps back to 32768.
     */
    public static int cueSpin = 32768;
    /**
     * Read by showDialog as the minimum height of the dialog box.
     */
    private static int aimX = 0;
    private static ImageBank primaryImages;
    private static ImageBank secondaryImages;
    private static Image frontImage;
    private static Dial menuRenderer;
    private static Font dialogFont = null;
    public static int[][] scoreTable;
    private static String pendingText;
    private static int recordValue;
    private static int progressValue;
    private static boolean hasSavedGame;
    private static Panel currentScreen;
    /**
     * When true, the overlay panel currentScreen is drawn over the scene and takes every key until
     * code -11 clears this flag.
     */
    public static boolean ballsMoving;
    /**
     * Only read in state 7 outside replays, where it adds the menuRenderer dial at scaled (4, 4).
     */
    private static boolean alarmArmed;
    private static int optionIndex;
    /**
     * Ball chosen in state 8: 1 to 14 while selectionMode is 1, and 0 while it is 0.
     */
    private static int selectedItem;
    /**
     * Holds selectedItem while selectionMode is 0, so it can be put back when mode 1 returns.
     */
    private static int previousItem;
    private static int selectionMode;
    private static int cursorIndex;
    public static int returnState;
    public static int camCount;
    /**
     * Presses of key bits 2 and 4 counted in state 2; four of each without a bit 1 or bit 8 press
     * between them switch on MainMenu.debugCamera.
     */
    private static int leftComboPresses;
    private static int rightComboPresses;
    /**
     * Taken when the grid in state 14 is confirmed, and restored by saveState when a save happens
     * in state 5.
     */
    public static byte[] resumeSnapshot;
    private static int sessionValue;
    public static byte[] buffer;
    /**
     * Restored when key -10 is pressed in state 7, and by saveState when saving from state 7.
     */
    private static byte[] pendingSnapshot;
    /**
     * historyA and historyB are exchanged around the record writes and reads in saveState and
     * loadState, with historyB keeping the contents stored under record 10.
     */
    private static Vector historyA;
    private static Vector historyB;
    /**
     * Orders passed to stepSelection in states 9 and 13: row order for key bits 2 and 4, column
     * order for bits 1 and 8.
     */
    private static int[] columnStepOrder;
    private static int[] rowStepOrder;
    private static int[][][] ballPositions;
    /**
     * Scratch vectors for the ball search in pressKey; fillCueVectors sets cueStart and cueVector
     * before the loop runs.
     */
    private static int[] cueStart;
    private static int[] cueVector;
    private static int[] cueDirection;
    private static int[] candidatePos;
    private static int[] cueOrigin;
    /**
     * Cleared whenever a cue offset or spin key is released in state 3 or 4.
     */
    private static boolean aiPaused;
    private static String labelText;
    private static String hintText2;
    private static int labelWidth;
    /**
     * Code stored alongside the hint text by updateStatusText, from 1 to 4.
     */
    private static int hintCode;
    /**
     * showHints is raised when the label text changes and hintChanged when the hint text changes;
     * updateStatusText only ever sets them.
     */
    private static boolean showHints;
    private static boolean hintChanged;
    private static TextBox dialog;
    /**
     * A zero anchorX puts the dialog near the top in drawProgressBar, any other value centres it
     * vertically; anchorY is handed to SpriteDrawer.drawFrame with the portrait.
     */
    private static int anchorX;
    private static int anchorY;
    private static int cellPadding;
    /**
     * When set, the dialog is narrowed by the portrait frame width plus 3 and the portrait is
     * drawn at the scaled padding from the left edge.
     */
    private static boolean dialogHasIcon;

    /**
     * Draws the scene each frame; in state 7 outside a replay the dial is added when alarmArmed is
     * set, and the overlay panel comes last so it lies on top.
     */
    public final void paint(final Graphics g) {
        if (state.id == 7 && !Obstacles.replaying) {
            paintScene(g);
            if (alarmArmed) {
                menuRenderer.draw(g, 0, Screen.scaleX(4), Screen.scaleX(4));
            }
        } else {
            paintScene(g);
        }
        if (ballsMoving) {
            ColorSetter.apply(g, 1200661);
            if (Dial.clipDirty) {
                // Resets the clip to twice the screen size when another drawer flagged it, so the
                // backing fill and panel are not cut off.
                g.setClip(0, 0, Screen.width << 1, Screen.height << 1);
                Dial.clipDirty = false;
            }
            // The backing rectangle reaches half a menu-font line below the panel bounds.
            g.fillRect(currentScreen.bounds.x, currentScreen.bounds.y, currentScreen.bounds.width, currentScreen.bounds.height + StringTable.menuFont.height() / 2);
            MainMenu.drawSelectionMarks(g, currentScreen);
            currentScreen.paint(g);
        }
    }

    /**
     * Snaps value to the nearest multiple of 65536/factor: value*factor is rounded to a whole
     * multiple of 65536, halves away from zero, then divided back. With factor 28, spin 34816
     * gives 974848, plus 32768 is 1007616, cut to 983040, and 983040/28 is 35108.
     */
    private static int scaleFixed(final int value, final int factor) {
        int scaled = value * factor;
        // Shifts by half a unit so the truncation below rounds; products at or above 32768 move
        // up, all others move down.
        scaled = ((scaled < 32768) ? (scaled - 32768) : (scaled + 32768));
        // Clears the low 16 bits of the magnitude, truncating toward zero; for example 35838
        // (11946*3) became 68606 above and ends here as 65536.
        scaled = ((scaled < 0) ? (-(-scaled & 0xFFFF0000)) : (scaled & 0xFFFF0000));
        return scaled / factor;
    }

    /**
     * Ignored while the application is paused; otherwise sent to the overlay panel when one is
     * shown, or handled by the switch on state.id and then by the selection and cue steps below.
     * Any exception is printed and swallowed, so a failure leaves the steps already done in place.
     */
    public final void pressKey(final int keyCode) {
        try {
            if (Application.paused) {
                return;
            }
            super.pressKey(keyCode);
            if (ballsMoving) {
                // Key -11 closes the overlay and refreshes the texts for the current state.
                if (keyCode == -11) {
                    ballsMoving = false;
                    updateStatusText(state.id);
                    return;
                }
                currentScreen.handleKeys(Screen.keys, -1);
                Screen.keys = 0;
                return;
            }
            switch (state.id) {
            case 0:
                // Bit 0x10 starts play: a saved game is continued, otherwise state 1 begins.
                if ((Screen.keys & 0x10) != 0x0) {
                    selectedItem = 0;
                    if (hasSavedGame2) {
                        continueSavedGame();
                        break;
                    }
                    changeState(1);
                }
                break;
            case 2:
                // Bit 2 and bit 4 presses are counted separately; a press of bit 1 or 8 (mask 9)
                // resets both counts.
                if ((Screen.keys & 2) != 0x0) {
                    leftComboPresses++;
                }
                if ((Screen.keys & 4) != 0x0) {
                    rightComboPresses++;
                }
                if ((Screen.keys & 9) != 0x0) {
                    leftComboPresses = 0;
                    rightComboPresses = 0;
                }
                // Example: four bit-2 presses and four bit-4 presses in any order give counts 4
                // and 4, which reset the view, turn on the debug camera and zero both counts.
                if (leftComboPresses > 3 && rightComboPresses > 3) {
                    resetView();
                    MainMenu.debugCamera = true;
                    state.progress = 0;
                    rightComboPresses = 0;
                    leftComboPresses = 0;
                }
                // falls through to the soft key handling shared with states 3 and 4
            case 3:
            case 4:
                // In states 2 to 4, key -10 opens state 8.
                if (keyCode == -10) {
                    changeState(8);
                    return;
                }
                if (keyCode == -11) {
                    // Key -11 backs out: from state 2 to state 10 in practice mode or a pause
                    // otherwise, and from state 3 or 4 to the state one below.
                    if (state.id == 2) {
                        if (Obstacles.practiceMode) {
                            changeState(10);
                            return;
                        }
                        pauseGame();
                        return;
                    }
                    if (state.id > 2 && state.id < 5) {
                        changeState(state.id - 1);
                    }
                    return;
                }
                break;
            case 5:
                if (keyCode == -11) {
                    pauseGame();
                    return;
                }
                break;
            case 6:
                if (keyCode == -10) {
                    // Sets bit 0x10 in Screen.keys as if select were pressed.
                    Screen.keys |= 0x10;
                }
                // Outside MainMenu.mode 3, key -11 leaves the results.
                if (MainMenu.mode != 3 && keyCode == -11) {
                    leaveResults();
                }
                break;
            case 7:
                if (keyCode == -10 && !hasSavedGame2 && !hasSavedGame2) {
                    // A stored snapshot is restored after the new state is entered: state 12
                    // during a replay, state 6 otherwise.
                    if (pendingSnapshot != null) {
                        if (Obstacles.replaying) {
                            changeState(12);
                        } else {
                            state.enter(6);
                        }
                        state.restore(pendingSnapshot);
                    }
                    // In MainMenu.mode 3 the match is restarted after the key.
                    if (MainMenu.mode == 3) {
                        restartMatch();
                    }
                }
                if (keyCode == -11 && !hasSavedGame2) {
                    pauseGame();
                }
                break;
            case 8:
                // Key -10 or select returns to the state that opened state 8; key -11 pauses
                // instead.
                if (keyCode != -10 && (Screen.keys & 0x10) == 0x0) {
                    if (keyCode == -11) {
                        pauseGame();
                        return;
                    }
                    break;
                }
                changeState(state.previousId);
                return;
            case 9:
                // Moves the cursor with stepSelection: bits 2 and 4 step backward and forward
                // through rowStepOrder, bits 1 and 8 through columnStepOrder, and only the first
                // set bit in that order is used.
                if ((Screen.keys & 2) != 0x0) {
                    cursorIndex = stepSelection(cursorIndex, rowStepOrder, false);
                    break;
                }
                if ((Screen.keys & 4) != 0x0) {
                    cursorIndex = stepSelection(cursorIndex, rowStepOrder, true);
                    break;
                }
                if ((Screen.keys & 1) != 0x0) {
                    cursorIndex = stepSelection(cursorIndex, columnStepOrder, false);
                    break;
                }
                if ((Screen.keys & 8) != 0x0) {
                    cursorIndex = stepSelection(cursorIndex, columnStepOrder, true);
                }
                break;
            case 10:
                if (keyCode == -10) {
                    changeState(8);
                    return;
                }
                if (keyCode == -11) {
                    pauseGame();
                    return;
                }
                break;
            case 12:
                if (keyCode == -10) {
                    Screen.keys |= 0x10;
                    return;
                }
                if (keyCode == -11) {
                    leaveResults();
                }
                break;
            case 13:
                // Same cursor moves as state 9, applied to Obstacles.menuCursor; select moves on
                // to state 14 and key -11 goes back to state 4.
                if ((Screen.keys & 2) != 0x0) {
                    Obstacles.menuCursor = stepSelection(Obstacles.menuCursor, rowStepOrder, false);
                    break;
                }
                if ((Screen.keys & 4) != 0x0) {
                    Obstacles.menuCursor = stepSelection(Obstacles.menuCursor, rowStepOrder, true);
                    break;
                }
                if ((Screen.keys & 1) != 0x0) {
                    Obstacles.menuCursor = stepSelection(Obstacles.menuCursor, columnStepOrder, false);
                    break;
                }
                if ((Screen.keys & 8) != 0x0) {
                    Obstacles.menuCursor = stepSelection(Obstacles.menuCursor, columnStepOrder, true);
                    break;
                }
                if ((Screen.keys & 0x10) != 0x0) {
                    changeState(14);
                    break;
                }
                if (keyCode == -11) {
                    changeState(4);
                }
                break;
            case 14:
                // moves within a grid of two columns and three rows
                if ((Screen.keys & 2) != 0x0 && Obstacles.gridCell % 2 != 0) {
                    // Cells run 0 to 5 with even cells on the left: bit 2 moves left from an odd
                    // cell, bit 4 right from an even cell, bit 1 up by two from the lower rows,
                    // bit 8 down by two from the upper rows. From cell 3, bit 1 gives 1, bit 8
                    // gives 5 and bit 2 gives 2.
                    Obstacles.gridCell = Obstacles.gridCell - 1 < 0 ? 0 : Obstacles.gridCell - 1 > 4 ? 4 : Obstacles.gridCell - 1;
                }
                if ((Screen.keys & 4) != 0x0 && Obstacles.gridCell % 2 == 0) {
                    Obstacles.gridCell = Obstacles.gridCell + 1 < 1 ? 1 : Obstacles.gridCell + 1 > 5 ? 5 : Obstacles.gridCell + 1;
                }
                if ((Screen.keys & 1) != 0x0 && Obstacles.gridCell > 1) {
                    Obstacles.gridCell = Obstacles.gridCell - 2 < 0 ? 0 : Obstacles.gridCell - 2 > 3 ? 3 : Obstacles.gridCell - 2;
                }
                if ((Screen.keys & 8) != 0x0 && Obstacles.gridCell < 4) {
                    Obstacles.gridCell = Obstacles.gridCell + 2 < 2 ? 2 : Obstacles.gridCell + 2 > 5 ? 5 : Obstacles.gridCell + 2;
                }
                if ((Screen.keys & 0x10) != 0x0) {
                    // Confirming leaves practice mode and snapshots the position before state 5,
                    // so saveState can rewind to it.
                    Obstacles.practiceMode = false;
                    resumeSnapshot = state.snapshot();
                    changeState(5);
                    break;
                }
                if (keyCode == -11) {
                    changeState(13);
                }
                break;
            case 15:
                if ((Screen.keys & 0x10) != 0x0) {
                    // The pending text is cleared before returning to returnState.
                    clearText();
                    changeState(returnState);
                }
                break;
            case 17:
                if ((Screen.keys & 0x10) != 0x0) {
                    clearText();
                    // gameType 2 goes back to state 1; any other type goes to state 6.
                    if (Obstacles.gameType == 2) {
                        changeState(1);
                        break;
                    }
                    changeState(6);
                }
                break;
            default:
                break;
            }
            // Ball selection in state 8 runs only while camCount is 0.
            if (state.id == 8 && camCount == 0) {
                // Bits 2 and 4 step selectedItem up and down with wrap-around inside 1 to 14, so
                // 14 plus one becomes 1 and 1 minus one becomes 14.
                if ((Screen.keys & 2) != 0x0 && selectionMode == 1) {
                    selectedItem++;
                    while (selectedItem < 1) {
                        selectedItem += 14;
                    }
                    while (selectedItem > 14) {
                        selectedItem -= 14;
                    }
                }
                if ((Screen.keys & 4) != 0x0 && selectionMode == 1) {
                    selectedItem--;
                    while (selectedItem < 1) {
                        selectedItem += 14;
                    }
                    while (selectedItem > 14) {
                        selectedItem -= 14;
                    }
                }
                // Bit 1 leaves mode 1 and parks the selection in previousItem; with debugCamera on
                // it also resets the view.
                if ((Screen.keys & 1) != 0x0 && selectionMode == 1) {
                    selectionMode = 0;
                    previousItem = selectedItem;
                    selectedItem = 0;
                    if (MainMenu.debugCamera) {
                        state.progress = 0;
                        resetView();
                    }
                }
                // Bit 8 either returns to mode 1 with the parked item, or in mode 1 searches for a
                // ball to select.
                if ((Screen.keys & 8) != 0x0) {
                    if (selectionMode == 0) {
                        selectionMode++;
                        selectedItem = previousItem;
                        if (MainMenu.debugCamera) {
                            state.progress = 0;
                            resetView();
                        }
                    } else if (selectionMode == 1) {
                        int ballCount = 14;
                        int firstBall = 1;
                        int bestDot = 65536;
                        int best = 0;
                        fillCueVectors(cueStart, cueVector);
                        // picks the ball whose aiming point lies closest to the current cue direction
                        for (int ball = 1; ball < 14; ball++) {
                            // For balls 1 to 13, the direction entry at index 2 is normalised into
                            // cueDirection, and a candidate point half a Geometry.width along it
                            // from the ball position at index 3 is built with 16.16 products taken
                            // in long arithmetic.
                            VectorMath.normalize(cueDirection, ballPositions[ball][2]);
                            if (ball != 1 && ball != 8) {
                                candidatePos[0] = ballPositions[ball][3][0] + (((cueDirection[0] ^ Geometry.width / 2) & 0x8000000) != 0
                                        ? -(int) ((long) -cueDirection[0] * (Geometry.width / 2) >> 16)
                                        : (int) ((long) cueDirection[0] * (Geometry.width / 2) >> 16));
                                candidatePos[1] = ballPositions[ball][3][1] + (((cueDirection[1] ^ Geometry.width / 2) & 0x8000000) != 0
                                        ? -(int) ((long) -cueDirection[1] * (Geometry.width / 2) >> 16)
                                        : (int) ((long) cueDirection[1] * (Geometry.width / 2) >> 16));
                            } else {
                                candidatePos[0] = ballPositions[ball][3][0] + (((cueDirection[0] ^ Geometry.width / 2) & 0x8000000) != 0
                                        ? -(int) ((long) -cueDirection[0] * (Geometry.width / 2) >> 16)
                                        : (int) ((long) cueDirection[0] * (Geometry.width / 2) >> 16));
                                candidatePos[1] = ballPositions[ball][3][1] + (((cueDirection[1] ^ Geometry.width / 2) & 0x8000000) != 0
                                        ? -(int) ((long) -cueDirection[1] * (Geometry.width / 2) >> 16)
                                        : (int) ((long) cueDirection[1] * (Geometry.width / 2) >> 16));
                                // For balls 1 and 8 only, a candidate more than 786432 (12 in
                                // 16.16) from cueStart along x is skipped.
                                int distance;
                                if ((distance = cueStart[0] - candidatePos[0] < 0 ? -(cueStart[0] - candidatePos[0]) : cueStart[0] - candidatePos[0]) > 786432) {
                                    continue;
                                }
                            }
                            // The candidate's direction from cueOrigin is normalised and its 16.16
                            // dot product with cueDirection is taken.
                            cueVector[0] = candidatePos[0] - cueOrigin[0];
                            cueVector[1] = candidatePos[1] - cueOrigin[1];
                            VectorMath.normalize(cueVector, cueVector);
                            int dot = (((cueVector[0] ^ cueDirection[0]) & 0x8000000) != 0 ? -(int) ((long) -cueVector[0] * cueDirection[0] >> 16)
                                    : (int) ((long) cueVector[0] * cueDirection[0] >> 16)) + (((cueVector[1] ^ cueDirection[1]) & 0x8000000) != 0
                                    ? -(int) ((long) -cueVector[1] * cueDirection[1] >> 16) : (int) ((long) cueVector[1] * cueDirection[1] >> 16));
                            int dx = cueStart[0] - candidatePos[0] < 0 ? -(cueStart[0] - candidatePos[0]) : cueStart[0] - candidatePos[0];
                            int dy = cueStart[1] - candidatePos[1] < 0 ? -(cueStart[1] - candidatePos[1]) : cueStart[1] - candidatePos[1];
                            // Keeps the candidate with the smallest dot product, which must be
                            // below 65536, among those within half the Geometry width and height
                            // of cueStart on each axis.
                            if (dx < Geometry.width / 2 && dy < Geometry.height / 2 && dot < bestDot) {
                                bestDot = dot;
                                best = ball;
                            }
                        }
                        int chosen = best;
                        // best stays 0 when no ball passes the tests, leaving selectedItem
                        // unchanged.
                        if (best != 0) {
                            selectedItem = chosen;
                        }
                    }
                }
            }
            // Option and cue adjustments apply only while camCount is 0.
            if (camCount == 0) {
                if (state.id == 2) {
                    // optionIndex stays within 0 to 3: bit 8 lowers it and bit 1 raises it.
                    if ((Screen.keys & 8) != 0x0 && optionIndex > 0) {
                        optionIndex--;
                    }
                    if ((Screen.keys & 1) != 0x0 && optionIndex < 3) {
                        optionIndex++;
                    }
                }
                if (state.id == 3) {
                    // Each press moves a cue offset by 11946; releaseKey later snaps it.
                    if ((Screen.keys & 8) != 0x0) {
                        cueOffsetX -= 11946;
                    }
                    if ((Screen.keys & 1) != 0x0) {
                        cueOffsetX += 11946;
                    }
                    if ((Screen.keys & 2) != 0x0) {
                        cueOffsetY -= 11946;
                    }
                    if ((Screen.keys & 4) != 0x0) {
                        cueOffsetY += 11946;
                    }
                }
                if (state.id == 4) {
                    // Spin moves by 512 per press; a single press is undone by the snap on
                    // release.
                    if ((Screen.keys & 8) != 0x0) {
                        cueSpin -= 512;
                    }
                    if ((Screen.keys & 1) != 0x0) {
                        cueSpin += 512;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Snaps the values changed in state 3 or 4 and clears aiPaused when their keys are released; a
     * bit counts as released when it is set in previousKeys and clear in keys.
     */
    public final void releaseKey(final int keyCode) {
        try {
            super.releaseKey(keyCode);
            if (camCount == 0) {
                if (state.id == 3) {
                    // Example: previousKeys 9 and keys 1 give (1^9)&9 = 8, so only bit 8 counts as
                    // released.
                    if (((Screen.keys ^ Screen.previousKeys) & Screen.previousKeys & 8) != 0x0) {
                        // Snapped to a multiple of 21845 (65536/3); two presses (23892) become
                        // 21845.
                        cueOffsetX = scaleFixed(cueOffsetX, 3);
                        aiPaused = false;
                    }
                    if (((Screen.keys ^ Screen.previousKeys) & Screen.previousKeys & 1) != 0x0) {
                        cueOffsetX = scaleFixed(cueOffsetX, 3);
                        aiPaused = false;
                    }
                    if (((Screen.keys ^ Screen.previousKeys) & Screen.previousKeys & 2) != 0x0) {
                        cueOffsetY = scaleFixed(cueOffsetY, 3);
                        aiPaused = false;
                    }
                    if (((Screen.keys ^ Screen.previousKeys) & Screen.previousKeys & 4) != 0x0) {
                        cueOffsetY = scaleFixed(cueOffsetY, 3);
                        aiPaused = false;
                    }
                }
                if (state.id == 4) {
                    // Mask 9 covers both spin keys, bits 1 and 8.
                    if (((Screen.keys ^ Screen.previousKeys) & Screen.previousKeys & 0x9) != 0x0) {
                        cueSpin = scaleFixed(cueSpin, 28);
                        aiPaused = false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lays out text in the shared dialog: the width is the screen less two scaled paddings, and
     * less the portrait frame width plus 3 when an icon is shown. The anchors are stored last for
     * drawProgressBar.
     */
    private static void showDialog(final String s, final int anchorY, final int anchorX) {
        if (GameCamera.dialogHasIcon) {
            GameCamera.dialog.bounds.width = (short) (Screen.width - (Screen.scaleX(GameCamera.cellPadding) << 1) - PlayerSelectScreen.portrait.frameWidth(0) - 3);
        } else {
            GameCamera.dialog.bounds.width = (short) (Screen.width - (Screen.scaleX(GameCamera.cellPadding) << 1));
        }
        GameCamera.dialog.clear();
        GameCamera.dialog.setText(GameCamera.dialogFont, s);
        GameCamera.dialog.layout();
        // Height is the larger of aimX and the text height plus half a font line; the text has to
        // be laid out first to know its height, and the second layout applies the new height.
        GameCamera.dialog.bounds.height = (short) ((GameCamera.aimX > GameCamera.dialog.textBounds.height + GameCamera.dialogFont.height() / 2) ? GameCamera.aimX : (GameCamera.dialog.textBounds.height + GameCamera.dialogFont.height() / 2));
        GameCamera.dialog.layout();
        GameCamera.anchorX = anchorX;
        GameCamera.anchorY = anchorY;
    }

    /**
     * Stores the two anchors that drawProgressBar reads.
     */
    private static void setAnchor(final int anchorY, final int anchorX, final int offsetX, final int offsetY) {
        GameCamera.anchorX = anchorX;
        GameCamera.anchorY = anchorY;
    }

    /**
     * Picks the label and hint texts from Texts for a state id, along with labelWidth and
     * hintCode, raises a flag when a new non-null text differs from the stored one, then stores
     * both. Ids without a case, and cases that set only one text, leave the other null, which
     * clears it without raising a flag.
     */
    private static void updateStatusText(final int stateId) {
        String string = null;
        String string2 = null;
        switch (stateId) {
        case 6: {
            string = new StringBuffer().append("").append(Texts.get(134)).append("").toString();
            GameCamera.labelWidth = 0;
            if (MainMenu.mode != 3) {
                string2 = new StringBuffer().append("").append(Texts.get(135)).append("").toString();
                GameCamera.hintCode = 3;
                break;
            }
            break;
        }
        case 2:
        case 3:
        case 4: {
            string = new StringBuffer().append("").append(Texts.get(131)).append("").toString();
            GameCamera.labelWidth = 5;
            // The choice between hints 133 and 132 reads the live state.id rather than stateId: id
            // 2 outside practice gets 133 with code 4, while states 3 and 4, or practice, get 132
            // with code 2.
            if (state.id <= 2 && !Obstacles.practiceMode) {
                string2 = new StringBuffer().append("").append(Texts.get(133)).append("").toString();
                GameCamera.hintCode = 4;
                break;
            }
            string2 = new StringBuffer().append("").append(Texts.get(132)).append("").toString();
            GameCamera.hintCode = 2;
            break;
        }
        case -1: {
            string2 = new StringBuffer().append("").append(Texts.get(130)).append("").toString();
            GameCamera.hintCode = 1;
            break;
        }
        case 5: {
            string2 = new StringBuffer().append("").append(Texts.get(133)).append("").toString();
            GameCamera.hintCode = 4;
            break;
        }
        case 7: {
            if (!GameCamera.hasSavedGame2) {
                string = new StringBuffer().append("").append(Texts.get(136)).append("").toString();
                GameCamera.labelWidth = 6;
                string2 = new StringBuffer().append("").append(Texts.get(133)).append("").toString();
                GameCamera.hintCode = 4;
                break;
            }
            break;
        }
        case 9:
        case 10: {
            string = new StringBuffer().append("").append(Texts.get(131)).append("").toString();
            GameCamera.labelWidth = 5;
            string2 = new StringBuffer().append("").append(Texts.get(133)).append("").toString();
            GameCamera.hintCode = 4;
            break;
        }
        case 12: {
            string = new StringBuffer().append("").append(Texts.get(134)).append("").toString();
            GameCamera.labelWidth = 0;
            string2 = new StringBuffer().append("").append(Texts.get(135)).append("").toString();
            GameCamera.hintCode = 3;
            break;
        }
        case 13:
        case 14: {
            string = new StringBuffer().append("").append(Texts.get(83)).append("").toString();
            GameCamera.labelWidth = 0;
            string2 = new StringBuffer().append("").append(Texts.get(82)).append("").toString();
            GameCamera.hintCode = 2;
            break;
        }
        case 15: {
            string = new StringBuffer().append("").append(Texts.get(136)).append("").toString();
            GameCamera.labelWidth = 6;
            break;
        }
        case 8: {
            string = new StringBuffer().append("").append(Texts.get(137)).append("").toString();
            GameCamera.labelWidth = 0;
            string2 = new StringBuffer().append("").append(Texts.get(133)).append("").toString();
            GameCamera.hintCode = 4;
            break;
        }
        }
        // Equal texts raise no flag, so repeated calls for the same state leave showHints and
        // hintChanged as they were.
        if (string != null && !string.equals(GameCamera.labelText)) {
            GameCamera.showHints = true;
        }
        if (string2 != null && !string2.equals(GameCamera.hintText2)) {
            GameCamera.hintChanged = true;
        }
        GameCamera.labelText = string;
        GameCamera.hintText2 = string2;
    }

    /**
     * Draws the sliding dialog over a horizontal band, and nothing while the overlay panel is
     * shown.
     */
    private static void drawProgressBar(final Graphics graphics) {
        if (ballsMoving) {
            return;
        }
        final int padding = Screen.scaleX(GameCamera.cellPadding);
        // travel is the width left beside the dialog; the x position comes from interpolate with
        // progress*2 - 131072, the screen width and travel.
        final int travel = Screen.width - GameCamera.dialog.bounds.width - Screen.scaleX(6);
        int top = 0;
        // anchorX 0 puts the box at scaled y 30; otherwise it is centred vertically.
        if (GameCamera.anchorX == 0) {
            top = Screen.scaleY(30);
        } else {
            top = Screen.height / 2 - GameCamera.dialog.bounds.height / 2;
        }
        GameCamera.dialog.bounds.x = (short) interpolate((state.progress << 1) - 131072, Screen.width, travel);
        GameCamera.dialog.bounds.y = (short) top;
        final TextBox dialog = GameCamera.dialog;
        final int barColor = 199168;
        if (Dial.clipDirty) {
            graphics.setClip(0, 0, Screen.width << 1, Screen.height << 1);
            Dial.clipDirty = false;
        }
        final short boxTop = dialog.bounds.y;
        final short boxHeight = dialog.bounds.height;
        // Band height is the box height times progress*4 clamped to 0..65536; progress 8192 gives
        // scale 32768, so a 40-pixel box gets a 20-pixel band centred on it, and any progress from
        // 16384 up fills the whole box height.
        final int scale = state.progress << 2 < 0 ? 0 : state.progress << 2 > 65536 ? 65536 : state.progress << 2;
        final int centre = boxTop + boxHeight / 2;
        final int barHeight = boxHeight * scale < 0 ? -(-(boxHeight * scale) >> 16) : boxHeight * scale >> 16;
        final int barTop = centre - barHeight / 2;
        ColorSetter.apply(graphics, barColor);
        // Fills the band across the full width and outlines its top and bottom before the dialog
        // is painted over it.
        graphics.fillRect(0, barTop, Screen.width, barHeight);
        ColorSetter.apply(graphics, 16777148);
        graphics.drawLine(0, barTop, Screen.width, barTop);
        graphics.drawLine(0, barTop + barHeight, Screen.width, barTop + barHeight);
        dialog.paint(graphics);
        final short height = GameCamera.dialog.bounds.height;
        final short iconHeight = PlayerSelectScreen.portrait.frameHeight(0);
        // The portrait is centred vertically against the dialog height.
        if (GameCamera.dialogHasIcon) {
            SpriteDrawer.drawFrame(graphics, PlayerSelectScreen.portrait, GameCamera.anchorY, padding, top + (height - iconHeight) / 2, null);
        }
    }

    /**
     * Shows text for the player code REF: its index becomes anchorX, which centres the dialog
     * unless the index is 0, and anchorY is 1.
     */
    private static void showReference(final String s) {
        final int indexOfPlayerCode = PlayerSelectScreen.indexOfPlayerCode("REF");
        setAnchor(1, indexOfPlayerCode, 0, 0);
        showDialog(s, 1, indexOfPlayerCode);
    }

    /**
     * Centres horizontally at (screen width - text width) >> 1, so 240 and 100 give x 70.
     */
    private static void drawCenteredText(final Graphics graphics, final Font font, final String s, final int y) {
        final short textWidth = font.stringWidth(s);
        font.drawString(graphics, s, Screen.width - textWidth >> 1, y, Screen.textAnchor);
    }

    /**
     * Empties pendingText so hasText returns false, and clears hasSavedGame.
     */
    private static void clearText() {
        GameCamera.pendingText = "";
        GameCamera.hasSavedGame = false;
    }

    public static boolean hasText() {
        return GameCamera.pendingText.length() > 0;
    }

    /**
     * Pauses first, then writes true and the match fields when a match is active outside
     * MainMenu.mode 3, or a single false otherwise.
     */
    protected final void saveState(final DataOutputStream stream) {
        pauseGame();
        try {
            if (isMatchActive() && MainMenu.mode != 3) {
                stream.writeBoolean(true);
                // A save during a shot rewinds first: state 7 to pendingSnapshot, and state 5 to
                // resumeSnapshot with the attempt it used handed back.
                if (state.id == 7) {
                    state.restore(pendingSnapshot);
                }
                if (state.id == 5) {
                    state.restore(resumeSnapshot);
                    Obstacles.attempts--;
                }
                stream.writeBoolean(gameFlag);
                stream.writeBoolean(modeFlag);
                stream.writeInt(Obstacles.gameType);
                stream.writeInt(stage);
                stream.writeInt(framesToWin);
                stream.writeInt(framesWon[0]);
                stream.writeInt(framesWon[1]);
                stream.writeInt(Obstacles.matchType);
                stream.writeInt(Obstacles.activePlayer);
                stream.writeInt(Obstacles.opponent);
                stream.writeBoolean(Obstacles.ruleFlag);
                stream.writeInt(Obstacles.attempts);
                stream.writeInt(Obstacles.bonus);
                stream.writeInt(Obstacles.shotCount);
                stream.writeInt(Obstacles.entryCount);
                // Entries 0 and 1 are neither written here nor read in loadState.
                for (int i = 2; i < Obstacles.entryCount; i++) {
                    stream.writeInt(Obstacles.entries[i]);
                }
                Obstacles.writeExtras(stream);
                Obstacles.writeState(stream);
                Obstacles.writeScores(stream);
                // Six pairs, alternating the two rows of scoreTable.
                for (int i = 0; i < 6; i++) {
                    stream.writeInt(scoreTable[0][i]);
                    stream.writeInt(scoreTable[1][i]);
                }
                stream.writeInt(sessionValue);
                stream.writeInt(progressValue);
                stream.writeInt(recordValue);
                stream.writeInt(Obstacles.timer);
                stream.writeInt(Obstacles.highBreak);
                stream.writeInt(Obstacles.lastScore);
                stream.writeInt(Obstacles.streak);
                // The current history is saved under CurrentReplay as record 11 before historyB's
                // contents are saved as record 10.
                GameApp.saveRecord("CurrentReplay", 11);
                // the best break is stored from historyB, then historyA is put back
                Vector vector = new Vector();
                copyVector(historyA, vector);
                copyVector(historyB, historyA);
                GameApp.saveRecord("BestBreak", 10);
                copyVector(vector, historyA);
                return;
            }
            // Without an active match only the flag is written, so loadState reads nothing more.
            stream.writeBoolean(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the leading flag and, when true, rebuilds the match: players and match type first,
     * then setupMatch and the stored stage, then counters, entries, state data and scores,
     * entering state 1 before the trailing values and records. Exceptions are printed, and the
     * fields read before the failure stay set.
     */
    protected final void loadState(final DataInputStream stream) {
        try {
            boolean hasGame;
            if (hasGame = stream.readBoolean()) {
                gameFlag = stream.readBoolean();
                modeFlag = stream.readBoolean();
                Obstacles.gameType = stream.readInt();
                int savedStage = stream.readInt();
                framesToWin = stream.readInt();
                framesWon[0] = stream.readInt();
                framesWon[1] = stream.readInt();
                Obstacles.matchType = stream.readInt();
                int player;
                Obstacles.setActivePlayer(player = stream.readInt());
                Obstacles.opponent = stream.readInt();
                setupMatch();
                setStage(savedStage);
                Obstacles.ruleFlag = stream.readBoolean();
                // A negative stored attempt count is raised to 0.
                if ((Obstacles.attempts = stream.readInt()) < 0) {
                    Obstacles.attempts = 0;
                }
                Obstacles.bonus = stream.readInt();
                Obstacles.shotCount = stream.readInt();
                Obstacles.entryCount = stream.readInt();
                for (int i = 2; i < Obstacles.entryCount; i++) {
                    Obstacles.entries[i] = stream.readInt();
                }
                state.readState(stream);
                Obstacles.readExtras(stream);
                Obstacles.readScores(stream);
                state.enter(1);
                for (int i = 0; i < 6; i++) {
                    scoreTable[0][i] = stream.readInt();
                    scoreTable[1][i] = stream.readInt();
                }
                sessionValue = stream.readInt();
                progressValue = stream.readInt();
                recordValue = stream.readInt();
                Obstacles.timer = stream.readInt();
                Obstacles.highBreak = stream.readInt();
                Obstacles.lastScore = stream.readInt();
                Obstacles.streak = stream.readInt();
                // Record 10 is loaded and copied from historyA into historyB before record 11 is
                // loaded, the reverse of the exchange in saveState.
                GameApp.loadRecord(10);
                copyVector(historyA, historyB);
                GameApp.loadRecord(11);
                // With no attempts left and practice available, the loaded game resumes in
                // practice mode.
                if (Obstacles.attempts == 0 && Obstacles.practiceAvailable) {
                    Obstacles.practiceMode = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
