/*
 * Drives the darts match screen as a state machine over the STATE_ constants: changeState runs the
 * entry work for a new state, and updateScreen reloads the images that state needs, so it can be
 * called again after resources were freed. The match runs from bracket setup through selection,
 * turn start, each player's start, leg results and set tallies. It then reaches an ambience stage
 * that picks the winner from sets won, and finally game over, with legs, sets and bracket stage
 * kept in static counters. Timed transitions store a 16.16 fixed-point duration in opponentScore,
 * and currentRatio turns the elapsed animTime into progress against it. A static message slot with
 * a rising id, and a fade level with a per-time step, hold on-screen text and fading for the whole
 * class.
 */
package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.gfx.Bitmap;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sound.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.text.Text;
import com.dorbeno.j2me.lib.ui.control.InputState;
import com.dorbeno.j2me.lib.ui.control.Listener;
import com.dorbeno.j2me.lib.ui.screen.Menu;
import com.dorbeno.j2me.lib.ui.screen.Panel;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * The darting screen.
 */
public class GameScreen extends Screen implements Listener {
    /**
     * State codes held in state; changeState does the entry work for each, and updateScreen uses
     * the same codes to decide which images to load and which to free.
     */
    public static final int STATE_BRACKET_STAGES = 0;
    private static final int STATE_MATCH_LOSE = 1;
    private static final int STATE_SELECTION = 2;
    public static final int STATE_TURN_START = 3;
    public static final int STATE_PRE_PLAYER_START = 4;
    public static final int STATE_LEG_RESULT = 5;
    public static final int STATE_CALLOUT_OF_TURN_OUTCOME = 6;
    public static final int STATE_AMBIENCE = 7;
    public static final int STATE_GAMEOVER = 8;
    public static final int STATE_ENDMATCH = 9;
    /**
     * Durations in 16.16 fixed point, so 196608 is 3.0, 262144 is 4.0, 131072 is 2.0, 524288 is
     * 8.0 and 655360 is 10.0; changeState stores one in opponentScore, and several also serve as
     * message durations for showMessage.
     */
    private static final int TRANS_BRACKET_STAGES = 196608;
    private static final int TRANS_MATCH_WIN = 262144;
    private static final int TRANS_TURN_START = 131072;
    private static final int TRANS_AMBIENCE = 524288;
    private static final int TRANS_GAMEOVER = 655360;
    /**
     * Starts at -1, matching no state, so the first changeState skips the leaving cleanup and
     * updateScreen does only its common loads.
     */
    public int state = -1;
    /**
     * Elapsed time in the current state; changeState zeroes it and currentRatio divides it by
     * opponentScore.
     */
    private int animTime = 0;
    /**
     * Length of the timed part of the current state in 16.16 fixed point, or -1 when the state has
     * no fixed length; changeState sets it on every entry.
     */
    private int opponentScore = 0;
    public static int stateFrame = 0;
    /**
     * Clock for messages: showMessage stamps messageStart and messageEnd from it, and entering
     * STATE_TURN_START resets it to zero.
     */
    private static int animCurrent = 0;
    public boolean suppressMusic = false;
    private boolean waiting = false;
    private boolean paused = false;
    private boolean redraw = false;
    private boolean exiting = false;
    private static Rect screenRect;
    private static Rect messageRect = new Rect(0, 0, 0, 0);
    public static Rect boardRect = new Rect(0, 0, 0, 0);
    public static Rect scoreRect = new Rect(0, 0, 0, 0);
    public static Rect playerRect = new Rect(0, 0, 0, 0);
    private static Rect titleRect = new Rect(0, 0, 0, 0);
    private static Rect menuRect = new Rect(0, 0, 0, 0);
    private static Rect panelRect = new Rect(0, 0, 0, 0);
    private static int offsetX;
    private static int offsetY;
    private static int targetX;
    private static int targetY;
    private static int zoomLevel;
    private static int fadeLevel;
    private static int shakeTime;
    private static int fadeTarget;
    private static int fadeStep;
    private static Menu pauseMenu = new Menu();
    private static InputState pauseTitle = new InputState(false);
    private static InputState resumeItem = new InputState(true);
    private static InputState soundItem = new InputState(true);
    private static InputState restartItem = new InputState(true);
    private static InputState quitItem = new InputState(true);
    private static Menu confirmMenu = new Menu();
    private static InputState confirmTitle = new InputState(false);
    private static InputState confirmYes = new InputState(true);
    private static InputState confirmNo = new InputState(true);
    private static Menu exitMenu = new Menu();
    private static InputState exitTitle = new InputState(false);
    private static InputState exitYes = new InputState(true);
    private static InputState exitNo = new InputState(true);
    private static Menu optionsMenu = new Menu();
    private static InputState optionsTitle = new InputState(false);
    private static InputState musicItem = new InputState(true);
    private static InputState effectsItem = new InputState(true);
    private static InputState vibrateItem = new InputState(true);
    private static InputState helpItem = new InputState(true);
    private static InputState backItem = new InputState(true);
    private static String message;
    private static String[] messageLines = new String[8];
    private static int messageLineCount;
    /**
     * Counter bumped by every accepted showMessage and by every clearMessage, so a caller holding
     * an older id can tell its message was replaced or removed.
     */
    private static int messageId;
    private static int messageStart;
    private static int messageEnd;
    /**
     * Style 1 splits the text into messageLines; other styles leave messageLineCount at zero.
     */
    private static int messageStyle;
    public static String[] playerNames = null;
    public static String[] playerNames2 = null;
    public static String[] displayNames = null;
    private static String[] nickNames = null;
    private static String[] hometowns = null;
    public static String[] menuLabels = null;
    public static byte[] sceneData = null;
    public static byte[] paletteData = null;
    public static byte[][] dartData = new byte[3][];
    public static byte[] numDartsData = null;
    public static int[] playerIndices = new int[4];
    public static int[] trailColors = {16711891, 4737741, 4244844, 4243653, 9351359};
    /**
     * setsWon and legsWon count per side; the shown code only resets, increments and compares
     * slots 0 and 1, with ties going to side 1.
     */
    private static int[] setsWon = new int[4];
    public static int[] legsWon = new int[4];
    private int winner;
    public BaseDarts playerDarts;
    private BaseDarts activeDarts;
    private boolean matchPlay;
    public static int gameState;
    /**
     * Read as the number of bracket stages for each DartsGame.level: when bracketStage reaches
     * this entry the ambience stage loads the finale images. All four levels hold 3.
     */
    public static final int[] dartsPerRound = {3, 3, 3, 3};
    private static String[] winMsgA = {null, null, null, null};
    private static String[] winMsgB = {null, null, null, null};
    private static String[] winMsgC = {null, null, null, null};
    private static String[] winMsgD = {null, null, null, null};
    public static final int[] lowOdds = {
        FixedPoint.parse("0.1"),
        FixedPoint.parse("0.3"),
        FixedPoint.parse("0.5"),
        FixedPoint.parse("0.8")
    };
    public static final int[] highOdds = {
        FixedPoint.parse("0.4"),
        FixedPoint.parse("0.6"),
        FixedPoint.parse("0.9"),
        FixedPoint.parse("1.0")
    };
    public static int bracketStage;
    private static int setCount;
    private static int legCount;
    private static int opponentMask;
    private static Sprite boardBackground;
    private static Sprite boardSprite2;
    private static Sprite dartboardFile;
    private static Sprite dartboardPubFile;
    private static Sprite finaleFile;
    private static Sprite montageFile;
    private static Sprite[] playerModels = new Sprite[4];
    private static Sprite crowdModel;
    private static Sprite effectsFile;
    private static Bitmap[] idleFaces = new Bitmap[4];
    private static Bitmap[] throwFaces = new Bitmap[4];
    public static Bitmap[] glanceFaces = new Bitmap[4];
    private static Bitmap[] winFaces = new Bitmap[4];
    private static Bitmap[] loseFaces = new Bitmap[4];
    private static Bitmap[] portraits = new Bitmap[4];
    private static Bitmap[] nameplates = new Bitmap[4];
    private static Bitmap[] thumbnails = new Bitmap[4];
    public static Bitmap boardSprite;
    public static int[] sceneColors = {873357, 5542460, 13979692, 9672591, 9672591};
    public static Bitmap dartboardImage;
    public static Bitmap dartSprite;
    public static Bitmap dialogLayer;
    public static Bitmap overlayLayer;
    private static Bitmap shadowImage;
    public static Bitmap fontB;
    private static Bitmap arrowImage;
    private static Bitmap cursorImage;
    private static Bitmap frameImage;
    private static Bitmap highlightImage;
    public static Bitmap dartImage;
    public static Bitmap dartInBoardImage;
    public static Bitmap boardOverlay;
    private static Bitmap scoreImage;
    private static Bitmap bustImage;
    private static Bitmap checkoutImage;
    private static Bitmap legImage;
    private static Bitmap setImage;
    public static Bitmap iconLeft;
    public static Bitmap iconRight;
    public static Bitmap menuIcon;
    public static Bitmap exitIcon;
    private Image backgroundImage;
    private static Panel panel;
    private static Bitmap logoImage;
    private static Bitmap titleImage;
    private static Bitmap badgeImage;
    private static final int EPSILON = FixedPoint.parse("0.01");
    private static final int TENTH = FixedPoint.parse("0.1");
    private static final int QUARTER = FixedPoint.parse("0.25");
    private static final int SIX = FixedPoint.parse("6.0");
    private static int aimX;
    private static int aimY;
    private static final String[] introLinesA = {null, null, null};
    private static final String[] introLinesB = {null, null, null};
    private static final String[] outroLinesA = {null, null, null};
    private static final String[] outroLinesB = {null, null, null};
    private static int crowdVariant = 0;
    private boolean firstFrame = true;
    private static Random random = new Random();
    private boolean loaded = false;
    private int frameCount = 0;
    /**
     * List layout is computed once at class load from ScreenUtil, in declaration order, so each
     * field here may only use fields declared above it.
     */
    private static int listHeight = ScreenUtil.height - ScreenUtil.height / 8;
    private static int listWidth = ScreenUtil.centerX << 1;
    private static int rowCount = 8;
    private static int columnCount = 4;
    private static int columnWidth = ScreenUtil.scale(100);
    private static int rowHeight;
    /**
     * rowHeight is assigned inside this initializer, leaving room for rowCount plus two rows; for
     * a 320-pixel-high screen listHeight is 280, rowHeight 28 and halfRowHeight 14, then rowGap
     * below is (280 - 224) / 7 = 8 and listTop is 20.
     */
    private static int halfRowHeight = (rowHeight = listHeight / (rowCount + 2)) / 2;
    private static int columnGap = (listWidth - columnWidth * columnCount) / columnCount;
    private static int rowGap = (listHeight - rowHeight * rowCount) / (rowCount - 1);
    private static int listTop = (ScreenUtil.height - listHeight) / 2;
    private static int halfColumnGap = columnGap / 2;
    private static int scrollRow = 0;
    /**
     * playerIndices is a fresh array at this point, so the selection starts at index 0; the
     * cursor's from and to positions start equal to the cursor, so no movement is pending.
     */
    private static int selectedIndex = playerIndices[0];
    private static int scrollColumn = 0;
    private static int previousIndex = selectedIndex;
    private static int cursorX = 8;
    private static int cursorY = listTop;
    private static int cursorFromX = cursorX;
    private static int cursorFromY = cursorY;
    private static int cursorToX = cursorX;
    private static int cursorToY = cursorY;
    private static int[] rowOrder = null;
    private static int[] rowValues = new int[8];
    private static int[] columnValues = new int[4];
    private static int[] pairIndices = new int[2];
    private static int hoverIndex = -1;

    /**
     * Starts a fade of fadeLevel toward value, clamped to 0..1.0, by storing a per-time-unit step
     * in 16.16 fixed point; this method only sets fadeTarget and fadeStep and never moves
     * fadeLevel.
     */
    public static void animateTo(int value, int time) {
        // 65536 is 1.0 in 16.16 fixed point
        int clamped = value < 0
                ? 0
                : (value > 65536 ? 65536 : value);
        // Asking for the level already held returns early with no fade pending.
        if (clamped == fadeLevel) {
            fadeTarget = clamped;
            fadeStep = 0;
            return;
        }
        fadeTarget = clamped;
        // Step is (target - level) / time in 16.16: from level 0 to 65536 over time 131072 (2.0)
        // gives (65536 << 16) / 131072 = 32768, or 0.5 per unit. The long cast keeps the shift
        // from overflowing; a zero time throws ArithmeticException when the level differs.
        fadeStep = (int) (((long) (fadeTarget - fadeLevel) << 16) / time);
    }

    /**
     * Sets fadeLevel and fadeTarget together to the clamped value, so the level is already at its
     * target; fadeStep is left as it was.
     */
    public static void setValueImmediately(int value) {
        int clamped = value < 0
                ? 0
                : (value > 65536 ? 65536 : value);
        fadeTarget = fadeLevel = clamped;
    }

    /**
     * Puts msg in the single message slot unless one is shown and force is false; in that case it
     * returns -1 and keeps the old message. On success it returns the new messageId, which callers
     * can pass to isMessageNewerThan.
     */
    public static int showMessage(String msg, boolean force,
            int duration, int style) {
        // The text is upper-cased before anything else, so literal messages such as the draw text
        // are shown in capitals; a null msg throws NullPointerException here even when the call
        // would be refused.
        msg = msg.toUpperCase();
        if (message != null && !force) {
            return -1;
        }
        message = msg;
        messageStart = animCurrent;
        // The display window runs from animCurrent to animCurrent plus duration, in the same units
        // as the TRANS constants.
        messageEnd = animCurrent + duration;
        messageStyle = style;
        messageId++;
        if (style == 1) {
            int count = 0;
            messageLines[0] = "";
            int start = 0;
            // Splits on each newline: "A\nB" gives lines A and B with a count of 2, and a trailing
            // newline gives an empty last line. messageLines has eight slots, so a message may
            // hold at most eight lines.
            while (start != -1) {
                int newline;
                if ((newline = message.indexOf('\n', start)) == -1) {
                    messageLines[count++] = message.substring(start);
                    start = -1;
                    continue;
                }
                messageLines[count++] = message.substring(start, newline);
                start = newline + 1;
            }
            messageLineCount = count;
        } else {
            messageLineCount = 0;
        }
        return messageId;
    }

    /**
     * Empties the slot and bumps messageId so ids handed out earlier read as older; the line array
     * is cleared too.
     */
    public static void clearMessage() {
        message = null;
        messageId++;
        for (int i = 0; i < messageLines.length; i++) {
            messageLines[i] = null;
        }
    }

    public static boolean hasMessage() {
        return message != null;
    }

    /**
     * True once a newer message has been shown, or the slot cleared, since messageID was returned
     * by showMessage.
     */
    public static boolean isMessageNewerThan(int messageID) {
        return messageId > messageID;
    }

    /**
     * Progress through a timed state as animTime / opponentScore in 16.16: animTime 98304 (1.5)
     * with opponentScore 196608 (3.0) gives (98304 << 16) / 196608 = 32768, or 0.5. When
     * opponentScore is negative there is no fixed length, so the raw animTime is returned.
     */
    private int currentRatio() {
        return opponentScore < 0
                ? animTime
                : (int) (((long) animTime << 16) / opponentScore);
    }

    /**
     * Reloads the graphics needed by the current state.
     */
    public final void updateScreen() {
        // Memory is reclaimed first, and the crowd model is loaded for every state before the
        // state-specific loads.
        Application.collectGarbage();
        crowdModel.load();
        // The first three states fall through, so STATE_BRACKET_STAGES and STATE_MATCH_LOSE also
        // get all the work of STATE_SELECTION: menu and dart sprites loaded, dartboards and
        // side-view layers unloaded, then the matchup background and board images loaded.
        switch (state) {
            case STATE_BRACKET_STAGES:
                BaseDarts.dartSprites.load();
                // fall through
            case STATE_MATCH_LOSE:
                if (DartsGame.menuSprites != null) {
                    DartsGame.menuSprites.load();
                }
                BaseDarts.dartSprites.load();
                // fall through
            case STATE_SELECTION:
                BaseDarts.dartSprites.load();
                dartboardFile.unload();
                dartboardPubFile.unload();
                if (dialogLayer != null) {
                    dialogLayer.unload();
                }
                if (overlayLayer != null) {
                    overlayLayer.unload();
                }
                Application.collectGarbage();
                // The background is decoded only when none is held, so repeated calls keep the
                // existing image.
                if (backgroundImage == null) {
                    backgroundImage = Sprite.loadImage("/matchup_bg.png");
                }
                if (state == STATE_SELECTION) {
                    boardSprite2.load();
                    montageFile.load();
                } else {
                    boardSprite2.load();
                    montageFile.load();
                }
                break;
            // The four in-match states drop the menu board images and load the dartboard and
            // side-view background for the current venue: venue 1 uses dialogLayer, any other
            // venue uses overlayLayer. An existing bitmap is reloaded rather than read again from
            // file.
            case STATE_TURN_START:
            case STATE_PRE_PLAYER_START:
            case STATE_LEG_RESULT:
            case STATE_CALLOUT_OF_TURN_OUTCOME:
                BaseDarts.dartSprites.load();
                boardSprite2.unload();
                montageFile.unload();
                loadDartboard();
                if (DartsGame.venue == 1) {
                    if (dialogLayer == null) {
                        dialogLayer = Bitmap.fromFile("player-side-view-background_00.png");
                    } else {
                        dialogLayer.load();
                    }
                    if (dialogLayer == null) {
                        break;
                    }
                    break;
                }
                if (overlayLayer == null) {
                    overlayLayer = Bitmap.fromFile("player-side-view-pub-background_00.png");
                } else {
                    overlayLayer.load();
                }
                if (overlayLayer == null) {
                    break;
                }
                break;
            // Frees the match images before loading the board; once bracketStage reaches the stage
            // count for the level, the background is dropped and memory collected before the
            // montage and finale load, and only then is the background decoded again. This matches
            // the loads done on entering STATE_AMBIENCE, so a later call restores the same images.
            case STATE_AMBIENCE:
                dartboardFile.unload();
                dartboardPubFile.unload();
                if (dialogLayer != null) {
                    dialogLayer.unload();
                }
                if (overlayLayer != null) {
                    overlayLayer.unload();
                }
                Application.collectGarbage();
                boardSprite2.load();
                if (bracketStage >= dartsPerRound[DartsGame.level]) {
                    backgroundImage = null;
                    Application.collectGarbage();
                    montageFile.load();
                    finaleFile.load();
                    backgroundImage = Sprite.loadImage("/matchup_bg.png");
                    break;
                }
                break;
            // Other states, including game over and end of match, get only the common collection
            // and crowd load.
            default:
                break;
        }
    }

    /**
     * Creates the dartboard sprite file and its image once, on first need, and loads the image on
     * every call; venue 1 uses the dartboard file and dartboardImage, all other venues use the pub
     * file and dartSprite.
     */
    private static void loadDartboard() {
        if (DartsGame.venue != 1) {
            if (dartboardPubFile == null) {
                dartboardPubFile = new Sprite("/dartboardpub.is", false);
            }
            if (dartSprite == null) {
                dartSprite = dartboardPubFile.getImage("dartboard-pub");
            }
            dartSprite.load();
        }
        if (DartsGame.venue == 1) {
            if (dartboardFile == null) {
                dartboardFile = new Sprite("/dartboard.is", false);
            }
            if (dartboardImage == null) {
                dartboardImage = dartboardFile.getImage("dartboard");
            }
            dartboardImage.load();
        }
    }

    /**
     * Leaves the current state, sets the new one and runs its entry work, resetting timers and the
     * pause menu and choosing opponentScore for the new state. Counters for legs, sets and bracket
     * stages are updated here, so the order of states drives the match result.
     */
    private void changeState(int newState) {
        // Only STATE_MATCH_LOSE has leaving work: its background and menu sprites are released
        // before the next state loads its own.
        switch (state) {
            case STATE_MATCH_LOSE:
                backgroundImage = null;
                if (DartsGame.menuSprites != null) {
                    DartsGame.menuSprites.unload();
                }
                break;
            default:
                break;
        }
        state = newState;
        // Restart is offered from the pause menu in every state except STATE_PRE_PLAYER_START.
        if (state != STATE_PRE_PLAYER_START) {
            restartItem.enabled = true;
        } else {
            restartItem.enabled = false;
        }
        pauseMenu.selection = 1;
        pauseMenu.refresh();
        // Zeroing animTime makes currentRatio start from 0 in the new state.
        animTime = 0;
        stateFrame = 0;
        switch (state) {
            case STATE_BRACKET_STAGES:
                Application.collectGarbage();
                if (DartsGame.menuSprites != null) {
                    DartsGame.menuSprites.load();
                }
                if (backgroundImage == null) {
                    backgroundImage = Sprite.loadImage("/matchup_bg.png");
                }
                boardSprite2.load();
                montageFile.load();
                // Sets one bit per entry of playerNames2 except the player's own pick: with four
                // names and playerIndices[0] = 2 the mask is 1011 in binary, or 11. playerNames2
                // must be loaded before this state, and only 32 entries fit in the int.
                opponentMask = 0;
                for (int index = 0; index < playerNames2.length; index++) {
                    if (index != playerIndices[0]) {
                        opponentMask |= 1 << index;
                    }
                }
                opponentScore = TRANS_BRACKET_STAGES;
                break;
            case STATE_MATCH_LOSE:
                Sound.stop(1);
                Application.collectGarbage();
                if (backgroundImage == null) {
                    backgroundImage = Sprite.loadImage("/matchup_bg.png");
                }
                boardSprite2.load();
                montageFile.load();
                loadPlayerModels();
                crowdModel.load();
                // Only the two sides' sets and the set counter are reset for a new match.
                setsWon[0] = 0;
                setsWon[1] = 0;
                setCount = 0;
                opponentScore = TRANS_MATCH_WIN;
                break;
            case STATE_SELECTION:
                boardSprite2.load();
                montageFile.load();
                // Leg tallies reset here, before turns start, so set results compare only the legs
                // of the current set.
                legsWon[0] = 0;
                legsWon[1] = 0;
                legCount = 0;
                resetScroll();
                Sound.stop(0);
                // Integer division by 100 maps 0 to 99 onto 0, 100 to 199 onto 1 and 200 to 299
                // onto 2.
                crowdVariant = randomInRange(0, 299) / 100;
                opponentScore = -1;
                break;
            case STATE_TURN_START:
                boardSprite2.unload();
                montageFile.unload();
                Application.collectGarbage();
                loadDartboard();
                // Pub venues need the crowd, player models and overlayLayer; venue 1 needs only
                // dialogLayer.
                if (DartsGame.venue != 1) {
                    crowdModel.load();
                }
                if (DartsGame.venue != 1) {
                    loadPlayerModels();
                    if (overlayLayer == null) {
                        overlayLayer = Bitmap.fromFile("player-side-view-pub-background_00.png");
                    } else {
                        overlayLayer.load();
                    }
                    if (overlayLayer == null) {
                    }
                } else if (dialogLayer == null) {
                    dialogLayer = Bitmap.fromFile("player-side-view-background_00.png");
                } else {
                    dialogLayer.load();
                }
                // Restarting the message clock here means messages shown from now on are timed
                // from zero.
                animCurrent = 0;
                // Only the first leg calls playerDarts.begin with side 0 and shows the opening
                // text, for 4.0.
                if (legCount == 0) {
                    playerDarts.begin(gameState, 0);
                    showMessage("" + Text.get(111) + "", true, 262144, 0);
                }
                opponentScore = -1;
                break;
            case STATE_PRE_PLAYER_START:
                clearMessage();
                // The starting side alternates by leg: XOR with the low bit of legCount flips it
                // on odd legs, so with getWinner 0, leg 1 starts with side 1 and leg 2 with side
                // 0.
                int arg = playerDarts.getWinner() ^ (legCount & 0x00000001);
                activeDarts.begin(gameState, arg);
                // Against the computer the message names that side's chosen player and lasts 3.0;
                // in multiplayer it gives the player number and lasts 2.0.
                if (!playerDarts.isMultiplayer()) {
                    showMessage(playerNames2[playerIndices[arg]].toUpperCase() + " "
                            + Text.get(112) + "", true, TRANS_BRACKET_STAGES,
                            0);
                } else {
                    showMessage("" + Text.get(114) + " " + (arg + 1)
                            + " " + Text.get(115) + "", true, TRANS_TURN_START,
                            0);
                }
                opponentScore = -1;
                break;
            case STATE_LEG_RESULT:
                // A negative winner means no side took the leg, so no tally rises, but legCount
                // still does and the next starting side still flips.
                if (activeDarts.getWinner() >= 0) {
                    legsWon[activeDarts.getWinner()]++;
                }
                legCount++;
                // In match play, multiplayer names the winning player number or shows the draw
                // text; otherwise side 0, side 1 and a draw each get their own text. Outside match
                // play the same split uses other texts. Every case lasts 3.0.
                if (matchPlay) {
                    if (activeDarts.isMultiplayer()) {
                        if (activeDarts.getWinner() < 0) {
                            showMessage("" + Text.get(190) + "", true,
                                    TRANS_BRACKET_STAGES, 0);
                        } else {
                            showMessage("PLAYER " + (activeDarts.getWinner() + 1) + " "
                                    + Text.get(120) + "", true,
                                    TRANS_BRACKET_STAGES, 0);
                        }
                    } else if (activeDarts.getWinner() == 0) {
                        showMessage("" + Text.get(118) + "", true,
                                TRANS_BRACKET_STAGES, 0);
                    } else if (activeDarts.getWinner() == 1) {
                        showMessage("" + Text.get(119) + "", true,
                                TRANS_BRACKET_STAGES, 0);
                    } else {
                        showMessage("it's a draw", true, TRANS_BRACKET_STAGES,
                                0);
                    }
                } else if (activeDarts.getWinner() == 0) {
                    showMessage("" + Text.get(116) + "", true,
                            TRANS_BRACKET_STAGES, 0);
                } else if (activeDarts.getWinner() == 1) {
                    showMessage("" + Text.get(117) + "", true,
                            TRANS_BRACKET_STAGES, 0);
                } else {
                    showMessage("it's a draw", true, TRANS_BRACKET_STAGES,
                            0);
                }
                opponentScore = -1;
                break;
            case STATE_CALLOUT_OF_TURN_OUTCOME:
                // The set goes to side 0 only with strictly more legs; a tie such as 2 to 2 gives
                // it to side 1.
                int v = legsWon[0] > legsWon[1] ? 0 : 1;
                setsWon[v]++;
                setCount++;
                opponentScore = -1;
                break;
            case STATE_AMBIENCE:
                // Same tie rule for the match: side 1 wins unless side 0 has strictly more sets. A
                // side-1 win switches the music unless suppressMusic is set.
                winner = setsWon[0] > setsWon[1] ? 0 : 1;
                if (winner == 1 && !suppressMusic) {
                    Sound.stop(0);
                    Sound.play(0, 2, true, 0, 100);
                }
                // bracketStage advances before the finale check, so reaching the level's stage
                // count here loads the finale images.
                bracketStage++;
                if (dartboardFile != null) {
                    dartboardFile.unload();
                }
                if (dartboardPubFile != null) {
                    dartboardPubFile.unload();
                }
                if (dialogLayer != null) {
                    dialogLayer.unload();
                }
                if (overlayLayer != null) {
                    overlayLayer.unload();
                }
                Application.collectGarbage();
                boardSprite2.load();
                if (bracketStage >= dartsPerRound[DartsGame.level]) {
                    // The old background is released and memory collected before the montage and
                    // finale load, then the background is decoded again afterwards.
                    backgroundImage = null;
                    Application.collectGarbage();
                    montageFile.load();
                    finaleFile.load();
                    backgroundImage = Sprite.loadImage("/matchup_bg.png");
                }
                opponentScore = TRANS_AMBIENCE;
                break;
            case STATE_GAMEOVER:
                // The level is marked complete and bracketStage reset to 0, so the next run starts
                // at the first stage.
                DartsGame.completeLevel(DartsGame.level);
                bracketStage = 0;
                opponentScore = TRANS_GAMEOVER;
                break;
            case STATE_ENDMATCH:
                opponentScore = -1;
                break;
            default:
                opponentScore = -1;
                break;
        }
    }

}
