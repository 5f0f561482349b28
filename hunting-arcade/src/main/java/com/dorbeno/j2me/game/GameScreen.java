/*
 * Runs the in-game screen of an arcade hunting mode: it loads sprite sets, touch-button
 * rectangles, camera frames, pause menus and CSV level tables once, then drives play frame by
 * frame. The order of calls is fixed. startGame picks a level; startLevel and loadLevel build the
 * scenery slots and ground bands; spawnTargets creates one Skeleton per HuntState slot. After
 * that, process() handles touch, pause, the timer, camera drift, aim and firing, and paint() draws
 * the background, the depth bands from far to near, the foreground and the HUD. Most state is
 * static and shared between these paths, including hunt, camPosXY, panelState, score and timeLeft,
 * so the paint and update code read the values the other side last wrote.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.render.Projection;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.BitVector;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.HiScoreTable;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Registers itself as the ControlHandler of both pause panels, so button presses there come back
 * through controlExecuted.
 */
public class GameScreen extends ScreenLayout implements ControlHandler
{
	/**
	 * Static so that static helpers such as updateMessageTimer and paintPanel can read state and
	 * slideTime; replaced by a fresh HuntState each time a GameScreen is constructed.
	 */
	public static HuntState	hunt;
	/**
	 * Parallel to the slot-indexed HuntState arrays (targetTypes, animalPos, clipHeights);
	 * reallocated by spawnTargets with length hunt.count.
	 */
	Skeleton[]	targets = null;
	/**
	 * Per-slot 16.16 animation rate; spawnTargets sets 65536 (1.0), and process multiplies it by
	 * the frame delta before calling advance.
	 */
	public int[]	targetSpeed = new int[15];
	public int[]	targetFrame = new int[15];
	/**
	 * Score popup text per slot, for example "+150 X2", built by onTargetHit; startGame blanks all
	 * 15 entries.
	 */
	public String[]	hitLabels = new String[15];
	public int[]	hitScale = new int[15];
	private BitVector	hitMask = null;
	/**
	 * Pixel side of one hit-mask cell, read from the first byte of the mask file; hitScenery
	 * divides by it, and any exception there, including division by zero, makes the test return
	 * false.
	 */
	private int	maskCellSize = 1;
	/**
	 * Foreground pan range: paint slides the foreground across cameraLimitX minus the display
	 * width as cameraPanX goes from 0 to 1.
	 */
	public static int	cameraLimitX = BaseScreen.displayWidth * 4;
	/**
	 * cameraLimitY minus screenHeight, which equals toScreenY(80), is the vertical travel that
	 * projectPoint, loadLevel, paintBackground and the foreground all scale by the horizon shift.
	 */
	public static int	cameraLimitY = BaseScreen.displayHeight + toScreenY(80);
	/**
	 * Indexed by tier and scaled by toScreenY; in paintBackground it lifts the horizon strip this
	 * far above the top of the ground image.
	 */
	private static final int[]	horizonOffsets = { 150, 148, 134, 114 };
	/**
	 * 16.16 amount added to scrollOffset on every paintBackground call, so 0.5 scrolls the horizon
	 * strip half a pixel per frame.
	 */
	private static final int[]	scrollSpeeds = { FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("0.5") };
	/**
	 * Indexed by tier; loadLevel appends ".is" for the sprite set and "_00.bin" for the scenery
	 * hit mask.
	 */
	public static final String[]	levelFolders = { "/plains", "/plains", "/plains", "/plains" };
	static String	placeholder = null;
	private static String	messageLine1 = "";
	private static String	messageLine2 = "";
	/**
	 * Rows are target types 0 to 9 and columns are depth bands (near, mid, far) from
	 * pickDepthBand; a null entry means no image set for that band. Types 0, 6 and 9 are served by
	 * loadFirstLevelSprites rather than by their own rows.
	 */
	public static final String[][]	variantNames = { { GameScreen.placeholder, "deermid", null }, { null, null, null }, { null, null, null },
			{ null, null, null }, { null, null, null }, { "duck", null, null }, { "deermid", null, null }, { null, null, null },
			{ null, null, null }, { GameScreen.placeholder, "deermid", null } };
	/**
	 * Skeleton resource name per target type, passed to Skeleton.load when no earlier slot of the
	 * same type can be copied.
	 */
	public static final String[]	targetNames = { "deer", "bear", "wolf", "cougar", "boar", "duck", "deer", "pheasant", "eagle",
			"stag" };
	/**
	 * Per type and band value passed to Skeleton.setSpeed; 65536 is 1.0 and 32768 is 0.5 in 16.16.
	 */
	public static final int[][]	targetScales;
	/**
	 * Depth thresholds 16.0, 40.0 and 80.0 in 16.16, tested against a world position's second
	 * coordinate by pickDepthBand.
	 */
	public static final int[]	depthBands;
	/**
	 * Scenery frame per item, indexed [GameApp.stage][band][item]; the inner length is the number
	 * of scenery items placed in that band.
	 */
	private static final int[][][]	frameIndices;
	/**
	 * Parallel to frameIndices; each value is an x position on a 640-wide strip that loadLevel
	 * maps onto the band's ground width.
	 */
	private static final int[][][]	slotOffsets;
	public static short[]	targetPoints;
	/**
	 * Per band, one {x, depth, 0, unused} world position per scenery item; a null band means
	 * nothing is drawn or hit-tested there.
	 */
	public static int[][][]	slotData;
	/**
	 * Only the tier 2 entry is non-null: it lists, per band, the scenery frames that get extra
	 * overlay images in paintScenery.
	 */
	private static int[][][]	extraFrames;
	/**
	 * Indexed [tier][band][frame], each holding a list of {x, y} design offsets at which the
	 * overlay frame is drawn over that scenery frame.
	 */
	private static int[][][][][]	extraFrameOffsets;
	/**
	 * Per tier and band, the frame index drawn as the overlay; -1 marks a band with none.
	 */
	private static int[][]	extraFrameIds;
	private static ImageSet	levelSprites;
	public static ImageSet	touchSprites;
	public static ImageSequence	touchIcons;
	/**
	 * Indices into touchRects and touchKeys; handleTouch scans indices 0 through btnScope during
	 * play and uses btnReload and btnPause only in touch mode.
	 */
	public static int	btnLeft;
	public static int	btnRight;
	public static int	btnUp;
	public static int	btnDown;
	public static int	btnFire;
	public static int	btnScope;
	public static int	btnReload;
	public static int	btnPause;
	/**
	 * Left, right, up, down and fire rectangles are built in the constructor; the btnScope entry
	 * is created lazily by paintPlay and nulled outside state 2. isInRect treats null entries as
	 * misses.
	 */
	public static ClipRect[]	touchRects;
	/**
	 * The key code handleTouch replays through keyPressed when the rectangle at the same index is
	 * touched.
	 */
	public static int[]	touchKeys;
	public static ImageSet	gameSprites;
	public static ImageSet	menuBarSprites;
	public static BitmapFont	titleFont;
	public static BitmapFont	bodyFont;
	/**
	 * Indexed [type][band] and filled on demand by loadLevelSprites. Types 0 and 9 hold the same
	 * ImageSet objects, and type 6's band 0 aliases type 0's band 1.
	 */
	private ImageSet[][]	levelImages = new ImageSet[10][3];
	/**
	 * Slots: 0 horizon, 1 background, 2 ground, 3 to 5 far, mid and near scenery from
	 * levelSprites, 6 foreground.
	 */
	private static ImageSequence[]	bgLayers;
	public static ImageSequence	weaponSprite;
	public static ImageSequence	crosshairSprite;
	public static ImageSequence	gameIcons;
	public static ImageSequence	pauseMenuSprite;
	public static CellLayout	hudLayout;
	public static TextLayout	infoBox;
	public static TextLayout[]	summaryRows;
	public static TextLayout[]	scoreRows;
	/**
	 * Idle sway phase, advanced by the frame delta in updateCamera and masked to 0x3ffff so it
	 * wraps.
	 */
	private int	swayPhase = 0;
	private int	cursorOffset = 0;
	private int	aimPhase = 0;
	/**
	 * Current aim-wobble amplitude in 16.16, eased toward aimTarget by updateAim.
	 */
	private int	aimZoom = 0;
	private int	aimTarget = 0;
	/**
	 * Set when a shot is fired so updateAim aims for recoilSpread; cleared once aimZoom reaches
	 * that target.
	 */
	private boolean	recoiling = false;
	/**
	 * Tilt (camPosXY[1]) above which paintCrosshair starts lowering the weapon.
	 */
	private static final int	horizonMid;
	/**
	 * Upper clamp for camPosXY[1]; at this tilt horizonShift() returns about 1.0.
	 */
	private static final int	horizonMax;
	/**
	 * Maximum number of pixels the weapon sinks once the tilt reaches horizonMax.
	 */
	private static final int	parallaxPx;
	public static MenuLayout	currentPanel;
	public static MenuLayout	pausePanel;
	public static GuiControl	titleButton;
	public static GuiControl	resumeButton;
	public static GuiControl	subMenuButton;
	public static GuiControl	abortButton;
	public static GuiControl	forceWinButton;
	public static MenuLayout	subPanel;
	public static GuiControl	cancelButton;
	public static GuiControl	confirmButton;
	/**
	 * 0 means no panel; openPauseMenu sets 1 and handleCommand(4) sets 3. Any nonzero value counts
	 * as an open menu, which stops target animation in process.
	 */
	public static int	panelState;
	/**
	 * Time since a menu opened in 16.16, capped at 16384 (0.25) by process.
	 */
	private static int	menuTime;
	private static boolean	showingMessage;
	/**
	 * 5 at class initialisation, which sizes the kill tables and the slotTexts arrays; startGame
	 * later lowers it to 3, so only the first three kill slots get text.
	 */
	public static int	slotCount;
	/**
	 * CSV-loaded tables, each indexed by levelIndex; locations maps the level to the location
	 * passed to startLevel.
	 */
	public static byte[]	locations;
	public static byte[][]	killTypes;
	public static byte[][]	dontKillTypes;
	public static short[][]	penaltyPoints;
	public static short[][]	clipsPerKill;
	public static short[]	timeSecs;
	public static short[]	populationTotal;
	/**
	 * Five population slots per level; a type of 10 marks an unused slot in computeSpawnCounts.
	 */
	public static byte[][]	populationTypes;
	public static short[][]	populationChances;
	public static short[][]	populationMins;
	/**
	 * 0 draws targets; 1 leaves out scenery and pins the pan to the centre; 2 hides the scenery
	 * frames chosen by isHiddenScenery.
	 */
	public static int	viewMode;
	static int	blinkTimer;
	/**
	 * Blink half-period in milliseconds, compared with the time accumulated from
	 * Application.lastFrameTime.
	 */
	static int	blinkPeriod;
	static boolean	blinkOn;
	public static int	screenWidth;
	public static int	screenHeight;
	public static ClipRect	clipRect;
	public static int	minDialogHeight;
	private static int	dialogPadding;
	/**
	 * Background tier from tierForLevel; -1 until a level is loaded, and reloadAssets raises it to
	 * 0 so tier-indexed tables such as scrollSpeeds get a valid index.
	 */
	public int	tier = -1;
	/**
	 * Milliseconds of play left; startGame gives 180000, and process counts it down in state 2.
	 */
	public static int	timeLeft;
	public static int	levelIndex;
	public static int	score;
	public static int	hitCount;
	public static int[]	killCounts;
	int	maxNameWidth = 0;
	public static boolean	needsReset;
	/**
	 * Shared result array of computeSpawnCounts, overwritten on every call, one count per target
	 * type.
	 */
	static int[]	spawnCounts;
	private static int[][]	viewMatrix;
	private static int[][]	projMatrix;
	/**
	 * Focal value passed to Projection.setPerspective for every camera setup.
	 */
	public static final int	cameraFocal;
	private static int	cameraIndex;
	/**
	 * Set by updateCamera while panning; paint then calls setCamera(0) once and clears it, so the
	 * matrices are rebuilt at most once per frame.
	 */
	private static boolean	cameraDirty;
	private static int[]	viewOrigin;
	private static int[]	viewBase;
	private static int[]	camPos;
	private static int[]	camTarget;
	private int	prevLevel = 0;
	/**
	 * Scratch output of Projection.project in projectPoint; shared, so projectPoint's results must
	 * be read before the next call.
	 */
	static int[]	tmpVec;
	boolean	showCrosshair = true;
	public static int	timeDrain;
	/**
	 * Last key code injected by handleTouch, kept so the pointer release sends the same code to
	 * keyReleased.
	 */
	int	keyCode;
	boolean	showTouchIcons;
	static int[]	tmpPos;
	/**
	 * Result of hitTest: -1 for nothing, 1 for scenery, 0 for a target.
	 */
	public static int	touchHit;
	/**
	 * Scenery item index or target slot of the last hit, depending on which test matched last.
	 */
	public static int	hitTarget;
	public static int	touchIndex;
	/** World x of the scenery a shot last struck. */
	public static int	sceneryX;
	/**
	 * Skeleton part index of the last target hit, or 999 when the front-right-leg part also passes
	 * the scaled retest.
	 */
	public static int	hitPart;
	/**
	 * Set when hitTargetAt matches one of the box-tested target types (5, 7, 8), letting that hit
	 * replace a scenery hit in the same band within hitTest.
	 */
	boolean	pendingHit = false;
	/**
	 * Y of the hint line and the bottom of the HUD area: two game-icon heights plus one small-font
	 * line above the screen bottom.
	 */
	public static int	bottomY;
	/**
	 * 16.16 seconds left for the hint lines; showHint sets 2.0, and updateMessageTimer counts it
	 * down only in state 2.
	 */
	public static int	messageTimer;
	public static String	tipText;
	public static String	hintText;
	static int	timeX;
	static int	timeY;
	String	scoreText = null;
	int	scoreX;
	/**
	 * Sized from slotCount when the instance is created, so with the static default of 5 these
	 * arrays hold five entries even after startGame lowers slotCount.
	 */
	String[]	slotTexts = new String[GameScreen.slotCount];
	int[]	slotTextWidths = new int[GameScreen.slotCount];
	private int[]	tmpTargetPos = new int[3];
	/**
	 * Slot order for painting, sorted by projected depth in sortDrawOrder; hitTargetAt walks it
	 * backwards, so the target painted last is tested first.
	 */
	public int[]	drawOrder = new int[15];
	private int[]	depthKeys = new int[15];
	/**
	 * 16.16 horizontal scroll of the horizon strip; wrapped in paintBackground.
	 */
	private static int	scrollOffset;
	/**
	 * Screen heights of the five ground bands between consecutive bandDistances, filled by
	 * computeBands.
	 */
	static int[]	bandHeights;
	static int[]	bandDistances;
	static int[]	edgePoint;
	static int[]	bandPoint;
	static int[]	projectedPoint;
	private static int[]	targetScreen;
	/**
	 * Normalised 16.16 pan (x) and tilt (y) of the view: x in 0..1 and y in 0..horizonMax, both
	 * 0.5 after startLevel.
	 */
	private static int[]	camPosXY;
	/**
	 * Per-axis velocity of camPosXY, raised by direction keys and decayed by friction in
	 * updateCamera.
	 */
	private static int[]	camVel;
	/**
	 * How long a direction key has been held, in 16.16 seconds; reset when no direction key is
	 * down.
	 */
	private static int	idleTime;
	/**
	 * camPosXY plus the aim wobble; applyCameraTarget and paintCrosshair scale it to pixels.
	 */
	private static int[]	aimPos;
	/**
	 * Copies of the pan and tilt read by setCamera, horizonShift and the parallax layers; updated
	 * at the end of updateCamera.
	 */
	private static int	cameraPanX;
	private static int	cameraTiltY;
	private static final int	idleThreshold;
	private static final int	stillSpeed;
	/**
	 * Hit boxes of the weapon rows on the selection screen, rebuilt on every paintLevelSelect
	 * call.
	 */
	public static ClipRect[]	levelRects;
	private int	lowerThirdY = BaseScreen.displayHeight - BaseScreen.displayHeight / 3;
	/**
	 * When nonzero, process skips touch handling and the pause check.
	 */
	private int	inputLocked = 0;
	public static TextLayout	messageBox;
	public static ImageSequence	popupIcon;
	public static ImageSequence	menuBarFrame;
	private static int	messagePadding;
	/**
	 * Decaying vertical jitter for the hint lines; paintHintLines steps one entry per frame and
	 * then holds on the last value, 0.
	 */
	private int[]	shakeOffsets;
	private static int	shakeIndex;

	/**
	 * Runs once, before any instance exists; order matters because slotCount must be set before
	 * the slot-indexed tables are allocated.
	 */
	static
	{
		String[] bandNames = { "near", "mid", "far" };
		targetScales = new int[][] { { 65536, 32768, 0 }, { 0, 32768, FixedPoint.stringToFP("0.25") }, { 0, 32768, 0 }, { 0, 32768, FixedPoint.stringToFP("0.25") },
				{ 65536, 32768, 0 }, { 65536, 0, 0 }, { 32768, 0, 0 }, { 65536, 0, 0 }, { 0, 32768, 0 }, { 65536, 32768, 0 } };
		// 16.0, 40.0 and 80.0 in 16.16; bands are tested in this order, so the first threshold at
		// or above a depth wins.
		depthBands = new int[] { 1048576, 2621440, 5242880 };
		frameIndices = new int[][][] { { { 1, 0, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 } }, { { 0, 0 }, { 1, 1, 0, 0, 0 }, { 1, 1, 0, 1 } },
				{ { 0, 1 }, { 1, 1, 1 }, { 1, 1, 1, 1 } }, { { 0, 1 }, { 1, 1, 1 }, { 1, 1, 1, 1 } },
				{ { 1, 0, 1, 1 }, { 1, 1, 1, 1, 0 }, { 1, 1, 1, 0, 1 } }, { { 0, 0, 0 }, { 1, 1, 0, 0 }, { 1, 1, 0, 1, 0 } },
				{ { 0, 1 }, { 1, 1, 1 }, { 1, 1, 1, 0, 1 } }, { { 0, 1 }, { 1, 1, 1 }, { 1, 1, 1, 0, 1 } },
				{ { 1, 1, 1 }, { 0, 2, 0, 2, 0, 2 }, { 0, 2, 0, 2, 0 } }, { { 1, 1, 1 }, { 0, 2, 0, 2, 0, 2 }, { 0, 2, 0, 2, 0 } },
				{ { 1, 1, 1 }, { 0, 2, 0, 2, 0, 2 }, { 0, 2, 0, 2, 0 } }, { { 1, 1, 1 }, { 0, 2, 0, 2, 0, 2 }, { 0, 2, 0, 2, 0 } },
				{ { 1, 1, 1, 1 }, { 2, 0, 3, 1, 0 }, { 0, 2, 0, 2, 0, 3 } }, { { 1, 1, 1 }, { 0, 0, 1, 3 }, { 0, 2, 0, 2, 0, 1, 3 } },
				{ { 0, 1, 0, 0 }, { 3, 1, 2, 1, 3, 2 }, { 3, 1, 2, 1, 3 } },
				{ { 0, 1, 0, 0 }, { 3, 1, 2, 1, 3, 2 }, { 3, 1, 2, 1, 3 } } };
		slotOffsets = new int[][][] { { { 30, 170, 270, 550 }, { -30, 180, 300, 530 }, { 20, 220, 300, 400 } },
				{ { -10, 230 }, { -30, 64, 280, 530, 600 }, { 20, 220, 300, 400 } },
				{ { 160, 440 }, { 50, 200, 600 }, { 20, 220, 300, 320 } }, { { 160, 440 }, { 50, 200, 600 }, { 20, 220, 300, 320 } },
				{ { 30, 170, 270, 550 }, { -30, 180, 300, 530, 600 }, { 20, 220, 300, 400, 500 } },
				{ { -10, 230, 440 }, { -30, 64, 280, 530 }, { 20, 220, 300, 400, 500 } },
				{ { 160, 440 }, { 50, 200, 600 }, { 20, 220, 300, 320, 560 } },
				{ { 160, 440 }, { 50, 200, 600 }, { 20, 220, 300, 320, 560 } },
				{ { -10, 160, 440 }, { -30, 151, 250, 420, 500, 600 }, { 20, 135, 220, 450, 620 } },
				{ { -10, 160, 440 }, { -30, 151, 250, 420, 500, 600 }, { 20, 135, 220, 450, 620 } },
				{ { -10, 160, 440 }, { -30, 151, 250, 420, 500, 600 }, { 20, 135, 220, 450, 620 } },
				{ { -10, 160, 440 }, { -30, 151, 250, 420, 500, 600 }, { 20, 135, 220, 450, 620 } },
				{ { 30, 150, 360, 600 }, { -10, 74, 180, 430, 600 }, { 20, 100, 220, 220, 350, 560 } },
				{ { -10, 160, 440 }, { 30, 320, 500, 600 }, { 20, 100, 220, 220, 350, 500, 560 } },
				{ { 40, 190, 400, 550 }, { -5, 80, 180, 250, 480, 600 }, { 20, 220, 350, 500, 560 } },
				{ { 40, 190, 400, 550 }, { -5, 80, 180, 250, 480, 600 }, { 20, 220, 350, 500, 560 } } };
		targetPoints = new short[] { 100, 100, 150, 180, 80, 250, 100, 200, 250, 100 };
		slotData = new int[3][][];
		extraFrames = new int[][][] { null, null, { null, { 0, 2 }, { 0, 2 } }, null };
		extraFrameOffsets = new int[][][][][] { null, null,
				{ null, { { { 39, 4 }, { 160, -20 } }, null, null, { { 60, 30 } } },
				{ { { 0, 78 }, { 80, -20 } }, null, null, { { -20, 30 } } } }, null };
		extraFrameIds = new int[][] { null, null, { -1, 3, 3 }, null };
		touchIcons = null;
		btnLeft = 0;
		btnRight = 1;
		btnUp = 2;
		btnDown = 3;
		btnFire = 4;
		btnScope = 6;
		btnReload = 7;
		btnPause = 8;
		touchRects = new ClipRect[9];
		// Entries follow the btn indices: left, right, up, down and fire send character keys, and
		// index 6 (btnScope) sends -7.
		touchKeys = new int[] { '2', '8', '4', '6', '5', '0', -7, '4', '6' };
		bodyFont = null;
		bgLayers = new ImageSequence[7];
		hudLayout = new CellLayout(5);
		infoBox = new TextLayout();
		summaryRows = new TextLayout[2];
		scoreRows = new TextLayout[3];
		horizonMid = FixedPoint.stringToFP("0.5");
		horizonMax = FixedPoint.stringToFP("0.75");
		parallaxPx = toScreenY(60);
		currentPanel = null;
		pausePanel = new MenuLayout();
		titleButton = new GuiControl(false);
		resumeButton = new GuiControl(true);
		subMenuButton = new GuiControl(true);
		abortButton = new GuiControl(true);
		forceWinButton = new GuiControl(true);
		subPanel = new MenuLayout();
		cancelButton = new GuiControl(false);
		confirmButton = new GuiControl(true);
		panelState = 0;
		menuTime = 0;
		showingMessage = false;
		// Must precede the four arrays below, which take their first dimension from it.
		slotCount = 5;
		locations = null;
		killTypes = new byte[slotCount][];
		dontKillTypes = new byte[slotCount][];
		penaltyPoints = new short[slotCount][];
		clipsPerKill = new short[slotCount][];
		timeSecs = null;
		populationTotal = null;
		populationTypes = new byte[5][];
		populationChances = new short[5][];
		populationMins = new short[5][];
		viewMode = 0;
		blinkTimer = 0;
		blinkPeriod = 500;
		blinkOn = false;
		minDialogHeight = 0;
		dialogPadding = 0;
		levelIndex = 0;
		score = 0;
		hitCount = 0;
		killCounts = new int[10];
		needsReset = false;
		spawnCounts = new int[10];
		viewMatrix = new int[4][4];
		projMatrix = new int[4][4];
		// Declared final, so it is assigned exactly once, here.
		cameraFocal = FixedPoint.stringToFP("0.75");
		cameraIndex = -1;
		cameraDirty = false;
		viewOrigin = new int[3];
		viewBase = new int[3];
		camPos = new int[3];
		camTarget = new int[3];
		tmpVec = new int[4];
		tmpPos = new int[3];
		touchHit = -1;
		hitTarget = -1;
		touchIndex = -1;
		hitPart = -1;
		messageTimer = 0;
		timeX = toScreenX(10);
		timeY = toScreenY(10);
		scrollOffset = 0;
		bandHeights = new int[5];
		bandDistances = new int[6];
		edgePoint = new int[3];
		bandPoint = new int[3];
		projectedPoint = new int[3];
		targetScreen = new int[3];
		camPosXY = new int[2];
		camVel = new int[2];
		aimPos = new int[2];
		// Both start at the centre (0.5), so the first setCamera(0) from the constructor places
		// the camera mid-pan.
		cameraPanX = 32768;
		cameraTiltY = 32768;
		// 0.1 seconds; in updateCamera a direction key held for less than this time moves the view
		// with one-eighth acceleration.
		idleThreshold = FixedPoint.stringToFP("0.10");
		stillSpeed = FixedPoint.stringToFP("0.1");
		levelRects = new ClipRect[3];
		popupIcon = null;
		menuBarFrame = null;
		messagePadding = 8;
		shakeIndex = 0;
	}

	/**
	 * Any nonzero panelState counts as open, including 3.
	 */
	public static final boolean isMenuOpen() {
		if(panelState != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Converts design-space coordinates to display pixels through BaseScreen's scaling; used
	 * throughout for offsets and sizes.
	 */
	public static final int toScreenX(int value) {
		return BaseScreen.getScaledX(value);
	}

	public static final int toScreenY(int value) {
		return BaseScreen.getScaledY(value);
	}

	public final void layout() {
	}

	/**
	 * Clears the pending next screen, stops sound channel 0 and reloads images dropped by close();
	 * if the pause panel was showing, its selection is reset to -1 and moved down once so focus
	 * lands on a control.
	 */
	public final void open() {
		((ScreenStack)MainMenu.instance).nextScreen = null;
		stopSound();
		reloadAssets();
		if(panelState == 1) {
			pausePanel.iSelected = -1; pausePanel.down();
			pausePanel.layout();
		}
		Application.printMemoryStatus("After gameScreen open");
	}

	/**
	 * Drops the image memory first, then hands control back to the title screen.
	 */
	public final void close() {
		unloadAssets();
		MainMenu.instance.showTitleScreen();
	}

	/**
	 * Order matters: hunt must exist before anything reads it, the sprite sets must load before
	 * their sequences are looked up, loadCameras must run before setCamera(0), and slotTexts has
	 * already been sized from the current slotCount.
	 */
	public GameScreen()
	{
		new TextLayout();
		shakeOffsets = new int[] { -10, 9, -8, 7, -6, 5, -3, 4, -1, 2, -1, 1, -1, 1, -1, 1, 0, 0 };
		screenWidth = BaseScreen.displayWidth;
		screenHeight = BaseScreen.displayHeight;
		clipRect = BaseScreen.visibleRect;
		Application.gc();
		hunt = new HuntState();
		Application.gc();
		measureNames();
		gameSprites = new ImageSet("/game.is", false);
		menuBarSprites = new ImageSet("/menubar.is", false);
		touchSprites = new ImageSet("/touchscreen.is", false);
		touchIcons = touchSprites.getImageSequence("touch-icon");
		// Each direction rectangle is three icon sizes; the fire rectangle is three icons wide and
		// four high.
		int leftHeight = touchIcons.getRectHeight(btnLeft) * 3;
		int leftWidth = touchIcons.getRectWidth(btnLeft) * 3;
		int rightHeight = touchIcons.getRectHeight(btnRight) * 3;
		int rightWidth = touchIcons.getRectWidth(btnRight) * 3;
		int upHeight = touchIcons.getRectHeight(btnUp) * 3;
		int upWidth = touchIcons.getRectWidth(btnUp) * 3;
		int downHeight = touchIcons.getRectHeight(btnDown) * 3;
		int downWidth = touchIcons.getRectWidth(btnDown) * 3;
		int fireHeight = touchIcons.getRectHeight(btnFire) * 4;
		int fireWidth = touchIcons.getRectWidth(btnFire) * 3;
		// With 16x16 icons on a 240x320 screen: left at (48,176), right at (48,272), up at (0,224)
		// and down at (96,224) form a plus shape, and fire is 48x64 in the bottom-right corner at
		// (192,256).
		touchRects[btnLeft] = new ClipRect(upWidth, screenHeight - rightHeight - upHeight - leftHeight, leftWidth, leftHeight);
		touchRects[btnRight] = new ClipRect(upWidth, screenHeight - rightHeight, rightWidth, rightHeight);
		touchRects[btnUp] = new ClipRect(0, screenHeight - rightHeight - upHeight, upWidth, upHeight);
		touchRects[btnDown] = new ClipRect(upWidth + leftWidth, screenHeight - rightHeight - upHeight, downWidth, downHeight);
		touchRects[btnFire] = new ClipRect(screenWidth - fireWidth, screenHeight - fireHeight, fireWidth, fireHeight);
		titleFont = ScreenStack.font;
		bodyFont = ScreenStack.fontSmall;
		gameIcons = gameSprites.getImageSequence("gameicon");
		pauseMenuSprite = gameSprites.getImageSequence("pausemenu");
		gameSprites.getImageSequence("WeaponIcon");
		// Keeps two icon rows and one small-font line free at the bottom of the screen.
		bottomY = screenHeight - gameIcons.getRectHeight(0) * 2 - bodyFont.getFontHeight();
		infoBox.iLayoutFlags = 3;
		// infoBox and hudLayout share one rectangle: from one font line below the top down to
		// bottomY, inset by width/24 and 11/12 of the width wide; on a 240-wide screen that is x0
		// 10, w 220.
		infoBox.clipRect.y0 = hudLayout.clipRect.y0 = bodyFont.getFontHeight();
		infoBox.clipRect.h = hudLayout.clipRect.h = (short)(bottomY - infoBox.clipRect.y0);
		infoBox.clipRect.x0 = hudLayout.clipRect.x0 = (short)(screenWidth / 24);
		infoBox.clipRect.w = hudLayout.clipRect.w = (short)(screenWidth * 11 / 12);
		menuBarFrame = menuBarSprites.getImageSequence("menubar");
		dialogPadding = toScreenY(8);
		// The dialog's minimum height covers the icon only when a popup icon is present, plus one
		// small-font line and padding above and below.
		if(popupIcon != null) {
			minDialogHeight = popupIcon.getRectHeight(0) + ScreenStack.fontSmall.getFontHeight() + dialogPadding * 2;
		} else {
			minDialogHeight = ScreenStack.fontSmall.getFontHeight() + dialogPadding * 2;
		}
		messageBox = new TextLayout();
		messageBox.iLayoutFlags = 3;
		messageBox.clipRect.w = (short)toScreenX(160);
		for(int i = 0; i < 2; ++i) {
			summaryRows[i] = new TextLayout();
		}
		for(int i = 0; i < 3; ++i) {
			scoreRows[i] = new TextLayout();
		}
		// Camera frames must be loaded before setCamera reads Projection.frames, and setCamera
		// must run before loadLevel, because projectDepth reads cameraIndex.
		loadCameras();
		setCamera(0);
		buildMenus();
		loadArcadeData();
	}

	/**
	 * Widest of the four level names in the small font; paintLevelSelect widens its box so that
	 * the widest name fits inside the border.
	 */
	public final void measureNames() {
		maxNameWidth = 0;
		for(int i = 0; i < 4; ++i) {
			short nameWidth;
			if((nameWidth = ScreenStack.fontSmall.getTextWidth(HuntState.levelName(i))) > maxNameWidth) {
				maxNameWidth = nameWidth;
			}
		}
	}

	/**
	 * Reads two tables whose columns are matched by header name, each column holding one value per
	 * level. Headers that match nothing are skipped, and a column that is absent leaves its field
	 * at its previous value.
	 */
	private void loadArcadeData() {
		Vector strings = new Vector();
		String[] strKeys = CSVLoader.loadCSV("/arcademode.bin", strings);
		// Each header maps to exactly one field; the numbered columns (KillType1 to 3,
		// ClipsPerKill1 to 3 and so on) fill slot 0, 1 and 2 of the matching two-level table.
		for(int varNum = 0; varNum < strKeys.length; ++varNum) {
			if(strKeys[varNum].compareTo("Location") == 0) {
				if((locations = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("TimeSecs") == 0) {
				if((timeSecs = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("KillType1") == 0) {
				if((killTypes[0] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("KillType2") == 0) {
				if((killTypes[1] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("KillType3") == 0) {
				if((killTypes[2] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("ClipsPerKill1") == 0) {
				if((clipsPerKill[0] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("ClipsPerKill2") == 0) {
				if((clipsPerKill[1] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("ClipsPerKill3") == 0) {
				if((clipsPerKill[2] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("DontKillType1") == 0) {
				if((dontKillTypes[0] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("DontKillType2") == 0) {
				if((dontKillTypes[1] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("DontKillType3") == 0) {
				if((dontKillTypes[2] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("PenaltyPoints1") == 0) {
				if((penaltyPoints[0] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("PenaltyPoints2") == 0) {
				if((penaltyPoints[1] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("PenaltyPoints3") == 0) {
				penaltyPoints[2] = CSVLoader.getCSVShortArray(strings, varNum);
			}
		}
		// The vector is emptied and replaced so the second table's rows don't mix with the first.
		strings.removeAllElements();
		strings = new Vector();
		strKeys = CSVLoader.loadCSV("/arcadepopulation.bin", strings);
		// Total, Type1 to 5, Chance1 to 5 and Min1 to 5 feed the five population slots read by
		// computeSpawnCounts.
		for(int varNum = 0; varNum < strKeys.length; ++varNum) {
			if(strKeys[varNum].compareTo("Total") == 0) {
				if((populationTotal = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Type1") == 0) {
				if((populationTypes[0] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Type2") == 0) {
				if((populationTypes[1] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Type3") == 0) {
				if((populationTypes[2] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Type4") == 0) {
				if((populationTypes[3] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Type5") == 0) {
				if((populationTypes[4] = CSVLoader.getCSVByteArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Chance1") == 0) {
				if((populationChances[0] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Chance2") == 0) {
				if((populationChances[1] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Chance3") == 0) {
				if((populationChances[2] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Chance4") == 0) {
				if((populationChances[3] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Chance5") == 0) {
				if((populationChances[4] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Min1") == 0) {
				if((populationMins[0] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Min2") == 0) {
				if((populationMins[1] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Min3") == 0) {
				if((populationMins[2] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Min4") == 0) {
				if((populationMins[3] = CSVLoader.getCSVShortArray(strings, varNum)) == null) {
					;
				}
			} else if(strKeys[varNum].compareTo("Min5") == 0) {
				populationMins[4] = CSVLoader.getCSVShortArray(strings, varNum);
			}
		}
		strings.removeAllElements();
	}

	/**
	 * Starts a new arcade run: picks a random level index, resets hunt and the score, gives 180000
	 * ms (3 minutes) on the clock, loads the location mapped by locations[levelIndex], then spawns
	 * the targets.
	 */
	public final void startGame() {
		levelIndex = HuntState.randomRange(0, 5);
		hunt.reset();
		timeLeft = 0;
		viewMode = 0;
		needsReset = false;
		// Begins in the weapon-selection phase; process leaves it on the first press of key mask
		// 16 while in state 1.
		GameApp.inLevelSelect = true;
		GameApp.selectionLocked = false;
		slotCount = 3;
		timeLeft += 180000;
		GameApp.selectedWeapon = 0;
		GameApp.defaultLevel = 0;
		// A failure while starting the level is printed and play continues with whatever loadLevel
		// finished.
		try {
			startLevel(locations[levelIndex]);
		} catch(Exception e) {
			e.printStackTrace();
		}
		score = 0;
		for(int target = 0; target < 15; ++target) {
			hitLabels[target] = "";
		}
		resetAim();
		hunt.setState(1);
		// Runs after startLevel because the spawned targets take their atlases and speeds from the
		// sprite sets and bands that the level load set up.
		spawnTargets();
	}

	public final boolean isGameOver() {
		if(hunt.state == 3) {
			return true;
		}
		return false;
	}

	/**
	 * Builds per-type spawn counts for one level: every used slot adds its minimum, then one roll
	 * from randomRange(1, 100) adds a single extra animal to the first slot, in order, whose
	 * chance is at least the roll. Chances are not summed, so slot order decides ties. Example:
	 * slot 0 type 3 min 2 chance 30, slot 1 type 5 min 1 chance 100, roll 45: type 3 gets 2 and
	 * type 5 gets 1 + 1 = 2.
	 */
	public final int[] computeSpawnCounts(int level) {
		for(int type = 0; type < spawnCounts.length; ++type) {
			spawnCounts[type] = 0;
		}
		// a type of 10 marks an unused population slot
		for(int slot = 0; slot < 5; ++slot) {
			byte kType;
			if((kType = populationTypes[slot][level]) != 10) {
				short min = populationMins[slot][level];
				// kType indexes spawnCounts, which has 10 entries, so a used slot must hold a type
				// from 0 to 9.
				spawnCounts[kType] += min;
			}
		}
		// Runs once, so at most one extra animal is added per call.
		for(int pick = 0; pick < 1; ++pick) {
			int roll = HuntState.randomRange(1, 100);
			for(int slot = 0; slot < 5; ++slot) {
				short chance = populationChances[slot][level];
				byte kType;
				if((kType = populationTypes[slot][level]) != 10 && roll <= chance) {
					spawnCounts[kType]++;
					break;
				}
			}
		}
		return spawnCounts;
	}

	/**
	 * Loads the named bands of type 0 once and gives type 9 the very same ImageSet objects; type
	 * 6's near band is pointed at type 0's mid band, and that aliasing is redone on every call.
	 */
	private void loadFirstLevelSprites() {
		for(int variant = 0; variant < 3; ++variant) {
			if(levelImages[0][variant] == null && variantNames[0][variant] != null) {
				levelImages[0][variant] = new ImageSet("/" + variantNames[0][variant] + ".is", true);
				new StringBuffer().append("load ").append(variantNames[0][variant]);
				levelImages[9][variant] = levelImages[0][variant];
			}
		}
		levelImages[6][0] = levelImages[0][1];
	}

	/**
	 * Types 0, 6 and 9 go through the shared loader; every other type loads each named band once
	 * and sets unnamed bands to null, so an atlas lookup for those bands yields null.
	 */
	private void loadLevelSprites(int type) {
		if(type != 0 && type != 9 && type != 6) {
			for(int variant = 0; variant < 3; ++variant) {
				if(variantNames[type][variant] != null) {
					if(levelImages[type][variant] == null) {
						levelImages[type][variant] = new ImageSet("/" + variantNames[type][variant] + ".is", true);
						new StringBuffer().append("load ").append(variantNames[type][variant]);
					}
				} else {
					levelImages[type][variant] = null;
				}
			}
			return;
		}
		loadFirstLevelSprites();
	}

	/**
	 * Returns the first band whose depth threshold is at or above pos[1]; a depth beyond the last
	 * threshold falls back to band 0. Example: 30.0 gives band 1, 90.0 gives band 0.
	 */
	public static final int pickDepthBand(int[] pos) {
		for(int band = 0; band < 3; ++band) {
			if(pos[1] <= depthBands[band]) {
				return band;
			}
		}
		return 0;
	}

	/**
	 * Scans near to far and returns -1 when the type has no named band.
	 */
	public static final int firstVariant(int type) {
		for(int variant = 0; variant < 3; ++variant) {
			if(variantNames[type][variant] != null) {
				return variant;
			}
		}
		return -1;
	}

	/**
	 * Scans far to near and returns -1 when the type has no named band.
	 */
	public static final int lastVariant(int type) {
		for(int variant = 2; variant >= 0; --variant) {
			if(variantNames[type][variant] != null) {
				return variant;
			}
		}
		return -1;
	}

	/**
	 * During spawnTargets only slots that have already been created are non-null, so this finds
	 * the earliest earlier slot of the same type to copy.
	 */
	final Skeleton findTargetFor(int type) {
		for(int slot = 0; slot < hunt.count; ++slot) {
			if(targets[slot] != null && hunt.targetTypes[slot] == type) {
				return targets[slot];
			}
		}
		return null;
	}

	/**
	 * In menu state 0 the run-wide kill tallies are reset. Afterwards the camera is re-centred
	 * (pan and tilt 0.5, zero velocity and idle time) and rebuilt, so each level starts with a
	 * level view.
	 */
	public final void startLevel(int location) {
		if(MainMenu.menuState == 0) {
			hitCount = 0;
			for(int type = 0; type < killCounts.length; ++type) {
				killCounts[type] = 0;
			}
		}
		score = 0;
		clearScoreText();
		updateScoreText();
		loadLevel(location);
		hunt.resetLevel();
		// Outside menu state 0 the weapon is reset only when needsReset was raised, and the flag
		// is cleared.
		if(MainMenu.menuState != 0) {
			if(needsReset) {
				resetAim();
				needsReset = false;
			}
		} else {
			resetAim();
		}
		camPosXY[0] = 32768;
		camPosXY[1] = 32768;
		camVel[0] = camVel[1] = 0;
		idleTime = 0;
		cameraTiltY = 32768;
		cameraPanX = 32768;
		// Starting the aim at the camera position keeps the crosshair from jumping before the
		// first updateAim call.
		aimPos[0] = camPosXY[0];
		aimPos[1] = camPosXY[1];
		setCamera(0);
	}

	/**
	 * Creates one Skeleton per hunt slot. The first of a type loads by name, later ones copy the
	 * earlier slot of that type; each then gets the atlas and speed for its depth band and starts
	 * animation 0. Menu state 0 takes counts from the population tables, other states except 1 use
	 * 9, and state 1 keeps the current count.
	 */
	public final void spawnTargets() {
		if(MainMenu.menuState != 1) {
			if(MainMenu.menuState == 0) {
				int[] counts = computeSpawnCounts(levelIndex);
				hunt.setSpawnCounts(counts);
			} else {
				hunt.setCount(9);
			}
		}
		targets = new Skeleton[hunt.count];
		for(int slot = 0; slot < hunt.count; ++slot) {
			int targetType = hunt.targetTypes[slot];
			Skeleton donor = findTargetFor(targetType);
			targets[slot] = new Skeleton();
			// The band comes from the animal's spawn depth, so the near, mid and far art sets are
			// chosen per slot.
			int band = pickDepthBand(hunt.animalPos[slot]);
			loadLevelSprites(targetType);
			if(donor == null) {
				targets[slot].load(targetNames[targetType], levelImages[targetType][band]);
			} else {
				targets[slot].copyFrom(donor);
				targets[slot].setAtlas(levelImages[targetType][band]);
			}
			hunt.bindTarget(targetType, targets[slot]);
			targets[slot].setSpeed(targetScales[targetType][band]);
			hunt.playAnimation(slot, 0, 32767);
			targetSpeed[slot] = 65536;
			targetFrame[slot] = 0;
		}
		// Called once every slot has a Skeleton, so hunt sees the complete array.
		hunt.finishSpawn();
	}

	/**
	 * Rebinds a slot's atlas and speed to the band of its current depth.
	 */
	public final void refreshTarget(int slot) {
		int targetType = hunt.targetTypes[slot];
		int band = pickDepthBand(hunt.animalPos[slot]);
		targets[slot].setAtlas(levelImages[targetType][band]);
		targets[slot].setSpeed(targetScales[targetType][band]);
	}

	/**
	 * Resets the weapon selection to GameApp.defaultLevel and reloads its sprites and aim state.
	 */
	public final void resetAim() {
		GameApp.selectedWeapon = GameApp.defaultLevel;
		loadLevelAssets(GameApp.selectedWeapon);
	}

	/**
	 * Tells hunt about the weapon (and, in menu state 0, loads its ammunition), picks the weapon
	 * and crosshair sprites by weapon name, and zeroes all aim and sway state so the new weapon
	 * starts steady.
	 */
	public final void loadLevelAssets(int weapon) {
		hunt.setWeapon(weapon);
		if(MainMenu.menuState == 0) {
			hunt.loadAmmo(weapon);
		}
		weaponSprite = gameSprites.getImageSequence(HuntState.weaponNames[GameApp.selectedWeapon]);
		crosshairSprite = gameSprites.getImageSequence(HuntState.crosshairNames[GameApp.selectedWeapon]);
		// A weapon without its own crosshair sequence falls back to the rifle crosshair.
		if(crosshairSprite == null) {
			crosshairSprite = gameSprites.getImageSequence("crosshair-rifle");
		}
		swayPhase = 0;
		cursorOffset = 0;
		aimPhase = 0;
		aimZoom = 0;
		aimTarget = 0;
		recoiling = false;
	}

	/**
	 * Loads the camera frames and scales each frame key by about 1.32 with a 16.16 multiply,
	 * applied once per load; a key of 1.0 becomes about 1.32.
	 */
	public final void loadCameras() {
		int count = Projection.loadFrames("/cameras.bin", 0, 65536);
		int aspect = FixedPoint.stringToFP("1.32");
		for(int i = 0; i < count; ++i) {
			Projection.frameKeys[i] = ((Projection.frameKeys[i] ^ aspect) & 0x8000000) != 0
					? -(int)((long)-Projection.frameKeys[i] * aspect >> 16)
					: (int)((long)Projection.frameKeys[i] * aspect >> 16);
		}
	}

	/**
	 * Builds view and projection for one camera frame. The eye position comes from row 3 of the
	 * frame, but x is replaced by the pan: 0.5 gives x 0, 0 gives -20.0 and 1 gives +20.0, since
	 * halfRange is 20.0 in 16.16.
	 */
	public final void setCamera(int index) {
		cameraIndex = index;
		int halfRange = 1310720;
		camPos[0] = Projection.frames[index][3][0];
		camPos[1] = Projection.frames[index][3][1];
		camPos[2] = Projection.frames[index][3][2];
		// pan the camera sideways across [-halfRange, halfRange]
		camPos[0] = (((cameraPanX ^ (halfRange << 1)) & 0x8000000) != 0 ? -(int)((long)-cameraPanX * (halfRange << 1) >> 16)
				: (int)((long)cameraPanX * (halfRange << 1) >> 16)) - halfRange;
		camTarget[0] = camPos[0];
		camTarget[1] = camPos[1];
		camTarget[2] = camPos[2];
		camTarget[0] = camPos[0];
		// The target shares the eye's x and looks toward a depth of 80.0 (5242880 in 16.16), so
		// panning slides the view sideways instead of turning it.
		camTarget[1] = 5242880;
		Projection.lookAt(viewMatrix, camPos, camTarget, Projection.frames[index][1]);
		Projection.setPerspective(projMatrix, Projection.frameTypes[index], Projection.frameIndices[index], Projection.frameKeys[index], cameraFocal);
		// Sets the combined camera, then the full-screen viewport; projectPoint relies on all of
		// this state.
		Projection.setCamera(viewMatrix, projMatrix, Projection.frames[index][3]);
		VecMath.copy(viewOrigin, Projection.frames[index][2]);
		Projection.setViewport(0, 0, screenWidth, screenHeight);
		VecMath.copy(viewBase, Projection.frames[index][0]);
	}

	/**
	 * Groups locations in fours: 0 to 3 give tier 0, 4 to 7 give 1, 8 to 11 give 2, 12 to 15 give
	 * 3; anything else gives -1.
	 */
	public static final int tierForLevel(int location) {
		switch(location) {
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
	 * Loads one location. It drops the previous level's images and collects garbage before loading
	 * the tier's sprite set, places the scenery items of each band in world space, loads the
	 * scenery hit mask, and computes the ground bands. Any exception ends the load silently,
	 * leaving whatever was set so far.
	 */
	public final void loadLevel(int location) {
		prevLevel = GameApp.stage;
		try {
			if(MainMenu.menuState == 0) {
				// The stage, which indexes the scenery tables, changes only in menu state 0; other
				// states reuse the current stage with the new tier's art.
				GameApp.stage = location;
			}
			tier = tierForLevel(location);
			levelSprites = null;
			// References are cleared and the heap is collected before the next set loads, so two
			// levels' images never need to be in memory together.
			bgLayers[0] = null;
			bgLayers[1] = null;
			bgLayers[2] = null;
			bgLayers[6] = null;
			bgLayers[3] = null;
			bgLayers[4] = null;
			bgLayers[5] = null;
			System.gc();
			levelSprites = new ImageSet(levelFolders[tier] + ".is", true);
			loadBackgrounds();
			bgLayers[3] = levelSprites.getImageSequence("mid-far");
			bgLayers[4] = levelSprites.getImageSequence("mid-mid");
			bgLayers[5] = levelSprites.getImageSequence("mid-near");
			for(int band = 0; band < 3; ++band) {
				prevLevel = GameApp.stage;
				// Scenery layout is indexed by GameApp.stage, not by tier. In view mode 1 the
				// scenery is left out, so slotData stays null and both hit testing and painting
				// skip those bands.
				if(frameIndices[prevLevel][band].length > 0 && viewMode != 1) {
					int depth;
					// bandWidth is the ground width at the band's depth from projectDepth; items
					// are spread over it with the strip centre at x 0.
					int bandWidth = projectDepth(depth = depthBands[band]);
					int[] frames = frameIndices[prevLevel][band];
					int[] offsets = slotOffsets[prevLevel][band];
					slotData[band] = new int[frames.length][4];
					for(int i = 0; i < frames.length; ++i) {
						int[] pos = slotData[band][i];
						// offsets are given on a 640 wide strip
						int fraction = (int)(((long)(offsets[i] < 0 ? -(-offsets[i] << 16) : offsets[i] << 16) << 16) / 41943040L);
						// x = fraction * bandWidth - bandWidth / 2; with an offset of 320 the
						// fraction is 0.5 and x is 0, while an offset of 0 puts x at the left
						// edge.
						pos[0] = (((fraction ^ bandWidth) & 0x8000000) != 0 ? -(int)((long)-fraction * bandWidth >> 16)
								: (int)((long)fraction * bandWidth >> 16)) - (bandWidth >> 1);
						pos[1] = depth;
						pos[2] = 0;
					}
				} else {
					slotData[band] = null;
				}
			}
			loadHitMask(levelFolders[tier] + "_00.bin");
			int tilt;
			// Ground top follows the tilt: shift interpolates from 0 to the vertical travel by 1
			// minus horizonShift(), matching projectPoint and paintBackground.
			int shift = FixedPoint.linearInterpolate(tilt = 65536 - horizonShift(), 0, cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) < 0
					? -(-FixedPoint.linearInterpolate(tilt, 0, cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)
					: FixedPoint.linearInterpolate(tilt, 0, cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16;
			// The ground image's height is split into perspective bands starting at the ground's
			// top edge.
			computeBands(screenHeight - bgLayers[2].getRectHeight(0) + shift, bgLayers[2].getRectHeight(0));
			return;
		} catch(Exception e) {
			return;
		}
	}

	/**
	 * Creates only the missing background, horizon, ground and foreground layers, so it is used
	 * both for level loads and for reloading after unloadAssets.
	 */
	public final void loadBackgrounds() {
		if(bgLayers[1] == null) {
			bgLayers[1] = ImageSequence.createFromImage("/plains-background.png");
		}
		if(bgLayers[0] == null) {
			bgLayers[0] = ImageSequence.createFromImage("/plains-horizon.png");
		}
		if(bgLayers[2] == null) {
			bgLayers[2] = ImageSequence.createFromImage("/plains-ground.png");
		}
		if(bgLayers[6] == null) {
			bgLayers[6] = ImageSequence.createFromImage("/plains-foreground.png");
		}
	}

	/**
	 * File layout: one byte for the cell size, then the BitVector data. A missing resource makes
	 * readByte throw, which is caught, keeping the previous mask and cell size; the stream is
	 * closed in every case.
	 */
	private void loadHitMask(String path) {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream(path));
			maskCellSize = stream.readByte();
			hitMask = new BitVector(0);
			hitMask.load(stream);
			return;
		} catch(Exception e) {
			return;
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(Exception e) {
				}
			}
		}
	}

	/**
	 * Width of the ground at a given depth: twice a camera-dependent ratio (two sinLut values
	 * taken from the current frame key) times the depth, plus 40.0 in 16.16. Requires cameraIndex
	 * to be set by setCamera.
	 */
	public static final int projectDepth(int depth) {
		int ratio;
		return (((((ratio = (int)(((long)FixedPoint.sinLut(Projection.frameKeys[cameraIndex] >> 1) << 16)
				/ FixedPoint.sinLut((Projection.frameKeys[cameraIndex] >> 1) + 4194304))) ^ depth) & 0x8000000) != 0
				? -(int)((long)-ratio * depth >> 16) : (int)((long)ratio * depth >> 16)) << 1) + 2621440;
	}

	/**
	 * Projects a world point to screen pixels; x and z are converted from 16.16 to integers
	 * directly. y is first shifted by (1 - horizonShift()) times the vertical travel, so scenery,
	 * targets and ground bands all move vertically with the tilt, just as the background layers
	 * do.
	 */
	public static final void projectPoint(int[] outPos, int[] worldPos) {
		Projection.project(tmpVec, worldPos);
		outPos[0] = tmpVec[0] < 0 ? -(-tmpVec[0] >> 16) : tmpVec[0] >> 16;
		outPos[1] = tmpVec[1] + (((65536 - horizonShift() ^ (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16)) & 0x8000000) != 0
				? -(int)((long)(-65536 - horizonShift()) * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)
				: (int)((long)(65536 - horizonShift()) * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)) < 0
				? -(-(tmpVec[1] + (((65536 - horizonShift() ^ (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16)) & 0x8000000) != 0
				? -(int)((long)(-65536 - horizonShift()) * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)
				: (int)((long)(65536 - horizonShift()) * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16))) >> 16)
				: tmpVec[1] + (((65536 - horizonShift() ^ (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16)) & 0x8000000) != 0
				? -(int)((long)(-65536 - horizonShift()) * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)
				: (int)((long)(65536 - horizonShift()) * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)) >> 16;
		outPos[2] = tmpVec[2] < 0 ? -(-tmpVec[2] >> 16) : tmpVec[2] >> 16;
	}

	// camera tilt scaled by 4/3 (0x15555)
	public static final int horizonShift() {
		// 87381 (0x15555) makes the result four thirds of the tilt: 0.75 gives about 1.0, which
		// removes the vertical shift, and 0.5 gives about 0.667.
		if(((cameraTiltY ^ 0x15555) & 0x8000000) != 0) {
			return -(int)(-cameraTiltY * 87381L >> 16);
		}
		return (int)(cameraTiltY * 87381L >> 16);
	}

	/**
	 * Captions come from MultiLingual; each panel is laid out after its captions are set, since
	 * their widths depend on the text.
	 */
	public final void buildButtons() {
		BitmapFont buttonFont = ScreenStack.fontSmallTight;
		titleButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(75) + "");
		resumeButton.controlImage = new TextImage(buttonFont, "" + MultiLingual.get(77) + "");
		subMenuButton.controlImage = new TextImage(buttonFont, "" + MultiLingual.get(18) + "");
		abortButton.controlImage = new TextImage(buttonFont, "" + MultiLingual.get(76) + "");
		pausePanel.layout();
		cancelButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(18) + "");
		confirmButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(77) + "");
		subPanel.layout();
	}

	/**
	 * Adds the five pause controls and the two sub-panel controls, routes both panels' events
	 * here, and centres each panel from its visible controls.
	 */
	private void buildMenus() {
		buildButtons();
		forceWinButton.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: FORCE WIN");
		pausePanel.addControl(titleButton);
		pausePanel.addControl(resumeButton);
		pausePanel.addControl(subMenuButton);
		pausePanel.addControl(abortButton);
		pausePanel.addControl(forceWinButton);
		pausePanel.clipRect.w = (short)screenWidth;
		pausePanel.clipRect.x0 = 0;
		pausePanel.clipRect.y0 = (short)((screenHeight - pausePanel.clipRect.h) / 2);
		pausePanel.controlHandler = this;
		layoutPanel(pausePanel);
		pausePanel.open();
		subPanel.addControl(cancelButton);
		subPanel.addControl(confirmButton);
		subPanel.controlHandler = this;
		layoutPanel(subPanel);
		subPanel.open();
	}

	/**
	 * Panel height is the number of visible controls times the menu frame height, and the panel is
	 * centred vertically; with 4 visible controls of 30 px on a 320-high screen, h is 120 and y0
	 * is 100.
	 */
	public static final void layoutPanel(MenuLayout panel) {
		panel.clipRect.h = 0;
		for(int i = 0; i < panel.controlList.size(); ++i) {
			GuiControl button;
			if(!(button = (GuiControl)panel.controlList.elementAt(i)).hidden) {
				panel.clipRect.h += MainMenu.frameSprite.getRectHeight(0);
			}
		}
		panel.clipRect.y0 = (short)((screenHeight - panel.clipRect.h) / 2);
	}

	/**
	 * Makes the panel current, re-centres it and opens it; the boolean argument has no effect.
	 */
	public final void pushScreen(ScreenLayout panel, boolean unused) {
		currentPanel = (MenuLayout)panel;
		layoutPanel(currentPanel);
		currentPanel.iLayoutFlags = 0;
		currentPanel.open();
	}

	/**
	 * The cheat button is shown or hidden before layout, because hidden controls don't add height.
	 */
	public final void openPauseMenu() {
		clearTips(-1);
		forceWinButton.hidden = !BaseScreen.cheatsEnabled;
		layoutPanel(pausePanel);
		pushScreen(pausePanel, true);
		panelState = 1;
	}

	/**
	 * Handles both panels. Resume and the sub-panel's confirm close the menu; abort closes it,
	 * hides the crosshair and shows a two-choice message (state 4); the cheat button adds 10000
	 * points and zeroes the clock so process forces state 3. Once no panel is open, keys are reset
	 * so the closing press does not carry into play.
	 */
	public final void controlExecuted(ScreenLayout panel, GuiControl button) {
		if(panel == pausePanel) {
			if(button == resumeButton) {
				panelState = 0;
			}
			if(button == abortButton) {
				panelState = 0;
				showCrosshair = false;
				showMessage("" + MultiLingual.get(61) + "", true);
			}
			if(button == subMenuButton) {
				pushScreen(subPanel, false);
			}
			if(button == forceWinButton) {
				score += 10000;
				timeLeft = 0;
				panelState = 0;
			}
		}
		if(panel == subPanel && button == confirmButton) {
			panelState = 0;
		}
		if(!isMenuOpen()) {
			clearTips(hunt.state);
			BaseScreen.resetKeys();
		}
	}

	/**
	 * Counterpart of unloadAssets: reloads the shared sets and backgrounds, then reloads each
	 * slot's target sprites and rebinds its atlas, because unloadAssets nulled every levelImages
	 * entry.
	 */
	public final void reloadAssets() {
		if(tier < 0) {
			tier = 0;
		}
		gameSprites.reloadImages();
		loadBackgrounds();
		if(levelSprites != null) {
			levelSprites.reloadImages();
		}
		menuBarSprites.reloadImages();
		touchSprites.reloadImages();
		for(int slot = 0; slot < hunt.count; ++slot) {
			int targetType = hunt.targetTypes[slot];
			loadLevelSprites(targetType);
			int band = pickDepthBand(hunt.animalPos[slot]);
			targets[slot].setAtlas(levelImages[targetType][band]);
		}
	}

	/**
	 * Frees image memory while the screen is hidden: background layers 0, 1, 2 and 6 are dropped;
	 * the scenery layers 3 to 5 live in levelSprites, whose images are unloaded; every target
	 * image set is unloaded and nulled.
	 */
	public final void unloadAssets() {
		try {
			bgLayers[0] = null;
			bgLayers[1] = null;
			bgLayers[2] = null;
			bgLayers[6] = null;
			if(levelSprites != null) {
				levelSprites.unloadImages();
			}
			menuBarSprites.unloadImages();
			for(int type = 0; type < 10; ++type) {
				for(int band = 0; band < 3; ++band) {
					if(levelImages[type][band] != null) {
						levelImages[type][band].unloadImages();
						levelImages[type][band] = null;
					}
				}
			}
			return;
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public final void stopSound() {
		SoundBank.stop(0);
	}

	public final boolean isPlaying() {
		if(!isGameOver()) {
			return true;
		}
		return false;
	}

	/**
	 * Every command except 2 resets the keys while this screen is the current container. Commands:
	 * 1 shows the level summary, 2 clears the HUD, 3 shows the score table in menu state 0, 4 sets
	 * panelState 3.
	 */
	public final void handleCommand(int command) {
		if(ScreenStack.currentContainer == this && command != 2) {
			BaseScreen.resetKeys();
		}
		switch(command) {
		case 1:
			showLevelSummary();
			break;
		case 2:
			infoBox.clearText();
			infoBox.layout();
			resetHud();
			break;
		case 3:
			infoBox.clearText();
			if(MainMenu.menuState == 0) {
				showScoreTable();
			}
			break;
		case 4:
			panelState = 3;
			break;
		default:
			break;
		}
		clearTips(command);
	}

	/**
	 * Fills the info box with a title, the chosen weapon's best and daily scores, and the
	 * remaining time in whole seconds (180000 ms shows 180), then lays out the one-cell HUD.
	 */
	private void showLevelSummary() {
		infoBox.clearText();
		infoBox.formatText(titleFont, "" + MultiLingual.get(122) + "\n\n");
		if(GameApp.selectedWeapon == 0) {
			infoBox.formatText(bodyFont, "" + MultiLingual.get(104) + "\n");
			infoBox.formatText(bodyFont, "" + MultiLingual.get(277) + " " + GameApp.rifleBestScore + "\n");
			infoBox.formatText(bodyFont, "" + MultiLingual.get(278) + " " + GameApp.rifleDailyScore + "\n\n");
		} else if(GameApp.selectedWeapon == 1) {
			infoBox.formatText(bodyFont, "" + MultiLingual.get(105) + "\n");
			infoBox.formatText(bodyFont, "" + MultiLingual.get(277) + " " + GameApp.shotgunBestScore + "\n");
			infoBox.formatText(bodyFont, "" + MultiLingual.get(278) + " " + GameApp.shotgunDailyScore + "\n\n");
		} else {
			infoBox.formatText(bodyFont, "" + MultiLingual.get(106) + "\n");
			infoBox.formatText(bodyFont, "" + MultiLingual.get(277) + " " + GameApp.crossbowBestScore + "\n");
			infoBox.formatText(bodyFont, "" + MultiLingual.get(278) + " " + GameApp.crossbowDailyScore + "\n\n");
		}
		infoBox.formatText(bodyFont, "" + MultiLingual.get(125) + " " + timeLeft / 1000 + " " + MultiLingual.get(126) + "\n");
		infoBox.layout();
		layoutHud();
	}

	/**
	 * Updates the weapon's daily and all-time best, inserts a qualifying score into the high-score
	 * table under a default name and saves, then fills the score column (row 0) and name column
	 * (row 1), marking the new entry with "> <".
	 */
	private void showScoreTable() {
		infoBox.clearText();
		infoBox.formatText(ScreenStack.font, "" + MultiLingual.get(120) + "\n");
		scoreRows[0].clearText();
		scoreRows[1].clearText();
		scoreRows[2].clearText();
		HiScoreTable highScores = GameApp.hiScores;
		switch(GameApp.selectedWeapon) {
		case 0:
			// Daily first, then best from daily: a score of 900 over a daily 700 and a best 800
			// makes both 900.
			if(score > GameApp.rifleDailyScore) {
				GameApp.rifleDailyScore = score;
			}
			if(GameApp.rifleDailyScore > GameApp.rifleBestScore) {
				GameApp.rifleBestScore = GameApp.rifleDailyScore;
			}
			break;
		case 1:
			if(score > GameApp.shotgunDailyScore) {
				GameApp.shotgunDailyScore = score;
			}
			if(GameApp.shotgunDailyScore > GameApp.shotgunBestScore) {
				GameApp.shotgunBestScore = GameApp.shotgunDailyScore;
			}
			break;
		default:
			if(score > GameApp.crossbowDailyScore) {
				GameApp.crossbowDailyScore = score;
			}
			if(GameApp.crossbowDailyScore > GameApp.crossbowBestScore) {
				GameApp.crossbowBestScore = GameApp.crossbowDailyScore;
			}
			break;
		}
		if(highScores != null) {
			int rank = highScores.findRank(GameApp.selectedWeapon, score);
			// Fetched before the insert, so the listing shows that many rows.
			int count = highScores.getCount(GameApp.selectedWeapon);
			// findRank returns -1 when the score does not qualify; otherwise the new row is
			// located again by matching both score and default name, since the insert's position
			// is not returned.
			if(rank != -1) {
				highScores.insert(GameApp.selectedWeapon, score, "" + MultiLingual.get(123) + "");
				rank = -1;
				for(int i = 0; i < count; ++i) {
					if(score == highScores.getScore(GameApp.selectedWeapon, i) && highScores.getName(GameApp.selectedWeapon, i)
							.compareTo("" + MultiLingual.get(123) + "") == 0) {
						rank = i;
						break;
					}
				}
				GameApp.autoSave();
			}
			infoBox.formatText(bodyFont, "\n" + MultiLingual.get(122) + "");
			for(int i = 0; i < count; ++i) {
				if(i == rank) {
					scoreRows[1].formatText(bodyFont, "> ");
				}
				scoreRows[0].formatText(bodyFont, "" + highScores.getScore(GameApp.selectedWeapon, i) + "\n");
				scoreRows[1].formatText(bodyFont, highScores.getName(GameApp.selectedWeapon, i));
				if(i == rank) {
					scoreRows[1].formatText(bodyFont, " <\n");
				} else {
					scoreRows[1].formatText(bodyFont, "\n");
				}
			}
		}
		infoBox.layout();
		for(int i = 0; i < 3; ++i) {
			scoreRows[i].layout();
		}
		for(int i = 0; i < 2; ++i) {
			summaryRows[i].layout();
		}
		layoutScores();
	}

	/**
	 * Zeroes all five HUD rows so hudLayout shows nothing.
	 */
	private void resetHud() {
		for(int i = 0; i < 5; ++i) {
			hudLayout.setRow(i, 0, 0, 0);
		}
	}

	/**
	 * Only row 1 gets a size, holding the info box, so the summary text fills the HUD.
	 */
	private static void layoutHud() {
		hudLayout.setRow(0, 0, 0, 0);
		hudLayout.setRow(1, 1, 1, 0);
		hudLayout.setRow(2, 0, 0, 0);
		hudLayout.setRow(3, 0, 0, 0);
		hudLayout.setRow(4, 0, 0, 0);
		hudLayout.setCell(1, 0, infoBox, 1, 1);
		hudLayout.layout();
	}

	/**
	 * Row 2 holds two cells, names and then scores, below the info box heading.
	 */
	private void layoutScores() {
		hudLayout.setRow(0, 0, 2, 0);
		hudLayout.setRow(1, 1, 2, 0);
		hudLayout.setRow(2, 2, 3, 0);
		hudLayout.setRow(3, 0, 0, 0);
		hudLayout.setRow(4, 0, 2, 0);
		hudLayout.setCell(1, 0, infoBox, 1, 1);
		hudLayout.setCell(2, 0, scoreRows[1], 4, 513);
		hudLayout.setCell(2, 1, scoreRows[0], 1, 1);
		hudLayout.layout();
	}

	/**
	 * Subtracting the period keeps the remainder, so long frames don't drift: 480 + 40 = 520
	 * exceeds 500, the flag toggles and the timer becomes 20.
	 */
	public static final void updateBlink() {
		blinkTimer += Application.lastFrameTime;
		if(blinkTimer > blinkPeriod) {
			blinkOn = !blinkOn;
			blinkTimer -= blinkPeriod;
		}
	}

	/**
	 * Edges are inclusive on all four sides, and a null rectangle never matches.
	 */
	public final boolean isInRect(ClipRect rect) {
		if(rect != null && BaseScreen.pointerX >= rect.x0 && BaseScreen.pointerX <= rect.x0 + rect.w
				&& BaseScreen.pointerY >= rect.y0 && BaseScreen.pointerY <= rect.y0 + rect.h) {
			return true;
		}
		return false;
	}

	/**
	 * Per-frame update. Touch and pause input come first, then hunt.tick. Targets animate only
	 * while no menu is open. The state switch (1 select and start, 2 play, 3 end, 4 message) runs
	 * only when hunt's input lock is not 2 and panelState is 0 or 3, and hunt.postUpdate runs
	 * last, only with no menu open.
	 */
	public final void process() {
		if(Application.applicationPaused) {
			return;
		}
		if(inputLocked == 0) {
			handleTouch();
		}
		if(inputLocked == 0) {
			checkPause();
		}
		hunt.tick();
		if(isMenuOpen()) {
			menuTime = menuTime + Application.fp_deltatime < 16384 ? menuTime + Application.fp_deltatime : 16384;
			if(panelState == 3) {
				updateBlink();
			}
		} else {
			updateBlink();
			updateMessageTimer();
			for(int slot = 0; slot < hunt.count; ++slot) {
				if(!hunt.isDead(slot) && !hunt.isLeaving(slot)) {
					// The frame delta is scaled by the slot's 16.16 speed, so 65536 plays at
					// normal rate; dead or leaving targets don't animate.
					targetFrame[slot] = targets[slot].advance(((Application.fp_deltatime ^ targetSpeed[slot]) & 0x8000000) != 0
							? -(int)((long)-Application.fp_deltatime * targetSpeed[slot] >> 16)
							: (int)((long)Application.fp_deltatime * targetSpeed[slot] >> 16));
				}
			}
		}
		if(HuntState.inputLock != 2 && (panelState == 3 || panelState == 0)) {
			switch(hunt.state) {
			case 1:
				// The first press leaves weapon selection and shows the summary; the next press
				// starts play in state 2.
				if(ScreenLayout.keysPressed(16)) {
					if(GameApp.inLevelSelect) {
						GameApp.inLevelSelect = false;
						loadLevelAssets(GameApp.selectedWeapon);
						showLevelSummary();
						BaseScreen.resetKeys();
						Application.setAppLoading();
					} else {
						Application.setAppLoading();
						showLevelSummary();
						hunt.setState(2);
					}
				}
				if(GameApp.inLevelSelect) {
					if(ScreenLayout.keysPressed(1)) {
						if(GameApp.selectedWeapon > 0) {
							--GameApp.selectedWeapon;
							showLevelSummary();
						}
						break;
					}
					// Selection is capped at 2 minus GameApp.lockedSlots, so with one locked slot
					// the highest choice is 1.
					if(ScreenLayout.keysPressed(8) && GameApp.selectedWeapon < 2 && GameApp.selectedWeapon < 2 - GameApp.lockedSlots) {
						++GameApp.selectedWeapon;
						showLevelSummary();
					}
				}
				break;
			case 2:
				if(!GameApp.inLevelSelect) {
					if(timeLeft > 0) {
						// The clock drops by the frame time in milliseconds and stops at 0; while
						// any of the listed flags is set it is held at 120000 instead.
						if(!GameApp.inLevelSelect && !GameApp.applicationPaused && !GameApp.touchMode && !GameApp.timePaused) {
							timeLeft = 0 > timeLeft - Application.lastFrameTime ? 0 : timeLeft - Application.lastFrameTime;
						} else {
							timeLeft = 120000;
						}
					} else if(timeLeft == 0 && !isGameOver()) {
						// The first frame that finds the clock at 0 ends the level.
						hunt.forceState(3);
					}
					updateCamera();
					// Fires while key mask 16 is held and hunt is ready. If the weapon is still
					// ready and not recoiling, keys are kept so holding keeps firing; otherwise
					// they are reset, so a new press is needed.
					if(timeLeft > 0 && ScreenLayout.keysDown(16) && hunt.isReady()) {
						hunt.fire();
						applyCameraTarget();
						if(hunt.isSlotReady(GameApp.selectedWeapon) && !hunt.isRecoiling()) {
							break;
						}
						BaseScreen.resetKeys();
					}
				}
				break;
			case 3:
				if(ScreenLayout.keysPressed(16)) {
					BaseScreen.resetKeys();
					if(MainMenu.menuState == 0) {
						((ScreenStack)GameApp.titleScreen).open((ScreenLayout)MainMenu.mainPanel);
						break;
					}
					((ScreenStack)MainMenu.instance).popScreen(false);
				}
				break;
			case 4:
				if(showingMessage) {
					// In the two-choice message, key mask 32768 saves (when a save slot is set)
					// and returns to the main menu, while 65536 resumes play.
					if(ScreenLayout.keysDown(32768)) {
						if(MainMenu.cursorState != -1) {
							GameApp.autoSave();
						}
						hunt.state = 2;
						panelState = 0;
						((ScreenStack)GameApp.titleScreen).pushScreen(MainMenu.mainPanel, true);
						showCrosshair = true;
						break;
					}
					if(ScreenLayout.keysDown(65536)) {
						BaseScreen.resetKeys();
						panelState = 0;
						hunt.setState(2);
						showCrosshair = true;
					}
				}
				break;
			default:
				break;
			}
		}
		if(!isMenuOpen()) {
			hunt.postUpdate();
			return;
		}
		if(panelState == 3) {
			hunt.slideTime += Application.fp_deltatime;
		}
	}

	/**
	 * Turns pointer presses into key events sent through the current screen. Soft keys come from
	 * the outer quarters of the menu bar, play-time buttons from touchRects, and confirm presses
	 * from level select or end states. The chosen code is kept so the release reports the same
	 * key.
	 */
	public final void handleTouch() {
		showTouchIcons = false;
		if(!isMenuOpen() && hunt.state == 2) {
			showTouchIcons = true;
		}
		if(ScreenLayout.keysPressed(2048)) {
			boolean pressed = false;
			if(hunt.state != 2 || isMenuOpen()) {
				if(isMenuOpen() && hunt.state == 2) {
					currentPanel.onPointerPressed(BaseScreen.pointerY);
				}
				// Below the menu-bar line, the left quarter of the screen sends -6 and the right
				// quarter -7.
				if(BaseScreen.pointerY > BaseScreen.cPointerMenuBarY) {
					if(BaseScreen.pointerX < BaseScreen.displayWidth >> 2) {
						pressed = true;
						keyCode = -6;
					} else if(BaseScreen.pointerX > BaseScreen.displayWidth - (BaseScreen.displayWidth >> 2)) {
						pressed = true;
						keyCode = -7;
					}
				}
			}
			if(hunt.state == 2 && !isMenuOpen()) {
				// The first matching rectangle in index order wins, covering left through
				// btnScope.
				for(int i = 0; i <= btnScope; ++i) {
					if(isInRect(touchRects[i])) {
						pressed = true;
						keyCode = touchKeys[i];
						break;
					}
				}
			} else if(GameApp.touchMode) {
				if(isInRect(touchRects[btnReload])) {
					pressed = true;
					keyCode = touchKeys[btnReload];
				} else if(isInRect(touchRects[btnPause])) {
					pressed = true;
					keyCode = touchKeys[btnPause];
				}
			}
			// In states 0 and 3 any touch sends '5', overriding whatever the earlier checks chose.
			if(hunt.state == 0 || hunt.state == 3) {
				pressed = true;
				keyCode = '5';
			}
			if(hunt.state == 4 && !showingMessage || hunt.state == 1) {
				if(GameApp.inLevelSelect) {
					if(!GameApp.touchMode && (hunt.state == 1 || !GameApp.selectionLocked)) {
						for(int i = 0; i < levelRects.length; ++i) {
							if(isInRect(levelRects[i])) {
								// Touching the already selected weapon row confirms it with '5';
								// touching another row only selects it.
								if(GameApp.selectedWeapon == i) {
									pressed = true;
									keyCode = '5';
								} else {
									GameApp.selectedWeapon = i;
								}
							}
						}
					}
				} else {
					pressed = true;
					keyCode = '5';
				}
			}
			if(pressed) {
				BaseScreen.currentScreen.keyPressed(keyCode);
			}
		}
		if(ScreenLayout.keysReleased(2048)) {
			BaseScreen.currentScreen.keyReleased(keyCode);
		}
	}

	/**
	 * Kills add to the run tallies. In menu state 0 the score grows by the type's points times
	 * hunt.multiplier: 150 points at multiplier 2 add 300 and label the slot "+150 X2".
	 */
	public final void onTargetHit(int slot, boolean killed) {
		int targetType = hunt.targetTypes[slot];
		if(killed) {
			hitCount++;
			killCounts[targetType]++;
		}
		if(MainMenu.menuState == 0) {
			short points = targetPoints[targetType];
			int multiplier = hunt.multiplier;
			score += points * multiplier;
			if(multiplier > 1) {
				hitLabels[slot] = "+" + points + " X" + multiplier;
			} else {
				hitLabels[slot] = "+" + points;
			}
			hitScale[slot] = 65536;
		}
		updateScoreText();
	}

	public final void showTimeUp() {
		infoBox.clearText();
		infoBox.formatText(bodyFont, "" + MultiLingual.get(103) + "");
		infoBox.layout();
		layoutHud();
	}

	public final void showEmptySummary() {
		infoBox.clearText();
		infoBox.layout();
		layoutHud();
	}

	public final void endLevelEarly() {
		hunt.setState(3);
	}

	/**
	 * Converts the normalised aim to pixels with a 16.16 multiply by the screen size: aim 0.5 on a
	 * 240-wide screen gives x 120. It marks the weapon as recoiling so updateAim widens the
	 * wobble, then passes the point to hunt.shootAt.
	 */
	private void applyCameraTarget() {
		int x = (((aimPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
				? -(int)((long)-aimPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
				: (int)((long)aimPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)) < 0
				? -(-(((aimPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
				? -(int)((long)-aimPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
				: (int)((long)aimPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)) >> 16)
				: (((aimPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
				? -(int)((long)-aimPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
				: (int)((long)aimPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)) >> 16;
		int y = (((aimPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
				? -(int)((long)-aimPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
				: (int)((long)aimPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)) < 0
				? -(-(((aimPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
				? -(int)((long)-aimPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
				: (int)((long)aimPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)) >> 16)
				: (((aimPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
				? -(int)((long)-aimPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
				: (int)((long)aimPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)) >> 16;
		recoiling = true;
		hunt.shootAt(x, y);
	}

	/**
	 * Tests bands from near (0) to far (2) and stops at the first band with any hit. Within a band
	 * scenery is tested first; a target replaces that result only when no scenery hit was found or
	 * the target was box-tested (pendingHit). Returns touchHit.
	 */
	public final int hitTest(int x, int y) {
		touchHit = -1;
		touchIndex = -1;
		for(int band = 0; band < 3; ++band) {
			if(hitScenery(x, y, band)) {
				touchHit = 1;
				touchIndex = band;
			}
			if(hitTargetAt(x, y, band) && (pendingHit || touchHit == -1)) {
				pendingHit = false;
				touchHit = 0;
				touchIndex = band;
			}
			if(touchIndex != -1) {
				break;
			}
		}
		return touchHit;
	}

	/**
	 * Uses the same placement as paintScenery: the frame is centred on the projected x with its
	 * bottom 4 px below the projected y. Inside the frame rectangle, the pixel is mapped to atlas
	 * coordinates and looked up in the cell mask. Any exception, such as a missing mask or
	 * sequence, counts as a miss.
	 */
	public final boolean hitScenery(int x, int y, int band) {
		try {
			ImageSequence frames = sceneryFor(band);
			if(slotData[band] == null) {
				return false;
			}
			for(int i = 0; i < slotData[band].length; ++i) {
				int[] pos = slotData[band][i];
				projectPoint(targetScreen, pos);
				int frame = frameIndices[GameApp.stage][band][i];
				int left = targetScreen[0] - (frames.getRectWidth(frame) >> 1);
				int top = targetScreen[1] - frames.getRectHeight(frame) + 4;
				if(x >= left && x < left + frames.getRectWidth(frame) && y >= top && y < top + frames.getRectHeight(frame)) {
					int localX = x - left;
					int localY = y - top;
					// Mask cells are numbered in rows of ceil(imageWidth / cellSize); with a
					// 100-wide image and 8-px cells that is 13 per row, so atlas pixel (20, 17)
					// maps to cell (2, 2) and bit 2 + 2 * 13 = 28.
					int cellX = (frames.getClipRectX(frame) + localX) / maskCellSize;
					int cellY = (frames.getClipRectY(frame) + localY) / maskCellSize;
					int imageWidth;
					int cellsPerRow = (imageWidth = frames.getImage(frame).getWidth()) / maskCellSize;
					int extraCell = imageWidth % maskCellSize == 0 ? 0 : 1;
					if(hitMask.isBitSet(cellX + cellY * (cellsPerRow + extraCell))) {
						touchHit = 1;
						hitTarget = i;
						touchIndex = band;
						sceneryX = pos[0];
						return true;
					}
				}
			}
			return false;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Walks drawOrder backwards so the target painted last (on top) is tested first, considering
	 * only targets in the given band. Bounds are exclusive. Types 5, 7 and 8 hit on the bounding
	 * box alone; others need a skeleton part hit, with the antler part masked out.
	 */
	public final boolean hitTargetAt(int screenX, int screenY, int band) {
		for(int i = 0; i < hunt.count; ++i) {
			int slot = drawOrder[hunt.count - i - 1];
			if(pickDepthBand(hunt.animalPos[slot]) == band) {
				projectPoint(tmpTargetPos, hunt.animalPos[slot]);
				int width = targets[slot].maxX - targets[slot].minX;
				int height = targets[slot].maxY - targets[slot].minY;
				int targetType = hunt.targetTypes[slot];
				int left = tmpTargetPos[0] + targets[slot].minX;
				int top = tmpTargetPos[1] + targets[slot].minY;
				int clip;
				if((clip = hunt.clipHeights[slot]) > 0) {
					// clipHeights trims hidden = clip * height, half from the top and half from
					// the bottom, matching paintTargets: height 40 with clip 0.5 leaves a 20-px
					// box starting 10 px lower.
					int hidden = ((clip ^ height) & 0x8000000) != 0 ? -(int)((long)-clip * height >> 16)
							: (int)((long)clip * height >> 16);
					top += hidden >> 1;
					height -= hidden;
				}
				int partMask = -1;
				int ignoredPart;
				if((ignoredPart = HuntState.antlersAnim[hunt.targetTypes[slot]]) != -1) {
					// Clears only the antler part's bit, so hits on that part are ignored.
					partMask = ~0 & ~(1 << ignoredPart);
				}
				if(screenX > left && screenX < left + width && screenY > top && screenY < top + height) {
					if(targetType == 5 || targetType == 7 || targetType == 8) {
						hitTarget = slot;
						touchIndex = band;
						pendingHit = true;
						return true;
					}
					int localX = screenX - tmpTargetPos[0];
					int localY = screenY - tmpTargetPos[1];
					int part;
					if((part = targets[slot].hitTest(localX, localY, partMask)) != -1) {
						// A front-right-leg hit is retested with hitTestScaled; if that also
						// matches, hitPart becomes 999.
						if(part == HuntState.frontRightLegAnim[hunt.targetTypes[slot]]) {
							if(targets[slot].hitTestScaled(localX, localY, part, 1, 2, 0, 0) != -1) {
								hitPart = 999;
							} else {
								hitPart = part;
							}
						} else {
							hitPart = part;
						}
						hitTarget = slot;
						touchIndex = band;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Draws the blinking hint line at bottomY unless panel 1 or 2 is showing.
	 */
	private void paintHint(Graphics g, boolean visible) {
		BitmapFont font = ScreenStack.fontSmall;
		if(panelState != 2 && panelState != 1 && visible) {
			drawCentered(g, font, "" + MultiLingual.get(79) + "", bottomY);
		}
	}

	/**
	 * Counts the hint time down only during play; leaving state 2 zeroes it. On expiry the shake
	 * restarts from the first offset and the info box is cleared.
	 */
	public static final void updateMessageTimer() {
		if(hunt.state == 2) {
			if(messageTimer > 0) {
				messageTimer -= Application.fp_deltatime;
				if(messageTimer <= 0) {
					shakeIndex = 0;
					infoBox.clearText();
					return;
				}
			}
		} else {
			messageTimer = 0;
		}
	}

	/**
	 * Centres the text horizontally: (screenWidth - textWidth) >> 1, so a 100-px text on a 240-px
	 * screen starts at 70.
	 */
	public static final void drawCentered(Graphics g, BitmapFont font, String text, int y) {
		short textWidth = font.getTextWidth(text);
		font.drawText(g, text, screenWidth - textWidth >> 1, y, clipRect);
	}

	/**
	 * Clears both tip strings; the state argument is ignored.
	 */
	public static final void clearTips(int state) {
		tipText = null;
		hintText = null;
	}

	/**
	 * Shows the clock as M:SS with two-digit seconds; at 10000 ms or less it appears only on the
	 * blinkOn half-period. 65432 ms gives 65 s, shown as "1:05"; a negative clock draws nothing.
	 */
	public final void paintTimer(Graphics g) {
		if(timeLeft < 0) {
			return;
		}
		if(timeLeft > 10000 || blinkOn) {
			StringBuffer sb = new StringBuffer("");
			int totalSecs;
			int secs = (totalSecs = timeLeft / 1000) % 60;
			int mins = totalSecs / 60;
			sb.append(mins + ":");
			if(secs < 10) {
				sb.append("0" + secs);
			} else {
				sb.append(secs);
			}
			ScreenStack.fontSmall.drawText(g, "" + sb, timeX, timeY, clipRect);
		}
	}

	public final void clearScoreText() {
		scoreText = null;
		for(int i = 0; i < slotCount; ++i) {
			slotTexts[i] = null;
		}
	}

	/**
	 * Builds the right-aligned score label (4 scaled px from the right edge) in menu state 0, and
	 * the kill counts for each slot that has a kill type.
	 */
	public final void updateScoreText() {
		if(MainMenu.menuState == 0) {
			scoreText = "" + MultiLingual.get(124) + " " + score;
			scoreX = screenWidth - (bodyFont.getTextWidth(scoreText) + toScreenX(4));
		} else {
			scoreText = null;
		}
		for(int i = 0; i < slotCount; ++i) {
			int killType;
			if((killType = killTypeFor(i)) != 10) {
				slotTexts[i] = "" + killCounts[killType];
				slotTextWidths[i] = bodyFont.getTextWidth(slotTexts[i]) + toScreenX(4);
			} else {
				slotTexts[i] = null;
			}
		}
	}

	/**
	 * Outside menu state 0 returns 10, which updateScoreText treats as a slot without a kill type.
	 */
	public final int killTypeFor(int slot) {
		if(MainMenu.menuState == 0) {
			return killTypes[slot][levelIndex];
		}
		return 10;
	}

	/**
	 * Draws the score label 15 design pixels from the top; nothing is drawn when no label exists.
	 */
	public final void paintScore(Graphics g) {
		int y = toScreenY(15);
		if(scoreText != null) {
			bodyFont.drawText(g, scoreText, scoreX, y, clipRect);
		}
	}

	// shell sort of keys, optionally tie-broken by secondKeys, carrying indices along
	public static final void sortIndices(int[] keys, int[] secondKeys, boolean ascending, int[] indices) {
		// Gaps halve from half the length: 15 keys use gaps 7, 3 and 1, and the final gap of 1
		// finishes with a plain insertion sort.
		for(int gap = keys.length / 2; gap > 0; gap /= 2) {
			for(int start = 0; start < gap; ++start) {
				insertionPass(keys, secondKeys, gap, start, ascending, indices);
			}
		}
	}

	/**
	 * Insertion sort over every gap-th element from start, moving each element back until its pair
	 * is in order; keys, indices and secondKeys are swapped together so they stay aligned.
	 * secondKeys decides only between equal keys.
	 */
	private static void insertionPass(int[] keys, int[] secondKeys, int gap, int start, boolean ascending, int[] indices) {
		for(int i = start + gap; i < keys.length; i += gap) {
			for(int j = i; j >= gap; j -= gap) {
				int prev = j - gap;
				if((ascending || keys[j] <= keys[prev]) && (!ascending || keys[j] >= keys[prev])
						&& (ascending || secondKeys == null || keys[j] != keys[prev] || secondKeys[j] <= secondKeys[prev])
						&& (!ascending || secondKeys == null || keys[j] != keys[prev] || secondKeys[j] >= secondKeys[prev])) {
					break;
				}
				int swap = keys[j];
				keys[j] = keys[prev];
				keys[prev] = swap;
				if(indices != null) {
					int tmp = indices[j];
					indices[j] = indices[prev];
					indices[prev] = tmp;
				}
				if(secondKeys != null) {
					int tmp = secondKeys[j];
					secondKeys[j] = secondKeys[prev];
					secondKeys[prev] = tmp;
				}
			}
		}
	}

	/**
	 * Sorts slots by projected depth so paintTargets draws smaller depth values first and larger
	 * ones on top.
	 */
	public final void sortDrawOrder() {
		for(int slot = 0; slot < hunt.count; ++slot) {
			projectPoint(tmpTargetPos, hunt.animalPos[slot]);
			depthKeys[slot] = tmpTargetPos[2];
			drawOrder[slot] = slot;
		}
		// The keys cover all 15 slots, not just hunt.count. Slots past the count get the highest
		// key and sort after the live ones.
		for(int slot = hunt.count; slot < depthKeys.length; ++slot) {
			depthKeys[slot] = Integer.MAX_VALUE;
			drawOrder[slot] = slot;
		}
		sortIndices(depthKeys, null, true, drawOrder);
	}

	/**
	 * Draws the living targets of one band in depth order at their projected points. A slot with
	 * clipHeights set is clipped to the middle band of its bounds, and the full clip is restored
	 * after that slot.
	 */
	public final void paintTargets(Graphics g, int band) {
		for(int i = 0; i < hunt.count; ++i) {
			int slot = drawOrder[i];
			if(!hunt.isDead(slot) && pickDepthBand(hunt.animalPos[slot]) == band) {
				tmpPos[0] = hunt.animalPos[slot][0];
				tmpPos[1] = hunt.animalPos[slot][1];
				tmpPos[2] = hunt.animalPos[slot][2];
				projectPoint(tmpTargetPos, tmpPos);
				int x = tmpTargetPos[0];
				int y = tmpTargetPos[1];
				int clip;
				if((clip = hunt.clipHeights[slot]) > 0) {
					int top = y + targets[slot].minY;
					int height = targets[slot].maxY - targets[slot].minY;
					int hidden = ((clip ^ height) & 0x8000000) != 0 ? -(int)((long)-clip * height >> 16)
							: (int)((long)clip * height >> 16);
					y += hidden >> 1;
					g.setClip(0, top + (hidden >> 1), BaseScreen.displayWidth, height - hidden);
				}
				targets[slot].paint(g, x, y, false);
				if(clip > 0) {
					g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
				}
			}
		}
	}

	/**
	 * Draws the back layers. The horizon strip scrolls with scrollOffset and is clamped so its top
	 * never drops below the screen top. The background pans with cameraPanX across its extra
	 * width. The ground is drawn last through paintGround, all shifted vertically by the tilt.
	 */
	public final void paintBackground(Graphics g) {
		scrollOffset += scrollSpeeds[tier];
		// The offset wraps after 2 * width - 1 pixels because the strip is placed at x / 2,
		// half-pixel steps in doubled coordinates.
		if(scrollOffset > ((bgLayers[0].getRectWidth(0) << 1) - 1 < 0 ? -(-((bgLayers[0].getRectWidth(0) << 1) - 1) << 16) : (bgLayers[0].getRectWidth(0) << 1) - 1 << 16)) {
			scrollOffset = 0;
		}
		int x = -scrollOffset < 0 ? -(-(-scrollOffset) >> 16) : -scrollOffset >> 16;
		int tilt;
		int shift = FixedPoint.linearInterpolate(tilt = 65536 - horizonShift(), 0, cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) < 0
				? -(-FixedPoint.linearInterpolate(tilt, 0, cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)
				: FixedPoint.linearInterpolate(tilt, 0, cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16;
		short groundHeight = bgLayers[2].getRectHeight(0);
		int horizonY;
		// horizonY is clamped to 0 or less, so the horizon image never leaves a gap above it.
		if((horizonY = screenHeight - (groundHeight + toScreenY(horizonOffsets[tier]) + bgLayers[0].getRectHeight(0)) + shift) > 0) {
			horizonY = 0;
		}
		for(; x < BaseScreen.displayWidth << 1; x += (bgLayers[0].getRectWidth(0) << 1) - 1) {
			bgLayers[0].drawImage(g, 0, x / 2, horizonY);
		}
		int pan;
		for(int bx = (pan = -FixedPoint.linearInterpolate(cameraPanX, 0,
				bgLayers[1].getRectWidth(0) - BaseScreen.displayWidth < 0 ? -(-(bgLayers[1].getRectWidth(0) - BaseScreen.displayWidth) << 16)
				: bgLayers[1].getRectWidth(0) - BaseScreen.displayWidth << 16)) < 0 ? -(-pan >> 16) : pan >> 16; bx < bgLayers[1].getRectWidth(0); bx += bgLayers[1].getRectWidth(0)) {
			bgLayers[1].drawImage(g, 0, bx, screenHeight - (groundHeight + bgLayers[1].getRectHeight(0)) + shift);
		}
		paintGround(g, bgLayers[2], screenHeight - groundHeight + shift);
	}

	/**
	 * Projects the band boundaries at depths 150.0, 80.0, 40.0, 16.0 and 10.0 to find each band's
	 * screen height from the ground top down. The last band takes whatever height is left, so the
	 * five heights always sum to totalHeight.
	 */
	private void computeBands(int top, int totalHeight) {
		int prevY = top;
		bandDistances[0] = 9830400;
		bandDistances[1] = depthBands[2];
		bandDistances[2] = depthBands[1];
		bandDistances[3] = depthBands[0];
		bandDistances[4] = 655360;
		bandDistances[5] = 655360;
		int remaining = totalHeight;
		for(int i = 1; i < bandDistances.length; ++i) {
			bandPoint[0] = 0;
			bandPoint[1] = bandDistances[i];
			bandPoint[2] = 0;
			projectPoint(projectedPoint, bandPoint);
			bandHeights[i - 1] = projectedPoint[1] - prevY;
			remaining -= bandHeights[i - 1];
			prevY = projectedPoint[1];
		}
		bandHeights[4] = remaining;
	}

	/**
	 * For a row inside a band, interpolates the depth between the band's two boundaries by row /
	 * bandHeight, and returns the projected screen x of the left ground edge at that depth; row 0
	 * uses the band's starting depth.
	 */
	private int bandScreenX(int band, int row) {
		int depth;
		int halfWidth = projectDepth(depth = FixedPoint.linearInterpolate((int)(((long)(row < 0 ? -(-row << 16) : row << 16) << 16)
				/ (bandHeights[band] < 0 ? -(-bandHeights[band] << 16) : bandHeights[band] << 16)), bandDistances[band], bandDistances[band + 1])) >> 1;
		edgePoint[0] = -halfWidth;
		edgePoint[1] = depth;
		edgePoint[2] = 0;
		projectPoint(projectedPoint, edgePoint);
		return projectedPoint[0];
	}

	/**
	 * Draws the ground in 4-px strips, each tiled across the screen from its own left edge, so the
	 * stripes widen toward the viewer. The image is always drawn at top and clipped to the strip,
	 * and tiles fully off the left edge are skipped.
	 */
	public final void paintGround(Graphics g, ImageSequence ground, int top) {
		int rowY = top;
		for(int band = 0; band < bandHeights.length; ++band) {
			for(int row = 0; row < bandHeights[band]; row += 4) {
				int x = bandScreenX(band, row);
				int[] clip = { 0, rowY, BaseScreen.displayWidth, 4 };
				for(; x < screenWidth; x += ground.getRectWidth(0)) {
					if(x > -ground.getRectWidth(0)) {
						ground.drawImageClipped(g, 0, x, top, clip);
					}
				}
				rowY += 4;
			}
		}
		g.setClip(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
	}

	/**
	 * Band 0 (near) uses layer 5, band 1 layer 4 and band 2 (far) layer 3; other values give null.
	 */
	private ImageSequence sceneryFor(int band) {
		switch(band) {
		case 0:
			return bgLayers[5];
		case 1:
			return bgLayers[4];
		case 2:
			return bgLayers[3];
		default:
			return null;
		}
	}

	/**
	 * In tier 0 only, frame 1 in bands 1 and 2 is hidden; paintScenery applies this only when
	 * viewMode is 2.
	 */
	private boolean isHiddenScenery(int band, int frame) {
		if(tier != 0) {
			return false;
		}
		if(band == 2 && frame == 1) {
			return true;
		}
		if(band == 1 && (frame == 1 || frame == 1)) {
			return true;
		}
		return false;
	}

	/**
	 * True when the tier and band have an overlay list containing this frame.
	 */
	private boolean hasExtraFrame(int band, int frame) {
		if(extraFrames[tier] == null) {
			return false;
		}
		if(extraFrames[tier][band] == null) {
			return false;
		}
		int[] frames = extraFrames[tier][band];
		for(int i = 0; i < frames.length; ++i) {
			if(frames[i] == frame) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws a band's scenery items centred on their projected x with the bottom 4 px below the
	 * projected y. In tier 2, listed frames also get overlays placed from the frame's left and top
	 * by half of (scaled offset minus overlay size). Any exception ends the pass for that band.
	 */
	private void paintScenery(Graphics g, int band) {
		try {
			if(slotData[band] == null) {
				return;
			}
			for(int idx = 0; idx < slotData[band].length; ++idx) {
				int[] pos = slotData[band][idx];
				projectPoint(targetScreen, pos);
				int frame = frameIndices[GameApp.stage][band][idx];
				ImageSequence frames = sceneryFor(band);
				if(viewMode != 2 || !isHiddenScenery(band, frame)) {
					frames.drawImage(g, frame, targetScreen[0] - (frames.getRectWidth(frame) >> 1), targetScreen[1] - frames.getRectHeight(frame) + 4);
					if(tier == 2 && hasExtraFrame(band, frame)) {
						int[][] offsets = extraFrameOffsets[tier][band][frame];
						int extraId = extraFrameIds[tier][band];
						for(int i = 0; i < offsets.length; ++i) {
							frames.drawImage(g, extraId, targetScreen[0] - (frames.getRectWidth(frame) >> 1) + (toScreenX(offsets[i][0]) - frames.getRectWidth(extraId) >> 1),
									targetScreen[1] - frames.getRectHeight(frame) + (toScreenY(offsets[i][1]) - frames.getRectHeight(extraId) >> 1));
						}
					}
				}
			}
			return;
		} catch(Exception e) {
			return;
		}
	}

	/**
	 * Moves the view like a drifting scope. Direction keys accelerate camVel up to a
	 * weapon-dependent top speed, and position integrates velocity. Position is clamped to 0..1
	 * for pan and 0..horizonMax for tilt. Friction of four steps per frame applies only when no
	 * direction key is down, and velocity into a limit is zeroed.
	 */
	public final void updateCamera() {
		// Top speed and acceleration are fixed factors times the weapon's driftX and driftY,
		// divided by 100 (6553600 is 100.0 in 16.16).
		int maxSpeed = (int)(((long)(((0x9999
				^ (HuntState.driftX[GameApp.selectedWeapon] < 0 ? -(-HuntState.driftX[GameApp.selectedWeapon] << 16) : HuntState.driftX[GameApp.selectedWeapon] << 16)) & 0x8000000) != 0
				? -(int)(-39321L * (HuntState.driftX[GameApp.selectedWeapon] < 0 ? -(-HuntState.driftX[GameApp.selectedWeapon] << 16) : HuntState.driftX[GameApp.selectedWeapon] << 16) >> 16)
				: (int)(39321L * (HuntState.driftX[GameApp.selectedWeapon] < 0 ? -(-HuntState.driftX[GameApp.selectedWeapon] << 16) : HuntState.driftX[GameApp.selectedWeapon] << 16) >> 16))
				<< 16) / 6553600L);
		int accel = (int)(((long)(((0x21999
				^ (HuntState.driftY[GameApp.selectedWeapon] < 0 ? -(-HuntState.driftY[GameApp.selectedWeapon] << 16) : HuntState.driftY[GameApp.selectedWeapon] << 16)) & 0x8000000) != 0
				? -(int)(-137625L * (HuntState.driftY[GameApp.selectedWeapon] < 0 ? -(-HuntState.driftY[GameApp.selectedWeapon] << 16) : HuntState.driftY[GameApp.selectedWeapon] << 16) >> 16)
				: (int)(137625L * (HuntState.driftY[GameApp.selectedWeapon] < 0 ? -(-HuntState.driftY[GameApp.selectedWeapon] << 16) : HuntState.driftY[GameApp.selectedWeapon] << 16) >> 16))
				<< 16) / 6553600L);
		int step = ((accel ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int)((long)-accel * Application.fp_deltatime >> 16)
				: (int)((long)accel * Application.fp_deltatime >> 16);
		int friction = step << 2;
		if(ScreenLayout.keysDown(495)) {
			idleTime += Application.fp_deltatime;
		} else {
			idleTime = 0;
		}
		// fine aiming right after a key goes down while nearly still
		if(ScreenLayout.keysDown(495) && idleTime < idleThreshold && (camVel[0] < 0 ? -camVel[0] : camVel[0]) < stillSpeed
				&& (camVel[1] < 0 ? -camVel[1] : camVel[1]) < stillSpeed) {
			step >>= 3;
		}
		// Key mask 162 lowers and 324 raises the pan velocity; 97 and 392 do the same for tilt.
		// Each is clamped to plus or minus maxSpeed.
		if(ScreenLayout.keysDown(162)) {
			camVel[0] = -maxSpeed > camVel[0] - step ? -maxSpeed : camVel[0] - step;
		} else if(ScreenLayout.keysDown(324)) {
			camVel[0] = maxSpeed < camVel[0] + step ? maxSpeed : camVel[0] + step;
		}
		if(ScreenLayout.keysDown(97)) {
			camVel[1] = -maxSpeed > camVel[1] - step ? -maxSpeed : camVel[1] - step;
		} else if(ScreenLayout.keysDown(392)) {
			camVel[1] = maxSpeed < camVel[1] + step ? maxSpeed : camVel[1] + step;
		}
		camPosXY[0] = camPosXY[0] + (((camVel[0] ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int)((long)-camVel[0] * Application.fp_deltatime >> 16)
				: (int)((long)camVel[0] * Application.fp_deltatime >> 16));
		camPosXY[1] = camPosXY[1] + (((camVel[1] ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int)((long)-camVel[1] * Application.fp_deltatime >> 16)
				: (int)((long)camVel[1] * Application.fp_deltatime >> 16));
		camPosXY[0] = camPosXY[0] < 0 ? 0 : camPosXY[0] > 65536 ? 65536 : camPosXY[0];
		camPosXY[1] = camPosXY[1] < 0 ? 0 : camPosXY[1] > horizonMax ? horizonMax : camPosXY[1];
		if(!ScreenLayout.keysDown(495)) {
			if(camVel[0] > 0) {
				// Friction stops at zero instead of reversing: velocity 0.05 with friction 0.02
				// goes 0.03, 0.01, then 0.
				camVel[0] = 0 > camVel[0] - friction ? 0 : camVel[0] - friction;
			} else if(camVel[0] < 0) {
				camVel[0] = 0 < camVel[0] + friction ? 0 : camVel[0] + friction;
			}
			if(camVel[1] > 0) {
				camVel[1] = 0 > camVel[1] - friction ? 0 : camVel[1] - friction;
			} else if(camVel[1] < 0) {
				camVel[1] = 0 < camVel[1] + friction ? 0 : camVel[1] + friction;
			}
		}
		if(camPosXY[0] <= 0 && camVel[0] < 0) {
			camVel[0] = 0;
		} else if(camPosXY[0] >= 65536 && camVel[0] > 0) {
			camVel[0] = 0;
		}
		if(camPosXY[1] == 0 && camVel[1] < 0) {
			camVel[1] = 0;
		} else if(camPosXY[1] >= horizonMax && camVel[1] > 0) {
			camVel[1] = 0;
		}
		// View mode 1 keeps the projected scene centred, while the crosshair still follows
		// camPosXY.
		if(viewMode == 1) {
			cameraPanX = 32768;
		} else {
			cameraPanX = camPosXY[0];
		}
		cameraTiltY = camPosXY[1];
		swayPhase += Application.fp_deltatime;
		swayPhase &= 0x3ffff;
		updateAim();
		// Only horizontal movement, or a horizontal speed above 16 (in 16.16), marks the camera
		// for rebuild, since setCamera uses only the pan.
		if(ScreenLayout.keysDown(162) || ScreenLayout.keysDown(324) || (camVel[0] < 0 ? -camVel[0] : camVel[0]) > 16) {
			cameraDirty = true;
		}
	}

	/**
	 * Sets aimPos to the camera position plus a wobble whose size is the crosshair's fraction of
	 * the screen times aimZoom. aimZoom eases toward the weapon's aim spread, or its recoil spread
	 * just after a shot, and recoil ends when it arrives. A 24-px crosshair on a 240-px screen
	 * with aimZoom 0.5 gives a wobble of up to 0.05 of the width.
	 */
	private void updateAim() {
		int baseX = camPosXY[0];
		int baseY = camPosXY[1];
		int scaleX = (crosshairSprite.getRectWidth(0) < 0 ? -(-crosshairSprite.getRectWidth(0) << 16) : crosshairSprite.getRectWidth(0) << 16) / screenWidth;
		int scaleY = (crosshairSprite.getRectHeight(0) < 0 ? -(-crosshairSprite.getRectHeight(0) << 16) : crosshairSprite.getRectHeight(0) << 16) / screenHeight;
		int spreadX = ((scaleX ^ aimZoom) & 0x8000000) != 0 ? -(int)((long)-scaleX * aimZoom >> 16) : (int)((long)scaleX * aimZoom >> 16);
		int spreadY = ((scaleY ^ aimZoom) & 0x8000000) != 0 ? -(int)((long)-scaleY * aimZoom >> 16) : (int)((long)scaleY * aimZoom >> 16);
		aimTarget = recoiling ? hunt.recoilSpread(GameApp.selectedWeapon) : hunt.aimSpread(GameApp.selectedWeapon);
		int rate = 65536;
		// Moves by the frame delta (rate 1.0) and snaps to the target when it would overshoot.
		if(aimZoom < aimTarget) {
			aimZoom += ((rate ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int)((long)-rate * Application.fp_deltatime >> 16)
					: (int)((long)rate * Application.fp_deltatime >> 16);
			if(aimZoom > aimTarget) {
				aimZoom = aimTarget;
			}
		} else if(aimZoom > aimTarget) {
			aimZoom -= ((rate ^ Application.fp_deltatime) & 0x8000000) != 0 ? -(int)((long)-rate * Application.fp_deltatime >> 16)
					: (int)((long)rate * Application.fp_deltatime >> 16);
			if(aimZoom < aimTarget) {
				aimZoom = aimTarget;
			}
		}
		if(recoiling && aimZoom == aimTarget) {
			recoiling = false;
		}
		// Different frequencies on the two axes keep the wobble from tracing a simple line; with
		// cheats on both are 0, so the sine arguments never change.
		int freqX = 126;
		int freqY = 109;
		if(BaseScreen.cheatsEnabled) {
			freqY = 0;
			freqX = 0;
		}
		int wobbleX = ((spreadX ^ FixedPoint.sinLut(aimPhase * freqX & 0xffffff)) & 0x8000000) != 0 ? -(int)((long)-spreadX * FixedPoint.sinLut(aimPhase * freqX & 0xffffff) >> 16)
				: (int)((long)spreadX * FixedPoint.sinLut(aimPhase * freqX & 0xffffff) >> 16);
		int wobbleY = ((spreadY ^ FixedPoint.sinLut((aimPhase * freqY & 0xffffff) + 4194304)) & 0x8000000) != 0
				? -(int)((long)-spreadY * FixedPoint.sinLut((aimPhase * freqY & 0xffffff) + 4194304) >> 16)
				: (int)((long)spreadY * FixedPoint.sinLut((aimPhase * freqY & 0xffffff) + 4194304) >> 16);
		aimPhase += Application.fp_deltatime;
		aimPos[0] = baseX + wobbleX;
		aimPos[1] = baseY + wobbleY;
	}

	/**
	 * Draws the crosshair centred on the aim pixel, then the weapon below it. The weapon frame and
	 * offset come from reload progress, a recoil kick comes from the recoil time, and an idle sway
	 * of 0 to 6 px applies otherwise. Past horizonMid the tilt sinks the weapon by up to
	 * parallaxPx.
	 */
	private void paintCrosshair(Graphics g) {
		int aimX = ((aimPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
				? -(int)((long)-aimPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
				: (int)((long)aimPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16);
		int aimY = ((aimPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
				? -(int)((long)-aimPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
				: (int)((long)aimPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16);
		int weaponFrame = 0;
		boolean idle = true;
		crosshairSprite.drawImage(g, 0, (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - (crosshairSprite.getRectWidth(0) >> 1),
				(aimY < 0 ? -(-aimY >> 16) : aimY >> 16) - (crosshairSprite.getRectHeight(0) >> 1));
		int reloadShift = 0;
		if(!hunt.isReady()) {
			int progress = hunt.reloadProgress();
			// A one-frame weapon shows reloading by shifting 10 px, then 5 px, in the two halves
			// of the progress; multi-frame sprites switch frames instead.
			if(weaponSprite.numFrames == 1) {
				weaponFrame = 0;
				if(progress < 32768) {
					reloadShift = 10;
				} else if(progress < 65536) {
					reloadShift = 5;
				}
			} else if(weaponSprite.numFrames == 2) {
				weaponFrame = 1;
			} else if(progress < 32768) {
				weaponFrame = 1;
			} else if(progress < 65536) {
				weaponFrame = 2;
			}
			idle = false;
		}
		int bob = 0;
		short weaponHeight = weaponSprite.getRectHeight(weaponFrame);
		if(hunt.isRecoiling()) {
			int kick;
			bob = (((kick = FixedPoint.sinLut(hunt.recoilTime() << 7)) ^ weaponHeight) & 0x8000000) != 0 ? -(int)((long)-kick * weaponHeight >> 16)
					: (int)((long)kick * weaponHeight >> 16);
			idle = false;
		}
		if(idle) {
			bob = ((3 ^ 65536 + FixedPoint.sinLut(swayPhase << 6)) & 0x8000000) != 0 ? -(int)(-3L * (65536 + FixedPoint.sinLut(swayPhase << 6)) >> 16)
					: (int)(3L * (65536 + FixedPoint.sinLut(swayPhase << 6)) >> 16);
		}
		// lower the weapon as the view tilts up past the middle
		if(camPosXY[1] > horizonMid) {
			// The tilt past horizonMid becomes a 0..1 fraction, eased through a sine and mapped
			// into 0..1 by adding 1.0 and halving, so the drop reaches the full parallaxPx at
			// horizonMax.
			int range = horizonMax - horizonMid;
			int fraction = (int)(((long)(camPosXY[1] - horizonMid) << 16) / range);
			int lift = FixedPoint.sinLut((fraction << 7) - 4194304 & 0xffffff) + 65536 >> 1;
			bob += parallaxPx * lift < 0 ? -(-(parallaxPx * lift) >> 16) : parallaxPx * lift >> 16;
		}
		cursorOffset = bob;
		// Weapons 0 and 1 put their right edge at the aim point; weapon 2 is centred on it.
		int weaponX = (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - weaponSprite.getRectWidth(0);
		if(GameApp.selectedWeapon == 2) {
			weaponX = (aimX < 0 ? -(-aimX >> 16) : aimX >> 16) - (weaponSprite.getRectWidth(0) >> 1);
		}
		weaponSprite.drawImage(g, weaponFrame, weaponX - reloadShift, screenHeight + bob - weaponHeight + reloadShift);
	}

	/**
	 * Draws the play HUD. In state 2 with no menu it draws the crosshair and the pause icon,
	 * creating the btnScope touch rectangle around the icon at twice its size. Score and hint
	 * lines show in states 2 and 3, the clock always, and then the state's own panel or hint.
	 */
	public final void paintPlay(Graphics g) {
		if(!isMenuOpen()) {
			if(hunt.state == 2) {
				if(showCrosshair) {
					paintCrosshair(g);
				}
				int iconX = timeX;
				int iconY = timeY + ScreenStack.fontSmall.getFontHeight() + 5;
				if(touchRects[btnScope] == null) {
					touchRects[btnScope] = new ClipRect(iconX - (pauseMenuSprite.getRectWidth(0) >> 1), iconY - (pauseMenuSprite.getRectHeight(0) >> 1), pauseMenuSprite.getRectWidth(0) << 1,
							pauseMenuSprite.getRectHeight(0) << 1);
				}
				pauseMenuSprite.drawImage(g, 0, iconX, iconY);
			} else {
				touchRects[btnScope] = null;
			}
		}
		if(hunt.state == 2 || hunt.state == 3) {
			paintScore(g);
			if(messageTimer > 0) {
				paintHintLines(g);
			}
		}
		paintTimer(g);
		switch(hunt.state) {
		case 0:
		case 1:
			GfxUtils.drawCrossHatch(g, 0, hudLayout.clipRect.x0, hudLayout.clipRect.y0 - 16, hudLayout.clipRect.w, hudLayout.clipRect.h + 16);
			hudLayout.paint(g);
			paintHint(g, blinkOn);
			return;
		case 2:
			return;
		case 3:
			hudLayout.paint(g);
			paintHint(g, blinkOn);
			return;
		case 4:
			paintMessageBox(g);
			if(showingMessage) {
				short barY = MainMenu.instance.titleBar.clipRect.y0;
				((ScreenStack)MainMenu.instance).drawButton(g, 0, "" + MultiLingual.get(73) + "", barY, MainMenu.instance.menuButtonHeight, 0, 0);
				((ScreenStack)MainMenu.instance).drawButton(g, 1, "" + MultiLingual.get(74) + "", barY, MainMenu.instance.menuButtonHeight, 0, 1);
				return;
			}
			paintHint(g, blinkOn);
			break;
		default:
			break;
		}
	}

	/**
	 * Targets are drawn before scenery of the same band, so the band's scenery covers them; view
	 * modes other than 0 skip the targets.
	 */
	private void paintTargetsLayer(Graphics g, int band) {
		if(viewMode == 0) {
			paintTargets(g, band);
		}
		paintScenery(g, band);
	}

	/**
	 * Frame paint. It rebuilds the camera if needed, sorts targets and draws background. The bands
	 * go far to near, each as targets then scenery. The foreground tiles across from its pan
	 * offset and rises with the tilt, then the pause panel or the play HUD, then the touch icons.
	 */
	public final void paint(Graphics g) {
		if(!GameApp.applicationPaused) {
			if(GameApp.inLevelSelect) {
				paintLevelSelect(g);
			} else {
				if(cameraDirty) {
					setCamera(0);
					cameraDirty = false;
				}
				sortDrawOrder();
				paintBackground(g);
				if(ImageSequence.clipSet) {
					g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
					ImageSequence.clipSet = false;
				}
				paintTargetsLayer(g, 2);
				paintTargetsLayer(g, 1);
				paintTargetsLayer(g, 0);
				ImageSequence foreground = bgLayers[6];
				int panX = -FixedPoint.linearInterpolate(cameraPanX, 0,
						cameraLimitX - BaseScreen.displayWidth < 0 ? -(-(cameraLimitX - BaseScreen.displayWidth) << 16)
						: cameraLimitX - BaseScreen.displayWidth << 16);
				// The foreground bottom sits at cameraLimitY and moves up by horizonShift() times
				// the vertical travel, the opposite direction from projectPoint's shift.
				int y = cameraLimitY - foreground.getRectHeight(0) - ((((horizonShift() ^ (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16))
						& 0x8000000) != 0
						? -(int)((long)-horizonShift() * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)
						: (int)((long)horizonShift() * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)) < 0
						? -(-(((horizonShift() ^ (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16)) & 0x8000000) != 0
						? -(int)((long)-horizonShift() * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)
						: (int)((long)horizonShift() * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)) >> 16)
						: (((horizonShift() ^ (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16)) & 0x8000000) != 0
						? -(int)((long)-horizonShift() * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)
						: (int)((long)horizonShift() * (cameraLimitY - screenHeight < 0 ? -(-(cameraLimitY - screenHeight) << 16) : cameraLimitY - screenHeight << 16) >> 16)) >> 16);
				int x = panX < 0 ? -(-panX >> 16) : panX >> 16;
				// A do-while draws at least one tile even when the first tile already starts past
				// the screen width.
				do {
					foreground.drawImage(g, 0, x, y);
				} while((x += foreground.getRectWidth(0)) < screenWidth);
				if(panelState == 1) {
					if(ImageSequence.clipSet) {
						g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
						ImageSequence.clipSet = false;
					}
					MainMenu.instance.paintPanel(g, currentPanel, true);
					currentPanel.paint(g);
					paintPauseLabel(g);
				} else {
					paintPlay(g);
				}
				if(ImageSequence.clipSet) {
					g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
					ImageSequence.clipSet = false;
				}
				g.setColor(16711680);
				for(int i = 0; i < GameScreen.touchIcons.numFrames; ++i) {
					if(showTouchIcons) {
						ImageSequence icons = GameScreen.touchIcons;
						icons.drawImage(g, i, touchRects[i].x0 + (touchRects[i].w - icons.getRectWidth(i) >> 1),
								touchRects[i].y0 + (touchRects[i].h - icons.getRectHeight(i) >> 1));
					}
				}
			}
		}
		new StringBuffer().append("Gamescreen paint()game.currentState = ").append(hunt.state);
	}

	/**
	 * Draws the weapon-selection screen: a bordered box, widened when the widest name plus four
	 * borders does not fit, split into thirds for touch. Each unlocked weapon gets an icon and
	 * name, with a frame around the selected one. With border 8, width 156 and a 150-px name, 156
	 * - 32 < 150 so the box becomes 182.
	 */
	private void paintLevelSelect(Graphics g) {
		int titleY = BaseScreen.getScaledY(16);
		g.setColor(0);
		g.fillRect(0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
		int border = BaseScreen.getScaledX(8);
		int boxWidth = BaseScreen.getScaledX(156);
		int boxHeight = BaseScreen.getScaledY(212);
		if(boxWidth - (border << 2) < maxNameWidth) {
			boxWidth = maxNameWidth + (border << 2);
		}
		int boxX = BaseScreen.displayWidth / 2 - boxWidth / 2;
		int boxY = BaseScreen.displayHeight / 2 - boxHeight / 2;
		short barY = MainMenu.instance.titleBar.clipRect.y0;
		if(MainMenu.menuState == 0) {
			g.setColor(13203748);
			g.fillRect(boxX, boxY, boxWidth, boxHeight);
			g.setColor(14157575);
			g.fillRect(boxX + border, boxY + border, boxWidth - (border << 1), boxHeight - (border << 1));
			g.setColor(0);
			g.drawRect(boxX, boxY, boxWidth, boxHeight);
			drawCentered(g, ScreenStack.font, "" + MultiLingual.get(235) + "", titleY);
		}
		int iconY = boxY + BaseScreen.getScaledY(28);
		for(int i = 0; i < 3 - GameApp.lockedSlots; ++i) {
			levelRects[i] = new ClipRect(boxX, boxY + boxHeight / 3 * i, boxWidth, boxHeight / 3);
			gameIcons.drawImage(g, i, BaseScreen.displayWidth / 2 - gameIcons.getRectWidth(i) / 2, iconY);
			drawCentered(g, ScreenStack.fontSmall, "" + HuntState.levelName(i), iconY + gameIcons.getRectHeight(i) + 6);
			if(GameApp.selectedWeapon == i) {
				g.setColor(15658734);
				g.drawRect(BaseScreen.displayWidth / 2 - gameIcons.getRectWidth(i) / 2 - 8, iconY - 4, gameIcons.getRectWidth(i) + 16,
						gameIcons.getRectHeight(i) + 8);
			}
			iconY += BaseScreen.getScaledY(60);
		}
		if(!GameApp.touchMode) {
			drawCentered(g, ScreenStack.fontSmall, "" + MultiLingual.get(80) + "", barY - MainMenu.instance.menuButtonHeight);
		}
	}

	/**
	 * Tiles the bar image across the given width under a clip of the bar's height, then resets the
	 * clip.
	 */
	public static final void paintMenuBar(Graphics g, int x, int y, int width) {
		if(menuBarFrame != null) {
			g.setClip(x, y, width, menuBarFrame.getRectHeight(0));
			ImageSequence.clipSet = true;
			for(int offset = 0; offset < width; offset += menuBarFrame.getRectWidth(0)) {
				menuBarFrame.drawImage(g, 0, x + offset, y);
			}
			if(ImageSequence.clipSet) {
				g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
				ImageSequence.clipSet = false;
			}
		}
	}

	private void paintPauseLabel(Graphics g) {
		short barY = MainMenu.instance.titleBar.clipRect.y0;
		String text = "" + MultiLingual.get(72) + "";
		((ScreenStack)MainMenu.instance).drawButton(g, 0, text, barY, MainMenu.instance.menuButtonHeight, 0, 0);
	}

	/**
	 * Sizes the message box from the screen width minus padding on both sides (and the icon, if
	 * any). Its height is the larger of minDialogHeight and the text height plus half a line;
	 * layout runs again because the height depends on the first layout. Then hunt enters state 4.
	 */
	public static final void showMessage(String text, boolean withChoice) {
		GameScreen.showingMessage = withChoice;
		if(popupIcon != null) {
			messageBox.clipRect.w = (short)(screenWidth - toScreenX(messagePadding) * 2 - popupIcon.getRectWidth(0));
		} else {
			messageBox.clipRect.w = (short)(screenWidth - toScreenX(messagePadding) * 2);
		}
		messageBox.clearText();
		messageBox.formatText(bodyFont, text);
		messageBox.layout();
		messageBox.clipRect.h = (short)(minDialogHeight > messageBox.rectDocument.h + bodyFont.getFontHeight() / 2 ? minDialogHeight : messageBox.rectDocument.h + bodyFont.getFontHeight() / 2);
		messageBox.layout();
		hunt.setState(4);
	}

	/**
	 * Right-aligns the box and slides it in from the right edge as hunt.slideTime grows,
	 * interpolating x by slideTime * 4 - 0.5 between screenWidth and its final x. It is not drawn
	 * while panel 1 or 2 is showing.
	 */
	public static final void paintMessageBox(Graphics g) {
		if(panelState != 1 && panelState != 2) {
			int iconX = toScreenX(messagePadding);
			int targetX = screenWidth - messageBox.clipRect.w;
			int boxY = screenHeight / 4;
			if(popupIcon != null) {
				boxY = (screenHeight - popupIcon.getRectHeight(0)) / 2;
			}
			messageBox.clipRect.x0 = (short)FixedPoint.linearInterpolate(hunt.slideTime * 4 - 32768, screenWidth, targetX);
			messageBox.clipRect.y0 = (short)boxY;
			paintPanel(g, messageBox, 199168, false);
			if(popupIcon != null) {
				short boxHeight = messageBox.clipRect.h;
				short iconHeight = popupIcon.getRectHeight(0);
				popupIcon.drawImage(g, 0, iconX, boxY + (boxHeight - iconHeight) / 2);
			}
			return;
		}
	}

	/**
	 * Opens the panel vertically from its centre: the visible band is clamp(slideTime * 8, 0, 1)
	 * of the box height. At height 100 with slideTime 1/16, a 50-px band is hatched, the text
	 * painted and menu bars drawn just above and below.
	 */
	private static void paintPanel(Graphics g, TextLayout box, int color, boolean unused) {
		if(ImageSequence.clipSet) {
			g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
			ImageSequence.clipSet = false;
		}
		short top = box.clipRect.y0;
		short height = box.clipRect.h;
		int open = hunt.slideTime * 8 < 0 ? 0 : hunt.slideTime * 8 > 65536 ? 65536 : hunt.slideTime * 8;
		int centerY = top + height / 2;
		int openHeight = height * open < 0 ? -(-(height * open) >> 16) : height * open >> 16;
		int openTop = centerY - openHeight / 2;
		GfxUtils.drawCrossHatch(g, 0, 0, openTop, screenWidth, openHeight);
		box.paint(g);
		GfxUtils.setColor(g, 16777148);
		paintMenuBar(g, 0, openTop - menuBarFrame.getRectHeight(0), screenWidth + 32);
		paintMenuBar(g, 0, openTop + openHeight, screenWidth + 32);
	}

	/**
	 * With the pause panel up, input goes to that panel; panelState 3 ignores the pause key.
	 * Otherwise key mask 65536 opens the pause menu in any hunt state except 0, 1, 3 and 4, and
	 * not while paused or selecting a weapon.
	 */
	public final void checkPause() {
		if(panelState == 1) {
			currentPanel.process();
			return;
		}
		if(panelState == 3) {
			return;
		}
		if(hunt.state != 1 && hunt.state != 4 && hunt.state != 3 && hunt.state != 0 && !GameApp.applicationPaused && !GameApp.inLevelSelect
				&& ScreenLayout.keysPressed(65536)) {
			openPauseMenu();
			BaseScreen.resetKeys();
			return;
		}
	}

	/**
	 * Shows two hint lines for 2.0 seconds (131072 in 16.16), counted down by updateMessageTimer.
	 */
	public static final void showHint(String line1, String line2) {
		messageTimer = 131072;
		GameScreen.messageLine1 = line1;
		GameScreen.messageLine2 = line2;
	}

	/**
	 * Draws both hint lines centred in the upper third, offset by the current shake value, and
	 * steps the shake once per frame until it holds at the last, zero, entry.
	 */
	private void paintHintLines(Graphics g) {
		drawCentered(g, ScreenStack.font, messageLine1, BaseScreen.displayHeight / 3 - 16 + shakeOffsets[shakeIndex]);
		drawCentered(g, ScreenStack.font, messageLine2, BaseScreen.displayHeight / 3 + 2 + shakeOffsets[shakeIndex]);
		if(shakeIndex < shakeOffsets.length - 1) {
			shakeIndex++;
		}
	}
}
