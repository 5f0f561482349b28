package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.MultiLingual;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenu extends ScreenStack {

	public static MainMenu instance;

	public static GuiControl moreGamesButton = new GuiControl(true);

	public static int operatorMode = 0;
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenu = null;

	// characters at which a long URL may be wrapped
	String[] urlDelimiters = {
			"/",
			"?",
			"."
	};

	public static int menuState = 0;
	public static int cursorState = -1;
	public static boolean soundOn = false;
	public static boolean musicOn = true;
	public static boolean effectsOn = true;

	public static CellLayout mainLayout = new CellLayout(4);
	public GuiControl titleBar;
	public static MenuLayout mainPanel = new MenuLayout();
	public static MenuLayout optionsPanel = new MenuLayout();
	public static MenuLayout settingsPanel = new MenuLayout();
	public static MenuLayout playPanel = new MenuLayout();
	public static MenuLayout levelPanel = new MenuLayout();
	public static MenuLayout helpPanel = new MenuLayout();
	public static MenuLayout levelSelectPanel = new MenuLayout();
	public static CellLayout infoLayout = new CellLayout(5);
	private static TextLayout infoTitles = new TextLayout();
	private static TextLayout infoNumbers = new TextLayout();
	private static TextLayout infoNames = new TextLayout();
	private static TextLayout infoScores = new TextLayout();
	private static MenuLayout cheatPanel = new MenuLayout();

	private static GuiControl cheatButton = new GuiControl(cheatPanel);
	private static GuiControl cheatBackButton = new GuiControl(false);
	private static GuiControl[] levelButtons;
	private static TextScrollLayout instructionsBox = new TextScrollLayout();
	private static TextScrollLayout rulesBox = new TextScrollLayout();
	private static TextScrollLayout aboutBox = new TextScrollLayout();

	public static TextLayout creditsRoll = new TextLayout();

	static {
		new GuiControl(false);
	}

	public static GuiControl playButton = new GuiControl(true);
	private static GuiControl newGameButton = new GuiControl(true);
	private static GuiControl continueButton = new GuiControl(true);
	private static GuiControl creditsButton = new GuiControl(true);
	public static GuiControl easyButton = new GuiControl(false);
	public static GuiControl normalButton = new GuiControl(true);
	public static GuiControl hardButton = new GuiControl(true);
	public static GuiControl cheatLevelsButton = new GuiControl(false);
	public static GuiControl[] levelSlots = new GuiControl[16];
	public static GuiControl helpButton = new GuiControl(helpPanel);
	public static GuiControl rulesButton = new GuiControl(false);
	public static GuiControl scoresButton = new GuiControl(levelSelectPanel);
	public static GuiControl levelSelectButton = new GuiControl(false);
	public static GuiControl[] difficultyButtons = new GuiControl[3];
	private static GuiControl optionsToggleButton = new GuiControl(false);
	public static GuiControl soundToggle = new GuiControl(true);

	static {
		new GuiControl(true);
	}

	private static TextImage aboutText;
	private static IconImage soundIcon;
	private static GuiControl resetScoresButton = new GuiControl(true);
	private static GuiControl resetLevelsButton = new GuiControl(false);
	private static GuiControl instructionsButton = new GuiControl(instructionsBox);
	private static GuiControl tipsButton = new GuiControl(rulesBox);
	public static GuiControl helpLevelsButton = new GuiControl(creditsRoll);
	private static GuiControl cheatUnlockButton = new GuiControl(true);
	private static GuiControl backButton = new GuiControl(aboutBox);

	public static boolean gameStarted = false;

	private static int animTimer = 0;
	private static int animFrame = 0;

	private static IconImage backgroundIcon;

	public static ImageSet menuSheet;
	public static ImageSequence stickSprite;
	public static ImageSequence titleBackground;
	public static ImageSequence cursorSprite;
	public static ImageSequence frameSprite;
	public static ImageSequence leftArrow;
	public static ImageSequence rightArrow;
	public static ImageSequence postSprite;

	public int menuAlignment = 1;

	private static int idleTimer = 0;

	/**
	 * Modes 1 and 2 open the operator URL, first through a confirm dialog when a prompt text
	 * exists. Mode 3 only shows the message and URL.
	 */
	private void promptOperatorLink() {
		if (operatorMode == 1 || operatorMode == 2) {
			if (operatorPrompt == null || operatorPrompt.length() == 0) {
				handleCommand(25);
			} else {
				showDialog("", 25, 3, true);
				dialog.text.clear();
				dialog.text.append(whiteFont, operatorPrompt);
				dialog.layout();
			}
		} else if (operatorMode == 3) {
			showOperatorMessage(false);
		}
	}

	private void openOperatorUrl() {
		SoundBank.stopAll();
		try {
			System.out.println("Attempting to connect to: " + operatorUrl);
			// In mode 1 a successful platform request quits the application; in mode 2 the menu
			// stays open.
			if (openUrl(operatorUrl)) {
				if (operatorMode == 1) {
					System.out.println("Connected OK, quitting...");
					handleCommand(2);
				}
			} else {
				if (operatorMessage != null && operatorMessage.length() != 0) {
					System.out.println("Failed to connect, showing error message...");
					showOperatorMessage(false);
				}
			}
		} catch (Exception e) {
			System.out.println("Exception reading app property: " + e);
			handleCommand(2);
		}
	}

	private void loadOperatorSettings() {
		String s = null;

		s = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode");

		if (s != null) {
			// Operator-Mode is matched by substring, testing 0 to 3 in that order, so the first
			// digit in that order that appears anywhere in the value wins. A value containing none
			// of them leaves the mode unchanged.
			if (s.indexOf("0") != -1) {
				operatorMode = 0;
			} else if (s.indexOf("1") != -1) {
				operatorMode = 1;
			} else if (s.indexOf("2") != -1) {
				operatorMode = 2;
			} else if (s.indexOf("3") != -1) {
				operatorMode = 3;
			}
		} else {
			// GameLinkEnabled is consulted only when Operator-Mode is absent, and maps any case
			// variant of true listed here to mode 2.
			s = ((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled");
			if (s != null) {
				if (((s.indexOf("TRUE") != -1) || (s.indexOf("True") != -1) || (s.indexOf("true") != -1))) {
					operatorMode = 2;
				}
			}
		}
		if (operatorMode != 0) {
			loadOperatorStrings();
			operatorLogo = readAppProperty("Operator-Logo");
			if (operatorLogo == null) {
				operatorLogo = "gmg.png";
			}

			if (operatorMode == 3) {
				// Images are freed before the logo is loaded. If the logo fails to load,
				// operatorLogo is cleared so that nothing later depends on it.
				Application.freeImages();
				loadBackground("/" + operatorLogo);
				if (background == null) {
					operatorLogo = null;
				}
			}
			if (operatorMode == 1 || operatorMode == 2) {
				// Link modes need both a menu label and a URL; without either, the mode falls back
				// to 0 and no extra button is added.
				if (operatorMenu == null || operatorUrl == null
						|| operatorMenu.length() == 0 || operatorUrl.length() == 0) {
					System.out.println("GetMoreGames: error reading Operator-MenuLayout or Operator-URL from JAD");
					operatorMode = 0;
				} else {
					moreGamesButton.content = new TextImage(whiteFont, operatorMenu);
					mainPanel.add(moreGamesButton);
				}
			}
		}
	}

	/**
	 * Returns the nearest delimiter strictly after afterIndex, or -1 if there is none.
	 */
	private int findSeparatorIndex(String text, int afterIndex) {
		int foundIndex = -1;

		for (int i = 0; i < urlDelimiters.length; i++) {
			int nextIndex = text.indexOf(urlDelimiters[i], afterIndex + 1);

			if ((nextIndex != -1) && ((nextIndex < foundIndex) || (foundIndex == -1))) {
				foundIndex = nextIndex;
			}
		}
		return foundIndex;
	}

	private String decodeUnicodeEscapes(String text) {
		int length = text.length();
		int readIndex = 0;
		StringBuffer newStringBuffer = new StringBuffer();

		while (readIndex < length) {
			char ch = text.charAt(readIndex);
			// Replaces each backslash-u sequence followed by four hex digits with that character.
			// A malformed hex run makes parseInt throw, which readAppProperty turns into null.
			if ((ch == '\\') && (readIndex + 6 <= length) && (text.charAt(readIndex + 1) == 'u')) {
				String unicodeHex = text.substring(readIndex + 2, readIndex + 6);
				int unicodeChar = Integer.parseInt(unicodeHex, 16);
				newStringBuffer.append((char) unicodeChar);
				readIndex += 6;
			} else {
				newStringBuffer.append(ch);
				readIndex++;
			}
		}
		return newStringBuffer.toString();
	}

	private String readAppProperty(String key) {
		String newKey = key;
		String value = null;
		String language = null;

		// Lookup order is key-language, then key-gn, then the bare key. The first non-null value
		// wins and has its escapes decoded.
		try {
			language = MultiLingual.getLanguageCode();

			// try language-specific one first
			value = ((MIDlet) Application.midlet).getAppProperty(newKey + "-" + language);
			if (value == null) {
				// failing that, grab the default GN one
				value = ((MIDlet) Application.midlet).getAppProperty(newKey + "-gn");
			}
			if (value == null) {
				// and failing *that*, grab the root, no-language branch of the original key
				value = ((MIDlet) Application.midlet).getAppProperty(newKey);
			}
			if (value == null) {
				return null;
			}
			value = decodeUnicodeEscapes(value);
		} catch (Exception e) {
			return null;
		}
		return value;
	}

	private void loadOperatorStrings() {
		try {
			operatorUrl = readAppProperty("Operator-URL");
			if (operatorUrl == null) {
				operatorUrl = readAppProperty("GameUrl");
			}

			operatorPrompt = readAppProperty("Operator-Prompt");
			if (operatorPrompt != null) {
				operatorPrompt = operatorPrompt.toUpperCase();
			}
			operatorMessage = readAppProperty("Operator-Message");
			if (operatorMessage != null) {
				operatorMessage = operatorMessage.toUpperCase();
			}
			operatorMenu = readAppProperty("Operator-MenuLayout");
			if (operatorMenu == null) {
				operatorMenu = readAppProperty("GameLinkName");
			}

			if (operatorMenu != null) {
				operatorMenu = operatorMenu.toUpperCase();
			}
			// The button image is rebuilt only once it already has content, so that reloading text
			// on a language change also refreshes the label.
			if (moreGamesButton.content != null) {
				moreGamesButton.content = new TextImage(whiteFont, operatorMenu);
			}
		} catch (Exception e) {
			Application.reportError(4);
		}
	}

	private void showOperatorMessage(boolean exit) {
		String line;
		String wrappedText;
		int index;
		int lastIndex;

		if (Application.exiting) {
			return;
		}

		try {
			String remainingText = operatorUrl.toUpperCase();
			wrappedText = "";

			while (remainingText != null) {
				index = 0;
				lastIndex = -1;

				// cut off a line (up to the maximum permitted width)
				index = findSeparatorIndex(remainingText, index);
				// Moves forward through delimiters while the prefix still fits within the screen
				// width minus a margin, remembering the last break that fits.
				while ((index != -1) && (smallFont.stringWidth(remainingText.substring(0, index)) < BaseScreen.screenWidth - BaseScreen.toScreenX(16))) {
					lastIndex = index;
					index = findSeparatorIndex(remainingText, index);
				}
				// Breaks only when the rest of the text is too wide and a fitting break exists;
				// otherwise the remainder is appended unbroken, even if it overflows. The
				// delimiter stays at the end of the line, followed by a space.
				if ((lastIndex != -1) && (smallFont.stringWidth(remainingText) > (BaseScreen.screenWidth - BaseScreen.toScreenX(16)))) {
					line = remainingText.substring(0, lastIndex + 1);
					wrappedText += line + " ";
					remainingText = remainingText.substring(lastIndex + 1, remainingText.length());
				} else {
					wrappedText += remainingText;
					remainingText = null;
				}
			}

			// Exit mode uses command 26, which returns to the main panel; otherwise command 3,
			// which does nothing. Any exception here silently skips the dialog.
			showDialog(operatorMessage + "\n\n" + wrappedText, exit ? 26 : 3, -1, true);
		} catch (Exception e) {
		}
	}

	private boolean canPlaySound() {
		return true;
	}

	/**
	 * Returns true only if platformRequest did not throw. That means the request was accepted, not
	 * that the link was opened.
	 */
	public static final boolean openUrl(String s) {
		try {
			MIDlet midlet = (MIDlet) Application.midlet;
			midlet.platformRequest(s);
			return true;
		} catch (ConnectionNotFoundException e) {
			System.out.println(e.toString());
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		return false;
	}

	public MainMenu() {
		instance = this;
	}

	public final void initResources() {
		// fonts
		ImageSet smallFontSB = new ImageSet("/smallfont.is", true);
		smallFont = new BitmapFont(smallFontSB, "smallfont");
		ImageSet mediumFontSB = new ImageSet("/mediumfont.is", true);
		ImageSequence mediumSprite = mediumFontSB.getSprite("mediumfont");
		if (mediumSprite != null) {
			mediumFont = new BitmapFont(mediumFontSB, "mediumfont");
			mediumFont.charSpacing = 0;
			mediumFont.lineSpacing = 0;
		} else {
			// The medium font falls back to the small font when its sprite is missing, so later
			// colour changes to one may also change the other.
			mediumFont = smallFont;
		}
		mediumFont.color = 0;
		smallFont.color = 0;
		// whiteFont is built from smallFont after smallFont's colour is set, then given colour -1.
		whiteFont = new BitmapFont(smallFont);
		whiteFont.color = -1;
		BaseScreen.bottomBarY = BaseScreen.screenHeight - (smallFont.getHeight() << 1);

		titleBackground = ImageSequence.load("/menu-title_00.png");
		menuSheet = new ImageSet("/menu.is", true);
		buttonIcons = menuSheet.getSprite("button-icon");
		stickSprite = menuSheet.getSprite("stick");
		leftArrow = menuSheet.getSprite("left-tri");
		rightArrow = menuSheet.getSprite("right-tri");

		cursorSprite = menuSheet.getSprite("menu-cursor");
		frameSprite = menuSheet.getSprite("menu-frame");
		postSprite = ImageSequence.load("menu-post_00.png");
		new IconImage(leftArrow, 0);
		new IconImage(rightArrow, 0);

		backgroundIcon = new IconImage(titleBackground, 0);
		titleBar = new GuiControl();
		titleBar.bounds.height = (short) Math.max(whiteFont.getHeight(), buttonIcons.getHeight(2));
		softkeyHeight = titleBar.bounds.height;

		mainLayout.owner = this;
		mainLayout.setRow(0, 1, -1);
		mainLayout.setRow(1, 1, 1);
		mainLayout.setRow(2, 2, 6);
		mainLayout.setRow(3, 1, -1);
		mainLayout.setCell(0, 0, backgroundIcon, 1, 3);
		mainLayout.setCell(3, 0, titleBar, 1, 0);

		for (int i = 0; i < levelSlots.length; i++) {
			levelSlots[i] = new GuiControl(true);
		}

		// One button per available language, built here and filled with language names in
		// initMenuText.
		levelButtons = new GuiControl[MultiLingual.languageCount];

		for (int i = 0; i < levelButtons.length; i++) {
			levelButtons[i] = new GuiControl(true);
		}
		for (int i = 0; i < difficultyButtons.length; i++) {
			difficultyButtons[i] = new GuiControl(true);
		}

		infoTitles.alignment = 257;
		infoNumbers.alignment = 256;
		infoNames.alignment = 256;
		infoScores.alignment = 256;

		infoTitles.layout();
		infoLayout.setRow(0, 1, 1);
		infoLayout.setRow(1, 1, -1);
		infoLayout.setRow(2, 1, 1);
		infoLayout.setRow(3, 3, -1);
		infoLayout.setRow(4, 1, 1);
		infoLayout.setCell(1, 0, infoTitles, -1, 3);
		infoLayout.setCell(3, 0, infoNumbers, 1, 0);
		infoLayout.setCell(3, 1, infoNames, 1, 0);
		infoLayout.setCell(3, 2, infoScores, 1, 0);

		initMenuText();
		// fill the panels
		mainPanel.add(playButton);
		mainPanel.add(helpButton);
		mainPanel.add(newGameButton);
		mainPanel.add(continueButton);
		mainPanel.add(backButton);
		helpPanel.add(rulesButton);
		helpPanel.add(scoresButton);
		// Operator settings may add the more-games button, so it lands after help, new game,
		// continue and back, and before credits. Failures are ignored so startup can continue.
		try {
			loadOperatorSettings();
		} catch (Exception e) {
		}

		mainPanel.add(creditsButton);
		playPanel.add(easyButton);
		playPanel.add(normalButton);
		levelPanel.add(cheatLevelsButton);

		for (int i = 0; i < levelSlots.length; i++) {
			levelPanel.add(levelSlots[i]);
		}
		levelSelectPanel.add(levelSelectButton);
		for (int i = 0; i < difficultyButtons.length; i++) {
			levelSelectPanel.add(difficultyButtons[i]);
		}

		optionsPanel.add(optionsToggleButton);
		optionsPanel.add(soundToggle);
		optionsPanel.add(cheatUnlockButton);
		optionsPanel.add(cheatButton);
		cheatPanel.add(cheatBackButton);
		for (int i = 0; i < levelButtons.length; i++) {
			cheatPanel.add(levelButtons[i]);
		}
		optionsPanel.add(resetScoresButton);
		settingsPanel.add(resetLevelsButton);
		settingsPanel.add(instructionsButton);
		settingsPanel.add(tipsButton);
		settingsPanel.add(helpLevelsButton);

		Application.logMemory("MEM AFTER STARTUP");
	}

	public final void initMenuText() {
		loadOperatorStrings();
		// generate button images
		cheatLevelsButton.content = new TextImage(
				smallFont, MultiLingual.getString(32) + "");
		for (int i = 0; i < levelSlots.length; i++) {
			levelSlots[i].content = new TextImage(
					smallFont, "Let's go !");
		}

		playButton.content = new TextImage(
				smallFont, MultiLingual.getString(16) + "");
		newGameButton.content = new TextImage(
				smallFont, MultiLingual.getString(18) + "");
		continueButton.content = new TextImage(
				smallFont, MultiLingual.getString(19) + "");
		creditsButton.content = new TextImage(
				smallFont, MultiLingual.getString(20) + "");
		easyButton.content = new TextImage(
				mediumFont, MultiLingual.getString(31) + "");
		normalButton.content = new TextImage(
				smallFont, MultiLingual.getString(32) + "");
		hardButton.content = new TextImage(
				smallFont, MultiLingual.getString(33) + "");

		BitmapFont normalFont = smallFont;
		BitmapFont titleFont = normalFont;

		titleFont = mediumFont;

		helpButton.content = new TextImage(
				normalFont, MultiLingual.getString(17) + "");
		rulesButton.content = new TextImage(
				titleFont, MultiLingual.getString(21) + "");
		scoresButton.content = new TextImage(
				normalFont, MultiLingual.getString(22) + "");

		levelSelectButton.content = new TextImage(
				titleFont, MultiLingual.getString(26) + "");

		for (int i = 0; i < difficultyButtons.length; i++) {
			difficultyButtons[i].content = new TextImage(
					normalFont, Difficulty.getName(i));
		}

		for (int i = 0; i < levelButtons.length; i++) {
			levelButtons[i].content = new TextImage(
					smallFont, MultiLingual.languageNames[i]);
		}

		cheatBackButton.content = new TextImage(
				mediumFont, MultiLingual.getString(37) + "");
		cheatButton.content = new TextImage(
				smallFont, MultiLingual.getString(37) + "");

		optionsToggleButton.content = new TextImage(
				mediumFont, MultiLingual.getString(18) + "");
		TextImage musicText = new TextImage(
				smallFont, " " + MultiLingual.getString(34) + " ");
		musicText = null;

		aboutText = new TextImage(
				smallFont, MultiLingual.getString(35) + " ");
		soundIcon = new IconImage(buttonIcons, soundOn ? 0 : 1);

		CellLayout soundLayout = new CellLayout(1);
		soundLayout.setRow(0, 2, -1);
		soundLayout.setCell(0, 0, aboutText, -1, 2);
		soundLayout.setCell(0, 1, soundIcon, -1, 2);
		soundLayout.layout();

		soundToggle.content = soundLayout;

		cheatUnlockButton.content = new TextImage(
				smallFont, MultiLingual.getString(280) + "");
		resetScoresButton.content = new TextImage(
				smallFont, "CHEAT: RESET HISCORES");
		resetLevelsButton.content = new TextImage(
				mediumFont, MultiLingual.getString(19) + "");
		instructionsButton.content = new TextImage(
				smallFont, MultiLingual.getString(38) + "");

		backButton.content = new TextImage(
				smallFont, MultiLingual.getString(41) + "");
		instructionsBox.text.alignment = 1;

		rulesBox.text.alignment = 1;
		tipsButton.content = new TextImage(
				smallFont, MultiLingual.getString(39) + "");
		helpLevelsButton.content = new TextImage(
				smallFont, MultiLingual.getString(40) + "");
		creditsRoll.alignment = 1;
		aboutBox.text.alignment = 1;
	}

	public final void initAboutText() {
		Application.collectGarbage();
		aboutBox.text.clear();
		aboutBox.text.append(mediumFont, MultiLingual.getString(45) + "");
		aboutBox.text.append(smallFont, MultiLingual.getString(46) + "V" + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
		aboutBox.text.append(smallFont, MultiLingual.getString(47) + "\n\n");
		aboutBox.text.append(smallFont, MultiLingual.getString(49) + "\n\n");
		aboutBox.text.layout();
		aboutBox.layout();
	}

	public final void initRulesText() {
		Application.collectGarbage();
		instructionsBox.text.clear();
		instructionsBox.text.append(mediumFont, "\n" + MultiLingual.getString(38) + "\n");
		instructionsBox.text.append(smallFont, MultiLingual.getString(42) + "\n\n");
	}

	public final void initScoresText() {
		Application.collectGarbage();
		rulesBox.text.clear();
		rulesBox.text.append(mediumFont, "\n" + MultiLingual.getString(39) + "\n");
		rulesBox.text.append(smallFont, MultiLingual.getString(43) + "");
	}

	public final void initCreditsRoll() {
		Application.collectGarbage();
		String blank = "";
		// Pads with one blank medium-font line per line of height between the title background and
		// the title bar, so the roll begins off the visible area. The same padding is appended at
		// the end so the roll scrolls fully out before scroll reports its end.
		int creditsY = titleBar.bounds.y - titleBackground.getHeight(0);
		// blank lines so the roll starts below the visible area
		for (; creditsY > 0; creditsY -= mediumFont.getHeight()) {
			blank += "\n";
		}
		creditsRoll.clear();
		creditsRoll.append(mediumFont, blank);
		creditsRoll.append(smallFont, "***\n\n");
		creditsRoll.append(mediumFont, MultiLingual.getString(50) + "");
		creditsRoll.append(smallFont, "\n\n***\n\n\n");
		creditsRoll.append(smallFont, MultiLingual.getString(51) + "");
		creditsRoll.append(smallFont, "\n\n\n***\n\n\n\n");
		creditsRoll.append(mediumFont, MultiLingual.getString(40) + "\n\n\n\n");
		creditsRoll.append(smallFont, MultiLingual.getString(57) + "\n\n");
		creditsRoll.append(smallFont, "Alan Brooks\n\n\n");
		creditsRoll.append(smallFont, MultiLingual.getString(54) + "\n\n");
		creditsRoll.append(smallFont, "Peter Lane\nOwen Marsh\n\n\n");
		creditsRoll.append(smallFont, MultiLingual.getString(55) + "\n\n");
		creditsRoll.append(smallFont, "Carl Dunmore\n\n\n");
		creditsRoll.append(smallFont, MultiLingual.getString(56) + "\n\n");
		creditsRoll.append(smallFont, "Peter Lane\n\n\n");
		creditsRoll.append(smallFont, "EXAMPLE STUDIOS LTD\n\n");
		creditsRoll.append(smallFont, "Neil Forbes\nDean Parker\n\n\n");
		creditsRoll.append(smallFont, MultiLingual.getString(53) + "\n\n");
		creditsRoll.append(smallFont, "Neil Forbes\nDean Parker\n\n\n");

		creditsRoll.append(smallFont, MultiLingual.getString(58) + "\n\n");
		creditsRoll.append(smallFont, "Maria Costea\n" +
				"Elena Dobre\n" +
				"Victor Ionescu\n" +
				"Jack Reed");

		creditsRoll.append(mediumFont, "\n");
		creditsRoll.append(smallFont, "***\n\n");
		creditsRoll.append(mediumFont, blank);
	}

	private void updateCheatUnlock() {
		resetScoresButton.hidden = !BaseScreen.cheatMode;
	}

	private void updateCheatButtons() {
		// enable all buttons
		easyButton.hidden = false;
		normalButton.hidden = false;
		hardButton.hidden = false;
		playPanel.layout();
	}

	public static final String formatScore(int score) {
		// Splits the score into groups of three digits. Lower groups are zero-padded only when a
		// higher group exists; for example, 1002003 gives millions 1, thousands "002" and units
		// "003", joined by localized separator string 7.
		int units = score % 1000;
		int thousands = (score / 1000) % 1000;
		int millions = score / (1000 * 1000);

		String s = "" + ((thousands + millions) > 0 ? Application.padNumber(units, 3, '0') : "" + units);

		if ((thousands + millions) > 0) {
			s = "" + ((millions > 0 ? Application.padNumber(thousands, 3, '0') : "" + thousands) + "" + MultiLingual.getString(7) + "" + s);
		}
		if (millions > 0) {
			s = "" + (millions + "" + MultiLingual.getString(7) + "" + s);
		}

		return s;
	}

	public static final String formatScoreShort(int score) {
		int thousands = (score / 1000) % 1000;
		int millions = score / (1000 * 1000);

		String s = null;
		// Millions show one decimal of the thousands group when it is at least 100. For example,
		// 2350000 gives "2.3M ". Between 101K and 999K the score shows as whole K; anything lower
		// falls back to the full format.
		if (millions > 0) {
			String comma = "";
			if (thousands > 99) {
				comma = "." + String.valueOf(thousands / 100);
			}
			s = "" + (millions + comma + "M ");
		} else if (thousands > 100) {
			s = "" + (thousands + "K ");
		} else {
			s = formatScore(score);
		}

		return s;
	}

	public final void initLevelInfo(int difficulty) {
		// fill the info layout with the hiscore table for a difficulty
		infoNumbers.lineHeight = infoNames.lineHeight = infoScores.lineHeight = smallFont.getHeight();
		infoNumbers.clear();
		infoNames.clear();
		infoScores.clear();

		infoTitles.clear();
		infoTitles.append(mediumFont, Difficulty.getName(difficulty) + "\n" +
				MultiLingual.getString(26) + "");
		infoTitles.layout();

		String scoreText = "";
		String nameText = "";
		for (int i = 0; i < GameApp.hiscores.getCount(difficulty); i++) {
			nameText += GameApp.hiscores.getName(difficulty, i) + "\n";
			scoreText += formatScoreShort(
					GameApp.hiscores.getScore(difficulty, i)) + "\n";
		}
		// Rank labels are fixed at five lines, whatever the hiscore count for this difficulty.
		infoNumbers.append(smallFont, "    1\n    2\n    3\n    4\n    5");
		infoScores.append(smallFont, scoreText);
		infoNames.append(smallFont, nameText);
		infoNumbers.layout();
		infoNames.layout();
		infoScores.layout();
		infoLayout.layout();
	}

	public final void showTitleBackground() {
		Application.freeImages();
		Application.collectGarbage();
		background = null;
		Application.flushMemory();
		background = ImageSet.loadImage("/title_bg.png");
		backgroundStyle = -1;
		softkeyFlags = 8;
	}

	public final void showTitleScreen() {
		loadBackground("/title_bg.png");
	}

	public final void showMainPanel() {
		GameApp.title = true;
		GameApp.pause = false;
		GameApp.cheat = false;
		GameApp.levelSelect = false;
		GameApp.menuState = 0;
		GameApp.difficulty = 0;
		setRootScreen(mainPanel);
		backgroundStyle = 0;
	}

	public final void setCurrentScreen(GuiContainer screen) {
		// The game screen is not placed in mainLayout; it is painted on its own in paintMenu.
		if (screen != GameApp.game) {
			mainLayout.setCell(2, 0, screen, 3, 3);
			mainLayout.setCell(2, 1, null, 1, 0);

			if (screen instanceof MenuLayout) {
				MenuLayout menuScreen = (MenuLayout) screen;
				menuScreen.alignment = menuAlignment;
			}
			// Text and info screens collapse row 1 to zero height, while button panels keep it at
			// 1.
			if (screen == infoLayout || screen instanceof TextLayout || screen instanceof TextScrollLayout) {
				mainLayout.updateRow(0, -1, 0);
				mainLayout.updateRow(1, 0, 0);
			} else {
				mainLayout.updateRow(0, -1, 0);
				mainLayout.updateRow(1, 1, 0);
			}
			mainLayout.layout();
		}
		// The selection is cleared on every entry so a panel never reopens with a stale highlight.
		if (screen instanceof MenuLayout) {
			MenuLayout menuScreen = (MenuLayout) screen;
			menuScreen.selectedIndex = -1;
			menuScreen.reset();
			if (menuScreen == mainPanel) {
				softkeyFlags = 4;
			} else {
				softkeyFlags = 5;
			}
			updateCursorState();
		}
		if (screen instanceof TextScrollLayout || screen instanceof TextLayout) {
			if (gameStarted) {
				softkeyFlags = 2;
			} else {
				softkeyFlags = 1;
			}
		}

		// These boxes force softkey flag 1 even after a game has started, overriding the flag-2
		// choice above.
		if (screen == aboutBox || screen == instructionsBox || screen == rulesBox) {
			softkeyFlags = 1;
		}

		// Long texts are rebuilt each time the screen is shown, after a garbage collection, rather
		// than being kept in memory.
		if (screen == aboutBox) {
			initAboutText();
		}

		if (screen == instructionsBox) {
			initRulesText();
		}

		if (screen == rulesBox) {
			initScoresText();
		}

		if (screen == creditsRoll) {
			softkeyFlags = 1;
			initCreditsRoll();
		}

		if (screen == dialog) {
			// Softkey flag bit 2 is always set for dialogs; bit 1 is added only when the dialog
			// has a cancel command.
			softkeyFlags = 2 | (dialogCancelCommand == -1 ? 0 : 1);
		}
		if (screen == infoLayout) {
			softkeyFlags = 1;
		}

		// cursorState is reset after updateCursorState has already run for this panel, so the main
		// panel always ends at -1.
		if (screen == mainPanel) {
			cursorState = -1;
			newGameButton.hidden = false;
		}
	}

	public final void onButtonPressed(GuiContainer screen, GuiControl button) {
		if (button == moreGamesButton) {
			promptOperatorLink();
		}

		if (screen == mainPanel) {
			if (button == playButton) {
				updateCheatButtons();
				pushScreen(playPanel, true);
			}
			if (button == continueButton) {
				pushScreen(settingsPanel, true);
			}
			if (button == newGameButton) {
				updateCheatUnlock();
				pushScreen(optionsPanel, true);
			}
			if (button == creditsButton) {
				showDialog(MultiLingual.getString(62) + "", 2, 3, false);
			}
		}

		if (screen == playPanel) {
			if (button == normalButton) {
				cursorState = 1;
				// A new game starts only when there is no resumable game in menuState 1; otherwise
				// pressing the button changes nothing but cursorState.
				if (menuState != 1 || !GameApp.game.canResume()) {
					Application.collectGarbage();
					GameApp.resetProgress(false);
					GameApp.menuState = 0;
					menuState = 0;
					GameApp.game.reset();
					pushScreen(GameApp.game, true);
				}
			}
		}

		if (screen == levelSelectPanel) {
			for (int i = 0; i < difficultyButtons.length; i++) {
				if (button == difficultyButtons[i]) {
					initLevelInfo(i);
					pushScreen(infoLayout, true);
				}
			}
		}

		if (screen == optionsPanel) {
			if (button == soundToggle) {
				soundOn = !soundOn;
				soundIcon.frame = soundOn ? 0 : 1;
				SoundBank.setEnabled(soundOn);
				// play the menu music while a menu is showing
				if (currentScreen instanceof MenuLayout) {
					// MenuLayout music is started only while a button panel is showing; otherwise the
					// game's own music is resumed.
					SoundBank.play(0, 0, true, 0);
				} else {
					GameApp.game.resumeMusic();
				}
			}

			if (button == resetScoresButton) {
				GameApp.resetProgress(true);
				showDialog("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
			} else if (button == cheatUnlockButton) {
				showDialog(MultiLingual.getString(281) + "", 27, 3, false);
			}
		}

		if (screen == cheatPanel) {
			for (int i = 0; i < levelButtons.length; i++) {
				if (button == levelButtons[i]) {
					// Changing language rebuilds every cached button image and the game text
					// before returning, then persists the choice.
					MultiLingual.setLanguage(i);
					initMenuText();
					GameApp.game.reloadText();
					GameApp.game.clear();
					goBack(true);
					GameApp.saveSettings();
				}
			}
		}
	}

	private void scrollBox(TextScrollLayout box) {
		int s = BaseScreen.scaleY;
		if (box.text.contentBounds.height > box.bounds.height) {
			// fixed-point scroll speed, scaled by the frame delta
			if (((0x800000 ^ s) & 0x8000000) != 0) {
				// Scales the 0x800000 speed constant by scaleY in 16.16 fixed point. When the
				// signs differ the product is negated before the shift and negated back, so the
				// shift truncates toward zero instead of toward negative infinity.
				s = -(int) ((-8388608L * s) >> 16);
			} else {
				s = (int) ((8388608L * s) >> 16);
			}
			int y = 0;
			if (((Application.frameDelta ^ s) & 0x8000000) != 0) {
				// Same sign-aware multiply for the frame delta, so the scroll step is proportional
				// to elapsed time and rounds toward zero for negative deltas.
				y = -(int) (((long) -Application.frameDelta * s) >> 16);
			} else {
				y = (int) (((long) Application.frameDelta * s) >> 16);
			}
			// Key mask 1 scrolls the text one way and mask 8 the other; the scroll bar is then
			// synced to the negated text offset.
			if (BaseScreen.isHeld(1)) {
				box.text.scroll(y);
			} else if (BaseScreen.isHeld(8)) {
				box.text.scroll(-y);
			}
			box.scrollBar.setPosition(-box.text.scrollOffset);
		}
	}

	public final void update() {
		if (currentScreen == null) {
			checkIdleTimer();
			super.update();
			return;
		}
		if (!transitioning) {
			idleTimer += Application.frameTime;
			// idleTimer wraps each second. paintMenu shows the prompt for the second half, making
			// it blink.
			if (idleTimer > 1000) {
				idleTimer -= 1000;
			}
			if ((softkeyFlags & 8) != 0) {
				// Mask 1048575 sets the low 20 bits, so any key within them counts as a press.
				if (BaseScreen.wasPressed(1048575)) {
					goBack(true);
				}
			}
			if (currentScreen instanceof TextScrollLayout) {
				scrollBox((TextScrollLayout) currentScreen);
			}
			if (currentScreen == creditsRoll) {
				// fixed-point scroll speed, scaled by the frame delta
				int s;
				if (((0x200000 ^ BaseScreen.scaleY) & 0x8000000) != 0) {
					// Credits scroll at a quarter of the TextScrollLayout speed constant, using the same
					// sign-aware fixed-point multiply by scaleY and then by the frame delta.
					s = -(int) ((-2097152L * BaseScreen.scaleY) >> 16);
				} else {
					s = (int) ((2097152L * BaseScreen.scaleY) >> 16);
				}
				int step;
				if (((Application.frameDelta ^ s) & 0x8000000) != 0) {
					step = -(int) (((long) -Application.frameDelta * s) >> 16);
				} else {
					step = (int) (((long) Application.frameDelta * s) >> 16);
				}
				// scroll returns false once the roll has run out, which leaves the credits screen
				// automatically.
				if (!creditsRoll.scroll(-step)) {
					goBack(true);
				}
			}
			super.update();
			if (currentScreen != GameApp.game && soundOn && !BaseScreen.overlayShown && SoundBank.musicState != 0) {
				SoundBank.play(0, 0, true, 0);
			}
		}
	}

	private void updateCursorState() {
		if (menuState == 0) {
			cursorState = 1;
		} else if (menuState == 1) {
			cursorState = 0;
		}
	}

	public final void handleCommand(int cmd) {
		switch (cmd) {
			case 25:
				openOperatorUrl();
				break;

			case 17:
				soundOn = true;
				Application.collectGarbage();
				soundIcon.frame = soundOn ? 0 : 1;
				SoundBank.setEnabled(soundOn);
				SoundBank.play(0, 0, true, 0);
				SoundBank.setVolume(0, SoundBank.volume);

				// canPlaySound always returns true, so these cases return before showMainPanel.
				if (canPlaySound()) {
					return;
				}
				showMainPanel();

				break;
			case 18:
				soundOn = false;
				soundIcon.frame = soundOn ? 0 : 1;
				SoundBank.setEnabled(soundOn);
				if (canPlaySound()) {
					return;
				}
				showMainPanel();

				break;
			case 2:
				Application.quit();
				break;
			case 12:
				showMainPanel();
				break;
			case 19:
				GameApp.saveSettings();
				break;
			case 3:
				break;

			case 26:
				showMainPanel();
				break;

			case 27:
				GameApp.resetProgress(true);
				break;
		}
	}

	public final void checkIdleTimer() {
		if (background != null) {
			idleTimer += Application.frameTime;
			if (idleTimer > 1000) {
				idleTimer -= 1000;
			}
			// activate menu
			if (BaseScreen.wasPressed(1048575)) {

				background = null;
				showTitleScreen();

				showMainPanel();

				BaseScreen.clearKeys();
				// Keys are cleared first so the press that left the title does not also answer the
				// sound dialog.
				showDialog("" + MultiLingual.getString(63) + "", 17, 18, true);
			}
		} else {
			// With no title background, the sound prompt is shown on every update call.
			showDialog("" + MultiLingual.getString(63) + "", 17, 18, true);
		}
	}

	public final void paintTitle(Graphics g) {
		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
			GfxUtils.fillHatchRect(g, 0, 0, 0, BaseScreen.screenWidth, BaseScreen.screenHeight);
		} else {
			paintGradient(g);
		}
	}

	public final void paintMenu(Graphics g) {
		if (currentScreen == null) {
			super.paintMenu(g);
			if (GameApp.game != null) {
				titleBackground.draw(g, 0, 0, 0);
			}

			if (idleTimer > 500) {
				int h = (int) whiteFont.getHeight();
				String label = "" + MultiLingual.getString(15) + "";
				int width = whiteFont.stringWidth(label);

				whiteFont.drawString(g, label, (BaseScreen.screenWidth - width) / 2, BaseScreen.screenHeight - h,
						BaseScreen.textAnchor);
			}
		} else if (currentScreen != GameApp.game) {
			paintTitle(g);

			if (currentScreen != null && currentScreen instanceof MenuLayout
					|| currentScreen == aboutBox || currentScreen == instructionsBox ||
					currentScreen == infoLayout || currentScreen == rulesBox || currentScreen == creditsRoll) {
				if (currentScreen instanceof MenuLayout) {
					MenuLayout panel = (MenuLayout) currentScreen;

					if (panel == levelSelectPanel) {
						paintPanel(g, panel, false);
					} else {
						paintPanel(g, panel, true);
					}
				}
			}
			mainLayout.paint(g);
			paintOverlayText(g);
		} else if (currentScreen == GameApp.game) {
			currentScreen.paint(g);
		}

		if (transitioning) {
			g.translate(-offsetX, -offsetY);
			g.translate(-transitionScreen.bounds.x, -transitionScreen.bounds.y);
		}
	}

	public final void paintGradient(Graphics g) {
		if (ImageSequence.clipDirty) {
			// Resets a clip left dirty by sprite drawing. Twice the screen size is set, so the
			// clip is no limit at all.
			g.setClip(0, 0, (BaseScreen.screenWidth << 1), (BaseScreen.screenHeight << 1));
			ImageSequence.clipDirty = false;
		}
		for (int y = 0; y < BaseScreen.screenHeight; ++y) {
			// fixed-point position of the row within the screen height
			int yc = y;
			if (yc < 0) {
				// Converts the row index and screen height to 16.16 fixed point; the negative
				// branches keep the sign outside the shift.
				yc = -(-yc << 16);
			} else {
				yc = yc << 16;
			}
			int sh = BaseScreen.screenHeight;
			if (sh < 0) {
				sh = -(-sh << 16);
			} else {
				sh = sh << 16;
			}
			// Row position as a 16.16 fraction of the screen height, from 0 at the top toward
			// 65536 at the bottom. For example, row 120 of 240 gives 32768, the blend midpoint.
			// The long cast keeps yc << 16 from overflowing.
			yc = (int) (((long) yc << 16) / sh);
			g.setColor(GfxUtils.blendColor(yc,
					9025535, 3700264));
			g.fillRect(0, y + 0, BaseScreen.screenWidth, 1);
		}
	}

	public final void paintButtonFrame(Graphics g, MenuLayout panel, int index, int x, int y) {
		Vector buttons = panel.buttons;
		GuiControl button = (GuiControl) buttons.elementAt(index);
		// Even-indexed buttons get their frame shifted right and odd ones left, and the frame
		// sprite alternates the same way; with a single-frame sprite, frame 0 is used for both.
		int offsetX = BaseScreen.toScreenX((index & 1) == 0 ? 5 : -5);
		int frame = (index & 1);

		if (frameSprite.frameCount == 1) {
			frame = 0;
		}

		frameSprite.draw(g, frame, x + button.bounds.x + (button.bounds.width / 2) - (frameSprite.getWidth(frame) / 2) + offsetX,
				y + button.bounds.y + (button.bounds.height / 2) - (frameSprite.getHeight(frame) / 2));
	}

	public final void paintPanel(Graphics g, MenuLayout panel, boolean showFrames) {
		Vector buttons = panel.buttons;

		int x = 0;
		int y = 0;
		if (showFrames) {
			if (postSprite.frames[0] != null) {
				postSprite.draw(g, 0, BaseScreen.screenWidth / 2 - postSprite.getWidth(0) / 2, BaseScreen.screenHeight - postSprite.getHeight(0));
			}

			for (int i = 0; i < buttons.size(); i++) {
				GuiControl button = (GuiControl) buttons.elementAt(i);
				if (!button.hidden) {
					if (button.selectable || button.linked) {
						paintButtonFrame(g, panel, i, x, y);
					}
				}
			}
		}
		// selectedIndex must be a valid button index here. setCurrentScreen sets it to -1 before
		// calling reset, so reset is relied on to choose a real selection.
		paintCursor(g, (GuiControl) (panel.buttons.elementAt(panel.selectedIndex)));
	}

	public final void paintCursor(Graphics g, GuiControl button) {
		animTimer = animTimer + Application.frameDelta;

		// The cursor advances one frame each time the accumulated frame delta passes 13107. The
		// remainder is carried over so the frame rate does not drift.
		if (animTimer > 13107) {
			animTimer -= 13107;
			animFrame = (animFrame + 1) % cursorSprite.frameCount;
		}

		int cursorX = button.bounds.x - cursorSprite.getWidth(0) - BaseScreen.toScreenX(5);
		int cursorY = button.bounds.y - ((cursorSprite.getHeight(0) - button.bounds.height) / 2);
		cursorSprite.draw(g, animFrame, cursorX, cursorY);
	}

	public final void paintOverlayText(Graphics g) {
		int showIcon = -1;
		int iconY = titleBar.bounds.y;

		if (currentScreen != null) {
			if (currentScreen instanceof TextScrollLayout) {
				TextScrollLayout box = (TextScrollLayout) currentScreen;
				if (box.text.contentBounds.height > box.bounds.height) {
					showIcon = 3;
				}
			}
		}

		if (currentScreen == dialog) {
			if (dialogCancelCommand == -1) {
				// A dialog with no cancel command shows one softkey; otherwise it shows both
				// confirm and cancel.
				drawSoftkey(g, 0, MultiLingual.getString(70) + "", iconY, softkeyHeight, 0, 0);
			} else {
				drawSoftkey(g, 0, MultiLingual.getString(73) + "", iconY, softkeyHeight, 0, 0);
				drawSoftkey(g, 1, MultiLingual.getString(74) + "", iconY, softkeyHeight, 0, 1);
			}
		} else {
			if ((softkeyFlags & 1) != 0) {
				drawSoftkey(g, 1, MultiLingual.getString(71) + "", iconY, softkeyHeight, 0, 2);
			}
			// Scroll hint 3 still permits the left softkey; any other icon value would suppress
			// it.
			if ((softkeyFlags & 2) != 0 && (showIcon == -1 || showIcon == 3)) {
				drawSoftkey(g, 0, MultiLingual.getString(70) + "", iconY, softkeyHeight, 0, 0);
			}
			if ((softkeyFlags & 4) != 0 && (showIcon == -1 || showIcon == 3)) {
				drawSoftkey(g, 0, MultiLingual.getString(72) + "", iconY, softkeyHeight, 0, 0);
			}
		}

		if (showIcon != -1 && stickSprite != null) {
			// Centres the stick icon in the space between the title bar and the bottom of the
			// screen, clamped so it never draws past the screen bottom.
			iconY = iconY + (BaseScreen.screenHeight - iconY - stickSprite.getHeight(showIcon)) / 2;
			if (iconY >= BaseScreen.screenHeight - stickSprite.getHeight(showIcon)) {
				iconY = BaseScreen.screenHeight - stickSprite.getHeight(showIcon);
			}
			stickSprite.draw(g, showIcon, (BaseScreen.screenWidth - stickSprite.getWidth(showIcon)) / 2, iconY);
		}
	}

	public final void saveSettings(DataOutputStream annexIOStream) {
		try {
			// Field order here is the stream format read back by loadSettings; any added field
			// must go at the same position on both sides.
			annexIOStream.writeBoolean(effectsOn);
			annexIOStream.writeInt(SoundBank.volume);
			annexIOStream.writeBoolean(musicOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void loadSettings(DataInputStream annexIOStream) throws IOException {
		try {
			//Set booleans to match what was saved before.
			effectsOn = annexIOStream.readBoolean();
			int volume = annexIOStream.readInt();
			if (soundIcon != null) {
				soundIcon.frame = soundOn ? 0 : 1;
			}
			// The volume read from the stream is applied straight away, but soundOn is not read
			// here, so the icon frame reflects whatever soundOn already holds rather than anything
			// saved.
			SoundBank.setVolume(0, volume);
			musicOn = annexIOStream.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
