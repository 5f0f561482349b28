/*
 * Runs the game's front end. It loads fonts and sprites, builds the main, play, options, language
 * and help menus with their text panels, and reacts to the keys, menu picks and dialog actions it
 * inherits from SceneManager. loadResources must run before any label, layout or paint code. After
 * that, onEnter and setMode choose the soft-key state bits and entry effects for each screen,
 * while handleKeyPress, onItemSelected and handleAction switch screens or start a match through
 * GameApp and MatchScreen. paint draws either the intro animation (GameApp.state 0) or the menus
 * (state 1) with the bottom bar and soft keys. Much state is static and shared with MatchScreen,
 * SaveData and ArenaSelectScreen, and optional operator link settings come from application
 * properties, with per-language variants.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.audio.Sound;
import com.dorbeno.j2me.lib.display.ClipFlags;
import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.display.ResourceFile;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.label.IconLabel;
import com.dorbeno.j2me.lib.ui.label.ImageLabel;
import com.dorbeno.j2me.lib.ui.label.TextLabel;
import com.dorbeno.j2me.lib.scene.ItemGroup;
import com.dorbeno.j2me.lib.scene.MenuPanel;
import com.dorbeno.j2me.lib.scene.MenuScreen;
import com.dorbeno.j2me.lib.scene.SceneManager;
import com.dorbeno.j2me.lib.scene.Screen;
import com.dorbeno.j2me.lib.scene.TextScreen;
import com.dorbeno.j2me.lib.ui.widget.MenuItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenu extends SceneManager {
	
	/**
	 * Set by the constructor to the most recently created instance, giving static code a handle to
	 * the scene.
	 */
	public static MainMenu instance2;
	
	public static int 		pendingCount = 0;
	public static boolean 	sessionReset = false;
	public static boolean	rewardPending = false;

	final static int MODE_QUICK_GAME = 0;
	final static int MODE_CHALLENGE_GAME = 1;

	/**
	 * Current game mode, MODE_QUICK_GAME or MODE_CHALLENGE_GAME; activate, onEnter, paint and the
	 * NEW_GAME action all branch on it.
	 */
	public static int mode2 = 0;
	
	/** True if sound has been turned on by the user. */
	public static boolean soundOn = false;
		
	// =========================================================================
	// ----- globally accessible menus -----
	
	private static MenuScreen mainMenu = new MenuScreen();
	
	private static MenuScreen optionsMenu = new MenuScreen();
	
	private static MenuScreen helpMenu = new MenuScreen();
	
	private static MenuScreen settingsMenu = new MenuScreen();
		
	public static ArenaSelectScreen challengeScreen;
	
	/**
	 * Built in loadResources; its constructor's exception is only printed, so it can stay null.
	 */
	private static SaveData gameScreen;
	
	private static MenuPanel resultScreen = new MenuPanel(false);
	
	private static TextScreen textScreen = new TextScreen();
	
	private static MenuScreen levelMenu = new MenuScreen();
	
	private static MenuItem levelEntry = new MenuItem(levelMenu);
	
	private static MenuItem levelBackItem = new MenuItem(false);
	
	/**
	 * One item per language, created in loadResources and labelled from Strings.languageNames by
	 * initMenuLabels.
	 */
	private static MenuItem[] arenaItems;
	
	private static MenuPanel instructionsPanel = new MenuPanel(true);
	
	private static MenuPanel rulesPanel = new MenuPanel(true);
	
	private static MenuPanel versionPanel = new MenuPanel(true);
	
	public static TextScreen creditsScreen = new TextScreen();
	
	
	
	// =========================================================================
	// ----- menu ui vars -----
	
	/** Bottom menu bar sprite. */
	public static ClipFlags barSprite;
	
	public static ClipFlags stickSprite;
	
	/** Title sprite. */
	private static ClipFlags titleSprite;
	
	/** Player bar sprite. */
	public static ClipFlags playerBarSprite;
	
	/** Shadow sprite. */
	public static ClipFlags shadowSprite;
	
	private static ClipFlags shadowBorderSprite;
	
	public static ClipFlags leftTriSprite;
	public static ClipFlags rightTriSprite;
		
	/** Player paddle. */
	private static ClipFlags paddleSprite;
	/** Right player paddle */
	private static ClipFlags rpaddleSprite;
	
	/** Ball sprite drawn on the selected menu item. */
	private static ClipFlags menuBallSprite;
	
	/** Resource file containing sprites for player paddle. */
	private static ResourceFile paddleFile;
	/** Resource file containing sprites for right player paddle. */
	private static ResourceFile rpaddleFile;
		
	/** Resource file containing menu sprites. */
	private static ResourceFile menuFile;
	/** Resource file containing menu bar sprites. */
	private static ResourceFile menubarsFile;
	
	
	
	// =========================================================================
	// ----- menu items -----
	
	// unused item
	static {
		new MenuItem(false);
	}
	
	private static MenuItem playItem = new MenuItem(true);
	
	private static MenuItem musicItem = new MenuItem(false);
	
	private static MenuItem quickGameItem = new MenuItem(true);
	
	private static MenuItem challengeGameItem = new MenuItem(true);

	private static MenuItem optionsItem = new MenuItem(optionsMenu);
	
	private static MenuItem helpItem = new MenuItem(helpMenu);
	
	private static MenuItem quitItem = new MenuItem(true);
	
	private static MenuItem optionsBackItem = new MenuItem(false);
	
	private static MenuItem operatorGroupItem = new MenuItem(true);
	
	public static MenuItem soundToggleItem = new MenuItem(true);
		
	private static MenuItem helpBackItem = new MenuItem(false);
	
	private static MenuItem resetItem = new MenuItem(instructionsPanel);
	
	// unused item
	static {
		new MenuItem(false);
	}
	
	private static MenuItem rulesItem = new MenuItem(rulesPanel);
	
	private static MenuItem creditsItem = new MenuItem(creditsScreen);
	
	private static MenuItem rankingItem = new MenuItem(versionPanel);
	
	private static ImageLabel leftArrowA;
	private static ImageLabel leftArrowB;
	private static ImageLabel rightArrowA;
	private static ImageLabel rightArrowB;
	
	private static TextLabel soundLabel;
	public static ImageLabel soundIcon;
	
	/**
	 * Top of the bottom bar: Device.height minus the taller of the button and bar sprite heights.
	 */
	public static short barY;
	/**
	 * Hold the top and the height shared by the sub-menus and panels below the title, copied from
	 * the mainMenu bounds in loadResources.
	 */
	private static short itemX;
	private static short itemY;
	
	
	
	// =========================================================================
	// ----- misc -----
	
	private static int cheatsTimer = 0;
	
	private boolean entered = false;

	private Image backgroundImage;
	
	private Image explosionImage;
	
	private Image girlImage;
	private Image boyImage;
	
	private ItemGroup arrowGroup;
	
	private Screen returnScreen;
	
	private boolean introShown = false;
	
	private boolean pendingLoad = false;
	
	/**
	 * Values pushed by recordChoice and popped, last first, by showCheckpoint; stackDepth is the
	 * number held. With length 2, at most two values can wait between drains.
	 */
	protected static int[] recordStack = new int[2];
	
	private static int stackDepth = 0;
	
	/**
	 * Cycles from 0 up to 1000 in frameTime units; paint blinks the intro prompt on its upper
	 * half.
	 */
	private static int animTimer = 0;
	
	private static int scrollFraction = 0;
	
	private static int scrollX = 0;
	
	private int[] charX = new int[2];
	private int[] charY = new int[2];
	
	
	
	// =========================================================================
	// ----- animation -----
	
	private static int reserved = 0;
		
	/**
	 * Offsets and ping-pong state for the paddles, ball and pulse that drawSettingsMenu draws on
	 * the selected item; each tick counter advances its frame once every tickLimit calls.
	 */
	private static int leftGaugeOffset = Device.scaleY(-10);
	
	private static int tickA = 0;
	
	private static int stepA = 1;
	
	private static int tickLimitA = 2;
	
	private static int posA = 0;
	
	private static int trackY = Device.scaleX(240);
	
	private static int spinnerOffset = Device.scaleY(-10);
	
	private static int tickB = 0;
	
	private static int stepB = 1;
	
	private static int tickLimitB = 2;
	
	private static int posB = 4;
	
	private static int barPos = Device.scaleX(50);
	
	private static int barStep = 10;
	
	private static int pulseSize = 1;
	
	private static int pulseDir = 1;
	
	
	
	// =========================================================================
	// ----- more game link / operator properties -----
	
	/** Menu item that opens the operator link. */
	private static MenuItem operatorItem = new MenuItem(true);
	
	/**
	 * Operator link mode: 1 and 2 add a menu item, 3 loads the logo as a splash and shows the
	 * message, and 0 adds nothing. Set from Operator-Mode or GameLinkEnabled in loadResources.
	 */
	private static int gmgMode = 0;
	
	/** Operator Properties */
	private static String operatorUrl = null;
	private static String operatorPrompt = null;
	private static String operatorLogo = null;
	private static String operatorMessage = null;
	private static String operatorMenu = null;
	
	/**
	 * Characters at which showOperatorMessage may break a long URL; findSeparator returns the
	 * earliest of them.
	 */
	private String[] separators = { "/", "?", "." };
	
	
	
	// =========================================================================
	// ----- dialog actions -----
	
	private static final int DIALOG_QUIT_APP = 2;
	/**
	 * Dialog action codes handled in handleAction; its switch also uses the literal codes 5, 6, 7,
	 * 23 and 24, so new constants must avoid those values.
	 */
	private static final int DIALOG_CANCEL = 3;
	private static final int DIALOG_CLOSE = 10;
	private static final int RETRY_STAGE = 11;
	private static final int BACK_TO_SETTINGS = 12;
	private static final int SOUND_ON = 17;
	private static final int SOUND_OFF = 18;
	private static final int GET_MORE_GAMES = 19;
	private static final int RETURN_MAIN_MENU = 20;
	private static final int RESUME_GAME = 21;
	private static final int NEW_GAME = 22;
	
	
	
	// =========================================================================
	// ----- constructor -----
	
	public MainMenu() {
		instance2 = this;
	}
	
	
	
	// =========================================================================
	// ----- scene events -----
	
	public final void activate() {
		// entered lets the next back key from gameScreen return to the play menu (see popScreen).
		GameApp.resetState();
		entered = true;
		if(mode2 == MODE_CHALLENGE_GAME) {
			//
			// Back from a challenge match. Show the result.
			//
			if(MatchScreen.roundScores[0] > MatchScreen.roundScores[1]) {
				// A win for side 0 shows the next queued record, if any, before the save screen;
				// otherwise a dialog offers RETRY_STAGE or BACK_TO_SETTINGS.
				if( showCheckpoint() ){
					pendingScreen = textScreen;
					getKeyActionQueue();
				} else {
					pendingScreen = gameScreen;
					getKeyActionQueue();
				}
			} else {
				showDialog(
					"" + Strings.get(160),
					RETRY_STAGE,
					BACK_TO_SETTINGS,
					true );
				// menuItems holds the dialog text (onEnter and paint treat it as the dialog
				// screen), so its content is rebuilt in titleFont and laid out again.
				menuItems.clear();
				menuItems.append(titleFont,
						"" + Strings.get(160));
				menuItems.layout();
				
				Sound.play(0, 0, true);
			}
		}
	} // func activate()
	
	
	
	// =========================================================================
	// ----- public static vars and methods -----
	
	/**
	 * Schedule match screen to start.
	 */
	public static void openMainMenu() {
		// Starts the match on the arena currently chosen in ArenaSelectScreen and moves GameApp to
		// state 2.
		MatchScreen.startStage(ArenaSelectScreen.getCurrentArena());
		GameApp.setState(2);
	}
	
	
	
	// =========================================================================
	// ----- protected methods -----
	
	/**
	 * Load display text, sprites and menus.
	 */
	public final void loadResources() {
		//
		// create text fonts
		//
		
		ResourceFile smallImages = new ResourceFile("/display-small.is", true);
		// titleFont falls back to textFont when gamefont has no sprite, so both fields may then
		// refer to one Font and the colour settings below apply to that object.
		textFont = new Font(smallImages, "display-small");
			
		ResourceFile mainImageFile = new ResourceFile("/gamefont.is", true);
		if(mainImageFile.getSprite("gamefont") != null) {
			titleFont = new Font(mainImageFile, "gamefont");
			titleFont.charSpacing = 0;
			titleFont.lineSpacing = 0;
		} else {
			titleFont = textFont;
		}
		titleFont.color = 0;
		textFont.color = 0;
		// buttonFont and cursorFont are built from titleFont and textFont and given colour -1
		// after the originals are set to 0.
		buttonFont = new Font(titleFont);
		buttonFont.color = -1;
		cursorFont = new Font(textFont);
		cursorFont.color = -1;
		
		//
		// load sprite files and create sprites
		//
		
		menubarsFile = new ResourceFile("/menubars.is", true);
		barSprite = menubarsFile.getSprite("bar");
		shadowSprite = menubarsFile.getSprite("shadow");
		shadowBorderSprite = menubarsFile.getSprite("shadowborder");
		paddleFile = new ResourceFile("/paddle.is", true);
		paddleSprite = paddleFile.getSprite("paddle");
		rpaddleFile = new ResourceFile("/rpaddle.is", true);
		rpaddleSprite = rpaddleFile.getSprite("rpaddle");
		titleSprite = ClipFlags.load("/menu-title.png");
		menuFile = new ResourceFile("/menu.is", true);
		playerBarSprite = menuFile.getSprite("player-bar");
		frameImage = menuFile.getSprite("button");
		iconImage = menuFile.getSprite("button-icon");
		stickSprite = menuFile.getSprite("stick");
		leftTriSprite = menuFile.getSprite("left-tri");
		rightTriSprite = menuFile.getSprite("right-tri");
		menuBallSprite = menuFile.getSprite("menuball");
		
		leftArrowA = new ImageLabel(leftTriSprite, 0);
		rightArrowA = new ImageLabel(rightTriSprite, 0);
		leftArrowB = new ImageLabel(leftTriSprite, 1);
		rightArrowB = new ImageLabel(rightTriSprite, 1);
		backgroundImage = ResourceFile.loadImage("/gradient_overlay.png");
		// Until startLoading positions the characters, the girl's x starts a full screen width off
		// the left edge.
		charX[0] = -Device.width;

		mainMenu.bounds.x = (short) Device.scaleX(0);
		mainMenu.bounds.width = (short) Device.scaleX(240);
		// Menus start 2 pixels under the title, and the bottom margin is the taller of the button
		// frame and the bar. Example: Device.height 320, title 40, button 20, bar 30 gives y 42,
		// margin 30, barY 290 and height 320 - 42 - 30 + 4 = 252.
		mainMenu.bounds.y = (short) (titleSprite.frameHeight(0) + 2);
		if(frameImage.frameHeight(0) > barSprite.frameHeight(0)) {
			margin = frameImage.frameHeight(0);
			barY = (short) (Device.height - frameImage.frameHeight(0));
		} else {
			margin = barSprite.frameHeight(0);
			barY = (short) (Device.height - barSprite.frameHeight(0));
		}
		mainMenu.bounds.height = (short) (Device.height - mainMenu.bounds.y - margin + 4);
		// itemX takes the menu top and itemY its height; every sub-menu and panel below shares
		// both.
		itemX = mainMenu.bounds.y;
		itemY = mainMenu.bounds.height;
		rulesPanel.bounds.y = instructionsPanel.bounds.y = versionPanel.bounds.y =  settingsMenu.bounds.y = optionsMenu.bounds.y = helpMenu.bounds.y = itemX;
		rulesPanel.bounds.height = instructionsPanel.bounds.height = versionPanel.bounds.height = settingsMenu.bounds.height = optionsMenu.bounds.height = helpMenu.bounds.height = itemY;
		creditsScreen.bounds.y = itemX;
		creditsScreen.bounds.height = itemY;
		// textScreen and resultScreen reach from the top down to 4 pixels into the bottom margin.
		textScreen.bounds.height = resultScreen.bounds.height = (short) (Device.height - margin + 4);
		
		//
		// create menu screens and scenes
		//
		
		try {
			challengeScreen = new ArenaSelectScreen();
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			gameScreen = new SaveData();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The items must exist before initMenuLabels, which labels each one.
		arenaItems = new MenuItem[Strings.languageCount];
		for (int i = 0; i < Strings.languageCount; i++) {
			arenaItems[i] = new MenuItem(true);
		}
		initMenuLabels();
		mainMenu.addItem( playItem );
		mainMenu.addItem( optionsItem );
		mainMenu.addItem( helpItem );
		mainMenu.addItem( rankingItem );
		
		try {
			String cmdArg;
			// Operator-Mode is scanned for the digits 0 to 3 in that order and the first one found
			// wins, so "13" gives mode 1 and "30" gives mode 0. Without that property, a
			// GameLinkEnabled value containing TRUE, True or true gives mode 2.
			cmdArg = ((MIDlet)Application.midlet).getAppProperty("Operator-Mode");
			if (cmdArg != null) {
				if (cmdArg.indexOf("0") != -1) { gmgMode = 0; }
				else if (cmdArg.indexOf("1") != -1) { gmgMode = 1; }
				else if (cmdArg.indexOf("2") != -1) { gmgMode = 2; }
				else if (cmdArg.indexOf("3") != -1) { gmgMode = 3; }
			} else {
				cmdArg = ((MIDlet)Application.midlet)
					.getAppProperty("GameLinkEnabled");
				if ((cmdArg != null) && ((cmdArg.indexOf("TRUE") != -1) ||
					(cmdArg.indexOf("True") != -1) ||
					(cmdArg.indexOf("true") != -1))) {
					gmgMode = 2;
				}
			}
			// When a mode is set, readOperatorProperties runs again so the URL, prompt, message
			// and menu text are current before they are checked.
			if (gmgMode != 0) {
				//add the more games item
				readOperatorProperties();
				operatorLogo = getOperatorProperty ("Operator-Logo");
				if (operatorLogo == null) {
					operatorLogo = "gmg.png";
				}
				// Mode 3 loads the logo as a splash; if no image results, operatorLogo becomes
				// null, which later makes shouldShowGetMoreGames show the message instead.
				if (gmgMode == 3) {
					Application.prepareLoad();
					setClearColor(0x000000);
					loadSplash("/" + operatorLogo);
					if (splashImage == null) {
						//could not find logo, remove it
						operatorLogo = null;
					}
				}
				// Modes 1 and 2 need both a menu text and a URL; if either is missing, the mode
				// drops to 0 and no item is added.
				if (gmgMode == 1 || gmgMode == 2) {
					// Add menu item to main menu
					if (operatorMenu == null || operatorUrl == null || operatorMenu.length() == 0 || operatorUrl.length() == 0) {
						System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
						// Error: disable GetMoreGames
						gmgMode = 0;
					} else {
						operatorItem.label = new TextLabel(cursorFont, operatorMenu);
						mainMenu.addItem(operatorItem);
					}
				}
			}
		} catch (Exception e) {
		}
		// Quit is added after the optional operator item, so it stays the last main menu entry
		// even when the try block fails.
		mainMenu.addItem( quitItem );
		settingsMenu.addItem( musicItem );
		settingsMenu.addItem( quickGameItem );
		settingsMenu.addItem( challengeGameItem );
		optionsMenu.addItem( optionsBackItem );
		optionsMenu.addItem( soundToggleItem );
		optionsMenu.addItem( operatorGroupItem );
		levelMenu.bounds.y = itemX;
		levelMenu.bounds.height = itemY;
		// levelEntry opens levelMenu, whose first entry is the back item, followed by one item per
		// language.
		optionsMenu.addItem( levelEntry );
		levelMenu.addItem( levelBackItem );
		for (int i = 0; i < Strings.languageCount; i++) {
			levelMenu.addItem( arenaItems[i] );
		}
		helpMenu.addItem( helpBackItem );
		helpMenu.addItem( resetItem );
		helpMenu.addItem( rulesItem );
		helpMenu.addItem( creditsItem );
	} // func loadResources()
	
	
	
	// =========================================================================
	// ----- private methods -----
	
	/**
	 * Initialize menu labels.
	 * Language-sensitive: call again to update labels after a language change.
	 */
	private void initMenuLabels() {
		// Every label is rebuilt from Strings, so calling this after Strings.setLanguage refreshes
		// all menus in place.
		playItem.label  = new TextLabel(textFont,
				"" + Strings.get(12));
		optionsItem.label = new TextLabel(textFont,
				"" + Strings.get(15));
		helpItem.label = new TextLabel(textFont,
				"" + Strings.get(16));
		rankingItem.label = new TextLabel(textFont,
				"" + Strings.get(33));
		quitItem.label = new TextLabel(textFont,
				"" + Strings.get(17));
		musicItem.label = new TextLabel(titleFont,
				"" + Strings.get(18));
		quickGameItem.label = new TextLabel(textFont,
				"" + Strings.get(19));
		challengeGameItem.label = new TextLabel(textFont,
				"" + Strings.get(20));
		
		// Re-read here so a language change also refreshes the per-language operator texts and the
		// operator item label.
		readOperatorProperties();
		
		for (int level = 0; level < Strings.languageCount; level++) {
			arenaItems[level].label = new TextLabel(textFont,
					Strings.languageNames[level]);
		}
		
		levelBackItem.label = new TextLabel(titleFont,
				"" + Strings.get(11));
		levelEntry.label = new TextLabel(textFont,
				"" + Strings.get(11));
		optionsBackItem.label = new TextLabel(titleFont,
				"" + Strings.get(15));
		TextLabel operatorLabel = new TextLabel(textFont,
				" " + Strings.get(27) + " ");
		
		// Arrows, text and arrows are placed by centre x. With arrow width 10 and text width 60,
		// the centres are 5, 40 and 75 and the group is 80 wide. The A and B images of each arrow
		// share a centre and use frames 0 and 1 of the same sprite.
		arrowGroup = new ItemGroup(1);
		arrowGroup.animated = true;
		arrowGroup.add(leftArrowA, leftArrowA.bounds.width / 2);
		arrowGroup.add(leftArrowB, leftArrowA.bounds.width / 2);
		arrowGroup.add(operatorLabel, leftArrowA.bounds.width +
				operatorLabel.bounds.width / 2);
		arrowGroup.add(rightArrowA, leftArrowA.bounds.width +
				operatorLabel.bounds.width + rightArrowA.bounds.width / 2);
		arrowGroup.add(rightArrowB, leftArrowA.bounds.width +
				operatorLabel.bounds.width + rightArrowA.bounds.width / 2);
		arrowGroup.bounds.width = (short) (leftArrowA.bounds.width +
				operatorLabel.bounds.width + rightArrowA.bounds.width);
		arrowGroup.bounds.height = operatorLabel.bounds.height;
		arrowGroup.layout();
		operatorGroupItem.label = arrowGroup;
		
		soundLabel = new TextLabel(textFont,
				"" + Strings.get(28) + " ");
		// The icon frame mirrors soundOn, frame 0 for on and 1 for off; the same rule is repeated
		// wherever soundOn changes.
		soundIcon = new ImageLabel(
				iconImage, soundOn ? 0 : 1 );

		ItemGroup soundGroup = new ItemGroup(1);
		soundGroup.add(soundLabel, soundLabel.bounds.width / 2);
		soundGroup.add(soundIcon, soundLabel.bounds.width +
				soundIcon.bounds.width / 2);
		soundGroup.bounds.width = 
				(short) (soundLabel.bounds.width + soundIcon.bounds.width);
		// The group is as tall as the taller of label and icon.
		soundGroup.bounds.height =
				soundLabel.bounds.height > soundIcon.bounds.height ? 
				soundLabel.bounds.height : soundIcon.bounds.height;
		soundGroup.layout();
		soundToggleItem.label = soundGroup;
		
		helpBackItem.label = new TextLabel(titleFont,
				"" + Strings.get(16));
		resetItem.label = new TextLabel(textFont,
				"" + Strings.get(30));
		rulesItem.label = new TextLabel(textFont,
				"" + Strings.get(31));
		instructionsPanel.text.alignment = 1;
		rulesPanel.text.alignment = 1;
		creditsItem.label = new TextLabel(textFont,
				"" + Strings.get(32));
		creditsScreen.alignment = 1;
		
		versionPanel.text.alignment = 1;
	} // func initMenuLabels();
	
	
	
	/**
	 * Update credits screen labels.
	 */
	private static void buildCredits() {
		// Blank lines, one per titleFont line height across the space between title and button,
		// open and close the text so it starts below and ends above the visible area as it
		// scrolls. Example: 320 - 40 - 20 = 260 with line height 20 gives 13 newlines.
		int heightDiff = Device.height - titleSprite.frameHeight(0) -
				frameImage.frameHeight(0);
		String creditText = "";
		for(int h = 0; h < heightDiff; h += titleFont.lineHeight()) {
			creditText += "\n";
		}
		
		creditsScreen.clear();
		creditsScreen.append(titleFont, creditText);
		creditsScreen.append(textFont, "***\n\n");
		creditsScreen.append(titleFont, "" + Strings.get(53));
		creditsScreen.append(textFont, "\n\n***\n\n");
		creditsScreen.append(textFont, "" + Strings.get(54));
		creditsScreen.append(textFont, "\n\n***\n\n");
		// This extra entry appears only while transitioning, which update clears once the credits
		// stop scrolling.
		if(transitioning) {
			creditsScreen.append(textFont, "" + Strings.get(55) + "\n\n");
		}
		creditsScreen.append(titleFont, "" + Strings.get(32) + "\n\n");
		creditsScreen.append(textFont,  "" + Strings.get(56) + "\n\n");
		
		creditsScreen.append(titleFont,  "JOHN SMITH\n");
		creditsScreen.append(titleFont,  "PAUL BAKER\n\n\n");
		
		creditsScreen.append(textFont,  "" + Strings.get(57) + "\n\n");
		
		creditsScreen.append(titleFont,  "MARK TURNER\n");
		creditsScreen.append(titleFont,  "JANE COOPER\n");
		creditsScreen.append(titleFont,  "TOM FISHER\n\n\n");
		
		creditsScreen.append(textFont,  "" + Strings.get(58) + "\n\n");
		
		creditsScreen.append(titleFont,  "SAM WRIGHT\n\n\n");
		
		creditsScreen.append(textFont,  "" + Strings.get(59) + "\n\n");
		
		creditsScreen.append(titleFont,  "DAN HUGHES\n\n\n");
		
		creditsScreen.append(textFont,  "" + Strings.get(60) + "\n\n");
		
		creditsScreen.append(titleFont,  "LEO PARKER\n");
		
		
		creditsScreen.append(textFont, "\n\n***\n\n");
		
		
		creditsScreen.append(titleFont,  "SAMPLE GAMES INC.\n");
		
		creditsScreen.append(textFont, "\n\n***\n\n\n");
		
		creditsScreen.append(titleFont, "RAY COLLINS\n");
		creditsScreen.append(titleFont, "NEIL BROOKS\n\n\n");
		
		creditsScreen.append(textFont,  "" + Strings.get(60) + "\n\n");

		creditsScreen.append(titleFont, "ELENA DOBRE\n");
		creditsScreen.append(titleFont, "IRINA STAN\n");
		creditsScreen.append(titleFont, "VLAD MUNTEANU\n");
		creditsScreen.append(titleFont, "RADU ILIE\n");
		
		creditsScreen.append(titleFont, creditText );
	} // func buildCredits()
	
	
	/**
	 * Pops one recorded value and shows it with its medal and name on textScreen, returning true.
	 * With nothing queued, it points returnScreen at gameScreen and returns false. handleKeyPress
	 * calls it again on each confirm, so several records appear one after another.
	 */
	private boolean showCheckpoint() {
		textScreen.alignment = 3;
		
		textScreen.clear();
		textScreen.append(titleFont, 
				 "" + Strings.get(63) + "\n\n");
		switch( stackDepth ) {
		case 0:
			returnScreen = gameScreen;
			return false;
		default:
			stackDepth--;
			SaveData.images.load();
			textScreen.append(textFont, 
					 "\n" + Strings.get(64)
					+ "\n\n");
			if( SaveData.medalSprite != null ) {
				textScreen.appendWidget(new IconLabel(SaveData.medalSprite,
						recordStack[stackDepth], 2716622, 1590137, -1, 3));
			}
			textScreen.append( textFont, "\n" +
					SaveData.getName(
					recordStack[stackDepth] ) );
			
			returnScreen = textScreen;
			
			// When MatchScreen requested a session reset, the stack is replaced by a fresh zeroed
			// array once drained, and the flag is cleared either way.
			if(MatchScreen.sessionReset) {
				if(stackDepth == 0) {
					recordStack = new int[2];
				}
				MatchScreen.sessionReset = false;
			}
			textScreen.layout();
			Sound.play(0, 1, false);
			return true;
		}
	}
	
	
	
	// =========================================================================
	// ----- public methods -----
	
	/**
	 * Load the intro images.
	 */
	public final void startLoading() {
		// Loads the intro images. Setting state 4 lets handleKeyPress close a dialog on any key,
		// and ready lets input and painting proceed.
		Application.prepareLoad();
		Application.initAudio();
		
		splashImage = null;
		
		Application.resetProgress();
		girlImage = ResourceFile.loadImage("/menu_girl.png");
		boyImage = ResourceFile.loadImage("/menu_boy.png");
		explosionImage = ResourceFile.loadImage("/explosion.png");
		positionCharacters();
		
		setClearColor( 0x3EBDFF ); 
		state = 4;
		
		ready = true;
	} // func startLoading()
	
	
	
	private void positionCharacters() {
		if( girlImage != null ) {
			charX[0] = -girlImage.getWidth();
			// Characters start off-screen, the girl left and the boy right, vertically centred:
			// height 320 with an image 200 high gives y 60.
			charY[0] = Device.height - girlImage.getHeight() >> 1;
			
			charX[1] = Device.width;
			charY[1] = Device.height - boyImage.getHeight() >> 1;
		}
	}
	
	
	
	/**
	 * Free resources that are no longer needed.
	 */
	public final void freeResources() {
		// The ready flag makes a second call do nothing; garbage collection runs before and after
		// the current screen and the arena and save image bundles are released.
		if(ready) {
			ready = false;

			Application.collectGarbage();
			if(currentScreen2 != null) {
				currentScreen2.unload();
			}
			ArenaSelectScreen.resourceBundle.release();
			SaveData.images.release();
			Application.collectGarbage();
		}
	}
	
	
	
	/**
	 * Reload resources needed by this scene.
	 */
	public final void reloadResources() {
		// Acts only after freeResources cleared ready; it reloads the background if missing, plus
		// the menu sprite file.
		if(!ready) {
			Application.collectGarbage();
			
			if(backgroundImage == null) {
				backgroundImage = ResourceFile.loadImage("/gradient_overlay.png");
			}
			menuFile.reload();
			
			Application.collectGarbage();
			ready = true;
		}
	} // func reloadResources()
	
	
	
	/**
	 * Set the main menu as the current screen.
	 */
	public final void getKeyQueue() {
		// The main menu becomes current; the music call runs only when sound is on and
		// Sound.playing is non-zero.
		super.pushScreen(mainMenu);
		setClearColor(0x474E79);
		
		if( soundOn && Sound.playing != 0 ) { 
			Sound.play(0, 0, true);
		}
	} // func getKeyQueue()
	
	
	/**
	 * Handle the back key.
	 */
	public final boolean popScreen() {
		// The first back key from gameScreen after activate returns to the play menu instead of
		// the previous screen. Clearing entered lets the next back key fall through to the
		// superclass.
		if( currentScreen2 == gameScreen ) {
			if( entered ) {
				GameApp.resetState();
				pendingScreen = settingsMenu;
				getKeyActionQueue();
				entered = false;
				return true;
			} else if( soundOn && Sound.playing != 0 ) { 
				Sound.play(0, 0, true);
			}
		}
		return super.popScreen();
	} // func popScreen()
	
	
	/**
	 * Pushes value for showCheckpoint, marks that entry unlocked and recomputes
	 * SaveData.allUnlocked.
	 */
	public static void recordChoice(int index, int value) {
		recordStack[stackDepth] = value;
		stackDepth++;
		SaveData.unlocked[ value ] = 1;
		
		SaveData.allUnlocked = SaveData.checkAllUnlocked();	
	}
	
	
	/**
	 * Only a non-forced call queues gameScreen; RETRY_STAGE passes true, so it goes straight to
	 * the stage restart.
	 */
	private void returnToMenu( boolean force ) {
		if( !force ) {
			pendingScreen = gameScreen;
			getKeyActionQueue();
		}
	}
	
	
	/**
	 * When opening a menu, reset cursor position to the top.
	 */
	public final void onEnter(Screen newScreen) {
		// Menus open with no item selected and get state 2 for the main menu or 3 for others. The
		// checks below run in order, so a specific screen can override this. In paint, bit 1 shows
		// the right soft key and bit 2 the left one.
		if(newScreen instanceof MenuScreen) {
			MenuScreen newMenu = (MenuScreen)newScreen;
			newMenu.selectedIndex = -1;
			newMenu.reset();
			state = (newMenu == mainMenu) ? 2 : 3;
		}
		
		// Panels and text screens get state 1, or 2 while transitioning.
		if(newScreen instanceof MenuPanel || newScreen instanceof TextScreen) {
			if(transitioning) {
				state = 2;
			} else {
				state = 1;
			}
		}
		
		if( newScreen == versionPanel ) {
			state = 1;
			versionPanel.text.clear();
			versionPanel.text.append(titleFont,
					"" + Strings.get(49));
			
			// The version text comes from the MIDlet-Version application property, prefixed with
			// V.
			versionPanel.text.append(
					textFont, 
					"" + Strings.get(50) +
							"V" + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + 
							"\n\n\n" );
			versionPanel.text.append(textFont, 
					"" + Strings.get(51));
			versionPanel.text.append(textFont, 
					 "" + Strings.get(52)
					+ "\n\n");
		}
	
		if(newScreen == instructionsPanel) {
			state = 1;
			instructionsPanel.text.clear();
			instructionsPanel.text.append(titleFont,  "\n" +
					Strings.get(30) + "\n");
			instructionsPanel.text.append(textFont, "\n" +
					 Strings.get(34));
			instructionsPanel.text.append(textFont, 
					 "" + Strings.get(35));
			instructionsPanel.text.append(textFont,  "" + Strings.get(38));
			instructionsPanel.text.append(textFont, "\n\n");
		}
		
		if(newScreen == rulesPanel) {
			state = 1;
			rulesPanel.text.clear();
			rulesPanel.text.append(titleFont, "\n" +
					Strings.get(31) + "\n");
			rulesPanel.text.append(textFont,  "" + Strings.get(42));
			rulesPanel.text.append(textFont,  "" + Strings.get(43));
			rulesPanel.text.append(textFont,  "" + Strings.get(44));
			rulesPanel.text.append(textFont,  "" + Strings.get(45));
			rulesPanel.text.append(textFont,  "" + Strings.get(46));
			rulesPanel.text.append(textFont,  "" + Strings.get(47));
			rulesPanel.text.append(textFont,  "" + Strings.get(48) + "\n\n");
		}
		
		if(newScreen == creditsScreen) {
			state = transitioning ? 2 : 1;
			buildCredits();
		}
		
		if(newScreen == menuItems) {
			// For the dialog, bit 2 is always set and bit 1 only when an exit action exists
			// (exitAction not -1).
			state = 2 | (exitAction == -1 ? 0 : 1);
		}
		
		if(newScreen == challengeScreen) {
			if(mode2 == MODE_QUICK_GAME) {
				state = 3;
			} else {
				state = 2;
			}
		}
		
		if(newScreen == gameScreen) {
			// SaveData.stage 6 gets state 2 and every other stage gets 3; paint also treats stage
			// 6 differently on this screen.
			if(SaveData.stage != 6) {
				state = 3;
			} else {
				state = 2;
			}
		}
		
		if(newScreen == resultScreen) {
			resultScreen.text.alignment = 3;
			resultScreen.text.clear();
			
			// The text depends on mode2; any other value leaves the panel empty.
			switch(mode2) {
			case MODE_QUICK_GAME:
				resultScreen.text.append(titleFont, 
						 "" + Strings.get(22) + "\n");
				resultScreen.text.append(textFont,  "" + Strings.get(23));
				break;
			case MODE_CHALLENGE_GAME:
				resultScreen.text.append(titleFont, 
						 "" + Strings.get(25) + "\n");
				resultScreen.text.append(textFont,  "" + Strings.get(26));
				break;
			default:
				break;
			}
			
			resultScreen.layout();
			
			state = 3;
		}
		
		if( newScreen == textScreen )
		{
			state = 2;
		}
	} // func onEnter()
	
	
	
	/**
	 * Handle key input.
	 */
	public final void handleKeyPress( int keyCode ) {
		try {
			// Keys are ignored until loading finishes, while resources are freed, and while
			// paused.
			if( !Application.loaded || !ready  || Application.paused )
			{
				return;
			}
			
			super.handleKeyPress( keyCode );
			
			// The first key after the intro has been painted drops the intro images and asks
			// whether to turn sound on; SOUND_ON or SOUND_OFF then opens the main menu.
			if( GameApp.state == 0 && introShown ){
				girlImage = null;
				boyImage = null;
				explosionImage = null;
				GameApp.resetState();
				showDialog(
						"" + Strings.get(10),
						SOUND_ON,
						SOUND_OFF,
						true );
				return;
			}
			
			if( GameApp.state == 1 )
			{
				// In state 4, any key closes the dialog.
				if( (state & 4) != 0 &&
						Device.keys != 0 ){
					closeDialog();
				}
				
				// On the result screen, keys in mask 0x8010 leave it and queue gameScreen through
				// returnToMenu(false).
				if( currentScreen2 == resultScreen &&
						(Device.keys & 0x8010) != 0 )
				{
					popScreen();
					returnToMenu( false );
				}
				
				if( currentScreen2 == textScreen &&
						(Device.keys & 0x8010) != 0 ) {
					// Each confirm on textScreen shows the next record; once none remain, it moves
					// to returnScreen, which showCheckpoint has just set to gameScreen.
					if( !showCheckpoint() ){
						if( returnScreen != null ){
							setScreen( returnScreen );
						} else {
							GameApp.resetState();
						}
					}
				}
				
				if(currentScreen2 == optionsMenu &&
						optionsMenu.getSelectedItem() == operatorGroupItem) {
					// With the operator group selected, key bits 2 and 4 highlight an arrow and
					// lower or raise the volume.
					if((Device.keys & 2) != 0) {
						arrowGroup.highlight(0, 1);
						scrollVolume(false, 10);
					}
					if((Device.keys & 4) != 0) {
						arrowGroup.highlight(0, 2);
						scrollVolume(true, 10);
					}
				}
			}
			
			return;
		} catch(Exception e) {
			e.printStackTrace();
		}
	} // func handleKeyPress( int keyCode )
	
	
	
	/**
	 * Steps Sound.volume by 10 and clamps it to 0..100: 95 up gives 100 and 5 down gives 0. The
	 * group's highlight is then set to 3.
	 */
	private void scrollVolume(boolean up, int interval) {
		if(!up) {
			Sound.setVolume(0,
					Sound.volume - 10 < 0 ?
							0 : Sound.volume - 10 > 100 ?
									100 : Sound.volume - 10 );
		} else {
			Sound.setVolume(0,
					Sound.volume + 10 < 0 ?
							0 : Sound.volume + 10 > 100 ?
									100 : Sound.volume + 10 );
		}
		arrowGroup.highlight(0, 3);
	}
	
	
	
	/**
	 * Handle menu selection.
	 */
	public final void onItemSelected(Screen currentScreen, MenuItem selectedItem) {
		// Picks are ignored in the menu state unless the scene mode is 1; modes 0, 2 and 3 are the
		// ones for which setMode starts item effects.
		if( mode != 1 &&
				GameApp.state == 1 ) {
			return;
		}
		
		if(currentScreen == mainMenu) {
			if(selectedItem == playItem) {
				setScreen( settingsMenu );
			}
			
			if(selectedItem == quitItem) {
				showDialog( "" + Strings.get(62),
						DIALOG_QUIT_APP, DIALOG_CANCEL, false );
			}
		}
		
		// The operator item is checked on any screen. With a non-empty prompt, modes 1 and 2 ask
		// first through a dialog whose text is replaced by the prompt; otherwise they go straight
		// to GET_MORE_GAMES. Mode 3 shows the message.
		if(selectedItem == operatorItem) {				
			if (gmgMode == 1 || gmgMode == 2) {
				if (operatorPrompt != null && operatorPrompt.length() != 0) {
					showDialog("", GET_MORE_GAMES, DIALOG_CANCEL, true);
					menuItems.clear();
					menuItems.append(textFont, operatorPrompt);
					menuItems.layout();
				} else {
					handleAction(GET_MORE_GAMES);
				}
			} else if (gmgMode == 3) {
				showOperatorMessage( false );
			}
		}
			
		if(currentScreen == settingsMenu) {
			if(selectedItem == quickGameItem) {
				// A saved game for the mode brings up a RESUME_GAME or NEW_GAME dialog; otherwise
				// the flags and SaveData are reset and the result screen opens.
				if( GameApp.hasSavedGame( 0 ) ) {
					mode2 = MODE_QUICK_GAME;
					showDialog( "" +
							Strings.get(61), 
							RESUME_GAME, NEW_GAME, true );
				} else {
					mode2 = MODE_QUICK_GAME;
					rewardPending = false;
					sessionReset = false;
					SaveData.reset();
					setScreen( resultScreen );
				}
			}
	
			if(selectedItem == challengeGameItem) {
				if( GameApp.hasSavedGame( 1 ) ) {
					mode2 = MODE_CHALLENGE_GAME;
					showDialog( "" +
							Strings.get(61), 
							RESUME_GAME, 
							NEW_GAME, 
							true );
				} else {
					mode2 = MODE_CHALLENGE_GAME;
					sessionReset = false;
					rewardPending = false;
					SaveData.reset();
					setScreen( resultScreen );
				}
			}
		}
		
		if(currentScreen == optionsMenu) {
			if(selectedItem == soundToggleItem) {
				// The flag, icon frame and Sound are updated together before track 0 is played.
				soundOn = !soundOn;
				soundIcon.frame = soundOn ? 0 : 1;
				Sound.setEnabled(soundOn);
				Sound.play(0, 0, true);
			}
		}
		
		if(currentScreen == levelMenu) {
			// Choosing a language relabels every menu in place and saves the settings.
			for(int level = 0; level < Strings.languageCount; level++) {
				if(selectedItem == arenaItems[level]) {
					Strings.setLanguage(level);
					initMenuLabels();
					closeDialog();
					GameApp.saveSettings();
				}
			}
		}
	} // func onItemSelected()
	
	
	
	public final void update() {
		super.update();
		
		// The timer wraps by subtracting 1000 and keeping the remainder: 990 + 30 = 1020 becomes
		// 20.
		if((animTimer += Application.frameTime) > 1000) {
			animTimer -= 1000;
		}
		
		int scrollSpeed;
		MenuPanel panel;
		// Only panels whose text is taller than the panel scroll. The speed is 0x800000 (128 in
		// 16.16 fixed point) times Device.scale, and the step is frameDelta times that speed, each
		// product shifted right 16. With scale 0x10000 and frameDelta 0x1000, the step is 0x80000,
		// i.e. 8.0. The branches on bit 0x8000000 multiply magnitudes and negate the result.
		if((currentScreen2 instanceof MenuPanel) &&
				(panel = ((MenuPanel)currentScreen2)).text.contentBounds.height > panel.bounds.height) {
			scrollSpeed = ((0x800000 ^ Device.scale) & 0x8000000) != 0 ? -(int)(-8388608L * Device.scale >> 16) : (int)(8388608L * Device.scale >> 16);
			int step = ((Application.frameDelta ^ scrollSpeed) & 0x8000000) != 0 ? -(int)((long)-Application.frameDelta * scrollSpeed >> 16) : (int)((long)Application.frameDelta * scrollSpeed >> 16);
			if((Device.keys & 1) != 0) {
				panel.text.scroll(step);
			} else if((Device.keys & 8) != 0) {
				panel.text.scroll(-step);
			}
			
			// The scroll bar follows the negated text offset.
			panel.scrollBar.scrollTo(-panel.text.scrollY);

		}

		if(currentScreen2 == creditsScreen) {
			TextScreen credits = (TextScreen)currentScreen2;
			// Credits use 0x200000, a quarter of the panel speed, and halve the step again when
			// width over height is below 0.75 (49152 / 65536). For example, 240x400 gives 0.6 and
			// halves, while 176x208 gives about 0.85 and does not.
			scrollSpeed = ((0x200000 ^ Device.scale) & 0x8000000) != 0 ? -(int)(-2097152L * Device.scale >> 16) : (int)(2097152L * Device.scale >> 16);
			int step = ((Application.frameDelta ^ scrollSpeed) & 0x8000000) != 0 ? -(int)((long)-Application.frameDelta * scrollSpeed >> 16) : (int)((long)Application.frameDelta * scrollSpeed >> 16);
			// scroll slower on narrow screens
			if((int)(((long)Device.width << 16) / Device.height) < 49152) {
				step >>= 1;
			}
			// When the scroll stops moving, the dialog closes and transitioning is cleared, which
			// paint uses to show the right soft key on the credits.
			if( !credits.scroll( -step ) ) {
				closeDialog();
				transitioning = false;
			}
		}
	}
	
	
	
	/**
	 * Handle dialog actions.
	 * 
	 * @param actionIndex Index of selected dialog action.
	 */
	public final void handleAction(int actionIndex) {
		// The superclass handles the action first; the cases below then act on the same code.
		super.handleAction(actionIndex);
		
		switch( actionIndex ) {
			case DIALOG_QUIT_APP:
				Application.exit();
				return;
			case DIALOG_CANCEL:
				return;
			case 5:
				return;
			case 6:
				ArenaSelectScreen.playAnnouncement();
				return;
			case 7:
				challengeScreen.start();
				return;
			case DIALOG_CLOSE:
				closeDialog();
				return;
			case RETRY_STAGE:
				// Restarts the current stage and moves GameApp to state 2.
				returnToMenu(true);
				MatchScreen.startStage(MatchScreen.currentStage);
				GameApp.setState(2);
				return;
			case BACK_TO_SETTINGS:
				GameApp.resetState();
				pendingScreen = settingsMenu;
				getKeyActionQueue();
				return;
			case SOUND_ON:
				soundOn = true;
				// Audio is initialised only when sound is turned on. Both choices then open the
				// main menu unless shouldShowGetMoreGames has shown the operator message, whose
				// dialog returns through RETURN_MAIN_MENU.
				Application.initAudio();
				
				soundIcon.frame = soundOn ? 0 : 1;
				Sound.setEnabled( soundOn );
				Sound.play( 0, 0, true);
				
				if( !shouldShowGetMoreGames() ){
					getKeyQueue();
				}

				break;
			case SOUND_OFF:
				soundOn = false;
				
				soundIcon.frame = soundOn ? 0 : 1;
				Sound.setEnabled( soundOn );
				
				if( !shouldShowGetMoreGames() ){
					getKeyQueue();
				}
				
				break;
			case GET_MORE_GAMES:
				// Sound is disabled and platformRequested is set before the request. A failed
				// request shows the message if there is one, a successful one quits only in mode
				// 1, and an exception here quits.
				Sound.setEnabled( false );
				GameApp.platformRequested = true;

				try {
					System.out.println("Attempting to connect to: " + operatorUrl);

					if (! openUrl(operatorUrl)) {
						if (operatorMessage != null && operatorMessage.length() != 0) {
							System.out.println("Failed to connect, showing error message...");
							showOperatorMessage(false);
						}
					} else if (gmgMode == 1) {
						// GetMoreGames: if the URL could be opened
						// and we're in mode 1, quit the application...
						System.out.println("Connected OK, quitting...");
						this.handleAction(DIALOG_QUIT_APP);
					}
				}
				catch (Exception e) {
					System.out.println("Exception reading app property: "
						+ e);
					this.handleAction(DIALOG_QUIT_APP);
				}
				return;
			case RETURN_MAIN_MENU:
				getKeyQueue();
				break;
			case RESUME_GAME:
				GameApp.setState(2);
				return;
			case NEW_GAME:
				// Clears the saved game of the current mode, resets SaveData and queues the result
				// screen.
				if(mode2 == MODE_QUICK_GAME) {
					GameApp.clearSavedGame("quickgame" );
				} else {
					GameApp.clearSavedGame("challenge" );
				}
				
				SaveData.reset();
				pendingScreen = resultScreen;
				getKeyActionQueue();
				
				return;
			case 23:
				GameApp.restoreGame();
				GameApp.resetState();
				return;
			case 24:
				GameApp.setState(2);
				return;
			default:
				break;
		}
	} // func handleAction( int actionIndex )
	
	
	
	/**
	 * Start new menu transition effects.
	 */
	public final void setMode( int newMode ) {
		// The superclass switches first; each case then adds per-item effects and a timer set to
		// when the last effect ends.
		super.setMode(newMode);
		
		switch(newMode) {
			case 0:
				if(currentScreen2 instanceof MenuScreen) {
					MenuScreen newMenu = ((MenuScreen)currentScreen2);
					newMenu.layout();
					
					int i;
					// Items start 75 apart and each runs 250: with 5 items, the last starts at 300
					// and the timer fires at 550. The main menu uses effect 17 and other menus 16.
					for( i = 0; i < newMenu.items.size(); i++ ) {
						MenuItem item = (MenuItem)(newMenu.items.elementAt(i));
						if( newMenu == mainMenu ) {
							addEffect( item, 17, i * 75, 250 );
						} else {
							addEffect( item, 16, i * 75, 250 );
						}
					}
					addTimer( 1, (i - 1) * 75 + 250 );
					
				} else if( currentScreen2 == challengeScreen ) {
					// The arena screen animates itself, and the timer allows 750.
					challengeScreen.animateIn();
					addTimer( 1, 250 * 3 );
				} else {
					addTimer( 1, 0 );
				}
				break;
			case 1:
				break;
			case 2:
				if(currentScreen2 instanceof MenuScreen) {
					MenuScreen newMenu = ((MenuScreen)currentScreen2);
					newMenu.layout();
					
					// direction is the larger of selectedIndex and size minus selectedIndex, so
					// items further from the selection start first. Example: 5 items with
					// selection 1 give direction 4 and delays of 225 for items 0 and 2, 150 for
					// item 3 and 75 for item 4. The selected item gets no effect, and the timer is
					// 4 * 75 + 250 = 550.
					int direction = newMenu.selectedIndex > newMenu.items.size() -
							newMenu.selectedIndex ? newMenu.selectedIndex :
							newMenu.items.size() - newMenu.selectedIndex;

					for(int i = 0; i < newMenu.items.size(); i++) {
						MenuItem item = (MenuItem)(newMenu.items.elementAt(i));
						if(newMenu.selectedIndex != i) {
							addEffect(
									item, 
									33, 
									(direction - (newMenu.selectedIndex - i < 0 ? -(newMenu.selectedIndex - i) : newMenu.selectedIndex - i)) * 75, 
									250 );
						}
					}
					
					addTimer( 1, direction * 75 + 250 );
					
				} else {
					addTimer(1, 0);
				}
				break;
			case 3:
				if(currentScreen2 instanceof MenuScreen) {
					MenuScreen newMenu = ((MenuScreen)currentScreen2);
					newMenu.layout();
					
					int i;
					// This is the reverse stagger: the last item starts at 0 and the first at
					// (size - 1) * 75.
					for( i = 0; i < newMenu.items.size(); i++ ) {
						addEffect(
							(MenuItem)(newMenu.items.elementAt(i)),
							32,
							(newMenu.items.size() - i - 1) * 75,
							250 );
					}
					// With an empty menu, i is 0 and the timer becomes -75 + 250 = 175.
					addTimer( 1, (i - 1) * 75 + 250 );
				} else {
					addTimer( 1, 0 );
				}
				
				break;
			default:
				break;
		}
	} // func setMode( int newMode )
	
	
	/**
	 * Advances animTimer with the same wrap as update, for use from static code.
	 */
	public static void advanceTimer(){
		if((animTimer += Application.frameTime) > 1000) {
			animTimer -= 1000;
		}
	}
	
	
	/**
	 * Draw the scrolling background, or fill with the background colour.
	 */
	private void drawBackground(Graphics g) {
		if( backgroundImage != null ) {
			// scrollX moves 3 per call and restarts at 0 once past the image width. The anchors 20
			// (TOP|LEFT) and 24 (TOP|RIGHT) place one copy right of scrollX and one left of it,
			// covering the gap.
			if( (scrollX += 3) > backgroundImage.getWidth() ) {
				scrollX = 0;
			}
			g.drawImage(backgroundImage, scrollX, 0, 20);
			g.drawImage(backgroundImage, scrollX, 0, 24);
			return;
		}
		g.setColor(0x3EBDFF);
		g.fillRect(0, 0, Device.width, Device.height);
	}
	
	
	public final void paint(Graphics g) {
		if( ready && !Application.paused ) {
			// Menus are drawn only once barSprite exists, which loadResources provides.
			if( GameApp.state == 1 && barSprite != null ) {
				drawBackground(g);
				// The title is drawn centred at y 2 for menus and the four text panels. Menus also
				// get the bars and selection animation behind their items before super.paint draws
				// the items on top.
				if( currentScreen2 != null && currentScreen2 instanceof MenuScreen
						|| currentScreen2 == versionPanel || currentScreen2 == instructionsPanel
						|| currentScreen2 == rulesPanel || currentScreen2 == creditsScreen ) {
					titleSprite.draw(g, 0, (Device.width - titleSprite.frameWidth(0)) / 2, 2);
					if( currentScreen2 instanceof MenuScreen ) {
						drawSettingsMenu(g, (MenuScreen)currentScreen2);
					}
				}
				super.paint(g);
				
				// frame of the stick hint drawn on the menu bar, -1 for none
				int stickFrame = -1;
				int softKeyY;
				// softKeyY centres the button on the bar when the bar is taller: bar 30 and button
				// 20 give barY + 5. Otherwise the button sits on the bottom edge.
				if( barSprite.frameHeight(0) > frameImage.frameHeight(0) ) {
					softKeyY = barY + (barSprite.frameHeight(0) - frameImage.frameHeight(0) >> 1);
				} else {
					softKeyY = Device.height - frameImage.frameHeight(0);
				}
				// stickFrame picks the hint: 0 on the options operator group, 2 on other menus and
				// 3 on panels with more text than fits.
				if( currentScreen2 != null && currentScreen2 instanceof MenuScreen ) {
					MenuScreen menu = (MenuScreen)currentScreen2;
					if( menu == optionsMenu ) {
						if( menu.getSelectedItem() == operatorGroupItem ) {
							stickFrame = 0;
						} else {
							stickFrame = 2;
						}
					} else {
						stickFrame = 2;
					}
				}
				if( currentScreen2 != null && currentScreen2 instanceof MenuPanel ) {
					MenuPanel panel = (MenuPanel)currentScreen2;
					if( panel.text.contentBounds.height > panel.bounds.height ) {
						stickFrame = 3;
					}
				}
				
				if( currentScreen2 == menuItems ) {
					barSprite.draw(g, 0, 0, barY);
					if( exitAction == -1 ) {
						drawSoftKey(g, 0, "" + Strings.get(65), softKeyY, 0, 0);
					} else {
						drawSoftKey(g, 0, "" + Strings.get(69), softKeyY, 0, 0);
						drawSoftKey(g, 1, "" + Strings.get(70), softKeyY, 0, 1);
					}
				} else if( currentScreen2 == challengeScreen && mode2 == MODE_CHALLENGE_GAME ) {
					barSprite.draw(g, 0, 0, barY);
				} else if( currentScreen2 == textScreen ) {
					barSprite.draw(g, 0, 0, barY);
					drawSoftKey(g, 0, "" + Strings.get(65), softKeyY, 0, 0);
				} else if( currentScreen2 == creditsScreen ) {
					barSprite.draw(g, 0, 0, barY);
					if( !transitioning ) {
						drawSoftKey(g, 1, "" + Strings.get(67), softKeyY, 0, 2);
					}
				} else if( currentScreen2 == gameScreen || currentScreen2 == resultScreen ) {
					if( currentScreen2 == gameScreen && SaveData.stage != 6 ) {
						barSprite.draw(g, 0, 0, barY);
						if( SaveData.unlocked[SaveData.selected] == 1 ) {
							drawSoftKey(g, 0, "" + Strings.get(65), softKeyY, 0, 0);
						}
						if( (state & 1) != 0 ) {
							drawSoftKey(g, 1, "" + Strings.get(67), softKeyY, 0, 2);
						}
					} else if( currentScreen2 == resultScreen ) {
						barSprite.draw(g, 0, 0, barY);
						drawSoftKey(g, 0, "" + Strings.get(65), softKeyY, 0, 0);
						drawSoftKey(g, 1, "" + Strings.get(67), softKeyY, 0, 2);
					} else {
						drawSoftKey(g, 0, " ", softKeyY, 0, 0);
					}
				} else {
					// For other screens the state bits pick the soft keys: bit 1 shows the right
					// key with string 67, and bit 2 shows the left key with 68, or 65 while
					// transitioning. The left key is skipped when a stick hint other than frame 2
					// is shown.
					if( (state & 3) != 0 ) {
						barSprite.draw(g, 0, 0, barY);
					}
					if( (state & 1) != 0 ) {
						drawSoftKey(g, 1, "" + Strings.get(67), softKeyY, 0, 2);
					}
					if( (state & 2) != 0 && (stickFrame == -1 || stickFrame == 2) ) {
						if( transitioning ) {
							drawSoftKey(g, 0, "" + Strings.get(65), softKeyY, 0, 0);
						} else {
							drawSoftKey(g, 0, "" + Strings.get(68), softKeyY, 0, 0);
						}
					}
				}
				if( stickFrame != -1 && stickSprite != null ) {
					stickSprite.draw(g, stickFrame, (Device.width - stickSprite.frameWidth(stickFrame)) / 2,
							barY + (barSprite.frameHeight(0) - stickSprite.frameHeight(stickFrame)) / 2);
				}
			} else if( GameApp.state == 0 ) {
				drawBackground(g);
				if( Application.loaded ) {
					// introShown records that the intro has been painted, which lets
					// handleKeyPress leave it on the next key.
					introShown = true;
					// After a resize, the characters restart off-screen and this frame draws
					// nothing more.
					if( Device.resized ) {
						positionCharacters();
						return;
					}
					int explosionX = Device.width - explosionImage.getWidth() >> 1;
					int explosionY = Device.height - explosionImage.getHeight() >> 1;
					g.drawImage(explosionImage, explosionX, explosionY, 20);
					if( boyImage != null && girlImage != null ) {
						// slide the boy in from the right, then the girl from the left
						int boyTargetX = Device.width - boyImage.getWidth() >> 1;
						// The boy moves left by scaleX(8) per frame until he reaches his centred
						// x. Then the girl's negative x halves each frame and snaps to her centred
						// x once it is -2 or more: -240, -120, -60, -30, -15, -8, -4, -2, then
						// centred.
						if( charX[1] > boyTargetX ) {
							charX[1] -= Device.scaleX(8);
						} else {
							int girlTargetX = Device.width - girlImage.getWidth() >> 1;
							if( charX[0] < girlTargetX ) {
								charX[0] = charX[0] >> 1;
								if( charX[0] >= -2 ) {
									charX[0] = girlTargetX;
								}
							}
						}
						g.drawImage(boyImage, charX[1], charY[1], 20);
						g.drawImage(girlImage, charX[0], charY[0], 20);
					} else {
						// Without the character images, the main menu spans the full screen width.
						mainMenu.bounds.x = 0;
						mainMenu.bounds.width = (short) Device.width;
					}
					// The prompt shows while animTimer is past 500, so it blinks once per cycle.
					if( animTimer > 500 ) {
						short textWidth = textFont.stringWidth("" + Strings.get(8));
						textFont.drawString(g, "" + Strings.get(8),
								(Device.width - textWidth) / 2, Device.scaleY(280), Device.anchor);
					}
				} else {
					super.paint(g);
				}
			}
			// While cheatsTimer is positive, a banner is drawn and the counter drops by one per
			// paint.
			if( cheatsTimer > 0 ) {
				g.setColor(0);
				g.fillRect(0, Device.height / 2 + 6, Device.height, 14);
				textFont.drawString(g, "CHEATS ENABLED", 2, Device.height / 2 + 6, Device.anchor);
				cheatsTimer--;
			}
			return;
		}
		// Before resources are ready, the intro state still paints the superclass and, once the
		// intro has been shown, the background.
		if( GameApp.state == 0 ) {
			super.paint(g);
			if( introShown ) {
				drawBackground(g);
			}
		}
	}
	
	
	/**
	 * Draw the selection animation on the selected item and a bar
	 * behind the other items.
	 */
	public static void drawSettingsMenu(Graphics g, MenuScreen menu){
		// Hidden items get nothing. A visible unselected item gets a bar centred on its bounds
		// unless it is transparent: a bar 30 high on an item 20 high at y 100 is drawn at 95.
		Vector items = menu.items;
		for( int index = 0; index < items.size(); index++ ) {
			MenuItem i = (MenuItem)items.elementAt(index);
			if( !i.hidden ){
				// scrollFraction grows by frameDelta * 10 per visible item and wraps to stay
				// within 0..width<<16.
				scrollFraction += Application.frameDelta*10;
				
				while( scrollFraction < 0 )
					scrollFraction+=(Device.width<<16)+1;
				while( scrollFraction > (Device.width<<16) )
					scrollFraction-=(Device.width<<16)+1;
				
				if( index == menu.selectedIndex ){
					rpaddleSprite.draw(g, 
							posA, 0, 
							i.bounds.y+leftGaugeOffset);
					// posA advances every tickLimitA calls and reverses at 0 and at the last
					// paddle frame, so it runs 0, 1, ..., last, ..., 0; posB below does the same.
					if( ++tickA == tickLimitA ){
							tickA = 0;
							if( ( posA += stepA ) == paddleSprite.frameCount - 1 ||
									posA == 0 )
								stepA = -stepA;
					}
					
					paddleSprite.draw(g, 
							posB, 
							(trackY - paddleSprite.frameHeight(0)),
							i.bounds.y+spinnerOffset);
					
					if( ++tickB == tickLimitB ){
						tickB = 0;
						if( ( posB += stepB ) == paddleSprite.frameCount - 1 ||
								posB == 0 )
							stepB = -stepB;
					}
					
					menuBallSprite.draw(g, 0, 
							barPos, 
							i.bounds.y+pulseSize);
					
					// The ball bounces between a quarter paddle width from the left and half a
					// paddle width before trackY, moving barStep per call.
					if( ( barPos += barStep ) >= trackY - ( paddleSprite.frameWidth(0) >> 1 ) ||
							barPos <= 0 + ( paddleSprite.frameWidth(0) >> 2 ) )
						barStep = -barStep;
					
					// pulseSize doubles 1, 2, 4, 8, 16 and then halves back to 1, shifting the
					// ball vertically.
					if( pulseDir == 1 ){
						if( ( pulseSize <<= 1 )  == 16 )
							pulseDir = 0;
					} else {
						if( ( pulseSize >>= 1 ) == 1 )
							pulseDir = 1;
					}
				} else {
					if( !i.transparent )
					barSprite.draw(g, 
							0, 0, (i.bounds.y-
									(barSprite.frameHeight( 0 )-i.bounds.height)/2));
				}
			}
		}
	}
	
	public static void drawPanel( Graphics g, int x, int startY, int height ) {
		// Draws the border tile at the top and bottom, then enough shadow tiles, clipped to the
		// interior, to fill the space between them. Example: height 100, border 10 and tile 16
		// give an interior of 80 and 80 / 16 + 1 = 6 tiles, the last cut by the clip.
		int desired = ( height-( shadowBorderSprite.frameHeight(0)<<1 ) ) / shadowSprite.frameHeight(0) + 1;
		short tileHeightHalf = shadowBorderSprite.frameHeight(0);
		
		shadowBorderSprite.draw(g, 0, 0, startY);
		shadowBorderSprite.draw(g, 0, 0, startY+height -tileHeightHalf );
		
		startY+=tileHeightHalf;
		
		int[] cliprect = new int[] {
				0,
				startY,
				Device.width,
				height -( tileHeightHalf<<1 )
		};
		
		for( int i=0; i<desired;++i ){
			shadowSprite.drawClipped(g, 0, 0, startY, cliprect );
			startY+=shadowSprite.frameHeight(0);
		}
	}
	
	
	/**
	 * Returns the earliest index of any separator after offset, or -1. The search starts at offset
	 * + 1, so for "A.B/C", offset 0 gives 1 and offset 1 gives 3.
	 */
	private int findSeparator(String s, int offset) {
		int pos = -1;
		
		for (int i = 0; i < separators.length; i++) {
			int index = s.indexOf(separators[i], offset + 1);
			if ((index != -1) && ((index < pos) || (pos == -1))) {
				pos = index;
			}
		}
		
		return pos;
	}
	
	/**
	 * The order here must match loadState exactly: achievement flags, unlocked bytes, allUnlocked,
	 * highScore, volume. Errors are printed and can leave the stream partly written.
	 */
	public static void saveState( DataOutputStream output ){
		try {
			for( int i=0;i<SaveData.achievements.length;++i )
				output.writeBoolean( SaveData.achievements[i] );
			
			output.write( SaveData.unlocked );
			output.writeBoolean( SaveData.allUnlocked );
			output.writeInt( MatchScreen.highScore );
			output.writeInt( Sound.volume );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads back in saveState order; an exception stops midway, leaving only the earlier fields
	 * updated. The icon frame follows soundOn, and the volume is applied through
	 * Sound.setVolume(0, volume).
	 */
	public static void loadState( DataInputStream input ){
		try {
			for( int i = 0; i < SaveData.achievements.length; ++i ) {
				SaveData.achievements[ i ] = input.readBoolean();
			}
			input.read( SaveData.unlocked );
			SaveData.allUnlocked = input.readBoolean();
			MatchScreen.highScore = input.readInt();
			
			int volume = input.readInt();
			if( soundIcon != null ) {
				soundIcon.frame = soundOn ? 0 : 1;
			}
			Sound.setVolume( 0, volume );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Converts unicode escape sequences in the string (for example, "\u00ff")
	 * to normal Unicode characters.
	 * 
	 * @param in a string that may contain escaped unicode characters
	 * @return the string unescaped
	 */
	private static String decodeUnicode(String in)
	{
		// A backslash followed by u and four hex digits becomes one char. A backslash too near the
		// end, or not followed by u, is copied as it is. Invalid hex throws NumberFormatException,
		// which getOperatorProperty turns into null.
		int i=0;
		int length = in.length();
		
		StringBuffer out=new StringBuffer();
		while(i<length)
		{
			char ch = in.charAt(i);
			if(ch=='\\' && i+6<=length && in.charAt(i+1)=='u')
			{
				// this is a unicode escape sequence
				String escape = in.substring(i+2, i+6);
				out.append((char)Integer.parseInt(escape, 16));
				i+=6;
			}
			else
			{
				// a normal character
				out.append(ch);
				i++;
			}
		}
		
		return out.toString();
	}
	
	
	/**
	 * Operator
	 */
	
	private String getOperatorProperty(String p_name) {
		try {
			// For a name N, the lookup order is N-language code, then N-gn, then N itself. The
			// first non-null value is unescaped and returned, and any exception gives null.
			String locale = Strings.getLanguageCode();
			p_name += "-";

			// search for a JAD property
			// corresponding to the current locale...
			String val = ((MIDlet)Application.midlet).getAppProperty(
				p_name+locale);
			if (val == null) {
				// ...otherwise search for the "-gn" property
				val = ((MIDlet)Application.midlet).getAppProperty(
					p_name+"gn");
			}
			// The base lookup strips the dash appended above.
			if (val == null) {
				// ...otherwise search for the base property
				// (e.g. Operator-Logo)
				val = ((MIDlet)Application.midlet).getAppProperty(p_name.substring(0, p_name.length()-1));
			}
			if (val == null) {
				return null;
			}
			
			// Note: all Unicode escaped characters are converted to Unicode
			val = decodeUnicode(val);

			return val;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	private void readOperatorProperties() {
		try {
			// Operator-URL falls back to GameUrl and Operator-Menu to GameLinkName; the prompt,
			// message and menu text are upper-cased.
			operatorUrl = getOperatorProperty("Operator-URL");
			if (operatorUrl == null) {
				operatorUrl = getOperatorProperty("GameUrl");
			}
			operatorPrompt = getOperatorProperty("Operator-Prompt");
			if (operatorPrompt != null) {
				operatorPrompt = operatorPrompt.toUpperCase();
			}
			operatorMessage = getOperatorProperty("Operator-Message");
			if (operatorMessage != null) {
				operatorMessage = operatorMessage.toUpperCase();
			}
			operatorMenu = getOperatorProperty("Operator-Menu");
			if (operatorMenu == null) {
				operatorMenu = getOperatorProperty("GameLinkName");
			}
			if (operatorMenu != null) {
				operatorMenu = operatorMenu.toUpperCase();
			}

			// The operator item label is replaced only when one already exists, as loadResources
			// sets it when adding the item, so a language change refreshes it.
			if (operatorItem.label != null) {
				operatorItem.label = new TextLabel(cursorFont,
					operatorMenu);
			}
		}	
		catch (Exception e) {
			// Any failure here is reported through Application.fatalError(4).
			Application.fatalError(4);
		}
	}
	
	/**
	 * Splits the upper-cased URL into lines so each fits within Device.width - scaleX(16): the
	 * longest fitting prefix ending in a separator is cut off, a space is added, and the rest is
	 * processed again. If no separator fits, the remainder is added whole. With no URL, only the
	 * message appears.
	 */
	private void showOperatorMessage(boolean p_leave) {
		try {
			// With no operatorUrl only the operator message is shown.
			String message = operatorUrl == null ? null : operatorUrl.toUpperCase();
			String result = "";
			
			// break the URL at separators so that each line fits the screen
			while (message != null) {
				int sep = findSeparator(message, 0);
				int prevSeparatorIndex = -1;
				
				// Walks the separators left to right, keeping the last one whose prefix, excluding
				// the separator, is narrower than the limit.
				for (; sep != -1 && textFont.stringWidth(message.substring(0, sep)) < Device.width - Device.scaleX(16);
					sep = findSeparator(message, sep)) {
					prevSeparatorIndex = sep;
				}
				if (prevSeparatorIndex != -1 && textFont.stringWidth(message) > (Device.width - Device.scaleX(16))) {
					result += message.substring(0, prevSeparatorIndex+1) + " ";
					message = message.substring(prevSeparatorIndex+1, message.length());
				} else {
					result += message;
					message = null;
				}
			}
			
			// p_leave picks RETURN_MAIN_MENU for the dialog's action, otherwise DIALOG_CANCEL,
			// with -1 as the second action.
			showDialog(operatorMessage + "\n\n" + result,
				p_leave ? RETURN_MAIN_MENU : DIALOG_CANCEL, -1, true);
		} catch ( Exception e ) {
		}
	}
	
	private boolean shouldShowGetMoreGames() {
		// Only mode 3 without a logo shows the message, returning true so the caller does not open
		// the main menu itself; without a message, the mode drops to 0. All other cases return
		// false.
		if( (gmgMode == 3) && (operatorLogo == null ||
			operatorLogo.length() == 0) ){
			if( operatorMessage != null && operatorMessage.length() != 0 ){
				System.out.println("GetMoreGames: showing screen");
				this.showOperatorMessage(true);
				return true;
			}
			// Error: disable the screen
			System.out.println("GetMoreGames: error reading Operator-Message from JAD");
			gmgMode=0;
		}
		System.out.println("GetMoreGames: Message not active");
		System.out.println("gmgMode=" + gmgMode + " gmgLogo=" + operatorLogo);
		return false;
	}
	
	/**
	 * Returns true when platformRequest throws nothing; ConnectionNotFoundException and any other
	 * exception are printed and give false.
	 */
	private static boolean openUrl(String url) {
		try {
			((MIDlet)Application.midlet).platformRequest(url);
			return true;
		} catch(ConnectionNotFoundException e) {
			System.out.println(e.toString());
		} catch(Exception e) {
			System.out.println(e.toString());
		}
		return false;
	}
} // class
