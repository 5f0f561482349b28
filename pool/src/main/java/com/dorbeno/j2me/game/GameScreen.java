/*
 * Runs the in-game pool table screen on top of PoolGame and the PoolGame2 engine held in engine.
 * update reads keys according to engine.state and changes the shared aim value pocketRadius, spin,
 * power, ball placement and nominations. It also advances the fade between states through
 * screenState, roundCount and lastTick, then ticks the engine and rebuilds the aim preview when it
 * is stale. paint draws from the same static fields: the top camera's table art, scrolled to
 * follow a point of interest, then cushion lines, balls with stripe overlays, the cue and guide
 * lines, bars, soft key labels, hints and message boxes. handleState restarts the fade and
 * prepares the message, hint and soft key texts for a new state. saveState and loadState write and
 * read the match in one fixed field order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.ClipState;
import com.dorbeno.j2me.lib.graphics.FontLoader;
import com.dorbeno.j2me.lib.graphics.GameCanvas;
import com.dorbeno.j2me.lib.graphics.GraphicsUtil;
import com.dorbeno.j2me.lib.graphics.Rect;
import com.dorbeno.j2me.lib.graphics.Renderer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.TextFont;
import com.dorbeno.j2me.lib.text.item.Item;
import com.dorbeno.j2me.lib.text.item.LayoutHost;
import com.dorbeno.j2me.lib.text.label.FramedBox;
import com.dorbeno.j2me.lib.text.label.TextLabel;
import com.dorbeno.j2me.lib.ui.FocusGroup;
import com.dorbeno.j2me.lib.ui.SceneCanvas;
import com.dorbeno.j2me.lib.ui.TextDialog;
import com.dorbeno.j2me.lib.ui.Widget;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends PoolGame implements LayoutHost {
	// Fields the screen uses with no declaration left; written from their uses below.
	private static int cursorX;
	/**
	 * Despite their names, cursorX and cursorY hold the screen width and height. The constructor
	 * copies them from GameCanvas, and all layout and centring below uses them.
	 */
	private static int cursorY;
	/**
	 * Clip rectangle passed to the drawText calls, taken from GameCanvas.clipRect in the
	 * constructor.
	 */
	private static Rect textClip;
	/**
	 * The constructor loads one "topdown-" sprite sheet per name into spriteSetB in this order. A
	 * ball's colour index from getBallCountBonus therefore selects its sheet.
	 */
	private static String[] ballNames = {"white", "yellow", "blue", "red", "purple", "orange", "green", "wine", "black"};
	private static Image gameImage;
	private static Image ballImage;
	private static Image cueImage;
	private static Image shadowImage;
	private static Image tableImage;
	private static Image flippedCam2Image;
	private static Image flippedCam4Image;
	/**
	 * -1 means no camera is active, so the next setCamera call rebuilds the matrices even for
	 * camera 0. refresh and resetRack set it back to -1 for that reason.
	 */
	private static int currentCamera = -1;
	/**
	 * Direction of the automatic power swing in processPower: true while power rises toward 1.0,
	 * false while it falls. handleState sets it true when the power state starts, so each swing
	 * begins by rising.
	 */
	private static boolean isSpinBackward = false;
	/**
	 * Aim speed step from 0 to 3, used as the index into aimSpeeds. Up and down taps change it in
	 * the aim state, and handleState resets it to 3 at turn start. The aim speed bar lights
	 * shotCount + 1 segments.
	 */
	private static int shotCount = 0;
	/**
	 * State that the state 15 message returns to, either when it is dismissed or when it times out
	 * after 5.0 of stateTime.
	 */
	static int returnState = 0;
	private static int messagePadding;
	/**
	 * Smallest messageBox height: one line of activeCanvas plus twice messagePadding, plus the
	 * portrait height when a portrait exists.
	 */
	private static int messageMinHeight;
	/**
	 * Scratch direction and start point for the target ball guide in paint. guidePoint also holds
	 * the start of the cue guide.
	 */
	private static int[] guideDir = new int[2];
	private static int[] guidePoint = new int[2];
	// The cue: a spine of four points from tip to butt, widened across by cueSide.
	private static int[] cueDir = new int[3];
	private static int[] cueSide = new int[3];
	/**
	 * Tip and butt centres of the cue, placed along cueDir from the cue ball each frame.
	 */
	private static int[][] cueEnds = new int[2][3];
	/**
	 * Centre line of the cue. Index 0 is the tip and 3 the butt; 1 and 2 lie between at fixed
	 * distances from the tip. Each point is widened by the cueWidths entry at the same index.
	 */
	private static int[][] cueSpine = new int[4][3];
	/**
	 * Half widths of the cue at the four spine points in 16.16, growing from tip to butt: 0.2,
	 * 0.4, 0.55 and 0.6 units.
	 */
	private static int[] cueWidths = {13107, 26214, 36045, 39322};
	/**
	 * Shaft corners: 0 and 1 straddle the tip, 2 and 3 straddle spine point 1, and 4 is the centre
	 * of spine point 2. cueShaftFaces splits the quad 0-1-2-3 into two triangles.
	 */
	private static int[][] cueShaft = new int[5][3];
	/**
	 * Butt corners: 0 and 1 straddle the butt end, and 2 and 3 straddle spine point 2. Corners 4
	 * to 6 copy shaft corners 4, 2 and 3, so the butt faces join the shaft without a gap.
	 */
	private static int[][] cueButt = new int[7][3];
	private static short[] cueShaftFaces = {0, 1, 2, 0, 2, 3};
	private static short[] cueShaftTip = {};
	private static short[] cueShaftOutline = {0, 3, 2, 1, 0};
	/**
	 * Four triangles. The first two fill the butt end up to spine point 2, and the last two fill
	 * the band from spine point 2 back to the shaft's corners at spine point 1.
	 */
	private static short[] cueButtFaces = {0, 1, 2, 0, 2, 3, 3, 2, 5, 3, 5, 6};
	/**
	 * Closed outline around the whole butt piece, ending back at corner 0.
	 */
	private static short[] cueButtOutline = {0, 1, 2, 5, 6, 3, 0};
	/**
	 * Accumulates frameDelta. Once it passes blinkInterval, blinkOn flips and the interval is
	 * subtracted, so leftover time carries into the next period.
	 */
	private int blinkTimer = 0;
	private int blinkInterval = 500;
	/**
	 * Shared blink phase for the press prompt and for the "!" marker on an illegal target.
	 */
	private static boolean blinkOn = false;
	private static Image cachedImage;
	/**
	 * Camera index whose art is loaded; -1 forces loadCamera to reload on the next request.
	 */
	private int loadedCamera = -1;
	/**
	 * Path prefixes built by loadCameras and indexed by camera type. loadCamera appends ".png" or
	 * a suffix to them.
	 */
	private static String[] cameraNames;
	private static String[] cushionNames;
	private static String[] pocketNames;
	private static String[] backgroundNames;
	/**
	 * Height in pixels of the loaded table art. It sets the scroll range and places the bottom
	 * image in paint.
	 */
	private static int cameraHeight;
	/**
	 * Camera type whose background, cushion and pocket art is loaded. Cameras sharing a type skip
	 * reloading.
	 */
	private int loadedCameraType = -1;
	private static boolean pendingFlag = false;
	private static int holdCountA = 0;
	private static int holdCountB = 0;
	/**
	 * Aim rotation per 1.0 of tickBudget for each shotCount. 65536 is one full turn of
	 * pocketRadius, so the fastest step, 16384, turns a quarter turn per 1.0. Each slower step is
	 * four or eight times slower than the next.
	 */
	private static int[] aimSpeeds = new int[] {
		64, 256, 2048, 16384
	};
	/**
	 * Set to 2000 by resetMessageTimer and reduced by frameDelta on every update.
	 */
	private static int messageTimer = 0;
	/**
	 * Number of frames still to run with zero time. loadCamera sets it to 1.
	 */
	private static int skipFrames = 0;
	/**
	 * Unit table-plane directions that the keypad's up and right map to for the current camera.
	 * setCamera fills them, and processMoveBall and findNearestBall use them.
	 */
	private static int[] axisUp = new int[2];
	private static int[] axisRight = new int[2];
	private static int[] moveOffset = new int[2];
	/**
	 * Camera matrix built from the camera basis. setCamera combines it with projMatrix.
	 */
	private static int[][] viewMatrix = new int[4][4];
	/**
	 * Rows of the active camera: 0 to 2 are the basis vectors and 3 is the position. It refers to
	 * a row set inside cameraSetups.
	 */
	private static int[][] cameraBasis = null;
	private static int[][] projMatrix = new int[4][4];
	/**
	 * Field of view per camera type, indexed by the value in cameraTypes and parsed from decimal
	 * text into 16.16.
	 */
	private static int[] cameraFov = new int[] {
		MathUtil.parseFixed("25"),
		MathUtil.parseFixed("90"),
		MathUtil.parseFixed("41.6"),
		MathUtil.parseFixed("30.8"),
		MathUtil.parseFixed("32.9"),
		MathUtil.parseFixed("24")
	};
	/**
	 * Distance per camera type passed to buildProjection, indexed like cameraFov.
	 */
	private static int[] cameraDistance = new int[] {
		MathUtil.parseFixed("200"),
		MathUtil.parseFixed("270"),
		MathUtil.parseFixed("180.3"),
		MathUtil.parseFixed("95.7"),
		MathUtil.parseFixed("320"),
		MathUtil.parseFixed("360")
	};
	/**
	 * 0.75 in 16.16. It is used for the projection and for the letterboxed viewport height in
	 * drawHorizon.
	 */
	private static int aspectRatio = MathUtil.parseFixed("0.75");
	/**
	 * Vertical pixel offset of the table view. projectAim and the view state move it, and the view
	 * state clamps it.
	 */
	private static int scrollY = 0;
	/**
	 * Half of how much the table art is taller than the view. The view state limits scrolling to
	 * about this much either way.
	 */
	private static int scrollRange = 0;
	/**
	 * Screen height above the bottom bar, set when camera 0 loads.
	 */
	private static int viewHeight = 0;
	/**
	 * Offset that centres the view height within the screen.
	 */
	private static int viewOffset = 0;
	/**
	 * Fifteen cameras, each with four rows of three values: basis rows 0 to 2 and position row 3.
	 * loadCameras fills them.
	 */
	private static int[][][] cameraSetups = new int[15][4][3];
	/**
	 * Camera type for each of the fifteen camera indexes. Several indexes share a type and differ
	 * only by a mirror applied in loadCameras.
	 */
	private static int[] cameraTypes = new int[] {
		0, 1, 3, 2, 4, 4, 2, 3, 1, 3,
		2, 4, 4, 2, 3
	};
	private static int[] cameraFlips = new int[] {
		0, 0, 0, 0, 1, 0, 1, 1, 0, 0,
		0, 1, 0, 1, 1
	};
	/**
	 * Component multipliers of -1 or 1 in 16.16, used to mirror camera rows. flipX negates x,
	 * flipY negates y and flipXY negates both.
	 */
	private static int[] flipX = new int[] {
		-65536, 65536, 65536
	};
	private static int[] flipY = new int[] {
		65536, -65536, 65536
	};
	private static int[] flipXY = new int[] {
		-65536, -65536, 65536
	};
	/**
	 * Scratch point and direction that paint uses to choose what the view should follow while
	 * aiming.
	 */
	private static int[] aimPoint = new int[2];
	private static int[] aimDir = new int[3];
	private static int[] ballDelta = new int[3];
	/**
	 * Whether up or down is held on a manual-power shot. drawBar shows the pressed frame of the
	 * matching arrow sprite.
	 */
	private static boolean upHeld = false;
	private static boolean downHeld = false;
	/**
	 * Each power bar segment is this tall. The bar holds 28 segments plus one extra row for the
	 * bottom border.
	 */
	private static final int powerSegmentHeight = intToFixed(4);
	private static final Rect powerBarRect = new Rect(fixedToInt(6), intToFixed(90), fixedToInt(12),
		powerSegmentHeight * 28 + 1);
	/**
	 * The aim speed bar holds four segments, hence the shift by two, plus one row for the border.
	 */
	private static final int spinSegmentHeight = intToFixed(6);
	private static final Rect spinBarRect = new Rect(fixedToInt(4), intToFixed(138), fixedToInt(12),
		(spinSegmentHeight << 2) + 1);
	/**
	 * Text shown at the top of the screen; null hides it. handleState chooses it from
	 * engine.state.
	 */
	private static String hintText = "";
	/**
	 * Animated y of the hint text, recomputed on each paint.
	 */
	private static int hintY = 0;
	private static String foulText = "";
	private static String messageText = "";
	/**
	 * Timer for the pulsing nomination rings. It wraps back to 0 after 1.0.
	 */
	private static int pulseTimer = 0;
	/**
	 * Y of the press prompt. It sits above the bottom bar by two lines of menuCanvas, or by one
	 * line in state 20.
	 */
	private static int promptY;
	private static int leftArrowX;
	private static int rightArrowX;
	private static int playerCountY;
	/**
	 * Static initialisers run before the constructor sets cursorX, so this width and the offset
	 * below start at 0. drawNextBall recomputes the width every frame.
	 */
	private static int nextLabelWidth = 2 * cursorX / 5;
	private static int nextPanelTime = 0;
	/**
	 * Slide of the next ball panel in 16.16 pixels: 0 is fully shown, and nextLabelWidth << 16 is
	 * fully off the right edge.
	 */
	private static int nextPanelOffset = nextLabelWidth < 0 ? -(-nextLabelWidth << 16) : nextLabelWidth << 16;
	/**
	 * Ball the next panel last showed; -1 makes the panel restart its timer on the next frame.
	 */
	private static int nextPanelBall = -1;
	/**
	 * Reused clip rectangle for the status line texts.
	 */
	private static Rect labelRect = new Rect(0, 0, 0, 0);
	/**
	 * Cue ball guide built by updateAimTrajectory: the first contact point, a point after further
	 * travel, and the end point. Mid equals end when only one segment is to be drawn.
	 */
	private static int[] cuePathStart = new int[2];
	private static int[] cuePathMid = new int[2];
	private static int[] cuePathEnd = new int[2];
	/**
	 * Target ball guide in the same form: the ball's start position, then the mid and end points
	 * after the simulated hit.
	 */
	private static int[] targetStart = new int[2];
	private static int[] targetMid = new int[2];
	private static int[] targetEnd = new int[2];
	/**
	 * Cue ball position and velocity saved before the preview, so they can be written back
	 * afterwards.
	 */
	private static int[] savedCuePos = new int[2];
	private static int[] savedCueVel = new int[2];
	/**
	 * First ball the preview cue ball reaches. paint draws the target guide only when this is
	 * above 0.
	 */
	private static int targetBall = -1;
	/**
	 * True once a full preview has been built for the current aim. Any change to aim, spin or
	 * power clears it.
	 */
	private static boolean aimReady = false;
	/**
	 * Cue guide length. Entry 0 is 18.0 units in 16.16, and it is the entry updateAimTrajectory
	 * reads.
	 */
	private static int[] cueGuideLength = new int[] {
		1179648, 16711680
	};
	/**
	 * Entry 0 is 24.0 units, the distance from which the target guide length counts down.
	 */
	private static int[] targetGuideLength = new int[] {
		1572864, 16711680
	};
	/**
	 * Scratch vectors for projection. Several draw methods share tmpPoint, so its value does not
	 * survive a call to another of them.
	 */
	private static int[] tmpPoint = new int[3];
	private static int[] lineStart = new int[3];
	private static int[] lineEnd = new int[3];
	private static int[] spotPoint = new int[3];
	/**
	 * Two points of a straight line across the table at y = -pocketSpan, inset by margin from each
	 * side. The D's arc in gridPoints starts and ends on this line.
	 */
	private static final int[][] cushionLines = new int[][] {
		{ -TableGeometry.halfLengthX + TableGeometry.margin, -TableGeometry.pocketSpan, 0 },
		{ TableGeometry.halfLengthX - TableGeometry.margin, -TableGeometry.pocketSpan, 0 }
	};
	private static int[][] gridPoints;
	/**
	 * Two projected points used as a ping-pong pair by drawCircle and drawCushion, and as line
	 * ends by drawGuideLine and paint.
	 */
	private static int[][] screenPoints = new int[2][4];
	private static int[] screenDepths = new int[2];
	/**
	 * Projected screen position of each ball. Index 2 is set to 16777216 for balls that are not
	 * drawn.
	 */
	private static int[][] ballScreenPos = new int[16][4];
	private static int[] ballOrder = new int[16];
	/**
	 * One bit per ball projected this frame; only balls with their bit set are drawn.
	 */
	private static int renderState;
	/**
	 * Stripe sprite frame and draw transform per ball, chosen by updateStripeFrame.
	 */
	private static int[] ballFrames = new int[PoolGame2.ballCount];
	private static int[] ballTransforms = new int[PoolGame2.ballCount];
	/**
	 * Unit stripe axis of each ball. resetRack randomises it, updateBallRotation turns it, and
	 * updateStripeFrame reads it.
	 */
	private static int[][] ballRotations = new int[PoolGame2.ballCount][3];
	private static int[] rotatedAxis = new int[4];
	private static int[] rotationAxis = new int[3];
	private static int[] rollDirection = new int[3];
	/**
	 * Vertical axis, crossed with a ball's direction of travel to get its roll axis.
	 */
	private static int[] upVector = new int[] {
		0, 0, 65536
	};
	/**
	 * Per-ball camera-facing frame, rebuilt in updateStripeFrame.
	 */
	private int[] ballUpAxis = new int[3];
	private int[] ballSideAxis = new int[3];
	private int[] ballViewDir = new int[3];
	/**
	 * unitY is the screen's y axis. diagonal is the unit vector at -45 degrees, since 46341 is
	 * about 0.7071 in 16.16.
	 */
	private static int[] unitY = new int[] {
		0, 65536
	};
	private static int[] diagonal = new int[] {
		46341, -46341
	};
	private static int[] stripeDir = new int[3];
	/**
	 * When true, paint projects every ball again instead of only the moving ones.
	 */
	public static boolean needsRedraw = true;
	/**
	 * Screen rectangle around the table, taken from its two corner anchors and padded by 2 pixels
	 * on each side.
	 */
	private static int[] tableBounds = new int[4];
	/**
	 * Current soft key texts; null hides a key.
	 */
	private static String leftLabel;
	private static String rightLabel;
	private static int leftIcon;
	private static int rightIcon;
	/**
	 * True while the label differs from the one last settled, so paint animates it in.
	 */
	private static boolean leftLabelChanged = true;
	private static boolean rightLabelChanged = true;
	/**
	 * Slide-in progress of the soft key labels, from 0 to 65536.
	 */
	private static int labelSlide = 65536;
	/**
	 * Headline dialog used for intro, result and controls text. Despite its name it holds no time.
	 */
	private static TextDialog gameTimer;
	private static TextDialog messageBox;
	private static TextDialog messageFooter;
	/**
	 * When true, drawMessageBox places the box at the right edge and draws the portrait beside it.
	 * showMessage sets it false.
	 */
	private static boolean messageCentered = true;
	/**
	 * Margin passed through fixedToInt for the message box sides and the portrait position.
	 */
	private static int messageMargin = 4;

	/**
	 * Required by LayoutHost. This screen places its widgets in the constructor and in layoutMenu,
	 * so there is nothing to do here.
	 */
	public final void layout() {
	}

	/**
	 * Reloads everything that unload released. Resetting the three camera markers to -1 makes
	 * loadCamera(0) in reloadView see a change and fetch the art again. Load failures are printed
	 * and swallowed, which can leave some art unloaded. When the game menu is open, it is reset
	 * and laid out again.
	 */
	public final void refresh() {
		currentCamera = -1;
		loadedCamera = -1;
		loadedCameraType = -1;
		gameTimer.layout();
		try {
			reloadView();
			textFont.loadAll();
			QuickMatchScreen.archive.loadAll();
			smallFont.loadAll();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (isShowingHelp) {
			gameScreen.reset();
			gameScreen.layout();
		}
	}

	/**
	 * Releasing the art is all a reset does; refresh loads it again.
	 */
	public final void reset() {
		unload();
	}

	/**
	 * Builds the screen once, and the order matters. The screen size comes first because every
	 * layout below uses it, and the engine is created before anything reads its state. Sprite
	 * sheets load before loadCameras. isLoaded is set last because loadCamera does not load art
	 * until it is true.
	 */
	public GameScreen() {
		cursorX = GameCanvas.screenWidth;
		cursorY = GameCanvas.screenHeight;
		textClip = GameCanvas.clipRect;

		System.out.println("Creating GameLogic");
		Application.reportMemory();
		engine = new PoolGame2();
		Application.reportMemory();
		System.out.println("Created GameLogic");

		// Sprite archive for the spin ball grid, the bar arrow sprites and one topdown sheet per
		// ball colour.
		textFont = new FontLoader("/game.is", false);

		spriteBall = textFont.getSheet("ballspin");
		spriteTable[0] = textFont.getSheet("topbar");
		spriteTable[1] = textFont.getSheet("bottombar");
		spriteCue = textFont.getSheet("topshadow");
		menuCanvas = SceneCanvas.hintFont;
		optionsCanvas = SceneCanvas.hintFont;
		activeCanvas = SceneCanvas.bodyFont;
		activeCanvas = SceneCanvas.hintFont;

		// spriteSetA falls back to the same sheet when nothing else was put there.
		for (int i = 0; i < ballNames.length; i++) {
			spriteSetB[i] = textFont.getSheet("topdown-" +
				ballNames[i]);
			if (spriteSetA[i] == null)
				spriteSetA[i] = spriteSetB[i];
		}

		// The second archive holds the stripe overlay sheets.
		smallFont = new FontLoader("/stripes.is", false);

		spriteFrames = new ClipState[smallFont.getSheetCount()];

		// Stripe sprite numbering may not start at 01, so find the first one present
		int index = 0;
		ClipState testSprite = null;
		// This loops until a stripe sprite is found. An archive with none would never end the
		// loop.
		while (testSprite == null) {
			String test = "ball-stripe-" + Application.padNumber(
				index + 1, 2, '0');
			testSprite = smallFont.getSheet(test);
			if (testSprite == null) {
				index++;
			}
		}

		int jump;

		// With fewer than 10 sprites, every second numbered sprite is used.
		if (spriteFrames.length < 10) {
			jump = 2;
		} else {
			jump = 1;
		}

		// Example: if the first sheet found is ball-stripe-03, index is 2. With jump 2, frames 0,
		// 1 and 2 then load sheets 03, 05 and 07.
		for (int i = 0; i < spriteFrames.length; i++) {
			String file = "ball-stripe-" +
				Application.padNumber(index +
					i * jump + 1, 2, '0');
			spriteFrames[i] = smallFont.getSheet(file);
		}

		// The frame count decides the stripe layout: under 16 frames uses column only, and exactly
		// 8 frames uses no transforms.
		isPlaying = (spriteFrames[0].frameCount < 16);
		stripeEightFrames = spriteFrames[0].frameCount == 8;

		// setCamera reads cameraSetups, so loadCameras must run first.
		loadCameras();
		setCamera(0);
		buildGridPoints();

		// A missing flipped image is ignored, which leaves its field null.
		try {
			flippedCam2Image = Image.createImage("/cam_2flipped.png");
			flippedCam4Image = Image.createImage("/cam_4flipped.png");
		} catch (Exception ex2) {
		}

		TableGeometry.initPocketPoints();
		initLabels();

		// Menu items are added in this order, and layoutMenu computes the menu's height from them.
		resetButton.child = new TextLabel(optionsCanvas, "CHEAT: FORCE WIN");
		gameScreen.add(soundButton);
		gameScreen.add(helpButton);
		gameScreen.add(nextButton);
		gameScreen.add(startButton);
		gameScreen.add(resetButton);
		gameScreen.add(backButton);
		gameScreen.parent = this;
		// The menu spans the full width and is first centred in the screen height less one
		// optionsCanvas line. layoutMenu then sets its y again from the item heights.
		gameScreen.bounds.width = (short) cursorX;
		gameScreen.bounds.x = 0;
		gameScreen.bounds.y = (short) (
			(cursorY -
					optionsCanvas.getTotalWidth() -
					gameScreen.bounds.height) /
				2);
		layoutMenu(gameScreen);
		gameScreen.refresh();

		// The prompt line sits two menuCanvas lines above the bottom bar. getTotalWidth serves as
		// the line height throughout this file.
		promptY = cursorY - MainMenuScreen.barImage.getHeight2(0) -
			(menuCanvas.getTotalWidth() << 1);
		// The headline dialog fills the band from one line below the top down to the prompt line.
		gameTimer = new TextDialog();
		gameTimer.alignment = 3;
		gameTimer.bounds.y = menuCanvas.getTotalWidth();
		gameTimer.bounds.height =
			(short) (promptY - gameTimer.bounds.y);
		gameTimer.bounds.x = 0;
		gameTimer.bounds.width = (short) cursorX;

		messagePadding = intToFixed(8);
		// When a portrait exists, its height is added to the smallest message box.
		if (QuickMatchScreen.portrait != null) {
			messageMinHeight = QuickMatchScreen.portrait.getHeight2(0) +
				activeCanvas.getTotalWidth() + (messagePadding << 1);
		} else {
			messageMinHeight = activeCanvas.getTotalWidth() + (messagePadding << 1);
		}

		// The width set here is replaced by showMessage. The footer shares the box's width, top
		// and height.
		messageBox = new TextDialog();
		messageBox.alignment = 3;
		messageBox.bounds.width = (short) fixedToInt(160);
		messageFooter = new TextDialog();
		messageFooter.alignment = 1;
		messageFooter.bounds.width = messageBox.bounds.width;
		messageFooter.bounds.y = (messageBox.bounds.y = gameTimer.bounds.y);
		messageFooter.bounds.height = (messageBox.bounds.height =
			gameTimer.bounds.height);

		isLoaded = true;
	}

	/**
	 * Gives each game menu button its text. soundButton uses the title font and acts as the menu
	 * heading.
	 */
	public static void initLabels() {
		TextFont useCanvas = optionsCanvas;

		soundButton.child = new TextLabel(SceneCanvas.titleFont, "GAME MENU");
		helpButton.child = new TextLabel(useCanvas, "SHOW CONTROLS");
		startButton.child = new TextLabel(useCanvas, "CONCEDE");
		nextButton.child = new TextLabel(useCanvas, "SHOW DEMO");
		exitButton.child = new TextLabel(useCanvas, "OPTIONS");
		backButton.child = new TextLabel(useCanvas, "MAIN MENU");

		gameScreen.layout();
	}

	/**
	 * Sums the heights of items whose active flag is false, adding 2 pixels each, then centres the
	 * group between the two bars. Example: a screen 320 high with a bar 20 high and items 100 high
	 * gives y = (320 - 40 - 100) / 2 = 90.
	 */
	private static void layoutMenu(FocusGroup g) {
		g.bounds.height = 0;
		for (int i = 0; i < g.items.size(); i++) {
			Item it = (Item) g.items
				.elementAt(i);
			if (!it.active) {
				g.bounds.height +=
					it.bounds.height + 2;
			}
		}
		g.bounds.y = (short) ((cursorY -
				(MainMenuScreen.barImage.getHeight2(0) <<
					1) -
				g.bounds.height) /
			2);
	}

	/**
	 * Makes screen the in-game menu, then lays it out and refreshes it. The pause argument is not
	 * read.
	 */
	public final void openOverlay(Widget screen, boolean pause) {
		menuScreen = (FocusGroup) screen;
		layoutMenu(menuScreen);
		menuScreen.refresh();
	}

	/**
	 * Opens the game menu over the table with OK and CLOSE soft keys. helpButton.active is false
	 * in aiming states and true otherwise, and its text follows levelsLocked. The concede and demo
	 * items take their flags from the match state before the menu is laid out and opened.
	 */
	private void updateMenu() {
		setButtonLabels(-1);

		if (PoolGame2.playerType != 1) {
			if (isAimingState()) {
				TextLabel label = (TextLabel)
					helpButton.child;
				if (MainMenuScreen.levelsLocked)
					label.setText("HIDE CONTROLS");
				else
					label.setText("SHOW CONTROLS");
				helpButton.active = false;
			} else {
				helpButton.active = true;
			}

			resetButton.active = !GameCanvas.cheatTriggered;

			startButton.active = (MainMenuScreen.gameStage == 3 ||
				PoolGame2.playerCount >
					2 ||
				PoolGame2.canNominate);

			nextButton.active = (PoolGame2.playerType != 3 ||
				!PoolGame2.hasDemo ||
				engine.state == 5);

			layoutMenu(gameScreen);
			openOverlay(gameScreen, true);
		}

		isShowingHelp = true;
	}

	/**
	 * Handles a game menu choice. Quit and concede go to the main menu with a confirmation dialog.
	 * The controls item toggles levelsLocked; turning it on clears the headline and zeroes
	 * stateTime, which restarts the 5.0 window in which paint shows the controls text. The
	 * force-win item records player 0's score and ends the frame.
	 */
	public final void onItemAction(Widget g, Item i) {
		if (g == gameScreen) {
			if (i == backButton) {
				// The slot is saved before the quit dialog opens.
				GameApp.saveSlot();
				GameApp.showMenu();
				MainMenuScreen.instance.showDialog(
					"Are you sure you want to quit? ", 33,
					34, true);
			}

			if (i == startButton) {
				GameApp.showMenu();
				MainMenuScreen.instance.showDialog(
					"Are you sure you want to concede the current rack?",
					23, 24, true);
			}

			if (i == helpButton) {
				MainMenuScreen.levelsLocked =
					!MainMenuScreen.levelsLocked;
				if (MainMenuScreen.levelsLocked) {
					gameTimer.clear();
					engine.stateTime = 0;
				}
				isShowingHelp = false;
			}

			if (i == nextButton) {
				isShowingHelp = false;
			}

			if (i == resetButton) {
				if (PoolGame2.activePlayer == 0)
					updateHighScore(PoolGame2.turnScore);
				if (PoolGame2.activePlayer == 0)
					recordMaxBreak(0, 5, PoolGame2.turnScore);
				PoolGame2.trickResult = 2;
				endFrame(0);
				isShowingHelp = false;
			}
		}

		// Once the menu is closed, the soft keys of the current state are put back.
		if (!isShowingHelp) {
			setButtonLabels(engine.state);
		}
	}

	/**
	 * Leaves the game after a match, but only while GameApp is in state 2. In stage 0, a win
	 * (lastTurnResult 0) unlocks the rank after the current one unless it is the last. The save is
	 * then deleted, and the next screen depends on playerType. Stage 4 deletes the save too, and
	 * other stages go to the menu.
	 */
	private static void advanceTurn() {
		if (GameApp.state != 2) {
			return;
		}

		if (MainMenuScreen.gameStage == 0) {
			if (PoolGame2.lastTurnResult == 0) {
				// Example: with three ranks and the current rank at index 1, index 2 is unlocked;
				// with the current rank at index 2, nothing is.
				int levelIndex = QuickMatchScreen
					.indexOfRank(PoolGame2.rackIndex);
				int nextLevel = -1;
				if (levelIndex < QuickMatchScreen.rankOrder.length -
					1) {
					nextLevel = levelIndex + 1;
				}

				if (nextLevel != -1) {
					MainMenuScreen.updateUnlockProgress(
						0,
						nextLevel);
				}
			}
		}

		if (MainMenuScreen.gameStage == 0) {
			GameApp.deleteSave(MainMenuScreen.selectedMode);
			switch (PoolGame2.playerType) {
				case 0:
					if (PoolGame2.nominationMode == 0) {
						GameApp.showScreen(
							MainMenuScreen.mainMenu);
					} else {
						GameApp.showScreen(
							MainMenuScreen.gameView);
					}
					break;
				case 2:
				case 3:
					GameApp.showScreen(
						MainMenuScreen.placeholderMenu);
					break;
				default:
					GameApp.showMenu();
					break;
			}

		} else {
			if (MainMenuScreen.gameStage == 4) {
				GameApp.deleteSave(MainMenuScreen.selectedMode);
				GameApp.showScreen(
					MainMenuScreen.placeholderMenu);
			} else
				GameApp.showMenu();
		}
	}

	/**
	 * Frees the table art and sprite archives. The loaded markers go to -1 so loadCamera fetches
	 * the art again. Failures are printed and swallowed.
	 */
	public final void unload() {
		gameTimer.release();

		try {
			cachedImage = null;
			loadedCamera = -1;
			loadedCameraType = -1;
			gameImage = null;
			buttonImage = null;
			arrowImage = null;
			ballImage = null;
			cueImage = null;
			shadowImage = null;
			tableImage = null;

			textFont.releaseAll();
			QuickMatchScreen.archive.releaseAll();
			smallFont.releaseAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the top camera's art and lays out the menu again. Failures are printed.
	 */
	private void reloadView() {
		try {
			loadCamera(0);
			layoutMenu(gameScreen);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the table art for a camera and sets cameraHeight, plus the scroll limits for camera 0.
	 * Camera 0 uses four edge images drawn around a filled rectangle. Other cameras use one
	 * background per type plus optional cushion and pocket overlays.
	 */
	private void loadCamera(int cameraIndex) {
		// Reloads only when the camera changes and the constructor has finished. Camera 0 keeps
		// its four edge images once loaded.
		if (this.loadedCamera != cameraIndex && isLoaded) {
			needsRedraw = true;
			if (cameraIndex == 0) {
				if ((ballImage != null &&
					cueImage != null &&
					shadowImage != null &&
					tableImage != null)) {
					// All four edge images are still loaded, so only cameraHeight is refreshed
					// from the left image.
					cameraHeight = shadowImage.getHeight();
				} else {
					ballImage =
						FontLoader.findImage(
							"/cam_0_top.png");
					cueImage =
						FontLoader.findImage(
							"/cam_0_bottom.png");
					shadowImage =
						FontLoader.findImage(
							"/cam_0_left.png");
					tableImage =
						FontLoader.findImage(
							"/cam_0_right.png");
					cameraHeight = shadowImage.getHeight();
				}
			} else {
				// Other cameras reload art only when their type changes. Cameras that share a type
				// reuse the images.
				if (this.loadedCameraType !=
					cameraTypes[cameraIndex]) {
					// A type change drops the previous type's background, cushion and pocket art
					// before the new art is loaded.
					gameImage = null;
					buttonImage = null;
					arrowImage = null;

					Image bgImg;
					int camIndex =
						cameraTypes[cameraIndex];
					// Type 0 reuses the left edge image as its background, loading the four edge
					// images first if any is missing.
					switch (camIndex) {
						case 0:
							if ((ballImage == null ||
								cueImage == null ||
								shadowImage == null ||
								tableImage == null)) {
								ballImage =
									FontLoader.findImage(
										"/cam_0_top.png");
								cueImage =
									FontLoader.findImage(
										"/cam_0_bottom.png");
								shadowImage =
									FontLoader.findImage(
										"/cam_0_left.png");
								tableImage =
									FontLoader.findImage(
										"/cam_0_right.png");
								cameraHeight =
									shadowImage.getHeight();
							}
							bgImg = shadowImage;
							break;
						default:
							bgImg =
								FontLoader.findImage(cameraNames[camIndex] +
									".png");
							break;
					}

					gameImage =
						bgImg;
					int cushionType = cameraTypes[cameraIndex];
					// Cushion art exists only for types 1 to 4, and pocket art only for types 2 to
					// 4.
					buttonImage = (cushionType >= 1 &&
						cushionType <= 4) ? FontLoader
						.findImage(cushionNames[cushionType] +
							".png") : null;

					int pocketType = cameraTypes[cameraIndex];
					arrowImage = (pocketType >= 2 &&
						pocketType <= 4) ? FontLoader
						.findImage(pocketNames[pocketType] +
							".png") : null;

					this.loadedCameraType =
						cameraTypes[cameraIndex];
				}

				// A missing background leaves cameraHeight at 0.
				if (gameImage != null) {
					cameraHeight =
						gameImage.getHeight();
				} else {
					cameraHeight = 0;
				}
			}
			// Only the top camera scrolls. The scroll range is half of how much the art is taller
			// than the view.
			if (cameraIndex == 0) {
				viewHeight = cursorY - MainMenuScreen
					.barImage.getHeight2(0);
				// Example: art 400 high and a view 300 high give a scroll range of 50. With a
				// screen 320 high, viewOffset is 10.
				scrollRange =
					(cameraHeight - viewHeight) /
						2;
				viewOffset =
					(cursorY - viewHeight) / 2;
			}
			// The index is recorded last, so a later request for the same camera does nothing.
			this.loadedCamera = cameraIndex;
			// The next update treats one frame as zero time.
			skipFrames = 1;
		}
	}

	/**
	 * Starts a new best-of-3 match with no frames won. The argument is not read.
	 */
	public static void resetFrames(int resetTotals) {
		framesWon[0] = 0;
		framesWon[1] = 0;
		lastShotWon = false;
		totalFrames = 3;
	}

	/**
	 * Prepares a new rack. It closes the overlays, clears spin and fouls, sets half power (32768)
	 * and a small random aim value, and forces the camera to rebuild. It then resets the engine's
	 * turn and gives every ball a random stripe orientation.
	 */
	public final void resetRack() {
		isShowingHelp = false;
		isShowingOptions = false;

		needsRedraw = true;
		highScore = 0;
		// pocketRadius holds the aim angle, with 65536 per full turn.
		pocketRadius = PoolGame2.randomInRange(60, 68);
		spinX = 0;
		spinY = 0;
		powerScale = 32768;
		currentCamera = -1;
		foulCount = 0;
		pocketBalls = null;
		breakShot = false;
		engine.resetTurn();

		for (int i = 0; i < PoolGame2.ballCount;
			i++) {
			// Each component is a whole number from randomInRange(0, 10) scaled to 16.16.
			// Normalising keeps only the direction.
			ballRotations[i][0] = 65536 *
				PoolGame2.randomInRange(0, 10);
			ballRotations[i][1] = 65536 *
				PoolGame2.randomInRange(0, 10);
			ballRotations[i][2] = 65536 *
				PoolGame2.randomInRange(0, 10);
			Rect
				.normalizeTo3(
					ballRotations[i],
					ballRotations[i]);
		}

		updatePlayerLabels();
		Application.suspendAndSync();
	}

	/**
	 * Prepares the screen for newState. Input is cleared while GameApp is in state 2, and the fade
	 * restarts with screenState 1 and roundCount and lastTick at 0. It then sets the per-state
	 * texts and counters, and chooses the soft key labels and the hint text.
	 */
	public static void handleState(int newState) {
		if (GameApp.state == 2) {
			GameCanvas.resetInput();
		}

		roundCount = 0;
		screenState = 1;
		lastTick = 0;

		switch (newState) {
			// Turn start clears the next ball panel, spin and the aim preview, and sets half power
			// and the fastest aim speed.
			case 1: {
				nextPanelTime = 0;
				nextPanelOffset = (nextLabelWidth < 0) ? -(-nextLabelWidth << 16)
					: nextLabelWidth << 16;
				nextPanelBall = -1;
				spinX = 0;
				spinY = 0;
				powerScale = 32768;
				shotCount = 3;
				aimReady = false;
				holdCountA = 0;
				holdCountB = 0;
				System.out.println("44444");
				updateScoreLabels();

				foulCount = 0;
				break;
			}
			// Fouls are cleared only when aiming follows the turn start state.
			case 2: {
				if (engine.previousState == 1) {
					foulCount = 0;
				}
				aimReady = false;
				break;
			}
			case 4: {
				isSpinBackward = true;
				break;
			}
			// Shooting: isLocked is set when canNominate is false, and the controls text is
			// hidden.
			case 5: {
				if (!PoolGame2.canNominate) {
					isLocked = true;
				}

				MainMenuScreen.levelsLocked = false;
				break;
			}
			case 6: {
				// The normal outcome text is built unless playerType is 3, or 4 without
				// breakPending; those get trick feedback with the attempts left. Example:
				// pendingResult 0 with turnScore 2 gives "2 BALLS POTTED", with "TURN OVER" on the
				// next line.
				if (PoolGame2.playerType != 3 &&
					(PoolGame2.playerType != 4 ||
						PoolGame2.breakPending)) {
					messageText = "";
					switch (PoolGame2.pendingResult) {
						case -10:
							messageText += "" +
								playerNames[PoolGame2.nextPlayer()] +
								" HAS TWO SHOTS";
							break;
						case -9:
							messageText += "" +
								playerNames[PoolGame2.nextPlayer()] +
								" HAS BALL IN HAND";
							break;
						case -6: {
							String msg = selectedMode == 3
								? "You must pot the nominated ball or cause 2 balls and the cue ball to hit a cushion."
								: "You must pot a ball or cause 4 balls to hit a cushion.";
							messageText = messageText + "ILLEGAL BREAK\n" + msg;
							break;
						}
						case -5:
							messageText += "GAME OVER";
							break;
						case -4:
							if (selectedMode == 4) {
								if (PoolGame2.playerScores[PoolGame2.activePlayer] >
									0) {
									messageText = "LIFE LOST";
								} else {
									messageText = "PLAYER " + (PoolGame2.activePlayer + 1) +
										"\nIS ELIMINATED";
								}
							} else {
								messageText = "LIFE LOST";
							}
							break;
						case -3:
							messageText = "TURN OVER";
							break;
						case 0:
							if (PoolGame2.turnScore ==
								0) {
								messageText = "NOTHING POTTED";
							} else if (PoolGame2.turnScore == 1) {
								messageText = "1 BALL POTTED";
							} else {
								messageText = PoolGame2.turnScore +
									" " + "BALLS POTTED";
							}

							messageText += "\nTURN OVER";
							break;
						case 3:
							messageText = "BALL POTTED\nTURN OVER";
							break;
						default:
							break;
					}
				} else if (PoolGame2.trickResult ==
					0) {
					messageText = "Now you try.\n";
					messageText += "You have " + PoolGame2.attemptsLeft + " attempts left.\n";
				} else {
					if (!PoolGame2.pottedCorrect) {
						messageText = "You must pot the correct balls!\n";
					} else if (!PoolGame2.hitCorrectFirst) {
						messageText = "You must hit the correct ball first!\n";
					} else {
						messageText = "$game.outcome.trick.fail.line0$\n";
					}
					messageText += "You have " + PoolGame2.attemptsLeft;
					// The wording is singular only when exactly one attempt is left.
					if (PoolGame2.attemptsLeft == 1) {
						messageText += " attempt left.\n";
					} else {
						messageText += " attempts left.\n";
					}
				}
				showMessage(messageText, 0, 0);

				if (engine.previousState != 7) {
				}
				break;
			}
			// The end-of-frame headline is rebuilt in gameTimer and moved two menuCanvas lines
			// down. Older effects are cleared and the headline is added as a new effect.
			case 12: {
				gameTimer.clear();

				if (MainMenuScreen.gameStage == 0) {
					if (PoolGame2.playerCount > 2) {
						int player = PoolGame2.getLeadingPlayer();
						gameTimer.append(menuCanvas, "PLAYER " +
							(player + 1) + "\n");
						gameTimer.append(menuCanvas, "WINS");
					} else {
						String winner;
						// With nominationMode 0 the text names the winning player; otherwise it
						// reads YOU WIN or YOU LOSE. Results 4 and 5 take the name from
						// playerNames and add CONCEDED!.
						boolean isSingle = (PoolGame2
							.nominationMode == 0);

						switch (PoolGame2.lastTurnResult) {
							case 0:
								winner = isSingle ? "PLAYER 1 WINS"
									: "YOU WIN";
								break;
							case 1:
								winner = isSingle ? "PLAYER 2 WINS"
									: "YOU LOSE";
								break;
							case 4:
								winner = playerNames[0];
								break;
							case 5:
								winner = playerNames[1];
								break;
							default:
								winner = "ERROR!";
								break;
						}

						gameTimer.append(menuCanvas, winner +
							"\n");
						if (PoolGame2.lastTurnResult == 4 ||
							PoolGame2.lastTurnResult == 5)
							gameTimer.append(menuCanvas, "CONCEDED!\n");
					}
				} else if (MainMenuScreen.gameStage != 1) {
					if (MainMenuScreen.gameStage == 4) {
						if (PoolGame2.playerType == 3) {
							if (PoolGame2.trickResult == 2) {
								gameTimer.append(menuCanvas,
									"Well done, trick complete!");
							} else {
								gameTimer.append(menuCanvas, "Unlucky");
							}
						}
					} else if (MainMenuScreen.gameStage == 5 && PoolGame2.playerType == 6) {
						GameApp.deleteSave(MainMenuScreen.selectedMode);
					}
				}

				gameTimer.layout();
				SceneCanvas.clearEffects();
				gameTimer.bounds.y =
					(short) (menuCanvas.getTotalWidth() << 1);
				SceneCanvas.addEffect(
					gameTimer, 17, 500, 500);
				break;
			}
			case 15: {
				showMessage(blankText, 2, 0);
				break;
			}
			// Foul text starts with "FOUL!" and a new line; outcomes 1 and 9 replace it entirely.
			// Example: outcome 2 becomes "FOUL!\nSCRATCH\n" once the trailing new line is added.
			case 17: {
				foulText = "FOUL!\n";

				switch (PoolGame2.nextOutcome) {
					case 1:
						foulText = "MISS";
						break;
					case 2:
						foulText += "SCRATCH";
						break;
					case 3:
						foulText += "POTTED ILLEGAL BALL";
						break;
					case 4:
						foulText += "HIT ILLEGAL BALL";
						break;
					case 5:
						foulText += "ILLEGAL BREAK";
						break;
					case 6:
						foulText += "DIDN'T HIT RAIL";
						break;
					case 7:
						foulText += "FOUL ON " +
							(selectedMode == 2 ? "9"
								: "8");
						break;
					case 8:
						foulText += "DID NOT NOMINATE";
						break;
					case 9:
						foulText = "TIME FOUL";
						break;
					default:
						break;
				}

				foulText += "\n";
				showMessage(foulText, 0, 0);
				break;
			}
			// With no frames won yet, a random player breaks. Otherwise the break passes to the
			// player other than engine.lastPlayer.
			case 21: {
				if (framesWon[0] == 0 &&
					framesWon[1] == 0) {
					PoolGame2.activePlayer =
						PoolGame2
							.randomInRange(0, 1);
					showMessage(
						playerNames[PoolGame2.activePlayer] +
							" has won the toss and will break first.",
						0, 0);
				} else {
					PoolGame2.activePlayer =
						1 -
							engine.lastPlayer;
					showMessage(playerNames[PoolGame2.activePlayer] +
						" to break.", 0, 0);
				}
				PoolGame2.updateNominateFlag();
				break;
			}
			default:
				break;
		}

		if (MainMenuScreen.levelsLocked) {
			gameTimer.clear();
		}

		setButtonLabels(newState);

		// The hint follows engine.state rather than newState. State 11 keeps the previous hint,
		// and unlisted states clear it.
		switch (engine.state) {
			case 2:
				hintText = "AIM";
				break;
			case 3:
				hintText = "SPIN";
				break;
			case 4:
				hintText = "POWER";
				break;
			case 8:
				hintText = "VIEW";
				break;
			case 9:
				hintText = "SELECT BALL";
				break;
			case 10:
				hintText = "MOVE BALL";
				break;
			case 11:
				break;
			case 13:
				hintText = "NOMINATE BALL";
				break;
			case 14:
				hintText = "NOMINATE POCKET";
				break;
			case 19:
				if (selectedMode ==
					5) {
					hintText = "BONUS POOL";
				} else if (selectedMode == 3) {
					hintText = "STRAIGHT POOL";
				} else {
					hintText = "KILLER POOL";
				}
				break;
			case 20:
				if (selectedMode ==
					5 ||
					selectedMode ==
						3) {
					hintText = "SCORE";
				} else {
					System.out.println(
						"Hitting this one");
					hintText = "LIVES LEFT";
				}
				break;
			default:
				hintText = null;
		}
	}

	/**
	 * Sets the mode. For playerType 0, the rules are reset for two players and the table is reset.
	 * The player count state 19 follows when nominationMode is 0 and the mode's rack size is above
	 * 2. Types 2, 3 and 4 then enter the intro state 11.
	 */
	public static void startGame(int gameType) {
		selectedMode = gameType;
		if (PoolGame2.playerType == 0) {
			PoolGame2.resetRules(
				selectedMode,
				2);
			engine.resetTable();
			if (PoolGame2.nominationMode == 0 &&
				PoolGame2.getRackSize(
					selectedMode) > 2) {
				engine.setGameState(19);
			}
		}

		gameTimer.clear();
		if (PoolGame2.playerType == 3 ||
			PoolGame2.playerType == 4 ||
			PoolGame2.playerType == 2) {
			System.out.println("Starting game intro");
			engine.setGameState(11);
		} else {
			System.out.println("Not doing anything!!!");
		}
	}

	/**
	 * True in the aim, spin, power, view and ball placement states, the states in which the
	 * controls text may show.
	 */
	private static boolean isAimingState() {
		if (engine.state == 2 || engine.state == 3 ||
			engine.state == 4 ||
			engine.state == 8 ||
			engine.state == 10) {
			return true;
		}

		return false;
	}

	/**
	 * Sets 2000 units of frameDelta.
	 */
	static void resetMessageTimer() {
		messageTimer = 2000;
	}

	// Sets the 3D viewport; with center set it is letterboxed to the camera aspect ratio
	private static void drawHorizon(int ypos, boolean center) {
		// A centred view is letterboxed; the else branch gives other cameras the full screen,
		// offset by ypos.
		if (center) {
			// The letterbox height is width / 0.75. Example: 240 wide gives 320 high, centred
			// vertically.
			int h = MathUtil.div(cursorX < 0 ? -(-cursorX << 16) : cursorX << 16,
				aspectRatio);
			h = h < 0 ? -(-h >> 16)
				: h >> 16;

			Renderer.setViewport(0,
				ypos + (cursorY - h >> 1),
				cursorX, h);
		} else {
			Renderer.setViewport(0, ypos, cursorX,
				cursorY);
		}
	}

	// Scrolls the view gradually so that the given table point stays on screen
	private void projectAim(int[] target) {
		// The point is raised to pocketHalfRadius, the height at which balls and guides are drawn.
		// It is projected with an unscrolled viewport, so offsetY measures its place in the view.
		tmpPoint[0] = target[0];
		tmpPoint[1] = target[1];
		tmpPoint[2] = TableGeometry.pocketHalfRadius;
		drawHorizon(0, true);
		Renderer.projectPoint(screenPoints[0],
			tmpPoint);
		int offsetY = ((screenPoints[0][1] < 0)
				? -(-screenPoints[0][1] >> 16)
				: screenPoints[0][1] >> 16) -
			viewHeight / 2;
		// The aim point's offset from the view centre is scaled by 4 times the range and clamped.
		// The view scrolls past the point so more of the table ahead is shown.
		int dist = MathUtil
			.clamp(-4 * scrollRange *
					offsetY / viewHeight,
				-scrollRange, scrollRange) -
			(cursorY - viewHeight) / 2;

		// Example: scrollRange 50, viewHeight 300 and a point 30 pixels below centre give -4 * 50
		// * 30 / 300 = -20. Subtracting (320 - 300) / 2 = 10 on a 320-high screen makes dist -30.
		if (dist != scrollY) {
			// The scroll speed is at least 75 pixels a second, and 3 times the distance when
			// further off. Steps move one pixel at a time so they never overshoot.
			int speed = MathUtil.max(75,
				MathUtil.abs(scrollY - dist) * 3);
			int steps = MathUtil
				.mul(speed < 0 ? -(-speed << 16)
					: speed << 16,
					Application.tickBudget);
			// Example: speed 75 and a tickBudget of 2621, about 0.04, give 75 * 2621 = 196575,
			// which is 2 whole steps.
			steps = steps < 0 ? -(-steps >> 16)
				: steps >> 16;
			for (int i = 0; i < steps; i++) {
				if (dist < scrollY) {
					scrollY--;
				} else if (dist > scrollY) {
					scrollY++;
				}
			}
		}

		// The viewport is set again with the new scroll, so the rest of paint projects into the
		// scrolled view.
		drawHorizon(scrollY, true);
		needsRedraw = true;
	}

	/**
	 * Runs one frame. Input handling sits in the labelled block, so a handler can leave it early
	 * with break input while the fade, blink, engine tick and preview still run. Adjustments from
	 * held keys come after the input block. Nothing past the fade runs while the game menu is
	 * open.
	 */
	public final void update() {
		if (GameCanvas.paused) {
			return;
		}

		input: {
			// While the menu is open, key 65536 closes it. Other input goes to the menu and is
			// then cleared, so the table underneath does not act on it.
			if (isShowingHelp) {
				int cancelKey = 65536;
				if (GameCanvas.isJustPressed(cancelKey)) {
					isShowingHelp = false;
					setButtonLabels(engine.state);
				} else {
					menuScreen.update();
					GameCanvas.resetInput();
				}
			} else {
				// Case 2 falls through into 3 and 4 on purpose, so the aim state also handles the
				// view and back keys.
				switch (engine.state) {
					case 0: {
						// playerType 0 goes to the break toss state 21 first; other types go
						// straight to turn start.
						int okKey = 16;
						if (GameCanvas.isJustPressed(okKey)) {
							foulCount = 0;
							if (PoolGame2.playerType ==
								0) {
								setScreen(21);
								break;
							}
							setScreen(1);
						}
						break;
					}
					case 2: {
						// Taps of keys 2 and 4 are counted, and the key mask 9 clears both counts.
						int adjustKey = 2;
						if (GameCanvas.isJustPressed(adjustKey)) {
							holdCountA++;
						}

						adjustKey = 4;
						if (GameCanvas.isJustPressed(adjustKey)) {
							holdCountB++;
						}

						adjustKey = 9;
						if (GameCanvas.isJustPressed(adjustKey)) {
							holdCountA = 0;
							holdCountB = 0;
						}
					}
					case 3:
					case 4: {
						// Key 32768 opens the view state from aim, spin or power.
						int nextKey = 32768;
						if (GameCanvas.isJustPressed(nextKey)) {
							setScreen(8);
							break input;
						}
						int menuKey = 65536;
						if (GameCanvas.isJustPressed(menuKey)) {
							if (engine.state ==
								2) {
								if (MainMenuScreen.gameStage != 4 &&
									PoolGame2.needsCueMove) {
									setScreen(10);
									break input;
								}
								updateMenu();
								break input;
							}
							if (engine.state > 2 &&
								engine.state < 5) {
								// Back from spin goes to aim, and back from power goes to spin.
								// Aim itself opens the menu, or opens cue placement when the ball
								// is in hand.
								setScreen(engine.state - 1);
							}
							break input;
						}
						break;
					}
					case 6: {
						if (MainMenuScreen.gameStage != 3 &&
							undoStates.size() > 0) {
							int menuKey = 65536;
							if (GameCanvas.isJustPressed(menuKey)) {
							}
						}
						break;
					}
					case 8: {
						// Key 32768 or OK leaves the view state, and the menu key opens the game
						// menu.
						int nextKey = 32768;
						if (!GameCanvas.isJustPressed(nextKey)) {
							int okKey = 16;
							if (!GameCanvas.isJustPressed(okKey)) {
								int menuKey = 65536;
								if (GameCanvas.isJustPressed(menuKey)) {
									updateMenu();
									break input;
								}
								break;
							}
						}
						// From the view state, either key returns to whichever state opened the
						// view.
						setScreen(engine.previousState);
						break input;
					}
					case 9: {
						// Direction keys move the selection to the nearest ball in that direction.
						// The camera axes are used, so the choice matches the screen.
						int nextKey = 2;
						if (GameCanvas.isJustPressed(nextKey)) {
							selectedBall = findNearestBall(selectedBall, axisRight, false);
							break;
						}
						int prevKey = 4;
						if (GameCanvas.isJustPressed(prevKey)) {
							selectedBall = findNearestBall(selectedBall, axisRight, true);
							break;
						}
						int upKey = 1;
						if (GameCanvas.isJustPressed(upKey)) {
							selectedBall = findNearestBall(selectedBall, axisUp, false);
							break;
						}
						int dnKey = 8;
						if (GameCanvas.isJustPressed(dnKey)) {
							selectedBall = findNearestBall(selectedBall, axisUp, true);
						}
						break;
					}
					case 10: {
						int nextKey = 32768;
						if (GameCanvas.isJustPressed(nextKey)) {
							setScreen(8);
							break input;
						}
						int menuKey = 65536;
						if (GameCanvas.isJustPressed(menuKey)) {
							updateMenu();
							break input;
						}
						break;
					}
					case 12: {
						int menuKey = 65536;
						if (GameCanvas.isJustPressed(menuKey) && undoStates.size() > 0) {
						}
						break;
					}
					case 13: {
						int nextKey = 2;
						if (GameCanvas.isJustPressed(nextKey)) {
							int nextBall = findNearestBall(
								PoolGame2.targetBall, axisRight, false);
							// findNearestBall returns its start ball when nothing lies in that
							// direction. The cue ball, ball 0, is never chosen, so the nomination
							// stays unless a real ball is found.
							if (nextBall != 0) {
								System.out.println(
									"nominatedBall - " +
										PoolGame2.targetBall);
								PoolGame2.targetBall = nextBall;
							}
							break;
						}
						int prevKey = 4;
						if (GameCanvas.isJustPressed(prevKey)) {
							int prevBall = findNearestBall(
								PoolGame2.targetBall, axisRight, true);
							if (prevBall != 0) {
								System.out.println(
									"nominatedBall - " +
										PoolGame2.targetBall);
								PoolGame2.targetBall = prevBall;
							}
							break;
						}
						int upKey = 1;
						if (GameCanvas.isJustPressed(upKey)) {
							int upBall = findNearestBall(
								PoolGame2.targetBall, axisUp, false);
							if (upBall != 0) {
								System.out.println(
									"nominatedBall - " +
										PoolGame2.targetBall);
								PoolGame2.targetBall = upBall;
							}
							break;
						}
						int dnKey = 8;
						if (GameCanvas.isJustPressed(dnKey)) {
							int dnBall = findNearestBall(
								PoolGame2.targetBall, axisUp, true);
							if (dnBall != 0) {
								System.out.println(
									"nominatedBall - " +
										PoolGame2.targetBall);
								PoolGame2.targetBall = dnBall;
							}
							break;
						}
						int selKey = 16;
						// OK moves on to choosing a pocket, and back returns to the power state.
						if (GameCanvas.isJustPressed(selKey)) {
							setScreen(14);
							break;
						}
						int backKey = 65536;
						if (GameCanvas.isJustPressed(backKey)) {
							setScreen(4);
						}
						break;
					}
					// Pockets are numbered in a 2-wide by 3-tall grid: even numbers on one side,
					// odd on the other, and each row 2 apart. The parity checks stop a left or
					// right press from crossing a row.
					case 14: {
						// Example: from pocket 3, key 2 moves to 2, and from pocket 4, key 1 moves
						// to 2. Pockets 0 and 1 ignore key 1, and pockets 4 and 5 ignore key 8.
						int nextKey = 2;
						if (GameCanvas.isJustPressed(nextKey) &&
							PoolGame2.targetPocket % 2 != 0) {
							PoolGame2.targetPocket = MathUtil
								.clamp(PoolGame2.targetPocket -
									1, 0, 4);
						}

						int prevKey = 4;
						if (GameCanvas.isJustPressed(prevKey) &&
							PoolGame2.targetPocket % 2 == 0) {
							PoolGame2.targetPocket = MathUtil
								.clamp(PoolGame2.targetPocket +
									1, 1, 5);
						}

						int upKey = 1;
						if (GameCanvas.isJustPressed(upKey) &&
							PoolGame2.targetPocket > 1) {
							PoolGame2.targetPocket = MathUtil
								.clamp(PoolGame2.targetPocket -
									2, 0, 3);
						}

						int dnKey = 8;
						if (GameCanvas.isJustPressed(dnKey) &&
							PoolGame2.targetPocket < 4) {
							PoolGame2.targetPocket = MathUtil
								.clamp(PoolGame2.targetPocket +
									2, 2, 5);
						}

						int selKey = 16;
						if (GameCanvas.isJustPressed(selKey)) {
							// The shot itself was started in processPower. Confirming the pocket
							// saves the state and moves to the shooting state.
							PoolGame2.needsCueMove
								= false;
							savedState = engine.saveState();
							setScreen(5);
							break;
						}
						int backKey = 65536;
						if (GameCanvas.isJustPressed(backKey)) {
							// Back from pocket nomination returns to power when ball selection was
							// skipped for the mode 0 ball 8 case.
							if (selectedMode == 0 && PoolGame2.targetBall == 8) {
								setScreen(4);
								break;
							}
							setScreen(13);
						}
						break;
					}
					case 15: {
						// 32784 is the OK key (16) combined with 32768, so either key dismisses.
						int dismissKey = 32784;
						if (GameCanvas.isJustPressed(dismissKey)) {
							blankText = "";
							setScreen(returnState);
						}
						int menuKey = 65536;
						if (GameCanvas.isJustPressed(menuKey)) {
							updateMenu();
							break input;
						}
						break;
					}
					case 17: {
						// OK dismisses the foul message and moves to the outcome state 6.
						int selKey = 32784;
						if (GameCanvas.isJustPressed(selKey)) {
							blankText = "";
							setScreen(6);
						}
						int menuKey = 65536;
						if (GameCanvas.isJustPressed(menuKey) && undoStates.size() > 0) {
							break input;
						}
						break;
					}
					case 19: {
						int addKey = 1;
						if (GameCanvas.isJustPressed(addKey)) {
							// The player count is clamped between 2 and the rack size of the mode.
							PoolGame2.playerCount = MathUtil
								.clamp(PoolGame2.playerCount + 1, 2, PoolGame2.getRackSize(selectedMode));
						}

						int subKey = 8;
						if (GameCanvas.isJustPressed(subKey)) {
							PoolGame2.playerCount = MathUtil
								.clamp(PoolGame2.playerCount - 1, 2, PoolGame2.getRackSize(selectedMode));
						}
						break;
					}
					case 21: {
						int okKey3 = 16;
						if (GameCanvas.isJustPressed(okKey3)) {
							setScreen(1);
						}
						break;
					}
					default:
						break;
				}

				// Tap adjustments apply only while no fade runs. In the aim state, keys 8 and 1
				// step the aim speed between 0 and 3.
				if (screenState == 0) {
					if (engine.state ==
						2) {
						int speedKey = 8;
						if (GameCanvas.isJustPressed(speedKey) && shotCount >
							0) {
							shotCount--;
						}
						speedKey = 1;
						if (GameCanvas.isJustPressed(speedKey) && shotCount <
							3) {
							shotCount++;
						}
					}

					if (engine.state ==
						3) {
						// Each spin tap moves 11946, about 0.18, and the snap on release then
						// lands it on the next third. From 0, 11946 times 3 is 35838, which rounds
						// up to 65536 and divides back to 21845, one third.
						int adjustKey = 8;
						if (GameCanvas.isJustPressed(adjustKey)) {
							spinY = spinY - 11946;
						}

						adjustKey = 1;
						if (GameCanvas.isJustPressed(adjustKey)) {
							spinY = spinY + 11946;
						}

						adjustKey = 2;
						if (GameCanvas.isJustPressed(adjustKey)) {
							spinX = spinX - 11946;
						}

						adjustKey = 4;
						if (GameCanvas.isJustPressed(adjustKey)) {
							spinX = spinX + 11946;
						}
					}

					if (engine.state ==
						4 && engine.isFreeShot()) {
						// Manual power taps move 512, under one percent; the snap on release
						// rounds the result to a bar segment.
						int adjustKey = 8;
						if (GameCanvas.isJustPressed(adjustKey)) {
							powerScale -= 512;
						}

						adjustKey = 1;
						if (GameCanvas.isJustPressed(adjustKey)) {
							powerScale += 512;
						}
					}
				}
			}
		}

		if (screenState == 0) {
			if (engine.state ==
				3) {
				int releaseKey = 8;
				if (GameCanvas.isJustReleased(releaseKey)) {
					// When a spin key is released, spin snaps to the nearest third so it matches a
					// grid cell. aimReady is cleared so the guide is simulated again.
					spinY = fixedDivide(spinY, 3);
					aimReady = false;
				}

				releaseKey = 1;
				if (GameCanvas.isJustReleased(releaseKey)) {
					spinY = fixedDivide(spinY, 3);
					aimReady = false;
				}

				releaseKey = 2;
				if (GameCanvas.isJustReleased(releaseKey)) {
					spinX = fixedDivide(spinX, 3);
					aimReady = false;
				}

				releaseKey = 4;
				if (GameCanvas.isJustReleased(releaseKey)) {
					spinX = fixedDivide(spinX, 3);
					aimReady = false;
				}
			}

			if (engine.state ==
				4) {
				// The key mask 9 covers keys 1 and 8.
				int releaseKey = 9;
				if (GameCanvas.isJustReleased(releaseKey) && engine.isFreeShot()) {
					// When the power keys are released, power snaps to one of the 28 bar segments.
					powerScale = fixedDivide(powerScale, 28);
					aimReady = false;
				}
			}
		}

		// These flags feed the arrow sprites in drawBar. They stay false on automatic-power shots.
		int upKey = 1;
		upHeld = GameCanvas.isPressed(upKey) &&
			engine.isFreeShot();
		int downKey = 8;
		downHeld = GameCanvas.isPressed(downKey) &&
			engine.isFreeShot();

		// After a camera load, one frame is treated as zero time. The time spent loading images
		// then does not jump animations or physics.
		if (skipFrames > 0) {
			Application.frameDelta = 0;
			Application.tickBudget = 0;
			skipFrames--;
		}

		if (screenState !=
			0) {
			// The transition runs for 16384 ticks (0.25 in 16.16). Multiplying by 262144 (4.0)
			// maps this to 0..65536. State 1 eases in; state 2 eases out and then applies
			// pendingScreen.
			roundCount = MathUtil.clamp(roundCount + Application.tickBudget, 0, 16384);

			// Example: with a tickBudget of 4096 per frame, the fade takes four frames, and in
			// state 1 lastTick rises through 16384, 32768, 49152 and 65536.
			if (screenState ==
				1) {
				lastTick = MathUtil.mul(
					roundCount, 262144);
			} else {
				lastTick = 65536 -
					MathUtil.mul(roundCount,
						262144);
			}

			// A finished fade-out applies pendingScreen, and a finished fade-in returns to the
			// idle screenState 0.
			if (roundCount >=
				16384) {
				roundCount = 0;
				if (screenState ==
					2) {
					engine
						.setGameState(pendingScreen);
				} else {
					screenState =
						0;
				}
			}
		} else {
			// With no fade running, everything is drawn fully in.
			lastTick = 65536;
		}

		// While the menu is open, the timers, state logic and engine stay frozen.
		if (isShowingHelp) {
			return;
		}

		blinkTimer += Application.frameDelta;
		if (blinkTimer > blinkInterval) {
			blinkOn = !blinkOn;
			blinkTimer -= blinkInterval;
		}

		messageTimer -= Application.frameDelta;
		int delta = Application.tickBudget;

		if (screenState ==
			0) {
			switch (engine.state) {
				// With canNominate set and no breakPending, planAiShot runs when turnStart is set
				// and endTurn runs otherwise. Without canNominate, OK starts aiming, or starts
				// ball placement when the cue ball must be moved.
				case 1: {
					PoolGame2
						.updateNominateFlag();

					if (PoolGame2.canNominate &&
						!PoolGame2.breakPending) {
						if (PoolGame2.turnStart) {
							engine
								.planAiShot();
						} else {
							PoolGame2.endTurn(PoolGame2.activePlayer);
						}
						break;
					}

					int confirmKey = 16;
					if (GameCanvas.isJustPressed(confirmKey)) {
						if (PoolGame2.needsCueMove) {
							// The ball in hand is the cue ball.
							selectedBall = 0;
							setScreen(10);
						} else {
							setScreen(2);
						}
					}
					break;
				}
				case 2: {
					// Held keys 2 and 4 turn the aim by aimSpeeds[shotCount] per 1.0 of tickBudget
					// and mark the preview stale.
					int adjustKey = 2;
					if (GameCanvas.isPressed(adjustKey)) {
						pocketRadius =
							pocketRadius +
								MathUtil.mul(
									delta,
									aimSpeeds[shotCount]);
						aimReady = false;
					}
					adjustKey = 4;
					if (GameCanvas.isPressed(adjustKey)) {
						pocketRadius =
							pocketRadius -
								MathUtil.mul(
									delta,
									aimSpeeds[shotCount]);
						aimReady = false;
					}

					// Wraps the aim angle into the range 0..65536. The step is 65537, so one full
					// turn maps 65536 back onto -1 rather than 0, and the loops end in either
					// case.
					while (pocketRadius < 0) {
						pocketRadius += 65537;
					}

					while (pocketRadius > 65536) {
						pocketRadius -= 65537;
					}

					int nextKey = 16;
					if (GameCanvas.isJustPressed(nextKey)) {
						setScreen(3);
					}
					break;
				}
				case 3: {
					// Held direction keys move the spin point at 1.0 per 1.0 of tickBudget.
					int adjustKey = 2;
					if (GameCanvas.isPressed(adjustKey)) {
						spinX = spinX -
							MathUtil.mul(
								delta, 65536);
					}
					adjustKey = 4;
					if (GameCanvas.isPressed(adjustKey)) {
						spinX = spinX +
							MathUtil.mul(
								delta, 65536);
					}
					adjustKey = 1;
					if (GameCanvas.isPressed(adjustKey)) {
						spinY = spinY +
							MathUtil.mul(
								delta, 65536);
					}
					adjustKey = 8;
					if (GameCanvas.isPressed(adjustKey)) {
						spinY = spinY -
							MathUtil.mul(
								delta, 65536);
					}

					spinX = MathUtil.clamp(spinX,
						-65536, 65536);
					spinY = MathUtil.clamp(spinY,
						-65536, 65536);

					int absX =
						MathUtil.abs(spinX);
					int absY =
						MathUtil.abs(spinY);
					int sum = absX + absY;

					// Keep the spin point inside the diamond |x| + |y| <= 1
					if (sum > 65536) {
						// The larger component stays and the other is cut to fit. Example: spinX
						// 0.75 and spinY 0.5 sum to 1.25, so spinY becomes 1.0 - 0.75 = 0.25 with
						// its sign kept.
						if (absX > absY) {
							spinY = ((spinY > 0
									? 1
									: ((spinY < 0) ? -1 : 0)) *
								(65536 -
									absX));
						} else {
							spinX = ((spinX > 0
									? 1
									: ((spinX < 0) ? -1 : 0)) *
								(65536 -
									absY));
						}
					}

					int nextKey = 16;
					if (GameCanvas.isJustPressed(nextKey)) {
						setScreen(4);
					}
					break;
				}
				case 4: {
					processPower();
					break;
				}
				case 6: {
					processOutcome();
					break;
				}
				case 8: {
					// Held keys 2 and 4 scroll the view 8 pixels a frame, clamped to the size of
					// the table art.
					int adjustKey = 2;
					if (GameCanvas.isPressed(adjustKey)) {
						scrollY = scrollY +
							8;
						needsRedraw = true;
					}

					adjustKey = 4;
					if (GameCanvas.isPressed(adjustKey)) {
						scrollY = scrollY -
							8;
						needsRedraw = true;
					}

					scrollY = MathUtil.clamp(scrollY, -scrollRange -
						viewOffset, scrollRange - viewOffset);
					drawHorizon(scrollY, true);
					break;
				}
				case 9: {
					int selKey = 16;
					if (GameCanvas.isJustPressed(selKey)) {
						setScreen(10);
					}
					break;
				}
				case 10: {
					processMoveBall();
					break;
				}
				case 11: {
					// Intro state: OK returns to the state that was running before.
					int cancelKey2 = 16;
					if (GameCanvas.isJustPressed(cancelKey2)) {
						setScreen(engine.previousState);
					}
					break;
				}
				case 12: {
					int selKey = 32784;
					// stateTime must pass 1.0 before input is accepted, so the key press that
					// ended the frame cannot skip the result screen.
					if (GameCanvas.isJustPressed(selKey) && engine.stateTime > 65536) {
						if (MainMenuScreen.gameStage ==
							1) {
							boolean over =
								isMatchOver();
							if (!over) {
								resetRack();
								GameApp.setState(2);
								break;
							}
							advanceTurn();
							break;
						}
						if (MainMenuScreen.gameStage == 0) {
							// Rack results are compared with the best-of count: a player needs
							// totalFrames / 2 + 1 frames to win. With the default 3, two frames
							// win the match.
							if (framesWon[0] <
								totalFrames /
									2 +
									1 &&
								framesWon[1] <
									totalFrames /
										2 +
										1) {
								resetRack();
								break;
							}
							advanceTurn();
							break;
						}
						advanceTurn();
					}
					break;
				}
				case 16: {
					int cancelKey2 = 16;
					if (GameCanvas.isJustPressed(cancelKey2) && engine.stateTime > 65536) {
						advanceTurn();
					}
					break;
				}
				case 18: {
					// The rules notice clears its flag so it is not shown again, then the turn
					// starts.
					int selKey = 16;
					if (GameCanvas.isJustPressed(selKey)) {
						blankText = "";
						PoolGame2.pendingRulesNotice =
							false;
						setScreen(1);
					}
					break;
				}
				case 19: {
					int selKey = 16;
					// 13107 is 0.2 of stateTime.
					if (GameCanvas.isJustPressed(selKey) && engine.stateTime > 13107) {
						updatePlayerLabels();
						setScreen(1);
					}
					break;
				}
				case 20: {
					int okKey2 = 16;
					if (GameCanvas.isJustPressed(okKey2) && engine.stateTime > 65536) {
						setScreen(1);
					}
					break;
				}
				default:
					break;
			}
		}

		if (screenState ==
			0) {
			// The engine advances only while no fade runs.
			engine.tick();
		}

		// The guide is simulated again only when it is stale and a human is aiming. aimReady stays
		// false while a direction key is held, so the full path is not built until it is released.
		if ((screenState == 0 || screenState == 1) &&
			!aimReady && !PoolGame2.canNominate &&
			engine.state >= 2 &&
			engine.state <= 4) {
			updateAimTrajectory();
		}
	}

	/**
	 * Handles the power state. On OK, the aim is turned into shotVector, power and spin are
	 * snapped to the values the bars show, and the engine starts the shot. The screen then moves
	 * on to nomination or to the shooting state 5. Without OK, power swings automatically, or
	 * follows keys 1 and 8 on a free shot.
	 */
	private void processPower() {
		int delta = Application.tickBudget;
		int nextKey = 16;

		if (GameCanvas.isJustPressed(nextKey)) {
			// The angle is shifted left by 8 because MathUtil.sin takes a full turn of 16777216.
			// Adding 4194304, a quarter turn, turns the sine into a cosine.
			shotVector[0] = -MathUtil.sin(pocketRadius
				<< 8);
			shotVector[1] = MathUtil.sin(
				(pocketRadius << 8) +
					4194304);
			// Power is snapped to 28 steps, one per bar segment, and spin to thirds. The shot then
			// uses exactly the values the bars show.
			powerScale = fixedDivide(powerScale,
				28);
			spinX = fixedDivide(spinX, 3);
			spinY = fixedDivide(spinY, 3);

			// The state is saved before startShot only when no nomination follows. When a ball
			// must be nominated, state 14 saves it later, once the pocket has been chosen.
			if (!PoolGame2.canShootCue(selectedPocket)) {
				PoolGame2.needsCueMove = false;
				savedState = engine.saveState();
			}

			engine.startShot(shotVector,
				powerScale, spinX, spinY);
			if (PoolGame2.canShootCue(selectedPocket)) {
				int firstBall;
				// Outside mode 0 the nomination defaults to the lowest active object ball, never
				// the cue ball. If no object ball is active, it stays -1.
				if (selectedMode != 0) {
					firstBall = -1;
					for (int i = 0; i <
						PoolGame2.ballCount; i++) {
						if ((PoolGame2.activeBallMask &
							(1 <<
								i)) != 0 &&
							i != 0) {
							firstBall = i;
							break;
						}
					}
				} else {
					firstBall = 8;
				}

				PoolGame2.targetBall = firstBall;
				PoolGame2.targetPocket = 0;
				foulCount = 0;
				// In mode 0, when the nominated ball is 8, ball selection is skipped and play goes
				// straight to choosing a pocket.
				if (selectedMode == 0 && PoolGame2.targetBall == 8) {
					setScreen(14);
					return;
				}

				setScreen(13);
				return;
			}

			// No nomination is needed, so the targets are cleared and the shot plays.
			PoolGame2.targetPocket = -1;
			PoolGame2.targetBall = -1;
			setScreen(5);
			return;
		}

		if (!engine.isFreeShot()) {
			// Power oscillates automatically between minimum and maximum
			if (isSpinBackward) {
				// Power grows by four times itself per 1.0. Example: 0.5 with a tickBudget of
				// 3277, about 0.05, adds 0.1, giving 39322 (0.6).
				powerScale = powerScale +
					MathUtil.mul(
						delta,
						MathUtil.mul(
							262144,
							powerScale));
				if (powerScale >= 65536) {
					isSpinBackward = false;
					powerScale = 65536;
				}
			} else {
				powerScale = powerScale -
					MathUtil.mul(
						delta,
						MathUtil.mul(
							262144,
							powerScale));
				// The lower bound only reverses the direction, without clamping, so power can end
				// slightly below 6553 for one frame.
				if (powerScale <= 6553) {
					isSpinBackward = true;
				}
			}
		} else {
			int adjustKey = 1;
			// Manual power changes by 0.5 per 1.0 of tickBudget while key 1 or 8 is held.
			if (GameCanvas.isPressed(adjustKey)) {
				powerScale = powerScale +
					MathUtil.mul(
						delta, 32768);
			}
			adjustKey = 8;
			if (GameCanvas.isPressed(adjustKey)) {
				powerScale = powerScale -
					MathUtil.mul(
						delta, 32768);
			}

			// Manual power is clamped to the range [0, 1]. Automatic oscillation relies on the
			// reversal checks above instead.
			powerScale = MathUtil.clamp(
				powerScale, 0, 65536);
		}
	}

	/**
	 * Handles the outcome state 6. On OK, stage 3 leaves the game, and breakPending goes to the
	 * frame result. Trick types 3 and 4 reload savedState and restart the turn with the mode kept,
	 * and type 1 reloads and returns to ball selection. Types 0 and 2 show the rules notice, the
	 * score table or the next turn. The AI plans its next shot while the outcome is on screen.
	 */
	private void processOutcome() {
		int selKey = 32784;
		if (GameCanvas.isJustPressed(selKey)) {
			if (MainMenuScreen.gameStage == 3) {
				advanceTurn();
			} else if (PoolGame2.breakPending) {
				setScreen(12);
			} else {
				switch (PoolGame2.playerType) {
					case 3:
					case 4: {
						int oldMode = selectedMode;
						engine.loadState(savedState);
						selectedMode = oldMode;

						setScreen(1);
						break;
					}
					case 1: {
						engine.loadState(savedState);
						setScreen(9);
						break;
					}
					case 0:
					case 2:
						blankText = "";
						if (PoolGame2.pendingRulesNotice) {
							setScreen(18);
						} else {
							setScreen(1);
						}
						// In modes 3, 4 and 5 with more than two players, the score table state 20
						// is chosen when activePlayer equals getLastPlayer().
						if (!PoolGame2.pendingRulesNotice && (selectedMode == 4 ||
							selectedMode == 5 ||
							selectedMode == 3)) {
							int lastShooter =
								PoolGame2
									.getLastPlayer();
							if (PoolGame2
								.activePlayer == lastShooter &&
								PoolGame2.playerCount > 2) {
								setScreen(20);
							} else {
								setScreen(1);
							}
						}
						break;
					default:
						setScreen(1);
						break;
				}
			}
		}

		if (PoolGame2.playerType == 0 &&
			screenState == 0 &&
			PoolGame2.canNominate && !PoolGame2.aiShotPlanned &&
			!PoolGame2.breakPending &&
			MainMenuScreen.gameStage != 3) {
			engine.planAiShot();
		}
	}

	/**
	 * Moves the ball in hand with held keys at 10 units per 1.0 of tickBudget along the camera's
	 * axes. It then keeps the ball inside the area the current rules allow and pushes it off other
	 * balls. On OK it returns to ball selection for type 1, or to aiming otherwise.
	 */
	private void processMoveBall() {
		int delta = Application.tickBudget;

		// The ball is marked as on the table and set at ball height before it moves.
		PoolGame2.activeBallMask |= 1 << selectedBall;
		PoolGame2.ballPositions[selectedBall][2] = TableGeometry.pocketHalfRadius;

		int rightAmount = 0;
		int forwardAmount = 0;

		int leftKey = 2;
		if (GameCanvas.isPressed(leftKey)) {
			rightAmount += MathUtil.mul(delta, 655360);

			needsRedraw = true;
		}
		int rightKey = 4;
		if (GameCanvas.isPressed(rightKey)) {
			rightAmount -= MathUtil.mul(delta, 655360);

			needsRedraw = true;
		}
		int forwardKey = 1;
		if (GameCanvas.isPressed(forwardKey)) {
			forwardAmount += MathUtil.mul(delta, 655360);

			needsRedraw = true;
		}
		int backKey = 8;
		if (GameCanvas.isPressed(backKey)) {
			forwardAmount -= MathUtil.mul(delta, 655360);

			needsRedraw = true;
		}

		// The forward move and the sideways move are applied as two scaled adds along axisUp and
		// axisRight.
		Rect.addScaled2(
			PoolGame2.ballPositions[selectedBall],
			PoolGame2.ballPositions[selectedBall], axisUp,
			forwardAmount);

		Rect.addScaled2(
			PoolGame2.ballPositions[selectedBall],
			PoolGame2.ballPositions[selectedBall], axisRight,
			rightAmount);

		// In D modes the ball is clamped to the D's bounding box first, then pulled onto the arc
		// if it lies beyond the radius.
		if (PoolGame2.playerType != 1 && PoolGame2.isStandardMode()) {
			// Cue ball must stay inside the D
			PoolGame2.ballPositions[selectedBall][0] = MathUtil
				.clamp(PoolGame2.ballPositions[selectedBall][0],
					-TableGeometry.cornerLimit, TableGeometry.cornerLimit);

			PoolGame2.ballPositions[selectedBall][1] = MathUtil
				.clamp(PoolGame2.ballPositions[selectedBall][1],
					-TableGeometry.pocketSpan - TableGeometry.cornerLimit,
					-TableGeometry.pocketSpan);

			Rect.subtract2(
				moveOffset,
				PoolGame2.ballPositions[selectedBall],
				TableGeometry.breakSpot);

			int overLimit = Rect
				.normalizeTo2(moveOffset,
					moveOffset);
			// Example: with cornerLimit 10, a ball 12 from breakSpot is moved back along the same
			// direction to a distance of 10.
			if (overLimit > TableGeometry.cornerLimit) {
				Rect.addScaled2(
					PoolGame2.ballPositions[selectedBall],
					TableGeometry.breakSpot,
					moveOffset,
					TableGeometry.cornerLimit);
			}
		} else if (PoolGame2.playerType != 1 &&
			(engine.isFirstShot() || PoolGame2.breakPending)) {
			// On a break or first shot, the ball may go anywhere behind the line at y =
			// -pocketSpan, within the cushions.
			PoolGame2.ballPositions[selectedBall][1] = MathUtil
				.clamp(PoolGame2.ballPositions[selectedBall][1],
					-TableGeometry.cushionLimitY, -TableGeometry.pocketSpan);

			PoolGame2.ballPositions[selectedBall][0] = MathUtil
				.clamp(PoolGame2.ballPositions[selectedBall][0],
					-TableGeometry.cushionLimitX, TableGeometry.cushionLimitX);
		} else {
			// Otherwise the ball may go anywhere inside the cushion limits.
			PoolGame2.ballPositions[selectedBall][0] = MathUtil
				.clamp(PoolGame2.ballPositions[selectedBall][0],
					-TableGeometry.cushionLimitX, TableGeometry.cushionLimitX);

			PoolGame2.ballPositions[selectedBall][1] = MathUtil
				.clamp(PoolGame2.ballPositions[selectedBall][1],
					-TableGeometry.cushionLimitY, TableGeometry.cushionLimitY);
		}

		// Pushes the placed ball off any ball it overlaps.
		PoolGame2.separateBalls(PoolGame2.ballPositions[selectedBall],
			selectedBall);

		int doneKey = 16;
		if (GameCanvas.isJustPressed(doneKey)) {
			if (PoolGame2.playerType ==
				1) {
				setScreen(9);
			} else {
				setScreen(2);
			}
		}
	}

	/**
	 * Loads camera presets from /cameras.bin and builds the art paths for each type. Example for
	 * index 2: "/cam_2", "/cam_2-cushion", "/cam_2-pocket" and "/bg_2a.png". Each of the fifteen
	 * cameras then copies the preset frame of its type, and some are mirrored.
	 */
	static void loadCameras() {
		int shotLimit = MathUtil.parseFixed("1.0");
		int files = Renderer.loadModel("/cameras.bin",
			-TableGeometry.unitScale, shotLimit);
		cameraNames = new String[files];
		cushionNames = new String[files];
		pocketNames = new String[files];
		backgroundNames = new String[files];
		for (int i = 0; i < files; i++) {
			cameraNames[i] = "/cam_" +
				i;
			cushionNames[i] = cameraNames[i] +
				"-cushion";
			pocketNames[i] = cameraNames[i] +
				"-pocket";
			backgroundNames[i] = "/bg_" + i + "a.png";
		}

		// Mirrored camera views reuse a preset with flipped axes
		for (int i = 0; i < cameraTypes.length; i++) {
			Renderer.copyMatrix(cameraSetups[i],
				Renderer.frameTransforms[cameraTypes[i]]);
			// A Y mirror negates y in rows 1 and 2 and in the position, then recomputes row 0 with
			// cross3 of rows 1 and 2 instead of mirroring it; the X mirror works the same way.
			// Negating both x and y in every row is a half turn about z, so nothing is recomputed.
			switch (i) {
				case 4:
				case 6:
				case 7:
				case 19:
					Rect.multiply3(
						cameraSetups[i][1],
						cameraSetups[i][1], flipY);
					Rect.multiply3(
						cameraSetups[i][2],
						cameraSetups[i][2], flipY);
					Rect.cross3(
						cameraSetups[i][0],
						cameraSetups[i][1],
						cameraSetups[i][2]);
					Rect.multiply3(
						cameraSetups[i][3],
						cameraSetups[i][3], flipY);
					break;
				case 8:
				case 9:
				case 10:
				case 12:
				case 17:
				case 18:
					Rect.multiply3(
						cameraSetups[i][0],
						cameraSetups[i][0], flipXY);
					Rect.multiply3(
						cameraSetups[i][1],
						cameraSetups[i][1], flipXY);
					Rect.multiply3(
						cameraSetups[i][2],
						cameraSetups[i][2], flipXY);
					Rect.multiply3(
						cameraSetups[i][3],
						cameraSetups[i][3], flipXY);
					break;
				case 11:
				case 13:
				case 14:
				case 16:
					Rect.multiply3(
						cameraSetups[i][1],
						cameraSetups[i][1], flipX);
					Rect.multiply3(
						cameraSetups[i][2],
						cameraSetups[i][2], flipX);
					Rect.cross3(
						cameraSetups[i][0],
						cameraSetups[i][1],
						cameraSetups[i][2]);
					Rect.multiply3(
						cameraSetups[i][3],
						cameraSetups[i][3], flipX);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Switches the active camera, and does nothing if it is already active. Otherwise it loads the
	 * camera's art and builds the view and projection matrices from cameraSetups and the type's
	 * distance and field of view. It then sets the keypad axes and viewport. It also refreshes the
	 * stripe frames of striped balls, since those depend on the view.
	 */
	private void setCamera(int cameraIndex) {
		if (currentCamera != cameraIndex) {
			currentCamera = cameraIndex;
			loadCamera(cameraIndex);
			cameraBasis = cameraSetups[cameraIndex];

			int shot = cameraTypes[cameraIndex];

			Renderer.buildMatrix(viewMatrix,
				cameraBasis[3],
				cameraBasis[0],
				cameraBasis[1],
				cameraBasis[2]);

			Renderer.buildProjection(projMatrix,
				Renderer.frameIds[shot], cameraDistance[shot],
				cameraFov[shot],
				aspectRatio);

			Renderer.multiplyTransform(viewMatrix, projMatrix,
				cameraBasis[3]);

			// The top camera moves the ball along the table's Y axis. The others use their up
			// vector, so up on the keypad moves away on screen.
			if (cameraIndex == 0) {
				Rect.normalizeTo2(axisUp,
					cameraBasis[1]);
				drawHorizon(scrollY, true);
			} else {
				Rect.normalizeTo2(axisUp,
					cameraBasis[2]);
				drawHorizon(0, false);
			}

			Rect.normalizeTo2(axisRight,
				cameraSetups[cameraIndex][0]);

			for (int i = 0; i < PoolGame2
				.ballCount; i++) {
				if ((PoolGame2.activeBallMask &
					(1 << i)) != 0 && PoolGame2.isAboveEightBall(i)) {
					updateStripeFrame(i);
				}
			}
		}
	}

	// Finds the closest ball lying within 45 degrees of the given direction
	private static int findNearestBall(int from, int[] dir,
		boolean negate) {
		// The cue ball is excluded. With no candidate, the start ball is returned unchanged.
		int bestDist = Integer.MAX_VALUE;
		int bestBall = from;

		for (int i = 0; i < PoolGame2.ballCount; i++) {
			if ((PoolGame2.activeBallMask & (1 << i)) != 0 &&
				i != from && i != 0) {
				Rect.subtract2(
					ballDelta,
					PoolGame2.ballPositions[i],
					PoolGame2.ballPositions[from]);

				int dist =
					Rect.normalizeTo2(ballDelta,
						ballDelta);

				int dot = Rect
					.dot2(ballDelta, dir);
				if (negate) {
					dot = -dot;
				}

				// 46341 is cos 45 degrees in 16.16, so only balls within 45 degrees of the pressed
				// direction count. The nearest of these wins.
				if (dot >= 46341 && dist < bestDist) {
					// The strict comparison keeps the lower-numbered ball on a tie.
					bestDist = dist;
					bestBall = i;
				}
			}
		}
		return bestBall;
	}

	/**
	 * Draws a bar background: a black fill, one vertical line just inside each side, and the arrow
	 * sprites above and below, showing frame 1 while that key is held. Routines that narrow the
	 * clip set clipDirty, so draw routines here first widen it back to twice the screen size.
	 */
	private static void drawBar(Graphics g, Rect bar) {
		if (ClipState.clipDirty) {
			g.setClip(0, 0, GameCanvas.screenWidth << 1,
				GameCanvas.screenHeight << 1);
			ClipState.clipDirty = false;
		}
		GraphicsUtil.setArgbColor(g, 0);
		g.fillRect(bar.x, bar.y, bar.width, bar.height);
		GraphicsUtil.setArgbColor(g, 8618883);
		g.drawLine(bar.x + 1, bar.y, bar.x + 1, bar.y + bar.height);
		g.drawLine(bar.x + bar.width - 2, bar.y, bar.x + bar.width - 2, bar.y + bar.height);
		spriteTable[0].draw(g, upHeld ? 1 : 0, bar.x, bar.y - spriteTable[0].getHeight2(0));
		spriteTable[1].draw(g, downHeld ? 1 : 0, bar.x, bar.y + bar.height);
	}

	// Draws the ball with the 7x7 diamond grid marking the chosen spin point
	private static void drawAimGuide(Graphics g) {
		// The ball sprite is divided into a 7-cell grid. Row r holds 7 - 2|r| cells, which forms a
		// diamond.
		int cell = spriteBall.getWidth2(0) / 7;
		// Example: a sprite 70 pixels wide gives cells 10 wide and an origin of 30, the top-left
		// corner of the centre cell.
		int originX = spriteBall.getWidth2(0) - cell >> 1;
		int originY = spriteBall.getHeight2(0) - cell >> 1;
		int slide = 0;
		// During these fades the ball slides in from the left or out to it, using lastTick as
		// progress.
		if (engine.previousState == 8 && screenState == 1 ||
			pendingScreen != 3 && pendingScreen != 4 && screenState == 2 ||
			engine.previousState == 2 && engine.state == 3 && screenState == 1 ||
			engine.state == 4 && pendingScreen != 3 && screenState == 2) {
			slide = interpolate(lastTick, -spriteBall.getWidth2(0), 0);
		}
		spriteBall.draw(g, 0, slide, 0);
		if (ClipState.clipDirty) {
			g.setClip(0, 0, GameCanvas.screenWidth << 1,
				GameCanvas.screenHeight << 1);
			ClipState.clipDirty = false;
		}
		// Spin snaps to thirds. Times 4 and then the integer part gives the grid column, and the
		// result is clamped to -3..3 as well.
		int spinCol = fixedDivide(spinX, 3) << 2 < 0 ? -(-(fixedDivide(spinX, 3) << 2) >> 16)
			: fixedDivide(spinX, 3) << 2 >> 16;
		int spinRow = -fixedDivide(spinY, 3) << 2 < 0 ? -(-(-fixedDivide(spinY, 3) << 2) >> 16)
			: -fixedDivide(spinY, 3) << 2 >> 16;
		// Example: spin 2/3 (43690) times 4 is 2.67, which gives column 2. Full spin gives 4,
		// clamped to 3, so the outer cell marks full spin.
		int col = MathUtil.clamp(spinCol, -3, 3);
		int row = MathUtil.clamp(spinRow, -3, 3);
		for (int r = -3; r < 4; r++) {
			// Row r holds 7 - 2|r| cells, centred by shifting them left by 3 - |r| cells.
			for (int c = 0; c < 7 - (MathUtil.abs(r) << 1); c++) {
				int cellX = originX + c * cell - cell * (3 - MathUtil.abs(r)) + slide;
				int cellY = originY + r * cell;
				// Only the cell that matches the current spin is filled. The other cells are not
				// drawn.
				if (col == c - (3 - MathUtil.abs(r)) && row == r) {
					GraphicsUtil.setArgbColor(g, 65280);
					g.fillRect(cellX, cellY, cell, cell);
					GraphicsUtil.setArgbColor(g, 0);
					g.drawRect(cellX, cellY, cell, cell);
				}
			}
		}
	}

	// Linear interpolation from start to end by a 16.16 fraction clamped to [0, 1]
	private static int interpolate(int progress, int start, int end) {
		// Progress is clamped, so interpolation never overshoots either end.
		int t = MathUtil.clamp(progress, 0, 65536);
		return MathUtil.mul(end - start, t) + start;
	}

	/**
	 * Draws a clock as minutes and seconds to the right of the spin ball sprite. Example: 75000
	 * gives "1:15". Nothing is drawn while canNominate is set.
	 */
	private static void drawClock(Graphics g, int millis) {
		if (!PoolGame2.canNominate) {
			int seconds = millis / 1000 % 60;
			int minutes = millis / 60000;
			String text = "" + minutes + ":" + Application.padNumber(seconds, 2, '0');
			menuCanvas.drawText(g, text, spriteBall.getWidth2(0), 0, textClip);
		}
	}

	/**
	 * Fills a yellow triangle and outlines it in black. It is used for the player count arrows.
	 */
	private static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
		if (ClipState.clipDirty) {
			g.setClip(0, 0, GameCanvas.screenWidth << 1,
				GameCanvas.screenHeight << 1);
			ClipState.clipDirty = false;
		}
		GraphicsUtil.setArgbColor(g, 16776960);
		GraphicsUtil.fillTriangle(g, x1, y1, x2, y2, x3, y3);
		GraphicsUtil.setArgbColor(g, 0);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);
	}

	/**
	 * Draws the fixed prompt centred on promptY, except under the game menu. Callers pass blinkOn
	 * to make it flash.
	 */
	private static void drawPressPrompt(Graphics g, boolean show) {
		TextFont font = SceneCanvas.labelFont;
		if (!isShowingHelp && show) {
			drawCenteredTextAt(g, font, "PRESS 5 OR FIRE", promptY);
		}
	}

	/**
	 * Draws the NEXT panel for playerType 0 and 2: a label, a text naming the group or ball, and
	 * one or two coloured ball icons, sliding off after a while. Before the type check, it also
	 * copies the preview target into selectedPocket when that target is legal.
	 */
	private static void drawNextBall(Graphics g) {
		// The next ball panel shows only in pre-shot states or while placing the ball, and not
		// while changing to state 6.
		if (engine.state != 0 && (engine.state < 6 || engine.state == 10) && pendingScreen != 6) {
			TextFont font = SceneCanvas.hintFont;
			int legalBalls = PoolGame2.getActiveBalls();
			// The target counts as illegal when, during aim, spin or power, the preview hit a ball
			// outside the legal mask.
			int targetIllegal = engine.state >= 2 && engine.state <= 4 && targetBall != -1 &&
				(legalBalls & 1 << targetBall) == 0 ? 1 : 0;
			int ball = MathUtil.nextSetBit(legalBalls, -1);
			if (PoolGame2.canNominate && PoolGame2.lastBallIndex != -1) {
				ball = PoolGame2.lastBallIndex;
			}
			if (targetIllegal == 0) {
				selectedPocket = targetBall;
			}
			if (PoolGame2.playerType != 0 && PoolGame2.playerType != 2) {
				return;
			}
			short labelWidth = font.measureWidth("NEXT:");
			// Ball icons are 10 pixels wide and centred in the first line.
			int ballY = (font.getTotalWidth() - 10 >> 1) + 1;
			nextLabelWidth = labelWidth + 20 + 2;
			String text = "";
			if (PoolGame2.freeBall) {
				text = "FREE BALL";
			} else if (ball != -1) {
				if (PoolGame2.isBasicMode()) {
					if (!PoolGame2.ballInHand) {
						if (selectedMode == 0) {
							text = getColorName(PoolGame2.getBallCountBonus(ball));
						} else if (ball == 8) {
							text = ball + " " + "BALL";
						} else if (PoolGame2.isAboveEightBall(ball)) {
							text = "STRIPES";
						} else {
							text = "SPOTS";
						}
					} else {
						text = "OPEN";
					}
				} else if (selectedMode == 2) {
					text = ball + " " + "BALL";
				} else {
					text = "OPEN";
				}
			}
			short textWidth;
			if ((textWidth = font.measureWidth(text)) > nextLabelWidth) {
				nextLabelWidth = textWidth;
			}
			if (screenState == 0) {
				if (ball != nextPanelBall || targetIllegal != 0) {
					nextPanelTime = 0;
					nextPanelBall = ball;
				}
				// The panel hides after 7.0 of stateTime on the same ball and slides in again when
				// the target changes.
				if ((nextPanelTime += Application.tickBudget) > 458752 && nextPanelOffset < nextLabelWidth << 16) {
					// The panel moves twice its width per 1.0, so it takes 0.5 to slide fully off
					// or on.
					nextPanelOffset += nextLabelWidth * Application.tickBudget << 1;
				}
				if (nextPanelTime < 458752 && nextPanelOffset > 0) {
					nextPanelOffset -= nextLabelWidth * Application.tickBudget << 1;
				}
				nextPanelOffset = MathUtil.clamp(nextPanelOffset, 0, nextLabelWidth << 16);
			}
			int slide = nextPanelOffset < 0 ? -(-nextPanelOffset >> 16) : nextPanelOffset >> 16;
			int secondBall = -1;
			// In mode 2, the next active ball after ball is shown as well.
			if (selectedMode == 2) {
				secondBall = MathUtil.nextSetBit(PoolGame2.activeBallMask, ball);
			}
			short lineHeight = font.getTotalWidth();
			int firstX = cursorX - 10;
			if (secondBall != -1) {
				firstX = cursorX - 22;
			}
			int secondX = cursorX - 10;
			if (ball != -1) {
				int colour = PoolGame2.getBallCountBonus(ball);
				// cycle is stateTime divided by 0.5, so its whole part counts half units. Example:
				// in open play outside mode 0, whole parts 0 to 13 give balls 1 to 7, then 9 to 15
				// once 8 is skipped.
				int cycle = MathUtil.div(engine.stateTime, 32768);
				// While the table is open the indicator cycles through the possible balls
				if (PoolGame2.ballInHand) {
					if (selectedMode == 0) {
						ball = (cycle < 0 ? -(-cycle >> 16) : cycle >> 16) % 2 == 0 ? 1 : 9;
					} else {
						ball = (cycle < 0 ? -(-cycle >> 16) : cycle >> 16) % 14 + 1;
					}
					if (selectedMode != 0 && ball >= 8) {
						ball++;
					}
					colour = PoolGame2.getBallCountBonus(ball);
				} else if (selectedMode == 1) {
					// Mode 1 cycles through the legal balls. With none legal, the modulo divides
					// by zero.
					int pick = (cycle < 0 ? -(-cycle >> 16) : cycle >> 16) % MathUtil.bitCount(legalBalls);
					ball = -1;
					for (int n = 0; n <= pick; n++) {
						ball = MathUtil.nextSetBit(legalBalls, ball);
					}
					colour = PoolGame2.getBallCountBonus(ball);
				}
				// For a striped ball, a white disc is drawn first. The clip then narrows to a
				// 5-pixel band in the middle, so the colour fill shows as a stripe.
				if (PoolGame2.isAboveEightBall(ball)) {
					g.setColor(16777215);
					g.fillArc(slide + firstX, ballY, 10, 10, 0, 360);
					g.setClip(slide + firstX + 3, ballY, 5, 10);
					ClipState.clipDirty = true;
				}
				g.setColor(ballColors[colour]);
				g.fillArc(slide + firstX, ballY, 10, 10, 0, 360);
				if (ClipState.clipDirty) {
					g.setClip(0, 0, GameCanvas.screenWidth << 1,
						GameCanvas.screenHeight << 1);
					ClipState.clipDirty = false;
				}
				if (secondBall != -1) {
					int secondColour = PoolGame2.getBallCountBonus(secondBall);
					if (PoolGame2.isAboveEightBall(secondBall)) {
						g.setColor(16777215);
						g.fillArc(slide + secondX, ballY, 10, 10, 0, 360);
						g.setClip(slide + secondX + 3, ballY, 5, 10);
						ClipState.clipDirty = true;
					}
					g.setColor(ballColors[secondColour]);
					g.fillArc(slide + secondX, ballY, 10, 10, 0, 360);
					if (ClipState.clipDirty) {
						g.setClip(0, 0, GameCanvas.screenWidth << 1,
							GameCanvas.screenHeight << 1);
						ClipState.clipDirty = false;
					}
				}
			}
			// The label sits left of the first icon, and the ball text is right-aligned on the
			// second line.
			short textY = lineHeight;
			font.drawText(g, "NEXT:", slide + firstX - labelWidth, 0, textClip);
			short width = font.measureWidth(text);
			font.drawText(g, text, slide + cursorX - width, textY, textClip);
			if (blinkOn && ball != -1 && targetIllegal != 0) {
				font.drawText(g, "!", slide + firstX + 5 - (font.measureWidth("!") >> 1), 0, textClip);
			}
		}
	}

	// Simulates the shot to build the cue ball and target ball guide lines
	private static void updateAimTrajectory() {
		// The angle is converted to a direction the same way processPower does, so the preview
		// matches the real shot.
		shotVector[0] = -MathUtil.sin(pocketRadius << 8);
		shotVector[1] = MathUtil.sin((pocketRadius << 8) + 4194304);
		savedCuePos[0] = PoolGame2.ballPositions[0][0];
		savedCuePos[1] = PoolGame2.ballPositions[0][1];
		savedCueVel[0] = PoolGame2.ballVelocities[0][0];
		savedCueVel[1] = PoolGame2.ballVelocities[0][1];
		// The preview moves balls in place. The cue position and velocity are saved by hand as
		// well as by savePreview, and are restored at the end.
		engine.clearVelocities();
		// The key mask 15 covers the four direction keys.
		int anyKey = 15;
		boolean held;
		// Held direction keys give a short preview, covering only the first contact. The full path
		// is built once aimReady is set on release.
		if (!(held = GameCanvas.isPressed(anyKey))) {
			aimReady = true;
		}
		engine.setupShot(shotVector, powerScale, spinX, spinY);
		// This first move runs a short preview while a key is held, and its result is taken as the
		// ball hit.
		int hitBall = engine.moveBall(0, held);
		cuePathStart[0] = PoolGame2.ballPositions[0][0];
		cuePathStart[1] = PoolGame2.ballPositions[0][1];
		if (!held) {
			int guideLength = cueGuideLength[0];
			int cueStep;
			// stepPreview returns -3 while the ball is still travelling. Any other value is the
			// ball it hit, or -1.
			while ((cueStep = engine.moveBall(0, false)) == -3) {
			}
			Rect.subtract2(cuePathMid, PoolGame2.ballPositions[0], cuePathStart);
			// Long paths are cut at the guide length, about 18 units for the cue. A short path
			// shows the bounce as a second segment half that length.
			if (Rect.length2(cuePathMid) > guideLength) {
				Rect.normalizeTo2(cuePathMid, cuePathMid);
				Rect.addScaled2(cuePathMid, cuePathStart, cuePathMid, guideLength);
				cuePathEnd[0] = cuePathMid[0];
				cuePathEnd[1] = cuePathMid[1];
			} else {
				// When the cue path is short, a ball hit during the longer run becomes the target
				// if the first move found none.
				if (cueStep != -1 && hitBall == -1) {
					hitBall = cueStep;
				}
				cuePathMid[0] = PoolGame2.ballPositions[0][0];
				cuePathMid[1] = PoolGame2.ballPositions[0][1];
				while (engine.moveBall(0, true) == -3) {
				}
				Rect.subtract2(cuePathEnd, PoolGame2.ballPositions[0], cuePathMid);
				// A second segment shorter than half the guide length is drawn to where the ball
				// really stops.
				if (Rect.length2(cuePathEnd) < guideLength / 2) {
					cuePathEnd[0] = PoolGame2.ballPositions[0][0];
					cuePathEnd[1] = PoolGame2.ballPositions[0][1];
				} else {
					Rect.normalizeTo2(cuePathEnd, cuePathEnd);
					Rect.addScaled2(cuePathEnd, cuePathMid, cuePathEnd, guideLength / 2);
				}
			}
			if (hitBall > 0) {
				targetStart[0] = PoolGame2.ballPositions[hitBall][0];
				targetStart[1] = PoolGame2.ballPositions[hitBall][1];
				int distance = Rect.distance2(savedCuePos, targetStart);
				// The target guide shrinks the farther away the target is, within 6 to 18 units.
				// Example: a target 10 units away gives 24 - 10 = 14 units.
				int targetLength = MathUtil.clamp(targetGuideLength[0] - distance, 393216, 1179648);
				while (engine.moveBall(hitBall, false) == -3) {
				}
				Rect.subtract2(targetMid, PoolGame2.ballPositions[hitBall], targetStart);
				if (Rect.length2(targetMid) > targetLength) {
					Rect.normalizeTo2(targetMid, targetMid);
					Rect.addScaled2(targetMid, targetStart, targetMid, targetLength);
					targetEnd[0] = targetMid[0];
					targetEnd[1] = targetMid[1];
				} else {
					targetMid[0] = PoolGame2.ballPositions[hitBall][0];
					targetMid[1] = PoolGame2.ballPositions[hitBall][1];
					while (engine.moveBall(hitBall, true) == -3) {
					}
					Rect.subtract2(targetEnd, PoolGame2.ballPositions[hitBall], targetMid);
					if (Rect.length2(targetEnd) < targetLength / 2) {
						targetEnd[0] = PoolGame2.ballPositions[hitBall][0];
						targetEnd[1] = PoolGame2.ballPositions[hitBall][1];
					} else {
						Rect.normalizeTo2(targetEnd, targetEnd);
						Rect.addScaled2(targetEnd, targetMid, targetEnd, targetLength / 2);
					}
				}
				// Only the hit ball's position is put back here. restorePreview and the saved cue
				// values handle the rest.
				PoolGame2.ballPositions[hitBall][0] = targetStart[0];
				PoolGame2.ballPositions[hitBall][1] = targetStart[1];
			}
		} else {
			if (hitBall > 0) {
				targetStart[0] = PoolGame2.ballPositions[hitBall][0];
				targetStart[1] = PoolGame2.ballPositions[hitBall][1];
				targetMid[0] = PoolGame2.ballPositions[hitBall][0];
				targetMid[1] = PoolGame2.ballPositions[hitBall][1];
				targetEnd[0] = PoolGame2.ballPositions[hitBall][0];
				targetEnd[1] = PoolGame2.ballPositions[hitBall][1];
			}
			cuePathMid[0] = cuePathStart[0];
			cuePathMid[1] = cuePathStart[1];
			cuePathEnd[0] = cuePathStart[0];
			cuePathEnd[1] = cuePathStart[1];
		}
		// The engine's applyCuePositions runs before the saved cue position and velocity are
		// written back.
		engine.applyCuePositions();
		PoolGame2.ballPositions[0][0] = savedCuePos[0];
		PoolGame2.ballPositions[0][1] = savedCuePos[1];
		PoolGame2.ballVelocities[0][0] = savedCueVel[0];
		PoolGame2.ballVelocities[0][1] = savedCueVel[1];
		targetBall = hitBall;
	}

	/**
	 * Cue ball guides use one colour, and every other ball's guide uses another.
	 */
	private static int guideColor(int ball) {
		switch (ball) {
			case 0:
				return 14939352;
			default:
				return 15673344;
		}
	}

	/**
	 * Draws a circle of the given radius in the table plane at height z, as 16 projected segments.
	 */
	private static void drawCircle(Graphics g, int x, int y, int z, int radius, int color) {
		if (ClipState.clipDirty) {
			g.setClip(0, 0, GameCanvas.screenWidth << 1,
				GameCanvas.screenHeight << 1);
			ClipState.clipDirty = false;
		}
		GraphicsUtil.setArgbColor(g, color);
		int buffer = 0;
		for (int step = 0; step < 17; step++) {
			// 17 points at 1/16 turn apart (sin input step << 4) close the circle, since the last
			// point repeats the first. Two buffers hold the previous projected point.
			int sin = MathUtil.sin((step < 0 ? -(-step << 16) : step << 16) << 4);
			int cos = MathUtil.sin(((step < 0 ? -(-step << 16) : step << 16) << 4) + 4194304);
			tmpPoint[0] = x + MathUtil.mul(sin, radius);
			tmpPoint[1] = y + MathUtil.mul(cos, radius);
			tmpPoint[2] = z;
			Renderer.projectPoint(screenPoints[buffer], tmpPoint);
			if (step > 0) {
				g.drawLine(screenPoints[buffer][0] < 0 ? -(-screenPoints[buffer][0] >> 16) : screenPoints[buffer][0] >> 16,
					screenPoints[buffer][1] < 0 ? -(-screenPoints[buffer][1] >> 16) : screenPoints[buffer][1] >> 16,
					screenPoints[1 - buffer][0] < 0 ? -(-screenPoints[1 - buffer][0] >> 16) : screenPoints[1 - buffer][0] >> 16,
					screenPoints[1 - buffer][1] < 0 ? -(-screenPoints[1 - buffer][1] >> 16) : screenPoints[1 - buffer][1] >> 16);
			}
			buffer = 1 - buffer;
		}
	}

	/**
	 * Draws a guide segment between two table points at ball height, in the given colour.
	 */
	private static void drawGuideLine(Graphics g, int[] from, int[] to, int color) {
		if (ClipState.clipDirty) {
			g.setClip(0, 0, GameCanvas.screenWidth << 1,
				GameCanvas.screenHeight << 1);
			ClipState.clipDirty = false;
		}
		GraphicsUtil.setArgbColor(g, color);
		lineStart[0] = from[0];
		lineStart[1] = from[1];
		lineStart[2] = TableGeometry.pocketHalfRadius;
		lineEnd[0] = to[0];
		lineEnd[1] = to[1];
		lineEnd[2] = TableGeometry.pocketHalfRadius;
		// A line is drawn only when projectLine returns 2, meaning both ends are visible.
		if (Renderer.clipLine(screenPoints, lineStart, lineEnd) == 2) {
			g.drawLine(screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16,
				screenPoints[0][1] < 0 ? -(-screenPoints[0][1] >> 16) : screenPoints[0][1] >> 16,
				screenPoints[1][0] < 0 ? -(-screenPoints[1][0] >> 16) : screenPoints[1][0] >> 16,
				screenPoints[1][1] < 0 ? -(-screenPoints[1][1] >> 16) : screenPoints[1][1] >> 16);
		}
	}

	/**
	 * Draws a polyline of table points. Each segment gets a two-line shadow offset beside it, with
	 * the line itself on top.
	 */
	private static void drawCushion(Graphics g, int[][] points, int start, int count, int lineColor,
		int shadowColor) {
		if (ClipState.clipDirty) {
			g.setClip(0, 0, GameCanvas.screenWidth << 1,
				GameCanvas.screenHeight << 1);
			ClipState.clipDirty = false;
		}
		int buffer = 0;
		// count is clamped to the array length. start is not used.
		int end = MathUtil.clamp(count, 0, points.length);
		int first;
		for (int i = first = MathUtil.clamp(0, 0, end - 1); i < end; i++) {
			Renderer.projectPoint(screenPoints[buffer], points[i]);
			screenDepths[buffer] = Renderer.clipPlane.delta(points[i]);
			// A segment is skipped if either end lies behind the near clip plane.
			if (i > first && screenDepths[buffer] > Renderer.clipLimit &&
				screenDepths[1 - buffer] > Renderer.clipLimit) {
				int dx = MathUtil.abs(screenPoints[buffer][0] - screenPoints[1 - buffer][0]);
				int dy = MathUtil.abs(screenPoints[buffer][1] - screenPoints[1 - buffer][1]);
				int x0 = screenPoints[buffer][0] < 0 ? -(-screenPoints[buffer][0] >> 16) : screenPoints[buffer][0] >> 16;
				int y0 = screenPoints[buffer][1] < 0 ? -(-screenPoints[buffer][1] >> 16) : screenPoints[buffer][1] >> 16;
				int x1 = screenPoints[1 - buffer][0] < 0 ? -(-screenPoints[1 - buffer][0] >> 16)
					: screenPoints[1 - buffer][0] >> 16;
				int y1 = screenPoints[1 - buffer][1] < 0 ? -(-screenPoints[1 - buffer][1] >> 16)
					: screenPoints[1 - buffer][1] >> 16;
				GraphicsUtil.setArgbColor(g, 10272722);
				// The two shadow lines are offset across the thinner axis of the segment. Exactly
				// horizontal or vertical segments get no shadow.
				if (dx > dy) {
					if (dy > 0) {
						// Example: a segment 40 wide and 10 high gives 40 / 10 / 2 = 2 pixels. One
						// 12 wide and 10 high gives 0, raised to 1.
						int offset = MathUtil.clamp(dx / dy >> 1, 1, 2);
						Renderer.drawClippedLine(g, x0 - offset, y0, x1 - offset, y1);
						Renderer.drawClippedLine(g, x0 + offset, y0, x1 + offset, y1);
					}
				} else if (dx > 0) {
					int offset = MathUtil.clamp(dy / dx >> 1, 1, 2);
					Renderer.drawClippedLine(g, x0, y0 - offset, x1, y1 - offset);
					Renderer.drawClippedLine(g, x0, y0 + offset, x1, y1 + offset);
				}
				GraphicsUtil.setArgbColor(g, 14939352);
				Renderer.drawClippedLine(g, x0, y0, x1, y1);
			}
			// The current point is copied into the other buffer so the next step has a previous
			// point.
			screenPoints[1 - buffer][0] = screenPoints[buffer][0];
			screenPoints[1 - buffer][1] = screenPoints[buffer][1];
			screenDepths[1 - buffer] = screenDepths[buffer];
			buffer = 1 - buffer;
		}
	}

	// Builds the half circle of the D behind the baulk line
	private static void buildGridPoints() {
		// Eleven points on the arc of radius cornerLimit centred on (0, -pocketSpan).
		gridPoints = new int[11][3];
		int radius = TableGeometry.cornerLimit;
		// The step is 128/10 in 16.16 angle units, that is half a turn over 10 segments. 11 points
		// trace the half circle.
		int step = MathUtil.div(8388608, 655360);
		int baseY = -TableGeometry.pocketSpan;
		for (int i = 0; i <= 10; i++) {
			int index = i < 0 ? -(-i << 16) : i << 16;
			int sin = MathUtil.sin(MathUtil.mul(index, step)
				+ 4194304);
			// A second quarter turn is added to turn the sine into a phase-shifted cosine.
			int cos = MathUtil.sin(MathUtil.mul(index, step) + 4194304 + 4194304);
			// Example: point 0 is at angle 0, giving (radius, baseY), and point 5 lies near a
			// quarter turn, giving about (0, baseY - radius). Point 10 ends at (-radius, baseY).
			gridPoints[i][0] = MathUtil.mul(sin, radius);
			gridPoints[i][1] = MathUtil.mul(cos, radius) + baseY;
			gridPoints[i][2] = 0;
		}
	}

	/**
	 * Turns the stripe axis of each moving ball. Side spin spin[0] turns it about the vertical
	 * axis, and rolling spin[1] about the horizontal axis across the velocity. Spins below 16 in
	 * size are skipped.
	 */
	public static void updateBallRotation(int time) {
		for (int i = 0; i < PoolGame2.ballCount; i++) {
			if ((PoolGame2.movingMask & 1 << i) != 0) {
				int[] spin = PoolGame2.ballSpin[i];
				// Spins smaller than 16 (about 0.0002) are skipped to avoid needless rotations.
				if (spin[0] <= -16 || spin[0] >= 16) {
					int angle;
					// The angle is wrapped into 0..16777216, one full turn, before rotating.
					for (angle = -MathUtil.mul(spin[0] << 2, 3276); angle < 0; angle += 16777216) {
					}
					for (; angle > 16777216; angle -= 16777216) {
					}
					Renderer.setRotationZ(ballRotations[i], angle);
				}
				if (spin[1] <= -16 || spin[1] >= 16) {
					int angle;
					for (angle = -MathUtil.mul(spin[1] << 4, 3276); angle < 0; angle += 16777216) {
					}
					for (; angle > 16777216; angle -= 16777216) {
					}
					// Rolling turns the ball about the axis perpendicular to its velocity and
					// vertical. The side spin is about Z.
					Rect.normalizeTo3(rollDirection, PoolGame2.ballVelocities[i]);
					Rect.cross3(rotationAxis, rollDirection, upVector);
					Renderer.setRotationAxis(ballRotations[i], rotationAxis, angle);
				}
			}
		}
	}

	// Picks the stripe sprite frame and transform that match the ball's rotation as seen from the camera
	private void updateStripeFrame(int ball) {
		int[] rotated = rotatedAxis;
		int[] position = PoolGame2.ballPositions[ball];
		int[] rotation = ballRotations[ball];
		// Builds a camera-facing frame at the ball. ballViewDir is the view direction, and ballSideAxis and
		// ballUpAxis are perpendicular to it.
		Rect.subtract3(ballViewDir, position, cameraBasis[3]);
		Rect.normalizeTo3(ballViewDir, ballViewDir);
		Rect.cross3(ballSideAxis, cameraBasis[1], ballViewDir);
		Rect.cross3(ballUpAxis, ballViewDir, ballSideAxis);
		// The stripe axis is expressed in view space so the sprite frame can be chosen from its
		// screen direction.
		rotated[0] = MathUtil.mul(rotation[0], ballSideAxis[0]) + MathUtil.mul(rotation[1], ballUpAxis[0])
			+ MathUtil.mul(rotation[2], ballViewDir[0]);
		rotated[1] = MathUtil.mul(rotation[0], ballSideAxis[1]) + MathUtil.mul(rotation[1], ballUpAxis[1])
			+ MathUtil.mul(rotation[2], ballViewDir[1]);
		rotated[2] = MathUtil.mul(rotation[0], ballSideAxis[2]) + MathUtil.mul(rotation[1], ballUpAxis[2])
			+ MathUtil.mul(rotation[2], ballViewDir[2]);
		Rect.normalizeTo2(stripeDir, rotatedAxis);
		int alignY = MathUtil.abs(Rect.dot2(stripeDir, unitY));
		// Example: a stripe along screen y gives alignY 1.0 and a diagonal product of 0.7071,
		// which is not above the threshold, so column 4 + 4 is clamped to 7. A stripe along screen
		// x gives column 4. One along the diagonal gives (1.0 - 0.7071) × 4 = 1.17, so column 1.
		int column;
		// The first four columns cover directions near a diagonal, and columns 4 to 7 cover those
		// near an axis. 46341 is cos 45 degrees.
		if (MathUtil.abs(Rect.dot2(stripeDir, diagonal)) > 46341) {
			int value = (65536 - alignY) << 2;
			column = MathUtil.clamp(value < 0 ? -(-value >> 16) : value >> 16, 0, 3);
		} else {
			int value = alignY << 2;
			column = MathUtil.clamp(4 + (value < 0 ? -(-value >> 16) : value >> 16), 4, 7);
		}
		int row = 0;
		// A second angle picks the row only when the stripe set has 16 or more frames. The
		// constructor sets isPlaying for fewer than 16 frames.
		if (!isPlaying) {
			stripeDir[0] = rotatedAxis[2];
			stripeDir[1] = rotatedAxis[0];
			Rect.normalizeTo2(stripeDir, stripeDir);
			int alignY2 = MathUtil.abs(Rect.dot2(stripeDir, unitY));
			if (MathUtil.abs(Rect.dot2(stripeDir, diagonal)) > 46341) {
				int value = alignY2 * 3;
				row = MathUtil.clamp(4 + (value < 0 ? -(-value >> 16) : value >> 16), 4, 6);
			} else {
				int value = (65536 - alignY2) << 2;
				row = MathUtil.clamp(value < 0 ? -(-value >> 16) : value >> 16, 0, 3);
			}
		}
		int col = column;
		int r = row;
		int frame;
		// With an 8-frame sheet the column is the frame. Otherwise mirrored halves fold into a 4x4
		// sheet, and the transform flips them back.
		if (stripeEightFrames) {
			frame = col;
		} else {
			// Example: column 6 and row 5 fold to column 2 and row 8 - 5 - 1 = 2, which gives
			// frame 2 × 4 + 2 = 10 with transform 6 below.
			if (col >= 4) {
				col -= 4;
			}
			if (r >= 4) {
				r = 8 - r - 1;
			}
			frame = (col << 2) + r;
		}
		ballFrames[ball] = frame;
		int transform;
		if (!stripeEightFrames) {
			// These transform codes are passed to drawTransformed: 5 for a folded column, 3 for a
			// folded row, 6 for both and 0 for neither.
			if (column >= 4 && row >= 4) {
				transform = 6;
			} else if (column >= 4) {
				transform = 5;
			} else if (row >= 4) {
				transform = 3;
			} else {
				transform = 0;
			}
		} else {
			transform = 0;
		}
		ballTransforms[ball] = transform;
	}

	/**
	 * Draws text horizontally centred on the screen at y.
	 */
	private static void drawCenteredTextAt(Graphics g, TextFont font, String text, int y) {
		short width = font.measureWidth(text);
		font.drawText(g, text, cursorX - width >> 1, y, textClip);
	}

	/**
	 * Sets the soft key texts and icons for a state; state -1 is the open game menu. In aim, spin
	 * and power, the right key reads MENU only when engine.state is at most 2 and no cue ball
	 * placement is due, and BACK otherwise. Unlisted states clear both labels.
	 */
	private static void setButtonLabels(int state) {
		String left = null;
		String right = null;
		switch (state) {
			case -1:
				left = "OK";
				leftIcon = 0;
				right = "CLOSE";
				rightIcon = 1;
				break;
			case 2:
			case 3:
			case 4:
				left = "VIEW";
				leftIcon = 5;
				if (engine.state <= 2 && !PoolGame2.needsCueMove) {
					right = "MENU";
					rightIcon = 4;
					break;
				}
				right = "BACK";
				rightIcon = 2;
				break;
			case 6:
				left = "OK";
				leftIcon = 0;
				break;
			case 7:
				if (PoolGame2.trickResult != 0) {
					left = "SKIP";
					leftIcon = 6;
				}
				break;
			case 8:
				left = "SHOOT";
				leftIcon = 0;
				right = "MENU";
				rightIcon = 4;
				break;
			case 9:
			case 10:
				left = "VIEW";
				leftIcon = 5;
				right = "MENU";
				rightIcon = 4;
				break;
			case 12:
				left = "OK";
				leftIcon = 0;
				break;
			case 13:
			case 14:
				left = "SELECT";
				leftIcon = 0;
				right = "BACK";
				rightIcon = 2;
				break;
			case 15:
				left = "OK";
				leftIcon = 0;
				right = "MENU";
				rightIcon = 4;
				break;
			case 17:
				left = "OK";
				leftIcon = 0;
				break;
			default:
				break;
		}
		// A label counts as changed only when it differs, so paint fades in only new soft key
		// labels.
		if (left != null && !left.equals(leftLabel)) {
			leftLabelChanged = true;
		}
		if (right != null && !right.equals(rightLabel)) {
			rightLabelChanged = true;
		}
		leftLabel = left;
		rightLabel = right;
	}

	/**
	 * Draws a frame. The table, balls, cue, guides, status line, state overlays, hint and next
	 * ball panel are drawn unless the state is 7 without breakPending. The game menu is drawn
	 * last, on top.
	 */
	public final void paint(Graphics g) {
		// State 7 skips the table unless the frame is over.
		if (engine.state != 7 || PoolGame2.breakPending) {
			// Only the top camera is used here; setCamera does nothing when it is already set.
			setCamera(0);

			if (!isShowingHelp) {
				try {
					// The view follows the point the player is working on: the ball being placed,
					// the nominated ball or pocket, the aim preview, or the engine's chosen ball
					// after the shot. Any exception resets the scroll.
					if (PoolGame2.playerType == 1) {
						projectAim(
							PoolGame2.ballPositions[selectedBall]);
					} else if (engine.state == 13) {
						projectAim(
							PoolGame2.ballPositions[PoolGame2.targetBall]);
					} else if (engine.state == 14) {
						projectAim(
							TableGeometry.pocketCenters[PoolGame2.targetPocket]);
					} else if (engine.state < 5) {
						if (aimReady) {
							int[] aim =
								aimPoint;
							int[] tmp =
								aimDir;

							Rect.subtract2(
								tmp,
								targetMid,
								targetStart);
							Rect.normalizeTo2(
								tmp,
								tmp);

							Rect.subtract2(
								tmp,
								cuePathStart,
								PoolGame2.ballPositions[0]);
							Rect.normalizeTo2(tmp, tmp);

							aim[0] = cuePathStart[0];
							aim[1] = cuePathStart[1];

							// The followed point is kept within pocketOffset of the target ball in
							// y.
							if (targetBall > 0) {
								aim[1] = MathUtil
									.clamp(
										aim[1],
										PoolGame2.ballPositions[targetBall][1] -
											TableGeometry.pocketOffset,
										PoolGame2.ballPositions[targetBall][1] +
											TableGeometry.pocketOffset);
							}

							projectAim(aim);
						}
					} else if (engine.state != 8) {
						// State 8 is left out because the player scrolls by hand there.
						int bestBall = engine.chooseBestBall();
						projectAim(
							PoolGame2.ballPositions[bestBall]);
					}
				} catch (Exception e) {
					scrollY = 0;
					needsRedraw = true;
					e.printStackTrace();
				}
			}

			if (ClipState.clipDirty) {
				g.setClip(0, 0, GameCanvas.screenWidth << 1,
					GameCanvas.screenHeight << 1);
				ClipState.clipDirty = false;
			}

			// y0 is the top of the table art. It moves with scrollY around a position centred
			// within scrollRange.
			int y0 = -scrollRange + scrollY + viewOffset;

			// Camera 0's art: the left and right images at the sides, the top and bottom images
			// between them, and the gap filled with a flat colour.
			int sideWidth = shadowImage.getWidth();
			int sideWidth2 = tableImage
				.getWidth();
			int ballHeight = ballImage
				.getHeight();
			int cueHeight = cueImage
				.getHeight();

			if (ClipState.clipDirty) {
				g.setClip(0, 0, GameCanvas.screenWidth << 1,
					GameCanvas.screenHeight << 1);
				ClipState.clipDirty = false;
			}

			g.drawImage(ballImage, sideWidth, y0, 20);

			g.drawImage(cueImage, sideWidth,
				y0 + cameraHeight - cueHeight, 20);

			g.drawImage(shadowImage, 0, y0, 20);

			g.drawImage(tableImage, cursorX - sideWidth2, y0,
				20);

			GraphicsUtil.setArgbColor(g, 2709415);
			g.fillRect(sideWidth, y0 + ballHeight,
				cursorX - sideWidth - sideWidth2,
				cameraHeight - ballHeight - cueHeight);
			// Rows below the table art are filled black so the last frame does not show through.
			if (y0 + cameraHeight < cursorY) {
				GraphicsUtil.setArgbColor(g, 0);
				g.fillRect(0, y0 + cameraHeight, cursorX,
					cursorY);
			}

			// First the straight line across the table, then the D's arc in standard modes.
			drawCushion(g, cushionLines, 0, cushionLines.length,
				14939352, 10272722);
			if (PoolGame2.isStandardMode()) {
				drawCushion(g, gridPoints, 0, gridPoints.length,
					14939352,
					10272722);
			}

			// A cross marks the table point (0, pocketSpan).
			int spotY = TableGeometry.pocketSpan;
			if (ClipState.clipDirty) {
				g.setClip(0, 0, GameCanvas.screenWidth << 1,
					GameCanvas.screenHeight << 1);
				ClipState.clipDirty = false;
			}
			spotPoint[0] = 0;
			spotPoint[1] = spotY;
			spotPoint[2] = 0;

			Renderer.projectPoint(screenPoints[0], spotPoint);
			int midX = screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16;
			int midY = screenPoints[0][1] < 0 ? -(-screenPoints[0][1] >> 16) : screenPoints[0][1] >> 16;
			GraphicsUtil.setArgbColor(g, 10272722);
			GraphicsUtil.drawCross(g, midX, midY);
			GraphicsUtil.setArgbColor(g, 14939352);
			g.drawLine(midX, midY, midX, midY);

			// When a full redraw is flagged, all balls are projected again. Otherwise only the
			// moving ones are.
			if (needsRedraw) {
				renderState = 0;
			}

			// A ball is projected again when redraw is flagged or the ball moves. Balls off the
			// table get their bit cleared and depth 16777216.
			for (int i = 0; i < PoolGame2.ballCount;
				i++) {
				if (needsRedraw) {
					ballOrder[i] = i;
				}
				if ((PoolGame2.activeBallMask & (1 << i)) != 0) {
					if (needsRedraw || (PoolGame2.movingMask & (1 << i)) != 0) {
						ballScreenPos[i][2] = 16777216;
						renderState &= ~(1 << i);
						Renderer.projectPoint(
							ballScreenPos[i],
							PoolGame2.ballPositions[i]);
						renderState |= 1 << i;
						// This depth is overwritten by the constant straight after.
						ballScreenPos[i][2] = MathUtil.div(
							131072 - (ballScreenPos[i][2] + 65536),
							131072);
						ballScreenPos[i][2] = TableGeometry.pocketHalfRadius;
					}
				} else {
					ballScreenPos[i][2] = 16777216;
					renderState &= ~(1 << i);
				}
			}

			// The table's screen rectangle, from two corner anchors at ball height.
			tmpPoint[0] = TableGeometry.cornerAnchors[0][0];
			tmpPoint[1] = TableGeometry.cornerAnchors[0][1];
			tmpPoint[2] = TableGeometry.pocketHalfRadius;
			Renderer.projectPoint(screenPoints[0], tmpPoint);
			tmpPoint[0] = TableGeometry.cornerAnchors[1][0];
			tmpPoint[1] = TableGeometry.cornerAnchors[1][1];
			tmpPoint[2] = TableGeometry.pocketHalfRadius;
			Renderer.projectPoint(screenPoints[1], tmpPoint);
			tableBounds[0] = (screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16) - 2;
			tableBounds[1] = (screenPoints[1][1] < 0 ? -(-screenPoints[1][1] >> 16) : screenPoints[1][1] >> 16) - 2;
			tableBounds[2] = (screenPoints[1][0] - screenPoints[0][0] < 0
				? -(-(screenPoints[1][0] - screenPoints[0][0]) >> 16)
				: screenPoints[1][0] - screenPoints[0][0] >> 16) + 4;
			tableBounds[3] = (screenPoints[0][1] - screenPoints[1][1] < 0
				? -(-(screenPoints[0][1] - screenPoints[1][1]) >> 16)
				: screenPoints[0][1] - screenPoints[1][1] >> 16) + 4;

			if (needsRedraw) {
				renderState = 0;
			}

			for (int i = 0; i < PoolGame2.ballCount;
				i++) {
				if (needsRedraw) {
					ballOrder[i] = i;
				}
				if ((PoolGame2.activeBallMask & (1 << i)) != 0) {
					if (needsRedraw || (PoolGame2.movingMask & (1 << i)) != 0) {
						ballScreenPos[i][2] = 16777216;
						renderState &= ~(1 << i);
						Renderer.projectPoint(
							ballScreenPos[i],
							PoolGame2.ballPositions[i]);
						renderState |= 1 << i;
						ballScreenPos[i][2] = MathUtil.div(
							131072 - (ballScreenPos[i][2] + 65536),
							131072);
						ballScreenPos[i][2] = TableGeometry.pocketHalfRadius;
					}
				} else {
					ballScreenPos[i][2] = 16777216;
					renderState &= ~(1 << i);
				}
			}

			tmpPoint[0] = TableGeometry.cornerAnchors[0][0];
			tmpPoint[1] = TableGeometry.cornerAnchors[0][1];
			tmpPoint[2] = TableGeometry.pocketHalfRadius;
			Renderer.projectPoint(screenPoints[0], tmpPoint);
			tmpPoint[0] = TableGeometry.cornerAnchors[1][0];
			tmpPoint[1] = TableGeometry.cornerAnchors[1][1];
			tmpPoint[2] = TableGeometry.pocketHalfRadius;
			Renderer.projectPoint(screenPoints[1], tmpPoint);
			tableBounds[0] = (screenPoints[0][0] < 0 ? -(-screenPoints[0][0] >> 16) : screenPoints[0][0] >> 16) - 2;
			tableBounds[1] = (screenPoints[1][1] < 0 ? -(-screenPoints[1][1] >> 16) : screenPoints[1][1] >> 16) - 2;
			tableBounds[2] = (screenPoints[1][0] - screenPoints[0][0] < 0
				? -(-(screenPoints[1][0] - screenPoints[0][0]) >> 16)
				: screenPoints[1][0] - screenPoints[0][0] >> 16) + 4;
			tableBounds[3] = (screenPoints[0][1] - screenPoints[1][1] < 0
				? -(-(screenPoints[0][1] - screenPoints[1][1]) >> 16)
				: screenPoints[0][1] - screenPoints[1][1] >> 16) + 4;

			for (int i = 0; i < PoolGame2
				.ballCount; i++) {
				// renderState has one bit per projected ball. Only these are drawn.
				if ((renderState & (1 << i)) != 0) {
					// The base sprite is the colour's sheet, drawn centred on the ball. Striped
					// balls get a stripe frame on top, refreshed while they move.
					int colour = PoolGame2.getBallCountBonus(i);
					int ballX = ballScreenPos[i][0] < 0 ? -(-ballScreenPos[i][0] >> 16) : ballScreenPos[i][0] >> 16;
					int ballY = ballScreenPos[i][1] < 0 ? -(-ballScreenPos[i][1] >> 16) : ballScreenPos[i][1] >> 16;
					ClipState[] sprites = spriteSetB;
					int frameSet = 0;
					// A failure while drawing one ball is caught, so the rest still draw.
					try {
						short width = sprites[colour].getWidth2(0);
						short height = sprites[colour].getHeight2(0);
						sprites[colour].draw(g, 0, ballX - (width >> 1), ballY - (height >> 1));
						if (PoolGame2.isAboveEightBall(i)) {
							if ((PoolGame2.movingMask & 1 << i) != 0) {
								updateStripeFrame(i);
							}
							int frame = MathUtil.clamp(ballFrames[i], 0, spriteFrames[0].frameCount - 1);
							// The first stripe set at least as wide as the ball sprite is used.
							for (int n = 0; n < spriteFrames.length; n++) {
								if (spriteFrames[n].getWidth2(0) >= width) {
									frameSet = n;
									break;
								}
							}
							spriteFrames[frameSet].drawTransformed(g, frame,
								ballX - (spriteFrames[frameSet].getWidth2(frame) >> 1),
								ballY - (spriteFrames[frameSet].getHeight2(frame) >> 1), ballTransforms[i]);
						}
					} catch (Exception e) {
					}
				}
			}

			// The cue shows in states up to 7, except the outcome state 6.
			if (engine.state <= 7 && engine.state != 6) {
				cueDir[0] = -shotVector[0];
				cueDir[1] = -shotVector[1];
				cueDir[2] = 0;
				// cueSide lies across the cue, perpendicular to it and to the top camera's row 2.
				Rect.cross3(cueSide, cueDir, cameraSetups[0][2]);
				// The cue tip sits 12 units back, plus 12 more at full power, plus one ball radius
				// from the cue base.
				int distance = 786432 + powerScale * 12 + TableGeometry.pocketHalfRadius;
				int visible = 1;
				// Cue draw-back, strike and retreat animation
				if (engine.state == 5 || engine.state == 7) {
					// In the first duration, distance grows by sin(phase) times itself, doubling
					// at a quarter turn. Past that point, the doubled pull makes the factor 2 sin
					// - 1, which brings the tip to the ball at half a turn. The second duration
					// keeps the tip at the ball, and the third withdraws it along a sine curve to
					// 96.0 units.
					int duration = engine.getShotTimeLimit();
					if (engine.stateTime < duration) {
						int phase = MathUtil.mul(MathUtil.div(MathUtil.clamp(engine.stateTime,
							0, duration), duration), 8388608);
						int pull = 65536 - MathUtil.sin(phase);
						if (phase > 4194304) {
							pull <<= 1;
						}
						distance += MathUtil.mul(65536 - pull, distance);
					} else if (engine.stateTime < duration << 1) {
						distance = 0;
					} else if (engine.stateTime < duration * 3) {
						distance += MathUtil.mul(MathUtil.sin(MathUtil.mul(MathUtil.div(MathUtil.clamp(engine.stateTime
							- (duration << 1), 0, duration), duration), 4194304)), 6291456) - distance;
					} else {
						visible = 0;
					}
				}
				if (visible != 0) {
					// The tip sits distance behind the ball and the butt 60 units further. Spine
					// points 1 and 2 sit 42 and 59 units past distance.
					Rect.addScaled3(cueEnds[0], PoolGame2.ballPositions[0], cueDir, distance);
					Rect.addScaled3(cueEnds[1], PoolGame2.ballPositions[0], cueDir, distance + 3932160);
					cueSpine[0][0] = cueEnds[0][0];
					cueSpine[0][1] = cueEnds[0][1];
					cueSpine[0][2] = cueEnds[0][2];
					cueSpine[3][0] = cueEnds[1][0];
					cueSpine[3][1] = cueEnds[1][1];
					cueSpine[3][2] = cueEnds[1][2];
					Rect.addScaled3(cueSpine[1], PoolGame2.ballPositions[0], cueDir, distance + 2752512);
					Rect.addScaled3(cueSpine[2], PoolGame2.ballPositions[0], cueDir, distance + 3866624);
					Rect.addScaled3(cueShaft[0], cueSpine[0], cueSide, cueWidths[0]);
					Rect.addScaled3(cueShaft[1], cueSpine[0], cueSide, -cueWidths[0]);
					Rect.addScaled3(cueShaft[2], cueSpine[1], cueSide, -cueWidths[1]);
					Rect.addScaled3(cueShaft[3], cueSpine[1], cueSide, cueWidths[1]);
					cueShaft[4][0] = cueSpine[2][0];
					cueShaft[4][1] = cueSpine[2][1];
					cueShaft[4][2] = cueSpine[2][2];
					Rect.addScaled3(cueButt[0], cueSpine[3], cueSide, cueWidths[3]);
					Rect.addScaled3(cueButt[1], cueSpine[3], cueSide, -cueWidths[3]);
					Rect.addScaled3(cueButt[2], cueSpine[2], cueSide, -cueWidths[2]);
					Rect.addScaled3(cueButt[3], cueSpine[2], cueSide, cueWidths[2]);
					cueButt[4][0] = cueShaft[4][0];
					cueButt[4][1] = cueShaft[4][1];
					cueButt[4][2] = cueShaft[4][2];
					cueButt[5][0] = cueShaft[2][0];
					cueButt[5][1] = cueShaft[2][1];
					cueButt[5][2] = cueShaft[2][2];
					cueButt[6][0] = cueShaft[3][0];
					cueButt[6][1] = cueShaft[3][1];
					cueButt[6][2] = cueShaft[3][2];
					if (ClipState.clipDirty) {
						g.setClip(0, 0, GameCanvas.screenWidth << 1,
							GameCanvas.screenHeight << 1);
						ClipState.clipDirty = false;
					}
					if (engine.state >= 2 && engine.state < 5) {
						int cueColour = guideColor(0);
						// The guide starts two ball radii ahead of the cue ball along the shot,
						// since cueDir points back toward the cue.
						Rect.addScaled2(guidePoint, PoolGame2.ballPositions[0], cueDir, -TableGeometry.pocketHalfRadius << 1);
						drawGuideLine(g, guidePoint, cuePathStart, cueColour);
						drawCircle(g, cuePathStart[0], cuePathStart[1], TableGeometry.pocketHalfRadius,
							TableGeometry.pocketHalfRadius, cueColour);
						// Matching mid and end points mean a single segment; otherwise a ring
						// marks the bounce point.
						if (cuePathEnd[0] == cuePathMid[0] && cuePathEnd[1] == cuePathMid[1]) {
							drawGuideLine(g, cuePathStart, cuePathMid, cueColour);
						} else {
							drawGuideLine(g, cuePathStart, cuePathMid, cueColour);
							drawCircle(g, cuePathMid[0], cuePathMid[1], TableGeometry.pocketHalfRadius,
								TableGeometry.pocketHalfRadius, cueColour);
							drawGuideLine(g, cuePathMid, cuePathEnd, cueColour);
						}
						if (targetBall > 0) {
							int targetColour = guideColor(targetBall);
							Rect.subtract2(guideDir, targetMid, targetStart);
							Rect.normalizeTo2(guideDir, guideDir);
							Rect.addScaled2(guidePoint, targetStart, guideDir, TableGeometry.pocketHalfRadius << 1);
							drawGuideLine(g, guidePoint, targetMid, targetColour);
							if (targetEnd[0] != targetMid[0] || targetEnd[1] != targetMid[1]) {
								drawCircle(g, targetMid[0], targetMid[1], TableGeometry.pocketHalfRadius,
									TableGeometry.pocketHalfRadius, targetColour);
								drawGuideLine(g, targetMid, targetEnd, targetColour);
							}
						}
					}
					// The shaft and butt are filled and then outlined, and the tip index list is
					// drawn in its own colour.
					GraphicsUtil.setArgbColor(g, 10272722);
					Renderer.drawTriangles(g, cueShaft, cueShaftFaces);
					GraphicsUtil.setArgbColor(g, 16128);
					Renderer.drawTriangles(g, cueButt, cueButtFaces);
					GraphicsUtil.setArgbColor(g, 14939352);
					Renderer.drawEdges(g, cueShaft, cueShaftOutline);
					GraphicsUtil.setArgbColor(g, 3092271);
					Renderer.drawTriangles(g, cueShaft, cueShaftTip);
					GraphicsUtil.setArgbColor(g, 0);
					Renderer.drawEdges(g, cueButt, cueButtOutline);
				}
			}

			// Bottom bar, with the soft key labels one bar height above it.
			short barHeight = MainMenuScreen.barImage.getHeight2(0);
			int barTop = cursorY - barHeight;
			MainMenuScreen.barImage.draw(g, 0, 0, barTop);
			int keyY = barTop - barHeight;
			if (isShowingHelp) {
				labelSlide = 0;
				SceneCanvas.drawLabelWithIcon(g, 0, leftLabel, keyY, barHeight, 0, leftIcon);
				SceneCanvas.drawLabelWithIcon(g, 1, rightLabel, keyY, barHeight, 0, rightIcon);
			} else {
				// The labels slide in with the fade. After 3.0 of stateTime, labelSlide follows
				// stateTime instead.
				labelSlide = 65536 - lastTick;
				// Soft key labels fade in between 3.0 and 4.0 of stateTime. After that they are
				// marked as settled.
				if (engine.stateTime > 196608 &&
					(labelSlide = MathUtil.clamp(engine.stateTime - 196608, 0, 65536)) == 65536) {
					leftLabelChanged = false;
					rightLabelChanged = false;
				}
				if (leftLabel != null) {
					SceneCanvas.drawLabelWithIcon(g, 0, leftLabel, keyY, barHeight,
						leftLabelChanged ? labelSlide : 65536, leftIcon);
				}
				if (rightLabel != null) {
					SceneCanvas.drawLabelWithIcon(g, 1, rightLabel, keyY, barHeight,
						rightLabelChanged ? labelSlide : 65536, rightIcon);
				}
			}

			// Status line in the bottom bar: the active player's name at the left, and their score
			// label right-aligned at x 179 and scoreText at x 239, both through fixedToInt. Both
			// scores are hidden for names starting with REPLAY.
			short statusHeight = SceneCanvas.labelFont.getTotalWidth();
			int statusY = (cursorY - MainMenuScreen.barImage.getHeight2(0)) +
				(MainMenuScreen.barImage.getHeight2(0) - statusHeight) / 2;
			int player = PoolGame2.activePlayer;
			short nameWidth = SceneCanvas.labelFont.measureWidth(playerNames[player]);
			labelRect.x = (short) fixedToInt(1);
			labelRect.y = (short) statusY;
			labelRect.width = nameWidth;
			labelRect.height = statusHeight;
			SceneCanvas.labelFont.drawText(g, playerNames[player], labelRect.x, labelRect.y,
				labelRect);

			short scoreWidth = SceneCanvas.labelFont.measureWidth(scoreLabels[player]);
			labelRect.x = (short) (fixedToInt(179) -
				(scoreWidth -
					fixedToInt(1)));
			labelRect.y = (short) statusY;
			labelRect.width = scoreWidth;
			labelRect.height = statusHeight;

			if (!playerNames[player].startsWith("REPLAY")) {
				SceneCanvas.labelFont.drawText(g, scoreLabels[player], labelRect.x, labelRect.y,
					labelRect);
			}

			if (PoolGame2.playerType != 2) {
				short textWidth = SceneCanvas.labelFont.measureWidth(scoreText);
				labelRect.x = (short) (fixedToInt(239) -
					(textWidth -
						fixedToInt(1)));
				labelRect.y = (short) statusY;
				labelRect.width = textWidth;
				labelRect.height = statusHeight;

				if (!playerNames[player].startsWith("REPLAY")) {
					SceneCanvas.labelFont.drawText(g, scoreText, labelRect.x, labelRect.y,
						labelRect);
				}
			}

			int panelInset = optionsCanvas.getTotalWidth() * 3;

			short lineHeight = menuCanvas.getTotalWidth();

			if (engine.state == 20) {
				promptY = cursorY - MainMenuScreen
					.barImage.getHeight2(0) -
					lineHeight;
			} else {
				promptY = cursorY - MainMenuScreen
					.barImage.getHeight2(0) -
					(lineHeight << 1);
			}

			// The turn clock shows during aim, spin and power, and the shot clock from turn start
			// to the outcome.
			if (PoolGame2.turnClock >= 0) {
				switch (engine.state) {
					case 2:
					case 3:
					case 4:
						drawClock(g, PoolGame2.turnClock);
						break;

					default:
						break;
				}
			}

			if (PoolGame2.shotClock >= 0) {
				switch (engine.state) {
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
						drawClock(g, PoolGame2.shotClock);
						break;
					default:
						break;
				}
			}

			switch (engine.state) {
				case 0:
					if (MainMenuScreen.gameStage ==
						1) {
						int centerLine = cursorY / 2 -
							menuCanvas.getTotalWidth() / 2;

						drawCenteredTextAt(g, SceneCanvas.hintFont,
							playerNames[0], centerLine - 26 -
								SceneCanvas.hintFont.getTotalWidth());

						drawCenteredTextAt(g, menuCanvas,
							"VS", centerLine -
								26);

						drawCenteredTextAt(g, SceneCanvas.hintFont,
							playerNames[1], centerLine - 26 +
								menuCanvas.getTotalWidth());
					}
					if (!isShowingHelp) {
						gameTimer.paint(g);
					}
					drawPressPrompt(g, blinkOn);

					break;
				case 1: {
					if (PoolGame2
						.nominationMode == 1) {
						int itemY = promptY >> 1;
						drawCenteredTextAt(g, optionsCanvas,
							playerNames[PoolGame2.activePlayer], itemY);
					} else {
						int itemY = cursorY / 2 -
							lineHeight;
						drawCenteredTextAt(g, menuCanvas,
							"NEXT UP:", itemY);
						drawCenteredTextAt(g, menuCanvas,
							playerNames[PoolGame2.activePlayer], itemY +
								lineHeight);
					}

					int itemY = promptY - lineHeight;
					if (PoolGame2.needsCueMove) {
						drawCenteredTextAt(g, optionsCanvas,
							"PLACE CUE BALL", itemY);
					} else if (PoolGame2.freeBall) {
						drawCenteredTextAt(g, optionsCanvas,
							"FREE BALL", itemY);
					} else if (PoolGame2.cueBlocked) {
						drawCenteredTextAt(g, optionsCanvas,
							"SNOOKERED", itemY);
					}
					// Through the first half of the fade-in, no prompt is drawn.
					if (roundCount <= 8192 &&
						screenState != 0 &&
						screenState != 2) {
						break;
					}
					if (PoolGame2
						.canNominate) {
						drawCenteredTextAt(g,
							menuCanvas,
							"THINKING...",
							promptY);
						break;
					}
					if (screenState == 0) {
						drawPressPrompt(g, blinkOn);
					}
					break;
				}
				// Aim speed bar: four segments drawn bottom up, with shotCount + 1 of them lit in
				// rising colours. While the controls text shows in its first 5.0, the bar gets a
				// blinking frame.
				case 2: {
					spinBarRect.x = (short) interpolate(
						lastTick, -spinBarRect.width, fixedToInt(4));
					spinBarRect.width = spriteTable[0].getWidth2(0);
					drawBar(g, spinBarRect);

					if (blinkOn &&
						MainMenuScreen.levelsLocked &&
						screenState == 0 &&
						engine.stateTime < 327680) {
						GraphicsUtil.setArgbColor(g, 16776960);

						if (ClipState.clipDirty) {
							g.setClip(0, 0, GameCanvas.screenWidth << 1,
								GameCanvas.screenHeight << 1);
							ClipState.clipDirty = false;
						}

						g.drawRect(spinBarRect.x - fixedToInt(3),
							spinBarRect.y -
								spriteTable[0].getHeight2(0) -
								intToFixed(3),
							spinBarRect.width + fixedToInt(6),
							spinBarRect.height +
								(spriteTable[0].getHeight2(0) <<
									1) +
								intToFixed(6));
					}

					int selected = shotCount + 1;

					if (ClipState.clipDirty) {
						g.setClip(0, 0, GameCanvas.screenWidth << 1,
							GameCanvas.screenHeight << 1);
						ClipState.clipDirty = false;
					}

					for (int i = 0; i < 4; i++) {
						int color = 0;
						if (i < selected) {
							switch (i) {
								case 0:
									color = 244929;
									break;
								case 1:
									color = 2424777;
									break;
								case 2:
									color = 2293628;
									break;
								case 3:
									color = 2424648;
									break;
								default:
									break;
							}
						} else {
							color = 4144959;
						}

						GraphicsUtil.setArgbColor(g, 0);
						g.drawRect(spinBarRect.x + 3,
							spinBarRect.y +
								(4 - i -
									1) *
									spinSegmentHeight,
							spinBarRect.width - 6,
							spinSegmentHeight);

						GraphicsUtil.setArgbColor(g, color);
						g.fillRect(spinBarRect.x + 4,
							spinBarRect.y +
								(4 - i -
									1) *
									spinSegmentHeight + 1,
							spinBarRect.width - 8,
							spinSegmentHeight - 1);
					}
					break;
				}
				case 3: {
					drawAimGuide(g);
					break;
				}
				case 4: {
					drawAimGuide(g);

					powerBarRect.x = (short) interpolate(
						lastTick, -powerBarRect.width, fixedToInt(4));
					powerBarRect.width = spriteTable[0].getWidth2(0);
					drawBar(g, powerBarRect);

					if (ClipState.clipDirty) {
						g.setClip(0, 0, GameCanvas.screenWidth << 1,
							GameCanvas.screenHeight << 1);
						ClipState.clipDirty = false;
					}

					// Power is mapped onto the 28 bar segments. The +64 guards against rounding
					// just below a step.
					int load = fixedDivide(powerScale, 28) * 28 + 64;
					// Example: half power snaps to 32768, and 32768 × 28 + 64 = 917568, whose
					// whole part is 14, so 14 segments light.
					int load2 = MathUtil.clamp(load < 0 ? -(-load >> 16) : load >> 16, 0, 28);

					for (int i = 0; i < 28; i++) {
						// The fraction i/27 blends the segment colour from bottom to top.
						int p = MathUtil.div(i < 0 ? -(-i << 16) : i << 16, 1769472);
						int borderColor;
						int insideColor;
						if (i < load2) {
							borderColor = GraphicsUtil.blendColor(p, 5853018,
								12729768);

							insideColor = GraphicsUtil.blendColor(p, 3210898,
								16721411);
						} else {
							insideColor = 4144959;
							borderColor = 2039583;
						}

						GraphicsUtil.setArgbColor(g, borderColor);
						g.drawRect(powerBarRect.x + 3,
							powerBarRect.y +
								(28 - i -
									1) *
									powerSegmentHeight,
							powerBarRect.width - 6,
							powerSegmentHeight);

						GraphicsUtil.setArgbColor(g, insideColor);
						g.fillRect(powerBarRect.x + 4,
							powerBarRect.y +
								(28 - i -
									1) *
									powerSegmentHeight + 1,
							powerBarRect.width - 8,
							powerSegmentHeight - 1);
					}
					break;
				}
				case 5:
					// Score messages stay while the engine's message timer runs, with the points
					// on the line below.
					PoolGame2.updateMessageTimer();
					if (PoolGame2.messageTimer > 0) {
						int itemY = cursorY / 2 -
							lineHeight / 2;
						drawCenteredTextAt(g, menuCanvas,
							PoolGame2.messages[PoolGame2.messageIndex],
							itemY);
						drawCenteredTextAt(g, menuCanvas,
							"" + PoolGame2.messagePoints[PoolGame2.messageIndex] +
								" POINTS",
							itemY + lineHeight);
					}
					break;
				case 6:
					if (MainMenuScreen.gameStage ==
						3) {
						if (screenState == 0) {
							drawPressPrompt(g, blinkOn);
						}
						break;
					}
					drawMessageBox(g);
					if (PoolGame2.playerType ==
						0) {
						if (screenState == 0 &&
							engine.stateTime > 81920) {
							if (PoolGame2.playerType == 0 && PoolGame2.canNominate && !PoolGame2.breakPending &&
								!PoolGame2.aiShotPlanned && MainMenuScreen.gameStage != 3) {
								drawCenteredTextAt(g, menuCanvas, "THINKING...",
									promptY);
								break;
							}
							drawPressPrompt(g, blinkOn);
						}
						break;
					}
					drawPressPrompt(g, blinkOn);
					break;
				case 9:
					// Ball selection draws a ring of twice pocketHalfRadius, and placement one of
					// 1.5 times it.
					drawCircle(
						g,
						PoolGame2.ballPositions[selectedBall][0],
						PoolGame2.ballPositions[selectedBall][1],
						TableGeometry.pocketHalfRadius,
						TableGeometry.pocketHalfRadius << 1,
						14939352);
					break;
				case 10:
					drawCircle(
						g,
						PoolGame2.ballPositions[selectedBall][0],
						PoolGame2.ballPositions[selectedBall][1],
						TableGeometry.pocketHalfRadius,
						TableGeometry.pocketHalfRadius * 3 / 2,
						14939352);
					break;
				case 12:
					// The headline appears after 0.5 of stateTime, and the prompt after 1.0.
					if (engine.stateTime > 32768) {
						if (!isShowingHelp) {
							gameTimer.paint(g);
						}

						if (engine.stateTime > 65536) {
							drawPressPrompt(g, blinkOn);
						}
					}
					break;
				case 13: {
					// The ring grows from one to two pocketHalfRadius over each 1.0 of pulseTimer.
					pulseTimer +=
						Application.tickBudget;
					if (pulseTimer > 65536) {
						pulseTimer = 0;
					}
					int angle = MathUtil.div(pulseTimer, 65536);
					int radius = TableGeometry.pocketHalfRadius +
						MathUtil.mul(
							TableGeometry.pocketHalfRadius,
							angle);

					if (PoolGame2.targetBall != -1) {
						drawCircle(
							g,
							PoolGame2
								.ballPositions[PoolGame2.targetBall][0],
							PoolGame2
								.ballPositions[PoolGame2.targetBall][1],
							TableGeometry.pocketHalfRadius,
							radius,
							14939352);
					}
					break;
				}
				case 14: {
					pulseTimer +=
						Application.tickBudget;
					if (pulseTimer > 65536) {
						pulseTimer = 0;
					}
					int angle = MathUtil.div(pulseTimer, 65536);
					// Pocket nomination draws two rings, one growing from radius 0 and one from
					// one radius, so they pulse together.
					int radius1 = TableGeometry.pocketHalfRadius +
						MathUtil.mul(
							TableGeometry.pocketHalfRadius,
							angle);
					int radius2 = MathUtil.mul(
						TableGeometry.pocketHalfRadius,
						angle);

					if (PoolGame2.targetPocket != -1) {
						drawCircle(
							g,
							TableGeometry.pocketCenters[PoolGame2.targetPocket][0],
							TableGeometry.pocketCenters[PoolGame2.targetPocket][1],
							TableGeometry.pocketHalfRadius,
							radius1,
							14939352);

						drawCircle(
							g,
							TableGeometry.pocketCenters[PoolGame2.targetPocket][0],
							TableGeometry.pocketCenters[PoolGame2.targetPocket][1],
							TableGeometry.pocketHalfRadius,
							radius2,
							14939352);
					}

					break;
				}
				case 15:
					drawMessageBox(g);
					// The message returns on its own after 5.0.
					if (engine.stateTime > 327680) {
						blankText = "";
						setScreen(returnState);
					}
					drawPressPrompt(g, blinkOn);
					break;
				case 17:
					drawMessageBox(g);
					break;
				case 18:
					drawMessageBox(g);
					break;
				case 19: {
					drawCenteredTextAt(g, menuCanvas,
						"SELECT NUMBER", panelInset -
							26 +
							lineHeight * 3);

					drawCenteredTextAt(g, menuCanvas,
						"OF PLAYERS", panelInset -
							26 +
							(lineHeight << 2));

					// The left arrow points up and the right arrow points down. Each sits the
					// count's width plus half an arrow away from the centre.
					playerCountY = panelInset - 26 +
						lineHeight * 5;
					drawCenteredTextAt(g, menuCanvas,
						"" + PoolGame2.playerCount,
						playerCountY);

					short num_width = menuCanvas.measureWidth(
						"" + PoolGame2.playerCount);
					int width = fixedToInt(8);
					leftArrowX = cursorX / 2 - num_width -
						(width >> 1);
					rightArrowX = cursorX / 2 + num_width +
						(width >> 1);
					int diff = lineHeight > width ? lineHeight - width >> 1
						: width - lineHeight >> 1;

					int arrow_y = playerCountY + width +
						diff;
					drawTriangle(
						g,
						leftArrowX - width / 2,
						arrow_y,
						leftArrowX + width / 2,
						arrow_y,
						leftArrowX,
						arrow_y - width,
						16776960);

					arrow_y = panelInset - 26 +
						lineHeight * 5 + diff;
					drawTriangle(
						g,
						rightArrowX - width / 2,
						arrow_y,
						rightArrowX + width / 2,
						arrow_y,
						rightArrowX,
						arrow_y + width,
						16776960);

					drawPressPrompt(g, blinkOn);
					break;
				}
				case 20: {
					int y = 1;

					int spacing = lineHeight;
					int offset;
					if (menuCanvas ==
						optionsCanvas) {
						offset = 4;
						spacing -= 2;
					} else {
						offset = panelInset;
					}

					for (int i = 0; i <
						PoolGame2.playerCount;
						i++) {
						// Rows appear one at a time, one every 10922 (about 1/6) of stateTime. In
						// mode 4, players with no lives left are skipped. The prompt follows after
						// 1.5.
						if (engine.stateTime >
							i * 10922) {
							if (selectedMode == 4) {
								if (PoolGame2
									.playerScores[i] > 0) {
									drawCenteredTextAt(g, menuCanvas,
										playerNames[i] + ": " + PoolGame2.playerScores[i],
										offset + spacing * y++);
								}
							} else {
								drawCenteredTextAt(g, menuCanvas,
									playerNames[i] + ": " + PoolGame2.playerScores[i],
									offset + spacing * y++);
							}
						}
					}
					if (engine.stateTime > 98304) {
						drawPressPrompt(g, blinkOn);
					}
					break;
				}
				case 21: {
					drawMessageBox(g);

					// The toss message ends after 5.0, and the turn starts.
					if (engine.stateTime > 327680) {
						blankText = "";
						setScreen(1);
					}
					break;
				}
				default:
					break;
			}

			// In aiming states the hint slides out after 3.0 of stateTime.
			if (hintText != null && !isShowingHelp) {
				short hintHeight = menuCanvas.getTotalWidth();
				// Example: at stateTime 3.5 the limit is 0.5, so the hint is half way out unless
				// lastTick is lower.
				int animUp = lastTick;
				if (engine.state >= 2 &&
					engine.state <= 4) {
					animUp = MathUtil.min(MathUtil.clamp(engine.stateTime > 196608
						? 65536 -
							(engine.stateTime -
								196608)
						: 65536,
						0, 65536), lastTick);
				}

				if (menuCanvas ==
					optionsCanvas) {
					int off = animUp + 5;
					switch (engine.state) {
						case 11:
							hintY = interpolate(off,
								-hintHeight, 0);
							break;
						case 20:
							hintY = interpolate(off,
								-hintHeight, 1);
							break;
						default:
							hintY =
								interpolate(off,
									-hintHeight,
									hintHeight <<
										1);
							break;
					}
				} else {
					int off = animUp + 5;
					hintY = interpolate(off,
						-hintHeight,
						optionsCanvas.getTotalWidth() << 1);
				}

				drawCenteredTextAt(g, menuCanvas,
					hintText, hintY);

				// A hint containing VIEW gets icons 2 and 3 on either side of that word.
				if (hintText.indexOf("VIEW") != -1) {
					short vWidth = menuCanvas.measureWidth("VIEW");

					int iconY = hintY + (menuCanvas.getTotalWidth() >> 1) -
						(SceneCanvas.iconSet.getHeight2(3) >> 1);
					int iconX = GameCanvas.screenWidth >> 1;

					SceneCanvas.iconSet.draw(g, 2,
						iconX -
							(vWidth >> 1) -
							SceneCanvas.iconSet.getWidth2(2) -
							1,
						iconY);

					SceneCanvas.iconSet.draw(g, 3,
						iconX +
							(vWidth >> 1) +
							1,
						iconY);
				}
			}

			// The next ball panel is drawn for modes other than 3, 4 and 5.
			if ((PoolGame2.playerType == 0 ||
				PoolGame2.playerType == 2) &&
				selectedMode != 4 &&
				selectedMode != 5 &&
				selectedMode != 3) {
				drawNextBall(g);
			}

			// The controls text shows for the first 5.0 of an aiming state when levelsLocked is
			// set.
			if (MainMenuScreen.levelsLocked &&
				isAimingState() &&
				screenState == 0 &&
				engine.stateTime < 327680 &&
				gameTimer != null &&
				!isShowingHelp) {
				gameTimer.paint(g);
			}
		}

		if (isShowingHelp) {
			if (ClipState.clipDirty) {
				g.setClip(0, 0, GameCanvas.screenWidth << 1,
					GameCanvas.screenHeight << 1);
				ClipState.clipDirty = false;
			}

			// Menu panel background, 4 pixels taller than the menu, with 2-pixel border strips at
			// its top and bottom.
			GraphicsUtil.setArgbColor(g, 2840715);
			g.fillRect(menuScreen.bounds.x, menuScreen.bounds.y,
				menuScreen.bounds.width,
				menuScreen.bounds.height + 4);

			// Border lines above and below the menu
			GraphicsUtil.setArgbColor(g, 928846);
			g.fillRect(menuScreen.bounds.x,
				menuScreen.bounds.y, menuScreen.bounds.width, 2);

			g.fillRect(menuScreen.bounds.x,
				menuScreen.bounds.y +
					menuScreen.bounds.height +
					optionsCanvas.getTotalWidth() / 2 -
					2,
				menuScreen.bounds.width, 2);

			MainMenuScreen.drawMenuBars(g, menuScreen);
			menuScreen.paint(g);
		}
	}

	// Snaps a 16.16 value to the nearest multiple of 1/b
	private static int fixedDivide(int a, int b) {
		// Rounds a*b to the nearest whole 16.16 unit, then divides by b. Example with b = 3: spinX
		// 40000 gives 120000, plus 32768 is 152768, masked to 131072, divided by 3 is 43690, so
		// the value lands on 2/3. Values of a*b below one half take the subtract branch, so small
		// positives round toward zero. a*b overflows once |a| passes about 2^31 / b.
		int scaled = a * b;
		if (scaled < 32768) {
			scaled -= 32768;
		} else {
			scaled += 32768;
		}

		// Masks the magnitude rather than the signed value so negative inputs round symmetrically
		// with positive ones.
		return (scaled < 0 ? -(-scaled & ~0xffff) : scaled & ~0xffff) /
			b;
	}

	/**
	 * Fills messageBox with message in activeCanvas and sizes it. The width is the screen less
	 * both margins, and the height is the larger of messageMinHeight and the text height plus half
	 * a line. The second layout applies the new height.
	 */
	private static void showMessage(String message, int text_type, int font_size) {
		messageCentered = false;

		// The condition is always false, so the width is always the screen width less both
		// margins.
		if (false != false) {
			messageBox.bounds.width = ((short) (cursorX -
				(fixedToInt(messageMargin) << 1) -
				QuickMatchScreen.portrait.getWidth2(0) - 3));
		} else {
			messageBox.bounds.width = ((short) (cursorX -
				(fixedToInt(messageMargin) << 1)));
		}

		messageBox.clear();
		messageBox.append(activeCanvas, message);
		messageBox.layout();
		messageBox.bounds.height = ((short) MathUtil.max(messageMinHeight,
			(messageBox.contentBounds.height +
				activeCanvas.getTotalWidth() / 2)));
		messageBox.layout();
	}

	/**
	 * Draws messageBox on a full-width band that opens from its centre over the first 1/8 of
	 * stateTime. Meanwhile the box slides in from the right edge, centred vertically between the
	 * hint area and promptY.
	 */
	private static void drawMessageBox(Graphics g) {
		if (isShowingHelp) {
			return;
		}

		int lineHeight = fixedToInt(messageMargin);

		// When messageCentered is set, the box sits at the right margin; otherwise it is centred
		// horizontally.
		int midX = messageCentered ? cursorX - messageBox.bounds.width -
			fixedToInt(messageMargin) : cursorX - messageBox.bounds.width >> 1;
		int y;

		if (hintText != null) {
			if (menuCanvas ==
				optionsCanvas) {
				y = menuCanvas.getTotalWidth() +
					(promptY -
						messageBox.bounds.height -
						menuCanvas.getTotalWidth() >>
						1);
			} else {
				y = (optionsCanvas.getTotalWidth() << 1) +
					(promptY -
						messageBox.bounds.height -
						(optionsCanvas.getTotalWidth() << 1) >>
						1);
			}
		} else {
			y = promptY - messageBox.bounds.height >>
				1;
		}

		// The box slides in from the right. stateTime times 4 less 0.5 starts it after 0.125 and
		// lands it at 0.375.
		messageBox.bounds.x = ((short) interpolate(
			(engine.stateTime << 2) -
				32768,
			cursorX, midX));

		messageBox.bounds.y = ((short) (y + 3));

		TextDialog box = messageBox;
		if (ClipState.clipDirty) {
			g.setClip(0, 0, GameCanvas.screenWidth << 1,
				GameCanvas.screenHeight << 1);
			ClipState.clipDirty = false;
		}
		short boxY = box.bounds.y;
		short boxHeight = box.bounds.height;
		// The band opens over 1/8 of stateTime, expanding from the centre.
		int open = MathUtil.clamp(engine.stateTime << 3, 0, 65536);
		int centerY = boxY + boxHeight / 2;
		// Example: a box 60 high at open 0.5 gives a band 30 high, centred on the box.
		int bandHeight = boxHeight * open < 0 ? -(-(boxHeight * open) >> 16) : boxHeight * open >> 16;
		int bandTop = centerY - bandHeight / 2;
		GraphicsUtil.setArgbColor(g, 928846);
		g.fillRect(0, bandTop, cursorX, bandHeight);
		GraphicsUtil.setArgbColor(g, 16777148);
		g.drawLine(0, bandTop, cursorX, bandTop);
		g.drawLine(0, bandTop + bandHeight, cursorX, bandTop + bandHeight);
		box.paint(g);

		if (messageCentered) {
			short boxH = messageBox.bounds.height;
			short portraitHeight = QuickMatchScreen.portrait
				.getHeight2(0);
			FramedBox.paintBox(g, QuickMatchScreen.portrait, 0, lineHeight,
				y +
					(boxH - portraitHeight) / 2,
				null);
		}
	}

	/**
	 * True while blankText has any characters.
	 */
	public static boolean hasMessage() {
		if (blankText.length() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Writes a leading flag. When it is false, loadState stops after the flag.
	 */
	protected static void saveState(DataOutputStream ds) {
		try {
			// In stage 3, or when no game runs, only a false flag is saved.
			if (!isRunning() || MainMenuScreen.gameStage == 3) {
				ds.writeBoolean(false);
				return;
			}

			ds.writeBoolean(true);

			// A shot in progress is saved as the position before it was taken
			if (engine.state == 5) {
				engine.loadState(savedState);
				// Loading savedState rewinds the live game as well, and shotCount drops by one to
				// match the rewound position.
				PoolGame2.shotCount--;
			}

			ds.writeBoolean(isPaused);
			ds.writeBoolean(isTimedOut);
			ds.writeInt(PoolGame2.playerType);
			ds.writeInt(selectedMode);
			ds.writeInt(totalFrames);
			ds.writeInt(framesWon[0]);
			ds.writeInt(framesWon[1]);
			ds.writeInt(PoolGame2.nominationMode);
			ds.writeInt(PoolGame2.rackIndex);
			ds.writeInt(PoolGame2.matchState);

			ds.writeBoolean(PoolGame2.aiShotPlanned);
			ds.writeInt(PoolGame2.shotCount);
			ds.writeInt(PoolGame2.turnScore);
			ds.writeInt(PoolGame2.breakTotal);
			ds.writeInt(PoolGame2.playerCount);

			// Lives are written only from player 2 up, in the same order loadState reads them.
			for (int i = 2; i < PoolGame2.playerCount; i++) {
				ds.writeInt(PoolGame2.playerScores[i]);
			}

			PoolGame2.writeBallPositions(ds);
			PoolGame2.writeGameRules(ds);
			PoolGame2.writeAimData(ds);

			// The write order must match loadState exactly, field for field.
			for (int j = 0; j < 6; j++) {
				ds.writeInt(scoreTable[0][j]);
				ds.writeInt(scoreTable[1][j]);
			}

			ds.writeInt(highScore);
			// playerCount is written a second time here, and loadState reads it back twice.
			ds.writeInt(PoolGame2.playerCount);
			ds.writeInt(playMode);

			ds.writeInt(PoolGame2.rackCount);
			ds.writeInt(PoolGame2.shotClock);
			ds.writeInt(PoolGame2.turnClock);
			ds.writeInt(PoolGame2.foulTotal);
			ds.writeInt(PoolGame2.attemptsLeft);

			ds.writeBoolean(lastShotWon);
			ds.writeBoolean(PoolGame2.needsCueMove); // read back as placeCueOnBreak: the cue ball in hand

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads fields in the exact order saveState writes them. Any exception leaves the game half
	 * restored.
	 */
	protected final void loadState(DataInputStream ds) {
		try {
			boolean isStarted = ds.readBoolean();
			if (!isStarted) {
				return;
			}

			isPaused = ds.readBoolean();
			isTimedOut = ds.readBoolean();
			PoolGame2.playerType = ds.readInt();
			int mode = ds.readInt();
			totalFrames = ds.readInt();
			framesWon[0] = ds.readInt();
			framesWon[1] = ds.readInt();
			PoolGame2.nominationMode = ds.readInt();
			// The saved rank goes through setOpponent rather than being assigned directly.
			PoolGame2.setOpponent(ds.readInt());
			PoolGame2.matchState = ds.readInt();

			// resetRack and startGame run before the rest is read, so the stored balls and rules
			// overwrite the fresh table.
			resetRack();

			startGame(mode);

			PoolGame2.aiShotPlanned = ds.readBoolean();

			PoolGame2.shotCount = ds.readInt();
			// saveState may have taken back a shot at 0, so negative values are clamped.
			if (PoolGame2.shotCount < 0) {
				PoolGame2.shotCount = 0;
			}

			PoolGame2.turnScore = ds.readInt();
			PoolGame2.breakTotal = ds.readInt();
			PoolGame2.playerCount = ds.readInt();

			for (int i = 2; i < PoolGame2.playerCount; i++) {
				PoolGame2.playerScores[i] = ds.readInt();
			}

			engine.readBallPositions(ds);
			PoolGame2.readGameRules(ds);
			PoolGame2.readAimData(ds);

			// The turn start state is entered before the remaining fields are read.
			engine.setGameState(1);

			for (int j = 0; j < 6; j++) {
				scoreTable[0][j] = ds.readInt();
				scoreTable[1][j] = ds.readInt();
			}

			highScore = ds.readInt();
			// This second copy of playerCount replaces the first.
			PoolGame2.playerCount = ds.readInt();
			playMode = ds.readInt();

			PoolGame2.rackCount = ds.readInt();
			PoolGame2.shotClock = ds.readInt();
			PoolGame2.turnClock = ds.readInt();
			PoolGame2.foulTotal = ds.readInt();
			PoolGame2.attemptsLeft = ds.readInt();

			lastShotWon = ds.readBoolean();
			PoolGame2.placeCueOnBreak = ds.readBoolean();

			System.out.println("55555");
			updateScoreLabels();

			// On a reload the cue ball is in hand when it was saved in hand. Mode 3 never gets
			// it.
			if (PoolGame2.placeCueOnBreak &&
				PoolGame2.playerType != 3) {
				PoolGame2.needsCueMove = true;
			} else {
				PoolGame2.needsCueMove = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
