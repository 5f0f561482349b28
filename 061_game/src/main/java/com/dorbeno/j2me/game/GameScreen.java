/*
 * Runs the in-match screen of a two-sided court game: per-frame control input, per-side movement,
 * shot charging, replays, 3D drawing, HUD and saving. Nearly all state is static and shared with a
 * GameLogic instance. The constructor must run before any static method here, because it creates
 * gameLogic, the sprite sheets and the projected court corners. Each frame, update() turns touch
 * motion into the bits of Screen.keyState, advances the hit effects, and runs the branch for
 * gameLogic.state (0 to 5), which calls updatePlayer, updateBall and playReplay. paint() then
 * draws the background or cutscene, both players, the ball and the HUD. Positions, speeds and
 * times are 16.16 fixed point, so 65536 is 1.0.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Box;
import com.dorbeno.j2me.lib.gfx.Colors;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Renderer3D;
import com.dorbeno.j2me.lib.gfx.Screen;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.sound.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.item.Label;
import com.dorbeno.j2me.lib.ui.item.Painter;
import com.dorbeno.j2me.lib.ui.menu.MenuItem;
import com.dorbeno.j2me.lib.ui.menu.MenuListener;
import com.dorbeno.j2me.lib.ui.widget.Fonts;
import com.dorbeno.j2me.lib.ui.widget.Menu;
import com.dorbeno.j2me.lib.ui.widget.TextBox;
import com.dorbeno.j2me.lib.ui.widget.Widget;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Registers itself as the pause menu's listener, so menu choices come back through onMenuAction.
 * Because the fields are static, a second instance shares and overwrites the first one's sprites
 * and logic.
 */
public final class GameScreen extends Screen implements MenuListener {

	private static Image backgroundImage;
	private static Image cutsceneImage;
	private static Sprite ballWhiteSprite;
	private static Sprite ballFireSprite;
	private static Sprite ballShadowSprite;
	private static Sprite spinLeftSprite;
	private static Sprite spinRightSprite;
	private static Sprite aimOnSprite;
	private static Sprite aimOffSprite;
	private static Sprite spinBarSprite;
	private static Sprite powerBarSprite;
	private static Sprite impactSprite;
	private static Sprite dustSprite;

	// 3D - Game Graphics
	private static SpriteSheet gameResource;
	private static SpriteSheet ballResource;
	private static SpriteSheet fireballResource;
	private static SpriteSheet shadowResource;
	private static SpriteSheet textResource;
	private static SpriteSheet volleyResource;
	private static Sprite volleyStarSprite;
	private static Sprite smashImage;
	private static Sprite boatImage;
	private static Sprite boatMaskImage;
	private static SpriteSheet butterflyResource;
	private static Sprite butterflySprite;
	private static SpriteSheet beachResource;
	private static Sprite bg_water;
	private static BitmapFont textFont;

	// 2D - UI
	public static Sprite touchSprite;
	public static SpriteSheet touchResource;

	private static TextBox statusBox;
	private static TextBox levelLabelBox;
	private static BitmapFont messageFont;

	// Pause menu
	public static Menu overlayMenu = new Menu();

	private static MenuItem titleItem = new MenuItem(false);
	private static MenuItem resumeItem = new MenuItem(true);
	private static MenuItem soundItem = new MenuItem(true);
	private static MenuItem exitItem = new MenuItem(true);
	private static MenuItem forceWinItem = new MenuItem(true);
	private static MenuItem unlockItem = new MenuItem(true);

	// Game vars
	public static boolean forceWin = false;
	public static boolean unlockAll = false;

	/**
	 * A value of -1 means no impact animation is playing. onShotFired sets it to 0, and update()
	 * advances it from impactTime until it passes the sprite's frame count.
	 */
	private static int impactFrame = -1;
	private static int dustFrame = -1;
	private static int impactTime = 0;
	private static int dustTime = 0;

	/**
	 * Layout sizes, in pixels, worked out once in the constructor from the screen size and the
	 * widest level label.
	 */
	private static int panelPad;
	private static int sidePad;
	private static int messageHeight;
	private static int maxLabelWidth;

	/**
	 * Replay playhead: cameraTime is the elapsed 16.16 time, and cameraPathIndex is the recorded
	 * sample the replay is currently on.
	 */
	private static int cameraPathIndex = 0;
	private static int cameraTime = 0;

	/**
	 * Countdown set to 131072 (2.0) in setState(1). An AI server waits for it to reach zero and
	 * for its own arrival at its target before serving.
	 */
	private static int messageTimer = 0;
	private static Rect powerBarRect = new Rect(0, 0, 0, 0);
	private static Rect spinBarRect = new Rect(0, 0, 0, 0);

	// Courtyard coordinates (3D game world)
	private static final int[][] COURTYARD_CORNERS = {
		{ FixedPoint.parse("-7.65"), FixedPoint.parse("13.7"), FixedPoint.parse("7.59") }, // left top
		{ FixedPoint.parse("7.65"), FixedPoint.parse("13.7"), FixedPoint.parse("7.59") }, // right top
		{ FixedPoint.parse("7.65"), FixedPoint.parse("-13.7"), FixedPoint.parse("7.59") }, // bottom right
		{ FixedPoint.parse("-7.65"), FixedPoint.parse("-13.7"), FixedPoint.parse("7.59") } // bottom left
	};
	// Courtyard corners projected to the screen
	private static int[][] screenCorners = new int[4][4];

	/**
	 * Per-instance scratch for projecting the effect positions. drawBall overwrites it with
	 * integer pixel coordinates after projecting.
	 */
	private int[] impactPos = new int[4];
	private int[] dustPos = new int[4];

	// Player model data
	private static int faceMesh[][];
	private static int outlineMesh[][];
	private static short faceColor[];
	private static short outlineColor[];

	/**
	 * Shared projection scratch for drawPlayer and drawBall. It holds 16.16 screen values until
	 * each caller shifts them down.
	 */
	private static int[] screenPos = new int[4];

	private static GameLogic gameLogic;

	/**
	 * Stays -1 until startStage. It indexes bgOffsetY and the resource file names, so it must be
	 * 0, 1 or 2 while the background is drawn.
	 */
	public static int stage = -1;
	private static boolean roundOver = true;
	/**
	 * Rounds won by each side. The state 5 branch of update() ends the match once either entry
	 * reaches 2.
	 */
	public static int scores[] = new int[2];
	private static boolean paused = false;
	private int loadedStage = -1;
	private int backgroundKind = -1;
	/**
	 * Cleared by countShot and set again when the player confirms in state 5. Together with
	 * roundOver it decides isRoundReady() and whether saveGame writes anything.
	 */
	private static boolean canContinue = true;

	/**
	 * Per-side movement speeds. Index 0 is the side driven by updatePlayer, index 1 the side
	 * driven by updateBall, and updateBallPhysics adds them into gameLogic.playerX, playerY and
	 * playerZ.
	 */
	private static int ballVelX[] = new int[2];
	private static int ballVelY[] = new int[2];
	private static int ballVelZ[] = new int[2];
	/**
	 * Steering amount, clamped to -65536..65536 (-1.0..1.0). applyShot multiplies it by stats[4].
	 */
	public static int spinAngle[] = new int[2];
	private static int spinPower[] = new int[2]; // Amount of charge
	private static int spinType[] = { 0, 0 }; // 0 = none, 1 = fire, 2 = left, 3 = right, 4 = up, 5 = down
	/**
	 * Stage of the human shot cycle in updatePlayer. 0 is free movement, 1 is closing on the
	 * landing spot, 2 is charging with held keys, and 3 is steering with left and right after the
	 * shot. onShotFired and endSpinPhase move it back.
	 */
	private static int spinPhase = 0;
	/**
	 * While set, input is ignored until the keys are let go, so a key held from one phase does not
	 * act in the next.
	 */
	private static boolean spinLatched = false;
	/**
	 * Set in phases 1 and 2 when the player's speed points away from the landing spot. Phase 2
	 * needs it before it will go on to phase 3, and it turns on the small correction at the end of
	 * updatePlayer.
	 */
	private static boolean wallBounce = false;

	private boolean missShot = false;

	// Set when the human serves and cleared at the end of the tick, so the
	// still-held fire touch does not immediately start charging a shot.
	private boolean fireLatched = false;

	/**
	 * View matrix and projection matrix. setCamera rebuilds and combines them whenever the camera
	 * index changes.
	 */
	private static int cameras[][] = new int[4][4];
	private static int projection[][] = new int[4][4];

	// Camera parameters
	private static int nearZ = FixedPoint.parse("8.5");
	private static int farZ = FixedPoint.parse("400.0");
	/**
	 * Zoom for camera 0 and camera 1, indexed by the camera number passed to setCamera.
	 */
	private static int zoom[] = {FixedPoint.parse("0.75"), FixedPoint.parse("0.75")};

	/**
	 * Starts at -1 so the first setCamera call always builds the matrices and projects the court
	 * corners.
	 */
	public static int currentCamera = -1; // 0 = Player Camera, 1 = Intro Camera (cutscene)

	private static int camPos[] = new int[3];
	private static int lookAt[] = new int[3];
	private static int delta[] = new int[3];

	private static TextBox dialogBox = new TextBox();

	static boolean smashActive = false;
	static boolean ballManualPos = false;

	static int displayScore = 0;
	static int bestScore = 0;

	/**
	 * The blink only runs while displayScore is above bestScore. scoreBlinkTotal is the number of
	 * painted frames between toggles, and scoreBlinkFrame steps through the volley star frames.
	 */
	private static int scoreBlinkTotal = 0;
	private static int scoreBlinkTimer = 0; // frame timer for scorebar animation
	private static int scoreBlinkFrame = 0; // Current frame of animation
	private static boolean scoreBlinkVisible = true; // Is the scorebar animation visible?

	/**
	 * Cache for the score text. It is rebuilt when the sum of both points differs from scoreValue,
	 * and the starting value of -1 forces the first build.
	 */
	private String scoreString;
	private int scoreValue = -1;
	private int scoreStringWidth = -1;

	private BitmapFont char_font_small = Fonts.small;
	private BitmapFont char_font_large = Fonts.score;

	// Screen offsets of the aim markers
	private static int[] aimOffsetX = {0, -24, 24, 0, 0};
	/**
	 * Indexed by spinType - 1. The values are unscaled pixel offsets that drawPlayer passes
	 * through Screen.scaleX for both axes.
	 */
	private static int[] aimOffsetY = {0, 0, 0, -24, 24};

	/**
	 * Model matrix for the player mesh, built fresh for each player in drawPlayer.
	 */
	private static int[][] ballRotMatrix = new int[4][4];
	/**
	 * Per-side rotation angle, clamped to ±3670016 (±56.0). It rotates the mesh and also sets the
	 * small circular offset in drawPlayer.
	 */
	private static int[] ballSpin = {0, 0};

	/**
	 * 327680 is 5.0, the distance within which a player is lifted. ballShadowFract is 2^32 /
	 * 327680 = 13107, the 16.16 reciprocal of about 0.2, so distance × fraction runs from 0 to 1.0
	 * over that range.
	 */
	private static int F_SHADOW_DIS = 327680;
	private static int ballShadowFract = (int) (4294967296L / F_SHADOW_DIS);
	/**
	 * shadowFix (2.0) scales the lift, and ballScale (1.0) scales the spin offset, both in
	 * drawPlayer.
	 */
	private static int shadowFix = 131072;
	private static int ballScale = 65536;

	/**
	 * Scratch vectors: the spin offset for drawPlayer and the shadow's world position for
	 * drawBall.
	 */
	private static int[] shadowPos = new int[3];
	private static int[] shadowCamPos = new int[3];

	// Trail of previous ball positions for the fire ball
	private static int[] newXvelocity = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Each drawn frame shifts entries one place toward index 9, so index 0 is the newest top-left
	 * pixel position and frame.
	 */
	private static int[] newYvelocity = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static int[] newImageVelocity = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Set by the constructor when the shadow sprite is missing or has zero width. drawBall then
	 * skips the shadow.
	 */
	private boolean no_ball_shadow = false;

	/**
	 * Vertical offset of the water strip for stages 0, 1 and 2, passed through Screen.scaleY.
	 */
	private static final int bgOffsetY[] = {16, 31, 29};
	/**
	 * For stages other than 1, bgXOff is a horizontal pixel offset of the water. For stage 1 it is
	 * the water sprite's frame index. Either way it advances once every bgFrameDelay painted
	 * frames.
	 */
	private static int bgXOff = 0;
	private static int bgFrame = 0;
	private static int bgFrameDelay = 4;

	// Butterfly and boat animation
	private static int butterflyTimer = 0;
	/**
	 * These fields serve both animations. On stage 0 butterfly_dir is a countdown before the
	 * butterfly flaps. On stage 2 it counts frames, and the boat moves one pixel each time the
	 * count reaches butterfly_rand.
	 */
	private static int butterfly_dir = 0;
	private static int butterfly_delay = 1;
	private static int butterfly_rand = 4;
	private static int butterfly_frame = 0;
	private static int boat_px = 0;
	private static int boat_py = 0;
	/**
	 * Frame order for one flap, 6 down to 0 and back up to 5, so the loop has no repeated end
	 * frame.
	 */
	private static int[] butterfly_map = {6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5};

	/**
	 * Virtual button state built from touch input in update(), then packed into Screen.keyState as
	 * bits 2, 4, 1, 8 and 16.
	 */
	private boolean lbLeftButtonDown = false;
	private boolean lbRightButtonDown = false;
	private boolean lbUpButtonDown = false;
	private boolean lbDownButtonDown = false;
	private boolean lbFireButtonDown = false;
	/**
	 * Sticky for the whole touch: once any swipe direction fires, the same touch can no longer
	 * report fire.
	 */
	private boolean lbAnyButtonDown = false;
	/**
	 * Set when an undragged touch wants to fire. The fire bit is then withheld while the finger is
	 * down and reported once, on release.
	 */
	private boolean fireButtonReleased = false;

	/**
	 * Pointer position and its speed, all in 16.16. Speed is pixels per 1.0 of frame time.
	 */
	private int touchVx;
	private int touchVy;
	private int touchX;
	private int touchY;
	private int prevTouchY;
	private int prevTouchX;

	/**
	 * Ring buffer of the last ten horizontal and vertical touch speeds, written at historyIndex.
	 */
	private int[] velXHistory = new int[10];
	private int[] velYHistory = new int[10];
	private int historyIndex = 0;
	private int historyCount = 0;

	/**
	 * Equals the screen width in 16.16, read once at class initialization, so a later change to
	 * Screen.screenWidth does not move it. Touch speeds are clamped to ±this value.
	 */
	private static final int MAX_TOUCH_VELOCITY = Screen.screenWidth < 0 ? -(-Screen.screenWidth << 16) : Screen.screenWidth << 16;
	/**
	 * A swipe needs a speed beyond 50.0 pixels per unit of time and a drag beyond 15.0 pixels on
	 * that axis.
	 */
	private int swipeThreshold = FixedPoint.parse("50.0");
	private int swipeDeadzone = FixedPoint.parse("15.0");

	/**
	 * Set during loadGame so that startStage and setState do not start or stop music while saved
	 * fields are still being read.
	 */
	private static boolean restoring = false;

	static {
		// Tables the game never reads
		int[] restOffset = {0, FixedPoint.parse("14.75"), 196608};
		int[] palette = {13340993, 4685953, 2971768, 7891537, 11051131, 6059602, 10047113, 3559833, 6246265, 5595252,
				5849472, 3617091};
		int[] frameIndices = {0, 4, 8, 9};
		int[][] anchorPoints = {{50, 82}, {71, 71}, {25, 75}};
	}

	/**
	 * Builds everything shared by the screen: logic, sprite sheets, HUD rectangles, fonts, camera
	 * matrices, the player mesh and the pause menu. Sprite images are fetched here, but the
	 * sheets' pixel data is loaded in loadResources.
	 */
	public GameScreen() {

		// Stored in a static field, so all static helpers below use the instance made by the most
		// recent constructor call.
		gameLogic = new GameLogic();

		(gameResource = new SpriteSheet("/game.is", false)).getSprite("replay");

		aimOnSprite = gameResource.getSprite("aim-on");
		aimOffSprite = gameResource.getSprite("aim-off");

		spinLeftSprite = gameResource.getSprite("spin-left");
		spinRightSprite = gameResource.getSprite("spin-right");
		spinBarSprite = gameResource.getSprite("spinbar");

		powerBarSprite = gameResource.getSprite("powerbar");

		impactSprite = gameResource.getSprite("impact");

		dustSprite = gameResource.getSprite("dust");

		volleyResource = new SpriteSheet("/volleystar.is", false);
		volleyStarSprite = volleyResource.getSprite("volleystar");

		// Power bar is placed half its own width from the left edge and centred vertically. For
		// example, width 20 and height 100 on a 320-pixel-high screen gives x = 10 and y = 110.
		powerBarRect.width = powerBarSprite.getWidth(0);
		powerBarRect.height = powerBarSprite.getHeight(0);
		powerBarRect.x = (short) (powerBarRect.width / 2);
		powerBarRect.y = (short) (Screen.screenHeight / 2 - powerBarRect.height / 2);

		spinBarRect.width = spinBarSprite.getWidth(0);
		spinBarRect.height = spinBarSprite.getHeight(0);
		// Spin bar is centred horizontally, 5 pixels below the volley star drawn at the top of the
		// screen.
		spinBarRect.x = (short) (Screen.screenWidth / 2 - spinBarRect.width / 2);
		spinBarRect.y = (short) (volleyStarSprite.getHeight(0) + 5);

		textResource = new SpriteSheet("/gametext.is", true);

		// Falls back to the title font when the game text sheet has no "gametext" sprite, so
		// textFont is never null after construction.
		if (textResource.getSprite("gametext") != null) {
			textFont = new BitmapFont(textResource, "gametext");
			textFont.color = -1;
			textFont.spacing = 8;
		} else {
			textFont = Fonts.title;
		}

		ballResource = new SpriteSheet("/balls.is", false);
		ballWhiteSprite = ballResource.getSprite("ball-white");

		fireballResource = new SpriteSheet("/fireballs.is", false);
		ballFireSprite = fireballResource.getSprite("ball-fire");

		shadowResource = new SpriteSheet("/shadows.is", false);
		ballShadowSprite = shadowResource.getSprite("ball-shadow");

		if (ballShadowSprite == null || ballShadowSprite.getWidth(0) == 0) {
			no_ball_shadow = true;
		}

		// Returns how many cameras were read. Only that many field-of-view entries are scaled
		// below.
		int cameraCount = Renderer3D.loadCameras("/cameras.bin", 0, 6553);
		final int fovScale = FixedPoint.parse("1.32");

		// Scale the field of view of every camera
		for (int i = 0; i < cameraCount; i++) {
			// 16.16 multiply by 1.32 (about 86507). The 64-bit product is shifted right 16, and
			// the first branch multiplies the negated value and negates the result. For example, a
			// field of view of 1.0 (65536) becomes 86507.
			Renderer3D.fovs[i] = ((Renderer3D.fovs[i] ^ fovScale) & 0x8000000) != 0
					? -(int) ((long) -Renderer3D.fovs[i] * fovScale >> 16)
					: (int) ((long) Renderer3D.fovs[i] * fovScale >> 16);
		}

		// Must follow loadCameras, because setCamera reads cameraParams and fovs for camera 0 and
		// projects the court corners used by isInsideCourt.
		setCamera(0);

		// Get the streamed data, and decode into model information
		InputStream is = Application.instance.getClass().getResourceAsStream("/modeldata.bin");

		// The arrays are read in a fixed order: outline colours, face colours, outline mesh, face
		// mesh. An IOException stops the reads and leaves the arrays that were not reached null.
		DataInputStream dis = new DataInputStream(is);

		try {
			outlineColor = readShortArray(dis);
			faceColor = readShortArray(dis);
			outlineMesh = readIntMatrix(dis);
			faceMesh = readIntMatrix(dis);
		} catch (IOException e) {
		} finally {
			try {
				dis.close();
			} catch (IOException e) {
			}
		}

		gameLogic.resetCourt();

		statusBox = new TextBox();
		statusBox.style = 3;
		statusBox.lineSpacing = Fonts.normal.getHeight() + 3;

		panelPad = Screen.scaleY(30);
		sidePad = Screen.scaleX(8);
		maxLabelWidth = 0;
		// Finds the widest of the 15 level labels (indices 0 to 14). It sizes the avatar slot in
		// both the label box and drawLevelLabel.
		for (int i = 0; i < 15; i++) {
			String label = ChallengeScreen.getLevelLabel(i);
			short w;
			if ((w = Fonts.normal.stringWidth(label)) > maxLabelWidth) {
				maxLabelWidth = w;
			}
		}
		messageFont = Fonts.normal;
		// Height of the level banner: portrait height plus one text line plus panelPad above and
		// below.
		messageHeight = ChallengeScreen.smallPortraitSprite.getHeight(0) + messageFont.getHeight() + (panelPad << 1);

		levelLabelBox = new TextBox();
		levelLabelBox.style = 3;
		levelLabelBox.lineSpacing = messageFont.getHeight() - 2;

		// The label box leaves room on the right for the avatar slot. The slot is the wider of the
		// widest label and the portrait width plus 3, with sidePad on three sides.
		if (ChallengeScreen.smallPortraitSprite.getWidth(0) > 0) {
			int avatarSlotLabelW = maxLabelWidth > ChallengeScreen.smallPortraitSprite.getWidth(0) + 3
					? maxLabelWidth : ChallengeScreen.smallPortraitSprite.getWidth(0) + 3;
			levelLabelBox.bounds.width = (short) (Screen.screenWidth - sidePad * 3 - avatarSlotLabelW);
		} else {
			levelLabelBox.bounds.width = (short) (Screen.screenWidth - (sidePad << 1));
		}

		levelLabelBox.bounds.height = (short) messageHeight;

		// Starting size only. handleFirePress works out the real height each time the menu opens.
		overlayMenu.bounds.width = (short) Screen.screenWidth;
		overlayMenu.bounds.x = 0;
		overlayMenu.bounds.height = 120;
		overlayMenu.bounds.y = (short) ((Screen.screenHeight - overlayMenu.bounds.height) / 2);

		initMenus();

		// The order matters: handleFirePress treats item 0 as the title and counts only later
		// visible items in the height.
		overlayMenu.addItem(titleItem);
		overlayMenu.addItem(resumeItem);
		overlayMenu.addItem(soundItem);
		overlayMenu.addItem(exitItem);
		overlayMenu.addItem(forceWinItem);
		overlayMenu.addItem(unlockItem);

		overlayMenu.listener = this;
		overlayMenu.reset();

		initialized = true;
	}

	/**
	 * Rebuilds the item labels from Strings, so it can be called again after the language changes.
	 * The sound item reuses the label object of MainMenuScreen's sound item instead of making its
	 * own.
	 */
	public static void initMenus() {
		titleItem.label = new Label(Fonts.title, "" + Strings.get(155) + "");
		resumeItem.label = new Label(Fonts.normal, "" + Strings.get(156) + "");
		soundItem.label = MainMenuScreen.soundItem.label;
		exitItem.label = new Label(Fonts.normal, "" + Strings.get(157) + "");
		forceWinItem.label = new Label(Fonts.normal, "FORCE WIN");
		unlockItem.label = new Label(Fonts.normal, "UNLOCK ALL");

		overlayMenu.layout();
	}

	private static short[] readShortArray( final DataInputStream dis )  throws IOException
	{
		int count;

		// The count is a signed 16-bit value, and each element is one signed byte widened to
		// short, so every stored colour entry is in -128..127.
		short[] array = new short[ count = dis.readShort() ];

		for( int i = 0; i < count; i++ )
		{
			array[i] = (short)dis.readByte();
		}

		return array;
	}

	private static int[][] readIntMatrix( final DataInputStream dis )  throws IOException
	{
		int count;

		// Reads a signed 16-bit count, then that many triples of big-endian 32-bit ints, one
		// triple per row.
		int[][] array = new int[ count = dis.readShort() ][3];

		for( int i = 0; i < count; i++ )
		{
			array[i][0] = dis.readInt();
			array[i][1] = dis.readInt();
			array[i][2] = dis.readInt();
		}

		return array;
	}

	public final void onMenuChanged(Widget m) {
	}

	/**
	 * Handles the pause menu choices. After any choice, pointerDown is cleared unless the game
	 * stays paused, so the touch that picked the item is not read as a shot, and all keys are
	 * reset.
	 */
	public final void onMenuAction(Widget m, MenuItem i) {
		if (m == overlayMenu) {
			if (i == resumeItem) {
				paused = false;
				// drawHud creates touch region 0 only when it is null, and places it differently
				// when paused, so it is cleared here for the in-game layout to be rebuilt.
				Screen.touchRegions[0] = null;
				// Runs after paused is cleared, so updateMusic picks the stage track again instead
				// of stopping.
				syncCamera();
			}

			if (i == exitItem) {
				GameApp.confirmDialog.show("" + Strings.get(62) + "",
							   23,
							   24,
							   true);
				GameApp.setScreen(1);
				paused = false;
			}

			// Ends the round at once as a human win: points are set to 10 and 4, then the logic
			// moves to state 4.
			if (i == forceWinItem) {
				forceWin = true;
				paused = false;
				gameLogic.mode = 5;
				gameLogic.modeStep = 0;
				gameLogic.points[0] = 10;
				gameLogic.points[1] = 4;
				showMessage("FORCE WIN", null);
				gameLogic.setState(4);
			}

			if (i == unlockItem) {
				unlockAll = true;
				paused = false;
				gameLogic.mode = 5;
				gameLogic.modeStep = 0;
				// Also gives side 0 two round wins, so the state 5 branch of update() takes the
				// match-won path, where unlockAll opens every remaining level.
				scores[0] = 2;
				gameLogic.points[0] = 10;
				gameLogic.points[1] = 4;
				showMessage("UNLOCK ALL", null);
				gameLogic.setState(4);
			}

			if (i == soundItem) {
				MainMenuScreen.soundEnabled = !MainMenuScreen.soundEnabled;
				// Keeps the main menu's sound toggle in step: index 0 when sound is on, 1 when it
				// is off.
				MainMenuScreen.soundToggle.selectedIndex = (MainMenuScreen.soundEnabled) ? 0 : 1;
				Sound.setEnabled(MainMenuScreen.soundEnabled);
				Sound.play(0, 4, false);
			}
		}

		if (!paused) {
			Screen.pointerDown = false;
		}

		Screen.resetKeys();
	}

	/**
	 * When the stage differs from the one last loaded, the whole background is rebuilt. Otherwise
	 * only the water sprite is fetched again, from the beach sheet for stage 1 and from a
	 * per-stage PNG for the others. The inner catch means a background failure still lets the
	 * sheets below load.
	 */
	public final void loadResources() {
		try {
			try {
				if (loadedStage != stage) {
					loadedStage = stage;
					loadBackground(2);
				} else if (stage == 1) {
					if (beachResource == null) {
						beachResource = new SpriteSheet("/beachsea.is", true);
					}
					if (bg_water == null || bg_water.images[0] == null) {
						bg_water = beachResource.getSprite("beachsea");
					}
				} else {
					bg_water = Sprite.load("/bg_water_" + stage + ".png");
				}

				if (touchResource == null || touchSprite == null) {
					// The touch sheet's file name includes the language code. It is built once and
					// kept until it or its sprite is null.
					touchSprite = (touchResource = new SpriteSheet("/touch-" + Strings.languageCode() + ".is", false))
							.getSprite("touch");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			gameResource.load();
			touchResource.load();
			ballResource.load();
			fireballResource.load();
			shadowResource.load();
			textResource.load();
			volleyResource.load();

			smashImage = Sprite.load("/smash.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes loadResources. Setting loadedStage to -1 forces the next loadResources to rebuild the
	 * background, and the images are dropped before collectGarbage so they can be reclaimed before
	 * the sheets unload.
	 */
	public final void unloadResources() {
		try
		{
			if (backgroundKind == 0) {
				butterflySprite.release();
			} else if (backgroundKind == 2) {
				boatImage.release();
				boatMaskImage.release();
			}

			bg_water.release();

			backgroundKind = -1;
			loadedStage = -1;

			backgroundImage = null;
			cutsceneImage = null;

			Application.collectGarbage();

			gameResource.unload();
			touchResource.unload();
			ballResource.unload();
			fireballResource.unload();
			shadowResource.unload();
			textResource.unload();
			volleyResource.unload();

			if(smashImage != null)
			{
				smashImage.release();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only argument 2 does anything. setCamera passes its camera index (0 or 1), which leaves the
	 * background untouched.
	 */
	private static void loadBackground(int what) {
		if (what == 2) {
			// The old images are dropped before the new ones load, so both are never held at the
			// same time.
			backgroundImage = null;
			cutsceneImage = null;
			backgroundImage = SpriteSheet.loadImage("/bg_" + stage + ".png");
			cutsceneImage = SpriteSheet.loadImage("/cutscene_" + stage + ".png");
			bgXOff = 0;
			butterfly_frame = 0;

			// Stage 0 adds the butterfly, stage 2 adds the boat and its mask, and any other stage
			// takes its water from the beach sheet with a slower frame delay of 40.
			if (stage == 0) {
				butterflySprite = (butterflyResource = new SpriteSheet("/butterfly.is", true)).getSprite("butterfly");

				bgFrameDelay = 4;
				butterfly_delay = 1;
				// The butterfly waits a random 0 to 15 painted frames before its first flap.
				butterfly_dir = GameLogic.random(0, 15);
				butterfly_rand = GameLogic.random(1, 2);

				boat_px = Screen.scaleX(70);
				boat_py = 195;
				bg_water = Sprite.load("/bg_water_" + stage + ".png");
				return;
			}

			if (stage == 2) {
				boatImage = Sprite.load("/londonboat.png");
				boatMaskImage = Sprite.load("/londonmask.png");
				// The boat starts its full width off the left edge of the background, so it slides
				// in.
				boat_px = -boatImage.getImageWidth(0);
				boat_py = Screen.scaleY(19);
				butterfly_rand = 2;
				bgFrameDelay = 4;
				bg_water = Sprite.load("/bg_water_" + stage + ".png");
				return;
			}

			bgFrameDelay = 40;
			bg_water = (beachResource = new SpriteSheet("/beachsea.is", true)).getSprite("beachsea");
		}
	}

	/**
	 * Sets the stage before anything else, because loadResources and paint select images by it.
	 * Then it clears round wins and flags before gameLogic starts the first round.
	 */
	public static void startStage(int game_stage) {
		stage = game_stage;
		scores[0] = 0;
		scores[1] = 0;
		roundOver = false;
		paused = false;
		gameLogic.startRound();
		Application.collectGarbage();
	}

	/**
	 * Refreshes only the music for the current logic state. No camera work happens here.
	 */
	public static void syncCamera() {
		updateMusic(gameLogic.state);
	}

	// Picks the music track for the current state
	private static void updateMusic(int pT) {
		// Picks the music track for the current state. Sound off or paused gives -1, which stops
		// channel 0. Otherwise the track is 5 + stage (stage 2 plays 7), except in state 5, which
		// plays 1 if side 0 won and 3 if not, with the third argument false for those two. A track
		// already playing is not restarted.
		if (restoring) {
			return;
		}

		int track;

		if (!MainMenuScreen.soundEnabled) {
			track = -1;
		} else if (paused) {
			track = -1;
		} else {
			track = 5 + stage;
			if (pT == 5) {
				track = gameLogic.roundWinner == 0 ? 1 : 3;
			}
		}

		if (track != -1) {
			if (Sound.currentTrack != track) {
				Sound.play(0, track, track != 1 && track != 3);
			}
		} else {
			Sound.stop(0);
		}
	}

	/**
	 * True while a round is under way: after startStage and before countShot marks it over.
	 */
	public static boolean isPlaying() {

		if (!roundOver && stage != -1) {
			return true;
		}

		return false;
	}

	public static boolean isRoundReady() {
		if (roundOver && canContinue) {
			return true;
		}

		return false;
	}

	/**
	 * roundWinner must be 0 or 1, because it indexes scores. canContinue stays false until the
	 * player confirms in state 5.
	 */
	public static void countShot() {
		scores[gameLogic.roundWinner]++;
		roundOver = true;
		canContinue = false;
	}

	/**
	 * Text index for opponent team t is 96 + 4t. Together with getLossText (97 + 4t) and
	 * getWinText (98 + 4t) it uses a block of four ids per team; for t = 3 these are 108, 109 and
	 * 110. Any team outside 0..14 gives an empty string.
	 */
	private static String getStatusText(int team) {
		switch (team) {
			case 0:
				return "" + Strings.get(96) + "";
			case 1:
				return "" + Strings.get(100) + "";
			case 2:
				return "" + Strings.get(104) + "";
			case 3:
				return "" + Strings.get(108) + "";
			case 4:
				return "" + Strings.get(112) + "";
			case 5:
				return "" + Strings.get(116) + "";
			case 6:
				return "" + Strings.get(120) + "";
			case 7:
				return "" + Strings.get(124) + "";
			case 8:
				return "" + Strings.get(128) + "";
			case 9:
				return "" + Strings.get(132) + "";
			case 10:
				return "" + Strings.get(136) + "";
			case 11:
				return "" + Strings.get(140) + "";
			case 12:
				return "" + Strings.get(144) + "";
			case 13:
				return "" + Strings.get(148) + "";
			case 14:
				return "" + Strings.get(152) + "";
			default:
				return "";
		}
	}

	private static String getWinText(int team) {
		switch (team) {
			case 0:
				return "" + Strings.get(98) + "";
			case 1:
				return "" + Strings.get(102) + "";
			case 2:
				return "" + Strings.get(106) + "";
			case 3:
				return "" + Strings.get(110) + "";
			case 4:
				return "" + Strings.get(114) + "";
			case 5:
				return "" + Strings.get(118) + "";
			case 6:
				return "" + Strings.get(122) + "";
			case 7:
				return "" + Strings.get(126) + "";
			case 8:
				return "" + Strings.get(130) + "";
			case 9:
				return "" + Strings.get(134) + "";
			case 10:
				return "" + Strings.get(138) + "";
			case 11:
				return "" + Strings.get(142) + "";
			case 12:
				return "" + Strings.get(146) + "";
			case 13:
				return "" + Strings.get(150) + "";
			case 14:
				return "" + Strings.get(154) + "";
			default:
				return "";
		}
	}

	private static String getLossText(int team) {
		switch (team) {
			case 0:
				return "" + Strings.get(97) + "";
			case 1:
				return "" + Strings.get(101) + "";
			case 2:
				return "" + Strings.get(105) + "";
			case 3:
				return "" + Strings.get(109) + "";
			case 4:
				return "" + Strings.get(113) + "";
			case 5:
				return "" + Strings.get(117) + "";
			case 6:
				return "" + Strings.get(121) + "";
			case 7:
				return "" + Strings.get(125) + "";
			case 8:
				return "" + Strings.get(129) + "";
			case 9:
				return "" + Strings.get(133) + "";
			case 10:
				return "" + Strings.get(137) + "";
			case 11:
				return "" + Strings.get(141) + "";
			case 12:
				return "" + Strings.get(145) + "";
			case 13:
				return "" + Strings.get(149) + "";
			case 14:
				return "" + Strings.get(153) + "";
			default:
				return "";
		}
	}

	/**
	 * Screen-side reaction to a logic state change. It first clears key bit 0x10, so a fire key
	 * still held does not act in the new state.
	 */
	public static void setState(int newState) {

		Screen.keyState &= ~0x10;

		switch (newState) {
			case 0:
				updateMusic(newState);

				// Challenge mode, before any round is won: the level banner is filled with the
				// opponent's intro text.
				if (MainMenuScreen.gameMode == 1 && scores[0] + scores[1] == 0) {
					levelLabelBox.clear();
					levelLabelBox.addText(messageFont, getStatusText(GameLogic.teams[1]));
					levelLabelBox.layout();
					// Keeps the box at least messageHeight tall and lets it grow when the text
					// needs more lines.
					levelLabelBox.bounds.height = (short) (messageHeight > levelLabelBox.content.height
							? messageHeight : (int) levelLabelBox.content.height);
					return;
				}
				break;
			case 1:
				updateMusic(newState);

				// Serve setup clears every spin, power and speed value for both sides, resets ball
				// and court, and stops both effect animations.
				messageTimer = 131072;
				spinPhase = 0;

				spinType[0] = 0;
				spinType[1] = 0;

				spinAngle[0] = 0;
				spinAngle[1] = 0;
				spinPower[0] = 0;
				spinPower[1] = 0;

				gameLogic.resetBall();

				gameLogic.resetCourt();

				ballVelX[0] = 0;
				ballVelY[0] = 0;
				ballVelZ[0] = 0;

				ballVelX[1] = 0;
				ballVelY[1] = 0;
				ballVelZ[1] = 0;

				wallBounce = false;
				spinLatched = false;

				impactFrame = -1;
				dustFrame = -1;

				if (GameLogic.isAi(gameLogic.server)) {
					// An AI server gets a random target X from -10..10 whole units, shifted into
					// 16.16. The sign test and the value come from separate random calls.
					GameLogic.aiTargets[gameLogic.server][0] = GameLogic.random(-10, 10) < 0
							? -(-GameLogic.random(-10, 10) << 16) : GameLogic.random(-10, 10) << 16;
					return;
				}
				break;
			case 2:
				return;
			case 3:
				// Rewinds the replay clock and sample index, so playReplay starts from the first
				// recorded sample.
				cameraTime = 0;
				cameraPathIndex = 0;
				return;
			case 4:
				// displayScore becomes the new best only when it beats it, before GameApp is told
				// the round is over.
				if (displayScore > bestScore) {
					bestScore = displayScore;
				}

				ballManualPos = false;
				smashActive = false;

				GameApp.onGameOver();
				return;
			case 5:
				updateMusic(newState);

				// In state 5 the banner shows the intro text while it is empty and neither side
				// has two wins. It shows the win text when side 0 has 2, and the loss text when
				// side 1 has 2.
				if (levelLabelBox.lines.isEmpty() && scores[0] <= 1 && scores[1] <= 1) {
					levelLabelBox.clear();
					levelLabelBox.addText(messageFont, getStatusText(GameLogic.teams[1]));
					levelLabelBox.layout();
					levelLabelBox.bounds.height = (short) (messageHeight > levelLabelBox.content.height
							? messageHeight : (int) levelLabelBox.content.height);
					return;
				}

				if (scores[0] == 2) {
					levelLabelBox.clear();
					levelLabelBox.addText(messageFont, getWinText(GameLogic.teams[1]));
					levelLabelBox.layout();
					levelLabelBox.bounds.height = (short) (messageHeight > levelLabelBox.content.height
							? messageHeight : (int) levelLabelBox.content.height);
					return;
				}

				if (scores[1] == 2) {
					levelLabelBox.clear();
					levelLabelBox.addText(messageFont, getLossText(GameLogic.teams[1]));
					levelLabelBox.layout();
					levelLabelBox.bounds.height = (short) (messageHeight > levelLabelBox.content.height
							? messageHeight : (int) levelLabelBox.content.height);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Computer-controlled movement for side f. It slows the X speed, steers it toward
	 * aiTargets[f], and snaps once close. When this side is receiving and has reached its spot, it
	 * charges a shot, then hands off to updateBallPhysics.
	 */
	public final void updateBall(int pT, int f) {

		gameLogic.updateAi(f);

		int[] bstats = GameLogic.getStats(f);
		int[] lookpos = GameLogic.aiTargets[f];

		int tgtDist = 0;
		// far is the acceleration this frame (bstats[1] × pT), and near is the friction, 786432
		// (12.0) × pT. For example, pT = 32768 (0.5) gives near = 393216 (6.0).
		int far = (int) ((long)bstats[1] * pT >> 16);
		int near = (int) (786432L * pT >> 16);

		if(ballVelX[f] < 0) {
			tgtDist = -ballVelX[f];
		} else {
			tgtDist = ballVelX[f];
		}

		// Friction: a speed smaller than this frame's friction stops dead, and a larger one
		// shrinks toward zero by exactly near.
		if(tgtDist < near) {
			ballVelX[f] = 0;
		} else {
			ballVelX[f] -= ((ballVelX[f] > 0) ? 1 : ((ballVelX[f] < 0) ? -1 : 0)) * near;
		}

		tgtDist = gameLogic.playerPos[f][0] - lookpos[0];

		if (tgtDist < 0)	{ tgtDist = -tgtDist; }

		// Within 32768 (0.5 units) of the target, the side stops and its normalized X is set to
		// the target's. tgtDist is then 0, which is what makes the later ±16 checks true.
		if(tgtDist < 32768) {

			tgtDist = 0;
			ballVelX[f] = 0;
			gameLogic.playerX[f] = GameLogic.normalizedX(lookpos);

		} else {
			if(gameLogic.playerPos[f][0] < lookpos[0]) {
				ballVelX[f] += far;
			}

			if(gameLogic.playerPos[f][0] > lookpos[0]) {
				ballVelX[f] -= far;
			}
		}

		// Moving away from the target is undone: a positive speed past the target is zeroed, and a
		// negative speed short of it is halved.
		if(gameLogic.playerPos[f][0] > lookpos[0] && ballVelX[f] > 0) {
			ballVelX[f] = 0;
		}

		if(gameLogic.playerPos[f][0] < lookpos[0] && ballVelX[f] < 0) {
			ballVelX[f] /= 2;
		}

		int max_vel = bstats[0];

		ballVelX[f] = (ballVelX[f] < -max_vel ) ? -max_vel :
					   (ballVelX[f] > max_vel) ? max_vel : ballVelX[f];

		// Snap to the target once it is reached
		if( tgtDist > -16 && tgtDist < 16 ) {
			gameLogic.playerX[f] = GameLogic.normalizedX(lookpos);
		}

		// A shot is charged only when the hit cooldown is over, this side is receiving, the ball
		// is in flight (flightTime ≥ 0), and the snap above has happened.
		if (gameLogic.hitCooldown[f] <= 0 && gameLogic.receiver == f &&
			gameLogic.flightTime >= 0 && tgtDist > -16 && tgtDist < 16)
		{
			// The first frame of a charge asks GameLogic for the shot type and copies it into
			// spinType. Later frames keep adding power.
			if (GameLogic.pendingShot == 0) {
				gameLogic.prepareShot(f);
				spinAngle[f] = 0;
				spinType[f] = GameLogic.pendingShot;
			}

			// la is 163840 (2.5) × pT and charges shot types 2 and 3 up to maxSidePower. lb is
			// bstats[3] × pT and charges the others up to maxPower.
			int la = (int) (163840L * pT >> 16);
			int lb = (int) ((long)bstats[3] * pT >> 16);

			if (GameLogic.pendingShot != 2 && GameLogic.pendingShot != 3) {
				spinPower[f] += lb;
				spinPower[f] = (spinPower[f] < 0) ? 0 : (spinPower[f] > GameLogic.maxPower) ? GameLogic.maxPower : spinPower[f];

				// Once a type 1 shot is fully charged, the angle turns by 1.5 × la (98304 is 1.5)
				// each frame. It is clamped to -1.0..0 when aiSpinDir is 2 and to 0..1.0 when it
				// is 3.
				if (GameLogic.pendingShot == 1 && spinPower[f] >= GameLogic.maxPower) {
					int turn = ((la ^ 0x18000) & 0x8000000) != 0 ?
						-(int) (-la * 98304L >> 16) : (int) (la * 98304L >> 16);

					if (GameLogic.aiSpinDir == 2) {
						spinAngle[f] = (spinAngle[f] - turn < -65536) ? -65536 :
										(spinAngle[f] - turn > 0) ? 0 :
										spinAngle[f] - turn;
					} else if (GameLogic.aiSpinDir == 3) {
						spinAngle[f] = (spinAngle[f] + turn < 0) ?
										0 : (spinAngle[f] + turn > 65536) ? 65536 : spinAngle[f] + turn;
					}
				}
			} else {
				spinPower[f] += la;
				spinPower[f] = (spinPower[f] < 0) ? 0 : (spinPower[f] > GameLogic.maxSidePower) ? GameLogic.maxSidePower : spinPower[f];
			}

			GameLogic.chargeTime += pT;
		}
		updateBallPhysics(pT, f);
	}

	/**
	 * Human movement and shot input for side 0, driven by spinPhase. moveStep is 1.25 × the
	 * acceleration, and drag is half of the 12.0 × pT friction. Every path ends in
	 * updateBallPhysics.
	 */
	public final void updatePlayer(int pT) {
		final int[] bstats = GameLogic.getStats(0);
		int far = (int) ((long)bstats[1] * pT >> 16);
		int near = (int) (786432L * pT >> 16);
		int moveStep = far + far / 4;
		int drag = near >> 1;

		if (spinPhase == 0) {

			if (((ballVelX[0] < 0) ? -ballVelX[0] : ballVelX[0]) < drag) {
				ballVelX[0] = 0;
			} else {
				ballVelX[0] -= ((ballVelX[0] > 0) ? 1 : ((ballVelX[0] < 0) ? -1 : 0)) * drag;
			}

			// 0xa2 and 0x144 are the key masks for left and right. Bit 2 from touch is in 0xa2 and
			// bit 4 is in 0x144.
			if ((Screen.keyState & 0xa2) != 0) {
				//Move Left
				ballVelX[0] -= moveStep;
			}

			if ((Screen.keyState & 0x144) != 0) {
				//Move Right
				ballVelX[0] += moveStep;
			}

			// Forward and back movement (bits 8 and 1) is read only in state 1.
			if (gameLogic.state == 1) {
				if (((ballVelY[0] < 0) ? -ballVelY[0] : ballVelY[0]) < drag) {
					ballVelY[0] = 0;
				} else {
					ballVelY[0] -= ((ballVelY[0] > 0) ? 1 : ((ballVelY[0] < 0) ? -1 : 0)) * drag;
				}

				if ((Screen.keyState & 8) != 0) {
					ballVelY[0] -= moveStep;
				}

				if ((Screen.keyState & 1) != 0) {
					ballVelY[0] += moveStep;
				}
			}

			// Step towards the landing spot when the ball is close
			int toLanding;
			// When receiving, with the ball in flight on the negative-Y half and the landing spot
			// closer than half of reachDistance, the player is pushed one extra step toward it.
			if (gameLogic.receiver == 0 && gameLogic.flightTime >= 0 && gameLogic.ballPos[1] < 0 && gameLogic.state > 1
					&& ((toLanding = gameLogic.landingPos[0] - gameLogic.playerPos[0][0]) < 0 ? -toLanding : toLanding)
					< GameLogic.reachDistance >> 1) {
				if (toLanding < 0) {
					ballVelX[0] -= moveStep;
				} else {
					ballVelX[0] += moveStep;
				}
			}

			int max_vel = bstats[0];
			// The human may go 20% faster than the stat cap; for example, a cap of 100000 becomes
			// 120000.
			max_vel += (max_vel / 5);
			ballVelX[0] = (ballVelX[0] < -max_vel) ? -max_vel :
					(ballVelX[0] > max_vel) ? max_vel :
							ballVelX[0];

			int tgtDist;
			// Enters phase 1 only while receiving, moving toward the landing spot and with the
			// ball moving in Y.
			if (gameLogic.receiver == 0 && ballVelX[0] != 0 && gameLogic.ballVel[1] != 0 && gameLogic.state > 1
					&& ((tgtDist = gameLogic.landingPos[0] - gameLogic.playerPos[0][0]) > 0 ? 1 : tgtDist < 0 ? -1 : 0)
					== ((ballVelX[0] > 0) ? 1 : ((ballVelX[0] < 0) ? -1 : 0))) {

				// Both values are 16.16 times: distance divided by travel speed, and Y gap divided
				// by ball Y speed. The player commits (phase 1, latched) only if they reach the
				// spot first.
				int ball_time_to_feet = (int) (((long) tgtDist << 16) / gameLogic.travelSpeed(0, ballVelX[0]));
				int ball_time_to_drop = (int) (((long) (gameLogic.playerPos[0][1] - gameLogic.ballPos[1]) << 16)
						/ gameLogic.ballVel[1]);

				if (ball_time_to_feet < ball_time_to_drop) {
					spinPhase = 1;
					spinLatched = true;
				}
			}

			wallBounce = false;

		} else if (spinPhase == 1) {

			// Phase 1: keys add moveStep minus drag with no separate friction, and both sides'
			// speeds are clamped to this side's cap.
			int tgtDist = gameLogic.landingPos[0] - gameLogic.playerPos[0][0];

			if ((Screen.keyState & 0xa2) != 0) {
				//Move Left
				ballVelX[0] -= moveStep - drag;
			}
			if ((Screen.keyState & 0x144) != 0) {
				//Move Right
				ballVelX[0] += moveStep - drag;
			}

			int max_vel = bstats[0];

			ballVelX[0] = (ballVelX[0] < -max_vel) ? -max_vel :
					(ballVelX[0] > max_vel) ?
							max_vel :
							ballVelX[0];

			ballVelX[1] = (ballVelX[1] < -max_vel) ? -max_vel :
					(ballVelX[1] > max_vel) ?
							max_vel :
							ballVelX[1];

			// A speed pointing away from the landing spot is halved and flagged. Getting within
			// reachDistance moves on to phase 2, with power and angle held at 0 until then.
			if (tgtDist < 0 && ballVelX[0] > 0) {
				ballVelX[0] /= 2;
				wallBounce = true;
			}

			if (tgtDist > 0 && ballVelX[0] < 0) {
				ballVelX[0] /= 2;
				wallBounce = true;
			}

			if (((tgtDist < 0) ? -tgtDist : tgtDist) < GameLogic.reachDistance) {
				spinPhase = 2;
			}

			spinPower[0] = 0;

			spinAngle[0] = 0;

		} else if (spinPhase == 2) {

			// Phase 2: any speed away from the landing spot is zeroed outright.
			final int tgtDist = gameLogic.landingPos[0] - gameLogic.playerPos[0][0];

			if (tgtDist < 0 && ballVelX[0] > 0) {
				ballVelX[0] = 0;
				wallBounce = true;
			}

			if (tgtDist > 0 && ballVelX[0] < 0) {
				ballVelX[0] = 0;
				wallBounce = true;
			}

			// The latch lifts only once no key in mask 0x1e6 is held.
			if (spinLatched && (Screen.keyState & 0x1e6) == 0) {
				spinLatched = false;
			}

			if (!spinLatched) {
				// This mask holds the low five key bits that were down last frame and are up now.
				// Such a release goes to phase 3, but only if a spin type was chosen and
				// wallBounce is set.
				if (((Screen.keyState ^ Screen.prevKeyState) & Screen.prevKeyState & 0x1f) != 0) {

					if (spinType[0] != 0 && wallBounce) {
						spinPhase = 3;
					}

				} else {
					int lb = (int) ((long)bstats[3] * pT >> 16);
					int la = (int) (163840L * pT >> 16);

					// One key charges at a time, in priority order: fire (not on the serve frame),
					// then 2, 4, 1, 8. Fire, 1 and 8 charge at lb, and the side keys charge at la.
					// Fire also turns on the smash display.
					if ((Screen.keyState & 0x10) != 0 && !fireLatched) {
						smashActive = true;
						spinType[0] = 1;
						spinPower[0] += lb;
					} else if ((Screen.keyState & 2) != 0) {
						spinType[0] = 2;
						spinPower[0] += la;
					} else if ((Screen.keyState & 4) != 0) {
						spinType[0] = 3;
						spinPower[0] += la;
					} else if ((Screen.keyState & 1) != 0) {
						spinType[0] = 4;
						spinPower[0] += lb;
					} else if ((Screen.keyState & 8) != 0) {
						spinType[0] = 5;
						spinPower[0] += lb;
					}

					// Human power is clamped to 0..1.0 whatever the type, unlike the AI's maxPower
					// and maxSidePower caps.
					spinPower[0] = (spinPower[0] < 0) ? 0 :
							(spinPower[0] > 65536) ? 65536 : spinPower[0];
				}
			}

			spinAngle[0] = 0;

		} else {
			// Phase 3 and above: friction applies, and the latch lifts on any key release or when
			// no low key is held.
			if (((ballVelX[0] < 0) ? -ballVelX[0] : ballVelX[0]) < drag) {
				ballVelX[0] = 0;
			} else {
				ballVelX[0] -= ((ballVelX[0] > 0) ? 1 : ((ballVelX[0] < 0) ? -1 : 0)) * drag;
			}

			if (spinLatched && (((Screen.keyState ^ Screen.prevKeyState) & Screen.prevKeyState & 0x1f) != 0
					|| (Screen.keyState & 0x1f) == 0)) {
				spinLatched = false;
			}

			if (!spinLatched) {
				// Steering speed is bstats[5] × pT, or 1.5 times that for a type 1 shot. Keys 2
				// and 4 turn the angle down and up within ±1.0.
				int turn = (int) ((long)bstats[5] * pT >> 16);
				int turnStep = (spinType[0] == 1) ?
						(((turn ^ 0x18000) & 0x8000000) != 0 ?
								-(int) (-turn * 98304L >> 16) : (int) (turn * 98304L >> 16)) : turn;

				if ((Screen.keyState & 2) != 0) {
					spinAngle[0] -= turnStep;
				}

				if ((Screen.keyState & 4) != 0) {
					spinAngle[0] += turnStep;
				}

				spinAngle[0] = (spinAngle[0] < -65536) ? -65536 :
						(spinAngle[0] > 65536) ? 65536 : spinAngle[0];

				// When the other side is receiving in mode 0, the steer is updated live as angle ×
				// bstats[4], so turning still bends a shot already hit.
				if (gameLogic.receiver == 1 && gameLogic.mode == 0) {
					gameLogic.steer[0] = (((spinAngle[0] ^ bstats[4]) & 0x8000000) != 0) ?
							-(int) ((long)-spinAngle[0] * bstats[4] >> 16) :
							(int) ((long)spinAngle[0] * bstats[4] >> 16);
				}
			}
		}

		// Fine correction while receiving: more than 4096 (1/16 unit) from the landing spot adds a
		// quarter step toward it, and anything closer stops the player.
		if (wallBounce && gameLogic.receiver == 0) {
			int offset;
			if (((offset = gameLogic.playerPos[0][0] - gameLogic.landingPos[0]) < 0 ?
					-offset : offset) > 4096) {
				if (offset < 0) {
					ballVelX[0] += moveStep / 4;
				} else {
					ballVelX[0] -= moveStep / 4;
				}
			} else {
				ballVelX[0] = 0;
			}
		}
		updateBallPhysics(pT, 0);
	}

	/**
	 * Turns side f's speeds into position. Outside state 1 it first steers the Y and Z speeds
	 * toward a target: aiTargets[f] for an AI side, the landing spot otherwise. Each axis can be
	 * locked by gameLogic, which freezes it.
	 */
	private static void updateBallPhysics(int pT, int f) {
		int rloc[];

		if (GameLogic.isAi(f)) {
			rloc = GameLogic.aiTargets[f];
		} else {
			rloc = gameLogic.landingPos;
		}

		if (gameLogic.state != 1) {
			// Before the ball is in flight, both depth speeds are zeroed rather than steered.
			if (gameLogic.flightTime < 0) {
				ballVelY[f] = 0;
				ballVelZ[f] = 0;

			} else {
				// Depth steering uses a fixed 2097152 (32.0) × pT acceleration with the same 12.0
				// × pT friction as sideways movement.
				int far = (int) (2097152L * pT >> 16);
				int near = (int) (786432L * pT >> 16);

				int tgtDist;

				if (!gameLogic.yLocked[f]) {
					if (((ballVelY[f] < 0) ? -ballVelY[f] : ballVelY[f]) < near) {
						ballVelY[f] = 0;
					} else {
						ballVelY[f] -= ((ballVelY[f] > 0) ? 1 : ((ballVelY[f] < 0) ? -1 : 0)) * near;
					}

					if (gameLogic.receiver == f) {
						// Outside a 16384 (0.25) dead zone the speed builds toward the target.
						// Inside it the speed is zeroed, and an axis that has stopped while the
						// ball flies is locked for the rest of the flight.
						if (((tgtDist = rloc[1] - gameLogic.playerPos[f][1]) < 0 ? -tgtDist : tgtDist) > 16384) {
							if (tgtDist > 0) {
								ballVelY[f] += far;
							} else {
								ballVelY[f] -= far;
							}
						} else {
							ballVelY[f] = 0;
						}

						if (tgtDist < 0 && ballVelY[f] > 0) {
							ballVelY[f] = 0;
						}

						if (tgtDist > 0 && ballVelY[f] < 0) {
							ballVelY[f] = 0;
						}

						if (ballVelY[f] == 0 && gameLogic.flightTime > 0) {
							gameLogic.yLocked[f] = true;
						}
					}
				}

				if (!gameLogic.zLocked[f]) {
					if (((ballVelZ[f] < 0) ? -ballVelZ[f] : ballVelZ[f]) < near) {
						ballVelZ[f] = 0;
					} else {
						ballVelZ[f] -= ((ballVelZ[f] > 0) ? 1 : ((ballVelZ[f] < 0) ? -1 : 0)) * near;
					}

					if (gameLogic.receiver == f) {
						if (((tgtDist = rloc[2] - gameLogic.playerPos[f][2]) < 0 ? -tgtDist : tgtDist) > 16384) {
							if (tgtDist > 0) {
								ballVelZ[f] += far;
							} else {
								ballVelZ[f] -= far;
							}
						} else {
							ballVelZ[f] = 0;
						}

						if (tgtDist < 0 && ballVelZ[f] > 0) {
							ballVelZ[f] = 0;
						}

						if (tgtDist > 0 && ballVelZ[f] < 0) {
							ballVelZ[f] = 0;
						}

						if (ballVelZ[f] == 0 && gameLogic.flightTime > 0) {
							gameLogic.zLocked[f] = true;
						}
					}
				}
			}
		}

		// Upper limit for playerY is 0 in state 1 and 1.0 otherwise. Lower limit for playerZ is 0
		// when canDropLow(f), else -1.0.
		int vel1min = (gameLogic.state == 1) ? 0 : 65536;
		int vel2min = (gameLogic.canDropLow(f)) ? 0 : -65536;

		if (!gameLogic.xLocked[f]) {

			// X moves by speed × pT within -1.0..1.0. Reaching an edge zeroes any speed still
			// pushing outward.
			int step = ((ballVelX[f] ^ pT) & 0x8000000) != 0 ?
					-(int) ((long)-ballVelX[f] * pT >> 16) :
					(int) ((long)ballVelX[f] * pT >> 16);

			gameLogic.playerX[f] = (gameLogic.playerX[f] + step < -65536) ? -65536 :
					(gameLogic.playerX[f] + step > 65536) ? 65536 : gameLogic.playerX[f] + step;

			if (gameLogic.playerX[f] == -65536 && ballVelX[f] < 0) {
				ballVelX[f] = 0;
			}

			if (gameLogic.playerX[f] == 65536 && ballVelX[f] > 0) {
				ballVelX[f] = 0;
			}
		}

		if (!gameLogic.yLocked[f]) {

			// Side 1's Y speed is applied with the opposite sign, so the same speed moves the two
			// sides in opposite directions.
			int v = (f == 0) ? ballVelY[f] : -ballVelY[f];

			int step = ((v ^ pT) & 0x8000000) != 0 ? -(int) ((long)-v * pT >> 16) :
					(int) ((long)v * pT >> 16);

			gameLogic.playerY[f] = (gameLogic.playerY[f] + step < -65536) ? -65536 :
					(gameLogic.playerY[f] + step > vel1min) ? vel1min : gameLogic.playerY[f] + step;

			if (gameLogic.playerY[f] == -65536 && v < 0) {
				ballVelY[f] = 0;
			}

			if (gameLogic.playerY[f] == 65536 && v > 0) {
				ballVelY[f] = 0;
			}
		}

		if (!gameLogic.zLocked[f]) {
			int step = ((ballVelZ[f] ^ pT) & 0x8000000) != 0 ?
					-(int) ((long)-ballVelZ[f] * pT >> 16) :
					(int) ((long)ballVelZ[f] * pT >> 16);

			gameLogic.playerZ[f] = (gameLogic.playerZ[f] + step < vel2min) ? vel2min :
					(gameLogic.playerZ[f] + step > 65536) ? 65536 : gameLogic.playerZ[f] + step;
		}

		// Ball Spin Physics
		if (gameLogic.playerX[f] > 0 && ballSpin[f] < 3670016) {
			// The spin angle moves by 33554432 (512.0) × pT toward +56.0 when playerX is positive
			// and toward -56.0 otherwise, clamped at those limits.
			ballSpin[f] += ((0x2000000 ^ pT) & 0x8000000) != 0 ?
					-(int) (-33554432L * pT >> 16) :
					(int) (33554432L * pT >> 16);

			if (ballSpin[f] > 3670016) {
				ballSpin[f] = 3670016;
			}
		}
		if (gameLogic.playerX[f] <= 0 && ballSpin[f] > -3670016) {
			ballSpin[f] -= ((0x2000000 ^ pT) & 0x8000000) != 0 ?
					-(int) (-33554432L * pT >> 16) :
					(int) (33554432L * pT >> 16);

			if (ballSpin[f] < -3670016) {
				ballSpin[f] = -3670016;
			}
		}
	}

	/**
	 * Turns side pB's charge into the pending GameLogic shot. Steer is angle × stats[4] and is
	 * always written to steer[0]. Power is spinPower × stats[2], except for types 2 and 3, which
	 * use spinPower unscaled. For example, 0.5 × 4.0 gives 2.0.
	 */
	public static void applyShot(int pB) {
		int stats[] = GameLogic.getStats(pB);

		// Steering
		int steer = (((spinAngle[pB] ^ stats[4]) & 0x8000000) != 0) ?
				-(int) ((long)-spinAngle[pB] * stats[4] >> 16) :
				(int) ((long)spinAngle[pB] * stats[4] >> 16);

		gameLogic.steer[0] = steer;

		// Speed
		if (spinType[pB] != 2 && spinType[pB] != 3) {
			GameLogic.shotPower = (int) ((long)spinPower[pB] * stats[2] >> 16);
		} else {
			GameLogic.shotPower = spinPower[pB];
		}

		// Spin Type
		GameLogic.shotType = spinType[pB];
	}

	/**
	 * Resets the charge after any hit and starts the impact animation. The human's phase then
	 * changes depending on who hit and what.
	 */
	public static void onShotFired(int pB) {
		spinPower[pB] = 0;
		// After side 1 hits, the human goes back to free movement, latched so a held key does not
		// act at once.
		if (pB == 1) {
			spinPhase = 0;
			spinLatched = true;
		} else if (spinPhase != 3) {
			// After the human's own shot, phase 3 (steering) begins latched. A fire shot already
			// in phase 3 instead clears keys and the angle.
			spinPhase = 3;
			spinLatched = true;
		} else if (spinPhase == 3 && spinType[pB] == 1) {
			spinLatched = true;
			Screen.keyState = 0;
			spinAngle[pB] = 0;
		}
		spinType[pB] = 0;
		GameLogic.pendingShot = 0;
		impactFrame = 0;
		impactTime = 0;
	}

	/**
	 * Starts the dust animation at frame 0. update() advances it the same way as the impact
	 * animation.
	 */
	public static void resetTimers() {
		dustFrame = 0;
		dustTime = 0;
	}

	/**
	 * Only side 1's value ends the human's shot phase and hides the smash display. Any other side
	 * changes nothing.
	 */
	public static void endSpinPhase(int f) {
		if (f == 1) {
			spinPhase = 0;
			smashActive = false;
		}
	}

	/**
	 * Per-frame screen logic. It turns touch into key bits, advances the effect animations, runs
	 * the branch for the current logic state, then runs gameLogic.update(). Nothing runs while
	 * paused, so touch speeds are not sampled then either.
	 */
	protected final void update()
	{
		// Don't do controls as game logic is disabled
		if (paused) {
			return;
		}

		int dt = Application.frameDelta;

		// Touch speed is the change in 16.16 position divided by the 16.16 frame delta. For
		// example, 4 pixels over dt = 16384 (0.25) gives 16.0.
		prevTouchY = touchY;
		prevTouchX = touchX;

		touchX = (Screen.pointerX < 0) ? -(-Screen.pointerX << 16) : Screen.pointerX << 16;
		touchY = (Screen.pointerY < 0) ? -(-Screen.pointerY << 16) : Screen.pointerY << 16;

		// A zero frame delta skips the speed update, which avoids a division by zero and keeps
		// last frame's speed.
		if (dt > 0) {
			touchVx = (int) (((long)(touchX - prevTouchX) << 16) / dt);
			touchVy = (int) (((long)(touchY - prevTouchY) << 16) / dt);

			// Keep a short history of the velocities for smoothing
			historyIndex = (historyIndex + 1) % 10;
			velXHistory[historyIndex] = touchVx;
			velYHistory[historyIndex] = touchVy;
			historyCount++;

			int smoothedVx;

			if (historyCount == 0) {
				smoothedVx = touchVx;
			} else {
				int sum = 0;
				// Up to ten of the newest samples are averaged. The result is compared only by
				// sign with the current speed, and a mismatch means the swipe reversed, so the
				// history restarts.
				int samplesToUse = (historyCount < 10) ? historyCount : 10;
				for (int i = 0; i < samplesToUse; i++) {
					int idx = historyIndex - i;
					if (idx < 0) {
						idx += 10;
					}
					sum += velXHistory[idx];
				}
				smoothedVx = (int) (((long)sum << 16) / samplesToUse);
			}

			int signCur = (touchVx > 0) ? 1 : ((touchVx < 0) ? -1 : 0);
			int signSmooth = (smoothedVx > 0) ? 1 : ((smoothedVx < 0) ? -1 : 0);

			if (signCur != signSmooth) {
				// Direction changed, reset history
				historyCount = 0;
				historyIndex = 0;
			}
		}

		// Clamp velocities
		touchVx = (touchVx < -MAX_TOUCH_VELOCITY) ? -MAX_TOUCH_VELOCITY : (touchVx > MAX_TOUCH_VELOCITY) ?
				MAX_TOUCH_VELOCITY :
				touchVx;

		touchVy = (touchVy < -MAX_TOUCH_VELOCITY) ? -MAX_TOUCH_VELOCITY : (touchVy > MAX_TOUCH_VELOCITY) ?
				MAX_TOUCH_VELOCITY :
				touchVy;

		// A touch outside states 1 and 2 is a plain fire press, except during a replay (state 3).
		// pointerDown is cleared so one touch fires only once.
		if (Screen.pointerDown && !paused) {
			if (gameLogic.state != 1 && gameLogic.state != 2) {
				if (gameLogic.state != 3) {
					lbFireButtonDown = true;
					Screen.pointerDown = false;
				}
			} else {
				// Drag distance since the touch began, in 16.16, used against the 15.0 deadzone.
				int dxFixed = Screen.pointerDX < 0 ? -(-Screen.pointerDX << 16) : Screen.pointerDX << 16;
				int dyFixed = Screen.pointerDY < 0 ? -(-Screen.pointerDY << 16) : Screen.pointerDY << 16;
				int absDx = dxFixed < 0 ? -dxFixed : dxFixed;
				int absDy = dyFixed < 0 ? -dyFixed : dyFixed;

				// Swipe to move the player
				if (spinPhase <= 1) {
					System.out.println("doControls touch_vx= " + touchVx + " touch_vy= " + touchVy +
							" pointerDX= " + Screen.pointerDX + " pointerDY= " + Screen.pointerDY);

					// Before the shot phase, any fast enough swipe along an axis becomes that
					// direction's button.
					lbLeftButtonDown = touchVx < -swipeThreshold && Screen.pointerDown && absDx > swipeDeadzone;
					lbRightButtonDown = touchVx > swipeThreshold && Screen.pointerDown && absDx > swipeDeadzone;
					lbUpButtonDown = touchVy < -swipeThreshold && Screen.pointerDown && absDy > swipeDeadzone;
					lbDownButtonDown = touchVy > swipeThreshold && Screen.pointerDown && absDy > swipeDeadzone;

					lbAnyButtonDown |= lbLeftButtonDown | lbRightButtonDown | lbUpButtonDown | lbDownButtonDown;
					lbFireButtonDown = Screen.pointerDown && !lbAnyButtonDown;

					System.out.println("doControls lbLeftButtonDown=" + lbLeftButtonDown + " lbRightButtonDown=" +
							lbRightButtonDown + " lbUpButtonDown=" + lbUpButtonDown +
							" lbDownButtonDown=" + lbDownButtonDown + " lbFireButtonDown=" + lbFireButtonDown);
				}

				// Swipe to spin the ball
				if (spinPhase > 1) {
					System.out.println("doControls touch_vx= " + touchVx + " touch_vy= " + touchVy +
							" pointerDX= " + Screen.pointerDX + " pointerDY= " + Screen.pointerDY);

					lbLeftButtonDown = touchVx < -swipeThreshold && Screen.pointerDown && absDx > swipeDeadzone;
					lbRightButtonDown = touchVx > swipeThreshold && Screen.pointerDown && absDx > swipeDeadzone;

					int absVy = (touchVy < 0) ? -touchVy : touchVy;
					int absVx = (touchVx < 0) ? -touchVx : touchVx;

					// During the shot phases a vertical swipe counts only when |vy| × 3 > |vx| ×
					// 2, that is, steeper than about 34°. For example, vx = 60 and vy = 50 gives
					// 150 > 120, so it counts.
					if (absVy * 3 > (absVx << 1)) {
						lbUpButtonDown = touchVy < -swipeThreshold && Screen.pointerDown && absDy > swipeDeadzone;
						lbDownButtonDown = touchVy > swipeThreshold && Screen.pointerDown && absDy > swipeDeadzone;
					} else {
						lbUpButtonDown = false;
						lbDownButtonDown = false;
					}

					lbAnyButtonDown |= lbLeftButtonDown | lbRightButtonDown | lbUpButtonDown | lbDownButtonDown;
					lbFireButtonDown = Screen.pointerDown && !lbAnyButtonDown;

					System.out.println("doControls lbLeftButtonDown=" + lbLeftButtonDown + " lbRightButtonDown=" +
							lbRightButtonDown + " lbUpButtonDown=" + lbUpButtonDown +
							" lbDownButtonDown=" + lbDownButtonDown + " lbFireButtonDown=" + lbFireButtonDown);
				}

				// Fire button down
				if (!Screen.dragging) {
					// A touch without dragging holds its fire bit back until release. Dragging
					// cancels the pending fire.
					if (lbFireButtonDown) {
						fireButtonReleased = true;
					}
				} else {
					fireButtonReleased = false;
					lbFireButtonDown = false;
				}
			}

			// Set button pushed variables
			Screen.prevKeyState = Screen.keyState;
			// Last frame's keys are kept in prevKeyState first, so updatePlayer can detect
			// releases. keyState is then rebuilt from the virtual buttons: up 1, left 2, right 4,
			// down 8, fire 16.
			Screen.keyState = 0; // Reset the key flags
			Screen.keyState = (lbLeftButtonDown ? 2 : 0)
					| (lbRightButtonDown ? 4 : 0)
					| (lbUpButtonDown ? 1 : 0)
					| (lbDownButtonDown ? 8 : 0)
					| (lbFireButtonDown && !fireButtonReleased ? 16 : 0);
		} else {
			// On release a pending fire appears in keyState for this update only, and the flag is
			// cleared.
			if (fireButtonReleased) {
				// Fire is reported once the touch is released
				Screen.prevKeyState = Screen.keyState;
				Screen.keyState = 0;
				Screen.keyState = lbFireButtonDown ? 16 : 0;
				fireButtonReleased = false;
			}

			// With no touch, every virtual button and the speed history are cleared. keyState is
			// left to the physical keys unless a fire was pending.
			lbLeftButtonDown = false;
			lbRightButtonDown = false;
			lbUpButtonDown = false;
			lbDownButtonDown = false;
			lbFireButtonDown = false;
			lbAnyButtonDown = false;
			// Reset velocity history on release to prevent stale gesture detection
			historyIndex = 0;
			historyCount = 0;
		}

		if (impactFrame != -1) {
			impactTime += Application.frameDelta;
			// Both effects run at 16 frames per 1.0 of time: frame = (time × 16) >> 16. For
			// example, 16384 (0.25) gives frame 4. The animation ends once the frame passes the
			// sprite's frame count.
			impactFrame = impactTime << 4 < 0 ? -(-(impactTime << 4) >> 16) : impactTime << 4 >> 16;
			if (impactFrame >= impactSprite.frameCount) {
				impactFrame = -1;
			}
		}

		if (dustFrame != -1) {
			dustTime += Application.frameDelta;
			dustFrame = dustTime << 4 < 0 ? -(-(dustTime << 4) >> 16) : dustTime << 4 >> 16;
			if (dustFrame >= dustSprite.frameCount) {
				dustFrame = -1;
			}
		}

		// Ball and Camera control
		final int deltaTime = Application.frameDelta;

		switch (gameLogic.state) {

			case 0:
				// Fire starts the serve only after more than 1.0 of state time, and only when
				// GameLogic reports ready.
				if (Screen.isPressed(16) && gameLogic.stateTime > 65536 && GameLogic.isReady()) {
					gameLogic.setState(1);
				}
				break;
			case 1:

				if (GameLogic.isReady()) {
					if (Screen.isPressed(16) && gameLogic.server == 0
							&& !GameLogic.isAi(gameLogic.server)) {
						// A human serve goes straight to phase 2 and sets fireLatched, so the same
						// touch does not start charging.
						gameLogic.serve();
						spinPhase = 2;

						gameLogic.setState(2);

						fireLatched = true;

					} else if (GameLogic.isAi(gameLogic.server)) {
						// An AI server serves once it is within 16 of its target X and
						// messageTimer has run out.
						final int mvDist = gameLogic.playerPos[gameLogic.server][0] - GameLogic.aiTargets[gameLogic.server][0];
						int dist = (((mvDist) < 0) ? -mvDist : mvDist);	// Are we at target?

						messageTimer -= deltaTime;

						if (dist > -16 && dist < 16 && messageTimer <= 0) {
							gameLogic.serve();
							gameLogic.setState(2);
						}
					}
				}
				// With gameReset set, both sides use the computer movement. Otherwise side 0
				// follows the player's input.
				if (!MainMenuScreen.gameReset) {
					updatePlayer(deltaTime);
					updateBall(deltaTime, 1);
				} else {
					updateBall(deltaTime, 0);
					updateBall(deltaTime, 1);
				}

				// Key 65536 opens the replay whenever a recording exists.
				if (Screen.isPressed(65536) && gameLogic.replayLength != 0) {
					gameLogic.setState(3);
					Screen.resetKeys();
				}

				break;

			case 3:

				cameraTime += deltaTime;

				playReplay(cameraTime);

				if (!Screen.isPressed(16) && !Screen.isPressed(65536)) {
					break;
				}
				// Fire or key 65536 cuts the replay short. missShot is set so that pointerReleased
				// clears it on the next release.
				endReplay();
				missShot = true;

				Screen.resetKeys();
				break;

			case 4:
				// Leaving the point result goes to the match summary (state 5) if the round is
				// over, otherwise back to a serve.
				if (Screen.isPressed(16) || MainMenuScreen.gameReset) {
					if (roundOver) {
						gameLogic.setState(5);
					} else {
						gameLogic.setState(1);
					}
				}

				if (Screen.isPressed(65536) && gameLogic.replayLength != 0) {
					gameLogic.setState(3);
					Screen.resetKeys();
				}
				break;

			case 5:
				if (Screen.isPressed(16)) {
					canContinue = true;

					// Confirming in state 5: a new round starts while neither side has two wins.
					if (scores[0] < 2 && scores[1] < 2) {
						roundOver = false;
						gameLogic.startRound();
						break;
					}

					if (scores[0] > scores[1]) {
						// A challenge win deletes the challenge save, marks the beaten level and
						// unlocks levels, then returns to the challenge map.
						if (MainMenuScreen.gameMode == 1) {
							GameApp.deleteStore("challenge");
							int level_h = GameLogic.teams[1];
							ChallengeScreen.levelMarked[level_h] = true;

							if (unlockAll) {
								// With unlockAll, the selection history is replaced with a fresh
								// array. Every level from the last down to 2 that is not yet at 1
								// is recorded.
								MainMenuScreen.levelHistory = new int[ChallengeScreen.levelUnlocked.length];
								for (int i = ChallengeScreen.levelUnlocked.length - 1; i > 1; i--) {
									if (ChallengeScreen.levelUnlocked[i] != 1) { // If not defeated yet
										MainMenuScreen.recordSelection(0, i);
									}
								}
							} else {
								// Open the levels next to the one just won
								switch (level_h) {
									// Each won level opens its neighbours. Some need a second
									// level already marked; for example, winning 3 opens 6 only if
									// 2 is marked, and 7 only if 4 is marked.
									case 0:
										if (ChallengeScreen.levelUnlocked[2] != 1) {
											MainMenuScreen.recordSelection(0, 2);
										}
										if (ChallengeScreen.levelUnlocked[3] != 1 && ChallengeScreen.levelMarked[1]) {
											MainMenuScreen.recordSelection(0, 3);
										}
										break;
									case 1:
										if (ChallengeScreen.levelUnlocked[4] != 1) {
											MainMenuScreen.recordSelection(0, 4);
										}
										if (ChallengeScreen.levelUnlocked[3] != 1 && ChallengeScreen.levelMarked[0]) {
											MainMenuScreen.recordSelection(0, 3);
										}
										break;
									case 2:
										if (ChallengeScreen.levelUnlocked[5] != 1) {
											MainMenuScreen.recordSelection(0, 5);
										}
										if (ChallengeScreen.levelUnlocked[6] != 1 && ChallengeScreen.levelMarked[3]) {
											MainMenuScreen.recordSelection(0, 6);
										}
										break;
									case 3:
										if (ChallengeScreen.levelUnlocked[6] != 1 && ChallengeScreen.levelMarked[2]) {
											MainMenuScreen.recordSelection(0, 6);
										}
										if (ChallengeScreen.levelUnlocked[7] != 1 && ChallengeScreen.levelMarked[4]) {
											MainMenuScreen.recordSelection(0, 7);
										}
										break;
									case 4:
										if (ChallengeScreen.levelUnlocked[8] != 1) {
											MainMenuScreen.recordSelection(0, 8);
										}
										if (ChallengeScreen.levelUnlocked[7] != 1 && ChallengeScreen.levelMarked[3]) {
											MainMenuScreen.recordSelection(0, 7);
										}
										break;
									case 5:
										if (ChallengeScreen.levelUnlocked[9] != 1 && ChallengeScreen.levelMarked[6]) {
											MainMenuScreen.recordSelection(0, 9);
										}
										break;
									case 6:
										if (ChallengeScreen.levelUnlocked[9] != 1 && ChallengeScreen.levelMarked[5]) {
											MainMenuScreen.recordSelection(0, 9);
										}
										if (ChallengeScreen.levelUnlocked[10] != 1 && ChallengeScreen.levelMarked[7]) {
											MainMenuScreen.recordSelection(0, 10);
										}
										break;
									case 7:
										if (ChallengeScreen.levelUnlocked[11] != 1 && ChallengeScreen.levelMarked[8]) {
											MainMenuScreen.recordSelection(0, 11);
										}
										if (ChallengeScreen.levelUnlocked[10] != 1 && ChallengeScreen.levelMarked[6]) {
											MainMenuScreen.recordSelection(0, 10);
										}
										break;
									case 8:
										if (ChallengeScreen.levelUnlocked[11] != 1 && ChallengeScreen.levelMarked[7]) {
											MainMenuScreen.recordSelection(0, 11);
										}
										break;
									case 9:
										if (ChallengeScreen.levelUnlocked[12] != 1 && ChallengeScreen.levelMarked[10]) {
											MainMenuScreen.recordSelection(0, 12);
										}
										break;
									case 10:
										if (ChallengeScreen.levelUnlocked[12] != 1 && ChallengeScreen.levelMarked[9]) {
											MainMenuScreen.recordSelection(0, 12);
										}
										if (ChallengeScreen.levelUnlocked[13] != 1 && ChallengeScreen.levelMarked[11]) {
											MainMenuScreen.recordSelection(0, 13);
										}
										break;
									case 11:
										if (ChallengeScreen.levelUnlocked[13] != 1 && ChallengeScreen.levelMarked[10]) {
											MainMenuScreen.recordSelection(0, 13);
										}
										break;
									case 12:
										if (ChallengeScreen.levelUnlocked[14] != 1 && ChallengeScreen.levelMarked[13]) {
											MainMenuScreen.recordSelection(0, 14);
										}
										break;
									case 13:
										if (ChallengeScreen.levelUnlocked[14] != 1 && ChallengeScreen.levelMarked[12]) {
											MainMenuScreen.recordSelection(0, 14);
										}
										break;
									case 14:
										// The last level opens nothing and instead sets
										// ChallengeScreen to state 6.
										ChallengeScreen.state = 6;
										break;
									default:
										break;
								}
							}
							MainMenuScreen.instance.activate();

							GameApp.showChallengeMap();
							break;
						}
						// A quick game win deletes the quick game save and shows its end screen.
						GameApp.deleteStore("quickgame");
						GameApp.showQuickGameEnd();
						break;
					}

					// A lost match deletes the save for the current mode and returns to the main
					// menu.
					if (MainMenuScreen.gameMode == 0) {
						GameApp.deleteStore("quickgame");
					} else {
						GameApp.deleteStore("challenge");
					}

					MainMenuScreen.instance.activate();
				}
				break;

			default:
				break;
		}

		// Runs after the state branch, so a setState made above is already in place for this
		// update.
		gameLogic.update();
		fireLatched = false;
	}

	/**
	 * Rebuilds the view only when the camera index changes. The projection is combined with the
	 * view and the viewport is set before the four court corners are projected, because
	 * isInsideCourt relies on those screen points.
	 */
	private void setCamera(int c) {
		loadBackground(c);

		if (currentCamera != c) {
			currentCamera = c;

			Renderer3D.setView(cameras, Renderer3D.cameraParams[c][3],
					Renderer3D.cameraParams[c][0],
					Renderer3D.cameraParams[c][1],
					Renderer3D.cameraParams[c][2]);

			Renderer3D.setProjection(projection, nearZ, farZ, Renderer3D.fovs[c], zoom[c]);

			Renderer3D.combine(cameras, projection, Renderer3D.cameraParams[c][3]);
			Box.copy(camPos, Renderer3D.cameraParams[c][2]);
			Renderer3D.setViewport(0, 0, Screen.screenWidth, Screen.screenHeight);
			Box.copy(lookAt, Renderer3D.cameraParams[c][0]);

			for (int t = 0; t < 4; t++) {
				Renderer3D.project(screenCorners[t], COURTYARD_CORNERS[t]);
			}
		}
	}

	// Interpolates the recorded ball and player positions for the replay
	private void playReplay(int t) {
		// The replay runs at 16 samples per 1.0 of time, so its length in time is replayLength ×
		// 65536 / 16. The time is wrapped into that range first.
		int frameSpan = (gameLogic.replayLength < 0 ? -(-gameLogic.replayLength << 16)
				: gameLogic.replayLength << 16) / 16;

		while (t < 0) {
			t += frameSpan + 1;
		}

		while (t > frameSpan) {
			t -= frameSpan + 1;
		}

		// The integer part of t × 16 is the sample index, and the low 16 bits (kneq) are the blend
		// toward the next sample. For example, t = 41984 gives index 10 and kneq 16384 (0.25).
		int ptime = t << 4;

		int kneq = (ptime < 0) ? -ptime & 0xFFFF : ptime & 0xFFFF;

		cameraPathIndex = ptime < 0 ? -(-ptime >> 16) : ptime >> 16;

		int i = cameraPathIndex + 1;

		boolean finished = false;

		// A 128-sample recording is a ring buffer that starts at replayStart. Both indices are
		// shifted and wrapped mod 128, and the replay ends when the next index comes back round to
		// replayStart. A shorter recording ends when the next index equals its length.
		if (gameLogic.replayLength == 128) {
			cameraPathIndex += gameLogic.replayStart;
			i += gameLogic.replayStart;

			while (cameraPathIndex > 127) {
				cameraPathIndex -= 128;
			}

			while (cameraPathIndex < 0) {
				cameraPathIndex += 128;
			}

			while (i > 127) {
				i -= 128;
			}

			while (i < 0) {
				i += 128;
			}

			if (gameLogic.replayStart == i) {
				finished = true;
			}
		} else if (i == gameLogic.replayLength) {
			finished = true;
		}

		if (finished) {
			endReplay();
			return;
		}

		// Each position is linear interpolation: sample + (next - sample) × kneq, done for the
		// ball and for both players.
		delta[0] = gameLogic.replayBall[i][0] - gameLogic.replayBall[cameraPathIndex][0];
		delta[1] = gameLogic.replayBall[i][1] - gameLogic.replayBall[cameraPathIndex][1];
		delta[2] = gameLogic.replayBall[i][2] - gameLogic.replayBall[cameraPathIndex][2];

		gameLogic.ballPos[0] = gameLogic.replayBall[cameraPathIndex][0] +
				(((delta[0] ^ kneq) & 0x8000000) != 0 ?
						-(int) ((long)-delta[0] * kneq >> 16) :
						(int) ((long)delta[0] * kneq >> 16));

		gameLogic.ballPos[1] = gameLogic.replayBall[cameraPathIndex][1] +
				(((delta[1] ^ kneq) & 0x8000000) != 0 ?
						-(int) ((long)-delta[1] * kneq >> 16) :
						(int) ((long)delta[1] * kneq >> 16));

		gameLogic.ballPos[2] = gameLogic.replayBall[cameraPathIndex][2] +
				(((delta[2] ^ kneq) & 0x8000000) != 0 ?
						-(int) ((long)-delta[2] * kneq >> 16) :
						(int) ((long)delta[2] * kneq >> 16));

		delta[0] = gameLogic.replayPlayer0[i][0] - gameLogic.replayPlayer0[cameraPathIndex][0];
		delta[1] = gameLogic.replayPlayer0[i][1] - gameLogic.replayPlayer0[cameraPathIndex][1];
		delta[2] = gameLogic.replayPlayer0[i][2] - gameLogic.replayPlayer0[cameraPathIndex][2];

		gameLogic.playerPos[0][0] = gameLogic.replayPlayer0[cameraPathIndex][0] +
				(((delta[0] ^ kneq) & 0x8000000) != 0 ? -(int) ((long)-delta[0] * kneq >> 16) :
						(int) ((long)delta[0] * kneq >> 16));

		gameLogic.playerPos[0][1] = gameLogic.replayPlayer0[cameraPathIndex][1] +
				(((delta[1] ^ kneq) & 0x8000000) != 0
						? -(int) ((long)-delta[1] * kneq >> 16) :
						(int) ((long)delta[1] * kneq >> 16));

		gameLogic.playerPos[0][2] = gameLogic.replayPlayer0[cameraPathIndex][2] +
				(((delta[2] ^ kneq) & 0x8000000) != 0
						? -(int) ((long)-delta[2] * kneq >> 16) :
						(int) ((long)delta[2] * kneq >> 16));

		delta[0] = gameLogic.replayPlayer1[i][0] - gameLogic.replayPlayer1[cameraPathIndex][0];
		delta[1] = gameLogic.replayPlayer1[i][1] - gameLogic.replayPlayer1[cameraPathIndex][1];
		delta[2] = gameLogic.replayPlayer1[i][2] - gameLogic.replayPlayer1[cameraPathIndex][2];

		gameLogic.playerPos[1][0] = gameLogic.replayPlayer1[cameraPathIndex][0] +
				(((delta[0] ^ kneq) & 0x8000000) != 0
						? -(int) ((long)-delta[0] * kneq >> 16) :
						(int) ((long)delta[0] * kneq >> 16));

		gameLogic.playerPos[1][1] = gameLogic.replayPlayer1[cameraPathIndex][1] +
				(((delta[1] ^ kneq) & 0x8000000) != 0
						? -(int) ((long)-delta[1] * kneq >> 16) :
						(int) ((long)delta[1] * kneq >> 16));

		gameLogic.playerPos[1][2] = gameLogic.replayPlayer1[cameraPathIndex][2] +
				(((delta[2] ^ kneq) & 0x8000000) != 0
						? -(int) ((long)-delta[2] * kneq >> 16) :
						(int) ((long)delta[2] * kneq >> 16));

		// Sample flag 1 shows the fire trail with the smash display, and flag 2 shows the trail
		// without it. Any other flag clears both.
		if (gameLogic.replayFlags[cameraPathIndex] == 1) {
			ballManualPos = true;
			smashActive = true;
			return;
		}
		if (gameLogic.replayFlags[cameraPathIndex] == 2) {
			ballManualPos = true;
			smashActive = false;
			return;
		}
		ballManualPos = false;
		smashActive = false;
	}

	/**
	 * Returns from the replay to the state it interrupted: the match summary if the round is over,
	 * otherwise a serve.
	 */
	private static void endReplay() {
		ballManualPos = false;
		smashActive = false;

		if (roundOver) {
			gameLogic.setState(5);
			return;
		}
		gameLogic.setState(1);
	}

	/**
	 * Fills the state 4 dialog with the title text and, when given, a subtext two blank lines
	 * below. Line spacing is 1.25 times the text font height.
	 */
	public static void showMessage(String h, String subtext) {
		dialogBox.style = 3;
		dialogBox.lineSpacing = textFont.getHeight() * 5 / 4;

		dialogBox.clear();

		dialogBox.addText(textFont, h);

		if (subtext != null) {
			dialogBox.addText(textFont, "\n\n" + subtext);
		}

		dialogBox.layout();
	}

	/**
	 * Draws the opponent banner: a band that opens vertically, the text box sliding in from the
	 * left, and the mirrored portrait with its level label on the right.
	 */
	private void drawLevelLabel(Graphics g) {
		short nameW = Fonts.normal.stringWidth(ChallengeScreen.getLevelLabel(GameLogic.teams[1]));

		int slotW = ChallengeScreen.mirroredPortrait.getWidth(0) + 3;

		int avatarX;
		int avatarLabelX;

		// The avatar slot is as wide as the wider of the widest label and the portrait plus 3. The
		// portrait and the name are each centred in it, sidePad from the right edge.
		if (maxLabelWidth > slotW) {
			avatarX = Screen.screenWidth - maxLabelWidth - sidePad + (maxLabelWidth - slotW >> 1);
			avatarLabelX = Screen.screenWidth - maxLabelWidth - sidePad + (maxLabelWidth - nameW >> 1);
		} else {
			avatarX = Screen.screenWidth - slotW - sidePad;
			avatarLabelX = Screen.screenWidth - slotW - sidePad + (slotW - nameW >> 1);
		}

		final int boxY = Screen.screenHeight / 4 - levelLabelBox.bounds.height / 2;

		// Slide the box in from the left
		levelLabelBox.bounds.x = (short) FixedPoint.lerp((gameLogic.stateTime << 1) - 65536,
				-levelLabelBox.bounds.width,
				sidePad);

		// The lerp parameter is 2 × stateTime - 1.0. It is 0 at stateTime 0.5 (the box fully left,
		// off screen) and 1.0 at stateTime 1.0 (box at sidePad).
		levelLabelBox.bounds.y = (short) boxY;

		if (Sprite.clipDirty) {
			g.setClip(0, 0, Screen.screenWidth << 1, Screen.screenHeight << 1);
			Sprite.clipDirty = false;
		}

		short top = levelLabelBox.bounds.y;
		short height = levelLabelBox.bounds.height;
		// The band opens over the first 0.25 of state time: open = 4 × stateTime, clamped to
		// 0..1.0. For example, height 80 at stateTime 0.125 gives a 40-pixel band around the box
		// centre.
		int open = gameLogic.stateTime << 2 < 0 ? 0 : gameLogic.stateTime << 2 > 65536 ? 65536 : gameLogic.stateTime << 2;
		int centerY = top + height / 2;
		int bandH = height * open < 0 ? -(-(height * open) >> 16) : height * open >> 16;
		int bandY = centerY - bandH / 2;

		// Without a banner sprite, the band is a filled rectangle with a line at its top and
		// bottom.
		if (MainMenuScreen.bannerSprite != null && MainMenuScreen.bannerSprite.getWidth(0) > 0) {
			MainMenuScreen.drawBanner(g, 0, bandY, bandH);
		} else {
			Colors.apply(g, 0);
			g.fillRect(0, bandY, Screen.screenWidth, bandH);
			Colors.apply(g, 16777148);
			g.drawLine(0, bandY, Screen.screenWidth, bandY);
			g.drawLine(0, bandY + bandH, Screen.screenWidth, bandY + bandH);
		}

		levelLabelBox.paint(g);

		short levelBoxHeight = levelLabelBox.bounds.height;
		short portraitH = ChallengeScreen.mirroredPortrait.getHeight(0);
		short labelH = Fonts.normal.getHeight();

		Painter.draw(g,
				ChallengeScreen.mirroredPortrait,
				0,
				avatarX,
				boxY + (levelBoxHeight - portraitH - labelH) / 2,
				null);

		Fonts.normal.drawString(g, ChallengeScreen.getLevelLabel(GameLogic.teams[1]),
				avatarLabelX,
				boxY + (levelBoxHeight - portraitH - labelH) / 2 + 2 + portraitH,
				Screen.textAnchor);
	}

	/**
	 * Shown only in challenge mode with a portrait, before any round is won.
	 */
	private final void drawOpponentIntro(Graphics g) {
		if (ChallengeScreen.mirroredPortrait != null && MainMenuScreen.gameMode != 0 && scores[0] + scores[1] == 0) {
			drawLevelLabel(g);
		}
	}

	/**
	 * Tests whether a projected point lies inside the court's trapezoid on screen, using corners
	 * taken from camera 0, so any other camera always answers false.
	 */
	private static boolean isInsideCourt(int[] pPos) {
		if (currentCamera != 0) {
			return false;
		}

		int top = screenCorners[0][1];
		int bottom = screenCorners[2][1];
		int topLeft = screenCorners[0][0];
		int bottomLeft = screenCorners[3][0];
		int topRight = screenCorners[1][0];
		int bottomRight = screenCorners[2][0];

		if (pPos[1] > top && pPos[1] < bottom && pPos[0] > bottomLeft && pPos[0] < bottomRight) {
			// ratio is how far down the court the point is, from 0 at the top edge to 1.0 at the
			// bottom. The left and right edges are interpolated to that height; at 0.5 each is
			// halfway between its two corners.
			int ratio = (int) (((long) (pPos[1] - top) << 16) / (bottom - top));
			int left = FixedPoint.lerp(ratio, topLeft, bottomLeft);
			int right = FixedPoint.lerp(ratio, topRight, bottomRight);

			if (pPos[0] > left && pPos[0] < right) {
				return true;
			}
			return false;
		}

		return false;
	}

	/**
	 * Draws one player's mesh. The side index is swapped under camera 1, so the two views show the
	 * sides reversed.
	 */
	private static void drawPlayer(Graphics g, int pPlayer) {

		if (currentCamera == 1) {
			pPlayer = 1 - pPlayer;
		}

		Renderer3D.project(screenPos, gameLogic.playerPos[pPlayer]);

		// Whole-pixel screen position, used only to place the aim markers.
		int sx = (screenPos[0] < 0) ? -(-screenPos[0] >> 16) : screenPos[0] >> 16;
		int sy = (screenPos[1] < 0) ? -(-screenPos[1] >> 16) : screenPos[1] >> 16;

		final int farColor = (pPlayer == 1) ? 16711680 : 3289769;

		Renderer3D.setTranslation(ballRotMatrix, gameLogic.playerPos[pPlayer]);

		int dist = gameLogic.playerPos[pPlayer][1] - gameLogic.ballPos[1];
		int absDist;

		// Lift the player while the ball is coming towards them
		if ((gameLogic.ballVel[1] < 0 && dist < 0 || gameLogic.ballVel[1] > 0 && dist > 0)
				&& (absDist = dist < 0 ? -dist : dist) < F_SHADOW_DIS) {

			int scale = ((absDist ^ ballShadowFract) & 0x8000000) != 0
					? -(int) ((long)-absDist * ballShadowFract >> 16)
					: (int) ((long)absDist * ballShadowFract >> 16);
			scale = FixedPoint.sin(scale << 7);
			scale = ((scale ^ shadowFix) & 0x8000000) != 0
					? -(int) ((long)-scale * shadowFix >> 16)
					: (int) ((long)scale * shadowFix >> 16);

			if (gameLogic.playerPos[pPlayer][1] < 0) {
				ballRotMatrix[3][1] -= scale;
			} else {
				ballRotMatrix[3][1] += scale;
			}
		}

		int ball_rz;

		// Wraps the spin into 0..16777216 (0..256.0) by steps of 16777217. The two sines are then
		// taken at the angle and a quarter of that range further on, scaled by -1.0 and added to
		// the translation before the mesh is rotated.
		for (ball_rz = ballSpin[pPlayer]; ball_rz < 0; ball_rz += 16777217) {
		}
		while (ball_rz > 16777216) {
			ball_rz -= 16777217;
		}

		shadowPos[0] = FixedPoint.sin(ball_rz);
		shadowPos[1] = 0;
		shadowPos[2] = FixedPoint.sin(ball_rz + 4194304);

		shadowPos[0] = ((shadowPos[0] ^ -ballScale) & 0x8000000) != 0
				? -(int) ((long)-shadowPos[0] * -ballScale >> 16)
				: (int) ((long)shadowPos[0] * -ballScale >> 16);
		shadowPos[1] = ((shadowPos[1] ^ -ballScale) & 0x8000000) != 0
				? -(int) ((long)-shadowPos[1] * -ballScale >> 16)
				: (int) ((long)shadowPos[1] * -ballScale >> 16);
		shadowPos[2] = ((shadowPos[2] ^ -ballScale) & 0x8000000) != 0
				? -(int) ((long)-shadowPos[2] * -ballScale >> 16)
				: (int) ((long)shadowPos[2] * -ballScale >> 16);

		ballRotMatrix[3][0] = ballRotMatrix[3][0] + shadowPos[0];
		ballRotMatrix[3][1] = ballRotMatrix[3][1] + shadowPos[1];
		ballRotMatrix[3][2] = ballRotMatrix[3][2] + shadowPos[2];

		Renderer3D.rotate(ballRotMatrix, ballSpin[pPlayer]);

		Renderer3D.setModelMatrix(ballRotMatrix);

		// Face triangles are drawn in the side's colour, then the outline in a fixed colour. The
		// model matrix is cleared afterwards so later projections use world space.
		Colors.apply(g, farColor);

		Renderer3D.drawMesh(g, faceMesh, faceColor);

		Colors.apply(g, 16775091);

		Renderer3D.drawMesh(g, outlineMesh, outlineColor);

		Renderer3D.setModelMatrix(null);

		// Draw aim markers
		if (gameLogic.receiver == 0 && pPlayer == 0 && spinPhase >= 2 && gameLogic.state != 3) {
			// While the human is in the shot phases (not in a replay), the chosen type's marker is
			// drawn lit at offset index type - 1. With no type yet, all five are drawn unlit.
			if (spinType[0] != 0) {
				int spin_map = spinType[0] - 1;
				aimOnSprite.draw(g,
						spin_map,
						sx + Screen.scaleX(aimOffsetX[spin_map]) - (aimOnSprite.getWidth(spin_map) >> 1),
						sy + Screen.scaleX(aimOffsetY[spin_map]) - (aimOnSprite.getHeight(spin_map) >> 1));
				return;
			}

			for (int spin_map = 0; spin_map < 5; spin_map++) {
				aimOffSprite.draw(g,
						spin_map,
						sx + Screen.scaleX(aimOffsetX[spin_map]) - (aimOffSprite.getWidth(spin_map) >> 1),
						sy + Screen.scaleX(aimOffsetY[spin_map]) - (aimOffSprite.getHeight(spin_map) >> 1));
			}
		}
	}

	/**
	 * Draws the dust and impact effects, the ball shadow, the ball and its fire trail, in that
	 * order. The shadow and ball are drawn only when projected and either outside the court
	 * trapezoid or at or above net height.
	 */
	private void drawBall(Graphics g) {

		if (dustFrame != -1 && dustSprite != null) {
			// Effects are projected from world points kept by gameLogic and centred on the
			// resulting pixel.
			Renderer3D.project(dustPos, gameLogic.dustPos);

			dustPos[0] = (dustPos[0] < 0) ? -(-dustPos[0] >> 16) : dustPos[0] >> 16;
			dustPos[1] = (dustPos[1] < 0) ? -(-dustPos[1] >> 16) : dustPos[1] >> 16;

			final short w = dustSprite.getWidth(0);
			final short h = dustSprite.getHeight(0);

			dustSprite.draw(g, dustFrame, dustPos[0] - (w >> 1), dustPos[1] - (h >> 1));
		}

		if (impactFrame != -1 && impactSprite != null) {
			Renderer3D.project(impactPos, gameLogic.impactPos);

			impactPos[0] = (impactPos[0] < 0) ? -(-impactPos[0] >> 16) : impactPos[0] >> 16;
			impactPos[1] = (impactPos[1] < 0) ? -(-impactPos[1] >> 16) : impactPos[1] >> 16;

			impactSprite.draw(g, impactFrame, impactPos[0] - (impactSprite.getWidth(0) >> 1),
					impactPos[1] - (impactSprite.getHeight(0) >> 1));
		}

		// Draw shadow sprites:
		if (!no_ball_shadow) {
			shadowCamPos[0] = gameLogic.ballPos[0];
			shadowCamPos[1] = gameLogic.ballPos[1];

			// The shadow sits on the ground under the ball, or at net height while the ball counts
			// as high.
			shadowCamPos[2] = gameLogic.isBallHigh() ? GameLogic.netHeight : 0;

			if (Renderer3D.project(screenPos, shadowCamPos)
					&& (!isInsideCourt(screenPos) || shadowCamPos[2] >= GameLogic.netHeight)) {

				int sx = (screenPos[0] < 0) ? -(-screenPos[0] >> 16) : screenPos[0] >> 16;
				int sy = (screenPos[1] < 0) ? -(-screenPos[1] >> 16) : screenPos[1] >> 16;

				// Frame = projected third component × frame count >> 16, clamped and then
				// reversed. For example, 8 frames and 0.3 (19661) give 2, which reverses to 5.
				int scaledHeight = screenPos[2] * ballShadowSprite.frameCount;
				int imageNo = (scaledHeight < 0 ? -(-scaledHeight >> 16) : scaledHeight >> 16);

				imageNo = (imageNo < 0 ? 0 :
						(imageNo > ballShadowSprite.frameCount - 1 ? ballShadowSprite.frameCount - 1 : imageNo));

				imageNo = ballShadowSprite.frameCount - imageNo - 1;

				final short w = ballShadowSprite.getWidth(imageNo);
				final short h = ballShadowSprite.getHeight(imageNo);

				sx = sx - (w >> 1);
				sy = sy + (ballWhiteSprite.getHeight(imageNo) - h >> 1);

				ballShadowSprite.draw(g, imageNo, sx, sy);
			}
		}

		// Draw ball sprites:
		if (Renderer3D.project(screenPos, gameLogic.ballPos)
				&& (!isInsideCourt(screenPos) || gameLogic.ballPos[2] >= GameLogic.netHeight)) {

			int sx = (screenPos[0] < 0) ? -(-screenPos[0] >> 16) : screenPos[0] >> 16;
			int sy = (screenPos[1] < 0) ? -(-screenPos[1] >> 16) : screenPos[1] >> 16;

			int scaledHeight = screenPos[2] * ballWhiteSprite.frameCount;
			int imageNo = (scaledHeight < 0 ? -(-scaledHeight >> 16) : scaledHeight >> 16);

			imageNo = (imageNo < 0 ? 0 :
					(imageNo > ballWhiteSprite.frameCount - 1 ? ballWhiteSprite.frameCount - 1 : imageNo));

			imageNo = ballWhiteSprite.frameCount - imageNo - 1;

			final short w = ballWhiteSprite.getWidth(imageNo);
			final short h = ballWhiteSprite.getHeight(imageNo);

			// While the trail is shown, the plain ball is hidden. Its position still enters the
			// trail every drawn frame.
			if (!ballManualPos) {
				ballWhiteSprite.draw(g, imageNo, sx - (w >> 1), sy - (h >> 1));
			}

			for (int i = 9; i > 0; i--) {
				newXvelocity[i] = newXvelocity[i - 1];
				newYvelocity[i] = newYvelocity[i - 1];
				newImageVelocity[i] = newImageVelocity[i - 1];
			}

			newXvelocity[0] = sx - (w >> 1);
			newYvelocity[0] = sy - (h >> 1);
			newImageVelocity[0] = imageNo;

			// The whole ten-entry trail is drawn in fire frames, or as orange-filled circles if
			// the fire sprite is missing, except in state 4.
			if (ballManualPos && gameLogic.state != 4) {
				for (int i = 0; i < 10; i++) {
					if (ballFireSprite != null) {
						ballFireSprite.draw(g, newImageVelocity[i], newXvelocity[i], newYvelocity[i]);
					} else {
						g.setColor(16223039);
						g.fillArc(newXvelocity[i], newYvelocity[i], w, h, 0, 360);
					}
				}
			}
		}
	}

	public static void drawCentered(Graphics g, BitmapFont font, String text, int y) {
		short w = font.stringWidth(text);
		font.drawString(g, text, Screen.screenWidth - w >> 1, y, Screen.textAnchor);
	}

	/**
	 * Draws the play view in states 1, 2 and 4 and the cutscene camera in states 0, 3 and 5. It
	 * then adds the prompt text and, when paused, the menu on top. Drawing is skipped while the
	 * app is suspended or the screen hidden.
	 */
	public final void paint(Graphics g) {

		if (Application.suspended || Screen.hidden) {
			return;
		}

		if (gameLogic.state != 0 && gameLogic.state != 5 && gameLogic.state != 3) {

			setCamera(0);

			if (backgroundImage != null) {

				if (Sprite.clipDirty) {
					g.setClip(0, 0, Screen.screenWidth << 1, Screen.screenHeight << 1);
					Sprite.clipDirty = false;
				}

				// The background pans with player 0: scrollX = half the extra width × playerX. For
				// example, a 480-pixel image on a 320-pixel screen gives 80, and playerX 0.5 pans
				// 40, so the image is drawn at -120.
				int bgSX = (backgroundImage.getWidth() - Screen.screenWidth) / 2;
				int aimX = bgSX * gameLogic.playerX[0];
				int scrollX = aimX < 0 ? -(-aimX >> 16) : aimX >> 16;

				int bg_y = Screen.scaleY(bgOffsetY[stage]);

				if (stage == 1 || stage == 0)	{ bg_y--; }

				if (stage != 1) {
					short w_1;
					// Anchors 24 and 20 are the MIDP TOP|RIGHT and TOP|LEFT values. A strip
					// narrower than the background is drawn once more on each side of bgXOff, so
					// the scroll leaves no gap.
					if ((w_1 = bg_water.getWidth(0)) < backgroundImage.getWidth()) {
						g.drawImage(bg_water.getImage(0), -bgSX - scrollX + bgXOff - w_1, bg_y, 24);
					}
					g.drawImage(bg_water.getImage(0), -bgSX - scrollX + bgXOff, bg_y, 24);

					g.drawImage(bg_water.getImage(0), -bgSX - scrollX + bgXOff, bg_y, 20);

					if (w_1 < backgroundImage.getWidth()) {
						g.drawImage(bg_water.getImage(0), -bgSX - scrollX + bgXOff + w_1, bg_y, 20);
					}

					if (++bgFrame == bgFrameDelay) {
						bgXOff++;
						bgFrame = 0;
						if (bgXOff > bg_water.getWidth(0)) {
							bgXOff = 0;
						}
					}
				} else {
					// Stage 1's water is a frame animation rather than a scrolling strip. bgXOff
					// is its frame index.
					bg_water.draw(g, bgXOff, -bgSX - scrollX, bg_y);

					if (++bgFrame >= bgFrameDelay) {
						bgXOff++;
						bgFrame = 0;
						if (bgXOff >= bg_water.frameCount) {
							bgXOff = 0;
						}
					}
				}

				g.setClip(0, 0, Screen.screenWidth << 1, Screen.screenHeight << 1);

				// The background is drawn after the water, so the water shows only through the
				// transparent parts of the image.
				g.drawImage(backgroundImage, -bgSX - scrollX, 0, 20);

				if (stage == 0) {
					butterflySprite.draw(g,
							butterfly_map[butterfly_frame],
							-bgSX - scrollX + boat_px,
							boat_py);
					// The butterfly only flaps once its countdown has gone negative. After a full
					// flap cycle, once the count is below -(12 × rand), a new countdown of 12 ×
					// rand × random(5..10) frames is chosen.
					if (butterfly_dir < 0) {
						butterflyTimer++;
					}
					butterfly_dir--;
					if (butterflyTimer >= butterfly_delay) {
						butterfly_frame++;
						butterflyTimer = 0;
						if (butterfly_frame >= butterfly_map.length) {
							butterfly_frame = 0;
							if (butterfly_dir < -(butterfly_map.length * butterfly_rand)) {
								butterfly_rand = GameLogic.random(1, 2);
								butterfly_dir = (butterfly_map.length * butterfly_rand) * GameLogic.random(5, 10);
							}
						}
					}
				} else if (stage != 1 && stage == 2) {
					boatImage.draw(g, 0, -bgSX - scrollX + boat_px, boat_py);

					boatMaskImage.draw(g, 0, -bgSX - scrollX, Screen.scaleY(18));

					// The boat moves one pixel every butterfly_rand frames (2 on stage 2). It
					// wraps back off screen after passing the background's right edge.
					if (++butterfly_dir >= butterfly_rand) {
						boat_px++;
						butterfly_dir = 0;
						if (boat_px >= backgroundImage.getWidth()) {
							boat_px = -boatImage.getImageWidth(0);
						}
					}
				}

				if (Sprite.clipDirty) {
					g.setClip(0, 0, Screen.screenWidth << 1, Screen.screenHeight << 1);
					Sprite.clipDirty = false;
				}

				// The 3D viewport is shifted by the same pan, so the players and ball stay fixed
				// on the background.
				Renderer3D.setViewport(-scrollX, 0, Screen.screenWidth, Screen.screenHeight);

			} else {
				if (Sprite.clipDirty) {
					g.setClip(0, 0, Screen.screenWidth << 1, Screen.screenHeight << 1);
					Sprite.clipDirty = false;
				}

				Colors.apply(g, 3162270);
				g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);

				Renderer3D.setViewport(0, 0, Screen.screenWidth, Screen.screenHeight);
			}

			// Player 1 is drawn first and player 0 last, so the near player covers the ball.
			drawPlayer(g, 1);
			drawBall(g);
			drawPlayer(g, 0);
			drawHud(g);

		} else {
			setCamera(1);

			if (cutsceneImage != null) {
				if (Sprite.clipDirty) {
					g.setClip(0, 0, Screen.screenWidth << 1, Screen.screenHeight << 1);
					Sprite.clipDirty = false;
				}
				g.drawImage(cutsceneImage, 0, 0, 20);
			}

			if (gameLogic.state == 3) {
				drawPlayer(g, 1);
				drawBall(g);
				drawPlayer(g, 0);
			}

			drawHud(g);
		}

		// The continue prompt sits at a different height per state and is not drawn in any other
		// state.
		if (!paused) {
			int y = 0;

			if (gameLogic.state == 0) {
				y = Screen.screenHeight - (Fonts.normal.getHeight() * 3 >> 1);
			}
			if (gameLogic.state == 4) {
				y = Screen.screenHeight - (Fonts.normal.getHeight() * 5 >> 1);
			}
			if (gameLogic.state == 5) {
				y = Screen.screenHeight - (Fonts.normal.getHeight() * 3 >> 1);
			}

			if (y != 0) {
				drawCentered(g, Fonts.normal, "" + Strings.get(159) + "", y);
			}
		}

		if (paused) {
			overlayMenu.animate();
			MainMenuScreen.instance.paintMenuBackground(g, overlayMenu);
			overlayMenu.paint(g);
		}
	}

	/**
	 * Draws the HUD layers and keeps the touch regions in step with them. A region whose button is
	 * not drawn this frame is cleared, so its hit area goes away.
	 */
	private void drawHud(Graphics g) {

		int footerY = Screen.screenHeight - Fonts.title.getHeight();

		short iconW = Fonts.icons.getWidth(4);
		boolean leftButtonUsed = false;
		boolean rightButtonUsed = false;
		int buttonSize = Fonts.icons.getHeight(0) << 1;
		short iconY = Fonts.icons.getHeight(0);

		// ---> Draw touch controls
		if (gameLogic.state > 0 && gameLogic.state != 5) {

			if (!paused) {
				// Pause button at the top left. Its touch box is built only when absent, so its
				// position is fixed until something clears it.
				Fonts.icons.draw(g, 4, iconW,
						iconY + ((buttonSize << 1) - Fonts.icons.getHeight(0)) >> 1);

				if (Screen.touchRegions[0] == null) {
					Screen.touchRegions[0] = new Box(0, iconY, buttonSize << 1, buttonSize << 1);
				}

				leftButtonUsed = true;

				// Replay button on the right when a recording exists in states 1, 3 and 4. In a
				// replay it uses icon 6 instead of 5.
				if (gameLogic.replayLength != 0
						&& (gameLogic.state == 1 || gameLogic.state == 4 || gameLogic.state == 3)) {
					Fonts.icons.draw(g,
							gameLogic.state != 3 ? 5 : 6,
							Screen.screenWidth - (iconW << 1),
							iconY + ((buttonSize << 1) - Fonts.icons.getHeight(0)) >> 1);

					if (Screen.touchRegions[1] == null) {
						Screen.touchRegions[1] = new Box(Screen.screenWidth - (buttonSize << 1), iconY,
								buttonSize << 1, buttonSize << 1);
					}

					rightButtonUsed = true;
				}
			} else {
				// While paused, region 0 moves to the bottom left under the soft key label.
				if (Screen.touchRegions[0] == null) {
					Screen.touchRegions[0] = new Box(0, Screen.screenHeight - (buttonSize << 1),
							buttonSize << 1, buttonSize << 1);
				}

				leftButtonUsed = true;

				MainMenuScreen.topBar.draw(g, 0, 0, MainMenuScreen.barOffsetY);

				Fonts.drawSoftKey(g, 0, "" + Strings.get(68) + "",
						Screen.screenHeight - Fonts.softKeys.getHeight(0), 0, 0);
			}
		}

		if (!leftButtonUsed) {
			Screen.touchRegions[0] = null;
		}

		if (!rightButtonUsed) {
			Screen.touchRegions[1] = null;
		}
		// <--- End Draw Touch Controls

		// ---> Draw Scores
		if (gameLogic.state > 0 && gameLogic.state <= 4) {
			if (scoreValue != gameLogic.points[0] + gameLogic.points[1]) {
				scoreString = gameLogic.points[0] + "-" + gameLogic.points[1];
				scoreStringWidth = char_font_large.stringWidth(scoreString);
				scoreValue = gameLogic.points[0] + gameLogic.points[1];
			}

			if (!paused) {
				// Centred score, with a label at the left and the opponent's level label
				// right-aligned at the bottom.
				int scoreX = Screen.screenWidth - scoreStringWidth >> 1;
				int scoreY = Screen.screenHeight - Fonts.title.getHeight();

				char_font_large.drawString(g, scoreString, scoreX, scoreY, Screen.textAnchor);

				int labelY = footerY + (Fonts.title.getHeight() - Fonts.normal.getHeight() >> 1);

				char_font_small.drawString(g,
						"" + Strings.get(72) + "",
						0,
						labelY,
						Screen.textAnchor);

				char_font_small.drawString(g,
						ChallengeScreen.getLevelLabel(GameLogic.teams[1]),
						Screen.screenWidth - Fonts.normal.stringWidth(ChallengeScreen.getLevelLabel(GameLogic.teams[1])),
						labelY,
						Screen.textAnchor);
			}

			// The smash banner falls back to "SMASH" in the text font when its image did not load.
			if (!paused && smashActive && gameLogic.state < 4) {
				if (smashImage != null && smashImage.images[0] != null) {
					smashImage.draw(g, 0,
							Screen.screenWidth - smashImage.getWidth(0) >> 1,
							Screen.screenHeight - smashImage.getHeight(0) >> 1);
				} else {
					textFont.drawString(g, "SMASH",
							Screen.screenWidth - textFont.stringWidth("SMASH") >> 1,
							Screen.screenHeight - textFont.getHeight() >> 1,
							Screen.textAnchor);
				}
			}
		}
		// <--- End Draw Scores

		if (currentCamera == 0 && gameLogic.state < 4) {
			if (Sprite.clipDirty) {
				g.setClip(0, 0, Screen.screenWidth << 1, Screen.screenHeight << 1);
				Sprite.clipDirty = false;
			}

			// set up the correct frame timer
			if (displayScore > bestScore) {
				// The star blinks every two painted frames only while the current score beats the
				// best; otherwise it stays steadily visible.
				scoreBlinkTotal = 2;
			} else {
				scoreBlinkTotal = 0;
				scoreBlinkVisible = true;
			}

			int slowAnimSpeed = 8;

			// A multi-frame star plays its frames instead of blinking. Its frame count then also
			// sets where the blink frame wraps.
			if (volleyStarSprite.frameCount > 1) {
				slowAnimSpeed = volleyStarSprite.frameCount;

				volleyStarSprite.draw(g,
						scoreBlinkFrame,
						(Screen.screenWidth >> 1) - (volleyStarSprite.getWidth(0) >> 1),
						0);
			} else if (scoreBlinkVisible) {
				volleyStarSprite.draw(g, 0,
						(Screen.screenWidth >> 1) - (volleyStarSprite.getWidth(0) >> 1),
						0);
			}

			int starTextY = volleyStarSprite.getHeight(0) - Fonts.normal.getHeight() >> 1;

			if (displayScore > bestScore) {
				drawCentered(g, Fonts.normal, "" + displayScore, starTextY);
			} else {
				drawCentered(g, Fonts.normal, "" + bestScore, starTextY);
			}

			// Scorebar Animation Management
			if (scoreBlinkTotal > 0 && ++scoreBlinkTimer > scoreBlinkTotal) {

				// Reset value
				scoreBlinkTimer = 0;

				// Increment frame
				scoreBlinkFrame++;

				// Change visibility
				scoreBlinkVisible = !scoreBlinkVisible;

				// Reset to beginning
				if (scoreBlinkFrame >= slowAnimSpeed) {
					scoreBlinkFrame = 0;
				}
			}

			// power bar
			powerBarSprite.draw(g, spinPhase == 2 ? 1 : 0, powerBarRect.x, powerBarRect.y);

			// Fill height = power × (bar height - 8), with 4 pixels of inset at each end. For
			// example, a 108-pixel bar at power 0.5 fills 50 pixels upward from the bottom.
			int barBottom = powerBarRect.y + powerBarRect.height - 4;
			int power = spinPower[0];
			int t_h = power * (powerBarRect.height - 8) < 0
					? -(-(power * (powerBarRect.height - 8)) >> 16)
					: power * (powerBarRect.height - 8) >> 16;

			if (t_h > 0) {
				if (spinType[0] == 2 || spinType[0] == 3) {
					g.setColor(Colors.blend(power, 6152387, 1760309));
				}

				if (spinType[0] == 4) {
					g.setColor(Colors.blend(power, 11467076, 16383258));
				}

				if (spinType[0] == 5) {
					g.setColor(Colors.blend(power, 55031, 4485625));
				}

				if (spinType[0] == 1) {
					g.setColor(Colors.blend(power, 16363332, 16187401));
				}

				g.fillRect(powerBarRect.x + 4, barBottom - t_h, powerBarRect.width - 8, t_h);
			}

			// spin
			spinBarSprite.draw(g, spinPhase == 3 ? 1 : 0, spinBarRect.x, spinBarRect.y);

			// The spin fill grows from the bar's centre toward the side of the angle, up to half
			// the bar less 4 pixels. A marker sprite is drawn beyond the bar's end.
			int centerX = spinBarRect.x + spinBarRect.width / 2;

			int n = spinAngle[0];

			int v = n < 0 ? -n : n;

			int t_w = v * (spinBarRect.width / 2 - 4) < 0
					? -(-(v * (spinBarRect.width / 2 - 4)) >> 16)
					: v * (spinBarRect.width / 2 - 4) >> 16;

			if (spinAngle[0] > 0) {
				g.setColor(Colors.blend(v < 0 ? -v : v, 6152387, 1760309));
				g.fillRect(centerX, spinBarRect.y + 4, t_w, spinBarRect.height - 8);

				spinRightSprite.draw(g,
						0,
						spinBarRect.x - spinRightSprite.getWidth(0),
						spinBarRect.y + (spinBarRect.height >> 1) - (spinLeftSprite.getHeight(0) >> 1));
			} else {
				g.setColor(Colors.blend(v, 6152387, 1760309));
				g.fillRect(centerX - t_w, spinBarRect.y + 4, t_w, spinBarRect.height - 8);

				if (spinAngle[0] != 0) {
					spinLeftSprite.draw(g, 0,
							spinBarRect.x + spinBarRect.width,
							spinBarRect.y + (spinBarRect.height >> 1) - (spinLeftSprite.getHeight(0) >> 1));
				}
			}
		}

		if (gameLogic.state == 4 && !paused) {
			int y = Screen.screenHeight >> 1;

			// Places the dialog at the top: half the screen height minus half the screen height is
			// 0.
			dialogBox.bounds.y = (short) (y - (Screen.screenHeight >> 1));

			dialogBox.paint(g);
		}

		if (gameLogic.state == 5 && !paused) {
			// Match summary: round result text, then after 0.5 of state time the heading and the
			// round wins.
			int y = Screen.screenHeight - textFont.getHeight() >> 1;

			if (ChallengeScreen.mirroredPortrait != null && MainMenuScreen.gameMode != 0) {
				drawLevelLabel(g);
			}

			if (gameLogic.roundWinner == 0) {
				drawCentered(g, textFont, "" + Strings.get(166) + "", y);
			} else {
				drawCentered(g, textFont, "" + Strings.get(167) + "", y);
			}

			y += textFont.getHeight() + (textFont.getHeight() >> 1);

			if (gameLogic.stateTime > 32768) {
				drawCentered(g, Fonts.title, "" + Strings.get(168) + "", y);

				y += textFont.getHeight();

				drawCentered(g, Fonts.title, scores[0] + " : " + scores[1], y);
			}
		}

		if (gameLogic.state == 0) {
			drawOpponentIntro(g);
		}

		if (!paused && currentCamera == 0 && gameLogic.state < 4) {
			int x = Screen.screenWidth - touchSprite.getWidth(0) >> 1;

			int y = Screen.screenHeight - Fonts.normal.getHeight() - touchSprite.getHeight(0);

			// The touch hint frame shows what the screen expects now: frame 1 while steering, 3
			// while charging, 0 for a human serve, 2 during a rally.
			if (spinPhase != 0 && spinPhase != 1) {
				if (spinPhase == 3) {
					touchSprite.draw(g, 1, x, y);
					return;
				}
				if (spinPhase == 2) {
					touchSprite.draw(g, 3, x, y);
				}
			} else {
				if (gameLogic.state == 1 && gameLogic.server == 0 && !GameLogic.isAi(gameLogic.server)) {
					touchSprite.draw(g, 0, x, y);
					return;
				}
				if (gameLogic.state == 2) {
					touchSprite.draw(g, 2, x, y);
					return;
				}
			}
		}
	}

	/**
	 * Keys go through Screen first, then the pause check, so isPressed sees the new key.
	 */
	public final void keyPressed(int key) {

		if (Application.suspended) {
			return;
		}

		super.keyPressed(key);

		handleFirePress();
	}

	// Opens the pause menu, or passes keys to it while paused
	private static boolean handleFirePress() {

		// Key 32768 opens the pause menu in play states, or forwards keys to the menu while
		// paused. The return value is true when the key was used that way.
		if (Screen.isPressed(32768) && !paused && gameLogic.state != 0 && gameLogic.state != 5) {
			Screen.touchRegions[0] = null;
			paused = true;
			syncCamera();

			// The debug items are never shown in state 4. Otherwise force win appears only in
			// debug mode, and unlock all only in debug mode during a challenge.
			if (gameLogic.state == 4) {
				forceWinItem.hidden = true;
				unlockItem.hidden = true;
			} else {
				forceWinItem.hidden = !Screen.debugMode;

				if (MainMenuScreen.gameMode == 1) {
					unlockItem.hidden = !Screen.debugMode;
				} else {
					unlockItem.hidden = true;
				}
			}

			// Height is the title plus two normal line heights per visible item after the title.
			// For example, 20 + 3 × 24 = 92, and the menu is centred vertically.
			int h = Fonts.title.getHeight();

			for (int i = 1; i < overlayMenu.items.size(); i++) {
				if (!((MenuItem) overlayMenu.items.elementAt(i)).hidden) {
					h += Fonts.normal.getHeight() << 1;
				}
			}

			overlayMenu.bounds.height = (short) h;
			overlayMenu.bounds.y = (short) (Screen.screenHeight - overlayMenu.bounds.height >> 1);

			overlayMenu.layout();

			return true;
		}

		if (paused) {
			Screen.touchRegions[0] = null;

			overlayMenu.handleKey(Screen.keyState, -1);

			return true;
		}

		return false;
	}

	public final void keyReleased(int key) {
		super.keyReleased(key);
	}

	protected final void pointerPressed(int x, int y) {

		try {
			// Sets Screen.touchDelay before the base class handles the press. Any exception comes
			// back out as a RuntimeException carrying its text.
			Screen.touchDelay = 10;
			super.pointerPressed(x, y);

		} catch (Exception e) {

			throw new RuntimeException(e.toString());
		}
	}

	protected final void pointerDragged(int x, int y) {

		try {
			super.pointerDragged(x, y);

			if (paused) {
				overlayMenu.pointerDragged(x, y);
			}

		} catch (Exception e) {

			"PP: ST = ".concat(String.valueOf(String.valueOf(gameLogic.state))).concat(" DRAG = ")
					.concat(String.valueOf(String.valueOf(Screen.dragging)));

			throw new RuntimeException(e.toString());
		}
	}

	protected final void pointerReleased(int x, int y) {

		try {
			super.pointerReleased(x, y);

			if (paused) {
				// Don't handle game actions when disabled
				return;
			}

			// A release can also open the pause menu. A release during a replay, or after one was
			// cut short, clears missShot.
			handleFirePress();

			if (gameLogic.state != 3 && !missShot) {
				return;
			}

			missShot = false;
		} catch (Exception e) {

			"PR: ST = ".concat(String.valueOf(String.valueOf(gameLogic.state))).concat(" DRAG = ")
					.concat(String.valueOf(String.valueOf(Screen.dragging)));

			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Reads a save written by saveGame in the same order: two flags, then points, round wins,
	 * turn, server, both teams, stage, selection, mode, two menu flags and the challenge state.
	 * startStage(0) runs first to reset the round, and the saved stage overwrites it afterwards.
	 */
	protected final void loadGame(DataInputStream dis) {

		try {
			boolean canSave = dis.readBoolean();

			boolean roundGoing = dis.readBoolean();

			if (canSave) {
				restoring = true;

				startStage(0);

				gameLogic.roundWinner = dis.readInt();

				gameLogic.points[0] = dis.readInt();

				gameLogic.points[1] = dis.readInt();

				scores[0] = dis.readInt();

				scores[1] = dis.readInt();

				gameLogic.turn = dis.readInt();

				gameLogic.server = dis.readInt();

				GameLogic.setTeams(dis.readInt(), dis.readInt());

				stage = dis.readInt();

				QuickGameScreen.selection = dis.readInt();

				MainMenuScreen.gameMode = dis.readInt();

				MainMenuScreen.gameReset = dis.readBoolean();

				MainMenuScreen.restarting = dis.readBoolean();

				ChallengeScreen.loadState(dis);

				// The second flag is canContinue from saveGame. False resumes at the match
				// summary, true at the round intro.
				if (!roundGoing) {
					gameLogic.setState(5);
				} else {
					gameLogic.setState(0);
				}
			}

			restoring = false;
		} catch (Exception e) {
			// restoring is cleared on every path, so music updates are never left switched off.
			restoring = false;

			e.printStackTrace();
		}
	}

	public static void saveGame() {
		// Saves only during a round, or while its result is still waiting to be confirmed.
		if (isPlaying() || !isRoundReady()) {
			String l_save_slot;
			if (MainMenuScreen.gameMode == 0) {
				l_save_slot = "quickgame";
			} else {
				l_save_slot = "challenge";
			}

			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;

			try {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				// The record is built in memory first. Application.prepareSave() runs before any
				// field is written.
				Application.prepareSave();

				try {
					if (!isPlaying() && isRoundReady()) {
						dos.writeBoolean(false);
					} else {
						dos.writeBoolean(true);

						// The field order here must match loadGame's reads exactly. Adding or
						// moving a field breaks older saves.
						dos.writeBoolean(canContinue);

						dos.writeInt(gameLogic.roundWinner);

						dos.writeInt(gameLogic.points[0]);

						dos.writeInt(gameLogic.points[1]);

						dos.writeInt(scores[0]);

						dos.writeInt(scores[1]);

						dos.writeInt(gameLogic.turn);

						dos.writeInt(gameLogic.server);

						dos.writeInt(GameLogic.teams[0]);

						dos.writeInt(GameLogic.teams[1]);

						dos.writeInt(stage);

						dos.writeInt(QuickGameScreen.selection);

						dos.writeInt(MainMenuScreen.gameMode);

						dos.writeBoolean(MainMenuScreen.gameReset);

						dos.writeBoolean(MainMenuScreen.restarting);

						ChallengeScreen.saveState(dos);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				try {
					baos.close();
					dos.close();
				} catch (Exception e2) {
				}
			}

			// The slot is deleted and opened again, so it holds only this one record.
			GameApp.deleteStore(l_save_slot);

			try {

				RecordStore rs;
				if ((rs = GameApp.openStore(l_save_slot)) != null) {

					try {
						rs.addRecord(baos.toByteArray(), 0, baos.size());
					} catch (Exception e) {
						e.printStackTrace();
						rs.closeRecordStore();
					} finally {
						try {
							baos.close();
							dos.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					rs.closeRecordStore();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
