/*
 * Draws the level-select lake map, which scrolls sideways as the selection moves, with a button
 * for each of 16 slots and star ratings for the unlocked ones, and turns key presses into slot
 * choices. paint and process both read shared game state in GameApp: stageTimer is the selected
 * slot, ammo[kills] is the count of locked slots at the end, and weaponStates[kills][slot] is the
 * star count. Choosing a slot starts that level and pushes the game screen. The static helpers
 * clear level data and enable or disable the four enabled-slot flags.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game level map
 */
final class MapScreen extends ScreenLayout implements ControlHandler {
	/**
	 * Static, so each new MapScreen replaces the menu resources that all instances share.
	 */
	private static ImageSet menuResources;

	private static ImageSequence menuBar;

	/**
	 * Set to null by close and reloaded by open, so paint must not run between those two calls.
	 */
	private Image lakeMap;
	
	/** Enabled states of levels */
	private static boolean[] enabledSlots = new boolean[4];
	
	/** Level data, ten values per slot */
	private int[][] slotLevels = new int[16][10];
	
	/** Current screen for the screen transitions */
	private static MenuLayout currentScreen = null;

	/*
	 * the button positions on the map
	 */
	private static final int[][] slotX = {
		{ 54, 74, 103, 124, 169, 197, 229, 257, 253, 282, 313, 331, 357, 390,
				419, 420 },
		{ 10, 40, 70, 100, 130, 160, 190, 220, 250, 280, 310, 340, 370, 400,
				430, 460 },
		{ 10, 40, 70, 100, 130, 160, 190, 220, 250, 280, 310, 340, 370, 400,
				430, 460 }, };

	private static final int[][] slotY = {
		{ 272, 246, 230, 203, 121, 97, 109, 143, 243, 255, 220, 179, 106, 91,
				125, 180 },
		{ 160, 140, 154, 198, 132, 167, 174, 160, 140, 200, 170, 150, 161, 147,
				153, 127 },
		{ 160, 140, 154, 198, 132, 167, 174, 160, 140, 200, 170, 150, 161, 147,
				153, 127 }, };

	/** enemy sets for level one */
	static {
		int[] levelOneEnemySets = { 5, 8, 12, 12, 4, 12, 5, 1, 9, 5 };
	}

	/* offset for horizontal scrolling of the map */
	private static int scrollX = 0;

	/** What position to scroll to */
	private static int scrollTarget = 0;

	private int slotCount = BaseScreen.getScaledX(14);

	/** The number of visible slots on the map */
	private int visibleSlots = 0;

	private int scrollLimit = BaseScreen.displayHeight - BaseScreen.displayHeight / 3;

	/**
	 * Clears the star counts and enables every slot before loading the map image and the menu bar
	 * sequence.
	 */
	public MapScreen() {
		super();
		clearLevels();
		enableAll();

		lakeMap = ImageSet.loadImage("/lakemap.png");

		menuResources = new ImageSet("/menubar.is", false);
		menuBar = menuResources.getImageSequence("menubar");

		lakeMap.getWidth();
		lakeMap.getHeight();
	}

	public final void open() {
		Application.gc();

		if (lakeMap == null) {
			lakeMap = ImageSet.loadImage("/lakemap.png");
		}
	}

	public final void close() {
		lakeMap = null;
	}

	public final void layout() {
	}

	public static void resetScroll() {
		scrollX = 0;
		scrollTarget = 0;
	}

	public final void paint(Graphics g) {
		
		// The selected slot picks one of three scroll targets: slots 0-3 show the left edge, 4-7
		// scroll half a display width, and 8-16 scroll a full display width.
		if (GameApp.stageTimer >= 0 && GameApp.stageTimer <= 3)
			scrollTarget = 0;
		if (GameApp.stageTimer >= 4 && GameApp.stageTimer <= 7)
			scrollTarget = BaseScreen.displayWidth / 2;
		if (GameApp.stageTimer >= 8 && GameApp.stageTimer <= 11)
			scrollTarget = BaseScreen.displayWidth;
		if (GameApp.stageTimer >= 12 && GameApp.stageTimer <= 16)
			scrollTarget = BaseScreen.displayWidth;

		/* scroll offset */
		if (scrollX > scrollTarget)
			scrollX -= Math.min(4, scrollX - scrollTarget);
		// Moves at most 4 pixels per paint toward the target, so with scrollX 0 and a target of
		// 120 the map reaches it after 30 frames.
		if (scrollX < scrollTarget)
			scrollX += Math.min(4, scrollTarget - scrollX);

		g.drawImage(lakeMap, -scrollX, 0, Graphics.TOP | Graphics.LEFT);
		
		Graphics gfx = g;

		int slot;

		for (slot = 0; slot < 16; slot++) {
			// The last ammo[kills] slots are locked and drawn red; for example, with 4, slots
			// 12-15 are red and slots 0-11 are green.
			if (slot >= 16 - GameApp.ammo[GameApp.kills])
				gfx.setColor(0xFF0000);
			else
				gfx.setColor(0x00FF00);

			// Only row 0 of the position tables is used, scaled from its layout coordinates to the
			// display.
			int screenX = BaseScreen.getScaledX(MapScreen.slotX[0][slot]);
			int screenY = BaseScreen.getScaledY(MapScreen.slotY[0][slot]);

			GameScreen.drawButton(gfx, screenX - scrollX, screenY, true, 0);

			if (slot < 16 - GameApp.ammo[GameApp.kills]) {
				/* do stars */
				for (int i = 0; i < 3; i++) {
					int starX = (screenX - (GameScreen.starIcon.getRectWidth(0) * 3 / 2))
							- scrollX + i * GameScreen.starIcon.getRectWidth(0);
					int starY = screenY + GameScreen.starIcon.getRectHeight(0) / 2 + 2;

					//Bit of a hack for the stars fitting in the constructed out pads.
					if (slot == 5 || slot == 13) {
						starY = screenY - GameScreen.starIcon.getRectHeight(0) - (GameScreen.starIcon.getRectHeight(0) / 2) - 2;
					}

					int notchOffsetX = 0;
					// Slot 8 moves its stars left by half a star width, and slots 0-3 and 9 move
					// them right.
					if (slot == 8)
						notchOffsetX = -(GameScreen.starIcon.getRectWidth(0) >> 1);
					else if (slot < 4 || slot == 9)
						notchOffsetX = (GameScreen.starIcon.getRectWidth(0) >> 1);
					
					GameScreen.drawIcon(gfx, starX + notchOffsetX, starY, false);

					// A star is always drawn empty first and then drawn filled only when the
					// slot's count is at least i+1, so a count of 2 fills the first two stars of
					// three.
					if (GameApp.weaponStates[GameApp.kills][slot] > 0) {
						if (i + 1 > GameApp.weaponStates[GameApp.kills][slot]) {
							continue;
						}
					} else {
						continue;
					}

					GameScreen.drawIcon(gfx, starX + notchOffsetX, starY, true);
				}

				if (slot == GameApp.stageTimer)
					GameScreen.drawButton(gfx, screenX - scrollX, screenY, true, 1);
				else
					GameScreen.drawButton(gfx, screenX - scrollX, screenY, false, 2);
			}
		}

		/*
		 * the top bar
		 */
		GameScreen.drawCenteredText(g, ScreenStack.fontSmall, "" + MultiLingual.get(79) + "",
				MainMenuScreen.instance.topBar.clipRect.h);

	}

	public final void process() {
		int prevKey = 2;
		int nextKey = 4;
		int selectKey = 16;

		GameScreen.updateBlink();

		// Only unlocked slots can be reached with the next key.
		visibleSlots = 16 - GameApp.ammo[GameApp.kills];

		if (BaseScreen.keysPressed(prevKey)) {
			if (GameApp.stageTimer > 0) {
				// The selection takes the decremented hitCount, so the two values move together
				// only while they start out equal.
				GameApp.stageTimer = --GameApp.hitCount;
			}
		} else if (BaseScreen.keysPressed(nextKey))
			if (GameApp.stageTimer < visibleSlots - 1) {
				GameApp.stageTimer = ++GameApp.hitCount;
			}
		if (BaseScreen.keysPressed(selectKey)) {
			Application.gc();
			GameApp.firstRun = false;
			GameApp.roundOver = false;
			GameApp.mainScreen.startLevel(GameApp.stageTimer);
			GameApp.mainScreen.initAnimals();
			((ScreenStack) MainMenuScreen.instance).pushScreen(GameApp.mainScreen, true);
			// Clears the key state so the select press does not carry over into the game screen.
			BaseScreen.resetKeys();
		}
	}

	public final void pushScreen(ScreenLayout prevScreen, boolean isTransition) {
		// Fails with a cast exception unless the screen passed in is a MenuLayout; its selection
		// is reset to the first item before it opens.
		GameScreen.layoutPanel(currentScreen = (MenuLayout) prevScreen);

		currentScreen.iSelected = 0;
		
		currentScreen.open();
	}

	public static void enableAll() {
		for(int slot = 0; slot < 4; slot++) {
			enabledSlots[slot] = true;
		}
	}
	
	public static void disableAll() {
		for(int slot = 0; slot < 4; slot++) {
			enabledSlots[slot] = false;
		}
	}
	
	public static void clearLevels() {
		GameApp.weaponStates = null;
		// A new array already holds zeros, so this allocation on its own clears all 3 maps by 16
		// slots.
		GameApp.weaponStates = new int[3][16];
		for(int map = 0; map < 3; map++) {
			for(int level = 0; level < 15; level++) {
				GameApp.weaponStates[map][level] = 0;
			}
		}
	}
	
	/**
	 * Copies the first 10 values, so levelData needs at least 10 entries and map must lie in 0-15.
	 */
	public final void setLevels(int map, int[] levelData) {
		for(int level = 0; level < 10; level++) {
			slotLevels[map][level] = levelData[level];
		}
	}
	
	public final int[] getLevels(int mapSelect) {
		// Returns the stored row itself, so a caller's changes to it show up in later reads.
		return slotLevels[mapSelect];
	}
	
	public final void decrementLevel(int level) {
		// The row is the selected slot, not a map index.
		slotLevels[GameApp.stageTimer][level]--;		
	}
	
	public final void controlExecuted(ScreenLayout screen, GuiControl action) {
	}
}
