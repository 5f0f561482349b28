/*
 * Sets up the in-game fishing screen: it loads the game images and fonts, sizes the text areas
 * from the display and font metrics, and holds the tuning constants and shared game state. Nearly
 * all state is static, so the single GameLogic, the image sequences, text layouts, menus and pause
 * state are reached through the class rather than an instance. The constructor must run before
 * anything reads these statics. It copies the display size, creates GameLogic, loads images and
 * fonts, derives fire_y0, lays out each TextLayout from it, then sets up cameras, the pause menu,
 * effects and game data, and only then sets loaded. open() and close() pair reload() with unload()
 * each time the screen is shown or hidden.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ClipRect;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.ControlHandler;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

/**
 * The in-game screen. Holds the game's fields, constants and static tables,
 * the open and close hooks, and the constructor that loads the game images
 * and lays out the text areas.
 */
public class GameScreen extends ScreenLayout implements ControlHandler
{
	/**
	 * Bottom edge of the text areas: the display height minus one row of the game icon menu and
	 * one line of the speech font, computed once in the constructor.
	 */
	private int fire_y0;

	// HUD geometry
	private final int cPowerLevels = 10;
	/**
	 * getScaledY(4) is evaluated twice; if it scales down to 1 the bar is still 2 pixels high,
	 * while a result of 6 is used as is.
	 */
	private final int cPowerBarHeight = getScaledY(4) > 2 ? getScaledY(4) : 2; // scaled, at least 2 pixels
	/**
	 * The last argument covers all ten bar levels plus one pixel, e.g. a bar height of 4 gives
	 * 4*10+1 = 41.
	 */
	private final ClipRect powerClipRect = new ClipRect(0, getScaledY(140), 0, cPowerBarHeight*cPowerLevels+1 );

	/**
	 * Static, so it is computed when the class is first initialised; BaseScreen scaling must
	 * already be usable at that point.
	 */
	static final int cBorderX = getScaledX(3);

	public static final boolean cacheImagesSysmem = true;
	public static final boolean cameraTopDownOnly = false;
	public static final boolean veryLazyPrediction = false;

	private boolean editNearClipPlane = false;

	public static GameLogic game;
	public static boolean loaded = false;

	// Gfx

	// ImageSet
	public static ImageSet isGame;
	public static ImageSet isFish;

	// BitmapFont
	public static BitmapFont fontGame;
	public static BitmapFont speechFont = null;

	// ImageSequence
	public static ImageSequence gfxGameMenu;
	public static ImageSequence gfxPauseMenu;			// Pause menu icon
	public static ImageSequence gfxGaugeEnergy;		// Energy gauge dial
	public static ImageSequence gfxGaugeTension;		// Energy hand
	public static ImageSequence gfxGaugeIcons;			// Icons for gauge dial
	public static ImageSequence gfxLeftArrow;			// Flashing arrows
	public static ImageSequence gfxRightArrow;
	public static ImageSequence gfxDownArrow;
	public static ImageSequence gfxReel;
	public static ImageSequence gfxLureIcons;

	//TextLayout
	public static TextLayout textGameInfo = new TextLayout();
	public static TextLayout[] textHiScoreColumns = new TextLayout[2];
	public static TextLayout textFishCaught = new TextLayout();
	public static TextLayout textLureDesc = new TextLayout();

	int currentFishFrame = 0;

	// STATE resources
	// pause menu
	public static MenuLayout currentMenu = null;
	public static MenuLayout menuPause = new MenuLayout();
	public static GuiControl controlPauseTitle = new GuiControl( false );

	public static GuiControl controlOptions = new GuiControl( true );

	public static GuiControl controlMainMenu = new GuiControl( true );
	public static GuiControl controlResume = new GuiControl( true );
	public static GuiControl controlForceWin = new GuiControl( true );

	// Arcade/Story Modes. Used to pick settings from arrays.
	public static final int arcShift = 0;

	// Options menu
	public static MenuLayout menuOptions = new MenuLayout();
	public static GuiControl controlOptionsTitle = new GuiControl( false );
	public static GuiControl controlOptionsResume = new GuiControl( true );
	public static GuiControl controlSound = new GuiControl( true );
	public static GuiControl controlVibrate = new GuiControl( true );

	// pause state
	private static final int cPauseOff = 0;
	private static final int cPauseMenu = 1;
	private static final int cPauseGame = 2;
	private static final int cPauseSelectLure = 3;
	private static final int cPauseShowFish = 4;

	/**
	 * Static, so the pause state outlives a close/open cycle; open() reads it to decide whether to
	 * restore the pause menu.
	 */
	private static int pauseState = cPauseOff;

	/**
	 * True for every state except cPauseOff, including the lure selection and show-fish states,
	 * not only the pause menu.
	 */
	public static boolean isPaused(){
		return pauseState != cPauseOff;
	}

	private static final int cfpPauseMenuTime = 0x4000;
	private static int fpPauseTimer = 0;
	private boolean quitConfirm;

	// Game icon menu available during countdown fishing period
	private static final int cGameMenuMain = 0;
	private static final int cGameMenuBoat = 1;
	private static final int cGameMenuFish = 2;
	private static final int cGameMenuTackle = 3;
	private static int gameIconSel = 0; 
	private static int gameLureIconSel = 0; 
	/**
	 * Fixed capacity of five; gameLureCount tracks how many slots are filled, so it must stay
	 * within 0..5.
	 */
	private static int [] gameLureList = new int [5]; 	// Allow user to pick 5 lures
	private static int gameLureCount = 0; 

	public static TextLayout textPauseInfo = new TextLayout();
	public static TextLayout textQuitConfirm = new TextLayout();

	// Equipment selection menu
	public static final int cItemRod = 0;
	public static final int cItemReel = 1;
	public static final int cItemLine = 2;
	public static final int cItemLure = 3;
	public static final int cItemSpecial = 4;
	public static final int cNumTypes = 5;

	// Static arcade mode data - make it easier to modify all arcade mode parameters
	public static final int cArcadeMaxLevels = 5;
	public static short [] cArcadeLocations = null;
	/**
	 * Only the outer array exists at class load; each of the four rows starts null and must be
	 * filled before it is indexed.
	 */
	public static short [][] cArcadeEquipment = new short [cNumTypes-1][]; // Note: rod is not in the equipment menu and is always available. hence cNumTypes-1
	public static short [] cArcadeTimePerPound = null;
	public static short [] cArcadePointsPerPound = null;
	public static short [] cArcadeTimeLimit = null;
	public static short [] cArcadeTargetPounds = null;
	/**
	 * Six rows, indices 0..cArcadeMaxLevels; like the equipment table, every row starts null.
	 */
	public static short [][] cArcadeFishPopulation = new short [cArcadeMaxLevels+1][];	// 5 levels + credits.

	// Fixed point game constants
	// All speeds, accelerations etc are per second (not per update cycle). All times are in seconds
	// Rod values
	public static final int cfpRodMaxSpeed = FixedPoint.stringToFP("30");			// max speed of rod - used for non-fight movement, not during fight.
	public static final int cfpRodMaxSpeedFight = FixedPoint.stringToFP("60");		// max speed of rod during fight
	public static final int cfpRodMaxSpeedFishing = FixedPoint.stringToFP("5");	// speed of rod when in menu. (and fixed at loadfish)
	public static final int cfpRodAcc = FixedPoint.stringToFP("60");				// acceleration of rod when moving - used for non-fight movement, not during fight.
	public static final int cfpRodAccFight = FixedPoint.stringToFP("400");			// acceleration of rod when moving during fight
	public static final int cfpRodAccFishing = FixedPoint.stringToFP("30");		// acceleration of rod when moving during fishing mode
	public static final int cfpRodMaxPos = FixedPoint.stringToFP("16.0");			// maximum rightwards position of rod during non-fight movement
	public static final int cfpRodMaxPosSlowDownMargin = FixedPoint.stringToFP("1.5");	// margin before maximum where will slow down
	public static final int cfpRodMaxPosOffsetFight = FixedPoint.stringToFP("7.0");	// margin from right side to move rod to during loadfish (cfpRodPos = cfpRodMaxPos-cfpRodMaxPosOffset);
	public static final int cfpRodMaxPosOffsetFishing = FixedPoint.stringToFP("20.0");	// margin from right side to move rod to during loadfish (cfpRodPos = cfpRodMaxPos-cfpRodMaxPosOffset);
	public static final int cfpRodTipSpeed = FixedPoint.stringToFP("25");			// speed of rod tip during fight. 
	public static final int cfpRodTipMaxPos = FixedPoint.stringToFP("7.0");		// margin from right side to move rod to during loadfish. (tippos = cfpRodPos-cfpRodTipMaxPos)
	public static final int cfpBoatAnimSpeed = FixedPoint.stringToFP("0.5");		// speed of boat player anim

	// rod angle values
	public static final int cfpRodSegLenMin = FixedPoint.stringToFP("4.0");		// lengths of rod segments when minimum position
	public static final int cfpRodSegLenMax = FixedPoint.stringToFP("5.0");		// lengths of rod segments when maximum position
	public static final int cfpRodAngleMin = FixedPoint.stringToFP("140");			// min angle of segments when minimum position
	public static final int cfpRodAngleMax = FixedPoint.stringToFP("185");			// max angle of segments when maximum position non-casting
	public static final int cfpRodAngleMaxCasting = FixedPoint.stringToFP("160");		// max angle of segments when maximum position casting
	/**
	 * Alias of cfpRodAngleMin, so changing the minimum angle also changes the hooked angle.
	 */
	public static final int cfpRodAngleHooked = cfpRodAngleMin;					// the angle of the rod when you hook a fish (= the min angle)
	public static final int cfpRodAngleSpeedBend = FixedPoint.stringToFP("200");		// speed to bend rod when hooked angle pull applied
	public static final int cfpRodAngleSpeedIdle = FixedPoint.stringToFP("100");		// speed to unbend rod back when not pulling
	public static final int cfpRodAngleSpeedLureDrop = FixedPoint.stringToFP("80");	// speed to unbend rod for non-lure catches
	public static final int cfpRodAngleSpeedCasting = FixedPoint.stringToFP("80");	// speed to proportionally bend rod for casting angle.
	// 0(floor) -- small -- mid -- max --
	public static final int cfpRodPullSmallMin = 262144;		// rod angle pull ranges, in fixed point
	public static final int cfpRodPullSmallMax = 327680;
	public static final int cfpRodPullMidMin = 458752;
	public static final int cfpRodPullMidMax = 655360;
	public static final int cfpRodPullLargeMin = 655360;
	public static final int cfpRodPullLargeMax = 983040;

	// Casting parameters
	public static final int cfpCastingPowerAcc = 65536;		// speed of acceleration of power increase
	public static final int cfpCastingPowerVelocityMax = 65536;	// max speed of casting velocity

	// Camera constants

	private static int fpScrollX = 32768;
	private static int fpWantedScrollX = fpScrollX;

	// Flash timer used for flashing icons etc
	private int flashTime = 0;
	/**
	 * The two flash timers each hold an elapsed time and a period (500 and 150); only the on/off
	 * flags are static, so drawing code can read them without an instance.
	 */
	private int flashDuration = 500;
	private static boolean flashOn = false;
	private int fastFlashTime = 0;
	private int fastFlashDuration = 150;
	private static boolean fastFlashOn = false;

	// Display size
	public static int displayWidth;
	public static int displayHeight;

	public static ClipRect visibleRect;

	// Game effects
	public static GameEffects gameEffects;

	// Current background loaded 
	public int currentBackgroundIndex = -1;

	public static int gameTime;
	public static int savedTime;

	// Constant for warning time - when the time bar starts flashing
	public static final int warnLowTime = 30*1000;

	/**
	 * Instance fields, unlike the static arcade level and score below, so they start fresh for
	 * each new GameScreen.
	 */
	private boolean forcedWin = false;
	public int biggestFishWeight = 0;

	public static int arcadeLevel = 0;		// What level of arcade game are we on
	public static int arcadeScore = 0;		// Current score in arcade mode

	public static int arcadeCatch = 0;		// What was the result of the last catch
	public static int arcadeFishCaught = 0;	// Keeps track of number fish caught this arcade session

	private boolean shownArcadeCompleteScreen1;// Show arcade stage complete screen only once

	public static boolean showingArcadeHiScoreTable;	// Whether we're in the middle of showing the high score table

	// Money shot transition variables

	private int fpMoneyShotWantedRodAngle;		
	private int fpMoneyShotWantedAnglePull;
	private int fpMoneyShotWantedRodX;
	private int fpMoneyShotWantedFloatOffsetX;
	private int fpMoneyShotWantedFloatY; 
	private int fpMoneyShotWantedFloatZ; 
	private int moneyShotTransitionPhase;

	private boolean bFirstTime = true;

	// Equipment selected
	public static int[] selectedItems = new int[cNumTypes];

	/**
	 * Static wrapper around BaseScreen scaling so that field initialisers such as cPowerBarHeight
	 * and cBorderX can call it.
	 */
	public static int getScaledX(int x) {
		return BaseScreen.getScaledX(x);
	}

	public static int getScaledY(int y) {
		return BaseScreen.getScaledY(y);
	}

	/**
	 * Intentionally empty; every text area is positioned once in the constructor rather than on
	 * each layout pass.
	 */
	@Override
	public void layout() {
	}

	/**
	 * Reloads resources on every open, then rebuilds the pause menu only if the screen was left at
	 * the pause menu, calling down() before layout().
	 */
	@Override
	public void open( ) {
		reload();

		if ( pauseState == cPauseMenu) {
			menuPause.down();
			menuPause.layout();	
		}
	}
	/**
	 * Counterpart of open(): unload() releases what reload() brought in, so the two must stay
	 * paired.
	 */
	@Override
	public void close(){
		unload();
	}

	/**
	 * The order of steps matters: the display size comes first, fonts and images next, then
	 * fire_y0, which every text area depends on.
	 */
	public GameScreen()
	{
		// Stored in statics so all game classes share one copy of the display size and visible
		// rectangle.
		displayWidth = BaseScreen.displayWidth;
		displayHeight = BaseScreen.displayHeight;

		visibleRect = BaseScreen.visibleRect;

		//-----------------------------------
		// Initialise all gfx here then layout.
		//-----------------------------------

		// Main game object creation
		System.out.println("Creating GameLogic");
		// The memory report is printed on either side of creating GameLogic, so the difference
		// between the two reports shows what it allocated.
		Application.printMemoryStatus();
		game = new GameLogic();
		Application.printMemoryStatus();
		System.out.println("Created GameLogic");

		// Image Sets
		isGame = new ImageSet( "/game.is", false );

		{
			// The font image set is built with true as its second argument, unlike game.is; the
			// BitmapFont is created even if its sequence turns out to be missing.
			ImageSet imagesetLarge = new ImageSet( "/gamefont.is", true );
			fontGame = new BitmapFont( imagesetLarge , "gamefont");
			// The large font is checked only after the BitmapFont is built; if "gamefont" has no
			// sequence, fontGame is replaced by the menu font.
			if(imagesetLarge.getImageSequence("gamefont")==null)
			{
				// Large font not available on this device
				fontGame = ScreenStack.font;		// Use normal menu font instead.
			}
			// Set before any layout arithmetic, because every text area height below is derived
			// from speechFont.getFontHeight().
			speechFont = ScreenStack.fontSmall;	// font used by game speech
		}

		// Each lookup returns null if the sequence name is absent from game.is; the checks below
		// report these cases.
		gfxLeftArrow   = isGame.getImageSequence("left-arrow");
		gfxRightArrow  = isGame.getImageSequence("right-arrow");	
		gfxDownArrow   = isGame.getImageSequence("down-arrow");		
		gfxReel        = isGame.getImageSequence("reel");
		gfxPauseMenu   = isGame.getImageSequence("pausemenu");
		gfxGaugeEnergy = isGame.getImageSequence("gauge-energy");
		gfxGaugeTension = isGame.getImageSequence("gauge-tension");
		gfxGaugeIcons = isGame.getImageSequence("gauge-icon");
		gfxGameMenu = isGame.getImageSequence("gameicon");
		gfxLureIcons = isGame.getImageSequence("lure-icon");

		// Report missing images with a stack trace, then carry on
		if (gfxGameMenu == null) {
			System.out.println("Assertion Failure: gfxGameMenu != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[377]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxLureIcons == null) {
			System.out.println("Assertion Failure: gfxLureIcons != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[378]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxLeftArrow == null) {
			System.out.println("Assertion Failure: gfxLeftArrow != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[381]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxRightArrow == null) {
			System.out.println("Assertion Failure: gfxRightArrow != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[382]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxDownArrow == null) {
			System.out.println("Assertion Failure: gfxDownArrow != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[383]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxReel == null) {
			System.out.println("Assertion Failure: gfxReel != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[384]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxPauseMenu == null) {
			System.out.println("Assertion Failure: gfxPauseMenu != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[385]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxGaugeEnergy == null) {
			System.out.println("Assertion Failure: gfxGaugeEnergy != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[386]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxGaugeTension == null) {
			System.out.println("Assertion Failure: gfxGaugeTension != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[387]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (gfxGaugeIcons == null) {
			System.out.println("Assertion Failure: gfxGaugeIcons != null\nD:\\FLWBF2_CODE\\FLWBF2_k750\\FLWBF2_SonyEricsson_K750i_v0-4-2_SRC/src/master_code/com/dorbeno/j2me/game/GameScreen.java[388]");
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Work out the game menu height / offset
		int menuOffset = gfxGameMenu.getRectHeight(0);
		fire_y0 = displayHeight - menuOffset - speechFont.getFontHeight();

		//-----------------------------------
		// Layouts
		//-----------------------------------

		// Game info text
		textGameInfo.iLayoutFlags = 3;
		// The text starts two font lines down and extends to fire_y0; with the numbers above that
		// is y0 = 24 and h = 244.
		textGameInfo.clipRect.y0 = (short)(speechFont.getFontHeight()*2);		
		textGameInfo.clipRect.h = (short)(fire_y0-textGameInfo.clipRect.y0);
		// The area is centred horizontally with a sixteenth of the width as the margin on each
		// side: on a 240-pixel display, x0 = 15 and w = 210, ending at 225.
		textGameInfo.clipRect.x0 = (short)(displayWidth/16);
		textGameInfo.clipRect.w = (short)(displayWidth*7/8);

		// Fish caught text
		textFishCaught.iLayoutFlags=textGameInfo.iLayoutFlags;
		textFishCaught.clipRect.x0= (short)(textGameInfo.clipRect.x0+8);
		textFishCaught.clipRect.y0= (short)(textGameInfo.clipRect.y0+8);
		textFishCaught.clipRect.w= (short)(textGameInfo.clipRect.w-16);
		textFishCaught.clipRect.h= (short)(textGameInfo.clipRect.h-16);

		// Lure desc text
		textLureDesc.iLayoutFlags = 1;
		// Leaves room on the left for a lure icon plus a border on each side; an icon 30 wide with
		// cBorderX 3 gives 36, then x0 = 44.
		short textLureBorderX = (short)(gfxLureIcons.getRectWidth(0)+cBorderX*2);
		textLureDesc.clipRect.x0= (short)(textLureBorderX+8);
		textLureDesc.clipRect.y0= (short)(speechFont.getFontHeight()*2+8);
		// The width comes from the game info width minus the icon margin and 16, e.g. 210-36-16 =
		// 158, so textGameInfo must be set first.
		textLureDesc.clipRect.w= (short)(textGameInfo.clipRect.w-textLureBorderX-16);
		textLureDesc.clipRect.h= (short)(fire_y0-textLureDesc.clipRect.y0 -16);

		// Hiscore columns
		for (int i=0; i<2; i++){
			textHiScoreColumns[i] = new TextLayout();
			textHiScoreColumns[i].clipRect.w = (short) getScaledX(100);
			textHiScoreColumns[i].clipRect.h = (short) getScaledY(120);

			if ( i==0 ){
				textHiScoreColumns[i].iLayoutFlags = 0;
				// x0 is taken from the scaled 100-pixel width before w is widened on the next
				// line, so the column's nominal right edge sits at the centre: 240/2-100 = 20 on a
				// 240-pixel display.
				textHiScoreColumns[i].clipRect.x0 = (short) ((displayWidth>>1)-textHiScoreColumns[i].clipRect.w);
				// Widened to the full display width after x0 is fixed; reversing these two lines
				// would give x0 = centre minus the display width.
				textHiScoreColumns[i].clipRect.w=(short)displayWidth;
			} else  {
				textHiScoreColumns[i].iLayoutFlags = 512;
				// The second column keeps the scaled 100-pixel width and starts exactly at the
				// centre.
				textHiScoreColumns[i].clipRect.x0 = (short) (displayWidth>>1);
			}

			textHiScoreColumns[i].clipRect.y0= (short)(BaseScreen.displayHeight>>1);
		}

		// Pause text
		textPauseInfo.iLayoutFlags = 3;
		textPauseInfo.clipRect.y0 = (short)(speechFont.getFontHeight()*2);		
		textPauseInfo.clipRect.h = (short)(fire_y0-textPauseInfo.clipRect.y0);
		textPauseInfo.clipRect.x0 = (short)(displayWidth/16);
		textPauseInfo.clipRect.w = (short)(displayWidth*7/8);

		// Quit menu text
		textQuitConfirm.iLayoutFlags = 3;
		textQuitConfirm.clipRect.y0 = (short)(speechFont.getFontHeight()*2);		
		// Height is taken from textPauseInfo's y0, which was set by the same formula as this
		// area's own y0, so the result matches.
		textQuitConfirm.clipRect.h = (short)(fire_y0-textPauseInfo.clipRect.y0);
		textQuitConfirm.clipRect.x0 = (short)(displayWidth/16);
		textQuitConfirm.clipRect.w = (short)(displayWidth*7/8);

		//-----------------------------------
		// Fixed camera positions
		//-----------------------------------
		initFixedCameras();
		setupFixedCamera( 0 );

		//-----------------------------------
		// Pause Menu
		//-----------------------------------
		createPauseMenu();

		//-----------------------------------
		// Game Effects
		//-----------------------------------
		gameEffects = new GameEffects();
		//-----------------------------------
		// References / structures
		//-----------------------------------
		initGameData();

		// Set flag to say we've loaded the game data
		loaded = true;
		bFirstTime = true;
	}

}
