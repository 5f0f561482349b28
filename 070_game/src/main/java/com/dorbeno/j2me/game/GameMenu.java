/*
 * Runs the game's front end: it loads fonts and menu sprites, builds the menu lists and their
 * localized labels, answers item selections and numeric command codes, animates menu transitions,
 * and paints the title screen, menus, cursor and soft keys. At startup loadResources creates every
 * item, labels them through refreshTexts and then reads JAD properties that can add an operator
 * link to the main menu; that link either opens a URL through platformRequest or shows a wrapped
 * message. Most state is static and shared with GameApp (gameScreen, hiscores, pendingCommand, the
 * game flags). loadResources must run before refreshTexts, showLevelInfo or buildCreditsText,
 * because those use the item arrays, fonts and title bar it creates.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.MenuItem;
import com.dorbeno.j2me.lib.gui.control.Widget;
import com.dorbeno.j2me.lib.gui.image.ImageView;
import com.dorbeno.j2me.lib.gui.image.TextLabel;
import com.dorbeno.j2me.lib.gui.layout.GridLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuCanvas;
import com.dorbeno.j2me.lib.gui.layout.MenuList;
import com.dorbeno.j2me.lib.gui.layout.Panel;
import com.dorbeno.j2me.lib.gui.layout.ScrollPanel;
import com.dorbeno.j2me.lib.gui.layout.TextBox;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.util.Lang;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Fields such as messageBox, smallFont, softKeyFlags, currentScreen and the transition fields are
 * not declared here, so they come from MenuCanvas.
 */
public final class GameMenu extends MenuCanvas {
	/**
	 * Set by the constructor, so it refers to the most recently constructed menu.
	 */
	public static GameMenu instance;

	public static Sprite menuTitleImage;
	public static SpriteSheet menuSprites;
	public static Sprite stickSprite;
	public static Sprite menuCursorSprite;
	public static Sprite leftArrowSprite;
	public static Sprite rightArrowSprite;

	/**
	 * Added to mainMenu only when readOperatorProperties finds a valid operator name and URL;
	 * onItemSelected checks it on every screen.
	 */
	public static MenuItem operatorItem = new MenuItem(true);
	/**
	 * 0 turns the operator link off; 1 and 2 add a menu item that opens operatorUrl, and 1 also
	 * quits after a successful request; 3 shows a logo splash or, without a logo, operatorMessage.
	 * Stays 1 when the JAD sets neither Operator-Mode nor GameLinkEnabled.
	 */
	public static int operatorMode = 1;
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenuName = null;

	/**
	 * Break points used by findSeparator when the URL is wrapped onto several lines.
	 */
	String[] urlSeparators = { "/", "?", "." };
	/**
	 * Reused by decodeUnicodeEscapes for every call, so its contents are valid only until the next
	 * decode.
	 */
	StringBuffer decodeBuffer = new StringBuffer();

	/**
	 * 1 makes the continue item try GameApp.gameScreen.resumeGame() first; a new game sets it back
	 * to 0. updateCursorState maps it to cursorIndex.
	 */
	public static int menuState = 0;
	public static int cursorIndex = -1;
	public static boolean gmgActive = false;
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = true;

	/**
	 * Four rows: the title image in row 0, menu or text content in row 2 (filled by
	 * onScreenChanged) and titleBar in row 3, which paintSoftKeys uses as the soft-key baseline.
	 */
	public static GridLayout mainLayout = new GridLayout(4);
	public Widget titleBar;

	public static MenuList mainMenu = new MenuList();
	public static MenuList optionsMenu = new MenuList();
	public static MenuList cheatMenu = new MenuList();
	public static MenuList playMenu = new MenuList();
	public static MenuList levelsMenu = new MenuList();
	public static MenuList extrasMenu = new MenuList();
	public static MenuList levelSelectMenu = new MenuList();

	/**
	 * Row 1 holds the header; row 3 holds the rank, name and score columns side by side.
	 */
	public static GridLayout levelSelectLayout = new GridLayout(5);

	private static TextBox levelSelectHeader = new TextBox();
	private static TextBox levelNumberColumn = new TextBox();
	private static TextBox levelTextColumn = new TextBox();
	private static TextBox levelScoreColumn = new TextBox();

	private static MenuList hiscoreMenu = new MenuList();

	/**
	 * Loaded on demand by paintBackground; cleared when a game starts so the image can be freed.
	 */
	public Image backgroundImage = null;
	/**
	 * Copied into every MenuList that onScreenChanged places in the layout.
	 */
	public int defaultAlignment = 1;

	private static MenuItem backItem = new MenuItem(hiscoreMenu);
	private static MenuItem backToMainItem = new MenuItem(false);

	/**
	 * One item per language, sized from Lang.count in loadResources; selecting one in hiscoreMenu
	 * switches the language.
	 */
	private static MenuItem levelItems[];

	private static ScrollPanel helpLayout = new ScrollPanel();
	private static ScrollPanel infoLayout = new ScrollPanel();
	private static ScrollPanel aboutLayout = new ScrollPanel();
	public static TextBox creditsLayout = new TextBox();

	static {
		// the instance is not kept
		new MenuItem(false);
	}

	public static MenuItem startItem = new MenuItem(true);
	private static MenuItem hiscoresItem = new MenuItem(true);
	private static MenuItem cheatsItem = new MenuItem(true);
	private static MenuItem optionsItem = new MenuItem(true);

	public static MenuItem playItem = new MenuItem(false);
	public static MenuItem continueItem = new MenuItem(true);
	public static MenuItem newGameItem = new MenuItem(true);

	public static MenuItem levelsItem = new MenuItem(false);
	/**
	 * Sixteen slots listed in levelsMenu, each labeled with the same fixed text by refreshTexts.
	 */
	public static MenuItem levelSlots[] = new MenuItem[16];

	public static MenuItem moreGamesItem = new MenuItem(extrasMenu);
	public static MenuItem extrasItem = new MenuItem(false);
	public static MenuItem infoItem = new MenuItem(levelSelectMenu);
	public static MenuItem creditsItem = new MenuItem(false);

	/**
	 * One element; every loop over level buttons in this class is bounded by 1.
	 */
	public static MenuItem levelButtons[] = new MenuItem[1];

	private static MenuItem musicItem = new MenuItem(false);

	public static MenuItem reservedItem = new MenuItem(true);
	private static MenuItem resetScoresItem = new MenuItem(true);
	private static MenuItem soundItem = new MenuItem(false);

	private static MenuItem helpItem = new MenuItem(helpLayout);
	private static MenuItem infoTextItem = new MenuItem(infoLayout);
	public static MenuItem creditsTextItem = new MenuItem(creditsLayout);

	private static MenuItem unlockItem = new MenuItem(true);
	private static MenuItem aboutItem = new MenuItem(aboutLayout);

	/**
	 * When true, text screens get soft-key flag 2 instead of 1 in onScreenChanged.
	 */
	public static boolean hasMoreGames = false;

	/**
	 * For modes 1 and 2 an empty prompt goes straight to command 25 (open the URL); otherwise the
	 * message box uses 25 and 3 as its command codes, and its text is replaced with the prompt
	 * drawn in the highlight font. Mode 3 shows the message screen without a back command.
	 */
	private void showOperatorPrompt() {
		if ((operatorMode == 1) || (operatorMode == 2)) {
			if ((operatorPrompt == null) || (operatorPrompt.length() == 0)) {
				handleCommand(25);
			} else {
				showMessage("", 25, 3, true);
				messageBox.text.clear();
				messageBox.text.append(highlightFont, operatorPrompt);
				messageBox.layout();
			}
		} else if (operatorMode == 3) {
			showOperatorMessage(false);
		}
	}

	private void openOperatorUrl() {
		// Clears any queued command before the request.
		GameApp.pendingCommand = -1;

		try {
			System.out
					.println("Attempting to connect to: " + operatorUrl);
			// In mode 1 a successful request quits through command 2; in mode 2 the menu stays
			// open. A failure shows operatorMessage only when one is configured.
			if (openUrl(operatorUrl)) {
				if (operatorMode == 1) {
					System.out
							.println("Connected OK, quitting...");
					handleCommand(2);
				}
			} else if ((operatorMessage != null)
					&& (operatorMessage.length() != 0)) {
				System.out
						.println("Failed to connect, showing error message...");
				showOperatorMessage(false);
			}
		} catch (Exception e) {
			System.out
					.println("Exception reading app property: " + e);
			// Any exception on this path quits the application.
			handleCommand(2);
		}
	}

	/**
	 * Works out operatorMode from the JAD, loads the operator strings and, for modes 1 and 2, adds
	 * the operator item to mainMenu. Operator-Mode is tested for the digits in the order 0, 1, 2,
	 * 3, so a value containing both "0" and "2" gives mode 0. Without that property, a
	 * GameLinkEnabled value containing "TRUE", "True" or "true" selects mode 2.
	 */
	private void readOperatorProperties() {
		String gmgMode = ((MIDlet) Application.midlet)
				.getAppProperty("Operator-Mode");
		if (gmgMode != null) {
			if (gmgMode.indexOf("0") != -1) {
				operatorMode = 0;
			} else if (gmgMode.indexOf("1") != -1) {
				operatorMode = 1;
			} else if (gmgMode.indexOf("2") != -1) {
				operatorMode = 2;
			} else if (gmgMode.indexOf("3") != -1) {
				operatorMode = 3;
			}
		} else {
			String s = ((MIDlet) Application.midlet)
					.getAppProperty("GameLinkEnabled");
			if ((s != null)
					&& ((s.indexOf("TRUE") != -1) || (s.indexOf("True") != -1) || (s
							.indexOf("true") != -1))) {
				operatorMode = 2;
			}
		}

		if (operatorMode != 0) {
			loadOperatorSettings();

			// Defaults to "gmg.png" when no localized or plain Operator-Logo is set.
			operatorLogo = readAppProperty("Operator-Logo");
			if (operatorLogo == null) {
				operatorLogo = "gmg.png";
			}

			if (operatorMode == 3) {
				loadSplash("/" + operatorLogo);

				// A logo that fails to load is cleared, which makes showGmgMessageIfActive fall
				// back to the text message.
				if (splashImage == null) {
					operatorLogo = null;
				}
			}

			if ((operatorMode == 1) || (operatorMode == 2)) {
				// Both the menu name and the URL must be non-empty; otherwise the link is turned
				// off and no item is added.
				if ((operatorMenuName == null) || (operatorUrl == null)
						|| (operatorMenuName.length() == 0) || (operatorUrl.length() == 0)) {
					System.out
							.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
					operatorMode = 0;
				} else {
					operatorItem.label = new TextLabel(highlightFont,
							operatorMenuName);
					// loadResources calls this after aboutItem is added and before optionsItem, so
					// the operator item sits just above the options entry.
					mainMenu.add(operatorItem);
				}
			}
		}
	}

	/**
	 * Returns the lowest index of any separator found from start + 1 on, or -1 if none. Searching
	 * from start + 1 skips the character at start: for "A.B/C", start 0 gives 1 ('.'), and start 1
	 * gives 3 ('/').
	 */
	private int findSeparator(String s, int start) {
		int index = -1;
		for (int i = 0; i < urlSeparators.length; i++) {
			int seperator = s.indexOf(urlSeparators[i], start + 1);
			if ((seperator != -1)
					&& ((seperator < index) || (index == -1))) {
				index = seperator;
			}
		}
		return index;
	}

	private String decodeUnicodeEscapes(String s) {
		int i = 0;
		int n = s.length();
		decodeBuffer.setLength(0);
		while (i < n) {
			char c = s.charAt(i);
			if (c == '\\' && i + 6 <= n && s.charAt(i + 1) == 'u') {
				String ns = s.substring(i + 2, i + 6);
				char uc = (char) Integer.parseInt(ns, 16);
				decodeBuffer.append(uc);
				i += 6;
			} else {
				decodeBuffer.append(c);
				i++;
			}
		}
		return decodeBuffer.toString();
	}

	/**
	 * Looks the property up as name-language code, then name-"gn", then the bare name, and decodes
	 * escapes in the first value found. Returns null if none exists or any step throws.
	 */
	private String readAppProperty(String s) {
		String result = null;

		try {
			String lang = Lang.code();
			result = ((MIDlet) Application.midlet).getAppProperty(s + "-"
					+ lang);
			if (result == null) {
				result = ((MIDlet) Application.midlet)
						.getAppProperty(s + "-" + "gn");
			}
			if (result == null) {
				result = ((MIDlet) Application.midlet).getAppProperty(s);
			}
			if (result == null) {
				return null;
			}
			result = decodeUnicodeEscapes(result);

		} catch (Exception e) {
			return null;
		}

		return result;
	}

	/**
	 * Reads the URL, prompt, message and menu name, falling back to GameUrl and GameLinkName, and
	 * upper-cases the three display strings. Because refreshTexts calls this, a language change
	 * re-reads the localized values.
	 */
	private void loadOperatorSettings() {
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

			operatorMenuName = readAppProperty("Operator-Menu");
			if (operatorMenuName == null) {
				operatorMenuName = readAppProperty("GameLinkName");
			}
			if (operatorMenuName != null) {
				operatorMenuName = operatorMenuName.toUpperCase();
			}

			// The label is rebuilt only once readOperatorProperties has given the item one, so the
			// startup call made from refreshTexts, before the item exists in any menu, leaves it
			// unlabeled.
			if (operatorItem.label != null) {
				operatorItem.label = new TextLabel(highlightFont,
						operatorMenuName);
			}
		} catch (Exception e) {
			// A failure while reading properties is reported with error code 4 and leaves any
			// strings already read in place.
			Application.reportError(4);
		}
	}

	/**
	 * Shows operatorMessage above the upper-cased URL, wrapped so each line fits the screen width
	 * less scaleX(16). allowBack selects command 26 (back to the main menu) instead of 3 (no
	 * action); the -1 cancel code leaves a single soft key.
	 */
	private void showOperatorMessage(boolean allowBack) {
		try {
			String s = (operatorUrl == null) ? null : operatorUrl.toUpperCase();
			String t = "";

			while (s != null) {
				int i = findSeparator(s, 0);
				int j = -1;

				// Advances j to the last separator whose prefix still fits. If even the first
				// separator's prefix is too wide, j stays -1 and the rest goes out unbroken.
				while ((i != -1)
						&& (smallFont.stringWidth(s.substring(0, i)) < (Device.width - Device
								.scaleX(16)))) {
					j = i;
					i = findSeparator(s, i);
				}
				// Cuts only when the remaining text is too wide: the kept part ends with the
				// separator and is followed by a space, so the message box can break the line
				// there.
				if ((j != -1)
						&& (smallFont.stringWidth(s) > (Device.width - Device
								.scaleX(16)))) {
					t += s.substring(0, j + 1) + " ";
					s = s.substring(j + 1, s.length());
				} else {
					t += s;
					s = null;
				}
			}
			showMessage(operatorMessage + "\n\n" + t,
					(allowBack) ? 26 : 3, -1, true);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only when mode 3 has no usable logo and a message is set, after showing that
	 * message with a back command. Mode 3 without a message turns the link off. The callers in
	 * handleCommand show the main menu when this returns false.
	 */
	private boolean showGmgMessageIfActive() {
		if ((operatorMode == 3) && ((operatorLogo == null)|| (operatorLogo.length() == 0))) {
			if ((operatorMessage == null) || (operatorMessage.length() == 0)) {
				System.out.println("GetMoreGames: error reading Operator-Message from JAD");
				operatorMode = 0;
			} else {
				System.out.println("GetMoreGames: showing screen");
				showOperatorMessage(true);
				return true;
			}
		}

		System.out.println("GetMoreGames: Message not active");
		System.out.println("gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo);

		return false;
	}

	/**
	 * Returns true when platformRequest throws nothing and false after logging any exception; the
	 * boolean returned by platformRequest itself is not examined.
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

	public GameMenu() {
		instance = this;
	}

	/**
	 * Picks the title image for language indexes 0 to 4. Any other index leaves menuTitleImage as
	 * it was, which is null after a language switch because the caller clears it first.
	 */
	public final void loadMenuTitle() {
		if (Lang.index() == 0) {
			menuTitleImage = Sprite.load("/menu-title_en_00.png");
		} else if (Lang.index() == 1) {
			menuTitleImage = Sprite.load("/menu-title_fr_00.png");
		} else if (Lang.index() == 2) {
			menuTitleImage = Sprite.load("/menu-title_it_00.png");
		} else if (Lang.index() == 3) {
			menuTitleImage = Sprite.load("/menu-title_de_00.png");
		} else if (Lang.index() == 4) {
			menuTitleImage = Sprite.load("/menu-title_es_00.png");
		}
	}

	public final void loadResources() {
		// The small font is required. The medium font falls back to the small font object when its
		// sheet has no "mediumfont" sprite, and in that case the spacing and offsets below are
		// applied to that shared object.
		SpriteSheet font = new SpriteSheet("/smallfont.is", true);
		smallFont = new BitmapFont(font, "smallfont");

		SpriteSheet font2 = new SpriteSheet("/mediumfont.is", true);
		if (font2.getSprite("mediumfont") != null) {
			mediumFont = new BitmapFont(font2, "mediumfont");
			mediumFont.glyphOffsetX = 0;
			mediumFont.glyphOffsetY = 0;
		} else
			mediumFont = smallFont;

		mediumFont.letterSpacing = 0;
		smallFont.letterSpacing = 0;
		// The glyph offsets are set before highlightFont is built from smallFont; the letter
		// spacing for both is set afterwards.
		smallFont.glyphOffsetX = -1;
		smallFont.glyphOffsetY = -2;

		highlightFont = new BitmapFont(smallFont);
		highlightFont.letterSpacing = -1;
		smallFont.letterSpacing = -1;

		loadMenuTitle();
		menuSprites = new SpriteSheet("/menu.is", true);
		buttonIcon = menuSprites.getSprite("button-icon");
		stickSprite = menuSprites.getSprite("stick");
		leftArrowSprite = menuSprites.getSprite("left-tri");
		rightArrowSprite = menuSprites.getSprite("right-tri");
		menuCursorSprite = menuSprites.getSprite("menu-cursor");

		new ImageView(leftArrowSprite, 0);
		new ImageView(rightArrowSprite, 0);

		titleView = new ImageView(menuTitleImage, 0);

		titleBar = new Widget();

		// Tall enough for both a line of highlight text and frame 2 of the button icon.
		titleBar.bounds.height = MathUtil.max(highlightFont.getHeight(),
				buttonIcon.getHeight(2));

		mainLayout.owner = this;
		mainLayout.setRow(0, 1, -1);
		mainLayout.setRow(1, 1, 1);
		mainLayout.setRow(2, 2, 6);
		mainLayout.setRow(3, 1, -1);
		// Row 2 stays empty here; onScreenChanged fills it with whichever panel is shown.
		mainLayout.setCell(0, 0, titleView, 1, 3);
		mainLayout.setCell(3, 0, titleBar, 1, 0);

		// Every item must exist before refreshTexts below assigns its label.
		for (int i = 0; i < 16; i++) {
			levelSlots[i] = new MenuItem(true);
		}

		levelItems = new MenuItem[Lang.count];
		for (int j = 0; j < Lang.count; j++) {
			levelItems[j] = new MenuItem(true);
		}

		for (int j = 0; j < 1; j++) {
			levelButtons[j] = new MenuItem(true);
		}

		levelSelectHeader.alignment = 257;

		levelNumberColumn.alignment = 256;
		levelTextColumn.alignment = 256;
		levelScoreColumn.alignment = 256;

		levelSelectHeader.layout();

		levelSelectLayout.borderless = true;
		levelSelectLayout.setRow(0, 1, 1);
		levelSelectLayout.setRow(1, 1, -1);
		levelSelectLayout.setRow(2, 1, 1);
		levelSelectLayout.setRow(3, 3, -1);
		levelSelectLayout.setRow(4, 1, 1);

		levelSelectLayout.setCell(1, 0, levelSelectHeader, -1, 3);
		levelSelectLayout.setCell(3, 0, levelNumberColumn, 1, 0);
		levelSelectLayout.setCell(3, 1, levelTextColumn, 2, 0);
		levelSelectLayout.setCell(3, 2, levelScoreColumn, 1, 0);

		// Runs before readOperatorProperties, so the operator label is set there rather than here.
		refreshTexts();

		optionsMenu.add(musicItem);
		optionsMenu.add(unlockItem);
		optionsMenu.add(resetScoresItem);
		optionsMenu.add(backItem);

		hiscoreMenu.add(backToMainItem);

		for (int j = 0; j < Lang.count; j++) {
			hiscoreMenu.add(levelItems[j]);
		}

		optionsMenu.layout();

		// Main menu order: start, more games, hiscores, cheats, about, then the optional operator
		// item and options.
		mainMenu.add(startItem);
		mainMenu.add(moreGamesItem);
		mainMenu.add(hiscoresItem);
		mainMenu.add(cheatsItem);
		mainMenu.add(aboutItem);

		extrasMenu.add(extrasItem);
		extrasMenu.add(infoItem);

		// A failure while reading operator properties is ignored so startup goes on without the
		// link.
		try {
			readOperatorProperties();
		} catch (Exception e) {
		}
		mainMenu.add(optionsItem);
		playMenu.add(playItem);
		playMenu.add(continueItem);

		levelsMenu.add(levelsItem);

		for (int j = 0; j < 16; j++) {
			levelsMenu.add(levelSlots[j]);
		}

		levelSelectMenu.add(creditsItem);

		for (int j = 0; j < levelButtons.length; j++) {
			levelSelectMenu.add(levelButtons[j]);
		}

		Application.logMemory("MEM AFTER STARTUP");
	}

	/**
	 * Rebuilds every item label from the current language, creating new TextLabel objects each
	 * time. Called once at startup and again when a language is chosen in hiscoreMenu.
	 */
	public final void refreshTexts() {
		loadOperatorSettings();

		levelsItem.label = new TextLabel(smallFont, ""
				+ Lang.text(41) + "");

		for (int j = 0; j < 16; j++) {
			levelSlots[j].label = new TextLabel(smallFont,
					"Let's go !");
		}
		startItem.label = new TextLabel(smallFont, ""
				+ Lang.text(24) + "");

		hiscoresItem.label = new TextLabel(smallFont,
				"" + Lang.text(27) + "");
		cheatsItem.label = new TextLabel(smallFont, ""
				+ Lang.text(28) + "");
		optionsItem.label = new TextLabel(smallFont, ""
				+ Lang.text(29) + "");
		playItem.label = new TextLabel(mediumFont, ""
				+ Lang.text(40) + "");
		continueItem.label = new TextLabel(smallFont,
				"" + Lang.text(41) + "");
		newGameItem.label = new TextLabel(smallFont, ""
				+ Lang.text(42) + "");
		moreGamesItem.label = new TextLabel(highlightFont, ""
				+ Lang.text(26) + "");
		extrasItem.label = new TextLabel(mediumFont, ""
				+ Lang.text(30) + "");
		infoItem.label = new TextLabel(highlightFont, ""
				+ Lang.text(31) + "");
		creditsItem.label = new TextLabel(mediumFont, ""
				+ Lang.text(35) + "");
		for (int j = 0; j < 1; j++) {
			levelButtons[j].label = new TextLabel(highlightFont,
					"" + Lang.text(41) + "");
		}

		for (int j = 0; j < Lang.count; j++) {
			levelItems[j].label = new TextLabel(smallFont,
					Lang.names[j]);
		}

		backToMainItem.label = new TextLabel(mediumFont, ""
				+ Lang.text(47) + "");
		backItem.label = new TextLabel(smallFont, ""
				+ Lang.text(47) + "");

		musicItem.label = new TextLabel(mediumFont, ""
				+ Lang.text(27) + "");
		unlockItem.label = new TextLabel(smallFont, ""
				+ Lang.text(292) + "");
		resetScoresItem.label = new TextLabel(smallFont,
				"CHEAT: RESET HISCORES");
		soundItem.label = new TextLabel(mediumFont, ""
				+ Lang.text(28) + "");

		helpItem.label = new TextLabel(smallFont, ""
				+ Lang.text(48) + "");
		aboutItem.label = new TextLabel(smallFont, ""
				+ Lang.text(51) + "");
		helpLayout.text.alignment = 1;
		infoLayout.text.alignment = 1;

		infoTextItem.label = new TextLabel(smallFont, ""
				+ Lang.text(49) + "");
		creditsTextItem.label = new TextLabel(smallFont, ""
				+ Lang.text(50) + "");

		creditsLayout.alignment = 1;

		aboutLayout.text.alignment = 1;
	}

	/**
	 * Rebuilt each time the about screen is shown; includes the MIDlet-Version JAD property after
	 * a "V".
	 */
	public final void buildAboutText() {
		Application.collectGarbage();

		aboutLayout.text.clear();
		aboutLayout.text.append(mediumFont, ""
				+ Lang.text(56) + "");
		aboutLayout.text.append(smallFont, ""
				+ Lang.text(57) + "V"
				+ ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
		aboutLayout.text.append(smallFont, ""
				+ Lang.text(58) + "\n\n");
		aboutLayout.text.append(smallFont, ""
				+ Lang.text(60) + "\n\n");
	}

	/**
	 * Rebuilt each time the help screen is shown: a medium-font heading followed by two small-font
	 * paragraphs.
	 */
	public final void buildHelpText() {
		Application.collectGarbage();

		helpLayout.text.clear();
		helpLayout.text.append(mediumFont, "\n"
				+ Lang.text(48) + "\n");
		helpLayout.text.append(smallFont, ""
				+ Lang.text(52) + "\n\n");
		helpLayout.text.append(smallFont, ""
				+ Lang.text(274) + "\n\n");
	}

	public final void buildInfoText() {
		Application.collectGarbage();

		infoLayout.text.clear();
		infoLayout.text.append(mediumFont, "\n"
				+ Lang.text(49) + "\n");
		infoLayout.text.append(smallFont, ""
				+ Lang.text(53) + "");
	}

	/**
	 * Rebuilt each time the credits screen is shown. The trailing padding adds one medium-font
	 * line for each line of space between the title image's height and the title bar; with 40
	 * pixels of space and a 12-pixel font the loop runs 40→28→16→4→-8 and yields four newlines, so
	 * the last text can scroll clear before update leaves the screen.
	 */
	public final void buildCreditsText() {
		Application.collectGarbage();
		String s = "";
		int space = titleBar.bounds.y - menuTitleImage.getHeight(0);
		while (space > 0) {
			space -= mediumFont.getHeight();
			s += "\n";
		}

		creditsLayout.clear();
		creditsLayout.append(mediumFont, "\n\n\n\n\n\n\n");

		creditsLayout.append(smallFont, "***\n\n");
		creditsLayout.append(mediumFont, ""
				+ Lang.text(61) + "");
		creditsLayout.append(smallFont, "\n\n***\n\n\n");
		creditsLayout.append(smallFont, ""
				+ Lang.text(62) + "");
		creditsLayout.append(smallFont, "\n\n\n***\n\n\n");
		creditsLayout.append(mediumFont, ""
				+ Lang.text(50) + "\n\n\n");

		creditsLayout.append(smallFont, ""
				+ Lang.text(67) + "\n\n");
		creditsLayout.append(smallFont, "Alex Carter\nSam Rivers\n\n\n");
		creditsLayout.append(smallFont, ""
				+ Lang.text(64) + "\n\n");
		creditsLayout.append(smallFont, "Jordan Hale\nRobin Ashby\n\n\n");
		creditsLayout.append(smallFont, ""
				+ Lang.text(65) + "\n\n");
		creditsLayout.append(smallFont, "Taylor Quinn\n\n\n");
		creditsLayout.append(smallFont, ""
				+ Lang.text(66) + "\n\n");
		creditsLayout.append(smallFont, "Jordan Hale\n\n\n");
		creditsLayout.append(smallFont, ""
				+ Lang.text(68) + "\n\n");
		creditsLayout.append(smallFont, "Sam Rivers\nJordan Hale\n\n\n");
		creditsLayout.append(smallFont, ""
				+ Lang.text(69) + "\n\n");
		creditsLayout.append(smallFont, "Casey Morgan\nDrew Palmer");

		creditsLayout.append(mediumFont, "\n");
		creditsLayout.append(smallFont, "***\n\n");
		creditsLayout.append(mediumFont, s);
	}

	/**
	 * The reset item in optionsMenu is visible only after cheats were enabled on the title screen.
	 */
	private void updateVersionFlag() {
		resetScoresItem.hidden = !Device.cheatsEnabled;
	}

	/**
	 * Makes the play menu's items visible again and re-lays it out before the menu is pushed.
	 */
	private void resetOptionItems() {
		playItem.hidden = false;
		continueItem.hidden = false;
		newGameItem.hidden = false;
		playMenu.layout();
	}

	/**
	 * Splits n into groups of three digits joined by the localized separator from Lang.text(15);
	 * only the leading group is unpadded. 1234567 gives i=567, j=234, k=1 and the text 1,234,567
	 * with that separator; 1005 gives 1,005; 42 gives 42.
	 */
	public final static String formatNumber(int n) {
		int i = 0;
		int j = 0;
		int k = 0;
		String s = "";

		i = n % 1000;
		j = (n / 1000) % 1000;
		k = n / 1000000;
		s += ((j + k) > 0) ? Application.padLeft(i, 3, '0') : i + "";

		if ((j + k) > 0) {
			s = ((k > 0) ? Application.padLeft(j, 3, '0') : j + "") + ""
					+ Lang.text(15) + "" + s;
		}
		if (k > 0) {
			s = k + "" + Lang.text(15) + "" + s;
		}

		return s;
	}

	/**
	 * Millions print as the count plus one decimal when the thousands group is above 99, so
	 * 1234567 becomes "1.2M ". A thousands group above 100 prints as "123K " for 123456. Anything
	 * else, including exactly 100 thousand, uses formatNumber. Only the M and K forms end with a
	 * space.
	 */
	public final static String formatScoreShort(int n) {
		int j = 0;
		int k = 0;
		String s = null;

		j = (n / 1000) % 1000;
		k = n / 1000000;
		if (k > 0) {
			s = k + "";
			if (j > 99)
				s += "." + j / 100;
			s += "M ";
		} else {
			if (j > 100) {

				s = j + "K ";
			} else {
				s = formatNumber(n);
			}
		}

		return s;
	}

	/**
	 * Fills the three columns from GameApp.hiscores table level, one line per entry, and lays out
	 * each column before the surrounding grid so the grid sees their final sizes. The rank column
	 * always shows 1 to 5 whatever the entry count.
	 */
	public final void showLevelInfo(int level) {
		// All three columns use the small font's height so their rows line up.
		levelNumberColumn.lineHeight = levelTextColumn.lineHeight = levelScoreColumn.lineHeight = smallFont.getHeight();

		levelNumberColumn.clear();
		levelTextColumn.clear();
		levelScoreColumn.clear();

		levelSelectHeader.clear();
		levelSelectHeader.append(mediumFont, "" + Lang.text(41) + "");
		levelSelectHeader.layout();

		String textColumn = "";
		String scoreColumn = "";

		for (int j = 0; j < GameApp.hiscores.entryCount(level); j++) {
			textColumn += GameApp.hiscores.name(level, j) + "\n";
			scoreColumn += formatScoreShort(GameApp.hiscores.score(level, j))
					+ "\n";
		}

		levelNumberColumn.append(smallFont, "    1\n    2\n    3\n    4\n    5");
		levelScoreColumn.append(smallFont, scoreColumn);
		levelTextColumn.append(smallFont, textColumn);
		levelNumberColumn.layout();
		levelTextColumn.layout();
		levelScoreColumn.layout();

		levelSelectLayout.layout();
	}

	/**
	 * The previous splash is dropped and memory flushed before the title background loads, so both
	 * images are not held at once. screenState -1 and soft-key flag 4 mark the title state.
	 */
	public final void showTitleScreen() {
		Application.collectGarbage();
		splashImage = null;
		Application.flushMemory();
		splashImage = SpriteSheet.loadImage("/title_bg.png");
		titleShown = true;
		screenState = -1;
		softKeyFlags = 4;
	}

	/**
	 * Clears every GameApp game flag plus the level and score, so anything reached from the main
	 * menu starts from a clean state.
	 */
	public final void showMainMenu() {
		GameApp.inMenu = true;
		GameApp.playing = false;
		GameApp.paused = false;
		GameApp.gameOver = false;
		GameApp.currentLevel = 0;
		GameApp.score = 0;

		setMenu(mainMenu);
		screenState = 0;
	}

	/**
	 * Called with each newly shown panel. The game screen is never put in the layout; other panels
	 * take row 2, with narrower margins for text and the high-score grid. The later soft-key
	 * assignments below override earlier ones: bit 1 draws the right key, bit 2 the left key, and
	 * bit 4 makes any key go back in update.
	 */
	public final void onScreenChanged(Panel nsc) {
		if (nsc != GameApp.gameScreen) {
			mainLayout.setCell(2, 0, nsc, 3, 3);
			mainLayout.setCell(2, 1, null, 1, 0);

			if (nsc instanceof MenuList) {
				((MenuList) nsc).alignment = defaultAlignment;
			}

			if ((nsc == levelSelectLayout) || (nsc instanceof TextBox)
					|| (nsc instanceof ScrollPanel)) {
				mainLayout.setMargins(0, -1, 0);
				mainLayout.setMargins(1, 0, 0);
			} else {
				mainLayout.setMargins(0, -1, 0);
				mainLayout.setMargins(1, 1, 0);
			}

			mainLayout.layout();
		}

		// Clears the selection each time a menu is entered, then sets soft keys and the cursor
		// index.
		if (nsc instanceof MenuList) {
			((MenuList) nsc).selectedIndex = -1;
			((MenuList) nsc).reset();

			if (nsc == mainMenu) {
				softKeyFlags = 2;
			} else {
				softKeyFlags = 3;
			}

			updateCursorState();
		}

		if ((nsc instanceof ScrollPanel) || (nsc instanceof TextBox)) {
			if (hasMoreGames) {
				softKeyFlags = 2;
			} else {
				softKeyFlags = 1;
			}
		}

		if ((nsc == aboutLayout) || (nsc == helpLayout) || (nsc == infoLayout)) {
			softKeyFlags = 1;
		}

		if (nsc == aboutLayout)
			buildAboutText();

		if (nsc == helpLayout)
			buildHelpText();

		if (nsc == infoLayout)
			buildInfoText();

		if (nsc == creditsLayout) {
			softKeyFlags = 1;
			buildCreditsText();
		}

		if (nsc == messageBox) {
			// The message box always gets the left key and gets the right key only when it has a
			// cancel command.
			softKeyFlags = 2 | ((messageCancelCommand == -1) ? 0 : 1);
		}

		if (nsc == levelSelectLayout) {
			softKeyFlags = 1;
		}

		// Entering the main menu resets the cursor index and shows the hiscores item again.
		if (nsc == mainMenu) {
			cursorIndex = -1;
			hiscoresItem.hidden = false;
		}
	}

	public final void onItemSelected(Panel selectedScreen, MenuItem selectedItem) {
		// Checked before the screen tests, so the operator item works from whichever menu holds
		// it.
		if (selectedItem == operatorItem) {
			showOperatorPrompt();
		}

		if (selectedScreen == mainMenu) {
			if (selectedItem == startItem) {
				resetOptionItems();
				pushScreen(playMenu, true);
			}
			// A new cheat menu with sound, help, info and credits is built on every visit.
			if (selectedItem == cheatsItem) {
				cheatMenu = new MenuList();
				cheatMenu.add(soundItem);
				cheatMenu.add(helpItem);
				cheatMenu.add(infoTextItem);
				cheatMenu.add(creditsTextItem);
				cheatMenu.layout();
				pushScreen(cheatMenu, false);
			}
			if (selectedItem == hiscoresItem) {
				updateVersionFlag();
				pushScreen(optionsMenu, false);
			}
			// The confirmation uses command 2 (quit) and cancel command 3.
			if (selectedItem == optionsItem) {
				showMessage("" + Lang.text(76) + "", 2, 3, false);
			}
		}

		if (selectedScreen == playMenu) {
			if (selectedItem == continueItem) {
				backgroundImage = null;
				Application.prepareForGame();
				cursorIndex = 1;
				// With menuState 1 a successful resume keeps the old game. Otherwise a new game
				// starts at level 0, with the bonus turned on when randomRange(1, 100) returns a
				// value below 15.
				if ((menuState != 1) || !GameApp.gameScreen.resumeGame()) {
					GameApp.bonusEnabled = false;
					if (GameUtils.randomRange(1, 100) < 15) {
						GameApp.bonusEnabled = true;
					}
					Application.collectGarbage();
					GameApp.currentLevel = 0;
					menuState = 0;
					GameApp.gameScreen.startNewGame();
					pushScreen(GameApp.gameScreen, true);
				}
			}
		}

		if (selectedScreen == levelSelectMenu) {
			for (int j = 0; j < 1; j++) {
				if (selectedItem == levelButtons[j]) {
					showLevelInfo(j);
					pushScreen(levelSelectLayout, true);
				}
			}
		}

		if (selectedScreen == optionsMenu) {
			if (selectedItem == resetScoresItem) {
				// Both options open message boxes; the unlock box confirms with command 27, which
				// calls GameApp.setUnlocked(true).
				showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
			} else if (selectedItem == unlockItem) {
				showMessage(""
						+ Lang.text(293) + "", 27, 3, false);
			}
		}

		if (selectedScreen == hiscoreMenu)
			for (int j = 0; j < Lang.count; j++) {
				if (selectedItem == levelItems[j]) {
					// Switching language relabels this menu and the game screen, reloads the
					// localized title image into titleView and saves the options.
					Lang.select(j);
					refreshTexts();

					GameApp.gameScreen.reloadTexts();
					refreshTexts();
					hiscoreMenu.layout();

					menuTitleImage = null;
					loadMenuTitle();
					titleView.setImage(menuTitleImage, 0);
					repaint();

					GameApp.saveOptions();
				}
			}
	}

	/**
	 * Scrolls only when the text is taller than the panel. Holding key mask 1 scrolls by a
	 * positive amount and key mask 8 by a negative one; the amount is frame time times a speed
	 * factor, both passed through MathUtil.mul. The scroll bar follows the negated offset.
	 */
	private void updateScrollPanel(ScrollPanel scrollingPanel) {
		int maxScrollSpeed = Device.scrollSpeed;
		if (scrollingPanel.text.contentBounds.height > scrollingPanel.bounds.height) {
			int effScrollSpeed = MathUtil.mul(8388608, maxScrollSpeed);
			int dy = MathUtil.mul(Application.frameTimeFx, effScrollSpeed);
			if (Device.isKeyDown(1)) {
				scrollingPanel.text.scroll(dy);
			} else if (Device.isKeyDown(8)) {
				scrollingPanel.text.scroll(-dy);
			}

			scrollingPanel.scrollBar.setPosition(-scrollingPanel.text.scrollOffset);
		}
	}

	/**
	 * With no screen shown, this runs the title screen. Otherwise, while a transition runs nothing
	 * updates, super.update included.
	 */
	public final void update() {
		if (currentScreen == null) {
			updateTitleScreen();
			super.update();
		} else {
			if (!transitionActive) {
				// titleTimer cycles through 0–1000; paintFrame shows the title prompt while it is
				// above 500, so the prompt blinks.
				titleTimer += Application.frameMillis;

				if (titleTimer > 1000) {
					titleTimer -= 1000;
				}

				if ((softKeyFlags & 4) != 0) {
					if (Device.wasKeyPressed(0xFFFFF)) {
						goBack(true);
					}
				}

				if (currentScreen instanceof ScrollPanel) {
					updateScrollPanel((ScrollPanel) currentScreen);
				}

				// Credits scroll by themselves at half the factor used for scroll panels (4194304
				// is half of 8388608) and return to the previous screen once scroll reports it can
				// go no further.
				if (currentScreen == creditsLayout) {
					TextBox creditsLayout = (TextBox) currentScreen;

					int MAX_SCROLL_SPEED = Device.scrollSpeed;
					int EFF_SCROLL_SPEED = MathUtil.mul(4194304,
							MAX_SCROLL_SPEED);
					int dy = MathUtil.mul(Application.frameTimeFx,
							EFF_SCROLL_SPEED);

					if (!creditsLayout.scroll(-dy)) {
						goBack(true);
					}
				}

				super.update();
			}
		}
	}

	/**
	 * menuState 0 gives cursor index 1 and 1 gives 0; other values leave it unchanged.
	 */
	private void updateCursorState() {
		if (menuState == 0) {
			cursorIndex = 1;
		} else if (menuState == 1) {
			cursorIndex = 0;
		}
	}

	/**
	 * MenuCanvas handles the command first. Codes used here: 2 quits, 3 does nothing, 12 and 26
	 * show the main menu, 17 and 18 set gmgActive and then show the operator message or the main
	 * menu, 19 saves options, 25 opens the operator URL and 27 unlocks.
	 */
	public final void handleCommand(int command) {
		super.handleCommand(command);

		switch (command) {
		case 2:
			Application.quit();

			return;
		case 3:
			return;

		case 12:
			showMainMenu();
			return;

		case 17:
			gmgActive = true;
			Application.collectGarbage();
			if (!showGmgMessageIfActive())
				showMainMenu();
			break;

		case 18:
			gmgActive = false;
			if (!showGmgMessageIfActive())
				showMainMenu();
			break;

		case 19:
			GameApp.saveOptions();
			return;

		case 25:
			openOperatorUrl();
			return;

		case 26:
			showMainMenu();
			return;

		case 27:
			GameApp.setUnlocked(true);
			return;
		}
	}

	/**
	 * Runs item animations for actions 2, 3 and 0, each staggered by 100 per step, then queues
	 * event 1 to fire after the last animation ends. Other screens get event 1 at once, or after
	 * 200 for a text screen animation. Always returns 0.
	 */
	public final int handleAction(int action) {
		super.handleAction(action);
		int i = 0;

		switch (action) {
		case 2:
			if (currentScreen instanceof MenuList) {
				MenuList menu = ((MenuList) currentScreen);
				menu.layout();

				// Every item except the selected one is animated, and farther items start first.
				// For five items with index 1 selected, i = max(1, 4) = 4; the delays are 300 for
				// items 0 and 2, 200 for item 3 and 100 for item 4, and the event comes at 500.
				i = MathUtil.larger(menu.selectedIndex,
						menu.items.size() - menu.selectedIndex);

				for (int j = 0; j < menu.items.size(); j++) {
					MenuItem item = (MenuItem) menu.items.elementAt(j);

					if (menu.selectedIndex != j) {
						animate(item, 0x22,
								(100 * (i - MathUtil.abs(menu.selectedIndex - j))),
								100);
					}
				}
				queueEvent(1,
						100 * (i) + 100);
			} else {
				queueEvent(1, 0);
			}
			break;

		case 3:
			if (currentScreen instanceof MenuList) {
				MenuList menu = ((MenuList) currentScreen);
				menu.layout();

				// Items start from the bottom up. After the loop i equals the item count, so with
				// four items the delays are 300, 200, 100, 0 and the event comes at 400.
				for (i = 0; i < menu.items.size(); i++) {
					MenuItem item = (MenuItem) menu.items.elementAt(i);
					animate(item,
							0x21, (100 * (menu.items.size() - i - 1)), 100);
				}
				queueEvent(1,
						100 * (i - 1) + 100);
			} else if ((currentScreen instanceof ScrollPanel) || (currentScreen instanceof TextBox)) {
				animate(currentScreen, 0x28, 0, 200);
				queueEvent(1, 200);
			} else {
				queueEvent(1, 0);
			}
			break;

		case 0:
			if (currentScreen instanceof MenuList) {
				MenuList menu = ((MenuList) currentScreen);
				menu.layout();

				// Items start from the top down; the main menu uses a different animation code
				// from the other menus. The event comes right after the last item starts.
				for (i = 0; i < menu.items.size(); i++) {
					MenuItem item = (MenuItem) menu.items.elementAt(i);
					if (menu == mainMenu) {
						animate(item, 0x12, (i * 100), 100);
					} else {
						animate(item, 0x11, (i * 100), 100);
					}
				}
				queueEvent(1, (i - 1)
						* 100 + 100);
			} else if ((currentScreen instanceof ScrollPanel) || (currentScreen instanceof TextBox)) {
				animate(currentScreen,
						0x18, 0, 200);
				queueEvent(1, 200);
			} else {
				queueEvent(1, 0);
			}
			break;
		}

		return 0;
	}

	/**
	 * While the splash exists, the first key press dismisses it, frees it and opens the main menu
	 * with the title animating in. When that press includes key mask 0x4000, cheats are enabled.
	 * Without a splash it goes straight to the main menu.
	 */
	public final void updateTitleScreen() {
		if (splashImage != null) {
			titleTimer += Application.frameMillis;

			if (titleTimer > 1000) {
				titleTimer -= 1000;
			}

			if (Device.wasKeyPressed(0xFFFFF)) {
				if (Device.wasKeyPressed(0x4000)) {
					Device.cheatsEnabled = true;
				}
				splashImage = null;
				titleShown = false;
				Application.flushMemory();
				showMainMenu();
				// Keys are cleared so the press that closed the splash does not also act on the
				// main menu.
				Device.clearKeys();
				animate(titleView, 0x14, 100, 200);
			}
		} else {
			showMainMenu();
		}
	}

	/**
	 * The first call only starts loading the image and paints black; later frames draw the image
	 * at the top-left anchor.
	 */
	public final void paintBackground(Graphics g) {
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, 20);
		} else {
			backgroundImage = SpriteSheet.loadImage("/menu_bg.png");

			g.setColor(0x000000);
			g.fillRect(0, 0, Device.width,
					Device.height);
		}
	}

	/**
	 * During a transition the saved snapshot region is drawn at the transition widget's position
	 * first, then the translation is shifted by the transition offsets; the end of the method
	 * undoes both translations in reverse.
	 */
	public final void paintFrame(Graphics g) {
		int i = 0;
		int j = 0;

		if (transitionActive) {
			g.translate(transitionWidget.bounds.x, transitionWidget.bounds.y);
			try {
				g.drawRegion(transitionImage, transitionRect.x, transitionRect.y, transitionRect.width,
						transitionRect.height, 0, transitionRect.x, transitionRect.y, 20);
			} catch (Exception e) {
			}
			g.translate(transitionOffsetX, transitionOffsetY);
		}

		if (currentScreen == null) {
			super.paintFrame(g);

			if (titleShown) {
				if (menuTitleImage != null) {
					// Centers the title image horizontally; its top starts at scaleY(14) and is
					// moved according to how the screen height compares with 149.
					i = (Device.width - menuTitleImage.getWidth(0)) >> 1;
					j = Device.scaleY(14);
					j -= (149 - Device.height) / 2;
					menuTitleImage.draw(g, 0, i, j);
				}
			}

			if (titleTimer > 500) {
				int h = 0;
				int w = 0;

				h = highlightFont.getHeight();
				w = highlightFont.stringWidth(""
						+ Lang.text(22) + "");
				highlightFont.drawString(g, ""
						+ Lang.text(22) + "",
						(Device.width - w) / 2, (Device.height - h), Device.textAnchor);
			}
		} else if (currentScreen != GameApp.gameScreen) {
			// Menu screens clear a fixed 240×320 area, draw the background, the cursor for menu
			// lists, the layout and finally the soft keys on top.
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);

			paintBackground(g);

			if (((currentScreen != null) && (currentScreen instanceof MenuList))
					|| (currentScreen == aboutLayout) || (currentScreen == helpLayout)
					|| (currentScreen == levelSelectLayout) || (currentScreen == infoLayout)
					|| (currentScreen == creditsLayout)) {
				if (currentScreen instanceof MenuList) {
					MenuList menu = ((MenuList) currentScreen);

					if (menu == levelSelectMenu) {
						paintMenuItems(g, menu, false);
					} else {
						paintMenuItems(g, menu, true);
					}
				}
			}

			mainLayout.paint(g);

			paintSoftKeys(g);
		} else if (currentScreen == GameApp.gameScreen) {
			currentScreen.paint(g);
		}

		if (transitionActive) {
			g.translate(-transitionOffsetX, -transitionOffsetY);
			g.translate(-transitionWidget.bounds.x, -transitionWidget.bounds.y);
		}
	}

	/**
	 * Draws only the cursor beside the item at menu.selectedIndex.
	 */
	public final void paintMenuItems(Graphics g, MenuList menu, boolean tweakPosition) {
		int xPos = 0;
		int yPos = 0;

		Widget menuItem = null;

		menuItem = (Widget) menu.items.elementAt(menu.selectedIndex);

		paintCursor(g, menuItem);
	}

	/**
	 * Frame time gathered by paintCursor until it passes the frame-step threshold.
	 */
	private static int animTimer = 0;
	private static int cursorFrame = 0;
	private static ImageView titleView = null;

	private static int titleTimer = 0;
	boolean titleShown = false;

	/**
	 * Advances the cursor animation once the gathered frame time passes 13107, keeping the
	 * leftover, and wraps at the sprite's frame count. The cursor sits scaleX(1) to the left of
	 * the item and is centered on it vertically: a 12-pixel cursor beside an 8-pixel item is drawn
	 * 2 pixels above the item's top.
	 */
	public final void paintCursor(Graphics g, Widget menuItem) {
		int i = 0;
		int j = 0;

		animTimer += Application.frameTimeFx;
		if (animTimer > 13107) {
			animTimer -= 13107;
			cursorFrame = (cursorFrame + 1)
					% menuCursorSprite.frameCount;
		}

		i = menuItem.bounds.x - menuCursorSprite.getWidth(0)
				- Device.scaleX(1);
		j = menuItem.bounds.y - (menuCursorSprite.getHeight(0) - menuItem.bounds.height)
				/ 2;

		menuCursorSprite.draw(g, cursorFrame, i, j);
	}

	/**
	 * The message box gets one key when it has no cancel command and two otherwise. Other screens
	 * draw keys according to softKeyFlags. A scroll panel whose text overflows also gets frame 3
	 * of the stick sprite, centered below the title bar and kept on screen.
	 */
	public final void paintSoftKeys(Graphics g) {
		int stickFrame = -1;
		int stickY = 0;
		short y = titleBar.bounds.y;

		Sprite sm = null;

		if ((currentScreen != null) && (currentScreen instanceof ScrollPanel)) {
			ScrollPanel panel = (ScrollPanel) currentScreen;
			if (panel.text.contentBounds.height > panel.bounds.height) {
				stickFrame = 3;
			}
		}
		if (currentScreen == messageBox) {
			if (messageCancelCommand == -1) {
				drawSoftKey(g, 0, "" + Lang.text(84)
						+ "", y, softKeyStyle, 0, 0);
			} else {
				drawSoftKey(g, 0, "" + Lang.text(88)
						+ "", y, softKeyStyle, 0, 0);

				drawSoftKey(g, 1, "" + Lang.text(89)
						+ "", y, softKeyStyle, 0, 1);
			}
		} else {
			if ((softKeyFlags & 1) != 0) {
				drawSoftKey(g, 1, "" + Lang.text(86)
						+ "", y, softKeyStyle, 0, 2);
			}
			if (((softKeyFlags & 2) != 0)
					&& ((stickFrame == -1) || (stickFrame == 3))) {
				drawSoftKey(g, 0, "" + Lang.text(87)
						+ "", y, softKeyStyle, 0, 0);
			}
		}

		if ((stickFrame != -1) && (stickSprite != null)) {
			stickY = y + (Device.height - y - stickSprite.getHeight(stickFrame))
					/ 2;

			stickY = MathUtil.min(stickY, Device.height
					- stickSprite.getHeight(stickFrame));

			stickSprite.draw(g, stickFrame, (Device.width - stickSprite
					.getWidth(stickFrame)) / 2, stickY);
		}
	}

	/**
	 * Writes music then sound; loadSettings must read them in the same order. Write errors are
	 * only printed.
	 */
	public final void saveSettings(DataOutputStream os) {
		try {
			os.writeBoolean(musicEnabled);
			os.writeBoolean(soundEnabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads music then sound. On a read error the values not yet read keep their current settings
	 * and the error is printed, not thrown.
	 */
	public final void loadSettings(DataInputStream is) throws IOException {
		try {
			musicEnabled = is.readBoolean();
			soundEnabled = is.readBoolean();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
