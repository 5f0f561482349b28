/*
 * Runs the pool game's play screen. The constructor loads the sprite banks and the camera table.
 * update() advances a per-frame state machine keyed on state.gameState and the keyState bits, and
 * paint() draws the 3D table, balls, cue, aim lines, HUD and speech panels from the shared static
 * fields. Every state change goes through setNextState, which sets difficulty to 2 so update()
 * slides the HUD out before calling state.restoreState(lastState); onStateChange then sets
 * difficulty to 1 for the slide in and picks the soft-key and centre labels. Shot snapshots
 * collect in currentRecords for replays, and writeState and readState store a running game field
 * by field in one order that each must keep in step with the other. Positions, angles, power and
 * spin are 16.16 fixed point (65536 is 1.0; 0x1000000 is a full turn of FixedPoint.sinLut).
 */
package com.dorbeno.j2me.game;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import unnamed.TextRenderer;
import unnamed.Colors;
import unnamed.Component;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import unnamed.Geometry;
import unnamed.Projection;
import unnamed.Render3D;
import unnamed.Sound;
import unnamed.Vec2;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import unnamed.Label;
import unnamed.SceneCanvas;
import unnamed.Rect;
import unnamed.BaseCanvas;
import unnamed.ItemListener;
import unnamed.SpriteSheet;
import unnamed.AtlasLoader;
import unnamed.Menu;
import unnamed.Button;
import unnamed.Banner;
import unnamed.Container;
import unnamed.Cache;

/**
 * The screen's static fields are shared by every method and by other screens. The one instance is
 * built once; its constructor must run before paint or update, because it creates the sprite
 * sheets and the camera views they read.
 */
public final class GameScreen extends BaseCanvas implements ItemListener {
	/**
	 * The match being played. Every phase test, shot, snapshot and restore goes through it; the
	 * constructor replaces it with a new Match.
	 */
	public static Match state;

	public static boolean isGameStarted = false;

	/**
	 * When set, finishShot also reports the frame's winner to TournamentScene, and processInput
	 * returns to the match screen instead of the menus. The flag is written and read back with a
	 * saved game.
	 */
	public static boolean paused = false;

	/**
	 * The chosen option within the current match type: a column of optionNames and of the
	 * option-name tables. Replay loads save it before a restore and put it back afterwards, so the
	 * option shown stays the one chosen.
	 */
	public static int gameMode = 0;

	private static int selectedOption = -1;

	public static int[] bonusPoints = new int[2];

	private static int moveStep = 1;

	private static int moveDelay = 64;

	/**
	 * Horizontal cue-tip offset (spin) set in state 2, held in -65536..65536 and inside the
	 * diamond there. A shot snaps it to thirds with fixedDivide; keyReleased does the same when a
	 * direction key goes up.
	 */
	public static int scrollX = 0;

	/**
	 * Vertical cue-tip offset, kept under the same limits and the same snapping as scrollX.
	 */
	public static int scrollY = 0;

	/**
	 * Shot power from 0 to 65536. It starts at 32768, half power, after randomizeSettings or a
	 * state-0 reset. playNextReplay picks the fast replay speed when it is above one half.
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

	/**
	 * One sheet per entry of ballColorNames, indexed by the colour type that GameState.ballColor
	 * returns. Each sheet's frames go from near (large) to far (small).
	 */
	private static SpriteSheet[] ballSprites = new SpriteSheet[9];

	/**
	 * Stripe overlays, one sheet per frame of the plain ball sprite, so a special ball's stripe
	 * matches the size of the frame under it. The constructor sizes the array by
	 * ballSprites[0].count.
	 */
	private static SpriteSheet[] ballHighlights;

	private static SpriteSheet ballShadow;

	private static SpriteSheet cueSprite;

	private static SpriteSheet clipPlayer;

	private static SpriteSheet arrowSprite;

	private static SpriteSheet[] barSprites = new SpriteSheet[2];

	private static SpriteSheet bubbleSprite;

	private static SpriteSheet bubblePointers;

	public static TextRenderer font;

	private static TextRenderer bubbleFont = null;

	/**
	 * Colour names that build the sheet keys "ball-white", "ball-yellow" and so on. The position
	 * of a name is the colour type that ballSprites is indexed by.
	 */
	private static String[] ballColorNames = new String[] { "white", "yellow",
			"blue", "red", "purple", "orange", "green", "wine", "black" };

	/**
	 * For each match type, how many options it offers. getUpperLabel and getHintText clamp a
	 * requested option into 0..count-1 with it.
	 */
	private static int[] ballCounts = new int[] { 5, 0, 8, 8, 0, 0 };

	/**
	 * First half of a replay resource name. For example, getReplayPath(3, 1) gives
	 * "/trick_zigzag.replay".
	 */
	private static String[] modeNames = new String[] { "", "practice", "time",
			"trick", "talent", "venue" };

	/**
	 * Second half of the replay names, one row per match type, indexed by the option (gameMode).
	 */
	private static String[][] optionNames = new String[][] {
			{ "8BallUK", "8BallUS", "9Ball", "Straight", "Killer" },
			{ "" },
			{ "0", "1", "2", "3", "4", "5", "6", "7" },
			{ "impossibledouble", "zigzag", "basic_screw", "bannanaplant",
					"long_screw", "tight_angle", "minefield",
					"middle_pocket_9ball" },
			{ "" }, { "" } };

	/**
	 * selectLevel copies the option's entry into Match.player2Type when the trick or talent game
	 * is not user controlled.
	 */
	private static int[] optionEnabled = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * Time-challenge limits per option, in milliseconds: the clock shows timeLeft / 60000 as
	 * minutes and the rest as seconds. selectLevel copies the option's entry into Match.timeLimit.
	 */
	private static int[] timeLimits = new int[] { 120000, 120000, 120000,
			120000, 115000, 100000, 145000, 120000 };

	private static int[] emptyList = new int[0];

	/**
	 * Shot statistics as three rows of six columns. Columns 0-3 are counts that addStatRow sums;
	 * columns 4 and 5 are bests that it keeps by maximum. Row 0 is added into row 1 at each
	 * frame's end in finishShot, and row 1 into row 2 when processInput leaves a started career
	 * match. State 16 lists row 1, and selectLevel clears it.
	 */
	public static int[][] scoreTable = new int[3][6];

	private static int[][] pathPoints = new int[2][3];

	/**
	 * The speech line to show next. An empty string means there is none; hasLine tests it, and
	 * clearLine and pickMessage set it.
	 */
	public static String currentLine = new String();

	/**
	 * Aim-speed gear. It indexes gearTable in state 1 and is saved with the game. Its default of 1
	 * picks the middle speed, 2048.
	 */
	public static int level = 1;

	/**
	 * Chooses which speaker's set of lines pickMessage uses (sets 0..14). It is saved and read
	 * back with the game.
	 */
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

	/**
	 * While true, update() stops after the transition step, key presses go to currentMenu, and
	 * paint draws the menu over the scene. The right soft key (-7) closes it.
	 */
	private static boolean dialogOpen = false;

	private static boolean inputLocked = false;

	private static Banner banner = new Banner();

	public static Menu historyPanel = new Menu();

	private static Button replayItem = new Button(false);

	private static Button lastShotButton = new Button(true);

	private static Button lastBreakButton = new Button(true);

	private static Button saveReplayButton = new Button(true);

	private int blinkTimer = 0;

	private int blinkPeriod = 500;

	private static boolean active = false;

	/**
	 * Reused by several states. In the watching states 4 and 6 it holds the chosen view; in state
	 * 1 the up and down keys step it between 0 and 2; in state 8 only the value 0 allows
	 * scrolling.
	 */
	private static int elapsed = 0;

	private static int shotCounter = 0;

	public static boolean autoRunLevel = true;

	private static int aimMode = 1;

	private static int aimTimer = 0;

	private static int aimState = 0;

	private static int lastBall = -1;

	/**
	 * The browse camera in state 8. Values 1..14 pick a levelTable entry and 0 means the top view.
	 * The left and right keys cycle it and wrap it in 1..14.
	 */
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

	/**
	 * The table as it stood before the last shot (or the loaded trick layout). It is used to set
	 * the table again for a retry and to restore it when saving mid-shot.
	 */
	public static byte[] currentReplay;

	/**
	 * Longest run of the match so far. setMaxStep raises it, and finishShot compares it with the
	 * lowest hiscore entry.
	 */
	public static int extraCount = 0;

	public static byte[] lastSnapshot;

	private static byte[] currentSnapshot;

	/**
	 * One snapshot byte[] per shot of the current break, in shot order. Match.replayIndex walks it
	 * during replays, and serializeHistory writes it out.
	 */
	public static Vector currentRecords = new Vector();

	/**
	 * A copy of currentRecords taken when extraCount last rose, so it holds the shots of the best
	 * run. It is saved as the "BestBreak" replay.
	 */
	private static Vector backupFrames = new Vector();

	/**
	 * Holds the same three multipliers as gearTable.
	 */
	private static int[] speedSteps = new int[] { 256, 2048, 16384 };

	private static int currentSound = 0;

	private int joystickCue = 0;

	private static boolean gravityOn = false;

	/**
	 * Milliseconds left before the watching camera may switch view again; frameTime counts it down
	 * each frame. resetCountdown sets 2000; a view switch sets 1000; a hold after five or more
	 * pocketed balls sets 4000.
	 */
	private static int cooldown = 0;

	private static int[] touchStart = new int[2];

	private static int[] touchLast = new int[2];

	private static int[] touchDelta = new int[2];

	private static int[][] pocketRows;

	private static int[][] ballRows;

	private static int[][] ballCols;

	/**
	 * For each pocket group that GameState.nearestPocket returns, two candidate levelTable entries
	 * for the watching camera. update() keeps the one that sees the target ball and the cue ball
	 * best.
	 */
	private static final int[][] groupTable;

	private static int[] cushionHeights;

	private static int[] cushionLimits;

	private static int cueY;

	private static int cueLimit;

	private static int cueSpan;

	private static int imageOffsetX;

	/**
	 * Fifteen entries of four 3-vectors. Row 2 is an axis or angle and row 3 an origin point;
	 * isNearTarget, nearestSegment and the browse-camera pick in keyPressed read them.
	 */
	private static int[][][] levelTable;

	/**
	 * Maps a frame number (0..14) to the camera image that setFrame decodes. An entry of 0 also
	 * means the frame has no overlay image.
	 */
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

	/**
	 * Height of one of the 28 cells of the power gauge. barRect is 28 of them plus one pixel high.
	 */
	private final int rowHeight = BaseCanvas.scaleY(4);

	private final Rect barRect = new Rect(BaseCanvas.scaleX(6),
			BaseCanvas.scaleY(60), BaseCanvas.scaleX(12), rowHeight * 28 + 1);

	/**
	 * Height of one of the three cells of the timer gauge that drawTimerGauge fills.
	 */
	private final int cellHeight = BaseCanvas.scaleY(6);

	private final Rect timeRect = new Rect(BaseCanvas.scaleX(4),
			BaseCanvas.scaleY(95), BaseCanvas.scaleX(12), cellHeight * 3 + 1);

	/**
	 * Size in pixels of the arrow triangles drawn in state 8. It is also the distance they slide
	 * in from the screen edges.
	 */
	private int padding = BaseCanvas.scaleX(10);

	/**
	 * Text of the centre soft-key label. onStateChange sets it per phase, and null hides the label
	 * and its two side labels.
	 */
	private static String browseLabel;

	private static int footerX;

	private static int animTimer;

	private int menuSelectedItem;

	/**
	 * Two fifths of the screen width. For example, a 240-pixel screen gives 96.
	 */
	private static int cueLength;

	private static int angleSpeed;

	/**
	 * cueLength in 16.16; for a 240-pixel screen, 96 << 16. State 0 resets it the same way.
	 */
	private static int angleFixed;

	private static int currentAngle;

	private static String[] messageText;

	private static String fontName;

	private static int[] labelWidths;

	private static int rangeWidth;

	private static Rect clipRect;

	/**
	 * Predicted cue-ball path. update() fills aimLineStart, aimLineEnd and aimTrailA from its
	 * look-ahead simulation.
	 */
	private static int[] aimLineStart;

	private static int[] aimLineEnd;

	private static int[] aimTrailA;

	private static int[] origin;

	private static int[] nearPos;

	private static int[] nearEnd;

	/**
	 * Cue-ball position before the look-ahead simulation. update() puts it back afterwards, so the
	 * preview never moves the real ball.
	 */
	private static int[] savedPos;

	/**
	 * Cue-ball velocity before the look-ahead simulation, restored together with savedPos.
	 */
	private static int[] savedDir;

	private static int lastRank;

	private static boolean aimingActive;

	/**
	 * For each Difficulty.level, the base length of the object ball's predicted line (12.0 to 32.0
	 * units). update() subtracts the cue ball's distance to the hit ball from it and clamps the
	 * result to 6.0..30.0.
	 */
	private static int[] pocketAngles;

	/**
	 * For each Difficulty.level, the longest cue-ball aim line drawn: 24.0, 30.0, 36.0 and 42.0
	 * units.
	 */
	private static int[] distanceTable;

	/**
	 * Unit shot direction built from the aim angle: x is -sin and y is cos of ballRadius << 8. It
	 * is passed to the state's camera and shot calls.
	 */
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

	/**
	 * Nine points of a half circle, filled once by initTrigTable.
	 */
	private static int[][] dynamicObjects;

	private static int[][] edgeBuffer;

	private static int[] ballScreenPoints;

	/**
	 * Per ball, a direction that startRound sets at random and normalises, and that
	 * applyBoneTransforms turns by the ball's spin.
	 */
	private static int[][] ballPositions;

	private static int[] ballHits;

	private static int visibleBalls;

	/**
	 * Per ball, the sprite frame index that computeFrame picks from the ball's orientation as seen
	 * by the camera.
	 */
	private static int[] ballAngles;

	/**
	 * Per ball, the drawing transform number that computeFrame pairs with ballAngles (0, 3, 5 or
	 * 6).
	 */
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

	/**
	 * Set whenever something moved and the scene must be drawn again. setFrame, the ball-placing
	 * keys and the view scroll set it.
	 */
	public static boolean dirty;

	private static int[] labelBounds;

	private static String statusText;

	private static String hintText;

	private static int statusTimer;

	private static int hintTimer;

	/**
	 * Set true when a new left soft-key label differs from the one shown, so the new label can be
	 * introduced.
	 */
	private static boolean canShoot;

	/**
	 * Set true when a new right soft-key label differs from the one shown.
	 */
	private static boolean canPlace;

	private static int fadeAmount;

	private static Banner titleBar;

	private static Banner bottomPanel;

	private static int shotTimer;

	private static int bottomTextId;

	/**
	 * While true, paintMessages draws the top speaker and the title bubble. showTopText sets it
	 * and init clears it.
	 */
	public static boolean isNetGame;

	/**
	 * While true, paintMessages draws the bottom speaker and the bottom bubble. showBottomText
	 * sets it and init clears it.
	 */
	public static boolean bottomVisible;

	private static ProgressRecord currentPanel;

	private static SpriteSheet cueBall;

	static {
		// Fills the static tables the play screen needs before any instance exists. The second
		// static block near the end of the class runs after this one and creates the remaining
		// arrays, including those loadCameras writes into.
		int[] unitZ = { 0, 0, 65536 };
		pocketRows = new int[4][4];
		ballRows = null;
		ballCols = new int[4][4];
		groupTable = new int[][] { { 7, 6 }, { 9, 10 }, { 4, 5 }, { 12, 11 },
				{ 2, 3 }, { 14, 13 } };
		cushionHeights = new int[] { 15728640, 2097152, 1310720, 1310720,
				1310720 };
		cushionLimits = new int[] { 26214400, 8519680, 8519680, 8519680,
				8519680 };
		cueY = 0;
		cueLimit = 0;
		cueSpan = 0;
		imageOffsetX = 0;
		levelTable = new int[15][4][3];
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
		// The cue length follows the screen width. For example, a 176-pixel screen gives 70.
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
		// Base lengths for the object-ball line: 12.0, 18.0, 24.0 and 32.0 units.
		pocketAngles = new int[] { 786432, 1179648, 1572864, 2097152 };
		// Cue-ball aim-line caps: 24.0, 30.0, 36.0 and 42.0 units.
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
		ballPositions = new int[16][4];
		ballHits = new int[16];
		ballAngles = new int[Match.maxBalls];
		ballAlpha = new int[Match.maxBalls];
		ballPaths = new int[Match.maxBalls][3];
		velocityX = new int[4];
		normal = new int[3];
		vectorA = new int[3];
		// The upward unit axis (0, 0, 1). applyBoneTransforms crosses a ball's axis with it to get
		// the axis its forward spin turns about.
		tmpVelocity = new int[] { 0, 0, 65536 };
		int[] unitZCopy = { 0, 0, 65536 };
		// Unit vector (0, 1). computeFrame measures a ball's screen direction against it.
		dirA = new int[] { 0, 65536 };
		// (0.7071, -0.7071): 46341 is cos 45 degrees in 16.16, so this is the diagonal that
		// computeFrame compares directions with.
		cosTable = new int[] { 46341, -46341 };
		int[] unitX = { 65536, 0 };
		dirTemp = new int[3];
		dirty = true;
		labelBounds = new int[4];
		canShoot = true;
		canPlace = true;
		fadeAmount = 65536;
		isNetGame = false;
		bottomVisible = false;
		currentPanel = null;
		cueBall = null;
	}

	/**
	 * Gives the player label for seats 0..7, numbered from one; any other index gets the error
	 * label.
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
	 * Display name of an option for match types 0, 2 and 3. Types 1, 4 and 5, and options outside
	 * a type's cases, give the empty string, which getUpperLabel and modeDescription then show as
	 * nothing.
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
	 * Names of the six scoreTable columns, in column order; any other index gives an empty string.
	 * State 16 uses it to title each value.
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
	 * Builds the screen's resources in a fixed order. The sprite banks come first, then the stripe
	 * sheets, which need the plain ball sheets for their count. Next loadCameras fills the views
	 * that selectView(0) reads, then the rules, the table and the menus. started is set last, and
	 * setFrame does nothing until then.
	 */
	public GameScreen() {
		state = new Match();
		// The bank of HUD sprites (replay, spin, bars, shadow, bubble, clock). The sheets are
		// looked up now; their images are loaded later by loadImages.
		imageBankA = new AtlasLoader("/game.is.anim", false, false);
		clipPlayer = imageBankA.getSheet("replay");
		arrowSprite = imageBankA.getSheet("ballspin");
		barSprites[0] = imageBankA.getSheet("topbar");
		barSprites[1] = imageBankA.getSheet("bottombar");
		cueSprite = imageBankA.getSheet("topshadow");
		bubbleSprite = imageBankA.getSheet("bubble");
		topShadow = cueSprite;
		clockIcon = imageBankA.getSheet("clock");
		// The HUD font and the bubble font are both the scene canvas's title font.
		font = titleFont = SceneCanvas.titleFont;
		bubbleFont = SceneCanvas.titleFont;
		ballAnim = new AtlasLoader("/balls.is.anim", false, false);
		// Builds the key "ball-" plus the colour name for each of the nine ball colours.
		for (int i = 0; i < ballColorNames.length; i++)
			ballSprites[i] = ballAnim
					.getSheet(new StringBuffer().append("ball-")
							.append(ballColorNames[i]).toString());
		cueImage = new AtlasLoader("/shadow.is.anim", false, false);
		ballShadow = cueImage.getSheet("ball-shadow");
		dialogBox = new AtlasLoader("/stripes.is.anim", false, false);
		SpriteSheet stripes = null;
		int start = 0;
		// The stripe array has one entry per frame of the white ball sheet, so a stripe frame can
		// be chosen for any ball size.
		ballHighlights = new SpriteSheet[ballSprites[0].count];
		// find the first numbered stripe sheet present in the bank
		while (stripes == null) {
			// Stripe keys are two-digit and zero padded. Sheets are tried from "ball-stripe-01"
			// upward until one exists; the loop has no upper bound.
			String key = new StringBuffer()
					.append("ball-stripe-")
					.append(Cache.padLeft(start + 1, 2, '0'))
					.toString();
			stripes = dialogBox.getSheet(key);
			if (stripes == null)
				start++;
		}
		// With fewer than ten frames every second stripe sheet is taken, otherwise every one. For
		// example, if the first sheet found is 03 and there are 8 frames, the keys are 03, 05, ...
		// up to 17.
		int step = ballHighlights.length < 10 ? 2 : 1;
		for (int i = 0; i < ballHighlights.length; i++) {
			String key = new StringBuffer()
					.append("ball-stripe-")
					.append(Cache.padLeft(start + i * step + 1, 2, '0'))
					.toString();
			ballHighlights[i] = dialogBox.getSheet(key);
		}
		// When the stripe sheet has fewer than 16 frames this is true, and computeFrame then skips
		// the second angle and leaves it 0.
		loaded = ballHighlights[0].count < 16;
		// Exactly 8 stripe frames means computeFrame uses the first angle's frame directly as the
		// sprite index.
		isEightBall = ballHighlights[0].count == 8;
		loadCameras();
		// Builds view 0 now, while activeFace is still -1, so the first view is always set up.
		selectView(0);
		initTrigTable();
		// Sets the rules for the current gameMode with two players, then applies that mode to the
		// new match.
		Match.setupRules(gameMode, 2);
		state.applyMode(gameMode);
		Court.init();
		refreshMainMenu();
		mainMenu.bounds.width = (short) BaseCanvas.screenWidth;
		mainMenu.bounds.x = 0;
		// Centres the menu vertically with the height it has at this point; loadImages centres it
		// again after layoutMainMenu has measured the visible buttons.
		mainMenu.bounds.y = (short) ((BaseCanvas.screenHeight - mainMenu.bounds.height) / 2);
		mainMenu.addItem(menuGame);
		mainMenu.addItem(menuRules);
		mainMenu.addItem(continueButton);
		mainMenu.addItem(menuMain);
		mainMenu.addItem(exitButton);
		// The screen itself receives the menu's button events in onItemEvent.
		mainMenu.listener = this;
		layoutMainMenu();
		mainMenu.selectPrevious();
		refreshReplayMenu();
		historyPanel.bounds.width = (short) BaseCanvas.screenWidth;
		historyPanel.bounds.x = 0;
		// The replay menu is four title lines high, one per button, and centred vertically.
		historyPanel.bounds.height = (short) (4 * SceneCanvas.titleFont.getLineHeight());
		historyPanel.bounds.y = (short) ((BaseCanvas.screenHeight - historyPanel.bounds.height) / 2);
		historyPanel.addItem(replayItem);
		historyPanel.addItem(lastShotButton);
		historyPanel.addItem(lastBreakButton);
		historyPanel.addItem(saveReplayButton);
		historyPanel.listener = this;
		historyPanel.selectPrevious();
		// The hint and option banner spans seven eighths of the width from one sixteenth in, and
		// reaches down to one hint line above the bottom.
		banner.align = 3;
		banner.lineHeight = SceneCanvas.measureFont.getLineHeight() - BaseCanvas.scaleX(1);
		banner.bounds.x = (short) (BaseCanvas.screenWidth / 16);
		banner.bounds.width = (short) (BaseCanvas.screenWidth * 7 / 8);
		banner.bounds.height = (short) (BaseCanvas.screenHeight - SceneCanvas.hintFont
				.getLineHeight());
		// The top speech bubble, 150 scaled pixels wide and up to half the screen high. The bottom
		// bubble copies its size and line height.
		titleBar = new Banner();
		titleBar.align = 1;
		titleBar.lineHeight = bubbleFont.getLineHeight() - BaseCanvas.scaleX(1);
		titleBar.bounds.width = (short) BaseCanvas.scaleX(150);
		titleBar.bounds.height = (short) (BaseCanvas.screenHeight / 2);
		bottomPanel = new Banner();
		bottomPanel.align = 1;
		bottomPanel.lineHeight = titleBar.lineHeight;
		bottomPanel.bounds.width = titleBar.bounds.width;
		bottomPanel.bounds.height = titleBar.bounds.height;
		// Marks the canvas as started; setFrame will now rebuild the background images.
		super.started = true;
	}

	/**
	 * Rebuilds every pause-menu label and lays the menu out again. The rules button takes one of
	 * two labels depending on GameMainScreen.introDone, so its text follows whether the control
	 * hints are on.
	 */
	public static void refreshMainMenu() {
		menuGame.label = new Label(GameScreen.font, "游戏菜单");
		if (!GameMainScreen.introDone)
			menuRules.label = new Label(SceneCanvas.titleFont, "显示说明");
		else
			menuRules.label = new Label(SceneCanvas.titleFont, "隐藏说明");
		continueButton.label = new Label(SceneCanvas.titleFont, "放弃");
		menuMain.label = new Label(SceneCanvas.titleFont, "演示");
		exitButton.label = new Label(SceneCanvas.titleFont, "主菜单");
		mainMenu.layout();
	}

	/**
	 * Rebuilds the four replay-menu labels and lays the menu out again.
	 */
	public static void refreshReplayMenu() {
		replayItem.label = new Label(GameScreen.font, "回放");
		lastShotButton.label = new Label(SceneCanvas.titleFont, "上一击球");
		lastBreakButton.label = new Label(SceneCanvas.titleFont, "上个一杆球");
		saveReplayButton.label = new Label(SceneCanvas.titleFont, "保存回放");
		historyPanel.layout();
	}

	/**
	 * The menu's height is one title-font line for each button that is not hidden. For example,
	 * with two buttons hidden, three lines.
	 */
	private static void layoutMainMenu() {
		mainMenu.bounds.height = 0;
		for (int i = 0; i < mainMenu.items.size(); i++) {
			Button b = (Button) mainMenu.items.elementAt(i);
			if (!b.hidden)
				mainMenu.bounds.height += SceneCanvas.titleFont.getLineHeight();
		}
	}

	/**
	 * Remembers the menu that raised the event as the one taking keys and being painted.
	 */
	public final void onContainerEvent(Container item) {
		currentMenu = (Menu) item;
	}

	/**
	 * When matchType is 1, no menu is rebuilt, but dialogOpen is still set.
	 * currentMenu is set to the main menu as it stands.
	 */
	private void showMainMenu() {
		setButtonLabels(-1);
		if (Match.matchType != 1) {
			// The rules button is offered only in phases that have control hints (1, 2, 3, 8 and
			// 10).
			if (hasControlHints())
				menuRules.hidden = false;
			else
				menuRules.hidden = true;
			// Game mode 4 offers no continue button.
			if (GameMainScreen.gameMode == 4)
				continueButton.hidden = true;
			else
				continueButton.hidden = false;
			// The demo button shows only in match type 3 with demos enabled, and not while the
			// state is in phase 4.
			menuMain.hidden = Match.matchType != 3 || !Match.demoEnabled
					|| state.phase == 4;
			refreshMainMenu();
			layoutMainMenu();
			mainMenu.selectPrevious();
		}
		currentMenu = mainMenu;
		dialogOpen = true;
	}

	/**
	 * Like showMainMenu, this always switches currentMenu, whatever the matchType.
	 */
	private void showReplayMenu() {
		dialogOpen = true;
		setButtonLabels(-1);
		refreshReplayMenu();
		historyPanel.selectPrevious();
		currentMenu = historyPanel;
	}
    /**
     * Set for career matches played from the level screen. It makes finishShot resolve the level's
     * event once a side has a majority, makes processInput go on to the minigame, and pickMessage
     * does nothing while it is false.
     */
    public static boolean hasStarted = false;

    /**
     * The command startRound was called with. It is -1 until a round starts, and isRunning needs
     * it set. loadImages picks the plain background paths when it is below 7.
     */
    private static int pendingCommand = -1;

    /**
     * Frames won in the current match, player side first. finishShot adds to it, setRoundLimit
     * clears it, and the game save keeps it.
     */
    public static int[] pairScore = new int[2];

    /**
     * Length of the match in frames. A side that reaches bestOfFrames / 2 + 1 wins; for example, 1
     * frame needs 1 win and 5 frames need 3.
     */
    private static int bestOfFrames = 1;
    /**
     * The aim angle, with 65536 as one full turn; the << 8 in update turns it into a sinLut angle
     * where 0x1000000 is a full turn. randomizeSettings starts it at a random 60..68.
     */
    private static int ballRadius = 64;
    private static boolean resultShown = false;

    public static boolean isFirstShot = true;
    /**
     * The browse camera that was last left with the up key. Pressing down in the top view returns
     * to it.
     */
    private static int cameraChoice = 1;
    /**
     * Which view state 8 shows: 0 for the top view, 1 for the browse cameras cycled by aiCommand.
     */
    private static int counter;
    private static boolean isHit = false;
    private int lastMenu = -1;
    private static byte[][] ballImageData;
    private static int lastState = -1;
    /**
     * Slide progress of the HUD, from 0 (off screen) to 65536 (in place), derived from
     * transitionTime in update. The gauges and dial pass it to lerpFixed.
     */
    private static int aimAngle = 0;
    /**
     * Scratch vector for isNearTarget.
     */
    private static int[] ballCount = new int[3];
    private static int frameReady = 0;

    /**
     * Ends a frame for side (0 is the player). It records the run and the stats unless the frame
     * was a replay (phase 6), scores the frame, resolves a level or tournament result, may store a
     * one-break hiscore with its replay, and asks for state 12. The cheat forces side 0. Game mode
     * 4 returns before any of this.
     */
    public static void finishShot(int side) {
        if (BaseCanvas.cheatActive) {
            side = 0;
        }
        if (GameMainScreen.gameMode == 4) {
            return;
        }
        Match.paused = true;
        Match.winner = side;
        // Only a frame without fouls can set a best run: column 4 of row 0 and the best-run record
        // in backupFrames.
        if (Match.foulCount == 0 && state.phase != 6) {
            updateBest(0, 4, Match.runCount);
            setMaxStep(Match.runCount);
        }
        if (state.phase != 6) {
            // Adds this frame's stats into the match row, counts a frame played (column 2), and
            // for side 0 a frame won (column 3).
            addStatRow(1, 0);
            incrementStat(1, 2, 1);
            if (side == 0) {
                pairScore[0]++;
                incrementStat(1, 3, 1);
            } else {
                pairScore[1]++;
            }
        }
        // The round is decided once either side reaches a strict majority of bestOfFrames; with
        // bestOfFrames 3 that is 3 / 2 + 1 = 2 wins.
        if (hasStarted && LevelScreen.levelReady
                && (pairScore[0] >= bestOfFrames / 2 + 1 || pairScore[1] >= bestOfFrames / 2 + 1)) {
            LevelScreen.resolveEvent(side);
        }
        // A tournament round takes the frame result directly.
        if (paused) {
            TournamentScene.setRoundResult(side);
        }
        // A single-player practice frame of match type 0 can enter the one-break hiscore table. It
        // does so when its best run beats the table's lowest entry and is at least 2.
        if (state.phase != 6 && Match.mode == 1 && Match.matchType == 0) {
            int slot = GameApp.hiscores.getLowestIndex(2);
            int limit = GameApp.hiscores.getLowestScore(2);
            if (extraCount > limit && extraCount >= 2) {
                // the best run's shots are stored in place of the current ones while the entry is saved
                Vector backup = new Vector();
                // currentRecords is swapped for the best run's shots while saveReplay writes them
                // into slot + 5, then put back from the backup. If saveReplay returns 1, the score
                // and name are not written.
                copyVector(currentRecords, backup);
                copyVector(backupFrames, currentRecords);
                int result;
                if ((result =
                        GameApp.saveReplay("一杆球", slot
                        + 5)) != 1) {
                    GameApp.hiscores.setScore(2, slot, extraCount);
                    GameApp.hiscores.setName(2, slot, TournamentScreen.teamNameList[Match.playerTeam]);
                }
                copyVector(backup, currentRecords);
            }
        }
        // The frame summary state.
        setNextState(12);
    }

    /**
     * Acts on a pause or replay menu choice. Each branch either leaves the screen or clears
     * dialogOpen; the last test then restores the current phase's soft-key labels.
     */
    public final void onItemEvent(Container source, Button component) {
        if (source == mainMenu) {
            if (component == exitButton) {
                // The game is saved before leaving only when a save slot is in use (subMode is not
                // -1).
                if (GameMainScreen.subMode != -1) {
                    GameApp.saveAll();
                    Match.paused = true;
                }
                GameApp.showMainMenu();
            }
            if (component == continueButton) {
                // The continue button resumes play from the pause menu.
                state.resume(0);
                dialogOpen = false;
            }
            if (component == menuRules) {
                // Toggles the hints; switching them on shows the current phase's hints at once and
                // starts the rules pages from 0.
                GameMainScreen.introDone = !GameMainScreen.introDone;
                if (GameMainScreen.introDone) {
                    showControlHints();
                    state.rulesPage = 0;
                }
                dialogOpen = false;
            }
            if (component == menuMain) {
                showDemoReplay();
                dialogOpen = false;
            }
        }
        if (source == historyPanel) {
            // Both replay buttons first store where to return after the replay: the loaded
            // replay's table in match type 3, otherwise a snapshot of the table now.
            if (component == lastShotButton) {
                if (Match.matchType == 3) {
                    currentSnapshot = currentReplay;
                } else {
                    currentSnapshot = state.snapshot();
                }
                // The last shot plays only the final record; the last break starts from record 0
                // and runs through all of them.
                Match.replayIndex = currentRecords.size() - 1;
                playNextReplay();
                dialogOpen = false;
            }
            if (component == lastBreakButton) {
                if (Match.matchType == 3) {
                    currentSnapshot = currentReplay;
                } else {
                    currentSnapshot = state.snapshot();
                }
                Match.replayIndex = 0;
                playNextReplay();
                dialogOpen = false;
            }
            // Saving a replay marks a pending state and opens the replay menu scene.
            if (component == saveReplayButton) {
                SceneCanvas.hasPendingState = true;
                GameApp.showScene(GameMainScreen.replayMenu);
                dialogOpen = false;
            }
        }
        if (!dialogOpen) {
            setButtonLabels(state.phase);
        }
    }

    /**
     * Starts the demo for the current option. The banner shows the option's name and description,
     * the option's replay resource is loaded, and its first record is restored as the table. Phase
     * 11 then shows the banner, with the replay tick at 0.
     */
    public static void showDemoReplay() {
        banner.clear();
        banner.addLine(font, getUpperLabel(gameMode));
        banner.addLine(SceneCanvas.measureFont, "||" + modeDescription(gameMode));
        banner.layout();
        int savedMode = gameMode;
        GameApp.loadResource(getReplayPath(Match.matchType, gameMode));
        currentReplay = (byte[]) currentRecords.elementAt(0);
        state.restore(currentReplay);
        gameMode = savedMode;
        Match.replayTick = 0;
        state.setPhase(11);
    }

    /**
     * Leaves a finished match and decides where to go next. It acts only in application mode 2.
     * Game mode 4 goes straight back to the replay menu. A won match may unlock the next team;
     * then a started career match goes on to the minigame, a tournament back to its match screen,
     * and game modes 0 and 2 delete their save slot and pick a menu by match type.
     */
    private static void processInput() {
        if (GameApp.currentMode != 2) {
            return;
        }
        if (GameMainScreen.gameMode == 4) {
            Match.paused = true;
            GameApp.switchMode(GameApp.MODE_MENU);
            GameMainScreen.instance.changeScene(GameMainScreen.replayMenu);
            return;
        }
        isHit = false;
        // Runs only when the player has won the majority of bestOfFrames; the next team is unlocked
        // only if updateBestValue accepts the new slot, and isHit then changes what is shown
        // below.
        if (pairScore[0] >= bestOfFrames / 2 + 1) {
            int slot = TournamentScreen.indexOfTeam(Match.playerTeam);
            int nextSlot = -1;
            if (GameMainScreen.gameMode == 0
                    && slot < TournamentScreen.teamOrder.length - 1) {
                // In game mode 0 a win unlocks the team after the player's own, unless it is the
                // last in the order.
                nextSlot = slot + 1;
            } else {
                int offset;
                if (GameMainScreen.gameMode == 1) {
                    // In game mode 1 the same slot is offered only while it is fewer than four
                    // places past bestValues[0].
                    if ((offset = slot - GameMainScreen.bestValues[0]) < 4) {
                        nextSlot = slot;
                    }
                }
            }
            if (nextSlot != -1
                    && GameMainScreen.updateBestValue(0, nextSlot)) {
                // isHit records an unlock; for match type 0 it sends the player to the main menu
                // with a message naming the new team.
                isHit = true;
                TournamentScreen.selectedTeam = TournamentScreen.teamOrder[nextSlot];
                TournamentScreen.teamIndex = nextSlot;
            }
        }
        // A started career match adds the match stats into the overall row before switching to the
        // minigame.
        if (hasStarted) {
            addStatRow(2, 1);
            GameApp.switchMode(GameApp.MODE_MINIGAME);
            return;
        } else if (paused) {
            GameApp.showScene(GameMainScreen.matchScreen);
            return;
        } else if (GameMainScreen.gameMode == 0
                || GameMainScreen.gameMode == 2) {
        } else {
            GameApp.showMainMenu();
            return;
        }
        // Only game modes 0 and 2 get here. Their save slot is deleted, since the match is over.
        GameApp.deleteSlot(GameMainScreen.subMode);

        // Trick and talent games (types 2 and 3) return to the challenge menu, and type 0 to the
        // mode menu or the level screen. Any other type goes to the main menu.
        switch (Match.matchType) {
            case 2:
            case 3:
                GameApp.showScene(GameMainScreen.challengeMenu);
                break;
            case 0:
                if (isHit) {
                    GameApp.showMainMenu();
                    GameMainScreen.instance.showMessage("好球!||开启|" + TournamentScreen.teamNames[TournamentScreen.selectedTeam], 19, -1, true);
                } else if (Match.mode == 0) {
                    GameApp.showScene(GameMainScreen.gameModeMenu);
                } else {
                    GameApp.showScene(GameMainScreen.levelScreen);
                }
                break;
            default:
                GameApp.showMainMenu();
                break;
        }
    }

    /**
     * Loads this screen's images when it is shown. The four cached indices are reset to -1 so
     * setFrame rebuilds both images. If the camera images fail to load, the stack trace is printed
     * and the sprite banks are still loaded by the outer try.
     */
    public final void loadImages() {
        activeFace = -1;
        currentFrame = -1;
        ballImageIndex = -1;
        lastMenu = -1;
        try {
            try {
                clearImageData();
                // The overlay paths follow pendingCommand: below 7 the plain backgrounds,
                // otherwise the coloured ones.
                String[] names = pendingCommand < 7 ? backgroundPaths : backgroundColorPaths;
                ballImageData = new byte[cameraNames.length][];
                overlayImageData = new byte[names.length][];
                for (int i = 0; i < ballImageData.length; i++) {
                    ballImageData[i] = readResource(cameraNames[i] + ".png");
                }
                // index 0 has no overlay image
                for (int i = 1; i < overlayImageData.length; i++) {
                    overlayImageData[i] = readResource(names[i]);
                }
                // currentFrame is -1 here, so frame 0 is always built again.
                setFrame(0);
                layoutMainMenu();
                ((Container) mainMenu).bounds.y = (short) ((screenHeight - ((Container) mainMenu).bounds.height) / 2);
                mainMenu.selectPrevious();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            imageBankA.loadAll();
            ballAnim.loadAll();
            dialogBox.loadAll();
            cueImage.loadAll();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Frees this screen's images when it is hidden. The frame indices go back to -1 so the next
     * loadImages and setFrame decode everything again.
     */
    public final void unloadImages() {
        try {
            currentFrame = -1;
            ballImageIndex = -1;
            lastMenu = -1;
            backgroundImage = null;
            background = null;
            clearImageData();
            Cache.clear();
            imageBankA.releaseAll();
            ballAnim.releaseAll();
            dialogBox.releaseAll();
            cueImage.releaseAll();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Drops every cached PNG byte array and both arrays, so loadImages must run before setFrame
     * decodes again.
     */
    private static void clearImageData() {
        int i;
        if (ballImageData != null) {
            for (i = 0; i < ballImageData.length; i++) {
                ballImageData[i] = null;
            }
            ballImageData = null;
        }
        if (overlayImageData != null) {
            for (i = 0; i < overlayImageData.length; i++) {
                overlayImageData[i] = null;
            }
            overlayImageData = null;
        }
    }

    /**
     * Reads a whole resource into memory, sized by available(). A missing resource, a length of 0
     * or less, or any read error gives null. The stream is closed in all cases, and a failing
     * close is ignored.
     */
    private static byte[] readResource(String name) {
        InputStream input;
        if ((input = Cache.instance.getClass().getResourceAsStream(name)) == null) {
            return null;
        }
        try {
            int dataLength;
            if ((dataLength = input.available()) <= 0) {
                return null;
            }
            DataInputStream dataInput = new DataInputStream(input);
            byte[] data = new byte[dataLength];
            dataInput.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the background images for a frame, and only when the frame changed and the canvas has
     * started. The base image is decoded again only when the frame's camera index differs from
     * ballImageIndex. The overlay is decoded again only when it differs from lastMenu; index 0 has
     * none. Frame 0 also fixes the cue-panel layout.
     */
    private void setFrame(int frame) {
        if (currentFrame != frame && super.started) {
            dirty = true;
            int zero = 0;
            int cameraIndex;
            if (pendingCommand < 7) {
                cameraIndex = cameraIndices[frame];
            } else {
                cameraIndex = cameraIndices[frame];
            }
            if (lastMenu != cameraIndex) {
                backgroundImage = null;
            }
            if (ballImageIndex != cameraIndices[frame]) {
                background = null;
                int imageIndex = cameraIndices[frame];
                background = Image.createImage(ballImageData[imageIndex], zero, ballImageData[imageIndex].length);
                ballImageIndex = cameraIndices[frame];
            }
            if (lastMenu != cameraIndex) {
                int altIndex = cameraIndex;
                if (cameraIndex > 0) {
                    backgroundImage = Image.createImage(overlayImageData[altIndex], zero, overlayImageData[altIndex].length);
                } else {
                    backgroundImage = null;
                }
                lastMenu = cameraIndex;
            }
            if (background != null) {
                // The overlay height counts only when an overlay exists; without a background both
                // heights stay as they were except ballHeight, which drops to 0.
                ballHeight = background.getHeight();
                overlayHeight = backgroundImage != null ? backgroundImage.getHeight() : 0;
            } else {
                ballHeight = 0;
            }
            // The cue panel is centred. For example, a 300-pixel background with an 80-pixel
            // button height gives cueLimit 110; a 320-pixel screen gives imageOffsetX 120.
            if (frame == 0) {
                cueSpan = GameMainScreen.buttonHeight;
                cueLimit = (ballHeight - cueSpan) / 2;
                imageOffsetX = (screenHeight - cueSpan) / 2;
            }
            currentFrame = frame;
            // Tells the renderer a new frame is ready.
            frameReady = 1;
        }
    }

    /**
     * Starts a new match of the given length with both sides on zero. For example, frames 3 makes
     * 2 wins decide it.
     */
    public static void setRoundLimit(int frames) {
        pairScore[0] = 0;
        pairScore[1] = 0;
        bestOfFrames = frames;
    }

    /**
     * Starts a shot's controls from a slightly random aim angle, a centred cue tip and half power.
     */
    private static void randomizeSettings() {
        ballRadius = Match.randomInt(60, 68);
        scrollX = 0;
        scrollY = 0;
        halfUnit = 32768;
    }

    /**
     * Starts a round. It clears the replay history and the best run, randomises the controls,
     * resets the views and the camera choice, puts the state in phase 0 and racks the table. Every
     * ball gets a random orientation.
     */
    public final void startRound(int command) {
        pendingCommand = command;
        Match.paused = false;
        dialogOpen = false;
        resultShown = false;
        dirty = true;
        currentRecords.removeAllElements();
        extraCount = 0;
        randomizeSettings();
        activeFace = -1;
        aiCommand = 0;
        cameraChoice = 1;
        counter = 0;
        // A round starts in the play screen's first state, as a session's first game does.
        state.setPhase(0);
        state.reset();
        for (int i = 0; i < Match.ballTotal; i++) {
            // Each component is a whole number from 0 to 10 units before normalising, so the
            // orientation points into the positive octant.
            ballPositions[i][0] = 65536 * Match.randomInt(0, 10);
            ballPositions[i][1] = 65536 * Match.randomInt(0, 10);
            ballPositions[i][2] = 65536 * Match.randomInt(0, 10);
            Vec2.normalize(ballPositions[i], ballPositions[i]);
        }
        updateLabels();
        // Drops cached images, so the new round decodes what it needs again.
        Cache.clear();
    }

    public static void resetState() {
        Sound.stop(0);
    }

    /**
     * A round is running when it has been started (pendingCommand is not -1) and Match is not
     * paused. writeState saves only such a round.
     */
    public static boolean isRunning() {
        if (!Match.paused && pendingCommand != -1) {
            return true;
        }
        return false;
    }

    /**
     * Asks for a change to state next. The request is dropped when the same target is already
     * being left for (difficulty 2), or when, outside a transition out, next is the current phase.
     * Otherwise lastState takes next and difficulty becomes 2. update() then slides the HUD out
     * over transitionTime and calls state.restoreState(lastState) when it reaches 16384.
     */
    public static void setNextState(int next) {
        if (difficulty == 2 && lastState == next) {
            return;
        }
        if (difficulty != 2 && state.phase == next) {
            return;
        }
        lastState = next;
        difficulty = 2;
    }

    /**
     * Runs when a state is entered. It clears the fire bit so one press cannot act twice, starts
     * the slide in (difficulty 1, aimAngle 0), resets the values the new state uses, then sets the
     * soft keys and the centre label. The label switch reads state.phase, not newState.
     */
    public static void onStateChange(int newState) {
        if (GameApp.currentMode == 2) {
            // -17 is every bit but 16, the fire key's bit in keyState.
            BaseCanvas.keyState &= -17;
        }
        frameCount2 = 0;
        difficulty = 1;
        aimAngle = 0;
        switch (newState) {
            case 0:
                angleSpeed = 0;
                // State 0 (the next shot): the cue goes back to full length, spin to centre, power
                // to half, and the view step to 2.
                angleFixed = cueLength < 0 ? -(-cueLength << 16) : cueLength << 16;
                currentAngle = -1;
                scrollX = 0;
                scrollY = 0;
                halfUnit = 32768;
                elapsed = 2;
                aimingActive = false;
                bonusPoints = new int[2];
                bounceCount = 0;
                updateRangeText();
                if (gameMode == 4) {
                    updateLabels();
                }
                // The browse camera follows the cue ball's x: lerpFixed maps it from 0..1.0 onto
                // 1..14. For example, x = 0.5 (32768) gives 1 + 6 = 7. On the player's first
                // manual shot it stays on the top view (0).
                if (!isFirstShot || Match.autoAim) {
                    aiCommand = lerpFixed(Match.ballCoords[0][0], 1, 14);
                    counter = 1;
                } else {
                    aiCommand = 0;
                    counter = 0;
                }
                break;
            case 1:
                if (state.aimStep == 0) {
                    if (!isFirstShot || Match.autoAim) {
                        aiCommand = lerpFixed(Match.ballCoords[0][0], 1, 14);
                    } else {
                        aiCommand = 0;
                    }
                }
                aimingActive = false;
                break;
            case 4:
                if (!Match.autoAim) {
                    // Remembers whether the shot was aimed from the top view, so the next shot
                    // starts in that kind of view.
                    isFirstShot = aiCommand == 0;
                }
                GameMainScreen.introDone = false;
                break;
            case 5:
                // Foul type 5 explains the break rule in the banner. Option 3 has its own text.
                if (Match.foulType == 5) {
                    banner.clear();
                    String message = gameMode == 3 ? "你必须击入指定的球或是让主球和两个球碰到台边。" : "你必须击入一球或是让４个球碰到台边";
                    banner.addLine(SceneCanvas.measureFont, new StringBuffer().append("|||").append(message).toString());
                    banner.layout();
                }
                break;
            case 10:
                currentReplay = null;
                // Entering state 10 (placing a ball) keeps a snapshot of the table first.
                currentReplay = state.snapshot();
                break;
            case 15:
                // Speech (state 15): the speaker is a named team outside AI mode after level 1,
                // otherwise the player's team. The bubble's frame is the level, or 1 in AI mode.
                int index = !isAiMode && level != 1 ? TournamentScreen.indexOfTeamName("弗兰德") : Match.playerTeam;
                int colorLevel = isAiMode ? 1 : level;
                init(null, TournamentScreen.portraitCache, bubbleSprite, colorLevel, index, 0, 0);
                showTopText(currentLine, colorLevel, index);
                break;
            default:
                break;
        }
        if (GameMainScreen.introDone) {
            showControlHints();
        }
        setButtonLabels(newState);
        // Phases 1-3, 5, 8-10 and 12-18 set their centre label. In phase 11 the label is set only
        // for match types 2, 3 and 4; any other type keeps the previous label. Phases without a
        // case clear it.
        switch (state.phase) {
            case 1:
                browseLabel = "瞄准";
                return;
            case 2:
                browseLabel = "微调";
                return;
            case 3:
                browseLabel = "力度";
                return;
            case 5:
                browseLabel = "结束";
                return;
            case 8:
                browseLabel = "浏览";
                return;
            case 9:
                browseLabel = "选球";
                return;
            case 10:
                browseLabel = "移球";
                return;
            case 11:
                if (Match.matchType == 3) {
                    browseLabel = "浏览";
                }
                if (Match.matchType == 4) {
                    browseLabel = "才能赛";
                }
                if (Match.matchType == 2) {
                    browseLabel = "时间挑战";
                    return;
                }
                break;
            case 12:
                browseLabel = "比赛情况";
                return;
            case 13:
                browseLabel = "指定球";
                return;
            case 14:
                browseLabel = "指定球袋";
                return;
            case 16:
                browseLabel = "统计";
                return;
            case 17:
                browseLabel = "杀手球";
                return;
            case 18:
                browseLabel = "剩余活力";
                return;
            default:
                browseLabel = null;
                break;
        }
    }

    /**
     * Tests a levelTable entry against a ball slot. It takes the unit direction from the entry's
     * origin (row 3) to the ball, forms its dot product with the entry's axis (row 2), and
     * compares 64.0 minus the root of that product against 24.0. update() counts how many of the
     * target ball and the cue ball pass to rank camera entries.
     */
    private static boolean isNearTarget(int i, int slot) {
        ballCount[0] = Match.ballCoords[slot][0] - levelTable[i][3][0];
        ballCount[1] = Match.ballCoords[slot][1] - levelTable[i][3][1];
        ballCount[2] = Match.ballCoords[slot][2] - levelTable[i][3][2];
        Vec2.normalize(ballCount, ballCount);
        int len2 = 4194304;
        // 16.16 fixed-point dot product of the direction with the entry's axis
        int lateral = ((ballCount[0] ^ levelTable[i][2][0]) & 0x8000000) != 0 ? -(int) ((long) -ballCount[0] * (long) levelTable[i][2][0] >> 16) : (int) ((long) ballCount[0] * (long) levelTable[i][2][0] >> 16);
        lateral += ((ballCount[1] ^ levelTable[i][2][1]) & 0x8000000) != 0 ? -(int) ((long) -ballCount[1] * (long) levelTable[i][2][1] >> 16) : (int) ((long) ballCount[1] * (long) levelTable[i][2][1] >> 16);
        lateral += ((ballCount[2] ^ levelTable[i][2][2]) & 0x8000000) != 0 ? -(int) ((long) -ballCount[2] * (long) levelTable[i][2][2] >> 16) : (int) ((long) ballCount[2] * (long) levelTable[i][2][2] >> 16);
        if (len2 - FixedPoint.sqrt_bits(lateral) < 1572864) {
            return true;
        }
        return false;
    }

    /**
     * Makes target hold the same elements as source, in order. The byte arrays are shared, not
     * copied. A null on either side leaves target unchanged.
     */
    public static void copyVector(Vector source, Vector target) {
        if (source == null || target == null) {
            return;
        }
        target.removeAllElements();
        for (int i = 0; i < source.size(); i++) {
            target.addElement(source.elementAt(i));
        }
    }

    /**
     * Raises the best run. When value beats extraCount, the shots so far become backupFrames. For
     * example, a run of 4 after a best of 3 stores the current four records.
     */
    public static void setMaxStep(int value) {
        if (value > extraCount) {
            extraCount = value;
            copyVector(currentRecords, backupFrames);
        }
    }

    /**
     * Appends a snapshot of the table to the history. When the replay index is 0 the history
     * restarts, so the list holds only the current break.
     */
    public static void addToHistory() {
        if (Match.replayIndex == 0) {
            currentRecords.removeAllElements();
        }
        lastSnapshot = state.snapshot();
        currentRecords.addElement(lastSnapshot);
    }

    /**
     * Packs the history into one array: a count byte, then for each record a length byte and its
     * bytes. For example, records of 10 and 20 bytes give 1 + 11 + 21 = 33 bytes. Counts and
     * lengths are stored in one byte, so loadHistory reads back values up to 255 only.
     */
    public static byte[] serializeHistory() {
        int total = 0;
        for (int index = 0; index < currentRecords.size(); index++) {
            total += ((byte[]) currentRecords.elementAt(index)).length + 1;
        }
        byte[] out = new byte[total + 1];
        out[0] = (byte) currentRecords.size();
        int offset = 1;

        for (int item = 0; item < currentRecords.size(); item++) {
            byte[] bytes = (byte[]) currentRecords.elementAt(item);
            out[offset] = (byte) bytes.length;
            offset++;
            System.arraycopy(bytes, 0, out, offset, bytes.length);
            offset += bytes.length;
        }
        return out;
    }

    /**
     * Reads the format serializeHistory writes, taking count and lengths as 0..255. A short or
     * failing stream keeps the records read before the failure.
     */
    public static void loadHistory(DataInputStream stream) {
        currentRecords.removeAllElements();
        try {
            int count = stream.readByte() & 255;
            for (int index = 0; index < count; index++) {
                int length = stream.readByte() & 255;
                byte[] data = new byte[length];
                stream.readFully(data, 0, length);
                currentRecords.addElement(data);
            }
        } catch (Exception e) {
            // keep the entries read so far
        }
    }

    /**
     * Plays the record at Match.replayIndex. It restores it, enters phase 6, picks the fast speed
     * mode when the power was over one half, replays the shot with the stored direction, power and
     * spin, and moves the index on. It returns false, and does nothing, once the index has passed
     * the last record.
     */
    public static boolean playNextReplay() {
        if (Match.replayIndex < currentRecords.size()) {
            state.restore((byte[]) currentRecords.elementAt(Match.replayIndex));
            state.setPhase(6);
            Match.speedMode = halfUnit > 32768 ? 1 : 3;
            // In game mode 4 the run count restarts with the first record.
            if (Match.replayIndex == 0 && GameMainScreen.gameMode == 4) {
                Match.runCount = 0;
            }
            state.applyCamera(cameraOffset, halfUnit, scrollX, scrollY);
            Match.replayIndex++;
            return true;
        }
        return false;
    }

    /**
     * Replays the whole break from its first shot with the run count back at zero.
     */
    public static void restart() {
        Match.runCount = 0;
        startAt(0);
    }

    /**
     * Closes any menu, forces the view to be rebuilt and plays the record at startIndex.
     */
    public static void startAt(int startIndex) {
        dialogOpen = false;
        activeFace = -1;
        Match.replayIndex = startIndex;
        playNextReplay();
    }

    /**
     * Builds the resource path of an option's replay. For example, mode 3 and option 6 give
     * "/trick_minefield.replay".
     */
    public static String getReplayPath(int mode, int index) {
        return new StringBuffer().append("/").append(modeNames[mode]).append("_").append(optionNames[mode][index]).append(".replay").toString();
    }

    /**
     * Upper-case name of the option, with the index clamped to the match type's option count.
     */
    public static String getUpperLabel(int requested) {
        int clamped = requested < 0 ? 0 : requested > ballCounts[Match.matchType] - 1 ? ballCounts[Match.matchType] - 1 : requested;
        return getOptionName(Match.matchType, clamped).toUpperCase();
    }
    public static int selectedIndex = 0;
    private static SpriteSheet spriteSheet;
    private static SpriteSheet overlaySheet;
    private static AtlasLoader atlas;
    private static AtlasLoader overlayAtlas;
    
    private static int cheatCount = 0;
    private static boolean countdownRestarted = false;
    private static int cueImgy;
    private static int cueImgx;
    private static int cueViewWidth;
    private static int[] cuex;
    private static int[][] cueOffsetList;

    /**
     * The banner's upper-case hint for an option, clamped like getUpperLabel. Match types other
     * than 0, 2 and 3 give an empty string.
     */
    private static String getHintText(int selected) {
        String s = "";
        if (selected < 0) {
            selected = 0;
        } else if (selected > ballCounts[Match.matchType] - 1) {
            selected = ballCounts[Match.matchType] - 1;
        }
        switch (Match.matchType) {
            case 0:
                switch (selected) {
                    case 0:
                        s = "英式落袋";
                        break;
                    case 1:
                        s = "美式落袋";
                        break;
                    case 2:
                        s = "９球";
                        break;
                    case 3:
                        s = "直球";
                        break;
                    case 4:
                        s = "杀手模式";
                        break;
                }
                break;
            case 2:
                switch (selected) {
                    case 0:
                        s = "击入所有的球";
                        break;
                    case 1:
                        s = "击入所有的球";
                        break;
                    case 2:
                        s = "击入所有的球";
                        break;
                    case 3:
                        s = "击入所有的球";
                        break;
                    case 4:
                        s = "击入所有的球";
                        break;
                    case 5:
                        s = "击入所有的球";
                        break;
                    case 6:
                        s = "击入所有的球";
                        break;
                    case 7:
                        s = "击入所有的球";
                        break;
                }
                break;
            case 3:
                switch (selected) {
                    case 0:
                        s = "用非凡双击把黑球击入对面的球袋";
                        break;
                    case 1:
                        s = "不碰其他球击入９号球。|要点：离球台近点，最好用最大的力度击打球的左边。";
                        break;
                    case 2:
                        s = "一击击入两球|要点：尽量使用回旋。";
                        break;
                    case 3:
                        s = "将９号球击入底部左侧球袋。";
                        break;
                    case 4:
                        s = "一击击入两球";
                        break;
                    case 5:
                        s = "不碰其他球击入９号球。";
                        break;
                    case 6:
                        s = "不动其他球击入９号球。|要点：瞄准黄球和紫球中间的白球然后全力击杆。";
                        break;
                    case 7:
                        s = "将９号球击入临近的中袋";
                        break;
                }
                break;
        }
        return s.toUpperCase();
    }

    /**
     * How many options a match type has.
     */
    public static int getModeValue(int index) {
        return ballCounts[index];
    }

    /**
     * Selects option level of the current match type and sets the table up for it. Types 2, 3 and
     * 4 load the option's replay resource first, because their layout is its first record. Type 0
     * sets the level rules, and option 4 asks for the player count (state 17). Type 2 starts the
     * clock. Types 2-4 show the option's banner in state 11. The match stats row is cleared.
     */
    public static void selectLevel(int level) {
        message = "";
        gameMode = level;
        if (Match.matchType == 3 || Match.matchType == 4 || Match.matchType == 2) {
            GameApp.loadResource(getReplayPath(Match.matchType, level));
        }
        if (Match.matchType == 0) {
            Match.setupLevel(gameMode, 2);
            state.loadLevel(gameMode);
            if (gameMode == 4) {
                state.setState(17);
            }
        }
        if (Match.matchType == 3 || Match.matchType == 4) {
            currentReplay = (byte[]) currentRecords.elementAt(0);
            state.loadLayout(currentReplay);
            // In trick and talent games a user-controlled setup lets player 1 play and start.
            // Otherwise player 2 takes the option's type and player 1 starts.
            boolean canUseShotAngle = Match.userControlled;
            if (!canUseShotAngle) {
                Match.player1Type = 0;
                Match.player2Type = optionEnabled[level];
                Match.player2Side = 0;
            } else {
                Match.player1Type = 1;
                Match.player2Type = 0;
            }
            Match.firstTurn = canUseShotAngle ? 0 : 1;
            // Talent games, and trick games whose gameType is not 1, set the difficulty to 5.
            if (Match.matchType == 4 || Match.gameType != 1) {
                Match.difficulty = 5;
            }
            if (Match.matchType == 4) {
                Match.levelParam = emptyList[level];
            }
            gameMode = level;
        }

        if (Match.matchType == 2) {
            state.loadLayout((byte[]) currentRecords.elementAt(0));
            Match.player1Type = 0;
            Match.timeLimit = timeLimits[level];
            startLevelTimer();
        }
        if (Match.matchType == 3 || Match.matchType == 4 || Match.matchType == 2) {
            banner.clear();
            banner.addLine(font, getUpperLabel(level));
            banner.addLine(SceneCanvas.textFont, "||" + getHintText(level));
            banner.layout();
            state.setState(11);
        }
        resetRow(1);
    }

    /**
     * Only aiming, spin, power, browsing and ball placing have control hints.
     */
    private static boolean hasControlHints() {
        return state.phase == 1 || state.phase == 2 || state.phase == 3 || state.phase == 8 || state.phase == 10;
    }

    /**
     * Shows the control hints for the current phase in the banner. Phases without hints keep the
     * banner as it is. In phase 8 the text depends on whether the top view (aiCommand 0) or a
     * browse camera is on.
     */
    private static void showControlHints() {
        if (!hasControlHints()) {
            return;
        }
        banner.clear();
        switch (state.phase) {
            case 1:
                banner.addLine(SceneCanvas.hintFont, "上键、下键或２键、８键可以调整瞄准速度||左键、右键或４键、６键进行瞄准");
                break;
            case 2:
                banner.addLine(SceneCanvas.hintFont, "方向键或２键、４键、６键、８键可以变换击球点");
                break;
            case 3:
                banner.addLine(SceneCanvas.hintFont, "上键、下键或２键、８键可以调整力度");
                break;
            case 8:
                if (aiCommand == 0) {
                    banner.addLine(SceneCanvas.hintFont, "左键、右键或４键、６键可以移动台桌||下键或８键可以看侧面角度");
                } else {
                    banner.addLine(SceneCanvas.hintFont, "左键、右键或４键、６键可以转动观察角度||下键或８键可以看到你正面对的角度||上键或２键是转换到俯看形式");
                }
                break;
            case 10:
                banner.addLine(SceneCanvas.hintFont, "方向键或２键、４键、６键、８键可以移动球||确认键或５键摆球");
                break;
        }
        banner.layout();
    }

    static void resetCountdown() {
        // Countdown of 2000, presumably milliseconds; countdownRestarted flags a restart.
        cooldown = 2000;
        countdownRestarted = true;
    }

    // Projects the cue position and scrolls the view vertically towards it.
    private static void updateCuePosition(int[] cueY2) {
        // The cue point is lifted to 1.25 units, a ball's resting height.
        cuex[0] = cueY2[0];
        cuex[1] = cueY2[1];
        cuex[2] = 81920;
        Geometry.setViewport(0, 0, screenWidth, screenHeight);
        Geometry.project(cueOffsetList[0], cuex);
        // Projected y in whole pixels, taken from the middle of the cue view.
        int topOffset = (cueOffsetList[0][1] < 0 ? -(-cueOffsetList[0][1] >> 16) : cueOffsetList[0][1] >> 16)
                - cueViewWidth / 2;
        // The offset is scaled by 4 × cueImgx / cueViewWidth and clamped to ±cueImgx.
        int newTopY = -4 * cueImgx * topOffset / cueViewWidth;
        if (newTopY < -cueImgx) {
            newTopY = -cueImgx;
        } else if (newTopY > cueImgx) {
            newTopY = cueImgx;
        }
        int drawTop = newTopY - (screenHeight - cueViewWidth) / 2;
        // cueImgy steps one pixel per loop toward drawTop. The step count is max(75, 3 × distance)
        // scaled by Cache.scale; for example, a distance of 10 still gives 75 steps before
        // scaling.
        if (drawTop != cueImgy) {
            int distance = (cueImgy - drawTop < 0 ? -(cueImgy - drawTop) : cueImgy - drawTop) * 3;
            int speed = 75 > distance ? 75 : distance;
            int speedFixed = speed < 0 ? -(-speed << 16) : speed << 16;
            // fixed-point multiply by Cache.scale
            int scaled = ((speedFixed ^ Cache.scale) & 0x8000000) != 0
                    ? -(int) ((long) -speedFixed * Cache.scale >> 16)
                    : (int) ((long) speedFixed * Cache.scale >> 16);
            int loopLimit2 = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
            for (int i = 0; i < loopLimit2; i++) {
                if (drawTop < cueImgy) {
                    cueImgy--;
                } else if (drawTop > cueImgy) {
                    cueImgy++;
                }
            }
        }
        // The projection viewport is moved to the new top so later projections follow the scroll.
        Geometry.setViewport(0, cueImgy, screenWidth, screenHeight);
        dirty = true;
    }

    private static int pendingAction = -1;

    private static Banner titleBox;

    private static Banner infoBox;

    private static Banner scoreBox;

    private static Banner hintBox;

    /**
     * The frame number shown between the scores on the frame summary, outside option 3.
     */
    public static int roundNumber = 1;

    /**
     * Scratch output of projecting the target ball for the watching camera's on-screen test.
     */
    private static int[] screenPos = new int[4];

    private static boolean blinkState = false;

    /**
     * The ball being placed or picked in states 9 and 10; findNearestInDirection moves it.
     */
    private static int activeIndex = 0;

    /**
     * The state to return to when a speech line ends (state 15 calls setNextState(activeBall)).
     */
    public static int activeBall = -1;

    /**
     * Progress of the HUD slide, 0..16384, raised by Cache.gravity each frame while difficulty is
     * 1 or 2.
     */
    private static int transitionTime = 0;

    /**
     * Aim speed per level, multiplied by the frame step dt: 256, 2048 and 16384 (1/256, 1/32 and
     * 1/4).
     */
    private static int[] gearTable = {256, 2048, 16384};

    private int lastTarget = 0;

    /**
     * While positive, each update zeroes the frame time and gravity, then counts down.
     */
    private static int resetTimer = 0;

    /**
     * Screen up axis on the table. Placing a ball moves it along this with the up and down keys,
     * and picking a ball searches along it.
     */
    private static int[] ballX = new int[2];

    /**
     * Screen right axis on the table, for the left and right keys in the same states.
     */
    private static int[] ballY = new int[2];

    private static int[] centerOffset = new int[2];

    /**
     * Vertical scroll in pixels of the browse view in state 8, held in [-placeRange - placeCenter,
     * placeRange - placeCenter].
     */
    private static int placeOffset;

    private static int placeRange;

    private static int placeCenter;

    /**
     * Where the first ball hit stands before the look-ahead. The object-ball line starts here, and
     * the ball is put back here afterwards.
     */
    private static int[] segPocketDir;

    /**
     * End of the object ball's line, or its path vector while being built.
     */
    private static int[] tailDir;

    /**
     * End of the object ball's trail after the line, or its path vector while being built.
     */
    private static int[] tailPost;

    // Values are 16.16 fixed point; the ternaries testing 0x8000000 are inlined signed multiplies.
    protected final void update() {
        if (BaseCanvas.suspended) {
            return;
        }
        // A pending reset freezes time for that many frames.
        if (resetTimer > 0) {
            Cache.frameTime = 0;
            Cache.gravity = 0;
            resetTimer--;
        }
        if (difficulty != 0) {
            // transitionTime rises by the frame step and is held in 0..16384, a quarter of 1.0.
            // Multiplying by 4.0 (262144) turns it into 0..65536. Sliding in (1) uses that;
            // sliding out (2) uses 65536 minus it. For example, 8192 gives 32768 either way, half
            // way.
            transitionTime = transitionTime + Cache.gravity < 0 ? 0
                    : transitionTime + Cache.gravity > 16384 ? 16384 : transitionTime + Cache.gravity;
            if (difficulty == 1) {
                aimAngle = ((transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16);
            } else {
                aimAngle = 65536 - (((transitionTime ^ 0x40000) & 0x8000000) != 0
                        ? -(int) (-transitionTime * 262144L >> 16) : (int) (transitionTime * 262144L >> 16));
            }
            // At the end of a slide, a slide out hands over to the requested state; a slide in
            // ends the transition (difficulty 0).
            if (transitionTime >= 16384) {
                transitionTime = 0;
                if (difficulty == 2) {
                    state.restoreState(lastState);
                } else {
                    difficulty = 0;
                }
            }
        } else {
            // With no transition the HUD is fully in place.
            aimAngle = 65536;
        }
        if (dialogOpen) {
            return;
        }
        // blinkOn flips every blinkPeriod (500) milliseconds of frame time. The remainder carries
        // over, so the rhythm keeps steady.
        blinkTimer += Cache.frameTime;
        if (blinkTimer > blinkPeriod) {
            blinkOn = !blinkOn;
            blinkTimer -= blinkPeriod;
        }
        cooldown -= Cache.frameTime;
        int dt = Cache.gravity;
        // The per-state controls run only when no transition is going on.
        if (difficulty == 0) {
            switch (state.gameState) {
                case 0:
                    // State 0 ends the last shot. While a ball is in play and the shot has not
                    // ended it waits, shooting only once strength passes 1.0. Fire then opens ball
                    // placing when allowed, otherwise aiming.
                    GameState.tick();
                    if (GameState.ballInPlay && !GameState.shotEnded) {
                        if (state.strength > 65536) {
                            state.shoot();
                        }
                        break;
                    }
                    if ((keyState & 0x10) != 0) {
                        if (GameState.canShoot) {
                            setNextState(10);
                            break;
                        }
                        setNextState(1);
                    }
                    break;
                case 1:
                    // Aiming: the left and right bits (2 and 4) turn the aim by dt times the
                    // level's gear, and any turn asks for a new look-ahead preview.
                    if ((keyState & 2) != 0) {
                        ballRadius += ((dt ^ gearTable[level]) & 0x8000000) != 0
                                ? -(int) ((long) -dt * gearTable[level] >> 16)
                                : (int) ((long) dt * gearTable[level] >> 16);
                        aimingActive = false;
                    }
                    if ((keyState & 4) != 0) {
                        ballRadius -= ((dt ^ gearTable[level]) & 0x8000000) != 0
                                ? -(int) ((long) -dt * gearTable[level] >> 16)
                                : (int) ((long) dt * gearTable[level] >> 16);
                        aimingActive = false;
                    }
                    // The angle wraps into 0..65536 by steps of 65537. For example, -100 becomes
                    // 65437.
                    while (ballRadius < 0) {
                        ballRadius += 65537;
                    }
                    while (ballRadius > 65536) {
                        ballRadius -= 65537;
                    }
                    if ((keyState & 0x10) != 0) {
                        setNextState(2);
                    }
                    break;
                case 2:
                    {
                        // Spin: each direction key moves the cue tip by dt along its axis; bit 1
                        // raises scrollY and bit 8 lowers it.
                        if ((keyState & 2) != 0) {
                            scrollX -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if ((keyState & 4) != 0) {
                            scrollX += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if ((keyState & 1) != 0) {
                            scrollY += ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        if ((keyState & 8) != 0) {
                            scrollY -= ((dt ^ 0x10000) & 0x8000000) != 0 ? -(int) ((long) -dt << 16 >> 16)
                                    : (int) ((long) dt << 16 >> 16);
                        }
                        scrollX = scrollX < -65536 ? -65536 : scrollX > 65536 ? 65536 : scrollX;
                        scrollY = scrollY < -65536 ? -65536 : scrollY > 65536 ? 65536 : scrollY;
                        int absCamX = scrollX < 0 ? -scrollX : scrollX;
                        int absCamY = scrollY < 0 ? -scrollY : scrollY;
                        // Keep the offset inside the diamond |x| + |y| <= 1.0.
                        if (absCamX + absCamY > 65536) {
                            if (absCamX > absCamY) {
                                scrollY = (scrollY > 0 ? 1 : scrollY < 0 ? -1 : 0) * (65536 - absCamX);
                            } else {
                                scrollX = (scrollX > 0 ? 1 : scrollX < 0 ? -1 : 0) * (65536 - absCamY);
                            }
                        }
                        if ((keyState & 0x10) != 0) {
                            setNextState(3);
                        }
                        break;
                    }
                case 3:
                    // Fire on the power state takes the shot. It builds the direction from the aim
                    // angle, snaps power to 28ths and spin to thirds, snapshots the table unless
                    // the marked ball is already pocketed, and plays the shot.
                    if ((keyState & 0x10) != 0) {
                        cameraOffset[0] = -FixedPoint.sinLut(ballRadius << 8);
                        cameraOffset[1] = FixedPoint.sinLut((ballRadius << 8) + 4194304);
                        halfUnit = fixedDivide(halfUnit, 28);
                        scrollX = fixedDivide(scrollX, 3);
                        scrollY = fixedDivide(scrollY, 3);
                        if (!state.isPocketed(lastBall)) {
                            GameState.canShoot = false;
                            currentReplay = state.saveState();
                        }
                        state.applyCamera(cameraOffset, halfUnit, scrollX, scrollY);
                        // When the marked ball is pocketed, its pocket is found. In option 0 the
                        // black (ball 8) asks for a pocket (state 14), any other ball a ball
                        // choice (13). Without one, the shot goes to state 4 to watch.
                        if (state.isPocketed(lastBall)) {
                            GameState.ballIndex = lastBall != -1 ? lastBall : 0;
                            GameState.pocket = Court.pocketOf(GameState.ballPos[GameState.ballIndex]);
                            elapsed = 0;
                            if (gameMode == 0 && GameState.ballIndex == 8) {
                                setNextState(14);
                                break;
                            }
                            setNextState(13);
                            break;
                        }
                        GameState.pocket = -1;
                        GameState.ballIndex = -1;
                        setNextState(4);
                        break;
                    }
                    if ((keyState & 1) != 0) {
                        // Up (bit 1) and down (bit 8) change power by dt × 1/3 (21845), held in
                        // 0..65536.
                        halfUnit += ((dt ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dt * 21845L >> 16)
                                : (int) (dt * 21845L >> 16);
                    }
                    if ((keyState & 8) != 0) {
                        halfUnit -= ((dt ^ 0x5555) & 0x8000000) != 0 ? -(int) (-dt * 21845L >> 16)
                                : (int) (dt * 21845L >> 16);
                    }
                    halfUnit = halfUnit < 0 ? 0 : halfUnit > 65536 ? 65536 : halfUnit;
                    break;
                case 4:
                case 6:
                    {
                        // The watching camera: it waits until the cooldown runs out, unless a
                        // restart was flagged.
                        if (cooldown >= 0 && !countdownRestarted) {
                            break;
                        }
                        // Five or more pocketed balls hold the top view for 4000 ms.
                        if (FixedPoint.getBitCount(GameState.pocketedMask) >= 5) {
                            elapsed = 0;
                            cooldown = 4000;
                            break;
                        }
                        int target;
                        if ((target = state.targetBall()) != lastTarget) {
                            lastTarget = target;
                        }
                        Geometry.project(screenPos, GameState.ballPos[target]);
                        int screenX = screenPos[0] < 0 ? -(-screenPos[0] >> 16) : screenPos[0] >> 16;
                        int screenY = screenPos[1] < 0 ? -(-screenPos[1] >> 16) : screenPos[1] >> 16;
                        // The target counts as visible inside a 32-pixel side margin. While it is
                        // visible and no restart was asked for, the view stays.
                        boolean onScreen = screenX > 32 && screenX < screenWidth - 32
                                && screenY > 0 && screenY < screenHeight;
                        if (!countdownRestarted && onScreen) {
                            break;
                        }
                        countdownRestarted = false;
                        int group;
                        int view;
                        // Near a pocket (within 5.0 units), a view is taken from that pocket's
                        // group. Without one, the view comes from the target's main direction of
                        // motion and a band of its y position.
                        if ((group = GameState.nearestPocket(target, 327680)) != -1) {
                            // Pick the view from this group that reaches both the target and the cue ball.
                            int length = groupTable[group].length;
                            int bestScore = 0;
                            int best = -1;
                            for (int index = 0; index < length; index++) {
                                int candidate = groupTable[group][index];
                                int score = (isNearTarget(candidate, target) ? 1 : 0)
                                        + (isNearTarget(candidate, 0) ? 1 : 0);
                                if (score > bestScore) {
                                    best = candidate;
                                    bestScore = score;
                                }
                            }
                            view = best == -1 ? 0 : best;
                        } else {
                            int[] pos = GameState.ballPos[target];
                            int[] vel = GameState.ballVel[target];
                            // The bands split y at ±3170942 (about 48.4 units) and 0. For example,
                            // a ball moving mostly along x at x < 0 and y = -40.0 gets view 11.
                            // Motion mostly along y gives 1 below the centre line and 8 above it.
                            view = (vel[0] < 0 ? -vel[0] : vel[0]) > (vel[1] < 0 ? -vel[1] : vel[1])
                                    ? pos[0] < 0 ? pos[1] < -3170942 ? 14 : pos[1] < 0 ? 11 : pos[1] < 3170942 ? 12 : 10
                                    : pos[1] < -3170942 ? 3 : pos[1] < 0 ? 5 : pos[1] < 3170942 ? 4 : 7
                                    : pos[1] < 0 ? 1 : 8;
                        }
                        // elapsed holds the chosen view, and the next change waits at least a
                        // second.
                        elapsed = view;
                        cooldown = 1000;
                        break;
                    }
                case 5:
                    // Fire on the shot result: a talent game ends, an ended frame goes to the
                    // summary, and otherwise the next turn depends on GameState.matchType.
                    if ((keyState & 0x10) != 0) {
                        if (Match.matchType == 4) {
                            leaveGame();
                        } else if (GameState.shotEnded) {
                            setNextState(12);
                        } else {
                            switch (GameState.matchType) {
                                case 0:
                                    if (gameMode == 4) {
                                        // Option 4 shows the remaining scores (state 18) when the
                                        // turn comes back to the same player, that is when the
                                        // others are out.
                                        int nextPlayer = GameState.nextPlayer();
                                        if (GameState.lastPlayer == nextPlayer) {
                                            setNextState(18);
                                            break;
                                        }
                                        setNextState(0);
                                        break;
                                    }
                                    // A waiting speech line plays first (state 15), returning to
                                    // state 0 through activeBall.
                                    if (hasLine()) {
                                        activeBall = 0;
                                        onStateChange(15);
                                    } else {
                                        onStateChange(0);
                                    }
                                    setNextState(0);
                                    break;
                                case 1:
                                    // Match type 1 sets the table back before the shot and asks
                                    // for a ball choice.
                                    state.loadState(currentReplay);
                                    setNextState(9);
                                    break;
                                case 3:
                                case 4:
                                    {
                                        // Trick and talent retries reload the pre-shot table;
                                        // gameMode is saved around the load and put back.
                                        int replayMode = gameMode;
                                        state.loadState(currentReplay);
                                        gameMode = replayMode;
                                        setNextState(0);
                                        break;
                                    }
                                default:
                                    setNextState(0);
                                    break;
                            }
                        }
                    }
                    // In match type 0 the next shot starts on its own once strength passes 2.5 and
                    // the ball is in play, unless the game or frame is over.
                    if (GameState.matchType == 0 && difficulty == 0 && state.strength > 163840 && GameState.ballInPlay
                            && !GameState.gameOver && !GameState.shotEnded && Match.matchType != 4) {
                        state.shoot();
                    }
                    break;
                case 8:
                    // The top view scrolls 8 pixels per key press. Its range is set by placeRange
                    // around placeCenter.
                    if (elapsed == 0) {
                        if ((keyState & 2) != 0) {
                            placeOffset += 8;
                            dirty = true;
                        }
                        if ((keyState & 4) != 0) {
                            placeOffset -= 8;
                            dirty = true;
                        }
                        placeOffset = placeOffset < -placeRange - placeCenter ? -placeRange - placeCenter
                                : placeOffset > placeRange - placeCenter ? placeRange - placeCenter : placeOffset;
                        Geometry.setViewport(0, placeOffset, screenWidth, screenHeight);
                    }
                    break;
                case 9:
                    if ((keyState & 0x10) != 0) {
                        setNextState(10);
                    }
                    break;
                case 10:
                    {
                        // The ball being placed is marked on the table and set at resting height
                        // (1.25 units).
                        GameState.ballState |= 1 << activeIndex;
                        GameState.ballPos[activeIndex][2] = 81920;
                        int moveH = 0;
                        int moveV = 0;
                        // Each key adds dt × 10.0 along its axis: left/right along the screen's
                        // right axis, up/down along its up axis.
                        if ((keyState & 2) != 0) {
                            moveH += ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
                                    : (int) (dt * 655360L >> 16);
                            dirty = true;
                        }
                        if ((keyState & 4) != 0) {
                            moveH -= ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
                                    : (int) (dt * 655360L >> 16);
                            dirty = true;
                        }
                        if ((keyState & 1) != 0) {
                            moveV += ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
                                    : (int) (dt * 655360L >> 16);
                            dirty = true;
                        }
                        if ((keyState & 8) != 0) {
                            moveV -= ((dt ^ 0xa0000) & 0x8000000) != 0 ? -(int) (-dt * 655360L >> 16)
                                    : (int) (dt * 655360L >> 16);
                            dirty = true;
                        }
                        GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] + (((ballX[0] ^ moveV) & 0x8000000) != 0
                                ? -(int) ((long) -ballX[0] * moveV >> 16) : (int) ((long) ballX[0] * moveV >> 16));
                        GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] + (((ballX[1] ^ moveV) & 0x8000000) != 0
                                ? -(int) ((long) -ballX[1] * moveV >> 16) : (int) ((long) ballX[1] * moveV >> 16));
                        GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] + (((ballY[0] ^ moveH) & 0x8000000) != 0
                                ? -(int) ((long) -ballY[0] * moveH >> 16) : (int) ((long) ballY[0] * moveH >> 16));
                        GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] + (((ballY[1] ^ moveH) & 0x8000000) != 0
                                ? -(int) ((long) -ballY[1] * moveH >> 16) : (int) ((long) ballY[1] * moveH >> 16));
                        if (GameState.matchType != 1 && GameState.canDragBall()) {
                            // Keep the ball inside the circle around the table centre.
                            GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] < -512579 ? -512579
                                    : GameState.ballPos[activeIndex][0] > 512579 ? 512579 : GameState.ballPos[activeIndex][0];
                            GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] < -2098050 ? -2098050
                                    : GameState.ballPos[activeIndex][1] > -1585471 ? -1585471 : GameState.ballPos[activeIndex][1];
                            centerOffset[0] = GameState.ballPos[activeIndex][0] - Court.tableCenter[0];
                            centerOffset[1] = GameState.ballPos[activeIndex][1] - Court.tableCenter[1];
                            // dot(v, v) sets v to its unit vector and returns its length, which
                            // is compared to the radius; the pull-back scales the unit offset by
                            // the radius.
                            if (Vec2.dot(centerOffset, centerOffset) > 512579) {
                                GameState.ballPos[activeIndex][0] = Court.tableCenter[0] + (((centerOffset[0] ^ 0x7d243) & 0x8000000) != 0
                                        ? -(int) (-centerOffset[0] * 512579L >> 16) : (int) (centerOffset[0] * 512579L >> 16));
                                GameState.ballPos[activeIndex][1] = Court.tableCenter[1] + (((centerOffset[1] ^ 0x7d243) & 0x8000000) != 0
                                        ? -(int) (-centerOffset[1] * 512579L >> 16) : (int) (centerOffset[1] * 512579L >> 16));
                            }
                        } else if (GameState.matchType != 1 && (state.isMoving() || !GameState.isCueSettled())) {
                            // While balls move or the cue ball has not settled, the placing stays
                            // in the baulk strip: x within ±22.2 units, y from -44.85 up to
                            // -24.19.
                            GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] < -2939377 ? -2939377
                                    : GameState.ballPos[activeIndex][1] > -1585471 ? -1585471 : GameState.ballPos[activeIndex][1];
                            GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] < -1455819 ? -1455819
                                    : GameState.ballPos[activeIndex][0] > 1455819 ? 1455819 : GameState.ballPos[activeIndex][0];
                        } else {
                            // Otherwise the whole bed is allowed: ±22.2 by ±44.85 units.
                            GameState.ballPos[activeIndex][0] = GameState.ballPos[activeIndex][0] < -1455819 ? -1455819
                                    : GameState.ballPos[activeIndex][0] > 1455819 ? 1455819 : GameState.ballPos[activeIndex][0];
                            GameState.ballPos[activeIndex][1] = GameState.ballPos[activeIndex][1] < -2939377 ? -2939377
                                    : GameState.ballPos[activeIndex][1] > 2939377 ? 2939377 : GameState.ballPos[activeIndex][1];
                        }
                        GameState.moveBall(GameState.ballPos[activeIndex], activeIndex);
                        if ((keyState & 0x10) != 0) {
                            // Fire confirms the place. Match type 1 goes back to choosing a ball,
                            // the others to aiming.
                            if (GameState.matchType == 1) {
                                setNextState(9);
                                break;
                            }
                            setNextState(1);
                        }
                        break;
                    }
                case 11:
                    if ((keyState & 0x10) != 0) {
                        if (GameState.matchType == 3 || GameState.matchType == 4) {
                            // At the end of a trick or talent game fire starts the round again in
                            // the same option. Otherwise a line may be spoken before aiming.
                            if (GameState.matchOver) {
                                int replayMode = gameMode;
                                startRound(0);
                                gameMode = replayMode;
                            } else {
                                pickMessage(6);
                                if (hasLine()) {
                                    activeBall = 1;
                                    setNextState(15);
                                } else {
                                    setNextState(1);
                                }
                            }
                        }
                        if (GameState.matchType == 2) {
                            setNextState(1);
                        }
                        // The banner moves on with the same key press.
                        banner.onEnter();
                    }
                    break;
                case 12:
                    // The frame summary waits for fire and for strength to pass 1.0, so a press
                    // made as it appears is not taken.
                    if ((keyState & 0x10) != 0 && state.strength > 65536) {
                        if (Match.matchType == 1) {
                            // A side has won the match once it reaches bestOfFrames / 2 + 1 sets. For
                            // example, with best of 3, 2 sets wins. Until then, the next set
                            // starts.
                            if (pairScore[0] < bestOfFrames / 2 + 1 && pairScore[1] < bestOfFrames / 2 + 1) {
                                startNextSet(pendingAction);
                                break;
                            }
                            if (GameState.matchType != 0 && GameState.matchType != 2) {
                                leaveGame();
                                break;
                            }
                            setNextState(16);
                            break;
                        }
                        if (Match.matchType == 0) {
                            if (pairScore[0] < bestOfFrames / 2 + 1 && pairScore[1] < bestOfFrames / 2 + 1) {
                                startNextSet(pendingAction);
                                break;
                            }
                            if (gameMode != 4) {
                                setNextState(16);
                                break;
                            }
                            leaveGame();
                            break;
                        }
                        if (Match.matchType == 2 && GameState.matchType == 2) {
                            setNextState(16);
                            break;
                        }
                        leaveGame();
                    }
                    break;
                case 16:
                    // The stats page and the scores page go on the same way. The player-count page
                    // needs only 0.2 (13107).
                    if ((keyState & 0x10) != 0 && state.strength > 65536) {
                        leaveGame();
                    }
                    break;
                case 17:
                    if ((keyState & 0x10) != 0 && state.strength > 13107) {
                        setNextState(0);
                    }
                    break;
                case 18:
                    if ((keyState & 0x10) != 0 && state.strength > 65536) {
                        setNextState(0);
                    }
                    break;
                default:
                    break;
            }
        }
        if (difficulty == 0) {
            // The simulation moves only when no transition runs, so a slide freezes the table.
            state.advance();
        }
        // While aiming, simulate the shot ahead to draw the cue ball and first hit ball paths.
        if ((difficulty == 0 || difficulty == 1) && !aimingActive && !GameState.ballInPlay
                && state.gameState >= 1 && state.gameState <= 3) {
            // The preview uses the shot direction of the current aim angle.
            cameraOffset[0] = -FixedPoint.sinLut(ballRadius << 8);
            cameraOffset[1] = FixedPoint.sinLut((ballRadius << 8) + 4194304);
            savedPos[0] = GameState.ballPos[0][0];
            savedPos[1] = GameState.ballPos[0][1];
            savedDir[0] = GameState.ballVel[0][0];
            savedDir[1] = GameState.ballVel[0][1];
            state.beginFrame();
            boolean keyHeld;
            // Any direction key (bits 1, 2, 4, 8) means the aim is changing: only a short step is
            // simulated and the lines collapse onto the cue ball. Once the keys are up,
            // aimingActive is set, so the full preview is built once and kept.
            if (!(keyHeld = (keyState & 0xf) != 0)) {
                aimingActive = true;
            }
            state.setCamera(cameraOffset, halfUnit, scrollX, scrollY);
            // The loops below step until stepSimulation returns something other than -3; the first
            // result is the ball hit while the key is held.
            int hitBall = state.stepSimulation(0, keyHeld);
            aimLineStart[0] = GameState.ballPos[0][0];
            aimLineStart[1] = GameState.ballPos[0][1];
            if (!keyHeld) {
                int gameType;
                if ((gameType = Difficulty.level) == -1) {
                    gameType = 0;
                }
                // The cue (Difficulty.level) picks the length; -1 is treated as 0. It picks the greatest
                // length for the cue line.
                int lineLength = distanceTable[gameType];
                int firstHit;
                while ((firstHit = state.stepSimulation(0, false)) == -3) {}
                aimLineEnd[0] = GameState.ballPos[0][0] - aimLineStart[0];
                aimLineEnd[1] = GameState.ballPos[0][1] - aimLineStart[1];
                // A path longer than the cap is cut to the cap along its direction, and the trail
                // starts at the cut point.
                if (Vec2.length(aimLineEnd) > lineLength) {
                    // Sets aimLineEnd to its unit vector; the length it returns is not used.
                    Vec2.dot(aimLineEnd, aimLineEnd);
                    aimLineEnd[0] = aimLineStart[0] + (((aimLineEnd[0] ^ lineLength) & 0x8000000) != 0
                            ? -(int) ((long) -aimLineEnd[0] * lineLength >> 16) : (int) ((long) aimLineEnd[0] * lineLength >> 16));
                    aimLineEnd[1] = aimLineStart[1] + (((aimLineEnd[1] ^ lineLength) & 0x8000000) != 0
                            ? -(int) ((long) -aimLineEnd[1] * lineLength >> 16) : (int) ((long) aimLineEnd[1] * lineLength >> 16));
                    aimTrailA[0] = aimLineEnd[0];
                    aimTrailA[1] = aimLineEnd[1];
                } else {
                    // A shorter path ends where the ball stops or first hits. The simulation then
                    // goes on to find the trail, which is cut to half the cap. For example, a cap
                    // of 24.0 allows a 12.0 trail; a shorter trail ends where the ball stops.
                    if (firstHit != -1 && hitBall == -1) {
                        hitBall = firstHit;
                    }
                    aimLineEnd[0] = GameState.ballPos[0][0];
                    aimLineEnd[1] = GameState.ballPos[0][1];
                    while (state.stepSimulation(0, true) == -3) {}
                    aimTrailA[0] = GameState.ballPos[0][0] - aimLineEnd[0];
                    aimTrailA[1] = GameState.ballPos[0][1] - aimLineEnd[1];
                    if (Vec2.length(aimTrailA) < lineLength / 2) {
                        aimTrailA[0] = GameState.ballPos[0][0];
                        aimTrailA[1] = GameState.ballPos[0][1];
                    } else {
                        Vec2.dot(aimTrailA, aimTrailA);
                        aimTrailA[0] = aimLineEnd[0] + (((aimTrailA[0] ^ lineLength / 2) & 0x8000000) != 0
                                ? -(int) ((long) -aimTrailA[0] * (lineLength / 2) >> 16) : (int) ((long) aimTrailA[0] * (lineLength / 2) >> 16));
                        aimTrailA[1] = aimLineEnd[1] + (((aimTrailA[1] ^ lineLength / 2) & 0x8000000) != 0
                                ? -(int) ((long) -aimTrailA[1] * (lineLength / 2) >> 16) : (int) ((long) aimTrailA[1] * (lineLength / 2) >> 16));
                    }
                }
                // The object ball's line: its length is the level's base minus the distance from
                // the cue ball to the hit ball, kept between 6.0 and 30.0. For example, 12.0 minus
                // 4.0 gives 8.0.
                if (hitBall > 0) {
                    segPocketDir[0] = GameState.ballPos[hitBall][0];
                    segPocketDir[1] = GameState.ballPos[hitBall][1];
                    int hitDistance = FixedPoint.sqrt_bits((int) ((long) (savedPos[0] - segPocketDir[0]) * (savedPos[0] - segPocketDir[0]) >> 16)
                            + (int) ((long) (savedPos[1] - segPocketDir[1]) * (savedPos[1] - segPocketDir[1]) >> 16));
                    int remaining;
                    int tailLen = (remaining = pocketAngles[gameType] - hitDistance) < 393216 ? 393216
                            : remaining > 1966080 ? 1966080 : remaining;
                    while (state.stepSimulation(hitBall, false) == -3) {}
                    tailDir[0] = GameState.ballPos[hitBall][0] - segPocketDir[0];
                    tailDir[1] = GameState.ballPos[hitBall][1] - segPocketDir[1];
                    if (Vec2.length(tailDir) > tailLen) {
                        Vec2.dot(tailDir, tailDir);
                        tailDir[0] = segPocketDir[0] + (((tailDir[0] ^ tailLen) & 0x8000000) != 0
                                ? -(int) ((long) -tailDir[0] * tailLen >> 16) : (int) ((long) tailDir[0] * tailLen >> 16));
                        tailDir[1] = segPocketDir[1] + (((tailDir[1] ^ tailLen) & 0x8000000) != 0
                                ? -(int) ((long) -tailDir[1] * tailLen >> 16) : (int) ((long) tailDir[1] * tailLen >> 16));
                        tailPost[0] = tailDir[0];
                        tailPost[1] = tailDir[1];
                    } else {
                        tailDir[0] = GameState.ballPos[hitBall][0];
                        tailDir[1] = GameState.ballPos[hitBall][1];
                        while (state.stepSimulation(hitBall, true) == -3) {}
                        tailPost[0] = GameState.ballPos[hitBall][0] - tailDir[0];
                        tailPost[1] = GameState.ballPos[hitBall][1] - tailDir[1];
                        if (Vec2.length(tailPost) < tailLen / 2) {
                            tailPost[0] = GameState.ballPos[hitBall][0];
                            tailPost[1] = GameState.ballPos[hitBall][1];
                        } else {
                            Vec2.dot(tailPost, tailPost);
                            tailPost[0] = tailDir[0] + (((tailPost[0] ^ tailLen / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -tailPost[0] * (tailLen / 2) >> 16) : (int) ((long) tailPost[0] * (tailLen / 2) >> 16));
                            tailPost[1] = tailDir[1] + (((tailPost[1] ^ tailLen / 2) & 0x8000000) != 0
                                    ? -(int) ((long) -tailPost[1] * (tailLen / 2) >> 16) : (int) ((long) tailPost[1] * (tailLen / 2) >> 16));
                        }
                    }
                    // The hit ball goes back to where it stood before its look-ahead.
                    GameState.ballPos[hitBall][0] = segPocketDir[0];
                    GameState.ballPos[hitBall][1] = segPocketDir[1];
                }
            } else {
                // While the aim moves, the object ball's points collapse onto its position and the
                // cue lines onto the cue ball.
                if (hitBall > 0) {
                    segPocketDir[0] = GameState.ballPos[hitBall][0];
                    segPocketDir[1] = GameState.ballPos[hitBall][1];
                    tailDir[0] = GameState.ballPos[hitBall][0];
                    tailDir[1] = GameState.ballPos[hitBall][1];
                    tailPost[0] = GameState.ballPos[hitBall][0];
                    tailPost[1] = GameState.ballPos[hitBall][1];
                }
                aimLineEnd[0] = aimLineStart[0];
                aimLineEnd[1] = aimLineStart[1];
                aimTrailA[0] = aimLineStart[0];
                aimTrailA[1] = aimLineStart[1];
            }
            // The simulation is reset and the cue ball gets its saved position and velocity back,
            // so the real table is left unchanged.
            state.beginFrame();
            GameState.ballPos[0][0] = savedPos[0];
            GameState.ballPos[0][1] = savedPos[1];
            GameState.ballVel[0][0] = savedDir[0];
            GameState.ballVel[0][1] = savedDir[1];
            // The ball the preview hit, or a negative value if none.
            lastRank = hitBall;
        }
    }
    /**
     * The play screen's view of the balls. selectView refreshes the visible ones through the
     * Actors class.
     */
    public static Actors actors;
    private static AtlasLoader resource;
    private static boolean isStarted = false;
    private static boolean isFinished = false;
    private static boolean isSkipped = false;
    private static int mode = 1;
    private static String[] backgroundPaths;
    private static String[] backgroundColorPaths;
    /**
     * Unit direction of the current view's forward axis, set by selectView.
     */
    private static int[] viewDir = new int[2];
    /**
     * Unit direction of the current view's side axis (row 0).
     */
    private static int[] viewSide = new int[2];
    private static int[][] viewMatrix;
    private static int[][] currentCamera;
    private static int[][] projectionMatrix;
    private static int[] cameraNear;
    private static int[] cameraFar;
    private static int viewportTop;
    /**
     * Twenty views, each four rows: right, up and forward axes, then the position. loadCameras
     * builds them from cameraData through viewCameraIndex.
     */
    private static int[][][] cameraViews;
    private static int[] viewCameraIndex;
    private static int[] frontScale;
    private static int[] sideScale;
    private static int[] fullScale;
    /**
     * The cameras as read from /cameras.bin: four rows of three ints each, with the position
     * lowered by loadCameras.
     */
    private static int[][][] cameraData;
    private static int[] cameraFov;
    private static int[] delta;
    private static int[] fallbackTarget;
    private static int[] targetStart;
    private static int[] targetEnd;
    private static int targetIndex;
    public static int[] forwardDir;

    // Reads the camera table and derives the per-view camera matrices from it.
    private static void loadCameras() {
        // The file holds a count, then for each camera twelve ints (four rows of x, y, z) and a
        // field of view.
        InputStream resourceAsStream = Cache.instance.getClass().getResourceAsStream("/cameras.bin");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            int readInt;
            cameraData = new int[readInt = stream.readInt()][4][3];
            cameraFov = new int[readInt];
            cameraNames = new String[readInt];
            backgroundColorPaths = new String[readInt];
            backgroundPaths = new String[readInt];
            for (int camera = 0; camera < readInt; camera++) {
                for (int row = 0; row < 4; row++) {
                    for (int axis = 0; axis < 3; axis++) {
                        cameraData[camera][row][axis] = stream.readInt();
                        // Each camera's position z is lowered by 1867992, about 28.5 units.
                        if (row == 3 && axis == 2) {
                            cameraData[camera][row][axis] -= 1867992;
                        }
                    }
                }
                cameraFov[camera] = stream.readInt();
                // Resource names per camera: "/cam_<n>" for the image base, and "/bgc_<n>a.png"
                // and "/bg_<n>a.png" for the two overlay sets.
                cameraNames[camera] = new StringBuffer().append("/cam_").append(camera).toString();
                backgroundColorPaths[camera] = new StringBuffer().append("/bgc_").append(camera).append("a.png").toString();
                backgroundPaths[camera] = new StringBuffer().append("/bg_").append(camera).append("a.png").toString();
            }
        } catch (IOException e1) {
        } finally {
            try {
                stream.close();
            } catch (Exception e2) {}
        }
        // Widen the field of view of the first five cameras (16.16 fixed point).
        cameraFov[0] = ((cameraFov[0] ^ FixedPoint.stringToFP("1.32")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[0] * FixedPoint.stringToFP("1.32") >> 16)
                : (int) ((long) cameraFov[0] * FixedPoint.stringToFP("1.32") >> 16);
        cameraFov[1] = ((cameraFov[1] ^ FixedPoint.stringToFP("1.27")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[1] * FixedPoint.stringToFP("1.27") >> 16)
                : (int) ((long) cameraFov[1] * FixedPoint.stringToFP("1.27") >> 16);
        cameraFov[2] = ((cameraFov[2] ^ FixedPoint.stringToFP("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[2] * FixedPoint.stringToFP("1.25") >> 16)
                : (int) ((long) cameraFov[2] * FixedPoint.stringToFP("1.25") >> 16);
        cameraFov[3] = ((cameraFov[3] ^ FixedPoint.stringToFP("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[3] * FixedPoint.stringToFP("1.25") >> 16)
                : (int) ((long) cameraFov[3] * FixedPoint.stringToFP("1.25") >> 16);
        cameraFov[4] = ((cameraFov[4] ^ FixedPoint.stringToFP("1.25")) & 0x8000000) != 0 ? -(int) ((long) -cameraFov[4] * FixedPoint.stringToFP("1.25") >> 16)
                : (int) ((long) cameraFov[4] * FixedPoint.stringToFP("1.25") >> 16);
        // Each view copies its camera from cameraData and then rescales it by its group. Views
        // outside the three groups keep the camera unchanged.
        for (int i1 = 0; i1 < viewCameraIndex.length; i1++) {
            Render3D.copyMatrix(cameraViews[i1], cameraData[viewCameraIndex[i1]]);
            switch (i1) {
                case 4:
                case 6:
                case 7:
                case 19:
                    // Scale rows 1 and 2, rebuild row 0 as their cross product, then scale the position.
                    cameraViews[i1][1][0] = ((cameraViews[i1][1][0] ^ sideScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * sideScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * sideScale[0] >> 16);
                    cameraViews[i1][1][1] = ((cameraViews[i1][1][1] ^ sideScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * sideScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * sideScale[1] >> 16);
                    cameraViews[i1][1][2] = ((cameraViews[i1][1][2] ^ sideScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * sideScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * sideScale[2] >> 16);
                    cameraViews[i1][2][0] = ((cameraViews[i1][2][0] ^ sideScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][0] * sideScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][2][0] * sideScale[0] >> 16);
                    cameraViews[i1][2][1] = ((cameraViews[i1][2][1] ^ sideScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][1] * sideScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][2][1] * sideScale[1] >> 16);
                    cameraViews[i1][2][2] = ((cameraViews[i1][2][2] ^ sideScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][2] * sideScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][2][2] * sideScale[2] >> 16);
                    cameraViews[i1][0][0] = (((cameraViews[i1][1][1] ^ cameraViews[i1][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * cameraViews[i1][2][2] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * cameraViews[i1][2][2] >> 16)) - (((cameraViews[i1][1][2] ^ cameraViews[i1][2][1])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][2] * cameraViews[i1][2][1] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * cameraViews[i1][2][1] >> 16));
                    cameraViews[i1][0][1] = (((cameraViews[i1][1][2] ^ cameraViews[i1][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * cameraViews[i1][2][0] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * cameraViews[i1][2][0] >> 16)) - (((cameraViews[i1][1][0] ^ cameraViews[i1][2][2])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][0] * cameraViews[i1][2][2] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * cameraViews[i1][2][2] >> 16));
                    cameraViews[i1][0][2] = (((cameraViews[i1][1][0] ^ cameraViews[i1][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * cameraViews[i1][2][1] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * cameraViews[i1][2][1] >> 16)) - (((cameraViews[i1][1][1] ^ cameraViews[i1][2][0])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][1] * cameraViews[i1][2][0] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * cameraViews[i1][2][0] >> 16));
                    cameraViews[i1][3][0] = ((cameraViews[i1][3][0] ^ sideScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][0] * sideScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][3][0] * sideScale[0] >> 16);
                    cameraViews[i1][3][1] = ((cameraViews[i1][3][1] ^ sideScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][1] * sideScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][3][1] * sideScale[1] >> 16);
                    cameraViews[i1][3][2] = ((cameraViews[i1][3][2] ^ sideScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][2] * sideScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][3][2] * sideScale[2] >> 16);
                    break;
                case 8:
                case 9:
                case 10:
                case 12:
                case 17:
                case 18:
                    // Scale every row of the camera.
                    cameraViews[i1][0][0] = ((cameraViews[i1][0][0] ^ fullScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][0][0] * fullScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][0][0] * fullScale[0] >> 16);
                    cameraViews[i1][0][1] = ((cameraViews[i1][0][1] ^ fullScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][0][1] * fullScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][0][1] * fullScale[1] >> 16);
                    cameraViews[i1][0][2] = ((cameraViews[i1][0][2] ^ fullScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][0][2] * fullScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][0][2] * fullScale[2] >> 16);
                    cameraViews[i1][1][0] = ((cameraViews[i1][1][0] ^ fullScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * fullScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * fullScale[0] >> 16);
                    cameraViews[i1][1][1] = ((cameraViews[i1][1][1] ^ fullScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * fullScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * fullScale[1] >> 16);
                    cameraViews[i1][1][2] = ((cameraViews[i1][1][2] ^ fullScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * fullScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * fullScale[2] >> 16);
                    cameraViews[i1][2][0] = ((cameraViews[i1][2][0] ^ fullScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][0] * fullScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][2][0] * fullScale[0] >> 16);
                    cameraViews[i1][2][1] = ((cameraViews[i1][2][1] ^ fullScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][1] * fullScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][2][1] * fullScale[1] >> 16);
                    cameraViews[i1][2][2] = ((cameraViews[i1][2][2] ^ fullScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][2] * fullScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][2][2] * fullScale[2] >> 16);
                    cameraViews[i1][3][0] = ((cameraViews[i1][3][0] ^ fullScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][0] * fullScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][3][0] * fullScale[0] >> 16);
                    cameraViews[i1][3][1] = ((cameraViews[i1][3][1] ^ fullScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][1] * fullScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][3][1] * fullScale[1] >> 16);
                    cameraViews[i1][3][2] = ((cameraViews[i1][3][2] ^ fullScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][2] * fullScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][3][2] * fullScale[2] >> 16);
                    break;
                case 11:
                case 13:
                case 14:
                case 16:
                    // Scale rows 1 and 2, rebuild row 0 as their cross product, then scale the position.
                    cameraViews[i1][1][0] = ((cameraViews[i1][1][0] ^ frontScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * frontScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * frontScale[0] >> 16);
                    cameraViews[i1][1][1] = ((cameraViews[i1][1][1] ^ frontScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * frontScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * frontScale[1] >> 16);
                    cameraViews[i1][1][2] = ((cameraViews[i1][1][2] ^ frontScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * frontScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * frontScale[2] >> 16);
                    cameraViews[i1][2][0] = ((cameraViews[i1][2][0] ^ frontScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][0] * frontScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][2][0] * frontScale[0] >> 16);
                    cameraViews[i1][2][1] = ((cameraViews[i1][2][1] ^ frontScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][1] * frontScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][2][1] * frontScale[1] >> 16);
                    cameraViews[i1][2][2] = ((cameraViews[i1][2][2] ^ frontScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][2][2] * frontScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][2][2] * frontScale[2] >> 16);
                    cameraViews[i1][0][0] = (((cameraViews[i1][1][1] ^ cameraViews[i1][2][2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][1] * cameraViews[i1][2][2] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * cameraViews[i1][2][2] >> 16)) - (((cameraViews[i1][1][2] ^ cameraViews[i1][2][1])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][2] * cameraViews[i1][2][1] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * cameraViews[i1][2][1] >> 16));
                    cameraViews[i1][0][1] = (((cameraViews[i1][1][2] ^ cameraViews[i1][2][0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][2] * cameraViews[i1][2][0] >> 16)
                            : (int) ((long) cameraViews[i1][1][2] * cameraViews[i1][2][0] >> 16)) - (((cameraViews[i1][1][0] ^ cameraViews[i1][2][2])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][0] * cameraViews[i1][2][2] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * cameraViews[i1][2][2] >> 16));
                    cameraViews[i1][0][2] = (((cameraViews[i1][1][0] ^ cameraViews[i1][2][1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][1][0] * cameraViews[i1][2][1] >> 16)
                            : (int) ((long) cameraViews[i1][1][0] * cameraViews[i1][2][1] >> 16)) - (((cameraViews[i1][1][1] ^ cameraViews[i1][2][0])
                            & 0x8000000) != 0 ? -(int) ((long) -cameraViews[i1][1][1] * cameraViews[i1][2][0] >> 16)
                            : (int) ((long) cameraViews[i1][1][1] * cameraViews[i1][2][0] >> 16));
                    cameraViews[i1][3][0] = ((cameraViews[i1][3][0] ^ frontScale[0]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][0] * frontScale[0] >> 16)
                            : (int) ((long) cameraViews[i1][3][0] * frontScale[0] >> 16);
                    cameraViews[i1][3][1] = ((cameraViews[i1][3][1] ^ frontScale[1]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][1] * frontScale[1] >> 16)
                            : (int) ((long) cameraViews[i1][3][1] * frontScale[1] >> 16);
                    cameraViews[i1][3][2] = ((cameraViews[i1][3][2] ^ frontScale[2]) & 0x8000000) != 0
                            ? -(int) ((long) -cameraViews[i1][3][2] * frontScale[2] >> 16)
                            : (int) ((long) cameraViews[i1][3][2] * frontScale[2] >> 16);
                    break;
                default:
                    break;
            }
        }
    }

    // Switches to the given view and rebuilds the view, projection and viewport.
    private void selectView(int view) {
        // Re-selecting the current view does nothing; activeFace is -1 after a load, so the
        // first view is always built.
        if (activeFace != view) {
            activeFace = view;
            onViewChanged(view);
            currentCamera = cameraViews[view];
            int camera = viewCameraIndex[view];
            // The view matrix comes from the camera position (row 3) and its three axes.
            Render3D.setCamera(viewMatrix, currentCamera[3], currentCamera[0], currentCamera[1], currentCamera[2]);
            // The projection uses the camera's near and far planes and field of view, with an
            // aspect of 0.75 (49152).
            Render3D.setPerspective(projectionMatrix, cameraNear[camera], cameraFar[camera], cameraFov[camera], 49152);
            Render3D.applyProjection(viewMatrix, projectionMatrix, currentCamera[3]);
            // View 0 (the follow camera) takes its forward direction from the up row and keeps the
            // viewport's top offset. Other views use the forward row and the full screen.
            if (view == 0) {
                Vec2.normalize(viewDir, currentCamera[1]);
                Render3D.setViewport(0, viewportTop, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            } else {
                Vec2.normalize(viewDir, currentCamera[2]);
                Render3D.setViewport(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
            Vec2.normalize(viewSide, cameraViews[view][0]);
            // Every active ball that shows on screen is projected again for the new view.
            for (int actor = 0; actor < Actors.count; actor++) {
                if ((Actors.activeMask & 1 << actor) != 0 && Actors.isVisible(actor)) {
                    updateActorView(actor);
                }
            }
        }
    }

    // Returns the closest active actor lying within 45 degrees of the given direction
    // (or of its opposite when reversed), or the start index when there is none.
    private static int findNearestInDirection(int start, int[] direction, boolean reversed) {
        // Starting at MAX_VALUE lets any qualifying actor win. If nothing qualifies, the function
        // returns start itself.
        int bestDistance = Integer.MAX_VALUE;
        int nearest = start;
        for (int actor = 0; actor < Actors.count; actor++) {
            if ((Actors.activeMask & 1 << actor) != 0 && actor != start) {
                delta[0] = Actors.positions[actor][0] - Actors.positions[start][0];
                delta[1] = Actors.positions[actor][1] - Actors.positions[start][1];
                // normalize makes delta a unit vector and returns its length, the actor's
                // distance.
                int distance = Vec2.normalize(delta, delta);
                int dot = (((delta[0] ^ direction[0]) & 0x8000000) != 0 ? -(int) ((long) -delta[0] * direction[0] >> 16)
                        : (int) ((long) delta[0] * direction[0] >> 16)) + (((delta[1] ^ direction[1]) & 0x8000000) != 0
                        ? -(int) ((long) -delta[1] * direction[1] >> 16) : (int) ((long) delta[1] * direction[1] >> 16));
                if (reversed) {
                    dot = -dot;
                }
                // 46341 is cos 45 degrees, so only actors within 45 degrees of the direction
                // qualify. For example, an actor at (3, 3) from the start, searched along (1, 0),
                // gives 0.7071, right at the limit.
                if (dot >= 46341 && distance < bestDistance) {
                    bestDistance = distance;
                    nearest = actor;
                }
            }
        }
        return nearest;
    }

    /**
     * Sets the follow camera's aim point and direction. When a target exists and its line points
     * forward (dot with forwardDir above 0.25), the point comes from Steering.projectPoint along
     * that line. Otherwise the camera looks from the cue ball toward fallbackTarget.
     */
    private static void computeTarget(int[] aimPoint, int[] direction) {
        direction[0] = targetEnd[0] - targetStart[0];
        direction[1] = targetEnd[1] - targetStart[1];
        Vec2.normalize(direction, direction);
        int dot = (((direction[0] ^ forwardDir[0]) & 0x8000000) != 0 ? -(int) ((long) -direction[0] * forwardDir[0] >> 16)
                : (int) ((long) direction[0] * forwardDir[0] >> 16)) + (((direction[1] ^ forwardDir[1]) & 0x8000000) != 0
                ? -(int) ((long) -direction[1] * forwardDir[1] >> 16) : (int) ((long) direction[1] * forwardDir[1] >> 16));
        if (targetIndex != -1 && dot > 16384) {
            Steering.projectPoint(aimPoint, targetStart, direction);
            return;
        }
        direction[0] = fallbackTarget[0] - Actors.positions[0][0];
        direction[1] = fallbackTarget[1] - Actors.positions[0][1];
        Vec2.normalize(direction, direction);
        aimPoint[0] = fallbackTarget[0];
        aimPoint[1] = fallbackTarget[1];
    }
    private int count=0;
    private static boolean sideChangeArmed=false;
    private static int alarmTimer=0;
    private static int timerState=0;
    private static int tickCounter=0;

    private static String[] labels;
    private static String emptyText;
    private static int[] depths;

    /**
     * Finds which levelTable entry, from 1 to 13, has its reach point nearest to pt. Each entry's
     * axis gives the reach direction from its origin. Ties keep the first entry, and 0 is returned
     * only if no length is below Integer.MAX_VALUE.
     */
    private static int nearestSegment(int[] pt, int leftIdx, int rightIdx){
        int minDist=Integer.MAX_VALUE;
        int  closest=0;
        for(int si=1;si<14;si++){
            Vec2.setAngle(faceShade, levelTable[si][2]);
            // segment end = origin + direction * reach (16.16 fixed point); segments 1 and 8 reach further
            if(si!=1&&si!=8){
                faceDepth[0]=levelTable[si][3][0]+(((faceShade[0]^0x19bf58)&0x8000000)!=0
                        ? -(int)(-faceShade[0]*1687384L>>16) : (int)(faceShade[0]*1687384L>>16));
                faceDepth[1]=levelTable[si][3][1]+(((faceShade[1]^0x19bf58)&0x8000000)!=0
                        ? -(int)(-faceShade[1]*1687384L>>16) : (int)(faceShade[1]*1687384L>>16));
            }else{
                faceDepth[0]=levelTable[si][3][0]+(((faceShade[0]^0x269f04)&0x8000000)!=0
                        ? -(int)(-faceShade[0]*2531076L>>16) : (int)(faceShade[0]*2531076L>>16));
                faceDepth[1]=levelTable[si][3][1]+(((faceShade[1]^0x269f04)&0x8000000)!=0
                        ? -(int)(-faceShade[1]*2531076L>>16) : (int)(faceShade[1]*2531076L>>16));
            }
            faceDepth[0]=pt[0]-faceDepth[0];
            faceDepth[1]=pt[1]-faceDepth[1];
            int dist;
            // As in the ball placing above, dot(v, v) makes v a unit vector and returns its
            // length.
            dist=Vec2.dot(faceDepth, faceDepth);
            if(dist<minDist){
                minDist=dist;
                closest=si;
            }
        }
        return closest;
    }
    /**
     * Frames a gauge: a 3-pixel black strip on each side with a grey line inside. The top and
     * bottom bar sprites sit above and below, using frame 1 while the up (bit 1) or down (bit 8)
     * key is held.
     */
    private static void drawBarFrame(Graphics g, Rect rect){
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        Colors.setColor(g, 0);
        //Draw background
        g.fillRect(rect.x-3, rect.y, 3, rect.height);
        g.fillRect(rect.x+rect.width, rect.y, 3, rect.height);

        Colors.setColor(g, 8618883);
        g.drawLine(rect.x-2, rect.y, rect.x-2, rect.y+rect.height);
        g.drawLine((rect.x+rect.width)+1, rect.y,
                (rect.x+rect.width)+1, rect.y+rect.height);

        barSprites[0].drawFrame(g, ((BaseCanvas.keyState &1)!=0) ? 1: 0,
                rect.x-3, rect.y-barSprites[0].getHeight2(0));
        barSprites[1].drawFrame(g, ((BaseCanvas.keyState &8)!=0) ? 1: 0,
                rect.x-3, rect.y+rect.height);
    }
    //-----------------------------------------------------
    private void drawScoreGauge(Graphics g){
        //background
        barRect.x= (short) lerpFixed(aimAngle, -barRect.width, BaseCanvas.scaleXCoord(4));
        barRect.width=(short) (barSprites[0].getWidth2(0)-6);
        drawBarFrame(g, barRect);
        //thermometer - score gauge
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        int i;
        // The power is snapped to 28ths and scaled to a cell count, clamped to 0..28.
        int normalized=fixedDivide(halfUnit, 28)*28+64;
        int normalizedInt;
        normalizedInt=(normalized<0) ? -(-normalized >>16) : (normalized >>16);
        int litCells=(normalizedInt<0) ? 0 :
            ((normalizedInt>28) ? 28 : normalizedInt);
        for(i=0; i<28; i++){
            // cell position as a 16.16 fraction of 27
            int barFraction=(int) (((long) ((i<0)? -(-i <<16) : (i <<16)) << 16) / 1769472L);
            int lightC;
            int darkC;
            if(i<litCells){
                // The lower third of the cells blends from green to yellow, the rest from yellow
                // to red. Unlit cells are dark grey.
                if(barFraction<21845){
                    lightC=Colors.blend(barFraction*3, 0xFF00, 0xFFFF00);
                    darkC=Colors.blend(barFraction*3, 0x7F00, 0x7F7F00);
                }else{
                    lightC=Colors.blend((barFraction-21845)*3/2, 0xFFFF00, 0xFF0000);
                    darkC=Colors.blend((barFraction-21845)*3/2, 0x7F7F00, 0x7F0000);
                }
            }else{
                lightC=0x3F3F3F;
                darkC=0x1F1F1F;
            }
            Colors.setColor(g,darkC);
            // Cells are drawn from the bottom up: cell i sits at row 27 - i.
            g.drawRect(barRect.x, barRect.y+(28-i-1)*rowHeight, barRect.width-1, rowHeight);
            Colors.setColor(g, lightC);
            g.fillRect(barRect.x+1, barRect.y+(28-i-1)*rowHeight+1, barRect.width-2, rowHeight-1);
        }
    }
    /**
     * Draws the spin dial: the arrow sprite as background, then a diamond of square cells in rows
     * -3..3. Row i has 7 - 2|i| cells, and the cell under the snapped cue-tip offset is green.
     */
    private void drawDial(Graphics g){
        final int R2=7;
        final int R1=3;
        int x,y;
        int size=arrowSprite.getWidth2(0)/R2;
        int p1=(arrowSprite.getWidth2(0)-size)>>1;//dial border
        int q1=(arrowSprite.getHeight2(0)-size )>>1;
        int slideX=0;//offset( for elastic animaton)
        //Use arrow image as dial background
        if((state.mode== 8 && difficulty==1) ||
                (lastState !=2&&lastState !=3 && difficulty==2) ||
                (state.mode== 1 && state.variant==2 && difficulty==1) ||
                (state.variant==3 && lastState !=2 && difficulty==2) ){
            slideX=lerpFixed(aimAngle, -arrowSprite.getWidth2(0), 0);
        }
        arrowSprite.drawFrame(g, 0, slideX, 0);
        //dial manipulate
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        int i,j;
        int r,s;
        // The spin offset becomes a cell offset of -3..3 on each axis; s is flipped so a positive
        // scrollY moves up.
        r=fixedDivide(scrollX, R1)<<(R1-1);
        r=(r<0) ? -(-r >>16) : (r >>16);
        s=-fixedDivide(scrollY, R1)<<(R1-1);
        s=(s<0) ? -(-s >>16) : (s >>16);
        r=(r<-3) ? -3 : ((r>3) ? 3 : r);
        s=(s<-3) ? -3 : ((s>3) ? 3 : s);
        for(i=-R1; i<=R1; i++){
            for(j=0; j<R2-((i<0) ? -i :i)*2; j++){
                //cell
                x=p1+j*size -(R1-((i<0)?-i:i))*size + slideX;
                y=q1+i*size;
                //cell- bg & border
                Colors.setColor(g, (r == (j-(R1-((i<0)?-i :i))) && s==i)
                        ? 0xFF00 : 0x5F5F5F);
                g.fillRect(x, y, size, size);
                Colors.setColor(g,0);
                g.drawRect(x, y, size, size);
            }
        }
    }
    /**
     * Returns a + (b - a) × t with t clamped to 0..1.0. For example, t = 16384, a = 0 and b = 100
     * give 25.
     */
    private static int lerpFixed(int t, int a, int b){
        if(t<0){
            t=0;
        }else if(t>65536){
            t=65536;
        }
        int diff=b-a;
        if(((diff^t) &0x8000000)!=0){
            t=-((int)(((long)-diff*t)>>16));
        }else{
            t=(int)(((long)diff*t)>>16);
        }
        return a+t;
    }
    /**
     * Draws the three-cell timer gauge. It slides in with aimAngle, limited by the cue panel's
     * position while timerState is 0. A yellow outline appears when sideChangeArmed and the hints
     * are on, the screen is idle and progress is below 5.0. alarmTimer + 1 cells are lit, green,
     * yellow and orange from the bottom.
     */
    private void drawTimerGauge(Graphics g){
        int i;
        int slide=aimAngle;
        if(timerState ==0) {
            int timeout = (((cueY + imageOffsetX) < 0) ? -(cueY + imageOffsetX) : (cueY + imageOffsetX));
            timeout = (timeout< 0) ? -((-timeout) << 16) : (timeout << 16);
            timeout = timeout / timeRect.height;
            slide = (timeout<slide) ? timeout : slide;
        }
        // The gauge slides only while it is still off the left edge.
        if(timeRect.x<1){
            timeRect.x=(short) lerpFixed(slide, -timeRect.width, BaseCanvas.scaleXCoord(4));
        }
        timeRect.width =(short) (barSprites[0].getWidth2(0)-6);
        drawBarFrame(g, timeRect);
        if(sideChangeArmed && GameMainScreen.introDone && difficulty ==0 && state.progress <327680){
            Colors.setColor(g, 0xFFFF00);
            g.drawRect(timeRect.x- BaseCanvas.scaleXCoord(3),
                    timeRect.y-BaseCanvas.scaleYCoord(8),
                    timeRect.width + BaseCanvas.scaleXCoord(6),
                    timeRect.height+BaseCanvas.scaleYCoord(16));
        }
        i=alarmTimer+1;
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        for(int j=0; j<3; j++){
            int fill=0;
            int outline=0;
            if(j<i){
                switch(j){
                    case 0:
                        fill=0x7FFF00;
                        outline=0x3F7F00;
                        break;
                    case 1:
                        fill=0xFFFF00;
                        outline=0x7F7F00;
                        break;
                    case 2:
                        fill=0xFFAF00;
                        outline=0x7F5F00;
                        break;
                    default:
                        break;
                }
            }else{
                fill=0x3F3F3F;
                outline=0x1F1F1F;
            }
            Colors.setColor(g, outline);
            g.drawRect(timeRect.x, timeRect.y+(3-j-1)*cellHeight, timeRect.width -1, cellHeight);
            Colors.setColor(g, fill);
            g.fillRect(timeRect.x+1, timeRect.y+(3-j-1)*cellHeight+1, timeRect.width -2, cellHeight -1);
        }
    }
    /**
     * Fills a triangle in col with a black outline; the gauges, arrows and pager use it.
     */
    public static void drawTriangle(Graphics g,int x0, int y0, int x1, int y1,
                                    int x2, int y2, int col){
        if(SpriteSheet.clipDirty){
            g.setClip(0,0,BaseCanvas.screenWidth <<1, BaseCanvas.screenHeight <<1);
            SpriteSheet.clipDirty=false;
        }
        Colors.setColor(g,col);
        Colors.fillTriangle(g, x0,y0,x1,y1,x2,y2);
        Colors.setColor(g,0);
        //draw outlines
        g.drawLine(x0,y0,x1,y1);
        g.drawLine(x1,y1,x2,y2);
        g.drawLine(x2,y2,x0,y0);
    }
    /**
     * Writes the foul lines centred at rows idx, idx + 1 and idx + 2 below contentX. The foul
     * heading and a second line are chosen by Match.foul; in option 4 with hidden text both stay
     * empty. The lines appear one after another as progress passes 0.25, 0.33 and 0.5, or all at
     * once while leaving. Foul 5 shows the banner in place of the third line.
     */
    private static void drawStatusLines(Graphics g,int contentX, int hh, int idx){
        String text0="犯规!",text1="",text2="";
        if(gameMode == 4 && Match.hideText){
            text0="";
            text1="";
        }else{
            switch(Match.foul) {
                case 1:
                    text1 = "未中";
                    break;
                case 2:
                    text1 ="主球落袋";
                    text2="";
                    break;
                case 3:
                    text1 ="击入";
                    text2="违规球";
                    break;
                case 4:
                    text1 ="击中";
                    text2="违规球";
                    break;
                case 5:
                    text0 = "犯规";
                    text1 = "违规击球";
                    break;
                case 6:
                    text1="没击中";
                    text2="台边";
                    break;
                case 7:
                    text1 ="犯规 " + ((gameMode == 2) ? "9" : "8");
                    break;
                case 8:
                    text1 ="不是";text2="指定";break;
                default:
                    break;
            }
        }
        if(difficulty==2 || state.progress >16384)
            drawCenteredText(g,font, text0, contentX+hh*idx);
        if(difficulty==2 || state.progress >21845)
            drawCenteredText(g,font, text1, contentX+hh*(idx+1));
        if(difficulty==2 || state.progress >32768)
            if(Match.foul ==5){
                banner.paint(g);
            }else {
                drawCenteredText(g, font, text2, contentX + hh * (idx + 2));
            }
    }

    /**
     * Sets the two name labels of the score bar and measures their widths for layout. The left one
     * is the current player, or a fixed name on side 1. The right one is empty in game mode 2, the
     * opponent's team or a replay label on side 1, a practice label, or the other player's name.
     */
    private static void updateLabels(){
        if(Match.side ==0) {
            labels[0] = getName(Match.currentPlayer);
        }else
        {
            labels[0] = "威尼";
        }
        if(GameMainScreen.gameMode == 2) {
            labels[1] = "";
        }else if(Match.side ==1) {
            if( GameMainScreen.gameMode == 4) {
                labels[1] = "回放";
            }else{
                labels[1] =TournamentScreen.teamNameList[Match.teamIndex];
            }
        }else if(Match.side ==0) {
            if (Match.practice == 1) {
                labels[1] = "练习";
            } else {
                int alternateIdx = 1;
                if (gameMode == 4)
                    alternateIdx = Match.otherPlayer();
                labels[1] = getName(alternateIdx);
            }
        }
        labelWidths[0] = SceneCanvas.measureFont.measureWidth(labels[0]);
        labelWidths[1] = SceneCanvas.measureFont.measureWidth(labels[1]);
    }
    /**
     * Puts a fixed name on the left label and text on the right one. On side 0 the team at index 0
     * leaves the right label empty.
     */
    public static void setStatusText(String text,int side)
    {
        labels[0] = "威尼";
        labelWidths[0] = SceneCanvas.measureFont.measureWidth(labels[0]);

        if(side!=0) {
            labels[1] = text;
            labelWidths[1] = SceneCanvas.measureFont.measureWidth(labels[1]);
        }
        else if(TournamentScreen.indexOfTeamName(text)==0){
            labels[1] = "";
            labelWidths[1] = SceneCanvas.measureFont.measureWidth(labels[1]);
        }
        else {
            labels[1] = text;
            labelWidths[1] = SceneCanvas.measureFont.measureWidth(labels[1]);
        }
    }
    /**
     * Builds the score text with a marker on the side of the player to shoot. For example, scores
     * 3 and 5 give ">3 - 5" for player 0 and "3 - 5<" for player 1. Option 4 always puts the
     * current player on the left with the marker.
     */
    public static void updateRangeText() {
        int leftScore  = Match.scores[0];
        int rightScore = Match.scores[1];
        boolean stretchLeft = (Match.currentPlayer == 0);
        if (gameMode == 4) {
            stretchLeft = true;
            leftScore  = Match.scores[Match.currentPlayer];
            int opponentIdx = Match.otherPlayer();
            rightScore = Match.scores[opponentIdx];
        }
        if (stretchLeft) emptyText = new StringBuffer().append(">").append(leftScore)
                .append(" - ").append(rightScore).toString();
        else emptyText = new StringBuffer().append("").append(leftScore)
                .append(" - ").append(rightScore).append("<").toString();
        rangeWidth = SceneCanvas.measureFont.measureWidth(emptyText);
    }

    // draws a 16-segment circle at height z, projected to the screen
    private static void drawCircle(Graphics g, int cx, int cy, int z, int radius, int color) {
        Colors.setColor(g, color);
        int cur = 0;
        for (int step = 0; step < 17; step++) {
            // Angles step by 1/16 of a turn (0x100000 per step), so 17 steps close the circle.
            int sinA = FixedPoint.sinLut((step < 0 ? -(-step << 16) : step << 16) << 4);
            int cosA = FixedPoint.sinLut(((step < 0 ? -(-step << 16) : step << 16) << 4) + 4194304);
            boundsPoint[0] = cx + (((sinA ^ radius) & 0x8000000) != 0 ? -(int) ((long) -sinA * radius >> 16)
                    : (int) ((long) sinA * radius >> 16));
            boundsPoint[1] = cy + (((cosA ^ radius) & 0x8000000) != 0 ? -(int) ((long) -cosA * radius >> 16)
                    : (int) ((long) cosA * radius >> 16));
            boundsPoint[2] = z;
            // Two projected points take turns in edgeBuffer, and each step joins the new point to
            // the one before.
            Projection.project(edgeBuffer[cur], boundsPoint);
            if (step > 0) {
                g.drawLine(edgeBuffer[cur][0] < 0 ? -(-edgeBuffer[cur][0] >> 16) : edgeBuffer[cur][0] >> 16,
                        edgeBuffer[cur][1] < 0 ? -(-edgeBuffer[cur][1] >> 16) : edgeBuffer[cur][1] >> 16,
                        edgeBuffer[1 - cur][0] < 0 ? -(-edgeBuffer[1 - cur][0] >> 16) : edgeBuffer[1 - cur][0] >> 16,
                        edgeBuffer[1 - cur][1] < 0 ? -(-edgeBuffer[1 - cur][1] >> 16) : edgeBuffer[1 - cur][1] >> 16);
            }
            cur = 1 - cur;
        }
    }

    private static void drawClippedLine(Graphics g, int[] from, int[] to, int color) {
        Colors.setColor(g, color);
        scratchB[0] = from[0];
        scratchB[1] = from[1];
        // Both ends are lifted to 1.25 units, the height of the balls' centres.
        scratchB[2] = 81920;
        scratchC[0] = to[0];
        scratchC[1] = to[1];
        scratchC[2] = 81920;
        // 2 means both ends were projected
        if (Projection.projectSegment(edgeBuffer, scratchB, scratchC) == 2) {
            g.drawLine(edgeBuffer[0][0] < 0 ? -(-edgeBuffer[0][0] >> 16) : edgeBuffer[0][0] >> 16,
                    edgeBuffer[0][1] < 0 ? -(-edgeBuffer[0][1] >> 16) : edgeBuffer[0][1] >> 16,
                    edgeBuffer[1][0] < 0 ? -(-edgeBuffer[1][0] >> 16) : edgeBuffer[1][0] >> 16,
                    edgeBuffer[1][1] < 0 ? -(-edgeBuffer[1][1] >> 16) : edgeBuffer[1][1] >> 16);
        }
    }

    /**
     * Draws a closed polyline such as the table outline. The count is clamped to the array. Each
     * segment with both ends past the near plane is drawn three lines thick, pale at the sides and
     * bright in the middle. The two end slots take turns so each point is projected once.
     */
    private static void drawTrail(Graphics g, int[][] points, int startIndex, int count) {
        int cur = 0;
        int end = count < 0 ? 0 : count > points.length ? points.length : count;
        int first = 0 > end - 1 ? end - 1 : 0;
        for (int i = first; i < end; i++) {
            Projection.project(edgeBuffer[cur], points[i]);
            depths[cur] = Projection.camera.depthOf(points[i]);
            // only segments with both ends in front of the near plane are drawn
            if (i > first && depths[cur] > Projection.nearPlane && depths[1 - cur] > Projection.nearPlane) {
                int x0 = edgeBuffer[cur][0] < 0 ? -(-edgeBuffer[cur][0] >> 16) : edgeBuffer[cur][0] >> 16;
                int y0 = edgeBuffer[cur][1] < 0 ? -(-edgeBuffer[cur][1] >> 16) : edgeBuffer[cur][1] >> 16;
                int x1 = edgeBuffer[1 - cur][0] < 0 ? -(-edgeBuffer[1 - cur][0] >> 16) : edgeBuffer[1 - cur][0] >> 16;
                int y1 = edgeBuffer[1 - cur][1] < 0 ? -(-edgeBuffer[1 - cur][1] >> 16) : edgeBuffer[1 - cur][1] >> 16;
                Colors.setColor(g, 10326230);
                Projection.drawLine(g, x0 - 1, y0, x1 - 1, y1);
                Projection.drawLine(g, x0 + 1, y0, x1 + 1, y1);
                Colors.setColor(g, 14939352);
                Projection.drawLine(g, x0, y0, x1, y1);
            }
            edgeBuffer[1 - cur][0] = edgeBuffer[cur][0];
            edgeBuffer[1 - cur][1] = edgeBuffer[cur][1];
            depths[1 - cur] = depths[cur];
            cur = 1 - cur;
        }
    }
    private int[] crossProduct = new int[3];

    // All products below are 16.16 fixed-point multiplies that round toward zero.
    private static void initTrigTable() {
        int radius = 512579;
        // 2^39 / (8 << 16) is 0x100000, one sixteenth of a turn. With t from 0 to 8 the angles run
        // from 0 to half a turn.
        int step = (int) (549755813888L / (8 << 16));
        int offsetY = -1585471;
        for (int t = 0; t <= 8; t++) {
            int tFixed = t < 0 ? -(-t << 16) : t << 16;
            int u = ((tFixed ^ step) & 0x8000000) != 0 ? -(int) ((long) -tFixed * step >> 16)
                    : (int) ((long) tFixed * step >> 16);
            // sinLut shifted by a quarter turn gives cos(u), and by half a turn -sin(u). So each
            // point is (r cos u, -r sin u) moved down to y = -1585471, a half circle of radius
            // 512579 below that line.
            int w = FixedPoint.sinLut(u + 4194304);
            int x = FixedPoint.sinLut(u + 4194304 + 4194304);
            dynamicObjects[t][0] = ((w ^ radius) & 0x8000000) != 0 ? -(int) ((long) -w * radius >> 16)
                    : (int) ((long) w * radius >> 16);
            dynamicObjects[t][1] = (((x ^ radius) & 0x8000000) != 0 ? -(int) ((long) -x * radius >> 16)
                    : (int) ((long) x * radius >> 16)) + offsetY;
            dynamicObjects[t][2] = 0;
        }
    }

    /**
     * Turns every active ball's orientation by its spin. A spin below 16 in size is ignored. Side
     * spin (component 0) rotates it in place. Forward spin (component 1) rotates it about the
     * cross product of the ball's transformed axis with the up axis. Angles are wrapped into
     * 0..0x1000000.
     */
    public static void applyBoneTransforms(int stance) {
      for (int i = 0; i < Match.count; i++) {
        if ((Match.activeMask & (1 << i)) == 0) {
          continue;
        }

        int[] spinValues = Match.spins[i];

        int ySpin = 0;
        if (spinValues[0] <= -16 || spinValues[0] >= 16) {
          // Side spin × 4 × 3276/65536, negated. For example, 100 gives 400 × 3276 >> 16 = 19, so
          // the angle -19, wrapped to 16777198.
          int scaled = spinValues[0] << 2;
          ySpin = -(((scaled ^ 0xccc) & 0x8000000) != 0 ? -(int) ((long) -scaled * 3276 >> 16)
                  : (int) ((long) scaled * 3276 >> 16));
          // wrap the angle into [0, 0x1000000]
          while (ySpin < 0) ySpin += 0x1000001;
          while (ySpin > 0x1000000) ySpin -= 0x1000001;
          Geometry.rotate(ballPositions[i], ySpin);
        }

        if (spinValues[1] <= -16 || spinValues[1] >= 16) {
          // Forward spin is scaled four times more (<< 4) than the side spin.
          int scaled = spinValues[1] << 4;
          int rotation = -(((scaled ^ 0xccc) & 0x8000000) != 0 ? -(int) ((long) -scaled * 3276 >> 16)
                  : (int) ((long) scaled * 3276 >> 16));
          while (rotation < 0) rotation += 0x1000001;
          while (rotation > 0x1000000) rotation -= 0x1000001;
          Vec2.transform(vectorA, Match.basis[i]);
          normal[0] = (((vectorA[1] ^ tmpVelocity[2]) & 0x8000000) != 0 ? -(int) ((long) -vectorA[1] * tmpVelocity[2] >> 16)
                  : (int) ((long) vectorA[1] * tmpVelocity[2] >> 16)) - (((vectorA[2] ^ tmpVelocity[1]) & 0x8000000) != 0
                  ? -(int) ((long) -vectorA[2] * tmpVelocity[1] >> 16) : (int) ((long) vectorA[2] * tmpVelocity[1] >> 16));
          normal[1] = (((vectorA[2] ^ tmpVelocity[0]) & 0x8000000) != 0 ? -(int) ((long) -vectorA[2] * tmpVelocity[0] >> 16)
                  : (int) ((long) vectorA[2] * tmpVelocity[0] >> 16)) - (((vectorA[0] ^ tmpVelocity[2]) & 0x8000000) != 0
                  ? -(int) ((long) -vectorA[0] * tmpVelocity[2] >> 16) : (int) ((long) vectorA[0] * tmpVelocity[2] >> 16));
          normal[2] = (((vectorA[0] ^ tmpVelocity[1]) & 0x8000000) != 0 ? -(int) ((long) -vectorA[0] * tmpVelocity[1] >> 16)
                  : (int) ((long) vectorA[0] * tmpVelocity[1] >> 16)) - (((vectorA[1] ^ tmpVelocity[0]) & 0x8000000) != 0
                  ? -(int) ((long) -vectorA[1] * tmpVelocity[0] >> 16) : (int) ((long) vectorA[1] * tmpVelocity[0] >> 16));
          Geometry.rotate(ballPositions[i], normal, rotation);
        }
      }
    }

    /**
     * Chooses a ball's sprite frame from how its orientation appears to the camera. The
     * orientation is turned into the camera's frame, then compared with the screen's up axis and
     * the diagonal. That gives frame 0..3 near the diagonal or 4..7 otherwise; a second angle
     * gives frame1 when loaded is false.
     */
    private void computeFrame(int index) {
      int[] nvec = velocityX;
      int[] npos = Match.positions[index];
      int[] eyepos = ballPositions[index];
      cushionDir[0] = npos[0] - ballRows[3][0];
      cushionDir[1] = npos[1] - ballRows[3][1];
      cushionDir[2] = npos[2] - ballRows[3][2];
      Vec2.transform(cushionDir, cushionDir);
      crossProduct[0] = (((ballRows[1][1] ^ cushionDir[2]) & 0x8000000) != 0 ? -(int) ((long) -ballRows[1][1] * cushionDir[2] >> 16)
              : (int) ((long) ballRows[1][1] * cushionDir[2] >> 16)) - (((ballRows[1][2] ^ cushionDir[1]) & 0x8000000) != 0
              ? -(int) ((long) -ballRows[1][2] * cushionDir[1] >> 16) : (int) ((long) ballRows[1][2] * cushionDir[1] >> 16));
      crossProduct[1] = (((ballRows[1][2] ^ cushionDir[0]) & 0x8000000) != 0 ? -(int) ((long) -ballRows[1][2] * cushionDir[0] >> 16)
              : (int) ((long) ballRows[1][2] * cushionDir[0] >> 16)) - (((ballRows[1][0] ^ cushionDir[2]) & 0x8000000) != 0
              ? -(int) ((long) -ballRows[1][0] * cushionDir[2] >> 16) : (int) ((long) ballRows[1][0] * cushionDir[2] >> 16));
      crossProduct[2] = (((ballRows[1][0] ^ cushionDir[1]) & 0x8000000) != 0 ? -(int) ((long) -ballRows[1][0] * cushionDir[1] >> 16)
              : (int) ((long) ballRows[1][0] * cushionDir[1] >> 16)) - (((ballRows[1][1] ^ cushionDir[0]) & 0x8000000) != 0
              ? -(int) ((long) -ballRows[1][1] * cushionDir[0] >> 16) : (int) ((long) ballRows[1][1] * cushionDir[0] >> 16));
      cushionOffset[0] = (((cushionDir[1] ^ crossProduct[2]) & 0x8000000) != 0 ? -(int) ((long) -cushionDir[1] * crossProduct[2] >> 16)
              : (int) ((long) cushionDir[1] * crossProduct[2] >> 16)) - (((cushionDir[2] ^ crossProduct[1]) & 0x8000000) != 0
              ? -(int) ((long) -cushionDir[2] * crossProduct[1] >> 16) : (int) ((long) cushionDir[2] * crossProduct[1] >> 16));
      cushionOffset[1] = (((cushionDir[2] ^ crossProduct[0]) & 0x8000000) != 0 ? -(int) ((long) -cushionDir[2] * crossProduct[0] >> 16)
              : (int) ((long) cushionDir[2] * crossProduct[0] >> 16)) - (((cushionDir[0] ^ crossProduct[2]) & 0x8000000) != 0
              ? -(int) ((long) -cushionDir[0] * crossProduct[2] >> 16) : (int) ((long) cushionDir[0] * crossProduct[2] >> 16));
      cushionOffset[2] = (((cushionDir[0] ^ crossProduct[1]) & 0x8000000) != 0 ? -(int) ((long) -cushionDir[0] * crossProduct[1] >> 16)
              : (int) ((long) cushionDir[0] * crossProduct[1] >> 16)) - (((cushionDir[1] ^ crossProduct[0]) & 0x8000000) != 0
              ? -(int) ((long) -cushionDir[1] * crossProduct[0] >> 16) : (int) ((long) cushionDir[1] * crossProduct[0] >> 16));
      nvec[0] = (((eyepos[0] ^ crossProduct[0]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[0] * crossProduct[0] >> 16)
              : (int) ((long) eyepos[0] * crossProduct[0] >> 16)) + (((eyepos[1] ^ cushionOffset[0]) & 0x8000000) != 0
              ? -(int) ((long) -eyepos[1] * cushionOffset[0] >> 16) : (int) ((long) eyepos[1] * cushionOffset[0] >> 16)) + (((eyepos[2]
              ^ cushionDir[0]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[2] * cushionDir[0] >> 16)
              : (int) ((long) eyepos[2] * cushionDir[0] >> 16));
      nvec[1] = (((eyepos[0] ^ crossProduct[1]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[0] * crossProduct[1] >> 16)
              : (int) ((long) eyepos[0] * crossProduct[1] >> 16)) + (((eyepos[1] ^ cushionOffset[1]) & 0x8000000) != 0
              ? -(int) ((long) -eyepos[1] * cushionOffset[1] >> 16) : (int) ((long) eyepos[1] * cushionOffset[1] >> 16)) + (((eyepos[2]
              ^ cushionDir[1]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[2] * cushionDir[1] >> 16)
              : (int) ((long) eyepos[2] * cushionDir[1] >> 16));
      nvec[2] = (((eyepos[0] ^ crossProduct[2]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[0] * crossProduct[2] >> 16)
              : (int) ((long) eyepos[0] * crossProduct[2] >> 16)) + (((eyepos[1] ^ cushionOffset[2]) & 0x8000000) != 0
              ? -(int) ((long) -eyepos[1] * cushionOffset[2] >> 16) : (int) ((long) eyepos[1] * cushionOffset[2] >> 16)) + (((eyepos[2]
              ^ cushionDir[2]) & 0x8000000) != 0 ? -(int) ((long) -eyepos[2] * cushionDir[2] >> 16)
              : (int) ((long) eyepos[2] * cushionDir[2] >> 16));
      int[] vel = velocityX;
      Vec2.normalize(dirTemp, vel);
      int dist = (((dirTemp[0] ^ dirA[0]) & 0x8000000) != 0 ? -(int) ((long) -dirTemp[0] * dirA[0] >> 16)
              : (int) ((long) dirTemp[0] * dirA[0] >> 16)) + (((dirTemp[1] ^ dirA[1]) & 0x8000000) != 0
              ? -(int) ((long) -dirTemp[1] * dirA[1] >> 16) : (int) ((long) dirTemp[1] * dirA[1] >> 16));
      int absDist = (dist < 0) ? -dist : dist;
      int cosDist = (((dirTemp[0] ^ cosTable[0]) & 0x8000000) != 0 ? -(int) ((long) -dirTemp[0] * cosTable[0] >> 16)
              : (int) ((long) dirTemp[0] * cosTable[0] >> 16)) + (((dirTemp[1] ^ cosTable[1]) & 0x8000000) != 0
              ? -(int) ((long) -dirTemp[1] * cosTable[1] >> 16) : (int) ((long) dirTemp[1] * cosTable[1] >> 16));
      int absCosDist = (cosDist < 0) ? -cosDist : cosDist;
      int frame;
      // 46341 is about cos(45 degrees) in 16.16
      if (absCosDist > 46341) {
        int scaled = 65536 - absDist << 2;
        int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        frame = (steps < 0) ? 0 : ((steps > 3) ? 3 : steps);
      } else {
        int scaled = absDist << 2;
        int steps = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
        frame = (steps < 4) ? 4 : ((steps > 7) ? 7 : steps);
      }
      int frame1 = 0;
      if (!loaded) {
        dirTemp[0] = vel[2];
        dirTemp[1] = vel[0];
        Vec2.normalize(dirTemp, dirTemp);
        dist = (((dirTemp[0] ^ dirA[0]) & 0x8000000) != 0 ? -(int) ((long) -dirTemp[0] * dirA[0] >> 16)
                : (int) ((long) dirTemp[0] * dirA[0] >> 16)) + (((dirTemp[1] ^ dirA[1]) & 0x8000000) != 0
                ? -(int) ((long) -dirTemp[1] * dirA[1] >> 16) : (int) ((long) dirTemp[1] * dirA[1] >> 16));
        absDist = (dist < 0) ? -dist : dist;
        cosDist = (((dirTemp[0] ^ cosTable[0]) & 0x8000000) != 0 ? -(int) ((long) -dirTemp[0] * cosTable[0] >> 16)
                : (int) ((long) dirTemp[0] * cosTable[0] >> 16)) + (((dirTemp[1] ^ cosTable[1]) & 0x8000000) != 0
                ? -(int) ((long) -dirTemp[1] * cosTable[1] >> 16) : (int) ((long) dirTemp[1] * cosTable[1] >> 16));
        absCosDist = (cosDist < 0) ? -cosDist : cosDist;
        if (absCosDist > 46341) {
          int scaled = absDist * 3;
          int steps = 4 + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
          frame1 = (steps < 4) ? 4 : ((steps > 6) ? 6 : steps);
        } else {
          int scaled = 65536 - absDist << 2;
          int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
          frame1 = (steps < 0) ? 0 : ((steps > 3) ? 3 : steps);
        }
      }
      // With 8 stripe frames the first angle alone picks the sprite. Otherwise four frames per
      // row: for example, frame 5 and frame1 2 give (1 << 2) + 2 = 6, with transform 5 because
      // only frame is 4 or above.
      int spriteIndex = isEightBall ? frame : ((frame >= 4 ? frame - 4 : frame) << 2) + (frame1 >= 4 ? 8 - frame1 - 1 : frame1);
      ballAngles[index] = spriteIndex;
      ballAlpha[index] = (isEightBall ? 0 : ((frame >= 4 && frame1 >= 4) ? 6 : ((frame >= 4) ? 5 : ((frame1 >= 4) ? 3 : 0)
        )));
    }
    public static boolean showResultText = false;
    /**
     * Cue pull-back for the cue's drawing, 0..1.0, starting at one half.
     */
    public static int cuePower = 32768;
    private static SpriteSheet tableLayer;
    private static SpriteSheet shadowLayer;
    private static Image floorImage;
    private static boolean resourcesLoaded = false;
    private static SpriteSheet topShadow;
    private static SpriteSheet markerSprite;
    private static SpriteSheet clockIcon;
    private static SpriteSheet[] arrowSprites = new SpriteSheet[2];
    private static SpriteSheet frameSprite;
    private static SpriteSheet panelSprite;
    public static TextRenderer titleFont;
    private static int[] levelTimes = {120000, 120000, 120000, 120000, 115000, 100000, 145000, 120000};
    private static int[] pendingEvents = new int[0];
    private static int[][] cueEnds = new int[2][3];
    private static boolean overlayShown = false;
    private static boolean blinkOn = false;
    private static int tick = 0;
    private static int cameraType = 0;
    private static int cameraStep = 1;
    private static int arrowMode = 0;
    private static int focusBall = 0;
    public static int nextScreen = -1;
    public static String resultText;
    private static String[] messages;
    private static int floorY;
    private static int floorHeight;
    private static int lastStage = -1;
    private static int thinkCnt = 0;
    /**
     * HUD slide progress that paintScene uses for soft keys, arrows and the headline.
     */
    private static int transition = 0;
    private static boolean locked = false;
    private static int[] touchPoint = new int[2];
    /**
     * Scroll of the top view's floor image; set to 0 if the follow camera fails.
     */
    private static int viewOffset;
    private static int viewTop;
    private static int viewShift;
    private static int[][][] cameraTable;
    private static int[] cameraFlip;
    private static int[] aimTarget;
    private static int[] aimDirection;
    private static String headline;
    private static int headlineY;
    private static int pulseTime;
    private int footerY;
    private static int nextPanelWidth;
    private static int nextPanelTimer;
    private static int nextPanelSlide;
    private static int nextPanelBall;
    private static String[] softKeyLabels;
    private static String centerLabel;
    private static int[] softKeyWidths;
    private static int centerLabelWidth;
    private static Rect labelRect;
    private static int[] aimPoint;
    private static int[] bouncePoint;
    private static int[] aimEnd;
    private static int[] targetPoint;
    private static int targetBall;
    private static boolean followAim;
    public static int[] cueDirection;
    private static int[] cueAxis;
    private static int[] cueSide;
    private static int[][] cuePoints;
    private static int[][] frontVerts;
    private static final short[] frontOutline;
    private static final short[] frontFaces;
    private static final short[] frontShade;
    private static int[][] backVerts;
    private static final short[] backOutline;
    private static final short[] backFaces;
    private static final int[] cueRadii;
    private static int[] wallPoint;
    private static int[] lightPoint;
    private static final int[][] tableEdges;
    private static int[][] cushionEdges;
    private static int[][] projected;
    private static int[][] ballScreen;
    private static int[] drawOrder;
    private static int[] spinFrames;
    private static int[] spinTransforms;
    /**
     * When set, the next paint projects every ball again and rebuilds the draw order;
     * onViewChanged sets it.
     */
    public static boolean orderDirty;
    private static int[] tableClip;
    private static String leftSoftKey;
    private static String rightSoftKey;
    private static int leftSoftKeyStyle;
    private static int rightSoftKeyStyle;
    private static boolean leftSoftKeyAnimated;
    private static boolean rightSoftKeyAnimated;
    private static int softKeyFade;

    /**
     * Paints the table scene and its HUD for the current stage. It selects the view, aims the
     * follow camera, and draws the background, table lines and balls sorted by depth, then the cue
     * and aim lines. On top go the soft keys, the stage's text, the headline, the next-ball panel,
     * the clock and the banner.
     */
    private void paintScene(Graphics g) {
        selectView(cameraType);
        if (!dialogOpen) {
            // The follow camera (type 0) looks at the ball in focus, the chosen ball or pocket,
            // the aim target while aiming, or the ball to shoot next. In stage 8 it stays where it
            // is.
            if (cameraType == 0) {
                try {
                    if (GameState.mode == 1) {
                        focusOn(GameState.ballPos[focusBall]);
                    } else if (state.stage == 13) {
                        focusOn(GameState.ballPos[GameState.selBall]);
                    } else if (state.stage == 14) {
                        focusOn(Court.pockets[GameState.selPocket]);
                    } else if (state.stage < 4) {
                        if (followAim) {
                            computeTarget(aimTarget, aimDirection);
                            if (targetBall > 0) {
                                // keep the view near the targeted ball
                                aimTarget[1] = aimTarget[1] < GameState.ballPos[targetBall][1] - 1687384 ? GameState.ballPos[targetBall][1] - 1687384
                                        : aimTarget[1] > GameState.ballPos[targetBall][1] + 1687384 ? GameState.ballPos[targetBall][1] + 1687384 : aimTarget[1];
                            }
                            focusOn(aimTarget);
                        }
                    } else if (state.stage != 8) {
                        int ballToShoot = state.pickBall();
                        focusOn(GameState.ballPos[ballToShoot]);
                    }
                } catch (Exception e) {
                    viewOffset = 0;
                    orderDirty = true;
                    e.printStackTrace();
                }
            }
        }
        if (SpriteSheet.clipDirty) {
            g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            SpriteSheet.clipDirty = false;
        }
        if (cameraType != 0) {
            // Cameras marked in cameraFlip draw their background mirrored (transform 2).
            int transform = cameraFlip[cameraType] == 1 ? 2 : 0;
            if (backgroundImage != null) {
                g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), transform, 0, 0, 20);
            } else {
                Colors.setColor(g, 0);
                g.fillRect(0, 0, screenWidth, screenHeight - floorHeight);
            }
            if (floorImage != null) {
                try {
                    g.drawRegion(floorImage, 0, 0, screenWidth, floorHeight, transform, 0, floorY, 20);
                } catch (Exception e) {
                }
            }
        } else {
            // The top view draws its floor at a scrolled height and fills black below it.
            int floorTop = -viewTop + viewOffset + viewShift;
            if (floorImage != null) {
                g.drawImage(floorImage, 0, floorTop, 20);
            }
            if (floorTop + floorHeight < screenHeight) {
                Colors.setColor(g, 0);
                g.fillRect(0, floorTop + floorHeight, screenWidth, screenHeight);
            }
        }
        drawTrail(g, tableEdges, 0, tableEdges.length);
        if (GameState.hasTable()) {
            drawTrail(g, cushionEdges, 0, cushionEdges.length);
        }
        // A light marker at y = 24.19 on the table centre line, drawn as a pale dot with a bright
        // centre.
        int lightHeight = 1585471;
        lightPoint[0] = 0;
        lightPoint[1] = lightHeight;
        lightPoint[2] = 0;
        Geometry.transform(projected[0], lightPoint);
        int lightX = projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16;
        int lightY = projected[0][1] < 0 ? -(-projected[0][1] >> 16) : projected[0][1] >> 16;
        Colors.setColor(g, 10326230);
        Colors.dot(g, lightX, lightY);
        Colors.setColor(g, 14939352);
        g.drawLine(lightX, lightY, lightX, lightY);
        // In mode 4, during the result stages, a circle shows the aim distance around the cue. It
        // is green when the cue ball is inside it and red otherwise.
        if (GameState.mode == 4 && GameState.aimDistance > 0 && (state.stage == 5 || state.stage == 12)) {
            int distToBall = FixedPoint.sqrt_bits((int) ((long) (GameState.cuePos[0] - GameState.ballPos[0][0]) * (GameState.cuePos[0] - GameState.ballPos[0][0]) >> 16)
                    + (int) ((long) (GameState.cuePos[1] - GameState.ballPos[0][1]) * (GameState.cuePos[1] - GameState.ballPos[0][1]) >> 16));
            int color = distToBall < GameState.aimDistance ? 65280 : 16711680;
            drawCircle(g, GameState.cuePos[0], GameState.cuePos[1], 81920, GameState.aimDistance, color);
        }
        if (orderDirty) {
            visibleBalls = 0;
        }
        int visCount = 0;
        for (int b = 0; b < GameState.ballCount; b++) {
            if (orderDirty) {
                drawOrder[b] = b;
            }
            if ((GameState.activeMask & 1 << b) != 0) {
                // A ball is projected again only when the order is dirty or it moves. 16777216
                // (256.0) as depth marks a ball as not drawn.
                if (orderDirty || (GameState.movingMask & 1 << b) != 0) {
                    ballScreen[b][2] = 16777216;
                    visibleBalls &= ~(1 << b);
                    Geometry.transform(ballScreen[b], GameState.ballPos[b]);
                    visibleBalls |= 1 << b;
                    visCount++;
                    if (cameraType == 0) {
                        // The top view gives every ball the same depth, so they all use one sprite
                        // size.
                        ballScreen[b][2] = 50462;
                    } else if (GameState.ballPos[b][2] < 0) {
                        int d0 = GameState.ballPos[b][0] - cameraTable[cameraType][3][0] < 0 ? -(GameState.ballPos[b][0] - cameraTable[cameraType][3][0])
                                : GameState.ballPos[b][0] - cameraTable[cameraType][3][0];
                        int d1 = GameState.ballPos[b][1] - cameraTable[cameraType][3][1] < 0 ? -(GameState.ballPos[b][1] - cameraTable[cameraType][3][1])
                                : GameState.ballPos[b][1] - cameraTable[cameraType][3][1];
                        if ((d0 > d1 ? d0 : d1) > 2359296) {
                            visibleBalls &= ~(1 << b);
                            visCount--;
                        }
                    }
                }
            } else {
                ballScreen[b][2] = 16777216;
                visibleBalls &= ~(1 << b);
            }
        }
        // In the top view the two corners of the playing area give the clipping rectangle for
        // shadows, widened by 2 pixels each side.
        if (cameraType == 0) {
            wallPoint[0] = Court.walls[0][0];
            wallPoint[1] = Court.walls[0][1];
            wallPoint[2] = 81920;
            Geometry.transform(projected[0], wallPoint);
            wallPoint[0] = Court.walls[1][0];
            wallPoint[1] = Court.walls[1][1];
            wallPoint[2] = 81920;
            Geometry.transform(projected[1], wallPoint);
            tableClip[0] = (projected[0][0] < 0 ? -(-projected[0][0] >> 16) : projected[0][0] >> 16) - 2;
            tableClip[1] = (projected[1][1] < 0 ? -(-projected[1][1] >> 16) : projected[1][1] >> 16) - 2;
            tableClip[2] = (projected[1][0] - projected[0][0] < 0 ? -(-(projected[1][0] - projected[0][0]) >> 16) : projected[1][0] - projected[0][0] >> 16) + 4;
            tableClip[3] = (projected[0][1] - projected[1][1] < 0 ? -(-(projected[0][1] - projected[1][1]) >> 16) : projected[0][1] - projected[1][1] >> 16) + 4;
        } else if (orderDirty || visCount > 0) {
            // sort the balls back to front by depth
            int[] order = drawOrder;
            int[][] screen = ballScreen;
            int low = 0;
            int high = GameState.ballCount - 1;
            // A bubble sort of the draw order by depth, deepest first, narrowed to the range that
            // still changed.
            while (low < high) {
                int end = high;
                int start = low;
                low = order.length;
                for (int j = start; j < end; j++) {
                    if (screen[order[j]][2] < screen[order[j + 1]][2]) {
                        int temp = order[j];
                        order[j] = order[j + 1];
                        order[j + 1] = temp;
                        if (j < low) {
                            if ((low = j - 1) < 0) {
                                low = 0;
                            }
                        } else if (j > high) {
                            high = j + 1;
                        }
                    }
                }
            }
            orderDirty = false;
        }
        if (ballShadow != null) {
            for (int i = 0; i < GameState.ballCount; i++) {
                int b = cameraType == 0 ? i : drawOrder[i];
                if ((visibleBalls & 1 << b) != 0) {
                    int bx = ballScreen[b][0] < 0 ? -(-ballScreen[b][0] >> 16) : ballScreen[b][0] >> 16;
                    int by = ballScreen[b][1] < 0 ? -(-ballScreen[b][1] >> 16) : ballScreen[b][1] >> 16;
                    if (cameraType != 0) {
                        // Only a ball resting on the bed (z of 1.25) casts a shadow in the 3D
                        // views; the shadow frame follows its depth like the ball sprite.
                        if (GameState.ballPos[b][2] == 81920) {
                            int scaled = ballScreen[b][2] * ballShadow.count;
                            int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                            int depth = index < 0 ? 0 : index > ballShadow.count - 1 ? ballShadow.count - 1 : index;
                            int f = ballShadow.count - 1 - depth;
                            int ox = bx - (ballShadow.getWidth2(f) >> 1);
                            int oy = by + (ballSprites[0].getHeight2(f) - ballShadow.getHeight2(f) >> 1);
                            ballShadow.drawFrame(g, f, ox, oy);
                        }
                    } else {
                        // In the top view the shadow is moved by x/12 and -y/18 pixels from the
                        // ball, so it leans away from the table centre.
                        int tx = bx + ((GameState.ballPos[b][0] < 0 ? -(-GameState.ballPos[b][0] >> 16) : GameState.ballPos[b][0] >> 16) / 12
                                - (topShadow.getWidth2(0) >> 1));
                        int ty = by + (-(GameState.ballPos[b][1] < 0 ? -(-GameState.ballPos[b][1] >> 16) : GameState.ballPos[b][1] >> 16) / 18
                                - (topShadow.getHeight2(0) >> 1));
                        topShadow.drawFrameClipped(g, 0, tx, ty, tableClip);
                    }
                }
            }
        }
        for (int i = 0; i < GameState.ballCount; i++) {
            int b = cameraType == 0 ? i : drawOrder[i];
            if ((visibleBalls & 1 << b) != 0) {
                int colourType = GameState.ballColor(b, gameMode);
                int bx = ballScreen[b][0] < 0 ? -(-ballScreen[b][0] >> 16) : ballScreen[b][0] >> 16;
                int by = ballScreen[b][1] < 0 ? -(-ballScreen[b][1] >> 16) : ballScreen[b][1] >> 16;
                // The sprite frame follows depth: f = count - 1 - clamp(depth × count). For
                // example, 8 frames at depth 0.5 give index 4, frame 3.
                int scaled = ballScreen[b][2] * ballSprites[colourType].count;
                int index = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
                int depth = index < 0 ? 0 : index > ballSprites[colourType].count - 1 ? ballSprites[colourType].count - 1 : index;
                int f = ballSprites[colourType].count - 1 - depth;
                try {
                    short w = ballSprites[colourType].getWidth2(f);
                    short h = ballSprites[colourType].getHeight2(f);
                    ballSprites[colourType].drawFrame(g, f, bx - (w >> 1), by - (h >> 1));
                    // Special balls get a stripe overlay matching the sprite frame; its frame
                    // turns while the ball moves.
                    if (GameState.isSpecial(b)) {
                        if ((GameState.movingMask & 1 << b) != 0) {
                            updateSpinFrame(b);
                        }
                        int spin = spinFrames[b];
                        int hl = spin < 0 ? 0 : spin > ballHighlights[f].count - 1 ? ballHighlights[f].count - 1 : spin;
                        ballHighlights[f].drawFrameTransformed(g, hl, bx - (ballHighlights[f].getWidth2(hl) >> 1), by - (ballHighlights[f].getHeight2(hl) >> 1), spinTransforms[b]);
                    }
                } catch (Exception e) {
                }
            }
        }
        // The cue is drawn in stages up to 6, except 5 (the shot result).
        if (state.stage <= 6 && state.stage != 5) {
            // The cue points from the cue base away from the shot direction.
            cueAxis[0] = -cueDirection[0];
            cueAxis[1] = -cueDirection[1];
            cueAxis[2] = 0;
            // side vector of the cue: cross product with the camera's up axis
            cueSide[0] = (((cueAxis[1] ^ cameraTable[cameraType][2][2]) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[1] * cameraTable[cameraType][2][2] >> 16)
                    : (int) ((long) cueAxis[1] * cameraTable[cameraType][2][2] >> 16)) - (((cueAxis[2] ^ cameraTable[cameraType][2][1]) & 0x8000000) != 0
                    ? -(int) ((long) -cueAxis[2] * cameraTable[cameraType][2][1] >> 16) : (int) ((long) cueAxis[2] * cameraTable[cameraType][2][1] >> 16));
            cueSide[1] = (((cueAxis[2] ^ cameraTable[cameraType][2][0]) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[2] * cameraTable[cameraType][2][0] >> 16)
                    : (int) ((long) cueAxis[2] * cameraTable[cameraType][2][0] >> 16)) - (((cueAxis[0] ^ cameraTable[cameraType][2][2]) & 0x8000000) != 0
                    ? -(int) ((long) -cueAxis[0] * cameraTable[cameraType][2][2] >> 16) : (int) ((long) cueAxis[0] * cameraTable[cameraType][2][2] >> 16));
            cueSide[2] = (((cueAxis[0] ^ cameraTable[cameraType][2][1]) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[0] * cameraTable[cameraType][2][1] >> 16)
                    : (int) ((long) cueAxis[0] * cameraTable[cameraType][2][1] >> 16)) - (((cueAxis[1] ^ cameraTable[cameraType][2][0]) & 0x8000000) != 0
                    ? -(int) ((long) -cueAxis[1] * cameraTable[cameraType][2][0] >> 16) : (int) ((long) cueAxis[1] * cameraTable[cameraType][2][0] >> 16));
            // Distance of the tip behind the cue base: 12.0 + 12 × power + 1.25. For example, half
            // power gives 19.25 units.
            int dist = 786432 + cuePower * 12 + 81920;
            boolean visible = true;
            // During the shot stages the cue moves over three maxTime periods. The first eases it
            // back from twice the distance. The second puts the tip at the base. The third sets
            // the distance to 96.0 × cos(quarter turn × progress), from 96.0 down to 0. After that
            // it is hidden.
            if (state.stage == 4 || state.stage == 6) {
                if (state.stageTime < GameState.maxTime) {
                    int clamped = state.stageTime < 0 ? 0 : state.stageTime > GameState.maxTime ? GameState.maxTime : state.stageTime;
                    int ratio = (int) (((long) clamped << 16) / GameState.maxTime);
                    int angle = ((ratio ^ 0x800000) & 0x8000000) != 0 ? -(int) (-ratio * 8388608L >> 16)
                            : (int) (ratio * 8388608L >> 16);
                    int pull = 65536 - FixedPoint.sinLut(angle + 4194304);
                    if (angle > 4194304) {
                        pull <<= 1;
                    }
                    int ease = 65536 - pull;
                    dist += ((ease ^ dist) & 0x8000000) != 0 ? -(int) ((long) -ease * dist >> 16)
                            : (int) ((long) ease * dist >> 16);
                } else if (state.stageTime < GameState.maxTime << 1) {
                    dist -= dist;
                } else if (state.stageTime < GameState.maxTime * 3) {
                    int clamped = state.stageTime - (GameState.maxTime << 1) < 0 ? 0
                            : state.stageTime - (GameState.maxTime << 1) > GameState.maxTime ? GameState.maxTime : state.stageTime - (GameState.maxTime << 1);
                    int ratio = (int) (((long) clamped << 16) / GameState.maxTime);
                    int cos = FixedPoint.sinLut((((ratio ^ 0x400000) & 0x8000000) != 0 ? -(int) (-ratio * 4194304L >> 16) : (int) (ratio * 4194304L >> 16)) + 4194304);
                    dist += (((cos ^ 0x600000) & 0x8000000) != 0 ? -(int) (-cos * 6291456L >> 16)
                            : (int) (cos * 6291456L >> 16)) - dist;
                } else {
                    visible = false;
                }
            }
            if (visible) {
                // Stations along the cue: the tip at dist, then dist + 42.0, + 59.0 and + 60.0
                // units.
                cueEnds[0][0] = GameState.cueBase[0] + (((cueAxis[0] ^ dist) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[0] * dist >> 16)
                        : (int) ((long) cueAxis[0] * dist >> 16));
                cueEnds[0][1] = GameState.cueBase[1] + (((cueAxis[1] ^ dist) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[1] * dist >> 16)
                        : (int) ((long) cueAxis[1] * dist >> 16));
                cueEnds[0][2] = GameState.cueBase[2] + (((cueAxis[2] ^ dist) & 0x8000000) != 0 ? -(int) ((long) -cueAxis[2] * dist >> 16)
                        : (int) ((long) cueAxis[2] * dist >> 16));
                cueEnds[1][0] = GameState.cueBase[0] + (((cueAxis[0] ^ dist + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[0] * (dist + 3932160) >> 16) : (int) ((long) cueAxis[0] * (dist + 3932160) >> 16));
                cueEnds[1][1] = GameState.cueBase[1] + (((cueAxis[1] ^ dist + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[1] * (dist + 3932160) >> 16) : (int) ((long) cueAxis[1] * (dist + 3932160) >> 16));
                cueEnds[1][2] = GameState.cueBase[2] + (((cueAxis[2] ^ dist + 3932160) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[2] * (dist + 3932160) >> 16) : (int) ((long) cueAxis[2] * (dist + 3932160) >> 16));
                cuePoints[0][0] = cueEnds[0][0];
                cuePoints[0][1] = cueEnds[0][1];
                cuePoints[0][2] = cueEnds[0][2];
                cuePoints[3][0] = cueEnds[1][0];
                cuePoints[3][1] = cueEnds[1][1];
                cuePoints[3][2] = cueEnds[1][2];
                cuePoints[1][0] = GameState.cueBase[0] + (((cueAxis[0] ^ dist + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[0] * (dist + 2752512) >> 16) : (int) ((long) cueAxis[0] * (dist + 2752512) >> 16));
                cuePoints[1][1] = GameState.cueBase[1] + (((cueAxis[1] ^ dist + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[1] * (dist + 2752512) >> 16) : (int) ((long) cueAxis[1] * (dist + 2752512) >> 16));
                cuePoints[1][2] = GameState.cueBase[2] + (((cueAxis[2] ^ dist + 2752512) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[2] * (dist + 2752512) >> 16) : (int) ((long) cueAxis[2] * (dist + 2752512) >> 16));
                cuePoints[2][0] = GameState.cueBase[0] + (((cueAxis[0] ^ dist + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[0] * (dist + 3866624) >> 16) : (int) ((long) cueAxis[0] * (dist + 3866624) >> 16));
                cuePoints[2][1] = GameState.cueBase[1] + (((cueAxis[1] ^ dist + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[1] * (dist + 3866624) >> 16) : (int) ((long) cueAxis[1] * (dist + 3866624) >> 16));
                cuePoints[2][2] = GameState.cueBase[2] + (((cueAxis[2] ^ dist + 3866624) & 0x8000000) != 0
                        ? -(int) ((long) -cueAxis[2] * (dist + 3866624) >> 16) : (int) ((long) cueAxis[2] * (dist + 3866624) >> 16));
                // Each station is widened to two points by the side vector and its radius: 0.15,
                // 0.25, 0.3 and 0.4 units from the tip back.
                frontVerts[0][0] = cuePoints[0][0] + (((cueSide[0] ^ cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * cueRadii[0] >> 16)
                        : (int) ((long) cueSide[0] * cueRadii[0] >> 16));
                frontVerts[0][1] = cuePoints[0][1] + (((cueSide[1] ^ cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * cueRadii[0] >> 16)
                        : (int) ((long) cueSide[1] * cueRadii[0] >> 16));
                frontVerts[0][2] = cuePoints[0][2] + (((cueSide[2] ^ cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * cueRadii[0] >> 16)
                        : (int) ((long) cueSide[2] * cueRadii[0] >> 16));
                frontVerts[1][0] = cuePoints[0][0] + (((cueSide[0] ^ -cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * -cueRadii[0] >> 16)
                        : (int) ((long) cueSide[0] * -cueRadii[0] >> 16));
                frontVerts[1][1] = cuePoints[0][1] + (((cueSide[1] ^ -cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * -cueRadii[0] >> 16)
                        : (int) ((long) cueSide[1] * -cueRadii[0] >> 16));
                frontVerts[1][2] = cuePoints[0][2] + (((cueSide[2] ^ -cueRadii[0]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * -cueRadii[0] >> 16)
                        : (int) ((long) cueSide[2] * -cueRadii[0] >> 16));
                frontVerts[2][0] = cuePoints[1][0] + (((cueSide[0] ^ -cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * -cueRadii[1] >> 16)
                        : (int) ((long) cueSide[0] * -cueRadii[1] >> 16));
                frontVerts[2][1] = cuePoints[1][1] + (((cueSide[1] ^ -cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * -cueRadii[1] >> 16)
                        : (int) ((long) cueSide[1] * -cueRadii[1] >> 16));
                frontVerts[2][2] = cuePoints[1][2] + (((cueSide[2] ^ -cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * -cueRadii[1] >> 16)
                        : (int) ((long) cueSide[2] * -cueRadii[1] >> 16));
                frontVerts[3][0] = cuePoints[1][0] + (((cueSide[0] ^ cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * cueRadii[1] >> 16)
                        : (int) ((long) cueSide[0] * cueRadii[1] >> 16));
                frontVerts[3][1] = cuePoints[1][1] + (((cueSide[1] ^ cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * cueRadii[1] >> 16)
                        : (int) ((long) cueSide[1] * cueRadii[1] >> 16));
                frontVerts[3][2] = cuePoints[1][2] + (((cueSide[2] ^ cueRadii[1]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * cueRadii[1] >> 16)
                        : (int) ((long) cueSide[2] * cueRadii[1] >> 16));
                frontVerts[4][0] = cuePoints[2][0];
                frontVerts[4][1] = cuePoints[2][1];
                frontVerts[4][2] = cuePoints[2][2];
                backVerts[0][0] = cuePoints[3][0] + (((cueSide[0] ^ cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * cueRadii[3] >> 16)
                        : (int) ((long) cueSide[0] * cueRadii[3] >> 16));
                backVerts[0][1] = cuePoints[3][1] + (((cueSide[1] ^ cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * cueRadii[3] >> 16)
                        : (int) ((long) cueSide[1] * cueRadii[3] >> 16));
                backVerts[0][2] = cuePoints[3][2] + (((cueSide[2] ^ cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * cueRadii[3] >> 16)
                        : (int) ((long) cueSide[2] * cueRadii[3] >> 16));
                backVerts[1][0] = cuePoints[3][0] + (((cueSide[0] ^ -cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * -cueRadii[3] >> 16)
                        : (int) ((long) cueSide[0] * -cueRadii[3] >> 16));
                backVerts[1][1] = cuePoints[3][1] + (((cueSide[1] ^ -cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * -cueRadii[3] >> 16)
                        : (int) ((long) cueSide[1] * -cueRadii[3] >> 16));
                backVerts[1][2] = cuePoints[3][2] + (((cueSide[2] ^ -cueRadii[3]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * -cueRadii[3] >> 16)
                        : (int) ((long) cueSide[2] * -cueRadii[3] >> 16));
                backVerts[2][0] = cuePoints[2][0] + (((cueSide[0] ^ -cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * -cueRadii[2] >> 16)
                        : (int) ((long) cueSide[0] * -cueRadii[2] >> 16));
                backVerts[2][1] = cuePoints[2][1] + (((cueSide[1] ^ -cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * -cueRadii[2] >> 16)
                        : (int) ((long) cueSide[1] * -cueRadii[2] >> 16));
                backVerts[2][2] = cuePoints[2][2] + (((cueSide[2] ^ -cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * -cueRadii[2] >> 16)
                        : (int) ((long) cueSide[2] * -cueRadii[2] >> 16));
                backVerts[3][0] = cuePoints[2][0] + (((cueSide[0] ^ cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[0] * cueRadii[2] >> 16)
                        : (int) ((long) cueSide[0] * cueRadii[2] >> 16));
                backVerts[3][1] = cuePoints[2][1] + (((cueSide[1] ^ cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[1] * cueRadii[2] >> 16)
                        : (int) ((long) cueSide[1] * cueRadii[2] >> 16));
                backVerts[3][2] = cuePoints[2][2] + (((cueSide[2] ^ cueRadii[2]) & 0x8000000) != 0 ? -(int) ((long) -cueSide[2] * cueRadii[2] >> 16)
                        : (int) ((long) cueSide[2] * cueRadii[2] >> 16));
                // The back ribbon shares the front's last points, so the two parts join without a
                // gap.
                backVerts[4][0] = frontVerts[4][0];
                backVerts[4][1] = frontVerts[4][1];
                backVerts[4][2] = frontVerts[4][2];
                backVerts[5][0] = frontVerts[2][0];
                backVerts[5][1] = frontVerts[2][1];
                backVerts[5][2] = frontVerts[2][2];
                backVerts[6][0] = frontVerts[3][0];
                backVerts[6][1] = frontVerts[3][1];
                backVerts[6][2] = frontVerts[3][2];
                if (SpriteSheet.clipDirty) {
                    g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
                    SpriteSheet.clipDirty = false;
                }
                // While aiming, the predicted lines are drawn. Green runs from the cue ball to the
                // contact point, marked by a blue circle, then on to the bounce point, ending in a
                // white trail. A red line shows the object ball's path, with a white circle at its
                // turn.
                if (state.stage >= 1 && state.stage < 4) {
                    drawClippedLine(g, GameState.ballPos[0], aimPoint, 65280);
                    drawCircle(g, aimPoint[0], aimPoint[1], 81920, 81920, 255);
                    if (aimEnd[0] == bouncePoint[0] && aimEnd[1] == bouncePoint[1]) {
                        drawClippedLine(g, aimPoint, bouncePoint, 16777215);
                    } else {
                        drawClippedLine(g, aimPoint, bouncePoint, 65280);
                        drawCircle(g, bouncePoint[0], bouncePoint[1], 81920, 81920, 255);
                        drawClippedLine(g, bouncePoint, aimEnd, 16777215);
                    }
                    if (targetBall > 0) {
                        drawClippedLine(g, targetStart, targetPoint, 16711680);
                        if (targetEnd[0] != targetPoint[0] || targetEnd[1] != targetPoint[1]) {
                            drawCircle(g, targetPoint[0], targetPoint[1], 81920, 81920, 16777215);
                            drawClippedLine(g, targetPoint, targetEnd, 16711680);
                        }
                    }
                }
                // As 037's sequence: fillFaces draws near-clipped line strips, strokeFaces fills
                // clipped triangles; the draw order decides which show on top.
                Colors.setColor(g, 10326230);
                Geometry.fillFaces(g, frontVerts, frontFaces);
                Colors.setColor(g, 16128);
                Geometry.fillFaces(g, backVerts, backFaces);
                Colors.setColor(g, 14939352);
                Geometry.strokeFaces(g, frontVerts, frontOutline);
                Colors.setColor(g, 3092271);
                Geometry.fillFaces(g, frontVerts, frontShade);
                Colors.setColor(g, 0);
                Geometry.strokeFaces(g, backVerts, backOutline);
            }
        }
        // The soft-key bar sits at the bottom of the screen.
        int barY = screenHeight - GameMainScreen.menuBarImage.getHeight2(0);
        GameMainScreen.menuBarImage.drawFrame(g, 0, 0, barY);
        if (dialogOpen) {
            softKeyFade = 0;
            SceneCanvas.drawCaption(g, 1, rightSoftKey, barY, 0, rightSoftKeyStyle);
        } else {
            // Animated soft keys fade in with the slide, and the fade ends once the stage time
            // passes 3.0.
            softKeyFade = 65536 - transition;
            if (state.stageTime > 196608 && (softKeyFade = state.stageTime - 196608 < 0 ? 0 : state.stageTime - 196608 > 65536 ? 65536 : state.stageTime - 196608) == 65536) {
                leftSoftKeyAnimated = false;
                rightSoftKeyAnimated = false;
            }
            if (leftSoftKey != null) {
                SceneCanvas.drawCaption(g, 0, leftSoftKey, barY, leftSoftKeyAnimated ? softKeyFade : 65536, leftSoftKeyStyle);
            }
            if (rightSoftKey != null) {
                SceneCanvas.drawCaption(g, 1, rightSoftKey, barY, rightSoftKeyAnimated ? softKeyFade : 65536, rightSoftKeyStyle);
            }
        }
        if (GameState.mode != 1 && browseLabel != null) {
            // The centre label (the state's browseLabel; states without one have none) and its two
            // soft-key labels sit vertically centred in the soft-key bar; they are hidden in mode 1.
            int itemY = screenHeight - GameMainScreen.menuBarImage.getHeight2(0) + (GameMainScreen.menuBarImage.getHeight2(0) - SceneCanvas.measureFont.getHeight()) / 2;
            int labelX = screenWidth - SceneCanvas.titleFont.stringWidth(browseLabel) >> 1;
            short labelHeight = SceneCanvas.titleFont.getHeight();
            labelRect.width = SceneCanvas.titleFont.stringWidth(browseLabel);
            labelRect.height = labelHeight;
            labelRect.x = (short) labelX;
            labelRect.y = (short) itemY;
            int labelRight = labelX + labelRect.width;
            SceneCanvas.titleFont.drawString(g, browseLabel, labelRect.x, labelRect.y, labelRect);
            int leftFade = leftSoftKeyAnimated ? softKeyFade : 65536;
            // The left side label is drawn clipped to its width times the fade, so it grows from
            // the centre label outward.
            labelRect.width = (short) (leftFade * softKeyWidths[0] < 0 ? -(-(leftFade * softKeyWidths[0]) >> 16) : leftFade * softKeyWidths[0] >> 16);
            labelRect.height = labelHeight;
            labelRect.x = (short) (labelX - labelRect.width - scaleXCoord(2));
            labelRect.y = (short) itemY;
            SceneCanvas.titleFont.drawString(g, softKeyLabels[0], labelRect.x, labelRect.y, labelRect);
            int rightFade = rightSoftKeyAnimated ? softKeyFade : 65536;
            labelRect.width = (short) softKeyWidths[1];
            labelRect.height = labelHeight;
            labelRect.x = (short) (labelRight + scaleXCoord(2));
            labelRect.y = (short) itemY;
            // The right side label slides from behind the centre label by the part not yet faded
            // in.
            SceneCanvas.titleFont.drawString(g, softKeyLabels[1],
                    labelRect.x
                    - ((65536 - rightFade) * labelRect.width < 0 ? -(-((65536 - rightFade) * labelRect.width) >> 16) : (65536 - rightFade) * labelRect.width >> 16),
                    labelRect.y, labelRect);
        }
        int yBase = screenHeight / 8;
        short lineH = titleFont.getHeight();
        // The footer line sits one eighth of the screen above the bottom, less a line.
        this.footerY = screenHeight - yBase - lineH;
        switch (state.stage) {
            case 0: {
                // Stage 0 shows a heading unless the AI is thinking, the current player's portrait
                // and name, and a ball-in-hand note. The footer prompt appears only when idle;
                // during a slide in it waits until thinkCnt passes 8192.
                if (!GameState.thinking) {
                    drawCenteredText(g, titleFont, "\u4f60\u51fb\u7403", yBase);
                }
                int portrait = 0;
                if (GameState.playerMode == 1) {
                    portrait = GameState.currentPlayer == 0 ? 0 : 1;
                }
                int tx = screenWidth - TournamentScreen.portraitCache.getWidth2(0) >> 1;
                int ty = yBase + lineH * 3;
                TournamentScreen.portraitCache.drawFrame(g, portrait, tx, ty);
                if (GameState.playerMode == 1) {
                    drawCenteredText(g, SceneCanvas.measureFont, TournamentScreen.teamNames[portrait == 1 ? GameState.opponentIdx : 0], ty + TournamentScreen.portraitCache.getHeight2(0) + 4);
                } else {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u73a9\u5bb6" + (GameState.currentPlayer + 1),
                            ty + TournamentScreen.portraitCache.getHeight2(0) + 4);
                }
                if (GameState.placing) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u653e\u7f6e\u4e3b\u7403", yBase + (lineH << 3));
                } else if (GameState.inHand) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u624b\u4e2d\u7403", yBase + (lineH << 3));
                }
                if (thinkCnt <= 8192 && difficulty != 0 && difficulty != 2) {
                    break;
                }
                if (GameState.thinking) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u601d\u8003\u4e2d...", this.footerY);
                    break;
                }
                if (difficulty == 0) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            case 1:
                drawAimHud(g);
                break;
            case 2:
                drawPowerHud(g);
                break;
            case 3:
                drawPowerHud(g);
                drawSpinHud(g);
                break;
            case 5: {
                // The shot result lists the event lines below the foul lines when there are fouls.
                // Lines appear as stage time passes 0.5, 1.0 and 1.5. Talent and trick games show
                // the shots left.
                int firstLine = 2;
                if (Match.matchType == 4) {
                    if (difficulty == 0) {
                        drawCenteredText(g, SceneCanvas.measureFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                    }
                } else if (GameState.matchType == 0) {
                    if (GameState.infoFlags != 0) {
                        drawStatusLines(g, yBase, lineH, 2);
                        firstLine = 5;
                    }
                    String name;
                    if (GameState.playerMode == 0) {
                        int currentPlayer = GameState.playerIndex();
                        name = "\u73a9\u5bb6" + (currentPlayer + 1);
                    } else {
                        name = GameState.currentPlayer == 0 ? TournamentScreen.teamNames[GameState.opponentIdx] : TournamentScreen.teamNames[0];
                    }
                    String who = name;
                    String line1 = "";
                    String line2 = "";
                    String line3 = "";
                    // GameState.lastEvent picks the lines: negative values for fouls, ends and
                    // bonuses, 0 for the count of balls potted, 2 for a single pot.
                    switch (GameState.lastEvent) {
                        case -6:
                            if (GameState.scores[GameState.currentPlayer] > 0) {
                                line1 = "\u5931\u53bb\u6d3b\u529b";
                                break;
                            }
                            line1 = "\u73a9\u5bb6" + (GameState.currentPlayer + 1);
                            line2 = "\u88ab\u6d88\u9664";
                            break;
                        case -5:
                        case -4:
                            line1 = "\u6e38\u620f\u7ed3\u675f|";
                            break;
                        case -3:
                            line1 = "\u672c\u8f6e\u7ed3\u675f";
                            break;
                        case -2:
                            line1 = who + " " + "\u83b7\u5f97";
                            line2 = "\u8fde\u51fb";
                            break;
                        case -1:
                            line1 = who + " " + "\u83b7\u5f97";
                            line2 = "\u624b\u4e2d\u7403";
                            break;
                        case 0:
                            if (GameState.pocketed == 0) {
                                line1 = "\u6ca1\u6709";
                                line2 = "\u51fb\u5165";
                            } else if (GameState.pocketed == 1) {
                                line1 = "1 \u7403";
                                line2 = "\u51fb\u5165";
                            } else {
                                line1 = GameState.pocketed + " " + "\u7403";
                                line2 = "\u51fb\u5165";
                            }
                            line3 = "\u672c\u8f6e\u7ed3\u675f";
                            break;
                        case 2:
                            line1 = "\u7403";
                            line2 = "\u51fb\u5165";
                            line3 = "\u672c\u8f6e\u7ed3\u675f";
                            break;
                        default:
                            break;
                    }
                    if (difficulty == 2 || state.stageTime > 32768) {
                        drawCenteredText(g, titleFont, line1, yBase + lineH * (firstLine + 1));
                    }
                    if (difficulty == 2 || state.stageTime > 65536) {
                        drawCenteredText(g, titleFont, line2, yBase + lineH * (firstLine + 2));
                    }
                    if (difficulty == 2 || state.stageTime > 98304) {
                        drawCenteredText(g, titleFont, line3, yBase + lineH * (firstLine + 4));
                    }
                    if (difficulty == 0 && state.stageTime > 81920) {
                        if (GameState.matchType == 0 && GameState.thinking && !GameState.finished && !GameState.quitting && Match.matchType != 4) {
                            drawCenteredText(g, SceneCanvas.measureFont, "\u601d\u8003\u4e2d...", this.footerY);
                        } else {
                            drawCenteredText(g, SceneCanvas.measureFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                        }
                    }
                }
                if (GameState.matchType != 3 && (GameState.matchType != 4 || GameState.finished)) {
                    break;
                }
                if (state.stageTime > 32768) {
                    if (GameState.talent == 0) {
                        drawCenteredText(g, titleFont, "\u4f60\u8bd5\u4e0b", yBase + (lineH << 1));
                        drawCenteredText(g, SceneCanvas.measureFont, "\u4f60\u6709", yBase + (lineH << 2));
                        drawCenteredText(g, SceneCanvas.measureFont, "" + GameState.remaining, yBase + lineH * 5);
                        drawCenteredText(g, SceneCanvas.measureFont, "\u6746\u5269\u4f59", yBase + lineH * 6);
                    } else {
                        drawCenteredText(g, titleFont, "\u4e0d\u8d70\u8fd0", yBase + (lineH << 1));
                        drawCenteredText(g, SceneCanvas.measureFont, "\u4f60\u6709", yBase + (lineH << 2));
                        drawCenteredText(g, SceneCanvas.measureFont, "" + GameState.remaining, yBase + lineH * 5);
                        drawCenteredText(g, SceneCanvas.measureFont, "\u6746\u5269\u4f59", yBase + lineH * 6);
                        if (!GameState.hitBall) {
                            drawCenteredText(g, SceneCanvas.measureFont, "\u6b63\u786e\u51fb\u5165", yBase + lineH * 7);
                            drawCenteredText(g, SceneCanvas.measureFont, "\u7403!", yBase + (lineH << 3));
                        } else if (!GameState.hitCue) {
                            drawCenteredText(g, SceneCanvas.measureFont, "\u6b63\u786e\u51fb\u6746", yBase + lineH * 7);
                            drawCenteredText(g, SceneCanvas.measureFont, "\u7403!", yBase + (lineH << 3));
                        }
                    }
                }
                if (state.stageTime > 65536) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            case 8: {
                // Stage 8 shows sliding arrows for the ways the view can move, blinking yellow.
                // arrowMode 0 has down only, 1 all four, 2 up, left and right.
                int color = blinkOn ? 16776960 : 12566272;
                if (arrowMode == 0 || arrowMode == 1) {
                    int fade = lerpFixed(transition, screenHeight, (screenHeight - GameMainScreen.menuBarImage.getHeight2(0)) - padding);
                    drawTriangle(g, screenWidth / 2 - padding / 2, fade, screenWidth / 2 + padding / 2, fade, screenWidth / 2, fade + padding, color);
                }
                if (arrowMode == 1 || arrowMode == 2) {
                    int fade = lerpFixed(transition, -padding, 0);
                    drawTriangle(g, screenWidth / 2 - padding / 2, fade + padding, screenWidth / 2 + padding / 2, fade + padding, screenWidth / 2, fade,
                            color);
                }
                if (arrowMode != 1 && arrowMode != 2) {
                    break;
                }
                int fade = lerpFixed(transition, -padding, 0);
                int fadea = lerpFixed(transition, screenWidth + padding, screenWidth);
                drawTriangle(g, fade + padding, screenHeight / 2 - padding / 2, fade + padding, screenHeight / 2 + padding / 2, fade, screenHeight / 2, color);
                drawTriangle(g, fadea - padding, screenHeight / 2 - padding / 2, fadea - padding, screenHeight / 2 + padding / 2, fadea, screenHeight / 2, color);
                break;
            }
            case 9:
                // Picking a ball (9) circles it at radius 2.5; placing it (10) at 1.875.
                drawCircle(g, GameState.ballPos[focusBall][0], GameState.ballPos[focusBall][1], 81920, 163840, 65280);
                break;
            case 10:
                drawCircle(g, GameState.ballPos[focusBall][0], GameState.ballPos[focusBall][1], 81920, 122880, 65280);
                break;
            case 11:
                // The option banner shows after stage time 0.5, and the prompt after 1.0.
                if (difficulty != 2 && state.stageTime <= 32768) {
                    break;
                }
                banner.paint(g);
                if (state.stageTime > 65536) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            case 12: {
                // The frame summary shows the winner, the foul lines, and the score with the frame
                // number between the portraits. Option 3 uses the state's own scores and frame;
                // others use pairScore and roundNumber. Time challenges show the seconds left or
                // time up, and tricks and talent games won or lost.
                if (GameState.matchType == 0) {
                    if (gameMode != 4) {
                        boolean twoPlayers = GameState.playerMode == 0;
                        String result;
                        switch (GameState.outcome) {
                            case 0:
                                result = twoPlayers ? "\u73a9\u5bb61\u80dc\u5229" : "\u4f601\u80dc\u5229";
                                break;
                            case 1:
                                result = twoPlayers ? "\u73a9\u5bb62\u80dc\u5229" : "\u4f601\u5931\u8d25";
                                break;
                            case 4:
                                result = twoPlayers ? "\u73a9\u5bb61" : "\u4f60";
                                break;
                            case 5:
                                result = twoPlayers ? "\u73a9\u5bb62" : TournamentScreen.teamNames[GameState.opponentIdx];
                                break;
                            default:
                                result = "\u9519\u8bef!";
                                break;
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, result, yBase + lineH);
                        }
                    } else if (difficulty == 2 || state.stageTime > 32768) {
                        int winner = GameState.winnerIndex();
                        drawCenteredText(g, titleFont, "\u73a9\u5bb6" + (winner + 1),
                                yBase + lineH);
                        drawCenteredText(g, titleFont, "\u80dc\u5229", yBase + (lineH << 1));
                    }
                    if (GameState.infoFlags != 0) {
                        drawStatusLines(g, yBase, lineH, 6);
                    }
                }
                if (GameState.matchType == 0 && gameMode != 4 && (difficulty == 2 || state.stageTime > 32768)) {
                    int round = gameMode == 3 ? GameState.frameNumber : roundNumber;
                    int leftScore = gameMode == 3 ? GameState.scores[0] : pairScore[0];
                    int rightScore = gameMode == 3 ? GameState.scores[1] : pairScore[1];
                    drawCenteredText(g, titleFont,
                            "" + leftScore + " (" + round + ") " + rightScore, yBase + lineH * 3);
                    int halfWidth = TournamentScreen.portraitCache.getWidth2(0) >> 1;
                    int halfHeight = TournamentScreen.portraitCache.getHeight2(0) >> 1;
                    int column = screenWidth >> 3;
                    TournamentScreen.portraitCache.drawFrame(g, 0, column - halfWidth, yBase + (lineH << 2) - halfHeight);
                    TournamentScreen.portraitCache.drawFrame(g, GameState.playerMode == 1 ? 1 : 0, column * 7 - halfWidth, yBase + (lineH << 2) - halfHeight);
                }
                if (GameState.matchType == 2) {
                    if (difficulty == 2 || state.stageTime > 16384) {
                        drawCenteredText(g, titleFont, "\u65f6\u95f4\u6311\u6218", yBase + lineH);
                    }
                    if (difficulty == 2 || state.stageTime > 32768) {
                        if (GameState.activeMask == 1) {
                            drawCenteredText(g, titleFont, "\u4f601\u80dc\u5229", yBase + lineH * 3);
                            if (difficulty == 2 || state.stageTime > 65536) {
                                drawCenteredText(g, SceneCanvas.measureFont,
                                        "" + GameState.timeLeft / 1000 + "\u79d2\u5269\u4f59", yBase + lineH * 5);
                            }
                        } else {
                            drawCenteredText(g, titleFont, "\u65f6\u95f4\u5230", yBase + (lineH << 2));
                        }
                    }
                }
                if (GameState.matchType == 3) {
                    if (GameState.talent == 2) {
                        if (difficulty == 2 || state.stageTime > 16384) {
                            drawCenteredText(g, titleFont, "\u505a\u7684\u597d", yBase + (lineH << 1));
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, "\u8868\u6f14\u7ed3\u675f", yBase + (lineH << 2));
                        }
                    } else {
                        if (difficulty == 2 || state.stageTime > 16384) {
                            drawCenteredText(g, titleFont, "\u4e0d\u8d70\u8fd0", yBase + (lineH << 1));
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, "", yBase + (lineH << 2));
                        }
                    }
                }
                if (GameState.matchType == 4) {
                    if (GameState.talent == 2) {
                        if (difficulty == 2 || state.stageTime > 16384) {
                            drawCenteredText(g, titleFont, "$game.matchsummary.talent.won.line0$", yBase + (lineH << 1));
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, "$game.matchsummary.talent.won.line1$", yBase + (lineH << 2));
                        }
                    } else {
                        if (difficulty == 2 || state.stageTime > 16384) {
                            drawCenteredText(g, titleFont, "$game.matchsummary.talent.lost.line0$", yBase + (lineH << 1));
                        }
                        if (difficulty == 2 || state.stageTime > 32768) {
                            drawCenteredText(g, titleFont, "$game.matchsummary.talent.lost.line1$", yBase + (lineH << 2));
                        }
                    }
                }
                if (showResultText && (difficulty == 2 || state.stageTime > 65536 && resultText.length() > 0)) {
                    drawCenteredText(g, SceneCanvas.measureFont, resultText, yBase + (lineH << 3));
                }
                if (state.stageTime > 65536) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            case 13: {
                // The selection pulse runs 0..1.0 in a loop; the circle grows from 1.25 to 2.5
                // units.
                if ((pulseTime += Cache.gravity) > 65536) {
                    pulseTime = 0;
                }
                int pulse = (int) (((long) pulseTime << 16) / 65536L);
                int radius = 81920 + (((0x14000 ^ pulse) & 0x8000000) != 0 ? -(int) (-81920L * pulse >> 16)
                        : (int) (81920L * pulse >> 16));
                if (GameState.selBall != -1) {
                    drawCircle(g, GameState.ballPos[GameState.selBall][0], GameState.ballPos[GameState.selBall][1], 81920, radius, 65280);
                }
                break;
            }
            case 14: {
                if ((pulseTime += Cache.gravity) > 65536) {
                    pulseTime = 0;
                }
                int pulse = (int) (((long) pulseTime << 16) / 65536L);
                // The pocket gets two pulsing circles, the inner one growing from 0.
                int outerRadius = 81920 + (((0x14000 ^ pulse) & 0x8000000) != 0 ? -(int) (-81920L * pulse >> 16)
                        : (int) (81920L * pulse >> 16));
                int innerRadius = ((0x14000 ^ pulse) & 0x8000000) != 0 ? -(int) (-81920L * pulse >> 16)
                        : (int) (81920L * pulse >> 16);
                if (GameState.selPocket != -1) {
                    drawCircle(g, Court.pockets[GameState.selPocket][0], Court.pockets[GameState.selPocket][1], 81920, outerRadius, 65280);
                    drawCircle(g, Court.pockets[GameState.selPocket][0], Court.pockets[GameState.selPocket][1], 81920, innerRadius, 65280);
                }
                break;
            }
            case 15:
                if (hasLine()) {
                    paintMessages(g);
                }
                // A speech line shows for 5.0 units of stage time, then the line is cleared and
                // nextScreen shown.
                if (state.stageTime > 327680) {
                    clearLine();
                    showScreen(nextScreen);
                }
                break;
            case 16: {
                int row = 1;
                // The stats page lists columns 0, 1, 4 and 5 of the match row, one more each sixth
                // of stage time. Column 1 is shown as a percentage of column 0; for example, 12 of
                // 30 gives 40%.
                for (int stat = 0; stat < 6; stat++) {
                    if (stat != 2 && stat != 3) {
                        int value = scoreTable[1][stat];
                        boolean percent = false;
                        if (stat == 1) {
                            value = value > 0 ? value * 100 / scoreTable[1][0] : 0;
                            percent = true;
                        }
                        if (state.stageTime > stat * 10922) {
                            drawCenteredText(g, titleFont, getStatName(stat), yBase + lineH * row++);
                            drawCenteredText(g, titleFont,
                                    "" + value + (percent ? "%" : ""),
                                    yBase + lineH * row++);
                        }
                    }
                }
                if (state.stageTime > 65536) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            case 17: {
                drawCenteredText(g, titleFont, "\u9009\u62e9\u73a9\u5bb6\u6570", yBase + lineH * 3);
                drawCenteredText(g, titleFont, "" + GameState.playerCount, yBase + (lineH << 2));
                short countWidth = titleFont.stringWidth("" + GameState.playerCount);
                int arrowSize = scaleXCoord(8);
                int leftX = screenWidth / 2 - countWidth;
                int rightX = screenWidth / 2 + countWidth;
                // Arrows beside the player count: up on the left, down on the right.
                int upY = yBase + (lineH << 2) + arrowSize + lineH / 4;
                drawTriangle(g, leftX - arrowSize / 2, upY, leftX + arrowSize / 2, upY, leftX, upY - arrowSize, 16776960);
                int downY = yBase + (lineH << 2) + lineH / 4;
                drawTriangle(g, rightX - arrowSize / 2, downY, rightX + arrowSize / 2, downY, rightX, downY + arrowSize, 16776960);
                break;
            }
            case 18: {
                int row = 1;
                // The scores of players still in (score above 0) appear one per sixth of stage
                // time.
                for (int player = 0; player < GameState.playerCount; player++) {
                    if (state.stageTime > player * 10922 && GameState.scores[player] > 0) {
                        drawCenteredText(g, titleFont,
                                "\u73a9\u5bb6" + (player + 1) + ": " + GameState.scores[player], yBase + lineH * row++);
                    }
                }
                if (state.stageTime > 98304) {
                    drawCenteredText(g, SceneCanvas.measureFont, "\u6309\u786e\u8ba4\u952e\u6216\uff15\u952e", this.footerY);
                }
                break;
            }
            default:
                break;
        }
        if (headline != null) {
            short h = titleFont.getHeight();
            int progress = transition;
            if (state.stage >= 1 && state.stage <= 3) {
                // While aiming, the headline slides up once stage time passes 3.0.
                int fade = state.stageTime > 196608 ? 65536 - (state.stageTime - 196608) : 65536;
                int clamped = fade < 0 ? 0 : fade > 65536 ? 65536 : fade;
                progress = clamped < transition ? clamped : transition;
            }
            // The headline slides from one line above the screen to one line down.
            headlineY = lerpFixed(progress, -h, h);
            drawCenteredText(g, titleFont, headline, headlineY);
        }
        if (GameState.matchType == 0 || GameState.matchType == 2) {
            // The next-ball panel shows in the aiming and placing stages unless the last stage was
            // the result.
            if ((state.stage < 5 || state.stage == 10) && lastStage != 5) {
                int active = state.activeBallMask();
                // The target is lost when the ball being aimed at is no longer on the table; the
                // panel then blinks a "!".
                boolean targetLost = state.stage >= 1 && state.stage <= 3 && targetBall != -1 && (active & 1 << targetBall) == 0;
                int wouldHitBall = FixedPoint.getNextSetBit(active, -1);
                if (!targetLost) {
                    lastTarget = targetBall;
                }
                if (GameState.matchType == 0 && gameMode != 3 && gameMode != 4) {
                    // The panel's balls use the frame at 4/7 of the sprite sheet. In option 2 two
                    // balls are shown, so the width allows 2.2 sprites.
                    int wouldFrame = (ballSprites[0].count << 2) / 7;
                    short nextWidth = SceneCanvas.titleFont.stringWidth("\u4e0b\u4e00\u4e2a:");
                    nextPanelWidth = gameMode == 2 ? nextWidth + ballSprites[0].getWidth2(wouldFrame) * 22 / 10 : nextWidth + ballSprites[0].getWidth2(wouldFrame);
                    String wouldHitString = "";
                    if (GameState.inHand) {
                        wouldHitString = "\u624b\u4e2d\u7403";
                    } else if (wouldHitBall != -1) {
                        if (gameMode != 0 && gameMode != 1) {
                            if (gameMode == 2) {
                                wouldHitString = wouldHitBall + " " + "\u7403";
                            } else {
                                wouldHitString = "\u5f00\u59cb";
                            }
                        } else if (!GameState.firstShot) {
                            if (gameMode == 0) {
                                String colorName;
                                switch (GameState.ballColor(wouldHitBall, gameMode)) {
                                    case 0:
                                        colorName = "\u767d\u7403";
                                        break;
                                    case 1:
                                        colorName = "\u9ec4\u7403";
                                        break;
                                    case 2:
                                        colorName = "\u84dd\u7403";
                                        break;
                                    case 3:
                                        colorName = "\u7ea2\u7403";
                                        break;
                                    case 4:
                                        colorName = "\u7d2b\u7403";
                                        break;
                                    case 5:
                                        colorName = "\u6a59\u7403";
                                        break;
                                    case 6:
                                        colorName = "\u7eff\u7403";
                                        break;
                                    case 7:
                                        colorName = "\u8910\u7403";
                                        break;
                                    case 8:
                                        colorName = "\u9ed1\u7403";
                                        break;
                                    default:
                                        colorName = "\u9519\u8bef";
                                        break;
                                }
                                wouldHitString = colorName;
                            } else if (GameState.isSpecial(wouldHitBall)) {
                                wouldHitString = "\u82b1\u7403";
                            } else {
                                wouldHitString = "\u8272\u7403";
                            }
                        } else {
                            wouldHitString = "\u5f00\u59cb";
                        }
                    }
                    short labelWidth;
                    if ((labelWidth = SceneCanvas.titleFont.stringWidth(wouldHitString)) > nextPanelWidth) {
                        nextPanelWidth = labelWidth;
                    }
                    if (difficulty == 0) {
                        // slide the panel in after a short delay, out when the target changes
                        if (wouldHitBall != nextPanelBall || targetLost) {
                            nextPanelTimer = 0;
                            nextPanelBall = wouldHitBall;
                        }
                        // The panel slides in at 2 × width per unit of time once 2.0 units have
                        // passed with the same ball, and back out right after a change.
                        if ((nextPanelTimer += Cache.gravity) > 131072 && nextPanelSlide < nextPanelWidth << 16) {
                            nextPanelSlide += nextPanelWidth * Cache.gravity << 1;
                        }
                        if (nextPanelTimer < 131072 && nextPanelSlide > 0) {
                            nextPanelSlide -= nextPanelWidth * Cache.gravity << 1;
                        }
                        nextPanelSlide = nextPanelSlide < 0 ? 0 : nextPanelSlide > nextPanelWidth << 16 ? nextPanelWidth << 16 : nextPanelSlide;
                    }
                    int slide = nextPanelSlide < 0 ? -(-nextPanelSlide >> 16) : nextPanelSlide >> 16;
                    int wouldHitBall2 = -1;
                    if (gameMode == 2) {
                        wouldHitBall2 = FixedPoint.getNextSetBit(GameState.activeMask, wouldHitBall);
                    }
                    short inc = titleFont.getHeight();
                    int x = screenWidth - ballSprites[0].getWidth2(wouldFrame);
                    if (wouldHitBall2 != -1) {
                        x = screenWidth - ballSprites[0].getWidth2(wouldFrame) * 22 / 10;
                    }
                    int x2 = screenWidth - ballSprites[0].getWidth2(wouldFrame);
                    if (wouldHitBall != -1) {
                        int color = GameState.ballColor(wouldHitBall, gameMode);
                        ballSprites[color].drawFrame(g, wouldFrame, slide + x, 0);
                        if (GameState.isSpecial(wouldHitBall)) {
                            ballHighlights[wouldFrame].drawFrame(g, 0, slide + x, 0);
                        }
                        if (wouldHitBall2 != -1) {
                            int color2 = GameState.ballColor(wouldHitBall2, gameMode);
                            ballSprites[color2].drawFrame(g, wouldFrame, slide + x2, 0);
                            if (GameState.isSpecial(wouldHitBall2)) {
                                ballHighlights[wouldFrame].drawFrame(g, 0, slide + x2, 0);
                            }
                        }
                    }
                    SceneCanvas.titleFont.drawString(g, "\u4e0b\u4e00\u4e2a:", slide + x - nextWidth, 0, fullScreenRect);
                    short hitWidth = SceneCanvas.titleFont.stringWidth(wouldHitString);
                    SceneCanvas.titleFont.drawString(g, wouldHitString, slide + screenWidth - hitWidth, inc, fullScreenRect);
                    if (blinkOn) {
                        if (wouldHitBall == -1) {
                            short markWidth = SceneCanvas.titleFont.stringWidth("?");
                            SceneCanvas.titleFont.drawString(g, "?", slide + x + (ballSprites[0].getWidth2(wouldFrame) >> 1) - (markWidth >> 1), 0, fullScreenRect);
                        } else if (targetLost) {
                            short markWidth = titleFont.stringWidth("!");
                            titleFont.drawString(g, "!", slide + x + (ballSprites[0].getWidth2(wouldFrame) >> 1) - (markWidth >> 1), 0, fullScreenRect);
                        }
                    }
                }
            }
        }
        if (GameState.matchType == 2 && state.stage < 11) {
            // The time challenge's clock as m:ss. For example, 125000 ms gives "2:05".
            int seconds = GameState.timeLeft / 1000 % 60;
            int minutes = GameState.timeLeft / 60000;
            String msg = "" + minutes + ":" + Cache.padLeft(seconds, 2, '0');
            titleFont.drawString(g, msg, clockIcon.getWidth2(0), 0, fullScreenRect);
        }
        // The banner shows only when banners are enabled, no menu is open, no slide runs and stage
        // time is below 5.0.
        if (Menu.bannerEnabled && canShowBanner() && difficulty == 0 && state.stageTime < 327680 && banner != null) {
            banner.paint(g);
        }
    }
   private static int lastMode = -1;
   private static int leftPressCount = 0;
   private static int rightPressCount = 0;
   private static boolean scrolling;
   private static int leftAction;
   private static int foulCount;
   private static SpriteSheet speakerSprites;

   /**
    * Centres str horizontally at y, clipped to the viewport.
    */
   private static void drawCenteredText(Graphics g, TextRenderer font, String str, int y) {
      short w = font.measureWidth(str);
      font.drawText(g, str, screenWidth - w >> 1, y, viewport);
   }

   /**
    * Chooses the soft-key labels for a state, and the action of each. leftAction records the left
    * key's action, foulCount which of the four right-key labels was chosen. A changed label raises
    * canShoot or canPlace. -1 is used while a menu is open and shows only the right key.
    */
   private static void setButtonLabels(int mode) {
      String leftLabel = null;
      String rightLabel = null;
      switch(mode) {
      case -1:
         rightLabel = "关闭";
         foulCount = 1;
         break;
      case 0:
      case 7:
      case 11:
      case 16:
      default:
         break;
      case 1:
      case 2:
      case 3:
         leftLabel = "浏览";
         leftAction = 5;
         if(Match.matchType <= 1 && !Match.customSetup) {
            rightLabel = "菜单";
            foulCount = 4;
         } else {
            rightLabel = "返回";
            foulCount = 2;
         }
         break;
      case 4:
         rightLabel = "菜单";
         foulCount = 4;
         break;
      case 5:
         leftLabel = "确定";
         leftAction = 0;
         if(GameMainScreen.gameMode != 4) {
            rightLabel = "回放";
            foulCount = 3;
         }
         break;
      case 6:
         if(Match.matchType != 3 && Match.matchType != 4 || Match.matchStage != 0) {
            leftLabel = "跳过";
            leftAction = 6;
         }

         rightLabel = "菜单";
         foulCount = 4;
         break;
      case 8:
         leftLabel = "击杆";
         leftAction = 0;
         rightLabel = "菜单";
         foulCount = 4;
         break;
      case 9:
      case 10:
         leftLabel = "浏览";
         leftAction = 5;
         rightLabel = "菜单";
         foulCount = 4;
         break;
      case 12:
         leftLabel = "确定";
         leftAction = 0;
         rightLabel = "回放";
         foulCount = 3;
         break;
      case 13:
      case 14:
         leftLabel = "选择";
         leftAction = 0;
         rightLabel = "返回";
         foulCount = 2;
         break;
      case 15:
         leftLabel = "跳过";
         leftAction = 6;
         break;
      }

      if(leftLabel != null && !leftLabel.equals(fontName)) {
         canShoot = true;
      }

      if(rightLabel != null && !rightLabel.equals(rightLabelShown)) {
         canPlace = true;
      }

      // fontName and rightLabelShown remember the labels just set, for the change test next time.
      fontName = leftSoftKey = leftLabel;
      rightLabelShown = rightSoftKey = rightLabel;
   }

   /**
    * Paints the scene, adds the replay sprite in phase 6 while active and not in a replay, then
    * draws any open menu on top.
    */
   public final void paint(Graphics g) {
      if(state.phase == 6 && !Match.replaying) {
         this.paintScene(g);
         if(active) {
            clipPlayer.drawFrame(g, 0, scaleXCoord(4), scaleXCoord(4));
         }
      } else {
         this.paintScene(g);
      }

      if(dialogOpen) {
         GameMainScreen.instance.paintDialogFrame(g, currentMenu);
         currentMenu.paintItems(g);
      }

   }

   /**
    * Snaps a to the nearest multiple of 1/b. It multiplies by b, adds or subtracts one half, drops
    * the fraction and divides by b. For example, 0.5 with b = 3 gives 1.5 + 0.5 = 2, then 2/3
    * (43690). A product below one half rounds down, so it can give 0.
    */
   private static int fixedDivide(int a, int b) {
      int t;
      if((t = a * b) < 32768) {
         t -= 32768;
      } else {
         t += 32768;
      }

      int t2;
      if(t < 0) {
         t2 = -(-t & -65536);
      } else {
         t2 = t & -65536;
      }

      return t2 / b;
   }

   /**
    * Handles a key press. -10 is ignored, and nothing happens while Cache is locked. With a menu
    * open, the right soft key (-7) closes it and any other key drives the menu. Otherwise the
    * phase decides: -6 is the left soft key, -7 the right one. Then the browse camera keys of
    * state 8 and the step changes of states 1-3 run.
    */
   public final void keyPressed(int keyCode) {
      if(keyCode != -10) {
         try {
            if(Cache.locked) {
               return;
            }

            super.keyPressed(keyCode);
            if(dialogOpen) {
               if(keyCode == -7) {
                  dialogOpen = false;
                  setButtonLabels(state.phase);
                  return;
               }

               currentMenu.handleKeyInput(keyState, -1);
               keyState = 0;
               return;
            }

            switch(state.phase) {
            case 1:
               // Pressing left and right more than three times each, with no up or down between,
               // switches the control hints on.
               if((keyState & 2) != 0) {
                  ++leftPressCount;
               }

               if((keyState & 4) != 0) {
                  ++rightPressCount;
               }

               if((keyState & 9) != 0) {
                  leftPressCount = 0;
                  rightPressCount = 0;
               }

               if(leftPressCount > 3 && rightPressCount > 3) {
                  showControlHints();
                  GameMainScreen.introDone = true;
                  state.hintTimer = 0;
                  rightPressCount = 0;
                  leftPressCount = 0;
               }
               // fall through
            case 2:
            case 3:
               // In aiming, spin and power, the left soft key opens the browse view. The right one
               // steps back a state, or opens the menu in aiming (ball placing for a custom
               // setup).
               if(keyCode != -6) {
                  if(keyCode == -7) {
                     if(state.phase == 1) {
                        if(Match.customSetup) {
                           setNextState(10);
                           return;
                        }

                        showMainMenu();
                        return;
                     }

                     if(state.phase > 1 && state.phase < 4) {
                        setNextState(state.phase - 1);
                     }
                     return;
                  }
                  break;
               }

               setNextState(8);
               return;
            case 4:
               if(keyCode == -7) {
                  showMainMenu();
                  return;
               }
               break;
            case 5:
               if(keyCode == -6) {
                  keyState |= 16;
               }

               if(GameMainScreen.gameMode != 4 && keyCode == -7) {
                  showReplayMenu();
               }
               break;
            case 6:
               // During a replay, the left soft key skips it. In trick and talent games this holds
               // only after their first stage. The table goes back to the stored snapshot, and
               // game mode 4 leaves the replay at once.
               if(keyCode == -6 && (Match.matchType != 3 && Match.matchType != 4 || Match.matchStage != 0)) {
                  if(currentSnapshot != null) {
                     if(Match.replaying) {
                        setNextState(12);
                     } else {
                        state.changeMode(5);
                     }

                     state.loadSnapshot(currentSnapshot);
                  }

                  if(GameMainScreen.gameMode == 4) {
                     processInput();
                  }
               }

               if(keyCode == -7) {
                  showMainMenu();
               }
               break;
            case 8:
               if(keyCode != -6 && (keyState & 16) == 0) {
                  if(keyCode == -7) {
                     showMainMenu();
                     return;
                  }
                  break;
               }

               // The left soft key or fire leaves the browse view for the state it was opened
               // from.
               setNextState(state.previousMode);
               return;
            case 9:
               if((keyState & 2) != 0) {
                  // Picking a ball: each direction moves to the nearest active ball within 45
                  // degrees that way, or stays if none.
                  activeIndex = findNearestInDirection(activeIndex, ballY, false);
                  break;
               }

               if((keyState & 4) != 0) {
                  activeIndex = findNearestInDirection(activeIndex, ballY, true);
                  break;
               }

               if((keyState & 1) != 0) {
                  activeIndex = findNearestInDirection(activeIndex, ballX, false);
                  break;
               }

               if((keyState & 8) != 0) {
                  activeIndex = findNearestInDirection(activeIndex, ballX, true);
               }
               break;
            case 10:
               if(keyCode == -6) {
                  setNextState(8);
                  return;
               }

               if(keyCode == -7) {
                  showMainMenu();
                  return;
               }
               break;
            case 11:
            case 16:
            default:
               break;
            case 12:
               if(keyCode == -6) {
                  keyState |= 16;
                  return;
               }

               if(keyCode == -7) {
                  showReplayMenu();
               }
               break;
            case 13:
               if((keyState & 2) != 0) {
                  Match.selectedIndex = findNearestInDirection(Match.selectedIndex, ballY, false);
                  break;
               }

               if((keyState & 4) != 0) {
                  Match.selectedIndex = findNearestInDirection(Match.selectedIndex, ballY, true);
                  break;
               }

               if((keyState & 1) != 0) {
                  Match.selectedIndex = findNearestInDirection(Match.selectedIndex, ballX, false);
                  break;
               }

               if((keyState & 8) != 0) {
                  Match.selectedIndex = findNearestInDirection(Match.selectedIndex, ballX, true);
                  break;
               }

               if((keyState & 16) != 0) {
                  setNextState(14);
                  break;
               }

               if(keyCode == -7) {
                  setNextState(3);
               }
               break;
            case 14:
               // two-column grid of six slots
               if((keyState & 2) != 0 && Match.slot % 2 != 0) {
                  Match.slot += -1;
                  Match.slot = Match.slot < 0?0:(Match.slot > 4?4:Match.slot);
               }

               if((keyState & 4) != 0 && Match.slot % 2 == 0) {
                  ++Match.slot;
                  Match.slot = Match.slot < 1?1:(Match.slot > 5?5:Match.slot);
               }

               if((keyState & 1) != 0 && Match.slot > 1) {
                  Match.slot += -2;
                  Match.slot = Match.slot < 0?0:(Match.slot > 3?3:Match.slot);
               }

               if((keyState & 8) != 0 && Match.slot < 4) {
                  Match.slot += 2;
                  Match.slot = Match.slot < 2?2:(Match.slot > 5?5:Match.slot);
               }

               if((keyState & 16) != 0) {
                  // Confirming a pocket ends the custom setup, stores the setup as the pre-shot
                  // table and goes to state 4.
                  Match.customSetup = false;
                  currentReplay = state.exportSetup();
                  setNextState(4);
                  break;
               }

               if(keyCode == -7) {
                  setNextState(13);
               }
               break;
            case 15:
               if((keyState & 16) == 0 && keyCode != -6) {
                  break;
               }

               // Skipping a speech line goes to the state stored in activeBall.
               clearLine();
               setNextState(activeBall);
               break;
            case 17:
               // Bit 1 increases and bit 8 decreases playerCount, which is held in 2..8.
               if((keyState & 1) != 0) {
                  GameState.playerCount += 1;
                  GameState.playerCount = GameState.playerCount < 2?2:(GameState.playerCount > 8?8:GameState.playerCount);
               }

               if((keyState & 8) != 0) {
                  GameState.playerCount += -1;
                  GameState.playerCount = GameState.playerCount < 2?2:(GameState.playerCount > 8?8:GameState.playerCount);
               }
               break;
            }

            // In the browse view the left and right keys cycle the camera through 1..14, wrapping
            // around. Up returns to the top view and remembers the camera. Down first brings the
            // remembered camera back, then moves to the entry that best faces the table.
            if(state.phase == 8 && difficulty == 0) {
               if((keyState & 2) != 0 && counter == 1) {
                  ++aiCommand;

                  for(; aiCommand < 1; aiCommand += 14) {
                     ;
                  }

                  for(; aiCommand > 14; aiCommand -= 14) {
                     ;
                  }
               }

               if((keyState & 4) != 0 && counter == 1) {
                  --aiCommand;

                  for(; aiCommand < 1; aiCommand += 14) {
                     ;
                  }

                  for(; aiCommand > 14; aiCommand -= 14) {
                     ;
                  }
               }

               if((keyState & 1) != 0 && counter == 1) {
                  counter = 0;
                  cameraChoice = aiCommand;
                  aiCommand = 0;
                  if(GameMainScreen.introDone) {
                     state.hintTimer = 0;
                     showControlHints();
                  }
               }

               if((keyState & 8) != 0) {
                  if(counter == 0) {
                     ++counter;
                     aiCommand = cameraChoice;
                     if(GameMainScreen.introDone) {
                        state.hintTimer = 0;
                        showControlHints();
                     }
                  } else if(counter == 1) {
                     int faceCount = 14;
                     int firstFace = 1;
                     int bestDot = 65536;
                     int best = 0;
                     updateCamera(cameraPos, cameraDir);

                     // pick the in-range entry with the smallest dot product against the camera direction
                     for(int face = 1; face < 14; ++face) {
                        Vec2.normalize(faceVisible, levelTable[face][2]);
                        if(face != 1 && face != 8) {
                           faceShade[0] = levelTable[face][3][0] + (((faceVisible[0] ^ 843692) & 134217728) != 0?-((int)(((long)(-faceVisible[0]) * 843692L) >> 16)):(int)(((long)faceVisible[0] * 843692L) >> 16));
                           faceShade[1] = levelTable[face][3][1] + (((faceVisible[1] ^ 843692) & 134217728) != 0?-((int)(((long)(-faceVisible[1]) * 843692L) >> 16)):(int)(((long)faceVisible[1] * 843692L) >> 16));
                        } else {
                           faceShade[0] = levelTable[face][3][0] + (((faceVisible[0] ^ 843692) & 134217728) != 0?-((int)(((long)(-faceVisible[0]) * 843692L) >> 16)):(int)(((long)faceVisible[0] * 843692L) >> 16));
                           faceShade[1] = levelTable[face][3][1] + (((faceVisible[1] ^ 843692) & 134217728) != 0?-((int)(((long)(-faceVisible[1]) * 843692L) >> 16)):(int)(((long)faceVisible[1] * 843692L) >> 16));
                           int dx;
                           // Entries 1 and 8 are skipped when their point is more than 12.0 units
                           // from the camera in x.
                           if((dx = cameraPos[0] - faceShade[0] < 0?-(cameraPos[0] - faceShade[0]):cameraPos[0] - faceShade[0]) > 786432) {
                              continue;
                           }
                        }

                        cameraDir[0] = faceShade[0] - origin[0];
                        cameraDir[1] = faceShade[1] - origin[1];
                        Vec2.normalize(cameraDir, cameraDir);
                        int dotX = ((cameraDir[0] ^ faceVisible[0]) & 134217728) != 0?-((int)(((long)(-cameraDir[0]) * (long)faceVisible[0]) >> 16)):(int)(((long)cameraDir[0] * (long)faceVisible[0]) >> 16);
                        int dotY = ((cameraDir[1] ^ faceVisible[1]) & 134217728) != 0?-((int)(((long)(-cameraDir[1]) * (long)faceVisible[1]) >> 16)):(int)(((long)cameraDir[1] * (long)faceVisible[1]) >> 16);
                        int dot = dotX + dotY;
                        int distX = cameraPos[0] - faceShade[0] < 0?-(cameraPos[0] - faceShade[0]):cameraPos[0] - faceShade[0];
                        int distY = cameraPos[1] - faceShade[1] < 0?-(cameraPos[1] - faceShade[1]):cameraPos[1] - faceShade[1];
                        // A candidate must lie within 12.87 units in x and 24.19 in y of the
                        // camera.
                        if(distX < 843692 && distY < 1585471 && dot < bestDot) {
                           bestDot = dot;
                           best = face;
                        }
                     }

                     int nearest = best;
                     if(best != 0) {
                        aiCommand = nearest;
                     }
                  }
               }
            }

            if(difficulty == 0) {
               if(state.phase == 1) {
                  // In aiming, down and up step the view between 0 and 2.
                  if((keyState & 8) != 0 && elapsed > 0) {
                     --elapsed;
                  }

                  if((keyState & 1) != 0 && elapsed < 2) {
                     ++elapsed;
                  }
               }

               if(state.phase == 2) {
                  if((keyState & 8) != 0) {
                     // In spin, each press moves the tip 0.182 (11946) units; in power each press
                     // adds or takes 1/128 (512).
                     scrollY += -11946;
                  }

                  if((keyState & 1) != 0) {
                     scrollY += 11946;
                  }

                  if((keyState & 2) != 0) {
                     scrollX += -11946;
                  }

                  if((keyState & 4) != 0) {
                     scrollX += 11946;
                  }
               }

               if(state.phase == 3) {
                  if((keyState & 8) != 0) {
                     halfUnit += -512;
                  }

                  if((keyState & 1) != 0) {
                     halfUnit += 512;
                     return;
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Snaps a control when its key is let go. A released key is one set in prevKeyState and clear
    * in keyState. In spin the released axis snaps to thirds; in power, releasing up or down snaps
    * to 28ths. scrolling is cleared in both.
    */
   public final void keyReleased(int keyCode) {
      try {
         super.keyReleased(keyCode);
         if(difficulty == 0) {
            if(state.phase == 2) {
               if(((keyState ^ prevKeyState) & prevKeyState & 8) != 0) {
                  scrollY = fixedDivide(scrollY, 3);
                  scrolling = false;
               }

               if(((keyState ^ prevKeyState) & prevKeyState & 1) != 0) {
                  scrollY = fixedDivide(scrollY, 3);
                  scrolling = false;
               }

               if(((keyState ^ prevKeyState) & prevKeyState & 2) != 0) {
                  scrollX = fixedDivide(scrollX, 3);
                  scrolling = false;
               }

               if(((keyState ^ prevKeyState) & prevKeyState & 4) != 0) {
                  scrollX = fixedDivide(scrollX, 3);
                  scrolling = false;
               }
            }

            if(state.phase == 3 && ((keyState ^ prevKeyState) & prevKeyState & 9) != 0) {
               halfUnit = fixedDivide(halfUnit, 28);
               scrolling = false;
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Sets up the speech panels: the pager's record, the speaker sprites and the bubble pointers.
    * Both bubbles are hidden, and the top and bottom speaker frames are set.
    */
   public static void init(ProgressRecord panel, SpriteSheet sprites, SpriteSheet arrows, int topFrame, int reserved1, int bottomFrame, int reserved2) {
      currentPanel = panel;
      speakerSprites = sprites;
      isNetGame = false;
      bottomVisible = false;
      bottomTextId = bottomFrame;
      shotTimer = topFrame;
      bubblePointers = arrows;
   }

   /**
    * Puts text in the top bubble and shows it with speaker frame frame.
    */
   public static void showTopText(String text, int frame, int reserved) {
      titleBar.clear();
      titleBar.addLine(bubbleFont, text);
      titleBar.layout();
      isNetGame = true;
      shotTimer = frame;
   }

   /**
    * Puts text in the bottom bubble and shows it with speaker frame 0.
    */
   public static void showBottomText(String text, int frame, int reserved) {
      bottomPanel.clear();
      bottomPanel.addLine(bubbleFont, text);
      bottomPanel.layout();
      bottomVisible = true;
      bottomTextId = 0;
   }

   /**
    * Draws the two speakers and their bubbles around the screen's middle. The top speaker stands
    * left with the bubble to its right, kept below the top edge. The bottom speaker stands right
    * with the bubble to its left, kept below the middle. Paging arrows appear when the record has
    * more than one label, yellow while active.
    */
   public static void paintMessages(Graphics g) {
      int midY = screenHeight >> 1;
      int leftX = scaleXCoord(4);
      int rightX = screenWidth - speakerSprites.getWidth2(0) - 3 - scaleXCoord(4);
      int bottomTextX = rightX - ((Component) titleBar).bounds.width - (speakerSprites.getWidth2(0) >> 1);
      int topTextX = leftX + speakerSprites.getWidth2(0) + (speakerSprites.getWidth2(0) >> 1);
      int topY = midY - speakerSprites.getHeight2(0) * 3 / 2;
      int bottomY = midY + screenHeight / 6;
      if(isNetGame) {
         Painter.drawSprite(g, speakerSprites, shotTimer, leftX, topY, null);
         ((Component) titleBar).bounds.x = (short)topTextX;
         ((Component) titleBar).bounds.y = (short)(topY + (speakerSprites.getHeight2(0) << 1) / 3 - titleBar.textBounds.height);
         ((Component) titleBar).bounds.y = ((Component) titleBar).bounds.y > 0?((Component) titleBar).bounds.y:(short)0;
         drawPanelFrame(g, titleBar, 5596375, false);
      }

      if(bottomVisible) {
         Painter.drawSprite(g, speakerSprites, bottomTextId, rightX, bottomY, null);
         ((Component) bottomPanel).bounds.x = (short)bottomTextX;
         ((Component) bottomPanel).bounds.y = (short)(bottomY + (speakerSprites.getHeight2(0) << 1) / 3 - bottomPanel.textBounds.height);
         ((Component) bottomPanel).bounds.y = (short)(((Component) bottomPanel).bounds.y > midY?(int)((Component) bottomPanel).bounds.y:midY);
         drawPanelFrame(g, bottomPanel, 14121034, true);
         int arrowSize = scaleXCoord(8);
         // up/down arrows when there is more than one page
         if(currentPanel != null && currentPanel.labelCount > 1) {
            int upX = ((Component) bottomPanel).bounds.x + bottomPanel.textBounds.x + ((Component) bottomPanel).bounds.width / 2;
            int upY = ((Component) bottomPanel).bounds.y + bottomPanel.textBounds.y - arrowSize;
            drawTriangle(g, upX - arrowSize / 2, upY, upX + arrowSize / 2, upY, upX, upY - arrowSize, active?16776960:12566272);
            int downX = ((Component) bottomPanel).bounds.x + bottomPanel.textBounds.x + ((Component) bottomPanel).bounds.width / 2;
            int downY = ((Component) bottomPanel).bounds.y + bottomPanel.textBounds.y + bottomPanel.textBounds.height + arrowSize;
            drawTriangle(g, downX - arrowSize / 2, downY, downX + arrowSize / 2, downY, downX, downY + arrowSize, active?16776960:12566272);
         }
      }

   }

   /**
    * Draws the top speaker (frame 0) at the left and the top bubble against the right edge.
    */
   public static void paintTopPanel(Graphics g) {
      int midY = screenHeight >> 1;
      int leftX = scaleXCoord(4);
      int textX = screenWidth - ((Component) titleBar).bounds.width - scaleXCoord(4);
      int topY = midY - speakerSprites.getHeight2(0) * 3 / 2;
      Painter.drawSprite(g, speakerSprites, 0, leftX, topY, null);
      ((Component) titleBar).bounds.x = (short)textX;
      ((Component) titleBar).bounds.y = (short)topY;
      drawPanelFrame(g, titleBar, 5596375, false);
   }

   /**
    * Draws a rounded bubble of color around the panel's text with a black border. The pointer goes
    * at the bottom right (frame 0) or bottom left (frame 1), then the text.
    */
   private static void drawPanelFrame(Graphics g, Banner panel, int color, boolean pointerRight) {
      if(SpriteSheet.clipDirty) {
         g.setClip(0, 0, screenWidth << 1, screenHeight << 1);
         SpriteSheet.clipDirty = false;
      }

      g.setColor(color);
      g.fillRoundRect(((Component) panel).bounds.x + panel.textBounds.x - 2, ((Component) panel).bounds.y + panel.textBounds.y - 2, panel.textBounds.width + 2, panel.textBounds.height + 6, 16, 16);
      g.setColor(0);
      g.drawRoundRect(((Component) panel).bounds.x + panel.textBounds.x - 2, ((Component) panel).bounds.y + panel.textBounds.y - 2, panel.textBounds.width + 2, panel.textBounds.height + 6, 16, 16);
      int rightEdge = ((Component) panel).bounds.x + panel.textBounds.x + panel.textBounds.width;
      short leftEdge = ((Component) panel).bounds.x;
      int bottomEdge = ((Component) panel).bounds.y + panel.textBounds.y + panel.textBounds.height + 5;
      if(bubblePointers != null) {
         if(pointerRight) {
            bubblePointers.drawFrame(g, 0, rightEdge - (bubblePointers.getWidth2(0) >> 1), bottomEdge - bubblePointers.getHeight2(0));
         } else {
            bubblePointers.drawFrame(g, 1, leftEdge - (bubblePointers.getWidth2(1) >> 1), bottomEdge - bubblePointers.getHeight2(1));
         }
      }

      panel.paint(g);
   }

    /**
     * Drops the speech line and leaves AI mode.
     */
    private static void clearLine() {
        currentLine = "";
        isAiMode = false;
    }

    public static boolean hasLine() {
        if (currentLine.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Picks speech line seed from the set chosen by levelEnd. Seeds outside a set's cases, and
     * sets outside 0..14, give an empty line, which hasLine treats as none. Nothing changes unless
     * hasStarted.
     */
    public static void pickMessage(int seed) {
        if (!hasStarted) return;
        String s;
        switch (levelEnd) {
            case 0:
                switch (seed) {
                    case 0:
                        s = "朱连打的好，继续！";
                        break;
                    case 1:
                        s = "我觉得你马上就要出错了！";
                        break;
                    case 2:
                        s = "该死的朱连，你竟然做到了！";
                        break;
                    case 3:
                        s = "哈哈！你就要到头了！";
                        break;
                    case 4:
                        s = "朱连，不要慌，集中精力！";
                        break;
                    case 5:
                        s = "威尼，你一遇到关键时刻就会发蒙！";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 1:
                switch (seed) {
                    case 0:
                        s = "我可不能输";
                        break;
                    case 1:
                        s = "给我个机会吧！";
                        break;
                    case 2:
                        s = "我要打败你";
                        break;
                    case 3:
                        s = "不走运的威尼";
                        break;
                    case 4:
                        s = "要小心";
                        break;
                    case 5:
                        s = "运气太好了";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 2:
                switch (seed) {
                    case 0:
                        s = "真象噩梦呀！可能会越来越差呀！";
                        break;
                    case 1:
                        s = "这会是你今天进的最后一球";
                        break;
                    case 2:
                        s = "真不敢相信！";
                        break;
                    case 3:
                        s = "衰人！";
                        break;
                    case 4:
                        s = "游戏结束";
                        break;
                    case 5:
                        s = "不可思议";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 3:
                switch (seed) {
                    case 0:
                        s = "";
                        break;
                    case 1:
                        s = "";
                        break;
                    case 2:
                        s = "";
                        break;
                    case 3:
                        s = "";
                        break;
                    case 4:
                        s = "";
                        break;
                    case 5:
                        s = "";
                        break;
                    case 6:
                        s = "不要打中";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 4:
                switch (seed) {
                    case 0:
                        s = "";
                        break;
                    case 1:
                        s = "";
                        break;
                    case 2:
                        s = "";
                        break;
                    case 3:
                        s = "";
                        break;
                    case 4:
                        s = "";
                        break;
                    case 5:
                        s = "";
                        break;
                    case 6:
                        s = "击中它";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 5:
                switch (seed) {
                    case 0:
                        s = "萨瑞，喜欢吗？";
                        break;
                    case 1:
                        s = "别再和你女朋友炫耀了";
                        break;
                    case 2:
                        s = "可恶！我从没输过！";
                        break;
                    case 3:
                        s = "看看你小子有多厉害！";
                        break;
                    case 4:
                        s = "全都结束了";
                        break;
                    case 5:
                        s = "我说过萨瑞有多倒霉了吗？";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 6:
                switch (seed) {
                    case 0:
                        s = "你是不是看得有点累了？";
                        break;
                    case 1:
                        s = "你不会再这么走运了";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 7:
                switch (seed) {
                    case 0:
                        s = "小子，你怎么还在这？";
                        break;
                    case 1:
                        s = "我打赌你不会再这样了";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 8:
                switch (seed) {
                    case 0:
                        s = "天！我以前从没做过！";
                        break;
                    case 1:
                        s = "哇！你总是这么棒！";
                        break;
                    case 2:
                        s = "这是我第一次的胜利";
                        break;
                    case 3:
                        s = "亲爱的！一定是桌子有问题！";
                        break;
                    case 4:
                        s = "我之前还没打入过９";
                        break;
                    case 5:
                        s = "加油";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 9:
                switch (seed) {
                    case 0:
                        s = "你很惊讶吧！";
                        break;
                    case 1:
                        s = "赶紧给我去";
                        break;
                    case 2:
                        s = "上帝！我可从来没输过呀！";
                        break;
                    case 3:
                        s = "倒霉的威尼，我不想再给你机会了";
                        break;
                    case 4:
                        s = "我会让这很快又不痛苦";
                        break;
                    case 5:
                        s = "你现在就想和我比试？";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 10:
                switch (seed) {
                    case 0:
                        s = "拓石打的好";
                        break;
                    case 1:
                        s = "威尼放松";
                        break;
                    case 2:
                        s = "拓石太倒霉了";
                        break;
                    case 3:
                        s = "威尼太倒霉了";
                        break;
                    case 4:
                        s = "拓石好运气";
                        break;
                    case 5:
                        s = "威尼，不要击入这个";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 11:
                switch (seed) {
                    case 0:
                        s = "非常好";
                        break;
                    case 1:
                        s = "威尼打的好";
                        break;
                    case 2:
                        s = "真见鬼";
                        break;
                    case 3:
                        s = "亲爱的！真是太遗憾了！";
                        break;
                    case 4:
                        s = "这该是双倍";
                        break;
                    case 5:
                        s = "老头，希望你好运";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 12:
                switch (seed) {
                    case 0:
                        s = "你记住我说的了吗？";
                        break;
                    case 1:
                        s = "我想你该再来一次";
                        break;
                    case 2:
                        s = "这是个旋球";
                        break;
                    case 3:
                        s = "压力让人成长";
                        break;
                    case 4:
                        s = "很高兴和你比赛，威尼";
                        break;
                    case 5:
                        s = "是萨瑞在击球吗？";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 13:
                switch (seed) {
                    case 0:
                        s = "你觉得怎么样";
                        break;
                    case 1:
                        s = "太简单了";
                        break;
                    case 2:
                        s = "不可能，我以前从没看过";
                        break;
                    case 3:
                        s = "哈！我喜欢！";
                        break;
                    case 4:
                        s = "急转直下";
                        break;
                    case 5:
                        s = "行行好！不要中！";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            case 14:
                switch (seed) {
                    case 0:
                        s = "威尼，注意看好好学";
                        break;
                    case 1:
                        s = "我看是我把你教的太好了";
                        break;
                    case 2:
                        s = "最好的家伙偶尔也会出错";
                        break;
                    case 3:
                        s = "威尼，打的太糟了";
                        break;
                    case 4:
                        s = "让我们解决掉吧";
                        break;
                    case 5:
                        s = "你可没有那么多的时间";
                        break;
                    default:
                        s = "";
                        break;
                }
                break;
            default:
                s = "";
                break;
        }
        currentLine = s;
    }

    /**
     * Saves a running game, except in game mode 4. A flag comes first, then the fields below in an
     * order readState reads back unchanged. Mid-replay the table goes back to its snapshot, and
     * mid-shot to the pre-shot table with one shot less. The current and best-break replays go to
     * slots 11 and 10. A menu is opened first, so the game resumes paused.
     */
    protected final void writeState(DataOutputStream os) {
        showMainMenu();
        try {
            if (isRunning() && GameMainScreen.gameMode != 4) {

                os.writeBoolean(true);

                if (state.status == 6 && currentSnapshot != null) {
                    state.restore(currentSnapshot);
                }
                if (state.status == 4) {
                    state.restore(currentReplay);
                    Match.shotsLeft = Match.shotsLeft - 1;
                }
                os.writeInt(pendingCommand);
                os.writeBoolean(hasStarted);
                os.writeBoolean(paused);
                os.writeInt(Match.matchType);
                os.writeInt(gameMode);
                os.writeInt(bestOfFrames);
                os.writeInt(pairScore[0]);
                os.writeInt(pairScore[1]);
                os.writeInt(Match.activePlayer);
                os.writeInt(Match.tableIndex);

                os.writeBoolean(Match.firstShot);
                os.writeInt(Match.shotsLeft);
                os.writeInt(Match.points);

                os.writeInt(Match.frameCount);
                os.writeInt(Match.ballCount);
                // Ball states are stored from index 2 up to the ball count.
                for (int i = 2; i < Match.ballCount; i++) {
                    os.writeInt(Match.ballStates[i]);
                }
                if (Match.matchType == 2) {
                    os.writeInt(Match.targetBall);
                }
                // Trick and talent games keep no players, balls, turn or groups; their layout
                // comes from the option's replay.
                if (!(Match.matchType == 4 || Match.matchType == 3)) {
                    Match.writePlayers(os);
                    Match.writeBalls(os);
                    Match.writeTurn(os);
                    // 8-ball: each player's group taken
                    for (int i = 0; i < Match.groups.length; i++) {
                        os.writeInt(Match.groups[i]);
                    }
                }
                for (int i2 = 0; i2 < 6; i2++) {
                    os.writeInt(scoreTable[0][i2]);
                    os.writeInt(scoreTable[1][i2]);
                }
                os.writeInt(extraCount);

                os.writeInt(levelEnd);
                os.writeInt(level);

                os.writeInt(Match.timer);

                GameApp.saveReplay("CurrentReplay", 11);
                // Store the backup frames as "BestBreak", then put the live records back
                Vector cacheRecords = new Vector();
                copyVector(currentRecords, cacheRecords);
                copyVector(backupFrames, currentRecords);
                GameApp.saveReplay("BestBreak", 10);
                copyVector(cacheRecords, currentRecords);
                return;
            }
            os.writeBoolean(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads what writeState wrote, in the same order. startRound and selectLevel run after the
     * first fields, since they reset the table, the history and the match stats. The fields read
     * after them then overwrite those resets. Slot 10 is loaded and copied into backupFrames
     * before slot 11's records are loaded.
     */
    protected final void readState(DataInputStream is) {
        try {
            boolean con;
            if (con = is.readBoolean()) {
                int commandId = is.readInt();

                hasStarted = is.readBoolean();

                paused = is.readBoolean();
                Match.matchType = is.readInt();
                int vgm = is.readInt();
                bestOfFrames = is.readInt();
                pairScore[0] = is.readInt();
                pairScore[1] = is.readInt();
                Match.activePlayer = is.readInt();
                Match.setTableIndex(is.readInt());
                startRound(commandId);
                selectLevel(vgm);

                Match.firstShot = is.readBoolean();
                // A negative shot count is read as 0; with limited shots that marks the game out
                // of shots below.
                if ((Match.shotsLeft = is.readInt()) < 0) {
                    Match.shotsLeft = 0;
                }
                Match.points = is.readInt();

                Match.frameCount = is.readInt();
                Match.ballCount = is.readInt();
                for (int i = 2; i < Match.ballCount; i++) {
                    Match.ballStates[i] = is.readInt();
                }
                if (Match.matchType == 2) {
                    Match.targetBall = is.readInt();
                }
                if (!(Match.matchType == 4 || Match.matchType == 3)) {
                    Match.readPlayers(is);
                    state.readBalls(is);
                    Match.readTurn(is);
                    for (int i = 0; i < Match.groups.length; i++) {
                        Match.groups[i] = is.readInt();
                    }
                    // Refreshes the table state after the balls are read back.
                    state.refresh(0);
                }
                for (int i2 = 0; i2 < 6; i2++) {
                    scoreTable[0][i2] = is.readInt();
                    scoreTable[1][i2] = is.readInt();
                }
                extraCount = is.readInt();

                levelEnd = is.readInt();
                level = is.readInt();
                Match.timer = is.readInt();

                GameApp.loadReplaySlot(10);
                copyVector(currentRecords, backupFrames);
                GameApp.loadReplaySlot(11);
                if (Match.shotsLeft == 0 && Match.limitedShots) {
                    Match.outOfShots = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getStat(int index, int mode) {
        return scoreTable[index][mode];
    }

    private static void setStat(int index, int mode, int value) {
        scoreTable[index][mode] = value;
    }

    /**
     * Adds one to the cell.
     */
    public static void incrementStat(int index, int mode, int amount) {
        setStat(index, mode, getStat(index, mode) + 1);
    }

    /**
     * Keeps the larger value in row 0 of that column.
     */
    public static void updateBest(int index, int mode, int value) {
        if (value > getStat(0, mode)) {
            setStat(0, mode, value);
        }
    }

    /**
     * Adds row offset into row index: counts (columns 0-3) are summed and bests (4, 5) keep the
     * larger. For example, shots 10 + 7 give 17, while best runs 3 and 5 give 5.
     */
    public static void addStatRow(int index, int offset) {
        for (int i = 0; i < 4; i++) {
            setStat(index, i, getStat(index, i) + getStat(offset, i));
        }
        for (int i = 4; i < 6; i++) {
            if (getStat(offset, i) > getStat(index, i)) {
                setStat(index, i, getStat(offset, i));
            }
        }
    }

    /**
     * Sets every column of the row to 0.
     */
    public static void resetRow(int index) {
        for (int i = 0; i < 6; i++) {
            scoreTable[index][i] = 0;
        }
    }

    // Written from the callers: the arrays of the 3D view and the HUD that no piece allocates,
    // and the play-screen members the pieces call but none of them holds.

    private static String rightLabelShown;
    /**
     * The whole screen as a clip rectangle for the next-ball panel and the clock.
     */
    private static Rect fullScreenRect = new Rect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

    static {
        // Runs after the first static block and before the constructor. loadCameras writes into
        // cameraViews and reads viewCameraIndex, so both must exist by then.
        cuex = new int[3];
        cueOffsetList = new int[1][4];
        segPocketDir = new int[2];
        tailDir = new int[2];
        tailPost = new int[2];
        viewMatrix = new int[4][4];
        projectionMatrix = new int[4][4];
        // Each of 32 possible cameras gets near plane 1.0 and far plane 400.0.
        cameraNear = new int[32];
        cameraFar = new int[32];
        for (int i = 0; i < 32; i++) {
            cameraNear[i] = 65536;
            cameraFar[i] = 65536 * 400;
        }
        cameraViews = new int[20][4][3];
        viewCameraIndex = new int[20];
        // All view groups start with unit scale, so loadCameras leaves those views as read.
        frontScale = new int[] { 65536, 65536, 65536 };
        sideScale = new int[] { 65536, 65536, 65536 };
        fullScale = new int[] { 65536, 65536, 65536 };
        delta = new int[2];
        fallbackTarget = new int[2];
        targetStart = new int[2];
        targetEnd = new int[2];
        // Forward is +y; computeTarget follows a target only when its line points along it.
        forwardDir = new int[] { 0, 65536 };
        labels = new String[2];
        depths = new int[2];
        cameraTable = new int[2][4][3];
        cameraFlip = new int[2];
        aimTarget = new int[3];
        aimDirection = new int[3];
        softKeyLabels = new String[] { "", "" };
        softKeyWidths = new int[2];
        aimPoint = new int[3];
        bouncePoint = new int[3];
        aimEnd = new int[3];
        targetPoint = new int[3];
        cueDirection = new int[3];
        cueAxis = new int[3];
        cueSide = new int[3];
        cuePoints = new int[4][3];
        // The cue is a ribbon of three stations in front (tip to 59.0 back) and two behind.
        frontVerts = new int[6][3];
        backVerts = new int[8][3];
        frontFaces = new short[] { 3, 0, 1, 2 };
        frontOutline = new short[] { 0, 1, 2, 0, 2, 3, 2, 4, 3 };
        frontShade = new short[] { 2, 4, 3 };
        backFaces = new short[] { 6, 0, 1, 5 };
        backOutline = new short[] { 0, 1, 5, 0, 6, 1 };
        // Cue half-widths from the tip back: 0.15, 0.25, 0.3 and 0.4 units.
        cueRadii = new int[] { 9830, 16384, 19660, 26214 };
        wallPoint = new int[3];
        lightPoint = new int[] { 0, 0, 65536 * 40 };
        // The table outline runs one ball radius beyond the ball-centre limits, at bed height and
        // again at 1.25 for the cushion tops. The first corner is repeated to close the loop.
        int x = Match.LIMIT_X + Match.RADIUS, y = Match.LIMIT_Y + Match.RADIUS;
        tableEdges = new int[][] { { -x, -y, 0 }, { x, -y, 0 }, { x, y, 0 }, { -x, y, 0 }, { -x, -y, 0 } };
        cushionEdges = new int[][] { { -x, -y, 81920 }, { x, -y, 81920 }, { x, y, 81920 }, { -x, y, 81920 }, { -x, -y, 81920 } };
        projected = new int[2][4];
        ballScreen = new int[Match.maxBalls][4];
        drawOrder = new int[Match.maxBalls];
        spinFrames = new int[Match.maxBalls];
        spinTransforms = new int[Match.maxBalls];
        tableClip = new int[4];
        labelRect = new Rect(0, 0, 0, 0);
        resultText = "";
    }

    private static String modeDescription(int mode) {
        return getOptionName(Match.matchType, mode);
    }

    /** The time challenge's clock starts from the level's limit. */
    private static void startLevelTimer() {
        // The clock and its full length both start at the option's limit.
        Match.timeLeft = Match.timeLimit;
        Match.maxTime = Match.timeLimit;
    }

    /** The match is left: processInput goes on to the screen the mode returns to. */
    private static void leaveGame() {
        // Leaving a match goes through processInput's routing.
        processInput();
    }

    /** The next set of the match: the table is racked again and play starts over. */
    private void startNextSet(int action) {
        // Racks the table again and asks for state 0; the action argument does not change what
        // happens.
        state.reset();
        setNextState(0);
    }

    private static void showScreen(int screen) {
        GameApp.switchMode(screen);
    }

    private static boolean canShowBanner() {
        return !dialogOpen && !dialogOpen;
    }

    /** A new view: every ball is projected and sorted again. */
    private static void onViewChanged(int view) {
        orderDirty = true;
    }

    private static void updateActorView(int ball) {
        Geometry.project(ballScreen[ball], Match.positions[ball]);
    }

    /** The spin highlight of a rolling ball turns one frame. */
    private static void updateSpinFrame(int ball) {
        // The frame counter wraps at 256.
        spinFrames[ball] = spinFrames[ball] + 1 & 0xff;
    }

    /** The follow camera (view 0) looks at the point from behind the cue ball. */
    private static void focusOn(int[] point) {
        int[][] cam = cameraViews[0];
        // The camera stands 30.0 units behind the point along the line from the cue ball, at a
        // height of 15.0, looking at it. When the point is the cue ball itself the direction is
        // taken as +y.
        int[] dir = new int[] { point[0] - Match.ballPos[0][0], point[1] - Match.ballPos[0][1] };
        if (Vec2.normalize(dir, dir) == 0) {
            dir[1] = 65536;
        }
        cam[3][0] = point[0] - (int) ((long) dir[0] * 1966080 >> 16);
        cam[3][1] = point[1] - (int) ((long) dir[1] * 1966080 >> 16);
        cam[3][2] = 983040;
        int[] fwd = new int[] { point[0] - cam[3][0], point[1] - cam[3][1], point[2] - cam[3][2] };
        Vec2.norm3d(fwd, fwd);
        cam[2][0] = fwd[0];
        cam[2][1] = fwd[1];
        cam[2][2] = fwd[2];
        // The right axis is the direction turned a quarter to the right; the up axis is the cross
        // product of right and forward.
        cam[0][0] = dir[1];
        cam[0][1] = -dir[0];
        cam[0][2] = 0;
        Vec2.cross(cam[1], cam[0], cam[2]);
        Render3D.setCamera(viewMatrix, cam[3], cam[0], cam[1], cam[2]);
        Render3D.applyProjection(viewMatrix, projectionMatrix, cam[3]);
    }

    /** The free camera: at pos, looking along dir. */
    private static void updateCamera(int[] pos, int[] dir) {
        // The target is the point one dir ahead of pos on the bed.
        int[] target = new int[] { pos[0] + dir[0], pos[1] + dir[1], 0 };
        focusOn(target);
    }

    /** Aiming: the aim line from the cue ball. */
    private void drawAimHud(Graphics g) {
        drawClippedLine(g, Match.ballPos[0], aimPoint, 65280);
    }

    /** The power gauge. */
    private void drawPowerHud(Graphics g) {
        drawScoreGauge(g);
    }

    /** The spin dial. */
    private void drawSpinHud(Graphics g) {
        drawDial(g);
    }

    /** A trick's replay data, loaded again for a saved trick game. */
    public static void loadReplay() {
        GameApp.loadResource(getReplayPath(Match.matchType, level));
    }
}
