/*
 * Sets up and drives a game screen whose state sits almost entirely in static fields, so every
 * instance shares it and it outlives any single showing. The static initializer builds the menus
 * and buttons, layout rectangles sized through ScreenScale, table geometry parsed by FixedPoint,
 * and scratch vectors, matrices and index lists. The two label helpers turn small indices into
 * text-table tokens. The screen callbacks work as a pair: onShow clears selection indices,
 * rebuilds the view, loads the font buffer and reopens the main menu when a dialog was open, and
 * onHide releases resources. onPause does nothing.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.RenderBuffer;
import com.dorbeno.j2me.lib.gfx.ScreenScale;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.text.TableIds;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.control.ActionListener;
import com.dorbeno.j2me.lib.ui.control.Button;
import com.dorbeno.j2me.lib.ui.view.Menu;
import com.dorbeno.j2me.lib.ui.view.Panel;
import com.dorbeno.j2me.lib.ui.view.Screen;
import com.dorbeno.j2me.lib.ui.view.Widget;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Every field is static except timer, timerPeriod, pendingScreen, selectButton, cameraIndex,
 * arrowBlinkTimer and cueX, cueY and cueZ, so only those few values belong to one instance.
 */
public class GameScreen extends Screen implements ActionListener {
    private static Image barImage;
    private static Image tableImage;
    private static Image ballImage;
    private static Image cueImage;
    public static Game game;
    public static boolean hasSavedState = false;
    public static boolean controlsLocked = false;
    private static boolean initialized = false;
    public static int currentMode = 0;
    public static boolean debugMode = false;
    public static int[] savedShot = null;
    private static int[] bestTime = new int[2];
    public static int difficulty = 1;
    private static int cellSize = 64;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int cursorX2 = 32768;
    private static int ballSpacing = 0;
    private static int frameCounter = 0;
    private static RenderBuffer fontBuffer;
    private static Image overlayImage;
    private static boolean dirty = false;
    private static boolean tutorialShown = false;
    /**
     * spriteSheets and spriteCache each have eight slots, the same count as playerNames,
     * labelWidths and unitNames set up in the static block.
     */
    private static Sprite[] spriteSheets = new Sprite[8];
    private static Sprite currentSprite;
    private static Sprite[] spriteCache = new Sprite[8];
    private static Sprite cursorSprite;
    private static Sprite ballSpinButton;
    private static Sprite focusSprite;
    private static Sprite cellSprite;
    private static Sprite[] barImages = new Sprite[2];
    private static Sprite barSprite;
    private static BitmapFont textFont;
    private static BitmapFont defaultFont = null;
    private static BitmapFont menuFont;
    /**
     * Holds eight int entries, the same count as the eight names in topdownColors below.
     */
    private static int[] paletteColors = {16250871, 15455531, 2201105, 9588224, 2974448, 16751008, 2763306, 15550794};
    private static String[] topdownColors = {"white", "yellow", "green", "brown", "blue", "pink", "black", "red"};
    /**
     * Created in the static block as three rows of seven, which is the same count as the seven
     * labels getStatLabel can return.
     */
    public static int[][] stats;
    private static Panel infoPanel;
    private static Widget menuItem;
    private static Widget bottomPanel;
    private static int[][] tempPoints;
    private static String pendingMessage;
    private static boolean paused;
    private static Menu currentMenu;
    public static Menu mainMenu;
    private static Button newGameButton;
    private static Button soundToggle;
    private static Button helpButton;
    private static Button exitButton;
    private static Button demoButton;
    private static Button optionsButton;
    private static Button forceWinItem;
    private static Button forceWinAllItem;
    private static Button forceBlackItem;
    public static boolean dialogOpen;
    private static boolean finished;
    private static Widget hintItem;
    private static Widget actionPanel;
    private static Menu optionsMenu;
    private static Button playOption;
    private static Button loadOption;
    private static Button activeScreen;
    private static Button bufferSurface;
    private int timer = 0;
    private int timerPeriod = 500;
    private static boolean showBottomBar;
    private static int hasBonus;
    private static int dealIndex;
    public static boolean isTimeUp;
    private static int currentPointIndex;
    private static int lastUnitIndex;
    public static int nextState;
    private static int screenWidth;
    private static int screenHeight;
    private static Rect textStyle;
    private static int barHeight;
    private static int bottomBarHeight;
    private static short rowGap;
    private static short playAreaHeight;
    private Screen pendingScreen;
    private Button selectButton;
    private int cameraIndex;
    /**
     * The initializer gives frameNames and cushionNames one row slot each and fills neither slot.
     */
    private static String[][] frameNames;
    private static String[][] cushionNames;
    private static int cameraHeight;
    private static int coins;
    public static int phase;
    private static int cameraX;
    private static int originY;
    private static boolean pressed;
    private static int leftCount;
    private static int rightCount;
    private static boolean introShown;
    private static int[] tempVector;
    private static int[] offsetVector;
    public static byte[] saveBuffer;
    private static int historyCount;
    public static byte[] lastSnapshot;
    private static byte[] replayData;
    private static Vector activeSprites;
    private static Vector bestHistory;
    private static int[] zoomLevels;
    private static int spawnCount;
    private static int laneCount;
    private static int[] hStops;
    private static int[] origin;
    private static int[] angleOffsets;
    private static int[][] viewMatrix;
    private static int[][] frameMatrix;
    private static int[][] tempMatrix;
    private static int[][] cushionTypes;
    private static int[][] frameWidths;
    private static int[][] frameHeights;
    private static int baseLevel;
    private static int currentScroll;
    private static int cameraOffsetY;
    private static int cameraRange;
    private static int cameraOffsetX;
    private static int lastPlayer;
    /**
     * Allocated as [1][10][4][3]. Its ten-entry level has the same length as frameIndices.
     */
    private static int[][][][] cushionTransforms;
    private static int[] frameIndices;
    private static int[] scaleBurst;
    private static int[] scaleStep;
    private static int[] scaleRamp;
    private static int currentIndex;
    private static int[] displayPoint;
    private static int[] tempVector2;
    private static int[] deltaVec;
    private static boolean leftSelected;
    private static boolean rightSelected;
    private static int cellWidth;
    /**
     * A blank final. It, boardRect, rowHeight, barRect2 and the other finals without an
     * initializer each get their single permitted assignment inside the static block, so they are
     * fixed from class load on and cannot be reassigned elsewhere.
     */
    private static final int cellHeight;
    private static final Rect boardRect;
    private static final int rowHeight;
    private static final Rect barRect2;
    private static int menuBase;
    private static int defaultWidth;
    private static int backColor;
    private static int borderColor;
    private static int warningColor;
    private static int promptColor;
    private static int minWidth;
    private static String statusKey;
    private static int toastY;
    private static String messageText;
    private static String detailText;
    private static int pulseTimer;
    private static int headerY;
    private int arrowBlinkTimer;
    private static int initialOffset;
    private static int accumX;
    private static int accumY;
    private static int lastIndex;
    public static String[] playerNames;
    private static String bestTimeText;
    private static int[] labelWidths;
    private static String[] unitNames;
    private static Rect textRect;
    private static int[] startPoint;
    private static int[] targetPoint;
    private static int[] lastTargetPoint;
    private static int[] anchorPoint;
    private static int[] dragPoint;
    private static int[] lastDragPoint;
    private static int[] dragOrigin;
    private static int[] pendingDrag;
    private static int dragIndex;
    private static boolean dragging;
    private static int[] railEnergyA;
    private static int[] railEnergyB;
    private static final int[] cushionDamping;
    private static final int[] cushionSpeeds;
    private static boolean cushionFlag;
    private static int[] scratchVecA;
    private static int[] scratchVecB;
    public static int[] frameTable;
    private static int[] lightVector;
    private static int[] normalVector;
    private static int[][] cubeCorners;
    private static int[][] projectedEdges;
    private static final short[] lineIndicesA;
    private static final short[] lineIndicesB;
    private static final short[] lineIndicesC;
    private static int[][] projectedFaces;
    private static final short[] faceIndicesA;
    private static final short[] faceIndicesB;
    private static final int minBounce;
    private static final int maxBounce;
    private static final int[] cubeHalfExtents;
    private static int[] lightTemp;
    private static int[] cameraTemp;
    private static int[][] segmentBuf;
    private static final int[][] backgroundLayer;
    private static int[][] circlePoints;
    private static int[][] linePoints;
    private static int[] pointDepth;
    private static int[][] pieceTransforms;
    private static int[] pieceOrder;
    private static int visibleMask;
    private static int[] vertexDepths;
    private static int[] vertexOrder;
    private static int[][] ballPositions;
    private static int[] quadBuf;
    private static int[] crossBuf;
    private static int[] vecA;
    private static int[] vecB;
    private int[] cueX;
    private int[] cueY;
    private int[] cueZ;
    private static int[] sideVector;
    private static int[] mirrorCoeffs;
    private static int[] vectorTemp;
    public static boolean hasError;
    private static int[] boundsRect;
    private static String lastTitle;
    private static String bottomText;
    private static int titleId;
    private static int bottomTextOffset;
    private static boolean titleChanged;
    private static boolean bottomSlide;
    private static int slideOffset;
    private static Widget ballIndicator;
    private static Widget cueIndicator;
    private static int messageWidth;
    private static int messageMargin;

    static {
        String[] modeNames = {"", "practice", "time", "trick", "talent", "venue"};
        (new String[1][])[0] = new String[]{"6red", "10red", "15red", "Colours", "BlackOnly"};
        stats = new int[3][7];
        infoPanel = new Panel(1);
        menuItem = new Widget();
        bottomPanel = new Widget();
        tempPoints = new int[2][3];
        pendingMessage = new String();
        paused = false;
        currentMenu = null;
        mainMenu = new Menu();
        newGameButton = new Button(false);
        soundToggle = new Button(true);
        helpButton = new Button(true);
        exitButton = new Button(true);
        demoButton = new Button(true);
        optionsButton = new Button(true);
        forceWinItem = new Button(true);
        forceWinAllItem = new Button(true);
        forceBlackItem = new Button(true);
        dialogOpen = false;
        finished = false;
        actionPanel = new Widget();
        optionsMenu = new Menu();
        playOption = new Button(false);
        loadOption = new Button(true);
        activeScreen = new Button(true);
        bufferSurface = new Button(true);
        showBottomBar = false;
        hasBonus = 0;
        dealIndex = 0;
        isTimeUp = true;
        currentPointIndex = 0;
        // -1 marks "none" for lastUnitIndex and nextState here, and likewise for coins,
        // currentIndex, lastIndex and dragIndex further down.
        lastUnitIndex = -1;
        nextState = -1;
        rowGap = 1;
        playAreaHeight = (short) screenHeight;
        frameNames = new String[1][];
        cushionNames = new String[1][];
        coins = -1;
        phase = 1;
        cameraX = 0;
        originY = 0;
        pressed = false;
        leftCount = 0;
        rightCount = 0;
        introShown = true;
        tempVector = new int[2];
        offsetVector = new int[2];
        historyCount = 0;
        activeSprites = new Vector();
        bestHistory = new Vector();
        // Four ascending levels. Each step multiplies by four, except the last, which multiplies
        // by eight (1024 to 8192).
        zoomLevels = new int[]{64, 256, 1024, 8192};
        spawnCount = 0;
        laneCount = 0;
        hStops = new int[2];
        origin = new int[2];
        angleOffsets = new int[2];
        int[] unitVector = {0, 0, 65536};
        // viewMatrix and tempMatrix are 4x4 integer matrices allocated once here, while
        // frameMatrix starts out null.
        viewMatrix = new int[4][4];
        frameMatrix = null;
        tempMatrix = new int[4][4];
        int[][] pathList = {{4}, {6}, {3}, {7}, {2}, {8}};
        cushionTypes = new int[1][];
        // Both rows hold the same six values, parsed from decimal text. frameHeights below is
        // built the same way, so editing one row alone makes the two rows differ.
        frameWidths = new int[][]{{FixedPoint.parse("240"), FixedPoint.parse("150.0"),
                FixedPoint.parse("44.5"), FixedPoint.parse("34.0"), FixedPoint.parse("100.28"),
                FixedPoint.parse("24")},
                {FixedPoint.parse("240"), FixedPoint.parse("150.0"), FixedPoint.parse("44.5"),
                FixedPoint.parse("34.0"), FixedPoint.parse("100.28"), FixedPoint.parse("24")}};
        frameHeights = new int[][]{{FixedPoint.parse("400"), FixedPoint.parse("300.0"),
                FixedPoint.parse("300.0"), FixedPoint.parse("160.0"),
                FixedPoint.parse("200.35"), FixedPoint.parse("144")},
                {FixedPoint.parse("400"), FixedPoint.parse("300.0"), FixedPoint.parse("300.0"),
                FixedPoint.parse("160.0"), FixedPoint.parse("200.35"), FixedPoint.parse("144")}};
        baseLevel = FixedPoint.parse("0.75");
        currentScroll = 0;
        cameraOffsetY = 0;
        cameraRange = 0;
        cameraOffsetX = 0;
        lastPlayer = 0;
        cushionTransforms = new int[1][10][4][3];
        // Ten entries drawn from 0 to 4. Index 4 appears only in the last slot, and 1, 2 and 3
        // repeat through the middle.
        frameIndices = new int[]{0, 1, 2, 3, 2, 1, 2, 3, 2, 4};
        int[] phaseFlags = {0, 0, 0, 0, 1, 0, 0, 0, 1, 0};
        // Three sign patterns over x, y and z. scaleBurst negates x, scaleStep negates y and
        // scaleRamp negates both, while z stays at 65536 in all three, the same magnitude vecB
        // uses for its z entry.
        scaleBurst = new int[]{-65536, 65536, 65536};
        scaleStep = new int[]{65536, -65536, 65536};
        scaleRamp = new int[]{-65536, -65536, 65536};
        currentIndex = -1;
        displayPoint = new int[2];
        tempVector2 = new int[3];
        deltaVec = new int[3];
        leftSelected = false;
        rightSelected = false;
        // Uses scaleY rather than scaleX, and the same value serves as boardTop below.
        cellWidth = ScreenScale.scaleY(90);
        cellHeight = ScreenScale.scaleY(4);
        int boardLeft = ScreenScale.scaleX(6);
        int boardTop = cellWidth;
        // The height spans 28 rows of cellHeight plus one pixel. If scaleY(4) returns 4, that is 4
        // * 28 + 1 = 113.
        boardRect = new Rect(boardLeft, boardTop, ScreenScale.scaleX(12), cellHeight * 28 + 1);
        rowHeight = ScreenScale.scaleY(6);
        int barLeft = ScreenScale.scaleX(4);
        int barTop = ScreenScale.scaleY(138);
        // rowHeight << 2 is rowHeight * 4, so the height is four rows plus one. A rowHeight of 6
        // gives 25.
        barRect2 = new Rect(barLeft, barTop, ScreenScale.scaleX(12), (rowHeight << 2) + 1);
        menuBase = ScreenScale.scaleX(10);
        defaultWidth = ScreenScale.scaleX(70);
        backColor = 27364;
        borderColor = 15076887;
        warningColor = 16770048;
        promptColor = 65280;
        minWidth = ScreenScale.scaleX(20);
        statusKey = "";
        toastY = 0;
        messageText = "";
        detailText = "";
        pulseTimer = 0;
        // Integer division truncates: a screenWidth of 240 gives 96, and accumY then stores 96 <<
        // 16 = 6291456. The negative branch shifts the magnitude and negates it, which gives the
        // same result as a plain shift.
        initialOffset = 2 * screenWidth / 5;
        accumX = 0;
        // 16.16 fixed-point form of initialOffset
        accumY = initialOffset < 0 ? -(-initialOffset << 16) : initialOffset << 16;
        lastIndex = -1;
        playerNames = new String[8];
        bestTimeText = "";
        labelWidths = new int[8];
        unitNames = new String[8];
        textRect = new Rect(0, 0, 0, 0);
        startPoint = new int[2];
        targetPoint = new int[2];
        lastTargetPoint = new int[2];
        anchorPoint = new int[2];
        dragPoint = new int[2];
        lastDragPoint = new int[2];
        dragOrigin = new int[2];
        pendingDrag = new int[2];
        dragIndex = -1;
        dragging = false;
        // railEnergyA and railEnergyB share their first three entries and differ only in the
        // fourth.
        railEnergyA = new int[]{3276800, 2752512, 2752512, 1179648};
        railEnergyB = new int[]{3276800, 2752512, 2752512, 2359296};
        // cushionDamping repeats one value four times, while cushionSpeeds descends through four
        // different values.
        cushionDamping = new int[]{1310720, 1310720, 1310720, 1310720};
        cushionSpeeds = new int[]{2752512, 2359296, 2097152, 1835008};
        scratchVecA = new int[3];
        scratchVecB = new int[3];
        frameTable = new int[3];
        lightVector = new int[3];
        normalVector = new int[3];
        cubeCorners = new int[4][3];
        projectedEdges = new int[5][3];
        // Every value in lineIndicesA, lineIndicesB and lineIndicesC lies between 0 and 4, which
        // fits the five rows projectedEdges has.
        lineIndicesA = new short[]{0, 1, 2, 0, 2, 3, 2, 4, 3};
        lineIndicesB = new short[]{3, 0, 1, 2};
        lineIndicesC = new short[]{2, 4, 3};
        projectedFaces = new int[7][3];
        // Values here are 0, 1, 5 and 6, all below the seven rows allocated for projectedFaces.
        faceIndicesA = new short[]{0, 1, 5, 0, 6, 1};
        faceIndicesB = new short[]{6, 0, 1, 5};
        minBounce = FixedPoint.parse("0.3");
        // These two bound cubeHalfExtents. Taking the gap as about 0.6, the inner entries come to
        // roughly 0.3 + 0.42 = 0.72 and 0.3 + 0.59 = 0.89.
        maxBounce = FixedPoint.parse("0.9");
        // minBounce, then points at 0.7 and about 0.983 of the way to maxBounce, then maxBounce
        cubeHalfExtents = new int[]{minBounce,
                minBounce + (((maxBounce - minBounce ^ 0xb333) & 0x8000000) != 0 ? -(int) (-(maxBounce - minBounce) * 45875L >> 16)
                : (int) ((maxBounce - minBounce) * 45875L >> 16)),
                minBounce + (((maxBounce - minBounce ^ 0xfbbb) & 0x8000000) != 0 ? -(int) (-(maxBounce - minBounce) * 64443L >> 16)
                : (int) ((maxBounce - minBounce) * 64443L >> 16)), maxBounce};
        lightTemp = new int[3];
        cameraTemp = new int[3];
        segmentBuf = new int[2][3];
        // Two points mirrored across x = 0 at y = -railDepth and z = 0. On each side, x reaches
        // the half width minus the cushion width.
        backgroundLayer = new int[][]{{-TableGeometry.halfWidth + TableGeometry.cushionWidth, -TableGeometry.railDepth, 0},
                {TableGeometry.halfWidth - TableGeometry.cushionWidth, -TableGeometry.railDepth, 0}};
        linePoints = new int[2][4];
        pointDepth = new int[2];
        // pieceTransforms and pieceOrder both have 22 entries, while the next three arrays take
        // their size from Game.ballCount. Reading that field initializes Game here if it has not
        // been initialized yet.
        pieceTransforms = new int[22][4];
        pieceOrder = new int[22];
        vertexDepths = new int[Game.ballCount];
        vertexOrder = new int[Game.ballCount];
        ballPositions = new int[Game.ballCount][3];
        quadBuf = new int[4];
        crossBuf = new int[3];
        vecA = new int[3];
        vecB = new int[]{0, 0, 65536};
        int[] upVector = {0, 0, 65536};
        sideVector = new int[]{0, 65536};
        mirrorCoeffs = new int[]{46341, -46341};
        int[] axisVector = {65536, 0};
        vectorTemp = new int[3];
        hasError = true;
        boundsRect = new int[4];
        titleChanged = true;
        bottomSlide = true;
        slideOffset = 65536;
        messageMargin = 4;
    }

    /**
     * mode is never read, so the label depends on option alone. Options 0, 1 and 2 map to tokens
     * 21, 22 and 23; for example, getOptionLabel(5, 2) gives token 23. Any other option returns an
     * empty string.
     */
    public static String getOptionLabel(int mode, int option) {
        switch (option) {
        case 0: // '\0'
            // The empty strings add nothing; the StringBuffer only turns the token into a String.
            return new StringBuffer().append("").append(TableIds.getToken(21)).append("").toString();

        case 1: // '\001'
            return new StringBuffer().append("").append(TableIds.getToken(22)).append("").toString();

        case 2: // '\002'
            return new StringBuffer().append("").append(TableIds.getToken(23)).append("").toString();
        }
        return "";
    }

    /**
     * Indices 0 to 6 map to tokens 221 to 227, that is i plus 221. For example, 3 gives token 224,
     * and anything outside that range gives an empty string.
     */
    public static String getStatLabel(int i) {
        switch (i) {
        case 0: // '\0'
            return new StringBuffer().append("").append(TableIds.getToken(221)).append("").toString();

        case 1: // '\001'
            return new StringBuffer().append("").append(TableIds.getToken(222)).append("").toString();

        case 2: // '\002'
            return new StringBuffer().append("").append(TableIds.getToken(223)).append("").toString();

        case 3: // '\003'
            return new StringBuffer().append("").append(TableIds.getToken(224)).append("").toString();

        case 4: // '\004'
            return new StringBuffer().append("").append(TableIds.getToken(225)).append("").toString();

        case 5: // '\005'
            return new StringBuffer().append("").append(TableIds.getToken(226)).append("").toString();

        case 6: // '\006'
            return new StringBuffer().append("").append(TableIds.getToken(227)).append("").toString();
        }
        return "";
    }

    /**
     * Does nothing, so the static state is left exactly as it was while the screen is paused.
     */
    public final void onPause() {
    }

    public final void onShow() {
        // Both return to -1, the value currentIndex also starts with, so no earlier selection
        // carries over from a hide and show.
        currentIndex = -1;
        cameraIndex = -1;
        actionPanel.reset();
        // resetView and the font load share one try. If resetView throws, the font load is
        // skipped, the stack trace is printed, and onShow still goes on to the menu step.
        try {
            resetView();
            GameScreen.fontBuffer.load();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The main menu is refreshed and shown only while dialogOpen is set; otherwise onShow
        // leaves it alone.
        if (dialogOpen) {
            mainMenu.refresh();
            mainMenu.show();
        }
    }

    /**
     * Runs on hide. onShow calls resetView and the font load again on the next show, so each hide
     * and show pair goes through both.
     */
    public final void onHide()
    {
        releaseResources();
    }


}
