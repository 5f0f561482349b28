/*
 * Runs the fishing screen. process() advances stateMachine.state each frame through idle aiming
 * (1), launch and wind-up (2, 3), flight (4), retrieve (5), fight (6), landing (7), catch display
 * (8) and the message and end states. paint() draws the sky, water, location image, fish, line,
 * boat, rod and the HUD for the current state. Nearly all state is static and shared with
 * FishingGame, HitArea and the front end. onStateEntered empties the HitArea touch slots and the
 * drawing methods refill them, so touch areas exist only after a paint in the current state.
 */
package unnamed;

import com.dorbeno.j2me.lib.gui.control.GuiContainer;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.gfx.Software3D;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * initMenus makes this object the controlHandler of mainMenu and optionsMenu, so controlExecuted
 * receives the entries chosen in both menus.
 */
public final class GameLogic extends ScreenLayout implements ControlHandler
{
    /**
     * Created once in the constructor. Its state field selects the branch taken in process,
     * onStateEntered, drawState and onPointerPressed.
     */
    public static FishingGame stateMachine;
    /**
     * Game image set loaded from /game.is. onStop unloads its images and onResume reloads them.
     */
    public static ImageSet resources;
    /**
     * Falls back to ScreenStack.font when /gamefont.is has no gamefont sequence.
     */
    public static BitmapFont fontGame;
    public static BitmapFont fontSmall = null;
    public static ImageSequence iconGame;
    public static ImageSequence pauseMenuIcon;
    public static ImageSequence gaugeEnergy;
    public static ImageSequence gaugeTension;
    public static ImageSequence gaugeIcon;
    public static ImageSequence leftArrow;
    public static ImageSequence rightArrow;
    public static ImageSequence downArrow;
    public static ImageSequence reelIcon;
    public static ImageSequence lureIcon;
    /**
     * Main text panel shared by most states. onStateEntered, showStateText, finishRoundFlow and
     * the retrieve branch of process clear and refill it. States 1 and 8 switch its layout flags
     * for a moment.
     */
    public static TextLayout hudPanel = new TextLayout();
    /**
     * The two columns of the score table built by finishRoundFlow: index 0 holds names and the row
     * marker, index 1 holds the rounded scores. drawState paints them only in quick mode (0) and
     * only once roundDone is set.
     */
    public static TextLayout[] fishPanels = new TextLayout[2];
    /**
     * Catch list built by showResults and shown in menu mode 4.
     */
    public static TextLayout summaryPanel = new TextLayout();
    /**
     * Lure description built by showSummary and shown in menu mode 3, to the right of the column
     * of lure icons.
     */
    public static TextLayout resultPanel = new TextLayout();
    /**
     * The menu last passed to show(). paint and handleMenuInput drive it while menuMode is 1. The
     * pointer handlers ignore taps while it is set and any menu mode is open.
     */
    public static MenuLayout activeMenu = null;
    public static MenuLayout mainMenu = new MenuLayout();
    /**
     * Main menu entries. controlExecuted decides what they do: exitButton closes the menu,
     * soundButton opens optionsMenu, vibrateButton switches to the pause panel and cheatButton
     * forces the round end. startButton has no case there.
     */
    public static GuiControl startButton = new GuiControl(false);
    public static GuiControl soundButton = new GuiControl(true);
    public static GuiControl vibrateButton = new GuiControl(true);
    public static GuiControl exitButton = new GuiControl(true);
    public static GuiControl cheatButton = new GuiControl(true);
    /**
     * Holds backButton, soundItem and vibrateItem. controlExecuted forwards its sound and vibrate
     * entries to the front end's own options handler.
     */
    public static MenuLayout optionsMenu = new MenuLayout();
    public static GuiControl backButton = new GuiControl(false);
    public static GuiControl soundItem;
    public static GuiControl vibrateItem;
    /**
     * 0 means no overlay, 1 the main/options menu or pause panel, 2 the icon menu, 3 the lure list
     * and 4 the catch list. Any non-zero value makes isActive true, which stops gameplay in
     * process.
     */
    private static int menuMode;
    /**
     * Icon-menu slide from 0 to 16384. handleMenuInput resets it when the icon menu opens, and
     * process adds fp_deltatime each frame a menu is open, so with a 16.16 time in seconds the
     * slide takes a quarter second.
     */
    private static int scrollProgress;
    /**
     * When set while menuMode is 1, paint shows pausePanel with two buttons, and handleMenuInput
     * reads keys 32768 and 65536 itself instead of passing them to the menu.
     */
    private boolean showPauseMenu;
    /**
     * Highlighted icon in menu mode 2, kept within 0..iconGame.numFrames-1. Icon i is drawn i rows
     * above the bottom row.
     */
    private static int selectedIndex;
    /**
     * Indexes gearList, which holds the ids of bought lures in id order. gearCount is the number
     * of valid entries, at most five.
     */
    private static int selectedGear;
    private static int[] gearList;
    private static int gearCount;
    /**
     * listPanel shows the text for the selected icon in menu mode 2. pausePanel holds the text
     * painted over the pause menu.
     */
    public static TextLayout listPanel;
    public static TextLayout pausePanel;
    /**
     * Per-level columns from /arcademode.bin, indexed by currentLevel. locations gives the
     * background number that startGame passes to loadBackgrounds.
     */
    public static short[] locations;
    /**
     * Four rows filled by loadDataFiles: 0 from RodEquiped, 1 from ReelEquiped, 2 from LineEquiped
     * and 3 from LureEquiped. Each row is indexed by level and copied into equipped when a level
     * starts.
     */
    public static short[][] equipment;
    public static short[] bonusPerPound;
    public static short[] pointsPerPound;
    public static short[] timeSecs;
    public static short[] targetPounds;
    /**
     * Six rows from the TinyFish through KempyFish columns. startGame passes the row count, 6, to
     * spawnFishes.
     */
    public static short[][] fishTypes;
    /**
     * Rod swing speed caps (limit) and accelerations (rate) in 16.16 per second. updateRod uses
     * the swing pair while aiming, the hookSwing pair in state 6 and the fightSwing pair in state
     * 5.
     */
    public static final int swingLimit;
    public static final int hookSwingLimit;
    public static final int fightSwingLimit;
    public static final int swingRate;
    public static final int hookSwingRate;
    public static final int fightSwingRate;
    /**
     * Rod x range of ±16.0 outside states 5 and 6. process also maps this range onto the 0..65536
     * camera pan.
     */
    public static final int castRange;
    /**
     * Width of the slow-down zone inside each end of the rod range.
     */
    public static final int nearBand;
    /**
     * In state 6 the rod x is kept within ±7.0 of the hooked fish.
     */
    public static final int lureOffset;
    /**
     * In state 5 the rod x is kept within ±20.0 of the lure.
     */
    public static final int fightBand;
    /**
     * In state 6 the left and right keys shift lureHome x by moveStep per second, clamped to
     * ±moveLimit.
     */
    public static final int moveStep;
    public static final int moveLimit;
    /**
     * Easing rate of the camera pan during a fight. At 0.5 per second a full 0..65536 pan takes
     * two seconds.
     */
    public static final int dampingRate;
    /**
     * Range of the rod segment length. drawFishingScene and computeRodTip pick a value between
     * them from the rod level.
     */
    public static final int minSpeed;
    public static final int maxSpeed;
    /**
     * Bounds of lineLength kept by moveLeft and moveRight. lineLength also serves as the rod's
     * base angle when the rod is drawn.
     */
    public static final int minDepth;
    public static final int maxDepth;
    /**
     * Cap on lineLength while state 3 lengthens it.
     */
    public static final int maxLine;
    /**
     * Line length that every fight starts with.
     */
    public static final int defaultDepth;
    /**
     * Rate at which updateLine changes lineLength from keys 8 and 1 outside the active fish state.
     */
    public static final int sideStep;
    /**
     * Rate at which charging a cast in state 1 shortens lineLength.
     */
    public static final int pullStep;
    /**
     * Base rate at which state 4 lengthens lineLength during the flight.
     */
    public static final int fightLine;
    /**
     * Rate at which state 3 lengthens lineLength.
     */
    public static final int reelStep;
    /**
     * Horizontal camera pan from 0 to 65536, centred at 32768. computeCameraPos and every
     * scrolling layer in paint read it.
     */
    private static int cameraZoom;
    /**
     * Pan that cameraZoom eases toward during a fight. Outside a fight process sets both to the
     * same value each frame.
     */
    private static int targetZoom;
    /**
     * Millisecond accumulator and period for blinkOn, which flips every 500 ms and blinks prompts
     * and the rank text.
     */
    private int blinkTimer = 0;
    private int blinkPeriod = 500;
    private static boolean blinkOn;
    /**
     * Same scheme for pulseOn with a 150 ms period; drawTimer uses it for its warning flash.
     */
    private int pulseTimer = 0;
    private int pulsePeriod = 150;
    private static boolean pulseOn;
    /**
     * Display size captured when the screen is built. All layout below is derived from it.
     */
    public static int screenW;
    public static int screenH;
    /**
     * The clip used for all bitmap text drawn by this screen.
     */
    public static ClipRect textClip;
    /**
     * Splash, ripple, water and fish-head effects. They are killed on round reset and at several
     * state entries, and onStop unloads them.
     */
    public static GameEffects waterFx;
    /**
     * Location number of the image held in images[2]. -1 means none has been loaded yet.
     */
    public int cachedBgIndex = -1;
    /**
     * Milliseconds left on the round clock. process counts it down and, once it reaches 0, queues
     * state 10.
     */
    public static int timeLeft;
    /**
     * Set by the cheat entry. State 10 then shows a fixed text in tournament mode, and its inverse
     * is passed to GameSequence.finishRound.
     */
    private boolean forcedWin = false;
    /**
     * Heaviest catch of the level in ounces. Raised on entering state 8 and reset whenever a level
     * starts.
     */
    public int bestCatchValue = 0;
    public static int currentLevel;
    /**
     * roundCatch is compared with GameApp.startLives at a timed-out end and gives the score
     * finishRoundFlow enters in table 2. roundPoints is the ounce total shown after a confirm.
     * roundCount is the catch count.
     */
    public static int roundCatch;
    public static int roundPoints;
    public static int roundCount;
    /**
     * Set by finishRoundFlow once the score table is built. The next fire press in state 10 then
     * leaves instead of rebuilding.
     */
    public static boolean roundDone;
    /**
     * Landing targets set per species when state 7 is entered and reached by state 7 in process.
     * lineHomeLen is the target for lineLength, lureSpeedA for rod x, rodTarget for the fish's x
     * offset from the rod, rodMaxSpeed for lure y, lureAngleA for rodBend and settleState for lure
     * z.
     */
    private int lineHomeLen;
    private int lureAngleA;
    private int lureSpeedA;
    private int rodTarget;
    private int rodMaxSpeed;
    private int settleState;
    /**
     * 0 while line, rod and fish move into place; 1 while the rod bends and the fish is lifted.
     */
    private int landPhase;
    /**
     * True until the first level start after construction; selectLevelAndStart uses it to show
     * state 0 once.
     */
    private boolean freshStart = true;
    /**
     * Current gear levels: 0 rod, 1 reel, 2 line, 3 lure. The tables below are indexed by these
     * values, so each must stay within its table's length.
     */
    public static int[] equipped;
    /**
     * View and projection matrices rebuilt by setCamera.
     */
    private static int[][] camMatrix;
    private static int[][] projMatrix;
    /**
     * Near plane, far plane and projection scale passed to makeProjection.
     */
    public static final int cameraNear;
    public static final int cameraFar;
    public static final int cameraScale;
    /**
     * viewWidth is the viewport width. viewAngle is the wider virtual width that computeCameraPos
     * pans across. Both are read once when the class loads.
     */
    public static final int viewWidth;
    public static final int viewAngle;
    /**
     * Index of the camera whose matrices are current.
     */
    private static int lastCamera;
    private static int[] rollAngles;
    private static int[] pitchAngles;
    /**
     * Output buffer for Software3D.project; every computeCameraPos call overwrites it.
     */
    public static int[] projected;
    /**
     * 0 sky, 1 alternate sky, 2 location background, 3 water, 4 boat front. onStop clears all five
     * and loadBackgrounds refills them.
     */
    private Image[] images = new Image[5];
    /**
     * Set while the options menu is shown. paint then draws a second button, and key 65536 returns
     * to the main menu.
     */
    private static boolean showOptionsHint;
    /**
     * Music track for each state 0..13, used as an index into GameApp.trackFiles and trackLoops.
     * States 6 and 7 map to 3, state 8 to 4, and all others to 6.
     */
    public int[] stateTracks;
    /**
     * Rest y and z of the lure that state 3 pulls lureHome back to before launch.
     */
    private static final int startOffset;
    private static final int startHeight;
    /**
     * When set, drawFishingLine uses the stiffer line constraint. The fight sets it and key 8
     * clears it.
     */
    private boolean dragging;
    /**
     * Recomputed each frame in process; while true the reel icon animates.
     */
    private boolean reelingNow;
    /**
     * True from the first charged frame in state 1 until the lure lands. While true drawState
     * shows the power gauge.
     */
    private boolean reelStarted;
    /**
     * Cast power from 0 to 65536, built while key 8 is held in state 1.
     */
    private int pullProgress;
    /**
     * Lower and upper bounds of the cast lift, in 16.16.
     */
    private static final int clampMin;
    private static final int clampLow;
    private static final int clampHigh;
    /**
     * Slack left in the line below which state 4 slows the line's growth.
     */
    private static final int settleRange;
    /**
     * Time of the last ripple effect, shared by key nudges and reeling in state 5.
     */
    private long lastNudgeMs;
    /**
     * Set by the first fire press at a timed-out quick-game end with points. It switches the end
     * text to the weight total.
     */
    private static boolean confirmPending;
    /**
     * Y of the bottom status line, just above the game icon row.
     */
    private int statusY;
    /**
     * Marquee text drawn by drawMessage, with its pixel width and current x.
     */
    private static String infoText;
    public static int infoWidth;
    public static int infoX;
    /**
     * Last strings built by formatWeight and updateInfoText; each call overwrites them.
     */
    private static String weightText;
    private static String playerWeightText;
    private static String medianWeightText;
    /**
     * Current line length in 16.16. It is also the starting angle of the rod drawing.
     */
    public static int lineLength;
    /**
     * Angle added between successive rod segments.
     */
    public int rodBend;
    /**
     * Screen pixel position of the rod tip. computeRodTip and drawFishingScene set it and
     * drawFishingLine starts the line there.
     */
    public int rodTipX;
    public int rodTipY;
    /**
     * Start position of the rod butt: x 0, y -24.0, z 0.
     */
    public static final int[] startPos;
    /**
     * World position of the rod butt. updateRod moves its x, state 7 moves it toward lureSpeedA,
     * and both rod drawings start from it.
     */
    public static int[] lurePos;
    /**
     * Rod swing speed in 16.16 per second, capped by updateRod.
     */
    public static int swingVel;
    /**
     * Vertical pixel offset of the boat bob, set by paint. The rod, and the line in states 7 and
     * 8, are shifted by it.
     */
    public int fishOffset;
    /**
     * World position of the lure. In state 6 it follows the hooked fish, and in state 8 the fish
     * is placed on it.
     */
    public static int[] lureTarget;
    /**
     * Lure velocity. States 4 and 5 add it to lureTarget: state 4 per second through dt, state 5
     * per frame.
     */
    public static int[] lureVelocity;
    /**
     * Point the lure launches from. Its x follows the rod in state 1, states 2 and 3 move its y
     * and z, and state 6 shifts its x.
     */
    public static int[] lureHome;
    /**
     * When set, the next drawFishingLine lays the line points out afresh.
     */
    public boolean trailReset;
    /**
     * Number of points in the simulated slack line.
     */
    public static int trailLength;
    /**
     * Rest length of one line segment in 16.16 pixels.
     */
    public static int trailMinDist;
    /**
     * Line point positions in 16.16 screen pixels. trailVel holds only the vertical speed of each
     * point.
     */
    public static int[] trailX;
    public static int[] trailY;
    public static int[] trailVel;
    /**
     * Pixel offset added to the lure end of the slack line.
     */
    public static int lureOffX;
    public static int lureOffY;
    /**
     * Current reel icon frame, and the milliseconds left until the next one.
     */
    public static int reelFrame;
    public static int reelFrameTimer;
    /**
     * One line colour per rod level, indexed by hookStrengthFor(), so five levels are supported.
     */
    public static final int[] lineColors;
    /**
     * Gear effect tables from /itemeffects.bin, indexed by rod, line and reel level respectively.
     */
    private static short[] rodTensionBonus;
    private static short[] lineWeights;
    private static short[] reelSpeeds;
    /**
     * Reusable buffers for projected points and fish corners. Each drawing call overwrites them.
     */
    public int[] screenPos;
    /**
     * Compared with 0 in state 5 before a fire press sets a reel velocity; zeroed when fire is
     * released.
     */
    private int fireTimer;
    private int[] screenTmp;
    private int[] offsetTmp;
    private int[][] polyPoints;
    private int[] tmpPoint;
    public static int zoomScale;
    /**
     * Phase of the boat bob. updateWindPhase advances it and paint takes its sine.
     */
    public static int windPhase;
    /**
     * World-point buffer used by computeRodTip.
     */
    public static int[] tmpWorld;
    /**
     * Sky scroll position in 16.16, wrapping at twice the sky width.
     */
    private int waveOffset;
    /**
     * Pixel height of one gauge segment. barRect's y and height are fixed here, while its x and
     * width are set on each drawGaugeBar call.
     */
    private final int segmentHeight;
    private final ClipRect barRect;
    /**
     * Scaled screen margins used for HUD placement.
     */
    public static final int marginX;
    public static final int marginY;
    /**
     * Last press or release position in pixels, used for drag direction.
     */
    public static int pointerX;
    public static int pointerY;
    /**
     * Set by a press and cleared by the first drag event after it.
     */
    public static boolean pointerPending;
    public static long lastPointerTime;
    /**
     * Input bits snapshotted at pointer release, read by wasKeyHeldAtRelease.
     */
    public static int keysAtRelease;

    static {
        new GuiControl(true);
        soundItem = new GuiControl(true);
        vibrateItem = new GuiControl(true);
        menuMode = 0;
        scrollProgress = 0;
        selectedIndex = 0;
        selectedGear = 0;
        gearList = new int[5];
        gearCount = 0;
        listPanel = new TextLayout();
        pausePanel = new TextLayout();
        locations = null;
        equipment = new short[4][];
        bonusPerPound = null;
        pointsPerPound = null;
        timeSecs = null;
        targetPounds = null;
        fishTypes = new short[6][];
        // stringToFP converts each decimal string to 16.16 once, when the class loads; for
        // example, "30" becomes 1966080.
        swingLimit = FixedPoint.stringToFP("30");
        hookSwingLimit = FixedPoint.stringToFP("60");
        fightSwingLimit = FixedPoint.stringToFP("5");
        swingRate = FixedPoint.stringToFP("60");
        hookSwingRate = FixedPoint.stringToFP("400");
        fightSwingRate = FixedPoint.stringToFP("30");
        castRange = FixedPoint.stringToFP("16.0");
        nearBand = FixedPoint.stringToFP("1.5");
        lureOffset = FixedPoint.stringToFP("7.0");
        fightBand = FixedPoint.stringToFP("20.0");
        moveStep = FixedPoint.stringToFP("25");
        moveLimit = FixedPoint.stringToFP("7.0");
        dampingRate = FixedPoint.stringToFP("0.5");
        minSpeed = FixedPoint.stringToFP("4.0");
        maxSpeed = FixedPoint.stringToFP("5.0");
        minDepth = FixedPoint.stringToFP("140");
        maxDepth = FixedPoint.stringToFP("185");
        maxLine = FixedPoint.stringToFP("160");
        defaultDepth = minDepth;
        sideStep = FixedPoint.stringToFP("200");
        pullStep = FixedPoint.stringToFP("100");
        fightLine = FixedPoint.stringToFP("80");
        reelStep = FixedPoint.stringToFP("80");
        // The camera starts centred.
        cameraZoom = 32768;
        targetZoom = cameraZoom;
        blinkOn = false;
        pulseOn = false;
        currentLevel = 0;
        roundCatch = 0;
        roundPoints = 0;
        roundCount = 0;
        equipped = new int[5];
        camMatrix = new int[4][4];
        projMatrix = new int[4][4];
        cameraNear = FixedPoint.stringToFP("8.5");
        cameraFar = FixedPoint.stringToFP("400.0");
        cameraScale = FixedPoint.stringToFP("0.75");
        // Read when the class loads, so the display size must already be set by then.
        viewWidth = BaseScreen.displayWidth;
        viewAngle = BaseScreen.getScaledX(360);
        // -1 matches no camera index, so the first setCamera call always builds the matrices.
        lastCamera = -1;
        rollAngles = new int[3];
        pitchAngles = new int[3];
        projected = new int[4];
        showOptionsHint = false;
        startOffset = FixedPoint.stringToFP("0.0");
        startHeight = FixedPoint.stringToFP("15.0");
        clampMin = FixedPoint.stringToFP("0.0");
        clampLow = FixedPoint.stringToFP("5.5");
        clampHigh = FixedPoint.stringToFP("8.0");
        settleRange = FixedPoint.stringToFP("16");
        confirmPending = false;
        infoText = "";
        infoWidth = 0;
        infoX = 0;
        weightText = "";
        playerWeightText = "";
        medianWeightText = "";
        lineLength = minDepth;
        startPos = new int[] { FixedPoint.stringToFP("0.0"), FixedPoint.stringToFP("-24.0"), FixedPoint.stringToFP("0.0") };
        lurePos = new int[3];
        swingVel = 0;
        lureTarget = new int[3];
        lureVelocity = new int[3];
        // Lure rest point 15.0 above the water, at the rod's x.
        lureHome = new int[] { 0, startOffset, startHeight };
        trailLength = 10;
        // Rest length of each line segment: 6.0 pixels, scaled like other y values. Fights shrink
        // it and resetRound restores it.
        trailMinDist = scaledY(393216);
        trailX = new int[trailLength];
        trailY = new int[trailLength];
        trailVel = new int[trailLength];
        lureOffX = 0;
        lureOffY = 0;
        reelFrame = 0;
        reelFrameTimer = 30;
        lineColors = new int[] { 3098, 2115693, 3758651, 11442530, 13193738 };
        rodTensionBonus = null;
        lineWeights = null;
        reelSpeeds = null;
        zoomScale = FixedPoint.stringToFP("0.71");
        windPhase = FixedPoint.stringToFP("0.71");
        tmpWorld = new int[3];
        marginX = scaledX(3);
        marginY = scaledX(3);
        // The first drag is timed from class load until a press updates this value.
        pointerPending = false;
        lastPointerTime = System.currentTimeMillis();
    }

    /**
     * True whenever any menu mode is open. process then stops gameplay, and drawing hides game
     * text and touch areas.
     */
    public static final boolean isActive() {
        if (menuMode != 0) {
            return true;
        }
        return false;
    }

    public static final int scaledX(final int n) {
        return BaseScreen.getScaledX(n);
    }

    public static final int scaledY(final int n) {
        return BaseScreen.getScaledY(n);
    }

    public final void tick() {
    }

    public void layout() {
    }

    /**
     * Called when the screen becomes current. It reloads what close freed, and if the main menu
     * overlay is open it calls mainMenu.down() and relayouts the menu.
     */
    public final void open() {
        this.onResume();
        if (menuMode == 1) {
            mainMenu.down();
            mainMenu.layout();
        }
    }

    /**
     * Frees the images so other screens have the memory; open reloads them.
     */
    public final void close() {
        this.onStop();
    }

    public GameLogic() {
        // One entry per state 0..13. handleInput indexes this by the current state, so a new state
        // needs a new entry.
        stateTracks = new int[] { 6, 6, 6, 6, 6, 6, 3, 3, 4, 6, 6, 6, 6, 6 };
        dragging = false;
        reelingNow = false;
        reelStarted = false;
        pullProgress = 0;
        lastNudgeMs = 0L;
        rodBend = 0;
        fishOffset = 0;
        trailReset = true;
        screenPos = new int[4];
        fireTimer = 0;
        screenTmp = new int[4];
        offsetTmp = new int[3];
        polyPoints = new int[4][2];
        tmpPoint = new int[3];
        waveOffset = 0;
        // Gauge segments are at least 2 pixels tall. The bar is ten segments plus a 1-pixel
        // border.
        segmentHeight = scaledY(4) > 2 ? scaledY(4) : 2;
        // The gauge's y and height are fixed here. drawGaugeBar sets x and width before each draw.
        barRect = new ClipRect(0, scaledY(140), 0, segmentHeight * 10 + 1);
        // Sizes are read again here, after the display is known, unlike viewWidth, which was read
        // at class load.
        screenW = BaseScreen.displayWidth;
        screenH = BaseScreen.displayHeight;
        textClip = BaseScreen.visibleRect;
        System.out.println("Creating GameLogic");
        // Memory is collected before and after building the state machine, which holds the fish
        // data.
        Application.gc();
        stateMachine = new FishingGame();
        Application.gc();
        System.out.println("Created GameLogic");
        resources = new ImageSet("/game.is", false);
        final ImageSet fontFile = new ImageSet("/gamefont.is", true);
        fontGame = new BitmapFont(fontFile, "gamefont");
        // If the font resource is missing, the default font is used.
        if (fontFile.getImageSequence("gamefont") == null) {
            fontGame = ScreenStack.font;
        }
        fontSmall = ScreenStack.fontSmall;
        leftArrow = resources.getImageSequence("left-arrow");
        rightArrow = resources.getImageSequence("right-arrow");
        downArrow = resources.getImageSequence("down-arrow");
        reelIcon = resources.getImageSequence("reel");
        pauseMenuIcon = resources.getImageSequence("pausemenu");
        gaugeEnergy = resources.getImageSequence("gauge-energy");
        gaugeTension = resources.getImageSequence("gauge-tension");
        gaugeIcon = resources.getImageSequence("gauge-icon");
        iconGame = resources.getImageSequence("gameicon");
        lureIcon = resources.getImageSequence("lure-icon");
        final short iconHeight = iconGame.getRectHeight(0);
        // The status line sits one small-font line above the game icon at the bottom.
        statusY = screenH - iconHeight - fontSmall.getFontHeight();
        hudPanel.iLayoutFlags = 3;
        hudPanel.clipRect.y0 = (short) (fontSmall.getFontHeight() * 2);
        // The HUD sits below the pause icon, two text lines and margins. This overrides the line
        // just above.
        hudPanel.clipRect.y0 = (short) ((marginY << 2) + (fontSmall.getFontHeight() << 1) + pauseMenuIcon.getRectHeight(0) + marginY);
        // The HUD fills the space from its top down to the status line.
        hudPanel.clipRect.h = (short) (statusY - hudPanel.clipRect.y0);
        hudPanel.clipRect.x0 = (short) (screenW / 16);
        hudPanel.clipRect.w = (short) (screenW * 7 / 8);
        summaryPanel.iLayoutFlags = hudPanel.iLayoutFlags;
        // The summary panel is inset 8 pixels on every side of the HUD area.
        summaryPanel.clipRect.x0 = (short) (hudPanel.clipRect.x0 + 8);
        summaryPanel.clipRect.y0 = (short) (hudPanel.clipRect.y0 + 8);
        summaryPanel.clipRect.w = (short) (hudPanel.clipRect.w - 16);
        summaryPanel.clipRect.h = (short) (hudPanel.clipRect.h - 16);
        resultPanel.iLayoutFlags = 1;
        // The result panel starts to the right of a column one lure icon wide, which drawState
        // uses to list the lures.
        final short iconSpace = (short) (lureIcon.getRectWidth(0) + marginX * 2);
        resultPanel.clipRect.x0 = (short) (iconSpace + 8);
        resultPanel.clipRect.y0 = (short) (fontSmall.getFontHeight() * 2 + 8);
        // Its width is reduced by the icon column and 16 pixels of padding.
        resultPanel.clipRect.w = (short) (hudPanel.clipRect.w - iconSpace - 16);
        resultPanel.clipRect.h = (short) (statusY - resultPanel.clipRect.y0 - 16);
        for (int i = 0; i < 2; i++) {
            fishPanels[i] = new TextLayout();
            fishPanels[i].clipRect.w = (short) scaledX(100);
            fishPanels[i].clipRect.h = (short) scaledY(120);
            if (i == 0) {
                fishPanels[i].iLayoutFlags = 0;
                // The left column is right-aligned up to screen centre, and the right column
                // starts at centre.
                fishPanels[i].clipRect.x0 = (short) ((screenW >> 1) - fishPanels[i].clipRect.w);
                fishPanels[i].clipRect.w = (short) screenW;
            } else {
                fishPanels[i].iLayoutFlags = 512;
                fishPanels[i].clipRect.x0 = (short) (screenW >> 1);
            }
            // Both score columns start at half the screen height.
            fishPanels[i].clipRect.y0 = (short) (BaseScreen.displayHeight >> 1);
        }
        // The icon-menu text panel spans the same width as the HUD, from two text lines down to
        // the status line.
        listPanel.iLayoutFlags = 3;
        listPanel.clipRect.y0 = (short) (fontSmall.getFontHeight() * 2);
        listPanel.clipRect.h = (short) (statusY - listPanel.clipRect.y0);
        listPanel.clipRect.x0 = (short) (screenW / 16);
        listPanel.clipRect.w = (short) (screenW * 7 / 8);
        pausePanel.iLayoutFlags = 3;
        pausePanel.clipRect.y0 = (short) (fontSmall.getFontHeight() * 2);
        pausePanel.clipRect.h = (short) (statusY - listPanel.clipRect.y0);
        pausePanel.clipRect.x0 = (short) (screenW / 16);
        pausePanel.clipRect.w = (short) (screenW * 7 / 8);
        // Cameras are decoded before camera 0 is set because setCamera reads the scaled fields of
        // view. The CSV tables are loaded last and are needed before any level starts.
        this.decodeCameras();
        this.setCamera(0);
        this.initMenus();
        waterFx = new GameEffects();
        this.loadDataFiles();
        this.freshStart = true;
    }

    private void loadDataFiles() {
        // loadCSV returns the header names and fills the vector with rows; getCSVShortArray then
        // takes one column by its header index. Unknown headers are ignored. A missing header
        // leaves its field at the value set in the static block.
        final Vector v = new Vector();
        final String[] lines = CSVLoader.loadCSV("/itemeffects.bin", v);
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].compareTo("RodTensionBonusPercent") == 0) {
                GameLogic.rodTensionBonus = CSVLoader.getCSVShortArray(v, i);
            }
            else if (lines[i].compareTo("LineWeightLbs") == 0) {
                GameLogic.lineWeights = CSVLoader.getCSVShortArray(v, i);
            }
            else if (lines[i].compareTo("ReelSpeed") == 0) {
                GameLogic.reelSpeeds = CSVLoader.getCSVShortArray(v, i);
            }
        }
        // The parsed rows are dropped once the needed columns have been copied out.
        v.removeAllElements();
        final Vector vector = new Vector();
        // Each column of the arcade table holds one value per level.
        final String[] arcadeColumns = CSVLoader.loadCSV("/arcademode.bin", vector);
        for (int j = 0; j < arcadeColumns.length; ++j) {
            if (arcadeColumns[j].compareTo("Location") == 0) {
                GameLogic.locations = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("TimeSecs") == 0) {
                GameLogic.timeSecs = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("BonusPerPound") == 0) {
                GameLogic.bonusPerPound = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("PointsPerPound") == 0) {
                GameLogic.pointsPerPound = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("TargetPounds") == 0) {
                GameLogic.targetPounds = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("ReelEquiped") == 0) {
                GameLogic.equipment[1] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("RodEquiped") == 0) {
                GameLogic.equipment[0] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("LureEquiped") == 0) {
                GameLogic.equipment[3] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("LineEquiped") == 0) {
                GameLogic.equipment[2] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("TinyFish") == 0) {
                GameLogic.fishTypes[0] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("SmallFish") == 0) {
                GameLogic.fishTypes[1] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("MediumFish") == 0) {
                GameLogic.fishTypes[2] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("LargeFish") == 0) {
                GameLogic.fishTypes[3] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("HugeFish") == 0) {
                GameLogic.fishTypes[4] = CSVLoader.getCSVShortArray(vector, j);
            }
            else if (arcadeColumns[j].compareTo("KempyFish") == 0) {
                GameLogic.fishTypes[5] = CSVLoader.getCSVShortArray(vector, j);
            }
        }
        vector.removeAllElements();
    }

    /**
     * Hands the first start to the state machine's begin().
     */
    public final void onStart() {
        GameLogic.stateMachine.begin();
    }

    /**
     * Starts the level at currentLevel with zeroed round points and catch count, the level's
     * preset gear and an empty marquee.
     */
    public final void startLevel() {
        this.startGame(GameLogic.locations[GameLogic.currentLevel]);
        GameLogic.roundPoints = 0;
        GameLogic.roundCount = 0;
        this.bestCatchValue = 0;
        // Equipment tables are indexed by level, so each column must have an entry for every
        // location.
        for (int i = 0; i < GameLogic.equipment.length; ++i) {
            GameLogic.equipped[i] = GameLogic.equipment[i][GameLogic.currentLevel];
        }
        setMessage("");
        // startGame has just set state 1. This overrides it with state 0, so the level opens on
        // its intro text.
        GameLogic.stateMachine.setState(0);
    }

    /**
     * Picks a level and clears its catch total and history before startLevel runs.
     */
    public final void selectLevel(final int currentLevel) {
        GameLogic.currentLevel = currentLevel;
        GameLogic.roundCatch = 0;
        this.bestCatchValue = 0;
        // A fresh catch history is created here and in startGame, so a new level never shows the
        // old catches.
        FishingGame.slotHistory = new int[1][50];
        this.startLevel();
        // After an explicit level choice, later selectLevelAndStart calls skip the intro state.
        this.freshStart = false;
    }

    /**
     * Unlike startLevel, this keeps roundPoints, roundCount and roundCatch.
     */
    public final void selectLevelAndStart(final int currentLevel) {
        this.bestCatchValue = 0;
        GameLogic.currentLevel = currentLevel;
        this.startGame(GameLogic.locations[GameLogic.currentLevel]);
        for (int i = 0; i < GameLogic.equipment.length; ++i) {
            GameLogic.equipped[i] = GameLogic.equipment[i][GameLogic.currentLevel];
        }
        setMessage("");
        // Only the very first start after construction shows the intro state (0). Later starts go
        // straight to state 1.
        if (this.freshStart) {
            this.freshStart = false;
            GameLogic.stateMachine.setState(0);
            return;
        }
        GameLogic.stateMachine.setState(1);
    }

    /**
     * Lists every catch in slotHistory row 0 as a label followed by pounds and ounces, or a single
     * fallback line when the history is empty.
     */
    public final void showResults() {
        GameLogic.summaryPanel.clearText();
        GameLogic.summaryPanel.formatText(GameLogic.fontGame, "" + MultiLingual.get(124) + ":\n");
        int count = 0;
        for (int i = 0; i < FishingGame.slotHistory[0].length; ++i) {
            final int entry = FishingGame.slotHistory[0][i];
            if (entry == 0) {
                break;
            }
            ++count;
            // Each history entry packs the pounds in the high bits and the ounces in the low 4
            // bits. A zero entry marks the end of the list.
            final int pounds = entry >> 4;
            final int ounces = entry & 0xF;
            final int weightClass = FishingGame.weightClass(entry);
            GameLogic.summaryPanel.formatText(GameLogic.fontSmall, "" + FishingGame.stateLabel(weightClass) + ", " + pounds + " " + MultiLingual.get(194) + " " + ounces + " " + MultiLingual.get(195) + "\n");
        }
        // Reached only when the first history entry was already 0.
        if (count == 0) {
            GameLogic.summaryPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(125) + "");
        }
        GameLogic.summaryPanel.layout();
    }

    /**
     * Describes the lure at selectedGear: its name, its description and one of three status lines.
     */
    public final void showSummary() {
        GameLogic.resultPanel.clearText();
        GameLogic.resultPanel.formatText(GameLogic.fontGame, "" + MultiLingual.get(126) + "\n\n");
        // gearList maps the list position to a lure id.
        final int lure = GameLogic.gearList[GameLogic.selectedGear];
        GameLogic.resultPanel.formatText(GameLogic.fontSmall, ShopScreen.itemName(3, lure) + "\n\n");
        GameLogic.resultPanel.formatText(GameLogic.fontSmall, ShopScreen.itemDescription(3, lure) + "\n\n");
        // String 129 is shown for the lure already equipped. String 128 is shown in state 1, the
        // only state in which handleMenuInput lets a lure be equipped. String 130 is shown
        // otherwise.
        if (getGear(3) == lure) {
            GameLogic.resultPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(129) + "");
        }
        else if (GameLogic.stateMachine.state == 1) {
            GameLogic.resultPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(128) + "");
        }
        else {
            GameLogic.resultPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(130) + "");
        }
        GameLogic.resultPanel.layout();
    }

    /**
     * Assigns the state field directly, not through setState or queueState.
     */
    public final void requestEnd() {
        GameLogic.stateMachine.state = 10;
    }

    public final boolean isStateEnd() {
        if (GameLogic.stateMachine.state == 10) {
            return true;
        }
        return false;
    }

    /**
     * Exact 0 comparison; process clamps the clock so it cannot go below 0.
     */
    public final boolean isTimeUp() {
        if (GameLogic.timeLeft == 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets the camera, round, input flags and state machine, and loads the background for the
     * location number given.
     */
    public final void startGame(final int location) {
        cameraZoom = 32768;
        this.showPauseMenu = false;
        targetZoom = cameraZoom;
        this.forcedWin = false;
        this.resetRound();
        this.dragging = false;
        this.reelingNow = false;
        this.reelStarted = false;
        this.loadBackgrounds(location);
        stateMachine.reset();
        // Tournament mode (1) runs the competitor simulation and keeps the catch history. Other
        // modes spawn one fish per type and start an empty history.
        if (GameSettings.gameMode == 1) {
            GameApp.frontEnd.courseScreen.simulateCompetitors();
        } else {
            stateMachine.spawnFishes(fishTypes.length);
            FishingGame.slotHistory = new int[1][50];
        }
        // Every start ends in state 1. Callers that want the intro set state 0 afterwards.
        stateMachine.setState(1);
    }

    /**
     * Sets each of the five gear slots to the index the shop reports as last bought for that slot.
     */
    public final void loadSavedValues() {
        for (int i = 0; i < GameLogic.equipped.length; ++i) {
            GameLogic.equipped[i] = GameApp.frontEnd.shopScreen.lastBoughtIndex(i);
        }
    }

    public final void decodeCameras() {
        final int count = Software3D.loadCameras("/cameras.bin", 0, 6553);
        // 1.32 in 16.16.
        final int scale = FixedPoint.stringToFP("1.32");
        for (int i = 0; i < count; i++) {
            // Scales each camera field of view by 1.32 in 16.16 fixed point. The sign test picks
            // the branch that multiplies a non-negative value, so the shift truncates toward zero
            // and does not round negative values down.
            Software3D.loadedCameraFOV[i] = ((Software3D.loadedCameraFOV[i] ^ scale) & 0x8000000) != 0
                    ? -(int) ((long) -Software3D.loadedCameraFOV[i] * scale >> 16)
                    : (int) ((long) Software3D.loadedCameraFOV[i] * scale >> 16);
        }
    }

    public final void setCamera(final int camera) {
        // The matrices are rebuilt only when the camera index changes, because setCamera is cheap
        // to call repeatedly but the rebuild is not.
        if (lastCamera != camera) {
            lastCamera = camera;
            Software3D.makeView(camMatrix, Software3D.loadedCameraMatrix[camera][3], Software3D.loadedCameraMatrix[camera][0], Software3D.loadedCameraMatrix[camera][1], Software3D.loadedCameraMatrix[camera][2]);
            Software3D.makeProjection(projMatrix, cameraNear, cameraFar, Software3D.loadedCameraFOV[camera], cameraScale);
            Software3D.setCamera(camMatrix, projMatrix, Software3D.loadedCameraMatrix[camera][3]);
            VecMath.norm2d(rollAngles, Software3D.loadedCameraMatrix[camera][2]);
            // The viewport uses the screen width captured at class load and the current screen
            // height.
            Software3D.setViewport(0, 0, viewWidth, screenH);
            VecMath.norm2d(pitchAngles, Software3D.loadedCameraMatrix[camera][0]);
        }
    }

    /**
     * Projects a 16.16 world point to integer screen pixels. The x coordinate is shifted by
     * cameraZoom times the extra view width beyond the screen, so zoom 0 and 65536 pan the two
     * edges of the wider view into place. The extra>>1 term recentres that pan.
     */
    public static final void computeCameraPos(final int[] out, final int[] world) {
        Software3D.project(projected, world);
        // Extra width of the virtual view. For example, with viewAngle 360 and a display 240 wide,
        // extra is 120: zoom 32768 shifts x by -60 + 60 = 0, zoom 0 by +60 and zoom 65536 by -60.
        final int extra = viewAngle - BaseScreen.displayWidth;
        out[0] = (projected[0] - (((cameraZoom ^ (extra < 0 ? -(-extra << 16) : extra << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (extra < 0 ? -(-extra << 16) : extra << 16) >> 16)
                : (int) ((long) cameraZoom * (extra < 0 ? -(-extra << 16) : extra << 16) >> 16)) < 0
                ? -(-(projected[0] - (((cameraZoom ^ (extra < 0 ? -(-extra << 16) : extra << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (extra < 0 ? -(-extra << 16) : extra << 16) >> 16)
                : (int) ((long) cameraZoom * (extra < 0 ? -(-extra << 16) : extra << 16) >> 16))) >> 16)
                : projected[0] - (((cameraZoom ^ (extra < 0 ? -(-extra << 16) : extra << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (extra < 0 ? -(-extra << 16) : extra << 16) >> 16)
                : (int) ((long) cameraZoom * (extra < 0 ? -(-extra << 16) : extra << 16) >> 16)) >> 16) + (extra >> 1);
        // The projected y and z are converted from 16.16 to integers with truncation toward zero
        // on both signs.
        out[1] = projected[1] < 0 ? -(-projected[1] >> 16) : projected[1] >> 16;
        out[2] = projected[2] < 0 ? -(-projected[2] >> 16) : projected[2] >> 16;
    }

    public final void loadBackgrounds(final int cachedBgIndex) {
        // The sky, water and boat images are loaded once and kept until onStop clears them.
        if (this.images[0] == null) {
            this.images[0] = ImageSet.loadImage("/bg-scrolling-sky.png");
        }
        // The second sky image is optional. If loading fails, images[1] stays null and
        // drawBackground falls back to images[0].
        try {
            if (this.images[1] == null) {
                this.images[1] = ImageSet.loadImage("/bg-scrolling-sky2.png");
            }
        }
        catch (Exception ex) {}
        if (this.images[3] == null) {
            this.images[3] = ImageSet.loadImage("/bg-generic-water.png");
        }
        if (this.images[4] == null) {
            this.images[4] = ImageSet.loadImage("/boat_front.png");
        }
        // The location background is reloaded only when the location changes or it has been freed,
        // because it is the only per-level image.
        if (this.images[2] == null || this.cachedBgIndex != cachedBgIndex) {
            // The old image is released before the new one is loaded, so both are not held at
            // once.
            this.images[2] = null;
            this.images[2] = ImageSet.loadImage("/bg_" + cachedBgIndex + ".png");
            this.cachedBgIndex = cachedBgIndex;
        }
    }

    /**
     * Sets every label from the current language and relayouts the menus and pause text. It ends
     * by rebuilding the HUD text for the current state.
     */
    public final void createButtons() {
        final BitmapFont fontSmall = ScreenStack.fontSmall;
        GameLogic.startButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(119) + "");
        GameLogic.soundButton.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(16) + "");
        GameLogic.vibrateButton.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(122) + "");
        GameLogic.exitButton.controlImage = new TextImage(fontSmall, "" + MultiLingual.get(123) + "");
        GameLogic.mainMenu.layout();
        GameLogic.backButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(16) + "");
        // The two options entries reuse the front end's images, so their labels match its sound
        // and vibrate settings.
        GameLogic.soundItem.controlImage = GameSettings.soundItem.controlImage;
        GameLogic.vibrateItem.controlImage = GameSettings.vibrateItem.controlImage;
        GameLogic.optionsMenu.layout();
        GameLogic.pausePanel.clearText();
        GameLogic.pausePanel.formatText(fontSmall, "" + MultiLingual.get(80) + "");
        GameLogic.pausePanel.layout();
        this.showStateText();
    }

    private void initMenus() {
        this.createButtons();
        // The cheat label is a fixed string, not taken from MultiLingual.
        GameLogic.cheatButton.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: FORCE WIN");
        // The add order sets the menu order: start, exit, cheat, sound, vibrate.
        GameLogic.mainMenu.addControl(GameLogic.startButton);
        GameLogic.mainMenu.addControl(GameLogic.exitButton);
        GameLogic.mainMenu.addControl(GameLogic.cheatButton);
        GameLogic.mainMenu.addControl(GameLogic.soundButton);
        GameLogic.mainMenu.addControl(GameLogic.vibrateButton);
        GameLogic.mainMenu.clipRect.w = (short) GameLogic.screenW;
        GameLogic.mainMenu.clipRect.x0 = 0;
        GameLogic.mainMenu.clipRect.y0 = (short) ((GameLogic.screenH - GameLogic.mainMenu.clipRect.h) / 2);
        // Choices in either menu come back to controlExecuted.
        GameLogic.mainMenu.controlHandler = this;
        layoutMenu(GameLogic.mainMenu);
        GameLogic.mainMenu.open();
        GameLogic.optionsMenu.addControl(GameLogic.backButton);
        GameLogic.optionsMenu.addControl(GameLogic.soundItem);
        GameLogic.optionsMenu.addControl(GameLogic.vibrateItem);
        GameLogic.optionsMenu.controlHandler = this;
        layoutMenu(GameLogic.optionsMenu);
        GameLogic.optionsMenu.open();
    }

    /**
     * False for the intro, catch display, empty retrieve, end and message states (0, 8-12).
     * Callers use it to show the pause icon and to accept key 65536 as the menu key.
     */
    public final boolean isInGameState() {
        switch (GameLogic.stateMachine.state) {
            case 0:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Computes the menu height from its visible entries and centres it vertically. Each entry
     * counts as the button icon height plus 12, or its own height plus 5 when there are no button
     * icons. For example, four visible entries with 20-pixel icons give 128, which on a 320-pixel
     * screen puts y0 at 96.
     */
    public static final void layoutMenu(final MenuLayout menu) {
        // Starts from zero so repeated calls do not accumulate.
        menu.clipRect.h = 0;
        for (int i = 0; i < menu.controlList.size(); ++i) {
            final GuiControl keyBinding = (GuiControl) menu.controlList.elementAt(i);
            final GuiContainer widget = keyBinding;
            if (!keyBinding.hidden) {
                if (GameSettings.gfxButtonIcons != null) {
                    menu.clipRect.h += GameSettings.gfxButtonIcons.getRectHeight(0) + 2;
                    menu.clipRect.h += 10;
                }
                else {
                    menu.clipRect.h += widget.clipRect.h + 5;
                }
            }
        }
        menu.clipRect.y0 = (short) ((GameLogic.screenH - menu.clipRect.h) / 2);
    }

    /**
     * Makes the given menu the active overlay with its first entry selected. The cast requires a
     * MenuLayout to be passed.
     */
    public final void show(final ScreenLayout scene, final boolean b) {
        GameLogic.activeMenu = (MenuLayout) scene;
        layoutMenu(GameLogic.activeMenu);
        GameLogic.activeMenu.iSelected = 0;
        // layoutMenu recentres the menu vertically. Hidden items add no height.
        GameLogic.activeMenu.open();
    }

    /**
     * Opens the main menu overlay: it stops sound channel 1, shows the cheat entry only when
     * cheats are enabled and sets menuMode 1.
     */
    public final void startFishing() {
        SoundBank.stop(1);
        GameLogic.cheatButton.hidden = !BaseScreen.cheatsEnabled;
        // Relayout follows the hidden change because hidden entries add no height.
        layoutMenu(GameLogic.mainMenu);
        this.show(GameLogic.mainMenu, true);
        this.showPauseMenu = false;
        GameLogic.menuMode = 1;
    }

    /**
     * Screen pushes go through the front end's stack.
     */
    public final void pushScreen(final ScreenLayout screen, final boolean do_transition) {
        GameSettings.instance.pushScreen(screen, do_transition);
    }

    public final void controlExecuted(final ScreenLayout scene, final GuiControl keyBinding) {
        if (scene == GameLogic.mainMenu) {
            // This entry leaves the menu open and only switches paint and handleMenuInput to the
            // pause panel.
            if (keyBinding == GameLogic.vibrateButton) {
                this.showPauseMenu = true;
            }
            // Leaving the menu during the retrieve or fight restores the five touch slots those
            // states expect.
            if (keyBinding == GameLogic.exitButton) {
                GameLogic.menuMode = 0;
                if (GameLogic.stateMachine.state == 5 || GameLogic.stateMachine.state == 6) {
                    HitArea.slots = new HitArea[5];
                }
            }
            // showOptionsHint makes paint draw a second button and makes key 65536 return to the
            // main menu.
            if (keyBinding == GameLogic.soundButton) {
                GameLogic.showOptionsHint = true;
                this.show(GameLogic.optionsMenu, false);
            }
            // Fills the catch history with random weights and ends the timer. In tournament mode
            // it writes rows 1-3, which requires slotHistory to have more than one row there.
            if (keyBinding == GameLogic.cheatButton) {
                if (GameSettings.gameMode == 1) {
                    // Each fake catch is 16..160 ounces, 1 to 10 lb. The other three rows get 1 to
                    // 3 lb.
                    FishingGame.slotHistory[0][0] = FishingGame.randomRange(16, 160);
                    FishingGame.slotHistory[0][1] = FishingGame.randomRange(16, 160);
                    FishingGame.slotHistory[0][2] = FishingGame.randomRange(16, 160);
                    FishingGame.slotHistory[1][0] = FishingGame.randomRange(16, 48);
                    FishingGame.slotHistory[1][1] = FishingGame.randomRange(16, 48);
                    FishingGame.slotHistory[1][2] = FishingGame.randomRange(16, 48);
                    FishingGame.slotHistory[2][0] = FishingGame.randomRange(16, 48);
                    FishingGame.slotHistory[2][1] = FishingGame.randomRange(16, 48);
                    FishingGame.slotHistory[2][2] = FishingGame.randomRange(16, 48);
                    FishingGame.slotHistory[3][0] = FishingGame.randomRange(16, 48);
                    FishingGame.slotHistory[3][1] = FishingGame.randomRange(16, 48);
                    FishingGame.slotHistory[3][2] = FishingGame.randomRange(16, 48);
                    // With the clock at 0, the next process frame queues state 10.
                    GameLogic.timeLeft = 0;
                    GameLogic.menuMode = 0;
                    this.forcedWin = true;
                }
                else if (GameSettings.gameMode == 0) {
                    // Quick mode (0) fills six catches in row 0 and derives the round totals from
                    // them.
                    GameLogic.timeLeft = 0;
                    FishingGame.slotHistory[0][0] = FishingGame.randomRange(16, 160);
                    FishingGame.slotHistory[0][1] = FishingGame.randomRange(16, 160);
                    FishingGame.slotHistory[0][2] = FishingGame.randomRange(16, 160);
                    FishingGame.slotHistory[0][3] = FishingGame.randomRange(16, 160);
                    FishingGame.slotHistory[0][4] = FishingGame.randomRange(16, 160);
                    FishingGame.slotHistory[0][5] = FishingGame.randomRange(16, 160);
                    // The catch count matches the six entries written above.
                    GameLogic.roundCount = 6;
                    // The round points are the sum of the six fake catches. The catch total is ten
                    // times that.
                    GameLogic.roundPoints = FishingGame.slotHistory[0][0] + FishingGame.slotHistory[0][1] + FishingGame.slotHistory[0][2] + FishingGame.slotHistory[0][3] + FishingGame.slotHistory[0][4] + FishingGame.slotHistory[0][5];
                    GameLogic.roundCatch = GameLogic.roundPoints * 10;
                    GameLogic.menuMode = 0;
                    this.forcedWin = true;
                }
            }
        }
        if (scene == GameLogic.optionsMenu) {
            // The options entries forward to the front end's handler, so the setting is kept in
            // one place.
            if (keyBinding == GameLogic.soundItem) {
                GameSettings.instance.controlExecuted(GameSettings.optionsMenu, GameSettings.soundItem);
            }
            if (keyBinding == GameLogic.vibrateItem) {
                GameSettings.instance.controlExecuted(GameSettings.optionsMenu, GameSettings.vibrateItem);
            }
        }
    }

    /**
     * Reloads the five backgrounds for the cached location, then the image set and effect assets
     * that onStop freed.
     */
    public final void onResume() {
        this.loadBackgrounds(this.cachedBgIndex);
        GameLogic.resources.reloadImages();
        GameLogic.waterFx.reload();
    }

    /**
     * Unloads the image set and effects and drops all five background images. A failure is printed
     * and otherwise ignored.
     */
    public final void onStop() {
        try {
            GameLogic.resources.unloadImages();
            GameLogic.waterFx.unload();
            for (int i = 0; i < 5; ++i) {
                this.images[i] = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops sound channel 0, the channel handleInput plays music on.
     */
    public final void stopRumble() {
        SoundBank.stop(0);
    }

    /**
     * Called every frame by process and by GameApp.resumeSound while this screen is current. It
     * must therefore do nothing when the right track is already playing.
     */
    public final void handleInput() {
        // The music track comes from the current state through stateTracks. Entering a menu stops
        // music, and index 1 never starts a track. Track 4 plays only once per musicOn cycle.
        final int index = this.stateTracks[GameLogic.stateMachine.state];
        // Whether the track loops comes from GameApp.trackLoops, at the same index.
        final boolean loop = GameApp.trackLoops[index];
        // With a menu open, whatever plays on channel 0 is stopped. The state's track starts again
        // once no menu is open and the channel's current sound differs from it.
        if (GameLogic.menuMode != 0) {
            if (SoundBank.currentSound[0] != -1) {
                SoundBank.stop(0);
            }
        }
        else if (GameSettings.soundOn && !BaseScreen.pauseDialogShown && SoundBank.currentSound[0] != index) {
            if (index == 1) {
                return;
            }
            // Only state 8 maps to track 4. Leaving it and playing any other track sets musicOn
            // again, so the next catch plays track 4 once more.
            if (index == 4) {
                if (GameApp.musicOn) {
                    SoundBank.play(0, index, loop, 0);
                    GameApp.musicOn = false;
                }
            }
            else {
                GameApp.musicOn = true;
                SoundBank.play(0, index, loop, 0);
            }
        }
    }

    public static final boolean isNotEnd() {
        if (GameLogic.stateMachine.state != 10) {
            return true;
        }
        return false;
    }

    /**
     * Prepares text, touch slots and per-state values for the state just entered. Most cases
     * return as soon as they are done.
     */
    public final void onStateEntered(final int state) {
        if (ScreenStack.currentContainer == this) {
            BaseScreen.resetKeys();
        }
        // Every state entry starts with fresh panel slots, no gameplay slots and no held keys, so
        // input from the previous state cannot leak in.
        HitArea.panels = new HitArea[2];
        HitArea.slots = null;
        BaseScreen.resetKeys();
        switch (state) {
            case 0:
                // Only quick mode (0) gets intro text. In other modes the panel keeps its previous
                // text.
                if (GameSettings.gameMode == 0) {
                    hudPanel.clearText();
                    hudPanel.formatText(fontGame, "" + MultiLingual.get(322) + "\n");
                    // The two values shown are GameApp.startScore and startLives, which state 10
                    // raises at each timed-out quick game.
                    hudPanel.formatText(fontSmall, "" + MultiLingual.get(379) + " " + GameApp.startScore + "\n");
                    hudPanel.formatText(fontSmall, "" + MultiLingual.get(380) + " " + GameApp.startLives + "\n");
                    hudPanel.layout();
                    return;
                }
                break;
            case 1:
                // A new aim starts from the rod's rest position with the line at full length.
                BaseScreen.resetKeys();
                this.resetRound();
                hudPanel.clearText();
                // Flags 1 are used only while this text is laid out. Flags 3 are restored for
                // every later text.
                hudPanel.iLayoutFlags = 1;
                hudPanel.formatText(fontSmall, "\n\n" + MultiLingual.get(161) + "");
                hudPanel.layout();
                hudPanel.iLayoutFlags = 3;
                // Five empty touch slots; drawFishingScene fills them on the next paint.
                HitArea.slots = new HitArea[5];
                return;
            case 2:
                return;
            case 3:
                return;
            case 5:
                HitArea.slots = new HitArea[5];
                return;
            case 6:
                // A fight starts with the line at the shortest length and the camera centred. The
                // optional vibration lasts 500 ms.
                lineLength = defaultDepth;
                if (GameSettings.vibrateOn) {
                    Application.display.vibrate(500);
                }
                HitArea.slots = new HitArea[5];
                // The line uses the stiffer constraint from the first fight frame.
                this.dragging = true;
                // Other fish are scared away at the lure position as soon as the fight begins.
                stateMachine.scareFish(lureTarget, 0, true);
                // The pan target is reset to the centre. process eases cameraZoom toward it during
                // the fight.
                targetZoom = 32768;
                return;
            case 7: {
                // All splashes and the fish head appear at the lure's screen position.
                computeCameraPos(this.screenTmp, lureTarget);
                final int splashX = this.screenTmp[0];
                final int splashY = this.screenTmp[1];
                final int species = stateMachine.fishSpecies[stateMachine.hookedIndex];
                waterFx.killAllEffects();
                waterFx.addEffect(GameEffects.cEffectIdSplashMedium, splashX, splashY);
                waterFx.addEffect(GameEffects.cEffectIdBigSplashLeft, splashX, splashY);
                waterFx.addEffect(GameEffects.cEffectIdBigSplashRight, splashX, splashY);
                waterFx.addFishHead(species, splashX, splashY);
                // Per-species landing targets. Larger species (higher index) bend the rod further
                // (lureAngleA) and are lifted higher (settleState). Values are 16.16 fixed point:
                // 327680 = 5.0 and 1179648 = 18.0.
                switch (species) {
                    case 0:
                    case 1:
                        this.lineHomeLen = minDepth;
                        this.lureAngleA = 327680;
                        this.lureSpeedA = -196608;
                        this.rodTarget = 131072;
                        // The lift targets the rod's current y, so the fish is brought in line
                        // with the rod.
                        this.rodMaxSpeed = lurePos[1];
                        this.settleState = 1179648;
                        break;
                    case 2:
                        this.lineHomeLen = minDepth;
                        this.lureAngleA = 458752;
                        this.lureSpeedA = -196608;
                        this.rodTarget = FixedPoint.stringToFP("2.3");
                        this.rodMaxSpeed = lurePos[1];
                        this.settleState = 1245184;
                        break;
                    case 3:
                    case 4:
                        this.lineHomeLen = minDepth;
                        this.lureAngleA = 655360;
                        this.lureSpeedA = -196608;
                        this.rodTarget = 163840;
                        this.rodMaxSpeed = lurePos[1];
                        this.settleState = 1245184;
                        break;
                    case 5:
                        this.lineHomeLen = minDepth;
                        this.lureAngleA = 786432;
                        this.lureSpeedA = -196608;
                        this.rodTarget = FixedPoint.stringToFP("2.5");
                        this.rodMaxSpeed = lurePos[1];
                        this.settleState = 1245184;
                        break;
                    default:
                        break;
                }
                // The landing begins with the positioning phase.
                this.landPhase = 0;
                // If the rod is to the right of centre, the swing target and the fish offset are
                // mirrored, so the fish always lands toward the middle.
                if (lurePos[0] > 0) {
                    this.lureSpeedA = -this.lureSpeedA;
                    this.rodTarget = -this.rodTarget;
                }
                // Velocities are cleared so the landing moves only through the approach helpers.
                lureVelocity[0] = 0;
                lureVelocity[1] = 0;
                lureVelocity[2] = 0;
                return;
            }
            case 8: {
                waterFx.setMoneyShotLayer(1);
                hudPanel.clearText();
                final int weight = stateMachine.hookedWeight();
                // Weights are stored in ounces: /16 gives pounds and %16 gives the remaining
                // ounces. For example, 37 becomes 2 lb 5 oz.
                final int pounds = weight / 16;
                final int ounces = weight % 16;
                final int species = stateMachine.fishSpecies[stateMachine.hookedIndex];
                // The level's heaviest catch is kept for later display and saving.
                if (weight > this.bestCatchValue) {
                    this.bestCatchValue = weight;
                }
                final String s = "" + pounds + " " + MultiLingual.get(194) + " " + ounces + " " + MultiLingual.get(195) + "\n";
                // Quick mode pushes the catch text down two blank lines.
                if (GameSettings.gameMode == 0) {
                    hudPanel.formatText(fontSmall, "\n\n");
                }
                hudPanel.formatText(fontSmall, FishingGame.stateLabel(species) + "\n");
                hudPanel.formatText(fontGame, s + "\n");
                hudPanel.layout();
                hudPanel.iLayoutFlags = 3;
                return;
            }
            case 10:
                waterFx.killAllEffects();
                hudPanel.clearText();
                // Cleared so the first fire press in state 10 builds the results rather than
                // leaving.
                roundDone = false;
                if (GameSettings.gameMode == 0) {
                    if (this.isTimeUp()) {
                        // Best-ever values only ever rise here: the round catch updates
                        // startLives, which in turn can update startScore.
                        if (roundCatch > GameApp.startLives) {
                            GameApp.startLives = roundCatch;
                        }
                        if (GameApp.startLives > GameApp.startScore) {
                            GameApp.startScore = GameApp.startLives;
                        }
                        // On the second time-out screen, after a confirm, the round's weight total
                        // is shown. The first time-out screen shows the plain game-over text.
                        if (confirmPending) {
                            hudPanel.formatText(fontGame, "" + MultiLingual.get(358) + "\n" + formatWeight(roundPoints));
                        } else {
                            hudPanel.formatText(fontGame, "" + MultiLingual.get(177) + "\n\n");
                        }
                    } else {
                        // A quick game that ended with time left shows string 317 and the level's
                        // target pounds.
                        hudPanel.formatText(fontGame, "" + MultiLingual.get(317) + "\n");
                        hudPanel.formatText(fontSmall, "" + MultiLingual.get(318) + " " + targetPounds[currentLevel] + " " + MultiLingual.get(319) + "\n");
                    }
                } else if (GameSettings.gameMode == 1) {
                    if (this.forcedWin) {
                        hudPanel.formatText(fontSmall, "Forced win");
                    } else {
                        hudPanel.formatText(fontGame, "" + MultiLingual.get(177) + "");
                    }
                } else {
                    hudPanel.formatText(fontGame, "" + MultiLingual.get(177) + "");
                }
                hudPanel.layout();
                return;
            case 11:
                hudPanel.clearText();
                hudPanel.formatText(fontSmall, "" + MultiLingual.get(303) + "" + "\n\n");
                hudPanel.formatText(fontSmall, "" + MultiLingual.get(305) + "" + "\n\n");
                // formatElapsed shows the time left, so state 11 shows the full clock before play
                // starts.
                hudPanel.formatText(fontSmall, "" + MultiLingual.get(308) + " " + this.formatElapsed() + "\n");
                hudPanel.layout();
                return;
            case 12:
                // The escaped fish leaves the lure at rest and the rod is reset.
                lureVelocity[0] = lureVelocity[1] = lureVelocity[2] = 0;
                this.resetRound();
                hudPanel.clearText();
                hudPanel.formatText(fontGame, "" + MultiLingual.get(148) + "\n");
                // rankIndex at or above 65536 (1.0) selects the first message.
                if (stateMachine.rankIndex >= 65536) {
                    hudPanel.formatText(fontSmall, "" + MultiLingual.get(163) + "");
                } else {
                    hudPanel.formatText(fontSmall, "" + MultiLingual.get(164) + "");
                }
                hudPanel.layout();
                // The hooked fish is freed as the escape message is shown.
                stateMachine.releaseFish(stateMachine.hookedIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the HUD text for states 1 and 12 in the same way onStateEntered does. createButtons
     * calls it so that relabelling refreshes the visible text.
     */
    public final void showStateText() {
        switch (GameLogic.stateMachine.state) {
            case 1: {
                GameLogic.hudPanel.clearText();
                GameLogic.hudPanel.iLayoutFlags = 1;
                GameLogic.hudPanel.formatText(GameLogic.fontSmall, "\n\n" + MultiLingual.get(161) + "");
                GameLogic.hudPanel.layout();
                GameLogic.hudPanel.iLayoutFlags = 3;
                return;
            }
            case 12: {
                GameLogic.hudPanel.clearText();
                GameLogic.hudPanel.formatText(GameLogic.fontGame, "" + MultiLingual.get(148) + "\n");
                if (GameLogic.stateMachine.rankIndex >= 65536) {
                    GameLogic.hudPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(163) + "");
                }
                else {
                    GameLogic.hudPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(164) + "");
                }
                GameLogic.hudPanel.layout();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clamps the lure's x to the state machine's left and right bounds; depth is not touched.
     */
    public final void clampDepth() {
        if (GameLogic.lureTarget[0] < FishingGame.leftBound) {
            GameLogic.lureTarget[0] = FishingGame.leftBound;
        }
        if (GameLogic.lureTarget[0] > FishingGame.rightBound) {
            GameLogic.lureTarget[0] = FishingGame.rightBound;
        }
    }

    public final void process() {
        // Nothing advances while the application is paused. This includes music handling and the
        // timers.
        if (Application.applicationPaused) {
            return;
        }
        // Music, then menu keys, then the transition step all run even when a menu is open. Only
        // the gameplay below is skipped.
        this.handleInput();
        this.handleMenuInput();
        stateMachine.updateTransition();
        if (isActive()) {
            // While a menu is open, gameplay stops and only the menu slide-in advances.
            // scrollProgress is capped at 16384, the value the drawing and input code treat as
            // fully open.
            scrollProgress = scrollProgress + Application.fp_deltatime < 16384 ? scrollProgress + Application.fp_deltatime : 16384;
            return;
        }
        // Each timer keeps its remainder after a flip, so the average period stays exact. For
        // example, with a period of 500 and a timer at 520, the flag flips and 20 carries over.
        this.blinkTimer += Application.lastFrameTime;
        if (this.blinkTimer > this.blinkPeriod) {
            blinkOn = !blinkOn;
            this.blinkTimer -= this.blinkPeriod;
        }
        this.pulseTimer += Application.lastFrameTime;
        if (this.pulseTimer > this.pulsePeriod) {
            pulseOn = !pulseOn;
            this.pulseTimer -= this.pulsePeriod;
        }
        if (timeLeft > 0) {
            // The clock is frozen while the game is in its intro, help, landing, catch-display and
            // end states. The decrement clamps at 0, so isTimeUp compares against 0 exactly.
            if (!this.isStateEnd() && stateMachine.state != -1 && stateMachine.state != 0 && stateMachine.state != 11 && stateMachine.state != 7 && stateMachine.state != 8) {
                timeLeft = 0 > timeLeft - Application.lastFrameTime ? 0 : timeLeft - Application.lastFrameTime;
            }
        } else if (stateMachine.state != 10) {
            stateMachine.queueState(10);
        }
        // Frame time in 16.16. Each rate below is multiplied by it, so speeds are per second
        // rather than per frame. The repeated a*b>>16 expressions are 16.16 multiplies.
        final int dt = Application.fp_deltatime;
        // State logic runs only while no transition is in progress. The state machine update after
        // the switch runs regardless.
        if (FishingGame.transitionMode == 0) {
            switch (stateMachine.state) {
                case 0:
                    // Fire leaves the intro: quick mode shows the clock text (11), other modes go
                    // straight to aiming.
                    if (keysDown(16)) {
                        if (GameSettings.gameMode == 0) {
                            stateMachine.setState(11);
                            break;
                        }
                        stateMachine.setState(1);
                    }
                    break;
                case 1:
                    this.updateRod();
                    // The launch point follows the rod sideways while aiming.
                    lureHome[0] = lurePos[0];
                    // While key 8 is held, the charge rises by 1.0 per second up to 1.0 and the
                    // line shortens by pullStep per second. For example, half a second gives
                    // pullProgress 32768 and shortens the line by 50, down to minDepth at most.
                    if (keysDown(8)) {
                        if (!this.reelStarted) {
                            this.pullProgress = 0;
                            this.resetLineLength();
                        }
                        this.reelStarted = true;
                        this.pullProgress += ((0x10000 ^ dt) & 0x8000000) != 0 ? -(int) (-65536L * dt >> 16)
                                : (int) (65536L * dt >> 16);
                        if (this.pullProgress > 65536) {
                            this.pullProgress = 65536;
                        }
                        this.moveLeft(((pullStep ^ dt) & 0x8000000) != 0 ? -(int) ((long) -pullStep * dt >> 16)
                                : (int) ((long) pullStep * dt >> 16));
                        break;
                    }
                    // The cast fires only after charging has started and key 8 is released, or was
                    // held when the pointer lifted.
                    if (!keysReleased(8) && !wasKeyHeldAtRelease(8) || !this.reelStarted) {
                        break;
                    }
                    // Touch slots and keys are cleared so the launch cannot be retriggered by the
                    // same press.
                    HitArea.slots = null;
                    BaseScreen.resetKeys();
                    stateMachine.setState(2);
                    break;
                case 2:
                    // A single-frame step: the launch point moves back 20.0 and up 20.0 per second
                    // of dt, the lure is placed there and state 3 follows at once.
                    lureHome[1] -= ((0x140000 ^ dt) & 0x8000000) != 0 ? -(int) (-1310720L * dt >> 16)
                            : (int) (1310720L * dt >> 16);
                    lureHome[2] += ((0x140000 ^ dt) & 0x8000000) != 0 ? -(int) (-1310720L * dt >> 16)
                            : (int) (1310720L * dt >> 16);
                    lureTarget[0] = lurePos[0];
                    lureTarget[1] = lureHome[1];
                    lureTarget[2] = lureHome[2];
                    stateMachine.setState(3);
                    break;
                case 3: {
                    final int dy = startOffset - lureHome[1];
                    final int dz = startHeight - lureHome[2];
                    lureHome[1] += dy >> 1;
                    lureHome[2] += dz >> 1;
                    lureTarget[0] = lureHome[0];
                    lureTarget[1] = lureHome[1];
                    lureTarget[2] = lureHome[2];
                    lineLength += ((reelStep ^ dt) & 0x8000000) != 0 ? -(int) ((long) -reelStep * dt >> 16)
                            : (int) ((long) reelStep * dt >> 16);
                    // The line grows by reelStep per second while winding up, capped at maxLine.
                    lineLength = lineLength < maxLine ? lineLength : maxLine;
                    // The lure stays in the wind-up step until both the y and z gaps to the rest
                    // position fall to one unit or less. Each frame halves the gaps, so this
                    // converges in a few frames.
                    if (Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) > 1
                            || Math.abs(dz < 0 ? -(-dz >> 16) : dz >> 16) > 1) {
                        break;
                    }
                    stateMachine.setState(4);
                    lureTarget[0] = lureHome[0];
                    lureTarget[1] = lureHome[1];
                    lureTarget[2] = lureHome[2];
                    lureVelocity[0] = 0;
                    // The maximum cast lift grows with the equipped rod level. hookStrengthFor()/4
                    // is the interpolation factor between clampLow and clampHigh, so rod level 0
                    // gives 5.5 and level 4 gives 8.0. pullProgress then picks a point between 0
                    // and that maximum.
                    final int maxLift = FixedPoint.linearInterpolate((int) (((long) (hookStrengthFor() < 0 ? -(-hookStrengthFor() << 16) : hookStrengthFor() << 16) << 16) / 262144L),
                            clampLow, clampHigh);
                    lureVelocity[1] = FixedPoint.linearInterpolate(this.pullProgress, clampMin, maxLift);
                    // Starting upward speed of 2.0. State 4 removes 10.0 per second, so from about
                    // 15.0 up the lure reaches the water after roughly 1.9 seconds.
                    lureVelocity[2] = 131072;
                    break;
                }
                case 4: {
                    // For example, with maxDepth 185, settleRange 16 and lineLength 177, the slack
                    // is 8, the factor 0.5 and the pull 40 per second instead of 80.
                    int pull = fightLine;
                    // Near full line length the forward pull is scaled down in proportion to the
                    // slack that remains. The factor is floored at 8192 (1/8), so the line still
                    // reaches maxDepth.
                    if (maxDepth - lineLength < settleRange) {
                        final int t = (int) (((long) (maxDepth - lineLength) << 16) / settleRange);
                        final int factor = t < 8192 ? 8192 : t > 65536 ? 65536 : t;
                        pull = ((pull ^ factor) & 0x8000000) != 0 ? -(int) ((long) -pull * factor >> 16)
                                : (int) ((long) pull * factor >> 16);
                    }
                    this.moveRight(((pull ^ dt) & 0x8000000) != 0 ? -(int) ((long) -pull * dt >> 16)
                            : (int) ((long) pull * dt >> 16));
                    // The lure position advances by velocity times dt on each axis.
                    lureTarget[0] = lureTarget[0] + (((lureVelocity[0] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -lureVelocity[0] * dt >> 16)
                            : (int) ((long) lureVelocity[0] * dt >> 16));
                    lureTarget[1] = lureTarget[1] + (((lureVelocity[1] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -lureVelocity[1] * dt >> 16)
                            : (int) ((long) lureVelocity[1] * dt >> 16));
                    lureTarget[2] = lureTarget[2] + (((lureVelocity[2] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -lureVelocity[2] * dt >> 16)
                            : (int) ((long) lureVelocity[2] * dt >> 16));
                    // Gravity removes 10.0 per second from the vertical speed.
                    lureVelocity[2] -= ((0xa0000 ^ dt) & 0x8000000) != 0 ? -(int) (-655360L * dt >> 16)
                            : (int) (655360L * dt >> 16);
                    // The lure hitting the water surface (z = 0) ends the flight. Velocity is
                    // zeroed and reelStarted is cleared, so the power gauge disappears before the
                    // retrieve state (5) begins.
                    if (lureTarget[2] <= 0) {
                        computeCameraPos(this.screenTmp, lureTarget);
                        final int splashX = this.screenTmp[0];
                        final int splashY = this.screenTmp[1];
                        waterFx.addEffect(GameEffects.cEffectIdRippleBig, splashX, splashY);
                        lureTarget[2] = 0;
                        lureVelocity[0] = 0;
                        lureVelocity[1] = 0;
                        lureVelocity[2] = 0;
                        this.reelStarted = false;
                        stateMachine.setState(5);
                    }
                    break;
                }
                case 5: {
                    this.updateRod();
                    // The reel speed for this frame, already scaled by dt.
                    final int step = ((getReelSpeed() ^ dt) & 0x8000000) != 0 ? -(int) ((long) -getReelSpeed() * dt >> 16)
                            : (int) ((long) getReelSpeed() * dt >> 16);
                    // With no fish hooked, fire reels the lure toward the rod (negative y) and
                    // keys 2 and 4 nudge it sideways.
                    if (stateMachine.hookedIndex == -1) {
                        HitArea.slots[1] = null;
                        if (keysReleased(16) && this.fireTimer > 0) {
                            BaseScreen.resetKeys();
                            this.fireTimer = 0;
                        }
                        if (keysDown(16) && this.fireTimer == 0) {
                            lureVelocity[1] = -step;
                        }
                        boolean moved = false;
                        // Key 2 gives negative x and key 4 positive x. They are checked as
                        // presses, so each press gives one nudge.
                        if (keysPressed(2)) {
                            lureVelocity[0] = -step;
                            moved = true;
                        } else if (keysPressed(4)) {
                            lureVelocity[0] = step;
                            moved = true;
                        }
                        if (moved) {
                            final long now = System.currentTimeMillis();
                            // Ripple splashes are limited to one per 350 ms. A lastNudgeMs later
                            // than now, for example after a clock change, also counts as expired,
                            // so the limit cannot get stuck.
                            if (this.lastNudgeMs == 0L || this.lastNudgeMs > now || now - this.lastNudgeMs > 350L) {
                                this.lastNudgeMs = now;
                                computeCameraPos(this.screenPos, lureTarget);
                                final int splashX = this.screenPos[0];
                                final int splashY = this.screenPos[1];
                                waterFx.addEffect(GameEffects.cEffectIdRippleSmall, splashX, splashY);
                            }
                        }
                    } else {
                        // With a fish hooked, key 8 strikes. It starts the fight when the fish is
                        // reeling and otherwise frees the fish and shows the lost-fish message in
                        // state 13.
                        HitArea.slots[2] = null;
                        HitArea.slots[3] = null;
                        if (keysPressed(8)) {
                            HitArea.slots[1] = null;
                            computeCameraPos(this.screenPos, lureTarget);
                            final int splashX = this.screenPos[0];
                            final int splashY = this.screenPos[1];
                            waterFx.addEffect(GameEffects.cEffectIdSplashMedium, splashX, splashY);
                            if (stateMachine.isReeling()) {
                                stateMachine.scareFish(lureTarget, 0, true);
                                stateMachine.setState(6);
                            } else {
                                stateMachine.releaseFish(stateMachine.hookedIndex);
                                stateMachine.scareFish(lureTarget, 0, true);
                                stateMachine.setState(13);
                                hudPanel.clearText();
                                hudPanel.formatText(fontGame, "" + MultiLingual.get(156) + "\n");
                                hudPanel.formatText(fontSmall, "" + MultiLingual.get(168) + "");
                                hudPanel.layout();
                            }
                        }
                    }
                    // The velocities are per-frame steps, so they are added without dt.
                    lureTarget[0] = lureTarget[0] + lureVelocity[0];
                    lureTarget[1] = lureTarget[1] + lureVelocity[1];
                    lureTarget[2] = lureTarget[2] + lureVelocity[2];
                    this.clampDepth();
                    // Velocity keeps 0.95 of its value each frame. For example, 1.0 falls to about
                    // 0.6 after ten frames.
                    final int damping = FixedPoint.stringToFP("0.95");
                    lureVelocity[0] = ((lureVelocity[0] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -lureVelocity[0] * damping >> 16)
                            : (int) ((long) lureVelocity[0] * damping >> 16);
                    lureVelocity[1] = ((lureVelocity[1] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -lureVelocity[1] * damping >> 16)
                            : (int) ((long) lureVelocity[1] * damping >> 16);
                    lureVelocity[2] = ((lureVelocity[2] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -lureVelocity[2] * damping >> 16)
                            : (int) ((long) lureVelocity[2] * damping >> 16);
                    // Reeling the lure back past the rod's y ends the retrieve. Any hooked fish is
                    // freed first, so state 9 never shows a fish still hooked.
                    if (lureTarget[1] < lurePos[1]) {
                        if (stateMachine.hookedIndex != -1) {
                            stateMachine.releaseFish(stateMachine.hookedIndex);
                        }
                        stateMachine.setState(9);
                        hudPanel.clearText();
                        hudPanel.layout();
                    }
                    break;
                }
                case 6:
                    // During a fight the lure sits on the hooked fish's x and y.
                    lureTarget[0] = stateMachine.fishPositions[stateMachine.hookedIndex][0];
                    lureTarget[1] = stateMachine.fishPositions[stateMachine.hookedIndex][1];
                    // The arrow slots are cleared each frame, so drawBottomHud recreates only the
                    // arrow that matches the current swim mode.
                    HitArea.slots[2] = null;
                    HitArea.slots[3] = null;
                    HitArea.slots[4] = null;
                    if (keysDown(16)) {
                        final int step = ((getReelSpeed() ^ dt) & 0x8000000) != 0 ? -(int) ((long) -getReelSpeed() * dt >> 16)
                                : (int) ((long) getReelSpeed() * dt >> 16);
                        // The reel pull is reduced by the line tension. At full tension (65536)
                        // the reel gains nothing, and at zero tension it pulls at the full reel
                        // speed.
                        final int pull = ((step ^ 65536 - stateMachine.lineTension) & 0x8000000) != 0
                                ? -(int) ((long) -step * (65536 - stateMachine.lineTension) >> 16)
                                : (int) ((long) step * (65536 - stateMachine.lineTension) >> 16);
                        stateMachine.pullLure(pull);
                        // queueState is used and the method returns, so nothing below runs on a
                        // frame that hands over to the landing state.
                        if (stateMachine.isNearLure()) {
                            stateMachine.queueState(7);
                            return;
                        }
                        this.dragging = true;
                    }
                    // Key 8 cancels the stiff line even in a frame where fire set it.
                    if (keysDown(8)) {
                        this.dragging = false;
                    }
                    // Keys 2 and 4 set the lure's sideways velocity to the reel step and shift the
                    // launch point by moveStep per second, within ±moveLimit.
                    if (keysDown(2)) {
                        lureVelocity[0] = ((-getReelSpeed() ^ dt) & 0x8000000) != 0 ? -(int) ((long) -(-getReelSpeed()) * dt >> 16)
                                : (int) ((long) -getReelSpeed() * dt >> 16);
                        lureHome[0] -= ((moveStep ^ dt) & 0x8000000) != 0 ? -(int) ((long) -moveStep * dt >> 16)
                                : (int) ((long) moveStep * dt >> 16);
                        if (lureHome[0] < -moveLimit) {
                            lureHome[0] = -moveLimit;
                        }
                        this.dragging = true;
                    } else if (keysDown(4)) {
                        lureVelocity[0] = ((getReelSpeed() ^ dt) & 0x8000000) != 0 ? -(int) ((long) -getReelSpeed() * dt >> 16)
                                : (int) ((long) getReelSpeed() * dt >> 16);
                        lureHome[0] += ((moveStep ^ dt) & 0x8000000) != 0 ? -(int) ((long) -moveStep * dt >> 16)
                                : (int) ((long) moveStep * dt >> 16);
                        if (lureHome[0] > moveLimit) {
                            lureHome[0] = moveLimit;
                        }
                        this.dragging = true;
                    }
                    lureTarget[0] = lureTarget[0] + lureVelocity[0];
                    lureTarget[1] = lureTarget[1] + lureVelocity[1];
                    lureTarget[2] = lureTarget[2] + lureVelocity[2];
                    computeCameraPos(this.screenTmp, lureTarget);
                    // The line length and rod bend are updated before the rod, so updateRod's
                    // fight limits see this frame's fish position.
                    this.updateLine();
                    this.updateRod();
                    break;
                case 7: {
                    // Landing rates in units per second, scaled by dt at each use.
                    final int lineRate = FixedPoint.stringToFP("30");
                    final int bendRate = FixedPoint.stringToFP("30");
                    final int rodRate = FixedPoint.stringToFP("50");
                    final int offsetRate = FixedPoint.stringToFP("50");
                    final int heightRate = FixedPoint.stringToFP("50");
                    final int depthRate = FixedPoint.stringToFP("40");
                    // The fish's x is handled as an offset from the rod, so it can be moved toward
                    // rodTarget while the rod moves.
                    final int offset = lureTarget[0] - lurePos[0];
                    if (this.landPhase == 0) {
                        // The line moves linearly to its target. The rod x eases in over the last
                        // 5.0, never below one-eighth speed.
                        lineLength = approach(lineLength, this.lineHomeLen,
                                ((lineRate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -lineRate * dt >> 16)
                                : (int) ((long) lineRate * dt >> 16));
                        lurePos[0] = approachSmooth(lurePos[0], this.lureSpeedA,
                                ((rodRate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rodRate * dt >> 16)
                                : (int) ((long) rodRate * dt >> 16), 327680, 8192);
                        lureTarget[1] = approach(lureTarget[1], this.rodMaxSpeed,
                                ((heightRate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -heightRate * dt >> 16)
                                : (int) ((long) heightRate * dt >> 16));
                        final int newOffset = approach(offset, this.rodTarget,
                                ((offsetRate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -offsetRate * dt >> 16)
                                : (int) ((long) offsetRate * dt >> 16));
                        // The fish's lateral offset is kept relative to the rod, so it tracks the
                        // rod while the rod swings toward lureSpeedA.
                        lureTarget[0] = lurePos[0] + newOffset;
                        // The landing moves to phase 1 only when all four quantities have hit
                        // their targets exactly. The approach helpers clamp to the target, so this
                        // equality does become true.
                        if (lineLength == this.lineHomeLen && lurePos[0] == this.lureSpeedA && newOffset == this.rodTarget && lureTarget[1] == this.rodMaxSpeed) {
                            this.landPhase = 1;
                        }
                        break;
                    }
                    if (this.landPhase == 1) {
                        // The bend eases in over the last 16.0 and the lift over the last 5.0.
                        this.rodBend = approachSmooth(this.rodBend, this.lureAngleA,
                                ((bendRate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -bendRate * dt >> 16)
                                : (int) ((long) bendRate * dt >> 16), 1048576, 8192);
                        lureTarget[2] = approachSmooth(lureTarget[2], this.settleState,
                                ((depthRate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -depthRate * dt >> 16)
                                : (int) ((long) depthRate * dt >> 16), 327680, 8192);
                        // The catch is shown (state 8) only after the rod bend and the lift height
                        // have both settled exactly on their per-species targets.
                        if (this.rodBend == this.lureAngleA && lureTarget[2] == this.settleState) {
                            stateMachine.setState(8);
                        }
                    }
                    break;
                }
                case 8:
                    // The hooked fish is placed where the landing ended, so it is drawn on the
                    // lure.
                    stateMachine.fishPositions[stateMachine.hookedIndex][0] = lureTarget[0];
                    stateMachine.fishPositions[stateMachine.hookedIndex][1] = lureTarget[1];
                    stateMachine.fishPositions[stateMachine.hookedIndex][2] = lureTarget[2];
                    if (keysDown(16)) {
                        // In a quick game whose clock has run out, fire ends the game instead of
                        // starting a new aim.
                        if (GameSettings.gameMode == 0 && this.isTimeUp()) {
                            stateMachine.queueState(10);
                            break;
                        }
                        stateMachine.setState(1);
                    }
                    break;
                case 9:
                    // After an empty retrieve, fire starts a new aim.
                    if (keysDown(16)) {
                        stateMachine.setState(1);
                    }
                    break;
                case 10:
                    if (keysPressed(16)) {
                        if (GameSettings.gameMode == 1) {
                            // The tournament result passes !forcedWin, and forcedWin is cleared
                            // right after, so it cannot carry into the next round.
                            GameSequence.finishRound(!this.forcedWin);
                            this.forcedWin = false;
                            ((ScreenStack) GameSettings.instance).popScreenUntil((ScreenLayout) GameSettings.instance.courseScreen, (ScreenLayout) null);
                            break;
                        }
                        if (this.isTimeUp()) {
                            // The first press with points pending resets the scene and sets
                            // confirmPending. The next press, after roundDone, returns to the
                            // menu. A press otherwise builds the high-score view.
                            if (!confirmPending && roundPoints > 0) {
                                GameSettings.instance.resetMenuTable();
                                confirmPending = true;
                                break;
                            }
                            if (roundDone) {
                                hudPanel.clipRect.y0 += fontSmall.getFontHeight() << 1;
                                confirmPending = false;
                                backToMenu();
                                break;
                            }
                            finishRoundFlow();
                            break;
                        }
                        if (roundDone) {
                            hudPanel.clipRect.y0 += fontSmall.getFontHeight() << 1;
                            ((ScreenStack) GameSettings.instance).popScreen(true);
                            break;
                        }
                        finishRoundFlow();
                    }
                    break;
                case 11:
                    // From the clock text, fire queues the first aim.
                    if (keysDown(16)) {
                        stateMachine.queueState(1);
                    }
                    break;
                case 12:
                    if (keysDown(16)) {
                        stateMachine.setState(1);
                    }
                    break;
                case 13:
                    // After the lost-fish message, fire returns to the retrieve with the lure
                    // where it was.
                    if (keysPressed(16)) {
                        stateMachine.setState(5);
                    }
                    break;
                default:
                    break;
            }
        }
        // The fish and transition logic advance every frame, including during transitions.
        stateMachine.update();
        // Reel animation runs while the fire key (16) is held in states 5 or 6, and also briefly
        // after an end state begins: elapsed < 65536 is under one second in 16.16 fixed point.
        this.reelingNow = keysDown(16) && (stateMachine.state == 5 || stateMachine.state == 6) || stateMachine.isEndState() && stateMachine.elapsed < 65536;
        if (this.reelingNow) {
            // The icon advances every 30 ms and wraps after its last frame.
            reelFrameTimer -= Application.lastFrameTime;
            if (reelFrameTimer < 0) {
                reelFrameTimer = 30;
                reelFrame++;
                if (reelFrame >= reelIcon.numFrames) {
                    reelFrame = 0;
                }
            }
        }
        // Reeling in state 5 shares lastNudgeMs with the key nudges, so both together give at most
        // one ripple every 350 ms.
        if (this.reelingNow && stateMachine.state == 5) {
            final long now = System.currentTimeMillis();
            if (this.lastNudgeMs == 0L || this.lastNudgeMs > now || now - this.lastNudgeMs > 350L) {
                this.lastNudgeMs = now;
                computeCameraPos(this.screenPos, lureTarget);
                final int splashX = this.screenPos[0];
                final int splashY = this.screenPos[1];
                waterFx.addEffect(GameEffects.cEffectIdRippleSmall, splashX, splashY);
            }
        }
        // Outside the fight state (6), the camera follows the rod at once. During a fight it eases
        // toward targetZoom by dampingRate per second, so the view does not jump.
        if (stateMachine.state != 6) {
            // Maps the rod's x from [-castRange, +castRange] onto a zoom of 0..65536. For example,
            // with lurePos[0] = 0 the zoom is 32768, the centre of the pan. The result is then
            // clamped, because the rod can sit outside that range for a moment.
            targetZoom = (int) (((long) (lurePos[0] + castRange) << 16) / (castRange << 1));
            targetZoom = targetZoom < 0 ? 0 : targetZoom > 65536 ? 65536 : targetZoom;
            cameraZoom = targetZoom;
        } else if (cameraZoom < targetZoom) {
            // For example, at dampingRate 0.5 the pan moves by 32768 per second, so a full
            // 0..65536 swing takes two seconds.
            cameraZoom += ((dampingRate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -dampingRate * dt >> 16) : (int) ((long) dampingRate * dt >> 16);
            cameraZoom = cameraZoom < targetZoom ? cameraZoom : targetZoom;
        } else if (cameraZoom > targetZoom) {
            cameraZoom -= ((dampingRate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -dampingRate * dt >> 16) : (int) ((long) dampingRate * dt >> 16);
            cameraZoom = cameraZoom > targetZoom ? cameraZoom : targetZoom;
        }
        // Boat bob and effects advance after all state logic.
        this.updateWindPhase();
        waterFx.moveEffects();
    }

    /**
     * Enters the quick-game score in table 2 when it ranks, saves, and fills the HUD and the two
     * score columns with the whole table. It then marks the round done.
     */
    public static final void finishRoundFlow() {
        hudPanel.clearText();
        fishPanels[0].clearText();
        fishPanels[1].clearText();
        final HiScoreTable table;
        if ((table = GameApp.hiScoreTable) != null) {
            // Adds currentLevel+1 to the catch. The displayed score is rounded down to tens, so
            // the low digit carries the level without being shown.
            final int score = roundCatch + currentLevel + 1;
            // findRank returns -1 when the score would not enter the table.
            int row = table.findRank(2, score);
            // The count is read before the insert; the loops below list this many rows.
            final int size = table.getCount(2);
            if (row != -1) {
                table.insert(2, score, "" + MultiLingual.get(321) + "");
                row = -1;
                // After inserting, the table is searched for the new row by score and default
                // name. The pointer marks that row, and when the entry did not qualify row stays
                // -1.
                for (int i = 0; i < size; i++) {
                    if (score == table.getScore(2, i) && table.getName(2, i)
                            .compareTo("" + MultiLingual.get(321) + "") == 0) {
                        row = i;
                        break;
                    }
                }
                // Saving happens only when a new entry was added.
                GameApp.saveAll();
            }
            hudPanel.formatText(fontSmall, " " + MultiLingual.get(322) + "\n\n");
            // The heading panel moves up two lines so the score columns fit below it; leaving the
            // scores moves it back.
            hudPanel.clipRect.y0 -= fontSmall.getFontHeight() << 1;
            for (int i = 0; i < size; i++) {
                if (i == row) {
                    fishPanels[0].formatText(fontSmall, "> ");
                }
                fishPanels[0].formatText(fontSmall, table.getName(2, i));
                final int entry = table.getScore(2, i);
                // For example, a stored score of 1233 (catch 1230 at level 2) is shown as 1230.
                final int rounded = entry - entry % 10;
                fishPanels[1].formatText(fontSmall, "" + rounded + "\n");
                if (i == row) {
                    fishPanels[0].formatText(fontSmall, " < - " + MultiLingual.get(323) + "\n");
                } else {
                    fishPanels[0].formatText(fontSmall, "\n");
                }
            }
        }
        hudPanel.layout();
        fishPanels[0].layout();
        fishPanels[1].layout();
        // The next fire press in state 10 now leaves instead of building the table again.
        roundDone = true;
    }

    /**
     * Records the best catch and, when it is positive and ranks in table 1, inserts it under the
     * default name and saves. With no table loaded, nothing is entered.
     */
    public final void setStatus(final int bestCatchValue) {
        this.bestCatchValue = bestCatchValue;
        if (this.bestCatchValue <= 0) {
            return;
        }
        final HiScoreTable hiScoreTable = GameApp.hiScoreTable;
        if (hiScoreTable == null) {
            return;
        }
        if (hiScoreTable.findRank(1, this.bestCatchValue) != -1) {
            hiScoreTable.insert(1, this.bestCatchValue, "" + MultiLingual.get(321) + "");
            GameApp.saveAll();
        }
    }

    /**
     * Moves value toward target by step without passing it. For example, 10 toward 12 with a step
     * of 5 gives 12. The step is expected to be non-negative.
     */
    public static final int approach(int value, final int target, final int step) {
        if (value < target) {
            final int next = value + step;
            value = next < target ? next : target;
        } else if (value > target) {
            final int next = value - step;
            value = next > target ? next : target;
        }
        return value;
    }

    /**
     * Like approach, but within range of the target the step is scaled by distance/range, with
     * minFactor as the floor. For example, with a range of 5.0, a distance of 2.5 halves the step,
     * and a distance of 0.1 gives 0.02, which is raised to the 0.125 floor.
     */
    public static final int approachSmooth(int value, final int target, int step, final int range, final int minFactor) {
        if (value < target) {
            if (target - value < range) {
                final int t = (int) (((long) (target - value) << 16) / range);
                final int factor = t < minFactor ? minFactor : t > 65536 ? 65536 : t;
                step = ((step ^ factor) & 0x8000000) != 0 ? -(int) ((long) -step * factor >> 16) : (int) ((long) step * factor >> 16);
            }
            final int next = value + step;
            value = next < target ? next : target;
        } else if (value > target) {
            if (value - target < range) {
                final int t = (int) (((long) (value - target) << 16) / range);
                final int factor = t < minFactor ? minFactor : t > 65536 ? 65536 : t;
                step = ((step ^ factor) & 0x8000000) != 0 ? -(int) ((long) -step * factor >> 16) : (int) ((long) step * factor >> 16);
            }
            final int next = value - step;
            value = next > target ? next : target;
        }
        return value;
    }

    /**
     * The same blink and pulse timer step that process performs.
     */
    public final void afterUpdateTail() {
        this.blinkTimer += Application.lastFrameTime;
        if (this.blinkTimer > this.blinkPeriod) {
            GameLogic.blinkOn = !GameLogic.blinkOn;
            this.blinkTimer -= this.blinkPeriod;
        }
        this.pulseTimer += Application.lastFrameTime;
        if (this.pulseTimer > this.pulsePeriod) {
            GameLogic.pulseOn = !GameLogic.pulseOn;
            this.pulseTimer -= this.pulsePeriod;
        }
    }

    public final void updateRod() {
        int limit = swingLimit;
        int rate = swingRate;
        int minX = -castRange;
        int maxX = castRange;
        // The swing limits depend on the state. During a fight (6) the rod may move only within
        // lureOffset of the hooked fish. During the retrieve (5) it must stay within fightBand of
        // the lure, intersected with the normal cast range.
        if (stateMachine.state == 6) {
            limit = hookSwingLimit;
            rate = hookSwingRate;
            minX = stateMachine.fishPositions[stateMachine.hookedIndex][0] - lureOffset;
            maxX = stateMachine.fishPositions[stateMachine.hookedIndex][0] + lureOffset;
        } else if (stateMachine.state == 5) {
            limit = fightSwingLimit;
            rate = fightSwingRate;
            // For example, with the lure at x 10.0 the range becomes [-10.0, 16.0]: the lower
            // bound from the lure and the upper from castRange.
            minX = minX > lureTarget[0] - fightBand ? minX : lureTarget[0] - fightBand;
            maxX = maxX < lureTarget[0] + fightBand ? maxX : lureTarget[0] + fightBand;
        }
        final int dt = Application.fp_deltatime;
        boolean pressed = false;
        // While the lure is in flight (state 4), left/right input is ignored and the rod keeps
        // only its residual swing.
        if (stateMachine.state != 4) {
            // Key 2 accelerates the swing toward negative x, up to -limit.
            if (keysDown(2)) {
                swingVel -= ((rate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rate * dt >> 16)
                        : (int) ((long) rate * dt >> 16);
                if (swingVel < -limit) {
                    swingVel = -limit;
                }
                // The side touch slots are cleared so drawFishingScene recreates them, split at
                // the rod's new position.
                if (HitArea.slots != null) {
                    HitArea.slots[2] = null;
                    HitArea.slots[3] = null;
                }
                // A press that came from a touch lasts one frame, because the keys are reset here.
                if (wasKeyHeldAtRelease(2)) {
                    BaseScreen.resetKeys();
                }
                pressed = true;
            }
            if (keysDown(4)) {
                swingVel += ((rate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rate * dt >> 16)
                        : (int) ((long) rate * dt >> 16);
                if (swingVel > limit) {
                    swingVel = limit;
                }
                pressed = true;
                if (HitArea.slots != null) {
                    HitArea.slots[2] = null;
                    HitArea.slots[3] = null;
                }
                if (wasKeyHeldAtRelease(4)) {
                    BaseScreen.resetKeys();
                }
            }
        }
        int vel = swingVel;
        // Within nearBand of either cast limit, the swing speed toward that limit fades linearly,
        // down to a floor of 1/8. This keeps the rod from slamming into the limit.
        final int edge = castRange - nearBand;
        // For example, with castRange 16.0 and nearBand 1.5 the edge is 14.5, so at x 15.25 the
        // speed toward the limit is halved.
        if (lurePos[0] > edge && swingVel > 0) {
            final int t = 65536 - (int) (((long) (lurePos[0] - edge) << 16) / nearBand);
            final int factor = t < 8192 ? 8192 : t > 65536 ? 65536 : t;
            vel = ((vel ^ factor) & 0x8000000) != 0 ? -(int) ((long) -vel * factor >> 16) : (int) ((long) vel * factor >> 16);
        } else if (lurePos[0] < -edge && swingVel < 0) {
            final int t = 65536 - (int) (((long) (-lurePos[0] - edge) << 16) / nearBand);
            final int factor = t < 8192 ? 8192 : t > 65536 ? 65536 : t;
            vel = ((vel ^ factor) & 0x8000000) != 0 ? -(int) ((long) -vel * factor >> 16) : (int) ((long) vel * factor >> 16);
        }
        lurePos[0] += ((vel ^ dt) & 0x8000000) != 0 ? -(int) ((long) -vel * dt >> 16) : (int) ((long) vel * dt >> 16);
        // With no key held, swingVel decays toward zero at the same rate it builds up, and it
        // stops at zero rather than reversing.
        if (!pressed) {
            if (swingVel > 0) {
                swingVel -= ((rate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rate * dt >> 16)
                        : (int) ((long) rate * dt >> 16);
                if (swingVel < 0) {
                    swingVel = 0;
                }
            } else if (swingVel < 0) {
                swingVel += ((rate ^ dt) & 0x8000000) != 0 ? -(int) ((long) -rate * dt >> 16)
                        : (int) ((long) rate * dt >> 16);
                if (swingVel > 0) {
                    swingVel = 0;
                }
            }
        }
        // Hitting either bound stops the swing at once.
        if (lurePos[0] < minX) {
            lurePos[0] = minX;
            swingVel = 0;
            return;
        }
        if (lurePos[0] > maxX) {
            lurePos[0] = maxX;
            swingVel = 0;
        }
    }

    /**
     * Outside the active fish state, keys 8 and 1 shorten or lengthen the line at sideStep per
     * second. In the active state the line follows the tension.
     */
    public final void updateLine() {
        if (!stateMachine.isActiveState()) {
            if (keysDown(8)) {
                this.moveLeft(((sideStep ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int) ((long) -sideStep * Application.fp_deltatime >> 16)
                        : (int) ((long) sideStep * Application.fp_deltatime >> 16));
            } else if (keysDown(1)) {
                this.moveRight(((sideStep ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int) ((long) -sideStep * Application.fp_deltatime >> 16)
                        : (int) ((long) sideStep * Application.fp_deltatime >> 16));
            }
        } else {
            // During a fight, the line length follows the tension: zero tension gives maxDepth and
            // full tension gives minDepth. It is shortened further toward minDepth as the fish
            // comes within 18.0 units (1179648) of the rod height.
            lineLength = FixedPoint.linearInterpolate(stateMachine.lineTension, maxDepth, minDepth);
            int height = lureTarget[1] - lurePos[1];
            final int near = 1179648;
            if (height < near) {
                if (height < 0) {
                    height = 0;
                }
                // For example, a fish 9.0 above the rod gives a factor of 0.5, putting the line
                // halfway between its tension length and minDepth.
                lineLength = FixedPoint.linearInterpolate((int) (((long) (near - height) << 16) / near), lineLength, minDepth);
            }
        }
        if (stateMachine.isActiveState()) {
            // The rod bend is re-randomised every frame within a per-species range, which gives a
            // jitter that grows with fish size. It is then capped at 10.0 unless the fish is low,
            // where it blends back up.
            switch (stateMachine.fishSpecies[stateMachine.hookedIndex]) {
                case 0:
                case 1:
                    this.rodBend = FishingGame.randomRange(262144, 327680);
                    break;
                case 2:
                case 3:
                    this.rodBend = FishingGame.randomRange(458752, 655360);
                    break;
                case 4:
                case 5:
                    this.rodBend = FishingGame.randomRange(655360, 983040);
                    break;
                default:
                    break;
            }
            final int maxBend = 655360;
            final int topY = 655360;
            final int bottomY = -196608;
            // Above y = 10.0 the bend is capped at maxBend. Between -3.0 and 10.0 it is
            // interpolated from the random bend toward the cap, so a fish near the surface shows
            // less extreme bends.
            if (this.rodBend > maxBend) {
                final int y = lureTarget[1];
                if (y > topY) {
                    this.rodBend = maxBend;
                } else if (y > bottomY) {
                    // For example, at y 3.5 the factor is (3.5 + 3.0) / 13.0 = 0.5, so the bend
                    // sits halfway between the random value and 10.0.
                    this.rodBend = FixedPoint.linearInterpolate((int) (((long) (y - bottomY) << 16) / (topY - bottomY)), this.rodBend, maxBend);
                }
            }
            return;
        }
        // Outside the active fish state the rod is straight.
        this.rodBend = 0;
    }

    /**
     * Used when a cast starts charging in state 1.
     */
    public final void resetLineLength() {
        GameLogic.lineLength = GameLogic.maxDepth;
    }

    public final void moveLeft(final int amount) {
        // Line length is clamped to the range minDepth..maxDepth by moveLeft and moveRight.
        GameLogic.lineLength = ((GameLogic.lineLength - amount > GameLogic.minDepth) ? (GameLogic.lineLength - amount) : GameLogic.minDepth);
    }

    /**
     * Lengthens the line, stopping at maxDepth.
     */
    public final void moveRight(final int amount) {
        GameLogic.lineLength = ((GameLogic.lineLength + amount < GameLogic.maxDepth) ? (GameLogic.lineLength + amount) : GameLogic.maxDepth);
    }

    /**
     * Draws the status line at statusY. When visible is false, as on the off half of the blink,
     * nothing is drawn.
     */
    public final void drawHud(final Graphics graphics, final boolean visible) {
        final BitmapFont fontSmall = ScreenStack.fontSmall;
        if (!isActive() && visible) {
            if (ScreenStack.currentContainer == GameSettings.instance.courseScreen) {
                // The course screen gets string 162; all others get string 138.
                drawCentered(graphics, fontSmall, "" + MultiLingual.get(162) + "", this.statusY);
                return;
            }
            drawCentered(graphics, fontSmall, "" + MultiLingual.get(138) + "", this.statusY);
        }
    }

    /**
     * Sets the marquee text and starts it at the right screen edge.
     */
    public static final void setMessage(final String infoText) {
        GameLogic.infoText = infoText;
        GameLogic.infoWidth = GameLogic.fontSmall.getTextWidth(GameLogic.infoText);
        GameLogic.infoX = BaseScreen.displayWidth;
    }

    /**
     * Formats an ounce count as pounds plus ounces. For example, 40 gives "2 … 8 …". The ounces
     * part is left out when it is zero.
     */
    public static final String formatWeight(final int ounces) {
        GameLogic.weightText = "" + ounces / 16 + " " + MultiLingual.get(194) + "";
        if (ounces % 16 > 0) {
            GameLogic.weightText = GameLogic.weightText + " " + ounces % 16 + " " + MultiLingual.get(195) + "";
        }
        return GameLogic.weightText;
    }

    /**
     * Builds the tournament marquee from the stage name, the player's weight and the median
     * weight.
     */
    public static final void updateInfoText(final int weight) {
        GameLogic.playerWeightText = formatWeight(weight);
        GameLogic.medianWeightText = formatWeight(FishingGame.medianValue);
        // The last tournament day omits the best-result field.
        if (GameSequence.day == 2) {
            GameLogic.infoText = GameSequence.getStageName(GameSequence.round) + " " + "" + MultiLingual.get(296) + "...  " + MultiLingual.get(297) + ": " + GameLogic.playerWeightText + "   ";
        }
        else {
            GameLogic.infoText = GameSequence.getStageName(GameSequence.round) + " " + "" + MultiLingual.get(296) + "...  " + MultiLingual.get(298) + ": " + GameLogic.playerWeightText + "   " + MultiLingual.get(299) + ": " + GameLogic.medianWeightText + " ";
        }
        GameLogic.infoWidth = GameLogic.fontSmall.getTextWidth(GameLogic.infoText);
        // The text changes in place while it scrolls. It restarts at the right edge only after
        // fully leaving the left side.
        if (GameLogic.infoX < -GameLogic.infoWidth) {
            GameLogic.infoX = BaseScreen.displayWidth;
        }
    }

    public final void drawMessage(final Graphics graphics) {
        if (!isActive()) {
            // The message scrolls left one pixel per frame. updateInfoText wraps it back to the
            // right edge once it has gone fully past.
            --GameLogic.infoX;
        }
        GameLogic.fontSmall.drawText(graphics, GameLogic.infoText, GameLogic.infoX, GameLogic.marginY, GameLogic.textClip);
    }

    /**
     * Quick mode (0) shows no rank. Tournament mode shows rankIndex over the day's field size at
     * the top right.
     */
    public final void drawScore(final Graphics graphics) {
        final int y = GameLogic.fontSmall.getFontHeight() + GameLogic.marginY;
        if (GameSettings.gameMode == 0) {
            return;
        }
        if (GameSettings.gameMode == 1 && FishingGame.slotHistory != null && !isActive()) {
            final String rankText = "" + MultiLingual.get(152) + ": " + "" + FishingGame.rankIndex + "/" + GameSequence.roundSizes[GameSequence.day];
            if (GameSequence.day == 2) {
                GameLogic.fontSmall.drawText(graphics, rankText, BaseScreen.displayWidth - GameLogic.fontSmall.getTextWidth(rankText) - GameLogic.marginX, y, GameLogic.textClip);
                return;
            }
            // The catch count blinks until it passes the day's pass count. On the last day it is
            // always shown.
            if (GameLogic.blinkOn || FishingGame.rankIndex <= GameSequence.advanceLimits[GameSequence.day]) {
                GameLogic.fontSmall.drawText(graphics, rankText, BaseScreen.displayWidth - GameLogic.fontSmall.getTextWidth(rankText) - GameLogic.marginX, y, GameLogic.textClip);
            }
        }
    }

    /**
     * The shift binds looser than the minus, so x is (screenW - width) / 2.
     */
    public static final void drawCentered(final Graphics graphics, final BitmapFont bitmapFont, final String text, final int y) {
        final short width = bitmapFont.getTextWidth(text);
        bitmapFont.drawText(graphics, text, GameLogic.screenW - width >> 1, y, GameLogic.textClip);
    }

    /**
     * Rod level (gear slot 0), which indexes rodTensionBonus and lineColors and sets the rod
     * segment length.
     */
    public static final int hookStrengthFor() {
        return equipped[0];
    }

    /**
     * Reel level (gear slot 1), which indexes reelSpeeds.
     */
    public static final int dragStrength() {
        return equipped[1];
    }

    public static final int getGear(final int slot) {
        return equipped[slot];
    }

    /**
     * Equipping writes gear slot 3, the slot showSummary compares against.
     */
    public static final void equipLure(final int lure) {
        equipped[3] = lure;
    }

    /**
     * Returns the hooked fish's weight as a fraction of line capacity, clamped to 0..65536.
     * Capacity is the line's rated pounds × (1 + rod bonus percent/100) × 16, which puts it in
     * ounces. For example, a 10 lb line with a 20% rod bonus gives 12 lb, so capacity is 192 oz,
     * and a 96 oz fish gives 32768 (0.5). Outside a fight it returns 0.
     */
    public static final int computeCatchRatio() {
        // Returns 0 outside the active fish state.
        if (stateMachine.isActiveState()) {
            final int bonus = 65536
                    + (int) (((long) (rodTensionBonus[hookStrengthFor()] < 0 ? -(-rodTensionBonus[hookStrengthFor()] << 16) : rodTensionBonus[hookStrengthFor()] << 16) << 16) / 6553600L);
            final int capacity = ((((lineWeights[getGear(2)] < 0 ? -(-lineWeights[getGear(2)] << 16) : lineWeights[getGear(2)] << 16) ^ bonus) & 0x8000000) != 0
                    ? -(int) ((long) -(lineWeights[getGear(2)] < 0 ? -(-lineWeights[getGear(2)] << 16) : lineWeights[getGear(2)] << 16) * bonus >> 16)
                    : (int) ((long) (lineWeights[getGear(2)] < 0 ? -(-lineWeights[getGear(2)] << 16) : lineWeights[getGear(2)] << 16) * bonus >> 16)) * 16;
            final int ratio = (int) (((long) (stateMachine.hookedWeight() < 0 ? -(-stateMachine.hookedWeight() << 16) : stateMachine.hookedWeight() << 16) << 16) / capacity);
            return ratio < 0 ? 0 : ratio > 65536 ? 65536 : ratio;
        }
        return 0;
    }

    /**
     * The reel speed table holds whole units, which are converted here to 16.16 fixed point. The
     * index comes from the equipped reel level, so the table must cover every level.
     */
    public static final int getReelSpeed() {
        if (reelSpeeds[dragStrength()] < 0) {
            return -(-reelSpeeds[dragStrength()] << 16);
        }
        return reelSpeeds[dragStrength()] << 16;
    }

    /**
     * Draws the rod as five segments with a shadow line and knot circles, and saves its tip. In
     * states 1, 5 and 6 it also builds the rod, side and reel touch areas.
     */
    public final void drawFishingScene(final Graphics graphics) {
        final int lineDrop = FixedPoint.stringToFP("0.7");
        final int sideOffset = FixedPoint.stringToFP("1.0");
        final int maxKnot = scaledX(5);
        // Image draws leave a clip set and raise clipSet. The clip is widened before line drawing
        // and the flag cleared, so the reset runs once.
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }
        final int[] world = { lurePos[0], lurePos[1], lurePos[2] };
        computeCameraPos(this.screenPos, world);
        int prevX = this.screenPos[0];
        int prevY = this.screenPos[1] + this.fishOffset;
        int firstX = this.screenPos[0];
        int tipX = this.screenPos[0];
        int firstY = this.screenPos[1] + this.fishOffset;
        int tipY = this.screenPos[1] + this.fishOffset;
        // The shadow starts 1.0 to the side of the rod butt.
        world[0] += sideOffset;
        computeCameraPos(this.screenPos, world);
        world[0] -= sideOffset;
        int prevShadowX = this.screenPos[0];
        int prevShadowY = this.screenPos[1] + this.fishOffset;
        int angle = lineLength;
        // The rod segment length scales with rod level: (level+1)/5 blends minSpeed to maxSpeed,
        // so level 4 gives the full 5.0.
        final int t = (int) (((long) (hookStrengthFor() + 1 < 0 ? -(-(hookStrengthFor() + 1) << 16) : hookStrengthFor() + 1 << 16) << 16) / 327680L);
        final int segLen = minSpeed + (((maxSpeed - minSpeed ^ t) & 0x8000000) != 0 ? -(int) ((long) (-maxSpeed - minSpeed) * t >> 16)
                : (int) ((long) (maxSpeed - minSpeed) * t >> 16));
        // The rod is drawn as five segments. Each one turns by rodBend from the previous angle,
        // starting at lineLength, which is used as the base angle. The last segment's end is the
        // rod tip.
        for (int seg = 0; seg < 5; seg++) {
            // Each segment's y and z step come from the sine and the phase-shifted sine of the
            // current angle, times the segment length.
            final int dy = ((FixedPoint.sinLut(angle) ^ segLen) & 0x8000000) != 0 ? -(int) ((long) -FixedPoint.sinLut(angle) * segLen >> 16)
                    : (int) ((long) FixedPoint.sinLut(angle) * segLen >> 16);
            final int dz = ((FixedPoint.sinLut(angle + 4194304) ^ segLen) & 0x8000000) != 0 ? -(int) ((long) -FixedPoint.sinLut(angle + 4194304) * segLen >> 16)
                    : (int) ((long) FixedPoint.sinLut(angle + 4194304) * segLen >> 16);
            world[1] -= dy;
            world[2] -= dz;
            computeCameraPos(this.screenPos, world);
            graphics.setColor(3880972);
            final int x = this.screenPos[0];
            final int y = this.screenPos[1] + this.fishOffset;
            // The shadow point lies 0.7 below the rod point.
            world[2] -= lineDrop;
            computeCameraPos(this.screenPos, world);
            world[2] += lineDrop;
            final int shadowX = this.screenPos[0];
            final int shadowY = this.screenPos[1] + this.fishOffset;
            if (seg < 4) {
                // The first segment is five lines wide in the rod level's colour with a different
                // centre line. Middle segments are three wide. The last segment's three lines meet
                // at the tip.
                if (seg == 0) {
                    graphics.setColor(9613474);
                    graphics.drawLine(prevShadowX, prevShadowY, shadowX, shadowY);
                    final int midX = shadowX + x >> 1;
                    final int midY = shadowY + y >> 1;
                    // The knot circle takes the larger screen span between the rod and shadow
                    // points, capped at scaledX(5).
                    final int span = Math.abs(shadowX - x) > Math.abs(shadowY - y) ? Math.abs(shadowX - x) : Math.abs(shadowY - y);
                    final int knot = span < maxKnot ? span : maxKnot;
                    graphics.drawArc(midX - (knot >> 1), midY - (knot >> 1) + 0, knot, knot, 0, 360);
                    graphics.setColor(lineColors[hookStrengthFor()]);
                    graphics.drawLine(prevX - 2, prevY, x - 2, y);
                    graphics.setColor(lineColors[hookStrengthFor()]);
                    graphics.drawLine(prevX - 1, prevY, x - 1, y);
                    graphics.setColor(4210752);
                    graphics.drawLine(prevX, prevY, x, y);
                    graphics.setColor(lineColors[hookStrengthFor()]);
                    graphics.drawLine(prevX + 1, prevY, x + 1, y);
                    graphics.setColor(lineColors[hookStrengthFor()]);
                    graphics.drawLine(prevX + 2, prevY, x + 2, y);
                    firstX = x;
                    firstY = y;
                } else {
                    graphics.setColor(9613474);
                    graphics.drawLine(prevShadowX, prevShadowY, shadowX, shadowY);
                    final int midX = shadowX + x >> 1;
                    final int midY = shadowY + y >> 1;
                    final int span = Math.abs(shadowX - x) > Math.abs(shadowY - y) ? Math.abs(shadowX - x) : Math.abs(shadowY - y);
                    final int knot = span < maxKnot ? span : maxKnot;
                    graphics.drawArc(midX - (knot >> 1), midY - (knot >> 1) + 0, knot, knot, 0, 360);
                    graphics.setColor(7020043);
                    graphics.drawLine(prevX - 1, prevY, x - 1, y);
                    graphics.setColor(7818820);
                    graphics.drawLine(prevX, prevY, x, y);
                    graphics.setColor(7020043);
                    graphics.drawLine(prevX + 1, prevY, x + 1, y);
                }
            } else {
                graphics.setColor(9613474);
                graphics.drawLine(prevShadowX, prevShadowY, x, y);
                graphics.setColor(7020043);
                graphics.drawLine(prevX - 1, prevY, x, y);
                graphics.setColor(7818820);
                graphics.drawLine(prevX, prevY, x, y);
                graphics.setColor(7020043);
                graphics.drawLine(prevX + 1, prevY, x, y);
                tipX = x;
                tipY = y;
            }
            prevX = x;
            prevY = y;
            prevShadowX = shadowX;
            prevShadowY = shadowY;
            angle += this.rodBend;
        }
        this.rodTipX = prevX;
        this.rodTipY = prevY;
        int reelY = BaseScreen.displayHeight - (reelIcon.getRectHeight(0) + marginY);
        // Touch areas for the rod and the left/right halves of the screen are created only in the
        // idle and retrieve states. The rod area is widened to at least 60 pixels so it is easy to
        // hit.
        if (HitArea.slots != null && (stateMachine.state == 5 || stateMachine.state == 1)) {
            final int width = Math.abs(firstX - tipX);
            final int left = Math.min(firstX, tipX);
            if (stateMachine.hookedIndex != -1) {
                final int height = firstY - tipY;
                int pad = 0;
                if (width < 60) {
                    // For example, a rod 40 pixels wide gets 10 pixels of padding on each side.
                    pad = 60 - width >> 1;
                }
                HitArea.slots[1] = new HitArea(left - pad, tipY, width + (pad << 1), height);
            }
            final int mid = left + (width >> 1);
            reelY = BaseScreen.displayHeight - (reelIcon.getRectHeight(0) + marginY);
            if (stateMachine.hookedIndex == -1) {
                if (HitArea.slots[2] == null) {
                    // The side slots split the screen at the rod's middle x and stop above the
                    // reel row. They are created only when empty, so updateRod clears them to have
                    // them rebuilt.
                    HitArea.slots[2] = new HitArea(0, 0, mid, reelY);
                }
                if (HitArea.slots[3] == null) {
                    HitArea.slots[3] = new HitArea(mid, 0, screenW - mid, reelY);
                }
            }
        }
        final int reelX = BaseScreen.displayWidth - (reelIcon.getRectWidth(0) + marginX);
        // The reel slot is made once per slot array in states 5 and 6.
        if (HitArea.slots != null && (stateMachine.state == 5 || stateMachine.state == 6) && HitArea.slots[0] == null) {
            System.out.println("reel");
            HitArea.slots[0] = new HitArea(reelX, reelY, reelIcon.getRectWidth(0), reelIcon.getRectHeight(0));
        }
        reelIcon.drawImage(graphics, reelFrame, reelX, reelY);
    }

    public final String formatElapsed() {
        final StringBuffer sb = new StringBuffer("");
        // Converts milliseconds left to m:ss. For example, 75000 gives 1:15.
        final int seconds = GameLogic.timeLeft / 1000 % 60;
        final int minutes = GameLogic.timeLeft / 1000 / 60;
        sb.append(minutes + ":");
        if (seconds < 10) {
            sb.append("0" + seconds);
        }
        else {
            sb.append(seconds);
        }
        return "" + sb;
    }

    /**
     * Draws the clock as m:ss at the top left. Mode 2 shows no clock.
     */
    public final void drawTimer(final Graphics graphics) {
        if (GameSettings.gameMode == 2) {
            return;
        }
        final StringBuffer sb = new StringBuffer("");
        final int seconds = GameLogic.timeLeft / 1000 % 60;
        final int minutes = GameLogic.timeLeft / 1000 / 60;
        sb.append(minutes + ":");
        if (seconds < 10) {
            sb.append("0" + seconds);
        }
        else {
            sb.append(seconds);
        }
        boolean visible = true;
        // In tournament mode the timer blinks with a warning during the last 30 seconds.
        if (GameSettings.gameMode == 1 && GameLogic.timeLeft < 30000 && GameLogic.timeLeft > 0) {
            sb.append(" - " + MultiLingual.get(159) + "");
            visible = GameLogic.pulseOn;
        }
        final int marginX = GameLogic.marginX;
        final int y = ScreenStack.fontSmall.getFontHeight() + GameLogic.marginY;
        if (visible) {
            ScreenStack.fontSmall.drawText(graphics, "" + sb, marginX, y, GameLogic.textClip);
        }
    }

    /**
     * Draws the line from the rod tip to the lure. It is a straight line while a fish is active
     * and a simulated slack line otherwise. States 0, 1, 2, 10 and 11 draw no line.
     */
    public final void drawFishingLine(final Graphics graphics) {
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }
        if (stateMachine.state != 0 && stateMachine.state != 1 && stateMachine.state != 2 && stateMachine.state != 10 && stateMachine.state != 11) {
            computeCameraPos(this.screenPos, lureTarget);
            // In landing and catch display the lure moves with the boat bob.
            if (stateMachine.state == 8 || stateMachine.state == 7) {
                this.screenPos[1] += this.fishOffset;
            }
            final int dt = Application.fp_deltatime;
            final int lureX = this.screenPos[0] - 0;
            int lureY = this.screenPos[1];
            if (stateMachine.isActiveState()) {
                graphics.setColor(9613474);
                graphics.drawLine(this.rodTipX, this.rodTipY, lureX, lureY);
                return;
            }
            // Downward pull on each line point: 10.0 pixels per second, times dt.
            final int gravity = ((0xa0000 ^ dt) & 0x8000000) != 0 ? -(int) (-655360L * dt >> 16) : (int) (655360L * dt >> 16);
            // On the first frame after a reset, the trail points are spread vertically from the
            // rod tip with shrinking gaps (-10, -9, ...) and zero velocity, so the first physics
            // step has no huge stretch.
            if (this.trailReset) {
                // For example, the ten starting y values are 50, 40, 31, 23, 16, 10, 5, 1, -2 and
                // -4.
                this.trailReset = false;
                int pointY = 50;
                int step = -10;
                for (int i = 0; i < trailLength; i++) {
                    trailX[i] = this.rodTipX < 0 ? -(-this.rodTipX << 16) : this.rodTipX << 16;
                    trailY[i] = pointY < 0 ? -(-pointY << 16) : pointY << 16;
                    trailVel[i] = 0;
                    pointY += step;
                    step++;
                }
            }
            // The first point is pinned to the rod tip every frame.
            trailX[0] = this.rodTipX < 0 ? -(-this.rodTipX << 16) : this.rodTipX << 16;
            trailY[0] = this.rodTipY < 0 ? -(-this.rodTipY << 16) : this.rodTipY << 16;
            // The simulation is frozen while a menu is open, but the line is still drawn.
            if (!isActive()) {
                if (!stateMachine.isEndState()) {
                    trailX[trailLength - 1] = lureX + lureOffX < 0 ? -(-(lureX + lureOffX) << 16) : lureX + lureOffX << 16;
                    trailY[trailLength - 1] = lureY + lureOffY < 0 ? -(-(lureY + lureOffY) << 16) : lureY + lureOffY << 16;
                }
                // While a fish is being fought, the slack segment length shrinks by one pixel per
                // frame down to 1, so the line pulls taut.
                if (stateMachine.isActiveState() && trailMinDist > 65536) {
                    trailMinDist -= 65536;
                }
                for (int i = 1; i < trailLength; i++) {
                    final int fall = ((trailVel[i] ^ dt) & 0x8000000) != 0 ? -(int) ((long) -trailVel[i] * dt >> 16)
                            : (int) ((long) trailVel[i] * dt >> 16);
                    // The last trail point is pinned to the lure, so gravity moves it only after
                    // the round has ended.
                    if (stateMachine.isEndState() || i != trailLength - 1) {
                        trailY[i] += fall;
                    }
                    trailVel[i] += gravity;
                    final int dx = trailX[i] - trailX[i - 1];
                    final int dy = trailY[i] - trailY[i - 1];
                    final int dist;
                    // Each point pair is a distance constraint. When a segment is longer than
                    // trailMinDist, both ends are pulled together by the excess fraction times the
                    // stiffness. The rod end (index 0) and the lure end are never pushed here.
                    if ((dist = FixedPoint.sqrt_bits((((dx ^ dx) & 0x8000000) != 0 ? -(int) ((long) -dx * dx >> 16)
                            : (int) ((long) dx * dx >> 16)) + (((dy ^ dy) & 0x8000000) != 0
                            ? -(int) ((long) -dy * dy >> 16) : (int) ((long) dy * dy >> 16)))) > trailMinDist) {
                        // The excess is computed as a fraction of the current length, so the
                        // correction stays proportional. For example, a segment at twice the
                        // minimum length gives an excess of 0.5.
                        final int excess = (int) (((long) (dist - trailMinDist) << 16) / dist);
                        int stiffness = FixedPoint.stringToFP("0.6");
                        // A fight or dragging makes the line stiffer, 0.8 instead of 0.6.
                        if (stateMachine.isActiveState() || this.dragging) {
                            stiffness = FixedPoint.stringToFP("0.8");
                        }
                        // After the round has ended, only the child point is pulled, at half
                        // strength, so the line droops freely from the rod.
                        if (!stateMachine.isEndState()) {
                            // The child point moves toward its parent, except the last point,
                            // which stays on the lure.
                            if (i != trailLength - 1) {
                                trailX[i] -= (((((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                                        : (int) ((long) dx * stiffness >> 16)) ^ excess) & 0x8000000) != 0
                                        ? -(int) ((long) -(((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                                        : (int) ((long) dx * stiffness >> 16)) * excess >> 16)
                                        : (int) ((long) (((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                                        : (int) ((long) dx * stiffness >> 16)) * excess >> 16);
                                trailY[i] -= (((((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                                        : (int) ((long) dy * stiffness >> 16)) ^ excess) & 0x8000000) != 0
                                        ? -(int) ((long) -(((dy ^ stiffness) & 0x8000000) != 0
                                        ? -(int) ((long) -dy * stiffness >> 16) : (int) ((long) dy * stiffness >> 16)) * excess >> 16)
                                        : (int) ((long) (((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                                        : (int) ((long) dy * stiffness >> 16)) * excess >> 16);
                            }
                            // The parent moves toward the child, except point 0, which stays on
                            // the rod tip.
                            if (i > 1) {
                                trailX[i - 1] += (((((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                                        : (int) ((long) dx * stiffness >> 16)) ^ excess) & 0x8000000) != 0
                                        ? -(int) ((long) -(((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                                        : (int) ((long) dx * stiffness >> 16)) * excess >> 16)
                                        : (int) ((long) (((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16)
                                        : (int) ((long) dx * stiffness >> 16)) * excess >> 16);
                                trailY[i - 1] += (((((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                                        : (int) ((long) dy * stiffness >> 16)) ^ excess) & 0x8000000) != 0
                                        ? -(int) ((long) -(((dy ^ stiffness) & 0x8000000) != 0
                                        ? -(int) ((long) -dy * stiffness >> 16) : (int) ((long) dy * stiffness >> 16)) * excess >> 16)
                                        : (int) ((long) (((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16)
                                        : (int) ((long) dy * stiffness >> 16)) * excess >> 16);
                            }
                        } else {
                            final int half = FixedPoint.stringToFP("0.5");
                            trailX[i] -= (((((dx ^ half) & 0x8000000) != 0 ? -(int) ((long) -dx * half >> 16)
                                    : (int) ((long) dx * half >> 16)) ^ excess) & 0x8000000) != 0
                                    ? -(int) ((long) -(((dx ^ half) & 0x8000000) != 0 ? -(int) ((long) -dx * half >> 16)
                                    : (int) ((long) dx * half >> 16)) * excess >> 16)
                                    : (int) ((long) (((dx ^ half) & 0x8000000) != 0 ? -(int) ((long) -dx * half >> 16)
                                    : (int) ((long) dx * half >> 16)) * excess >> 16);
                            trailY[i] -= (((((dy ^ half) & 0x8000000) != 0 ? -(int) ((long) -dy * half >> 16)
                                    : (int) ((long) dy * half >> 16)) ^ excess) & 0x8000000) != 0
                                    ? -(int) ((long) -(((dy ^ half) & 0x8000000) != 0 ? -(int) ((long) -dy * half >> 16)
                                    : (int) ((long) dy * half >> 16)) * excess >> 16)
                                    : (int) ((long) (((dy ^ half) & 0x8000000) != 0 ? -(int) ((long) -dy * half >> 16)
                                    : (int) ((long) dy * half >> 16)) * excess >> 16);
                        }
                    }
                }
            }
            // No line is drawn while winding up. The lure mark below is still drawn.
            if (stateMachine.state != 3) {
                for (int i = 0; i < trailLength - 1; i++) {
                    // The colour fades along the line from the rod end to the lure end, by i /
                    // trailLength.
                    graphics.setColor(GfxUtils.lerpColour((int) (((long) (i < 0 ? -(-i << 16) : i << 16) << 16)
                            / (trailLength < 0 ? -(-trailLength << 16) : trailLength << 16)), 9613474, 3953483));
                    graphics.drawLine(trailX[i] < 0 ? -(-trailX[i] >> 16) : trailX[i] >> 16,
                            trailY[i] < 0 ? -(-trailY[i] >> 16) : trailY[i] >> 16,
                            trailX[i + 1] < 0 ? -(-trailX[i + 1] >> 16) : trailX[i + 1] >> 16,
                            trailY[i + 1] < 0 ? -(-trailY[i + 1] >> 16) : trailY[i + 1] >> 16);
                }
            }
            // A 2×1 mark at the lure end.
            graphics.setColor(16777215);
            graphics.fillRect(trailX[trailX.length - 1] < 0 ? -(-trailX[trailX.length - 1] >> 16) : trailX[trailX.length - 1] >> 16,
                    trailY[trailX.length - 1] < 0 ? -(-trailY[trailX.length - 1] >> 16) : trailY[trailX.length - 1] >> 16, 2, 1);
            return;
        }
    }

    public final void resetRound() {
        waterFx.killAllEffects();
        // A reset returns the rod to its start position with the line at full length and a fresh
        // trail.
        lineLength = maxDepth;
        this.rodBend = 0;
        lureVelocity[0] = lureVelocity[1] = lureVelocity[2] = 0;
        lureTarget[0] = startPos[0];
        lureTarget[1] = startPos[1];
        lureTarget[2] = startPos[2];
        lurePos[0] = startPos[0];
        lurePos[1] = startPos[1];
        lurePos[2] = startPos[2];
        swingVel = 0;
        // Restores the segment rest length that fights shrink.
        trailMinDist = scaledY(393216);
        this.trailReset = true;
        this.dragging = false;
        BaseScreen.resetKeys();
    }

    /**
     * Draws each fish as a projected quad plus head and tail circles and two fin triangles.
     */
    public final void drawFish(final Graphics graphics) {
        for (int i = 0; i < stateMachine.fishCount; i++) {
            // A fish is skipped when caught (state 3), or when it is the hooked fish and a
            // covering splash is playing.
            if (stateMachine.fishStates[i] != 3 && (!waterFx.fishHeadOn || !waterFx.fishHeadDrawn || stateMachine.hookedIndex != i)) {
                final int shade = stateMachine.fishWobble[i];
                final int deepColor = GfxUtils.lerpColour(shade, 2372412, 1911088);
                final int shallowColor = GfxUtils.lerpColour(shade, 4482163, 2965835);
                // Fish colour blends from the deep to the shallow colour by vertical position
                // between depthTop and depthBottom, clamped to 0..1. The wobble value first shades
                // both ends.
                final int depth = (int) (((long) (stateMachine.fishPositions[i][1] - FishingGame.topBound) << 16) / (FishingGame.bottomBound - FishingGame.topBound));
                graphics.setColor(GfxUtils.lerpColour(depth < 0 ? 0 : depth > 65536 ? 65536 : depth, deepColor, shallowColor));
                final int angle = stateMachine.fishAngles[i];
                final int length = FishingGame.sizeScales[stateMachine.fishSpecies[i]][1];
                final int width = FishingGame.sizeScales[stateMachine.fishSpecies[i]][0];
                final int sinLut = FixedPoint.sinLut(angle);
                final int cos = FixedPoint.sinLut(angle + 4194304);
                // The tail corners swing sideways by half the body width times sin(struggle),
                // which makes the fish appear to flap.
                final int tailSwing = (((width ^ FixedPoint.sinLut(stateMachine.fishStruggle[i])) & 0x8000000) != 0 ? -(int) ((long) -width * FixedPoint.sinLut(stateMachine.fishStruggle[i]) >> 16)
                        : (int) ((long) width * FixedPoint.sinLut(stateMachine.fishStruggle[i]) >> 16)) >> 1;
                for (int corner = 0; corner < 4; corner++) {
                    switch (corner) {
                        // Corners 0 and 1 are the head, length ahead along the heading and a full
                        // width to each side.
                        case 0:
                            this.tmpPoint[0] = (((cos ^ length) & 0x8000000) != 0 ? -(int) ((long) -cos * length >> 16)
                                    : (int) ((long) cos * length >> 16)) + (((sinLut ^ width) & 0x8000000) != 0
                                    ? -(int) ((long) -sinLut * width >> 16) : (int) ((long) sinLut * width >> 16));
                            this.tmpPoint[1] = (((sinLut ^ length) & 0x8000000) != 0 ? -(int) ((long) -sinLut * length >> 16)
                                    : (int) ((long) sinLut * length >> 16)) - (((cos ^ width) & 0x8000000) != 0
                                    ? -(int) ((long) -cos * width >> 16) : (int) ((long) cos * width >> 16));
                            this.tmpPoint[2] = 0;
                            break;
                        case 1:
                            this.tmpPoint[0] = (((cos ^ length) & 0x8000000) != 0 ? -(int) ((long) -cos * length >> 16)
                                    : (int) ((long) cos * length >> 16)) + (((sinLut ^ -width) & 0x8000000) != 0
                                    ? -(int) ((long) -sinLut * -width >> 16) : (int) ((long) sinLut * -width >> 16));
                            this.tmpPoint[1] = (((sinLut ^ length) & 0x8000000) != 0 ? -(int) ((long) -sinLut * length >> 16)
                                    : (int) ((long) sinLut * length >> 16)) - (((cos ^ -width) & 0x8000000) != 0
                                    ? -(int) ((long) -cos * -width >> 16) : (int) ((long) cos * -width >> 16));
                            break;
                        // Corners 2 and 3 are the tail, length behind with half the width, both
                        // shifted by tailSwing.
                        case 2:
                            this.tmpPoint[0] = (((cos ^ -length) & 0x8000000) != 0 ? -(int) ((long) -cos * -length >> 16)
                                    : (int) ((long) cos * -length >> 16)) + (((sinLut ^ tailSwing - (width >> 1)) & 0x8000000) != 0
                                    ? -(int) ((long) -sinLut * (tailSwing - (width >> 1)) >> 16)
                                    : (int) ((long) sinLut * (tailSwing - (width >> 1)) >> 16));
                            this.tmpPoint[1] = (((sinLut ^ -length) & 0x8000000) != 0 ? -(int) ((long) -sinLut * -length >> 16)
                                    : (int) ((long) sinLut * -length >> 16)) - (((cos ^ tailSwing - (width >> 1)) & 0x8000000) != 0
                                    ? -(int) ((long) -cos * (tailSwing - (width >> 1)) >> 16)
                                    : (int) ((long) cos * (tailSwing - (width >> 1)) >> 16));
                            break;
                        case 3:
                            this.tmpPoint[0] = (((cos ^ -length) & 0x8000000) != 0 ? -(int) ((long) -cos * -length >> 16)
                                    : (int) ((long) cos * -length >> 16)) + (((sinLut ^ (width >> 1) + tailSwing) & 0x8000000) != 0
                                    ? -(int) ((long) -sinLut * ((width >> 1) + tailSwing) >> 16)
                                    : (int) ((long) sinLut * ((width >> 1) + tailSwing) >> 16));
                            this.tmpPoint[1] = (((sinLut ^ -length) & 0x8000000) != 0 ? -(int) ((long) -sinLut * -length >> 16)
                                    : (int) ((long) sinLut * -length >> 16)) - (((cos ^ (width >> 1) + tailSwing) & 0x8000000) != 0
                                    ? -(int) ((long) -cos * ((width >> 1) + tailSwing) >> 16)
                                    : (int) ((long) cos * ((width >> 1) + tailSwing) >> 16));
                            break;
                        default:
                            break;
                    }
                    this.offsetTmp[0] = this.tmpPoint[0] + stateMachine.fishPositions[i][0];
                    this.offsetTmp[1] = this.tmpPoint[1] + stateMachine.fishPositions[i][1];
                    this.offsetTmp[2] = this.tmpPoint[2] + stateMachine.fishPositions[i][2];
                    computeCameraPos(this.screenTmp, this.offsetTmp);
                    this.polyPoints[corner][0] = this.screenTmp[0];
                    this.polyPoints[corner][1] = this.screenTmp[1];
                }
                final int[][] p = this.polyPoints;
                // The body quad is drawn as two triangles sharing the 0-2 diagonal. The corners
                // are head-left, head-right, tail-left and tail-right.
                graphics.fillTriangle(p[0][0], p[0][1], p[1][0], p[1][1], p[2][0], p[2][1]);
                graphics.fillTriangle(p[0][0], p[0][1], p[2][0], p[2][1], p[3][0], p[3][1]);
                final int headX = p[0][0] + p[1][0] >> 1;
                final int headY = p[0][1] + p[1][1] >> 1;
                final int tailX = p[2][0] + p[3][0] >> 1;
                final int tailY = p[2][1] + p[3][1] >> 1;
                final int hx = p[0][0] - p[1][0];
                final int hy = p[0][1] - p[1][1];
                // The head circle's diameter is the screen distance between the two head corners.
                final int headRoot = FixedPoint.sqrt_bits((hx * hx < 0 ? -(-(hx * hx) << 16) : hx * hx << 16)
                        + (hy * hy < 0 ? -(-(hy * hy) << 16) : hy * hy << 16));
                final int headSize = headRoot < 0 ? -(-headRoot >> 16) : headRoot >> 16;
                graphics.fillArc(headX - (headSize >> 1), headY - (headSize >> 1), headSize, headSize, 0, 360);
                final int tx = p[2][0] - p[3][0];
                final int ty = p[2][1] - p[3][1];
                final int tailRoot = FixedPoint.sqrt_bits((tx * tx < 0 ? -(-(tx * tx) << 16) : tx * tx << 16)
                        + (ty * ty < 0 ? -(-(ty * ty) << 16) : ty * ty << 16));
                final int tailSize = tailRoot < 0 ? -(-tailRoot >> 16) : tailRoot >> 16;
                graphics.fillArc(tailX - (tailSize >> 1), tailY - (tailSize >> 1), tailSize, tailSize, 0, 360);
                final int ax = p[2][0] - p[0][0];
                final int ay = p[2][1] - p[0][1];
                final int bx = p[3][0] - p[1][0];
                final int by = p[3][1] - p[1][1];
                // The fin tip lies 0.2 of the summed side vectors beyond the tail centre, so the
                // fins point away from the head.
                final int finX = ((ax + bx ^ FixedPoint.stringToFP("0.2")) & 0x8000000) != 0
                        ? -(int) ((long) -(ax + bx) * FixedPoint.stringToFP("0.2") >> 16)
                        : (int) ((long) (ax + bx) * FixedPoint.stringToFP("0.2") >> 16);
                final int finY = ((ay + by ^ FixedPoint.stringToFP("0.2")) & 0x8000000) != 0
                        ? -(int) ((long) -(ay + by) * FixedPoint.stringToFP("0.2") >> 16)
                        : (int) ((long) (ay + by) * FixedPoint.stringToFP("0.2") >> 16);
                final int leftFinX = (ax >> 1) + tailX;
                final int leftFinY = (ay >> 1) + tailY;
                final int rightFinX = (bx >> 1) + tailX;
                final int rightFinY = (by >> 1) + tailY;
                final int tipX = finX + tailX;
                final int tipY = finY + tailY;
                graphics.fillTriangle(leftFinX, leftFinY, tipX, tipY, tailX, tailY);
                graphics.fillTriangle(tipX, tipY, rightFinX, rightFinY, tailX, tailY);
            }
        }
    }

    /**
     * Advances the wind phase by 50 units per second and wraps it to 24 bits so the sine input
     * never overflows.
     */
    public final void updateWindPhase() {
        windPhase += ((FixedPoint.stringToFP("50") ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int) ((long) -FixedPoint.stringToFP("50") * Application.fp_deltatime >> 16)
                : (int) ((long) FixedPoint.stringToFP("50") * Application.fp_deltatime >> 16);
        windPhase &= 0xffffff;
    }

    /**
     * Computes the same rod tip as drawFishingScene without drawing, so the line can be drawn
     * before the rod.
     */
    public final void computeRodTip() {
        // Must use the same segment length and angle steps as drawFishingScene, so changes to one
        // need the same change in the other.
        tmpWorld[0] = lurePos[0];
        tmpWorld[1] = lurePos[1];
        tmpWorld[2] = lurePos[2];
        computeCameraPos(this.screenPos, tmpWorld);
        int tipX = this.screenPos[0];
        int tipY = this.screenPos[1] + this.fishOffset;
        int angle = lineLength;
        final int t = (int) (((long) (hookStrengthFor() + 1 < 0 ? -(-(hookStrengthFor() + 1) << 16) : hookStrengthFor() + 1 << 16) << 16) / 327680L);
        final int segLen = minSpeed + (((maxSpeed - minSpeed ^ t) & 0x8000000) != 0 ? -(int) ((long) (-maxSpeed - minSpeed) * t >> 16)
                : (int) ((long) (maxSpeed - minSpeed) * t >> 16));
        for (int seg = 0; seg < 5; seg++) {
            final int dy = ((FixedPoint.sinLut(angle) ^ segLen) & 0x8000000) != 0 ? -(int) ((long) -FixedPoint.sinLut(angle) * segLen >> 16)
                    : (int) ((long) FixedPoint.sinLut(angle) * segLen >> 16);
            final int dz = ((FixedPoint.sinLut(angle + 4194304) ^ segLen) & 0x8000000) != 0 ? -(int) ((long) -FixedPoint.sinLut(angle + 4194304) * segLen >> 16)
                    : (int) ((long) FixedPoint.sinLut(angle + 4194304) * segLen >> 16);
            tmpWorld[1] -= dy;
            tmpWorld[2] -= dz;
            computeCameraPos(this.screenPos, tmpWorld);
            final int x = this.screenPos[0];
            final int y = this.screenPos[1] + this.fishOffset;
            tipX = x;
            tipY = y;
            angle += this.rodBend;
        }
        this.rodTipX = tipX;
        this.rodTipY = tipY;
    }

    /**
     * Draws the scrolling sky, then the panned water, then the location image on top.
     */
    public final void drawBackground(final Graphics graphics) {
        if (!isActive()) {
            // The sky scrolls 0.2 per frame, not scaled by dt, and stops while a menu is open.
            this.waveOffset += FixedPoint.stringToFP("0.2");
            if (this.waveOffset > ((this.images[0].getWidth() << 1) - 1 < 0 ? -(-((this.images[0].getWidth() << 1) - 1) << 16)
                    : (this.images[0].getWidth() << 1) - 1 << 16)) {
                this.waveOffset = 0;
            }
        }
        // x is in half-pixel units. Tiles are placed at x/2 and stepped by 2w-1, so the sky moves
        // 0.1 pixel per frame and adjacent tiles overlap by half a pixel.
        int x = -this.waveOffset < 0 ? -(-(-this.waveOffset) >> 16) : -this.waveOffset >> 16;
        // The alternate sky image is chosen from the parity of the starting scroll position. When
        // images[1] is missing, images[0] is always used.
        final boolean alternate = (x & 1) != 0 && this.images[1] != null;
        for (; x < BaseScreen.displayWidth << 1; x += (this.images[0].getWidth() << 1) - 1) {
            if (alternate) {
                graphics.drawImage(this.images[1], x / 2, -5, 20);
            } else {
                graphics.drawImage(this.images[0], x / 2, -5, 20);
            }
        }
        // The water is drawn scaledY(32) above the bottom of the location image, which is drawn
        // over it afterwards.
        final int horizonY = 0 + this.images[2].getHeight();
        // The water pans by cameraZoom times its extra width. For example, an image 480 wide on a
        // 240 display moves 120 pixels left at zoom 32768.
        final int waterX = -((((cameraZoom ^ (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                : (int) ((long) cameraZoom * (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16) >> 16)) < 0
                ? -(-(((cameraZoom ^ (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                : (int) ((long) cameraZoom * (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16) >> 16)) >> 16)
                : (((cameraZoom ^ (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                : (int) ((long) cameraZoom * (this.images[3].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[3].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[3].getWidth() - BaseScreen.displayWidth << 16) >> 16)) >> 16);
        final int waterLift = scaledY(32);
        waterFx.DrawWaterWithInOutAnimation(graphics, this.images[3], waterX, horizonY - waterLift, 0, 0, FixedPoint.stringToFP("1.0"), FixedPoint.stringToFP("0.02"), isActive());
        // The location image pans in the same way over its own extra width.
        final int bgX = (((cameraZoom ^ (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                : (int) ((long) cameraZoom * (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16) >> 16)) < 0
                ? -(-(((cameraZoom ^ (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                : (int) ((long) cameraZoom * (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16) >> 16)) >> 16)
                : (((cameraZoom ^ (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                ? -(int) ((long) -cameraZoom * (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                : (int) ((long) cameraZoom * (this.images[2].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[2].getWidth() - BaseScreen.displayWidth) << 16)
                : this.images[2].getWidth() - BaseScreen.displayWidth << 16) >> 16)) >> 16;
        graphics.drawImage(this.images[2], -bgX, 0, 20);
    }

    /**
     * Frames a gauge with 3-pixel black side bars and grey inner lines, and puts frame 0 of the
     * image above and frame 1 below.
     */
    private void drawPanel(final Graphics graphics, final ClipRect rect, final ImageSequence imageLoader) {
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }
        GfxUtils.setColor(graphics, 0);
        graphics.fillRect(rect.x0 - 3, rect.y0, 3, rect.h);
        graphics.fillRect(rect.x0 + rect.w, rect.y0, 3, rect.h);
        GfxUtils.setColor(graphics, 8618883);
        graphics.drawLine(rect.x0 - 2, rect.y0, rect.x0 - 2, rect.y0 + rect.h);
        graphics.drawLine(rect.x0 + rect.w + 1, rect.y0, rect.x0 + rect.w + 1, rect.y0 + rect.h);
        imageLoader.drawImage(graphics, 0, rect.x0 - 3, rect.y0 - imageLoader.getRectHeight(0));
        imageLoader.drawImage(graphics, 1, rect.x0 - 3, rect.y0 + rect.h);
    }

    private void drawGaugeBar(final Graphics graphics, final ImageSequence imageLoader, final int from, final int to, final int value, final boolean warning) {
        // The gauge slides in horizontally: FishingGame.gaugeSlide interpolates between the
        // off-screen and resting x.
        this.barRect.x0 = (short) FixedPoint.linearInterpolate(FishingGame.transitionAlpha, from, to);
        // The width is the image width minus the two 3-pixel side bars drawPanel adds outside the
        // rect.
        this.barRect.w = (short) (imageLoader.getRectWidth(0) - 6);
        this.drawPanel(graphics, this.barRect, imageLoader);
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }
        // Converts a 0..65536 gauge value into a count of filled segments out of ten, after
        // rounding through scaleBy. The count is clamped to 0..10.
        final int level = this.scaleBy(value, 10);
        // The 64 makes up for truncation in scaleBy's division. For example, a value of 0.26 gives
        // level 19660, and 10 × 19660 = 196600 falls just short of 3.0; adding 64 lifts it to 3
        // segments.
        final int scaled = level * 10 + 64;
        final int filled = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        final int segments = filled < 0 ? 0 : filled > 10 ? 10 : filled;
        for (int seg = 0; seg < 10; seg++) {
            // Colour ramp position for each of the ten segments, seg/9, so the top segment reaches
            // the end colour (65536).
            final int t = (int) (((long) (seg < 0 ? -(-seg << 16) : seg << 16) << 16) / 589824L);
            int edgeColor;
            int fillColor;
            // Filled segments use the warning or normal ramp. Empty segments use fixed colours.
            if (seg < segments) {
                if (warning) {
                    edgeColor = GfxUtils.lerpColour(t, 1052688, 4210752);
                } else {
                    edgeColor = GfxUtils.lerpColour(t, 707, 49980);
                }
                if (warning) {
                    if (t < 32768) {
                        fillColor = GfxUtils.lerpColour(t * 2, 16776960, 16744448);
                    } else {
                        fillColor = GfxUtils.lerpColour(t * 2 - 65536, 16744448, 16711680);
                    }
                } else if (t < 32768) {
                    fillColor = GfxUtils.lerpColour(t * 2, 4337151, 3014653);
                } else {
                    fillColor = GfxUtils.lerpColour(t * 2 - 65536, 3014653, 3014504);
                }
            } else {
                fillColor = 4144959;
                edgeColor = 2039583;
            }
            GfxUtils.setColor(graphics, edgeColor);
            // Segment 0 is drawn in the bottom row, so the bar fills upward.
            graphics.drawRect(this.barRect.x0, this.barRect.y0 + (10 - seg - 1) * this.segmentHeight, this.barRect.w - 1, this.segmentHeight);
            GfxUtils.setColor(graphics, fillColor);
            graphics.fillRect(this.barRect.x0 + 1, this.barRect.y0 + (10 - seg - 1) * this.segmentHeight + 1, this.barRect.w - 2, this.segmentHeight - 1);
        }
    }

    /**
     * Draws the cast power gauge from pullProgress. from equals to, so it does not slide.
     */
    public final void drawTopLabel(final Graphics graphics) {
        final int left = marginX;
        final int gaugeX = left + (gaugeIcon.getRectWidth(0) - gaugeEnergy.getRectWidth(0)) / 2;
        this.drawGaugeBar(graphics, gaugeEnergy, gaugeX + 3, gaugeX + 3, this.pullProgress, false);
    }

    /**
     * Draws the fight HUD: the struggle gauge on the left slides in from the left, the tension
     * gauge on the right slides in from beyond the right edge and uses warning colours, and an
     * arrow shows the fish's swim direction.
     */
    public final void drawBottomHud(final Graphics graphics) {
        final int leftX = marginX;
        final int iconY = this.barRect.y0 - gaugeIcon.getRectHeight(0) - 6 - scaledY(10);
        gaugeIcon.drawImage(graphics, 0, leftX, iconY);
        final int energyX = leftX + (gaugeIcon.getRectWidth(0) - gaugeEnergy.getRectWidth(0)) / 2;
        this.drawGaugeBar(graphics, gaugeEnergy, -scaledX(20), energyX + 3, stateMachine.fishStruggle[stateMachine.hookedIndex], false);
        final int rightX = screenW - marginX - gaugeIcon.getRectWidth(1);
        gaugeIcon.drawImage(graphics, 1, rightX, iconY);
        final int tensionX = rightX + (gaugeIcon.getRectWidth(1) - gaugeTension.getRectWidth(0)) / 2;
        final int tension = stateMachine.lineTension;
        this.drawGaugeBar(graphics, gaugeTension, screenW + scaledX(20), tensionX + 3, tension, true);
        int boatHeight = 0;
        if (this.images[4] != null) {
            boatHeight = this.images[4].getHeight();
        }
        if (stateMachine.fishStruggle[stateMachine.hookedIndex] > 0) {
            // The arrow frame is the whole part of reelPhase, clamped to the frames available.
            final int phase = stateMachine.reelPhase < 0 ? -(-stateMachine.reelPhase >> 16) : stateMachine.reelPhase >> 16;
            final int frame = phase < 0 ? 0 : phase > downArrow.numFrames - 1 ? downArrow.numFrames - 1 : phase;
            if (stateMachine.swimMode == 0) {
                downArrow.drawImage(graphics, frame, (screenW >> 1) - (downArrow.getRectWidth(0) >> 1), screenH - (boatHeight + downArrow.getRectHeight(0)));
                // The touch area is created once and kept until the slot array is replaced. The
                // early returns leave the other arrow slots as they are.
                if (HitArea.slots[4] == null) {
                    HitArea.slots[4] = new HitArea((screenW >> 1) - downArrow.getRectWidth(0), screenH - (boatHeight + downArrow.getRectHeight(0) + (downArrow.getRectHeight(0) >> 1)), downArrow.getRectWidth(0) << 1,
                            downArrow.getRectHeight(0) << 1);
                    return;
                }
            } else if (stateMachine.swimMode == 1) {
                rightArrow.drawImage(graphics, frame, (screenW >> 1) - (rightArrow.getRectWidth(0) >> 1) + rightArrow.getRectWidth(0), screenH - (boatHeight + (rightArrow.getRectHeight(0) << 1)));
                if (HitArea.slots[3] == null) {
                    HitArea.slots[3] = new HitArea(screenW >> 1, screenH - (boatHeight + (rightArrow.getRectHeight(0) << 1) + (rightArrow.getRectHeight(0) >> 1)), rightArrow.getRectWidth(0) << 1, rightArrow.getRectHeight(0) << 1);
                    return;
                }
            } else if (stateMachine.swimMode == 2) {
                leftArrow.drawImage(graphics, frame, (screenW >> 1) - (leftArrow.getRectWidth(0) >> 1) - leftArrow.getRectWidth(0), screenH - (boatHeight + (leftArrow.getRectHeight(0) << 1)));
                if (HitArea.slots[2] == null) {
                    HitArea.slots[2] = new HitArea((screenW >> 1) - (leftArrow.getRectWidth(0) << 1), screenH - (boatHeight + (leftArrow.getRectHeight(0) << 1) + (leftArrow.getRectHeight(0) >> 1)),
                            rightArrow.getRectWidth(0) << 1, rightArrow.getRectHeight(0) << 1);
                }
            }
        }
    }

    public final void drawState(final Graphics graphics) {
        // The power gauge shows while a cast is being charged or is in flight.
        if (this.reelStarted) {
            this.drawTopLabel(graphics);
        }
        boolean hideText = false;
        if (menuMode == 3 || menuMode == 4) {
            hideText = true;
        }
        if (isActive()) {
            hideText = true;
        }
        switch (stateMachine.state) {
            case 0:
            case 9:
            case 11:
            case 12:
                if (!hideText) {
                    hudPanel.paint(graphics);
                    this.drawHud(graphics, blinkOn);
                }
                break;
            case 1:
            case 2:
                if (!hideText) {
                    hudPanel.paint(graphics);
                }
                break;
            case 5:
                if (stateMachine.isReeling() && !hideText) {
                    drawCentered(graphics, fontGame, "" + MultiLingual.get(150) + "", scaledY(60));
                }
                break;
            case 6: {
                final int y = scaledY(60);
                boolean showHint = !hideText;
                if (!hideText) {
                    // Above 0.75 tension a warning replaces the hint text, and its second part
                    // blinks.
                    if (stateMachine.lineTension > FixedPoint.stringToFP("0.75")) {
                        drawCentered(graphics, fontGame, "" + MultiLingual.get(149) + "", y);
                        drawCentered(graphics, fontGame, "" + MultiLingual.get(149) + "", y);
                        if (blinkOn) {
                            drawCentered(graphics, fontSmall, "" + MultiLingual.get(157) + "", y + scaledY(32));
                            drawCentered(graphics, fontSmall, "" + MultiLingual.get(158) + "", y + scaledY(32) + fontSmall.getFontHeight());
                        }
                        showHint = false;
                    } else if (stateMachine.elapsed < 262144 && blinkOn) {
                        drawCentered(graphics, fontGame, "" + MultiLingual.get(200) + "", y);
                    }
                    if (showHint) {
                        drawCentered(graphics, fontSmall, "" + MultiLingual.get(203) + "", y + scaledY(32));
                        drawCentered(graphics, fontSmall, "" + MultiLingual.get(204) + "", y + scaledY(32) + fontSmall.getFontHeight());
                    }
                }
                this.drawBottomHud(graphics);
                break;
            }
            case 8:
            case 13:
                if (!hideText) {
                    hudPanel.paint(graphics);
                    this.drawHud(graphics, blinkOn);
                }
                break;
            case 10:
                if (!hideText) {
                    hudPanel.paint(graphics);
                    if (GameSettings.gameMode == 0 && roundDone) {
                        fishPanels[0].paint(graphics);
                        fishPanels[1].paint(graphics);
                    }
                    this.drawHud(graphics, blinkOn);
                }
                break;
            default:
                break;
        }
        this.drawMessage(graphics);
        this.drawTimer(graphics);
        this.drawScore(graphics);
        // With no menu open, the pause icon and its touch area appear in every in-game state. In
        // state 1 the game icon at the bottom left also appears.
        if (!isActive()) {
            if (this.isInGameState()) {
                final int menuX = screenW - pauseMenuIcon.getRectWidth(0) - (marginX << 1);
                int menuY;
                // Quick mode has one text row above the icon. Other modes have two, for the clock
                // and the rank.
                if (GameSettings.gameMode == 0) {
                    menuY = (marginY << 1) + fontSmall.getFontHeight();
                } else {
                    menuY = (marginY << 2) + (fontSmall.getFontHeight() << 1);
                }
                if (HitArea.panels[1] == null) {
                    HitArea.panels[1] = new HitArea(menuX - marginX, menuY - marginY, pauseMenuIcon.getRectWidth(0) + (marginX << 1), pauseMenuIcon.getRectHeight(0) + (marginY << 1));
                }
                pauseMenuIcon.drawImage(graphics, 0, menuX, menuY);
                if (stateMachine.state == 1) {
                    final int iconX = marginX;
                    final int iconY = screenH - iconGame.getRectHeight(0) - marginY;
                    iconGame.drawImage(graphics, 0, iconX, iconY);
                    if (HitArea.panels[0] == null) {
                        HitArea.panels[0] = new HitArea(iconX - marginX, iconY - marginY, iconGame.getRectWidth(0) + (marginX << 1), iconGame.getRectHeight(0) + (marginY << 1));
                    }
                }
                return;
            }
        } else {
            if (menuMode == 2) {
                if (HitArea.slots == null) {
                    // One slot per icon frame, created only when the array is missing.
                    HitArea.slots = new HitArea[iconGame.numFrames];
                }
                // The menu icons slide up from the bottom row to their stacked positions as
                // scrollProgress goes from 0 to 16384. Touch areas are created only after the
                // slide finishes, so taps on moving icons are not recorded.
                for (int i = iconGame.numFrames - 1; i >= 0; i--) {
                    final int x = marginX;
                    final int fromY = screenH - iconGame.getRectHeight(0) - marginY;
                    // For example, with a 30-pixel icon and a 3-pixel margin, icon 0 ends 33
                    // pixels above the bottom and icon 1 ends 66 pixels above it.
                    final int toY = screenH - (iconGame.getRectHeight(0) + marginY) * (i + 1);
                    // Interpolation factor scrollProgress/16384 in 16.16 fixed point.
                    final int y = FixedPoint.linearInterpolate((int) (((long) scrollProgress << 16) / 16384L), fromY, toY);
                    iconGame.drawImage(graphics, i, x, y);
                    if (HitArea.slots[i] == null && scrollProgress >= 16384) {
                        HitArea.slots[i] = new HitArea(x, y, iconGame.getRectWidth(0), iconGame.getRectHeight(0));
                    }
                }
                if (selectedIndex >= 0 && scrollProgress >= 16384) {
                    final int x = marginX;
                    final int y = screenH - (iconGame.getRectHeight(0) + marginY) * (selectedIndex + 1);
                    GfxUtils.setColor(graphics, 268435455);
                    graphics.drawRect(x - 1, y - 1, iconGame.getRectWidth(selectedIndex) + 2, iconGame.getRectHeight(selectedIndex) + 2);
                }
                listPanel.paint(graphics);
                return;
            }
            if (menuMode == 3) {
                this.drawPanelFor(graphics, resultPanel);
                resultPanel.paint(graphics);
                final int bottom = scaledY(12);
                final short iconW = lureIcon.getRectWidth(0);
                final short iconH = lureIcon.getRectHeight(0);
                // Each lure row is the icon height plus 2, stacked upward from the bottom margin.
                final int listHeight = (iconH + 2) * gearCount;
                GfxUtils.drawCrossHatch(graphics, 0, marginX, screenH - (listHeight + bottom), iconW, listHeight);
                if (ImageSequence.clipSet) {
                    graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
                    ImageSequence.clipSet = false;
                }
                if (HitArea.slots == null) {
                    HitArea.slots = new HitArea[gearCount];
                }
                for (int i = 0; i < gearCount; i++) {
                    // Gear icons are listed upward from the bottom margin. Slot i maps to
                    // gearList[i], so taps and key selection share one index.
                    final int x = marginX;
                    final int y = screenH - bottom - (iconH + 2) * (i + 1);
                    if (i == selectedGear) {
                        graphics.setColor(0);
                        graphics.fillRect(x, y, iconW, iconH);
                    }
                    lureIcon.drawImage(graphics, gearList[i], x, y);
                    if (HitArea.slots[i] == null) {
                        HitArea.slots[i] = new HitArea(x, y, lureIcon.getRectWidth(0), lureIcon.getRectHeight(0));
                    }
                    if (i == selectedGear) {
                        graphics.setColor(16777215);
                        graphics.drawRect(x - 1, y - 1, iconW + 2, iconH + 1);
                    }
                }
                final short captionY = (short) BaseScreen.cPointerMenuBarY;
                ((ScreenStack) GameSettings.instance).drawButton(graphics, 1, "" + MultiLingual.get(94) + "", captionY, GameSettings.instance.menuButtonHeight, 0, 2);
                return;
            }
            if (menuMode == 4) {
                this.drawPanelFor(graphics, summaryPanel);
                summaryPanel.paint(graphics);
                final short captionY = (short) BaseScreen.cPointerMenuBarY;
                ((ScreenStack) GameSettings.instance).drawButton(graphics, 1, "" + MultiLingual.get(94) + "", captionY, GameSettings.instance.menuButtonHeight, 0, 2);
            }
        }
    }

    /**
     * Draws a cross-hatched, white-outlined backdrop 8 scaled pixels larger than the panel's
     * laid-out text, kept within the screen.
     */
    public final void drawPanelFor(final Graphics graphics, final TextLayout textPanel) {
        final int x0 = textPanel.rectDocument.x0 + textPanel.clipRect.x0;
        final int y0 = textPanel.rectDocument.y0 + textPanel.clipRect.y0;
        final short innerWidth = textPanel.rectDocument.w;
        final int innerHeight = textPanel.rectDocument.h;
        int left;
        if ((left = x0 - scaledX(8)) < 0) {
            left = 0;
        }
        int top;
        if ((top = y0 - scaledY(8)) < 0) {
            top = 0;
        }
        int width;
        if ((width = innerWidth + scaledX(16)) > screenW) {
            width = screenW;
        }
        int height;
        if ((height = innerHeight + scaledY(16)) > screenH) {
            height = screenH;
        }
        GfxUtils.drawCrossHatch(graphics, 0, left, top, width, height);
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }
        graphics.setColor(16777215);
        graphics.drawRect(left, top, width, height);
    }

    /**
     * Layers are drawn back to front: background, fish, slack line, effects layer 0, boat, rod,
     * effects layer 1, then either the menu overlay or the state HUD.
     */
    public final void paint(final Graphics graphics) {
        this.drawBackground(graphics);
        this.drawFish(graphics);
        final int amplitude = BaseScreen.getScaledY(10);
        // The boat bob is sin(windPhase) times the scaled amplitude, truncated to whole pixels
        // toward zero. It also sets fishOffset, so the rod and line move with the deck.
        final int bob = (((FixedPoint.sinLut(windPhase) ^ (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16)) & 0x8000000) != 0
                ? -(int) ((long) -FixedPoint.sinLut(windPhase) * (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16) >> 16)
                : (int) ((long) FixedPoint.sinLut(windPhase) * (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16) >> 16)) < 0
                ? -(-(((FixedPoint.sinLut(windPhase) ^ (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16)) & 0x8000000) != 0
                ? -(int) ((long) -FixedPoint.sinLut(windPhase) * (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16) >> 16)
                : (int) ((long) FixedPoint.sinLut(windPhase) * (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16) >> 16)) >> 16)
                : (((FixedPoint.sinLut(windPhase) ^ (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16)) & 0x8000000) != 0
                ? -(int) ((long) -FixedPoint.sinLut(windPhase) * (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16) >> 16)
                : (int) ((long) FixedPoint.sinLut(windPhase) * (amplitude < 0 ? -(-amplitude << 16) : amplitude << 16) >> 16)) >> 16;
        this.fishOffset = bob;
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
            ImageSequence.clipSet = false;
        }
        // The rod tip is computed first because the line is drawn before the rod.
        if (!isActive()) {
            this.computeRodTip();
            this.drawFishingLine(graphics);
        }
        waterFx.drawEffects(graphics, 0);
        if (this.images[4] != null) {
            // The boat pans with the camera over its extra width, like the other layers.
            final int boatX = (((cameraZoom ^ (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                    ? -(int) ((long) -cameraZoom * (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                    : (int) ((long) cameraZoom * (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16) >> 16)) < 0
                    ? -(-(((cameraZoom ^ (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                    ? -(int) ((long) -cameraZoom * (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                    : (int) ((long) cameraZoom * (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16) >> 16)) >> 16)
                    : (((cameraZoom ^ (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16)) & 0x8000000) != 0
                    ? -(int) ((long) -cameraZoom * (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16) >> 16)
                    : (int) ((long) cameraZoom * (this.images[4].getWidth() - BaseScreen.displayWidth < 0 ? -(-(this.images[4].getWidth() - BaseScreen.displayWidth) << 16)
                    : this.images[4].getWidth() - BaseScreen.displayWidth << 16) >> 16)) >> 16;
            // The boat image pans with the camera zoom like the other layers, and sits amplitude
            // pixels low so the bob's negative half never shows a gap at the bottom.
            graphics.drawImage(this.images[4], -boatX, amplitude + (BaseScreen.displayHeight - this.images[4].getHeight()) + bob, 20);
        } else {
            // Without a boat image, two flat rectangles stand in as the deck at the same bobbing
            // height.
            if (ImageSequence.clipSet) {
                graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
                ImageSequence.clipSet = false;
            }
            graphics.setColor(11842997);
            final int deckHeight = BaseScreen.getScaledY(48);
            final int deckY = amplitude + (BaseScreen.displayHeight - deckHeight) + bob;
            graphics.fillRect(0, deckY, BaseScreen.displayWidth, BaseScreen.displayHeight - deckY);
            graphics.setColor(15132647);
            graphics.fillRect(0, deckY + 4, BaseScreen.displayWidth, BaseScreen.displayHeight - deckY);
        }
        if (!isActive()) {
            if (stateMachine.state != 0 && stateMachine.state != 11 && stateMachine.state != 10) {
                this.drawFishingScene(graphics);
            }
            waterFx.drawEffects(graphics, 1);
        }
        // The menu overlay returns before drawState, so the game HUD is hidden under it.
        if (menuMode == 1) {
            if (ImageSequence.clipSet) {
                graphics.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
                ImageSequence.clipSet = false;
            }
            final short rowHeight = GameSettings.gfxButtonIcons.getRectHeight(0);
            final int captionY = screenH - rowHeight;
            if (this.showPauseMenu) {
                this.drawPanelFor(graphics, pausePanel);
                pausePanel.paint(graphics);
                ((ScreenStack) GameSettings.instance).drawButton(graphics, 0, "" + MultiLingual.get(96) + "", captionY, GameSettings.instance.menuButtonHeight, 0, 0);
                ((ScreenStack) GameSettings.instance).drawButton(graphics, 1, "" + MultiLingual.get(97) + "", captionY, GameSettings.instance.menuButtonHeight, 0, 1);
            } else {
                GameSettings.instance.drawMenuItems(graphics, activeMenu);
                activeMenu.paint(graphics);
                ((ScreenStack) GameSettings.instance).drawButton(graphics, 0, "" + MultiLingual.get(95) + "", captionY, GameSettings.instance.menuButtonHeight, 0, 0);
                if (showOptionsHint) {
                    ((ScreenStack) GameSettings.instance).drawButton(graphics, 1, "" + MultiLingual.get(94) + "", captionY, GameSettings.instance.menuButtonHeight, 0, 1);
                }
            }
            return;
        }
        this.drawState(graphics);
    }

    /**
     * Rounds value×scale to the nearest whole 16.16 unit by adding or subtracting half a unit, then
     * divides by scale again. Values below 0.5 round downward, so 0 maps to -1 unit before the caller
     * clamps it.
     */
    public final int scaleBy(final int value, final int scale) {
        int product;
        if ((product = value * scale) < 32768) {
            product -= 32768;
        } else {
            product += 32768;
        }
        return (product < 0 ? -(-product & ~0xffff) : product & ~0xffff) / scale;
    }

    /**
     * Fills the icon-menu panel with a heading and one description for icons 0-3. Any other index
     * shows only the heading.
     */
    public final void drawMenuCounts() {
        GameLogic.listPanel.clearText();
        GameLogic.listPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(5) + ":\n");
        switch (GameLogic.selectedIndex) {
            case 0: {
                GameLogic.listPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(6) + "");
                break;
            }
            case 1: {
                GameLogic.listPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(7) + "");
                break;
            }
            case 2: {
                GameLogic.listPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(8) + "");
                break;
            }
            case 3: {
                GameLogic.listPanel.formatText(GameLogic.fontSmall, "" + MultiLingual.get(9) + "");
                break;
            }
            default: {
                break;
            }
        }
        GameLogic.listPanel.layout();
    }

    /**
     * Handles menu keys before gameplay each frame. Each branch returns once it has acted, so a
     * single key press has one effect.
     */
    public final void handleMenuInput() {
        // Key 32768 in the idle state opens the in-game menu. In mode 0 it hands control to the
        // front end.
        if (stateMachine.state == 1 && menuMode == 0 && keysPressed(32768)) {
            if (GameSettings.gameMode == 0) {
                GameApp.frontEnd.openPlay(false);
                HitArea.slots = null;
                HitArea.panels = new HitArea[2];
                BaseScreen.resetKeys();
                return;
            }
            menuMode = 2;
            selectedIndex = 0;
            scrollProgress = 0;
            this.drawMenuCounts();
            HitArea.slots = null;
            HitArea.panels = new HitArea[2];
            return;
        }
        // Key 65536 in an in-game state opens the main menu overlay. From the options menu it
        // returns to the main menu.
        if (keysPressed(65536) && this.isInGameState()) {
            if (menuMode == 0) {
                this.startFishing();
                HitArea.slots = null;
                HitArea.panels = new HitArea[2];
                return;
            }
            if (menuMode == 1 && showOptionsHint) {
                showOptionsHint = false;
                menuMode = 0;
                this.showPauseMenu = false;
                this.startFishing();
                return;
            }
        }
        // In the pause panel, key 32768 leaves for the front end's main menu and key 65536
        // resumes. Otherwise the active menu handles the keys, and they are then reset so they do
        // not reach the game.
        if (menuMode == 1) {
            if (this.showPauseMenu) {
                if (keysPressed(32768)) {
                    this.showPauseMenu = false;
                    backToMenu();
                    return;
                }
                if (keysPressed(65536)) {
                    menuMode = 0;
                    this.showPauseMenu = false;
                    if (stateMachine.state == 5 || stateMachine.state == 6) {
                        HitArea.slots = new HitArea[5];
                    }
                    HitArea.panels = new HitArea[2];
                    return;
                }
            } else {
                activeMenu.process();
                BaseScreen.resetKeys();
            }
            return;
        }
        if (menuMode == 2) {
            // Keys are ignored until the slide-in has finished.
            if (scrollProgress >= 16384) {
                // Key 1 moves the highlight up the stack and key 8 down it.
                if (keysPressed(1)) {
                    // Menu selection is clamped to the icon range and does not wrap.
                    selectedIndex = iconGame.numFrames - 1 < selectedIndex + 1 ? iconGame.numFrames - 1 : selectedIndex + 1;
                    this.drawMenuCounts();
                    return;
                }
                if (keysPressed(8)) {
                    selectedIndex = 0 > selectedIndex - 1 ? 0 : selectedIndex - 1;
                    this.drawMenuCounts();
                    return;
                }
                if (keysPressed(16) || keysPressed(32768)) {
                    HitArea.slots = null;
                    BaseScreen.resetKeys();
                    // Icon 0 closes the menu, 1 records the competitors and opens the play screen,
                    // 2 shows the catch list and 3 lists the bought lures.
                    switch (selectedIndex) {
                        case 0:
                            menuMode = 0;
                            break;
                        case 1:
                            GameSequence.recordCompetitors(PlayScreen.hoveredBoat);
                            GameApp.frontEnd.openPlay(false);
                            menuMode = 0;
                            return;
                        case 2:
                            menuMode = 4;
                            this.showResults();
                            return;
                        case 3:
                            menuMode = 3;
                            gearCount = 0;
                            selectedGear = 0;
                            // Only bought lures are listed. The equipped one is preselected.
                            for (int i = 0; i < 5; i++) {
                                if (ShopScreen.isLureBought(i)) {
                                    if (getGear(3) == i) {
                                        selectedGear = gearCount;
                                    }
                                    gearList[gearCount++] = i;
                                }
                            }
                            this.showSummary();
                            return;
                        default:
                            break;
                    }
                }
            }
            return;
        }
        if (menuMode == 4) {
            // Back from the catch list returns to the icon menu. The slots are cleared so the icon
            // areas are rebuilt.
            if (keysPressed(65536)) {
                HitArea.slots = null;
                HitArea.panels = new HitArea[2];
                menuMode = 2;
            }
            return;
        }
        if (menuMode == 3) {
            if (keysPressed(65536)) {
                HitArea.slots = null;
                HitArea.panels = new HitArea[2];
                menuMode = 2;
                return;
            }
            if (keysPressed(1)) {
                // The lure selection is clamped to the list and does not wrap.
                selectedGear = gearCount - 1 < selectedGear + 1 ? gearCount - 1 : selectedGear + 1;
                this.showSummary();
                return;
            }
            if (keysPressed(8)) {
                selectedGear = 0 > selectedGear - 1 ? 0 : selectedGear - 1;
                this.showSummary();
                return;
            }
            if (keysPressed(16)) {
                HitArea.slots = null;
                HitArea.panels = new HitArea[2];
                // Choosing the lure already equipped, or choosing outside the idle state, closes
                // nothing and changes nothing.
                if (getGear(3) == gearList[selectedGear]) {
                    return;
                }
                if (stateMachine.state != 1) {
                    return;
                }
                menuMode = 0;
                equipLure(gearList[selectedGear]);
                BaseScreen.resetKeys();
            }
            return;
        }
    }

    /**
     * Saves only when a save slot was chosen, then closes any overlay and pops the front end back
     * to its main menu.
     */
    public static final void backToMenu() {
        if (GameSettings.lastChoice != -1) {
            GameApp.saveAll();
        }
        GameLogic.menuMode = 0;
        ((ScreenStack) GameApp.frontEnd).popScreenUntil(GameSettings.mainMenu, null);
    }

    public static final void onPointerPressed(final int x, final int y) {
        if (activeMenu != null && isActive()) {
            return;
        }
        // Index of the last slot containing the point, or -1.
        int hit = -1;
        // When touch areas overlap, the last one wins.
        if (HitArea.slots != null) {
            for (int i = 0; i < HitArea.slots.length; i++) {
                System.out.println("2-" + i);
                if (HitArea.slots[i] != null && HitArea.slots[i].contains(x, y)) {
                    hit = i;
                    System.out.println("3-" + i);
                }
            }
        }
        switch (stateMachine.state) {
            case 0:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // In any state that shows a message, a tap acts as the fire key.
                BaseScreen.liveInputState |= 0x10;
                HitArea.reset();
                break;
            case 1:
                // In menu modes 2 and 3 the first tap selects an entry and a second tap on the
                // same entry confirms it as fire. With no menu, the side slots act as keys 2 and
                // 4.
                if (hit != -1) {
                    if (menuMode == 2) {
                        if (selectedIndex == hit) {
                            BaseScreen.liveInputState |= 0x10;
                            return;
                        }
                        selectedIndex = hit;
                        GameApp.gameScreen.drawMenuCounts();
                        break;
                    }
                    if (menuMode == 3) {
                        if (selectedGear == hit) {
                            BaseScreen.liveInputState |= 0x10;
                            return;
                        }
                        selectedGear = hit;
                        GameApp.gameScreen.showSummary();
                        break;
                    }
                    if (menuMode == 0) {
                        if (hit == 2) {
                            BaseScreen.liveInputState |= 2;
                            break;
                        }
                        if (hit == 3) {
                            BaseScreen.liveInputState |= 4;
                        }
                    }
                }
                break;
            case 5:
            case 6:
                // Taps on the rod (1) or the arrow (4) count as key 8. The reel slot maps to fire
                // and the side slots map to left/right.
                if (hit != 1 && hit != 4) {
                    if (hit == 0) {
                        BaseScreen.liveInputState |= 0x10;
                        break;
                    }
                    if (hit == 2) {
                        BaseScreen.liveInputState |= 2;
                        break;
                    }
                    if (hit == 3) {
                        BaseScreen.liveInputState |= 4;
                    }
                    break;
                }
                BaseScreen.liveInputState |= 8;
                break;
            default:
                break;
        }
        // The press position and time gate the drag handling that follows.
        pointerPending = true;
        pointerX = x;
        pointerY = y;
        lastPointerTime = System.currentTimeMillis();
    }

    public static final void onPointerDragged(final int x, final int y) {
        if (activeMenu != null && isActive()) {
            return;
        }
        // A drag becomes a direction key only after 200 ms. The dominant axis wins and the
        // opposing keys are cleared.
        if (!pointerPending && System.currentTimeMillis() - lastPointerTime >= 200L) {
            // For example, a drag 30 pixels left and 10 down is horizontal and sets key 2.
            if (Math.abs(pointerX - x) > Math.abs(pointerY - y)) {
                BaseScreen.liveInputState &= ~8;
                BaseScreen.liveInputState &= ~1;
                if (pointerX - x > 0) {
                    BaseScreen.liveInputState |= 2;
                    return;
                }
                BaseScreen.liveInputState |= 4;
                return;
            }
            BaseScreen.liveInputState &= ~2;
            BaseScreen.liveInputState &= ~4;
            if (pointerY - y > 0) {
                BaseScreen.liveInputState |= 1;
                return;
            }
            BaseScreen.liveInputState |= 8;
            return;
        }
        // The first drag event after a press only clears this flag. Directions are applied from
        // the next event, once 200 ms have passed since the press.
        pointerPending = false;
    }

    /**
     * True when the given key bit was held at the last pointer release.
     */
    public static final boolean wasKeyHeldAtRelease(final int keyMask) {
        if ((GameLogic.keysAtRelease & keyMask) != 0) {
            return true;
        }
        return false;
    }

    public static final void onPointerReleased(final int pointerX, final int pointerY) {
        // The position is stored even when an open menu ignores the release.
        GameLogic.pointerX = pointerX;
        GameLogic.pointerY = pointerY;
        if (GameLogic.activeMenu != null && isActive()) {
            return;
        }
        // The held keys are snapshotted on release for wasKeyHeldAtRelease, then cleared.
        GameLogic.keysAtRelease = BaseScreen.liveInputState;
        BaseScreen.resetKeys();
    }
}
