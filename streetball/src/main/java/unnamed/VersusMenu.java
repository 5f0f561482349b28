/*
 * Runs a two-character select page: start puts character 0 in slot 0 and defaultOpponents[0][0] in
 * slot 1, left or right swaps them, and a confirm key starts a fade after which the page leaves
 * for the front-end screen or the customizer. setPlayer releases a slot's ResourceBank and loads
 * the sheet at spritePaths[index], keeping the static sprites, skeletons and GameApp.playerIndices
 * in step. Other screens read those sprites through drawPlayer, drawOpponent and the getters.
 */
package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class VersusMenu extends Page2 {

	public static GlyphSheet 	portrait;
	public static ResourceBank[]	skeletons		= new ResourceBank[2];
	public static GlyphSheet[]	sprites			= new GlyphSheet[2];
	public int				blinkTimer;
	public static int			selectionState;
	public static boolean		returnToMap		= false;
	/**
	 * Indexed by GameApp.playerIndices in drawSelect, so both slots must hold 0 or 1 while the
	 * page draws.
	 */
	public static String[]		playerNames		= new String[] { "" + MultiLingual.get(4) + "", "" + MultiLingual.get(5) + "" };
	/**
	 * Rows are indexed by slot 0's character; only column 0 is read here, and every entry is 1.
	 */
	public static int[][]		defaultOpponents= new int[][]	{
																			{1, 1, 1, 1, 1, 1, 1},	// fatjoe
																			{1, 1, 1, 1, 1, 1, 1}	// murs
																		};
	public static String[]		spritePaths		= new String[]	{
																			"/cs-fatjoe.is",
																			"/cs-murs.is"
																		};
	public int				fadeTimer		= 0;
	public boolean			fading			= false;


	public VersusMenu() {
		super(2, true);
		GlyphSheet.load("/menu-bg.png");
	}


	public final void start() {
		GameApp.playerIndices[0] = -1;
		GameApp.playerIndices[1] = -1;
		setPlayer(0, 0);
		setPlayer(1, defaultOpponents[0][0]);
		selectionState	= 0;
		blinkTimer		= 0;
		super.start();
	}


	public final void stop() {
		super.stop();
	}


	public static void setPlayer(int player, int playerIndex) {
		// The slot is cleared first, so an index outside spritePaths leaves it with no sprite
		// while the index itself is still stored.
		sprites[player]		= null;
		if (skeletons[player] != null) {
			skeletons[player].unloadAll();
			skeletons[player].release();
			skeletons[player] = null;
		}
		if ((playerIndex >= 0) && (playerIndex < spritePaths.length)) {
			skeletons[player]	= new ResourceBank(spritePaths[playerIndex], true);
			sprites[player]		= skeletons[player].getSprite("base");
		}
		GameApp.playerIndices[player] = playerIndex;
	}


	public final void layout() {
		super.layout();
	}


	public static String playerName(int idx) {
		return playerNames[idx];
	}


	public final void render(Graphics g) {
		drawSelect(g);
	}


	private void drawSelect(Graphics g)
	{
		boolean bPaused = (GameApp.applicationPaused || Screen2.menuOpen);
		// player 1
		FrontEnd.drawCenteredText(g, FrontEnd.smallFont, playerNames[GameApp.playerIndices[0]], Screen2.screenHeight / 2 - 20);
		// player 2
		FrontEnd.drawCenteredText(g, FrontEnd.smallFont, playerNames[GameApp.playerIndices[1]], Screen2.screenHeight / 2 + 20);
		if (GameScreen.gameMode != FrontEnd.modeChallenge) {
			// "VS" only when not playing solo
			FrontEnd.drawCenteredText(g, FrontEnd.smallFont, "VS", Screen2.screenHeight / 2);
		}
		// The timer runs 1 to 10 then back to 0, and the prompt shows for values 0 to 4, so it is
		// visible 5 of every 11 unpaused frames; pausing stops the count.
		if (blinkTimer < 10) {
			if (bPaused == false) {
				blinkTimer++;
			}
		} else {
			blinkTimer = 0;
		}
		if ((blinkTimer >= 0) && (blinkTimer < 5)) {
			if (selectionState == 0) {
				FrontEnd.drawCenteredText(g, FrontEnd.mainFont, "" + MultiLingual.get(111) + "", Screen2.toScreenY(8));
			} else {
				FrontEnd.drawCenteredText(g, FrontEnd.mainFont, "" + MultiLingual.get(10) + "", Screen2.toScreenY(8));
			}
		}
		// wrap the hint text if it is too wide for the screen
		if (FrontEnd.mainFont.measureWidth("" + MultiLingual.get(64) + "") > (Screen2.screenWidth - (FrontEnd.symbols.frameWidth(0) * 3))) {
			String str = FrontEnd.wrapTextToWidth("" + MultiLingual.get(64) + "", Screen2.screenWidth - FrontEnd.symbols.frameWidth(0) * 3);
			FrontEnd.drawMultiline(g, FrontEnd.mainFont, str, Screen2.screenHeight - 28);
		} else {
			FrontEnd.drawCenteredText(g, FrontEnd.mainFont, "" + MultiLingual.get(64) + "", Screen2.screenHeight - 14);
		}
		FrontEnd.drawArrows(g, 1, 1, 0, 0x00FFFFFF);
		// With the 176-pixel height the side arrows sit at y = 84.
		FrontEnd.drawLeftArrow(g, 0x00FFFFFF, 2, (Screen2.screenHeight >> 1) - 4);
		FrontEnd.drawRightArrow(g, 0x00FFFFFF, Screen2.screenWidth - 11, (Screen2.screenHeight >> 1) - 4);
	}


	public static void drawBackground(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
	}


	public final void handleInput() {
		// While fading, input is ignored: fadeTimer grows by screenWidth>>4, 13 for 220 pixels,
		// giving 13, 26, 39, 52, so the fifth call after the confirm ends the fade.
		if (fading) {
			if (fadeTimer < 40) {
				fadeTimer += Screen2.screenWidth>>4;
			} else {
				selectionState	= 0;
				fading			= false;
				fadeTimer		= 0;
				if (returnToMap) {
					FrontEnd.refreshScoreText();
					GameApp.frontEnd.setScreenMode(GameApp.playerIndices[0], 0);
				}
				else exitToMap();
			}
			return;
		}
		// left or right swaps the two characters
		if (isKeyPressed(0x00000002)) {
			if (GameApp.playerIndices[0] == 0) {
				setPlayer(0, 1);
				setPlayer(1, 0);
			} else {
				setPlayer(0, 0);
				setPlayer(1, 1);
			}
		} else if (isKeyPressed(0x00000004)) {
			if (GameApp.playerIndices[0] == 0) {
				setPlayer(0, 1);
				setPlayer(1, 0);
			} else {
				setPlayer(0, 0);
				setPlayer(1, 1);
			}
		}
		// left soft key or fire confirms, right soft key goes back
		if (isKeyPressed(0x00008000) || isKeyPressed(0x00000010)) {
			// Challenge mode saves progress and sets the opponent from the chosen character's row
			// before fading.
			if (GameScreen.gameMode == FrontEnd.modeChallenge) {
				GameApp.saveGameProgress();
				fading = true;
				GameApp.playerIndices[1] = defaultOpponents[GameApp.playerIndices[0]][0];
				setPlayer(1, GameApp.playerIndices[1]);
				return;
			}
			// Each branch here starts the same fade; selectionState and returnToMap only matter
			// once it ends.
			if (selectionState == 0) {
				if (returnToMap) {
					fading = true;
				} else {
					fading = true;
				}
			} else {
				fading = true;
			}
		} else if (isKeyPressed(0x00010000)) {
			// In state 0 the right soft key opens the menu and clears the game-in-progress flag.
			if (selectionState == 1) {
				selectionState = 0;
			} else {
				selectionState = 0;
				GameApp.openMenu();
				GameApp.bGameInProgress = false;
			}
		}
	}

	private static void exitToMap() {
		selectionState = 0;
		// Loading is flagged before the customizer is updated and opened.
		GameApp.setAppLoading();
		if (GameApp.bUnlockAllLevels) GameApp.unlockAllLevels();
		// The dress-up screen goes on to the map (at once when nothing is unlocked).
		GameApp.customizerScreen.update();
		GameApp.openMenuScreen(GameApp.customizerScreen);
	}


	public static Image getOpponentImage() {
		return sprites[1].getImage(0);
	}


	public static GlyphSheet getPlayerSprite() {
		return sprites[0];
	}


	public static void drawOpponent(Graphics g, int x, int y) {
		// opponent may be not selected yet
		if (GameApp.playerIndices[1] > -1) {
			sprites[1].drawFrame(g, 0, x, y);
		}
	}


	public static void drawPlayer(Graphics g, int x, int y) {
		sprites[0].drawFrame(g, 0, x, y);
	}

}
