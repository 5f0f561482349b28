/*
 * Runs the screen flow of a card game as one static state machine: callers queue a state with
 * setPendingState, and update() first applies it through applyPendingState, then handles input for
 * currentState, while paint() draws whatever currentState and, inside gameplay state 8, subState
 * select. Boot takes states 1 to 3 to load fonts, text, sprites and saved settings, then moves
 * through the language menu (4) and splash (6) to the main menu (7). Menu actions open stacked
 * MenuScreen objects, scrolling text panels (state 11) or card grids (state 12). Touch input
 * shares the spriteSlots and zoneSprites arrays, which the draw methods rebuild lazily whenever
 * zonesDirty is set. Settings persist in the "SETTINGS" record, and the high-score table is sorted
 * and rendered here too.
 */
package com.dorbeno.j2me.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.ScaledCanvas;
import unnamed.SpriteImage;
import unnamed.SpriteSheet;

/**
 * All state is static, so every method reads and writes the same fields; there is never more than
 * one controller at a time.
 */
public final class GameScreen {
    /**
     * Once startTable sets this, paint draws only a black screen with the intro texts and returns
     * early; nothing in this class clears it again.
     */
    public static boolean showLevelIntro;
    /**
     * Selects the branch run by update() and paint(); changed by applyPendingState, or set
     * directly when a panel closes or gameplay resumes.
     */
    public static byte currentState;
    /**
     * Next state requested by setPendingState; a negative value, or one equal to currentState, is
     * ignored by applyPendingState.
     */
    public static byte pendingState;
    public static BitmapFont fontLarge;
    public static BitmapFont fontSmall;
    public static TextPack textPack;
    /**
     * The four arrow images are loaded in boot state 2 and back the arrow touch zones in slots 3
     * to 6.
     */
    private static SpriteImage touchUpImage;
    private static SpriteImage touchDownImage;
    public static SpriteImage touchLeftImage;
    public static SpriteImage touchRightImage;
    /**
     * Size of each soft-key touch box, derived in state 2 from the width w of uiElements frame 0
     * as 2w by 1.5w; for w = 20 the box is 40 by 30.
     */
    private static int cardWidth;
    private static int cardHeight;
    /**
     * Top edge of the soft-key row, screenHeight minus cardHeight, e.g. 320 - 30 = 290; the panel
     * arrows are centred vertically in this row.
     */
    private static int panelY;
    /**
     * Arrow image size; touchArrowHalf is half the height and touchArrowSpan one and a half
     * heights, so a 16-pixel arrow gives 8 and 24.
     */
    public static int touchArrowWidth;
    private static int touchArrowHeight;
    private static int touchArrowHalf;
    public static int touchArrowSpan;
    /**
     * Nine touch zones: 0 and 1 are the right and left soft keys and survive clearSprites, 2 is
     * the full-screen splash zone, 3 and 4 the left and right arrows, 5 and 6 the up and down
     * arrows.
     */
    public static TouchZone[] spriteSlots;
    /**
     * Per-row touch zones of the current gameplay sub-screen; handleTouch compares a hit's index
     * with menuSelection, selectedOpponent, subToggle or selectedTable, so each draw method must
     * keep zone index equal to option index.
     */
    private static TouchZone[] zoneSprites;
    public static int pageIndex;
    /**
     * When true, the next paint of a gameplay sub-screen rebuilds its touch zones and then clears
     * this flag.
     */
    private static boolean zonesDirty;
    private static boolean stateChanged;
    public static StringTable textStrings;
    private static Image splashImage;
    /**
     * Time the operator logo appeared; finishBoot waits until 3000 ms after it, which passes at
     * once while it is still 0.
     */
    private static long splashStartTime;
    /**
     * Value of the "Operator-Mode" application property, 0 when the property is absent; 1 and 2
     * enable the operator menu, 3 shows an operator logo.
     */
    private static int operatorMode;
    private static int requestResult;
    /**
     * Title image painted over white while currentState is below 4; released on entering the main
     * menu.
     */
    private static Image loadingImage;
    private static Image splashImageFront;
    private static Image splashImageBack;
    /**
     * Top of the menu stack; each opened screen keeps the previous one as its parent, and
     * popScreen returns to it.
     */
    public static MenuScreen currentScreen;
    /**
     * Text ids of the four table names, indexed by selectedTable or completedTable.
     */
    private static int[] levelNameIds;
    /**
     * Title text id for each gameplay subState from 0 to 11, indexed by subState.
     */
    private static int[] menuLabelIds;
    /**
     * Hint text id for each subState used by drawOptionPanel; 0 marks sub-screens with no hint,
     * and subStates 7 and 8 also read the following id.
     */
    private static final int[] hintLabelIds;
    /**
     * State 2 bumps introStep and paint draws only while introDrawnStep lags behind it, so each
     * intro image is drawn once per step.
     */
    private static byte introStep;
    private static byte introDrawnStep;
    private static byte selectedLevel;
    /**
     * Non-null only when a name came from text id 35 or from saved settings; saveSettings writes
     * the name only in that case.
     */
    private static char[] playerNameChars;
    public static String playerName;
    public static boolean settingEnabled;
    /**
     * Chooses the soft-key icons in drawSoftKeysDefault and whether handleMenuInput reads the
     * cancel key; many branches overwrite it every tick.
     */
    private static byte softKeyMode;
    private static short[] sensorData;
    private static boolean savedFlagA;
    private static boolean savedFlagB;
    public static byte languageIndex;
    /**
     * One saved flag, written and read as the last byte of the settings record.
     */
    private static boolean[] savedUnlocked;
    /**
     * Choice on the first gameplay sub-screen: 0 leads to the target-hands game whose final score
     * enters the high-score table, 1 to the table and tournament path.
     */
    public static int menuSelection;
    /**
     * Table index 0 to 3, laid out as a 2 by 2 grid by levelIconPositions: 0 and 1 on the top row,
     * 2 and 3 below.
     */
    public static int selectedTable;
    public static int selectedOpponent;
    /**
     * Opponents shown in the list; starts at 4, grows by one per table won and becomes 8 once
     * every table is unlocked.
     */
    public static int opponentCount;
    /**
     * Number of tables that can be picked, from 1 to 4; tables past it get a padlock frame unless
     * allTablesUnlocked.
     */
    public static int unlockedTables;
    private static int completedTable;
    /**
     * Sprite frame of the rival shown after a win, always completedTable + 3 when set by
     * nextRound.
     */
    private static int rivalFrame;
    public static boolean allTablesUnlocked;
    /**
     * Count of entries in selectionFlags equal to 1, kept between 0 and 4 by the opponent-list
     * keys.
     */
    public static int selectedCount;
    public static int[] selectionFlags;
    /**
     * Gameplay sub-screen index; update and paint both switch on it, and a change clears touch
     * zones at the end of update.
     */
    private static int subState;
    /**
     * Two-way choice on sub-screen 10: 1 picks random opponents and goes straight to the table
     * grid, 0 goes to the opponent list.
     */
    private static int subToggle;
    /**
     * Hands to play in the target-hands game, kept within 1 to 9 by sub-screen 11.
     */
    public static int targetHands;
    /**
     * While true, gameplay sub-screen 12 plays the deal curtain instead of calling Hud.update;
     * drawDealCurtain clears it when the curtain opens.
     */
    public static boolean showingResults;
    /**
     * Vertical position of screen titles; replaced by the small font's character height during
     * boot.
     */
    private static int marginY;
    public static boolean cheatsEnabled;
    /**
     * Counts down once per painted frame while the cheat banner is visible.
     */
    public static int cheatOverlayTimer;
    public static final char[] letterChars;
    public static int displayCounter;
    /**
     * Fraction of screen height where the splash prompt sits; for a 320-pixel screen 0.850 gives
     * 272, and state 6 setup subtracts 6.
     */
    private static Fixed splashTextRatio;
    private static int splashTextY;
    /**
     * Counts 0 to 16 and wraps, so the splash overlay image shows on frames 3 and 11 of every 17.
     */
    private static int flashFrame;
    /**
     * hiScoreScroll moves one pixel per frame and hiScoreScrollDown flips at each end, giving a
     * ping-pong scroll once the list is taller than its area.
     */
    private static boolean hiScoreScrolling;
    private static int hiScoreScroll;
    private static boolean hiScoreScrollDown;
    /**
     * Name being edited on sub-screen 17 and recorded with a new high score; six letters wide by
     * default.
     */
    private static String playerNameDefault;
    private static int nameCursor;
    public static boolean hiScoreSaved;
    public static int handRankIndex;
    /**
     * Bar height of the deal curtain in pixels; dealCounter counts the banner frames of phase 0
     * and dealPhase runs 0 to 3.
     */
    private static int dealAnimY;
    public static int dealCounter;
    public static int dealPhase;
    /**
     * X positions of the two progress lines; after slideTimer counts 90 frames down they slide
     * apart until rightX reaches twice the screen width.
     */
    private static int leftX;
    private static int rightX;
    private static int slideTimer;
    /**
     * Four (x, y) pairs in 240 by 320 design units, scaled at draw time, giving the top-left
     * corner of each table icon.
     */
    private static final int[] levelIconPositions;
    private static char[] resultMessage;
    /**
     * Horizontal offset of sliding sprites; it starts at screen width and shrinks by scrollStep,
     * one eighth of the width, so a slide-in takes eight frames (240 and 30 on a 240-pixel
     * screen).
     */
    private static int menuScroll;
    private static int scrollStep;
    private static short[] aboutTitleIds;
    private static char[] aboutChars;
    /**
     * Top of the credits text, starting at the screen bottom and moving up one pixel per tick;
     * messageHeight is the text's full height.
     */
    private static int messageY;
    private static int messageHeight;
    private static char[] headerText;
    /**
     * Up to three text columns of the panel screen, all drawn from the same panelCurY.
     */
    private static char[][] panelLines;
    /**
     * Panel behaviour: 1 asks for confirm or cancel, 3 scrolls, 0 and 2 only wait for the close
     * key; short screens promote 0 to 3 when drawn.
     */
    private static int panelMode;
    /**
     * States used by a confirm panel: confirm queues returnState, cancel queues cancelState; a
     * closing info panel jumps to returnState directly.
     */
    private static byte returnState;
    private static byte cancelState;
    private static BitmapFont panelFont;
    /**
     * Scroll range of panels and grids: panelCurY never goes below the start position panelMinY,
     * and the text's bottom may not rise above screenHeight minus panelMinY.
     */
    private static int panelMinY;
    private static int panelCurY;
    private static int[] panelX;
    private static int[] panelFlags;
    /**
     * Soft-key mode in effect before a panel opened, restored when it closes.
     */
    private static int savedSoftKeyMode;
    /**
     * Screen-height and screen-width fractions turned into pixel layout values during boot.
     */
    private static Fixed titleYRatio;
    private static int titleY;
    private static int titleX;
    private static int panelMargin;
    private static int panelTop;
    /**
     * Column x positions for two-page panels; twoColumnAnchors and scoreColumnAnchors hold the
     * matching anchor flags.
     */
    private static int[] twoColumnX;
    private static int[] scoreColumnX;
    private static Fixed panelTopRatio;
    private static Fixed panelMarginRatio;
    private static int[] twoColumnAnchors;
    private static int[] scoreColumnAnchors;
    /**
     * Ten example hands, each row paired with the same index in handRankNameIds when the rank
     * guide grid is shown.
     */
    private static Card[][] sampleHands;
    private static int[] handRankNameIds;
    private static int[] gridLabelIds;
    /**
     * Cards and labels of the grid screen; a null row ends the grid and a null label adds no text
     * under its row.
     */
    private static Card[][] hitGrid;
    private static char[][] hitTexts;
    private static Fixed gridTopRatio;
    /**
     * Total grid height, used by state 12 to stop upward scrolling once the last row is on screen.
     */
    private static int panelTotalHeight;
    /**
     * Bundle name for each language index, passed to StringTable.load.
     */
    private static String[] languageNames;
    /**
     * Application property names read for the operator menu label, indexed by language.
     */
    private static String[] menuBundleNames;

    static {
        String[] emptyTexts = {"", "", "", "", "", "", "", "",
                ""};
        spriteSlots = new TouchZone[9];
        pageIndex = 0;
        zonesDirty = false;
        splashStartTime = 0L;
        levelNameIds = new int[]{395, 396, 397, 398};
        menuLabelIds = new int[]{383, 399, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394};
        hintLabelIds = new int[]{0, 0, 0, 365, 0, 366, 367, 368, 370};
        int[] emptyIds = {};
        playerName = "YOU";
        settingEnabled = true;
        softKeyMode = 0;
        sensorData = new short[2];
        languageIndex = -1;
        savedUnlocked = new boolean[1];
        menuSelection = 0;
        selectedTable = 0;
        selectedOpponent = 0;
        opponentCount = 4;
        unlockedTables = 1;
        completedTable = 1;
        rivalFrame = 1;
        allTablesUnlocked = false;
        selectedCount = 0;
        selectionFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        subState = 0;
        subToggle = 0;
        targetHands = 1;
        showingResults = true;
        // Reads GameCanvas2 while this class initialises, so its screen size must already be set.
        marginY = GameCanvas2.centerY >> 2;
        cheatsEnabled = false;
        cheatOverlayTimer = 0;
        letterChars = new char[]{};
        displayCounter = 0;
        Fixed.parse("0.042");
        Fixed.parse("0.333");
        String[] loadingTexts = {"LOADING...", "CARGANDO...", "CHARGEMENT...", "CARICAMENTO...", "LADEN..."};
        splashTextRatio = Fixed.parse("0.850");
        flashFrame = 0;
        hiScoreScrolling = false;
        hiScoreScroll = 0;
        hiScoreScrollDown = true;
        char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
                'U', 'V', 'W', 'X', 'Y', 'Z'};
        playerNameDefault = "PLAYER";
        nameCursor = 0;
        hiScoreSaved = false;
        handRankIndex = 4;
        dealAnimY = GameCanvas2.screenHeight >> 2;
        dealCounter = 100;
        dealPhase = 0;
        leftX = GameCanvas2.screenWidth >> 1;
        rightX = GameCanvas2.screenWidth >> 1;
        slideTimer = 90;
        levelIconPositions = new int[]{60, 110, 180, 110, 60, 210, 180, 210};
        menuScroll = GameCanvas2.screenWidth;
        scrollStep = GameCanvas2.screenWidth >> 3;
        aboutTitleIds = new short[]{258};
        panelLines = new char[3][];
        panelX = new int[3];
        panelFlags = new int[3];
        titleYRatio = Fixed.parse("0.094");
        panelTopRatio = Fixed.parse("0.155");
        panelMarginRatio = Fixed.parse("0.055");
        twoColumnAnchors = new int[]{4, 4};
        scoreColumnAnchors = new int[]{4, 8};
        // Card takes suit first, then rank, with suits 0 to 3 and ranks 0 to 12 as used throughout
        // these tables.
        sampleHands = new Card[][]{{new Card(0, 8), new Card(0, 9), new Card(0, 10), new Card(0, 11), new Card(0, 12)},
                {new Card(3, 2), new Card(3, 3), new Card(3, 4), new Card(3, 5), new Card(3, 6)},
                {new Card(1, 11), new Card(3, 11), new Card(0, 11), new Card(2, 11), new Card(2, 1)},
                {new Card(1, 8), new Card(0, 8), new Card(2, 8), new Card(3, 12), new Card(2, 12)},
                {new Card(2, 8), new Card(2, 11), new Card(2, 0), new Card(2, 4), new Card(2, 5)},
                {new Card(3, 5), new Card(2, 6), new Card(1, 7), new Card(2, 8), new Card(0, 9)},
                {new Card(3, 3), new Card(0, 3), new Card(2, 3), new Card(1, 9), new Card(0, 12)},
                {new Card(1, 12), new Card(0, 12), new Card(3, 1), new Card(2, 1), new Card(3, 9)},
                {new Card(1, 10), new Card(0, 10), new Card(0, 0), new Card(2, 6), new Card(3, 7)},
                {new Card(2, 12), new Card(3, 1), new Card(1, 2), new Card(3, 3), new Card(0, 4)}};
        Card[][] straightHands = {{new Card(3, 3), new Card(3, 2), new Card(3, 1), new Card(3, 0), new Card(3, 12)},
                {new Card(1, 3), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
                {new Card(1, 4), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
                {new Card(1, 4), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
                {new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12)},
                {new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12)},
                {new Card(1, 4), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0)},
                {new Card(1, 5), new Card(3, 2), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
                {new Card(1, 5), new Card(3, 3), new Card(0, 1), new Card(2, 0), new Card(2, 12)},
                {new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 0), new Card(2, 12)},
                {new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 12)},
                {new Card(1, 5), new Card(3, 3), new Card(0, 2), new Card(2, 1), new Card(2, 0)}};
        // Text ids naming each sample hand row, one per row of sampleHands.
        handRankNameIds = new int[]{14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
        gridTopRatio = Fixed.parse("0.175");
        languageNames = new String[]{"", "", "", "", ""};
        String[] emptyLabels = {"", "", "", "", ""};
        String[] languageLabels = {"ENGLISH", "ESPA\ufffdOL", "", "ITALIANO", "DEUTSCH"};
        menuBundleNames = new String[]{"Operator-Menu", "Operator-Menu-es", "Operator-Menu-fr", "Operator-Menu-it",
                "Operator-Menu-de"};
        // Index i of these names matches state code i used in the switches below, e.g. 10 is the
        // credits scroll and 17 the profile reset.
        String[] stateNames = {"GS_EXIT_GAME", "GS_INIT_LOAD_0", "GS_INIT_LOAD_1", "GS_INIT_LOAD_2", "GS_LANG_QUESTION",
                "GS_SOUND_QUESTION", "GS_GAME_SPLASH", "GS_MAIN_MENU", "GS_GAME_PLAY", "GS_PAUSE_MENU", "GS_ABOUT",
                "GS_INFO_SCREEN", "GS_HAND_RANKS", "", "GS_CREATE_PROFILE", "GS_GAME_SETTINGS",
                "GS_GT_QUESTION", "GS_RESET_PROFILE", "GS_RM_TO_MAIN_MENU", "GS_TOURNAMENT_SETTINGS",
                "GS_NEW_RESUME_SCREEN", "GS_NEW_GAME_CONF"};
    }

    /**
     * Starts at 2 so the two soft-key zones stay; setting zonesDirty makes the current sub-screen
     * rebuild its own zones on the next paint.
     */
    public static void clearSprites() {
        for (int index = 2; index < spriteSlots.length; index++) {
            spriteSlots[index] = null;
        }
        zoneSprites = null;
        zonesDirty = true;
    }

    /**
     * Maps a tap in gameplay state 8 to a row zone; when zones overlap the highest index hit wins.
     * A first tap moves the selection and returns -1, a tap on the already selected row returns a
     * confirm code: 1, or 2 on the opponent list.
     */
    public static int handleTouch(int pointerX, int pointerY) {
        if (currentState != 8) {
            return -1;
        }
        System.out.println(" handleUpdateGamePlayTouchZones ");
        int hitIndex = -1;
        if (zoneSprites != null) {
            for (int zoneIndex = 0; zoneIndex < zoneSprites.length; zoneIndex++) {
                if (zoneSprites[zoneIndex] != null && zoneSprites[zoneIndex].contains(pointerX, pointerY)) {
                    hitIndex = zoneIndex;
                }
            }
        }
        // Sub-screen 2 falls through the switch to the table-selection code below, so a second tap
        // on the selected table returns 1.
        if (hitIndex >= 0) {
            switch (subState) {
                case 0:
                    if (hitIndex == menuSelection) {
                        return 1;
                    }
                    menuSelection = hitIndex;
                    resetScroll();
                    return -1;
                case 1:
                    if (hitIndex == selectedOpponent) {
                        return 2;
                    }
                    selectedOpponent = hitIndex;
                    resetScroll();
                    break;
                case 2:
                    break;
                case 10:
                    if (hitIndex == subToggle) {
                        return 1;
                    }
                    subToggle = hitIndex;
                    resetScroll();
                    return -1;
                default:
                    return -1;
            }
            if (hitIndex == selectedTable) {
                return 1;
            }
            selectedTable = hitIndex;
            resetScroll();
        }
        return -1;
    }

    /**
     * Only in the panel (11) and grid (12) states; returns 5 when x lies below half of
     * screenHeight and 6 otherwise, and -1 in other states.
     */
    public static int sideForX(int x) {
        if (currentState != 12 && currentState != 11) {
            return -1;
        }
        if (x < GameCanvas2.screenHeight >> 1) {
            return 5;
        }
        return 6;
    }

    /**
     * Queues boot state 1 and always reports success.
     */
    public static boolean requestLoading() {
        setPendingState((byte) 1);
        return true;
    }

    /**
     * Entering the main menu also resets Hud.pauseChoice and clears touch zones at once, so the
     * previous screen's zones are gone before the next paint.
     */
    public static void setPendingState(byte state) {
        pendingState = state;
        if (state == 7) {
            Hud.pauseChoice = 0;
            clearSprites();
        }
    }

    /**
     * Runs the one-time setup for a queued state and then makes it current. Codes with no case
     * here are never applied and stay pending, and states 1, 2, 3, 5, 8, 11 and 12 need no setup
     * because their update branches or the methods queuing them do the work.
     */
    public static void applyPendingState() {
        if (currentState == pendingState) {
            return;
        }
        if (pendingState < 0) {
            return;
        }
        switch (pendingState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 8:
            case 11:
            case 12:
                break;
            // Language menu built from definition 0 with no parent screen.
            case 4:
                currentScreen = null;
                currentScreen = MenuScreen.create(textStrings, 0, MenuScreen.definitions[0], null);
                softKeyMode = 1;
                break;
            case 6:
                // Splash setup: prompt y is 0.850 of screen height minus 6, e.g. 272 - 6 = 266 at
                // 320, and one full-screen touch zone covers the whole splash.
                MenuScreen.highlight = -1;
                splashImage = null;
                splashTextY = Fixed.mul(Fixed.fromInt(GameCanvas2.screenHeight), splashTextRatio).toInt() - 6;
                spriteSlots[2] = new TouchZone(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                break;
            case 7:
                // Main menu: drops the menu stack and the table, opens menu 23 or 24 depending on
                // the operator flag, and creates a fresh round before loading the save; if loading
                // throws, the fresh round stays in use.
                popScreen();
                currentScreen = null;
                Hud.releaseTable();
                loadingImage = null;
                System.gc();
                openScreen(GameCanvas2.operatorMenuEnabled ? 23 : 24);
                PokerGame.table = new GameRound(0, -1, PokerGame.initialStake(0), PokerGame.initialLimit(0), false);
                try {
                    Hud.loadGame();
                    break;
                } catch (Exception error) {
                    System.out.println("error loading");
                    break;
                }
            case 9:
                // Pause menu from definition 26; touch zones in slots 2 to 8 are deactivated so
                // the gameplay screen underneath ignores taps, and resuming through action 109
                // reactivates them.
                currentScreen = MenuScreen.create(textStrings, 26, MenuScreen.definitions[26], null);
                System.gc();
                for (int spriteIndex = 2; spriteIndex < spriteSlots.length; spriteIndex++) {
                    if (spriteSlots[spriteIndex] != null) {
                        spriteSlots[spriteIndex].active = false;
                    }
                }
                break;
            case 10:
                // Credits: the text starts just below the screen, and the menu stack is popped so
                // the menu under it shows again afterwards.
                messageY = GameCanvas2.screenHeight;
                currentScreen = popScreen();
                softKeyMode = 5;
                // The credits text is built once and cached in aboutChars; later visits reuse it
                // along with messageHeight.
                if (aboutChars == null) {
                    StringTable stringStore = textStrings;
                    StringTable.resetBuffer();
                    // Screens 176 pixels wide or less get a fixed title split over several lines
                    // instead of text 258.
                    if (GameCanvas2.screenWidth <= 176) {
                        StringTable.buffer.append('\n');
                        StringTable.buffer.append("POKERMILLION:");
                        StringTable.buffer.append('\n');
                        StringTable.buffer.append("HOLD 'EM");
                        StringTable.buffer.append('\n');
                    } else {
                        StringTable.buffer.insert(0, stringStore.get(aboutTitleIds[0]));
                    }
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(259));
                    StringTable.buffer.append(' ');
                    // Text 259 is followed by the version string from GameCanvas2.
                    StringTable.buffer.append(GameCanvas2.version);
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(260));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(261));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(262));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(263));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    char[] copyrightLine = stringStore.get(264);
                    // This line is wrapped to 40 pixels less than the screen width before it is
                    // appended.
                    fontSmall.wrap(copyrightLine, GameCanvas2.screenWidth - 40);
                    StringTable.buffer.append(copyrightLine);
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(265));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(266));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("SAM PARKER");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(268));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("ALEX MORROW");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(270));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("JAMIE COLE");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("KIM HARLOW");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("BRIGHTFIELD GAMES");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("PAT DUNMORE");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("CHRIS ELDON");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append(stringStore.get(276));
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("DANA ROSSI");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("ELENA MARIN");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append("");
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    StringTable.buffer.append('\n');
                    // The buffer is shared, so its contents are copied out before any other code
                    // resets it; the height is measured once for the scroll end test.
                    aboutChars = StringTable.bufferChars(StringTable.buffer);
                    messageHeight = fontSmall.textHeight(aboutChars, 0, aboutChars.length);
                }
                break;
            case 13:
                // Operator-link state; its update branch makes the platform request.
                softKeyMode = 3;
                break;
            case 17:
                // Profile reset: clears game progress and hand count, deletes the stats record,
                // both Hud save records and the settings record, and starts a fresh round.
                PokerGame.reset(true);
                PokerGame.handsPlayed = 0;
                Storage.delete("USER_STATS");
                // Defaults are applied to memory before the settings record is deleted.
                resetSettings();
                saveSettings();
                Storage.delete("SETTINGS");
                for (int statIndex = 0; statIndex < 2; statIndex++) {
                    Storage.delete(Hud.recordName(statIndex));
                }
                PokerGame.table = new GameRound(0, -1, PokerGame.initialStake(0), PokerGame.initialLimit(0), false);
                break;
            default:
                return;
        }
        // Reached only by handled cases; all of them make the queued state current and then
        // collect garbage.
        stateChanged = true;
        currentState = pendingState;
        System.gc();
    }

    /**
     * Called once per tick. Returns true for state 0, for a state with no case, or while a
     * transition overlay shows with state 0 pending; returns false otherwise.
     */
    public static boolean update() {
        // While the transition overlay shows, only key 32 dismisses it and nothing else runs.
        if (GameCanvas2.inTransition) {
            if (GameCanvas2.consumeKey(32)) {
                GameCanvas2.inTransition = false;
            }
            if (pendingState == 0) {
                return true;
            }
            return false;
        }
        // While paused, nothing runs unless Hud.pauseChoice is 1.
        if (GameCanvas2.paused && Hud.pauseChoice != 1) {
            return false;
        }
        // Applying the pending state first means a transition queued last tick takes effect here,
        // and the new state's branch below runs in this same tick.
        applyPendingState();
        switch (currentState) {
            case 0:
                return true;
            case 1: {
                // Boot step 1: layout is scaled from a 240 by 320 design, fonts and the text pack
                // load, and the title image is held for two seconds.
                ScaledCanvas.updateScale(240, 320);
                fontSmall = new BitmapFont("pmfont02");
                fontLarge = new BitmapFont("pmfont01");
                marginY = fontSmall.charHeight;
                String textBundle = "gametext";
                SpriteSheet textResource = new SpriteSheet(new StringBuffer().append("/").append(textBundle).append("").toString(),
                        true);
                textPack = new TextPack(textResource, textBundle);
                String modeValue = ((MIDlet) GameCanvas2.midlet).getAppProperty("Operator-Mode");
                operatorMode = 0;
                if (modeValue != null) {
                    operatorMode = Integer.parseInt(modeValue);
                }
                loadingImage = SpriteSheet.loadImage("/ttl_playerone.png");
                try {
                    Thread.sleep(2000L);
                } catch (Exception error) {
                }
                // Operator mode 3 loads the logo named by the "Operator-Logo" property; if loading
                // fails splashImage stays null and nothing is drawn for it.
                if (operatorMode == 3) {
                    try {
                        String logoProperty = ((MIDlet) GameCanvas2.midlet).getAppProperty("Operator-Logo");
                        if (logoProperty == null) {
                            logoProperty = "";
                        }
                        String logoPath = new StringBuffer().append("/").append(logoProperty).toString();
                        splashImage = Image.createImage(logoPath);
                    } catch (Exception error) {
                    }
                }
                panelFont = fontSmall;
                // Layout values: at 240 by 320, titleY is about 30 (0.094 x 320), panelTop about
                // 49 and panelMargin about 13, so twoColumnX is {13, 133} and scoreColumnX {13,
                // 227}.
                titleY = Fixed.mul(titleYRatio, Fixed.fromInt(GameCanvas2.screenHeight)).toInt();
                titleX = 4;
                panelTop = Fixed.mul(panelTopRatio, Fixed.fromInt(GameCanvas2.screenHeight)).toInt();
                panelMargin = Fixed.mul(panelMarginRatio, Fixed.fromInt(GameCanvas2.screenWidth)).toInt();
                twoColumnX = new int[]{panelMargin, panelMargin + (GameCanvas2.screenWidth >> 1)};
                int[] centeredColumnX = {panelMargin, (GameCanvas2.screenWidth >> 1) - (panelMargin >> 1)};
                scoreColumnX = new int[]{panelMargin, GameCanvas2.screenWidth - panelMargin};
                splashImageFront = SpriteSheet.loadImage("/splash_screen00.png");
                splashImageBack = SpriteSheet.loadImage("/splash_screen01.png");
                MenuScreen.background = SpriteSheet.loadImage("/menu_screen00.png");
                introStep = 0;
                introDrawnStep = 0;
                setPendingState((byte) 2);
                return false;
            }
            case 2: {
                // Boot step 2 loads the sprite banks and the English text.
                Hud.spriteBank = new SpriteSheet("", true);
                Hud.dealerSprite = Hud.spriteBank.getSprite("dealer");
                Hud.handSprite = Hud.spriteBank.getSprite("hand");
                Hud.playerSprite = Hud.spriteBank.getSprite("player");
                Hud.nameSprite = Hud.spriteBank.getSprite("name");
                Hud.levelSprite = Hud.spriteBank.getSprite("level");
                Hud.barSprite = Hud.spriteBank.getSprite("barTrans");
                System.out.println("MULTILANG");
                // Index is reset to -1 after the English load so that the language menu's later
                // setLanguage call reloads even when language 0 is chosen.
                setLanguage(0);
                languageIndex = -1;
                // Moves the intro to step 1 so paint draws the operator logo, whose display time
                // starts here in mode 3.
                introStep++;
                System.gc();
                Thread.yield();
                if (operatorMode == 3) {
                    try {
                        splashStartTime = System.currentTimeMillis();
                    } catch (Exception error) {
                    }
                }
                Card.sheet = new SpriteSheet("/cards.is", true);
                Card.sheet.loadFrames("/cards.is.frm");
                Hud.uiElements = new SpriteSheet("/uielements.is", true);
                Hud.uiElements.loadFrames("/uielements.is.frm");
                touchUpImage = SpriteImage.load("/touch_up.png");
                touchDownImage = SpriteImage.load("/touch_down.png");
                touchLeftImage = SpriteImage.load("/touch_left.png");
                touchRightImage = SpriteImage.load("/touch_right.png");
                // Soft-key boxes are sized from uiElements frame 0, and the two zones are pinned
                // to the bottom-left (slot 1) and bottom-right (slot 0) corners.
                short buttonWidth = Hud.uiElements.frames.frameWidth(0);
                cardWidth = buttonWidth << 1;
                cardHeight = buttonWidth + (buttonWidth >> 1);
                panelY = GameCanvas2.screenHeight - cardHeight;
                touchArrowWidth = touchLeftImage.frameWidth(0);
                touchArrowHeight = touchLeftImage.frameHeight(0);
                touchArrowHalf = touchArrowHeight >> 1;
                touchArrowSpan = touchArrowHeight + touchArrowHalf;
                spriteSlots[1] = new TouchZone(0, panelY, cardWidth, cardHeight);
                spriteSlots[0] = new TouchZone(GameCanvas2.screenWidth - cardWidth, panelY, cardWidth, cardHeight);
                Hud.dealingCards = new SpriteSheet("/dealingcards.is", true);
                Hud.dealingCards.loadFrames("/dealingcards.is.frm");
                // A non-null text 35 becomes the player name; it can be overwritten later by saved
                // settings.
                if ((playerNameChars = textStrings.get(35)) != null) {
                    playerName = String.valueOf(playerNameChars);
                }
                GameRound.preload(8);
                setPendingState((byte) 3);
                return false;
            }
            case 3:
                // Blocks inside finishBoot for the rest of the logo time, then queues the language
                // menu.
                finishBoot();
                return false;
            case 4: {
                int keys = GameCanvas2.readKeys();
                // The language menu moves its cursor with keys 4100 and 8448; key 196640 confirms
                // the language.
                currentScreen.navigate(4100, 8448, keys);
                if (GameCanvas2.consumeKey(196640)) {
                    setLanguage(currentScreen.selection());
                    saveSettings();
                    byte selectedLanguage = languageIndex;
                    ((MIDlet) GameCanvas2.midlet).getAppProperty("Midlet-Name");
                    String openUrl = ((MIDlet) GameCanvas2.midlet).getAppProperty("Operator-URL");
                    ((MIDlet) GameCanvas2.midlet).getAppProperty("Operator-Mode");
                    // Modes 1 and 2 switch the operator menu on; mode 3 skips the setup; any other
                    // positive mode goes on only if the menu was already enabled.
                    operatorSetup: {
                        if (operatorMode > 0) {
                            if (operatorMode != 1 && operatorMode != 2) {
                                if (operatorMode == 3) {
                                    break operatorSetup;
                                }
                            } else {
                                GameCanvas2.operatorMenuEnabled = true;
                            }
                            if (GameCanvas2.operatorMenuEnabled) {
                                StringTable.resetBuffer();
                                // For languages 0 to 4 the label of text 97 may be replaced by the
                                // matching application property, and the operator link is stored
                                // for state 13.
                                if (selectedLanguage <= 4) {
                                    String menuLabel;
                                    if ((menuLabel = ((MIDlet) GameCanvas2.midlet).getAppProperty(menuBundleNames[selectedLanguage])) != null) {
                                        textStrings.set(97, StringTable.toChars(menuLabel));
                                    }
                                    GameCanvas2.operatorUrl = openUrl;
                                }
                            }
                        }
                    }
                    setPendingState((byte) 5);
                }
                return false;
            }
            case 5:
                // Goes straight on to the splash and drops the language menu from the stack.
                setPendingState((byte) 6);
                currentScreen = popScreen();
                return false;
            case 6:
                // Key 65568 leaves the splash, frees both splash images and removes the
                // full-screen touch zone.
                if (GameCanvas2.isKeyHeld(65568)) {
                    setPendingState((byte) 7);
                    GameCanvas2.resetKey(65568);
                    splashImageBack = null;
                    splashImageFront = null;
                    System.gc();
                    spriteSlots[2] = null;
                }
                return false;
            case 7:
                handleMenuInput();
                return false;
            case 8: {
                // Kept to detect a sub-screen change, which triggers the touch-zone reset after
                // the switch.
                int previousSubState = subState;
                switch (subState) {
                    case 0:
                        softKeyMode = 6;
                        // Keys 4100 and 8448 both toggle between the two options, so either key
                        // wraps.
                        if (GameCanvas2.consumeKey(4100)) {
                            if (menuSelection == 0) {
                                menuSelection = 1;
                            } else {
                                menuSelection = 0;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(8448)) {
                            if (menuSelection == 0) {
                                menuSelection = 1;
                            } else {
                                menuSelection = 0;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(196640)) {
                            // Option 0 loads the save in game mode 1, then switches to mode 0 at
                            // table 0 and round 0 and continues to the target-hands picker.
                            if (menuSelection == 0) {
                                PokerGame.gameMode = 1;
                                Hud.loadGame();
                                PokerGame.gameMode = 0;
                                Hud.currentTable = 0;
                                selectedTable = 0;
                                PokerGame.roundNumber = 0;
                                subState = 11;
                            } else {
                                PokerGame.gameMode = 1;
                                Hud.loadGame();
                                // Option 1 resumes a running tournament at its table menu;
                                // otherwise it continues to the table intro.
                                if (PokerGame.tournamentActive) {
                                    openTableMenu();
                                } else {
                                    subState = 3;
                                }
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(1310720)) {
                            setPendingState((byte) 7);
                        }
                        break;
                    case 1:
                        softKeyMode = 6;
                        // Opponent list: 4100 moves toward 0 and 8448 toward opponentCount - 1,
                        // both stopping at the ends.
                        if (GameCanvas2.consumeKey(4100)) {
                            if (selectedOpponent > 0) {
                                selectedOpponent--;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(8448)) {
                            if (selectedOpponent < opponentCount - 1) {
                                selectedOpponent++;
                                resetScroll();
                            }
                            break;
                        }
                        // Key 65568 toggles the highlighted opponent; a fifth pick is refused
                        // because selectedCount stays at most 4.
                        if (GameCanvas2.consumeKey(65568)) {
                            if (selectionFlags[selectedOpponent] == 0) {
                                if (selectedCount < 4) {
                                    selectionFlags[selectedOpponent] = 1;
                                    selectedCount++;
                                }
                                break;
                            }
                            if (selectionFlags[selectedOpponent] == 1 && selectedCount > 0) {
                                selectionFlags[selectedOpponent] = 0;
                                selectedCount--;
                            }
                            break;
                        }
                        // Key 131072 is accepted only once at least one opponent is picked; the
                        // grid then starts on the highest unlocked table.
                        if (GameCanvas2.consumeKey(131072)) {
                            if (selectedCount > 0) {
                                GameRound.setOpponents(selectionFlags);
                                subState = 2;
                                selectedTable = unlockedTables - 1;
                            }
                            break;
                        }
                        if (GameCanvas2.consumeKey(1310720)) {
                            subState = 10;
                        }
                        break;
                    case 2:
                        softKeyMode = 6;
                        // Table grid: 4100 moves from the bottom row up, 8448 down (if that table
                        // is unlocked), 16400 moves left and 32832 right, following the 2 by 2
                        // layout.
                        if (GameCanvas2.consumeKey(4100)) {
                            if (selectedTable == 2) {
                                selectedTable = 0;
                            }
                            if (selectedTable == 3) {
                                selectedTable = 1;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(8448)) {
                            if (selectedTable == 0 && (unlockedTables > 2 || allTablesUnlocked)) {
                                selectedTable = 2;
                            }
                            if (selectedTable == 1 && (unlockedTables > 3 || allTablesUnlocked)) {
                                selectedTable = 3;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(16400)) {
                            if (selectedTable == 1) {
                                selectedTable = 0;
                            }
                            if (selectedTable == 3) {
                                selectedTable = 2;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(32832)) {
                            if (selectedTable == 0 && (unlockedTables > 1 || allTablesUnlocked)) {
                                selectedTable = 1;
                            }
                            if (selectedTable == 2 && (unlockedTables > 3 || allTablesUnlocked)) {
                                selectedTable = 3;
                            }
                            resetScroll();
                            break;
                        }
                        // Starting a table turns on the results curtain, which plays before the
                        // first hand.
                        if (GameCanvas2.consumeKey(196640)) {
                            startTable(selectedTable);
                            resetScroll();
                            showingResults = true;
                            subState = 12;
                            break;
                        }
                        if (GameCanvas2.consumeKey(1310720)) {
                            // Back returns to the random-or-pick question when random opponents
                            // were chosen, otherwise to the opponent list.
                            if (subToggle == 1) {
                                subState = 10;
                                break;
                            }
                            subState = 1;
                        }
                        break;
                    case 3:
                        softKeyMode = 6;
                        if (GameCanvas2.consumeKey(196640)) {
                            startTable(selectedTable);
                            resetScroll();
                            subState = 12;
                            break;
                        }
                        if (GameCanvas2.consumeKey(1310720)) {
                            subState = 0;
                        }
                        break;
                    case 5:
                        softKeyMode = 4;
                        if (GameCanvas2.consumeKey(196640)) {
                            startTable(selectedTable);
                            resetScroll();
                            subState = 12;
                        }
                        break;
                    case 6:
                        // After a win: when nextRound wrapped selectedTable back to 0 the
                        // completed-table screen is skipped.
                        softKeyMode = 4;
                        if (GameCanvas2.consumeKey(196640)) {
                            resetScroll();
                            if (selectedTable == 0) {
                                subState = 8;
                                break;
                            }
                            subState = 7;
                        }
                        break;
                    case 7:
                        softKeyMode = 4;
                        if (GameCanvas2.consumeKey(196640)) {
                            resetScroll();
                            subState = 8;
                        }
                        break;
                    case 8:
                        softKeyMode = 4;
                        if (GameCanvas2.consumeKey(196640)) {
                            resetScroll();
                            // On table 0 the sequence has wrapped, so texts 364 and 425, each
                            // wrapped to the screen width minus 40 scaled pixels and separated by
                            // a blank line, form the final message.
                            if (selectedTable == 0) {
                                StringTable stringStore = textStrings;
                                StringTable.resetBuffer();
                                char[] firstLine = stringStore.get(364);
                                fontSmall.wrap(firstLine, GameCanvas2.screenWidth - ScaledCanvas.toScreenX(40));
                                StringTable.buffer.append(firstLine);
                                StringTable.buffer.append('\n');
                                StringTable.buffer.append('\n');
                                char[] secondLine = stringStore.get(425);
                                fontSmall.wrap(secondLine, GameCanvas2.screenWidth - ScaledCanvas.toScreenX(40));
                                StringTable.buffer.append(secondLine);
                                resultMessage = StringTable.bufferChars(StringTable.buffer);
                                subState = 16;
                                break;
                            }
                            subState = 3;
                        }
                        break;
                    case 9:
                        softKeyMode = 4;
                        if (GameCanvas2.consumeKey(196640)) {
                            resetScroll();
                            subState = 3;
                        }
                        break;
                    case 10:
                        softKeyMode = 6;
                        if (GameCanvas2.consumeKey(4100)) {
                            if (subToggle == 1) {
                                subToggle = 0;
                            } else {
                                subToggle = 1;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(8448)) {
                            if (subToggle == 1) {
                                subToggle = 0;
                            } else {
                                subToggle = 1;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(196640)) {
                            if (subToggle == 1) {
                                // Random choice draws opponentCount opponents and goes straight to
                                // the table grid.
                                PokerGame.setOpponents(PokerGame.opponents = GameRound.randomOpponents(opponentCount));
                                subState = 2;
                            } else {
                                subState = 1;
                            }
                            resetScroll();
                            break;
                        }
                        if (GameCanvas2.consumeKey(1310720)) {
                            subState = 11;
                        }
                        break;
                    case 11:
                        softKeyMode = 6;
                        // There is no break after confirm, so a 16400 or 32832 key consumed in the
                        // same tick still changes the count.
                        if (GameCanvas2.consumeKey(196640)) {
                            resetScroll();
                            subState = 10;
                        }
                        if (GameCanvas2.consumeKey(16400)) {
                            if (targetHands > 1) {
                                targetHands--;
                            }
                            break;
                        }
                        if (GameCanvas2.consumeKey(32832)) {
                            if (targetHands < 9) {
                                targetHands++;
                            }
                            break;
                        }
                        if (GameCanvas2.consumeKey(1310720)) {
                            subState = 0;
                        }
                        break;
                    case 12:
                        // During play Hud.update returns 0 to go back to the main menu and 2 to
                        // open the pause menu.
                        if (!showingResults) {
                            switch (Hud.update()) {
                                case 0:
                                    setPendingState((byte) 7);
                                    break;
                                case 2:
                                    setPendingState((byte) 9);
                                    break;
                                default:
                                    break;
                            }
                            // Only the first held cheat key is handled per tick.
                            if (cheatsEnabled) {
                                if (GameCanvas2.isKeyHeld(1)) {
                                    Hud.showMessage("CHEAT", "UNLOCKED ALL LEVELS", 3000L);
                                    unlockedTables = 4;
                                    break;
                                }
                                if (GameCanvas2.isKeyHeld(2)) {
                                    Hud.showMessage("CHEAT", "UNLOCKED ALL CHARACTERS", 3000L);
                                    opponentCount = 8;
                                    break;
                                }
                                if (GameCanvas2.isKeyHeld(4)) {
                                    Hud.showMessage("CHEAT (THIS ROUND):", "PLAYERS ALL-IN", 3000L);
                                    PokerGame.allInCheat = 1;
                                    break;
                                }
                                if (GameCanvas2.isKeyHeld(8)) {
                                    PokerGame.alwaysWin = !PokerGame.alwaysWin;
                                    Hud.showMessage(new StringBuffer().append("CHEAT ")
                                            .append(PokerGame.alwaysWin ? "ENABLED" : "DISABLED").toString(), "ALWAYS WIN",
                                            3000L);
                                    break;
                                }
                                if (GameCanvas2.isKeyHeld(128)) {
                                    if (PokerGame.alwaysWin) {
                                        PokerGame.forceWin(0, true);
                                    }
                                    Hud.showMessage("CHEAT", "AUTO WIN", 3000L);
                                    break;
                                }
                                if (GameCanvas2.isKeyHeld(16)) {
                                    PokerGame.autoPlay = !PokerGame.autoPlay;
                                    Hud.showMessage("CHEAT", "AUTOPLAY", 3000L);
                                }
                                break;
                            }
                            // With cheats off these flags are cleared every tick, so switching
                            // cheats off also cancels any active cheat.
                            PokerGame.allInCheat = 0;
                            PokerGame.alwaysWin = false;
                            PokerGame.autoPlay = false;
                            break;
                        }
                        // While the curtain plays, keys are discarded and the soft keys hidden.
                        GameCanvas2.clearKeys();
                        softKeyMode = 0;
                        break;
                    case 13:
                        softKeyMode = 4;
                        if (GameCanvas2.consumeKey(196640)) {
                            resetScroll();
                            // The save is written on leaving the summary and again on leaving the
                            // high-score table.
                            Hud.saveGame();
                            subState = 15;
                        }
                        break;
                    case 15:
                        softKeyMode = 4;
                        if (GameCanvas2.consumeKey(196640)) {
                            resetScroll();
                            Hud.saveGame();
                            setPendingState((byte) 7);
                        }
                        break;
                    case 16:
                        softKeyMode = 4;
                        if (GameCanvas2.consumeKey(196640)) {
                            resultMessage = null;
                            resetScroll();
                            setPendingState((byte) 7);
                        }
                        break;
                    case 17: {
                        softKeyMode = 0;
                        int previousCursor = nameCursor;
                        // The confirm soft key shows only while the name has at least one
                        // non-space letter; confirm is accepted under the same test.
                        if (countSpaces(playerNameDefault) < playerNameDefault.length()) {
                            softKeyMode = 4;
                        }
                        if (GameCanvas2.consumeKey(16400)) {
                            if (nameCursor > 0) {
                                nameCursor--;
                            }
                        } else if (GameCanvas2.consumeKey(32832)) {
                            if (nameCursor < playerNameDefault.length() - 1) {
                                nameCursor++;
                            }
                        } else if (GameCanvas2.consumeKey(4100)) {
                            // cycles ' ' -> 'A'..'Z' -> ' '
                            char current;
                            char next;
                            // 4100 steps the letter forward: any character from space up to just
                            // below 'A' becomes 'A', 'Z' and above become space, e.g. 'P' becomes
                            // 'Q'.
                            if ((current = playerNameDefault.charAt(nameCursor)) >= ' ' && current < 'A') {
                                next = 'A';
                            } else if (current < 'Z') {
                                next = (char) (current + 1);
                            } else {
                                next = ' ';
                            }
                            char[] nameChars;
                            (nameChars = playerNameDefault.toCharArray())[nameCursor] = next;
                            playerNameDefault = String.valueOf(nameChars);
                        } else if (GameCanvas2.consumeKey(8448)) {
                            char current;
                            // 8448 steps back: space becomes 'Z' and 'A' drops to space;
                            // characters below space stay as they are.
                            if ((current = playerNameDefault.charAt(nameCursor)) == ' ') {
                                current = 'Z';
                            } else if (current > ' ' && --current < 'A') {
                                current = ' ';
                            }
                            char[] nameChars;
                            (nameChars = playerNameDefault.toCharArray())[nameCursor] = current;
                            playerNameDefault = String.valueOf(nameChars);
                        }
                        if (GameCanvas2.consumeKey(196640)) {
                            resetScroll();
                            if (countSpaces(playerNameDefault) < playerNameDefault.length()) {
                                subState = 13;
                            }
                        }
                        // Moving the cursor drops the up/down arrow zones so drawNameEntry
                        // rebuilds them above and below the new letter.
                        if (previousCursor != nameCursor) {
                            zonesDirty = true;
                            spriteSlots[5] = null;
                            spriteSlots[6] = null;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // A sub-screen change, or any pending state other than 8 or 9, clears the touch
                // zones; zonesDirty stays set only while state 8 is still pending, so zones are
                // not rebuilt for a screen being left.
                if (previousSubState != subState || pendingState != 8 && pendingState != 9) {
                    clearSprites();
                    System.out.println(new StringBuffer().append("  resetting zones ").append(subState).toString());
                    if (pendingState != 8) {
                        zonesDirty = false;
                    }
                }
                return false;
            }
            case 9:
                handleMenuInput();
                return false;
            case 10:
                // Credits scroll one pixel per tick and end on key 1310720 or once the whole text
                // has passed above the top edge.
                messageY--;
                if (GameCanvas2.isKeyHeld(1310720) || messageY + messageHeight < 0) {
                    GameCanvas2.clearKeys();
                    setPendingState((byte) 7);
                }
                return false;
            case 11:
                switch (panelMode) {
                    case 0:
                    case 2:
                    case 3:
                        // Closing an info panel sets both state fields to returnState directly,
                        // skipping applyPendingState's setup, then restores the soft keys and
                        // refreshes the menu underneath.
                        if (GameCanvas2.consumeKey(1310720)) {
                            softKeyMode = (byte) savedSoftKeyMode;
                            currentState = pendingState = returnState;
                            MenuScreen.pressedItem = -1;
                            MenuScreen.refresh(currentScreen);
                            spriteSlots[5] = null;
                            spriteSlots[6] = null;
                        }
                        if (panelMode == 3) {
                            // Scroll mode: 8448 moves text up by one scaled line while its bottom
                            // is still below the limit, 4100 moves it down but never past
                            // panelMinY.
                            int textHeight = panelFont.textHeight(panelLines[0], 0, panelLines[0].length);
                            if (GameCanvas2.isKeyHeld(8448)) {
                                if (panelCurY + textHeight > GameCanvas2.screenHeight - panelMinY) {
                                    panelCurY -= ScaledCanvas.toScreenY(panelFont.lineAdvance());
                                }
                                break;
                            }
                            if (GameCanvas2.isKeyHeld(4100) && (panelCurY += ScaledCanvas.toScreenY(panelFont.lineAdvance())) > panelMinY) {
                                panelCurY = panelMinY;
                            }
                        }
                        break;
                    case 1:
                        // Confirm panels go through setPendingState, so the chosen state's setup
                        // in applyPendingState runs.
                        if (GameCanvas2.consumeKey(1310720)) {
                            setPendingState(cancelState);
                            break;
                        }
                        if (GameCanvas2.consumeKey(196640)) {
                            setPendingState(returnState);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            case 12:
                // Grid screen: same close and scroll keys as the panel, with the grid's
                // precomputed total height as the text height.
                if (GameCanvas2.consumeKey(1310720)) {
                    softKeyMode = (byte) savedSoftKeyMode;
                    currentState = pendingState = returnState;
                    MenuScreen.pressedItem = -1;
                    MenuScreen.refresh(currentScreen);
                    spriteSlots[5] = null;
                    spriteSlots[6] = null;
                }
                if (GameCanvas2.isKeyHeld(8448)) {
                    if (panelCurY + panelTotalHeight > GameCanvas2.screenHeight - panelMinY) {
                        panelCurY -= ScaledCanvas.toScreenY(panelFont.lineAdvance());
                    }
                } else if (GameCanvas2.isKeyHeld(4100) && (panelCurY += ScaledCanvas.toScreenY(panelFont.lineAdvance())) > panelMinY) {
                    panelCurY = panelMinY;
                }
                return false;
            case 13:
                // openUrl gives 1 when the platform needs the application to exit, 0 when it does
                // not, -1 on an exception; mode 2 then returns to the main menu at once, mode 1
                // exits.
                switch (openUrl(GameCanvas2.operatorUrl)) {
                    case 0:
                        if (operatorMode == 2) {
                            GameCanvas2.clearKeys();
                            setPendingState((byte) 7);
                            MenuScreen.pressedItem = -1;
                            if (currentScreen != null) {
                                MenuScreen.refresh(currentScreen);
                            }
                            softKeyMode = 4;
                            applyPendingState();
                            break;
                        }
                        if (operatorMode == 1) {
                            setPendingState((byte) 0);
                        }
                        break;
                    case 1:
                        setPendingState((byte) 0);
                        break;
                    default:
                        GameCanvas2.clearKeys();
                        setPendingState((byte) 7);
                        MenuScreen.pressedItem = -1;
                        if (currentScreen != null) {
                            MenuScreen.refresh(currentScreen);
                        }
                        softKeyMode = 4;
                        applyPendingState();
                        break;
                }
                return false;
            case 17:
                // State 17's work is done during its setup, so it moves on to the main menu on the
                // next tick.
                setPendingState((byte) 7);
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the current state; the transition box, cheat banner and touch zones are drawn last, on
     * top of every state.
     */
    public static void paint(Graphics graphics, int screenWidth, int screenHeight) {
        if (showLevelIntro) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // Anchors are MIDP Graphics flags: 36 is BOTTOM|LEFT, 20 TOP|LEFT, 17 TOP|HCENTER and
            // 3 HCENTER|VCENTER.
            panelFont.drawChars(graphics, textStrings.get(56), 2, GameCanvas2.screenHeight - 32, 36);
            panelFont.drawChars(graphics, textStrings.get(100 + selectedLevel), 2, 2, 20);
            return;
        }
        // During boot the title image is drawn centred on every frame before the state's own
        // drawing.
        if (loadingImage != null && currentState < 4) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
            graphics.drawImage(loadingImage, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, 3);
        }
        switch (currentState) {
            case 1:
                if (loadingImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, ((Displayable) GameCanvas2.instance).getWidth(), ((Displayable) GameCanvas2.instance).getHeight());
                    graphics.drawImage(loadingImage, GameCanvas2.centerX, GameCanvas2.centerY, 3);
                }
                break;
            case 2:
                // Each intro step is drawn once; step 0 repaints the title, steps 1 and 2 the
                // operator logo when one loaded.
                if (introDrawnStep < introStep) {
                    switch (introStep) {
                        case 0:
                            graphics.setColor(16777215);
                            graphics.fillRect(0, 0, ((Displayable) GameCanvas2.instance).getWidth(),
                                    ((Displayable) GameCanvas2.instance).getHeight());
                            graphics.drawImage(loadingImage, GameCanvas2.centerX, GameCanvas2.centerY, 3);
                            break;
                        case 1:
                        case 2:
                            if (splashImage != null) {
                                graphics.drawImage(splashImage, GameCanvas2.centerX, 0, 17);
                            }
                            break;
                        default:
                            break;
                    }
                    introDrawnStep = introStep;
                }
                break;
            case 3:
                if (splashImage != null) {
                    graphics.drawImage(splashImage, GameCanvas2.centerX, 0, 17);
                }
                break;
            case 4:
                if (currentScreen != null) {
                    currentScreen.paint(graphics, 1, MenuScreen.topY, false);
                }
                drawSoftKeys(graphics, -1, 2);
                break;
            case 6:
                MenuScreen.drawBackground(graphics);
                // The overlay image appears on flash frames 3 and 11, making two short flashes
                // every 17 frames.
                if (splashImageFront != null) {
                    SpriteImage.drawRegion(graphics, splashImageFront, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1,
                            0, 0, splashImageFront.getWidth(), splashImageFront.getHeight(), 3, 0);
                    if (splashImageBack != null && (flashFrame == 3 || flashFrame == 11)) {
                        SpriteImage.drawRegion(graphics, splashImageBack, GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1,
                                0, 0, splashImageBack.getWidth(), splashImageBack.getHeight(), 3, 0);
                    }
                    if (flashFrame < 16) {
                        flashFrame++;
                    } else {
                        flashFrame = 0;
                    }
                    // The clip is reset to the full screen before the prompt and text 11 are
                    // drawn.
                    graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
                    fontSmall.drawCenteredString(graphics, textStrings.getString(2), splashTextY);
                    fontSmall.drawChars(graphics, textStrings.get(11), 2, GameCanvas2.screenHeight - 2, 36);
                }
                break;
            case 7:
                if (currentScreen != null) {
                    int menuY = MenuScreen.topY;
                    // A parent menu drawn underneath returns the y where the current menu starts.
                    if (currentScreen.showParent) {
                        menuY = currentScreen.parent.paint(graphics, 2, menuY, false);
                    }
                    currentScreen.paint(graphics, 2, menuY, false);
                }
                drawSoftKeysDefault(graphics);
                break;
            case 8:
                switch (subState) {
                    case 0: {
                        // With lineSpacing 12 the options are 24 apart; at centerY 160 the first
                        // line is at 136 and the second at 160, and each zone starts a quarter
                        // spacing higher.
                        int optionSpacing = fontSmall.lineSpacing << 1;
                        int startY = GameCanvas2.centerY - optionSpacing;
                        MenuScreen.drawBackground(graphics);
                        fontSmall.drawCenteredChars(graphics, textStrings.get(menuLabelIds[subState]), marginY);
                        if (menuScroll > 0 && (menuScroll -= scrollStep) < 0) {
                            menuScroll = 0;
                        }
                        if (zonesDirty) {
                            zonesDirty = false;
                            // Zone 1 covers the first line and zone 0 the second, matching which
                            // option menuSelection 0 and 1 highlight below.
                            zoneSprites = new TouchZone[2];
                            zoneSprites[1] = new TouchZone(0, startY - (optionSpacing >> 2), GameCanvas2.screenWidth, optionSpacing);
                            zoneSprites[0] = new TouchZone(0, startY + optionSpacing - (optionSpacing >> 2), GameCanvas2.screenWidth, optionSpacing);
                        }
                        // The highlighted option is wrapped in ">> <<" markers.
                        if (menuSelection == 0) {
                            fontSmall.drawCenteredChars(graphics, textStrings.get(401), startY);
                            int nextY = startY + optionSpacing;
                            String option = new StringBuffer().append(">> ").append(textStrings.getString(402)).append(" <<")
                                    .toString();
                            fontSmall.drawCenteredChars(graphics, option.toCharArray(), nextY);
                            break;
                        }
                        String option = new StringBuffer().append(">> ").append(textStrings.getString(401)).append(" <<")
                                .toString();
                        fontSmall.drawCenteredChars(graphics, option.toCharArray(), startY);
                        fontSmall.drawCenteredChars(graphics, textStrings.get(402), startY + optionSpacing);
                        break;
                    }
                    case 1:
                        drawOpponentList(graphics);
                        break;
                    case 2:
                        drawTableSelect(graphics);
                        break;
                    case 3:
                        drawOptionPanel(graphics, subState);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        drawOptionPanel(graphics, subState);
                        break;
                    case 10:
                        drawYesNo(graphics);
                        break;
                    case 11: {
                        int rowHeight = fontSmall.lineSpacing;
                        int rowY = GameCanvas2.centerY - rowHeight;
                        MenuScreen.drawBackground(graphics);
                        fontSmall.drawCenteredString(graphics, textStrings.getString(menuLabelIds[subState]), rowY);
                        int arrowY = rowY + rowHeight + (rowHeight >> 1);
                        if (zonesDirty) {
                            zonesDirty = false;
                            // Arrow zones are built once per sub-screen and hidden when the count
                            // is already at 1 or 9.
                            spriteSlots[3] = new TouchZone(GameCanvas2.centerX - (touchArrowWidth << 1), arrowY, touchLeftImage);
                            spriteSlots[4] = new TouchZone(GameCanvas2.centerX + touchArrowWidth, arrowY, touchRightImage);
                        }
                        // Centres the number on the arrows: with arrow height 16 and row height 12
                        // it sits 2 pixels below their top.
                        int valueY = arrowY + (touchArrowHeight - rowHeight >> 1);
                        spriteSlots[3].visible = targetHands > 1;
                        spriteSlots[4].visible = targetHands < 9;
                        fontSmall.drawCenteredString(graphics, new StringBuffer().append("").append(targetHands).toString(), valueY);
                        break;
                    }
                    case 12:
                        Hud.paint(graphics);
                        // Progress overlay for non-tournament play: its lines hold for 90 frames,
                        // then slide apart by one sixteenth of the screen width per frame, 15
                        // pixels on a 240-pixel screen.
                        if (!PokerGame.tournamentActive && !showingResults) {
                            if (handRankIndex < 0) {
                                handRankIndex = 0;
                            }
                            int progress;
                            int target;
                            // The target-hands game counts rounds won against targetHands; the
                            // table path uses the current table's wins and target.
                            if (menuSelection == 0) {
                                progress = PokerGame.roundsWon;
                                target = targetHands;
                            } else {
                                progress = PokerGame.tableWins[Hud.currentTable];
                                target = PokerGame.tableTargets[Hud.currentTable];
                            }
                            if (slideTimer > 0) {
                                slideTimer--;
                            } else if (rightX < GameCanvas2.screenWidth << 1) {
                                rightX += GameCanvas2.screenWidth >> 4;
                                leftX -= GameCanvas2.screenWidth >> 4;
                            }
                            String progressText = new StringBuffer().append("").append(textStrings.getString(403)).append(": ").append(progress)
                                    .append("/").append(target).toString();
                            int startY = GameCanvas2.screenHeight >> 3;
                            fontSmall.drawString(graphics, progressText, leftX, startY, 17);
                            String rankText = new StringBuffer().append("").append(textStrings.getString(420)).append(": ").append(handRankIndex)
                                    .toString();
                            fontSmall.drawString(graphics, rankText, rightX, startY + fontSmall.charHeight, 17);
                            if (menuSelection == 0) {
                                String bankrollText = new StringBuffer().append("").append(textStrings.getString(418)).append(":")
                                        .append(PokerGame.bankroll).toString();
                                fontSmall.drawString(graphics, bankrollText, leftX, startY + (fontSmall.charHeight << 1), 17);
                            }
                        }
                        break;
                    case 13: {
                        int rowHeight;
                        int lineY = rowHeight = fontSmall.lineSpacing;
                        int bankroll = (int) PokerGame.bankroll;
                        int handsWon = PokerGame.roundsWon;
                        int rank = handRankIndex;
                        // Score is bankroll times hands won plus rank, e.g. 500 x (3 + 4) = 3500.
                        int total = bankroll * (handsWon + rank);
                        if (rank < 0) {
                            rank = 0;
                        }
                        // The score is recorded once per hiScoreSaved reset and only in the
                        // target-hands game.
                        if (!hiScoreSaved && menuSelection == 0) {
                            recordHiScore(total);
                            hiScoreSaved = true;
                        }
                        MenuScreen.drawBackground(graphics);
                        fontSmall.drawCenteredChars(graphics, textStrings.get(417), lineY);
                        lineY += rowHeight + rowHeight;
                        fontSmall.drawCenteredChars(graphics, textStrings.get(418), lineY);
                        lineY += rowHeight;
                        fontSmall.drawCenteredChars(graphics, new StringBuffer().append("$").append(bankroll).toString().toCharArray(), lineY);
                        lineY += rowHeight + rowHeight;
                        fontSmall.drawCenteredChars(graphics, textStrings.get(419), lineY);
                        lineY += rowHeight;
                        fontSmall.drawCenteredChars(graphics, new StringBuffer().append("").append(handsWon).toString().toCharArray(), lineY);
                        lineY += rowHeight + rowHeight;
                        fontSmall.drawCenteredChars(graphics, textStrings.get(420), lineY);
                        lineY += rowHeight;
                        fontSmall.drawCenteredChars(graphics, new StringBuffer().append("").append(rank).toString().toCharArray(), lineY);
                        lineY += rowHeight + rowHeight;
                        fontSmall.drawCenteredChars(graphics, textStrings.get(421), lineY);
                        fontSmall.drawCenteredChars(graphics, new StringBuffer().append("").append(total).toString().toCharArray(), lineY + rowHeight);
                        break;
                    }
                    case 15:
                        drawHiScores(graphics);
                        break;
                    case 16:
                        MenuScreen.drawBackground(graphics);
                        if (resultMessage != null) {
                            int textHeight = fontSmall.textHeight(resultMessage, 0, resultMessage.length);
                            // The message block is centred vertically using its measured height.
                            int textY = GameCanvas2.centerY - (textHeight >> 1);
                            fontSmall.drawChars(graphics, resultMessage, GameCanvas2.screenWidth >> 1, textY, 17);
                        }
                        break;
                    case 17:
                        drawNameEntry(graphics);
                        break;
                    default:
                        break;
                }
                // The deal curtain covers the gameplay screen while results show.
                if (subState == 12 && showingResults) {
                    drawDealCurtain(graphics);
                }
                drawSoftKeysDefault(graphics);
                break;
            case 9:
                MenuScreen.drawPauseBackground(graphics);
                if (currentScreen != null) {
                    currentScreen.paint(graphics, 2, MenuScreen.topY, true);
                }
                drawSoftKeysDefault(graphics);
                break;
            case 10:
                MenuScreen.drawBackground(graphics);
                fontSmall.drawChars(graphics, aboutChars, GameCanvas2.screenWidth >> 1, messageY, 17);
                drawSoftKeys(graphics, 1, -1);
                break;
            case 11:
                drawPanelScreen(graphics);
                break;
            case 12:
                drawGridScreen(graphics, hitGrid, hitTexts);
                break;
            default:
                break;
        }
        if (GameCanvas2.inTransition) {
            char[] titleLine = textStrings.get(427);
            char[] detailLine = textStrings.get(428);
            int titleWidth = fontSmall.textWidth(titleLine, 0, titleLine.length - 1);
            int detailWidth = fontSmall.textWidth(detailLine, 0, detailLine.length - 1);
            int paddedWidth;
            // The box is as wide as the longer text plus 16, capped at the screen width; widths
            // 100 and 140 give 156, centred horizontally.
            int boxWidth = (paddedWidth = (titleWidth > detailWidth ? titleWidth : detailWidth) + 16) < GameCanvas2.screenWidth
                    ? paddedWidth : GameCanvas2.screenWidth;
            int boxHeight = fontSmall.fontHeight() << 1;
            int boxX = (GameCanvas2.screenWidth - boxWidth) / 2;
            int boxY = GameCanvas2.screenHeight / 2 - fontSmall.fontHeight();
            graphics.setColor(13004800);
            graphics.fillRect(boxX, boxY - 4, boxWidth, boxHeight + 8);
            graphics.setColor(16711680);
            graphics.drawRect(boxX, boxY - 4, boxWidth - 2, boxHeight + 8);
            graphics.drawRect(boxX - 1, boxY - 5, boxWidth, boxHeight + 10);
            fontSmall.drawCenteredChars(graphics, titleLine, boxY);
            fontSmall.drawCenteredChars(graphics, detailLine, boxY + fontSmall.fontHeight());
        }
        // The banner shrinks its timer once per painted frame, so it lasts that many frames.
        if (cheatOverlayTimer > 0) {
            cheatOverlayTimer--;
            graphics.setColor(0);
            graphics.fillRect(0, GameCanvas2.screenHeight >> 2, GameCanvas2.screenWidth, 24);
            if (cheatsEnabled) {
                fontSmall.drawCenteredString(graphics, "CHEATS ENABLED", GameCanvas2.screenHeight >> 2);
            } else {
                fontSmall.drawCenteredString(graphics, "CHEATS DISABLED", GameCanvas2.screenHeight >> 2);
            }
        }
        // Slots 0 and 1 are skipped here because drawSoftKeys paints them with their icons.
        for (int spriteIndex = 2; spriteIndex < spriteSlots.length; spriteIndex++) {
            if (spriteSlots[spriteIndex] != null) {
                spriteSlots[spriteIndex].paint(graphics);
            }
        }
        if (zoneSprites != null) {
            for (int zoneIndex = 0; zoneIndex < zoneSprites.length; zoneIndex++) {
                if (zoneSprites[zoneIndex] != null) {
                    zoneSprites[zoneIndex].paint(graphics);
                }
            }
        }
    }

    public static void setSoftKeyMode(int mode) {
        softKeyMode = (byte) mode;
    }

    /**
     * Consumes key 1310720 and reports whether it was pressed.
     */
    public static boolean isActionPressed() {
        return GameCanvas2.consumeKey(1310720);
    }

    /**
     * Consumes key 65568 and reports whether it was pressed.
     */
    public static boolean isBackPressed() {
        return GameCanvas2.consumeKey(65568);
    }

    /**
     * Slot 0 sits in the bottom-right corner and slot 1 in the bottom-left; a negative icon hides
     * the zone.
     */
    private static void drawSoftKeys(Graphics g, int rightIcon, int leftIcon) {
        spriteSlots[0].visible = rightIcon >= 0;
        spriteSlots[1].visible = leftIcon >= 0;
        spriteSlots[0].paintFrame(g, Hud.uiElements.frames, rightIcon);
        spriteSlots[1].paintFrame(g, Hud.uiElements.frames, leftIcon);
    }

    /**
     * Under MIDP, serviceRepaints blocks until the requested paint has finished.
     */
    public static void repaintNow() {
        ((Canvas) GameCanvas2.instance).repaint();
        ((Canvas) GameCanvas2.instance).serviceRepaints();
    }

    /**
     * Record layout, which loadSettings reads back in the same order: name-length byte (0 for no
     * name) and UTF name, two booleans, 43 option ints, one boolean; stored as record 1 of
     * "SETTINGS".
     */
    private static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            // The name is written only when playerNameChars is set, even though playerName itself
            // always has a value.
            if (playerNameChars != null) {
                output.writeByte(playerName.length());
                output.writeUTF(playerName);
            } else {
                output.writeByte(0);
            }
            output.writeBoolean(savedFlagA);
            output.writeBoolean(savedFlagB);
            for (int optionIndex = 0; optionIndex < 43; optionIndex++) {
                output.writeInt(MenuScreen.optionValues[optionIndex]);
            }
            for (int unlockIndex = 0; unlockIndex <= 0; unlockIndex++) {
                output.writeBoolean(savedUnlocked[0]);
            }
        } catch (Exception error) {
        }
        Storage.write("SETTINGS", 1, stream.toByteArray());
    }

    /**
     * Returns false when the record is absent or reading throws; fields read before the failure
     * keep their new values.
     */
    private static boolean loadSettings() {
        byte[] data;
        if ((data = Storage.read("SETTINGS", 1)) == null) {
            return false;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            byte nameLength;
            if ((nameLength = input.readByte()) > 0) {
                playerName = input.readUTF();
                // The name is copied into an 8-character array padded with spaces; a longer name
                // makes getChars throw, so the load returns false.
                playerNameChars = new char[8];
                for (int index = 0; index < 8; index++) {
                    playerNameChars[index] = ' ';
                }
                playerName.getChars(0, playerName.length(), playerNameChars, 0);
            }
            savedFlagA = input.readBoolean();
            savedFlagB = input.readBoolean();
            for (int optionIndex = 0; optionIndex < 43; optionIndex++) {
                MenuScreen.optionValues[optionIndex] = input.readInt();
            }
            for (int unlockIndex = 0; unlockIndex <= 0; unlockIndex++) {
                savedUnlocked[0] = input.readBoolean();
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Defaults go in first, so a missing or unreadable record leaves the game on defaults, and an
     * unreadable record is deleted.
     */
    private static void finishBoot() {
        resetSettings();
        if (!loadSettings()) {
            Storage.delete("SETTINGS");
        }
        // keeps the operator logo up for at least three seconds
        while (splashStartTime + 3000L > System.currentTimeMillis()) {
            try {
                Thread.sleep(10L);
            } catch (Exception error) {
            }
        }
        setPendingState((byte) 4);
    }

    /**
     * Handles one tick of a menu screen. Returns the selected action code when this method does
     * not handle it, otherwise -1.
     */
    private static int handleMenuInput() {
        int keys = GameCanvas2.readKeys();
        switch (currentScreen.id) {
            case 0:
            case 1:
            case 26:
                softKeyMode = 4;
                break;
            case 2:
            case 3:
            case 6:
            case 7:
                softKeyMode = 5;
                break;
            case 4:
            case 5:
                softKeyMode = 3;
                break;
            case 23:
            case 24:
                softKeyMode = 4;
                break;
            case 29:
            case 30:
                softKeyMode = 6;
                break;
            default:
                softKeyMode = 6;
                break;
        }
        // 0x3104 combines 0x1004 (4100) and 0x2100 (8448); when the menu does not use such a key
        // for moving, it changes the value of an option screen instead.
        if ((keys & 0x3104) != 0 && !currentScreen.navigate(4100, 8448, keys)) {
            adjustOption(currentScreen, keys);
            GameCanvas2.clearKeys();
        }
        boolean cancelled;
        switch (softKeyMode) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 8:
                // The cancel key 262144 is read only in soft-key modes 2, 3, 5, 6 and 8.
                cancelled = GameCanvas2.consumeKey(262144);
                break;
            default:
                cancelled = false;
                break;
        }
        if (cancelled) {
            // Cancelling screen 7 or 6 still keeps the cursor as table or deck style; cursor 3 on
            // screen 7 is stored as style 4.
            if (currentScreen.id == 7) {
                if (currentScreen.cursor == 3) {
                    PokerGame.tableStyle = 4;
                } else {
                    PokerGame.tableStyle = currentScreen.cursor;
                }
            } else if (currentScreen.id == 6) {
                switch (currentScreen.cursor) {
                    case 0:
                        PokerGame.deckStyle = 0;
                        break;
                    case 1:
                        PokerGame.deckStyle = 1;
                        break;
                    default:
                        break;
                }
            }
            popScreen();
        } else if (GameCanvas2.consumeKey(196640)) {
            int selection = currentScreen.selectedAction();
            // Option screens apply and save their value on confirm and close.
            if (currentScreen.isOptionScreen()) {
                applyOption(currentScreen.id);
                MenuScreen.optionSet[currentScreen.id] = true;
                saveSettings();
                popScreen();
            } else {
                int targetState = -1;
                // Bit 0x1000 marks a submenu, whose id is in the low 12 bits; 0x1006 opens screen
                // 6.
                if ((selection & 0x1000) != 0) {
                    MenuScreen submenu;
                    if ((submenu = openScreen(selection & 0xfff)).id == 6) {
                        MenuScreen.optionValues[2] = PokerGame.deckStyle;
                        submenu.setCursor(PokerGame.deckStyle);
                    } else if (submenu.id == 7) {
                        // Style 4 is shown as cursor 3, the reverse of the mapping used on cancel.
                        if (PokerGame.tableStyle == 4) {
                            MenuScreen.optionValues[2] = 3;
                            submenu.setCursor(3);
                        } else {
                            MenuScreen.optionValues[2] = PokerGame.tableStyle;
                            submenu.setCursor(PokerGame.tableStyle);
                        }
                    }
                } else {
                    switch (selection) {
                        // 96 starts the credits; 97 and 98 ask for confirmation before the
                        // operator link (state 13) or exit (state 0).
                        case 96:
                            targetState = 10;
                            break;
                        case 97:
                            showPanel(null, textStrings.get(377), 1, (byte) 13, currentState, -1, GameCanvas2.screenWidth >> 1, 1);
                            break;
                        case 98:
                            showPanel(null, textStrings.get(59), 1, (byte) 0, (byte) 7, -1, GameCanvas2.screenWidth >> 1, 1);
                            break;
                        case 100: {
                            // Statistics panel: six heading texts, each followed by its value and
                            // a spacer line; the first value is a number, the rest are texts.
                            int firstStat = PokerGame.statistics[0];
                            char[] secondStat = textStrings.get(1);
                            char[] thirdStat = textStrings.get(317);
                            char[] fourthStat = textStrings.get(321);
                            char[] fifthStat = textStrings.get(325);
                            char[] sixthStat = textStrings.get(323);
                            StringTable.resetBuffer();
                            StringTable.buffer.insert(0, textStrings.get(311));
                            StringTable.buffer.append("\n");
                            StringTable.buffer.append(firstStat);
                            StringTable.buffer.append("\n \n");
                            StringTable.buffer.append(textStrings.get(312));
                            StringTable.buffer.append("\n");
                            StringTable.buffer.append(secondStat);
                            StringTable.buffer.append("\n \n");
                            StringTable.buffer.append(textStrings.get(313));
                            StringTable.buffer.append("\n");
                            StringTable.buffer.append(thirdStat);
                            StringTable.buffer.append("\n \n");
                            StringTable.buffer.append(textStrings.get(314));
                            StringTable.buffer.append("\n");
                            StringTable.buffer.append(fourthStat);
                            StringTable.buffer.append("\n \n");
                            StringTable.buffer.append(textStrings.get(315));
                            StringTable.buffer.append("\n");
                            StringTable.buffer.append(fifthStat);
                            StringTable.buffer.append("\n \n");
                            StringTable.buffer.append(textStrings.get(316));
                            StringTable.buffer.append("\n");
                            StringTable.buffer.append(sixthStat);
                            StringTable.buffer.append("\n");
                            char[] statsBody = StringTable.bufferChars(StringTable.buffer);
                            StringTable.resetBuffer();
                            // Panel title is text 310 formatted with text 100 as its argument.
                            StringTable.buffer.insert(0, textStrings.format(310, new char[][]{textStrings.get(100)}));
                            showPanel(StringTable.bufferChars(StringTable.buffer), statsBody, 0, currentState, (byte) -1, panelTop, panelMargin, 4);
                            break;
                        }
                        case 109:
                            // Resume sets both state fields to 8 directly; the soft keys depend on
                            // whether a hand is in progress, and the zones switched off by the
                            // pause menu are reactivated.
                            currentScreen = null;
                            Hud.resumeGame();
                            if (PokerGame.currentHand != null) {
                                softKeyMode = 8;
                            } else {
                                softKeyMode = 7;
                            }
                            for (int spriteIndex = 2; spriteIndex < spriteSlots.length; spriteIndex++) {
                                if (spriteSlots[spriteIndex] != null) {
                                    spriteSlots[spriteIndex].active = true;
                                }
                            }
                            pendingState = 8;
                            currentState = 8;
                            break;
                        case 113:
                            StringTable.resetBuffer();
                            StringTable.buffer.insert(0, textStrings.get(3));
                            StringTable.buffer.append('\n');
                            StringTable.buffer.append(textStrings.get(6));
                            showPanel(null, StringTable.bufferChars(StringTable.buffer), 1, (byte) 7, (byte) 9, -1, GameCanvas2.screenWidth >> 1, 1);
                            break;
                        case 122:
                            // The tournament flag is cleared as soon as the reset question opens,
                            // whichever answer follows.
                            PokerGame.tournamentActive = false;
                            StringTable.resetBuffer();
                            StringTable.buffer.insert(0, textStrings.get(3));
                            StringTable.buffer.append('\n');
                            StringTable.buffer.append(textStrings.get(9));
                            showPanel(textStrings.get(122), StringTable.bufferChars(StringTable.buffer), 1, (byte) 17, (byte) 7, -1,
                                    GameCanvas2.screenWidth >> 1, 1);
                            break;
                        case 158:
                            // Starts gameplay at its first sub-screen with fresh touch zones.
                            PokerGame.gameMode = 0;
                            subState = 0;
                            clearSprites();
                            targetState = 8;
                            break;
                        case 208: {
                            char[] rulesHeader = textStrings.get(208);
                            char[][] rulesPages;
                            // Screens up to 220 pixels tall get one scrolling column alternating
                            // each heading with its text; taller screens get two side-by-side
                            // columns.
                            if (GameCanvas2.screenHeight <= 220) {
                                char[][] singlePage = new char[1][];
                                StringTable.resetBuffer();
                                StringTable.buffer.append(textStrings.getString(282));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(296));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(295));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(283));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(297));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(284));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(298));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(285));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(299));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(286));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(300));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(287));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(301));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(288));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(302));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(289));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(303));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(290));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(304));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(291));
                                StringTable.buffer.append("\n");
                                StringTable.buffer.append(textStrings.get(305));
                                StringTable.buffer.append("\n\n");
                                singlePage[0] = StringTable.bufferChars(StringTable.buffer);
                                rulesPages = singlePage;
                            } else {
                                char[][] twoPages = new char[2][];
                                StringTable.resetBuffer();
                                StringTable.buffer.insert(0, textStrings.get(283));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(282));
                                StringTable.buffer.append("\n\n\n");
                                for (int textId = 284; textId <= 291; textId++) {
                                    StringTable.buffer.append("\n\n");
                                    StringTable.buffer.append(textStrings.get(textId));
                                }
                                twoPages[0] = StringTable.bufferChars(StringTable.buffer);
                                StringTable.resetBuffer();
                                StringTable.buffer.insert(0, textStrings.get(297));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(295));
                                StringTable.buffer.append("\n\n");
                                StringTable.buffer.append(textStrings.get(296));
                                for (int textId = 298; textId <= 305; textId++) {
                                    StringTable.buffer.append("\n\n");
                                    StringTable.buffer.append(textStrings.get(textId));
                                }
                                twoPages[1] = StringTable.bufferChars(StringTable.buffer);
                                rulesPages = twoPages;
                            }
                            showPanelPages(rulesHeader, rulesPages, 0, currentState, (byte) -1, panelTop, twoColumnX, twoColumnAnchors);
                            break;
                        }
                        case 210:
                            showCardGrid((byte) 0, currentState);
                            break;
                        case 211:
                            showCardGrid((byte) 1, currentState);
                            break;
                        case 213:
                            showPanel(textStrings.get(213), textStrings.get(309), 3, currentState, (byte) -1, panelTop, panelMargin, 4);
                            break;
                        case 215:
                            // The level index is the offset of the action code from 215.
                            selectedLevel = (byte) (selection - 215);
                            PokerGame.gameMode = 0;
                            targetState = 8;
                            MIDletMM.instance.applySettings();
                            break;
                        case 330: {
                            // Without a round the high-score pages open in scroll mode.
                            if (PokerGame.table == null) {
                                showPanelPages(textStrings.get(330), hiScorePages(), 3, currentState, (byte) -1, panelTop, scoreColumnX,
                                        scoreColumnAnchors);
                                break;
                            }
                            byte previousState = currentState;
                            if (PokerGame.table != null) {
                                GameRound table = PokerGame.table;
                                headerText = textStrings.get(330);
                                hitGrid = new Card[5][5];
                                hitTexts = new char[5][];
                                // Copies up to five hands of the current round into the grid,
                                // stopping at the first missing hand, each with the name of its
                                // hand rank.
                                for (int row = 0; row < hitGrid.length && table.hands[row] != null; row++) {
                                    for (int col = 0; col < hitGrid[row].length; col++) {
                                        hitGrid[row][col] = new Card(table.hands[row].cards[col].suit, table.hands[row].cards[col].rank);
                                    }
                                    hitTexts[row] = PokerGame.handName(table.hands[row].handRank);
                                }
                                returnState = previousState;
                                // The grid starts at 0.175 of screen height, 56 pixels on a
                                // 320-pixel screen.
                                panelCurY = panelMinY = Fixed.mul(gridTopRatio, Fixed.fromInt(GameCanvas2.screenHeight)).toInt();
                                savedSoftKeyMode = softKeyMode;
                                softKeyMode = 4;
                                setPendingState((byte) 12);
                                panelTotalHeight = 0;
                                // Total height adds one card height per row plus label height and
                                // one line advance for each labelled row, which limits scrolling
                                // in state 12.
                                for (int row = 0; row < hitGrid.length; row++) {
                                    panelTotalHeight += Card.height();
                                    if (hitTexts[row] != null) {
                                        panelTotalHeight += panelFont.textHeight(hitTexts[row], 0, hitTexts[row].length) + panelFont.lineAdvance();
                                    }
                                }
                            }
                            break;
                        }
                        case 416:
                            showPanelPages(textStrings.get(416), hiScorePages(), 0, currentState, (byte) -1, panelTop, scoreColumnX, scoreColumnAnchors);
                            break;
                        default:
                            return selection;
                    }
                    // Only actions that set targetState queue it here; panel and grid actions have
                    // already queued their own states.
                    if (targetState >= 0) {
                        setPendingState((byte) targetState);
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Builds the label shown for a new option value and stores the value in
     * MenuScreen.optionValues when the option id has a label; other ids return null and store
     * nothing.
     */
    public static char[] optionText(int optionId, int targetValue, boolean increasing, boolean decreasing) {
        char[] label = null;
        int[] blinds = new int[2];
        switch (optionId) {
            case 9: {
                // Stepping onto a multiple of 10 from 10 up moves one step further: from 19 up, 20
                // becomes 21; from 21 down, 20 becomes 19.
                if ((increasing || decreasing) && targetValue >= 10 && targetValue % 10 == 0) {
                    targetValue += increasing ? 1 : -1;
                }
                int buyIn = PokerGame.buyInAmount(targetValue);
                // The buy-in may not be below 40 big blinds; with a big blind of 50 the minimum is
                // 2000 and the index is raised to match.
                int minimum = PokerGame.blindPair[1] * 40;
                if (buyIn < minimum) {
                    targetValue = PokerGame.buyInIndex(minimum);
                }
                label = PokerGame.amountText(targetValue);
                break;
            }
            case 10:
                PokerGame.decodeBlinds(targetValue, blinds);
                label = PokerGame.blindsText(blinds[0], blinds[1]);
                break;
            case 14:
                label = StringTable.numberText(targetValue);
                break;
            case 18:
                if ((increasing || decreasing) && targetValue >= 10 && targetValue % 10 == 0) {
                    targetValue += increasing ? 1 : -1;
                }
                label = PokerGame.amountText(targetValue);
                break;
            case 21:
                label = StringTable.numberText(targetValue);
                break;
            default:
                break;
        }
        if (label != null) {
            MenuScreen.optionValues[optionId] = targetValue;
        }
        return label;
    }

    /**
     * Steps an option value by one within range[2] to range[1] and refreshes its label; keys 0, as
     * sent by openScreen, only rebuild the label.
     */
    private static void adjustOption(MenuScreen option, int keys) {
        int value;
        int selectedValue = value = MenuScreen.optionValues[option.id];
        boolean increased = false;
        boolean decreased = false;
        if ((keys & 0x1004) != 0) {
            increased = true;
            if (value < option.range[1]) {
                selectedValue = value + 1;
            }
        } else if ((keys & 0x2100) != 0) {
            decreased = true;
            if (value > option.range[2]) {
                selectedValue = value - 1;
            }
        }
        char[] label = optionText(option.id, selectedValue, increased, decreased);
        MenuScreen.optionLabels[option.id] = label;
        option.setValueText(fontSmall, label);
    }

    /**
     * Pushes a stored option value into game state; a negative value is first replaced by the
     * default in the option's definition and stored.
     */
    private static void applyOption(int optionId) {
        int optionValue;
        if ((optionValue = MenuScreen.optionValues[optionId]) < 0) {
            optionValue = MenuScreen.definitions[optionId][3];
            MenuScreen.optionValues[optionId] = optionValue;
        }
        switch (optionId) {
            // These options have no immediate effect here; other code reads their values.
            case 2:
            case 4:
            case 9:
            case 12:
            case 13:
            case 14:
            case 16:
            case 19:
            case 21:
            case 37:
                return;
            case 10: {
                // New blinds may raise the buy-in to the 40 big-blind minimum, updating option 9's
                // value and label.
                PokerGame.decodeBlinds(optionValue, PokerGame.blindPair);
                int minimum = PokerGame.blindPair[1] * 40;
                int buyIn;
                if ((buyIn = PokerGame.buyInAmount(MenuScreen.optionValues[9])) < minimum) {
                    int updatedIndex = PokerGame.buyInIndex(minimum);
                    MenuScreen.optionValues[9] = updatedIndex;
                    char[] label = PokerGame.amountText(updatedIndex);
                    MenuScreen.optionLabels[9] = label;
                    applyOption(9);
                    return;
                }
                break;
            }
            case 11:
                PokerGame.controlScheme = PokerGame.controlSchemes[optionValue];
                return;
            case 15:
                selectedLevel = (byte) optionValue;
                return;
            case 17:
                selectedLevel = (byte) optionValue;
                return;
            case 18:
                TableRules.startingChips = PokerGame.buyInAmount(optionValue);
                return;
            case 20:
                // Value 0, value 1 and any other value select three fixed control schemes.
                switch (optionValue) {
                    case 0:
                        PokerGame.controlScheme = 8207;
                        return;
                    case 1:
                        PokerGame.controlScheme = 4106;
                        return;
                    default:
                        PokerGame.controlScheme = 0;
                        return;
                }
            case 22:
                // Option 22 is on when its value is 0.
                settingEnabled = MenuScreen.optionValues[optionId] == 0;
                break;
            default:
                break;
        }
    }

    /**
     * Applies options 0 to 21 except 2 and 3 and clears the saved name and flags; values loaded
     * afterwards by loadSettings are stored but not applied here.
     */
    private static void resetSettings() {
        for (int optionIndex = 0; optionIndex < 22; optionIndex++) {
            if (2 != optionIndex && 3 != optionIndex) {
                applyOption(optionIndex);
            }
        }
        playerNameChars = null;
        savedFlagA = false;
        savedFlagB = false;
        for (int unlockIndex = 0; unlockIndex <= 0; unlockIndex++) {
            savedUnlocked[0] = false;
        }
    }

    /**
     * Opens a screen on top of the current one; value-editing screens get their label built at
     * once.
     */
    private static MenuScreen openScreen(int screenId) {
        if ((currentScreen = MenuScreen.open(textStrings, screenId, MenuScreen.definitions[screenId], currentScreen, 2)).editsValue) {
            adjustOption(currentScreen, 0);
        }
        return currentScreen;
    }

    /**
     * Makes the screen returned by close() current and returns it, or null when there was none.
     */
    private static MenuScreen popScreen() {
        if (currentScreen == null) {
            return null;
        }
        if ((currentScreen = currentScreen.close()) == null) {
            return null;
        }
        return currentScreen;
    }

    /**
     * Maps softKeyMode to icons: right gets 3 for modes 1, 3 and 8 and 1 for 5 and 6; left gets 4
     * for 2 and 3, 2 for 4 and 6, 0 for 7 and 8; mode 6 thus gives right 1 and left 2.
     */
    private static void drawSoftKeysDefault(Graphics g) {
        int rightIcon = -1;
        switch (softKeyMode) {
            case 1:
            case 3:
                rightIcon = 3;
                break;
            case 5:
            case 6:
                rightIcon = 1;
                break;
            case 8:
                rightIcon = 3;
                break;
            default:
                break;
        }
        int leftIcon = -1;
        switch (softKeyMode) {
            case 2:
            case 3:
                leftIcon = 4;
                break;
            case 4:
            case 6:
                leftIcon = 2;
                break;
            case 7:
            case 8:
                leftIcon = 0;
                break;
            default:
                break;
        }
        drawSoftKeys(g, rightIcon, leftIcon);
    }

    /**
     * Drops the menu, applies the table options 17 to 21 and the level intro in game mode 0,
     * reloads the save on the table path, then selects and begins the table.
     */
    private static void startTable(int tableIndex) {
        currentScreen = null;
        switch (PokerGame.gameMode) {
            case 0:
                for (int optionId = 17; optionId < 22; optionId++) {
                    applyOption(optionId);
                }
                MIDletMM.instance.applySettings();
                showLevelIntro = true;
                break;
            default:
                break;
        }
        Hud.currentTable = (byte) tableIndex;
        if (menuSelection == 1) {
            Hud.loadGame();
        }
        Hud.selectTable(Hud.currentTable);
        Hud.beginTable();
        System.gc();
        Thread.yield();
    }

    /**
     * Advances after a table is won. From table 0: selectedTable and completedTable become 1,
     * rivalFrame 4, unlockedTables 2 and opponentCount 5. When unlockedTables would pass 4
     * everything unlocks, opponents become 8, and passing table 3 wraps to table 0.
     */
    public static void nextRound() {
        PokerGame.finishTable();
        PokerGame.tournamentActive = false;
        Hud.currentTable++;
        selectedTable++;
        unlockedTables++;
        rivalFrame = (completedTable = selectedTable) + 3;
        if (unlockedTables > 4) {
            allTablesUnlocked = true;
            unlockedTables = 4;
            opponentCount = 8;
        }
        if (!allTablesUnlocked) {
            opponentCount++;
        } else if (selectedTable > 3) {
            Hud.currentTable = 0;
            selectedTable = 0;
        }
        resetScroll();
        softKeyMode = 4;
        // Sub-screen 6 shows the rival; the round is saved and the table released before it
        // appears.
        subState = 6;
        Hud.saveGame();
        Hud.releaseTable();
    }

    public static void openTableMenu() {
        resetScroll();
        softKeyMode = 4;
        subState = 5;
    }

    private static int countSpaces(String text) {
        int totalSpaces = 0;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == ' ') {
                totalSpaces++;
            }
        }
        return totalSpaces;
    }

    /**
     * Name entry is used only in the target-hands game.
     */
    public static void openNameEntry() {
        if (menuSelection == 0) {
            subState = 17;
        }
    }

    private static void drawHiScores(Graphics g) {
        // Rows are 1.5 line spacings tall and the list starts two rows below the title, leaving 25
        // scaled units at the bottom.
        int rowHeight = fontSmall.lineSpacing + (fontSmall.lineSpacing >> 1);
        int rowY = marginY + (rowHeight << 1);
        MenuScreen.drawBackground(g);
        fontSmall.drawCenteredChars(g, textStrings.get(416), marginY);
        int visibleHeight = GameCanvas2.screenHeight - rowY - ScaledCanvas.toScreenX(25);
        int listHeight;
        // Ten entries with 18-pixel rows need 180 pixels; when that exceeds the visible height the
        // list clips and scrolls, reversing at both ends.
        if ((listHeight = GameCanvas2.hiScores.length * rowHeight) > visibleHeight) {
            hiScoreScrolling = true;
            if (hiScoreScroll == listHeight - visibleHeight) {
                hiScoreScrollDown = false;
            } else if (hiScoreScroll == 0) {
                hiScoreScrollDown = true;
            }
        }
        if (hiScoreScrolling) {
            g.setClip(0, rowY, GameCanvas2.screenWidth, visibleHeight);
        }
        for (int index = 0; index < GameCanvas2.hiScores.length; index++) {
            fontSmall.drawCenteredText(g, new StringBuffer().append(GameCanvas2.hiScoreNames[index]).append(" - ").append(GameCanvas2.hiScores[index]).toString(), rowY - hiScoreScroll);
            rowY += rowHeight;
        }
        if (hiScoreScrolling) {
            if (hiScoreScrollDown) {
                hiScoreScroll++;
            } else {
                hiScoreScroll--;
            }
            // The clip is reset to the scaled canvas size after the list.
            g.setClip(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
        }
    }

    /**
     * A score at least as high as any entry replaces the last entry along with the player's name;
     * the table is then sorted high to low and names are reattached to scores by value.
     */
    private static void recordHiScore(int score) {
        int[] previousScores = new int[GameCanvas2.hiScores.length];
        String[] previousNames = new String[GameCanvas2.hiScores.length];
        boolean placed = false;
        for (int index = 0; index < GameCanvas2.hiScores.length; index++) {
            if (score >= GameCanvas2.hiScores[index]) {
                placed = true;
                break;
            }
        }
        if (placed) {
            GameCanvas2.hiScores[GameCanvas2.hiScores.length - 1] = score;
            GameCanvas2.hiScoreNames[GameCanvas2.hiScores.length - 1] = playerNameDefault;
        }
        for (int index = 0; index < GameCanvas2.hiScores.length; index++) {
            previousScores[index] = GameCanvas2.hiScores[index];
            previousNames[index] = GameCanvas2.hiScoreNames[index];
        }
        int[] scores;
        // Sorted ascending, then copied in reverse so index 0 holds the highest score.
        sortScores(scores = GameCanvas2.hiScores, 0, scores.length - 1);
        int[] sortedScores;
        int[] reversed = new int[(sortedScores = GameCanvas2.hiScores).length];
        int reversedIndex = 0;
        for (int index = sortedScores.length - 1; index >= 0; index--) {
            reversed[reversedIndex++] = sortedScores[index];
        }
        for (int index = 0; index < reversed.length; index++) {
            sortedScores[index] = reversed[index];
        }
        int mapped = 0;
        // Each row takes the name of a pre-sort row with the same score; with equal scores the
        // last match wins.
        while (mapped < 9) {
            for (int row = 0; row < GameCanvas2.hiScores.length; row++) {
                for (int previous = 0; previous < GameCanvas2.hiScores.length; previous++) {
                    if (previousScores[previous] == GameCanvas2.hiScores[row]) {
                        GameCanvas2.hiScoreNames[row] = previousNames[previous];
                        mapped++;
                    }
                }
            }
        }
    }

    /**
     * In-place ascending quicksort with the rightmost element as pivot: low scans right for values
     * at least the pivot, high scans left for values at most it, and when they cross the pivot is
     * swapped into place. The left part recurses and the right part continues in this loop.
     */
    private static void sortScores(int[] scores, int left, int right) {
        while (right - left > 0) {
            int pivot = scores[right];
            int pivotIndex = right;
            int low = left - 1;
            int high = pivotIndex;
            while (true) {
                low++;
                if (scores[low] >= pivot) {
                    while (high > 0) {
                        high--;
                        if (scores[high] <= pivot) {
                            break;
                        }
                    }
                    if (low >= high) {
                        swap(scores, low, pivotIndex);
                        int split = low;
                        sortScores(scores, left, split - 1);
                        left = split + 1;
                        break;
                    }
                    swap(scores, low, high);
                }
            }
        }
    }

    private static void swap(int[] scores, int left, int right) {
        int temp = scores[left];
        scores[left] = scores[right];
        scores[right] = temp;
    }

    /**
     * Letters use a fixed 14-pixel step centred on screen: "PLAYER" is 84 wide, starting at
     * centerX - 42.
     */
    private static void drawNameEntry(Graphics g) {
        int rowHeight = fontSmall.lineSpacing;
        int nameX = GameCanvas2.centerX - (14 * playerNameDefault.length() >> 1);
        int rowY = GameCanvas2.centerY - (rowHeight >> 1);
        char[] nameChars = playerNameDefault.toCharArray();
        MenuScreen.drawBackground(g);
        fontSmall.drawCenteredChars(g, textStrings.get(223), rowHeight);
        short nameWidth = fontSmall.stringWidth(playerNameDefault);
        // Up/down arrows sit above and below the cursor letter; left/right arrows sit outside the
        // name and hide at either end of it.
        if (zonesDirty) {
            zonesDirty = false;
            if (spriteSlots[5] == null || spriteSlots[6] == null) {
                int cursorX = nameX + nameCursor * 14 - (touchArrowWidth >> 1);
                spriteSlots[5] = new TouchZone(cursorX, rowY - touchArrowSpan, touchUpImage);
                spriteSlots[6] = new TouchZone(cursorX, rowY + touchArrowHalf + rowHeight, touchDownImage);
            }
            if (spriteSlots[3] == null || spriteSlots[4] == null) {
                spriteSlots[3] = new TouchZone(nameX - (touchArrowWidth << 1), rowY - (touchArrowHeight >> 1) + (rowHeight >> 1), touchLeftImage);
                spriteSlots[4] = new TouchZone(nameX + nameWidth + 14 + touchArrowWidth, rowY - (touchArrowHeight >> 1) + (rowHeight >> 1), touchRightImage);
            }
        }
        spriteSlots[3].visible = nameCursor > 0;
        spriteSlots[4].visible = nameCursor < playerNameDefault.length() - 1;
        for (int index = 0; index < playerNameDefault.length(); index++) {
            if (index == nameCursor) {
                // Two short lines under the cursor letter mark it.
                g.drawLine(nameX - 4, rowY + rowHeight + 5, nameX + 4, rowY + rowHeight + 5);
                g.drawLine(nameX - 4, rowY + rowHeight + 6, nameX + 4, rowY + rowHeight + 6);
                fontSmall.drawString(g, new StringBuffer().append("").append(nameChars[index]).toString(), nameX, rowY, 17);
            } else {
                fontSmall.drawString(g, new StringBuffer().append("").append(nameChars[index]).toString(), nameX, rowY, 17);
            }
            nameX += 14;
        }
    }

    /**
     * Curtain shown at a table's start: phase 0 shows the table name banner for dealCounter
     * frames, phase 1 grows black bars from top and bottom by 8 pixels per frame until they meet
     * at centerY, phase 2 shrinks them back, and phase 3 stops.
     */
    private static void drawDealCurtain(Graphics g) {
        if (dealPhase == 3) {
            return;
        }
        char[] summaryText = textStrings.get(levelNameIds[selectedTable]);
        int summaryHeight = fontSmall.wrappedHeight(summaryText);
        switch (dealPhase) {
            case 0:
                if (dealCounter > 0) {
                    dealCounter--;
                    g.fillRect(0, GameCanvas2.centerY - (summaryHeight >> 1), GameCanvas2.screenWidth, summaryHeight + 6);
                    fontSmall.drawCenteredChars(g, summaryText, GameCanvas2.centerY - (summaryHeight >> 1));
                    break;
                }
                dealPhase = 1;
                break;
            case 1:
                // Starting from an eighth of the screen height, 40 on a 320 screen, the bars need
                // (160 - 40) / 8 = 15 frames to close.
                if (dealAnimY < GameCanvas2.centerY) {
                    dealAnimY += 8;
                    g.fillRect(0, GameCanvas2.centerY - (summaryHeight >> 1), GameCanvas2.screenWidth, summaryHeight + 6);
                    fontSmall.drawCenteredChars(g, summaryText, GameCanvas2.centerY - (summaryHeight >> 1));
                    break;
                }
                dealAnimY = GameCanvas2.centerY;
                dealPhase = 2;
                break;
            case 2:
                if (dealAnimY > 0) {
                    dealAnimY -= 8;
                    break;
                }
                // When the bars are gone, avatars reset to frame 0 unless skipReset is set, play
                // begins and the soft keys switch to mode 7.
                if (!PokerGame.skipReset) {
                    for (int playerIndex = 0; playerIndex < PokerGame.players.length; playerIndex++) {
                        PokerGame.players[playerIndex].avatar.setFrame(0);
                    }
                }
                showingResults = false;
                softKeyMode = 7;
                dealAnimY = 0;
                dealPhase = 3;
                break;
            default:
                break;
        }
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas2.screenWidth, dealAnimY);
        g.fillRect(0, GameCanvas2.screenHeight - dealAnimY, GameCanvas2.screenWidth, dealAnimY);
    }

    /**
     * True only while slideTimer still holds its starting value of 90.
     */
    public static boolean isSlideDone() {
        if (slideTimer == 90) {
            return true;
        }
        return false;
    }

    public static void resetSlide() {
        leftX = GameCanvas2.screenWidth >> 1;
        rightX = GameCanvas2.screenWidth >> 1;
        slideTimer = 90;
    }

    /**
     * The highlighted option follows subToggle, and zone index 0 covers the first line and 1 the
     * second, matching handleTouch.
     */
    private static void drawYesNo(Graphics g) {
        int rowHeight = fontSmall.lineSpacing;
        MenuScreen.drawBackground(g);
        fontSmall.drawCenteredString(g, textStrings.getString(383), marginY);
        if (menuScroll > 0 && (menuScroll -= scrollStep) < 0) {
            menuScroll = 0;
        }
        int optionSpacing = rowHeight + rowHeight;
        int startY = GameCanvas2.centerY - optionSpacing;
        if (zonesDirty) {
            zonesDirty = false;
            zoneSprites = new TouchZone[2];
            for (int index = 0; index < zoneSprites.length; index++) {
                zoneSprites[index] = new TouchZone(0, startY + index * optionSpacing - (optionSpacing >> 2), GameCanvas2.screenWidth, optionSpacing);
            }
        }
        if (subToggle == 1) {
            fontSmall.drawCenteredString(g, textStrings.getString(399), startY);
            fontSmall.drawCenteredString(g, new StringBuffer().append(">> ").append(textStrings.getString(400)).append(" <<").toString(), startY + optionSpacing);
            return;
        }
        fontSmall.drawCenteredString(g, new StringBuffer().append(">> ").append(textStrings.getString(399)).append(" <<").toString(), startY);
        fontSmall.drawCenteredString(g, textStrings.getString(400), startY + optionSpacing);
    }

    private static void drawOpponentList(Graphics g) {
        int rowHeight;
        // Rows are two line spacings apart from scaled y 24; the zone array is created once and
        // filled row by row, and the dirty flag clears after the last row.
        int spacing = (rowHeight = fontSmall.lineSpacing) + rowHeight;
        short avatarWidth = Hud.playerSprite.frameWidth(0);
        int avatarX = GameCanvas2.centerX - (avatarWidth >> 1);
        MenuScreen.drawBackground(g);
        int rowY = ScaledCanvas.toScreenY(24);
        fontSmall.drawCenteredString(g, textStrings.getString(menuLabelIds[subState]), ScaledCanvas.toScreenY(8));
        if (zonesDirty && zoneSprites == null) {
            zoneSprites = new TouchZone[opponentCount];
        }
        if (menuScroll > 0 && (menuScroll -= scrollStep) < 0) {
            menuScroll = 0;
        }
        for (int index = 0; index < opponentCount; index++) {
            int zoneWidth = GameCanvas2.screenWidth;
            if (zonesDirty) {
                zoneSprites[index] = new TouchZone(0, rowY + spacing - (spacing >> 2), zoneWidth, spacing);
                if (index == opponentCount - 1) {
                    zonesDirty = false;
                }
            }
            // The highlighted opponent gets ">>", plus "<<" only while not picked.
            if (selectedOpponent == index) {
                if (selectionFlags[index] == 1) {
                    fontSmall.drawCenteredString(g, new StringBuffer().append(">> ").append(GameRound.characterNames[index][0]).append("").toString(),
                            rowY + spacing);
                } else {
                    fontSmall.drawCenteredString(g, new StringBuffer().append(">> ").append(GameRound.characterNames[index][0]).append(" <<").toString(),
                            rowY + spacing);
                }
            } else if (selectionFlags[index] == 1) {
                fontSmall.drawCenteredString(g, new StringBuffer().append("").append(GameRound.characterNames[index][0]).append("").toString(), rowY + spacing);
            } else {
                fontSmall.drawCenteredString(g, new StringBuffer().append("").append(GameRound.characterNames[index][0]).toString(), rowY + spacing);
            }
            rowY += spacing;
        }
        // The highlighted opponent's avatar slides in from the right below the list.
        Hud.playerSprite.drawFrame(g, selectedOpponent, avatarX + menuScroll, rowY + (spacing << 1));
        // The left soft key appears only once at least one opponent is picked.
        if (selectedCount > 0) {
            drawSoftKeys(g, 1, 2);
            return;
        }
        drawSoftKeys(g, 1, -1);
    }

    private static void drawTableSelect(Graphics g) {
        MenuScreen.drawBackground(g);
        fontSmall.drawCenteredChars(g, textStrings.get(menuLabelIds[subState]), marginY);
        if (zonesDirty) {
            zonesDirty = false;
            // Touch zones cover only unlocked tables, sized from their level sprite frames.
            zoneSprites = new TouchZone[unlockedTables];
            int zoneIndex = 0;
            int positionIndex = 0;
            while (zoneIndex < unlockedTables) {
                int iconX = ScaledCanvas.toScreenX(levelIconPositions[positionIndex]);
                int iconY = ScaledCanvas.toScreenY(levelIconPositions[positionIndex + 1]);
                zoneSprites[zoneIndex] = new TouchZone(iconX, iconY, Hud.levelSprite.frameWidth(positionIndex), Hud.levelSprite.frameHeight(positionIndex));
                zoneIndex++;
                positionIndex += 2;
            }
        }
        // Each table draws frame 2i, or 2i + 1 when selected; table 2 selected draws frame 5 at
        // the third position.
        int selectedFrame = selectedTable << 1;
        int tableNumber = 1;
        for (int positionIndex = 0; positionIndex < 8; positionIndex += 2) {
            int iconX = ScaledCanvas.toScreenX(levelIconPositions[positionIndex]);
            int iconY = ScaledCanvas.toScreenY(levelIconPositions[positionIndex + 1]) - fontSmall.charHeight;
            if (positionIndex == selectedFrame) {
                Hud.levelSprite.drawFrame(g, positionIndex + 1, iconX, iconY);
            } else {
                Hud.levelSprite.drawFrame(g, positionIndex, iconX, iconY);
            }
            // locked tables get the padlock frame on top
            if (tableNumber > unlockedTables && !allTablesUnlocked) {
                Hud.levelSprite.drawFrame(g, 8, iconX, iconY);
            }
            tableNumber++;
        }
    }

    /**
     * Restarts slide-ins from the right edge, sets the curtain to an eighth of screen height and
     * resets the game animation counters.
     */
    public static void resetScroll() {
        menuScroll = GameCanvas2.screenWidth;
        dealAnimY = GameCanvas2.screenHeight >> 3;
        PokerGame.animTick = 0;
        PokerGame.animFrame = 0;
    }

    /**
     * Draws the intro and outcome sub-screens, chosen by panelKind, with sprites sliding in by
     * menuScroll.
     */
    private static void drawOptionPanel(Graphics g, int panelKind) {
        int rowHeight = fontSmall.lineSpacing;
        int textY = 8 + (rowHeight << 1);
        short avatarWidth = Hud.playerSprite.frameWidth(0);
        short avatarHeight = Hud.playerSprite.frameHeight(0);
        int avatarX = GameCanvas2.centerX - (avatarWidth >> 1);
        int avatarY = GameCanvas2.centerY - (avatarHeight >> 1);
        short nameWidth = Hud.nameSprite.frameWidth(0);
        short nameHeight = Hud.nameSprite.frameHeight(0);
        int nameX = GameCanvas2.centerX - (nameWidth >> 1);
        MenuScreen.drawBackground(g);
        char[] title = textStrings.get(menuLabelIds[subState]);
        fontSmall.drawCenteredChars(g, title, 8);
        if (menuScroll > 0 && (menuScroll -= scrollStep) < 0) {
            menuScroll = 0;
        }
        switch (panelKind) {
            case 3: {
                short levelWidth = Hud.levelSprite.frameWidth(0);
                short levelHeight = Hud.levelSprite.frameHeight(0);
                int levelX = GameCanvas2.centerX - (levelWidth >> 1);
                int levelY = GameCanvas2.centerY - (levelHeight >> 1);
                int hintY;
                // On screens under 320 pixels tall the hint sits two character heights above the
                // level sprite; on taller ones it is three rows below the title text.
                if (GameCanvas2.screenHeight < 320) {
                    hintY = levelY - (fontSmall.charHeight << 1);
                } else {
                    hintY = textY + rowHeight * 3;
                }
                fontSmall.drawCenteredChars(g, textStrings.get(hintLabelIds[subState]), hintY);
                int levelNameY = hintY + rowHeight;
                char[] levelName = textStrings.get(levelNameIds[selectedTable]);
                fontSmall.wrap(levelName, GameCanvas2.screenWidth);
                fontSmall.drawCenteredChars(g, levelName, levelNameY);
                Hud.levelSprite.drawFrame(g, selectedTable << 1, levelX + menuScroll, levelY);
                int infoY = levelY + levelHeight + rowHeight;
                fontSmall.drawCenteredChars(g, textStrings.get(422), infoY);
                int targetY = infoY + rowHeight;
                if (PokerGame.tournamentActive) {
                    fontSmall.drawCenteredText(g,
                            new StringBuffer().append(textStrings.getString(423)).append(" ").append(PokerGame.tableTargets[selectedTable]).append(" ")
                            .append(textStrings.getString(424)).toString(), targetY);
                    return;
                }
                fontSmall.drawCenteredText(g,
                        new StringBuffer().append(textStrings.getString(423)).append(" ").append(PokerGame.tableTargets[selectedTable]).append(" ")
                        .append(textStrings.getString(424)).toString(), targetY);
                return;
            }
            case 5: {
                if (GameCanvas2.screenHeight > 220) {
                    textY += rowHeight << 1;
                }
                char[] hintText = textStrings.get(hintLabelIds[subState]);
                // Tournament table menu: name and avatar use frame selectedTable + 4.
                int frame = selectedTable + 4;
                fontSmall.wrap(hintText, GameCanvas2.screenWidth);
                fontSmall.drawCenteredChars(g, hintText, textY);
                int spriteY = textY + (rowHeight << 1);
                Hud.nameSprite.drawFrame(g, frame, nameX, spriteY);
                Hud.playerSprite.drawFrame(g, frame, avatarX + menuScroll, spriteY + (nameHeight + rowHeight));
                return;
            }
            case 6: {
                if (GameCanvas2.screenHeight > 220) {
                    textY += rowHeight;
                }
                Hud.nameSprite.drawFrame(g, rivalFrame, nameX, textY);
                Hud.playerSprite.drawFrame(g, rivalFrame, avatarX + menuScroll, avatarY);
                int lineY = avatarY + avatarHeight + rowHeight;
                // Rival screen: the rival's frame from nextRound, with the hint split into lines
                // that fit the screen width.
                char[][] lines = fontSmall.splitLines(textStrings.getString(hintLabelIds[subState]), GameCanvas2.screenWidth);
                for (int index = 0; index < lines.length; index++) {
                    fontSmall.drawCenteredChars(g, lines[index], lineY);
                    lineY += fontSmall.lineSpacing;
                }
                return;
            }
            case 7: {
                int hintY;
                if (GameCanvas2.screenHeight > 220) {
                    hintY = textY + (rowHeight << 2);
                } else {
                    hintY = textY + rowHeight;
                }
                char[] hintText = textStrings.get(hintLabelIds[subState]);
                fontSmall.wrap(hintText, GameCanvas2.screenWidth);
                fontSmall.drawCenteredChars(g, hintText, hintY);
                int secondY = hintY + fontSmall.wrappedHeight(hintText);
                // Completed-table screen: two consecutive hint ids, then the completed table's
                // sprite and name.
                char[] secondText = textStrings.get(hintLabelIds[subState] + 1);
                fontSmall.wrap(secondText, GameCanvas2.screenWidth - 2);
                fontSmall.drawCenteredChars(g, secondText, secondY);
                short levelWidth = Hud.levelSprite.frameWidth(0);
                short levelHeight = Hud.levelSprite.frameHeight(0);
                int levelX = GameCanvas2.centerX - (levelWidth >> 1);
                int levelY = GameCanvas2.centerY - (levelHeight >> 1);
                Hud.levelSprite.drawFrame(g, completedTable << 1, levelX + menuScroll, levelY);
                int levelNameY = levelY + levelHeight + rowHeight;
                char[] levelName = textStrings.get(levelNameIds[completedTable]);
                fontSmall.wrap(levelName, GameCanvas2.screenWidth);
                fontSmall.drawCenteredChars(g, levelName, levelNameY);
                return;
            }
            case 8: {
                if (GameCanvas2.screenHeight > 220) {
                    textY += rowHeight << 1;
                }
                char[] hintText = textStrings.get(hintLabelIds[subState]);
                fontSmall.wrap(hintText, GameCanvas2.screenWidth);
                fontSmall.drawCenteredChars(g, hintText, textY);
                int secondY = textY + fontSmall.wrappedHeight(hintText);
                char[] secondText = textStrings.get(hintLabelIds[subState] + 1);
                fontSmall.wrap(secondText, GameCanvas2.screenWidth);
                fontSmall.drawCenteredChars(g, secondText, secondY);
                Hud.playerSprite.drawFrame(g, rivalFrame, avatarX + menuScroll, avatarY + rowHeight);
                Hud.nameSprite.drawFrame(g, rivalFrame, nameX, avatarY + avatarHeight + rowHeight);
                return;
            }
            case 9:
                fontSmall.drawCenteredChars(g, textStrings.get(hintLabelIds[subState]), textY);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads only on a change: section 0 holds the game's 429 texts and section 1 the 152
     * hand-name texts of the chosen bundle.
     */
    private static void setLanguage(int language) {
        if (language != languageIndex) {
            languageIndex = (byte) language;
            String bundleName = languageNames[languageIndex];
            textStrings = StringTable.load(GameCanvas2.midlet, bundleName, 0, 429);
            PokerGame.handNames = StringTable.load(GameCanvas2.midlet, bundleName, 1, 152);
            System.gc();
        }
    }

    private static void drawPanelScreen(Graphics g) {
        MenuScreen.drawBackground(g);
        MenuScreen.drawTitle(g, headerText, titleX, titleY);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // On screens 220 pixels tall or less, a static panel becomes scrollable.
        if (GameCanvas2.screenHeight <= 220 && panelMode == 0) {
            panelMode = 3;
        }
        if (panelMode == 3) {
            clipPanel(g);
        }
        for (int lineIndex = 0; lineIndex < panelLines.length; lineIndex++) {
            if (panelLines[lineIndex] != null) {
                // Every column is drawn at the same y with TOP (0x10) plus its own anchor flags.
                panelFont.drawChars(g, panelLines[lineIndex], panelX[lineIndex], panelCurY, 0x10 | panelFlags[lineIndex]);
            }
        }
        if (panelMode == 3) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            if (spriteSlots[5] == null || spriteSlots[6] == null) {
                // Up/down arrows are centred in the soft-key row.
                int arrowY = panelY + (cardHeight - touchArrowHeight >> 1);
                spriteSlots[5] = new TouchZone(GameCanvas2.centerX - (touchArrowWidth << 1), arrowY, touchUpImage);
                spriteSlots[6] = new TouchZone(GameCanvas2.centerX + touchArrowWidth, arrowY, touchDownImage);
            }
        }
        drawSoftKeysDefault(g);
    }

    /**
     * Clips to panelMinY at the top with the same margin at the bottom: at 320 high with panelMinY
     * 56 the area is 208 tall.
     */
    private static void clipPanel(Graphics g) {
        g.setClip(0, panelMinY, GameCanvas2.screenWidth, GameCanvas2.screenHeight - (panelMinY << 1));
    }

    /**
     * Opens a one-column panel; does nothing for a null body. startY 0 or less centres the wrapped
     * text vertically; currentScreen must be set because its id picks the soft-key override.
     */
    private static void showPanel(char[] header, char[] body, int mode, byte returnTo, byte cancelTo, int startY, int x, int anchor) {
        boolean centerVertically = false;
        if (startY <= 0) {
            centerVertically = true;
        }
        if (body == null) {
            return;
        }
        headerText = header;
        panelLines[0] = body;
        panelFont.wrap(panelLines[0], GameCanvas2.screenWidth - (panelMargin << 1));
        for (int index = 1; index < panelLines.length; index++) {
            panelLines[index] = null;
        }
        panelMode = mode;
        returnState = returnTo;
        cancelState = cancelTo;
        savedSoftKeyMode = softKeyMode;
        panelCurY = startY;
        panelMinY = startY;
        if (centerVertically) {
            int totalHeight = panelFont.wrappedHeight(panelLines[0]);
            panelCurY = (GameCanvas2.screenHeight >> 1) - (totalHeight >> 1);
            panelMinY = (GameCanvas2.screenHeight >> 1) - (totalHeight >> 1);
        }
        panelX[0] = x;
        panelFlags[0] = anchor;
        setPendingState((byte) 11);
        if (panelMode == 1) {
            softKeyMode = 3;
        } else {
            softKeyMode = 1;
        }
        switch (currentScreen.id) {
            case 39:
                softKeyMode = 5;
                break;
            default:
                break;
        }
    }

    /**
     * Opens a panel of up to three columns, each wrapped to screen width minus 20; with more
     * pages, columns or anchors nothing happens.
     */
    private static void showPanelPages(char[] header, char[][] pages, int mode, byte returnTo, byte cancelTo, int startY, int[] columnX, int[] anchors) {
        if (pages == null) {
            return;
        }
        if (pages.length <= 3 && columnX.length <= 3 && anchors.length <= 3) {
            headerText = header;
            for (int index = 0; index < pages.length; index++) {
                panelLines[index] = pages[index];
                panelX[index] = columnX[index];
                panelFlags[index] = anchors[index];
                panelFont.wrap(panelLines[index], GameCanvas2.screenWidth - 20);
            }
            for (int index = pages.length; index < panelLines.length; index++) {
                panelLines[index] = null;
            }
            panelMode = mode;
            returnState = returnTo;
            cancelState = -1;
            savedSoftKeyMode = softKeyMode;
            panelCurY = startY;
            panelMinY = startY;
            setPendingState((byte) 11);
            if (panelMode == 1) {
                softKeyMode = 3;
            } else {
                softKeyMode = 1;
            }
            switch (currentScreen.id) {
                case 23:
                case 37:
                    softKeyMode = 5;
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Builds two columns, "rank. name" and score, each entry followed by a blank spacer line so
     * the columns stay aligned.
     */
    private static char[][] hiScorePages() {
        char[][] pages = new char[2][];
        StringTable.resetBuffer();
        for (int index = 0; index < GameCanvas2.hiScores.length; index++) {
            StringTable.buffer.append(new StringBuffer().append("").append(index + 1).append(". ").append("").append(GameCanvas2.hiScoreNames[index])
                    .toString());
            StringTable.buffer.append("\n \n");
        }
        pages[0] = StringTable.bufferChars(StringTable.buffer);
        StringTable.resetBuffer();
        for (int index = 0; index < GameCanvas2.hiScores.length; index++) {
            StringTable.buffer.append(new StringBuffer().append("").append(GameCanvas2.hiScores[index]).toString());
            StringTable.buffer.append("\n \n");
        }
        pages[1] = StringTable.bufferChars(StringTable.buffer);
        return pages;
    }

    /**
     * MIDP's platformRequest returns true when the application must exit before the request can
     * run.
     */
    private static int openUrl(String url) {
        requestResult = -1;
        try {
            requestResult = ((MIDlet) GameCanvas2.midlet).platformRequest(url) ? 1 : 0;
        } catch (Exception error) {
            requestResult = -1;
        }
        return requestResult;
    }

    /**
     * Type 0 loads the hand-rank guide; label id -1 means no label and adds no label height.
     */
    private static void showCardGrid(byte gridType, byte returnTo) {
        switch (gridType) {
            case 0:
                gridLabelIds = handRankNameIds;
                hitGrid = sampleHands;
                headerText = textStrings.get(327);
                break;
            default:
                break;
        }
        hitTexts = new char[gridLabelIds.length][];
        for (int index = 0; index < hitTexts.length; index++) {
            if (gridLabelIds[index] == -1) {
                hitTexts[index] = null;
            } else {
                hitTexts[index] = textStrings.get(gridLabelIds[index]);
            }
        }
        returnState = returnTo;
        setPendingState((byte) 12);
        savedSoftKeyMode = softKeyMode;
        panelCurY = panelMinY = Fixed.mul(gridTopRatio, Fixed.fromInt(GameCanvas2.screenHeight)).toInt();
        panelTotalHeight = 0;
        for (int index = 0; index < hitGrid.length; index++) {
            panelTotalHeight += Card.height();
            if (gridLabelIds[index] != -1) {
                panelTotalHeight += panelFont.textHeight(hitTexts[index], 0, hitTexts[index].length) + panelFont.lineAdvance();
            }
        }
    }

    private static void drawGridScreen(Graphics graphics, Card[][] gridValues, char[][] textValues) {
        MenuScreen.drawBackground(graphics);
        MenuScreen.drawTitle(graphics, headerText, titleX, titleY);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        clipPanel(graphics);
        int rowY = panelCurY;
        // Centres the row: five 20-pixel cards on a 240 screen start at x 70.
        int columnX = (GameCanvas2.screenWidth >> 1) - (Card.width(false) * gridValues[0].length >> 1);
        if (gridValues != null) {
            // Drawing stops at the first null row, and each row stops at its first null card.
            for (int rowIndex = 0; rowIndex < gridValues.length && gridValues[rowIndex] != null; rowIndex++) {
                int cellX = columnX;
                for (int colIndex = 0; colIndex < gridValues[rowIndex].length && gridValues[rowIndex][colIndex] != null; colIndex++) {
                    gridValues[rowIndex][colIndex].paint(graphics, cellX, rowY, true);
                    cellX += Card.width(false);
                }
                rowY += Card.height();
                if (textValues[rowIndex] != null) {
                    panelFont.drawChars(graphics, textValues[rowIndex], GameCanvas2.screenWidth >> 1, rowY, 17);
                    rowY += panelFont.textHeight(textValues[rowIndex], 0, textValues[rowIndex].length) + panelFont.lineAdvance();
                }
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (spriteSlots[5] == null || spriteSlots[6] == null) {
            int arrowY = panelY + (cardHeight - touchArrowHeight >> 1);
            spriteSlots[5] = new TouchZone(GameCanvas2.centerX - (touchArrowWidth << 1), arrowY, touchUpImage);
            spriteSlots[6] = new TouchZone(GameCanvas2.centerX + touchArrowWidth, arrowY, touchDownImage);
        }
        softKeyMode = 5;
        drawSoftKeys(graphics, 1, -1);
    }

    /**
     * Seeds ten entries in descending order, which recordHiScore and the high-score pages expect.
     */
    public static void initHiScores() {
        GameCanvas2.hiScores[0] = 1000;
        GameCanvas2.hiScores[1] = 800;
        GameCanvas2.hiScores[2] = 700;
        GameCanvas2.hiScores[3] = 600;
        GameCanvas2.hiScores[4] = 500;
        GameCanvas2.hiScores[5] = 400;
        GameCanvas2.hiScores[6] = 300;
        GameCanvas2.hiScores[7] = 200;
        GameCanvas2.hiScores[8] = 100;
        GameCanvas2.hiScores[9] = 50;
        GameCanvas2.hiScoreNames[0] = "TOBY";
        GameCanvas2.hiScoreNames[1] = "";
        GameCanvas2.hiScoreNames[2] = "ALEX";
        GameCanvas2.hiScoreNames[3] = "JAMIE";
        GameCanvas2.hiScoreNames[4] = "";
        GameCanvas2.hiScoreNames[5] = "";
        GameCanvas2.hiScoreNames[6] = "CHRIS";
        GameCanvas2.hiScoreNames[7] = "DANA";
        GameCanvas2.hiScoreNames[8] = "ELENA";
        GameCanvas2.hiScoreNames[9] = "";
    }
}
