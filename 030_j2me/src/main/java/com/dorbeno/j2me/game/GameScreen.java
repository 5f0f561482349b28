/*
 * Runs the in-game screen of a hunting shooter. It loads level art and arcade spawn tables, places
 * animals and scenery at 16.16 fixed-point depths (65536 is 1.0), moves an aim point with inertia,
 * tests shots against scenery bit masks and animal body parts, and draws the scene back to front
 * with HUD, menus and message panels. update() drives a state machine on gameState.state (1 weapon
 * choice, 2 play with countdown and firing, 3 results, 4 confirmation message), while menuState
 * sends input to the pause lists; paint() draws the same states. Most fields are static and shared
 * with GameLogic, GameApp and TitleScreen, and world points reach the screen through projectPoint
 * and the matrices that setCamera builds. The constructor must run loadCameras before setCamera,
 * and onEnterLevel loads the level before loadAnimalSprites builds one AnimalSprite per model
 * animal.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Painter;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Serves both as the game widget and as the MenuListener of its own pause and options lists, so
 * selections in those lists come back through onMenuButton.
 */
public class GameScreen extends com.dorbeno.j2me.lib.gui.layout.Widget implements com.dorbeno.j2me.lib.gui.control.MenuListener {

    /**
     * Shared game model, created in the constructor; the static draw and message helpers read it,
     * so they must not run before a GameScreen exists.
     */
    public static GameLogic gameState;
    /**
     * One sprite per model animal, indexed like gameState.kinds and gameState.positions;
     * loadAnimalSprites rebuilds it, and reloadSprites and updateAnimalRange rebind its banks.
     */
    AnimalSprite[] sprites = null;
    /**
     * Per-animal animation speed factor in 16.16. loadAnimalSprites sets 1.0, and update
     * multiplies deltaTime by it before animating, so 0.5 would play at half rate.
     */
    public int[] ammoLevels = new int[15];
    /**
     * Last frame returned by each animal sprite's animate call.
     */
    public int[] animFrames = new int[15];
    /**
     * Score popup text per animal slot, set by onAnimalHit and blanked by onEnterLevel;
     * popupTimers starts each popup at 1.0.
     */
    public String[] popupTexts = new String[15];
    public int[] popupTimers = new int[15];

    /**
     * Bit mask of opaque scenery pixels read by loadCollisionMask. hitAnimal looks up bits in it,
     * and any exception there counts as a miss.
     */
    private com.dorbeno.j2me.lib.util.BitMask collisionMask = null;
    /**
     * Downsampling step of the mask: each bit covers a maskStride by maskStride block of atlas
     * pixels, so stride 2 quarters the mask size.
     */
    private int maskStride = 1;
    /**
     * Virtual width the foreground scrolls across. paint maps cameraX 0..1 onto 0 to panelWidth
     * minus screen width, so the foreground pans farther than the background.
     */
    public static int panelWidth = com.dorbeno.j2me.lib.gfx.Display.screenWidth * 4;
    /**
     * Foreground base row, 80 scaled units below the screen. horizonY minus screenHeight is the
     * vertical parallax range that projectPoint, loadLevelData, drawBackground and paint all scale
     * by the vertical aim.
     */
    public static int horizonY = com.dorbeno.j2me.lib.gfx.Display.screenHeight + toHeightUnits(80);
    /**
     * Per art set height in design units, subtracted when drawBackground places the top of the sky
     * gradient.
     */
    private static final int[] levelY = {
            150, 148, 134, 114
    };

    static {
        int[] halves = {FixedMath.parse("0.5"), FixedMath.parse("0.5"), FixedMath.parse("0.5"), FixedMath.parse("0.5")};
    }

    /**
     * Per art set resource prefix; loadLevelData appends ".is" for the level sprite bank and
     * "_00.bin" for the collision mask.
     */
    public static final String[] terrainNames = {
            "/plains", "/plains", "/plains", "/plains"
    };
    static String bonusItemName = null;
    private static String messageTop = "";
    private static String messageBottom = "";
    // sprite file names per animal kind and range (near, mid, far)
    public static final String[][] animalNames = {
            {bonusItemName, "deermid", null},
            {null, null, null},
            {null, null, null},
            {null, null, null},
            {null, null, null},
            {"duck", null, null},
            {"deermid", null, null},
            {null, null, null},
            {null, null, null},
            {bonusItemName, "deermid", null}
    };
    /**
     * Kind names passed to AnimalSprite.init when the first sprite of a kind is built; the index
     * is the kind value stored in gameState.kinds.
     */
    public static final String[] animalTypes = {
            "deer", "bear", "wolf", "cougar", "boar", "duck", "deer", "pheasant", "eagle", "stag"
    };

    static {
        String[] rangeNames = {"near", "mid", "far"};
    }

    /**
     * Per kind and range scale handed to AnimalSprite.setScale: 1.0 (65536) in one range and 0 in
     * the other two. For example kind 5 is scaled 1.0 only in range 0, kind 1 only in range 2.
     */
    public static final int[][] weaponDamage = {
            {0, 65536, 0},
            {0, 0, 65536},
            {0, 65536, 0},
            {0, 0, 65536},
            {0, 65536, 0},
            {65536, 0, 0},
            {65536, 0, 0},
            {65536, 0, 0},
            {0, 65536, 0},
            {0, 65536, 0}
    };
    // depth limits of the near, mid and far ranges in 16.16 fixed point
    public static final int[] rangeThresholds = {
            1048576, 2621440, 5242880
    };
    // scenery frame per level, range and slot
    private static final int[][][] hitboxIndices = {
            {{1, 0, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}},
            {{0, 0}, {1, 1, 0, 0, 0}, {1, 1, 0, 1}},
            {{0, 1}, {1, 1, 1}, {1, 1, 1, 1}},
            {{0, 1}, {1, 1, 1}, {1, 1, 1, 1}},
            {{1, 0, 1, 1}, {1, 1, 1, 1, 0}, {1, 1, 1, 0, 1}},
            {{0, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 1, 0}},
            {{0, 1}, {1, 1, 1}, {1, 1, 1, 0, 1}},
            {{0, 1}, {1, 1, 1}, {1, 1, 1, 0, 1}},
            {{1, 1, 1}, {0, 2, 0, 2, 0, 2}, {0, 2, 0, 2, 0}},
            {{1, 1, 1}, {0, 2, 0, 2, 0, 2}, {0, 2, 0, 2, 0}},
            {{1, 1, 1}, {0, 2, 0, 2, 0, 2}, {0, 2, 0, 2, 0}},
            {{1, 1, 1}, {0, 2, 0, 2, 0, 2}, {0, 2, 0, 2, 0}},
            {{1, 1, 1, 1}, {2, 0, 3, 1, 0}, {0, 2, 0, 2, 0, 3}},
            {{1, 1, 1}, {0, 0, 1, 3}, {0, 2, 0, 2, 0, 1, 3}},
            {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}},
            {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}}
    };
    // horizontal scenery positions per level, range and slot
    private static final int[][][] hitboxOffsets = {
            {{30, 170, 270, 550}, {-30, 180, 300, 530}, {20, 220, 300, 400}},
            {{-10, 230}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400}},
            {{160, 440}, {50, 200, 600}, {20, 220, 300, 320}},
            {{160, 440}, {50, 200, 600}, {20, 220, 300, 320}},
            {{30, 170, 270, 550}, {-30, 180, 300, 530, 600}, {20, 220, 300, 400, 500}},
            {{-10, 230, 440}, {-30, 64, 280, 530}, {20, 220, 300, 400, 500}},
            {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
            {{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
            {{-10, 160, 440}, {-30, 151, 250, 420, 500, 600}, {20, 135, 220, 450, 620}},
            {{-10, 160, 440}, {-30, 151, 250, 420, 500, 600}, {20, 135, 220, 450, 620}},
            {{-10, 160, 440}, {-30, 151, 250, 420, 500, 600}, {20, 135, 220, 450, 620}},
            {{-10, 160, 440}, {-30, 151, 250, 420, 500, 600}, {20, 135, 220, 450, 620}},
            {{30, 150, 360, 600}, {-10, 74, 180, 430, 600}, {20, 100, 220, 220, 350, 560}},
            {{-10, 160, 440}, {30, 320, 500, 600}, {20, 100, 220, 220, 350, 500, 560}},
            {{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}},
            {{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}}
    };
    /**
     * Points per kind added in onAnimalHit, multiplied by the model's combo multiplier: kind 5
     * with multiplier 2 adds 500.
     */
    public static short[] pointValues = new short[]{100, 100, 150, 180, 80, 250, 100, 200, 250, 100};
    /**
     * Scenery anchors per range, each {x, depth, 0, 0} in 16.16, built by loadLevelData; a null
     * range has no scenery to draw or hit.
     */
    public static int[][][] hitRegions = new int[3][][];
    /**
     * Per art set and range, the scenery frames that carry extra icons; only art set 2 has
     * entries, frames 0 and 2 in ranges 1 and 2.
     */
    private static int[][][] tileOffsets = new int[][][]{null, null, {null, {0, 2}, {0, 2}}, null};
    /**
     * Per art set, range and frame, icon spots as {x, y} pairs in design units from the frame's
     * top-left corner; drawAnimalOverlays skips frames whose list is null.
     */
    private static int[][][][][] overlayRects = new int[][][][][]{
            null,
            null,
            {null,
                    {{{39, 4}, {160, -20}}, null, null, {{60, 30}}},
                    {{{0, 78}, {80, -20}}, null, null, {{-20, 30}}}
            },
            null
    };
    /**
     * Per art set and range, the frame index drawn as the icon at each overlay spot; art set 2
     * uses frame 3 in ranges 1 and 2.
     */
    private static int[][] overlayIcons = new int[][]{null, null, {-1, 3, 3}, null};
    private static com.dorbeno.j2me.lib.gfx.SpriteBank levelSprite;
    public static com.dorbeno.j2me.lib.gfx.SpriteBank gameSprite;
    public static com.dorbeno.j2me.lib.gfx.SpriteBank menubarSprite;
    public static com.dorbeno.j2me.lib.gui.BitmapFont titleFont;
    public static com.dorbeno.j2me.lib.gui.BitmapFont textFont = null;
    /**
     * Sprite banks by kind (0..9) and range (0 near, 1 mid, 2 far). Kinds 0 and 9 share banks and
     * kind 6's near slot reuses kind 0's mid bank, as set up by loadTerrainSprites.
     */
    private com.dorbeno.j2me.lib.gfx.SpriteBank[][] animalSprites = new com.dorbeno.j2me.lib.gfx.SpriteBank[10][3];
    /**
     * Image slots: 1 background, 2 ground, 3 far scenery, 4 mid scenery, 5 near scenery, 6
     * foreground. Slot 0 is only ever cleared.
     */
    private static com.dorbeno.j2me.lib.gfx.FrameSet[] layerImages = new com.dorbeno.j2me.lib.gfx.FrameSet[7];
    public static com.dorbeno.j2me.lib.gfx.FrameSet gunImage;
    public static com.dorbeno.j2me.lib.gfx.FrameSet crosshairImage;
    public static com.dorbeno.j2me.lib.gfx.FrameSet gameIcon;
    public static com.dorbeno.j2me.lib.gfx.FrameSet pauseIcon;
    /**
     * Five-row grid that holds the high-score and game-over panels; layoutHud, layoutGameOver and
     * showWeaponPicker each rewrite all five rows before use.
     */
    public static com.dorbeno.j2me.lib.gui.layout.GridLayout gameLayout = new com.dorbeno.j2me.lib.gui.layout.GridLayout(5);
    /**
     * Main text panel of the grid, placed in cell (1, 0) by both layout helpers.
     */
    public static com.dorbeno.j2me.lib.gui.layout.TextPanel hudPanel = new com.dorbeno.j2me.lib.gui.layout.TextPanel();
    public static com.dorbeno.j2me.lib.gui.layout.TextPanel[] scoreColumns = new com.dorbeno.j2me.lib.gui.layout.TextPanel[2];
    /**
     * Game-over columns: 0 collects scores, 1 collects names with the "> <" marker around the new
     * entry, 2 is only cleared and laid out.
     */
    public static com.dorbeno.j2me.lib.gui.layout.TextPanel[] gameOverColumns = new com.dorbeno.j2me.lib.gui.layout.TextPanel[3];
    /**
     * Idle gun bob phase in 16.16, advanced by deltaTime in updateCamera and wrapped by the
     * 0x3ffff mask, so it cycles through 0..4.0.
     */
    private int sweepPhase = 0;
    /**
     * Last vertical gun offset in pixels computed by drawGunSprite.
     */
    private int bobOffset = 0;
    /**
     * Crosshair sway phase, advanced by deltaTime on every updateAim.
     */
    private int bobPhase = 0;
    /**
     * Current sway amplitude factor; updateAim moves it toward aimTarget at 1.0 per unit of
     * deltaTime and never overshoots.
     */
    private int aimBlend = 0;
    /**
     * Sway factor being approached: the model's firing sway while snapAim is set, its resting sway
     * otherwise.
     */
    private int aimTarget = 0;
    /**
     * Set by fireShot so the next sway uses the firing amount; updateAim clears it once aimBlend
     * has reached that amount.
     */
    private boolean snapAim = false;
    /**
     * Vertical aim fraction (0.5) beyond which drawGunSprite starts lowering the gun.
     */
    private static final int horizonLimit = FixedMath.parse("0.5");
    /**
     * Upper clamp for vertical aim, so cameraDelta[1] stays within 0..0.75 and getCameraShift tops
     * out at exactly 1.0.
     */
    private static final int horizonMax = FixedMath.parse("0.75");
    /**
     * Largest extra gun drop in pixels, reached when vertical aim is at horizonMax.
     */
    private static final int bobScale = toHeightUnits(60);
    /**
     * Menu list shown while menuState is 1; set by openMenu and used by paint and handleMenuKey.
     */
    public static com.dorbeno.j2me.lib.gui.layout.MenuList pauseMenu = null;
    public static com.dorbeno.j2me.lib.gui.layout.MenuList pauseLayout = new com.dorbeno.j2me.lib.gui.layout.MenuList();
    public static com.dorbeno.j2me.lib.gui.control.MenuItem pauseTitle = new com.dorbeno.j2me.lib.gui.control.MenuItem(false);
    public static com.dorbeno.j2me.lib.gui.control.MenuItem resumeButton = new com.dorbeno.j2me.lib.gui.control.MenuItem(true);
    public static com.dorbeno.j2me.lib.gui.control.MenuItem optionsButton = new com.dorbeno.j2me.lib.gui.control.MenuItem(true);
    public static com.dorbeno.j2me.lib.gui.control.MenuItem mainMenuButton = new com.dorbeno.j2me.lib.gui.control.MenuItem(true);
    public static com.dorbeno.j2me.lib.gui.control.MenuItem cheatButton = new com.dorbeno.j2me.lib.gui.control.MenuItem(true);
    public static com.dorbeno.j2me.lib.gui.layout.MenuList optionsMenu = new com.dorbeno.j2me.lib.gui.layout.MenuList();
    public static com.dorbeno.j2me.lib.gui.control.MenuItem optionsTitle = new com.dorbeno.j2me.lib.gui.control.MenuItem(false);
    public static com.dorbeno.j2me.lib.gui.control.MenuItem optionsResume = new com.dorbeno.j2me.lib.gui.control.MenuItem(true);
    /**
     * 0 means no overlay menu, 1 the pause or options list is open, 3 is entered through
     * confirmMenuSelect state 4. The draw helpers also skip value 2 like value 1.
     */
    public static int menuState = 0;
    /**
     * Time spent with a menu open, capped at 0.25 (16384) in update.
     */
    private static int wobbleTimer = 0;
    /**
     * True when the state 4 message waits for a yes or no answer instead of a single press;
     * showMessage sets it.
     */
    private static boolean confirmPending = false;

    /**
     * Number of kill-type counters shown. It starts at 5 and onEnterLevel lowers it to 3, matching
     * the three KillType rows loadArcadeData fills.
     */
    public static int popupCount = 5;
    /**
     * Arcade tables read by loadArcadeData, indexed by location; the two-dimensional ones are
     * indexed [digit in the key minus one][location].
     */
    public static byte[] locationData = null;
    public static byte[][] killTypeData = new byte[popupCount][];
    public static byte[][] dontKillData = new byte[popupCount][];
    public static short[][] penaltyData = new short[popupCount][];
    public static short[][] clipsPerKillData = new short[popupCount][];
    public static short[] timeSecsData = null;
    public static short[] populationTotal = null;
    /**
     * Spawn tables from arcadepopulation.bin, five slots by location: the kind (10 marks an empty
     * slot), the chance out of 100, and the guaranteed minimum count.
     */
    public static byte[][] populationTypes = new byte[5][];
    public static short[][] populationChances = new short[5][];
    public static short[][] populationMins = new short[5][];
    /**
     * 0 is normal play with animals drawn; 1 builds no scenery regions and holds the camera x at
     * the centre; 2 hides the scenery frames isExcludedHit lists. Animals are drawn only in phase
     * 0.
     */
    public static int levelPhase = 0;
    /**
     * Blink clock in milliseconds; blinkOn flips every blinkPeriod and gates the press prompt and
     * the low-time countdown.
     */
    static int blinkTimer = 0;
    static int blinkPeriod = 500;
    static boolean blinkOn = false;
    public static int screenWidth;
    public static int screenHeight;
    public static com.dorbeno.j2me.lib.gfx.Rect fontSet;
    public static int hudTopY = 0;
    private static int hudPadding = 0;
    /**
     * Art set index from difficultyFromLevel (0..3). It starts at -1, and reloadSprites raises it
     * to 0 before any per-art lookups.
     */
    public int levelIndex = -1;
    /**
     * Round time left in milliseconds, counted down by frameDelta during play and shown as m:ss by
     * drawTimer.
     */
    public static int timeRemaining;
    /**
     * Arcade location chosen per round; it selects the column of every arcade table.
     */
    public static int randomLocation = 0;
    /**
     * Round score; onEnterLevel and loadLevel zero it, onAnimalHit and the cheat button raise it.
     */
    public static int score = 0;
    /**
     * Kill tallies, total and per kind; loadLevel clears them only in mode 0.
     */
    public static int killCount = 0;
    public static int[] killsPerAnimal = new int[10];
    /**
     * Widest weapon name in pixels, used by drawWeaponPicker to widen its box.
     */
    int maxLabelWidth = 0;
    /**
     * When the mode is not 0, loadLevel resets the gun only if this is set, and then clears it.
     */
    public static boolean needsReload = false;
    /**
     * Shared result buffer of tallyHits, one count per kind 0..9; each call overwrites what the
     * previous call returned.
     */
    static int[] typeCounts = new int[10];
    /**
     * View matrix from setCamera; transformB holds the projection matrix, and both are passed to
     * Projection.combine.
     */
    private static int[][] transformA = new int[4][4];
    private static int[][] transformB = new int[4][4];
    public static final int perspectiveScale = FixedMath.parse("0.75");
    /**
     * Camera used by setCamera and by computeDepth to read the field of view; it is -1 until the
     * constructor calls setCamera(0).
     */
    private static int cameraIndex = -1;
    /**
     * Set by updateCamera when the horizontal aim may have moved; paint then rebuilds the camera
     * and clears it.
     */
    private static boolean cameraDirty = false;
    private static int[] cameraRotation = new int[3];
    private static int[] cameraEye = new int[3];
    private static int[] cameraPosition = new int[3];
    private static int[] cameraTarget = new int[3];
    private int savedDifficulty = 0;
    /**
     * Raw 16.16 output of Projection.project, reused by every projectPoint call.
     */
    static int[] projectedPoint = new int[4];
    boolean showHud = true;
    /**
     * Elapsed milliseconds subtracted from timeRemaining on each play update.
     */
    public static int frameDelta;
    static int[] aimVector = new int[3];
    /**
     * Outputs of the last hitTest: result code, index of the hit scenery region or animal, and the
     * range it was found in (hitWeaponIndex).
     */
    public static int hitResult = -1;
    public static int hitIndex = -1;
    public static int hitWeaponIndex = -1;
    /**
     * Part index of the last animal hit, or 999 when the point fell on a sub-part of the kind's
     * vital part.
     */
    public static int lastHitScore = -1;
    /**
     * Set when the box of kind 5, 7 or 8 was hit, so hitTest lets that hit replace scenery in the
     * same range.
     */
    boolean criticalHit = false;
    /**
     * Baseline row of the press prompt; drawPromptAt overwrites it for the weapon picker and later
     * prompts keep that row.
     */
    public static int promptY;
    /**
     * Time left for the two-line message in units of deltaTime; setMessage sets 2.0 and
     * updateMessageTimer counts it down.
     */
    public static int messageTimer = 0;
    public static String pendingText;
    public static String pendingTitle;
    /**
     * Top-left of the countdown text, scaled from 10 design units.
     */
    static int labelX = toGameUnits(10);
    static int labelY = toHeightUnits(10);
    /**
     * "SCORE: n" text and its right-aligned x, rebuilt by updatePopups; null outside mode 0.
     */
    String scoreText = null;
    int scoreTextX;
    /**
     * Kill counter text per shown kill type and its width including a 4-unit margin.
     */
    String[] popupLabels = new String[GameScreen.popupCount];
    int[] popupLabelWidths = new int[GameScreen.popupCount];
    /**
     * Scratch pixel point written by projectPoint during hit testing, sorting and drawing.
     */
    private int[] cursorPoint = new int[3];
    /**
     * Animal indices ordered by projected z; slots past animalCount keep their own index.
     */
    public int[] drawOrder = new int[15];
    private int[] depthKeys = new int[15];
    /**
     * Screen heights of the five ground bands; layerBreaks holds the six depths bounding them.
     */
    static int[] layerHeights = new int[5];
    static int[] layerBreaks = new int[6];
    /**
     * Scratch vectors for layerOffset and layerOffsetsSet; they are overwritten on every call.
     */
    static int[] scratchA = new int[3];
    static int[] scratchB = new int[3];
    static int[] scratchPoint = new int[3];
    private static int[] screenPoint = new int[3];
    // aim position on screen, 0..1 in 16.16 fixed point
    private static int[] cameraDelta = new int[2];
    /**
     * Aim velocity in screen fractions per unit of deltaTime, limited by the weapon's top speed.
     */
    private static int[] cameraVelocity = new int[2];
    /**
     * How long any direction key has been held; it drops to 0 on release.
     */
    private static int panTimer;
    /**
     * Aim point plus sway; the crosshair, gun and shots all use this rather than cameraDelta.
     */
    private static int[] cameraFocus = new int[2];
    /**
     * Camera pan in 0..1 with 0.5 the centre. cameraX drives setCamera and the background and
     * foreground scroll; cameraY drives getCameraShift.
     */
    private static int cameraX = 32768;
    private static int cameraY = 32768;
    /**
     * Taps shorter than 0.1 that start from near rest get one-eighth acceleration in updateCamera,
     * for fine aiming.
     */
    private static final int panThreshold = FixedMath.parse("0.10");
    private static final int panEpsilon = FixedMath.parse("0.1");
    /**
     * Margins from the bottom-right corner for the pause icon.
     */
    static final int rightMargin = toGameUnits(5);
    static final int bottomMargin = toGameUnits(5);
    private int messageWidthUnitsValue = com.dorbeno.j2me.lib.gfx.Display.screenHeight - com.dorbeno.j2me.lib.gfx.Display.screenHeight / 3;
    private int startupFrames = 0;
    public static com.dorbeno.j2me.lib.gui.layout.TextPanel messagePanel;
    public static com.dorbeno.j2me.lib.gfx.FrameSet promptImage = null;
    public static com.dorbeno.j2me.lib.gfx.FrameSet menubarImage = null;
    /**
     * Design-unit margin on each side of the message panel.
     */
    private static int messageWidthUnits = 8;
    /**
     * Vertical jitter added per drawn frame by drawMessages; the values shrink to 0 so a new
     * message shakes and then settles.
     */
    private int[] messageOffsets;
    /**
     * Position in messageOffsets; updateMessageTimer resets it to 0 when a message expires.
     */
    private static int messageIndex = 0;

    /**
     * True while any overlay menu is up; update then skips input for play and the model's update.
     */
    public static final boolean isMenuActive() {
        return menuState != 0;
    }

    /**
     * Converts design units to screen pixels; margins, label positions and offsets in this class
     * use these two helpers.
     */
    public static final int toGameUnits(int value) {
        return com.dorbeno.j2me.lib.gfx.Display.toScreenX(value);
    }

    public static final int toHeightUnits(int value) {
        return com.dorbeno.j2me.lib.gfx.Display.toScreenY(value);
    }

    public final void layout() {
    }

    /**
     * Runs when the screen becomes active: drops the title screen's pending screen, reloads art
     * that onExit released, and relays out the pause list if the game was left while paused.
     */
    public final void onEnter() {
        ((com.dorbeno.j2me.lib.gui.layout.MenuScreen) TitleScreen.instance).pendingScreen = null;
        this.reloadSprites();
        if (menuState == 1) {
            pauseLayout.reset();
            pauseLayout.layout();
        }
        Application.log("After gameScreen open");
    }

    /**
     * Frees level, menubar and animal art and lets the title screen restore itself; onEnter
     * reloads what was freed.
     */
    public final void onExit() {
        releaseSprites();
        TitleScreen.instance.restoreScreen();
    }

    /**
     * Captures screen size and fonts, creates the game model, loads the game and menubar banks,
     * sizes the HUD panels, loads cameras and menus and reads the arcade tables. MenuScreen's
     * fonts must already exist, and loadCameras must precede setCamera(0), which reads
     * Projection.cameras[0].
     */
    public GameScreen() {
        new com.dorbeno.j2me.lib.gui.layout.TextPanel();
        this.messageOffsets = new int[]{-10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0};
        screenWidth = com.dorbeno.j2me.lib.gfx.Display.screenWidth;
        GameScreen.screenHeight = com.dorbeno.j2me.lib.gfx.Display.screenHeight;
        fontSet = com.dorbeno.j2me.lib.gfx.Display.fontSet;
        Application.keepAlive();
        gameState = new GameLogic();
        Application.keepAlive();
        this.measureLabels();
        gameSprite = new com.dorbeno.j2me.lib.gfx.SpriteBank("/game.is", false);
        menubarSprite = new com.dorbeno.j2me.lib.gfx.SpriteBank("/menubar.is", false);
        titleFont = com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont;
        textFont = com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont;
        gameIcon = gameSprite.getSet("gameicon");
        pauseIcon = gameSprite.getSet("pausemenu");
        gameSprite.getSet("WeaponIcon");
        // The prompt sits one text line above the bottom; the grid and HUD span from one line
        // below the top down to the prompt.
        promptY = GameScreen.screenHeight - textFont.getHeight();
        hudPanel.mode = 3;
        gameLayout.bounds.y = textFont.getHeight();
        hudPanel.bounds.y = textFont.getHeight();
        gameLayout.bounds.height = (short) (promptY - hudPanel.bounds.y);
        hudPanel.bounds.height = (short) (promptY - hudPanel.bounds.y);
        // The grid starts one thirty-second in and spans 31/32 of the width: on a 240-pixel screen
        // x is 7 and width 232.
        gameLayout.bounds.x = (short) (screenWidth / 32);
        hudPanel.bounds.x = (short) (screenWidth / 32);
        gameLayout.bounds.width = (short) (screenWidth * 31 / 32);
        hudPanel.bounds.width = (short) (screenWidth * 31 / 32);
        menubarImage = menubarSprite.getSet("menubar");
        // hudTopY becomes the minimum message panel height: one text line plus padding above and
        // below, plus the prompt image height when that image is set.
        hudPadding = toHeightUnits(8);
        if (promptImage != null) {
            hudTopY = promptImage.frameHeight(0) + com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont.getHeight() + hudPadding * 2;
        } else {
            hudTopY = com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont.getHeight() + hudPadding * 2;
        }
        messagePanel = new com.dorbeno.j2me.lib.gui.layout.TextPanel();
        messagePanel.mode = 3;
        messagePanel.bounds.width = (short) toGameUnits(160);
        // The score and game-over column panels are created empty and filled later by
        // showGameOver.
        for (int i = 0; i < 2; i++) {
            scoreColumns[i] = new com.dorbeno.j2me.lib.gui.layout.TextPanel();
        }
        for (int i = 0; i < 3; i++) {
            gameOverColumns[i] = new com.dorbeno.j2me.lib.gui.layout.TextPanel();
        }
        this.loadCameras();
        setCamera(0);
        this.buildMenus();
        this.loadArcadeData();
    }

    /**
     * Finds the widest of the four weapon names in the text font; drawWeaponPicker grows its box
     * to fit it.
     */
    public final void measureLabels() {
        maxLabelWidth = 0;
        for (int i = 0; i < 4; i++) {
            short labelWidth;
            if ((labelWidth = com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont.stringWidth(GameLogic.weaponName(i))) > maxLabelWidth) {
                maxLabelWidth = labelWidth;
            }
        }
    }

    /**
     * Reads two keyed tables: each row key fills one static array, the digit in the key picking
     * the slot, so KillType1 lands in index 0 and Min5 in index 4. Unknown keys are ignored. A
     * missing row leaves its slot null, and tallyHits or getKillType would throw when they index
     * it, so the files must contain every row read later.
     */
    private void loadArcadeData() {
        Vector vector = new Vector();
        // TableReader fills vector with one row per returned key, in the same order, which is why
        // the key index i selects the row.
        String[] keys = com.dorbeno.j2me.lib.util.TableReader.readKeys("/arcademode.bin", vector);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].compareTo("Location") == 0) {
                locationData = com.dorbeno.j2me.lib.util.TableReader.getBytes(vector, i);
                if (locationData == null) {
                }
            } else if (keys[i].compareTo("TimeSecs") == 0) {
                timeSecsData = com.dorbeno.j2me.lib.util.TableReader.getShorts(vector, i);
                if (timeSecsData == null) {
                }
            } else if (keys[i].compareTo("KillType1") == 0) {
                killTypeData[0] = com.dorbeno.j2me.lib.util.TableReader.getBytes(vector, i);
                if (killTypeData[0] == null) {
                }
            } else if (keys[i].compareTo("KillType2") == 0) {
                killTypeData[1] = com.dorbeno.j2me.lib.util.TableReader.getBytes(vector, i);
                if (killTypeData[1] == null) {
                }
            } else if (keys[i].compareTo("KillType3") == 0) {
                killTypeData[2] = com.dorbeno.j2me.lib.util.TableReader.getBytes(vector, i);
                if (killTypeData[2] == null) {
                }
            } else if (keys[i].compareTo("ClipsPerKill1") == 0) {
                clipsPerKillData[0] = com.dorbeno.j2me.lib.util.TableReader.getShorts(vector, i);
                if (clipsPerKillData[0] == null) {
                }
            } else if (keys[i].compareTo("ClipsPerKill2") == 0) {
                clipsPerKillData[1] = com.dorbeno.j2me.lib.util.TableReader.getShorts(vector, i);
                if (clipsPerKillData[1] == null) {
                }
            } else if (keys[i].compareTo("ClipsPerKill3") == 0) {
                clipsPerKillData[2] = com.dorbeno.j2me.lib.util.TableReader.getShorts(vector, i);
                if (clipsPerKillData[2] == null) {
                }
            } else if (keys[i].compareTo("DontKillType1") == 0) {
                dontKillData[0] = com.dorbeno.j2me.lib.util.TableReader.getBytes(vector, i);
                if (dontKillData[0] == null) {
                }
            } else if (keys[i].compareTo("DontKillType2") == 0) {
                dontKillData[1] = com.dorbeno.j2me.lib.util.TableReader.getBytes(vector, i);
                if (dontKillData[1] == null) {
                }
            } else if (keys[i].compareTo("DontKillType3") == 0) {
                dontKillData[2] = com.dorbeno.j2me.lib.util.TableReader.getBytes(vector, i);
                if (dontKillData[2] == null) {
                }
            } else if (keys[i].compareTo("PenaltyPoints1") == 0) {
                penaltyData[0] = com.dorbeno.j2me.lib.util.TableReader.getShorts(vector, i);
                if (penaltyData[0] == null) {
                }
            } else if (keys[i].compareTo("PenaltyPoints2") == 0) {
                penaltyData[1] = com.dorbeno.j2me.lib.util.TableReader.getShorts(vector, i);
                if (penaltyData[1] == null) {
                }
            } else if (keys[i].compareTo("PenaltyPoints3") == 0) {
                penaltyData[2] = com.dorbeno.j2me.lib.util.TableReader.getShorts(vector, i);
            }
        }
        vector.removeAllElements();
        Vector populationVector = new Vector();
        // Population rows use the same keyed format, with five slots for kind, chance and minimum.
        String[] populationKeys = com.dorbeno.j2me.lib.util.TableReader.readKeys("/arcadepopulation.bin", populationVector);
        for (int i = 0; i < populationKeys.length; i++) {
            if (populationKeys[i].compareTo("Total") == 0) {
                populationTotal = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationTotal == null) {
                }
            } else if (populationKeys[i].compareTo("Type1") == 0) {
                populationTypes[0] = com.dorbeno.j2me.lib.util.TableReader.getBytes(populationVector, i);
                if (populationTypes[0] == null) {
                }
            } else if (populationKeys[i].compareTo("Type2") == 0) {
                populationTypes[1] = com.dorbeno.j2me.lib.util.TableReader.getBytes(populationVector, i);
                if (populationTypes[1] == null) {
                }
            } else if (populationKeys[i].compareTo("Type3") == 0) {
                populationTypes[2] = com.dorbeno.j2me.lib.util.TableReader.getBytes(populationVector, i);
                if (populationTypes[2] == null) {
                }
            } else if (populationKeys[i].compareTo("Type4") == 0) {
                populationTypes[3] = com.dorbeno.j2me.lib.util.TableReader.getBytes(populationVector, i);
                if (populationTypes[3] == null) {
                }
            } else if (populationKeys[i].compareTo("Type5") == 0) {
                populationTypes[4] = com.dorbeno.j2me.lib.util.TableReader.getBytes(populationVector, i);
                if (populationTypes[4] == null) {
                }
            } else if (populationKeys[i].compareTo("Chance1") == 0) {
                populationChances[0] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationChances[0] == null) {
                }
            } else if (populationKeys[i].compareTo("Chance2") == 0) {
                populationChances[1] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationChances[1] == null) {
                }
            } else if (populationKeys[i].compareTo("Chance3") == 0) {
                populationChances[2] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationChances[2] == null) {
                }
            } else if (populationKeys[i].compareTo("Chance4") == 0) {
                populationChances[3] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationChances[3] == null) {
                }
            } else if (populationKeys[i].compareTo("Chance5") == 0) {
                populationChances[4] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationChances[4] == null) {
                }
            } else if (populationKeys[i].compareTo("Min1") == 0) {
                populationMins[0] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationMins[0] == null) {
                }
            } else if (populationKeys[i].compareTo("Min2") == 0) {
                populationMins[1] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationMins[1] == null) {
                }
            } else if (populationKeys[i].compareTo("Min3") == 0) {
                populationMins[2] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationMins[2] == null) {
                }
            } else if (populationKeys[i].compareTo("Min4") == 0) {
                populationMins[3] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
                if (populationMins[3] == null) {
                }
            } else if (populationKeys[i].compareTo("Min5") == 0) {
                populationMins[4] = com.dorbeno.j2me.lib.util.TableReader.getShorts(populationVector, i);
            }
        }
        populationVector.removeAllElements();
    }

    /**
     * Starts an arcade round: picks a location, resets the model and timer to 180000 ms (3:00),
     * forces weapon choice with weapon 0, loads the level mapped to that location and then the
     * animals. A failing loadLevel is only printed, so the round still starts with whatever
     * loaded.
     */
    public final void onEnterLevel() {
        randomLocation = GameLogic.random(0, 5);
        gameState.reset();
        timeRemaining = 0;
        levelPhase = 0;
        needsReload = false;
        GameApp.choosingWeapon = true;
        // Three kill counters, matching the KillType1..3 rows.
        popupCount = 3;
        timeRemaining += 180000;
        GameApp.weaponIndex = 0;
        GameApp.defaultWeapon = 0;
        try {
            // locationData maps the random location to a level number for loadLevel.
            loadLevel(locationData[randomLocation]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        score = 0;
        for (int i = 0; i < 15; i++) {
            popupTexts[i] = "";
        }
        // Resets the gun after loadLevel so the equipped weapon matches weapon 0 before the choice
        // screen.
        this.resetGunAim();
        // State 1 is the weapon choice; update waits there for a press before play begins.
        gameState.setState(1);
        this.loadAnimalSprites();
    }

    public final boolean isLevelOver() {
        return gameState.state == 3;
    }

    /**
     * Builds kind counts for one location: each of the five slots adds its minimum, then one roll
     * of 1..100 grants one extra animal to the first slot whose own chance is at least the roll.
     * Chances are compared per slot, not summed: with chances 30 and 60, a roll of 45 skips slot 0
     * and adds one to slot 1's kind. Returns the shared typeCounts array.
     */
    public final int[] tallyHits(int location) {
        for (int index = 0; index < typeCounts.length; index++) {
            typeCounts[index] = 0;
        }
        for (int slot = 0; slot < 5; slot++) {
            byte type;
            // Kind 10 marks an empty slot; any other stored kind must be 0..9 to index typeCounts.
            if ((type = populationTypes[slot][location]) != 10) {
                short min = populationMins[slot][location];
                typeCounts[type] += min;
            }
        }
        // A single pass, so at most one random extra animal per round.
        for (int pass = 0; pass < 1; pass++) {
            int roll = GameLogic.random(1, 100);
            for (int slot = 0; slot < 5; slot++) {
                short chance = populationChances[slot][location];
                byte type;
                if ((type = populationTypes[slot][location]) != 10 && roll <= chance) {
                    typeCounts[type]++;
                    break;
                }
            }
        }
        return typeCounts;
    }

    /**
     * Loads the shared banks for kinds 0 and 9 once: each named range of kind 0 loads if its slot
     * is empty and is stored for kind 9 too. Kind 6's near slot then reuses kind 0's mid bank;
     * both are named deermid in animalNames.
     */
    private void loadTerrainSprites() {
        for (int range = 0; range < 3; range++) {
            // As the table stands only range 1 of kind 0 has a name, because animalNames[0][0]
            // took bonusItemName while that field was still null.
            if (this.animalSprites[0][range] == null && animalNames[0][range] != null) {
                this.animalSprites[0][range] = new com.dorbeno.j2me.lib.gfx.SpriteBank(new StringBuffer().append("/").append(animalNames[0][range]).append(".is").toString(), true);
                new StringBuffer().append("load ").append(animalNames[0][range]);
                this.animalSprites[9][range] = this.animalSprites[0][range];
            }
        }
        this.animalSprites[6][0] = this.animalSprites[0][1];
    }

    /**
     * Ensures the banks for one kind. Kinds 0, 9 and 6 go through loadTerrainSprites; other kinds
     * load each named range only while its slot is empty and set unnamed ranges to null.
     */
    private void refreshSprite(int kind) {
        if (kind != 0 && kind != 9 && kind != 6) {
            for (int range = 0; range < 3; range++) {
                if (animalNames[kind][range] != null) {
                    if (this.animalSprites[kind][range] == null) {
                        this.animalSprites[kind][range] = new com.dorbeno.j2me.lib.gfx.SpriteBank(new StringBuffer().append("/").append(animalNames[kind][range]).append(".is").toString(), true);
                        new StringBuffer().append("load ").append(animalNames[kind][range]);
                    }
                } else {
                    this.animalSprites[kind][range] = null;
                }
            }
            return;
        }
        this.loadTerrainSprites();
    }

    /**
     * Maps a 16.16 position's depth (element 1) to a range: up to 16.0 is 0, up to 40.0 is 1, up
     * to 80.0 is 2. Depth 30.0 gives 1; anything beyond 80.0 falls through to 0.
     */
    public static final int rangeIndex(int[] position) {
        for (int index = 0; index < 3; index++) {
            if (position[1] <= rangeThresholds[index]) {
                return index;
            }
        }
        return 0;
    }

    /**
     * First range holding a sprite name for the kind, or -1; with the current table kinds 1 to 4,
     * 7 and 8 give -1 and kind 0 gives 1.
     */
    public static final int firstAnimalIndex(int type) {
        for (int index = 0; index < 3; index++) {
            if (animalNames[type][index] != null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Same search as firstAnimalIndex but from far to near.
     */
    public static final int lastAnimalIndex(int type) {
        for (int index = 2; index >= 0; index--) {
            if (animalNames[type][index] != null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the first sprite already built for a kind among the first animalCount slots, or
     * null. loadAnimalSprites calls it on its freshly allocated array, so it only finds sprites
     * built earlier in the same pass.
     */
    final AnimalSprite spriteForIndex(int kind) {
        for (int index = 0; index < gameState.animalCount; index++) {
            if (this.sprites[index] != null && gameState.kinds[index] == kind) {
                return this.sprites[index];
            }
        }
        return null;
    }

    /**
     * Loads one level: in mode 0 it clears kill tallies; it always zeroes the score, rebuilds
     * score and counter text, loads art and scenery, prepares the model, resets the gun as the
     * mode requires, and centres the aim and camera before rebuilding the view.
     */
    public final void loadLevel(int level) {
        if (TitleScreen.modeState == 0) {
            killCount = 0;
            for (int index = 0; index < killsPerAnimal.length; index++) {
                killsPerAnimal[index] = 0;
            }
        }
        score = 0;
        this.clearPopups();
        // updatePopups follows the score reset, so the HUD reads "SCORE: 0" from the start.
        this.updatePopups();
        this.loadLevelData(level);
        // The model is prepared after loadLevelData, once scenery regions and the art set exist.
        gameState.prepareLevel();
        if (TitleScreen.modeState != 0) {
            if (needsReload) {
                this.resetGunAim();
                needsReload = false;
            }
        } else {
            this.resetGunAim();
        }
        // Centre aim (0.5, 0.5) with no velocity; cameraFocus takes the same centre so the first
        // frame aims there before any sway is added.
        cameraDelta[0] = 32768;
        cameraDelta[1] = 32768;
        cameraVelocity[1] = 0;
        cameraVelocity[0] = 0;
        panTimer = 0;
        cameraY = 32768;
        cameraX = 32768;
        cameraFocus[0] = cameraDelta[0];
        cameraFocus[1] = cameraDelta[1];
        // Rebuilds the view for the reset cameraX.
        setCamera(0);
    }

    /**
     * Fills the model and builds one sprite per animal. Mode 0 spawns from tallyHits for the
     * chosen location, mode 1 keeps the current animals, any other mode spawns kind 9. The first
     * sprite of a kind is initialised from its bank; later ones copy it and take the bank of their
     * own range. Each gets the range scale, animation speed 1.0 and frame 0 before
     * gameState.startAnimals.
     */
    public final void loadAnimalSprites() {
        if (TitleScreen.modeState != 1) {
            if (TitleScreen.modeState == 0) {
                int[] counts = tallyHits(randomLocation);
                gameState.populate(counts);
            } else {
                gameState.spawnKind(9);
            }
        }
        this.sprites = new AnimalSprite[gameState.animalCount];
        for (int i = 0; i < gameState.animalCount; i++) {
            int kind = gameState.kinds[i];
            AnimalSprite existing = this.spriteForIndex(kind);
            this.sprites[i] = new AnimalSprite();
            int range = rangeIndex(gameState.positions[i]);
            this.refreshSprite(kind);
            if (existing == null) {
                // A kind with no name in this range gets a null bank, since refreshSprite leaves
                // such slots null.
                this.sprites[i].init(animalTypes[kind], this.animalSprites[kind][range]);
            } else {
                this.sprites[i].copyFrom(existing);
                this.sprites[i].setBank(this.animalSprites[kind][range]);
            }
            gameState.attachSprite(kind, this.sprites[i]);
            this.sprites[i].setScale(weaponDamage[kind][range]);
            // Every animal is initialised through the model after its sprite is attached, so the
            // model can use the sprite.
            gameState.initAnimal(i, 0, 32767);
            this.ammoLevels[i] = 65536;
            this.animFrames[i] = 0;
        }
        gameState.startAnimals();
    }

    /**
     * Call when an animal crosses a range threshold so its bank and scale follow the new range.
     * The bank must already be loaded, which refreshSprite ensures for every named range of that
     * kind.
     */
    public final void updateAnimalRange(int index) {
        int kind = gameState.kinds[index];
        int range = rangeIndex(gameState.positions[index]);
        this.sprites[index].setBank(this.animalSprites[kind][range]);
        this.sprites[index].setScale(weaponDamage[kind][range]);
    }

    /**
     * Re-equips the default weapon; selectWeapon takes its images from GameApp.weaponIndex, so
     * that index is set first.
     */
    public final void resetGunAim() {
        GameApp.weaponIndex = GameApp.defaultWeapon;
        selectWeapon(GameApp.weaponIndex);
    }

    /**
     * Equips a weapon in the model, refills ammo in mode 0, picks the gun and crosshair frames
     * (falling back to "crosshair-rifle" when a weapon has no crosshair), and zeroes sway and bob
     * state so the new gun starts steady. The images follow GameApp.weaponIndex, so callers set it
     * to the same weapon first.
     */
    public final void selectWeapon(int weapon) {
        gameState.equipWeapon(weapon);
        if (TitleScreen.modeState == 0) {
            gameState.refillAmmo(weapon);
        }
        gunImage = gameSprite.getSet(GameLogic.weaponImages[GameApp.weaponIndex]);
        crosshairImage = gameSprite.getSet(GameLogic.crosshairImages[GameApp.weaponIndex]);
        if (crosshairImage == null) {
            crosshairImage = gameSprite.getSet("crosshair-rifle");
        }
        this.sweepPhase = 0;
        this.bobOffset = 0;
        this.bobPhase = 0;
        this.aimBlend = 0;
        this.aimTarget = 0;
        this.snapAim = false;
    }

    /**
     * Loads the camera table and widens the field of view of each loaded camera by 1.32, so a
     * field of 1.0 becomes about 1.32 in 16.16.
     */
    public final void loadCameras() {
        int count = com.dorbeno.j2me.lib.gfx.Projection.loadCameras("/cameras.bin", 0, 65536);
        int fovScale = FixedMath.parse("1.32");
        for (int i = 0; i < count; i++) {
            com.dorbeno.j2me.lib.gfx.Projection.fovs[i] = FixedMath.mul(com.dorbeno.j2me.lib.gfx.Projection.fovs[i], fovScale);
        }
    }

    /**
     * Rebuilds the projection for one camera. The eye keeps the camera's y and z but takes x from
     * cameraX mapped onto -20..20: cameraX 0.5 gives 0, 0 gives -20, 1 gives 20. The target has
     * the same x at depth 80.0, so panning slides the view sideways without turning it. The view
     * and projection matrices go to Projection.combine, and rotation and eye are copied out.
     */
    public final void setCamera(int index) {
        cameraIndex = index;
        int unusedStart = 0;
        int halfSpan = 1310720;
        cameraPosition[0] = com.dorbeno.j2me.lib.gfx.Projection.cameras[index][3][0];
        cameraPosition[1] = com.dorbeno.j2me.lib.gfx.Projection.cameras[index][3][1];
        cameraPosition[2] = com.dorbeno.j2me.lib.gfx.Projection.cameras[index][3][2];
        // Overrides the stored x with the pan position: cameraX times 40.0 minus 20.0.
        cameraPosition[0] = FixedMath.mul(cameraX, halfSpan << 1) - halfSpan;
        cameraTarget[0] = cameraPosition[0];
        cameraTarget[1] = cameraPosition[1];
        cameraTarget[2] = cameraPosition[2];
        int unusedEnd = 0;
        cameraTarget[0] = cameraPosition[0];
        cameraTarget[1] = 5242880;
        com.dorbeno.j2me.lib.gfx.Projection.buildView(transformA, cameraPosition, cameraTarget, com.dorbeno.j2me.lib.gfx.Projection.cameras[index][1]);
        // The projection uses the camera's near and far planes, its widened field of view and the
        // fixed 0.75 perspective scale.
        com.dorbeno.j2me.lib.gfx.Projection.buildProjection(transformB, com.dorbeno.j2me.lib.gfx.Projection.nearPlanes[index], com.dorbeno.j2me.lib.gfx.Projection.farPlanes[index], com.dorbeno.j2me.lib.gfx.Projection.fovs[index], perspectiveScale);
        com.dorbeno.j2me.lib.gfx.Projection.combine(transformA, transformB, com.dorbeno.j2me.lib.gfx.Projection.cameras[index][3]);
        com.dorbeno.j2me.lib.sys.VectorMath.copy(cameraRotation, com.dorbeno.j2me.lib.gfx.Projection.cameras[index][2]);
        // The viewport covers the whole screen, so projectPoint output is in screen pixels.
        com.dorbeno.j2me.lib.gfx.Projection.setViewport(0, 0, screenWidth, GameScreen.screenHeight);
        com.dorbeno.j2me.lib.sys.VectorMath.copy(cameraEye, com.dorbeno.j2me.lib.gfx.Projection.cameras[index][0]);
    }

    /**
     * Groups level numbers in fours into art sets 0..3; any other number gives -1, which makes the
     * array lookups in loadLevelData throw and end that load through its catch.
     */
    public static final int difficultyFromLevel(int level) {
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 3:
                return 0;
            case 4:
            case 5:
            case 6:
            case 7:
                return 1;
            case 8:
            case 9:
            case 10:
            case 11:
                return 2;
            case 12:
            case 13:
            case 14:
            case 15:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Loads the art and scenery for a level. Old images are dropped and the collector runs before
     * the new bank loads, so both sets need not be in memory together. Each range with scenery
     * (and levelPhase not 1) gets hitRegions from the level's frame and offset rows; then the
     * collision mask loads and the ground splits into perspective bands. Any exception ends the
     * load silently with whatever was already set.
     */
    public final void loadLevelData(int level) {
        this.savedDifficulty = GameApp.currentLevel;
        try {
            if (TitleScreen.modeState == 0) {
                // Only mode 0 changes the current level; the scenery tables below are indexed by
                // GameApp.currentLevel, not by the level argument.
                GameApp.currentLevel = level;
            }
            this.levelIndex = difficultyFromLevel(level);
            levelSprite = null;
            layerImages[0] = null;
            layerImages[1] = null;
            layerImages[2] = null;
            layerImages[6] = null;
            layerImages[3] = null;
            layerImages[4] = null;
            layerImages[5] = null;
            System.gc();
            levelSprite = new com.dorbeno.j2me.lib.gfx.SpriteBank(new StringBuffer().append(terrainNames[this.levelIndex]).append(".is").toString(), true);
            this.loadLayerImages();
            // Scenery frame sets come from the level bank: slot 3 far, 4 mid, 5 near, matching
            // sceneryFrames.
            layerImages[3] = levelSprite.getSet("mid-far");
            layerImages[4] = levelSprite.getSet("mid-mid");
            layerImages[5] = levelSprite.getSet("mid-near");
            for (int range = 0; range < 3; range++) {
                this.savedDifficulty = GameApp.currentLevel;
                if (hitboxIndices[this.savedDifficulty][range].length > 0 && levelPhase != 1) {
                    int distance;
                    // width is the view width at this range's threshold depth; the scenery pieces
                    // spread across it.
                    int width = computeDepth(distance = rangeThresholds[range]);
                    int[] frames = hitboxIndices[this.savedDifficulty][range];
                    int[] offsets = hitboxOffsets[this.savedDifficulty][range];
                    hitRegions[range] = new int[frames.length][4];
                    Object unusedRegion = null;
                    for (int slot = 0; slot < frames.length; slot++) {
                        int[] region = hitRegions[range][slot];
                        // offsets run over 0..640 across the view width
                        region[0] = FixedMath.mul(FixedMath.div(offsets[slot] < 0 ? -(-offsets[slot] << 16) : offsets[slot] << 16, 41943040), width) - (width >> 1);
                        // Every piece of a range stands at that range's threshold depth.
                        region[1] = distance;
                        region[2] = 0;
                    }
                } else {
                    hitRegions[range] = (int[][]) null;
                }
            }
            // The mask file shares the terrain prefix; a read that fails before the first byte
            // leaves the previous mask and stride in place.
            this.loadCollisionMask(new StringBuffer().append(terrainNames[this.levelIndex]).append("_00.bin").toString());
            int shift;
            // Vertical parallax of the ground, the same offset projectPoint adds: (1 -
            // getCameraShift) times horizonY minus screenHeight, in whole pixels. Vertical aim 0
            // adds the whole 80-unit range, aim 0.75 adds nothing.
            int groundOffset = FixedMath.lerp(shift = 65536 - getCameraShift(), 0, horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) < 0 ? -(-FixedMath.lerp(shift, 0, horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) >> 16) : FixedMath.lerp(shift, 0, horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) >> 16;
            // The ground bands start at the row where the ground image's top lands and together
            // cover its height.
            layerOffsetsSet(GameScreen.screenHeight - layerImages[2].frameHeight(0) + groundOffset, layerImages[2].frameHeight(0));
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads background, ground and foreground only into empty slots, so onEnter can call it after
     * releaseSprites cleared them without loading twice.
     */
    public final void loadLayerImages() {
        if (layerImages[1] == null) {
            layerImages[1] = com.dorbeno.j2me.lib.gfx.FrameSet.loadImage("/plains-background.png");
        }
        if (layerImages[2] == null) {
            layerImages[2] = com.dorbeno.j2me.lib.gfx.FrameSet.loadImage("/plains-ground.png");
        }
        if (layerImages[6] == null) {
            layerImages[6] = com.dorbeno.j2me.lib.gfx.FrameSet.loadImage("/plains-foreground.png");
        }
    }

    /**
     * Reads a stride byte and then a bit mask from a resource. Errors are swallowed: if reading
     * fails partway the fields keep whatever was assigned before the failure. The stream is closed
     * in every case where it was opened.
     */
    private void loadCollisionMask(String name) {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(name));
            this.maskStride = stream.readByte();
            this.collisionMask = new com.dorbeno.j2me.lib.util.BitMask(0);
            this.collisionMask.read(stream);
            return;
        } catch (Exception e) {
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // width of the view at the given depth
    public static final int computeDepth(int distance) {
        // A ratio of two sines of half the field of view, times the distance, doubled, plus a
        // fixed 40.0. It reads the camera chosen by the last setCamera, so that must have run
        // first.
        int tangent;
        int depth;
        return depth = (FixedMath.mul(tangent = FixedMath.div(FixedMath.sin(com.dorbeno.j2me.lib.gfx.Projection.fovs[cameraIndex] >> 1), FixedMath.sin((com.dorbeno.j2me.lib.gfx.Projection.fovs[cameraIndex] >> 1) + 4194304)), distance) << 1) + 2621440;
    }

    /**
     * Projects a 16.16 world point to whole screen pixels. The sign tests make x, y and z truncate
     * toward zero rather than round down. y also gets the vertical parallax before truncation:
     * with an 80-pixel range, vertical aim 0 adds 80 and aim 0.375 (shift 0.5) adds 40, so
     * projected sprites move together with the ground and foreground.
     */
    public static final void projectPoint(int[] output, int[] input) {
        com.dorbeno.j2me.lib.gfx.Projection.project(projectedPoint, input);
        output[0] = projectedPoint[0] < 0 ? -(-projectedPoint[0] >> 16) : projectedPoint[0] >> 16;
        output[1] = projectedPoint[1] + FixedMath.mul(65536 - getCameraShift(), horizonY - screenHeight < 0 ? -(-(horizonY - screenHeight) << 16) : horizonY - screenHeight << 16) < 0 ? -(-(projectedPoint[1] + FixedMath.mul(65536 - getCameraShift(), horizonY - screenHeight < 0 ? -(-(horizonY - screenHeight) << 16) : horizonY - screenHeight << 16)) >> 16) : projectedPoint[1] + FixedMath.mul(65536 - getCameraShift(), horizonY - screenHeight < 0 ? -(-(horizonY - screenHeight) << 16) : horizonY - screenHeight << 16) >> 16;
        output[2] = projectedPoint[2] < 0 ? -(-projectedPoint[2] >> 16) : projectedPoint[2] >> 16;
    }

    /**
     * Vertical aim times 87381 (4/3 in 16.16), so the clamp range 0..0.75 maps to 0..1.0; aim
     * 0.375 gives 0.5.
     */
    public static final int getCameraShift() {
        return FixedMath.mul(cameraY, 87381);
    }

    /**
     * Creates text labels for the pause and options items and lays both lists out; buildMenus
     * calls it before adding the items.
     */
    public final void buildPauseMenu() {
        com.dorbeno.j2me.lib.gui.BitmapFont font = com.dorbeno.j2me.lib.gui.layout.MenuScreen.menuFont;
        pauseTitle.label = new com.dorbeno.j2me.lib.gui.image.TextLabel(com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont, "PAUSE MENU");
        resumeButton.label = new com.dorbeno.j2me.lib.gui.image.TextLabel(font, "RESUME");
        optionsButton.label = new com.dorbeno.j2me.lib.gui.image.TextLabel(font, "OPTIONS");
        mainMenuButton.label = new com.dorbeno.j2me.lib.gui.image.TextLabel(font, "MAIN MENU");
        pauseLayout.layout();
        optionsTitle.label = new com.dorbeno.j2me.lib.gui.image.TextLabel(com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont, "OPTIONS");
        optionsResume.label = new com.dorbeno.j2me.lib.gui.image.TextLabel(com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont, "RESUME");
        optionsMenu.layout();
    }

    /**
     * Fills and wires the pause list (title, resume, main menu, cheat button) and the options
     * list, with this screen as their listener, and centres both vertically.
     */
    private void buildMenus() {
        this.buildPauseMenu();
        cheatButton.label = new com.dorbeno.j2me.lib.gui.image.TextLabel(com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont, "CHEAT: FORCE WIN");
        pauseLayout.add(pauseTitle);
        pauseLayout.add(resumeButton);
        pauseLayout.add(mainMenuButton);
        pauseLayout.add(cheatButton);
        pauseLayout.bounds.width = (short) screenWidth;
        pauseLayout.bounds.x = 0;
        // Provisional position; layoutMenu just below recomputes height and y from the visible
        // items.
        pauseLayout.bounds.y = (short) ((screenHeight - pauseLayout.bounds.height) / 2);
        pauseLayout.listener = this;
        layoutMenu(pauseLayout);
        pauseLayout.onEnter();
        optionsMenu.add(optionsTitle);
        optionsMenu.add(optionsResume);
        optionsMenu.listener = this;
        layoutMenu(optionsMenu);
        optionsMenu.onEnter();
    }

    /**
     * Sets the list's height to one frame of TitleScreen.frameSprite per visible item and centres
     * it: three visible items of 20 pixels on a 320-pixel screen give height 60 and y 130. Hidden
     * items take no space.
     */
    public static final void layoutMenu(com.dorbeno.j2me.lib.gui.layout.MenuList menu) {
        menu.bounds.height = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            com.dorbeno.j2me.lib.gui.control.MenuItem item;
            if (!(item = (com.dorbeno.j2me.lib.gui.control.MenuItem) menu.items.elementAt(i)).hidden) {
                menu.bounds.height += TitleScreen.frameSprite.frameHeight(0);
            }
        }
        menu.bounds.y = (short) ((GameScreen.screenHeight - menu.bounds.height) / 2);
    }

    /**
     * Makes a list the shown menu, relays it out and enters it; paint and handleMenuKey use
     * pauseMenu while menuState is 1.
     */
    public final void openMenu(com.dorbeno.j2me.lib.gui.layout.Widget menu, boolean animate) {
        pauseMenu = (com.dorbeno.j2me.lib.gui.layout.MenuList) menu;
        layoutMenu(pauseMenu);
        pauseMenu.mode = 0;
        pauseMenu.onEnter();
    }

    /**
     * Clears pending text, shows the cheat button only in debug mode, relays out because hiding
     * changes the height, then opens the pause list.
     */
    public final void openPauseMenu() {
        clearPendingText(-1);
        cheatButton.hidden = !com.dorbeno.j2me.lib.gfx.Display.debugMode;
        layoutMenu(pauseLayout);
        this.openMenu(pauseLayout, true);
        menuState = 1;
    }

    /**
     * Handles a chosen item. Resume closes the menu; main menu closes it, hides the gun and asks
     * "Are you sure?" as a yes/no message in state 4; options opens the options list; the cheat
     * button adds 10000 points and zeroes the timer, so the next play update queues the end state.
     * Once no menu remains, pending text and input are cleared so the selecting key does not also
     * fire.
     */
    public final void onMenuButton(com.dorbeno.j2me.lib.gui.layout.Widget menu, com.dorbeno.j2me.lib.gui.control.MenuItem button) {
        if (menu == pauseLayout) {
            if (button == resumeButton) {
                menuState = 0;
            }
            if (button == mainMenuButton) {
                menuState = 0;
                this.showHud = false;
                showMessage("Are you sure?", true);
            }
            if (button == optionsButton) {
                this.openMenu(optionsMenu, false);
            }
            if (button == cheatButton) {
                score += 10000;
                timeRemaining = 0;
                menuState = 0;
            }
        }
        if (menu == optionsMenu && button == optionsResume) {
            menuState = 0;
        }
        if (!isMenuActive()) {
            clearPendingText(gameState.state);
            com.dorbeno.j2me.lib.gfx.Display.resetInput();
        }
    }

    /**
     * Restores art after onExit: reloads the game, level and menubar banks, refills the missing
     * layer images and rebinds each animal to the bank for its current range. A levelIndex of -1
     * is raised to 0 first so later per-art lookups stay in range.
     */
    public final void reloadSprites() {
        if (this.levelIndex < 0) {
            this.levelIndex = 0;
        }
        gameSprite.reload();
        this.loadLayerImages();
        if (levelSprite != null) {
            levelSprite.reload();
        }
        menubarSprite.reload();
        for (int i = 0; i < gameState.animalCount; i++) {
            int kind = gameState.kinds[i];
            this.refreshSprite(kind);
            int range = rangeIndex(gameState.positions[i]);
            this.sprites[i].setBank(this.animalSprites[kind][range]);
        }
    }

    /**
     * Frees the images and banks that onEnter brings back; gameSprite stays loaded. An exception
     * is printed and the rest of the release is skipped.
     */
    public final void releaseSprites() {
        try {
            layerImages[0] = null;
            layerImages[1] = null;
            layerImages[2] = null;
            layerImages[6] = null;
            if (levelSprite != null) {
                levelSprite.release();
            }
            menubarSprite.release();
            for (int kind = 0; kind < 10; kind++) {
                for (int range = 0; range < 3; range++) {
                    if (this.animalSprites[kind][range] != null) {
                        this.animalSprites[kind][range].release();
                        this.animalSprites[kind][range] = null;
                    }
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final boolean isLevelRunning() {
        return !isLevelOver();
    }

    /**
     * Applies a state change: 1 shows high scores for the chosen weapon, 2 clears the HUD and
     * resets the grid rows, 3 builds the game-over table in mode 0, 4 sets menuState to 3. Input
     * is reset first when this screen is active, except for state 2, so the press that ended the
     * previous state does not carry over.
     */
    public final void confirmMenuSelect(int state) {
        if (com.dorbeno.j2me.lib.gui.layout.MenuScreen.activeScreen == this && state != 2) {
            com.dorbeno.j2me.lib.gfx.Display.resetInput();
        }
        switch (state) {
            case 1:
                this.showHighScores();
                break;
            case 2:
                hudPanel.clear();
                hudPanel.layout();
                this.showWeaponPicker();
                break;
            case 3:
                hudPanel.clear();
                if (TitleScreen.modeState == 0) {
                    this.showGameOver();
                }
                break;
            case 4:
                menuState = 3;
                break;
            default:
                break;
        }
        clearPendingText(state);
    }

    /**
     * Fills the HUD with all-time and daily scores for the selected weapon (0 rifle, 1 shotgun,
     * any other crossbow) and the time left in whole seconds, so 125500 ms shows 125.
     */
    private void showHighScores() {
        hudPanel.clear();
        hudPanel.append(titleFont, "High Scores:\n\n");
        if (GameApp.weaponIndex == 0) {
            hudPanel.append(textFont, "Rifle\n");
            hudPanel.append(textFont, new StringBuffer().append("ALL TIME: ").append(GameApp.rifleBestScore).append("\n").toString());
            hudPanel.append(textFont, new StringBuffer().append("DAILY: ").append(GameApp.rifleDailyScore).append("\n\n").toString());
        } else if (GameApp.weaponIndex == 1) {
            hudPanel.append(textFont, "Shotgun\n");
            hudPanel.append(textFont, new StringBuffer().append("ALL TIME: ").append(GameApp.shotgunBestScore).append("\n").toString());
            hudPanel.append(textFont, new StringBuffer().append("DAILY: ").append(GameApp.shotgunDailyScore).append("\n\n").toString());
        } else {
            hudPanel.append(textFont, "Crossbow\n");
            hudPanel.append(textFont, new StringBuffer().append("ALL TIME: ").append(GameApp.crossbowBestScore).append("\n").toString());
            hudPanel.append(textFont, new StringBuffer().append("DAILY: ").append(GameApp.crossbowDailyScore).append("\n\n").toString());
        }
        hudPanel.append(textFont, new StringBuffer().append("Time Left: ").append(timeRemaining / 1000).append(" seconds\n").toString());
        hudPanel.layout();
        layoutHud();
    }

    /**
     * Builds the game-over view: raises the weapon's daily best and all-time best from score,
     * inserts the score into the high-score table when it ranks, finds the inserted row to mark
     * it, saves, and lists scores and names in two grid columns.
     */
    private void showGameOver() {
        hudPanel.clear();
        hudPanel.append(com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont, "GAME OVER\n");
        gameOverColumns[0].clear();
        gameOverColumns[1].clear();
        gameOverColumns[2].clear();
        HighScoreTable table = GameApp.highScores;
        switch (GameApp.weaponIndex) {
            case 0:
                // Daily best is raised first, then the all-time best is raised from it, so both
                // end at least at score.
                if (score > GameApp.rifleDailyScore) {
                    GameApp.rifleDailyScore = score;
                }
                if (GameApp.rifleDailyScore > GameApp.rifleBestScore) {
                    GameApp.rifleBestScore = GameApp.rifleDailyScore;
                }
                break;
            case 1:
                if (score > GameApp.shotgunDailyScore) {
                    GameApp.shotgunDailyScore = score;
                }
                if (GameApp.shotgunDailyScore > GameApp.shotgunBestScore) {
                    GameApp.shotgunBestScore = GameApp.shotgunDailyScore;
                }
                break;
            default:
                if (score > GameApp.crossbowDailyScore) {
                    GameApp.crossbowDailyScore = score;
                }
                if (GameApp.crossbowDailyScore > GameApp.crossbowBestScore) {
                    GameApp.crossbowBestScore = GameApp.crossbowDailyScore;
                }
                break;
        }
        if (table != null) {
            // rank -1 means the score does not make the table; the table is then only listed,
            // without a marker.
            int rank = table.rankFor(GameApp.weaponIndex, score);
            int count = table.count(GameApp.weaponIndex);
            if (rank != -1) {
                table.insert(GameApp.weaponIndex, score, "PLAYER");
                rank = -1;
                // count is read again after insert, so a table that grows by one shows its last
                // row.
                count = table.count(GameApp.weaponIndex);
                for (int i = 0; i < count; i++) {
                    // Marks the first row holding this score under the name PLAYER, which may be
                    // an earlier PLAYER entry with the same score.
                    if (score == table.scoreAt(GameApp.weaponIndex, i) && table.nameAt(GameApp.weaponIndex, i).compareTo("PLAYER") == 0) {
                        rank = i;
                        break;
                    }
                }
                GameApp.saveScores();
            }
            hudPanel.append(textFont, "\nHigh Scores:");
            for (int i = 0; i < count; i++) {
                if (i == rank) {
                    gameOverColumns[1].append(textFont, "> ");
                }
                // Scores go to column 0 and names to column 1, one line per row, so the two
                // columns line up row by row.
                gameOverColumns[0].append(textFont, new StringBuffer().append("").append(table.scoreAt(GameApp.weaponIndex, i)).append("\n").toString());
                gameOverColumns[1].append(textFont, table.nameAt(GameApp.weaponIndex, i));
                if (i == rank) {
                    gameOverColumns[1].append(textFont, " <\n");
                } else {
                    gameOverColumns[1].append(textFont, "\n");
                }
            }
        }
        hudPanel.layout();
        for (int i = 0; i < 3; i++) {
            gameOverColumns[i].layout();
        }
        for (int i = 0; i < 2; i++) {
            scoreColumns[i].layout();
        }
        this.layoutGameOver();
    }

    /**
     * Resets all five grid rows with zero arguments; drawWeaponPicker draws the picker directly
     * instead of through the grid.
     */
    private void showWeaponPicker() {
        for (int i = 0; i < 5; i++) {
            gameLayout.setRow(i, 0, 0);
        }
    }

    /**
     * Places hudPanel alone in row 1, column 0; only row 1 gets non-zero row settings.
     */
    private static void layoutHud() {
        gameLayout.setRow(0, 0, 0);
        gameLayout.setRow(1, 1, 1);
        gameLayout.setRow(2, 0, 0);
        gameLayout.setRow(3, 0, 0);
        gameLayout.setRow(4, 0, 0);
        gameLayout.setCell(1, 0, hudPanel, 1, 1);
        gameLayout.layout();
    }

    /**
     * Places the HUD title in row 1 and, in row 2, the name column in cell 0 and the score column
     * in cell 1.
     */
    private void layoutGameOver() {
        gameLayout.setRow(0, 0, 2);
        gameLayout.setRow(1, 1, 2);
        gameLayout.setRow(2, 2, 3);
        gameLayout.setRow(3, 0, 0);
        gameLayout.setRow(4, 0, 2);
        gameLayout.setCell(1, 0, hudPanel, 1, 1);
        gameLayout.setCell(2, 0, gameOverColumns[1], 4, 513);
        gameLayout.setCell(2, 1, gameOverColumns[0], 1, 1);
        gameLayout.layout();
    }

    /**
     * Flips blinkOn once accumulated frame time passes blinkPeriod and keeps the remainder: 520 ms
     * against a period of 500 flips once and leaves 20.
     */
    public static final void updateBlink() {
        blinkTimer += Application.frameMillis;
        if (blinkTimer > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimer -= blinkPeriod;
        }
    }

    /**
     * Per-frame logic. Menu input is handled first, then the model's preUpdate; with a menu open
     * only timers advance, otherwise blink, message timer and live animal animations run. The
     * state switch handles input for the current state unless a transition is pending or the pause
     * list is open, and gameState.update runs only when no menu is open.
     */
    public final void update() {
        if (Application.suspended) {
            return;
        }
        if (this.startupFrames == 0) {
            this.handleMenuKey();
        }
        gameState.preUpdate();
        if (isMenuActive()) {
            wobbleTimer = FixedMath.min(wobbleTimer + Application.deltaTime, 16384);
            if (menuState == 3) {
                updateBlink();
            }
        } else {
            updateBlink();
            updateMessageTimer();
            for (int i = 0; i < gameState.animalCount; i++) {
                if (!gameState.isGone(i) && !gameState.isIdle(i)) {
                    // Speed is deltaTime times the animal's factor, so 1.0 plays at normal rate;
                    // gone or idle animals keep their last frame.
                    this.animFrames[i] = this.sprites[i].animate(FixedMath.mul(Application.deltaTime, this.ammoLevels[i]));
                }
            }
        }
        int unusedKey = 0;
        if (GameLogic.pendingTransition == 0 && (menuState == 3 || menuState == 0)) {
            switch (gameState.state) {
                case 1:
                    // The first press of mask 16 confirms the weapon, equips it and shows its
                    // scores; the next press starts play in state 2.
                    if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyPressed(16)) {
                        if (GameApp.choosingWeapon) {
                            GameApp.choosingWeapon = false;
                            selectWeapon(GameApp.weaponIndex);
                            this.showHighScores();
                            com.dorbeno.j2me.lib.gfx.Display.resetInput();
                            Application.resetTimer();
                        } else {
                            Application.resetTimer();
                            this.showHighScores();
                            gameState.setState(2);
                        }
                    }
                    if (GameApp.choosingWeapon) {
                        // Masks 1 and 8 step the choice down and up; the top index is 2 minus
                        // lockedWeapons, so with one locked weapon only 0 and 1 are reachable.
                        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyPressed(1)) {
                            if (GameApp.weaponIndex > 0) {
                                GameApp.weaponIndex--;
                                this.showHighScores();
                            }
                            break;
                        }
                        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyPressed(8) && GameApp.weaponIndex < 2 && GameApp.weaponIndex < 2 - GameApp.lockedWeapons) {
                            GameApp.weaponIndex++;
                            this.showHighScores();
                        }
                    }
                    break;
                case 2:
                    if (!GameApp.choosingWeapon) {
                        if (timeRemaining > 0) {
                            if (!GameApp.choosingWeapon && !GameApp.paused && !GameApp.showingPopup && !GameApp.inBackground) {
                                // The countdown clamps at 0, so the branch below sees exactly 0
                                // and queues the end state.
                                timeRemaining = FixedMath.max(0, timeRemaining - frameDelta);
                            } else {
                                // While paused, in a popup or in the background, the remaining
                                // time is held instead of counted down.
                            }
                        } else if (timeRemaining == 0 && !this.isLevelOver()) {
                            gameState.queueState(3);
                        }
                        // The camera moves only during play, after the timer step.
                        this.updateCamera();
                        // Fires while mask 16 is held and the model allows it. Input is reset only
                        // when out of ammo or reloading; otherwise the held key keeps firing as
                        // fast as canFire permits.
                        if (timeRemaining > 0 && com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(16) && gameState.canFire()) {
                            gameState.fire();
                            this.fireShot();
                            if (gameState.hasAmmo(GameApp.weaponIndex) && !gameState.isReloading()) {
                                break;
                            }
                            com.dorbeno.j2me.lib.gfx.Display.resetInput();
                        }
                    }
                    break;
                case 3:
                    // In mode 0 a press returns to the main menu; other modes go back to the
                    // previous menu screen.
                    if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyPressed(16)) {
                        com.dorbeno.j2me.lib.gfx.Display.resetInput();
                        if (TitleScreen.modeState == 0) {
                            ((com.dorbeno.j2me.lib.gui.layout.MenuScreen) GameApp.screenManager).showScreen((com.dorbeno.j2me.lib.gui.layout.Widget) TitleScreen.mainMenu, (com.dorbeno.j2me.lib.gui.layout.Widget) null);
                            break;
                        }
                        ((com.dorbeno.j2me.lib.gui.layout.MenuScreen) TitleScreen.instance).goBack(false);
                    }
                    break;
                case 4:
                    // Answer to the yes/no message: mask 32768 saves scores when a menu slot is
                    // set and opens the main menu; mask 65536 resumes play and restores the gun.
                    // Without confirmPending no key is handled here.
                    if (confirmPending) {
                        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(32768)) {
                            if (TitleScreen.menuIndex != -1) {
                                GameApp.saveScores();
                            }
                            gameState.state = 2;
                            menuState = 0;
                            ((com.dorbeno.j2me.lib.gui.layout.MenuScreen) GameApp.screenManager).openMenu(TitleScreen.mainMenu, true);
                            this.showHud = true;
                            break;
                        }
                        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(65536)) {
                            com.dorbeno.j2me.lib.gfx.Display.resetInput();
                            menuState = 0;
                            gameState.setState(2);
                            this.showHud = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (!isMenuActive()) {
            // The model runs only while no menu is open, so a pause freezes animals and timers
            // together.
            gameState.update();
            return;
        }
        // In menu state 3 stateTime keeps advancing so the message panel's slide and opening
        // animations still run.
        if (menuState == 3) {
            gameState.stateTime += Application.deltaTime;
        }
    }

    /**
     * Records a hit: a kill bumps the total and per-kind tallies; in mode 0 the kind's points
     * times the combo multiplier are added and a popup such as "+250 X2" (kind 5, multiplier 2,
     * 500 points) is set for 1.0. The HUD text is rebuilt in every mode.
     */
    public final void onAnimalHit(int index, boolean killed) {
        int kind = gameState.kinds[index];
        if (killed) {
            killCount++;
            killsPerAnimal[kind]++;
        }
        if (TitleScreen.modeState == 0) {
            short value = pointValues[kind];
            int multiplier = gameState.comboMultiplier;
            score += value * multiplier;
            if (multiplier > 1) {
                this.popupTexts[index] = new StringBuffer().append("+").append(value).append(" X").append(multiplier).toString();
            } else {
                this.popupTexts[index] = new StringBuffer().append("+").append(value).toString();
            }
            this.popupTimers[index] = 65536;
        }
        this.updatePopups();
    }

    /**
     * Replaces the HUD text with a reloading notice and places it in the grid.
     */
    public final void showReloading() {
        hudPanel.clear();
        hudPanel.append(textFont, "Reloading...");
        hudPanel.layout();
        layoutHud();
    }

    public final void showEmptyHud() {
        hudPanel.clear();
        hudPanel.layout();
        layoutHud();
    }

    public final void showEndScreen() {
        gameState.setState(3);
    }

    /**
     * Shoots at the swayed aim in pixels: aim 0.5 on a 240-pixel screen gives x 120. snapAim makes
     * the following sway use the firing amount.
     */
    private void fireShot() {
        int unusedX = 0;
        int unusedY = 0;
        int unusedZ = 0;
        int targetX = FixedMath.mul(cameraFocus[0], screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) < 0 ? -(-FixedMath.mul(cameraFocus[0], screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16) : FixedMath.mul(cameraFocus[0], screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16;
        int targetY = FixedMath.mul(cameraFocus[1], GameScreen.screenHeight < 0 ? -(-GameScreen.screenHeight << 16) : GameScreen.screenHeight << 16) < 0 ? -(-FixedMath.mul(cameraFocus[1], GameScreen.screenHeight < 0 ? -(-GameScreen.screenHeight << 16) : GameScreen.screenHeight << 16) >> 16) : FixedMath.mul(cameraFocus[1], GameScreen.screenHeight < 0 ? -(-GameScreen.screenHeight << 16) : GameScreen.screenHeight << 16) >> 16;
        this.snapAim = true;
        gameState.shootAt(targetX, targetY);
    }

    // 1 when scenery was hit, 0 when an animal was hit, -1 otherwise
    public final int hitTest(int x, int y) {
        // Ranges are tested near to far and the first range with any hit wins. Within a range
        // scenery sets result 1, and an animal replaces it only when it is kind 5, 7 or 8
        // (criticalHit) or nothing was hit yet, so scenery in the same range shields the other
        // kinds.
        hitResult = -1;
        hitWeaponIndex = -1;
        int unusedHit = 0;
        int unusedLayer = 0;
        for (int layer = 0; layer < 3; layer++) {
            if (this.hitAnimal(x, y, layer)) {
                hitResult = 1;
                hitWeaponIndex = layer;
            }
            // criticalHit is cleared as soon as it is used, so it does not carry into the next
            // shot.
            if (this.hitTarget(x, y, layer) && (this.criticalHit || hitResult == -1)) {
                this.criticalHit = false;
                hitResult = 0;
                hitWeaponIndex = layer;
            }
            if (hitWeaponIndex != -1) {
                break;
            }
        }
        return hitResult;
    }

    /**
     * Tests the scenery pieces of one range at pixel (x, y). Each piece's projected base gives a
     * box of its frame size, centred on x and standing on the point; inside the box, the pixel's
     * position in the atlas image divided by maskStride indexes the collision mask. A null region
     * list, frame set or mask, or any exception, counts as a miss.
     */
    public final boolean hitAnimal(int x, int y, int layer) {
        try {
            com.dorbeno.j2me.lib.gfx.FrameSet frames = sceneryFrames(layer);
            if (hitRegions[layer] == null) {
                return false;
            }
            for (int region = 0; region < hitRegions[layer].length; region++) {
                int[] position = hitRegions[layer][region];
                projectPoint(screenPoint, position);
                int frame = hitboxIndices[GameApp.currentLevel][layer][region];
                int left = screenPoint[0] - (frames.frameWidth(frame) >> 1);
                int top = screenPoint[1] - frames.frameHeight(frame);
                if (x >= left && x < left + frames.frameWidth(frame) && y >= top && y < top + frames.frameHeight(frame)) {
                    int localX = x - left;
                    int localY = y - top;
                    // Mask coordinates are atlas coordinates, so the frame's position in its image
                    // is added before dividing by the stride.
                    int maskX = (frames.frameX(frame) + localX) / this.maskStride;
                    int maskY = (frames.frameY(frame) + localY) / this.maskStride;
                    int width;
                    // Mask rows are the image width divided by the stride, rounded up: width 100
                    // with stride 3 gives 33 plus 1, so 34 bits per row.
                    int columns = (width = frames.frameImage(frame).getWidth()) / this.maskStride;
                    int extraColumn = width % this.maskStride == 0 ? 0 : 1;
                    if (this.collisionMask.get(maskX + maskY * (columns + extraColumn))) {
                        hitResult = 1;
                        hitIndex = region;
                        GameScreen.hitWeaponIndex = layer;
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tests animals in one range from the last drawn to the first, so the sprite on top wins. The
     * box comes from the sprite bounds around its projected point, trimmed for sinking, with edges
     * excluded. Kinds 5, 7 and 8 count on the box alone and set criticalHit; the others need a
     * body part under the point, skipping the kind's excluded part.
     */
    public final boolean hitTarget(int x, int y, int layer) {
        for (int i = 0; i < gameState.animalCount; i++) {
            int index = this.drawOrder[gameState.animalCount - i - 1];
            int range;
            if ((range = rangeIndex(gameState.positions[index])) == layer) {
                projectPoint(this.cursorPoint, gameState.positions[index]);
                int unusedOffset = 0;
                int width = this.sprites[index].right - this.sprites[index].left;
                int height = this.sprites[index].bottom - this.sprites[index].top;
                int kind = gameState.kinds[index];
                int left = this.cursorPoint[0] + this.sprites[index].left;
                int top = this.cursorPoint[1] + this.sprites[index].top;
                int sink;
                // A sinking animal loses sink times its height, half taken from the top: height 40
                // with sink 0.5 hides 20, moves the top down 10 and leaves 20.
                if ((sink = gameState.sinkAmounts[index]) > 0) {
                    int hidden = FixedMath.mul(sink, height);
                    top += hidden >> 1;
                    height -= hidden;
                }
                int partMask = -1;
                int excludedPart;
                if ((excludedPart = GameLogic.excludedParts[gameState.kinds[index]]) != -1) {
                    // Clears the excluded part's bit so partAt ignores it; -1 keeps every part.
                    partMask = ~0 & ~(1 << excludedPart);
                }
                if (x > left && x < left + width && y > top && y < top + height) {
                    if (kind == 5 || kind == 7 || kind == 8) {
                        hitIndex = index;
                        GameScreen.hitWeaponIndex = layer;
                        this.criticalHit = true;
                        return true;
                    }
                    int localX = x - this.cursorPoint[0];
                    int localY = y - this.cursorPoint[1];
                    int part;
                    // Part lookup uses coordinates relative to the projected point, the same
                    // origin as the sprite bounds.
                    if ((part = this.sprites[index].partAt(localX, localY, partMask)) != -1) {
                        if (part == GameLogic.vitalParts[gameState.kinds[index]]) {
                            int subPart;
                            if ((subPart = this.sprites[index].subPartAt(localX, localY, part, 1, 2, 0, 0)) != -1) {
                                lastHitScore = 999;
                            } else {
                                lastHitScore = part;
                            }
                        } else {
                            lastHitScore = part;
                        }
                        hitIndex = index;
                        GameScreen.hitWeaponIndex = layer;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws the prompt only when no pause list is up and the blink phase allows it.
     */
    private void drawPressPrompt(Graphics graphics, boolean visible) {
        com.dorbeno.j2me.lib.gui.BitmapFont font = com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont;
        if (menuState != 2 && menuState != 1 && visible) {
            drawCentered(graphics, font, "PRESS 5 OR FIRE", promptY);
        }
    }

    /**
     * Moves the shared prompt row, which later drawPressPrompt calls also use.
     */
    private void drawPromptAt(Graphics graphics, boolean visible, int y) {
        GameScreen.promptY = y;
        this.drawPressPrompt(graphics, visible);
    }

    /**
     * Counts the two-line message down only during play; when it expires the jitter restarts and
     * the HUD text is cleared. Any other state drops the message at once.
     */
    public static final void updateMessageTimer() {
        if (gameState.state == 2) {
            if (messageTimer > 0) {
                messageTimer -= Application.deltaTime;
                if (messageTimer <= 0) {
                    messageIndex = 0;
                    hudPanel.clear();
                    return;
                }
            }
        } else {
            messageTimer = 0;
        }
    }

    /**
     * Centres text horizontally at (screenWidth - width) / 2: 60 pixels of text on a 240-pixel
     * screen starts at 90.
     */
    public static final void drawCentered(Graphics graphics, com.dorbeno.j2me.lib.gui.BitmapFont font, String text, int y) {
        short textWidth = font.stringWidth(text);
        font.drawString(graphics, text, screenWidth - textWidth >> 1, y, fontSet);
    }

    public static final void clearPendingText(int state) {
        Object text = null;
        Object title = null;
        pendingText = null;
        pendingTitle = null;
    }

    /**
     * Draws m:ss from milliseconds: above 10 seconds it is steady, at or below it shows only while
     * blinkOn. 125000 ms gives 2:05. Negative time draws nothing.
     */
    public final void drawTimer(Graphics graphics) {
        if (timeRemaining < 0) {
            return;
        }
        if (timeRemaining > 10000 || blinkOn) {
            StringBuffer buffer = new StringBuffer("");
            int totalSeconds;
            int seconds = (totalSeconds = timeRemaining / 1000) % 60;
            int minutes = totalSeconds / 60;
            buffer.append(new StringBuffer().append(minutes).append(":").toString());
            if (seconds < 10) {
                buffer.append(new StringBuffer().append("0").append(seconds).toString());
            } else {
                buffer.append(seconds);
            }
            int x = labelX;
            int unusedSpacing = 0;
            int y = labelY;
            com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont.drawString(graphics, new StringBuffer().append("").append((Object) buffer).toString(), x, y, fontSet);
        }
    }

    /**
     * Clears the score text and the counters for the current popupCount slots.
     */
    private void clearPopups() {
        this.scoreText = null;
        for (int i = 0; i < popupCount; i++) {
            this.popupLabels[i] = null;
        }
    }

    /**
     * Rebuilds "SCORE: n" right-aligned with a 4-unit margin (mode 0 only) and, for each shown
     * kill type, that kind's kill count and width; type 10 leaves the slot empty.
     */
    public final void updatePopups() {
        if (TitleScreen.modeState == 0) {
            this.scoreText = new StringBuffer().append("SCORE: ").append(score).toString();
            this.scoreTextX = screenWidth - (textFont.stringWidth(this.scoreText) + toGameUnits(4));
        } else {
            this.scoreText = null;
        }
        for (int i = 0; i < popupCount; i++) {
            int kind;
            if ((kind = this.getKillType(i)) != 10) {
                this.popupLabels[i] = new StringBuffer().append("").append(killsPerAnimal[kind]).toString();
                this.popupLabelWidths[i] = textFont.stringWidth(this.popupLabels[i]) + toGameUnits(4);
            } else {
                this.popupLabels[i] = null;
            }
        }
    }

    /**
     * Kill type for counter i at the chosen location in mode 0; other modes get 10, which
     * updatePopups treats as none.
     */
    public final int getKillType(int i) {
        if (TitleScreen.modeState == 0) {
            return killTypeData[i][randomLocation];
        }
        return 10;
    }

    public final void drawScore(Graphics graphics) {
        int y = toHeightUnits(15);
        if (this.scoreText != null) {
            textFont.drawString(graphics, this.scoreText, this.scoreTextX, y, fontSet);
        }
    }

    // shell sort of keys, carrying values and extra along
    public static final void sortIndices(int[] keys, int[] values, boolean descending, int[] extra) {
        // Gaps halve from half the length down to 1, and each gap-spaced chain is sorted by
        // insertion; with 15 keys the gaps are 7, 3 and 1.
        for (int gap = keys.length / 2; gap > 0; gap /= 2) {
            for (int start = 0; start < gap; start++) {
                insertionStep(keys, values, gap, start, descending, extra);
            }
        }
    }

    /**
     * Moves an element back along its chain while it is out of order, swapping values and extra
     * along with the keys. Equal keys are ordered by values when values is given. With descending
     * true an element moves ahead only while its key is smaller, so keys end smallest first; with
     * false they end largest first.
     */
    private static void insertionStep(int[] keys, int[] values, int gap, int start, boolean descending, int[] extra) {
        for (int position = start + gap; position < keys.length; position += gap) {
            for (int current = position; current >= gap; current -= gap) {
                int previous = current - gap;
                if ((descending || keys[current] <= keys[previous]) && (!descending || keys[current] >= keys[previous]) && (descending || values == null || keys[current] != keys[previous] || values[current] <= values[previous]) && (!descending || values == null || keys[current] != keys[previous] || values[current] >= values[previous])) {
                    break;
                }
                int swap = keys[current];
                keys[current] = keys[previous];
                keys[previous] = swap;
                if (extra != null) {
                    int extraSwap = extra[current];
                    extra[current] = extra[previous];
                    extra[previous] = extraSwap;
                }
                if (values != null) {
                    int valueSwap = values[current];
                    values[current] = values[previous];
                    values[previous] = valueSwap;
                }
            }
        }
    }

    /**
     * Projects every animal, keys it by projected z and sorts indices smallest z first;
     * drawAnimalsAt draws in that order and hitTarget tests in reverse.
     */
    public final void sortDrawOrder() {
        for (int i = 0; i < gameState.animalCount; i++) {
            projectPoint(this.cursorPoint, gameState.positions[i]);
            this.depthKeys[i] = this.cursorPoint[2];
            this.drawOrder[i] = i;
        }
        // sortIndices sorts the whole 15-slot arrays, so slots past animalCount get the highest
        // key and sort after every animal.
        for (int i = gameState.animalCount; i < this.depthKeys.length; i++) {
            // The largest int keeps these unused slots behind every animal whatever its z.
            this.depthKeys[i] = Integer.MAX_VALUE;
            this.drawOrder[i] = i;
        }
        sortIndices(this.depthKeys, null, true, this.drawOrder);
    }

    /**
     * Draws the live animals of one range in draw order. A sinking sprite is moved down by half
     * its hidden part and clipped to the visible band, the same box hitTarget uses, and the clip
     * is then reset to the screen.
     */
    public final void drawAnimalsAt(Graphics graphics, int layer) {
        for (int i = 0; i < gameState.animalCount; i++) {
            int index = this.drawOrder[i];
            int range;
            if (!gameState.isGone(index) && (range = rangeIndex(gameState.positions[index])) == layer) {
                int unusedOffset = 0;
                aimVector[0] = gameState.positions[index][0];
                aimVector[1] = gameState.positions[index][1];
                aimVector[2] = gameState.positions[index][2];
                projectPoint(this.cursorPoint, aimVector);
                int drawX = this.cursorPoint[0];
                int drawY = this.cursorPoint[1];
                int sink;
                if ((sink = gameState.sinkAmounts[index]) > 0) {
                    int clipTop = drawY + this.sprites[index].top;
                    int height = this.sprites[index].bottom - this.sprites[index].top;
                    int hidden = FixedMath.mul(sink, height);
                    drawY += hidden >> 1;
                    graphics.setClip(0, clipTop + (hidden >> 1), com.dorbeno.j2me.lib.gfx.Display.screenWidth, height - hidden);
                }
                this.sprites[index].draw(graphics, drawX, drawY, false);
                if (sink > 0) {
                    graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth, com.dorbeno.j2me.lib.gfx.Display.screenHeight);
                }
            }
        }
    }

    /**
     * Draws sky, background and ground. The ground offset matches projectPoint's vertical
     * parallax, the sky gradient sits above the background image, the background scrolls across
     * its extra width with cameraX, and drawLayer draws the ground in perspective bands.
     */
    public final void drawBackground(Graphics graphics) {
        int shift;
        int groundOffset = FixedMath.lerp(shift = 65536 - getCameraShift(), 0, horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) < 0 ? -(-FixedMath.lerp(shift, 0, horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) >> 16) : FixedMath.lerp(shift, 0, horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) >> 16;
        short groundHeight = layerImages[2].frameHeight(0);
        int skyTop;
        // skyTop is capped at 0, so the 60 gradient rows begin at or above row 0 and always reach
        // down into the screen; rows above the screen are skipped.
        if ((skyTop = GameScreen.screenHeight - (groundHeight + toHeightUnits(levelY[this.levelIndex]) + 60) + groundOffset) > 0) {
            skyTop = 0;
        }
        if (com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty) {
            graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth * 2, com.dorbeno.j2me.lib.gfx.Display.screenHeight * 2);
            com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty = false;
        }
        // 60-line sky gradient above the background image
        for (int row = 0; row < 60; row++) {
            int lineY;
            if ((lineY = skyTop + row) >= 0) {
                int fraction;
                // The blend fraction is row / 60 (3932160 is 60.0), stepping evenly between the
                // two colours over the band.
                graphics.setColor(Painter.blendColor(fraction = FixedMath.div(row < 0 ? -(-row << 16) : row << 16, 3932160), 14474460, 10273514));
                graphics.fillRect(0, lineY, com.dorbeno.j2me.lib.gfx.Display.screenWidth, 1);
            }
        }
        graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth, com.dorbeno.j2me.lib.gfx.Display.screenHeight);
        int scroll;
        // The background starts at -cameraX times (image width - screen width): a 480-wide image
        // on a 240-pixel screen at cameraX 0.5 starts at -120.
        for (int x = (scroll = -FixedMath.lerp(cameraX, 0, layerImages[1].frameWidth(0) - com.dorbeno.j2me.lib.gfx.Display.screenWidth < 0 ? -(-(layerImages[1].frameWidth(0) - com.dorbeno.j2me.lib.gfx.Display.screenWidth) << 16) : layerImages[1].frameWidth(0) - com.dorbeno.j2me.lib.gfx.Display.screenWidth << 16)) < 0 ? -(-scroll >> 16) : scroll >> 16; x < layerImages[1].frameWidth(0); x += layerImages[1].frameWidth(0)) {
            layerImages[1].draw(graphics, 0, x, GameScreen.screenHeight - (groundHeight + layerImages[1].frameHeight(0)) + groundOffset);
        }
        drawLayer(graphics, layerImages[2], GameScreen.screenHeight - groundHeight + groundOffset);
    }

    /**
     * Projects depths 80, 40, 16, 10 and 10 at x 0 and stores the screen rows between them as band
     * heights, band 0 running from startY to the depth-80 row. The two equal 10.0 breaks give band
     * 4 a computed height of 0, so it then takes whatever height of the ground image is left.
     */
    private void layerOffsetsSet(int startY, int totalHeight) {
        int previousY = startY;
        layerBreaks[0] = 9830400;
        layerBreaks[1] = rangeThresholds[2];
        layerBreaks[2] = rangeThresholds[1];
        layerBreaks[3] = rangeThresholds[0];
        layerBreaks[4] = 655360;
        layerBreaks[5] = 655360;
        int remaining = totalHeight;
        for (int layer = 1; layer < layerBreaks.length; layer++) {
            scratchB[0] = 0;
            scratchB[1] = layerBreaks[layer];
            scratchB[2] = 0;
            projectPoint(scratchPoint, scratchB);
            layerHeights[layer - 1] = scratchPoint[1] - previousY;
            remaining -= layerHeights[layer - 1];
            previousY = scratchPoint[1];
        }
        layerHeights[4] = remaining;
    }

    /**
     * Returns the screen x of the view's left edge at one row inside a band: the row's fraction of
     * the band interpolates between the band's break depths, computeDepth gives the view width
     * there, and its left half is projected. drawLayer calls this only for rows below the band
     * height, so the divisor is at least 1.
     */
    private int layerOffset(int layer, int row) {
        int unusedOffset = 0;
        int fraction;
        int depth;
        int halfWidth = computeDepth(depth = FixedMath.lerp(fraction = FixedMath.div(row < 0 ? -(-row << 16) : row << 16, layerHeights[layer] < 0 ? -(-layerHeights[layer] << 16) : layerHeights[layer] << 16), layerBreaks[layer], layerBreaks[layer + 1])) >> 1;
        scratchA[0] = -halfWidth;
        scratchA[1] = depth;
        scratchA[2] = 0;
        projectPoint(scratchPoint, scratchA);
        return scratchPoint[0];
    }

    /**
     * Draws a ground image in 4-row strips: each strip is clipped to its rows, and the whole image
     * is drawn at top, tiled rightward from that strip's perspective x, skipping tiles entirely
     * off the left edge. The clip is reset to the screen afterwards.
     */
    public final void drawLayer(Graphics graphics, com.dorbeno.j2me.lib.gfx.FrameSet frames, int top) {
        int unusedOffset = 0;
        int lineY = top;
        for (int layer = 0; layer < layerHeights.length; layer++) {
            for (int row = 0; row < layerHeights[layer]; row += 4) {
                int x = this.layerOffset(layer, row);
                // The clip selects the strip's 4 rows, so each draw shows only the matching rows
                // of the image.
                int[] clip = {0, lineY, com.dorbeno.j2me.lib.gfx.Display.screenWidth, 4};
                for (; x < screenWidth; x += frames.frameWidth(0)) {
                    if (x > -frames.frameWidth(0)) {
                        frames.drawClipped(graphics, 0, x, top, clip);
                    }
                }
                lineY += 4;
            }
        }
        graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth, com.dorbeno.j2me.lib.gfx.Display.screenHeight);
    }

    /**
     * Scenery frame set per range: 0 near, 1 mid, 2 far; any other value gives null.
     */
    private com.dorbeno.j2me.lib.gfx.FrameSet sceneryFrames(int layer) {
        switch (layer) {
            case 0:
                return layerImages[5];
            case 1:
                return layerImages[4];
            case 2:
                return layerImages[3];
            default:
                return null;
        }
    }

    /**
     * Art set 0 lists frame 1 in ranges 1 and 2 as removable; drawAnimalOverlays hides them in
     * levelPhase 2.
     */
    private boolean isExcludedHit(int layer, int frame) {
        if (this.levelIndex != 0) {
            return false;
        }
        if (layer == 2 && frame == 1) {
            return true;
        }
        if (layer == 1 && (frame == 1 || frame == 1)) {
            return true;
        }
        return false;
    }

    /**
     * True when the art set lists this frame among the frames with icons for the range.
     */
    private boolean hasOverlay(int layer, int frame) {
        if (tileOffsets[this.levelIndex] == null) {
            return false;
        }
        if (tileOffsets[this.levelIndex][layer] == null) {
            return false;
        }
        int[] frames = tileOffsets[this.levelIndex][layer];
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] == frame) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the scenery of one range at each region's projected base, 4 pixels lower than the hit
     * box, skipping frames hidden in levelPhase 2. On art set 2, listed frames also get icons,
     * each placed by half of the spot's scaled position minus the icon size. Any exception ends
     * the drawing for this range.
     */
    private void drawAnimalOverlays(Graphics graphics, int layer) {
        try {
            if (hitRegions[layer] == null) {
                return;
            }
            for (int region = 0; region < hitRegions[layer].length; region++) {
                int[] position = hitRegions[layer][region];
                projectPoint(screenPoint, position);
                int frame = hitboxIndices[GameApp.currentLevel][layer][region];
                com.dorbeno.j2me.lib.gfx.FrameSet frames = sceneryFrames(layer);
                if (levelPhase != 2 || !this.isExcludedHit(layer, frame)) {
                    frames.draw(graphics, frame, screenPoint[0] - (frames.frameWidth(frame) >> 1), screenPoint[1] - frames.frameHeight(frame) + 4);
                    if (this.levelIndex == 2 && this.hasOverlay(layer, frame)) {
                        int[][] spots = overlayRects[this.levelIndex][layer][frame];
                        int icon = overlayIcons[this.levelIndex][layer];
                        for (int spot = 0; spots != null && spot < spots.length; spot++) {
                            frames.draw(graphics, icon, screenPoint[0] - (frames.frameWidth(frame) >> 1) + (toGameUnits(spots[spot][0]) - frames.frameWidth(icon) >> 1), screenPoint[1] - frames.frameHeight(frame) + (toHeightUnits(spots[spot][1]) - frames.frameHeight(icon) >> 1));
                        }
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Moves the aim with inertia. Top speed is 0.6 (39321) times the weapon's aimSpeed over 100,
     * so aimSpeed 50 allows 0.3; acceleration is 2.1 (137625) times aimAcceleration over 100 per
     * deltaTime, braking four times that. Direction keys push velocity up to the top speed,
     * velocity moves the aim, the aim is clamped to 0..1 across and 0..0.75 down, and without a
     * direction key velocity brakes to zero.
     */
    public final void updateCamera() {
        int scaledSpeed;
        int maxSpeed = FixedMath.div(scaledSpeed = FixedMath.mul(39321, GameLogic.aimSpeed[GameApp.weaponIndex] < 0 ? -(-GameLogic.aimSpeed[GameApp.weaponIndex] << 16) : GameLogic.aimSpeed[GameApp.weaponIndex] << 16), 6553600);
        int scaledAccel;
        int accelRate;
        int accel;
        int decel = (accel = FixedMath.mul(accelRate = FixedMath.div(scaledAccel = FixedMath.mul(137625, GameLogic.aimAcceleration[GameApp.weaponIndex] < 0 ? -(-GameLogic.aimAcceleration[GameApp.weaponIndex] << 16) : GameLogic.aimAcceleration[GameApp.weaponIndex] << 16), 6553600), Application.deltaTime)) << 2;
        // 495 is the union of the four direction masks 162, 324, 97 and 392.
        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(495)) {
            panTimer += Application.deltaTime;
        } else {
            panTimer = 0;
        }
        // a short tap moves the aim slowly for fine adjustment
        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(495) && panTimer < panThreshold && FixedMath.abs(cameraVelocity[0]) < panEpsilon && FixedMath.abs(cameraVelocity[1]) < panEpsilon) {
            // Braking keeps the full rate because it was computed before this reduction.
            accel >>= 3;
        }
        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(162)) {
            cameraVelocity[0] = FixedMath.max(-maxSpeed, cameraVelocity[0] - accel);
        } else if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(324)) {
            cameraVelocity[0] = FixedMath.min(maxSpeed, cameraVelocity[0] + accel);
        }
        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(97)) {
            cameraVelocity[1] = FixedMath.max(-maxSpeed, cameraVelocity[1] - accel);
        } else if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(392)) {
            cameraVelocity[1] = FixedMath.min(maxSpeed, cameraVelocity[1] + accel);
        }
        // The aim moves by velocity times deltaTime before clamping.
        com.dorbeno.j2me.lib.sys.VectorMath.addScaled(cameraDelta, cameraDelta, cameraVelocity, Application.deltaTime);
        cameraDelta[0] = FixedMath.clamp(cameraDelta[0], 0, 65536);
        cameraDelta[1] = FixedMath.clamp(cameraDelta[1], 0, horizonMax);
        if (!com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(495)) {
            if (cameraVelocity[0] > 0) {
                cameraVelocity[0] = FixedMath.max(0, cameraVelocity[0] - decel);
            } else if (cameraVelocity[0] < 0) {
                cameraVelocity[0] = FixedMath.min(0, cameraVelocity[0] + decel);
            }
            if (cameraVelocity[1] > 0) {
                cameraVelocity[1] = FixedMath.max(0, cameraVelocity[1] - decel);
            } else if (cameraVelocity[1] < 0) {
                cameraVelocity[1] = FixedMath.min(0, cameraVelocity[1] + decel);
            }
        }
        // Velocity into a clamped edge is zeroed so it does not keep building against it.
        if (cameraDelta[0] <= 0 && cameraVelocity[0] < 0) {
            cameraVelocity[0] = 0;
        } else if (cameraDelta[0] >= 65536 && cameraVelocity[0] > 0) {
            cameraVelocity[0] = 0;
        }
        if (cameraDelta[1] == 0 && cameraVelocity[1] < 0) {
            cameraVelocity[1] = 0;
        } else if (cameraDelta[1] >= horizonMax && cameraVelocity[1] > 0) {
            cameraVelocity[1] = 0;
        }
        int unusedPanX = 0;
        int unusedPanY = 0;
        // In levelPhase 1 the camera stays centred while the crosshair still moves.
        if (levelPhase == 1) {
            cameraX = 32768;
        } else {
            cameraX = cameraDelta[0];
        }
        cameraY = cameraDelta[1];
        this.sweepPhase += Application.deltaTime;
        this.sweepPhase &= 0x3ffff;
        this.updateAim();
        // Horizontal input or drift above 16 (in 16.16) marks the view for rebuilding in paint;
        // vertical aim needs no rebuild because setCamera reads only cameraX and projectPoint
        // applies cameraY itself.
        if (com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(162) || com.dorbeno.j2me.lib.gui.layout.Widget.isKeyDown(324) || FixedMath.abs(cameraVelocity[0]) > 16) {
            cameraDirty = true;
        }
    }

    /**
     * Computes the swayed aim. The amplitude is the crosshair's size as a fraction of the screen
     * times aimBlend: a 24-pixel crosshair on a 240-pixel screen with aimBlend 0.5 allows 0.05 of
     * sway. Two sines of bobPhase at different rates offset the aim, and aimBlend eases toward the
     * resting or firing sway at 1.0 per unit of deltaTime.
     */
    private void updateAim() {
        int baseX = cameraDelta[0];
        int baseY = cameraDelta[1];
        int swayWidth = (crosshairImage.frameWidth(0) < 0 ? -(-crosshairImage.frameWidth(0) << 16) : crosshairImage.frameWidth(0) << 16) / screenWidth;
        int swayHeight = (crosshairImage.frameHeight(0) < 0 ? -(-crosshairImage.frameHeight(0) << 16) : crosshairImage.frameHeight(0) << 16) / GameScreen.screenHeight;
        int swayX = FixedMath.mul(swayWidth, this.aimBlend);
        int swayY = FixedMath.mul(swayHeight, this.aimBlend);
        this.aimTarget = this.snapAim ? gameState.getFiringSway(GameApp.weaponIndex) : gameState.getSway(GameApp.weaponIndex);
        int rate = 65536;
        if (this.aimBlend < this.aimTarget) {
            this.aimBlend += FixedMath.mul(rate, Application.deltaTime);
            if (this.aimBlend > this.aimTarget) {
                this.aimBlend = this.aimTarget;
            }
        } else if (this.aimBlend > this.aimTarget) {
            this.aimBlend -= FixedMath.mul(rate, Application.deltaTime);
            if (this.aimBlend < this.aimTarget) {
                this.aimBlend = this.aimTarget;
            }
        }
        // Firing sway lasts only until the blend reaches it; the next call returns to resting
        // sway.
        if (this.snapAim && this.aimBlend == this.aimTarget) {
            this.snapAim = false;
        }
        // Different multipliers keep horizontal and vertical sway out of step; debug mode sets
        // both to 0, freezing the phase.
        int speedX = 126;
        int speedY = 109;
        if (com.dorbeno.j2me.lib.gfx.Display.debugMode) {
            speedY = 0;
            speedX = 0;
        }
        int offsetX = FixedMath.mul(swayX, FixedMath.sin(this.bobPhase * speedX & 0xffffff));
        int offsetY = FixedMath.mul(swayY, FixedMath.sin((this.bobPhase * speedY & 0xffffff) + 4194304));
        this.bobPhase += Application.deltaTime;
        cameraFocus[0] = baseX + offsetX;
        cameraFocus[1] = baseY + offsetY;
    }

    /**
     * Draws the crosshair centred on the swayed aim and the gun below it. While the gun cannot
     * fire, readiness picks the recoil: mode 1 guns shift 10 then 5 pixels until ready, mode 2
     * guns hold frame 1, others show frames 1 then 2. Reloading dips the gun along a sine of its
     * progress scaled by its height; otherwise an idle bob applies. Aim past 0.5 down adds up to
     * bobScale more drop.
     */
    private void drawGunSprite(Graphics graphics) {
        int aimX = FixedMath.mul(cameraFocus[0], screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16);
        int aimY = FixedMath.mul(cameraFocus[1], GameScreen.screenHeight < 0 ? -(-GameScreen.screenHeight << 16) : GameScreen.screenHeight << 16);
        int frame = 0;
        int idle = 1;
        crosshairImage.draw(graphics, 0, (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - (crosshairImage.frameWidth(0) >> 1), (aimY < 0 ? -(-aimY >> 16) : aimY >> 16) - (crosshairImage.frameHeight(0) >> 1));
        int kick = 0;
        if (!gameState.canFire()) {
            int ready = gameState.readyFraction();
            if (gunImage.mode == 1) {
                frame = 0;
                if (ready < 32768) {
                    kick = 10;
                } else if (ready < 65536) {
                    kick = 5;
                }
            } else if (gunImage.mode == 2) {
                frame = 1;
            } else if (ready < 32768) {
                frame = 1;
            } else if (ready < 65536) {
                frame = 2;
            }
            idle = 0;
        }
        int offsetY = 0;
        short gunHeight = gunImage.frameHeight(frame);
        if (gameState.isReloading()) {
            int progress;
            int wave;
            offsetY = FixedMath.mul(wave = FixedMath.sin((progress = gameState.reloadProgress()) << 7), gunHeight);
            idle = 0;
        }
        if (idle != 0) {
            // 3 times (1 + sine) in whole pixels, so the idle bob stays within 0..6.
            offsetY = FixedMath.mul(3, 65536 + FixedMath.sin(this.sweepPhase << 6));
        }
        // lower the gun when aiming high
        if (cameraDelta[1] > horizonLimit) {
            // The quarter between horizonLimit and horizonMax is the span over which the extra
            // drop grows.
            int span = horizonMax - horizonLimit;
            int fraction;
            // (sine + 1) / 2 keeps lift within 0..1 before scaling by bobScale pixels.
            int lift = FixedMath.sin(((fraction = FixedMath.div(cameraDelta[1] - horizonLimit, span)) << 7) - 4194304 & 0xffffff) + 65536 >> 1;
            offsetY += bobScale * lift < 0 ? -(-(bobScale * lift) >> 16) : bobScale * lift >> 16;
        }
        this.bobOffset = offsetY;
        // The gun's right edge sits at the aim x; weapon 2 is centred on it instead. Kick moves
        // the gun left and down.
        int gunX = (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - gunImage.frameWidth(0);
        if (GameApp.weaponIndex == 2) {
            gunX = (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - (gunImage.frameWidth(0) >> 1);
        }
        gunImage.draw(graphics, frame, gunX - kick, GameScreen.screenHeight + offsetY - gunHeight + kick);
    }

    /**
     * Draws the play overlay by state: gun and pause icon in play, score and message in play and
     * results, the timer in play unless paused, then the grid and prompt for states 0, 1 and 3
     * (with a backing panel in 0 and 1), and in state 4 the message panel with YES/NO soft keys or
     * a prompt.
     */
    public final void drawGameLayers(Graphics graphics) {
        if (!isMenuActive() && gameState.state == 2) {
            if (this.showHud) {
                this.drawGunSprite(graphics);
            }
            pauseIcon.draw(graphics, 0, screenWidth - pauseIcon.frameWidth(0) - rightMargin, screenHeight - pauseIcon.frameHeight(0) - bottomMargin);
        }
        if (gameState.state == 2 || gameState.state == 3) {
            this.drawScore(graphics);
            if (messageTimer > 0) {
                this.drawMessages(graphics);
            }
        }
        if (gameState.state == 2 && !GameApp.paused) {
            this.drawTimer(graphics);
        }
        switch (gameState.state) {
            case 0:
            case 1:
                Painter.fillPanel(graphics, 0, gameLayout.bounds.x, gameLayout.bounds.y - 16, gameLayout.bounds.width, gameLayout.bounds.height + 16);
                gameLayout.paint(graphics);
                this.drawPressPrompt(graphics, blinkOn);
                return;
            case 2:
                return;
            case 3:
                gameLayout.paint(graphics);
                this.drawPressPrompt(graphics, blinkOn);
                return;
            case 4:
                drawMessagePanel(graphics);
                if (confirmPending) {
                    short softKeyTop = TitleScreen.instance.softKeyBar.bounds.y;
                    ((com.dorbeno.j2me.lib.gui.layout.MenuScreen) TitleScreen.instance).drawSoftKey(graphics, 0, "YES", softKeyTop, com.dorbeno.j2me.lib.gui.layout.MenuScreen.softKeyHeight, 0, 0);
                    ((com.dorbeno.j2me.lib.gui.layout.MenuScreen) TitleScreen.instance).drawSoftKey(graphics, 1, "NO", softKeyTop, com.dorbeno.j2me.lib.gui.layout.MenuScreen.softKeyHeight, 0, 1);
                    return;
                }
                this.drawPressPrompt(graphics, blinkOn);
                break;
            default:
                break;
        }
    }

    /**
     * Animals of a range are drawn before that range's scenery, so scenery covers them; outside
     * levelPhase 0 only scenery is drawn.
     */
    private void drawAnimalLayer(Graphics graphics, int layer) {
        if (levelPhase == 0) {
            this.drawAnimalsAt(graphics, layer);
        }
        this.drawAnimalOverlays(graphics, layer);
    }

    /**
     * Frame drawing. Paused draws nothing and weapon choice draws the picker. Otherwise the view
     * is rebuilt if the aim moved, animals are sorted, then sky, background and ground, ranges far
     * to near with their scenery, the scrolling foreground, and either the pause menu or the game
     * overlay.
     */
    public final void paint(Graphics graphics) {
        if (!GameApp.paused) {
            if (GameApp.choosingWeapon) {
                this.drawWeaponPicker(graphics);
            } else {
                if (cameraDirty) {
                    setCamera(0);
                    cameraDirty = false;
                }
                sortDrawOrder();
                drawBackground(graphics);
                if (com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty) {
                    graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth * 2, com.dorbeno.j2me.lib.gfx.Display.screenHeight * 2);
                    com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty = false;
                }
                this.drawAnimalLayer(graphics, 2);
                this.drawAnimalLayer(graphics, 1);
                this.drawAnimalLayer(graphics, 0);
                com.dorbeno.j2me.lib.gfx.FrameSet foreground = layerImages[6];
                // The foreground scrolls across panelWidth: at cameraX 0.5 on a 240-pixel screen
                // (panelWidth 960) it starts at -360.
                int scroll = -FixedMath.lerp(cameraX, 0, panelWidth - com.dorbeno.j2me.lib.gfx.Display.screenWidth < 0 ? -(-(panelWidth - com.dorbeno.j2me.lib.gfx.Display.screenWidth) << 16) : panelWidth - com.dorbeno.j2me.lib.gfx.Display.screenWidth << 16);
                // The foreground rises by getCameraShift times the parallax range, so it moves
                // with projected points as vertical aim changes; at shift 1.0 it rises the whole
                // 80 units.
                int foregroundY = horizonY - foreground.frameHeight(0) - (FixedMath.mul(getCameraShift(), horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) < 0 ? -(-FixedMath.mul(getCameraShift(), horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) >> 16) : FixedMath.mul(getCameraShift(), horizonY - GameScreen.screenHeight < 0 ? -(-(horizonY - GameScreen.screenHeight) << 16) : horizonY - GameScreen.screenHeight << 16) >> 16);
                int x = scroll < 0 ? -(-scroll >> 16) : scroll >> 16;
                // do-while draws at least one tile before checking the right edge.
                do {
                    foreground.draw(graphics, 0, x, foregroundY);
                } while ((x += foreground.frameWidth(0)) < screenWidth);
                if (menuState == 1) {
                    if (com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty) {
                        graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth * 2, com.dorbeno.j2me.lib.gfx.Display.screenHeight * 2);
                        com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty = false;
                    }
                    TitleScreen.instance.drawMenuBackground(graphics, pauseMenu, true);
                    pauseMenu.paint(graphics);
                    this.drawSelectHint(graphics);
                } else {
                    this.drawGameLayers(graphics);
                }
            }
        }
        new StringBuffer().append("Gamescreen paint()game.currentState = ").append(gameState.state);
    }

    /**
     * Draws the weapon choice: a black screen, in mode 0 a bordered box and title, then one icon
     * and name per unlocked weapon spaced 60 units apart with a frame around the selected one, and
     * the prompt above the soft keys unless a popup is shown.
     */
    private void drawWeaponPicker(Graphics graphics) {
        int titleY = com.dorbeno.j2me.lib.gfx.Display.toScreenY(16);
        graphics.setColor(0);
        graphics.fillRect(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth, com.dorbeno.j2me.lib.gfx.Display.screenHeight);
        int border = com.dorbeno.j2me.lib.gfx.Display.toScreenX(8);
        int boxWidth = com.dorbeno.j2me.lib.gfx.Display.toScreenX(156);
        int boxHeight = com.dorbeno.j2me.lib.gfx.Display.toScreenY(212);
        // The box widens to the widest weapon name plus four borders: at scale 1, width 156 minus
        // 32 leaves 124, so a 140-pixel name makes the box 172.
        if (boxWidth - (border << 2) < maxLabelWidth) {
            boxWidth = maxLabelWidth + (border << 2);
        }
        int boxX = com.dorbeno.j2me.lib.gfx.Display.screenWidth / 2 - boxWidth / 2;
        int boxY = com.dorbeno.j2me.lib.gfx.Display.screenHeight / 2 - boxHeight / 2;
        short softKeyTop = TitleScreen.instance.softKeyBar.bounds.y;
        if (TitleScreen.modeState == 0) {
            graphics.setColor(13203748);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(14157575);
            graphics.fillRect(boxX + border, boxY + border, boxWidth - (border << 1), boxHeight - (border << 1));
            graphics.setColor(0);
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            drawCentered(graphics, com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont, "CHOOSE YOUR WEAPON", titleY);
        }
        int iconY = boxY + com.dorbeno.j2me.lib.gfx.Display.toScreenY(28);
        for (int weapon = 0; weapon < 3 - GameApp.lockedWeapons; weapon++) {
            gameIcon.draw(graphics, weapon, com.dorbeno.j2me.lib.gfx.Display.screenWidth / 2 - gameIcon.frameWidth(weapon) / 2, iconY);
            int unusedLabelOffset = 0;
            drawCentered(graphics, com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont, new StringBuffer().append("").append(GameLogic.weaponName(weapon)).toString(), iconY + gameIcon.frameHeight(weapon) + 6);
            if (GameApp.weaponIndex == weapon) {
                graphics.setColor(15658734);
                int unusedHighlightOffset = 0;
                graphics.drawRect(com.dorbeno.j2me.lib.gfx.Display.screenWidth / 2 - gameIcon.frameWidth(weapon) / 2 - 8, iconY - 4, gameIcon.frameWidth(weapon) + 16, gameIcon.frameHeight(weapon) + 8);
            }
            iconY += com.dorbeno.j2me.lib.gfx.Display.toScreenY(60);
        }
        if (!GameApp.showingPopup) {
            this.drawPromptAt(graphics, blinkOn, softKeyTop - com.dorbeno.j2me.lib.gui.layout.MenuScreen.softKeyHeight);
        }
    }

    /**
     * Tiles the menubar image across a width, clipped to its height, then restores the wide clip;
     * nothing is drawn while the image is null.
     */
    public static final void drawPanelStrip(Graphics graphics, int x, int y, int width) {
        if (menubarImage != null) {
            graphics.setClip(x, y, width, menubarImage.frameHeight(0));
            com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty = true;
            for (int offset = 0; offset < width; offset += menubarImage.frameWidth(0)) {
                menubarImage.draw(graphics, 0, x + offset, y);
            }
            if (com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty) {
                graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth * 2, com.dorbeno.j2me.lib.gfx.Display.screenHeight * 2);
                com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty = false;
            }
        }
    }

    private void drawSelectHint(Graphics graphics) {
        short softKeyTop = TitleScreen.instance.softKeyBar.bounds.y;
        ((com.dorbeno.j2me.lib.gui.layout.MenuScreen) TitleScreen.instance).drawSoftKey(graphics, 0, "SELECT", softKeyTop, com.dorbeno.j2me.lib.gui.layout.MenuScreen.softKeyHeight, 0, 0);
    }

    /**
     * Shows a text message in state 4. The panel width leaves a margin on each side plus room for
     * the prompt image when set; its height is the text height plus half a line but at least
     * hudTopY. Layout runs twice because the height depends on the first layout's text bounds.
     */
    public static final void showMessage(String text, boolean confirm) {
        confirmPending = confirm;
        if (promptImage != null) {
            messagePanel.bounds.width = (short) (screenWidth - toGameUnits(messageWidthUnits) * 2 - promptImage.frameWidth(0));
        } else {
            messagePanel.bounds.width = (short) (screenWidth - toGameUnits(messageWidthUnits) * 2);
        }
        messagePanel.clear();
        messagePanel.append(textFont, text);
        messagePanel.layout();
        messagePanel.bounds.height = (short) FixedMath.max(hudTopY, messagePanel.textBounds.height + textFont.getHeight() / 2);
        messagePanel.layout();
        gameState.setState(4);
    }

    /**
     * Places and draws the message panel while no pause list is up. It slides from the right edge
     * toward its right-aligned x, reaching it at stateTime 0.375 (4 × 0.375 - 0.5 = 1.0). It sits
     * a quarter down, or at half of screen height minus image height when a prompt image is set,
     * with that image drawn at the left margin.
     */
    public static final void drawMessagePanel(Graphics graphics) {
        if (menuState == 1 || menuState == 2) {
            return;
        }
        int margin = toGameUnits(messageWidthUnits);
        int unusedX = 0;
        int unusedY = 0;
        int targetX = screenWidth - messagePanel.bounds.width;
        int panelY = GameScreen.screenHeight / 4;
        if (promptImage != null) {
            panelY = (GameScreen.screenHeight - promptImage.frameHeight(0)) / 2;
        }
        // slides in from the right edge
        messagePanel.bounds.x = (short) FixedMath.lerp(gameState.stateTime * 4 - 32768, screenWidth, targetX);
        messagePanel.bounds.y = (short) panelY;
        drawPanelOpening(graphics, messagePanel, 199168, false);
        if (promptImage != null) {
            short panelHeight = messagePanel.bounds.height;
            short imageHeight = promptImage.frameHeight(0);
            int unusedOffset = 0;
            com.dorbeno.j2me.lib.gui.image.ImageUtil.drawFrame(graphics, promptImage, 0, margin, panelY + (panelHeight - imageHeight) / 2, null);
        }
    }

    /**
     * Opens the panel from its centre line: the backing grows to full height when stateTime
     * reaches 0.125 (8 × 0.125 = 1.0), so a 60-row panel at progress 0.5 shows 30 rows. Text is
     * drawn over it and menubar strips frame the open part above and below.
     */
    private static void drawPanelOpening(Graphics graphics, com.dorbeno.j2me.lib.gui.layout.TextPanel panel, int color, boolean animate) {
        if (com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty) {
            graphics.setClip(0, 0, com.dorbeno.j2me.lib.gfx.Display.screenWidth * 2, com.dorbeno.j2me.lib.gfx.Display.screenHeight * 2);
            com.dorbeno.j2me.lib.gfx.FrameSet.clipDirty = false;
        }
        short top = panel.bounds.y;
        short height = panel.bounds.height;
        int progress = FixedMath.clamp(gameState.stateTime * 8, 0, 65536);
        int center = top + height / 2;
        int openHeight = height * progress < 0 ? -(-(height * progress) >> 16) : height * progress >> 16;
        int openTop = center - openHeight / 2;
        Painter.fillPanel(graphics, 0, 0, openTop, screenWidth, openHeight);
        panel.paint(graphics);
        Painter.setColor(graphics, 16777148);
        drawPanelStrip(graphics, 0, openTop - menubarImage.frameHeight(0), screenWidth + 32);
        drawPanelStrip(graphics, 0, openTop + openHeight, screenWidth + 32);
    }

    /**
     * Routes input before play: with the pause list open it gets the frame's input, and menu state
     * 3 handles nothing here. Otherwise mask 65536 opens the pause menu in any state but 0, 1, 3
     * and 4 while not paused or choosing a weapon, and the key is consumed.
     */
    public final void handleMenuKey() {
        if (menuState == 1) {
            pauseMenu.update();
            return;
        }
        if (menuState == 3) {
            return;
        }
        if (gameState.state != 1 && gameState.state != 4 && gameState.state != 3 && gameState.state != 0 && !GameApp.paused && !GameApp.choosingWeapon
                && com.dorbeno.j2me.lib.gui.layout.Widget.isKeyPressed(65536)) {
            this.openPauseMenu();
            com.dorbeno.j2me.lib.gfx.Display.resetInput();
            return;
        }
    }

    /**
     * Starts a two-line message lasting 2.0 (131072) in units of deltaTime; updateMessageTimer
     * counts it down during play.
     */
    public static final void setMessage(String top, String bottom) {
        messageTimer = 131072;
        messageTop = top;
        messageBottom = bottom;
    }

    /**
     * Draws both lines centred around a third of the height, 18 pixels apart, jittered by the
     * current offset; the index then advances and stays on the last entry, which is 0.
     */
    private void drawMessages(Graphics graphics) {
        drawCentered(graphics, com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont, messageTop, com.dorbeno.j2me.lib.gfx.Display.screenHeight / 3 - 16 + this.messageOffsets[messageIndex]);
        drawCentered(graphics, com.dorbeno.j2me.lib.gui.layout.MenuScreen.textFont, messageBottom, com.dorbeno.j2me.lib.gfx.Display.screenHeight / 3 + 2 + this.messageOffsets[messageIndex]);
        if (messageIndex < this.messageOffsets.length - 1) {
            messageIndex++;
        }
    }
}
