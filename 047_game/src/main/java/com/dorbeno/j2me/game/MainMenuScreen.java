package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Gfx;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.GuiFont;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.gui.image.SpriteImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.GridLayout;
import com.dorbeno.j2me.lib.gui.layout.GuiCanvas;
import com.dorbeno.j2me.lib.gui.layout.Menu;
import com.dorbeno.j2me.lib.gui.layout.ScrollView;
import com.dorbeno.j2me.lib.gui.layout.TextView;
import com.dorbeno.j2me.lib.gui.layout.Widget;
import com.dorbeno.j2me.lib.snd.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.Localization;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the main menu of the game. Also handles the options and high score listing.
 */
public final class MainMenuScreen extends GuiCanvas {
	
	
	public static MainMenuScreen instance;
	public MapScreen mapScreen = null;
	public GameSequence gameSequence = null;
	

	//-----------------------------------
	 // Operator messages
	 //-----------------------------------	
	public static MenuItem moreGamesItem = new MenuItem(true);
	
	public static int operatorMode = 1;  // 1 : link to other game
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenu = null;
	
	String[] urlDelimiters = {"/", "?", "."};
	StringBuffer textBuffer = new StringBuffer();  // buffer for parsing unicode strings

	// Main screen layout holding the title image and the current screen
	public static GridLayout layout = new GridLayout(4);
	public Control titleControl;

	// Menus
	public static Menu mainMenu = new Menu();
	public static Menu optionsMenu = new Menu();
	public static Menu cheatMenu = new Menu();
	public static Menu difficultyMenu = new Menu();
	public static Menu levelMenu = new Menu();
	public static Menu creditsMenu = new Menu();
	public static Menu mapMenu = new Menu();

	public static GridLayout highScoreLayout = new GridLayout(5);

	// Title image control
	private static SpriteImage titleIconControl;

	// Menu sprites
	public static SpriteSheet menuFont;
	public static Sprite cursorStick;	
	public static Sprite titleImage;
	public static Sprite menuCursor;
	public static Sprite leftTriangle;
	public static Sprite rightTriangle;

	public Image background = null;
	public int menuAlignment = 1;
	public static int canvasWidth = 320;
	public static int canvasOffset = 0;
	
	//-----------------------------------
	// Menu display flags
	//-----------------------------------

	boolean titleShown = false;

	//-----------------------------------
	// Display properties
	//-----------------------------------

	// High score table columns
	private static TextView scoreHeader = new TextView();
	private static TextView rankColumn = new TextView();
	private static TextView nameColumn = new TextView();
	private static TextView scoreColumn = new TextView();
	private static Menu languageMenu = new Menu();
	
	// Menu items
	private static MenuItem languageButton = new MenuItem(languageMenu);
	private static MenuItem languageHeader = new MenuItem(false);
	private static MenuItem[] languageItems;
	private static ScrollView helpText = new ScrollView();
	private static ScrollView scoreText = new ScrollView();
	private static ScrollView aboutText = new ScrollView();
	public static TextView creditsText = new TextView();

	static {
		// item created but never stored
		new MenuItem(false);
	}
	
	public static MenuItem newGameButton = new MenuItem(true);
	private static MenuItem optionsButton = new MenuItem(true);
	
	private static MenuItem cheatMenuButton = new MenuItem(true);
	private static MenuItem helpButton = new MenuItem(true);  
	
	public static MenuItem easyItem = new MenuItem(false);
	public static MenuItem normalItem = new MenuItem(true);
	public static MenuItem hardItem = new MenuItem(true);
	
	public static MenuItem levelHeader = new MenuItem(false);
	public static MenuItem[] levelButtons = new MenuItem[16];
	
	public static MenuItem creditsButton = new MenuItem(creditsMenu);
	public static MenuItem creditsHeader = new MenuItem(false);
	
	public static MenuItem mapButton = new MenuItem(mapMenu);
	public static MenuItem mapHeader = new MenuItem(false);
	
	public static MenuItem[] missionButtons = new MenuItem[1];
	
	private static MenuItem optionsHeader = new MenuItem(false);
	
	public static MenuItem soundToggle = new MenuItem(true);
	public static MenuItem vibrateToggle = new MenuItem(true);
	private static MenuItem resetScoresItem = new MenuItem(true);
	private static MenuItem cheatHeader = new MenuItem(false);
	private static MenuItem cheatHelpButton = new MenuItem(helpText);
	private static MenuItem cheatScoresButton = new MenuItem(scoreText);
	public static MenuItem cheatCreditsButton = new MenuItem(creditsText);
	private static MenuItem cheatButton = new MenuItem(true);
	private static MenuItem cheatAboutButton = new MenuItem(aboutText);

	// Icons
	private static SpriteImage soundIcon;
	private static SpriteImage vibrateIcon;
	
	// Icon labels
	private static TextImage soundLabel;
	private static TextImage vibrateLabel;

	//-----------------------------------
	// Menu state
	//-----------------------------------

	public static int selectedIndex = -1;

	public static boolean menuFlag = false;

	//-----------------------------------
	// Menu cursor animation
	//-----------------------------------

	private static int cursorTimer = 0;
	private static int cursorFrame = 0;

	private static int animTimer = 0;

	//-----------------------------------
	// Data store properties
	//-----------------------------------
	
	// Mode of the last game started (0 or 1)
	public static int lastMode = 0;
	
	public static boolean soundOn = false;
	public static boolean vibrateOn = true;
	public static boolean optionFlag = true;

	private static int pendingResult = -1;
	
	/**
	 * 
	 * Creates the menu screen and registers it as the instance.
	 */
	public MainMenuScreen() {
		instance = this;
	}

	/**
	 * 
	 * Goes back and shows the map screen.
	 */
	public final void refreshMenu() {
		goBack(true);
		showScreen(mapScreen, true);
	}

	/**
	 * 
	 * Loads the title image for the current language.
	 */
	public final void loadTitleImage() {
		if (Localization.getLanguage() == 0) {
			titleImage = Sprite.load("/menu-title_en_00.png");
		} else if (Localization.getLanguage() == 1) {
			titleImage = Sprite.load("/menu-title_fr_00.png");
		} else if (Localization.getLanguage() == 2) {
			titleImage = Sprite.load("/menu-title_it_00.png");
		} else if (Localization.getLanguage() == 3) {
			titleImage = Sprite.load("/menu-title_de_00.png");
		} else if (Localization.getLanguage() == 4) {
			titleImage = Sprite.load("/menu-title_es_00.png");
		}
	}
	
	/**
	 * 
	 * Import fonts etc. and initialise menus
	 */
	public final void loadFontsAndMenus() {
		
		SpriteSheet smallFont = new SpriteSheet("/smallfont.is", true);
		smallText = new GuiFont(smallFont, "smallfont");

		SpriteSheet mediumFont = new SpriteSheet("/mediumfont.is", true);
		// Falls back to the small font when the medium sheet has no "mediumfont" sprite.
		if (mediumFont.getSprite("mediumfont") != null) {
			mediumText = new GuiFont(mediumFont, "mediumfont");
			mediumText.spacingX = 0;
			mediumText.spacingY = 0;
		} else {
			mediumText = smallText;
		}

		mediumText.colorIndex = 0;
		smallText.colorIndex = 0;

		titleText =  new GuiFont(smallText);
		titleText.colorIndex = -1;

		loadTitleImage();
		
		menuFont = new SpriteSheet("/menu.is", true);

		iconImg = menuFont.getSprite("button-icon"); 
		cursorStick = menuFont.getSprite("stick");
		leftTriangle = menuFont.getSprite("left-tri"); 
		rightTriangle = menuFont.getSprite("right-tri");
		menuCursor = menuFont.getSprite("menu-cursor");

		new SpriteImage(leftTriangle, 0);
		new SpriteImage(rightTriangle, 0);
		
				
		Application.flushImages();
		loadSplashImage("/slglogo.png"); 
		
		titleIconControl = new SpriteImage(titleImage, 0);
		titleControl  = new Control();

		// The bottom bar is as tall as the larger of the title font and the button icon's frame 2.
		titleControl.bounds.height = (titleText.getHeight() > iconImg.getHeight(2)) ? titleText.getHeight() : iconImg.getHeight(2);
		
		
		// Set up the screen layout
		layout.listener = this;
		// Row 2 carries weight 6 and holds the current screen; onScreenChanged changes rows 0 and
		// 1.
		layout.setRow(0, 1, -1);
		layout.setRow(1, 1, 1);
		layout.setRow(2, 2, 6);
		layout.setRow(3, 1, -1);
		layout.setCell(0, 0, titleIconControl, 1, 3);
		layout.setCell(3, 0, titleControl, 1, 0);

		// Initialise layouts
		Application.logMemory("MEM BEFORE MAPSCREEN");

		try {
			mapScreen = new MapScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Application.logMemory("MEM BEFORE GAMESEQ");
		
		try
		{
			gameSequence = new GameSequence();
			gameSequence.bounds.y = 0 ;
			// The sequence fills the screen above the soft-key bar.
			gameSequence.bounds.height = (short)(Gfx.screenHeight - softKeyHeight);
		}
 
		catch (Exception e)
		{
			e.printStackTrace();
		}

		for (int i = 0; i < 16; i++) {
			levelButtons[i] = new MenuItem(true);
			 
		}

		languageItems = new MenuItem[Localization.LANG_COUNT];
		for (int i = 0; i < Localization.LANG_COUNT; i++) {
			languageItems[i] = new MenuItem(true);
		}
		
		for (int i = 0; i < missionButtons.length; i++) {
			missionButtons[i] = new MenuItem(true);
		}

		scoreHeader.alignment = 257;
		rankColumn.alignment = scoreColumn.alignment = nameColumn.alignment = 256;
		scoreHeader.doLayout();
		highScoreLayout.setRow(0, 1, 1);
		highScoreLayout.setRow(1, 1, -1);
		highScoreLayout.setRow(2, 1, 1);
		highScoreLayout.setRow(3, 3, -1);
		highScoreLayout.setRow(4, 1, 1);

		highScoreLayout.setCell(1, 0, scoreHeader, -1, 3);
		highScoreLayout.setCell(3, 0, rankColumn, 1, 0);
		highScoreLayout.setCell(3, 1, nameColumn, 1, 0);
		highScoreLayout.setCell(3, 2, scoreColumn, 1, 0);

		// Initialise main menu

		initMenuTexts();

		optionsMenu.addItem(optionsHeader);
		optionsMenu.addItem(soundToggle);
		optionsMenu.addItem(vibrateToggle);
		optionsMenu.addItem(cheatButton);
		optionsMenu.addItem(resetScoresItem);
		optionsMenu.addItem(languageButton);
		
		languageMenu.addItem(languageHeader);
		
		for (int i = 0; i < Localization.LANG_COUNT; i++) {
			languageMenu.addItem(languageItems[i]);
		}
		
		optionsMenu.doLayout();
		
		mainMenu.addItem(newGameButton);
		mainMenu.addItem(creditsButton);
		mainMenu.addItem(optionsButton);
		mainMenu.addItem(cheatMenuButton);
		mainMenu.addItem(cheatAboutButton);
		
		creditsMenu.addItem(creditsHeader);
		creditsMenu.addItem(mapButton);
		
		
		// Errors from the operator settings are ignored so the menu still loads.
		try {
			readOperatorConfig();
		} catch (Exception e) {
		}
		
		mainMenu.addItem(helpButton);
		difficultyMenu.addItem(easyItem);
		difficultyMenu.addItem(normalItem);
		difficultyMenu.addItem(hardItem);
		
		levelMenu.addItem(levelHeader);
		
		for (int i = 0; i < levelButtons.length; i++) {
			levelMenu.addItem(levelButtons[i]);
		}		
		
		mapMenu.addItem(mapHeader);
		
		for (int i = 0; i < missionButtons.length; i++) {
			mapMenu.addItem(missionButtons[i]);
		}
		
		Application.logMemory("MEM AFTER STARTUP");
	}
	
	/**
	 * 
	 * Sets the text of all menu entries.
	 */
	public final void initMenuTexts() {
		
		loadOperatorSettings();
		
		// Set text for main menu/ map labels etc

		levelHeader.content = new TextImage(smallText, "" + Localization.getText(41) + "");
		for (int i = 0; i < levelButtons.length; i++) {
			levelButtons[i].content = new TextImage(smallText, "Let's go !");
		}
		
		newGameButton.content = new TextImage(smallText, "" + Localization.getText(24) + "");
		optionsButton.content = new TextImage(smallText, "" + Localization.getText(27) + "");
		cheatMenuButton.content = new TextImage(smallText, "" + Localization.getText(28) + "");
		helpButton.content = new TextImage(smallText, "" + Localization.getText(29) + "");
		
		easyItem.content = new TextImage(mediumText, "" + Localization.getText(40) + "");
		normalItem.content = new TextImage(smallText, "" + Localization.getText(41) + "");
		hardItem.content = new TextImage(smallText, "" + Localization.getText(42) + "");
		
		GuiFont font = smallText;
		creditsButton.content = new TextImage(font, "" + Localization.getText(26) + "");
		creditsHeader.content = new TextImage(mediumText, "" + Localization.getText(30) + "");

		mapButton.content = new TextImage(font, "" + Localization.getText(31) + "");
		mapHeader.content = new TextImage(mediumText, "" + Localization.getText(35) + "");
		
		for (int i = 0; i < missionButtons.length; i++) {
			missionButtons[i].content = new TextImage(font, "" + Localization.getText(41) + "");
		}

		for (int i = 0; i < Localization.LANG_COUNT; i++) {
			languageItems[i].content = new TextImage(smallText, Localization.LANG_STRING[i]);
		}
		
		languageHeader.content = new TextImage(mediumText, "" + Localization.getText(47) + "");
		languageButton.content = new TextImage(smallText, "" + Localization.getText(47) + "");
		
		optionsHeader.content = new TextImage(mediumText, "" + Localization.getText(27) + "");
		new TextImage(smallText, " " + Localization.getText(44) + " ");
		soundLabel = new TextImage(smallText, "" + Localization.getText(45) + " ");
		soundIcon = new SpriteImage(iconImg, soundOn ? 0 : 1);
		GridLayout row;
		row = new GridLayout(1);
		row.setRow(0, 2, -1); 
		row.setCell(0, 0, soundLabel, -1, 2);
		row.setCell(0, 1, soundIcon, -1, 2);
		row.doLayout();		
		soundToggle.content = row;
		
		vibrateLabel = new TextImage(smallText, "" + Localization.getText(46) + " ");
		vibrateIcon = new SpriteImage(iconImg, vibrateOn ? 0 : 1);
		
		row = new GridLayout(1);
		row.setRow(0, 2, -1); 
		row.setCell(0, 0, vibrateLabel, -1, 2);
		row.setCell(0, 1, vibrateIcon, -1, 2);
		row.doLayout();		
		vibrateToggle.content = row;
		
		cheatButton.content = new TextImage(smallText, "" + Localization.getText(292) + "");
		resetScoresItem.content = new TextImage(smallText, "CHEAT: RESET HISCORES");
		
		cheatHeader.content = new TextImage(mediumText, "" + Localization.getText(28) + "");
		cheatHelpButton.content = new TextImage(smallText, "" + Localization.getText(48) + "");
		cheatAboutButton.content = new TextImage(smallText, "" + Localization.getText(51) + "");
		
		helpText.textView.alignment = 1;
		scoreText.textView.alignment = 1;
		
		cheatScoresButton.content = new TextImage(smallText, "" + Localization.getText(49) + "");
		cheatCreditsButton.content = new TextImage(smallText, "" + Localization.getText(50) + "");
		
		creditsText.alignment = 1;
		aboutText.textView.alignment = 1;
	}
	
	/**
	 * 
	 * Initialise texts for about text view.
	 */
	public final void initAboutTexts() {
		Application.clearKeys();
		aboutText.textView.clear();
		aboutText.textView.append(mediumText, "" + Localization.getText(56) + "");
		aboutText.textView.append(smallText, "" + Localization.getText(57) + "V" + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
		aboutText.textView.append(smallText, "" + Localization.getText(58) + "\n\n");
		aboutText.textView.append(smallText, "" + Localization.getText(60) + "\n\n");
	}
	
	/**
	 * 
	 * Initialise texts for help text view.
	 */
	public final void initHelpTexts() {
		Application.clearKeys();
		helpText.textView.clear();
		
		helpText.textView.append(mediumText,"\n" + Localization.getText(48) + "\n");
		helpText.textView.append(smallText,"" + Localization.getText(52) + "\n\n");
	
	}
	
	/**
	 * 
	 * Initialise texts for score view.
	 */
	public final void initScoreTexts() {
		Application.clearKeys();
		scoreText.textView.clear();
		scoreText.textView.append(mediumText,"\n" + Localization.getText(49) + "\n");
		scoreText.textView.append(smallText,"" + Localization.getText(53) + "");
		scoreText.textView.append(smallText,"" + Localization.getText(54) + "");
		scoreText.textView.append(smallText,"" + Localization.getText(9) + "");
		scoreText.textView.append(smallText,"" + Localization.getText(10) + "");
		scoreText.textView.append(smallText,"\n\n" + Localization.getText(254) + "\n-------------\n");
		scoreText.textView.append(smallText,"\n" + Localization.getText(273) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(255) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(274) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(258) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(276) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(259) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(277) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(260) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(278) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(261) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(279) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(262) + "\n\n");
		scoreText.textView.append(smallText,"" + Localization.getText(280) + "\n\n");
	}
	
	/**
	 * 
	 * Initialise texts for credits view.
	 */
	public final void initCreditsText() {
		Application.clearKeys();
		int inc;
		String pre = "";

		// Find distance to title image bottom
		inc = titleControl.bounds.y - titleImage.getHeight(0);
		// Add blank lines to fill this space
		while (inc > 0) {
			inc -= mediumText.getHeight();
			pre += "\n";
		}

		creditsText.clear();
		creditsText.append(mediumText, "\n\n\n\n\n\n\n");
		creditsText.append(smallText, "***\n\n");
		creditsText.append(mediumText, "" + Localization.getText(61) + "");
		creditsText.append(smallText, "\n\n***\n\n\n");
		creditsText.append(smallText,  "" + Localization.getText(62) + "");
		creditsText.append(smallText,  "\n\n\n***\n\n\n");
		creditsText.append(mediumText, "" + Localization.getText(50) + "\n\n\n");
		creditsText.append(smallText,  "" + Localization.getText(67) + "\n\n");
		creditsText.append(smallText,  "Alan Frost\nSam Porter\n\n\n");
		creditsText.append(smallText,  "" + Localization.getText(64) + "\n\n");
		creditsText.append(smallText,  "Chris Dale\nRobin Hale\n\n\n");
		creditsText.append(smallText,  "" + Localization.getText(65) + "\n\n");		
		creditsText.append(smallText,  "Jamie Cole\n\n\n");
		creditsText.append(smallText,  "" + Localization.getText(66) + "\n\n");		
		creditsText.append(smallText,  "Chris Dale\n\n\n");
		creditsText.append(smallText,  "" + Localization.getText(68) + "\n\n");		
		creditsText.append(smallText,  "Sam Porter\nChris Dale\n\n\n");
		creditsText.append(smallText,  "" + Localization.getText(69) + "\n\n");		
		creditsText.append(smallText,  "Pat Quinn\nDrew Lane");
		creditsText.append(mediumText, "\n"); // to leave some gap at the end
		creditsText.append(smallText,  "***\n\n");
			
		// Pad out screen
		creditsText.append(mediumText, pre);
	}
	
	/**
	 * 
	 * Hides the reset-scores cheat item unless cheats are enabled.
	 */
	private void updateSoundToggle() {
		resetScoresItem.hidden = !Gfx.cheatsEnabled;
	}
	
	/**
	* 	
	* Makes all difficulty menu items visible.
	*/
	private void resetCheatToggles() {
		easyItem.hidden = false;
		normalItem.hidden = false;
		hardItem.hidden = false;
		difficultyMenu.doLayout();
	}
	
	/**
	 * 
	 * Returns the text for a mode.
	 * 
	 * @param mode
	 *            The index of the mode
	 * @return The text that will be displayed for the given mode
	 */
	private static String getModeLabel(int mode) {
		switch (mode) {
		case 0:
			return "" + Localization.getText(33) + "";
		case 1:
			return "" + Localization.getText(34) + "";
		default:
			return "";
		}
	}

	/**
	 * 
	 * Returns the text for a difficulty setting.
	 * 
	 * @param difficulty
	 *            The difficulty setting.
	 * @return The text that will be displayed for the given difficulty setting.
	 */
	private static String getDifficultyLabel(int difficulty) {
		switch (difficulty) {
		case 0:
			return "" + Localization.getText(70) + "";
		case 1:
			return "" + Localization.getText(71) + "";
		default:
			return "";
		}
	}

	/**
	 * 
	 * Formats a given score to be suitable for displaying in the main menu
	 * text.
	 * 
	 * @param score
	 *            An integer value representing a score
	 * @return A string representing a displayable version of the given score.
	 */
	public static final String formatScore(int score) {

		// Splits the score into groups of three digits; 1234567 gives lower 567, upper 234, extra
		// 1.
		int lower = score % 1000;
		int upper = (score / 1000) % 1000;
		int extra = score / 1000000;

		String str = "";
		// Inner groups are zero-padded only when a higher group exists, so 1005 becomes 1,
		// separator, 005.
		str += (upper + extra) > 0 ? Application.padNumber(lower, 3, '0') : "" + lower;
		if ((upper + extra) > 0) {
			str = ("" + (extra > 0 ? Application.padNumber(upper, 3, '0') : upper + "")
					+ "" + Localization.getText(15) + "" + str);
		}
		if (extra > 0) {
			str = ("" + extra + "" + Localization.getText(15) + "" + str);
		}

		return str;
	}

	/**
	 * 
	 * Formats a given score in a compact form (millions or thousands).
	 * 
	 * @param score
	 *            An integer value representing a score
	 * @return A string representing a displayable version of the given score.
	 */
	public static final String formatCompactScore(int score) {
		// Compact form: 1,250,000 gives "1.2M ", 150,000 gives "150K ", and scores up to 100,999
		// use the full format.
		int upper = (score / 1000) % 1000;
		int extra = score / 1000000;

		String str = null;

		if (extra > 0) {
			str = "" + extra;
			// Only one decimal digit is shown, and only when the thousands group is at least 100.
			if (upper > 99) {
				str += "." + (upper / 100);
			}
			str += "M ";
		} else if (upper > 100) {
			str = "" + upper + "K ";
		} else {
			str = formatScore(score);
		}

		return str;
	}

	/**
	 * 
	 * Sets the content of the high score labels.
	 * 
	 * @param level
	 *            The level whose high scores are to be displayed.
	 */
	public final void buildLevelScores(int level) {
		String n, s;
		int i;
		TextView rank = rankColumn, name = nameColumn, money = scoreColumn,
				header = scoreHeader;

		i = smallText.getHeight();
		rank.lineSpacing = name.lineSpacing = money.lineSpacing = (short) i;
		rank.clear();
		name.clear();
		money.clear();
		header.clear();
		s = "" + Localization.getText(35) + "";
		header.append(mediumText, "\n" + s + "");
		header.doLayout();
		n = "";
		s = "";
		// Names and scores are built as newline-separated columns that line up row by row, using
		// the shared line spacing set above.
		for (i = 0; i < GameApp.highScores.getCount(level); i++) {
			n += GameApp.highScores.getName(level, i) + "\n";
			s += formatCompactScore(GameApp.highScores.getScore(level, i)) + "\n";
		}

		// Rank labels are always 1 to 5, however many scores the level holds.
		rank.append(smallText, "    1\n    2\n    3\n    4\n    5");
		money.append(smallText, s);
		name.append(smallText, n);
		rank.doLayout();
		name.doLayout();
		money.doLayout();

		highScoreLayout.doLayout();
	}

	
	/**
	 * 
	 * Prepares the title screen.
	 */
	public final void prepareGameStart() {
		Application.flushImages();
		Application.clearKeys();
		this.splashImage = null;
		Application.collectGarbage();
		this.splashImage = SpriteSheet.loadImage("/title_bg.png");
		titleShown = true;
		this.menuState = -1;
		this.infoFlags = 4;
	}
	
	/**
	 * 
	 * Shows the main menu.
	 */
	public final void startGame() {
		GameApp.inMenu = true;
		GameApp.levelStarted = false;
		GameApp.levelComplete = false;
		GameApp.gameOverShown = false;
		GameApp.gameMode = 0;
		GameApp.menuTimer = 0;
		setRootMenu(mainMenu);
		this.menuState = 0;
	}

	/**
	 * 
	 * Sets up the layout and info flags for the newly shown screen.
	 * 
	 * @param screen
	 *            The screen being shown.
	 */
	public final void onScreenChanged(Widget screen) {
		// The game screen bypasses the main layout; every other screen goes into row 2.
		if (screen != GameApp.gameScreen) {
			// Put the screen into the main layout
			layout.setCell(2, 0, screen, 3, 3);
			// Clears the second cell of row 2 so a screen left from before does not stay drawn
			// beside the new one.
			layout.setCell(2, 1, null, 1, 0);

			if (screen instanceof Menu) {
				Menu menu = (Menu)screen;
				menu.alignment = menuAlignment;
			}
			// Move main image of screen
			if (screen == gameSequence) {
				// The game sequence hides the title rows; text views keep only row 0 shrinkable
				// and remove row 1.
				layout.setRowWeight(0, 0, 0);
				layout.setRowWeight(1, 0, 0);
			} else if (screen == highScoreLayout
					|| screen instanceof TextView
					|| screen instanceof ScrollView) {
				layout.setRowWeight(0, -1, 0);
				layout.setRowWeight(1, 0, 0);
			} else {
				layout.setRowWeight(0, -1, 0);
				layout.setRowWeight(1, 1, 0);
			}

			layout.doLayout();
		}

		if (screen instanceof Menu) {
			Menu menu = (Menu) screen;
			// Resetting the index before selectFirst makes each menu open on its first selectable
			// item.
			menu.selectedIndex = -1;
			menu.selectFirst();
			if (menu == mainMenu) {
				this.infoFlags = 2;
			} else {
				this.infoFlags = 3;
			}
			updateSelectionIndex();
		}
		if (screen instanceof ScrollView || screen instanceof TextView) {
			if (menuFlag) {
				this.infoFlags = 2;
			} else {
				this.infoFlags = 1;
			}
		}

		if (screen == aboutText || screen == helpText || screen == scoreText) {
			this.infoFlags = 1;
		}
		if (screen == aboutText) {
			initAboutTexts();
		}
		if (screen == helpText) {
			initHelpTexts();
		}
		if (screen == scoreText) {
			initScoreTexts();
		}
		if (screen == creditsText) {
			this.infoFlags = 1;
			initCreditsText();
		}
		if (screen == messageBox) {
			// The message box always shows the confirm key, plus the back key when a back command
			// exists.
			this.infoFlags = 2
					| (backCommand == -1 ? 0 : 1);
		}
		if (screen == highScoreLayout) {
			this.infoFlags = 1;
		}
		if (screen == mainMenu) {
			selectedIndex = -1;
			optionsButton.hidden = false;
		}
	}

	/**
	 * 
	 * Starts the game sequence, or first shows the pending mission message.
	 */
	public final void startNewGame() {
		lastMode = 1;
		if (GameApp.missionPending) {
			GameApp.updateProgress();
			pendingResult = 1;
			showMessage("" + Localization.getText(78) + " "
					+ (GameApp.currentLevel + 1) + "" + Localization.getText(79) + "\n\n" + Localization.getText(0) + "", 8,
					7, true);
		} else {
			Application.clearKeys();
			GameSequence.resetRound();
			showScreen(gameSequence, true);
		}
	}

	/**
	 * 
	 * Shows a dialog asking whether the user wants to switch to the given
	 * mode.
	 * 
	 * @param result
	 *            The mode to switch to.
	 */
	public final void showModeDialog(int result) {
		pendingResult = result;
		showMessage("" + Localization.getText(81) + " "
				+ getModeLabel(result) + " " + Localization.getText(82) + " " + getDifficultyLabel(lastMode) + ". "
				+ Localization.getText(83) + "", 7, 5, false);
	}
	
	/**
	 * 
	 * Handles a selected menu item.
	 */
	public final void onItemSelected(Widget screen,
			MenuItem item) {

		if (item == moreGamesItem) {
			showHelpText();
		}
		
		if (screen == mainMenu) {		
			if (item == newGameButton) {				
				resetCheatToggles();
				showScreen(difficultyMenu, true);
			}
			if (item == cheatMenuButton) {		
				// The cheat menu is rebuilt on each visit, so its items are added to a fresh menu
				// every time.
				cheatMenu = new Menu();
				cheatMenu.addItem(cheatHeader);
				cheatMenu.addItem(cheatHelpButton);
				cheatMenu.addItem(cheatScoresButton);				
				cheatMenu.addItem(cheatCreditsButton);				
				cheatMenu.doLayout();
								
				showScreen(cheatMenu, false);
			}
			if (item == optionsButton) {
				updateSoundToggle();
				showScreen(optionsMenu, false);
			}
						
			if (item == helpButton) {
				showMessage("" + Localization.getText(76) + "", 2, 3, false);
			}
		}		
		
		if (screen == difficultyMenu) {
			if (item == normalItem) {
				selectedIndex = 1;

				// A new normal game starts at once unless the last mode was 1 and a saved game
				// exists, in which case a switch dialog is asked first.
				if (lastMode != 1
						|| !GameApp.gameScreen.hasSavedGame()) {
					GameApp.unknownItem = false;

					// About a 14 percent chance, for values 1 to 14 out of 100, to set unknownItem
					// for this game.
					if (MathUtil.random(1, 100) < 15) {
						GameApp.unknownItem = true;
					}
					
					Application.clearKeys();
					GameApp.gameMode = 0;

					lastMode = 0;
					GameApp.gameScreen.startNew();
					this.showScreen(GameApp.gameScreen, true);
				} else {
					showModeDialog(0);
				}
			}
			if (item == hardItem) {
				GameApp.updateProgress();
				if(GameApp.sequenceCount > 0) {
					GameApp.traitsSeeded = false;
				}
				GameApp.currentLevel = GameApp.startLevel;
				selectedIndex = 0;
				if (lastMode != 0
						|| !GameApp.gameScreen.hasSavedGame()) {
					GameApp.reset(false);
					// No game start while a transition is running.
					if (!transitioning) {
						startNewGame();
					}
				} else {
					showModeDialog(1);
				}
			}
		}
		
		if (screen == mapMenu) {
			for (int i = 0; i < missionButtons.length; i++) {
				if (item == missionButtons[i]) {					
					buildLevelScores(i);
					showScreen(highScoreLayout, true);
				}
			}
		}
		
		if (screen == optionsMenu) {
			if (item == soundToggle) {
				soundOn = !soundOn;
				soundIcon.frame = soundOn ? 0 : 1;
				Sound.setEnabled(soundOn); 
				
				if (currentScreen instanceof Menu) {
					Sound.play(0, 0, true, 0, 100);
				} else {
					GameApp.gameScreen.updateMusic();
				}				
			}	
			
			if (item == vibrateToggle) {
				vibrateOn = !vibrateOn;
				vibrateIcon.frame = vibrateOn ? 0 : 1;
				if (vibrateOn) {
					Application.display.vibrate(100);
				}
				
			}
					
			if (item == resetScoresItem) {
				showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
			} else if (item == cheatButton) {
				showMessage("" + Localization.getText(293) + "", 27, 3, false);
			}			
		}
		
		if (screen == languageMenu) {
			for (int i = 0; i < Localization.LANG_COUNT; i++) {
				if (item == languageItems[i]) {					
					Localization.setLanguage(i);
					// Texts are rebuilt both before and after the game screen reloads its texts.
					initMenuTexts();
					GameApp.gameScreen.reloadTexts();
					initMenuTexts();
					languageMenu.doLayout();
					// The title sprite is reloaded for the new language and handed to the existing
					// title control.
					titleImage = null;
					loadTitleImage();
					titleIconControl.setSprite(titleImage, 0);
					repaint();
					GameApp.saveSettings();
				}
			}						
		}

	}

	/**
	 * 
	 * Scrolls the given view while the scroll keys are held.
	 */
	private void scrollMenu(ScrollView layout) {
		int speed, dy;
		int time = Gfx.frameTime;

		// If the content is larger than the view window
		if (layout.textView.contentBounds.height > layout.bounds.height) {
			// fixed-point products of 0x800000, frameTime and frameDelta
			speed = ((0x800000 ^ time) & 0x8000000) != 0 ? -(int) (-8388608L * time >> 16)
					: (int) (8388608L * time >> 16);
			// Same signed product again, scaling the speed by frameDelta to get this frame's pixel
			// step.
			dy = ((Application.frameDelta ^ speed) & 0x8000000) != 0
					? -(int) ((long) -Application.frameDelta * speed >> 16)
					: (int) ((long) Application.frameDelta * speed >> 16);
			if (Gfx.isKeyDown(1)) {
				layout.textView.scroll(dy);
			
			} else if (Gfx.isKeyDown(8)) {
				layout.textView.scroll(-dy);
			}
			// The scroll bar shows the negated text offset, as the offset grows negative when
			// scrolling down.
			layout.scrollBar.setValue(-layout.textView.scrollOffset);
		}
	}

	/**
	 * 
	 * Updates the current screen.
	 */
	public final void updateScreen() {
		if (currentScreen == null) {
			showTitleScreen();
			super.updateScreen();
			return;
		} 
		
		// Nothing to update during a screen transition
		if (transitioning) {
			return;
		}
		animTimer += Application.frameMillis;
		if (animTimer > 1000) {
			animTimer -= 1000;
		}

		// Info flag 4 is set by prepareGameStart; while it holds, any key leaves the screen.
		if ((this.infoFlags & 4) != 0) {
			// check for any key
			if (Gfx.isKeyPressed(0xfffff)) {
				goBack(true);
			}
		}

		if (currentScreen instanceof ScrollView) {
			scrollMenu((ScrollView) currentScreen);
		}

		if (currentScreen == gameSequence) {
			scrollMenu(GameSequence.layoutRoot);
		}

		if (currentScreen == creditsText) {
			TextView credits = (TextView) currentScreen;
			// Scroll credits
			int speed = ((0x400000 ^ Gfx.frameTime) & 0x8000000) != 0
					? -(int) (-4194304L * Gfx.frameTime >> 16)
					: (int) (4194304L * Gfx.frameTime >> 16);
			int dy1 = ((Application.frameDelta ^ speed) & 0x8000000) != 0
					? -(int) ((long) -Application.frameDelta * speed >> 16)
					: (int) ((long) Application.frameDelta * speed >> 16);
			// scroll returns false once no more can be scrolled, which ends the credits and
			// returns to the previous screen.
			if (!credits.scroll(-dy1)) {
				goBack(true);
			}
		}

		super.updateScreen();

		// Restart the menu music if it is not playing
		if (currentScreen != GameApp.gameScreen && currentScreen != gameSequence
				&& currentScreen != mapScreen) {
			if (soundOn) {
				if(!Gfx.paused && Sound.getState() != 0) {
					Sound.setChannelEnabled(0, true);
					Sound.setChannelEnabled(1, false);
					Sound.play(0, 0, true, 0, 100);
				}
			}
		}

		return;
	}

	/**
	 * 
	 * Updates the currently selected index.
	 */
	private void updateSelectionIndex() {
		if (lastMode == 0) {
			selectedIndex = 1;
			return;
		} else if (lastMode == 1) {
			selectedIndex = 0;
			return;
		}
	}

	
	/**
	 * 
	 * Handles menu commands by index.
	 * 
	 * @param cmd
	 *            The command index to execute.
	 */
	public final void onCommand(int cmd) {
		// The base class handles the command first; the cases below only add game-specific
		// actions.
		super.onCommand(cmd);
		switch (cmd) {
		case 2:
			Application.quit();
			return;
		case 3:
			return;
		case 5:
			return;
		case 7:
			// Command 7 confirms a pending mode switch or mission; pendingResult decides which
			// path runs, 0 for a direct game start, anything else for the sequence.
			GameScreen.current.state = 3;
			GameApp.missionPending = false;
			lastMode = pendingResult;
			if (lastMode == 0) {
				Application.clearKeys();
				GameApp.reset(false);
				GameApp.updateProgress();
				GameApp.gameMode = 0;
				lastMode = 0;
				GameApp.gameScreen.startNew();
				showScreen(GameApp.gameScreen, true);
			} else {
				GameApp.setState(0);
				GameApp.reset(false);
				startNewGame();
			}
			return;
		case 8:
			GameSequence.resetGameState();
			showScreen(gameSequence, false);
			break;
		case 12:
			startGame();
			return;
		case 17:
			soundOn = true;
			Application.clearKeys();
			soundIcon.frame = soundOn ? 0 : 1;
			
			Sound.setEnabled(soundOn);				
			
			Sound.play(0, 0, true, 0, 100);
			Sound.setVolume(0, Sound.volumes[0]);       
			
			// The start-up sound question leads to the main menu, unless the operator message is
			// shown first; that message's command 26 then starts the game.
			if (!isOperatorMessageActive()) {
				startGame();
			}
		   	return;
		case 18:
			soundOn = false;
			soundIcon.frame = soundOn ? 0 : 1;
			Sound.setEnabled(soundOn);
			if (!isOperatorMessageActive()) {
				startGame();
			}	
			return;
		case 19:
			GameApp.saveSettings();
			return;
		// The operator prompt passes command 25 as its confirm action.
		case 25:            // open the operator URL
			showErrorDialog();
			return;
		case 26:
			startGame();
			return;
		case 27:
			GameApp.reset(true);
			return;
		}
		return;
	}

	/**
	 * 
	 * Starts the transition animations of the current screen.
	 * 
	 * @param keycode
	 *            The transition to animate.
	 */
	public final int onKeyAction(int keycode) {
		super.onKeyAction(keycode);
		int i;
		Menu menu;
		MenuItem o;

		switch (keycode) {
		case 0:
			if (currentScreen instanceof Menu) {
				menu = (Menu)currentScreen;
				menu.doLayout();
				for (i = 0; i < menu.items.size(); i++) {
					o = (MenuItem) menu.items.elementAt(i);
					if (menu == mainMenu) {						
						animate(o, 18, i * 100, 100);
					} else {
						animate(o, 17, i * 100, 100);
					}
				}
				// The transition starts when the last item's staggered 100 ms animation ends; an
				// empty menu gives i = 0 and a zero delay.
				scheduleTransition(1, (i - 1) * 100 + 100);
			} else if (currentScreen instanceof ScrollView || currentScreen instanceof TextView) {
				animate(currentScreen, 24, 0,
							200);
				scheduleTransition(1, 200)	;
			} else {
				scheduleTransition(1, 0);
			}
			break;
		case 3:
			if (currentScreen instanceof Menu) {
				menu = (Menu)currentScreen;
				menu.doLayout();
				for (i = 0; i < menu.items.size(); i++) {
					o = (MenuItem) menu.items.elementAt(i);
					// Exiting reverses the stagger, so the last item moves first.
					animate(o, 33, (menu.items.size() - i - 1) * 100,
								100);
				}
				scheduleTransition(1, (i - 1) * 100 + 100);
			} else if (currentScreen instanceof ScrollView || currentScreen instanceof TextView) {
				animate(currentScreen, 40, 0,
							200);
				scheduleTransition(1, 200);				
			} else {
				scheduleTransition(1, 0);
			}
			break;
		case 2:
			if (currentScreen instanceof Menu) {
				menu = (Menu) currentScreen;
				menu.doLayout();
				// off is the larger distance from the selection to either end, so the farthest
				// item animates first and the selected item keeps its place.
				int off = ((menu.selectedIndex > (menu.items.size() - menu.selectedIndex)) ? menu.selectedIndex
						: (menu.items.size() - menu.selectedIndex));
				for (i = 0; i < menu.items.size(); i++) {
					o = (MenuItem) menu.items.elementAt(i);
					if (menu.selectedIndex != i) {
						animate(o, 34,
									(off - (Math.abs(menu.selectedIndex - i)))
											* 100, 100);
					}
				}
				scheduleTransition(1,
						off * 100 + 100);
			} else {
				scheduleTransition(1, 0);
			}
			break;
		}
		return 0;
	}
	
	/**
	 * 
	 * Handles the title screen until a key is pressed.
	 */
	public final void showTitleScreen() {
		// Title screen state
		if (this.splashImage != null) {

			animTimer += Application.frameMillis;
			if (animTimer > 1000) {
				animTimer -= 1000;
			}

			if (Gfx.isKeyPressed(0xfffff)) {
				// Holding key mask 0x4000 while leaving the title screen turns on the cheats,
				// which shows the reset-scores item.
				if (Gfx.isKeyPressed(0x4000)) {
					Gfx.cheatsEnabled = true;
				}
				this.splashImage = null;
				titleShown = false;
				Application.collectGarbage();
				
				startGame();	
				
				// Keys are cleared after leaving the title so the same press does not also answer
				// the sound question shown next.
				Gfx.resetKeys();
				
				showMessage("" + Localization.getText(77) + "", 17, 18, true);
				animate(titleIconControl, 20, 100, 200);
				
				return;
			}

		} else {
			// With no splash image this runs on every update until a screen is shown.
			showMessage("" + Localization.getText(77) + "", 17, 18, true);
			animate(titleIconControl, 20, 100, 200);
		}
	}

	/**
	 * 
	 * Paints the background for the given GUI screen.
	 * 
	 * @param g
	 *            The graphics object on which to paint the menu
	 */
	public final void paintBackground(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 0,
					(Graphics.TOP | Graphics.LEFT));
		} else {
			// The background is loaded lazily on the first paint; that frame shows only black.
			background = SpriteSheet.loadImage("/menu_bg.png");
			g.setColor(0);
			g.fillRect(0, 0, Gfx.screenWidth, Gfx.screenHeight);
		}
	}
	
	/**
	 * 
	 * Paints the GUI for the given screen.
	 * 
	 * @param g
	 *            The graphics object on which to paint the menu
	 */
	public final void paintScreen(Graphics g) {

		if (transitioning) {
			g.translate(transitionView.bounds.x, transitionView.bounds.y);
		
			try {
				g.drawRegion(transitionImage, transitionRect.x, transitionRect.y, transitionRect.width, transitionRect.height, 0, transitionRect.x, transitionRect.y, Graphics.TOP | Graphics.LEFT);
			} catch (Exception e) {}
			
			g.translate(transitionOffsetX, transitionOffsetY);
		}		
		
    	// title screen state
        if (currentScreen == null) {        
            super.paintScreen(g);
            if (titleShown && titleImage != null) {
            	// Centred horizontally; the shift by 1 halves the spare width.
            	int imageX = (Gfx.screenWidth - titleImage.getWidth(0)) >> 1;
                int imageY = Gfx.scaleY(14);
                titleImage.draw(g, 0 ,imageX, imageY);
            }
            // animTimer wraps every 1000 ms, so the prompt blinks, shown for the second half of
            // each second.
            if (animTimer > 500) {
                int textHeight = titleText.getHeight();
                int titleWidth = titleText.stringWidth("" + Localization.getText(22) + "");
                titleText.drawString(g, "" + Localization.getText(22) + "", (Gfx.screenWidth - titleWidth) / 2,
                        Gfx.screenHeight - textHeight, Gfx.defaultAnchor);
            }
        } else {
			// Redraw menu background.
        	if (currentScreen != GameApp.gameScreen) {
        	
				if (currentScreen != mapScreen) {
					g.setColor(0);
					// Clears a fixed 240 by 320 area rather than the actual screen size, before
					// the background is drawn.
					g.fillRect(0, 0, 240, 320);
					paintBackground(g);
				}
				if ((currentScreen != null && currentScreen instanceof Menu)
						|| currentScreen == helpText
						|| currentScreen == aboutText
						|| currentScreen == highScoreLayout
						|| currentScreen == scoreText
						|| currentScreen == creditsText)

					if (currentScreen instanceof Menu) {
						Menu menu = (Menu)currentScreen;

						if (menu == mapMenu) {

							paintMenu(g, menu, false);
						} else {
							paintMenu(g, menu, true);
						}
					}
				
				layout.paint(g);
				
				paintOverlay(g);
			} else if (currentScreen == GameApp.gameScreen) {				
				currentScreen.paint(g);
			}
		}

		if (transitioning) {
			g.translate(-transitionOffsetX, -transitionOffsetY);
			g.translate(-transitionView.bounds.x, -transitionView.bounds.y);
		}			
	}

	/**
	 * 
	 * Paints the cursor next to the selected item of the given menu.
	 * 
	 * @param g
	 *            The graphics object on which to paint the menu
	 * @param menu
	 *            The menu to be painted.
	 * @param headerControl
	 *            Not used.
	 */
	public final void paintMenu(Graphics g, Menu menu,
			boolean headerControl) {
		// Precondition: the menu must have a valid selectedIndex; -1 would make elementAt throw.
		paintCursor(g, (Control) menu.items.elementAt(menu.selectedIndex));
	}

	/**
	 * 
	 * Paints the animated cursor beside the given item.
	 * 
	 * @param g
	 *            The graphics object on which to paint the menu
	 * @param item
	 *            The menu item beside which to paint the cursor.
	 */
	public final void paintCursor(Graphics g,
			Control item) {
		int x;
		int y;

		cursorTimer += Application.frameDelta;
		// frameDelta builds up in 16.16 fixed point; 13107 is about 0.2 of one unit between cursor
		// frames.
		if (cursorTimer > 13107) {
			cursorTimer -= 13107;
			cursorFrame = (cursorFrame + 1) % menuCursor.frameCount;
		}
		x = item.bounds.x - menuCursor.getWidth(0) - Gfx.scaleX(5);
		// Centres the cursor vertically on the item, so a cursor 10 px taller than the item goes 5
		// px above it.
		y = item.bounds.y - ((menuCursor.getHeight(0) - item.bounds.height) / 2);
		menuCursor.draw(g, cursorFrame,x,y);
	}

	/**
	 * 
	 * Paints the soft key labels and the scroll indicator.
	 * 
	 * @param g
	 *            The graphics object on which to paint
	 */
	public final void paintOverlay(Graphics g) {
		int stickFrame = -1;
		short barY = titleControl.bounds.y;

		// show the scroll stick when the text does not fit
		if (currentScreen != null
				&& (currentScreen instanceof ScrollView || currentScreen == gameSequence)) {
			ScrollView view;
			if (currentScreen == gameSequence) {
				view = GameSequence.layoutRoot;
			} else {
				view = (ScrollView) currentScreen;
			}
			if (view.textView.contentBounds.height > view.bounds.height) {
				stickFrame = 3;
			}
		}

		if (currentScreen == messageBox) {
			if (backCommand == -1) {
				drawSoftKey(g, 0, "" + Localization.getText(84) + "", barY, softKeyHeight, 0, 0);
			} else {
				drawSoftKey(g, 0, "" + Localization.getText(88) + "", barY, softKeyHeight, 0, 0);
				drawSoftKey(g, 1, "" + Localization.getText(89) + "", barY, softKeyHeight, 0, 1);
			}
		} else {
			if ((this.infoFlags & 1) != 0) {
				drawSoftKey(g, 1, "" + Localization.getText(86) + "", barY, softKeyHeight, 0, 2);
			}
			// The stick check lets both values through, so this key depends only on flag 2.
			if ((this.infoFlags & 2) != 0 && (stickFrame == -1 || stickFrame == 3)) {
				drawSoftKey(g, 0, "" + Localization.getText(87) + "", barY, softKeyHeight, 0, 0);
			}
		}

		if (stickFrame != -1 && cursorStick != null) {
			int centreY = barY + (Gfx.screenHeight - barY - cursorStick.getHeight(stickFrame)) / 2;
			// The stick is centred in the area below barY but never drawn past the screen's bottom
			// edge.
			int y = centreY < Gfx.screenHeight - cursorStick.getHeight(stickFrame) ? centreY
					: Gfx.screenHeight - cursorStick.getHeight(stickFrame);
			cursorStick.draw(g, stickFrame, (Gfx.screenWidth - cursorStick.getWidth(stickFrame)) / 2, y);
		}
	}
	
	/**
	 * 
	 * Handles the get-more-games item: shows the operator prompt or message.
	 */
	private void showHelpText() {
		if ((operatorMode == 1) || (operatorMode == 2)) {          // link to operator portal
			// These != "" tests compare references, so only the interned empty literal counts as
			// empty.
			if ((operatorPrompt != null) && (operatorPrompt != "")) {
				showMessage("", 25, 3, true);
				messageBox.textView.clear();
				messageBox.textView.append(titleText, operatorPrompt);
				messageBox.doLayout();
			} else {
				// With no prompt text, command 25 opens the link at once instead of asking first.
				onCommand(25); // no prompt: open the link straight away
			}			
		} else if (operatorMode == 3) {            // JAD message
			showOperatorMessage(false);
		}	
	}

	/**
	 * 
	 * Opens the operator URL; quits on success or shows the operator message on failure.
	 */
	private void showErrorDialog() {
		GameApp.savedSoundState = Sound.getState();
		Sound.stopAll();
		try {
			System.out.println("Attempting to connect to: " + operatorUrl);
			// Mode 1 quits once the platform accepts the request; mode 2 stays in the game.
			if (openPlatformUrl(operatorUrl)) {
				if (operatorMode == 1) { // link opened: close down
					System.out.println("Connected OK, quitting...");
					onCommand(2);
				}
			} else {
				if ((operatorMessage != null) && (operatorMessage != "")) {
					System.out.println("Failed to connect, showing error message...");
					showOperatorMessage(false);
				}
			}
		} catch (Exception e) {
			System.out.println("Exception reading app property: " + e);
			// Any exception while opening the link also quits the application.
			onCommand(2);
		}
	}

	/**
	 * 
	 * Read the jad operator settings.
	 */
	private void readOperatorConfig() {
		String value;

		value = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode");
		if (value != null) {
		
			// Digits are tested in order 0 to 3 by containment, so a value holding several digits
			// takes the lowest one.
			if (value.indexOf("0") != -1) {
				operatorMode = 0;
			} else if (value.indexOf("1") != -1) {
				operatorMode = 1;
			} else if (value.indexOf("2") != -1) {
				operatorMode = 2;
			} else if (value.indexOf("3") != -1) {
				operatorMode = 3;
			}
		} else {
			
			// check old getMoreGames enabled parameter
			value = ((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled");
	
			// check old getMoreGames enabled values
			if ((value != null) && ((value.indexOf("TRUE") != -1)
									|| (value.indexOf("True") != -1)
									|| (value.indexOf("true") != -1))) {
				operatorMode = 2;
			}
		}
		
		// Mode 0 leaves the menu without a more-games item.
		if (operatorMode != 0) {
			loadOperatorSettings();
			
			operatorLogo = readOperatorProperty("Operator-Logo");
			if (operatorLogo == null) {
				operatorLogo = "gmg.png";
			}
			
			// the logo image is only loaded in JAD message mode
			if (operatorMode == 3) {
				// try loading from JAR
				Application.flushImages();
				// In mode 3 the logo replaces the splash image; a missing file clears
				// operatorLogo, which later lets the fullscreen text message be shown instead.
				loadSplashImage("/" + operatorLogo);
							
				// no image: forget the logo
				if (splashImage == null) {
					operatorLogo = null;
				} 
			}
				
			// always include a getMoreGames link if op mode is set to 1 or 2
			if ((operatorMode != 1) && (operatorMode != 2)) {
				return;
			} else {
				// Modes 1 and 2 need both a menu label and a URL; without them the mode falls back
				// to 0 and no item is added.
				if ((operatorMenu == null) || (operatorUrl == null)
						|| (operatorMenu == "") || (operatorUrl == "")) {
					System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
					operatorMode = 0;
					return;			
				}
			}

			// If everything's set OK, create getMoreGames item
			moreGamesItem.content =
				new TextImage(titleText, operatorMenu);
								 
			// Add the item to the MainMenu			
			mainMenu.addItem(moreGamesItem);
		}
	}

	/**
	 * 
	 * Helper function to parse the operator message to find word breaks
	 */
	private int indexOfDelimiter(String msg, int start) {

		int index = -1;

		for (int i = 0; i < urlDelimiters.length; i++) {
			// Searching from start + 1 skips the delimiter at start itself, so repeated calls
			// advance through the string; with start 0 a delimiter at index 0 is never found.
			int pos = msg.indexOf(urlDelimiters[i], start + 1);
			// Keeps the smallest position over all delimiters, giving the nearest break of any
			// kind.
			if ((pos != -1) && ((pos < index) || (index == -1))) {
				index = pos;
			}
		}

		return index;	
	}

	/**
	 * 
	 * Decodes backslash-u hex escapes in a JAD property value.
	 */
	private String decodeUnicodeEscapes(String stringToEncode) {
		
		int length = stringToEncode.length();
		char ch;
		// The shared buffer is cleared on each call, so the result must be turned into a string
		// before the next call.
		textBuffer.setLength(0);			
		
		int index = 0;
		while (index < length) {
			ch = stringToEncode.charAt(index);
			// An escape needs six characters, a backslash, 'u' and four hex digits; a shorter tail
			// is copied as is.
			if ((ch == '\\') && (index+6 <= length)) {
				char ch2 = stringToEncode.charAt(index+1);
				if (ch2 == 'u') {
					String intValue = stringToEncode.substring(index+2, index+6);
					// A malformed hex group throws NumberFormatException, which the caller turns
					// into a null property.
					char hex = (char) Integer.parseInt(intValue, 16);
					textBuffer.append(hex);
					index += 6;
				} else {
					textBuffer.append(ch);
					index++;
				}
			} else {
				textBuffer.append(ch);
				index++;
			}
		}
		return textBuffer.toString();	
	}

	/**
	 * 
	 * Reads a JAD property, preferring the language-specific variants, and
	 * decodes its escapes.
	 */
	private String readOperatorProperty(String propName) {

		try {	
			// First look for the property for the current language
			String currentLanguage = Localization.getLanguageCode();
			// Lookup order is language-specific name, then the "-gn" variant, then the plain name.
			String value = ((MIDlet) Application.midlet).getAppProperty(propName + "-" + currentLanguage);
			
			// If null, look for the -gn variant
			if (value == null) {
				value = ((MIDlet) Application.midlet).getAppProperty(propName + "-gn");
			}
				
			// If nec, try generic, i.e. JAD attribute w/no language extension
			if (value == null) {
				value = ((MIDlet) Application.midlet).getAppProperty(propName);
			}

			// If still null, assume attribute isn't available, return null
			if (value == null) {
				return null;
			} 
			
			String utf8String = value;
			
			// If prep has used unicode escaped encoding, decode these
			utf8String = decodeUnicodeEscapes(utf8String);
	        
			return utf8String;
		
		} catch (Exception e) {			
			return null;
		}	
		
	}
	
	/**
	 * 
	 * Helper function to load all the operator properties and URLs.
	 */
	private void loadOperatorSettings() {

		try {
			// Note that various JAD attributes can be overriden by language-extended versions.
			// For these cases, check for language extended versions first.
			// If extensions don't exist, then use non-extended version
			
			// get the URL for the link
			operatorUrl = readOperatorProperty("Operator-URL");
			if (operatorUrl == null) {
				operatorUrl = readOperatorProperty("GameUrl");
			}
	
			// get the prompt message for the optional prompt + link
			operatorPrompt = readOperatorProperty("Operator-Prompt");
			if (operatorPrompt != null) {
				operatorPrompt = operatorPrompt.toUpperCase();	
			}
			
			// get the message for the fullscreen message + link
			operatorMessage = readOperatorProperty("Operator-Message");
			if (operatorMessage != null) {
				operatorMessage = operatorMessage.toUpperCase();
			}
			
			operatorMenu = readOperatorProperty("Operator-Menu");
			if (operatorMenu == null) {
				operatorMenu = readOperatorProperty("GameLinkName");
			}
			if (operatorMenu != null) {
				operatorMenu = operatorMenu.toUpperCase();
			}
			// update menu item name, if it's been loaded
			if (moreGamesItem.content != null) {
				moreGamesItem.content =
					new TextImage(titleText, operatorMenu);
			}
		}
		catch (Exception e) {
			// Any failure while reading the operator properties only sets an error code; fields
			// read before the failure keep their new values.
			Application.setError(4);		
		}
	}
	
	/**
	 * 
	 * Helper function to show fullscreen message with link.
	 * The URL is broken at delimiters so that each part fits the screen width.
	 */
	private void showOperatorMessage(boolean selfActivated) {
		try {
			// works out where to put spaces, to break up the URL
			// into parts that fit onto a line
			String url = (operatorUrl != null) ? operatorUrl.toUpperCase() : null;
			String str2 = "";
			int positionFirstDelimiter;
			int positionNextDelimiter;
			int positionLastDelimiter;
			boolean exit = false;

			while (url != null) {
				positionLastDelimiter = -1;
				positionFirstDelimiter = indexOfDelimiter(url, 0);
				while ((positionFirstDelimiter != -1) && (exit == false)) {
					// Only break at a delimiter while the prefix up to it fits the screen width
					// less a scaled 16 px margin; the last fitting delimiter becomes the break
					// point.
					if (smallText.stringWidth(url.substring(0,positionFirstDelimiter)) < (Gfx.screenWidth - Gfx.scaleX(16))) {
						positionLastDelimiter = positionFirstDelimiter;
						positionNextDelimiter = indexOfDelimiter(url,positionFirstDelimiter);
						positionFirstDelimiter = positionNextDelimiter; // Save previous first delimiter
					} else {
						exit = true;
					}
				}
				// A break is inserted only if the remaining URL is too wide and some delimiter
				// fit; otherwise the rest is appended whole, which also ends the outer loop.
				if ((positionLastDelimiter != -1) && (smallText.stringWidth(url) > (Gfx.screenWidth - Gfx.scaleX(16)))) {
					// The delimiter stays on the current line and a space is appended so the text
					// view can wrap there.
					str2 = str2 + url.substring(0,positionLastDelimiter+1) + " ";
					url = url.substring(positionLastDelimiter+1, url.length());
				} else {
					str2 = str2 + url;
					url = null;
				}
				// Reset so the inner scan runs again on the shortened remainder.
				exit = false;
			}

			// show fullscreen message			
			showMessage(operatorMessage + "\n\n" + str2, selfActivated ? 26 : 3, -1, true);
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * Shows the fullscreen operator message if JAD message mode has no logo.
	 * 
	 * @return true if the message is shown
	 */
	private boolean isOperatorMessageActive() {
		// The fullscreen message is used only in mode 3 with no logo; if the message text is
		// missing the mode drops to 0.
		if (operatorMode == 3 && ((operatorLogo == null) || (operatorLogo == ""))) { // fullscreen message
			if ((operatorMessage != null) && (operatorMessage != "")) {
				System.out.println("GetMoreGames: showing screen");
				showOperatorMessage(true);
				return true;
			}
			System.out.println("GetMoreGames: error reading Operator-Message from JAD");
			operatorMode = 0;
		}
		System.out.println("GetMoreGames: Message not active");
		System.out.println("gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo);
		return false;
	}
	
	/**
	 * 
	 * Asks the platform to open the given URL.
	 * 
	 * @return true if the request was accepted
	 */
	public final static boolean openPlatformUrl(String url) {
		try {

			((MIDlet) Application.midlet).platformRequest(url);
			return true;

		} catch (ConnectionNotFoundException e) {
			System.out.println(e.toString());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return false;

	}

	/**
	 * 
	 * Saves the state of this class
	 */
	public final void saveState(DataOutputStream dos) {
		try {
			// Field order must match loadState: flag, volume int, vibrate flag.
			dos.writeBoolean(optionFlag);
			dos.writeInt(Sound.volumes[0]);
			dos.writeBoolean(vibrateOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return;
	}

	/**
	 * 
	 * Loads the state of this class
	 */
	public final void loadState(DataInputStream dis) throws IOException {
		try {
			optionFlag = dis.readBoolean();
			int savedVolume = dis.readInt();
			// The icon is set from soundOn, which this method does not read; only volume and
			// vibrate come from the stream.
			if (soundIcon != null) {
				soundIcon.frame = soundOn ? 0 : 1;
			}
			Sound.setVolume(0, savedVolume);
			vibrateOn = dis.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return;
	}

}
