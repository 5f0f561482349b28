/*
 * Runs the hunting screen: it loads the level art and the arcade tables, steps the hunt every
 * frame in process(), tests shots against animals and scenery props in findTarget, and draws the
 * scene, HUD and dialogs in paint. Almost all state is static and shared with other classes
 * through public fields such as level, score, timeLimit, hunt_points and totalAmmo, while
 * HuntController.state (0 to 4) picks which branch of process and paint runs. The constructor must
 * run first, because it builds level, loads the atlases and arcade tables, and sets cameraFrame,
 * which computeCameraOffset needs. A hunt then goes through beginCareer or startArcade, then
 * startLevel to place the props and ground bands, then initAnimals to spawn and skin the animals.
 * close drops most images and open reloads them for the animals still in play.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.BitVector;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.render.Projection;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the control handler of both screenOptions and quitDialog, which the constructor points
 * at this object, so every item chosen in either dialog arrives in controlExecuted.
 */
public final class GameScreen extends ScreenLayout implements ControlHandler {

    /* ------------------------------------------------------------------ */
    /* Hunt state                                                          */
    /* ------------------------------------------------------------------ */

    public static HuntController level;

    /** Current animal instances, one per active spawn slot */
    Animal[] animals = null;

    /** Animation speed factor per animal slot (16.16) */
    public int[] animalProgress = new int[15];

    /** Animation timer per animal slot */
    public int[] animalTimers = new int[15];

    /** Score popup text per animal slot */
    private String[] popupTexts = new String[15];
    /**
     * Set to 65536 (1.0 in 16.16) together with the popup text in onAnimalHit, indexed by the same
     * animal slot as popupTexts.
     */
    private int[] popupAlpha = new int[15];

    /** Hit-test bitmap of the scenery props and its cell size */
    private BitVector hitMask = null;
    /**
     * Read as the first byte of the scene file by loadScene; bonusForHit divides sprite pixel
     * coordinates by it to find the mask cell, so the default 1 means one mask bit per pixel.
     */
    private int hitScale = 1;

    /** Width of the scrolling foreground strip */
    private static int cameraLimit = BaseScreen.displayWidth << 2;

    /** Screen Y of the lowest visible ground line */
    private static int groundLimit;

    /** Horizon elevation per level (pixels) */
    private static final int[] levelElevation;

    /** Horizon scroll speed per level */
    private static final int[] groundRate;

    /** Asset base paths per level */
    private static String[] levelPrefix;
    /**
     * Like the other prefix tables below, this one is indexed by levelIndex 0-3 and read by
     * loadBackgrounds; entries repeat, so level 3 takes its ground from the "/forest" files.
     */
    private static String[] levelPrefixGround;
    private static String[] levelPrefixForeground;
    private static String[] levelPrefixSky;
    private static String[] levelPrefixMap;

    /**
     * These names are only used to fill the animalNames table in the static block.
     */
    private static String deer;
    private static String boar;
    private static String bearMid;
    private static String pinewolf;

    /** Two-line announcement caption */
    private static String captionTop;
    /**
     * Drawn under captionTop by paint while messageDelay is above zero; showCaption sets both
     * lines.
     */
    private static String captionBottom;

    /** Cell-file names per animal type and zone (near, mid, far); null = not present */
    private static String[][] animalNames;

    /** Animal names used to set up animal instances */
    private static String[] atlasNames;

    /** Scale factors per animal type and zone (16.16), 0 = not present */
    private static int[][] animalScales;

    /** Far edge of each depth zone (16.16) */
    public static final int[] distanceBands;

    /** Scenery prop frame indices [location][zone][prop] */
    private static final int[][][] animalFrameIndices;

    /** Scenery prop X positions [location][zone][prop] on a 640-unit strip */
    private static final int[][][] layerPositions;

    /** Base points per animal type */
    private static short[] animalScores;

    /** World positions of the scenery props per zone */
    public static int[][][] animalHitAreas;

    /** Prop frames that carry extra detail sprites [level][zone] */
    private static int[][][] specialFrames;

    /** Detail sprite offsets [level][zone][frame][spot][x,y] */
    private static int[][][][][] hitZones;

    /** Detail sprite frame [level][zone] */
    private static int[][] hitZoneIndices;

    /* ------------------------------------------------------------------ */
    /* Shared resources                                                    */
    /* ------------------------------------------------------------------ */

    private static ImageSet sceneAtlas;
    /**
     * Reloaded in open but left loaded by close, which unloads only sceneAtlas, menuBarAtlas and
     * the animal atlases.
     */
    private static ImageSet gameAtlas;
    private static ImageSet menuBarAtlas;

    /**
     * Both fonts are copied from ScreenStack in the constructor; bodyFont stays null until then.
     */
    private static BitmapFont headerFont;
    private static BitmapFont bodyFont;

    /** Animal cell-files [animalType][zone] */
    private ImageSet[][] animalAtlases = new ImageSet[10][3];

    /** Level images: horizon, background, ground, mid-far, mid-mid, mid-near, foreground */
    private static ImageSequence[] backgroundImages;

    /**
     * Picked in setupAnimalState by the weapon index GameApp.score; paint reads its frame count to
     * choose between recoil offsets and recoil frames.
     */
    private static ImageSequence weaponIcon;
    /**
     * Falls back to "crosshair-rifle" when the weapon has no crosshair of its own in gameAtlas.
     */
    private static ImageSequence crosshairImage;
    private static ImageSequence gameIcon;
    private static ImageSequence pauseImage;
    private static ImageSequence animalIcon;
    public static ImageSequence starIcon;
    /**
     * Loaded once in the constructor and drawn centred on the weapon selection screen.
     */
    private static Image gunCaseImage;

    /** Upgrade shop icons */
    private static ImageSequence[] ammoIcons;

    /**
     * Five-row cell layout whose rows are refilled by handleEvent and resetMessageLayout; the
     * constructor gives it the same clip rectangle as topBar.
     */
    private static CellLayout screenLayout;
    /**
     * Holds the summary, game over and notice text that screenLayout places in its second row.
     */
    private static TextLayout topBar;
    /**
     * Laid out together with textBoxes when the arcade game-over table is built.
     */
    private static TextLayout[] sideBars;
    /**
     * On game over, box 0 holds the scores and box 1 the names with the "> " and " <" marker
     * around the new entry.
     */
    private static TextLayout[] textBoxes;

    /* ------------------------------------------------------------------ */
    /* Weapon / aim state                                                  */
    /* ------------------------------------------------------------------ */

    private int walkPhase = 0;
    /**
     * Weapon height offset in pixels computed by paint; process adds it to the muzzle flash Y, so
     * the flash follows the weapon as drawn on the last frame.
     */
    private int bobOffset = 0;
    /**
     * Grows by the frame time in 16.16 seconds and drives the sine sway of the crosshair in
     * process.
     */
    private int shakePhase = 0;
    /**
     * Current sway strength in 16.16 that scales the crosshair sway; process moves it toward
     * targetAngle by fp_deltatime each frame, so it changes by 1.0 per second.
     */
    private int cameraAngle = 0;
    /**
     * Set each active frame from HuntController: getRewardValue while a shot is settling, scoreFor
     * otherwise.
     */
    private int targetAngle = 0;
    /**
     * Set by every shot and cleared once cameraAngle has reached targetAngle, so the sway eases
     * from its post-shot value back to the resting one.
     */
    private boolean aimSettling = false;

    /**
     * pitchLow (0.5) is where the weapon starts to drop, pitchHigh (0.75) caps the vertical aim,
     * and pitchBob is the scaled pixel distance the weapon drops at full pitch.
     */
    private static final int pitchLow;
    private static final int pitchHigh;
    private static final int pitchBob;

    /* ------------------------------------------------------------------ */
    /* Dialogs                                                             */
    /* ------------------------------------------------------------------ */

    private static MenuLayout activeScreen;

    /**
     * Pause dialog; its cheat item is hidden or shown and the dialog re-sized each time the pause
     * key opens it.
     */
    private static MenuLayout screenOptions;
    private static GuiControl continueItem;
    private static GuiControl retryItem;
    private static GuiControl mainMenuItem;
    private static GuiControl quitItem;
    private static GuiControl cheatWinItem;

    /**
     * Second dialog opened from the pause dialog's main-menu item.
     */
    private static MenuLayout quitDialog;
    private static GuiControl resultContinueItem;
    private static GuiControl resultBackItem;
    private static GuiControl resultMainItem;

    /** 0 = playing, 1 = pause dialog open, 3 = caption shown */
    private static int screenState;
    /**
     * Grows by fp_deltatime while an overlay is open and is capped at 16384 (0.25 in 16.16).
     */
    private static int fadeLevel;
    /**
     * Set by showMessage; in state 4 it switches the caption to the two-button prompt and its key
     * handling.
     */
    private static boolean endOfRound;
    /**
     * Number of HUD kill-count slots: 5 at class load, 1 after beginCareer and 3 in arcade.
     * countTexts and countTextWidths are sized from the value present when the screen is built, so
     * later values must stay at or below it.
     */
    private static int slotCount;

    /* ------------------------------------------------------------------ */
    /* Arcade tables                                                       */
    /* ------------------------------------------------------------------ */

    private static byte[] locationData;
    /**
     * Arcade kill target per HUD slot and location, from columns KillType1-3; findSlot reads
     * killTypes[slot][locationIndex].
     */
    private static byte[][] killTypes;
    /**
     * Arcade columns DontKillType1-3, PenaltyPoints1-3 and ClipsPerKill1-3, each indexed
     * [slot][location]; only the first three rows are filled from the file.
     */
    private static byte[][] dontKillTypes;
    private static short[][] penaltyPoints;
    private static short[][] clipsPerKill;
    /**
     * Per-location column TimeSecs of the arcade table.
     */
    private static short[] timeSecs;
    private static short[] populationTotal;
    /**
     * Animal type of each of the five population columns per location; the value 10 means the
     * column is empty and initAnimals skips it.
     */
    private static byte[][] populationTypes;
    /**
     * Percent thresholds that initAnimals compares with a 1-100 roll to pick the one extra animal.
     */
    private static short[][] populationChances;
    /**
     * Guaranteed number of animals per population column and location.
     */
    private static short[][] populationMins;

    public static int score;
    /**
     * Mission outcome read by handleEvent: 0 when the mission is won, 1 when time ran out, 2 when
     * a non-mission animal was killed, and 3 as set by setRoundResultFinal.
     */
    public static int roundResult;

    /**
     * updateBlink flips blinkOn each time blinkCounter passes blinkPeriod (500 ms of
     * Application.lastFrameTime).
     */
    private static int blinkCounter;
    private static int blinkPeriod;
    private static boolean blinkOn;

    /**
     * Screen size and visible clip cached by the constructor and used by all drawing and
     * projection code.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static ClipRect textClip;
    /**
     * Smallest caption height, set in the constructor from the portrait image, one small-font line
     * and twice the padding.
     */
    private static int captionMinHeight;
    private static int padding;

    public static EffectManager effects;

    /** Index into the level prefix tables [0-3] */
    private int levelIndex = -1;

    /** Remaining hunt time in milliseconds */
    public static int timeLimit;
    /**
     * Arcade location column used to index every arcade table; startArcade picks it at random.
     */
    public static int locationIndex;
    /**
     * Arcade points, raised in onAnimalHit by the animal's base score times the speed multiplier.
     */
    public static int points;
    /**
     * Number of kills in the current hunt, cleared by startLevel in arcade mode.
     */
    public static int recordTotal;

    /** Kills per animal type */
    public static int[] hunt_points;

    /**
     * Set when a flashbang is thrown; the next paint fills the screen white once and clears it.
     */
    private static boolean flashPending;
    /**
     * Widest of the four weapon labels in the small font, found by reset.
     */
    private int maxLabelWidth = 0;
    /**
     * Set by beginCareer for non-arcade modes so the next startLevel calls restoreLevel once and
     * then clears it.
     */
    public static boolean campaign;
    /**
     * Per-type spawn counts for ten animal types, rebuilt by initAnimals from the population
     * tables and handed to spawnWave.
     */
    private static int[] localCount;

    /* ------------------------------------------------------------------ */
    /* Camera                                                              */
    /* ------------------------------------------------------------------ */

    private static int[][] viewMatrix;
    /**
     * Filled by updateCamera through Projection.lookAt and Projection.setPerspective.
     */
    private static int[][] projectionMatrix;
    /**
     * 0.75 in 16.16, passed to setPerspective on every camera rebuild.
     */
    private static int camFov;
    /**
     * Index into Projection.frameKeys used by computeCameraOffset; it is -1 until updateCamera
     * sets it to 0, so the constructor's updateCamera call must come before any offset is
     * computed.
     */
    private static int cameraFrame;
    /**
     * Set in process while the aim pans sideways; paint rebuilds the camera and clears it.
     */
    private static boolean camChanged;
    private static int[] camRight;
    private static int[] camLook;
    private static int[] tmpCam;
    private static int[] camPos;

    /**
     * Stage index taken from GameApp.stageTimer; startLevel uses it to pick the prop rows of
     * animalFrameIndices and layerPositions.
     */
    private int currentLocation = 0;
    /**
     * Four-element output of Projection.project that projectPoint converts from 16.16 to pixels.
     */
    private static int[] tmpProj;
    /**
     * Cleared when the quit item shows the end-of-round caption, which also hides the crosshair
     * and weapon; both state 4 exits set it again.
     */
    private boolean canAim = true;
    /**
     * Makes the reload sound play once; showNotice sets it back to false.
     */
    private boolean ammoWarningShown = false;

    /** Milliseconds elapsed in the current frame */
    public static int frameTime;
    /**
     * Scratch copy of an animal position that drawLayer hands to projectPoint.
     */
    private static int[] animalPosCopy;

    /* ------------------------------------------------------------------ */
    /* Hit test results                                                    */
    /* ------------------------------------------------------------------ */

    public static int hitResult;
    /**
     * Index of the hit animal slot or prop within its zone.
     */
    public static int hitIndex;
    /**
     * Zone (0 near, 1 mid, 2 far) of the last hit, -1 when nothing was hit.
     */
    public static int hitSlot;
    /**
     * Bone index of the hit, or 999 when the front right leg's second rectangle test also matched.
     */
    public static int hitFrame;
    /**
     * Set when a bird is hit so the bird wins over a prop already hit in the same zone; cleared
     * when findTarget takes the animal hit.
     */
    private boolean aimPending = false;

    /**
     * Y of the blinking prompt; the constructor puts it one small-font line above the bottom and
     * the weapon selection paint moves it above the menu button.
     */
    private static int hintY;
    /**
     * Caption time left in 16.16 seconds; showCaption sets 131072 (2.0) and process subtracts
     * fp_deltatime while in state 2.
     */
    public static int messageDelay;
    /**
     * Cleared by clearCaption on each dialog action and hunt event.
     */
    private static String caption_heading;
    private static String caption_footing;
    /**
     * Pixel position of the countdown text, scaled from 10, 10.
     */
    private static int timerX;
    private static int timerY;

    /**
     * Arcade points label, built by refreshHud and null in other modes so drawHud skips it.
     */
    private String scoreText = null;
    /**
     * Right-aligned X of scoreText with a scaled 4 px margin.
     */
    private int scoreTextX;
    /**
     * Kill-count text per HUD slot, null when the slot has no animal type.
     */
    private String[] countTexts = new String[GameScreen.slotCount];
    /**
     * Text width plus a scaled 4 px gap, so drawHud can place the text left of the icon.
     */
    private int[] countTextWidths = new int[GameScreen.slotCount];
    /**
     * Shared three-element projection output written by findTarget, updateDepthOrder and
     * drawLayer; each caller reads it right after projecting.
     */
    private int[] pointBuffer = new int[3];
    /**
     * Animal slot indices sorted by ascending projected depth key; drawLayer walks it forward and
     * findTarget walks it backward, so the animal drawn last is tested first. Capacity is 15
     * animals.
     */
    private int[] depthOrder = new int[15];
    /**
     * Projected depth key of each entry of depthOrder, swapped in step with it by the sort.
     */
    private int[] depthKeys = new int[15];

    /* ------------------------------------------------------------------ */
    /* Ground rendering                                                    */
    /* ------------------------------------------------------------------ */

    private static int horizonScroll;
    /**
     * Pixel height of each of the five ground bands, set by setCameraRow.
     */
    private static int[] bandHeights;
    /**
     * Six depth boundaries of the ground bands, from far to near.
     */
    private static int[] bandDepths;
    private static int[] bandPoint;
    private static int[] rowPoint;
    private static int[] bandScreen;
    /**
     * Scratch projection output used by bonusForHit, drawLayer and isBetweenProps.
     */
    private static int[] projectedPos;

    /**
     * Aim in 16.16 screen fractions: X from 0 to 1.0 and Y from 0 to pitchHigh, with 32768 (0.5)
     * as the centre.
     */
    private static int[] aimPosition;
    /**
     * Aim speed in screen fractions per second, clamped to the weapon's maxSpeed in process.
     */
    private static int[] aimVelocity;
    /**
     * Time in 16.16 seconds for which a direction key has been held; it is reset to zero whenever
     * none is.
     */
    private static int idleTime;
    /**
     * Aim position plus the current sway; this is where shots land and where the crosshair is
     * drawn.
     */
    private static int[] crosshairPos;
    /**
     * Copies of the aim used by the camera, the background pans and cameraScale.
     */
    private static int aimX;
    private static int aimY;
    /**
     * For the first 0.1 s of holding a direction, while both speeds stay under 0.1, process
     * divides the acceleration by eight for fine aiming.
     */
    private static final int aimSlowDelay;
    private static final int aimSlowSpeed;
    /**
     * Distance of the pause icon from the bottom right corner; both values use getScaledX.
     */
    private static int pauseMarginX;
    private static int pauseMarginY;

    /** Upgrade levels bought in the shop */
    public static short[] totalAmmo;

    /** Star cost per upgrade */
    private static short[] ammoCosts;

    /**
     * Selected upgrade in the shop, 0 to slotTotal - 1.
     */
    private static int menuSelection;
    /**
     * Number of shop entries, recounted by drawAmmoPanel on each paint of the panel.
     */
    private static int slotTotal;
    /**
     * Shop panel geometry; panelX starts at the right screen edge so the panel slides in.
     */
    private int panelWidth = BaseScreen.displayWidth - BaseScreen.displayWidth / 4;
    private int panelHeight = BaseScreen.displayHeight - BaseScreen.displayHeight / 3;
    private int panelX = BaseScreen.displayWidth;
    private int panelY = BaseScreen.displayHeight / 2 - panelHeight / 2;
    /**
     * Popup time left in milliseconds; while above zero process skips dialog input and paint draws
     * the popup.
     */
    private int messageTimer = 0;
    private TextLayout messageBox = new TextLayout();
    /**
     * Sliding caption box built by showMessage and drawn in state 4.
     */
    private static TextLayout captionBox;
    private static ImageSequence willyImage;
    private static ImageSequence menuBarImage;
    /**
     * Caption margin in unscaled pixels, scaled wherever it is used.
     */
    private static int captionMargin;

    /** Vertical shake offsets applied to the announcement caption */
    private int[] caption_offset = {-10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0};
    /**
     * Index into caption_offset; paint advances it once per frame and stops on the last entry (0),
     * and process resets it when messageDelay runs out.
     */
    private static int caption_index;

    static {
        // The foreground reaches 80 scaled pixels below the screen; groundLimit - screenHeight is
        // the widest vertical shift the pitch can cause.
        groundLimit = BaseScreen.displayHeight + BaseScreen.getScaledY(80);
        // Extra horizon height per level in unscaled pixels, scaled by drawBackground.
        levelElevation = new int[]{150, 148, 134, 114};
        // Added to horizonScroll once per paint, not per second; since drawBackground draws the
        // horizon at half the scrolled X, the horizon moves a quarter pixel per frame.
        groundRate = new int[]{FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("0.5"),
                FixedPoint.stringToFP("0.5")};
        // Background image prefix per levelIndex.
        levelPrefix = new String[]{"/plains", "/river", "/forest", "/mountain"};
        levelPrefixGround = new String[]{"/plains", "/river", "/forest", "/forest"};
        levelPrefixForeground = new String[]{"/river", "/river", "/forest", "/mountain"};
        levelPrefixSky = new String[]{"/plains", "/plains", "/forest", "/mountain"};
        levelPrefixMap = new String[]{"/plains", "/river", "/forest", "/mountain"};
        deer = "deer";
        boar = "boar";
        bearMid = "bearmid";
        pinewolf = "cougarmid";
        captionTop = "";
        captionBottom = "";
        // Rows follow the animal types 0-9 of atlasNames, columns the near, mid and far zones.
        // Type 6 has "deermid" in its near column and loadAnimalImages gives it deer's mid atlas,
        // which is why its near scale is half.
        animalNames = new String[][]{{deer, "deermid", null}, {null, bearMid, "bearfar"}, {null, "wolfmid", null},
                {null, pinewolf, "cougarfar"}, {boar, "boarmid", null}, {"duck", null, null}, {"deermid", null, null},
                {"pheasant", null, null}, {null, "eaglemid", null}, {deer, "deermid", null}};
        // Animal name handed to Animal.load per type; types 1 and 6 both use "deer".
        atlasNames = new String[]{"deer", "bear", "wolf", "cougar", "boar", "duck", "deer", "pheasant", "eagle", "stag"};
        String[] zoneSuffixes = {"near", "mid", "far"};
        // 65536 is full size and 32768 half size; a 0 sits wherever animalNames has null, so an
        // animal keeps a scale only in zones that have art.
        animalScales = new int[][]{{65536, 32768, 0}, {0, 65536, 32768}, {0, 65536, 0}, {0, 65536, 32768},
                {65536, 32768, 0}, {65536, 0, 0}, {32768, 0, 0}, {65536, 0, 0}, {0, 65536, 0}, {65536, 32768, 0}};
        // 16, 40 and 80 world units in 16.16. getAnimalZone maps Y up to 16 to near, up to 40 to
        // mid, up to 80 to far, and anything beyond to near.
        distanceBands = new int[]{1048576, 2621440, 5242880};
        // Indexed by GameApp.stageTimer 0-15, then zone, then prop. Each row must have the same
        // length as the matching row in layerPositions, because startLevel reads both arrays with
        // one index.
        animalFrameIndices = new int[][][]{{{1, 0, 1, 1}, {0, 3, 2, 3}, {0, 2, 0, 2}},
                {{0, 0}, {0, 3, 1, 1, 1}, {0, 0, 1, 0}},
                {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}}, {{0, 1}, {0, 3, 0}, {0, 0, 0, 2}},
                {{1, 0, 1, 1}, {0, 3, 2, 3, 1}, {0, 2, 0, 1, 2}}, {{0, 0, 0}, {0, 3, 1, 1}, {0, 0, 1, 0, 1}},
                {{0, 1}, {0, 3, 0}, {0, 0, 0, 1, 2}}, {{0, 1}, {0, 3, 0}, {0, 0, 0, 1, 2}},
                {{2, 1, 1}, {0, 3, 0, 3, 0, 3}, {0, 3, 0, 3, 0}}, {{2, 1, 1}, {0, 3, 0, 3, 0, 3}, {0, 3, 0, 3, 0}},
                {{2, 1, 1}, {0, 3, 0, 3, 0, 3}, {0, 3, 0, 3, 0}}, {{2, 1, 1}, {0, 3, 0, 3, 0, 3}, {0, 3, 0, 3, 0}},
                {{1, 1, 1, 1}, {2, 0, 3, 1, 0}, {0, 2, 0, 2, 0, 3}},
                {{1, 1, 1}, {0, 0, 1, 3}, {0, 2, 0, 2, 0, 1, 3}},
                {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}},
                {{0, 1, 0, 0}, {3, 1, 2, 1, 3, 2}, {3, 1, 2, 1, 3}}};
        // startLevel divides each value by 640 to get a fraction of the visible width, so 320
        // lands on the centre and 0 on the left edge; negative values and values past 640 sit
        // beyond the edges.
        layerPositions = new int[][][]{{{30, 170, 270, 550}, {-30, 180, 300, 530}, {20, 220, 300, 400}},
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
                {{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}}};
        // Base arcade points per animal type, multiplied by level.speedMultiplier in onAnimalHit.
        animalScores = new short[]{100, 100, 150, 180, 80, 250, 100, 200, 250, 100};
        // One array per zone of props as [x, depth, height, unused], filled by startLevel; a null
        // zone has no props.
        animalHitAreas = new int[3][][];
        // Only levelIndex 2 has detail sprites: frames 0 and 3 of the mid and far zones.
        specialFrames = new int[][][]{null, null, {null, {0, 3}, {0, 3}}, null};
        // Offsets for detail sprites keyed by prop frame; only frames 0 and 3 are filled, matching
        // specialFrames.
        hitZones = new int[][][][][]{null, null,
                {null, {{{39, 4}, {160, -20}}, null, null, {{60, 30}}}, {{{0, 78}, {80, -20}}, null, null, {{-20, 30}}}},
                null};
        // Frame 4 of the level's prop sprite is the detail sprite for the mid and far zones of
        // level 2.
        hitZoneIndices = new int[][]{null, null, {-1, 4, 4}, null};
        bodyFont = null;
        // Slots: 0 horizon, 1 background, 2 ground, 3-5 far, mid and near props, 6 foreground.
        backgroundImages = new ImageSequence[7];
        ammoIcons = new ImageSequence[8];
        screenLayout = new CellLayout(5);
        topBar = new TextLayout();
        sideBars = new TextLayout[2];
        textBoxes = new TextLayout[3];
        pitchLow = FixedPoint.stringToFP("0.5");
        pitchHigh = FixedPoint.stringToFP("0.75");
        pitchBob = BaseScreen.getScaledY(60);
        activeScreen = null;
        screenOptions = new MenuLayout();
        continueItem = new GuiControl(false);
        retryItem = new GuiControl(true);
        mainMenuItem = new GuiControl(true);
        quitItem = new GuiControl(true);
        cheatWinItem = new GuiControl(true);
        quitDialog = new MenuLayout();
        resultContinueItem = new GuiControl(false);
        resultBackItem = new GuiControl(true);
        resultMainItem = new GuiControl(true);
        screenState = 0;
        fadeLevel = 0;
        endOfRound = false;
        // Must be set before a GameScreen is built, because the instance fields countTexts and
        // countTextWidths take their length from it.
        slotCount = 5;
        locationData = null;
        // Sized to five rows, while the file fills only rows 0 to 2.
        killTypes = new byte[slotCount][];
        dontKillTypes = new byte[slotCount][];
        penaltyPoints = new short[slotCount][];
        clipsPerKill = new short[slotCount][];
        timeSecs = null;
        populationTotal = null;
        populationTypes = new byte[5][];
        populationChances = new short[5][];
        populationMins = new short[5][];
        score = 0;
        roundResult = 0;
        blinkCounter = 0;
        // Half a second per blink phase.
        blinkPeriod = 500;
        blinkOn = false;
        captionMinHeight = 0;
        padding = 0;
        locationIndex = 0;
        points = 0;
        recordTotal = 0;
        hunt_points = new int[10];
        flashPending = false;
        campaign = false;
        localCount = new int[10];
        viewMatrix = new int[4][4];
        projectionMatrix = new int[4][4];
        camFov = FixedPoint.stringToFP("0.75");
        // Marks the camera as not yet built; updateCamera sets 0.
        cameraFrame = -1;
        camChanged = false;
        camRight = new int[3];
        camLook = new int[3];
        tmpCam = new int[3];
        camPos = new int[3];
        tmpProj = new int[4];
        animalPosCopy = new int[3];
        hitResult = -1;
        hitIndex = -1;
        hitSlot = -1;
        hitFrame = -1;
        messageDelay = 0;
        timerX = BaseScreen.getScaledX(10);
        timerY = BaseScreen.getScaledY(10);
        horizonScroll = 0;
        bandHeights = new int[5];
        bandDepths = new int[6];
        bandPoint = new int[3];
        rowPoint = new int[3];
        bandScreen = new int[3];
        projectedPos = new int[3];
        aimPosition = new int[2];
        aimVelocity = new int[2];
        crosshairPos = new int[2];
        // Aim starts at the centre (0.5 in 16.16).
        aimX = 32768;
        aimY = 32768;
        aimSlowDelay = FixedPoint.stringToFP("0.10");
        aimSlowSpeed = FixedPoint.stringToFP("0.1");
        pauseMarginX = BaseScreen.getScaledX(5);
        pauseMarginY = BaseScreen.getScaledX(5);
        // Same string ids, in the same slot order, as the title, description and note switches of
        // drawAmmoPanel.
        String[] upgradeTitles = {"" + MultiLingual.get(240), "" + MultiLingual.get(242), "" + MultiLingual.get(245),
                "" + MultiLingual.get(246), "" + MultiLingual.get(243), "" + MultiLingual.get(247), "" + MultiLingual.get(244)};
        String[] upgradeTexts = {"" + MultiLingual.get(248), "" + MultiLingual.get(249), "" + MultiLingual.get(252),
                "" + MultiLingual.get(253), "" + MultiLingual.get(250), "" + MultiLingual.get(254), "" + MultiLingual.get(251)};
        String[] upgradeNotes = {"" + MultiLingual.get(259), "" + MultiLingual.get(260), "" + MultiLingual.get(263),
                "" + MultiLingual.get(264), "" + MultiLingual.get(261), "" + MultiLingual.get(265), "" + MultiLingual.get(262)};
        // Seven upgrade slots matching ammoIcons 0-6 and ammoCosts: slot 0 counts flashbang
        // charges, slot 1 is a one-off buy and slots 2-6 go up to level 3.
        totalAmmo = new short[]{0, 0, 0, 0, 0, 0, 0};
        // Base star cost per slot; for slots 2 and up the shop raises it to 5 at level 1 and 7 at
        // level 2.
        ammoCosts = new short[]{5, 5, 3, 3, 3, 3, 3};
        menuSelection = 0;
        slotTotal = 0;
        willyImage = null;
        menuBarImage = null;
        // Unscaled caption margin in pixels.
        captionMargin = 8;
        caption_index = 0;
    }

    /** 16.16 multiply as used by the game's math. */
    private static int mul(int x, int y) {
        // Multiplies through a 64-bit product before dropping 16 fraction bits, so the
        // intermediate cannot overflow. Example: mul(0x18000, 0x20000), that is 1.5 × 2.0, gives
        // 98304 × 131072 >> 16 = 196608 = 3.0.
        return ((x ^ y) & 0x8000000) != 0 ? -(int) ((long) -x * y >> 16) : (int) ((long) x * y >> 16);
    }

    /** Integer to 16.16, rounding toward zero. */
    private static int toFixed(int v) {
        // Shifts the magnitude and restores the sign. Example: toFixed(-3) = -(3 << 16) = -196608.
        return v < 0 ? -(-v << 16) : v << 16;
    }

    /** 16.16 to integer, rounding toward zero. */
    private static int toInt(int v) {
        // Truncates toward zero rather than toward minus infinity. Example: toInt(-98304), that is
        // -1.5, returns -1, while a plain >> 16 would give -2.
        return v < 0 ? -(-v >> 16) : v >> 16;
    }

    /** True while the pause dialog or an end-of-round caption is up. */
    public static boolean isOverlayOpen() {
        // Any nonzero screenState counts as an overlay, not just the states 1 and 3 used here.
        if (screenState != 0) {
            return true;
        }
        return false;
    }

    /**
     * Intentionally empty; sizes are set in the constructor, showMessage, layoutPanel and the
     * event handlers.
     */
    public final void layout() {}

    /**
     * Reloads what close released, for returning to a hunt in progress.
     */
    public final void open() {
        ((ScreenStack) MainMenuScreen.instance).nextScreen = null;
        clearInputs();
        // loadBackgrounds indexes the prefix tables with levelIndex, so -1 is replaced by 0 before
        // that call.
        if (levelIndex < 0) {
            levelIndex = 0;
        }
        gameAtlas.reloadImages();
        // Only refills the slots that are null, which are the four that close dropped.
        loadBackgrounds();
        if (sceneAtlas != null) {
            sceneAtlas.reloadImages();
        }
        menuBarAtlas.reloadImages();
        EffectManager.updateBank();

        // Reload the cell-files of the animals in play
        for (int i = 0; i < level.animalCount; i++) {
            // close nulled every animal atlas, so each live animal reloads its type and takes the
            // atlas of the zone it stands in now. This loop requires animals to have been built by
            // initAnimals for the same animalCount.
            int atlasType = level.animalType[i];
            loadAnimalImages(atlasType);
            int slot = getAnimalZone(level.animalPos[i]);
            animals[i].setResources(animalAtlases[atlasType][slot]);
        }

        // The pause dialog was open when the screen left, so it is laid out again to show on
        // return.
        if (screenState == 1) {
            screenOptions.down();
            screenOptions.layout();
        }
        Application.printMemoryStatus("After gameScreen open");
    }

    public final void close() {
        // Backgrounds 3-5 are kept because they come from sceneAtlas and are only replaced in
        // startLevel. The hunt is still the current screen here: the loading frame goes first.
        Application.setAppLoading();
        try {
            // Drops the same four slots that loadBackgrounds recreates in open.
            backgroundImages[0] = null;
            backgroundImages[1] = null;
            backgroundImages[2] = null;
            backgroundImages[6] = null;
            if (sceneAtlas != null) {
                sceneAtlas.unloadImages();
            }
            menuBarAtlas.unloadImages();
            EffectManager.stopBank();
            for (int type = 0; type < 10; type++) {
                for (int zone = 0; zone < 3; zone++) {
                    if (animalAtlases[type][zone] != null) {
                        animalAtlases[type][zone].unloadImages();
                        animalAtlases[type][zone] = null;
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        MainMenuScreen.instance.showTitleBackground();
    }

    /* ======================================================================
     * Constructor
     * ====================================================================*/

    public GameScreen() {
        super();
        // Cached in statics so the static drawing and projection helpers can read them.
        screenWidth = BaseScreen.displayWidth;
        screenHeight = BaseScreen.displayHeight;
        textClip = BaseScreen.visibleRect;
        Application.gc();
        // level must exist before reset and before any code below that reads the hunt state; gc
        // runs around its creation.
        level = new HuntController();
        Application.gc();
        // Needs HuntController's weapon labels to size maxLabelWidth.
        reset();

        /* -- sprite atlases -------------------------------------------- */
        gameAtlas = new ImageSet("/game.is", false);
        menuBarAtlas = new ImageSet("/menubar.is", false);
        headerFont = ScreenStack.font;
        bodyFont = ScreenStack.fontSmall;

        /* -- HUD icon sprites ------------------------------------------ */
        gameIcon = gameAtlas.getImageSequence("gameicon");
        pauseImage = gameAtlas.getImageSequence("pausemenu");
        gameAtlas.getImageSequence("WeaponIcon");
        animalIcon = gameAtlas.getImageSequence("AnimalIcon");
        ammoIcons[0] = gameAtlas.getImageSequence("ug-flashbang");
        ammoIcons[1] = gameAtlas.getImageSequence("ug-camoflage");
        ammoIcons[2] = gameAtlas.getImageSequence("ug-rifle-grip");
        ammoIcons[3] = gameAtlas.getImageSequence("ug-shotgun-grip");
        ammoIcons[4] = gameAtlas.getImageSequence("ug-shotgun-reload");
        ammoIcons[5] = gameAtlas.getImageSequence("ug-crossbow-grip");
        ammoIcons[6] = gameAtlas.getImageSequence("ug-crossbow-range");
        starIcon = gameAtlas.getImageSequence("iconstar");
        willyImage = gameAtlas.getImageSequence("willy");

        gunCaseImage = ImageSet.loadImage("/guncase.png");

        /* -- HUD layout ------------------------------------------------ */
        hintY = screenHeight - bodyFont.getFontHeight();
        topBar.iLayoutFlags = 3;
        // topBar and screenLayout share one rectangle: from one text line below the top down to
        // hintY, starting 1/32 of the width in. Example: on a 240 px screen x0 = 7 and w = 225.
        topBar.clipRect.y0 = screenLayout.clipRect.y0 = bodyFont.getFontHeight();
        topBar.clipRect.h = screenLayout.clipRect.h = (short) (hintY - topBar.clipRect.y0);
        topBar.clipRect.x0 = screenLayout.clipRect.x0 = (short) (screenWidth / 32);
        topBar.clipRect.w = screenLayout.clipRect.w = (short) (screenWidth * 31 / 32);

        menuBarImage = menuBarAtlas.getImageSequence("menubar");
        padding = BaseScreen.getScaledY(8);
        if (willyImage != null) {
            // Room for the portrait, one text line and padding above and below. Example: a 40 px
            // image, 12 px font and 8 px padding give 40 + 12 + 16 = 68.
            captionMinHeight = willyImage.getRectHeight(0) + ScreenStack.fontSmall.getFontHeight() + (padding << 1);
        } else {
            captionMinHeight = ScreenStack.fontSmall.getFontHeight() + (padding << 1);
        }
        (captionBox = new TextLayout()).iLayoutFlags = 3;
        captionBox.clipRect.w = (short) BaseScreen.getScaledX(160);

        for (int i = 0; i < 2; i++) {
            sideBars[i] = new TextLayout();
        }
        for (int i = 0; i < 3; i++) {
            textBoxes[i] = new TextLayout();
        }

        // Widen the field of view of every camera
        int frameCount = Projection.loadFrames("/cameras.bin", 0, 65536);
        int fovScale = FixedPoint.stringToFP("1.32");
        for (int i = 0; i < frameCount; i++) {
            Projection.frameKeys[i] = mul(Projection.frameKeys[i], fovScale);
        }

        // Sets cameraFrame to 0 before startLevel or drawing calls computeCameraOffset.
        updateCamera(0);
        // Gives the dialog items their text before the dialogs are laid out below.
        bindCommands();

        /* -- pause dialog ---------------------------------------------- */
        cheatWinItem.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: FORCE WIN");
        screenOptions.addControl(continueItem);
        screenOptions.addControl(retryItem);
        screenOptions.addControl(mainMenuItem);
        screenOptions.addControl(quitItem);
        screenOptions.addControl(cheatWinItem);
        screenOptions.clipRect.w = (short) screenWidth;
        screenOptions.clipRect.x0 = 0;
        screenOptions.clipRect.y0 = (short) ((screenHeight - screenOptions.clipRect.h) / 2);
        screenOptions.controlHandler = this;
        // Height follows the number of visible items, which replaces the placeholder y0 set above.
        layoutPanel(screenOptions);
        screenOptions.open();

        /* -- quit dialog ----------------------------------------------- */
        quitDialog.addControl(resultContinueItem);
        quitDialog.addControl(resultBackItem);
        quitDialog.addControl(resultMainItem);
        quitDialog.controlHandler = this;
        layoutPanel(quitDialog);
        quitDialog.open();

        // A failure while creating the effect manager is swallowed and effects keeps its previous
        // value.
        try {
            effects = new EffectManager();
        } catch (Exception ignore) {
        }

        Vector vector = new Vector();
        // loadCSV returns the header names and fills vector with the rows; each known header's
        // column index i is copied into its table, one entry per location. An empty if body means
        // a missing column leaves that table null, and unknown headers are skipped.
        String[] s = CSVLoader.loadCSV("/arcademode.bin", vector);
        for (int i = 0; i < s.length; i++) {
            if (s[i].compareTo("Location") == 0) {
                if ((locationData = CSVLoader.getCSVByteArray(vector, i)) == null) {
                }
            } else if (s[i].compareTo("TimeSecs") == 0) {
                if ((timeSecs = CSVLoader.getCSVShortArray(vector, i)) == null) {
                }
            } else if (s[i].compareTo("KillType1") == 0) {
                killTypes[0] = CSVLoader.getCSVByteArray(vector, i);
                if (killTypes[0] == null) {
                }
            } else if (s[i].compareTo("KillType2") == 0) {
                killTypes[1] = CSVLoader.getCSVByteArray(vector, i);
                if (killTypes[1] == null) {
                }
            } else if (s[i].compareTo("KillType3") == 0) {
                killTypes[2] = CSVLoader.getCSVByteArray(vector, i);
                if (killTypes[2] == null) {
                }
            } else if (s[i].compareTo("ClipsPerKill1") == 0) {
                clipsPerKill[0] = CSVLoader.getCSVShortArray(vector, i);
                if (clipsPerKill[0] == null) {
                }
            } else if (s[i].compareTo("ClipsPerKill2") == 0) {
                clipsPerKill[1] = CSVLoader.getCSVShortArray(vector, i);
                if (clipsPerKill[1] == null) {
                }
            } else if (s[i].compareTo("ClipsPerKill3") == 0) {
                clipsPerKill[2] = CSVLoader.getCSVShortArray(vector, i);
                if (clipsPerKill[2] == null) {
                }
            } else if (s[i].compareTo("DontKillType1") == 0) {
                dontKillTypes[0] = CSVLoader.getCSVByteArray(vector, i);
                if (dontKillTypes[0] == null) {
                }
            } else if (s[i].compareTo("DontKillType2") == 0) {
                dontKillTypes[1] = CSVLoader.getCSVByteArray(vector, i);
                if (dontKillTypes[1] == null) {
                }
            } else if (s[i].compareTo("DontKillType3") == 0) {
                dontKillTypes[2] = CSVLoader.getCSVByteArray(vector, i);
                if (dontKillTypes[2] == null) {
                }
            } else if (s[i].compareTo("PenaltyPoints1") == 0) {
                penaltyPoints[0] = CSVLoader.getCSVShortArray(vector, i);
                if (penaltyPoints[0] == null) {
                }
            } else if (s[i].compareTo("PenaltyPoints2") == 0) {
                penaltyPoints[1] = CSVLoader.getCSVShortArray(vector, i);
                if (penaltyPoints[1] == null) {
                }
            } else if (s[i].compareTo("PenaltyPoints3") == 0) {
                penaltyPoints[2] = CSVLoader.getCSVShortArray(vector, i);
            }
        }
        // The parsed rows are dropped once every column has been copied out.
        vector.removeAllElements();

        Vector populationVector = new Vector();
        // The population file uses the same header-then-column scheme as the arcade file above.
        String[] p = CSVLoader.loadCSV("/arcadepopulation.bin", populationVector);
        for (int i = 0; i < p.length; i++) {
            if (p[i].compareTo("Total") == 0) {
                if ((populationTotal = CSVLoader.getCSVShortArray(populationVector, i)) == null) {
                }
            } else if (p[i].compareTo("Type1") == 0) {
                populationTypes[0] = CSVLoader.getCSVByteArray(populationVector, i);
                if (populationTypes[0] == null) {
                }
            } else if (p[i].compareTo("Type2") == 0) {
                populationTypes[1] = CSVLoader.getCSVByteArray(populationVector, i);
                if (populationTypes[1] == null) {
                }
            } else if (p[i].compareTo("Type3") == 0) {
                populationTypes[2] = CSVLoader.getCSVByteArray(populationVector, i);
                if (populationTypes[2] == null) {
                }
            } else if (p[i].compareTo("Type4") == 0) {
                populationTypes[3] = CSVLoader.getCSVByteArray(populationVector, i);
                if (populationTypes[3] == null) {
                }
            } else if (p[i].compareTo("Type5") == 0) {
                populationTypes[4] = CSVLoader.getCSVByteArray(populationVector, i);
                if (populationTypes[4] == null) {
                }
            } else if (p[i].compareTo("Chance1") == 0) {
                populationChances[0] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationChances[0] == null) {
                }
            } else if (p[i].compareTo("Chance2") == 0) {
                populationChances[1] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationChances[1] == null) {
                }
            } else if (p[i].compareTo("Chance3") == 0) {
                populationChances[2] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationChances[2] == null) {
                }
            } else if (p[i].compareTo("Chance4") == 0) {
                populationChances[3] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationChances[3] == null) {
                }
            } else if (p[i].compareTo("Chance5") == 0) {
                populationChances[4] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationChances[4] == null) {
                }
            } else if (p[i].compareTo("Min1") == 0) {
                populationMins[0] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationMins[0] == null) {
                }
            } else if (p[i].compareTo("Min2") == 0) {
                populationMins[1] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationMins[1] == null) {
                }
            } else if (p[i].compareTo("Min3") == 0) {
                populationMins[2] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationMins[2] == null) {
                }
            } else if (p[i].compareTo("Min4") == 0) {
                populationMins[3] = CSVLoader.getCSVShortArray(populationVector, i);
                if (populationMins[3] == null) {
                }
            } else if (p[i].compareTo("Min5") == 0) {
                populationMins[4] = CSVLoader.getCSVShortArray(populationVector, i);
            }
        }
        populationVector.removeAllElements();
    }

    /**
     * Recompute the maximum label pixel-width across weapon labels 0-3.
     */
    public final void reset() {
        // Recomputed from scratch, so a change of language can widen or narrow it.
        maxLabelWidth = 0;
        for (int i = 0; i < 4; i++) {
            short w;
            if ((w = ScreenStack.fontSmall.getTextWidth(HuntController.getLabel(i))) > maxLabelWidth) {
                maxLabelWidth = w;
            }
        }
    }

    /* ======================================================================
     * Hunt lifecycle
     * ====================================================================*/

    /**
     * Start a new career run.
     */
    public static void beginCareer() {
        // Career runs keep GameApp.score and kills, unlike startArcade, which zeroes them.
        level.reset();
        timeLimit = 0;
        score = 0;
        // Any non-arcade mode flags the campaign so the next startLevel restores the weapon once.
        if (MainMenuScreen.playMode != 0) {
            campaign = true;
            System.out.println("XXXXXXXXXXXXX  GameScreen.new CAREER Game   XXXXXXXXXXXXXXXX  campaign = "
                    + GameApp.kills);
        }
        // One HUD slot, which findSlot fills with the mission animal.
        slotCount = 1;
    }

    /**
     * Start a fresh arcade game at a random location.
     */
    public final void startArcade() {
        // Location column for all arcade tables.
        locationIndex = HuntController.randomInt(0, 5);
        level.reset();
        timeLimit = 0;
        score = 0;
        campaign = false;
        // firstRun makes paint show the weapon selection instead of the hunt.
        GameApp.firstRun = true;
        GameApp.inMenu = false;
        slotCount = 3;
        // Three minutes in milliseconds; starting play from state 0 or 4 sets the clock to 120000
        // instead.
        timeLimit += 180000;
        GameApp.score = 0;
        GameApp.kills = 0;
        try {
            // locationData maps the arcade location to a stage index for startLevel; any exception
            // is printed and setup continues.
            startLevel(locationData[locationIndex]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        points = 0;
        for (int i = 0; i < 15; i++) {
            popupTexts[i] = "";
        }
        // GameApp.kills was zeroed just above, so restoreLevel selects weapon 0.
        restoreLevel();
        level.setState(1);
        // Runs after startLevel, because spawning needs the zones and the prop positions.
        initAnimals();
    }

    private static boolean isRoundEnded() {
        if (level.state == 3) {
            return true;
        }
        return false;
    }

    public static void markRoundEnded() {
        level.state = 3;
    }

    /**
     * Load the cell-files of an animal type. Types 0, 6 and 9 share the deer art.
     */
    private void loadAnimalImages(int animalType) {
        // Non-deer types load each zone that has a name, once, and clear zones without one. Types
        // 0, 9 and 6 share deer art: 9 takes the same atlas objects as 0, and 6 uses deer's mid
        // atlas for its near zone.
        if (animalType != 0 && animalType != 9 && animalType != 6) {
            for (int s = 0; s < 3; s++) {
                if (animalNames[animalType][s] != null) {
                    if (animalAtlases[animalType][s] == null) {
                        animalAtlases[animalType][s] = new ImageSet("/" + animalNames[animalType][s] + ".is", true);
                        new StringBuffer().append("load ").append(animalNames[animalType][s]);
                    }
                } else {
                    animalAtlases[animalType][s] = null;
                }
            }
            return;
        }
        for (int s = 0; s < 3; s++) {
            if (animalAtlases[0][s] == null && animalNames[0][s] != null) {
                animalAtlases[0][s] = new ImageSet("/" + animalNames[0][s] + ".is", true);
                new StringBuffer().append("load ").append(animalNames[0][s]);
                // Only set when type 0's atlas is newly loaded; close nulls all atlases together,
                // so types 0 and 9 are reloaded together.
                animalAtlases[9][s] = animalAtlases[0][s];
            }
        }
        // Example: type 6 near gets the "deermid" atlas, matching its half scale in animalScales.
        animalAtlases[6][0] = animalAtlases[0][1];
    }

    /**
     * Return the zone index (0=near, 1=mid, 2=far) for a world position.
     */
    public static int getAnimalZone(int[] animalPos) {
        // Compares the depth (Y) with each band's far edge. Example: Y = 30.0 falls in zone 1; Y =
        // 100.0 is past every band and falls back to zone 0.
        for (int zone = 0; zone < 3; zone++) {
            if (animalPos[1] <= distanceBands[zone]) {
                return zone;
            }
        }
        return 0;
    }

    /**
     * Return the nearest zone in which an animal type has art.
     */
    public static int firstSpawnIndex(int animalType) {
        // Example: type 1 (bear) has no near art, so this returns 1; -1 means the type has no art
        // at all.
        for (int i = 0; i < 3; i++) {
            if (animalNames[animalType][i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the farthest zone in which an animal type has art.
     */
    public static int lastSpawnIndex(int animalType) {
        // Example: type 1 returns 2 and type 5 (duck) returns 0.
        for (int i = 2; i >= 0; i--) {
            if (animalNames[animalType][i] != null) {
                return i;
            }
        }
        return -1;
    }

    /* ======================================================================
     * Level management
     * ====================================================================*/

    /**
     * Begin hunting at the given location.
     */
    public final void startLevel(int location) {
        // Arcade clears the kill tallies; other modes instead show the mission hint as a caption.
        if (MainMenuScreen.playMode == 0) {
            recordTotal = 0;
            for (int i = 0; i < hunt_points.length; i++) {
                hunt_points[i] = 0;
            }
        } else {
            showMessage(GameSequence.getHintText(), false);
        }
        points = 0;
        scoreText = null;
        for (int i = 0; i < slotCount; i++) {
            countTexts[i] = null;
        }
        // Rebuilds the HUD texts from the cleared points and tallies.
        refreshHud();

        currentLocation = GameApp.stageTimer;
        try {
            if (MainMenuScreen.playMode == 0) {
                // Only arcade moves stageTimer to the location, and the props below are picked by
                // stageTimer while location picks the art set.
                GameApp.stageTimer = location;
            }
            /* map location number to level index */
            int index;
            // Four consecutive locations share one art set. Example: location 9 maps to index 2
            // ("/forest"). Any other value gives -1, the table lookups below throw, and the empty
            // catch skips the rest of the scene setup.
            switch (location) {
                case 0:
                case 1:
                case 2:
                case 3:
                    index = 0;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    index = 1;
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    index = 2;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    index = 3;
                    break;
                default:
                    index = -1;
                    break;
            }
            levelIndex = index;

            // Release old level atlas and images
            sceneAtlas = null;
            backgroundImages[0] = null;
            backgroundImages[1] = null;
            backgroundImages[2] = null;
            backgroundImages[6] = null;
            backgroundImages[3] = null;
            backgroundImages[4] = null;
            backgroundImages[5] = null;
            System.gc();

            sceneAtlas = new ImageSet(levelPrefixMap[levelIndex] + ".is", true);
            loadBackgrounds();
            // Slots 3 to 5 hold the far, mid and near prop sprites that layerSprite returns for
            // zones 2, 1 and 0.
            backgroundImages[3] = sceneAtlas.getImageSequence("mid-far");
            backgroundImages[4] = sceneAtlas.getImageSequence("mid-mid");
            backgroundImages[5] = sceneAtlas.getImageSequence("mid-near");

            // Place the scenery props of each zone in world space
            for (int zone = 0; zone < 3; zone++) {
                currentLocation = GameApp.stageTimer;
                if (animalFrameIndices[currentLocation][zone].length > 0) {
                    int zoneDist = distanceBands[zone];
                    // World width visible at the zone's far edge; the props are spread across this
                    // width.
                    int zoneScale = computeCameraOffset(zoneDist);
                    int[] frameIndices = animalFrameIndices[currentLocation][zone];
                    int[] xOffsets = layerPositions[currentLocation][zone];
                    animalHitAreas[zone] = new int[frameIndices.length][4];
                    for (int j = 0; j < frameIndices.length; j++) {
                        int[] hitBounds = animalHitAreas[zone][j];
                        // Turns the strip position into a fraction of 640, then into world X
                        // centred on 0. Example: 320 gives 32768 (0.5), so hitBounds[0] = 0.5 ×
                        // width - width / 2 = 0; position 0 gives -width / 2, the left edge.
                        int xQ16 = (int) (((long) toFixed(xOffsets[j]) << 16) / 41943040L);
                        hitBounds[0] = mul(xQ16, zoneScale) - (zoneScale >> 1);
                        // Props stand on the zone's far edge at height 0.
                        hitBounds[1] = zoneDist;
                        hitBounds[2] = 0;
                    }
                } else {
                    animalHitAreas[zone] = null;
                }
            }

            // Hit mask of the props, for example "/plains_00.bin" for level 0.
            loadScene(levelPrefixMap[levelIndex] + "_00.bin");

            // Vertical shift of the ground from the current pitch, derived from 65536 -
            // cameraScale() and the span groundLimit - screenHeight.
            int groundShift = toInt(FixedPoint.linearInterpolate(65536 - cameraScale(), 0, toFixed(groundLimit - screenHeight)));
            // The ground image's top on screen, plus its height, sets the pixel height of each
            // ground band.
            setCameraRow(screenHeight - backgroundImages[2].getRectHeight(0) + groundShift,
                    backgroundImages[2].getRectHeight(0));
        } catch (Exception ex) {
        }

        // Resets the hunt state after the scene is in place.
        level.reset();
        // Non-arcade modes restore the weapon only for the first level of a campaign, and the flag
        // is then cleared.
        if (MainMenuScreen.playMode != 0) {
            if (campaign) {
                restoreLevel();
                campaign = false;
            }
        } else {
            restoreLevel();
        }

        /* -- reset aim position to centre ------------------------------ */
        aimPosition[0] = 32768;
        aimPosition[1] = 32768;
        aimVelocity[1] = 0;
        aimVelocity[0] = 0;
        idleTime = 0;
        aimY = 32768;
        aimX = 32768;
        crosshairPos[0] = aimPosition[0];
        crosshairPos[1] = aimPosition[1];

        // Rebuilds the camera from the centred aim.
        updateCamera(0);
    }

    /* ======================================================================
     * Animal management
     * ====================================================================*/

    /**
     * Spawn the animals of the current hunt.
     */
    public final void initAnimals() {
        // Mission mode takes counts from the map screen, arcade builds them from the population
        // tables, and any other mode spawns one type 9 animal.
        if (MainMenuScreen.playMode == 1) {
            int[] counts = MainMenuScreen.instance.mapScreen.getLevels(GameApp.stageTimer);
            level.spawnWave(counts);
        } else if (MainMenuScreen.playMode == 0) {
            int loc = locationIndex;
            for (int i = 0; i < localCount.length; i++) {
                localCount[i] = 0;
            }
            // Guaranteed minimum of each type
            for (int j = 0; j < 5; j++) {
                byte type;
                if ((type = populationTypes[j][loc]) != 10) {
                    short minVal = populationMins[j][loc];
                    localCount[type] += minVal;
                }
            }
            // One extra animal picked by chance
            for (int s = 0; s <= 0; s++) {
                int roll = HuntController.randomInt(1, 100);
                for (int j = 0; j < 5; j++) {
                    short chanceVal = populationChances[j][loc];
                    byte type;
                    if ((type = populationTypes[j][loc]) != 10 && roll <= chanceVal) {
                        localCount[type]++;
                        break;
                    }
                }
            }
            int[] counts = localCount;
            level.spawnWave(counts);
        } else {
            level.spawnAnimal(9);
        }

        // The array is rebuilt for the new wave; slots are filled in order, so only earlier slots
        // can serve as templates.
        animals = new Animal[level.animalCount];
        for (int s = 0; s < level.animalCount; s++) {
            int atlasType = level.animalType[s];
            // Reuse an already created animal of the same type as template
            Animal proto = null;
            for (int j = 0; j < level.animalCount; j++) {
                if (animals[j] != null && level.animalType[j] == atlasType) {
                    proto = animals[j];
                    break;
                }
            }

            animals[s] = new Animal();
            int slot = getAnimalZone(level.animalPos[s]);
            // The atlases must exist before the zone's atlas is handed to the animal below.
            loadAnimalImages(atlasType);
            if (proto == null) {
                animals[s].load(atlasNames[atlasType], animalAtlases[atlasType][slot]);
            } else {
                animals[s].copyFrom(proto);
                animals[s].setResources(animalAtlases[atlasType][slot]);
            }
            HuntController.loadAnimalModel(atlasType, animals[s]);
            // Scale follows the spawn zone; reloadAnimal updates it when the animal changes zone.
            animals[s].setScale(animalScales[atlasType][slot]);
            level.setAnimation(s, 0, 32767);
            // 65536 plays the animation at normal speed.
            animalProgress[s] = 65536;
            animalTimers[s] = 0;
        }
        level.clearTargets();
    }

    /**
     * Reassign an animal's art and scale after it moved to another zone.
     */
    public final void reloadAnimal(int slot) {
        // loadAnimalImages already loaded every named zone of this type, so the new zone's atlas
        // is ready; a zone without art gives a null atlas and scale 0.
        int atlasType = level.animalType[slot];
        int newZone = getAnimalZone(level.animalPos[slot]);
        animals[slot].setResources(animalAtlases[atlasType][newZone]);
        animals[slot].setScale(animalScales[atlasType][newZone]);
    }

    /* ======================================================================
     * Restore / setup
     * ====================================================================*/

    private void restoreLevel() {
        // The stored value GameApp.kills becomes the current weapon index.
        GameApp.score = GameApp.kills;
        setupAnimalState(GameApp.score);
    }

    /**
     * Select the weapon, its sprites, and reset the weapon sway state.
     */
    private void setupAnimalState(int weaponType) {
        // Every caller passes GameApp.score, so weaponType and the sprite lookups below use the
        // same index.
        level.setWeapon(weaponType);
        if (MainMenuScreen.playMode == 0) {
            // Only arcade refills ammo when the weapon is set.
            level.refillAmmo(weaponType);
        }
        weaponIcon = gameAtlas.getImageSequence(HuntController.weaponNames[GameApp.score]);
        if ((crosshairImage = gameAtlas.getImageSequence(HuntController.crosshairNames[GameApp.score])) == null) {
            crosshairImage = gameAtlas.getImageSequence("crosshair-rifle");
        }
        // Walk, bob and sway start again for the new weapon.
        walkPhase = 0;
        bobOffset = 0;
        shakePhase = 0;
        cameraAngle = 0;
        targetAngle = 0;
        aimSettling = false;
    }

    /* ======================================================================
     * Camera
     * ====================================================================*/

    /** Rebuild the view and projection from camera 0 and the horizontal aim. */
    private static void updateCamera(int camIndex) {
        // Always uses camera frame 0, whatever camIndex is.
        cameraFrame = 0;
        tmpCam[0] = Projection.frames[0][3][0];
        tmpCam[1] = Projection.frames[0][3][1];
        tmpCam[2] = Projection.frames[0][3][2];
        // Moves the camera sideways with the aim: aimX × 40 - 20 in world units. Example: aim 0
        // gives -20, aim 0.5 gives 0 and aim 1.0 gives +20.
        tmpCam[0] = mul(aimX, 0x280000) - 1310720;
        camPos[0] = tmpCam[0];
        camPos[1] = tmpCam[1];
        camPos[2] = tmpCam[2];
        camPos[0] = tmpCam[0];
        // The second point has the same X and height at depth 80 (5242880), the far edge of the
        // far band, so the view stays level and straight ahead.
        camPos[1] = 5242880;
        Projection.lookAt(viewMatrix, tmpCam, camPos, Projection.frames[0][1]);
        Projection.setPerspective(projectionMatrix, Projection.frameTypes[0], Projection.frameIndices[0],
                Projection.frameKeys[0], camFov);
        Projection.setCamera(viewMatrix, projectionMatrix, Projection.frames[0][3]);
        // Copies two axis vectors of frame 0 into the camera fields.
        VecMath.copy(camRight, Projection.frames[0][2]);
        Projection.setViewport(0, 0, screenWidth, screenHeight);
        VecMath.copy(camLook, Projection.frames[0][0]);
    }

    /* ======================================================================
     * Scene loading
     * ====================================================================*/

    /**
     * Load the level background images, falling back to shared ones.
     */
    private void loadBackgrounds() {
        // Only empty slots are loaded, so open reloads exactly what close released.
        if (backgroundImages[1] == null) {
            backgroundImages[1] = ImageSequence.createFromImage(levelPrefix[levelIndex] + "-background.png");
        }
        if (backgroundImages[2] == null) {
            backgroundImages[2] = ImageSequence.createFromImage(levelPrefixGround[levelIndex] + "-ground.png");
        }
        if (backgroundImages[0] == null) {
            backgroundImages[0] = ImageSequence.createFromImage(levelPrefixSky[levelIndex] + "-horizon.png");
            // A missing level horizon falls back to the plains horizon, and a missing foreground
            // falls back to the river foreground.
            if (backgroundImages[0].imageFrame[0] == null) {
                backgroundImages[0] = ImageSequence.createFromImage("/plains-horizon.png");
            }
        }
        if (backgroundImages[6] == null) {
            backgroundImages[6] = ImageSequence.createFromImage(levelPrefixForeground[levelIndex] + "-foreground.png");
            if (backgroundImages[6].imageFrame[0] == null) {
                backgroundImages[6] = ImageSequence.createFromImage("/river-foreground.png");
            }
        }
    }

    /**
     * Load the prop hit-test mask: [scale:byte] followed by the bitmap.
     */
    private void loadScene(String path) {
        DataInputStream stream = null;
        try {
            // Format: one signed byte for the cell size, then the BitVector data. A missing
            // resource or a read failure is swallowed, leaving whatever was read so far.
            stream = new DataInputStream(getClass().getResourceAsStream(path));
            hitScale = stream.readByte();
            hitMask = new BitVector(0);
            hitMask.load(stream);
        } catch (Exception ex) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception closeException) {
                }
            }
        }
    }

    /**
     * World-space width visible at the given depth.
     */
    public static int computeCameraOffset(int zScreen) {
        // 4194304 is a quarter of the 0x1000000 angle range masked elsewhere, so the divisor is
        // the cosine and ratio is the tangent of half the frame key. The width is twice that
        // tangent times the depth, plus 40 (2621440). Example: ratio 0.5 at depth 16 gives 16 + 40
        // = 56.
        int ratio = (int) (((long) FixedPoint.sinLut(Projection.frameKeys[cameraFrame] >> 1) << 16)
                / FixedPoint.sinLut((Projection.frameKeys[cameraFrame] >> 1) + 4194304));
        return (mul(ratio, zScreen) << 1) + 2621440;
    }

    /**
     * Project a world-space point to screen pixels, adding the vertical look offset.
     */
    private static void projectPoint(int[] screenPos, int[] worldPos) {
        // The projection returns 16.16 values; X and depth are truncated to pixels, and Y is also
        // moved by the pitch-dependent shift.
        Projection.project(tmpProj, worldPos);
        screenPos[0] = toInt(tmpProj[0]);
        // Widest shift in 16.16: the distance between the screen bottom and groundLimit.
        int span = toFixed(groundLimit - screenHeight);
        int shift = ((65536 - cameraScale() ^ span) & 0x8000000) != 0
                ? -(int) ((long) (-65536 - cameraScale()) * span >> 16)
                : (int) ((long) (65536 - cameraScale()) * span >> 16);
        screenPos[1] = toInt(tmpProj[1] + shift);
        screenPos[2] = toInt(tmpProj[2]);
    }

    /**
     * Vertical look offset derived from the crosshair pitch.
     */
    private static int cameraScale() {
        // Scales aimY by 87381/65536, about 4/3. Example: aimY at pitchHigh 0.75 (49152) gives
        // 65535, about 1.0; aimY 0.5 gives 43690.
        if (((aimY ^ 0x15555) & 0x8000000) != 0) {
            return -(int) (-aimY * 87381L >> 16);
        }
        return (int) (aimY * 87381L >> 16);
    }

    /** Set the labels of the pause and quit dialog items. */
    public static void bindCommands() {
        // The continue item uses the large font and the other pause items the tight small font.
        BitmapFont menuFont = ScreenStack.fontSmallTight;
        continueItem.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(75));
        retryItem.controlImage = new TextImage(menuFont, "" + MultiLingual.get(77));
        mainMenuItem.controlImage = new TextImage(menuFont, "" + MultiLingual.get(18));
        quitItem.controlImage = new TextImage(menuFont, "" + MultiLingual.get(76));
        // Relaid out because the labels just changed.
        screenOptions.layout();

        resultContinueItem.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(18));
        resultBackItem.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(77));
        // Shares the image object of the main menu's sound toggle.
        resultMainItem.controlImage = MainMenuScreen.soundToggle.controlImage;
        quitDialog.layout();
    }

    /**
     * Size a dialog to its visible items and centre it vertically.
     */
    public static void layoutPanel(MenuLayout dlg) {
        // Height is the menu frame height times the number of visible items. Example: 4 visible
        // items of 30 px give 120, centred on a 320 px screen at y0 = 100.
        dlg.clipRect.h = 0;
        for (int i = 0; i < dlg.controlList.size(); i++) {
            GuiControl item;
            if (!(item = (GuiControl) dlg.controlList.elementAt(i)).hidden) {
                dlg.clipRect.h += MainMenuScreen.menuFrameImage.getRectHeight(0);
            }
        }
        dlg.clipRect.y0 = (short) ((screenHeight - dlg.clipRect.h) / 2);
    }

    /* ======================================================================
     * Dialog event handling
     * ====================================================================*/

    /** Open a dialog as the active one. */
    public final void pushScreen(ScreenLayout screen, boolean overlay) {
        // The dialog becomes activeScreen, which process and paint drive while screenState is 1.
        layoutPanel(activeScreen = (MenuLayout) screen);
        activeScreen.iLayoutFlags = 0;
        activeScreen.open();
    }

    /**
     * Called when the player selects a dialog item.
     */
    public final void controlExecuted(ScreenLayout screen, GuiControl item) {
        /* ─── Pause dialog ──────────────────────────────────────────── */
        if (screen == screenOptions) {
            // Retry only closes the pause dialog.
            if (item == retryItem) {
                screenState = 0;
            }
            // Quit closes the dialog, hides the crosshair and shows the end-of-round caption,
            // which switches the hunt to state 4 with the two-button prompt.
            if (item == quitItem) {
                screenState = 0;
                canAim = false;
                showMessage("" + MultiLingual.get(61), true);
            }
            // screenState stays 1, so the quit dialog now takes input and is drawn.
            if (item == mainMenuItem) {
                pushScreen(quitDialog, false);
            }
            // Debug only: force a win
            if (item == cheatWinItem) {
                // In mission mode the tally is filled to the mission amount and the round ends as
                // won; otherwise 10000 points are added and the clock is zeroed, so the timeout
                // path ends the round.
                if (MainMenuScreen.playMode == 1) {
                    roundResult = 0;
                    hunt_points[findSlot(0)] = GameSequence.getMissionAmount();
                    // itemsFound gets the mission amount and totalItems twice that.
                    GameSequence.totalItems = (GameSequence.itemsFound = hunt_points[findSlot(0)]) << 1;
                    level.queueState(3);
                } else {
                    points += 10000;
                    timeLimit = 0;
                }
                screenState = 0;
            }
        }

        /* ─── Quit dialog ───────────────────────────────────────────── */
        if (screen == quitDialog) {
            // Passed on to the main menu's handler as if its sound toggle had been chosen in the
            // settings menu.
            if (item == resultMainItem) {
                MainMenuScreen.instance.controlExecuted(MainMenuScreen.settingsMenu, MainMenuScreen.soundToggle);
            }
            if (item == resultBackItem) {
                screenState = 0;
            }
        }

        // Once no overlay is up, the caption is cleared and keys are reset so the selecting key
        // does not also act in the hunt.
        if (!isOverlayOpen()) {
            clearCaption(level.state);
            BaseScreen.resetKeys();
        }
    }

    /** Stop the sound and reset the sound channels. */
    public static void clearInputs() {
        // Stops sound 0 and enables channel 1 only.
        SoundBank.stop(0);
        SoundBank.enableChannel(0, false);
        SoundBank.enableChannel(1, true);
    }

    public final boolean isRoundActive() {
        if (!isRoundEnded()) {
            return true;
        }
        return false;
    }

    /**
     * Hunt state change callback: 1 = summary, 2 = clear, 3 = game over, 4 = caption.
     */
    public final void handleEvent(int type) {
        // Keys are reset for every event except 2 while this screen is on top.
        if (ScreenStack.currentContainer == this && type != 2) {
            BaseScreen.resetKeys();
        }

        switch (type) {
            case 1:
                showRoundSummary();
                break;

            case 2:
                // Event 2 clears the message bar and zeros all five layout rows.
                topBar.clearText();
                topBar.layout();
                for (int i = 0; i < 5; i++) {
                    screenLayout.setRow(i, 0, 0, 0);
                }
                break;

            case 3:
                topBar.clearText();
                // Arcade game over: update the best results of the weapon in GameApp.score, where
                // 0 and 1 have their own fields and any other value uses the third pair.
                if (MainMenuScreen.playMode == 0) {
                    topBar.clearText();
                    topBar.formatText(ScreenStack.font, "" + MultiLingual.get(117) + "\n");
                    textBoxes[0].clearText();
                    textBoxes[1].clearText();
                    textBoxes[2].clearText();

                    // Update the per-weapon best scores
                    HiScoreTable hi = GameApp.hiScores;
                    switch (GameApp.score) {
                        case 0:
                            // The Time field rises to this game's points when they beat it, and
                            // the Score field rises to the Time field when that is higher.
                            if (points > GameApp.firstBestTime) {
                                GameApp.firstBestTime = points;
                            }
                            if (GameApp.firstBestTime > GameApp.firstBestScore) {
                                GameApp.firstBestScore = GameApp.firstBestTime;
                            }
                            break;
                        case 1:
                            if (points > GameApp.secondBestTime) {
                                GameApp.secondBestTime = points;
                            }
                            if (GameApp.secondBestTime > GameApp.secondBestScore) {
                                GameApp.secondBestScore = GameApp.secondBestTime;
                            }
                            break;
                        default:
                            if (points > GameApp.thirdBestTime) {
                                GameApp.thirdBestTime = points;
                            }
                            if (GameApp.thirdBestTime > GameApp.thirdBestScore) {
                                GameApp.thirdBestScore = GameApp.thirdBestTime;
                            }
                            break;
                    }

                    // Insert this game's points into the hi-score table
                    if (hi != null) {
                        // The table is looked up per weapon, under index GameApp.score.
                        int killIdx = hi.findRank(GameApp.score, points);
                        int total = hi.getCount(GameApp.score);
                        int insertIdx = -1;

                        // findRank returns -1 when the points do not place in the table. The table
                        // is only changed and saved when they do.
                        if (killIdx != -1) {
                            // Stored under the default name string 120.
                            hi.insert(GameApp.score, points, "" + MultiLingual.get(120));

                            // Locate the inserted entry so it can be highlighted
                            for (int i = 0; i < total; i++) {
                                if (points == hi.getScore(GameApp.score, i)
                                        && hi.getName(GameApp.score, i).compareTo("" + MultiLingual.get(120)) == 0) {
                                    insertIdx = i;
                                    break;
                                }
                            }
                            // Saves only when a row was inserted.
                            GameApp.autoSave();
                        }

                        topBar.formatText(bodyFont, "\n" + MultiLingual.get(119));

                        // Render score table with a marker on the inserted row
                        for (int i = 0; i < total; i++) {
                            if (i == insertIdx) {
                                textBoxes[1].formatText(bodyFont, "> ");
                            }
                            textBoxes[0].formatText(bodyFont, "" + hi.getScore(GameApp.score, i) + "\n");
                            textBoxes[1].formatText(bodyFont, hi.getName(GameApp.score, i));
                            if (i == insertIdx) {
                                textBoxes[1].formatText(bodyFont, " <\n");
                            } else {
                                textBoxes[1].formatText(bodyFont, "\n");
                            }
                        }
                    }

                    topBar.layout();
                    for (int j = 0; j < 3; j++) {
                        textBoxes[j].layout();
                    }
                    for (int j = 0; j < 2; j++) {
                        sideBars[j].layout();
                    }
                    // Row 1 holds topBar and row 2 pairs the names box with the scores box.
                    screenLayout.setRow(0, 0, 1, 0);
                    screenLayout.setRow(1, 1, 2, 0);
                    screenLayout.setRow(2, 2, 4, 0);
                    screenLayout.setRow(3, 0, 0, 0);
                    screenLayout.setRow(4, 0, 1, 0);
                    screenLayout.setCell(1, 0, topBar, 1, 1);
                    screenLayout.setCell(2, 0, textBoxes[1], 4, 513);
                    screenLayout.setCell(2, 1, textBoxes[0], 1, 1);
                    screenLayout.layout();
                } else if (MainMenuScreen.playMode == 1) {
                    // Mission mode: show the result of the mission
                    if (roundResult == 0) {
                        topBar.formatText(headerFont, "" + MultiLingual.get(125) + "\n");
                        topBar.formatText(bodyFont, "" + MultiLingual.get(126) + "\n");
                    } else if (roundResult == 2) {
                        topBar.formatText(headerFont, "" + MultiLingual.get(127) + "\n");
                        topBar.formatText(bodyFont, "" + MultiLingual.get(128) + "\n");
                    } else if (roundResult == 1) {
                        topBar.formatText(headerFont, "" + MultiLingual.get(127) + "\n");
                        topBar.formatText(bodyFont, "" + MultiLingual.get(129) + "\n");
                    }
                    topBar.layout();
                    resetMessageLayout();
                }
                break;

            case 4:
                // screenState 3 makes isOverlayOpen true, so process stops animating the animals
                // and advances level.timer for the caption slide.
                screenState = 3;
                break;

            default:
                break;
        }
        // Runs for every event type; the type itself is not used.
        clearCaption(type);
    }

    /**
     * Fill the top bar with the weapon's best scores and the hunt time.
     */
    private static void showRoundSummary() {
        topBar.clearText();
        topBar.formatText(headerFont, "" + MultiLingual.get(119) + "\n\n");

        // Best score and best time of the current weapon, then the time left in whole seconds.
        // Example: timeLimit 125500 shows 125.
        if (GameApp.score == 0) {
            topBar.formatText(bodyFont, "" + MultiLingual.get(101) + "\n");
            topBar.formatText(bodyFont, "" + MultiLingual.get(274) + " " + GameApp.firstBestScore + "\n");
            topBar.formatText(bodyFont, "" + MultiLingual.get(275) + " " + GameApp.firstBestTime + "\n\n");
        } else if (GameApp.score == 1) {
            topBar.formatText(bodyFont, "" + MultiLingual.get(102) + "\n");
            topBar.formatText(bodyFont, "" + MultiLingual.get(274) + " " + GameApp.secondBestScore + "\n");
            topBar.formatText(bodyFont, "" + MultiLingual.get(275) + " " + GameApp.secondBestTime + "\n\n");
        } else {
            topBar.formatText(bodyFont, "" + MultiLingual.get(103) + "\n");
            topBar.formatText(bodyFont, "" + MultiLingual.get(274) + " " + GameApp.thirdBestScore + "\n");
            topBar.formatText(bodyFont, "" + MultiLingual.get(275) + " " + GameApp.thirdBestTime + "\n\n");
        }
        topBar.formatText(bodyFont, "" + MultiLingual.get(122) + " " + timeLimit / 1000 + " " + MultiLingual.get(123) + "\n");
        topBar.layout();
        resetMessageLayout();
    }

    /**
     * Lay out the top bar alone for message display.
     */
    private static void resetMessageLayout() {
        // Only row 1 is used, holding topBar.
        screenLayout.setRow(0, 0, 0, 0);
        screenLayout.setRow(1, 1, 1, 0);
        screenLayout.setRow(2, 0, 0, 0);
        screenLayout.setRow(3, 0, 0, 0);
        screenLayout.setRow(4, 0, 0, 0);
        screenLayout.setCell(1, 0, topBar, 1, 1);
        screenLayout.layout();
    }

    /* ======================================================================
     * Input processing and game logic
     * ====================================================================*/

    /**
     * Advance the blink timer.
     */
    public static void updateBlink() {
        // Keeps the remainder after a flip. Example: counter 460 plus a 70 ms frame gives 530, so
        // blinkOn flips and the counter becomes 30.
        if ((blinkCounter += Application.lastFrameTime) > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkCounter -= blinkPeriod;
        }
    }

    /**
     * Called every frame.
     */
    public final void process() {
        // Mission mode: throw a flashbang
        if (MainMenuScreen.playMode == 1 && level.state == 2 && !GameApp.firstRun && !GameApp.roundOver
                && !GameApp.paused) {
            // The flashbang is checked before the paused check below, so it can fire while the
            // application is paused; it scatters every animal, uses one charge and asks paint for
            // one white frame.
            if (BaseScreen.keysPressed(4096) && totalAmmo[0] > 0) {
                level.scatterAll();
                totalAmmo[0]--;
                flashPending = true;
            }
        }

        if (Application.applicationPaused) {
            return;
        }

        // While a popup is showing, neither dialog input nor the pause key is handled.
        if (messageTimer == 0) {
            if (screenState == 1) {
                activeScreen.process();
            } else if (screenState != 3 && level.state != 1 && level.state != 4 && level.state != 3
                    && level.state != 0 && !GameApp.roundOver && !GameApp.firstRun) {
                // Open the pause dialog
                if (BaseScreen.keysPressed(65536)) {
                    clearCaption(-1);
                    SoundBank.stop(1);
                    // The cheat item is shown only with cheats enabled, and the panel is resized
                    // because its height counts visible items.
                    cheatWinItem.hidden = !BaseScreen.cheatsEnabled;
                    layoutPanel(screenOptions);
                    pushScreen(screenOptions, true);
                    screenState = 1;
                    BaseScreen.resetKeys();
                }
            }
        }

        // The hunt advances every frame, even with a dialog open.
        level.update();

        if (isOverlayOpen()) {
            // Capped at 16384 (0.25).
            fadeLevel = fadeLevel + Application.fp_deltatime < 16384 ? fadeLevel + Application.fp_deltatime : 16384;
            if (screenState == 3) {
                updateBlink();
            }
        } else {
            updateBlink();
            if (level.state == 2) {
                // Counts down in 16.16 seconds; when it runs out, the caption shake restarts from
                // index 0 and the bar text is cleared.
                if (messageDelay > 0 && (messageDelay -= Application.fp_deltatime) <= 0) {
                    caption_index = 0;
                    topBar.clearText();
                }
            } else {
                // Outside active play the caption is dropped at once.
                messageDelay = 0;
            }
            for (int i = 0; i < level.animalCount; i++) {
                if (!level.isDead(i) && !HuntController.isVisible(i)) {
                    // Each animal's animation advances by the frame time scaled by its speed
                    // factor, but only for slots that are not dead and for which isVisible returns
                    // false.
                    animalTimers[i] = animals[i].advance(mul(Application.fp_deltatime, animalProgress[i]));
                }
            }
        }

        // The state machine runs only when HuntController.sequenceState is 0 and the pause dialog
        // is closed.
        if (HuntController.sequenceState == 0 && (screenState == 3 || screenState == 0)) {
            switch (level.state) {

                /* weapon selection ----------------------------------------- */
                case 0: {
                    // Weapon selection: with the shop open the keys move the upgrade selection,
                    // otherwise the weapon index, which is capped at 2 - GameApp.lives. Example:
                    // with lives 1 the highest weapon is 1.
                    if (GameApp.firstRun) {
                        if (messageTimer == 0) {
                            if (BaseScreen.keysPressed(1)) {
                                if (GameApp.paused) {
                                    if (menuSelection > 0) {
                                        menuSelection--;
                                    }
                                } else if (GameApp.score > 0) {
                                    GameApp.score--;
                                }
                            } else if (BaseScreen.keysPressed(8)) {
                                if (GameApp.paused) {
                                    if (menuSelection < slotTotal - 1) {
                                        menuSelection++;
                                    }
                                } else if (GameApp.score < 2 && GameApp.score < 2 - GameApp.lives) {
                                    GameApp.score++;
                                }
                            }
                        }
                        break;
                    }
                    // After selection, the fire key starts the hunt with a two-minute clock
                    // (120000 ms).
                    if (BaseScreen.keysPressed(16)) {
                        BaseScreen.resetKeys();
                        if (timeLimit != 120000) {
                            timeLimit = 120000;
                        }
                        Application.setAppLoading();
                        level.setState(2);
                    }
                    break;
                }

                /* weapon intro ---------------------------------------------- */
                case 1: {
                    // During selection the fire key confirms the weapon and shows its summary;
                    // afterwards it starts play.
                    if (BaseScreen.keysPressed(16)) {
                        if (GameApp.firstRun) {
                            GameApp.firstRun = false;
                            setupAnimalState(GameApp.score);
                            showRoundSummary();
                            BaseScreen.resetKeys();
                            Application.setAppLoading();
                        } else {
                            Application.setAppLoading();
                            showRoundSummary();
                            level.setState(2);
                        }
                    }
                    if (GameApp.firstRun) {
                        if (BaseScreen.keysPressed(1)) {
                            if (GameApp.score > 0) {
                                GameApp.score--;
                                showRoundSummary();
                            }
                        } else if (BaseScreen.keysPressed(8) && GameApp.score < 2
                                && GameApp.score < 2 - GameApp.lives) {
                            GameApp.score++;
                            showRoundSummary();
                        }
                    }
                    break;
                }

                /* active play ----------------------------------------------- */
                case 2:
                    if (!GameApp.firstRun) {
                        // The clock counts down by the frame in milliseconds and stops at 0; while
                        // roundOver or paused is set it is held at 120000 instead.
                        if (timeLimit > 0) {
                            if (!GameApp.firstRun && !GameApp.roundOver && !GameApp.paused) {
                                timeLimit = 0 > timeLimit - Application.lastFrameTime ? 0 : timeLimit - Application.lastFrameTime;
                            } else {
                                timeLimit = 120000;
                            }
                        } else if (timeLimit == 0 && !isRoundEnded()) {
                            roundResult = 1;
                            level.queueState(3);
                        }
                        // Once the mission tally is met, the round end waits until messageDelay
                        // has reached zero.
                        if (GameSequence.hasEnoughItems(hunt_points)) {
                            if (messageDelay <= 0) {
                                level.queueState(3);
                                messageDelay = 0;
                            } else {
                                messageDelay--;
                            }
                        } else {
                            // Reload warning, once
                            if (!ammoWarningShown && level.isReloading() && SoundBank.getCurrentSound() == -1) {
                                SoundBank.play(1, 8, false, 5, 100);
                                ammoWarningShown = true;
                            }

                            /* aim speed and acceleration from the weapon stats */
                            int maxSpeed = (int) (((long) mul(0x9999,
                                    toFixed(HuntController.weaponAccuracy[GameApp.score])) << 16) / 6553600L);
                            int accel = (int) (((long) mul(0x21999,
                                    toFixed(HuntController.weaponPower[GameApp.score])) << 16) / 6553600L);
                            int step = mul(accel, Application.fp_deltatime);
                            // Braking without a key is four times the acceleration step.
                            int drag = step << 2;

                            // 495 is the union of the four direction masks tested below (162, 324,
                            // 97 and 392), so this is true while any direction is held.
                            if (BaseScreen.keysDown(495)) {
                                idleTime += Application.fp_deltatime;
                            } else {
                                idleTime = 0;
                            }

                            // Fine aiming right after a key goes down
                            if (BaseScreen.keysDown(495) && idleTime < aimSlowDelay
                                    && (aimVelocity[0] < 0 ? -aimVelocity[0] : aimVelocity[0]) < aimSlowSpeed
                                    && (aimVelocity[1] < 0 ? -aimVelocity[1] : aimVelocity[1]) < aimSlowSpeed) {
                                step >>= 3;
                            }

                            // Each direction pair changes the speed by one step and clamps it at
                            // ±maxSpeed.
                            if (BaseScreen.keysDown(162)) {
                                aimVelocity[0] = -maxSpeed > aimVelocity[0] - step ? -maxSpeed : aimVelocity[0] - step;
                            } else if (BaseScreen.keysDown(324)) {
                                aimVelocity[0] = maxSpeed < aimVelocity[0] + step ? maxSpeed : aimVelocity[0] + step;
                            }
                            if (BaseScreen.keysDown(97)) {
                                aimVelocity[1] = -maxSpeed > aimVelocity[1] - step ? -maxSpeed : aimVelocity[1] - step;
                            } else if (BaseScreen.keysDown(392)) {
                                aimVelocity[1] = maxSpeed < aimVelocity[1] + step ? maxSpeed : aimVelocity[1] + step;
                            }

                            // Speed times frame time moves the aim, which is then clamped to
                            // 0..1.0 across and 0..pitchHigh up and down.
                            aimPosition[0] = aimPosition[0] + mul(aimVelocity[0], Application.fp_deltatime);
                            aimPosition[1] = aimPosition[1] + mul(aimVelocity[1], Application.fp_deltatime);
                            aimPosition[0] = aimPosition[0] < 0 ? 0 : aimPosition[0] > 65536 ? 65536 : aimPosition[0];
                            aimPosition[1] = aimPosition[1] < 0 ? 0
                                    : aimPosition[1] > pitchHigh ? pitchHigh : aimPosition[1];

                            // Slow down when no direction key is held
                            if (!BaseScreen.keysDown(495)) {
                                if (aimVelocity[0] > 0) {
                                    aimVelocity[0] = 0 > aimVelocity[0] - drag ? 0 : aimVelocity[0] - drag;
                                } else if (aimVelocity[0] < 0) {
                                    aimVelocity[0] = 0 < aimVelocity[0] + drag ? 0 : aimVelocity[0] + drag;
                                }
                                if (aimVelocity[1] > 0) {
                                    aimVelocity[1] = 0 > aimVelocity[1] - drag ? 0 : aimVelocity[1] - drag;
                                } else if (aimVelocity[1] < 0) {
                                    aimVelocity[1] = 0 < aimVelocity[1] + drag ? 0 : aimVelocity[1] + drag;
                                }
                            }

                            // The speed is zeroed at an edge, so the aim leaves the edge at once
                            // when the direction reverses.
                            if (aimPosition[0] <= 0 && aimVelocity[0] < 0) {
                                aimVelocity[0] = 0;
                            } else if (aimPosition[0] >= 65536 && aimVelocity[0] > 0) {
                                aimVelocity[0] = 0;
                            }
                            if (aimPosition[1] == 0 && aimVelocity[1] < 0) {
                                aimVelocity[1] = 0;
                            } else if (aimPosition[1] >= pitchHigh && aimVelocity[1] > 0) {
                                aimVelocity[1] = 0;
                            }
                            aimX = aimPosition[0];
                            aimY = aimPosition[1];

                            // walkPhase wraps at 0x40000 (4.0 s).
                            walkPhase += Application.fp_deltatime;
                            walkPhase &= 0x3ffff;

                            /* crosshair sway, scaled by the current zoom */
                            int aimXPos = aimPosition[0];
                            int aimYPos = aimPosition[1];
                            // Sway range in screen fractions, the crosshair size over the screen
                            // size. Example: a 24 px crosshair on a 240 px screen gives 0.1, which
                            // cameraAngle then scales.
                            int swayX = toFixed(crosshairImage.getRectWidth(0)) / screenWidth;
                            int swayY = toFixed(crosshairImage.getRectHeight(0)) / screenHeight;
                            int zoomSwayX = mul(swayX, cameraAngle);
                            int zoomSwayY = mul(swayY, cameraAngle);
                            // After a shot the sway heads for the weapon's post-shot value,
                            // otherwise for its resting value.
                            targetAngle = aimSettling ? HuntController.getRewardValue(GameApp.score)
                                    : HuntController.scoreFor(GameApp.score);
                            if (cameraAngle < targetAngle) {
                                cameraAngle += mul(0x10000, Application.fp_deltatime);
                                if (cameraAngle > targetAngle) {
                                    cameraAngle = targetAngle;
                                }
                            } else if (cameraAngle > targetAngle) {
                                cameraAngle -= mul(0x10000, Application.fp_deltatime);
                                if (cameraAngle < targetAngle) {
                                    cameraAngle = targetAngle;
                                }
                            }
                            if (aimSettling && cameraAngle == targetAngle) {
                                aimSettling = false;
                            }
                            // Different X and Y frequencies trace a looping sway path. With cheats
                            // on both are 0, so the X sway is sin(0) = 0 and the Y sway becomes a
                            // fixed offset of zoomSwayY.
                            int dx = 126;
                            int dy = 109;
                            if (BaseScreen.cheatsEnabled) {
                                dy = 0;
                                dx = 0;
                            }
                            // The phase times the frequency is masked to the 24-bit angle range
                            // before the sine lookup.
                            int rotX = mul(zoomSwayX, FixedPoint.sinLut(shakePhase * dx & 0xffffff));
                            int rotY = mul(zoomSwayY, FixedPoint.sinLut((shakePhase * dy & 0xffffff) + 4194304));
                            shakePhase += Application.fp_deltatime;
                            crosshairPos[0] = aimXPos + rotX;
                            crosshairPos[1] = aimYPos + rotY;

                            // Flag a camera rebuild when panning
                            if (!BaseScreen.keysDown(162)) {
                                if (BaseScreen.keysDown(324)
                                        || (aimVelocity[0] < 0 ? -aimVelocity[0] : aimVelocity[0]) > 16) {
                                    camChanged = true;
                                }
                            } else {
                                camChanged = true;
                            }

                            // Fire a shot
                            if (timeLimit >= 999) {
                                if (BaseScreen.keysDown(16) && level.canFire()) {
                                    level.fire();
                                    // The gun's left edge sits one weapon width left of the
                                    // crosshair, as in paint for weapons other than 2.
                                    int gunX = toInt(mul(crosshairPos[0], toFixed(screenWidth)))
                                            - weaponIcon.getRectWidth(0);
                                    int gunY = screenHeight - weaponIcon.getRectHeight(0);
                                    short offsetX;
                                    // The muzzle offset is scaled from a 320 by 480 reference to
                                    // 176 by 220 px. Example: a recoil value of 100 gives 100 ×
                                    // 176 / 320 = 55 px.
                                    int muzzleXf = (int) (((long) toFixed(offsetX = HuntController.weaponRecoil[GameApp.score])
                                            << 16) / 20971520L);
                                    int flashX = gunX + toInt(mul(muzzleXf, 0xb00000));
                                    short offsetY;
                                    int muzzleYf = (int) (((long) toFixed(offsetY = HuntController.weaponAmmoBonus[GameApp.score])
                                            << 16) / 31457280L);
                                    int flashY = gunY + toInt(mul(muzzleYf, 0xdc0000)) + bobOffset;
                                    effects.spawn(GameApp.score, flashX, flashY, 3);
                                    // Shots are tested in screen pixels, matching the projected
                                    // coordinates that findTarget compares against.
                                    int shotX = toInt(mul(crosshairPos[0], toFixed(screenWidth)));
                                    int shotY = toInt(mul(crosshairPos[1], toFixed(screenHeight)));
                                    aimSettling = true;
                                    // A shot sound of the same weapon still playing is stopped so
                                    // the new one starts from the beginning.
                                    if (SoundBank.getCurrentSound() == bonusForCharacter()) {
                                        SoundBank.stop(1);
                                    }
                                    SoundBank.play(1, bonusForCharacter(), false, 10, 100);
                                    level.tryShot(shotX, shotY);
                                    BaseScreen.resetKeys();
                                }
                            }
                        }
                    }
                    break;

                /* round over ------------------------------------------------ */
                case 3: {
                    // The fire key leaves the round: mission mode goes to the results sequence,
                    // arcade to the main menu, any other mode pops the screen.
                    if (BaseScreen.keysPressed(16)) {
                        BaseScreen.resetKeys();
                        if (MainMenuScreen.playMode == 1) {
                            GameSequence.enterResults();
                            ((ScreenStack) MainMenuScreen.instance)
                                    .open((ScreenLayout) MainMenuScreen.instance.gameSequence);
                        } else if (MainMenuScreen.playMode == 0) {
                            ((ScreenStack) GameApp.frontEnd).open((ScreenLayout) MainMenuScreen.mainMenu);
                        } else {
                            ((ScreenStack) MainMenuScreen.instance).popScreen(false);
                        }
                    }
                    break;
                }

                /* caption / shop -------------------------------------------- */
                case 4: {
                    // End-of-round caption: one key saves (when resumeState is not -1) and opens
                    // the main menu, another resumes play.
                    if (endOfRound) {
                        if (BaseScreen.keysDown(32768)) {
                            if (MainMenuScreen.resumeState != -1) {
                                GameApp.autoSave();
                            }
                            level.state = 2;
                            screenState = 0;
                            ((ScreenStack) GameApp.frontEnd).pushScreen(MainMenuScreen.mainMenu, true);
                            canAim = true;
                            break;
                        }
                        if (BaseScreen.keysDown(65536)) {
                            BaseScreen.resetKeys();
                            screenState = 0;
                            level.setState(2);
                            canAim = true;
                        }
                        break;
                    }
                    if (GameApp.firstRun) {
                        if (messageTimer == 0) {
                            // The fire key confirms the weapon: GameApp.kills stores it, and
                            // roundOver makes the next paint or frame show the map screen.
                            if (BaseScreen.keysPressed(16) && !GameApp.inMenu) {
                                GameApp.firstRun = false;
                                GameApp.inMenu = true;
                                GameApp.kills = GameApp.score;
                                setupAnimalState(GameApp.score);
                                GameApp.roundOver = true;
                                GameApp.autoSave();
                            }
                            if (BaseScreen.keysPressed(32768) && GameApp.inMenu) {
                                if (GameApp.paused) {
                                    // Buy the selected upgrade with stars
                                    GameApp.paused = false;
                                    int slot = menuSelection;
                                    short ammoCost = ammoCosts[slot];
                                    int prev = GameApp.stage;
                                    // Upgrades 2 and up cost 3, 5 and then 7 stars by level.
                                    // Example: slot 3 at level 1 costs 5, so with 4 stars the "not
                                    // enough" popup shows.
                                    if (slot >= 2) {
                                        if (totalAmmo[slot] == 1) {
                                            ammoCost = 5;
                                        }
                                        if (totalAmmo[slot] == 2) {
                                            ammoCost = 7;
                                        }
                                    }
                                    if (GameApp.stage < ammoCost) {
                                        showPopup("" + MultiLingual.get(256));
                                    } else if (slot >= 2) {
                                        // Recomputes the cost from the current level and shows the
                                        // maxed-out popup at level 3; the purchase below happens
                                        // only under level 3.
                                        for (int i = 2; i < 5; i++) {
                                            if (totalAmmo[slot] == 0) {
                                                ammoCost = 3;
                                            } else if (totalAmmo[slot] == 1) {
                                                ammoCost = 5;
                                            } else if (totalAmmo[slot] == 2) {
                                                ammoCost = 7;
                                            }
                                            if (totalAmmo[slot] == 3) {
                                                showPopup("" + MultiLingual.get(255));
                                            }
                                        }
                                        if (totalAmmo[slot] < 3) {
                                            GameApp.stage -= ammoCost;
                                            totalAmmo[slot]++;
                                            showPopup("" + MultiLingual.get(273));
                                        }
                                    } else if (slot == 0) {
                                        // Flashbangs add five charges per purchase with no cap.
                                        totalAmmo[slot] += 5;
                                        GameApp.stage -= ammoCost;
                                        showPopup("" + MultiLingual.get(273));
                                    } else if (totalAmmo[slot] > 0) {
                                        showPopup("" + MultiLingual.get(255));
                                    } else {
                                        totalAmmo[slot] = 1;
                                        GameApp.stage -= ammoCost;
                                        showPopup("" + MultiLingual.get(273));
                                    }
                                    // Saves only when stars were spent.
                                    if (prev != GameApp.stage) {
                                        GameApp.autoSave();
                                    }
                                } else {
                                    // Open the shop if the player can afford anything
                                    GameApp.paused = !GameApp.paused;
                                    if (GameApp.stage < 3) {
                                        GameApp.paused = false;
                                    }
                                    panelX = BaseScreen.displayWidth;
                                }
                            }
                            // The second key closes an open shop, otherwise it confirms the weapon
                            // like the fire key.
                            if (BaseScreen.keysPressed(65536) && GameApp.inMenu) {
                                if (GameApp.paused) {
                                    GameApp.paused = !GameApp.paused;
                                    if (GameApp.stage < 3) {
                                        GameApp.paused = false;
                                    }
                                    panelX = BaseScreen.displayWidth;
                                } else {
                                    GameApp.firstRun = false;
                                    GameApp.inMenu = true;
                                    GameApp.kills = GameApp.score;
                                    setupAnimalState(GameApp.score);
                                    GameApp.roundOver = true;
                                    GameApp.autoSave();
                                }
                            }
                            // One key moves the selection left only while the shop is open; the
                            // other moves it right whether or not the shop is open.
                            if (BaseScreen.keysPressed(2) && GameApp.paused && menuSelection > 0) {
                                menuSelection--;
                            }
                            if (BaseScreen.keysPressed(4) && menuSelection < slotTotal - 1) {
                                menuSelection++;
                            }
                            if (BaseScreen.keysPressed(1)) {
                                if (GameApp.score > 0 && !GameApp.inMenu) {
                                    GameApp.score--;
                                }
                            } else if (BaseScreen.keysPressed(8) && GameApp.score < 2
                                    && GameApp.score < 2 - GameApp.lives && !GameApp.inMenu) {
                                GameApp.score++;
                            }
                        }
                        break;
                    }
                    // The map screen opens once no popup is showing; roundOver is cleared either
                    // way.
                    if (GameApp.roundOver) {
                        GameApp.roundOver = false;
                        if (messageTimer == 0) {
                            GameApp.frontEnd.showMapScreen();
                        }
                        break;
                    }
                    // The fire key closes the caption and resumes with a two-minute clock.
                    if (BaseScreen.keysPressed(16)) {
                        BaseScreen.resetKeys();
                        screenState = 0;
                        if (timeLimit != 120000) {
                            timeLimit = 120000;
                        }
                        level.setState(2);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // Transitions and effects advance only without an overlay; while the caption is up,
        // level.timer drives its slide and band animation instead.
        if (!isOverlayOpen()) {
            level.updateTransition();
            effects.update();
            return;
        }
        if (screenState == 3) {
            level.timer += Application.fp_deltatime;
        }
    }

    /* ======================================================================
     * Scoring
     * ====================================================================*/

    /**
     * Called when an animal is hit.
     *
     * @param index  slot index of the animal that was hit
     * @param killed true = kill, false = wound only
     */
    public final void onAnimalHit(int index, boolean killed) {
        int animalType = level.animalType[index];
        if (killed) {
            // Only kills count toward the tallies; a wound still scores in arcade below.
            recordTotal++;
            hunt_points[animalType]++;
        }

        if (MainMenuScreen.playMode == 0) {
            short clickVal = animalScores[animalType];
            int cm = level.speedMultiplier;
            // Example: a deer (100) with speed multiplier 3 adds 300 and shows "+100 X3".
            points += clickVal * cm;
            if (cm > 1) {
                popupTexts[index] = "+" + clickVal + " X" + cm;
            } else {
                popupTexts[index] = "+" + clickVal;
            }
            popupAlpha[index] = 65536;
        } else if (MainMenuScreen.playMode == 1) {
            try {
                // Mission mode lowers the map count for every hit; any failure there is ignored.
                MainMenuScreen.instance.mapScreen.decrementLevel(animalType);
            } catch (Exception ignore) {
            }
            if (killed) {
                // A kill that completes the mission in time marks it won, and process ends the
                // round. Killing a non-mission type ends it at once as result 2, clearing any
                // pending caption delay.
                if (GameSequence.hasEnoughItems(hunt_points) && timeLimit > 0) {
                    roundResult = 0;
                } else if (GameSequence.isNotMissionType(animalType)) {
                    if (messageDelay > 0) {
                        messageDelay = 0;
                    }
                    roundResult = 2;
                    level.queueState(3);
                }
            }
        }
        refreshHud();
    }

    /** Show a centred notice in the top bar and re-arm the reload warning. */
    public final void showNotice() {
        topBar.clearText();
        topBar.formatText(bodyFont, "" + MultiLingual.get(100));
        topBar.layout();
        resetMessageLayout();
        // Lets the reload warning sound play again.
        ammoWarningShown = false;
    }

    /** Clear the message bar. */
    public static void clearMessage() {
        topBar.clearText();
        topBar.layout();
        resetMessageLayout();
    }

    public static void setRoundResultFinal() {
        roundResult = 3;
        // Sets state 3 directly instead of queuing it.
        level.setState(3);
    }

    /** Shot sound of the current weapon. */
    public static int bonusForCharacter() {
        // Also used in process to tell whether the same shot sound is still playing.
        switch (GameApp.score) {
            case 0:
                return 10;
            case 1:
                return 11;
            default:
                return 9;
        }
    }

    /**
     * Test which target lies under a screen point, nearest zone first.
     *
     * @return -1 = nothing, 0 = animal, 1 = scenery prop
     */
    public final int findTarget(int gx, int gy) {
        // Zones are tested from near to far and the search stops at the first zone with any hit.
        // In a zone, props are tested before animals, and an animal hit replaces a prop hit only
        // for birds.
        hitResult = -1;
        hitSlot = -1;
        for (int n = 0; n < 3; n++) {
            if (bonusForHit(gx, gy, n)) {
                hitResult = 1;
                hitSlot = n;
            }

            // Test the animals of this zone, nearest first
            boolean hit = false;
            for (int order = 0; order < level.animalCount; order++) {
                // Walks depthOrder from the end, so the animal drawn last, on top, is tested
                // first.
                int an = depthOrder[level.animalCount - order - 1];
                if (getAnimalZone(level.animalPos[an]) == n) {
                    projectPoint(pointBuffer, level.animalPos[an]);
                    int ahW = animals[an].boundsMaxX - animals[an].boundsMinX;
                    int ahH = animals[an].boundsMaxY - animals[an].boundsMinY;
                    int aT = level.animalType[an];
                    int aX = pointBuffer[0] + animals[an].boundsMinX;
                    int aY = pointBuffer[1] + animals[an].boundsMinY;
                    int cropQ;
                    // Part of the animal is hidden below the ground
                    if ((cropQ = level.fadeProgress[an]) > 0) {
                        int cropPx = mul(cropQ, ahH);
                        aY += cropPx >> 1;
                        ahH -= cropPx;
                    }
                    int antlerBit = -1;
                    int antlerBone;
                    // For types with an antler bone, the mask passed to hitBone has every bit set
                    // except that bone's. Example: bone 3 gives ~8.
                    if ((antlerBone = HuntController.antlerBones[level.animalType[an]]) != -1) {
                        antlerBit = ~0 & ~(1 << antlerBone);
                    }
                    // Strict inequalities, so the bounding box edges themselves do not count.
                    if (gx > aX && gx < aX + ahW && gy > aY && gy < aY + ahH) {
                        if (aT == 5 || aT == 7 || aT == 8) {
                            // Birds are hit anywhere in their bounds
                            hitIndex = an;
                            hitSlot = n;
                            aimPending = true;
                            hit = true;
                            break;
                        }
                        int localX = gx - pointBuffer[0];
                        int localY = gy - pointBuffer[1];
                        int bone;
                        if ((bone = animals[an].hitBone(localX, localY, antlerBit)) != -1) {
                            // A bone hit behind a prop already hit in this zone ends the loop
                            // without changing hitIndex, so the prop result stands.
                            if (hitResult != -1) {
                                hit = true;
                                break;
                            }
                            // For the front right leg a second rectangle test decides between 999
                            // and the bone index.
                            if (bone == HuntController.frontRightLegBones[level.animalType[an]]) {
                                int legHit;
                                if ((legHit = animals[an].hitBoneRect(localX, localY, bone, 1, 2, 0, 0)) != -1) {
                                    hitFrame = 999;
                                } else {
                                    hitFrame = bone;
                                }
                            } else {
                                hitFrame = bone;
                            }
                            hitIndex = an;
                            hitSlot = n;
                            hit = true;
                            break;
                        }
                    }
                }
            }
            // Takes the animal hit when it is a bird or when no prop was hit in this zone.
            if (hit && (aimPending || hitResult == -1)) {
                aimPending = false;
                hitResult = 0;
                hitSlot = n;
            }
            if (hitSlot != -1) {
                break;
            }
        }
        return hitResult;
    }

    /** Pixel-exact hit test against the scenery props of a zone. */
    private boolean bonusForHit(int gx, int gy, int slot) {
        try {
            ImageSequence layerImg = layerSprite(slot);
            if (animalHitAreas[slot] == null) {
                return false;
            }
            for (int i = 0; i < animalHitAreas[slot].length; i++) {
                int[] bounds = animalHitAreas[slot][i];
                projectPoint(projectedPos, bounds);
                int idx = animalFrameIndices[GameApp.stageTimer][slot][i];
                // Each prop is projected from its world position and placed like its drawn sprite,
                // then the mask bit under the point decides the hit.
                int rx = projectedPos[0] - (layerImg.getRectWidth(idx) >> 1);
                // A prop is anchored at its bottom centre, as in drawLayer (with drawLayer's 4
                // px offset).
                int ry = projectedPos[1] - layerImg.getRectHeight(idx) + 4;
                if (gx >= rx && gx < rx + layerImg.getRectWidth(idx) && gy >= ry && gy < ry + layerImg.getRectHeight(idx)) {
                    int lx = gx - rx;
                    int ly = gy - ry;
                    // The mask covers the whole sprite image, so the frame's offset in the image
                    // is added before dividing by the cell size. The row width is rounded up.
                    // Example: a 100 px image with cell 3 gives 34 cells per row, and pixel (10,
                    // 7) of a frame at offset 0 reads bit 3 + 2 × 34 = 71.
                    int mx = (layerImg.getOffsetX(idx) + lx) / hitScale;
                    int my = (layerImg.getOffsetY(idx) + ly) / hitScale;
                    int bmpW;
                    int bmpSW = (bmpW = layerImg.getImage(idx).getWidth()) / hitScale;
                    int partialCell = bmpW % hitScale == 0 ? 0 : 1;
                    if (hitMask.isBitSet(mx + my * (bmpSW + partialCell))) {
                        hitResult = 1;
                        hitIndex = i;
                        hitSlot = slot;
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ignore) {
            return false;
        }
    }

    /* ======================================================================
     * Text helpers
     * ====================================================================*/

    /**
     * Show the blinking prompt unless a dialog is open.
     */
    private static void drawStartPrompt(Graphics g, boolean flash) {
        BitmapFont fnt = ScreenStack.fontSmall;
        // Hidden while screenState is 1 or 2.
        if (screenState != 2 && screenState != 1 && flash) {
            drawCenteredText(g, fnt, "" + MultiLingual.get(79), hintY);
        }
    }

    /**
     * Draw a single line of centre-aligned text.
     */
    public static void drawCenteredText(Graphics g, BitmapFont font, String text, int y) {
        short textW = font.getTextWidth(text);
        // Subtraction binds tighter than the shift, so this is (screenWidth - textW) / 2. Example:
        // 240 - 100 gives 70.
        font.drawText(g, text, screenWidth - textW >> 1, y, textClip);
    }

    /**
     * Centre-aligned text with a horizontal pixel offset.
     */
    private static void drawCenteredTextAt(Graphics g, BitmapFont font, String text, int xOfs, int y) {
        short textW = font.getTextWidth(text);
        // The offset lets the shop texts follow the sliding panel.
        font.drawText(g, text, xOfs + (screenWidth - textW >> 1), y, textClip);
    }

    private static void clearCaption(int eventType) {
        // The event type is not used; both strings are always cleared.
        caption_heading = null;
        caption_footing = null;
    }

    /** Rebuild the points and kill-count texts of the HUD. */
    private void refreshHud() {
        if (MainMenuScreen.playMode == 0) {
            scoreText = "" + MultiLingual.get(121) + " " + points;
            int width = screenWidth;
            short textW = bodyFont.getTextWidth(scoreText);
            // Example: a 60 px label on a 240 px screen with a 4 px margin starts at 176.
            scoreTextX = width - (textW + BaseScreen.getScaledX(4));
        } else {
            scoreText = null;
        }
        for (int i = 0; i < slotCount; i++) {
            int type;
            // Type 10 means the slot has no target, so its text is cleared.
            if ((type = findSlot(i)) != 10) {
                if (MainMenuScreen.playMode == 1) {
                    countTexts[i] = "" + hunt_points[type] + "/" + GameSequence.getMissionAmount();
                } else {
                    countTexts[i] = "" + hunt_points[type];
                }
                int[] widths = this.countTextWidths;
                short textW = bodyFont.getTextWidth(countTexts[i]);
                widths[i] = textW + BaseScreen.getScaledX(4);
            } else {
                countTexts[i] = null;
            }
        }
    }

    /** Animal type to hunt in a HUD slot, 10 = none. */
    private static int findSlot(int slot) {
        // Arcade reads the kill table for this slot and location; mission mode returns the mission
        // type for every slot; other modes have none.
        if (MainMenuScreen.playMode == 0) {
            return killTypes[slot][locationIndex];
        }
        if (MainMenuScreen.playMode == 1) {
            return GameSequence.getMissionType();
        }
        return 10;
    }

    /** Draw the points and the kill counts. */
    private void drawHud(Graphics g) {
        // Counts are stacked right-aligned under the points, and the icon frame is the animal
        // type. Each row is as tall as the taller of icon and font, plus 4 scaled px.
        int y = BaseScreen.getScaledY(15);
        if (scoreText != null) {
            bodyFont.drawText(g, scoreText, scoreTextX, y, textClip);
            y += bodyFont.getFontHeight();
        }
        ImageSequence icons = animalIcon;
        if (MainMenuScreen.playMode != 0) {
            for (int i = 0; i < slotCount; i++) {
                int type;
                if ((type = findSlot(i)) != 10 && countTexts[i] != null) {
                    int iconX = screenWidth - icons.getRectWidth(type);
                    icons.drawImage(g, type, iconX, y);
                    int textX = iconX - countTextWidths[i];
                    bodyFont.drawText(g, countTexts[i], textX, y, textClip);
                    short rowH = icons.getRectHeight(type) > bodyFont.getFontHeight() ? icons.getRectHeight(type)
                            : bodyFont.getFontHeight();
                    y += rowH + BaseScreen.getScaledY(4);
                }
            }
        }
    }

    /** Sort the animals by projected depth (shell sort, ascending). */
    private void updateDepthOrder() {
        // Keys are the projected depth of each animal.
        for (int i = 0; i < level.animalCount; i++) {
            projectPoint(pointBuffer, level.animalPos[i]);
            this.depthKeys[i] = pointBuffer[2];
            this.depthOrder[i] = i;
        }
        int[] keys = this.depthKeys;
        int[] order = this.depthOrder;
        // Shell sort with halving gaps over the animalCount live entries. Keys and animal indices
        // are swapped together, so the order stays in step with the keys.
        int count = level.animalCount;
        // Shell sort with halving gaps over the animalCount live entries; equal keys do not swap.
        for (int gap = count / 2; gap > 0; gap /= 2) {
            for (int start = 0; start < gap; start++) {
                for (int j = start + gap; j < count; j += gap) {
                    for (int k = j; k >= gap; k -= gap) {
                        int prev = k - gap;
                        if (keys[k] >= keys[prev]) {
                            break;
                        }
                        int key = keys[k];
                        keys[k] = keys[prev];
                        keys[prev] = key;
                        int index = order[k];
                        order[k] = order[prev];
                        order[prev] = index;
                    }
                }
            }
        }
    }

    /* ======================================================================
     * Rendering
     * ====================================================================*/

    /** Draw horizon, background and the perspective ground rows. */
    private void drawBackground(Graphics g) {
        // The scroll wraps once it passes twice the horizon width minus one, and the horizon is
        // drawn at half the scrolled X, so the tiles meet on screen.
        if ((horizonScroll += groundRate[levelIndex]) > toFixed((backgroundImages[0].getRectWidth(0) << 1) - 1)) {
            horizonScroll = 0;
        }
        int horizonX = toInt(-horizonScroll);
        int groundShift = toInt(FixedPoint.linearInterpolate(65536 - cameraScale(), 0, toFixed(groundLimit - screenHeight)));
        short groundH = backgroundImages[2].getRectHeight(0);
        int horizonY;
        // Clamped to at most 0 so no gap appears above the horizon.
        if ((horizonY = screenHeight - (groundH + BaseScreen.getScaledY(levelElevation[levelIndex])
                + backgroundImages[0].getRectHeight(0)) + groundShift) > 0) {
            horizonY = 0;
        }
        for (; horizonX < BaseScreen.displayWidth << 1; horizonX += (backgroundImages[0].getRectWidth(0) << 1) - 1) {
            backgroundImages[0].drawImage(g, 0, horizonX / 2, horizonY);
        }
        // The background pans from 0 to -(width - displayWidth) as aimX goes from 0 to 1. Example:
        // a 400 px image on a 240 px screen at aim 0.5 sits at -80.
        int bgX = toInt(-FixedPoint.linearInterpolate(aimX, 0, toFixed(backgroundImages[1].getRectWidth(0) - BaseScreen.displayWidth)));
        while (bgX < backgroundImages[1].getRectWidth(0)) {
            backgroundImages[1].drawImage(g, 0, bgX, screenHeight - (groundH + backgroundImages[1].getRectHeight(0)) + groundShift);
            bgX += backgroundImages[1].getRectWidth(0);
        }

        // Ground rows, 4 pixels at a time, scrolled by their depth
        ImageSequence ground = backgroundImages[2];
        int groundY = screenHeight - groundH + groundShift;
        int rowY = groundY;
        for (int band = 0; band < bandHeights.length; band++) {
            for (int row = 0; row < bandHeights[band]; row += 4) {
                // Each 4 px strip takes a depth interpolated within its band and starts at the
                // projected left edge of the visible width there, so nearer strips shift more as
                // the camera pans. The ground image stays at groundY, and each clip shows its own
                // rows. Example: a 20 px band is drawn as five strips.
                int t = (int) (((long) toFixed(row) << 16) / toFixed(bandHeights[band]));
                int depth;
                int halfSpan = computeCameraOffset(depth = FixedPoint.linearInterpolate(t, bandDepths[band], bandDepths[band + 1])) >> 1;
                bandPoint[0] = -halfSpan;
                bandPoint[1] = depth;
                bandPoint[2] = 0;
                projectPoint(bandScreen, bandPoint);
                int x = bandScreen[0];
                int[] clip = {0, rowY, BaseScreen.displayWidth, 4};
                for (; x < screenWidth; x += ground.getRectWidth(0)) {
                    if (x > -ground.getRectWidth(0)) {
                        ground.drawImageClipped(g, 0, x, groundY, clip);
                    }
                }
                rowY += 4;
            }
        }
        // Restores the full clip after the clipped ground strips.
        g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
    }

    /** Compute the screen height of each ground band. */
    private static void setCameraRow(int groundTop, int groundHeight) {
        int prevY = groundTop;
        // Depth boundaries from far to near: 150, 80, 40, 16, 10 and 10 world units.
        bandDepths[0] = 9830400;
        bandDepths[1] = distanceBands[2];
        bandDepths[2] = distanceBands[1];
        bandDepths[3] = distanceBands[0];
        bandDepths[4] = 655360;
        bandDepths[5] = 655360;
        int remaining = groundHeight;
        for (int i = 1; i < bandDepths.length; i++) {
            rowPoint[0] = 0;
            rowPoint[1] = bandDepths[i];
            rowPoint[2] = 0;
            projectPoint(bandScreen, rowPoint);
            // Each band is the pixel gap between the projected Y of its boundaries, starting at
            // the ground's top.
            bandHeights[i - 1] = bandScreen[1] - prevY;
            remaining -= bandHeights[i - 1];
            prevY = bandScreen[1];
        }
        // Depths 4 and 5 are equal, so the loop's last height is 0 and the last band takes
        // whatever ground height is left below depth 10.
        bandHeights[4] = remaining;
    }

    private static ImageSequence layerSprite(int zone) {
        // Zone 0 (near) uses slot 5 and zone 2 (far) uses slot 3.
        switch (zone) {
            case 0:
                return backgroundImages[5];
            case 1:
                return backgroundImages[4];
            case 2:
                return backgroundImages[3];
            default:
                return null;
        }
    }

    /**
     * True if the point lies between two props of the zone with the given margin.
     */
    public final boolean isBetweenProps(int zone, int[] pos, int margin) {
        // A zone without props places no limits.
        if (animalHitAreas[zone] == null) {
            return true;
        }
        // Needs two neighbouring props whose world X enclose the point, then checks the projected
        // X against 20 scaled px plus margin inside each. Example: props at 50 and 150 px with
        // margin 10 accept 80 to 120.
        for (int i = 0; i < animalHitAreas[zone].length - 1; i++) {
            if (pos[0] > animalHitAreas[zone][i][0] && pos[0] < animalHitAreas[zone][i + 1][0]) {
                projectPoint(projectedPos, animalHitAreas[zone][i]);
                int left = projectedPos[0];
                projectPoint(projectedPos, animalHitAreas[zone][i + 1]);
                int right = projectedPos[0];
                projectPoint(projectedPos, pos);
                int x = projectedPos[0];
                int leftGap = BaseScreen.getScaledX(20);
                int rightGap = BaseScreen.getScaledX(20);
                if (x >= left + leftGap + margin && x <= right - (rightGap + margin)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draw the animals and scenery props of one zone.
     *
     * @param layer 0=near, 1=mid, 2=far
     */
    private void drawLayer(Graphics g, int layer) {
        // Animals of this zone in ascending depth order, then the zone's props over them, then the
        // zone's effects.
        for (int i = 0; i < level.animalCount; i++) {
            int animalIndex = depthOrder[i];
            if (!level.isDead(animalIndex) && getAnimalZone(level.animalPos[animalIndex]) == layer) {
                animalPosCopy[0] = level.animalPos[animalIndex][0];
                animalPosCopy[1] = level.animalPos[animalIndex][1];
                animalPosCopy[2] = level.animalPos[animalIndex][2];
                projectPoint(pointBuffer, animalPosCopy);
                int projectedX = pointBuffer[0];
                int projectedY = pointBuffer[1];
                int cropQ;
                // Clip the part of the animal below the ground
                if ((cropQ = level.fadeProgress[animalIndex]) > 0) {
                    int clipTop = projectedY + animals[animalIndex].boundsMinY;
                    int clipH = animals[animalIndex].boundsMaxY - animals[animalIndex].boundsMinY;
                    int cropPx = mul(cropQ, clipH);
                    projectedY += cropPx >> 1;
                    // Clips the same trimmed box that findTarget tests, then restores the full
                    // clip after drawing.
                    g.setClip(0, clipTop + (cropPx >> 1), BaseScreen.displayWidth, clipH - cropPx);
                }
                animals[animalIndex].draw(g, projectedX, projectedY, false);
                if (cropQ > 0) {
                    g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
                }
            }
        }
        try {
            if (animalHitAreas[layer] != null) {
                for (int i = 0; i < animalHitAreas[layer].length; i++) {
                    int[] bounds = animalHitAreas[layer][i];
                    projectPoint(projectedPos, bounds);
                    int idx = animalFrameIndices[GameApp.stageTimer][layer][i];
                    ImageSequence bImg;
                    (bImg = layerSprite(layer)).drawImage(g, idx, projectedPos[0] - (bImg.getRectWidth(idx) >> 1),
                            projectedPos[1] - bImg.getRectHeight(idx) + 4);
                    // Only level 2 draws detail sprites, and only on the frames listed in
                    // specialFrames.
                    if (levelIndex == 2) {
                        boolean hasHitZones = false;
                        if (specialFrames[levelIndex] != null && specialFrames[levelIndex][layer] != null) {
                            int[] frames = specialFrames[levelIndex][layer];
                            for (int j = 0; j < frames.length; j++) {
                                if (frames[j] == idx) {
                                    hasHitZones = true;
                                    break;
                                }
                            }
                        }
                        if (hasHitZones) {
                            int[][] zones = hitZones[levelIndex][layer][idx];
                            int cellI = hitZoneIndices[levelIndex][layer];
                            for (int j = 0; j < zones.length; j++) {
                                // The scaled offset minus the detail width is halved. Example: an
                                // offset of 160 scaled px and a 20 px detail place it 70 px right
                                // of the prop's left edge.
                                bImg.drawImage(g, cellI,
                                        projectedPos[0] - (bImg.getRectWidth(idx) >> 1)
                                                + (BaseScreen.getScaledX(zones[j][0]) - bImg.getRectWidth(cellI) >> 1),
                                        projectedPos[1] - bImg.getRectHeight(idx)
                                                + (BaseScreen.getScaledY(zones[j][1]) - bImg.getRectHeight(cellI) >> 1));
                            }
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Effects are not drawn for weapon 2.
        if (GameApp.score != 2) {
            effects.draw(g, layer);
        }
    }

    /**
     * Render the weapon selection screen or the hunt with its HUD and overlays.
     */
    public final void paint(Graphics g) {
        // A finished round paints black once and hands over to the map screen.
        if (GameApp.roundOver) {
            g.setColor(0);
            g.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
            GameApp.roundOver = false;
            GameApp.frontEnd.showMapScreen();
        } else {
            if (GameApp.firstRun) {
                /* -- weapon selection ----------------------------------------- */
                int topY = BaseScreen.getScaledY(16);
                GameSequence.drawBackground(g);
                int iconW = gunCaseImage.getWidth();
                int iconH = gunCaseImage.getHeight();
                int iconX = BaseScreen.displayWidth / 2 - iconW / 2;
                int iconY = BaseScreen.displayHeight / 2 - iconH / 2;
                short line = MainMenuScreen.instance.topBar.clipRect.y0;
                if (MainMenuScreen.playMode == 0) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    g.drawImage(gunCaseImage, iconX, iconY, 20);
                    drawCenteredText(g, ScreenStack.fontSmall, "" + MultiLingual.get(232), topY);
                } else if (!GameApp.inMenu) {
                    g.drawImage(gunCaseImage, iconX, iconY, 20);
                    drawCenteredText(g, ScreenStack.fontSmall, "" + MultiLingual.get(233), topY);
                }
                if (MainMenuScreen.playMode == 1 && GameApp.inMenu) {
                    // Shop instructions appear only when at least 3 stars are available.
                    if (!GameApp.paused && GameApp.stage >= 3) {
                        drawCenteredText(g, ScreenStack.fontSmall, "" + MultiLingual.get(269),
                                BaseScreen.displayHeight / 3 + ScreenStack.fontSmall.getFontHeight());
                        drawCenteredText(g, ScreenStack.fontSmall, "" + MultiLingual.get(270),
                                BaseScreen.displayHeight / 3 + (ScreenStack.fontSmall.getFontHeight() << 1));
                        drawCenteredText(g, ScreenStack.fontSmall, "" + MultiLingual.get(271),
                                BaseScreen.displayHeight / 3 + ScreenStack.fontSmall.getFontHeight() * 3);
                        drawCenteredText(g, ScreenStack.fontSmall, "" + MultiLingual.get(272),
                                BaseScreen.displayHeight / 3 + (ScreenStack.fontSmall.getFontHeight() << 2));
                    }
                    if (GameApp.stage > 0) {
                        if (GameApp.paused) {
                            drawAmmoPanel(g);
                            MainMenuScreen.instance.drawButton(g, 1, "" + MultiLingual.get(71), line, MainMenuScreen.instance.menuButtonHeight, 0, 2);
                            MainMenuScreen.instance.drawButton(g, 0, "" + MultiLingual.get(236), line, MainMenuScreen.instance.menuButtonHeight, 0, 0);
                        } else if (GameApp.stage >= 3) {
                            MainMenuScreen.instance.drawButton(g, 0, "" + MultiLingual.get(239), line, MainMenuScreen.instance.menuButtonHeight, 0, 0);
                            MainMenuScreen.instance.drawButton(g, 1, "" + MultiLingual.get(74), line, MainMenuScreen.instance.menuButtonHeight, 0, 1);
                        }
                    }
                } else {
                    int y = iconY + BaseScreen.getScaledX(28);
                    // Only 3 - GameApp.lives weapons are listed, 44 px apart, with a frame around
                    // the selected one.
                    for (int i = 0; i < 3 - GameApp.lives; i++) {
                        gameIcon.drawImage(g, i, BaseScreen.displayWidth / 2 - gameIcon.getRectWidth(i) / 2, y);
                        drawCenteredText(g, ScreenStack.fontSmall, "" + HuntController.getLabel(i),
                                y + gameIcon.getRectHeight(i) + 6);
                        if (GameApp.score == i) {
                            g.setColor(15658734);
                            g.drawRect(BaseScreen.displayWidth / 2 - gameIcon.getRectWidth(i) / 2 - 8, y - 4,
                                    gameIcon.getRectWidth(i) + 16, gameIcon.getRectHeight(i) + 8);
                        }
                        y += 44;
                    }
                    if (!GameApp.paused) {
                        // The prompt moves above the menu button on this screen.
                        hintY = line - MainMenuScreen.instance.menuButtonHeight;
                        drawStartPrompt(g, blinkOn);
                    }
                }
            } else {
                // The camera is rebuilt at most once per frame, and only after the aim panned.
                if (camChanged) {
                    updateCamera(0);
                    camChanged = false;
                }
                // Must run before drawing because drawLayer reads depthOrder.
                updateDepthOrder();
                drawBackground(g);
                // The clipped ground strips leave a clip set, which is widened before the layers
                // are drawn.
                if (ImageSequence.clipSet) {
                    g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
                    ImageSequence.clipSet = false;
                }
                // Drawn far to near so nearer zones cover farther ones.
                drawLayer(g, 2);
                drawLayer(g, 1);
                drawLayer(g, 0);

                // Foreground strip
                ImageSequence ground = backgroundImages[6];
                // The foreground strip is four screen widths wide and pans across its extra width
                // with aimX. Example: on a 240 px screen at aim 0.5 it sits at -360.
                int groundX = -FixedPoint.linearInterpolate(aimX, 0, toFixed(cameraLimit - BaseScreen.displayWidth));
                // The foreground rises as the pitch grows, by up to the span below the screen.
                int groundY = groundLimit - ground.getRectHeight(0)
                        - toInt(mul(cameraScale(), toFixed(groundLimit - screenHeight)));
                int drawX = toInt(groundX);
                // Tiles at least once, then until the screen width is covered.
                do {
                    ground.drawImage(g, 0, drawX, groundY);
                } while ((drawX += ground.getRectWidth(0)) < screenWidth);
                if (GameApp.score != 2) {
                    effects.draw(g, 3);
                }

                if (screenState == 1) {
                    if (ImageSequence.clipSet) {
                        g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
                        ImageSequence.clipSet = false;
                    }
                    MainMenuScreen.instance.drawMenuItems(g, activeScreen, true);
                    activeScreen.paint(g);
                    short tb = MainMenuScreen.instance.topBar.clipRect.y0;
                    MainMenuScreen.instance.drawButton(g, 0, "" + MultiLingual.get(72), tb, MainMenuScreen.instance.menuButtonHeight, 0, 0);
                } else {
                    if (!isOverlayOpen() && level.state == 2) {
                        if (canAim) {
                            /* crosshair and weapon */
                            int sx = mul(crosshairPos[0], toFixed(screenWidth));
                            int sy = mul(crosshairPos[1], toFixed(screenHeight));
                            int slot = 0;
                            boolean idle = true;
                            crosshairImage.drawImage(g, 0, toInt(sx) - (crosshairImage.getRectWidth(0) >> 1),
                                    toInt(sy) - (crosshairImage.getRectHeight(0) >> 1));
                            int recoil = 0;
                            // While reloading after a shot, a one-frame weapon is pushed back 10
                            // then 5 px, a two-frame weapon shows frame 1, and others show frame 1
                            // then 2 by cooldown half. Example: cooldown 0.3 gives frame 1.
                            if (!level.canFire()) {
                                int cooldown = level.getFireProgress();
                                if (weaponIcon.numFrames == 1) {
                                    slot = 0;
                                    if (cooldown < 32768) {
                                        recoil = 10;
                                    } else if (cooldown < 65536) {
                                        recoil = 5;
                                    }
                                } else if (weaponIcon.numFrames == 2) {
                                    slot = 1;
                                } else if (cooldown < 32768) {
                                    slot = 1;
                                } else if (cooldown < 65536) {
                                    slot = 2;
                                }
                                idle = false;
                            }
                            int walkBob = 0;
                            short weaponH = weaponIcon.getRectHeight(slot);
                            if (level.isReloading()) {
                                // Reloading dips the weapon by a sine of the reload progress times
                                // its height.
                                walkBob = mul(FixedPoint.sinLut(level.getReloadProgress() << 7), weaponH);
                                idle = false;
                            }
                            if (idle) {
                                // Idle bob of 0 to 6 px: three times (1 + sine of the walk phase).
                                // Example: a sine of 0 gives 3 px.
                                walkBob = mul(3, 65536 + FixedPoint.sinLut(walkPhase << 6));
                            }
                            // Lower the weapon when aiming low
                            if (aimPosition[1] > pitchLow) {
                                // Past pitchLow the weapon drops by an eased fraction of pitchBob:
                                // the offset maps to a half-turn angle from -quarter to +quarter,
                                // giving 0 to 1. Example: aim 0.625 gives vertT 0.5, pivT 0.5 and
                                // 30 px for a 60 px pitchBob.
                                int range = pitchHigh - pitchLow;
                                int vertT = (int) (((long) (aimPosition[1] - pitchLow) << 16) / range);
                                int pivT = (FixedPoint.sinLut(((vertT << 7) - 4194304) & 0xffffff) + 65536) >> 1;
                                walkBob += toInt(pitchBob * pivT);
                            }
                            // Kept for the muzzle flash position in process.
                            bobOffset = walkBob;
                            int weaponX = toInt(sx) - weaponIcon.getRectWidth(0);
                            // Weapon 2 is centred under the crosshair; the others sit to its left.
                            if (GameApp.score == 2) {
                                weaponX = toInt(sx) - (weaponIcon.getRectWidth(0) >> 1);
                            }
                            weaponIcon.drawImage(g, slot, weaponX - recoil, screenHeight + walkBob - weaponH + recoil);
                        }
                        pauseImage.drawImage(g, 0, screenWidth - pauseImage.getRectWidth(0) - pauseMarginX,
                                screenHeight - pauseImage.getRectHeight(0) - pauseMarginY);
                        // Flashbang count in mission mode
                        if (MainMenuScreen.playMode == 1 && totalAmmo[0] > 0) {
                            // Flashbang charges are shown in mission mode only.
                            String grenText = "X " + totalAmmo[0];
                            ammoIcons[0].drawImage(g, 0, -12, BaseScreen.displayHeight - ammoIcons[0].getRectHeight(0));
                            ScreenStack.fontSmall.drawText(g, grenText, ammoIcons[0].getRectWidth(0) >> 1,
                                    BaseScreen.displayHeight - ScreenStack.fontSmall.getFontHeight(), textClip);
                        }
                    }

                    if (level.state == 2 || level.state == 3) {
                        drawHud(g);
                        // Each frame shifts the caption by the next shake offset until the last
                        // entry.
                        if (messageDelay > 0) {
                            drawCenteredText(g, ScreenStack.fontSmall, captionTop,
                                    BaseScreen.displayHeight / 3 - 16 + caption_offset[caption_index]);
                            drawCenteredText(g, ScreenStack.fontSmall, captionBottom,
                                    BaseScreen.displayHeight / 3 + 2 + caption_offset[caption_index]);
                            if (caption_index < caption_offset.length - 1) {
                                caption_index++;
                            }
                        }
                    }

                    // Remaining time, blinking during the last ten seconds
                    if (level.state == 2 && !GameApp.roundOver) {
                        // Shown above 10 s, and blinking with blinkOn below that. Example: 75000
                        // shows "1:15" and 9000 shows "0:09".
                        if (timeLimit >= 0 && (timeLimit > 10000 || blinkOn)) {
                            StringBuffer msg = new StringBuffer("");
                            int secs;
                            int tsec = (secs = timeLimit / 1000) % 60;
                            int tmin = secs / 60;
                            msg.append("" + tmin + ":");
                            if (tsec < 10) {
                                msg.append("0" + tsec);
                            } else {
                                msg.append(tsec);
                            }
                            ScreenStack.fontSmall.drawText(g, "" + msg, timerX, timerY, textClip);
                        }
                    }

                    switch (level.state) {
                        case 0:
                        case 1:
                            // Weapon intro states draw a hatched backdrop behind the layout text.
                            GfxUtils.drawCrossHatch(g, 0, screenLayout.clipRect.x0, screenLayout.clipRect.y0 - 16,
                                    screenLayout.clipRect.w, screenLayout.clipRect.h + 16);
                            screenLayout.paint(g);
                            drawStartPrompt(g, blinkOn);
                            break;
                        case 3:
                            screenLayout.paint(g);
                            drawStartPrompt(g, blinkOn);
                            break;
                        case 4: {
                            if (screenState != 1 && screenState != 2) {
                                int margin = BaseScreen.getScaledX(captionMargin);
                                int x1 = screenWidth - captionBox.clipRect.w;
                                int y = screenHeight / 4;
                                if (willyImage != null) {
                                    y = (screenHeight - willyImage.getRectHeight(0)) / 2;
                                }
                                // As level.timer grows, the box moves from the right edge toward
                                // x1, its resting X.
                                captionBox.clipRect.x0 = (short) FixedPoint.linearInterpolate((level.timer << 2) - 32768, screenWidth, x1);
                                captionBox.clipRect.y0 = (short) y;
                                TextLayout caption = captionBox;
                                if (ImageSequence.clipSet) {
                                    g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
                                    ImageSequence.clipSet = false;
                                }
                                short boxTop = caption.clipRect.y0;
                                short boxH = caption.clipRect.h;
                                // Band opening animation
                                int fillH = level.timer << 3 < 0 ? 0
                                        : level.timer << 3 > 65536 ? 65536 : level.timer << 3;
                                int cy = boxTop + boxH / 2;
                                int fillSz = toInt(boxH * fillH);
                                int y1 = cy - fillSz / 2;
                                GfxUtils.drawCrossHatch(g, 0, 0, y1, screenWidth, fillSz);
                                caption.paint(g);
                                GfxUtils.setColor(g, 16777148);
                                // Menu bar strips frame the band above and below.
                                drawMenuBarStrip(g, 0, y1 - menuBarImage.getRectHeight(0), screenWidth + 32);
                                drawMenuBarStrip(g, 0, y1 + fillSz, screenWidth + 32);
                                if (willyImage != null) {
                                    short captionH = captionBox.clipRect.h;
                                    short imageH = willyImage.getRectHeight(0);
                                    willyImage.drawImage(g, 0, margin, y + (captionH - imageH) / 2);
                                }
                            }
                            // The end-of-round caption shows two buttons instead of the blinking
                            // prompt.
                            if (endOfRound) {
                                short tb = MainMenuScreen.instance.topBar.clipRect.y0;
                                MainMenuScreen.instance.drawButton(g, 0, "" + MultiLingual.get(73), tb,
                                        MainMenuScreen.instance.menuButtonHeight, 0, 0);
                                MainMenuScreen.instance.drawButton(g, 1, "" + MultiLingual.get(74), tb,
                                        MainMenuScreen.instance.menuButtonHeight, 0, 1);
                                break;
                            }
                            drawStartPrompt(g, blinkOn);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }

            // White flash after a flashbang
            if (flashPending) {
                g.setColor(16777215);
                g.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
                flashPending = false;
            }
            if (MainMenuScreen.playMode != 0) {
                drawScore(g);
            }
            // The popup counts down in milliseconds over a redrawn backdrop; when it ends with
            // fewer than 3 stars, roundOver is set so the next paint shows the map screen.
            if (messageTimer > 0) {
                messageTimer = 0 > messageTimer - Application.lastFrameTime ? 0 : messageTimer - Application.lastFrameTime;
                GameSequence.drawBackground(g);
                drawScore(g);
                g.setColor(0);
                g.fillRect(0, messageBox.rectDocument.y0 - 5, BaseScreen.displayWidth, messageBox.rectDocument.h + 10);
                messageBox.paint(g);
                if (messageTimer == 0 && GameApp.stage < 3) {
                    GameApp.roundOver = true;
                }
            }
        }
        new StringBuffer().append("Gamescreen paint()game.currentState = ").append(level.state);
    }

    /**
     * Render the upgrade shop panel.
     */
    private void drawAmmoPanel(Graphics g) {
        // Three entries, two more when lives is under 2 and two more at 0 lives, giving 3, 5 or 7.
        // The seven match the seven upgrade icons.
        slotTotal = 0;
        for (int i = 0; i < 2; i++) {
            slotTotal++;
        }
        slotTotal++;
        if (GameApp.lives < 2) {
            slotTotal += 2;
        }
        if (GameApp.lives <= 0) {
            slotTotal += 2;
        }
        if (menuBarImage != null) {
            panelWidth = screenWidth;
        }
        // Slide the panel in from the right
        int centerX = BaseScreen.displayWidth / 2 - panelWidth / 2;
        if (panelX > centerX) {
            panelX -= BaseScreen.getScaledX(32);
        }
        if (panelX < centerX) {
            panelX = centerX;
        }
        g.setColor(6684672);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        GfxUtils.drawCrossHatch(g, 0, panelX, panelY, panelWidth, panelHeight);

        // Box X is relative to the panel, so panelX is added when drawing.
        int boxX = panelWidth / 2 - ammoIcons[menuSelection].getRectWidth(0) / 2 - 2;
        int boxY = BaseScreen.displayHeight / 2 - ammoIcons[menuSelection].getRectHeight(0) / 2 - 2;
        int boxW = ammoIcons[menuSelection].getRectWidth(0) + 4;
        int boxH = ammoIcons[menuSelection].getRectHeight(0) + 4;
        g.setColor(6710886);
        g.fillRect(panelX + boxX, boxY, boxW, boxH);
        g.setColor(16777215);
        g.drawRect(panelX + boxX, boxY, boxW, boxH);

        // Arrows to the neighbouring upgrades
        if (menuSelection < slotTotal - 1) {
            // Each arrow is eight vertical lines forming a triangle.
            for (int i = 0; i <= 7; i++) {
                g.drawLine(panelX + boxX + boxW + i + 2, boxY + boxH / 2 - 7 + i, panelX + boxX + boxW + i + 2,
                        boxY + boxH / 2 - 7 + (15 - i));
            }
        }
        if (menuSelection > 0) {
            for (int i = 0; i <= 7; i++) {
                g.drawLine(panelX + boxX - 7 - 2 + i, boxY + boxH / 2 - i, panelX + boxX - 7 - 2 + i,
                        boxY + boxH / 2 - i + ((i << 1) + 1));
            }
        }

        BitmapFont titleFont = ScreenStack.fontSmall;
        String title;
        switch (menuSelection) {
            case 0:
                title = "" + MultiLingual.get(240);
                break;
            case 1:
                title = "" + MultiLingual.get(242);
                break;
            case 2:
                title = "" + MultiLingual.get(245);
                break;
            case 3:
                title = "" + MultiLingual.get(246);
                break;
            case 4:
                title = "" + MultiLingual.get(243);
                break;
            case 5:
                title = "" + MultiLingual.get(247);
                break;
            case 6:
                title = "" + MultiLingual.get(244);
                break;
            default:
                title = "";
                break;
        }
        // panelX - centerX moves the centred text along with the sliding panel.
        drawCenteredTextAt(g, titleFont, title, panelX - centerX, panelY + 8);

        BitmapFont descriptionFont = ScreenStack.fontSmallTight;
        String description;
        switch (menuSelection) {
            case 0:
                description = "" + MultiLingual.get(248);
                break;
            case 1:
                description = "" + MultiLingual.get(249);
                break;
            case 2:
                description = "" + MultiLingual.get(252);
                break;
            case 3:
                description = "" + MultiLingual.get(253);
                break;
            case 4:
                description = "" + MultiLingual.get(250);
                break;
            case 5:
                description = "" + MultiLingual.get(254);
                break;
            case 6:
                description = "" + MultiLingual.get(251);
                break;
            default:
                description = "";
                break;
        }
        drawCenteredTextAt(g, descriptionFont, description, panelX - centerX, panelY + 20);

        ammoIcons[menuSelection].drawImage(g, 0, panelX + panelWidth / 2 - ammoIcons[menuSelection].getRectWidth(0) / 2,
                panelY + panelHeight / 2 - ammoIcons[menuSelection].getRectHeight(0) / 2);
        drawCenteredTextAt(g, ScreenStack.fontSmallTight, "" + MultiLingual.get(237), panelX - centerX,
                panelY + panelHeight - ScreenStack.fontSmall.getFontHeight() * 3 + 2);

        // Cost in stars; later levels of an upgrade cost more
        short cost = ammoCosts[menuSelection];
        // Level 2 and above show 7 stars, level 1 shows 5.
        if (menuSelection >= 2) {
            if (totalAmmo[menuSelection] == 1) {
                cost = 5;
            }
            if (totalAmmo[menuSelection] >= 2) {
                cost = 7;
            }
        }
        // Stars are centred in a row near the panel bottom.
        for (int i = 0; i < cost; i++) {
            drawIcon(g, panelX + panelWidth / 2 - starIcon.getRectWidth(0) * cost / 2 + starIcon.getRectWidth(0) * i,
                    panelY + panelHeight - (ScreenStack.fontSmall.getFontHeight() << 1) + 2, true);
        }
        // The flashbang slot has an extra note line.
        if (menuSelection == 0) {
            drawCenteredTextAt(g, ScreenStack.fontSmall, "" + MultiLingual.get(276), panelX - centerX,
                    panelY + panelHeight - ScreenStack.fontSmall.getFontHeight());
        }

        g.setColor(5059599);
        g.drawRect(panelX, panelY, panelWidth, panelHeight);
        drawMenuBarStrip(g, panelX, panelY, panelWidth);
        drawMenuBarStrip(g, panelX, panelY + panelHeight, panelWidth);
    }

    /**
     * Draw the star count at the top of the screen.
     */
    private static void drawScore(Graphics g) {
        // && binds tighter than ||: the count shows outside weapon selection and round end, or
        // whenever the shop is open.
        if (!GameApp.roundOver && !GameApp.firstRun || GameApp.paused) {
            int textW = ScreenStack.fontSmall.getTextWidth("X " + GameApp.stage + " ") + starIcon.getRectWidth(0);
            int scoreX = (BaseScreen.displayWidth >> 1) - textW / 2;
            drawIcon(g, scoreX, 2, true);
            ScreenStack.fontSmall.drawText(g, "X " + GameApp.stage + " ", scoreX + starIcon.getRectWidth(0), 2,
                    textClip);
        }
    }

    /**
     * Tile the menubar image horizontally.
     */
    private static void drawMenuBarStrip(Graphics g, int x, int y, int len) {
        if (menuBarImage != null) {
            // Clips to the strip, tiles the bar, then restores the wide clip.
            g.setClip(x, y, len, menuBarImage.getRectHeight(0));
            ImageSequence.clipSet = true;
            for (int i = 0; i < len; i += menuBarImage.getRectWidth(0)) {
                menuBarImage.drawImage(g, 0, x + i, y);
            }
            if (ImageSequence.clipSet) {
                g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
                ImageSequence.clipSet = false;
            }
        }
    }

    /**
     * Show a short message box for four seconds.
     */
    private void showPopup(String msg) {
        messageBox.clearText();
        messageBox.iLayoutFlags = 3;
        messageBox.formatText(ScreenStack.fontSmall, msg);
        messageBox.layout();
        // Four seconds in milliseconds.
        messageTimer = 4000;
    }

    /**
     * Show the sliding caption banner.
     */
    public static void showMessage(String message, boolean endRound) {
        endOfRound = endRound;
        if (willyImage != null) {
            // Leaves both margins and the portrait's width. Example: 240 px with an 8 px margin
            // and a 48 px portrait gives 176.
            captionBox.clipRect.w = (short) (screenWidth - (BaseScreen.getScaledX(captionMargin) << 1) - willyImage.getRectWidth(0));
        } else {
            captionBox.clipRect.w = (short) (screenWidth - (BaseScreen.getScaledX(captionMargin) << 1));
        }
        captionBox.clearText();
        captionBox.formatText(bodyFont, message);
        captionBox.layout();
        // Height is the text plus half a line, but never less than captionMinHeight.
        captionBox.clipRect.h = (short) (captionMinHeight > captionBox.rectDocument.h + bodyFont.getFontHeight() / 2
                ? captionMinHeight : captionBox.rectDocument.h + bodyFont.getFontHeight() / 2);
        // The box is laid out again at its final height, then the hunt switches to the caption
        // state.
        captionBox.layout();
        level.setState(4);
    }

    /** Show a two-line announcement caption. */
    public static void showCaption(String heading, String bodyLine) {
        // Two seconds in 16.16, counted down with fp_deltatime in process.
        messageDelay = 131072;
        captionTop = heading;
        captionBottom = bodyLine;
    }

    /** Draw three concentric dots; the style selects colours and sizes. */
    public static void drawButton(Graphics g, int x, int y, boolean fill, int style) {
        int outerColour = 5781009;
        int ringColour = 15976825;
        int outerDiam = BaseScreen.getScaledX(17);
        int ringDiam = BaseScreen.getScaledX(12);
        int centreDiam = BaseScreen.getScaledX(6);
        // Style 1 uses other colours and larger circles; style 2 changes only the colours.
        if (style == 1) {
            outerColour = 12954891;
            ringColour = 16768513;
            outerDiam = BaseScreen.getScaledX(19);
            ringDiam = BaseScreen.getScaledX(15);
            centreDiam = BaseScreen.getScaledX(9);
        }
        if (style == 2) {
            outerColour = 7387144;
            ringColour = 9959691;
        }
        // Outer disc, ring, then a small centre in the outer colour.
        fillDot(g, x, y, outerDiam, -1, outerColour, true);
        fillDot(g, x, y, ringDiam, -1, ringColour, true);
        fillDot(g, x, y, centreDiam, -1, outerColour, true);
    }

    /**
     * Draw a star; the second frame is overlaid when available.
     */
    public static void drawIcon(Graphics g, int x, int y, boolean available) {
        // Frame 1 is drawn over frame 0 only when available is true.
        starIcon.drawImage(g, 0, x, y);
        if (available) {
            starIcon.drawImage(g, 1, x, y);
        }
    }

    /**
     * Fill a circle centred on (cx, cy); a negative colour draws nothing.
     */
    private static void fillDot(Graphics g, int cx, int cy, int diam, int unused, int color, boolean fill) {
        // fillArc over 360 degrees draws a filled circle centred on (cx, cy).
        if (color >= 0) {
            g.setColor(color);
            g.fillArc(cx - diam / 2, cy - diam / 2, diam, diam, 0, 360);
        }
    }

    /**
     * Reset the bought upgrades except the last entry.
     */
    public static void resetAmmo() {
        // Clears slots 0 to 5 and keeps the last slot.
        for (int i = 0; i < totalAmmo.length - 1; i++) {
            totalAmmo[i] = 0;
        }
    }
}
