/*
 * Holds the constant tables and the mutable state of a game view: ten animals with three distance
 * columns each, sixteen rows of scenery layer data, on-screen buttons, key mappings, a three-row
 * letter keyboard, shop item counts, and positions for sliding panels and a dialog. Field
 * initializers and the single static block run in textual order at class load, so every static
 * field is filled before any instance field initializer reads one. For example, slotNames takes
 * its length from slotCount. Most state is static and so shared by every instance. Arrays of equal
 * length are indexed together.
 */
package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.gui.layout.LayoutContainer;

/**
 * Extending LayoutView makes this a layout view, and implementing ControlListener lets an instance
 * be registered for control events.
 */
public class GameScreen extends com.dorbeno.j2me.lib.gui.layout.LayoutView implements com.dorbeno.j2me.lib.gui.control.ControlListener {
    /**
     * The static block never assigns this, so it holds null after class load and is shared by
     * every instance.
     */
    public static GameSession session;
    GameEntity[] entities = null;
    /**
     * These six 15-slot arrays are parallel: entryX, entryY, entryText, entryColor, entryTimer and
     * entryState all describe entry i. Any loop over entries must stay below 15.
     */
    public int[] entryX = new int[15];
    public int[] entryY = new int[15];
    public String[] entryText = new String[15];
    public int[] entryColor = new int[15];
    private com.dorbeno.j2me.lib.util.Timer timer = null;
    private int speed = 1;
    /**
     * Computed before the static block runs, as four screen widths. A 240-pixel-wide screen gives
     * 960.
     */
    public static int worldWidth = com.dorbeno.j2me.lib.gfx.ScreenInfo.width * 4;
    /**
     * One screen height plus a margin that scaleY converts for the current screen size.
     */
    public static int worldHeight = com.dorbeno.j2me.lib.gfx.ScreenInfo.height + scaleY(80);
    public static final String[] levelBackgrounds;
    public static final String[] levelForegrounds;
    static String deerNearName;
    static String boarNearName;
    static String bearMidName;
    static String cougarMidName;
    private static String pendingText;
    private static String pendingSubText;
    // sprite names per animal, indexed by distance (near, mid, far)
    public static final String[][] animalSpriteNames;
    /**
     * Index i here matches row i of animalSpriteNames and animalDistanceWeights, and slot i of
     * animalPrices, animalDurations, killsPerAnimal, shotsPerAnimal and animalPictures. All of
     * these hold ten animals.
     */
    public static final String[] animalNames;
    /**
     * Indexed [animal][distance] like animalSpriteNames. Entries mix raw integers with
     * FixedPoint.parse results, so every value is in FixedPoint units.
     */
    public static final int[][] animalDistanceWeights;
    /**
     * One depth per distance column, increasing from near to far.
     */
    public static final int[] distanceDepths;
    /**
     * Sixteen rows, each with three inner arrays of differing lengths. Code walking a row must use
     * each inner array's own length rather than a shared count.
     */
    private static final int[][][] layerTypes;
    private static final int[][][] layerPositions;
    /**
     * Stored as short, so each value must stay within the 16-bit signed range.
     */
    public static short[] animalPrices;
    public static short[] animalDurations;
    public static int[][][] distanceTables;
    private static com.dorbeno.j2me.lib.gfx.Picture backdrop;
    public static com.dorbeno.j2me.lib.gfx.Picture backdropBuffer;
    public static com.dorbeno.j2me.lib.gfx.Animation cursorAnimation;
    public static int keyIndexUp;
    public static int keyIndexDown;
    public static int keyIndexLeft;
    public static int keyIndexRight;
    public static int keyIndexFire;
    public static int keyIndexZero;
    public static int keyIndexSoftRight;
    public static int keyIndexLeftAlt;
    public static int keyIndexRightAlt;
    public static com.dorbeno.j2me.lib.gfx.Bitmap[] keyIcons;
    public static int[] keyCodes;
    public static com.dorbeno.j2me.lib.gfx.Picture panelPicture;
    public static com.dorbeno.j2me.lib.gfx.Picture overlayPicture;
    public static com.dorbeno.j2me.lib.gui.FontRenderer largeFont;
    public static com.dorbeno.j2me.lib.gui.FontRenderer smallFont;
    // one picture per animal and distance
    private com.dorbeno.j2me.lib.gfx.Picture[][] animalPictures = new com.dorbeno.j2me.lib.gfx.Picture[10][3];
    /**
     * Seven slots, matching the seven entries of itemCounts and itemMaxCounts.
     */
    private static com.dorbeno.j2me.lib.gfx.Animation[] itemAnimations;
    public static com.dorbeno.j2me.lib.gfx.Animation gunAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation reloadAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation flashAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation smokeAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation bloodAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation dustAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation scopeAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation[] effectAnimations;
    public static com.dorbeno.j2me.lib.gui.layout.RowLayout menuLayout;
    public static com.dorbeno.j2me.lib.gui.layout.Panel mainPanel;
    public static com.dorbeno.j2me.lib.gui.layout.Panel[] sidePanels;
    public static com.dorbeno.j2me.lib.gui.layout.Panel[] infoPanels;
    private int viewX = 0;
    private int viewY = 0;
    private int viewTargetX = 0;
    private int viewTargetY = 0;
    private int viewSpeed = 0;
    private boolean viewMoving = false;
    /**
     * These blank finals have no initializer, so the static block must assign each exactly once or
     * the class will not compile.
     */
    private static final int SCALE_HALF;
    private static final int SCALE_THREE_QUARTERS;
    private static final int SCROLL_MARGIN;
    public static LayoutContainer activeContainer;
    public static LayoutContainer gameContainer;
    public static com.dorbeno.j2me.lib.gui.control.Button fireButton;
    public static com.dorbeno.j2me.lib.gui.control.Button reloadButton;
    public static com.dorbeno.j2me.lib.gui.control.Button zoomButton;
    public static com.dorbeno.j2me.lib.gui.control.Button leftButton;
    public static com.dorbeno.j2me.lib.gui.control.Button rightButton;
    public static com.dorbeno.j2me.lib.gui.control.Button upButton;
    public static com.dorbeno.j2me.lib.gui.control.Button downButton;
    public static LayoutContainer menuContainer;
    public static com.dorbeno.j2me.lib.gui.control.Button menuTitleButton;
    public static com.dorbeno.j2me.lib.gui.control.Button menuPlayButton;
    public static com.dorbeno.j2me.lib.gui.control.Button menuOptionsButton;
    public static com.dorbeno.j2me.lib.gui.control.Button menuQuitButton;
    public static int screenState;
    private static int previousState;
    private static boolean stateChanged;
    /**
     * Set to 5 in the static block, which sizes the level arrays and the per-instance slotNames
     * and slotValues.
     */
    public static int slotCount;
    public static byte[] levelData;
    public static byte[][] levelBytes;
    public static byte[][] levelFlags;
    public static short[][] levelPositionsX;
    public static short[][] levelPositionsY;
    public static short[] currentPositionsX;
    public static short[] currentPositionsY;
    public static byte[][] mapBytes;
    public static short[][] mapPositionsX;
    public static short[][] mapPositionsY;
    public static int levelIndex;
    public static int mapIndex;
    static int elapsedTime;
    static int tickDelay;
    static boolean paused;
    public static int cursorX;
    public static int cursorY;
    public static com.dorbeno.j2me.lib.gfx.Bitmap cursorBitmap;
    public static int score;
    private static int scoreDisplay;
    /**
     * -1 lies below every array index, so it marks that nothing is selected yet.
     */
    public int selectedIndex = -1;
    public static int targetX;
    public static int targetY;
    public static int targetDistance;
    public static boolean targetLocked;
    public static int shotCount;
    public static int hitCount;
    public static int killCount;
    public static int[] killsPerAnimal;
    private static boolean levelComplete;
    public static boolean levelFailed;
    static int[] shotsPerAnimal;
    private static int[][] layerOffsets;
    private static int[][] layerSpeeds;
    public static final int ZOOM_SCALE;
    private static int lastKey;
    private static boolean keyHeld;
    /**
     * shotX, shotY, shotTimer and shotType form three parallel slots, one per shot.
     */
    private static int[] shotX;
    private static int[] shotY;
    private static int[] shotTimer;
    private static int[] shotType;
    private int frameCounter = 0;
    static int[] layerScroll;
    boolean redraw = true;
    private boolean initialized = false;
    int tick;
    boolean ticking;
    public int offsetX = 0;
    public int offsetY = 0;
    static int[] distanceCounts;
    public static int money;
    public static int selectedItem;
    public static int selectedWeapon;
    public static int selectedLevel;
    public static int selectedAnimal;
    boolean shopOpen = false;
    public static int bonus;
    public static int totalBonus;
    public static String titleText;
    public static String messageText;
    static int marginX;
    static int marginY;
    StringBuffer inputBuffer = new StringBuffer("");
    String inputText = null;
    int inputLength;
    /**
     * Reads slotCount at construction. The static block has already set it to 5 by then, so each
     * instance gets five slots.
     */
    String[] slotNames = new String[GameScreen.slotCount];
    int[] slotValues = new int[GameScreen.slotCount];
    private int[] distanceTotals = new int[3];
    public int[] entryTimer = new int[15];
    private int[] entryState = new int[15];
    static int[] menuValues;
    static int[] optionValues;
    /**
     * hudX, hudY, hudWidth and hudHeight are parallel three-entry rectangles.
     */
    static int[] hudX;
    static int[] hudY;
    static int[] hudWidth;
    private static int[] hudHeight;
    /**
     * arrowX, arrowY and arrowState are parallel, with two entries each.
     */
    private static int[] arrowX;
    private static int[] arrowY;
    private static int arrowTimer;
    private static int[] arrowState;
    /**
     * fadeLevel and zoomLevel both start at 32768 and are stepped by FADE_STEP and ZOOM_STEP in
     * the same FixedPoint units.
     */
    private static int fadeLevel;
    private static int zoomLevel;
    private static final int FADE_STEP;
    private static final int ZOOM_STEP;
    // on-screen keyboard rows for name entry
    static final char[] lettersTop;
    static final char[] lettersMiddle;
    static final char[] lettersBottom;
    /**
     * Keyboard geometry is derived once from the screen size in the static block, so it does not
     * follow later screen changes.
     */
    static int cellWidth;
    static int cellHeight;
    static int keyboardX;
    static int keyboardY;
    static int nameX;
    static int nameY;
    static int keyboardWidth;
    static int keyboardMarginX;
    static int keyboardHeight;
    static int buttonsY;
    static int letterSpacing;
    static int rowSpacing;
    static int cursorColumn;
    static int cursorRow;
    static int nameLength;
    static int blinkTimer;
    static int entryMode;
    static int keyRepeat;
    static int keyTimer;
    static int scrollOffset;
    static int confirmState;
    public static String playerName;
    public static int nameCursor;
    public static int letterIndex;
    boolean showHelp = false;
    boolean showMap = false;
    com.dorbeno.j2me.lib.gfx.Bitmap[] hudBitmaps = new com.dorbeno.j2me.lib.gfx.Bitmap[31];
    /**
     * Starts at x equal to the screen width and y at minus the screen height, which is outside the
     * visible area to the right and above.
     */
    private int slideX = com.dorbeno.j2me.lib.gfx.ScreenInfo.width;
    private int slideY = 0 - com.dorbeno.j2me.lib.gfx.ScreenInfo.height;
    private int slideWidth = 32;
    private int slideHeight = 32;
    private int slideIdle = 0;
    /**
     * The four slide states are plain instance ints valued 0 to 3, and slideState compares against
     * them.
     */
    private int slideIn = 1;
    private int slideHold = 2;
    private int slideOut = 3;
    /**
     * Instance initializers run in order, so slideIdle is already 0 when this copies it.
     */
    private int slideState = slideIdle;
    private int slideTimer = 0;
    public String headerText;
    public String footerText;
    int pageIndex = 0;
    public static com.dorbeno.j2me.lib.gfx.Bitmap[] weaponBitmaps;
    /**
     * Parallel with itemMaxCounts: count i is bounded by maximum i.
     */
    public static short[] itemCounts;
    public static final short[] itemMaxCounts;
    public static int weaponIndex;
    public static int ammoIndex;
    /**
     * For a 240-pixel-wide screen, this gives 240 - 60 = 180.
     */
    private int dialogWidth = com.dorbeno.j2me.lib.gfx.ScreenInfo.width - com.dorbeno.j2me.lib.gfx.ScreenInfo.width / 4;
    private int dialogHeight = com.dorbeno.j2me.lib.gfx.ScreenInfo.height - com.dorbeno.j2me.lib.gfx.ScreenInfo.height / 3;
    private int dialogX = com.dorbeno.j2me.lib.gfx.ScreenInfo.width;
    /**
     * Relies on dialogHeight being initialized just above. For a 320-pixel-high screen,
     * dialogHeight is 320 - 106 = 214, so dialogY is 160 - 107 = 53. That centers the dialog
     * vertically, while dialogX starts at the right edge.
     */
    private int dialogY = com.dorbeno.j2me.lib.gfx.ScreenInfo.height / 2 - dialogHeight / 2;
    private boolean dialogVisible = false;
    private int dialogScroll = 0;
    private int dialogTimer = 0;
    private String dialogText = "";
    public static com.dorbeno.j2me.lib.gui.layout.Panel dialogPanel;
    public static com.dorbeno.j2me.lib.gfx.Animation yesAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation noAnimation;
    public static com.dorbeno.j2me.lib.gfx.Animation arrowAnimation;
    /**
     * Page size 8 with pageCount and pageOffset both at 0 until paging is set up.
     */
    private static int pageSize;
    public static int pageCount;
    public static int pageOffset;
    public static String[] tipTitles;
    public static String[] tipTexts;
    // decaying offsets for a screen shake
    private int[] shakeOffsets = {-10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0};
    /**
     * Position in shakeOffsets. The table ends in two zeros, so its last entries leave no shift.
     */
    private static int shakeIndex;

    static {
        int[] horizonHeights = {150, 148, 134, 114};
        int[] horizonScales = {com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.5"), com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.5"), com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.5"),
                com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.5")};
        // All four entries hold the same resource path, so indices 0 to 3 resolve to the same
        // resource.
        levelBackgrounds = new String[]{"/plains", "/plains", "/plains", "/plains"};
        levelForegrounds = new String[]{"/plains", "/plains", "/plains", "/plains"};
        String[] extraBackgrounds = {"/plains", "/plains", "/plains", "/plains"};
        String[] spareBackgrounds = {"/plains", "/plains", "/plains", "/plains"};
        // These four names are null when animalSpriteNames is built just below. The array copies
        // their values at that moment, so those slots stay null even if the fields are reassigned
        // later.
        deerNearName = null;
        boarNearName = null;
        bearMidName = null;
        cougarMidName = null;
        pendingText = "";
        pendingSubText = "";
        // Ten rows of three columns, following the near, mid, far order. A null entry means that
        // animal has no sprite name at that distance.
        animalSpriteNames = new String[][]{{deerNearName, "deermid", null}, {null, bearMidName, "bearfar"}, {null, "wolfmid", null},
                {null, cougarMidName, "cougarfar"}, {boarNearName, "boarmid", null}, {"duck", null, null}, {"deermid", null, null},
                {"pheasant", null, null}, {null, "eaglemid", null}, {deerNearName, "deermid", null}};
        animalNames = new String[]{"deer", "bear", "wolf", "cougar", "boar", "duck", "deer", "pheasant", "eagle", "stag"};
        String[] distanceNames = {"near", "mid", "far"};
        // Row 0, for example, gives the first two distances nonzero weights and the far distance
        // 0.
        animalDistanceWeights = new int[][]{{65536, 32768, 0}, {0, 32768, com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.25")}, {0, 32768, 0},
                {0, 32768, com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.25")}, {65536, 32768, 0}, {65536, 0, 0}, {32768, 0, 0},
                {65536, 0, 0}, {0, 32768, 0}, {65536, 32768, 0}};
        distanceDepths = new int[]{1048576, 2621440, 5242880};
        // Type values range 0 to 3. layerPositions has the same sixteen-by-three outer shape, but
        // its inner lengths do not always match.
        layerTypes = new int[][][]{{{1, 0, 1, 1}, {0, 3, 2, 3}, {0, 2, 0, 2}}, {{0, 0}, {0, 3, 1, 1, 1}, {0, 0, 1, 0}},
                {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}}, {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}},
                {{1, 0, 1, 1}, {0, 3, 2, 3, 1}, {0, 2, 0, 1, 2}}, {{0, 0, 0}, {0, 3, 1, 1}, {0, 0, 1, 0, 1}},
                {{0, 1}, {0, 3, 0}, {0, 0, 0, 1, 2}}, {{0, 1}, {0, 3, 0}, {0, 0, 0, 1, 2}},
                {{1, 0, 1, 1}, {0, 3, 2, 3}, {0, 2, 0, 2}}, {{0, 0}, {0, 3, 1, 1, 1}, {0, 0, 1, 0}},
                {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}}, {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}},
                {{1, 1, 1, 1}, {2, 0, 3, 1, 0}, {0, 2, 0, 2, 0, 3}}, {{1, 1, 1}, {0, 0, 1, 3}, {0, 2, 0, 2, 0, 1, 3}},
                {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}},
                {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}}};
        layerPositions = new int[][][]{{{30, 170, 270, 550}, {-30, 180, 300, 530, 600}, {20, 220, 300, 400, 500}},
                {{-10, 230, 440}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400, 500, 600}},
                {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
                {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
                {{30, 170, 270, 550}, {-30, 180, 300, 530, 600}, {20, 220, 300, 400, 500}},
                {{-10, 230, 440}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400, 500, 600}},
                {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
                {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
                {{30, 170, 270, 550}, {-30, 180, 300, 530, 600}, {20, 220, 300, 400, 500}},
                {{-10, 230, 440}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400, 500, 600}},
                {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
                {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
                {{30, 150, 360, 600}, {-10, 74, 180, 430, 600}, {20, 100, 220, 220, 350, 560}},
                {{-10, 160, 440}, {30, 320, 500, 600}, {20, 100, 220, 220, 350, 500, 560}},
                {{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}},
                {{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}}};
        // Prices and durations are both indexed by animal. Animal 0, for example, is priced 100
        // with duration 2000.
        animalPrices = new short[]{100, 200, 150, 200, 150, 250, 100, 50, 200, 150};
        animalDurations = new short[]{2000, 3000, 5000, 5000, 5000, 3000, 2000, 3000, 5000, 5000};
        // Three outer slots, one per distance. The inner tables are null until filled.
        distanceTables = new int[3][][];
        int[][][] emptyTables = {(int[][]) null, (int[][]) null, (int[][]) null, (int[][]) null};
        int[][][][][] emptyNestedTables = {(int[][][][]) null, (int[][][][]) null, (int[][][][]) null, (int[][][][]) null};
        int[][] emptyRows = {null, null, null, null};
        cursorAnimation = null;
        // These indices select entries of keyCodes and keyIcons, both nine long. keyIndexFire = 4,
        // for example, selects keyCodes[4] = 53. The left and right alternates, 7 and 8, map to
        // the same codes as indices 2 and 3.
        keyIndexUp = 0;
        keyIndexDown = 1;
        keyIndexLeft = 2;
        keyIndexRight = 3;
        keyIndexFire = 4;
        keyIndexZero = 5;
        keyIndexSoftRight = 6;
        keyIndexLeftAlt = 7;
        keyIndexRightAlt = 8;
        // One icon per key index, from 0 to 8.
        keyIcons = new com.dorbeno.j2me.lib.gfx.Bitmap[9];
        // key codes of '2', '8', '4', '6', '5', '0', the right soft key, '4' and '6'
        keyCodes = new int[]{50, 56, 52, 54, 53, 48, -7, 52, 54};
        smallFont = null;
        itemAnimations = new com.dorbeno.j2me.lib.gfx.Animation[7];
        effectAnimations = new com.dorbeno.j2me.lib.gfx.Animation[8];
        // The RowLayout is created at class load, ahead of any instance.
        menuLayout = new com.dorbeno.j2me.lib.gui.layout.RowLayout(5);
        mainPanel = new com.dorbeno.j2me.lib.gui.layout.Panel();
        sidePanels = new com.dorbeno.j2me.lib.gui.layout.Panel[2];
        infoPanels = new com.dorbeno.j2me.lib.gui.layout.Panel[3];
        SCALE_HALF = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.5");
        SCALE_THREE_QUARTERS = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.75");
        // Assigned here rather than at its declaration because it is a blank final. scaleY adapts
        // the margin to the screen size.
        SCROLL_MARGIN = scaleY(60);
        activeContainer = null;
        gameContainer = new LayoutContainer();
        // Every button is created once at class load and shared by all instances. Only fireButton
        // and menuTitleButton pass false to the constructor.
        fireButton = new com.dorbeno.j2me.lib.gui.control.Button(false);
        reloadButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        zoomButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        leftButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        rightButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        upButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        downButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        menuContainer = new LayoutContainer();
        menuTitleButton = new com.dorbeno.j2me.lib.gui.control.Button(false);
        menuPlayButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        menuOptionsButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        menuQuitButton = new com.dorbeno.j2me.lib.gui.control.Button(true);
        screenState = 0;
        previousState = 0;
        stateChanged = false;
        // Must be set before the four level arrays below, because they take their outer length
        // from it.
        slotCount = 5;
        levelData = null;
        levelBytes = new byte[slotCount][];
        levelFlags = new byte[slotCount][];
        levelPositionsX = new short[slotCount][];
        levelPositionsY = new short[slotCount][];
        currentPositionsX = null;
        currentPositionsY = null;
        // These use a literal 5 rather than slotCount, so changing slotCount does not resize the
        // map arrays.
        mapBytes = new byte[5][];
        mapPositionsX = new short[5][];
        mapPositionsY = new short[5][];
        levelIndex = 0;
        mapIndex = 0;
        elapsedTime = 0;
        // Initial delay between ticks. elapsedTime starts at 0 and paused at false.
        tickDelay = 500;
        paused = false;
        score = 0;
        scoreDisplay = 0;
        shotCount = 0;
        hitCount = 0;
        killCount = 0;
        // Ten counters each, one per animal index, all starting at 0.
        killsPerAnimal = new int[10];
        levelComplete = false;
        levelFailed = false;
        shotsPerAnimal = new int[10];
        // Four-by-four tables, sized to the four entries of layerScroll and levelBackgrounds.
        layerOffsets = new int[4][4];
        layerSpeeds = new int[4][4];
        ZOOM_SCALE = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.75");
        lastKey = -1;
        keyHeld = false;
        // Three shot slots.
        shotX = new int[3];
        shotY = new int[3];
        shotTimer = new int[3];
        shotType = new int[3];
        layerScroll = new int[4];
        distanceCounts = new int[3];
        money = 0;
        // Each selection starts at -1, the same no-selection value as selectedIndex.
        selectedItem = -1;
        selectedWeapon = -1;
        selectedLevel = -1;
        selectedAnimal = -1;
        totalBonus = 0;
        // Margins scaled to the screen, computed once at class load.
        marginX = scaleX(10);
        marginY = scaleY(10);
        menuValues = new int[5];
        optionValues = new int[6];
        hudX = new int[3];
        hudY = new int[3];
        hudWidth = new int[3];
        hudHeight = new int[3];
        arrowX = new int[2];
        arrowY = new int[2];
        arrowState = new int[2];
        // Same starting value as zoomLevel below, adjusted later by FADE_STEP.
        fadeLevel = 32768;
        zoomLevel = 32768;
        FADE_STEP = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.10");
        ZOOM_STEP = com.dorbeno.j2me.lib.sys.FixedPoint.parse("0.1");
        lettersTop = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J'};
        lettersMiddle = new char[]{'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T'};
        lettersBottom = new char[]{'U', 'V', 'W', 'X', 'Y', 'Z', ' ', '.', '<', '>'};
        // Shifting right by 4 divides by 16 and drops the remainder. A 240 by 320 screen gives
        // cells of 15 by 20, keyboardX of 150 and keyboardWidth of 180.
        cellWidth = com.dorbeno.j2me.lib.gfx.ScreenInfo.width >> 4;
        cellHeight = com.dorbeno.j2me.lib.gfx.ScreenInfo.height >> 4;
        keyboardX = cellWidth * 10;
        keyboardY = cellHeight * 2;
        nameX = cellWidth * 3;
        nameY = cellHeight * 2;
        keyboardWidth = cellWidth * 12;
        keyboardMarginX = cellWidth * 2;
        keyboardHeight = cellHeight * 4;
        buttonsY = cellHeight * 5;
        // Ten letters per row. With cellWidth 15, this gives (180 - 150) / 10 = 3 pixels between
        // letters. All three letter rows hold ten characters, so one spacing fits each row.
        letterSpacing = (keyboardWidth - lettersTop.length * cellWidth) / lettersTop.length;
        // Three letter rows. With cellHeight 20, this gives (80 - 60) / 3 = 6 after integer
        // division.
        rowSpacing = (keyboardHeight - 3 * cellHeight) / 3;
        cursorColumn = 0;
        cursorRow = 0;
        nameLength = 0;
        blinkTimer = 0;
        entryMode = 0;
        keyRepeat = 0;
        keyTimer = 0;
        scrollOffset = 0;
        confirmState = 0;
        playerName = "PLAYER";
        nameCursor = 0;
        // Copies the int value 0. Later changes to cursorColumn do not update letterIndex.
        letterIndex = cursorColumn;
        weaponBitmaps = new com.dorbeno.j2me.lib.gfx.Bitmap[3];
        String[] itemNames = {new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(276)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(278)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(281)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(282)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(279)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(283)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(280)).append("").toString()};
        String[] itemDescriptions = {new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(284)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(285)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(288)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(289)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(286)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(290)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(287)).append("").toString()};
        String[] itemDetails = {new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(295)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(296)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(299)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(300)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(297)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(301)).append("").toString(),
                new StringBuffer().append("").append(com.dorbeno.j2me.lib.util.TextTable.get(298)).append("").toString()};
        // All seven items start with none held.
        itemCounts = new short[]{0, 0, 0, 0, 0, 0, 0};
        // The first two items allow up to 5 each, and the other five allow 3.
        itemMaxCounts = new short[]{5, 5, 3, 3, 3, 3, 3};
        weaponIndex = 0;
        ammoIndex = 0;
        yesAnimation = null;
        noAnimation = null;
        arrowAnimation = null;
        pageSize = 8;
        pageCount = 0;
        pageOffset = 0;
        // Twelve tip slots each, all null until filled.
        tipTitles = new String[]{null, null, null, null, null, null, null, null, null, null, null, null};
        tipTexts = new String[]{null, null, null, null, null, null, null, null, null, null, null, null};
        // The shake starts from the first offset in shakeOffsets.
        shakeIndex = 0;
    }
}
