/*
 * Runs the in-game shop as a Grid of five item categories, showing prices, ownership and the
 * player's money, and lets the player buy items with keys or touch. update drives a state value: 0
 * opens an intro dialog, 1 slides the shop in, 2 takes input, and 3 slides it out and opens a
 * summary dialog. A popup takes priority over a dialog, and a dialog takes priority over the
 * state, in both update and render. Ownership lives in the static owned table, which the static
 * queries read and purchases write. Touch input reaches the screen through handleTouch, which
 * reads the hitboxes that render builds in state 2 and works on the single stored instance.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ClipState;
import unnamed.Dialog;
import unnamed.Display;
import unnamed.Font;
import unnamed.Grid;
import unnamed.Hitbox;
import unnamed.KeyInput;
import unnamed.Popup;
import unnamed.SceneRouter;
import unnamed.ShopCell;
import unnamed.SpriteCell;
import unnamed.SpriteDrawer;
import unnamed.SpriteSheet;
import unnamed.TextDraw;
import unnamed.TextLabel;
import unnamed.Texts;

/**
 * Cells of this root grid and of shopGrid are read as cells[first][second], matching the first two
 * setCell arguments, so shopGrid column 0 holds the category tabs, columns 3 and 4 the item slots,
 * and column 5 the item label.
 */
final public class ShopScreen extends Grid {

	private SpriteSheet sheet;
	private ClipState shopPanel;
	private ClipState typeIcon;
	private ClipState[] itemIcons = new ClipState[5];
	private Image background;
	private Image mascotImage;
	private ShopCell rodTab;
	private TextLabel footerText;
	private ShopCell lockedButton;
	private ShopCell ownedButton;
	private ShopCell unaffordableButton;
	private Grid shopGrid = new Grid(6);
	private ShopCell[] categoryTabs = new ShopCell[5];
	/**
	 * Filled only by the constructor; lastOwnedIndex and resetOwnership loop over it, so both
	 * depend on a ShopScreen having been built first.
	 */
	private static int[] itemCounts = new int[5];
	private ShopCell[][] itemButtons = new ShopCell[5][];
	private TextLabel moneyText;
	private TextLabel[] categoryLabels = new TextLabel[5];
	private TextLabel[][] itemLabels = new TextLabel[5][];
	private TextLabel[][] itemPriceLabels = new TextLabel[5][];
	/**
	 * List prices per category and item; a sale refunds two thirds of the list price.
	 */
	private int[][] itemPrices = new int[5][];
	/**
	 * Cursor depth: 1 is root cell (1,0), 2 is the category tabs, 3 is an item slot in the current
	 * category.
	 */
	private int cursorLevel;
	private int cursorStep;
	private int cursorItemType;
	private int cursorItem;
	/**
	 * Slot row inside shopGrid, offset by one when used as a cell index, so it ranges over
	 * scrollStart..scrollEnd or scrollStartRight..scrollEndRight.
	 */
	private int cursorItemX;
	/**
	 * 0 selects shopGrid column 3 and 1 selects column 4.
	 */
	private int cursorItemY;
	/**
	 * Brightness 0..255 that update sets from spinTimer and render uses to pulse the active
	 * cursor.
	 */
	private int shimmerLevel = 0;
	private int spinTimer = 0;
	/**
	 * rightColumnCount items go in column 3 and leftColumnCount items in column 4; the first and
	 * last rows of each run are kept in the scroll fields below.
	 */
	private int rightColumnCount;
	private int leftColumnCount;
	private int scrollStart;
	private int scrollEnd;
	private int scrollStartRight;
	private int scrollEndRight;
	/**
	 * Replaced in the constructor by the size of shop-panel frame 1; hitboxes and cursors stretch
	 * every slot to this size.
	 */
	private int cellWidth = 1;
	private int cellHeight = 1;
	public static boolean[][] owned = new boolean[5][];
	private Popup popup = null;
	private int selectedType;
	private int selectedItem;
	/**
	 * 1 buys the selected item, 2 sells it and 3 leaves the shop, applied when a mode-0 popup is
	 * confirmed.
	 */
	private int popupAction;
	/**
	 * 0 waits for confirm (32768) or cancel (65536), and 1 only waits for 32768 to dismiss.
	 */
	private int popupMode;
	/**
	 * Set while the leave-shop popup is up; it hides the grid and drops the hitboxes.
	 */
	private boolean cursorSuppressed = false;
	public Dialog dialog = null;
	/**
	 * 16.16 slide position of the dialog: 65536 is fully off the right edge and 0 is in place.
	 */
	private int dialogTimer;
	/**
	 * 1 slides in, 2 waits for key 32768, 3 slides out, and 6 removes the dialog and applies
	 * dialogAction.
	 */
	private int dialogState;
	private int dialogAction;
	/**
	 * 0 opens the intro dialog, 4 waits for it, 1 slides in, 2 is interactive, 3 slides out, and 5
	 * waits for the summary dialog.
	 */
	private int state = 0;
	private int slideTimer;
	private int slideSpeed;

	/**
	 * Slide duration: slideSpeed is one divided by this value, so a full slide takes 0.3 units of
	 * accumulated frameTime.
	 */
	private final static int slideFactor = FixedPoint.parse("0.3");
	private static int cellPadding = 3;
	/**
	 * Recomputed in the constructor as the larger of the font height and the height of icon 3; the
	 * footer texts and the bottom of the dialog use it.
	 */
	private static int footerHeight = 16;

	// Index passed to the summary text, cycling through 0-9.
	private int tipIndex = 0;

	/**
	 * Last constructed screen, used by the static touch handler.
	 */
	private static ShopScreen instance;

	/**
	 * Set while an item prompt is open so handleTouch ignores taps behind it.
	 */
	private static boolean dialogOpen = false;

	/**
	 * Order matters: item counts and arrays must exist before prices, resetOwnership and
	 * buildItems, and the sheet clips must be fetched before buildItems creates cells from them.
	 */
	public ShopScreen() {
		super(3, "ShopScreen");
		new Grid(5);
		instance = this;
		itemCounts[0] = 5;
		itemCounts[1] = 5;
		itemCounts[2] = 5;
		itemCounts[3] = 5;
		itemCounts[4] = 2;
		for (int category = 0; category < 5; category++) {
			int itemCount = itemCounts[category];
			itemButtons[category] = new ShopCell[itemCount];
			itemLabels[category] = new TextLabel[itemCount];
			itemPriceLabels[category] = new TextLabel[itemCount];
			itemPrices[category] = new int[itemCount];
			owned[category] = new boolean[itemCount];
		}
		itemPrices[0][0] = 166;
		itemPrices[0][1] = 240;
		itemPrices[0][2] = 500;
		itemPrices[0][3] = 830;
		itemPrices[0][4] = 1700;
		itemPrices[1][0] = 48;
		itemPrices[1][1] = 170;
		itemPrices[1][2] = 240;
		itemPrices[1][3] = 610;
		itemPrices[1][4] = 1070;
		itemPrices[2][0] = 40;
		itemPrices[2][1] = 90;
		itemPrices[2][2] = 140;
		itemPrices[2][3] = 270;
		itemPrices[2][4] = 540;
		itemPrices[3][0] = 50;
		itemPrices[3][1] = 110;
		itemPrices[3][2] = 260;
		itemPrices[3][3] = 400;
		itemPrices[3][4] = 700;
		itemPrices[4][0] = 400;
		itemPrices[4][1] = 800;
		resetOwnership();
		sheet = new SpriteSheet("/shop.is", false);
		shopPanel = sheet.getClip("shop-panel");
		typeIcon = sheet.getClip("type-icon");
		itemIcons[0] = sheet.getClip("rod-icon");
		itemIcons[1] = sheet.getClip("reel-icon");
		itemIcons[2] = sheet.getClip("line-icon");
		itemIcons[3] = sheet.getClip("lure-icon");
		itemIcons[4] = sheet.getClip("special-icon");
		// Frame 1 is the owned-slot frame; its size becomes the common slot size.
		cellWidth = shopPanel.frameWidth(1);
		cellHeight = shopPanel.frameHeight(1);
		buildItems();
		setSpan(0, 0, 0);
		setSpan(1, 3, -1);
		setSpan(2, 1, 1);
		setCell(1, 0, rodTab, 1, cellPadding);
		setCell(1, 1, moneyText, 1, cellPadding);
		refresh();
		shopGrid.setSpan(0, 5, 3);
		shopGrid.setSpan(1, 1, 1);
		shopGrid.setSpan(2, 1, 6);
		shopGrid.setSpan(3, 6, 3);
		shopGrid.setSpan(4, 6, 3);
		shopGrid.setSpan(5, 1, 1);
		// The five category tabs fill shopGrid column 0, rows 0 to 4.
		for (int i = 0; i < 5; i++) {
			shopGrid.setCell(0, i, categoryTabs[i], 1, cellPadding);
		}
		refreshCategory();
		selectCategory(0);
		cursorLevel = 2;
		cursorStep = 0;
		cursorItemType = 0;
		cursorItem = 0;
		syncCursorPosition();
		refreshCursorView();
		state = 0;
		// Both timers start at 65536, meaning fully off screen.
		slideTimer = 65536;
		dialogTimer = 65536;
		// 2^32 divided by a 16.16 value gives its 16.16 reciprocal; 0.3 becomes about 3.33.
		slideSpeed = (int) (4294967296L / slideFactor);
		// The shop starts parked against the right edge until state 1 slides it in.
		bounds.x = (short) (Display.width - 1);
		footerHeight = TextDraw.fontMetrics.height() > GameState.icons.height(3) ? (int) TextDraw.fontMetrics.height() : (int) GameState.icons.height(3);
	}

	/**
	 * The sheet and images must be loaded before render draws background and mascotImage;
	 * unloadResources drops them again.
	 */
	public final void loadResources() {
		Application.prepareLoad();
		sheet.load();
		background = SpriteSheet.loadImage("/shop.png");
		mascotImage = SpriteSheet.loadImage("/billy-bob.png");
		super.loadResources();
		returnToMenu();
	}

	public final void unloadResources() {
		background = null;
		mascotImage = null;
		sheet.unload();
	}

	// Switches to scene 7 while the game is loaded and the display is not paused.
	private static void returnToMenu() {
		if (GameState.loaded && !Display.paused && SceneRouter.currentScene != 7) {
			SceneRouter.navigate(0, 7, true);
		}
	}

	/**
	 * Rebuilds every cell and label from the current money, text tables and prices; itemCounts and
	 * itemIcons must already be set.
	 */
	public final void buildItems() {
		Font font = TextDraw.font;
		moneyText = new TextLabel(font, "$" + GameSequence.totalMoney);
		footerText = new TextLabel(font, "" + Texts.text(232) + "");
		new TextLabel(font, "" + Texts.text(233) + "");
		rodTab = new SpriteCell(shopPanel, 0);
		new SpriteCell(shopPanel, 0);
		lockedButton = new SpriteCell(shopPanel, 2);
		ownedButton = new SpriteCell(shopPanel, 1);
		unaffordableButton = new SpriteCell(shopPanel, 3);
		for (int type = 0; type < 5; type++) {
			int itemCount = itemCounts[type];
			categoryTabs[type] = new SpriteCell(typeIcon, type);
			TextLabel[] labelStorage = categoryLabels;
			int categoryIndex = type;
			String categoryText;
			switch (type) {
				case 0:
					categoryText = "" + Texts.text(205) + "";
					break;
				case 1:
					categoryText = "" + Texts.text(206) + "";
					break;
				case 2:
					categoryText = "" + Texts.text(207) + "";
					break;
				case 3:
					categoryText = "" + Texts.text(208) + "";
					break;
				case 4:
					categoryText = "" + Texts.text(209) + "";
					break;
				default:
					categoryText = "?";
					break;
			}
			labelStorage[categoryIndex] = new TextLabel(font, categoryText);
			for (int item = 0; item < itemCount; item++) {
				itemButtons[type][item] = new SpriteCell(itemIcons[type], item);
				itemLabels[type][item] = new TextLabel(font, itemName(type, item) + "  $" + itemPrices[type][item]);
				// Two-thirds price, truncated: 166 becomes 332 / 3 = 110.
				int discountedPrice = (itemPrices[type][item] << 1) / 3;
				itemPriceLabels[type][item] = new TextLabel(font, itemName(type, item) + "  $" + discountedPrice);
			}
		}
	}

	/**
	 * Mounts shopGrid into root cell (2,0) and resets the view to category 0.
	 */
	private void refreshCategory() {
		setGrid(2, 0, shopGrid, 1, 1);
		selectCategory(0);
		cursorItemType = 0;
		refresh();
	}

	/**
	 * Splits a category's items across shopGrid columns 3 and 4 and centres each run in rows 1..5.
	 * With 5 items, column 3 gets 3 items at rows 2..4 (scrollStart 1, scrollEnd 3) and column 4
	 * gets 2 items at rows 2..3. With 2 items, each column gets one item at row 3.
	 */
	private void selectCategory(int category) {
		ShopCell[] cells = itemButtons[category];
		int itemCount = itemCounts[category];
		leftColumnCount = itemCount >> 1;
		rightColumnCount = itemCount - leftColumnCount;
		// Shift binds looser than minus, so this is (5 - rightColumnCount) / 2.
		scrollStart = 5 - rightColumnCount >> 1;
		scrollEnd = scrollStart + rightColumnCount - 1;
		scrollStartRight = 5 - leftColumnCount >> 1;
		scrollEndRight = scrollStartRight + leftColumnCount - 1;
		for (int i = 0; i < 5; i++) {
			if ((i < scrollStart) || (i > scrollEnd)) {
				shopGrid.setCell(3, i + 1, null, 1, cellPadding);
			} else {
				shopGrid.setCell(3, i + 1, cells[i - scrollStart], 1, cellPadding);
			}
		}
		shopGrid.setCell(3, 0, null, 0, 0);
		for (int i = 0; i < 5; i++) {
			if ((i < scrollStartRight) || (i > scrollEndRight)) {
				shopGrid.setCell(4, i + 1, null, 4, cellPadding);
			} else {
				shopGrid.setCell(4, i + 1, cells[rightColumnCount + i - scrollStartRight], 4, cellPadding);
			}
		}
		// With an odd count the columns differ in length, so column 4 gets padding at rows 0 and 5
		// with its own alignment arguments.
		if (rightColumnCount != leftColumnCount) {
			shopGrid.setCell(4, 0, null, 1, cellPadding);
			shopGrid.setCell(4, 5, null, 3, cellPadding);
		} else {
			shopGrid.setCell(4, 0, null, 0, 0);
		}
		shopGrid.setCell(1, 0, categoryLabels[category], 1, cellPadding);
		refresh();
		// Dropping the hitboxes makes the next state-2 render rebuild them for the new layout.
		KeyInput.hitboxes = null;
	}

	/**
	 * Returns null for an empty cell. Unless skipCentering is set, the box grows to the full slot
	 * size centred on the cell and moves into shopGrid's frame. For example, a 30-wide cell in a
	 * 40-wide slot moves 5 left and becomes 39 wide.
	 */
	private Hitbox cellHitbox(Grid grid, int col, int row, boolean skipCentering) {
		ShopCell cell = grid.cells[col][row];
		if (cell != null) {
			int cellX = cell.bounds.x;
			int cellWidth = cell.bounds.width;
			int cellY = cell.bounds.y;
			int cellHeight = cell.bounds.height;
			if (!skipCentering) {
				int centeredWidth = cellWidth;
				cellWidth = this.cellWidth - 1;
				int centeredHeight = cellHeight;
				cellHeight = this.cellHeight - 1;
				cellX -= this.cellWidth - centeredWidth >> 1;
				cellY -= this.cellHeight - centeredHeight >> 1;
			}
			if (!skipCentering) {
				cellX += shopGrid.bounds.x;
				cellY += shopGrid.bounds.y;
			}
			return new Hitbox(cellX, cellY, cellWidth, cellHeight);
		}
		return null;
	}

	/**
	 * Draws the background, then the tabs, item slots and cursor, then the mascot, the grid
	 * contents, and last the popup, dialog or footer hints.
	 */
	public final void render(Graphics graphics) {
		boolean showGrid = state == 2 || state == 1 || state == 3;
		if (cursorSuppressed) {
			showGrid = false;
		}
		if (state == 2 && !cursorSuppressed) {
			if (KeyInput.hitboxes == null) {
				System.out.println("cursorLevel = " + instance.cursorLevel);
				System.out.println("cursorItemType = " + instance.cursorItemType);
				System.out.println("cursorItem = " + instance.cursorItem);
				System.out.println("cursorItemX = " + instance.cursorItemX);
				System.out.println("cursorItemY = " + instance.cursorItemY);
				// Hitbox layout that handleTouch depends on: 0 is root cell (1,0), 1-5 are the
				// tabs, 6-10 are column 3 rows 1-5, and 11-15 are column 4 rows 1-5; empty cells
				// leave null entries.
				KeyInput.hitboxes = new Hitbox[16];
				KeyInput.hitboxes[0] = cellHitbox(this, 1, 0, true);
				for (int i = 0; i < 5; i++) {
					System.out.println("i" + i);
					KeyInput.hitboxes[i + 1] = cellHitbox(shopGrid, 0, i, false);
					KeyInput.hitboxes[6 + i] = cellHitbox(shopGrid, 3, i + 1, false);
					KeyInput.hitboxes[11 + i] = cellHitbox(shopGrid, 4, i + 1, false);
				}
			}
		} else {
			KeyInput.hitboxes = null;
		}
		graphics.drawImage(background, 0, 0, 20);
		if (showGrid) {
			for (int i = 0; i < 5; i++) {
				drawCell(graphics, shopGrid, 0, i, false, ownedButton);
			}
			int type = cursorItemType;
			// slot counts items in placement order: column 3 first, then column 4, the same order
			// selectCategory uses.
			int slot = 0;
			for (int col = scrollStart; col <= scrollEnd; col++) {
				ShopCell cell = slotFor(type, slot);
				drawCell(graphics, shopGrid, 3, col + 1, false, cell);
				slot++;
			}
			for (int col = scrollStartRight; col <= scrollEndRight; col++) {
				ShopCell cell = slotFor(type, slot);
				drawCell(graphics, shopGrid, 4, col + 1, false, cell);
				slot++;
			}
			if (state == 2) {
				// Grey from 128 to 255 copied into R, G and B; shimmerLevel 255 gives 255, which
				// is white.
				int cursorColor1 = 128 + (shimmerLevel >> 1);
				cursorColor1 = cursorColor1 | cursorColor1 << 8 | cursorColor1 << 16;
				// The inactive tabs and root cells get a filled square and the focused one gets
				// the pulsing outline.
				switch (cursorLevel) {
					case 1:
						for (int i = 0; i < 5; i++) {
							if (i != cursorItemType) {
								drawCursor(graphics, shopGrid, 0, i, false, 0, true);
							}
						}
						drawCursor(graphics, this, 1, 0, true, cursorColor1, false);
						break;
					case 2:
						drawCursor(graphics, this, 1, 2, true, 0, true);
						drawCursor(graphics, shopGrid, 0, cursorItemType, false, cursorColor1, false);
						break;
					case 3:
						drawCursor(graphics, this, 1, 2, true, 0, true);
						for (int i = 0; i < 5; i++) {
							if (i != cursorItemType) {
								drawCursor(graphics, shopGrid, 0, i, false, 0, true);
							}
						}
						drawCursor(graphics, shopGrid, cursorItemY + 3, cursorItemX + 1, false, cursorColor1, false);
						break;
				}
			}
		}
		// Drawn after the slots but before super.render, so grid contents paint over the mascot.
		graphics.drawImage(mascotImage, 99, 203, 20);
		if (showGrid) {
			super.render(graphics);
			drawCell(graphics, this, 1, 0, true, footerText);
		}
		int textHeight = footerHeight;
		int textY = Display.height - textHeight;
		if (popup != null) {
			// Black backing with an 8-pixel margin around the popup, clamped to the screen when
			// too wide.
			int popupX = popup.frame.x - 8;
			int popupY = popup.frame.y - 8;
			int popupWidth = popup.frame.width + 16;
			int popupHeight = popup.frame.height + 16;
			if (popupWidth >= Display.width) {
				System.out.println("width wider sorting");
				popupWidth = Display.width - 1;
				popupX = 0;
			}
			graphics.setColor(0);
			graphics.fillRect(popupX, popupY, popupWidth, popupHeight);
			graphics.setColor(0xFFFFFF);
			graphics.drawRect(popupX, popupY, popupWidth, popupHeight);
			popup.paint(graphics);
			if (popupMode == 0) {
				TextDraw.draw(graphics, 0, "" + Texts.text(96) + "", textY, textHeight, 0, 0);
				TextDraw.draw(graphics, 1, "" + Texts.text(97) + "", textY, textHeight, 0, 1);
			} else if (popupMode == 1) {
				TextDraw.draw(graphics, 0, "" + Texts.text(92) + "", textY, textHeight, 0, 0);
			}
		} else if (dialog != null) {
			dialog.paint(graphics);
			if (dialogState == 2) {
				TextDraw.draw(graphics, 0, "" + Texts.text(92) + "", textY, textHeight, 0, 0);
				// When the dialog text is taller than its box, icon 3 is centred in the footer and
				// nothing else is drawn.
				if (dialog.content.frame.height > dialog.bounds.height) {
					GameState.icons.draw(graphics, 3, (Display.width - GameState.icons.width(3)) / 2, textY + (textHeight - GameState.icons.height(3) >> 1));
					return;
				}
			}
		} else {
			TextDraw.draw(graphics, 1, "" + Texts.text(99) + "", textY, textHeight, 0, 2);
			if (cursorLevel == 3) {
				TextDraw.draw(graphics, 0, "" + Texts.text(100) + "", textY, textHeight, 0, 3);
			}
		}
	}

	/**
	 * Positions the shared cell over grid.cells[col][row], centred, then adds shopGrid's offset
	 * (unless skipCentering) and the root offset. One ownedButton, lockedButton or
	 * unaffordableButton instance is drawn for many slots, so its bounds are rewritten before
	 * every draw.
	 */
	private void drawCell(Graphics graphics, Grid grid, int col, int row, boolean skipCentering, ShopCell cell) {
		int centerX;
		int centerY;
		ShopCell sourceCell = grid.cells[col][row];
		if (sourceCell == null) {
			return;
		}
		centerX = sourceCell.bounds.width - cell.bounds.width >> 1;
		centerY = sourceCell.bounds.height - cell.bounds.height >> 1;
		cell.bounds.x = (short) (sourceCell.bounds.x + (short) centerX);
		cell.bounds.y = (short) (sourceCell.bounds.y + (short) centerY);
		if (!skipCentering) {
			cell.bounds.x += shopGrid.bounds.x;
			cell.bounds.y += shopGrid.bounds.y;
		}
		cell.bounds.x += bounds.x;
		cell.bounds.y += bounds.y;
		cell.draw(graphics);
	}

	/**
	 * Uses the same slot-size expansion as cellHitbox. forceSquare draws a filled block through
	 * SpriteDrawer and resets any pending clip; otherwise three nested rectangles give a 3-pixel
	 * outline.
	 */
	private void drawCursor(Graphics graphics, Grid grid, int col, int row, boolean skipCentering, int color, boolean forceSquare) {
		int cellX;
		int cellY;
		int cellWidth;
		int cellHeight;
		ShopCell cell = grid.cells[col][row];
		if (cell == null) {
			return;
		}
		cellX = cell.bounds.x;
		cellWidth = cell.bounds.width;
		cellY = cell.bounds.y;
		cellHeight = cell.bounds.height;
		if (!skipCentering) {
			int centeredWidth = cellWidth;
			cellWidth = this.cellWidth - 1;
			int centeredHeight = cellHeight;
			cellHeight = this.cellHeight - 1;
			cellX -= this.cellWidth - centeredWidth >> 1;
			cellY -= this.cellHeight - centeredHeight >> 1;
		}
		if (!skipCentering) {
			cellX += shopGrid.bounds.x;
			cellY += shopGrid.bounds.y;
		}
		if (forceSquare) {
			SpriteDrawer.draw(graphics, color, cellX, cellY, cellWidth, cellHeight);
			if (ClipState.clipPending) {
				graphics.setClip(0, 0, Display.width << 1, Display.height << 1);
				ClipState.clipPending = false;
			}
		} else {
			graphics.setColor(color);
			graphics.drawRect(cellX, cellY, cellWidth, cellHeight);
			graphics.drawRect(cellX + 1, cellY + 1, cellWidth - 2, cellHeight - 2);
			graphics.drawRect(cellX + 2, cellY + 2, cellWidth - 4, cellHeight - 4);
		}
	}

	/**
	 * Picks the slot frame: owned first, then unaffordable when the price exceeds totalMoney, and
	 * lockedButton otherwise.
	 */
	private ShopCell slotFor(int category, int item) {
		if (owned[category][item]) {
			return ownedButton;
		}
		if (itemPrices[category][item] > GameSequence.totalMoney) {
			return unaffordableButton;
		}
		return lockedButton;
	}

	/**
	 * Runs once per frame: popup handling first, then the dialog, then the shop state; it repaints
	 * every frame.
	 */
	public final void update() {
		returnToMenu();
		if (popup != null) {
			if (popupMode == 1) {
				if (KeyInput.isPressed(32768)) {
					popup = null;
					KeyInput.popupHitboxes = new Hitbox[2];
					dialogOpen = false;
					Display.repaint();
				}
			} else if (popupMode == 0) {
				if (KeyInput.isPressed(32768)) {
					popup = null;
					KeyInput.popupHitboxes = new Hitbox[2];
					dialogOpen = false;
					Display.repaint();
					// Action 3 leaves: state 3 starts the slide out.
					if (popupAction == 3) {
						cursorSuppressed = false;
						state = 3;
						GameApp.resume();
					} else {
						int category = selectedType;
						int item = selectedItem;
						int price = itemPrices[category][item];
						if (popupAction == 1) {
							owned[category][item] = true;
							// Buying subtracts the full price; selling adds back two thirds, so
							// 1700 returns 1133.
							GameSequence.totalMoney -= price;
							refreshMoney();
						} else if (popupAction == 2) {
							owned[category][item] = false;
							GameSequence.totalMoney += (price << 1) / 3;
							refreshMoney();
							refreshCursorView();
							refreshCursorItem();
						}
					}
				} else if (KeyInput.isPressed(65536)) {
					popup = null;
					cursorSuppressed = false;
					KeyInput.popupHitboxes = new Hitbox[2];
					dialogOpen = false;
					Display.repaint();
				}
			}
		} else if (dialog != null) {
			switch (dialogState) {
				case 1:
					// dialogTimer falls by slideSpeed × frameTime until it reaches 0, then the
					// dialog waits for input.
					dialogTimer -= fixedMul(slideSpeed, Application.frameTime);
					if (dialogTimer <= 0) {
						dialogTimer = 0;
						dialogState = 2;
					}
					dialog.bounds.x = scaleToWidth(dialogTimer, true);
					break;
				case 2:
					if (KeyInput.isPressed(32768)) {
						dialogState = 3;
					}
					break;
				case 3:
					dialogTimer += fixedMul(slideSpeed, Application.frameTime);
					if (dialogTimer >= 65536) {
						dialogTimer = 65536;
						dialogState = 6;
					}
					dialog.bounds.x = scaleToWidth(dialogTimer, false);
					break;
				// Action 4 (intro dialog) starts the slide-in. Action 5 (summary dialog) resets
				// the cursor and layout to category 0, saves, and hands control back to the app
				// screen.
				case 6:
					dialog = null;
					switch (dialogAction) {
						case 4:
							state = 1;
							refreshMoney();
							break;
						case 5:
							state = 0;
							refreshCategory();
							selectCategory(0);
							cursorLevel = 2;
							cursorStep = 0;
							cursorItemType = 0;
							cursorItem = 0;
							syncCursorPosition();
							refreshCursorView();
							refreshCategory();
							selectCategory(0);
							cursorSuppressed = false;
							GameApp.screen.popup.clear();
							Persistence.save();
							GameApp.screen.show(GameApp.screen.dialog, null);
							GameApp.screen.show(GameApp.screen.popup, false);
							break;
					}
					break;
			}
		} else {
			switch (state) {
				case 0: {
					// State 4 has no case here, so the shop stays idle until the intro dialog ends
					// with action 4.
					state = 4;
					bounds.x = (short) (Display.width - 1);
					String isFirstVisit;
					// Early days of the first competition get fixed texts; later visits append a
					// random hint.
					if (GameSequence.competitionIndex == 0 && GameSequence.dayIndex <= 1) {
						isFirstVisit = "" + Texts.text(245) + "";
					} else if (GameSequence.competitionIndex == 0 && GameSequence.dayIndex == 2) {
						isFirstVisit = "" + Texts.text(246) + "";
					} else {
						int extraHintIndex = Random.nextInt(0, 13);
						isFirstVisit = "" + Texts.text(244) + "\n\n" + GameSequence.getHintText(extraHintIndex);
					}
					showDialog(isFirstVisit, true, 4);
					break;
				}
				case 1:
					slideTimer -= fixedMul(slideSpeed, Application.frameTime);
					if (slideTimer <= 0) {
						slideTimer = 0;
						state = 2;
					}
					// Eased slide: the squared timer makes the shop decelerate as it arrives.
					bounds.x = scaleToWidth(slideTimer, true);
					break;
				case 2: {
					if (KeyInput.isPressed(65536)) {
						String shopClosedMsg = "" + Texts.text(237) + "";
						int shopClosedMode = 3;
						showPopup(shopClosedMsg, 0, shopClosedMode);
						cursorSuppressed = true;
						Display.repaint();
						break;
					} else {
						// Advances at 2.0 per unit of frameTime, so one pulse lasts 0.5 units
						// before wrapping to 0.
						spinTimer += fixedMul(FixedPoint.parse("2.0"), Application.frameTime);
						if (spinTimer > 0x10000) {
							spinTimer = 0;
						}
						// Triangle wave from 0 to 0xFF over one spin period.
						int shimmer;
						if (spinTimer > 32768) {
							shimmer = fixedMul(0xff0000, 2 * (65536 - spinTimer));
						} else {
							shimmer = fixedMul(0xff0000, 2 * spinTimer);
						}
						// Rounds toward zero for negative values. For spinTimer 16384:
						// fixedMul(0xff0000, 32768) is 0x7f8000, which gives 127.
						shimmerLevel = shimmer < 0 ? -(-shimmer >> 16) : shimmer >> 16;
					}
					switch (cursorLevel) {
						case 1:
							if (KeyInput.isPressed(2)) {
								cursorStep = 0;
							}
							if (KeyInput.isPressed(8)) {
								cursorLevel = 2;
							}
							break;
						case 2:
							int prev = cursorItemType;
							// Key codes 2 and 4 step the tab within 0..4 and relayout the item
							// columns.
							if (KeyInput.isPressed(2) && cursorItemType > 0) {
								cursorItemType--;
							} else if (KeyInput.isPressed(4) && cursorItemType < 4) {
								cursorItemType++;
							}
							if (cursorItemType != prev) {
								refreshCursorItem();
							}
							if (KeyInput.isPressed(8)) {
								cursorLevel = 3;
								cursorItem = 0;
								syncCursorPosition();
								refreshCursorView();
								break;
							} else if (KeyInput.isPressed(1)) {
								break;
							}
							break;
						case 3:
							// Horizontal moves stay inside the occupied rows of the current
							// column. Key 8 moves to column 4 and clamps to its last row if that
							// cell is empty; with 5 items, row index 3 in column 3 becomes 2.
							if (cursorItemY == 0) {
								if (KeyInput.isPressed(2) && cursorItemX > scrollStart) {
									cursorItemX--;
								} else if (KeyInput.isPressed(4) && cursorItemX < scrollEnd) {
									cursorItemX++;
								} else if (KeyInput.isPressed(8)) {
									cursorItemY = 1;
									if (shopGrid.cells[4][cursorItemX + 1] == null) {
										cursorItemX = scrollEndRight;
									}
								} else if (KeyInput.isPressed(1)) {
									cursorLevel = 2;
									refreshCursorView();
								}
							} else if (KeyInput.isPressed(2) && cursorItemX > scrollStartRight) {
								cursorItemX--;
							} else if (KeyInput.isPressed(4) && cursorItemX < scrollEndRight) {
								cursorItemX++;
							} else if (KeyInput.isPressed(1)) {
								cursorItemY = 0;
								if (shopGrid.cells[3][cursorItemX + 1] == null) {
									cursorItemX = scrollStart - 1;
								}
							}
							// Converts the position back to an item index: column 3 gives X -
							// scrollStart, and column 4 adds rightColumnCount. With 5 items,
							// column 4 row index 1 gives item 3.
							int previousCursorItem = cursorItem;
							if (cursorItemY == 0) {
								cursorItem = cursorItemX - scrollStart;
							} else {
								cursorItem = cursorItemX - scrollStartRight + rightColumnCount;
							}
							if (cursorItem != previousCursorItem) {
								refreshCursorView();
							}
							if (KeyInput.isPressed(32768)) {
								showItemPrompt(cursorItemType, cursorItem);
								Display.repaint();
							}
							break;
					}
					break;
				}
				// After sliding out, shows the summary dialog; tipIndex cycles 0..9 across visits.
				case 3:
					slideTimer += fixedMul(slideSpeed, Application.frameTime);
					if (slideTimer >= 65536) {
						slideTimer = 65536;
						state = 5;
						String summaryText = "" + Texts.text(249) + "\n" + GameSequence.getStageName(tipIndex) + "\n\n" + Texts.text(362) + "";
						tipIndex++;
						if (tipIndex >= 10) {
							tipIndex = 0;
						}
						showDialog(summaryText, true, 5);
					}
					bounds.x = scaleToWidth(slideTimer, false);
					break;
			}
		}
		Display.repaint();
		super.update();
	}

	/**
	 * Inverse of the mapping in update: with 5 items, item 3 gives X = 3 - 3 + 1 = 1 and Y = 1.
	 */
	private void syncCursorPosition() {
		if (cursorItem < rightColumnCount) {
			cursorItemX = cursorItem + scrollStart;
			cursorItemY = 0;
		} else {
			cursorItemX = cursorItem - rightColumnCount + scrollStartRight;
			cursorItemY = 1;
		}
	}

	public final void refreshCursorItem() {
		selectCategory(cursorItemType);
	}

	/**
	 * Shows the current item's name-and-price label in shopGrid (5,0) only at cursor level 3.
	 */
	private void refreshCursorView() {
		if (cursorLevel != 3) {
			shopGrid.setCell(5, 0, null, 1, cellPadding);
		} else {
			shopGrid.setCell(5, 0, itemLabels[cursorItemType][cursorItem], 1, cellPadding);
		}
		refresh();
	}

	// Rebuilds the money label after a purchase or sale.
	private void refreshMoney() {
		// A new label is built because the text is fixed at construction.
		moneyText = new TextLabel(TextDraw.font, "$" + GameSequence.totalMoney);
		setCell(1, 1, moneyText, 1, cellPadding);
		refresh();
	}

	/** Returns the localised name string for a shop item, or "?" if unknown. */
	public static String itemName(int category, int item) {
		switch (category) {
			case 0: // Rod
				switch (item) {
					case 0:
						return "" + Texts.text(210) + "";
					case 1:
						return "" + Texts.text(211) + "";
					case 2:
						return "" + Texts.text(212) + "";
					case 3:
						return "" + Texts.text(213) + "";
					case 4:
						return "" + Texts.text(214) + "";
				}
				break;
			case 1: // Reel
				switch (item) {
					case 0:
						return "" + Texts.text(215) + "";
					case 1:
						return "" + Texts.text(216) + "";
					case 2:
						return "" + Texts.text(217) + "";
					case 3:
						return "" + Texts.text(218) + "";
					case 4:
						return "" + Texts.text(219) + "";
				}
				break;
			case 2: // Line
				switch (item) {
					case 0:
						return "" + Texts.text(220) + "";
					case 1:
						return "" + Texts.text(221) + "";
					case 2:
						return "" + Texts.text(222) + "";
					case 3:
						return "" + Texts.text(223) + "";
					case 4:
						return "" + Texts.text(224) + "";
				}
				break;
			case 3: // Lure
				switch (item) {
					case 0:
						return "" + Texts.text(225) + "";
					case 1:
						return "" + Texts.text(226) + "";
					case 2:
						return "" + Texts.text(227) + "";
					case 3:
						return "" + Texts.text(228) + "";
					case 4:
						return "" + Texts.text(229) + "";
				}
				break;
			case 4: // Special
				switch (item) {
					case 0:
						return "" + Texts.text(230) + "";
					case 1:
						return "" + Texts.text(231) + "";
				}
				break;
		}
		return "?";
	}

	/** Returns whether item {@code tier} of category 3 has been purchased. */
	public static boolean isTierOwned(int tier) {
		return owned[3][tier];
	}

	/** Returns whether special item 0 (category 4) has been purchased. */
	public static boolean isRodOwned() {
		return owned[4][0];
	}

	/** Returns whether special item 1 (category 4) has been purchased. */
	public static boolean isReelOwned() {
		return owned[4][1];
	}

	/**
	 * Owned items and unaffordable items get an acknowledge-only popup. Only a buyable item
	 * records selectedType and selectedItem, which the confirmed action-1 popup then uses.
	 */
	private void showItemPrompt(int category, int item) {
		int price = itemPrices[category][item];
		if (owned[category][item]) {
			String ownedPrompt = itemName(category, item) + "\n\n" + itemDescription(category, item) + "\n\n" + "" + Texts.text(240) + "";
			showPopup(ownedPrompt, 1, 0);
		} else if (price > GameSequence.totalMoney) {
			String notEnoughMsg = "" + Texts.text(238) + "";
			showPopup(notEnoughMsg, 1, 0);
		} else {
			selectedType = category;
			selectedItem = item;
			String purchasePrompt = itemName(category, item) + "\n\n" + itemDescription(category, item) + "\n\n" + "" + Texts.text(235) + "";
			showPopup(purchasePrompt, 0, 1);
		}
		dialogOpen = true;
	}

	/**
	 * Creates a fresh popup 8 pixels in from each side; render adds its own 8-pixel frame around
	 * it.
	 */
	private void showPopup(String text, int mode, int action) {
		popup = new Popup();
		popup.padding = cellPadding;
		popup.bounds.x = 8;
		popup.bounds.width = (short) (Display.width - 16);
		popup.clear();
		popup.setText(TextDraw.font, text);
		popup.show();
		popupMode = mode;
		popupAction = action;
	}

	/**
	 * Starts the dialog off the right edge below Display.scale(180) and sizes it to end at the
	 * footer; update slides it in.
	 */
	private void showDialog(String text, boolean isStartup, int action) {
		dialog = new Dialog();
		dialog.content.padding = cellPadding;
		dialog.bounds.x = (short) (Display.width - 1);
		dialog.bounds.y = (short) (Display.scale(180));
		dialog.bounds.height = (short) (Display.height - dialog.bounds.y - footerHeight);
		dialog.content.clear();
		dialog.content.setText(TextDraw.font, text);
		dialog.show();
		dialogState = 1;
		dialogTimer = 65536;
		dialogAction = action;
	}

	// Maps a 16.16 timer onto the screen width, squared when easing in, clamped to width - 1.
	private static short scaleToWidth(int timer, boolean easeIn) {
		// Timer 32768 with easeIn gives 32768² >> 16 = 16384, which on a 240-wide screen is x =
		// 60; without easeIn it is 120.
		int eased = easeIn ? (int) ((long) timer * timer >> 16) : timer;
		int scaled = eased * Display.width < 0 ? -(-(eased * Display.width) >> 16) : eased * Display.width >> 16;
		if (scaled > Display.width - 1) {
			scaled = Display.width - 1;
		}
		return (short) scaled;
	}

	// 16.16 fixed-point product, rounding the magnitude when the operands' bit 27 differs.
	private static int fixedMul(int a, int b) {
		// Example: fixedMul(131072, 32768) is 2 × 0.5, which gives 65536.
		return ((a ^ b) & 0x8000000) != 0 ? -(int) ((long) -a * b >> 16) : (int) ((long) a * b >> 16);
	}

	/**
	 * Same category and item layout as itemName; unknown pairs fall through to "?".
	 */
	public static String itemDescription(int category, int item) {
		switch (category) {
			case 0: // Rod
				switch (item) {
					case 0:
						return String.valueOf(Texts.text(274));
					case 1:
						return String.valueOf(Texts.text(275));
					case 2:
						return String.valueOf(Texts.text(276));
					case 3:
						return String.valueOf(Texts.text(277));
					case 4:
						return String.valueOf(Texts.text(278));
				}
				break;
			case 1: // Reel
				switch (item) {
					case 0:
						return String.valueOf(Texts.text(279));
					case 1:
						return String.valueOf(Texts.text(280));
					case 2:
						return String.valueOf(Texts.text(281));
					case 3:
						return String.valueOf(Texts.text(282));
					case 4:
						return String.valueOf(Texts.text(283));
				}
				break;
			case 2: // Line
				switch (item) {
					case 0:
						return String.valueOf(Texts.text(284));
					case 1:
						return String.valueOf(Texts.text(285));
					case 2:
						return String.valueOf(Texts.text(286));
					case 3:
						return String.valueOf(Texts.text(287));
					case 4:
						return String.valueOf(Texts.text(288));
				}
				break;
			case 3: // Lure
				switch (item) {
					case 0:
						return String.valueOf(Texts.text(289));
					case 1:
						return String.valueOf(Texts.text(290));
					case 2:
						return String.valueOf(Texts.text(291));
					case 3:
						return String.valueOf(Texts.text(292));
					case 4:
						return String.valueOf(Texts.text(293));
				}
				break;
			case 4: // Special
				switch (item) {
					case 0:
						return String.valueOf(Texts.text(294));
					case 1:
						return String.valueOf(Texts.text(295));
				}
				break;
		}
		return "?";
	}

	/**
	 * Returns the highest owned index in the given category, or -1 if nothing
	 * is owned.
	 */
	public static int lastOwnedIndex(int category) {
		// Scans downward, so the highest owned item wins; owned rod items 0 and 2 give 2.
		for (int i = itemCounts[category] - 1; i >= 0; i--) {
			if (owned[category][i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clears all ownership, then marks the first item of categories 0-3 as
	 * owned.
	 */
	public static void resetOwnership() {
		for (int type = 0; type < 5; type++) {
			for (int item = 0; item < itemCounts[type]; item++) {
				owned[type][item] = false;
			}
		}
		// Category 4 starts with nothing owned.
		owned[0][0] = true;
		owned[1][0] = true;
		owned[2][0] = true;
		owned[3][0] = true;
	}

	/**
	 * Ignores taps while hitboxes are unbuilt or a prompt is open, and acts on the first box hit.
	 * Index 0 opens the prompt for the item under the cursor, indexes 1-5 pick a tab, and 6-15
	 * pick an item. Example with 5 items: index 12 gives 12 - 11 - 1 + 3, which is item 3.
	 */
	public static void handleTouch(int touchX, int touchY) {
		for (int i = 0; KeyInput.hitboxes != null && !dialogOpen && i < KeyInput.hitboxes.length; i++) {
			if (KeyInput.hitboxes[i] != null && KeyInput.hitboxes[i].contains(touchX, touchY)) {
				if (i == 0) {
					if (instance.cursorLevel == 3) {
						instance.showItemPrompt(instance.cursorItemType, instance.cursorItem);
					}
				}
				if (i > 0 && i < 6) {
					int category = i - 1;
					if (instance.cursorItemType != category) {
						instance.cursorItemType = category;
						instance.refreshCursorItem();
					}
					if (instance.cursorLevel == 3) {
						instance.cursorLevel = 2;
						instance.refreshCursorView();
					}
				}
				if (i >= 6) {
					int item;
					if (i < 11) {
						item = i - 6 - instance.scrollStart;
					} else {
						item = i - 11 - instance.scrollStartRight + instance.rightColumnCount;
					}
					// Parsed as level 2 OR (level 3 AND a different item), so a tap on the already
					// selected item changes nothing and level 1 ignores item taps.
					if (instance.cursorLevel == 2 || instance.cursorLevel == 3 && instance.cursorItem != item) {
						instance.cursorLevel = 3;
						instance.cursorItem = item;
						instance.syncCursorPosition();
						instance.refreshCursorView();
					}
				}
				break;
			}
		}
	}

	/**
	 * Forwards pointer drags to the intro dialog only while it is waiting (state 4, dialogState
	 * 2), converting the pointer into display-relative coordinates.
	 */
	public static void routePointerDrag() {
		if (GameState.app.shop.state == 4 && GameState.app.shop.dialogState == 2 && GameState.app.shop.dialog != null && GameState.app.shop.dialog.touchArea.active) {
			GameState.app.shop.dialog.handleTouch(Display.pointerX - Display.offsetX, Display.pointerY - Display.offsetY);
		}
	}
}
