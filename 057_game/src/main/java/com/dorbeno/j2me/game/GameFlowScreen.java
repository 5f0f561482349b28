/*
 * Builds and runs the in-game menu screen. The constructor copies the screen metrics into
 * GameWorld, creates the session and opens the sprite archives, then fills and lays out the main
 * and pause menus and the header and dialog labels before it sets GameWorld.ready. show() loads
 * the per-camera image bytes and the archives whenever the screen appears, and hide() unloads them
 * again through releaseResources(). Menu choices arrive through onAction(), which acts on the
 * chosen item and then uses GameWorld.screenChanged to decide whether to restore the session's
 * menu state. Nearly all fields are static and shared with GameWorld, so every instance works on
 * the same menus and caches.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import javax.microedition.lcdui.Image;

import unnamed.Archive;
import unnamed.GraphicsUtil;
import unnamed.Label;
import unnamed.Listener;
import unnamed.Menu;
import unnamed.MenuItem;
import unnamed.ScreenSize;
import unnamed.Screens;
import unnamed.Sprite;
import unnamed.TextFont;
import unnamed.TextItem;
import unnamed.TextRenderer;
import unnamed.TextTable;
import unnamed.VectorMath;
import unnamed.Widget;

public final class GameFlowScreen extends GameWorld implements Listener
{
	private int blinkTimer = 0;
	private int blinkPeriod = 500;
	private static boolean blinkOn = false;

	private static Image background;

	private int lastIndex = -1;
	/**
	 * Base resource paths, one per camera. loadAnimations() sizes all three byte caches from
	 * cameraPaths.length, so cushionPaths and pocketPaths need at least as many entries.
	 */
	private static String[] cameraPaths;
	private static String[] cushionPaths;
	private static String[] pocketPaths;
	private static String labels[];
	private static int bandHeight;

	private int loadedImageType = -1;

	/**
	 * Raw PNG bytes, indexed in step with the path arrays above. loadAnimations() allocates them
	 * and clearImageCache() releases them.
	 */
	private static byte imageBytes[][];
	private static byte overlayImageBytes[][];
	private static byte tileData[][];

	private static boolean active = false;
	private static int pressCountUp = 0;
	private static int pressCountDown = 0;
	public static boolean soundEnabled = true;

	private static int[] tmpVector = new int[3];

	private static int powerSteps[] = { 64, 256, 2048, 16384 };

	private static int delayTimer = 0;

	private int lastIndex2 = 0;
	private static boolean paused = false;

	private static int redrawPending = 0;

	private static int dirDeltaA[] = new int[2];
	private static int dirDeltaB[] = new int[2];

	private static int offset[] = new int[2];

	private static int[][] matrixA = new int[4][4];
	private static int[][] currentSetup = null;
	private static int[][] matrixB = new int[4][4];
	private static final int[][] candidateSlots =
	{
		{ 7, 6 }, { 9, 10 }, { 4, 5 }, { 12, 11 }, { 2, 3 }, { 14, 13 }
	};
	private static int[] offsetX = { FixedPoint.parse("25"), FixedPoint.parse("87"),
			FixedPoint.parse("41.6"), FixedPoint.parse("29"), FixedPoint.parse("32.9"),
			FixedPoint.parse("24") };
	private static int[] offsetY = { FixedPoint.parse("200"), FixedPoint.parse("272"),
			FixedPoint.parse("180.3"), FixedPoint.parse("135"), FixedPoint.parse("320"),
			FixedPoint.parse("360") };
	private static int scaleDivisor = FixedPoint.parse("0.75");

	private static int baseY = 0;

	private static int labelY = 0;

	private static int halfHeight = 0;

	private static int labelX = 0;

	private static int[][][] cameraSetups = new int[15][4][3];
	/**
	 * Fifteen entries each, one per row of cameraSetups, which also has 15 rows.
	 */
	private static int[] cameraIndices =   {0,1,3,2,4,4,2,3,1,3,2,4,4,2,3};
	private static int[] regionFlags =     {0,0,0,0,1,0,1,1,0,0,0,1,0,1,1};

	/**
	 * Components of plus or minus 1.0 in the 16.16 fixed-point format used for offsetFixed.
	 */
	private static int scaleB[] = { -65536, 65536, 65536 };
	private static int angles[] = { 65536, -65536, 65536 };
	private static int scaleC[] = { -65536, -65536, 65536 };
	private static int cueBallPos[] = new int[2];
	private static int bounds2[] = new int[3];
	private static int tmpVecA[] = new int[2];
	private static int tmpVecB[] = new int[3];
	private static int tmpVecC[] = new int[3];

	private static boolean fireHeld = false;
	private static boolean pauseHeld = false;

	  private static final int rowHeight = GameWorld.unitSize(4);

	  /**
	   * A static final built once when the class is initialized, so it uses the unit helpers'
	   * values at that moment, not any set later.
	   */
	  private static final VectorMath powerButton =
	      new VectorMath(GameWorld.unitOffset(6),
	                GameWorld.unitSize(90),
	                GameWorld.unitOffset(12),
	                rowHeight * 28 + 1);

	  private static final int buttonRowHeight = GameWorld.unitSize(6);
	  private static final VectorMath speedButton =
	      new VectorMath(GameWorld.unitOffset(4),
	                GameWorld.unitSize(138),
	                GameWorld.unitOffset(12),
	                buttonRowHeight * 4 + 1);

	  private static int hintOffset = GameWorld.unitOffset(20);

	private static String caption = "";
	private static int textLen = 0;

	  private static String hintText = "";
	  private static String outcomeText = "";

	private static int selectedCol = 0;

	private static int  panelTop;
	private static int  panelBottom;
	private static int  panelRight;
	private static int  buttonBaseY;
	/**
	 * Evaluated at class load from whatever GameWorld.screenWidth holds then; the constructor's
	 * later assignment does not change it. For example, a width of 240 gives 2 * 240 / 5 = 96, and
	 * offsetFixed then becomes 96 << 16 = 6291456.
	 */
	private static int  panelWidth = 2 * GameWorld.screenWidth / 5;

	private static int[] vector = new int[] { 0, 0, 65536 };
	private static int elapsedTime = 0;
	// panel width in 16.16 fixed point
	private static int offsetFixed = panelWidth < 0 ? -(-panelWidth << 16) : panelWidth << 16;
	private static int lastSlot = -1;
	private static VectorMath dirty_clip = new VectorMath(0,0,0,0);
	private static int[] aimTarget = new int[2];
	private static int[] lineEndA = new int[2];
	private static int[] lineEndB = new int[2];
	private static int[] ballPos = new int[2];
	private static int[] lineMidA = new int[2];
	private static int[] lineMidB = new int[2];
	private static int[] cameraStart = new int[2];
	private static int[] savedCamera = new int[2];
	private static int prevSelected = -1;
	private static boolean dirty = false;

	private static int[] pathRadius = new int[]{ 1179648, 16711680 };
	private static int[] maxPathLength = new int[]{ 1572864, 16711680 };

	private static int[] pointBuffer = new int[3];
	private static int[] viewPoint = new int[3];

	private static int[][] drawPoints = new int[2][3];

	/**
	 * Two points mirrored about x = 0, since the second x is the negation of the first, both at y
	 * = -marginY and z = 0.
	 */
	private static final int[][] wallLines = new int[][] {
			{ -RenderState.stepX + RenderState.marginX, -RenderState.marginY,
					0 },
			{ RenderState.stepX - RenderState.marginX, -RenderState.marginY,
					0 }
	};

	private static int[][] projectedLines;

	private static int[][] overlayLines = new int[2][4];

	private static int[] pointDepths = new int[2];

	private static final int MAX_SPRITES = 16;
	/**
	 * Room for at most MAX_SPRITES (16) projected entries of four ints each, with spriteIndex
	 * giving one slot per entry.
	 */
	private static int[][] projectedSprites = new int[MAX_SPRITES][4];
	private static int[] spriteIndex = new int[MAX_SPRITES];
	private static int spriteCount;

	/**
	 * Per-slot arrays sized by GameSession.maxSlots.
	 */
	private static int[] faceStyle = new int[GameSession.maxSlots];
	private static int[] faceStyleExtra = new int[GameSession.maxSlots];
	private static int[][] randomPositions = new int[GameSession.maxSlots][3];

	private static int[] tempVec = new int[4];
	private static int[] normal = new int[3];
	private static int[] vecA = new int[3];
	private static int[] vecB = new int[] { 0, 0, 65536 };

	private int[] crossX = new int[3];
	private int[] crossY = new int[3];
	private int[] crossZ = new int[3];

	private static final int[] DIR_UP = { 0, 0, 65536 };
	private static int[] viewDir = new int[] { 0, 65536 };
	private static int[] lightDir = new int[] { 46341, -46341 };
	private static final int[] faceNormal = new int[] { 65536, 0 };
	private static int[] tmpVec2 = new int[3];
	public static boolean needsRedraw = true;

	private static int[] bounds = new int[4];
	private static String btnText1;
	private static String btnText2;
	private static int btnIcon1 = 0;
	private static int btnIcon2 = 0;
	private static boolean btnDirty1 = true;
	private static boolean btnDirty2 = true;
	private static int fade = 65536;
	private static Label dialog;
	private static Label dialogShadow;
	private static boolean hasIcon = true;
	private static int iconSpacing = 16;

	private static int lastX;
	private static int lastY;
	private static boolean touched = false;
	/**
	 * Set when the class loads, not when a touch first happens.
	 */
	private static long lastTouchTime = System.currentTimeMillis();
	private static boolean ignoreNextDrag = true;

	/**
	 * Does nothing; the screen's resources are released in hide() through releaseResources().
	 */
	public final void pause() {
	}

	public final void show() {
    // Resetting focus and both cached indices to -1 marks nothing as loaded, matching the reset
    // that releaseResources() does.
    GameWorld.focusIndex = -1;
    lastIndex = -1;
    loadedImageType = -1;
	GameWorld.headerPanel.invalidate();
    // All loads share one try, so an exception prints its trace and skips every load after the one
    // that failed.
    try {
      loadAnimations();
      GameWorld.mainArchive.load();
      GameWorld.ballArchive.load();
      GameWorld.shadowArchive.load();
      PlayerSelectScene.archive.load();
      GameWorld.stripeArchive.load();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    if (GameWorld.screenChanged) {
      // The backdrop is captured only when none is cached and touch input is off.
      // releaseResources() clears it, so each show after a hide captures it again.
      if (background == null && !ScreenSize.usingTouch) {
        renderBackdrop((Widget) GameWorld.mainMenu);
      }

      if (GameWorld.screenChanged) {
        GameWorld.mainMenu.reset();
        GameWorld.mainMenu.invalidate();
      }
    }
	}

	public final void hide() {
		releaseResources();
	}

	public GameFlowScreen() {
		// Screen sizes must be copied first because every layout step below reads
		// GameWorld.screenWidth and screenHeight.
		GameWorld.screenWidth = ScreenSize.width;
		GameWorld.screenHeight = ScreenSize.height;
		GameWorld.viewport = ScreenSize.viewport;

		System.out.println("Creating GameLogic");
		Application.collectGarbage();
		GameWorld.session = new GameSession();

		Application.collectGarbage();
		System.out.println("Created GameLogic");
		GameWorld.mainArchive = new Archive("/game.is", false);
		GameWorld.replaySprite = GameWorld.mainArchive.find("replay");
		GameWorld.spinSprite = GameWorld.mainArchive.find("ballspin");
		GameWorld.barSprites[0] = GameWorld.mainArchive.find("topbar");
		GameWorld.barSprites[1] = GameWorld.mainArchive.find("bottombar");
		GameWorld.shadowBar = GameWorld.mainArchive.find("topshadow");

		GameWorld.defaultFont = TextRenderer.regularFont;
		GameWorld.textFont = TextRenderer.boldFont;
		GameWorld.monoFont = TextRenderer.boldFont;

		GameWorld.ballArchive = new Archive("/balls.is", false);

		// When the ball archive has no sprite under a name, the top-down sprite is used, so
		// ballSprites[i] is null only if both archives lack it.
		for (int i = 0; i < GameWorld.ballNames.length; i++) {
			GameWorld.ballSprites[i] = GameWorld.ballArchive.find("ball-"
					+ GameWorld.ballNames[i]);
			GameWorld.topdownSprites[i] = GameWorld.mainArchive
					.find("topdown-" + GameWorld.ballNames[i]);
			if (GameWorld.ballSprites[i] == null)
				GameWorld.ballSprites[i] = GameWorld.topdownSprites[i];
		}

		GameWorld.shadowArchive = new Archive("/shadow.is", false);
		GameWorld.ballShadow = GameWorld.shadowArchive.find("ball-shadow");

		GameWorld.stripeArchive = new Archive("/stripes.is", false);
		String aid;

		int count = GameWorld.stripeArchive.count();
		GameWorld.stripeSprites = new Sprite[count];

		// find the first stripe frame present in the archive
		int first = 0;
		Sprite test = null;
		while (test == null) {
			aid = "ball-stripe-"
					+ Application.padLeft((first + 1), 2, '0');
			test = GameWorld.stripeArchive.find(aid);
			if (test == null)
				first++;
		}

		// With fewer than 10 entries, every second number is taken. For count 8 and first 0, i =
		// 0..7 gives the numbers 1, 3, 5, ..., 15. For count 12 and first 2 they run 3 through 14.
		// A number that is missing leaves its slot null.
		int step = (count < 10) ? 2 : 1;
		for (int i = 0; i < count; i++) {
			aid = "ball-stripe-"
					+ Application.padLeft((first + i * step + 1), 2, '0');
			GameWorld.stripeSprites[i] = GameWorld.stripeArchive.find(aid);
		}

		// stripeSprites[0] always uses the name the probe above found, so it is non-null here. A
		// width under 16 marks small balls, and exactly 8 also sets eightBallSet.
		GameWorld.smallBalls = GameWorld.stripeSprites[0].width < 16;
		GameWorld.eightBallSet = GameWorld.stripeSprites[0].width == 8;

		loadCameras();
		selectCamera(0);
		initSinCosTable();

		// Both flipped images are optional. Any failure is ignored and leaves the fields as they
		// were.
		try {
			GameWorld.flippedCam2 = Image.createImage("/cam_2flipped.png");
			GameWorld.flippedCam4 = Image.createImage("/cam_4flipped.png");
		} catch (Exception ex1) {
		}
		RenderState.init();

		updateScreen();

		// Unlike the other items, this label is a literal and does not come from TextTable.
		GameWorld.cheatItem.content = new TextItem(GameWorld.textFont,
				"CHEAT: FORCE WIN");

		GameWorld.mainMenu.add(GameWorld.resumeItem);
		GameWorld.mainMenu.add(GameWorld.musicItem);
		GameWorld.mainMenu.add(GameWorld.exitItem);
		GameWorld.mainMenu.add(GameWorld.helpItem);
		GameWorld.mainMenu.add(GameWorld.cheatItem);
		GameWorld.mainMenu.add(GameWorld.pauseItem);
		GameWorld.mainMenu.listener = this;
		GameWorld.mainMenu.bounds.width = (short) GameWorld.screenWidth;
		GameWorld.mainMenu.bounds.x = 0;
		// This y is provisional, because centerMenu() just below recomputes both the height and y
		// from the visible items.
		GameWorld.mainMenu.bounds.y = (short) ((GameWorld.screenHeight - GameWorld.mainMenu.bounds.height) / 2);
		centerMenu(GameWorld.mainMenu);

		GameWorld.mainMenu.layout();

		setOptionLabels();

		GameWorld.pauseMenu.add(GameWorld.optionItemA);
		GameWorld.pauseMenu.add(GameWorld.optionItemB);
		GameWorld.pauseMenu.add(GameWorld.optionItemC);
		GameWorld.pauseMenu.add(GameWorld.optionItemD);
		GameWorld.pauseMenu.listener = this;
		GameWorld.pauseMenu.bounds.width = (short) GameWorld.screenWidth;
		GameWorld.pauseMenu.bounds.x = 0;
		// A fixed height of four metric frames, one for each option item added above. Any later
		// onEnter() replaces it through centerMenu().
		GameWorld.pauseMenu.bounds.height = (short) (4 * SettingsHolder.metrics
				.frameHeight(0));
		GameWorld.pauseMenu.bounds.y = (short) ((GameWorld.screenHeight - GameWorld.pauseMenu.bounds.height) / 2);

		GameWorld.pauseMenu.layout();

		// panelTop leaves room for one metric frame and two font lines at the bottom. For a 320
		// screen, a 30 frame and a 14 font, it is 320 - 30 - 28 = 262. The header then starts at y
		// 28 with height 262 - 28 = 234.
		panelTop = GameWorld.screenHeight - SettingsHolder.metrics.frameHeight(0)
				- (GameWorld.defaultFont.height() << 1);

		GameWorld.headerPanel = new Label();
		GameWorld.headerPanel.align = 3;
		GameWorld.headerPanel.bounds.y = (short) (GameWorld.defaultFont.height() << 1);
		GameWorld.headerPanel.bounds.height = (short) (panelTop - GameWorld.headerPanel.bounds.y);
		GameWorld.headerPanel.bounds.x = (short) (GameWorld.barSprites[0].frameWidth(0) + GameWorld
				.unitOffset(8));
		// The width takes the left inset off twice, so both side margins are equal. For example, x
		// 20 on a 240 screen gives a width of 200.
		GameWorld.headerPanel.bounds.width = (short) (GameWorld.screenWidth - (GameWorld.headerPanel.bounds.x << 1));

		GameWorld.margin = GameWorld.unitSize(8);
		// The header sprite's height is counted only when that sprite exists.
		GameWorld.menuHeight = PlayerSelectScene.headerSprite != null
				? PlayerSelectScene.headerSprite.frameHeight(0) + GameWorld.monoFont.height() + (GameWorld.margin << 1)
				: GameWorld.monoFont.height() + (GameWorld.margin << 1);

		// The dialog and its shadow share a width and take their vertical extent from the header
		// panel. Their x is not set here.
		dialog = new Label();
		dialog.align = 3;
		dialog.bounds.width = (short) GameWorld.unitOffset(160);
		dialogShadow = new Label();
		dialogShadow.align = 1;
		dialogShadow.bounds.width = dialog.bounds.width;
		dialogShadow.bounds.y = dialog.bounds.y = GameWorld.headerPanel.bounds.y;
		dialogShadow.bounds.height = dialog.bounds.height = GameWorld.headerPanel.bounds.height;

		// Set last, once every menu, sprite and label above is ready.
		GameWorld.ready = true;
	}

	public static void updateScreen() {
		TextFont font = GameWorld.textFont;

		// The resume item uses the regular font, while the rest use the bold textFont. The
		// empty-string concatenation only turns each TextTable entry into a String.
		GameWorld.resumeItem.content = new TextItem(TextRenderer.regularFont, ""
				+ TextTable.getString(176) + "");
		GameWorld.musicItem.content = new TextItem(font, ""
				+ TextTable.getString(177) + "");
		GameWorld.helpItem.content = new TextItem(font, ""
				+ TextTable.getString(179) + "");
		GameWorld.exitItem.content = new TextItem(font, ""
				+ TextTable.getString(181) + "");
		GameWorld.spareItem.content = new TextItem(font, ""
				+ TextTable.getString(11) + "");
		GameWorld.pauseItem.content = new TextItem(font, ""
				+ TextTable.getString(180) + "");
		GameWorld.mainMenu.invalidate();
	}

	public static void setOptionLabels() {
		GameWorld.optionItemA.content = new TextItem(TextRenderer.regularFont, ""
				+ TextTable.getString(182) + "");
		GameWorld.optionItemB.content = new TextItem(GameWorld.textFont, ""
				+ TextTable.getString(183) + "");
		GameWorld.optionItemC.content = new TextItem(GameWorld.textFont, ""
				+ TextTable.getString(184) + "");
		GameWorld.optionItemD.content = new TextItem(GameWorld.textFont, ""
				+ TextTable.getString(185) + "");
		GameWorld.pauseMenu.invalidate();
	}

	/**
	 * The height is twice the sum of the visible items' heights, and y centers that inside the
	 * screen minus two metric frames. Three visible items of height 20 give 120, and on a 320
	 * screen with a 30 frame y = (320 - 60 - 120) / 2 = 70. Hidden items count for nothing, so
	 * hidden flags must be set before this call.
	 */
	private static void centerMenu(Menu menu) {
		menu.bounds.height = 0;
		for (int i = 0; i < menu.items.size(); i++) {
			MenuItem mi = (MenuItem) menu.items.elementAt(i);
			if (!mi.hidden)
				menu.bounds.height += (mi.bounds.height << 1);
		}
		menu.bounds.y = (short) ((GameWorld.screenHeight - (SettingsHolder.metrics
				.frameHeight(0) << 1) - menu.bounds.height) / 2);
	}

	private static void renderBackdrop(Widget widget) {
		// Copies the widget's area, extended downward by half a text-font height, out of the image
		// ScreenSize.graphics() returns, and keeps it in background.
		background = GraphicsUtil.frameImage(background = ((ScreenSize) SettingsHolder.renderer).graphics(),
				widget.bounds.x, widget.bounds.y, widget.bounds.width, widget.bounds.height
						+ (GameWorld.textFont.height() / 2));
	}

	/**
	 * The parent must be a Menu, or the cast throws. Each entry recenters it, lays it out and
	 * captures a fresh backdrop.
	 */
	public final void onEnter(Widget parent, boolean changed) {
		centerMenu(GameWorld.activeMenu = (Menu) parent);

		GameWorld.activeMenu.layout();

		renderBackdrop(parent);
	}

	private void refreshMenus() {
		// setMenuState(-1) and Screens.reset() run even when gameState is 1, which leaves the menu
		// items untouched.
		setMenuState(-1);

		Screens.reset();

		if (GameSession.gameState != 1) {
			if (isPlayingState()) {
				TextItem mi = (TextItem) GameWorld.musicItem.content;
				// The label switches between two table strings following hintsOn, which onAction()
				// toggles when this item is picked.
				if (SettingsHolder.hintsOn) {
					mi.setText(""
							+ TextTable
									.getString(178) + "");
				} else {
					mi.setText(""
							+ TextTable
									.getString(177) + "");
				}
				GameWorld.musicItem.hidden = false;
			} else {
				GameWorld.musicItem.hidden = true;
			}

			// Cheat shows only in debug mode. Help hides in gameMode 3, after more than two shots
			// or while help is locked. Exit shows only in gameState 3 with retry allowed and a
			// session mode other than 5.
			GameWorld.cheatItem.hidden = !ScreenSize.debugMode;
			GameWorld.helpItem.hidden = SettingsHolder.gameMode == 3
					|| GameSession.shotCount > 2 || GameSession.helpLocked;
			GameWorld.exitItem.hidden = !(GameSession.gameState == 3 && GameSession.retryAllowed && GameWorld.session.mode != 5);

			centerMenu(GameWorld.mainMenu);
			onEnter(GameWorld.mainMenu, true);
		}

		GameWorld.screenChanged = true;
	}

	private void showPauseState() {
		GameWorld.screenChanged = true;
		setMenuState(-1);

		// In gameState 3, options C and D are hidden. Their hidden flags must be set before
		// layout() and before the centering inside onEnter().
		GameWorld.optionItemC.hidden = GameSession.gameState == 3;
		GameWorld.optionItemD.hidden = GameSession.gameState == 3;

		GameWorld.pauseMenu.layout();

		onEnter(GameWorld.pauseMenu, true);
	}

	/**
	 * Any branch that clears screenChanged gets setMenuState(session.mode) at the end. The pause
	 * and help branches leave the flag as they found it, and optionItemA has no branch here at
	 * all.
	 */
	public final void onAction(Widget source, MenuItem item) {
		if (source == GameWorld.mainMenu) {
			if (item == GameWorld.pauseItem) {
				GameApp.clearHistory();
				GameApp.back();
				((TextRenderer) SettingsHolder.renderer).showMessage(""
						+ TextTable.getString(88) + "",
						33, 34,
						true);
			}

			if (item == GameWorld.helpItem) {

				GameApp.back();

				((TextRenderer) SettingsHolder.renderer).showMessage(""
						+ TextTable.getString(90) + "",
						23, 24, true);
			}

			if (item == GameWorld.musicItem) {
				// Hints are toggled. Turning them on draws the status message right away and
				// restarts the session's hint timer.
				SettingsHolder.hintsOn = !SettingsHolder.hintsOn;
				if (SettingsHolder.hintsOn) {
					drawStatusMessage();
					GameWorld.session.hintTimer = 0;
				}
				GameWorld.screenChanged = false;
			}

			if (item == GameWorld.exitItem) {
				String s = TrickShotData.messageText();
				showDialog(s, 0, 0);

				// lastSelection is read before openReplay and loadLevel and written back after
				// them, so those calls cannot leave it changed. loadLevel takes the first entry of
				// levelList, so that list must not be empty.
				int selected = GameWorld.lastSelection;

				GameApp.openReplay(TrickShotData.replayPath());
				GameWorld.currentLevelData = (byte[]) GameWorld.levelList
						.elementAt(0);
				GameWorld.session.loadLevel(GameWorld.currentLevelData);
				GameWorld.lastSelection = selected;

				GameSession.resultCode = 0;
				GameWorld.session.setMode(11);
				GameWorld.screenChanged = false;
			}

			if (item == GameWorld.cheatItem) {
				// Players are set and the round started only on frame index 0. After that the
				// result is forced to 2 and screen 0 is shown.
				if (GameSession.frameIndex == 0)GameWorld.setPlayers(GameSession.playerCount);
				if (GameSession.frameIndex == 0)GameWorld.startRound(0, 5,
						GameSession.playerCount);

				GameSession.resultCode = 2;
				GameWorld.switchScreen(0);
				GameWorld.screenChanged = false;
			}
		}
		if (source == GameWorld.pauseMenu) {
			if (item == GameWorld.optionItemB) {
				GameWorld.startCareer();
				GameWorld.screenChanged = false;
			}
			if (item == GameWorld.optionItemC) {
				GameWorld.openPractice();
				GameWorld.screenChanged = false;
			}
			if (item == GameWorld.optionItemD) {
				// The quit flag is set before the game screen is shown.
				SettingsHolder.quitRequested = true;
				GameApp.show(SettingsHolder.gameScreen);
				GameWorld.screenChanged = false;
			}

		}

		if (!GameWorld.screenChanged)
			setMenuState(GameWorld.session.mode);
	}

	private static void routeScreen() {
		// Only acts while GameApp.state is 2.
		if (GameApp.state != 2)
			return;

		// In gameMode 3 the session is marked complete and the renderer stack is rebuilt:
		// playerList first, then gameScreen or crowdScreen by useAltScreen. It returns before any
		// unlock or other routing.
		if (SettingsHolder.gameMode == 3) {
			GameSession.completed = true;
			GameApp.setState(1);
			((TextRenderer) SettingsHolder.renderer).reset(false);
			((TextRenderer) SettingsHolder.renderer).push(
					SettingsHolder.playerList, false);
			if (SettingsHolder.useAltScreen) {
				((TextRenderer) SettingsHolder.renderer).push(
						SettingsHolder.gameScreen, false);
			} else {
				((TextRenderer) SettingsHolder.renderer).push(
						SettingsHolder.crowdScreen, false);
			}
			SettingsHolder.renderer.show(TextRenderer.mainScreen);
			return;
		}

		// After a gameMode 0 match with result 0, the next player id is unlocked. With five ids
		// and the current one at index 2, index 3 is unlocked; at the last index (4), none is.
		if (SettingsHolder.gameMode == 0 && GameSession.matchResult == 0) {
			int currentId = PlayerSelectScene.indexOfId(GameSession.opponentId);

			int nextId = -1;
			if (currentId < PlayerSelectScene.playerIds.length - 1) {
				nextId = currentId + 1;
			}

			if (nextId != -1) {
				SettingsHolder.unlockLevel(0, nextId);
			}
		}

		// Practice mode is tested before gameMode, so the unlock above still happens in practice.
		if (GameWorld.practiceMode) {
			GameApp.show(SettingsHolder.setupMenu);
		} else if (SettingsHolder.gameMode == 0) {
			GameApp.setRoot(SettingsHolder.topScreen);

			// States 0, 2 and 3 have their own targets; any other state goes back one screen.
			switch (GameSession.gameState) {
			case 0:
				if (GameSession.careerLevel == 0) {
					GameApp.show(SettingsHolder.mainMenu);
				} else {
					GameApp.show(SettingsHolder.careerMenu);
				}
				break;
			case 2:
			case 3:
				GameApp.show(SettingsHolder.gameplayScreen);
				break;
			default:
				GameApp.back();
				break;
			}
		} else if (SettingsHolder.gameMode == 4) {
			GameApp.setRoot(SettingsHolder.topScreen);
			GameApp.show(SettingsHolder.gameplayScreen);
		} else {
			GameApp.back();
		}
	}

	public final void releaseResources() {
		// The header is cleared outside the try, so it happens even if an unload fails.
		GameWorld.headerPanel.clear();
		try {
			// Nulling the backdrop makes the next show() capture it again, and the -1 indices mark
			// nothing as loaded.
			background = null;
			lastIndex = -1;
			loadedImageType = -1;

			GameWorld.shadowSprite = null;
			GameWorld.tableImage = null;
			GameWorld.cueImage = null;

			clearImageCache();

			// Unloads the same archives show() loaded. An exception prints its trace and skips the
			// unloads after it.
			GameWorld.mainArchive.unload();
			GameWorld.ballArchive.unload();
			GameWorld.shadowArchive.unload();
			PlayerSelectScene.archive.unload();
			GameWorld.stripeArchive.unload();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadAnimations() {
		try {
			// Clearing first drops the previous arrays before the new ones are allocated.
			clearImageCache();

			// All three caches are sized from cameraPaths. A shorter cushionPaths or pocketPaths
			// throws part way through and leaves the caches partly filled.
			imageBytes = new byte[cameraPaths.length][];
			overlayImageBytes = new byte[cameraPaths.length][];
			tileData = new byte[cameraPaths.length][];

			for (int i = 0; i < imageBytes.length; i++) {
				imageBytes[i] = loadResource(cameraPaths[i] + ".png");
			}

			for (int i = 0; i < overlayImageBytes.length; i++) {
				overlayImageBytes[i] = loadResource(cushionPaths[i] + ".png");
			}

			for (int i = 0; i < tileData.length; i++) {
				tileData[i] = loadResource(pocketPaths[i] + ".png");
			}

			// Any failure here or earlier is printed and swallowed, and the main menu is
			// recentered only when every step succeeded.
			loadStageImages(0);

			centerMenu(GameWorld.mainMenu);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each cache is handled on its own and skipped when already null, so a call before any load or
	 * a second call does nothing. Every slot is nulled before its outer array.
	 */
	private static void clearImageCache() {
		if (imageBytes != null) {
			for (int i = 0; i < imageBytes.length; i++) {
				imageBytes[i] = null;
			}
			imageBytes = null;
		}
		if (overlayImageBytes != null) {
			for (int i = 0; i < overlayImageBytes.length; i++) {
				overlayImageBytes[i] = null;
			}
			overlayImageBytes = null;
		}
		if (tileData != null) {
			for (int i = 0; i < tileData.length; i++) {
				tileData[i] = null;
			}
			tileData = null;
		}
	}

}
