/*
 * Runs an arcade hunting round: it loads level art, per-animal sprite bundles and two rule tables,
 * spawns animals through an AnimalHerd held in a static field, and drives them each frame.
 * update() turns keys into a fixed-point aim with inertia, fires shots through the herd and
 * handles each herd mode in turn: weapon choice, hunt, results and quit confirmation. paint()
 * redraws terrain, scenery layers, animals, weapon and HUD from the same static state. A static
 * camera built by initCamera projects 16.16 world points to pixels, and projectAim, hitTest and
 * the layered drawing all depend on it. The constructor must run before startRound, which fills
 * units before open, update or paint touch them; close frees the bundles that open reloads.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.data.BitMask;
import com.dorbeno.j2me.lib.data.Rect;
import com.dorbeno.j2me.lib.data.Strings;
import com.dorbeno.j2me.lib.graphics.Camera;
import com.dorbeno.j2me.lib.graphics.Device;
import com.dorbeno.j2me.lib.graphics.Painter;
import com.dorbeno.j2me.lib.graphics.Sprite;
import com.dorbeno.j2me.lib.graphics.SpriteBundle;
import com.dorbeno.j2me.lib.sound.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.control.MenuItem;
import com.dorbeno.j2me.lib.ui.control.MenuListener;
import com.dorbeno.j2me.lib.ui.label.Label;
import com.dorbeno.j2me.lib.ui.screen.GridLayout;
import com.dorbeno.j2me.lib.ui.screen.MenuScreen;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.screen.ScreenManager;
import com.dorbeno.j2me.lib.ui.screen.TextBox;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen implements MenuListener {
    /**
     * The herd model for the round, created in the constructor and queried for animal count,
     * types, positions, modes and weapon state.
     */
    private static AnimalHerd arcadeState;
    /**
     * One animation per herd animal, at the same index as arcadeState's arrays; it stays null
     * until startRound builds it, so startRound must run before open, update or paint use it.
     */
    AnimatedUnit[] units = null;
    /**
     * Playback rate per unit in 16.16, where 65536 is normal speed; update multiplies the frame
     * step by it before advancing the animation.
     */
    public int[] unitScales = new int[15];
    /**
     * Last value returned by each unit's advance call.
     */
    public int[] unitProgress = new int[15];
    /**
     * Score popup text per unit slot, written by registerKill and blanked at round start; 15
     * slots, so unit indices must stay below 15.
     */
    private String[] popupTexts = new String[15];
    /**
     * Popup scale per slot, set to 1.0 (65536) whenever a popup is created.
     */
    private int[] popupScales = new int[15];
    /**
     * Bit mask over the level's scenery sprite sheet, read from the level's _00.bin file; hitSlot
     * tests one bit per cellSize-by-cellSize block.
     */
    private BitMask collisionMap = null;
    /**
     * Side in pixels of one collision cell, taken from the first byte of the mask file.
     */
    private int cellSize = 1;
    /**
     * Foreground scroll span, four screen widths; paint slides the foreground across scrollLimit
     * minus the screen width as aimX goes from 0 to 1.0.
     */
    private static int scrollLimit = Device.width << 2;
    /**
     * Lowest y the view can reach: screen height plus scaleY(80). The difference groundLimit -
     * screenHeight is the vertical travel used by the ground, projection and foreground shifts.
     */
    private static int groundLimit;
    /**
     * Gap above the ground for the horizon, in unscaled pixels, per level group; drawTerrain
     * passes it through Device.scaleY.
     */
    private static final int[] levelHeights;
    /**
     * Horizon scroll step in 16.16 per level group, added on every painted frame to a doubled
     * coordinate that drawTerrain halves when drawing.
     */
    private static final int[] levelScrollSpeeds;
    /**
     * Resource path stem per level group; loadLevel appends .is for the sprite bundle and _00.bin
     * for the collision mask.
     */
    private static String[] levelPrefixes;
    private static String lastLabel;
    /**
     * The two lines showMessage stores and paint shows while messageTimer is positive.
     */
    private static String messageTitle;
    private static String messageText;

    // Sprite bundle names per animal type and depth layer (near, mid, far)
    private static String[][] anim_assets;
    /**
     * Animation name per animal type, indexed like anim_assets; startRound loads the first unit of
     * each type from it.
     */
    private static String[] elements;
    /**
     * Draw scale in 16.16 per animal type and depth layer, applied through setScale; 65536 is full
     * size and 32768 half.
     */
    private static int[][] v_anim_depth;
    /**
     * Distances in 16.16 (16.0, 40.0 and 80.0) that close the near, mid and far layers; depthIndex
     * compares an animal's y position against them in order.
     */
    public static final int[] depthThresholds;

    // Scenery frame per slot, indexed by level, depth layer and slot
    private static final int[][][] laneSlots;

    // Horizontal scenery slot offsets, indexed like laneSlots
    private static final int[][][] laneOffsets;

    // Points awarded for killing each animal type
    private static short[] v_points;

    // World positions of the scenery slots per depth layer
    private static int[][][] slotPositions;

    // Scenery frames that carry overlay sprites, per level group and depth layer
    private static int[][][] hiddenSlots;

    // Overlay positions per level group, depth layer and scenery frame
    private static int[][][][][] v_overlay_pos;

    // Overlay frame per level group and depth layer
    private static int[][] v_overlay_y;
    private static SpriteBundle levelBundle;
    private static SpriteBundle gameBundle;
    private static SpriteBundle menuBundle;
    private static BitmapFont levelFont;
    private static BitmapFont smallFont;
    /**
     * Sprite bundle per animal type (10) and depth layer (3); null where a type has no art for a
     * layer. Entries for types 0, 6 and 9 can point at the same bundle objects.
     */
    private SpriteBundle[][] animalBundles = new SpriteBundle[10][3];
    /**
     * Background sprites: 0 horizon, 1 background, 2 ground and 6 foreground come from PNG files;
     * 3 to 5 are the far, mid and near scenery sheets taken from the level bundle.
     */
    private static Sprite[] backgrounds;
    private static Sprite weaponSprite;
    private static Sprite crosshairSprite;
    private static Sprite weaponIcons;
    private static Sprite pauseSprite;
    /**
     * Five-row grid placing the message box and score columns inside the area the constructor sets
     * up.
     */
    private static GridLayout layoutGrid;
    private static TextBox messageBox;
    private static TextBox[] sideBoxes;
    /**
     * High score table columns: column 0 holds scores and column 1 names, with the player's row
     * marked.
     */
    private static TextBox[] scoreColumns;
    /**
     * Accumulated frame time that drives the idle weapon bob.
     */
    private int bobTimer = 0;
    /**
     * Vertical weapon offset last computed by paint.
     */
    private int weaponBob = 0;
    /**
     * Time base for the crosshair sway sine waves.
     */
    private int swayTimer = 0;
    /**
     * Current crosshair sway amplitude; update moves it toward targetSpread by frameDelta each
     * frame.
     */
    private int aimSpread = 0;
    /**
     * Amplitude aimSpread is heading for: weaponRange while a shot is pending, weaponPower
     * otherwise.
     */
    private int targetSpread = 0;
    /**
     * Set when a shot fires and cleared once aimSpread has reached the widened target.
     */
    private boolean shotPending = false;
    /**
     * Aim y in 16.16 (0.5) beyond which paint starts lowering the weapon.
     */
    private static final int aimBobStart;

    // Maximum vertical aim position
    private static final int maxAimY;
    /**
     * Most pixels the weapon drops when the aim reaches maxAimY.
     */
    private static final int aimBobRange;
    /**
     * Menu shown over the game while phase is 1; update forwards frames to it.
     */
    private static MenuScreen activeScreen;
    private static MenuScreen pauseMenu;
    private static MenuItem pauseTitle;
    private static MenuItem resumeButton;
    private static MenuItem optionsButton;
    private static MenuItem quitButton;
    /**
     * Pause item shown only in debug mode; it adds 10000 to the score and zeroes the clock.
     */
    private static MenuItem cheatWinButton;
    private static MenuScreen optionsMenu;
    private static MenuItem optionsTitle;
    private static MenuItem optionsBackButton;
    private static MenuItem vibrateButton;
    /**
     * Overlay phase: 0 is live play, 1 means the pause or options menu is up, 3 is set when the
     * herd enters mode 4. isBusy treats any non-zero phase as blocking gameplay input.
     */
    private static int phase;
    /**
     * Busy time, capped at 16384 (0.25).
     */
    private static int pauseTimer;
    /**
     * Set while the quit confirmation is up; it gates the confirm and cancel keys and the soft key
     * labels in herd mode 4.
     */
    private static boolean roundActive;
    /**
     * Number of kill-type goals: 5 while the tables are allocated, 3 once startRound runs.
     * killTexts and killTextWidths are sized from it when an instance is created.
     */
    private static int killTypeCount;
    /**
     * Rule columns read from /arcademode.bin; each inner array is indexed by arcadeSlot.
     */
    private static byte[] locations;
    private static byte[][] killTypes;
    private static byte[][] dontKillTypes;
    private static short[][] penaltyPoints;
    private static short[][] clipsPerKill;
    private static short[] timeSecs;
    /**
     * Population columns from /arcadepopulation.bin: five numbered entries per slot, each with a
     * type, a spawn chance and a minimum count; type 10 marks an empty entry.
     */
    private static short[] populationTotals;
    private static byte[][] populationTypes;
    private static short[][] populationChances;
    private static short[][] populationMins;
    private static int roundTicks;
    /**
     * Frame milliseconds since the last flip of blinkOn; every blinkPeriod (500 ms) the caption
     * and the low-time clock change visibility.
     */
    private static int blinkTimer;
    private static int blinkPeriod;
    private static boolean blinkOn;
    private static int screenWidth;
    private static int screenHeight;
    private static Rect screenRect;
    private static int confirmMinHeight;
    private static int confirmPadding;
    /**
     * Level group 0 to 3 used for group-indexed tables; -1 until first set, and open() turns a
     * negative value into 0.
     */
    private int levelIndex = -1;

    // Milliseconds remaining in the current round
    public static int timeLeftMs;
    /**
     * Row of the arcade tables used this round, picked at random by startRound.
     */
    public static int arcadeSlot;
    public static int score;
    private static int killCount;
    /**
     * Kills per animal type 0 to 9, counted when registerKill is told the kill scored.
     */
    private static int[] killsByType;
    private int maxLabelWidth = 0;
    public static boolean roundOver;
    /**
     * Animals to spawn per type this round: the population minimums plus one random extra.
     */
    private static int[] spawnCounts;
    private static int[][] viewMatrix;
    private static int[][] projectionMatrix;
    /**
     * Aspect ratio 0.75 in 16.16 passed to the perspective setup.
     */
    private static int aspectRatio;
    private static int cameraIndex;
    /**
     * Set by update when the aim moves sideways; paint then rebuilds the camera once and clears
     * it.
     */
    private static boolean cameraDirty;
    /**
     * Camera axes, eye and target kept between initCamera calls.
     */
    private static int[] cameraAxisZ;
    private static int[] cameraAxisX;
    private static int[] cameraEye;
    private static int[] cameraTarget;
    private int currentLevel = 0;
    /**
     * Scratch output of Camera.project, in 16.16 screen units.
     */
    private static int[] projected;
    private boolean showCrosshair = true;
    /**
     * Milliseconds taken off timeLeftMs on each hunting frame while time remains.
     */
    public static int timeDecayMs;
    private static int[] unitPos;
    /**
     * Outputs of hitTest and hitSlot: result code, animal or scenery slot index, depth layer, and
     * body part struck (999 for the vital sub-part).
     */
    public static int hitResult;
    public static int hitIndex;
    public static int hitLayer;
    public static int hitPart;
    /**
     * Set for bird types 5, 7 and 8, whose box hit beats a scenery hit in the same layer.
     */
    private boolean hitPriority = false;
    /**
     * Baseline y of the blinking caption, set in the constructor and moved above the soft keys by
     * the weapon selection paint.
     */
    private static int captionY;
    /**
     * Time left for the centred message, in frameDelta units; showMessage sets 131072 (2.0).
     */
    public static int messageTimer;
    private static String pendingTitle;
    private static String pendingSubtitle;
    private static int timerX;
    private static int timerY;
    /**
     * Cached score line and its x, rebuilt on each kill so paint only has to draw it.
     */
    private String scoreText = null;
    private int scoreTextX;
    /**
     * Kill count text per goal; null where the goal's type is 10.
     */
    private String[] killTexts = new String[GameScreen.killTypeCount];
    private int[] killTextWidths = new int[GameScreen.killTypeCount];
    /**
     * Scratch screen position reused by the projectAim callers.
     */
    private int[] scratchPos = new int[3];
    /**
     * Animal indices sorted by projected depth, with their sort keys, rebuilt on every paint.
     */
    private int[] drawOrder = new int[15];
    private int[] drawDepth = new int[15];
    /**
     * Horizon scroll in 16.16, wrapping after about two horizon widths.
     */
    private static int horizonScroll;
    /**
     * Screen heights of the five ground bands between consecutive segmentDepths; segmentDepths
     * holds one more boundary than there are bands.
     */
    private static int[] segmentHeights;
    private static int[] segmentDepths;
    private static int[] rowPoint;
    private static int[] segmentPoint;
    private static int[] projectedPoint;
    private static int[] slotPos;
    /**
     * Aim as screen fractions in 16.16: x is clamped to 0..1.0 and y to 0..maxAimY.
     */
    private static int[] aimPos;
    /**
     * Aim speed per unit of frameDelta, limited to the weapon's maxSpeed.
     */
    private static int[] aimVelocity;
    /**
     * Frame time the aim keys have been held; short holds get fine aiming.
     */
    private static int stillTicks;
    /**
     * Aim plus sway, the position both shots and the crosshair use.
     */
    private static int[] crosshairPos;
    /**
     * Copies of aimPos read by the camera, sway and scroll code; startRound centres them at 0.5.
     */
    private static int aimX;
    private static int aimY;
    /**
     * Hold time (0.10) and speed (0.1) below which aim acceleration is cut to an eighth.
     */
    private static final int steadyThreshold;
    private static final int velocityThreshold;
    private static int pauseIconMarginX;
    private static int pauseIconMarginY;
    private int hudRowY = Device.height - Device.height / 3;
    private int bottomInset = 0;
    private static TextBox confirmBox;
    private static Sprite overlaySprite;
    private static Sprite menubarSprite;
    /**
     * Side margin in unscaled pixels for the quit confirm box.
     */
    private static int confirmMargin;
    /**
     * Vertical pixel offsets for the message bounce, shrinking toward 0; paint steps bobIndex
     * through them once per frame.
     */
    private int[] bobTable;
    private static int bobIndex;

    static {
        int viewHeight = Device.height;
        groundLimit = viewHeight + Device.scaleY(80);
        levelHeights = new int[]{150, 148, 134, 114};
        levelScrollSpeeds = new int[]{FixedPoint.parse("0.5"), FixedPoint.parse("0.5"),
                FixedPoint.parse("0.5"), FixedPoint.parse("0.5")};
        levelPrefixes = new String[]{"/plains", "/plains", "/plains", "/plains"};
        lastLabel = null;
        messageTitle = "";
        messageText = "";
        // Only types 0, 5, 6 and 9 name a bundle; every other type gets null bundles.
        anim_assets = new String[][]{{null, "deermid", null}, {null, null, null}, {null, null, null}, {null, null, null},
                {null, null, null}, {"duck", null, null}, {"deermid", null, null}, {null, null, null},
                {null, null, null}, {null, "deermid", null}};
        elements = new String[]{"deer", "bear", "wolf", "cougar", "boar", "duck", "deer", "pheasant", "eagle", "stag"};
        String[] depthNames = {"near", "mid", "far"};
        v_anim_depth = new int[][]{{65536, 32768, 0}, {0, 32768, FixedPoint.parse("0.25")}, {0, 32768, 0},
                {0, 32768, FixedPoint.parse("0.25")}, {65536, 32768, 0}, {65536, 0, 0}, {32768, 0, 0},
                {65536, 0, 0}, {0, 32768, 0}, {65536, 32768, 0}};
        depthThresholds = new int[]{1048576, 2621440, 5242880};
        // Sixteen rows, one per level id 0 to 15, matching the groups of four in loadLevel.
        laneSlots = new int[][][]{{{1, 0, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}}, {{0, 0}, {1, 1, 0, 0, 0}, {1, 1, 0, 1}},
                {{0, 1}, {1, 1, 1}, {1, 1, 1, 1}}, {{0, 1}, {1, 1, 1}, {1, 1, 1, 1}},
                {{1, 0, 1, 1}, {1, 1, 1, 1, 0}, {1, 1, 1, 0, 1}}, {{0, 0, 0}, {1, 1, 0, 0}, {1, 1, 0, 1, 0}},
                {{0, 1}, {1, 1, 1}, {1, 1, 1, 0, 1}}, {{0, 1}, {1, 1, 1}, {1, 1, 1, 0, 1}},
                {{1, 1, 1}, {0, 2, 0, 2, 0, 2}, {0, 2, 0, 2, 0}}, {{1, 1, 1}, {0, 2, 0, 2, 0, 2}, {0, 2, 0, 2, 0}},
                {{1, 1, 1}, {0, 2, 0, 2, 0, 2}, {0, 2, 0, 2, 0}}, {{1, 1, 1}, {0, 2, 0, 2, 0, 2}, {0, 2, 0, 2, 0}},
                {{1, 1, 1, 1}, {2, 0, 3, 1, 0}, {0, 2, 0, 2, 0, 3}}, {{1, 1, 1}, {0, 0, 1, 3}, {0, 2, 0, 2, 0, 1, 3}},
                {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}},
                {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}}};
        laneOffsets = new int[][][]{{{30, 170, 270, 550}, {-30, 180, 300, 530}, {20, 220, 300, 400}},
                {{-10, 230}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400}},
                {{160, 440}, {50, 200, 600}, {20, 220, 300, 320}}, {{160, 440}, {50, 200, 600}, {20, 220, 300, 320}},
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
                {{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}}};
        v_points = new short[]{100, 100, 150, 180, 80, 250, 100, 200, 250, 100};
        slotPositions = new int[3][][];
        // Only level group 2 is filled, listing frames 0 and 2 for the mid and far layers.
        hiddenSlots = new int[][][]{null, null, {null, {0, 2}, {0, 2}}, null};
        // For group 2 the mid and far layers give frame 0 two overlay positions; offsets are
        // unscaled pixels measured from the scenery sprite's top-left.
        v_overlay_pos = new int[][][][][]{null, null,
                {null, {{{39, 4}, {160, -20}}, null, null, {{60, 30}}}, {{{0, 78}, {80, -20}}, null, null, {{-20, 30}}}},
                null};
        // Overlay frame 3 for the mid and far layers of group 2; -1 for the near layer, which
        // lists no overlay frames.
        v_overlay_y = new int[][]{null, null, {-1, 3, 3}, null};
        smallFont = null;
        backgrounds = new Sprite[7];
        layoutGrid = new GridLayout(5);
        messageBox = new TextBox();
        sideBoxes = new TextBox[2];
        scoreColumns = new TextBox[3];
        aimBobStart = FixedPoint.parse("0.5");
        maxAimY = FixedPoint.parse("0.75");
        aimBobRange = Device.scaleY(60);
        activeScreen = null;
        pauseMenu = new MenuScreen();
        pauseTitle = new MenuItem(false);
        resumeButton = new MenuItem(true);
        optionsButton = new MenuItem(true);
        quitButton = new MenuItem(true);
        cheatWinButton = new MenuItem(true);
        optionsMenu = new MenuScreen();
        optionsTitle = new MenuItem(false);
        optionsBackButton = new MenuItem(true);
        vibrateButton = new MenuItem(true);
        phase = 0;
        pauseTimer = 0;
        roundActive = false;
        killTypeCount = 5;
        locations = null;
        killTypes = new byte[killTypeCount][];
        dontKillTypes = new byte[killTypeCount][];
        penaltyPoints = new short[killTypeCount][];
        clipsPerKill = new short[killTypeCount][];
        timeSecs = null;
        populationTotals = null;
        populationTypes = new byte[5][];
        populationChances = new short[5][];
        populationMins = new short[5][];
        roundTicks = 0;
        blinkTimer = 0;
        blinkPeriod = 500;
        blinkOn = false;
        confirmMinHeight = 0;
        confirmPadding = 0;
        arcadeSlot = 0;
        score = 0;
        killCount = 0;
        // One counter per animal type.
        killsByType = new int[10];
        roundOver = false;
        spawnCounts = new int[10];
        viewMatrix = new int[4][4];
        projectionMatrix = new int[4][4];
        aspectRatio = FixedPoint.parse("0.75");
        cameraIndex = -1;
        cameraDirty = false;
        cameraAxisZ = new int[3];
        cameraAxisX = new int[3];
        cameraEye = new int[3];
        cameraTarget = new int[3];
        projected = new int[4];
        unitPos = new int[3];
        hitResult = -1;
        hitIndex = -1;
        hitLayer = -1;
        hitPart = -1;
        messageTimer = 0;
        timerX = Device.scaleX(10);
        timerY = Device.scaleY(10);
        horizonScroll = 0;
        segmentHeights = new int[5];
        segmentDepths = new int[6];
        rowPoint = new int[3];
        segmentPoint = new int[3];
        projectedPoint = new int[3];
        slotPos = new int[3];
        aimPos = new int[2];
        aimVelocity = new int[2];
        crosshairPos = new int[2];
        // The aim starts at the centre, 0.5 in 16.16.
        aimX = 32768;
        aimY = 32768;
        steadyThreshold = FixedPoint.parse("0.10");
        velocityThreshold = FixedPoint.parse("0.1");
        pauseIconMarginX = Device.scaleX(5);
        pauseIconMarginY = Device.scaleX(5);
        overlaySprite = null;
        menubarSprite = null;
        confirmMargin = 8;
        bobIndex = 0;
    }

    /**
     * True while any overlay phase is active; update uses it to freeze aiming, animation and the
     * herd post-update.
     */
    private static boolean isBusy() {
        if (phase != 0) {
            return true;
        }
        return false;
    }

    public final void layout() {
    }

    /**
     * Re-entry after close: reloads the bundles close unloaded and reattaches every unit to the
     * bundle for its current depth. startRound must have filled units first.
     */
    public final void open() {
        ((ScreenManager) MainMenuScreen.instance).resumeScreen = null;
        Sound.stop(0);
        // A negative index, meaning no level was loaded yet, falls back to group 0.
        if (this.levelIndex < 0) {
            this.levelIndex = 0;
        }
        gameBundle.reload();
        loadBackgroundImages();
        if (levelBundle != null) {
            levelBundle.reload();
        }
        menuBundle.reload();
        for (int idx = 0; idx < arcadeState.animalCount; idx++) {
            int animalType = arcadeState.animalType[idx];
            // loadLevelSprites recreates any bundle close set to null before setBundle reads it.
            this.loadLevelSprites(animalType);
            int depth = depthIndex(arcadeState.animalPos[idx]);
            this.units[idx].setBundle(this.animalBundles[animalType][depth]);
        }
        // When the game was left with the pause menu up, that menu is reset and laid out again.
        if (phase == 1) {
            pauseMenu.reset();
            pauseMenu.layout();
        }
        Application.log("After gameScreen open");
    }

    /**
     * Drops the PNG backgrounds and unloads the level, menu and animal bundles, then hands control
     * to the main menu. gameBundle and the scenery sprites 3 to 5 are not cleared; an exception
     * while unloading is printed and the return still happens.
     */
    public final void close() {
        try {
            backgrounds[0] = null;
            backgrounds[1] = null;
            backgrounds[2] = null;
            backgrounds[6] = null;
            if (levelBundle != null) {
                levelBundle.unload();
            }
            menuBundle.unload();
            for (int row = 0; row < 10; row++) {
                for (int col = 0; col < 3; col++) {
                    if (this.animalBundles[row][col] != null) {
                        this.animalBundles[row][col].unload();
                        this.animalBundles[row][col] = null;
                    }
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        MainMenuScreen.instance.returnToMenu();
    }

    /**
     * Builds all lasting state in a fixed order: herd, sprites and fonts, HUD rectangles, camera,
     * menus, then the two rule tables. reset() runs before the fonts are cached here, so it reads
     * ScreenManager.smallFont directly.
     */
    public GameScreen() {
        new TextBox();
        this.bobTable = new int[]{-10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0};
        screenWidth = Device.width;
        screenHeight = Device.height;
        screenRect = Device.fullRect;
        Application.freeMemory();
        arcadeState = new AnimalHerd();
        Application.freeMemory();
        reset();
        gameBundle = new SpriteBundle("/game.is", false);
        menuBundle = new SpriteBundle("/menubar.is", false);
        levelFont = ScreenManager.titleFont;
        smallFont = ScreenManager.smallFont;
        weaponIcons = gameBundle.getSprite("gameicon");
        pauseSprite = gameBundle.getSprite("pausemenu");
        gameBundle.getSprite("WeaponIcon");
        // The caption baseline sits two weapon-icon heights and one small-font line above the
        // screen bottom.
        captionY = screenHeight - (weaponIcons.getHeight(0) << 1) - smallFont.getHeight();
        messageBox.align = 3;
        // The message box and layout grid share one rectangle: top one font line down, bottom at
        // captionY, 1/24 of the width in from the left and 11/12 wide. A 240-pixel screen gives x
        // 10 and width 220.
        messageBox.rect.y = layoutGrid.rect.y = smallFont.getHeight();
        messageBox.rect.height = layoutGrid.rect.height = (short) (captionY - messageBox.rect.y);
        messageBox.rect.x = layoutGrid.rect.x = (short) (screenWidth / 24);
        messageBox.rect.width = layoutGrid.rect.width = (short) (screenWidth * 11 / 12);
        menubarSprite = menuBundle.getSprite("menubar");
        confirmPadding = Device.scaleY(8);
        // The confirm box is at least one small-font line plus padding above and below.
        confirmMinHeight = ScreenManager.smallFont.getHeight() + (confirmPadding << 1);
        (confirmBox = new TextBox()).align = 3;
        Rect confirmRect = confirmBox.rect;
        confirmRect.width = (short) Device.scaleX(160);
        for (int idx = 0; idx < 2; idx++) {
            sideBoxes[idx] = new TextBox();
        }
        for (int idx = 0; idx < 3; idx++) {
            scoreColumns[idx] = new TextBox();
        }
        // cameraCount bounds the field of view loop below.
        int cameraCount = Camera.load("/cameras.bin", 0, 65536);
        int fovScale = FixedPoint.parse("1.32");
        // Each camera's field of view is multiplied by 1.32 in 16.16, so 1.0 (65536) becomes about
        // 1.32.
        for (int idx = 0; idx < cameraCount; idx++) {
            Camera.fieldOfView[idx] = ((Camera.fieldOfView[idx] ^ fovScale) & 0x8000000) != 0
                    ? -(int) ((long) -Camera.fieldOfView[idx] * fovScale >> 16)
                    : (int) ((long) Camera.fieldOfView[idx] * fovScale >> 16);
        }
        // Camera 0 is set up here so scaleSpacing and projectAim have a projection before the
        // first round.
        initCamera(0);
        // Labels are filled before the items are added and measured.
        initMenus();
        // Debug-only item; update reveals it only when Device.debugMode is on.
        cheatWinButton.label = new Label(ScreenManager.smallFont, "CHEAT: FORCE WIN");
        pauseMenu.add(pauseTitle);
        pauseMenu.add(resumeButton);
        pauseMenu.add(optionsButton);
        pauseMenu.add(quitButton);
        pauseMenu.add(cheatWinButton);
        // The pause menu spans the full width; layoutMenu then recomputes its height and vertical
        // centre from the visible items.
        pauseMenu.rect.width = (short) screenWidth;
        pauseMenu.rect.x = 0;
        pauseMenu.rect.y = (short) ((screenHeight - pauseMenu.rect.height) / 2);
        pauseMenu.listener = this;
        layoutMenu(pauseMenu);
        pauseMenu.open();
        optionsMenu.add(optionsTitle);
        optionsMenu.add(optionsBackButton);
        optionsMenu.add(vibrateButton);
        optionsMenu.listener = this;
        layoutMenu(optionsMenu);
        optionsMenu.open();
        // Columns are matched by header name and each match fills one rule array indexed by
        // arcadeSlot. Unknown headers are skipped, and a column absent from the file leaves its
        // array null.
        Vector vector = new Vector();
        String[] arcadeFlds = Rect.readTable("/arcademode.bin", vector);
        for (int idx = 0; idx < arcadeFlds.length; idx++) {
            if (arcadeFlds[idx].compareTo("Location") == 0) {
                if ((locations = Rect.getBytes(vector, idx)) == null) {
                }
            } else if (arcadeFlds[idx].compareTo("TimeSecs") == 0) {
                if ((timeSecs = Rect.getShorts(vector, idx)) == null) {
                }
            } else if (arcadeFlds[idx].compareTo("KillType1") == 0) {
                killTypes[0] = Rect.getBytes(vector, idx);
                if (killTypes[0] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("KillType2") == 0) {
                killTypes[1] = Rect.getBytes(vector, idx);
                if (killTypes[1] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("KillType3") == 0) {
                killTypes[2] = Rect.getBytes(vector, idx);
                if (killTypes[2] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("ClipsPerKill1") == 0) {
                clipsPerKill[0] = Rect.getShorts(vector, idx);
                if (clipsPerKill[0] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("ClipsPerKill2") == 0) {
                clipsPerKill[1] = Rect.getShorts(vector, idx);
                if (clipsPerKill[1] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("ClipsPerKill3") == 0) {
                clipsPerKill[2] = Rect.getShorts(vector, idx);
                if (clipsPerKill[2] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("DontKillType1") == 0) {
                dontKillTypes[0] = Rect.getBytes(vector, idx);
                if (dontKillTypes[0] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("DontKillType2") == 0) {
                dontKillTypes[1] = Rect.getBytes(vector, idx);
                if (dontKillTypes[1] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("DontKillType3") == 0) {
                dontKillTypes[2] = Rect.getBytes(vector, idx);
                if (dontKillTypes[2] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("PenaltyPoints1") == 0) {
                penaltyPoints[0] = Rect.getShorts(vector, idx);
                if (penaltyPoints[0] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("PenaltyPoints2") == 0) {
                penaltyPoints[1] = Rect.getShorts(vector, idx);
                if (penaltyPoints[1] == null) {
                }
            } else if (arcadeFlds[idx].compareTo("PenaltyPoints3") == 0) {
                penaltyPoints[2] = Rect.getShorts(vector, idx);
            }
        }
        // The row vector is emptied once the columns have been read.
        vector.removeAllElements();
        // Same header-driven read for the population table; types, chances and minimums come in
        // five numbered columns each.
        Vector populationVector = new Vector();
        String[] populationFlds = Rect.readTable("/arcadepopulation.bin", populationVector);
        for (int idx = 0; idx < populationFlds.length; idx++) {
            if (populationFlds[idx].compareTo("Total") == 0) {
                if ((populationTotals = Rect.getShorts(populationVector, idx)) == null) {
                }
            } else if (populationFlds[idx].compareTo("Type1") == 0) {
                populationTypes[0] = Rect.getBytes(populationVector, idx);
                if (populationTypes[0] == null) {
                }
            } else if (populationFlds[idx].compareTo("Type2") == 0) {
                populationTypes[1] = Rect.getBytes(populationVector, idx);
                if (populationTypes[1] == null) {
                }
            } else if (populationFlds[idx].compareTo("Type3") == 0) {
                populationTypes[2] = Rect.getBytes(populationVector, idx);
                if (populationTypes[2] == null) {
                }
            } else if (populationFlds[idx].compareTo("Type4") == 0) {
                populationTypes[3] = Rect.getBytes(populationVector, idx);
                if (populationTypes[3] == null) {
                }
            } else if (populationFlds[idx].compareTo("Type5") == 0) {
                populationTypes[4] = Rect.getBytes(populationVector, idx);
                if (populationTypes[4] == null) {
                }
            } else if (populationFlds[idx].compareTo("Chance1") == 0) {
                populationChances[0] = Rect.getShorts(populationVector, idx);
                if (populationChances[0] == null) {
                }
            } else if (populationFlds[idx].compareTo("Chance2") == 0) {
                populationChances[1] = Rect.getShorts(populationVector, idx);
                if (populationChances[1] == null) {
                }
            } else if (populationFlds[idx].compareTo("Chance3") == 0) {
                populationChances[2] = Rect.getShorts(populationVector, idx);
                if (populationChances[2] == null) {
                }
            } else if (populationFlds[idx].compareTo("Chance4") == 0) {
                populationChances[3] = Rect.getShorts(populationVector, idx);
                if (populationChances[3] == null) {
                }
            } else if (populationFlds[idx].compareTo("Chance5") == 0) {
                populationChances[4] = Rect.getShorts(populationVector, idx);
                if (populationChances[4] == null) {
                }
            } else if (populationFlds[idx].compareTo("Min1") == 0) {
                populationMins[0] = Rect.getShorts(populationVector, idx);
                if (populationMins[0] == null) {
                }
            } else if (populationFlds[idx].compareTo("Min2") == 0) {
                populationMins[1] = Rect.getShorts(populationVector, idx);
                if (populationMins[1] == null) {
                }
            } else if (populationFlds[idx].compareTo("Min3") == 0) {
                populationMins[2] = Rect.getShorts(populationVector, idx);
                if (populationMins[2] == null) {
                }
            } else if (populationFlds[idx].compareTo("Min4") == 0) {
                populationMins[3] = Rect.getShorts(populationVector, idx);
                if (populationMins[3] == null) {
                }
            } else if (populationFlds[idx].compareTo("Min5") == 0) {
                populationMins[4] = Rect.getShorts(populationVector, idx);
            }
        }
        populationVector.removeAllElements();
    }

    // Measures the widest weapon label
    public final void reset() {
        // Labels 0 to 3 are measured; the widest sets maxLabelWidth, which paint uses to widen the
        // weapon selection box.
        this.maxLabelWidth = 0;
        for (int idx = 0; idx < 4; idx++) {
            short labelWidth;
            if ((labelWidth = ScreenManager.smallFont.stringWidth(AnimalHerd.weaponLabel(idx))) > this.maxLabelWidth) {
                this.maxLabelWidth = labelWidth;
            }
        }
    }

    /**
     * Prepares a round: clears score and kill counts, loads the slot's level, centres aim and
     * camera, then spawns animals and builds their units. Exceptions inside the level setup block
     * are printed and the round goes on with whatever loaded.
     */
    public final void startRound() {
        // arcadeSlot indexes every column of both tables, so it must stay below their row count.
        arcadeSlot = AnimalHerd.randomRange(0, 5);
        arcadeState.startHunt();
        timeLeftMs = 0;
        roundTicks = 0;
        roundOver = false;
        // The round opens on the weapon choice; update's mode 1 handling clears this flag.
        GameApp.selectingWeapon = true;
        // Rounds use only the first three kill goals.
        killTypeCount = 3;
        // 180000 ms is three minutes, shown as 3:00.
        timeLeftMs += 180000;
        GameApp.weapon = 0;
        GameApp.roundCounter = 0;
        try {
            byte location = locations[arcadeSlot];
            killCount = 0;
            for (int idx = 0; idx < killsByType.length; idx++) {
                killsByType[idx] = 0;
            }
            score = 0;
            this.scoreText = null;
            for (int idx = 0; idx < killTypeCount; idx++) {
                this.killTexts[idx] = null;
            }
            // buildScoreText reads arcadeSlot and the cleared kill counts set just above.
            this.buildScoreText();
            // loadLevel uses the camera state already in place to lay out scenery and ground
            // bands.
            this.loadLevel(location);
            arcadeState.reset();
            this.selectFirstWeapon();
            // Aim, velocity and crosshair start centred and at rest before the camera is rebuilt
            // from aimX.
            aimPos[0] = 32768;
            aimPos[1] = 32768;
            aimVelocity[1] = 0;
            aimVelocity[0] = 0;
            stillTicks = 0;
            aimY = 32768;
            aimX = 32768;
            crosshairPos[0] = aimPos[0];
            crosshairPos[1] = aimPos[1];
            initCamera(0);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // score is cleared again outside the try so a failure above still starts the round at
        // zero.
        score = 0;
        for (int idx = 0; idx < 15; idx++) {
            popupTexts[idx] = "";
        }
        this.selectFirstWeapon();
        arcadeState.requestMode(1);
        int slot = arcadeSlot;
        for (int idx = 0; idx < spawnCounts.length; idx++) {
            spawnCounts[idx] = 0;
        }
        // Each population entry adds its minimum to its type's count, skipping type 10. Entries
        // deer (type 0) min 2 and duck (type 5) min 1 give spawnCounts[0] = 2 and spawnCounts[5] =
        // 1.
        for (int idx = 0; idx < 5; idx++) {
            byte killType;
            if ((killType = populationTypes[idx][slot]) != 10) {
                short populationMin = populationMins[idx][slot];
                spawnCounts[killType] += populationMin;
            }
        }
        // One extra animal: a roll from randomRange(1, 100) goes to the first entry whose chance
        // is at least the roll. Chances 30, 60, 100 with roll 45 add one to the second entry's
        // type; if no chance reaches the roll nothing is added.
        for (int idx = 0; idx <= 0; idx++) {
            int roll = AnimalHerd.randomRange(1, 100);
            for (int inner = 0; inner < 5; inner++) {
                short chance = populationChances[inner][slot];
                byte killType;
                if ((killType = populationTypes[inner][slot]) != 10 && roll <= chance) {
                    spawnCounts[killType]++;
                    break;
                }
            }
        }
        // spawnAnimals sets animalCount, which sizes units.
        arcadeState.spawnAnimals(spawnCounts);
        this.units = new AnimatedUnit[arcadeState.animalCount];
        for (int idx = 0; idx < arcadeState.animalCount; idx++) {
            int animalType = arcadeState.animalType[idx];
            // Reuse the animation data of an already created unit of the same type
            AnimatedUnit existingUnit;
            int scan = 0;
            while (true) {
                if (scan >= arcadeState.animalCount) {
                    existingUnit = null;
                    break;
                }
                // Only indices already built are non-null, so the scan finds the first earlier
                // unit of the same type.
                if (this.units[scan] != null && arcadeState.animalType[scan] == animalType) {
                    existingUnit = this.units[scan];
                    break;
                }
                scan++;
            }
            this.units[idx] = new AnimatedUnit();
            int depth = depthIndex(arcadeState.animalPos[idx]);
            this.loadLevelSprites(animalType);
            if (existingUnit == null) {
                // The first unit of a type loads its animation by its elements name; later ones
                // copy that unit and only switch bundle.
                this.units[idx].load(elements[animalType], this.animalBundles[animalType][depth]);
            } else {
                this.units[idx].copyFrom(existingUnit);
                this.units[idx].setBundle(this.animalBundles[animalType][depth]);
            }
            // Type assets and the layer scale are applied after the bundle, so copied and freshly
            // loaded units both get them.
            AnimalHerd.loadAnimalAssets(animalType, this.units[idx]);
            this.units[idx].setScale(v_anim_depth[animalType][depth]);
            arcadeState.playAnim(idx, 0, 32767);
            // Each unit starts at normal speed and zero progress.
            this.unitScales[idx] = 65536;
            this.unitProgress[idx] = 0;
        }
        arcadeState.activate();
    }

    /**
     * Mode 3 is the state whose callback builds the high score table; update checks this so it
     * requests mode 3 only once when time runs out.
     */
    private static boolean isGameOverState() {
        if (arcadeState.mode == 3) {
            return true;
        }
        return false;
    }

    /**
     * Makes sure animalBundles holds what a type needs, creating each named bundle only when its
     * entry is empty.
     */
    private void loadLevelSprites(int animalType) {
        // Types other than 0, 6 and 9 get their own bundle per layer, and a layer without a name
        // is set to null.
        if (animalType != 0 && animalType != 9 && animalType != 6) {
            for (int depth = 0; depth < 3; depth++) {
                if (anim_assets[animalType][depth] != null) {
                    if (this.animalBundles[animalType][depth] == null) {
                        this.animalBundles[animalType][depth] = new SpriteBundle("/" + anim_assets[animalType][depth] + ".is", true);
                        new StringBuffer().append("load ").append(anim_assets[animalType][depth]);
                    }
                } else {
                    this.animalBundles[animalType][depth] = null;
                }
            }
            return;
        }
        // Deer, stag and the second deer type share one set of bundles
        for (int depth = 0; depth < 3; depth++) {
            // Each named layer of type 0 is loaded once and mirrored into type 9 at the moment it
            // is loaded.
            if (this.animalBundles[0][depth] == null && anim_assets[0][depth] != null) {
                this.animalBundles[0][depth] = new SpriteBundle("/" + anim_assets[0][depth] + ".is", true);
                new StringBuffer().append("load ").append(anim_assets[0][depth]);
                this.animalBundles[9][depth] = this.animalBundles[0][depth];
            }
        }
        // Type 6 uses type 0's mid bundle as its near bundle; this is reassigned on every call.
        this.animalBundles[6][0] = this.animalBundles[0][1];
    }

    /**
     * Maps a world position to layer 0, 1 or 2 by its y distance, returning the first threshold
     * not exceeded. y 30.0 (1966080) is above 16.0 but not above 40.0, giving 1; a y beyond 80.0
     * falls through to 0.
     */
    public static int depthIndex(int[] pos) {
        for (int depth = 0; depth < 3; depth++) {
            if (pos[1] <= depthThresholds[depth]) {
                return depth;
            }
        }
        return 0;
    }

    /**
     * Nearest layer with a bundle name for the type, or -1 if none; type 5 gives 0 and type 9
     * gives 1.
     */
    public static int firstSlot(int animalType) {
        for (int depth = 0; depth < 3; depth++) {
            if (anim_assets[animalType][depth] != null) {
                return depth;
            }
        }
        return -1;
    }

    /**
     * Farthest layer with a bundle name for the type, or -1 if none; types 0 and 9 both give 1.
     */
    public static int lastSlot(int animalType) {
        for (int depth = 2; depth >= 0; depth--) {
            if (anim_assets[animalType][depth] != null) {
                return depth;
            }
        }
        return -1;
    }

    /**
     * Reattaches unit idx to the bundle and scale of its current layer; that bundle must already
     * have been created by loadLevelSprites.
     */
    public final void refreshUnit(int idx) {
        int animalType = arcadeState.animalType[idx];
        int depth = depthIndex(arcadeState.animalPos[idx]);
        this.units[idx].setBundle(this.animalBundles[animalType][depth]);
        this.units[idx].setScale(v_anim_depth[animalType][depth]);
    }

    /**
     * Resets the choice to weapon 0 and equips it.
     */
    private void selectFirstWeapon() {
        GameApp.weapon = 0;
        this.equipWeapon(GameApp.weapon);
    }

    /**
     * Sets the herd's weapon, calls resetFood, picks weapon and crosshair sprites and zeroes all
     * sway state so nothing carries over. The sprite names are looked up with GameApp.weapon
     * rather than the argument, so callers keep the two equal.
     */
    private void equipWeapon(int weapon) {
        arcadeState.setCurrentWeapon(weapon);
        arcadeState.resetFood(weapon);
        weaponSprite = gameBundle.getSprite(AnimalHerd.weaponNames[GameApp.weapon]);
        // A weapon without its own crosshair sprite falls back to the rifle crosshair.
        if ((crosshairSprite = gameBundle.getSprite(AnimalHerd.crosshairNames[GameApp.weapon])) == null) {
            crosshairSprite = gameBundle.getSprite("crosshair-rifle");
        }
        this.bobTimer = 0;
        this.weaponBob = 0;
        this.swayTimer = 0;
        this.aimSpread = 0;
        this.targetSpread = 0;
        this.shotPending = false;
    }

    /**
     * Rebuilds view and projection from camera 0 with the eye slid sideways by aimX: x = aimX ×
     * 40.0 − 20.0, so aim 0, 0.5 and 1.0 give −20, 0 and +20. The target keeps that x and sits at
     * y 80.0, so the view direction does not change as the eye moves.
     */
    private static void initCamera(int unused) {
        cameraIndex = 0;
        cameraEye[0] = Camera.vectors[0][3][0];
        cameraEye[1] = Camera.vectors[0][3][1];
        cameraEye[2] = Camera.vectors[0][3][2];
        cameraEye[0] = (((aimX ^ 0x280000) & 0x8000000) != 0
                ? -(int) (-aimX * 2621440L >> 16)
                : (int) (aimX * 2621440L >> 16)) - 1310720;
        cameraTarget[0] = cameraEye[0];
        cameraTarget[1] = cameraEye[1];
        cameraTarget[2] = cameraEye[2];
        cameraTarget[0] = cameraEye[0];
        cameraTarget[1] = 5242880;
        Camera.lookAt(viewMatrix, cameraEye, cameraTarget, Camera.vectors[0][1]);
        Camera.perspective(projectionMatrix, Camera.nearPlane[0], Camera.farPlane[0], Camera.fieldOfView[0], aspectRatio);
        // The combined matrix and the axis vectors are copied out for later projection, and the
        // viewport covers the whole screen.
        Camera.combine(viewMatrix, projectionMatrix, Camera.vectors[0][3]);
        Vectors.copy(cameraAxisZ, Camera.vectors[0][2]);
        Camera.setViewport(0, 0, screenWidth, screenHeight);
        Vectors.copy(cameraAxisX, Camera.vectors[0][0]);
    }

    /**
     * Switches scenery to level id 0 to 15: picks its group, reloads bundle and backgrounds,
     * places scenery slots, reads the collision mask and recomputes the ground bands. Any
     * exception is swallowed, leaving whatever had loaded by then.
     */
    private void loadLevel(int level) {
        this.currentLevel = GameApp.levelId;
        try {
            GameApp.levelId = level;
            int levelGroup;
            // Ids 0-3, 4-7, 8-11 and 12-15 give groups 0 to 3; any other id gives -1, and the
            // levelPrefixes lookup that follows then throws into the outer catch.
            switch (level) {
                case 0:
                case 1:
                case 2:
                case 3:
                    levelGroup = 0;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    levelGroup = 1;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    levelGroup = 2;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    levelGroup = 3;
                    break;
                default:
                    levelGroup = -1;
                    break;
            }
            this.levelIndex = levelGroup;
            // All level art is dropped and garbage collected before the new bundle loads, so old
            // and new art are not held at the same time.
            levelBundle = null;
            backgrounds[0] = null;
            backgrounds[1] = null;
            backgrounds[2] = null;
            backgrounds[6] = null;
            backgrounds[3] = null;
            backgrounds[4] = null;
            backgrounds[5] = null;
            System.gc();
            levelBundle = new SpriteBundle(levelPrefixes[this.levelIndex] + ".is", true);
            loadBackgroundImages();
            backgrounds[3] = levelBundle.getSprite("mid-far");
            backgrounds[4] = levelBundle.getSprite("mid-mid");
            backgrounds[5] = levelBundle.getSprite("mid-near");
            // For each layer, each scenery slot's offset (unscaled pixels across a 640-wide
            // layout) becomes a world x at that layer's distance; y is the layer threshold and z
            // is 0.
            for (int depth = 0; depth < 3; depth++) {
                this.currentLevel = GameApp.levelId;
                if (laneSlots[this.currentLevel][depth].length > 0) {
                    int distance;
                    // viewWidth is the visible world width at this distance.
                    int viewWidth = scaleSpacing(distance = depthThresholds[depth]);
                    int[] laneSlot = laneSlots[this.currentLevel][depth];
                    int[] laneOffset = laneOffsets[this.currentLevel][depth];
                    slotPositions[depth] = new int[laneSlot.length][4];
                    for (int slot = 0; slot < laneSlot.length; slot++) {
                        int[] slotEntry = slotPositions[depth][slot];
                        // offset = laneOffset / 640 in 16.16, so 320 gives 0.5.
                        int offset = (int) (((long) (laneOffset[slot] < 0 ? -(-laneOffset[slot] << 16) : laneOffset[slot] << 16) << 16) / 41943040L);
                        // x = offset × viewWidth − viewWidth / 2, so offsets 0 and 640 map to
                        // −viewWidth/2 and +viewWidth/2, and 320 lands at 0.
                        slotEntry[0] = (((offset ^ viewWidth) & 0x8000000) != 0
                                ? -(int) ((long) -offset * viewWidth >> 16)
                                : (int) ((long) offset * viewWidth >> 16)) - (viewWidth >> 1);
                        slotEntry[1] = distance;
                        slotEntry[2] = 0;
                    }
                } else {
                    slotPositions[depth] = null;
                }
            }
            String collisionName = levelPrefixes[this.levelIndex] + "_00.bin";
            // Scenery collision mask: cell size followed by the bit mask
            DataInputStream stream = null;
            try {
                stream = new DataInputStream(getClass().getResourceAsStream(collisionName));
                // The first byte is the cell size and BitMask.read fills the map from the rest;
                // read errors are ignored.
                this.cellSize = stream.readByte();
                this.collisionMap = new BitMask(0);
                this.collisionMap.read(stream);
            } catch (Exception e1) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e2) {
                    }
                }
            }
            int scrollPos;
            // The ground offset is a lerp from 0 to the vertical range groundLimit − screenHeight
            // by 1.0 minus computeSway(), in whole pixels.
            int groundOffset = FixedPoint.lerp(scrollPos = 65536 - computeSway(), 0, groundLimit - screenHeight < 0 ? -(-(groundLimit - screenHeight) << 16) : groundLimit - screenHeight << 16) < 0
                    ? -(-FixedPoint.lerp(scrollPos, 0, groundLimit - screenHeight < 0 ? -(-(groundLimit - screenHeight) << 16) : groundLimit - screenHeight << 16) >> 16)
                    : FixedPoint.lerp(scrollPos, 0, groundLimit - screenHeight < 0 ? -(-(groundLimit - screenHeight) << 16) : groundLimit - screenHeight << 16) >> 16;
            // Ground bands start at the ground image's top edge shifted by that offset and span
            // the ground image's height.
            setupSegments(screenHeight - backgrounds[2].getHeight(0) + groundOffset, backgrounds[2].getHeight(0));
        } catch (Exception e1) {
        }
    }

    /**
     * Each of the four PNG backgrounds loads only if its slot is empty, so calls from both open()
     * and loadLevel reuse images still held.
     */
    private static void loadBackgroundImages() {
        if (backgrounds[1] == null) {
            backgrounds[1] = Sprite.load("/plains-background.png");
        }
        if (backgrounds[0] == null) {
            backgrounds[0] = Sprite.load("/plains-horizon.png");
        }
        if (backgrounds[2] == null) {
            backgrounds[2] = Sprite.load("/plains-ground.png");
        }
        if (backgrounds[6] == null) {
            backgrounds[6] = Sprite.load("/plains-foreground.png");
        }
    }

    // Visible world width at the given distance
    public static int scaleSpacing(int depth) {
        // The quotient of sin(fov/2) and the sine of that angle advanced by 4194304, a quarter of
        // the 0x1000000 span angles are masked to elsewhere, gives the half-angle tangent of the
        // current camera.
        int tangent = (int) (((long) FixedPoint.sin(Camera.fieldOfView[cameraIndex] >> 1) << 16)
                / FixedPoint.sin((Camera.fieldOfView[cameraIndex] >> 1) + 4194304));
        // Width = 2 × tangent × depth + 40.0; tangent 1.0 at depth 16.0 gives 32.0 + 40.0 = 72.0.
        return ((((tangent ^ depth) & 0x8000000) != 0
                ? -(int) ((long) -tangent * depth >> 16)
                : (int) ((long) tangent * depth >> 16)) << 1) + 2621440;
    }

    /**
     * Projects a world point and turns the 16.16 results into whole pixels, dropping fractions
     * toward zero. y is also shifted by a lift built from computeSway() and the ground range, and
     * outPos[2] keeps the projected depth used for sorting.
     */
    private static void projectAim(int[] outPos, int[] point) {
        Camera.project(projected, point);
        outPos[0] = projected[0] < 0 ? -(-projected[0] >> 16) : projected[0] >> 16;
        int range = groundLimit - screenHeight < 0 ? -(-(groundLimit - screenHeight) << 16) : groundLimit - screenHeight << 16;
        int lift = ((65536 - computeSway() ^ range) & 0x8000000) != 0
                ? -(int) ((long) (-65536 - computeSway()) * range >> 16)
                : (int) ((long) (65536 - computeSway()) * range >> 16);
        outPos[1] = projected[1] + lift < 0 ? -(-(projected[1] + lift) >> 16) : projected[1] + lift >> 16;
        outPos[2] = projected[2] < 0 ? -(-projected[2] >> 16) : projected[2] >> 16;
    }

    /**
     * Scales aimY by 87381/65536, about 4/3, so the aim range 0..maxAimY (0.75) maps onto 0..1.0;
     * aimY 49152 gives 65535.
     */
    private static int computeSway() {
        if (((aimY ^ 0x15555) & 0x8000000) != 0) {
            return -(int) (-aimY * 87381L >> 16);
        }
        return (int) (aimY * 87381L >> 16);
    }

    /**
     * Builds the pause and options labels from Strings and lays out both menus again; the vibrate
     * item shares the main menu toggle's label object.
     */
    public static void initMenus() {
        BitmapFont bodyFont = ScreenManager.bodyFont;
        pauseTitle.label = new Label(ScreenManager.titleFont, "" + Strings.get(73) + "");
        resumeButton.label = new Label(bodyFont, "" + Strings.get(75) + "");
        optionsButton.label = new Label(bodyFont, "" + Strings.get(16) + "");
        quitButton.label = new Label(bodyFont, "" + Strings.get(74) + "");
        pauseMenu.layout();
        optionsTitle.label = new Label(ScreenManager.titleFont, "" + Strings.get(16) + "");
        optionsBackButton.label = new Label(ScreenManager.smallFont, "" + Strings.get(75) + "");
        vibrateButton.label = MainMenuScreen.vibrateToggle.label;
        optionsMenu.layout();
    }

    /**
     * Height is the menu item sprite height times the number of visible items, and the menu is
     * centred vertically. Four visible 30-pixel items on a 320-pixel screen give height 120 and y
     * 100.
     */
    private static void layoutMenu(MenuScreen menu) {
        menu.rect.height = 0;
        for (int idx = 0; idx < menu.items.size(); idx++) {
            MenuItem item;
            if (!(item = (MenuItem) menu.items.elementAt(idx)).hidden) {
                menu.rect.height += MainMenuScreen.menuItemSprite.getHeight(0);
            }
        }
        menu.rect.y = (short) ((screenHeight - menu.rect.height) / 2);
    }

    /**
     * Makes the screen the active overlay menu, re-centres it and selects its first item.
     */
    public final void showScreen(Screen screen) {
        layoutMenu(activeScreen = (MenuScreen) screen);
        activeScreen.selectedIndex = 0;
        activeScreen.open();
    }

    /**
     * Handles pause and options choices. Leaving with phase 0 clears pending titles and keys, so
     * the key that chose the item does not also act on the game.
     */
    public final void onButtonPressed(Screen screen, MenuItem button) {
        if (screen == pauseMenu) {
            if (button == resumeButton) {
                phase = 0;
            }
            if (button == quitButton) {
                // Quit closes the menu, hides the crosshair, builds the confirm box and moves the
                // herd to mode 4, where update waits for confirm or cancel.
                phase = 0;
                showCrosshair = false;
                String titleText = "" + Strings.get(59) + "";
                roundActive = true;
                confirmBox.rect.width = (short) (screenWidth - (Device.scaleX(confirmMargin) << 1));
                confirmBox.reset();
                confirmBox.append(smallFont, titleText);
                confirmBox.layout();
                // The height is the larger of the minimum and the text height plus half a line;
                // layout runs again to fit that height.
                confirmBox.rect.height = (short) (confirmMinHeight > confirmBox.textRect.height + smallFont.getHeight() / 2
                        ? confirmMinHeight : confirmBox.textRect.height + smallFont.getHeight() / 2);
                confirmBox.layout();
                arcadeState.requestMode(4);
            }
            if (button == optionsButton) {
                showScreen(optionsMenu);
            }
            if (button == cheatWinButton) {
                score += 10000;
                timeLeftMs = 0;
                phase = 0;
            }
        }
        if (screen == optionsMenu) {
            if (button == vibrateButton) {
                // Vibration is toggled through the main menu's handler so both menus change one
                // shared setting.
                MainMenuScreen.instance.onButtonPressed(MainMenuScreen.MENU_OPTIONS, MainMenuScreen.vibrateToggle);
            }
            if (button == optionsBackButton) {
                phase = 0;
            }
        }
        if (!isBusy()) {
            clearTitles(arcadeState.mode);
            Device.clearKeys();
        }
    }

    public static void resetInput() {
        Sound.stop(0);
    }

    /**
     * Herd mode callback that rebuilds the message box and grid for the new mode. Keys are cleared
     * on every change made while this screen is current, except the change to mode 2.
     */
    public final void onStateChanged(int state) {
        if (ScreenManager.current == this && state != 2) {
            Device.clearKeys();
        }
        switch (state) {
            case 1:
                showResults();
                break;
            case 2:
                messageBox.reset();
                messageBox.layout();
                // Entering the hunt empties the message and collapses all five grid rows.
                for (int slot = 0; slot < 5; slot++) {
                    layoutGrid.setRow(slot, 0, 0);
                }
                break;
            case 3: {
                messageBox.reset();
                messageBox.reset();
                messageBox.append(ScreenManager.titleFont, "" + Strings.get(115) + "\n");
                scoreColumns[0].reset();
                scoreColumns[1].reset();
                scoreColumns[2].reset();
                HighScoreTable scores = GameApp.highScores;
                // A session best and an all-time best are kept per weapon; every weapon above 1
                // shares the third pair.
                switch (GameApp.weapon) {
                    case 0:
                        if (score > GameApp.firstWeaponSessionBest) {
                            GameApp.firstWeaponSessionBest = score;
                        }
                        if (GameApp.firstWeaponSessionBest > GameApp.firstWeaponBest) {
                            GameApp.firstWeaponBest = GameApp.firstWeaponSessionBest;
                        }
                        break;
                    case 1:
                        if (score > GameApp.secondWeaponSessionBest) {
                            GameApp.secondWeaponSessionBest = score;
                        }
                        if (GameApp.secondWeaponSessionBest > GameApp.secondWeaponBest) {
                            GameApp.secondWeaponBest = GameApp.secondWeaponSessionBest;
                        }
                        break;
                    default:
                        if (score > GameApp.thirdWeaponSessionBest) {
                            GameApp.thirdWeaponSessionBest = score;
                        }
                        if (GameApp.thirdWeaponSessionBest > GameApp.thirdWeaponBest) {
                            GameApp.thirdWeaponBest = GameApp.thirdWeaponSessionBest;
                        }
                        break;
                }
                // A qualifying score is inserted under the placeholder name Strings.get(118), then
                // found again by matching both score and that name to get its row. The table is
                // saved only in that case.
                if (scores != null) {
                    int rank = scores.rankOf(GameApp.weapon, score);
                    int entries = scores.entryCount(GameApp.weapon);
                    if (rank != -1) {
                        scores.insert(GameApp.weapon, score, "" + Strings.get(118) + "");
                        rank = -1;
                        for (int idx = 0; idx < entries; idx++) {
                            if (score == scores.scoreAt(GameApp.weapon, idx) && scores.nameAt(GameApp.weapon, idx)
                                    .compareTo("" + Strings.get(118) + "") == 0) {
                                rank = idx;
                                break;
                            }
                        }
                        GameApp.save();
                    }
                    // Each table row adds to the score and name columns; the player's row is
                    // framed as "> name <".
                    messageBox.append(smallFont, "\n" + Strings.get(117) + "");
                    for (int idx = 0; idx < entries; idx++) {
                        if (idx == rank) {
                            scoreColumns[1].append(smallFont, "> ");
                        }
                        scoreColumns[0].append(smallFont, "" + scores.scoreAt(GameApp.weapon, idx) + "\n");
                        scoreColumns[1].append(smallFont, scores.nameAt(GameApp.weapon, idx));
                        if (idx == rank) {
                            scoreColumns[1].append(smallFont, " <\n");
                        } else {
                            scoreColumns[1].append(smallFont, "\n");
                        }
                    }
                }
                messageBox.layout();
                for (int idx = 0; idx < 3; idx++) {
                    scoreColumns[idx].layout();
                }
                for (int idx = 0; idx < 2; idx++) {
                    sideBoxes[idx].layout();
                }
                // Grid layout: message in row 1, names and scores side by side in row 2.
                layoutGrid.setRow(0, 0, 2);
                layoutGrid.setRow(1, 1, 2);
                layoutGrid.setRow(2, 2, 3);
                layoutGrid.setRow(3, 0, 0);
                layoutGrid.setRow(4, 0, 2);
                layoutGrid.setCell(1, 0, messageBox, 1, 1);
                layoutGrid.setCell(2, 0, scoreColumns[1], 4, 513);
                layoutGrid.setCell(2, 1, scoreColumns[0], 1, 1);
                layoutGrid.layout();
                break;
            }
            // Quit confirmation: phase 3 blocks gameplay input while the confirm box animates in.
            case 4:
                phase = 3;
                break;
            default:
                break;
        }
        clearTitles(state);
    }

    /**
     * Builds the weapon panel: the chosen weapon's name, its all-time and session bests, and the
     * clock in whole seconds, then shows it in grid row 1. Runs again on every selection change.
     */
    private static void showResults() {
        messageBox.reset();
        messageBox.append(levelFont, "" + Strings.get(117) + "\n\n");
        if (GameApp.weapon == 0) {
            messageBox.append(smallFont, "" + Strings.get(99) + "\n");
            messageBox.append(smallFont, "" + Strings.get(129) + " " + GameApp.firstWeaponBest + "\n");
            messageBox.append(smallFont, "" + Strings.get(130) + " " + GameApp.firstWeaponSessionBest + "\n\n");
        } else if (GameApp.weapon == 1) {
            messageBox.append(smallFont, "" + Strings.get(100) + "\n");
            messageBox.append(smallFont, "" + Strings.get(129) + " " + GameApp.secondWeaponBest + "\n");
            messageBox.append(smallFont, "" + Strings.get(130) + " " + GameApp.secondWeaponSessionBest + "\n\n");
        } else {
            messageBox.append(smallFont, "" + Strings.get(101) + "\n");
            messageBox.append(smallFont, "" + Strings.get(129) + " " + GameApp.thirdWeaponBest + "\n");
            messageBox.append(smallFont, "" + Strings.get(130) + " " + GameApp.thirdWeaponSessionBest + "\n\n");
        }
        // Time is shown in whole seconds, so 180000 ms reads as 180.
        messageBox.append(smallFont, "" + Strings.get(120) + " " + timeLeftMs / 1000 + " " + Strings.get(121) + "\n");
        messageBox.layout();
        showHud();
    }

    /**
     * Grid with only row 1 visible, holding the message box.
     */
    private static void showHud() {
        layoutGrid.setRow(0, 0, 0);
        layoutGrid.setRow(1, 1, 1);
        layoutGrid.setRow(2, 0, 0);
        layoutGrid.setRow(3, 0, 0);
        layoutGrid.setRow(4, 0, 0);
        layoutGrid.setCell(1, 0, messageBox, 1, 1);
        layoutGrid.layout();
    }

    /**
     * Adds frame milliseconds and flips blinkOn once the total passes blinkPeriod, keeping the
     * remainder; 520 ms flips it and leaves 20. One call flips at most once.
     */
    private static void tickBlink() {
        if ((blinkTimer += Application.frameMillis) > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimer -= blinkPeriod;
        }
    }

    /**
     * Per-frame logic in a fixed order: pause key, herd update, timers and animations, input for
     * the current herd mode, then the herd post-update only when no overlay is up. Nothing runs
     * while the application is paused.
     */
    public final void update() {
        if (Application.paused) {
            return;
        }
        // With a menu up, frames go to the menu; the herd still updates below.
        if (phase == 1) {
            activeScreen.update();
        } else if (phase != 3 && arcadeState.mode != 1 && arcadeState.mode != 4 && arcadeState.mode != 3
                && arcadeState.mode != 0 && !GameApp.selectingWeapon) {
            if (Device.keyPressed(65536)) {
                clearTitles(-1);
                cheatWinButton.hidden = !Device.debugMode;
                layoutMenu(pauseMenu);
                showScreen(pauseMenu);
                phase = 1;
                Device.clearKeys();
            }
        }
        arcadeState.update();
        if (isBusy()) {
            // pauseTimer grows by frameDelta up to 16384 (0.25).
            pauseTimer = pauseTimer + Application.frameDelta < 16384 ? pauseTimer + Application.frameDelta : 16384;
            if (phase == 3) {
                tickBlink();
            }
        } else {
            tickBlink();
            if (arcadeState.mode == 2) {
                // During the hunt messageTimer counts down; when it ends, the bounce restarts at
                // the top of bobTable and the message box is cleared. In any other mode it is
                // zeroed.
                if (messageTimer > 0 && (messageTimer -= Application.frameDelta) <= 0) {
                    bobIndex = 0;
                    messageBox.reset();
                }
            } else {
                messageTimer = 0;
            }
            for (int idx = 0; idx < arcadeState.animalCount; idx++) {
                // Units for which both isDead and AnimalHerd.isAlive are false advance by
                // frameDelta scaled by their unitScales entry; a scale of 0.5 advances half a
                // step.
                if (!arcadeState.isDead(idx) && !AnimalHerd.isAlive(idx)) {
                    this.unitProgress[idx] = this.units[idx].advance(((Application.frameDelta ^ this.unitScales[idx]) & 0x8000000) != 0
                            ? -(int) ((long) -Application.frameDelta * this.unitScales[idx] >> 16)
                            : (int) ((long) Application.frameDelta * this.unitScales[idx] >> 16));
                }
            }
        }
        // Mode input runs only while AnimalHerd.modeState is 0 and phase is 0 or 3.
        if (AnimalHerd.modeState == 0 && (phase == 3 || phase == 0)) {
            switch (arcadeState.mode) {
                case 1: {
                    // In mode 1 the fire key first confirms the weapon; a second press starts the
                    // hunt in mode 2 with a fresh clock.
                    if (Device.keyPressed(16)) {
                        if (GameApp.selectingWeapon) {
                            GameApp.selectingWeapon = false;
                            this.equipWeapon(GameApp.weapon);
                            showResults();
                            Device.clearKeys();
                            Application.resetClock();
                        } else {
                            Application.resetClock();
                            showResults();
                            arcadeState.requestMode(2);
                        }
                    }
                    // Keys 1 and 8 move the selection within 0 to 2 and refresh the panel.
                    if (GameApp.selectingWeapon) {
                        if (Device.keyPressed(1)) {
                            if (GameApp.weapon > 0) {
                                GameApp.weapon--;
                                showResults();
                            }
                            break;
                        }
                        if (Device.keyPressed(8) && GameApp.weapon < 2 && GameApp.weapon < 2) {
                            GameApp.weapon++;
                            showResults();
                        }
                    }
                    break;
                }
                case 2:
                    // Countdown: timeLeftMs drops by timeDecayMs per frame, clamped at 0; on
                    // reaching 0 the herd is set to mode 3 once.
                    if (!GameApp.selectingWeapon) {
                        if (timeLeftMs > 0) {
                            if (!GameApp.selectingWeapon) {
                                timeLeftMs = 0 > timeLeftMs - timeDecayMs ? 0 : timeLeftMs - timeDecayMs;
                            } else {
                                timeLeftMs = 120000;
                            }
                        } else if (timeLeftMs == 0 && !isGameOverState()) {
                            arcadeState.setMode(3);
                        }
                        // maxSpeed = accuracy × 0.6 / 100.0, so accuracy 50 gives 30.0 / 100 = 0.3
                        // (19660).
                        int accuracy = AnimalHerd.weaponAccuracy[GameApp.weapon] < 0
                                ? -(-AnimalHerd.weaponAccuracy[GameApp.weapon] << 16)
                                : AnimalHerd.weaponAccuracy[GameApp.weapon] << 16;
                        int scaledAccuracy = ((0x9999 ^ accuracy) & 0x8000000) != 0
                                ? -(int) (-39321L * accuracy >> 16)
                                : (int) (39321L * accuracy >> 16);
                        int maxSpeed = (int) (((long) scaledAccuracy << 16) / 6553600L);
                        // accelRate = stability × 2.1 / 100.0; accel scales it by the frame step,
                        // and friction is four times accel.
                        int stability = AnimalHerd.weaponStability[GameApp.weapon] < 0
                                ? -(-AnimalHerd.weaponStability[GameApp.weapon] << 16)
                                : AnimalHerd.weaponStability[GameApp.weapon] << 16;
                        int scaledStability = ((0x21999 ^ stability) & 0x8000000) != 0
                                ? -(int) (-137625L * stability >> 16)
                                : (int) (137625L * stability >> 16);
                        int accelRate = (int) (((long) scaledStability << 16) / 6553600L);
                        int accel = ((accelRate ^ Application.frameDelta) & 0x8000000) != 0
                                ? -(int) ((long) -accelRate * Application.frameDelta >> 16)
                                : (int) ((long) accelRate * Application.frameDelta >> 16);
                        int friction = accel << 2;
                        // 495 is the bitwise union of the four masks 162, 324, 97 and 392 tested
                        // below, so this checks for any aim key being held.
                        if (Device.keyDown(495)) {
                            stillTicks += Application.frameDelta;
                        } else {
                            stillTicks = 0;
                        }
                        // Fine aiming right after a direction key is pressed
                        if (Device.keyDown(495) && stillTicks < steadyThreshold
                                && (aimVelocity[0] < 0 ? -aimVelocity[0] : aimVelocity[0]) < velocityThreshold
                                && (aimVelocity[1] < 0 ? -aimVelocity[1] : aimVelocity[1]) < velocityThreshold) {
                            accel >>= 3;
                        }
                        // Each held key pushes its velocity toward ±maxSpeed and stops at that
                        // limit; horizontal and vertical are handled separately.
                        if (Device.keyDown(162)) {
                            aimVelocity[0] = -maxSpeed > aimVelocity[0] - accel ? -maxSpeed : aimVelocity[0] - accel;
                        } else if (Device.keyDown(324)) {
                            aimVelocity[0] = maxSpeed < aimVelocity[0] + accel ? maxSpeed : aimVelocity[0] + accel;
                        }
                        if (Device.keyDown(97)) {
                            aimVelocity[1] = -maxSpeed > aimVelocity[1] - accel ? -maxSpeed : aimVelocity[1] - accel;
                        } else if (Device.keyDown(392)) {
                            aimVelocity[1] = maxSpeed < aimVelocity[1] + accel ? maxSpeed : aimVelocity[1] + accel;
                        }
                        // Position integrates velocity × frameDelta and is then clamped to the aim
                        // box.
                        aimPos[0] = aimPos[0] + (((aimVelocity[0] ^ Application.frameDelta) & 0x8000000) != 0
                                ? -(int) ((long) -aimVelocity[0] * Application.frameDelta >> 16)
                                : (int) ((long) aimVelocity[0] * Application.frameDelta >> 16));
                        aimPos[1] = aimPos[1] + (((aimVelocity[1] ^ Application.frameDelta) & 0x8000000) != 0
                                ? -(int) ((long) -aimVelocity[1] * Application.frameDelta >> 16)
                                : (int) ((long) aimVelocity[1] * Application.frameDelta >> 16));
                        aimPos[0] = aimPos[0] < 0 ? 0 : aimPos[0] > 65536 ? 65536 : aimPos[0];
                        aimPos[1] = aimPos[1] < 0 ? 0 : aimPos[1] > maxAimY ? maxAimY : aimPos[1];
                        // Friction applies only with no aim key held, and stops at zero instead of
                        // reversing the direction.
                        if (!Device.keyDown(495)) {
                            if (aimVelocity[0] > 0) {
                                aimVelocity[0] = 0 > aimVelocity[0] - friction ? 0 : aimVelocity[0] - friction;
                            } else if (aimVelocity[0] < 0) {
                                aimVelocity[0] = 0 < aimVelocity[0] + friction ? 0 : aimVelocity[0] + friction;
                            }
                            if (aimVelocity[1] > 0) {
                                aimVelocity[1] = 0 > aimVelocity[1] - friction ? 0 : aimVelocity[1] - friction;
                            } else if (aimVelocity[1] < 0) {
                                aimVelocity[1] = 0 < aimVelocity[1] + friction ? 0 : aimVelocity[1] + friction;
                            }
                        }
                        // Velocity pointing into a clamped edge is zeroed; motion away from the
                        // edge is kept.
                        if (aimPos[0] <= 0 && aimVelocity[0] < 0) {
                            aimVelocity[0] = 0;
                        } else if (aimPos[0] >= 65536 && aimVelocity[0] > 0) {
                            aimVelocity[0] = 0;
                        }
                        if (aimPos[1] == 0 && aimVelocity[1] < 0) {
                            aimVelocity[1] = 0;
                        } else if (aimPos[1] >= maxAimY && aimVelocity[1] > 0) {
                            aimVelocity[1] = 0;
                        }
                        // aimX and aimY feed the camera, ground and foreground shifts.
                        aimX = aimPos[0];
                        aimY = aimPos[1];
                        this.bobTimer += Application.frameDelta;
                        // The mask keeps bobTimer within 0..0x3ffff.
                        this.bobTimer &= 0x3ffff;
                        int baseX = aimPos[0];
                        int baseY = aimPos[1];
                        // Crosshair size as a fraction of the screen in 16.16; the sway amplitude
                        // is that fraction times aimSpread.
                        int crossW = (crosshairSprite.getWidth(0) < 0 ? -(-crosshairSprite.getWidth(0) << 16) : crosshairSprite.getWidth(0) << 16) / screenWidth;
                        int crossH = (crosshairSprite.getHeight(0) < 0 ? -(-crosshairSprite.getHeight(0) << 16) : crosshairSprite.getHeight(0) << 16) / screenHeight;
                        int spreadX = ((crossW ^ this.aimSpread) & 0x8000000) != 0
                                ? -(int) ((long) -crossW * this.aimSpread >> 16)
                                : (int) ((long) crossW * this.aimSpread >> 16);
                        int spreadY = ((crossH ^ this.aimSpread) & 0x8000000) != 0
                                ? -(int) ((long) -crossH * this.aimSpread >> 16)
                                : (int) ((long) crossH * this.aimSpread >> 16);
                        // aimSpread moves toward the target by frameDelta each frame (65536 ×
                        // frameDelta >> 16) and snaps to it instead of passing it.
                        this.targetSpread = this.shotPending ? AnimalHerd.weaponRange(GameApp.weapon) : AnimalHerd.weaponPower(GameApp.weapon);
                        if (this.aimSpread < this.targetSpread) {
                            this.aimSpread += ((0x10000 ^ Application.frameDelta) & 0x8000000) != 0
                                    ? -(int) (-65536L * Application.frameDelta >> 16)
                                    : (int) (65536L * Application.frameDelta >> 16);
                            if (this.aimSpread > this.targetSpread) {
                                this.aimSpread = this.targetSpread;
                            }
                        } else if (this.aimSpread > this.targetSpread) {
                            this.aimSpread -= ((0x10000 ^ Application.frameDelta) & 0x8000000) != 0
                                    ? -(int) (-65536L * Application.frameDelta >> 16)
                                    : (int) (65536L * Application.frameDelta >> 16);
                            if (this.aimSpread < this.targetSpread) {
                                this.aimSpread = this.targetSpread;
                            }
                        }
                        // Once the widened target is reached the shot flag clears, so the target
                        // drops back to weaponPower on the next frame.
                        if (this.shotPending && this.aimSpread == this.targetSpread) {
                            this.shotPending = false;
                        }
                        // Different rates keep the x and y sway out of step, and the y wave uses
                        // the shifted angle. Debug mode sets both rates to 0 so the sway angles
                        // stop changing.
                        int swayXRate = 126;
                        int swayYRate = 109;
                        if (Device.debugMode) {
                            swayYRate = 0;
                            swayXRate = 0;
                        }
                        int swayX = ((spreadX ^ FixedPoint.sin(this.swayTimer * swayXRate & 0xffffff)) & 0x8000000) != 0
                                ? -(int) ((long) -spreadX * FixedPoint.sin(this.swayTimer * swayXRate & 0xffffff) >> 16)
                                : (int) ((long) spreadX * FixedPoint.sin(this.swayTimer * swayXRate & 0xffffff) >> 16);
                        int swayY = ((spreadY ^ FixedPoint.sin((this.swayTimer * swayYRate & 0xffffff) + 4194304)) & 0x8000000) != 0
                                ? -(int) ((long) -spreadY * FixedPoint.sin((this.swayTimer * swayYRate & 0xffffff) + 4194304) >> 16)
                                : (int) ((long) spreadY * FixedPoint.sin((this.swayTimer * swayYRate & 0xffffff) + 4194304) >> 16);
                        this.swayTimer += Application.frameDelta;
                        crosshairPos[0] = baseX + swayX;
                        crosshairPos[1] = baseY + swayY;
                        // A held sideways key, or an x speed above 16, marks the camera for
                        // rebuilding in paint.
                        if (!Device.keyDown(162)) {
                            if (Device.keyDown(324) || (aimVelocity[0] < 0 ? -aimVelocity[0] : aimVelocity[0]) > 16) {
                                cameraDirty = true;
                            }
                        } else {
                            cameraDirty = true;
                        }
                        if (timeLeftMs > 0) {
                            // Firing needs time left, the fire key and canEat; the crosshair
                            // fraction becomes pixels for shootAt, so 0.5 on a 240-pixel-wide
                            // screen gives x 120.
                            if (Device.keyDown(16) && arcadeState.canEat()) {
                                arcadeState.consumeFood();
                                int widthFixed = screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16;
                                int heightFixed = screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16;
                                int scaledX = ((crosshairPos[0] ^ widthFixed) & 0x8000000) != 0
                                        ? -(int) ((long) -crosshairPos[0] * widthFixed >> 16)
                                        : (int) ((long) crosshairPos[0] * widthFixed >> 16);
                                int scaledY = ((crosshairPos[1] ^ heightFixed) & 0x8000000) != 0
                                        ? -(int) ((long) -crosshairPos[1] * heightFixed >> 16)
                                        : (int) ((long) crosshairPos[1] * heightFixed >> 16);
                                int shotX = scaledX < 0 ? -(-scaledX >> 16) : scaledX >> 16;
                                int shotY = scaledY < 0 ? -(-scaledY >> 16) : scaledY >> 16;
                                this.shotPending = true;
                                arcadeState.shootAt(shotX, shotY);
                                if (MainMenuScreen.vibrateOn) {
                                    Application.display.vibrate(100);
                                }
                                Device.clearKeys();
                            }
                        }
                    }
                    break;
                case 3: {
                    // Results: the fire key returns to the main menu.
                    if (Device.keyPressed(16)) {
                        Device.clearKeys();
                        ((ScreenManager) GameApp.screenManager).showWithBack((Screen) MainMenuScreen.mainMenu, (Screen) null);
                    }
                    break;
                }
                case 4:
                    // Quit confirmation: key 32768 saves when the main menu has an action pending
                    // and leaves to the main menu; key 65536 cancels back to the hunt and shows
                    // the crosshair again.
                    if (roundActive) {
                        if (Device.keyDown(32768)) {
                            if (MainMenuScreen.pendingAction != -1) {
                                GameApp.save();
                            }
                            arcadeState.mode = 2;
                            phase = 0;
                            ((ScreenManager) GameApp.screenManager).show(MainMenuScreen.mainMenu);
                            showCrosshair = true;
                            break;
                        }
                        if (Device.keyDown(65536)) {
                            Device.clearKeys();
                            phase = 0;
                            arcadeState.requestMode(2);
                            showCrosshair = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // The post-update runs only in live play; in phase 3 the herd's modeTime advances instead,
        // and it drives the confirm box animation in paint.
        if (!isBusy()) {
            arcadeState.postUpdate();
            return;
        }
        if (phase == 3) {
            arcadeState.modeTime += Application.frameDelta;
        }
    }

    /**
     * Adds v_points for the animal's type times the herd's killMultiplier and sets its popup;
     * scored decides whether the kill also counts per type. A duck (250) with multiplier 2 adds
     * 500 and shows "+250 X2".
     */
    public final void registerKill(int index, boolean scored) {
        int animalType = arcadeState.animalType[index];
        if (scored) {
            killCount++;
            killsByType[animalType]++;
        }
        short points = v_points[animalType];
        int multiplier = arcadeState.killMultiplier;
        score += points * multiplier;
        if (multiplier > 1) {
            popupTexts[index] = "+" + points + " X" + multiplier;
        } else {
            popupTexts[index] = "+" + points;
        }
        popupScales[index] = 65536;
        this.buildScoreText();
    }

    /**
     * Replaces the message with a single string and shows it in the HUD row.
     */
    public final void showTimeUp() {
        messageBox.reset();
        messageBox.append(smallFont, "" + Strings.get(98) + "");
        messageBox.layout();
        showHud();
    }

    public static void clearMessage() {
        messageBox.reset();
        messageBox.layout();
        showHud();
    }

    /**
     * Requests mode 3, whose callback builds the high score table.
     */
    public static void endRound() {
        arcadeState.requestMode(3);
    }

    // Returns 1 when scenery is hit, 0 when an animal is hit and -1 on a miss
    public final int hitTest(int px, int py) {
        // Layers are searched from near to far and the search stops at the first layer with any
        // hit, so nearer scenery or animals hide farther ones.
        hitResult = -1;
        hitLayer = -1;
        for (int depth = 0; depth < 3; depth++) {
            // A scenery hit in this layer is recorded first; an animal in the same layer replaces
            // it only when it is a bird type (5, 7, 8) or no scenery was hit.
            if (this.hitSlot(px, py, depth)) {
                hitResult = 1;
                hitLayer = depth;
            }
            int found;
            int order = 0;
            while (true) {
                if (order >= arcadeState.animalCount) {
                    found = 0;
                    break;
                }
                // Animals are checked from the end of drawOrder, the last drawn first, so the one
                // drawn on top wins.
                int unit = this.drawOrder[arcadeState.animalCount - order - 1];
                if (depthIndex(arcadeState.animalPos[unit]) == depth) {
                    projectAim(this.scratchPos, arcadeState.animalPos[unit]);
                    int unitWidth = this.units[unit].right - this.units[unit].left;
                    int unitHeight = this.units[unit].bottom - this.units[unit].top;
                    int animalType = arcadeState.animalType[unit];
                    int unitLeft = this.scratchPos[0] + this.units[unit].left;
                    int unitTop = this.scratchPos[1] + this.units[unit].top;
                    int sink;
                    // A fleeing animal's box shrinks by fleeProgress × height, half from each end;
                    // a 40-pixel box at 0.5 becomes its middle 20 pixels.
                    if ((sink = arcadeState.fleeProgress[unit]) > 0) {
                        int sinkHeight = ((sink ^ unitHeight) & 0x8000000) != 0
                                ? -(int) ((long) -sink * unitHeight >> 16)
                                : (int) ((long) sink * unitHeight >> 16);
                        unitTop += sinkHeight >> 1;
                        unitHeight -= sinkHeight;
                    }
                    int partMask = -1;
                    int hiddenPart;
                    // The type's hidden part is masked out of part tests; hidden part 2 gives mask
                    // ~4.
                    if ((hiddenPart = AnimalHerd.hiddenParts[arcadeState.animalType[unit]]) != -1) {
                        partMask = ~0 & ~(1 << hiddenPart);
                    }
                    if (px > unitLeft && px < unitLeft + unitWidth && py > unitTop && py < unitTop + unitHeight) {
                        // Bird types count any hit inside the box, with no part test.
                        if (animalType == 5 || animalType == 7 || animalType == 8) {
                            hitIndex = unit;
                            hitLayer = depth;
                            this.hitPriority = true;
                            found = 1;
                            break;
                        }
                        int localX = px - this.scratchPos[0];
                        int localY = py - this.scratchPos[1];
                        int part;
                        if ((part = this.units[unit].hitPart(localX, localY, partMask)) != -1) {
                            // On the type's vital part, a match found by hitSubPart records 999
                            // instead of the part number.
                            if (part == AnimalHerd.vitalParts[arcadeState.animalType[unit]]) {
                                if (this.units[unit].hitSubPart(localX, localY, part, 1, 2, 0, 0) != -1) {
                                    hitPart = 999;
                                } else {
                                    hitPart = part;
                                }
                            } else {
                                hitPart = part;
                            }
                            if (hitResult == -1) {
                                hitIndex = unit;
                            }
                            hitLayer = depth;
                            found = 1;
                            break;
                        }
                    }
                }
                order++;
            }
            if (found != 0 && (this.hitPriority || hitResult == -1)) {
                this.hitPriority = false;
                hitResult = 0;
                hitLayer = depth;
            }
            if (hitLayer != -1) {
                break;
            }
        }
        return hitResult;
    }

    /**
     * Tests the point against each scenery slot of the layer: first the sprite box, then the
     * collision bit under the pixel. Any exception counts as a miss.
     */
    private boolean hitSlot(int px, int py, int layer) {
        try {
            Sprite sprite = getLayer(layer);
            if (slotPositions[layer] == null) {
                return false;
            }
            for (int slot = 0; slot < slotPositions[layer].length; slot++) {
                int[] entry = slotPositions[layer][slot];
                projectAim(slotPos, entry);
                int frame = laneSlots[GameApp.levelId][layer][slot];
                // Scenery is anchored at the bottom centre of its projected slot.
                int left = slotPos[0] - (sprite.getWidth(frame) >> 1);
                int top = slotPos[1] - sprite.getHeight(frame);
                if (px >= left && px < left + sprite.getWidth(frame) && py >= top && py < top + sprite.getHeight(frame)) {
                    int localX = px - left;
                    int localY = py - top;
                    // Cell coordinates include the frame's offset in the sheet, and a row holds
                    // width / cellSize cells rounded up. Width 50 and cell size 4 give 13 cells
                    // per row, so cell (3, 2) is bit 29.
                    int cellX = (sprite.getOffsetX(frame) + localX) / this.cellSize;
                    int cellY = (sprite.getOffsetY(frame) + localY) / this.cellSize;
                    int width;
                    int cellsPerRow = (width = sprite.getImage(frame).getWidth()) / this.cellSize;
                    int extraCell = width % this.cellSize == 0 ? 0 : 1;
                    if (this.collisionMap.get(cellX + cellY * (cellsPerRow + extraCell))) {
                        hitResult = 1;
                        hitIndex = slot;
                        hitLayer = layer;
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e1) {
            return false;
        }
    }

    /**
     * Draws the prompt centred at captionY only on blink-on frames, and never while phase is 1 or
     * 2.
     */
    private static void drawCaption(Graphics graphics, boolean blink) {
        BitmapFont font = ScreenManager.smallFont;
        if (phase != 2 && phase != 1 && blink) {
            drawCentered(graphics, font, "" + Strings.get(77) + "", captionY);
        }
    }

    /**
     * Centres the text horizontally: x = (screenWidth − width) / 2.
     */
    private static void drawCentered(Graphics graphics, BitmapFont font, String text, int y) {
        short textWidth = font.stringWidth(text);
        font.drawString(graphics, text, screenWidth - textWidth >> 1, y, screenRect);
    }

    private static void clearTitles(int state) {
        pendingTitle = null;
        pendingSubtitle = null;
    }

    /**
     * Rebuilds the score line, right-aligned 4 scaled pixels from the edge, and one kill count per
     * goal of this slot; goals whose type is 10 get no text.
     */
    private void buildScoreText() {
        this.scoreText = "" + Strings.get(119) + " " + score;
        int width = screenWidth;
        short textWidth = smallFont.stringWidth(this.scoreText);
        this.scoreTextX = width - (textWidth + Device.scaleX(4));
        for (int idx = 0; idx < killTypeCount; idx++) {
            byte killType;
            if ((killType = killTypes[idx][arcadeSlot]) != 10) {
                this.killTexts[idx] = "" + killsByType[killType];
                this.killTextWidths[idx] = smallFont.stringWidth(this.killTexts[idx]) + Device.scaleX(4);
            } else {
                this.killTexts[idx] = null;
            }
        }
    }

    // Shell sort of the animals by projected depth, carrying their indices along
    private void sortDrawOrder() {
        // Keys are each animal's projected depth, and the order array starts as the identity.
        for (int idx = 0; idx < arcadeState.animalCount; idx++) {
            projectAim(this.scratchPos, arcadeState.animalPos[idx]);
            this.drawDepth[idx] = this.scratchPos[2];
            this.drawOrder[idx] = idx;
        }
        int[] keys = this.drawDepth;
        int[] order = this.drawOrder;
        // Gaps shrink by halves from half the animal count. Only the entries of the current
        // animals are sorted.
        for (int gap = arcadeState.animalCount / 2; gap > 0; gap /= 2) {
            for (int start = 0; start < gap; start++) {
                boolean ascending = true;
                int[] ties = null;
                // Insertion sort along each gap-strided chain. With ascending true and no tie
                // array, an element moves back only while it is smaller than its predecessor, so
                // equal depths keep their order. Depths 30, 10, 20 end as order 1, 2, 0.
                for (int pos = start + gap; pos < arcadeState.animalCount; pos += gap) {
                    for (int back = pos; back >= gap; back -= gap) {
                        int prev = back - gap;
                        if ((ascending || keys[back] <= keys[prev]) && (!ascending || keys[back] >= keys[prev])
                                && (ascending || ties == null || keys[back] != keys[prev] || ties[back] <= ties[prev])
                                && (!ascending || ties == null || keys[back] != keys[prev] || ties[back] >= ties[prev])) {
                            break;
                        }
                        int swapKey = keys[back];
                        keys[back] = keys[prev];
                        keys[prev] = swapKey;
                        if (order != null) {
                            int swapOrder = order[back];
                            order[back] = order[prev];
                            order[prev] = swapOrder;
                        }
                        if (ties != null) {
                            int swapTie = ties[back];
                            ties[back] = ties[prev];
                            ties[prev] = swapTie;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws horizon, background and ground in that order, each shifted by the aim.
     */
    private void drawTerrain(Graphics graphics) {
        // horizonScroll advances by the group's speed and resets once past (2 × horizon width − 1)
        // pixels in 16.16.
        if ((horizonScroll += levelScrollSpeeds[this.levelIndex])
                > ((backgrounds[0].getWidth(0) << 1) - 1 < 0 ? -(-((backgrounds[0].getWidth(0) << 1) - 1) << 16) : (backgrounds[0].getWidth(0) << 1) - 1 << 16)) {
            horizonScroll = 0;
        }
        int horizonX = -horizonScroll < 0 ? -(horizonScroll >> 16) : -horizonScroll >> 16;
        int scrollPos;
        int groundOffset = FixedPoint.lerp(scrollPos = 65536 - computeSway(), 0, groundLimit - screenHeight < 0 ? -(-(groundLimit - screenHeight) << 16) : groundLimit - screenHeight << 16) < 0
                ? -(-FixedPoint.lerp(scrollPos, 0, groundLimit - screenHeight < 0 ? -(-(groundLimit - screenHeight) << 16) : groundLimit - screenHeight << 16) >> 16)
                : FixedPoint.lerp(scrollPos, 0, groundLimit - screenHeight < 0 ? -(-(groundLimit - screenHeight) << 16) : groundLimit - screenHeight << 16) >> 16;
        short groundHeight = backgrounds[2].getHeight(0);
        int horizonY;
        if ((horizonY = screenHeight - (groundHeight + Device.scaleY(levelHeights[this.levelIndex]) + backgrounds[0].getHeight(0)) + groundOffset) > 0) {
            horizonY = 0;
        }
        // Copies are laid at steps of 2 × width − 1 on the doubled axis and drawn at half that
        // coordinate, so neighbours sit just under one width apart and overlap at the seams.
        for (; horizonX < Device.width << 1; horizonX += (backgrounds[0].getWidth(0) << 1) - 1) {
            backgrounds[0].draw(graphics, 0, horizonX / 2, horizonY);
        }
        int scaledOffset;
        // The background shifts left by a lerp of aimX over (its width − screen width), so aim 0
        // shows its left edge.
        int backgroundX = (scaledOffset = -FixedPoint.lerp(aimX, 0,
                backgrounds[1].getWidth(0) - Device.width < 0 ? -(-(backgrounds[1].getWidth(0) - Device.width) << 16)
                : backgrounds[1].getWidth(0) - Device.width << 16)) < 0 ? -(-scaledOffset >> 16) : scaledOffset >> 16;
        while (backgroundX < backgrounds[1].getWidth(0)) {
            backgrounds[1].draw(graphics, 0, backgroundX, screenHeight - (groundHeight + backgrounds[1].getHeight(0)) + groundOffset);
            backgroundX += backgrounds[1].getWidth(0);
        }
        // The ground is drawn in 4 pixel rows, each scaled to its own distance
        Sprite ground = backgrounds[2];
        int groundY = screenHeight - groundHeight + groundOffset;
        int rowY = groundY;
        for (int segment = 0; segment < segmentHeights.length; segment++) {
            for (int row = 0; row < segmentHeights[segment]; row += 4) {
                // fraction is row / band height in 16.16; the row's distance is interpolated
                // between the band's two depth boundaries, and the projected left edge at that
                // distance gives where its tiles start.
                int fraction = (int) (((long) (row < 0 ? -(-row << 16) : row << 16) << 16)
                        / (segmentHeights[segment] < 0 ? -(-segmentHeights[segment] << 16) : segmentHeights[segment] << 16));
                int distance;
                int halfWidth = scaleSpacing(distance = FixedPoint.lerp(fraction, segmentDepths[segment], segmentDepths[segment + 1])) >> 1;
                rowPoint[0] = -halfWidth;
                rowPoint[1] = distance;
                rowPoint[2] = 0;
                projectAim(projectedPoint, rowPoint);
                int tileX = projectedPoint[0];
                // Each 4-pixel row tiles the whole ground image across the screen, clipped to that
                // row, so every row takes its horizontal start from its own distance.
                int[] clip = {0, rowY, Device.width, 4};
                for (; tileX < screenWidth; tileX += ground.getWidth(0)) {
                    if (tileX > -ground.getWidth(0)) {
                        ground.drawClipped(graphics, 0, tileX, groundY, clip);
                    }
                }
                rowY += 4;
            }
        }
        // Restores the full clip that the rows narrowed.
        graphics.setClip(0, 0, Device.width, Device.height);
    }

    /**
     * Splits the ground into bands by projecting points at depths 80.0, 40.0, 16.0, 10.0 and 10.0;
     * each band's height is the y gap from the previous boundary, beginning at startY. The
     * repeated 10.0 gives a zero fifth gap, which is then replaced by whatever of totalHeight the
     * first four leave.
     */
    private static void setupSegments(int startY, int totalHeight) {
        int previousY = startY;
        segmentDepths[0] = 9830400;
        segmentDepths[1] = depthThresholds[2];
        segmentDepths[2] = depthThresholds[1];
        segmentDepths[3] = depthThresholds[0];
        segmentDepths[4] = 655360;
        segmentDepths[5] = 655360;
        int remaining = totalHeight;
        for (int idx = 1; idx < segmentDepths.length; idx++) {
            segmentPoint[0] = 0;
            segmentPoint[1] = segmentDepths[idx];
            segmentPoint[2] = 0;
            projectAim(projectedPoint, segmentPoint);
            segmentHeights[idx - 1] = projectedPoint[1] - previousY;
            remaining -= segmentHeights[idx - 1];
            previousY = projectedPoint[1];
        }
        segmentHeights[4] = remaining;
    }

    /**
     * Layers 0, 1 and 2 map to the mid-near, mid-mid and mid-far sheets; any other value gives
     * null.
     */
    private static Sprite getLayer(int layer) {
        switch (layer) {
            case 0:
                return backgrounds[5];
            case 1:
                return backgrounds[4];
            case 2:
                return backgrounds[3];
            default:
                return null;
        }
    }

    /**
     * Draws one depth layer: its living animals in drawOrder first, then the layer's scenery in
     * front of them, plus the level group 2 overlays.
     */
    private void drawSlotsAt(Graphics graphics, int layer) {
        for (int idx = 0; idx < arcadeState.animalCount; idx++) {
            int unit = this.drawOrder[idx];
            if (!arcadeState.isDead(unit) && depthIndex(arcadeState.animalPos[unit]) == layer) {
                unitPos[0] = arcadeState.animalPos[unit][0];
                unitPos[1] = arcadeState.animalPos[unit][1];
                unitPos[2] = arcadeState.animalPos[unit][2];
                projectAim(this.scratchPos, unitPos);
                int unitX = this.scratchPos[0];
                int unitY = this.scratchPos[1];
                int sink;
                if ((sink = arcadeState.fleeProgress[unit]) > 0) {
                    // A fleeing animal is drawn lowered by half its sink and clipped to the
                    // shrunken box hitTest uses; the clip is restored afterwards.
                    int clipY = unitY + this.units[unit].top;
                    int unitHeight = this.units[unit].bottom - this.units[unit].top;
                    int sinkHeight = ((sink ^ unitHeight) & 0x8000000) != 0
                            ? -(int) ((long) -sink * unitHeight >> 16)
                            : (int) ((long) sink * unitHeight >> 16);
                    unitY += sinkHeight >> 1;
                    graphics.setClip(0, clipY + (sinkHeight >> 1), Device.width, unitHeight - sinkHeight);
                }
                this.units[unit].draw(graphics, unitX, unitY, false);
                if (sink > 0) {
                    graphics.setClip(0, 0, Device.width, Device.height);
                }
            }
        }
        try {
            if (slotPositions[layer] == null) {
                return;
            }
            for (int slot = 0; slot < slotPositions[layer].length; slot++) {
                int[] entry = slotPositions[layer][slot];
                projectAim(slotPos, entry);
                int frame = laneSlots[GameApp.levelId][layer][slot];
                Sprite sprite;
                (sprite = getLayer(layer)).draw(graphics, frame, slotPos[0] - (sprite.getWidth(frame) >> 1), slotPos[1] - sprite.getHeight(frame) + 4);
                // Overlays exist only in level group 2 and only for the frames listed in
                // hiddenSlots.
                if (this.levelIndex == 2) {
                    boolean hasOverlay;
                    check: {
                        if (hiddenSlots[this.levelIndex] != null && hiddenSlots[this.levelIndex][layer] != null) {
                            int[] frames = hiddenSlots[this.levelIndex][layer];
                            for (int h = 0; h < frames.length; h++) {
                                if (frames[h] == frame) {
                                    hasOverlay = true;
                                    break check;
                                }
                            }
                        }
                        hasOverlay = false;
                    }
                    if (hasOverlay) {
                        int[][] overlayList = v_overlay_pos[this.levelIndex][layer][frame];
                        int overlayFrame = v_overlay_y[this.levelIndex][layer];
                        for (int ov = 0; overlayList != null && ov < overlayList.length; ov++) {
                            // Overlay x is the sprite's left plus (scaled offset − overlay width)
                            // / 2, and y is built the same way from the top.
                            sprite.draw(graphics, overlayFrame,
                                    slotPos[0] - (sprite.getWidth(frame) >> 1)
                                    + (Device.scaleX(overlayList[ov][0]) - sprite.getWidth(overlayFrame) >> 1),
                                    slotPos[1] - sprite.getHeight(frame)
                                    + (Device.scaleY(overlayList[ov][1]) - sprite.getHeight(overlayFrame) >> 1));
                        }
                    }
                }
            }
        } catch (Exception e1) {
        }
    }

    /**
     * Draws either the weapon selection screen or the game scene with its HUD; while a weapon is
     * being chosen no world is drawn.
     */
    public final void paint(Graphics graphics) {
        if (GameApp.selectingWeapon) {
            int titleY = Device.scaleY(16);
            graphics.setColor(0);
            graphics.fillRect(0, 0, Device.width, Device.height);
            int boxPad = Device.scaleX(8);
            int boxW = Device.scaleX(156);
            int boxH = Device.scaleY(212);
            // The box widens to the longest label plus four pads when the scaled width is too
            // small.
            if (boxW - (boxPad << 2) < this.maxLabelWidth) {
                boxW = this.maxLabelWidth + (boxPad << 2);
            }
            int boxX = Device.width / 2 - boxW / 2;
            int boxY = Device.height / 2 - boxH / 2;
            short menuBarY = MainMenuScreen.instance.menuBar.rect.y;
            graphics.setColor(13203748);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            graphics.setColor(14157575);
            graphics.fillRect(boxX + boxPad, boxY + boxPad, boxW - (boxPad << 1), boxH - (boxPad << 1));
            graphics.setColor(0);
            graphics.drawRect(boxX, boxY, boxW, boxH);
            drawCentered(graphics, ScreenManager.titleFont, "" + Strings.get(127) + "", titleY);
            int rowY = boxY + Device.scaleY(28);
            // Three weapon rows 60 scaled pixels apart; the current weapon gets an outline 8
            // pixels wider on each side and 4 pixels taller at top and bottom.
            for (int row = 0; row < 3; row++) {
                weaponIcons.draw(graphics, row, Device.width / 2 - weaponIcons.getWidth(row) / 2, rowY);
                drawCentered(graphics, ScreenManager.smallFont, "" + AnimalHerd.weaponLabel(row),
                        rowY + weaponIcons.getHeight(row) + 6);
                if (GameApp.weapon == row) {
                    graphics.setColor(15658734);
                    graphics.drawRect(Device.width / 2 - weaponIcons.getWidth(row) / 2 - 8, rowY - 4,
                            weaponIcons.getWidth(row) + 16, weaponIcons.getHeight(row) + 8);
                }
                rowY += Device.scaleY(60);
            }
            boolean blinkState = blinkOn;
            // On this screen the caption sits above the soft keys.
            captionY = menuBarY - ScreenManager.softkeyHeight;
            drawCaption(graphics, blinkState);
        } else {
            // The camera is rebuilt at most once per frame, and only after sideways aim.
            if (cameraDirty) {
                initCamera(0);
                cameraDirty = false;
            }
            this.sortDrawOrder();
            this.drawTerrain(graphics);
            // Drawing calls that narrow the clip set Sprite.clipDirty; the clip is reset here
            // before the layers are drawn.
            if (Sprite.clipDirty) {
                graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                Sprite.clipDirty = false;
            }
            // Layers go far, mid, near, so nearer layers cover farther ones.
            this.drawSlotsAt(graphics, 2);
            this.drawSlotsAt(graphics, 1);
            this.drawSlotsAt(graphics, 0);
            Sprite foreground = backgrounds[6];
            // The foreground slides with aimX across scrollLimit minus the screen width and rises
            // by computeSway() × the vertical range.
            int scrollX = -FixedPoint.lerp(aimX, 0,
                    scrollLimit - Device.width < 0 ? -(-(scrollLimit - Device.width) << 16) : scrollLimit - Device.width << 16);
            int range = groundLimit - screenHeight < 0 ? -(-(groundLimit - screenHeight) << 16) : groundLimit - screenHeight << 16;
            int lift = ((computeSway() ^ range) & 0x8000000) != 0
                    ? -(int) ((long) -computeSway() * range >> 16)
                    : (int) ((long) computeSway() * range >> 16);
            int foregroundY = groundLimit - foreground.getHeight(0) - (lift < 0 ? -(-lift >> 16) : lift >> 16);
            int foregroundX = scrollX < 0 ? -(-scrollX >> 16) : scrollX >> 16;
            // At least one copy is drawn, then more until the screen width is covered.
            do {
                foreground.draw(graphics, 0, foregroundX, foregroundY);
            } while ((foregroundX += foreground.getWidth(0)) < screenWidth);
            if (phase == 1) {
                if (Sprite.clipDirty) {
                    graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                    Sprite.clipDirty = false;
                }
                MainMenuScreen.instance.drawMenu(graphics, activeScreen, true);
                activeScreen.paint(graphics);
                short menuBarY = MainMenuScreen.instance.menuBar.rect.y;
                ScreenManager.drawSoftkey(graphics, 0, "" + Strings.get(70) + "", menuBarY, ScreenManager.softkeyHeight, 0, 0);
            } else {
                // Crosshair, weapon and pause icon appear only during live hunting.
                if (!isBusy() && arcadeState.mode == 2) {
                    if (this.showCrosshair) {
                        int widthFixed = screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16;
                        int heightFixed = screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16;
                        int crossX = ((crosshairPos[0] ^ widthFixed) & 0x8000000) != 0
                                ? -(int) ((long) -crosshairPos[0] * widthFixed >> 16)
                                : (int) ((long) crosshairPos[0] * widthFixed >> 16);
                        int crossY = ((crosshairPos[1] ^ heightFixed) & 0x8000000) != 0
                                ? -(int) ((long) -crosshairPos[1] * heightFixed >> 16)
                                : (int) ((long) crosshairPos[1] * heightFixed >> 16);
                        int weaponFrame = 0;
                        int idle = 1;
                        crosshairSprite.draw(graphics, 0, (crossX < 0 ? -(-crossX >> 16) : crossX >> 16) - (crosshairSprite.getWidth(0) >> 1),
                                (crossY < 0 ? -(-crossY >> 16) : crossY >> 16) - (crosshairSprite.getHeight(0) >> 1));
                        int weaponShift = 0;
                        // While canEat is false, getEatProgress picks frame and shift: kind 1
                        // slides 10 pixels, then 5 from 0.5, then 0; kind 2 shows frame 1; other
                        // kinds show frame 1, then 2 from 0.5, then 0 at 1.0.
                        if (!arcadeState.canEat()) {
                            int eatProgress = arcadeState.getEatProgress();
                            if (weaponSprite.kind == 1) {
                                weaponFrame = 0;
                                if (eatProgress < 32768) {
                                    weaponShift = 10;
                                } else if (eatProgress < 65536) {
                                    weaponShift = 5;
                                }
                            } else if (weaponSprite.kind == 2) {
                                weaponFrame = 1;
                            } else if (eatProgress < 32768) {
                                weaponFrame = 1;
                            } else if (eatProgress < 65536) {
                                weaponFrame = 2;
                            }
                            idle = 0;
                        }
                        int bobAmount = 0;
                        short weaponHeight = weaponSprite.getHeight(weaponFrame);
                        // Drinking swings the weapon by sin(progress << 7) × its height.
                        if (arcadeState.isDrinking()) {
                            int drink;
                            bobAmount = (((drink = FixedPoint.sin(arcadeState.getDrinkProgress() << 7)) ^ weaponHeight) & 0x8000000) != 0
                                    ? -(int) ((long) -drink * weaponHeight >> 16)
                                    : (int) ((long) drink * weaponHeight >> 16);
                            idle = 0;
                        }
                        // Idle bob: 3 × (1.0 + sin) stays between 0 and 6 pixels.
                        if (idle != 0) {
                            bobAmount = ((3 ^ 65536 + FixedPoint.sin(this.bobTimer << 6)) & 0x8000000) != 0
                                    ? -(int) (-3L * (65536 + FixedPoint.sin(this.bobTimer << 6)) >> 16)
                                    : (int) (3L * (65536 + FixedPoint.sin(this.bobTimer << 6)) >> 16);
                        }
                        // Lower the weapon as the aim moves towards the bottom
                        if (aimPos[1] > aimBobStart) {
                            int bobSpan = maxAimY - aimBobStart;
                            // bobPhase runs from 0 to 1.0 between aimBobStart and maxAimY; bobWave
                            // = (sin + 1.0) / 2 stays within 0..1.0, so the extra drop stays
                            // within aimBobRange pixels.
                            int bobPhase = (int) (((long) (aimPos[1] - aimBobStart) << 16) / bobSpan);
                            int bobWave = FixedPoint.sin((bobPhase << 7) - 4194304 & 0xffffff) + 65536 >> 1;
                            bobAmount += aimBobRange * bobWave < 0 ? -(-(aimBobRange * bobWave) >> 16) : aimBobRange * bobWave >> 16;
                        }
                        this.weaponBob = bobAmount;
                        // The weapon's right edge sits at the crosshair, except for weapon 2,
                        // which is centred on it.
                        int weaponX = (crossX < 0 ? -(-crossX >> 16) : crossX >> 16) - weaponSprite.getWidth(0);
                        if (GameApp.weapon == 2) {
                            weaponX = (crossX < 0 ? -(-crossX >> 16) : crossX >> 16) - (weaponSprite.getWidth(0) >> 1);
                        }
                        // Drawn at the screen bottom, lowered by the bob and by weaponShift and
                        // moved left by weaponShift.
                        weaponSprite.draw(graphics, weaponFrame, weaponX - weaponShift, screenHeight + bobAmount - weaponHeight + weaponShift);
                    }
                    pauseSprite.draw(graphics, 0, screenWidth - pauseSprite.getWidth(0) - pauseIconMarginX,
                            screenHeight - pauseSprite.getHeight(0) - pauseIconMarginY);
                }
                if (arcadeState.mode == 2 || arcadeState.mode == 3) {
                    int textY = Device.scaleY(15);
                    if (this.scoreText != null) {
                        smallFont.drawString(graphics, this.scoreText, this.scoreTextX, textY, screenRect);
                    }
                    // While messageTimer runs, both message lines bounce by bobTable, one entry
                    // per paint, and settle on its final 0.
                    if (messageTimer > 0) {
                        drawCentered(graphics, ScreenManager.titleFont, messageTitle, Device.height / 3 - 16 + this.bobTable[bobIndex]);
                        drawCentered(graphics, ScreenManager.titleFont, messageText, Device.height / 3 + 2 + this.bobTable[bobIndex]);
                        if (bobIndex < this.bobTable.length - 1) {
                            bobIndex++;
                        }
                    }
                }
                // The clock shows m:ss from whole seconds, steady above 10 seconds and blinking
                // below; 65500 ms gives 65 s, drawn as 1:05.
                if (timeLeftMs >= 0 && (timeLeftMs > 10000 || blinkOn)) {
                    StringBuffer buffer = new StringBuffer("");
                    int totalSec;
                    int secs = (totalSec = timeLeftMs / 1000) % 60;
                    int mins = totalSec / 60;
                    buffer.append(mins + ":");
                    if (secs < 10) {
                        buffer.append("0" + secs);
                    } else {
                        buffer.append(secs);
                    }
                    ScreenManager.smallFont.drawString(graphics, "" + buffer, timerX, timerY, screenRect);
                }
                switch (arcadeState.mode) {
                    case 0:
                    case 1:
                        // Modes 0 and 1 draw a panel behind the grid that extends 16 pixels above
                        // it.
                        Painter.fillPanel(graphics, 0, layoutGrid.rect.x, layoutGrid.rect.y - 16, layoutGrid.rect.width, layoutGrid.rect.height + 16);
                        layoutGrid.paint(graphics);
                        drawCaption(graphics, blinkOn);
                        break;
                    case 3:
                        layoutGrid.paint(graphics);
                        drawCaption(graphics, blinkOn);
                        break;
                    case 4: {
                        if (phase != 1 && phase != 2) {
                            int maxX = screenWidth - confirmBox.rect.width;
                            int boxY = screenHeight / 4;
                            // The box slides from screenWidth toward maxX as modeTime × 4 − 0.5
                            // grows, and the backing band opens with modeTime × 8 clamped to 1.0;
                            // modeTime 4096 gives half the box height.
                            confirmBox.rect.x = (short) FixedPoint.lerp((arcadeState.modeTime << 2) - 32768, screenWidth, maxX);
                            confirmBox.rect.y = (short) boxY;
                            TextBox box = confirmBox;
                            if (Sprite.clipDirty) {
                                graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                                Sprite.clipDirty = false;
                            }
                            short boxTop = box.rect.y;
                            short boxHeight = box.rect.height;
                            int openAmount = arcadeState.modeTime << 3 < 0 ? 0 : arcadeState.modeTime << 3 > 65536 ? 65536 : arcadeState.modeTime << 3;
                            int centerY = boxTop + boxHeight / 2;
                            int bandHeight = boxHeight * openAmount < 0 ? -(-(boxHeight * openAmount) >> 16) : boxHeight * openAmount >> 16;
                            int bandY = centerY - bandHeight / 2;
                            Painter.fillPanel(graphics, 0, 0, bandY, screenWidth, bandHeight);
                            box.paint(graphics);
                            Painter.setColor(graphics, 16777148);
                            // Menubar strips frame the band above and below.
                            drawMenubar(graphics, 0, bandY - menubarSprite.getHeight(0), screenWidth + 32);
                            drawMenubar(graphics, 0, bandY + bandHeight, screenWidth + 32);
                        }
                        // With the quit prompt active, both soft key labels replace the caption.
                        if (roundActive) {
                            short menuBarY = MainMenuScreen.instance.menuBar.rect.y;
                            ScreenManager.drawSoftkey(graphics, 0, "" + Strings.get(71) + "", menuBarY, ScreenManager.softkeyHeight, 0, 0);
                            ScreenManager.drawSoftkey(graphics, 1, "" + Strings.get(72) + "", menuBarY, ScreenManager.softkeyHeight, 0, 1);
                            break;
                        }
                        drawCaption(graphics, blinkOn);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        new StringBuffer().append("Gamescreen paint()game.currentState = ").append(arcadeState.mode);
    }

    /**
     * Tiles the menubar sprite across the given width under a clip one sprite high, then restores
     * the full clip.
     */
    private static void drawMenubar(Graphics graphics, int style, int y, int width) {
        if (menubarSprite != null) {
            graphics.setClip(0, y, width, menubarSprite.getHeight(0));
            Sprite.clipDirty = true;
            for (int x = 0; x < width; x += menubarSprite.getWidth(0)) {
                menubarSprite.draw(graphics, 0, x + 0, y);
            }
            if (Sprite.clipDirty) {
                graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                Sprite.clipDirty = false;
            }
        }
    }

    /**
     * Shows two centred lines for 131072 (2.0) of frameDelta time; when it runs out, update clears
     * the message box and resets the bounce.
     */
    public static void showMessage(String title, String text) {
        messageTimer = 131072;
        messageTitle = title;
        messageText = text;
    }
}
