/*
 * Runs the in-game fishing screen. It turns key input into boat panning, cast charging, hook
 * flight, reeling and the fish fight, and it draws the lake scene with gauges, text panels and
 * menus on top. update() is the per-frame driver: it picks music, routes keys to whichever overlay
 * menuState selects, steps the FishingEngine held in gameLogic, runs the branch for
 * gameLogic.state and then lets the camera follow the boat. handleAction(int) fills the info panel
 * with the text for a given state, and paint() draws back to front from the positions update()
 * left behind, projecting world points through project(). Nearly all state sits in static fields
 * shared by every instance, level data comes from /arcademode.bin and /itemeffects.bin read in the
 * constructor, and 16.16 fixed-point helpers carry all the maths.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AudioPlayer;
import unnamed.CameraData;
import unnamed.Color;
import unnamed.CompetitorLoader;
import unnamed.Device;
import unnamed.Font;
import unnamed.GameFonts;
import unnamed.Listener;
import unnamed.Listener2;
import unnamed.MathUtil;
import unnamed.Menu;
import unnamed.MenuBase;
import unnamed.MenuItem;
import unnamed.Panel;
import unnamed.ResourceLoader;
import unnamed.StringTable;
import unnamed.TextLabel;

/**
 * The pause and settings menus name this object as their owner in the constructor, and their
 * choices arrive in onMenuItemSelected.
 */
public final class FishingScreen extends Listener2 implements Listener {
    /**
     * Engine shared with the rest of the game. update() steps it once per frame and reads and
     * writes its state field, fish arrays and hooked index. It is created once, in the
     * constructor, before init() reads its state.
     */
    public static FishingEngine gameLogic;
    private static ResourceLoader resourceFile;
    public static Font gameFont;
    public static Font smallFont = null;
    private static Animation gameIcon;
    private static Animation pauseMenuIcon;
    private static Animation gaugeEnergyIcon;
    private static Animation gaugeTensionIcon;
    private static Animation gaugeIcon;
    private static Animation leftArrow;
    private static Animation rightArrow;
    public static Animation downArrow;
    private static Animation reelImage;
    private static Animation lureIcon;
    /**
     * Main text panel. handleAction, init and some branches of update rebuild its text, and
     * drawOverlay draws it only in the states that show a message and only when no menu covers it.
     */
    public static Panel infoPanel = new Panel();
    /**
     * Two columns for the high-score table. Index 0 holds the names, with "> " and " <" around the
     * new entry, and index 1 holds the matching scores.
     */
    private static Panel[] statusPanels = new Panel[2];
    private static Panel catchPanel = new Panel();
    private static Panel lurePanel = new Panel();
    private static Menu currentMenu = null;
    private static Menu pauseMenu = new Menu();
    private static MenuItem titleButton = new MenuItem(false);
    private static MenuItem optionsButton = new MenuItem(true);
    private static MenuItem exitButton = new MenuItem(true);
    private static MenuItem resumeButton = new MenuItem(true);
    private static MenuItem cheatButton = new MenuItem(true);
    private static Menu settingsMenu = new Menu();
    private static MenuItem settingsTitle = new MenuItem(false);
    private static MenuItem soundButton;
    private static MenuItem vibrateButton;

    // 0 = playing, 1 = pause menu, 2 = icon menu, 3 = lure list, 4 = catch list
    private static int menuState;
    /**
     * Opening progress of the icon menu in 16.16. It counts up by frameDelta while any menu is
     * open and is capped at 16384. Icon-menu keys are ignored until it reaches that cap, and
     * drawOverlay slides the icons by menuSlide / 16384.
     */
    private static int menuSlide;
    /**
     * True while the pause menu shows the exit confirmation instead of its items. The next key
     * press with mask 32768 leaves to the main menu, and the one with mask 65536 closes the pause
     * menu.
     */
    private boolean confirmExit;
    /**
     * Highlighted icon in the icon menu, kept between 0 and the icon animation's frame count minus
     * one by the key handling in update.
     */
    private static int menuSelection;
    /**
     * Position in lureIndices of the lure shown in the lure list, kept between 0 and lureCount -
     * 1.
     */
    private static int lureCursor;
    /**
     * Indices of owned lure items, in shop order, with lureCount holding how many are filled.
     * There are five slots because the scan in update checks items 0 to 4.
     */
    private static int[] lureIndices;
    private static int lureCount;
    private static Panel menuInfoPanel;
    private static Panel confirmPanel;

    // values loaded from /arcademode.bin
    private static short[] locations;
    /**
     * Equipment per level, indexed first by slot (0 rod, 1 reel, 2 line, 3 lure, matching the
     * names read from the file) and then by level. startLevel and selectLevel copy column level
     * into equipped.
     */
    private static short[][] equipmentPerLevel;
    public static short[] bonusPerPound;
    public static short[] pointsPerPound;
    private static short[] timeSecs;
    private static short[] targetPounds;
    /**
     * Fish counts per level for six size classes. The row index is the fish type passed to
     * spawnFishes, and loadLevel swaps row 5 for type 4 while the bonus fish is locked.
     */
    private static short[][] fishPerLevel;

    /**
     * Pan speed limits and accelerations in 16.16. One pair is for aiming, one for the fight in
     * state 6 and one for drifting while the lure waits in state 5, and updatePan picks the pair
     * by state.
     */
    private static int maxPan;
    private static int maxPanFight;
    private static int maxPanDrift;
    private static int panAccel;
    private static int panAccelFight;
    private static int panAccelDrift;
    /**
     * Half width of the boat's pan range. Outside the fight, boat X is kept within plus or minus
     * this value, and the camera maps -halfRange..halfRange onto 0..1.0.
     */
    private static int halfRange;
    /**
     * Width of the band inside each range edge where updatePan slows outward movement, so the boat
     * eases to a stop instead of hitting the limit.
     */
    private static int rangeMargin;
    /**
     * Half width of the window around the engine's fightCenterX that bounds boat X during the
     * fight.
     */
    private static int pullWidth;
    /**
     * How far boat X may stray from the hook while the lure waits in state 5. It is intersected
     * with the normal pan range.
     */
    private static int driftRange;
    /**
     * Rate at which castPos X is steered left or right during the fight. maxSteer limits that
     * steering to plus or minus 7.0.
     */
    private static int steerStep;
    private static int maxSteer;
    /**
     * Rate at which camOffset eases toward camTarget during the fight, in camera units per unit of
     * frame delta.
     */
    private static int pivotSpeed;
    /**
     * Shortest and longest rod segment length. A stiffer rod index gets segments closer to
     * rodSegmentMax.
     */
    private static int rodSegmentMin;
    private static int rodSegmentMax;
    /**
     * Rod angle limits. raiseRod lowers the angle down to minRodAngle and lowerRod raises it up to
     * maxRodAngle, so the larger value is the pose resetCast sets and the one the cast charge
     * starts from.
     */
    private static int minRodAngle;
    private static int maxRodAngle;
    private static int castRodAngle;
    private static int biteRodAngle;
    /**
     * Angle rates per unit of frame delta: rodSpeed for manual rod moves in the fight, raiseSpeed
     * while charging, lowerSpeed during hook flight, and swingSpeed during the cast pull-back.
     */
    private static int rodSpeed;
    private static int raiseSpeed;
    private static int lowerSpeed;
    private static int swingSpeed;
    /**
     * Horizontal camera position from 0 to 65536 (0 to 1.0), where 32768 centres the view. project
     * and paint multiply it by each layer's overscan width. During the fight camTarget is the
     * value it eases toward.
     */
    private static int camOffset;
    private static int camTarget;
    /**
     * Milliseconds since showBlinkOn last toggled. blinkPeriod sets the toggle interval, so the
     * flag flips every 500 ms.
     */
    private int blinkMs = 0;
    private int blinkPeriod = 500;
    private static boolean showBlinkOn;
    /**
     * Milliseconds since showBlinkSlow last toggled. That flag flips every flashPeriodSlow (150)
     * ms and paces the low-time warning in drawTimer.
     */
    private int flashMsSlow = 0;
    private int flashPeriodSlow = 150;
    private static boolean showBlinkSlow;
    private static int screenWidth;
    private static int screenHeight;
    private static CompetitorLoader textBounds;
    public static FishEffects effects;
    /**
     * Background index of the image now held in bgLayers[2], or -1 before any load. loadBackground
     * compares against it to skip a reload, and unResumed passes it back to restore the same level
     * image.
     */
    private int bgBuilt = -1;
    /**
     * Remaining level time in milliseconds. update counts it down by frameTime in active play
     * states, and once it reaches zero update queues state 10.
     */
    public static int timeLeft;
    /**
     * Set by the debug cheat item so the state 10 text in mode 1 reports a forced win. loadLevel
     * clears it, and so does leaving state 10 in mode 1.
     */
    private boolean forcedWin = false;
    /**
     * Heaviest weight landed since the level started, in sixteenths of a pound, the unit
     * handleAction(8) splits into pounds and ounces.
     */
    public int maxCatch = 0;
    public static int level;
    public static int score;
    public static int totalWeight;
    public static int catchCount;
    private static boolean highScoresShown;

    // reel-in sequence targets
    private int seqLength;
    /**
     * Targets for the lift sequence of state 7, set per fish type by handleAction(7). seqLength is
     * the rod angle target, seqPanStep the boat X target and seqOffsetStep the hook's X offset
     * from the boat. seqTargetY is the hook Y target, seqMaxPan and seqTargetZ are the rod bend
     * and hook height for the second phase, and seqState is the phase.
     */
    private int seqMaxPan;
    private int seqPanStep;
    private int seqOffsetStep;
    private int seqTargetY;
    private int seqTargetZ;
    private int seqState;
    /**
     * True until the first startLevel or selectLevel. It makes startLevel allocate the catch
     * buckets and makes selectLevel open in state 0 instead of state 1.
     */
    private boolean firstStart = true;
    /**
     * Item index per equipment slot (0 rod, 1 reel, 2 line, 3 lure). These values index rodColors
     * and the item-effect arrays, so each one must lie within them.
     */
    private static int[] equipped;
    /**
     * View and projection matrices. The constructor combines them once, and CameraData.transform
     * in project relies on the result.
     */
    private static int[][] viewMatrix;
    private static int[][] projMatrix;
    private static int projFov;
    private static int projFar;
    private static int projScale;
    private static int viewportWidth;
    private static int sceneWidth;
    /**
     * Camera preset in use, -1 until the first constructor builds the matrices. Because the field
     * is static, later instances see 0 and skip the rebuild.
     */
    private static int cameraIndex;
    private static int[] cameraRotation;
    private static int[] cameraOrigin;
    private static int[] projected;
    /**
     * Image layers as loaded by loadBackground: 0 and 1 are the scrolling skies, 2 the level
     * background, 3 the water and 4 the boat front. clockPause drops them all.
     */
    private Image[] bgLayers = new Image[5];
    private static boolean settingsOpen;
    /**
     * Music track per engine state, indexed by gameLogic.state, so the state must stay within
     * 0..13 whenever update runs.
     */
    private int[] musicTracks;
    /**
     * Hook rest point that the cast pull-back in state 3 converges to. It also seeds castPos.
     */
    private static final int BOAT_REST_Y;
    private static final int BOAT_REST_Z;
    private boolean lineTaut;
    private boolean reelTurning;
    private boolean charging;
    /**
     * Cast charge from 0 to 65536 (0 to 1.0). It builds up while the key with mask 8 is held in
     * state 1 and becomes the blend factor for the throw speed.
     */
    private int castPower;
    /**
     * CAST_SPEED_FLOOR is the throw speed at zero charge, and the MIN..MAX pair gives the top
     * speed depending on the rod. ROD_EASE_RANGE is the angle distance from maxRodAngle inside
     * which lowering the rod slows down.
     */
    private static final int CAST_SPEED_FLOOR;
    private static final int CAST_SPEED_MIN;
    private static final int CAST_SPEED_MAX;
    private static final int ROD_EASE_RANGE;
    /**
     * Wall-clock time of the last ripple effect, which limits ripples to one per 350 ms. Zero
     * means no ripple yet.
     */
    private long lastSplashTime;
    /**
     * Set once the name entry has been shown at the end of a timed round, so the next key press
     * moves on to the score table. It is cleared when the table is left.
     */
    private static boolean nameEntered;
    private int panelBottom;
    /**
     * Scrolling message text. tickerWidth is its pixel width, and drawTicker moves tickerX one
     * pixel left per paint.
     */
    private static String tickerText;
    public static int tickerWidth;
    public static int tickerX;
    private static String weightText;
    private static String hookedWeightText;
    private static String targetWeightText;
    /**
     * Rod angle in 16.16, kept within minRodAngle..maxRodAngle. drawRod and paint start the first
     * of the five rod segments at this angle.
     */
    private static int rodAngle;
    /**
     * Angle added between consecutive rod segments, where zero gives a straight rod. It is set
     * randomly by fish type during the fight and eased toward a target in the lift sequence.
     */
    private int rodBend;
    private int rodTipX;
    private int rodTipY;
    private static int[] hookStart;
    /**
     * Rod base position in world units, 16.16. Only X changes, through updatePan and the lift
     * sequence.
     */
    public static int[] boatPos;
    private static int panVelocity;
    public int bobOffset;
    /**
     * Hook position in world units, 16.16. It is shared with the engine through pullFishToward,
     * and paint uses it for the line's far end.
     */
    static int[] hookPos;
    private static int[] hookVel;
    /**
     * Cast origin. X follows the boat while aiming and is steered during the fight, while Y and Z
     * are pushed out in state 2 and pulled back in state 3.
     */
    private static int[] castPos;
    private boolean lineInit;
    /**
     * The slack line is a chain of ten points in screen pixels, stored as 16.16. Point 0 sticks to
     * the rod tip and the last point to the hook. lineSegmentLength is how far apart two
     * neighbours may drift before the constraint pulls them together.
     */
    private static int lineSegments;
    private static int lineSegmentLength;
    /**
     * Per-point X, Y and vertical speed of the slack line, all in 16.16 screen units.
     */
    private static int[] lineX;
    private static int[] lineY;
    private static int[] lineVelY;
    private static int lineTick;
    private static int lineStep;
    /**
     * Reel animation frame, advanced every reelFrameTimer (30 ms) of frame time while the reel
     * turns.
     */
    private static int reelFrame;
    private static int reelFrameTimer;
    /**
     * Rod colour per rod index as 0xRRGGBB, used for the outer strands of the first rod segment.
     */
    private static int[] rodColors;

    // values loaded from /itemeffects.bin
    private static short[] rodTensionBonus;
    private static short[] lineWeightLbs;
    private static short[] reelSpeeds;

    /**
     * Scratch arrays reused every frame so drawing and projection allocate nothing. project writes
     * three values into a screen point, worldPoint and cornerOffset hold one fish corner, and
     * fishCorners holds the four projected corners.
     */
    private int[] screenPoint;
    private int pointCount;
    private int[] screenPoint2;
    private int[] worldPoint;
    private int[][] fishCorners;
    private int[] cornerOffset;
    /**
     * Scale and phase of the boat's bob. update advances the phase and masks it to 24 bits so it
     * never overflows, and paint turns its sine into the pixel offset bobOffset.
     */
    private static int bobScale;
    private static int bobPhase;
    private static int[] lineWorld;
    /**
     * Sky scroll distance in 16.16 at double pixel resolution. paint wraps it at twice the sky
     * width minus one.
     */
    private int skyScroll;
    /**
     * Gauge cell height in pixels, never below 2. The gauge rectangle is ten cells plus one pixel
     * tall.
     */
    private final int gaugeCellHeight;
    private final CompetitorLoader gaugeRect;
    /**
     * Screen margins in pixels, scaled for the device, used to inset the text, icons and gauges.
     */
    private static int marginX;
    private static int marginY;

    static {
        new MenuItem(true);
        soundButton = new MenuItem(true);
        vibrateButton = new MenuItem(true);
        menuState = 0;
        menuSlide = 0;
        menuSelection = 0;
        lureCursor = 0;
        lureIndices = new int[5];
        lureCount = 0;
        menuInfoPanel = new Panel();
        confirmPanel = new Panel();
        locations = null;
        equipmentPerLevel = new short[4][];
        bonusPerPound = null;
        pointsPerPound = null;
        timeSecs = null;
        targetPounds = null;
        fishPerLevel = new short[6][];
        // Tuning values are written as decimal strings and parsed by FixedPoint.parse into 16.16,
        // so "30" becomes 30.0 and "0.5" a half.
        maxPan = FixedPoint.parse("30");
        maxPanFight = FixedPoint.parse("60");
        maxPanDrift = FixedPoint.parse("5");
        panAccel = FixedPoint.parse("60");
        panAccelFight = FixedPoint.parse("400");
        panAccelDrift = FixedPoint.parse("30");
        halfRange = FixedPoint.parse("16.0");
        rangeMargin = FixedPoint.parse("1.5");
        pullWidth = FixedPoint.parse("7.0");
        driftRange = FixedPoint.parse("20.0");
        steerStep = FixedPoint.parse("25");
        maxSteer = FixedPoint.parse("7.0");
        pivotSpeed = FixedPoint.parse("0.5");
        rodSegmentMin = FixedPoint.parse("4.0");
        rodSegmentMax = FixedPoint.parse("5.0");
        minRodAngle = FixedPoint.parse("140");
        maxRodAngle = FixedPoint.parse("185");
        castRodAngle = FixedPoint.parse("160");
        biteRodAngle = minRodAngle;
        rodSpeed = FixedPoint.parse("200");
        raiseSpeed = FixedPoint.parse("100");
        lowerSpeed = FixedPoint.parse("80");
        swingSpeed = FixedPoint.parse("80");
        // 32768 is 0.5 in 16.16, which puts the camera in the middle of its pan range.
        camOffset = 32768;
        camTarget = 32768;
        showBlinkOn = false;
        showBlinkSlow = false;
        level = 0;
        score = 0;
        totalWeight = 0;
        catchCount = 0;
        equipped = new int[5];
        viewMatrix = new int[4][4];
        projMatrix = new int[4][4];
        projFov = FixedPoint.parse("8.5");
        projFar = FixedPoint.parse("400.0");
        projScale = FixedPoint.parse("0.75");
        viewportWidth = Device.width;
        sceneWidth = Device.scaled(240);
        cameraIndex = -1;
        cameraRotation = new int[3];
        cameraOrigin = new int[3];
        projected = new int[4];
        int[] frameDelays = {200, 200, 200, 200, 200};
        settingsOpen = false;
        BOAT_REST_Y = FixedPoint.parse("0.0");
        BOAT_REST_Z = FixedPoint.parse("15.0");
        CAST_SPEED_FLOOR = FixedPoint.parse("0.0");
        CAST_SPEED_MIN = FixedPoint.parse("5.5");
        CAST_SPEED_MAX = FixedPoint.parse("8.0");
        ROD_EASE_RANGE = FixedPoint.parse("16");
        nameEntered = false;
        tickerText = "";
        tickerWidth = 0;
        tickerX = 0;
        weightText = "";
        hookedWeightText = "";
        targetWeightText = "";
        rodAngle = minRodAngle;
        // Rest pose for the hook and boat. resetCast copies it into both.
        hookStart = new int[]{FixedPoint.parse("0.0"), FixedPoint.parse("-24.0"), FixedPoint.parse("0.0")};
        boatPos = new int[3];
        panVelocity = 0;
        hookPos = new int[3];
        hookVel = new int[3];
        castPos = new int[]{0, BOAT_REST_Y, BOAT_REST_Z};
        lineSegments = 10;
        // Line rest length of 6.0 (393216), scaled for the screen size. resetCast restores this
        // same value.
        lineSegmentLength = Device.scaledUp(393216);
        lineX = new int[lineSegments];
        lineY = new int[lineSegments];
        lineVelY = new int[lineSegments];
        lineTick = 0;
        lineStep = 0;
        reelFrame = 0;
        reelFrameTimer = 30;
        rodColors = new int[]{3098, 2115693, 3758651, 11442530, 13193738};
        rodTensionBonus = null;
        lineWeightLbs = null;
        reelSpeeds = null;
        bobScale = FixedPoint.parse("0.71");
        bobPhase = FixedPoint.parse("0.71");
        lineWorld = new int[3];
        marginX = Device.scaled(3);
        marginY = Device.scaled(3);
    }

    /**
     * True whenever any overlay is open. update uses it to freeze play and the timer, and paint
     * uses it to stop the sky and ticker and to hide the rod and line.
     */
    private static boolean inMenu() {
        if (menuState != 0) {
            return true;
        }
        return false;
    }

    /**
     * Empty hook that the screen framework calls as a Listener2 subclass.
     */
    public final void drElapsed() {}

    /**
     * Reloads what clockPause released: the level background (passing bgBuilt so the same level
     * image returns), the resource file and the effect images. The pause menu is reset and
     * refreshed if it was open, so it draws again.
     */
    public final void unResumed() {
        loadBackground(bgBuilt);
        resourceFile.load();
        FishEffects.reloadImages();
        if (menuState == 1) {
            pauseMenu.reset();
            pauseMenu.refresh();
        }
    }

    /**
     * Releases the resource file, the effect images and every background layer while the app is
     * paused, and unResumed loads them back. Any exception is printed and ignored, so pausing
     * itself never throws.
     */
    public final void clockPause() {
        try {
            resourceFile.unload();
            FishEffects.releaseImages();
            for (int i = 0; i < 5; i++) {
                bgLayers[i] = null;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds the screen. The panel layouts depend on font and icon sizes, the camera is set up
     * once, the menus are filled and the two data files are parsed. It reads GameFonts and the
     * main menu's sound and vibrate buttons, so those must exist first.
     */
    public FishingScreen() {
        super((byte) 0);
        // Unused offsets table kept local to the constructor.
        int[] offsets = {-91, -98, -100, -89, -80, -80};
        musicTracks = new int[]{6, 6, 6, 6, 6, 6, 3, 3, 4, 6, 6, 6, 6, 6};
        lineTaut = false;
        reelTurning = false;
        charging = false;
        castPower = 0;
        lastSplashTime = 0L;
        rodBend = 0;
        bobOffset = 0;
        lineInit = true;
        screenPoint = new int[4];
        pointCount = 0;
        screenPoint2 = new int[4];
        worldPoint = new int[3];
        fishCorners = new int[4][2];
        cornerOffset = new int[3];
        skyScroll = 0;
        int cellHeight;
        // Cell height scales with the device but never drops below 2 pixels, so each gauge cell
        // keeps a visible border and fill.
        if (Device.scaledUp(4) > 2) {
            cellHeight = Device.scaledUp(4);
        } else {
            cellHeight = 2;
        }
        gaugeCellHeight = cellHeight;
        // Only the Y and height are fixed here. drawGauge sets X and width on every call, because
        // both gauges share this rectangle.
        gaugeRect = new CompetitorLoader(0, Device.scaledUp(140), 0, gaugeCellHeight * 10 + 1);
        screenWidth = Device.width;
        screenHeight = Device.height;
        textBounds = Device.fullBounds;
        System.out.println("Creating GameLogic");
        // Collects garbage before and after creating the engine, to free memory before that large
        // allocation.
        Application.gc();
        gameLogic = new FishingEngine();
        Application.gc();
        System.out.println("Created GameLogic");
        resourceFile = new ResourceLoader("/game.is", false);
        ResourceLoader fontFile = new ResourceLoader("/gamefont.is", true);
        gameFont = new Font(fontFile, "gamefont");
        // If the font file has no "gamefont" entry, the large menu font stands in as the game
        // font.
        if (fontFile.get("gamefont") == null) {
            gameFont = GameFonts.largeFont;
        }
        smallFont = GameFonts.defaultFont;
        smallFont = GameFonts.menuFont;
        leftArrow = resourceFile.get("left-arrow");
        rightArrow = resourceFile.get("right-arrow");
        downArrow = resourceFile.get("down-arrow");
        reelImage = resourceFile.get("reel");
        pauseMenuIcon = resourceFile.get("pausemenu");
        gaugeEnergyIcon = resourceFile.get("gauge-energy");
        gaugeTensionIcon = resourceFile.get("gauge-tension");
        gaugeIcon = resourceFile.get("gauge-icon");
        gameIcon = resourceFile.get("gameicon");
        lureIcon = resourceFile.get("lure-icon");
        short iconHeight = gameIcon.frameHeight(0);
        // Bottom of the text panels: the screen height minus the icon row and one small text line,
        // plus 10 pixels. It is lowered by 10 again once the status panels are placed.
        panelBottom = screenHeight - iconHeight - smallFont.getHeight() + 10;
        infoPanel.style = 3;
        infoPanel.bounds.y = (short) (smallFont.getHeight() << 1);
        infoPanel.bounds.h = (short) (panelBottom - infoPanel.bounds.y);
        infoPanel.bounds.x = 0;
        infoPanel.bounds.w = (short) screenWidth;
        catchPanel.style = infoPanel.style;
        // The catch list panel sits 8 pixels inside the info panel on every side.
        catchPanel.bounds.x = (short) (infoPanel.bounds.x + 8);
        catchPanel.bounds.y = (short) (infoPanel.bounds.y + 8);
        catchPanel.bounds.w = (short) (infoPanel.bounds.w - 16);
        catchPanel.bounds.h = (short) (infoPanel.bounds.h - 16);
        lurePanel.style = 1;
        // The lure list column is one lure icon wide plus a margin on each side, and the lure text
        // panel starts 8 pixels to its right.
        short listWidth = (short) (lureIcon.frameWidth(0) + (marginX << 1));
        lurePanel.bounds.x = (short) (listWidth + 8);
        lurePanel.bounds.y = (short) ((smallFont.getHeight() << 1) + 8);
        lurePanel.bounds.w = (short) (infoPanel.bounds.w - listWidth - 16);
        lurePanel.bounds.h = (short) (panelBottom - lurePanel.bounds.y - 16);
        // Both score columns start one and a half small-font lines above mid screen. Column 1
        // starts at the centre, and column 0 is placed from its 100-pixel width before its width
        // is widened to the screen.
        for (int i = 0; i < 2; i++) {
            statusPanels[i] = new Panel();
            statusPanels[i].bounds.w = (short) Device.scaled(100);
            statusPanels[i].bounds.h = (short) (Device.scaledUp(120) + (smallFont.getHeight() + (smallFont.getHeight() >> 1)));
            if (i == 0) {
                statusPanels[0].style = 0;
                statusPanels[0].bounds.x = (short) ((screenWidth >> 1) - statusPanels[0].bounds.w);
                statusPanels[0].bounds.w = (short) screenWidth;
            } else {
                statusPanels[1].style = 512;
                statusPanels[1].bounds.x = (short) (screenWidth >> 1);
            }
            statusPanels[i].bounds.y = (short) (Device.height >> 1);
            statusPanels[i].bounds.y -= smallFont.getHeight() + (smallFont.getHeight() >> 1);
        }
        panelBottom -= 10;
        menuInfoPanel.style = 3;
        menuInfoPanel.bounds.y = (short) (smallFont.getHeight() << 1);
        menuInfoPanel.bounds.h = (short) (panelBottom - menuInfoPanel.bounds.y);
        menuInfoPanel.bounds.x = 0;
        menuInfoPanel.bounds.w = (short) screenWidth;
        confirmPanel.style = 3;
        confirmPanel.bounds.y = (short) (smallFont.getHeight() << 1);
        // The confirm panel's height is measured from menuInfoPanel's top, which has the same
        // value as its own.
        confirmPanel.bounds.h = (short) (panelBottom - menuInfoPanel.bounds.y);
        confirmPanel.bounds.x = 0;
        confirmPanel.bounds.w = (short) screenWidth;
        // Loads the camera table and scales every loaded value by 1.32 before the matrices are
        // built from it.
        int valueCount = CameraData.load("/cameras.bin", 0, 6553);
        int scale = FixedPoint.parse("1.32");
        for (int i = 0; i < valueCount; i++) {
            CameraData.cameraValues[i] = mul(CameraData.cameraValues[i], scale);
        }
        // cameraIndex starts at -1, so only the first construction builds the view and projection
        // matrices, sets the viewport and fills the camera angles. Later instances keep the shared
        // result.
        if (cameraIndex != 0) {
            cameraIndex = 0;
            CameraData.buildMatrix(viewMatrix, CameraData.cameraPositions[0][3], CameraData.cameraPositions[0][0],
                    CameraData.cameraPositions[0][1], CameraData.cameraPositions[0][2]);
            CameraData.buildMatrix(projMatrix, projFov, projFar, CameraData.cameraValues[0], projScale);
            CameraData.combineMatrices(viewMatrix, projMatrix, CameraData.cameraPositions[0][3]);
            MathUtil.fillAngles(cameraRotation, CameraData.cameraPositions[0][2]);
            CameraData.setViewport(0, 0, viewportWidth, screenHeight);
            MathUtil.fillAngles(cameraOrigin, CameraData.cameraPositions[0][0]);
        }
        // init() reads gameLogic.state, so it has to run after the engine exists.
        init();
        cheatButton.label = new TextLabel(GameFonts.defaultFont, "CHEAT: FORCE WIN");
        pauseMenu.addItem(titleButton);
        pauseMenu.addItem(resumeButton);
        pauseMenu.addItem(cheatButton);
        pauseMenu.addItem(optionsButton);
        pauseMenu.addItem(exitButton);
        pauseMenu.bounds.w = (short) screenWidth;
        pauseMenu.bounds.x = 0;
        pauseMenu.bounds.y = (short) ((screenHeight - pauseMenu.bounds.h) / 2);
        pauseMenu.owner = this;
        // layoutMenu sets the height and centres the menu before Menu.layout places the items.
        layoutMenu(pauseMenu);
        pauseMenu.layout();
        settingsMenu.addItem(settingsTitle);
        settingsMenu.addItem(soundButton);
        settingsMenu.addItem(vibrateButton);
        settingsMenu.owner = this;
        layoutMenu(settingsMenu);
        settingsMenu.layout();
        effects = new FishEffects();
        Vector buffer = new Vector();
        // Each name read from the file is matched exactly, and the values for that line index are
        // loaded. Unknown names are ignored. Every name here must be present, because getLineLoad
        // and getReelSpeed index these arrays.
        String[] loadedVars = CompetitorLoader.loadLines("/itemeffects.bin", buffer);
        for (int i = 0; i < loadedVars.length; i++) {
            if (loadedVars[i].compareTo("RodTensionBonusPercent") == 0) {
                rodTensionBonus = CompetitorLoader.loadValues(buffer, i);
            } else if (loadedVars[i].compareTo("LineWeightLbs") == 0) {
                lineWeightLbs = CompetitorLoader.loadValues(buffer, i);
            } else if (loadedVars[i].compareTo("ReelSpeed") == 0) {
                reelSpeeds = CompetitorLoader.loadValues(buffer, i);
            }
        }
        buffer.removeAllElements();
        Vector arcadeModeBuffer = new Vector();
        String[] arcadeLoadedVars = CompetitorLoader.loadLines("/arcademode.bin", arcadeModeBuffer);
        // Per-level tables are matched the same way. Each equipment and fish row is stored under
        // the slot or fish type index the game uses, independent of the order of lines in the
        // file.
        for (int i = 0; i < arcadeLoadedVars.length; i++) {
            if (arcadeLoadedVars[i].compareTo("Location") == 0) {
                locations = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("TimeSecs") == 0) {
                timeSecs = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("BonusPerPound") == 0) {
                bonusPerPound = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("PointsPerPound") == 0) {
                pointsPerPound = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("TargetPounds") == 0) {
                targetPounds = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("ReelEquiped") == 0) {
                equipmentPerLevel[1] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("RodEquiped") == 0) {
                equipmentPerLevel[0] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("LureEquiped") == 0) {
                equipmentPerLevel[3] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("LineEquiped") == 0) {
                equipmentPerLevel[2] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("TinyFish") == 0) {
                fishPerLevel[0] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("SmallFish") == 0) {
                fishPerLevel[1] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("MediumFish") == 0) {
                fishPerLevel[2] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("LargeFish") == 0) {
                fishPerLevel[3] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("HugeFish") == 0) {
                fishPerLevel[4] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            } else if (arcadeLoadedVars[i].compareTo("KempyFish") == 0) {
                fishPerLevel[5] = CompetitorLoader.loadValues(arcadeModeBuffer, i);
            }
        }
        arcadeModeBuffer.removeAllElements();
        // Marks the next level start as the first, so startLevel allocates the catch buckets
        // again.
        firstStart = true;
    }

    public static void restartEngine() {
        gameLogic.restart();
    }

    /**
     * Starts a level from scratch: it resets score, total weight, catch count and best catch,
     * loads the level, equips the level's preset gear and leaves the engine in state 0.
     */
    public final void startLevel(int newLevel) {
        level = newLevel;
        score = 0;
        maxCatch = 0;
        if (firstStart) {
            // One row of 50 catch weights. The catch list in update stops at the first zero entry.
            FishingEngine.sampleBuckets = new int[1][50];
        }
        loadLevel(locations[level]);
        totalWeight = 0;
        catchCount = 0;
        maxCatch = 0;
        // Only the four slots the file provides are copied, so slot 4 of equipped keeps its
        // previous value.
        for (int i = 0; i < equipmentPerLevel.length; i++) {
            equipped[i] = equipmentPerLevel[i][level];
        }
        setMessage("");
        // State 0 replaces the state 1 that loadLevel set, so a fresh level opens on the intro.
        gameLogic.setState(0);
        firstStart = false;
    }

    /**
     * Like startLevel, but it keeps score and totals. On the very first call the level opens in
     * state 0, and afterwards straight into state 1.
     */
    public final void selectLevel(int newLevel) {
        maxCatch = 0;
        level = newLevel;
        loadLevel(locations[level]);
        for (int i = 0; i < equipmentPerLevel.length; i++) {
            equipped[i] = equipmentPerLevel[i][level];
        }
        setMessage("");
        if (firstStart) {
            firstStart = false;
            gameLogic.setState(0);
            return;
        }
        gameLogic.setState(1);
    }

    /**
     * Rebuilds the lure panel for the lure under the cursor. The status line reads as already
     * equipped, as selectable (only in state 1, where update allows the swap) or as not selectable
     * now.
     */
    private static void showLureList() {
        lurePanel.clear();
        lurePanel.addText(gameFont, "" + StringTable.getText(120) + "\n");
        int lure = lureIndices[lureCursor];
        lurePanel.addText(smallFont, ShopScreen.itemName(3, lure) + "\n\n");
        if (equipped[3] == lure) {
            lurePanel.addText(smallFont, "" + StringTable.getText(123) + "");
        } else if (gameLogic.state == 1) {
            lurePanel.addText(smallFont, "" + StringTable.getText(121) + "");
        } else {
            lurePanel.addText(smallFont, "" + StringTable.getText(124) + "");
        }
        lurePanel.finish();
    }

    /**
     * Jumps the engine straight into state 10 without going through setState.
     */
    public static void endGame() {
        gameLogic.state = 10;
    }

    /**
     * True once the level timer has run out.
     */
    private static boolean isTimeUp() {
        if (timeLeft == 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets everything for a level: camera centred, cast and line cleared, background loaded and
     * engine reset. Fish are spawned either from the career sequence (mode 1) or from the
     * per-level counts, and the engine ends in state 1.
     */
    public final void loadLevel(int background) {
        camOffset = 32768;
        confirmExit = false;
        camTarget = camOffset;
        forcedWin = false;
        resetCast();
        lineTaut = false;
        reelTurning = false;
        charging = false;
        loadBackground(background);
        gameLogic.reset();
        if (MainMenuScreen.screenMode == 1) {
            GameSequence.generateFishCatches();
        } else {
            // Only fish classes with a positive count for this level are spawned.
            for (int i = 0; i < fishPerLevel.length; i++) {
                if (fishPerLevel[i][level] > 0) {
                    int type = i;
                    // The sixth class is only spawned as itself once the bonus fish is unlocked.
                    // Until then its count goes to class 4.
                    if (i == 5 && !MainMenuScreen.bonusFishUnlocked) {
                        type--;
                    }
                    gameLogic.spawnFishes(type, fishPerLevel[i][level]);
                }
            }
        }
        gameLogic.setState(1);
    }

    /**
     * Fills all five slots with ShopScreen.lastOwnedIndex for that slot, replacing any level
     * preset.
     */
    public static void equipOwnedItems() {
        for (int i = 0; i < equipped.length; i++) {
            equipped[i] = ShopScreen.lastOwnedIndex(i);
        }
    }

    /**
     * Projects a world point into screen pixels. The camera's X pan is applied as a share of the
     * scene's overscan. For example, if the scene is 64 pixels wider than the screen, camOffset
     * 0.5 shifts by -32 + 32 = 0, camOffset 0 shifts by +32 and camOffset 1.0 shifts by -32. Only
     * the first three entries of out are written.
     */
    public static void project(int[] out, int[] pos) {
        CameraData.transform(projected, pos);
        int overscan = sceneWidth - Device.width;
        out[0] = toInt(projected[0] - mul(camOffset, toFixed(overscan))) + (overscan >> 1);
        out[1] = toInt(projected[1]);
        out[2] = toInt(projected[2]);
    }

    /**
     * Loads any layer that is missing. The second sky is optional, so its failure is swallowed and
     * paint falls back to the first. The level image is replaced whenever the requested index
     * differs from bgBuilt.
     */
    private void loadBackground(int background) {
        if (bgLayers[0] == null) {
            bgLayers[0] = ResourceLoader.loadImage("/bg-scrolling-sky.png");
        }
        try {
            if (bgLayers[1] == null) {
                bgLayers[1] = ResourceLoader.loadImage("/bg-scrolling-sky2.png");
            }
        } catch (Exception e) {}
        if (bgLayers[3] == null) {
            bgLayers[3] = ResourceLoader.loadImage("/bg-generic-water.png");
        }
        if (bgLayers[4] == null) {
            bgLayers[4] = ResourceLoader.loadImage("/boat_front.png");
        }
        if (bgLayers[2] == null || bgBuilt != background) {
            // Drops the old level image before loading the new one, so both are never held at
            // once.
            bgLayers[2] = null;
            bgLayers[2] = ResourceLoader.loadImage("/bg_" + background + ".png");
            bgBuilt = background;
        }
    }

    /**
     * Sets every menu label from the string table, including the shared sound and vibrate labels
     * of the main menu, then rebuilds the confirm text. The info panel is refilled only for states
     * 1 and 12, whose text stays on screen.
     */
    public final void init() {
        Font font = GameFonts.menuFont;
        titleButton.label = new TextLabel(GameFonts.largeFont, "" + StringTable.getText(113) + "");
        optionsButton.label = new TextLabel(font, "" + StringTable.getText(16) + "");
        exitButton.label = new TextLabel(font, "" + StringTable.getText(116) + "");
        resumeButton.label = new TextLabel(font, "" + StringTable.getText(117) + "");
        pauseMenu.refresh();
        settingsTitle.label = new TextLabel(GameFonts.largeFont, "" + StringTable.getText(16) + "");
        soundButton.label = MainMenuScreen.soundButton.label;
        vibrateButton.label = MainMenuScreen.vibrateButton.label;
        settingsMenu.refresh();
        confirmPanel.clear();
        confirmPanel.addText(font, "" + StringTable.getText(79) + "");
        confirmPanel.finish();
        switch (gameLogic.state) {
            case 0:
            case 11:
                return;
            case 1:
                infoPanel.clear();
                infoPanel.style = 1;
                infoPanel.addText(smallFont, "\n\n" + StringTable.getText(154) + "");
                infoPanel.finish();
                infoPanel.style = 3;
                return;
            case 2:
            case 3:
            case 5:
            case 6:
                return;
            case 7:
            case 8:
            case 10:
                return;
            case 12:
                infoPanel.clear();
                infoPanel.addText(gameFont, "" + StringTable.getText(142) + "\n");
                // A result ratio of at least 65536 (1.0) selects the success text, and anything
                // lower selects the other one.
                if (gameLogic.getResultRatio() >= 65536) {
                    infoPanel.addText(smallFont, "" + StringTable.getText(157) + "");
                } else {
                    infoPanel.addText(smallFont, "" + StringTable.getText(158) + "");
                }
                infoPanel.finish();
                break;
            default:
                break;
        }
    }

    /**
     * Pausing is refused in the intro state 0 and in states 8 to 12. Every other state, including
     * 13, allows it.
     */
    private static boolean canPause() {
        switch (gameLogic.state) {
            case 0:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                return false;
            default:
                return true;
        }
    }

    /**
     * The menu's height is the sum over visible items of the bar image height plus 2, or the item
     * height plus 5 when there is no bar image, and the menu is then centred vertically. For
     * example, four visible items with a 20-pixel bar give a height of 88 at y = (screenHeight -
     * 88) / 2.
     */
    public static void layoutMenu(Menu menu) {
        menu.bounds.h = 0;
        for (int i = 0; i < menu.items.size(); i++) {
            MenuItem item = (MenuItem) menu.items.elementAt(i);
            MenuBase base = item;
            if (!item.hidden) {
                if (MainMenuScreen.barImage != null) {
                    menu.bounds.h += MainMenuScreen.barImage.frameHeight(0) + 2;
                } else {
                    menu.bounds.h += base.bounds.h + 5;
                }
            }
        }
        menu.bounds.y = (short) ((screenHeight - menu.bounds.h) / 2);
    }

    /**
     * Makes menu the current one and lays it out left-aligned. The popup flag has no effect here.
     */
    public final void showMenu(Listener2 menu, boolean popup) {
        layoutMenu(currentMenu = (Menu) menu);
        currentMenu.alignment = 0;
        currentMenu.layout();
    }

    /**
     * Stops audio channel 1, shows the cheat item only in debug mode and re-measures the menu
     * because that item's visibility changes its height. Then it shows the pause menu and switches
     * to overlay state 1.
     */
    private void openPauseMenu() {
        AudioPlayer.stop(1);
        cheatButton.hidden = !Device.debugMode;
        layoutMenu(pauseMenu);
        showMenu(pauseMenu, true);
        confirmExit = false;
        menuState = 1;
    }

    /**
     * Handles choices from both menus. Exit only raises the confirmation, which update resolves,
     * and options opens the settings menu. The sound and vibrate items are passed to the main
     * menu's own handler, so the setting is kept in one place.
     */
    public final void onMenuItemSelected(Listener2 menu, MenuItem item) {
        if (menu == pauseMenu) {
            if (item == exitButton) {
                confirmExit = true;
            }
            if (item == resumeButton) {
                menuState = 0;
            }
            if (item == optionsButton) {
                settingsOpen = true;
                showMenu(settingsMenu, false);
            }
            if (item == cheatButton) {
                if (MainMenuScreen.screenMode == 1) {
                    // In career mode the cheat fills the first three catch slots of four bucket
                    // rows with random weights, the first row heavier than the rest, and empties
                    // the timer so the round ends.
                    FishingEngine.sampleBuckets[0][0] = FishingEngine.randomInRange(16, 160);
                    FishingEngine.sampleBuckets[0][1] = FishingEngine.randomInRange(16, 160);
                    FishingEngine.sampleBuckets[0][2] = FishingEngine.randomInRange(16, 160);
                    FishingEngine.sampleBuckets[1][0] = FishingEngine.randomInRange(16, 48);
                    FishingEngine.sampleBuckets[1][1] = FishingEngine.randomInRange(16, 48);
                    FishingEngine.sampleBuckets[1][2] = FishingEngine.randomInRange(16, 48);
                    FishingEngine.sampleBuckets[2][0] = FishingEngine.randomInRange(16, 48);
                    FishingEngine.sampleBuckets[2][1] = FishingEngine.randomInRange(16, 48);
                    FishingEngine.sampleBuckets[2][2] = FishingEngine.randomInRange(16, 48);
                    FishingEngine.sampleBuckets[3][0] = FishingEngine.randomInRange(16, 48);
                    FishingEngine.sampleBuckets[3][1] = FishingEngine.randomInRange(16, 48);
                    FishingEngine.sampleBuckets[3][2] = FishingEngine.randomInRange(16, 48);
                    timeLeft = 0;
                    menuState = 0;
                    forcedWin = true;
                } else if (MainMenuScreen.screenMode == 0) {
                    // In timed mode the cheat fills six catch slots with random weights of 16 to
                    // 160 sixteenths, then sets the catch count and total weight to match. The
                    // score is ten times the total, so it stays a multiple of 10, which
                    // showHighScores relies on.
                    timeLeft = 0;
                    FishingEngine.sampleBuckets[0][0] = FishingEngine.randomInRange(16, 160);
                    FishingEngine.sampleBuckets[0][1] = FishingEngine.randomInRange(16, 160);
                    FishingEngine.sampleBuckets[0][2] = FishingEngine.randomInRange(16, 160);
                    FishingEngine.sampleBuckets[0][3] = FishingEngine.randomInRange(16, 160);
                    FishingEngine.sampleBuckets[0][4] = FishingEngine.randomInRange(16, 160);
                    FishingEngine.sampleBuckets[0][5] = FishingEngine.randomInRange(16, 160);
                    catchCount = 6;
                    score = (totalWeight = FishingEngine.sampleBuckets[0][0] + FishingEngine.sampleBuckets[0][1]
                            + FishingEngine.sampleBuckets[0][2] + FishingEngine.sampleBuckets[0][3]
                            + FishingEngine.sampleBuckets[0][4] + FishingEngine.sampleBuckets[0][5]) * 10;
                    menuState = 0;
                    forcedWin = true;
                }
            }
        }
        if (menu == settingsMenu) {
            if (item == soundButton) {
                MainMenuScreen.instance.onMenuItemSelected(MainMenuScreen.optionsMenu, MainMenuScreen.soundButton);
            }
            if (item == vibrateButton) {
                MainMenuScreen.instance.onMenuItemSelected(MainMenuScreen.optionsMenu, MainMenuScreen.vibrateButton);
            }
        }
    }

    /**
     * Stops audio channel 0, the music channel update plays on.
     */
    public static void stopMusic() {
        AudioPlayer.stop(0);
    }

    /**
     * False only once the engine has reached state 10.
     */
    public static boolean isRunning() {
        if (gameLogic.state != 10) {
            return true;
        }
        return false;
    }

    /**
     * Builds the on-screen text and per-state setup for the state code it is given. Most codes
     * only fill infoPanel, while 6, 7 and 12 also change the rod, the effects or the engine.
     */
    public final void handleAction(int state) {
        // Pending input is cleared only when this screen is the active one.
        if (GameFonts.activeScreen == this) {
            Device.clearInput();
        }
        switch (state) {
            case 0:
                if (MainMenuScreen.screenMode == 0) {
                    infoPanel.clear();
                    infoPanel.addText(gameFont, "" + StringTable.getText(316) + "\n");
                    infoPanel.addText(smallFont, "" + StringTable.getText(373) + " " + GameApp.bestScore + "\n");
                    infoPanel.addText(smallFont, "" + StringTable.getText(374) + " " + GameApp.highScore + "\n");
                    infoPanel.finish();
                    return;
                }
                break;
            case 1:
                Device.clearInput();
                resetCast();
                infoPanel.clear();
                infoPanel.style = 1;
                infoPanel.addText(smallFont, "\n\n" + StringTable.getText(154) + "");
                infoPanel.finish();
                infoPanel.style = 3;
                return;
            case 2:
                return;
            case 3:
                return;
            case 5:
                return;
            case 6:
                // On a bite the rod snaps to biteRodAngle, the device vibrates for 500 ms when
                // vibration is on, the fish is pulled toward the hook and the camera target is
                // centred.
                rodAngle = biteRodAngle;
                if (MainMenuScreen.vibrateOn) {
                    Application.display.vibrate(500);
                }
                lineTaut = true;
                gameLogic.pullFishToward(hookPos, 0, true);
                camTarget = 32768;
                return;
            case 7: {
                // fish landed: splash effects and targets for the lift-out sequence
                project(screenPoint2, hookPos);
                int x = screenPoint2[0];
                int y = screenPoint2[1];
                int fishType = gameLogic.fishTypes[gameLogic.hookedIndex];
                effects.clear();
                effects.emit(2, x, y);
                effects.emit(3, x, y);
                effects.emit(4, x, y);
                effects.emitFish(fishType, x, y);
                // Lift targets per fish type. Every type raises the rod to minRodAngle and pans
                // the boat to -3.0. Bigger fish get a stronger rod bend (5.0, 7.0, 10.0 or 12.0)
                // and a wider hook offset, and types 0 and 1 are lifted to height 18.0 while the
                // others go to 19.0.
                switch (fishType) {
                    case 0:
                    case 1:
                        seqLength = minRodAngle;
                        seqMaxPan = 327680;
                        seqPanStep = -196608;
                        seqOffsetStep = 131072;
                        seqTargetY = boatPos[1];
                        seqTargetZ = 1179648;
                        break;
                    case 2:
                        seqLength = minRodAngle;
                        seqMaxPan = 458752;
                        seqPanStep = -196608;
                        seqOffsetStep = FixedPoint.parse("2.3");
                        seqTargetY = boatPos[1];
                        seqTargetZ = 1245184;
                        break;
                    case 3:
                    case 4:
                        seqLength = minRodAngle;
                        seqMaxPan = 655360;
                        seqPanStep = -196608;
                        seqOffsetStep = 163840;
                        seqTargetY = boatPos[1];
                        seqTargetZ = 1245184;
                        break;
                    case 5:
                        seqLength = minRodAngle;
                        seqMaxPan = 786432;
                        seqPanStep = -196608;
                        seqOffsetStep = FixedPoint.parse("2.5");
                        seqTargetY = boatPos[1];
                        seqTargetZ = 1245184;
                        break;
                    default:
                        break;
                }
                seqState = 0;
                // When the boat is right of centre, the boat and hook targets are mirrored, so the
                // fish is swung away from the near edge.
                if (boatPos[0] > 0) {
                    seqPanStep = -seqPanStep;
                    seqOffsetStep = -seqOffsetStep;
                }
                // The hook stops dead, so only the lift sequence of state 7 moves it.
                hookVel[0] = 0;
                hookVel[1] = 0;
                hookVel[2] = 0;
                return;
            }
            case 8: {
                effects.finish(1);
                infoPanel.clear();
                int weight;
                // Weights count sixteenths of a pound. For example, a weight of 37 shows as 2
                // pounds 5 ounces.
                int pounds = (weight = gameLogic.getHookedWeight()) / 16;
                int ounces = weight % 16;
                int fishType = gameLogic.fishTypes[gameLogic.hookedIndex];
                // The best single catch of the level is kept for setBestCatch.
                if (weight > maxCatch) {
                    maxCatch = weight;
                }
                String statusText = "" + pounds + " " + StringTable.getText(188) + " " + ounces + " "
                        + StringTable.getText(189) + "\n";
                if (MainMenuScreen.screenMode == 0) {
                    infoPanel.addText(smallFont, "\n\n");
                }
                infoPanel.addText(smallFont, FishingEngine.getFishName(fishType) + "\n");
                infoPanel.addText(gameFont, statusText + "\n");
                infoPanel.finish();
                infoPanel.style = 3;
                return;
            }
            case 10:
                effects.reset();
                infoPanel.clear();
                highScoresShown = false;
                if (MainMenuScreen.screenMode == 0) {
                    // At the end of a timed round the score may raise the round high score, and
                    // that in turn the all-time best. The name-entry flag decides between the
                    // total-weight text and the plain end text.
                    if (isTimeUp()) {
                        if (score > GameApp.highScore) {
                            GameApp.highScore = score;
                        }
                        if (GameApp.highScore > GameApp.bestScore) {
                            GameApp.bestScore = GameApp.highScore;
                        }
                        if (nameEntered) {
                            infoPanel.addText(gameFont, "" + StringTable.getText(352) + "\n" + formatWeight(totalWeight));
                        } else {
                            infoPanel.addText(gameFont, "" + StringTable.getText(171) + "\n\n");
                        }
                    } else {
                        // Time has not run out here. The text names the target weight for this
                        // level.
                        infoPanel.addText(gameFont, "" + StringTable.getText(311) + "\n");
                        infoPanel.addText(smallFont, "" + StringTable.getText(312) + " " + targetPounds[level] + " "
                                + StringTable.getText(313) + "\n");
                    }
                } else if (MainMenuScreen.screenMode == 1) {
                    if (forcedWin) {
                        infoPanel.addText(smallFont, "Forced win");
                    } else {
                        infoPanel.addText(gameFont, "" + StringTable.getText(171) + "");
                    }
                } else {
                    infoPanel.addText(gameFont, "" + StringTable.getText(171) + "");
                }
                infoPanel.finish();
                return;
            case 11: {
                infoPanel.clear();
                infoPanel.addText(smallFont, "" + StringTable.getText(297) + "" + "\n\n");
                infoPanel.addText(smallFont, "" + StringTable.getText(299) + "" + "\n\n");
                String label = "" + StringTable.getText(302) + " ";
                StringBuffer time = new StringBuffer("");
                // Remaining milliseconds are shown as m:ss with a padded seconds field. For
                // example, 65000 ms gives "1:05".
                int seconds = timeLeft / 1000;
                int secs = seconds % 60;
                int mins = seconds / 60;
                time.append(mins + ":");
                if (secs < 10) {
                    time.append("0" + secs);
                } else {
                    time.append(secs);
                }
                infoPanel.addText(smallFont, label + ("" + time) + "\n");
                infoPanel.finish();
                return;
            }
            case 12:
                // The hook and cast are reset before the hooked fish is released.
                hookVel[0] = hookVel[1] = hookVel[2] = 0;
                resetCast();
                infoPanel.clear();
                infoPanel.addText(gameFont, "" + StringTable.getText(142) + "\n");
                if (gameLogic.getResultRatio() >= 65536) {
                    infoPanel.addText(smallFont, "" + StringTable.getText(157) + "");
                } else {
                    infoPanel.addText(smallFont, "" + StringTable.getText(158) + "");
                }
                infoPanel.finish();
                gameLogic.releaseFish(gameLogic.hookedIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame update. It picks the music, handles overlay keys and steps the engine. If no menu
     * is open, it also runs the timer and the branch for the current state, then the reel
     * animation, the ripples and the camera.
     */
    public final void update() {
        // Nothing advances while the application is suspended.
        if (Application.suspended) {
            return;
        }
        int track = musicTracks[gameLogic.state];
        boolean loop = GameApp.trackLoops[track];
        // Tracks 1, 2 and 4 never loop, whatever the game's loop table says.
        if (track == 1 || track == 2 || track == 4) {
            loop = false;
        }
        // Music stops while any overlay is open, and restarts through the branch below once the
        // overlay closes.
        if (menuState != 0) {
            if (AudioPlayer.currentTrack != -1) {
                AudioPlayer.stop(0);
            }
        } else if (MainMenuScreen.soundOn && !Device.inputLocked && AudioPlayer.currentTrack != track && track != 1) {
            // Track 4 only starts when vibrateRequested is set. Starting any other track sets that
            // flag, so track 4 plays at most once after each other track.
            if (track == 4) {
                if (GameApp.vibrateRequested) {
                    AudioPlayer.play(0, track, loop);
                    GameApp.vibrateRequested = false;
                }
            } else {
                GameApp.vibrateRequested = true;
                AudioPlayer.play(0, track, loop);
            }
        }
        // Each handled key leaves this labelled block with "break input", so one press is acted on
        // only once. The engine step below still runs afterwards.
        input: {
            // In state 1 with no overlay, the key with mask 32768 ends a timed game at once. In
            // career mode it opens the icon menu closed, so it can slide open.
            if (gameLogic.state == 1 && menuState == 0) {
                if (Device.justPressed(32768)) {
                    if (MainMenuScreen.screenMode == 0) {
                        GameApp.screenManager.exitGame(false);
                        break input;
                    }
                    menuState = 2;
                    menuSelection = 0;
                    menuSlide = 0;
                    showMenuInfo();
                    break input;
                }
            }
            // The key with mask 65536 opens the pause menu. Pressed again while the settings are
            // shown, it reopens the pause menu instead of closing it.
            if (Device.justPressed(65536) && canPause()) {
                if (menuState == 0) {
                    openPauseMenu();
                    break input;
                }
                if (menuState == 1 && settingsOpen) {
                    settingsOpen = false;
                    menuState = 0;
                    confirmExit = false;
                    openPauseMenu();
                    break input;
                }
            }
            if (menuState == 1) {
                if (confirmExit) {
                    if (Device.justPressed(32768)) {
                        confirmExit = false;
                        quitToMenu();
                    } else if (Device.justPressed(65536)) {
                        menuState = 0;
                        confirmExit = false;
                    }
                } else {
                    // Keys go to the menu, and then input is cleared so the same presses do not
                    // reach gameplay.
                    currentMenu.update();
                    Device.clearInput();
                }
            } else if (menuState == 2) {
                // Icon-menu keys are only read once the slide-in has finished.
                if (menuSlide >= 16384) {
                    if (Device.justPressed(1)) {
                        menuSelection = Math.min(gameIcon.frameCount - 1, menuSelection + 1);
                        showMenuInfo();
                    } else if (Device.justPressed(8)) {
                        menuSelection = Math.max(0, menuSelection - 1);
                        showMenuInfo();
                    } else if (Device.justPressed(16) || Device.justPressed(32768)) {
                        Device.clearInput();
                        // Choice 0 resumes, 1 saves the catches for the selected lake spot and
                        // leaves, 2 opens the catch list and 3 opens the lure list.
                        switch (menuSelection) {
                            case 0:
                                menuState = 0;
                                break;
                            case 1:
                                GameSequence.saveCatches(LakeMapScreen.selectedSpot);
                                GameApp.screenManager.exitGame(false);
                                menuState = 0;
                                break;
                            case 2: {
                                menuState = 4;
                                catchPanel.clear();
                                catchPanel.addText(gameFont, "" + StringTable.getText(118) + ":\n");
                                int listed = 0;
                                int weight;
                                // The catch list stops at the end of bucket row 0 or at its first
                                // zero entry. Each weight is split as weight >> 4 pounds and
                                // weight & 15 ounces, which matches /16 and %16 for non-negative
                                // weights.
                                for (int i = 0; i < FishingEngine.sampleBuckets[0].length
                                        && (weight = FishingEngine.sampleBuckets[0][i]) != 0; i++) {
                                    listed++;
                                    int pounds = weight >> 4;
                                    int ounces = weight & 0xf;
                                    int fishType = FishingEngine.fishTypeOf(weight);
                                    catchPanel.addText(smallFont, "" + FishingEngine.getFishName(fishType) + ", " + pounds
                                            + " " + StringTable.getText(188) + " " + ounces + " "
                                            + StringTable.getText(189) + "\n");
                                }
                                if (listed == 0) {
                                    catchPanel.addText(smallFont, "" + StringTable.getText(119) + "");
                                }
                                catchPanel.finish();
                                break;
                            }
                            case 3:
                                menuState = 3;
                                lureCount = 0;
                                lureCursor = 0;
                                // Collects the owned lures of the five shop lures and puts the
                                // cursor on the one already equipped. It stays 0 if none of them
                                // is equipped.
                                for (int i = 0; i < 5; i++) {
                                    if (ShopScreen.isOwned(i)) {
                                        if (equipped[3] == i) {
                                            lureCursor = lureCount;
                                        }
                                        lureIndices[lureCount++] = i;
                                    }
                                }
                                showLureList();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (menuState == 4) {
                if (Device.justPressed(65536)) {
                    menuState = 2;
                }
            } else if (menuState == 3) {
                if (Device.justPressed(65536)) {
                    menuState = 2;
                } else if (Device.justPressed(1)) {
                    lureCursor = Math.min(lureCount - 1, lureCursor + 1);
                    showLureList();
                } else if (Device.justPressed(8)) {
                    lureCursor = Math.max(0, lureCursor - 1);
                    showLureList();
                } else if (Device.justPressed(16) && equipped[3] != lureIndices[lureCursor] && gameLogic.state == 1) {
                    menuState = 0;
                    int lure = lureIndices[lureCursor];
                    equipped[3] = lure;
                    Device.clearInput();
                }
            }
        }
        // The engine is stepped even while a menu is open. Only this screen's own play logic below
        // stops.
        gameLogic.update();
        if (inMenu()) {
            // Opening progress grows by the frame delta up to 16384, and the early return freezes
            // the timer, the play branches and the camera.
            menuSlide = Math.min(menuSlide + Application.frameDelta, 16384);
            return;
        }
        updateBlink();
        // The timer runs only in the active fishing states. It pauses in the intro states (0 and
        // 11), in the end state 10, in state -1, and while the fish is lifted or shown (7 and 8).
        if (timeLeft > 0) {
            if (gameLogic.state != 10 && gameLogic.state != -1 && gameLogic.state != 0 && gameLogic.state != 11
                    && gameLogic.state != 7 && gameLogic.state != 8) {
                timeLeft = Math.max(0, timeLeft - Application.frameTime);
            }
        } else {
            // With the time gone, any cast charge is dropped and the end state is queued once.
            charging = false;
            if (gameLogic.state != 10) {
                gameLogic.queueState(10);
            }
        }
        int dt = Application.frameDelta;
        // The play branches run only while the engine's inputLock is zero.
        if (FishingEngine.inputLock == 0) {
            switch (gameLogic.state) {
                case 0:
                    // In the intro, holding the key with mask 16 starts play in state 1, or in
                    // timed mode first goes to the time screen in state 11.
                    if (Device.isHeld(16)) {
                        if (MainMenuScreen.screenMode == 0) {
                            gameLogic.setState(11);
                            break;
                        }
                        gameLogic.setState(1);
                    }
                    break;
                // Aiming: the boat pans, the cast origin follows it, and holding the key with mask
                // 8 charges the cast.
                case 1:
                    // charge the cast while the key is held
                    updatePan();
                    castPos[0] = boatPos[0];
                    if (Device.isHeld(8)) {
                        // A new charge starts from zero with the rod at maxRodAngle, then raiseRod
                        // lifts it toward minRodAngle while the charge builds.
                        if (!charging) {
                            castPower = 0;
                            rodAngle = maxRodAngle;
                        }
                        charging = true;
                        // The charge grows by the frame delta and is capped at 1.0, so it is full
                        // once the deltas add up to 1.0.
                        castPower += mul(65536, dt);
                        if (castPower > 65536) {
                            castPower = 65536;
                        }
                        raiseRod(mul(raiseSpeed, dt));
                        break;
                    }
                    // Releasing the key after a charge throws the cast. A release without a charge
                    // does nothing.
                    if (Device.justReleased(8) && charging) {
                        gameLogic.setState(2);
                    }
                    break;
                // A single frame that pushes the cast origin out by 20.0 times the frame delta in
                // Y and Z, then moves straight on to the pull-back.
                case 2:
                    castPos[1] -= mul(1310720, dt);
                    castPos[2] += mul(1310720, dt);
                    hookPos[0] = boatPos[0];
                    hookPos[1] = castPos[1];
                    hookPos[2] = castPos[2];
                    gameLogic.setState(3);
                    break;
                // Each frame halves the cast origin's distance to the rest point. The step
                // finishes once either distance is at most one whole unit. For example, a Y
                // distance of 8.0 becomes 4, then 2, then 1, and the hook is released on the
                // fourth frame.
                case 3: {
                    int dy = BOAT_REST_Y - castPos[1];
                    int dz = BOAT_REST_Z - castPos[2];
                    castPos[1] += dy >> 1;
                    castPos[2] += dz >> 1;
                    hookPos[0] = castPos[0];
                    hookPos[1] = castPos[1];
                    hookPos[2] = castPos[2];
                    rodAngle = Math.min(rodAngle + mul(swingSpeed, dt), castRodAngle);
                    if (Math.abs(toInt(dy)) > 1 && Math.abs(toInt(dz)) > 1) {
                        break;
                    }
                    gameLogic.setState(4);
                    hookPos[0] = castPos[0];
                    hookPos[1] = castPos[1];
                    hookPos[2] = castPos[2];
                    hookVel[0] = 0;
                    // The rod index over 4 picks the top throw speed between 5.5 and 8.0, so rod 0
                    // uses factor 0 and rod 4 factor 1.0. The cast charge then blends from the
                    // floor speed toward that top speed for the outward Y velocity.
                    int throwSpeed = FixedPoint.lerp(div(toFixed(equipped[0]), 262144), CAST_SPEED_MIN, CAST_SPEED_MAX);
                    hookVel[1] = FixedPoint.lerp(castPower, CAST_SPEED_FLOOR, throwSpeed);
                    // Every throw starts with the same upward speed of 2.0.
                    hookVel[2] = 131072;
                    break;
                }
                case 4: {
                    // hook in flight
                    int lowerStep = lowerSpeed;
                    if (maxRodAngle - rodAngle < ROD_EASE_RANGE) {
                        int ease = clamp(div(maxRodAngle - rodAngle, ROD_EASE_RANGE), 8192, 65536);
                        lowerStep = mul(lowerStep, ease);
                    }
                    lowerRod(mul(lowerStep, dt));
                    hookPos[0] = hookPos[0] + mul(hookVel[0], dt);
                    hookPos[1] = hookPos[1] + mul(hookVel[1], dt);
                    hookPos[2] = hookPos[2] + mul(hookVel[2], dt);
                    // Gravity takes 10.0 per unit of frame delta off the vertical speed.
                    hookVel[2] -= mul(655360, dt);
                    // When the hook reaches the water it is pinned to height 0, stopped, given a
                    // splash and left waiting in state 5.
                    if (hookPos[2] <= 0) {
                        project(screenPoint2, hookPos);
                        int x = screenPoint2[0];
                        int y = screenPoint2[1];
                        effects.emit(0, x, y);
                        hookPos[2] = 0;
                        hookVel[0] = 0;
                        hookVel[1] = 0;
                        hookVel[2] = 0;
                        charging = false;
                        gameLogic.setState(5);
                    }
                    break;
                }
                case 5: {
                    // lure in the water, waiting for a bite
                    updatePan();
                    // Waiting for a bite. The reel speed of the equipped reel, scaled by the frame
                    // delta, sets how hard each key press pulls.
                    int reelStep = mul(getReelSpeed(), dt);
                    if (gameLogic.hookedIndex == -1) {
                        if (Device.isHeld(16)) {
                            hookVel[1] = -reelStep;
                        }
                        boolean twitched = false;
                        // The keys with masks 2 and 4 twitch the lure sideways. Holding the key
                        // with mask 16 reels it in toward the boat.
                        if (Device.justPressed(2)) {
                            hookVel[0] = -reelStep;
                            twitched = true;
                        } else if (Device.justPressed(4)) {
                            hookVel[0] = reelStep;
                            twitched = true;
                        }
                        if (twitched) {
                            long now = System.currentTimeMillis();
                            // The ripple is limited to one per 350 ms. The check also accepts a
                            // stored time later than now, so a clock that jumps backwards cannot
                            // block ripples.
                            if (lastSplashTime == 0L || lastSplashTime > now || now - lastSplashTime > 350L) {
                                lastSplashTime = now;
                                project(screenPoint, hookPos);
                                int x = screenPoint[0];
                                int y = screenPoint[1];
                                effects.emit(1, x, y);
                            }
                        }
                    } else if (Device.justPressed(8)) {
                        project(screenPoint, hookPos);
                        int x = screenPoint[0];
                        int y = screenPoint[1];
                        effects.emit(2, x, y);
                        if (gameLogic.isHookSet()) {
                            gameLogic.pullFishToward(hookPos, 0, true);
                            gameLogic.setState(6);
                        } else {
                            gameLogic.releaseFish(gameLogic.hookedIndex);
                            gameLogic.pullFishToward(hookPos, 0, true);
                            gameLogic.setState(13);
                            infoPanel.clear();
                            infoPanel.addText(gameFont, "" + StringTable.getText(150) + "\n");
                            infoPanel.addText(smallFont, "" + StringTable.getText(162) + "");
                            infoPanel.finish();
                        }
                    }
                    // The velocities were already scaled by the frame delta when they were set, so
                    // they are added once per frame.
                    hookPos[0] = hookPos[0] + hookVel[0];
                    hookPos[1] = hookPos[1] + hookVel[1];
                    hookPos[2] = hookPos[2] + hookVel[2];
                    if (hookPos[0] < FishingEngine.boundsMinX) {
                        hookPos[0] = FishingEngine.boundsMinX;
                    }
                    if (hookPos[0] > FishingEngine.boundsMaxX) {
                        hookPos[0] = FishingEngine.boundsMaxX;
                    }
                    // Each frame keeps 95 percent of the speed, so a twitch fades to about half
                    // after 14 frames.
                    int drag = FixedPoint.parse("0.95");
                    hookVel[0] = mul(hookVel[0], drag);
                    hookVel[1] = mul(hookVel[1], drag);
                    hookVel[2] = mul(hookVel[2], drag);
                    // Reeling the hook past the boat ends the cast in state 9 and frees any fish
                    // on the lure.
                    if (hookPos[1] < boatPos[1]) {
                        if (gameLogic.hookedIndex != -1) {
                            gameLogic.releaseFish(gameLogic.hookedIndex);
                        }
                        gameLogic.setState(9);
                        infoPanel.clear();
                        infoPanel.finish();
                    }
                    break;
                }
                case 6: {
                    // fighting a hooked fish
                    hookPos[0] = FishingEngine.hookPositions[gameLogic.hookedIndex][0];
                    hookPos[1] = FishingEngine.hookPositions[gameLogic.hookedIndex][1];
                    if (Device.isHeld(16)) {
                        int reelStep = mul(getReelSpeed(), dt);
                        // Reeling is weakened by line strength. For example, at strength 0.75 only
                        // a quarter of the reel step reaches reelIn, and at 1.0 none does.
                        int pull = mul(reelStep, 65536 - gameLogic.getLineStrength());
                        gameLogic.reelIn(pull);
                        // Once the fish is near the surface, the lift sequence is queued and the
                        // rest of this frame is skipped.
                        if (gameLogic.isNearSurface()) {
                            gameLogic.queueState(7);
                            return;
                        }
                        lineTaut = true;
                    }
                    if (Device.isHeld(8)) {
                        lineTaut = false;
                    }
                    // The keys with masks 2 and 4 push the hook sideways and steer the cast
                    // origin, within plus or minus maxSteer.
                    if (Device.isHeld(2)) {
                        hookVel[0] = mul(-getReelSpeed(), dt);
                        castPos[0] -= mul(steerStep, dt);
                        if (castPos[0] < -maxSteer) {
                            castPos[0] = -maxSteer;
                        }
                        lineTaut = true;
                    } else if (Device.isHeld(4)) {
                        hookVel[0] = mul(getReelSpeed(), dt);
                        castPos[0] += mul(steerStep, dt);
                        if (castPos[0] > maxSteer) {
                            castPos[0] = maxSteer;
                        }
                        lineTaut = true;
                    }
                    hookPos[0] = hookPos[0] + hookVel[0];
                    hookPos[1] = hookPos[1] + hookVel[1];
                    hookPos[2] = hookPos[2] + hookVel[2];
                    project(screenPoint2, hookPos);
                    // Outside the engine's fight phase the player moves the rod with the keys of
                    // masks 8 and 1. During that phase the rod angle comes from line strength.
                    if (!gameLogic.isFightState()) {
                        if (Device.isHeld(8)) {
                            raiseRod(mul(rodSpeed, Application.frameDelta));
                        } else if (Device.isHeld(1)) {
                            lowerRod(mul(rodSpeed, Application.frameDelta));
                        }
                    } else {
                        rodAngle = FixedPoint.lerp(gameLogic.getLineStrength(), maxRodAngle, minRodAngle);
                        int depth;
                        // Within 18.0 of the boat, the angle is blended further toward minRodAngle
                        // by the share of that distance still to close. For example, a hook 9.0
                        // out uses factor 0.5, and a hook at or behind the boat uses 1.0.
                        if ((depth = hookPos[1] - boatPos[1]) < 1179648) {
                            if (depth < 0) {
                                depth = 0;
                            }
                            rodAngle = FixedPoint.lerp(div(1179648 - depth, 1179648), rodAngle, minRodAngle);
                        }
                    }
                    if (gameLogic.isFightState()) {
                        switch (gameLogic.fishTypes[gameLogic.hookedIndex]) {
                            case 0:
                            case 1:
                                // During the fight phase the rod bend jitters every frame within a
                                // range per fish type, which makes the rod shake. Outside that
                                // phase it is straight.
                                rodBend = FishingEngine.randomInRange(262144, 327680);
                                break;
                            case 2:
                            case 3:
                                rodBend = FishingEngine.randomInRange(458752, 655360);
                                break;
                            case 4:
                            case 5:
                                rodBend = FishingEngine.randomInRange(655360, 983040);
                                break;
                            default:
                                break;
                        }
                        // Bends above 10.0 are limited: a hook above Y 10.0 caps the bend at 10.0,
                        // and between -3.0 and 10.0 the bend is blended toward 10.0 by (hookY +
                        // 3.0) / 13.0.
                        if (rodBend > 655360) {
                            int hookY;
                            if ((hookY = hookPos[1]) > 655360) {
                                rodBend = 655360;
                            } else if (hookY > -196608) {
                                rodBend = FixedPoint.lerp(div(hookY + 196608, 851968), rodBend, 655360);
                            }
                        }
                    } else {
                        rodBend = 0;
                    }
                    updatePan();
                    break;
                }
                case 7: {
                    // lift the landed fish out of the water
                    int rodRate = FixedPoint.parse("30");
                    int bendRate = FixedPoint.parse("30");
                    int panRate = FixedPoint.parse("50");
                    int offsetRate = FixedPoint.parse("50");
                    int liftRate = FixedPoint.parse("50");
                    int depthRate = FixedPoint.parse("40");
                    int offset = hookPos[0] - boatPos[0];
                    // Phase 0 moves the rod, the boat, the hook height and the hook offset toward
                    // their targets together.
                    if (seqState == 0) {
                        rodAngle = approach(rodAngle, seqLength, mul(rodRate, dt));
                        boatPos[0] = approachRate(boatPos[0], seqPanStep, mul(panRate, dt), 327680, 8192);
                        hookPos[1] = approach(hookPos[1], seqTargetY, mul(liftRate, dt));
                        int newOffset = approach(offset, seqOffsetStep, mul(offsetRate, dt));
                        hookPos[0] = boatPos[0] + newOffset;
                        // The next phase starts only when all four values sit exactly on their
                        // targets. approach clamps onto the target, so that is always reached.
                        if (rodAngle == seqLength && boatPos[0] == seqPanStep && newOffset == seqOffsetStep
                                && hookPos[1] == seqTargetY) {
                            seqState = 1;
                        }
                        break;
                    }
                    if (seqState == 1) {
                        // Phase 1 eases the rod bend and the hook height in, slowing within 16.0
                        // and 5.0 of their targets, then shows the catch in state 8.
                        rodBend = approachRate(rodBend, seqMaxPan, mul(bendRate, dt), 1048576, 8192);
                        hookPos[2] = approachRate(hookPos[2], seqTargetZ, mul(depthRate, dt), 327680, 8192);
                        if (rodBend == seqMaxPan && hookPos[2] == seqTargetZ) {
                            gameLogic.setState(8);
                        }
                    }
                    break;
                }
                case 8:
                    // While the catch is shown, the landed fish is held at the hook.
                    gameLogic.positions[gameLogic.hookedIndex][0] = hookPos[0];
                    gameLogic.positions[gameLogic.hookedIndex][1] = hookPos[1];
                    gameLogic.positions[gameLogic.hookedIndex][2] = hookPos[2];
                    if (Device.isHeld(16)) {
                        // In timed mode, once the time is up, the key press ends the round instead
                        // of starting another cast.
                        if (MainMenuScreen.screenMode == 0 && isTimeUp()) {
                            gameLogic.queueState(10);
                            break;
                        }
                        gameLogic.setState(1);
                    }
                    break;
                case 9:
                    if (Device.isHeld(16)) {
                        gameLogic.setState(1);
                    }
                    break;
                // End state. Career mode returns to the career screen. Timed mode steps through
                // name entry (only with some weight caught), then the score table, then back to
                // the main menu. A round that ended early shows the table and then goes back.
                case 10:
                    if (Device.justPressed(16)) {
                        if (MainMenuScreen.screenMode == 1) {
                            GameSequence.endRound();
                            forcedWin = false;
                            ((GameFonts) MainMenuScreen.instance).switchScreen((Listener2) MainMenuScreen.instance.careerScreen,
                                    (Listener2) null);
                            break;
                        }
                        if (isTimeUp()) {
                            if (!nameEntered && totalWeight > 0) {
                                MainMenuScreen.instance.showNameEntry();
                                nameEntered = true;
                                break;
                            }
                            if (highScoresShown) {
                                // showHighScores moved the info panel up by two lines, so it is
                                // moved back down before leaving.
                                infoPanel.bounds.y += smallFont.getHeight() << 1;
                                nameEntered = false;
                                quitToMenu();
                                break;
                            }
                            showHighScores();
                            break;
                        }
                        if (highScoresShown) {
                            infoPanel.bounds.y += smallFont.getHeight() << 1;
                            ((GameFonts) MainMenuScreen.instance).goBack(true);
                            break;
                        }
                        showHighScores();
                    }
                    break;
                case 11:
                    if (Device.isHeld(16)) {
                        gameLogic.queueState(1);
                    }
                    break;
                case 12:
                    if (Device.isHeld(16)) {
                        gameLogic.setState(1);
                    }
                    break;
                case 13:
                    if (Device.justPressed(16)) {
                        gameLogic.setState(5);
                    }
                    break;
                default:
                    break;
            }
        }
        gameLogic.postUpdate();
        // The reel turns while the key with mask 16 is held during waiting or the fight, and
        // during the first 1.0 of a special state.
        reelTurning = Device.isHeld(16) && (gameLogic.state == 5 || gameLogic.state == 6)
                || gameLogic.isSpecialState() && gameLogic.stateTime < 65536;
        // The reel frame advances every 30 ms of frame time and wraps after the last frame.
        if (reelTurning && (reelFrameTimer -= Application.frameTime) < 0) {
            reelFrameTimer = 30;
            if (++reelFrame >= reelImage.frameCount) {
                reelFrame = 0;
            }
        }
        // Reeling while waiting leaves ripples at the hook under the same 350 ms limit as the
        // twitch.
        if (reelTurning && gameLogic.state == 5) {
            long now = System.currentTimeMillis();
            if (lastSplashTime == 0L || lastSplashTime > now || now - lastSplashTime > 350L) {
                lastSplashTime = now;
                project(screenPoint, hookPos);
                int x = screenPoint[0];
                int y = screenPoint[1];
                effects.emit(1, x, y);
            }
        }
        // camera follows the boat, but eases toward its target while fighting
        if (gameLogic.state != 6) {
            // Outside the fight, the camera is set directly from boat X, mapped from
            // -halfRange..halfRange onto 0..1.0. For example, X 0 gives 0.5 and X 8.0 gives 0.75.
            // During the fight it moves toward camTarget by pivotSpeed per frame delta.
            camTarget = clamp(div(boatPos[0] + halfRange, halfRange << 1), 0, 65536);
            camOffset = camTarget;
        } else if (camOffset < camTarget) {
            camOffset = Math.min(camOffset + mul(pivotSpeed, dt), camTarget);
        } else if (camOffset > camTarget) {
            camOffset = Math.max(camOffset - mul(pivotSpeed, dt), camTarget);
        }
        // The bob phase advances 50.0 per unit of frame delta and is masked to 24 bits, so the
        // value stays small however long play lasts.
        bobPhase = (bobPhase + mul(FixedPoint.parse("50"), Application.frameDelta)) & 0xffffff;
        effects.update();
    }

    /**
     * Inserts the round into score table 2 if it ranks, saves, then fills the two columns with
     * every row and marks the new one. The info panel is shifted up two lines to make room, and
     * the caller shifts it back.
     */
    public static void showHighScores() {
        infoPanel.clear();
        statusPanels[0].clear();
        statusPanels[1].clear();
        ScoreBoard scores;
        if ((scores = GameApp.scoreBoard) != null) {
            // the level is stored in the last digit of the score
            int entry = score + level + 1;
            int rank = scores.findRank(2, entry);
            int count = scores.slotSize(2);
            if (rank != -1) {
                scores.addEntry(2, entry, "" + StringTable.getText(315) + "");
                rank = -1;
                for (int i = 0; i < count; i++) {
                    // The new row is found afterwards by matching both its stored value and the
                    // placeholder name, and stays unmarked if it is not found.
                    if (entry == scores.getScore(2, i)
                            && scores.getName(2, i).compareTo("" + StringTable.getText(315) + "") == 0) {
                        rank = i;
                        break;
                    }
                }
                GameApp.saveScores();
            }
            infoPanel.addText(smallFont, " " + StringTable.getText(316) + "\n\n");
            infoPanel.bounds.y -= smallFont.getHeight() << 1;
            for (int i = 0; i < count; i++) {
                if (i == rank) {
                    statusPanels[0].addText(smallFont, "> ");
                }
                statusPanels[0].addText(smallFont, scores.getName(2, i));
                int stored;
                // Dropping the last digit shows the plain score again. For example, 1233 shows as
                // 1230.
                int shown = (stored = scores.getScore(2, i)) - stored % 10;
                statusPanels[1].addText(smallFont, "" + shown + "\n");
                if (i == rank) {
                    statusPanels[0].addText(smallFont, " <\n");
                } else {
                    statusPanels[0].addText(smallFont, "\n");
                }
            }
        }
        infoPanel.finish();
        statusPanels[0].finish();
        statusPanels[1].finish();
        highScoresShown = true;
    }

    /**
     * Records the best single catch and adds it to score table 1 under the placeholder name when
     * it ranks. Nothing happens for zero or negative weights or when there is no score board.
     */
    public final void setBestCatch(int bestWeight) {
        this.maxCatch = bestWeight;
        if (this.maxCatch <= 0) {
            return;
        }
        ScoreBoard scores;
        if ((scores = GameApp.scoreBoard) == null) {
            return;
        }
        if (scores.findRank(1, this.maxCatch) != -1) {
            scores.addEntry(1, this.maxCatch, "" + StringTable.getText(315) + "");
            GameApp.saveScores();
        }
    }

    /**
     * Moves current toward target by at most step and never past it, so repeated calls land
     * exactly on the target. step must not be negative.
     */
    private static int approach(int current, int target, int step) {
        if (current < target) {
            current = Math.min(current + step, target);
        } else if (current > target) {
            current = Math.max(current - step, target);
        }
        return current;
    }

    // like approach, but slows down within easeRange of the target
    private static int approachRate(int current, int target, int step, int easeRange, int minFactor) {
        // Within easeRange of the target, the step is scaled by distance / easeRange, with a floor
        // of 8192 (0.125), so movement slows near the end and still arrives. For example, 4.0
        // short with a range of 16.0 moves at a quarter of the step.
        if (current < target) {
            if (target - current < easeRange) {
                int factor = clamp(div(target - current, easeRange), 8192, 65536);
                step = mul(step, factor);
            }
            current = Math.min(current + step, target);
        } else if (current > target) {
            if (current - target < easeRange) {
                int factor = clamp(div(current - target, easeRange), 8192, 65536);
                step = mul(step, factor);
            }
            current = Math.max(current - step, target);
        }
        return current;
    }

    /**
     * The time over each period is kept rather than dropped, so long frames do not make the
     * blinking drift.
     */
    public final void updateBlink() {
        blinkMs += Application.frameTime;
        if (blinkMs > blinkPeriod) {
            showBlinkOn = !showBlinkOn;
            blinkMs -= blinkPeriod;
        }
        flashMsSlow += Application.frameTime;
        if (flashMsSlow > flashPeriodSlow) {
            showBlinkSlow = !showBlinkSlow;
            flashMsSlow -= flashPeriodSlow;
        }
    }

    /**
     * Moves the boat along X. The speed limit, acceleration and allowed range depend on the state:
     * the normal range when aiming, a window around the engine's fight centre in state 6, and the
     * range near the hook in state 5.
     */
    private static void updatePan() {
        int limit = maxPan;
        int accel = panAccel;
        int minX = -halfRange;
        int maxX = halfRange;
        if (gameLogic.state == 6) {
            limit = maxPanFight;
            accel = panAccelFight;
            minX = gameLogic.fightCenterX - pullWidth;
            maxX = gameLogic.fightCenterX + pullWidth;
        } else if (gameLogic.state == 5) {
            limit = maxPanDrift;
            accel = panAccelDrift;
            minX = Math.max(minX, hookPos[0] - driftRange);
            maxX = Math.min(maxX, hookPos[0] + driftRange);
        }
        int dt = Application.frameDelta;
        boolean steering = false;
        // No steering while the hook is in flight. Existing speed still carries over.
        if (gameLogic.state != 4) {
            if (Device.isHeld(2)) {
                if ((panVelocity -= mul(accel, dt)) < -limit) {
                    panVelocity = -limit;
                }
                steering = true;
            }
            if (Device.isHeld(4)) {
                if ((panVelocity += mul(accel, dt)) > limit) {
                    panVelocity = limit;
                }
                steering = true;
            }
        }
        int velocity = panVelocity;
        // Inside rangeMargin of either edge, outward speed is scaled by the remaining margin, with
        // a floor of 0.125. For example, with halfRange 16.0 and margin 1.5, X 15.25 moving right
        // travels at half speed.
        int edge = halfRange - rangeMargin;
        if (boatPos[0] > edge && panVelocity > 0) {
            int ease = clamp(65536 - div(boatPos[0] - edge, rangeMargin), 8192, 65536);
            velocity = mul(velocity, ease);
        } else if (boatPos[0] < -edge && panVelocity < 0) {
            int ease = clamp(65536 - div(-boatPos[0] - edge, rangeMargin), 8192, 65536);
            velocity = mul(velocity, ease);
        }
        boatPos[0] += mul(velocity, dt);
        // Without steering, the speed decays toward zero at the same acceleration and stops at
        // zero rather than reversing.
        if (!steering) {
            if (panVelocity > 0) {
                if ((panVelocity -= mul(accel, dt)) < 0) {
                    panVelocity = 0;
                }
            } else if (panVelocity < 0 && (panVelocity += mul(accel, dt)) > 0) {
                panVelocity = 0;
            }
        }
        // Hitting either limit clamps X and kills the speed, so the boat does not push against the
        // edge.
        if (boatPos[0] < minX) {
            boatPos[0] = minX;
            panVelocity = 0;
            return;
        }
        if (boatPos[0] > maxX) {
            boatPos[0] = maxX;
            panVelocity = 0;
        }
    }

    /**
     * A lower angle raises the rod, and minRodAngle is its limit.
     */
    private static void raiseRod(int amount) {
        rodAngle = Math.max(rodAngle - amount, minRodAngle);
    }

    /**
     * A higher angle lowers the rod, and maxRodAngle is its limit.
     */
    private static void lowerRod(int amount) {
        rodAngle = Math.min(rodAngle + amount, maxRodAngle);
    }

    /**
     * Draws the continue prompt centred at panelBottom. visible is the blink flag, so the prompt
     * flashes. Nothing is drawn while a menu is open.
     */
    public final void drawStatus(Graphics graphics, boolean visible) {
        Font font = GameFonts.menuFont;
        if (!inMenu() && visible) {
            drawCentered(graphics, font, "" + StringTable.getText(131) + "", panelBottom);
        }
    }

    /**
     * Replaces the ticker text and starts it at the right screen edge.
     */
    public static void setMessage(String message) {
        tickerText = message;
        tickerWidth = smallFont.stringWidth(tickerText);
        tickerX = Device.width;
    }

    /**
     * Formats sixteenths of a pound as pounds with ounces added only when non-zero. For example,
     * 37 gives "2 <lb> 5 <oz>" and 32 gives only "2 <lb>".
     */
    public static String formatWeight(int weight) {
        weightText = "" + weight / 16 + " " + StringTable.getText(188) + "";
        if (weight % 16 > 0) {
            weightText = weightText + " " + weight % 16 + " " + StringTable.getText(189) + "";
        }
        return weightText;
    }

    /**
     * Sets the ticker to the round label with the hooked weight. The target weight is added except
     * in round 2.
     */
    public static void showHookedMessage(int weight) {
        hookedWeightText = formatWeight(weight);
        targetWeightText = formatWeight(FishingEngine.targetWeight);
        if (GameSequence.round == 2) {
            tickerText = GameSequence.getRoundLabel() + " " + "" + StringTable.getText(290) + "...  "
                    + StringTable.getText(291) + ": " + hookedWeightText + "   ";
        } else {
            tickerText = GameSequence.getRoundLabel() + " " + "" + StringTable.getText(290) + "...  "
                    + StringTable.getText(292) + ": " + hookedWeightText + "   " + StringTable.getText(293) + ": "
                    + targetWeightText + " ";
        }
        tickerWidth = smallFont.stringWidth(tickerText);
        // The scroll restarts from the right only once the old text has begun leaving the left
        // edge.
        if (tickerX < 0) {
            tickerX = Device.width;
        }
    }

    /**
     * Moves the ticker one pixel left per paint, but not while a menu is open. It is drawn at the
     * top margin.
     */
    public static void drawTicker(Graphics graphics) {
        if (!inMenu()) {
            tickerX--;
        }
        smallFont.drawString(graphics, tickerText, tickerX, marginY, textBounds);
    }

    /**
     * Career mode only: the catch count for this round is shown at the top right. Past the round's
     * catch target it blinks, except in round 2 where it is always shown.
     */
    public static void drawProgress(Graphics graphics) {
        short fontHeight = smallFont.getHeight();
        int y = fontHeight + marginY;
        if (MainMenuScreen.screenMode == 0) {
            return;
        }
        if (MainMenuScreen.screenMode == 1 && FishingEngine.sampleBuckets != null && !inMenu()) {
            String text = "" + StringTable.getText(146) + ": " + "" + FishingEngine.catchCount + "/"
                    + GameSequence.roundSizes[GameSequence.round];
            if (GameSequence.round == 2 || showBlinkOn
                    || FishingEngine.catchCount <= GameSequence.catchTargets[GameSequence.round]) {
                smallFont.drawString(graphics, text, Device.width - smallFont.stringWidth(text) - marginX, y, textBounds);
            }
        }
    }

    /**
     * Centres the text horizontally on the screen. The subtraction binds before the shift, so x is
     * (screenWidth - width) >> 1.
     */
    public static void drawCentered(Graphics graphics, Font font, String text, int y) {
        short width = font.stringWidth(text);
        font.drawString(graphics, text, screenWidth - width >> 1, y, textBounds);
    }

    public static int getEquipped(int slot) {
        return equipped[slot];
    }

    /**
     * Line load during the fight phase: the hooked weight over the line's capacity, clamped to
     * 0..1.0. Capacity is the line's pounds times (1 + rod bonus percent / 100), times 16. For
     * example, a 10 lb line with a 20 percent rod bonus gives 192, so a fish of 96 loads it at
     * 0.5.
     */
    public static int getLineLoad() {
        if (gameLogic.isFightState()) {
            int bonus = 65536 + div(toFixed(rodTensionBonus[equipped[0]]), 6553600);
            int capacity = mul(toFixed(lineWeightLbs[equipped[2]]), bonus) << 4;
            return clamp(div(toFixed(gameLogic.getHookedWeight()), capacity), 0, 65536);
        }
        return 0;
    }

    /**
     * Reel speed of the equipped reel as 16.16.
     */
    private static int getReelSpeed() {
        return toFixed(reelSpeeds[equipped[1]]);
    }

    /**
     * Draws the rod as five projected segments from the boat position, each bent by rodBend more
     * than the last, with guide lines from a parallel point 1.0 to the side. It leaves the tip in
     * rodTipX/rodTipY and draws the reel in the bottom-right corner.
     */
    private void drawRod(Graphics graphics) {
        int thickness = FixedPoint.parse("0.7");
        int side = FixedPoint.parse("1.0");
        int knotSize = Device.scaled(5);
        // Any clip left by an animation draw is replaced by a clip larger than the screen before
        // the raw lines are drawn.
        if (Animation.workingClip) {
            graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
            Animation.workingClip = false;
        }
        int[] point = {boatPos[0], boatPos[1], boatPos[2]};
        project(screenPoint, point);
        int x = screenPoint[0];
        int y = screenPoint[1] + bobOffset;
        point[0] += side;
        project(screenPoint, point);
        point[0] -= side;
        int sideX = screenPoint[0];
        int sideY = screenPoint[1] + bobOffset;
        int angle = rodAngle;
        // Stiffness is (rod index + 1) / 5, so rod 4 gives 1.0. The segment length then runs from
        // rodSegmentMin toward rodSegmentMax. For example, rod 1 gives 0.4 and a segment of 4.4.
        int stiffness = div(toFixed(equipped[0] + 1), 327680);
        int segmentLength = rodSegmentMin + (((rodSegmentMax - rodSegmentMin ^ stiffness) & 0x8000000) != 0
                ? -(int) ((long) (-rodSegmentMax - rodSegmentMin) * stiffness >> 16)
                : (int) ((long) (rodSegmentMax - rodSegmentMin) * stiffness >> 16));
        for (int segment = 0; segment < 5; segment++) {
            // Each segment moves the point back along the current angle, using the sine at the
            // angle for Y and the sine at a shifted angle for Z.
            int dy = mul(FixedPoint.sin(angle), segmentLength);
            int dz = mul(FixedPoint.sin(angle + 4194304), segmentLength);
            point[1] -= dy;
            point[2] -= dz;
            project(screenPoint, point);
            graphics.setColor(3880972);
            int tipX = screenPoint[0];
            int tipY = screenPoint[1] + bobOffset;
            point[2] -= thickness;
            project(screenPoint, point);
            point[2] += thickness;
            int guideX = screenPoint[0];
            int guideY = screenPoint[1] + bobOffset;
            // The first four segments get a guide ring midway between the segment end and its side
            // point, no larger than the knot size.
            if (segment < 4) {
                graphics.setColor(9613474);
                graphics.drawLine(sideX, sideY, guideX, guideY);
                int ringX = guideX + tipX >> 1;
                int ringY = guideY + tipY >> 1;
                int ring = Math.min(Math.max(Math.abs(guideX - tipX), Math.abs(guideY - tipY)), knotSize);
                graphics.drawArc(ringX - (ring >> 1), ringY - (ring >> 1), ring, ring, 0, 360);
                // The butt segment is drawn five pixels wide in the rod's colour with a dark
                // centre line. Later segments are three pixels wide.
                if (segment == 0) {
                    graphics.setColor(rodColors[equipped[0]]);
                    graphics.drawLine(x - 2, y, tipX - 2, tipY);
                    graphics.setColor(rodColors[equipped[0]]);
                    graphics.drawLine(x - 1, y, tipX - 1, tipY);
                    graphics.setColor(4210752);
                    graphics.drawLine(x, y, tipX, tipY);
                    graphics.setColor(rodColors[equipped[0]]);
                    graphics.drawLine(x + 1, y, tipX + 1, tipY);
                    graphics.setColor(rodColors[equipped[0]]);
                    graphics.drawLine(x + 2, y, tipX + 2, tipY);
                } else {
                    graphics.setColor(7020043);
                    graphics.drawLine(x - 1, y, tipX - 1, tipY);
                    graphics.setColor(7818820);
                    graphics.drawLine(x, y, tipX, tipY);
                    graphics.setColor(7020043);
                    graphics.drawLine(x + 1, y, tipX + 1, tipY);
                }
            } else {
                graphics.setColor(9613474);
                graphics.drawLine(sideX, sideY, tipX, tipY);
                graphics.setColor(7020043);
                graphics.drawLine(x - 1, y, tipX, tipY);
                graphics.setColor(7818820);
                graphics.drawLine(x, y, tipX, tipY);
                graphics.setColor(7020043);
                graphics.drawLine(x + 1, y, tipX, tipY);
            }
            x = tipX;
            y = tipY;
            sideX = guideX;
            sideY = guideY;
            angle += rodBend;
        }
        // The final tip is stored for the line drawing. paint computes it the same way, because
        // the line is drawn before the rod.
        rodTipX = x;
        rodTipY = y;
        reelImage.drawFrame(graphics, reelFrame, Device.width - (reelImage.frameWidth(0) + marginX),
                Device.height - (reelImage.frameHeight(0) + pauseMenuIcon.frameHeight(0) + marginY));
    }

    /**
     * Draws the remaining time as m:ss at the top left. Career mode under 30 seconds adds a
     * warning and blinks with showBlinkSlow. Mode 2 shows no timer.
     */
    public static void drawTimer(Graphics graphics) {
        if (MainMenuScreen.screenMode == 2) {
            return;
        }
        StringBuffer timeLeftStr = new StringBuffer("");
        int seconds = timeLeft / 1000;
        int secs = seconds % 60;
        int mins = seconds / 60;
        timeLeftStr.append(mins + ":");
        if (secs < 10) {
            timeLeftStr.append("0" + secs);
        } else {
            timeLeftStr.append(secs);
        }
        boolean paintNow = true;
        if (MainMenuScreen.screenMode == 1 && timeLeft < 30000 && timeLeft > 0) {
            timeLeftStr.append(" - " + StringTable.getText(153) + "");
            paintNow = showBlinkSlow;
        }
        int x = marginX;
        int y = GameFonts.defaultFont.getHeight() + marginY;
        if (paintNow) {
            GameFonts.defaultFont.drawString(graphics, "" + timeLeftStr, x, y, textBounds);
        }
    }

    /**
     * Returns rod, hook, boat and line to the rest pose and clears effects, speeds and input, so
     * the next cast starts clean. The line chain is re-seeded on the next paint.
     */
    private void resetCast() {
        effects.reset();
        rodAngle = maxRodAngle;
        rodBend = 0;
        hookVel[0] = hookVel[1] = hookVel[2] = 0;
        hookPos[0] = hookStart[0];
        hookPos[1] = hookStart[1];
        hookPos[2] = hookStart[2];
        boatPos[0] = hookStart[0];
        boatPos[1] = hookStart[1];
        boatPos[2] = hookStart[2];
        panVelocity = 0;
        lineSegmentLength = Device.scaledUp(393216);
        lineInit = true;
        lineTaut = false;
        Device.clearInput();
    }

    /**
     * Draws one ten-cell vertical gauge. X slides between hiddenX and shownX by the engine's
     * gaugeSlide. The cells are filled from the bottom up, by value, with colour gradients that
     * differ for tension.
     */
    private void drawGauge(Graphics graphics, Animation frame, int hiddenX, int shownX, int value, boolean tension) {
        gaugeRect.x = (short) FixedPoint.lerp(FishingEngine.gaugeSlide, hiddenX, shownX);
        gaugeRect.w = (short) (frame.frameWidth(0) - 6);
        if (Animation.workingClip) {
            graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
            Animation.workingClip = false;
        }
        Color.setColor(graphics, 0);
        graphics.fillRect(gaugeRect.x - 3, gaugeRect.y, 3, gaugeRect.h);
        graphics.fillRect(gaugeRect.x + gaugeRect.w, gaugeRect.y, 3, gaugeRect.h);
        Color.setColor(graphics, 8618883);
        graphics.drawLine(gaugeRect.x - 2, gaugeRect.y, gaugeRect.x - 2, gaugeRect.y + gaugeRect.h);
        graphics.drawLine(gaugeRect.x + gaugeRect.w + 1, gaugeRect.y, gaugeRect.x + gaugeRect.w + 1, gaugeRect.y + gaugeRect.h);
        frame.drawFrame(graphics, 0, gaugeRect.x - 3, gaugeRect.y - frame.frameHeight(0));
        frame.drawFrame(graphics, 1, gaugeRect.x - 3, gaugeRect.y + gaugeRect.h);
        if (Animation.workingClip) {
            graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
            Animation.workingClip = false;
        }
        // round value to the number of lit cells out of 10
        int scaled;
        // Rounds value × 10 to the nearest whole cell before counting. For example, 0.46 becomes
        // 4.6, plus 0.5 gives 5.1, which truncates to 5.0, so five cells light. A value of 0
        // lights none.
        if ((scaled = value * 10) < 32768) {
            scaled -= 32768;
        } else {
            scaled += 32768;
        }
        int rounded = (scaled < 0 ? -(-scaled & ~0xffff) : scaled & ~0xffff) / 10;
        int cells = clamp(toInt(rounded * 10 + 64), 0, 10);
        for (int i = 0; i < 10; i++) {
            // t runs from 0 at the bottom cell to 1.0 at the top (i / 9), and it chooses each
            // cell's colour.
            int t = div(toFixed(i), 589824);
            int border;
            int fill;
            if (i < cells) {
                if (tension) {
                    border = Color.blend(t, 1052688, 4210752);
                } else {
                    border = Color.blend(t, 707, 49980);
                }
                if (tension) {
                    if (t < 32768) {
                        fill = Color.blend(t << 1, 16776960, 16744448);
                    } else {
                        fill = Color.blend((t << 1) - 65536, 16744448, 16711680);
                    }
                } else if (t < 32768) {
                    fill = Color.blend(t << 1, 4337151, 3014653);
                } else {
                    fill = Color.blend((t << 1) - 65536, 3014504, 3014653);
                }
            } else {
                fill = 4144959;
                border = 2039583;
            }
            Color.setColor(graphics, border);
            // Cell i is drawn counting down from the top of the rectangle, so cell 0 sits at the
            // bottom.
            graphics.drawRect(gaugeRect.x, gaugeRect.y + (10 - i - 1) * gaugeCellHeight, gaugeRect.w - 1, gaugeCellHeight);
            Color.setColor(graphics, fill);
            graphics.fillRect(gaugeRect.x + 1, gaugeRect.y + (10 - i - 1) * gaugeCellHeight + 1, gaugeRect.w - 2,
                    gaugeCellHeight - 1);
        }
    }

    /**
     * Draws the energy gauge on the left and the tension gauge on the right under their icons.
     * While the fish still has energy, an arrow shows the engine's pull direction above the boat,
     * with its frame taken from reelProgress.
     */
    private void drawGauges(Graphics graphics) {
        int x = marginX;
        int iconY = gaugeRect.y - gaugeIcon.frameHeight(0) - 6 - Device.scaledUp(10);
        gaugeIcon.drawFrame(graphics, 0, x, iconY);
        int energyX = x + (gaugeIcon.frameWidth(0) - gaugeEnergyIcon.frameWidth(0)) / 2;
        drawGauge(graphics, gaugeEnergyIcon, -Device.scaled(20), energyX + 3, gameLogic.getEnergy(), false);
        int rightX = screenWidth - marginX - gaugeIcon.frameWidth(1);
        gaugeIcon.drawFrame(graphics, 1, rightX, iconY);
        int tensionX = rightX + (gaugeIcon.frameWidth(1) - gaugeTensionIcon.frameWidth(0)) / 2;
        int tension = gameLogic.getLineStrength();
        drawGauge(graphics, gaugeTensionIcon, screenWidth + Device.scaled(20), tensionX + 3, tension, true);
        int boatHeight = 0;
        if (bgLayers[4] != null) {
            boatHeight = bgLayers[4].getHeight();
        }
        if (gameLogic.getEnergy() > 0) {
            // pullDirection 0 draws the centred down arrow, 1 draws the right arrow one width
            // right of centre, and 2 draws the left arrow one width left.
            int frame = clamp(toInt(gameLogic.reelProgress), 0, downArrow.frameCount - 1);
            if (gameLogic.pullDirection == 0) {
                downArrow.drawFrame(graphics, frame, (screenWidth >> 1) - (downArrow.frameWidth(0) >> 1),
                        screenHeight - (boatHeight + downArrow.frameHeight(0)));
                return;
            }
            if (gameLogic.pullDirection == 1) {
                rightArrow.drawFrame(graphics, frame, (screenWidth >> 1) - (rightArrow.frameWidth(0) >> 1) + rightArrow.frameWidth(0),
                        screenHeight - (boatHeight + (rightArrow.frameHeight(0) << 1)));
                return;
            }
            if (gameLogic.pullDirection == 2) {
                leftArrow.drawFrame(graphics, frame, (screenWidth >> 1) - (leftArrow.frameWidth(0) >> 1) - leftArrow.frameWidth(0),
                        screenHeight - (boatHeight + (leftArrow.frameHeight(0) << 1)));
            }
        }
    }

    /**
     * Draws the state's text, the fight gauges and hints, the ticker, the timer and the progress,
     * and then either the corner icons or whichever overlay menu is open.
     */
    private void drawOverlay(Graphics graphics) {
        // While charging, the cast charge reuses the energy gauge, pinned in place because hidden
        // and shown X are equal.
        if (charging) {
            int x = marginX + (gaugeIcon.frameWidth(0) - gaugeEnergyIcon.frameWidth(0)) / 2;
            drawGauge(graphics, gaugeEnergyIcon, x + 3, x + 3, castPower, false);
        }
        boolean covered = false;
        if (menuState == 3 || menuState == 4) {
            covered = true;
        }
        if (inMenu()) {
            covered = true;
        }
        switch (gameLogic.state) {
            case 0:
            case 9:
            case 11:
            case 12:
                if (!covered) {
                    infoPanel.draw(graphics);
                    drawStatus(graphics, showBlinkOn);
                }
                break;
            case 1:
            case 2:
                if (!covered) {
                    infoPanel.draw(graphics);
                }
                break;
            case 5:
                if (gameLogic.isHookSet() && !covered) {
                    drawCentered(graphics, gameFont, "" + StringTable.getText(144) + "", Device.scaledUp(60));
                }
                break;
            case 6: {
                int y = Device.scaledUp(60);
                boolean showHelp = !covered;
                if (!covered) {
                    // Above 0.75 line strength a warning replaces the usual hint. During the first
                    // 4.0 of the state, a blinking start message shows instead.
                    if (gameLogic.getLineStrength() > FixedPoint.parse("0.75")) {
                        drawCentered(graphics, gameFont, "" + StringTable.getText(143) + "", y);
                        drawCentered(graphics, gameFont, "" + StringTable.getText(143) + "", y);
                        if (showBlinkOn) {
                            drawCentered(graphics, smallFont, "" + StringTable.getText(151) + "", y + Device.scaledUp(32));
                            drawCentered(graphics, smallFont, "" + StringTable.getText(152) + "",
                                    y + Device.scaledUp(32) + smallFont.getHeight());
                        }
                        showHelp = false;
                    } else if (gameLogic.stateTime < 262144 && showBlinkOn) {
                        drawCentered(graphics, gameFont, "" + StringTable.getText(194) + "", y);
                    }
                    if (showHelp) {
                        drawCentered(graphics, smallFont, "" + StringTable.getText(195) + "", y + Device.scaledUp(32));
                        drawCentered(graphics, smallFont, "" + StringTable.getText(196) + "",
                                y + Device.scaledUp(32) + smallFont.getHeight());
                    }
                }
                drawGauges(graphics);
                break;
            }
            case 8:
            case 13:
                if (!covered) {
                    infoPanel.draw(graphics);
                    drawStatus(graphics, showBlinkOn);
                }
                break;
            case 10:
                if (!covered) {
                    infoPanel.draw(graphics);
                    if (MainMenuScreen.screenMode == 0 && highScoresShown) {
                        statusPanels[0].draw(graphics);
                        statusPanels[1].draw(graphics);
                    }
                    drawStatus(graphics, showBlinkOn);
                }
                break;
            default:
                break;
        }
        drawTicker(graphics);
        drawTimer(graphics);
        drawProgress(graphics);
        // The pause icon shows only when pausing is allowed. In state 1 the icon-menu icon is
        // added at the bottom left.
        if (!inMenu()) {
            if (canPause()) {
                int x = screenWidth - pauseMenuIcon.frameWidth(0) - (marginX << 1);
                int y = screenHeight - pauseMenuIcon.frameHeight(0) - marginY;
                pauseMenuIcon.drawFrame(graphics, 0, x, y);
                if (gameLogic.state == 1) {
                    int iconX = marginX;
                    int iconY = screenHeight - gameIcon.frameHeight(0) - marginY;
                    gameIcon.drawFrame(graphics, 0, iconX, iconY);
                }
                return;
            }
        } else {
            if (menuState == 2) {
                // icons slide up into a column
                for (int i = gameIcon.frameCount - 1; i >= 0; i--) {
                    int x = marginX;
                    int restY = screenHeight - gameIcon.frameHeight(0) - marginY;
                    int openY = screenHeight - (gameIcon.frameHeight(0) + marginY) * (i + 1);
                    // Icon i slides from the shared rest row to row i + 1 counted up from the
                    // bottom, by menuSlide / 16384. At 0.5 it is halfway.
                    int y = FixedPoint.lerp(div(menuSlide, 16384), restY, openY);
                    gameIcon.drawFrame(graphics, i, x, y);
                }
                // The highlight frame appears only once the icons are fully open.
                if (menuSelection >= 0 && menuSlide >= 16384) {
                    int x = marginX;
                    int y = screenHeight - (gameIcon.frameHeight(0) + marginY) * (menuSelection + 1);
                    Color.setColor(graphics, 268435455);
                    graphics.drawRect(x - 1, y - 1, gameIcon.frameWidth(menuSelection) + 2, gameIcon.frameHeight(menuSelection) + 2);
                }
                menuInfoPanel.draw(graphics);
                return;
            }
            // The lure list: the text panel with its box, then a column of owned lure icons
            // stacked upward from the bottom with the cursor item boxed.
            if (menuState == 3) {
                drawPanel(graphics, lurePanel);
                lurePanel.draw(graphics);
                int bottom = Device.scaledUp(12);
                short iconWidth = lureIcon.frameWidth(0);
                short iconHeight;
                int listHeight = ((iconHeight = lureIcon.frameHeight(0)) + 2) * lureCount;
                int x = marginX;
                Color.fillBox(graphics, 0, x, screenHeight - (listHeight + bottom), iconWidth, listHeight);
                if (Animation.workingClip) {
                    graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                    Animation.workingClip = false;
                }
                for (int i = 0; i < lureCount; i++) {
                    int y = screenHeight - bottom - (iconHeight + 2) * (i + 1);
                    if (i == lureCursor) {
                        graphics.setColor(0);
                        graphics.fillRect(x, y, iconWidth, iconHeight);
                    }
                    lureIcon.drawFrame(graphics, lureIndices[i], x, y);
                    if (i == lureCursor) {
                        graphics.setColor(16777215);
                        graphics.drawRect(x - 1, y - 1, iconWidth + 2, iconHeight + 1);
                    }
                }
                short labelY = MainMenuScreen.instance.headerItem.bounds.y;
                GameFonts.drawLabel(graphics, 1, "" + StringTable.getText(93) + "", labelY, GameFonts.textFont, 0, 2);
                return;
            }
            if (menuState == 4) {
                drawPanel(graphics, catchPanel);
                catchPanel.draw(graphics);
                short labelY = MainMenuScreen.instance.headerItem.bounds.y;
                GameFonts.drawLabel(graphics, 1, "" + StringTable.getText(93) + "", labelY, GameFonts.textFont, 0, 2);
            }
        }
    }

    /**
     * Draws a filled box with a white border around the panel's clipped text area. The box is 8
     * pixels larger on each side, clamped at the top-left corner and capped at the screen size.
     */
    private static void drawPanel(Graphics graphics, Panel panel) {
        int x = panel.clipBounds.x + panel.bounds.x;
        int y = panel.clipBounds.y + panel.bounds.y;
        short w = panel.clipBounds.w;
        short h = panel.clipBounds.h;
        int boxX;
        if ((boxX = x - Device.scaled(8)) < 0) {
            boxX = 0;
        }
        int boxY;
        if ((boxY = y - Device.scaledUp(8)) < 0) {
            boxY = 0;
        }
        int boxW;
        if ((boxW = w + Device.scaled(16)) > screenWidth) {
            boxW = screenWidth;
        }
        int boxH;
        if ((boxH = h + Device.scaledUp(16)) > screenHeight) {
            boxH = screenHeight;
        }
        Color.fillBox(graphics, 0, boxX, boxY, boxW, boxH);
        if (Animation.workingClip) {
            graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
            Animation.workingClip = false;
        }
        graphics.setColor(16777215);
        graphics.drawRect(boxX, boxY, boxW, boxH);
    }

    /**
     * Draws back to front: sky, water, level image, fish shadows, line, front effects, boat, rod
     * and top effects, then either the pause menu or the overlay. The sky and ticker stop moving
     * while a menu is open.
     */
    public final void paint(Graphics graphics) {
        if (!inMenu()) {
            // The sky moves 0.2 per frame in doubled units, so 0.1 pixel on screen.
            skyScroll += FixedPoint.parse("0.2");
            if (skyScroll > toFixed((bgLayers[0].getWidth() << 1) - 1)) {
                skyScroll = 0;
            }
        }
        int skyX;
        // The sky is tiled in doubled coordinates and drawn at half. On odd positions the second
        // sky image is used when it loaded.
        boolean alternateSky = ((skyX = toInt(-skyScroll)) & 1) != 0 && bgLayers[1] != null;
        for (; skyX < Device.width << 1; skyX += (bgLayers[0].getWidth() << 1) - 1) {
            int skyY = -Device.scaledUp(40);
            if (alternateSky) {
                graphics.drawImage(bgLayers[1], skyX / 2, skyY, 20);
            } else {
                graphics.drawImage(bgLayers[0], skyX / 2, skyY, 20);
            }
        }
        int waterY = 0 + bgLayers[2].getHeight();
        // Each layer pans by camOffset times its overscan. For example, a 400-pixel layer on a
        // 240-pixel screen at camOffset 0.25 is drawn 40 pixels left.
        int waterX = -toInt(mul(camOffset, toFixed(bgLayers[3].getWidth() - Device.width)));
        int waterOffset = Device.scaledUp(10);
        effects.drawWater(graphics, bgLayers[3], waterX, waterY - waterOffset, 0, FixedPoint.parse("1.0"),
                FixedPoint.parse("0.02"), inMenu());
        int landX = toInt(mul(camOffset, toFixed(bgLayers[2].getWidth() - Device.width)));
        graphics.drawImage(bgLayers[2], -landX, 0, 20);
        // Fish shadows are skipped in fishState 3, and the hooked fish is skipped while an active
        // effect hides it.
        for (int i = 0; i < gameLogic.fishCount; i++) {
            if (gameLogic.fishStates[i] != 3 && (!effects.active || !effects.hidesHooked || gameLogic.hookedIndex != i)) {
                // fish shadow colour fades with depth
                int shade;
                // Shadow colour goes from the near to the far shade by the fish's Y within the
                // engine's bounds.
                int nearColor = Color.blend(shade = gameLogic.fishShades[i], 2372412, 1911088);
                int farColor = Color.blend(shade, 4482163, 2965835);
                graphics.setColor(Color.blend(clamp(div(gameLogic.positions[i][1] - FishingEngine.boundsMinY,
                        FishingEngine.boundsMaxY - FishingEngine.boundsMinY), 0, 65536), nearColor, farColor));
                int heading = gameLogic.headings[i];
                int length = gameLogic.bodyOffsets[i][1];
                int width = gameLogic.bodyOffsets[i][0];
                int sin = FixedPoint.sin(heading);
                int cos = FixedPoint.sin(heading + 4194304);
                // The tail corners sway sideways with the sine of the struggle timer, by up to
                // half the body width.
                int bend = mul(width, FixedPoint.sin(gameLogic.struggleTimers[i])) >> 1;
                // The four corners are head left and right at full width and tail left and right
                // at half width, rotated by the heading around the fish position.
                for (int c = 0; c < 4; c++) {
                    switch (c) {
                        case 0:
                            cornerOffset[0] = mul(cos, length) + mul(sin, width);
                            cornerOffset[1] = mul(sin, length) - mul(cos, width);
                            cornerOffset[2] = 0;
                            break;
                        case 1:
                            cornerOffset[0] = mul(cos, length) + mul(sin, -width);
                            cornerOffset[1] = mul(sin, length) - mul(cos, -width);
                            break;
                        case 2:
                            cornerOffset[0] = mul(cos, -length) + mul(sin, bend - (width >> 1));
                            cornerOffset[1] = mul(sin, -length) - mul(cos, bend - (width >> 1));
                            break;
                        case 3:
                            cornerOffset[0] = mul(cos, -length) + mul(sin, (width >> 1) + bend);
                            cornerOffset[1] = mul(sin, -length) - mul(cos, (width >> 1) + bend);
                            break;
                        default:
                            break;
                    }
                    worldPoint[0] = cornerOffset[0] + gameLogic.positions[i][0];
                    worldPoint[1] = cornerOffset[1] + gameLogic.positions[i][1];
                    worldPoint[2] = cornerOffset[2] + gameLogic.positions[i][2];
                    project(screenPoint2, worldPoint);
                    fishCorners[c][0] = screenPoint2[0];
                    fishCorners[c][1] = screenPoint2[1];
                }
                // Two triangles cover the body quad, and the circles at head and tail round it
                // off.
                graphics.fillTriangle(fishCorners[0][0], fishCorners[0][1], fishCorners[1][0], fishCorners[1][1],
                        fishCorners[2][0], fishCorners[2][1]);
                graphics.fillTriangle(fishCorners[0][0], fishCorners[0][1], fishCorners[2][0], fishCorners[2][1],
                        fishCorners[3][0], fishCorners[3][1]);
                int headX = fishCorners[0][0] + fishCorners[1][0] >> 1;
                int headY = fishCorners[0][1] + fishCorners[1][1] >> 1;
                int tailX = fishCorners[2][0] + fishCorners[3][0] >> 1;
                int tailY = fishCorners[2][1] + fishCorners[3][1] >> 1;
                int headDx = fishCorners[0][0] - fishCorners[1][0];
                int headDy = fishCorners[0][1] - fishCorners[1][1];
                // Each circle's diameter is the projected width between the end's two corners.
                int headSize = toInt(FixedPoint.sqrt(toFixed(headDx * headDx) + toFixed(headDy * headDy)));
                graphics.fillArc(headX - (headSize >> 1), headY - (headSize >> 1), headSize, headSize, 0, 360);
                int tailDx = fishCorners[2][0] - fishCorners[3][0];
                int tailDy = fishCorners[2][1] - fishCorners[3][1];
                int tailSize = toInt(FixedPoint.sqrt(toFixed(tailDx * tailDx) + toFixed(tailDy * tailDy)));
                graphics.fillArc(tailX - (tailSize >> 1), tailY - (tailSize >> 1), tailSize, tailSize, 0, 360);
                // tail fin
                int leftDx = fishCorners[2][0] - fishCorners[0][0];
                int leftDy = fishCorners[2][1] - fishCorners[0][1];
                int rightDx = fishCorners[3][0] - fishCorners[1][0];
                int rightDy = fishCorners[3][1] - fishCorners[1][1];
                // The fin tip lies 0.2 of the summed side vectors beyond the tail. The two
                // triangles from the tail centre spread the fin.
                int finDx = mul(leftDx + rightDx, FixedPoint.parse("0.2"));
                int finDy = mul(leftDy + rightDy, FixedPoint.parse("0.2"));
                int leftX = (leftDx >> 1) + tailX;
                int leftY = (leftDy >> 1) + tailY;
                int rightX = (rightDx >> 1) + tailX;
                int rightY = (rightDy >> 1) + tailY;
                int finX = finDx + tailX;
                int finY = finDy + tailY;
                graphics.fillTriangle(leftX, leftY, finX, finY, tailX, tailY);
                graphics.fillTriangle(finX, finY, rightX, rightY, tailX, tailY);
            }
        }
        // Bob offset of up to 10 pixels (scaled), shared by the boat, rod and lifted fish.
        int bobRange = Device.scaledUp(10);
        int bob = toInt(mul(FixedPoint.sin(bobPhase), toFixed(bobRange)));
        bobOffset = bob;
        if (Animation.workingClip) {
            graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
            Animation.workingClip = false;
        }
        if (!inMenu()) {
            // find the rod tip for the fishing line
            lineWorld[0] = boatPos[0];
            lineWorld[1] = boatPos[1];
            lineWorld[2] = boatPos[2];
            project(screenPoint, lineWorld);
            int tipX = screenPoint[0];
            int tipY = screenPoint[1] + bobOffset;
            // Recomputes the rod tip with the same segment maths as drawRod. The line has to be
            // drawn before the boat and rod, so it cannot wait for drawRod's result.
            int angle = rodAngle;
            int stiffness = div(toFixed(equipped[0] + 1), 327680);
            int segmentLength = rodSegmentMin + (((rodSegmentMax - rodSegmentMin ^ stiffness) & 0x8000000) != 0
                    ? -(int) ((long) (-rodSegmentMax - rodSegmentMin) * stiffness >> 16)
                    : (int) ((long) (rodSegmentMax - rodSegmentMin) * stiffness >> 16));
            for (int segment = 0; segment < 5; segment++) {
                int dy = mul(FixedPoint.sin(angle), segmentLength);
                int dz = mul(FixedPoint.sin(angle + 4194304), segmentLength);
                lineWorld[1] -= dy;
                lineWorld[2] -= dz;
                project(screenPoint, lineWorld);
                tipX = screenPoint[0];
                tipY = screenPoint[1] + bobOffset;
                angle += rodBend;
            }
            rodTipX = tipX;
            rodTipY = tipY;
            if (Animation.workingClip) {
                graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                Animation.workingClip = false;
            }
            // No line is drawn in the intro, aiming, cast push, end or time-screen states.
            if (gameLogic.state != 0 && gameLogic.state != 1 && gameLogic.state != 2 && gameLogic.state != 10
                    && gameLogic.state != 11) {
                project(screenPoint, hookPos);
                // The landed fish bobs with the boat, so the line end does too.
                if (gameLogic.state == 8 || gameLogic.state == 7) {
                    screenPoint[1] += bobOffset;
                }
                int dt = Application.frameDelta;
                int hookX = screenPoint[0];
                int hookY = screenPoint[1];
                // During the fight phase the line is one straight taut segment.
                if (gameLogic.isFightState()) {
                    graphics.setColor(9613474);
                    graphics.drawLine(rodTipX, rodTipY, hookX, hookY);
                } else {
                    // slack line simulated as a chain of points under gravity
                    int gravity = mul(655360, dt);
                    // On the first frame after a reset, the chain is laid out at the rod tip X
                    // with Y falling from 50 by steps of 10, 9, 8 and so on, so it starts spread
                    // out.
                    if (lineInit) {
                        lineInit = false;
                        hookY = 50;
                        int step = -10;
                        for (int i = 0; i < lineSegments; i++) {
                            lineX[i] = toFixed(rodTipX);
                            lineY[i] = toFixed(hookY);
                            lineVelY[i] = 0;
                            hookY += step;
                            step++;
                        }
                        hookY = screenPoint[1];
                    }
                    // The first point follows the rod tip every frame. The last follows the hook
                    // except in special states, where it hangs freely.
                    lineX[0] = toFixed(rodTipX);
                    lineY[0] = toFixed(rodTipY);
                    if (!inMenu()) {
                        if (!gameLogic.isSpecialState()) {
                            lineX[lineSegments - 1] = toFixed(hookX);
                            lineY[lineSegments - 1] = toFixed(hookY);
                        }
                        if (gameLogic.isFightState() && lineSegmentLength > 65536) {
                            lineSegmentLength -= 65536;
                        }
                        // Each point falls under gravity of 10.0 per unit of frame delta. The hook
                        // end only falls in special states, since otherwise it is pinned.
                        for (int i = 1; i < lineSegments; i++) {
                            int fall = mul(lineVelY[i], dt);
                            if (gameLogic.isSpecialState() || i != lineSegments - 1) {
                                lineY[i] += fall;
                            }
                            lineVelY[i] += gravity;
                            int dx = lineX[i] - lineX[i - 1];
                            int dy = lineY[i] - lineY[i - 1];
                            int length;
                            // A link longer than its rest length pulls both ends toward each other
                            // by a share of the excess. The division only runs when the length
                            // exceeds a positive rest length, so it never divides by zero.
                            if ((length = FixedPoint.sqrt(mul(dx, dx) + mul(dy, dy))) > lineSegmentLength) {
                                int excess = div(length - lineSegmentLength, length);
                                int pull = FixedPoint.parse("0.6");
                                // A taut line pulls in 80 percent of the excess instead of 60,
                                // which makes it straighten faster.
                                if (gameLogic.isFightState() || lineTaut) {
                                    pull = FixedPoint.parse("0.8");
                                }
                                // Pinned ends are never moved. The first point is protected by the
                                // i > 1 check and the hook end by the last-index check.
                                if (!gameLogic.isSpecialState()) {
                                    if (i != lineSegments - 1) {
                                        lineX[i] -= mul(mul(dx, pull), excess);
                                        lineY[i] -= mul(mul(dy, pull), excess);
                                    }
                                    if (i > 1) {
                                        lineX[i - 1] += mul(mul(dx, pull), excess);
                                        lineY[i - 1] += mul(mul(dy, pull), excess);
                                    }
                                } else {
                                    int half = FixedPoint.parse("0.5");
                                    lineX[i] -= mul(mul(dx, half), excess);
                                    lineY[i] -= mul(mul(dy, half), excess);
                                }
                            }
                        }
                    }
                    // The line is hidden during the cast pull-back. Elsewhere each link is
                    // coloured along the line, from the rod colour toward the far colour.
                    if (gameLogic.state != 3) {
                        for (int i = 0; i < lineSegments - 1; i++) {
                            graphics.setColor(Color.blend(div(toFixed(i), toFixed(lineSegments)), 9613474, 3953483));
                            graphics.drawLine(toInt(lineX[i]), toInt(lineY[i]), toInt(lineX[i + 1]), toInt(lineY[i + 1]));
                        }
                    }
                    // A 2×1 white mark shows the lure at the line's end.
                    graphics.setColor(16777215);
                    graphics.fillRect(toInt(lineX[lineX.length - 1]), toInt(lineY[lineX.length - 1]), 2, 1);
                }
            }
        }
        effects.drawLayer(graphics, 0);
        // The boat image pans with the camera and bobs. Without the image, two grey strips stand
        // in for the deck.
        if (bgLayers[4] != null) {
            int boatX = toInt(mul(camOffset, toFixed(bgLayers[4].getWidth() - Device.width)));
            graphics.drawImage(bgLayers[4], -boatX, bobRange + (Device.height - bgLayers[4].getHeight()) + bob, 20);
        } else {
            if (Animation.workingClip) {
                graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                Animation.workingClip = false;
            }
            graphics.setColor(11842997);
            int deckHeight = Device.scaledUp(48);
            int deckY = bobRange + (Device.height - deckHeight) + bob;
            graphics.fillRect(0, deckY, Device.width, Device.height - deckY);
            graphics.setColor(15132647);
            graphics.fillRect(0, deckY + 4, Device.width, Device.height - deckY);
        }
        // The rod is hidden in the intro, time and end states. The top effect layer draws over it.
        if (!inMenu()) {
            if (gameLogic.state != 0 && gameLogic.state != 11 && gameLogic.state != 10) {
                drawRod(graphics);
            }
            effects.drawLayer(graphics, 1);
        }
        // The pause overlay shows either the menu with its soft-key labels, including back while
        // the settings are open, or the exit confirmation with yes and no labels.
        if (menuState == 1) {
            if (Animation.workingClip) {
                graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                Animation.workingClip = false;
            }
            short barHeight = MainMenuScreen.barImage.frameHeight(0);
            int labelY = screenHeight - barHeight;
            if (!confirmExit) {
                MainMenuScreen.instance.drawMenuBackground(graphics, currentMenu);
                currentMenu.draw(graphics);
                GameFonts.drawLabel(graphics, 0, "" + StringTable.getText(94) + "", labelY, GameFonts.textFont, 0, 0);
                if (settingsOpen) {
                    GameFonts.drawLabel(graphics, 1, "" + StringTable.getText(93) + "", labelY, GameFonts.textFont, 0, 1);
                }
                return;
            }
            drawPanel(graphics, confirmPanel);
            confirmPanel.draw(graphics);
            GameFonts.drawLabel(graphics, 0, "" + StringTable.getText(95) + "", labelY, GameFonts.textFont, 0, 0);
            GameFonts.drawLabel(graphics, 1, "" + StringTable.getText(96) + "", labelY, GameFonts.textFont, 0, 1);
        } else {
            drawOverlay(graphics);
        }
    }

    /**
     * Fills the icon menu's help panel with the header and the description of the highlighted
     * choice.
     */
    private static void showMenuInfo() {
        menuInfoPanel.clear();
        menuInfoPanel.addText(smallFont, "" + StringTable.getText(4) + ":\n");
        switch (menuSelection) {
            case 0:
                menuInfoPanel.addText(smallFont, "" + StringTable.getText(6) + "");
                break;
            case 1:
                menuInfoPanel.addText(smallFont, "" + StringTable.getText(7) + "");
                break;
            case 2:
                menuInfoPanel.addText(smallFont, "" + StringTable.getText(8) + "");
                break;
            case 3:
                menuInfoPanel.addText(smallFont, "" + StringTable.getText(9) + "");
                break;
            default:
                break;
        }
        menuInfoPanel.finish();
    }

    /**
     * Saves scores when a profile slot is in use, closes overlays, resets the frame timer so the
     * long jump does not count as one frame, resumes the menu music and shows the main menu.
     */
    private static void quitToMenu() {
        if (MainMenuScreen.profileSlot != -1) {
            GameApp.saveScores();
        }
        menuState = 0;
        Application.resetTimer();
        if (MainMenuScreen.musicTrack != null) {
            MainMenuScreen.musicTrack.play();
        }
        ((GameFonts) GameApp.screenManager).showScreen(MainMenuScreen.mainMenu, true);
    }

    // 16.16 fixed-point multiply
    private static int mul(int a, int b) {
        // For values under 2048.0, where bit 27 matches the sign bit, differing signs negate
        // before the shift, so the product rounds toward zero. For example, 1.5 × 2.0 is 98304 ×
        // 131072 >> 16 = 196608, which is 3.0.
        return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
    }

    // 16.16 fixed-point divide
    private static int div(int a, int b) {
        // Widening to long keeps the shifted dividend from overflowing. For example, div(65536,
        // 262144) gives 16384, which is 0.25. A zero divisor throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    private static int toFixed(int value) {
        // Shifts the magnitude, so 3 becomes 196608 and -3 becomes -196608.
        return value < 0 ? -(-value << 16) : value << 16;
    }

    // fixed-point to int, rounding toward zero
    private static int toInt(int value) {
        // For example, -98304 (-1.5) gives -1 rather than the -2 a plain shift would give.
        return value < 0 ? -(-value >> 16) : value >> 16;
    }

    private static int clamp(int value, int min, int max) {
        // The minimum is tested first, so it wins when min exceeds max.
        return value < min ? min : value > max ? max : value;
    }
}
