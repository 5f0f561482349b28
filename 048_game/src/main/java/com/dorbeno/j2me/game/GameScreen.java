/*
 * Sets up the main game screen. A static initialiser first fills shared tables: fixed-point
 * constants, scratch vectors, text panels and buttons. The constructor then reads the screen
 * metrics, creates a new BattleState, loads the sprite sheet and camera data, builds the menu and
 * lays out the HUD, score panel and label boxes. Nearly all state is static, so every instance and
 * any other class see the same fields, and the constructor overwrites some placeholders set at
 * class load. The text lookups map small indices to Texts strings and fall back to an empty
 * string, and the lifecycle hooks forward to onShow and onHide.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenMetrics;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.GridLayout;
import com.dorbeno.j2me.lib.gui.layout.Menu;
import com.dorbeno.j2me.lib.gui.layout.Screen;
import com.dorbeno.j2me.lib.gui.layout.TextBox;
import com.dorbeno.j2me.lib.gui.layout.Theme;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.Texts;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Acts as a Screen that also listens to its controls, but nearly all of its data is class-level.
 * Building a second instance therefore replaces the battle, sprite sheet and layout used by the
 * first.
 */
public class GameScreen extends Screen
    implements ControlListener {
    /**
     * These images are static, so they live for the whole class lifetime and are shared by every
     * GameScreen.
     */
    private static Image image;
    private static Image overlayImage;
    private static Image frameImage;
    private static Image iconImage;
    public static BattleState battle;
    public static boolean cheatEnabled = false;
    public static boolean paused = false;
    public static boolean animating = false;
    public static int selectedIndex = 0;
    public static boolean canReturnToMenu = false;
    public static int savedPath[] = null;
    public static int clockParts[] = new int[2];
    public static int clockIndex = 1;
    public static int angle = 64;
    public static int cueX = 0;
    public static int cueY = 0;
    public static int zoom = 32768;
    public static int scoreBarHeight = 0;
    private static int layoutGap = 0;
    public static SpriteSheet spriteSheet;
    public static Image backBuffer;
    public static boolean lightingDisabled = false;
    public static boolean flatShading = false;
    /**
     * Holds one slot per colour name, filled in colourNames order by the constructor. Its length
     * must stay equal to colourNames.length, or the loading loop overruns it.
     */
    private static Sprite sprites[] = new Sprite[8];
    private static Sprite topShadowSprite;
    /**
     * Each slot defaults to the matching entry in sprites, but only while it is still null. A
     * frame stored here earlier therefore survives a later construction.
     */
    private static Sprite animFrames[] = new Sprite[8];
    private static Sprite ballSpinImage;
    private static Sprite playerTurnSprite;
    private static Sprite cueTipSprite;
    private static Sprite barImages[] = new Sprite[2];
    private static Sprite clockImage;
    public static Font bodyFont;
    public static Font smallFont = null;
    public static Font footerFont;
    public static final String colourNames[];
    public static int scoreTable[][];
    public static GridLayout rootLayout;
    private static TextBox labelsPanel;
    private static TextBox bottomPanel;
    public static int boardCells[][];
    public static String introText;
    public static boolean menuOpen;
    public static Menu currentMenu;
    public static Menu currentPanel2;
    public static Button firstButton;
    public static Button soundToggle;
    public static Button infoButton;
    public static Button exitButton;
    public static Button demoButton;
    public static Button extraButton;
    public static Button cheatWinButton;
    public static Button cheatWinAllButton;
    public static Button centerButton;
    public static boolean highlighted;
    public static boolean paused2;
    public static TextBox hud;
    public static TextBox scorePanel;
    /**
     * The blink timer and period belong to each instance, while the blinkOn flag they drive is
     * shared by all instances.
     */
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    private static boolean blinkOn;
    public static int moveLimit;
    public static int tickCounter;
    public static boolean finished;
    public static int activeUnit;
    public static int activeMask;
    public static int lastLevel;
    public static int screenWidth;
    public static int screenHeight;
    public static Rect screenBounds;
    /**
     * The two bar heights are measured in the constructor, and menuAreaHeight is whatever screen
     * height remains between them.
     */
    private static int topBarHeight;
    private static int bottomBarHeight;
    private static short itemSpacing;
    private static short menuAreaHeight;
    private Screen callerScreen;
    private Button callerButton;
    private int cameraMode;
    public static String sheetNames[][];
    public static String cushionNames[][];
    private static int pendingTarget;
    public static int mode;
    public static int switchPlayerId;
    public static int phase;
    public static int elapsed;
    public static boolean ignoreInput;
    private static int pressCountA;
    private static int focusIndex;
    private static boolean flagDirty;
    private static int cursorPos[];
    private static int tmpVecB[];
    public static byte saveBuffer[];
    public static int bestTurn;
    /**
     * Each of the first three steps is four times the one before (64, 256, 1024), and the last
     * jumps eight times to 8192.
     */
    public static final int speedSteps[];
    private static int cooldown;
    public static int displayState;
    private static int axisX[];
    private static int axisY[];
    private static int tempDir[];
    private static int transformA[][];
    private static int currentFrame[][];
    private static int transformB[][];
    public static int frameIndices[][];
    /**
     * Both rows hold the same six parsed fixed-point values, so either row index gives identical
     * lengths.
     */
    public static final int frameLengths[][];
    public static final int frameOffsets[][];
    public static final int DEFAULT_LIMIT;
    public static int cameraBaseY;
    public static int cameraPadY;
    public static int cameraOffsetX;
    public static int cameraOffset;
    public static int currentSheet;
    /**
     * The second dimension (10) matches the lengths of frameKinds and modeFlags, which are indexed
     * the same way per frame.
     */
    public static int frameData[][][][];
    public static final int frameKinds[];
    public static final int modeFlags[];
    /**
     * Each of these three-component vectors flips the sign of one or two of its first two
     * components: the first for bodyScale, the second for headScale and both for limbScale. The
     * third component stays at 65536.
     */
    public static final int bodyScale[];
    public static final int headScale[];
    public static final int limbScale[];
    private static int hoverIndex;
    private static int colorIndexes[];
    private static int inputOffset[];
    private static int tempDelta[];
    static boolean leftHeld;
    static boolean rightHeld;
    private static int panelHeight;
    private static final int barRowHeight;
    private static final Rect barRect;
    private static final int playerRowHeight;
    private static final Rect playerRect;
    private static int leftMargin;
    static int timerDefaultWidth;
    static int timerBackColor;
    static int timerFillColor;
    static int timerAlertColor;
    static int timerFrameColor;
    static int timerMargin;
    private static String hintText;
    private static int hintX;
    private static String lastMessage;
    private static String infoText;
    private static int animTicks;
    private static int textAreaHeight;
    int countdown;
    private static int barMax;
    private static int fillTicks;
    private static int fillLevel;
    private static int lastFill;
    public static String playerNames[];
    public static String timeText;
    public static int nameIds[];
    private static String valueTexts[];
    private static Rect clipRect;
    public static int headPoint[];
    public static int midPoint[];
    public static int tailPoint[];
    public static int anchorPoint[];
    public static int leftPoint[];
    public static int rightPoint[];
    private static int moveBuffer[];
    private static int savedB[];
    private static int focusIndex2;
    public static boolean dragActive;
    public static final int maxLengths[];
    public static final int seedTableB[];
    private static final int thicknessMin[];
    private static final int thicknessMax[];
    private static boolean needsSync;
    private static int tmpLine[];
    private static int tmpLineAlt[];
    public static int cameraPos[];
    private static int screenPos[];
    private static int screenRot[];
    private static int vertexsA[][];
    private static int quadA[][];
    /**
     * These short arrays index rows of quadA (five rows) and quadB (seven rows). Their largest
     * values are 4 and 6, which stay inside those bounds.
     */
    private static final short faceIndexA[];
    private static final short faceIndexB[];
    private static final short faceIndexC[];
    private static int quadB[][];
    private static final short faceIndexD[];
    private static final short faceIndexE[];
    private static final int lowerBound;
    private static final int upperBound;
    private static final int legScale[];
    private static int cameraTarget[];
    private static int tmpPointB[];
    private static int segmentPair[][];
    /**
     * Holds two points at the same negative half-width, placed symmetrically along the length axis
     * and pulled in from each end by Table.cornerInset.
     */
    private static final int staticObjects[][];
    private static int labelPositions[][];
    private static int cameraMatrix[][];
    private static int visible[];
    private static int objectPositions[][];
    private static int drawOrder[];
    private static int tickSpan;
    public static int frameIndex[];
    public static int facingIndex[];
    public static int objectRotations[][];
    private static int tmpVector[];
    private static int tmpMatrixRow[];
    private static int tmpVectorB[];
    public static final int unitVector[];
    int basisY[];
    int basisZ[];
    int basisX[];
    public static final int axisA[];
    public static final int axisB[];
    private static int tmpLocal[];
    public static boolean needsRedraw;
    private static int boundsRect[];
    public static String topMenuText;
    public static String bottomMenuText;
    public static int topAlign;
    public static int bottomAlign;
    public static boolean topTextChanged;
    public static boolean bottomTextChanged;
    private static int unitScale;
    public static TextBox label;
    public static TextBox fillerLabel;
    public static int speakerId;
    public static int portraitIndex;
    private static int dotSize;
    private static boolean hasPortrait;

    static {
        int colourValues[] = {16250871, 15455531, 2201105, 9588224, 2974448, 16751008, 2763306, 15550794};
        // Gives the order and count of colours. The constructor loads one "topdown-" sprite per
        // name in this order, and the sprites and animFrames arrays are sized to match these eight
        // entries.
        colourNames = new String[] {"white", "yellow", "green", "brown", "blue", "pink", "black", "red"};
        String modeKeys[] = {"", "practice", "time", "trick", "talent", "venue"};
        (new String[1][])[0] = new String[] {"6red", "10red", "15red", "Colours", "BlackOnly"};
        scoreTable = new int[3][7];
        rootLayout = new GridLayout(1);
        labelsPanel = new TextBox();
        bottomPanel = new TextBox();
        boardCells = new int[2][3];
        introText = new String();
        menuOpen = false;
        currentMenu = null;
        currentPanel2 = new Menu();
        firstButton = new Button(false);
        soundToggle = new Button(true);
        infoButton = new Button(true);
        exitButton = new Button(true);
        demoButton = new Button(true);
        extraButton = new Button(true);
        cheatWinButton = new Button(true);
        cheatWinAllButton = new Button(true);
        centerButton = new Button(true);
        highlighted = false;
        paused2 = false;
        scorePanel = new TextBox();
        blinkOn = false;
        moveLimit = 0;
        tickCounter = 0;
        finished = true;
        activeUnit = 0;
        activeMask = -1;
        lastLevel = -1;
        itemSpacing = 1;
        // At this point screenHeight has not been assigned by this class, so the value is only a
        // placeholder. The constructor recomputes it from the measured bar heights.
        menuAreaHeight = (short) screenHeight;
        sheetNames = new String[1][];
        cushionNames = new String[1][];
        mode = -1;
        switchPlayerId = 1;
        phase = 0;
        elapsed = 0;
        ignoreInput = false;
        pressCountA = 0;
        focusIndex = 0;
        flagDirty = true;
        cursorPos = new int[2];
        tmpVecB = new int[2];
        bestTurn = 0;
        new Vector<>();
        // Four step sizes, ascending, used as selectable speeds.
        speedSteps = new int[] {64, 256, 1024, 8192};
        cooldown = 0;
        displayState = 0;
        axisX = new int[2];
        axisY = new int[2];
        tempDir = new int[2];
        int upAxis[] = {0, 0, 65536};
        transformA = new int[4][4];
        currentFrame = (int[][]) null;
        transformB = new int[4][4];
        int cameraSlots[][] = {{4}, {6}, {3}, {7}, {2}, {8}};
        frameIndices = new int[1][];
        // Each value goes through FixedPoint.parse, so decimal text such as "44.5" becomes a
        // fixed-point integer once, at class load.
        frameLengths = new int[][] {
            {FixedPoint.parse("240"), FixedPoint.parse("150.0"), FixedPoint.parse("44.5"),
                FixedPoint.parse("34.0"), FixedPoint.parse("100.28"), FixedPoint.parse("24")},
            {FixedPoint.parse("240"), FixedPoint.parse("150.0"), FixedPoint.parse("44.5"),
                FixedPoint.parse("34.0"), FixedPoint.parse("100.28"), FixedPoint.parse("24")}
        };
        frameOffsets = new int[][] {
            {FixedPoint.parse("400"), FixedPoint.parse("300.0"), FixedPoint.parse("300.0"),
                FixedPoint.parse("160.0"), FixedPoint.parse("200.35"), FixedPoint.parse("144")},
            {FixedPoint.parse("400"), FixedPoint.parse("300.0"), FixedPoint.parse("300.0"),
                FixedPoint.parse("160.0"), FixedPoint.parse("200.35"), FixedPoint.parse("144")}
        };
        // Parsed once here because the field is final and cannot be assigned later.
        DEFAULT_LIMIT = FixedPoint.parse("0.75");
        cameraBaseY = 0;
        cameraPadY = 0;
        cameraOffsetX = 0;
        cameraOffset = 0;
        currentSheet = 0;
        // Only one sheet slot is allocated, matching the single-row sheetNames, cushionNames and
        // frameIndices arrays created above.
        frameData = new int[1][10][4][3];
        frameKinds = new int[] {0, 1, 2, 3, 2, 1, 2, 3, 2, 4};
        modeFlags = new int[] {0, 0, 0, 0, 1, 0, 0, 0, 1, 0};
        bodyScale = new int[] {-65536, 65536, 65536};
        headScale = new int[] {65536, -65536, 65536};
        limbScale = new int[] {-65536, -65536, 65536};
        hoverIndex = -1;
        colorIndexes = new int[2];
        inputOffset = new int[3];
        tempDelta = new int[3];
        leftHeld = false;
        rightHeld = false;
        // These rectangles are computed once, when the class loads, from whatever scaling
        // ScreenMetrics reports at that moment. For example, if scaleY returns its argument
        // unchanged, barRect is 4 * 28 + 1 = 113 pixels tall and playerRect is 6 * 4 + 1 = 25
        // pixels tall.
        panelHeight = scaleY(90);
        barRowHeight = scaleY(4);
        barRect = new Rect(scaleX(6), panelHeight, scaleX(12), barRowHeight * 28 + 1);
        playerRowHeight = scaleY(6);
        playerRect = new Rect(scaleX(4), scaleY(138), scaleX(12), playerRowHeight * 4 + 1);
        leftMargin = scaleX(10);
        timerDefaultWidth = scaleX(70);
        timerBackColor = 27364;
        timerFillColor = 15076887;
        timerAlertColor = 16770048;
        timerFrameColor = 65280;
        timerMargin = scaleX(20);
        hintText = "";
        hintX = 0;
        lastMessage = "";
        infoText = "";
        animTicks = 0;
        // Two fifths of the stored screen width, in whole pixels. With a width of 240 this gives
        // 96, and fillLevel below becomes 96 << 16 = 6291456.
        barMax = 2 * screenWidth / 5;
        fillTicks = 0;
        // barMax converted to 16.16 fixed point
        fillLevel = barMax < 0 ? -(-barMax << 16) : barMax << 16;
        lastFill = -1;
        playerNames = new String[8];
        timeText = "";
        nameIds = new int[8];
        valueTexts = new String[8];
        clipRect = new Rect(0, 0, 0, 0);
        headPoint = new int[2];
        midPoint = new int[2];
        tailPoint = new int[2];
        anchorPoint = new int[2];
        leftPoint = new int[2];
        rightPoint = new int[2];
        moveBuffer = new int[2];
        savedB = new int[2];
        focusIndex2 = -1;
        dragActive = false;
        // In 16.16 form these entries are 50, 42, 42 and 18. seedTableB differs only in its last
        // entry, which is 36.
        maxLengths = new int[] {3276800, 2752512, 2752512, 1179648};
        seedTableB = new int[] {3276800, 2752512, 2752512, 2359296};
        // In 16.16 terms every minimum is 20, while the maximums fall 42, 36, 32, 28. Each index
        // therefore has a range whose lower end stays fixed while its upper end shrinks.
        thicknessMin = new int[] {1310720, 1310720, 1310720, 1310720};
        thicknessMax = new int[] {2752512, 2359296, 2097152, 1835008};
        tmpLine = new int[3];
        tmpLineAlt = new int[3];
        cameraPos = new int[3];
        screenPos = new int[3];
        screenRot = new int[3];
        vertexsA = new int[4][3];
        quadA = new int[5][3];
        faceIndexA = new short[] {0, 1, 2, 0, 2, 3, 2, 4, 3};
        faceIndexB = new short[] {3, 0, 1, 2};
        faceIndexC = new short[] {2, 4, 3};
        quadB = new int[7][3];
        faceIndexD = new short[] {0, 1, 5, 0, 6, 1};
        faceIndexE = new short[] {6, 0, 1, 5};
        // A lowerBound of 0.3 and an upperBound of 0.9 give a span of 0.6. The legScale table
        // below therefore runs 0.3, 0.3 + 0.6 * 42/60 = 0.72, 0.3 + 0.6 * 59/60 = 0.89, and 0.9.
        lowerBound = FixedPoint.parse("0.3");
        upperBound = FixedPoint.parse("0.9");
        // interpolated between lowerBound and upperBound at 42/60 and 59/60
        legScale = new int[] {lowerBound,
            lowerBound + FixedPoint.mul(upperBound - lowerBound, FixedPoint.div(2752512, 3932160)),
            lowerBound + FixedPoint.mul(upperBound - lowerBound, FixedPoint.div(3866624, 3932160)), upperBound};
        cameraTarget = new int[3];
        tmpPointB = new int[3];
        segmentPair = new int[2][3];
        // Both points are built from Table constants read during class initialisation, before
        // Table.init is called in the constructor.
        staticObjects = new int[][] {{-Table.halfLength + Table.cornerInset, -Table.halfWidth, 0},
            {Table.halfLength - Table.cornerInset, -Table.halfWidth, 0}};
        cameraMatrix = new int[2][4];
        visible = new int[2];
        objectPositions = new int[22][4];
        drawOrder = new int[22];
        // These per-object arrays take their length from BattleState.objectCount, so they always
        // have one entry per battle object.
        frameIndex = new int[BattleState.objectCount];
        facingIndex = new int[BattleState.objectCount];
        objectRotations = new int[BattleState.objectCount][3];
        tmpVector = new int[4];
        tmpMatrixRow = new int[3];
        tmpVectorB = new int[3];
        unitVector = new int[] {0, 0, 65536};
        int zAxis[] = {0, 0, 65536};
        axisA = new int[] {0, 65536};
        // The two components have equal magnitude and opposite sign.
        axisB = new int[] {46341, -46341};
        int xAxis[] = {65536, 0};
        tmpLocal = new int[3];
        needsRedraw = true;
        boundsRect = new int[4];
        topTextChanged = true;
        bottomTextChanged = true;
        // 65536 is 1.0 in the same 16.16 format used by the shifted fillLevel above.
        unitScale = 65536;
        dotSize = 8;
        hasPortrait = true;
    }

    /**
     * Each case from 0 to 7 returns the Texts entry with the same index. Appending empty strings
     * around it does not change the text. Any other index, including a negative one, returns an
     * empty string instead of failing.
     */
    public static final String getColourName(int i) {
        switch(i) {
        case 0:
            return (new StringBuffer()).append("").append(Texts.get(0)).append("").toString();

        case 1:
            return (new StringBuffer()).append("").append(Texts.get(1)).append("").toString();

        case 2:
            return (new StringBuffer()).append("").append(Texts.get(2)).append("").toString();

        case 3:
            return (new StringBuffer()).append("").append(Texts.get(3)).append("").toString();

        case 4:
            return (new StringBuffer()).append("").append(Texts.get(4)).append("").toString();

        case 5:
            return (new StringBuffer()).append("").append(Texts.get(5)).append("").toString();

        case 6:
            return (new StringBuffer()).append("").append(Texts.get(6)).append("").toString();

        case 7:
            return (new StringBuffer()).append("").append(Texts.get(7)).append("").toString();

        default:
            return "";
        }
    }

    /**
     * Only group 0 has labels. Its three entries map to Texts 142, 140 and 141, in that order, so
     * label 0 is not the lowest text index. Any other group, or an index outside 0 to 2, returns
     * an empty string.
     */
    public static final String getLevelLabel(int i, int j) {
        switch(i) {
        case 0:
            switch(j) {
            case 0:
                return (new StringBuffer()).append("").append(Texts.get(142)).append("").toString();

            case 1:
                return (new StringBuffer()).append("").append(Texts.get(140)).append("").toString();

            case 2:
                return (new StringBuffer()).append("").append(Texts.get(141)).append("").toString();

            default:
                return "";
            }

        default:
            break;
        }
        return "";
    }

    /**
     * Indices 0 to 6 map to the consecutive Texts entries 82 to 88, so the text index is 82 + i.
     * Anything else returns an empty string.
     */
    public static final String getStatusText(int i) {
        switch(i) {
        case 0:
            return (new StringBuffer()).append("").append(Texts.get(82)).append("").toString();

        case 1:
            return (new StringBuffer()).append("").append(Texts.get(83)).append("").toString();

        case 2:
            return (new StringBuffer()).append("").append(Texts.get(84)).append("").toString();

        case 3:
            return (new StringBuffer()).append("").append(Texts.get(85)).append("").toString();

        case 4:
            return (new StringBuffer()).append("").append(Texts.get(86)).append("").toString();

        case 5:
            return (new StringBuffer()).append("").append(Texts.get(87)).append("").toString();

        case 6:
            return (new StringBuffer()).append("").append(Texts.get(88)).append("").toString();

        default:
            return "";
        }
    }

    /**
     * Forwards to ScreenMetrics, so every layout value in this class scales the same way as the
     * rest of the interface.
     */
    public static final int scaleX(int i) {
        return ScreenMetrics.scaleX(i);
    }

    public static final int scaleY(int i) {
        return ScreenMetrics.scaleY(i);
    }

    /**
     * Per-frame updates do nothing on this screen.
     */
    public final void onUpdate() {
    }

    /**
     * onShow runs first, and the second panel is rebuilt and re-laid out only while highlighted is
     * set.
     */
    public final void onEnter() {
        onShow();
        if(highlighted) {
            currentPanel2.rebuild();
            currentPanel2.relayout();
        }
    }

    public final void onExit() {
        onHide();
    }

    /**
     * The steps run in a set order: the screen metrics are read first, then the battle and sprites
     * are loaded, and the layout is computed last. The bar heights feed menuAreaHeight, which
     * feeds textAreaHeight, which feeds the HUD, score panel and label heights.
     */
    public GameScreen() {
        // Holds five unassigned slots, each marked with -1.
        int slotIds[] = {-1, -1, -1, -1, -1};
        callerScreen = null;
        callerButton = null;
        cameraMode = -1;
        basisY = new int[3];
        basisZ = new int[3];
        basisX = new int[3];
        // Copies the metrics into static fields that the rest of the class reads, replacing their
        // zero defaults from class load.
        screenWidth = ScreenMetrics.width;
        screenHeight = ScreenMetrics.height;
        screenBounds = ScreenMetrics.bounds;
        // Runs garbage collection before and after building the BattleState, presumably to free
        // memory around that large allocation.
        Application.collectGarbage();
        battle = new BattleState();
        Application.collectGarbage();
        // The sheet is loaded once per construction, and the named sprites below are all taken
        // from it, so they share its lifetime.
        spriteSheet = new SpriteSheet("/game.is", false);
        ballSpinImage = spriteSheet.getSprite("ballspin");
        cueTipSprite = spriteSheet.getSprite("cuetip");
        barImages[0] = spriteSheet.getSprite("topbar");
        barImages[1] = spriteSheet.getSprite("bottombar");
        topShadowSprite = spriteSheet.getSprite("topshadow");
        playerTurnSprite = spriteSheet.getSprite("playerturn");
        clockImage = spriteSheet.getSprite("clock");
        bodyFont = Theme.bodyFont;
        smallFont = Theme.smallFont;
        topBarHeight = GameAssets.hudStrip.getFrameHeight(0);
        // The bottom bar is as tall as the larger of the title font's height and the height of
        // button frame 2.
        bottomBarHeight = FixedPoint.max(Theme.titleFont.getHeight(), Theme.buttonFrames.getFrameHeight(2));
        menuAreaHeight = (short) (screenHeight - topBarHeight - bottomBarHeight);
        // For each colour name, loads the sprite "topdown-" followed by that name. For example,
        // index 3 loads "topdown-brown".
        for(int i = 0; i < colourNames.length; i++) {
            sprites[i] = spriteSheet.getSprite(new StringBuffer().append("topdown-").append(colourNames[i]).toString());
            if(animFrames[i] == null) {
                animFrames[i] = sprites[i];
            }
        }
        // Loads the first camera sheet and then selects frame 0, which must happen before the
        // label positions and table are set up from it.
        loadSheet(0, "/cam_", "/cameras.bin");
        setFrame(0);
        initLabelPositions();
        Table.init();
        buildMenu();
        footerFont = Theme.smallFont;
        // The text area is the menu area minus one footer-font line.
        textAreaHeight = menuAreaHeight - footerFont.getHeight();
        hud = new TextBox();
        hud.align = 3;
        // The HUD starts two body-font lines down and runs to the bottom of the text area. It is
        // centred horizontally, so on a 240-pixel screen x is 15 and width is 210, leaving 15
        // pixels on each side.
        hud.bounds.y = (short) (bodyFont.getHeight() * 2);
        hud.bounds.height = (short) (textAreaHeight - hud.bounds.y);
        hud.bounds.x = (short) (screenWidth / 16);
        hud.bounds.width = (short) (screenWidth * 7 / 8);
        // The score panel shares the HUD's horizontal extent but starts at half the screen height.
        // It still ends at textAreaHeight.
        scorePanel.bounds.x = hud.bounds.x;
        scorePanel.bounds.width = hud.bounds.width;
        scorePanel.bounds.y = (short) (screenHeight / 2);
        scorePanel.bounds.height = (short) (textAreaHeight - scorePanel.bounds.y);
        scorePanel.align = 3;
        layoutGap = scaleY(8);
        // The score bar is one backdrop frame, one small-font line and a layoutGap above and
        // below. For example, 30 + 12 + 8 * 2 = 58.
        scoreBarHeight = PlayerPanel.backdrop.getFrameHeight(0) + Theme.smallFont.getHeight() + layoutGap * 2;
        label = new TextBox();
        label.align = 3;
        label.bounds.width = (short) scaleX(160);
        fillerLabel = new TextBox();
        fillerLabel.align = 1;
        fillerLabel.bounds.width = label.bounds.width;
        // The chained assignment gives both label boxes the HUD's vertical position and height, so
        // they line up with it.
        fillerLabel.bounds.y = label.bounds.y = hud.bounds.y;
        fillerLabel.bounds.height = label.bounds.height = hud.bounds.height;
        labelsPanel.align = 768;
        bottomPanel.align = 256;
        // Builds a single row of three cells with labelsPanel on the left, an empty cell in the
        // middle and bottomPanel on the right.
        rootLayout.setRow(0, 3, 1, 0);
        rootLayout.setCell(0, 0, labelsPanel, 4, 2);
        rootLayout.setCell(0, 1, null, 1, 2);
        rootLayout.setCell(0, 2, bottomPanel, 2, 2);
        // Set last, once every sprite and layout value is ready.
        animating = true;
    }
}
