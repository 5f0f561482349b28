/*
 * Shows a player selection screen where the user steps left and right through the unlocked entries
 * of pageOrder, sees a portrait, a name, a column of statistic captions and a matching column of
 * that player's values, and confirms to start a game. The constructor loads the portrait sheet and
 * lays out the widgets, onShow picks the first unlocked entry and adds the widgets to Canvas2, and
 * onHide releases the resources. handleInput moves selectedIndex, selectIndex refreshes the panels
 * and labels, and paint draws blinking arrows only while the ready flag is set. The static tables
 * are indexed by player id, which is the value stored in pageOrder, not the on-screen position.
 */
package unnamed;

import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

/**
 * Player selection menu screen.
 */
public final class PlayerMenu
extends MenuLayout
{
	/** Panel holding the statistic captions */
	public Panel topPanel;
	/** Panel holding the selected player's statistic values */
	public Panel bottomPanel;
	/** Optional extra widget, never created */
	public Button extraButton;
	/** The portrait (widget) */
	public Button portraitWidget;
	/** Screen title label */
	public Label nameLabel;
	/** The selected player's name */
	public Label infoLabel;

	/** Loader for the portrait resources */
	public static ResourceLoader resourceLoader;

	public static Display2 portraitSheet;

	public static Display2 portraitImage;

	private static boolean ready = false;

	/**
	 * Position in pageOrder, not a player id; it is static, so it keeps its value between showings
	 * of the screen.
	 */
	public static int selectedIndex = 0;
	private boolean showPrevious = true;
	private boolean showNext = true;
	/** Player ids in selection order */
	public static final int[] pageOrder = {
			11/*judd trump*/,
			10, 9, 8, 7, 6, 5,
			4, 3, 0/*ronnie*/
	};
	public static final int[] pageWidths = {3,
		16,16,16,16,16,16};
	public static final int[] pageHeights = {11,
		16,16,16,16,16,16};
	/**
	 * The tables from here down share the same twelve-entry player-id index, so an entry must be
	 * added to every table at the same place.
	 */
	public static final String[] fullNames = {
		"Ronnie O'Sullivan","REFEREE","COMMENTATOR",
		"Stephen Maguire","Shaun Murphy","John Higgins",
		"Mark Selby","Marco Fu","Neil Robertson",
		"Stephen Hendry","Ding Junhui","Judd Trump"
	};
	public static
	final String[] shortNames = {"RONNIE","REF","COMMENTATOR","MAGUIRE","MURPHY",
		"HIGGINS","SELBY","FU","NEIL","HENDRY","JUNHUI","TRUMP"
	};
	public static
	final int[] rankings = {1,0,0,2,3,4,7,8,9,10,13,30};
	public static
	final String[] birthdates = {"5-12-75","","","13-03-81","10-08-82","18-05-75","19-06-83",
		"8-01-78","11-02-82","13-01-69","1-04-87","21-08-89"};

	static {
		// Town names, never used
		String[] clubNames = {"CHIGWELL","","","MILTON","SALE","WISHAW",
			"","","","","JIANGSU",""};
	}

	public static
	final String[] regions = {"ESSEX","","","GLASGOW","MANCHESTER","LANARKSHIRE",
		"LEICESTER","HAPPY VALLEY","MELBOURNE","PERTHSHIRE","SHANGHAI","BRISTOL"};
	public static final int [] seasonYears = {1992,0,0,1998,1998,1992,1999,1998,1998,1985,2003,2005};
	public static final String maxBreaks[] = {"147 (x9)","","","147 (x2)","147","147 (x5)",
		"147","147","141","147 (x9)","147 (x2)","142"};
	public static final int[][] scoreTable = {
		{100,100,100,100,0}, // Ronnie
		{0,0,0,0,0}, // Ref
		{0,0,0,0,0}, // Comms
		{75,85,85,85,90},
		{70,80,80,80,85},
		{65,75,75,75,80},
		{60,70,70,70,70},
		{55,65,65,65,65}, //Fu
		{50,60,60,60,60}, //Neil
		{50,55,55,55,60}, //Hendry
		{40,50,50,50,40}, //JHui
		{40,55,55,55,40}, //Trump
	};

	public static final int passThrough( int paramInt )
	{
		return paramInt;
	}

	public static final int passThroughIndex( int paramInt )
	{
		return paramInt;
	}

	/** 16.16 fixed-point multipliers (0.6, 0.8, 1.0) */
	private static final int[] scaleFactors = { 39321, 52428, 65536 };

	/** Table value scaled by the chosen fixed-point multiplier */
	public static final int scaledValue(int paramInt1, int paramInt2, int paramInt3)
	{
		// Column values are moved into 16.16 fixed point so they can be multiplied by a
		// scaleFactors entry. For example, 75 with factor 0 gives 44 rather than 45, because 39321
		// is just under 0.6 and the shift truncates.
		int i = scoreTable[paramInt1][paramInt2];
		i <<= 16;
		if (paramInt2 < 5)
		{
			if (((scaleFactors[paramInt3] ^ i) & 0x8000000) != 0) {
				// The product is taken in a long because a 16.16 value times a 16.16 factor needs
				// up to 64 bits before the shift back down.
				i = -(int)(((long)(-scaleFactors[paramInt3]) * i) >> 16);
			} else {
				i = (int)(((long)scaleFactors[paramInt3] * i) >> 16);
			}
			// A negative value is shifted as a positive one and then negated, so the result rounds
			// toward zero rather than toward minus infinity.
			if (i < 0) {
				return -(-i >> 16);
			}
			return i >> 16;
		}
		return scoreTable[paramInt1][paramInt2];
	}

	public static final int valueAt(int paramInt1, int paramInt2)
	{
		return scoreTable[passThroughIndex(paramInt1)][paramInt2];
	}

	public static final int indexByName(String paramString)
	{
		// Matches the start of the argument against each short name, ignoring case, so "murphy"
		// and "MURPHY SR" both give 4. The first match in table order wins, and a string that
		// matches no name also returns 0.
		for (int i = 0; i < 12; i++)
		{
			if (paramString.regionMatches(true, 0, shortNames[i], 0, shortNames[i].length())) {
				return i;
			}
		}
		return 0;
	}

	public PlayerMenu()
	{
		super(4);

		// Resources are only described here; load and release happen in openResources and
		// closeResources, called from onShow and onHide.
		resourceLoader = new ResourceLoader("/portraits.is", false);
			
		portraitSheet = resourceLoader.findResource("portrait");
		if (portraitSheet != null)
		{
			// The work image is four portrait frames wide, and all four slots start with frame 0
			// until redrawPortrait fills them.
			portraitImage =
					Display2.create(
							portraitSheet.getFrameWidth(0) << 2,
							portraitSheet.getFrameHeight(0), 4, (byte)0 );
			portraitImage.blit(portraitSheet, 0, 0);
			portraitImage.blit(portraitSheet, 0, 1);
			portraitImage.blit(portraitSheet, 0, 2);
			portraitImage.blit(portraitSheet, 0, 3);


			extraButton = null;
			portraitWidget = new PortraitSprite(portraitSheet, 0);
		}
		Font font = Canvas2.font;
		nameLabel = new Label(Canvas2.largeFont, ""+Strings.get(0x83));
		// The label starts with the short name of the entry left in the static selectedIndex;
		// onShow replaces it with the full name.
		infoLabel = new Label(font,shortNames[currentPlayerId()]);
		topPanel = new Panel();
		bottomPanel = new Panel();
		topPanel.width = 768;
		bottomPanel.width = 256;

		topPanel.height = bottomPanel.height = Canvas2.largeFont.getItemCount() - 1;
		// The first argument of setNeighbours and place runs from 0 to 3, one value for each of
		// the 4 passed to the superclass constructor.
		setNeighbours(0, 1, -1, 0);
		setNeighbours(1, 1, -1, 0);
		setNeighbours(2, 1, 1, 0);
		setNeighbours(3, 3, 4, 0);
		place(0, 0, nameLabel, 1, 1);
		place(1, 0, portraitWidget, 1, 3);
		place(2, 0, infoLabel, 1, 3);
		place(3, 0, topPanel, 6, 0);
		place(3, 1, null, 1, 0);
		place(3, 2, bottomPanel, 6, 0);
	}

	public final void openResources() {
		try {
			resourceLoader.load();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void closeResources() {
		try {
			resourceLoader.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/** Next unlocked position after paramInt, or -1 */
	public final int nextSelectable(int paramInt)
	{
		// A set bit at a player id in MainMenu.lockBits[0] makes that entry selectable. Passing -1
		// therefore finds the first selectable position, the one checked first being player id 11
		// at position 0.
		for (int i = paramInt + 1; i < pageOrder.length; i++) {
			if (((MainMenu.lockBits[0] & 1 << pageOrder[i]) != 0)) {
				return i;
			}
		}
		return -1;
	}

	/** Previous unlocked position before paramInt, or -1 */
	public final int previousSelectable(int paramInt)
	{
		if (paramInt == 0) {
			return -1;
		}
		for (int i = paramInt - 1; i >= 0; i--) {
			if ((MainMenu.lockBits[0] & 1 << pageOrder[i]) != 0) {
				return i;
			}
		}
		return -1;
	}

	public final void onShow()
	{
		// If no entry is unlocked this stores -1, which selectIndex then uses to index pageOrder.
		selectedIndex = nextSelectable(-1);
		selectIndex(selectedIndex);
		if ((MainMenu.pendingLevel == -1) && (MainMenu.gameMode == 0)) {
			MainMenu.pendingLevel = 1;
		}
		// Resources are loaded after selectIndex, and ready is set only after every widget is
		// added, so paint draws nothing in between.
		openResources();
		super.onShow();
		Canvas2.add(nameLabel, 0x14, 200, 300);
		if (extraButton != null)
			Canvas2.add(extraButton, 0x11, 600, 350);
		Canvas2.add(infoLabel, 0x12, 800, 350);
		if (portraitWidget != null)
			Canvas2.add(portraitWidget, 0x12, 800, 350);
		Canvas2.add(topPanel, 0x11, 800, 350);
		Canvas2.add(bottomPanel, 0x12, 800, 350);
		ready = true;
	}

	public final void onHide()
	{
		ready = false;
		super.onHide();
		// ready is cleared before teardown so that a paint arriving during hiding returns at once.
		closeResources();
	}

	public static final int currentPlayerId()
	{
		return pageOrder[selectedIndex];
	}

	public final void refreshLabels()
	{
		super.refreshLabels();
		String str = ""+Strings.get( 0x88 );
		nameLabel.setText(str);
		// The portrait frame number is the player id itself, so frame order in the sheet must
		// follow the id order of the tables.
		portraitWidget.frame = passThrough(currentPlayerId());
		infoLabel.setText(fullNames[currentPlayerId()]);
		place(1, 0, portraitWidget, 1, 3);
	}

	public final void paint(Graphics g)
	{
		if (!ready)
			return;
		// frameDelta is subtracted each paint. Each time the timer drops below zero, 200 is added
		// back and blinkPhase flips between 0 and 1, and that phase is used as the arrow frame.
		blinkTimer -= Application.frameDelta;
		if (blinkTimer < 0)
		{
			blinkTimer += 200;
			blinkPhase = 1 - blinkPhase;
		}
		super.paint(g);
		if ((MainMenu.gameMode == 0) || (MainMenu.gameMode == 2))
		{
			Label widget = infoLabel;
			int y = widget.area.y;
			// The arrows are centred on the label's height, shifted by toScreenY(4) minus 2
			// pixels, and placed 2 pixels outside its left and right edges.
			y += GameView.toScreenY( 4 );
			if (showPrevious)
			{
				MainMenu.leftArrow.draw(g, blinkPhase,
						widget.area.x - MainMenu.leftArrow.getFrameWidth(0) - 2,
						(y - 2) + widget.area.height / 2 - MainMenu.leftArrow.getFrameHeight(0) / 2);
			}
			if (showNext)
			{
				MainMenu.rightArrow.draw(g, blinkPhase,
						widget.area.x + widget.area.width + 2,
						(y - 2) + widget.area.height / 2 - MainMenu.rightArrow.getFrameHeight(0) / 2);
			}
		}
	}

	public static final void redrawPortrait()
	{
		if ((portraitImage != null) && (portraitSheet != null))
		{
			// Slots 0 and 1 receive the frames numbered by the two GameState slot values, while
			// slots 2 and 3 always get frames 1 and 2.
			portraitSheet.lock();
			int slot = passThrough(GameState.currentSlot);
			int slotplayerId = passThrough(GameState.otherSlot);
			portraitImage.blit(portraitSheet, slot, 0);
			portraitImage.blit(portraitSheet, slotplayerId, 1);
			portraitImage.blit(portraitSheet, 1, 2);
			portraitImage.blit(portraitSheet, 2, 3);
			portraitSheet.unlock();
		}
	}

	public final void selectCurrent()
	{
		int playerId = pageOrder[selectedIndex];
		
		// currentSlot is reset before setCurrentPlayer so that the player is stored in slot 0, and
		// redrawPortrait then reads the updated slots.
		GameState.currentSlot = 0;
		
		GameState.setCurrentPlayer( playerId );
		
		redrawPortrait();

		MainMenu.instance.startGame();

	}

	/**
	 *  Select the player at the given position and update the arrows.
	 *  @param index
	 */
	public final void selectIndex(int index)
	{
		// The player comes from index, but the arrow flags come from selectedIndex, so callers
		// assign selectedIndex = index first. refreshLabels runs twice here, since refreshPanels
		// also calls it.
		int playerId = pageOrder[index];
		infoLabel.setText(fullNames[playerId]);
		refreshPanels(playerId);
		refreshLabels();
		showPrevious = previousSelectable(selectedIndex) != -1;
		showNext = nextSelectable(selectedIndex) != -1;
	}

	private void refreshPanels(int index)
	{
		Font font = Canvas2.font;
		topPanel.clear();
		String str = careerStats(index);
		topPanel.setText(font, str);
		topPanel.refresh();
		bottomPanel.clear();
		str = playerDetails(index);
		bottomPanel.setText(font, str);
		bottomPanel.refresh();
		refreshLabels();
	}

	private int blinkPhase = 0;
	private int blinkTimer = 200;

	public final void handleInput()
	{
		if ((Canvas2.screenState != 1))
			return;

		int temp = 0;
		// PlayerID selection
		if ((MainMenu.gameMode == 0) ||
				(MainMenu.gameMode == 2))
		{
			// Both directions are tested in the same frame, so pressing both keys at once steps
			// back and then forward again.
			if (Screen.isPressed( 2 ))
			{
				temp = previousSelectable(selectedIndex);
				if (temp != -1)
				{
					selectIndex(selectedIndex = temp);
				}
			}
			if (Screen.isPressed( 4 ))
			{
				temp = nextSelectable(selectedIndex);
				if (temp != -1)
				{
					selectIndex(selectedIndex = temp);
				}
			}
		}
		if (Screen.isPressed(32784))
		{
			selectCurrent(); 
		}
		if (Screen.isPressed(65536))
		{
			((Canvas2) MainMenu.instance).toggle( true );
		}
	}

	private static String detailsText = "";
	private static String statsText = "";

	/**
	 * Produces one value per line, in the same order as the five captions from careerStats, so
	 * that lines of the bottom panel line up with the top one. Entries with no data print 0 or an
	 * empty line.
	 */
	public static final String playerDetails(int playerId)
	{
		detailsText = "";
		detailsText = detailsText + rankings[playerId] + "\n";
		detailsText = detailsText + birthdates[playerId] + "\n";
		detailsText = detailsText + regions[playerId] + "\n";
		detailsText = detailsText + seasonYears[playerId] + "\n";
		detailsText = detailsText + maxBreaks[playerId] + "\n";
		return detailsText;
	}

	/**
	 * The text is rebuilt into a static field on every call, and it contains captions only, so the
	 * argument does not change the result.
	 */
	public static final String careerStats(int playerId)
	{
		statsText = "";
		statsText = statsText + "" + Strings.get( 0x8A ) +":\n";
		statsText = statsText + "" + Strings.get( 0x8B ) +":\n";
		statsText = statsText + "" + Strings.get( 0x8C ) +":\n";
		statsText = statsText + "" + Strings.get( 0x8D ) +":\n";
		statsText = statsText + "" + Strings.get( 0x8E ) +":\n";
		return statsText;
	}
}
