/*
 * Runs the game's front end: an intro of logo, splash, optional operator logo and title, then a
 * carousel main menu with option, score, settings, text and legal pages, and the dialogs between
 * them. The constructor publishes the static instance and loads fonts and title images, and
 * loadResources must then run to load the menu sprites, size the pages, label and link the
 * commands and read the operator link settings. Each frame update handles input before the
 * superclass update, and render draws according to GameApp.applicationState: 0 for intro and
 * title, 1 for menus and 2 for a running game. Dialog answers come back as codes through onKey,
 * which starts modes, quits, wipes progress or opens the operator URL. saveSettings and
 * loadSettings share one fixed field order.
 */
package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.util.RandomGenerator;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrontEnd extends ScreenManager
{
	/**
	 * Set by the constructor; onLoaded shows its dialog through it, so it is null until a FrontEnd
	 * has been built.
	 */
	public static FrontEnd instance;

	/**
	 * Chooses screenStyle in onShow and adds one extra line of legal text in setLegalText; it is
	 * only read in this file.
	 */
	public static boolean hasSave = false;
	/**
	 * Picks the soft-key marks drawn over a dialog in menu state: true draws only the check, false
	 * draws the check and the cross.
	 */
	public static boolean menuToggle = false;
	/**
	 * Set true by dialog answer 9 and false by answer 10, and passed straight to
	 * SoundManager.setEnabled, so it acts as the sound switch; it also gates playMenuMusic and
	 * picks the status icon frame (0 when true, 1 when false).
	 */
	public static boolean inGame = false;
	/**
	 * Flipped by the vibration item and stored by saveSettings as the int 1 or 0.
	 */
	public static boolean vibrationOn = true;
	/**
	 * Mode started by dialog answers 13 and 16; -1 means no pending choice and is restored by the
	 * full reset (code 23).
	 */
	public static int pendingMode = -1;

	/**
	 * Joins the main menu only when loadOperatorConfig finds mode 1 or 2 with both a menu name and
	 * a URL.
	 */
	public static Command getMoreGamesItem = new Command(true);

	/**
	 * 0 disables the operator link; 1 opens the URL and quits once the request succeeds; 2 opens
	 * it and stays; 3 shows the operator logo during the intro and shows the message with the URL
	 * instead of a prompt.
	 */
	public static int operatorMode = 0;
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenuName = null;

	/**
	 * Characters findDelimiter treats as break points when a long URL is split into lines for
	 * display.
	 */
	public String[] wordBreaks = { "/", "?", "." };

	public static MenuGroup mainMenu = new MenuGroup();
	public static MenuGroup optionsMenu;
	public static MenuGroup scoreMenu;
	public static MenuGroup quickMenu;
	public static MenuGroup extrasMenu;
	public static TableScreen tableScreen;
	private static Panel titleBox;
	private static Panel rankBox;
	private static Panel nameBox;
	private static Panel detailBox;

	/**
	 * Rebuilt on each render call with 7 or 8 entries depending on operatorMode; update uses its
	 * length to wrap the carousel index.
	 */
	public GlyphSheet[] menuIcons;
	/**
	 * 0 lasts one frame, 1 shows the first logo, 2 scrolls the splash, 3 shows the operator logo
	 * in mode 3, and 4 is the title that key 16 leaves.
	 */
	public byte introStage = 0;

	private static MenuGroup settingsMenu;
	private static Command settingsItem;
	private static Command backItem;
	private static Command[] languageItems;
	private static MenuScreen instructionsPage;
	private static MenuScreen rulesPage;
	private static MenuScreen creditsPage;
	public static Panel legalPage;

	public static GlyphSheet placeholderImage;
	public static GlyphSheet titleBlankImage;
	public static GlyphSheet titleLogoImage;
	public static GlyphSheet leftTriImage;
	public static GlyphSheet rightTriImage;
	public static GlyphSheet miamiIcon;
	public static GlyphSheet losAngelesIcon;
	public static GlyphSheet chicagoIcon;
	public static GlyphSheet newYorkIcon;
	public static GlyphSheet endingSprite;
	public static GlyphSheet quickplayIcon;
	public static GlyphSheet optionsIcon;
	public static GlyphSheet aboutIcon;
	public static GlyphSheet helpIcon;
	public static GlyphSheet quitIcon;
	public static GlyphSheet gmgIcon;
	public static GlyphSheet arcadeIcon;
	public static GlyphSheet highscoreIcon;
	public Image shineImage;
	public Image splashImage;
	public Image fadeImage;
	public Image logoImage;
	public Image operatorLogoImage;

	public static Command quickplayItem;
	public static Command challengeItem;
	public static Command characterSelectItem;
	private static Command optionsMenuItem;
	private static Command scoreMenuItem;
	private static Command resetItem;
	private static Command soundItem;
	private static Command statusRow;
	private static Command vibrationItem;
	private static TextLabel statusLabel;
	private static StatusIcon statusIcon;
	private static StatusIcon soundLight;
	private static Command infoItem;
	private static Command scoreItemA;
	private static Command scoreItemB;
	private static Command scoreItemC;
	private static Command legalItem;
	private static Command creditsItem;

	/**
	 * Filled from "/menu.is" in loadResources and reloaded by restoreResources after a pause.
	 */
	public static ResourceBank menuResources;

	/**
	 * gameState becomes stateActive in resetGameState and stateDone once the title is left; render
	 * draws the menu overlays only at 2, and drawFade paints only above stateNone.
	 */
	public static int stateNone;
	public static int stateActive;
	public static int stateDone;
	public static int gameState;
	public static int modeQuick;
	public static int modeChallenge;
	/**
	 * listHeight is the screen height minus the soft-key strip; cellHeight takes mainMenu's top y
	 * and cellWidth its height, and both are copied into the other pages' bounds.
	 */
	public static short listHeight;
	public static short cellHeight;
	public static short cellWidth;
	/**
	 * One entry per screen row, sized by Screen2.screenHeight when the object is built and filled
	 * in the constructor with values from toScreenX(25) to toScreenX(50).
	 */
	public short[] randomValues = new short[Screen2.screenHeight];
	public static RandomGenerator random;

	/**
	 * Stays true until drawFade first runs after the intro starts; while it is true, render asks
	 * for the loading indicator each frame.
	 */
	public boolean showLoading = true;
	/**
	 * Set when the get-more-games item is chosen on screens up to 220 tall, or the info item on
	 * screens under 160; cleared by key 65536 in update.
	 */
	public boolean skipIntro = false;
	/**
	 * Frames left to show the cheat banner; handleCheats sets it to 90 and render counts it down.
	 */
	public int cheatBannerTimer = 0;
	/**
	 * Keeps playerIndices[0] across back() on the versus table so the same player is shown again.
	 */
	public int savedPlayer = 0;
	/**
	 * Milliseconds wrapped into 0..1000; the title prompt is drawn only above 500, which makes it
	 * blink once per second.
	 */
	private static int elapsedTime;
	/**
	 * Each drawFade moves it halfway toward screenWidth + 8; for a width of 176 it goes 0, 92,
	 * 138, 161 and so on toward 184.
	 */
	public int fadeOffset = 0;
	/**
	 * Counts down by one per frame from 100 during the first logo, then serves as the shine
	 * image's y while it scrolls up, and ends at 60.
	 */
	public int introY = 100;
	/**
	 * Frames left for the confirmation text after a full reset; code 23 sets it to 60.
	 */
	private int splashTimer = 0;
	/**
	 * With slideDirection 1 the offset grows by slideStep up to toScreenX(40), with 2 it falls to
	 * the negative bound, and in both cases it then snaps back to 0 with the direction cleared.
	 */
	public int slideOffset = 0;
	public byte slideDirection = 0;
	private final int slideStep = Screen2.toScreenX(4);
	/**
	 * 0 shows quick-play scores on the versus table and 1 shows challenge scores; setScreenMode
	 * compares it with modeChallenge.
	 */
	public int selectedSide = 0;
	/**
	 * Marks how far render got, so the catch at the end of render can print the step that threw.
	 */
	public int debugStep = 0;
	/**
	 * Carousel position on the main menu; render copies it into mainMenu.selectedIndex on every
	 * call.
	 */
	public int selectedIndex = 0;
	/**
	 * In operator mode 3 it holds the intro at stage 3 until update clears it on key 16.
	 */
	public boolean logoPending = true;

	static {
		// Creates every menu object when the class loads, so the static fields are non-null before
		// loadResources adds items and labels; objects not stored are built and dropped.
		new MenuGroup();
		optionsMenu = new MenuGroup();
		scoreMenu = new MenuGroup();
		new MenuGroup();
		quickMenu = new MenuGroup();
		extrasMenu = new MenuGroup();
		tableScreen = new TableScreen(5);
		titleBox = new Panel();
		rankBox = new Panel();
		nameBox = new Panel();
		detailBox = new Panel();
		new Command(extrasMenu);
		new MenuGroup();
		settingsMenu = new MenuGroup();
		settingsItem = new Command(settingsMenu);
		backItem = new Command(false);
		instructionsPage = new MenuScreen();
		rulesPage = new MenuScreen();
		creditsPage = new MenuScreen();
		legalPage = new Panel();
		new Command(false);
		new Command(true);
		quickplayItem = new Command(true);
		challengeItem = new Command(true);
		characterSelectItem = new Command(true);
		optionsMenuItem = new Command(optionsMenu);
		new Command(quickMenu);
		scoreMenuItem = new Command(scoreMenu);
		resetItem = new Command(true);
		new Command(true);
		soundItem = new Command(false);
		statusRow = new Command(true);
		vibrationItem = new Command(true);
		infoItem = new Command(true);
		scoreItemA = new Command(false);
		scoreItemB = new Command(instructionsPage);
		scoreItemC = new Command(rulesPage);
		legalItem = new Command(legalPage);
		creditsItem = new Command(creditsPage);
		// modeQuick 0 and modeChallenge 1 must match the case labels in startMode and the
		// selectedSide values used by setScreenMode.
		stateNone = 0;
		stateActive = 1;
		stateDone = 2;
		modeQuick = 0;
		modeChallenge = 1;
		random = new RandomGenerator();
		elapsedTime = 0;
	}

	public static final int randomRange(final int min, final int max) {
		// Clearing the sign bit keeps the dividend non-negative, so the result lies in min..max
		// inclusive; for min 0 and max 7 the remainder modulo 8 gives 0..7. When max is min - 1
		// the span is zero and the modulo throws ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
	}

	public static void refreshScoreText() {
		// Puts "name VS" for player 0 in the title box, lays the table out in five rows, and
		// places the title in row 1 with the rank, name and detail columns in row 3, columns 0 to
		// 2; fillScoreTable fills the columns later.
		titleBox.alignFlags = 257;
		titleBox.clear();
		titleBox.addText(smallFont, "" + VersusMenu.playerName(GameApp.playerIndices[0]) + " VS");

		rankBox.alignFlags = nameBox.alignFlags = detailBox.alignFlags = 257;

		titleBox.layout();
		tableScreen.setRow(0, 1, 1, 0);
		tableScreen.setRow(1, 1, -1, 0);
		tableScreen.setRow(2, 1, 1, 0);
		tableScreen.setRow(3, 3, -1, 0);
		tableScreen.setRow(4, 1, 1, 0);
		tableScreen.setCell(1,0,titleBox,1,0);

		tableScreen.setCell(3,0,rankBox,1,0);
		tableScreen.setCell(3,1,nameBox,1,0);
		tableScreen.setCell(3,2,detailBox,1,0);
	}
	/**
	 * Check if the operator has enabled the get more games
	 * feature. This will be set in the jad file.
	 */
	private void loadOperatorConfig() {
		// Operator-Mode takes precedence over the older GameLinkEnabled property, which can only
		// turn on mode 2.
		String operatorConfig = null;
		// Check new operator config first
		if((operatorConfig = GameApp.instance.getAppProperty("Operator-Mode")) != null) {
			// The digits are tested in order 0 to 3 with indexOf, so a value such as "10" gives
			// mode 0; a value containing none of them leaves operatorMode as it was.
			if(operatorConfig.indexOf("0")!=-1) {
				operatorMode = 0;
			} else if(operatorConfig.indexOf("1")!=-1) {
				operatorMode = 1;
			} else if(operatorConfig.indexOf("2")!=-1) {
				operatorMode = 2;
			} else if(operatorConfig.indexOf("3")!=-1) {
				operatorMode = 3;
			}
		} else {
			// Check old config
			String gameLinkEnabledConfig = GameApp.instance.getAppProperty("GameLinkEnabled");
			if (gameLinkEnabledConfig != null && (gameLinkEnabledConfig.indexOf("TRUE") != -1 || gameLinkEnabledConfig.indexOf("True") != -1 || gameLinkEnabledConfig.indexOf("true") != -1)) {
				operatorMode = 2;
			}
		}

		if (operatorMode != 0) {
			// Reads URL, prompt, message and menu name before anything below tests them.
			readOperatorSettings();

			operatorLogo = getOperatorProperty("Operator-Logo");

			if (operatorLogo == null) {
				operatorLogo = "gmg.png";
			}
			// Mode 3 tries the logo as the screen background; if it fails to load, operatorLogo is
			// cleared.
			if(operatorMode == 3) {
				GameApp.waitForLogoTimeout();
				setBackground("/"+operatorLogo);
				if(background == null) {
					operatorLogo = null;
				}
			}
			if ((operatorMode == 1) || (operatorMode == 2)) {
				// Check the Operator menu item exists
				if (((operatorMenuName == null) || (operatorUrl == null)) || operatorMenuName.equals("") || operatorUrl.equals("")) {
					System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
					operatorMode = 0;
				} else {
					// Insert the Operator menu item now that we know we have it
					getMoreGamesItem.label = new TextLabel(mainFont, operatorMenuName);
					// loadResources calls this after the credits item and before the reset item,
					// so the link sits between them in the menu.
					mainMenu.addItem(getMoreGamesItem);
				}
			}
		}
	}

	private int findDelimiter(String url, int start) {
		// Returns the lowest index, after start, of any wordBreaks string, or -1 if none follows.
		// The search begins at start + 1, so passing the previous hit moves forward: in "AB/C.D",
		// start 0 finds 2 and start 2 finds 4.
		int nextDelimiter = -1;
		for (int i=0; i < wordBreaks.length; i++) {
			int delim;
			if (((delim = url.indexOf(wordBreaks[i], start + 1)) != -1) && ((delim < nextDelimiter) || (nextDelimiter == -1))) {
				nextDelimiter = delim;
			}
		}
		return nextDelimiter;
	}
	
	private static String decodeUnicodeEscapes(String value) {
		// Turns each backslash, letter u and four hex digits into that one character and copies
		// everything else unchanged; an escape cut short at the end of the string is left as text.
		// A non-hex digit makes parseInt throw, and getOperatorProperty then returns null.
		int i = 0;
		int length = value.length();
		StringBuffer output = new StringBuffer();

		while (i < length) {
			char ch = value.charAt(i);

			if ((ch == '\\') && (i + 6 <= length) && (value.charAt(i+1) == 'u')) {
				String hexValue = value.substring(i+2, i+6);
				int charCode = Integer.parseInt(hexValue, 16);
				output.append((char)charCode);
				i += 6;
			} else {
				output.append(ch);
				i++;
			}
		}

		return output.toString();
	}

	private String getOperatorProperty(String name) {
		// Lookup order is the name with the current language suffix, then with "-gn", then the
		// bare name; for "Operator-URL" that is "Operator-URL-" plus the short language name
		// first. The value found is decoded, and any exception gives null.
		try {
			String locale = MultiLingual.getShortLanguageName();
			String value = GameApp.instance.getAppProperty(name + "-" + locale);
			if (value == null) {
				value = GameApp.instance.getAppProperty(name + "-gn");
			}
			if (value == null) {
				value = GameApp.instance.getAppProperty(name);
			}
			if (value == null) {
				return null;
			}
			value = decodeUnicodeEscapes(value);
			return value;
		} catch (Exception ex) {
			return null;
		}
	}

	private void readOperatorSettings() {
		try {
			// Each setting falls back from the newer key to the older one (Operator-URL to
			// GameUrl, Operator-Menu to GameLinkName); prompt, message and menu name are
			// uppercased for the bitmap font.
			operatorUrl = getOperatorProperty("Operator-URL");
			if (operatorUrl == null)
			{
				operatorUrl = getOperatorProperty("GameUrl");
			}
			operatorPrompt = getOperatorProperty("Operator-Prompt"); 
			// Set what will be shown after the user hits the Operator menu item.
			if (operatorPrompt != null)
			{
				operatorPrompt = operatorPrompt.toUpperCase();
			}
			operatorMessage = getOperatorProperty("Operator-Message"); 
			// The message if the above internet connect fails.
			if (operatorMessage != null)
			{
				operatorMessage = operatorMessage.toUpperCase();
			}			
			operatorMenuName = getOperatorProperty("Operator-Menu"); 
			// The name of the new menu item.
			if (operatorMenuName == null)
			{
				operatorMenuName = getOperatorProperty("GameLinkName");  
			}
			if (operatorMenuName != null)
			{
				operatorMenuName = operatorMenuName.toUpperCase();
			}
			// Relabels the link item only after loadOperatorConfig has given it a label, so a
			// later call from onEvent refreshes the text without adding the item.
			if (getMoreGamesItem.label != null){
				getMoreGamesItem.label = new TextLabel(mainFont, operatorMenuName);  
			}
		} catch (Exception ex) {
			Application.logError(4);
		}
	}

	private void openOperatorPrompt() {
		// In modes 1 and 2 with no prompt text the connection starts at once through code 25;
		// otherwise a dialog asks first, its left answer being 25 and its right 4, which onKey
		// ignores. Mode 3 shows the message with the URL instead.
		if ((operatorMode == 1) || (operatorMode == 2)) {
			if ((operatorPrompt == null) || operatorPrompt.equals("")) {
				onKey(25);
			} else {			
				showDialog("", 25, 4, true);
				dialog.reset();
				dialog.addText(mainFont, operatorPrompt);
				dialog.layout();
			}
		} else if (operatorMode == 3) {
			showErrorMessage(false);
		}
	}

	private void connectToOperator() {
		// Sound is stopped before the platform request takes over; onKey 25 then sets
		// pendingResumeSound.
		SoundManager.stopSound();
		// Link was clicked.
		try {
			System.out.println("Attempting to connect to: " + operatorUrl);
			if (openUrl(operatorUrl)) {
				// Only mode 1 quits after a successful request; mode 2 leaves the menu running.
				if(operatorMode == 1) {
					System.out.println("Connected OK, quitting...");
					onKey(3);
				}
			} else {
				// On failure with no message text nothing is shown; any exception here quits the
				// application through code 3.
				if ((operatorMessage != null) && !operatorMessage.equals("")) {
					// Only show the dialog if there is an error message.
					System.out.println("Failed to connect, showing error message...");
					showErrorMessage(false);
				}
			}
		} catch (final Exception ex) {
			System.out.println("Exception reading app property: " + ex);
			onKey(3);
		}
	}

	private void showErrorMessage(boolean exitAfterwards) {
		// Display the contents of operatorMessage and operatorUrl.
		try {
			int nextDelimiter;
			// Builds the URL in lines that fit screenWidth - toScreenX(16): the inner loop
			// advances to the furthest delimiter whose prefix fits, and if the rest is too wide
			// the text is cut just after that delimiter and a space is added. For example, with a
			// limit of 160 and prefixes measuring 60, 120 and 190, the line ends after the second
			// delimiter. With no fitting delimiter the remainder is kept whole however wide it is.
			String str_temp_url_split = operatorUrl.toUpperCase();
			String tempProperty = "";
			// Loop to split up the url.
			while (str_temp_url_split != null)
			{
				nextDelimiter = findDelimiter(str_temp_url_split, 0);
				int lastDelimiter = -1;
				// Loop to make sure we fit as much into a line as possible.
				while ((nextDelimiter != -1) && (mainFont.measureWidth(str_temp_url_split.substring(0, nextDelimiter)) < (screenWidth - toScreenX(16)))) {
					lastDelimiter = nextDelimiter;
					nextDelimiter = findDelimiter(str_temp_url_split, nextDelimiter);
				}
				// Test the length of the line and re-split at last appropriate delimiter if necessary.
				if ((lastDelimiter != -1) && (mainFont.measureWidth(str_temp_url_split) > (screenWidth - toScreenX(16)))) {
					// Pull off the front part of the url up to the delimiter.
					tempProperty += str_temp_url_split.substring(0, lastDelimiter + 1) + " ";
					str_temp_url_split = str_temp_url_split.substring(lastDelimiter + 1, str_temp_url_split.length());
				} else {
					tempProperty += str_temp_url_split;
					str_temp_url_split = null;
				}
			}
			// A true exitAfterwards gives code 26, which returns to the main menu; otherwise code
			// 4 does nothing. A null operatorUrl throws at toUpperCase and the catch means no
			// dialog appears.
			showDialog(operatorMessage + "\n\n" + tempProperty, (exitAfterwards)?26:4, -1, true);
		} catch (Exception uhoh) {
		}
	}
	private void paintErrorMessage(Graphics g2) {
		// Display the contents of operatorMessage and operatorUrl (with no URL, the message alone).
		String str_temp_url = "";
		String str_temp_url_split2 = "";
		try {
			String str_temp_url_split = operatorUrl == null ? null : operatorUrl.toUpperCase();
			int nextDelimiter;

			g2.setColor(0xffffff);
			g2.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);

			if (mainFont.measureWidth(operatorMessage) > Screen2.screenWidth - symbols.frameWidth(0)) {
				String wordwrapMessage = wrapTextToWidth(operatorMessage, Screen2.screenWidth - symbols.frameWidth(0));
				drawMultiline(g2, mainFont, wordwrapMessage, (Screen2.screenHeight >> 1) - 55);
			}
			else {
				drawCenteredText(g2, mainFont, operatorMessage, (Screen2.screenHeight >> 1) - 35);
			}

			// Loop to split up the url.
			while (str_temp_url_split != null)
			{
				nextDelimiter = findDelimiter(str_temp_url_split, 0);
				int lastDelimiter = -1;
				// Find length of however many words before a delimiter.
				while ((nextDelimiter != -1) && (mainFont.measureWidth(str_temp_url_split.substring(0, nextDelimiter)) < (screenWidth - toScreenX(16)))) {
					lastDelimiter = nextDelimiter;
					nextDelimiter = findDelimiter(str_temp_url_split, nextDelimiter);
				}
				// Test the length of the line and re-split at last appropriate delimiter if necessary.
				if ((lastDelimiter != -1) && (mainFont.measureWidth(str_temp_url_split) > (screenWidth - toScreenX(16)))) {
					str_temp_url += str_temp_url_split.substring(0, lastDelimiter + 1) + " ";
					str_temp_url_split2 = str_temp_url_split = str_temp_url_split.substring(lastDelimiter + 1, str_temp_url_split.length());
				} else {
					str_temp_url_split2 = str_temp_url_split;
					str_temp_url_split = null;
				}
			}

			drawCenteredText(g2, mainFont, str_temp_url, (Screen2.screenHeight >> 1) - 10);
			drawCenteredText(g2, mainFont, str_temp_url_split2, (Screen2.screenHeight >> 1) + 10);

		} catch (Exception uhoh) {}
	}
	private static boolean openUrl(final String url) {
		// True only when platformRequest returns without throwing; both exception paths log and
		// return false.
		boolean retVal = false;
		try {
			GameApp.instance.platformRequest(url);
			retVal = true;
		} catch (ConnectionNotFoundException cnfe) {
			System.out.println(cnfe.toString());
		} catch(final Exception ex) {
			System.out.println(ex.toString());
		}

		return retVal;
	}

	public FrontEnd() {
		// The instance is published before anything else so static helpers and onLoaded can reach
		// it; fonts and title images load here because the intro draws before loadResources
		// finishes.
		FrontEnd.instance = this;
		for(int i = 0; i < randomValues.length; ++i) {
			randomValues[i] = (short)randomRange(Screen2.toScreenX(25), Screen2.toScreenX(50));
		}
		loadFonts();
		loadTitleImages();
	}

	public final void loadResources() {
		// The whole body is in one try whose catch is empty, so an exception midway leaves the
		// later menus unbuilt and scores unloaded without any message.
		try {
			loadFonts();
			random.setSeed((int) System.currentTimeMillis());
			menuResources = new ResourceBank("/menu.is", true);
			symbols = menuResources.getSprite("button-icon");
	
			leftTriImage = menuResources.getSprite("left-tri");
			rightTriImage = menuResources.getSprite("right-tri");
	
			miamiIcon = menuResources.getSprite("miami-icon");
			losAngelesIcon = menuResources.getSprite("losangeles-icon");
			chicagoIcon = menuResources.getSprite("chicago-icon");
			newYorkIcon = menuResources.getSprite("newyork-icon");
			endingSprite = menuResources.getSprite("congratulations-icon");
	
			menuResources.getSprite("hand");
			menuResources.getSprite("map");
	
			quickplayIcon = menuResources.getSprite("quickplay-icon");
			arcadeIcon = menuResources.getSprite("arcade-icon");
	
			aboutIcon = menuResources.getSprite("about-icon");
	
			gmgIcon = menuResources.getSprite("gmg-icon");
	
			optionsIcon = menuResources.getSprite("options-icon");
			highscoreIcon = menuResources.getSprite("highscore-icon");
	
			helpIcon = menuResources.getSprite("help-icon");
	
			quitIcon = menuResources.getSprite("quit-icon");
	
			new StatusIcon(FrontEnd.leftTriImage, 0);
			new StatusIcon(FrontEnd.rightTriImage, 0);
	
			GameApp.waitForLogoTimeout();
	
			// The soft-key strip is one button icon tall plus 2 pixels, so symbols must be loaded
			// first.
			bottomMargin = symbols.frameHeight(0) + 2;
			mainMenu.leftAligned = true;
			mainMenu.hidden = true;
			mainMenu.vertical = true;
			mainMenu.bounds.x = 64;
			mainMenu.bounds.height = (short) Screen2.toScreenY(Screen2.screenHeight >> 1);
			mainMenu.bounds.y = 132;
			// Places the main menu by screen height: above 220 at y 132 with height
			// toScreenY(screenHeight / 2), from 161 to 220 at y 24 with height 130 (a 208-pixel
			// screen falls here), and otherwise at y 48.
			if(Screen2.screenHeight > 220) {
				mainMenu.bounds.y = 132;
			}
			else if(Screen2.screenHeight > 160 && Screen2.screenHeight <= 220) {
				mainMenu.bounds.y = 24;
				mainMenu.bounds.height = 130;
			}
			else {
				mainMenu.bounds.y = 48;
			}
	
			cellHeight = mainMenu.bounds.y;
			cellWidth = mainMenu.bounds.height;
			rulesPage.bounds.y = instructionsPage.bounds.y = creditsPage.bounds.y = optionsMenu.bounds.y = scoreMenu.bounds.y = cellHeight;
			rulesPage.bounds.height = instructionsPage.bounds.height = creditsPage.bounds.height = optionsMenu.bounds.height = scoreMenu.bounds.height = cellWidth;
	
			settingsMenu.bounds.y = cellHeight;
			// Screens under 160 tall pin the language list to y 12 with height 100 instead of
			// sharing the main menu's geometry.
			if(Screen2.screenHeight < 160) {
				settingsMenu.bounds.y = 12;
				settingsMenu.bounds.height = 100;
			} else {
				settingsMenu.bounds.height = cellWidth;
			}
			legalPage.bounds.y = (short) Screen2.toScreenY(114);
			legalPage.bounds.height = (short) Screen2.screenHeight;
	
			listHeight = (short) (screenHeight - bottomMargin);
	
			// languageItems must exist before setMenuLabels, which labels one item per language.
			languageItems = new Command[MultiLingual.languages];
	
			for (int i=0; i < MultiLingual.languages; i++) {
				languageItems[i] = new Command(true);
			}
	
			// Operator settings are read before setMenuLabels and the menu build so the link label
			// text is available when the item is inserted.
			readOperatorSettings();
			setMenuLabels();
	
			mainMenu.addItem(quickplayItem);
			mainMenu.addItem(challengeItem);
			mainMenu.addItem(characterSelectItem);
			mainMenu.addItem(optionsMenuItem);
			mainMenu.addItem(scoreMenuItem);
			mainMenu.addItem(creditsItem);
			
			try {
				// Its own try keeps a bad operator property from stopping the rest of the menu
				// build.
				loadOperatorConfig();
			} catch (final Exception ex) {System.out.println("Exception in setupGetMoreGames()");}
			
			mainMenu.addItem(resetItem);
			optionsMenu.addItem(soundItem);
			optionsMenu.addItem(settingsItem);
			settingsMenu.addItem(backItem);
	
			for (int i=0; i < MultiLingual.languages; i++) {
				settingsMenu.addItem(languageItems[i]);
			}
	
			optionsMenu.addItem(infoItem);
	
			scoreMenu.addItem(scoreItemA);
			scoreMenu.addItem(scoreItemB);
			scoreMenu.addItem(scoreItemC);
			refreshScoreText();
	
			// Each of the 8 modes is filled with placeholder rows first, so loadScores overwrites
			// only what storage holds.
			for(int i = 0; i < 8; ++i) {
				resetHighscores(i);
			}
			GameApp.loadScores();
		} catch (final Exception ex) {
	
		}
	}

	private static void resetHighscores(final int mode) {
		// Each pass draws random values until one differs from mode (0..7 always has another
		// value, so the retry ends), then writes the placeholder entry (mode, 0, 0, "-"); the
		// draws advance the shared generator.
		for(int i = 0; i < 8; ++i) {
			int c2 = randomRange(0, 7);
			for(; c2 == mode; c2 = randomRange(0, 7)) { }
			GameApp.highscoreQuickplay.setEntry(mode, 0, 0, "-");
		}
		for(int j = 0; j < 8; ++j) {
			int c2 = randomRange(0, 7);
			for(; c2 == mode; c2 = randomRange(0, 7)) { }
			GameApp.highscoreChallenge.setEntry(mode, 0, 0, "-");
		}
	}

	private static void fillScoreTable(final int mode, final RecordBuckets rb) {
		// Rank, name and detail are parallel columns, so each gets the same line gap of one font
		// line plus 3 pixels to keep rows aligned.
		rankBox.lineGap = nameBox.lineGap = detailBox.lineGap = mainFont.getHeight() + 3;
		rankBox.clear();
		nameBox.clear();
		detailBox.clear();
		String rankLabel = "";
		String buffer = "";
		for(int i = 0; i < rb.getBucketSize(mode); ++i) {
			rb.getWeight(mode, i);
			rb.getPriority(mode, i);
			String levelLabel = "";
			String nameLabel = rb.getLabel(mode, i);

			// Both the literal text "null" and a real null become "-"; the equals call is made on
			// the literal, so a null name cannot throw.
			if("null".equals(nameLabel) || nameLabel == null) {
				nameLabel = "-";
			}
			rankLabel = rankLabel + nameLabel + "\n";
			// Each row reads priority, " - ", weight; an entry with priority 3 and weight 1200
			// gives "3 - 1200". The rank column is fixed at seven lines whatever the bucket size.
			buffer = buffer + rb.getPriority(mode, i) + " - " + rb.getWeight(mode, i) + levelLabel + "\n";
		}
		rankBox.addText(mainFont, "1\n2\n3\n4\n5\n6\n7\n");
		detailBox.addText(mainFont, buffer);
		nameBox.addText(mainFont, rankLabel);
		rankBox.layout();
		nameBox.layout();
		detailBox.layout();
		tableScreen.layout();
	}
	private static void loadFonts() {
		final ResourceBank mfb = new ResourceBank("/smallfont.is", true);
		FrontEnd.mainFont = new BitmapFontMetrics(mfb, "smallfont");
		final ResourceBank tfb = new ResourceBank("/mediumfont.is", true);
		final GlyphSheet secondary = tfb.getSprite("mediumfont");
		// Without a mediumfont sprite, smallFont becomes the same object as mainFont, so the -1
		// spacing set on mainFont below then applies to both.
		if(secondary != null) {
			FrontEnd.smallFont = new BitmapFontMetrics(tfb, "mediumfont");
			FrontEnd.smallFont.offsetY = 0;
			FrontEnd.smallFont.extraHeight = 0;
		} else {
			FrontEnd.smallFont = FrontEnd.mainFont;
		}

		FrontEnd.smallFont.letterSpacing = 0;
		FrontEnd.mainFont.letterSpacing = -1;
		// titleFont is built from mainFont after its spacing is set and then given the same -1
		// spacing.
		FrontEnd.titleFont = new BitmapFontMetrics(FrontEnd.mainFont);
		FrontEnd.titleFont.letterSpacing = -1;
	}

	public static void setMenuLabels() {
		// Rebuilds every label from the current language and is called again after a language
		// change; symbols and languageItems must already be loaded.
		quickplayItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(63) + "");
		challengeItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(62) + "");
		characterSelectItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(261) + "");
		optionsMenuItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(40) + "");
		scoreMenuItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(41) + "");
		resetItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(42) + "");
		for (int i=0; i < MultiLingual.languages; i++) {
			languageItems[i].label = new TextLabel(FrontEnd.mainFont, MultiLingual.languageLongName[i]);
		}
		backItem.label = new TextLabel(FrontEnd.smallFont, "" + MultiLingual.get(22) + "");
		settingsItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(22) + "");
		soundItem.label = new TextLabel(FrontEnd.smallFont, "" + MultiLingual.get(40) + "");
		statusLabel = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(20) +  " ");
		// The on/off icon shows frame 0 when sound is on and frame 1 when it is off.
		statusIcon = new StatusIcon(symbols, FrontEnd.inGame ?0:1);
		// Label and on/off icon side by side on one row
		final Page2 statusPage = new Page2(1, false);
		// The label is centred at half its width and the icon just after it, so the row's width is
		// the sum of both and its height the taller of the two.
		statusPage.add(statusLabel, statusLabel.bounds.width / 2);
		statusPage.add(statusIcon, statusLabel.bounds.width + statusIcon.bounds.width/2);
		statusPage.bounds.width = (short)(statusLabel.bounds.width + statusIcon.bounds.width);
		statusPage.bounds.height = FixedMath.maxShort(statusLabel.bounds.height, statusIcon.bounds.height);
		statusPage.layout();
		statusRow.label = statusPage;
		infoItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(255) + "");
		scoreItemA.label = new TextLabel(FrontEnd.smallFont, "" + MultiLingual.get(41) + "");
		scoreItemB.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(24) + "");
		creditsItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(28) + "");
		FrontEnd.instructionsPage.menuPanel.alignFlags = 1;
		FrontEnd.rulesPage.menuPanel.alignFlags = 1;
		scoreItemC.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(25) + "");
		legalItem.label = new TextLabel(FrontEnd.mainFont, "" + MultiLingual.get(27) + "");
		FrontEnd.legalPage.alignFlags = 1;
		FrontEnd.creditsPage.menuPanel.alignFlags = 1;
	}

	private void resetGameState() {
		// Reached from dialog answers 9 and 10 and from the cheat key; it sets applicationState 0
		// and gameState active, so render and update run the intro next. The start sound is played
		// only if it is not already current, to avoid restarting it.
		GameApp.setAppLoading();
		GameApp.waitForLogoTimeout();
		GameApp.setAppLoading();
		Application.gc();
		super.backgroundColor = -1;
		screenStyle = 4;
		GameApp.applicationState = 0;
		if (SoundManager.currentSound != 1) {
			SoundManager.playSound(0, 1, true);
		}
		gameState = stateActive;
	}

	private static void loadTitleImages() {
		// Loads only what is missing, so repeat calls after restoreResources reuse images still
		// held.
		if (titleBlankImage == null) {
			titleBlankImage = GlyphSheet.load("/titleblank.png");
		}
		if (titleLogoImage == null) {
			titleLogoImage = GlyphSheet.load("/titlelogo.png");
		}
	}

	private static void releaseTitleImage() {
		// Only the blank title image is dropped; titleLogoImage stays loaded.
		titleBlankImage = null;
	}

	public final void releaseResources() {
		// Stops the current screen and drops the title background images; restoreResources undoes
		// this.
		Application.printMemoryStatus();
		if (currentScreen2 != null) {
			currentScreen2.stop();
		}
		if (titleBlankImage != null) {
			titleBlankImage.release();
		}
		background = null;
		releaseTitleImage();
		Application.printMemoryStatus();
	}

	public final void restoreResources() {
		Application.printMemoryStatus();
		menuResources.reloadAll();
		loadTitleImages();
		Application.printMemoryStatus();
		// Clears keys held during the pause so they do not act as fresh presses on return.
		Screen2.clearKeys();
	}

	public final void onStackEmpty() {
		// Returns to the main menu with the carousel on its first icon and a black background,
		// then restarts menu music if needed.
		super.replaceScreen(mainMenu);
		selectedIndex = 0;
		super.backgroundColor = 0;
		playMenuMusic();
	}

	private static void playMenuMusic() {
		// Menu music starts only with sound on, in menu state and when it is not already the
		// current sound.
		if (inGame && GameApp.applicationState == 1 && SoundManager.currentSound != 0) {
			SoundManager.playSound(0, 0, true);
		}
	}

	public final void onShow(Screen screen) {
		// Nothing is set up while a game is running (state 2).
		if (GameApp.applicationState != 2) {
			if (screen instanceof MenuGroup) {
				MenuGroup menu = (MenuGroup) screen;
				// Resetting to -1 and selecting next lands on the first selectable item.
				menu.selectedIndex = -1;
				menu.selectNext();
				if (menu == mainMenu) {
					screenStyle = 2;
				} else {
					screenStyle = 3;
				}
			}
			// Later checks override earlier ones: the credits, help and rules pages first get
			// style 2 or 1 here and then are forced to 1 below.
			if (screen instanceof MenuScreen || screen instanceof Panel) {
				if (hasSave) {
					screenStyle = 2;
				} else {
					screenStyle = 1;
				}
			}
			if (screen == creditsPage || screen == instructionsPage || screen == rulesPage) {
				screenStyle = 1;
			}
			if (screen == legalPage) {
				if (hasSave) {
					screenStyle = 0;
				} else {
					screenStyle = 1;
				}
				// Text pages are rebuilt each time they are shown, so a language change takes
				// effect on the next visit.
				setLegalText();
			}
			if (screen == creditsPage) {
				setCreditsText();
			}
			if (screen == instructionsPage) {
				setHelpText();
			}
			if (screen == rulesPage) {
				setRulesText();
			}
			playMenuMusic();
		}
	}

	private void resumeSavedGame() {
		GameApp.loadGame();
		GameScreen.gameMode = modeChallenge;
		// Left answer 17 continues the saved challenge on the map and right answer 18 starts a new
		// challenge.
		showDialog("" + MultiLingual.get(220) + " " + LocationScreen.currentLabel() + " ?", 17, 18, false);
	}

	public final void onEvent(Screen screen, Command item) {
		// Checked before the screen tests because this item can sit on any menu it was added to.
		if (item == getMoreGamesItem) {
			GameApp.setAppLoading();
			if (Screen2.screenHeight <= 220) {
				skipIntro = true;
			}
			readOperatorSettings();
			openOperatorPrompt();
		}
		if (screen == mainMenu) {
			if (item == quickplayItem) {
				GameApp.gameScreen.resetGame();
				VersusMenu.returnToMap = false;
				// A finished result is cleared with a soft arcade reset before a new mode starts.
				if (GameScreen.isResultState()) {
					GameApp.softResetArcade();
				}
				startMode(modeQuick);
			}
			if (item == challengeItem) {
				VersusMenu.returnToMap = false;
				if (GameScreen.isResultState()) {
					GameApp.softResetArcade();
				}
				// In the waiting state a saved challenge is offered for resume, otherwise a new
				// one starts.
				if (GameScreen.isWaitingState()) {
					if (GameApp.gameExists()) {
						resumeSavedGame();
					} else {
						startMode(modeChallenge);
					}
				} else if (GameApp.gameExists()) {
					// A saved game outside the waiting state: if the current mode is already
					// challenge, string 221 asks with left 15 (return to the game) and right 16
					// (start pendingMode); otherwise the resume dialog is shown.
					pendingMode = modeChallenge;
					if (GameScreen.gameMode == modeChallenge) {
						showDialog("" + MultiLingual.get(221) + "", 15, 16, false);
					} else {
						resumeSavedGame();
					}
				} else {
					startMode(modeChallenge);
				}
			}
			if (item == characterSelectItem) {
				openCharacterSelect();
			}
			if (item == resetItem) {
				// The left answer, code 3, calls Application.quit; the right, code 4, does
				// nothing.
				showDialog("" + MultiLingual.get(23) + "", 3, 4, false);
			}
		}
		if (screen == optionsMenu) {
			GameApp.autoSave();
		}
		if (screen == optionsMenu) {
			if (item == infoItem) {
				if (Screen2.screenHeight < 160) {
					skipIntro = true;
				}
				// The left answer, code 23, wipes all progress in onKey; the right, 24, has no
				// case and does nothing.
				showDialog("" + MultiLingual.get(256) + "", 23, 24, false);
			}
			GameApp.autoSave();
		}
		if (screen == optionsMenu) {
			if (item == vibrationItem) {
				// Vibrates for 200 ms on switching on as feedback, and the icon frame follows the
				// flag.
				vibrationOn = !vibrationOn;
				soundLight.frameIndex = vibrationOn ? 0 : 1;
				GameApp.iVibration = 1;
				if (!vibrationOn) {
					GameApp.iVibration = 0;
				}
				if (GameApp.iVibration == 1) {
					Application.display.vibrate(200);
				}
			}
			GameApp.autoSave();
		}
		if (screen == settingsMenu) {
			// Choosing a language relabels every item, leaves the settings list and saves.
			for (int i = 0; i < MultiLingual.languages; i++) {
				if (item == languageItems[i]) {
					MultiLingual.setLanguage(i);
					setMenuLabels();
					back();
				}
			}
			GameApp.autoSave();
		}
	}

	private static void setCreditsText() {
		// Each text page is cleared and refilled from the current language on every show; only the
		// first line of each uses smallFont.
		creditsPage.menuPanel.clear();
		creditsPage.menuPanel.addText(FrontEnd.smallFont, "" + MultiLingual.get(31) + "");
		creditsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(32)  +"V"
					+ Application.instance.getAppProperty("MIDlet-Version") + "\n" + "\n" + "\n");
		creditsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(33) + "" + "\n" + "\n");
		creditsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(263) + "" + "\n" + "\n");
	}

	private static void setHelpText() {	
		instructionsPage.menuPanel.clear();
		instructionsPage.menuPanel.addText(FrontEnd.smallFont, "" + MultiLingual.get(29) + "" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(73) +  " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(76) +  " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(77) +  " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(78) + " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(79) + " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(80) + " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(81) +  " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(82) + " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(83) +  " \n" + "\n");
		instructionsPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(84) + " \n" + "\n");
	}

	private static void setRulesText() {
		rulesPage.menuPanel.clear();
		rulesPage.menuPanel.addText(FrontEnd.smallFont, "" + MultiLingual.get(30) + "");

		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(85) + " "  + "\n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(86) +  " \n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(87) +  " \n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(88) +  " \n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(89) +  " \n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(90) +  " \n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(91) + " \n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(92) +  " \n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(93) + "");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(94) +  " \n" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(95) +  " \n" + "\n");

		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(96) + "");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(97) + "" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(99) + "" + "\n");
		rulesPage.menuPanel.addText(FrontEnd.mainFont, "" + MultiLingual.get(98) + "" + "\n");

	}

	private static void setLegalText() {
		legalPage.clear();

		legalPage.addText(FrontEnd.smallFont, "\n\n\n\n\n\n\n\n\n");
		legalPage.addText(FrontEnd.mainFont, "***" + "\n" + "\n");
		legalPage.addText(FrontEnd.smallFont, "" + MultiLingual.get(43) + "");
		legalPage.addText(FrontEnd.mainFont, "" + "\n" + "\n" + "***" + "\n" + "\n" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(44) + "");
		legalPage.addText(FrontEnd.mainFont, "" + "\n" + "\n" + "\n" + "***" + "\n" + "\n" + "\n" + "\n");

		// The extra line depends on hasSave, which is why onShow rebuilds this page on every
		// visit.
		if(hasSave) {
			legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(56) + "" + "\n" + "\n");
		}
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(262) + "" + "\n" + "\n");

		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(45) + "" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(51) + "" + "\n" + "\n" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(46) + "" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(52) + "" + "\n" + "\n" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(47) + "" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(53) + "" + "\n" + "\n" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(48) + "" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(54) + "" + "\n" + "\n" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(50) + "" + "\n");
		legalPage.addText(FrontEnd.mainFont, "" + MultiLingual.get(55) + "" + "\n");
		// Trailing blank lines let the auto-scroll run the last text off the top before moveScroll
		// reports the end.
		legalPage.addText(FrontEnd.mainFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
	}

	private void restartQuickPlay() {
		// Used by dialog answers 5 and 7 to start a fresh quick-play game.
		startMode(FrontEnd.modeQuick);
	}

	private static void openCharacterSelect() {
		Application.setAppLoading();

		// returnToMap true tells the versus menu to go on to the map, while quick play and
		// challenge set it false.
		VersusMenu.returnToMap = true;
		GameApp.openMenuScreen(GameApp.characterSelectScreen);
	}

	private static void startMode(final int mode) {
		// Shows loading and soft-resets the arcade before switching mode; mode 0 is quick and 1 is
		// challenge, and any other value only falls to the default branch.
		Application.setAppLoading();
		GameApp.softResetArcade();
		switch(mode) {
		case 0: {
			GameApp.gameExists();
			break;
		}
		case 1: {
			GameApp.gameExists();
			break;
		}
		default:
			break;
		}
		GameScreen.gameMode = mode;
		GameApp.openMenuScreen(GameApp.characterSelectScreen);
	}

	private static void scrollPanel(final MenuScreen page) {
		// Scrolls only when the content is taller than the page; the step is scaled by screen
		// height and frame delta, so the speed does not depend on frame rate. Key 1 moves one way
		// and key 8 the other, and the scroll bar follows the negated offset.
		if(page.menuPanel.content.height > page.bounds.height) {
			final int scroll_time = FixedMath.mul(8388608, Screen2.scaleY);
			final int scrollThisFrame = FixedMath.mul(GameApp.fp_deltatime, scroll_time);
			if(isHeld(1)) {
				page.menuPanel.moveScroll(scrollThisFrame);
			} else if(isHeld(8)) {
				page.menuPanel.moveScroll(-scrollThisFrame);
			}
			page.scrollBar.setPosition(-page.menuPanel.scrollY);
		}
	}

	public final void update() {

		// Any key press with code 65536 ends skipIntro.
		if(isPressed(65536) && skipIntro) {
			skipIntro = false;
		}

		// In operator mode 3 the intro holds at stage 3 until key 16 is pressed.
		if((isPressed(16) && introStage == 3) && ((operatorMode == 3) && logoPending)) {
			logoPending = false;
		}

		// During the intro and title only updateTitle runs, and super.update is skipped so menus
		// get no input; a dialog shown in this state still gets normal updates.
		if(GameApp.applicationState == 0 && gameState != 2 && currentScreen2 != dialog) {
			updateTitle();
			return;
		}
		if(currentScreen2 == tableScreen) {
			// On the versus table, key 65536 goes to character select; keys 2 and 4 each flip the
			// score side, leave the table and rebuild it for the same player. The same presses
			// then reach the carousel code below.
			if(isPressed(65536)) {
				selectedSide = 0;
				GameApp.openMenuScreen(GameApp.characterSelectScreen);
			}
			if(isPressed(2)) {
				if(selectedSide == 0) {
					selectedSide = 1;
				} else {
					selectedSide = 0;
				}
				savedPlayer = GameApp.playerIndices[0];
				refreshScoreText();
				back();
				GameApp.playerIndices[0] = savedPlayer;
				setScreenMode(GameApp.playerIndices[0], selectedSide);
			}
			if(isPressed(4)) {
				if(selectedSide == 0) {
					selectedSide = 1;
				} else {
					selectedSide = 0;
				}
				savedPlayer = GameApp.playerIndices[0];
				refreshScoreText();
				back();
				GameApp.playerIndices[0] = savedPlayer;
				setScreenMode(GameApp.playerIndices[0], selectedSide);
			}
		}

		// menuIcons is only assigned in render, so this wrap needs at least one render first. Left
		// and right wrap around the icon count, 7 or 8.
		if (isPressed(2)) {
			--selectedIndex;
			if (selectedIndex < 0) {
				selectedIndex = menuIcons.length - 1;
			}
			mainMenu.selectedIndex = selectedIndex;
		}
		if (isPressed(4)) {
			++selectedIndex;
			if (selectedIndex > menuIcons.length - 1) {
				selectedIndex = 0;
			}
			mainMenu.selectedIndex = selectedIndex;
		}

		// Cheat keys are live only once cheatUnlocked has been set, for example by loadSettings.
		if(Screen2.cheatUnlocked) {
			handleCheats();
		}

		if(!inputLocked) {
			elapsedTime += GameApp.lastFrameTime;
			if(elapsedTime > 1000) {
				elapsedTime -= 1000;
			}
			if(currentScreen2 instanceof MenuScreen) {
				scrollPanel((MenuScreen) currentScreen2);
			}
			// The legal page scrolls by itself and closes once moveScroll returns false at the
			// end.
			if(currentScreen2 == legalPage) {
				final Panel page = (Panel) currentScreen2;
				final int scroll_time = FixedMath.mul(2097152, Screen2.scaleY);
				// Leave the page once the auto-scroll reaches the end
				if(!page.moveScroll(-FixedMath.mul(GameApp.fp_deltatime, scroll_time))) {
					back();
				}

			}
		}
		super.update();
	}

	private void updateTitle() {
		// While the title image is held, this counts the blink timer and waits for key 16 at stage
		// 4; if the image is already gone the menu opens straight away.
		if(titleBlankImage != null) {
			elapsedTime += GameApp.lastFrameTime;
			if(elapsedTime > 1000) {
				elapsedTime -= 1000;
			}
			if(!isPressed(16) || introStage != 4) {
				return;
			}
			gameState = stateDone;
			releaseTitleImage();
		}
		GameApp.openMenu();
		GameApp.bGameInProgress = false;

	}

	private static void fillBlack(final Graphics g2) {
		g2.setColor(0);
		// Overfills by 8 pixels on every side so a shifted origin leaves no unpainted edge.
		g2.fillRect(-8, -8, Screen2.screenWidth + 16, Screen2.screenHeight + 16);
	}

	private void drawFade(final Graphics g2) {
		// Other drawing can leave a clip set; it is widened to twice the screen size before
		// painting.
		if (GlyphSheet.clipDirty) {
			g2.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
			GlyphSheet.clipDirty = false;
		}
		if (gameState > stateNone) {
			showLoading = false;
			g2.setColor(backgroundColor);
			g2.fillRect(-8, -8, Screen2.screenWidth + 16, Screen2.screenHeight + 16);
			fadeOffset += ((Screen2.screenWidth + 8) - fadeOffset) >> 1;
			if((currentScreen2 == creditsPage || currentScreen2 == instructionsPage) || currentScreen2 == rulesPage) {
				drawArrows(g2, 0, 2, 0, 0xFFFFFF);
			}
		}

	}

	public final void onKey(final int arg) {
		// Dialog answers arrive as codes here after the superclass handles them: 9 and 10 set
		// sound and restart the intro, 13 and 16 start pendingMode, 18 starts a fresh challenge,
		// 3, 21 and 22 quit, 17 continues on the map, 5 and 7 restart quick play, 8 and 11 return
		// to the menu, 23 wipes progress, 26 shows the main menu, 25 connects to the operator and
		// 15 resumes the game.
		super.onKey(arg);
		switch (arg) {
		case 4: {
			break;
		}
		case 6: {
			onStackEmpty();
			break;
		}
		case 10: {
			FrontEnd.inGame = false;
			SoundManager.setEnabled(FrontEnd.inGame);
			resetGameState();
			break;
		}
		case 9: {
			FrontEnd.inGame = true;
			GameApp.setAppLoading();
			SoundManager.setEnabled(FrontEnd.inGame);
			resetGameState();
			break;
		}
		case 12:
		case 14: {
			break;
		}
		case 13:
		case 16: {
			startMode(pendingMode);
			break;
		}
		case 18: {
			GameApp.softResetArcade();
			startMode(modeChallenge);
			break;
		}
		case 3:
		case 22: {
			Application.quit();
			break;
		}
		case 17: {

			VersusMenu.setPlayer(0, GameApp.playerIndices[0]);
			VersusMenu.setPlayer(1, GameApp.playerIndices[1]);
			GameApp.openMenuScreen(GameApp.mapScreen);
			GameApp.bGameInProgress = true;
			break;
		}
		case 5:
		case 7: {
			restartQuickPlay();
			break;
		}
		case 8: {
			GameApp.openMenu();
			GameApp.bGameInProgress = false;
			break;
		}
		case 11: {
			// Only returns to the menu when the game screen is the current one.
			if(currentScreen2 == GameApp.gameScreen) {
				GameApp.openMenu();
				GameApp.bGameInProgress = false;
			}
			break;
		}
		case 21: {
			Application.quit();
			break;
		}
		case 23: {
			// Tables are cleared and reseeded with placeholders and saved before defaults and
			// scores are reloaded; empty games are saved over the old ones, and clearing both load
			// flags means no resume is offered. splashTimer shows the confirmation for 60 rendered
			// frames.
			GameApp.resetArcade();
			GameApp.resetHiscoreTables();
			for(int i = 0; i < 8; ++i) {
				resetHighscores(i);
			}
			GameApp.saveScores();
			GameApp.loadDefaultSettings();
			GameApp.loadScores();
			GameApp.initLockedLevels();
			GameApp.saveChallengeGame();
			GameApp.saveQuickGame();
			GameApp.saveGameProgress();
			splashTimer = 60;
			GameApp.killGameScreen();
			FrontEnd.pendingMode = -1;
			GameApp.iChallengeLoadAvailable = 0;
			GameApp.iQuickLoadAvailable = 0;
			break;
		}
		case 26: {
			onStackEmpty();
			break;
		}
		case 25: {
			connectToOperator();
			Screen2.pendingResumeSound = true;
			break;
		}
		case 15: {
			GameApp.setApplicationState(2);
			GameApp.bGameInProgress = true;
			break;
		}
		}
	}

	private String getMenuLabel(int selectedIndex) {
		// Text for each carousel index, in the same order as menuIcons in render.
		String label = "";
		switch (selectedIndex) {
		case 0:
			return "" + MultiLingual.get(63) + "";
		case 1:
			return "" + MultiLingual.get(62) + "";
		case 2:
			return "" + MultiLingual.get(261) + "";
		case 3:
			return "" + MultiLingual.get(66) + "";
		case 4:
			return "" + MultiLingual.get(67) + "";
		case 5:
			return "" + MultiLingual.get(68) + "";
		case 6:
			// With seven icons, index 6 is the quit icon and gets the same text as index 7.
			return getOperatorMenuLabel();
		case 7:
			return "" + MultiLingual.get(69) + "";
		default:
			label = "";
		}
		return label;
	}

	private String getOperatorMenuLabel() {
		// Modes 0 and 3 have no link item, so index 6 shows the same string 69 as index 7.
		if ((operatorMode == 0) || (operatorMode == 3)) {
			return "" + MultiLingual.get(69) + "";
		} else {
			return operatorMenuName;
		}
	}
	
	public static void setSoundOption(int arg0) {
		// soundLight must already be set before this is called, or the assignment throws; labels
		// are then rebuilt.
		soundLight.frameIndex = arg0;
		setMenuLabels();
	}

	public static void drawMultilineAt(Graphics g2, BitmapFontMetrics iFont, String label, int x, int y) {
		// Splits at each '|' and at the last character, drawing each piece one font line lower
		// starting at y; each piece keeps its '|', so "AB|CD" draws "AB|" then "CD". At most 16
		// line ends fit in pos, and an empty label draws nothing.
		int totalPos=0;
		int[] pos = new int[16];
		int pos2 = 0;
		int lineStart = 0;
		int x2 = 0;
		int len = label.length();
		char iChar;
		// Line ends are marked with '|' by the word wrapper
		for (int i = 0; i < len; i++) {
			iChar = label.charAt(i);
			if (iChar == '|' || i == len - 1) {
				pos[pos2] = i;
				pos2++;
			}
		}
		
		String newstr[] = new String[pos2];
		for (x2 = 0; x2 < pos2; x2++) {
			totalPos=pos[x2];
			newstr[x2] = label.substring(lineStart,totalPos+1);
			lineStart = totalPos + 1;
			drawTextAt(g2, iFont, newstr[x2], x, y);
			y = y + iFont.getHeight();
		}
	}
	public static void drawMultiline(Graphics g2, BitmapFontMetrics iFont, String label, int y) {
		// Same split as drawMultilineAt, but each line is centred across the screen instead of
		// starting at a fixed x.
		int totalPos=0;
		int[] pos = new int[16];
		int pos2 = 0;
		int lineStart = 0;
		int x2 = 0;
		int len = label.length();
		char iChar;
		// Line ends are marked with '|' by the word wrapper
		for (int i = 0; i < len; i++) {
			iChar = label.charAt(i);
			if (iChar == '|' || i == len - 1) {
				pos[pos2] = i;
				pos2++;
			}
		}
		
		String newstr[] = new String[pos2];
		for (x2 = 0; x2 < pos2; x2++) {
			totalPos=pos[x2];
			newstr[x2] = label.substring(lineStart,totalPos+1);
			lineStart = totalPos + 1;
			drawCenteredText(g2, iFont, newstr[x2], y);
			y = y + iFont.getHeight();
		}
	}
	
	public static String wrapTextWithFont(BitmapFontMetrics iFont, String buffer, int maxWidth) {
		// Same as wrapTextToWidth but measures with the given font rather than mainFont.
		int totalWidth = maxWidth;
		int lineEnd = 0;
		int pos = 0;

		buffer = buffer + "  ";

		if (iFont.measureWidth(buffer) <= totalWidth) return buffer;

		// Inserts '|' at each line break
		StringBuffer sb = new StringBuffer(buffer);
		sb.append('|');

		for (int lineStart = 0; lineStart < sb.length(); lineStart = lineEnd)
		{
			scan: while (true)
			{
				if (pos < sb.length() && sb.charAt(pos) != ' ')
				{
					if (sb.charAt(pos) == '|')
					{
						if (measureSubstringWithFont(iFont, sb.toString(), lineStart, pos - lineStart) < totalWidth)
						{
							lineEnd = pos;
							break;
						}
						int cut = pos;
						do
						{
							if (cut <= lineStart)
							{
								break scan;
							}
							cut--;
						} while (measureSubstringWithFont(iFont, sb.toString(), lineStart, cut - lineStart) >= totalWidth);
						sb.insert(cut, '|');
						break;
					}
				}
				else
				{
					if (measureSubstringWithFont(iFont, sb.toString(), lineStart, pos - lineStart) >= totalWidth || pos >= sb.length())
					{
						sb.setCharAt(lineEnd, '|');
						break;
					}
					lineEnd = pos;
				}
				pos++;
			}
			lineEnd++;
			pos = lineEnd;
		}

		sb.append('|');
		return sb.toString();
	}
	public static String wrapTextToWidth(String buffer, int maxWidth) {
		// Two spaces are appended first; if the whole text fits, it comes back with no markers.
		// Otherwise the last space that keeps the line under maxWidth is replaced by '|', a word
		// too long for a line is cut by inserting '|', and one more '|' ends the result. With
		// 6-pixel characters and maxWidth 40, "AA BB CC" becomes "AA BB|CC  ||": "AA BB CC" is 48
		// pixels, so the break takes the space after BB.
		int totalWidth = maxWidth;
		int lineEnd = 0;
		int pos = 0;

		buffer = buffer + "  ";

		if (mainFont.measureWidth(buffer) <= totalWidth) return buffer;

		// Inserts '|' at each line break
		StringBuffer sb = new StringBuffer(buffer);
		sb.append('|');

		for (int lineStart = 0; lineStart < sb.length(); lineStart = lineEnd)
		{
			scan: while (true)
			{
				if (pos < sb.length() && sb.charAt(pos) != ' ')
				{
					if (sb.charAt(pos) == '|')
					{
						if (measureSubstring(sb.toString(), lineStart, pos - lineStart) < totalWidth)
						{
							lineEnd = pos;
							break;
						}
						int cut = pos;
						do
						{
							if (cut <= lineStart)
							{
								break scan;
							}
							cut--;
						} while (measureSubstring(sb.toString(), lineStart, cut - lineStart) >= totalWidth);
						sb.insert(cut, '|');
						break;
					}
				}
				else
				{
					if (measureSubstring(sb.toString(), lineStart, pos - lineStart) >= totalWidth || pos >= sb.length())
					{
						sb.setCharAt(lineEnd, '|');
						break;
					}
					lineEnd = pos;
				}
				pos++;
			}
			lineEnd++;
			pos = lineEnd;
		}

		sb.append('|');
		return sb.toString();
	}

	private static int measureText(String str)
	{
		int output = 0;
		for (int i = 0; i < str.length(); ++i)
		{
			char c = str.charAt(i);
			if (c >= 256 || c == ' ') output += mainFont.measureWidth(" ");
			else output += mainFont.measureWidth("" + c);
		}
		return output;
	}
	private static int measureTextWithFont(BitmapFontMetrics iFont, String str)
	{
		int output = 0;
		for (int i = 0; i < str.length(); ++i)
		{
			char c = str.charAt(i);
			if (c >= 256 || c == ' ') output += iFont.measureWidth(" ");
			else output += iFont.measureWidth("" + c);
		}
		return output;
	}
	private static int measureSubstring(String str, int start, int len)
	{
		return measureText(str.substring(start, start + len));
	}
	private static int measureSubstringWithFont(BitmapFontMetrics iFont, String str, int start, int len)
	{
		return measureTextWithFont(iFont,str.substring(start, start + len));
	}

	public final void render(final Graphics graphics) {

		// The carousel index is pushed into mainMenu every frame, so mainMenu always shows the
		// icon update last chose.
		mainMenu.selectedIndex = selectedIndex;
		try
		{

		// Each frame the offset steps by slideStep, so with slideStep toScreenX(4) a slide to
		// toScreenX(40) takes about 10 frames before it snaps back to 0.
		if(this.slideDirection == 1) {
			if(this.slideOffset < Screen2.toScreenX(40)) {
				this.slideOffset += this.slideStep;
			}
			else {
				this.slideDirection = 0;
				this.slideOffset = 0;
			}
		}

		if(this.slideDirection == 2) {
			if(this.slideOffset > -Screen2.toScreenX(40)) {
				this.slideOffset -= this.slideStep;
			}
			else {
				this.slideDirection = 0;
				this.slideOffset = 0;
			}
		}

		if (operatorMode == 0 || operatorMode == 3) {
			// Icon order must match getMenuLabel: index 6 is the operator entry only in modes 1
			// and 2; otherwise the list shrinks to seven.
			menuIcons = new GlyphSheet[7]; //remove gmg icon
			menuIcons[0] = quickplayIcon;
			menuIcons[1] = arcadeIcon;
			menuIcons[2] = highscoreIcon;
			menuIcons[3] = optionsIcon;
			menuIcons[4] = helpIcon;
			menuIcons[5] = aboutIcon;
			menuIcons[6] = quitIcon;
		} else {
			menuIcons = new GlyphSheet[8];
			menuIcons[0] = quickplayIcon;
			menuIcons[1] = arcadeIcon;
			menuIcons[2] = highscoreIcon;
			menuIcons[3] = optionsIcon;
			menuIcons[4] = helpIcon;
			menuIcons[5] = aboutIcon;
			menuIcons[6] = gmgIcon;
			menuIcons[7] = quitIcon;
		}

		MenuGroup mg = null;

		if(GameApp.applicationState == 1) { // If application state is menu
			debugStep = 1;
			if(currentScreen2 instanceof MenuGroup) {
				mg = (MenuGroup) currentScreen2;
			}
			drawFade(graphics);
			// Sub-menus get a highlight behind the selected row and turn the main menu horizontal;
			// the main menu instead clears to black and shows the current icon's text centred
			// between two arrows.
			if(currentScreen2 == optionsMenu || currentScreen2 == scoreMenu || currentScreen2 == settingsMenu) {
				if(mg != null) {
					drawSelection(graphics, mg);
				}
				mainMenu.vertical = false;
			}
			else {
				mainMenu.vertical = true;
				if(currentScreen2 instanceof MenuGroup) {
					fillBlack(graphics);
					drawCenteredText(graphics, mainFont, getMenuLabel(selectedIndex), (Screen2.screenHeight >> 1) - 10);

					if(GlyphSheet.clipDirty) {
						graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
						GlyphSheet.clipDirty = false;
					}

					drawLeftArrow(graphics, 0xFFFFFF, 2, (Screen2.screenHeight >> 1) - 4);
					drawRightArrow(graphics, 0xFFFFFF, Screen2.screenWidth - 11, (Screen2.screenHeight >> 1) - 4);
					// The bottom line is wrapped only when it is wider than the screen less three
					// soft-key icon widths, and it then starts 28 pixels from the bottom instead
					// of 14.
					if(mainFont.measureWidth("" + MultiLingual.get(64) + "") > Screen2.screenWidth - symbols.frameWidth(0) * 3) {
						String wordwrapMessage = wrapTextToWidth("" + MultiLingual.get(64) + "", Screen2.screenWidth - symbols.frameWidth(0) * 3);
						drawMultiline(graphics, mainFont, wordwrapMessage, Screen2.screenHeight - 28);
					}
					else {
						drawCenteredText(graphics, mainFont, "" + MultiLingual.get(64) + "", Screen2.screenHeight - 14);
					}
					drawArrows(graphics, 1, 0, 0, 0xFFFFFF);
				}
			}
			// The current screen draws over the background, and the soft-key marks are then added
			// on top.
			super.render(graphics);
			if (gameState == 2) {
				if(currentScreen2 != mainMenu) {
					if(currentScreen2 == scoreMenu) {
						drawArrows(graphics, 1, 2, 0, 0xFFFFFF);
					}
					else if(currentScreen2 == tableScreen) {
						this.paintVsScreen(graphics, false);
					}
					else if(currentScreen2 == dialog) {
						if(menuToggle) {
							drawArrows(graphics, 1, 0, 0, 0xFFFFFF);
						} else {
							drawArrows(graphics, 1, 1, 0, 0xFFFFFF);
						}
					}
					else if(currentScreen2 == optionsMenu) {
						if(optionsMenu.getSelected() == settingsItem || optionsMenu.getSelected() == infoItem || optionsMenu.getSelected() == statusRow || optionsMenu.getSelected() == vibrationItem) {
							drawArrows(graphics, 1, 2, 0, 0xFFFFFF);
						}
					}
					else if(currentScreen2 == settingsMenu) {
						drawArrows(graphics, 1, 2, 0, 0xFFFFFF);
					}

				}
				if(currentScreen2 == legalPage) {
					drawCenteredText(graphics, smallFont, "" + MultiLingual.get(27) + "", Screen2.toScreenY(92));
				}
			}
		}
		else if(GameApp.applicationState == 0 && currentScreen2 == dialog) {
			// A dialog shown during the intro, such as the sound question from onLoaded, gets the
			// check and cross marks.
			super.render(graphics);
			drawArrows(graphics, 1, 1, 0, 0xFFFFFF);
		}
		else if(GameApp.applicationState == 0) {
			debugStep = 2;
			// Stage 0 lasts one frame, so the first logo starts on the next frame.
			if(introStage == 0) {
				introStage++;
			}
			else if(introStage == 1) {
				debugStep = 21;
				// The first logo stays on white for about 100 frames while introY counts down; the
				// image loads on the first of those frames and is drawn from the next.
				if(introY > 0) {
					introY--;
				}
				else {
					introY = Screen2.screenHeight;
					introStage = 2;
				}
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
				if(logoImage == null) {
					logoImage = ResourceBank.loadImage("/plr1logo.png");
				} else {
					graphics.drawImage(logoImage, Screen2.screenWidth / 2 - logoImage.getWidth() / 2, Screen2.screenHeight / 2 - logoImage.getHeight() / 2, 0);
				}
			}
			else if(introStage == 2) {
				debugStep = 22;
				// The first frame loads the splash pair and drops the logo; the shine then rises 8
				// pixels per frame from the screen height until it is fully above the top. With a
				// 208-pixel screen and a 100-pixel splash that takes 39 frames.
				if(splashImage == null) {
					shineImage = ResourceBank.loadImage("/slg-shine.png");
					splashImage = ResourceBank.loadImage("/slg-splash.png");
					logoImage = null;
				}
				else if(introY > 0 - splashImage.getHeight()) {
					introY -= 8;
					graphics.setColor(0);
					graphics.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
					graphics.drawImage(shineImage, Screen2.screenWidth / 2 - shineImage.getWidth() / 2, introY, 0);
					graphics.drawImage(splashImage, Screen2.screenWidth / 2 - splashImage.getWidth() / 2, Screen2.screenHeight / 2 - splashImage.getHeight() / 2, 0);
				}
				else {
					introStage++;
					introY = 60;
				}
			}
			else if(introStage == 3) {
				// Only mode 3 stops here: the logo named by Operator-Logo (gmg.png by default) is
				// drawn centred, and if it cannot be loaded the operator message and URL are
				// painted instead. Other modes pass straight to the title.
				if(operatorMode == 3) {
					if(logoPending) {
						operatorLogo = getOperatorProperty("Operator-Logo");

						if (operatorLogo == null) {
							operatorLogo = "gmg.png";
						}

						operatorLogoImage = ResourceBank.loadImage("/"+operatorLogo);
						if(operatorLogoImage == null) {
							paintErrorMessage(graphics);
						}
						else {
							graphics.drawImage(operatorLogoImage,
							Screen2.screenWidth / 2 - operatorLogoImage.getWidth() / 2,
							Screen2.screenHeight / 2 - operatorLogoImage.getHeight() / 2, 0);
						}
						if (elapsedTime > 500) {
							String wordwrapMessage = wrapTextToWidth("" + MultiLingual.get(1) + "", screenWidth - 16);
							drawMultiline(graphics, mainFont, wordwrapMessage, screenHeight - 32);
						}
					}
					else
					{						
						introStage++;
					}
				}
				else
				{
					introStage++;
				}
			}
			else
			{
				debugStep = 24;				
				if(fadeImage != null) {
					fadeImage = null;
				}
				drawFade(graphics);
				if(titleBlankImage == null) {
					titleBlankImage = GlyphSheet.load("/titleblank.png");
				}
				graphics.setColor(0);
				graphics.fillRect(0, 0, Screen2.screenWidth, Screen2.screenHeight);
				titleBlankImage.drawFrame(graphics, 0, 0, 0);

				// The prompt shows only in the second half of each one-second cycle of
				// elapsedTime, so it blinks.
				if (elapsedTime > 500) {
					String wordwrapMessage = wrapTextToWidth("" + MultiLingual.get(1) + "", screenWidth - 16);
					drawMultiline(graphics, mainFont,  wordwrapMessage, screenHeight - 32);
				}
			}
		}
		else if(GameApp.applicationState == 2) {
			debugStep = 3;
			// While input is locked, the saved screen buffer region is drawn offset by
			// fireCommand's bounds and the origin is shifted by pendingCode and pendingArg before
			// the current screen renders; both shifts are undone after.
			if(inputLocked) {
				graphics.translate(((Command) fireCommand).bounds.x, ((Command) fireCommand).bounds.y);
				try {
					graphics.drawRegion(screenBuffer, screenRect.x, screenRect.y, screenRect.width, screenRect.height, 0, screenRect.x, screenRect.y, 20);
				} catch (Exception ex) {
				}
				graphics.translate(pendingCode, pendingArg);
			}
			debugStep = 31;
			debugStep = 32;
			currentScreen2.render(graphics);
			debugStep = 33;
			if(inputLocked) {
				graphics.translate(-pendingCode, -pendingArg);
				graphics.translate(-((Command) fireCommand).bounds.x, -((Command) fireCommand).bounds.y);
			}
			debugStep = 34;
		}

		graphics.setColor(0x00);
		// The banner shows the scoring cheat on the first line and the unlock cheats below it
		// until the timer runs out.
		if (cheatBannerTimer > 0) {
			if (GameApp.bAlwaysDraw)
			{
				drawTextAt(graphics, mainFont, "Always DRAW", 2, 2);
			} 
			else if (GameApp.bAlwaysWin)
			{
				drawTextAt(graphics, mainFont, "Always WIN", 2, 2);
			} 
			else if (GameApp.bAlwaysLose)
			{
				drawTextAt(graphics, mainFont, "Always LOSE", 2, 2);
			} 
			else if (!GameApp.bAlwaysLose && !GameApp.bAlwaysWin && !GameApp.bAlwaysDraw) 
			{
				drawTextAt(graphics, mainFont, "Regular Scoring", 2, 2);
			}
			if (GameApp.bUnlockAllBling)
			{
				drawTextAt(graphics, mainFont, "Bling UNLOCKED", 2, 12);
			}
			if (GameApp.bUnlockAllLevels)
			{
				drawTextAt(graphics, mainFont, "Levels UNLOCKED", 2, 22);
			}
			cheatBannerTimer--;
		}

		debugStep = 35;
		if(showLoading) {
			Application.setAppLoading();
		}

		debugStep = 36;
		// After a full reset the confirmation text covers the screen on black for splashTimer
		// frames.
		if(splashTimer > 0) {
			splashTimer--;
			fillBlack(graphics);
			drawCenteredText(graphics, mainFont, "" + MultiLingual.get(268) + "", Screen2.toScreenY(20));
		}
		debugStep = 37;

		}
		catch(Exception ex) {
			// debugStep shows which step of render threw.
			System.out.println("PROBLEM:" + debugStep);
			ex.printStackTrace(); 
		}
		// Drawn outside the try so text pages keep their marks even when rendering throws.
		if((currentScreen2 == creditsPage || currentScreen2 == instructionsPage) || currentScreen2 == rulesPage) {
			drawArrows(graphics, 0, 2, 0, 0xFFFFFF);
		}
		if(GlyphSheet.clipDirty) {
			graphics.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
			GlyphSheet.clipDirty = false;
		}

	}

	public final void paintVsScreen(final Graphics g2, final boolean clear) {

		// Only fills the background when clear is true, so in menu state it draws over what
		// super.render painted.
		if(clear) {
			fillBlack(g2);
		}
		drawCenteredText(g2, FrontEnd.smallFont, "" + VersusMenu.playerName(GameApp.playerIndices[0]) + " -vs-", Screen2.toScreenY(16) + VersusMenu.portrait.frameHeight(0));

		VersusMenu.portrait.drawFrame(g2, GameApp.playerIndices[0], (Screen2.screenWidth >> 1) - (VersusMenu.portrait.frameWidth(0) >> 1), Screen2.toScreenY(16));

		drawArrows(g2, 0, 2, 0, 0xFFFFFF);

		// The selected side picks the mode name shown between "<" and ">", the same strings the
		// carousel uses for quick play (63) and challenge (62).
		if (this.selectedSide == 0) {
			drawCenteredText(g2, FrontEnd.mainFont, "< " + MultiLingual.get(63) + "" + " >", Screen2.toScreenY(16) + VersusMenu.portrait.frameHeight(0) + smallFont.getHeight());
		} else {
			drawCenteredText(g2, FrontEnd.mainFont, "< " + MultiLingual.get(62) + "" + " >", Screen2.toScreenY(16) + VersusMenu.portrait.frameHeight(0) + smallFont.getHeight());
		}
		if(mainFont.measureWidth("" + MultiLingual.get(64) + "") > Screen2.screenWidth - symbols.frameWidth(0) * 3) {
			String wordwrapMessage = wrapTextToWidth("" + MultiLingual.get(64) + "", Screen2.screenWidth - symbols.frameWidth(0) * 3);
			drawMultiline(g2, mainFont, wordwrapMessage, Screen2.screenHeight - 28);
			return;
		}
		drawCenteredText(g2, mainFont, "" + MultiLingual.get(64) + "", Screen2.screenHeight - 14);
	}

	public static void drawCenteredText(final Graphics g2, final BitmapFontMetrics font, final String str, final int y) {
		// x = (screenWidth - textWidth) / 2, so 60-pixel text on a 176-pixel screen starts at 58;
		// text wider than the screen gets a negative x.
		final short textWidth = font.measureWidth(str);
		final int x = (screenWidth - textWidth) / 2;
		font.drawText(g2, str, x, y, FrontEnd.clipRect);
	}


	public static void drawTextAt(final Graphics g2, final BitmapFontMetrics font, final String str, final int x, final int y) {
		font.drawText(g2, str, x, y, FrontEnd.clipRect);
	}

	public static void drawSelection(Graphics g2, MenuGroup menugroup) {
		final Vector v = menugroup.items;
		for (int i = 0; i < v.size() - 1; i++) {
			final Command cmd = (Command) v.elementAt(i);

			if (cmd.selectable && !cmd.hidden) {
				v.elementAt(i + 1);
			}
		}
		// menugroup.selectedIndex must point at an item, or elementAt throws.
		final Command active = (Command) v.elementAt(menugroup.selectedIndex);
		final Rect r = active.bounds;
		if (GlyphSheet.clipDirty) {
			g2.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
			GlyphSheet.clipDirty = false;
		}
		// Screens under 160 tall get a tighter fill; the white outline is the same size on all
		// screens.
		if(Screen2.screenHeight < 160) {
			g2.setColor(0xA98F35);
			g2.fillRect(r.x - 2, r.y, r.width + 2, r.height);
		} else {

			g2.setColor(0xA98F35);
			g2.fillRect(r.x - 3, r.y - 1, r.width + 5, r.height + 3);
		}
		g2.setColor(0xFFFFFF);
		g2.drawRect(r.x - 2, r.y, r.width + 2, r.height);
	}

	public static void drawArrows(final Graphics g2, final int leftMode, final int rightMode, final int fg, final int bg) {
		if (GlyphSheet.clipDirty) {
			g2.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
			GlyphSheet.clipDirty = false;
		}
		// leftMode 1 draws a check at bottom left; rightMode 2 draws a left-pointing arrow and 1 a
		// cross at bottom right; fg is only set as the colour afterwards.
		if (leftMode == 1) {
			drawCheck(g2, bg, 2, Screen2.screenHeight - 9);
			g2.setColor(fg);
		}
		if (rightMode > 0) {
			if (rightMode == 2) {
				drawLeftArrow(g2, bg, Screen2.screenWidth - 9, Screen2.screenHeight - 9);
			} else if (rightMode == 1) {
				drawCross(g2, bg, Screen2.screenWidth - 9, Screen2.screenHeight - 11);
			}
			g2.setColor(fg);
		}
	}

	/**
	 * Draws frame of sheet in the bottom corner of side (0 left, 1 right), where the soft key
	 * labels go.
	 */
	public static void drawIcon(final Graphics g2, final int side, final GlyphSheet sheet, final int frame) {
		// Keeps the frame 2 pixels above the bottom edge and 2 pixels in from the side.
		final int y = Screen2.screenHeight - sheet.frameHeight(frame) - 2;
		if (side == 0) {
			sheet.drawFrame(g2, frame, 2, y);
		} else {
			sheet.drawFrame(g2, frame, Screen2.screenWidth - sheet.frameWidth(frame) - 2, y);
		}
	}

	public static void drawLeftArrow(final Graphics g2, final int bg, final int x, final int y) {
		if (GlyphSheet.clipDirty) {
			g2.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
			GlyphSheet.clipDirty = false;
		}
		g2.setColor(bg);
		// Five vertical lines of heights 1, 3, 5, 7 and 9 form a 5-by-9 triangle whose tip is at
		// (x, y + 4).
		for (int i = 0; i < 5; i++) {
			g2.drawLine(x + i, y + 4 - i, x + i, y + 4 + i);
		}
	}

	public static void drawRightArrow(final Graphics g2, final int bg, final int x, final int y)
	{
		if (GlyphSheet.clipDirty) {
			g2.setClip(0, 0, Screen2.screenWidth * 2, Screen2.screenHeight * 2);
			GlyphSheet.clipDirty = false;
		}
		g2.setColor(bg);
		for (int i = 0; i < 5; i++) {
			// Mirror of drawLeftArrow, with the tip at (x + 5, y + 4).
			g2.drawLine(x + 5 - i, y + 4 - i, x + 5 - i, y + 4 + i);
		}
	}

	private static void drawCross(final Graphics g2, final int bg, final int x, final int y) {
		// Two diagonals, each doubled one pixel to the right, form an 8-by-7 cross starting at y +
		// 2.
		g2.setColor(bg);
		g2.drawLine(x, y + 2, x + 7, y + 9);
		g2.drawLine(x, y + 9, x + 7, y + 2);
		g2.drawLine(x + 1, y + 2, x + 8, y + 9);
		g2.drawLine(x + 1, y + 9, x + 8, y + 2);
	}

	private static void drawCheck(final Graphics g2, final int bg, final int x, final int y) {
		// A short and a long stroke, each doubled one pixel to the right, make a tick 8 pixels
		// wide and 7 tall.
		g2.setColor(bg);
		g2.drawLine(x, y + 4, x + 3, y + 7);
		g2.drawLine(x + 3, y + 7, x + 7, y);
		g2.drawLine(x + 1, y + 4, x + 4, y + 7);
		g2.drawLine(x + 4, y + 7, x + 8, y);
	}

	public static void saveSettings(final DataOutputStream dos) {
		try {
			// Writes ints in a fixed order: cheat flag, bling array, locked array, location,
			// level, vibration, then the two load flags. loadSettings reads the same order, and
			// both use the current array lengths, so changing either order or a length makes
			// stored data read wrongly.
			if(Screen2.cheatUnlocked) {
				dos.writeInt(1);
			}
			else {
				dos.writeInt(0);
			}
			for(int i = 0; i < GameApp.blingUnlocked.length; ++i) {
				dos.writeInt(GameApp.blingUnlocked[i]);
			}
			for(int k = 0; k < GameApp.locked.length; ++k) {
				dos.writeInt(GameApp.locked[k]);
			}
			dos.writeInt(GameApp.iLocation);
			dos.writeInt(GameApp.iCurrentLevel);
			dos.writeInt(vibrationOn?1:0);
			dos.writeInt(GameApp.iChallengeLoadAvailable);
			dos.writeInt(GameApp.iQuickLoadAvailable);

		} catch(final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs once loading is done: asks whether to play with sound. The left soft key answers 9
	 * (sound on), the right one 10 (off); either starts the title.
	 */
	public static void onLoaded() {
		// The left answer, code 9, turns sound on and the right, 10, turns it off; both reset to
		// the intro.
		instance.showDialog("" + MultiLingual.get(20) + "?", 9, 10, false);
	}

	public static void loadSettings(final DataInputStream dis) throws IOException {
		try {
			// Any exception is caught and printed, so a short or old record leaves the fields
			// after the failure point unchanged and the IOException in the signature is not thrown
			// from here.
			final int old = dis.readInt();
			if(old == 1) {
				Screen2.cheatUnlocked = true;
			}
			else {
				Screen2.cheatUnlocked = false;
			}
			for(int i = 0; i < GameApp.blingUnlocked.length; ++i) {
				GameApp.blingUnlocked[i] = dis.readInt();
			}
			for(int j = 0; j < GameApp.locked.length; ++j) {
				GameApp.locked[j] = dis.readInt();
			}
			GameApp.iLocation = dis.readInt();
			GameApp.iCurrentLevel = dis.readInt();
			vibrationOn = dis.readInt() == 1;
			GameApp.iChallengeLoadAvailable = dis.readInt();
			GameApp.iQuickLoadAvailable = dis.readInt();
		} catch(final Exception ex) {
			ex.printStackTrace();
		}
	}

	private void handleCheats() {
		// This key restarts the intro with sound on from any screen; on the main menu the same
		// press also cycles the scoring cheat below.
		if(isPressed(4096)) {
			inGame = true;
			GameApp.setAppLoading();
			SoundManager.setEnabled(FrontEnd.inGame);
			resetGameState();
		}

		if(this.currentScreen2 != mainMenu) {
			return;
		}
		if(isPressed(4096)) {
			// Cycle win -> lose -> draw -> regular scoring
			if (GameApp.bAlwaysWin) {
				GameApp.bAlwaysWin = false;
				GameApp.bAlwaysLose = true;
				GameApp.bAlwaysDraw = false;					
			} else if(GameApp.bAlwaysLose) {
				GameApp.bAlwaysWin = false;
				GameApp.bAlwaysLose = false;
				GameApp.bAlwaysDraw = true;					
			} else if(GameApp.bAlwaysDraw) {
				GameApp.bAlwaysWin = false;
				GameApp.bAlwaysLose = false;
				GameApp.bAlwaysDraw = false;					
			} else {
				GameApp.bAlwaysWin = true;
				GameApp.bAlwaysLose = false;
				GameApp.bAlwaysDraw = false;					
			}

			cheatBannerTimer = 90;
		}
		if(isPressed(1)) {
			GameApp.bUnlockAllBling = !GameApp.bUnlockAllBling;
			// Turning the unlock on sets all 8 entries to 3; turning it off leaves the values as
			// they are.
			if(GameApp.bUnlockAllBling) {
				GameApp.blingUnlocked[0] = 3;
				GameApp.blingUnlocked[1] = 3;
				GameApp.blingUnlocked[2] = 3;
				GameApp.blingUnlocked[3] = 3;
				GameApp.blingUnlocked[4] = 3;
				GameApp.blingUnlocked[5] = 3;
				GameApp.blingUnlocked[6] = 3;
				GameApp.blingUnlocked[7] = 3;
			}
			cheatBannerTimer = 90;
		}
		if(isPressed(8)) {
			GameApp.bUnlockAllLevels = !GameApp.bUnlockAllLevels;
			if(GameApp.bUnlockAllLevels) {
				GameApp.unlockAllLevels();
			}
			cheatBannerTimer = 90;
		}
	}

	public final void setScreenMode(int mode, int selectedSide) {
			// selectedSide equal to modeChallenge (1) shows the challenge table; any other value
			// shows quick play. mode is the player index used as the table bucket.
			if (selectedSide == modeChallenge) {
				fillScoreTable(mode, GameApp.highscoreChallenge);
			} else {
				fillScoreTable(mode, GameApp.highscoreQuickplay);
			}
			onDismiss(tableScreen);
	}
}
