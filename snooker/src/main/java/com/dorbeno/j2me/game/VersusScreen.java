package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.IconImageBorderDropShadow;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;

import javax.microedition.lcdui.Graphics;

/** This is the splash screen when two players are facing off against each other.
*/
class VersusScreen extends CellLayout {
	// Portrait identification constants
    /// The image number for the referee.
	public static final int cRefPortraitID = 2;
    /// The image number for the Commentator.
	public static final int cCommentatorPortraitID = 3;
    /// The image number for Ronnie O'Sullivan.
	public static final int cRonniePortraitID = 0;
	/**
	 * Player-table indices, as opposed to the portrait image numbers above.
	 */
	public static final int cRonnie = 0;
	public static final int cReferee = 1;
	public static final int cCommentator = 2;
    /// The relaxed image number for Ronnie O'Sullivan.
	public static final int cRonnieRelaxed = cRonniePortraitID + 12;
	
	// Children sequences and sets (these hold the artwork)
    /// The first part of text information layout.
	TextLayout textInfo1;
    /// The second part of text information layout.
	TextLayout textInfo2;
    ///\deprecated Not used.
	IconImage iconVersus;
    /// The player portrait.
	IconImage iconPlayer;
    ///The opponent portrait.
	IconImage iconOpponent;
    /// The title text image.
	TextImage textTitle;
    /// The versus text image.
	TextImage textVersus;
    /// The opponent name text.
	TextImage textOpponent;
	GuiContainer guiStats;
	public static ImageSequence gfxPortrait;
	
	// Icon sets
	public static ImageSet isPortraits;
	public static ImageSet isVersus;
	public static ImageSequence gfxSelectedPortraits;
	
	/// Indicates whether this screen has been initialised.
	private static boolean initialised = false;

    /// Defines the index of the currently selected opponent.
	public static int opponentSelected = 0;
	private boolean drawLeftArrow = true;
	private boolean drawRightArrow = true;
	
    /// Defines the order the characters are displayed for selection (indices in the player table).
	public static final int[] playerOrder = {
		11, // Judd Trump
		10, // Ding Junhui
		9,  // Stephen Hendry
		8,  // Neil Robertson
		7,  // Marco Fu
		6,  // Mark Selby
		5,  // John Higgins
		4,  // Shaun Murphy
		3,  // Stephen Maguire
		0   // Ronnie O'Sullivan
	};
		
	// Player stat indices
	public static final int cPlayerSeed = 0;
	public static final int cPlayerPoor = 1;
	public static final int cPlayerOk = 2;
	public static final int cPlayerGood = 3;
	public static final int cPlayerVeryGood = 4;
	public static final int cPlayerExcellent = 5;
	public static final int cPlayerTypes = 6;
	
	/**
	 * Per-type bounds on player-table indices: seed is 3..11, and the other types are all 16.
	 */
	public static final int[] cPlayerIndexMin = new int[] {3, 16, 16, 16, 16, 16};
	public static final int[] cPlayerIndexMax = new int[] {11, 16, 16, 16, 16, 16};
	
    /// Translates player indices to strings.
	public static final String[] playerNames = new String[]{
		"Ronnie O'Sullivan",
		"REFEREE",
		"COMMENTATOR",
		"Stephen Maguire",
		"Shaun Murphy",
		"John Higgins",
		"Mark Selby",
		"Marco Fu",
		"Neil Robertson",
		"Stephen Hendry",
		"Ding Junhui",
		"Judd Trump"
	};
    /// The number of strings describing player names.
	public static final int playerNamesLength = playerNames.length;
	public static final String[] shortNames = new String[]{
		"RONNIE",
		"REF",
		"COMMENTATOR",
		"MAGUIRE",
		"MURPHY",
		"HIGGINS",
		"SELBY",
		"FU",
		"NEIL",
		"HENDRY",
		"JUNHUI",
		"TRUMP"
	};
	public static final int[] worldRanking = new int[]{
		1,
		0,
		0,
		2,
		3,
		4,
		7,
		8,
		9,
		10,
		13,
		30
	};
	public static final String[] DOB = new String[]{
		"5-12-75",
		"",
		"",
		"13-03-81",
		"10-08-82",
		"18-05-75",
		"19-06-83",
		"8-01-78",
		"11-02-82",
		"13-01-69",
		"1-04-1987",
		"21-08-89"
	};
	public static final String[] homeDetail = new String[]{
		"CHIGWELL",
		"",
		"",
		"MILTON",
		"SALE",
		"WISHAW",
		"",
		"",
		"",
		"",
		"JIANGSU",
		""
	};
	public static final String[] home = new String[]{
        "ESSEX",
        "",
        "",
        "GLASGOW",
        "MANCHESTER",
        "LANARKSHIRE",
        "LEICESTER",
        "HAPPY VALLEY",
        "MELBOURNE",
        "PERTHSHIRE",
        "SHANGHAI",
        "BRISTOL"
	};
	public static final int[] turnedPro = new int[]{
		1992,
		0,
		0,
		1998,
		1998,
		1992,
		1999,
		1998,
		1998,
		1985,
		2003,
		2005
	};
	public static final String[] maxBreaks = new String[]{
		"147 (x9)",
		"",
		"",
		"147 (x2)",
		"147",
		"147 (x5)",
		"147",
		"147",
		"141",
		"147 (x9)",
		"147 (x2)",
		"142"
	};
	
	// Player stats indices
	public static final int cStatPotting = 0;
	public static final int cStatPosition = 1;
	public static final int cStatAggression = 2;
	public static final int cStatNerve = 3;
	public static final int cNumStats = 4;
	/**
	 * Overall shares index 4 with cNumStats: there are four play stats plus the overall column.
	 */
	public static final int cStatOverall = 4;
	public static final int cNumVisibleStats = cStatOverall + 1;
	
    /// Translates stat indices to strings.
	public static final String cStatNames(int indice)
	{
		switch(indice)
		{
		case cStatPotting:
			return "" + MultiLingual.get(143) + "";
		case cStatPosition:
			return "" + MultiLingual.get(144) + "";
		case cStatAggression:
			return "" + MultiLingual.get(145) + "";
		case cStatNerve:
			return "$versusscreen.stat3$";
		case cStatOverall:
			return "$versusscreen.stat4$";
		default:
			return "";
		}
	}
	
	// Player stats array (relative skill in percent for each stat above)
	public static final int[][] playerStats = new int[][] {
		new int[] {100, 100, 100, 100,   0},
		new int[] {  0,   0,   0,   0,   0},
		new int[] {  0,   0,   0,   0,   0},
		new int[] { 75,  85,  85,  85,  90},
		new int[] { 70,  80,  80,  80,  85},
		new int[] { 65,  75,  75,  75,  80},
		new int[] { 60,  70,  70,  70,  70},
		new int[] { 55,  65,  65,  65,  65},
		new int[] { 50,  60,  60,  60,  60},
		new int[] { 50,  55,  55,  55,  60},
		new int[] { 40,  50,  50,  50,  40},
		new int[] { 40,  55,  55,  55,  40},
	};
	
    /// Determines the modifiers to the difficulty using levels 0, 1 and 2.
    /** These levels are 60%, 80% and 100%, respectively (16.16 fixed point). */
	private static final int[] gameDiffModFP = new int[] {
		39321,
		52428,
		65536
	};
	
    /// Defines the flash duration, in milliseconds.
	private static final int flashDuration = 200;
	
    /// Gap between the opponent name and the selection arrows.
	private static final int cTriBorder = 2;
	
	/**
	*  Returns the portrait associated with a player index.
	*  @param index Index in the player table.
	*  @return Portrait index in the portrait icon set.
	*/
	public static int getPlayerPortrait(int index)
	{
		return index;
	}
	
	/**
	*  Returns the stat associated with a player index.
	*  @param index Index in the player table.
	*  @return Player stat index in the player stats table.
	*/
	public static int getPlayerStatIndex(int index)
	{
		return index;
	}
		
	/**
	*  Returns a player stat.
	*  @param player_index Index in the player table.
	*  @param stat_index Stat index.
	*  @param difficulty Game difficulty.
	*  @return Player stat.
	*/
	public static int getPlayerStat(int player_index, int stat_index, int difficulty)
	{
		if(difficulty >= 0 && difficulty >= gameDiffModFP.length) {}
		
		// The raw percentage is moved to 16.16 fixed point so it can be scaled by gameDiffModFP.
		// The difficulty must be 0..2 or the lookup throws.
		int stat = playerStats[player_index][stat_index];
		stat <<= 16;
		// Every column of playerStats is below cNumVisibleStats, so the unscaled branch only runs
		// for an out-of-range stat_index, and that throws first at the lookup above.
		if(stat_index < cNumVisibleStats)
		{
			// Multiplies the 16.16 stat by the difficulty factor in 64-bit so the product cannot
			// overflow int. For example, a stat of 85 at level 1 gives (52428 * (85 << 16)) >> 16
			// = 5570560, which is 85 at about 80% of 16.16.
			if(((gameDiffModFP[difficulty] ^ stat) & 0x8000000) != 0)
				stat = -(int)(((long)-gameDiffModFP[difficulty] * (long)stat) >> 16);
			else
				stat = (int)(((long)gameDiffModFP[difficulty] * (long)stat) >> 16);
			// Drops the fraction by shifting the magnitude, so negative values round toward zero
			// like positive ones. For example, 5570560 >> 16 = 68, so 85 becomes 68 at difficulty
			// 1.
			return ((stat < 0) ? -(-stat >> 16): (stat >> 16));
		}
		else
		{
			return playerStats[player_index][stat_index];
		}
	}
	/**
	*  Returns a player stat, based on the player portrait index and stat index.
	*  @param player_index Portrait index of the player
	*  @param stat_index Stat index.
	*  @return Player stat.
	*/
	public static int getPlayerStat(int player_index, int stat_index)
	{
		int index = getPlayerStatIndex(player_index);
		if(index >= 0 && index >= playerStats.length) {}
		if(stat_index >= 0 && stat_index >= playerStats[index].length) {}
		return playerStats[index][stat_index];
	}
	
	public static int findCharacterOrder(int stats_index)
	{
		for(int i = 0; i < playerOrder.length; i++)
			if(stats_index == playerOrder[i])
				return i;
		// Returns 0 both for the first entry and for an index not in playerOrder. Callers cannot
		// tell these apart.
		return 0;
	}
	
	public static int getCharacterID(String cutsceneName)
	{
		// Leading and trailing spaces are removed before matching.
		cutsceneName = cutsceneName.trim();
		for(int i = 0; i < playerNamesLength; i++)
            if(cutsceneName.regionMatches(true, 0, shortNames[i], 0, shortNames[i].length()))
                return i;
		return 0;
	}
	
	public VersusScreen() {
		super(4);
		isPortraits = new ImageSet("/portraits.is", false);
		gfxPortrait = isPortraits.getImageSequence("portrait");
		if(gfxPortrait == null)
			gfxPortrait = null;
		if(gfxPortrait != null)
		{
			int numChars = 4;
			// The strip holds four portrait-sized frames. Each starts as a copy of frame 0 until
			// forceLoadSelectedPortraits fills in the real ones.
			gfxSelectedPortraits = ImageSequence.createBlank(gfxPortrait.getRectWidth(0) * numChars,
				gfxPortrait.getRectHeight(0), numChars, (byte)0);
			gfxSelectedPortraits.copyFrame(gfxPortrait, 0, 0);
			gfxSelectedPortraits.copyFrame(gfxPortrait, 0, 1);
			gfxSelectedPortraits.copyFrame(gfxPortrait, 0, 2);
			gfxSelectedPortraits.copyFrame(gfxPortrait, 0, 3);	
			this.iconPlayer = null;
			this.iconOpponent = new IconImageBorderDropShadow(gfxPortrait, 0);
		}
		
		BitmapFont font = ScreenStack.fontSmall;
		textTitle = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(131) + "");
		// Runs while opponentSelected still holds its static value. open() replaces it with the
		// first unlocked entry.
		textOpponent = new TextImage(font, shortNames[getOpponentChar()]);
		textInfo1 = new TextLayout();
		textInfo2 = new TextLayout();
		// Layout flags for the two info columns: headings in textInfo1 and values in textInfo2.
		// The lines must stay in the same order in both.
		textInfo1.iLayoutFlags = 768;
		textInfo2.iLayoutFlags = 256;
	
		this.setRow(0, 1, -1, 0);
		this.setRow(1, 1, -1, 0);
		this.setRow(2, 1, 1, 0);
		this.setRow(3, 3, 4, 0);
		this.setCell(0, 0, textTitle, 1, 1);
		this.setCell(1, 0, iconOpponent, 1, 3);
		this.setCell(2, 0, textOpponent, 1, 3);
		this.setCell(3, 0, textInfo1, 2, 0);
		this.setCell(3, 1, null, 1, 0);
		this.setCell(3, 2, textInfo2, 3, 0);		
	}
	
	public void load()
	{
		 try {
			 isPortraits.reloadImages();
		 	} catch (Exception e) 
		 	{
		 		e.printStackTrace();
		 	}		
	}
	
	public void unload()
	{
		try {
			 isPortraits.unloadImages();
		 	} catch (Exception e) 
		 	{
		 		e.printStackTrace();
		 	}
	}
	
	int getNextAvailable(int cur_opponent)
	{
		// Only returns an index in playerOrder whose player bit is set in FrontEnd.unlocked[0].
		// The mask is built from the player-table index, so bit 0 is Ronnie and bit 11 is Judd
		// Trump. Starting from -1 gives the first unlocked entry.
		for(int i = cur_opponent + 1; i < playerOrder.length; i++)
			if((FrontEnd.unlocked[0] & (1 << playerOrder[i])) != 0)
				return i;
		// -1 means nothing unlocked lies to the right. Callers use it to hide the right arrow or
		// ignore the key press.
		return -1;
	}
	
	int getPrevAvailable(int cur_opponent)
	{
		// Nothing lies left of the first entry, so this returns early.
		if(cur_opponent == 0)
			return -1;
		for(int i = cur_opponent - 1; i >= 0; i--)
			if((FrontEnd.unlocked[0] & (1 << playerOrder[i])) != 0)
				return i;
		return -1;
	}
	
	/**
	*  Opens this element (i.e. brings it onto the screen)
	*/
	@Override
	public void open()
	{
		// If no character is unlocked this is -1, and setOpponent then throws on playerOrder[-1].
		// At least one bit of FrontEnd.unlocked[0] must be set for a player listed in playerOrder.
		opponentSelected = getNextAvailable(-1);
		setOpponent(opponentSelected);

		if(FrontEnd.menuType == -1 && FrontEnd.gameType == 0)
		{
			FrontEnd.menuType = 1;
		}
		// Portrait images are reloaded before the screen opens so the transitions draw real
		// artwork. close() unloads them again in the reverse order.
		load();
		super.open();
		ScreenStack.doTransition(textTitle, 20, 200, 300);
		if(iconPlayer != null) ScreenStack.doTransition(iconPlayer, 17, 600, 350);
	
		ScreenStack.doTransition(textOpponent, 18, 800, 350);
		if(iconOpponent != null) ScreenStack.doTransition(iconOpponent, 18, 800, 350);
		ScreenStack.doTransition(textInfo1, 17, 800, 350);
		ScreenStack.doTransition(textInfo2, 18, 800, 350);

		
		// paint() draws nothing until this is set, so the arrows never draw before the first
		// opponent is chosen.
		initialised = true;
	}
	
	/**
	*  Closes this element (i.e. wipes it from the screen)
	*/
	public void close()
	{
		// Cleared before the images are unloaded so paint() stops drawing before the artwork goes.
		initialised = false;
		super.close();
		unload();
	}
	
	public static int getPlayerChar()
	{
		return cRonniePortraitID;
	}
	
	public static int getOpponentChar()
	{
		return playerOrder[opponentSelected];
	}
	
	public void layout()
	{
		super.layout();
		
		String str = "" + MultiLingual.get(136) + "";

		textTitle.setText(str);

		iconOpponent.image = getPlayerPortrait(getOpponentChar());
		textOpponent.setText(VersusScreen.playerNames[getOpponentChar()]);
		this.setCell(1, 0, iconOpponent, 1, 3);
	}
		
	private int flashFrame = 0;
	private int flashLeft = flashDuration;
	private static final int animDuration = 50;
	private int animFrame = 99;
	private int animLeft = animDuration;
	private int upTimer = 0;
	private int downTimer = 0;

	private static final int cKeyRepeatRate = 200;
	
	/**
	*  Paints this element.
	*  @param g Graphics object.
	*/
	public void paint(Graphics g)
	{
		if(!initialised)
			return;
		{
			// Toggles flashFrame between 0 and 1 every flashDuration (200 ms) to blink the
			// selection arrows. Adding the duration back, instead of resetting to it, keeps the
			// cadence steady when frame times vary.
			flashLeft -= Application.lastFrameTime;
			if(flashLeft < 0)
			{
				flashLeft += flashDuration;
				flashFrame = 1 - flashFrame;
			}
	
		super.paint(g);
	
		if(FrontEnd.gameType == 0 ||
			FrontEnd.gameType == 2)
		{
			TextImage highlight = textOpponent;
			int y = highlight.clipRect.y0;
			// Arrows are placed cTriBorder pixels outside the opponent name and centred on its
			// height. This uses the name's clip rectangle as set by the last layout().
			if(drawLeftArrow) FrontEnd.gfxLeftTri.drawImage(g, flashFrame, highlight.clipRect.x0 - 
				FrontEnd.gfxLeftTri.getRectWidth(0) - cTriBorder,
				y + (highlight.clipRect.h / 2) - (FrontEnd.gfxLeftTri.getRectHeight(0) / 2));
			if(drawRightArrow) FrontEnd.gfxRightTri.drawImage(g, flashFrame,
				highlight.clipRect.x0 + highlight.clipRect.w + cTriBorder,
				y + (highlight.clipRect.h / 2) - 
				(FrontEnd.gfxRightTri.getRectHeight(0) / 2));
		}
		}
	}
	
	public static boolean isGamePortraitsLoaded = false;
	
	public static void forceLoadSelectedPortraits()
	{
		if(gfxSelectedPortraits != null && gfxPortrait != null)
		{	
			// The full portrait strip is reloaded just long enough to copy the four in-game
			// frames: player, opponent, referee and commentator. Then it is unloaded, so only the
			// small strip stays in memory.
			gfxPortrait.reload();
			int pPortrait = VersusScreen.getPlayerPortrait(GameLogic.playerCharacter);
			int oPortrait = VersusScreen.getPlayerPortrait(GameLogic.opponentCharacter);
			gfxSelectedPortraits.copyFrame(gfxPortrait, pPortrait, 0);
			gfxSelectedPortraits.copyFrame(gfxPortrait, oPortrait, 1);
			// cReferee and cCommentator are player-table indices (1 and 2). getPlayerPortrait
			// returns its argument unchanged, so they double as frame numbers here.
			gfxSelectedPortraits.copyFrame(gfxPortrait, cReferee, 2);
			gfxSelectedPortraits.copyFrame(gfxPortrait, cCommentator, 3);
			gfxPortrait.unload();
			isGamePortraitsLoaded = true;	
		}
	}
	
	/**
	*  Indicates that the user has selected the opponent.
	*/
	public void select() {
		// opponentSelected indexes playerOrder, so it must be mapped to a player-table index
		// before going to GameLogic.
		int opponent = VersusScreen.playerOrder[opponentSelected];
		GameLogic.playerCharacter = VersusScreen.getPlayerChar();
		
		GameLogic.setAIOpponent(opponent);
		// Must run after playerCharacter and the AI opponent are set, since it reads GameLogic's
		// characters to choose frames.
		forceLoadSelectedPortraits();
 	 	FrontEnd.instance.startGame();
	}
	
	/**
	*  Sets the current opponent
	*  @param new_opponent Opponent to set, defined as an index in the player order table.
	*/
	public void setOpponent(int new_opponent)
	{
		if(new_opponent >= 0 && new_opponent >= playerOrder.length) {}
		
		int opponentChar = this.playerOrder[new_opponent];		
		
		textOpponent.setText(VersusScreen.playerNames[opponentChar]);
		setInfoText(opponentChar);
		// Relayout is needed before the arrow flags are computed, because the arrows are
		// positioned from textOpponent's new width.
		layout(); // textOpponent may have changed size
		// Uses the static opponentSelected, not new_opponent, so callers must store the new index
		// there first, as process() does.
		drawLeftArrow = getPrevAvailable(opponentSelected) != -1;
		drawRightArrow = getNextAvailable(opponentSelected) != -1;
	}
	
	/**
	* Displays the information text
	*/
	private void setInfoText(int opponentChar)
	{
		BitmapFont font = ScreenStack.fontSmallTight;
	
		textInfo1.clearText();
		String strResult = getPlayerInfoHeadings(opponentChar);
		textInfo1.formatText(font, strResult);
		textInfo1.layout();
		
		textInfo2.clearText();
		strResult = VersusScreen.getPlayerInfo(opponentChar);
		textInfo2.formatText(font, strResult);
		textInfo2.layout();
		
		layout();
	}
	
	/**
	*  Processes user input (joystick movement and keys pressed)
	*/
	public void process() {
		// If we are not in use, don't process anything
        if(ScreenStack.screenState != 1)
			return;

		if(FrontEnd.gameType == 0 ||
			FrontEnd.gameType == 2)
		{
			if(ScreenLayout.keysPressed(2))
			{
				// Key 2 steps left and key 4 steps right, to the nearest unlocked character.
				// Locked entries are skipped, and nothing happens at either end.
				int next = getPrevAvailable(opponentSelected);
				if(next != -1)
				{
					opponentSelected = next;
					setOpponent(next);
				}
			}
			if(ScreenLayout.keysPressed(4))
			{
				int next = getNextAvailable(opponentSelected);
				if(next != -1)
				{
					opponentSelected = next;
					setOpponent(next);
				}
			}
		}
		if(ScreenLayout.keysPressed(32784)) // Select
			select();
		if(ScreenLayout.keysPressed(65536)) // Back
			((ScreenStack)FrontEnd.instance).popScreen(true);
	}
	
	/**
	*  The player information
	*/
	private static String playerInfo1 = "";
	private static String playerInfo2 = "";
	
		public static String getPlayerInfo(int opponent)
		{
			playerInfo1 = "";
			// Line order must match getPlayerInfoHeadings so each value sits beside its heading.
			playerInfo1 += worldRanking[opponent] + "\n";
			playerInfo1 += DOB[opponent] + "\n";
			playerInfo1 += home[opponent] + "\n";
			playerInfo1 += turnedPro[opponent] + "\n";
			playerInfo1 += maxBreaks[opponent] + "\n";
			return playerInfo1;
		}
	
		public static String getPlayerInfoHeadings(int opponent)
		{
			playerInfo2 = "";
			playerInfo2 += "" + MultiLingual.get(138) + ":" + "\n";
			playerInfo2 += "" + MultiLingual.get(139) + ":" + "\n";
			playerInfo2 += "" + MultiLingual.get(140) + ":" + "\n";
			playerInfo2 += "" + MultiLingual.get(141) + ":" + "\n";
			playerInfo2 += "" + MultiLingual.get(142) + ":" + "\n";
			return playerInfo2;
		}

}
