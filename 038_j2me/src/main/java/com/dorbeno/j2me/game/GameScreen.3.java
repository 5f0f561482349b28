/*
 * Runs the in-game screen of a fishing game: per-level setup, the 3D camera, the scrolling
 * backdrop, and the pause and options menus. initGame resets the rod, line flags and scroll, loads
 * the backdrop layers, then seeds fish from either the location data or the arcade population
 * table before moving GameLogic to state 1. setupFixedCamera fills shared static view and
 * projection matrices that worldToScreenPos then uses through Software3D.project. The pause and
 * options menus report choices back through controlExecuted, which changes pauseState, quitConfirm
 * and the arcade and competitor scores.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gfx.Software3D;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;
import com.dorbeno.j2me.lib.util.MultiLingual;
import javax.microedition.lcdui.Image;

public class GameScreen extends ScreenLayout implements ControlHandler
{
	public static GameLogic	game;
	
	public static BitmapFont		fontGame;					// Game font
	public static BitmapFont		speechFont = null;			// Font for lure descriptions
	public static TextLayout		textLureDesc = new TextLayout();	// Text describing selected lure
	
	// Menu controls
	public static MenuLayout		currentMenu = null;
	public static MenuLayout	menuPause = new MenuLayout();
	public static GuiControl	controlPauseTitle = new GuiControl(false);		// Only uses text
	public static GuiControl	controlOptions = new GuiControl(true);			// Moves to options screen
	public static GuiControl	controlMainMenu = new GuiControl(true);			// Returns to front end
	public static GuiControl	controlResume = new GuiControl(true);			// Resume game
	public static GuiControl	controlForceWin = new GuiControl(true);			// Instantly win
	
	public static MenuLayout	menuOptions = new MenuLayout();			// Options menu
	public static GuiControl	controlOptionsTitle = new GuiControl(false);
	public static GuiControl	controlSound = new GuiControl(true);	// Sound option toggle
	public static GuiControl	controlVibrate = new GuiControl(true);	// Vibrate option toggle
	
	// Pause menu states
	private static int			pauseState = 0;
	private boolean				quitConfirm;
	
	// Indexes into gamelurelist - the choice of available lures in game.
	private static int			gameLureIconSel = 0;
	/**
	 * Lure indexes that can be picked in game; gameLureIconSel chooses the entry that
	 * updateLureText describes.
	 */
	private static int[]			gameLureList = new int[5];
	
	public static TextLayout		textQuitConfirm = new TextLayout();
	
	/**
	 * Indexed [fish type][arcade level]; the rows start out null and must be filled before
	 * initGame runs in arcade mode.
	 */
	public static short[][] cArcadeFishPopulation = new short[6][];
	
	// Don't use elsewhere - this is completely dependent on the game screen
	// Show roughly half the viewport
	private static int fpScrollX = 0x08000;
	/**
	 * Eased toward by scrolling code, so it starts equal to fpScrollX and no scroll happens at the
	 * start of a level.
	 */
	private static int fpWantedScrollX = fpScrollX;
	
	public static int displayWidth;
	public static int displayHeight;

	public int currentBackgroundIndex = -1;
	
	public static int gameTime;
	private boolean forcedWin = false;

	// Current arcade level
	public static int arcadeLevel = 0;
	// Current arcade score
	public static int arcadeScore = 0;
	// Current arcade catch
	public static int arcadeCatch = 0;
	// Fish caught in the current arcade level
	public static int arcadeFishCaught = 0;
	// Best item of each type
	public static int[] selectedItems = new int[5];
		
	private boolean	bLineStressed = false;		// True when line is stressed (BuildingLine, LandingFish)
	private boolean bLineBeingReeled = false;	// Line being reeled.
	
	private boolean bStartedCastingPowerBar = false;
	
	
	/**
	 * Builds three blocks of text: a heading in the game font, the selected lure's name, then one
	 * status line. The status line is chosen by whether that lure is the one already in use
	 * (getCurrent(3)), and if not, by whether the game is in state 1.
	 */
	public void updateLureText()
	{
		textLureDesc.clearText();
		textLureDesc.formatText(fontGame, "" + MultiLingual.get(120) + "\n");
		int lureIndex = GameScreen.gameLureList[GameScreen.gameLureIconSel];
		textLureDesc.formatText(GameScreen.speechFont, ShopScreen.strItemName(3, lureIndex) + "\n\n");
		if (GameScreen.getCurrent(3) == lureIndex)
		{
			textLureDesc.formatText(GameScreen.speechFont, "" + MultiLingual.get(123) + "");
		}
		else if (game.currentState == 1)
		{
			textLureDesc.formatText(GameScreen.speechFont, "" + MultiLingual.get(121) + "");
		}
		else
		{
			textLureDesc.formatText(GameScreen.speechFont, "" + MultiLingual.get(124) + "");
		}
		textLureDesc.layout();
	}
	
	public void setGameOver()
	{
		game.currentState = 10;
	}
	
	public boolean isGameOver()
	{
		return game.currentState == 10;
	}
	
	/**
	 * True only when gameTime is exactly zero, which is also what the force-win cheat sets.
	 */
	public boolean hasCompletedArcadeLevel()
	{
		if (gameTime == 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Must run after setBackground's images can load and before the first update, because it ends
	 * by moving the game into state 1.
	 */
	public void initGame(int levelIndex)
	{
		fpScrollX = 0x08000;
		quitConfirm = false;
		fpWantedScrollX = fpScrollX;
		forcedWin = false;
		
		resetRod();
		
		bLineStressed = false;
		bLineBeingReeled = false;
		bStartedCastingPowerBar = false;
		
		setBackground(levelIndex);
		
		game.initGame();

		if (FrontEnd.gameType == 1)
		{
			GameApp.frontEnd.gameSequence.initFishInCurrentLocation();
		}
		else
		{
			// For each fish type that has a count above zero at this arcade level, that many fish
			// are added. Type 5 falls back to type 4 when kempyAvailable is false, so for example
			// a level listing 3 of type 5 adds 3 of type 4 instead.
			for (int i = 0; i < cArcadeFishPopulation.length; ++i)
			{
				if (cArcadeFishPopulation[i][arcadeLevel] > 0)
				{
					int index = i;
					
					if (i == 5 && !FrontEnd.kempyAvailable)
					{
						--index;
					}
					
					game.addFishToSpot(index, cArcadeFishPopulation[i][arcadeLevel]);
				}
			}
		}
		
		game.nextState(1);
	}
	
	/**
	 * Caches the shop's best owned item for each of the five item types, indexed by type.
	 */
	public void updateSelectedItems()
	{
		for (int i = 0; i < selectedItems.length; ++i)
		{
			selectedItems[i] = GameApp.frontEnd.shopScreen.getBestItemOfType(i);
		}
	}
	
	/**
	 * Scratch matrices shared by every GameScreen, rebuilt only when the camera changes.
	 */
	private static int[][] matView = new int[4][4];
	private static int[][] matProj = new int[4][4];
	public static final int near = FixedPoint.stringToFP("8.5");
	public static final int far = FixedPoint.stringToFP("400.0");
	public static final int aspect = FixedPoint.stringToFP("0.75");
	
	public static final int cViewportWidth = BaseScreen.displayWidth;
	public static final int cViewCanvasWidth = BaseScreen.getScaledX(360);
	
	public void initFixedCameras()
	{
		// FOVs are kept in 16.16 fixed point; each loaded value is scaled by 1.32 below, so a
		// loaded FOV of 1.0 (0x10000) becomes about 1.32.
		int num_cams = Software3D.loadCameras("/cameras.bin", 0, 0x01999);
		int fov_scale = FixedPoint.stringToFP("1.32");
		for (int i = 0; i < num_cams; i++)
		{
			// Fixed point multiply of the FOV by the scale
			Software3D.loadedCameraFOV[i] = ((Software3D.loadedCameraFOV[i] ^ fov_scale) & 0x8000000) != 0
					? -(int) ((long) -Software3D.loadedCameraFOV[i] * fov_scale >> 16)
					: (int) ((long) Software3D.loadedCameraFOV[i] * fov_scale >> 16);
		}
	}
	
	private static int currentCamera = -1;
	private static int[] vecForward = new int[3];
	private static int[] vecRight = new int[3];
	
	/**
	 * The result is cached by camera index, so repeated calls with the same camera do nothing.
	 * currentCamera starts at -1, so the first call always builds. Row 3 of the loaded matrix is
	 * passed as the eye position, and rows 0 and 2 are flattened into the right and forward
	 * vectors.
	 */
	public void setupFixedCamera(int camera)
	{
		if (currentCamera != camera)
		{
			currentCamera = camera;
			Software3D.makeView(matView,
					Software3D.loadedCameraMatrix[camera][3],
					Software3D.loadedCameraMatrix[camera][0],
					Software3D.loadedCameraMatrix[camera][1],
					Software3D.loadedCameraMatrix[camera][2]);
			Software3D.makeProjection(
					matProj,
					near,
					far,
					Software3D.loadedCameraFOV[camera],
					aspect);
			Software3D.setCamera(matView, matProj,
					Software3D.loadedCameraMatrix[camera][3]);
			VecMath.norm2d(vecForward,
					Software3D.loadedCameraMatrix[camera][2]);
			// Uses this class's static displayHeight, so that field must be set before the first
			// camera is set up.
			Software3D.setViewport(0, 0, cViewportWidth, displayHeight);
			VecMath.norm2d(vecRight,
					Software3D.loadedCameraMatrix[camera][0]);
		}
	}
	
	static int[] screenPos = new int [4];
	/**
	 * The result is written into outScreenPos as whole pixels. The shared screenPos buffer is
	 * overwritten on every call.
	 */
	public static void worldToScreenPos(int[] outScreenPos, int[] worldPos)
	{
		Software3D.project(screenPos, worldPos);
		
		// Screen position scrolling.
		int margin = GameScreen.cViewCanvasWidth - BaseScreen.displayWidth;
		// The canvas is wider than the display by margin pixels. At scroll s (0 to 1 in 16.16),
		// the x position is moved left by s*margin and then right by margin/2. For example, with
		// margin 120 and a projected x of 100, scroll 0.5 gives 100-60+60=100, scroll 0 gives 160
		// and scroll 1 gives 40.
		int fpMargin = margin < 0 ? -(-margin << 16) : margin << 16;
		int fpScrollOffset = ((GameScreen.fpScrollX ^ fpMargin) & 0x8000000) != 0
				? -(int) ((long) -GameScreen.fpScrollX * fpMargin >> 16)
				: (int) ((long) GameScreen.fpScrollX * fpMargin >> 16);
		int fpX = screenPos[0] - fpScrollOffset;
		
		// Screen position 2D conversion to integer
		outScreenPos[0] = (fpX < 0 ? -(-fpX >> 16) : fpX >> 16) + (margin >> 1);
		outScreenPos[1] = screenPos[1] < 0 ? -(-screenPos[1] >> 16) : screenPos[1] >> 16;
		outScreenPos[2] = screenPos[2] < 0 ? -(-screenPos[2] >> 16) : screenPos[2] >> 16;
	}
	
	private static final int cBGSky1 = 0;
	private static final int cBGSky2 = 1;
	private static final int cBGScenery = 2;
	private static final int cBGWater = 3;
	private static final int cBGBoat = 4;
	private static final int cNumBGLayers = 5;
	
	private Image[] bgLayers = new Image[cNumBGLayers];
	
	/**
	 * Water line height for each background, the same for all five entries.
	 */
	private static final int[] bgWaterYpos = {200, 200, 200, 200, 200};
	
	private final int[] facadeOffsets = {-91, -98, -100, -89, -80, -80};
	
	/**
	 * The fixed layers are loaded once and kept. If the second sky image fails to load, its
	 * exception is swallowed and that layer stays null, so drawing code must allow for it. Only
	 * the scenery layer depends on backgroundIndex.
	 */
	public void setBackground(int backgroundIndex)
	{
		String string;
		
		if (bgLayers[cBGSky1] == null)
		{
			bgLayers[cBGSky1] = ImageSet.loadImage("/bg-scrolling-sky.png");
		}
		try
		{
			if (bgLayers[cBGSky2] == null)
			{
				bgLayers[cBGSky2] = ImageSet.loadImage("/bg-scrolling-sky2.png");
			}
		}
		catch (Exception e)
		{
		}
		if (bgLayers[cBGWater] == null)
		{
			bgLayers[cBGWater] = ImageSet.loadImage("/bg-generic-water.png");
		}
		
		if (bgLayers[cBGBoat] == null)
		{
			bgLayers[cBGBoat] = ImageSet.loadImage("/boat_front.png");
		}

		// Try and reuse the background if possible
		if (bgLayers[cBGScenery] == null || this.currentBackgroundIndex != backgroundIndex)
		{
			// Dropping the old scenery first lets it be collected before the new image is loaded.
			bgLayers[cBGScenery] = null;
			string = "/bg_" + backgroundIndex + ".png";
			bgLayers[cBGScenery] = ImageSet.loadImage(string);
			this.currentBackgroundIndex = backgroundIndex;
		}
	}
	
	/**
	 * Rebuilds every menu label from the current language and lays the menus out again. The sound
	 * and vibrate labels share the front end's images, so they match whatever the front end last
	 * drew.
	 */
	public void setupPauseMenuText()
	{
		BitmapFont pmFont = ScreenStack.fontSmallTight;
		
		controlPauseTitle.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(113) + "");
		controlOptions.controlImage = new TextImage(pmFont, "" + MultiLingual.get(16) + "");
		controlMainMenu.controlImage = new TextImage(pmFont, "" + MultiLingual.get(116) + "");
		controlResume.controlImage = new TextImage(pmFont, "" + MultiLingual.get(117) + "");
		
		menuPause.layout();
		
		controlOptionsTitle.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(16) + "");
		controlSound.controlImage = FrontEnd.controlOptionsSound.controlImage;
		controlVibrate.controlImage = FrontEnd.controlOptionsVibrate.controlImage;
		menuOptions.layout();		
		
		textQuitConfirm.clearText();
		textQuitConfirm.formatText(pmFont, "" + MultiLingual.get(79) + "");
		textQuitConfirm.layout();		
		
		resetGameText();
	}
	
	/**
	 * Called once to fill both menus. Both menus are handled by this screen's controlExecuted. The
	 * force-win entry is added here but shown or hidden later by openMenu.
	 */
	private void createPauseMenu()
	{
		setupPauseMenuText();
		
		controlForceWin.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: FORCE WIN");
		
		menuPause.addControl(controlPauseTitle);
		menuPause.addControl(controlResume);
		menuPause.addControl(controlForceWin);
		menuPause.addControl(controlOptions);
		menuPause.addControl(controlMainMenu);
		
		menuPause.clipRect.w = (short)displayWidth;
		menuPause.clipRect.x0 = 0;
		menuPause.clipRect.y0 = (short)((displayHeight - menuPause.clipRect.h) / 2);
		menuPause.controlHandler = this;
		
		updateMenuHeight(menuPause);
		menuPause.open();
		
		menuOptions.addControl(controlOptionsTitle);
		menuOptions.addControl(controlSound);
		menuOptions.addControl(controlVibrate);
		menuOptions.controlHandler = this;

		updateMenuHeight(menuOptions);
		menuOptions.open();
	}
	
	/**
	 * Checks if the softkeys are used by the game.
	 * @return false in the states where the game does not use them
	 */
	boolean areSoftkeysActive()
	{
		switch (game.currentState)
		{
		case 0:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Only visible controls count, and each row uses the bar graphic's height plus 2 when the bar
	 * graphic exists, otherwise its own height plus 5. For example, three visible rows with a
	 * 20-pixel bar give 66, which centres at y0 127 on a 320-pixel display.
	 */
	public static void updateMenuHeight(MenuLayout menu)
	{
		int i;
		
		menu.clipRect.h = 0;
		
		for (i = 0; i < menu.controlList.size(); ++i)
		{
			GuiControl control = (GuiControl)menu.controlList.elementAt(i);
			
			if (!control.hidden)
			{
				if (FrontEnd.gfxBar != null)
				{
					menu.clipRect.h += FrontEnd.gfxBar.getRectHeight(0) + 2;
				}
				else
				{
					menu.clipRect.h += control.clipRect.h + 5;
				}
			}
		}
		
		// Centre the menu
		menu.clipRect.y0 = (short)((displayHeight - menu.clipRect.h) / 2);
	}
	
	/**
	 * Push a layout on to the current screen.
	 * @param	container	A screen container - must be a layout for compatibility
	 * @param transition	Not used here
	 */
	public void pushScreen(ScreenLayout container, boolean transition)
	{
		// Update the current screen
		currentMenu = (MenuLayout)container;		
		updateMenuHeight(currentMenu);
		currentMenu.iSelected = 0;
		currentMenu.open();
		
	}	
	
	public void openMenu()
	{
		SoundBank.stop(1);
		
		// Hidden controls take no height, so the menu is measured again after the cheat toggle.
		controlForceWin.hidden = !BaseScreen.cheatsEnabled;
		updateMenuHeight(menuPause);		// In case we toggle cheats.
		
		pushScreen(menuPause, true);
		quitConfirm = false;
		// A pauseState of 1 marks the pause menu as open; resume sets it back to 0.
		pauseState = 1;
	}
	
	private static boolean	bDrawOptionsBack = false;
	/**
	 * Matches on identity: container tells which menu the choice came from, and control tells
	 * which entry was chosen.
	 */
	public void controlExecuted(ScreenLayout container, GuiControl control)
	{
		if (container == menuPause)
		{
			if (control == controlMainMenu)
			{
				// Show a dialog before leaving.
				quitConfirm = true;
			}
			
			if (control == controlResume)
			{
				// Close menu
				pauseState = 0;
			}
			
			if (control == controlOptions)
			{
				bDrawOptionsBack = true;
				pushScreen(menuOptions, false);
			}
			
			if (control == controlForceWin)
			{
				// In mode 1, row 0 gets catches of 16 to 160 and rows 1 to 3 get 16 to 48, so row
				// 0 ends up with the largest catches. gameTime is set to 0 so the round ends.
				if (FrontEnd.gameType == 1)
				{
					// Fill in random catches.
					gameTime = 0;
					GameLogic.competitorFish[0][0] = GameLogic.randRange(16, 160);
					GameLogic.competitorFish[0][1] = GameLogic.randRange(16, 160);
					GameLogic.competitorFish[0][2] = GameLogic.randRange(16, 160);
					GameLogic.competitorFish[1][0] = GameLogic.randRange(16, 48);
					GameLogic.competitorFish[1][1] = GameLogic.randRange(16, 48);
					GameLogic.competitorFish[1][2] = GameLogic.randRange(16, 48);
					GameLogic.competitorFish[2][0] = GameLogic.randRange(16, 48);
					GameLogic.competitorFish[2][1] = GameLogic.randRange(16, 48);
					GameLogic.competitorFish[2][2] = GameLogic.randRange(16, 48);
					GameLogic.competitorFish[3][0] = GameLogic.randRange(16, 48);
					GameLogic.competitorFish[3][1] = GameLogic.randRange(16, 48);
					GameLogic.competitorFish[3][2] = GameLogic.randRange(16, 48);
					pauseState = 0;
					forcedWin = true;
				}
				else if (FrontEnd.gameType == 0)
				{	
					// Fill in random catches.
					gameTime = 0;
					GameLogic.competitorFish[0][0] = GameLogic.randRange(16, 160);
					GameLogic.competitorFish[0][1] = GameLogic.randRange(16, 160);
					GameLogic.competitorFish[0][2] = GameLogic.randRange(16, 160);
					GameLogic.competitorFish[0][3] = GameLogic.randRange(16, 160);
					GameLogic.competitorFish[0][4] = GameLogic.randRange(16, 160);
					GameLogic.competitorFish[0][5] = GameLogic.randRange(16, 160);
					// In mode 0, all six of row 0's entries are filled and counted as caught. The
					// score is ten times their total: for example, a total of 300 gives 3000.
					arcadeFishCaught = 6;
					arcadeCatch = GameLogic.competitorFish[0][0] + GameLogic.competitorFish[0][1] + GameLogic.competitorFish[0][2] + GameLogic.competitorFish[0][3] + GameLogic.competitorFish[0][4] + GameLogic.competitorFish[0][5];
					arcadeScore = arcadeCatch * 10;
					pauseState = 0;
					forcedWin = true;
				}				
			}
		}
		
		if (container == menuOptions)
		{
			if (control == controlSound)
			{
				// Proxy the control down to the front end.
				FrontEnd.instance.controlExecuted(FrontEnd.menuOptions, FrontEnd.controlOptionsSound);
			}
			if (control == controlVibrate)
			{
				FrontEnd.instance.controlExecuted(FrontEnd.menuOptions, FrontEnd.controlOptionsVibrate);
			}			
		}		
	}
	
	public static void exitGame()
	{
	}
}
