/*
 * Runs the main menu front end of a cricket game: it builds the fonts, menus and help screens,
 * handles key input and menu selections, and draws the menu bars, cursor and soft-key labels.
 * buildScreens must run before anything else that uses the shared static items. Flow is split by
 * GameApp.state. In state 0 the title waits for any key. That key opens the sound prompt and moves
 * to state 1, where the menus run. Selections go through onItemSelected, and dialog answers come
 * back as numbered events in onStateEvent. Screen switches call prepareScreen, which refills text
 * and sets softKeyFlags, and paint reads those flags to pick its labels.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import game.BitmapFont;
import game.ClipState;
import game.FontHolder;
import game.GameCanvas2;
import game.Item;
import game.LabelItem;
import game.Menu;
import game.Palette;
import game.Rect;
import game.Row;
import game.Scoreboard;
import game.ScrollScreen;
import game.SoundManager;
import game.Sprite;
import game.TextFont;
import game.TextScreen;
import game.Transition;
import game.Viewport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final
public class MainMenuScreen
extends FontHolder
{
	//--------------------------------------------------------------
	public static int 			gameMode			= 	0;
	/**
	 * Set by the constructor. The static startGame reaches the live screen through it, so a
	 * MainMenuScreen must be built before startGame is called.
	 */
	public static MainMenuScreen		instance			= 	null;
	/**
	 * Flipped by the options sound row and by the startup sound prompt (events 10 and 11). paint
	 * and showMainMenu read it, and it picks the check sprite's frame: 0 when on, 1 when off.
	 */
	public static boolean			soundOn 			= 	false;
	/**
	 * Only restored and saved through loadSettings and saveSettings here. It picks the vibrate
	 * check's frame in buildScreens.
	 */
	public static boolean			vibrateOn			= 	false;

	//--------------------------------------------------------------
	
	public static Menu mainMenu         		=   	new Menu();
	/**
	 * Holds the title, the sound toggle row and the volume row. handleKey watches it for left and
	 * right volume steps.
	 */
	private static Menu optionsMenu             =       new Menu();
	private static Menu helpMenu             	=       new Menu();
	/**
	 * Lists the six game modes under a title item. Choosing an entry sets gameMode and opens
	 * modeInfoScreen.
	 */
	public static Menu gameSelectMenu           =       new Menu();
	public static TeamSelectScreen teamSelectScreen;
	/**
	 * Refilled in prepareScreen from gameMode each time it is shown. Its confirm key leads on to
	 * the team select screen.
	 */
	private static TextScreen modeInfoScreen	= 	new TextScreen ();
	private static ScrollScreen controlsScreen	=   	 new ScrollScreen();
	private static ScrollScreen howToPlayScreen	=   	 new ScrollScreen();
	private static ScrollScreen aboutScreen		=   	 new ScrollScreen();
	/**
	 * Rebuilt by buildCredits whenever it is prepared, and scrolled by update with no key held
	 * until it runs out.
	 */
	private static TextScreen 	creditsScreen	=   	new TextScreen ();
	                                            
	private static ClipState cursorSprite;
	private static ClipState leftArrowSprite;
	private static ClipState rightArrowSprite;
	/**
	 * Filled from the menu animation in buildScreens and not read anywhere in this class.
	 */
	private static ClipState [] confettiSprites     =       new ClipState [4];

	/**
	 * Horizontal gap, scaled to the screen, that buildScreens and paint add to the first bar
	 * margin to place the caption bar when the menu is fully open.
	 */
	private int  spacing = GameCanvas2.scaled(86);	
	
	//MAIN MENU                               
	private static TextFont continueItem        = new TextFont(true);
	/**
	 * Its label reads "Start" or "Restart", switched in prepareScreen from
	 * CricketEffects.isDialogClosed().
	 */
	public static TextFont startItem            = new TextFont(true);
	
	private static TextFont gameSelectItem		= new TextFont(false);
	/**
	 * This and the other mode items below are created in buildScreens instead of here, so each
	 * build replaces them with fresh items.
	 */
	private static TextFont oneDayItem;
	private static TextFont challengesItem;
	private static TextFont twentyTwentyItem;
	private static TextFont triangularItem;
	private static TextFont tournamentItem;
	private static TextFont practiceItem;
	
	private static TextFont optionsItem         = new TextFont(optionsMenu);
	private static TextFont helpItem              = new TextFont(helpMenu);
	
	private static TextFont quitItem            = new TextFont(true);

	//OPTIONS
	private static TextFont optionsTitleItem	= new TextFont(false);
        private static LabelItem vibrateLabel;
	private static Sprite vibrateCheck;
        /**
         * Its content is a row of left arrow, label and right arrow. While it is selected, the
         * left and right keys change the volume in steps of 10 rather than moving the cursor.
         */
        private static TextFont volumeRow = new TextFont(true);
	/**
	 * Toggles sound when selected. The check sprite inside it shows the state.
	 */
	private static TextFont soundRow = new TextFont(true);
	private static LabelItem soundLabel;
	private static Sprite soundCheck;

	//TEAM SELECT		
	private static TextFont selectTeamItem		= new TextFont(false);
	private static TextFont twentyTwentyWarningItem		= new TextFont(false);
	
	//HELP
	private static TextFont helpTitleItem		= new TextFont(false);
	private static TextFont controlsItem		= new TextFont(controlsScreen);
	private static TextFont howToPlayItem       = new TextFont(howToPlayScreen);
	private static TextFont creditsItem         = new TextFont(creditsScreen);
	private static TextFont aboutItem         	= new TextFont(aboutScreen);
	
	//option arrows
	private static Sprite leftArrowItem;
	private static Sprite rightArrowItem;
	
	//main screen animations
	private static Scoreboard		mainAnim; 
	/**
	 * Released in pause and reloaded in resume together with overlayAnim, so their images are only
	 * held while the menu is shown.
	 */
	private static Scoreboard		menuBarAnim;
	private static Scoreboard		overlayAnim;
	private static ClipState			menuBarSprite;
	private static ClipState			titleTextSprite;
	private static ClipState			menuOverlayImage;
    /**
     * Built only when the overlay image loads. Every use checks it for null, so the menu still
     * works without it.
     */
    private static Sprite			menuOverlayItem;


	/**
	 * Holds the slide animation of the overlay from animateMenu. paint reads its progress to move
	 * the bars and title in step with the overlay.
	 */
	private Transition transition = null;
	
	/**
	 * Index 0 is the top bar height, 1 is the bottom bar height and 2 is the caption bar height.
	 * They come from the bar sprite's three frames, or from scaled defaults when the sprite is
	 * missing.
	 */
	private static int[] barMargins = new int[3];
	/**
	 * The y position one medium-font line above the bottom bar, worked out at the end of
	 * buildScreens.
	 */
	public static int lowerOffset;
	
	// startgame
	public static void startGame ()
        {
		// The steps run in order: pause frees the menu images and hides the current screen, then
		// the match screen is reset and started before the state changes.
		Application.setMessage("");
		instance.pause();
		GameApp.matchScreen.reset();
		CricketEffects.startMatch ( gameMode );
		GameApp.changeState(2);
	}
	
	//constructor
	public MainMenuScreen ()
        {
		// Only the most recently built screen is reachable through instance.
		instance = this;
	}	
	

	//build screens
	public final void buildScreens ()
        {
		// The small font has no fallback. The medium and title fonts below fall back to a copy
		// built from it when their clips are missing from the animation files.
		FontHolder.smallFont      	= new BitmapFont(new Scoreboard("/display-small.is.anim", true, true), "display-small");
		FontHolder.smallFont.tracking 			= 0;

		Scoreboard anim = new Scoreboard("/display-medium.is.anim", true, true);	
		if (anim.getClip("display-medium") != null)
                {
			FontHolder.mediumFont     	= new BitmapFont(anim, "display-medium"); 
			FontHolder.mediumFont.tracking			=	-1;
		}
                else
                {
			FontHolder.mediumFont     	= new BitmapFont(FontHolder.smallFont);
		}

		anim = new Scoreboard("/gunship.is.anim", true, true);		
		if(anim.getClip("gunship") != null)
                {
			FontHolder.titleFont     	= new BitmapFont(anim, "gunship");
			FontHolder.titleFont.tracking			= 0;
		}
                else
                {
			FontHolder.titleFont = new BitmapFont(FontHolder.smallFont);
		}
		
		menuBarAnim  	= new Scoreboard("/menubars.is.anim", true, false);
		// Each of the bar clip's three frames draws one bar (top, bottom and caption). Their
		// heights become the layout margins.
		menuBarSprite = menuBarAnim.getClip("bar");
		if (menuBarSprite != null)
                {
			barMargins [0] = menuBarSprite.frameHeight (0);
			barMargins [1] = menuBarSprite.frameHeight (1);
			barMargins [2] = menuBarSprite.frameHeight (2);		
		}
                else
                {
			// Fallback margins used when the bar art is missing, so the layout still has sensible
			// bar heights.
			barMargins [0] = GameCanvas2.scaled (29);
			barMargins [1] = GameCanvas2.scaled (29);
			barMargins [2] = GameCanvas2.scaled (55);
		}
		
		overlayAnim 	= new Scoreboard("/overlays.is.anim", true, false);
		titleTextSprite=      overlayAnim.getClip("title-text");

		// The overlay is optional. A null result just skips building menuOverlayItem.
		menuOverlayImage = ClipState.load ("/menu-overlay_00.png");
		if (menuOverlayImage != null)
		{
			menuOverlayItem = new Sprite (menuOverlayImage, 0);
		}
	
		mainAnim                 = new Scoreboard("/menu.is.anim", true, false);
		cursorSprite     = mainAnim.getClip("menu-ball");
		FontHolder.buttonIcon 		= mainAnim.getClip("button-icon");

		leftArrowSprite  = mainAnim.getClip("left-tri");
		rightArrowSprite = mainAnim.getClip("right-tri");
		// These two clips are fetched but the results are dropped.
		mainAnim.getClip("lock");
		mainAnim.getClip("tip");
		
		confettiSprites [0] = mainAnim.getClip("confetti-1");
		confettiSprites [1] = mainAnim.getClip("confetti-2");
		confettiSprites [2] = mainAnim.getClip("confetti-3");
		confettiSprites [3] = mainAnim.getClip("confetti-4");
		
		leftArrowItem 	= new Sprite(leftArrowSprite, 0);
		rightArrowItem 	= new Sprite(rightArrowSprite, 0);

		// Frees memory after the animation sets are loaded and before the background image is
		// decoded.
		Application.collectGarbage();
		loadBackground("/slglogo.png");
		
		// Left column (top bar) and the caption bar edges. With margins 29, 29 and 55 and spacing
		// 86, the caption bar spans y 115 to 170.
		int menuColumn1Left  = barMargins[0];
		int menuColumn2Left  = barMargins[0] + spacing;
		int menuColumn2Right = barMargins[0] + spacing + barMargins[2];
		int menuBarTop       = GameCanvas2.height - barMargins   [1];

		// Continue is only enabled when CricketEffects.isDialogClosed() is true. prepareScreen
		// refreshes this every time the main menu is shown.
		continueItem.disabled = CricketEffects.isDialogClosed () ? false : true;			
		FontHolder.bottomBarHeight = barMargins [1];

		Rect menuBounds =mainMenu.bounds;
		// The main menu takes the right half of the screen, from below the caption bar down to the
		// top of the bottom bar.
		menuBounds.x = (short)(GameCanvas2.width /2);
		menuBounds.width = (short)(GameCanvas2.width /2);
		menuBounds.y = (short)menuColumn2Right;
		menuBounds.height = (short)(menuBarTop - menuColumn2Right);
		mainMenu.centered = true;
		
		//create regions
		FontHolder.regionTop = (short)(barMargins[0] + barMargins[2]);
		FontHolder.regionHeight = (short)(GameCanvas2.height - FontHolder.regionTop - barMargins[1]);
		
		// Chained assignment gives every submenu and scroll screen the same top edge and height,
		// so they all fill the content region.
		howToPlayScreen.bounds.y =
		controlsScreen.bounds.y =
		aboutScreen     .bounds.y =
		gameSelectMenu        .bounds.y =
		optionsMenu     .bounds.y =
		helpMenu     .bounds.y =
		FontHolder.regionTop;
		
		
		howToPlayScreen.bounds.height =
		controlsScreen.bounds.height =
		aboutScreen     .bounds.height =
		gameSelectMenu        .bounds.height =
		optionsMenu     .bounds.height =
		helpMenu     .bounds.height =
		FontHolder.regionHeight;
		
		creditsScreen    .bounds.y =
		modeInfoScreen    .bounds.y =
		FontHolder.regionTop;
		
		creditsScreen    .bounds.height =
		modeInfoScreen    .bounds.height =
		FontHolder.regionHeight;
		
		try
                {
			// An exception is only printed, leaving teamSelectScreen null, and the rest of the
			// build goes on.
			teamSelectScreen        = new TeamSelectScreen();
		}
                catch(Exception e)
                {
			e.printStackTrace();
		}
		
		oneDayItem               =     new TextFont(true);
		challengesItem             =     new TextFont(true);
		twentyTwentyItem             =     new TextFont(true);
		triangularItem             =     new TextFont(true);
		tournamentItem             =     new TextFont(true);
		practiceItem             =     new TextFont(true);

		//MAIN MENU            
		continueItem.content    = new LabelItem (FontHolder.mediumFont, "Continue");
		startItem.content             = new LabelItem (FontHolder.mediumFont, "Start");
		optionsItem.content   = new LabelItem (FontHolder.mediumFont, "Options");
		helpItem.content             = new LabelItem (FontHolder.mediumFont, "Help");
		aboutItem.content		= new LabelItem (FontHolder.mediumFont, "About");
		quitItem.content             = new LabelItem (FontHolder.mediumFont, "Quit");
		gameSelectItem.content = new LabelItem (FontHolder.titleFont, "Game Select");
		oneDayItem.content            = new LabelItem (FontHolder.mediumFont, "One Day Int.");
		challengesItem.content            = new LabelItem (FontHolder.mediumFont, "Challenges");
		twentyTwentyItem.content            = new LabelItem (FontHolder.mediumFont, "20-20");
		triangularItem.content            = new LabelItem (FontHolder.mediumFont, "Triangular Series");
		tournamentItem.content            = new LabelItem (FontHolder.mediumFont, "Tournament");
		practiceItem.content            = new LabelItem (FontHolder.mediumFont, "Practice Nets");
				
                optionsTitleItem.content          = new LabelItem (FontHolder.titleFont, "Options");
		        
                LabelItem volumeLabel = new LabelItem (FontHolder.mediumFont, " Volume ");
		Row volumeLabelRow = new Row (1, false);
		// Items are placed by their centre x. With a 10-wide arrow and a 60-wide label, the
		// centres are 5, 40 and 75, and the row is 80 wide.
		volumeLabelRow.add(leftArrowItem, leftArrowItem.bounds.width / 2);
		volumeLabelRow.add(volumeLabel, leftArrowItem.bounds.width + volumeLabel.bounds.width / 2);
		volumeLabelRow.add(rightArrowItem, leftArrowItem.bounds.width + volumeLabel.bounds.width + rightArrowItem.bounds.width / 2);
		volumeLabelRow.bounds.width = (short) (leftArrowItem.bounds.width + volumeLabel.bounds.width + rightArrowItem.bounds.width);
		volumeLabelRow.bounds.height = volumeLabel.bounds.height;
		volumeLabelRow.layout();
		volumeRow.content = volumeLabelRow;
		
	        soundLabel = new LabelItem (FontHolder.mediumFont, "Sound ");
                // Frame 0 of the button icon shows sound on and frame 1 shows it off. The same
                // mapping is used in every place soundCheck is updated.
                soundCheck = new Sprite (FontHolder.buttonIcon, soundOn ? 0 : 1);
               
		Row soundLabelRow = new Row (1, false);
		soundLabelRow.add(soundLabel, soundLabel.bounds.width / 2);
		soundLabelRow.add(soundCheck, soundLabel.bounds.width + soundCheck.bounds.width / 2);
		soundLabelRow.bounds.width = (short) (soundLabel.bounds.width + soundCheck.bounds.width);
		// Row height is the taller of the label and the check icon.
		soundLabelRow.bounds.height = (short) (soundLabel.bounds.height > soundCheck.bounds.height ? soundLabel.bounds.height : soundCheck.bounds.height);
		soundLabelRow.layout();
		soundRow.content = soundLabelRow;
                
		vibrateLabel = new LabelItem (FontHolder.mediumFont, "Vibrate ");
		vibrateCheck = new Sprite (FontHolder.buttonIcon, 0);
		vibrateCheck.frame = vibrateOn ? 0 : 1;
                
		// This row is laid out but not added to any menu.
		Row vibrateLabelRow = new Row (1, true);
		vibrateLabelRow.add(vibrateLabel, vibrateLabel.bounds.width / 2);
		vibrateLabelRow.add(vibrateCheck, vibrateLabel.bounds.width + vibrateCheck.bounds.width / 2);
		vibrateLabelRow.bounds.width = (short) (vibrateLabel.bounds.width + vibrateCheck.bounds.width);
		vibrateLabelRow.bounds.height = (short) (vibrateLabel.bounds.height > vibrateCheck.bounds.height ? vibrateLabel.bounds.height : vibrateCheck.bounds.height);
		vibrateLabelRow.layout();

		//HELP
		helpTitleItem.content          = new LabelItem (FontHolder.titleFont, "Help");
		controlsItem.content       = new LabelItem (FontHolder.mediumFont, "Controls");
		howToPlayItem.content        = new LabelItem (FontHolder.mediumFont, "How To Play");
		
		controlsScreen.text.align = 1;
		howToPlayScreen.text.align = 1;

		creditsItem.content        = new LabelItem (FontHolder.mediumFont, "Credits");

                creditsScreen.align = 1;
		aboutScreen.text.align = 1;
		
		// Menu order here sets the item indexes that animateMenu uses for its staggered delays.
		mainMenu.addItem(continueItem);
		mainMenu.addItem(startItem);
		mainMenu.addItem(optionsItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem(aboutItem);
		mainMenu.addItem(quitItem);
		
		// The title item is the first entry. Selecting it still opens modeInfoScreen, but gameMode
		// keeps its previous value.
		gameSelectMenu.addItem(gameSelectItem);
		gameSelectMenu.addItem(oneDayItem);
		gameSelectMenu.addItem(challengesItem);
		gameSelectMenu.addItem(twentyTwentyItem);
		gameSelectMenu.addItem(triangularItem);
		gameSelectMenu.addItem(tournamentItem);
		gameSelectMenu.addItem(practiceItem);


		optionsMenu.addItem(optionsTitleItem);
		optionsMenu.addItem(soundRow);
		optionsMenu.addItem(volumeRow);
                	
		helpMenu.addItem(helpTitleItem);
		helpMenu.addItem(controlsItem);
		helpMenu.addItem(howToPlayItem);
		helpMenu.addItem(creditsItem);
		// Needs bottomBarHeight, set above, and the medium font to be ready.
		lowerOffset = GameCanvas2.height - FontHolder.bottomBarHeight - FontHolder.mediumFont.lineHeight ();
	}
	
	private static void buildCredits ()
        {

		// Cleared first so that preparing the screen again does not append a second copy.
		creditsScreen.clear();
		String emptyLines ="";
		int stripCounter = FontHolder.regionHeight;
		// pad with blank lines so the credits scroll in from below
		while (stripCounter > 0)
                {
			// Adds one newline per medium line until the region height is used up, which is the
			// ceiling of regionHeight over lineHeight. A height of 100 with 12-pixel lines gives 9
			// newlines.
			stripCounter -= FontHolder.mediumFont.lineHeight();
			emptyLines += "\n";
		}	
		
		creditsScreen.append(FontHolder.mediumFont, emptyLines + "Michael Vaughan's\n");
		creditsScreen.append(FontHolder.mediumFont, "Pro Cricket\n\n");
		creditsScreen.append(FontHolder.smallFont, "Developed By\n\n");
		creditsScreen.append(FontHolder.mediumFont, "Brightfield Studios");
		creditsScreen.append(FontHolder.smallFont, "\n\n\n***\n\n\n\n");
		creditsScreen.append(FontHolder.titleFont, "Credits\n\n\n\n");
		creditsScreen.append(FontHolder.mediumFont, "CODING\n\n");
		creditsScreen.append(FontHolder.titleFont, "DANIEL FORD\n");
		creditsScreen.append(FontHolder.titleFont, "OWEN BLAKE\n");
		creditsScreen.append(FontHolder.titleFont, "SAMIR KHALID\n\n\n\n");
		creditsScreen.append(FontHolder.mediumFont, "ART\n\n");
		creditsScreen.append(FontHolder.titleFont, "LUCAS GRANT\n");
		creditsScreen.append(FontHolder.titleFont, "HENRY WALSH\n");
		creditsScreen.append(FontHolder.titleFont, "IMRAN SHAH\n\n\n\n");
		creditsScreen.append(FontHolder.mediumFont, "SOUND\n\n");
		creditsScreen.append(FontHolder.titleFont, "TOM REEVES\n\n\n\n");
		creditsScreen.append(FontHolder.mediumFont, "PRODUCER\n\n");
		creditsScreen.append(FontHolder.titleFont, "IMRAN SHAH\n\n\n\n");
		creditsScreen.append(FontHolder.mediumFont, "QUALITY ASSURANCE\n\n");

                creditsScreen.append(FontHolder.titleFont, "MARCO BELLI\n");
                

		// The same padding at the end lets the last line scroll fully off before update closes the
		// screen.
		creditsScreen.append(FontHolder.mediumFont, emptyLines);
	}
	
	/**
	 * Sets up the title shown in state 0. softKeyFlags 4 makes handleKey close the screen on any
	 * key press.
	 */
	public final void showTitle()
	{
		Application.collectGarbage();
		Application.setMessage("");
		// The old background is dropped and garbage collected before the title image loads, so
		// both images are never held at once.
		background = null;
		Application.resetInput();
		
		loadBackground("/title.png");
		showScreen(-1);
		softKeyFlags = 4;
		shown = true;
	}
	
	/**
	 * Does nothing unless the menu is shown. Setting busy makes paint and handleKey return early
	 * while images are released.
	 */
	public final void pause()
        {
		if (shown)
                {		
			shown = false;
        	Application.busy = true;
                	// A repaint is forced while busy is set so the screen stops drawing menu art
                	// before it is released.
                	Application.serviceRepaints();
        	if (FontHolder.currentScreen != null)
                        {	
                		FontHolder.currentScreen.onHide();
        	}
        	menuBarAnim.release();
        	overlayAnim.release();

			background = null;
	       	Application.serviceRepaints();
		}	
		
	}
	
	/**
	 * The counterpart of pause, and also guarded by shown. It reloads the bar and overlay
	 * animations and the background before marking the menu shown again.
	 */
	public final void resume ()
        {
		if (!shown)
                {
        	Application.busy = true;
        	Application.serviceRepaints();

        	menuBarAnim.reload();
        	overlayAnim.reload();
			
			loadBackground("/menu_bg.png");
			// Falls back to a second image if the menu background fails to load.
			if (background == null)
                        {
				loadBackground("/cam_1.png"); 	//Add a fallback image
			}
			
        	Application.serviceRepaints();

			shown = true;
			
		}
	}
	// shows gamemenu
	public final void showMainMenu ()
        {
		// Resets the screen stack to the main menu before it is shown.
		FontHolder.modal = false;
                super.setRootScreen(mainMenu);
 	  	showScreen(4673145);
		// The menu sound request on slot 0 is only made when sound is on and the slot's entry is
		// non-zero.
		if (soundOn && SoundManager.playingSlot [0] != 0)
                {
			SoundManager.requestPlay ( 0, 0, true, 0);
		}			
	}
	
	/**
	 * Only the false case does anything: it copies gameMode into the team select screen and
	 * switches to it straight away. onStateEvent's case 6 passes true, which has no effect.
	 */
	private void openTeamSelect (boolean on)
        {	
		if (!on)
                {
			teamSelectScreen.mode = gameMode;
			FontHolder.nextScreen = teamSelectScreen;
			applyNextScreen();
		}	
	}
		
	/**
	 * Called before a screen is shown, to refresh its contents and set softKeyFlags. The checks
	 * run in sequence, so a later match overrides the flags set by an earlier one.
	 */
	public final void prepareScreen (Viewport screen)
        {
		if (screen == mainMenu)
                {
			
				// Continue and Start/Restart follow the current game state each time the main menu
				// appears. layout runs afterwards because the label width may have changed.
				continueItem.disabled = CricketEffects.isDialogClosed () ? false : true;
				
				LabelItem startText = (LabelItem) startItem.content;
				startText.setText((CricketEffects.isDialogClosed () ? "Restart" : "Start"));

				mainMenu.layout();
		}	

		if (screen instanceof Menu)
                {
			Menu m = (Menu) screen;
			// Clears any selection so the cursor is not drawn until the menu picks an item again.
			m.selected = -1;
			m.refresh();
			// Flag 2 shows SELECT and flag 1 shows BACK, so the main menu gets SELECT only and
			// submenus get both.
			softKeyFlags = m == mainMenu ? 2 : 3;
		}	
		
		if (screen instanceof ScrollScreen || screen instanceof TextScreen)
                {
			softKeyFlags = 1;
		}	
		
		if (screen == controlsScreen)
                {
			// Help text is rebuilt on every visit, so it uses the fonts as they are at that time.
			controlsScreen.text.clear(); 
			controlsScreen.text.append(FontHolder.titleFont, "CONTROLS" );
			controlsScreen.text.append(FontHolder.smallFont, "\n\nBatting before ball is released\nMove batsman left: LEFT\nMove batsman right: RIGHT\nMove batsman up: UP\nMove batsman down: DOWN\n\nBatting after ball is bowled\nForward defence: UP\nCrouch: FIRE UP\nPull shot: RIGHT\nHook Shot: FIRE RIGHT\nStraight Drive: DOWN\nLoft: FIRE DOWN\nCover drive: LEFT\nSquare cut: FIRE LEFT\nStart a single: FIRE or 5 KEY\nCancel a single: FIRE or 5 KEY\n\n" );
			controlsScreen.text.append(FontHolder.smallFont, "Bowling before running\nSelect left or right side for run-up\nLEFT/RIGHT\n\nSet side FIRE or 5 KEY\n\nScroll through the balls available\nLEFT/RIGHT\n\nMove bounce cursor\nUP/DOWN/LEFT/RIGHT\n\nSet bounce position / start run\nFIRE or 5 KEY\n\n" );
			controlsScreen.text.append(FontHolder.smallFont, "Fielding\nCatch the ball\nFIRE or 5 KEY\n\n" );
			softKeyFlags = 1;
		}
		
		if (screen == aboutScreen)
                {
			aboutScreen.text.clear(); 
			aboutScreen.text.append(FontHolder.titleFont, "\nAbout\n\n" );

			// The version comes from the MIDlet-Version application property.
			String version = ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version");
			aboutScreen.text.append (FontHolder.smallFont, "\nMichael Vaughan's Pro Cricket '08\nV. " + version + "\n\n\n");
			aboutScreen.text.append (FontHolder.smallFont, "Michael Vaughan's Pro Cricket '08 Published by Northgate Media Inc. Copyright (c) Northgate Media 2008. Developed by Brightfield Studios Inc. Michael Vaughan's name and images are under license from MVP Ltd. England players' names used under license from PCA. Michael Vaughan images supplied by Actionplus Sports Images.\n\n");

			// the address is written with a space so it can wrap; drop the space if it fits on one line
		        String originalStr = "www.brightfield studios.example\n\n";
	    	    // Builds a copy of the address text without its first space. If that joined form
	    	    // fits the screen width it is used, otherwise the spaced form is kept so the line
	    	    // can wrap.
	    	    int firstIdx = originalStr.indexOf(' ');
        	    String newStr = new String(originalStr.getBytes(), 0, firstIdx) + new String(originalStr.getBytes(), firstIdx + 1, originalStr.length() - firstIdx - 1);
                // The width test covers only the first address. The second is joined the same way
                // whenever the first one fits.
                short width = FontHolder.smallFont.stringWidth(newStr);
                if(width > GameCanvas2.width){
                  aboutScreen.text.append(FontHolder.smallFont, "www.brightfield studios.example\n\n\n\n");
                  aboutScreen.text.append(FontHolder.smallFont, "www.northgate media.example\n\n\n");
               }
               else{
                   aboutScreen.text.append (FontHolder.smallFont, newStr + "\n\n");

	        originalStr = "www.northgate media.example\n\n";
                  firstIdx = originalStr.indexOf(' ');
                  newStr = new String(originalStr.getBytes(), 0, firstIdx) + new String(originalStr.getBytes(), firstIdx + 1, originalStr.length() - firstIdx - 1);

                  aboutScreen.text.append (FontHolder.smallFont, newStr + "\n");

               }
                
			softKeyFlags = 1;
		}

		if (screen == howToPlayScreen)
                {
			howToPlayScreen.text.clear();
			howToPlayScreen.text.append(FontHolder.titleFont, "\nHow To Play\n");
			howToPlayScreen.text.append(FontHolder.smallFont, "\n\nGame Modes\n\nO.D.I.\nThe One day international mode is a single match between any of  the 10 teams available. You can set the overs for the innings and the result of the match will have no relevance on other modes.\n\nCHALLENGES\nThis mode takes you into an England match at a critical stage where winning or losing is on your shoulders.\nChallenges can be unlocked as you successfully progress through them.\n\n20-20\nThe new and exciting version of cricket becoming increasingly popular across the world. Each side gets\n20 Overs to bat and bowl and the emphasis is heavily on hitting as many 4s and 6s as possible and\ntaking risky singles.\n\nTriangular Series\nWhy not choose 3 exciting teams and play a mini triangle series? Each team plays the other two and the results are tallied in a table. Whoever wins the most matches and has highest run rate wins the series.\n\nTournament\nTaking you into the heart of an international tournament, you must progress through the quarter finals and beat world class opposition. Can your team make it to the final and take the trophy?\n\n");
			softKeyFlags = 1;
		}

		if (screen == creditsScreen)
                {
			softKeyFlags = 1;
			buildCredits();
		}	
		
		if (screen == FontHolder.dialog)
                {
        		// A dialog shows SELECT, plus BACK only when it has a cancel event
        		// (dialogCancelEvent is not -1).
        		softKeyFlags = 2 | (FontHolder.dialogCancelEvent == -1? 0 : 1);
			
		}	
		
		if (screen == teamSelectScreen)
                {
 
			 softKeyFlags = 3;
			
		}
		
		if (screen == modeInfoScreen)
                {
				// Text is cleared and refilled for the current gameMode. A value outside 0 to 5
				// leaves the screen empty.
				modeInfoScreen.align       = 3;

				modeInfoScreen.clear();

                switch ( gameMode )
                { case 0:		  modeInfoScreen.append(FontHolder.titleFont, "One Day International\n");	modeInfoScreen.append(FontHolder.smallFont, "\n\nPlay a single match against any team.\n\nChoose your own team and the number of overs."); break;
			 	case 1:      modeInfoScreen.append(FontHolder.titleFont, "Challenges\n"); modeInfoScreen.append(FontHolder.smallFont, "\n\nPlay as England in this series of exciting scenarios. Will you hold your nerve, or crack under pressure?"); break;
				case 2:  modeInfoScreen.append(FontHolder.mediumFont, "20-20\n"); modeInfoScreen.append(FontHolder.smallFont, "\n\nPlay a single match of twenty overs.");break;
				case 3:     modeInfoScreen.append(FontHolder.titleFont, "Triangular Series\n"); modeInfoScreen.append(FontHolder.smallFont, "\n\nPlay against two other teams.\n\nChoose all teams and the number of overs.");break;
				case 4:     modeInfoScreen.append(FontHolder.titleFont, "Tournament\n"); modeInfoScreen.append(FontHolder.smallFont, "\n\nPlay against every other country.\n\nChoose your own team and the number of overs.");break;
				case 5:     modeInfoScreen.append(FontHolder.titleFont, "Practice Nets\n"); modeInfoScreen.append(FontHolder.smallFont, "\n\nPractice in the nets and learn how to master the game. \n\nMichael Vaughan is on hand to help you out with advice.");break;
				default: break;
					}
    		    
    		    modeInfoScreen.layout();		 
		
			 softKeyFlags = 3;
		}
	}
	
	public final void handleKey (int key)
        {
		try{
			// Ignores keys while the application is inactive, the menu is hidden or a pause or
			// resume is in progress.
			if (!(Application.active && shown) || Application.busy)
			{
				return;
			}	
			
			// The base class handles navigation first. The code below only adds this screen's
			// extra behaviour on top.
			super.handleKey(key);
			
			
			switch (GameApp.state)
                        {
				case 0:
					GameCanvas2.clearInput();
					// The first key in state 0 moves on to state 1 and asks about sound. Answers
					// arrive as events 10 (yes) and 11 (no) in onStateEvent.
					GameApp.state = 1;
					showDialog("ENABLE MUSIC AND SOUNDS?", 10,  11,  true);
					FontHolder.dialog.layout();
					// The menu background loads behind the sound prompt, with the same fallback
					// image that resume uses.
					loadBackground("/menu_bg.png");
					
					if (background == null)
					{
						loadBackground("/cam_1.png"); 	//Add a fallback image
					}	
					break;	
					
				case 1:
					// Flag 4 is set only by showTitle, so any key press closes the title screen.
					if ((softKeyFlags & 4)  != 0 && (GameCanvas2.keysPressed  != 0))
					{
						closeScreen();          	
					}	
					
					// Either key bit in 0x210 confirms the mode info screen and opens team select
					// for the chosen gameMode.
					if (FontHolder.currentScreen == modeInfoScreen && (GameCanvas2.keysPressed & 0x210) != 0 )
					{
						acceptScreen();
						openTeamSelect (false);
					}
					
					if (FontHolder.currentScreen == optionsMenu)
                {
						if (optionsMenu  .selectedItem() == volumeRow)
						{
							// Key bit 2 lowers and key bit 4 raises the volume. Both channels 0
							// and 1 are set to the same clamped value, so 95 plus 10 stores 100.
							if ((GameCanvas2.keysPressed & 2) != 0)
						{
								int step = 10;
								int volume = (SoundManager.volumes[0]) - step;
								volume = volume < 0 ? 0 : volume > 100 ? 100 : volume;	
								SoundManager.setVolume ( 0, volume );
								SoundManager.setVolume ( 1, volume );
							}	
							
			if ((GameCanvas2.keysPressed & 4) != 0)
						{
								int step = 10;
								int volume = (SoundManager.volumes[0]) + step;
								volume = volume < 0 ? 0 : volume > 100 ? 100 : volume;	
								SoundManager.setVolume ( 0, volume );
								SoundManager.setVolume ( 1, volume );
							}		
						}
						if (optionsMenu  .selectedItem() == soundRow )
						{
							// Either volume key (mask 6) also toggles sound when the sound row is
							// selected, going through the same path as selecting the item.
							if ((GameCanvas2.keysPressed & 6) != 0)
						{
								onItemSelected (optionsMenu, soundRow);
							}
							
						}
					}
					break;
			}
		
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
		}
	}
	
	public final void onItemSelected (Viewport screen, TextFont item)
        {
		
		// While GameApp.state is 1, selections are only acted on when transitionState is 1. In any
		// other state the check is skipped.
		if (FontHolder.transitionState != 1)
        {
			if (GameApp.state == 1)
			{
				return;
			}
        }
			
		if (screen == mainMenu)
                {
			
			if (item  == continueItem)
                        {
				// Continue resumes the existing match: it requests sound slot 0, changes to state
				// 2 and opens the match screen.
				boolean canContinue = CricketEffects.isDialogClosed ();
				if (canContinue)
                {
					SoundManager.requestPlay ( 0, 5, true, 0);
					GameApp.changeState(2);
					GameApp.matchScreen.setScreen(CricketEffects.SCREEN_MATCH);
					}	
					
			}	
			
			if (item  == startItem)
                        {
					// With a game already in progress, Start asks for confirmation with events 4
					// and 5. Otherwise it goes straight to game select.
					if (CricketEffects.isDialogClosed ())
                                        {
					showDialog ("Starting a new game will end previous game, are you sure?", 4, 5, true);					
				}	
				else
                                {
		pushScreen( gameSelectMenu );
	}
			}	
			
			if (item  == quitItem )
                        {
				showDialog("Are you sure you want to quit?", 2, 3, true);
			}	
		}
		
		if (screen == gameSelectMenu)
                {
				// Item order maps to gameMode 0 to 5: one day, challenges, 20-20, triangular,
				// tournament and practice. modeInfoScreen and the team select screen read it.
				if (item  == oneDayItem )
                {
			gameMode = 0;
				}
				else if (item  == challengesItem )
			{
				gameMode = 1;
			}
				else if (item  == twentyTwentyItem )
			{
				gameMode = 2;
				}
				else if (item  == triangularItem )
			{
				gameMode = 3;
				}
				else if (item  == tournamentItem )
			{
				gameMode = 4;
				}
				else if (item  == practiceItem)
			{
				gameMode = 5;
				}

			pushScreen( modeInfoScreen );
			
		}
		
		if (screen == optionsMenu)
                {		
      			if (item  == soundRow)
                        {
				// Toggles sound, updates the check frame and informs SoundManager before
				// requesting slot 0, so the request follows the new setting.
				soundOn = !soundOn;
				
                                soundCheck.frame = (soundOn ? 0 : 1);
				SoundManager.setEnabled (soundOn);
				SoundManager.requestPlay ( 0, 0, true, 0);
			}
		}
	}
	
	/**
	 * Scrolls a ScrollScreen only when its text is taller than its bounds. Key bit 1 scrolls one
	 * way and bit 8 the other, and the scroll bar is then synced to the text offset.
	 */
	public
	static
	void scrollScreen (ScrollScreen screen)
	{
		if (screen.text.contentBounds.height > screen.bounds.height)
		{
			// 16.16 fixed point: scroll step from the speed scale and the frame time
			int speed = ((0x800000 ^ GameCanvas2.speedScale) & 0x8000000) != 0 ? -(int) (-8388608L * GameCanvas2.speedScale >> 16) : (int) (8388608L * GameCanvas2.speedScale >> 16);
			// speed is 128 times speedScale, in 16.16 fixed point. The step d is frameTime times
			// speed, shifted down 16 bits, so a longer frame scrolls further.
			int d = ((Application.frameTime ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * speed >> 16)
					: (int) ((long) Application.frameTime * speed >> 16);
			if ((GameCanvas2.keysPressed & 1) != 0)
                        {
				screen.text.scrollBy (d);
			}
                        else if ((GameCanvas2.keysPressed & 8) != 0)
                        {
				screen.text.scrollBy (-d);
			}			
			
			screen.scrollBar.setOffset (- screen.text.offset);
		}
	}
	
	public final void update ()
        {				
		// The base update runs first. Manual scrolling and the credits auto-scroll are then
		// applied to whichever screen is current.
		super.update();
		Viewport m = FontHolder.currentScreen;
		
		if (m instanceof ScrollScreen)
                {
			ScrollScreen screen = (ScrollScreen) m;
			scrollScreen (screen);
		}	
		
		if (FontHolder.currentScreen == creditsScreen)
                {
			TextScreen credits = (TextScreen) FontHolder.currentScreen;
			
			// credits scroll on their own and close when they run out
			int speed = ((0x200000 ^ GameCanvas2.speedScale) & 0x8000000) != 0 ? -(int) (-2097152L * GameCanvas2.speedScale >> 16) : (int) (2097152L * GameCanvas2.speedScale >> 16);
			// The credits move at 32 times speedScale, a quarter of the manual scroll rate. The
			// screen closes once scrollBy reports that it can move no further.
			int d = ((Application.frameTime ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameTime * speed >> 16)
					: (int) ((long) Application.frameTime * speed >> 16);
			if (!credits.scrollBy (-d))
			{
				closeScreen();
			}
		}	
	}

	/**
	 * Receives the event numbers passed to showDialog and scheduleEvent, after the base class has
	 * handled them first. Events 3 and 5 are the "no" answers and do nothing here.
	 */
	public final void onStateEvent ( int event)
        {		
		super.onStateEvent (event);
		switch (event)
                {
			case 2:
				Application.exitApp();
				break;	
			case 3:
				break;		
			case 4: 
				// starts new game
				CricketEffects.showDialog("EVENT RESTARTED!");
				// After confirming a restart, the menu jumps to game select and replays the
				// opening animation.
				FontHolder.nextScreen = gameSelectMenu;
				applyNextScreen();			
				animateMenu(0);					
				break;
			case 5:
				break;		
			case 6:
				// Passing true makes openTeamSelect do nothing, so this case only starts the match
				// for the current gameMode.
				openTeamSelect (true);
				CricketEffects.startMatch (gameMode);
				GameApp.changeState(2);
                                break;
			case 7:
                                GameApp.resetProgress();
				FontHolder.nextScreen = gameSelectMenu;
				applyNextScreen();
				break;
			case 10:
				// Events 10 and 11 answer the startup sound prompt. Both set the sound state and
				// check frame, then show the main menu.
				soundOn = true;
				soundCheck.frame = (soundOn ? 0 : 1);
				SoundManager.setEnabled (soundOn);
				SoundManager.requestPlay (0, 0, true, 0);
					showMainMenu ();
				break;	
			case 11:
				soundOn = false;
				soundCheck.frame = (soundOn ? 0 : 1);
				SoundManager.setEnabled (soundOn);
					showMainMenu ();
				break;		
			default:
				break;
		}	
	}
	
	 /**
	  * Plays menu item animations for a phase: 0 brings items in, 2 sends them out around the
	  * selection and 3 sends them out in reverse order. Each phase schedules event 1 for when its
	  * last item finishes, or at once when the current screen is not a Menu.
	  */
	 public
           final
           void animateMenu (
                     int phase )
            {
                     super.animateMenu(phase);

                     switch (phase)
                      {
  			  case 0:
				if (FontHolder.currentScreen instanceof Menu)
				{
					Menu m = (Menu) FontHolder.currentScreen;
				m.layout();
				int i;
				for (i = 0; i < m.items.size (); ++i)
				{
					TextFont item = (TextFont) m.items.elementAt(i);
					if (m == mainMenu)
					{
						// Each item starts 75 ms after the one before it and lasts 250 ms. With 6
						// items the last starts at 375, so event 1 is scheduled for 625.
						FontHolder.animateItem (item, 17, i * 75, 250);	
					}
					else
					{
						FontHolder.animateItem (item, 16, i * 75, 250);	
					}	
					}
				FontHolder.scheduleEvent (1, (i - 1) * 75 + 250);
					if (m == mainMenu && menuOverlayItem != null)
					{
							menuOverlayItem.bounds.x = 0;
							// The overlay is centred vertically and slides in over 500 ms. paint
							// follows that slide through transition.
							menuOverlayItem.bounds.y = (short) (GameCanvas2.height - menuOverlayImage.frameHeight (0) >> 1);
							transition = FontHolder.animateItem (menuOverlayItem, 16, 0, 500);
					}
				}
				else
				{				
			                                FontHolder.scheduleEvent (1, 0);
				}
				break;

			  case 1:
				  break;

			  case 2:
				    if (FontHolder.currentScreen instanceof Menu)
						    {										
					    Menu m = (Menu) FontHolder.currentScreen;
						    m.layout();
						    		// s is the larger of the selected index and the count of items
						    		// from it to the end. Each item's delay is s minus its
						    		// distance from the selection, so the items furthest away
						    		// leave first.
						    		int s = (m.selected > (m.items.size () - m.selected) ? m.selected : m.items.size () - m.selected);
												    for (int i = 0; i < m.items.size (); ++i)
			    {
					TextFont item = (TextFont) m.items.elementAt(i);
					if (m.selected != i)
						FontHolder.animateItem (item, 33, (s - (m.selected - i < 0 ? -(m.selected - i) : (m.selected - i))) * 75, 250);								    
			}

												// For 6 items with index 2 selected, s is 4: item 5
												// leaves at 75, item 0 at 150 and item 1 at 225, and
												// event 1 fires at 550.
												FontHolder.scheduleEvent (1, s * 75 + 250);
					
						if (m == mainMenu && menuOverlayItem != null)
                        		        	     		{
						transition = FontHolder.animateItem (menuOverlayItem, 32, 0, 500);
				}
				}
				    else
						    {														    FontHolder.scheduleEvent (1, 0);
						    }

							    break;

						    case 3:
							    if (FontHolder.currentScreen instanceof Menu)
									    {					
								    Menu m = (Menu) FontHolder.currentScreen;
										    m.layout();
										    int i;
										    for (i = 0; i < m.items.size (); ++i)
			    {
					TextFont item = (TextFont) m.items.elementAt(i);
									// Reverse stagger: the last item leaves at once and the first
									// leaves (n-1)*75 ms later.
									FontHolder.animateItem (item, 32, (m.items.size () - i - 1) * 75, 250);								    
			}

													FontHolder.scheduleEvent (1, (i - 1) * 75 + 250);
				
										    }
								    else
										    {
										    
						    	    FontHolder.scheduleEvent (1, 0);
										    }
							    break;

							    default:
					   break;
            }
}		
	
		/**
		 * Shows the sound prompt only while no background is loaded, and moves to state 1 so the
		 * menu logic handles the answer.
		 */
		public final void promptSound ()
		{	
			if (background == null)
			{
				GameApp.state = 1;
				showDialog("ENABLE MUSIC AND SOUNDS?", 10,  11,  true);
				FontHolder.dialog.layout();
			}	
		}
		
		
		// eased (squared) 16.16 fixed-point interpolation from 'from' to 'to'
		private static int lerp (int t, int from, int  to)
		{
			// t is a 16.16 fraction clamped to 0 to 65536 and then squared, so motion starts
			// slowly. At t=32768, eased is 16384, and lerping from 0 to 100 gives 25.
			int clamped = t < 0 ? 0 : t > 65536 ? 65536 : t; 	
			int eased = (int) ((long) clamped * clamped >> 16);
			
			int range = to - from;
			return ((((range ^ eased) & 0x8000000) != 0 ? -(int) ((long) -range * eased >> 16) : (int) ((long) range * eased >> 16)))
					+ from;
		}
		
		/**
		 * Draws nothing while hidden or busy. State 1 draws the background, bars, title text,
		 * cursor, volume bar and soft keys in that order. State 0 draws the base screen plus a
		 * blinking prompt.
		 */
		public final void paint (Graphics g)
                {
			
			if (!shown || Application.busy){
				return;
			}
			
			MainMenuScreen instance = this;
			//draw the bg				
			if (GameApp.state == 1)
                        {
				// These positions describe the fully open main menu. The code below moves them to
				// the collapsed layout on submenus, or blends between the two while the overlay
				// slides.
				int menuColumn1Left  = barMargins[0];
				int menuColumn2Left  = barMargins[0] + instance.spacing;
				int menuColumn2Right = menuColumn2Left + barMargins[2];
				int menuBarTop       = GameCanvas2.height - barMargins   [1];
				int menuColumn1Top = (GameCanvas2.width) - titleTextSprite.frameWidth(1);
				int menuColumn1Caption = menuColumn2Left + (menuColumn2Right - menuColumn2Left - titleTextSprite.frameHeight(0)) / 2;
				int menuColumn2Top = (menuColumn2Left) - titleTextSprite.frameHeight(1) - GameCanvas2.scaled(4);
				int menuColumn2Caption = barMargins[0] +  ((barMargins[0] + barMargins[2]) - barMargins[0] - titleTextSprite.frameHeight(0)) / 2;

				boolean inGameModeSelect = false;

				// Any screen other than the main menu that is a Menu, ScrollScreen or TextScreen
				// uses the collapsed layout: the caption bar moves up to the top margin and the
				// caption text moves with it.
				if (FontHolder.currentScreen != mainMenu && (FontHolder.currentScreen instanceof Menu	|| FontHolder.currentScreen instanceof ScrollScreen || FontHolder.currentScreen instanceof TextScreen))
				{
					inGameModeSelect = true;
							
					menuColumn2Left = menuColumn1Left;
					menuColumn1Caption = menuColumn2Caption;
					}
				else if (FontHolder.transitionState != 1 && FontHolder.currentScreen == mainMenu && instance.transition != null)
				{
						// transitionState 0 blends from collapsed to open and 2 from open to
						// collapsed, both following the overlay animation's progress.
						int s = instance.transition.progress();
					if (FontHolder.transitionState == 0)
					{
						menuColumn2Left    = lerp (s, menuColumn1Left, 		menuColumn2Left);
						menuColumn1Caption = lerp (s, menuColumn2Caption,	menuColumn1Caption);
						menuColumn2Top     = lerp (s, 0, 		menuColumn2Top);
						menuColumn1Top     = lerp (s, 0, 		menuColumn1Top);
						}
					if (FontHolder.transitionState == 2)
					{
						menuColumn2Left    = lerp (s, menuColumn2Left, 	menuColumn1Left);
						menuColumn1Caption = lerp (s, menuColumn1Caption,	menuColumn2Caption);
						menuColumn2Top     = lerp (s, menuColumn2Top, 	0);
						menuColumn1Top     =lerp (s, menuColumn1Top, 0);
				}
			}	

			
			if (instance.background != null)
                        {
				// The background image is centred horizontally and sits on the bottom edge.
				g.drawImage (instance.background, (GameCanvas2.width - instance.background.getWidth ()) / 2, GameCanvas2.height - instance.background.getHeight (), Graphics.TOP | Graphics.LEFT);
			}	
			else
                        {
				if (ClipState.clipDirty)
				{
                                    // The clip is reset to twice the screen size whenever
                                    // ClipState marks it dirty, so the full-width fills below are
                                    // not cut off.
                                    g.setClip(0, 0, GameCanvas2.width << 1, GameCanvas2.height << 1);
					ClipState.clipDirty = false;
				}
				
				{
					Graphics graphics = g;
						
					if (ClipState.clipDirty)
					{
						graphics.setClip(0, 0, GameCanvas2.width << 1, GameCanvas2.height << 1);
						ClipState.clipDirty = false;
					}	
					// draw the 'closeup' background
						
					for (int i = 0; i < (GameCanvas2.height >> 1) + 2; ++i)
					{
						// f is i/height in 16.16, so it rises from 0 at the middle to about 0.5 at
						// the edges. With a height of 320 and i of 80, f is 16384. Each pass fills
						// one line above and one below the middle.
						int f = (int) (((long) (i << 16) << 16) / (GameCanvas2.height << 16));
						graphics.setColor (Palette.blend(f, 14024189, 1488882));
							graphics.fillRect (0, (GameCanvas2.height >> 1) - (i + 1), GameCanvas2.width, 1);
						graphics.setColor (Palette.blend(f, 11056996, 2578441));
							graphics.fillRect (0, (GameCanvas2.height >> 1) + i, GameCanvas2.width, 1);
					}
				}
			}	
 
			//main menu bars				
			if (menuBarSprite != null)
                        {
    	    		// Frame 0 draws at the top and frame 1 at menuBarTop. The caption frame 2 is
    	    		// drawn below only on the main menu or a collapsed screen.
    	    		menuBarSprite.draw    (g, 0, 0, 0);
			}	

			if (menuBarSprite != null)
                        {
    	    		menuBarSprite.draw    (g, 1, 0, menuBarTop);
			}	

				
			if (FontHolder.currentScreen == mainMenu)
                        {
	        	//bar captions
				if (menuBarSprite != null)
                                {
					menuBarSprite.draw    (g, 2, 0, menuColumn2Left);
				}	
	        	
				if (menuOverlayItem != null)                           
                                {
		        	menuOverlayItem.draw (g);
				}
				
				//title text
				titleTextSprite.draw (g, 1, menuColumn1Top, menuColumn2Top);
				// The caption text is right-aligned, at a y position that moves along with the
				// caption bar.
				titleTextSprite.draw (g, 0, GameCanvas2.width - titleTextSprite.frameWidth (0), menuColumn1Caption);
	            }	
            	else if (inGameModeSelect)
                        {	
    				if (menuBarSprite != null)
                                {
					menuBarSprite.draw    (g, 2, 0, menuColumn2Left);
				}	
					
				titleTextSprite.draw (g, 0, GameCanvas2.width - titleTextSprite.frameWidth (0), menuColumn1Caption);
				// On collapsed screens the title text is pinned to the top-left corner.
				titleTextSprite.draw (g, 1, 0, 0);
            	 }	
   
                                 
			//draw the menu
			if (FontHolder.currentScreen != null && (FontHolder.currentScreen instanceof Menu || FontHolder.currentScreen == aboutScreen || FontHolder.currentScreen == controlsScreen || FontHolder.currentScreen == howToPlayScreen ||
                            FontHolder.currentScreen == creditsScreen))
			{
			if (FontHolder.currentScreen instanceof Menu)
					{
				// Of the screens listed in this test, only Menus draw the cursor.
				drawCursor (g, (Menu) FontHolder.currentScreen);
					}	
			}	

			if (FontHolder.currentScreen == optionsMenu)
			{
				//volume bar under the volume row
				Rect bar = volumeRow.bounds;
				
				if (ClipState.clipDirty)
				{
                                    g.setClip(0, 0, GameCanvas2.width << 1,GameCanvas2.height << 1);
						ClipState.clipDirty = false;
				}	
				{
					// The bar is inset on each side by a scaled 16, and drawn as a 4-pixel-high
					// track just under the volume row.
					int inset = GameCanvas2.scaledX (16);
										
					g.setColor (0x003f3f3f);
					g.fillRect (bar.x + inset, bar.y + bar.height, bar.width - (inset << 1), 4);
						
					g.setColor (soundOn ? 0x00afafaf : 0x006f6f6f);							
					int step = 10;
					// The drawn volume is the stored value, clamped to 0..100.
					int volume = (SoundManager.volumes[0]);
					volume = volume < 0 ? 0 : volume > 100 ? 100 : volume;	
					// The fill is the inner track width times volume/100. For a 200-wide row with
					// a 16 inset, the inner width is 166, so a volume of 50 fills 83 pixels. Its
					// shade is lighter when sound is on.
					g.fillRect (bar.x + inset + 1, bar.y + bar.height + 1, ((bar.width - (inset << 1) - 2) * volume)  / 100, 2);
				}
				}
					
				  // The base class draws the screens after the background and bars, so menu
				  // content sits on top of them.
				  super.paint(g);

			// temp marks the row that affects soft keys: 0 for the volume row, 1 for the sound row
			// (which draws its own SELECT), 2 for other menus and 3 for a scrollable screen.
			int temp = -1;
			int softKeyY =  GameCanvas2.height - FontHolder.bottomBarHeight + GameCanvas2.scaled(6);
					
                    if ( FontHolder.currentScreen != null && FontHolder.currentScreen instanceof Menu ) {
                     Menu m;
                     if ( ( m = (Menu) FontHolder.currentScreen ) == optionsMenu ) {
                      if ( m.selectedItem() == volumeRow ) {
                      temp = 0;
                      }
                      if ( m.selectedItem() == soundRow ) {
                      temp = 1;
                      // SELECT is drawn here for the sound row. The generic branch below skips it
                      // because temp is then 1.
                      FontHolder.drawSoftKey(g, 0, "SELECT", softKeyY, 0, 0);
                       }
                       } else {
                       temp = 2; 
                      }
                       }

                    if ( FontHolder.currentScreen != null && FontHolder.currentScreen instanceof ScrollScreen ) {
                     ScrollScreen s;

                     if ( ( s = (ScrollScreen) FontHolder.currentScreen ).text.contentBounds.height > s.bounds.height )
                      temp = 3;
                       }
                    
			// Dialogs, team select and mode info use fixed labels. All other screens go by
			// softKeyFlags, and SELECT is left out on the volume row.
			if (FontHolder.currentScreen == FontHolder.dialog)
			{
				if (FontHolder.dialogCancelEvent == -1)
				{
					FontHolder.drawSoftKey(g, 0, "OK", softKeyY, 0, 0);
				}	
                            else {
					FontHolder.drawSoftKey(g, 0, "YES", softKeyY, 0, 0);
					FontHolder.drawSoftKey(g, 1, "NO", softKeyY, 0, 1);

                            }
			
			} 
			else if (FontHolder.currentScreen == teamSelectScreen)
			{
				// SELECT appears on team select only once something has been chosen there.
				if (teamSelectScreen.hasSelection ())
                                FontHolder.drawSoftKey(g, 0, "SELECT", softKeyY, 0, 0);
				
				FontHolder.drawSoftKey(g, 1, "BACK", softKeyY, 0, 2);
			}
			else if(FontHolder.currentScreen == modeInfoScreen)
			{
				FontHolder.drawSoftKey(g, 0, "OK", softKeyY, 0, 0);
	      		FontHolder.drawSoftKey(g, 1, "BACK", softKeyY, 0, 2);
			}
			else
			{
	      		if  ((softKeyFlags & 1)  != 0)
                        FontHolder.drawSoftKey(g, 1, "BACK", softKeyY, 0, 2);
			
                        if ((softKeyFlags & 2) != 0)
					if (temp == -1 || temp == 2)
		    	    	FontHolder.drawSoftKey(g, 0, "SELECT", softKeyY, 0, 0);
			}   
			}
		        
                          else if (GameApp.state == 0)
                          {
				super.paint (g);
				if (GameApp.blinkOn)
                                {
					short textWidth = FontHolder.mediumFont.stringWidth("Press Any Key");
	    	    	 // The prompt is centred horizontally at a scaled y of 300 and shown only
	    	    	 // while blinkOn is set, so it flashes.
	    	    	 FontHolder.mediumFont.drawString (g, "Press Any Key", (GameCanvas2.width - textWidth) / 2, GameCanvas2.scaled (300), GameCanvas2.textAnchor);
			}
			}
			
					}
			
		/**
		 * Draws the cursor sprite just to the right of the selected item, centred on its height.
		 * Nothing is drawn when the selected item is disabled or no item is selected.
		 */
		public
			static 
			void drawCursor (Graphics g, Menu menu)
                        {
				Vector items = menu.items;
				for (int i = 0; i < items.size(); ++i)
				{ 
	          		TextFont item = (TextFont) items.elementAt(i);	
					Item box = item;
					if (! (item.disabled) &&  (i == menu.selected))
					{
					  cursorSprite.draw(g, 0, box.bounds.x + box.bounds.width, box.bounds.y - (cursorSprite.frameHeight(0) - box.bounds.height) / 2);
					}
				}	
			}	
			
		/**
		 * Bit 0x100 draws the left arrow and 0x200 the right one, each 3 pixels outside the box
		 * and vertically centred. Their frame alternates with blinkOn.
		 */
		public
			static 
			void drawArrows (Graphics g, int x, int y, int w, int h, int arrows)
			{
			int arrowX = x - leftArrowSprite.frameWidth(0) - 3; 
				int arrowY = y + ((h - leftArrowSprite.frameHeight(0)) >> 1);
			if ((arrows & 0x100) > 0)
			{
				leftArrowSprite.draw(g, (GameApp.blinkOn ? 0 : 1), arrowX, arrowY);
			}	
				
				arrowX = x + w + 3;
			arrowY = y + ((h - rightArrowSprite.frameHeight(0)) >> 1);
			if ((arrows & 0x200) > 0)
			{
				rightArrowSprite.draw(g, (GameApp.blinkOn ? 0 : 1), arrowX, arrowY);
			}	
			}	

			public
			static 
			void drawArrowsFor (Graphics g, Item item, int arrows)
			{
				// Uses the item's own bounds as the box for drawArrows.
				drawArrows (g, item.bounds.x, item.bounds.y, item.bounds.width, item.bounds.height, arrows);	
			}

			/**
			 * Writes the volume of channel 0 as an int and then vibrateOn as a boolean.
			 * loadSettings reads them back in the same order, so the two must change together.
			 * Stream errors are printed and ignored.
			 */
			public
			static
			void saveSettings ( DataOutputStream output )
			{
				try
                                {
					output.writeInt (SoundManager.volumes [0]);
					output.writeBoolean (vibrateOn);
				}
                                catch(Exception e)
                                {
					e.printStackTrace(); 
				}	
			}
			
			/**
			 * Reads the int volume and the vibrate flag in the order saveSettings wrote them.
			 * soundOn is not in the stream, so the check icon shows its current value. The volume
			 * is applied to both channels.
			 */
			public
			static
			void loadSettings ( DataInputStream input )
			{
	                        try
				{
					int volume = input.readInt ();
					if (soundCheck != null)
						soundCheck.frame = soundOn ? 0 : 1;
					
					SoundManager.setVolume ( 0, volume );
					SoundManager.setVolume ( 1, volume );
					vibrateOn = input.readBoolean ();
				}
                                catch(Exception e)
                                {
					e.printStackTrace(); 
				}	

			}
}
