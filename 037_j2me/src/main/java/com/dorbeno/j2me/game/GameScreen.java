/*
 * Runs the in-game screen of the pool game. The constructor loads the sprite sets, picks camera 0,
 * builds the projection table and wires three menu panels (helpScreen, gameScreen and
 * optionScreen) before it sets ready. onEnter reloads the image sets and, while a menu is showing,
 * recaptures its backdrop; onExit frees them again through releaseResources. As the Listener for
 * all three panels, onButtonPressed dispatches on the owning panel and the button, then restores
 * the soft keys once turnEnded has been cleared. Most fields are static, so every instance shares
 * them along with the inherited PoolGame state.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.render.ImageSet;
import com.dorbeno.j2me.lib.render.Rasterizer;
import com.dorbeno.j2me.lib.render.RenderTarget;
import com.dorbeno.j2me.lib.render.Sprite;
import com.dorbeno.j2me.lib.render.VectorUtil;
import com.dorbeno.j2me.lib.sound.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Trig;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.TextFont;
import com.dorbeno.j2me.lib.ui.label.TextLabel;
import com.dorbeno.j2me.lib.ui.screen.Frame;
import com.dorbeno.j2me.lib.ui.screen.MenuCanvas;
import com.dorbeno.j2me.lib.ui.screen.MenuPanel;
import com.dorbeno.j2me.lib.ui.screen.Panel;
import com.dorbeno.j2me.lib.ui.widget.Listener;
import com.dorbeno.j2me.lib.ui.widget.MenuItem;
import javax.microedition.lcdui.Image;

public class GameScreen extends PoolGame implements Listener {
	private int blinkTimer = 0;
	private int blinkPeriod = 500;
	private static boolean blinkOn = false;
	private static Image bgImage;
	private int currentIndex = -1;
	private static String[] bottomLabels;
	private static String[] backgroundNames;
	private static String[] iconNames;
	private static String[] backgroundPaths;
	private static int backgroundHeight;
	private int loadedImageSet = -1;
	private static byte[][] backgroundData;
	private static byte[][] byteTable;
	private static byte[][] tileData;
	private static boolean initialized = false;
	private static int scoreA = 0;
	private static int scoreB = 0;
	public static boolean enabled = true;
	private static int[] cueForces = new int[3];
	private static int[] powerSteps = { 64, 256, 2048, 16384 };
	private static int cooldown = 0;
	private int lastIndex = 0;
	private static boolean ballsMoving = false;
	private static int redrawPending = 0;
	private static int[] ballPosX = new int[2];
	private static int[] ballPosY = new int[2];
	private static int[] ballVelocity = new int[2];
	private static int[][] pocketRects = new int[4][4];
	private static int[][] currentMatrix = null;
	private static int[][] ballGroups = new int[4][4];
	private static final int[][] constTable = { { 7, 6 }, { 9, 10 }, { 4, 5 },
			{ 12, 11 }, { 2, 3 }, { 14, 13 } };
	/**
	 * Six tilt angles, parsed once at class load by Trig.parseFixed; the index matches
	 * cameraHeadings, which also has six entries.
	 */
	private static int[] cameraTilts = { Trig.parseFixed("25"),
			Trig.parseFixed("90"), Trig.parseFixed("41.6"),
			Trig.parseFixed("30.8"), Trig.parseFixed("32.9"),
			Trig.parseFixed("24") };
	private static int[] cameraHeadings = { Trig.parseFixed("200"),
			Trig.parseFixed("270"), Trig.parseFixed("180.3"),
			Trig.parseFixed("95.7"), Trig.parseFixed("320"),
			Trig.parseFixed("360") };
	/**
	 * 0.75 in the fixed-point format that Trig.parseFixed produces.
	 */
	private static int zoomFactor = Trig.parseFixed("0.75");
	private static int cameraRotation = 0;
	private static int cosAngle = 0;
	private static int sinAngle = 0;
	private static int projectionZ = 0;
	/**
	 * The first dimension, 15, matches the 15 entries of anchorIndices and anchorFlips, so one
	 * index addresses all three arrays.
	 */
	private static int[][][] anchorPoints = new int[15][4][3];
	private static int[] anchorIndices = { 0, 1, 3, 2, 4, 4, 2, 3, 1, 3, 2,
			4, 4, 2, 3 };
	private static int[] anchorFlips = { 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1,
			0, 1, 1 };
	/**
	 * 65536 is 1.0 in 16.16 fixed point, so the three corners lie at ±1 in x and y and at z = 1.
	 */
	private static int[] cornerTopLeft = { -65536, 65536, 65536 };
	private static int[] cornerBottomRight = { 65536, -65536, 65536 };
	private static int[] cornerBottomLeft = { -65536, -65536, 65536 };
	private static int[] pairScratch = new int[2];
	private static int[] tempDiff = new int[3];
	private static int[] accum2 = new int[2];
	private static int[] accum3 = new int[3];
	private static int[] tempPos = new int[3];
	private static boolean hitFlag = false;
	private static boolean foulFlag = false;
	private static final int cellHeight = PoolGame.scaleY(4);
	/**
	 * The bar is 28 cells plus one pixel tall; if scaleY(4) returns 4, the height is 113.
	 */
	private static final VectorUtil powerBar = new VectorUtil(
			PoolGame.scaleX(6), PoolGame.scaleY(90), PoolGame.scaleX(12),
			cellHeight * 28 + 1);
	private static final int cueCellHeight = PoolGame.scaleY(6);
	/**
	 * The shift multiplies by four, giving four cells plus one pixel; with a cell height of 6 this
	 * is 25.
	 */
	private static final VectorUtil rectCue = new VectorUtil(
			PoolGame.scaleX(4), PoolGame.scaleY(138), PoolGame.scaleX(12),
			(cueCellHeight << 2) + 1);
	private int frameIndex = PoolGame.scaleX(10);
	private static String fontName = "";
	private static int headerColor = 0;
	private static String footerText = "";
	private static String headerText = "";
	private static int footerColor = 0;
	private static int buttonRegionHeight;
	private static int nudgeX;
	private static int nudgeY;
	private static int bannerHeight;
	/**
	 * This is computed once when the class loads, from whatever shotType holds then; the
	 * constructor later sets shotType to the screen width, but that does not change this value. A
	 * value of 240 would give 96 through integer division.
	 */
	private static int baseY = 2 * shotType / 5;
	private static int baseOffset = 0;
	// baseY in 16.16 fixed point
	private static int baseYFixed = baseY < 0 ? -(-baseY << 16) : baseY << 16;
	private static int highlightIndex = -1;
	private static VectorUtil clipRect = new VectorUtil(0, 0, 0, 0);
	private static int[] projStart = new int[2];
	private static int[] projEnd = new int[2];
	private static int[] projCue = new int[2];
	private static int[] projTip = new int[2];
	private static int[] projGhost = new int[2];
	private static int[] projTarget = new int[2];
	private static int[] projAim = new int[2];
	private static int[] projShadow = new int[2];
	private static int lastPocketed = -1;
	private static boolean aimLocked = false;
	private static int[] lowFadeRange = { 1179648, 16711680 };
	private static int[] highFadeRange = { 1572864, 16711680 };
	private static int[] crossResult = new int[3];
	private static int[] railNormal = new int[3];
	private static int[][] contactVecs = new int[2][3];
	/**
	 * Two points on the rail line at -halfWidth, each inset by railInset from an end of the
	 * length, with z = 0.
	 */
	private static final int[][] railAnchors = {
			{ -TableGeometry.halfLength + TableGeometry.railInset,
					-TableGeometry.halfWidth, 0 },
			{ TableGeometry.halfLength - TableGeometry.railInset,
					-TableGeometry.halfWidth, 0 } };
	private static int[][] segmentTable;
	private static int[][] lineSegments = new int[2][4];
	private static int[] segmentCounts = new int[2];
	private static int[][] ballRects = new int[16][4];
	private static int[] ballOrder = new int[16];
	private static int ballCount;
	private static int[] ballDepths = new int[BallSet.maxBalls];
	private static int[] ballIndices = new int[BallSet.maxBalls];
	private static int[][] ballScreenPos = new int[BallSet.maxBalls][3];
	private static int[] railTop = new int[4];
	private static int[] aimDir = new int[3];
	private static int[] aimNormal = new int[3];
	private static int[] upVector = { 0, 0, 65536 };
	private int[] workVec = new int[3];
	private int[] resultVec = new int[3];
	private int[] deltaVec = new int[3];
	private static int[] unitY = { 0, 65536 };
	private static int[] diagonal = { 46341, -46341 };
	private static int[] cueVec = new int[3];
	public static boolean needsRedraw = true;
	private static int[] bounds = new int[4];
	private static String scoreText;
	private static String statusText;
	private static int textX;
	private static int textY;
	private static boolean showGuide = true;
	private static boolean showSpin = true;
	private static int guideScale = 65536;
	private static Frame dialog;
	private static Frame hudFrameB;
	private static boolean firstFrame = true;
	private static int fadeStep = 16;

	static {
		// Unused unit vectors
		int[] unitZ = { 0, 0, 65536 };
		int[] unitZCopy = { 0, 0, 65536 };
		int[] unitX = { 65536, 0 };
	}

	public final void release() {
	}

	public final void onEnter() {
		// Both tracked indices go back to -1, the value releaseResources also leaves them at.
		PoolGame.selected = -1;
		currentIndex = -1;
		loadedImageSet = -1;
		touchHandler.update();
		// Any exception is printed and swallowed, so the backdrop and menu steps below still run.
		try {
			loadResources();
			fontSmall.release();
			fontMedium.release();
			fontLarge.release();
			TableInfo.tableSet.release();
			fontTiny.release();
		} catch (Exception localException1) {
			localException1.printStackTrace();
		}
		// The backdrop is recaptured only when a menu is up, no image is cached and RenderTarget
		// is not initialized.
		if ((turnEnded) && (bgImage == null)
				&& (!RenderTarget.initialized))
			loadBackground(helpScreen);
		if (turnEnded) {
			helpScreen.showAll();
			helpScreen.update();
		}
	}

	public final void onExit() {
		releaseResources();
	}

	public GameScreen() {
		// shotType and replayIndex hold the screen width and height, and the panel layout below
		// centres against them.
		shotType = RenderTarget.width;
		replayIndex = RenderTarget.height;
		renderer = RenderTarget.surface;
		System.out.println("Creating GameLogic");
		// The two println calls and the freeMemory calls bracket the creation of the BallSet
		// engine.
		Application.freeMemory();
		engine = new BallSet();
		Application.freeMemory();
		System.out.println("Created GameLogic");
		fontSmall = new ImageSet("/game.is", false);

		arrowSprite = fontSmall.findSprite("replay");
		backgroundSprite = fontSmall.findSprite("ballspin");
		buttonSprites[0] = fontSmall.findSprite("topbar");
		buttonSprites[1] = fontSmall.findSprite("bottombar");

		tableSprite = fontSmall.findSprite("topshadow");

		recordStore = MenuCanvas.titleFont;
		settingsStore = MenuCanvas.menuFont;
		saveStore = MenuCanvas.menuFont;

		fontMedium = new ImageSet("/balls.is", false);
		for (int i = 0; i < ballColorNames.length; i++) {
			ballSprites[i] = fontMedium
					.findSprite("ball-" + ballColorNames[i]);
			ballFrames[i] = fontSmall.findSprite("topdown-" + ballColorNames[i]);
			// If balls.is has no sprite for a colour, the top-down sprite from game.is is used in
			// its place.
			if (ballSprites[i] == null) {
				ballSprites[i] = ballFrames[i];
			}
		}
		fontLarge = new ImageSet("/shadow.is", false);

		cueSprite = fontLarge.findSprite("ball-shadow");

		fontTiny = new ImageSet("/stripes.is", false);

		int panelCount = fontTiny.count();
		panelSprites = new Sprite[panelCount];
		// Find the first stripe frame present in the set
		Sprite panel = null;
		int i = 0;
		// The loop runs until a lookup succeeds, and i ends as the zero-based offset of the first
		// frame found; if number 3 is the first hit, i is 2.
		while (panel == null) {
			String str = "ball-stripe-"
					+ Application.pad(i + 1, 2, '0');
			panel = fontTiny.findSprite(str);
			if (panel == null)
				i++;
		}
		int i2 = 1;
		// With fewer than 10 frames, every second number is taken; starting at i = 0 with 8 frames
		// this reads numbers 1, 3, 5 and so on up to 15, while 10 or more frames are read in
		// sequence.
		if (panelCount < 10)
			i2 = 2;
		for (int i1 = 0; i1 < panelCount; i1++) {
			String str = "ball-stripe-"
					+ Application.pad(i + i1 * i2 + 1, 2, '0');
			panelSprites[i1] = fontTiny.findSprite(str);
		}
		// Both flags come from the width of the first stripe frame: menuOpen when it is under 16,
		// and helpOpen only when it is exactly 8.
		menuOpen = panelSprites[0].width < 16;
		helpOpen = panelSprites[0].width == 8;
		loadCameras();
		selectCamera(0);
		initProjectionTable();
		// A failed image load is ignored; if only the second load fails, shadowImage is set and
		// logoImage is not.
		try {
			shadowImage = Image.createImage("/cam_2flipped.png");
			logoImage = Image.createImage("/cam_4flipped.png");
		} catch (Exception localException) {
		}
		TableGeometry.init();
		// The button labels are set here, before the buttons are added and laid out.
		showNextScreen();
		quitButton.label = new TextLabel(settingsStore, "CHEAT: FORCE WIN");
		helpScreen.add(hintButton);
		helpScreen.add(okButton);
		helpScreen.add(resumeButton);
		helpScreen.add(cancelButton);
		helpScreen.add(quitButton);
		helpScreen.add(nextButton);
		helpScreen.add(backButton);
		helpScreen.owner = this;
		helpScreen.rect.w = (short) shotType;
		helpScreen.rect.x = 0;
		helpScreen.rect.y = (short) ((replayIndex - helpScreen.rect.h) / 2);
		// This recomputes the height from the enabled items and replaces the y that was set just
		// above.
		layoutPanel(helpScreen);
		helpScreen.init();

		gameScreen.add(playButton);
		gameScreen.add(helpButton);
		gameScreen.add(soundButton);
		gameScreen.owner = this;
		layoutPanel(gameScreen);
		gameScreen.init();

		setMenuLabels();

		optionScreen.add(tipButton);
		optionScreen.add(scoreButton);
		optionScreen.add(rulesButton);
		optionScreen.add(exitButton);
		optionScreen.owner = this;

		optionScreen.rect.w = (short) shotType;
		optionScreen.rect.x = 0;
		// One bar-image height for each of the four buttons; this panel is not passed through
		// layoutPanel here.
		optionScreen.rect.h = (short) (4 * MenuSystem.barImage.getHeight(0));
		optionScreen.rect.y = (short) ((replayIndex - optionScreen.rect.h) / 2);

		optionScreen.init();

		// This is the height left after the bottom bar and two recordStore widths at the top. The
		// touch frame starts at that top offset and ends at buttonRegionHeight.
		buttonRegionHeight = replayIndex - MenuSystem.barImage.getHeight(0)
				- (recordStore.getWidth() << 1);
		touchHandler = new Frame();
		touchHandler.type = 3;
		touchHandler.rect.y = (short) (recordStore.getWidth() << 1);
		touchHandler.rect.h = (short) (buttonRegionHeight - touchHandler.rect.y);
		// The frame is centred horizontally: at width 240, x is 15 and w is 210, which leaves 15
		// on the right.
		touchHandler.rect.x = (short) (shotType / 16);
		touchHandler.rect.w = (short) (shotType * 7 / 8);

		index = PoolGame.scaleY(8);

		// frameCount adds the table layout height only when a layout exists, plus the saveStore
		// width and twice index as margins.
		if (TableInfo.tableLayout != null) {
			frameCount = TableInfo.tableLayout.getHeight(0)
					+ saveStore.getWidth() + (index << 1);
		} else {
			frameCount = saveStore.getWidth() + (index << 1);
		}
		dialog = new Frame();
		dialog.type = 3;
		dialog.rect.w = (short) PoolGame.scaleX(160);
		hudFrameB = new Frame();
		hudFrameB.type = 1;
		hudFrameB.rect.w = dialog.rect.w;

		// The chained assignments give both frames the same y and height as touchHandler.
		hudFrameB.rect.y = (dialog.rect.y = touchHandler.rect.y);
		hudFrameB.rect.h = (dialog.rect.h = touchHandler.rect.h);

		// This is set last, after every sprite, panel and frame has been prepared.
		ready = true;
	}

	public static void showNextScreen() {
		TextFont font = settingsStore;
		hintButton.label = new TextLabel(
				MenuCanvas.titleFont, "" + Strings.get(176) + "");
		okButton.label = new TextLabel(font, "" + Strings.get(177) + "");
		cancelButton.label = new TextLabel(
				font, "" + Strings.get(179) + "");
		resumeButton.label = new TextLabel(
				font, "" + Strings.get(181) + "");
		nextButton.label = new TextLabel(font, "" + Strings.get(11) + "");
		backButton.label = new TextLabel(font, "" + Strings.get(180) + "");
		helpScreen.update();

		playButton.label = new TextLabel(
				MenuCanvas.titleFont, "" + Strings.get(11) + "");
		// These two buttons reuse the label objects of MenuSystem's sound controls instead of
		// building new ones.
		helpButton.label = MenuSystem.soundToggleButton.label;
		soundButton.label = MenuSystem.volumeSlider.label;
		gameScreen.update();
	}

	public static void setMenuLabels() {
		tipButton.label = new TextLabel(
				MenuCanvas.titleFont, "" + Strings.get(182) + "");
		scoreButton.label = new TextLabel(settingsStore, "" + Strings.get(183) + "");
		rulesButton.label = new TextLabel(settingsStore, "" + Strings.get(184) + "");
		exitButton.label = new TextLabel(settingsStore, "" + Strings.get(185) + "");
		optionScreen.update();
	}

	// Stacks the visible items and centres the panel vertically
	private static void layoutPanel(MenuPanel panel) {
		// Each enabled item counts twice its height. Three items 20 high give 120; with
		// replayIndex 320 and a bar 30 high, y becomes (320 - 60 - 120) / 2 = 70.
		panel.rect.h = 0;
		for (int i = 0; i < panel.items.size(); i++) {
			MenuItem item = (MenuItem) panel.items.elementAt(i);
			if (!item.disabled) {
				panel.rect.h += item.rect.h << 1;
			}
		}
		panel.rect.y = (short) ((replayIndex
				- (MenuSystem.barImage.getHeight(0) << 1) - panel.rect.h) / 2);
	}

	/**
	 * Takes a shaded copy of the back-buffer area under the panel, extended by half the
	 * settings-font width. onEnter tests bgImage for null to decide whether to recapture.
	 */
	private static void loadBackground(Panel screen) {
		bgImage = Rasterizer.shade(
				((RenderTarget) MenuSystem.instance).getBackBuffer(),
				screen.rect.x, screen.rect.y, screen.rect.w,
				screen.rect.h + settingsStore.getWidth() / 2);
	}

	public final void showScreen(Panel screen, boolean animate) {
		// Layout runs before the capture, so the shaded area matches the new rectangle.
		layoutPanel(menuScreen = (MenuPanel) screen);
		menuScreen.init();
		loadBackground(screen);
	}

	private void updateMenu() {
		updateSoftKeys(-1);
		Sound.stopAll();

		// When matchType is 1, no panel is shown, but turnEnded is still set below.
		if (BallSet.matchType != 1) {
			if (isStateActive()) {
				TextLabel label = (TextLabel) okButton.label;
				// The ok button's text alternates with levelsUnlocked, which that button toggles
				// in onButtonPressed.
				if (MenuSystem.levelsUnlocked) {
					label.setText("" + Strings.get(178) + "");
				} else {
					label.setText("" + Strings.get(177) + "");
				}
				okButton.disabled = false;
			} else {
				okButton.disabled = true;
			}
			quitButton.disabled = !RenderTarget.cheatsEnabled;
			// Cancel is offered only outside gameMode 3, within the first two turns and when not
			// in replay mode.
			cancelButton.disabled = (MenuSystem.gameMode == 3)
					|| (BallSet.turnCount > 2) || (BallSet.replayMode);

			resumeButton.disabled = ((BallSet.matchType != 3) || (!BallSet.hasReplay) || (PoolGame.engine.state == 5));
			// The disabled flags above must be set first, because layoutPanel counts only enabled
			// items.
			layoutPanel(helpScreen);
			showScreen(helpScreen, true);
		}
		turnEnded = true;
	}

	private void showPauseMenu() {
		turnEnded = true;
		updateSoftKeys(-1);
		// In matchType 3, rules and exit are hidden; the layout inside showScreen then replaces
		// the four-bar height set in the constructor.
		rulesButton.disabled = (BallSet.matchType == 3);
		exitButton.disabled = (BallSet.matchType == 3);
		optionScreen.init();
		showScreen(optionScreen, true);
	}

	public final void onButtonPressed(Panel owner, MenuItem button) {
		// The checks are separate if statements, not else-if, and each compares the button against
		// a fixed instance.
		if (owner == helpScreen) {
			// Back, cancel and next leave turnEnded unchanged, so the menu stays active and the
			// soft keys are not restored.
			if (button == backButton) {
				GameApp.goBackMenu();
				GameApp.unlockAll();
				((MenuCanvas) MenuSystem.instance).showConfirm(
						"" + Strings.get(88) + "", 33, 34, true);
			}
			if (button == cancelButton) {
				GameApp.unlockAll();
				((MenuCanvas) MenuSystem.instance).showConfirm(
						"" + Strings.get(90) + "", 23, 24, true);
			}
			if (button == nextButton) {
				showScreen(gameScreen, false);
			}
			if (button == okButton) {
				// Turning the flag on also sets the CPU names and resets the AI delay to zero.
				MenuSystem.levelsUnlocked = !MenuSystem.levelsUnlocked;
				if (MenuSystem.levelsUnlocked) {
					setCpuNames();
					PoolGame.engine.aiDelay = 0;
				}
				PoolGame.turnEnded = false;
			}
			if (button == resumeButton) {
				String str = ReplayStore.getFileName();
				loadHistory(str, 0, 0);
				// lastResult is saved before setLevel and loadState run and is put back
				// afterwards, so it keeps the value it had before the press. The first history
				// entry becomes the saved state.
				int previousResult = PoolGame.lastResult;
				GameApp.setLevel(ReplayStore.getLevel());
				PoolGame.savedState = (byte[]) PoolGame.history.elementAt(0);
				PoolGame.engine.loadState(PoolGame.savedState);
				PoolGame.lastResult = previousResult;
				BallSet.exitReason = 0;
				PoolGame.engine.setState(11);
				PoolGame.turnEnded = false;
			}
			if (button == quitButton) {
				// The win and the score update apply only when currentPlayer is 0; the game is
				// finished with exitReason 2 either way.
				if (BallSet.currentPlayer == 0) {
					PoolGame.recordWin(BallSet.humanPlayer);
				}
				if (BallSet.currentPlayer == 0) {
					PoolGame.updateScore(0, 5, BallSet.humanPlayer);
				}
				BallSet.exitReason = 2;
				PoolGame.finishGame(0);
				PoolGame.turnEnded = false;
			}
		}
		if (owner == gameScreen && button == helpButton) {
			MenuSystem.instance.openMenu(MenuSystem.menuLayout,
					MenuSystem.soundToggleButton);
		}
		if (owner == optionScreen) {
			if (button == scoreButton) {
				PoolGame.showScores();
				PoolGame.turnEnded = false;
			}
			if (button == rulesButton) {
				PoolGame.showRules();
				PoolGame.turnEnded = false;
			}
			if (button == exitButton) {
				MenuSystem.retryPending = true;
				GameApp.goTo(MenuSystem.slotMenu);
				PoolGame.turnEnded = false;
			}
		}
		// Only handlers that cleared turnEnded reach this point, and they restore the soft keys
		// for the engine's current state.
		if (!PoolGame.turnEnded)
			updateSoftKeys(PoolGame.engine.state);
	}

	private static void navigateAfterGame() {
		// Nothing happens unless GameApp.state is 2.
		if (GameApp.state != 2)
			return;
		// Career mode rebuilds the menu stack from scratch: careerMenu first, then either the slot
		// or replay menu on top, and shows the root.
		if (MenuSystem.gameMode == 3) {
			BallSet.careerFinished = true;
			GameApp.setMode(1);
			((MenuCanvas) MenuSystem.instance).clearStack(false);
			((MenuCanvas) MenuSystem.instance).push(
					MenuSystem.careerMenu, false);
			if (MenuSystem.startingNewGame) {
				((MenuCanvas) MenuSystem.instance).push(
						MenuSystem.slotMenu, false);
			} else {
				((MenuCanvas) MenuSystem.instance).push(
						MenuSystem.replayMenu, false);
			}
			MenuSystem.instance.show(MenuCanvas.rootMenu);
			return;
		}
		if ((MenuSystem.gameMode == 0) && (BallSet.winner == 0)) {
			int tableIndex = TableInfo.indexOf(BallSet.tableId);

			// The cup advances to the next table unless the current one is last; with four entries
			// and index 3, i stays -1 and no update is made.
			int i = -1;
			if (tableIndex < TableInfo.tableCounts.length - 1)
				i = tableIndex + 1;
			if (i != -1) {
				MenuSystem.updateCupProgress(0, i);
			}
		}
		// A pending result screen takes priority over the per-mode navigation below.
		if (PoolGame.showingResult) {
			GameApp.goTo(MenuSystem.raceSetupScreen);
			return;
		}
		if (MenuSystem.gameMode == 0) {
			GameApp.storeProgress(MenuSystem.storeSlot);
			// Match types other than 0, 2 and 3 fall through to unlockAll.
			switch (BallSet.matchType) {
			case 0:
				if (BallSet.stage == 0) {
					GameApp.goTo(MenuSystem.mainMenu);
				} else {
					GameApp.goTo(MenuSystem.careerScreen);
				}
				return;
			case 2:
			case 3:
				GameApp.goTo(MenuSystem.saveMenu);
				return;
			}
			GameApp.unlockAll();
			return;
		}
		if (MenuSystem.gameMode == 4) {
			GameApp.storeProgress(MenuSystem.storeSlot);
			GameApp.goTo(MenuSystem.saveMenu);
			return;
		}
		GameApp.unlockAll();
	}

	public final void releaseResources() {
		// This runs outside the try block, so the touch frame is cleared even if a close fails.
		touchHandler.clear();
		try {
			bgImage = null;
			// The indices go back to -1 and the cached buffers are dropped, matching the state
			// that onEnter sets up.
			currentIndex = -1;
			loadedImageSet = -1;
			tableBuffer = null;
			railBuffer = null;
			overlayBuffer = null;

			releaseImages();
			// An exception from any close skips the closes after it; the exception is printed and
			// not rethrown.
			fontSmall.close();
			fontMedium.close();
			fontLarge.close();
			TableInfo.tableSet.close();
			fontTiny.close();
		} catch (Exception localException) {
			localException.printStackTrace();
		}
	}

}
