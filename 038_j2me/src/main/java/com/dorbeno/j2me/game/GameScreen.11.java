/*
 * Draws the fishing scene and runs its pause menus. paint() layers background, water fish, a
 * bobbing boat and rod effects, then either a menu overlay or the HUD. processKeyPressed() drives
 * the static pauseState machine (0 play, 1 menu, 2 icon dialog, 3 lure picker, 4 fish caught), and
 * paint() reads the same state to choose what to draw. Pause fields are static, so the state
 * outlives any one instance and backToMainMenu() can reset it without one. saveGame() and
 * loadGame() exchange only a single in-progress flag.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends ScreenLayout implements ControlHandler
{
	public static GameLogic game; // This is the current minigame manager.
	public static BitmapFont speechFont = null;
	public static ImageSequence gfxGameMenu; // hud button images for in-game menu display
	public static MenuLayout currentMenu = null; // tracks current on-screen menu
	/**
	 * Index 4 is drawn as the boat layer in paint(); when it is null a flat two-colour boat is
	 * filled in instead.
	 */
	private Image[] bgLayers = new Image[5]; // for 1-5 layers of background art

	// pauseState: 0 none, 1 menu, 2 select dialog, 3 select lure, 4 fish caught
	static private int pauseState = 0;
	/**
	 * processKeyPressed() ignores dialog keys until this reaches 0.25 in 16.16 fixed point.
	 */
	static private int fpPauseTimer = 0;

	private boolean quitConfirm;
	static private int gameIconSel = 0;
	static private int gameLureIconSel = 0; // in case they show a menu selecting a lure
	/**
	 * Holds the indices of owned lures, built when the lure picker opens; five slots match the
	 * five lures the loop checks, so it cannot overflow.
	 */
	static private int[] gameLureList = new int[5];
	static private int gameLureCount = 0;

	private static boolean bDrawOptionsBack = false;

	/**
	 * 32768 is 0.5 in 16.16, so the boat layer starts halfway across its scroll range.
	 */
	private static int fpScrollX = 32768;

	public static TextLayout textPauseInfo = new TextLayout();
	public static TextLayout textQuitConfirm = new TextLayout();

	public static int displayHeight;

	public int bigBoatYwave = 0;

	public static GameEffects gameEffects;
	public static int gameTime;
	/**
	 * Copied from gameTime just before the map screen opens when FrontEnd.gameType is 0.
	 */
	public static int savedTime;

	static int fp_boatAngle = FixedPoint.stringToFP("0.71");

	/**
	 * Draw order matters: each later call paints over the earlier ones, so water and fish sit
	 * under the boat, effects pass 0 under it and pass 1 over it.
	 */
	public void paint(Graphics g) {
		Application.gc();

		drawBackground(g);

		// Draw behind boat items, including those that are meant to be behind boat tex layer
		drawFishInWater(g);
		// The boat sits wave_len pixels below bottom-aligned and bobs by yoffset around that line.
		int wave_len = BaseScreen.getScaledY(10);

		// yoffset = int(sin(fp_boatAngle) * wave_len), computed in 16.16 fixed point
		int fpSin = FixedPoint.sinLut(fp_boatAngle);
		// The magnitude is shifted and then re-signed, so a negative length does not lean on
		// shifting a negative int.
		int fpWaveLen = wave_len < 0 ? -(-wave_len << 16) : wave_len << 16;
		int fpWaveOffset = ((fpSin ^ fpWaveLen) & 0x8000000) != 0
				? -(int) ((long) -fpSin * fpWaveLen >> 16)
				: (int) ((long) fpSin * fpWaveLen >> 16);
		// The fraction is dropped from the magnitude, so the result truncates toward zero: -2.5
		// becomes -2, where a plain arithmetic shift would give -3.
		int yoffset = fpWaveOffset < 0 ? -(-fpWaveOffset >> 16) : fpWaveOffset >> 16;
		bigBoatYwave = yoffset;

		// A clip left set by ImageSequence is replaced with one twice the display size, so later
		// full-screen fills are not cut off.
		if(ImageSequence.clipSet) {
			g.setClip(0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2);
			ImageSequence.clipSet = false;
		}

		if(!isPaused()) {
			/// Get the world pos of the rod tip, and possibly the float.
			getRodTipPos();
			drawFloatAndLine(g);
		}

		// Effects below the boat layer
		gameEffects.drawEffects(g, 0);

		if(bgLayers[4] != null)
		{
			// drawx = -int(fpScrollX * (layer width - display width)), in 16.16 fixed point
			int scrollRange = bgLayers[4].getWidth()-BaseScreen.displayWidth;
			int fpScrollRange = scrollRange < 0 ? -(-scrollRange << 16) : scrollRange << 16;
			int fpDrawX = ((fpScrollX ^ fpScrollRange) & 0x8000000) != 0
					? -(int) ((long) -fpScrollX * fpScrollRange >> 16)
					: (int) ((long) fpScrollX * fpScrollRange >> 16);
			// Example: a 400-pixel layer on a 240-pixel display gives a range of 160; at fpScrollX
			// 0.5 this is 80, so the layer is drawn at x = -80.
			int drawx = -(fpDrawX < 0 ? -(-fpDrawX >> 16) : fpDrawX >> 16);
			g.drawImage(bgLayers[4], drawx,
					(BaseScreen.displayHeight-bgLayers[4].getHeight())+wave_len+yoffset
							,Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			if(ImageSequence.clipSet) {
				g.setClip(0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2); 
				ImageSequence.clipSet = false;
			}

			g.setColor(0xB4B5B5); // plain boat fallback when there is no boat layer
			int boatHeight = BaseScreen.getScaledY(48);
			int yp = (BaseScreen.displayHeight-boatHeight)+wave_len+yoffset;
			// The second fill starts 4 pixels lower, leaving a 4-pixel strip of the darker colour
			// along the boat's top edge.
			g.fillRect(0,yp,BaseScreen.displayWidth,BaseScreen.displayHeight-(yp));
			g.setColor(0xE6E7E7);
			g.fillRect(0,yp+4,BaseScreen.displayWidth,BaseScreen.displayHeight-(yp));
		}

		if(isPaused() == false)
		{
			// The rod bend is skipped in game states 0, 10 and 11.
			if(game.currentState != 0 
					&& game.currentState != 11
					&& game.currentState != 10
			) {	
				drawRodBend(g);
			}

			// Effects above the boat layer
			gameEffects.drawEffects(g, 1);
		}

		if(pauseState == 1) {
			if(ImageSequence.clipSet) {
				g.setClip(0, 0, BaseScreen.displayWidth*2, BaseScreen.displayHeight*2); 
				ImageSequence.clipSet = false;
			}

			int h = FrontEnd.gfxBar.getRectHeight(0);
			int bar_y0 = displayHeight-h;

			// While a quit is being confirmed, the confirm text and its two soft-keys replace the
			// menu entirely.
			if(quitConfirm) {
				drawTextBackgroundShadow(g, textQuitConfirm);
				textQuitConfirm.paint(g);
				// Draw confirm/cancel soft-keys
					((ScreenStack)FrontEnd.instance).drawButton(g,0,""+MultiLingual.get(95)+"", bar_y0,  ScreenStack.menuButtonHeight, 0, 0);
					((ScreenStack)FrontEnd.instance).drawButton(g,1,""+MultiLingual.get(96)+"", bar_y0,  ScreenStack.menuButtonHeight, 0, 1);
			} else {
				FrontEnd.instance.drawMenuBars(g,currentMenu);
				// Draw the menu options
				currentMenu.paint(g);

				// Draw left soft-key
					((ScreenStack)FrontEnd.instance).drawButton(g,0,""+MultiLingual.get(94)+"", bar_y0,  ScreenStack.menuButtonHeight, 0, 0);

				if (bDrawOptionsBack)
				{
					// Draw back on soft-key
						((ScreenStack)FrontEnd.instance).drawButton(g,1,""+MultiLingual.get(93)+"", bar_y0,  ScreenStack.menuButtonHeight, 0, 1);
				}
			}
		} else {
			drawGUI(g);
		}
	}

	/**
	 * Rounds a 16.16 value to the nearest 1/parts. Example: 0.3 (19661) with parts 4 gives 78644;
	 * adding 0x8000 gives 111412; masking leaves 65536; dividing by 4 gives 16384, which is 0.25.
	 */
	public int quantize(int fp_val, int parts) {
		/* round to nearest  */
		int new_val = (fp_val * parts);
		if(new_val < 0x8000) new_val -= 0x8000;
		else new_val += 0x8000;
		//remove fraction and divide
		return (new_val < 0 ? -(-new_val & 0xFFFF0000) : new_val & 0xFFFF0000) / parts;
	}

	/**
	 * Rebuilds the dialog text as a heading line plus the description of the icon at gameIconSel;
	 * indexes outside 0 to 3 leave just the heading.
	 */
	public void updatePauseInfoText() {
		textPauseInfo.clearText();
		textPauseInfo.formatText(speechFont, ""+MultiLingual.get(4)+":\n");
		switch(gameIconSel) { 
		case 0:
			textPauseInfo.formatText(speechFont, ""+MultiLingual.get(6)+"");
			break;
		case 1:
			textPauseInfo.formatText(speechFont, ""+MultiLingual.get(7)+"");
			break;
		case 2:
			textPauseInfo.formatText(speechFont, ""+MultiLingual.get(8)+"");
			break;
		case 3:
			textPauseInfo.formatText(speechFont, ""+MultiLingual.get(9)+"");
			break;
		default:
			break;
		}
		textPauseInfo.layout();
	}

	public void processKeyPressed() {
		// In game state 1 with nothing paused, this key either leaves for the map, keeping the
		// elapsed time, or opens the icon dialog with its timer reset.
		if(game.currentState == 1 && pauseState == 0 && keysPressed(32768)) {
			if(FrontEnd.gameType == 0) {
				savedTime = gameTime;
				GameApp.frontEnd.openMapScreen(false);
			} else {
				pauseState = 2;
				gameIconSel = 0;
				fpPauseTimer = 0;
				updatePauseInfoText();
			}
			return;
		} else if(keysPressed(65536)&& areSoftkeysActive()) {
			if(pauseState == 0) {
				openMenu();
				return;
			} else if (pauseState == 1 && bDrawOptionsBack) {
				bDrawOptionsBack = false;
				pauseState = 0;
				quitConfirm = false;

				openMenu();
				return;
			}
		}

		if(pauseState == 1) {
			if(quitConfirm) {
				if(keysPressed(32768)) {
					quitConfirm = false;
					backToMainMenu();
				} else if(keysPressed(65536)) {
					pauseState = 0;
					quitConfirm = false;
				}
			} else {
				currentMenu.process();
				// Keys are cleared after the menu handles them, so one press is not read again on
				// the next call.
				BaseScreen.resetKeys();
			}
		} else if(pauseState == 2) {		
			if(fpPauseTimer >= 16384) { // 0.25 in 16.16 fixed point
				if(keysPressed(1)) {
					// Selection is clamped to 0 through numFrames - 1, so holding a key at either
					// end stays put.
					gameIconSel = gfxGameMenu.numFrames - 1 < gameIconSel + 1 ? gfxGameMenu.numFrames - 1 : gameIconSel + 1;
					updatePauseInfoText();
				} else if(keysPressed(8)) {
					gameIconSel =  0 > gameIconSel - 1 ? 0 : gameIconSel -1;
					updatePauseInfoText();
				} else if(keysPressed(16) || keysPressed(32768)) {
					// Scrolled to game option
					BaseScreen.resetKeys();
					switch(gameIconSel) { 
					case 0:
						pauseState = 0;
						break;
					case 1:
						// Save the fish population
						GameSequence.saveFishPopulation(MapScreen.currentFishingSpot);
						GameApp.frontEnd.openMapScreen(false);
						pauseState = 0;
						break;
					case 2:
						pauseState = 4;
						updateFishCaughtText();
						break;
					case 3:
						pauseState = 3;
						gameLureCount = 0;
						gameLureIconSel = 0;
						
						for (int i = 0; i < 5 ; i++ ) {
							if(ShopScreen.playerHasLure(i)) {
								// gameLureIconSel becomes the list position of the lure now in
								// use, so the picker opens on it.
								if(getCurrent(3) == i) {
									gameLureIconSel = gameLureCount;
								}
								gameLureList[gameLureCount++] = i;
							}
						}
						// With no owned lures this logs a stack trace and still carries on to
						// updateLureText().
						if(gameLureCount < 1) {
							System.out.println("Assertion Failure: gameLureCount >= 1\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[4672]");
							try {
								throw new Exception();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						updateLureText();
						break;
					}
				}
			}
		} else if(pauseState == 4) { 
			if(keysPressed(65536)) {
				pauseState = 2;
			}
		} else if(pauseState == 3) {
			if(keysPressed(65536)) {
				pauseState = 2;
			} else if(keysPressed(1)) {
				gameLureIconSel = gameLureCount - 1 < gameLureIconSel + 1 ? gameLureCount - 1 : gameLureIconSel + 1;
				updateLureText();
		     } else if(keysPressed(8)) {  
				gameLureIconSel =  0 > gameLureIconSel - 1 ? 0 : gameLureIconSel -1;
				updateLureText();
			} else if(keysPressed(16)) {
				// Picking the lure already in use, or picking outside game state 1, does nothing
				// and leaves the picker open.
				if(getCurrent(3) == gameLureList[gameLureIconSel]) return;
				if(game.currentState != 1) return;

				pauseState = 0;
				setCurrentLure(gameLureList[gameLureIconSel]);
				BaseScreen.resetKeys();
			}
		} else {
			switch(game.currentState) {
			default:
				break;
			}
		}
	}

	/**
	 * Autosaves only when FrontEnd.menuType is not -1; in either case it clears pauseState and
	 * pushes the main menu.
	 */
	public static void backToMainMenu() {
		if(FrontEnd.menuType == -1) {
			System.out.println("Assertion Failure: FrontEnd.menuType != FrontEnd.eMenuMain\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[4751]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(FrontEnd.menuType != -1) {
			GameApp.autoSave();
		}
		pauseState = 0;
		// load the main menu
		GameApp.frontEnd.pushScreen(FrontEnd.menuMain,true);
	}



	public void processKeyReleased() {
		if(GameScreen.game.transitionState == 0) {
		}
	}
	
	
	/**
	 * Writes one boolean, true only when isGameInProgress(); loadGame() reads exactly that
	 * boolean, so the two must change together. Write errors are printed, not thrown.
	 */
	protected void saveGame(DataOutputStream dataStream) {
		System.out.println("GameScreen.saveGame()");
		try {
			if(isGameInProgress()) {
				System.out.println("GameScreen.ActuallySavingGame");
				dataStream.writeBoolean(true);
				System.out.println("Saved ok");
			} else {
				System.out.println("Nothing to Save, game not in play");
				dataStream.writeBoolean(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Reads the flag written by saveGame() and only logs it; any read error is printed here, not
	 * passed to the caller.
	 */
	protected void loadGame(DataInputStream inputStream) throws IOException {
		System.out.println("GameScreen.loadGame()");
		try {
			boolean savedGame = inputStream.readBoolean();
			if(savedGame) {
				System.out.println("Loaded ok");
			} else {
				System.out.println("No game to load");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
