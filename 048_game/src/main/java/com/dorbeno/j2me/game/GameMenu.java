/*
 * Runs the game's front end as one Menu subclass whose static fields hold every menu list, text
 * panel, sprite and saved record, with the live instance kept in current. initMenus must run
 * first: it loads fonts and sprites, labels every item through setMenuLabels, fills the lists and
 * reads operator link settings from the application descriptor. After that the base Menu class
 * calls onShow, onSelect, onAction, onKeyEvent, update and paint. Selections write game type,
 * level, cup and difficulty into GameState and GameScreen, and some choices only take effect after
 * the chalk animation run by update finishes. Progress, statistics and the five-slot record table
 * are written and read back in one fixed order by saveProgress and loadProgress.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Screen;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.gui.control.SoftKeyBar;
import com.dorbeno.j2me.lib.gui.image.AlignedTextImage;
import com.dorbeno.j2me.lib.gui.image.FrameImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.GridLayout;
import com.dorbeno.j2me.lib.gui.layout.Layout;
import com.dorbeno.j2me.lib.gui.layout.Menu;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.ScrollPanel;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.util.Strings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Uses the base class's showRoot, show, back, showMessage, softKeys, currentLayout and message
 * fields. Because the menu content is static, a second instance would share it and only replace
 * current.
 */
public final class GameMenu extends Menu
{
	
	/**
	 * Set by the constructor to the most recently built instance.
	 */
	public static GameMenu		current;

	private static boolean 	pendingReset = false;
	
	/** "More games" entry, shown when the JAD configures an operator link. */
	public static MenuItem	  	moreGamesItem = new MenuItem( true );
	public static int			operatorMode = 0;			// 0=none, 1 and 2=link, 3=message
	/**
	 * Read by loadOperatorStrings from Operator-URL, or from GameUrl when that is absent; may stay
	 * null.
	 */
	public static String		operatorUrl = null;
	/**
	 * Stored in upper case. The prompt is shown before connecting, the message when a link fails
	 * or in mode 3, and the menu text becomes the More games label.
	 */
	public static String		operatorPrompt = null;
	public static String		operatorLogo = null;
	public static String		operatorMessage = null;
	public static String		operatorMenu = null;
	/**
	 * Break points tried by findSeparator when the URL is wrapped for display.
	 */
	String[]        urlSeparators = { "/", "?", "." };
	
	/** The current state of the menu. */
	public static int 	menuState;
	/**
	 * Selects what action 5 opens after loading: 1 the cup list, 2 the opponent list, 4 the
	 * challenge. -1 means none.
	 */
	public static int			nextScreen;
	/**
	 * Set by action 17 and cleared by action 18.
	 */
	public static boolean	gmgActive;
	/**
	 * True after resetProgress and false after unlockAll; saved with progress.
	 */
	public static boolean	cupsAvailable;
	/**
	 * Saved and restored with progress; starts at 5940 × 1000 = 5,940,000.
	 */
	public static int 	totalTime;
	
	/** Root Menu */
	public static GridLayout 		mainLayout;
	/**
	 * Soft key bar in the last row of mainLayout. Its bounds.y is the top edge used for soft keys,
	 * and its height becomes barHeight.
	 */
	public static SoftKeyBar		headerBar;
	/**
	 * Built in initMenus; stays null if its constructor throws.
	 */
	public static PlayerSelectScreen cupScreen;
	public static MenuList mainScreen;
	public static MenuList playMenu;
	public static MenuList extraMenu;
	public static MenuList optionsMenu;
	public static MenuList helpMenu;
	public static MenuList gameModesMenu;
	public static MenuList levelMenu;
	public static MenuList cupMenu;
	public static MenuList opponentMenu;
	public static MenuList statsMenu;
	
	/** INFO LAYOUT **/
	public static GridLayout infoLayout;
	/**
	 * Header and three columns of the record table, filled by buildHiscoreText.
	 */
	private static TextLayout headerText;
	private static TextLayout valueText;
	private static TextLayout labelText;
	private static TextLayout countText;
	
	/** STATISTICS **/
	public static GridLayout statsLayout;
	/**
	 * Title and the two columns of the statistics screen, filled by buildStatsText.
	 */
	private static TextLayout statsTitle;
	private static TextLayout statsNames;
	private static TextLayout statsNumbers;
	
	/** SETTINGS **/
	private static MenuList settingsMenu;
	/**
	 * Opens settingsMenu from the cheat options list.
	 */
	private static MenuItem settingsButton;
	private static MenuItem musicToggle;
	/**
	 * One item per language. The index matches Strings.languageNames and is passed to
	 * Strings.setLanguage.
	 */
	private static MenuItem[] settingsSlots;
	private static ScrollPanel instructionsPanel;
	private static ScrollPanel storyPanel;
	private static ScrollPanel tipsPanel;
	private static ScrollPanel aboutPanel;
	/**
	 * Scrolls by itself in update and closes when its scroll stops.
	 */
	public static TextLayout creditsText;
	
	/** MAIN MENU **/
	public static MenuItem playButton;
	private static MenuItem onlineButton;
	private static MenuItem storyButton;
	/** Asks whether to quit. */
	private static MenuItem aboutButton;
	
	/** GAME MODES MENU **/
	public static MenuItem practiceButton;
	public static MenuItem championshipButton;
	public static MenuItem challengeButton;
	public static MenuItem tournamentButton;
	public static MenuItem backButton;
	/** The buttons for the 3 levels. */
	public static MenuItem[] levelButtons;
	
	public static MenuItem helpButton;
	public static MenuItem returnButton;
	public static MenuItem modeBackButton;
	public static MenuItem cupBackButton;
	public static MenuItem[] cupButtons;
	public static MenuItem cupConfirmButton;
	public static MenuItem[] difficultyButtons;
	public static MenuItem opponentBackButton;
	public static MenuItem[] opponentButtons;
	
	public static MenuItem locationButton;
	public static MenuItem breakBuildingButton;
	/** Opens the hiscore and statistics menu. */
	public static MenuItem recordsButton;
	public static MenuItem unlockButton;
	public static MenuItem trainingButton;
	public static MenuItem championButton;
	
	private static MenuItem creditsMenuButton;
	private static MenuItem cheatResetButton, cheatUnlockButton;
	
	/** HELP BUTTONS **/
	private static MenuItem hintsButton;
	private static MenuItem hintsOneButton, hintsTwoButton, hintsThreeButton, hintsFourButton;
	private static MenuItem backButtonHelp;
	
	public static boolean creditsUnlocked;
	public static boolean showStatsFlag;
	
	/**
	 * Animation state shared by update and drawMenuItems. scrollPos is the selection cue's
	 * distance from the right screen edge, kept between minScroll and maxScroll. pauseTimer counts
	 * rest frames. scrollDirection 0 moves the cue out and 1 moves it back. chalkStart and
	 * chalkEnd are taken from the selected row, and chalkOffset slides the chalk left.
	 */
	private static int chalkFrameIndex;
	private static int scrollPos;
	private static int minScroll;
	private static int maxScroll;
	private static int pauseTimer;
	private static int scrollDirection;
	private static int chalkEnd;
	private static int chalkStart;
	private static int chalkOffset;
	/**
	 * True while the chalk sweep runs. applyCheat waits until update sets it back to false.
	 */
	public static boolean creditsScrolling;
	
	private static FrameImage titleView;
	
	/** Menu button graphics */
	public static SpriteSheet menuSheet;
	/** Sprite sheet for bar in menus. */
	public static SpriteSheet barSheet;
	/** The actual frame for the menu bars. */
	public static Sprite barFrame;
	public static Sprite stickFrame;
	public static Sprite titleImage;
	public static Sprite chalkImage;
	public static Sprite leftTriFrame;
	public static Sprite rightTriFrame;
	public static Sprite barBrightFrame;
	public static Sprite barDarkFrame;
	public static Sprite selectionCue;
	
	/**
	 * Copied into every MenuList that onShow displays. A value of 1 also selects alignment 1 for
	 * the difficulty labels.
	 */
	public int displayMode = 1;
	
	/** RECORDS **/
	static String[] recordNames;
	static int[] recordScores;
	static int[] recordValues;
	/**
	 * Number of filled slots, at most 5; the three arrays always hold five entries.
	 */
	static int recordCount;
	
	/** CUP PROGRESS **/
	public static int[] cupProgress;
	
	/**
	 * Chosen deferred action: 1 unlock all, 2 reset progress, 3 change language, -1 none.
	 */
	private static int pendingAction;
	/**
	 * Language index picked in settingsMenu, used when pendingAction is 3.
	 */
	private static int selectedIndex;
	/**
	 * Milliseconds within the current second, wrapped below 1000. paint shows the title prompt
	 * only while it is above 500, so the prompt blinks.
	 */
	private static int animTime;
	
	public static int headerHeight;
	
	static {
		String[] cupNames = {
			"" + Strings.get(124) + "",
			"" + Strings.get(125) + "",
			"" + Strings.get(126) + ""
		};
		menuState = 0;
		nextScreen = -1;
		gmgActive = false;
		cupsAvailable = true;
		// 5940 × 1000 = 5,940,000.
		totalTime = 5940 * 1000;
		mainLayout = new GridLayout( 4 );
		mainScreen = new MenuList();
		playMenu = new MenuList();
		extraMenu = new MenuList();
		optionsMenu = new MenuList();
		helpMenu = new MenuList();
		gameModesMenu = new MenuList();
		levelMenu = new MenuList();
		cupMenu = new MenuList();
		opponentMenu = new MenuList();
		new MenuList();
		statsMenu = new MenuList();
		new MenuList();
		infoLayout = new GridLayout( 5 );
		headerText = new TextLayout();
		valueText = new TextLayout();
		labelText = new TextLayout();
		countText = new TextLayout();
		new MenuList();
		statsLayout = new GridLayout( 3 );
		statsTitle = new TextLayout();
		statsNames = new TextLayout();
		statsNumbers = new TextLayout();
		settingsMenu = new MenuList();
		settingsButton = new MenuItem( settingsMenu );
		musicToggle = new MenuItem( false );
		instructionsPanel = new ScrollPanel();
		storyPanel = new ScrollPanel();
		tipsPanel = new ScrollPanel();
		aboutPanel = new ScrollPanel();
		creditsText = new TextLayout();
		new MenuItem( false );
		playButton = new MenuItem( true );
		onlineButton = new MenuItem( true );
		storyButton = new MenuItem( true );
		aboutButton = new MenuItem( true );
		practiceButton = new MenuItem( false );
		championshipButton = new MenuItem( true );
		challengeButton = new MenuItem( true );
		tournamentButton = new MenuItem( true );
		backButton = new MenuItem( false );
		levelButtons = new MenuItem[3];
		helpButton = new MenuItem( false );
		returnButton = new MenuItem( true );
		modeBackButton = new MenuItem( true );
		cupBackButton = new MenuItem( false );
		cupButtons = new MenuItem[4];
		cupConfirmButton = new MenuItem( false );
		difficultyButtons = new MenuItem[3];
		opponentBackButton = new MenuItem( false );
		opponentButtons = new MenuItem[3];
		locationButton = new MenuItem( false );
		breakBuildingButton = new MenuItem( true );
		recordsButton = new MenuItem( true );
		unlockButton = new MenuItem( false );
		trainingButton = new MenuItem( true );
		championButton = new MenuItem( true );
		creditsMenuButton = new MenuItem( false );
		cheatResetButton = new MenuItem( true );
		cheatUnlockButton = new MenuItem( true );
		hintsButton = new MenuItem( false );
		hintsOneButton = new MenuItem( instructionsPanel );
		hintsTwoButton = new MenuItem( storyPanel );
		hintsThreeButton = new MenuItem( tipsPanel );
		hintsFourButton = new MenuItem( creditsText );
		backButtonHelp = new MenuItem( aboutPanel );
		creditsUnlocked = false;
		showStatsFlag = false;
		chalkFrameIndex = 0;
		scrollPos = 0;
		// Starting bounds for the cue. update replaces them once drawMenuItems has measured the
		// chalk on the selected row.
		minScroll = 20;
		maxScroll = 80;
		pauseTimer = 0;
		scrollDirection = 0;
		// With the starting maxScroll of 80, a 176 pixel wide screen gives a chalkEnd of 96.
		chalkEnd = Screen.width - maxScroll;
		chalkOffset = 0;
		creditsScrolling = false;
		// Placeholder names, shown by buildHiscoreText in slots not yet filled.
		recordNames = new String[] { "______","______","______","______","______" };
		recordScores = new int[5];
		recordValues = new int[5];
		recordCount = 0;
		// Same defaults that resetProgress restores.
		cupProgress = new int[] { 3, 0, 0 };
		pendingAction = -1;
		selectedIndex = -1;
		animTime = 0;
	}
	
	/**
	 * Reacts to the More games item according to operatorMode. Mode 3 shows the message text
	 * without a route back to the main menu. Modes 1 and 2 either ask first or connect directly.
	 * Mode 0 does nothing.
	 */
	private void showMoreGamesPrompt() {
		if (operatorMode != 1 && operatorMode != 2) {
			if (operatorMode == 3) {
				showOperatorMessage(false);
			}
			return;
		}
		// A non-empty prompt becomes a two-choice message. Its layout is cleared and refilled so
		// the prompt replaces the empty text. The ids 25 and 3 passed here are the onAction cases
		// that connect and that do nothing.
		if (operatorPrompt != null && operatorPrompt.length() != 0) {
			showMessage("", 25, 3, true);
			messageLayout.clear();
			messageLayout.append(detailFont, operatorPrompt);
			messageLayout.layout();
			return;
		}
		// or just connect right away
		onAction(25);
	}

	/**
	 * Hands operatorUrl to the platform through openUrl.
	 */
	private void connectMoreGames() {
		try {
			System.out.println("Attempting to connect to: " + operatorUrl);
			if (openUrl(operatorUrl)) {
				// Mode 1 quits the application after the platform accepts the request; mode 2
				// stays.
				if (operatorMode == 1) {
					System.out.println("Connected OK, quitting...");
					onAction(2);
				}
			} else if (operatorMessage != null && operatorMessage.length() != 0) {
				System.out.println("Failed to connect, showing error message...");
				showOperatorMessage(false);
			}
		} catch (Exception e) {
			// Any exception here quits through action 2.
			System.out.println("Exception reading app property: " + e);
			onAction(2);
		}
	}

	/**
	 * Decides operatorMode from the descriptor, loads the operator strings and, for link modes,
	 * adds the More games item to mainScreen. Because it runs between two adds in initMenus, it
	 * fixes where that item sits in the list.
	 */
	private void setupGetMoreGames() {
		/* 
		 * Operator-Mode from the application descriptor:
		 * 0 - None
		 * 1, 2 - link to the operator URL
		 * 3 - operator message
		 */
		String modeString = ((MIDlet)Application.midlet)
		.getAppProperty("Operator-Mode");
		if (modeString != null) {
			// Digits are searched anywhere in the value and tested from 0 upwards. A value of 12
			// gives mode 1, and any value containing 0 gives mode 0.
			if (modeString.indexOf("0") != -1) {
				operatorMode = 0;
			} else if (modeString.indexOf("1") != -1) {
				operatorMode = 1;
			} else if (modeString.indexOf("2") != -1) {
				operatorMode = 2;
			} else if (modeString.indexOf("3") != -1) {
				operatorMode = 3;
			}
		} else {
	        // Read only when Operator-Mode is absent. A value containing TRUE, True or true gives
	        // mode 2; anything else leaves the mode at 0.
	        String gameModeString = ((MIDlet) Application.midlet)
	                .getAppProperty("GameLinkEnabled");
	        if (gameModeString != null) {
	            if ((gameModeString.indexOf("TRUE") != -1)
	                    || (gameModeString.indexOf("True") != -1)
	                    || (gameModeString.indexOf("true") != -1))
	            {
	                	operatorMode = 2;
	            }
	        }
		}
		
		if (operatorMode != 0) {
			loadOperatorStrings();

			operatorLogo = getOperatorProperty("Operator-Logo");
				
			// Falls back to the logo file name gmg.png.
			if (operatorLogo == null) {
				operatorLogo = "gmg.png";   // default
			}
			
			// In mode 3 the logo is loaded as the background image. If that fails, operatorLogo
			// becomes null, which is the condition showGetMoreMessage needs to show the text
			// screen.
			if (operatorMode == 3) {
				Application.prepareImages();
	            loadBackground("/" + operatorLogo);
	            if (backgroundImage == null) {
	            	operatorLogo = null;    // can't find the image
	            }
			}
			
			if (operatorMode == 1 || operatorMode == 2) {
	            // Both the menu label and the URL must be present and non-empty. Only then does
	            // the item get the operator label and join mainScreen.
	            if ((operatorMenu !=null) && (operatorUrl !=null) && (operatorMenu.length() != 0) && (operatorUrl.length() != 0))
	            {
	            	// Change the label from the default "more games" to the operator name.
	            	moreGamesItem.label = new TextImage(buttonFont, operatorMenu);
	            	mainScreen.add(moreGamesItem);
	            	return;
	            }
            	// A link mode without both strings falls back to mode 0, so no item is added.
            	System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
            	operatorMode = 0;
			}
		}
	}

	/**
	 * Returns the smallest index after pos holding any entry of urlSeparators, or -1 when none
	 * follows. The search starts at pos + 1, so a separator at pos itself is skipped. Example: for
	 * A.B/C with pos 0, the slash is found at 3 and the dot at 1, so the result is 1.
	 */
	private int findSeparator(String s, int pos) {
		int sepPos = -1;
		
		for (int i=0; i<urlSeparators.length; i++) {
			int p = s.indexOf(urlSeparators[i], pos + 1);
			if (p != -1)
				if (p < sepPos || sepPos == -1)
					sepPos = p;
		}
		
		return sepPos;
	}

	private String decodeUnicodeEscapes(String s) {
		int p = 0;
		int len = s.length();
		StringBuffer buf = new StringBuffer();

		while (p < len) {
			char c = s.charAt(p);

			if (c == '\\' && p + 6 <= len && s.charAt(p+1) == 'u') {
				String hex = s.substring(p + 2, p + 6);
				c = (char)Integer.parseInt(hex, 16);
				buf.append(c);
				p = p + 6;

			} else {
				buf.append(c); 
				p++;
			}
				
		}

		return buf.toString();
	}
	
	/**
	 * Looks up a descriptor value in three steps: the key with the current language code appended,
	 * then the key with -gn, then the plain key. For Operator-Menu with code en, it tries
	 * Operator-Menu-en, Operator-Menu-gn and Operator-Menu. The found value is passed through
	 * decodeUnicodeEscapes, and any exception yields null.
	 */
	private String getOperatorProperty(String key) {
		try {
			String text = null;
			String locale = Strings.getLanguageCode();
			
			//
			// Try the localised value first, then the "-gn" value,
			// then the plain key.
			//
			
			text = ((MIDlet)Application.midlet).getAppProperty(key + "-" + locale);
			if (text == null)
				text = ((MIDlet)Application.midlet).getAppProperty(key + "-gn");
			if (text == null)
				text = ((MIDlet)Application.midlet).getAppProperty(key);
			if (text == null)
				return null;
			
			return decodeUnicodeEscapes(text);
			
		} catch (Exception e) {
			return null;
		}
	}
	
	//
	// Reads the Get More Games strings from the JAD
	//
	private void loadOperatorStrings() {
		try {
	         operatorUrl = getOperatorProperty("Operator-URL");
	         if (operatorUrl == null)
	        	 operatorUrl = getOperatorProperty("GameUrl");
	         
	         operatorPrompt = getOperatorProperty("Operator-Prompt");
	         if (operatorPrompt != null)
	        	 operatorPrompt = operatorPrompt.toUpperCase();
	         
	         operatorMessage = getOperatorProperty("Operator-Message");
	         if (operatorMessage != null)
	        	 operatorMessage = operatorMessage.toUpperCase();
	         
	         operatorMenu = getOperatorProperty("Operator-Menu");
	         if (operatorMenu == null)
	        	 operatorMenu = getOperatorProperty("GameLinkName");
	         if (operatorMenu != null)
	        	 operatorMenu = operatorMenu.toUpperCase();
	         
	         // If the strings are changing at runtime then we need to 
	         // recreate the label for the More Games menu option.
	    		if (moreGamesItem.label != null) {
	         moreGamesItem.label = new TextImage(buttonFont, operatorMenu);
	    		}
		} catch (Exception e) {
            // Any failure is reported as error 4 through the application.
            Application.handleError(4);
		}
	}
	
	/**
	 * Shows the operator message followed by the URL, broken at separators
	 * so that each line fits the screen. With no URL only the message is shown.
	 */
	private void showOperatorMessage(boolean returnToMenu) {
		try {
			String rest = operatorUrl == null ? null : operatorUrl.toUpperCase();
			String wrapped = "";
			// Wraps the upper-cased URL at separators. For each remaining part, breakPos becomes
			// the last separator whose prefix is narrower than the screen width minus
			// Screen.scaleX(16). Example: for A.B/CD, the prefixes A and A.B fit and no separator
			// follows the slash, so breakPos is 3. If the whole part is too wide, the first line
			// becomes A.B/ plus a space and CD is tested again.
			while (rest != null) {
				int pos = findSeparator(rest, 0);
				int breakPos = -1;
				for (; pos != -1 && smallFont.stringWidth(rest.substring(0, pos))
						< Screen.width - Screen.scaleX(16); pos = findSeparator(rest, pos)) {
					breakPos = pos;
				}
				// When no separator fits, or the whole part already fits, the rest is appended
				// unbroken and the loop ends.
				if (breakPos != -1 && smallFont.stringWidth(rest)
						> Screen.width - Screen.scaleX(16)) {
					wrapped = wrapped + rest.substring(0, breakPos + 1) + " ";
					rest = rest.substring(breakPos + 1, rest.length());
					continue;
				}
				wrapped = wrapped + rest;
				rest = null;
			}
			// With operatorUrl null the loop never runs, so only the message and two newlines
			// appear. returnToMenu picks action 26, which opens the main menu, instead of 3. Any
			// exception is swallowed and no message is shown.
			showMessage(operatorMessage + "\n\n" + wrapped, returnToMenu ? 26 : 3, -1, true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns true and shows the message screen only in mode 3 when the logo could not be loaded
	 * and a message exists. A mode 3 setup without a message is demoted to mode 0.
	 */
	private boolean showGetMoreMessage() {
		if (operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0)) {
			if (operatorMessage != null && operatorMessage.length() != 0) {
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
	 * Returns true whenever platformRequest returns without throwing. Any exception is printed and
	 * yields false.
	 */
	public static final boolean openUrl(String url) {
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
	 * Maps 0 to 3 onto four localized names; any other index gives an empty string.
	 */
	public static final String getLevelName(int index) {
		switch (index) {
			case 0:
				return "" + Strings.get(124) + "";
			case 1:
				return "" + Strings.get(125) + "";
			case 2:
				return "" + Strings.get(126) + "";
			case 3:
				return "" + Strings.get(127) + "";
			default:
				return "";
		}
	}
	
	/**
	 * Maps 0 to 2 onto three localized names; any other index gives an empty string.
	 */
	public static final String getDifficultyName(int index) {
		switch (index) {
			case 0:
				return "" + Strings.get(131) + "";
			case 1:
				return "" + Strings.get(132) + "";
			case 2:
				return "" + Strings.get(133) + "";
			default:
				return "";
		}
	}
	
	public GameMenu() {
		current = this;
	}

	/**
	 * Resets scores, applies the chosen level, refreshes unlocks 1 then 0, and hands over to app
	 * state 2.
	 */
	public final void startGame()
	{
		// The intro is skipped unless menuState is 1. The help is skipped unless menuState is 1 or
		// matchType is 2.
		if ( menuState != 1 ) {
			GameScreen.showIntro = false;
		}
		if ( menuState != 1 && GameState.matchType != 2 ) {
			GameScreen.showHelp = false;
		}
		GameScreen.resetScores();
		GameScreen.setLevel(GameScreen.level );
		
		GameScreen.updateUnlocks( 1 );
		GameScreen.updateUnlocks( 0 );
		GameApp.setState( 2 );
	}
	
	/**
	 * Loads fonts and sprite sheets, builds the layouts and fills every list. It must run before
	 * any screen is shown, since onShow, paint and setMenuLabels use the fonts, sprites and items
	 * created here.
	 */
	public final void initMenus() {
		
		SpriteSheet smallFontSheet = new SpriteSheet("/smallfont.is", true);
		smallFont = new Font(smallFontSheet, "smallfont");
		
		SpriteSheet mediumFontSheet = new SpriteSheet("/mediumfont.is", true);
		// If the medium font sheet has no mediumfont sprite, smallFont is used for both, so the
		// colour settings below apply to that one font.
		if (mediumFontSheet.getSprite("mediumfont") != null) {
			mediumFont = new Font(mediumFontSheet, "mediumfont");
			mediumFont.letterSpacing = 0;
			mediumFont.lineSpacing = 0;
		} else {
			mediumFont = smallFont;
		}
		mediumFont.color = 0;
		smallFont.color = 0;
		// buttonFont and detailFont are copied from smallFont after its colour is set, then
		// switched to colour -1.
		buttonFont = new Font(smallFont);
		detailFont = new Font(buttonFont);
		buttonFont.color = -1;
		detailFont.color = -1;
		
		barSheet = new SpriteSheet("/menubars.is", true);
		barFrame = barSheet.getSprite("bar");
		barBrightFrame = barSheet.getSprite("barbright");
		barDarkFrame = barSheet.getSprite("bardark");
		selectionCue = barSheet.getSprite("selectioncue");
		
		// main title
		titleImage = Sprite.load("/menu-title_00.png");
		
		// buttons row
		menuSheet = new SpriteSheet("/menu.is", false);
		buttonIcon = menuSheet.getSprite("button-icon");
		
		// buttons cues
		stickFrame = menuSheet.getSprite("stick");
		
		// arrows
		leftTriFrame = menuSheet.getSprite("left-tri");
		rightTriFrame = menuSheet.getSprite("right-tri");
		
		// chalk
		chalkImage = menuSheet.getSprite("chalk");
		
		new FrameImage(leftTriFrame, 0);
		new FrameImage(rightTriFrame, 0);
		Application.prepareImages();
		titleView = new FrameImage(titleImage, 0);
		headerBar = new SoftKeyBar();
		
		// The bar is as tall as the tallest of the bar frame, the button font and stick frame 3.
		// Example: heights 20, 12 and 16 give 20.
		barHeight = headerBar.bounds.height = MathUtil.max(barFrame.getFrameHeight(0),
			 					MathUtil.max(buttonFont.getHeight(),
							 	stickFrame.getFrameHeight(3)));
		// Twice the medium font height plus a scaled 6. Example: a height of 12 and a scale of 1
		// give 30.
		headerHeight = (mediumFont.getHeight()<<1)+Screen.scaleY(6);

		// Row 0 holds the title view, row 2 receives the current screen in onShow and row 3 the
		// soft key bar. onShow resizes rows 0 and 1 depending on the screen.
		mainLayout.owner = this;
		mainLayout.setRow(0, 1, -1, 0);
		mainLayout.setRow(1, 1,  1, 0);
		mainLayout.setRow(2, 1,  6, 0);
		mainLayout.setRow(3, 1, -1, 0);
		
		mainLayout.setCell(0, 0, titleView, 1, 3);
		mainLayout.setCell(3, 0, headerBar, 1, 0);
		
		
		/** create cup screen */
		try {
			cupScreen = new PlayerSelectScreen();
			cupScreen.bounds.y = 0;
			// The cup screen fills everything above the bottom bar.
			cupScreen.bounds.height = (short)(Screen.height - barHeight);
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		settingsSlots = new MenuItem[Strings.languageCount];
		for ( int i=0; i<Strings.languageCount; i++ )
		{
			settingsSlots[i] = new MenuItem( true );
		}
		
		/** INFO LAYOUT & TEXT **/
		headerText.align = 0x0101;
		valueText.align = labelText.align = countText.align = 0x0101;
		headerText.layout();
		
		infoLayout.setRow( 0, 1, 1, 0 );
		infoLayout.setRow( 1, 1, -1, 0 );
		infoLayout.setRow( 2, 1, 1, 0 );
		infoLayout.setRow( 3, 3, -1, 0 );
		infoLayout.setRow( 4, 1, 1, 0 );
		infoLayout.setCell( 1, 0, headerText, -1, 3 );
		infoLayout.setCell( 3, 0, valueText, 1, 0 );
		infoLayout.setCell( 3, 1, countText, 3, 0 );
		infoLayout.setCell( 3, 2, labelText, 3, 0 );
		
		/** STATISTICS TEXT **/
		statsTitle.align = 0x0101;
		statsNames.align = 0x0300;
		statsNumbers.align = 0x0100;
		statsTitle.layout();
		
		statsLayout.setRow( 0, 1, 1, 0 );
		statsLayout.setRow( 1, 3, 5, 0 );
		statsLayout.setRow( 2, 1, 1, 0 );
		statsLayout.setCell( 0, 0, statsTitle, -1, 3 );
		statsLayout.setCell( 1, 0, statsNames, 3, 0 );
		statsLayout.setCell( 1, 1, null, 1, 0 );
		statsLayout.setCell( 1, 2, statsNumbers, 2, 0 );
		
		/** create buttons **/
		for(int c = 0; c < 3; c++) {
			levelButtons[c] = new MenuItem(true);
		}
		for(int c = 0; c < 4; c++) {
			cupButtons[c] = new MenuItem(true);
		}
		for(int c = 0; c < 3; c++) {
			difficultyButtons[c] = new MenuItem(true);
		}
		for(int c = 0; c < 3; c++) {
			opponentButtons[c] = new MenuItem(true);
		}
		
		
		setMenuLabels();
		
		mainScreen.add(playButton);
		mainScreen.add(recordsButton);
		mainScreen.add(onlineButton);
		mainScreen.add(storyButton);
		mainScreen.add(backButtonHelp);
		
		// A failure in setupGetMoreGames is only logged, so the rest of the setup still runs.
		try {
			setupGetMoreGames();
		} catch (Exception e) {
			System.out.println("Exception in setupGetMoreGames()");
		}
		
		mainScreen.add(aboutButton);
		
		gameModesMenu.add(modeBackButton);
		gameModesMenu.add(helpButton);
		gameModesMenu.add(practiceButton);
		gameModesMenu.add(championshipButton);
		gameModesMenu.add(challengeButton);
		
		levelMenu.add(backButton);
		for(int c = 0; c < 3; c++) levelMenu.add(levelButtons[c]);
		
		cupMenu.add(cupBackButton);
		for(int c = 0; c < 4; c++) cupMenu.add(cupButtons[c]);
		
		opponentMenu.add(opponentBackButton);
		for(int c = 0; c < 3; c++) opponentMenu.add(opponentButtons[c]);
		
		playMenu.add(unlockButton);
		playMenu.add(trainingButton);
		playMenu.add(championButton);
		
		
		optionsMenu.add(creditsMenuButton);
		optionsMenu.add(cheatUnlockButton);
		optionsMenu.add(cheatResetButton);
		optionsMenu.add(settingsButton);
		
		settingsMenu.add(musicToggle);
		for(int c = 0; c < Strings.languageCount; c++) settingsMenu.add(settingsSlots[c]);
		
		helpMenu.add(hintsButton);
		helpMenu.add(hintsOneButton);
		helpMenu.add(hintsTwoButton);
		helpMenu.add(hintsThreeButton);
		helpMenu.add(hintsFourButton);
		
	}
	
	/**
	 * Assigns a label to every item in the current language. It runs during initMenus and again
	 * after a language change in applyCheat, replacing all earlier labels.
	 */
	public final void setMenuLabels()
	{
		
		// Rereads the operator strings first, so the More games label follows the new language.
		loadOperatorStrings();
		
		helpButton.label = new TextImage( smallFont,
			"" + Strings.get(176) + "" );
		returnButton.label = new TextImage( smallFont, "" +
					   Strings.get(176) + "" );
		modeBackButton.label = new TextImage( smallFont, "" +
				Strings.get(181) + "" );

		
		playButton.label = new TextImage( smallFont,
				"" + Strings.get(182) + "" );
		recordsButton.label = new TextImage(smallFont, "" + Strings.get(180) + "");
		// the label depends on whether the cheat menu is available
		if(Screen.cheatsEnabled)
			onlineButton.label = new TextImage( smallFont, "" +
				Strings.get(178) + "" );
		else	
			onlineButton.label = new TextImage( smallFont, "" +
				Strings.get(190) + "" );
		storyButton.label = new TextImage( smallFont, "" +
				Strings.get(177) + "" );
		aboutButton.label = new TextImage( smallFont, "" +
				Strings.get(179) + "" );
		
					   
		practiceButton.label = new TextImage( mediumFont, "" 
					   + Strings.get(144) + "" );
		championshipButton.label = new TextImage( smallFont, "" +
					  Strings.get(139) + "" );
		challengeButton.label = new TextImage( smallFont, "" +
					  Strings.get(136) + "" );
		tournamentButton.label = new TextImage( smallFont, "" +
					  Strings.get(137) + "" );
		
		Font font = smallFont;
		backButton.label = new TextImage( mediumFont, 
				      "" + Strings.get(143) + "" );
		
		for( int i=0; i<3; i++ )
		{
			// Level names come from GameScreen.getLevelName with 0 as its first argument.
			levelButtons[i].label = new TextImage( font, GameScreen.getLevelName(0, i));
		}
		
		// Placeholder text; resetCupLabels replaces it before the cup list is shown from the game
		// modes menu or from action 5.
		cupBackButton.label = new TextImage( smallFont, "DIFF_DUMMY" );
		for( int i=0; i<4; i++ )
		{
			cupButtons[i].label = new TextImage( font, getLevelName(i) );
		}

		cupConfirmButton.label = new TextImage( smallFont, "" +
				Strings.get(134) + "" );
		// These labels are replaced again by the lock loop below.
		for( int i=0; i<3; i++ )
		{
			difficultyButtons[i].label = new TextImage( font, getLevelName(i) );
		}
		
		
		/**
		 * Locked entries are disabled and show a placeholder text.
		 **/
        for(int i = 0; i < difficultyButtons.length; i++)
        {
	        // The lock test uses cupProgress[1]. With the default of 0 only entry 0 is enabled.
	        // After unlockAll sets it to 2, all three entries are enabled. Locked entries show
	        // string 175 instead of their name.
	        String s = (isCupUnlocked(1, i)) ? getLevelName(i) : "" + Strings.get(175) + "";
	        difficultyButtons[i].enabled = (isCupUnlocked(1, i));
	        // displayMode 1 selects alignment 1 and any other value 0. The width is padded by one
	        // extra letter, so labels of different lengths line up.
	        AlignedTextImage dialog = new AlignedTextImage(displayMode == 1 ? 1 : 0, buttonFont, s);
	        dialog.bounds.width = buttonFont.stringWidth(s + "a");// for alignment
	        difficultyButtons[i].label = dialog;
        }
		
		opponentBackButton.label = new TextImage( smallFont, (
				"" + Strings.get(130) + ""));
		for( int i=0; i<3; i++ )
			opponentButtons[i].label = new TextImage( font, getDifficultyName(i) );
		
		locationButton.label = new TextImage( mediumFont, "" +
				      Strings.get(138) + "" );
		breakBuildingButton.label = new TextImage( smallFont,
				                 "$menu.game.practice.breakbuilding$" );
		
		unlockButton.label = new TextImage( mediumFont, "" +
				Strings.get(204) + "" );
		
		championButton.label = new TextImage( font, 
		        "" + Strings.get(203) + "" );
		
		trainingButton.label = new TextImage( font, 
			    "" + Strings.get(196) + "" );
		
		
		// Each language slot is labelled with that language's own name from Strings.languageNames.
		for( int i=0; i<Strings.languageCount; i++ )
		{
			settingsSlots[i].label = new TextImage( smallFont,
					Strings.languageNames[i] );
		}
		
		musicToggle.label = new TextImage( mediumFont, "" +
				Strings.get(190) + "" );

		settingsButton.label = new TextImage( smallFont, "" +
				Strings.get(190) + "" );

		creditsMenuButton.label = new TextImage( mediumFont, "" +
				Strings.get(178) + "" );
		
		cheatResetButton.label = new TextImage( smallFont, "CHEAT: RESET HISCORES" );
		cheatUnlockButton.label = new TextImage( smallFont, "CHEAT: UNLOCK ALL" );
		hintsButton.label = new TextImage( mediumFont, "" +
				Strings.get(177) + "");
		hintsOneButton.label = new TextImage( smallFont, "" +
				Strings.get(154) + "" );
		
		backButtonHelp.label = new TextImage( smallFont, "" +
				Strings.get(145) + "" );
		
		// instructions, story, tips
		instructionsPanel.text.align = 0x01; 
		storyPanel.text.align        = 0x01; 
		tipsPanel.text.align         = 0x01; 
		
		hintsTwoButton.label = new TextImage( smallFont, "" +
				Strings.get(168) + "" );
		hintsThreeButton.label = new TextImage( smallFont, "" +
				Strings.get(173) + "" );
		hintsFourButton.label = new TextImage( smallFont, "" +
				Strings.get(159) + "" );

		creditsText.align = 0x01;
		
		
		aboutPanel.text.align = 0x01;
		
	}
	
	/**
	 * Rebuilt by onShow each time aboutPanel appears. The descriptor's MIDlet-Version value is
	 * inserted after a V, followed by three blank lines.
	 */
	public final void buildAboutText()
	{
		Application.prepareText();
		aboutPanel.text.clear();
		aboutPanel.text.append( mediumFont, "" +
				Strings.get(153) + "" );
		aboutPanel.text.append( smallFont, "" +
				Strings.get(146) + "V" +
	   	        ((MIDlet)Application.midlet).getAppProperty(
        	    "MIDlet-Version" ) + "\n\n\n");
		aboutPanel.text.append( smallFont, "" +
				Strings.get(151) + "\n\n" );
				System.out.println("1");
		aboutPanel.text.append( smallFont, "" +
				Strings.get(152) + "\n\n" );
				System.out.println("2");
		aboutPanel.text.append( smallFont, "" +
				Strings.get(147) + "\n\n" );
				System.out.println("3");
		aboutPanel.text.append( smallFont, "" +
				Strings.get(148) + "\n\n" );
				System.out.println("4");
		aboutPanel.text.append( smallFont, "" +
				Strings.get(150) +
				"\n\n" );
				System.out.println("5");
		aboutPanel.text.append( smallFont, "" +
				Strings.get(149) +
				"\n\n" );
				System.out.println("6");
	}
	
	/**
	 * Rebuilt by onShow each time the instructions panel appears: a medium-font title followed by
	 * two small-font paragraphs.
	 */
	public final void buildInstructionsText()
	{
		Application.prepareText();
		instructionsPanel.text.clear();
		instructionsPanel.text.append( mediumFont, "" +
				Strings.get(158) + "" );
		instructionsPanel.text.append( smallFont,"" + Strings.get(157) +
				" \n\n" );
		instructionsPanel.text.append( smallFont,"" + Strings.get(155) +
				" \n\n" );
	}
	
	/**
	 * Rebuilt by onShow each time the story panel appears: one title and two paragraphs.
	 */
	public final void buildStoryText()
	{
		Application.prepareText();
		storyPanel.text.clear();
		storyPanel.text.append( mediumFont, "" +
				Strings.get(171) + "" );
		storyPanel.text.append( smallFont, "" + 
				Strings.get(170) + "" );
		storyPanel.text.append( smallFont, "" +
				Strings.get(169) + "" );
	}
	
	/**
	 * Rebuilt by onShow each time the tips panel appears: one title and two paragraphs.
	 */
	public final void buildTipsText()
	{
		Application.prepareText();
		tipsPanel.text.clear();
		tipsPanel.text.append( mediumFont, "" +
				Strings.get(173) + "" );
		tipsPanel.text.append( smallFont, "" +
				Strings.get(167) + "" );
		tipsPanel.text.append( smallFont, "" +
				Strings.get(172) + "" );
	}
	
	/**
	 * Builds the scrolling credits. Leading newlines fill the space between the title image and
	 * the bottom bar, so the text starts off screen and scrolls up into view. Example: a bar top
	 * of 190 with a 60 pixel title leaves 130. With a medium font height of 14, the loop runs ten
	 * times (130, 116 and so on down to -10), giving ten newlines.
	 */
	public final void buildCreditsText()
	{
		Application.prepareText();
		int lastY = headerBar.bounds.y - titleImage.getFrameHeight(0);
		String s = "";
		while( lastY > 0 )
		{
			lastY -= mediumFont.getHeight();
			s = s + "\n";
		}
		creditsText.clear();
		creditsText.append( mediumFont, s );
		creditsText.append( smallFont, "***\n\n" );
		creditsText.append( mediumFont, "" +
				Strings.get(164) + "" );
		creditsText.append( smallFont, "\n\n***\n\n\n" );
		creditsText.append( smallFont, "" +
				Strings.get(161) + "" );
		creditsText.append( smallFont, "\n\n\n***\n\n\n\n" );
		// The extra closing line appears only once creditsUnlocked is set.
		if( creditsUnlocked )
			creditsText.append( smallFont,
			"$menu.help.credits.complete.well_done$\n\n" );
		creditsText.append( mediumFont, "" +
				Strings.get(159) + "\n\n\n\n" );
		creditsText.append( smallFont, "" +
				Strings.get(165) + "\n" );
		creditsText.append( mediumFont, "JOHN CARTER\n\n\n" );
		creditsText.append( smallFont, "" +
				Strings.get(162) + "\n" );
		creditsText.append( mediumFont, "PAUL HUGHES\n" );
		creditsText.append( mediumFont, "DAVID MILLS\n\n\n" );
		creditsText.append( smallFont, "" +
				Strings.get(160) + "\n" );
		creditsText.append( mediumFont, "MARK TURNER\n\n\n" );
		creditsText.append( smallFont, "" +
				Strings.get(163) + "\n" );
		creditsText.append( mediumFont, "PETER BROOKS\n\n\n" );
		creditsText.append( smallFont, "" +
				Strings.get(166) + "\n" );
		creditsText.append( mediumFont, "SAM FLETCHER\n\n\n" );
		creditsText.append( smallFont, "ACME GAMES INC.\n" );
		creditsText.append( mediumFont, "TOM WALKER\n" );
		creditsText.append( mediumFont, "NEIL PARKER\n" );
		creditsText.append( mediumFont, "ELENA DUMA\n\n\n" );
		creditsText.append( smallFont, "DESIGN\n" );
		creditsText.append( mediumFont, "ACME GAMES INC.\n\n\n" );
		creditsText.append( smallFont, "" +
				Strings.get(166) + "\n" );
		creditsText.append( mediumFont, "ELENA DUMA\n" );
		creditsText.append( mediumFont, "IOANA STAN\n" );
		creditsText.append( mediumFont, "MIHAI RADU\n" );
		// The same padding is appended at the end, so the last line can scroll clear before the
		// scroll stops and update calls back.
		creditsText.append( mediumFont, s );
	}
	
	/**
	 * Cheat items are hidden unless cheats were enabled on the title screen.
	 */
	private void updateCheatButtons()
	{
		cheatResetButton.hidden = !(Screen.cheatsEnabled);
		cheatUnlockButton.hidden = !(Screen.cheatsEnabled);
	}
	
	/**
	 * Both casts require the TextImage labels that setMenuLabels assigns. Both items get string
	 * 134, replacing the placeholder.
	 */
	private void resetCupLabels()
	{
		((TextImage)cupBackButton.label ).setText( "" +
				Strings.get(134) + "" );
		((TextImage)cupConfirmButton.label ).setText( "" +
				Strings.get(134) + "" );
	}
	/**
	 * Called from onShow each time the game modes menu appears. It shows the four mode items,
	 * hides the back and help items, and moves the selection to the first entry before laying the
	 * list out again.
	 */
	private void resetGameModesMenu()
	{
		pendingReset = false;
		practiceButton.hidden = false;
		championshipButton.hidden = false;
		challengeButton.hidden = false;
		tournamentButton.hidden = false;
		modeBackButton.hidden = true;
		helpButton.hidden = true;
		gameModesMenu.selectedIndex = 0;
		gameModesMenu.layout();
	}

	/**
	 * Fills the record table: a two-line header, a row of column titles, and one row per slot.
	 */
	public final void buildHiscoreText()
	{
		Font font = smallFont;		
		// Rows are one and a half font heights tall with integer division. Example: a height of 11
		// gives 33 / 2 = 16.
		valueText.lineHeight = labelText.lineHeight = countText.lineHeight = (font.getHeight()*3) / 2;
		
		valueText.clear();
		labelText.clear();
		countText.clear();
		headerText.clear();

		headerText.append( mediumFont,
				"" + Strings.get(196) + "" );
		headerText.append( font, "\n" + Strings.get(197) + "" );
		headerText.layout();
		
		labelText.align = 0x0100;
		valueText.align = 0x0300;
		countText.align = 0x0300;
		
		labelText.append( font, " " +
				Strings.get(184) + "\n" );
		valueText.append( font, "" +
				Strings.get(183) + "\n" );
		countText.append( font, "" +
				Strings.get(185) + " \n" );
		
		// All five slots are listed even when recordCount is lower, so empty slots show the
		// placeholder name and zeros.
		for(int i = 0; i < 5; i++) {
			labelText.append( font, " "
					+ recordNames[i] + "\n" );
			valueText.append( font, ""
					+ recordScores[i] + "\n" );
			countText.append( font, ""
					+ recordValues[i] + " \n" );
		}
		
		// Cells are reassigned with names first, then scores and counts, replacing the column
		// order set in initMenus.
		infoLayout.setCell( 1, 0, headerText,   -1, 3 );
		infoLayout.setCell( 3, 0, labelText,    2, 0 );
		infoLayout.setCell( 3, 1, valueText,    1, 0 );
		infoLayout.setCell( 3, 2, countText,    1, 0 );
		
		valueText.layout();
		labelText.layout();
		countText.layout();
		
		infoLayout.layout();
		
	}

	/**
	 * Lists seven statistics from GameScreen group 2, one name and one value per line.
	 */
	public final void buildStatsText()
	{
		Font hiddenBoldFont = mediumFont;
		Font font = detailFont;
		
		statsNames.lineHeight = statsNumbers.lineHeight = font.getHeight();
		
		statsNames.clear();
		statsNumbers.clear();
		statsTitle.clear();
		
		statsTitle.append( hiddenBoldFont,"" +
				Strings.get(203) + "" );
		statsTitle.layout();
		int stat = 0;
		boolean add = false;
		for(int i = 0; i < 7; i++) {
			add = false;
			stat = GameScreen.getStat(2,i);
			switch(i) {
				default:
					break;
				case 1:
					// Stat 1 is shown as a percentage of stat 0, and stat 5 as a percentage of
					// stat 4. Example: 5 out of 20 gives 5 × 100 / 20 = 25%. A stat of 0 shows 0
					// without dividing.
					stat =  (( stat > 0 ) ? ( stat*100/GameScreen.getStat(2,0) ) : 0);
					add = true;
					break;
				case 5:
					stat =  (( stat > 0 ) ? ( stat*100/GameScreen.getStat(2,4) ) : 0);
					add = true;
					break;
				case 2:
					// Stat 2 becomes an average per stat 0 with integer division. Example: 300 /
					// 20 = 15. String 99 is appended after it.
					stat =  (( stat > 0 ) ? ( stat/GameScreen.getStat(2,0) ) : 0);
					break;
			}
			
			statsNames.append( font, GameScreen.getStatName(i) + "\n" );
			statsNumbers.append( font, "" + stat + ((add) ? "%" : "") );
			if(i == 2) statsNumbers.append( font, " "+
					Strings.get(99) + "" );
			statsNumbers.append( font, "\n" );
		}
		statsNames.layout();
		statsNumbers.layout();
		statsLayout.layout();
	}
	
	/**
	 * Loads the title background. If title.png cannot be loaded, the menu title image is used
	 * instead. Any previous background is released first.
	 */
	public final void loadTitle() {
		Application.prepareImages();
		Application.prepareText();
		backgroundImage = null;
		Application.compactMemory();
		
		loadBackground( "/title.png" );
		if ( backgroundImage == null )
		{
			loadBackground( "/menu-title_00.png" );
		}
		backgroundColor = 0x211959;
		// Bit 4 lets update return with back on any key press.
		softKeys = 4;
	}

	/**
	 * Releases the current layout, the title image and the background.
	 */
	public final void unloadTitle() {
		Application.collectGarbage();
		if ( currentLayout != null ) { currentLayout.unload(); }
		titleImage.releaseImage();
		backgroundImage = null;
		Application.collectGarbage();
		Application.collectGarbage();
	}
	
	/**
	 * Switches to the menu background and frees the menu sprite sheet and the title image. Held
	 * keys are cleared so nothing carries over into the next screen.
	 */
	public final void unloadMenu() {
		Application.collectGarbage();
		loadMenuBackground();
		menuSheet.release();
		if ( titleImage != null )	{ titleImage.dispose(); }
		Application.collectGarbage();
		Screen.clearKeys();
	}
	
	/**
	 * Failures while loading are ignored, leaving the background colour just set.
	 */
	public final void loadMenuBackground() {
		try {
			backgroundColor = 0x211959;
			loadBackground( "/menu_bg.png" );
		}catch (Exception e) {
		}
	}
	
	public final void showMainMenu() {
		super.showRoot(mainScreen);
		backgroundColor = 0x211959;
	}
	
	/**
	 * Restores the default progress of 3, 0 and 0 and makes cups available again.
	 */
	public static final void resetProgress() {
		cupProgress[0] = 3;
		cupProgress[1] = 0;
		cupProgress[2] = 0;
		cupsAvailable = true;
	}
	/**
	 * Raises categories 0 and 1 to their full range and leaves category 2 unchanged.
	 */
	public static final void unlockAll() {
		cupProgress[0] = PlayerSelectScreen.players.length;
		cupProgress[1] = 2;
		cupsAvailable = false;
	}
	
	/**
	 * True when index j is at or below the progress of category i. Example: with cupProgress {3,
	 * 0, 0}, isCupUnlocked(1, 0) is true and isCupUnlocked(1, 1) is false.
	 */
	public static final boolean isCupUnlocked(final int i, final int j) {
		if(j > cupProgress[i]) {
			return false;
		}
		return true;
	}
	
	/**
	 * Called when a screen becomes current. It places the screen in row 2 of mainLayout, sizes the
	 * title rows, picks the soft key bits and rebuilds text that depends on the language. Later
	 * checks override earlier softKeys values, so the most specific case wins.
	 */
	public final void onShow(final Layout s) {

		// The overlay layout is never placed into mainLayout, but the soft key rules below still
		// apply to it.
		if(s != GameApp.overlayLayout) {
			mainLayout.setCell(2, 0, s, 1, 0);
			if(s instanceof MenuList) {
				((MenuList)s).displayMode = displayMode;
			}

			// The cup screen sets rows 0 and 1 both to 0. Info, text and scroll screens keep row 0
			// at -1 and set row 1 to 0. Every other screen uses -1 and 1.
			if(s == cupScreen) {
				mainLayout.resizeRow(0, 0,  0);
				mainLayout.resizeRow(1, 0,  0);
			} else if (s == infoLayout || s instanceof TextLayout || s instanceof ScrollPanel) {
				mainLayout.resizeRow(0, -1,  0);
				mainLayout.resizeRow(1, 0,  0);
			} else {
				mainLayout.resizeRow(0, -1,  0);
				mainLayout.resizeRow(1, 1,  0);
			}
			mainLayout.layout();
		}
		
		// Lists open with no selection and are reset. The main list gets only the bit 2 key; other
		// lists get bits 1 and 2.
		if(s instanceof MenuList) {
			MenuList menu = (MenuList)s;
			menu.selectedIndex = -1;
			menu.reset();
			if(menu == mainScreen) {
				softKeys = 2;
			} else {
				softKeys = 3;
			}
		}
		// softKeys bit 1 draws the right soft key, bit 2 the left one and bit 4 makes any key go
		// back. Text screens get the left key only when creditsUnlocked is set, otherwise only the
		// right one.
		if(s instanceof ScrollPanel || s instanceof TextLayout) {
			if(creditsUnlocked)
				softKeys = 2;
			else
				softKeys = 1;
		}
			// These screens always get only the right key, whatever creditsUnlocked is.
			if(s == aboutPanel || s == instructionsPanel || s == tipsPanel ||
					s == statsLayout || s == storyPanel) {
				softKeys = 1;
			}
			
			if(s == aboutPanel) {
				buildAboutText();
			}
			if(s == instructionsPanel) {
				buildInstructionsText();
			}
			
			if(s == storyPanel) {
				buildStoryText();
			}
			if(s == tipsPanel) {
				buildTipsText();
			}
			// With creditsUnlocked the credits show no soft keys and can only be left when their
			// scroll ends.
			if(s == creditsText) {
				if(creditsUnlocked)
					softKeys = 0;
				else
					softKeys = 1;
				buildCreditsText();
			}
			
			if(s == messageLayout) {
				// One key for a single-action message (2), two when a second action exists (3).
				softKeys = 2 | ((messageSecondAction==-1) ? 0 : 1);
			}
			// In menuState 1 the cup screen shows only the left key; otherwise it uses bit 4,
			// which drawMenuButtons treats as both keys.
			if(s == cupScreen) {
				if(menuState == 1) {
					softKeys = 2;
				} else
					softKeys = 4;
			}
			if(s == infoLayout) {
				softKeys = 1;
			}
			// Returning to the main list clears nextScreen and shows onlineButton again.
			if(s == mainScreen) {
				nextScreen = -1;
				onlineButton.hidden = false;
			}
			if(s == gameModesMenu) {
				resetGameModesMenu();
			}
	}
	
	public static final void prepareGame() {
		GameScreen.prepare( 1 );
	}
	
	/**
	 * Sets up a fixed challenge: game type 0, level 2, match type 1 and 12 rounds. menuState 2
	 * makes chooseNextScreen keep nextScreen at 4.
	 */
	public final void startChallenge() {
		GameState.gameType = 0;
		GameScreen.level = 2;
		GameState.matchType = 1;
		GameState.roundCount = 12;
		menuState = 2;
		nextScreen = 4;
		// When the target still needs loading, a message with actions 4 and 5 is shown instead. In
		// onAction, 4 starts loading and 5 comes back here because nextScreen is 4.
		if ( GameApp.needsLoading( nextScreen ) )
		{
			showMessage("" +
					Strings.get(109) + "", 
					4, 5, false );
			return;
		}
		startGame();
	}
	
	/**
	 * Handles a chosen item according to the list it belongs to. The checks are not exclusive, so
	 * an item is tested against every block below.
	 */
	public final void onSelect(final Layout layout, final MenuItem item) {
		// While in state 1, selections are ignored until the transition reaches phase 1.
		if (transitionPhase != 1 && GameApp.state == 1) {
			return;
		}
		// moreGamesItem sits in mainScreen but matches none of its buttons, so only this branch
		// reacts to it.
		if (item == moreGamesItem) {
			showMoreGamesPrompt();
		}
		if (layout == mainScreen) {
			if (item == playButton) {
				show(gameModesMenu, true);
			}
			if (item == recordsButton) {
				show(playMenu, true);
			}
			if (item == storyButton) {
				show(helpMenu, true);
			}
			// With cheats enabled this item opens the cheat options list; otherwise it opens
			// language settings.
			if (item == onlineButton) {
				if (Screen.cheatsEnabled) {
					updateCheatButtons();
					show(optionsMenu, true);
				} else {
					show(settingsMenu, true);
				}
			}
			if (item == aboutButton) {
				showMessage("" + Strings.get(110) + "", 2, 3, false);
			}
		}
		if (layout == cupMenu) {
			int index = -1;
			for (int c = 0; c < 4; c++) {
				if (item == cupButtons[c]) {
					index = c;
					break;
				}
			}
			// The back item leaves index at -1, so nothing happens here for it.
			if (index != -1) {
				GameState.cupIndex = index;
				show(opponentMenu, true);
			}
		}
		if (layout == opponentMenu) {
			int index = -1;
			for (int c = 0; c < 3; c++) {
				if (item == opponentButtons[c]) {
					index = c;
					break;
				}
			}
			if (index != -1) {
				// Opponent entries 0, 1 and 2 map to difficulties 1, 3 and 5.
				GameScreen.setDifficulty(2 * index + 1);
				show(levelMenu, true);
			}
		}
		if (layout == gameModesMenu) {
			if (item == modeBackButton) {
				show(gameModesMenu, true);
			}
			// Championship: game type 1 and nextScreen 1. If loading is needed, the loading
			// message runs first; otherwise the cup list opens at once with its labels reset.
			if (item == championshipButton) {
				GameState.gameType = 1;
				menuState = 0;
				GameState.matchType = 0;
				nextScreen = 1;
				if (GameApp.needsLoading(nextScreen)) {
					showMessage("" + Strings.get(109) + "", 4, 5, false);
				} else {
					resetCupLabels();
					show(cupMenu, true);
				}
			}
			// Challenge: game type 0, progress reset and nextScreen 2, then the opponent list
			// directly or after loading.
			if (item == challengeButton) {
				GameState.gameType = 0;
				menuState = 0;
				GameState.matchType = 0;
				nextScreen = 2;
				GameState.progress = 0;
				if (GameApp.needsLoading(nextScreen)) {
					showMessage("" + Strings.get(109) + "", 4, 5, false);
				} else {
					show(opponentMenu, true);
				}
			}
		}
		if (layout == levelMenu) {
			int index;
			// The loop stops at the matching level button; an index of 3 means the item was not a
			// level button.
			for (index = 0; index < 3 && item != levelButtons[index]; index++) {}
			if (index != 3) {
				GameState.matchType = 0;
				GameScreen.level = index;
				// Championship games continue to player selection; every other type starts
				// immediately.
				if (GameState.gameType == 1) {
					show(cupScreen, true);
				} else {
					startGame();
				}
			}
		}
		if (layout == playMenu) {
			if (item == championButton) {
				buildStatsText();
				show(statsLayout, true);
			}
			if (item == trainingButton) {
				buildHiscoreText();
				show(infoLayout, true);
			}
		}
		// Any item here starts the chalk sweep. Only the two cheat items set an action, which
		// applyCheat runs when the sweep ends.
		if (layout == optionsMenu) {
			creditsScrolling = true;
			if (item == cheatUnlockButton) {
				pendingAction = 1;
			} else if (item == cheatResetButton) {
				pendingAction = 2;
			}
		}
		// Any item here starts the sweep and requests a language change. selectedIndex changes
		// only when a language slot was chosen.
		if (layout == settingsMenu) {
			creditsScrolling = true;
			pendingAction = 3;
			for (int c = 0; c < Strings.languageCount; c++) {
				if (item == settingsSlots[c]) {
					selectedIndex = c;
				}
			}
		}
	}
	
	/**
	 * Carries out the cheat or language change chosen earlier, once the
	 * chalk animation has finished.
	 */
	public final void applyCheat() {
		// Runs only once update has ended the chalk sweep. pendingAction is then cleared, so each
		// choice runs once.
		if (!creditsScrolling) {
			if (pendingAction == 1) {
				unlockAll();
				showMessage("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
			} else if (pendingAction == 2) {
				resetProgress();
				GameScreen.updateUnlocks(2);
				GameScreen.updateUnlocks(1);
				GameScreen.updateUnlocks(0);
				showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
			} else if (pendingAction == 3) {
				Application.prepareText();
				// The language is switched before the labels are rebuilt, so setMenuLabels reads
				// the new strings. Settings are saved after going back.
				Strings.setLanguage(selectedIndex);
				setMenuLabels();
				back(true);
				GameApp.saveSettings();
			}
			pendingAction = -1;
		}
	}
	
	/**
	 * Loads resources for nextScreen. It enters game state 2 unless menuState is 4 with match type
	 * 2, or GameScreen reports no preload is needed.
	 */
	private void startLoading() {
		GameApp.load(nextScreen);
		if(menuState == 4 && GameState.matchType == 2)
		{
			return;
		}
		if( GameScreen.needsPreload() )
		{
		    GameApp.setState( 2 );
		}
	}
	
	/**
	 * Scrolls a panel only when its text is taller than the panel. Key 1 scrolls one way and key 8
	 * the other, by an amount scaled by screen scale and frame time, so the speed does not depend
	 * on frame rate. The scroll bar is then set to the negated text offset.
	 */
	private void scrollPanel(ScrollPanel panel) {
		if (panel.text.contentBounds.height > panel.bounds.height )
		{
			int scrollAmount = MathUtil.mulFixed(0x00800000, Screen.scaleFixed);
			// number of pixels to scroll
			int deltaY = (MathUtil.mulFixed(Application.deltaFixed, scrollAmount));
			if (Screen.isKeyDown(1)) {
				panel.text.scroll(deltaY);
			}
			else if (Screen.isKeyDown(8)) {
				panel.text.scroll(-deltaY);
			}
			panel.scrollBar.setOffset(-panel.text.scrollOffset);
		}
	}
	
	/**
	 * Per-frame logic for the title and menu states.
	 */
	public final void update()
	{
		
		// The title state only runs updateTitle and the base update.
		if ( GameApp.state == 0 )
		{
			updateTitle();
			super.update();
			return;
		}
		animTime += Application.deltaMillis;
		if( animTime > 1000 )
			animTime -= 1000;
		
		// Idle cue motion: out 2 pixels per frame until maxScroll, back 4 per frame to minScroll,
		// then a random rest of 10 to 100 frames. Example: with chalkEnd 96 on a 176 pixel screen,
		// maxScroll is 80 and minScroll is 40.
		if ( !creditsScrolling ){
			// the selection cue swings in and out, then rests for a while
			if ( pauseTimer == 0 ) {
				if ( scrollDirection == 0 ) {
					scrollPos += 2;
					if ( scrollPos >= maxScroll ) {
						scrollPos = maxScroll;
						scrollDirection = 1;
					}
				} else {
					scrollPos -= 4;
					if ( scrollPos <= minScroll ) {
						scrollPos = minScroll;
						scrollDirection = 0;
						pauseTimer = GameState.random(10, 100);
						minScroll = (Screen.width-chalkEnd)>>1;
						maxScroll = Screen.width-chalkEnd;
					}
				}
			} else {
				pauseTimer--;
			}
		} else {
			if ( Screen.width-(scrollPos) > chalkStart+chalkImage.getFrameWidth(0) ){
				scrollPos += 10;
			} else {
				chalkOffset += 10;
				chalkFrameIndex = (chalkFrameIndex+1)%chalkImage.frameCount;
				// Once the chalk is a full frame width past the left edge, the sweep ends. The
				// effect plays, the cue restarts its idle motion, and applyCheat may then run the
				// pending action.
				if ( (chalkStart-chalkOffset) < -(chalkImage.getFrameWidth(0)) ) {
					creditsScrolling = false;
					playEffect( 1, 0 );
					chalkOffset = 0;
					scrollPos = minScroll;
					scrollDirection = 0;
					pauseTimer = GameState.random(10, 100);
					minScroll = (Screen.width-chalkEnd)>>1;
					maxScroll = Screen.width-chalkEnd;
				}
			}
		}
		
		// With bit 4 set, any key in the mask goes back, except on the cup screen.
		if ( (softKeys & 4) != 0 && currentLayout != cupScreen && Screen.isKeyPressed(0x000FFFFF) )
		{
			back( true );
		}
		// Deferred cheat and language actions are checked only while one of these two lists is
		// current.
		if( currentLayout == optionsMenu ||
				currentLayout == settingsMenu )
		{
			applyCheat();
		} 
		
		if((currentLayout instanceof ScrollPanel))
		{
			ScrollPanel panel = (ScrollPanel)currentLayout;
			scrollPanel(panel);
		}
		// The credits scroll up by themselves, and the screen closes once scroll returns false.
		if(currentLayout == creditsText) {
			TextLayout layout = (TextLayout)currentLayout;
			int speed = MathUtil.mulFixed( 0x00200000, Screen.scaleFixed );
			if ( !layout.scroll( -MathUtil.mulFixed(Application.deltaFixed, speed ) ) ) {
				back( true );
			}
		}
		super.update();
	}
	
	/**
	 * Derives nextScreen from menuState: state 0 gives 1 for game type 1 and 2 otherwise, and
	 * state 2 gives 4. Any other state leaves nextScreen unchanged.
	 */
	private void chooseNextScreen() {
		if(menuState == 0) {
			if (GameState.gameType == 1) {
				nextScreen = 1;
				return;
			}
			nextScreen = 2;
			return;
		}
		if(menuState == 2) {
			nextScreen = 4;
		}
	}
	
	public final void onAction(final int i) {
		
		// The base class handles the action first; the cases below add this menu's behaviour.
		super.onAction(i);
		switch(i) {
			case 2:
				Application.quit();
				break;
			case 3:
				break;
			case 4:
				startLoading();
				break;
			case 5:
				// Opens the list for nextScreen after loading, or runs the challenge for 4.
				// nextScreen is then recomputed from menuState.
				MenuList m = null;
				switch(nextScreen) {
					case 1: resetCupLabels(); m = cupMenu; break;
					case 2: m = opponentMenu; break;
					case 4: m = gameModesMenu; break;
					default: break;
				}
				prepareGame();
				if(nextScreen == 4){
					startChallenge();
				} else {
					show(m, true);
					finishTransition();
				}
				chooseNextScreen();
				break;
			case 10:
				back(true);
				break;
			case 11:
				startGame();
				break;
			case 12:
				GameApp.nextState();
				break;
			// Actions 17 and 18 set or clear gmgActive. Each shows the operator message if
			// showGetMoreMessage allows it, otherwise the main menu.
			case 17:
				gmgActive = true;
				Application.prepareText();
				if (! showGetMoreMessage()) {
					showMainMenu(); 
				}
				break;
			case 18:
				gmgActive = false;
				if (!showGetMoreMessage()) {
					showMainMenu();
				}
				break;
			case 19:
				GameApp.saveSettings();
				GameApp.showLayout(mainScreen);
				break;
			// Restarts play in state 2: game type 0 restarts the current stage, other types
			// restart from stage 0.
			case 23:
				GameApp.setState( 2 );
				if( GameState.gameType == 0 ){
					GameScreen.instance.restartLevel( GameState.stage );
				} else {
					GameScreen.instance.restartLevel( 0 );
				}
				GameScreen.paused = false;
				chooseNextScreen();
				break;
			// Reloads the current level and resumes play.
			case 24:
				GameApp.setState( 2 );
				GameScreen.paused = false;
				GameScreen.loadLevel(GameScreen.instance.currentLevel);
				chooseNextScreen();
				break;
			case 25:
				connectMoreGames();
				break;
			case 26:
				showMainMenu();
				break;
			// Requests an exit from the running game, unpauses it and advances the app state.
			case 31:
				GameState.exitRequested = true;
				GameScreen.paused = false;
				chooseNextScreen();
				GameApp.nextState();
				break;
			case 32:
				GameApp.setState( 2 );
				chooseNextScreen();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Plays a sound effect for keys 0 and 3, choosing its second argument by the kind of screen
	 * shown.
	 */
	public final void onKeyEvent(final int i) {
		super.onKeyEvent(i);
		switch(i) {
			case 0:
				if(currentLayout instanceof MenuList) {
					playEffect( 1, 325 );
				} else if((currentLayout instanceof ScrollPanel) 
						|| currentLayout instanceof TextLayout) {
					playEffect( 1, 500 );
				} else if(currentLayout == infoLayout) {
					playEffect( 1, 0 );
				} else if(currentLayout == cupScreen) {
					playEffect( 1, 800 );
				} else {
					playEffect( 1, 0 );
				}
				break;
			case 1:
				break;
			// On a list, key 2 starts the chalk sweep instead of playing the effect here.
			case 2:
				if(currentLayout instanceof MenuList) {
					creditsScrolling = true;
				} else {
					playEffect( 1, 0 );
				}
				break;
			case 3:
				if(currentLayout instanceof MenuList) {
					playEffect( 1, 325 );
				} else if((currentLayout instanceof ScrollPanel) 
						|| currentLayout instanceof TextLayout) {
					playEffect( 1, 500 );
				} else if(currentLayout == infoLayout) {
					playEffect( 1, 0 );
				} else {
					playEffect( 1, 0 );
				}
				break;
			default:
				break;
		}
		
		
	}
	
	/**
	 * Title screen: waits for a key press, which also enables the cheat
	 * menu when key 16384 is held.
	 */
	public final void updateTitle() {
		// With no title image loaded, the state advances at once.
		if (backgroundImage != null) {
			animTime += Application.deltaMillis;
			if (animTime > 1000) {
				animTime -= 1000;
			}
			// Any key in the mask leaves the title. If key 16384 is held at the same moment,
			// cheats are enabled, which changes where onlineButton leads.
			if (Screen.isKeyPressed(1048575)) {
				backgroundImage = null;
				if (Screen.isKeyPressed(16384)) {
					Screen.cheatsEnabled = true;
				}
				GameApp.nextState();
				Screen.clearKeys();
				animateImage(titleView, 20, 250, 500);
			}
		} else {
			GameApp.nextState();
		}
	}
	
	/**
	 * Fills the screen with the background image, or with backgroundColor when there is none. Then
	 * it draws the top and bottom bands.
	 */
	public final void drawBackground(final Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
		} else {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, Screen.width, Screen.height);
		}
		
		// Each band is drawn in the first colour, then mostly covered by the second, leaving a 2
		// pixel strip of the first: at the bottom of the header and at the top of the footer.
		g.setColor(0x2567);
		g.fillRect(0, 0, Screen.width, headerHeight);
		g.setColor(0x114C8E);
		g.fillRect(0, 0, Screen.width, headerHeight-2);
		
		g.setColor(0x2567);
		g.fillRect(0, Screen.height-barHeight, Screen.width, barHeight);
		g.setColor(0x114C8E);
		g.fillRect(0, Screen.height-barHeight+2, Screen.width, barHeight);
		
	}
	
	/**
	 * Draws according to app state: the menu in state 1, the title with a blinking prompt in state
	 * 0, and only the current layout in state 2.
	 */
	public final void paint(final Graphics g) {
		// The menu is drawn only once initMenus has loaded the bar sprites.
		if (GameApp.state == 1 && barDarkFrame != null) {
			drawBackground(g);

			if(((currentLayout != null && currentLayout instanceof MenuList)
					|| currentLayout == aboutPanel || currentLayout == instructionsPanel
					|| currentLayout == infoLayout || currentLayout == storyPanel
					|| currentLayout == tipsPanel || currentLayout == statsLayout
					|| currentLayout == creditsText)) {
				
				if (currentLayout instanceof MenuList) {
					final MenuList menu = (MenuList)currentLayout;
					drawMenuItems(g, menu);
				}
				
			}
			mainLayout.draw(g);
			drawMenuButtons(g);
			
		} else if (GameApp.state == 0) {
			super.paint(g);
			if ( animTime > 500 )
			{
				// The prompt is centred horizontally and placed one line above the bottom edge.
				short height = buttonFont.getHeight();
				short width = buttonFont.stringWidth(
						"" + Strings.get(205) + "");
				
				buttonFont.drawString( g,
						"" + Strings.get(205) + "",
						(Screen.width-width)/2, Screen.height-height,
						Screen.defaultAnchor );
			}
		} else if (GameApp.state == 2) {
			
			currentLayout.draw( g );
			
		}
	}
	
	/**
	 * Draws a bar behind every visible enabled row. The selected row gets the bright bar, the
	 * chalk and the selection cue.
	 */
	public final void drawMenuItems(final Graphics g, final MenuList menu) {
		
		final int menuSize = menu.items.size();
		short minHeight = 0;
		
		for(int c = 0; c < menuSize; c++) {
			final MenuItem item = (MenuItem)menu.items.elementAt(c);
			if(item.enabled && !item.hidden) {
				// Despite its name, minHeight collects the widest visible label.
				if(item.bounds.width > minHeight) {
					minHeight = item.bounds.width;
				}
			}
		}
		// bars are indented by twice the widest visible label
		final int offset = minHeight + minHeight;
		
		for(int c = 0; c < menuSize; c++) {
			final MenuItem item = (MenuItem)menu.items.elementAt(c);
			// Example: with a widest label of 40, offset is 80. The bar then starts at the item's
			// x plus 80, plus half the chalk width, plus a scaled 16, minus the bar width. It is
			// centred vertically on the row.
			final int itemx = item.bounds.x + offset + chalkImage.getFrameWidth(0)/2
					+ Screen.scaleX(16) - barDarkFrame.getFrameWidth(0);
			final int itemy = item.bounds.y 
					- (barDarkFrame.getFrameHeight(0)-item.bounds.height)/2;
			if(item.enabled && !item.hidden) {
				if(c == menu.selectedIndex) {
					barBrightFrame.drawFrame( g, 0, itemx, itemy );
					// The chalk span measured here feeds update, which uses chalkStart, chalkEnd
					// and maxScroll to move the cue and end the sweep.
					chalkStart = item.bounds.x + offset + Screen.scaleX(9);
					chalkEnd = chalkStart + chalkImage.getFrameWidth(0);
					maxScroll = Screen.width - chalkEnd;
					chalkImage.drawFrame( g, chalkFrameIndex, 
							(chalkStart)-chalkOffset,
							item.bounds.y - 
							(chalkImage.getFrameHeight(0) - item.bounds.height)/2 );
					
					// The cue is drawn scrollPos pixels from the right edge, centred on the row.
					selectionCue.drawFrame( g, 0, Screen.width-scrollPos,
							item.bounds.y - 
							(selectionCue.getFrameHeight(0) - item.bounds.height)/2 );
				} else {
					barDarkFrame.drawFrame( g, 0, itemx, itemy);
				}
			}
		}
		
	}
	
	/**
	 * Draws the soft key labels and the stick hint in the bottom bar.
	 */
	public final void drawMenuButtons(final Graphics g) {
		
		// Chooses the stick hint frame: 2 for lists and short panels, 3 for panels whose text is
		// taller than the panel. -1 draws no stick hint.
		int rowFrame = -1;
		short top = headerBar.bounds.y;
		
		if(currentLayout != null && currentLayout instanceof MenuList) {
			MenuList menu = (MenuList)currentLayout;
			if(menu == optionsMenu) {
				rowFrame = 2;
			}
			else
				rowFrame = 2;
		}
		
		if(currentLayout != null && currentLayout instanceof ScrollPanel) {
			ScrollPanel panel = (ScrollPanel)currentLayout;
			if (panel.text.contentBounds.height > panel.bounds.height )
				rowFrame = 3;
			else
				rowFrame = 2;
		}
		
		// A message with a second action shows two keys; otherwise it shows one confirming key.
		if(currentLayout == messageLayout) {
			if(messageSecondAction==-1) {
				drawSoftKey( g, 0, "" + Strings.get(105) + "",
						top, barHeight, 0, 0 );
			} else {
				drawSoftKey( g, 0, "" + Strings.get(107) + "",
						top, barHeight, 0, 0 );
				drawSoftKey( g, 1, "" + Strings.get(104) + "",
						top, barHeight, 0, 1 );
			}
		}
		else if(currentLayout == cupScreen) {
			if(softKeys == 4) {
				drawSoftKey( g, 0, "" + Strings.get(105) + "", 
						top, barHeight, 0, 0 );
				drawSoftKey( g, 1, "" + Strings.get(100) + "", 
						top, barHeight, 0, 2 );
			} else {
				if((softKeys & 2) != 0)
					drawSoftKey( g, 0, "" 
							+ Strings.get(105) 
							+ "",top, barHeight, 0, 0 );
				if((softKeys & 1) != 0)
					drawSoftKey( g, 1, "" 
							+ Strings.get(100) 
							+ "", top, barHeight, 0, 2 );
					if(rowFrame == -1) {
						rowFrame = 2;
					}
			}
		} 
		 else if(currentLayout == statsMenu) {
			if(showStatsFlag) {
				drawSoftKey( g, 0, "" + Strings.get(105) + "", top, barHeight, 0, 0 );
				drawSoftKey( g, 1, "" + Strings.get(101) + "", top, barHeight, 0, 2 );
			} else {
				drawSoftKey( g, 0, "" + Strings.get(105) + "", top, barHeight, 0, 0 );
				drawSoftKey( g, 1, "" + Strings.get(100) + "", top, barHeight, 0, 2 );
			}
		} else {
			if((softKeys & 1) != 0)
				drawSoftKey(g,1,
						"" + Strings.get(100) + "", 
						top,
						barHeight,0,2);
			if((softKeys & 2) != 0 
					&& (rowFrame == -1 || rowFrame == 2)) {
				
				if(creditsUnlocked)
					drawSoftKey(g,0,"" + Strings.get(105) + "",
							top,
							barHeight,0,0);
				else
					drawSoftKey(g,0,"" + Strings.get(103) + "",
							top,
							barHeight,0,0);
			}
		}
		
		// The stick frame is centred both ways inside the bottom bar.
		if(rowFrame != -1) {
			if(stickFrame != null) {
				int offsY = top + (barHeight
						- stickFrame.getFrameHeight(rowFrame)) / 2;
				stickFrame.drawFrame(g, rowFrame, 
						(( Screen.width - stickFrame.getFrameWidth(rowFrame) )/2),
						offsY );
			}
		}
	}
	
	/**
	 * Finds a record whose name is a case-insensitive prefix of nickname, so ALEXANDER matches a
	 * stored ALEX. Returns the first such slot, or -1.
	 */
	public final int findRecord( final String nickname ) {
		for ( int i=0; i<recordCount; i++ ) {
			if ( nickname.regionMatches( true, 0,
					recordNames[i], 0, recordNames[i].length() ) ) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Returns the next empty slot while fewer than five are used. Otherwise it returns the first
	 * slot with the lowest score below 99999999, or -1 if no score is lower.
	 */
	public final int freeRecordSlot() {
		if ( recordCount < 5 ) {
			return recordCount;
		} else {
			int oldScore = 99999999;
			int oldIndex = -1;
			for ( int i=0; i<recordCount; i++) {
				if ( (recordScores[i]) < oldScore) {
					oldIndex = i;
					oldScore = (recordScores[i]);
				}
			}
			return oldIndex;
		}
	}
	
	/**
	 * Adds points and stars to an existing record. A new name takes a free slot, or overwrites the
	 * lowest score, and the count grows to at most 5.
	 */
	public final void addRecord(final String nickname, final int points, final int stars) {
		int i;
		if ( (i = findRecord(nickname)) == -1 ) {
			int oldRank = freeRecordSlot();
			recordScores[oldRank] = points;
			recordValues[oldRank] = stars;
			recordNames[oldRank] = nickname;
			recordCount = MathUtil.min(recordCount+1, 5);
		} else {
			recordScores[i] += points;
			recordValues[i] += stars;
		}
	}
	
	/**
	 * Writes the three progress values, cupsAvailable, totalTime, seven group 2 stats, the record
	 * count and each record's name, score and stars. loadProgress reads in exactly this order.
	 * Errors are printed and the stream is left part-written.
	 */
	public final void saveProgress(DataOutputStream os) {
		try {
			for ( int i=0; i<cupProgress.length; i++ ){
				os.writeInt( cupProgress[i] );
			}
			os.writeBoolean( cupsAvailable );
			os.writeInt(totalTime);

			for(int i = 0; i < 7; i++) {
				os.writeInt(GameScreen.stats[2][i]);
			}
			
			os.writeInt(recordCount);
			for(int i = 0; i < recordCount; i++) {
				os.writeUTF(recordNames[i]);
				os.writeInt(recordScores[i]);
				os.writeInt(recordValues[i]);
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads back the fields in the order saveProgress writes them. Every exception is caught here,
	 * so a failure midway keeps the values already read and leaves the rest unchanged.
	 */
	public final void loadProgress(DataInputStream is) throws IOException {
		try {
			for ( int i=0; i<cupProgress.length; i++ ) {
				cupProgress[i] = is.readInt();
			}
			
			cupsAvailable = is.readBoolean();
			totalTime = is.readInt();

			for(int i = 0; i < 7; i++) {
				GameScreen.stats[2][i] = is.readInt();
			}
			
			recordCount = is.readInt();
			for(int i = 0; i < recordCount; i++) {
				recordNames[i] = is.readUTF();
				recordScores[i] = is.readInt();
				recordValues[i] = is.readInt();
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
