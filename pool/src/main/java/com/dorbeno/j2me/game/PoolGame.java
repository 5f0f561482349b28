/*
 * Shared static state and helpers for the pool game: images, sprite clips, fonts, menu items,
 * score tables and match progress live in static fields that the engine (PoolGame2) and the
 * screens read and write. A finished frame goes through endFrame, which folds its counters into
 * the score tables and then asks setScreen for screen 12; setScreen only records the request in
 * pendingScreen and screenState. Shot history is kept as byte snapshots: pushState appends one
 * taken from the engine, and popState replays them in order, indexed by PoolGame2.shotCount. The
 * label builders turn engine scores and player names into display strings and cached text widths.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.FontLoader;
import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.TextFont;
import com.dorbeno.j2me.lib.ui.FocusGroup;
import com.dorbeno.j2me.lib.ui.Widget;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.lib.ui.Widget;
import com.dorbeno.j2me.lib.text.item.Item;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class PoolGame extends Widget {

    protected static Image hudImage;
    protected static Image panelImage;
    protected static Image markerImage;
    protected static Image iconImage;
    public static PoolGame2 engine;
    public static boolean isPaused = false;

    public static boolean isTimedOut = false;
    public static boolean isLoaded = false;
    public static int selectedMode = 0;
    public static int currentPlayer = 0;
    public static boolean breakShot = false;
    public static int[] pocketBalls = null;
    /**
     * Frames won per side; endFrame credits index 0 when playerIndex is 0 and index 1 otherwise,
     * and isMatchOver compares these counts with totalFrames.
     */
    public static int[] framesWon = new int[2];
    public static int totalFrames = 1;

    public static int pocketRadius = 64;

    public static int spinX = 0;
    public static int spinY = 0;
    public static int powerScale = 32768;
    public static int lastHit = 0;
    protected static int menuIndex = 0;
    protected static boolean soundOn = true;
    public static FontLoader textFont;
    public static FontLoader smallFont;
    public static Image logoImage;
    public static Image buttonImage;
    public static Image arrowImage;
    static Image backgroundImage;
    static Image frameImage;
    protected static int selectedItem = -1;
    public static boolean isPlaying = false;
    public static boolean stripeEightFrames = false;
    protected static ClipState[] spriteSetA = new ClipState[9];
    protected static ClipState[] spriteSetB = new ClipState[9];
    protected static ClipState spriteCue;
    protected static ClipState spriteBall;
    protected static ClipState[] spriteTable = new ClipState[2];
    protected static ClipState[] spriteFrames;
    public static TextFont menuCanvas;
    public static TextFont optionsCanvas;
    public static TextFont activeCanvas = null;
    /**
     * Entries line up by index with ballColorNames and with the ids 0 to 8 accepted by
     * getColorName.
     */
    public static final int[] ballColors = {
        16250871, 15455531, 2974448, 15550794,
        7483054, 16153347, 2201105, 8796981, 2763306
    };
    public static final String[] ballColorNames = {
        "white", "yellow", "blue", "red",
        "purple", "orange", "green", "wine", "black"
    };
    /**
     * Returns the uppercase form of ballColorNames[id] for ids 0 to 8; any other id gives an empty
     * string.
     */
    public static final String getColorName(int id) {
        switch (id) {
        case 0:
            return "WHITE";
        case 1:
            return "YELLOW";
        case 2:
            return "BLUE";
        case 3:
            return "RED";
        case 4:
            return "PURPLE";
        case 5:
            return "ORANGE";
        case 6:
            return "GREEN";
        case 7:
            return "WINE";
        case 8:
            return "BLACK";
        }
        return "";
    }
    /**
     * Row 0 holds the current frame's counters and row 1 the running totals; column 5 keeps a
     * maximum rather than a sum (see recordMaxBreak and accumulateTotals).
     */
    public static int[][] scoreTable = new int[3][6];
    public static int[][] statsTable = new int[2][3];
    public static String blankText = new String();
    public static int playMode = 1;
    public static int playerOption = 2;
    public static boolean lastShotWon = false;
    public static FocusGroup menuScreen = null;
    public static FocusGroup gameScreen = new FocusGroup();
    public static Item soundButton = new Item(false);
    public static Item helpButton = new Item(true);
    public static Item startButton = new Item(true);
    public static Item exitButton = new Item(true);
    public static Item backButton = new Item(true);
    public static Item nextButton = new Item(true);
    public static Item resetButton = new Item(true);
    public static boolean isShowingHelp = false;
    public static boolean isShowingOptions = false;
    public static Widget activePanel;

    static {
        // Instances constructed but not kept.
        new FocusGroup();
        new Item(false);
        new Item(true);
        new Item(true);
        new Item(true);
    }

    public static int strokeCount = 0;
    public static int foulCount = 0;
    public static boolean isLocked = true;

    public static int ballsRemaining = 0;
    public static int selectedPocket = -1;
    public static int selectedBall = -1;
    public static int offsetX;
    public static int offsetY;
    public static Rect workVector;
    protected static int[] ballXs = new int[3];
    protected static int[] ballYs = new int[3];
    public static int[] shotVector = new int[3];
    protected static int[] ballVx = new int[3];
    protected static int[] ballVy = new int[3];
    protected static int[][] cushionPoints = new int[4][3];
    protected static int[][] pocketPoints = new int[5][3];
    protected static final short[] triangleIndices = {
        0, 1, 2, 0, 2, 3, 2, 4, 3
    };
    protected static final short[] quadIndices = {
        3, 0, 1, 2
    };
    protected static final short[] ringIndices = {
        2, 4, 3
    };
    protected static int[][] rackPositions = new int[7][3];
    protected static final short[] sideIndices = {
        0, 1, 5, 0, 6, 1
    };
    protected static final short[] cornerIndices = {
        6, 0, 1, 5
    };
    /**
     * Bounds of the gradient below, parsed as fixed-point 0.3 and 0.9.
     */
    private static int minScale = MathUtil.parseFixed("0.3");
    private static int maxScale = MathUtil.parseFixed("0.9");
    /**
     * Four stops between minScale and maxScale: the middle two sit at 42/60 and 59/60 of the
     * range, giving 0.3, 0.3 + 0.6 × 0.7 = 0.72, about 0.89, and 0.9.
     */
    protected static final int[] gradientColors = {
        minScale,
        minScale + MathUtil.mul(maxScale - minScale, MathUtil.div(0x2A0000, 0x3C0000)),
        minScale + MathUtil.mul(maxScale - minScale, MathUtil.div(0x3B0000, 0x3C0000)),
        maxScale
    };

    public static int fixedToInt(int v) {
        return GameCanvas.mapX(v);
    }

    public static int intToFixed(int v) {
        return GameCanvas.mapY(v);
    }

    /**
     * Stays true until endFrame sets PoolGame2.breakPending.
     */
    public static boolean isRunning() {
        if (!PoolGame2.breakPending) {
            return true;
        }
        return false;
    }

    /**
     * Closes a frame unless gameStage is 3; sets breakPending so isRunning turns false, records
     * whether player 0 won, updates statistics and requests screen 12.
     */
    public static void endFrame(int playerIndex) {
        if (MainMenuScreen.gameStage == 3) {
            return;
        }
        PoolGame2.breakPending = true;
        PoolGame2.lastTurnResult = playerIndex;
        lastShotWon = playerIndex == 0 ? true : false;
        // Statistics are skipped in engine state 7, the state popState sets when it replays a
        // stored snapshot.
        if (engine.state != 7) {
            if (PoolGame2.activePlayer == 0) {
                recordMaxBreak(0, 5, PoolGame2.turnScore);
                updateHighScore(PoolGame2.turnScore);

                // Counted in row 0 before the totals are folded, so the count also reaches row 1.
                if (highScore >= 100) {
                    addScore(0, 2, 1);
                }

            }
            // Row 0 is folded into row 1 before the frame counters below, which go straight into
            // row 1 and are not counted twice.
            accumulateTotals(1, 0);
            addScore(1, 3, 1);

            if (playerIndex == 0) {
                framesWon[0]++;
                addScore(1, 4, 1);
            } else {
                framesWon[1]++;
            }
        }
        setScreen(12);
    }

    /**
     * Chooses the name by stage alone; stages 0 to 5 have names and anything else gives an empty
     * string.
     */
    public static String getModeName(int gameType, int stage) {

        switch (stage) {
        case 0:
            return "8 BALL (UK)";
        case 1:
            return "8 BALL (USA)";
        case 2:
            return "9 BALL";
        case 3:
            return "STRAIGHT POOL";
        case 4:
            return "KILLER POOL";
        case 5:
            return "BONUS POOL";
        }

        return "";
    }

    private static void setScore(int scoreIndex, int categoryIndex, int value) {
        scoreTable[scoreIndex][categoryIndex] = value;
    }

    /**
     * Reads the current cell and stores that value plus one.
     */
    public static void addScore(int scoreIndex, int categoryIndex, int delta) {
        int currentValue = scoreTable[scoreIndex][categoryIndex];
        setScore(scoreIndex, categoryIndex, currentValue + 1);
    }

    /**
     * Keeps the larger of newValue and scoreTable[0][5], so column 5 only ever grows until
     * resetScores clears it.
     */
    public static void recordMaxBreak(int scoreIndex, int categoryIndex, int newValue) {
        int currentValue = scoreTable[0][5];
        if (newValue > currentValue) {
            setScore(0, 5, newValue);
        }
    }

    /**
     * Adds row 0 columns 0 to 4 into row 1, and sets row 1 column 5 to row 0's value only when it
     * is larger, so the totals keep the best break rather than a sum.
     */
    public static void accumulateTotals(int totalsIndex, int sourceIndex) {

        for (int i = 0; i < 5; i++) {
            setScore(1, i, scoreTable[1][i] + scoreTable[0][i]);
        }

        for (int i = 5; i < 6; i++) {
            if (scoreTable[0][5] > scoreTable[1][5]) {
                setScore(1, 5, scoreTable[0][5]);
            }
        }
    }

    /**
     * Clears row 0 only; the totals in row 1 survive.
     */
    public static void resetScores(int scoreIndex) {
        for (int i = 0; i < 6; i++) {
            scoreTable[0][i] = 0;
        }
    }

    /**
     * Ignores scores not above highScore; on a new best it replaces redoStates with the elements
     * of undoStates, keeping the snapshot list of the run that set the record.
     */
    public static void updateHighScore(int newScore) {
        if (newScore <= highScore) {
            return;
        }

        highScore = newScore;

        Vector sourceVector;
        Vector targetVector;
        Vector tempVector;

        sourceVector = undoStates;
        targetVector = redoStates;

        tempVector = sourceVector;
        if (tempVector == null || targetVector == null) {
            return;
        }

        targetVector.removeAllElements();
        for (int i = 0; i < tempVector.size(); i++) {
            targetVector.addElement(tempVector.elementAt(i));
        }
    }

    /**
     * With playerType 0 this is a best-of match: totalFrames 5 needs 3 wins, and the match also
     * ends once all 5 frames are played; every other playerType counts as over after one frame.
     */
    protected static boolean isMatchOver() {
        if (PoolGame2.playerType == 0) {
            int requiredFrames = totalFrames / 2 + 1;
            if (framesWon[0] >= requiredFrames || framesWon[1] >= requiredFrames) {
                return true;
            }
            if (framesWon[0] + framesWon[1] == totalFrames) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Fills playerNames and caches their pixel widths in nameWidths using SceneCanvas.labelFont,
     * choosing the source of the names by gameStage and PoolGame2.nominationMode.
     */
    public static void updatePlayerLabels() {
        if (MainMenuScreen.gameStage == 4 || MainMenuScreen.gameStage == 5) {
            playerNames[0] = QuickMatchScreen.activePlayerNames[0];
            playerNames[1] = QuickMatchScreen.activePlayerNames[0];
            nameWidths[0] = SceneCanvas.labelFont.measureWidth(playerNames[0]);
            nameWidths[1] = SceneCanvas.labelFont.measureWidth(playerNames[0]);
        } else {
            if (PoolGame2.nominationMode == 0) {

                // playerCount must not exceed 8, the length of playerNames and nameWidths, or the
                // loop runs past the arrays.
                for (int i = 0; i < PoolGame2.playerCount; i++) {
                    String label;

                    switch (i) {
                    case 0:
                        label = "P.ONE";
                        break;
                    case 1:
                        label = "P.TWO";
                        break;
                    case 2:
                        label = "P.THREE";
                        break;
                    case 3:
                        label = "P.FOUR";
                        break;
                    case 4:
                        label = "P.FIVE";
                        break;
                    case 5:
                        label = "P.SIX";
                        break;
                    case 6:
                        label = "P.SEVEN";
                        break;
                    case 7:
                        label = "P.EIGHT";
                        break;
                    default:
                        label = "";
                        break;
                    }

                    playerNames[i] = label;
                    nameWidths[i] = SceneCanvas.labelFont.measureWidth(playerNames[i]);
                }
            } else {

                // Names come from the surname table indexed by matchState and rackIndex; the
                // second slot shows REPLAY in stage 3 or PRACTICE for playerType 1 instead.
                playerNames[0] = QuickMatchScreen.playerSurnames[PoolGame2.matchState];

                if (MainMenuScreen.gameStage == 3) {
                    playerNames[1] = "REPLAY";
                } else if (PoolGame2.playerType == 1) {
                    playerNames[1] = "PRACTICE";
                } else {
                    playerNames[1] = QuickMatchScreen.playerSurnames[PoolGame2.rackIndex];
                }
                nameWidths[0] = SceneCanvas.labelFont.measureWidth(playerNames[0]);
                nameWidths[1] = SceneCanvas.labelFont.measureWidth(playerNames[1]);
            }

        }
    }

    public static byte[] savedState = null;
    public static int highScore = 0;
    private static byte[] lastSavedState = null;
    public static Vector undoStates = new Vector();
    private static Vector redoStates = new Vector();

    /**
     * A shotCount of 0 starts a new history, so earlier snapshots are dropped before the engine's
     * current state is appended.
     */
    public static void pushState() {
        if (PoolGame2.shotCount == 0) {
            undoStates.removeAllElements();
        }
        lastSavedState = engine.saveState();
        undoStates.addElement(lastSavedState);
    }

    /**
     * Replays the snapshot at index shotCount: loads it, puts the engine in state 7 and sets up
     * the shot from shotVector, powerScale and the spin values; returns false once every stored
     * snapshot has been used.
     */
    public static boolean popState() {
        if (PoolGame2.shotCount < undoStates.size()) {
            engine.loadState((byte[]) undoStates.elementAt(PoolGame2.shotCount));
            engine.setGameState(7);
            // Cue sound 8 when powerScale is above its default of 32768, otherwise 9.
            PoolGame2.cueSoundId = powerScale > 32768 ? 8 : 9;

            // The first replayed shot in stage 3 starts from a zero turnScore.
            if (PoolGame2.shotCount == 0 && MainMenuScreen.gameStage == 3) {
                PoolGame2.turnScore = 0;
            }

            engine.setupShot(shotVector, powerScale, spinX, spinY);
            // Advancing the index makes the next call take the following snapshot.
            PoolGame2.shotCount++;
            return true;
        }
        return false;
    }

    public static String[] playerNames = new String[8];
    public static String scoreText = "";
    private static int[] nameWidths = new int[8];
    protected static String[] scoreLabels = new String[8];

    /**
     * Builds the per-player scoreLabels and the central scoreText from engine values; nothing
     * changes while the engine is in state 7.
     */
    public static void updateScoreLabels() {
        if (engine.state == 7) {
            return;
        }

        if (PoolGame2.playerType == 0x3) {

            scoreLabels[0] = "" + PoolGame2.trickShotsLeft;
            scoreLabels[1] = "" + PoolGame2.trickShotsLeft;
            scoreText = "" + PoolGame2.trickShotsLeft;
        } else {

            for (int i = 0; i < PoolGame2.playerCount; i++) {
                scoreLabels[i] = "" + PoolGame2.playerScores[i];
                System.out.println("Here - " + i + " - " + PoolGame2.playerScores[i]);
            }

            // In stage 0, modes other than 3, 4 and 5 show dashes instead of the first two scores.
            if (MainMenuScreen.gameStage == 0) {
                if (selectedMode != 3 && selectedMode != 5 && selectedMode != 4) {
                    scoreLabels[0] = "-";
                    scoreLabels[1] = "-";
                }
            } else if (selectedMode != 3 && selectedMode != 5 && selectedMode != 4) {
                scoreLabels[0] = "" + PoolGame2.playerScores[0];
                System.out.println("Here 3");

                if (MainMenuScreen.gameStage == 1) {
                    scoreLabels[1] = "-";
                } else {
                    scoreLabels[1] = "" + PoolGame2.playerScores[1];
                }
            }
        }

        if (PoolGame2.playerType == 0x0) {

            if (selectedMode == 5 || selectedMode == 3) {
                scoreText = "" + PoolGame2.rackTarget;
            } else if (selectedMode == 4) {
                scoreText = "-";
            } else {
                // For example, framesWon {2, 1} with totalFrames 3 shows "2(3)1".
                scoreText = "" + framesWon[0] + "(" + totalFrames + ")" + framesWon[1];
            }
            return;
        }

        if (PoolGame2.playerType == 0x6) {

            scoreText = "" + PoolGame2.trickShotsLeft;
            return;
        }

        // Any playerType other than 0 and 6 ends with an empty scoreText, including type 3, whose
        // value set above is replaced here.
        scoreText = "";
    }

    /**
     * screenState 2 means a change to pendingScreen is waiting to be applied.
     */
    public static int pendingScreen = -1;
    public static int screenState = 1;

    /**
     * Drops a request that repeats the pending screen or, when nothing is pending, names the
     * screen the engine is already in; otherwise records it as pending.
     */
    public static void setScreen(int stateId) {
        if (screenState == 2 && pendingScreen == stateId) {
            return;
        }

        if (screenState != 2 && engine.state == stateId) {
            return;
        }
        pendingScreen = stateId;
        screenState = 2;
    }
    public static int roundCount = 0;
    public static int lastTick = 0;
}
