/*
 * Builds and runs the game's front-end menus as a ScreenStack. loadResources loads fonts and
 * sprites, lays out the mainLayout grid and fills the MenuLayout panels with GuiControls, and
 * initMenuText labels those controls in the current language. As each screen is shown,
 * setupButtons places it into row 2 of mainLayout and picks the soft-key labels. controlExecuted
 * and handleEvent react to button presses and dialog events by pushing panels, starting the game,
 * toggling sound or opening the operator link. process advances idle timing and scrolling, and
 * paintInternal draws the background, panel frames, cursor and soft keys. Nearly all state is
 * static, so the panels and flags are shared by every MainMenu reference.
 */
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
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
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

	/**
	 * Set by the constructor so other classes can reach the menu through a static reference.
	 */
	public static MainMenu instance;

	/**
	 * Added to mainPanel only when operator mode 1 or 2 has both a menu label and a URL; its label
	 * is rebuilt by loadOperatorStrings once it already has one.
	 */
	public static GuiControl moreGamesButton = new GuiControl(true);

	/**
	 * 0 disables the operator link. Modes 1 and 2 open operatorUrl, after an optional prompt, and
	 * mode 1 quits after a successful request. Mode 3 shows operatorMessage with the wrapped URL
	 * instead.
	 */
	public static int operatorMode = 0;
	/**
	 * Filled by loadOperatorStrings from application properties; the prompt, message and menu
	 * strings are upper-cased there.
	 */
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

	/**
	 * Compared with 0 and 1 in updateCursorState and when the normal button starts a game, which
	 * sets it back to 0.
	 */
	public static int menuState = 0;
	public static int cursorState = -1;
	/**
	 * Selects the sound icon frame, 0 when on and 1 when off, and gates the menu music restart in
	 * process.
	 */
	public static boolean soundOn = false;
	/**
	 * This flag and effectsOn are the values persisted by saveSettings and loadSettings.
	 */
	public static boolean musicOn = true;
	public static boolean effectsOn = true;

	/**
	 * Four rows: row 0 holds the background icon spanning the top, row 2 holds whichever screen
	 * setupButtons installs, and row 3 holds the title bar.
	 */
	public static CellLayout mainLayout = new CellLayout(4);
	public GuiControl titleBar;
	public static MenuLayout mainPanel = new MenuLayout();
	public static MenuLayout optionsPanel = new MenuLayout();
	public static MenuLayout settingsPanel = new MenuLayout();
	public static MenuLayout playPanel = new MenuLayout();
	public static MenuLayout levelPanel = new MenuLayout();
	public static MenuLayout helpPanel = new MenuLayout();
	public static MenuLayout levelSelectPanel = new MenuLayout();
	/**
	 * Hiscore table: row 1 carries the title text and row 3 has three columns for rank, name and
	 * score, filled by initLevelInfo.
	 */
	public static CellLayout infoLayout = new CellLayout(5);
	private static TextLayout infoTitles = new TextLayout();
	private static TextLayout infoNumbers = new TextLayout();
	private static TextLayout infoNames = new TextLayout();
	private static TextLayout infoScores = new TextLayout();
	private static MenuLayout cheatPanel = new MenuLayout();

	private static GuiControl cheatButton = new GuiControl(cheatPanel);
	private static GuiControl cheatBackButton = new GuiControl(false);
	/**
	 * One button per language, sized from MultiLingual.languages in loadResources; pressing one in
	 * cheatPanel switches the language.
	 */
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
	/**
	 * Sixteen controls that all get the same label and are listed in levelPanel after
	 * cheatLevelsButton.
	 */
	public static GuiControl[] levelSlots = new GuiControl[16];
	public static GuiControl helpButton = new GuiControl(helpPanel);
	public static GuiControl rulesButton = new GuiControl(false);
	public static GuiControl scoresButton = new GuiControl(levelSelectPanel);
	public static GuiControl levelSelectButton = new GuiControl(false);
	/**
	 * Three buttons; the index of the one pressed selects the hiscore table that initLevelInfo
	 * shows.
	 */
	public static GuiControl[] difficultyButtons = new GuiControl[3];
	private static GuiControl optionsToggleButton = new GuiControl(false);
	public static GuiControl soundToggle = new GuiControl(true);

	static {
		new GuiControl(true);
	}

	private static TextImage aboutText;
	/**
	 * Recreated in every initMenuText call and shown inside soundToggle's label; its frame tracks
	 * soundOn.
	 */
	private static IconImage soundIcon;
	private static GuiControl resetScoresButton = new GuiControl(true);
	private static GuiControl resetLevelsButton = new GuiControl(false);
	private static GuiControl instructionsButton = new GuiControl(instructionsBox);
	private static GuiControl tipsButton = new GuiControl(rulesBox);
	public static GuiControl helpLevelsButton = new GuiControl(creditsRoll);
	private static GuiControl cheatUnlockButton = new GuiControl(true);
	private static GuiControl backButton = new GuiControl(aboutBox);

	/**
	 * Chooses between 1 and 2 for menuButtons when a text screen is shown.
	 */
	public static boolean gameStarted = false;

	/**
	 * animTimer and animFrame drive the cursor animation in paintCursor and carry over between
	 * frames.
	 */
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

	/**
	 * Copied into each MenuLayout's iLayoutFlags when that panel is shown.
	 */
	public int menuAlignment = 1;

	/**
	 * Accumulates Application.lastFrameTime and wraps at 1000. paintInternal shows the start
	 * prompt only while the value is above 500, so the label blinks on during the second half of
	 * each cycle.
	 */
	private static int idleTimer = 0;

	/**
	 * Modes 1 and 2 go straight to event 25 (open the URL) when there is no prompt text. Otherwise
	 * they open a confirm dialog whose yes event is 25 and no event is 3, and the prompt replaces
	 * the dialog text. Mode 3 shows the operator message without quitting afterwards.
	 */
	private void promptOperatorLink() {
		if (operatorMode == 1 || operatorMode == 2) {
			if (operatorPrompt == null || operatorPrompt.length() == 0) {
				handleEvent(25);
			} else {
				openConfirmDialog("", 25, 3, true);
				confirmDialog.clearText();
				confirmDialog.formatText(fontSmallTight, operatorPrompt);
				confirmDialog.layout();
			}
		} else if (operatorMode == 3) {
			showOperatorMessage(false);
		}
	}

	/**
	 * SoundBank is shut down before the platform request. In mode 1 a successful request quits
	 * through event 2. A failed request shows the operator message only when there is one, and any
	 * exception quits.
	 */
	private void openOperatorUrl() {
		SoundBank.shutdown();
		try {
			System.out.println("Attempting to connect to: " + operatorUrl);
			if (openUrl(operatorUrl)) {
				if (operatorMode == 1) {
					System.out.println("Connected OK, quitting...");
					handleEvent(2);
				}
			} else {
				if (operatorMessage != null && operatorMessage.length() != 0) {
					System.out.println("Failed to connect, showing error message...");
					showOperatorMessage(false);
				}
			}
		} catch (Exception e) {
			System.out.println("Exception reading app property: " + e);
			handleEvent(2);
		}
	}

	/**
	 * The first digit found in the Operator-Mode value wins, checked in the order 0, 1, 2, 3. For
	 * example "12" gives mode 1, but "10" gives 0 because 0 is tested first. Without that
	 * property, a GameLinkEnabled value containing TRUE, True or true selects mode 2. Modes 1 and
	 * 2 fall back to 0 unless both the menu label and the URL are non-empty.
	 */
	private void loadOperatorSettings() {
		String s = null;

		s = ((MIDlet) Application.instance).getAppProperty("Operator-Mode");

		if (s != null) {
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
			s = ((MIDlet) Application.instance).getAppProperty("GameLinkEnabled");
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
				// Memory is collected before loading the logo; a failed load leaves
				// backgroundImage null, which clears operatorLogo.
				Application.gc();
				loadImage("/" + operatorLogo);
				if (backgroundImage == null) {
					operatorLogo = null;
				}
			}
			if (operatorMode == 1 || operatorMode == 2) {
				if (operatorMenu == null || operatorUrl == null
						|| operatorMenu.length() == 0 || operatorUrl.length() == 0) {
					System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
					operatorMode = 0;
				} else {
					moreGamesButton.controlImage = new TextImage(fontSmallTight, operatorMenu);
					// Added here, between backButton and creditsButton, because loadResources
					// calls this method before adding creditsButton.
					mainPanel.addControl(moreGamesButton);
				}
			}
		}
	}

	/**
	 * Returns the smallest position of any delimiter found strictly after afterIndex, or -1 when
	 * none is found. For example, in "A.B/C" with afterIndex 0, '.' is at 1 and '/' at 3, so the
	 * result is 1.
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

	/**
	 * Replaces each backslash-u sequence that has four following characters with the character
	 * those hex digits give; everything else is copied as is. For example, the backslash-u
	 * sequence with digits 0041 becomes 'A'. Non-hex digits make parseInt throw, and
	 * readAppProperty turns that into null.
	 */
	private String decodeUnicodeEscapes(String text) {
		int length = text.length();
		int readIndex = 0;
		StringBuffer newStringBuffer = new StringBuffer();

		while (readIndex < length) {
			char ch = text.charAt(readIndex);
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

	/**
	 * Looks up key-language first, then key-gn, then the bare key, and returns the first one found
	 * after decoding escapes. It returns null when none exists or when the lookup or the decoding
	 * throws.
	 */
	private String readAppProperty(String key) {
		String newKey = key;
		String value = null;
		String language = null;

		try {
			language = MultiLingual.getShortLanguageName();

			// try language-specific one first
			value = ((MIDlet) Application.instance).getAppProperty(newKey + "-" + language);
			if (value == null) {
				// failing that, grab the default GN one
				value = ((MIDlet) Application.instance).getAppProperty(newKey + "-gn");
			}
			if (value == null) {
				// and failing *that*, grab the root, no-language branch of the original key
				value = ((MIDlet) Application.instance).getAppProperty(newKey);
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

	/**
	 * The URL falls back to the GameUrl property and the menu label to GameLinkName. The label is
	 * rebuilt only when moreGamesButton already has an image, so the early call from initMenuText
	 * does not create one before loadOperatorSettings decides whether the button is used.
	 */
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
			operatorMenu = readAppProperty("Operator-Menu");
			if (operatorMenu == null) {
				operatorMenu = readAppProperty("GameLinkName");
			}

			if (operatorMenu != null) {
				operatorMenu = operatorMenu.toUpperCase();
			}
			if (moreGamesButton.controlImage != null) {
				moreGamesButton.controlImage = new TextImage(fontSmallTight, operatorMenu);
			}
		} catch (Exception e) {
			Application.logError(4);
		}
	}

	/**
	 * Wraps the upper-cased URL into lines narrower than the display width minus a scaled margin
	 * of 16, breaking just after a delimiter. It then opens a dialog with the message, a blank
	 * line and the wrapped URL. The yes event is 26, which reopens the main menu, when exit is
	 * set, and 3 otherwise. Nothing is shown in restricted mode, and exceptions are swallowed.
	 */
	private void showOperatorMessage(boolean exit) {
		String line;
		String wrappedText;
		int index;
		int lastIndex;

		if (Application.restrictedMode) {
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
				// Moves on to later delimiters while the prefix still fits, so lastIndex ends at
				// the furthest break that keeps the line within the width.
				while ((index != -1) && (fontSmall.getTextWidth(remainingText.substring(0, index)) < BaseScreen.displayWidth - BaseScreen.getScaledX(16))) {
					lastIndex = index;
					index = findSeparatorIndex(remainingText, index);
				}
				// A cut is made only when the rest is too wide and a fitting break exists;
				// otherwise the remainder is appended whole, which also ends the outer loop.
				if ((lastIndex != -1) && (fontSmall.getTextWidth(remainingText) > (BaseScreen.displayWidth - BaseScreen.getScaledX(16)))) {
					line = remainingText.substring(0, lastIndex + 1);
					wrappedText += line + " ";
					remainingText = remainingText.substring(lastIndex + 1, remainingText.length());
				} else {
					wrappedText += remainingText;
					remainingText = null;
				}
			}

			openConfirmDialog(operatorMessage + "\n\n" + wrappedText, exit ? 26 : 3, -1, true);
		} catch (Exception e) {
		}
	}

	private boolean canPlaySound() {
		return true;
	}

	/**
	 * Returns true when platformRequest does not throw; any exception is printed and gives false.
	 */
	public static final boolean openUrl(String s) {
		try {
			MIDlet midlet = (MIDlet) Application.instance;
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

	/**
	 * Loads fonts, sprites and layouts, then labels and fills the panels. fontSmall is loaded
	 * first because the medium font is optional and falls back to it. The button arrays must exist
	 * before initMenuText labels them. Operator setup runs between filling mainPanel and adding
	 * creditsButton.
	 */
	public final void loadResources() {
		// fonts
		ImageSet smallFontSB = new ImageSet("/smallfont.is", true);
		fontSmall = new BitmapFont(smallFontSB, "smallfont");
		ImageSet mediumFontSB = new ImageSet("/mediumfont.is", true);
		ImageSequence mediumSprite = mediumFontSB.getImageSequence("mediumfont");
		if (mediumSprite != null) {
			font = new BitmapFont(mediumFontSB, "mediumfont");
			font.iSpacing = 0;
			font.iOffsetBottom = 0;
		} else {
			font = fontSmall;
		}
		font.color = 0;
		fontSmall.color = 0;
		// fontSmallTight is built from fontSmall after fontSmall's colour is set, then given colour -1.
		fontSmallTight = new BitmapFont(fontSmall);
		fontSmallTight.color = -1;
		// Puts the pointer menu bar two small-font heights above the bottom of the display.
		BaseScreen.cPointerMenuBarY = BaseScreen.displayHeight - (fontSmall.getFontHeight() << 1);

		titleBackground = ImageSequence.createFromImage("/menu-title_00.png");
		menuSheet = new ImageSet("/menu.is", true);
		ScreenStack.gfxButtonIcons = menuSheet.getImageSequence("button-icon");
		stickSprite = menuSheet.getImageSequence("stick");
		leftArrow = menuSheet.getImageSequence("left-tri");
		rightArrow = menuSheet.getImageSequence("right-tri");

		cursorSprite = menuSheet.getImageSequence("menu-cursor");
		frameSprite = menuSheet.getImageSequence("menu-frame");
		postSprite = ImageSequence.createFromImage("menu-post_00.png");
		new IconImage(leftArrow, 0);
		new IconImage(rightArrow, 0);

		backgroundIcon = new IconImage(titleBackground, 0);
		titleBar = new GuiControl(false);
		// The title bar is as tall as the taller of the tight font and button icon 2, and
		// menuButtonHeight reuses that height for soft-key drawing.
		titleBar.clipRect.h = (short) Math.max(fontSmallTight.getFontHeight(), ScreenStack.gfxButtonIcons.getRectHeight(2));
		menuButtonHeight = titleBar.clipRect.h;

		mainLayout.controlHandler = this;
		mainLayout.setRow(0, 1, -1, 0);
		mainLayout.setRow(1, 1, 1, 0);
		mainLayout.setRow(2, 2, 6, 0);
		mainLayout.setRow(3, 1, -1, 0);
		mainLayout.setCell(0, 0, backgroundIcon, 1, 3);
		mainLayout.setCell(3, 0, titleBar, 1, 0);

		for (int i = 0; i < levelSlots.length; i++) {
			levelSlots[i] = new GuiControl(true);
		}

		// One language button per supported language, so the cheat panel grows or shrinks with
		// MultiLingual.languages.
		levelButtons = new GuiControl[MultiLingual.languages];

		for (int i = 0; i < levelButtons.length; i++) {
			levelButtons[i] = new GuiControl(true);
		}
		for (int i = 0; i < difficultyButtons.length; i++) {
			difficultyButtons[i] = new GuiControl(true);
		}

		infoTitles.iLayoutFlags = 257;
		infoNumbers.iLayoutFlags = 256;
		infoNames.iLayoutFlags = 256;
		infoScores.iLayoutFlags = 256;

		infoTitles.layout();
		infoLayout.setRow(0, 1, 1, 0);
		infoLayout.setRow(1, 1, -1, 0);
		infoLayout.setRow(2, 1, 1, 0);
		infoLayout.setRow(3, 3, -1, 0);
		infoLayout.setRow(4, 1, 1, 0);
		infoLayout.setCell(1, 0, infoTitles, -1, 3);
		infoLayout.setCell(3, 0, infoNumbers, 1, 0);
		infoLayout.setCell(3, 1, infoNames, 1, 0);
		infoLayout.setCell(3, 2, infoScores, 1, 0);

		// Runs after every labelled control exists and before the panels are filled.
		initMenuText();
		// fill the panels
		mainPanel.addControl(playButton);
		mainPanel.addControl(helpButton);
		mainPanel.addControl(newGameButton);
		mainPanel.addControl(continueButton);
		mainPanel.addControl(backButton);
		helpPanel.addControl(rulesButton);
		helpPanel.addControl(scoresButton);
		// Operator failures are swallowed so the rest of the menu is still built.
		try {
			loadOperatorSettings();
		} catch (Exception e) {
		}

		mainPanel.addControl(creditsButton);
		playPanel.addControl(easyButton);
		playPanel.addControl(normalButton);
		levelPanel.addControl(cheatLevelsButton);

		for (int i = 0; i < levelSlots.length; i++) {
			levelPanel.addControl(levelSlots[i]);
		}
		levelSelectPanel.addControl(levelSelectButton);
		for (int i = 0; i < difficultyButtons.length; i++) {
			levelSelectPanel.addControl(difficultyButtons[i]);
		}

		optionsPanel.addControl(optionsToggleButton);
		optionsPanel.addControl(soundToggle);
		optionsPanel.addControl(cheatUnlockButton);
		optionsPanel.addControl(cheatButton);
		cheatPanel.addControl(cheatBackButton);
		for (int i = 0; i < levelButtons.length; i++) {
			cheatPanel.addControl(levelButtons[i]);
		}
		optionsPanel.addControl(resetScoresButton);
		settingsPanel.addControl(resetLevelsButton);
		settingsPanel.addControl(instructionsButton);
		settingsPanel.addControl(tipsButton);
		settingsPanel.addControl(helpLevelsButton);

		Application.printMemoryStatus("MEM AFTER STARTUP");
	}

	/**
	 * Rebuilds every button label from MultiLingual in the current language. loadResources calls
	 * it, and so does picking a language in cheatPanel, which is why loadOperatorStrings is
	 * re-read first. The sound toggle's label is a one-row CellLayout with the text cell and the
	 * sound icon cell side by side.
	 */
	public final void initMenuText() {
		loadOperatorStrings();
		// generate button images
		cheatLevelsButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(32) + "");
		for (int i = 0; i < levelSlots.length; i++) {
			levelSlots[i].controlImage = new TextImage(
					fontSmall, "Let's go !");
		}

		playButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(16) + "");
		newGameButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(18) + "");
		continueButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(19) + "");
		creditsButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(20) + "");
		easyButton.controlImage = new TextImage(
				font, MultiLingual.get(31) + "");
		normalButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(32) + "");
		hardButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(33) + "");

		BitmapFont normalFont = fontSmall;
		BitmapFont titleFont = normalFont;

		titleFont = font;

		helpButton.controlImage = new TextImage(
				normalFont, MultiLingual.get(17) + "");
		rulesButton.controlImage = new TextImage(
				titleFont, MultiLingual.get(21) + "");
		scoresButton.controlImage = new TextImage(
				normalFont, MultiLingual.get(22) + "");

		levelSelectButton.controlImage = new TextImage(
				titleFont, MultiLingual.get(26) + "");

		for (int i = 0; i < difficultyButtons.length; i++) {
			difficultyButtons[i].controlImage = new TextImage(
					normalFont, HuntState.levelName(i));
		}

		for (int i = 0; i < levelButtons.length; i++) {
			levelButtons[i].controlImage = new TextImage(
					fontSmall, MultiLingual.languageLongName[i]);
		}

		cheatBackButton.controlImage = new TextImage(
				font, MultiLingual.get(37) + "");
		cheatButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(37) + "");

		optionsToggleButton.controlImage = new TextImage(
				font, MultiLingual.get(18) + "");
		TextImage musicText = new TextImage(
				fontSmall, " " + MultiLingual.get(34) + " ");
		musicText = null;

		aboutText = new TextImage(
				fontSmall, MultiLingual.get(35) + " ");
		// Frame 0 shows sound on and frame 1 shows it off, matching soundOn at the time of the
		// call.
		soundIcon = new IconImage(ScreenStack.gfxButtonIcons, soundOn ? 0 : 1);

		CellLayout soundLayout = new CellLayout(1);
		soundLayout.setRow(0, 2, -1, 0);
		soundLayout.setCell(0, 0, aboutText, -1, 2);
		soundLayout.setCell(0, 1, soundIcon, -1, 2);
		soundLayout.layout();

		soundToggle.controlImage = soundLayout;

		cheatUnlockButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(280) + "");
		resetScoresButton.controlImage = new TextImage(
				fontSmall, "CHEAT: RESET HISCORES");
		resetLevelsButton.controlImage = new TextImage(
				font, MultiLingual.get(19) + "");
		instructionsButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(38) + "");

		backButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(41) + "");
		instructionsBox.textLayout.iLayoutFlags = 1;

		rulesBox.textLayout.iLayoutFlags = 1;
		tipsButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(39) + "");
		helpLevelsButton.controlImage = new TextImage(
				fontSmall, MultiLingual.get(40) + "");
		creditsRoll.iLayoutFlags = 1;
		aboutBox.textLayout.iLayoutFlags = 1;
	}

	/**
	 * Rebuilt every time aboutBox is shown. It includes the MIDlet-Version property prefixed with
	 * "V", and both layouts are re-laid so the scroll size matches the text.
	 */
	public final void initAboutText() {
		Application.gc();
		aboutBox.textLayout.clearText();
		aboutBox.textLayout.formatText(font, MultiLingual.get(45) + "");
		aboutBox.textLayout.formatText(fontSmall, MultiLingual.get(46) + "V" + ((MIDlet) Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
		aboutBox.textLayout.formatText(fontSmall, MultiLingual.get(47) + "\n\n");
		aboutBox.textLayout.formatText(fontSmall, MultiLingual.get(49) + "\n\n");
		aboutBox.textLayout.layout();
		aboutBox.layout();
	}

	/**
	 * Fills instructionsBox with a heading and a body each time that box is shown.
	 */
	public final void initRulesText() {
		Application.gc();
		instructionsBox.textLayout.clearText();
		instructionsBox.textLayout.formatText(font, "\n" + MultiLingual.get(38) + "\n");
		instructionsBox.textLayout.formatText(fontSmall, MultiLingual.get(42) + "\n\n");
	}

	/**
	 * Fills rulesBox with a heading and a body each time that box is shown.
	 */
	public final void initScoresText() {
		Application.gc();
		rulesBox.textLayout.clearText();
		rulesBox.textLayout.formatText(font, "\n" + MultiLingual.get(39) + "\n");
		rulesBox.textLayout.formatText(fontSmall, MultiLingual.get(43) + "");
	}

	/**
	 * Pads the roll with one newline per font height across the gap from the title bar top down by
	 * the title image height. For example, with y0 280, an image height of 120 and a font height
	 * of 16, the gap is 160 and the padding is 10 newlines. The same padding at both ends lets the
	 * text enter from below and scroll fully out before process pops the screen.
	 */
	public final void initCreditsRoll() {
		Application.gc();
		String blank = "";
		int creditsY = titleBar.clipRect.y0 - titleBackground.getRectHeight(0);
		// blank lines so the roll starts below the visible area
		for (; creditsY > 0; creditsY -= font.getFontHeight()) {
			blank += "\n";
		}
		creditsRoll.clearText();
		creditsRoll.formatText(font, blank);
		creditsRoll.formatText(fontSmall, "***\n\n");
		creditsRoll.formatText(font, MultiLingual.get(50) + "");
		creditsRoll.formatText(fontSmall, "\n\n***\n\n\n");
		creditsRoll.formatText(fontSmall, MultiLingual.get(51) + "");
		creditsRoll.formatText(fontSmall, "\n\n\n***\n\n\n\n");
		creditsRoll.formatText(font, MultiLingual.get(40) + "\n\n\n\n");
		creditsRoll.formatText(fontSmall, MultiLingual.get(57) + "\n\n");
		creditsRoll.formatText(fontSmall, "Alan Brooks\n\n\n");
		creditsRoll.formatText(fontSmall, MultiLingual.get(54) + "\n\n");
		creditsRoll.formatText(fontSmall, "Peter Lane\nOwen Marsh\n\n\n");
		creditsRoll.formatText(fontSmall, MultiLingual.get(55) + "\n\n");
		creditsRoll.formatText(fontSmall, "Carl Dunmore\n\n\n");
		creditsRoll.formatText(fontSmall, MultiLingual.get(56) + "\n\n");
		creditsRoll.formatText(fontSmall, "Peter Lane\n\n\n");
		creditsRoll.formatText(fontSmall, "EXAMPLE STUDIOS LTD\n\n");
		creditsRoll.formatText(fontSmall, "Neil Forbes\nDean Parker\n\n\n");
		creditsRoll.formatText(fontSmall, MultiLingual.get(53) + "\n\n");
		creditsRoll.formatText(fontSmall, "Neil Forbes\nDean Parker\n\n\n");

		creditsRoll.formatText(fontSmall, MultiLingual.get(58) + "\n\n");
		creditsRoll.formatText(fontSmall, "Maria Costea\n" +
				"Elena Dobre\n" +
				"Victor Ionescu\n" +
				"Jack Reed");

		creditsRoll.formatText(font, "\n");
		creditsRoll.formatText(fontSmall, "***\n\n");
		creditsRoll.formatText(font, blank);
	}

	/**
	 * Shows the reset-hiscores control only when cheats are enabled; it is called just before
	 * optionsPanel is pushed.
	 */
	private void updateCheatUnlock() {
		resetScoresButton.hidden = !BaseScreen.cheatsEnabled;
	}

	/**
	 * Unhides the difficulty buttons and re-lays playPanel so hidden ones regain their space.
	 */
	private void updateCheatButtons() {
		// enable all buttons
		easyButton.hidden = false;
		normalButton.hidden = false;
		hardButton.hidden = false;
		playPanel.layout();
	}

	/**
	 * Splits the score into groups of three digits joined by MultiLingual string 7, zero-padding
	 * every group except the first. For example, 1234567 gives 1, 234 and 567 joined by that
	 * separator, and 5007 gives 5 and 007. 42 stays "42".
	 */
	public static final String formatScore(int score) {
		int units = score % 1000;
		int thousands = (score / 1000) % 1000;
		int millions = score / (1000 * 1000);

		String s = "" + ((thousands + millions) > 0 ? Application.formatNumber(units, 3, '0') : "" + units);

		if ((thousands + millions) > 0) {
			s = "" + ((millions > 0 ? Application.formatNumber(thousands, 3, '0') : "" + thousands) + "" + MultiLingual.get(7) + "" + s);
		}
		if (millions > 0) {
			s = "" + (millions + "" + MultiLingual.get(7) + "" + s);
		}

		return s;
	}

	public static final String formatScoreShort(int score) {
		int thousands = (score / 1000) % 1000;
		int millions = score / (1000 * 1000);

		String s = null;
		// Millions show one decimal of the thousands group when it is at least 100. For example,
		// 2350000 gives "2.3M ". From 100K to 999K the score shows as whole K; anything lower
		// falls back to the full format.
		if (millions > 0) {
			String comma = "";
			if (thousands > 99) {
				// Only the hundreds digit of the thousands group is kept, truncated, so 2999999
				// gives "2.9M ".
				comma = "." + String.valueOf(thousands / 100);
			}
			s = "" + (millions + comma + "M ");
		} else if (thousands >= 100) {
			s = "" + (thousands + "K ");
		} else {
			s = formatScore(score);
		}

		return s;
	}

	public final void initLevelInfo(int difficulty) {
		// fill the info layout with the hiscore table for a difficulty
		infoNumbers.iLineHeight = infoNames.iLineHeight = infoScores.iLineHeight = fontSmall.getFontHeight();
		infoNumbers.clearText();
		infoNames.clearText();
		infoScores.clearText();

		infoTitles.clearText();
		infoTitles.formatText(font, HuntState.levelName(difficulty) + "\n" +
				MultiLingual.get(26) + "");
		infoTitles.layout();

		String scoreText = "";
		String nameText = "";
		for (int i = 0; i < GameApp.hiScores.getCount(difficulty); i++) {
			nameText += GameApp.hiScores.getName(difficulty, i) + "\n";
			scoreText += formatScoreShort(
					GameApp.hiScores.getScore(difficulty, i)) + "\n";
		}
		// Ranks 1 to 5 are fixed text, while names and scores come from the hiscore count for this
		// difficulty.
		infoNumbers.formatText(fontSmall, "    1\n    2\n    3\n    4\n    5");
		infoScores.formatText(fontSmall, scoreText);
		infoNames.formatText(fontSmall, nameText);
		infoNumbers.layout();
		infoNames.layout();
		infoScores.layout();
		infoLayout.layout();
	}

	/**
	 * Drops the old image and collects memory before loading the title image, so two images are
	 * not held at once. menuButtons 8 makes process pop the screen on the key check.
	 */
	public final void showTitleBackground() {
		Application.gc();
		Application.gc();
		backgroundImage = null;
		Application.gc();
		backgroundImage = ImageSet.loadImage("/title_bg.png");
		setScreenState(-1);
		menuButtons = 8;
	}

	public final void showTitleScreen() {
		loadImage("/title_bg.png");
	}

	/**
	 * Clears game progress flags and the level and stage indices, then opens the stack on
	 * mainPanel.
	 */
	public final void open() {
		GameApp.resetPending = true;
		GameApp.gameOver = false;
		GameApp.bonusActive = false;
		GameApp.hasBonus = false;
		GameApp.levelIndex = 0;
		GameApp.stage = 0;
		super.open(mainPanel);
		setScreenState(0);
	}

	/**
	 * Installs a non-game screen into row 2 of mainLayout and sets the menuButtons bitmask read by
	 * paintOverlayText. Bit 1 draws label 71 on the right, and bits 2 and 4 draw label 70 or 72 on
	 * the left. Checks run in order and later ones overwrite earlier ones, so aboutBox ends at 1
	 * even when a game has started. Text screens are regenerated each time they are shown.
	 */
	public final void setupButtons(ScreenLayout screen) {
		if (screen != GameApp.game) {
			mainLayout.setCell(2, 0, screen, 3, 3);
			mainLayout.setCell(2, 1, null, 1, 0);

			if (screen instanceof MenuLayout) {
				MenuLayout menuScreen = (MenuLayout) screen;
				menuScreen.iLayoutFlags = menuAlignment;
			}
			if (screen == infoLayout || screen instanceof TextLayout || screen instanceof TextScrollLayout) {
				mainLayout.setRowFlags(0, -1, 0);
				mainLayout.setRowFlags(1, 0, 0);
			} else {
				mainLayout.setRowFlags(0, -1, 0);
				mainLayout.setRowFlags(1, 1, 0);
			}
			mainLayout.layout();
		}
		if (screen instanceof MenuLayout) {
			MenuLayout menuScreen = (MenuLayout) screen;
			// Clearing the selection and then calling down() lets the panel choose its first
			// selectable entry, which paintPanel needs as a valid index.
			menuScreen.iSelected = -1;
			menuScreen.down();
			if (menuScreen == mainPanel) {
				menuButtons = 4;
			} else {
				menuButtons = 5;
			}
			updateCursorState();
		}
		if (screen instanceof TextScrollLayout || screen instanceof TextLayout) {
			if (gameStarted) {
				menuButtons = 2;
			} else {
				menuButtons = 1;
			}
		}

		if (screen == aboutBox || screen == instructionsBox || screen == rulesBox) {
			menuButtons = 1;
		}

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
			menuButtons = 1;
			initCreditsRoll();
		}

		if (screen == confirmDialog) {
			// Bit 2 is always set, and bit 1 is added only when the dialog has a no event.
			menuButtons = 2 | (confirmNoEvent == -1 ? 0 : 1);
		}
		if (screen == infoLayout) {
			menuButtons = 1;
		}

		if (screen == mainPanel) {
			cursorState = -1;
			newGameButton.hidden = false;
		}
	}

	/**
	 * Dispatches by screen and then by button. moreGamesButton is checked before the screen test,
	 * so it works wherever it is listed.
	 */
	public final void controlExecuted(ScreenLayout screen, GuiControl button) {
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
				openConfirmDialog(MultiLingual.get(62) + "", 2, 3, false);
			}
		}

		if (screen == playPanel) {
			if (button == normalButton) {
				cursorState = 1;
				// A new game is started only unless menuState is 1 while the game is still
				// playing. Starting one resets progress, sets level 0 and pushes the game screen.
				if (menuState != 1 || !GameApp.game.isPlaying()) {
					Application.gc();
					GameApp.resetProgress(false);
					GameApp.levelIndex = 0;
					menuState = 0;
					GameApp.game.startGame();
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
				soundIcon.image = soundOn ? 0 : 1;
				SoundBank.enableSound(soundOn);
				// play the menu music while a menu is showing
				if (currentContainer instanceof MenuLayout) {
					SoundBank.play(0, 0, true, 0);
				} else {
					GameApp.game.stopSound();
				}
			}

			if (button == resetScoresButton) {
				GameApp.resetProgress(true);
				openConfirmDialog("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
			} else if (button == cheatUnlockButton) {
				openConfirmDialog(MultiLingual.get(281) + "", 27, 3, false);
			}
		}

		if (screen == cheatPanel) {
			for (int i = 0; i < levelButtons.length; i++) {
				// Switching language relabels the menu and the game buttons, clears the game's
				// score text, pops the panel and saves.
				if (button == levelButtons[i]) {
					MultiLingual.setLanguage(i);
					initMenuText();
					GameApp.game.buildButtons();
					GameApp.game.clearScoreText();
					popScreen(true);
					GameApp.autoSave();
				}
			}
		}
	}

	/**
	 * Scrolls only when the text is taller than the box. The step is fp_sy times a fixed constant
	 * and then times the frame delta, each product shifted right by 16 as a 16.16 fixed-point
	 * multiply. Key mask 1 scrolls one way and 8 the other, and the scroll bar follows the negated
	 * scroll offset.
	 */
	private void scrollBox(TextScrollLayout box) {
		int s = BaseScreen.fp_sy;
		if (box.textLayout.rectDocument.h > box.clipRect.h) {
			// fixed-point scroll speed, scaled by the frame delta
			if (((0x800000 ^ s) & 0x8000000) != 0) {
				s = -(int) ((-8388608L * s) >> 16);
			} else {
				s = (int) ((8388608L * s) >> 16);
			}
			int y = 0;
			if (((Application.fp_deltatime ^ s) & 0x8000000) != 0) {
				y = -(int) (((long) -Application.fp_deltatime * s) >> 16);
			} else {
				y = (int) (((long) Application.fp_deltatime * s) >> 16);
			}
			if (BaseScreen.keysDown(1)) {
				box.textLayout.scroll(y);
			} else if (BaseScreen.keysDown(8)) {
				box.textLayout.scroll(-y);
			}
			box.scrollBar.setPosition(-box.textLayout.iYScroll);
		}
	}

	/**
	 * With no container, only the title idle handling runs. Otherwise, while no wipe is running,
	 * it pops on a key press when bit 8 is set, scrolls text boxes and advances the credits roll.
	 * After the base processing, it restarts channel 0 music when sound is on outside the game and
	 * no pause dialog is shown.
	 */
	public final void process() {
		if (currentContainer == null) {
			checkIdleTimer();
			super.process();
			return;
		}
		if (!wipeInProgress) {
			idleTimer += Application.lastFrameTime;
			if (idleTimer > 1000) {
				idleTimer -= 1000;
			}
			if ((menuButtons & 8) != 0) {
				if (BaseScreen.keysPressed(1048575)) {
					popScreen(true);
				}
			}
			if (currentContainer instanceof TextScrollLayout) {
				scrollBox((TextScrollLayout) currentContainer);
			}
			if (currentContainer == creditsRoll) {
				// fixed-point scroll speed, scaled by the frame delta
				int s;
				if (((0x200000 ^ BaseScreen.fp_sy) & 0x8000000) != 0) {
					s = -(int) ((-2097152L * BaseScreen.fp_sy) >> 16);
				} else {
					s = (int) ((2097152L * BaseScreen.fp_sy) >> 16);
				}
				int step;
				if (((Application.fp_deltatime ^ s) & 0x8000000) != 0) {
					step = -(int) (((long) -Application.fp_deltatime * s) >> 16);
				} else {
					step = (int) (((long) Application.fp_deltatime * s) >> 16);
				}
				// The roll pops itself once scroll reports it can move no further, which the
				// trailing padding from initCreditsRoll delays until the text has left view.
				if (!creditsRoll.scroll(-step)) {
					popScreen(true);
				}
			}
			super.process();
			if (currentContainer != GameApp.game && soundOn && !BaseScreen.pauseDialogShown && !SoundBank.playing[0]) {
				SoundBank.play(0, 0, true, 0);
			}
		}
	}

	/** Screen changes take effect at once: every state but open finishes its transition now. */
	public final void setScreenState(int state) {
		super.setScreenState(state);
		if (state != eScreenOpen)
			addEvent(eventTransitionFinished, 0);
	}

	/**
	 * menuState 0 maps to cursor state 1 and menuState 1 to 0; any other value leaves cursorState
	 * unchanged.
	 */
	private void updateCursorState() {
		if (menuState == 0) {
			cursorState = 1;
		} else if (menuState == 1) {
			cursorState = 0;
		}
	}

	/**
	 * Lets the base class handle the event first. Events 17 and 18 come from the sound question in
	 * checkIdleTimer. Event 17 enables sound, starts the music and reapplies the stored volume,
	 * and 18 disables sound. Event 2 quits, 12 and 26 reopen the main menu, 19 saves, 25 opens the
	 * operator URL and 27 resets progress.
	 */
	public final void handleEvent(int cmd) {
		super.handleEvent(cmd);
		switch (cmd) {
			case 25:
				openOperatorUrl();
				break;

			case 17:
				soundOn = true;
				Application.gc();
				soundIcon.image = soundOn ? 0 : 1;
				SoundBank.enableSound(soundOn);
				SoundBank.play(0, 0, true, 0);
				SoundBank.setVolume(0, SoundBank.volume_level[0]);

				if (canPlaySound()) {
					return;
				}
				open();

				break;
			case 18:
				soundOn = false;
				soundIcon.image = soundOn ? 0 : 1;
				SoundBank.enableSound(soundOn);
				if (canPlaySound()) {
					return;
				}
				open();

				break;
			case 2:
				Application.quit();
				break;
			case 12:
				open();
				break;
			case 19:
				GameApp.autoSave();
				break;
			case 3:
				break;

			case 26:
				open();
				break;

			case 27:
				GameApp.resetProgress(true);
				break;
		}
	}

	/**
	 * With a title image shown, any key in the mask drops it, opens the main menu, clears the keys
	 * and asks the sound question. Without an image, the question opens at once.
	 */
	public final void checkIdleTimer() {
		if (backgroundImage != null) {
			idleTimer += Application.lastFrameTime;
			if (idleTimer > 1000) {
				idleTimer -= 1000;
			}
			// activate menu
			if (BaseScreen.keysPressed(1048575)) {

				backgroundImage = null;
				showTitleScreen();

				open();

				BaseScreen.resetKeys();
				openConfirmDialog("" + MultiLingual.get(63) + "", 17, 18, true);
			}
		} else {
			openConfirmDialog("" + MultiLingual.get(63) + "", 17, 18, true);
		}
	}

	/**
	 * Draws the title image under a cross-hatch, or the vertical gradient when no image is loaded.
	 */
	public final void paintTitle(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			GfxUtils.drawCrossHatch(g, 0, 0, 0, BaseScreen.displayWidth, BaseScreen.displayHeight);
		} else {
			paintGradient(g);
		}
	}

	/**
	 * Without a container it draws the title and the blinking start prompt. For non-game screens
	 * it draws the background, panel frames and cursor, mainLayout and soft keys. The game screen
	 * paints itself.
	 */
	public final void paintInternal(Graphics g) {
		if (currentContainer == null) {
			super.paintInternal(g);
			if (GameApp.game != null) {
				titleBackground.drawImage(g, 0, 0, 0);
			}

			if (idleTimer > 500) {
				int h = (int) fontSmallTight.getFontHeight();
				String label = "" + MultiLingual.get(15) + "";
				int width = fontSmallTight.getTextWidth(label);

				fontSmallTight.drawText(g, label, (BaseScreen.displayWidth - width) / 2, BaseScreen.displayHeight - h,
						BaseScreen.visibleRect);
			}
		} else if (currentContainer != GameApp.game) {
			paintTitle(g);

			if (currentContainer != null && currentContainer instanceof MenuLayout
					|| currentContainer == aboutBox || currentContainer == instructionsBox ||
					currentContainer == infoLayout || currentContainer == rulesBox || currentContainer == creditsRoll) {
				if (currentContainer instanceof MenuLayout) {
					MenuLayout panel = (MenuLayout) currentContainer;

					if (panel == levelSelectPanel) {
						// The level-select panel draws only the cursor, without post or button
						// frames.
						paintPanel(g, panel, false);
					} else {
						paintPanel(g, panel, true);
					}
				}
			}
			mainLayout.paint(g);
			paintOverlayText(g);
		} else if (currentContainer == GameApp.game) {
			currentContainer.paint(g);
		}

		// Undoes the wipe offset and the wipe container's origin so the next frame starts from the
		// untranslated origin.
		if (wipeInProgress) {
			g.translate(-wipeOffsetX, -wipeOffsetY);
			g.translate(-wipeContainer.clipRect.x0, -wipeContainer.clipRect.y0);
		}
	}

	/**
	 * Fills one line per screen row. Each row's colour comes from lerpColour at y divided by the
	 * display height as a 16.16 fraction. For example, row 160 of 320 gives 32768, halfway between
	 * the two colours. The clip is widened first whenever ImageSequence left one set.
	 */
	public final void paintGradient(Graphics g) {
		if (ImageSequence.clipSet) {
			g.setClip(0, 0, (BaseScreen.displayWidth << 1), (BaseScreen.displayHeight << 1));
			ImageSequence.clipSet = false;
		}
		for (int y = 0; y < BaseScreen.displayHeight; ++y) {
			// fixed-point position of the row within the screen height
			int yc = y;
			if (yc < 0) {
				yc = -(-yc << 16);
			} else {
				yc = yc << 16;
			}
			int sh = BaseScreen.displayHeight;
			if (sh < 0) {
				sh = -(-sh << 16);
			} else {
				sh = sh << 16;
			}
			yc = (int) (((long) yc << 16) / sh);
			g.setColor(GfxUtils.lerpColour(yc,
					9025535, 3700264));
			g.fillRect(0, y + 0, BaseScreen.displayWidth, 1);
		}
	}

	/**
	 * Centres the frame sprite on the button. Even-indexed buttons use frame 0 shifted right by a
	 * scaled 5, and odd ones use frame 1 shifted left; a single-frame sprite uses frame 0 for all.
	 */
	public final void paintButtonFrame(Graphics g, MenuLayout panel, int index, int x, int y) {
		Vector buttons = panel.controlList;
		GuiControl button = (GuiControl) buttons.elementAt(index);
		int offsetX = BaseScreen.getScaledX((index & 1) == 0 ? 5 : -5);
		int frame = (index & 1);

		if (frameSprite.numFrames == 1) {
			frame = 0;
		}

		frameSprite.drawImage(g, frame, x + button.clipRect.x0 + (button.clipRect.w / 2) - (frameSprite.getRectWidth(frame) / 2) + offsetX,
				y + button.clipRect.y0 + (button.clipRect.h / 2) - (frameSprite.getRectHeight(frame) / 2));
	}

	/**
	 * When frames are shown, the post sprite is centred at the bottom if loaded, and each visible,
	 * enabled button gets a frame. The cursor is always drawn at iSelected, so that index must be
	 * valid.
	 */
	public final void paintPanel(Graphics g, MenuLayout panel, boolean showFrames) {
		Vector buttons = panel.controlList;

		int x = 0;
		int y = 0;
		if (showFrames) {
			if (postSprite.imageFrame[0] != null) {
				postSprite.drawImage(g, 0, BaseScreen.displayWidth / 2 - postSprite.getRectWidth(0) / 2, BaseScreen.displayHeight - postSprite.getRectHeight(0));
			}

			for (int i = 0; i < buttons.size(); i++) {
				GuiControl button = (GuiControl) buttons.elementAt(i);
				if (!button.hidden) {
					if (button.enabled) {
						paintButtonFrame(g, panel, i, x, y);
					}
				}
			}
		}
		paintCursor(g, (GuiControl) (panel.controlList.elementAt(panel.iSelected)));
	}

	public final void paintCursor(Graphics g, GuiControl button) {
		// Subtracting the threshold rather than zeroing keeps the leftover time, so the frame rate
		// does not drift with uneven frame deltas.
		animTimer = animTimer + Application.fp_deltatime;

		if (animTimer > 13107) {
			animTimer -= 13107;
			animFrame = (animFrame + 1) % cursorSprite.numFrames;
		}

		// The cursor sits a scaled 5 left of the button and is vertically centred on it.
		int cursorX = button.clipRect.x0 - cursorSprite.getRectWidth(0) - BaseScreen.getScaledX(5);
		int cursorY = button.clipRect.y0 - ((cursorSprite.getRectHeight(0) - button.clipRect.h) / 2);
		cursorSprite.drawImage(g, animFrame, cursorX, cursorY);
	}

	/**
	 * Draws soft-key labels from menuButtons, or the dialog's one or two labels depending on
	 * whether it has a no event. When a scroll box overflows, stick frame 3 is centred in the
	 * space from the title bar top to the bottom of the screen, clamped so it stays on screen.
	 */
	public final void paintOverlayText(Graphics g) {
		int showIcon = -1;
		int iconY = titleBar.clipRect.y0;

		if (currentContainer != null) {
			if (currentContainer instanceof TextScrollLayout) {
				TextScrollLayout box = (TextScrollLayout) currentContainer;
				if (box.textLayout.rectDocument.h > box.clipRect.h) {
					showIcon = 3;
				}
			}
		}

		if (currentContainer == confirmDialog) {
			if (confirmNoEvent == -1) {
				drawButton(g, 0, MultiLingual.get(70) + "", iconY, menuButtonHeight, 0, 0);
			} else {
				drawButton(g, 0, MultiLingual.get(73) + "", iconY, menuButtonHeight, 0, 0);
				drawButton(g, 1, MultiLingual.get(74) + "", iconY, menuButtonHeight, 0, 1);
			}
		} else {
			if ((menuButtons & 1) != 0) {
				drawButton(g, 1, MultiLingual.get(71) + "", iconY, menuButtonHeight, 0, 2);
			}
			if ((menuButtons & 2) != 0 && (showIcon == -1 || showIcon == 3)) {
				drawButton(g, 0, MultiLingual.get(70) + "", iconY, menuButtonHeight, 0, 0);
			}
			if ((menuButtons & 4) != 0 && (showIcon == -1 || showIcon == 3)) {
				drawButton(g, 0, MultiLingual.get(72) + "", iconY, menuButtonHeight, 0, 0);
			}
		}

		if (showIcon != -1 && stickSprite != null) {
			iconY = iconY + (BaseScreen.displayHeight - iconY - stickSprite.getRectHeight(showIcon)) / 2;
			if (iconY >= BaseScreen.displayHeight - stickSprite.getRectHeight(showIcon)) {
				iconY = BaseScreen.displayHeight - stickSprite.getRectHeight(showIcon);
			}
			stickSprite.drawImage(g, showIcon, (BaseScreen.displayWidth - stickSprite.getRectWidth(showIcon)) / 2, iconY);
		}
	}

	/**
	 * Writes effectsOn, then the channel 0 volume, then musicOn; loadSettings must read in this
	 * same order. Errors are printed and not rethrown.
	 */
	public final void saveSettings(DataOutputStream annexIOStream) {
		try {
			annexIOStream.writeBoolean(effectsOn);
			annexIOStream.writeInt(SoundBank.volume_level[0]);
			annexIOStream.writeBoolean(musicOn);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the fields in the order saveSettings wrote them and applies the volume to channel 0.
	 * soundOn is not stored, so the icon is refreshed from its current value.
	 */
	public final void loadSettings(DataInputStream annexIOStream) throws IOException {
		try {
			//Set booleans to match what was saved before.
			effectsOn = annexIOStream.readBoolean();
			int volume = annexIOStream.readInt();
			if (soundIcon != null) {
				soundIcon.image = soundOn ? 0 : 1;
			}
			SoundBank.setVolume(0, volume);
			musicOn = annexIOStream.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
