/*
 * Shows a pre-match screen that pairs the human player against an opponent picked at random from
 * the current division's index range, with opponent data drawn from parallel static tables. onShow
 * picks the opponent with nextPlayer(-1) and stores it in both selectedPlayer and Game.opponent.
 * It then fills the label and value panels through setPlayer and updatePanels, and composes a
 * three-frame portrait buffer in drawPortrait. While the static active flag is set, paintScreen
 * draws the titles, both portraits, both names and three match-info lines. handleInput acts only
 * while MenuScreen.state is 1, either starting the match or going back.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gui.layout.NavigationScreen;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class PlayerSelectScreen extends NavigationScreen
{

	/**
	 * <p> This class extends NavigationScreen for layout/navigation handling. </p>
	 * <p> Shows the player against the chosen opponent, with the opponent's stats. </p>
	 */

	// //////////////////////////////////////////////////////////////////////
	// Members

	// - Menu fields ///////////////////////////////////////////////////////

	com.dorbeno.j2me.lib.gui.layout.TextPanel headerPanel;
	/**
	 * Receives the five value lines from buildStatsText; headerPanel receives the five matching
	 * label lines, so the two panels line up row by row.
	 */
	com.dorbeno.j2me.lib.gui.layout.TextPanel valuePanel;
	/**
	 * Starts with shortNames of the static selectedPlayer and is replaced with the full name from
	 * playerNames in setPlayer.
	 */
	com.dorbeno.j2me.lib.gui.image.ImageLabel nameLabel;

	// - Portrait and state fields /////////////////////////////////////////

	public static com.dorbeno.j2me.lib.gfx.Sprite portraitSprite;
	/**
	 * Sprite set loaded from /portraits.is; portraitSprite is its "portrait" sprite, whose frames
	 * are indexed by wrapPortraitIndex.
	 */
	public static com.dorbeno.j2me.lib.gfx.SpriteSet portraitBundle;
	/**
	 * Three frames: frame 0 is the player, frame 1 is the opponent and frame 2 is portrait frame
	 * 31; it stays null when the "portrait" sprite is not found.
	 */
	public static com.dorbeno.j2me.lib.gfx.Sprite portraitBuffer;
	/**
	 * Static, so it is shared by every instance; paintScreen draws nothing while it is false.
	 */
	private static boolean active = false;
	private int blinkPhase = 0;
	/**
	 * Countdown in Application.deltaTime units; each expiry reloads it by 200 and flips blinkPhase
	 * between 0 and 1.
	 */
	private int blinkTimer = 200;

	// - Stats arrays //////////////////////////////////////////////////////

	public static int selectedPlayer = 0;

	public static final int[] defaultSlots =
		{ 3, 16, 16, 16, 16, 16 };
	public static final int[] slotLimits =
		{ 34, 16, 16, 16, 16, 16 };
	/**
	 * Indexed by Game.division together with rangeLength: division 0 covers indices 25..33, 1
	 * covers 17..24, 2 covers 9..16 and 3 covers 3..8, so opponents always come from 3..33.
	 */
	public static final int[] rangeStart =
		{ 25, 17, 9, 3 };
	public static final int[] rangeLength =
		{ 9, 8, 8, 6 };

	/**
	 * Index 0 is the human player and indices 1 and 2 are non-player roles, which is why opponent
	 * ranges start at 3; every per-player table below uses this same index.
	 */
	public static final String[] playerNames =
		{ "Player", "REFEREE", "COMMENTATOR", "Ronnie O'Sullivan",
				"Stephen Maguire", "Shaun Murphy", "John Higgins",
				"Allister Carter", "Ryan Day", "Mark Selby", "Marco Fu",
				"Neil Robertson", "Stephen Hendry", "Mark Allen", "Joe Perry",
				"Ding Junhui", "Peter Ebdon", "Mark Williams", "Mark King",
				"Barry Hawkins", "Jamie Cope", "Dave Harold", "Ricky Walden",
				"Stuart Bingham", "Joe Swail", "Steve Davis", "Michael Holt",
				"Stephen Lee", "Matthew Stevens", "Liang Wenbo", "Graeme Dott",
				"Nigel Bond", "Judd Trump", "Ferhal O'Brien", };

	/**
	 * Used for on-screen names and for the case-insensitive prefix search in findPlayerIndex.
	 */
	public static final String[] shortNames =
		{ "PLAYER", "REF", "COMMENTATOR", "O'Sullivan", "Maguire", "Murphy",
				"Higgins", "Carter", "Day", "Selby", "Fu", "Robertson",
				"Hendry", "Allen", "Perry", "Junhui", "Ebdon", "Williams",
				"King", "Hawkins", "Cope", "Harold", "Walden", "Bingham",
				"Swail", "Davis", "Holt", "Lee", "Stevens", "Wenbo", "Dott",
				"Bond", "Trump", "O'Brien", };

	/**
	 * The first three entries are placeholders for the non-opponent indices; buildStatsText prints
	 * the number as the first stats line.
	 */
	public static final int[] worldRanks =
		{
				0, 0, 0,

				1, 2, 3, 1, 5, 6, 4, 8, 2, 1, 11, 12, 9, 3, 1, 11, 12, 17, 11,
				20, 21, 10, 1, 21, 5, 4, 27, 28, 5, 27, 9, };

	/**
	 * Held as strings so the first three slots can carry text instead of a year.
	 */
	public static final String[] birthYears =
		{
				"Player", "Ref", "Com",

				"1975", "1981", "1982", "1975", "1979", "1980", "1983", "1978",
				"1982", "1969", "1986", "1974", "1987", "1970", "1975", "1974",
				"1979", "1985", "1966", "1982", "1976", "1969", "1957", "1978",
				"1974", "1977", "1987", "1977", "1965", "1989", "1972", };

	static
	{
		// Unused colour pairs and player hometowns
		int[][] colourPairs =
			{ { 5530241, 8957360 }, { 7373140, 10662024 } };
		String[] hometowns =
			{ "", "", "", "West Midlands", "Glasgow", "Harlow",
					"N.Lanarkshire", "Colchester", "Pontycymer", "Leicester",
					"", "Melbourne", "Edinburgh", "Antrim", "Wisbech", "Yixing",
					"Islington", "Cwrn", "Essex", "Kent", "Stoke", "Stoke",
					"Chester", "Essex", "", "London", "Nottingham", "Wiltshire",
					"Carmarthen", "Zhaodong", "Larkhall", "Derbyshire",
					"Bristol", "" };
	}

	public static final String[] nationalities =
		{
				"",
				"",
				"",

				"ENGLAND", "SCOTLAND", "ENGLAND", "SCOTLAND", "ENGLAND",
				"WALES", "ENGLAND", "HONG KONG", "AUSTRALIA", "SCOTLAND",
				"N.IRELAND", "ENGLAND", "CHINA", "ENGLAND", "WALES", "ENGLAND",
				"ENGLAND", "ENGLANDL", "ENGLAND", "ENGLAND", "ENGLAND",
				"N.IRELAND", "ENGLAND", "ENGLAND", "ENGLAND", "WALES", "CHINA",
				"SCOTLAND", "ENGLAND", "ENGLAND", "IRELAND", };

	/**
	 * Printed as the fourth stats line; the three leading zeros belong to the non-opponent
	 * indices.
	 */
	public static final int[] proYears =
		{
				0, 0, 0,

				1992, 1998, 1998, 1992, 1996, 1999, 1999, 1998, 1998, 1985,
				2005, 1991, 2003, 1991, 1992, 1991, 1996, 2001, 1991, 2000,
				1995, 1991, 1978, 1996, 1992, 1994, 2005, 1994, 1989, 2005,
				1991, };

	public static final String[] maxBreaks =
		{
				"",
				"",
				"",

				"147", "147", "147", "147", "147", "145", "147", "147", "147",
				"147", "146", "145", "147", "147", "147", "146", "145", "147",
				"143", "141", "147", "142", "147", "145", "145", "145", "147",
				"147", "140", "144", "143", };

	// - Skill table - 34 entries x 5 columns //////////////////////////////

	public static final int[][] skillTable =
	{
		{ 100,100,100,100,  0 }, //  0  PLAYER
		{   0,  0,  0,  0,  0 }, //  1  REF
		{   0,  0,  0,  0,  0 }, //  2  COMMENTATOR
		{  75, 85, 85, 85, 90 }, //  3  O'Sullivan
		{  70, 80, 80, 80, 85 }, //  4  Maguire
		{  65, 75, 75, 75, 80 }, //  5  Murphy
		{  60, 70, 70, 70, 70 }, //  6  Higgins
		{  55, 65, 65, 65, 65 }, //  7  Carter
		{  50, 60, 60, 60, 60 }, //  8  Day
		{  50, 55, 55, 55, 60 }, //  9  Selby
		{  40, 50, 50, 50, 40 }, // 10  Fu
		{  40, 55, 55, 55, 40 }, // 11  Robertson
		{  40, 55, 55, 55, 40 }, // 12  Hendry
		{  40, 55, 55, 55, 40 }, // 13  Allen
		{  40, 55, 55, 55, 40 }, // 14  Perry
		{  40, 55, 55, 55, 40 }, // 15  Junhui
		{  40, 55, 55, 55, 40 }, // 16  Ebdon
		{  40, 55, 55, 55, 40 }, // 17  Williams
		{  40, 55, 55, 55, 40 }, // 18  King
		{  40, 55, 55, 55, 40 }, // 19  Hawkins
		{  40, 55, 55, 55, 40 }, // 20  Cope
		{  40, 55, 55, 55, 40 }, // 21  Harold
		{  40, 55, 55, 55, 40 }, // 22  Walden
		{  40, 55, 55, 55, 40 }, // 23  Bingham
		{  40, 55, 55, 55, 40 }, // 24  Swail
		{  40, 55, 55, 55, 40 }, // 25  Davis
		{  40, 55, 55, 55, 40 }, // 26  Holt
		{  40, 55, 55, 55, 40 }, // 27  Lee
		{  40, 55, 55, 55, 40 }, // 28  Stevens
		{  40, 55, 55, 55, 40 }, // 29  Wenbo
		{  40, 55, 55, 55, 40 }, // 30  Dott
		{  40, 55, 55, 55, 40 }, // 31  Bond
		{  40, 55, 55, 55, 40 }, // 32  Trump
		{  40, 55, 55, 55, 40 }, // 33  O'Brien
	};

	// - Fixed point percentages (Q.16 format) /////////////////////////////
	private static final int[] fixedFractions =
		{ 26214, 39321, 52428, 65536 };

	// - Portrait wrapper //////////////////////////////////////////////////
	public static final int wrapPortraitIndex(int index)
	{
		// Maps a player index to a portrait frame by dropping the three non-opponent slots, so
		// index 3 gives frame 0 and 33 gives frame 30; indices below 3 fall back to frame 31, the
		// same frame drawPortrait places in slot 2.
		return (index >= 3) ? index - 3 : 31;
	}

	public static final int normalizeIndex(int index)
	{
		// Returns its argument unchanged, so getSkill with a row outside 0..33 throws
		// ArrayIndexOutOfBoundsException.
		return index;
	}

	public static final int scaleTableValue(int index, int col, int fractionIndex)
	{
		// Moves the table value into Q16 so it can be multiplied by a Q16 fraction from
		// fixedFractions.
		int scaled = skillTable[index][col] << 16;
		if (col < 5) {
			int product;
			if (((fixedFractions[fractionIndex] ^ scaled) & 0x8000000) != 0)
			{
				product = -(int) ((long) -fixedFractions[fractionIndex] * scaled >> 16);
			}
			else
			{
				// The 64-bit product avoids overflow before the >>16 rescale. Example: row 3,
				// column 1 is 85; 85<<16 is 5570560; times 39321 then >>16 gives 3342285, and the
				// final >>16 gives 50, not 51, because 39321 is slightly under 0.6 in Q16.
				product = (int) ((long) fixedFractions[fractionIndex] * scaled >> 16);
			}
			// A negative product is negated before shifting so the result truncates toward zero
			// instead of rounding down.
			return (product < 0) ? -(-product >> 16) : (product >> 16);
		}
		return skillTable[index][col];
	}

	public static final int getSkill(int index, int col)
	{
		int safeIndex = normalizeIndex(index);
		return skillTable[safeIndex][col];
	}

	public static final int findPlayerIndex(String str)
	{
		// Tests whether str starts with each short name, ignoring case, and the first match in
		// table order wins; for example "allen" returns 13. With no match the result is 0, the
		// human player, and a null str throws NullPointerException.
		for (int i = 0; i < 34; i++)
		{
			if (str.regionMatches(true, 0, shortNames[i], 0,
					shortNames[i].length()))
			{
				return i;
			}
		}
		return 0;
	}

	// - Static text buffers ///////////////////////////////////////////////
	private static String statsText = "";
	/**
	 * Static buffers that are rebuilt from empty on every call, so the last result is shared by
	 * all callers.
	 */
	private static String headerText = "";

	// - Player portrait sprites ///////////////////////////////////////////
	static com.dorbeno.j2me.lib.gfx.Sprite playerPortrait;
	/**
	 * Used for the opponent frame instead of a portrait-sprite frame when Game.opponentType is 0.
	 */
	static com.dorbeno.j2me.lib.gfx.Sprite altPortrait;

	// //////////////////////////////////////////////////////////////////////
	// Methods

	public PlayerSelectScreen()
	{
		super(1 << 2);

		playerPlayerPortraitInit();
	}

	private final void playerPlayerPortraitInit()
	{
		playerPortrait = com.dorbeno.j2me.lib.gfx.Sprite.load(
				"/playerportrait.png");

		altPortrait = com.dorbeno.j2me.lib.gfx.Sprite.load(
				"/playerportrait2.png");

		portraitBundle = new com.dorbeno.j2me.lib.gfx.SpriteSet(
				"/portraits.is", false);

		portraitSprite = portraitBundle.getSprite("portrait");

		if (portraitSprite != null)
		{
			int frameIndex = 0;
			// Makes a buffer three portrait-frames wide with three frames, one each for player,
			// opponent and spare portrait.
			portraitBuffer = com.dorbeno.j2me.lib.gfx.Sprite.create(portraitSprite
					.frameWidth(0) * 3, portraitSprite.frameHeight(0),
					3, (byte) 0);

			// Seeds all three frames with portrait frame 0 so the buffer has content before
			// drawPortrait runs.
			portraitBuffer.copyFrame(portraitSprite, 0, 0);
			portraitBuffer.copyFrame(portraitSprite, 0, 1);
			portraitBuffer.copyFrame(portraitSprite, 0, 2);
		}
		com.dorbeno.j2me.lib.gui.BitmapFont playerFont = com.dorbeno.j2me.lib.gui.layout.MenuScreen.labelFont;

		new com.dorbeno.j2me.lib.gui.image.ImageLabel(playerFont, ""
				+ com.dorbeno.j2me.lib.util.TextStore.get(136) + "");

		// On first construction the static selectedPlayer is still 0, so the label reads "PLAYER"
		// until setPlayer runs.
		nameLabel = new com.dorbeno.j2me.lib.gui.image.ImageLabel(playerFont,
				shortNames[getSelectedPlayer()]);

		headerPanel = new com.dorbeno.j2me.lib.gui.layout.TextPanel();
		valuePanel = new com.dorbeno.j2me.lib.gui.layout.TextPanel();

		headerPanel.align = 768;
		valuePanel.align = 256;

		setItem(0, 1, -1, 0);
		setItem(1, 1, -1, 0);
		setItem(2, 1, 1, 0);
		setItem(3, 3, 4, 0);

	}

	// - Random opponent for -1, else the next one in range (-1 past end) ///

	final int nextPlayer(int current)
	{
		// -1 asks for a random opponent. For example, in division 1 the result is 17 plus the
		// offset Game.random returns for the bounds 0 and 7.
		if (current == -1)
		{
			int offset = Game.random(0,
					rangeLength[Game.division] - 1);

			return rangeStart[Game.division] + offset;
		}

		// Steps to the next index inside the division's range and returns -1 past its end. For
		// example, in division 3 (3..8), 7 gives 8 and 8 gives -1.
		if (current + 1 < rangeStart[Game.division] + rangeLength[Game.division])
		{
			return current + 1;
		}
		return -1;

	}

	// - Activate ///////////////////////////////////////////////////////////
	public final void onShow()
	{
		// selectedPlayer and Game.opponent must be set before setPlayer and drawPortrait run,
		// because drawPortrait reads Game.opponent and paintScreen reads selectedPlayer.
		selectedPlayer = nextPlayer(-1);
		Game.opponent = selectedPlayer;

		setPlayer(selectedPlayer);

		drawPortrait();

		if (GameApp.startMode == -1
				&& GameApp.startCount == 0)
		{
			GameApp.startMode = 1;
		}

		super.onShow();

		// Set only after the base onShow so painting starts once the panels and portraits are
		// prepared.
		active = true;
	}

	// - Deactivate /////////////////////////////////////////////////////////
	public final void onHide()
	{

		// Cleared before the base onHide so paintScreen stops drawing at once.
		active = false;

		super.onHide();

	}

	// - Return selected player /////////////////////////////////////////////
	public static final int getSelectedPlayer()
	{
		return selectedPlayer;
	}

	// - Refresh labels /////////////////////////////////////////////////////
	public final void refreshLabels()
	{
		super.refreshLabels();

		new StringBuffer().append( "").append(
				com.dorbeno.j2me.lib.util.TextStore.get(142)).append( "");
		Object label = null;
	}

	// - Paint //////////////////////////////////////////////////////////////
	public final void paintScreen(Graphics g)
	{

		if (!active)
		{
			return;
		}

		// - Update blink timer /////////////////////////////////////////////////
		blinkTimer -= Application.deltaTime;

		// The overshoot is kept rather than discarded. With deltaTime 50 and a timer at 30, the
		// timer reaches -20, is reloaded to 180 and the phase flips.
		if (blinkTimer < 0)
		{
			blinkTimer += 200;
			blinkPhase = 1 - blinkPhase;
		}

		// - Cache screen dimensions ////////////////////////////////////////////
		int screenW = com.dorbeno.j2me.lib.gfx.Gfx.screenWidth;
		int screenH = com.dorbeno.j2me.lib.gfx.Gfx.screenHeight;

		// The base screen is painted first so the titles, portraits and text below draw over it.
		super.paintScreen(g);

		// - Render the two title lines /////////////////////////////////////////

		short headerW = com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont.stringWidth(
				new StringBuffer().append( "").append(
						com.dorbeno.j2me.lib.util.TextStore.get(136)).append( "").toString());

		int textY = com.dorbeno.j2me.lib.gfx.Gfx.scaleY(3);

		com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont.drawString(g,
				new StringBuffer().append( "").append(
						com.dorbeno.j2me.lib.util.TextStore.get(136)).append( "").toString(),

				(screenW - headerW) >> 1, textY, com.dorbeno.j2me.lib.gfx.Gfx.anchor);

		// The second title line sits one title-font height below the first, and both lines are
		// centred horizontally.
		short subHeaderW = com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont.stringWidth(
				new StringBuffer().append( "").append(
						com.dorbeno.j2me.lib.util.TextStore.get(137)).append( "").toString());

		com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont.drawString(g,
				new StringBuffer().append( "").append(
						com.dorbeno.j2me.lib.util.TextStore.get(137)).append( "").toString(),

				(screenW - subHeaderW) >> 1,
				textY + com.dorbeno.j2me.lib.gui.layout.MenuScreen.titleFont.getHeight(),
				com.dorbeno.j2me.lib.gfx.Gfx.anchor);

		int portraitY = screenH >> 2;

		com.dorbeno.j2me.lib.gui.BitmapFont labelFont = com.dorbeno.j2me.lib.gui.layout.MenuScreen.labelFont;
		short lineH = labelFont.getHeight();

		// Column centres sit at one quarter and three quarters of the width; on a 240-pixel screen
		// they are 60 and 180.
		int xLeft = (screenW >> 2);
		int xRight = xLeft + (screenW >> 1);
		// Subtracting half the frame width centres each portrait on its column; with 40-pixel
		// frames they start at 40 and 160.
		int labelXLeft = xLeft - (portraitBuffer.frameWidth(0) >> 1);
		int labelXRight = xRight - (portraitBuffer.frameWidth(1) >> 1);

		portraitBuffer.drawFrame(g, 0, labelXLeft, portraitY);

		portraitBuffer.drawFrame(g, 1, labelXRight, portraitY);

		// Subtraction binds tighter than >>, so this is portraitY + ((frameHeight - lineH) >> 1),
		// which centres text 73 vertically against the portraits and horizontally between them.
		int handLabelY = portraitY + (portraitBuffer.frameHeight(0) - lineH >> 1);
		short headerW2 = labelFont.stringWidth(
				new StringBuffer().append( "").append(
						com.dorbeno.j2me.lib.util.TextStore.get(73)).append( "").toString());

		labelFont.drawString(g,
				new StringBuffer().append( "").append(
						com.dorbeno.j2me.lib.util.TextStore.get(73)).append( "").toString(),

				(screenW - headerW2) >> 1, handLabelY,
				com.dorbeno.j2me.lib.gfx.Gfx.anchor);

		// Names go one label line below the bottom of the portraits: the fixed player name on the
		// left and the opponent's short name on the right.
		int nameY = (screenH >> 2) + portraitBuffer.frameHeight(0) + lineH;
		short nameW = labelFont.stringWidth(playerNames[0]);
		labelFont.drawString(g, playerNames[0], xLeft - (nameW >> 1), nameY,
				com.dorbeno.j2me.lib.gfx.Gfx.anchor);

		short selectedNameW = labelFont
				.stringWidth(shortNames[selectedPlayer]);
		labelFont.drawString(g, shortNames[selectedPlayer], xRight
				- (selectedNameW >> 1), nameY, com.dorbeno.j2me.lib.gfx.Gfx.anchor);

		// Info lines start three lines below the names and are 1.5 lines apart; with lineH 12 the
		// step is 18.
		int statsY = nameY + lineH * 3;
		int statsX = com.dorbeno.j2me.lib.gfx.Gfx.scaleX(30);
		int halfLineH = lineH >> 1;

		labelFont.drawString(g,
				new StringBuffer().append( "").append(
						com.dorbeno.j2me.lib.util.TextStore.get(35)).append( "").append( " : ")
						.append(GameApp.divisionName(Game.division)).toString(),

				statsX, statsY, com.dorbeno.j2me.lib.gfx.Gfx.anchor);

		int styleY = statsY + (lineH + halfLineH);
		labelFont.drawString(g,
				new StringBuffer().append( "").append(
						com.dorbeno.j2me.lib.util.TextStore.get(66)).append( "").append( " : ")
						.append(GameScreen.matchInfo).toString(),

				statsX, styleY, com.dorbeno.j2me.lib.gfx.Gfx.anchor);

		int ageY = styleY + (lineH + halfLineH);
		labelFont.drawString(g, GameScreen.formatMode(0, GameScreen.matchMode),
				statsX, ageY, com.dorbeno.j2me.lib.gfx.Gfx.anchor);

	}

	// - Update player portrait /////////////////////////////////////////////
	public static final void drawPortrait()
	{
		// Does nothing when the portrait sprite was not found at construction.
		if (portraitBuffer == null || portraitSprite == null)
		{
			return;
		}

		// The frame copies below are bracketed by lock and unlock on the source sprite.
		portraitSprite.lock();

		int frameIndex = 0;
		// Converts the opponent index to a portrait frame; for example, opponent 12 gives frame 9.
		int safeIdx = wrapPortraitIndex(Game.opponent);

		portraitBuffer.copyFrame(playerPortrait, 0, 0);

		if (Game.opponentType == 0)
		{
			portraitBuffer.copyFrame(altPortrait, 0, 1);
		}
		else
		{
			portraitBuffer.copyFrame(portraitSprite, safeIdx, 1);
		}

		portraitBuffer.copyFrame(portraitSprite, 31, 2);

		portraitSprite.unlock();

	}

	// - Confirm selection /////////////////////////////////////////////////
	public final void confirmSelection()
	{
		int sel = selectedPlayer;
		// The match state is reset to 0 before Game.startMatch, and the portrait is then
		// recomposed from the Game state that follows.
		Game.matchState = 0;

		Game.startMatch(sel);
		drawPortrait();

		// Moves the current screen on after the match has been set up.
		GameApp.currentScreen.advance();

	}

	// - Set player by index ///////////////////////////////////////////////
	public final void setPlayer(int index)
	{

		// Shows the full name here, while paintScreen uses the short name.
		nameLabel.setText(playerNames[index]);

		updatePanels(index);

		refreshLabels();

		nextPlayer(selectedPlayer);

	}

	// - Update stat and header panels //////////////////////////////////////
	private void updatePanels(int index)
	{
		com.dorbeno.j2me.lib.gui.BitmapFont font = com.dorbeno.j2me.lib.gui.layout.MenuScreen.panelFont;

		headerPanel.clear();
		// Both panels are cleared, filled and laid out with the same panel font, so their five
		// lines stay in step.
		String hdrText = buildHeaderText(index);
		headerPanel.setText(font, hdrText);
		headerPanel.layout();

		valuePanel.clear();
		String stText = buildStatsText(index);
		valuePanel.setText(font, stText);
		valuePanel.layout();

		refreshLabels();

	}

	// - Handle user input //////////////////////////////////////////////////
	public final void handleInput()
	{
		// Only handle input in state 1

		if (com.dorbeno.j2me.lib.gui.layout.MenuScreen.state != 1)
		{
			return;
		}

		// The two key checks are independent, so a single call can both confirm and go back if
		// both keys register.
		if (com.dorbeno.j2me.lib.gui.layout.Input.isKeyPressed(32784))
		{
			confirmSelection();
		}

		if (com.dorbeno.j2me.lib.gui.layout.Input.isKeyPressed(65536))
		{
			((com.dorbeno.j2me.lib.gui.layout.MenuScreen)
					GameApp.currentScreen).goBack(true);
		}

	}

	// - Build stats text string ////////////////////////////////////////////
	public static final String buildStatsText(int playerIndex)
	{
		statsText = "";
		// Builds five newline-terminated rows in the order rank, birth year, nationality, pro year
		// and max break. For example, index 3 gives "1\n1975\nENGLAND\n1992\n147\n".
		statsText = statsText + worldRanks[playerIndex] + "\n";

		statsText = statsText + birthYears[playerIndex] + "\n";

		statsText = statsText + nationalities[playerIndex] + "\n";

		statsText = statsText + proYears[playerIndex] + "\n";

		statsText = statsText + maxBreaks[playerIndex] + "\n";

		return statsText;
	}

	// - Build player info header ///////////////////////////////////////////
	public static final String buildHeaderText(int playerIndex)
	{
		headerText = "";

		// The label text comes only from TextStore entries 144 to 148, each followed by a colon,
		// so it is the same for every playerIndex.
		headerText = headerText + "" + com.dorbeno.j2me.lib.util.TextStore.get(144)
				+ ":\n";

		headerText = headerText + "" + com.dorbeno.j2me.lib.util.TextStore.get(145)
				+ ":\n";

		headerText = headerText + "" + com.dorbeno.j2me.lib.util.TextStore.get(146)
				+ ":\n";

		headerText = headerText + "" + com.dorbeno.j2me.lib.util.TextStore.get(147)
				+ ":\n";

		headerText = headerText + "" + com.dorbeno.j2me.lib.util.TextStore.get(148)
				+ ":\n";

		return headerText;
	}

}
