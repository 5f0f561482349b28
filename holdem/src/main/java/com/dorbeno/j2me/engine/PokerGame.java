/*
 * Runs a poker game on Java ME as a state machine with three entry points called in turn:
 * applyState, updateGame and paint. requestState only records a pending state. On the next update,
 * applyState does that state's one-time entry work, such as building menus, starting music or
 * wiping stores, and only then makes it current. updateGame then handles keys for currentState,
 * and paint draws according to currentState; state 8 runs its own subState machine for setup, play
 * and results. Dialogs (state 11) and card grids (state 12) go back to returnState, settings are
 * stored in the "SETTINGS" record store, and high scores are kept in Device's arrays.
 */
package com.dorbeno.j2me.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Draw;
import unnamed.FontFileReader;
import unnamed.ScreenUtil;

public final class PokerGame {

    /**
     * When true, paint shows only a black screen with two text lines. startRound sets it when a
     * mode-0 round begins.
     */
    public static boolean loading;
    /**
     * The state whose update and paint branches run. applyState changes it, and a few handlers
     * (dialog close, menu action 109) assign it directly to skip entry work.
     */
    public static byte currentState;
    /**
     * Pending state recorded by requestState. applyState ignores negative values and values equal
     * to currentState.
     */
    private static byte nextState;
    public static BitmapFont font;
    public static TextBundle gameText;
    /**
     * Set after every committed transition in applyState; nothing in this class reads it.
     */
    private static boolean stateDirty;
    public static TextUtil text;
    private static Image piratesLogo;
    private static long startTime = 0L;
    /**
     * Parsed from the "Operator-Mode" application property during state 1, and 0 when the property
     * is absent. Values 1 and 2 enable the operator menu, 3 loads a logo image and starts the
     * minimum logo display time, and the URL launch in state 13 also branches on 1 and 2.
     */
    private static int operatorMode;
    /**
     * Result of the last openUrl call: 1 or 0 from platformRequest, -1 when it threw.
     */
    private static int requestResult;
    private static Image titleImage;
    private static Image splashImage;
    private static Image splashImage2;
    private static ListMenu currentMenu;
    /**
     * Text ids for the four stage names, indexed by stage (0..3) in paintWipe and paintPanel.
     */
    private static int[] optionTextIds = {395, 396, 397, 398};
    /**
     * Heading text ids indexed by subState in the state 8 screens, so index 0 is the new/continue
     * choice and index 11 the amount picker.
     */
    private static int[] menuTextIds = {383, 399, 385, 386, 387, 388, 389, 390, 391, 392, 393, 394};
    /**
     * Body text ids indexed by subState inside paintPanel; subStates 7 and 8 also read the id one
     * above.
     */
    private static final int[] stateTextIds = {0, 0, 0, 365, 0, 366, 367, 368, 370};
    /**
     * Only index 4 is read, for the hint text under the stage grid.
     */
    private static final int[] headerTextIds = {383, 399, 385, 386, 387};
    /**
     * loadStep is raised by state 2 after the archive sheets load. paint in state 2 draws only
     * when loadStep exceeds lastLoadStep, so the logo is drawn once per step and not every frame.
     */
    private static byte loadStep;
    private static byte lastLoadStep;
    /**
     * Added to 100 to choose the text id of the loading screen line; set by applySetting for items
     * 15 and 17 and by menu action 215.
     */
    private static byte selector;
    /**
     * Non-null means a profile name exists. saveSettings writes the name only in that case, and
     * resetSettings and resetProgress clear it.
     */
    private static char[] playerNameChars;
    public static String playerName = "YOU";
    public static boolean muted = true;
    private static byte hintId = 0;
    private static short[] shortBuffer = new short[2];
    private static boolean musicOn;
    private static boolean sfxOn;
    /**
     * Index into languageKeys of the loaded text, or -1 before any language is chosen.
     * loadLanguage reloads only when the index differs.
     */
    public static byte languageIndex = -1;
    /**
     * A single persisted boolean, written and read as the last field of the settings record.
     */
    private static boolean[] flags = new boolean[1];
    /**
     * Choice on the first state 8 screen: 0 starts a new run and 1 continues the saved one. It
     * also picks which counters the in-game label shows and whether a score is recorded.
     */
    public static int detailView = 0;
    /**
     * Current stage 0..3, laid out as a 2x2 grid in subState 2: 0 top left, 1 top right, 2 bottom
     * left, 3 bottom right, following chipPositions.
     */
    public static int stage = 0;
    public static int selectedItem = 0;
    /**
     * Number of cast entries that can be picked in subState 1. It starts at 4, grows by one per
     * cleared stage, and is set to 8 once every stage is unlocked or by a cheat.
     */
    public static int itemCount = 4;
    /**
     * Highest stage number (1-based) that may be chosen; kept in 1..4 by advanceStage.
     */
    public static int unlockedStage = 1;
    private static int cardSlot = 1;
    private static int infoIndex = 1;
    public static boolean allUnlocked = false;
    /**
     * Count of 1 entries in selections; subState 1 keeps it in 0..4.
     */
    public static int selectedCount = 0;
    public static int[] selections = {0, 0, 0, 0, 0, 0, 0, 0};
    public static int subState = 0;
    private static int optionFlag = 0;
    /**
     * Value picked in subState 11, kept in 1..9 and shown as the limit of the in-game counter when
     * detailView is 0.
     */
    public static int raiseAmount = 1;
    /**
     * True while the stage title wipe plays at the start of subState 12. Keys are ignored until
     * paintWipe clears it.
     */
    public static boolean showResult = true;
    /**
     * Used as a y coordinate for headings. Because it is a static initializer it reads
     * Device.centerY once, when this class loads, e.g. centerY 160 gives 40.
     */
    private static int dialogTextX = Device.centerY >> 2;
    /**
     * Y where the wrapped hint text under the stage grid starts, e.g. height 320 with dialogTextX
     * 40 gives 280.
     */
    private static int textStartY = Device.screenHeight - dialogTextX;
    public static boolean cheatsEnabled = false;
    /**
     * Frames left to show the cheat on/off banner; paint counts it down to 0.
     */
    public static int cheatNoticeTicks = 0;
    static final public char[] entryData = {};
    public static int pendingCount = 0;
    /**
     * Fraction of screen height for the splash title line: height 320 gives 272, and applyState
     * subtracts 6, so titleY is 266.
     */
    private static FixedPoint titleYRatio;
    private static int titleY;
    private static int splashCounter;
    /**
     * The high score list scrolls only when it does not fit. scrollOffset then moves one pixel per
     * frame, and scrollForward flips at 0 and at the overflow.
     */
    private static boolean scrolling;
    private static int scrollOffset;
    private static boolean scrollForward;
    /**
     * Name edited in subState 17 and stored with a new high score; its length is fixed by the
     * initial value, since edits replace characters in place.
     */
    private static String enteredName;
    private static int nameCursor;
    public static boolean highScoreSaved;
    public static int level;
    /**
     * Height of the black bars drawn top and bottom by paintWipe; phase 1 grows them by 8 per
     * frame and phase 2 shrinks them.
     */
    private static int wipeHeight;
    public static int wipeDelay;
    /**
     * paintWipe phase: 0 shows the stage name for wipeDelay frames, 1 grows the bars, 2 shrinks
     * them, and 3 means finished and draws nothing.
     */
    public static int wipePhase;
    private static int labelX;
    private static int labelX2;
    /**
     * Frames before the in-game labels start sliding apart. It counts down from 90, and
     * isAnimationDone treats exactly 90 as "not started".
     */
    private static int animTimer;
    /**
     * Four x,y pairs, one per stage chip, in the 240x320 reference coordinates set in state 1 and
     * scaled through ScreenUtil when drawn.
     */
    private static final int[] chipPositions;
    private static char[] messageChars;
    /**
     * Offset of sliding panel art. resetAnimation sets it to the screen width and each painted
     * frame subtracts slideSpeed (width/8), so it reaches 0 after 8 frames.
     */
    private static int slideX;
    private static int slideSpeed;
    private static short[] creditsTitleIds;
    private static char[] creditsChars;
    /**
     * creditsY starts at the screen bottom and drops by one pixel per update. Once creditsY +
     * creditsHeight is below 0, the text has left the top and the credits end.
     */
    private static int creditsY;
    private static int creditsHeight;
    private static char[] titleChars;
    /**
     * Up to three text columns drawn together by paintDialog, each with its own x in dialogX and
     * anchor bits in dialogAnchor.
     */
    private static char[][] dialogLines;
    /**
     * Dialog behaviour in state 11: 1 waits for confirm or back and moves to returnState or
     * cancelState; 0, 2 and 3 close on back; 3 also scrolls inside a clip.
     */
    private static int dialogType;
    /**
     * State to resume after a dialog or card grid. The back key assigns it directly to
     * currentState and nextState, so the previous screen's entry work is not redone.
     */
    private static byte returnState;
    private static byte cancelState;
    private static BitmapFont textFont;
    /**
     * dialogStartY is both the top of the scroll clip and the highest allowed dialogY; dialogY is
     * the current top of the scrolled text.
     */
    private static int dialogStartY;
    private static int dialogY;
    private static int[] dialogX;
    private static int[] dialogAnchor;
    /**
     * hintId saved when a dialog or grid opens and restored when it is closed with back.
     */
    private static int savedHintId;
    /**
     * These three ratios are turned into pixel positions in state 1, e.g. with 240x320 headerY =
     * 30, footerY = 49 and menuX = 13.
     */
    private static FixedPoint headerRatio;
    private static int headerY;
    private static int contentX;
    private static int menuX;
    private static int footerY;
    /**
     * Two column x positions for the two-part rules dialog: the left margin and the margin plus
     * half the width.
     */
    private static int[] columnXs;
    /**
     * Left and right margins used with dialogRows as anchors, so names align left and scores align
     * right.
     */
    private static int[] altColumnXs;
    private static FixedPoint footerRatio;
    private static FixedPoint menuRatio;
    /**
     * Graphics.LEFT for both columns; the dialog adds Graphics.TOP when drawing.
     */
    private static int[] columnAnchors;
    /**
     * Graphics.LEFT for the first column and Graphics.RIGHT for the second, paired with
     * altColumnXs in the score summary.
     */
    private static int[] dialogRows;
    private static Card[][] menuGrid;
    private static int[] defaultTextIds;
    private static int[] activeTextIds;
    private static Card[][] activeGrid;
    private static char[][] activeLabels;
    private static FixedPoint gridTopRatio;
    private static int dialogHeight;
    /**
     * Resource names for each language, indexed by languageIndex in loadLanguage.
     */
    private static String[] languageKeys;
    /**
     * Application property names, one per language, whose value replaces text id 97 when the
     * operator menu is active.
     */
    private static String[] langMenuKeys;

    static {
        FixedPoint.parse("0.042");
        FixedPoint.parse("0.333");
        String[] loadingTexts = {"LOADING...", "CARGANDO...", "CHARGEMENT...", "CARICAMENTO...", "LADEN..."};
        // FixedPoint.parse turns a decimal string into the fixed-point ratio later multiplied by
        // screen sizes.
        titleYRatio = FixedPoint.parse("0.850");
        splashCounter = 0;
        scrolling = false;
        scrollOffset = 0;
        scrollForward = true;
        char[] nameCharset = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
                'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        enteredName = "PLAYER";
        nameCursor = 0;
        highScoreSaved = false;
        level = 4;
        // Starting bar height; resetAnimation later sets it to one eighth of the height.
        wipeHeight = Device.screenHeight >> 2;
        wipeDelay = 100;
        wipePhase = 0;
        labelX = Device.screenWidth >> 1;
        labelX2 = Device.screenWidth >> 1;
        animTimer = 90;
        // x,y pairs for stages 0..3 in reference pixels, e.g. stage 2 at (60,210).
        chipPositions = new int[]{60, 110, 180, 110, 60, 210, 180, 210};
        slideX = Device.screenWidth;
        slideSpeed = Device.screenWidth >> 3;
        // Single text id used as the credits title on screens wider than 176 pixels.
        creditsTitleIds = new short[]{258};
        dialogLines = new char[3][];
        dialogX = new int[3];
        dialogAnchor = new int[3];
        headerRatio = FixedPoint.parse("0.094");
        footerRatio = FixedPoint.parse("0.155");
        menuRatio = FixedPoint.parse("0.055");
        columnAnchors = new int[]{4, 4};
        dialogRows = new int[]{4, 8};
        menuGrid = new Card[][]{
                {new Card(0, 8), new Card(0, 9), new Card(0, 10), new Card(0, 11), new Card(0, 12)},
                {new Card(3, 2), new Card(3, 3), new Card(3, 4), new Card(3, 5), new Card(3, 6)},
                {new Card(1, 11), new Card(3, 11), new Card(0, 11), new Card(2, 11), new Card(2, 1)},
                {new Card(1, 8), new Card(0, 8), new Card(2, 8), new Card(3, 12), new Card(2, 12)},
                {new Card(2, 8), new Card(2, 11), new Card(2, 0), new Card(2, 4), new Card(2, 5)},
                {new Card(3, 5), new Card(2, 6), new Card(1, 7), new Card(2, 8), new Card(0, 9)},
                {new Card(3, 3), new Card(0, 3), new Card(2, 3), new Card(1, 9), new Card(0, 12)},
                {new Card(1, 12), new Card(0, 12), new Card(3, 1), new Card(2, 1), new Card(3, 9)},
                {new Card(1, 10), new Card(0, 10), new Card(0, 0), new Card(2, 6), new Card(3, 7)},
                {new Card(2, 12), new Card(3, 1), new Card(1, 2), new Card(3, 3), new Card(0, 4)}};
        Card[][] rankGrid = {
                {new Card(3, 3), new Card(3, 2), new Card(3, 1), new Card(3, 0), new Card(3, 12)},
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
        // Text id of the label under each of the ten menuGrid rows; -1 would mean no label in
        // setupMenuScreen.
        defaultTextIds = new int[]{14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
        gridTopRatio = FixedPoint.parse("0.175");
        languageKeys = new String[]{"/text_en", "/text_es", "/text_fr", "/text_it", "/text_de"};
        String[] fontKeys = {"", "", "", "", ""};
        String[] languageNames = {"ENGLISH", "ESPA\ufffdOL", "", "ITALIANO", "DEUTSCH"};
        langMenuKeys = new String[]{"Operator-Menu", "Operator-Menu-es", "Operator-Menu-fr", "Operator-Menu-it",
                "Operator-Menu-de"};
        String[] stateNames = {"GS_EXIT_GAME", "GS_INIT_LOAD_0", "GS_INIT_LOAD_1", "GS_INIT_LOAD_2",
                "GS_LANG_QUESTION", "GS_SOUND_QUESTION", "GS_GAME_SPLASH", "GS_MAIN_MENU", "GS_GAME_PLAY",
                "GS_PAUSE_MENU", "GS_ABOUT", "GS_INFO_SCREEN", "GS_HAND_RANKS", "", "GS_CREATE_PROFILE",
                "GS_GAME_SETTINGS", "GS_GT_QUESTION", "GS_RESET_PROFILE", "GS_RM_TO_MAIN_MENU",
                "GS_TOURNAMENT_SETTINGS", "GS_NEW_RESUME_SCREEN", "GS_NEW_GAME_CONF"};
    }

    /**
     * Asks for state 1, where resources load; the transition happens on the next updateGame call.
     */
    public static boolean startLoading() {
        requestState((byte) 1);
        return true;
    }

    /**
     * Only records the target, so the transition and its entry work happen in the next applyState.
     * Clearing keys stops the press that caused the change from acting again in the new state.
     * Entering the main menu also resets GameController.screenState to 0.
     */
    public static void requestState(byte state) {
        nextState = state;
        if (state == 7) {
            GameController.screenState = 0;
        }
        Device.clearKeys();
    }

    /**
     * Commits nextState once per update, after doing its entry work. Cases without entry work
     * commit at once, and states with no case return early and stay pending, so the request is
     * retried every frame. Music is chosen before the switch unless the device is paused.
     */
    public static void applyState() {
        if (currentState == nextState) {
            return;
        }
        if (nextState < 0) {
            return;
        }
        // Flags the transition for Device before any entry work runs.
        Device.stateChanged = true;
        if (!Device.paused) {
            // States 12 and up, while visible, play the stage music chosen by returnToStage.
            // States 7, 8, 10 and 11 play menu music. The pause menu (9) keeps whatever is
            // playing, and a hidden device falls through to menu music for 12 and up.
            if (nextState >= 12 && !Device.hidden) {
                returnToStage();
            } else if (nextState >= 7 && nextState != 9) {
                SoundFx.playMusic(SoundFx.menuMusic);
            }
        }
        switch (nextState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 8:
            case 11:
            case 12:
                break;
            // Language question: builds list menu 0 and shows the confirm soft key (hint 1).
            case 4:
                openScreen(0, 1);
                break;
            case 5:
                openScreen(1, 1);
                break;
            // Splash: resets the list slot and drops the operator logo. The title line y comes
            // from titleYRatio: height 320 gives 272, minus 6 is 266.
            case 6:
                ListMenu.currentSlot = -1;
                piratesLogo = null;
                titleY = FixedPoint.multiply(FixedPoint.ofLong(Device.screenHeight), titleYRatio).getIntegerPart() - 6;
                SoundFx.playMusic(SoundFx.menuMusic);
                break;
            // Main menu: discards open menus, resets the game controller and frees the title image
            // before opening menu 23 with the operator menu or 24 without it. The human player is
            // rebuilt in seat 0, then saved state is loaded; a load failure only prints a message,
            // so the menu still opens.
            case 7:
                popScreen();
                currentMenu = null;
                GameController.resetAll();
                titleImage = null;
                System.gc();
                openSubMenu(Device.operatorMenu ? 23 : 24);
                Game.humanPlayer = new Player2(0, -1, Game.seatX(0), Game.seatY(0), false);
                try {
                    GameController.loadGameState();
                } catch (Exception ex) {
                    System.out.println("error loading");
                }
                break;
            // Pause menu 26 has no parent menu; the music resumes here because applyState does not
            // change music for state 9.
            case 9:
                currentMenu = ListMenu.create(text, 26, ListMenu.itemDefs[26], null);
                SoundFx.resumeMusic();
                System.gc();
                break;
            // Credits: the scroll starts at the bottom edge. The text is built once and cached in
            // creditsChars, so a language change after the first visit keeps the old text.
            case 10: {
                creditsY = Device.screenHeight;
                currentMenu = popScreen();
                hintId = 5;
                if (creditsChars == null) {
                    TextUtil.resetBuffer();
                    // Screens up to 176 wide put the title on separate literal lines; wider ones
                    // insert the title text id at the start of the buffer.
                    if (Device.screenWidth <= 176) {
                        TextUtil.buffer.append('\n');
                        TextUtil.buffer.append("POKERMILLION:");
                        TextUtil.buffer.append('\n');
                        TextUtil.buffer.append("HOLD 'EM");
                        TextUtil.buffer.append('\n');
                    } else {
                        TextUtil.buffer.insert(0, text.getChars(creditsTitleIds[0]));
                    }
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(259));
                    TextUtil.buffer.append(' ');
                    TextUtil.buffer.append(Device.appVersion);
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(260));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(261));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(262));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(263));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    char[] additional = text.getChars(264);
                    // Wraps this paragraph in place to the screen width minus 40 pixels, since the
                    // other credit lines are short.
                    font.insertLineBreaks(additional, Device.screenWidth - 40);
                    TextUtil.buffer.append(additional);
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(265));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(266));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("ALEX CARTER");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(268));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("JAMIE FOSTER");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(270));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("CHRIS PARKER");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("SAM TURNER");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("SAMPLE GAMES CO");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("DANA HUGHES");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("ROBIN ELLIS");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append(text.getChars(276));
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("MARIA IONESCU");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("ELENA MARIN");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append("");
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    TextUtil.buffer.append('\n');
                    // The measured height sets where scrolling ends in updateGame case 10.
                    creditsChars = TextUtil.toCharArray(TextUtil.buffer);
                    creditsHeight = font.measureHeight(creditsChars, 0, creditsChars.length);
                }
                break;
            }
            // URL launch state: the left and right soft keys (hint 3) show while the request runs
            // in updateGame.
            case 13:
                hintId = 3;
                break;
            // Profile reset: clears the game and round count and deletes the stats store. Defaults
            // are applied and saved, and then the settings store itself is deleted, so the next
            // start finds no record. The stores of modes 0 and 1 are removed and a fresh human
            // player is made; updateGame then sends this state straight to the main menu.
            case 17:
                Game.reset(true);
                Game.roundCount = 0;
                RecordStoreUtil.deleteStore("USER_STATS");
                resetSettings();
                saveSettings();
                RecordStoreUtil.deleteStore("SETTINGS");
                for (int i = 0; i < 2; ++i) {
                    RecordStoreUtil.deleteStore(GameController.getModeName(i));
                }
                Game.humanPlayer = new Player2(0, -1, Game.seatX(0), Game.seatY(0), false);
                break;
            default:
                return;
        }
        stateDirty = true;
        currentState = nextState;
        System.gc();
    }

    /**
     * One game tick. It returns true in state 0 or an unknown state, and while paused it returns
     * whether state 0 is pending. Pause, music restart and hidden checks run before applyState,
     * then the current state's handler runs.
     */
    public static boolean updateGame() {
        if (Device.paused) {
            // Key mask 32 ends the pause. Music resumes only when volume is on and a sound exists;
            // in play it resumes the stage track for subState 12 and up, and outside the pause
            // menu it resumes the menu track.
            if (Device.isKeyPressed(32)) {
                Device.paused = false;
                if (SoundFx.volumeSetting != 0
                        && SoundFx.currentSound != null && currentState != 9) {
                    if (currentState == 8) {
                        if (subState >= 12) {
                            returnToStage();
                        }
                    } else {
                        SoundFx.playMusic(SoundFx.menuMusic);
                    }
                    SoundFx.pendingStart = false;
                }
            }
            return nextState == 0;
        }

        // Restarts music that has not started yet, using the same choice as the unpause path.
        if (currentState >= 7 && !Device.hidden && currentState != 9 && !SoundFx.soundStarted) {
            if (currentState == 8) {
                if (subState >= 12) {
                    returnToStage();
                }
            } else {
                SoundFx.playMusic(SoundFx.menuMusic);
            }
        }

        // While hidden, only GameController.screenState 1 keeps the tick running; other cases skip
        // state changes and input.
        if (Device.hidden && GameController.screenState != 1) {
            return false;
        }

        applyState();
        switch (currentState) {
            case 0:
                return true;
            // First load step: font, text bundle and operator mode. The 2 second sleep keeps the
            // title image up. The layout is derived from screen-size ratios, e.g. on 240x320 menuX
            // = 13, columnXs = {13, 133} and altColumnXs = {13, 227}.
            case 1: {
                // Makes later ScreenUtil scaling relative to a 240x320 design.
                ScreenUtil.setReferenceSize(240, 320);
                font = new BitmapFont("pmfont02");
                String textName = "gametext";
                FontFileReader textFile = new FontFileReader("/" + textName, true);
                gameText = new TextBundle(textFile, textName);
                String modeStr = ((MIDlet) Device.midlet).getAppProperty("Operator-Mode");
                operatorMode = 0;
                if (modeStr != null) {
                    // A non-numeric property throws NumberFormatException here; nothing in this
                    // method catches it.
                    operatorMode = Integer.parseInt(modeStr);
                }
                titleImage = FontFileReader.loadImage("/ttl_playerone.png");
                try {
                    Thread.sleep(2000L);
                } catch (Exception ex) {
                }
                if (operatorMode == 3) {
                    try {
                        String image = ((MIDlet) Device.midlet).getAppProperty("Operator-Logo");
                        if (image == null) {
                            image = "";
                        }
                        // A missing property leaves the name empty; any load failure is swallowed,
                        // leaving piratesLogo null so paint skips it.
                        piratesLogo = Image.createImage("/" + image);
                    } catch (Exception ex) {
                    }
                }
                textFont = font;
                headerY = FixedPoint.multiply(headerRatio, FixedPoint.ofLong(Device.screenHeight)).getIntegerPart();
                contentX = 4;
                footerY = FixedPoint.multiply(footerRatio, FixedPoint.ofLong(Device.screenHeight)).getIntegerPart();
                menuX = FixedPoint.multiply(menuRatio, FixedPoint.ofLong(Device.screenWidth)).getIntegerPart();
                columnXs = new int[]{menuX, menuX + (Device.screenWidth >> 1)};
                int[] qtrs = {menuX, (Device.screenWidth >> 1) - (menuX >> 1)};
                altColumnXs = new int[]{menuX, Device.screenWidth - menuX};
                splashImage = FontFileReader.loadImage("/splash_screen00.png");
                splashImage2 = FontFileReader.loadImage("/splash_screen01.png");
                ListMenu.background = FontFileReader.loadImage("/menu_screen00.png");
                loadStep = 0;
                lastLoadStep = 0;
                requestState((byte) 2);
                return false;
            }
            // Second load step: sprite sheets, then text. loadLanguage(0) provides text for the
            // language menu; languageIndex goes back to -1 so that choosing language 0 later still
            // reloads it. loadStep++ lets paint draw the logo once.
            case 2: {
                GameController.archive = new FontFileReader("", true);
                GameController.tableCanvas = GameController.archive.loadSheet("dealer");
                GameController.backgroundCanvas = GameController.archive.loadSheet("hand");
                GameController.casinoCanvas = GameController.archive.loadSheet("name");
                GameController.warehouseCanvas = GameController.archive.loadSheet("level");
                GameController.barTransCanvas = GameController.archive.loadSheet("barTrans");
                MenuSkin.strip = GameController.archive.loadSheet("menu");
                System.out.println("MULTILANG");
                loadLanguage(0);
                languageIndex = -1;
                loadStep++;
                System.gc();
                Thread.yield();
                if (operatorMode == 3) {
                    try {
                        // Starts the logo timer that loadAndWait uses to keep mode-3 logos up for
                        // at least 3 seconds.
                        startTime = System.currentTimeMillis();
                    } catch (Exception ex1) {
                    }
                }
                Card.images = new FontFileReader("/cards.is", true);
                Card.images.loadFrames("/cards.is.frm");
                GameController.canvasReady = new FontFileReader("/uielements.is", true);
                GameController.canvasReady.loadFrames("/uielements.is.frm");
                GameController.pendingCanvas = new FontFileReader("/dealingcards.is", true);
                GameController.pendingCanvas.loadFrames("/dealingcards.is.frm");
                // Text id 35 gives the default player name; playerNameChars now being non-null
                // means saveSettings will store it.
                playerNameChars = text.getChars(35);
                if (playerNameChars != null) {
                    playerName = String.valueOf(playerNameChars);
                }
                // Loads 8 cast entries, matching the highest value itemCount reaches.
                Player2.loadCast(8);
                requestState((byte) 3);
                return false;
            }
            case 3:
                // Blocks this tick until sounds and settings load and the logo time has passed.
                loadAndWait();
                return false;
            // Language menu: the list scrolls with masks 4100 and 8448, and mask 327712 confirms.
            // The chosen language is loaded and saved before the operator text is applied.
            case 4: {
                int keys = Device.getKeys();
                currentMenu.handleKey(4100, 8448, keys);
                if (Device.isKeyPressed(327712)) {
                    loadLanguage(currentMenu.getSelectedIndex());
                    saveSettings();
                    byte idx = languageIndex;
                    ((MIDlet) Device.midlet).getAppProperty("Midlet-Name");
                    String opUrl = ((MIDlet) Device.midlet).getAppProperty("Operator-URL");
                    ((MIDlet) Device.midlet).getAppProperty("Operator-Mode");
                    // mode 3 only shows the operator logo and skips the operator menu
                    if (operatorMode > 0 && operatorMode != 3) {
                        // Modes 1 and 2 switch the operator menu on. The per-language property, if
                        // present, replaces text id 97 after unicode escapes are turned into
                        // characters, and the operator URL is stored for state 13.
                        if (operatorMode == 1 || operatorMode == 2) {
                            Device.operatorMenu = true;
                        }
                        if (Device.operatorMenu) {
                            TextUtil.resetBuffer();
                            // langMenuKeys has five entries, so indexes above 4 are skipped.
                            if (idx <= 4) {
                                String txt = ((MIDlet) Device.midlet).getAppProperty(langMenuKeys[idx]);
                                if (txt != null) {
                                    text.setText(97, TextUtil.convertUnicodeEscapes(txt));
                                }
                                Device.operatorUrl = opUrl;
                            }
                        }
                    }
                    requestState((byte) 5);
                }
                return false;
            }
            // Sound question: the selected index becomes the volume setting and the stored state
            // of item 2. Popping the menu leaves no menu open for the splash.
            case 5: {
                int keys = Device.getKeys();
                currentMenu.handleKey(4100, 8448, keys);
                if (Device.isKeyPressed(327712)) {
                    SoundFx.setVolume(currentMenu.getSelectedIndex());
                    ListMenu.itemStates[2] = currentMenu.getSelectedIndex();
                    requestState((byte) 6);
                    currentMenu = popScreen();
                }
                return false;
            }
            case 6:
                // Mask 65568 must be held down, not just pressed. Releasing it stops the same
                // press from confirming an item on the main menu. The splash images are dropped
                // because only the splash uses them.
                if (Device.isKeyDown(65568)) {
                    requestState((byte) 7);
                    Device.releaseKey(65568);
                    splashImage2 = null;
                    splashImage = null;
                    System.gc();
                }
                return false;
            case 7:
                updateMenu();
                return false;
            // Play setup and play. subState 0 (new/continue) leads through 11 (amount 1..9), 10
            // (random or chosen opponents), 1 (pick opponents) and 2 (stage grid) to 12 (in game).
            // Continuing goes to 3 or to results. After a stage, 5..9 show results and intros, 17
            // edits the name, 13 shows the score and 15 the score table. Keys are cleared after
            // every tick.
            case 8: {
                switch (subState) {
                    case 0: {
                        hintId = 6;
                        if (Device.isKeyPressed(4100)) {
                            // With two entries, both scroll masks just toggle detailView.
                            if (detailView == 0) {
                                detailView = 1;
                            } else {
                                detailView = 0;
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(8448)) {
                            if (detailView == 0) {
                                detailView = 1;
                            } else {
                                detailView = 0;
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(327712)) {
                            // New run: loads the state saved for mode 1, then switches gameMode
                            // back to 0 and starts from stage 0 with the amount picker (subState
                            // 11).
                            if (detailView == 0) {
                                Game.gameMode = 1;
                                GameController.loadGameState();
                                Game.gameMode = 0;
                                GameController.transitionType = 0;
                                stage = 0;
                                Game.stageIndex = 0;
                                subState = 11;
                            } else {
                                // Continue: loads the mode-1 state and restarts the stage music.
                                // Auto-deal goes straight to the results panel (subState 5);
                                // otherwise it goes to the stage intro (subState 3).
                                Game.gameMode = 1;
                                GameController.loadGameState();
                                returnToStage();
                                if (Game.autoDeal) {
                                    enterResults();
                                } else {
                                    subState = 3;
                                }
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(1179648)) {
                            requestState((byte) 7);
                        }
                        break;
                    }
                    case 1: {
                        hintId = 6;
                        // Moves the highlight through the first itemCount cast entries, stopping
                        // at both ends.
                        if (Device.isKeyPressed(4100)) {
                            if (selectedItem > 0) {
                                selectedItem--;
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(8448)) {
                            if (selectedItem < itemCount - 1) {
                                selectedItem++;
                                resetAnimation();
                            }
                        } else if (Device.isKeyPressed(65568)) {
                            // Mask 65568 toggles the highlighted entry. Adding stops at 4 chosen
                            // entries, and the count guard keeps selectedCount from going below 0.
                            if (selections[selectedItem] == 0) {
                                if (selectedCount < 4) {
                                    selections[selectedItem] = 1;
                                    selectedCount++;
                                }
                            } else if (selections[selectedItem] == 1) {
                                if (selectedCount > 0) {
                                    selections[selectedItem] = 0;
                                    selectedCount--;
                                }
                            }
                        } else if (Device.isKeyPressed(262144)) {
                            // Confirming needs at least one opponent; the flags are passed to
                            // Player2 before the stage grid opens.
                            if (selectedCount > 0) {
                                Player2.setSelection(selections);
                                subState = 2;
                            }
                        } else if (Device.isKeyPressed(1179648)) {
                            subState = 10;
                        }
                        break;
                    }
                    case 2: {
                        hintId = 6;
                        // Moves up a row: stage 2 to 0 and 3 to 1. Each branch uses separate ifs,
                        // and no stage is both source and result, so only one move happens per
                        // press.
                        if (Device.isKeyPressed(4100)) {
                            if (stage == 2) {
                                stage = 0;
                            }
                            if (stage == 3) {
                                stage = 1;
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(8448)) {
                            // Moves down a row only if that stage is unlocked: stage 2 needs
                            // unlockedStage above 2, stage 3 above 3, unless allUnlocked.
                            if (stage == 0) {
                                if ((unlockedStage > 2) || allUnlocked) {
                                    stage = 2;
                                }
                            }
                            if (stage == 1) {
                                if ((unlockedStage > 3) || allUnlocked) {
                                    stage = 3;
                                }
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(16400)) {
                            if (stage == 1) {
                                stage = 0;
                            }
                            if (stage == 3) {
                                stage = 2;
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(32832)) {
                            // Moves right only into unlocked stages: with unlockedStage 2, stage 0
                            // can move to 1, but stage 2 cannot reach 3.
                            if (stage == 0) {
                                if ((unlockedStage > 1) || allUnlocked) {
                                    stage = 1;
                                }
                            }
                            if (stage == 2) {
                                if ((unlockedStage > 3) || allUnlocked) {
                                    stage = 3;
                                }
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(327712)) {
                            // Confirming starts music and the round for the chosen stage;
                            // showResult = true makes subState 12 play the title wipe first.
                            returnToStage();
                            startRound(stage);
                            resetAnimation();
                            showResult = true;
                            subState = 12;
                        } else if (Device.isKeyPressed(1179648)) {
                            // Back returns to whichever screen came before: the random/chosen
                            // question if random was picked, otherwise the opponent list.
                            if (optionFlag == 1) {
                                subState = 10;
                            } else {
                                subState = 1;
                            }
                        }
                        break;
                    }
                    case 3: {
                        hintId = 6;
                        // Stage intro: confirm starts the round without the wipe flag being set
                        // again, and back returns to the new/continue choice.
                        if (Device.isKeyPressed(327712)) {
                            int detail = detailView;
                            startRound(stage);
                            resetAnimation();
                            subState = 12;
                        } else if (Device.isKeyPressed(1179648)) {
                            subState = 0;
                        }
                        break;
                    }
                    // Results panel: confirm starts the next round at the current stage.
                    case 5: {
                        hintId = 4;
                        if (Device.isKeyPressed(327712)) {
                            startRound(stage);
                            resetAnimation();
                            subState = 12;
                        }
                        break;
                    }
                    case 6: {
                        hintId = 4;
                        if (Device.isKeyPressed(327712)) {
                            resetAnimation();
                            // Stage 0 skips panel 7 and goes straight to 8.
                            if (stage == 0) {
                                subState = 8;
                            } else {
                                subState = 7;
                            }
                        }
                        break;
                    }
                    case 7: {
                        hintId = 4;
                        if (Device.isKeyPressed(327712)) {
                            resetAnimation();
                            subState = 8;
                        }
                        break;
                    }
                    case 8: {
                        hintId = 4;
                        if (Device.isKeyPressed(327712)) {
                            resetAnimation();
                            // After stage 0 the two texts are wrapped to the screen width minus a
                            // scaled 40 pixels and shown as one message (subState 16) before the
                            // menu. Other stages go on to the next stage intro.
                            if (stage == 0) {
                                char[] text1;
                                TextUtil.resetBuffer();
                                text1 = text.getChars(364);
                                font.insertLineBreaks(text1, Device.screenWidth - ScreenUtil.scaleX(40));
                                TextUtil.buffer.append(text1);
                                TextUtil.buffer.append('\n');
                                TextUtil.buffer.append('\n');
                                text1 = text.getChars(425);
                                font.insertLineBreaks(text1, Device.screenWidth - ScreenUtil.scaleX(40));
                                TextUtil.buffer.append(text1);
                                messageChars = TextUtil.toCharArray(TextUtil.buffer);
                                subState = 16;
                            } else {
                                returnToStage();
                                subState = 3;
                            }
                        }
                        break;
                    }
                    case 9: {
                        hintId = 4;
                        if (Device.isKeyPressed(327712)) {
                            resetAnimation();
                            subState = 3;
                        }
                        break;
                    }
                    case 10: {
                        hintId = 6;
                        // Both scroll masks toggle optionFlag, since there are two entries: 1
                        // means random opponents, 0 means choosing them.
                        if (Device.isKeyPressed(4100)) {
                            if (optionFlag == 1) {
                                optionFlag = 0;
                            } else {
                                optionFlag = 1;
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(8448)) {
                            if (optionFlag == 1) {
                                optionFlag = 0;
                            } else {
                                optionFlag = 1;
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(327712)) {
                            if (optionFlag == 1) {
                                // A random set of itemCount size is stored in Game.selection and
                                // used as opponents, skipping the pick list.
                                Game.setOpponents(Game.selection = Player2.randomSelection(itemCount));
                                subState = 2;
                            } else {
                                subState = 1;
                            }
                            resetAnimation();
                        } else if (Device.isKeyPressed(1179648)) {
                            subState = 11;
                        }
                        break;
                    }
                    case 11: {
                        hintId = 6;
                        // Confirm does not end the branch, so an arrow mask in the same tick also
                        // changes raiseAmount, which is kept in 1..9.
                        if (Device.isKeyPressed(327712)) {
                            resetAnimation();
                            subState = 10;
                        }
                        if (Device.isKeyPressed(16400)) {
                            if (raiseAmount > 1) {
                                raiseAmount--;
                            }
                        } else if (Device.isKeyPressed(32832)) {
                            if (raiseAmount < 9) {
                                raiseAmount++;
                            }
                        } else if (Device.isKeyPressed(1179648)) {
                            subState = 0;
                        }
                        break;
                    }
                    case 12: {
                        // Runs the game only after the wipe ends. GameController.update returning
                        // 0 goes to the main menu and 2 to the pause menu.
                        if (!showResult) {
                            switch (GameController.update()) {
                                case 0: {
                                    requestState((byte) 7);
                                    break;
                                }
                                case 2: {
                                    requestState((byte) 9);
                                    break;
                                }
                                default:
                                    break;
                            }

                            // With cheats on, held masks 1, 2, 4, 8, 128 and 16 unlock stages,
                            // unlock cast, force all-in, toggle always-win, declare seat 0 the
                            // winner or toggle autoplay. With cheats off, these game flags are
                            // cleared every tick.
                            if (cheatsEnabled) {
                                if (Device.isKeyDown(1)) {
                                    GameController.showTimedMessage("CHEAT", "UNLOCKED ALL LEVELS", 3000L);
                                    unlockedStage = 4;
                                } else if (Device.isKeyDown(2)) {
                                    GameController.showTimedMessage("CHEAT", "UNLOCKED ALL CHARACTERS", 3000L);
                                    itemCount = 8;
                                } else if (Device.isKeyDown(4)) {
                                    GameController.showTimedMessage("CHEAT (THIS ROUND):", "PLAYERS ALL-IN", 3000L);
                                    Game.forceAllIn = 1;
                                } else if (Device.isKeyDown(8)) {
                                    Game.alwaysWin = !Game.alwaysWin;
                                    GameController.showTimedMessage("CHEAT " + (Game.alwaysWin ? "ENABLED" : "DISABLED"),
                                            "ALWAYS WIN", 3000L);
                                } else if (Device.isKeyDown(128)) {
                                    if (Game.alwaysWin) {
                                        Game.declareWinner(0, true);
                                    }
                                    GameController.showTimedMessage("CHEAT", "AUTO WIN", 3000L);
                                } else if (Device.isKeyDown(16)) {
                                    Game.debugMode = !Game.debugMode;
                                    GameController.showTimedMessage("CHEAT", "AUTOPLAY", 3000L);
                                }

                            } else {
                                Game.forceAllIn = 0;
                                Game.alwaysWin = false;
                                Game.debugMode = false;
                            }

                        } else {
                            // During the wipe, input is discarded and no soft keys are shown.
                            Device.clearKeys();
                            hintId = 0;
                        }
                        break;
                    }
                    case 13: {
                        hintId = 4;
                        if (Device.isKeyPressed(327712)) {
                            resetAnimation();
                            // Saving state before the score table means leaving from either screen
                            // keeps the finished run.
                            GameController.saveGameState();
                            subState = 15;
                        }
                        break;
                    }
                    case 15: {
                        hintId = 4;
                        if (Device.isKeyPressed(327712)) {
                            resetAnimation();
                            GameController.saveGameState();
                            requestState((byte) 7);
                        }
                        break;
                    }
                    case 16: {
                        hintId = 4;
                        if (Device.isKeyPressed(327712)) {
                            messageChars = null;
                            resetAnimation();
                            requestState((byte) 7);
                        }
                        break;
                    }
                    case 17: {
                        hintId = 0;
                        // countWords counts spaces, so the confirm hint and confirm work only
                        // while the name has at least one non-space character, e.g. "PLAYER" has 0
                        // spaces out of 6.
                        if (countWords(enteredName) < enteredName.length()) {
                            hintId = 4;
                        }
                        // Left and right masks move the cursor within the fixed-length name.
                        if (Device.isKeyPressed(16400)) {
                            if (nameCursor > 0) {
                                nameCursor--;
                            }
                        } else if (Device.isKeyPressed(32832)) {
                            if (nameCursor < enteredName.length() - 1) {
                                nameCursor++;
                            }
                        } else if (Device.isKeyPressed(4100)) {
                            char ch;
                            ch = enteredName.charAt(nameCursor);
                            // Steps the character forward through space, A..Z: space or
                            // punctuation below 'A' becomes 'A', 'Y' becomes 'Z', and 'Z' wraps to
                            // space.
                            if (ch >= 32 && ch < 'A') {
                                ch = 'A';
                            } else if (ch < 'Z') {
                                ch += 1;
                            } else {
                                ch = 32;
                            }
                            char[] chArr = enteredName.toCharArray();
                            chArr[nameCursor] = ch;
                            enteredName = String.valueOf(chArr);
                        } else if (Device.isKeyPressed(8448)) {
                            char ch;
                            ch = enteredName.charAt(nameCursor);
                            // Steps backward: space wraps to 'Z', 'B' becomes 'A', and 'A' drops
                            // below 'A' so it becomes space.
                            if (ch == 32) {
                                ch = 'Z';
                            } else if (ch > 32) {
                                ch -= 1;
                                if (ch < 'A') {
                                    ch = 32;
                                }
                            }
                            char[] chArr = enteredName.toCharArray();
                            chArr[nameCursor] = ch;
                            enteredName = String.valueOf(chArr);
                        }
                        if (Device.isKeyPressed(327712)) {
                            resetAnimation();
                            if (countWords(enteredName) < enteredName.length()) {
                                subState = 13;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Clearing here means each press acts on one tick only in every subState.
                Device.clearKeys();
                return false;
            }
            case 9:
                updateMenu();
                return false;
            case 10:
                // Scrolls the credits up one pixel per tick; back (mask 1179648) or text fully off
                // the top returns to the menu.
                creditsY--;
                if (Device.isKeyDown(1179648) || (creditsY + creditsHeight) < 0) {
                    Device.clearKeys();
                    requestState((byte) 7);
                }
                return false;
            case 11: {
                switch (dialogType) {
                    case 0:
                    case 2:
                    case 3: {
                        // Back closes dialog types 0, 2 and 3 at once, without applyState, so the
                        // previous menu is kept as it was and only its style and hint are
                        // restored.
                        if (Device.isKeyPressed(1179648)) {
                            hintId = (byte) savedHintId;
                            currentState = nextState = returnState;
                            ListMenu.currentType = -1;
                            ListMenu.applyStyle(currentMenu);
                        }
                        if (dialogType == 3) {
                            // Scrolling dialog: mask 8448 scrolls up by one scaled line while the
                            // text bottom is still below the lower margin (screen height minus
                            // dialogStartY). Mask 4100 scrolls down but never past dialogStartY.
                            int textHeight = textFont.measureHeight(dialogLines[0], 0, dialogLines[0].length);
                            if (Device.isKeyDown(8448)) {
                                if ((dialogY + textHeight) > (Device.screenHeight - dialogStartY)) {
                                    dialogY -= ScreenUtil.scaleY(textFont.getAverageHeight());
                                }
                            } else if (Device.isKeyDown(4100)) {
                                dialogY += ScreenUtil.scaleY(textFont.getAverageHeight());
                                if (dialogY > dialogStartY) {
                                    dialogY = dialogStartY;
                                }
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Confirm dialogs go through requestState, so the chosen state gets its
                        // entry work, e.g. a profile reset in state 17.
                        if (Device.isKeyPressed(1179648)) {
                            requestState(cancelState);
                        } else if (Device.isKeyPressed(327712)) {
                            requestState(returnState);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return false;
            }
            case 12: {
                // Card grid: back closes it like a dialog, and scrolling uses the height measured
                // when the grid was built.
                if (Device.isKeyPressed(1179648)) {
                    hintId = (byte) savedHintId;
                    currentState = nextState = returnState;
                    ListMenu.currentType = -1;
                    ListMenu.applyStyle(currentMenu);
                }
                if (Device.isKeyDown(8448)) {
                    if ((dialogY + dialogHeight) > (Device.screenHeight - dialogStartY)) {
                        dialogY -= ScreenUtil.scaleY(textFont.getAverageHeight());
                    }
                } else if (Device.isKeyDown(4100)) {
                    dialogY += ScreenUtil.scaleY(textFont.getAverageHeight());
                    if (dialogY > dialogStartY) {
                        dialogY = dialogStartY;
                    }
                }
                return false;
            }
            case 13: {
                // platformRequest returning true means the MIDlet must exit before the request is
                // served, so case 1 always exits. A false result sends mode 2 back to the menu and
                // exits in mode 1. An exception also goes back to the menu. applyState runs at
                // once, so the menu opens on this tick.
                switch (openUrl(Device.operatorUrl)) {
                    case 0: {
                        if (operatorMode == 2) {
                            Device.clearKeys();
                            requestState((byte) 7);
                            ListMenu.currentType = -1;
                            if (currentMenu != null) {
                                ListMenu.applyStyle(currentMenu);
                            }
                            hintId = 4;
                            applyState();
                        } else if (operatorMode == 1) {
                            requestState((byte) 0);
                        }
                        break;
                    }
                    case 1: {
                        requestState((byte) 0);
                        break;
                    }
                    default: {
                        Device.clearKeys();
                        requestState((byte) 7);
                        ListMenu.currentType = -1;
                        if (currentMenu != null) {
                            ListMenu.applyStyle(currentMenu);
                        }
                        hintId = 4;
                        applyState();
                        break;
                    }
                }
                return false;
            }
            case 17:
                // Profile reset work already happened in applyState; this sends the user to the
                // main menu.
                requestState((byte) 7);
                return false;
            default:
                return true;
        }
    }

    /**
     * Draws the current state into g. Loading and title screens come first, then per-state
     * drawing, then overlays for pause and the cheat banner. Anchors are Graphics constants, e.g.
     * 17 is TOP|HCENTER, 36 is BOTTOM|LEFT and 3 centers an image.
     */
    public static void paint(Graphics g, int w, int h) {
        if (loading) {
            // The loading screen clears to black and shows text 56 at the bottom left and text
            // 100+selector at the top left, then skips everything else.
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            textFont.drawAligned(g, text.getChars(56), 2, Device.screenHeight - 32, 36);
            textFont.drawAligned(g, text.getChars(100 + selector), 2, 2, 20);
            return;
        }
        // During load and language states (below 4), the title image is centered on white behind
        // everything.
        if (titleImage != null && currentState < 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, Device.screenWidth, Device.screenHeight);
            g.drawImage(titleImage, Device.screenWidth >> 1, Device.screenHeight >> 1, 3);
        }
        switch (currentState) {
            case 1: {
                if (titleImage != null) {
                    g.setColor(16777215);
                    g.fillRect(0, 0, Device.canvas.getWidth(),
                            Device.canvas.getHeight());
                    g.drawImage(titleImage, Device.centerX, Device.centerY, 3);
                }
                break;
            }
            case 2: {
                // Draws only when loadStep has moved forward since the last paint: step 0 shows
                // the title, and steps 1 and 2 draw the operator logo at the top.
                if (lastLoadStep < loadStep) {
                    switch (loadStep) {
                        case 0: {
                            g.setColor(16777215);
                            g.fillRect(0, 0, Device.canvas.getWidth(),
                                    Device.canvas.getHeight());
                            g.drawImage(titleImage, Device.centerX, Device.centerY, 3);
                            break;
                        }
                        case 1:
                        case 2: {
                            if (piratesLogo != null) {
                                g.drawImage(piratesLogo, Device.centerX, 0, 17);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    lastLoadStep = loadStep;
                }
                break;
            }
            case 3: {
                if (piratesLogo != null) {
                    g.drawImage(piratesLogo, Device.centerX, 0, 17);
                }
                break;
            }
            case 4: {
                paintMenu(g, -1, 2);
                break;
            }
            case 5: {
                paintMenu(g, -1, 2);
                break;
            }
            case 6: {
                ListMenu.drawBackground(g);
                if (splashImage != null) {
                    Draw.drawRegion(g, splashImage, Device.screenWidth >> 1, Device.screenHeight >> 1,
                            0, 0, splashImage.getWidth(), splashImage.getHeight(), 3, 0);
                    // The second splash image is drawn on counts 3 and 11 of a 17-frame cycle
                    // (0..16), so it shows for two frames out of every 17.
                    if (splashImage2 != null && (splashCounter == 3 || splashCounter == 11)) {
                        Draw.drawRegion(g, splashImage2, Device.screenWidth >> 1,
                                Device.screenHeight >> 1, 0, 0, splashImage2.getWidth(),
                                splashImage2.getHeight(), 3, 0);
                    }
                    if (splashCounter < 16) {
                        splashCounter++;
                    } else {
                        splashCounter = 0;
                    }
                    // The clip is reset to the full screen before the title line and the
                    // bottom-left hint are drawn.
                    g.setClip(0, 0, Device.screenWidth, Device.screenHeight);
                    font.drawCenteredText(g, text.getString(2), titleY);
                    font.drawAligned(g, text.getChars(11), 2, Device.screenHeight - 2, 36);
                }
                break;
            }
            case 7: {
                if (currentMenu != null) {
                    int xx = ListMenu.endX;
                    // When a submenu is highlighted, its parent is drawn first and returns the x
                    // where the child list starts.
                    if (currentMenu.highlighted) {
                        xx = currentMenu.parent.paintList(g, 2, xx, false);
                    }
                    currentMenu.paintList(g, 2, xx, false);
                }
                paintHints(g);
                break;
            }
            case 8: {
                switch (subState) {
                    case 0: {
                        int lineHeight = font.averageHeight;
                        int y = Device.centerY - lineHeight;
                        ListMenu.drawBackground(g);
                        font.drawCentered(g, text.getChars(menuTextIds[subState]), dialogTextX);
                        // Panels slide in by slideSpeed per frame until slideX reaches 0; the
                        // subtraction sits inside the condition so it happens only while slideX is
                        // positive.
                        if (slideX > 0 && (slideX -= slideSpeed) < 0) {
                            slideX = 0;
                        }
                        // The chosen entry is wrapped in ">> <<" markers; the other line is drawn
                        // plain.
                        if (detailView == 0) {
                            font.drawCentered(g, text.getChars(401), y);
                            String option = ">> " + text.getString(402) + " <<";
                            font.drawCentered(g, option.toCharArray(), y + lineHeight);
                        } else {
                            String option = ">> " + text.getString(401) + " <<";
                            font.drawCentered(g, option.toCharArray(), y);
                            font.drawCentered(g, text.getChars(402), y + lineHeight);
                        }
                        break;
                    }
                    case 1: {
                        paintStageList(g);
                        break;
                    }
                    case 2: {
                        paintStageSelect(g);
                        break;
                    }
                    case 3: {
                        paintPanel(g, subState);
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        paintPanel(g, subState);
                        break;
                    }
                    case 10: {
                        int lineHeight = font.averageHeight;
                        int y = Device.centerY - lineHeight;
                        ListMenu.drawBackground(g);
                        font.drawCenteredText(g, text.getString(383), dialogTextX);
                        if (slideX > 0 && (slideX -= slideSpeed) < 0) {
                            slideX = 0;
                        }
                        if (optionFlag == 1) {
                            font.drawCenteredText(g, text.getString(399), y);
                            font.drawCenteredText(g, ">> " + text.getString(400) + " <<", y + lineHeight);
                        } else {
                            font.drawCenteredText(g, ">> " + text.getString(399) + " <<", y);
                            font.drawCenteredText(g, text.getString(400), y + lineHeight);
                        }
                        break;
                    }
                    case 11: {
                        int lineHeight = font.averageHeight;
                        int y = Device.centerY - lineHeight;
                        ListMenu.drawBackground(g);
                        font.drawCenteredText(g, text.getString(menuTextIds[subState]), y);
                        font.drawCenteredText(g, "< " + raiseAmount + " >", y + lineHeight);
                        break;
                    }
                    case 12: {
                        GameController.paint(g);
                        // Counter labels show during manual play once the wipe has ended. With
                        // detailView 0 they show hands played against raiseAmount; when continuing
                        // they show the stage's action count against its maximum, plus the level
                        // and, for new runs only, the house value.
                        if (!Game.autoDeal && !showResult) {
                            if (level < 0) {
                                level = 0;
                            }
                            int chips, bet;
                            if (detailView == 0) {
                                chips = Game.handPlays;
                                bet = raiseAmount;
                            } else {
                                chips = Game.actionCounts[GameController.transitionType];
                                bet = Game.maxActions[GameController.transitionType];
                            }
                            // After 90 frames the two labels move apart by width/16 per frame
                            // until labelX2 reaches twice the width. At width 240 that is 15
                            // pixels a frame, going from 120 to 480 in 24 frames.
                            if (animTimer > 0) {
                                animTimer--;
                            } else if (labelX2 < Device.screenWidth << 1) {
                                labelX2 += Device.screenWidth >> 4;
                                labelX -= Device.screenWidth >> 4;
                            }
                            String cashStr = text.getString(403) + ": " + chips + "/" + bet;
                            int y = Device.screenHeight >> 3;
                            font.drawAlignedString(g, cashStr, labelX, y, Graphics.TOP | Graphics.HCENTER);
                            String lvlStr = text.getString(420) + ": " + level;
                            font.drawAlignedString(g, lvlStr, labelX2, y + font.maxExtent,
                                    Graphics.TOP | Graphics.HCENTER);
                            if (detailView == 0) {
                                String betStr = text.getString(418) + ":" + Game.houseRake;
                                font.drawAlignedString(g, betStr, labelX, y + (font.maxExtent << 1),
                                        Graphics.TOP | Graphics.HCENTER);
                            }
                        }
                        break;
                    }
                    case 13: {
                        int lineStep = font.averageHeight;
                        int rowY = lineStep;
                        int cash = (int) Game.houseRake;
                        int wins = Game.handPlays;
                        int totalLevel = level;
                        // Score = house value × (hands + level), e.g. 500 × (3 + 4) = 3500. It is
                        // added to the high scores once, for new runs only, guarded by
                        // highScoreSaved.
                        int totalBet = cash * (wins + totalLevel);
                        if (totalLevel < 0) {
                            totalLevel = 0;
                        }
                        if (!highScoreSaved && detailView == 0) {
                            insertScore(totalBet);
                            highScoreSaved = true;
                        }
                        ListMenu.drawBackground(g);
                        font.drawCentered(g, text.getChars(417), rowY);
                        rowY += lineStep;
                        rowY += lineStep;
                        font.drawCentered(g, text.getChars(418), rowY);
                        rowY += lineStep;
                        font.drawCenteredString(g, "$" + cash, rowY);
                        rowY += lineStep;
                        rowY += lineStep;
                        font.drawCentered(g, text.getChars(419), rowY);
                        rowY += lineStep;
                        font.drawCenteredString(g, "" + wins, rowY);
                        rowY += lineStep;
                        rowY += lineStep;
                        font.drawCentered(g, text.getChars(420), rowY);
                        rowY += lineStep;
                        font.drawCenteredString(g, "" + totalLevel, rowY);
                        rowY += lineStep;
                        rowY += lineStep;
                        font.drawCentered(g, text.getChars(421), rowY);
                        rowY += lineStep;
                        font.drawCenteredString(g, "" + totalBet, rowY);
                        break;
                    }
                    case 15: {
                        paintHighScores(g);
                        break;
                    }
                    case 16: {
                        ListMenu.drawBackground(g);
                        if (messageChars != null) {
                            int th = font.measureHeight(messageChars, 0, messageChars.length);
                            int ty = Device.centerY - (th >> 1);
                            font.drawAligned(g, messageChars, Device.screenWidth >> 1, ty, 17);
                        }
                        break;
                    }
                    case 17: {
                        paintNameEntry(g);
                        break;
                    }
                    default:
                        break;
                }
                // The wipe bars are drawn over the game until showResult turns false.
                if (subState == 12 && showResult) {
                    paintWipe(g);
                }
                paintHints(g);
                break;
            }
            case 9: {
                ListMenu.drawBackground(g);
                if (currentMenu != null) {
                    currentMenu.paintList(g, 2, ListMenu.endX, true);
                }
                paintHints(g);
                break;
            }
            case 10: {
                ListMenu.drawBackground(g);
                font.drawAligned(g, creditsChars, Device.screenWidth >> 1, creditsY, 17);
                paintSoftKeys(g, 1, -1);
                break;
            }
            case 11: {
                paintDialog(g);
                break;
            }
            case 12: {
                paintMenuGrid(g, activeGrid, activeLabels);
                break;
            }
            default:
                break;
        }
        // Pause box: as wide as the wider of two texts plus 16, limited to the screen width, and
        // two lines tall, with a filled background and a double outline.
        if (Device.paused) {
            char[] tl = text.getChars(427);
            char[] ml = text.getChars(428);
            int tw = font.measureWidth(tl, 0, tl.length - 1);
            int mw = font.measureWidth(ml, 0, ml.length - 1);
            int bw = (tw > mw ? tw : mw) + 16;
            if (bw >= Device.screenWidth) {
                bw = Device.screenWidth;
            }
            int bh = font.getMaxExtent() << 1;
            int bx = (Device.screenWidth - bw) / 2;
            int by = (Device.screenHeight / 2) - font.getMaxExtent();
            g.setColor(13004800);
            g.fillRect(bx, by - 4, bw, bh + 8);
            g.setColor(16711680);
            g.drawRect(bx, by - 4, bw - 2, bh + 8);
            g.drawRect(bx - 1, by - 5, bw, bh + 10);
            font.drawCentered(g, tl, by);
            font.drawCentered(g, ml, by + font.getMaxExtent());
        }
        // Cheat banner for cheatNoticeTicks frames: a 24-pixel black band at a quarter of the
        // screen height with the current cheat state.
        if (cheatNoticeTicks > 0) {
            cheatNoticeTicks--;
            g.setColor(0);
            g.fillRect(0, Device.screenHeight >> 2, Device.screenWidth, 24);
            if (cheatsEnabled) {
                font.drawCenteredText(g, "CHEATS ENABLED", Device.screenHeight >> 2);
            } else {
                font.drawCenteredText(g, "CHEATS DISABLED", Device.screenHeight >> 2);
            }
        }
    }

    /**
     * Replaces the current menu with a top-level list for menuId and shows the confirm hint; style
     * is not used.
     */
    private static void openScreen(int menuId, int style) {
        currentMenu = null;
        currentMenu = ListMenu.create(text, menuId, ListMenu.itemDefs[menuId], null);
        hintId = 1;
    }

    /**
     * Draws the current list and only right soft key frame 2; y and align are not used.
     */
    private static void paintMenu(Graphics g, int y, int align) {
        if (currentMenu != null) {
            currentMenu.paintList(g, 1, ListMenu.endX, false);
        }
        paintSoftKeys(g, -1, 2);
    }

    /**
     * Lets other classes choose the soft key pair; paintHints maps the id to frames.
     */
    public static void setHintId(int soft) {
        hintId = (byte) soft;
    }

    public static boolean isBackPressed() {
        return Device.isKeyPressed(1179648);
    }

    public static boolean isSelectPressed() {
        return Device.isKeyPressed(65568);
    }

    /**
     * Soft keys are frames from the UI sheet, placed in the bottom corners with 1 pixel of margin.
     * Both positions use frame 0's size, and a negative frame skips that side.
     */
    private static void paintSoftKeys(Graphics g, int leftFrame, int rightFrame) {
        short keyWidth = GameController.canvasReady.frames.frameWidth(0);
        short height = GameController.canvasReady.frames.frameHeight(0);
        int rightX = Device.screenWidth - (keyWidth + 1);

        if (leftFrame >= 0) {
            GameController.canvasReady.frames.drawFrame(g, leftFrame, 1, Device.screenHeight - height);
        }

        if (rightFrame >= 0) {
            GameController.canvasReady.frames.drawFrame(g, rightFrame, rightX, Device.screenHeight - height);
        }
    }

    /**
     * Asks for a repaint and waits for it to finish, so the screen is current before the caller
     * goes on.
     */
    public static void repaintScreen() {
        Device.canvas.repaint();
        Device.canvas.serviceRepaints();
    }

    /** Drops the profile (name) and saves, so the next start asks for a new one (Game.reset). */
    public static void resetProgress() {
        // With playerNameChars null, saveSettings writes a zero name-length byte and no name.
        playerNameChars = null;
        playerName = "YOU";
        saveSettings();
    }

    /**
     * Settings record 1 layout: name marker byte (its length, or 0) and the name as UTF when
     * present, two booleans, 43 ints from ListMenu.itemStates, then one flag boolean. loadSettings
     * reads the same order. A write failure is swallowed, and whatever bytes were produced are
     * still stored.
     */
    private static void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            if (playerNameChars != null) {
                output.writeByte(playerName.length());
                output.writeUTF(playerName);
            } else {
                output.writeByte(0);
            }
            output.writeBoolean(musicOn);
            output.writeBoolean(sfxOn);
            int count = 43;
            for (int i = 0; i < count; ++i) {
                output.writeInt(ListMenu.itemStates[i]);
            }
            count = 0;
            for (int i = 0; i <= count; ++i) {
                output.writeBoolean(flags[0]);
            }
        } catch (Exception ex) {
        }
        RecordStoreUtil.writeRecord("SETTINGS", 1, stream.toByteArray());
    }

    /**
     * Reads record 1 in saveSettings' order and returns true only if every field was read. A
     * positive first byte only marks that a name follows, since readUTF carries its own length.
     * The name is copied into an 8-char array padded with spaces, so a longer name throws, is
     * caught, and makes this return false.
     */
    private static boolean loadSettings() {
        byte[] data = null;
        if ((data = RecordStoreUtil.readRecord("SETTINGS", 1)) != null) {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(byteIn);
            try {
                byte length;
                if ((length = input.readByte()) > 0) {
                    playerName = input.readUTF();
                    playerNameChars = new char[8];
                    for (int i = 0; i < 8; ++i) {
                        playerNameChars[i] = ' ';
                    }
                    playerName.getChars(0, playerName.length(), playerNameChars, 0);
                }
                musicOn = input.readBoolean();
                sfxOn = input.readBoolean();
                int count = 43;
                for (int i = 0; i < count; ++i) {
                    ListMenu.itemStates[i] = input.readInt();
                }
                count = 0;
                for (int i = 0; i <= count; ++i) {
                    flags[0] = input.readBoolean();
                }
                return true;
            } catch (Exception ex) {
            }
        }

        return false;
    }

    /**
     * Third load step, run on the update thread. Defaults are applied before stored values, so
     * anything missing keeps a default. A record that fails to parse is deleted so it is not read
     * again.
     */
    private static void loadAndWait() {
        SoundFx.loadSounds();
        resetSettings();
        if (!loadSettings()) {
            RecordStoreUtil.deleteStore("SETTINGS");
        }

        // Holds the logo until 3 seconds after startTime. startTime stays 0 unless operator mode 3
        // set it, and then the loop ends at once.
        while (startTime + 3000L > System.currentTimeMillis()) {
            try {
                Thread.sleep(10L);
            } catch (Exception ex2) {
            }
        }
        requestState((byte) 4);
    }

    /**
     * Input for list menus (states 7 and 9). It picks soft keys by menu type, previews volume
     * changes, lets left/right change value items, and handles back and confirm. It returns -1, or
     * an action id it does not handle.
     */
    private static int updateMenu() {
        int keys = Device.getKeys();
        switch (currentMenu.typeId) {
            case 0: case 1: case 26: {
                hintId = 4;
                break;
            }
            case 2: case 3: case 6: case 7: {
                hintId = 5;
                break;
            }
            case 4: case 5: {
                hintId = 3;
                break;
            }
            case 23: case 24: {
                hintId = 4;
                break;
            }
            case 29: case 30: {
                hintId = 6;
                break;
            }
            default: {
                hintId = 6;
                break;
            }
        }
        // Volume menu: mask 0x1004 (4100) sets the volume to the index above and 0x2100 (8448) to
        // the index below. On the main menu, volume 0 stops the menu music. Elsewhere a sound
        // plays to preview the level.
        if (currentMenu.typeId == 2) {
            if ((keys & 0x1004) != 0) {
                SoundFx.setVolume(currentMenu.selectedIndex - 1);
                if (currentState == 7) {
                    if (SoundFx.volumeSetting == 0) {
                        SoundFx.stopSound(SoundFx.menuMusic);
                    }
                } else if (SoundFx.volumeSetting != 0) {
                    SoundFx.playMusic(SoundFx.soundSelectSound);
                }
            } else if ((keys & 0x2100) != 0) {
                SoundFx.setVolume(currentMenu.selectedIndex + 1);
                if (currentState == 9) {
                    SoundFx.playMusic(SoundFx.soundSelectSound);
                } else if (currentMenu.selectedIndex == 0) {
                    SoundFx.playMusic(SoundFx.menuMusic);
                }
            }
        }
        // 0x3104 is 0x1004 | 0x2100. When the list does not use the key itself, it changes the
        // current item's value.
        if ((keys & 0x3104) != 0 && !currentMenu.handleKey(4100, 8448, keys)) {
            refreshWidget(currentMenu, keys);
            Device.clearKeys();
        }
        boolean action;
        // The back action (mask 131072) is live only with hints that show a left soft key (2, 3,
        // 5, 6, 8).
        switch (hintId) {
            case 2: case 3: case 5: case 6: case 8: {
                action = Device.isKeyPressed(131072);
                break;
            }
            default: {
                action = false;
                break;
            }
        }
        if (action) {
            // Before leaving, the highlighted entry is applied: difficulty entry 3 is stored as 4,
            // and deal-mode entries 0 and 1 map to the same values.
            if (currentMenu.typeId == 7) {
                if (currentMenu.selectedIndex == 3) {
                    Game.difficulty = 4;
                } else {
                    Game.difficulty = currentMenu.selectedIndex;
                }
            } else if (currentMenu.typeId == 6) {
                switch (currentMenu.selectedIndex) {
                    case 0: {
                        Game.dealMode = 0;
                        break;
                    }
                    case 1: {
                        Game.dealMode = 1;
                        break;
                    }
                    default:
                        break;
                }
            }
            popScreen();
        } else if (Device.isKeyPressed(327712)) {
            // The value is read before trySelect. When trySelect accepts, the item is applied,
            // marked visited, saved and closed; otherwise the value is an action id or a submenu
            // reference.
            int nextId = currentMenu.getValue();
            if (currentMenu.trySelect()) {
                applySetting(currentMenu.typeId);
                ListMenu.visited[currentMenu.typeId] = true;
                saveSettings();
                popScreen();
            } else {
                int targetState = -1;
                // values flagged with 0x1000 open a sub menu
                if ((nextId & 0x1000) != 0) {
                    ListMenu sub;
                    // The new submenu starts at the current setting, e.g. volume 75 highlights
                    // entry 2; volumes other than 30, 75 and 100 highlight 0.
                    if ((sub = openSubMenu(nextId & 0xFFF)).typeId == 2) {
                        int volumeIndex;
                        switch (SoundFx.volumeSetting) {
                            case 30: {
                                volumeIndex = 1;
                                break;
                            }
                            case 75: {
                                volumeIndex = 2;
                                break;
                            }
                            case 100: {
                                volumeIndex = 3;
                                break;
                            }
                            default: {
                                volumeIndex = 0;
                                break;
                            }
                        }
                        ListMenu.itemStates[2] = volumeIndex;
                        sub.setSelectedIndex(volumeIndex);
                    } else if (sub.typeId == 6) {
                        ListMenu.itemStates[2] = Game.dealMode;
                        sub.setSelectedIndex(Game.dealMode);
                    } else if (sub.typeId == 7) {
                        if (Game.difficulty == 4) {
                            ListMenu.itemStates[2] = 3;
                            sub.setSelectedIndex(3);
                        } else {
                            ListMenu.itemStates[2] = Game.difficulty;
                            sub.setSelectedIndex(Game.difficulty);
                        }
                    }
                } else {
                    switch (nextId) {
                        // Action ids: 96 credits; 97 and 98 confirm dialogs leading to URL launch
                        // or exit; 100 info text; 109 resume; 113 and 122 confirms; 158 new game;
                        // 208 rules; 210/211 card grids; 213 scrolling text; 215 play; 330
                        // history; 416 scores.
                        case 96: {
                            targetState = 10;
                            break;
                        }
                        case 97: {
                            openDialog(null, text.getChars(377), 1,
                                       (byte) 13, currentState, -1, Device.screenWidth >> 1, 1);
                            break;
                        }
                        case 98: {
                            openDialog(null, text.getChars(59), 1,
                                       (byte) 0, (byte) 7, -1, Device.screenWidth >> 1, 1);
                            break;
                        }
                        case 100: {
                            // Builds six heading/value pairs (text ids 311..316), the first value
                            // being Game.infoValues[0]. The title is text 310 with text 100
                            // inserted as its argument, and the dialog is left-aligned at menuX.
                            int monthlyPayment = Game.infoValues[0];
                            char[] accountNumber = text.getChars(1);
                            char[] paymentAddress = text.getChars(317);
                            char[] senderName = text.getChars(321);
                            char[] senderAddress = text.getChars(325);
                            char[] additionalTerms = text.getChars(323);
                            char[] footnote = senderAddress;
                            char[] bank = senderName;
                            char[] reference = paymentAddress;
                            char[] subscriptionType = accountNumber;
                            int dayOfMonth = monthlyPayment;
                            TextUtil.resetBuffer();
                            TextUtil.buffer.insert(0, text.getChars(311));
                            TextUtil.buffer.append("\n");
                            TextUtil.buffer.append(dayOfMonth);
                            TextUtil.buffer.append("\n \n");
                            TextUtil.buffer.append(text.getChars(312));
                            TextUtil.buffer.append("\n");
                            TextUtil.buffer.append(subscriptionType);
                            TextUtil.buffer.append("\n \n");
                            TextUtil.buffer.append(text.getChars(313));
                            TextUtil.buffer.append("\n");
                            TextUtil.buffer.append(reference);
                            TextUtil.buffer.append("\n \n");
                            TextUtil.buffer.append(text.getChars(314));
                            TextUtil.buffer.append("\n");
                            TextUtil.buffer.append(bank);
                            TextUtil.buffer.append("\n \n");
                            TextUtil.buffer.append(text.getChars(315));
                            TextUtil.buffer.append("\n");
                            TextUtil.buffer.append(footnote);
                            TextUtil.buffer.append("\n \n");
                            TextUtil.buffer.append(text.getChars(316));
                            TextUtil.buffer.append("\n");
                            TextUtil.buffer.append(additionalTerms);
                            TextUtil.buffer.append("\n");
                            char[] message = TextUtil.toCharArray(TextUtil.buffer);
                            int subscriptionIndex = 100;
                            TextUtil.resetBuffer();
                            TextUtil.buffer.insert(0, text.getTextWithArgs(310, new char[][]{text.getChars(subscriptionIndex)}));
                            openDialog(TextUtil.toCharArray(TextUtil.buffer), message,
                                       0, currentState, (byte) -1, footerY, menuX, 4);
                            break;
                        }
                        case 109: {
                            // Resume: music changes to the stage track and the game flags reset.
                            // State 8 is assigned directly, so applyState does no entry work and
                            // the game goes on where it stopped.
                            currentMenu = null;
                            SoundFx.resumeMusic();
                            SoundFx.playMusic(null);
                            returnToStage();
                            GameController.resetGameFlags();
                            if (Game.activeMenu != null) {
                                hintId = 8;
                            } else {
                                hintId = 7;
                            }
                            nextState = 8;
                            currentState = 8;
                            break;
                        }
                        case 113: {
                            TextUtil.resetBuffer();
                            TextUtil.buffer.insert(0, text.getChars(3));
                            TextUtil.buffer.append('\n');
                            TextUtil.buffer.append(text.getChars(6));
                            // Confirm goes to the main menu (7) and back to the pause menu (9).
                            openDialog(null, TextUtil.toCharArray(TextUtil.buffer),
                                       1, (byte) 7, (byte) 9, -1, Device.screenWidth >> 1, 1);
                            break;
                        }
                        case 122: {
                            // Confirm leads to state 17, which wipes the profile; back leads to
                            // the main menu.
                            Game.autoDeal = false;
                            TextUtil.resetBuffer();
                            TextUtil.buffer.insert(0, text.getChars(3));
                            TextUtil.buffer.append('\n');
                            TextUtil.buffer.append(text.getChars(9));
                            openDialog(text.getChars(122),
                                       TextUtil.toCharArray(TextUtil.buffer), 1, (byte) 17,
                                       (byte) 7, -1, Device.screenWidth >> 1, 1);
                            break;
                        }
                        case 158: {
                            // A fresh mode-0 game starting at the new/continue choice.
                            Game.gameMode = 0;
                            Game.reset(false);
                            subState = 0;
                            targetState = 8;
                            break;
                        }
                        case 208: {
                            char[] title = text.getChars(208);
                            char[][] body;
                            // Screens up to 220 high get one column with each heading followed by
                            // its text. Taller screens get two columns: headings in one,
                            // descriptions in the other, placed at columnXs.
                            if (Device.screenHeight <= 220) {
                                body = new char[1][];
                                TextUtil.resetBuffer();
                                TextUtil.buffer.append(text.getString(282));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(297));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(295));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(283));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(296));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(284));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(298));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(285));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(299));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(286));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(300));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(287));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(301));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(288));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(302));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(289));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(303));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(290));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(304));
                                TextUtil.buffer.append("\n\n");
                                TextUtil.buffer.append(text.getChars(291));
                                TextUtil.buffer.append("\n");
                                TextUtil.buffer.append(text.getChars(305));
                                TextUtil.buffer.append("\n\n");
                                body[0] = TextUtil.toCharArray(TextUtil.buffer);
                            } else {
                                body = new char[2][];
                                TextUtil.resetBuffer();
                                TextUtil.buffer.append(text.getChars(283)).append("\n\n");
                                TextUtil.buffer.append(text.getChars(282)).append("\n\n\n");
                                for (int textId = 284; textId <= 291; textId++) {
                                    TextUtil.buffer.append("\n\n");
                                    TextUtil.buffer.append(text.getChars(textId));
                                }
                                body[0] = TextUtil.toCharArray(TextUtil.buffer);
                                TextUtil.resetBuffer();
                                TextUtil.buffer.append(text.getChars(296)).append("\n\n");
                                TextUtil.buffer.append(text.getChars(295)).append("\n\n");
                                TextUtil.buffer.append(text.getChars(297));
                                for (int textId = 298; textId <= 305; textId++) {
                                    TextUtil.buffer.append("\n\n");
                                    TextUtil.buffer.append(text.getChars(textId));
                                }
                                body[1] = TextUtil.toCharArray(TextUtil.buffer);
                            }

                            openMultiDialog(title, body, 0, currentState, (byte) -1, footerY,
                                            columnXs, columnAnchors);
                            break;
                        }
                        case 210: {
                            setupMenuScreen((byte) 0, currentState);
                            break;
                        }
                        case 211: {
                            setupMenuScreen((byte) 1, currentState);
                            break;
                        }
                        case 213: {
                            openDialog(text.getChars(213), text.getChars(309), 3, currentState, (byte) -1,
                                       footerY, menuX, 4);
                            break;
                        }
                        case 215: {
                            // nextId is 215 in this case, so selector becomes 0.
                            selector = (byte) (nextId - 215);
                            Game.gameMode = 0;
                            targetState = 8;
                            MIDletMM.instance.refresh();
                            break;
                        }
                        case 330: {
                            // Without a human player the score summary is shown instead of the
                            // history grid.
                            if (Game.humanPlayer == null) {
                                openMultiDialog(text.getChars(330), buildSummaryText(), 3,
                                                currentState, (byte) -1, footerY, altColumnXs, dialogRows);
                                break;
                            }
                            byte previousState = currentState;
                            if (Game.humanPlayer != null) {
                                Player2 local = Game.humanPlayer;
                                titleChars = text.getChars(330);
                                activeGrid = new Card[5][5];
                                activeLabels = new char[5][];
                                // Copies up to five rows of the player's past hands, stopping at
                                // the first empty history entry. Each row is labelled with the
                                // rank name of that hand.
                                for (int i = 0; i < activeGrid.length && local.history[i] != null; i++) {
                                    for (int j = 0; j < activeGrid[i].length; j++) {
                                        activeGrid[i][j] = new Card(local.history[i].sheet[j].suit,
                                                local.history[i].sheet[j].rank);
                                    }
                                    activeLabels[i] = Game.getRankName(local.history[i].speechUntil);
                                }
                                returnState = previousState;
                                // The grid starts at 17.5% of the height, e.g. 56 on a 320 screen.
                                dialogY = dialogStartY = FixedPoint.multiply(gridTopRatio,
                                        FixedPoint.ofLong(Device.screenHeight)).getIntegerPart();
                                savedHintId = hintId;
                                hintId = 4;
                                requestState((byte) 12);
                                dialogHeight = 0;
                                // Total content height: one card height per row plus label height
                                // and one spacing line for each labelled row; state 12 uses it to
                                // limit scrolling.
                                for (int k = 0; k < activeGrid.length; k++) {
                                    dialogHeight += Card.height();
                                    if (activeLabels[k] != null) {
                                        dialogHeight += textFont.measureHeight(activeLabels[k], 0,
                                                activeLabels[k].length) + textFont.getAverageHeight();
                                    }
                                }
                            }
                            break;
                        }
                        case 416: {
                            openMultiDialog(text.getChars(416), buildSummaryText(), 0,
                                            currentState, (byte) -1, footerY, altColumnXs, dialogRows);
                            break;
                        }
                        default:
                            // Unknown ids are returned without clearing keys, so the caller may
                            // act on them.
                            return nextId;
                    }
                    // Only cases that set targetState request a state here; dialogs already
                    // requested 11 or 12 themselves.
                    if (targetState >= 0) {
                        requestState((byte) targetState);
                    }
                }
            }
            Device.clearKeys();
        }
        return -1;
    }

    /**
     * Turns a new value for setting typeId into label text and stores the value in itemStates when
     * a label is made. Types without a case return null and store nothing. Cash types 9 and 18
     * step over multiples of 10 from 10 up in the direction of travel, e.g. 19 up gives 21 and 21
     * down gives 19.
     */
    public static char[] formatSetting(int typeId, int value, boolean up, boolean down) {
        char[] label = null;
        int[] prices = new int[2];
        switch (typeId) {
            case 9: {
                if ((up || down) && value >= 10 && value % 10 == 0) {
                    value += up ? 1 : -1;
                }
                int cash = Game.cashForLevel(value);
                // Starting cash must be at least 40 big blinds; a lower level is raised to the
                // level matching that amount.
                int minBuyIn = Game.blinds[1] * 40;
                if (cash < minBuyIn) {
                    value = Game.levelForCash(minBuyIn);
                }
                label = Game.formatCash(value);
                break;
            }
            case 10:
                // Fills prices with the two blinds encoded in value.
                Game.decodeBlinds(value, prices);
                label = Game.formatBlinds(prices[0], prices[1]);
                break;
            case 14:
                label = TextUtil.intToChars(value);
                break;
            case 18:
                if ((up || down) && value >= 10 && value % 10 == 0) {
                    value += up ? 1 : -1;
                }
                label = Game.formatCash(value);
                break;
            case 21:
                label = TextUtil.intToChars(value);
                break;
            default:
                break;
        }
        if (label != null) {
            ListMenu.itemStates[typeId] = value;
        }
        return label;
    }

    /**
     * Steps setting widget.typeId one unit within its descriptor limits (index 1 maximum, index 2
     * minimum) and rebuilds its label and size. With keys 0, as openSubMenu passes, the current
     * value is only formatted again.
     */
    private static void refreshWidget(ListMenu widget, int keys) {
        int current = ListMenu.itemStates[widget.typeId];
        int value = current;
        boolean incremented = false;
        boolean decremented = false;
        if ((keys & 0x1004) != 0) {
            incremented = true;
            if (current < widget.descriptor[1]) {
                value = current + 1;
            }
        } else if ((keys & 0x2100) != 0) {
            decremented = true;
            if (current > widget.descriptor[2]) {
                value = current - 1;
            }
        }

        char[] label = formatSetting(widget.typeId, value, incremented, decremented);
        ListMenu.labels[widget.typeId] = label;
        widget.measure(font, label);
    }

    /**
     * Pushes stored setting itemId into the game. A negative stored value is first replaced by the
     * default in itemDefs[itemId][3].
     */
    private static void applySetting(int itemId) {
        int value;
        if ((value = ListMenu.itemStates[itemId]) < 0) {
            value = ListMenu.itemDefs[itemId][3];
            ListMenu.itemStates[itemId] = value;
        }

        switch (itemId) {
        case 2:
            SoundFx.setVolume(ListMenu.itemStates[itemId]);
            break;
        // After setting the blinds, starting cash (item 9) is raised if it is below 40 big blinds,
        // e.g. a big blind of 50 needs 2000. The recursive call for item 9 only fills in a
        // default, as item 9 has no case.
        case 10: {
            Game.decodeBlinds(value, Game.blinds);
            int minCash = Game.blinds[1] * 40;
            if (Game.cashForLevel(ListMenu.itemStates[9]) < minCash) {
                int level9 = Game.levelForCash(minCash);
                ListMenu.itemStates[9] = level9;
                ListMenu.labels[9] = Game.formatCash(level9);
                applySetting(9);
            }
            break;
        }
        case 11:
            // Item 11 selects a Game.chipValues entry, and item 20 selects one of two fixed flag
            // values or 0; both write Game.tableFlags, so the one applied last wins.
            Game.tableFlags = Game.chipValues[value];
            break;
        case 15:
            selector = (byte) value;
            break;
        case 17:
            selector = (byte) value;
            break;
        case 18:
            // The chip maximum is the cash amount for the chosen level.
            Chips.maxAmount = Game.cashForLevel(value);
            break;
        case 20:
            switch (value) {
            case 0:
                Game.tableFlags = 8207;
                break;
            case 1:
                Game.tableFlags = 4106;
                break;
            default:
                Game.tableFlags = 0;
                break;
            }
            break;
        case 22:
            // Sound is muted when item 22's stored value is 0.
            muted = ListMenu.itemStates[itemId] == 0;
            break;
        default:
            break;
        }
    }

    /**
     * Applies items 0..21 except 2 and 3, so the volume is not touched. Values already stored are
     * kept and pushed into the game again; only negative ones become defaults. The profile name,
     * the two booleans and the flag are then cleared.
     */
    private static void resetSettings() {
        int i;
        for (i = 0; i < 22; i++) {
            if ((2 == i || 3 == i)) {
                continue;
            }
            applySetting(i);
        }

        playerNameChars = null;
        musicOn = false;
        sfxOn = false;
        for (i = 0; i <= 0; i++) {
            flags[0] = false;
        }
    }

    /**
     * Opens submenu offset on top of the current menu, which becomes its parent. Value items get
     * their label built right away.
     */
    private static ListMenu openSubMenu(int offset) {
        currentMenu = ListMenu.createWithMode(text, offset, ListMenu.itemDefs[offset], currentMenu, 2);
        if (currentMenu.fixedLabel) {
            refreshWidget(currentMenu, 0);
        }

        return currentMenu;
    }

    /**
     * Goes back to the parent menu and returns it, or null when no menu or no parent exists; keys
     * are cleared either way.
     */
    private static ListMenu popScreen() {
        Device.clearKeys();
        if (currentMenu == null) {
            return null;
        }
        if ((currentMenu = currentMenu.pop()) == null) {
            return null;
        }
        return currentMenu;
    }

    /**
     * Maps hintId to soft key frames: 1 (3, none), 2 (none, 4), 3 (3, 4), 4 (none, 2), 5 (1,
     * none), 6 (1, 2), 7 (none, 0), 8 (3, 0), and anything else draws nothing.
     */
    private static void paintHints(Graphics graphics) {
        int frame = -1;
        switch (hintId) {
            case 1: case 3: {
                frame = 3;
                break;
            }
            case 5: case 6: {
                frame = 1;
                break;
            }
            case 8: {
                frame = 3;
                break;
            }
            default:
                break;
        }

        int left = frame;
        frame = -1;
        switch (hintId) {
            case 2: case 3: {
                frame = 4;
                break;
            }
            case 4: case 6: {
                frame = 2;
                break;
            }
            case 7: case 8: {
                frame = 0;
                break;
            }
            default:
                break;
        }

        paintSoftKeys(graphics, left, frame);
    }

    /**
     * Starts the round for stage. It drops the menu, applies settings 17..21 and shows the loading
     * screen in mode 0, loads saved state when continuing, then loads the stage background and
     * enters the game.
     */
    private static void startRound(int stage) {
        currentMenu = null;
        switch (Game.gameMode) {
            case 0: {
                for (int itemId = 17; itemId < 22; itemId++) {
                    applySetting(itemId);
                }
                MIDletMM.instance.refresh();
                loading = true;
                break;
            }
            default:
                break;
        }

        GameController.transitionType = (byte) stage;
        if (detailView == 1) {
            GameController.loadGameState();
        }

        GameController.loadBackground(GameController.transitionType);
        GameController.enterGame();

        System.gc();
        Thread.yield();
    }

    /**
     * Called when a stage is cleared. Stage and unlock count go up, the panels for the next stage
     * are chosen, and the state is saved. unlockedStage passing 4 sets allUnlocked and unlocks all
     * 8 cast entries. Before that, each clear adds one cast entry. Once everything is unlocked,
     * finishing stage 3 wraps back to stage 0.
     */
    public static void advanceStage() {
        Game.nextStage();
        Game.autoDeal = false;

        GameController.transitionType += 1;
        stage++;
        unlockedStage++;
        // cardSlot follows the new stage, and infoIndex is 3 above it, e.g. stage 1 gives frame 4
        // of the casino sheet.
        infoIndex = (cardSlot = stage) + 3;

        if (unlockedStage > 4) {
            allUnlocked = true;
            unlockedStage = 4;
            itemCount = 8;
        }
        if (!allUnlocked) {
            ++itemCount;
        } else if (stage > 3) {
            GameController.transitionType = 0;
            stage = 0;
        }
        resetAnimation();
        hintId = 4;
        subState = 6;
        GameController.saveGameState();
        GameController.resetAll();
    }

    public static void enterResults() {
        resetAnimation();
        hintId = 4;
        subState = 5;
    }

    /**
     * Counts space characters in value, not words; an empty string gives 0.
     */
    private static int countWords(String value) {
        int length = value.length();
        int index = 0;
        int count = 0;
        while (index < length) {
            if (value.charAt(index) == ' ') {
                ++count;
            }
            ++index;
        }
        return count;
    }

    /**
     * Plays the stage's music track, or nothing when SoundFx reports the sound finished; stages
     * outside 0..3 change nothing.
     */
    public static void returnToStage() {
        if (SoundFx.isSoundFinished()) {
            return;
        }
        if (stage == 0) {
            SoundFx.playMusic(SoundFx.countryClubMusic);
        } else if (stage == 1) {
            SoundFx.playMusic(SoundFx.cruiseShipMusic);
        } else if (stage == 2) {
            SoundFx.playMusic(SoundFx.nightclubMusic);
        } else if (stage == 3) {
            SoundFx.playMusic(SoundFx.penthouseMusic);
        }
    }

    /**
     * Only new runs (detailView 0) get name entry; continued runs leave subState unchanged.
     */
    public static void enterNameEntry() {
        if (detailView == 0) {
            subState = 17;
        }
    }

    /**
     * Draws the score table with a line height of 1.5 font lines, starting five lines down. When
     * the list is taller than the area above a scaled 25-pixel footer, it is clipped and bounces
     * one pixel per frame between offset 0 and the overflow.
     */
    private static void paintHighScores(Graphics graphics) {
        int lineHeight = font.averageHeight + (font.averageHeight >> 1);
        int yy = lineHeight * 5;
        ListMenu.drawBackground(graphics);
        font.drawCentered(graphics, text.getChars(416), dialogTextX);
        int totalHeight = Device.screenHeight - yy - ScreenUtil.scaleX(25);
        int requiredHeight = Device.highScores.length * lineHeight;
        if (requiredHeight > totalHeight) {
            scrolling = true;
            if (scrollOffset == requiredHeight - totalHeight) {
                scrollForward = false;
            } else if (scrollOffset == 0) {
                scrollForward = true;
            }
        }

        if (scrolling) {
            graphics.setClip(0, yy, Device.screenWidth, totalHeight);
        }

        for (int i = 0; i < Device.highScores.length; ++i) {
            font.drawCenteredString(graphics, Device.highScoreNames[i] + " - " + Device.highScores[i],
                                    yy - scrollOffset);
            yy += lineHeight;
        }

        if (scrolling) {
            if (scrollForward) {
                ++scrollOffset;
            } else {
                --scrollOffset;
            }

            graphics.setClip(0, 0, ScreenUtil.width, ScreenUtil.height);
        }
    }

    /**
     * Adds score to the ten-entry table. If it is at least one existing score, it replaces the
     * last entry with enteredName. The scores are then sorted descending, and each name is put
     * back next to its score by matching values. used[] makes equal scores take distinct names in
     * their old order.
     */
    private static void insertScore(int score) {
        int[] oldScores = new int[Device.highScores.length];
        String[] oldNames = new String[Device.highScores.length];
        boolean inserted = false;
        for (int i = 0; i < Device.highScores.length; ++i) {
            if (score >= Device.highScores[i]) {
                inserted = true;
                break;
            }
        }

        if (inserted) {
            Device.highScores[Device.highScores.length - 1] = score;
            Device.highScoreNames[Device.highScores.length - 1] = enteredName;
        }
        for (int i = 0; i < Device.highScores.length; ++i) {
            oldScores[i] = Device.highScores[i];
            oldNames[i] = Device.highScoreNames[i];
        }

        // quickSort orders ascending; the copy loop below reverses it in place to descending.
        quickSort(Device.highScores, 0, Device.highScores.length - 1);
        int[] reversed = Device.highScores;
        int[] reversedScores = new int[reversed.length];
        int destIndex = 0;
        for (int i = reversed.length - 1; i >= 0; --i) {
            reversedScores[destIndex++] = reversed[i];
        }

        for (int i = 0; i < reversedScores.length; ++i) {
            reversed[i] = reversedScores[i];
        }

        // put the names back next to their scores after sorting
        boolean[] used = new boolean[Device.highScores.length];
        for (int matched = 0; matched < 9;) {
            for (int i = 0; i < Device.highScores.length; ++i) {
                for (int j = 0; j < Device.highScores.length; ++j) {
                    if (!used[j] && oldScores[j] == Device.highScores[i]) {
                        Device.highScoreNames[i] = oldNames[j];
                        used[j] = true;
                        ++matched;
                        break;
                    }
                }
            }
        }
    }

    /**
     * In-place ascending quicksort on array[left..right] with the last element as pivot. After
     * partitioning, it recurses on the left part and loops on the right part.
     */
    private static void quickSort(int[] array, int left, int right) {
        while (right - left > 0) {
            int pivot = array[right];
            int pivotIndex = right;
            int leftPtr = left - 1;
            int rightPtr = pivotIndex;
            while (true) {
                leftPtr++;
                if (array[leftPtr] >= pivot) {
                    while (rightPtr > 0) {
                        rightPtr--;
                        if (array[rightPtr] <= pivot) {
                            break;
                        }
                    }
                    if (leftPtr >= rightPtr) {
                        swap(array, leftPtr, pivotIndex);
                        quickSort(array, left, leftPtr - 1);
                        left = leftPtr + 1;
                        break;
                    }
                    swap(array, leftPtr, rightPtr);
                }
            }
        }
    }

    /**
     * Exchanges two array elements in place.
     */
    private static void swap(int[] array, int left, int right) {
        int temp = array[left];
        array[left] = array[right];
        array[right] = temp;
    }

    /**
     * Draws the name one character per 14 pixels, centered as a block. The cursor gets white
     * triangles above and below its character.
     */
    private static void paintNameEntry(Graphics graphics) {
        int height = font.averageHeight;
        int startX = Device.centerX - (14 * enteredName.length() >> 1);
        int startY = Device.centerY - (height >> 1);
        char[] charArray = enteredName.toCharArray();
        ListMenu.drawBackground(graphics);
        font.drawCentered(graphics, text.getChars(223), height);
        int xOffset = startX;
        for (int i = 0; i < enteredName.length(); ++i) {
            if (i == nameCursor) {
                graphics.setColor(16777215);
                graphics.drawLine(xOffset - 4, startY,
                                  xOffset + 4, startY);
                graphics.drawLine(xOffset - 3, startY - 1,
                                  xOffset + 3, startY - 1);
                graphics.drawLine(xOffset - 2, startY - 2,
                                  xOffset + 2, startY - 2);
                graphics.drawLine(xOffset - 1, startY - 3,
                                  xOffset + 1, startY - 3);
                graphics.drawLine(xOffset, startY - 4,
                                  xOffset, startY - 4);
                graphics.drawLine(xOffset - 4,
                                  startY + height + 5,
                                  xOffset + 4,
                                  startY + height + 5);
                graphics.drawLine(xOffset - 3,
                                  startY + height + 6,
                                  xOffset + 3,
                                  startY + height + 6);
                graphics.drawLine(xOffset - 2,
                                  startY + height + 7,
                                  xOffset + 2,
                                  startY + height + 7);
                graphics.drawLine(xOffset - 1,
                                  startY + height + 8,
                                  xOffset + 1,
                                  startY + height + 8);
                graphics.drawLine(xOffset,
                                  startY + height + 9,
                                  xOffset,
                                  startY + height + 9);
                font.drawAlignedString(graphics, "" + charArray[i],
                                           xOffset, startY, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawAlignedString(graphics, "" + charArray[i],
                                           xOffset, startY, Graphics.TOP | Graphics.HCENTER);
            }

            xOffset += 14;
        }
    }

    /**
     * Stage title wipe, one step per frame. Phase 0 shows the stage name for wipeDelay frames,
     * phase 1 grows the black bars 8 pixels a frame up to centerY, and phase 2 shrinks them. At
     * zero, player animations restart unless suppressed, showResult turns false and the play hints
     * appear.
     */
    private static void paintWipe(Graphics g) {
        if (wipePhase == 3) {
            return;
        }
        char[] stageName = text.getChars(optionTextIds[stage]);
        int boxHeight = font.getTextHeight(stageName);
        switch (wipePhase) {
            case 0: {
                if (wipeDelay > 0) {
                    --wipeDelay;
                    g.fillRect(0, Device.centerY - (boxHeight >> 1),
                                     Device.screenWidth, boxHeight + 6);
                    font.drawCentered(g, stageName,
                                              Device.centerY - (boxHeight >> 1));
                } else {
                    wipePhase = 1;
                }
                break;
            }
            case 1: {
                if (wipeHeight < Device.centerY) {
                    wipeHeight += 8;
                    g.fillRect(0, Device.centerY - (boxHeight >> 1),
                                     Device.screenWidth, boxHeight + 6);
                    font.drawCentered(g, stageName,
                                              Device.centerY - (boxHeight >> 1));
                } else {
                    wipeHeight = Device.centerY;
                    wipePhase = 2;
                }
                break;
            }
            case 2: {
                if (wipeHeight > 0) {
                    wipeHeight -= 8;
                } else {
                    if (!Game.suppressReset) {
                        for (int i = 0; i < Game.players.length; i++) {
                            Game.players[i].animation.setFrame(0);
                        }
                    }
                    showResult = false;
                    hintId = 7;
                    wipeHeight = 0;
                    wipePhase = 3;
                }
                break;
            }
            default:
                break;
        }

        g.setColor(0);
        g.fillRect(0, 0, Device.screenWidth, wipeHeight);
        g.fillRect(0, Device.screenHeight - wipeHeight, Device.screenWidth,
                         wipeHeight);
    }

    /**
     * True only while animTimer is still 90, i.e. the labels have not started sliding since
     * resetLabels.
     */
    public static boolean isAnimationDone() {
        if (animTimer == 90) {
            return true;
        }
        return false;
    }

    /**
     * Puts both labels back at the center and restarts the 90-frame wait.
     */
    public static void resetLabels() {
        labelX = Device.screenWidth >> 1;
        labelX2 = Device.screenWidth >> 1;
        animTimer = 90;
    }

    /**
     * Lists the first itemCount cast names one line apart, starting a scaled 24 pixels plus one
     * line down. The highlighted name gets ">> " and also " <<" if not chosen. The right soft key
     * appears only once at least one is chosen.
     */
    private static void paintStageList(Graphics g) {
        int rightX;
        int lineHeight;
        lineHeight = font.averageHeight;

        ListMenu.drawBackground(g);
        rightX = ScreenUtil.scaleY(24);
        font.drawCenteredText(g, text.getString(menuTextIds[subState]), ScreenUtil.scaleY(8));
        if (slideX > 0 && (slideX -= slideSpeed) < 0) {
            slideX = 0;
        }

        for (int index = 0; index < itemCount; index++) {
            if (selectedItem == index) {
                if (selections[index] == 1) {
                    font.drawCenteredText(g, new StringBuffer().append(">> ")
                            .append(Player2.castList[index][0]).append("").toString(), rightX + lineHeight);
                } else {
                    font.drawCenteredText(g, new StringBuffer().append(">> ")
                            .append(Player2.castList[index][0]).append(" <<").toString(), rightX + lineHeight);
                }
            } else if (selections[index] == 1) {
                font.drawCenteredText(g, new StringBuffer().append("")
                        .append(Player2.castList[index][0]).append("").toString(), rightX + lineHeight);
            } else {
                font.drawCenteredText(g, new StringBuffer().append("")
                        .append(Player2.castList[index][0]).toString(), rightX + lineHeight);
            }
            rightX += lineHeight;
        }

        if (selectedCount > 0) {
            paintSoftKeys(g, 1, 2);
        } else {
            paintSoftKeys(g, 1, -1);
        }
    }

    /**
     * Draws each stage chip at its scaled position. Frame 2s is normal and 2s+1 highlighted for
     * stage s, and frame 8 is drawn over stages above unlockedStage unless all are unlocked. The
     * wrapped hint text goes below.
     */
    private static void paintStageSelect(Graphics g) {
        ListMenu.drawBackground(g);
        font.drawCentered(g, text.getChars(menuTextIds[subState]), dialogTextX);
        int selectedChip = stage << 1;

        int chipX, chipY;
        int levelIndex = 1;
        for (int i = 0; i < 8; i += 2) {
            chipX = ScreenUtil.scaleX(chipPositions[i]);
            chipY = ScreenUtil.scaleY(chipPositions[i + 1]);
            if (i == selectedChip) {
                GameController.warehouseCanvas.drawFrame(g, i + 1, chipX, chipY);
            } else {
                GameController.warehouseCanvas.drawFrame(g, i, chipX, chipY);
            }

            if (levelIndex > unlockedStage && !allUnlocked) {
                GameController.warehouseCanvas.drawFrame(g, 8, chipX, chipY);
            }
            levelIndex++;
        }

        char[][] lines = font.wrapText(text.getString(headerTextIds[4]), Device.screenWidth);
        int lineY = textStartY;
        for (int i = 0; i < lines.length; i++) {
            font.drawCentered(g, lines[i], lineY);
            lineY += font.averageHeight;
        }
    }

    /**
     * Restarts slide-in and bars for the next panel and clears Game's drawing offset; wipePhase is
     * not reset here.
     */
    public static void resetAnimation() {
        slideX = Device.screenWidth;
        wipeHeight = Device.screenHeight >> 3;
        Game.offsetX = 0;
        Game.offsetY = 0;
    }

    /**
     * Draws the information panel for state (a subState): heading at y 8, body texts from
     * stateTextIds and stage or casino art. Subtitles start two lines plus 8 pixels down, and
     * taller screens add space.
     */
    private static void paintPanel(Graphics g, int state) {
        int lineHeight = font.averageHeight;
        int yy = 8 + (lineHeight << 1);
        short logoWidth = GameController.casinoCanvas.frameWidth(0);
        int logoX = Device.centerX - (logoWidth >> 1);
        ListMenu.drawBackground(g);

        char[] txt = text.getChars(menuTextIds[subState]);
        font.drawCentered(g, txt, 8);
        if (slideX > 0 && (slideX -= slideSpeed) < 0) {
            slideX = 0;
        }

        switch (state) {
            case 3: {
                short drawW = GameController.warehouseCanvas.frameWidth(0);
                short drawH = GameController.warehouseCanvas.frameHeight(0);
                int levelX = Device.centerX - (drawW >> 1);
                int levelY = Device.centerY - (drawH >> 1);
                int textY;
                // Screens under 320 high put the text two lines above the stage art instead of at
                // a fixed offset from the top.
                if (Device.screenHeight < 320) {
                    textY = levelY - (font.maxExtent << 1);
                } else {
                    textY = yy + lineHeight * 3;
                }
                font.drawCentered(g, text.getChars(stateTextIds[subState]), textY);
                textY += lineHeight;
                char[] descText = text.getChars(optionTextIds[stage]);
                font.insertLineBreaks(descText, Device.screenWidth);
                font.drawCentered(g, descText, textY);
                GameController.warehouseCanvas.drawFrame(g, stage << 1, levelX + slideX, levelY);
                int infoY = levelY + drawH + lineHeight;
                font.drawCentered(g, text.getChars(422), infoY);
                infoY += lineHeight;
                if (Game.autoDeal) {
                    font.drawCenteredString(g, text.getString(423) + " " + Game.maxActions[stage]
                            + " " + text.getString(424), infoY);
                    return;
                }
                font.drawCenteredString(g, text.getString(423) + " " + Game.maxActions[stage]
                        + " " + text.getString(424), infoY);
                return;
            }
            case 5: {
                if (Device.screenHeight > 220) {
                    yy += lineHeight << 1;
                }
                char[] itemText = text.getChars(stateTextIds[subState]);
                int textIdx = stage + 4;
                font.insertLineBreaks(itemText, Device.screenWidth);
                font.drawCentered(g, itemText, yy);
                // Centers casino frame stage+4 vertically; logoX centers by frame 0's width.
                int itemY = (Device.screenHeight - GameController.casinoCanvas.frameHeight(textIdx)) >> 1;
                GameController.casinoCanvas.drawFrame(g, textIdx, logoX, itemY);
                return;
            }
            case 6: {
                int itemY = (Device.screenHeight - GameController.casinoCanvas.frameHeight(infoIndex)) >> 1;
                GameController.casinoCanvas.drawFrame(g, infoIndex, logoX, itemY);
                int textY = itemY + (GameController.casinoCanvas.frameHeight(infoIndex) + lineHeight);
                char[][] usageLines = font.wrapText(text.getString(stateTextIds[subState]), Device.screenWidth);
                for (int i0 = 0; i0 < usageLines.length; i0++) {
                    font.drawCentered(g, usageLines[i0], textY);
                    textY += font.averageHeight;
                }
                return;
            }
            case 7: {
                int textY;
                if (Device.screenHeight > 220) {
                    textY = yy + (lineHeight << 2);
                } else {
                    textY = yy + lineHeight;
                }
                char[] itemText = text.getChars(stateTextIds[subState]);
                font.insertLineBreaks(itemText, Device.screenWidth);
                font.drawCentered(g, itemText, textY);
                int nextY = textY + font.getTextHeight(itemText);
                // Panels 7 and 8 show two consecutive text ids, the second directly under the
                // measured height of the first.
                char[] itemText2 = text.getChars(stateTextIds[subState] + 1);
                font.insertLineBreaks(itemText2, Device.screenWidth - 2);
                font.drawCentered(g, itemText2, nextY);
                short drawW = GameController.warehouseCanvas.frameWidth(0);
                short logoHeight = GameController.warehouseCanvas.frameHeight(0);
                int levelX = Device.centerX - (drawW >> 1);
                int levelY = Device.centerY - (logoHeight >> 1);
                GameController.warehouseCanvas.drawFrame(g, cardSlot << 1, levelX + slideX, levelY);
                int nameY = levelY + logoHeight + lineHeight;
                char[] nameText = text.getChars(optionTextIds[cardSlot]);
                font.insertLineBreaks(nameText, Device.screenWidth);
                font.drawCentered(g, nameText, nameY);
                return;
            }
            case 8: {
                if (Device.screenHeight > 220) {
                    yy += lineHeight << 1;
                }
                char[] itemText = text.getChars(stateTextIds[subState]);
                font.insertLineBreaks(itemText, Device.screenWidth);
                font.drawCentered(g, itemText, yy);
                int nextY = yy + font.getTextHeight(itemText);
                char[] itemText2 = text.getChars(stateTextIds[subState] + 1);
                font.insertLineBreaks(itemText2, Device.screenWidth);
                font.drawCentered(g, itemText2, nextY);
                int itemY = (Device.screenHeight - GameController.casinoCanvas.frameHeight(infoIndex)) >> 1;
                GameController.casinoCanvas.drawFrame(g, infoIndex, logoX, itemY);
                return;
            }
            case 9: {
                font.drawCentered(g, text.getChars(stateTextIds[subState]), yy);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the string tables for language index: UI texts 0..429 into text and game messages
     * 0..152 into Game.messages. Requests for the loaded index are ignored.
     */
    private static void loadLanguage(int index) {
        if (index != languageIndex) {
            languageIndex = (byte) index;
            String key = languageKeys[languageIndex];
            text = TextUtil.load(Device.midlet, key, 0, 429);
            Game.messages = TextUtil.load(Device.midlet, key, 1, 152);
            System.gc();
        }
    }

    /**
     * Dialog screen: background, title, up to three text columns at dialogY, then soft keys.
     * Screens up to 220 high change type 0 to the scrolling type, and the change persists for this
     * dialog. Scrolling dialogs clip the text and then draw text 281 below the clip after
     * restoring it.
     */
    private static void paintDialog(Graphics g) {
        ListMenu.drawBackground(g);
        ListMenu.drawTitle(g, titleChars, contentX, headerY);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // small screens always scroll
        if (Device.screenHeight <= 220 && dialogType == 0) {
            dialogType = 3;
        }
        if (dialogType == 3) {
            setDialogClip(g);
        }
        for (int i = 0; i < dialogLines.length; i++) {
            if (dialogLines[i] != null) {
                textFont.drawAligned(g, dialogLines[i], dialogX[i], dialogY, 0x10 | dialogAnchor[i]);
            }
        }
        if (dialogType == 3) {
            g.setClip(clipX, clipY, clipW, clipH);
            textFont.drawAligned(g, text.getChars(281), Device.screenWidth >> 1,
                    Device.screenHeight - dialogStartY, 17);
        }
        paintHints(g);
    }

    /**
     * Clips to a band leaving dialogStartY pixels free at top and bottom, e.g. 56 on 320 gives
     * rows 56..263.
     */
    private static void setDialogClip(Graphics graphics) {
        graphics.setClip(0, dialogStartY, Device.screenWidth,
                         Device.screenHeight - (dialogStartY << 1));
    }

    /**
     * Shows a one-column dialog and requests state 11. A null body does nothing. y of 0 or less
     * centers the text vertically, e.g. 100 pixels high on a 320 screen starts at 110. The body is
     * wrapped in place to the width minus both menuX margins. currentMenu must not be null, as its
     * type selects the hint override.
     */
    private static void openDialog(char[] title, char[] body, int style, byte stateId,
                                   byte cancelStateId, int y, int x, int anchor) {
        boolean defaultPos = y <= 0;
        if (body == null) {
            return;
        }
        titleChars = title;
        dialogLines[0] = body;
        textFont.insertLineBreaks(dialogLines[0], Device.screenWidth - (menuX << 1));
        for (int i = 1; i < dialogLines.length; i++) {
            dialogLines[i] = null;
        }
        dialogType = style;
        returnState = stateId;
        cancelState = cancelStateId;
        savedHintId = hintId;
        dialogY = y;
        dialogStartY = y;
        if (defaultPos) {
            int textHeight = textFont.getTextHeight(dialogLines[0]);
            dialogY = (Device.screenHeight >> 1) - (textHeight >> 1);
            dialogStartY = (Device.screenHeight >> 1) - (textHeight >> 1);
        }
        dialogX[0] = x;
        dialogAnchor[0] = anchor;
        requestState((byte) 11);
        if (dialogType == 1) {
            hintId = 3;
        } else {
            hintId = 1;
        }
        switch (currentMenu.typeId) {
            case 39: {
                hintId = 5;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows up to three columns, each wrapped to the width minus 20, and requests state 11. More
     * columns, positions or anchors than dialogLines has makes it return without effect. Back is
     * the only way out, so cancelState is -1.
     */
    private static void openMultiDialog(char[] title, char[][] lines, int style, byte stateId,
                                        byte cancelStateId, int y, int[] xs, int[] anchors) {
        if (lines == null) {
            return;
        }
        if (lines.length > dialogLines.length || xs.length > dialogLines.length
                || anchors.length > dialogLines.length) {
            return;
        }
        titleChars = title;
        for (int i = 0; i < lines.length; i++) {
            dialogLines[i] = lines[i];
            dialogX[i] = xs[i];
            dialogAnchor[i] = anchors[i];
            textFont.insertLineBreaks(dialogLines[i], Device.screenWidth - 20);
        }
        for (int i = lines.length; i < dialogLines.length; i++) {
            dialogLines[i] = null;
        }
        dialogType = style;
        returnState = stateId;
        cancelState = -1;
        savedHintId = hintId;
        dialogY = y;
        dialogStartY = y;
        requestState((byte) 11);
        if (dialogType == 1) {
            hintId = 3;
        } else {
            hintId = 1;
        }
        switch (currentMenu.typeId) {
            case 23:
            case 37: {
                hintId = 5;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds two columns of equal line count: "rank. name" lines and score lines, each followed by
     * a blank line so rows line up side by side.
     */
    private static char[][] buildSummaryText() {
        int i;
        char[][] returnText = new char[2][];
        TextUtil.resetBuffer();
        for (i = 0; i < Device.highScores.length; i++) {
            TextUtil.buffer.append("" + (i + 1) + ". " + "" + Device.highScoreNames[i]);
            TextUtil.buffer.append("\n \n");
        }
        returnText[0] = TextUtil.toCharArray(TextUtil.buffer);
        TextUtil.resetBuffer();
        for (i = 0; i < Device.highScores.length; i++) {
            TextUtil.buffer.append("" + Device.highScores[i]);
            TextUtil.buffer.append("\n \n");
        }
        returnText[1] = TextUtil.toCharArray(TextUtil.buffer);
        return returnText;
    }

    /**
     * Asks the platform to open url and maps the outcome to 1 (the MIDlet must exit first), 0
     * (request accepted) or -1 (it threw).
     */
    private static int openUrl(String url) {
        SoundFx.resumeMusic();
        requestResult = -1;
        try {
            requestResult = ((MIDlet) Device.midlet).platformRequest(url) ? 1 : 0;
        } catch (Exception ex) {
            requestResult = -1;
        }
        return requestResult;
    }

    /**
     * Prepares a card grid screen (state 12) returning to stateId. Only style 0 sets the grid,
     * labels and title, so other styles reuse what the last grid used. Labels are fetched per row,
     * and the total height sets the scroll limit.
     */
    private static void setupMenuScreen(byte styleId, byte stateId) {
        switch (styleId) {
            case 0: {
                activeTextIds = defaultTextIds;
                activeGrid = menuGrid;
                titleChars = text.getChars(327);
                break;
            }
            default:
                break;
        }
        activeLabels = new char[activeTextIds.length][];
        for (int i = 0; i < activeLabels.length; i++) {
            if (activeTextIds[i] == -1) {
                activeLabels[i] = null;
            } else {
                activeLabels[i] = text.getChars(activeTextIds[i]);
            }
        }
        returnState = stateId;
        requestState((byte) 12);
        savedHintId = hintId;
        dialogY = dialogStartY = FixedPoint.multiply(gridTopRatio,
                FixedPoint.ofLong(Device.screenHeight)).getIntegerPart();
        dialogHeight = 0;
        for (int j = 0; j < activeGrid.length; j++) {
            dialogHeight += Card.height();
            if (activeTextIds[j] != -1) {
                dialogHeight += textFont.measureHeight(activeLabels[j], 0, activeLabels[j].length)
                        + textFont.getAverageHeight();
            }
        }
    }

    /**
     * Draws grid rows of cards centered on the screen, each followed by its label, clipped to the
     * dialog band and scrolled by dialogY. A row or card entry of null ends that row or the grid.
     * The footer text and back soft key are drawn outside the clip.
     */
    private static void paintMenuGrid(Graphics g, Card[][] grid, char[][] labels) {
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        int yy;

        ListMenu.drawBackground(g);
        ListMenu.drawTitle(g, titleChars, contentX, headerY);
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        setDialogClip(g);
        yy = dialogY;
        int gridLeftX = (Device.screenWidth >> 1) - (Card.width(false) * grid[0].length >> 1);
        if (grid != null) {
            int i2 = 0;
            while (i2 < grid.length && grid[i2] != null) {
                int cardX = gridLeftX;
                for (int j = 0; j < grid[i2].length && grid[i2][j] != null; j++) {
                    grid[i2][j].draw(g, cardX, yy, true);
                    cardX += Card.width(false);
                }

                yy += Card.height();
                if (labels[i2] != null) {
                    textFont.drawAligned(g, labels[i2], Device.screenWidth >> 1, yy,
                                         Graphics.TOP | Graphics.HCENTER);
                    yy += textFont.measureHeight(labels[i2], 0, labels[i2].length) + textFont.getAverageHeight();
                }

                i2++;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        textFont.drawAligned(g, text.getChars(281), Device.screenWidth >> 1,
                             Device.screenHeight - dialogStartY, Graphics.TOP | Graphics.HCENTER);
        hintId = 5;
        paintSoftKeys(g, 1, -1);
    }

    /**
     * Fills the ten-entry table with default scores in descending order; insertScore depends on
     * that descending order when it replaces the last entry.
     */
    public static void initHighScores() {
        Device.highScores[0] = 1000;
        Device.highScores[1] = 800;
        Device.highScores[2] = 700;
        Device.highScores[3] = 600;
        Device.highScores[4] = 500;
        Device.highScores[5] = 400;
        Device.highScores[6] = 300;
        Device.highScores[7] = 200;
        Device.highScores[8] = 100;
        Device.highScores[9] = 50;
        Device.highScoreNames[0] = "TOM";
        Device.highScoreNames[1] = "";
        Device.highScoreNames[2] = "JAMIE";
        Device.highScoreNames[3] = "CHRIS";
        Device.highScoreNames[4] = "";
        Device.highScoreNames[5] = "";
        Device.highScoreNames[6] = "ROBIN";
        Device.highScoreNames[7] = "MARIA";
        Device.highScoreNames[8] = "ELENA";
        Device.highScoreNames[9] = "";
    }
}
