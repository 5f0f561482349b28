/*
 * Runs a shop menu where the player browses five item categories, buys items with
 * GameSequence.playerCash and keeps the ownership flags that other game code reads through the
 * static playerHas methods. The constructor fills the price table, resets the static inventory,
 * loads graphics and builds every label and icon before laying out the cells. After that, process
 * is called each frame and drives a state machine: shopkeeper intro text slides in, the menu wipes
 * in, the cursor moves through root, type and item levels, and a purchase goes through a yes/no
 * dialog. Quitting wipes the menu out, shows an outro tip and hands control to the map screen.
 * While dialogImage or bbLayout is non-null, it takes the frame's input instead of the state
 * machine, and paint draws it over the shop.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen's own rows hold the buy panel and cash label in row 1 and the nested itemSelectLayout
 * in row 2; init sets up all of them.
 */
public class ShopScreen extends CellLayout {
	
	// --- Constants ---

	public static final int numRods = 5;
	public static final int numReels = 5;
	public static final int numLines = 5;
	public static final int numLures = 5;
	public static final int numSpecials = 2;

	// --- Variables ---
	
	// Graphics:
	
	private ImageSet isShop;
	private ImageSequence gfxPanels;
	private ImageSequence gfxTypes;
	/**
	 * One icon sequence per category, indexed like numItems; frame j of gfxItems[i] is the icon
	 * for item j of that category.
	 */
	private ImageSequence[] gfxItems = new ImageSequence[5];
	private Image imgBackground;

	private Image imgBillyBob;

	// Containers for GUI elements:
	
	private GuiContainer controlMainBuy;
	private GuiContainer controlMainSell;
	private TextImage controlMainBuyText;
	private TextImage controlMainSellText;
	
	private GuiContainer controlPanelGrey;
	private GuiContainer controlPanelBlue;
	private GuiContainer controlPanelRed;
	/**
	 * Six rows: row 0 holds the five type icons, row 2 the type name, rows 3 and 4 the two item
	 * rows (item cells start at column 1), and row 5 the description of the item under the cursor.
	 */
	private CellLayout itemSelectLayout = new CellLayout(6);
	private GuiContainer[] controlItemTypes = new GuiContainer[5];
	
	private static final int numMissions = 3;
	private static final int cTopMissionRow = 1;
	private static final int cMissionDescRow = 4;
	private CellLayout missionSelectLayout = new CellLayout(numMissions + 2);
	
	private static final int cItemTopRow = 3;	
	private static final int cItemBottomRow = 4;	

	/**
	 * Values of cursorRoot; they are also the column in root row 1 that paint outlines or hatches
	 * through hilightCell.
	 */
	private static final int cRootBuy = 0;
	private static final int cRootSell = 2;
	
	/**
	 * Public and static, so it is shared by every ShopScreen instance and rewritten by each
	 * constructor.
	 */
	public static int[] numItems = new int[5];
	private GuiContainer[][] controlItem = new GuiContainer[5][];
	private TextImage controlMoney;
	private TextImage[] itemTypeNames = new TextImage[5];
	private TextImage[][] itemDescBuy = new TextImage[5][];
	private TextImage[][] itemDescSell = new TextImage[5][];
	/**
	 * Purchase price per [type][item], filled by setupItemPrices; sell prices are derived from
	 * these through getSellPrice.
	 */
	private int[][] itemPrice = new int[5][];

	/**
	 * Cursor depth: the root, then one of the five type icons, then an item within that type.
	 * updateCursor handles one level per frame, and paint picks the highlight style from this
	 * value.
	 */
	private static final int cCursorLevelNone = 0;
	private static final int cCursorLevelRoot = 1;
	private static final int cCursorLevelItemType = 2;
	private static final int cCursorLevelItem = 3;
	
	private int cursorLevel;
	private int cursorRoot;
	private int cursorItemType;
	private int cursorItem;
	private int cursorItemX;
	private int cursorItemY;
	private int cursorMission;
	/**
	 * cursorFlash is a 0..255 triangle wave produced by updateCursor; paint turns it into a grey
	 * between 128 and 255.
	 */
	private int cursorFlash = 0;
	private int fpCursorFlashTime = 0;
	
	/**
	 * Item row geometry set by setItemType: the item count in each row and the first and last
	 * cursor columns, 0-based, where the layout column is one higher.
	 */
	private int itemNumTopRow;
	private int itemNumBottomRow;
	private int itemFirstTopRow;
	private int itemFirstBottomRow;
	private int itemLastTopRow;
	private int itemLastBottomRow;
	/**
	 * Size of panel frame 1, set by loadGfx. hilightCell centres an outline of this size on item
	 * and type cells; the value 1 only applies until graphics load.
	 */
	private int cursorPanelSizeX = 1;
	private int cursorPanelSizeY = 1;

	// Items y/n:
	
	public static boolean[][] inventory = new boolean[5][];

	// Dialog:
	
	public TextScrollLayout dialogImage = null;
	
	private static final int cButtonsYesNo = 0;
	private static final int cButtonsOK = 1;

	private static final int cEventNone = 0;
	private static final int cEventBuy = 1;
	private static final int cEventSell = 2;
	private static final int cEventExit = 3;
	private static final int cEventDoneBBIntro = 4;
	private static final int cEventDoneBBOutro = 5;
	
	/**
	 * Item remembered between attemptBuyItem opening the confirm box and updateDialog applying the
	 * chosen event.
	 */
	private int attemptBuySellType;
	private int attemptBuySellIndex;
	private int yesEvent;
	private int buttonType;
	/**
	 * True while the quit confirmation is shown; paint hides the shop icons during that time.
	 */
	private boolean quitDialogActive = false;
	
	/**
	 * Non-null while the shopkeeper text panel is on screen. It has its own wipe state in bbState
	 * and fpBBTransWipe and dispatches bbEvent once it has wiped out.
	 */
	public TextScrollLayout bbLayout = null;

	private int fpBBTransWipe;
	private int bbState;
	private int bbEvent;
	
	// Machine:
	
	private static final int cStateInit = 0;
	private static final int cStateWipeIn = 1;
	private static final int cStateNormal = 2;
	private static final int cStateWipeOut = 3;
	private static final int cStateBBIntro = 4;
	private static final int cStateBBOutro = 5;
	private static final int cStateDone = 6;
	
	/**
	 * Init opens the intro text, WipeIn slides the menu in, Normal handles input, and WipeOut
	 * slides the menu out and opens the outro text. The BBIntro and BBOutro states only mark
	 * waiting, because process skips this switch while bbLayout exists.
	 */
	private int state = cStateInit;

	// Fade:
	
	private int fpFrontTransWipe;
	private int fpFrontTransWipeSpeed;
	/**
	 * Wipe duration in fixed point; init converts it into a per-time speed.
	 */
	private static final int fpFrontTransWipeTime = FixedPoint.stringToFP("0.3");
	
	// Constants:
	
	private static int cCentre = 3;
	/**
	 * Recomputed by the constructor as the larger of the small font height and the height of stick
	 * frame 3. It sets the height of the bottom button bar and limits dialog heights.
	 */
	private static int softkeyHeight = 16;
	
	// ############################### Functions ################################
	
	public ShopScreen() {
		
		super(3, "ShopScreen");
		
		// Set the number of selectable items of each category:
		
		numItems[0] = numRods;
		numItems[1] = numReels;
		numItems[2] = numLines;
		numItems[3] = numLures;
		numItems[4] = numSpecials;

		// Set prices and inventory values:

		for (int i=0;i<5;i++) {
			// Allocate each per-item table to its category's count. inventory is static, so this
			// replaces any ownership arrays left by an earlier instance.
			int num = numItems[i];
			controlItem[i] = new GuiContainer[num]; 
			itemDescBuy[i] = new TextImage[num]; 
			itemDescSell[i] = new TextImage[num]; 
			itemPrice[i] = new int[num];
			inventory[i] = new boolean[num];
		}
		
		// Prices must come before init, because setupMenuText bakes prices into the description
		// labels. resetInventory leaves a new ShopScreen with only the starting items.
		setupItemPrices();
		resetInventory();
		
		// Setup the menu:
		
		init();

		// Set the height of the softkeys:
		
		softkeyHeight = (ScreenStack.fontSmallTight.getFontHeight() > FrontEnd.instance.gfxStick.getRectHeight(3)) ?
				  			ScreenStack.fontSmallTight.getFontHeight() : FrontEnd.instance.gfxStick.getRectHeight(3);
	}
	
	// Proc funcs:
	
	public void open() {

		System.out.println("ShopScreen.open()");
		// Reloads the shop image set and the two full-screen images that close released, then
		// opens the layout and starts the music. paint draws imgBackground and imgBillyBob, so
		// open must run before the first paint.
		Application.setAppLoading();
		
		// Setup loading gfx:
		
		isShop.reloadImages();

		imgBackground = ImageSet.loadImage("/shop.png");

		imgBillyBob = ImageSet.loadImage("/billy-bob.png");
		
		// Open the menu:
		
		super.open();
		setupSound();
	}

	public void close() {
		
		// Releases the large images and the set's images; open loads them again.
		imgBackground = null;
		
		imgBillyBob = null;
		
		isShop.unloadImages();
	}

	public void setupSound() {
		
		// Called every frame from process. The currentSound check keeps tune 7 from restarting
		// each frame, and nothing starts while sound is off or the pause dialog is shown.
		int tune = 7;

		if(FrontEnd.sound && !BaseScreen.pauseDialogShown && SoundBank.currentSound != tune) {
			int loopCount = 0;
			SoundBank.play(0, tune, true, loopCount);
		}
	}

	private void init() {
		
		// Graphics must load before setupMenuText, which builds icons from gfxPanels, gfxTypes and
		// gfxItems, and both must finish before setCell places those controls.
		loadGfx();
		
		setupMenuText();
		
		// Set the root up:
	
		setRow(0,0,0);
		setRow(1,3,-1);
		setRow(2,1,1);
		
		// Set the root items:
		
		setCell(1, 0, controlMainBuy, 1, cCentre);
		setCell(1, 1, controlMoney, 1, cCentre);
		
		// Layout the menu:
		
		layout();
		
		// Setup the item select layout:
		
		itemSelectLayout.setRow(0, 5, 3);
		itemSelectLayout.setRow(1, 1, 0);
		itemSelectLayout.setRow(2, 1, 1);
		itemSelectLayout.setRow(3, 6, 3);
		itemSelectLayout.setRow(4, 6, 3);
		itemSelectLayout.setRow(5, 1, 1);
		
		// Add in the item type names:
		
		for(int i=0;i<5;i++)
			itemSelectLayout.setCell(0, i, controlItemTypes[i], 1, cCentre);

		// Reset the item select layout:
		
		setPanelBuy();
		setItemType(0);
	
		// Start at the root level on the buy view, type 0, item 0, with the item cursor position
		// derived from that index.
		cursorLevel = cCursorLevelRoot;
		cursorRoot = 0;
		cursorItemType = 0;
		cursorItem = 0;
		
		updateItemCursorFromIndex();
		updateItemText();
		
		// Setup the state & animator:
		
		state = cStateInit;

		// Fade:
		
		fpFrontTransWipe = 65536;
		fpBBTransWipe = 65536;
		// 2^32 divided by a 16.16 duration gives 65536 divided by the duration in 16.16, the rate
		// that covers the full 0..65536 span in that time. For example, a duration of 0.5 (32768)
		// gives 131072, which is 2.0 per unit of fp_deltatime.
		fpFrontTransWipeSpeed = (int)((4294967296L) / fpFrontTransWipeTime);
		// Park the menu just off the right edge before the intro.
		clipRect.x0 = (short)(BaseScreen.displayWidth - 1);
	}
	
	public void setupMenuText() {
		
		BitmapFont font = ScreenStack.fontSmall;

		// Built from the cash at this moment; updateMoneyText replaces it after each change.
		controlMoney = new TextImage(font, "$" + GameSequence.playerCash);
	
		controlMainBuyText = new TextImage(font, "" + MultiLingual.get(226) + "");
		controlMainSellText = new TextImage(font, "" + MultiLingual.get(227) + "");

		// Frame 0 backs both root buttons. Frames 1, 2 and 3 are the blue, grey and red
		// backgrounds that getBackgroundPanelForItem chooses between.
		controlMainBuy = new IconImage(gfxPanels, 0); 
		controlMainSell = new IconImage(gfxPanels, 0); 
		
		controlPanelGrey = new IconImage(gfxPanels, 2);
		controlPanelBlue = new IconImage(gfxPanels, 1);
		controlPanelRed = new IconImage(gfxPanels, 3);
		
		// Descriptions:

		for(int i=0;i<5;i++) {
			
			int num = numItems[i];
			
			controlItemTypes[i] = new IconImage(gfxTypes, i);
			itemTypeNames[i] = new TextImage(font, ShopScreen.strTypeName(i));
			for(int j=0;j<num;j++) {
				controlItem[i][j] = new IconImage(gfxItems[i], j);
				// Labels embed prices, so itemPrice must already be filled. Sell labels use
				// getSellPrice, for example a price of 240 shows 160.
				itemDescBuy[i][j] = new TextImage(font, ShopScreen.strItemName(i, j) + "  $" + itemPrice[i][j]);
				itemDescSell[i][j] = new TextImage(font, ShopScreen.strItemName(i, j) + "  $" + getSellPrice(itemPrice[i][j]) );
			}
		}
	}
	
	private void setPanelBuy() {

		// Puts itemSelectLayout into root row 2, rebuilds the rows for type 0 and re-lays out the
		// screen.
		setCell(2, 0, itemSelectLayout, 1, 1);
		setItemType(0);
		cursorItemType = 0;
		layout();
	}

	private void setPanelSell() {
		
		setCell(2, 0, itemSelectLayout, 1, 1);
		setItemType(0);
		cursorItemType = 0;
		layout();
	}

	private void setItemType(int t) {
		
		GuiContainer[] elements = controlItem[t];
		int numElements = numItems[t];
		
		// Splits the items over two rows with the extra one on top, each row centred in five
		// slots. For 5 items, bottom gets 5>>1 = 2 and top 3; top spans columns 1..3 and bottom
		// 1..2 (layout columns 2..4 and 2..3). For 2 items, each row holds one at column 2.
		itemNumBottomRow = numElements >> 1;
		itemNumTopRow = numElements - itemNumBottomRow;
		itemFirstTopRow = (5 - itemNumTopRow) >> 1;
		itemLastTopRow = itemFirstTopRow + itemNumTopRow - 1;
		itemFirstBottomRow = (5 - itemNumBottomRow) >> 1;
		itemLastBottomRow = itemFirstBottomRow + itemNumBottomRow - 1;
		
		// n counts items in display order, top row first, so it indexes inventory in the same
		// order that elements is read.
		int n = 0;
		
		// Top row:
		
		for(int i=0;i<5;i++) {
			
			if(i >= itemFirstTopRow && i <= itemLastTopRow) {
			
				boolean show = true;	

				// In the sell view (cursorRoot 2), an item not owned is shown as a " ? " label
				// instead of its icon.
				if(cursorRoot == 2) {
					show = inventory[t][n];
				}
				itemSelectLayout.setCell(3, i + 1, (show) ? elements[i - itemFirstTopRow] : new TextImage(ScreenStack.fontSmall, " ? "), 1, cCentre);
				n++;
			}
			else {
				itemSelectLayout.setCell(3, i + 1, null, 1, cCentre);
			}
		}

		itemSelectLayout.setCell(3, 0, null, 0, 0);

		// Bottom row:

		for(int i=0;i<5;i++) {
			
			if(i >= itemFirstBottomRow && i <= itemLastBottomRow) {

				boolean show = true;	

				if(cursorRoot == 2) {
					show = inventory[t][n];
				}
				itemSelectLayout.setCell(4, i + 1, (show) ? elements[itemNumTopRow + i - itemFirstBottomRow] : new TextImage(ScreenStack.fontSmall, " ? "), 4, cCentre);
				n++;
			}
			else {
				itemSelectLayout.setCell(4, i + 1, null, 4, cCentre);
			}
		}
		// With an odd count the bottom row holds one item fewer, and its edge cells 0 and 5 are
		// set differently from the even case.
		if(itemNumTopRow != itemNumBottomRow) {
			itemSelectLayout.setCell(4, 0, null, 1, cCentre);
			itemSelectLayout.setCell(4, 5, null, 3, cCentre);
		}
		else {
			itemSelectLayout.setCell(4, 0, null, 0, 0);
		}
		
		// Update the type text:
		
		itemSelectLayout.setCell(2, 0, itemTypeNames[t], 1, cCentre);
		
		// Layout:
		
		layout();
	}
	
	public void paint(Graphics g) {
		
		// Shop icons draw only while the menu is in place or wiping, and never during the quit
		// dialog; the background and imgBillyBob draw in every state.
		boolean drawShopIcons = (state == cStateNormal || state == cStateWipeIn || state == cStateWipeOut);

		if(quitDialogActive)
			drawShopIcons = false;
		
		// The null check only logs a stack trace; drawing continues regardless.
		if(imgBackground == null) {
			System.out.println("Assertion Failure: imgBackground!=null\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[454]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		g.drawImage(imgBackground, 0,0,Graphics.TOP|Graphics.LEFT);
		
		int billyX = BaseScreen.getScaledX(67);
		int billyY = BaseScreen.getScaledY(81);
		if(imgBillyBob == null) {
			System.out.println("Assertion Failure: imgBillyBob!=null\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[477]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		g.drawImage(imgBillyBob, billyX, billyY, Graphics.TOP|Graphics.LEFT);
	
		// Draw the background panels:
				
		if(drawShopIcons) {

			// Draw the five types:
			
			for(int i=0;i<5;i++) {
				drawCellOverlay(g, itemSelectLayout, 0, i,
						false, controlPanelBlue);
			}

			// Item backings walk the same column ranges and n order as setItemType, so backing n
			// sits under the cell showing item n.
			int type = cursorItemType;
			int n = 0;
			
			for(int i=itemFirstTopRow;i<=itemLastTopRow;i++) {
				GuiContainer panel = getBackgroundPanelForItem(type, n);
				if(panel == null) {
					System.out.println("Assertion Failure: panel != null\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[498]");
					try {
						throw new Exception();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				drawCellOverlay(g, itemSelectLayout, 3, i+1,
					false, panel);
				n++;
			}
			
			for(int i=itemFirstBottomRow;i<=itemLastBottomRow;i++) {
				GuiContainer panel = getBackgroundPanelForItem(type, n);
				if(panel == null) {
					System.out.println("Assertion Failure: panel != null\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[507]");
					try {
						throw new Exception();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
				drawCellOverlay(g, itemSelectLayout, 4, i+1,
					false, panel);
				n++;
			}
	
			// Draw the hilight:
			
			if(state == cStateNormal) {
				int colDim = 0xff2020;
				// Grey whose channels are each 128 + cursorFlash/2; for example cursorFlash 127
				// gives 191, colour 0xbfbfbf.
				int col = 0x80 + (cursorFlash>>1);
				int colLight = (col) | (col<<8) | (col<<16);
				switch(cursorLevel) {
					// Root level: hatch every type icon except the current one and outline the
					// root cell.
					case cCursorLevelRoot: // Top level:
						for(int i=0;i<5;i++) {
							if(i != cursorItemType) {
								hilightCell(g, itemSelectLayout, 0, i,
									false, 0x000000, true);
							}
						}
						hilightCell(g, this, 1, cursorRoot,
							true, colLight, false);
						break;
					// Type level: hatch root column 2 - cursorRoot and outline the current type
					// icon.
					case cCursorLevelItemType:
						hilightCell(g, this, 1, (2 - cursorRoot),
								true, 0x000000, true);
						hilightCell(g, itemSelectLayout, 0, cursorItemType,
								false, colLight, false);
						break;
					case cCursorLevelItem:
						hilightCell(g, this, 1, (2 - cursorRoot),
								true, 0x000000, true);
						for(int i=0;i<5;i++) {
							if(i != cursorItemType) {
								hilightCell(g, itemSelectLayout, 0, i,
									false, 0x000000, true);
							}
						}
						// Item cursor columns are 0-based, so add 1 for the layout column; the row
						// is 3 for the top and 4 for the bottom.
						hilightCell(g, itemSelectLayout, cursorItemY+3, cursorItemX+1,
							false, colLight, false);
						break;
				}
			}
		}
		
		// Draw the context text:
		
		if(drawShopIcons) {
			// super.paint draws the cell controls over the backing panels; the buy caption is
			// drawn afterwards so it sits on top of its panel.
			super.paint(g);
			drawCellOverlay(g, this, 1, 0, true, controlMainBuyText);
		}
		
		// Draw the dialog:
		
		int buttonBarHeight = softkeyHeight;
		// The button bar occupies the bottom softkeyHeight pixels of the display.
		int buttonBarPos = BaseScreen.displayHeight - buttonBarHeight;
		
		if(dialogImage != null) {
			
			ClipRect cr = dialogImage.clipRect;

			// The box starts 2 pixels left of and above the dialog clip, filled black and outlined
			// white, then the text is painted inside.
			int x0 = cr.x0 - 2;
			int y0 = cr.y0 - 2;
			int w = cr.w + 2 ;
			int h = cr.h + 4;
			
			g.setColor(0x000000);
			g.fillRect(x0, y0, w, h);
			g.setColor(0xffffff);
			g.drawRect(x0, y0, w, h);
			
			dialogImage.paint(g);

			// Draw button:

			if(buttonType == cButtonsYesNo) {
				((ScreenStack)FrontEnd.instance).drawButton(g, 0, "" + MultiLingual.get(95) + "", buttonBarPos, buttonBarHeight, 0, 0);
				((ScreenStack)FrontEnd.instance).drawButton(g, 1, "" + MultiLingual.get(96) + "", buttonBarPos, buttonBarHeight, 0, 1);
			}
			else if(buttonType == cButtonsOK) {
				((ScreenStack)FrontEnd.instance).drawButton(g, 0, "" + MultiLingual.get(91) + "", buttonBarPos, buttonBarHeight, 0, 0);
			}

			// Draw stick:
			
			if(dialogImage.textLayout.rectDocument.h > dialogImage.clipRect.h) {
				FrontEnd.instance.gfxStick.drawImage(g,
						3,
						(BaseScreen.displayWidth - FrontEnd.instance.gfxStick.getRectWidth(3)) / 2,
						buttonBarPos + ((buttonBarHeight - FrontEnd.instance.gfxStick.getRectHeight(3)) >> 1) );
			}
		}
		
		// Draw Billy Bob's dialog:
		
		else if(bbLayout != null) {
			
			bbLayout.paint(g);
			
			// Draw button:
			
			if(bbState == cStateNormal) {
				((ScreenStack)FrontEnd.instance).drawButton(g, 0, "" + MultiLingual.get(91) + "", buttonBarPos, buttonBarHeight, 0, 0);
				
				if(bbLayout.textLayout.rectDocument.h > bbLayout.clipRect.h) {
					
					FrontEnd.instance.gfxStick.drawImage(g,
							3,
							(BaseScreen.displayWidth - FrontEnd.instance.gfxStick.getRectWidth(3)) / 2,
							buttonBarPos + ((buttonBarHeight - FrontEnd.instance.gfxStick.getRectHeight(3)) >> 1) );
				}
			}

		}
		
		// Draw the undimmed menu:
		
		else {
			
			// Draw buttons:
			
			((ScreenStack)FrontEnd.instance).drawButton(g, 1, "" + MultiLingual.get(98) + "", buttonBarPos, buttonBarHeight, 0, 2);
		
			// Button slot 1 always shows label 98. Slot 0 appears only at item level, and its
			// label depends on whether the buy root is selected.
			if(cursorLevel == cCursorLevelItem) {

				if(cursorRoot == cRootBuy) {
					((ScreenStack)FrontEnd.instance).drawButton(g, 0, "" + MultiLingual.get(99) + "", buttonBarPos, buttonBarHeight, 0, 3);
				}
				else {
					((ScreenStack)FrontEnd.instance).drawButton(g, 0, "" + MultiLingual.get(100) + "", buttonBarPos, buttonBarHeight, 0, 3);
				}
			}
			
			// Draw stick:
			
			int s = 4;
	
			// Stick frame 4 centred horizontally at the top of the button bar.
			FrontEnd.instance.gfxStick.drawImage(g,
					s,
					(BaseScreen.displayWidth - FrontEnd.instance.gfxStick.getRectWidth(s)) >> 1,
					buttonBarPos);
		}
	}

	/**
	 * Draws one cell's highlight, either a cross-hatch or a 3-pixel outline. Root cells use their
	 * own rect. Item-layout cells use a cursorPanelSize box centred on the cell, shifted by
	 * itemSelectLayout's origin. For example, a cell 20 wide with a 24-wide panel moves x0 left by
	 * (24-20)>>1 = 2.
	 */
	private void hilightCell(Graphics g, CellLayout layout,
			int row, int column, boolean rootLevel, int colour, boolean greyOut) {
		GuiContainer container = layout.cellContainers[row][column];
		// Unfilled slots have no container and get no highlight.
		if(container == null) return;
		ClipRect cr = container.clipRect;
		int x0 = cr.x0;
		int w = cr.w;
		int y0 = cr.y0;
		int h = cr.h;
		
		if(!rootLevel) {
			x0 -= (cursorPanelSizeX - w)>>1;
			w = cursorPanelSizeX-1;
			y0 -= (cursorPanelSizeY - h)>>1;
			h = cursorPanelSizeY-1;
		}
		
		if(!rootLevel) {
			cr = itemSelectLayout.clipRect;
			x0 += cr.x0;
			y0 += cr.y0;
		}
		
		if(greyOut) {
			GfxUtils.drawCrossHatch(g, colour, x0, y0, w, h);
			
			// If ImageSequence.clipSet records a clip after the hatch, widen the clip past the
			// display and clear the flag so later drawing is not cut off.
			if(ImageSequence.clipSet) {
				int displayW = BaseScreen.displayWidth;
				int displayH = BaseScreen.displayHeight;
				g.setClip(0, 0, displayW * 2, displayH * 2);
				ImageSequence.clipSet = false;
			}
		}
		else {
			// Three nested rectangles, each inset by one pixel, give a 3-pixel border.
			g.setColor(colour);
			g.drawRect(x0, y0, w, h);
			g.drawRect(x0+1, y0+1, w-2, h-2);
			g.drawRect(x0+2, y0+2, w-4, h-4);
		}
	}

	/**
	 * Centres overlay inside a cell by rewriting overlay's clipRect origin, then paints it. Shared
	 * panels such as controlPanelBlue are repositioned before each paint, so one object serves
	 * every cell. Adding this.clipRect's origin makes overlays slide with the wipe.
	 */
	private void drawCellOverlay(Graphics g, CellLayout layout,
			int row, int column, boolean rootLevel, GuiContainer overlay) {
		
		GuiContainer container = layout.cellContainers[row][column];
		if(container == null) return;
		
		ClipRect cr = container.clipRect;
		int marginX = (cr.w - overlay.clipRect.w)>>1;
		int marginY = (cr.h - overlay.clipRect.h)>>1;
		// For example, a cell 30 wide holding a 24-wide overlay gives marginX 3.
		overlay.clipRect.x0 = (short)(cr.x0 + (short)marginX);
		overlay.clipRect.y0 = (short)(cr.y0 + (short)marginY);
		if(!rootLevel) {
			cr = itemSelectLayout.clipRect;
			overlay.clipRect.x0 += cr.x0;
			overlay.clipRect.y0 += cr.y0;
		}
		
		overlay.clipRect.x0 += this.clipRect.x0;
		overlay.clipRect.y0 += this.clipRect.y0;
		
		overlay.paint(g);
	}

	/**
	 * Chooses the backing colour: owned items are blue, anything in the sell view is grey,
	 * unaffordable items are red, and the rest are grey. With 200 cash, rod 0 (owned at start) is
	 * blue, rod 1 (240) is red and reel 1 (170) is grey.
	 */
	GuiContainer getBackgroundPanelForItem(int t, int n) {
		if(inventory[t][n]) {
			return controlPanelBlue;
		}
		
		else if(cursorRoot == cRootSell) {
			return controlPanelGrey;
		}
		else if(itemPrice[t][n] > GameSequence.playerCash) {
			return controlPanelRed; 
		}
		else {
			return controlPanelGrey;
		}
	}

	public void process() {
		
		setupSound();
		
		// Only one of the open dialog, the shopkeeper panel and the state machine runs each frame,
		// in that order of priority.
		if(dialogImage != null) {
			updateDialog();
		}
		else if(bbLayout != null) {
			updateBBDialog();
		}
		else {
			switch(state) {
			
				case cStateInit:
					// IN:
					
					// Kick into Billy Bob's intro text!
					
					state = cStateBBIntro;
					// Park the menu off the right edge while the intro panel slides in.
					clipRect.x0 = (short)(BaseScreen.displayWidth - 1);
					openBBDialog(getBBIntroText(), true, cEventDoneBBIntro);
					
					break;
					
				case cStateWipeIn:
					// IN:
					
					fpFrontTransWipe -= ((fpFrontTransWipeSpeed ^ Application.fp_deltatime) & 0x8000000) != 0
							? -(int)((long)-fpFrontTransWipeSpeed * Application.fp_deltatime >> 16)
							: (int)((long)fpFrontTransWipeSpeed * Application.fp_deltatime >> 16);
					// The step above is a 16.16 multiply of speed by frame time, with the sign
					// test choosing to negate before shifting so the result rounds toward zero. At
					// 0 the wipe is clamped and input begins.
					if(fpFrontTransWipe <= 0) {
						fpFrontTransWipe = 0;
						state = cStateNormal;
					}
					
					// ANIMATE:
					
					clipRect.x0 = getClipRectX0FromWipeValue(fpFrontTransWipe, true);
					
					break;
					
				// Key mask 65536 opens the quit confirmation, whose yes raises cEventExit;
				// otherwise updateCursor handles the frame's input.
				case cStateNormal:
					// PROC:
					
					if(ScreenLayout.keysPressed(65536)) {

						// QUIT DIALOG
						
						openConfirmDialog("" + MultiLingual.get(231) + "", cEventExit);
						quitDialogActive = true;
					}
					else {
						updateCursor();
					}
					
					break;
					
				case cStateWipeOut:
					// OUT
					
					fpFrontTransWipe += ((fpFrontTransWipeSpeed ^ Application.fp_deltatime) & 0x8000000) != 0
							? -(int)((long)-fpFrontTransWipeSpeed * Application.fp_deltatime >> 16)
							: (int)((long)fpFrontTransWipeSpeed * Application.fp_deltatime >> 16);
					// Once fully out, open the outro panel; the BBOutro state then waits for it to
					// finish.
					if(fpFrontTransWipe >= 65536) {
						fpFrontTransWipe = 65536;
						state = cStateBBOutro;
						openBBDialog(getBBOutroText(), true, cEventDoneBBOutro);
					}
					
					// ANIMATE:
					
					clipRect.x0 = getClipRectX0FromWipeValue(fpFrontTransWipe, false);
					
					break;
			}
		}
		
		// The base layout's per-frame processing runs whichever branch was taken.
		super.process();
	}
	
	private void updateCursor() {
		
		// Animate the cursor flash:
		
		fpCursorFlashTime += ((FixedPoint.stringToFP("2.0") ^ Application.fp_deltatime) & 0x8000000) != 0
				? -(int)((long)-FixedPoint.stringToFP("2.0") * Application.fp_deltatime >> 16)
				: (int)((long)FixedPoint.stringToFP("2.0") * Application.fp_deltatime >> 16);
		// The timer rises by 2.0 per unit of fp_deltatime and wraps to 0 after passing 65536, so
		// each flash cycle lasts half a unit.
		if(fpCursorFlashTime > 65536) {
			fpCursorFlashTime = 0;
		}

		// Triangle wave: 0xff0000 is 255 in 16.16, scaled by 2t on the first half and 2(1-t) on
		// the second, then >>16 keeps the integer. For example, t = 0.25 (16384) gives 255 * 0.5 =
		// 127.5, stored as 127.
		if(fpCursorFlashTime > 32768) {
			int fpFlash = ((0xff0000 ^ 2 * (65536 - fpCursorFlashTime)) & 0x8000000) != 0
					? -(int)(-16711680L * (2 * (65536 - fpCursorFlashTime)) >> 16)
					: (int)(16711680L * (2 * (65536 - fpCursorFlashTime)) >> 16);
			cursorFlash = (fpFlash < 0) ? -(-fpFlash >> 16) : (fpFlash >> 16);
		}
		else {
			int fpFlash = ((0xff0000 ^ 2 * fpCursorFlashTime) & 0x8000000) != 0
					? -(int)(-16711680L * (2 * fpCursorFlashTime) >> 16)
					: (int)(16711680L * (2 * fpCursorFlashTime) >> 16);
			cursorFlash = (fpFlash < 0) ? -(-fpFlash >> 16) : (fpFlash >> 16);
		}
		
		// Process input:
		
		switch(cursorLevel) {
			
			// Cursor at root:
			
			case cCursorLevelRoot:
				
				// cursorRoot changes here only through key mask 2, which selects buy; a change
				// rebuilds the item panel for that view.
				int oldPos = cursorRoot;

				if(ScreenLayout.keysPressed(2)) {
					cursorRoot = cRootBuy;
				}
				
				if(cursorRoot != oldPos) {
					switch(cursorRoot) {
						case cRootBuy:
							setPanelBuy();
							break;
						case cRootSell: // Sell:
							setPanelSell();
							break;
					}
				}
				
				// Key mask 8 moves down into the type level.
				if(ScreenLayout.keysPressed(8)) {
					cursorLevel = cCursorLevelItemType;
				}
				
				break;
			
			// Cursor in item type (1/5):
			
			case cCursorLevelItemType:
				
				int oldPos2 = cursorItemType;

				// The type cursor stays within 0..4, and each change rebuilds the item rows
				// through setItemType.
				if(ScreenLayout.keysPressed(2) && cursorItemType > 0)
					cursorItemType--;
				else if(ScreenLayout.keysPressed(4) && cursorItemType < 4)
					cursorItemType++;
				
				if(cursorItemType != oldPos2) {
					updateItemTypeFromCursor();
				}

				// Entering the item level starts at item 0, derives the cursor's x/y from that
				// index and shows its description.
				if(ScreenLayout.keysPressed(8)) {
					cursorLevel = cCursorLevelItem;
					cursorItem = 0;
					
					updateItemCursorFromIndex();
					updateItemText();
				}
				
				else if(ScreenLayout.keysPressed(1)) {
					cursorLevel = cCursorLevelRoot;
				}
				
				break;

			case cCursorLevelItem:
				
				if(cursorItemY == 0) {
					
					// In the top row, x stays within the first..last top columns. Key mask 8 drops
					// to the bottom row and snaps x to the last bottom column when nothing sits
					// below. For example, with 5 items, top column 3 has no bottom cell, so x
					// becomes 2.
					if(ScreenLayout.keysPressed(2) && cursorItemX > itemFirstTopRow) {
						cursorItemX--;
					}
					else if(ScreenLayout.keysPressed(4) && cursorItemX < itemLastTopRow) {
						cursorItemX++;
					}

					else if(ScreenLayout.keysPressed(8)) {
						
						cursorItemY = 1;
						if(itemSelectLayout.cellContainers[4][cursorItemX+1] == null)
							cursorItemX = itemLastBottomRow;
					}
					else if(ScreenLayout.keysPressed(1)) {
						cursorLevel = cCursorLevelItemType;
						updateItemText();
					}
				}
				else {
					
					if(ScreenLayout.keysPressed(2) && cursorItemX > itemFirstBottomRow) {
						cursorItemX--;
					}
					else if(ScreenLayout.keysPressed(4) && cursorItemX < itemLastBottomRow) {
						cursorItemX++;
					}

					else if(ScreenLayout.keysPressed(1)) {
						cursorItemY = 0;
						if(itemSelectLayout.cellContainers[3][cursorItemX+1] == null)
							cursorItemX = itemFirstTopRow - 1;
					}
				}

				// Recompute the index from x/y after any move, and refresh the description only if
				// the index changed.
				int oldItem = cursorItem;
				updateItemCursorFromPos();
				
				if(cursorItem != oldItem) {
					updateItemText();
				}
				
				// Key mask 32768 at item level attempts a purchase, but only in the buy view.
				if(ScreenLayout.keysPressed(32768)) {
					
					System.out.println("cursorRoot: " + cursorRoot + "");
					
					if(cursorRoot == cRootBuy) {
						attemptBuyItem(cursorItemType, cursorItem);
					}
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Converts cursor position to item index: the top row gives x - firstTop, and the bottom row
	 * adds the top count. With 5 items, bottom x = 2 gives 2 - 1 + 3 = 4.
	 */
	private void updateItemCursorFromPos() {
		if(cursorItemY == 0) { // Top row:
			cursorItem = cursorItemX - itemFirstTopRow;
		}
		else { // Bottom row:
			cursorItem = cursorItemX - itemFirstBottomRow + itemNumTopRow;
		}
	}
	
	/**
	 * Inverse of updateItemCursorFromPos. With 5 items, index 3 gives x = 3 - 3 + 1 = 1, y = 1.
	 */
	private void updateItemCursorFromIndex() {
		if(cursorItem < itemNumTopRow) {
			cursorItemX = cursorItem + itemFirstTopRow;
			cursorItemY = 0;
		}
		else {
			cursorItemX = cursorItem - itemNumTopRow + itemFirstBottomRow;
			cursorItemY = 1;
		}
	}
	
	public void updateItemTypeFromCursor() {
		setItemType(cursorItemType);
	}

	/**
	 * Row 5 of the item layout is empty outside item level, shows the buy label in the buy view,
	 * and in the sell view shows the sell label only for owned items.
	 */
	private void updateItemText() {
		if(cursorLevel != cCursorLevelItem) {
			itemSelectLayout.setCell(5, 0, null, 1, cCentre);
		}
		else {
			if(cursorRoot == cRootBuy) {
				itemSelectLayout.setCell(5, 0, itemDescBuy[cursorItemType][cursorItem], 1, cCentre);
			}
			else if(cursorRoot == cRootSell) {
				boolean show = inventory[cursorItemType][cursorItem];
				itemSelectLayout.setCell(5, 0, (show) ? itemDescSell[cursorItemType][cursorItem] : null, 1, cCentre);
			}
		}
		layout();
	}
	
	private void updateMoneyText() {
		// Replaces the cash label with one built from the current cash and places it at root row
		// 1, column 1.
		controlMoney = new TextImage(ScreenStack.fontSmall, "$" + GameSequence.playerCash);
		setCell(1, 1, controlMoney, 1, cCentre);
		layout();
	}
	
	/**
	 * Maps a type index to its localized name; any value other than 0..4 gives "?".
	 */
	public static String strTypeName(int t)
	{
		switch(t)
		{
			case 0:
				return "" + MultiLingual.get(199) + "";
			case 1:
				return "" + MultiLingual.get(200) + "";
			case 2:
				return "" + MultiLingual.get(201) + "";
			case 3:
				return "" + MultiLingual.get(202) + "";
			case 4:
				return "" + MultiLingual.get(203) + "";
		}
		return "?";
	}
	
	/**
	 * Maps type and item to a localized name; unmatched pairs break out of the switch and return
	 * "?".
	 */
	public static String strItemName(int t, int n)
	{
		switch(t)
		{
			case 0:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(204) + "";
					case 1: return "" + MultiLingual.get(205) + "";
					case 2: return "" + MultiLingual.get(206) + "";
					case 3: return "" + MultiLingual.get(207) + "";
					case 4: return "" + MultiLingual.get(208) + "";
				}
				break;
			}
			case 1:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(209) + "";
					case 1: return "" + MultiLingual.get(210) + "";
					case 2: return "" + MultiLingual.get(211) + "";
					case 3: return "" + MultiLingual.get(212) + "";
					case 4: return "" + MultiLingual.get(213) + "";
				}
				break;
			}
			case 2:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(214) + "";
					case 1: return "" + MultiLingual.get(215) + "";
					case 2: return "" + MultiLingual.get(216) + "";
					case 3: return "" + MultiLingual.get(217) + "";
					case 4: return "" + MultiLingual.get(218) + "";
				}
				break;
			}
			case 3:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(219) + "";
					case 1: return "" + MultiLingual.get(220) + "";
					case 2: return "" + MultiLingual.get(221) + "";
					case 3: return "" + MultiLingual.get(222) + "";
					case 4: return "" + MultiLingual.get(223) + "";
				}
				break;
			}
			case 4:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(224) + "";
					case 1: return "" + MultiLingual.get(225) + "";
				}
				break;
			}
		}
		return "?";
	}
	
	/**
	 * Longer per-item text, shown in the buy and already-owned dialogs; unmatched pairs return
	 * "?".
	 */
	public static String strItemDescription(int t, int n) {
		
		switch(t)
		{
			case 0:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(268) + "";
					case 1: return "" + MultiLingual.get(269) + "";
					case 2: return "" + MultiLingual.get(270) + "";
					case 3: return "" + MultiLingual.get(271) + "";
					case 4: return "" + MultiLingual.get(272) + "";
				}
				break;
			}
			case 1:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(273) + "";
					case 1: return "" + MultiLingual.get(274) + "";
					case 2: return "" + MultiLingual.get(275) + "";
					case 3: return "" + MultiLingual.get(276) + "";
					case 4: return "" + MultiLingual.get(277) + "";
				}
				break;
			}
			case 2:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(278) + "";
					case 1: return "" + MultiLingual.get(279) + "";
					case 2: return "" + MultiLingual.get(280) + "";
					case 3: return "" + MultiLingual.get(281) + "";
					case 4: return "" + MultiLingual.get(282) + "";
				}
				break;
			}
			case 3:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(283) + "";
					case 1: return "" + MultiLingual.get(284) + "";
					case 2: return "" + MultiLingual.get(285) + "";
					case 3: return "" + MultiLingual.get(286) + "";
					case 4: return "" + MultiLingual.get(287) + "";
				}
				break;
			}
			case 4:
			{
				switch(n)
				{
					case 0: return "" + MultiLingual.get(288) + "";
					case 1: return "" + MultiLingual.get(289) + "";
				}
				break;
			}
		}
		
		return "?";
	}

	/**
	 * Within each type, prices rise with the item index, so a higher index is always the dearer
	 * item.
	 */
	private void setupItemPrices() {
		
		// Rods:
		
		itemPrice[0][0] = 166;
		itemPrice[0][1] = 240;
		itemPrice[0][2] = 500;
		itemPrice[0][3] = 830;
		itemPrice[0][4] = 1700;

		// Reels:
		
		itemPrice[1][0] = 48;
		itemPrice[1][1] = 170;
		itemPrice[1][2] = 240;
		itemPrice[1][3] = 610;
		itemPrice[1][4] = 1070;

		// Lines:
		
		itemPrice[2][0] = 40;
		itemPrice[2][1] = 90;
		itemPrice[2][2] = 140;
		itemPrice[2][3] = 270;
		itemPrice[2][4] = 540;

		// Lures:
		
		itemPrice[3][0] = 50;
		itemPrice[3][1] = 110;
		itemPrice[3][2] = 260; 
		itemPrice[3][3] = 400;
		itemPrice[3][4] = 700;

		// Special (Boats):
		
		itemPrice[4][0] = 400;
		itemPrice[4][1] = 800;
	}
	
	private int getSellPrice(int n) {
		// Two thirds of the price, rounded down: 166 gives 332/3 = 110, and 1700 gives 1133.
		return (n << 1) / 3;
	}
	
	private void loadGfx() {
		
		// Loads the set, then looks up each sequence by name. The null check only logs, so a
		// missing panel sequence still reaches getRectWidth. The cursor size comes from frame 1,
		// the blue panel.
		isShop = new ImageSet("/shop.is", false);

		gfxPanels = isShop.getImageSequence("shop-panel");
		gfxTypes = isShop.getImageSequence("type-icon");
		
		gfxItems[0] = isShop.getImageSequence("rod-icon");
		gfxItems[1] = isShop.getImageSequence("reel-icon");
		gfxItems[2] = isShop.getImageSequence("line-icon");
		gfxItems[3] = isShop.getImageSequence("lure-icon");
		gfxItems[4] = isShop.getImageSequence("special-icon");
		
		if(gfxPanels == null) {
			System.out.println("Assertion Failure: gfxPanels != null\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[1322]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		cursorPanelSizeX = gfxPanels.getRectWidth(1);
		cursorPanelSizeY = gfxPanels.getRectHeight(1);
	}
	
	private void unloadGfx() {
		isShop = null;
		imgBackground = null;
		imgBillyBob = null;
	}
	
	// ########################## Static interface ##############################
	
	public static boolean playerHasItem(int t, int n) {
		
		// The range checks only print a stack trace and continue, so a bad index then throws
		// ArrayIndexOutOfBoundsException at the array access.
		if(t < 0 || t >= 5) {
			System.out.println("Assertion Failure: (t>=0) && (t<GameScreen.cNumTypes)\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[1338]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(n < 0 || n >= numItems[t]) {
			System.out.println("Assertion Failure: (n>=0) && (n<numItems[t])\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[1339]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return inventory[t][n];
	}
	
	/**
	 * Each wrapper fixes the category index: 0 rods, 1 reels, 2 lines, 3 lures, 4 specials.
	 */
	public static boolean playerHasRod(int n) {
		return playerHasItem(0, n);
	}
	
	public static boolean playerHasReel(int n) {
		return playerHasItem(1, n);
	}
	
	public static boolean playerHasLine(int n) {
		return playerHasItem(2, n);
	}

	public static boolean playerHasLure(int n) {
		return playerHasItem(3, n);
	}
	
	public static boolean playerHasSpecialItem(int n) {
		return playerHasItem(4, n);
	}

	/**
	 * Type 4 items 0 and 1.
	 */
	public static boolean playerHasBoat1() {
		return playerHasItem(4, 0);
	}
	
	public static boolean playerHasBoat2() {
		return playerHasItem(4, 1);
	}
	
	// Other useful interface stuff:
	
	public int numItemsHeldOfThisType(int t) {
		if(t < 0 || t >= 5) {
			System.out.println("Assertion Failure: (t>=0) && (t<GameScreen.cNumTypes)\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[1358]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Counts the owned flags for that type; after resetInventory this is 1 for types 0..3 and
		// 0 for type 4.
		int total = 0;
		
		for(int i=0;i<numItems[t];i++) {
			if(inventory[t][i]) total++;
		}
				
		return total;
	}
	
	public int getBestItemOfType(int t) {
		if(t < 0 || t >= 5) {
			System.out.println("Assertion Failure: (t>=0) && (t<GameScreen.cNumTypes)\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[1371]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Scans from the highest index down and returns the first owned item, which the price
		// table makes the dearest owned; returns -1 if none is owned, as for type 4 after a reset.
		for(int i=numItems[t]-1;i>=0;i--) {
			if(inventory[t][i]) return i;
		}
		
		return -1;
	}
	
	/**
	 * Clears all flags, then grants item 0 of types 0..3; nothing of type 4 is granted.
	 */
	public static void resetInventory() {
		for(int i=0;i<5;i++)
			for(int j=0;j<numItems[i];j++)
				inventory[i][j] = false;
		
		// Set the player up with a minimum:

		inventory[0][0] = true;
		inventory[1][0] = true;
		inventory[2][0] = true;
		inventory[3][0] = true;
	}

	// ### BUYING + SELLING ###
	
	private void attemptBuyItem(int t, int n) {
		
		if(t < 0 || t >= 5) {
			System.out.println("Assertion Failure: (t>=0) && (t<GameScreen.cNumTypes)\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[1401]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(n < 0 || n >= numItems[t]) {
			System.out.println("Assertion Failure: (n>=0) && (n<numItems[t])\nD:\\FLWBF2_CODE\\FLWBF2_F500\\FLWBF2_SonyEricsson_F500i_v0-5-5_SRC/src/master_code/com/dorbeno/j2me/game/ShopScreen.java[1402]");
			try {
				throw new Exception();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// Three outcomes: an OK box if the item is already owned, an OK box if the player is short
		// of cash, otherwise a yes/no box that buys on yes.
		int price = itemPrice[t][n];
		
		// Already bought?
		
		if(inventory[t][n]) {
			openMessageBox(strItemName(t, n) + "\n\n" + strItemDescription(t, n) + 
							"\n\n"
							+ MultiLingual.get(234) + "");
		}
		
		// Enough money?
		
		else if(price > GameSequence.playerCash) {
			openMessageBox("" + MultiLingual.get(232) + "");
		}
		
		// Buy the item:
		
		else {
			// Remember the item so updateDialog can apply the purchase once the player answers.
			attemptBuySellType = t;
			attemptBuySellIndex = n;
			openConfirmDialog(strItemName(t, n) + "\n\n" + strItemDescription(t, n) + "\n\n" + "" + MultiLingual.get(229) + "", cEventBuy);
		}
	}

	// ### DIALOG ###
	
	private void openConfirmDialog(String message, int onYesEvent) {
		// Yes/no box; onYesEvent is applied by updateDialog when the player accepts.
		openDialog(message, cButtonsYesNo, onYesEvent);
	}
	
	private void openMessageBox(String message) {
		// OK-only box with no event.
		openDialog(message, cButtonsOK, cEventNone);
	}
	
	/**
	 * Builds a text box at (8,8) spanning the display width less 16 and reaching 4 pixels above
	 * the button bar. For example, with a display 208 high and a 16-pixel bar, h = 208 - 8 - 16 -
	 * 4 = 180.
	 */
	private void openDialog(String message, int buttons, int onYesEvent) {

		dialogImage = new TextScrollLayout();
		dialogImage.textLayout.iLayoutFlags = cCentre;
		dialogImage.clipRect.x0 = 8;
		dialogImage.clipRect.y0 = 8;
		dialogImage.clipRect.h = (short)((BaseScreen.displayHeight - dialogImage.clipRect.y0 - softkeyHeight - 4));
		dialogImage.clipRect.w = (short)(BaseScreen.displayWidth - 16);
	    
	    dialogImage.textLayout.clearText();
	    dialogImage.textLayout.formatText(ScreenStack.fontSmall,
	    		message);

		// Opened once so the text is formatted and rectDocument gets its height.
		dialogImage.open();
		
		// Shrink the dialog if it is under-height:
    	
		if(dialogImage.textLayout.rectDocument.h < dialogImage.clipRect.h) {

			// Shorter text is centred vertically and the box is shrunk to fit. With the figures
			// above and text 60 high, y0 becomes 8 + (120>>1) = 68 and h becomes 61; open runs
			// again so the layout uses the new rect.
			dialogImage.clipRect.y0 = (short)(dialogImage.clipRect.y0 + ((dialogImage.clipRect.h - dialogImage.textLayout.rectDocument.h) >> 1));
			dialogImage.clipRect.h = (short)(dialogImage.textLayout.rectDocument.h + 1);
			dialogImage.open();
		}
		
		// paint reads buttonType to draw the buttons, and updateDialog reads both fields.
		buttonType = buttons;
		yesEvent = onYesEvent;
	}
	
	void updateDialog() {
		
		// OK box: key mask 32768 closes it.
		if(buttonType == cButtonsOK) {
			if(ScreenLayout.keysPressed(32768)) {
				dialogImage = null;
			}
		}
		else if(buttonType == cButtonsYesNo) {
			if(ScreenLayout.keysPressed(32768)) {
				// The box closes before the event is applied, so any rebuild below runs with no
				// dialog open.
				dialogImage = null;

				// Confirmed quit: wipe the menu out and save progress.
				if(yesEvent == cEventExit) {
					
					quitDialogActive = false;
					state = cStateWipeOut;
					
					// Don't forget to save the player's progress!
					
					GameApp.autoSave();
				}
				else {
		    		// Buy marks the item owned, takes the full price and refreshes the cash label.
		    		// Sell clears the flag, pays two thirds and rebuilds the description and item
		    		// rows.
		    		int t = attemptBuySellType;
		    		int n = attemptBuySellIndex;
		    		int price = itemPrice[t][n];

		    		if(yesEvent == cEventBuy) {
			    		inventory[t][n] = true;
			    		GameSequence.playerCash -= price;
			    		updateMoneyText();
		    		}
		    		else if(yesEvent == cEventSell) {
			    		inventory[t][n] = false;
			    		GameSequence.playerCash += getSellPrice(price);
			    		updateMoneyText();
			    		updateItemText();
			    		updateItemTypeFromCursor();
		    		}
		    	}
			}
			else if(ScreenLayout.keysPressed(65536)) {
				// Key mask 65536 dismisses the yes/no box without acting and ends the quit dialog.
				dialogImage = null;
				quitDialogActive = false;
			}
		}
	}

	// ### BILLY-BOB INTERFACE ###
	
	private void openBBDialog(String message, boolean transition, int event) {

		// Builds the shopkeeper text panel in the lower half of the display. With a transition it
		// starts at the right edge and wipes in using the menu's wipe speed.
		bbLayout = new TextScrollLayout();
		bbLayout.textLayout.iLayoutFlags = cCentre;
		bbLayout.clipRect.x0 = transition ? (short)(BaseScreen.displayWidth - 1) : 0;
		bbLayout.clipRect.y0 = (short)(BaseScreen.displayHeight >> 1);
		// Height runs from mid-display down to the top of the button bar.
		bbLayout.clipRect.h = (short)((BaseScreen.displayHeight - bbLayout.clipRect.y0 - softkeyHeight));
	    
	    bbLayout.textLayout.clearText();
	    bbLayout.textLayout.formatText(ScreenStack.fontSmall,
	    		message);

		bbLayout.open();
		
		if(transition) {
			bbState = cStateWipeIn;
			fpBBTransWipe = 65536;
		}
		else {
			bbState = cStateNormal;
		}
    	
		// Dispatched by updateBBDialog once the panel has wiped back out.
		bbEvent = event;
	}
	
	private String getBBIntroText() {

		GameSequence gs = FrontEnd.instance.gameSequence;

		String text;
		
		// Competition 0 uses fixed texts for day 1 or earlier and for day 2; any other case shows
		// label 238 followed by a randomly chosen speech.
		if(GameSequence.competition == 0 && GameSequence.day <= 1) {
			text = "" + MultiLingual.get(239) + "";
		}
		else if(GameSequence.competition == 0 && GameSequence.day == 2) {
			text = "" + MultiLingual.get(240) + "";
		}
		else {
			// Give a random speech:
			
			int speechIndex = GameLogic.randRange(0, GameSequence.strShopKeeperSpeechLength() - 1);
			text = "" + MultiLingual.get(238) + "\n\n" + GameSequence.strShopKeeperSpeech(speechIndex);
		}
		
		
		return text;
	}
	
	int tipIndex = 0;
	
	private String getBBOutroText() {

		GameSequence gs = FrontEnd.instance.gameSequence;
		
		// Each exit shows the next tip. tipIndex belongs to the instance, so it carries over
		// between visits to the same screen and wraps to 0 after the last tip.
		String text = "" + MultiLingual.get(243) + "\n" + GameSequence.strShopKeeperTips(tipIndex) + "\n\n" + MultiLingual.get(356) + "";

		tipIndex++;
		if(tipIndex >= GameSequence.strShopKeeperTipsLength())
			tipIndex = 0;
		
		return text;
	}

	/**
	 * The panel wipes in, waits for key mask 32768, wipes out, then is cleared and its event is
	 * dispatched.
	 */
	private void updateBBDialog() {
		
		switch(bbState) {
			case cStateWipeIn:
				// IN:
				
				fpBBTransWipe -= ((fpFrontTransWipeSpeed ^ Application.fp_deltatime) & 0x8000000) != 0
						? -(int)((long)-fpFrontTransWipeSpeed * Application.fp_deltatime >> 16)
						: (int)((long)fpFrontTransWipeSpeed * Application.fp_deltatime >> 16);
				// At 0 the panel is fully in, and the Normal state starts accepting the close key.
				if(fpBBTransWipe <= 0) {
					fpBBTransWipe = 0;
					bbState = cStateNormal;
				}
				
				// ANIMATE:
				
				bbLayout.clipRect.x0 = getClipRectX0FromWipeValue(fpBBTransWipe, true);
				
				break;

			case cStateNormal:
				if(ScreenLayout.keysPressed(32768)) {
					bbState = cStateWipeOut;
				}
				break;
			case cStateWipeOut:
				fpBBTransWipe += ((fpFrontTransWipeSpeed ^ Application.fp_deltatime) & 0x8000000) != 0
						? -(int)((long)-fpFrontTransWipeSpeed * Application.fp_deltatime >> 16)
						: (int)((long)fpFrontTransWipeSpeed * Application.fp_deltatime >> 16);
				if(fpBBTransWipe >= 65536) {
					fpBBTransWipe = 65536;
					bbState = cStateDone;
				}

				// ANIMATE:
				
				bbLayout.clipRect.x0 = getClipRectX0FromWipeValue(fpBBTransWipe, false);
				
				break;
			case cStateDone:
				// Runs on the frame after the wipe-out completes. Clearing bbLayout returns
				// process to the main switch. The intro event starts the menu wipe-in with fresh
				// cash, and the outro event resets the state to Init and leaves the shop.
				bbLayout = null;
				
				switch(bbEvent) {
					case cEventDoneBBIntro:
						state = cStateWipeIn;
						updateMoneyText();
						break;
					case cEventDoneBBOutro:
						state = cStateInit;
						exit();
						break;
				}
				
				break;
			default:
				break;
		}
	}

	// ---- PRIVLEDGED FUNCS ----
	
	private short getClipRectX0FromWipeValue(int fpx, boolean dampen) {
		
		// Progress squared when dampen is set. With a display 176 wide, fpx 32768 gives 16384 and
		// x 44, against 88 without dampening; fpx 65536 gives x 176, clamped to 175.
		int lerp = (dampen) ? (int)((long)fpx * fpx >> 16) : fpx;
		int x = (lerp * BaseScreen.displayWidth < 0) ? -(-(lerp * BaseScreen.displayWidth) >> 16) : (lerp * BaseScreen.displayWidth >> 16);
		if(x > BaseScreen.displayWidth - 1) x = BaseScreen.displayWidth - 1;
		return (short)x;
	}
	
	private void exit() {
		// Resets the cursor for the next visit, resets the map boat, lets the game screen pick up
		// purchases, unwinds to gameSequence and then shows the map screen.
		resetCursor();
		GameApp.frontEnd.mapScreen.resetBoat();
		
		// Update selections from purchases:
		GameApp.gameScreen.updateSelectedItems();

		GameApp.frontEnd.popScreenUntil(GameApp.frontEnd.gameSequence, null);
		GameApp.frontEnd.pushScreen(GameApp.frontEnd.mapScreen, false);
	}
	
	public void resetCursor() {
		// Returns to the buy view at the root with type 0 and item 0, rebuilds the rows and
		// description, and clears the quit flag.
		setPanelBuy();
		setItemType(0);
	
		cursorLevel = cCursorLevelRoot;
		cursorRoot = 0;
		cursorItemType = 0;
		cursorItem = 0;
		
		updateItemCursorFromIndex();
		updateItemText();
		
		setPanelBuy();
		setItemType(0);
		
		quitDialogActive = false;
	}
}
