/*
 * Runs one hunting round on screen: it loads the arcade tables from two CSV resources, builds each
 * level's backdrop, lane scenery and animal rigs around the shared HuntSim in logic, and then
 * steps and draws the round every frame. update() reads input first, then advances the simulation,
 * clocks, popups and animations; render() sorts animals by projected depth, draws the backdrop,
 * the scenery bands from far to near, the foreground and popups, and ends with either the pause
 * panel or the HUD overlay. Shared static state ties these together: gameState selects play,
 * pause, weapon picker or dialog, and the aim values in aimBase, panX and panY feed both setCamera
 * and projectPoint. The constructor must run before any static helper that reads logic. A round
 * starts with startRound or startLevel, which leads to prepareRound and then loadLevel, and
 * HuntSim reports back through the GameListener callbacks.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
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
 * HuntSim calls back through onPhaseChanged and onAnimalHit, so the text boxes and menus here are
 * rebuilt whenever the simulation changes phase or scores a hit.
 */
public final class GameEngine extends InputScreen implements GameListener
{
	/**
	 * Static so that the static helpers (showMessage, showDialog, drawBox) can reach the
	 * simulation; it stays null until the constructor runs.
	 */
	public static HuntSim logic;
	
	/**
	 * Holds one rig per simulation animal index and is rebuilt by loadLevel once logic.animalCount
	 * is known; reloadAssets and the draw code index it directly, so a level must be loaded first.
	 */
	public BoneLookup []animals = null;
	/**
	 * Per-animal animation rate in 16.16; 65536 plays at normal speed, because update scales
	 * frameBudget by this value before advancing the rig.
	 */
	public int []animalScales = new int[15];
	public int []animalTimers = new int[15];
	/**
	 * Score popup per animal; an empty string means none, and popupTimers starts at 65536 and
	 * counts down by frameBudget in decayPopups.
	 */
	public String []popupTexts = new String[15];
	public int []popupTimers = new int[15];
	/**
	 * 0 until the results text has been followed by the leaderboard; update uses it so the first
	 * confirm press shows the leaderboard and the second leaves the game.
	 */
	public byte bonusShown = 0;
	/**
	 * One bit per cellSize-by-cellSize cell of scenery art, read by hitTestLane; cellSize comes
	 * from the first byte of the mask file.
	 */
	private BitVector hitMask = null;
	private int cellSize = 1;
	
	/**
	 * The foreground strip is treated as four screens wide; render pans across the part that does
	 * not fit on screen.
	 */
	public static int foregroundWidth = GameScreen.screenWidth * 4;
	/**
	 * Vertical aim moves the scene within this taller virtual height; the 80 extra layout units
	 * are the range that projectPoint, drawBackdrop and render shift by.
	 */
	public static int panHeight = GameScreen.screenHeight + toScreenY(80);
	private static final int []horizonHeights = {180, 60, 166};
	/**
	 * Each value is 0.5 in 16.16, added to horizonScroll on every drawBackdrop call, so the
	 * horizon strip drifts without input.
	 */
	private static final int []horizonSpeeds = {FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("0.5"), FixedPoint.stringToFP("0.5")};
	/**
	 * Only biome 1 has a folder; loadBiome maps any non-negative level index to variants 3 to 5,
	 * which biomeForVariant turns into biome 1.
	 */
	public static final String []biomeFolders = {null, "/plains", null};
	public static String deerNearSprite;
	public static String boarNearSprite;
	public static String bearMidSprite;
	public static String cougarMidSprite;
	/**
	 * Sheet base name per [animal type][distance band]; null means the type has no art for that
	 * band, and loadAnimalSprites leaves that sheet slot null.
	 */
	public static final String [][]animalSprites;
	public static final String []animalNames;
	/**
	 * Rig scale per [type][band] in 16.16: 65536 draws at full size and 32768 at half size.
	 */
	public static final int [][]depthScales;
	/**
	 * Depth limits in 16.16 (16.0, 40.0 and 80.0) that split the world into the near, mid and far
	 * bands in pickDistanceBand.
	 */
	public static final int []distances;
	/**
	 * Scenery frame index per [variant][band][piece]; the same index picks the frame in the band's
	 * image sequence and is the slot number used by the cover lookups.
	 */
	private static final int [][][]spawnSlots;
	/**
	 * Horizontal place of each scenery piece on a 640-wide layout, matching spawnSlots entry for
	 * entry; loadBiome turns it into a world x.
	 */
	private static final int [][][]spawnXs;
	/**
	 * World positions of the scenery pieces per band, built by loadBiome; a null band has no
	 * scenery to draw or hit-test.
	 */
	public static int [][][]lanePositions;
	private static int [][][]coverSlots;
	/**
	 * Per [biome][band][slot] list of (x, y) layout points where a cover frame is drawn over a
	 * scenery piece; coverFrames gives that frame per band.
	 */
	private static int [][][][][]hideSpots;
	private static int [][]coverFrames;
	private static ImageSet biomeSprite;
	public static ImageSet gameSprites;
	public static ImageSet menuSprites;
	public static ImageSet practiceSprites;
	public static BitmapFont titleFont;
	public static BitmapFont bodyFont;
	/**
	 * Lazily loaded sheets per [type][band]; deer types 0, 6 and 9 share entries (see
	 * loadDeerSprites), so unloading one unloads the shared sheet.
	 */
	private ImageSet [][]animalSheets = new ImageSet[10][3];
	/**
	 * Slots 0 to 2 hold the horizon, background and ground images, 3 to 5 the far, mid and near
	 * scenery sequences (see getLayer), and 6 the foreground.
	 */
	private static ImageSequence []backdropLayers;
	public static ImageSequence weaponImage;
	public static ImageSequence crosshairImage;
	public static ImageSequence weaponIcons;
	public static ImageSequence pauseMenuIcon;
	public static ImageSequence ammoIcon;
	public static ImageSequence animalIcon;
	public static ImageSequence targetNearIcon;
	public static ImageSequence targetMidIcon;
	public static ImageSequence targetFarIcon;
	public static ImageSequence clayIcon;
	public static ImageSequence clayShotIcon;
	public static ImageSequence baitIcon;
	public static MenuGrid actionMenu;
	public static TextBox messageBox;
	public static TextBox []statsBoxes;
	public static TextBox []listBoxes;
	/**
	 * Weapon bob, recoil and crosshair sway state; selectWeapon zeroes all of it so one gun's
	 * motion does not carry over to the next.
	 */
	private int bobTimer = 0;
	private int weaponOffset = 0;
	private int swayTimer = 0;
	private int swayAmount = 0;
	private int swayTarget = 0;
	private boolean recoiling = false;
	/**
	 * Vertical aim limits in 16.16 screen fractions: the gun starts dipping below horizonMin
	 * (0.5), and aim cannot go lower than groundMax (0.75).
	 */
	private static final int horizonMin;
	private static final int groundMax;
	private static final int skyShift;
	public static ButtonPanel activeScreen;
	public static ButtonPanel pauseScreen;
	public static Button pauseTitleButton;
	public static Button resumeButton;
	public static Button optionsButton;
	public static Button quitButton;
	public static Button replayButton;
	public static Button retryButton;
	public static Button cheatWinButton;
	public static ButtonPanel optionsScreen;
	public static Button optionsTitleButton;
	public static Button backButton;
	public static Button nextOptionButton;
	public static Button prevOptionButton;
	/**
	 * 0 is free play, 1 the pause panel, 2 the weapon picker and 3 a dialog (set when the
	 * simulation reaches phase 4); any non-zero value counts as an overlay.
	 */
	public static int gameState;
	/**
	 * Counts up by frameBudget to a cap of 16384 while an overlay is open; the weapon picker uses
	 * it for the icon slide and ignores navigation until the cap is reached.
	 */
	private static int weaponMenuTimer;
	private static int weaponMenuIndex;
	/**
	 * Set to 16384 when a weapon switch is refused and counted down while drawing, which keeps the
	 * highlight frame round the weapon icon visible.
	 */
	private static int noSwitchFlash;
	/**
	 * True when the dialog asks for a yes/no answer; update and drawOverlay then use the two soft
	 * keys instead of a single confirm.
	 */
	private static boolean confirmPrompt;
	/**
	 * Arcade tables from the CSV file, indexed [slot][level] (or [level] for the single columns);
	 * the type value 10 marks an empty slot everywhere they are read.
	 */
	public static byte []locationIds;
	public static byte [][]killTypes;
	public static short [][]pointsPerKill;
	public static byte [][]dontKillTypes;
	public static short [][]penaltyPoints;
	public static short [][]clipsPerKill;
	public static short []timeSecs;
	public static short []populationTotal;
	public static byte [][]populationTypes;
	public static short [][]populationChances;
	public static short [][]populationMins;
	/**
	 * 0 draws animals and hit-tests scenery; 1 keeps panX at the centre and skips lane building; 2
	 * hides the scenery pieces that isPlainsSafe picks. Modes 1 and 2 also hide replay and retry
	 * and reload the practice sprites.
	 */
	public static int practiceMode;
	/**
	 * Chooses the end-of-round text in onPhaseChanged: update sets 1 when the clock runs out,
	 * forceEnd sets 3, and the cheat button sets 0.
	 */
	public static int endReason;
	/**
	 * blinkOn toggles each time blinkTimer passes blinkPeriod milliseconds; prompts, the low-time
	 * clock and the combo text blink with it.
	 */
	public static int blinkTimer;
	public static int blinkPeriod;
	public static boolean blinkOn;
	public static int screenWidth;
	public static int screenHeight;
	public static ClipRect textAnchor;
	public static int messageMinHeight;
	private static int padding;
	/**
	 * -1 until loadBiome runs; reloadAssets, drawBackdrop and the cover lookups index by it, so
	 * they need a loaded level.
	 */
	public int biomeIndex = -1;
	public static int variant;
	/**
	 * Round clock in milliseconds; update counts it down and ends the round on reaching zero.
	 */
	public static int timeLeftMs;
	public static int arcadeLevel;
	public static int score;
	public static int targetScore;
	public static int killCount;
	public static int []killsPerType;
	public static boolean needsHudRefresh;
	public static int []killCounts;
	/**
	 * Camera matrices rebuilt by setCamera; only the horizontal pan changes them between levels.
	 */
	private static int [][]viewMatrix;
	private static int [][]rotationMatrix;
	public static final int cameraScale;
	private static int cameraIndex;
	private static boolean needsCameraRefresh;
	private static int []cameraAxis;
	private static int []cameraOrigin;
	private static int []cameraPos;
	private static int []cameraTarget;
	public static int []projected;
	/**
	 * Stops the reload sound from being restarted every frame of one reload; showReloadHint
	 * re-arms it.
	 */
	private boolean shootLatch = false;
	public static int []tempPosition;
	/**
	 * Results of the last hitTestScreen call: hitType 0 is an animal and 1 a scenery piece,
	 * hitIndex the animal or piece, hitLevel its band, and hitBone the bone struck (999 for the
	 * special marker).
	 */
	public static int hitType;
	public static int hitIndex;
	public static int hitLevel;
	public static int hitBone;
	/**
	 * Y of the blinking prompt, which sits two weapon-icon heights and one text line above the
	 * bottom edge.
	 */
	public static int promptY;
	/**
	 * 2.0 in 16.16 after showMessage, counted down by frameBudget; the message box is cleared when
	 * it reaches zero.
	 */
	public static int messageTimer;
	public static String tipText;
	public static String tipTitle;
	public static int timerX;
	public static int timerY;
	public String scoreText = null;
	public int scoreX;
	public String []killTexts = new String[3];
	public int []killTextWidths = new int[3];
	/**
	 * Scratch and sorting arrays sized for 15 animals, matching the per-animal arrays above; the
	 * animal count must not exceed 15.
	 */
	private int []tempPos = new int[3];
	public int []drawOrder = new int[15];
	private int []depthKeys = new int[15];
	/**
	 * Horizon scroll in 16.16 pixels, wrapped in drawBackdrop.
	 */
	private static int horizonScroll;
	/**
	 * Five ground bands lie between six depths; computeBands fills their pixel heights and
	 * drawGround walks them from the top.
	 */
	public static int []bandHeights;
	public static int []bandDepths;
	public static int []bandPoint;
	public static int []edgePoint;
	public static int []projectedPoint;
	private static int []lanePos;
	/**
	 * Aim position (aimBase) and speed per axis as 16.16 screen fractions; crosshairPos is aimBase
	 * plus sway, and fireShot reads it, so sway shifts where shots land.
	 */
	private static int []aimBase;
	private static int []aimVelocity;
	private static int holdTime;
	private static int []crosshairPos;
	/**
	 * Pan fractions in 16.16 where 32768 is the centre; panX moves the camera sideways and panY
	 * drives getCameraScale.
	 */
	private static int panX;
	private static int panY;
	/**
	 * A press counts as a fine-aim tap during its first 0.1 of frameBudget time, and only while
	 * both speeds stay under 0.1.
	 */
	private static final int fineAimDelay;
	private static final int fineAimSpeed;
	public static final int hudMarginX;
	public static final int hudMarginY;
	public static TextBox resultBox;
	public static ImageSequence guideImage;
	public static ImageSequence menubarImage;
	private static int borderPad;

	static
	{
		// The sprite name fields below are assigned null before animalSprites is built, so every
		// table entry that uses them is null and those bands have no sheet.
		String []backgroundNames = {null, "/plainsbackground.is", null};
		deerNearSprite = null;
		boarNearSprite = null;
		bearMidSprite = null;
		cougarMidSprite = null;
		animalSprites = new String[][]{{deerNearSprite, "deermid", null}, {null, bearMidSprite, "bearfar"}, {null, "wolfmid", null},
				{null, cougarMidSprite, "cougarfar"}, {boarNearSprite, "boarmid", null}, {"duck", null, null}, {"deermid", null, null},
				{"pheasant", null, null}, {null, "eaglemid", null}, {deerNearSprite, "deermid", null}};
		animalNames = new String[]{"deer", "bear", "wolf", "cougar", "boar", "duck", "deer", "pheasant", "eagle", "stag"};
		String []bandNames = {"near", "mid", "far"};
		// Read by row: for type 0, near is 1.0, mid 0.5 and far has no scale, in line with that
		// row of animalSprites.
		depthScales = new int[][]{{65536, 32768, 0}, {0, 32768, FixedPoint.stringToFP("0.25")}, {0, 32768, 0}, {0, 32768, FixedPoint.stringToFP("0.25")},
				{65536, 32768, 0}, {65536, 0, 0}, {32768, 0, 0}, {65536, 0, 0}, {0, 32768, 0}, {65536, 32768, 0}};
		// 16.0, 40.0 and 80.0 in 16.16; pickDistanceBand returns the first band whose limit is at
		// least the animal's depth.
		distances = new int[]{1048576, 2621440, 5242880};
		spawnSlots = new int[][][]{{{1, 0, 0}, {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}},
				{{1, 0, 0, 0, 0}, {0, 0, 0, 1, 1, 1}, {0, 0, 0, 1, 0, 1}}, {{0, 0, 0, 1}, {1, 1, 0, 0}, {0, 0, 0, 0}},
				{{0, 0, 0, 0}, {0, 0, 1, 0, 1}, {0, 1, 0, 1, 1}}, {{0, 0, 0}, {0, 0, 1, 1, 1}, {0, 0, 1, 0, 1, 1}},
				{{0, 0}, {0, 0, 0}, {0, 0, 0, 1, 1}}, {{0, 0, 0, 0}, {1, 0, 1, 1, 0}, {0, 1, 0, 1, 0, 1}},
				{{0, 0, 0}, {0, 0, 1, 1}, {0, 1, 0, 1, 0, 1, 1}}, {{0, 0, 0, 0}, {1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}}};
		spawnXs = new int[][][]{{{-10, 160, 440}, {-30, 151, 250, 420, 500, 600}, {20, 135, 220, 450, 620}},
				{{-10, 110, 240, 330, 440}, {20, 150, 200, 330, 430, 570}, {20, 220, 400, 450, 500, 530}},
				{{30, 260, 340, 550}, {60, 161, 380, 460}, {80, 220, 450, 580}},
				{{30, 170, 270, 550}, {-30, 180, 300, 530, 600}, {20, 220, 300, 400, 500}},
				{{-10, 230, 440}, {-30, 64, 280, 530, 600}, {20, 220, 300, 400, 500, 600}},
				{{160, 440}, {50, 200, 600}, {20, 220, 300, 320, 560}},
				{{30, 150, 360, 600}, {-10, 74, 180, 430, 600}, {20, 100, 220, 220, 350, 560}},
				{{-10, 160, 440}, {30, 320, 500, 600}, {20, 100, 220, 220, 350, 500, 560}},
				{{40, 190, 400, 550}, {-5, 80, 180, 250, 480, 600}, {20, 220, 350, 500, 560}}};
		lanePositions = new int[3][][];
		// Only biome 0 has cover data; isCovered returns false whenever a biome or band entry here
		// is null.
		coverSlots = new int[][][]{{null, {0, 0}, {0, 0}}, (int[][]) null, (int[][]) null};
		hideSpots = new int[][][][][]{{(int[][][]) null, {{{39, 4}, {160, -20}}, (int[][]) null, (int[][]) null, {{60, 30}}},
				{{{0, 78}, {80, -20}}, (int[][]) null, (int[][]) null, {{-20, 30}}}}, (int[][][][]) null,
				(int[][][][]) null};
		coverFrames = new int[][]{{-1, 2, 2}, null, null};
		bodyFont = null;
		backdropLayers = new ImageSequence[7];
		actionMenu = new MenuGrid(5);
		messageBox = new TextBox();
		statsBoxes = new TextBox[2];
		listBoxes = new TextBox[3];
		// Fractions of screen height in 16.16: 0.5 and 0.75.
		horizonMin = FixedPoint.stringToFP("0.5");
		groundMax = FixedPoint.stringToFP("0.75");
		skyShift = toScreenY(60);
		activeScreen = null;
		pauseScreen = new ButtonPanel();
		pauseTitleButton = new Button(false);
		resumeButton = new Button(true);
		optionsButton = new Button(true);
		quitButton = new Button(true);
		replayButton = new Button(true);
		retryButton = new Button(true);
		cheatWinButton = new Button(true);
		optionsScreen = new ButtonPanel();
		optionsTitleButton = new Button(false);
		backButton = new Button(true);
		nextOptionButton = new Button(true);
		prevOptionButton = new Button(true);
		gameState = 0;
		weaponMenuTimer = 0;
		weaponMenuIndex = 0;
		noSwitchFlash = 0;
		confirmPrompt = false;
		locationIds = null;
		killTypes = new byte[3][];
		pointsPerKill = new short[3][];
		dontKillTypes = new byte[3][];
		penaltyPoints = new short[3][];
		clipsPerKill = new short[3][];
		timeSecs = null;
		populationTotal = null;
		populationTypes = new byte[5][];
		populationChances = new short[5][];
		populationMins = new short[5][];
		practiceMode = 0;
		endReason = 0;
		blinkTimer = 0;
		blinkPeriod = 500;
		blinkOn = false;
		messageMinHeight = 0;
		padding = 0;
		variant = -1;
		arcadeLevel = 0;
		score = 0;
		targetScore = 0;
		killCount = 0;
		killsPerType = new int[10];
		needsHudRefresh = false;
		killCounts = new int[10];
		viewMatrix = new int[4][4];
		rotationMatrix = new int[4][4];
		cameraScale = FixedPoint.stringToFP("0.75");
		cameraIndex = -1;
		needsCameraRefresh = false;
		cameraAxis = new int[3];
		cameraOrigin = new int[3];
		cameraPos = new int[3];
		cameraTarget = new int[3];
		projected = new int[4];
		tempPosition = new int[3];
		hitType = -1;
		hitIndex = -1;
		hitLevel = -1;
		hitBone = -1;
		messageTimer = 0;
		timerX = toScreenX(10);
		timerY = toScreenY(10);
		horizonScroll = 0;
		bandHeights = new int[5];
		bandDepths = new int[6];
		bandPoint = new int[3];
		edgePoint = new int[3];
		projectedPoint = new int[3];
		lanePos = new int[3];
		aimBase = new int[2];
		aimVelocity = new int[2];
		crosshairPos = new int[2];
		// Aim and pan start at the screen centre, 0.5 in 16.16.
		panX = 32768;
		panY = 32768;
		fineAimDelay = FixedPoint.stringToFP("0.10");
		fineAimSpeed = FixedPoint.stringToFP("0.1");
		hudMarginX = toScreenX(5);
		hudMarginY = toScreenX(5);
		guideImage = null;
		menubarImage = null;
		borderPad = 8;
	}

	/**
	 * True for any overlay state; update, drawing and input all branch on it.
	 */
	public static final boolean isOverlayOpen()
	{
		if (gameState != 0)
			return true;
		return false;
	}

	/**
	 * Converts a layout coordinate to the game's pixel scale; the static initialisers call this
	 * and read GameScreen sizes, so GameScreen must hold the final sizes before this class loads.
	 */
	public static final int toScreenX(int value)
	{
		return GameScreen.toGameX(value);
	}

	public static final int toScreenY(int value)
	{
		return GameScreen.toGameY(value);
	}
	
	public final void onHide()
	{
	}

	/**
	 * Undoes onLeave: images dropped there are rebuilt, and if the game was paused the pause panel
	 * is reset and refreshed so it draws again.
	 */
	public final void onShow()
	{
		FrontEnd.instance.menuItems = null;
		stopMusic();
		reloadAssets();
		if (gameState == 1)
		{
			pauseScreen.reset();
			pauseScreen.refresh();
		}
		Application.logMessage("After gameScreen open");
	}	

	/**
	 * Frees level images before handing control back to the front end; onShow reloads them.
	 */
	public final void onLeave()
	{
		releaseAssets();
		FrontEnd.instance.restore();
	}

	/**
	 * Camera data must be loaded and scaled before setCamera(0) reads it, and the text boxes must
	 * exist before buildScreens and the phase callbacks fill them.
	 */
	public GameEngine()
	{
		screenWidth = GameScreen.screenWidth;
		screenHeight = GameScreen.screenHeight;
		textAnchor = GameScreen.viewport;
		System.out.println("Creating GameLogic");
		Application.printMemoryStatus();
		logic = new HuntSim();
		Application.printMemoryStatus();
		System.out.println("Created GameLogic");
		gameSprites = new ImageSet("/game.is", false);
		menuSprites = new ImageSet("/menubar.is", false);
		practiceSprites = new ImageSet("/practice.is", false);
		titleFont = Screen.titleFont;
		bodyFont = Screen.bodyFont;
		weaponIcons = gameSprites.getImageSequence("gameicon");
		pauseMenuIcon = gameSprites.getImageSequence("pausemenu");
		ammoIcon = gameSprites.getImageSequence("AmmoIcon");
		animalIcon = gameSprites.getImageSequence("AnimalIcon");
		gameSprites.getImageSequence("WeaponIcon");
		// For a 320-tall screen with 30-pixel icons and a 15-pixel font, the prompt sits at 320 -
		// 60 - 15 = 245.
		promptY = screenHeight - weaponIcons.getRectHeight(0) * 2 - bodyFont.getFontHeight();
		messageBox.lineCount = 3;
		// The message box and action menu share one area, from two text lines below the top down
		// to promptY.
		messageBox.area.y = actionMenu.area.y = (short) (bodyFont.getFontHeight() * 2);
		messageBox.area.height = actionMenu.area.height = (short) (promptY - messageBox.area.y);
		// The width is 11/12 of the screen starting at 1/24, so both side margins are equal: a
		// 240-wide screen gives x 10 and width 220.
		messageBox.area.x = actionMenu.area.x = (short) (screenWidth / 24);
		messageBox.area.width = actionMenu.area.width = (short) (screenWidth * 11 / 12);
		guideImage = gameSprites.getImageSequence("willy");
		menubarImage = menuSprites.getImageSequence("menubar");
		targetNearIcon = practiceSprites.getImageSequence("targetnear");
		targetMidIcon = practiceSprites.getImageSequence("targetmid");
		targetFarIcon = practiceSprites.getImageSequence("targetfar");
		clayIcon = practiceSprites.getImageSequence("clay");
		clayShotIcon = practiceSprites.getImageSequence("clay-shot");
		baitIcon = gameSprites.getImageSequence("baitmid");
		padding = toScreenY(8);
		if (guideImage != null)
		{
			// Room for the guide image, one text line and padding above and below; showDialog
			// never makes the dialog shorter than this.
			messageMinHeight = guideImage.getRectHeight(0) + Screen.bodyFont.getFontHeight() + padding * 2;
		}
		else
		{
			messageMinHeight = Screen.bodyFont.getFontHeight() + padding * 2;
		}
		resultBox = new TextBox();
		resultBox.lineCount = 3;
		resultBox.area.width = (short) toScreenX(160);
		for (int i = 0; i < 2; i++)
			statsBoxes[i] = new TextBox();
		for (int i = 0; i < 3; i++)
			listBoxes[i] = new TextBox();
		scaleCameraTable();
		setCamera(0);
		buildScreens();
		loadArcadeData();
	}

	/**
	 * Each known column name fills one table as one value per level, and columns not named here
	 * are ignored. A column missing from the file leaves its entry null, and later lookups such as
	 * killTypes[i][arcadeLevel] would then throw NullPointerException.
	 */
	private void loadArcadeData()
	{
		Vector arcadeFile = new Vector();
		String []names = CSVLoader.loadCSV("/arcademode.bin", arcadeFile);
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].compareTo("Location") == 0)
			{
				locationIds = CSVLoader.getCSVByteArray(arcadeFile, i);
				if (locationIds == null);
			}
			else if (names[i].compareTo("TimeSecs") == 0)
			{
				timeSecs = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (timeSecs == null);
			}
			else if (names[i].compareTo("KillType1") == 0)
			{
				killTypes[0] = CSVLoader.getCSVByteArray(arcadeFile, i);
				if (killTypes[0] == null);
			}
			else if (names[i].compareTo("KillType2") == 0)
			{
				killTypes[1] = CSVLoader.getCSVByteArray(arcadeFile, i);
				if (killTypes[1] == null);
			}
			else if (names[i].compareTo("KillType3") == 0)
			{
				killTypes[2] = CSVLoader.getCSVByteArray(arcadeFile, i);
				if (killTypes[2] == null);
			}
			else if (names[i].compareTo("PointsPerKill1") == 0)
			{
				pointsPerKill[0] = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (pointsPerKill[0] == null);
			}
			else if (names[i].compareTo("PointsPerKill2") == 0)
			{
				pointsPerKill[1] = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (pointsPerKill[1] == null);
			}
			else if (names[i].compareTo("PointsPerKill3") == 0)
			{
				pointsPerKill[2] = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (pointsPerKill[2] == null);
			}
			else if (names[i].compareTo("ClipsPerKill1") == 0)
			{
				clipsPerKill[0] = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (clipsPerKill[0] == null);
			}
			else if (names[i].compareTo("ClipsPerKill2") == 0)
			{
				clipsPerKill[1] = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (clipsPerKill[1] == null);
			}
			else if (names[i].compareTo("ClipsPerKill3") == 0)
			{
				clipsPerKill[2] = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (clipsPerKill[2] == null);
			}
			else if (names[i].compareTo("DontKillType1") == 0)
			{
				dontKillTypes[0] = CSVLoader.getCSVByteArray(arcadeFile, i);
				if (dontKillTypes[0] == null);
			}
			else if (names[i].compareTo("DontKillType2") == 0)
			{
				dontKillTypes[1] = CSVLoader.getCSVByteArray(arcadeFile, i);
				if (dontKillTypes[1] == null);
			}
			else if (names[i].compareTo("DontKillType3") == 0)
			{
				dontKillTypes[2] = CSVLoader.getCSVByteArray(arcadeFile, i);
				if (dontKillTypes[2] == null);
			}
			else if (names[i].compareTo("PenaltyPoints1") == 0)
			{
				penaltyPoints[0] = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (penaltyPoints[0] == null);
			}
			else if (names[i].compareTo("PenaltyPoints2") == 0)
			{
				penaltyPoints[1] = CSVLoader.getCSVShortArray(arcadeFile, i);
				if (penaltyPoints[1] == null);
			}
			else if (names[i].compareTo("PenaltyPoints3") == 0)
			{
				penaltyPoints[2] = CSVLoader.getCSVShortArray(arcadeFile, i);
			}
		}
		// The parsed rows are only needed until the columns are copied out, so they are dropped
		// here.
		arcadeFile.removeAllElements();
		
		Vector arcadePopulationFile = new Vector();
		// Population columns give, per level, up to five animal types with a guaranteed minimum
		// and a roll chance, plus the total count used by rollKillCounts.
		String []populationColumns = CSVLoader.loadCSV("/arcadepopulation.bin", arcadePopulationFile);
		for (int i = 0; i < populationColumns.length; i++)
		{
			if (populationColumns[i].compareTo("Total") == 0)
			{
				populationTotal = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationTotal == null);
			}
			else if (populationColumns[i].compareTo("Type1") == 0)
			{
				populationTypes[0] = CSVLoader.getCSVByteArray(arcadePopulationFile, i);
				if (populationTypes[0] == null);
			}
			else if (populationColumns[i].compareTo("Type2") == 0)
			{
				populationTypes[1] = CSVLoader.getCSVByteArray(arcadePopulationFile, i);
				if (populationTypes[1] == null);
			}
			else if (populationColumns[i].compareTo("Type3") == 0)
			{
				populationTypes[2] = CSVLoader.getCSVByteArray(arcadePopulationFile, i);
				if (populationTypes[2] == null);
			}
			else if (populationColumns[i].compareTo("Type4") == 0)
			{
				populationTypes[3] = CSVLoader.getCSVByteArray(arcadePopulationFile, i);
				if (populationTypes[3] == null);
			}
			else if (populationColumns[i].compareTo("Type5") == 0)
			{
				populationTypes[4] = CSVLoader.getCSVByteArray(arcadePopulationFile, i);
				if (populationTypes[4] == null);
			}
			else if (populationColumns[i].compareTo("Chance1") == 0)
			{
				populationChances[0] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationChances[0] == null);
			}
			else if (populationColumns[i].compareTo("Chance2") == 0)
			{
				populationChances[1] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationChances[1] == null);
			}
			else if (populationColumns[i].compareTo("Chance3") == 0)
			{
				populationChances[2] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationChances[2] == null);
			}
			else if (populationColumns[i].compareTo("Chance4") == 0)
			{
				populationChances[3] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationChances[3] == null);
			}
			else if (populationColumns[i].compareTo("Chance5") == 0)
			{
				populationChances[4] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationChances[4] == null);
			}
			else if (populationColumns[i].compareTo("Min1") == 0)
			{
				populationMins[0] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationMins[0] == null);
			}
			else if (populationColumns[i].compareTo("Min2") == 0)
			{
				populationMins[1] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationMins[1] == null);
			}
			else if (populationColumns[i].compareTo("Min3") == 0)
			{
				populationMins[2] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationMins[2] == null);
			}
			else if (populationColumns[i].compareTo("Min4") == 0)
			{
				populationMins[3] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
				if (populationMins[3] == null);
			}
			else if (populationColumns[i].compareTo("Min5") == 0)
			{
				populationMins[4] = CSVLoader.getCSVShortArray(arcadePopulationFile, i);
			}
		}
		arcadePopulationFile.removeAllElements();
	}
	
	/**
	 * Clears the simulation and the clock; needsHudRefresh makes the next loadLevel re-select the
	 * current weapon once.
	 */
	public final void startRound()
	{
		logic.reset();
		timeLeftMs = 0;
		practiceMode = 0;
		needsHudRefresh = true;
	}
	
	/**
	 * Adds the level's seconds to the clock, so with timeSecs of 90 the round gets 90000 ms;
	 * startLevel zeroes the clock first. Level 0 queues phase 0 and later levels go straight to
	 * phase 1, the briefing.
	 */
	public final void prepareRound()
	{
		timeLeftMs += timeSecs[arcadeLevel] * 1000;
		loadLevel(locationIds[arcadeLevel]);
		score = 0;
		for (int i = 0; i < 15; i++)
		{
			popupTexts[i] = "";
		}
		refreshWeapon();
		if (arcadeLevel == 0)
		{
			logic.queueTarget(0);
			return;
		}
		logic.queueTarget(1);
	}
	
	public final void startLevel(int level)
	{
		arcadeLevel = level;
		timeLeftMs = 0;
		prepareRound();
	}
	
	public final boolean isFinished()
	{
		if (logic.phase == 3)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Every filled slot first gets its minimum. Each of the remaining animals is then rolled 1 to
	 * 100 and goes to the first slot whose chance is at least the roll, so the chances act as
	 * rising thresholds, and a roll above them all adds nothing. Example: minimums 1 and 1,
	 * chances 60 and 100, total 5: two fixed, then three rolls where 45 goes to slot 0 and 80 to
	 * slot 1.
	 */
	public final int []rollKillCounts(int level)
	{
		for (int i = 0; i < killCounts.length; i++)
			killCounts[i] = 0;
		int total = 0;
		for (int i = 0; i < 5; i++)
		{
			byte type;
			if ((type = populationTypes[i][level]) != 10)
			{
				short min = populationMins[i][level];
				killCounts[type] += min;
				total += min;
			}
		}
		// A total smaller than the summed minimums gives a negative remainder, and the loop simply
		// does not run.
		int remaining = populationTotal[level] - total;
		for (int i = 0; i < remaining; i++)
		{
			int roll = HuntSim.randomRange(1, 100);
			for (int j = 0; j < 5; j++)
			{
				short chance = populationChances[j][level];
				byte type;
				if ((type = populationTypes[j][level]) != 10 && roll <= chance)
				{
					killCounts[type]++;
					break;
				}
			}
		}
		// Returns the shared static array, so the next call overwrites what an earlier caller
		// holds.
		return killCounts;
	}
	
	/**
	 * Returns the first scoring slot for this type in the current level, or -1; onAnimalHit and
	 * getClipsFor depend on this order.
	 */
	public final int findKillSlot(int animalType)
	{
		for (int i = 0; i < 3; i++)
		{
			if (killTypes[i][arcadeLevel] == animalType)
			{
				return i;
			}
		}
		return -1;
	}
	
	public final int findDontKillSlot(int animalType)
	{
		for (int i = 0; i < 3; i++)
		{
			if (dontKillTypes[i][arcadeLevel] == animalType)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Number of clips awarded for killing this type in the current level; a type that does not
	 * score gives 0.
	 */
	public final int getClipsFor(int animalType)
	{
		int slot;
		if ((slot = findKillSlot(animalType)) != -1)
		{
			return clipsPerKill[slot][arcadeLevel];
		}
		return 0;
	}
	
	// deer, stag and the small deer share the deer sheets
	private void loadDeerSprites()
	{
		for (int i = 0; i < 3; i++)
		{
			if (animalSheets[0][i] == null && animalSprites[0][i] != null)
			{
				animalSheets[0][i] = new ImageSet("/" + animalSprites[0][i] + ".is", true);
				animalSheets[9][i] = animalSheets[0][i];
			}
		}
		animalSheets[6][0] = animalSheets[0][1];
	}
	
	/**
	 * Sheets already loaded are kept; a band with no sheet name is set null so later lookups see
	 * no art for it.
	 */
	private void loadAnimalSprites(int type)
	{
		if (type == 0 || type == 9 || type == 6)
		{
			loadDeerSprites();
		}
		else
		{
			for (int i = 0; i < 3; i++)
			{
				if (animalSprites[type][i] != null)
				{
					if (animalSheets[type][i] == null)
						animalSheets[type][i] = new ImageSet("/" + animalSprites[type][i] + ".is", true);
				}
				else
				{
					animalSheets[type][i] = null;
				}
			}
		}
	}
	
	/**
	 * Depth is the y coordinate in 16.16: a y of 30.0 is beyond 16.0 but within 40.0, so band 1.
	 * Anything deeper than 80.0 falls back to band 0.
	 */
	public static final int pickDistanceBand(int []animalPosition)
	{
		for (int i = 0; i < 3; i++)
		{
			if (animalPosition[1] <= distances[i])
			{
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Returns the nearest band that has art for this type, or -1 if none; lastSpriteIndex below
	 * returns the farthest.
	 */
	public static final int firstSpriteIndex(int type)
	{
		for (int i = 0; i < 3; i++)
		{
			if (animalSprites[type][i] != null)
			{
				return i;
			}
		}
		return -1;
	}
	
	public static final int lastSpriteIndex(int type)
	{
		for (int i = 2; i >= 0; i--)
		{
			if (animalSprites[type][i] != null)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * During loadLevel only the entries already built in the new array are filled, so this finds
	 * an earlier animal of the same type, and its rig is copied instead of being initialised
	 * again.
	 */
	public final BoneLookup findAnimal(int type)
	{
		for (int i = 0; i < logic.animalCount; i++)
		{
			if (animals[i] != null && logic.animalType[i] == type)
			{
				return animals[i];
			}
		}
		return null;
	}
	
	/**
	 * The order matters: the biome must be loaded before spawning because it sets the camera-based
	 * lanes and ground bands; logic.reset must come before spawning; the rig array can be sized
	 * only after spawning; syncAnimals runs once all rigs exist; and the camera is rebuilt last
	 * for the re-centred pan. Arcade mode (gameMode 0) zeroes the kill tallies and rolls the
	 * population, while the other mode spawns one type-9 animal.
	 */
	public final void loadLevel(int levelIndex)
	{
		if (FrontEnd.gameMode == 0)
		{
			killCount = 0;
			for (int i = 0; i < killsPerType.length; i++)
			{
				killsPerType[i] = 0;
			}
		}
		score = 0;
		clearTips();
		updateScoreText();
		loadBiome(levelIndex);
		logic.reset();
		if (FrontEnd.gameMode == 0)
		{
			int []counts = rollKillCounts(arcadeLevel);
			logic.spawnGroups(counts);
		}
		else
		{
			logic.spawnAnimal(9);
		}
		animals = new BoneLookup[logic.animalCount];
		for (int i = 0; i < logic.animalCount; i++)
		{
			int type = logic.animalType[i];
			BoneLookup oldEntry = findAnimal(type);
			animals[i] = new BoneLookup();
			// The sheet and scale follow the band the animal spawns in; refreshAnimal updates both
			// if it later moves to another band.
			int band = pickDistanceBand(logic.positions[i]);
			loadAnimalSprites(type);
			if (oldEntry == null)
			{
				animals[i].init(animalNames[type], animalSheets[type][band]);
			}
			else
			{
				animals[i].copyFrom(oldEntry);
				animals[i].setSprite(animalSheets[type][band]);
			}
			logic.loadAnimations(type, animals[i]);
			animals[i].setScale(depthScales[type][band]);
			logic.playAnimation(i, 0, 32767);
			// Normal playback speed, with the animation clock restarted.
			animalScales[i] = 65536;
			animalTimers[i] = 0;
		}
		logic.syncAnimals();
		if (needsHudRefresh)
		{
			refreshWeapon();
			needsHudRefresh = false;
		}
		// Aim, speed and pan go back to the centre so a new level never starts mid-swing.
		aimBase[0] = 32768;
		aimBase[1] = 32768;
		aimVelocity[1] = 0;
		aimVelocity[0] = 0;
		holdTime = 0;
		panY = 32768;
		panX = 32768;
		crosshairPos[0] = aimBase[0];
		crosshairPos[1] = aimBase[1];
		setCamera(0);
	}
	
	/**
	 * Swaps sheet and scale for the animal's current band; the sheets must already be loaded,
	 * which loadLevel does for each type present.
	 */
	public final void refreshAnimal(int index)
	{
		int type = logic.animalType[index];
		int band = pickDistanceBand(logic.positions[index]);
		animals[index].setSprite(animalSheets[type][band]);
		animals[index].setScale(depthScales[type][band]);
	}
	
	public final void refreshWeapon()
	{
		selectWeapon(logic.currentSlot);
	}
	
	/**
	 * Falls back to the "crosshair-m16" frame if the weapon's own crosshair is missing, then
	 * clears the bob and sway state.
	 */
	public final void selectWeapon(int slot)
	{
		logic.setCurrentSlot(slot);
		weaponImage = gameSprites.getImageSequence(HuntSim.gunGfx[logic.currentSlot]);
		crosshairImage = gameSprites.getImageSequence(HuntSim.crosshairGfx[logic.currentSlot]);
		if (crosshairImage == null)
		{
			crosshairImage = gameSprites.getImageSequence("crosshair-m16");
		}
		bobTimer = 0;
		weaponOffset = 0;
		swayTimer = 0;
		swayAmount = 0;
		swayTarget = 0;
		recoiling = false;
	}
	
	/**
	 * Each camera's field of view is multiplied by 1.32 in 16.16, so a fov of 2.0 (131072) becomes
	 * about 2.64; this must run once, before setCamera.
	 */
	public final void scaleCameraTable()
	{
		int numCameras = CameraData.loadCameras("/cameras.bin", 0, 65536);
		int factor = FixedPoint.stringToFP("1.32");
		for (int c = 0; c < numCameras; c++)
		{
			CameraData.fov[c] = ((CameraData.fov[c] ^ factor) & 0x8000000) != 0 ? -(int) ((long) -CameraData.fov[c] * factor >> 16)
					: (int) ((long) CameraData.fov[c] * factor >> 16);
		}
	}
	
	/**
	 * Only the frame's y and z survive for the camera position. Its x comes from panX, mapping
	 * 0..1 to -20.0..+20.0 (halfRange is 20.0): panX 0.5 gives x 0. The target keeps the same x at
	 * depth 80.0, so panning slides the camera sideways without turning it.
	 */
	public final void setCamera(int index)
	{
		cameraIndex = index;
		int unusedOffset = 0;
		int halfRange = 1310720;
		cameraPos[0] = CameraData.frames[index][3][0];
		cameraPos[1] = CameraData.frames[index][3][1];
		cameraPos[2] = CameraData.frames[index][3][2];
		cameraPos[0] = (((panX ^ halfRange << 1) & 0x8000000) != 0 ? -(int) ((long) -panX * (halfRange << 1) >> 16)
				: (int) ((long) panX * (halfRange << 1) >> 16)) - halfRange;
		cameraTarget[0] = cameraPos[0];
		cameraTarget[1] = cameraPos[1];
		cameraTarget[2] = cameraPos[2];
		int unusedIndex = 0;
		cameraTarget[0] = cameraPos[0];
		cameraTarget[1] = 5242880;
		// lookAt, the frame's rotation and the combine step build the view that CameraData.project
		// applies later in projectPoint.
		CameraData.lookAt(viewMatrix, cameraPos, cameraTarget, CameraData.frames[index][1]);
		CameraData.rotation(rotationMatrix, CameraData.pitch[index], CameraData.roll[index], CameraData.fov[index], cameraScale);
		CameraData.combine(viewMatrix, rotationMatrix, CameraData.frames[index][3]);
		VecMath.copy(cameraAxis, CameraData.frames[index][2]);
		CameraData.setViewport(0, 0, screenWidth, screenHeight);
		VecMath.copy(cameraOrigin, CameraData.frames[index][0]);
	}
	
	public static final int biomeForVariant(int v)
	{
		switch (v)
		{
			case 0:
			case 1:
			case 2:
				return 0;
			case 3:
			case 4:
			case 5:
				return 1;
			case 6:
			case 7:
			case 8:
				return 2;
			default:
				return -1;
		}
	}

	/**
	 * Picks variant 3 + levelIndex % 3, loads the biome's layer images, places scenery pieces for
	 * each band, loads the hit mask and finally splits the ground into depth bands. biomeIndex
	 * must be set before the folder lookups.
	 */
	public final void loadBiome(int levelIndex)
	{
		int v;
		variant = v = 3 + levelIndex % 3;
		biomeIndex = biomeForVariant(v);
		biomeSprite = new ImageSet(biomeFolders[biomeIndex] + ".is", true);
		backdropLayers[0] = ImageSequence.createFromImage(biomeFolders[biomeIndex] + "-horizon.png");
		backdropLayers[1] = ImageSequence.createFromImage(biomeFolders[biomeIndex] + "-background.png");
		backdropLayers[2] = ImageSequence.createFromImage(biomeFolders[biomeIndex] + "-ground.png");
		backdropLayers[6] = ImageSequence.createFromImage(biomeFolders[biomeIndex] + "-foreground.png");
		backdropLayers[3] = biomeSprite.getImageSequence("mid-far");
		backdropLayers[4] = biomeSprite.getImageSequence("mid-mid");
		backdropLayers[5] = biomeSprite.getImageSequence("mid-near");
		
		for (int band = 0; band < 3; band++)
		{
			// In practice mode 1, or where a band has no pieces, the band gets no scenery, and
			// both drawScenery and hitTestLane skip it.
			if (spawnSlots[variant][band].length > 0 && practiceMode != 1)
			{
				int distance;
				int laneWidth = computeLaneWidth(distance = distances[band]);
				int []slots = spawnSlots[variant][band];
				int []xs = spawnXs[variant][band];
				lanePositions[band] = new int[slots.length][3];
				for (int k = 0; k < slots.length; k++)
				{
					int []position = lanePositions[band][k];
					// x is given on a 640 wide layout
					int fraction = (int) (((long) (xs[k] < 0 ? -(-xs[k] << 16) : xs[k] << 16) << 16) / 41943040L);
					// Maps that fraction across the lane width centred on 0: 0.25 lands at a
					// quarter width left of centre, and negative layout x values land left of the
					// lane's edge.
					position[0] = (((fraction ^ laneWidth) & 0x8000000) != 0 ? -(int) ((long) -fraction * laneWidth >> 16)
							: (int) ((long) fraction * laneWidth >> 16)) - (laneWidth >> 1);
					position[1] = distance;
					position[2] = 0;
				}
			}
			else
			{
				lanePositions[band] = (int[][]) null;
			}
		}
		loadHitMask(biomeFolders[biomeIndex] + "_00.bin");
		int camScale;
		// The vertical shift is (1 - camera scale) times the extra pan height in pixels. With panY
		// 0.5 the scale is about 0.667, so about a third of the extra height is added, around 26
		// pixels for 80 extra.
		int horizonOffset = FixedPoint.linearInterpolate(camScale = 65536 - getCameraScale(), 0, panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) < 0
				? -(-FixedPoint.linearInterpolate(camScale, 0, panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)
				: FixedPoint.linearInterpolate(camScale, 0, panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16;
		// The ground image's top edge, moved by the same vertical shift, is where the first band
		// starts.
		computeBands(screenHeight - backdropLayers[2].getRectHeight(0) + horizonOffset, backdropLayers[2].getRectHeight(0));
	}

	/**
	 * The first byte is the cell size in pixels, and BitVector reads the rest. Any failure is
	 * swallowed, leaving hitMask and cellSize as they were.
	 */
	private void loadHitMask(String path)
	{
		DataInputStream stream = null;
		try
		{
			// If the resource is missing, the first read fails inside the try and the failure is
			// swallowed as the comment above describes.
			stream = new DataInputStream(getClass().getResourceAsStream(path));
			cellSize = stream.readByte();
			hitMask = new BitVector(0);
			hitMask.load(stream);
			return;
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
	}
	
	/**
	 * The two sinLut calls give sin(fov/2) and sin(fov/2 + a quarter turn), so the ratio is
	 * tan(fov/2); the width is 2 x depth x tan(fov/2) plus 40.0. Example: with tan 1 at depth
	 * 16.0, 32.0 + 40.0 = 72.0.
	 */
	public static final int computeLaneWidth(int distance)
	{
		int ratio;
		int width;
		return width = (((((ratio = (int) (((long) FixedPoint.sinLut(CameraData.fov[cameraIndex] >> 1) << 16) / FixedPoint.sinLut((CameraData.fov[cameraIndex] >> 1) + 4194304))) ^ distance)
				& 0x8000000) != 0 ? -(int) ((long) -ratio * distance >> 16) : (int) ((long) ratio * distance >> 16)) << 1) + 2621440;
	}
	
	/**
	 * Writes integer pixels: x and z come from the 16.16 projection, and y gets the vertical pan
	 * shift ((1 - camera scale) times the extra height) added before conversion. The shared
	 * projected array makes this non-reentrant.
	 */
	public static final void projectPoint(int []screenPos, int []worldPos)
	{
		CameraData.project(projected, worldPos);
		screenPos[0] = projected[0] < 0 ? -(-projected[0] >> 16) : projected[0] >> 16;
		screenPos[1] = projected[1] + (((65536 - getCameraScale() ^ (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) (-65536 - getCameraScale()) * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)
				: (int) ((long) (65536 - getCameraScale()) * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)) < 0
				? -(-(projected[1] + (((65536 - getCameraScale() ^ (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) (-65536 - getCameraScale()) * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)
				: (int) ((long) (65536 - getCameraScale()) * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16))) >> 16)
				: projected[1] + (((65536 - getCameraScale() ^ (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) (-65536 - getCameraScale()) * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)
				: (int) ((long) (65536 - getCameraScale()) * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)) >> 16;
		screenPos[2] = projected[2] < 0 ? -(-projected[2] >> 16) : projected[2] >> 16;
	}
	
	/**
	 * panY times 87381, which is 4/3 in 16.16: panY 0.75 (groundMax) gives 1.0 and no shift, while
	 * panY 0 gives 0 and the full extra-height shift, so aiming up pushes the scene down.
	 */
	public static final int getCameraScale()
	{
		if (((panY ^ 0x15555) & 0x8000000) != 0)
		{
			return -(int) (-panY * 87381L >> 16);
		}
		return (int) (panY * 87381L >> 16);
	}
	
	/**
	 * Can be run again to pick up a language change; the option buttons reuse the labels of the
	 * front end's option buttons, so their text follows those.
	 */
	public final void buildButtons()
	{
		BitmapFont buttonFont = Screen.buttonFont;
		pauseTitleButton.label = new Label(Screen.titleFont, "" + MultiLingual.get(102) + "");
		resumeButton.label = new Label(buttonFont, "" + MultiLingual.get(105) + "");
		optionsButton.label = new Label(buttonFont, "" + MultiLingual.get(29) + "");
		quitButton.label = new Label(buttonFont, "" + MultiLingual.get(104) + "");
		replayButton.label = new Label(buttonFont, "" + MultiLingual.get(106) + "");
		retryButton.label = new Label(buttonFont, "" + MultiLingual.get(15) + "");
		pauseScreen.refresh();
		optionsTitleButton.label = new Label(Screen.titleFont, "" + MultiLingual.get(29) + "");
		backButton.label = new Label(Screen.bodyFont, "" + MultiLingual.get(105) + "");
		nextOptionButton.label = FrontEnd.firstOption.label;
		prevOptionButton.label = FrontEnd.secondOption.label;
		optionsScreen.refresh();
	}
	
	/**
	 * Buttons appear in the order they are added, title first; both panels report presses back to
	 * onButtonPressed.
	 */
	private void buildScreens()
	{
		buildButtons();
		cheatWinButton.label = new Label(Screen.bodyFont, "CHEAT: FORCE WIN");
		pauseScreen.addButton(pauseTitleButton);
		pauseScreen.addButton(resumeButton);
		pauseScreen.addButton(replayButton);
		pauseScreen.addButton(retryButton);
		pauseScreen.addButton(cheatWinButton);
		pauseScreen.addButton(optionsButton);
		pauseScreen.addButton(quitButton);
		pauseScreen.area.width = (short) screenWidth;
		pauseScreen.area.x = 0;
		pauseScreen.area.y = (short) ((screenHeight - pauseScreen.area.height) / 2);
		pauseScreen.listener = this;
		layoutScreen(pauseScreen);
		pauseScreen.layout();
		optionsScreen.addButton(optionsTitleButton);
		optionsScreen.addButton(backButton);
		optionsScreen.addButton(nextOptionButton);
		optionsScreen.addButton(prevOptionButton);
		optionsScreen.listener = this;
		layoutScreen(optionsScreen);
		optionsScreen.layout();
	}
	
	/**
	 * Only visible buttons add height, one button image each, and the panel is centred vertically:
	 * 5 buttons of 40 pixels on a 320-tall screen give height 200 at y 60.
	 */
	public static final void layoutScreen(ButtonPanel screen)
	{
		screen.area.height = 0;
		for (int b = 0; b < screen.buttons.size(); b++)
		{
			Button button;
			if (!(button = (Button) screen.buttons.elementAt(b)).hidden)
			{
				screen.area.height += FrontEnd.buttonImage.getRectHeight(0);
			}
		}
		screen.area.y = (short) ((screenHeight - screen.area.height) / 2);
	}
	
	/**
	 * Makes the panel the one drawn and updated while paused, re-centres it and moves the
	 * selection back to the first button.
	 */
	public final void showScreen(InputScreen screen, boolean pushed)
	{
		activeScreen = (ButtonPanel) screen;
		layoutScreen(activeScreen);
		activeScreen.selectedIndex = 0;
		activeScreen.layout();
	}
	
	/**
	 * The hidden flags are set before the layout because layoutScreen counts only visible buttons.
	 * Replay and retry appear only in gameMode 1 outside practice modes 1 and 2, and the cheat
	 * button only when GameScreen.cheatActivated is set.
	 */
	public final void openPauseMenu()
	{
		resetTip(-1);
		SoundBank.play(0, 1, true);
		cheatWinButton.hidden = !GameScreen.cheatActivated;
		if (FrontEnd.gameMode == 1)
		{
			if (practiceMode != 1 && practiceMode != 2)
			{
				replayButton.hidden = false;
				retryButton.hidden = false;
			}
			else
			{
				replayButton.hidden = true;
				retryButton.hidden = true;
			}
		}
		else
		{
			replayButton.hidden = true;
			retryButton.hidden = true;
		}
		layoutScreen(pauseScreen);
		showScreen(pauseScreen, true);
		gameState = 1;
	}

	/**
	 * The checks are separate ifs, but each button matches only one of them. Whenever no overlay
	 * remains afterwards, the tip is reset and the keys are cleared, so update does not read the
	 * press again.
	 */
	public final void onButtonPressed(InputScreen screen, Button button)
	{
		if (screen == pauseScreen)
		{
			if (button == resumeButton)
			{
				gameState = 0;
			}
			if (button == quitButton)
			{
				gameState = 0;
				// Quitting goes through a yes/no dialog: showDialog queues phase 4, and update
				// handles the answer.
				showDialog("" + MultiLingual.get(84) + "", true);
			}
			if (button == optionsButton)
			{
				showScreen(optionsScreen, false);
			}
			if (button == replayButton || button == retryButton)
			{
				// REPLAY starts the round afresh, ammo too (startRound); RETRY starts the level
				// again with the ammo left.
				if (button == replayButton) startRound();
				startLevel(arcadeLevel);
				gameState = 0;
			}
			if (button == cheatWinButton)
			{
				// Ends the round as a normal result, giving the phase-3 text for endReason 0.
				endReason = 0;
				logic.setPhase(3);
				gameState = 0;
			}
		}
		if (screen == optionsScreen)
		{
			if (button == nextOptionButton)
			{
				// Option changes are passed to the front end's options panel, so both screens
				// share one handler.
				FrontEnd.instance.onButtonPressed(FrontEnd.optionsPanel, FrontEnd.firstOption);
			}
			if (button == prevOptionButton)
			{
				FrontEnd.instance.onButtonPressed(FrontEnd.optionsPanel, FrontEnd.secondOption);
			}
			if (button == backButton)
			{
				gameState = 0;
			}
		}
		if (!isOverlayOpen())
		{
			resetTip(logic.phase);
			GameScreen.clearKeys();
		}
	}

	/**
	 * Rebuilds what releaseAssets dropped and needs biomeIndex from a loaded level. Animal sheets
	 * are nulled on release, so loadAnimalSprites recreates them and each rig is pointed at its
	 * band's new sheet.
	 */
	public final void reloadAssets()
	{
		gameSprites.reloadImages();
		backdropLayers[0] = ImageSequence.createFromImage(biomeFolders[biomeIndex] + "-horizon.png");
		backdropLayers[1] = ImageSequence.createFromImage(biomeFolders[biomeIndex] + "-background.png");
		backdropLayers[2] = ImageSequence.createFromImage(biomeFolders[biomeIndex] + "-ground.png");
		backdropLayers[6] = ImageSequence.createFromImage(biomeFolders[biomeIndex] + "-foreground.png");
		biomeSprite.reloadImages();
		menuSprites.reloadImages();
		if (FrontEnd.gameMode == 1 && (practiceMode == 1 || practiceMode == 2))
		{
			practiceSprites.reloadImages();
		}
		for (int i = 0; i < logic.animalCount; i++)
		{
			int type = logic.animalType[i];
			loadAnimalSprites(type);
			int band = pickDistanceBand(logic.positions[i]);
			animals[i].setSprite(animalSheets[type][band]);
		}
	}
	
	/**
	 * Drops the large level images and unloads every animal sheet; shared deer sheets are unloaded
	 * through whichever slot is reached first. Any exception is printed and the method returns.
	 */
	public final void releaseAssets()
	{
		try
		{
			backdropLayers[0] = null;
			backdropLayers[1] = null;
			backdropLayers[2] = null;
			backdropLayers[6] = null;
			biomeSprite.unloadImages();
			menuSprites.unloadImages();
			for (int type = 0; type < 10; type++)
			{
				for (int band = 0; band < 3; band++)
				{
					if (animalSheets[type][band] != null)
					{
						animalSheets[type][band].unloadImages();
						animalSheets[type][band] = null;
					}
				}
			}
			return;
		}
		catch (Exception e)
		{
			Exception error = e;
			e.printStackTrace();
			return;
		}
	}
	
	public final void stopMusic()
	{
		SoundBank.play(0, 0, true);
	}
	
	public final boolean isRoundActive()
	{
		if (!isFinished())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Keys are cleared on each phase change while this screen is showing, except on entering play,
	 * so a press from the previous phase carries no further. Phase 1 fills the briefing: level,
	 * time, target score, then tables of animals to kill with points and clips and, if any,
	 * animals to spare with penalties.
	 */
	public final void onPhaseChanged(int phase)
	{
		if (Screen.active == this && phase != 2)
		{
			GameScreen.clearKeys();
		}
		switch (phase)
		{
			case 0:
				if (FrontEnd.gameMode == 0)
				{
					messageBox.clear();
					messageBox.addText(titleFont, "" + MultiLingual.get(177) + "\n");
					messageBox.addText(bodyFont, "" + MultiLingual.get(178) + "");
					messageBox.addText(bodyFont, "" + MultiLingual.get(179) + "\n\n");
					messageBox.addText(bodyFont, "" + MultiLingual.get(180) + "");
					messageBox.layout();
					showDefaultMenu();
				}
				break;
			case 1:
				messageBox.clear();
				messageBox.addText(titleFont, "" + MultiLingual.get(169) + " " + (arcadeLevel + 1) + "\n");
				messageBox.addText(bodyFont, "" + MultiLingual.get(170) + " " + (timeLeftMs / 1000) + " " + MultiLingual.get(171) + "\n");
				if (arcadeLevel < 5)
				{
					// The target rises by 100 per level: level index 2 needs 300. From index 5 on
					// it is not updated and the last value stays.
					targetScore = 100 * (arcadeLevel + 1);
					messageBox.addText(bodyFont, "" + MultiLingual.get(197) + " " + targetScore + "\n");
				}
				listBoxes[0].clear();
				listBoxes[1].clear();
				listBoxes[2].clear();
				listBoxes[0].addText(bodyFont, "" + MultiLingual.get(172) + "\n");
				listBoxes[1].addText(bodyFont, "" + MultiLingual.get(174) + "\n");
				listBoxes[2].addText(bodyFont, "" + MultiLingual.get(175) + "\n");
				for (int i = 0; i < 3; i++)
				{
					byte type;
					if ((type = killTypes[i][arcadeLevel]) != 10)
					{
						short clips = clipsPerKill[i][arcadeLevel];
						short points = pointsPerKill[i][arcadeLevel];
						listBoxes[0].addText(bodyFont, HuntSim.getAnimalName(type) + "\n");
						listBoxes[1].addText(bodyFont, "" + points + "\n");
						listBoxes[2].addText(bodyFont, "" + clips + "\n");
					}
				}
				statsBoxes[0].clear();
				statsBoxes[1].clear();
				// The spare table is built only when its first slot is filled.
				if (dontKillTypes[0][arcadeLevel] != 10)
				{
					statsBoxes[0].addText(bodyFont, "" + MultiLingual.get(173) + "\n");
					statsBoxes[1].addText(bodyFont, "" + MultiLingual.get(176) + "\n");
					for (int i = 0; i < 3; i++)
					{
						byte type;
						if ((type = dontKillTypes[i][arcadeLevel]) != 10)
						{
							short points = penaltyPoints[i][arcadeLevel];
							statsBoxes[0].addText(bodyFont, HuntSim.getAnimalName(type) + "\n");
							statsBoxes[1].addText(bodyFont, "" + points + "\n");
						}
					}
				}
				messageBox.layout();
				for (int i = 0; i < 3; i++)
				{
					listBoxes[i].layout();
				}
				for (int i = 0; i < 2; i++)
				{
					statsBoxes[i].layout();
				}
				showBriefingMenu();
				break;
			case 2:
				messageBox.clear();
				messageBox.layout();
				clearActionMenu();
				break;
			case 3:
				messageBox.clear();
				if (FrontEnd.gameMode == 0)
				{
					bonusShown = 0;
					messageBox.addText(titleFont, "" + MultiLingual.get(158) + "\n");
					if (endReason == 3)
						messageBox.addText(bodyFont, "" + MultiLingual.get(159) + " " + (arcadeLevel + 1) + " " + MultiLingual.get(161) + " " + score + "!\n");
					else
						messageBox.addText(bodyFont, "" + MultiLingual.get(160) + " " + (arcadeLevel + 1) + " " + MultiLingual.get(161) + " " + score + "!\n");
					// The level is unlocked only once the target is reached, and the extra line
					// appears only when unlockLevel returns true.
					if (arcadeLevel < 5 && score >= targetScore && FrontEnd.unlockLevel(0, arcadeLevel + 1))
					{
						messageBox.addText(bodyFont, "" + MultiLingual.get(201) + " " + (arcadeLevel + 2));
					}
					listBoxes[0].clear();
					listBoxes[1].clear();
					listBoxes[2].clear();
					listBoxes[0].addText(bodyFont, "" + MultiLingual.get(162) + "\n");
					listBoxes[1].addText(bodyFont, "\n");
					for (int i = 0; i < 3; i++)
					{
						byte type;
						if ((type = killTypes[i][arcadeLevel]) != 10)
						{
							listBoxes[0].addText(bodyFont, HuntSim.getAnimalName(type) + "\n");
							listBoxes[1].addText(bodyFont, killsPerType[type] + "\n");
						}
					}
					statsBoxes[0].clear();
					statsBoxes[1].clear();
					if (dontKillTypes[0][arcadeLevel] != 10)
					{
						statsBoxes[0].addText(bodyFont, "" + MultiLingual.get(163) + "\n");
						statsBoxes[1].addText(bodyFont, "\n");
						for (int i = 0; i < 3; i++)
						{
							byte type;
							if ((type = dontKillTypes[i][arcadeLevel]) != 10)
							{
								statsBoxes[0].addText(bodyFont, HuntSim.getAnimalName(type) + "\n");
								statsBoxes[1].addText(bodyFont, killsPerType[type] + "\n");
							}
						}
					}
					messageBox.layout();
					for (int i = 0; i < 3; i++)
					{
						listBoxes[i].layout();
					}
					for (int i = 0; i < 2; i++)
					{
						statsBoxes[i].layout();
					}
					showResultsMenu();
					break;
				}
				// Outside arcade mode the end text depends only on endReason, and no score is
				// shown.
				if (FrontEnd.gameMode == 1)
				{
					if (endReason == 0)
					{
						messageBox.addText(titleFont, "" + MultiLingual.get(181) + "\n");
						messageBox.addText(bodyFont, "" + MultiLingual.get(182) + "\n");
					}
					else if (endReason == 2)
					{
						messageBox.addText(titleFont, "" + MultiLingual.get(183) + "\n");
						messageBox.addText(bodyFont, "" + MultiLingual.get(184) + "\n");
					}
					else if (endReason == 1)
					{
						messageBox.addText(titleFont, "" + MultiLingual.get(183) + "\n");
						messageBox.addText(bodyFont, "" + MultiLingual.get(185) + "\n");
					}
					else if (endReason == 3)
					{
						messageBox.addText(titleFont, "" + MultiLingual.get(183) + "\n");
						messageBox.addText(bodyFont, "" + MultiLingual.get(186) + "\n");
					}
					else if (endReason == 4)
					{
						messageBox.addText(titleFont, "" + MultiLingual.get(183) + "\n");
						messageBox.addText(bodyFont, "" + MultiLingual.get(187) + "\n");
					}
					messageBox.layout();
					showDefaultMenu();
				}
				break;
			case 4:
				// Phase 4 is the dialog; gameState 3 makes update tick the blink and the dialog's
				// elapsed time, and makes drawOverlay call drawDialog.
				gameState = 3;
				break;
			default:
				break;
		}
		resetTip(phase);
	}
	
	/**
	 * Shows the level's table, inserts the score if it ranks, and saves at once after inserting.
	 * When the score does not rank, place stays -1 and no row gets the arrow markers.
	 */
	private void showLeaderboard()
	{
		messageBox.clear();
		listBoxes[0].clear();
		listBoxes[1].clear();
		listBoxes[2].clear();
		HiScoreTable table;
		if ((table = GameApp.hiScores) != null)
		{
			// count is read before the insert. After inserting, the new row is found again by
			// score and the MultiLingual.get(167) name, and the first such row is marked.
			int place = table.findRank(arcadeLevel, score);
			int count = table.getCount(arcadeLevel);
			if (place != -1)
			{
				table.insert(arcadeLevel, score, "" + MultiLingual.get(167) + "");
				place = -1;
				for (int i = 0; i < count; i++)
				{
					if (score == table.getScore(arcadeLevel, i)
						&& table.getName(arcadeLevel, i).compareTo("" + MultiLingual.get(167) + "") == 0)
					{
						place = i;
						break;
					}
				}
				GameApp.saveGame();
			}
			// The newly placed row is framed with "> " before the name and the
			// MultiLingual.get(166) label after it.
			messageBox.addText(bodyFont, "\n" + MultiLingual.get(164) + " " + (arcadeLevel + 1) + " " + MultiLingual.get(165) + "\n\n");
			for (int i = 0; i < count; i++)
			{
				if (i == place) listBoxes[1].addText(bodyFont, "> ");
				listBoxes[0].addText(bodyFont, "" + table.getScore(arcadeLevel, i) + "\n");
				listBoxes[1].addText(bodyFont, table.getName(arcadeLevel, i));
				if (i == place) listBoxes[1].addText(bodyFont, " < - " + MultiLingual.get(166) + "\n");
				else listBoxes[1].addText(bodyFont, "\n");
			}
		}
		messageBox.layout();
		for (int i = 0; i < 3; i++)
		{
			listBoxes[i].layout();
		}
		for (int i = 0; i < 2; i++)
		{
			statsBoxes[i].layout();
		}
		showLeaderboardMenu();
	}
	
	/**
	 * Clears every row of the action menu so nothing but the in-play HUD is drawn.
	 */
	private void clearActionMenu()
	{
		for (int i = 0; i < 5; i++)
		{
			actionMenu.setCell(i, 0, 0);
		}
	}

	/**
	 * Only row 1 is used, and it holds the message box.
	 */
	private static void showDefaultMenu()
	{
		actionMenu.setCell(0, 0, 0);
		actionMenu.setCell(1, 1, 1);
		actionMenu.setCell(2, 0, 0);
		actionMenu.setCell(3, 0, 0);
		actionMenu.setCell(4, 0, 0);
		actionMenu.setBox(1, 0, messageBox, 1, 1);
		actionMenu.layout();
	}

	/**
	 * The message is in row 1, the three kill columns (name, points, clips) in row 2, and the two
	 * spare columns in row 3.
	 */
	private void showBriefingMenu()
	{
		actionMenu.setCell(1, 1, 4);
		actionMenu.setCell(2, 3, 4);
		actionMenu.setCell(0, 0, 1);
		actionMenu.setCell(4, 0, 1);
		actionMenu.setCell(3, 2, 3);
		actionMenu.setBox(1, 0, messageBox, 1, 1);
		actionMenu.setBox(2, 0, listBoxes[0], 1, 1);
		actionMenu.setBox(2, 1, listBoxes[1], 1, 1);
		actionMenu.setBox(2, 2, listBoxes[2], 1, 1);
		actionMenu.setBox(3, 0, statsBoxes[0], 1, 1);
		actionMenu.setBox(3, 1, statsBoxes[1], 1, 1);
		actionMenu.layout();
	}
	
	/**
	 * Like the briefing layout, but the results list uses only two columns (name and count).
	 */
	private void showResultsMenu()
	{
		actionMenu.setCell(0, 0, 1);
		actionMenu.setCell(1, 1, 6);
		actionMenu.setCell(2, 2, 5);
		actionMenu.setCell(3, 2, 3);
		actionMenu.setCell(4, 0, 1);
		actionMenu.setBox(1, 0, messageBox, 1, 1);
		actionMenu.setBox(2, 0, listBoxes[0], 1, 1);
		actionMenu.setBox(2, 1, listBoxes[1], 1, 1);
		actionMenu.setBox(3, 0, statsBoxes[0], 1, 1);
		actionMenu.setBox(3, 1, statsBoxes[1], 1, 1);
		actionMenu.layout();
	}

	/**
	 * Names (listBoxes[1]) go in the first column and scores in the second, the reverse of the
	 * order the boxes are filled in.
	 */
	private void showLeaderboardMenu()
	{
		actionMenu.setCell(0, 0, 2);
		actionMenu.setCell(1, 1, 1);
		actionMenu.setCell(2, 2, 3);
		actionMenu.setCell(3, 0, 0);
		actionMenu.setCell(4, 0, 2);
		actionMenu.setBox(1, 0, messageBox, 1, 1);
		actionMenu.setBox(2, 0, listBoxes[1], 4, 513);
		actionMenu.setBox(2, 1, listBoxes[0], 1, 1);
		actionMenu.layout();
	}

	/**
	 * With 30 ms frames and a 500 ms period, the timer reaches 510 after 17 frames, blinkOn flips
	 * and 10 ms carries over.
	 */
	public static final void tickBlink()
	{
		blinkTimer += Application.frameDelta;
		if (blinkTimer > blinkPeriod)
		{
			blinkOn = !blinkOn;
			blinkTimer -= blinkPeriod;
		}
	}
	
	/**
	 * Input comes first so the simulation sees this frame's choices. While an overlay is open only
	 * the weapon-picker slide advances, plus the blink in dialogs; otherwise the blink, message
	 * timer, popups, clock and animations all run.
	 */
	public final void update()
	{
		if (Application.resetTimingPending) return;
		handleInput();
		logic.update();
		if (isOverlayOpen())
		{
			weaponMenuTimer = weaponMenuTimer + Application.frameBudget < 16384 ? weaponMenuTimer + Application.frameBudget : 16384;
			if (gameState == 3)
				tickBlink();
		}
		else
		{
			tickBlink();
			updateMessageTimer();
			if (FrontEnd.gameMode == 0)
			{
				decayPopups();
			}
			if (timeLeftMs > 0)
			{
				// The clock is held during phases 0 and 1 and once the round has finished.
				if (!isFinished() && logic.phase != 0 && logic.phase != 1)
				{
					// Clamped at zero so the following frame takes the branch that ends the round
					// with endReason 1.
					timeLeftMs = 0 > timeLeftMs - Application.frameDelta ? 0 : timeLeftMs - Application.frameDelta;
				}
			}
			else if (timeLeftMs == 0 && !isFinished())
			{
				endReason = 1;
				logic.setPhase(3);
			}
			for (int i = 0; i < logic.animalCount; i++)
			{
				if (!logic.isDead(i) && !logic.isAnimationDone(i))
				{
					// Each living animal's clip advances by frameBudget scaled by its animalScales
					// rate, and the rig returns its new time.
					animalTimers[i] = animals[i].advance(((Application.frameBudget ^ animalScales[i]) & 0x8000000) != 0
							? -(int) ((long) -Application.frameBudget * animalScales[i] >> 16)
							: (int) ((long) Application.frameBudget * animalScales[i] >> 16));
				}
			}
		}
		// Phase keys are read only when HuntSim.queueState is not 2 and no pause panel or weapon
		// picker is open.
		if (HuntSim.queueState != 2 && (gameState == 3 || gameState == 0))
		{
			switch (logic.phase)
			{
				case 0:
					if (InputScreen.isPressed(16))
					{
						GameScreen.clearKeys();
						if (FrontEnd.gameMode == 0)
						{
							logic.queueTarget(1);
							break;
						}
						logic.queueTarget(2);
					}
					break;
				case 1:
					if (InputScreen.isPressed(16))
					{
						GameScreen.clearKeys();
						logic.queueTarget(2);
					}
					break;
				case 2:
					// The reload sound starts once per reload, only when channel 1 is idle.
					if (!shootLatch && logic.isReloading() && SoundBank.currentSound[1] == -1)
					{
						SoundBank.play(1, 8, false, 5);
						shootLatch = true;
					}
					updateAim();
					if (InputScreen.isPressed(16) && logic.canFire())
					{
						logic.fire();
						fireShot();
						if (FrontEnd.vibration)
						{
							Application.display.vibrate(100);
						}
						// Automatic weapons keep the key held, so firing repeats on following
						// frames while the gun can fire; other weapons clear it, so each shot
						// needs a new press.
						if (logic.isAuto(logic.currentSlot) && !logic.isReloading())
						{
							break;
						}
						GameScreen.clearKeys();
					}
					break;
				case 3:
					if (InputScreen.isPressed(16))
					{
						GameScreen.clearKeys();
						if (FrontEnd.gameMode == 0)
						{
							if (bonusShown == 0)
							{
								showLeaderboard();
								bonusShown = 1;
								break;
							}
							FrontEnd.instance.finishGame(true);
							break;
						}
						FrontEnd.instance.finishGame(false);
					}
					break;
				case 4:
					// In a yes/no dialog, key 32768 saves (when a profile is loaded) and returns
					// to the main menu, and key 65536 returns to play.
					if (confirmPrompt)
					{
						if (InputScreen.isPressed(32768))
						{
							if (FrontEnd.profileIndex != -1)
							{
								GameApp.saveGame();
							}
							logic.phase = 2;
							gameState = 0;
							GameApp.scene.showScreen(FrontEnd.mainMenu, true);
							break;
						}
						if (InputScreen.isPressed(65536))
						{
							GameScreen.clearKeys();
							gameState = 0;
							logic.queueTarget(2);
						}
						break;
					}
					if (InputScreen.isPressed(16))
					{
						GameScreen.clearKeys();
						gameState = 0;
						logic.queueTarget(2);
					}
					break;
				default:
					break;
			}
		}
		// The simulation's phase queue advances only when no overlay is open; in a dialog the
		// elapsed time grows instead, which drives the box animation in drawDialog and drawBox.
		if (!isOverlayOpen())
		{
			logic.tickQueue();
			return;
		}
		if (gameState == 3)
		{
			logic.elapsedTime += Application.frameBudget;
		}
	}

	/**
	 * counted adds the hit to the kill tallies. In arcade mode a scoring type earns points times
	 * the combo, for example 20 x 3 = 60 shown as "+20 X3", while a type to spare subtracts its
	 * penalty. Types in neither table change only the tallies.
	 */
	public final void onAnimalHit(int animalIndex, boolean counted)
	{
		int type = logic.animalType[animalIndex];
		if (counted)
		{
			killCount++;
			killsPerType[type]++;
		}
		if (FrontEnd.gameMode == 0)
		{
			int killSlot;
			if ((killSlot = findKillSlot(type)) != -1)
			{
				short points = pointsPerKill[killSlot][arcadeLevel];
				int multiplier = logic.comboMultiplier;
				score += points * multiplier;
				if (multiplier > 1)
					popupTexts[animalIndex] = "+" + points + " X" + multiplier;
				else
					popupTexts[animalIndex] = "+" + points;
				popupTimers[animalIndex] = 65536;
			}
			else
			{
				int slot;
				if ((slot = findDontKillSlot(type)) != -1)
				{
					short points = penaltyPoints[slot][arcadeLevel];
					score -= points;
					popupTexts[animalIndex] = "-" + points;
					popupTimers[animalIndex] = 65536;
				}
			}
		}
		updateScoreText();
	}
	
	/**
	 * Re-arms shootLatch so the next reload plays its sound again.
	 */
	public final void showReloadHint()
	{
		messageBox.clear();
		messageBox.addText(bodyFont, "" + MultiLingual.get(132) + "");
		messageBox.layout();
		showDefaultMenu();
		shootLatch = false;
	}

	public final void clearMessage()
	{
		messageBox.clear();
		messageBox.layout();
		showDefaultMenu();
	}
	
	/**
	 * The queued phase 3 shows the end text for endReason 3.
	 */
	public final void forceEnd()
	{
		endReason = 3;
		logic.queueTarget(3);
	}
	
	/**
	 * Maps weapon slots to shot sounds: 1 and 3 share sound 11, 4 uses 9, and every other slot
	 * uses 10.
	 */
	private int shotSound()
	{
		switch (logic.currentSlot)
		{
			case 1:
			case 3:
				return 11;
			case 4:
				return 9;
			default:
				return 10;
		}
	}
	
	private void fireShot()
	{
		int unusedA = 0;
		int unusedB = 0;
		int unusedC = 0;
		// The crosshair fraction times the screen size in 16.16, then converted to pixels: 0.5 on
		// a 240-wide screen gives x 120.
		int shotX = (((crosshairPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
				? -(int) ((long) -crosshairPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
				: (int) ((long) crosshairPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)) < 0
				? -(-(((crosshairPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
				? -(int) ((long) -crosshairPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
				: (int) ((long) crosshairPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)) >> 16)
				: (((crosshairPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
				? -(int) ((long) -crosshairPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
				: (int) ((long) crosshairPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)) >> 16;
		int shotY = (((crosshairPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) -crosshairPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
				: (int) ((long) crosshairPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)) < 0
				? -(-(((crosshairPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) -crosshairPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
				: (int) ((long) crosshairPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)) >> 16)
				: (((crosshairPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) -crosshairPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
				: (int) ((long) crosshairPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)) >> 16;
		// recoiling makes updateSway aim at the firing sway until it settles.
		recoiling = true;
		SoundBank.play(1, shotSound(), false, 0);
		logic.shoot(shotX, shotY);
	}
	
	/**
	 * Bands are tried from near to far, and within a band the scenery comes before the animals (in
	 * practice mode 0), so a near piece in front blocks an animal behind it. hitType and hitLevel
	 * are reset first; hitIndex and hitBone keep old values on a miss.
	 */
	public final boolean hitTestScreen(int x, int y)
	{
		hitType = -1;
		hitLevel = -1;
		for (int level = 0; level < 3; level++)
		{
			if (practiceMode == 0 && hitTestLane(x, y, level))
				return true;
			if (hitTestAnimal(x, y, level))
				return true;
		}
		return false;
	}
	
	/**
	 * A bounding-box test against the piece's frame is followed by a mask lookup. The cell row
	 * stride is the frame image width divided by cellSize, rounded up: width 100 and cell 8 give
	 * 13 columns, so offset (20, 10) is cell (2, 1) and bit 15.
	 */
	public final boolean hitTestLane(int x, int y, int level)
	{
		ImageSequence layer = getLayer(level);
		if (lanePositions[level] == null) return false;
		for (int i = 0; i < lanePositions[level].length; i++)
		{
			int []position = lanePositions[level][i];
			projectPoint(lanePos, position);
			int frame = spawnSlots[variant][level][i];
			int left = lanePos[0] - (layer.getRectWidth(frame) >> 1);
			int top = lanePos[1] - layer.getRectHeight(frame);
			if (x >= left && x < left + layer.getRectWidth(frame) && y >= top && y < top + layer.getRectHeight(frame))
			{
				int ox = x - left;
				int oy = y - top;
				int cellX = (layer.getOffsetX(frame) + ox) / cellSize;
				int cellY = (layer.getOffsetY(frame) + oy) / cellSize;
				int width;
				int columns = (width = layer.getImage(frame).getWidth()) / cellSize;
				int extra = width % cellSize == 0 ? 0 : 1;
				if (hitMask.isBitSet(cellX + cellY * (columns + extra)))
				{
					hitType = 1;
					hitIndex = i;
					hitLevel = level;
					return true;
				}
			}
		}
		return false;
	}
	
	public final boolean hitTestAnimal(int x, int y, int level)
	{
		for (int k = 0; k < logic.animalCount; k++)
		{
			// Walks drawOrder backwards, so the animal drawn last, on top, is tested first.
			int i = drawOrder[logic.animalCount - k - 1];
			int band;
			if ((band = pickDistanceBand(logic.positions[i])) == level && !logic.isDead(i))
			{
				projectPoint(tempPos, logic.positions[i]);
				int aw = animals[i].right - animals[i].left;
				int ah = animals[i].bottom - animals[i].top;
				int type = logic.animalType[i];
				int tx = tempPos[0] + animals[i].left;
				int ty = tempPos[1] + animals[i].top;
				int sink;
				// A startled animal is partly hidden, and the box shrinks to match the clip in
				// drawAnimals: height 40 with sink 0.5 hides 20 pixels, moves the top down 10 and
				// leaves height 20.
				if ((sink = logic.startleTimer[i]) > 0)
				{
					int hidden = ((sink ^ ah) & 0x8000000) != 0 ? -(int) ((long) -sink * ah >> 16)
							: (int) ((long) sink * ah >> 16);
					ty += hidden >> 1;
					ah -= hidden;
				}
				int boneMask = -1;
				int antler;
				if ((antler = HuntSim.antlersBone[logic.animalType[i]]) != -1)
				{
					// The antler bone, where a type has one, is left out of the bone mask so it
					// does not count as a hit.
					boneMask = ~0 & ~(1 << antler);
				}
				if (x > tx && x < tx + aw && y > ty && y < ty + ah)
				{
					int localX = x - tempPos[0];
					int localY = y - tempPos[1];
					int bone;
					if ((bone = animals[i].hitTest(localX, localY, boneMask)) != -1)
					{
						// Body hits are checked against finer bones, except for type 1 and weapon
						// slots 1 and 3; a finer hit is reported as 999.
						if (bone == HuntSim.bodyBone[logic.animalType[i]] && type != 1 && logic.currentSlot != 1 && logic.currentSlot != 3)
						{
							int subBone;
							if ((subBone = animals[i].hitTestBones(localX, localY, bone, 1, 2, 0, 0)) != -1)
							{
								// special hit marker
								hitBone = 999;
							}
							else
							{
								hitBone = bone;
							}
						}
						else
						{
							hitBone = bone;
						}
						hitType = 0;
						hitIndex = i;
						hitLevel = level;
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void drawPrompt(Graphics g, boolean visible)
	{
		BitmapFont font = Screen.bodyFont;
		// The prompt is hidden while the pause panel or weapon picker is open, and otherwise
		// follows the blink flag passed in.
		if (gameState != 2 && gameState != 1 && visible)
		{
			drawCenteredText(g, font, "" + MultiLingual.get(107) + "", promptY);
		}
	}
	
	/**
	 * Messages are shown only during play and are cleared by updateMessageTimer.
	 */
	public static final void showMessage(String message)
	{
		if (logic.phase == 2)
		{
			messageBox.clear();
			messageBox.addText(bodyFont, message);
			messageBox.layout();
			showDefaultMenu();
			messageTimer = 131072;
		}
	}

	public static final void updateMessageTimer()
	{
		if (logic.phase == 2 && messageTimer > 0)
		{
			messageTimer -= Application.frameBudget;
			if (messageTimer <= 0)
			{
				messageBox.clear();
			}
		}
	}

	public static final void drawCenteredText(Graphics graphics, BitmapFont font, String text, int y)
	{
		short w = font.getTextWidth(text);
		// Shift binds looser than minus, so this is (screenWidth - w) / 2: a 100-pixel text on a
		// 240-wide screen starts at 70.
		font.drawText(graphics, text, screenWidth - w >> 1, y, textAnchor);
	}

	/**
	 * Clears both tip strings for any phase.
	 */
	public static final void resetTip(int phase)
	{
		Object unusedText = null;
		Object unusedTitle = null;
		tipText = null;
		tipTitle = null;
	}

	/**
	 * Formats m:ss, so 75500 ms shows "1:15". At 10 seconds or less the clock is drawn only while
	 * blinkOn is set, and a negative clock is not drawn.
	 */
	public final void drawTimer(Graphics g)
	{
		if (timeLeftMs < 0) return;
		if (timeLeftMs > 10000 || blinkOn)
		{
			StringBuffer minutes = new StringBuffer("");
			int totalSecs;
			int remSecs = (totalSecs = timeLeftMs / 1000) % 60;
			int minuteCount = totalSecs / 60;
			minutes.append(minuteCount + ":");
			if (remSecs < 10) minutes.append("0" + remSecs);
			else minutes.append(remSecs);
			int x = timerX;
			int y = timerY;
			Screen.bodyFont.drawText(g, "" + minutes, x, y, textAnchor);
		}
	}
	
	private void clearTips()
	{
		scoreText = null;
		for (int k = 0; k < 3; k++)
		{
			killTexts[k] = null;
		}
	}
	
	/**
	 * The score is right-aligned with a 4-unit gap, and the kill counts and their widths are
	 * cached here so drawHud does not measure text every frame; call it after any change to score
	 * or kills.
	 */
	public final void updateScoreText()
	{
		if (FrontEnd.gameMode == 0)
		{
			scoreText = "" + MultiLingual.get(168) + " " + score;
			scoreX = screenWidth - (bodyFont.getTextWidth(scoreText) + toScreenX(4));
		}
		else
		{
			scoreText = null;
		}
		for (int i = 0; i < 3; i++)
		{
			int type;
			if ((type = getKillType(i)) != 10)
			{
				killTexts[i] = "" + killsPerType[type];
				killTextWidths[i] = bodyFont.getTextWidth(killTexts[i]) + toScreenX(4);
			}
			else
			{
				killTexts[i] = null;
			}
		}
	}

	/**
	 * Outside arcade mode every slot reports the empty type 10, so the HUD shows no kill rows.
	 */
	public final int getKillType(int i)
	{
		if (FrontEnd.gameMode == 0)
		{
			return killTypes[i][arcadeLevel];
		}
		return 10;
	}
	
	/**
	 * Shows the ammo icon and "rounds/spare clips" above the weapon icon, then stacks the score
	 * and the kill rows down the right edge. Each row steps by the taller of icon and text plus 4
	 * units.
	 */
	public final void drawHud(Graphics g)
	{
		int slot = logic.currentSlot;
		int ammoX = hudMarginX;
		int ammoY = screenHeight - weaponIcons.getRectHeight(0) - hudMarginY * 2;
		if (ammoIcon != null)
		{
			ammoY -= ammoIcon.getRectHeight(slot);
		}
		int textX = 0;
		int textY = screenHeight - weaponIcons.getRectHeight(0) - hudMarginY * 2 - bodyFont.getFontHeight();
		if (ammoIcon != null)
		{
			textX = ammoX + ammoIcon.getRectWidth(slot);
		}
		if (!isOverlayOpen())
		{
			if (ammoIcon != null)
			{
				ammoIcon.drawImage(g, slot, ammoX, ammoY);
			}
			bodyFont.drawText(g, "" + logic.roundsInClip[logic.currentSlot] + "/" + logic.spareClips[logic.currentSlot], textX, textY, textAnchor);
		}
		int rowY = toScreenY(15);
		if (scoreText != null)
		{
			bodyFont.drawText(g, scoreText, scoreX, rowY, textAnchor);
			rowY += bodyFont.getFontHeight();
		}
		ImageSequence icon = animalIcon;
		for (int i = 0; i < 3; i++)
		{
			int kill;
			if ((kill = getKillType(i)) != 10 && killTexts[i] != null)
			{
				int iconIndex = kill;
				int iconX = screenWidth - icon.getRectWidth(iconIndex);
				icon.drawImage(g, iconIndex, iconX, rowY);
				int labelX = iconX - killTextWidths[i];
				bodyFont.drawText(g, killTexts[i], labelX, rowY, textAnchor);
				rowY += (icon.getRectHeight(iconIndex) > bodyFont.getFontHeight() ? icon.getRectHeight(iconIndex) : bodyFont.getFontHeight()) + toScreenY(4);
			}
		}
	}
	
	/**
	 * A Shell sort that halves the gap from length/2 down to 1 (15 keys use gaps 7, 3, 1). sort
	 * true means ascending; ties are broken by value when it is given; extra is permuted along
	 * with the keys.
	 */
	public static final void sortByKey(int key[], int value[], boolean sort, int extra[])
	{
		int h = key.length / 2;
		while (h > 0)
		{
			for (int i = 0; i < h; i++)
				sortStep(key, value, h, i, sort, extra);
			h /= 2;
		}
	}
	
	/**
	 * An insertion sort along the chain i, i+h, i+2h, and so on; each element sinks until it meets
	 * an element already in order.
	 */
	private static void sortStep(int key[], int value[], int h, int i, boolean sort, int extra[])
	{
		for (i += h; i < key.length; i += h)
		{
			for (int j = i; j >= h; j -= h)
			{
				if ((!sort && key[j] > key[j - h]) || (sort && key[j] < key[j - h])
					|| (!sort && value != null && key[j] == key[j - h] && value[j] > value[j - h])
					|| (sort && value != null && key[j] == key[j - h] && value[j] < value[j - h]))
				{
					int t = key[j];
					key[j] = key[j - h];
					key[j - h] = t;
					if (extra != null)
					{
						t = extra[j];
						extra[j] = extra[j - h];
						extra[j - h] = t;
					}
					if (value != null)
					{
						t = value[j];
						value[j] = value[j - h];
						value[j - h] = t;
					}
				}
				else
				{
					break;
				}
			}
		}
	}

	/**
	 * Keys are projected depth, and the unused slots get Integer.MAX_VALUE so the real animals
	 * fill the front of drawOrder in ascending depth.
	 */
	public final void sortAnimalsByDepth()
	{
		for (int i = 0; i < logic.animalCount; i++)
		{
			projectPoint(tempPos, logic.positions[i]);
			depthKeys[i] = tempPos[2];
			drawOrder[i] = i;
		}
		// Unused slots sort to the end, after every real animal.
		for (int i = logic.animalCount; i < depthKeys.length; i++)
		{
			depthKeys[i] = Integer.MAX_VALUE;
			drawOrder[i] = i;
		}
		sortByKey(depthKeys, null, true, drawOrder);
	}
	
	/**
	 * Animals are drawn in sorted order, and only those in the requested band. A startled animal
	 * is shifted down by half its hidden part and clipped, and the clip is reset afterwards only
	 * in that case.
	 */
	public final void drawAnimals(Graphics g, int level)
	{
		for (int index = 0; index < logic.animalCount; index++)
		{
			int i = drawOrder[index];
			int band;
			if (!logic.isDead(i) && (band = pickDistanceBand(logic.positions[i])) == level)
			{
				tempPosition[0] = logic.positions[i][0];
				tempPosition[1] = logic.positions[i][1];
				tempPosition[2] = logic.positions[i][2];
				projectPoint(tempPos, tempPosition);
				int x = tempPos[0];
				int y = tempPos[1];
				int sink;
				if ((sink = logic.startleTimer[i]) > 0)
				{
					int clipY = y + animals[i].top;
					int diff = animals[i].bottom - animals[i].top;
					int hidden = ((sink ^ diff) & 0x8000000) != 0 ? -(int) ((long) -sink * diff >> 16)
							: (int) ((long) sink * diff >> 16);
					y += hidden >> 1;
					g.setClip(0, clipY + (hidden >> 1), GameScreen.screenWidth, diff - hidden);
				}
				animals[i].draw(g, x, y, false);
				if (sink > 0)
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
		}
	}
	
	public final void drawPopups(Graphics g)
	{
		for (int i = 0; i < logic.animalCount; i++)
		{
			// popups blink while they fade out
			if (popupTexts[i].length() != 0 && (popupTimers[i] >> 13 & 1) == 0)
			{
				projectPoint(tempPos, logic.positions[i]);
				int x = tempPos[0];
				int y = tempPos[1] - animals[i].bottom;
				Screen.titleFont.drawText(g, popupTexts[i], x, y, textAnchor);
			}
		}
		int combo;
		// The combo multiplier blinks mid-screen during play once it is above 1.
		if (blinkOn && logic.phase == 2 && (combo = logic.comboMultiplier) > 1)
		{
			drawCenteredText(g, Screen.titleFont, "X" + combo, GameScreen.toGameY(120));
		}
	}
	
	/**
	 * Counts each live popup down by frameBudget and empties its text once the timer reaches zero.
	 */
	public final void decayPopups()
	{
		for (int i = 0; i < logic.animalCount; i++)
		{
			if (popupTexts[i].length() != 0)
			{
				popupTimers[i] -= Application.frameBudget;
				if (popupTimers[i] <= 0) popupTexts[i] = "";
			}
		}
	}
	
	/**
	 * The horizon scrolls by itself, wrapping after twice its width in 16.16, and is tiled at
	 * half-pixel steps. It never starts below the top edge, so no gap shows above it. The
	 * background pans with panX across its width beyond the screen: a 480-wide image on a 240-wide
	 * screen with panX 0.5 starts at -120.
	 */
	public final void drawBackdrop(Graphics g)
	{
		horizonScroll += horizonSpeeds[biomeIndex];
		if (horizonScroll > ((backdropLayers[0].getRectWidth(0) << 1) - 1 < 0 ? -(-((backdropLayers[0].getRectWidth(0) << 1) - 1) << 16) : (backdropLayers[0].getRectWidth(0) << 1) - 1 << 16))
		{
			horizonScroll = 0;
		}
		int x = -horizonScroll < 0 ? -(-(-horizonScroll) >> 16) : -horizonScroll >> 16;
		int camScale;
		int horizonOffset = FixedPoint.linearInterpolate(camScale = 65536 - getCameraScale(), 0, panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) < 0
				? -(-FixedPoint.linearInterpolate(camScale, 0, panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)
				: FixedPoint.linearInterpolate(camScale, 0, panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16;
		short groundHeight = backdropLayers[2].getRectHeight(0);
		int horizonY;
		// A positive y would leave an empty strip above the horizon, so it is pinned to 0.
		if ((horizonY = screenHeight - (groundHeight + toScreenY(horizonHeights[biomeIndex]) + backdropLayers[0].getRectHeight(0)) + horizonOffset) > 0)
		{
			horizonY = 0;
		}
		for (; x < GameScreen.screenWidth << 1; x += (backdropLayers[0].getRectWidth(0) << 1) - 1)
		{
			backdropLayers[0].drawImage(g, 0, x / 2, horizonY);
		}
		int pan;
		for (int bx = (pan = -FixedPoint.linearInterpolate(panX, 0,
				backdropLayers[1].getRectWidth(0) - GameScreen.screenWidth < 0 ? -(-(backdropLayers[1].getRectWidth(0) - GameScreen.screenWidth) << 16) : backdropLayers[1].getRectWidth(0) - GameScreen.screenWidth << 16)) < 0 ? -(-pan >> 16)
				: pan >> 16; bx < backdropLayers[1].getRectWidth(0); bx += backdropLayers[1].getRectWidth(0))
		{
			backdropLayers[1].drawImage(g, 0, bx, screenHeight - (groundHeight + backdropLayers[1].getRectHeight(0)) + horizonOffset);
		}
		drawGround(g, backdropLayers[2], screenHeight - groundHeight + horizonOffset);
	}

	// splits the ground image into depth bands for the perspective scroll
	private void computeBands(int horizonY, int groundHeight)
	{
		int y = horizonY;
		bandDepths[0] = 9830400;
		bandDepths[1] = distances[2];
		bandDepths[2] = distances[1];
		bandDepths[3] = distances[0];
		bandDepths[4] = 655360;
		bandDepths[5] = 655360;
		int remaining = groundHeight;
		for (int band = 1; band < bandDepths.length; band++)
		{
			edgePoint[0] = 0;
			edgePoint[1] = bandDepths[band];
			edgePoint[2] = 0;
			projectPoint(projectedPoint, edgePoint);
			bandHeights[band - 1] = projectedPoint[1] - y;
			remaining -= bandHeights[band - 1];
			y = projectedPoint[1];
		}
		bandHeights[4] = remaining;
	}

	/**
	 * Interpolates the depth at dy pixels into the band, projects the lane's left edge at that
	 * depth, and returns its screen x, so the ground rows spread out in perspective.
	 */
	private int bandOffset(int band, int dy)
	{
		int fraction;
		int depth;
		int halfWidth = computeLaneWidth(depth = FixedPoint.linearInterpolate(fraction = (int) (((long) (dy < 0 ? -(-dy << 16) : dy << 16) << 16)
				/ (bandHeights[band] < 0 ? -(-bandHeights[band] << 16) : bandHeights[band] << 16)), bandDepths[band], bandDepths[band + 1])) >> 1;
		bandPoint[0] = -halfWidth;
		bandPoint[1] = depth;
		bandPoint[2] = 0;
		projectPoint(projectedPoint, bandPoint);
		return projectedPoint[0];
	}

	/**
	 * Draws the ground in 4-pixel strips, each clipped to its row. The image is always drawn at
	 * top, so each strip shows its own slice shifted to that row's offset. Tiles repeat across the
	 * screen, those fully off the left edge are skipped, and the clip is reset at the end.
	 */
	public final void drawGround(Graphics g, ImageSequence p, int top)
	{
		int rowY = top;
		for (int band = 0; band < bandHeights.length; band++)
		{
			for (int dy = 0; dy < bandHeights[band]; dy += 4)
			{
				int tx = bandOffset(band, dy);
				g.setClip(0, rowY, GameScreen.screenWidth, 4);
				for (; tx < screenWidth; tx += p.getRectWidth(0))
				{
					if (tx > -p.getRectWidth(0))
					{
						p.drawImage(g, 0, tx, top);
					}
				}
				rowY += 4;
			}
		}
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
	}
	
	/**
	 * Band 0 (near) uses the near scenery sequence, and so on outward; any other value gives null.
	 */
	private ImageSequence getLayer(int level)
	{
		switch (level)
		{
			case 0:
				return backdropLayers[5];
			case 1:
				return backdropLayers[4];
			case 2:
				return backdropLayers[3];
			default:
				return null;
		}
	}

	/**
	 * Picks the pieces that practice mode 2 leaves out; it applies only to biome 1.
	 */
	private boolean isPlainsSafe(int level, int slot)
	{
		if (biomeIndex != 1) return false;
		if (level == 2 && slot == 0) return true;
		if (level == 1 && (slot == 0 || slot == 0)) return true;
		return false;
	}
	
	/**
	 * True when this scenery slot has hide spots for the current biome and band; a null table at
	 * either level means no cover.
	 */
	private boolean isCovered(int level, int slot)
	{
		if (coverSlots[biomeIndex] == null) return false;
		if (coverSlots[biomeIndex][level] == null) return false;
		int []covered = coverSlots[biomeIndex][level];
		for (int i = 0; i < covered.length; i++)
		{
			if (covered[i] == slot) return true;
		}
		return false;
	}
	
	/**
	 * Each piece is anchored bottom-centre at its projected point. Covered pieces get the band's
	 * cover frame at each hide spot, offset from the piece's top-left.
	 */
	private void drawScenery(Graphics g, int lane)
	{
		if (lanePositions[lane] == null) return;
		for (int k = 0; k < lanePositions[lane].length; k++)
		{
			int []position = lanePositions[lane][k];
			projectPoint(lanePos, position);
			int slot = spawnSlots[variant][lane][k];
			ImageSequence p = getLayer(lane);
			if (practiceMode != 2 || !isPlainsSafe(lane, slot))
			{
				p.drawImage(g, slot, lanePos[0] - (p.getRectWidth(slot) >> 1), lanePos[1] - p.getRectHeight(slot));
				if (isCovered(lane, slot))
				{
					int [][]spots = hideSpots[biomeIndex][lane][slot];
					int cover = coverFrames[biomeIndex][lane];
					for (int i = 0; i < spots.length; i++)
					{
						p.drawImage(g, cover,
							lanePos[0] - (p.getRectWidth(slot) >> 1) + (toScreenX(spots[i][0]) - p.getRectWidth(cover) >> 1),
							lanePos[1] - p.getRectHeight(slot) + (toScreenY(spots[i][1]) - p.getRectHeight(cover) >> 1));
					}
				}
			}
		}
	}
	
	/**
	 * The top speed is 0.6 x maxMoveSpeed / 100 (0x9999 is 0.6 and 6553600 is 100.0). Acceleration
	 * per frame is 2.1 x acceleration / 100 x frameBudget, and braking is four times that. Speed
	 * is clamped, position is kept within 0..1 across and 0..0.75 down, and speed is zeroed when
	 * the aim is pushed against an edge.
	 */
	public final void updateAim()
	{
		int speedRaw;
		int maxSpeed = (int) (((long) (speedRaw = ((0x9999 ^ (HuntSim.maxMoveSpeed[logic.currentSlot] < 0 ? -(-HuntSim.maxMoveSpeed[logic.currentSlot] << 16) : HuntSim.maxMoveSpeed[logic.currentSlot] << 16))
				& 0x8000000) != 0
				? -(int) (-39321L * (HuntSim.maxMoveSpeed[logic.currentSlot] < 0 ? -(-HuntSim.maxMoveSpeed[logic.currentSlot] << 16) : HuntSim.maxMoveSpeed[logic.currentSlot] << 16) >> 16)
				: (int) (39321L * (HuntSim.maxMoveSpeed[logic.currentSlot] < 0 ? -(-HuntSim.maxMoveSpeed[logic.currentSlot] << 16) : HuntSim.maxMoveSpeed[logic.currentSlot] << 16) >> 16)) << 16)
				/ 6553600L);
		int accelRaw;
		int accelRate;
		int accel;
		int decel = (accel = (((accelRate = (int) (((long) (accelRaw = ((0x21999
				^ (HuntSim.acceleration[logic.currentSlot] < 0 ? -(-HuntSim.acceleration[logic.currentSlot] << 16) : HuntSim.acceleration[logic.currentSlot] << 16)) & 0x8000000) != 0
				? -(int) (-137625L * (HuntSim.acceleration[logic.currentSlot] < 0 ? -(-HuntSim.acceleration[logic.currentSlot] << 16) : HuntSim.acceleration[logic.currentSlot] << 16) >> 16)
				: (int) (137625L * (HuntSim.acceleration[logic.currentSlot] < 0 ? -(-HuntSim.acceleration[logic.currentSlot] << 16) : HuntSim.acceleration[logic.currentSlot] << 16) >> 16)) << 16)
				/ 6553600L)) ^ Application.frameBudget) & 0x8000000) != 0 ? -(int) ((long) -accelRate * Application.frameBudget >> 16)
				: (int) ((long) accelRate * Application.frameBudget >> 16)) << 2;
		if (InputScreen.isPressed(495))
		{
			holdTime += Application.frameBudget;
		}
		else
		{
			holdTime = 0;
		}
		// short taps move the crosshair slowly for fine aiming
		if (InputScreen.isPressed(495) && holdTime < fineAimDelay
			&& (aimVelocity[0] < 0 ? -aimVelocity[0] : aimVelocity[0]) < fineAimSpeed && (aimVelocity[1] < 0 ? -aimVelocity[1] : aimVelocity[1]) < fineAimSpeed)
		{
			accel >>= 3;
		}
		if (InputScreen.isPressed(162))
		{
			aimVelocity[0] = -maxSpeed > aimVelocity[0] - accel ? -maxSpeed : aimVelocity[0] - accel;
		}
		else if (InputScreen.isPressed(324))
		{
			aimVelocity[0] = maxSpeed < aimVelocity[0] + accel ? maxSpeed : aimVelocity[0] + accel;
		}
		if (InputScreen.isPressed(97))
		{
			aimVelocity[1] = -maxSpeed > aimVelocity[1] - accel ? -maxSpeed : aimVelocity[1] - accel;
		}
		else if (InputScreen.isPressed(392))
		{
			aimVelocity[1] = maxSpeed < aimVelocity[1] + accel ? maxSpeed : aimVelocity[1] + accel;
		}
		aimBase[0] = aimBase[0] + (((aimVelocity[0] ^ Application.frameBudget) & 0x8000000) != 0
				? -(int) ((long) -aimVelocity[0] * Application.frameBudget >> 16) : (int) ((long) aimVelocity[0] * Application.frameBudget >> 16));
		aimBase[1] = aimBase[1] + (((aimVelocity[1] ^ Application.frameBudget) & 0x8000000) != 0
				? -(int) ((long) -aimVelocity[1] * Application.frameBudget >> 16) : (int) ((long) aimVelocity[1] * Application.frameBudget >> 16));
		aimBase[0] = aimBase[0] < 0 ? 0 : aimBase[0] > 65536 ? 65536 : aimBase[0];
		aimBase[1] = aimBase[1] < 0 ? 0 : aimBase[1] > groundMax ? groundMax : aimBase[1];
		// Braking applies only while no direction key is held.
		if (!InputScreen.isPressed(495))
		{
			if (aimVelocity[0] > 0)
			{
				aimVelocity[0] = 0 > aimVelocity[0] - decel ? 0 : aimVelocity[0] - decel;
			}
			else if (aimVelocity[0] < 0)
			{
				aimVelocity[0] = 0 < aimVelocity[0] + decel ? 0 : aimVelocity[0] + decel;
			}
			if (aimVelocity[1] > 0)
			{
				aimVelocity[1] = 0 > aimVelocity[1] - decel ? 0 : aimVelocity[1] - decel;
			}
			else if (aimVelocity[1] < 0)
			{
				aimVelocity[1] = 0 < aimVelocity[1] + decel ? 0 : aimVelocity[1] + decel;
			}
		}
		if (aimBase[0] <= 0 && aimVelocity[0] < 0)
			aimVelocity[0] = 0;
		else if (aimBase[0] >= 65536 && aimVelocity[0] > 0)
			aimVelocity[0] = 0;
		if (aimBase[1] == 0 && aimVelocity[1] < 0)
			aimVelocity[1] = 0;
		else if (aimBase[1] >= groundMax && aimVelocity[1] > 0)
			aimVelocity[1] = 0;
		int unusedX = 0;
		int unusedY = 0;
		// Practice mode 1 holds the camera centred while the crosshair still moves.
		if (practiceMode == 1)
		{
			panX = 32768;
		}
		else
		{
			panX = aimBase[0];
		}
		panY = aimBase[1];
		bobTimer += Application.frameBudget;
		// The bob timer wraps inside 18 bits so the weapon bob in drawWeapon stays periodic.
		bobTimer &= 0x3ffff;
		updateSway();
		// Only horizontal aim changes the camera (setCamera reads panX); vertical aim is applied
		// in projectPoint, so only horizontal movement asks render for a rebuild.
		if (InputScreen.isPressed(162) || InputScreen.isPressed(324) || (aimVelocity[0] < 0 ? -aimVelocity[0] : aimVelocity[0]) > 16)
		{
			needsCameraRefresh = true;
		}
	}
	
	/**
	 * The sway range is the crosshair's size as a fraction of the screen, scaled by swayAmount,
	 * which moves toward the firing or idle target by frameBudget per frame. Recoil ends once the
	 * target is reached. X and y follow sines at rates 126 and 109, so the path wanders instead of
	 * repeating a line.
	 */
	private void updateSway()
	{
		int baseX = aimBase[0];
		int baseY = aimBase[1];
		int scaleX = (crosshairImage.getRectWidth(0) < 0 ? -(-crosshairImage.getRectWidth(0) << 16) : crosshairImage.getRectWidth(0) << 16) / screenWidth;
		int scaleY = (crosshairImage.getRectHeight(0) < 0 ? -(-crosshairImage.getRectHeight(0) << 16) : crosshairImage.getRectHeight(0) << 16) / screenHeight;
		// The ranges use the sway amount from before this frame's adjustment.
		int rangeX = ((scaleX ^ swayAmount) & 0x8000000) != 0 ? -(int) ((long) -scaleX * swayAmount >> 16) : (int) ((long) scaleX * swayAmount >> 16);
		int rangeY = ((scaleY ^ swayAmount) & 0x8000000) != 0 ? -(int) ((long) -scaleY * swayAmount >> 16) : (int) ((long) scaleY * swayAmount >> 16);
		swayTarget = recoiling ? logic.getCrosshairBobFiring(logic.currentSlot) : logic.getCrosshairBobIdle(logic.currentSlot);
		int speed = 65536;
		if (swayAmount < swayTarget)
		{
			swayAmount += ((speed ^ Application.frameBudget) & 0x8000000) != 0 ? -(int) ((long) -speed * Application.frameBudget >> 16)
					: (int) ((long) speed * Application.frameBudget >> 16);
			if (swayAmount > swayTarget)
				swayAmount = swayTarget;
		}
		else if (swayAmount > swayTarget)
		{
			swayAmount -= ((speed ^ Application.frameBudget) & 0x8000000) != 0 ? -(int) ((long) -speed * Application.frameBudget >> 16)
					: (int) ((long) speed * Application.frameBudget >> 16);
			if (swayAmount < swayTarget)
				swayAmount = swayTarget;
		}
		if (recoiling && swayAmount == swayTarget)
			recoiling = false;
		int unusedX = 0;
		int unusedY = 0;
		int offsetX = ((rangeX ^ FixedPoint.sinLut(swayTimer * 126 & 0xffffff)) & 0x8000000) != 0
				? -(int) ((long) -rangeX * FixedPoint.sinLut(swayTimer * 126 & 0xffffff) >> 16)
				: (int) ((long) rangeX * FixedPoint.sinLut(swayTimer * 126 & 0xffffff) >> 16);
		int offsetY = ((rangeY ^ FixedPoint.sinLut((swayTimer * 109 & 0xffffff) + 4194304)) & 0x8000000) != 0
				? -(int) ((long) -rangeY * FixedPoint.sinLut((swayTimer * 109 & 0xffffff) + 4194304) >> 16)
				: (int) ((long) rangeY * FixedPoint.sinLut((swayTimer * 109 & 0xffffff) + 4194304) >> 16);
		swayTimer += Application.frameBudget;
		crosshairPos[0] = baseX + offsetX;
		crosshairPos[1] = baseY + offsetY;
	}

	/**
	 * The crosshair is centred on the aim point and the gun's right edge follows its x. The gun
	 * frame follows the cooldown, and its height comes from the reload dip, the idle bob, or the
	 * downward tilt. A positive height pushes the gun further down off-screen.
	 */
	private void drawWeapon(Graphics g)
	{
		int xa = ((crosshairPos[0] ^ (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16)) & 0x8000000) != 0
				? -(int) ((long) -crosshairPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16)
				: (int) ((long) crosshairPos[0] * (screenWidth < 0 ? -(-screenWidth << 16) : screenWidth << 16) >> 16);
		int ya = ((crosshairPos[1] ^ (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) -crosshairPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16)
				: (int) ((long) crosshairPos[1] * (screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16) >> 16);
		int type = 0;
		int idle = 1;
		crosshairImage.drawImage(g, 0, (xa < 0 ? -(-xa >> 16) : xa >> 16) - (crosshairImage.getRectWidth(0) >> 1),
				(ya < 0 ? -(-ya >> 16) : ya >> 16) - (crosshairImage.getRectHeight(0) >> 1));
		if (!logic.canFire())
		{
			int progress = logic.getCooldownFraction();
			// One frame always uses frame 0 and two frames use frame 1 while cooling down; with
			// more frames, under half the cooldown uses 1 and up to the end uses 2.
			if (weaponImage.numFrames == 1)
				type = 0;
			else if (weaponImage.numFrames == 2)
				type = 1;
			else if (progress < 32768)
				type = 1;
			else if (progress < 65536)
				type = 2;
			idle = 0;
		}
		int height = 0;
		short h = weaponImage.getRectHeight(type);
		if (logic.isReloading())
		{
			int reload;
			int wave;
			height = (((wave = FixedPoint.sinLut((reload = logic.getReloadProgress()) << 7)) ^ h) & 0x8000000) != 0 ? -(int) ((long) -wave * h >> 16)
					: (int) ((long) wave * h >> 16);
			idle = 0;
		}
		if (idle != 0)
		{
			// The idle bob is 3 x (1 + sine), so the gun moves between 0 and 6 pixels down.
			height = ((3 ^ 65536 + FixedPoint.sinLut(bobTimer << 6)) & 0x8000000) != 0 ? -(int) (-3L * (65536 + FixedPoint.sinLut(bobTimer << 6)) >> 16)
					: (int) (3L * (65536 + FixedPoint.sinLut(bobTimer << 6)) >> 16);
		}
		if (aimBase[1] > horizonMin)
		{
			int limit = groundMax - horizonMin;
			int tiltFraction;
			// The aim between 0.5 and 0.75 is eased through a half sine from 0 to 1: aim 0.625
			// gives 0.5 and aim 0.75 gives 1, the full skyShift drop.
			int tilt = FixedPoint.sinLut(((tiltFraction = (int) (((long) (aimBase[1] - horizonMin) << 16) / limit)) << 7) - 4194304 & 0xffffff) + 65536 >> 1;
			height += skyShift * tilt < 0 ? -(-(skyShift * tilt) >> 16) : skyShift * tilt >> 16;
		}
		weaponOffset = height;
		int tx = (xa < 0 ? -(-xa >> 16) : xa >> 16) - weaponImage.getRectWidth(0);
		weaponImage.drawImage(g, type, tx, screenHeight + height - h);
	}
	
	/**
	 * In play it draws the gun, pause icon and weapon icon, with the refused-switch frame while it
	 * lasts. In the weapon picker the icons slide up into a stack and the chosen one is framed
	 * once the slide ends. Then come the HUD, the clock and each phase's menu, prompt or dialog.
	 */
	public final void drawOverlay(Graphics g)
	{
		if (!isOverlayOpen())
		{
			if (logic.phase == 2)
			{
				drawWeapon(g);
				pauseMenuIcon.drawImage(g, 0, screenWidth - pauseMenuIcon.getRectWidth(0) - hudMarginX, screenHeight - pauseMenuIcon.getRectHeight(0) - hudMarginY);
				weaponMenuIndex = logic.currentSlot;
				weaponIcons.drawImage(g, weaponMenuIndex, hudMarginX, screenHeight - weaponIcons.getRectHeight(0) - hudMarginY);
				if (noSwitchFlash > 0)
				{
					noSwitchFlash = 0 > noSwitchFlash - Application.frameBudget ? 0 : noSwitchFlash - Application.frameBudget;
					GfxUtils.setColor(g, 267386880);
					g.drawRect(hudMarginX - 1, screenHeight - weaponIcons.getRectHeight(0) - hudMarginY - 1, weaponIcons.getRectWidth(weaponMenuIndex) + 2, weaponIcons.getRectHeight(weaponMenuIndex) + 2);
				}
			}
		}
		else if (gameState == 2)
		{
			for (int i = logic.availableCount - 1; i >= 0; i--)
			{
				int x = hudMarginX;
				int yStart = screenHeight - weaponIcons.getRectHeight(0) - hudMarginY;
				int yMax = screenHeight - (weaponIcons.getRectHeight(0) + hudMarginY) * (i + 1);
				int progress;
				// The slide fraction is weaponMenuTimer / 16384, moving each icon from the bottom
				// slot to its own stacked row.
				int y = FixedPoint.linearInterpolate(progress = (int) (((long) weaponMenuTimer << 16) / 16384L), yStart, yMax);
				int curSlot = logic.availableSlots[i];
				weaponIcons.drawImage(g, curSlot, x, y - i * 3);
				if (i == weaponMenuIndex && weaponMenuTimer >= 16384)
				{
					GfxUtils.setColor(g, 268435455);
					int boxY = yMax - i * 3;
					g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					g.drawRect(x - 1, boxY - 1, weaponIcons.getRectWidth(curSlot) + 2, weaponIcons.getRectHeight(curSlot) + 2);
				}
			}
		}
		if (logic.phase == 2)
			drawHud(g);
		drawTimer(g);
		switch (logic.phase)
		{
			case 0:
			case 1:
				// Phases 0 and 1 clear the menu area before drawing it, so the briefing text sits
				// on a solid panel.
				GfxUtils.fillRect(g, 0, actionMenu.area.x, actionMenu.area.y, actionMenu.area.width, actionMenu.area.height);
				actionMenu.draw(g);
				drawPrompt(g, blinkOn);
				return;
			case 2:
				actionMenu.draw(g);
				return;
			case 3:
				actionMenu.draw(g);
				drawPrompt(g, blinkOn);
				return;
			case 4:
				drawDialog(g);
				// A yes/no dialog replaces the blinking prompt with the two soft-key labels.
				if (confirmPrompt)
				{
					short y = FrontEnd.instance.commandBar.area.y;
					FrontEnd.instance.drawSoftKey(g, 0, "" + MultiLingual.get(98) + "", y,
						Screen.labelStyle, 0, 0);
					FrontEnd.instance.drawSoftKey(g, 1, "" + MultiLingual.get(99) + "", y,
						Screen.labelStyle, 0, 1);
					return;
				}
				drawPrompt(g, blinkOn);
				break;
			default:
				break;
		}
	}

	/**
	 * Within a band, animals are drawn before scenery, so that band's pieces cover its animals.
	 */
	private void drawLayer(Graphics g, int i)
	{
		if (practiceMode == 0) drawAnimals(g, i);
		drawScenery(g, i);
	}
	
	/**
	 * The camera is rebuilt first if horizontal aim changed, then the animals are sorted, the
	 * backdrop drawn and the bands drawn far to near. The foreground pans over four screens: with
	 * panX 0.5 on a 240-wide screen it starts at -360. The pause panel, when open, takes the place
	 * of the normal overlay.
	 */
	public final void render(Graphics g)
	{
		if (needsCameraRefresh)
		{
			setCamera(0);
			needsCameraRefresh = false;
		}
		sortAnimalsByDepth();
		drawBackdrop(g);
		if (ImageSequence.clipSet)
		{
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			ImageSequence.clipSet = false;
		}
		drawLayer(g, 2);
		drawLayer(g, 1);
		drawLayer(g, 0);
		ImageSequence frame = backdropLayers[6];
		int pan = -FixedPoint.linearInterpolate(panX, 0, foregroundWidth - GameScreen.screenWidth < 0 ? -(-(foregroundWidth - GameScreen.screenWidth) << 16) : foregroundWidth - GameScreen.screenWidth << 16);
		// The foreground moves by the camera scale times the extra height, the complement of the
		// (1 - scale) shift in projectPoint, so it moves against the scene behind it.
		int frameY = panHeight - frame.getRectHeight(0) - ((((getCameraScale() ^ (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16)) & 0x8000000)
				!= 0 ? -(int) ((long) -getCameraScale() * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)
				: (int) ((long) getCameraScale() * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)) < 0
				? -(-(((getCameraScale() ^ (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) -getCameraScale() * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)
				: (int) ((long) getCameraScale() * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)) >> 16)
				: (((getCameraScale() ^ (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16)) & 0x8000000) != 0
				? -(int) ((long) -getCameraScale() * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)
				: (int) ((long) getCameraScale() * (panHeight - screenHeight < 0 ? -(-(panHeight - screenHeight) << 16) : panHeight - screenHeight << 16) >> 16)) >> 16);
		int x = pan < 0 ? -(-pan >> 16) : pan >> 16;
		// Drawn at least once, then tiled to the right edge.
		do
		{
			frame.drawImage(g, 0, x, frameY);
		}
		while ((x += frame.getRectWidth(0)) < screenWidth);
		if (FrontEnd.gameMode == 0)
		{
			drawPopups(g);
		}
		if (gameState == 1)
		{
			if (ImageSequence.clipSet)
			{
				g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
				ImageSequence.clipSet = false;
			}
			FrontEnd.instance.drawPanel(g, activeScreen);
			activeScreen.draw(g);
			drawPauseTitle(g);
			return;
		}
		drawOverlay(g);
	}
	
	private void drawPauseTitle(Graphics g)
	{
		short y = FrontEnd.instance.commandBar.area.y;
		FrontEnd.instance.drawSoftKey(g, 0, "" + MultiLingual.get(97) + "", y,
			Screen.labelStyle, 0, 0);
	}

	/**
	 * The box is narrowed by the margins and the guide image, laid out once to measure its text,
	 * then made at least messageMinHeight tall and laid out again. Queueing phase 4 is what shows
	 * it.
	 */
	public static final void showDialog(String message, boolean confirm)
	{
		confirmPrompt = confirm;
		if (guideImage != null)
		{
			resultBox.area.width = (short) (screenWidth - toScreenX(borderPad) * 2 - guideImage.getRectWidth(0));
		}
		else
		{
			resultBox.area.width = (short) (screenWidth - toScreenX(borderPad) * 2);
		}
		resultBox.clear();
		resultBox.addText(bodyFont, message);
		resultBox.layout();
		resultBox.area.height = (short) (messageMinHeight > resultBox.contentArea.height + bodyFont.getFontHeight() / 2 ? messageMinHeight : resultBox.contentArea.height + bodyFont.getFontHeight() / 2);
		resultBox.layout();
		logic.queueTarget(4);
	}

	public static final void drawDialog(Graphics g)
	{
		if (gameState != 1 && gameState != 2)
		{
			int margin = toScreenX(borderPad);
			int unusedX = 0;
			int unusedY = 0;
			int endX = screenWidth - resultBox.area.width;
			int barY = screenHeight / 4;
			if (guideImage != null)
			{
				barY = (screenHeight - guideImage.getRectHeight(0)) / 2;
			}
			// the box slides in from the right edge
			resultBox.area.x = (short) FixedPoint.linearInterpolate(logic.elapsedTime * 4 - 32768, screenWidth, endX);
			resultBox.area.y = (short) barY;
			drawBox(g, resultBox, 199168, false);
			if (guideImage != null)
			{
				short boxHeight = resultBox.area.height;
				short imageHeight = guideImage.getRectHeight(0);
				guideImage.drawImage(g, 0, margin, barY + (boxHeight - imageHeight) / 2);
			}
		}
	}
	
	/**
	 * The band opens from its centre as elapsedTime x 8 grows from 0 to 1: at 0.0625 it is half
	 * open. The menu bar image is drawn above and below the open band.
	 */
	private static void drawBox(Graphics g, TextBox box, int color, boolean unused)
	{
		if (ImageSequence.clipSet)
		{
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			ImageSequence.clipSet = false;
		}
		short top = box.area.y;
		short height = box.area.height;
		int open = logic.elapsedTime * 8 < 0 ? 0 : logic.elapsedTime * 8 > 65536 ? 65536 : logic.elapsedTime * 8;
		int center = top + height / 2;
		int h = height * open < 0 ? -(-(height * open) >> 16) : height * open >> 16;
		int barTop = center - h / 2;
		GfxUtils.fillRect(g, 0, 0, barTop, screenWidth, h);
		box.draw(g);
		GfxUtils.setColor(g, 16777148);
		menubarImage.drawImage(g, 0, 0, barTop - menubarImage.getRectHeight(0));
		menubarImage.drawImage(g, 0, 0, barTop + h);
	}
	
	/**
	 * The pause panel takes all input while open. The weapon picker cancels on key 32768 and, once
	 * its slide ends, moves with keys 1 and 8 and confirms with 16. Dialogs take no input here. In
	 * play, 65536 pauses and 32768 opens the picker when more than one weapon is available and the
	 * gun can fire, and otherwise flashes the weapon icon.
	 */
	public final void handleInput()
	{
		if (gameState == 1)
		{
			activeScreen.update();
			return;
		}
		if (gameState == 2)
		{
			if (InputScreen.isTapped(32768))
			{
				GameScreen.clearKeys();
				gameState = 0;
				messageBox.clear();
				messageBox.layout();
			}
			if (weaponMenuTimer >= 16384)
			{
				if (InputScreen.isTapped(1))
				{
					weaponMenuIndex = logic.availableCount - 1 < weaponMenuIndex + 1 ? logic.availableCount - 1 : weaponMenuIndex + 1;
					GameScreen.clearKeys();
					messageBox.clear();
					messageBox.addText(Screen.bodyFont, "" + MultiLingual.get(1) + "\n" + HuntSim.getWeaponName(logic.availableSlots[weaponMenuIndex]));
					messageBox.layout();
					return;
				}
				if (InputScreen.isTapped(8))
				{
					weaponMenuIndex = 0 > weaponMenuIndex - 1 ? 0 : weaponMenuIndex - 1;
					GameScreen.clearKeys();
					messageBox.clear();
					messageBox.addText(Screen.bodyFont, "" + MultiLingual.get(1) + "\n" + HuntSim.getWeaponName(logic.availableSlots[weaponMenuIndex]));
					messageBox.layout();
					return;
				}
				if (InputScreen.isTapped(16))
				{
					messageBox.clear();
					messageBox.layout();
					selectWeapon(logic.availableSlots[weaponMenuIndex]);
					gameState = 0;
					GameScreen.clearKeys();
				}
			}
			return;
		}
		if (gameState == 3)
		{
			return;
		}
		if (logic.phase != 1 && logic.phase != 4 && logic.phase != 3 && logic.phase != 0)
		{
			if (InputScreen.isTapped(65536))
			{
				openPauseMenu();
				GameScreen.clearKeys();
				return;
			}
			if (InputScreen.isTapped(32768))
			{
				if (logic.availableCount > 1 && logic.canFire())
				{
					gameState = 2;
					// The picker opens on the current weapon, so a confirm without moving keeps
					// it.
					for (int i = 0; i < logic.availableCount; i++)
					{
						if (logic.availableSlots[i] == logic.currentSlot)
						{
							weaponMenuIndex = i;
							break;
						}
					}
					showDefaultMenu();
					messageBox.clear();
					messageBox.addText(Screen.bodyFont, "" + MultiLingual.get(1) + "\n" + HuntSim.getWeaponName(logic.currentSlot));
					messageBox.layout();
					weaponMenuTimer = 0;
					GameScreen.clearKeys();
					return;
				}
				noSwitchFlash = 16384;
				return;
			}
		}
	}
}
