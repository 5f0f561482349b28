/*
 * Shows the stage-selection map and starts the chosen stage. The constructor fixes the panel
 * position, resets the per-world star, score and record tables in GameApp, sets the flags and
 * loads the four map images and the menu bar sprite. Each frame, render draws the background and
 * then only the selected stage: its map image, animal icon, name, stars and arrows. handleKeys
 * moves GameApp.stageCursor and GameApp.selectedStage within the unlocked stages of
 * GameApp.currentWorld, and on confirm hands control to GameApp.gameScreen. State is shared
 * through GameApp static fields, so that class must be ready before this screen renders.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class MapScreen extends com.dorbeno.j2me.lib.gui.layout.Screen implements com.dorbeno.j2me.lib.gui.control.ControlListener {

	/**
	 * Four flags. checkSPList sets them all true and clearSPList sets them all false.
	 */
	private static boolean[] spFlags = new boolean[4];

	/**
	 * Ten values for each of the 16 stages. setLevelData fills a row, getLevelData reads it and
	 * decrementLevelData lowers one entry.
	 */
	private int[][] levelData = new int[16][10];
	public static com.dorbeno.j2me.lib.gfx.SpriteSet menuBarSprites;
	public static com.dorbeno.j2me.lib.gui.layout.Menu activeMenu = null;
	/**
	 * Three rows of 16 x positions, assigned once in the static initializer.
	 */
	private static final int[][] stagePositionsX;

	private static int selectState;
	public static com.dorbeno.j2me.lib.gfx.Sprite menuBar;
	private Image mapImage0;
	private Image mapImage1;
	private Image mapImage2;
	private Image mapImage3;

	/**
	 * Two thirds of the screen height, using integer division; for a height of 320 this is 320 -
	 * 106 = 214.
	 */
	private int panelY;

	// 构造器，就是初始化
	public MapScreen() {
		panelY = com.dorbeno.j2me.lib.gfx.ScreenMetrics.height - com.dorbeno.j2me.lib.gfx.ScreenMetrics.height / 3;
		// Order matters here: loadImages must finish before the first render, since drawMap reads
		// the size of mapImage0.
		resetStageData();
		checkSPList();
		loadImages();
	}

	/**
	 * Puts selectState back to 0, the same value the static initializer leaves.
	 */
	public static final void resetSelection() {
		selectState = 0;
	}

	public static final void resetStageData() {
		// Each table gets fresh 3x16 arrays. Rows are indexed by GameApp.currentWorld and columns
		// by stage, as drawMap reads stageStars[currentWorld][stage].
		GameApp.stageStars = (int[][]) null;
		GameApp.stageStars = new int[3][16];
		GameApp.stageScores = (int[][]) null;
		GameApp.stageScores = new int[3][16];
		GameApp.stageRecords = (int[][]) null;
		GameApp.stageRecords = new int[3][16];

		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 15; j++) {
				GameApp.stageStars[i][j] = 0;
				GameApp.stageScores[i][j] = 0;
				GameApp.stageRecords[i][j] = 0;
			}

		}
	}

	private void loadImages() {
		// All four map images are loaded at once, so switching between them in drawMap costs no
		// loading.
		mapImage0 = com.dorbeno.j2me.lib.gfx.SpriteSet.loadImage("/map_00.png");
		mapImage1 = com.dorbeno.j2me.lib.gfx.SpriteSet.loadImage("/map_01.png");
		mapImage2 = com.dorbeno.j2me.lib.gfx.SpriteSet.loadImage("/map_02.png");
		mapImage3 = com.dorbeno.j2me.lib.gfx.SpriteSet.loadImage("/map_03.png");
		// Static fields, so the menu bar sprite is shared by every screen that reads
		// MapScreen.menuBar.
		menuBarSprites = new com.dorbeno.j2me.lib.gfx.SpriteSet("/menubar.is", false);
		menuBar = menuBarSprites.getSprite("menubar");
	}

	// 保存指定关卡的10个数值
	public void setLevelData(int i, int[] ai) {
		// Copies exactly 10 values. ai needs at least 10 entries and i must be 0..15, or an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int j = 0; j < 10; j++)
			levelData[i][j] = ai[j];
	}

	public int[] getLevelData(int i) { // 取出指定关卡的数值
		// Returns the row itself, so changes the caller makes show up in levelData.
		return levelData[i];
	}

	public void decrementLevelData(int i) {
		// Always lowers an entry in the row of GameApp.selectedStage, never another stage; i must
		// be 0..9.
		levelData[GameApp.selectedStage][i]--;
	}

	public void onExit() { // 退出时释放资源
		com.dorbeno.j2me.lib.sys.Application.releaseResources();
	}

	public void onEnter() { // 空实现
	}

	public void onLeave() {
	}

	public void render(Graphics g) {
		// The background is drawn first so the map panel lands on top of it.
		GameSequence.renderBackground(g);
		drawMap(g);
	}

	public void handleKeys() {
		// Key state is refreshed before any isKeyPressed check in this frame.
		GameScreen.updateKeys();
		Object o = null;
		int i = 0;

		if (com.dorbeno.j2me.lib.gui.layout.Screen.isKeyPressed(2)) { // 光标
			// Moves left only from stage 1 upward. The cursor changes first and selectedStage
			// copies it, so the two stay equal.
			if (GameApp.selectedStage > 0) {
				GameApp.stageCursor--;
				GameApp.selectedStage = GameApp.stageCursor;
			}
		} else if (com.dorbeno.j2me.lib.gui.layout.Screen.isKeyPressed(4)) { // 光标
			// The last unlocked index is 16 - locked - 1. With 4 locked stages that is 11, so
			// moving right works while selectedStage < 11.
			if (GameApp.selectedStage < 16 - GameApp.lockedStages[GameApp.currentWorld] - 1) {
				GameApp.stageCursor++;
				GameApp.selectedStage = GameApp.stageCursor;
			}
		}

		// The confirm key is checked after movement, so a move and a confirm in the same frame
		// start the newly selected stage.
		if (com.dorbeno.j2me.lib.gui.layout.Screen.isKeyPressed(16)) { // 确定键
			startSelectedStage();
		}
	}

	private void startSelectedStage() {
		// Input is reset and resources are released before the stage is built. startStage runs
		// before spawnSprites, and the container then switches to the game screen.
		com.dorbeno.j2me.lib.sys.Application.resetInput();
		com.dorbeno.j2me.lib.sys.Application.releaseResources();

		GameApp.showMenu = false;
		GameApp.showDialog = false;

		GameApp.gameScreen.startStage(GameApp.selectedStage);
		GameApp.gameScreen.spawnSprites();
		((com.dorbeno.j2me.lib.gui.layout.ScreenContainer) MainMenuScreen.instance)
				.show(GameApp.gameScreen, true);
		com.dorbeno.j2me.lib.gfx.ScreenMetrics.refresh();

	}

	public void setActiveScreen(com.dorbeno.j2me.lib.gui.layout.Screen screen, boolean flag) {
		// The cast throws ClassCastException unless screen is a Menu. The menu starts at its first
		// entry and is updated once.
		activeMenu = (com.dorbeno.j2me.lib.gui.layout.Menu) screen;
		GameScreen.setMenu(activeMenu);
		activeMenu.selectedIndex = 0;
		activeMenu.update();
	}

	private void drawMap(Graphics g) {
		// c starts as the y of the name label and is reused below for the star-count label and
		// then the soft-key line.
		int c = com.dorbeno.j2me.lib.gfx.ScreenMetrics.scaleY(60);
		int index = 0;
		int y = 0;
		int offset = 0;
		// Both margins use scaleX(40), so the panel is width - 2x wide and height - 2*y2 tall.
		int x = com.dorbeno.j2me.lib.gfx.ScreenMetrics.scaleX(40);
		int y2 = com.dorbeno.j2me.lib.gfx.ScreenMetrics.scaleX(40);

		com.dorbeno.j2me.lib.gfx.Painter.drawPanel(g, 0, x, y2,
				com.dorbeno.j2me.lib.gfx.ScreenMetrics.width - x * 2, com.dorbeno.j2me.lib.gfx.ScreenMetrics.height - y2
						* 2);

		// A sprite may leave a clip behind. Widening the clip to twice the screen size undoes it,
		// and clearing the flag means this happens only once.
		if (com.dorbeno.j2me.lib.gfx.Sprite.clipChanged) {
			g.setClip(0, 0, com.dorbeno.j2me.lib.gfx.ScreenMetrics.width * 2,
					com.dorbeno.j2me.lib.gfx.ScreenMetrics.height * 2);
			com.dorbeno.j2me.lib.gfx.Sprite.clipChanged = false;
		}
		int count = 0;
		GameScreen.drawBorder(g, x, y2, com.dorbeno.j2me.lib.gfx.ScreenMetrics.width - x * 2,
				com.dorbeno.j2me.lib.gfx.ScreenMetrics.height - y2 * 2 + 0);
		// Loops over all 16 stages but draws only the selected one, and only if it is unlocked.
		for (int stage = 0; stage < 16; stage++) {
			String s;

			// 只绘制当前选中的关卡
			if (stage < 16 - GameApp.lockedStages[GameApp.currentWorld]
					&& stage == GameApp.selectedStage) {
				GameSequence.getStageName(GameApp.selectedStage);

				int frame = 0;
				// Centers the image; with width 240 and an image 200 wide, imageX = 120 - 100 =
				// 20.
				int imageX = (com.dorbeno.j2me.lib.gfx.ScreenMetrics.width >> 1)
						- (mapImage0.getWidth() >> 1);
				int nameY = c + (com.dorbeno.j2me.lib.gui.layout.ScreenContainer.font.getHeight() >> 1);
				GameScreen.drawLabel(g, com.dorbeno.j2me.lib.gui.layout.ScreenContainer.font,
						GameSequence.getStageName(GameApp.selectedStage), nameY);

				int imageY = (com.dorbeno.j2me.lib.gfx.ScreenMetrics.height >> 1)
						- (mapImage0.getHeight() >> 1);

				// 每四关共用一张地图图片
				if (GameApp.selectedStage >= 0 && GameApp.selectedStage < 4) {
					g.drawImage(mapImage0, imageX, imageY, 20);
				} else if (GameApp.selectedStage >= 4 && GameApp.selectedStage < 8) {
					g.drawImage(mapImage1, imageX, imageY, 20);
				} else if (GameApp.selectedStage >= 8 && GameApp.selectedStage < 12) {
					g.drawImage(mapImage2, imageX, imageY, 20);
				} else if (GameApp.selectedStage >= 12 && GameApp.selectedStage < 16) {
					g.drawImage(mapImage3, imageX, imageY, 20);
				}

				// The icon is centered using the size of mapImage0 for all four images, so the
				// others line up only if they are the same size.
				int iconX = imageX + (mapImage0.getWidth() >> 1)
						- (GameScreen.animalIcon.getFrameWidth(0) >> 1);
				int iconY = imageY + (mapImage0.getHeight() >> 1)
						- (GameScreen.animalIcon.getFrameHeight(0) >> 1);

				// Each stage maps to a fixed animalIcon frame, and some frames repeat; stages 2
				// and 8 both use frame 9.
				if (GameApp.selectedStage == 0)

					GameScreen.animalIcon.drawFrame(g, 1, iconX, iconY);
				else if (GameApp.selectedStage == 1) {
					GameScreen.animalIcon.drawFrame(g, 0, iconX, iconY);
				} else if (GameApp.selectedStage == 2) {

					GameScreen.animalIcon.drawFrame(g, 9, iconX, iconY);
				} else if (GameApp.selectedStage == 3) {
					GameScreen.animalIcon.drawFrame(g, 7, iconX, iconY);
				} else if (GameApp.selectedStage == 4) {
					GameScreen.animalIcon.drawFrame(g, 2, iconX, iconY);
				} else if (GameApp.selectedStage == 5) {
					GameScreen.animalIcon.drawFrame(g, 3, iconX, iconY);
				} else if (GameApp.selectedStage == 6) {
					GameScreen.animalIcon.drawFrame(g, 8, iconX, iconY);
				} else if (GameApp.selectedStage == 7) {
					GameScreen.animalIcon.drawFrame(g, 5, iconX, iconY);
				} else if (GameApp.selectedStage == 8) {
					GameScreen.animalIcon.drawFrame(g, 9, iconX, iconY);
				} else if (GameApp.selectedStage == 9) {
					GameScreen.animalIcon.drawFrame(g, 6, iconX, iconY);
				} else if (GameApp.selectedStage == 10) {
					GameScreen.animalIcon.drawFrame(g, 4, iconX, iconY);
				} else if (GameApp.selectedStage == 11) {
					GameScreen.animalIcon.drawFrame(g, 2, iconX, iconY);
				} else if (GameApp.selectedStage == 12) {
					GameScreen.animalIcon.drawFrame(g, 1, iconX, iconY);
				} else if (GameApp.selectedStage == 13) {
					GameScreen.animalIcon.drawFrame(g, 6, iconX, iconY);
				} else if (GameApp.selectedStage == 14) {
					GameScreen.animalIcon.drawFrame(g, 3, iconX, iconY);
				} else if (GameApp.selectedStage == 15) {
					GameScreen.animalIcon.drawFrame(g, 4, iconX, iconY);
				}

				if (com.dorbeno.j2me.lib.gfx.Sprite.clipChanged) {
					g.setClip(0, 0, com.dorbeno.j2me.lib.gfx.ScreenMetrics.width * 2,
							com.dorbeno.j2me.lib.gfx.ScreenMetrics.height * 2);
					com.dorbeno.j2me.lib.gfx.Sprite.clipChanged = false;
				}

				// The text goes half a font height below the bottom of the image.
				int textY = imageY + (mapImage0.getHeight()
						+ (com.dorbeno.j2me.lib.gui.layout.ScreenContainer.font.getHeight() >> 1));
				s = new StringBuffer().append("")
						.append(com.dorbeno.j2me.lib.util.Strings.get(253)).append("")
						.toString();

				GameScreen
						.drawLabel(g, com.dorbeno.j2me.lib.gui.layout.ScreenContainer.font, s,
								textY);

				int starY = textY + com.dorbeno.j2me.lib.gui.layout.ScreenContainer.font.getHeight();

				// Centers three star widths; with width 240 and 16-pixel frames, starX = 120 - 24
				// = 96.
				int starX = ((com.dorbeno.j2me.lib.gfx.ScreenMetrics.width >> 1) - ((3 * GameScreen.starIcon
						.getFrameWidth(0)) >> 1));
				// Three empty stars are drawn first, then filled ones over them from the same
				// start. With 2 stars, filled stars go at 96 and 112 and the slot at 128 stays
				// empty.
				for (int j = 0; j < 3; j++) {

					GameScreen.drawIcon(g, starX, starY, false);

					starX += GameScreen.starIcon.getFrameWidth(0);
				}

				int filledX = ((com.dorbeno.j2me.lib.gfx.ScreenMetrics.width >> 1) - ((3 * GameScreen.starIcon
						.getFrameWidth(0)) >> 1));
				for (int k = 0; k < GameApp.stageStars[GameApp.currentWorld][stage]; k++) {

					GameScreen.drawIcon(g, filledX, starY, true);

					filledX += GameScreen.starIcon.getFrameWidth(0);
				}

				// The star count is drawn as "n/3" one font height below the stars.
				c = starY + com.dorbeno.j2me.lib.gui.layout.ScreenContainer.font.getHeight();
				s = new StringBuffer()
						.append("")
						.append(GameApp.stageStars[GameApp.currentWorld][stage]).append("/")
						.append(3).toString();

				GameScreen.drawLabel(g, com.dorbeno.j2me.lib.gui.layout.ScreenContainer.font, s,
						c);
			}
		}

		// Arrows appear only where handleKeys would allow a move. Type 3 is on the right, type 2
		// on the left, size 9, color 0xFFFFFF (white).
		if (GameApp.selectedStage < 16 - GameApp.lockedStages[GameApp.currentWorld] - 1)
			drawArrow(g, com.dorbeno.j2me.lib.gfx.ScreenMetrics.width - (x + 2),
					com.dorbeno.j2me.lib.gfx.ScreenMetrics.height >> 1, 3, 9, 16777215, true);
		if (GameApp.selectedStage > 0)
			drawArrow(g, x + 2, com.dorbeno.j2me.lib.gfx.ScreenMetrics.height >> 1, 2, 9, 16777215,
					true);

		// The soft-key line sits two font heights above the bottom of the screen.
		c = com.dorbeno.j2me.lib.gfx.ScreenMetrics.height
				- com.dorbeno.j2me.lib.gui.layout.ScreenContainer.font.getHeight() * 2;
		GameScreen.drawSoftKeys(g, true, c);
	}

	public static final void checkSPList() {
		for (int i = 0; i < 4; i++)
			spFlags[i] = true;
	}

	public static final void clearSPList() {
		for (int i = 0; i < 4; i++)
			spFlags[i] = false;
	}

	public void handleEvent(com.dorbeno.j2me.lib.gui.layout.Screen screen,
			com.dorbeno.j2me.lib.gui.control.Control e) {
	}

	public void drawArrow(Graphics g, int x, int y, int type, int w, int color,
			boolean filledFlag) {
		// When filledFlag is false, x0 shifts left by half the size. An odd w is rounded up, so 9
		// becomes 10 and each branch draws 5 pairs of lines.
		int x0 = x;
		int y0 = y;
		int size = w;
		if (!filledFlag)
			x0 -= size >> 1;
		if (w % 2 == 1)
			size = w + 1;
		g.setColor(color);
		// Type 1 has its tip below (pointing down) and type 0 has its tip above (pointing up).
		if (type == 1) {
			for (int i = 0; i < size / 2; i++) {
				g.drawLine(x0 - size / 2, y0 + i, x0, (y0 + size / 2) + i);
				g.drawLine(x0, (y0 + size / 2) + i, x0 + size / 2, y0 + i);
			}

		}
		if (type == 0) {
			for (int i = 0; i < size / 2; i++) {
				g.drawLine(x0 - size / 2, y0 + i, x0, (y0 - size / 2) + i);
				g.drawLine(x0, (y0 - size / 2) + i, x0 + size / 2, y0 + i);
			}

		}
		// Type 2 has its tip at x0 and the lines spread right, so it points left.
		if (type == 2) {
			for (int i = 0; i < size / 2; i++) {
				g.drawLine(x0 + i, y0, (x0 + i) + size / 2, y0 - size / 2);
				g.drawLine(x0 + i, y0, (x0 + i) + size / 2, y0 + size / 2);
			}

		}
		// Type 3 lines spread left from x0 - size + i, so it points right, with tips from x0 - 10
		// to x0 - 6 for size 10.
		if (type == 3) {
			for (int i = 0; i < size / 2; i++) {
				g.drawLine((x0 - size) + i, y0, ((x0 - size) + i) - size / 2, y0
						- size / 2);
				g.drawLine((x0 - size) + i, y0, ((x0 - size) + i) - size / 2, y0
						+ size / 2);
			}

		}
	}

	static {
		// Runs once, when the class is first used. It fills local tables and assigns the final
		// stagePositionsX.
		String[] names = { "" + com.dorbeno.j2me.lib.util.Strings.get(190) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(193) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(196) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(199) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(202) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(205) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(208) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(211) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(214) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(217) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(220) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(223) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(226) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(229) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(232) + "",
				"" + com.dorbeno.j2me.lib.util.Strings.get(235) + "" };
		int[] values = { 5, 8, 12, 12, 4, 12, 5, 1, 9, 5 };
		stagePositionsX = (new int[][] {
				new int[] {
						54, 74, 103, 124, 169, 197, 229, 257, 253, 282, 313, 331,
						357, 390, 419, 420 },
				new int[] {
						10, 40, 70, 100, 130, 160, 190, 220, 250, 280, 310, 340,
						370, 400, 430, 460 },
				new int[] {
						10, 40, 70, 100, 130, 160, 190, 220, 250, 280, 310, 340,
						370, 400, 430, 460 }
						});
		int[][] stagePositionsY = {
				new int[] { 272, 246, 230, 203, 121, 97, 109, 143, 243, 255, 220,
						179, 106, 91, 125, 180 },
				new int[] {
						160, 140, 154, 198, 132, 167, 174, 160, 140, 200, 170, 150,
						161, 147, 153, 127 },
				new int[] {
						160, 140, 154, 198, 132, 167, 174, 160, 140, 200, 170, 150,
						161, 147, 153, 127 } };

		selectState = 0;
	}
}
