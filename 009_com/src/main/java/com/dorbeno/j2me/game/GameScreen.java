package com.dorbeno.j2me.game;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import unnamed.TextLabel;
import unnamed.SceneCanvas;
import unnamed.Rect;
import unnamed.BaseCanvas;
import unnamed.ItemListener;
import unnamed.SpriteSheet;
import unnamed.TextRenderer;
import unnamed.AtlasLoader;
import unnamed.Menu;
import unnamed.Button;
import unnamed.Banner;
import unnamed.Container;
import unnamed.Cache;

public final class GameScreen extends BaseCanvas implements ItemListener {
	public static Match state;

	public static boolean isGameStarted = false;

	public static boolean paused = false;

	public static int gameMode = 0;

	private static int selectedOption = -1;

	public static int[] bonusPoints = new int[2];

	private static int moveStep = 1;

	private static int moveDelay = 64;

	public static int scrollX = 0;

	public static int scrollY = 0;

	/**
	 * This is 0.5 in 16.16 fixed point, where 65536 stands for 1.0.
	 */
	public static int halfUnit = 32768;

	private static AtlasLoader imageBankA;

	private static AtlasLoader ballAnim;

	private static AtlasLoader cueImage;

	private static AtlasLoader dialogBox;

	private static Image backgroundImage;

	private static Image background;

	private static boolean loaded = false;

	private static boolean isEightBall = false;

	private static SpriteSheet[] ballSprites = new SpriteSheet[9];

	private static SpriteSheet[] ballHighlights;

	private static SpriteSheet ballShadow;

	private static SpriteSheet cueSprite;

	private static SpriteSheet clipPlayer;

	private static SpriteSheet arrowSprite;

	private static SpriteSheet[] barSprites = new SpriteSheet[2];

	private static SpriteSheet bubbleSprite;

	private static SpriteSheet background2;

	public static TextRenderer font;

	private static TextRenderer font2 = null;

	private static String[] ballColorNames = new String[] { "white", "yellow",
			"blue", "red", "purple", "orange", "green", "wine", "black" };

	private static int[] ballCounts = new int[] { 5, 0, 8, 8, 0, 0 };

	private static String[] modeNames = new String[] { "", "practice", "time",
			"trick", "talent", "venue" };

	private static String[][] optionNames = new String[][] {
			{ "8BallUK", "8BallUS", "9Ball", "Straight", "Killer" },
			{ "" },
			{ "0", "1", "2", "3", "4", "5", "6", "7" },
			{ "impossibledouble", "zigzag", "basic_screw", "bannanaplant",
					"long_screw", "tight_angle", "minefield",
					"middle_pocket_9ball" },
			{ "" }, { "" } };

	/**
	 * There are nine entries here, more than the longest option list, which has eight.
	 */
	private static int[] optionEnabled = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * There is one limit per time-mode option, in milliseconds. For example, 145000 is 2 minutes
	 * 25 seconds.
	 */
	private static int[] timeLimits = new int[] { 120000, 120000, 120000,
			120000, 115000, 100000, 145000, 120000 };

	private static int[] emptyList = new int[0];

	public static int[][] scoreTable = new int[3][6];

	private static int[][] pathPoints = new int[2][3];

	public static String currentLine = new String();

	public static int level = 1;

	public static int levelEnd = 2;

	public static boolean isAiMode = false;

	private static int[] playerSlots = new int[4];

	private static Menu currentMenu = null;

	public static Menu mainMenu = new Menu();

	private static Button menuGame = new Button(false);

	private static Button menuRules = new Button(true);

	private static Button continueButton = new Button(true);

	private static Button exitButton = new Button(true);

	private static Button menuMain = new Button(true);

	private static boolean dialogOpen = false;

	private static boolean inputLocked = false;

	private static Banner banner = new Banner();

	public static Menu historyPanel = new Menu();

	private static Button replayItem = new Button(false);

	private static Button nextButton = new Button(true);

	private static Button keyState2 = new Button(true);

	private static Button backButton = new Button(true);

	private int blinkTimer = 0;

	private int blinkPeriod = 500;

	private static boolean active = false;

	private static int elapsed = 0;

	private static int shotCounter = 0;

	public static boolean autoRunLevel = true;

	private static int aimMode = 1;

	private static int aimTimer = 0;

	private static int aimState = 0;

	private static int lastBall = -1;

	public static int aiCommand = -1;

	public static String message;

	private static boolean isReplayReady = false;

	private int currentFrame = -1;

	private static String[] cameraNames;

	private static String[] backgroundNames;

	private static String[] backgroundColorNames;

	private static int overlayHeight;

	private static int ballHeight;

	private int ballImageIndex = -1;

	private int lastMenuIndex = -1;

	private static byte[][] overlayImageData;

	private static byte[][] scoreImageData;

	private static int lastPlayer = -1;

	public static int difficulty = 1;

	private static int frameCount = 0;

	private static int frameCount2 = 0;

	private static boolean replayStarted = false;

	private static int bounceCount = 0;

	private static int comboCount = 0;

	private static int[] shotVector = new int[3];

	public static byte[] currentReplay;

	public static int extraCount = 0;

	public static byte[] lastSnapshot;

	private static byte[] currentSnapshot;

	public static Vector currentRecords = new Vector();

	private static Vector backupFrames = new Vector();

	private static int[] speedSteps = new int[] { 256, 2048, 16384 };

	private static int currentSound = 0;

	private int joystickCue = 0;

	private static boolean gravityOn = false;

	private static int cooldown = 0;

	private static int[] touchStart = new int[2];

	private static int[] touchLast = new int[2];

	private static int[] touchDelta = new int[2];

	private static int[][] pocketRows;

	private static int[][] ballRows;

	private static int[][] ballCols;

	private static final int[][] groupTable;

	private static int[] cushionHeights;

	private static int[] cushionLimits;

	private static int cueY;

	private static int cueLimit;

	private static int cueSpan;

	private static int imageOffsetX;

	private static int[][][] levelTable;

	private static int[] cameraIndices;

	private static int[] triangleFlags;

	private static int[] edgeDirX;

	private static int[] edgeDirY;

	private static int[] edgeDirZ;

	private static int[][][] polyFaces;

	private static int[] polyNormals;

	private static int activeFace;

	private static int[] cameraPos;

	private static int[] cameraDir;

	private static int[] faceVisible;

	private static int[] faceDepth;

	private static int[] faceShade;

	private final int rowHeight = BaseCanvas.scaleY(4);

	/**
	 * The bar's height is 28 rows plus one pixel, so the outline includes its last line.
	 */
	private final Rect barRect = new Rect(BaseCanvas.scaleX(6),
			BaseCanvas.scaleY(60), BaseCanvas.scaleX(12), rowHeight * 28 + 1);

	private final int cellHeight = BaseCanvas.scaleY(6);

	/**
	 * The time box is three cells tall plus one pixel.
	 */
	private final Rect timeRect = new Rect(BaseCanvas.scaleX(4),
			BaseCanvas.scaleY(95), BaseCanvas.scaleX(12), cellHeight * 3 + 1);

	private int padding = BaseCanvas.scaleX(10);

	private static String browseLabel;

	private static int footerX;

	private static int animTimer;

	private int menuSelectedItem;

	private static int cueLength;

	private static int angleSpeed;

	private static int angleFixed;

	private static int currentAngle;

	private static String[] messageText;

	private static String fontName;

	private static int[] labelWidths;

	private static int rangeWidth;

	private static Rect clipRect;

	private static int[] aimLineStart;

	private static int[] aimLineEnd;

	private static int[] aimTrailA;

	private static int[] origin;

	private static int[] nearPos;

	private static int[] nearEnd;

	private static int[] savedPos;

	private static int[] savedDir;

	private static int lastRank;

	private static boolean aimingActive;

	private static int[] pocketAngles;

	private static int[] distanceTable;

	public static int[] cameraOffset;

	private static int[] cueAim;

	private static int[] cueSpin;

	private static int[][] quadPoints;

	private static int[][] pentaPoints;

	private static final short[] fanTriangles;

	private static final short[] quadOrder;

	private static final short[] tipTriangle;

	private static int[][] heptaPoints;

	private static final short[] sideTriangles;

	private static final short[] sideQuad;

	private static final int[] colorTable;

	private static int[] boundsPoint;

	private static int[] scratchB;

	private static int[] scratchC;

	private static int[] cameraVector;

	private static final int[][] pocketNormals;

	private static int[][] dynamicObjects;

	private static int[][] edgeBuffer;

	private static int[] ballScreenPoints;

	private static int[][] ballPositions;

	private static int[] ballHits;

	private static int visibleBalls;

	private static int[] ballAngles;

	private static int[] ballAlpha;

	private static int[][] ballPaths;

	private static int[] velocityX;

	private static int[] normal;

	private static int[] vectorA;

	private static int[] tmpVelocity;

	private int[] cushionOffset = new int[3];

	private int[] cushionDir = new int[3];

	private int[] dirUnused = new int[3];

	private static int[] dirA;

	private static int[] cosTable;

	private static int[] dirTemp;

	public static boolean dirty;

	private static int[] labelBounds;

	private static String statusText;

	private static String hintText;

	private static int statusTimer;

	private static int hintTimer;

	private static boolean canShoot;

	private static boolean canPlace;

	private static int fadeAmount;

	private static Banner titleBar;

	private static Banner bottomPanel;

	private static int shotTimer;

	private static int bottomTextId;

	public static boolean isNetGame;

	public static boolean bottomVisible;

	private static GamePanel currentPanel;

	private static SpriteSheet cueBall;

	static {
		int[] unitZ = { 0, 0, 65536 };
		pocketRows = new int[4][4];
		ballRows = null;
		ballCols = new int[4][4];
		groupTable = new int[][] { { 7, 6 }, { 9, 10 }, { 4, 5 }, { 12, 11 },
				{ 2, 3 }, { 14, 13 } };
		// Heights and limits are 16.16 values. For example, 1310720 is 20.0 and 8519680 is 130.0.
		cushionHeights = new int[] { 15728640, 2097152, 1310720, 1310720,
				1310720 };
		cushionLimits = new int[] { 26214400, 8519680, 8519680, 8519680,
				8519680 };
		cueY = 0;
		cueLimit = 0;
		cueSpan = 0;
		imageOffsetX = 0;
		levelTable = new int[15][4][3];
		// cameraIndices and triangleFlags line up with the 15 rows of levelTable, one entry per
		// row.
		cameraIndices = new int[] { 0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2, 4, 4, 2, 3 };
		triangleFlags = new int[] { 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1 };
		edgeDirX = new int[] { -65536, 65536, 65536 };
		edgeDirY = new int[] { 65536, -65536, 65536 };
		edgeDirZ = new int[] { -65536, -65536, 65536 };
		polyFaces = null;
		polyNormals = null;
		activeFace = -1;
		cameraPos = new int[2];
		cameraDir = new int[3];
		faceVisible = new int[2];
		faceDepth = new int[3];
		faceShade = new int[3];
		browseLabel = "浏览";
		footerX = 0;
		animTimer = 0;
		// The cue is two fifths of the screen width. For example, width 240 gives 96 pixels.
		cueLength = 2 * BaseCanvas.screenWidth / 5;
		angleSpeed = 0;
		// cue length as 16.16 fixed point
		angleFixed = cueLength < 0 ? -(-cueLength << 16) : cueLength << 16;
		currentAngle = -1;
		messageText = new String[2];
		fontName = "";
		labelWidths = new int[2];
		clipRect = new Rect(0, 0, 0, 0);
		aimLineStart = new int[2];
		aimLineEnd = new int[2];
		aimTrailA = new int[2];
		origin = new int[2];
		nearPos = new int[2];
		nearEnd = new int[2];
		savedPos = new int[2];
		savedDir = new int[2];
		lastRank = -1;
		aimingActive = false;
		// These are 16.16 values: 786432 is 12.0 and 2097152 is 32.0.
		pocketAngles = new int[] { 786432, 1179648, 1572864, 2097152 };
		distanceTable = new int[] { 1572864, 1966080, 2359296, 2752512 };
		cameraOffset = new int[3];
		cueAim = new int[3];
		cueSpin = new int[3];
		quadPoints = new int[4][3];
		pentaPoints = new int[5][3];
		fanTriangles = new short[] { 0, 1, 2, 0, 2, 3, 2, 4, 3 };
		quadOrder = new short[] { 3, 0, 1, 2 };
		tipTriangle = new short[] { 2, 4, 3 };
		heptaPoints = new int[7][3];
		sideTriangles = new short[] { 0, 1, 5, 0, 6, 1 };
		sideQuad = new short[] { 6, 0, 1, 5 };
		colorTable = new int[] { 19660, 47185, 58326, 58982 };
		boundsPoint = new int[3];
		scratchB = new int[3];
		scratchC = new int[3];
		cameraVector = new int[3];
		pocketNormals = new int[][] { { -1493877, -1585471, 0 },
				{ 1493877, -1585471, 0 } };
		dynamicObjects = new int[9][3];
		edgeBuffer = new int[2][4];
		ballScreenPoints = new int[2];
		// Per-ball buffers here have a fixed 16 slots, independent of Match.maxBalls.
		ballPositions = new int[16][4];
		ballHits = new int[16];
		// These arrays are sized by Match.maxBalls, so Match must be loadable when this class
		// initialises.
		ballAngles = new int[Match.maxBalls];
		ballAlpha = new int[Match.maxBalls];
		ballPaths = new int[Match.maxBalls][3];
		velocityX = new int[4];
		normal = new int[3];
		vectorA = new int[3];
		// This starts as the unit Z vector, 1.0 in 16.16.
		tmpVelocity = new int[] { 0, 0, 65536 };
		int[] unitZCopy = { 0, 0, 65536 };
		dirA = new int[] { 0, 65536 };
		// These are plus and minus cos 45° in 16.16: 46341 / 65536 ≈ 0.7071.
		cosTable = new int[] { 46341, -46341 };
		int[] unitX = { 65536, 0 };
		dirTemp = new int[3];
		dirty = true;
		labelBounds = new int[4];
		canShoot = true;
		canPlace = true;
		// Full opacity is 65536, which is 1.0 in 16.16.
		fadeAmount = 65536;
		isNetGame = false;
		bottomVisible = false;
		currentPanel = null;
		cueBall = null;
	}

	/**
	 * Valid indices are 0 to 7. Any other value returns the fallback text instead of throwing.
	 */
	private static String getName(int index) {
		switch (index) {
		case 0:
			return "玩家1";
		case 1:
			return "玩家2";
		case 2:
			return "玩家3";
		case 3:
			return "玩家4";
		case 4:
			return "玩家5";
		case 5:
			return "玩家6";
		case 6:
			return "玩家7";
		case 7:
			return "玩家8";
		default:
			return "错误";
		}
	}

	/**
	 * Only modes 0, 2 and 3 have names. Other modes, and out-of-range options, return an empty
	 * string.
	 */
	public static String getOptionName(int mode, int option) {
		switch (mode) {
		case 0:
			switch (option) {
			case 0:
				return "\u82f1\u5f0f\u843d\u888b";
			case 1:
				return "\u7f8e\u5f0f\u843d\u888b";
			case 2:
				return "\uff19\u7403";
			case 3:
				return "\u76f4\u7403";
			case 4:
				return "\u6740\u624b\u6a21\u5f0f";
			default:
				return "";
			}
		case 2:
			switch (option) {
			case 0:
				return "\u91d1\u5b57\u5854";
			case 1:
				return "\u7ffb\u5e93";
			case 2:
				return "\u7784\u51c6\u5668";
			case 3:
				return "\u70b9\u5bf9\u70b9";
			case 4:
				return "\u8bbe\u7f6e\u969c\u788d";
			case 5:
				return "\u89d2\u7403";
			case 6:
				return "\u8f66\u8f6e";
			case 7:
				return "\u4e5d\u7403\u6216\u6e05\u53f0";
			default:
				return "";
			}
		case 3:
			switch (option) {
			case 0:
				return "\u975e\u51e1\u53cc\u51fb";
			case 1:
				return "\u4e4b\u5b57\u5f62";
			case 2:
				return "\u57fa\u672c\u6413\u7403";
			case 3:
				return "\u9999\u8549\u6811";
			case 4:
				return "\u8fdc\u7a0b\u6413\u7403";
			case 5:
				return "\u6b7b\u89d2\u7403";
			case 6:
				return "\u96f7\u533a";
			case 7:
				return "\u4e2d\u888b\u4e5d\u7403";
			default:
				return "";
			}
		default:
			break;
		}
		return "";
	}

	/**
	 * Indices 0 to 5 cover the six stat entries. Anything else yields an empty string.
	 */
	public static String getStatName(int index) {
		switch (index) {
		case 0:
			return "\u51fb\u7403";
		case 1:
			return "\u5165\u7403";
		case 2:
			return "\u8fdb\u884c\u7684\u6e38\u620f";
		case 3:
			return "\u8d62\u5f97\u7684\u6e38\u620f";
		case 4:
			return "\u6700\u957f\u8fde\u51fb";
		case 5:
			return "\u6700\u4f73\u4e00\u6746\u7403";
		default:
			return "";
		}
	}

	/**
	 * The constructor replaces the static state, so creating a second screen resets the match
	 * shared by all static users.
	 */
	public GameScreen() {
		state = new Match();
		imageBankA = new AtlasLoader("/game.is.anim", false, false);
		clipPlayer = imageBankA.getSheet("replay");
		arrowSprite = imageBankA.getSheet("ballspin");
		barSprites[0] = imageBankA.getSheet("topbar");
		barSprites[1] = imageBankA.getSheet("bottombar");
		cueSprite = imageBankA.getSheet("topshadow");
		bubbleSprite = imageBankA.getSheet("bubble");
		font = SceneCanvas.iconRenderer;
		font2 = SceneCanvas.titleFont;
		ballAnim = new AtlasLoader("/balls.is.anim", false, false);
		// ballSprites has 9 slots, one per entry of ballColorNames. Adding a colour name needs a
		// larger array.
		for (int i = 0; i < ballColorNames.length; i++)
			ballSprites[i] = ballAnim
					.getSheet(new StringBuffer().append("ball-")
							.append(ballColorNames[i]).toString());
		cueImage = new AtlasLoader("/shadow.is.anim", false, false);
		ballShadow = cueImage.getSheet("ball-shadow");
		dialogBox = new AtlasLoader("/stripes.is.anim", false, false);
		SpriteSheet stripes = null;
		int start = 0;
		// There is one highlight sheet per frame of ballSprites[0], so ballSprites must be filled
		// before this line.
		ballHighlights = new SpriteSheet[ballSprites[0].count];
		// find the first numbered stripe sheet present in the bank
		while (stripes == null) {
			String key = new StringBuffer()
					.append("ball-stripe-")
					.append(Cache.padLeft(start + 1, 2, '0'))
					.toString();
			stripes = dialogBox.getSheet(key);
			if (stripes == null)
				start++;
		}
		// The stride depends on the frame count of the white ball. With fewer than 10 frames,
		// every other stripe sheet is taken. For example, 8 frames and start = 0 load sheets 01,
		// 03, 05 … 15. With 10 or more frames the sheets are taken in sequence.
		int step = ballHighlights.length < 10 ? 2 : 1;
		for (int i = 0; i < ballHighlights.length; i++) {
			String key = new StringBuffer()
					.append("ball-stripe-")
					.append(Cache.padLeft(start + i * step + 1, 2, '0'))
					.toString();
			ballHighlights[i] = dialogBox.getSheet(key);
		}
		// Both flags come from the frame count of the first stripe sheet, so they depend on which
		// bank was loaded. With 8 frames both are true. With 12 frames only the first is true.
		loaded = ballHighlights[0].count < 16;
		isEightBall = ballHighlights[0].count == 8;
		loadCameras();
		applyCamera(0);
		initTrigTable();
		// Rules are set up for two players and the current gameMode before the match applies that
		// mode.
		Match.setupRules(gameMode, 2);
		state.applyMode(gameMode);
		Court.init();
		refreshMainMenu();
		// Bounds are shorts, so screen sizes above 32767 would wrap.
		mainMenu.bounds.width = (short) BaseCanvas.screenWidth;
		mainMenu.bounds.x = 0;
		// This centres the menu using the height it has at this moment. layoutMainMenu() below
		// recomputes the height but does not move y again. For example, screenHeight 320 and
		// height 100 give y = 110.
		mainMenu.bounds.y = (short) ((BaseCanvas.screenHeight - mainMenu.bounds.height) / 2);
		mainMenu.addItem(menuGame);
		mainMenu.addItem(menuRules);
		mainMenu.addItem(continueButton);
		mainMenu.addItem(menuMain);
		mainMenu.addItem(exitButton);
		mainMenu.listener = this;
		// This sets the height from the visible items only, so it must run after all items are
		// added.
		layoutMainMenu();
		mainMenu.selectPrevious();
		refreshReplayMenu();
		historyPanel.bounds.width = (short) BaseCanvas.screenWidth;
		historyPanel.bounds.x = 0;
		// The replay panel is fixed at four menu lines, one per item added below.
		historyPanel.bounds.height = (short) (4 * GameMainScreen.menuFont.getLineHeight(0));
		historyPanel.bounds.y = (short) ((BaseCanvas.screenHeight - historyPanel.bounds.height) / 2);
		historyPanel.addItem(replayItem);
		historyPanel.addItem(nextButton);
		historyPanel.addItem(keyState2);
		historyPanel.addItem(backButton);
		historyPanel.listener = this;
		historyPanel.selectPrevious();
		banner.alignment = 3;
		banner.lineHeight = SceneCanvas.measureFont.getHeight() - BaseCanvas.scaleX(1);
		// The banner is inset by 1/16 of the width on the left and spans 7/8 of it, leaving equal
		// margins. For example, width 240 gives x = 15 and width 210.
		banner.bounds.x = (short) (BaseCanvas.screenWidth / 16);
		banner.bounds.width = (short) (BaseCanvas.screenWidth * 7 / 8);
		// The banner's height leaves room for one line of the bottom font.
		banner.bounds.height = (short) (BaseCanvas.screenHeight - SceneCanvas.bottomFont
				.getLineHeight(0));
		titleBar = new Banner();
		titleBar.alignment = 1;
		titleBar.lineHeight = font2.getHeight() - BaseCanvas.scaleX(1);
		titleBar.bounds.width = (short) BaseCanvas.scaleX(150);
		titleBar.bounds.height = (short) (BaseCanvas.screenHeight / 2);
		bottomPanel = new Banner();
		bottomPanel.alignment = 1;
		// The bottom panel copies the title bar's line height and size, so the title bar must be
		// configured first.
		bottomPanel.lineHeight = titleBar.lineHeight;
		bottomPanel.bounds.width = titleBar.bounds.width;
		bottomPanel.bounds.height = titleBar.bounds.height;
		// The screen is flagged as started only after every menu and banner is built.
		super.started = true;
	}

	public static void refreshMainMenu() {
		menuGame.label = new TextLabel(GameScreen.font, "游戏菜单");
		if (!GameMainScreen.introDone)
			menuRules.label = new TextLabel(SceneCanvas.titleFont, "显示说明");
		else
			menuRules.label = new TextLabel(SceneCanvas.titleFont, "隐藏说明");
		continueButton.label = new TextLabel(SceneCanvas.titleFont, "放弃");
		menuMain.label = new TextLabel(SceneCanvas.titleFont, "演示");
		exitButton.label = new TextLabel(SceneCanvas.titleFont, "主菜单");
		mainMenu.layoutItems();
	}

	public static void refreshReplayMenu() {
		replayItem.label = new TextLabel(GameScreen.font, "回放");
		nextButton.label = new TextLabel(SceneCanvas.titleFont, "上一击球");
		keyState2.label = new TextLabel(SceneCanvas.titleFont, "上个一杆球");
		backButton.label = new TextLabel(SceneCanvas.titleFont, "保存回放");
		historyPanel.layoutItems();
	}

	/**
	 * The height is the number of non-hidden buttons times one menu line. Hiding a button
	 * therefore shrinks the menu, and the caller must lay it out again.
	 */
	private static void layoutMainMenu() {
		mainMenu.bounds.height = 0;
		for (int i = 0; i < mainMenu.items.size(); i++) {
			Button b = (Button) mainMenu.items.elementAt(i);
			if (!b.hidden)
				mainMenu.bounds.height += GameMainScreen.menuFont.getLineHeight(0);
		}
	}

	/**
	 * Only the most recent container is kept, and the cast assumes every event source is a Menu.
	 */
	public final void onContainerEvent(Container item) {
		currentMenu = (Menu) item;
	}

	/**
	 * When matchType is 1, no menu is rebuilt or selected, but dialogOpen is still set.
	 * currentMenu keeps whatever it held before.
	 */
	private void showMainMenu() {
		setButtonLabels(-1);
		if (Match.matchType != 1) {
			if (hasControlHints())
				menuRules.hidden = false;
			else
				menuRules.hidden = true;
			if (GameMainScreen.screenMode == 4)
				continueButton.hidden = true;
			else
				continueButton.hidden = false;
			// The demo entry is shown only when matchType is 3, demo is enabled, and the match
			// phase is not 4.
			menuMain.hidden = Match.matchType != 3 || !Match.demoEnabled
					|| state.phase == 4;
			// Labels are rebuilt before layout so that the chosen rules text matches introDone
			// before heights are summed.
			refreshMainMenu();
			layoutMainMenu();
			mainMenu.selectPrevious();
			currentMenu = mainMenu;
		}
		dialogOpen = true;
	}

	/**
	 * Unlike showMainMenu, this always switches currentMenu, whatever the matchType.
	 */
	private void showReplayMenu() {
		dialogOpen = true;
		setButtonLabels(-1);
		refreshReplayMenu();
		historyPanel.selectPrevious();
		currentMenu = historyPanel;
	}

}
