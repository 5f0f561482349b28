/*
 * A two-player character picker over a 4-by-2 grid of eight portraits. enter() resets both picks:
 * player one starts on character 0 and player two on the first opponent listed for it. update()
 * turns key presses into moves of the active player's pick through SetCharacter, which swaps that
 * player's loaded resource and sprite and stores the index in GameApp.playerIndices. A confirm key
 * either starts the confirming countdown or hands control to player two, and the countdown then
 * ends in a match start or the customizer screen. paint() draws the grid, the names and the
 * blinking prompts, using shared static counters to flash and shake the selection.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharSelectScreen extends Scene
{
	public static Sprite background;

	public static Sprite portrait;

	public static Menu charSelectResource;

	public static Menu[] playerResources;

	public static Sprite[] playerSprites;

	/**
	 * Horizontal position of player one's large sprite: each move sets it to -128, and each
	 * unpaused frame steps it up while negative, so the sprite slides in from the left.
	 */
	public static int scrollOffset;

	/**
	 * 0 or 1: which player the direction keys move and whose slot flashes.
	 */
	public static int activePlayer;

	/**
	 * Cycles 0..16 in fillSlotBox, and the highlight box is filled only while it is below 9.
	 */
	public static int flashCounter;

	/**
	 * Remaining frames of portrait jitter, set to 8 by any direction key.
	 */
	public int shakeTimer;

	public static boolean singlePlayer;

	/**
	 * Column pitch is slotWidth plus a scaled gap. It is set to 40 in enter().
	 */
	public int slotWidth;

	/**
	 * Cycles 0..10 in paintSelection, and the top prompt is drawn only while it is below 5.
	 */
	public int blinkCounter;

	/**
	 * Upper bound for horizontal moves: player one stops at index maxCharacters - 1.
	 */
	public static int maxCharacters;

	public static String[] characterNames;

	// Per character, the order in which opponents are picked
	public static int[][] opponentTable;

	/**
	 * Indexed like characterNames and the portrait frames, and SetCharacter loads only indices
	 * inside this array.
	 */
	public static String[] characterFiles = { "/cs-acehood.is", "/cs-djmurs.is", "/cs-djquik.is", "/cs-djraekwon.is", "/cs-djrakim.is", "/cs-fatjoe.is", "/cs-flo-rida.is", "/cs-paulwall.is" };

	/**
	 * Grows by Device.width >> 4 per update while confirming: with width 240 it goes 15, 30, 45,
	 * and the fourth update acts on the choice.
	 */
	public int confirmTimer;

	public boolean confirming;

	/**
	 * Loads the grid resource once and takes its portrait sheet, whose frames 0..7 are the eight
	 * grid slots.
	 */
	public CharSelectScreen()
	{
		super(2, true);
		shakeTimer = 0;
		confirmTimer = 0;
		confirming = false;
		charSelectResource = new Menu("/charselect.is", true);
		portrait = charSelectResource.getSprite("small-portrait");
		background = Sprite.load("/menu-bg.png");
	}

	@Override
	public final void enter()
	{
		portrait.release();
		slotWidth = 40;
		GameApp.playerIndices[0] = -1;
		GameApp.playerIndices[1] = -1;
		// Player two begins on opponentTable[0][0], which is character 1, so the two picks never
		// start on the same slot.
		SetCharacter(0, 0);
		SetCharacter(1, opponentTable[0][0]);
		activePlayer = 0;
		scrollOffset = 0;
		flashCounter = 0;
		blinkCounter = 0;
		super.enter();
	}

	@Override
	public final void leave()
	{
		super.leave();
	}

	/**
	 * Releases and closes the player's previous resource before loading the next, so each player
	 * holds at most one. An out-of-range index such as -1 leaves the sprite null but is still
	 * stored in playerIndices.
	 */
	public static void SetCharacter(int playerIndex, int character)
	{
		playerSprites[playerIndex] = null;
		if (playerResources[playerIndex] != null)
		{
			playerResources[playerIndex].release();
			playerResources[playerIndex].close();
			playerResources[playerIndex] = null;
		}

		if (character >= 0 && character < characterFiles.length)
		{
			playerResources[playerIndex] = new Menu(characterFiles[character], true);
			playerSprites[playerIndex] = playerResources[playerIndex].getSprite("base");
		}

		GameApp.playerIndices[playerIndex] = character;
		GameApp.customizerScreen.refresh();
	}

	@Override
	public final void pause()
	{
		super.pause();
	}

	/**
	 * No bounds check: an index outside the names array throws ArrayIndexOutOfBoundsException.
	 */
	public static String getCharacterName(int character)
	{
		return characterNames[character];
	}

	@Override
	public final void paint(Graphics g)
	{
		paintSelection(g);
	}

	/**
	 * Frame size for example, with slotWidth 40 and an unscaled gap of 11 on a 240-wide screen:
	 * startX = (240 - 193) / 2 = 23, so the columns sit at x = 23, 74, 125 and 176.
	 */
	private void paintSelection(Graphics g)
	{
		int gap = Device.scaleX(11);
		int startX = (Device.width - (4 * slotWidth + 33)) / 2;
		int slot = 0;
		int highlighted = GameApp.playerIndices[0];
		int shakeX = 0;
		int shakeY = 0;
		// Every animation counter below advances only when this is 0, so the screen freezes while
		// the app is paused or the device is suspended.
		int paused = GameApp.applicationPaused || Device.suspended ? 1 : 0;
		if (paused == 0)
		{
			if (shakeTimer > 0)
			{
				--shakeTimer;
				// Jitter the selected portrait on every other frame
				if (shakeTimer % 2 == 0)
				{
					shakeX = -2 + Gui.random(0, 4);
					shakeY = -2 + Gui.random(0, 4);
				}
			}
		}

		// The flashing box follows whichever player is currently choosing.
		if (activePlayer == 1)
		{
			highlighted = GameApp.playerIndices[1];
		}

		int rowY;
		if (paused == 0)
		{
			if (scrollOffset < 0)
			{
				rowY = Device.scaleX(16);
				scrollOffset += rowY;
			}
		}

		g.setColor(255);
		background.draw(g, 0, 0, 0);
		playerSprites[0].draw(g, 0, scrollOffset, 12);
		Gui.drawString(g, Gui.titleFont, characterNames[GameApp.playerIndices[0]], 8, Device.scaleY(4));
		// "VS" appears in every mode except solo.
		if (GameScreen.gameMode != Gui.soloMode)
		{
			Gui.drawCentered(g, Gui.titleFont, "VS", Device.scaleY(160));
		}

		// Player two's sprite and name are right-aligned and drawn only in versus mode once player
		// two is choosing.
		if (GameScreen.gameMode == Gui.versusMode && activePlayer == 1)
		{
			playerSprites[1].draw(g, 0, Device.width - playerSprites[1].getWidth(0), 12);
			Gui.drawString(g, Gui.titleFont, characterNames[GameApp.playerIndices[1]], Device.width - (Gui.titleFont.stringWidth(characterNames[GameApp.playerIndices[1]]) + 8), Device.scaleY(4));
		}

		// The first row uses slots and portrait frames 0..3. The slot counter keeps running, so
		// the second row covers 4..7.
		rowY = Device.scaleY(198);

		int column;
		int x;
		// Within each slot the player markers are drawn first, then the flashing box, then the
		// portrait on top, so only the borders of the fills stay visible.
		for (column = 0; column < 4; ++column)
		{
			x = startX + column * (slotWidth + gap);
			if (slot == GameApp.playerIndices[0])
			{
				paintPlayerMarker(g, x - 1, rowY, Device.scaleX(43), 1, slot);
			}

			if (slot == GameApp.playerIndices[1] && activePlayer == 1)
			{
				paintPlayerMarker(g, x - 1, rowY, Device.scaleX(43), 1, slot);
			}

			if (highlighted == slot)
			{
				fillSlotBox(g, x - 1, rowY, Device.scaleX(43), 2);
			}

			// Only the active player's pick jitters. Player one's portrait stays still once player
			// two is choosing.
			if (slot == GameApp.playerIndices[0])
			{
				if (activePlayer == 0)
				{
					portrait.draw(g, column, x + shakeX, rowY + shakeY);
				}
				else
				{
					portrait.draw(g, column, x, rowY);
				}
			}
			else if (activePlayer == 1 && slot == GameApp.playerIndices[1])
			{
				portrait.draw(g, column, x + shakeX, rowY + shakeY);
			}
			else
			{
				portrait.draw(g, column, x, rowY);
			}

			++slot;
		}

		rowY = Device.scaleY(248);

		for (column = 0; column < 4; ++column)
		{
			x = startX + column * (slotWidth + gap);
			if (slot == GameApp.playerIndices[0])
			{
				paintPlayerMarker(g, x - 1, rowY, Device.scaleX(43), 1, slot);
			}

			if (slot == GameApp.playerIndices[1] && activePlayer == 1)
			{
				paintPlayerMarker(g, x - 1, rowY, Device.scaleX(43), 1, slot);
			}

			if (highlighted == slot)
			{
				fillSlotBox(g, x - 1, rowY, Device.scaleX(43), 2);
			}

			if (slot == GameApp.playerIndices[0])
			{
				if (activePlayer == 0)
				{
					portrait.draw(g, column + 4, x + shakeX, rowY + shakeY);
				}
				else
				{
					portrait.draw(g, column + 4, x, rowY);
				}
			}
			else if (activePlayer == 1 && slot == GameApp.playerIndices[1])
			{
				portrait.draw(g, column + 4, x + shakeX, rowY + shakeY);
			}
			else
			{
				portrait.draw(g, column + 4, x, rowY);
			}

			++slot;
		}

		// The counter takes values 0..10, which is 11 frames, and the prompt shows during 5 of
		// them.
		if (blinkCounter < 10)
		{
			if (paused == 0)
			{
				++blinkCounter;
			}
		}
		else
		{
			blinkCounter = 0;
		}

		if (blinkCounter >= 0 && blinkCounter < 5)
		{
			if (activePlayer == 0)
			{
				Gui.drawCentered(g, Gui.textFont, "" + Strings.getString(111) + "", Device.scaleY(8));
			}
			else
			{
				Gui.drawCentered(g, Gui.textFont, "" + Strings.getString(10) + "", Device.scaleY(8));
			}
		}

		// When the footer is wider than the screen minus three metric widths, it is truncated and
		// drawn two lines up. Otherwise it is centred on the bottom line.
		if (Gui.textFont.stringWidth("" + Strings.getString(64) + "") > Device.width - Gui.metrics.getWidth(0) * 3)
		{
			String text = Gui.truncate("" + Strings.getString(64) + "", Device.width - Gui.metrics.getWidth(0));
			Gui.drawString(g, Gui.textFont, text, Device.height - 14 * 2);
		}
		else
		{
			Gui.drawCentered(g, Gui.textFont, "" + Strings.getString(64) + "", Device.height - 14);
		}

		Gui.drawBox(g, 1, 1, 0, 16777215);
	}

	/**
	 * When the background is still null, the first call fills black, loads the image and returns
	 * without drawing it, so the image appears from the next call on.
	 */
	public static void paintBackground(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, Device.width, Device.height);
		if (background == null)
		{
			background = Sprite.load("/menu-bg.png");
			return;
		}

		background.draw(g, 0, 0, 0);
	}

	/**
	 * The colour is blue (0x0000EE) for player one and red (0xEE0000) for player two. The square
	 * is a fixed 43 plus twice border, so with border 2 it is 47 pixels wide and starts 2 pixels
	 * up and left of (x, y).
	 */
	private static void fillSlotBox(Graphics g, int x, int y, int size, int border)
	{
		int paused = GameApp.applicationPaused || Device.suspended ? 1 : 0;
		if (activePlayer == 0)
		{
			g.setColor(238);
		}
		else
		{
			g.setColor(15597568);
		}

		// flashCounter advances here, inside drawing, once for each call; it is called for the
		// highlighted slot only.
		if (flashCounter < 16)
		{
			if (paused == 0)
			{
				++flashCounter;
			}
		}
		else
		{
			flashCounter = 0;
		}

		if (flashCounter >= 0 && flashCounter < 9)
		{
			g.fillRect(x - border, y - border, 43 + 2 * border, 43 + 2 * border);
		}
	}

	/**
	 * Light blue (0x8888FF) marks player one's slot and light red (0xFF8888) player two's. In solo
	 * mode, while player one is choosing, only player one's marker is drawn.
	 */
	private static void paintPlayerMarker(Graphics g, int x, int y, int size, int border, int character)
	{
		if (character == GameApp.playerIndices[0])
		{
			g.setColor(8947967);
			g.fillRect(x - border, y - border, 43 + 2 * border, 43 + 2 * border);
		}

		if (GameScreen.gameMode == Gui.soloMode && activePlayer == 0)
		{
			return;
		}

		if (character == GameApp.playerIndices[1])
		{
			g.setColor(16746632);
			g.fillRect(x - border, y - border, 43 + 2 * border, 43 + 2 * border);
		}
	}

	@Override
	public final void update()
	{
		int value;
		// While confirming, key input is ignored until confirmTimer passes 40.
		if (confirming)
		{
			if (confirmTimer < 40)
			{
				value = Device.width >> 4;
				confirmTimer += value;
			}
			else
			{
				// singlePlayer starts a match for player one's character at once. Otherwise
				// control passes to the customizer screen.
				activePlayer = 0;
				confirming = false;
				confirmTimer = 0;
				if (singlePlayer)
				{
					Gui.reset();
					GameApp.frontEnd.startMatch(GameApp.playerIndices[0], 0);
				}
				else
				{
					finishSelection();
				}
			}
		}
		else
		{
			if (isKeyPressed(2))
			{
				if (activePlayer == 0)
				{
					if (GameApp.playerIndices[0] > 0)
					{
						SetCharacter(0, GameApp.playerIndices[0] - 1);
						shakeTimer = 8;
						scrollOffset = -128;
					}
				}
				else if (activePlayer == 1)
				{
					// Moving back by one skips player one's slot. Example: with player one on 3
					// and player two on 4, player two lands on 2. If the slot is 0, the move is
					// dropped.
					if (GameApp.playerIndices[1] > 0)
					{
						// Skip over the character taken by player one
						if (GameApp.playerIndices[1] - 1 != GameApp.playerIndices[0])
						{
							SetCharacter(1, GameApp.playerIndices[1] - 1);
						}
						else if (GameApp.playerIndices[1] > 1)
						{
							SetCharacter(1, GameApp.playerIndices[1] - 2);
						}
					}
				}

				shakeTimer = 8;
				flashCounter = 0;
			}
			else if (isKeyPressed(4))
			{
				if (activePlayer == 0)
				{
					if (GameApp.playerIndices[0] < maxCharacters - 1)
					{
						SetCharacter(0, GameApp.playerIndices[0] + 1);
						scrollOffset = -128;
					}
				}
				else if (activePlayer == 1)
				{
					if (GameApp.playerIndices[1] < maxCharacters - 1)
					{
						// Example: with player two on 6 and player one on 7, the next slot is
						// taken and 6 < 6 fails, so player two does not move.
						if (GameApp.playerIndices[1] + 1 != GameApp.playerIndices[0])
						{
							SetCharacter(1, GameApp.playerIndices[1] + 1);
						}
						else if (GameApp.playerIndices[1] < 6)
						{
							SetCharacter(1, GameApp.playerIndices[1] + 2);
						}
					}
				}

				shakeTimer = 8;
				flashCounter = 0;
			}
			else if (isKeyPressed(1))
			{
				if (activePlayer == 0)
				{
					if (GameApp.playerIndices[0] > 3)
					{
						SetCharacter(0, GameApp.playerIndices[0] - 4);
						scrollOffset = -128;
					}
				}
				else if (activePlayer == 1)
				{
					// Vertical moves by player two do not skip: a move onto player one's slot is
					// simply refused.
					if (GameApp.playerIndices[1] > 3)
					{
						if (GameApp.playerIndices[1] - 4 != GameApp.playerIndices[0])
						{
							SetCharacter(1, GameApp.playerIndices[1] - 4);
						}
					}
				}

				shakeTimer = 8;
				flashCounter = 0;
			}
			else if (isKeyPressed(8))
			{
				if (activePlayer == 0)
				{
					if (GameApp.playerIndices[0] < 4)
					{
						SetCharacter(0, GameApp.playerIndices[0] + 4);
						scrollOffset = -128;
					}
				}
				else if (activePlayer == 1)
				{
					if (GameApp.playerIndices[1] < 4)
					{
						if (GameApp.playerIndices[1] + 4 != GameApp.playerIndices[0])
						{
							SetCharacter(1, GameApp.playerIndices[1] + 4);
						}
					}
				}

				// Shake and flash restart on every direction key, even when the pick did not
				// change.
				shakeTimer = 8;
				flashCounter = 0;
			}

			// The back key is read only when neither confirm key is pressed. It returns control
			// from player two to player one, or leaves to the menu from player one.
			if (!isKeyPressed(32768) && !isKeyPressed(16))
			{
				if (isKeyPressed(65536))
				{
					if (activePlayer == 1)
					{
						activePlayer = 0;
					}
					else
					{
						activePlayer = 0;
						GameApp.openMenu();
						GameApp.bGameInProgress = false;
					}
				}
			}
			else
			{
				// Solo mode saves progress, fixes player two as the first listed opponent and
				// starts confirming in one step.
				value = GameScreen.gameMode;
				if (value == Gui.soloMode)
				{
					GameApp.saveGameProgress();
					confirming = true;
					GameApp.playerIndices[1] = opponentTable[GameApp.playerIndices[0]][0];
					SetCharacter(1, GameApp.playerIndices[1]);
				}
				else if (activePlayer == 0)
				{
					if (singlePlayer)
					{
						confirming = true;
					}
					else
					{
						++activePlayer;
						// Every opponentTable row lists the seven other characters once and never
						// begins with its own index, so player two never starts on player one's
						// pick.
						GameApp.playerIndices[1] = opponentTable[GameApp.playerIndices[0]][0];
						SetCharacter(1, GameApp.playerIndices[1]);
					}
				}
				else
				{
					confirming = true;
				}
			}
		}

	}

	/**
	 * Resets activePlayer so the next entry starts with player one choosing.
	 */
	private static void finishSelection()
	{
		activePlayer = 0;
		GameApp.setAppLoading();
		GameApp.openMenuScreen(GameApp.customizerScreen);
	}

	public static Image getPortraitImage()
	{
		return playerSprites[1].getFrameImage(0);
	}

	public static Sprite getPlayerSprite()
	{
		return playerSprites[0];
	}

	/**
	 * Skips drawing while player two has no pick (-1).
	 */
	public static void paintSecondPlayer(Graphics g, int x, int y)
	{
		if (GameApp.playerIndices[1] > -1)
		{
			playerSprites[1].draw(g, 0, x, y);
		}
	}

	static
	{
		background = null;
		portrait = null;
		charSelectResource = null;
		playerResources = new Menu[2];
		playerSprites = new Sprite[2];
		scrollOffset = 0;
		activePlayer = 0;
		flashCounter = 0;
		singlePlayer = false;
		maxCharacters = 8;
		// Names come from Strings by id, in the same order as characterFiles.
		characterNames = new String[] { "" + Strings.getString(2) + "", "" + Strings.getString(5) + "", "" + Strings.getString(3) + "", "" + Strings.getString(7) + "", "" + Strings.getString(8) + "", "" + Strings.getString(4) + "", "" + Strings.getString(9) + "", "" + Strings.getString(6) + "" };
		opponentTable = new int[][] { { 1, 2, 3, 4, 5, 6, 7 }, { 7, 2, 3, 4, 5, 6, 0 }, { 3, 1, 0, 7, 5, 6, 4 }, { 5, 6, 2, 4, 0, 1, 7 }, { 2, 5, 0, 7, 3, 6, 1 }, { 6, 4, 2, 3, 1, 0, 7 }, { 7, 3, 2, 1, 4, 5, 0 }, { 4, 0, 2, 5, 1, 3, 6 } };
	}
}
