/*
 * Runs the screen where the user picks a player and then an opponent, shown as names, portraits
 * around a VS label and a stats panel. Selection state lives in static fields, so the chosen
 * slots, the opponent phase and the confirmed flag outlast any one instance. open sets the
 * starting slots; process moves them on key presses and calls selectLeft or selectRight, which
 * refill the stats through showStats and call layout to rebuild titles, names and portrait cells.
 * The second confirm sets the difficulty, draws the chosen portraits into portraitCanvas and
 * starts the game, while paint draws blinking arrows beside the active name.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

final class PlayerSelect extends CellLayout {

	static
	{
		(new String[1])[0] = "" + MultiLingual.get(15) + "";
	}

	/**
	 * True only between open and close, so paint draws nothing while portrait images may be
	 * unloaded.
	 */
	private static boolean screenActive = false;

	private TextLayout labelPanel;
	private TextLayout valuePanel;
	private IconImage leftPortrait;
	private IconImage rightPortrait;
	private TextImage titleLabel;
	private TextImage leftNameLabel;
	private TextImage vsLabel;
	private TextImage rightNameLabel;
	public static ImageSequence portraitSheet;
	private static ImageSet portraitFile;
	/**
	 * Three frames that drawPortraits fills with the player, the opponent and frame 7 of the
	 * sheet.
	 */
	public static ImageSequence portraitCanvas;
	/**
	 * Both indexes are slots into playerOrder, not player indexes.
	 */
	private static int leftIndex = 0;
	private static int rightIndex = 0;
	public static boolean selectingOpponent = false;
	public static boolean matchConfirmed = false;
	private boolean showLeftArrow = true;
	private boolean showRightArrow = true;
	/**
	 * Maps a slot to the player index used by the name, code and stat arrays; indexOfOrder inverts
	 * it.
	 */
	public static final int[] playerOrder = {1, 0, 4, 5, 3, 2, 6};
	public static final int[] defaultSlots = {0, -1, -1, -1, -1, -1};
	/**
	 * Entry 0 is the highest portrait frame capIndex lets through.
	 */
	public static final int[] altSlots = {6, -1, -1, -1, -1, -1};
	
	public static String[] playerNames = {"Joe Perry", "Steve Davis", "Mark Selby", "John Higgins", "Ding Junhui", "Stephen Hendry", "Ronnie O'Sullivan"};
	/**
	 * Holds one entry more than the other per-player arrays, so indexOfCode can return 7.
	 */
	public static String[] playerCodes = {"PERRY", "DAVIS", "SELBY", "HIGGINS", "JUNHUI", "HENDRY", "O'SULL.", "REF"};
	private static int[] worldRanks = {12, 29, 4, 5, 11, 6, 1};
	private static String[] birthDates = {"13-08-74", "22-08-57", "19-06-83", "18-05-75", "1-04-87", "13-01-69", "05-12-75"};
	private static String[] birthPlaces = {"CAMBRIDGESHIRE", "LONDON", "LEICESTER", "LANARKSHIRE", "JIANGSU", "PERTHSHIRE", "ESSEX"};
	private static int[] titleYears = {1991, 1978, 1999, 1992, 2003, 1985, 1992};
	private static String[] prizeMoney = {"586,210", "5,512,030", "377,425", "4,290,430", "379,350", "8,257,210", "5,799,910"};
	/**
	 * One row per player index with five stats each.
	 */
	private static int[][] playerStats = {{60, 70, 90, 70, 60}, {55, 60, 50, 60, 50}, {80, 80, 80, 80, 85}, {85, 70, 60, 70, 90}, {75, 65, 60, 60, 80}, {70, 70, 50, 90, 75}, {90, 80, 90, 60, 95}};

	/**
	 * Frames above altSlots[0] (6) fall back to frame 0, e.g. 7 yields 0; lower values pass
	 * unchanged.
	 */
	public static int capIndex(int index)
	{
		if (index <= altSlots[0])
			return index;
		return 0;
	}

	/**
	 * statIndex must be 0..4, since the row is read before any branch; the stat is multiplied by
	 * the fraction at fractionIndex and truncated toward zero, e.g. stat 80 with fraction 2
	 * returns 80. 0x5555 and 0xAAAA fall just short of exact thirds, so results can land one below
	 * the exact value.
	 */
	public static int getScaledStat(int playerIndex, int statIndex, int fractionIndex)
	{
		int playerPoints = playerStats[playerIndex][statIndex] << 16;
		if (statIndex < 5)
		{
			int fractionOut;
			if((fractionOut = FixedPoint.fpMul(statFractions[fractionIndex], playerPoints)) < 0)
			{
				return -(-fractionOut >> 16);
			}
	
			return fractionOut >> 16;
		}
		else
		{
			return playerStats[playerIndex][statIndex];
		}
	}

	public static int getStat(int index, int statIndex)
	{
		index = index;
		return playerStats[index][statIndex];
	}

	/**
	 * Returns the slot holding a player index, e.g. player 4 is in slot 2; an unknown index yields
	 * slot 0.
	 */
	public static int indexOfOrder(int order)
	{
		for (int i = 0; i < playerOrder.length; i++)
		{
			if (order == playerOrder[i])
				return i;
		}
		return 0;
	}
	
	/**
	 * Matches when code starts with an entry, ignoring case: a longer code still matches if its
	 * start does, a shorter one never does. The first match wins, and no match returns 0.
	 */
	public static int indexOfCode(String code)
	{
		for (int i = 0; i < playerCodes.length; i++)
		{
			if (code.regionMatches(true, 0, playerCodes[i], 0, playerCodes[i].length()))
				return i;
		}
		return 0;
	}

	// fixed-point fractions: one third, two thirds, one
	private static final int[] statFractions = {0x5555, 0xAAAA, 0x10000};

	/**
	 * frameIndex flips between 0 and 1 to animate the arrow images.
	 */
	private int frameIndex = 0;
	private int frameTimer = 200;
	private static String statsText = "";
	private static String labelText = "";

	/**
	 * Loads the portrait set and builds portraitCanvas three portraits wide, filling all three
	 * frames with frame 0 until drawPortraits replaces them.
	 */
	public PlayerSelect() {
		super(5);
		portraitFile = new ImageSet("/portraits.is", false);
		portraitSheet = portraitFile.getImageSequence("portrait");
		// Without the portrait sprite the portrait widgets stay null, and layout skips
		// their frame.
		if (portraitSheet != null)
		{
			portraitCanvas = ImageSequence.createBlank(3 * portraitSheet.getRectWidth(0), portraitSheet.getRectHeight(0), 3, (byte)0);
			portraitCanvas.copyFrame(portraitSheet, 0, 0);
			portraitCanvas.copyFrame(portraitSheet, 0, 1);
			portraitCanvas.copyFrame(portraitSheet, 0, 2);
			leftPortrait = new IconImage(portraitSheet, 0);
			rightPortrait = new IconImage(portraitSheet, 0);
		}
		BitmapFont fontBold = ScreenStack.font;
		titleLabel = new TextImage(ScreenStack.font, "" + MultiLingual.get(99));
		// The name labels start with short codes; selectLeft, selectRight and layout replace them
		// with full names.
		leftNameLabel = new TextImage(fontBold, playerCodes[playerOrder[leftIndex]]);
		vsLabel = new TextImage(ScreenStack.font, "VS");
		rightNameLabel = new TextImage(fontBold, playerCodes[playerOrder[rightIndex]]);
		labelPanel = new TextLayout();
		valuePanel = new TextLayout();
		labelPanel.iLayoutFlags = 2;
		valuePanel.iLayoutFlags = 2;
		// The five rows hold the title, left name, the portrait/VS/portrait trio, right name and
		// the two stats panels; layout rearranges the trio after confirmation.
		setRow(0, 1, -1, 0);
		setRow(1, 1, 1, 0);
		setRow(2, 3, -1, 0);
		setRow(3, 1, 1, 0);
		setRow(4, 2, 4, 0);
		setCell(0, 0, titleLabel, 1, 1);
		setCell(1, 0, leftNameLabel, 1, 3);
		setCell(2, 0, leftPortrait, 1, 3);
		setCell(2, 1, vsLabel, 1, 3);
		setCell(2, 2, rightPortrait, 1, 3);
		setCell(3, 0, rightNameLabel, 1, 3);
		setCell(4, 0, labelPanel, 2, 0);
		setCell(4, 1, valuePanel, 3, 0);
	}

	@Override
	public final void open() {
		if (MainMenuScreen.menuMode != 1)
		{
			// Outside mode 1 the opponent starts at the highest unlocked slot, capped at the last
			// one, e.g. unlockCounts[0] of 3 starts on slot 3; the active side is then redrawn.
			rightIndex = Math.min(MainMenuScreen.unlockCounts[0], playerOrder.length - 1);
			if (selectingOpponent)
				selectRight(rightIndex);
			else
				selectLeft(leftIndex);
		}
		else
		{
			// Mode 1 always restarts the player choice at slot 0.
			leftIndex = 0;
			selectLeft(0);
		}
		if (MainMenuScreen.choice == -1 && MainMenuScreen.menuMode == 0)
			MainMenuScreen.choice = 1;
		SoundBank.play(0, 1, true, 0);
		// Reload failures are only printed, so the screen still opens.
		try {
			portraitFile.reloadImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.open();
		ScreenStack.doTransition(titleLabel, 20, 200, 300);
		ScreenStack.doTransition(leftNameLabel, 17, 600, 350);
		// The portrait widgets are null when the sprite was missing, so their transitions are
		// skipped.
		if (leftPortrait != null)
			ScreenStack.doTransition(leftPortrait, 17, 600, 350);
		ScreenStack.doTransition(rightNameLabel, 18, 800, 350);
		if (rightPortrait != null)
			ScreenStack.doTransition(rightPortrait, 18, 800, 350);
		// Set last, so paint starts drawing only after setup is done.
		screenActive = true;
	}

	@Override
	public final void close() {
		// Cleared before the images unload, so paint stops using the portraits first.
		screenActive = false;
		super.close();
		try {
			portraitFile.unloadImages();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void layout() {
		super.layout();
		// In mode 1 the title changes only after confirmation; otherwise it follows the opponent
		// phase.
		if (MainMenuScreen.menuMode == 1)
		{
			if (matchConfirmed)
			{
				titleLabel.setText("" + MultiLingual.get(105));
			}
		}
		else
		{
			if (selectingOpponent)
			{
				String text = "" + MultiLingual.get(104);
				titleLabel.setText(text);
			}
			else
			{
				String text = "" + MultiLingual.get(105);
				titleLabel.setText(text);
			}
		}
		leftNameLabel.setText(playerNames[playerOrder[leftIndex]]);
		if (leftPortrait != null)
			leftPortrait.image = capIndex(playerOrder[leftIndex]);
		if (rightPortrait != null)
			rightPortrait.image = capIndex(playerOrder[rightIndex]);
		// Once confirmed, only the player's portrait stays, moved into the middle cell, and the
		// right name is blanked; otherwise the trio is restored.
		if (matchConfirmed)
		{
			rightNameLabel.setText("");
			setCell(2, 0, null, 1, 0);
			setCell(2, 1, leftPortrait, 1, 3);
			setCell(2, 2, null, 1, 0);
		}
		else
		{
			rightNameLabel.setText(playerNames[playerOrder[rightIndex]]);
			setCell(2, 0, leftPortrait, 1, 3);
			setCell(2, 1, vsLabel, 1, 3);
			setCell(2, 2, rightPortrait, 1, 3);
		}
	}
	
	@Override
	public final void process() 
	{
		// Input is ignored unless the stack reports state 1.
		if (ScreenStack.screenState != 1)
			return;
		// Slot stepping works in modes 0 and 2, and in mode 1 only after confirmation; the
		// opponent slot is bounded by unlockCounts[0] as well as by the last slot.
		if ((MainMenuScreen.menuMode == 0 || MainMenuScreen.menuMode == 2) || (MainMenuScreen.menuMode == 1 && matchConfirmed))
		{
			if (BaseScreen.keysPressed(2))
			{
				if (selectingOpponent)
					selectRight(rightIndex = Math.max(rightIndex - 1, 0));
				else
					selectLeft(leftIndex = Math.max(leftIndex - 1, 0));
			}
			if (BaseScreen.keysPressed(4))
			{
				if (selectingOpponent)
					selectRight(rightIndex = Math.min(Math.min(rightIndex + 1, MainMenuScreen.unlockCounts[0]), playerOrder.length - 1));
				else
					selectLeft(leftIndex = Math.min(leftIndex + 1, playerOrder.length - 1));
			}
		}
		// With key mask 32784, a confirmed match stores the player and leaves the screen.
		if (BaseScreen.keysPressed(32784))
		{
			if (matchConfirmed)
			{
				PoolTable.playerCharacter = playerOrder[leftIndex];
				((ScreenStack) MainMenuScreen.instance).popScreen(true);
			}
			else
			{
				// The first press fixes the player and switches to choosing the opponent.
				if (!selectingOpponent)
				{
					selectingOpponent = true;
					PoolTable.playerCharacter = playerOrder[leftIndex];
					selectRight(rightIndex);
					layout();
				}
				else
				{
					// The second press sets the difficulty from the opponent's player index,
					// resets rounds to 1 outside mode 1, and draws the portraits before the game
					// starts.
					PoolTable.setDifficulty(playerOrder[rightIndex]);
					if (MainMenuScreen.menuMode != 1)
						PoolGameScreen.setRounds(1);
					drawPortraits();
					MainMenuScreen.startGame();

				}
				selectRight(rightIndex);
			}
		}
		// Key mask 65536 works only before confirmation: it steps back to the player choice, or
		// leaves when already there.
		if (!matchConfirmed)
		{
			if (BaseScreen.keysPressed(65536))
			{
				if (selectingOpponent)
				{
					selectingOpponent = false;
					selectLeft(leftIndex);
				}
				else
				{
					((ScreenStack) MainMenuScreen.instance).popScreen(true);
				}
			}
		}
	}
	
	@Override
	public final void paint(Graphics g) 
	{
		if (!screenActive)
			return;
		// fp_deltatime is subtracted each paint; every 200 units frameIndex flips and the
		// overshoot carries over, so the blink keeps its rate at uneven frame times.
		frameTimer -= Application.fp_deltatime;
		if (frameTimer < 0)
		{
			frameTimer += 200;
			frameIndex = 1 - frameIndex;
		}
		// The background is filled before the child widgets paint over it.
		GfxUtils.fillRect(g, 0, clipRect.x0, clipRect.y0, clipRect.w, clipRect.h);
		super.paint(g);
		// Arrows show under the same modes in which process allows stepping.
		if ((MainMenuScreen.menuMode == 0 || MainMenuScreen.menuMode == 2) || matchConfirmed)
		{
			// Arrows sit 2 pixels outside the active name label, vertically centred on it.
			GuiContainer l = selectingOpponent? rightNameLabel : leftNameLabel;
			short y = l.clipRect.y0;
			if (showLeftArrow)
				MainMenuScreen.leftTriImage.drawImage(g, frameIndex, l.clipRect.x0 - MainMenuScreen.leftTriImage.getRectWidth(0) - 2, y + l.clipRect.h / 2 - MainMenuScreen.leftTriImage.getRectHeight(0) / 2);
			if (showRightArrow)
				MainMenuScreen.rightTriImage.drawImage(g, frameIndex, l.clipRect.x0 + l.clipRect.w + 2, y + l.clipRect.h / 2 - MainMenuScreen.rightTriImage.getRectHeight(0) / 2);
		}
	}
	
	public static void drawPortraits()
	{
		// Does nothing when the sprite or canvas is missing; otherwise it copies the player's
		// frame, the opponent's frame and frame 7 into canvas slots 0, 1 and 2, and unloads the
		// sheet again.
		if (portraitCanvas == null || portraitSheet == null)
			return;
		portraitSheet.reload();
		portraitCanvas.copyFrame(portraitSheet, PlayerSelect.capIndex(PoolTable.playerCharacter), 0);
		portraitCanvas.copyFrame(portraitSheet, PlayerSelect.capIndex(PoolTable.opponent), 1);
		portraitCanvas.copyFrame(portraitSheet, 7, 2);
		portraitSheet.unload();
	}
	
	/**
	 * index is a slot and must equal rightIndex, since the arrow flags read rightIndex, as every
	 * caller here passes; the right arrow hides at the unlocked limit or the last slot.
	 */
	public final void selectRight(int index)
	{
		index = playerOrder[index];
		rightNameLabel.setText(playerNames[index]);
		showStats(index);
		layout();
		showLeftArrow = rightIndex > 0;
		showRightArrow = rightIndex != MainMenuScreen.unlockCounts[0] && rightIndex != playerOrder.length - 1;
	}

	/**
	 * index is a slot; the arrows hide at the first and last slots.
	 */
	private void selectLeft(int index)
	{
		int order = playerOrder[index];
		leftNameLabel.setText(playerNames[order]);
		showLeftArrow = index > 0;
		showRightArrow = index < playerOrder.length - 1;
		showStats(order);
		layout();
	}
	
	/**
	 * index is a player index, not a slot. Both panels are cleared and refilled, each laid out on
	 * its own, and then the whole screen is laid out again so rows follow the new text.
	 */
	private void showStats(int index)
	{
		BitmapFont font = ScreenStack.fontSmall;
		labelPanel.clearText();
		String labels = buildLabelText();
		labelPanel.formatText(font, labels);
		labelPanel.layout();
		valuePanel.clearText();
		String values = buildStatsText(index);
		valuePanel.formatText(font, values);
		valuePanel.layout();
		layout();
	}

	/**
	 * Five lines whose order matches buildLabelText; the result also stays in the static
	 * statsText.
	 */
	public static String buildStatsText(int index)
	{
		statsText = "";
		statsText += worldRanks[index] + "\n";
		statsText += birthDates[index] + "\n";
		statsText += birthPlaces[index] + "\n";
		statsText += titleYears[index] + "\n";
		statsText += "\u00a3" + prizeMoney[index] + "\n";
		return statsText;
	}

	/**
	 * The labels are the same on every call; each ends with a colon and a newline, so its line
	 * pairs with the value line at the same position.
	 */
	public static String buildLabelText()
	{
		labelText = "";
		labelText += "" + MultiLingual.get(107) + ":" + "\n";
		labelText += MultiLingual.get(106) + ":" + "\n";
		labelText += MultiLingual.get(108) + ":" + "\n";
		labelText += MultiLingual.get(109) + ":" + "\n";
		labelText += MultiLingual.get(110) + ":" + "\n";
		return labelText;
	}

}
