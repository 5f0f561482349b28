package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Buffer;
import com.dorbeno.j2me.lib.gfx.Colour;
import com.dorbeno.j2me.lib.gfx.Geometry;
import com.dorbeno.j2me.lib.gfx.Input;
import com.dorbeno.j2me.lib.gfx.Layer;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;
import com.dorbeno.j2me.lib.ui.screen.Dialog;
import com.dorbeno.j2me.lib.ui.screen.Metrics;
import com.dorbeno.j2me.lib.ui.widget.Renderable;
import com.dorbeno.j2me.lib.ui.widget.Widget;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Renderable {
    public  static GameState   gameState;
    public  static boolean     inMenu = false;
    public  static boolean     aimingEnabled = false;
    private static boolean     pendingInit   = false;
    public  static int         aimX = 0;
    public  static int         selectedIndex = 0;
    public  static int         angle = 0x8000;
    private static int         lastTick      = 0;
    private static Buffer[]    sprites;
    private static Layer[]     ballImages  = new Layer[8];
    private static Image       backImage;
    private static Layer       cursorFrame;
    private static String      statusText;
    private static boolean     dirtyFlag;
    private static Dialog      dialog;
    public  static boolean     dialogOpen;
    private static Widget      spriteManager;
    private static Widget      menuSecondary;
    private static Widget      downButton;
    private static Widget      exitButton;
    private static boolean     showIndicator;
    private static int         menuRow;
    private static int         direction;
    private static int         savedDirection;
    private static int         aimRow;
    private static int         gridSelection;
    public  static int         returnState;
    private static int         screenWidth;
    public  static Geometry    cameraState;
    private Widget             activeWidget;
    public  static int         inputDelay;
    private static int         leftPresses;
    private static int         rightPresses;
    private static boolean     introShown;
    public  static byte[]      boardSnapshot;
    private static int         startValue;
    private static byte[]      pendingData;
    private static Vector      currentBreak;
    private static int[]       verticalSteps;
    private static int[]       horizontalSteps;
    private static int         pathIndex;
    private static int[][][][] ballPaths;
    private static int[]       cursorPos;
    private static int[]       toCandidate;
    private static int[]       segmentDir;
    private static int[]       candidatePos;
    private static int[]       aimOrigin;
    private static String      lastTitle;
    private static String      footerText;
    private static int         titleKind;
    private static int         footerY;
    private static boolean     titleChanged;
    private static boolean     messageChanged;

    private static void drawCenteredText(Graphics g, Font font, String text, int y) {
        // Subtraction binds tighter than the shift, so this is (screenWidth - textWidth) / 2. For
        // example, a width of 240 and text 100 wide gives x = 70.
        int x = screenWidth - font.stringWidth(text) >> 1;
        font.draw(g, text, x, y, cameraState);
    }

    /**
     * Leaves titleKind and footerY unchanged for states with no text and for states that set only
     * a footer, such as 5. Any state not listed ends with both texts null.
     */
    public static void updateTitles(int state) {
        // This method configures the top and bottom UI text zones
        // based on the current game state.
        String title = null;
        String footer = null;

        switch (state) {
            case 2:
            case 3:
            case 4:
                title = "" + Strings.get(186) + "";
                titleKind = 5;
                // Past state 2, or while editing, the footer uses string 187 with footerY 2.
                // Otherwise it uses 188 with footerY 4.
                if (gameState.state > 2 || GameState.editing) {
                    footer = "" + Strings.get(187) + "";
                    footerY = 2;
                } else {
                    footer = "" + Strings.get(188) + "";
                    footerY = 4;
                }
                break;
            case 5:
                footer = "" + Strings.get(188) + "";
                footerY = 4;
                break;
            case 9:
            case 10:
                title = "" + Strings.get(186) + "";
                titleKind = 5;
                footer = "" + Strings.get(188) + "";
                footerY = 4;
                break;
            case 6:
                title = "" + Strings.get(189) + "";
                titleKind = 0;
                if (GameMenuScreen.menuMode != 3 && currentBreak.size() > 0) {
                    if (GameMenuScreen.menuMode != 3) {
                        footer = "" + Strings.get(190) + "";
                        footerY = 3;
                    }
                }
                break;
            case 7:
                title = "" + Strings.get(191) + "";
                titleKind = 6;
                break;
            case 8:
                title = "" + Strings.get(192) + "";
                titleKind = 0;
                footer = "" + Strings.get(188) + "";
                footerY = 4;
                break;
            case 12:
                title = "" + Strings.get(189) + "";
                titleKind = 0;
                if (currentBreak.size() > 0) {
                    footer = "" + Strings.get(190) + "";
                    footerY = 3;
                }
                break;
            case 13:
            case 14:
                title = "" + Strings.get(127) + "";
                titleKind = 0;
                footer = "" + Strings.get(126) + "";
                footerY = 2;
                break;
            case -1:
                title = "" + Strings.get(189) + "";
                titleKind = 0;
                footer = "" + Strings.get(185) + "";
                footerY = 1;
                break;
            case 17:
                title = "" + Strings.get(189) + "";
                titleKind = 0;
                if (currentBreak.size() > 0) {
                    footer = "" + Strings.get(190) + "";
                    footerY = 3;
                }
                break;
            case 15:
                title = "" + Strings.get(189) + "";
                titleKind = 0;
                footer = "" + Strings.get(188) + "";
                footerY = 4;
                break;
            default:
                break;
        }
        // A change flag is raised only when the new text is non-null and differs from the stored
        // text. The stored text is still replaced with null, so text shown again after a null
        // counts as changed.
        if (title != null && !title.equals(lastTitle)) titleChanged = true;
        if (footer != null && !footer.equals(footerText)) messageChanged = true;
        lastTitle = title;
        footerText = footer;
    }

    public final void render(Graphics graphics) {
        if (gameState.state == 7 && !GameState.practiceMode) {
            drawScene(graphics);
            // The indicator frame is drawn over the scene only in state 7 outside practice mode.
            if (showIndicator) {
                cursorFrame.drawFrame(graphics, 0, Input.scaled(4), Input.scaled(4));
            }
        } else {
            drawScene(graphics);
        }
        if (dialogOpen) {
            if (Layer.clipChanged) {
                // When a Layer has changed the clip, the full screen clip is restored before
                // drawing the dialog. The full size is twice the half-extents.
                graphics.setClip(0, 0, Input.halfWidth << 1, Input.halfHeight << 1);
                Layer.clipChanged = false;
            }
            // Dialog background with a border strip above and below
            Colour.apply(graphics, 1919533);
            // The background reaches half a body line below the dialog bounds. The two 2-pixel
            // strips sit at the very top and at the bottom of that extended area.
            graphics.fillRect(dialog.bounds.x, dialog.bounds.y, dialog.bounds.width,
                    dialog.bounds.height + Metrics.bodyFont.lineHeight() / 2);
            Colour.apply(graphics, 5048842);
            graphics.fillRect(dialog.bounds.x, dialog.bounds.y, dialog.bounds.width, 2);
            graphics.fillRect(dialog.bounds.x,
                    dialog.bounds.y + dialog.bounds.height + Metrics.bodyFont.lineHeight() / 2 - 2,
                    dialog.bounds.width, 2);
            GameMenuScreen.drawDialogBackground(graphics, dialog);
            dialog.render(graphics);
        }
    }

    // Rounds the 16.16 product to a whole unit before dividing back by the multiplier.
    private static int roundToUnit(int value, int multiplier) {
        int product;
        if ((product = value * multiplier) < 32768) {
            product -= 32768;
        } else {
            product += 32768;
        }
        // Clears the low 16 bits on the magnitude rather than the raw value, so negative products
        // are truncated toward zero before the division.
        return (product < 0 ? -(-product & ~0xffff) : product & ~0xffff) / multiplier;
    }

    public void processKeyPressed() {
        // While a dialog is open it takes every key. Back closes it and restores the titles for
        // the current state. Other keys are cleared after the dialog handles them, so they never
        // reach the state logic below.
        if (dialogOpen) {
            if (Input.isPressed(65536)) {
                dialogOpen = false;
                updateTitles(gameState.state);
                return;
            }
            dialog.handleKeys();
            Input.clearPressed();
            return;
        }
        switch (gameState.state) {
            case 0:
                if (Input.isPressed(16)) {
                    // The first confirm in state 0 only starts the intro. Later presses leave for
                    // state 21 in game mode 0, or for state 1 with direction 5 otherwise.
                    if (!introShown) {
                        introShown = true;
                        beginIntro();
                        break;
                    }
                    if (GameState.gameMode == 0) {
                        direction = 0;
                        setState(21);
                        break;
                    }
                    direction = 5;
                    setState(1);
                }
                break;
            case 2:
                if (Input.isPressed(2)) {
                    leftPresses++;
                }
                if (Input.isPressed(4)) {
                    rightPresses++;
                }
                // In state 2 the left and right presses are counted, and the key mask 9 resets
                // both counters. The code then falls through into the handling shared with states
                // 3 and 4.
                if (Input.isPressed(9)) {
                    leftPresses = 0;
                    rightPresses = 0;
                }
                // falls through
            case 3:
            case 4:
                if (Input.isPressed(32768)) {
                    setState(8);
                    return;
                }
                if (Input.isPressed(65536)) {
                    if (gameState.state == 2) {
                        if (GameState.editing) {
                            setState(10);
                            return;
                        }
                        leaveScreen();
                        return;
                    }
                    // Back from state 3 or 4 steps down by one state. Back from state 2 leaves the
                    // screen, or goes to state 10 while editing.
                    if (gameState.state > 2 && gameState.state < 5) {
                        setState(gameState.state - 1);
                    }
                    return;
                }
                break;
            case 5:
                if (Input.isPressed(65536)) {
                    leaveScreen();
                    return;
                }
                break;
            case 6:
                if (GameMenuScreen.menuMode != 3 && currentBreak.size() > 0 && GameState.gameMode == 0) {
                    if (Input.isPressed(65536)) {
                        replayBreak();
                    }
                }
                break;
            case 7:
                if (Input.isPressed(32768)) {
                    if (pendingData != null) {
                        if (GameState.practiceMode) {
                            setState(12);
                        } else {
                            gameState.setMode(6);
                        }
                        // The pending data is loaded after the state or mode has been switched.
                        gameState.load(pendingData);
                    }
                    if (GameMenuScreen.menuMode == 3) {
                        endSession();
                    }
                }
                if (Input.isPressed(65536)) {
                }
                break;
            case 8:
                if (Input.isPressed(32768) || Input.isPressed(16)) {
                    setState(gameState.previousState);
                    return;
                }
                if (Input.isPressed(65536)) {
                    leaveScreen();
                    return;
                }
                break;
            case 9:
                if (Input.isPressed(2)) {
                    // Arrow keys step gridSelection through the horizontal and vertical step
                    // tables. The boolean argument chooses the step direction.
                    gridSelection = stepSelection(gridSelection, horizontalSteps, false);
                    break;
                }
                if (Input.isPressed(4)) {
                    gridSelection = stepSelection(gridSelection, horizontalSteps, true);
                    break;
                }
                if (Input.isPressed(1)) {
                    gridSelection = stepSelection(gridSelection, verticalSteps, false);
                    break;
                }
                if (Input.isPressed(8)) {
                    gridSelection = stepSelection(gridSelection, verticalSteps, true);
                }
                break;
            case 10:
                if (Input.isPressed(32768)) {
                    setState(8);
                    return;
                }
                if (Input.isPressed(65536)) {
                    leaveScreen();
                    return;
                }
                break;
            case 12:
                if (GameState.gameMode == 0) {
                    if (Input.isPressed(65536) && currentBreak.size() > 0) {
                        replayBreak();
                    }
                }
                break;
            case 13:
                if (Input.isPressed(2)) {
                    GameState.selection = stepSelection(GameState.selection, horizontalSteps, false);
                    break;
                }
                if (Input.isPressed(4)) {
                    GameState.selection = stepSelection(GameState.selection, horizontalSteps, true);
                    break;
                }
                if (Input.isPressed(1)) {
                    GameState.selection = stepSelection(GameState.selection, verticalSteps, false);
                    break;
                }
                if (Input.isPressed(8)) {
                    GameState.selection = stepSelection(GameState.selection, verticalSteps, true);
                    break;
                }
                if (Input.isPressed(16)) {
                    setState(14);
                    break;
                }
                if (Input.isPressed(65536)) {
                    setState(4);
                }
                break;
            case 14:
                // Options are laid out in two columns of three rows
                if (Input.isPressed(2) && GameState.optionIndex % 2 != 0) {
                    GameState.optionIndex = GameState.optionIndex - 1 < 0 ? 0
                            : GameState.optionIndex - 1 > 4 ? 4 : GameState.optionIndex - 1;
                }
                if (Input.isPressed(4) && GameState.optionIndex % 2 == 0) {
                    GameState.optionIndex = GameState.optionIndex + 1 <= 0 ? 1
                            : GameState.optionIndex + 1 > 5 ? 5 : GameState.optionIndex + 1;
                }
                // Up moves back two indexes and works only below the first row, for example 4
                // becomes 2. Down moves forward two and works only above the last row.
                if (Input.isPressed(1) && GameState.optionIndex > 1) {
                    GameState.optionIndex = GameState.optionIndex - 2 < 0 ? 0
                            : GameState.optionIndex - 2 > 3 ? 3 : GameState.optionIndex - 2;
                }
                if (Input.isPressed(8) && GameState.optionIndex < 4) {
                    GameState.optionIndex = GameState.optionIndex + 2 < 2 ? 2
                            : GameState.optionIndex + 2 > 5 ? 5 : GameState.optionIndex + 2;
                }
                if (Input.isPressed(16)) {
                    GameState.editing = false;
                    // Confirming the options leaves edit mode, saves the board and the first start
                    // value, and then enters state 5.
                    boardSnapshot = gameState.save();
                    startValue = GameState.startValues[0];
                    setState(5);
                    break;
                }
                if (Input.isPressed(65536)) {
                    setState(13);
                }
                break;
            case 15:
                // The mask 32784 is 32768 | 16, so either of those two keys clears the status and
                // returns to returnState.
                if (Input.isPressed(32784)) {
                    statusText = "";
                    setState(returnState);
                }
                if (Input.isPressed(65536)) {
                    leaveScreen();
                    return;
                }
                break;
            case 17:
                if (Input.isPressed(32784)) {
                    statusText = "";
                    // Continuing from state 17 goes to state 1 in game mode 2, and to state 6
                    // otherwise.
                    if (GameState.gameMode == 2) {
                        setState(1);
                    } else {
                        setState(6);
                    }
                }
                if (Input.isPressed(65536) && currentBreak.size() > 0) {
                    replayBreak();
                    return;
                }
                break;
            case 19:
                if (Input.isPressed(1)) {
                    // Both keys clamp playerCount to exactly 2, whatever its previous value.
                    GameState.playerCount = GameState.playerCount + 1 < 2 ? 2
                            : GameState.playerCount + 1 > 2 ? 2 : GameState.playerCount + 1;
                }
                if (Input.isPressed(8)) {
                    GameState.playerCount = GameState.playerCount - 1 < 2 ? 2
                            : GameState.playerCount - 1 > 2 ? 2 : GameState.playerCount - 1;
                }
                break;
            case 21:
                if (Input.isPressed(16)) {
                    setState(1);
                }
                break;
            default:
                break;
        }
        // Aiming keys are read only in state 8 and only while inputDelay is zero.
        if (gameState.state == 8 && inputDelay == 0) {
            // Directions run from 1 to 8 and wrap around
            if (Input.isPressed(2) && aimRow == 1) {
                // Left raises the direction and right lowers it, with wrapping. For example, 8 + 1
                // becomes 1 and 1 - 1 becomes 8.
                direction++;
                while (direction <= 0) {
                    direction += 8;
                }
                while (direction > 8) {
                    direction -= 8;
                }
            }
            if (Input.isPressed(4) && aimRow == 1) {
                direction--;
                while (direction <= 0) {
                    direction += 8;
                }
                while (direction > 8) {
                    direction -= 8;
                }
            }
            // Moving up from row 1 to row 0 stores the direction and sets it to 0. Moving down
            // from row 0 restores it, so the value survives a trip to row 0.
            if (Input.isPressed(1) && aimRow == 1) {
                aimRow = 0;
                savedDirection = direction;
                direction = 0;
                if (GameMenuScreen.quickAim) {
                    gameState.aimTimer = 0;
                    refreshAim();
                }
            }
            if (Input.isPressed(8)) {
                // On row 0, down returns to row 1. On row 1, down picks a path point instead, so
                // one key press never does both.
                if (aimRow == 0) {
                    aimRow++;
                    direction = savedDirection;
                    if (GameMenuScreen.quickAim) {
                        gameState.aimTimer = 0;
                        refreshAim();
                    }
                } else if (aimRow == 1) {
                    // Pick the path point near the cursor that lies most against the aim
                    int bestDot = 65536;
                    int bestPoint = 0;
                    locateCursor(cursorPos, toCandidate);
                    // Points 1 to 7 are scanned. Each offsets its stored position by half a Marker
                    // width along its normalized segment direction before it is compared with the
                    // cursor.
                    for (int point = 1; point < 8; point++) {
                        Geometry.normalize(segmentDir, ballPaths[pathIndex][point][2]);
                        if (point != 1 && point != 8) {
                            candidatePos[0] = ballPaths[pathIndex][point][3][0]
                                    + (((segmentDir[0] ^ Marker.width / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -segmentDir[0] * (Marker.width / 2) >> 16)
                                    : (int) ((long) segmentDir[0] * (Marker.width / 2) >> 16));
                            candidatePos[1] = ballPaths[pathIndex][point][3][1]
                                    + (((segmentDir[1] ^ Marker.width / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -segmentDir[1] * (Marker.width / 2) >> 16)
                                    : (int) ((long) segmentDir[1] * (Marker.width / 2) >> 16));
                        } else {
                            candidatePos[0] = ballPaths[pathIndex][point][3][0]
                                    + (((segmentDir[0] ^ Marker.width / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -segmentDir[0] * (Marker.width / 2) >> 16)
                                    : (int) ((long) segmentDir[0] * (Marker.width / 2) >> 16));
                            candidatePos[1] = ballPaths[pathIndex][point][3][1]
                                    + (((segmentDir[1] ^ Marker.width / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -segmentDir[1] * (Marker.width / 2) >> 16)
                                    : (int) ((long) segmentDir[1] * (Marker.width / 2) >> 16));
                            // Only the point taken by this branch is dropped when its horizontal
                            // distance from the cursor exceeds 786432, which is 12.0 in 16.16.
                            int reach = cursorPos[0] - candidatePos[0] < 0
                                    ? -(cursorPos[0] - candidatePos[0]) : cursorPos[0] - candidatePos[0];
                            if (reach > 786432) {
                                continue;
                            }
                        }
                        toCandidate[0] = candidatePos[0] - aimOrigin[0];
                        toCandidate[1] = candidatePos[1] - aimOrigin[1];
                        Geometry.normalize(toCandidate, toCandidate);
                        int dot = (((toCandidate[0] ^ segmentDir[0]) & 0x8000000) != 0
                                ? -(int) ((long) -toCandidate[0] * segmentDir[0] >> 16)
                                : (int) ((long) toCandidate[0] * segmentDir[0] >> 16))
                                + (((toCandidate[1] ^ segmentDir[1]) & 0x8000000) != 0
                                ? -(int) ((long) -toCandidate[1] * segmentDir[1] >> 16)
                                : (int) ((long) toCandidate[1] * segmentDir[1] >> 16));
                        int dx = cursorPos[0] - candidatePos[0] < 0
                                ? -(cursorPos[0] - candidatePos[0]) : cursorPos[0] - candidatePos[0];
                        int dy = cursorPos[1] - candidatePos[1] < 0
                                ? -(cursorPos[1] - candidatePos[1]) : cursorPos[1] - candidatePos[1];
                        // A candidate must lie within half a Marker width and half a Marker height
                        // of the cursor on each axis before its dot product is considered.
                        if (dx < Marker.width / 2 && dy < Marker.height / 2 && dot < bestDot) {
                            bestDot = dot;
                            bestPoint = point;
                        }
                    }
                    // A bestPoint of 0 means no path point passed the cursor and dot tests, so the
                    // current direction is kept.
                    if (bestPoint != 0) {
                        direction = bestPoint;
                    }
                }
            }
        }
        if (inputDelay == 0) {
            if (gameState.state == 2) {
                // menuRow stays between 0 and 3. Key 8 lowers it and key 1 raises it.
                if (Input.isPressed(8) && menuRow > 0) {
                    menuRow--;
                }
                if (Input.isPressed(1) && menuRow < 3) {
                    menuRow++;
                }
            }
            if (gameState.state == 3) {
                // In state 3 both selectedIndex and aimX move by the same fixed-point step per key
                // press.
                if (Input.isPressed(8)) {
                    selectedIndex -= 11946;
                }
                if (Input.isPressed(1)) {
                    selectedIndex += 11946;
                }
                if (Input.isPressed(2)) {
                    aimX -= 11946;
                }
                if (Input.isPressed(4)) {
                    aimX += 11946;
                }
            }
            if (gameState.state == 4) {
                // In state 4 the angle moves by 512 per press from its start of 0x8000, with no
                // bound.
                if (Input.isPressed(8)) {
                    angle -= 512;
                }
                if (Input.isPressed(1)) {
                    angle += 512;
                }
            }
        }
    }

}
