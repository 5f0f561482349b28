/*
 * Runs the fishing game's play screen. The constructor loads images, fonts, camera data and the
 * item and arcade CSV tables, then lays out text boxes and the in-game menus. Each frame,
 * process() picks the music, serves the menu overlay and name entry, and steps a state machine on
 * gameState.state: charging, cast flight, lure in the water, fight, landing, results. It moves the
 * shared static rod anchor, lure bodyPos, velocity, aimX and camera pan. paint() then draws sky
 * and background, fish, line, boat and rod from those values, followed by the HUD or the menu.
 * startNormal or startTimed must run before play so the tables are read into angleIndices and the
 * fish are spawned, and open() reloads the images that close() drops.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gfx.Software3D;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.VecMath;


import java.util.Vector;
import javax.microedition.lcdui.Graphics;

import javax.microedition.lcdui.Image;

public class GameScreen extends ScreenLayout implements ControlHandler {
    /**
     * The shared fish simulation; its state field is the switch value for process, drawGUI,
     * drawFloatAndLine and paint, and targetIndex (-1 when no fish is targeted) indexes its
     * per-fish arrays.
     */
    public static FishSimulation gameState;
    private static ImageSet gamePack;
    public static BitmapFont titleFont;
    public static BitmapFont textFont = null;
    private static ImageSequence barSprite;
    private static ImageSequence pauseMenuIcon;
    private static ImageSequence barFrame;
    private static ImageSequence fishSprite;
    private static ImageSequence reelImage;
    private static ImageSequence bubbleImage;
    private static ImageSequence rightArrow;
    public static ImageSequence downArrow;
    public static ImageSequence reelSprite;
    private static ImageSequence headerSprite;
    private static ImageSequence alertSound;
    private static ImageSequence cpuLowSprite;
    private static ImageSequence cpuHighSprite;
    private static ImageSequence bulletCache;
    /**
     * Main text box for round messages; its flags are set to 3 in the constructor and briefly to 1
     * when the ready text is shown, and drawGUI paints it in most non-fight states.
     */
    public static TextLayout messageBox = new TextLayout();
    private static TextLayout enemyBuffer = new TextLayout();
    /**
     * Two text columns for the score list: drawScoreList writes names into the first and rounded
     * scores into the second.
     */
    private static TextLayout[] bufferPool = new TextLayout[2];
    private static TextLayout bulletBuffer = new TextLayout();
    private static TextLayout infoBox = new TextLayout();
    /**
     * The menu currently shown in the overlay, set by pushScreen; paint draws it and process
     * forwards key handling to it while gameMode is 1.
     */
    public static MenuLayout currentFish = null;
    /**
     * The in-game menu opened by startMenu, with five items added in the constructor;
     * controlExecuted treats its items differently from those of pauseMenu.
     */
    private static MenuLayout cursor = new MenuLayout();
    private static GuiControl fishPool = new GuiControl(false);
    private static GuiControl leftPanel = new GuiControl(true);
    private static GuiControl dialogView = new GuiControl(true);
    private static GuiControl camera = new GuiControl(true);
    private static GuiControl helpView = new GuiControl(true);
    public static MenuLayout pauseMenu = new MenuLayout();
    private static GuiControl backButton = new GuiControl(false);
    private static GuiControl overlayView;
    private static GuiControl cameraTarget;
    /**
     * Overlay mode: 0 plays, 1 shows the menu, 2 the status list, 4 the totals panel. isRunning is
     * true for any non-zero value, and process then returns before gameplay updates.
     */
    public static int gameMode;
    /**
     * Debounce timer for the status list, grown by fp_deltatime up to 16384 (0.25 in 16.16) while
     * an overlay is up; the list only reacts to keys once it reaches that cap.
     */
    private static int lastInput;
    /**
     * Whether the leave confirmation is showing over the menu; process leaves the game on key bit
     * 32768 and clears this on key bit 65536.
     */
    public boolean paused;
    private static int frameCounter;
    private static int stageIndex;
    private static TextLayout listLayer;
    public static TextLayout activeFish;
    public static String playerName;
    public static boolean debugMode;
    private int actionTimer = 0;
    private static short[] tileData;
    private static short[][] mapLayers;
    private static short[] collisionData;
    private static short[] spawnData;
    private static short[] itemData;
    private static short[] scriptData;
    private static short[][] animFrames;
    /**
     * Camera pan tuning read by updateCamera: top speed and acceleration for free aiming, with
     * faster values in the fight (state 6) and slower ones with the lure out (state 5).
     */
    private static int panMaxSpeed;
    private static int hookedPanMaxSpeed;
    private static int lurePanMaxSpeed;
    private static int panAccel;
    private static int hookedPanAccel;
    private static int lurePanAccel;
    /**
     * Half-width of the anchor's pan range; updateCamera clamps anchor[0] to plus or minus this
     * value and process maps the same range to viewPan 0..1.0.
     */
    private static int panRange;
    /**
     * Width of the zone inside panRange where the pan speed is scaled down towards 0.125.
     */
    private static int panEaseWidth;
    private static int boundPadding;
    private static int lurePanRange;
    /**
     * Rate at which anchorPos[0] moves sideways in the fight; friction is the limit it is clamped
     * to.
     */
    private static int accel;
    private static int friction;
    /**
     * Rate per unit delta at which viewPan chases viewPanTarget during the fight.
     */
    private static int bounce;
    private static int minAngle;
    private static int maxAngle;
    /**
     * Lower bound of aimX, the rod's angle; decreaseScroll never goes below it and the landing
     * moves aimX to it.
     */
    private static int groundLevel;
    /**
     * Upper bound of aimX; increaseScroll never exceeds it, and resetState and charging start aimX
     * here.
     */
    private static int groundY;
    private static int lerpLimit;
    /**
     * Value event 6 copies into aimX when a fish strikes; it is set equal to groundLevel at start.
     */
    private static int currentCameraDistance;
    private static int drift;
    private static int minDistance;
    /**
     * Rate at which aimX rises during the cast's flight (state 4), scaled down near groundY by
     * edgeMargin.
     */
    private static int viewAngle;
    private static int scrollOffset;
    /**
     * Camera pan as a 16.16 fraction 0..1.0; 32768 (0.5) centres the wider projected view and the
     * wider background images on the screen.
     */
    private static int viewPan;
    private static int viewPanTarget;
    private int pulseElapsed = 0;
    /**
     * Milliseconds between flips of showHints, the slow blink for help text and hints.
     */
    private int pulsePeriod = 500;
    private static boolean showHints;
    private int flashElapsed = 0;
    /**
     * Milliseconds between flips of fastBlinkOn, the fast blink for the time warning and a low
     * fish count.
     */
    private int flashPeriod = 150;
    private static boolean fastBlinkOn;
    /** The screen's width (the pieces' screenWidth/viewWidth/panelWidth); viewHeight is its height. */
    private static int viewWidth;
    public static int viewHeight;
    private static ClipRect textClip;
    public static WaterEffects layers;
    private int animState = -1;
    /**
     * Milliseconds left in the round; process counts it down in play states and queues state 10
     * once it reaches 0.
     */
    public static int elapsedMillis;
    public static int bestWeight;
    private static int countdownStage;
    public static int score;
    /**
     * Positive once the timed round has something to record; isCursorReady needs it above 0 with
     * no time left, and the cheat sets score to ten times it.
     */
    public static int cursorX;
    public static int blinkPhase;
    /**
     * Set by drawScoreList so the next fire on the results screen leaves the game instead of
     * drawing the list again.
     */
    private static boolean confirmed;
    private int posX;
    private int endAngle;
    private int accelX;
    private int accelY;
    private int jumpPower;
    private int endHeight;
    private int animTick;
    private boolean visible = true;
    /**
     * Stage of the event raised by updateRecruitment: -1 none, then 0, 1, 2; paint moves the game
     * into state 14 once it reaches 3 or more.
     */
    private static int catchStage;
    private static int comboCount;
    /**
     * Milliseconds counted by updateCountdown; after 6000 the stage drops by one and this restarts
     * at 0.
     */
    private static int coinCount;
    /**
     * Progress of the sink sequence that paint drives in state 14, in 16.16 units; sinkStep counts
     * the thresholds passed and speeds up the waves.
     */
    private static int sinkTime;
    private static int sinkStep;
    /**
     * Frame of bubbleImage shown for the current stage; paint steps it up to 1 + catchStage and
     * back down to 0.
     */
    private static int deathCount;
    /**
     * Direction flag for deathCount: 0 while it climbs, 1 while it falls.
     */
    private static int bonusCount;
    /**
     * Frames since deathCount last moved.
     */
    private static int hintTicks;
    /**
     * Key presses counted between calls to updateRecruitment in states 5 and 6.
     */
    private static int hintCount;
    private static int scrollY;
    private static int scrollTarget;
    /** The fin's speed, the sink's time and its steps (050's cursorDelay, messageDuration, maxMessages). */
    private static int boost;
    private static int sinkTarget;
    private static int maxLives;
    /**
     * World start point of the fin sprite; defaultLevels holds these three values and resetTimers
     * copies them into flyerPos.
     */
    private static final int CAMERA_OFFSET_X;
    private static final int CAMERA_OFFSET_Y;
    private static final int CAMERA_OFFSET_Z;
    private static final int[] defaultLevels;
    private static int[] flyerPos;
    private static int[] flyerClipRect;
    /**
     * Rows of the fin sprite hidden from the bottom, from 0 (all shown) to the sprite's height
     * (none shown).
     */
    private static int flyerClip;
    /**
     * Phase of the fin: -1 not started, 0 rising into view, 1 sinking out again.
     */
    private static int flyerPhase;
    private static int flyerAnimTick;
    public static int difficulty;
    private static boolean bossActive;
    private static int[] angleIndices;
    /**
     * Frames left in the boss escape; case 8 of process counts it down from 360.
     */
    private static int fullCircle;
    protected static boolean debugGrid;
    private static int[][] projectionMatrix;
    private static int[][] viewMatrix;
    private static int focalLength;
    private static int farPlane;
    private static int aspectRatio;
    private static int zoom;
    private static int fixedFullCircle;
    /**
     * Index of the camera set up in the constructor; it starts at -1 so the first construction
     * builds the view from camera 0 and later ones skip the block.
     */
    private static int highlightIndex;
    private static int[] eyePosition;
    private static int[] lookTarget;
    /**
     * Scratch output for Software3D.project, in 16.16, reused by every projectPoint call.
     */
    private static int[] projectedPoint;
    /**
     * Background layers: slots 0 and 1 the sky tile, 2 the level picture named after the level, 3
     * the water, 4 the boat front.
     */
    private Image[] backgroundImages = new Image[5];
    /**
     * Two extra frames drawn over the level picture on level 0.
     */
    private Image[] spriteFrames = new Image[2];
    /** Frame of the first lake's blink images, 0 to 10 (apart from the rod bend aimY). */
    private int blinkFrame;
    /**
     * True while the sub-menu opened from the menu is showing; the right soft key label and the
     * return to the main menu depend on it.
     */
    public static boolean awaitingInput;
    /**
     * tensionThreshold and fightThreshold are the y and z the cast's anchorPos settles towards in
     * state 3; both also seed anchorPos.
     */
    private static final int tensionThreshold;
    private static final int fightThreshold;
    /**
     * Set while the player pulls or steers in the fight; drawGUI then shows the charge gauge and
     * the line uses the stiffer setting.
     */
    private boolean dragging;
    private boolean actionHeld;
    /**
     * True once the cast charge has started in state 1; releasing the charge key only casts when
     * it is set.
     */
    private boolean hasBackground;
    /**
     * Cast charge from 0 to 1.0 while charging in state 1; drawBackground uses the same field as
     * the sky's scroll offset when no overlay is up, so the two uses share one value.
     */
    public int backgroundY;
    /**
     * exhaustionThreshold is the cast speed for zero charge; snapThreshold and drawThreshold bound
     * the full-charge speed picked by rod index.
     */
    private static final int exhaustionThreshold;
    private static final int snapThreshold;
    private static final int drawThreshold;
    /**
     * Distance from groundY inside which the flight's aim speed is scaled down.
     */
    private static final int edgeMargin;
    /**
     * Time of the last small ripple; ripples are spawned at most every 350 ms.
     */
    private long startTimeMillis;
    private static boolean isActive;
    protected static int top;
    /**
     * Ticker text drawn at x = statusTimer; drawGUI decrements statusTimer each frame so the text
     * scrolls left.
     */
    private static String statusText;
    private static int statusTimer;
    private static String weightText;
    /**
     * Paint counter of the catch panel in state 8; -1 when not showing.
     */
    public static int animStep;
    /**
     * The rod's angle, passed to FixedPoint.sinLut as the direction of the first rod segment; kept
     * between groundLevel and groundY by the scroll helpers.
     */
    private static int aimX;
    /**
     * Angle added per rod segment, so it sets how far the rod bends; state 6 jitters it by fish
     * type and the landing moves it to endAngle.
     */
    private int aimY;
    /**
     * Screen position of the rod tip, written by updateTailSegments and drawRodBend; the fishing
     * line starts here.
     */
    private int lastTipX;
    private int lastTipY;
    private static int[] angleOffsets;
    /**
     * World position of the rod base; updateCamera pans anchor[0], and the fish's landing jump
     * moves it towards accelX.
     */
    public static int[] anchor;
    /**
     * Pan velocity of anchor[0], raised and lowered by updateCamera's acceleration and zeroed when
     * a bound is hit.
     */
    private static int elapsed;
    /**
     * Vertical wave offset in pixels, set from diag in paint and added to every projected rod and
     * line point so they bob with the boat.
     */
    public int lineTension;
    /**
     * World position of the float or lure, in 16.16; projected to the screen for ripples, splashes
     * and the line's end.
     */
    static int[] bodyPos;
    private static int[] velocity;
    /**
     * Point the cast works towards: state 2 pushes it back and up, state 3 halves its gap to
     * (tensionThreshold, fightThreshold) each frame.
     */
    private static int[] anchorPos;
    /**
     * Set by resetState so drawFloatAndLine lays the line's nodes out again on its next call.
     */
    private boolean needsInit;
    /**
     * The fishing line is a chain of lineNodeCount nodes in 16.16 screen units, each with a
     * vertical speed; lineSegmentLength is the rest length between neighbours.
     */
    private static int lineNodeCount;
    private static int lineSegmentLength;
    private static int[] lineNodeX;
    private static int[] lineNodeY;
    private static int[] lineNodeVelY;
    private static int trailHead;
    private static int trailCount;
    /**
     * Frame of reelSprite, advanced while the action is held; uiAnimPhase counts down the 30 ms
     * between frames.
     */
    private static int trailTimer;
    private static int uiAnimPhase;
    /**
     * Colours for the first rod segment, indexed by the equipped rod, angleIndices[0].
     */
    private static int[] paletteColors;
    /**
     * Columns of the item effects table: rod tension bonus percent, line weight in pounds and reel
     * speed, each indexed by the equipped item.
     */
    private static short[] sinTable;
    private static short[] lineWeightLbs;
    private static short[] rodTable;
    /**
     * Scratch for projectPoint results; each read must follow its own call since every call
     * overwrites it.
     */
    private int[] screenPos;
    /**
     * Colour ends for the fish: near and far shades are blended by bobScale, and level 3 replaces
     * all four in drawFishInWater.
     */
    private static int hueOffsetA;
    private static int hueOffsetB;
    private static int colorBaseA;
    private static int colorBaseB;
    private int[] projectedPos;
    private int[] cornerPos;
    /**
     * The four projected corners of the fish being drawn, reused for each fish.
     */
    private int[][] outlineCorners;
    private int[] cornerOffset;
    private static int diagonalX;
    /**
     * Phase of the wave that bobs the boat, fed to FixedPoint.sinLut in paint.
     */
    private static int diagScaleY;
    private static int[] anchorPoint;
    private int barWidth;
    private int hookScreenY;
    /**
     * Pixel height of one gauge segment, at least 2.
     */
    private final int segmentHeight;
    /**
     * Rectangle of a gauge: drawGauge sets x0 and w per draw, while y0 and h are set once in the
     * constructor for ten segments.
     */
    private final ClipRect bounds;
    private static int marginX;
    private static int marginY;
    /**
     * Width of the boss escape bar and the fill that releases the boss.
     */
    private int fadeLevel;
    /**
     * Fill of the boss escape bar, raised by 2 per left or right press in state 8.
     */
    private static int backdropAlpha;
    private static int maxAlpha;
    private static int alphaStep;
    private static int alphaTimer;
    /**
     * Projected screen position of the fin sprite.
     */
    private int[] hookPos;
    /**
     * Flashing hint line drawn near the top of the screen; null when none.
     */
    public static String hint;
    /**
     * Milliseconds the current hint stays; process counts it down and clears hint when it runs
     * out.
     */
    public static int currentLanguage;
    /**
     * Default hint durations in milliseconds: idleTimeout for event messages, eraseTimer for the
     * slot message.
     */
    private static int idleTimeout;
    private static int eraseTimer;
    /**
     * Name being entered, one character per cell; its length stays fixed since edits only replace
     * characters.
     */
    private static String nameBuffer;
    /**
     * Cursor cell in nameBuffer.
     */
    private static int chunkIndex;
    /**
     * Image behind the name entry; loaded on its first paint and dropped once the name is
     * confirmed.
     */
    private static Image backdrop;

    // Tuning values are parsed into fixed-point numbers
    static {
        new GuiControl(true);
        overlayView = new GuiControl(true);
        cameraTarget = new GuiControl(true);
        gameMode = 0;
        lastInput = 0;
        frameCounter = 0;
        stageIndex = 0;
        listLayer = new TextLayout();
        activeFish = new TextLayout();
        playerName = "";
        debugMode = false;
        tileData = null;
        mapLayers = new short[4][];
        collisionData = null;
        spawnData = null;
        itemData = null;
        scriptData = null;
        animFrames = new short[6][];
        // Each string becomes its 16.16 value, so "30" gives 30 << 16 and "1.5" gives 98304.
        panMaxSpeed = FixedPoint.stringToFP("30");
        hookedPanMaxSpeed = FixedPoint.stringToFP("60");
        lurePanMaxSpeed = FixedPoint.stringToFP("5");
        panAccel = FixedPoint.stringToFP("60");
        hookedPanAccel = FixedPoint.stringToFP("400");
        lurePanAccel = FixedPoint.stringToFP("30");
        panRange = FixedPoint.stringToFP("16.0");
        panEaseWidth = FixedPoint.stringToFP("1.5");
        boundPadding = FixedPoint.stringToFP("7.0");
        lurePanRange = FixedPoint.stringToFP("20.0");
        accel = FixedPoint.stringToFP("25");
        friction = FixedPoint.stringToFP("7.0");
        bounce = FixedPoint.stringToFP("0.5");
        minAngle = FixedPoint.stringToFP("4.0");
        maxAngle = FixedPoint.stringToFP("5.0");
        groundLevel = FixedPoint.stringToFP("140");
        groundY = FixedPoint.stringToFP("185");
        lerpLimit = FixedPoint.stringToFP("160");
        currentCameraDistance = groundLevel;
        drift = FixedPoint.stringToFP("200");
        minDistance = FixedPoint.stringToFP("100");
        viewAngle = FixedPoint.stringToFP("80");
        scrollOffset = FixedPoint.stringToFP("80");
        // 32768 is 0.5, so the view starts centred.
        viewPan = 32768;
        viewPanTarget = 32768;
        showHints = false;
        fastBlinkOn = false;
        bestWeight = 0;
        countdownStage = 0;
        score = 0;
        cursorX = 0;
        blinkPhase = 0;
        catchStage = -1;
        comboCount = 0;
        coinCount = 0;
        sinkTime = 0;
        sinkStep = 0;
        deathCount = 0;
        bonusCount = 0;
        hintTicks = 0;
        hintCount = 0;
        scrollY = 0;
        scrollTarget = 0;
        boost = FixedPoint.stringToFP("8");
        sinkTarget = 3000;
        maxLives = 8;
        CAMERA_OFFSET_X = FixedPoint.stringToFP("-40");
        // The flyer's start y comes from the simulation's offset, so it must be set before this
        // runs.
        CAMERA_OFFSET_Y = FishSimulation.offsetY;
        CAMERA_OFFSET_Z = FixedPoint.stringToFP("0.0");
        defaultLevels = new int[]{CAMERA_OFFSET_X, CAMERA_OFFSET_Y, CAMERA_OFFSET_Z};
        flyerPos = new int[3];
        flyerClipRect = new int[4];
        flyerClip = 0;
        flyerPhase = -1;
        flyerAnimTick = 0;
        difficulty = 0;
        bossActive = false;
        angleIndices = new int[5];
        // The boss escape lasts 360 frames; resetCamera restores this value.
        fullCircle = 360;
        debugGrid = false;
        projectionMatrix = new int[4][4];
        viewMatrix = new int[4][4];
        focalLength = FixedPoint.stringToFP("8.5");
        farPlane = FixedPoint.stringToFP("400.0");
        aspectRatio = FixedPoint.stringToFP("0.75");
        // The viewport's width and the projected view's width (the 006 build's viewWidth and
        // viewAngle): the screen width and 360 scaled pixels.
        zoom = BaseScreen.displayWidth;
        fixedFullCircle = BaseScreen.getScaledX(360);
        // -1 lets the constructor's camera block run on the first construction.
        highlightIndex = -1;
        eyePosition = new int[3];
        lookTarget = new int[3];
        projectedPoint = new int[4];
        int[] delays = {200, 200, 200, 200, 200};
        awaitingInput = false;
        tensionThreshold = FixedPoint.stringToFP("0.0");
        fightThreshold = FixedPoint.stringToFP("15.0");
        exhaustionThreshold = FixedPoint.stringToFP("0.0");
        snapThreshold = FixedPoint.stringToFP("5.5");
        drawThreshold = FixedPoint.stringToFP("8.0");
        edgeMargin = FixedPoint.stringToFP("16");
        isActive = false;
        statusText = "";
        statusTimer = 0;
        weightText = "";
        animStep = -1;
        aimX = groundLevel;
        angleOffsets = new int[]{FixedPoint.stringToFP("0.0"), FixedPoint.stringToFP("-24.0"),
                FixedPoint.stringToFP("0.0")};
        anchor = new int[3];
        elapsed = 0;
        bodyPos = new int[3];
        velocity = new int[3];
        // The cast target starts at the settled point so state 3 has no gap until state 2 moves
        // it.
        anchorPos = new int[]{0, tensionThreshold, fightThreshold};
        // Ten nodes make the line, and drawFloatAndLine pins the first and last.
        lineNodeCount = 10;
        int spacingBits = 393216;
        lineSegmentLength = FixedPoint.sqrt_bits(393216);
        lineNodeX = new int[lineNodeCount];
        lineNodeY = new int[lineNodeCount];
        lineNodeVelY = new int[lineNodeCount];
        trailHead = 0;
        trailCount = 0;
        trailTimer = 0;
        // 30 ms per reel frame.
        uiAnimPhase = 30;
        paletteColors = new int[]{3098, 2115693, 3758651, 11442530, 13193738};
        sinTable = null;
        lineWeightLbs = null;
        rodTable = null;
        hueOffsetA = 77891;
        hueOffsetB = 77891;
        colorBaseA = 77891;
        colorBaseB = 77891;
        diagonalX = FixedPoint.stringToFP("0.71");
        diagScaleY = FixedPoint.stringToFP("0.71");
        anchorPoint = new int[3];
        int depthUnits = 3;
        marginX = BaseScreen.getScaledX(3);
        int heightUnits = 3;
        marginY = BaseScreen.getScaledX(3);
        backdropAlpha = 0;
        maxAlpha = 255;
        alphaStep = 0;
        alphaTimer = 0;
        hint = null;
        currentLanguage = 0;
        // Event hints last 3 s and the slot message 4 s.
        idleTimeout = 3000;
        eraseTimer = 4000;
        // Nine cells for the name; confirming trims the trailing spaces, so the default gives
        // "P1".
        nameBuffer = "P1       ";
        chunkIndex = 0;
        char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
                'U', 'V', 'W', 'X', 'Y', 'Z'};
        backdrop = null;
    }

    /**
     * True while an overlay is up; process returns early and paint skips the line and rod in that
     * case.
     */
    private static boolean isRunning() {
        return gameMode != 0;
    }

    public final void layout() {
    }

    /**
     * exitLevel runs each time the screen is shown, whatever the mode (the 006 build's open). The
     * cursor work happens only in mode 1.
     */
    public final void open() {
        // Backgrounds and images dropped by close come back each time the screen opens.
        this.exitLevel();

        // Only the menu overlay needs its layout redone on reopening.
        if (gameMode == 1) {
            cursor.layout();
            cursor.open();
        }
    }

    /**
     * Frees the images; an exception is printed and swallowed, so images after the failing step
     * can stay loaded.
     */
    public final void close() {
        try {
            gamePack.unloadImages();
            WaterEffects.pauseEffects();

            for (int i = 0; i < 5; i++) {
                this.backgroundImages[i] = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads everything the play screen needs; textFont and barSprite must exist before top is
     * derived, and every text box below is sized from top.
     */
    public GameScreen() {
        super();
        int[] headOffsets = {-91, -98, -100, -89, -80, -80};
        int[] buttonWidths = {6, 6, 6, 6, 6, 6, 3, 3, 4, 6, 6, 6, 6, 6, 6};
        dragging = false;
        actionHeld = false;
        hasBackground = false;
        backgroundY = 0;
        startTimeMillis = 0L;
        aimY = 0;
        lineTension = 0;
        needsInit = true;
        screenPos = new int[4];
        projectedPos = new int[4];
        cornerPos = new int[3];
        outlineCorners = new int[4][2];
        cornerOffset = new int[3];
        barWidth = 0;
        hookScreenY = 0;
        // at least 2 pixels per row
        segmentHeight = BaseScreen.getScaledY(4) > 2 ? BaseScreen.getScaledY(4) : 2;
        bounds = new ClipRect(0, BaseScreen.getScaledY(140), 0, segmentHeight * 10 + 1);
        fadeLevel = 60;
        hookPos = new int[3];
        viewWidth = BaseScreen.displayWidth;
        viewHeight = BaseScreen.displayHeight;
        textClip = BaseScreen.visibleRect;

        // The collector runs before each large allocation so the simulation and image set have
        // room.
        Application.gc();
        gameState = new FishSimulation();

        Application.gc();
        gamePack = new ImageSet("/game.is", false);
        ImageSet title = new ImageSet("/gametext.is", true);

        titleFont = new BitmapFont(title, "gametext");
        titleFont.iOffsetLeft = 0;
        textFont = ScreenStack.fontSmall;

        bubbleImage = gamePack.getImageSequence("left-arrow");
        rightArrow = gamePack.getImageSequence("right-arrow");
        downArrow = gamePack.getImageSequence("down-arrow");
        reelSprite = gamePack.getImageSequence("reel");
        headerSprite = gamePack.getImageSequence("shark-icon");
        pauseMenuIcon = gamePack.getImageSequence("pausemenu");
        barFrame = gamePack.getImageSequence("gauge-energy");
        fishSprite = gamePack.getImageSequence("gauge-tension");
        reelImage = gamePack.getImageSequence("gauge-icon");
        barSprite = gamePack.getImageSequence("gameicon");
        alertSound = gamePack.getImageSequence("lure-icon");

        cpuLowSprite = ImageSequence.createFromImage("/trophy-bronze.png");
        cpuHighSprite = ImageSequence.createFromImage("/trophy-silver.png");
        bulletCache = ImageSequence.createFromImage("/trophy-gold.png");

        short barHeight = barSprite.getRectHeight(0);
        // Bottom of the text area: with height 160, a 20 px icon bar and a 10 px font, top is 130.
        top = viewHeight - barHeight - textFont.getFontHeight();
        messageBox.iLayoutFlags = 3;
        // Text boxes start two font lines down, leaving room for the HUD rows.
        messageBox.clipRect.y0 = (short) (textFont.getFontHeight() << 1);
        messageBox.clipRect.h = (short) (top - messageBox.clipRect.y0);
        messageBox.clipRect.x0 = (short) (viewWidth / 16);
        messageBox.clipRect.w = (short) (viewWidth * 7 / 8);

        enemyBuffer.iLayoutFlags = messageBox.iLayoutFlags;
        enemyBuffer.clipRect.y0 = messageBox.clipRect.y0;
        enemyBuffer.clipRect.h = messageBox.clipRect.h;
        enemyBuffer.clipRect.x0 = messageBox.clipRect.x0;
        enemyBuffer.clipRect.w = messageBox.clipRect.w;

        bulletBuffer.iLayoutFlags = messageBox.iLayoutFlags;
        // The totals panel sits 8 px inside the message box on every side.
        bulletBuffer.clipRect.x0 = (short) (messageBox.clipRect.x0 + 8);
        bulletBuffer.clipRect.y0 = (short) (messageBox.clipRect.y0 + 8);
        bulletBuffer.clipRect.w = (short) (messageBox.clipRect.w - 16);
        bulletBuffer.clipRect.h = (short) (messageBox.clipRect.h - 16);

        // leave room for the lure icon on the left
        infoBox.iLayoutFlags = 1;
        // The room the lure icon takes plus a margin each side; the info box text starts 8 px past
        // it.
        short iconSpace = (short) (alertSound.getRectWidth(0) + (marginX << 1));
        infoBox.clipRect.x0 = (short) (iconSpace + 8);
        infoBox.clipRect.y0 = (short) ((textFont.getFontHeight() << 1) + 8);
        infoBox.clipRect.w = (short) (messageBox.clipRect.w - iconSpace - 16);
        infoBox.clipRect.h = (short) (top - infoBox.clipRect.y0 - 16);

        // Two side-by-side columns from mid-screen down: the first for names, the second for
        // scores.
        for (int i = 0; i < 2; i++) {
            bufferPool[i] = new TextLayout();
            bufferPool[i].clipRect.w = (short) BaseScreen.getScaledX(100);
            bufferPool[i].clipRect.h = (short) BaseScreen.getScaledY(120);
            if (i == 0) {
                bufferPool[0].iLayoutFlags = 0;
                // The first column starts 100 scaled px left of centre before its width is widened
                // to the full view.
                bufferPool[0].clipRect.x0 = (short) ((viewWidth >> 1) - bufferPool[0].clipRect.w);
                bufferPool[0].clipRect.w = (short) viewWidth;
            } else {
                bufferPool[1].iLayoutFlags = 512;
                bufferPool[1].clipRect.x0 = (short) (viewWidth >> 1);
            }

            bufferPool[i].clipRect.y0 = (short) (BaseScreen.displayHeight >> 1);
        }

        listLayer.iLayoutFlags = 3;
        listLayer.clipRect.y0 = (short) (textFont.getFontHeight() << 1);
        listLayer.clipRect.h = (short) (top - listLayer.clipRect.y0);

        messageBox.clipRect.x0 = (short) (viewWidth / 16);
        messageBox.clipRect.w = (short) (viewWidth * 7 / 8);

        activeFish.iLayoutFlags = 3;
        activeFish.clipRect.y0 = (short) (textFont.getFontHeight() << 1);
        // Same y0 as listLayer, so both heights match.
        activeFish.clipRect.h = (short) (top - listLayer.clipRect.y0);

        activeFish.clipRect.x0 = (short) (viewWidth / 16);
        activeFish.clipRect.w = (short) (viewWidth * 7 / 8);

        // scale the camera data by the fixed-point factor 1.32
        int maxFrameIx = Software3D.loadCameras("/cameras.bin", 0, 6553);
        int fx = FixedPoint.stringToFP("1.32");

        // Scales every loaded camera FOV by 1.32 in 16.16: an FOV of 50.0 becomes 66.0.
        for (int i = 0; i < maxFrameIx; i++) {
            Software3D.loadedCameraFOV[i] = ((Software3D.loadedCameraFOV[i] ^ fx) & 0x8000000) != 0
                    ? -(int) ((long) -Software3D.loadedCameraFOV[i] * fx >> 16)
                    : (int) ((long) Software3D.loadedCameraFOV[i] * fx >> 16);
        }

        // Runs once per process since highlightIndex is static: camera 0's matrix builds the view,
        // the projection and the viewport used by every projectPoint.
        if (highlightIndex != 0) {
            highlightIndex = 0;
            Software3D.makeView(projectionMatrix, Software3D.loadedCameraMatrix[0][3], Software3D.loadedCameraMatrix[0][0],
                    Software3D.loadedCameraMatrix[0][1], Software3D.loadedCameraMatrix[0][2]);
            Software3D.makeProjection(viewMatrix, focalLength, farPlane, Software3D.loadedCameraFOV[0], aspectRatio);
            Software3D.setCamera(projectionMatrix, viewMatrix, Software3D.loadedCameraMatrix[0][3]);

            VecMath.norm2d(eyePosition, Software3D.loadedCameraMatrix[0][2]);
            Software3D.setViewport(0, 0, zoom, viewHeight);
            VecMath.norm2d(lookTarget, Software3D.loadedCameraMatrix[0][0]);
        }

        // Sets the menu item texts before the items are added to their menus below.
        initMenus();

        helpView.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: FORCE WIN");

        // Items go in this order: resume text, the camera item, the cheat, the sub-menu, and the
        // leave item; controlExecuted acts on each by identity.
        cursor.addControl(fishPool);
        cursor.addControl(camera);
        cursor.addControl(helpView);
        cursor.addControl(leftPanel);
        cursor.addControl(dialogView);

        cursor.clipRect.w = (short) viewWidth;
        cursor.clipRect.x0 = 0;
        // Centred now; layoutMenu recomputes both height and position right after.
        cursor.clipRect.y0 = (short) ((viewHeight - cursor.clipRect.h) / 2);

        cursor.controlHandler = this;
        layoutMenu(cursor);
        cursor.layout();

        // The sub-menu holds a back item and the sound and vibrate toggles borrowed from the main
        // menu.
        pauseMenu.addControl(backButton);
        pauseMenu.addControl(overlayView);
        pauseMenu.addControl(cameraTarget);

        pauseMenu.controlHandler = this;
        layoutMenu(pauseMenu);
        pauseMenu.layout();

        // The splash and ripple effects need to exist before resetState, which clears them.
        layers = new WaterEffects();

        Vector strings = new Vector();
        String[] keys;
        // Reads each column by header name; a header not found leaves its field null. startLevel
        // reads the first entry of every animFrames and mapLayers column, so each must be present.
        keys = CSVLoader.loadCSV("/itemeffects.bin", strings);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].compareTo("RodTensionBonusPercent") == 0) {
                sinTable = CSVLoader.getCSVShortArray(strings, i);
                if (sinTable == null) {

                }
            } else if (keys[i].compareTo("LineWeightLbs") == 0) {
                lineWeightLbs = CSVLoader.getCSVShortArray(strings, i);
                if (lineWeightLbs == null) {

                }
            } else if (keys[i].compareTo("ReelSpeed") == 0) {
                rodTable = CSVLoader.getCSVShortArray(strings, i);
            }
        }
        // Drops the parsed rows once the needed columns are copied out.
        strings.removeAllElements();

        strings = new Vector();
        keys = CSVLoader.loadCSV("/arcademode.bin", strings);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].compareTo("Location") == 0) {
                tileData = CSVLoader.getCSVShortArray(strings, i);
                if (tileData == null) {

                }
            } else if (keys[i].compareTo("TimeSecs") == 0) {
                itemData = CSVLoader.getCSVShortArray(strings, i);
                if (itemData == null) {

                }
            } else if (keys[i].compareTo("BonusPerPound") == 0) {
                collisionData = CSVLoader.getCSVShortArray(strings, i);
                if (collisionData == null) {

                }
            } else if (keys[i].compareTo("PointsPerPound") == 0) {
                spawnData = CSVLoader.getCSVShortArray(strings, i);
                if (spawnData == null) {

                }
            } else if (keys[i].compareTo("TargetPounds") == 0) {
                scriptData = CSVLoader.getCSVShortArray(strings, i);
                if (scriptData == null) {

                }
            } else if (keys[i].compareTo("ReelEquiped") == 0) {
                // The equipment columns fill mapLayers in the order rod, reel, line, lure, which
                // startLevel copies into angleIndices.
                mapLayers[1] = CSVLoader.getCSVShortArray(strings, i);
                if (mapLayers[1] == null) {

                }
            } else if (keys[i].compareTo("RodEquiped") == 0) {
                mapLayers[0] = CSVLoader.getCSVShortArray(strings, i);
                if (mapLayers[0] == null) {

                }
            } else if (keys[i].compareTo("LureEquiped") == 0) {
                mapLayers[3] = CSVLoader.getCSVShortArray(strings, i);
                if (mapLayers[3] == null) {

                }
            } else if (keys[i].compareTo("LineEquiped") == 0) {
                mapLayers[2] = CSVLoader.getCSVShortArray(strings, i);
                if (mapLayers[2] == null) {

                }
            } else if (keys[i].compareTo("TinyFish") == 0) {
                // One column per fish type, 0 to 5; startLevel spawns as many fish of a type as
                // the column's first entry.
                animFrames[0] = CSVLoader.getCSVShortArray(strings, i);
                if (animFrames[0] == null) {

                }
            } else if (keys[i].compareTo("SmallFish") == 0) {
                animFrames[1] = CSVLoader.getCSVShortArray(strings, i);
                if (animFrames[1] == null) {

                }
            } else if (keys[i].compareTo("MediumFish") == 0) {
                animFrames[2] = CSVLoader.getCSVShortArray(strings, i);
                if (animFrames[2] == null) {

                }
            } else if (keys[i].compareTo("LargeFish") == 0) {
                animFrames[3] = CSVLoader.getCSVShortArray(strings, i);
                if (animFrames[3] == null) {

                }
            } else if (keys[i].compareTo("HugeFish") == 0) {
                animFrames[4] = CSVLoader.getCSVShortArray(strings, i);
                if (animFrames[4] == null) {

                }
            } else if (keys[i].compareTo("KempyFish") == 0) {
                animFrames[5] = CSVLoader.getCSVShortArray(strings, i);
            }

        }
        strings.removeAllElements();

        // Lets the first startNormal or startTimed allocate the catch log.
        visible = true;
    }

    /**
     * Advances the simulation one step, for callers outside this screen.
     */
    public static void updateState() {
        gameState.update();
    }

    /**
     * Sets a round up: centred view, cleared effects and cast, level images, fresh fish, round
     * counters, and equipment indices.
     */
    private void startLevel(boolean playCurtain) {
        viewPan = 32768;
        paused = false;
        viewPanTarget = viewPan;

        resetState();

        dragging = false;
        actionHeld = false;
        hasBackground = false;

        debugGrid = false;
        // The level picture reloads when the stage differs from the last one loaded.
        loadBackground(ChaseScreen.currentStage);

        gameState.reset();
        // Spawns animFrames[i][0] fish of type i when that count is positive.
        for (int i = 0; i < animFrames.length; i++) {
            if (animFrames[i][0] > 0) {
                gameState.spawnFishes(i, animFrames[i][0]);
            }
        }

        resetPlayer();

        gameState.setState(1);

        appendStatusText(GameSequence.getRoundName(ChaseScreen.currentStage));

        // angleIndices gets the equipped rod, reel, line and lure from the arcade table;
        // getHandleAngle, getBendRatio and the rod colours index by them.
        for (int i = 0; i < mapLayers.length; i++) {
            angleIndices[i] = mapLayers[i][0];
        }

        setStatusText("");
        // The curtain state 11 waits for fire before play; the other start goes straight to
        // casting.
        if (playCurtain) {
            gameState.setState(11);
        } else {
            gameState.setState(1);
        }

        bossActive = false;

        appendStatusText(GameSequence.getRoundName(ChaseScreen.currentStage));
    }

    /**
     * The catch log is allocated on the first start only, with one row here and two for
     * startTimed.
     */
    public final void startNormal() {
        resetAll();
        if (visible) {
            FishSimulation.catchLog = new int[1][50];
        }

        bossActive = false;
        startLevel(true);
        visible = false;
    }

    public final void startTimed() {
        resetAll();
        if (visible) {
            FishSimulation.catchLog = new int[2][50];
            blinkPhase = 0;
            cursorX = 0;
        }

        bossActive = false;
        startLevel(false);
        visible = false;
    }

    /**
     * True only when the round time has run out and cursorX is above 0.
     */
    private static boolean isCursorReady() {
        if (elapsedMillis == 0 && cursorX > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns a 16.16 world point into integer screen coordinates, with the camera pan applied to x;
     * output[2] carries the projected depth.
     */
    public static void projectPoint(int[] output, int[] input) {
        Software3D.project(projectedPoint, input);

        // dx is how much wider the projected view is than the screen; the shift is viewPan
        // times dx, and adding dx / 2 back cancels it at 0.5. With dx 80 the shift is 40 and the
        // net pan is 0.
        int dx = fixedFullCircle - BaseScreen.displayWidth;
        int dxFixed = dx < 0 ? -(-dx << 16) : dx << 16;
        int shift = ((viewPan ^ dxFixed) & 0x8000000) != 0
                ? -(int) ((long) -viewPan * dxFixed >> 16)
                : (int) ((long) viewPan * dxFixed >> 16);
        int x = projectedPoint[0] - shift;

        // Each 16.16 coordinate is truncated towards zero, then x gets dx / 2 back, so a pan of
        // 0.5 keeps the view centred.
        output[0] = (x < 0 ? -(-x >> 16) : x >> 16) + (dx >> 1);
        output[1] = projectedPoint[1] < 0 ? -(-projectedPoint[1] >> 16) : projectedPoint[1] >> 16;
        output[2] = projectedPoint[2] < 0 ? -(-projectedPoint[2] >> 16) : projectedPoint[2] >> 16;
    }

    /**
     * Loads each background slot only if empty, except the water on level 3 and the level picture,
     * which reload when the level changes.
     */
    private void loadBackground(int level) {
        // Level 0 clears the sky slot and loads its two blink frames; it then takes the default
        // sky below.
        if (level == 0) {
            backgroundImages[0] = null;
            spriteFrames[0] = ImageSet.loadImage("/bg_5.png");
            spriteFrames[1] = ImageSet.loadImage("/bg_6.png");
        }

        if (level == 2) {
            if (backgroundImages[0] == null) backgroundImages[0] = ImageSet.loadImage("/bg-scrolling-sky.png");
            try {
                if (backgroundImages[1] == null) backgroundImages[1] = ImageSet.loadImage("/bg-scrolling-sky.png");
            } catch (Exception e) {
            }
        } else if (level == 3) {
            if (backgroundImages[0] == null) backgroundImages[0] = ImageSet.loadImage("/bg-scrolling-sky3.png");
            try {
                if (backgroundImages[1] == null) backgroundImages[1] = ImageSet.loadImage("/bg-scrolling-sky3.png");
            } catch (Exception e) {
            }
        } else {
            if (backgroundImages[0] == null) backgroundImages[0] = ImageSet.loadImage("/bg-scrolling-sky2.png");
            try {
                if (backgroundImages[1] == null) backgroundImages[1] = ImageSet.loadImage("/bg-scrolling-sky2.png");
            } catch (Exception e) {
            }
        }

        if (backgroundImages[3] == null) backgroundImages[3] = ImageSet.loadImage("/bg-generic-water.png");
        // Level 3 replaces the water image on every call.
        if (level == 3) backgroundImages[3] = ImageSet.loadImage("/bg-generic-water2.png");

        if (backgroundImages[4] == null) backgroundImages[4] = ImageSet.loadImage("/boat_front_mid.png");
        // animState records which level picture is loaded, so a new level forces a reload.
        if (backgroundImages[2] == null || animState != level) {
            backgroundImages[2] = null;
            backgroundImages[2] = ImageSet.loadImage("/bg_" + level + ".png");
            animState = level;
        }
    }


    /**
     * Rebuilds every menu text from MultiLingual so a language change shows, then redoes the
     * message box for the states that show one.
     */
    public final void initMenus() {
        BitmapFont _font = ScreenStack.font;
        fishPool.controlImage = new TextImage(ScreenStack.font, (new StringBuffer()).append("").append(MultiLingual.get(115)).append("").toString());
        leftPanel.controlImage = new TextImage(_font, (new StringBuffer()).append("").append(MultiLingual.get(200)).append("").toString());
        dialogView.controlImage = new TextImage(_font, (new StringBuffer()).append("").append(MultiLingual.get(113)).append("").toString());
        camera.controlImage = new TextImage(_font, (new StringBuffer()).append("").append(MultiLingual.get(114)).append("").toString());
        cursor.layout();
        backButton.controlImage = new TextImage(ScreenStack.font, (new StringBuffer()).append("").append(MultiLingual.get(200)).append("").toString());
        overlayView.controlImage = MainMenuScreen.soundToggleItem.controlImage;
        cameraTarget.controlImage = MainMenuScreen.vibrateToggleItem.controlImage;
        pauseMenu.layout();
        activeFish.clearText();
        activeFish.formatText(_font, (new StringBuffer()).append("").append(MultiLingual.get(165)).append("").toString());
        activeFish.layout();
        // Only states 1 and 12 have a message to rebuild; the others return with it as is.
        switch (gameState.state) {
        case 0: // '\0'
        case 11: // '\013'
            return;

        case 1: // '\001'
            messageBox.clearText();
            // The ready text uses layout flags 1, then flags go back to 3 for later messages.
            messageBox.iLayoutFlags = 1;
            messageBox.formatText(textFont, (new StringBuffer()).append("\n\n").append(MultiLingual.get(103)).append("").toString());
            messageBox.layout();
            messageBox.iLayoutFlags = 3;
            return;

        case 2: // '\002'
        case 3: // '\003'
        case 5: // '\005'
        case 6: // '\006'
        case 14: // '\016'
        case 15: // '\017'
            return;
        case 7: // '\007'
        case 8: // '\b'
        case 10: // '\n'
            return;

        case 12: // '\f'
            messageBox.clearText();
            messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(105)).append("\n").toString());
            // Tension at 1.0 or more picks one line of text, less picks the other, as in event 12.
            if (gameState.getTension() >= 0x10000)
                messageBox.formatText(textFont, (new StringBuffer()).append("").append(MultiLingual.get(84)).append("").toString());
            else
                messageBox.formatText(textFont, (new StringBuffer()).append("").append(MultiLingual.get(135)).append("").toString());
            messageBox.layout();
            return;
        }
    }

    /**
     * True when the name is entered and the state is a playing one; the pause icon and menu key
     * only work then.
     */
    private static boolean isDebugActive() {
        if (!debugMode)
            return false;
        switch (gameState.state) {
        case 0: // '\0'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            return false;
        }
        return true;
    }

    // Sums the heights of the visible items and centres the menu vertically.
    public static void layoutMenu(MenuLayout menu)
    {
        // Recomputed from zero on each call, so hiding an item shrinks the menu.
        menu.clipRect.h = 0;
        for(int i = 0; i < menu.controlList.size(); i++)
        {
            GuiControl item = (GuiControl)menu.controlList.elementAt(i);
            GuiContainer widget = item;
            // With the chalk image loaded every visible item counts as that image's height plus 2,
            // whatever the item's own size.
            if(!item.hidden)
                if(MainMenuScreen.chalkImage != null)
                    menu.clipRect.h += 2 + MainMenuScreen.chalkImage.getRectHeight(0);
                else
                    menu.clipRect.h += widget.clipRect.h + 5;
        }

        // Example: viewHeight 320 and three visible items of height 20 (each counted as 20 + 5 =
        // 25) give a total of 75 and y = 122. If the items are taller than the screen, y goes
        // negative.
        menu.clipRect.y0 = (short)((viewHeight - menu.clipRect.h) / 2);
    }

    /**
     * The flag is not read; the menu opens with its first item selected, centred vertically.
     */
    public final void pushScreen(ScreenLayout screen, boolean flag)
    {
        layoutMenu(currentFish = (MenuLayout)screen);
        currentFish.iSelected = 0;
        currentFish.open();
    }

    /** Fishing state and cast target the fish simulation clears when a cast ends. */
    public static int fishingState;
    public static int[] castTarget;
    /** Milliseconds played in this round; the computer angler starts after the first second. */
    public static int playTime;
    /** Frames the computer's catch notice stays up. */
    public static int opponentCatchTimer;
    /** Asks the fish simulation to add the special fish to an empty lake. */
    public static boolean spawnSpecialFish;

    /** Opens the pause menu when none is shown, else closes it. */
    public final void togglePause()
    {
        // Reopening from gameMode 0 goes through startMenu, so the cheat item's visibility is
        // refreshed each time.
        if(gameMode == 0)
            startMenu();
        else
            gameMode = 0;
    }

    /** Closes the pause menu; with closeConfirm set the leave confirmation goes too. */
    public static void resume(boolean closeConfirm)
    {
        gameMode = 0;
        if(closeConfirm)
            GameApp.gameScreen.paused = false;
    }

    /** After an interruption the game comes back in its pause menu. */
    public static void onResume()
    {
        if(gameMode == 0)
            GameApp.gameScreen.startMenu();
    }

    /**
     * Clears the main menu's buttons, shows the cheat item only when cheats are on and recentres,
     * then opens the menu with no leave confirmation.
     */
    public final void startMenu()
    {
        MainMenuScreen.instance.menuButtons = 0;
        helpView.hidden = !BaseScreen.cheatsEnabled;
        layoutMenu(cursor);
        pushScreen(cursor, true);
        paused = false;
        gameMode = 1;
    }

    /**
     * Runs the chosen menu item: the cursor menu's leave, resume, sub-menu and cheat items, or the
     * sub-menu's toggles.
     */
    public final void controlExecuted(ScreenLayout scene, GuiControl button)
    {
        if(scene == cursor)
        {
            if(button == dialogView)
                paused = true;
            if(button == camera)
                gameMode = 0;
            if(button == leftPanel)
            {
                awaitingInput = true;
                pushScreen(pauseMenu, false);
            }
            // The cheat adds random catches of 48 to 160 and ends the round by zeroing the time:
            // six for player 0 and three for player 1 in mode 1, six and one in mode 0.
            if(button == helpView)
                if(MainMenuScreen.gameMode == 1)
                {
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(1, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(1, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(1, FishSimulation.randomRange(0x30, 0xa0));
                    elapsedMillis = 0;
                    gameMode = 0;
                } else
                if(MainMenuScreen.gameMode == 0)
                {
                    elapsedMillis = 0;
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(0, FishSimulation.randomRange(0x30, 0xa0));
                    FishSimulation.addScore(1, FishSimulation.randomRange(0x30, 0xa0));
                    // In mode 0 the score is set to ten times cursorX.
                    score = cursorX * 10;
                    gameMode = 0;
                }
        }
        if(scene == pauseMenu)
        {
            // The toggles are forwarded to the main menu handler so the setting is shared with the
            // front end.
            if(button == overlayView)
                MainMenuScreen.instance.controlExecuted(MainMenuScreen.settingsMenu, MainMenuScreen.soundToggleItem);
            if(button == cameraTarget)
                MainMenuScreen.instance.controlExecuted(MainMenuScreen.settingsMenu, MainMenuScreen.vibrateToggleItem);
            // Any sub-menu choice stops all sound.
            SoundBank.shutdown();
        }
    }

    /**
     * Reacts to simulation events with messages, effects and resets; sound is stopped first when
     * this screen is on top.
     */
    public final void onEvent(int event)
    {
        if(ScreenStack.currentContainer == this)
            SoundBank.shutdown();
        switch(event)
        {
        case 2:
        case 5:
        case 3:
            return;

        case 6: // '\006'
            // A strike: aimX resets, the phone vibrates if enabled, fish near the lure scatter and
            // the pan heads back to the centre.
            aimX = currentCameraDistance;
            if(MainMenuScreen.vibrateOn)
                Application.display.vibrate(500);
            dragging = true;
            gameState.scareNear(bodyPos, 0, true);
            // 0.5 in 16.16 fixed point
            viewPanTarget = 0x8000;
            return;

        // Round over: clears effects and counters, records scores in the tables, and writes the
        // result message.
        case 10: // '\n'
            if(animStep >= 0)
                animStep = -1;
            layers.clearAll();
            resetCamera();
            resetPlayer();
            resetTimers();
            messageBox.clearText();
            confirmed = false;
            if(MainMenuScreen.gameMode == 0)
            {
                // A timed round with a result records the name and carries the score into the
                // session best and the high score.
                if(isCursorReady())
                {
                    updateCurrentName();
                    if(score > GameApp.sessionBest)
                        GameApp.sessionBest = score;
                    if(GameApp.sessionBest > GameApp.highScore)
                        GameApp.highScore = GameApp.sessionBest;
                    messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(100)).append("\n\n").toString());
                } else
                {
                    messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(7)).append("\n").toString());
                }
            } else
            if(MainMenuScreen.gameMode == 1)
            {
                messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(100)).append("\n\n").toString());
                updateCurrentName();
                // Mode 1 compares the totals: a win, a draw, or on stage 3 a loss message; other
                // losses write only the header.
                if(FishSimulation.playerTotal > FishSimulation.opponentTotal)
                    messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(98)).append("").toString());
                else
                if(FishSimulation.playerTotal == FishSimulation.opponentTotal)
                    messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(95)).append("").toString());
                else
                if(ChaseScreen.currentStage == 3)
                    messageBox.formatText(textFont, (new StringBuffer()).append("").append(MultiLingual.get(90)).append("\n\n").append("").append(MultiLingual.get(91)).append("").toString());
            }
            messageBox.layout();
            return;

        case 8: // '\b'
            // process decrements actionTimer each frame in state 8, so fire only continues after
            // five frames.
            actionTimer = 5;
            layers.promoteMoneyShot(1);
            messageBox.clearText();
            return;

        // The fish breaks the surface: splashes at the lure and jump targets for its type, which
        // state 7 then moves towards.
        case 7: // '\007'
            // projectedPos is filled from bodyPos before its two entries are read as the spawn
            // point.
            projectPoint(projectedPos, bodyPos);
            int px = projectedPos[0];
            int py = projectedPos[1];
            int fk = gameState.type[gameState.targetIndex];
            layers.clearAll();
            layers.spawnEffect(WaterEffects.EFFECT_SPLASH_MEDIUM, px, py);
            layers.spawnEffect(WaterEffects.EFFECT_SPLASH_BIG_LEFT, px, py);
            layers.spawnEffect(WaterEffects.EFFECT_SPLASH_BIG_RIGHT, px, py);
            layers.spawnFishHeadSplash(fk, px, py);
            // Every type moves anchor[0] towards -3.0 and the lure height to anchor[1]; bigger
            // types get a larger end tilt and a larger sideways offset.
            switch(fk)
            {
            case 0: // '\0'
            case 1: // '\001'
                posX = groundLevel;
                endAngle = 0x50000;
                accelX = -196608;
                accelY = 0x20000;
                jumpPower = anchor[1];
                endHeight = 0x120000;
                break;

            case 2: // '\002'
                posX = groundLevel;
                endAngle = 0x70000;
                accelX = -196608;
                accelY = FixedPoint.stringToFP("2.3");
                jumpPower = anchor[1];
                endHeight = 0x130000;
                break;

            case 3: // '\003'
            case 4: // '\004'
                posX = groundLevel;
                endAngle = 0xa0000;
                accelX = -196608;
                accelY = 0x28000;
                jumpPower = anchor[1];
                endHeight = 0x130000;
                break;

            case 5: // '\005'
                posX = groundLevel;
                endAngle = 0xc0000;
                accelX = -196608;
                accelY = FixedPoint.stringToFP("2.5");
                jumpPower = anchor[1];
                endHeight = 0x130000;
                break;
            }
            animTick = 0;
            // With the rod right of centre the sideways targets are mirrored.
            if(anchor[0] > 0)
            {
                accelX = -accelX;
                accelY = -accelY;
            }
            velocity[0] = 0;
            velocity[1] = 0;
            velocity[2] = 0;
            return;

        case 9: // '\t'
        default:
            return;

        // Back to casting: sound stopped, cast reset and the ready text shown with layout flags 1.
        case 1: // '\001'
            SoundBank.shutdown();
            resetState();
            messageBox.clearText();
            messageBox.iLayoutFlags = 1;
            messageBox.formatText(textFont, (new StringBuffer()).append("\n\n").append(MultiLingual.get(103)).append("").toString());
            messageBox.layout();
            messageBox.iLayoutFlags = 3;
            return;

        // Events 12 and 15 stop the lure and reset the cast; 15 shows one message and a ticker
        // line, 12 the tension message and frees the target fish.
        case 12: // '\f'
        case 15: // '\017'
            velocity[2] = velocity[1] = velocity[0] = 0;
            resetState();
            messageBox.clearText();
            if(event == 15)
            {
                hint = null;
                messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(136)).append("").toString());
                appendStatusText((new StringBuffer()).append("").append(MultiLingual.get(137)).append("").toString());
            } else
            {
                messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(105)).append("\n").toString());
                if(gameState.getTension() >= 0x10000)
                    messageBox.formatText(textFont, (new StringBuffer()).append("").append(MultiLingual.get(84)).append("").toString());
                else
                    messageBox.formatText(textFont, (new StringBuffer()).append("").append(MultiLingual.get(135)).append("").toString());
                gameState.releaseFish(gameState.targetIndex);
            }
            break;

        case 14: // '\016'
            // Event 14 clears the stage event and the player's total.
            prepareRound();
            return;

        case 11: // '\013'
        {
            messageBox.clearText();
            String separator = "\n\n";
            messageBox.formatText(titleFont, (new StringBuffer()).append("").append(MultiLingual.get(14)).append("\n").toString());
            messageBox.formatText(textFont, (new StringBuffer()).append("").append(MultiLingual.get(1)).append("").append(separator).toString());
            messageBox.formatText(textFont, (new StringBuffer()).append("").append(MultiLingual.get(2)).append("").append(separator).toString());
            StringBuffer label = (new StringBuffer()).append("").append(MultiLingual.get(19)).append(" ");
            // elapsed time as m:ss
            StringBuffer time = new StringBuffer("");
            // Elapsed time as m:ss: 75000 ms gives "1:15", 65000 gives "1:05".
            int totalSeconds = elapsedMillis / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            time.append((new StringBuffer()).append(minutes).append(":").toString());
            if(seconds < 10)
                time.append((new StringBuffer()).append("0").append(seconds).toString());
            else
                time.append(seconds);
            messageBox.formatText(textFont, label.append((new StringBuffer()).append("").append((Object) time).toString()).toString());
            break;
        }
        }
        // Cases that break rather than return lay out the text they built.
        messageBox.layout();
    }

    /**
     * Reloads what close dropped: level backgrounds first, then the game images and the water
     * effects.
     */
    private void exitLevel()
    {
        // The level's backgrounds are loaded, then the game and effect images (006 onResume).
        loadBackground(ChaseScreen.currentStage);
        gamePack.reloadImages();
        WaterEffects.resumeEffects();
    }

    public static void clearMessages()
    {
        MainMenuScreen.instance.menuButtons = 0;
    }

    /**
     * Clears the targeted fish and boss bar, the round counters, the stage event, the totals, and
     * the score.
     */
    public static void resetAll()
    {
        resetCamera();
        resetPlayer();
        resetTimers();
        resetStats();
        resetScore();
    }

    private static void resetCamera()
    {
        gameState.targetIndex = -1;
        backdropAlpha = 0;
        fullCircle = 360;
        maxAlpha = 255;
        alphaStep = 0;
        alphaTimer = 0;
    }

    /**
     * A round starts at round 1, no bonus, and 45 for roundTime.
     */
    private static void resetPlayer() {
        FishSimulation.round = 1;
        FishSimulation.roundBonus = 0;
        FishSimulation.roundTime = 45;
        difficulty = 0;
    }

    /**
     * The per-kind catch counts and totals are cleared only in mode 1.
     */
    private static void resetStats() {
        cursorX = 0;
        blinkPhase = 0;
        bestWeight = 0;
        if(MainMenuScreen.gameMode == 1)
        {
            FishSimulation.opponentTotal = 0;
            FishSimulation.playerTotal = 0;
            for(int i = 0; i < FishSimulation.catchCounts[0].length; i++)
            {
                FishSimulation.catchCounts[0][i] = 0;
                FishSimulation.catchCounts[1][i] = 0;
            }
        }
    }

    public static void resetScore()
    {
        countdownStage = 0;
        score = 0;
        cursorX = 0;
        blinkPhase = 0;
    }

    /**
     * Clears the stage event, its timers and icon, the wave steps and the fin; flyerPos gets a
     * fresh array so its later moves never alter defaultLevels.
     */
    private static void resetTimers()
    {
        catchStage = -1;
        comboCount = 0;
        coinCount = 0;
        sinkTime = 0;
        sinkStep = 0;
        deathCount = 0;
        bonusCount = 0;
        hintTicks = 0;
        hintCount = 0;
        scrollTarget = 0;
        scrollY = 0;
        flyerPos = (new int[] {
            defaultLevels[0], defaultLevels[1], defaultLevels[2]
        });
        flyerClipRect = new int[4];
        flyerClip = 0;
        flyerPhase = -1;
        flyerAnimTick = 0;
    }


  // Per-frame update: music, debug menu, name entry and the fishing state machine.
  public final void process() {
    // Nothing advances while the application is paused.
    if (Application.applicationPaused) {
      return;
    }
    int fishTrack = 12;
    int playing;
    // Music choice: sound 4, which the landing plays once, is left alone in state 8; otherwise
    // sounds 8 to 10, started by updateRecruitment, stop once the stage event ends.
    if ((playing = SoundBank.currentSound[0]) != 4 || gameState.state != 8) {
      if ((playing == 8 || playing == 9 || playing == 10) && catchStage < 0) {
        SoundBank.stop(0);
      }
      // While sound 8, 9 or 10 plays the background music is not replaced, except in state 7.
      if (playing != 8 && playing != 9 && playing != 10 || gameState.state == 7) {
        if (gameMode == 0) {
          switch (gameState.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
            case 15: {
              // Each stage has its own loop; a stage outside 0 to 3 leaves wanted at -1.
              int wanted = -1;
              if (ChaseScreen.currentStage == 0) {
                wanted = 12;
              }
              if (ChaseScreen.currentStage == 1) {
                wanted = 13;
              }
              if (ChaseScreen.currentStage == 2) {
                wanted = 6;
              }
              if (ChaseScreen.currentStage == 3) {
                wanted = 14;
              }
              if (playing != wanted) {
                SoundBank.play(0, wanted, true);
              }
              break;
            }
            case 6:
            case 7:
            case 9:
              // In the fight states sound 3 loops while a fish is targeted.
              if (gameState.targetIndex >= 0 && playing != 3) {
                SoundBank.play(0, 3, true);
              }
              break;
            case 8:
              if (gameState.targetIndex >= 0) {
                // The boss fish switches the landing music to sound 3.
                if (gameState.targetIndex == FishSimulation.bossFish) {
                  fishTrack = 3;
                }
                if (playing != fishTrack) {
                  SoundBank.play(0, fishTrack, true);
                }
              }
              break;
            case 10:
              SoundBank.stop(0);
              break;
            default:
              break;
          }
        } else {
          // An overlay stops the music.
          SoundBank.stop(0);
        }
      }
    }

    // break debugMenu ends only this block; the simulation update and the overlay return below
    // still run.
    debugMenu: {
      if (debugMode) {
        if (gameState.state == 1 && gameMode == 0) {
          // Key bit 32768 in state 1 opens the status list when the main menu's mode is not 0.
          if (BaseScreen.keysPressed(32768) && MainMenuScreen.gameMode != 0) {
            gameMode = 2;
            frameCounter = 0;
            lastInput = 0;
            showStatusMessage();
            break debugMenu;
          }
        }
        // Key bit 65536 opens the menu, or from the sub-menu returns to a fresh menu.
        if (BaseScreen.keysPressed(65536) && isDebugActive()) {
          if (gameMode == 0) {
            this.startMenu();
            break debugMenu;
          }
          if (gameMode == 1 && awaitingInput) {
            awaitingInput = false;
            gameMode = 0;
            this.paused = false;
            this.startMenu();
            break debugMenu;
          }
        }
        if (gameMode == 1) {
          if (this.paused) {
            if (BaseScreen.keysPressed(32768)) {
              leaveGame(false);
            } else if (BaseScreen.keysPressed(65536)) {
              gameMode = 0;
              this.paused = false;
            }
          } else {
            // The open menu takes the keys, then they are cleared so gameplay below cannot read
            // them too.
            currentFish.process();
            BaseScreen.resetKeys();
          }
        } else if (gameMode == 2) {
          // The status list only reacts after the debounce in lastInput. The selection is clamped
          // to the frames of barSprite.
          if (lastInput >= 16384) {
            if (BaseScreen.keysPressed(1)) {
              frameCounter = GameScreen.barSprite.numFrames - 1 < frameCounter + 1
                  ? GameScreen.barSprite.numFrames - 1 : frameCounter + 1;
              showStatusMessage();
            } else if (BaseScreen.keysPressed(8)) {
              // The selection moves down by one but stops at 0.
              frameCounter = 0 > frameCounter - 1 ? 0 : frameCounter - 1;
              showStatusMessage();
            } else {
              if (!BaseScreen.keysPressed(16) && !BaseScreen.keysPressed(32768)) {
                break debugMenu;
              }
              BaseScreen.resetKeys();
              // Entry 0 closes the list; entry 1 opens the totals panel with both names and
              // totals.
              switch (frameCounter) {
                case 0:
                  gameMode = 0;
                  break;
                case 1:
                  gameMode = 4;
                  bulletBuffer.clearText();
                  bulletBuffer.formatText(titleFont, "" + MultiLingual.get(108) + ":\n");
                  bulletBuffer.formatText(textFont, "" + playerName + "\n");
                  bulletBuffer.formatText(textFont, "" + FishSimulation.playerTotal + "\n\n");
                  bulletBuffer.formatText(textFont, "" + "CPU" + "\n");
                  bulletBuffer.formatText(textFont, "" + FishSimulation.opponentTotal + "\n");
                  bulletBuffer.layout();
                  break;
                default:
                  break;
              }
            }
          }
        } else if (gameMode == 4) {
          // Key bit 65536 goes back from the totals panel to the list.
          if (BaseScreen.keysPressed(65536)) {
            gameMode = 2;
          }
        }
      }
    }

    // The simulation advances even with an overlay open.
    gameState.update();
    // With an overlay up only the debounce timer grows, then the frame ends before any gameplay.
    if (isRunning()) {
      lastInput = lastInput + Application.fp_deltatime < 16384 ? lastInput + Application.fp_deltatime : 16384;
      return;
    }
    // Subtracting the period keeps the leftover: 510 ms against 500 leaves 10 towards the next
    // flip.
    pulseElapsed += Application.lastFrameTime;
    if (pulseElapsed > pulsePeriod) {
      showHints = !showHints;
      pulseElapsed -= pulsePeriod;
    }
    flashElapsed += Application.lastFrameTime;
    if (flashElapsed > flashPeriod) {
      fastBlinkOn = !fastBlinkOn;
      flashElapsed -= flashPeriod;
    }
    // Time counts down only after the name is entered and outside the title, curtain, landing and
    // results states; at zero the charge flag clears and state 10 is queued once.
    if (elapsedMillis > 0) {
      if (gameState.state != 10 && gameState.state != -1 && gameState.state != 0 && gameState.state != 11
          && gameState.state != 7 && gameState.state != 8 && debugMode) {
        elapsedMillis = 0 > elapsedMillis - Application.lastFrameTime ? 0 : elapsedMillis - Application.lastFrameTime;
        playTime += Application.lastFrameTime;
      }
    } else {
      hasBackground = false;
      if (gameState.state != 10) {
        gameState.queueState(10);
      }
    }

    // frame delta in 16.16 fixed point
    int delta = Application.fp_deltatime;
    // Input is only read when the simulation is not in a transition.
    if (FishSimulation.transitionMode == 0) {
      // With cheats on, key bit 4096 ends the round at once.
      if (BaseScreen.keysPressed(4096) && BaseScreen.cheatsEnabled) {
        elapsedMillis = 0;
        animStep = -1;
        gameState.queueState(10);
      }
      // Until debugMode is set this frame is the name entry: key bit 16 confirms, 1 and 8 step the
      // letter, 2 and 4 move the cursor.
      if (!debugMode) {
        if (BaseScreen.keysPressed(16)) {
          int end;
          // Trailing spaces are trimmed but the first cell is kept: "P1       " gives "P1".
          for (end = nameBuffer.length() - 1; end > 0 && nameBuffer.charAt(end) == ' '; end--) {}
          playerName = "" + nameBuffer.substring(0, end + 1);
          debugMode = true;
          backdrop = null;
        }
        if (BaseScreen.keysPressed(1)) {
          char current;
          char next;
          // Forward steps: any character from space to '@' jumps to 'A', 'A' to 'Y' step by one,
          // and 'Z' goes to space, so digits in the default name become 'A'.
          if ((current = nameBuffer.charAt(chunkIndex)) >= ' ' && current < 'A') {
            next = 'A';
          } else if (current < 'Z') {
            next = (char) (current + 1);
          } else {
            next = ' ';
          }
          char[] chars;
          (chars = nameBuffer.toCharArray())[chunkIndex] = next;
          nameBuffer = String.valueOf(chars);
          playerName = "" + nameBuffer;
        }
        if (BaseScreen.keysPressed(8)) {
          char current;
          // Backward steps: space goes to 'Z', 'B' to 'A', and 'A' to space.
          if ((current = nameBuffer.charAt(chunkIndex)) == ' ') {
            current = 'Z';
          } else if (current > ' ' && --current < 'A') {
            current = ' ';
          }
          char[] chars;
          (chars = nameBuffer.toCharArray())[chunkIndex] = current;
          nameBuffer = String.valueOf(chars);
          playerName = "" + nameBuffer;
        }
        if (BaseScreen.keysPressed(2) && chunkIndex > 0) {
          chunkIndex--;
        }
        if (BaseScreen.keysPressed(4) && chunkIndex < nameBuffer.length() - 1) {
          chunkIndex++;
        }
        // Keys are cleared so the name entry cannot also drive play.
        BaseScreen.resetKeys();
      } else {
        // The hint's time runs down only in playing states; once it is used up the hint is
        // removed.
        if (gameState.state != 0 && gameState.state != 11 && gameState.state != 10 && gameState.state != 8
            && hint != null) {
          if (currentLanguage > 0) {
            currentLanguage -= Application.lastFrameTime;
          } else {
            currentLanguage = 0;
            hint = null;
          }
        }

        switch (gameState.state) {
          case 0:
            // State 0: fire starts the round, with the curtain in mode 0, and hands back to the
            // match front end.
            if (BaseScreen.keysDown(16)) {
              if (MainMenuScreen.gameMode == 0) {
                gameState.setState(11);
              } else {
                gameState.setState(1);
                appendStatusText(GameSequence.getRoundName(ChaseScreen.currentStage));
              }
              GameApp.frontEndScreen.returnToMatch(false);
            }
            break;
          case 1:
            // State 1, aiming and charging: the camera pans with left and right, and the rod base
            // follows.
            updateCamera();
            anchorPos[0] = anchor[0];
            // Holding key bit 8 charges: the first frame resets the charge and raises aimX to
            // groundY, then charge grows by delta up to 1.0 while the rod lowers at minDistance
            // per unit delta.
            if (BaseScreen.keysDown(8)) {
              if (!hasBackground) {
                backgroundY = 0;
                aimX = groundY;
              }
              hasBackground = true;
              // This two-branch form is the 16.16 product (a × b) >> 16 formed in long; with 1.0
              // as one factor it yields delta itself.
              backgroundY += ((0x10000 ^ delta) & 0x8000000) != 0 ? -(int) (-65536L * delta >> 16)
                  : (int) (65536L * delta >> 16);
              if (backgroundY > 65536) {
                backgroundY = 65536;
              }
              decreaseScroll(((minDistance ^ delta) & 0x8000000) != 0 ? -(int) ((long) -minDistance * delta >> 16)
                  : (int) ((long) minDistance * delta >> 16));
              break;
            }
            // Releasing the key after charging casts.
            if (BaseScreen.keysReleased(8) && hasBackground) {
              gameState.setState(2);
            }
            break;
          // State 2 lasts one frame: the cast target moves back by 20 × delta and up by as much,
          // the lure is put there, and the flight setup begins.
          case 2:
            anchorPos[1] -= ((0x140000 ^ delta) & 0x8000000) != 0 ? -(int) (-1310720L * delta >> 16)
                : (int) (1310720L * delta >> 16);
            anchorPos[2] += ((0x140000 ^ delta) & 0x8000000) != 0 ? -(int) (-1310720L * delta >> 16)
                : (int) (1310720L * delta >> 16);
            bodyPos[0] = anchor[0];
            bodyPos[1] = anchorPos[1];
            bodyPos[2] = anchorPos[2];
            gameState.setState(3);
            break;
          case 3: {
            int dy = tensionThreshold - anchorPos[1];
            int dz = fightThreshold - anchorPos[2];
            // Halves the remaining gap each frame: 8.0, 4.0, 2.0, 1.0. The loop leaves for state 4
            // once both integer gaps are 1 or less.
            anchorPos[1] += dy >> 1;
            anchorPos[2] += dz >> 1;
            bodyPos[0] = anchorPos[0];
            bodyPos[1] = anchorPos[1];
            bodyPos[2] = anchorPos[2];
            // aimX rises by scrollOffset × delta but stops at lerpLimit.
            aimX = (aimX += ((scrollOffset ^ delta) & 0x8000000) != 0 ? -(int) ((long) -scrollOffset * delta >> 16)
                : (int) ((long) scrollOffset * delta >> 16)) < lerpLimit ? aimX : lerpLimit;
            if (Math.abs(dy < 0 ? -(-dy >> 16) : dy >> 16) > 1
                || Math.abs(dz < 0 ? -(-dz >> 16) : dz >> 16) > 1) {
              break;
            }
            gameState.setState(4);
            bodyPos[0] = anchorPos[0];
            bodyPos[1] = anchorPos[1];
            bodyPos[2] = anchorPos[2];
            velocity[0] = 0;
            // Rod index over 4 in 16.16: rod 2 gives 0.5, which puts speed halfway from 5.5 to
            // 8.0, at 6.75; the charge then scales the forward speed from 0 to that, and the lure
            // starts rising at 2.0.
            int power = (int) (((long) (angleIndices[0] < 0 ? -(-angleIndices[0] << 16)
                : angleIndices[0] << 16) << 16) / 262144L);
            int speed = FixedPoint.linearInterpolate(power, snapThreshold, drawThreshold);
            velocity[1] = FixedPoint.linearInterpolate(backgroundY, exhaustionThreshold, speed);
            velocity[2] = 131072;
            break;
          }
          // State 4, flight: aimX swings at viewAngle, scaled to between 0.125 and 1.0 within
          // edgeMargin of groundY; the lure moves by its speed and falls at 10.0 per unit delta.
          case 4: {
            int speed = viewAngle;
            if (groundY - aimX < edgeMargin) {
              int ratio;
              int factor = (ratio = (int) (((long) (groundY - aimX) << 16) / edgeMargin)) < 8192 ? 8192
                  : ratio > 65536 ? 65536 : ratio;
              speed = ((speed ^ factor) & 0x8000000) != 0 ? -(int) ((long) -speed * factor >> 16)
                  : (int) ((long) speed * factor >> 16);
            }
            increaseScroll(((speed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -speed * delta >> 16)
                : (int) ((long) speed * delta >> 16));
            bodyPos[0] = bodyPos[0] + (((velocity[0] ^ delta) & 0x8000000) != 0
                ? -(int) ((long) -velocity[0] * delta >> 16) : (int) ((long) velocity[0] * delta >> 16));
            bodyPos[1] = bodyPos[1] + (((velocity[1] ^ delta) & 0x8000000) != 0
                ? -(int) ((long) -velocity[1] * delta >> 16) : (int) ((long) velocity[1] * delta >> 16));
            bodyPos[2] = bodyPos[2] + (((velocity[2] ^ delta) & 0x8000000) != 0
                ? -(int) ((long) -velocity[2] * delta >> 16) : (int) ((long) velocity[2] * delta >> 16));
            velocity[2] -= ((0xa0000 ^ delta) & 0x8000000) != 0 ? -(int) (-655360L * delta >> 16)
                : (int) (655360L * delta >> 16);
            // On reaching height 0 the lure lands with a big ripple, stops, and the lure state 5
            // begins.
            if (bodyPos[2] <= 0) {
              projectPoint(projectedPos, bodyPos);
              layers.spawnEffect(WaterEffects.EFFECT_RIPPLE_BIG, projectedPos[0], projectedPos[1]);
              bodyPos[2] = 0;
              velocity[0] = 0;
              velocity[1] = 0;
              velocity[2] = 0;
              hasBackground = false;
              gameState.setState(5);
            }
            break;
          }
          // State 5, lure in the water: the reel's speed moves the lure with fire, left and right,
          // or strikes when a fish is targeted.
          case 5: {
            updateCamera();
            int speed = ((getHandleAngle() ^ delta) & 0x8000000) != 0 ? -(int) ((long) -getHandleAngle() * delta >> 16)
                : (int) ((long) getHandleAngle() * delta >> 16);
            if (gameState.targetIndex == -1) {
              if (BaseScreen.keysDown(16)) {
                // Fire pulls the lure back towards the rod.
                velocity[1] = -speed;
              }
              boolean moved = false;
              if (BaseScreen.keysPressed(2)) {
                velocity[0] = -speed;
                moved = true;
              } else if (BaseScreen.keysPressed(4)) {
                velocity[0] = speed;
                moved = true;
              }
              // Each press is counted, and every second press calls updateRecruitment.
              if (BaseScreen.keysPressed(2) || BaseScreen.keysPressed(4) || BaseScreen.keysPressed(8) || BaseScreen.keysPressed(16)) {
                if (hintCount > 0) {
                  updateRecruitment();
                  hintCount = 0;
                } else {
                  hintCount++;
                }
              }
              if (moved) {
                long now = System.currentTimeMillis();
                // A ripple spawns at most every 350 ms; a start time later than now, after a clock
                // change, also restarts it.
                if (startTimeMillis == 0L || startTimeMillis > now || now - startTimeMillis > 350L) {
                  startTimeMillis = now;
                  projectPoint(screenPos, bodyPos);
                  layers.spawnEffect(WaterEffects.EFFECT_RIPPLE_SMALL, screenPos[0], screenPos[1]);
                }
              }
            } else if (BaseScreen.keysPressed(8)) {
              projectPoint(screenPos, bodyPos);
              layers.spawnEffect(WaterEffects.EFFECT_SPLASH_MEDIUM, screenPos[0], screenPos[1]);
              if (gameState.isHooked()) {
                gameState.scareNear(bodyPos, 0, true);
                gameState.setState(6);
              } else {
                gameState.releaseFish(gameState.targetIndex);
                gameState.scareNear(bodyPos, 0, true);
                gameState.setState(13);
                messageBox.clearText();
                messageBox.formatText(titleFont, "" + MultiLingual.get(133) + "\n");
                messageBox.formatText(textFont, "" + MultiLingual.get(132) + "");
                messageBox.layout();
              }
            }
            if (!BaseScreen.keysPressed(2) && !BaseScreen.keysPressed(4)) {
              updateCountdown();
            }
            // Speeds are added whole rather than by delta, so the lure's motion here depends on
            // the frame rate.
            bodyPos[0] = bodyPos[0] + velocity[0];
            bodyPos[1] = bodyPos[1] + velocity[1];
            bodyPos[2] = bodyPos[2] + velocity[2];
            // The lure stays within the lake's x range.
            if (bodyPos[0] < FishSimulation.minX) {
              bodyPos[0] = FishSimulation.minX;
            }
            if (bodyPos[0] > FishSimulation.maxX) {
              bodyPos[0] = FishSimulation.maxX;
            }
            // Each frame keeps 95% of the speed, so a push of 1.0 is 0.95 after one frame and
            // about 0.6 after ten.
            int damping = FixedPoint.stringToFP("0.95");
            velocity[0] = ((velocity[0] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -velocity[0] * damping >> 16)
                : (int) ((long) velocity[0] * damping >> 16);
            velocity[1] = ((velocity[1] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -velocity[1] * damping >> 16)
                : (int) ((long) velocity[1] * damping >> 16);
            velocity[2] = ((velocity[2] ^ damping) & 0x8000000) != 0 ? -(int) ((long) -velocity[2] * damping >> 16)
                : (int) ((long) velocity[2] * damping >> 16);
            // Once the lure's y passes the rod base it is out of the water: any target is freed
            // and state 9 waits for fire.
            if (bodyPos[1] < anchor[1]) {
              if (gameState.targetIndex != -1) {
                gameState.releaseFish(gameState.targetIndex);
              }
              gameState.setState(9);
              messageBox.clearText();
              messageBox.layout();
            }
            break;
          }
          // State 6, the fight: the lure follows the hooked fish, and fire reels at the reel's
          // speed scaled by 1 - tension, so at tension 0.75 the pull is a quarter.
          case 6: {
            bodyPos[0] = gameState.positions[gameState.targetIndex][0];
            bodyPos[1] = gameState.positions[gameState.targetIndex][1];
            if (BaseScreen.keysDown(16)) {
              int pull = ((getHandleAngle() ^ delta) & 0x8000000) != 0 ? -(int) ((long) -getHandleAngle() * delta >> 16)
                  : (int) ((long) getHandleAngle() * delta >> 16);
              int reel = ((pull ^ (65536 - gameState.getTension())) & 0x8000000) != 0
                  ? -(int) ((long) -pull * (65536 - gameState.getTension()) >> 16)
                  : (int) ((long) pull * (65536 - gameState.getTension()) >> 16);
              gameState.pullTarget(reel);
              // When the fish nears the surface the landing is queued and the frame ends here,
              // skipping the transition, pan, waves and effects for this frame.
              if (gameState.isNearSurface()) {
                comboCount = 0;
                catchStage = -1;
                messageBox.clearText();
                gameState.queueState(7);
                return;
              }
              dragging = true;
            }
            if (BaseScreen.keysDown(8)) {
              dragging = false;
            }
            // Left and right swing the rod base by accel × delta, clamped to plus or minus
            // friction, and push the lure sideways.
            if (BaseScreen.keysDown(2)) {
              velocity[0] = ((-getHandleAngle() ^ delta) & 0x8000000) != 0 ? -(int) ((long) getHandleAngle() * delta >> 16)
                  : (int) ((long) -getHandleAngle() * delta >> 16);
              anchorPos[0] -= ((accel ^ delta) & 0x8000000) != 0 ? -(int) ((long) -accel * delta >> 16)
                  : (int) ((long) accel * delta >> 16);
              if (anchorPos[0] < -friction) {
                anchorPos[0] = -friction;
              }
              dragging = true;
            } else if (BaseScreen.keysDown(4)) {
              velocity[0] = ((getHandleAngle() ^ delta) & 0x8000000) != 0 ? -(int) ((long) -getHandleAngle() * delta >> 16)
                  : (int) ((long) getHandleAngle() * delta >> 16);
              anchorPos[0] += ((accel ^ delta) & 0x8000000) != 0 ? -(int) ((long) -accel * delta >> 16)
                  : (int) ((long) accel * delta >> 16);
              if (anchorPos[0] > friction) {
                anchorPos[0] = friction;
              }
              dragging = true;
            }
            if (BaseScreen.keysPressed(2) || BaseScreen.keysPressed(4) || BaseScreen.keysPressed(8) || BaseScreen.keysPressed(16)) {
              // Here updateRecruitment waits for a random 0 to 2 further presses.
              if (hintCount > FishSimulation.randomRange(0, 2)) {
                updateRecruitment();
                hintCount = 0;
              } else {
                hintCount++;
              }
            }
            if (!BaseScreen.keysPressed(2) && !BaseScreen.keysPressed(4)) {
              updateCountdown();
            }
            bodyPos[0] = bodyPos[0] + velocity[0];
            bodyPos[1] = bodyPos[1] + velocity[1];
            bodyPos[2] = bodyPos[2] + velocity[2];
            projectPoint(projectedPos, bodyPos);
            // Without a bite, keys 8 and 1 lower or raise the rod; with one, aimX follows tension
            // from groundY down to groundLevel.
            if (!gameState.isFishing()) {
              if (BaseScreen.keysDown(8)) {
                decreaseScroll(((drift ^ Application.fp_deltatime) & 0x8000000) != 0
                    ? -(int) ((long) -drift * Application.fp_deltatime >> 16)
                    : (int) ((long) drift * Application.fp_deltatime >> 16));
              } else if (BaseScreen.keysDown(1)) {
                increaseScroll(((drift ^ Application.fp_deltatime) & 0x8000000) != 0
                    ? -(int) ((long) -drift * Application.fp_deltatime >> 16)
                    : (int) ((long) drift * Application.fp_deltatime >> 16));
              }
            } else {
              aimX = FixedPoint.linearInterpolate(gameState.getTension(), groundY, groundLevel);
              int depth;
              // Within 18.0 of the rod base in depth, aimX is blended further towards groundLevel
              // the closer the fish gets.
              if ((depth = bodyPos[1] - anchor[1]) < 1179648) {
                if (depth < 0) {
                  depth = 0;
                }
                aimX = FixedPoint.linearInterpolate((int) (((long) (1179648 - depth) << 16) / 1179648L), aimX, groundLevel);
              }
            }
            // During a bite the bend jitters by fish size: 4.0 to 5.0 for types 0 and 1, up to
            // 15.0 for types 4 and 5.
            if (gameState.isFishing()) {
              switch (gameState.type[gameState.targetIndex]) {
                case 0:
                case 1:
                  aimY = FishSimulation.randomRange(262144, 327680);
                  break;
                case 2:
                case 3:
                  aimY = FishSimulation.randomRange(458752, 655360);
                  break;
                case 4:
                case 5:
                  aimY = FishSimulation.randomRange(655360, 983040);
                  break;
                default:
                  break;
              }
              // A jitter over 10.0 is capped at 10.0 once the lure's y is above 10.0 and blended
              // down as y falls to -3.0.
              if (aimY > 655360) {
                int height;
                if ((height = bodyPos[1]) > 655360) {
                  aimY = 655360;
                } else if (height > -196608) {
                  aimY = FixedPoint.linearInterpolate((int) (((long) (height - -196608) << 16) / 851968L), aimY, 655360);
                }
              }
            } else {
              aimY = 0;
            }
            updateCamera();
            break;
          }
          // State 7, landing: the first stage moves aim, rod base, height and offset towards the
          // jump targets set in event 7; the second tilts the rod and lifts the fish.
          case 7: {
            int aimSpeed = FixedPoint.stringToFP("30");
            int tiltSpeed = FixedPoint.stringToFP("30");
            int anchorSpeed = FixedPoint.stringToFP("50");
            int offsetSpeed = FixedPoint.stringToFP("50");
            int heightSpeed = FixedPoint.stringToFP("50");
            int depthSpeed = FixedPoint.stringToFP("40");
            int offset = bodyPos[0] - anchor[0];
            if (animTick == 0) {
              aimX = clampStep(aimX, posX,
                  ((aimSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -aimSpeed * delta >> 16)
                  : (int) ((long) aimSpeed * delta >> 16));
              anchor[0] = moveTowards(anchor[0], accelX,
                  ((anchorSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -anchorSpeed * delta >> 16)
                  : (int) ((long) anchorSpeed * delta >> 16), 327680, 8192);
              bodyPos[1] = clampStep(bodyPos[1], jumpPower,
                  ((heightSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -heightSpeed * delta >> 16)
                  : (int) ((long) heightSpeed * delta >> 16));
              int newOffset = clampStep(offset, accelY,
                  ((offsetSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -offsetSpeed * delta >> 16)
                  : (int) ((long) offsetSpeed * delta >> 16));
              bodyPos[0] = anchor[0] + newOffset;
              // clampStep lands exactly on each target, so this test succeeds once every value has
              // arrived.
              if (aimX == posX && anchor[0] == accelX && newOffset == accelY && bodyPos[1] == jumpPower) {
                animTick = 1;
              }
              break;
            }
            if (animTick == 1) {
              aimY = moveTowards(aimY, endAngle,
                  ((tiltSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -tiltSpeed * delta >> 16)
                  : (int) ((long) tiltSpeed * delta >> 16), 1048576, 8192);
              bodyPos[2] = moveTowards(bodyPos[2], endHeight,
                  ((depthSpeed ^ delta) & 0x8000000) != 0 ? -(int) ((long) -depthSpeed * delta >> 16)
                  : (int) ((long) depthSpeed * delta >> 16), 327680, 8192);
              // With tilt and height both there, mode 0 moves to the next round, the landing sound
              // plays once, and state 8 shows the catch.
              if (aimY == endAngle && bodyPos[2] == endHeight) {
                if (MainMenuScreen.gameMode == 0) {
                  FishSimulation.nextRound();
                }
                SoundBank.play(0, 4, false);
                gameState.setState(8);
              }
            }
            break;
          }
          case 8: {
            // The boss: its position follows the lure while the player fills the escape bar before
            // the frame countdown ends.
            if (gameState.targetIndex == FishSimulation.bossFish) {
              gameState.positions[gameState.targetIndex][0] = bodyPos[0];
              gameState.positions[gameState.targetIndex][1] = bodyPos[1];
              gameState.positions[gameState.targetIndex][2] = bodyPos[2];
              // The boss escape window is counted in frames, not milliseconds: 360 frames. Each
              // left/right press adds 2 to backdropAlpha. Filling the bar to fadeLevel releases the boss
              // and clears bossFish.
              if (fullCircle <= 0) {
                // Time out: the boss stays and the round restarts through prepareRound.
                fullCircle = 360;
                gameState.setState(1);
                prepareRound();
                break;
              }
              fullCircle--;
              if (!BaseScreen.keysPressed(2) && !BaseScreen.keysPressed(4)) {
                if (backdropAlpha > 0) {}
                break;
              }
              if (backdropAlpha < fadeLevel) {
                backdropAlpha += 2;
                break;
              }
              // A full bar frees the boss, clears the boss marker, scatters the fish and resets
              // the bar.
              gameState.releaseFish(gameState.targetIndex);
              FishSimulation.bossFish = -1;
              gameState.scareNear(bodyPos, 0, true);
              backdropAlpha = 0;
              resetCamera();
              gameState.setState(1);
              break;
            }
            gameState.positions[gameState.targetIndex][0] = bodyPos[0];
            gameState.positions[gameState.targetIndex][1] = bodyPos[1];
            gameState.positions[gameState.targetIndex][2] = bodyPos[2];
            actionTimer--;
            // After actionTimer runs down, fire goes on: to the results if a timed round has
            // ended, else back to casting.
            if (BaseScreen.keysDown(16) && actionTimer <= 0) {
              if (MainMenuScreen.gameMode == 0 && isCursorReady()) {
                gameState.queueState(10);
              } else {
                gameState.setState(1);
              }
              difficulty = 0;
            }
            break;
          }
          case 9:
            if (BaseScreen.keysDown(16)) {
              gameState.setState(1);
            }
            break;
          // State 10, results: each fire takes one step, and the first fire of a two-step result
          // sets bossActive to show the trophy or loss page.
          case 10:
            animStep = -1;
            if (BaseScreen.keysPressed(16)) {
              if (MainMenuScreen.gameMode == 1) {
                // Losing or drawing in mode 1 shows that page first, then leaves to the main menu.
                if (FishSimulation.opponentTotal >= FishSimulation.playerTotal) {
                  if (!bossActive) {
                    bossActive = true;
                    break;
                  }
                  resetAll();
                  leaveGame(false);
                  break;
                }
                // A win before stage 3 moves on to the next stage through the front end.
                if (ChaseScreen.currentStage < 3) {
                  ChaseScreen.setHint(0);
                  ChaseScreen.state = ChaseScreen.savedState = ChaseScreen.statePlaying;
                  resetAll();
                  GameApp.frontEndScreen.returnToMatch(false);
                  break;
                }
                if (!bossActive) {
                  bossActive = true;
                  break;
                }
                // A win on stage 3 ends the series: its save data is reset, everything is saved
                // and both quick saves are deleted.
                bossActive = false;
                resetAll();
                ChaseScreen.attemptsB = 3;
                ChaseScreen.savedStageAlt = 0;
                ChaseScreen.savedState = 0;
                GameSequence.running = false;
                GameApp.saveAll();
                GameApp.deleteQuickSave(0);
                GameApp.deleteQuickSave(1);
                leaveGame(false);
                break;
              }
              // A timed round with a result shows the score list on the first fire and leaves on
              // the second.
              if (isCursorReady()) {
                // confirmed decides whether a finished round leaves or shows the score list.
                if (confirmed) {
                  confirmed = false;
                  leaveGame(false);
                  break;
                }
                drawScoreList();
                break;
              }
              leaveGame(false);
            }
            break;
          case 11:
            if (BaseScreen.keysDown(16)) {
              gameState.queueState(1);
            }
            break;
          // State 12 has no break, so after its own fire check and timer it also runs state 15's
          // check.
          case 12:
            if (BaseScreen.keysDown(16)) {
              gameState.setState(1);
            }
            updateCountdown();
          case 15:
            if (BaseScreen.keysDown(16)) {
              gameState.setState(1);
            }
            break;
          case 13:
            if (BaseScreen.keysPressed(16)) {
              gameState.setState(5);
            }
            updateCountdown();
            break;
          default:
            break;
        }

        // While the stage event is on in mode 1 the fin moves across at boost per unit delta.
        if (catchStage >= 0 && MainMenuScreen.gameMode == 1 && !isRunning()) {
          flyerPos[0] += ((boost ^ Application.fp_deltatime) & 0x8000000) != 0
              ? -(int) ((long) -boost * Application.fp_deltatime >> 16)
              : (int) ((long) boost * Application.fp_deltatime >> 16);
        }
      }
    }

    // The transition runs after the state machine, so a state set this frame begins its transition
    // now.
    gameState.updateTransition();
    // Action held: fire down while the lure is out or in the fight, or a bite in its first 1.0 of
    // waiting.
    actionHeld = BaseScreen.keysDown(16) && (gameState.state == 5 || gameState.state == 6)
        || gameState.isWaiting() && gameState.elapsed < 65536;
    // The reel sprite advances one frame every 30 ms while the action is held or the fish is
    // biting below full strength, and wraps at frameCount (trailTimer the frame, uiAnimPhase its
    // timer; the line's node count lineNodeCount and rest length lineSegmentLength are not touched).
    if (actionHeld && (uiAnimPhase -= Application.lastFrameTime) < 0) {
      uiAnimPhase = 30;
      if (++trailTimer >= GameScreen.reelImage.numFrames) {
        trailTimer = 0;
      }
    }
    // Holding fire with the lure out spawns a small ripple at most every 350 ms.
    if (actionHeld && gameState.state == 5) {
      long now = System.currentTimeMillis();
      if (startTimeMillis == 0L || startTimeMillis > now || now - startTimeMillis > 350L) {
        startTimeMillis = now;
        projectPoint(screenPos, bodyPos);
        layers.spawnEffect(WaterEffects.EFFECT_RIPPLE_SMALL, screenPos[0], screenPos[1]);
      }
    }

    if (gameState.state != 6) {
      // Maps anchor[0] in [-panRange, panRange] to [0, 1.0]. For example, anchor[0] = 0
      // gives 0x8000. panRange must be non-zero, or the long division throws
      // ArithmeticException.
      viewPanTarget = (viewPanTarget = (int) (((long) (anchor[0] + panRange) << 16) / (panRange << 1))) < 0 ? 0
          : viewPanTarget > 65536 ? 65536 : viewPanTarget;
      viewPan = viewPanTarget;
    } else if (viewPan < viewPanTarget) {
      // In the fight viewPan moves towards its target by bounce × delta and stops on it.
      viewPan = (viewPan += ((bounce ^ delta) & 0x8000000) != 0 ? -(int) ((long) -bounce * delta >> 16)
          : (int) ((long) bounce * delta >> 16)) < viewPanTarget ? viewPan : viewPanTarget;
    } else if (viewPan > viewPanTarget) {
      viewPan = (viewPan -= ((bounce ^ delta) & 0x8000000) != 0 ? -(int) ((long) -bounce * delta >> 16)
          : (int) ((long) bounce * delta >> 16)) > viewPanTarget ? viewPan : viewPanTarget;
    }

    // The wave speed per unit delta is 25 normally, 50 × sinkStep + 25 while sinking back, and 500
    // in state 14.
    if (sinkTime > 0) {
      if (gameState.state != 14) {
        // rate is 50 * sinkStep + 25 per unit delta. In state 14 it is 500 instead, and with no
        // sinkTime it is 25.
        int rate = 50 * sinkStep + 25;
        diagScaleY += (((rate < 0 ? -(-rate << 16) : rate << 16) ^ Application.fp_deltatime) & 0x8000000) != 0
            ? -(int) ((long) -(rate < 0 ? -(-rate << 16) : rate << 16) * Application.fp_deltatime >> 16)
            : (int) ((long) (rate < 0 ? -(-rate << 16) : rate << 16) * Application.fp_deltatime >> 16);
      } else {
        diagScaleY += ((FixedPoint.stringToFP("500") ^ Application.fp_deltatime) & 0x8000000) != 0
            ? -(int) ((long) -FixedPoint.stringToFP("500") * Application.fp_deltatime >> 16)
            : (int) ((long) FixedPoint.stringToFP("500") * Application.fp_deltatime >> 16);
      }
    } else {
      diagScaleY += ((FixedPoint.stringToFP("25") ^ Application.fp_deltatime) & 0x8000000) != 0
          ? -(int) ((long) -FixedPoint.stringToFP("25") * Application.fp_deltatime >> 16)
          : (int) ((long) FixedPoint.stringToFP("25") * Application.fp_deltatime >> 16);
    }
    // Keeps the wave phase within 24 bits so adding to it never overflows.
    diagScaleY &= 0xffffff;
    layers.update();
  }


	/**
	 * Chooses a slot once: when none is chosen it takes the highest-numbered slot marked 0, or
	 * slot 0 if none is, then shows the slot message and a ticker line.
	 */
	public static void chooseEmptySlot(int index) {
		if (FishSimulation.chosenSlot < 0) {
			int freeSlot = 0;
			int i = 0;
			
			while (i < gameState.slotCount) {
				if (gameState.slotFree[i] == 0) {
					freeSlot = i;
				}
				i++;
			}
			
			FishSimulation.chosenSlot = freeSlot;
			setMessage(new StringBuffer().append("").append(MultiLingual.get(239)).append("").toString(), eraseTimer, false);
			appendStatusText(new StringBuffer().append("").append(MultiLingual.get(240)).append("").toString());
		}
	}

	/**
	 * Every 6000 ms the stage event drops one stage; at stage 0 or below resetTimers ends it.
	 */
	private static void updateCountdown() {
		if (coinCount > 6000) {
			if (catchStage > 0) {
				catchStage--;
				coinCount = 0;
			} else {
				resetTimers();
			}
		} else {
			coinCount += Application.lastFrameTime;
		}
	}

	/**
	 * Mode 1 only: with no event a 40% draw starts stage 0 with its message and sound; during one,
	 * every third call raises the stage, with new messages and looping sounds at 1 and 2.
	 */
	private static boolean updateRecruitment() {
		if (MainMenuScreen.gameMode != 1) {
			return false;
		} else {
			if (catchStage < 0) {
				if (FishSimulation.randomRange(0, 100) < 40) {
					catchStage += 1;
					flyerPos[0] = defaultLevels[0];
					coinCount = 0;
					
					if (catchStage == 0) {
						setMessage(new StringBuffer().append("").append(MultiLingual.get(138)).append("").toString(), idleTimeout, true);
					}
					
					appendStatusText(new StringBuffer().append("").append(MultiLingual.get(142)).append("").toString());
					comboCount = 0;
					SoundBank.play(0, 8, false);
				} else {
					hint = null;
				}
			} else {
				comboCount++;
				
				if (comboCount > 2) {
					comboCount = 0;
					catchStage++;
					
					if (catchStage == 1) {
						SoundBank.play(0, 9, true);
						setMessage(new StringBuffer().append("").append(MultiLingual.get(139)).append("").toString(), idleTimeout, true);
						appendStatusText(new StringBuffer().append("").append(MultiLingual.get(143)).append("").toString());
					}
					
					if (catchStage == 2) {
						SoundBank.play(0, 10, true);
						setMessage(new StringBuffer().append("").append(MultiLingual.get(140)).append("").toString(), idleTimeout, true);
						appendStatusText(new StringBuffer().append("").append(MultiLingual.get(144)).append("").toString());
					}
				}
			}
			
			return true;
		}
	}
	
	/**
	 * Fills the score list from table 2, marking the player's entry if it made the table, and sets
	 * confirmed so the next fire leaves.
	 */
	private static void drawScoreList() {
		enemyBuffer.clearText();
		bufferPool[0].clearText();
		bufferPool[1].clearText();

		HiScoreTable table = GameApp.hiscoreTable;
		if (table != null) {
			// The score plus one is what is ranked and inserted.
			int score = GameScreen.score + 1;
			int highlight = table.findRank(2, score);
			int count = table.getCount(2);

			if (highlight != -1) {
				table.insert(2, score, new StringBuffer().append("").append(playerName).toString());

				// locate the freshly inserted entry so it can be marked
				highlight = -1;
				// The inserted entry is found by score and name; with a duplicate the first match
				// is marked.
				for (int i = 0; i < count; i++) {
					if (score == table.getScore(2, i) && 
						table.getName(2, i).compareTo(new StringBuffer().append("").append(playerName).toString()) == 0) {
						highlight = i;
						break;
					}
				}
			}

			enemyBuffer.formatText(textFont,
				new StringBuffer().append(" ").append(MultiLingual.get(13)).append("\n\n").toString());
			
			for (int j = 0; j < count; j++) {
				if (j == highlight) {
					bufferPool[0].formatText(textFont, "> ");
				}
				
				bufferPool[0].formatText(textFont, table.getName(2, j));
				
				int entryScore = table.getScore(2, j);
				// Shown rounded down to tens: 1237 appears as 1230.
				int rounded = entryScore - entryScore % 10;
				bufferPool[1].formatText(textFont, new StringBuffer().append("").append(rounded).append("\n").toString());
				
				if (j == highlight) {
					bufferPool[0].formatText(textFont,
						new StringBuffer().append(" < - ").append(MultiLingual.get(12)).append("\n").toString());
				} else {
					bufferPool[0].formatText(textFont, "\n");
				}
			}
		}

		enemyBuffer.layout();
		bufferPool[0].layout();
		bufferPool[1].layout();
		confirmed = true;
	}

	/**
	 * Puts the result in table 0 when it ranks: the player's total in mode 1, cursorX in mode 0,
	 * then saves.
	 */
	private static void updateCurrentName() {
		int rank;
		if (MainMenuScreen.gameMode == 1) {
			rank = FishSimulation.playerTotal;
		} else {
			rank = cursorX;
		}
		
		HiScoreTable table = GameApp.hiscoreTable;
		if (table == null) {
			return;
		}
		
		int index = table.findRank(0, rank);
		if (index != -1) {
			table.insert(0, rank, new StringBuffer().append("").append(playerName).toString());
			GameApp.saveAll();
		}
	}

	/**
	 * Records a total in table 0 under the player's name and saves, if it ranks.
	 */
	public static void setRankName(int total) {
		HiScoreTable table = GameApp.hiscoreTable;
		if (table == null) {
			return;
		}

		int index = table.findRank(0, total);
		if (index != -1) {
			table.insert(0, total, new StringBuffer().append("").append(playerName).toString());
			GameApp.saveAll();
		}
	}

	public static void setSelectedRank(int weight) {
		// bestWeight is stored even when the weight is zero or negative; only the naming is skipped.
		bestWeight = weight;
		if (bestWeight <= 0) {
			return;
		}
		
		HiScoreTable table = GameApp.hiscoreTable;
		if (table == null) {
			return;
		}
		
		int index = table.findRank(1, bestWeight);
		if (index != -1) {
			table.insert(1, bestWeight, new StringBuffer().append("").append(playerName).toString());
			GameApp.saveAll();
		}
	}

	/**
	 * Steps towards target and snaps on overshoot: from 10 towards 12 with step 5 it lands on 12.
	 */
	private static int clampStep(int current, int target, int step) {
		if (current < target) {
			current += step;
			
			if (current >= target) {
				current = target;
			}
		} else if (current > target) {
			current -= step;
			
			if (current <= target) {
				current = target;
			}
		}

		return current;
	}

	// Moves towards target; within distance of it the speed is scaled down (16.16 fixed point)
	private static int moveTowards(int current, int target, int speed, int distance, int maxFactor) {
		// Example: distance 5.0 and a gap of 2.5 give factor 0.5, so the step halves; the factor
		// never drops below 0.125, so the value still arrives.
		if (current < target) {
			if (target - current < distance) {
				int factor = (int) (((long) (target - current) << 16) / distance);

				if (factor < 8192) {
					factor = 8192;
				} else if (factor > 65536) {
					factor = 65536;
				}

				if (((speed ^ factor) & 0x8000000) != 0) {
					speed = -(int) ((long) -speed * factor >> 16);
				} else {
					speed = (int) ((long) speed * factor >> 16);
				}
			}

			current += speed;
			if (current >= target) {
				current = target;
			}
		} else if (current > target) {
			if (current - target < distance) {
				int factor = (int) (((long) (current - target) << 16) / distance);

				if (factor < 8192) {
					factor = 8192;
				} else if (factor > 65536) {
					factor = 65536;
				}
				
				if (((speed ^ factor) & 0x8000000) != 0) {
					speed = -(int) ((long) -speed * factor >> 16);
				} else {
					speed = (int) ((long) speed * factor >> 16);
				}
			}
			
			current -= speed;
			
			if (current <= target) {
				current = target;
			}
		}

		return current;
	}

	/**
	 * Pans the rod base: left and right accelerate its speed up to a cap, it eases off near the
	 * range edges and slows when no key is held, and hitting a bound stops it.
	 */
	private static void updateCamera() {
		int maxSpeed = panMaxSpeed;
		int accel = panAccel;
		int minX = -panRange;
		int maxX = panRange;
		
		if (gameState.state == 6) {
			maxSpeed = hookedPanMaxSpeed;
			accel = hookedPanAccel;
			// In the fight the range is the hooked fish's x plus or minus boundPadding.
			minX = gameState.hookTargetX - boundPadding;
			maxX = gameState.hookTargetX + boundPadding;
		} else if (gameState.state == 5) {
			maxSpeed = lurePanMaxSpeed;
			accel = lurePanAccel;
			// In mode 5 the bounds are the intersection of the normal range with bodyPos[0] ±
			// lurePanRange.
			minX = minX > bodyPos[0] - lurePanRange ? minX : bodyPos[0] - lurePanRange;
			maxX = maxX < bodyPos[0] + lurePanRange ? maxX : bodyPos[0] + lurePanRange;
		}

		int dt = Application.fp_deltatime;
		boolean moving = false;
		
		// During the flight the keys do not change the pan speed.
		if (gameState.state != 4) {
			if (BaseScreen.keysDown(2)) {
				moving = true;
				elapsed -= ((accel ^ dt) & 0x8000000) != 0 
					? -(int) ((long) -accel * dt >> 16) 
					: (int) ((long) accel * dt >> 16);
				
				if (elapsed < -maxSpeed) {
					elapsed = -maxSpeed;
				}
			}
			
			if (BaseScreen.keysDown(4)) {
				moving = true;
				elapsed += ((accel ^ dt) & 0x8000000) != 0 
					? -(int) ((long) -accel * dt >> 16) 
					: (int) ((long) accel * dt >> 16);
				
				if (elapsed > maxSpeed) {
					elapsed = maxSpeed;
				}
			}
		}

		int velocity = elapsed;
		int slowZone = panRange - panEaseWidth;
		
		// slow down when approaching the scroll bounds
		if (anchor[0] > slowZone && elapsed > 0) {
			// With panRange 16.0 and panEaseWidth 1.5 the slow zone starts at 14.5; at 15.25 the
			// factor is 0.5, and from 15.8 on it stays at 0.125.
			int factor = 65536 - (int) (((long) (anchor[0] - slowZone) << 16) / panEaseWidth);

			if (factor < 8192) {
				factor = 8192;
			} else if (factor > 65536) {
				factor = 65536;
			}
			
			if (((velocity ^ factor) & 0x8000000) != 0) {
				velocity = -(int) ((long) -velocity * factor >> 16);
			} else {
				velocity = (int) ((long) velocity * factor >> 16);
			}
		} else if (anchor[0] < -slowZone && elapsed < 0) {
			int factor = 65536 - (int) (((long) (-anchor[0] - slowZone) << 16) / panEaseWidth);
			
			if (factor < 8192) {
				factor = 8192;
			} else if (factor > 65536) {
				factor = 65536;
			}

			if (((velocity ^ factor) & 0x8000000) != 0) {
				velocity = -(int) ((long) -velocity * factor >> 16);
			} else {
				 velocity = (int) ((long) velocity * factor >> 16);
			}
		}

		if (((velocity ^ dt) & 0x8000000) != 0) {
			anchor[0] += -(int) ((long) -velocity * dt >> 16);
		} else {
			anchor[0] +=(int) ((long) velocity * dt >> 16);
		}

		// With no key held, the speed falls towards zero by accel × dt without passing it.
		if (!moving) {
			if (elapsed > 0) {
				elapsed -= ((accel ^ dt) & 0x8000000) != 0 
					? -(int) ((long) -accel * dt >> 16) 
					: (int) ((long) accel * dt >> 16);

				if (elapsed < 0) {
					elapsed = 0;
				}
			} else if (elapsed < 0) {
				elapsed += ((accel ^ dt) & 0x8000000) != 0 
					? -(int) ((long) -accel * dt >> 16) 
					: (int) ((long) accel * dt >> 16);
				
				if (elapsed > 0) {
					elapsed = 0;
				}
			}
		}

		if (anchor[0] < minX) {
			anchor[0] = minX;
			elapsed = 0;
		} else if (anchor[0] > maxX) {
			anchor[0] = maxX;
			elapsed = 0;
		}
	}

	/**
	 * Lowers aimX by amount, no further than groundLevel.
	 */
	private static void decreaseScroll(int amount) {
		aimX = aimX - amount > groundLevel ? aimX - amount : groundLevel;
	}

	/**
	 * Raises aimX by amount, no further than groundY.
	 */
	private static void increaseScroll(int amount) {
		aimX = aimX + amount < groundY ? aimX + amount : groundY;
	}

	public static void drawHelpText(Graphics graphics, boolean visible) {
		int y = top;
		boolean showHelp = visible;
		Graphics g = graphics;
		BitmapFont font = ScreenStack.fontSmall;
		
		// The help line is drawn at top only with no overlay and when the caller asks.
		if (!isRunning() && showHelp) {
			drawCenteredText(g, font, new StringBuffer().append("").append(MultiLingual.get(120)).append("").toString(), y);
		}
	}

	/**
	 * Sets the ticker text and restarts it at the right edge, from where drawGUI scrolls it left.
	 */
	public static void setStatusText(String text) {
		statusText = text;
		textFont.getTextWidth(statusText);
		statusTimer = BaseScreen.displayWidth;
	}

	/**
	 * Whole pounds come from ounces / 16 and the remainder from ounces % 16.
	 */
	public static String formatWeight(int ounces) {
		weightText = new StringBuffer().append("").append(ounces / 16).append(" ").append(MultiLingual.get(126)).append("").toString();
		
		// 37 ounces gives "2 <unit 126> 5 <unit 125>". The remainder part is dropped when it is
		// zero, and also for negative ounces since % keeps the sign.
		if (ounces % 16 > 0) {
			weightText = new StringBuffer().append(weightText).append(" ").append(ounces % 16).append(" ").append(MultiLingual.get(125)).append("").toString();
		}

		return weightText;
	}

	/**
	 * Replaces the ticker text but restarts the scroll only once the previous text has gone fully
	 * off the left edge.
	 */
	public static void appendStatusText(String text) {
		statusText = new StringBuffer().append("").append(text).toString();
		textFont.getTextWidth(statusText);
		
		if (statusTimer < -textFont.getTextWidth(statusText)) {
			statusTimer = BaseScreen.displayWidth;
		}
	}

	public static void drawCenteredText(Graphics graphics, BitmapFont font, String text, int y) {
		short width = font.getTextWidth(text);
		// Minus binds tighter than >>, so x is (viewWidth - width) / 2. Text wider than the
		// screen gets a negative x.
		font.drawText(graphics, text, viewWidth - width >> 1, y, textClip);
	}

	/**
	 * Text wider than the view is wrapped, each line centred one font height below the last;
	 * narrower text is drawn centred on one line.
	 */
	public static void drawWrappedText(Graphics graphics, BitmapFont font, String text, int y) {
		int lineY = y;
		short width = font.getTextWidth(text);
		
		if (width > viewWidth) {
			String[] lines = font.wrap(text, viewWidth);
			
			int lineIndex = 0;
			while (lineIndex < lines.length) {
				width = font.getTextWidth(lines[lineIndex]);
				int x = viewWidth - width >> 1;
				font.drawText(graphics, lines[lineIndex], x, lineY, textClip);
				lineY += font.getFontHeight();
				lineIndex += 1;
			}
		} else {
			font.drawText(graphics, text, viewWidth - width >> 1, y, textClip);
		}
	}

	/**
	 * Fish weight in ounces over what the line holds, clamped 0..1.0: a 10 lb line with a 20% rod
	 * bonus holds 12 lb (192 oz), so a 96 oz fish gives 0.5; 0 when no fish bites.
	 */
	public static int getBendRatio() {
		if (gameState.isFishing()) {
			// 1 + rod bonus / 100; 6553600 is 100 in 16.16.
			int base = 65536 + (int) (((long) (sinTable[angleIndices[0]] < 0 
				? -(-sinTable[angleIndices[0]] << 16) 
				: sinTable[angleIndices[0]] << 16) << 16) / 6553600L);

			int weight = lineWeightLbs[angleIndices[2]] < 0 
				? -(-lineWeightLbs[angleIndices[2]] << 16) 
				: lineWeightLbs[angleIndices[2]] << 16;

			int scaledWeight;
			if (((weight ^ base) & 0x8000000) != 0) {
				scaledWeight = -(int) ((long) -weight * base >> 16);
			} else {
				scaledWeight = (int) ((long) weight * base >> 16);
			}

			int ratio = (int) (((long) (gameState.getTargetWeight() < 0 
				? -(-gameState.getTargetWeight() << 16) 
				: gameState.getTargetWeight() << 16) << 16) / (scaledWeight << 4));
			
			return ratio < 0 ? 0 : ratio > 65536 ? 65536 : ratio;
		}
		
		return 0;
	}

	/**
	 * The equipped reel's speed as a 16.16 value.
	 */
	private static int getHandleAngle() {
		return rodTable[angleIndices[1]] < 0 
			? -(-rodTable[angleIndices[1]] << 16) 
			: rodTable[angleIndices[1]] << 16;
	}

	/**
	 * Draws the rod as five segments from its base, with a guide line beside it, then the reel
	 * icon in the lower right.
	 */
	public void drawRodBend(Graphics g) {
		int sag = FixedPoint.stringToFP("0.7");
		int offset = FixedPoint.stringToFP("1.0");
		int segments = 5;
		int maxRing = BaseScreen.getScaledX(5);

		if (ImageSequence.clipSet) {
			g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
			ImageSequence.clipSet = false;
		}

		// A copy of the base, so anchor is not moved by the walk.
		int[] point = new int[] {
			anchor[0],
			anchor[1],
			anchor[2]
		};
		
		// transform writes the projected x and y into screenPos[0..1], so each read must
		// follow its own transform call.
		projectPoint(screenPos, point);
		
		int lineX = screenPos[0];
		int lineY = screenPos[1] + lineTension;
		// A second point 1.0 to the side gives the guide line's start.
		point[0] += offset;
		projectPoint(screenPos, point);
		point[0] -= offset;
		int guideX = screenPos[0];
		int guideY = screenPos[1] + lineTension;
		int angle = aimX;		
		// Rod index plus one over five in 16.16, so rod 1 gives 0.4.
		int progress = (int) (((long) (angleIndices[0] + 1 < 0 
			? -(-(angleIndices[0] + 1) << 16) 
			: angleIndices[0] + 1 << 16) << 16) / 327680L);
		int bend = minAngle + 
			(((maxAngle - minAngle ^ progress) & 0x8000000) != 0 
				? -(int) ((long) (-maxAngle - minAngle) * progress >> 16) 
				: 
			(int) ((long) (maxAngle - minAngle) * progress >> 16));
		int segment = 0;

		// Each segment steps along the direction angle, then the guide point is projected 0.7
		// lower; the angle grows by aimY each step, which makes the bend.
		do {
			int dy = ((FixedPoint.sinLut(angle) ^ bend) & 0x8000000) != 0
				? -(int) ((long) -FixedPoint.sinLut(angle) * bend >> 16)
				: (int) ((long) FixedPoint.sinLut(angle) * bend >> 16);
			int dz = 
				((FixedPoint.sinLut(angle + 4194304) ^ bend) & 0x8000000) != 0
				? -(int) ((long) -FixedPoint.sinLut(angle + 4194304) * bend >> 16)
				: (int) ((long) FixedPoint.sinLut(angle + 4194304) * bend >> 16);
			point[1] -= dy;
			point[2] -= dz;
			projectPoint(screenPos, point);
			g.setColor(3880972);
			int nextLineX = screenPos[0];
			int nextLineY = screenPos[1] + lineTension;
			point[2] -= sag;
			projectPoint(screenPos, point);
			point[2] += sag;
			int nextGuideX = screenPos[0];
			int nextGuideY = screenPos[1] + lineTension;
			
			// The first segment is drawn five lines wide in the rod's colour, the middle three
			// three lines wide, and the last narrows so every line meets at the tip.
			switch (segment) {
				case 0:
					g.setColor(9613474);
					g.drawLine(guideX, guideY, nextGuideX, nextGuideY);
					int midX = nextGuideX + nextLineX >> 1;
					int midY = nextGuideY + nextLineY >> 1;
					int span = Math.abs(nextGuideX - nextLineX) > Math.abs(nextGuideY - nextLineY) ? Math.abs(nextGuideX - nextLineX) : Math.abs(nextGuideY - nextLineY);
					int ring = span < maxRing ? span : maxRing;
					// A guide ring is drawn between line and guide, as wide as their gap but no
					// more than maxRing.
					g.drawArc(midX - (ring >> 1), midY - (ring >> 1), ring, ring, 0, 360);
					g.setColor(paletteColors[angleIndices[0]]);
					g.drawLine(lineX - 2, lineY, nextLineX - 2, nextLineY);
					g.setColor(paletteColors[angleIndices[0]]);
					g.drawLine(lineX - 1, lineY, nextLineX - 1, nextLineY);
					g.setColor(4210752);
					g.drawLine(lineX, lineY, nextLineX, nextLineY);
					g.setColor(paletteColors[angleIndices[0]]);
					g.drawLine(lineX + 1, lineY, nextLineX + 1, nextLineY);
					g.setColor(paletteColors[angleIndices[0]]);
					g.drawLine(lineX + 2, lineY, nextLineX + 2, nextLineY);
					break;
				case 1:
				case 2:
				case 3:
					g.setColor(9613474);
					g.drawLine(guideX, guideY, nextGuideX, nextGuideY);

					midX = nextGuideX + nextLineX >> 1;
					midY = nextGuideY + nextLineY >> 1;
					span = Math.abs(nextGuideX - nextLineX) > Math.abs(nextGuideY - nextLineY) ? Math.abs(nextGuideX - nextLineX) : Math.abs(nextGuideY - nextLineY);
					ring = span < maxRing ? span : maxRing;
					g.drawArc(midX - (ring >> 1), midY - (ring >> 1), ring, ring, 0, 360);

					g.setColor(7020043);
					g.drawLine(lineX - 1, lineY, nextLineX - 1, nextLineY);
					g.setColor(7818820);
					g.drawLine(lineX, lineY, nextLineX, nextLineY);
					g.setColor(7020043);
					g.drawLine(lineX + 1, lineY, nextLineX + 1, nextLineY);
					break;
				default:
					// rod tip: all lines converge on the tip point
					g.setColor(9613474);
					g.drawLine(guideX, guideY, nextLineX, nextLineY);
					g.setColor(7020043);
					g.drawLine(lineX - 1, lineY, nextLineX, nextLineY);
					g.setColor(7818820);
					g.drawLine(lineX, lineY, nextLineX, nextLineY);
					g.setColor(7020043);
					g.drawLine(lineX + 1, lineY, nextLineX, nextLineY);						
			}

			lineX = nextLineX;
			lineY = nextLineY;
			guideX = nextGuideX;
			guideY = nextGuideY;
			angle += aimY;
		} while (++segment < segments);

		// The tip is saved for drawFloatAndLine.
		lastTipX = lineX;
		lastTipY = lineY;
		reelSprite.drawImage(g, trailTimer, BaseScreen.displayWidth - (reelSprite.getRectWidth(0) + marginX), BaseScreen.displayHeight - (reelSprite.getRectHeight(0) + pauseMenuIcon.getRectHeight(0) + marginY));
	}


  /**
   * Draws the line from the rod tip to the float: a straight line during a bite, else a ten-node
   * rope with gravity and length limits, then a dot at the float.
   */
  public void drawFloatAndLine(Graphics paramGraphics)
  {
    if (ImageSequence.clipSet) {
      paramGraphics.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
      ImageSequence.clipSet = false;
    }
    // No line is drawn before the cast, while charging, in the curtain or on the results screen.
    if ((gameState.state == 0) || (gameState.state == 1) || (gameState.state == 2) || (gameState.state == 10) || (gameState.state == 11))
    {
      return;
    }
    projectPoint(screenPos, bodyPos);
    // The float carries the wave offset during landing and catch display, like the rod.
    if ((gameState.state == 8) || (gameState.state == 7)) {
      screenPos[1] += lineTension;
    }
    int i = Application.lastFrameTime;

    int k = screenPos[0];
    int l = screenPos[1];

    if (gameState.isFishing()) {
      paramGraphics.setColor(9613474);
      paramGraphics.drawLine(lastTipX, lastTipY, k, l);
      return;
    }

    // gravity applied to the line segments this frame
    int gravity = ((0xa0000 ^ i) & 0x8000000) != 0 ? -(int) (-655360L * i >> 16) : (int) (655360L * i >> 16);

    // A fresh line hangs from the tip with y 50, 40, 31, 23, 16, 10, 5, 1, -2, -4, the gaps
    // shrinking by one each node.
    if (needsInit)
    {
      needsInit = false;
      l = 50;
      int gap = -10;
      for (int j = 0; j < lineNodeCount; j++)
      {
        lineNodeX[j] = (lastTipX < 0 ? -(-lastTipX << 16) : lastTipX << 16);
        lineNodeY[j] = (l < 0 ? -(-l << 16) : l << 16);
        lineNodeVelY[j] = 0;
        l += gap;
        gap++;
      }
      l = screenPos[1];
    }

    // The first node is pinned to the rod tip every frame.
    lineNodeX[0] = (lastTipX < 0 ? -(-lastTipX << 16) : lastTipX << 16);
    lineNodeY[0] = (lastTipY < 0 ? -(-lastTipY << 16) : lastTipY << 16);

    if (!isRunning())
    {
      if (!gameState.isWaiting())
      {
        // Unless waiting, the last node is pinned to the float.
        lineNodeX[(lineNodeCount - 1)] = (k < 0 ? -(-k << 16) : k << 16);
        lineNodeY[(lineNodeCount - 1)] = (l < 0 ? -(-l << 16) : l << 16);
      }
      // During a bite the rest length shortens by 1.0 a frame while above 1.0, pulling the line
      // tight.
      if ((gameState.isFishing()) && (lineSegmentLength > 65536)) {
        lineSegmentLength -= 65536;
      }
      for (int j = 1; j < lineNodeCount; j++)
      {
        int fall = ((lineNodeVelY[j] ^ i) & 0x8000000) != 0 ? -(int) ((long) -lineNodeVelY[j] * i >> 16)
                : (int) ((long) lineNodeVelY[j] * i >> 16);

        // The last node falls only while waiting; otherwise its pinned position stands.
        if (gameState.isWaiting() || j != lineNodeCount - 1) {
          lineNodeY[j] += fall;
        }
        lineNodeVelY[j] += gravity;

        int dx = lineNodeX[j] - lineNodeX[(j - 1)];
        int dy = lineNodeY[j] - lineNodeY[(j - 1)];

        int h = ((dx ^ dx) & 0x8000000) != 0 ? -(int) ((long) -dx * dx >> 16) : (int) ((long) dx * dx >> 16);
        int q = ((dy ^ dy) & 0x8000000) != 0 ? -(int) ((long) -dy * dy >> 16) : (int) ((long) dy * dy >> 16);

        int distance = FixedPoint.sqrt_bits(h + q);
        // pull neighbouring segments together when they are too far apart
        if (distance > lineSegmentLength)
        {
          // Share of the segment beyond its rest length, in 16.16. With distance 8.0 and
          // lineSegmentLength 6.0, excess = 0.25, so the correction below is a quarter of the offset scaled
          // by stiffness.
          int excess = (int) (((long) (distance - lineSegmentLength) << 16) / distance);
          int stiffness = FixedPoint.stringToFP("0.6");
          if ((gameState.isFishing()) || (dragging)) {
            stiffness = FixedPoint.stringToFP("0.8");
          }
          // Each over-stretched pair is pulled together by stiffness × excess of their offset; the
          // first node is never moved and the pinned last node is not pulled.
          if (!gameState.isWaiting())
          {
            if (j != lineNodeCount - 1)
            {
              int pullX = ((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16) : (int) ((long) dx * stiffness >> 16);
              pullX = ((pullX ^ excess) & 0x8000000) != 0 ? -(int) ((long) -pullX * excess >> 16) : (int) ((long) pullX * excess >> 16);
              lineNodeX[j] -= pullX;

              int pullY = ((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16) : (int) ((long) dy * stiffness >> 16);
              pullY = ((pullY ^ excess) & 0x8000000) != 0 ? -(int) ((long) -pullY * excess >> 16) : (int) ((long) pullY * excess >> 16);
              lineNodeY[j] -= pullY;
            }
            if (j > 1)
            {
              int pushX = ((dx ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * stiffness >> 16) : (int) ((long) dx * stiffness >> 16);
              pushX = ((pushX ^ excess) & 0x8000000) != 0 ? -(int) ((long) -pushX * excess >> 16) : (int) ((long) pushX * excess >> 16);
              lineNodeX[j - 1] += pushX;

              int pushY = ((dy ^ stiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * stiffness >> 16) : (int) ((long) dy * stiffness >> 16);
              pushY = ((pushY ^ excess) & 0x8000000) != 0 ? -(int) ((long) -pushY * excess >> 16) : (int) ((long) pushY * excess >> 16);
              lineNodeY[j - 1] += pushY;
            }
          }
          else
          {
            // While waiting only the lower node moves, at half the offset times excess.
            int hangStiffness = FixedPoint.stringToFP("0.5");
            int pullX = ((dx ^ hangStiffness) & 0x8000000) != 0 ? -(int) ((long) -dx * hangStiffness >> 16) : (int) ((long) dx * hangStiffness >> 16);
            pullX = ((pullX ^ excess) & 0x8000000) != 0 ? -(int) ((long) -pullX * excess >> 16) : (int) ((long) pullX * excess >> 16);
            lineNodeX[j] -= pullX;

            int pullY = ((dy ^ hangStiffness) & 0x8000000) != 0 ? -(int) ((long) -dy * hangStiffness >> 16) : (int) ((long) dy * hangStiffness >> 16);
            pullY = ((pullY ^ excess) & 0x8000000) != 0 ? -(int) ((long) -pullY * excess >> 16) : (int) ((long) pullY * excess >> 16);
            lineNodeY[j] -= pullY;
          }
        }
      }
    }

    // The line is not drawn during state 3.
    if (gameState.state != 3) {
      for (int j = 0; j < lineNodeCount - 1; j++)
      {
        // This is j / lineNodeCount in 16.16; for example, node 5 of 10 gives 32768. Because j stops
        // before lineNodeCount - 1, the blend never fully reaches the second colour.
        int fraction = (int) (((long) (j < 0 ? -(-j << 16) : j << 16) << 16)
                / (lineNodeCount < 0 ? -(-lineNodeCount << 16) : lineNodeCount << 16));
        paramGraphics.setColor(GfxUtils.lerpColour(fraction, 9613474, 3953483));
        paramGraphics.drawLine(lineNodeX[j] < 0 ? -(-lineNodeX[j] >> 16) : lineNodeX[j] >> 16,
                lineNodeY[j] < 0 ? -(-lineNodeY[j] >> 16) : lineNodeY[j] >> 16,
                lineNodeX[j + 1] < 0 ? -(-lineNodeX[j + 1] >> 16) : lineNodeX[j + 1] >> 16,
                lineNodeY[j + 1] < 0 ? -(-lineNodeY[j + 1] >> 16) : lineNodeY[j + 1] >> 16);
      }
    }
    paramGraphics.setColor(16777215);
    // This uses the array length, so the dot marks the pinned end only when the arrays hold
    // exactly lineNodeCount entries.
    int last = lineNodeX.length - 1;

    paramGraphics.fillRect(lineNodeX[last] < 0 ? -(-lineNodeX[last] >> 16) : lineNodeX[last] >> 16,
            lineNodeY[last] < 0 ? -(-lineNodeY[last] >> 16) : lineNodeY[last] >> 16, 2, 1);
  }

  /**
   * Puts rod and lure back at the start point, clears speeds and effects, and asks for the line to
   * be laid out and the screen repainted.
   */
  private void resetState() {
      int l = 1;
      GameScreen locala = this;

      layers.clearAll();
      aimX = groundY;
      locala.aimY = 0;
      velocity[2] = 0;
      velocity[1] = 0;
      velocity[0] = 0;
      bodyPos[0] = angleOffsets[0];
      bodyPos[1] = angleOffsets[1];
      bodyPos[2] = angleOffsets[2];
      anchor[0] = angleOffsets[0];
      anchor[1] = angleOffsets[1];
      anchor[2] = angleOffsets[2];
      elapsed = 0;
      // Rest length between line nodes, reset for the next cast.
      lineSegmentLength = BaseScreen.getScaledX(393216);
      locala.needsInit = true;
      locala.dragging = false;
      BaseScreen.forcePaint();
  }

  /**
   * Draws each fish as a quad with round head and tail and a two-triangle fin, shaded by bob and
   * depth, and marks the targeted one.
   */
  public void drawFishInWater(Graphics paramGraphics)
  {
    if (animState == 3)
    {
      hueOffsetA = 0;
      hueOffsetB = 0;
      colorBaseA = 4591624;
      colorBaseB = 4591624;
    }
    for (int i = 0; i < gameState.count; i++) {
      // Fish in state 3 are skipped, as is the target while its splash shows the head.
      if ((gameState.fishState[i] != 3) && ((!layers.splashActive) || (!layers.fishHeadShown) || (gameState.targetIndex != i)))
      {
        int depth = gameState.bobScale[i];
        int nearColor = GfxUtils.lerpColour(depth, colorBaseA, hueOffsetA);
        int farColor = GfxUtils.lerpColour(depth, colorBaseB, hueOffsetB);

        // Depth fraction between the lake's minY and maxY, clamped 0..1.0, blends the near shade
        // into the far one.
        int k = (int) (((long) (gameState.positions[i][1] - FishSimulation.minY) << 16)
                / (FishSimulation.maxY - FishSimulation.minY));
        int shade = k < 0 ? 0 : k > 65536 ? 65536 : k;
        paramGraphics.setColor(GfxUtils.lerpColour(shade, nearColor, farColor));
        // The targeted fish gets its own colour.
        if (i == gameState.targetIndex) {
          paramGraphics.setColor(2228224);
        }
        int heading = gameState.angle[i];
        int length = FishSimulation.fishSizes[gameState.type[i]][1];
        int width = FishSimulation.fishSizes[gameState.type[i]][0];
        int sinHeading = FixedPoint.sinLut(heading);
        int cosHeading = FixedPoint.sinLut(heading + 4194304);

        // sideways swing of the tail
        int tailSwing = (((width ^ FixedPoint.sinLut(gameState.spin[i])) & 0x8000000) != 0
                ? -(int) ((long) -width * FixedPoint.sinLut(gameState.spin[i]) >> 16)
                : (int) ((long) width * FixedPoint.sinLut(gameState.spin[i]) >> 16)) >> 1;
        // Corners 0 and 1 sit at +length and plus or minus width in the fish's heading; 2 and 3 at
        // -length, half the width and shifted by the tail swing.
        for (int corner = 0; corner < 4; corner++)
        {
          switch (corner)
          {
          case 0:
            cornerOffset[0] = (((cosHeading ^ length) & 0x8000000) != 0 ? -(int) ((long) -cosHeading * length >> 16)
                    : (int) ((long) cosHeading * length >> 16)) + (((sinHeading ^ width) & 0x8000000) != 0
                    ? -(int) ((long) -sinHeading * width >> 16) : (int) ((long) sinHeading * width >> 16));
            cornerOffset[1] = (((sinHeading ^ length) & 0x8000000) != 0 ? -(int) ((long) -sinHeading * length >> 16)
                    : (int) ((long) sinHeading * length >> 16)) - (((cosHeading ^ width) & 0x8000000) != 0
                    ? -(int) ((long) -cosHeading * width >> 16) : (int) ((long) cosHeading * width >> 16));
            cornerOffset[2] = 0;
            break;
          case 1:
            cornerOffset[0] = (((cosHeading ^ length) & 0x8000000) != 0 ? -(int) ((long) -cosHeading * length >> 16)
                    : (int) ((long) cosHeading * length >> 16)) + (((sinHeading ^ -width) & 0x8000000) != 0
                    ? -(int) ((long) -sinHeading * -width >> 16) : (int) ((long) sinHeading * -width >> 16));
            cornerOffset[1] = (((sinHeading ^ length) & 0x8000000) != 0 ? -(int) ((long) -sinHeading * length >> 16)
                    : (int) ((long) sinHeading * length >> 16)) - (((cosHeading ^ -width) & 0x8000000) != 0
                    ? -(int) ((long) -cosHeading * -width >> 16) : (int) ((long) cosHeading * -width >> 16));
            break;
          case 2:
            cornerOffset[0] = (((cosHeading ^ -length) & 0x8000000) != 0 ? -(int) ((long) -cosHeading * -length >> 16)
                    : (int) ((long) cosHeading * -length >> 16)) + (((sinHeading ^ tailSwing - (width >> 1)) & 0x8000000) != 0
                    ? -(int) ((long) -sinHeading * (tailSwing - (width >> 1)) >> 16)
                    : (int) ((long) sinHeading * (tailSwing - (width >> 1)) >> 16));
            cornerOffset[1] = (((sinHeading ^ -length) & 0x8000000) != 0 ? -(int) ((long) -sinHeading * -length >> 16)
                    : (int) ((long) sinHeading * -length >> 16)) - (((cosHeading ^ tailSwing - (width >> 1)) & 0x8000000) != 0
                    ? -(int) ((long) -cosHeading * (tailSwing - (width >> 1)) >> 16)
                    : (int) ((long) cosHeading * (tailSwing - (width >> 1)) >> 16));
            break;
          case 3:
            cornerOffset[0] = (((cosHeading ^ -length) & 0x8000000) != 0 ? -(int) ((long) -cosHeading * -length >> 16)
                    : (int) ((long) cosHeading * -length >> 16)) + (((sinHeading ^ (width >> 1) + tailSwing) & 0x8000000) != 0
                    ? -(int) ((long) -sinHeading * ((width >> 1) + tailSwing) >> 16)
                    : (int) ((long) sinHeading * ((width >> 1) + tailSwing) >> 16));
            cornerOffset[1] = (((sinHeading ^ -length) & 0x8000000) != 0 ? -(int) ((long) -sinHeading * -length >> 16)
                    : (int) ((long) sinHeading * -length >> 16)) - (((cosHeading ^ (width >> 1) + tailSwing) & 0x8000000) != 0
                    ? -(int) ((long) -cosHeading * ((width >> 1) + tailSwing) >> 16)
                    : (int) ((long) cosHeading * ((width >> 1) + tailSwing) >> 16));
            break;
          default:
            break;
          }
          cornerPos[0] = (cornerOffset[0] + gameState.positions[i][0]);
          cornerPos[1] = (cornerOffset[1] + gameState.positions[i][1]);
          cornerPos[2] = (cornerOffset[2] + gameState.positions[i][2]);
          projectPoint(projectedPos, cornerPos);

          outlineCorners[corner][0] = projectedPos[0];
          outlineCorners[corner][1] = projectedPos[1];
        }
        // Two triangles fill the quad: 0-1-2 and 0-2-3.
        paramGraphics.fillTriangle(outlineCorners[0][0], outlineCorners[0][1], outlineCorners[1][0], outlineCorners[1][1], outlineCorners[2][0], outlineCorners[2][1]);
        paramGraphics.fillTriangle(outlineCorners[0][0], outlineCorners[0][1], outlineCorners[2][0], outlineCorners[2][1], outlineCorners[3][0], outlineCorners[3][1]);

        int headX = outlineCorners[0][0] + outlineCorners[1][0] >> 1;
        int headY = outlineCorners[0][1] + outlineCorners[1][1] >> 1;
        int tailX = outlineCorners[2][0] + outlineCorners[3][0] >> 1;
        int tailY = outlineCorners[2][1] + outlineCorners[3][1] >> 1;

        int headDx = outlineCorners[0][0] - outlineCorners[1][0];
        int headDy = outlineCorners[0][1] - outlineCorners[1][1];
        // The head circle's diameter is the distance between the two head corners.
        int headRoot = FixedPoint.sqrt_bits((headDx * headDx < 0 ? -(-(headDx * headDx) << 16) : headDx * headDx << 16)
                + (headDy * headDy < 0 ? -(-(headDy * headDy) << 16) : headDy * headDy << 16));
        int headSize = headRoot < 0 ? -(-headRoot >> 16) : headRoot >> 16;

        paramGraphics.fillArc(headX - (headSize >> 1), headY - (headSize >> 1), headSize, headSize, 0, 360);

        int tailDx = outlineCorners[2][0] - outlineCorners[3][0];
        int tailDy = outlineCorners[2][1] - outlineCorners[3][1];
        int tailRoot = FixedPoint.sqrt_bits((tailDx * tailDx < 0 ? -(-(tailDx * tailDx) << 16) : tailDx * tailDx << 16)
                + (tailDy * tailDy < 0 ? -(-(tailDy * tailDy) << 16) : tailDy * tailDy << 16));
        int tailSize = tailRoot < 0 ? -(-tailRoot >> 16) : tailRoot >> 16;

        paramGraphics.fillArc(tailX - (tailSize >> 1), tailY - (tailSize >> 1), tailSize, tailSize, 0, 360);

        int leftDx = outlineCorners[2][0] - outlineCorners[0][0];
        int leftDy = outlineCorners[2][1] - outlineCorners[0][1];
        int rightDx = outlineCorners[3][0] - outlineCorners[1][0];
        int rightDy = outlineCorners[3][1] - outlineCorners[1][1];

        // The fin tip lies 0.2 of the two summed side vectors past the tail centre; each half of
        // the fin joins it to a midpoint of a side.
        int finDx = ((leftDx + rightDx ^ FixedPoint.stringToFP("0.2")) & 0x8000000) != 0
                ? -(int) ((long) -(leftDx + rightDx) * FixedPoint.stringToFP("0.2") >> 16)
                : (int) ((long) (leftDx + rightDx) * FixedPoint.stringToFP("0.2") >> 16);
        int finDy = ((leftDy + rightDy ^ FixedPoint.stringToFP("0.2")) & 0x8000000) != 0
                ? -(int) ((long) -(leftDy + rightDy) * FixedPoint.stringToFP("0.2") >> 16)
                : (int) ((long) (leftDy + rightDy) * FixedPoint.stringToFP("0.2") >> 16);

        int leftFinX = (leftDx >> 1) + tailX;
        int leftFinY = (leftDy >> 1) + tailY;
        int rightFinX = (rightDx >> 1) + tailX;
        int rightFinY = (rightDy >> 1) + tailY;
        int finTipX = finDx + tailX;
        int finTipY = finDy + tailY;

        paramGraphics.fillTriangle(leftFinX, leftFinY, finTipX, finTipY, tailX, tailY);
        paramGraphics.fillTriangle(finTipX, finTipY, rightFinX, rightFinY, tailX, tailY);
        // The hook marker is drawn at the fin tip of the target unless hookStage is 5.
        if ((i == gameState.targetIndex) && (gameState.hookStage != 5)) {
          headerSprite.drawImage(paramGraphics, 3, finTipX, finTipY);
        }
      }
    }
  }

  /**
   * Walks the rod's five segments as drawRodBend does without drawing, so lastTipX and lastTipY
   * are current before the line is drawn.
   */
  private void updateTailSegments()
  {
    anchorPoint[0] = anchor[0];
    anchorPoint[1] = anchor[1];
    anchorPoint[2] = anchor[2];

    projectPoint(screenPos, anchorPoint);

    int i = screenPos[0];
    int j = screenPos[1] + lineTension;

    int angle = aimX;
    int progress = (int) (((long) (angleIndices[0] + 1 < 0 ? -(-(angleIndices[0] + 1) << 16) : angleIndices[0] + 1 << 16) << 16) / 327680L);
    int step = minAngle + (((maxAngle - minAngle ^ progress) & 0x8000000) != 0 ? -(int) ((long) (-maxAngle - minAngle) * progress >> 16)
            : (int) ((long) (maxAngle - minAngle) * progress >> 16));

    // walk five steps along the bending direction from the anchor
    for (int segment = 0; segment < 5; segment++) {
      int dy = ((FixedPoint.sinLut(angle) ^ step) & 0x8000000) != 0
              ? -(int) ((long) -FixedPoint.sinLut(angle) * step >> 16)
              : (int) ((long) FixedPoint.sinLut(angle) * step >> 16);
      int dz = ((FixedPoint.sinLut(angle + 4194304) ^ step) & 0x8000000) != 0
              ? -(int) ((long) -FixedPoint.sinLut(angle + 4194304) * step >> 16)
              : (int) ((long) FixedPoint.sinLut(angle + 4194304) * step >> 16);
      anchorPoint[1] -= dy;
      anchorPoint[2] -= dz;
      projectPoint(screenPos, anchorPoint);
      i = screenPos[0];
      j = screenPos[1] + lineTension;
      angle += aimY;
    }

    lastTipX = i;
    lastTipY = j;
  }

	
	/** Drops the loaded background layers; the view stays empty until a level loads them again. */
	private void removeAll() {
		// All five slots are cleared.
		for (int i = 0; i < 5; i++) {
			backgroundImages[i] = null;
		}
	}

	public void drawBackground(Graphics graphics) {
		// Without the level picture nothing is drawn and every slot is dropped.
		if(backgroundImages[2] == null){
			removeAll();
			return;
		}
		// With no overlay the sky scrolls 0.2 per frame and wraps after twice its width less one
		// pixel.
		if ((!isRunning()) && (backgroundImages[0] != null)) {
			this.backgroundY += FixedPoint.stringToFP("0.2");
			Image localImage = backgroundImages[0];
			int wrapWidth = (localImage.getWidth() << 1) - 1;
			if (this.backgroundY > (wrapWidth < 0 ? -(-wrapWidth << 16) : wrapWidth << 16)) {
				this.backgroundY = 0;
			}
		}
		int scrollX = -this.backgroundY < 0 ? -(this.backgroundY >> 16) : -this.backgroundY >> 16;
		int altTile = 0;
		if ((scrollX & 0x1) != 0){
			if(backgroundImages[1] != null){
				altTile = 1;
			}
		}
		if(backgroundImages[0] != null) {
			// Sky tiles are placed at half of each x, so the sky moves at half the scroll rate.
			for (int tileX = scrollX; tileX < BaseScreen.displayWidth << 1; tileX += (backgroundImages[0].getWidth() << 1) - 1) {
				if (altTile != 0) {
					graphics.drawImage(backgroundImages[1], tileX / 2, 0, 20);
				} else {
					graphics.drawImage(backgroundImages[0], tileX / 2, 0, 20);
				}
			}
		}
		// Water starts just below the level picture.
		int farY = 0 + backgroundImages[2].getHeight();
		// far layer: scroll position scaled by how much wider the image is than the screen
		int farSpan = backgroundImages[3].getWidth() - BaseScreen.displayWidth;
		int farSpanFixed = farSpan < 0 ? -(-farSpan << 16) : farSpan << 16;
		int farOffset = ((viewPan ^ farSpanFixed) & 0x8000000) != 0
				? -(int) ((long) -viewPan * farSpanFixed >> 16)
				: (int) ((long) viewPan * farSpanFixed >> 16);
		int farX = farOffset < 0 ? -(-farOffset >> 16) : farOffset >> 16;
		// With a 240 px water image, a 176 px screen and pan 0.5 the image shifts 32 px left.
		graphics.drawImage(backgroundImages[3], -farX, farY, 20);
		// near layer
		int nearSpan = backgroundImages[2].getWidth() - BaseScreen.displayWidth;
		int nearSpanFixed = nearSpan < 0 ? -(-nearSpan << 16) : nearSpan << 16;
		int nearOffset = ((viewPan ^ nearSpanFixed) & 0x8000000) != 0
				? -(int) ((long) -viewPan * nearSpanFixed >> 16)
				: (int) ((long) viewPan * nearSpanFixed >> 16);
		int nearX = -(nearOffset < 0 ? -(-nearOffset >> 16) : nearOffset >> 16);
		graphics.drawImage(backgroundImages[2], nearX, 0, 20);
		// Level 0 cycles blinkFrame through 0 to 10: frame one for 0 to 2, frame two for 3 to 5,
		// nothing for 6 to 10.
		if (animState == 0) {
			int blinkX = BaseScreen.getScaledX(86);
			if (blinkFrame > 9) {
				blinkFrame = 0;} else {
				blinkFrame += 1;
			}
			if ((blinkFrame >= 0) && (this.blinkFrame < 3)) {
				graphics.drawImage(spriteFrames[0], nearX + blinkX, 0, 20);
			} else {
				if ((blinkFrame >= 3) && (this.blinkFrame < 6)) {
					graphics.drawImage(spriteFrames[1], nearX + blinkX, 0, 20);
				}
			}
		}
	}
	
	/**
	 * Draws a ten-segment vertical gauge that slides from hiddenX to shownX as the transition
	 * runs, with a frame and end caps, filled from the bottom by value (0..1.0).
	 */
	private void drawGauge(Graphics graphics, ImageSequence gauge, int hiddenX, int shownX, int value, boolean hot) {
		this.bounds.x0 = (short) FixedPoint.linearInterpolate(FishSimulation.transitionProgress, hiddenX, shownX);
		this.bounds.w = (short) (gauge.getRectWidth(0) - 6);
		ClipRect rect = this.bounds;
		if (ImageSequence.clipSet) {
			graphics.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
			ImageSequence.clipSet = false;
		}
		// frame around the bar
		GfxUtils.setColor(graphics, 0);
		graphics.fillRect(rect.x0 - 3, rect.y0, 3, rect.h);
		graphics.fillRect(rect.x0 + rect.w, rect.y0, 3, rect.h);
		GfxUtils.setColor(graphics, 8618883);
		graphics.drawLine(rect.x0 - 2, rect.y0, rect.x0 - 2, rect.y0 + rect.h);
		graphics.drawLine(rect.x0 + rect.w + 1, rect.y0, rect.x0 + rect.w + 1, rect.y0 + rect.h);
		gauge.drawImage(graphics, 0, rect.x0 - 3, rect.y0 - gauge.getRectHeight(0));
		gauge.drawImage(graphics, 1, rect.x0 - 3, rect.y0 + rect.h);
		if (ImageSequence.clipSet) {
			graphics.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
			ImageSequence.clipSet = false;
		}
		int segmentCount = 10;
		// number of lit segments, from the 16.16 fixed-point value
		int rounded;
		// value 0.47 (30802): times 10 gives 308020, plus 0.5 gives 340788, whole part 5.0, so
		// five segments light; value 0 lights none.
		if ((rounded = value * 10) < 32768) {
			rounded -= 32768;
		} else {
			rounded += 32768;
		}
		int whole = (rounded < 0 ? -(-rounded & ~0xffff) : rounded & ~0xffff) / 10;
		int level = whole * 10 + 64;
		int litSegments = level < 0 ? -(-level >> 16) : level >> 16;
		if (litSegments < 0) {
			litSegments = 0;
		} else if (litSegments > 10) {
			litSegments = 10;
		}
		int coolOutlineFrom = 707;
		int coolOutlineTo = 49980;
		int hotFillMid = 16744448;
		int hotFillFrom = 16776960;
		int hotOutlineFrom = 11645184;
		int hotOutlineTo = 11206656;
		int hotFillTo = 16711680;
		int segment = 0;
		while (segment < segmentCount) {
			// position of the segment as a 16.16 fraction (589824 is 9 << 16)
			int segmentPos = (int) (((long) (segment < 0 ? -(-segment << 16) : segment << 16) << 16) / 589824L);
			int outlineColour;
			int fillColour;
			if (segment < litSegments) {
				if (hot) {
					outlineColour = GfxUtils.lerpColour(segmentPos, hotOutlineFrom, hotOutlineTo);
					// Fill blends across the lower half to the mid colour and across the upper
					// half away from it.
					if (segmentPos < 32768) {
						fillColour = GfxUtils.lerpColour((segmentPos << 1), hotFillFrom, hotFillMid);
					} else {
						fillColour = GfxUtils.lerpColour((segmentPos << 1) - 65536, hotFillMid, hotFillTo);
					}
				} else {
					outlineColour = GfxUtils.lerpColour(segmentPos, coolOutlineFrom, coolOutlineTo);
					if (segmentPos < 32768) {
						fillColour = GfxUtils.lerpColour((segmentPos << 1), 4337151, 3014653);
					} else {
						fillColour = GfxUtils.lerpColour((segmentPos << 1) - 65536, 3014653, 3014504);
					}
				}
			} else {
				fillColour = 4144959;
				outlineColour = 2039583;
			}
			GfxUtils.setColor(graphics, outlineColour);
			// Segment 0 is drawn in the bottom row and segment 9 at the top.
			graphics.drawRect(bounds.x0, bounds.y0 + (segmentCount - segment - 1) * segmentHeight, bounds.w - 1, segmentHeight);
			GfxUtils.setColor(graphics, fillColour);
			graphics.fillRect(bounds.x0 + 1, bounds.y0 + (segmentCount - segment - 1) * segmentHeight + 1, bounds.w - 2, segmentHeight - 1);
			segment++;
		}
	}
	
	/**
	 * Draws the fight HUD: strength gauge on the left, tension gauge on the right, each sliding in
	 * from off screen, then an arrow for the key group the fish wants.
	 */
	private void drawBattleInfo(Graphics graphics) {
		int x = marginX;
		int iconTop = (bounds.y0 - reelImage.getRectHeight(0));
		int iconY = iconTop - BaseScreen.getScaledY(16);
		reelImage.drawImage(graphics, 0, x, iconY);

		x += (reelImage.getRectWidth(0) - barFrame.getRectWidth(0)) / 2;
		drawGauge(graphics, barFrame, -BaseScreen.getScaledX(20), x + 3, gameState.getStrength(), false);

		x = viewWidth - marginX - reelImage.getRectWidth(1);
		reelImage.drawImage(graphics, 1, x, iconY);

		x += (reelImage.getRectWidth(1) - fishSprite.getRectWidth(0)) / 2;
		int tension = gameState.getTension();
		drawGauge(graphics, fishSprite, viewWidth + BaseScreen.getScaledX(20), x + 3, tension, true);

		int imgHeight;
		imgHeight = 0;
		if (backgroundImages[4] != null) {
			imgHeight = backgroundImages[4].getHeight();
		}

		if(gameState.getStrength() > 0) {
			// The arrow frame is linePhase's whole part, clamped to the frames available.
			int imcIndex = (gameState.linePhase < 0 ? -(-gameState.linePhase >> 16) : gameState.linePhase >> 16);
			imcIndex = (imcIndex < 0 ? 0 : (imcIndex > downArrow.numFrames - 1 ? downArrow.numFrames - 1 : imcIndex));
			// Group 0 shows the down arrow above the boat front; groups 1 and 2 place the right
			// and left arrows to either side, higher up.
			if(gameState.buttonGroup == 0){
				downArrow.drawImage(graphics, imcIndex, (viewWidth >> 1) - (downArrow.getRectWidth(0) >> 1), 
						(viewHeight - (imgHeight + downArrow.getRectHeight(0))));
			} else if(gameState.buttonGroup == 1){
				rightArrow.drawImage(graphics, imcIndex, (viewWidth >> 1) - (rightArrow.getRectWidth(0) >> 1) + rightArrow.getRectWidth(0), 
						(viewHeight - (imgHeight + (rightArrow.getRectHeight(0) << 1))));
			}
			else if(gameState.buttonGroup == 2){
				bubbleImage.drawImage(graphics, imcIndex, (viewWidth >> 1) - (bubbleImage.getRectWidth(0) >> 1) - bubbleImage.getRectWidth(0), 
						(viewHeight - (imgHeight + (bubbleImage.getRectHeight(0) << 1))));
			}
		}
	}


    /**
     * Draws the per-state text and HUD; flag suppresses most text while an overlay or the totals
     * panel is up.
     */
    public void drawGUI(Graphics g)
    {
        if(dragging)
        {
            // This centres barFrame horizontally within reelImage's first frame, offset by
            // marginX.
            int x = marginX + (reelImage.getRectWidth(0) - barFrame.getRectWidth(0)) / 2;
            drawGauge(g, barFrame, x + 3, x + 3, backgroundY, false);
        }
        boolean flag = false;
        if(gameMode == 4)
            flag = true;
        if(isRunning())
            flag = true;
        switch(gameState.state)
        {
        case 0:
            GameApp.frontEndScreen.drawBackground(g);
            messageBox.paint(g);
            drawHelpText(g, true);
            // fall through

        case 9:
        case 11:
        case 12:
        case 15:
            // With an overlay up these states draw nothing.
            if(flag)
                break;
            messageBox.paint(g);
            drawHelpText(g, showHints);
            break;

        case 1:
        case 2:
            if(!flag)
                messageBox.paint(g);
            break;

        case 5:
            if(gameState.isHooked() && !flag)
                drawCenteredText(g, titleFont, MultiLingual.get(129) + "", BaseScreen.getScaledY(60));
            break;

        case 6:
        {
            int j = BaseScreen.getScaledY(60);
            boolean showPrompt = true;
            if(!flag)
            {
                // Above 0.75 tension a warning with two hint lines replaces the usual two-line
                // prompt; early in the fight a flashing line is added.
                if(gameState.getTension() > FixedPoint.stringToFP("0.75"))
                {
                    drawCenteredText(g, titleFont, MultiLingual.get(123) + "", j);
                    if(showHints)
                    {
                        drawCenteredText(g, textFont, MultiLingual.get(127) + "", j + BaseScreen.getScaledY(32));
                        drawCenteredText(g, textFont, MultiLingual.get(128) + "", j + BaseScreen.getScaledY(32) + textFont.getFontHeight());
                    }
                    showPrompt = false;
                } else
                if(gameState.elapsed < 0x40000 && showHints)
                    drawCenteredText(g, titleFont, MultiLingual.get(83) + "", j);
                if(showPrompt)
                {
                    drawCenteredText(g, textFont, MultiLingual.get(74) + "", j + BaseScreen.getScaledY(32));
                    drawCenteredText(g, textFont, MultiLingual.get(75) + "", j + BaseScreen.getScaledY(32) + textFont.getFontHeight());
                }
            }
            drawBattleInfo(g);
            break;
        }

        case 8:
            if(gameState.targetIndex == FishSimulation.bossFish)
            {
                int l = BaseScreen.getScaledY(60);
                drawCenteredText(g, textFont, MultiLingual.get(241) + "", l);
                l += textFont.getFontHeight();
                drawCenteredText(g, textFont, MultiLingual.get(242) + "", l);
                l += textFont.getFontHeight();
                drawCenteredText(g, textFont, MultiLingual.get(243) + "", l);
                l += textFont.getFontHeight();
                // Each unit of backdropAlpha moves 4 from red to green, so 10 draws red maxAlpha
                // - 40 and green 40.
                g.setColor(maxAlpha - (backdropAlpha << 2), 0 + (backdropAlpha << 2), 0);
                // The fill is backdropAlpha px wide inside a frame fadeLevel px wide, centred.
                g.fillRect((BaseScreen.displayWidth >> 1) - (fadeLevel >> 1), l, backdropAlpha, textFont.getFontHeight() - 2);
                g.setColor(0xffffff);
                g.drawRect((BaseScreen.displayWidth >> 1) - (fadeLevel >> 1), l, fadeLevel, textFont.getFontHeight() - 2);
                l += textFont.getFontHeight();
                drawCenteredText(g, textFont, "" + fullCircle, l);
                break;
            }
            animStep = 0;
            if(!flag)
            {
                messageBox.paint(g);
                drawHelpText(g, showHints);
            }
            break;

        case 10:
            // The trophy page: the winning margin picks the image, gold from "/trophy-gold.png"
            // over 100, silver over 50, bronze above 0; a loss shows a text line instead.
            if(bossActive)
            {
                GameSequence.drawBackground(g);
                if(FishSimulation.opponentTotal < FishSimulation.playerTotal)
                {
                    drawCenteredText(g, titleFont, MultiLingual.get(101) + "", (BaseScreen.displayHeight >> 3) - (titleFont.getFontHeight() >> 1));
                    int i = BaseScreen.displayHeight - (titleFont.getFontHeight() << 2);
                    if(FishSimulation.playerTotal - FishSimulation.opponentTotal > 100)
                    {
                        bulletCache.drawImage(g, 0, (BaseScreen.displayWidth >> 1) - (bulletCache.getRectWidth(0) >> 1), (BaseScreen.displayHeight >> 1) - (bulletCache.getRectHeight(0) >> 1));
                        drawCenteredText(g, titleFont, MultiLingual.get(237) + "", i);
                    } else
                    if(FishSimulation.playerTotal - FishSimulation.opponentTotal > 50)
                    {
                        cpuHighSprite.drawImage(g, 0, (BaseScreen.displayWidth >> 1) - (cpuHighSprite.getRectWidth(0) >> 1), (BaseScreen.displayHeight >> 1) - (cpuHighSprite.getRectHeight(0) >> 1));
                        drawCenteredText(g, titleFont, MultiLingual.get(238) + "", i);
                    } else
                    if(FishSimulation.playerTotal - FishSimulation.opponentTotal > 0)
                    {
                        cpuLowSprite.drawImage(g, 0, (BaseScreen.displayWidth >> 1) - (cpuLowSprite.getRectWidth(0) >> 1), (BaseScreen.displayHeight >> 1) - (cpuLowSprite.getRectHeight(0) >> 1));
                        drawCenteredText(g, titleFont, MultiLingual.get(236) + "", i);
                    }
                } else
                {
                    drawCenteredText(g, titleFont, MultiLingual.get(85) + "", (BaseScreen.displayHeight >> 1) - (titleFont.getFontHeight() >> 1));
                }
                drawHelpText(g, showHints);
                break;
            }
            if(!flag)
            {
                // A timed round with the score list built shows the list instead of the message.
                if(MainMenuScreen.gameMode == 0 && confirmed)
                {
                    enemyBuffer.paint(g);
                    bufferPool[0].paint(g);
                    bufferPool[1].paint(g);
                    drawHelpText(g, showHints);
                    break;
                }
                messageBox.paint(g);
                drawHelpText(g, showHints);
            }
            break;

        case 13:
            if(!flag)
            {
                messageBox.paint(g);
                drawHelpText(g, showHints);
            }
            break;

        default:
            break;
        }
        if(gameState.state != 10)
        {
            // The ticker scrolls only with no overlay.
            if(!isRunning())
                statusTimer--;
            textFont.drawText(g, statusText, statusTimer, marginY, textClip);
            StringBuffer buffer = new StringBuffer("");
            int totalSeconds = elapsedMillis / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            buffer.append(minutes + ":");
            if(seconds < 10)
                buffer.append("0" + seconds);
            else
                buffer.append(seconds);
            boolean showTime = true;
            // In mode 1 with under 30 s left a warning is added and the time blinks fast.
            if(MainMenuScreen.gameMode == 1 && elapsedMillis < 30000 && elapsedMillis > 0)
            {
                buffer.append(" - " + MultiLingual.get(104) + "");
                // the warning blinks during the last 30 seconds
                showTime = fastBlinkOn;
            }
            int hudY = ScreenStack.fontSmall.getFontHeight() + marginY;
            if(showTime)
                ScreenStack.fontSmall.drawText(g, "" + buffer, marginX, hudY, textClip);
            String remaining = MultiLingual.get(122) + ":" + gameState.count;
            int remainingX = BaseScreen.displayWidth - ScreenStack.fontSmall.getTextWidth(remaining) - 4;
            boolean showRemaining = true;
            // Fewer than five fish left makes the count blink.
            if(gameState.count < 5)
                showRemaining = fastBlinkOn;
            if(gameState.count > 0 && MainMenuScreen.gameMode != 1 && showRemaining)
                ScreenStack.fontSmall.drawText(g, MultiLingual.get(122) + ":" + gameState.count, remainingX, hudY, textClip);
            if(MainMenuScreen.gameMode != 1)
            {
                int currentScore = score;
                String zeros = "000000";
                String digits = "" + currentScore;
                // score is left-padded with zeros to six digits
                drawCenteredText(g, textFont, "" + (currentScore > 0 ? zeros.substring(0, zeros.length() - digits.length()) + "" + currentScore : zeros), hudY);
            }
            // The catch panel: the fish's name and its weight, 37 oz as "2 lb 5 oz" in the table's
            // units, plus both totals in mode 1; a heavier catch also updates bestWeight.
            if(animStep >= 0 && animStep < 60 && gameState.state == 8)
            {
                short lineHeight = textFont.getFontHeight();
                int lineY = (BaseScreen.displayHeight >> 1) - lineHeight * 3;
                int weight = gameState.getTargetWeight();
                int pounds = weight / 16;
                int ounces = weight % 16;
                int fishId = gameState.type[gameState.targetIndex];
                if(weight > bestWeight)
                    bestWeight = weight;
                drawCenteredText(g, textFont, "" + FishSimulation.labelFor(fishId), lineY);
                lineY += lineHeight;
                String weightLine = pounds + " " + MultiLingual.get(126) + " " + ounces + " " + MultiLingual.get(125) + "";
                drawCenteredText(g, textFont, weightLine, lineY);
                if(MainMenuScreen.gameMode == 1)
                {
                    int totalsY = BaseScreen.displayHeight >> 1;
                    drawCenteredText(g, textFont, "" + playerName, totalsY);
                    totalsY += lineHeight;
                    drawCenteredText(g, textFont, "" + FishSimulation.playerTotal, totalsY);
                    totalsY += lineHeight;
                    drawCenteredText(g, textFont, "CPU", totalsY);
                    totalsY += lineHeight;
                    drawCenteredText(g, textFont, "" + FishSimulation.opponentTotal, totalsY);
                    animStep++;
                }
            } else
            {
                animStep = -1;
            }
        }
        if(!isRunning())
        {
            if(isDebugActive())
            {
                // The pause icon sits in the lower right, and in state 1 of mode 1 the bar icon in
                // the lower left.
                int x = viewWidth - pauseMenuIcon.getRectWidth(0) - (marginX << 1);
                int y = viewHeight - pauseMenuIcon.getRectHeight(0) - marginY;
                pauseMenuIcon.drawImage(g, 0, x, y);
                if(gameState.state == 1)
                {
                    int barY = viewHeight - barSprite.getRectHeight(0) - marginY;
                    if(MainMenuScreen.gameMode == 1)
                        barSprite.drawImage(g, 0, marginX, barY);
                }
            }
        } else
        if(gameMode == 2)
        {
            // Bar 1 is drawn first so bar 0 lands on top. Bar 0's end slot equals its start, so
            // only bar 1 moves: with frame height 20, marginY 4 and viewHeight 200, startY is 176
            // and bar 1 ends at 152.
            for(int bar = 1; bar >= 0; bar--)
            {
                int startY = viewHeight - barSprite.getRectHeight(0) - marginY;
                int endY = viewHeight - (barSprite.getRectHeight(0) + marginY) * (bar + 1);
                // slide each bar from the bottom towards its slot as the input grows
                int y = FixedPoint.linearInterpolate((int)(((long)lastInput << 16) / 16384L), startY, endY);
                barSprite.drawImage(g, bar, marginX, y);
            }

            // The selected entry is framed once the bars have finished sliding.
            if(frameCounter >= 0 && lastInput >= 16384)
            {
                int y = viewHeight - (barSprite.getRectHeight(0) + marginY) * (frameCounter + 1);
                GfxUtils.setColor(g, 268435455);
                g.drawRect(marginX - 1, y - 1, barSprite.getRectWidth(frameCounter) + 2, barSprite.getRectHeight(frameCounter) + 2);
            }
            // The list's text goes over the bars.
            listLayer.paint(g);
        } else
        if(gameMode == 4)
        {
            drawPanelFrame(g, bulletBuffer, -1);
            bulletBuffer.paint(g);
            short y = MainMenuScreen.instance.statusBar.clipRect.y0;
            MainMenuScreen.instance.drawButton(g, 1, MultiLingual.get(151) + "", y, MainMenuScreen.instance.menuButtonHeight, 0, 2);
        }
        // After a round is beaten a bonus banner shows while difficulty counts its frames down;
        // round 2 shows 1500.
        if(difficulty > 0)
        {
            difficulty--;
            drawCenteredText(g, titleFont, MultiLingual.get(122) + " " + "" + MultiLingual.get(121) + "" + " !!!", BaseScreen.getScaledY(84));
            drawCenteredText(g, textFont, (FishSimulation.round + 1) * 500 + " " + MultiLingual.get(5) + "", BaseScreen.getScaledY(84) + titleFont.getFontHeight());
        }
    }

    /**
     * The same frame with no fill colour.
     */
    public final void drawPanelFrame(Graphics graphics, TextLayout panel)
    {
        drawPanelFrame(graphics, panel, -1);
    }

    /**
     * Frames a text panel 8 scaled px larger on every side, clamped to the screen, with an
     * optional fill and a cross-hatch under a white border.
     */
    public static void drawPanelFrame(Graphics graphics, TextLayout panel, int colour)
    {
        int x = panel.clipRect.x0 + panel.rectDocument.x0;
        int y = panel.clipRect.y0 + panel.rectDocument.y0;
        int width = panel.clipRect.w;
        int height = panel.clipRect.h;
        x -= BaseScreen.getScaledX(8);
        if(x < 0)
            x = 0;
        y -= BaseScreen.getScaledY(8);
        if(y < 0)
            y = 0;
        width += BaseScreen.getScaledX(16);
        if(width > viewWidth)
            width = viewWidth - 1;
        height += BaseScreen.getScaledY(16);
        if(height > viewHeight)
            height = viewHeight - 1;
        if(colour >= 0)
        {
            graphics.setColor(colour);
            graphics.fillRect(x, y, width, height);
        }
        GfxUtils.drawCrossHatch(graphics, 0, x, y, width, height);
        if(ImageSequence.clipSet)
        {
            graphics.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
            ImageSequence.clipSet = false;
        }
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, width, height);
    }


    /**
     * Draws the name entry until debugMode is set; after that, layer by layer: background, fish,
     * fin, line, effects, boat, rod, then the menu or the HUD, and the stage icon.
     */
    public final void paint(Graphics graphics) {
        short flyerHeight = ChaseScreen.finImage.getRectHeight(0);
        short flyerWidth = ChaseScreen.finImage.getRectWidth(0);
        if (!debugMode) {
            // name entry: one boxed cell per character, the cursor cell framed
            Graphics gfx = graphics;
            final short lineHeight = ScreenStack.font.getFontHeight();
            final int charWidth = ScreenStack.font.iMaxLetterWidth;
            int boxSize = charWidth;
            // An odd box width gives the cursor's chevrons a single-pixel point.
            if (boxSize % 2 == 0) {
                ++boxSize;
            }
            final int cellStep = charWidth + 2;
            int startX = (BaseScreen.displayWidth - cellStep * GameScreen.nameBuffer.length()) >> 1;
            final int rowY = BaseScreen.displayHeight >> 1;
            int varLen = nameBuffer.length();
            // The first paint fills black and loads the backdrop; later paints draw it.
            if (backdrop == null) {
                gfx.setColor(0x000000);
                gfx.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
                backdrop = ImageSet.loadImage("/winscreen.png");
            } else if (backdrop != null) {
                gfx.drawImage(backdrop, 0, 0, 20);
            }
            char[] chars = nameBuffer.toCharArray();
            GfxUtils.drawCrossHatch(gfx, 0, 0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            for (int lx, rx, charIndex = 0; charIndex < varLen; ++charIndex) {
                int charOffset = (cellStep - ScreenStack.font.getTextWidth("" + chars[charIndex])) >> 1;
                gfx.setColor(0xffffff);
                gfx.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
                // Above and below the cursor cell, lines shrink from both ends each row until they
                // meet, drawing two chevrons.
                for (int i = 0; i < boxSize; ++i) {
                    lx = startX + 2 + i;
                    rx = startX + boxSize - 2 - i;
                    if (charIndex == chunkIndex) {
                        gfx.drawLine(lx, (rowY - 1) - i, rx, (rowY - 1) - i);
                        gfx.drawLine(lx, (rowY + lineHeight + 3) + i, rx, (rowY + lineHeight + 3) + i);
                    }
                    if (lx + 1 == rx) {
                        break;
                    }
                }
                gfx.drawLine(startX + 1, rowY + lineHeight + 1, startX + charWidth - 1, rowY + lineHeight + 1);
                gfx.setColor(0);
                gfx.drawLine(startX + 1, rowY + lineHeight + 2, startX + charWidth - 1, rowY + lineHeight + 2);
                if (charIndex == chunkIndex) {
                    ScreenStack.font.drawText(gfx, "" + chars[charIndex], startX + charOffset, rowY, BaseScreen.visibleRect);
                } else {
                    ScreenStack.font.drawText(gfx, "" + chars[charIndex], startX + charOffset, rowY, BaseScreen.visibleRect);
                }
                startX += cellStep;
            }
            BitmapFont font = ScreenStack.fontSmall;
            drawCenteredText(gfx, font, "" + MultiLingual.get(228) + " ", BaseScreen.displayHeight - (lineHeight << 1));
            drawCenteredText(gfx, font, "" + MultiLingual.get(230) + "", BaseScreen.displayHeight - lineHeight);
            return;
        }
        // The backdrop is dropped so the name entry reloads it next time.
        backdrop = null;
        drawBackground(graphics);
        drawFishInWater(graphics);
        // The fin rises into view while its x is left of scrollY, swims until it passes
        // mid-screen, then sinks away and resets to its start point.
        if (catchStage >= 0 && MainMenuScreen.gameMode == 1 && !isRunning()) {
            final int[] array = {flyerPos[0], flyerPos[1], flyerPos[2]};
            projectPoint(hookPos, array);
            if (hookPos[0] < scrollY) {
                if (flyerPhase < 0) {
                    flyerPhase = 0;
                    flyerClip = flyerHeight;
                } else if (flyerPhase == 0) {
                    if (flyerClip > 0) {
                        --flyerClip;
                    } else {
                        flyerClip = 0;
                        if (hookPos[0] < BaseScreen.displayWidth >> 1) {
                            flyerPhase = 1;
                        }
                    }
                } else if (flyerClip < flyerHeight) {
                    if (hookPos[0] > BaseScreen.displayWidth - flyerWidth) {
                        ++flyerClip;
                    }
                } else {
                    flyerClip = flyerHeight;
                    flyerPos[0] = defaultLevels[0];
                    flyerPhase = -1;
                }
                flyerClipRect[0] = hookPos[0];
                flyerClipRect[1] = hookPos[1];
                flyerClipRect[2] = flyerWidth;
                flyerClipRect[3] = flyerHeight - flyerClip;
                if (hookPos[0] > -flyerWidth && hookPos[0] < BaseScreen.displayWidth + hookPos[0]) {
                    // Two fin images alternate: the first for ticks 0 to 3, the second for 4 to 8.
                    if (flyerAnimTick < 4) {
                        ChaseScreen.finImage.drawImageClipped(graphics, 0, hookPos[0], hookPos[1], flyerClipRect);
                    } else {
                        ChaseScreen.finImage1.drawImageClipped(graphics, 0, hookPos[0], hookPos[1], flyerClipRect);
                    }
                }
                if (flyerAnimTick < 8) {
                    ++flyerAnimTick;
                } else {
                    flyerAnimTick = 0;
                }
            } else {
                flyerPos[0] = defaultLevels[0];
                flyerPhase = -1;
            }
        }

        // diag is the wave: sin of the phase times 10 scaled px, in whole pixels.
        int y = BaseScreen.getScaledX(10);
        // 16.16 fixed-point product of the wave and the scaled base, back to an integer
        int scaledY = y < 0 ? -(-y << 16) : y << 16;
        int waveProduct = ((FixedPoint.sinLut(diagScaleY) ^ scaledY) & 0x8000000) != 0
                ? -(int) ((long) -FixedPoint.sinLut(diagScaleY) * scaledY >> 16)
                : (int) ((long) FixedPoint.sinLut(diagScaleY) * scaledY >> 16);
        int diag = waveProduct < 0 ? -(-waveProduct >> 16) : waveProduct >> 16;

        // In state 14, sinkTime rises by fp_deltatime up to sinkTarget / 2, stepping sinkStep at
        // each of maxLives thresholds. It then snaps to sinkTarget and enters state 15. In other
        // states it falls back to 0. maxLives must not be 0, or the division throws.
        if (gameState.state == 14) {
            if (sinkTime < sinkTarget >> 1) {
                // Each sinkStep threshold is a step of (sinkTarget / 2) / maxLives above the last.
                if ((sinkTime += Application.fp_deltatime) > (sinkTarget >> 1) / maxLives * sinkStep) {
                    ++sinkStep;
                }
            } else {
                sinkTime = sinkTarget;
                gameState.setState(15);
            }
        } else if (sinkTime > 0) {
            if ((sinkTime -= Application.fp_deltatime) < sinkTarget / maxLives * sinkStep) {
                --sinkStep;
            }
        } else {
            sinkTime = 0;
        }
        // Every rod and line point gets this offset, so they bob with the boat.
        lineTension = diag;
        if (ImageSequence.clipSet) {
            graphics.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
            ImageSequence.clipSet = false;
        }
        if (!isRunning()) {
            updateTailSegments();
            drawFloatAndLine(graphics);
        }
        layers.drawLayer(graphics, 0);
        if (backgroundImages[4] != null) {
            int widthDiff = backgroundImages[4].getWidth() - BaseScreen.displayWidth;
            int scaledWidth = widthDiff < 0 ? -(-widthDiff << 16) : widthDiff << 16;
            int scrolled = ((viewPan ^ scaledWidth) & 0x8000000) != 0
                    ? -(int) ((long) -viewPan * scaledWidth >> 16)
                    : (int) ((long) viewPan * scaledWidth >> 16);
            int imageX = -(scrolled < 0 ? -(-scrolled >> 16) : scrolled >> 16);
            int imageY;
            // The boat front is bottom-aligned, moved down by y + diag, and never raised above
            // bottom-aligned: y 10 and diag -10 give bottom-aligned, diag 5 puts it 15 px lower.
            if ((imageY = y + (BaseScreen.displayHeight - backgroundImages[4].getHeight()) + diag) < BaseScreen.displayHeight - backgroundImages[4].getHeight()) {
                imageY = BaseScreen.displayHeight - backgroundImages[4].getHeight();
            }
            graphics.drawImage(backgroundImages[4], imageX, imageY, 20);
        } else {
            if (ImageSequence.clipSet) {
                graphics.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
                ImageSequence.clipSet = false;
            }
            graphics.setColor(11842997);
            final int yA = y + (BaseScreen.displayHeight - BaseScreen.getScaledX(48)) + diag;
            graphics.fillRect(0, yA, BaseScreen.displayWidth, BaseScreen.displayHeight - yA);
            graphics.setColor(15132647);
            graphics.fillRect(0, yA + 4, BaseScreen.displayWidth, BaseScreen.displayHeight - yA);
        }
        if (!isRunning()) {
            if (gameState.state != 0 && gameState.state != 11 && gameState.state != 10) {
                drawRodBend(graphics);
            }
            // Effects layer 1 is drawn over the rod.
            layers.drawLayer(graphics, 1);
        }
        // With the menu up it is drawn instead of the HUD: the leave confirmation with its two
        // buttons, or the menu with its cursor and the back button while in the sub-menu.
        if (gameMode == 1) {
            if (ImageSequence.clipSet) {
                graphics.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
                ImageSequence.clipSet = false;
            }
            short barHeight = MainMenuScreen.gfxButtonIcons.getRectHeight(0);
            int labelY = viewHeight - barHeight;
            if (paused) {
                drawPanelFrame(graphics, activeFish, -1);
                activeFish.paint(graphics);
                MainMenuScreen.instance.drawButton(graphics, 0, "" + MultiLingual.get(158) + "", labelY, MainMenuScreen.instance.menuButtonHeight, 0, 0);
                MainMenuScreen.instance.drawButton(graphics, 1, "" + MultiLingual.get(155) + "", labelY, MainMenuScreen.instance.menuButtonHeight, 0, 1);
            } else {
                MainMenuScreen.instance.drawChalkCursor(graphics, currentFish);
                currentFish.paint(graphics);
                MainMenuScreen.instance.drawButton(graphics, 0, "" + MultiLingual.get(154) + "", labelY, MainMenuScreen.instance.menuButtonHeight, 0, 0);
                if (awaitingInput) {
                    MainMenuScreen.instance.drawButton(graphics, 1, "" + MultiLingual.get(151) + "", labelY, MainMenuScreen.instance.menuButtonHeight, 0, 2);
                }
            }
        } else {
            drawGUI(graphics);
            // showHints makes the hint flash; it is also hidden in states 8 and 10.
            if (gameState.state != 10 && gameState.state != 8 && hint != null && showHints) {
                drawCenteredText(graphics, ScreenStack.font, hint, BaseScreen.displayHeight >> 3);
            }
        }
        // The stage icon sits at the top right, one font line down.
        int iconX = BaseScreen.displayWidth - (bubbleImage.getRectWidth(4) >> 1);
        int iconY = (bubbleImage.getRectHeight(4) >> 1) + GameScreen.textFont.getFontHeight();
        // For stages 0..2, deathCount steps up to 1 + catchStage and back to 0. One step is
        // taken every 6 - catchStage frames, so stage 0 steps every 6 frames and stage 2 every
        // 4.
        if (gameState.state != 10 && catchStage >= 0) {
            if (catchStage < 3) {
                if (hintTicks > 4 - catchStage) {
                    if (bonusCount == 0) {
                        if (deathCount < 1 + catchStage) {
                            ++deathCount;
                        } else {
                            deathCount = 1 + catchStage;
                            bonusCount = 1;
                        }
                    } else if (deathCount > 0) {
                        --deathCount;
                    } else {
                        deathCount = 0;
                        bonusCount = 0;
                    }
                    hintTicks = 0;
                } else {
                    ++hintTicks;
                }
                if (deathCount < 0) {
                    deathCount = 0;
                }
                if (deathCount > 1 + catchStage) {
                    deathCount = 1 + catchStage;
                }
                bubbleImage.drawImage(graphics, deathCount, iconX - (bubbleImage.getRectWidth(deathCount) >> 1), iconY - (bubbleImage.getRectHeight(deathCount) >> 1));
                // Returning here skips the move to state 14 until catchStage reaches 3.
                return;
            }
            // Repeated every frame while catchStage is 3 or more and the state is not 10.
            gameState.setState(14);
        }
    }

    /**
     * Ends the stage event and its icon, shows a hint, frees any target fish, scatters the school,
     * and clears the player's stats and total.
     */
    private static void prepareRound() {
        setMessage("" + MultiLingual.get(141) + "", idleTimeout, true);
        catchStage = -1;
        sinkTime = 0;
        deathCount = 0;
        bonusCount = 0;
        hintTicks = 0;
        hintCount = 0;
        flyerPhase = -1;
        if (gameState.targetIndex != -1) {
            gameState.releaseFish(gameState.targetIndex);
        }
        gameState.scareNear(bodyPos, 0, true);
        FishSimulation.resetStats();
        FishSimulation.playerTotal = 0;
    }

    /**
     * Fills the status list with a heading and the text for the selected entry, 0 or 1.
     */
    private static void showStatusMessage() {
        listLayer.clearText();
        listLayer.formatText(textFont, "" + MultiLingual.get(228) + ":\n");
        switch (frameCounter) {
            case 0:
                listLayer.formatText(textFont, "" + MultiLingual.get(229) + "");
                break;
            case 1:
                listLayer.formatText(textFont, "" + MultiLingual.get(226) + "");
                break;
            default:
                break;
        }
        listLayer.layout();
    }

    /**
     * Clears the round's state, saves when a save slot is selected or forceSave is set, closes any
     * overlay and returns to the main menu.
     */
    public static void leaveGame(boolean forceSave) {
        Application.gc();
        GameScreen.hint = null;
        resetCamera();
        resetPlayer();
        resetTimers();
        resetStats();
        if (MainMenuScreen.selectedIndex != -1 || forceSave) {
            GameApp.saveAll();
        }
        gameMode = 0;
        ((ScreenStack) GameApp.frontEndScreen).popScreenUntil(MainMenuScreen.mainMenu, null);
    }

    /**
     * A new hint replaces the current one only when none is timing or b forces it; the int sets
     * its duration in milliseconds.
     */
    public static void setMessage(String string, int currentLanguage, boolean b) {
        if (GameScreen.currentLanguage == 0 || b) {
            GameScreen.hint = string;
            GameScreen.currentLanguage = currentLanguage;
        }
    }
}
