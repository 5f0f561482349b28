package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Archive;
import com.dorbeno.j2me.lib.gfx.Picture;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Scale;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Sprite;
import com.dorbeno.j2me.lib.ui.view.BaseScreen;
import com.dorbeno.j2me.lib.ui.view.Layout;
import com.dorbeno.j2me.lib.ui.view.Scene;
import com.dorbeno.j2me.lib.ui.view.View;
import com.dorbeno.j2me.lib.ui.widget.Renderable;
import com.dorbeno.j2me.lib.ui.widget.Widget;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameScreen
  extends BaseScreen
  implements Renderable {

	// --- static fields ---

	public static MainCanvas gameState;
	public static boolean paused = false;
	public static boolean inMenu = false;
	public static boolean aimingEnabled = false;
	private static boolean loaded = false;
	public static int replayMoves = 0;
	public static boolean dirty = false;
	public static int[] cursorPos = null;
	/**
	 * One counter per player, indexed 0 and 1, like the other two-entry per-player arrays.
	 */
	public static int[] ballsPotted = new int[2];
	public static int frameScale = 1;
	private static int cueAngle = 64;
	public static int aimX = 0;
	public static int selectedIndex = 0;
	/**
	 * 32768 is 0.5 in 16.16 fixed point.
	 */
	public static int menuOffset = 32768;
	private static int lastTick = 0;
	private static int angle = 0;
	private static Archive archive;
	private static Archive matrixRes;
	private static Archive[] spriteArchives;
	private static Image bgImage;
	private static Image wallImage;
	private static boolean inGame = false;
	private static boolean isAIMove = false;
	private static Picture[] ballSprites = new Picture[8];
	private static Picture shadowSprite;
	private static Picture[] ballImages = new Picture[8];
	private static Picture ballShadowImage;
	private static Image backImage;
	private static Picture cursorFrame;
	private static Picture ballSpinImage;
	private static Picture markerFrame;
	private static Picture crosshairSprite;
	private static Picture[] arrowSprites = new Picture[2];
	private static Picture barSprite;
	private static Sprite graphicsContext;
	private static Sprite indicatorBar = null;
	private static Sprite menuFont;
	private static String[] ballColors;
	public static int[][] stats;
	private static Layout layoutManager;
	private static View pagePanel;
	private static View bottomBarLayout;
	private static int[][] vertexBuffer;
	private static String statusText;
	private static boolean clipDirty;
	private static int[] originOffset;
	private static Scene dialog;
	public static Scene mainMenu;
	private static Widget controller;
	private static Widget optionsButton;
	private static Widget aidButton;
	private static Widget settingsButton;
	private static Widget demoButton;
	private static Widget backButton;
	private static Widget forceWinButton;
	private static Widget forceWinAllButton;
	private static Widget returnButton;
	public static boolean dialogOpen;
	private static boolean hasOverlay;
	private static Scene optionsPanel;
	private static Widget optionsController;
	private static Widget difficultyEasy;
	private static Widget difficultyNormal;
	private static Widget difficultyHard;
	private static Widget cameraA;
	private static Widget clearCommand;
	private static Widget cameraB;
	private static Widget cameraC;
	private static Widget menuSecondary;
	private static View messageBox;
	private static View bottomLayout;
	private static Scene gameMenu;
	private static Widget downButton;
	private static Widget gameMenuBackButton;
	private static Widget buttonPanel;
	private static Widget exitButton;

	// --- instance fields ---
	private int frameTime = 0;
	private int frameLimit = 500;

	private static boolean isFinal;
	private static int lineStart;
	private static int lineCount;
	public static boolean isBreakShot;
	private static int pageIndex;
	private static int modeIndex;
	private static int frameIndex;
	private static int lastSlot;
	public static int lastScene;
	private static int screenWidth;
	private static int screenHeight;
	public static Rect clipRect;
	private static int viewX;
	private static int viewY;
	private static short titleKind;
	private static short panelWidth;
	private BaseScreen parentScreen;
	private Widget ballView;
	private boolean focusOnBack;
	private int currentLevel;
	private static String[][] levelImageNames;
	private static String[][] cushionNames;
	private static int tick;
	private int hoverIndex;
	private static int frameCount;
	public static int menuState;
	private static int elapsedMs;
	private static int fadeLevel;
	private static boolean stopped;
	private static int animFrame;
	private static int cursorY;
	private static boolean showHints;
	private static int[] tempVector2;
	private static int[] aimVector;
	private static int[] tempVector3;
	public static byte[] tableData;
	private static int lastValue;
	private static int ballCount;
	public static byte[] replayData;
	private static byte[] saveBuffer;
	private static Vector currentBreak;
	private static Vector bestBreak;
	private static int[] scaleTable;
	private static int delayTicks;
	private int pendingIndex;
	private static boolean isReady;
	private static int spinAngle;
	private static int[] cursorStart;
	private static int[] cursorEnd;
	private static int[] cursorDelta;
	private static int[][] viewMatrix;
	private static int[][] savedMatrix;
	private static int[][] projMatrix;
	private static final int[][] keyGroups;
	private static int[][] shotPaths;
	private static int[][] smallScreenCamera;
	private static int[][] largeScreenCamera;
	private static int zoomFactor;
	private static int cameraYaw;
	private static int cameraPitch;
	private static int cameraDistance;
	private static int cameraHeight;
	private static int cameraRoll;
	private static int[][][][] ballQuads;
	private static int[] frameSequence;
	private static int[] frameFlips;
	private static int[] leftVector;
	private static int[] rightVector;
	private static int[] backVector;
	private static int levelIndex;
	private static int[] screenPoint;
	private static int[] worldPoint;
	private static int[] projectedPoint;
	private static int[] rayOrigin;
	private static int[] rayDirection;
	private static boolean cameraMoved;
	private static boolean cameraLocked;
	private static int panelTop;
	private static final int rowHeight;
	private static final Rect listRect;
	private static final int lineHeight;
	private static final Rect footerRect;
	private static int marginX;
	private static int labelWidth;
	private static int panelColour;
	private static int highlightColour;
	private static int textColour;
	private static int successColour;
	private static int indentX;
	private static String titleText;
	private static int titleWidth;
	private static String messageText;
	private static String subMessageText;
	private static int messageTimer;
	private static int messageLine;
	private int countdown;
	private static int sliderWidth;
	private static int sliderPos;
	private static int sliderWidthFixed;
	private static int highlightedRow;
	public static String[] ballLabels;
	private static String scoreText;
	private static int[] ballScores;
	private static String[] ballValueTexts;
	private static Rect dirtyRect;
	private static int[] frameScores;
	private static int[] breakScores;
	private static int[] highBreaks;
	private static int[] pottedCounts;
	private static int[] foulCounts;
	private static int[] missCounts;
	private static int[] safetyCounts;
	private static int[] snookerCounts;
	private static int winner;
	private static boolean gameOver;
	private static int[] maxPowers;
	private static int[] breakPowers;
	private static final int[] minPowers;
	private static final int[] aiPowers;
	private static boolean powerRising;
	private static int[] cueTip;
	private static int[] cueBase;
	public static int[] cueDirection;
	private static int[] cueSide;
	private static int[] cueUp;
	private static int[][] cueVertices;
	private static int[][] guideVertices;
	private static final short[] guideTriangles;
	private static final short[] guideOutline;
	private static final short[] guideTip;
	private static int[][] arrowVertices;
	private static final short[] arrowTriangles;
	private static final short[] arrowOutline;
	private static final int gaugeMin;
	private static final int gaugeMax;
	private static final int[] gaugeSteps;
	private static int[] contactPoint;
	private static int[] contactNormal;
	private static int[][] pocketPoints;
	private static final int[][] pocketOffsets;
	private static int[][] railSegments;
	private static int[][] railBounds;
	private static int[] railCounts;
	private static int[][] collisionLines;
	private static int[] collisionFlags;
	private static int collisionCount;
	private static int[] ballOrder;
	private static int[] ballDepths;
	private static int[][] ballScreenPos;
	private static int[] spinPad;
	private static int[] aimStart;
	private static int[] aimEnd;
	private static int[] upVector;
	private int[] cameraXs;
	private int[] cameraYs;
	private int[] cameraZs;
	private static int[] unitY;
	private static int[] diagonal;
	private static int[] shotVector;
	public static boolean soundEnabled;
	private static int[] clipBounds;
	private static String hintText;
	private static String hintTitle;
	private static int hintX;
	private static int hintY;
	private static boolean showGuide;
	private static boolean showSpin;
	private static int zoom;
	private static View hintView;
	private static View scoreView;
	private static int popupX;
	private static int popupY;
	private static int popupSpeed;
	private static boolean popupVisible;
	private static int pointerX;
	private static int pointerY;
	private static boolean keyHeld;
	private static boolean keyRepeat;
	private static long lastFrameTime;
	private static boolean firstFrame;

	static {
		int[] colourValues = {16250871, 15455531, 2201105, 9588224, 2974448, 16751008, 2763306, 15550794};
		ballColors = new String[]{"white", "yellow", "green", "brown", "blue", "pink", "black", "red"};
		String[] modeNames = {"", "practice", "time", "trick", "talent", "venue"};
		(new String[1][])[0] = new String[]{"6red", "10red", "15red", "Colours", "BlackOnly"};
		stats = new int[3][7];
		layoutManager = new Layout(1);
		pagePanel = new View();
		bottomBarLayout = new View();
		vertexBuffer = new int[2][3];
		statusText = new String();
		clipDirty = false;
		originOffset = new int[4];
		dialog = null;
		mainMenu = new Scene();
		controller = new Widget(false);
		optionsButton = new Widget(true);
		aidButton = new Widget(true);
		settingsButton = new Widget(true);
		demoButton = new Widget(true);
		backButton = new Widget(true);
		forceWinButton = new Widget(true);
		forceWinAllButton = new Widget(true);
		returnButton = new Widget(true);
		dialogOpen = false;
		hasOverlay = false;
		optionsPanel = new Scene();
		optionsController = new Widget(false);
		difficultyEasy = new Widget(true);
		difficultyNormal = new Widget(true);
		difficultyHard = new Widget(true);
		cameraA = new Widget(true);
		clearCommand = new Widget(true);
		cameraB = new Widget(true);
		cameraC = new Widget(true);
		menuSecondary = new Widget(true);
		bottomLayout = new View();
		gameMenu = new Scene();
		downButton = new Widget(false);
		gameMenuBackButton = new Widget(true);
		buttonPanel = new Widget(true);
		exitButton = new Widget(true);
		isFinal = false;
		lineStart = 0;
		lineCount = 0;
		isBreakShot = true;
		pageIndex = 1;
		modeIndex = 0;
		frameIndex = 0;
		// -1 marks "no slot yet", and lastScene below uses the same value for "no scene yet".
		lastSlot = -1;
		lastScene = -1;
		titleKind = 6;
		// screenHeight is read before anything in this initialiser assigns it, so it holds its
		// default 0 here, and panelWidth starts at 0.
		panelWidth = (short) screenHeight;
		levelImageNames = new String[2][];
		cushionNames = new String[2][];
		// frameCount starts at -1, so the first increment brings it to 0.
		frameCount = -1;
		menuState = 1;
		elapsedMs = 0;
		fadeLevel = 0;
		stopped = false;
		animFrame = 0;
		cursorY = 0;
		showHints = true;
		tempVector2 = new int[2];
		aimVector = new int[2];
		tempVector3 = new int[3];
		lastValue = 0;
		ballCount = 0;
		currentBreak = new Vector();
		bestBreak = new Vector();
		scaleTable = new int[]{64, 256, 1024, 8192};
		delayTicks = 0;
		isReady = false;
		spinAngle = 0;
		cursorStart = new int[2];
		cursorEnd = new int[2];
		cursorDelta = new int[2];
		int[] defaultNormal = {0, 0, 65536};
		viewMatrix = new int[4][4];
		savedMatrix = null;
		projMatrix = new int[4][4];
		keyGroups = new int[][]{{4}, {6}, {3}, {7}, {2}, {8}};
		shotPaths = new int[2][];
		// Both rows are identical, so either row index gives the same camera values. Each value
		// goes through MathUtil.parseFixed, matching the fixed-point form used elsewhere here.
		smallScreenCamera = new int[][]{{MathUtil.parseFixed("240"), MathUtil.parseFixed("150.0"),
				MathUtil.parseFixed("44.5"), MathUtil.parseFixed("34.0"), MathUtil.parseFixed("100.28"),
				MathUtil.parseFixed("24")},
				{MathUtil.parseFixed("240"), MathUtil.parseFixed("150.0"), MathUtil.parseFixed("44.5"),
				MathUtil.parseFixed("34.0"), MathUtil.parseFixed("100.28"), MathUtil.parseFixed("24")}};
		largeScreenCamera = new int[][]{{MathUtil.parseFixed("400"), MathUtil.parseFixed("300.0"),
				MathUtil.parseFixed("300.0"), MathUtil.parseFixed("160.0"),
				MathUtil.parseFixed("200.35"), MathUtil.parseFixed("144")},
				{MathUtil.parseFixed("400"), MathUtil.parseFixed("300.0"), MathUtil.parseFixed("300.0"),
				MathUtil.parseFixed("160.0"), MathUtil.parseFixed("200.35"), MathUtil.parseFixed("144")}};
		// 0.75 in fixed point; zoom below starts at 65536, which is 1.0.
		zoomFactor = MathUtil.parseFixed("0.75");
		cameraYaw = 0;
		cameraPitch = 0;
		cameraDistance = 0;
		cameraHeight = 0;
		cameraRoll = 0;
		// Two sets of ten quads, each with four corners of three coordinates. The ten matches the
		// length of frameSequence.
		ballQuads = new int[2][10][4][3];
		// frameSequence and frameFlips are parallel arrays of ten entries and must keep the same
		// length. Entry i picks a frame and frameFlips[i] says whether to mirror it.
		frameSequence = new int[]{0, 1, 2, 3, 2, 1, 2, 3, 2, 4};
		frameFlips = new int[]{0, 0, 0, 0, 1, 0, 0, 0, 1, 0};
		// Each component is +1.0 or -1.0 in 16.16. The three vectors differ only in the signs of x
		// and y.
		leftVector = new int[]{-65536, 65536, 65536};
		rightVector = new int[]{65536, -65536, 65536};
		backVector = new int[]{-65536, -65536, 65536};
		levelIndex = -1;
		screenPoint = new int[2];
		worldPoint = new int[3];
		projectedPoint = new int[2];
		rayOrigin = new int[3];
		rayDirection = new int[3];
		cameraMoved = false;
		cameraLocked = false;
		int panelTopUnits = 90;
		panelTop = Scale.scaleY(90);
		int rowUnits = 4;
		rowHeight = Scale.scaleY(4);
		int listXUnits = 6;
		int listX = Scale.scaleX(6);
		int listY = panelTop;
		int listWidthUnits = 12;
		// The height covers 28 rows plus one pixel for the closing edge. With rowHeight 4 it is 4
		// * 28 + 1 = 113.
		listRect = new Rect(listX, listY, Scale.scaleX(12), rowHeight * 28 + 1);
		int lineUnits = 6;
		lineHeight = Scale.scaleY(6);
		int footerXUnits = 4;
		int footerX = Scale.scaleX(4);
		int footerYUnits = 138;
		int footerY = Scale.scaleY(138);
		int footerWidthUnits = 12;
		// The footer is four lines tall plus one pixel (lineHeight << 2 is lineHeight * 4). With
		// lineHeight 6 it is 25.
		footerRect = new Rect(footerX, footerY, Scale.scaleX(12), (lineHeight << 2) + 1);
		int marginUnits = 20;
		marginX = Scale.scaleX(20);
		int labelUnits = 70;
		labelWidth = Scale.scaleX(70);
		panelColour = 27364;
		highlightColour = 15076887;
		textColour = 16770048;
		successColour = 65280;
		int indentUnits = 20;
		indentX = Scale.scaleX(20);
		titleText = "";
		titleWidth = 0;
		messageText = "";
		subMessageText = "";
		messageTimer = 0;
		// screenWidth is read during class initialisation. Nothing in this initialiser assigns it
		// first, so it still holds its default 0 here, and sliderWidth and sliderWidthFixed start
		// at 0.
		sliderWidth = 2 * screenWidth / 5;
		sliderPos = 0;
		// slider width as 16.16 fixed point
		sliderWidthFixed = sliderWidth < 0 ? -(-sliderWidth << 16) : sliderWidth << 16;
		highlightedRow = -1;
		ballLabels = new String[8];
		scoreText = "";
		ballScores = new int[8];
		ballValueTexts = new String[8];
		dirtyRect = new Rect(0, 0, 0, 0);
		frameScores = new int[2];
		breakScores = new int[2];
		highBreaks = new int[2];
		pottedCounts = new int[2];
		foulCounts = new int[2];
		missCounts = new int[2];
		safetyCounts = new int[2];
		snookerCounts = new int[2];
		winner = -1;
		gameOver = false;
		// All four power tables use 16.16 fixed point and hold four entries each, so they can
		// share one index. Here 3276800 is 50.0, 2752512 is 42.0 and 1179648 is 18.0.
		maxPowers = new int[]{3276800, 2752512, 2752512, 1179648};
		// Same layout as maxPowers; 2359296 is 36.0.
		breakPowers = new int[]{3276800, 2752512, 2752512, 2359296};
		// Every entry is 1310720, which is 20.0 in 16.16.
		minPowers = new int[]{1310720, 1310720, 1310720, 1310720};
		// In 16.16 these are 42.0, 36.0, 32.0 and 28.0, falling with the index.
		aiPowers = new int[]{2752512, 2359296, 2097152, 1835008};
		cueTip = new int[3];
		cueBase = new int[3];
		cueDirection = new int[3];
		cueSide = new int[3];
		cueUp = new int[3];
		cueVertices = new int[4][3];
		guideVertices = new int[5][3];
		// Three triangles given as index triples into guideVertices (five vertices, indices 0 to
		// 4). guideOutline and guideTip use the same indices, so adding or moving a vertex means
		// updating all three arrays.
		guideTriangles = new short[]{0, 1, 2, 0, 2, 3, 2, 4, 3};
		guideOutline = new short[]{3, 0, 1, 2};
		guideTip = new short[]{2, 4, 3};
		arrowVertices = new int[7][3];
		// Two triangles indexing arrowVertices; only indices 0, 1, 5 and 6 of its seven vertices
		// are used by these index arrays.
		arrowTriangles = new short[]{0, 1, 5, 0, 6, 1};
		arrowOutline = new short[]{6, 0, 1, 5};
		gaugeMin = MathUtil.parseFixed("0.3");
		gaugeMax = MathUtil.parseFixed("0.9");
		// fixed-point steps at 0.7 and about 0.98 of the range
		gaugeSteps = new int[]{gaugeMin,
				gaugeMin + (((gaugeMax - gaugeMin ^ 0xb333) & 0x8000000) != 0 ? -(int) (-(gaugeMax - gaugeMin) * 45875L >> 16)
				: (int) ((gaugeMax - gaugeMin) * 45875L >> 16)),
				gaugeMin + (((gaugeMax - gaugeMin ^ 0xfbbb) & 0x8000000) != 0 ? -(int) (-(gaugeMax - gaugeMin) * 64443L >> 16)
				: (int) ((gaugeMax - gaugeMin) * 64443L >> 16)), gaugeMax};
		contactPoint = new int[3];
		contactNormal = new int[3];
		pocketPoints = new int[2][3];
		// The two pocket offsets mirror each other in x, are both inset by Table.pocketInset, and
		// both sit at -Table.halfLength with z 0. They are fixed when this class loads, so the
		// Table values must already be set.
		pocketOffsets = new int[][]{{-Table.halfWidth + Table.pocketInset, -Table.halfLength, 0},
				{Table.halfWidth - Table.pocketInset, -Table.halfLength, 0}};
		railBounds = new int[2][4];
		railCounts = new int[2];
		collisionLines = new int[22][4];
		collisionFlags = new int[22];
		// These arrays are sized from MainCanvas.numBalls at class load. A later change to
		// numBalls does not resize them.
		ballOrder = new int[MainCanvas.numBalls];
		ballDepths = new int[MainCanvas.numBalls];
		ballScreenPos = new int[MainCanvas.numBalls][3];
		spinPad = new int[4];
		aimStart = new int[3];
		aimEnd = new int[3];
		upVector = new int[]{0, 0, 65536};
		int[] defaultUp = {0, 0, 65536};
		unitY = new int[]{0, 65536};
		// 46341 is about 0.7071 in 16.16, so this vector has length close to 1.0 (65536) and
		// points at 45 degrees between the axes.
		diagonal = new int[]{46341, -46341};
		int[] defaultRight = {65536, 0};
		shotVector = new int[3];
		soundEnabled = true;
		clipBounds = new int[4];
		showGuide = true;
		showSpin = true;
		zoom = 65536;
		popupSpeed = 8;
		popupVisible = true;
		keyHeld = false;
		keyRepeat = false;
		// This is taken when the class loads, so the first frame's elapsed time also includes any
		// delay between loading and the first update. firstFrame lets that case be told apart.
		lastFrameTime = System.currentTimeMillis();
		firstFrame = true;
	}

	/**
	 * Only gameMode 0, 1 and 2 produce a label; the result depends on gameMode alone, and any
	 * other value gives an empty string.
	 */
	public static String getLabelForMode(final int modeIndex, final int gameMode) {
		switch (gameMode) {
			case 0:
				return "" + Strings.getString(21) + "";
			case 1:
				return "" + Strings.getString(22) + "";
			case 2:
				return "" + Strings.getString(23) + "";
			default:
				return "";
		}
	}

	/**
	 * Only indices 0 to 6 have a name; 7 and any other value give an empty string, although
	 * ballColors has eight entries.
	 */
	public static String getColourName(final int colourIndex) {
		switch (colourIndex) {
			case 0:
				return "" + Strings.getString(221) + "";
			case 1:
				return "" + Strings.getString(222) + "";
			case 2:
				return "" + Strings.getString(223) + "";
			case 3:
				return "" + Strings.getString(224) + "";
			case 4:
				return "" + Strings.getString(225) + "";
			case 5:
				return "" + Strings.getString(226) + "";
			case 6:
				return "" + Strings.getString(227) + "";
			default:
				return "";
		}
	}

	public final void onPause() {
	}

	/**
	 * Level and hover indices go back to -1 before the menu is shown and the archives are flushed.
	 * One exception in showMainMenu or any flush, including a null archive, skips the remaining
	 * flushes; it is only printed, and the dialog reload below still runs.
	 */
	public final void cleanup() {
		GameScreen.levelIndex = -1;
		this.currentLevel = -1;
		this.hoverIndex = -1;
		// The bottom layout is reset before the try, so it is cleared even when the flushes fail.
		bottomLayout.reset();
		try {
			showMainMenu();
			GameScreen.archive.flush();
			for (int i = 0; i < GameScreen.spriteArchives.length; ++i) {
				GameScreen.spriteArchives[i].flush();
			}
			GameScreen.matrixRes.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only an open dialog is rebuilt. Mode 1 reloads the options panel; every other mode
		// reloads the main menu.
		if (GameScreen.dialogOpen) {
			if (MainCanvas.mode == 1) {
				GameScreen.optionsPanel.clear();
				GameScreen.optionsPanel.load();
			} else {
				GameScreen.mainMenu.clear();
				GameScreen.mainMenu.load();
			}
		}
	}

	/**
	 * Refreshing only releases resources; it reloads nothing.
	 */
	public final void refresh() {
		releaseResources();
	}
}
