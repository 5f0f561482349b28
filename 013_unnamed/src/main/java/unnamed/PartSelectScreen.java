/*
 * Screen where the player dresses the selected character in four part slots (headgear, eyewear,
 * tops, bling), each kept in GameApp as an index from 0 to that character's part count, where 0
 * draws nothing and n draws frame n-1. tick places the highlight bar for selectedSlot. paint
 * slides the figure right until it is centred and draws the part labels. handleInput cycles the
 * selected slot's index or moves between slots. Leaving sets leaving, so handleInput slides the
 * figure off to the left before switching to the map screen.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class PartSelectScreen extends LayoutGroup {

	/**
	 * Part animations from sheet 0, fetched by loadParts; they must be loaded before any draw
	 * method runs.
	 */
	public static Animation baseLayer,
					blingLayer,
					eyewearLayer,
					headgearLayer,
					topsLayer;

	private static String currentName = "";
	/**
	 * Reset to 0 by tick; paint steps it toward 0 from minus the banner width.
	 */
	public static int scrollOffset;
	public static int selectedSlot;
	/**
	 * tick recomputes it from selectedSlot, and handleInput shifts it by one row so it matches
	 * until the next tick.
	 */
	public static int cursorY;
	/**
	 * Left edge of the character figure, moved by paint on the way in and by handleInput on the
	 * way out.
	 */
	public int scrollX = 0;

	/**
	 * When set, paint stops moving scrollX toward the centre and handleInput only slides the
	 * figure out.
	 */
	public boolean leaving = false;

	public PartSelectScreen() {
		super(2, true);
	}

	/**
	 * Call before the screen is shown: resets the slot to headgear and reloads the five layers,
	 * showing an empty name when the character index is below 0.
	 */
	public final void loadParts() {
		selectedSlot = 0;

		baseLayer = CharacterSelect.sheets[0].getAnimation("base");
		blingLayer = CharacterSelect.sheets[0].getAnimation("bling");
		eyewearLayer = CharacterSelect.sheets[0].getAnimation("eyewear");
		headgearLayer = CharacterSelect.sheets[0].getAnimation("headgear");
		topsLayer = CharacterSelect.sheets[0].getAnimation("tops");

		if (GameApp.selectedCharacter[0] > -1)
			currentName = CharacterSelect.getCharacterName(GameApp.selectedCharacter[0]);
		else
			currentName = "";
	}

	public final void tick() {
		cursorY = Scale.scale(236) + selectedSlot * Scale.scale(16);
		scrollOffset = 0;

		super.tick();
	}

	public final void reset() {
	}

	public final void layoutChildren() {
		super.layoutChildren();
	}

	public final void paint(Graphics graphics) {
		GameApp.menuScreen.paintBackground(graphics);

		graphics.setColor(16777215);

		// A character with no parts has nothing to pick, so the screen starts leaving without
		// drawing more; handleInput then slides out to the map.
		if (GameApp.partCounts[GameApp.selectedCharacter[0]] == 0) {
			leaving = true;
			return;
		}

		if (scrollOffset < 0) {
			scrollOffset++;
		} else {
			scrollOffset = -Draw.banner.frames[0].getWidth();
		}
		if (!leaving) {
			// Steps of a sixteenth of the screen width until the figure is centred, clamping any
			// overshoot; e.g. width 240 and a 40-wide frame give target 100, steps 0, 15, ..., 90,
			// 105 clamped to 100.
			if (scrollX < (Scale.screenWidth >> 1) - (CharacterSelect.baseSprites[0].getFrameWidth(0) >> 1))
				scrollX += Scale.screenWidth >> 4;
			else if (scrollX > (Scale.screenWidth >> 1) - (CharacterSelect.baseSprites[0].getFrameWidth(0) >> 1)) {
				scrollX = (Scale.screenWidth >> 1) - (CharacterSelect.baseSprites[0].getFrameWidth(0) >> 1);
			}
		}

		int accX = 0;
		int accY = 0;
		// The figure's bottom sits at scale(190), so its top is that minus the frame height.
		int duskSpriteY = (Scale.scale(190) - CharacterSelect.baseSprites[0].getFrameHeight(0));

		drawParts(graphics, scrollX, duskSpriteY);

		Draw.drawCentered(graphics, Resources.titleFont, currentName, Scale.scale(40));
		Draw.drawCentered(graphics, Resources.menuFont, Strings.get(240) + "", Scale.scale(16));

		// The bar's left edge and width come from the headgear label with current counts, and the
		// same bar is used for every row.
		int selectionWidthLessTabs = (Scale.screenWidth >> 1) - (Resources.menuFont.stringWidth(" < " + Strings.get(236) + "" + "(" + GameApp.headgearIndex + "/" + GameApp.partCounts[GameApp.selectedCharacter[0]] + ") >") >> 1);
		int selectionWidth = Resources.menuFont.stringWidth(" < " + Strings.get(236) + "" + "(" + GameApp.headgearIndex + "/" + GameApp.partCounts[GameApp.selectedCharacter[0]] + ") >") + 2;

		graphics.setColor(11112245);
		// The bar is 16 high, starting 6 above cursorY, which tick sets to scale(236) plus one
		// scale(16) row per slot so it lines up with the selected row.
		graphics.fillRect(selectionWidthLessTabs, cursorY - 6, selectionWidth, 16);
		Draw.drawCentered(graphics, Resources.menuFont, Strings.get(64) + "", Scale.screenHeight - 14);

		// Labels sit 16 scaled units apart at 230 to 278, matching the cursorY row step.
		Draw.drawCentered(graphics, Resources.menuFont, " < " + Strings.get(236) + "" + "(" + GameApp.headgearIndex + "/" + GameApp.partCounts[GameApp.selectedCharacter[0]] + ") >", Scale.scale(230));

		Draw.drawCentered(graphics, Resources.menuFont, " < " + Strings.get(237) + "" + "(" + GameApp.eyewearIndex + "/" + GameApp.partCounts[GameApp.selectedCharacter[0]] + ") >", Scale.scale(246));
		Draw.drawCentered(graphics, Resources.menuFont, " < " + Strings.get(238) + "" + "(" + GameApp.topsIndex + "/" + GameApp.partCounts[GameApp.selectedCharacter[0]] + ") >", Scale.scale(262));
		Draw.drawCentered(graphics, Resources.menuFont, " < " + Strings.get(239) + "" + "(" + GameApp.blingIndex + "/" + GameApp.partCounts[GameApp.selectedCharacter[0]] + ") >", Scale.scale(278));

		Draw.drawSoftKeys(graphics, 1, 1, 0, 16777215);

	}

	/**
	 * Also refreshes currentName from the selected character each time it draws.
	 */
	public static final void drawParts(Graphics graphics, int x, int y) {
		currentName = CharacterSelect.getCharacterName(GameApp.selectedCharacter[0]);

		baseLayer.draw(graphics, 0, x, y);

		drawLayers(graphics, x, y);
	}

	/**
	 * Later draws cover earlier ones, so bling is on top and tops are lowest; index 0 leaves a
	 * slot empty.
	 */
	public static final void drawLayers(Graphics g, int x, int y) {
		if (GameApp.topsIndex > 0)
			topsLayer.draw(g, GameApp.topsIndex - 1, x, y);

		if (GameApp.eyewearIndex > 0)
			eyewearLayer.draw(g, GameApp.eyewearIndex - 1, x, y);

		if (GameApp.headgearIndex > 0)
			headgearLayer.draw(g, GameApp.headgearIndex - 1, x, y);

		if (GameApp.blingIndex > 0)
			blingLayer.draw(g, GameApp.blingIndex - 1, x, y);
	}

	/**
	 * Draws every layer at the last part frame (part count minus 1) regardless of the chosen
	 * indices, centred by that base sprite's width; screens 161 to 220 pixels tall and character 3
	 * get lower positions.
	 */
	public static final void drawPreview(Graphics graphics) {
		int frame = GameApp.partCounts[GameApp.selectedCharacter[0]] - 1;

		short width = CharacterSelect.baseSprites[frame].getFrameWidth(0);

		int x = 0;
		x = (Scale.screenWidth >> 1) - (width >> 1);
		int y  = Scale.scale(40);

		if ( Scale.screenHeight > 160 && Scale.screenHeight <= 220 ) {
			y = Scale.scale(52);
		}

		if (GameApp.selectedCharacter[0] == 3)
			y += Scale.scale(20);

		baseLayer.draw(graphics, 0, x, y);
		eyewearLayer.draw(graphics, frame, x, y);
		headgearLayer.draw(graphics, frame, x, y);
		topsLayer.draw(graphics, frame, x, y);
		blingLayer.draw(graphics, frame, x, y);
	}

	/**
	 * Any exception is printed and the rest of this call's input is dropped.
	 */
	public final void handleInput() {
		try {
			if (leaving) {
				System.out.println("Go To Map " + scrollX);
				// Slides out by a sixteenth of the screen width per call until the figure is fully
				// past the left edge, then resets for the next visit and switches to the map.
				if (scrollX > -baseLayer.getFrameWidth(0))
					scrollX -= Scale.screenWidth >> 4;
				else {
					scrollX = 0;
					leaving = false;

					GameApp.setScreen(GameApp.mapScreen);
				}
			} else {
				// Key 4 steps the selected slot's index up, wrapping from the part count back to
				// 0; key 2 steps down, wrapping from 0 to the part count. With 3 parts, key 4
				// gives 0, 1, 2, 3, 0.
				if (BaseScreen.isKeyPressed(4)) {
					if (selectedSlot == 0)  {
						if (GameApp.headgearIndex < GameApp.partCounts[GameApp.selectedCharacter[0]])
							GameApp.headgearIndex++;
						else
							GameApp.headgearIndex = 0;
					}

					if (selectedSlot == 1) {
						if (GameApp.eyewearIndex < GameApp.partCounts[GameApp.selectedCharacter[0]])
							GameApp.eyewearIndex++;
						else
							GameApp.eyewearIndex = 0;
					}

					if (selectedSlot == 2) {
						if (GameApp.topsIndex < GameApp.partCounts[GameApp.selectedCharacter[0]])
							GameApp.topsIndex++;
						else
							GameApp.topsIndex = 0;
					}

					if (selectedSlot == 3) {
						if (GameApp.blingIndex < GameApp.partCounts[GameApp.selectedCharacter[0]])
							GameApp.blingIndex++;
						else
							GameApp.blingIndex = 0;
					}
				}
				else if (BaseScreen.isKeyPressed(2))
				{
					if (selectedSlot == 0)  {
						if (GameApp.headgearIndex > 0)
							GameApp.headgearIndex--;
						else
							GameApp.headgearIndex = GameApp.partCounts[GameApp.selectedCharacter[0]];
					}

					if (selectedSlot == 1) {
						if (GameApp.eyewearIndex > 0)
							GameApp.eyewearIndex--;
						else
							GameApp.eyewearIndex = GameApp.partCounts[GameApp.selectedCharacter[0]];
					}

					if (selectedSlot == 2) {
						if (GameApp.topsIndex > 0)
							GameApp.topsIndex--;
						else
							GameApp.topsIndex = GameApp.partCounts[GameApp.selectedCharacter[0]];
					}

					if (selectedSlot == 3) {
						if (GameApp.blingIndex > 0)
							GameApp.blingIndex--;
						else
							GameApp.blingIndex = GameApp.partCounts[GameApp.selectedCharacter[0]];
					}
				}
				else if (BaseScreen.isKeyPressed(1)) {
					// Slot moves stop at headgear (0) and bling (3).
					if (selectedSlot > 0) {
						selectedSlot--;
						cursorY -= Scale.scale(16);
					}
				} else if (BaseScreen.isKeyPressed(8)) {
					if (selectedSlot < 3) {
						selectedSlot++;
						cursorY += Scale.scale(16);
					}
				}

				// Keys 16 and 32768 suspend the game and start the slide out. Key 65536, when
				// GameApp.inGameEdit is set, restores state, resumes and clears the flag;
				// otherwise it returns to the menu and clears all four choices.
				if ((BaseScreen.isKeyPressed(16)) || (BaseScreen.isKeyPressed(32768))) {
					Application.suspendGame();
					leaving = true;
					return;
				} else if (BaseScreen.isKeyPressed(65536)) {
					if (GameApp.inGameEdit) {
						GameApp.restoreState();
						GameApp.resumeGame();
						GameApp.inGameEdit = false;
					} else {
						GameApp.setScreen(GameApp.menuScreen);
						GameApp.blingIndex = 0;
						GameApp.eyewearIndex = 0;
						GameApp.headgearIndex = 0;
						GameApp.topsIndex = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
