/*
 * Game screen panel for a hunting shooter. It loads each level's background layers, collision map
 * and camera preset. It projects 3D points to screen pixels with 16.16 fixed-point math, and it
 * builds the pause and options menus and handles their selections. loadCameraPreset fills the
 * static matrices hitGrid and missGrid and sets activeLevel; computeLayerOffset and
 * computeCameraView later read these. handleState switches HUD text by game state and always ends
 * in setState. Resources are freed in releaseResources and rebuilt in reloadResources; both work
 * on the same static layer array and the per-type sprite cache.
 */
package com.dorbeno.j2me.game;
import com.dorbeno.j2me.lib.gfx.AppCanvas;
import com.dorbeno.j2me.lib.gfx.Camera;
import com.dorbeno.j2me.lib.gfx.RenderFlags;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.SmallFont;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.gui.control.MenuListener;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.MainFont;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.gui.layout.TextPanel;
import com.dorbeno.j2me.lib.snd.SoundManager;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.Vectors;
import com.dorbeno.j2me.lib.util.DataBlock;
import com.dorbeno.j2me.lib.util.TextTable;

import java.io.DataInputStream;

public class GameScreen extends Panel implements MenuListener {

	// ── 子系统引用 ────────────────────────────────────────────
	/** 玩家准星 (Aimer) */
	public static Aimer aimer;
	
	// ── 游戏实体 ──────────────────────────────────────────────
	/** 当前场上的动物 actors[] */
	Actor[] actors = null;

	/**
	 * Fifteen slots of animal type ids.
	 */
	public int[] animalTypes = new int[15];

	// ── 碰撞地图 ─────────────────────────────────────────────
	private DataBlock collisionMap = null;
	/**
	 * Holds 1 until loadLevelData replaces it with the first byte of the map file.
	 */
	private int cellSize = 1;

	/**
	 * Vertical limit below the screen. Every projection uses its excess over screenHeight as the
	 * span for the tilt-based vertical shift.
	 */
	public static int bottomMargin = AppCanvas.screenHeight + toScreenY(80);

	// ── 字符串资源 ────────────────────────────────────────────
	public static final String[] helpLines;

	public static final String[] ammoLabels;

	static String label;
	static String midWolfKey;
	private static String emptyStringA;
	private static String bottomLine;

	public static final String[] actorNames;

	public static final int[] coefficients;

	// 每个关卡 3 行（远/中/近）
	private static final int[][][] animFrames;

	/**
	 * Per level and per depth row (far, mid, near), the x anchors in a 640-wide space. loadLevel
	 * divides them by 640 to place hit points.
	 */
	private static final int[][][] anchorTable;

	/** 各层的坐标点 [layer][index][4] */
	public static int[][][] hitPoints;
	/** 当前关卡的中景精灵集 */
	private static SpriteSheet backgroundImage;
	public static SpriteSheet overlaySprites;
	public static int displayValue, displayX, displayY, displayMode;
	public static int[] hudValues;
	public static SpriteSheet backdrop, backdrop2;
	/** UI 字体 */
	public static SmallFont activeMenu, bodyText;
	/** 动物精灵缓存 [typeIndex][variantIndex] — 10 种动物 × 3 种状态 */
	private SpriteSheet[][] buttonImages = new SpriteSheet[10][3];
	/** 背景图层 */
	private static RenderFlags[] backgroundLayers;
	/** 准星精灵 */
	public static RenderFlags crosshairSprite;
	/** 瞄准器精灵 */
	public static RenderFlags aimSprite;
	public static RenderFlags animalIcon;
	/** HUD 文本布局 */
	public static TextPanel hudLayout;
	// ── 菜单 ──────────────────────────────────────────────────
	/** 当前显示的菜单 */
	public static MenuList backRegion;

	public static MenuList levelRunner;
	public static MenuItem buttonNewGame, buttonResume, buttonOptions, buttonCheat, buttonSound, buttonQuit, buttonForceWin;

	public static MenuList hudContainer;
	public static MenuItem buttonBack, buttonBackMenu, buttonOpenA, buttonOpenB;

	public static int gameMode, cellCount;

	public static int score;
	/** 结算信息类型 */
	public static int bonusPoints2;

	static int displayWidth;
	/** 屏幕尺寸 */
	public static int screenWidth, screenHeight;

	public int difficulty = -1;
	public static int currentTimestamp;
	public static int lastCount, lastIndex;
	/**
	 * hitGrid receives the lookAt view matrix and missGrid the perspective matrix; Camera.combine
	 * then merges them for projection.
	 */
	private static int[][] hitGrid, missGrid;
	public static final int cameraHeight;
	private static int activeLevel;
	private static int[] eyePosition, panelY, originPosition, panelHeight2;

	private int lastDifficulty = 0;
	/** 投影结果缓冲 */
	static int[] bulletHoles;

	boolean isFirstFrame = true;
	public int bonusPoints = 0, frameCount = 0;
	public static int bestScore, bestTime, bestKills;
	/**
	 * A 16.16 fraction that loadCameraPreset maps to the camera's x position, centred on zero.
	 */
	private static int cameraOffY;
	private static int cameraScale;
	public static short[] ammo;

	// ── 进入关卡 ────────────────────────────────────────────
	public final void enterLevel(int t) {
		// Per-level aimer setup always runs; the campaign setup only runs when playMode is 0.
		aimer.initLevel(t);
		if (GameManager.playMode == 0) aimer.initCampaign(t);
		crosshairSprite = backdrop.getImage(Aimer.weaponSpriteNames[GameApp.weaponIndex]);
		aimSprite = backdrop.getImage(Aimer.crosshairNames[GameApp.weaponIndex]);
		// Falls back to the rifle crosshair when the current weapon has no crosshair image of its
		// own.
		if (aimSprite == null) aimSprite = backdrop.getImage("crosshair-rifle");
		// Clears all aim offsets and the boost flag so no aiming motion carries over from the
		// previous level.
		aimAngle = aimStepB = aimStepC = aimStepD = aimStepE = 0;
		boosting = false;
	}

	// ── 瞄准状态 ─────────────────────────────────────────────
	private int aimAngle = 0, aimStepB = 0, aimStepC = 0, aimStepD = 0, aimStepE = 0;
	private boolean boosting = false;

	/**
	 * 加载摄像机数据 (.bin)，并按 1.32 倍缩放各摄像机视角。
	 */
	public final void scaleCameraData() {
		// Loads the camera table, then widens every field of view by 1.32 with a 16.16 product, so
		// later projections see wider views.
		int cameraCount = Camera.loadCameras("/cameras.bin", 0, 65536);
		int scale = FixedMath.parse("1.32");

		for (int i = 0; i < cameraCount; ++i) {
			Camera.fieldOfView[i] = ((Camera.fieldOfView[i] ^ scale) & 0x8000000) != 0 ? -(int) ((long) (-Camera.fieldOfView[i]) * (long) scale >> 16) : (int) ((long) Camera.fieldOfView[i] * (long) scale >> 16);
		}

	}

	/**
	 * 选择摄像机并计算其视图与投影矩阵。
	 */
	public final void loadCameraPreset(int level) {
		activeLevel = level;
		// 1310720 is 20.0 in 16.16, so the camera x spans twice that, from -20.0 to +20.0.
		int halfWidth = 1310720;

		originPosition[0] = Camera.frames[level][3][0];
		originPosition[1] = Camera.frames[level][3][1];
		originPosition[2] = Camera.frames[level][3][2];

		// x = cameraOffY * 40.0 - 20.0. For example, cameraOffY 32768 (0.5) gives
		// 32768*2621440>>16 = 1310720, minus 1310720 = 0, which centres the camera.
		originPosition[0] = (((cameraOffY ^ (halfWidth << 1)) & 0x8000000) != 0 ? -(int) ((long) (-cameraOffY) * (long) ((halfWidth << 1)) >> 16) : (int) ((long) cameraOffY * (long) ((halfWidth << 1)) >> 16)) - halfWidth;

		// The look-at target copies the eye position but has a fixed height of 5242880 (80.0), so
		// only the eye's x and z carry over.
		panelHeight2[0] = originPosition[0];
		panelHeight2[1] = originPosition[1];
		panelHeight2[2] = originPosition[2];
		panelHeight2[0] = originPosition[0];
		panelHeight2[1] = 5242880;

		// Order matters: the view and projection matrices must both exist before combine, and
		// combine runs before the viewport is set.
		Camera.lookAt(hitGrid, originPosition, panelHeight2, Camera.frames[level][1]);
		Camera.perspective(missGrid, Camera.nearPlanes[level], Camera.farPlanes[level], Camera.fieldOfView[level], cameraHeight);
		Camera.combine(hitGrid, missGrid, Camera.frames[level][3]);
		Vectors.copy(eyePosition, Camera.frames[level][2]);
		Camera.setViewport(0, 0, screenWidth, screenHeight);
		Vectors.copy(panelY, Camera.frames[level][0]);
	}

	public static final int levelIndexFor(int t) {
		// Always 0, so every level uses the entries at index 0 of helpLines and ammoLabels.
		return 0;
	}

	// ── 关卡加载 ──────────────────────────────────────────────

	/**
	 * 加载关卡。
	 * @param t 关卡编号
	 */
	public final void loadLevel(int t) {
		// Records the level index held before this load; in playMode 0 it is then replaced with t.
		lastDifficulty = GameApp.levelIndex;
		try {
			if (GameManager.playMode == 0) {
				GameApp.levelIndex = t;
			}
			difficulty = levelIndexFor(t);
			backgroundImage = new SpriteSheet(helpLines[difficulty] + ".is", true);
			loadBackgroundLayers();
			// Drops the old mid-layer images and collects garbage before loading the new ones, so
			// the two sets are never in memory together.
			backgroundLayers[3] = null;
			backgroundLayers[4] = null;
			backgroundLayers[5] = null;
			Application.collectGarbage();
			backgroundLayers[3] = backgroundImage.getImage("mid-far");
			backgroundLayers[4] = backgroundImage.getImage("mid-mid");
			backgroundLayers[5] = backgroundImage.getImage("mid-near");
			for (int i = 0; i < 3; i++) {
				lastDifficulty = GameApp.levelIndex;
				// A row gets hit points only when its anchor list is non-empty and score is not 1;
				// otherwise the row is set to null.
				if (animFrames[lastDifficulty][i].length > 0 && score != 1) {
					int loop = coefficients[i];
					// loop is the row's depth and loop2 the layer width visible at that depth.
					int loop2 = this.computeLayerOffset(loop);
					int[] h = animFrames[lastDifficulty][i];
					int[] i2 = anchorTable[lastDifficulty][i];
					hitPoints[i] = new int[h.length][4];
					for (int l = 0; l < h.length; ++l) {
						int[] pt = hitPoints[i][l];
						// Converts the anchor to a 16.16 fraction of 640: an anchor of 320 gives
						// 32768 (0.5).
						int sub = (int) (((long) (i2[l] < 0 ? -(-i2[l] << 16) : i2[l] << 16) << 16) / 41943040L);
						// x = fraction * width - width/2, so anchor 320 lands at 0, the centre; y
						// is the row depth, z is 0, and the fourth slot stays 0.
						pt[0] = (((sub ^ loop2) & 0x8000000) != 0 ? -(int) ((long) -sub * loop2 >> 16)
								: (int) ((long) sub * loop2 >> 16)) - (loop2 >> 1);
						pt[1] = loop;
						pt[2] = 0;
					}
				} else {
					hitPoints[i] = (int[][]) null;
				}
			}
			loadLevelData(helpLines[difficulty] + "_00.bin");
			int tilt;
			// Vertical offset: a FixedMath.lerp of (1 - tilt factor), 0 and the bottom excess in
			// 16.16, shifted back to whole pixels. The ternaries shift magnitudes so negative
			// values round toward zero.
			int offset = FixedMath.lerp(tilt = 65536 - this.getTiltFactor(), 0, bottomMargin - screenHeight < 0 ? -(-(bottomMargin - screenHeight) << 16) : bottomMargin - screenHeight << 16)
					< 0 ? -(-FixedMath.lerp(tilt, 0, bottomMargin - screenHeight < 0 ? -(-(bottomMargin - screenHeight) << 16) : bottomMargin - screenHeight << 16) >> 16)
					: FixedMath.lerp(tilt, 0, bottomMargin - screenHeight < 0 ? -(-(bottomMargin - screenHeight) << 16) : bottomMargin - screenHeight << 16) >> 16;
			// Places the ground layer (slot 2) with its top at screenHeight minus its height plus
			// the tilt offset. Any exception above is swallowed, so a failed load leaves a partly
			// updated level.
			this.computeSegmentLengths(screenHeight - backgroundLayers[2].getHeight(0) + offset, backgroundLayers[2].getHeight(0));
		} catch (Exception e) {
		}

	}

	/**
	 * 加载背景图层图片。
	 */
	public final void loadBackgroundLayers() {

		// Frees the four plain layer slots before loading, which keeps peak memory down. Only slot
		// 1 depends on difficulty; the other three images are the same for every level.
		backgroundLayers[1] = null;
		backgroundLayers[2] = null;
		backgroundLayers[0] = null;
		backgroundLayers[6] = null;
		Application.collectGarbage();

		backgroundLayers[1] = RenderFlags.load(ammoLabels[difficulty] + "-background.png");
		backgroundLayers[2] = RenderFlags.load("/mountain-ground.png");
		backgroundLayers[0] = RenderFlags.load("/forest-horizon.png");
		backgroundLayers[6] = RenderFlags.load("/plains-foreground.png");

	}

	/**
	 * 加载碰撞地图数据 (.bin)。
	 * @param mapData 资源路径
	 */
	private void loadLevelData(String mapData) {
		DataInputStream is = null;
		try {
			is = new DataInputStream(getClass().getResourceAsStream(mapData));
			// The map file starts with one byte of cell size, followed by the DataBlock contents.
			// On failure the previous values stay and the stream is still closed.
			cellSize = is.readByte();
			collisionMap = new DataBlock(0);
			collisionMap.read(is);
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 根据当前摄像机视角计算给定深度处的图层宽度。
	 */
	public static final int computeLayerOffset(int t) {
		// A 16.16 ratio of sin(half FOV) to sin(half FOV plus a fixed angle offset), taken for the
		// camera that loadCameraPreset last selected.
		int tan = (int) (((long) FixedMath.sin(Camera.fieldOfView[activeLevel] >> 1) << 16)
				/ FixedMath.sin((Camera.fieldOfView[activeLevel] >> 1) + 4194304));
		// Width = 2 * ratio * depth + 2621440 (40.0), so the span grows linearly with depth t.
		return ((((tan ^ t) & 0x8000000) != 0 ? -(int) ((long) -tan * t >> 16) : (int) ((long) tan * t >> 16)) << 1) + 2621440;
	}

	/**
	 * 将三维坐标投影为屏幕坐标。
	 * @param var0 输出的屏幕坐标
	 * @param var1 输入的三维坐标
	 */
	public static final void computeCameraView(int[] var0, int[] var1) {
		Camera.project(bulletHoles, var1);
		// Converts the projected 16.16 x to whole pixels, rounding toward zero for negatives.
		var0[0] = (bulletHoles[0] < 0) ? - (-bulletHoles[0] >> 16) : bulletHoles[0] >> 16;

		// Adds a vertical shift to y: a 16.16 product of (1 - tilt factor) and the bottom excess,
		// matching the offset loadLevel uses for the ground layer.
		int var2 =  bulletHoles[1] + (((65536 - getTiltFactor() ^ (bottomMargin - screenHeight< 0?
				-(-(bottomMargin - screenHeight) << 16):(bottomMargin - screenHeight) << 16)) & 0x8000000) != 0
			? -(int)((long)(-65536 - getTiltFactor()) * (long)(bottomMargin - screenHeight< 0?
		-(-(bottomMargin - screenHeight) << 16):(bottomMargin - screenHeight) << 16) >> 16)
			: (int)((long)(65536 - getTiltFactor()) * (long)(bottomMargin - screenHeight< 0?
		-(-(bottomMargin - screenHeight) << 16):(bottomMargin - screenHeight) << 16) >> 16));

		var0[1] = var2 < 0 ? -(-var2 >> 16) : var2 >> 16;

		var0[2] = (bulletHoles[2] < 0) ? - (-bulletHoles[2] >> 16) : bulletHoles[2] >> 16;
	}

	/**
	 * 返回 cameraScale 的 4/3 倍（定点数）。
	 */
	public static final int getTiltFactor() {
		// 87381 (0x15555) is about 4/3 in 16.16. For example, cameraScale 49152 (0.75) gives
		// 49152*87381>>16 = 65535, about 1.0.
		if (((cameraScale ^ 0x15555) & 0x8000000) != 0) {
			return -(int) (-cameraScale * 87381L >> 16);
		}
		return (int) (cameraScale * 87381L >> 16);
	}

	// ── 菜单 ──────────────────────────────────────────────────

	/**
	 * 按当前语言重建菜单项文本。
	 */
	public final void updateMenuLabels() {
		SmallFont font = MainFont.normalFont;
		// Nulls the old label images and compacts memory before building new ones, so both sets of
		// text images are never live at once.
		buttonNewGame.label = null;
		buttonResume.label = null;
		buttonOptions.label = null;
		buttonCheat.label = null;
		buttonSound.label = null;
		buttonQuit.label = null;
		buttonBack.label = null;
		buttonBackMenu.label = null;
		Application.compactMemory();
		buttonNewGame.label = new TextImage(MainFont.titleFont, "" + TextTable.get(97));
		buttonResume.label = new TextImage(font, "" + TextTable.get(100));
		buttonOptions.label = new TextImage(font, "" + TextTable.get(28));
		buttonCheat.label = new TextImage(font, "" + TextTable.get(99));
		buttonSound.label = new TextImage(font, "" + TextTable.get(101));
		buttonQuit.label = new TextImage(font, "" + TextTable.get(14));
		// Each menu is refreshed only after all of its labels are set.
		levelRunner.refresh();
		buttonBack.label = new TextImage(MainFont.titleFont, "" + TextTable.get(28));
		buttonBackMenu.label = new TextImage(MainFont.accentFont, "" + TextTable.get(100));
		// These two items reuse the label images of the settings items from GameManager.
		buttonOpenA.label = GameManager.firstSettingItem.label;
		buttonOpenB.label = GameManager.secondSettingItem.label;
		hudContainer.refresh();
	}

	/**
	 * 组装暂停菜单与设置菜单。
	 */
	private void buildMenus() {
		updateMenuLabels();
		// Fixed English text, not taken from TextTable, so it is not translated.
		buttonForceWin.label = new TextImage(MainFont.accentFont, "CHEAT: FORCE WIN");
		levelRunner.add(buttonNewGame);
		levelRunner.add(buttonResume);
		levelRunner.add(buttonForceWin);
		levelRunner.add(buttonOptions);
		levelRunner.add(buttonCheat);
		levelRunner.bounds.width = (short) screenWidth;
		levelRunner.bounds.x = 0;
		// Uses whatever height the list has before centerMenu recomputes it on the following line.
		levelRunner.bounds.y = (short) ((screenHeight - levelRunner.bounds.height) / 2);
		levelRunner.listener = this;
		centerMenu(levelRunner);
		levelRunner.layout();
		hudContainer.add(buttonBack);
		hudContainer.add(buttonBackMenu);
		hudContainer.add(buttonOpenA);
		hudContainer.add(buttonOpenB);
		hudContainer.listener = this;
		centerMenu(hudContainer);
		hudContainer.layout();
	}

	/**
	 * 按可见菜单项数量计算菜单高度并使其垂直居中。
	 */
	public static final void centerMenu(MenuList menu) {
		menu.bounds.height = 0;
		for (int i = 0; i < menu.items.size(); i++) {
			MenuItem item;
			if (!(item = (MenuItem) menu.items.elementAt(i)).hidden) {
				// 14 pixels per visible item: 5 visible items give height 70 and y = (screenHeight
				// - 70) / 2.
				menu.bounds.height += 14;
			}
		}
		menu.bounds.y = (short) ((screenHeight - menu.bounds.height) / 2);
	}

	public final void showMenu(Panel panel, boolean z) {
		backRegion = (MenuList) panel;
		centerMenu(backRegion);
		// Every menu shown starts with its first item selected.
		backRegion.selectedIndex = 0;
		backRegion.layout();
	}

	/**
	 * 打开暂停菜单。
	 */
	public final void openPauseMenu() {
		// Leaves the game state as -1 while paused; onItemSelected restores the aimer's state once
		// the game is no longer paused.
		setState(-1);
		SoundManager.setMode(1);
		// The force-win item is visible only in debug mode.
		buttonForceWin.hidden = !AppCanvas.debugMode;
		// In playMode 1 the sound item is shown and the quit item keeps its current flag; in any
		// other mode both are hidden.
		if (GameManager.playMode == 1) {
			buttonSound.hidden = false;
		} else {
			buttonSound.hidden = true;
			buttonQuit.hidden = true;
		}
		centerMenu(levelRunner);
		showMenu(levelRunner, true);
		gameMode = 1;
	}

	public final void onItemSelected(Panel panel, MenuItem item) {
		if (panel == levelRunner) {
			if (item == buttonResume) {
				gameMode = 0;
				// Resuming stores the wall clock as an int and the current game timestamp as the
				// new reference pair. The cheat and back-menu items do the same.
				lastIndex = (int) System.currentTimeMillis();
				lastCount = currentTimestamp;
			}
			if (item == buttonCheat) {
				gameMode = 0;
				lastIndex = (int) System.currentTimeMillis();
				lastCount = currentTimestamp;
				// The cheat item also resumes, clears the first-frame flag and shows text 79.
				isFirstFrame = false;
				showMessage("" + TextTable.get(79), true);
			}
			if (item == buttonOptions) {
				showMenu(hudContainer, false);
			}
		}
		if (panel == hudContainer) {
			if (item == buttonOpenA) {
				// Forwards to the main settings handler, as if the matching settings item had been
				// picked there.
				GameManager.menuHandler.onItemSelected(GameManager.settingsMenu, GameManager.firstSettingItem);
			}
			if (item == buttonOpenB) {
				GameManager.menuHandler.onItemSelected(GameManager.settingsMenu, GameManager.secondSettingItem);
			}
			if (item == buttonBackMenu) {
				gameMode = 0;
				lastIndex = (int) System.currentTimeMillis();
				lastCount = currentTimestamp;
			}
		}
		if (!isPaused()) {
			// Once unpaused, restores the aimer's state and clears pending keys.
			setState(aimer.state);
			AppCanvas.clearKeys();
		}
	}

	// ── 资源管理 ─────────────────────────────────────────────

	/**
	 * 重新加载被释放的图片资源。
	 */
	public final void reloadResources() {
		// A negative difficulty is raised to 0 so loadBackgroundLayers can index ammoLabels.
		if (difficulty < 0) {
			difficulty = 0;
		}
		backdrop.load();
		loadBackgroundLayers();
		if (backgroundImage != null) {
			backgroundImage.load();
		}
		backdrop2.load();
		overlaySprites.load();
		// For each actor, reloads the sprites for its type and picks the variant that matches its
		// current state.
		for (int i = 0; i < aimer.actorCount; i++) {
			int type = aimer.actorTypes[i];
			loadActorSprites(type);
			int variant = getVariantIndex(aimer.actorStates[i]);
			actors[i].setSprites(buttonImages[type][variant]);
		}
	}

	/**
	 * 释放图片资源以节省内存。
	 */
	public final void releaseResources() {
		try {
			backdrop.unload();
			backgroundLayers[0] = null;
			backgroundLayers[1] = null;
			backgroundLayers[2] = null;
			backgroundLayers[6] = null;
			if (backgroundImage != null) {
				backgroundImage.unload();
			}
			backdrop2.unload();
			// Unloads and nulls all 10x3 cached sprite sheets so that loadActorSprites can load
			// them again.
			for (int i = 0; i < 10; i++) {
				for (int j = 0; j < 3; j++) {
					if (buttonImages[i][j] != null) {
						buttonImages[i][j].unload();
						buttonImages[i][j] = null;
					}
				}
			}
			for (int i = 0; i < aimer.actorCount; i++) {
				if (actors[i] != null) {
					actors[i].release();
				}
			}
			// Hit points are dropped too; they are only rebuilt by loadLevel, not by
			// reloadResources.
			for (int i = 0; i < 3; i++) {
				hitPoints[i] = (int[][]) null;
			}
			Application.collectGarbage();
		} catch (Exception e) {
			// Any failure part way through is only printed; resources released before it stay
			// released.
			e.printStackTrace();
		}
	}

	public final void restoreSound() {
		// Sound mode 0, as opposed to the mode 1 that openPauseMenu sets.
		SoundManager.setMode(0);
	}

	public final boolean isReady() {
		// Ready exactly when the panel is not busy.
		if (!isBusy()) {
			return true;
		}
		return false;
	}

	// ── 游戏状态机 ────────────────────────────────────────

	/**
	 * 切换到指定状态并准备相应的界面。
	 */
	public final void handleState(int state) {
		int current = state;
		// Pending keys are cleared on every state change except state 2, and only while this
		// screen is the current one.
		if (MainFont.currentScreen == this && current != 2) {
			AppCanvas.clearKeys();
		}

		switch (current) {
			case 1:
				showResults();
				break;
			case 2:
				hudLayout.clear();
				hudLayout.layout();
				resetLayout();
				break;
			case 3:
				hudLayout.clear();
				if (GameManager.playMode == 0) {
					// In playMode 0, state 3 zeroes the first ammo slot and shows the records
					// instead of result text.
					ammo[0] = 0;
					showRecords();
					break;
				}
				if (GameManager.playMode == 1) {
					// bonusPoints2 picks the result text: value 0 uses title 176 with body 177,
					// values 2, 1, 3 and 4 use title 178 with bodies 179 to 182, and any other
					// value leaves the HUD empty.
					if (bonusPoints2 == 0) {
						hudLayout.append(activeMenu, TextTable.get(176) + "\n");
						hudLayout.append(bodyText, TextTable.get(177) + "\n");
					} else if (bonusPoints2 == 2) {
						hudLayout.append(activeMenu, TextTable.get(178) + "\n");
						hudLayout.append(bodyText, TextTable.get(179) + "\n");
					} else if (bonusPoints2 == 1) {
						hudLayout.append(activeMenu, TextTable.get(178) + "\n");
						hudLayout.append(bodyText, TextTable.get(180) + "\n");
					} else if (bonusPoints2 == 3) {
						hudLayout.append(activeMenu, TextTable.get(178) + "\n");
						hudLayout.append(bodyText, TextTable.get(181) + "\n");
					} else if (bonusPoints2 == 4) {
						hudLayout.append(activeMenu, TextTable.get(178) + "\n");
						hudLayout.append(bodyText, TextTable.get(182) + "\n");
					}
					hudLayout.layout();
					layoutMain();
				}
				break;
			case 4:
				// State 4 only sets gameMode to 3.
				gameMode = 3;
				break;
			case 5:
				hudLayout.clear();
				break;
			default:
				break;
		}
		// Every state, including ones the switch does not handle, is passed on to setState.
		setState(current);
	}

}
