/*
 * Runs a mobile game's front end: it loads fonts and sprites, lays out the main, options, settings
 * and info screens, plays a staged intro, draws an icon carousel around the main-menu selection,
 * and turns menu picks and numbered actions into game modes, setting changes, a full reset or
 * quitting. An optional operator link, configured from application properties, either adds a
 * main-menu entry that opens a URL or shows a logo during the intro. Most state is static and
 * shared through GameApp, Scale and Strings; initGame must run before the per-frame updateInput
 * and paintScreen, and saveState and loadState share one field order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Draw extends Resources {
	/**
	 * One random horizontal length per screen row, set in the constructor; renderMenu draws each
	 * as a one-pixel-high bar left of slideX to give the white wipe a ragged edge.
	 */
	public short starX [ ];
	public static Draw instance;
	/**
	 * Characters where showOperatorMessage and drawOperatorMessage may break a long URL;
	 * findDelimiter returns the nearest of them.
	 */
	public String[] urlDelimiters = { "/", "?", "." };
	public static boolean isLoggedIn = false;
	public boolean clearBackground = true;
	public boolean hidePrompt = false;
	public static boolean isToggled = false;
	/**
	 * Frames left to show the cheat status lines in paintScreen; handleCheats sets it to 90 and
	 * paintScreen lowers it by one per frame.
	 */
	public int messageTimer = 0;
	/**
	 * Holds the first selected character while setupTitleLabels and refresh run, so updateInput
	 * can write it back afterwards.
	 */
	public int savedScore = 0;
	public static boolean soundEnabled = false;
	public static boolean vibrateEnabled = true;
	/**
	 * Mode that handleAction starts for actions 13 and 16; the play item sets it before asking
	 * about a saved game, and the reset action puts it back to -1.
	 */
	public static int pendingMode = -1;
	public static MenuItem moreGamesItem = new MenuItem(true);
	public static final int OPERATOR_OFF = 0;
	public static final int OPERATOR_WAP = 1;
	public static final int OPERATOR_MARKETPLACE = 2;
	public static final int OPERATOR_LOGO = 3;
	/**
	 * One of the four OPERATOR_ constants; set from application properties in setupGetMoreGames2
	 * and dropped to OPERATOR_OFF when the menu name or URL is missing.
	 */
	public static int operatorMode = OPERATOR_OFF;
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenuName = null;
	public static Menu mainMenu = new Menu();
	static {
		new Menu();
	}
	public static Menu optionsMenu = new Menu();
	public static Menu selectMenu = new Menu();
	static {
		new Menu();
	}
	public static Menu extraMenu = new Menu();
	public static Menu parentMenu = new Menu();
	/**
	 * Score screen shown for the versus panel; setupTitleLabels adds steps 0 to 4, which match the
	 * size passed here.
	 */
	public static Timeline gameScreen = new Timeline(5);
	public static TextBlock titleLabel = new TextBlock();
	public static TextBlock leftColumn = new TextBlock();
	public static TextBlock middleColumn = new TextBlock();
	public static TextBlock rightColumn = new TextBlock();
	static {
		new MenuItem(parentMenu);
		new Menu();
	}
	public Animation[] menuItems;
	/**
	 * Intro stage driven by paintScreen while the app state is 0: 0 and 1 show the player logo, 2
	 * the splash, 3 the optional operator logo, and 4 or more the title screen.
	 */
	public byte introStep = 0;
	private int flashTimer = 0;
	/**
	 * X position of the title wipe, moved toward the screen width by renderMenu while gameState is
	 * above stateIdle.
	 */
	public int slideX = 0;
	/**
	 * Frame counter reused by the intro stages: counts down from 100 in stage 1, then acts as the
	 * Y of the shine image in stage 2.
	 */
	public int introY = 100;
	private static Menu settingsMenu = new Menu();
	private static MenuItem settingsItem = new MenuItem(settingsMenu);
	private static MenuItem backItem = new MenuItem(false);
	/**
	 * One item per language choice, sized to Strings.count in initGame; refreshMenuText indexes
	 * it, so it must exist before that method runs.
	 */
	private static MenuItem[] levelItems;
	private static ScrollPanel creditsScreen = new ScrollPanel();
	private static ScrollPanel helpScreen = new ScrollPanel();
	private static ScrollPanel aboutScreen = new ScrollPanel();
	public static TextBlock instructionsScreen = new TextBlock();
	static {
		new MenuItem(false);
		new MenuItem(true);
	}
	public static Animation turntableIcon;
	public static Animation congratsIcon;
	public static Animation titleBackground;
	public static Animation titleLogo;
	public static Animation leftArrow;
	public static Animation rightArrow;
	public static Animation miamiIcon;
	public static Animation losAngelesIcon;
	public static Animation chicagoIcon;
	public static Animation newYorkIcon;
	public static Animation handIcon;
	public static Animation mapIcon;
	public static Animation streetBackground;
	public static Animation scrollStrip;
	public static Animation quickPlayIcon;
	public static Animation arcadeIcon;
	public static Animation aboutIcon;
	public static Animation gmgIcon;
	public static Animation optionsIcon;
	public static Animation highscoreIcon;
	public static Animation helpIcon;
	public static Animation quitIcon;
	public Image slgShineImage;
	public Image splashImage;
	public Image cashmereImage;
	public Image playerLogoImage;
	public Image operatorLogoImage;
	public static MenuItem quickPlayItem = new MenuItem(true);
	public static MenuItem playItem = new MenuItem(true);
	public static MenuItem exitItem = new MenuItem(true);
	private static MenuItem skill40Item = new MenuItem(optionsMenu);
	static {
		new MenuItem(extraMenu);
	}
	private static MenuItem skill41Item = new MenuItem(selectMenu);
	private static MenuItem aboutItem = new MenuItem(true);
	static {
		new MenuItem(true);
	}
	private static MenuItem vibrateItem = new MenuItem(false);
	private static MenuItem soundToggleItem = new MenuItem(true);
	private static MenuItem vibrateToggleItem = new MenuItem(true);
	private static Label soundLabel;
	private static Toggle soundToggle;
	private static Label vibrateLabel;
	private static Toggle vibrateToggle;
	private static MenuItem versusItem = new MenuItem(true);
	private static MenuItem backToTitleItem = new MenuItem(false);
	private static MenuItem creditsItem = new MenuItem(creditsScreen);
	private static MenuItem instructionsItem = new MenuItem(aboutScreen);
	private static MenuItem helpItem = new MenuItem(helpScreen);
	private static MenuItem highscoreItem = new MenuItem(instructionsScreen);
	public static Anim menuSprites;
	public static final int MODE_QUICKPLAY = 0;
	public static final int MODE_ARCADE = 1;
	public static int stateIdle = 0;
	public static int stateActive = 1;
	public static int stateDone = 2;
	public static int gameState;
	public static int defaultMode = 0;
	/**
	 * Mode started by the play item; loadLevelIfReady also compares the versus side with it to
	 * pick the arcade table over the quick-play table.
	 */
	public static int sessionMode = 1;
	public static short itemSpacing;
	public static short itemY;
	public static short itemSize;
	public static IsaacRandom random = new IsaacRandom();
	public boolean showLogo = true;
	public int debugStage = 0;
	/**
	 * Which score table the versus screen shows: 0 for quick play and 1 for arcade, flipped by
	 * either of the two arrow keys in updateInput.
	 */
	public int versusSide = 0;
	/**
	 * Horizontal shift of the carousel side icons while an animation runs; paintScreen moves it by
	 * scrollStep until it reaches plus or minus scaleX(40), then resets it to 0.
	 */
	public int scrollOffset = 0;
	/**
	 * Carousel animation direction: 0 idle, 1 and 2 set by two keys in updateInput and cleared by
	 * paintScreen when the shift completes.
	 */
	public byte scrollDir = 0;
	private final int scrollStep = Scale.scaleX(4);
	/**
	 * Milliseconds kept within about one second; prompts are drawn only while it is above 500, so
	 * they blink on for the second half of each cycle.
	 */
	private static int elapsedTime = 0;

	/**
	 * Reacts to the more-games item. For a URL mode, an empty prompt connects at once through
	 * action 25; otherwise the prompt text fills the message box, whose confirm action is also 25.
	 * In logo mode the operator message is shown instead.
	 */
	private void showOperatorPrompt() {
		if (operatorMode == OPERATOR_WAP || operatorMode == OPERATOR_MARKETPLACE) {
			if (operatorPrompt == null || operatorPrompt.length() == 0) {
				handleAction(25);
			} else {
				// The message title is empty and the prompt text is put straight into messageBox
				// after showMessage, so it replaces whatever showMessage filled in.
				showMessage("", 25, 4, true);
				messageBox.clear();
				messageBox.setText(smallFont, operatorPrompt);
				messageBox.reset();
			}
		} else if (operatorMode == OPERATOR_LOGO) {
			showOperatorMessage(false);
		}
	}

	/**
	 * Hands operatorUrl to the platform. In WAP mode a successful request quits through action 3;
	 * in marketplace mode the game keeps running. A failed request shows the operator message when
	 * one exists, and an exception also quits.
	 */
	private void connectOperatorUrl() {
		// Stops every Clock before the platform request takes over.
		Clock.stopAll();
		try {
			System.out.println("Attempting to connect to: " + operatorUrl);

			if (openUrl(operatorUrl)) {
				if (operatorMode == OPERATOR_WAP) {
					System.out.println("Connected OK, quitting...");
					handleAction(3);
				}
			} else {
				if (operatorMessage != null && operatorMessage.length() != 0) {
					System.out.println("Failed to connect, showing error message...");
					showOperatorMessage(false);
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception reading app property: " + ex);
			handleAction(3);
		}
	}

	/**
	 * Chooses the operator mode from application properties and, for a URL mode with a usable name
	 * and URL, appends the more-games item to mainMenu. Operator-Mode is searched for the digits
	 * 0, 1, 2, 3 in that order, so the first one found wins: a value of "21" gives OPERATOR_WAP.
	 * Without Operator-Mode, a GameLinkEnabled value containing TRUE, True or true selects the
	 * marketplace mode.
	 */
	private void setupGetMoreGames2() {
		String enabled = ((MIDlet) Application.instance).getAppProperty("Operator-Mode");
		if (enabled != null) {
			if (enabled.indexOf("0") != -1) {
				operatorMode = OPERATOR_OFF;
			} else if (enabled.indexOf("1") != -1) {
				operatorMode = OPERATOR_WAP;
			} else if (enabled.indexOf("2") != -1) {
				operatorMode = OPERATOR_MARKETPLACE;
			} else if (enabled.indexOf("3") != -1) {
				operatorMode = OPERATOR_LOGO;
			}
		} else {
			enabled = ((MIDlet) Application.instance).getAppProperty("GameLinkEnabled");
			if (enabled != null && (enabled.indexOf("TRUE") != -1 || enabled.indexOf("True") != -1 || enabled.indexOf("true") != -1)) {
				operatorMode = OPERATOR_MARKETPLACE;
			}
		}

		if (operatorMode != OPERATOR_OFF) {
			// Reads the URL, prompt, message and menu name into the static fields before they are
			// checked below.
			readOperatorProperties();

			operatorLogo = readAppProperty("Operator-Logo");
			if (operatorLogo == null) {
				// A missing Operator-Logo property falls back to a fixed image file name.
				operatorLogo = "gmg.png";
			}

			if (operatorMode == OPERATOR_LOGO) {
				Application.throttleFrame();
				// Test load of the logo; if loadedImage comes back null the name is cleared, so
				// later code sees no logo.
				loadImage("/" + operatorLogo);
				if (loadedImage == null) {
					operatorLogo = null;
				}
			}

			if (operatorMode == OPERATOR_WAP || operatorMode == OPERATOR_MARKETPLACE) {
				// Both the menu name and the URL must be non-null and non-empty before the item is
				// added.
				if (operatorMenuName != null && operatorUrl != null && operatorMenuName.length() != 0 && operatorUrl.length() != 0) {
					moreGamesItem.content = new Label(smallFont, operatorMenuName);
					// Added after instructionsItem and before aboutItem, so it sits at index 6,
					// where paintScreen puts the operator icon and menuLabel returns the operator
					// name.
					mainMenu.addItem(moreGamesItem);
					return;
				}

				System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
				// Without the data the link cannot work, so the mode falls back to OPERATOR_OFF
				// and no item is added.
				operatorMode = OPERATOR_OFF;
			}
		}
	}

	/**
	 * Returns the smallest index after start at which any of urlDelimiters occurs, or -1 if none
	 * does. The search begins at start + 1, so a delimiter exactly at start is skipped. For
	 * "AB.CD/E" and start 0 the candidates are 5 for "/" and 2 for ".", so the result is 2.
	 */
	private int findDelimiter(String s, int start) {
		int min = -1;
		for (int i = 0; i < urlDelimiters.length; i++) {
			int index = s.indexOf(urlDelimiters[i], start + 1);
			if (index != -1 && (index < min || min == -1)) {
				min = index;
			}
		}
		return min;
	}

	private String decodeUnicodeEscapes(String s) {
		int i = 0;
		int length = s.length();
		StringBuffer sb = new StringBuffer();

		while (i < length) {
			char c = s.charAt(i);
			if (c == '\\' && i + 6 <= length && s.charAt(i + 1) == 'u') {
				String hex = s.substring(i + 2, i + 6);
				// Non-hex digits make parseInt throw NumberFormatException; readAppProperty
				// catches it and returns null.
				int code = Integer.parseInt(hex, 16);
				sb.append((char) code);
				i += 6;
			} else {
				sb.append(c);
				i++;
			}
		}

		return sb.toString();
	}

	/**
	 * Looks up a property in three steps, the first non-null value winning: the name with the
	 * locale suffix, the name with "-gn", then the bare name. The value is then escape-decoded;
	 * null means none was found or an exception occurred.
	 */
	private String readAppProperty(String name) {
		try {
			String locale = Strings.localeSuffix();
			String value = ((MIDlet) Application.instance).getAppProperty(name + "-" + locale);

			if (value == null) {
				value = ((MIDlet) Application.instance).getAppProperty(name + "-gn");
			}

			if (value == null) {
				value = ((MIDlet) Application.instance).getAppProperty(name);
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

	/**
	 * Fills the operator fields, using GameUrl and GameLinkName when the Operator- names are
	 * missing. The prompt, message and menu name are upper-cased, and an existing more-games label
	 * is rebuilt so it follows the current language.
	 */
	private void readOperatorProperties() {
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

			if (moreGamesItem.content != null) {
				// Only rebuilt when the item already has a label, which happens once
				// setupGetMoreGames2 has added it.
				moreGamesItem.content = new Label(smallFont, operatorMenuName);
			}
		} catch (Exception ex) {
			// Any exception while reading leaves the fields as they stood and calls
			// setColorLevel(4).
			Application.setColorLevel(4);
		}
	}

	/**
	 * Shows operatorMessage followed by the URL, upper-cased and split into screen-wide pieces, in
	 * the message box. The action passed to showMessage is 26 (back to the main menu) when
	 * showPrompt is set, else 4. A null URL throws inside the try and nothing is shown.
	 */
	private void showOperatorMessage(boolean showPrompt) {
		try {
			String uperator_url = operatorUrl.toUpperCase();
			String str = "";

			// Break the URL at delimiters so each piece fits the screen width
			while (uperator_url != null) {
				int delimitor = findDelimiter(uperator_url, 0);
				int delimitor2 = -1;

				// Walks delimiters forward and keeps in delimitor2 the last one whose prefix is
				// narrower than the screen width minus scaleX(16).
				while (delimitor != -1 && smallFont.stringWidth(uperator_url.substring(0, delimitor)) < (Scale.width - Scale.scaleX(16))) {
					delimitor2 = delimitor;
					delimitor = findDelimiter(uperator_url, delimitor);
				}

				// Splits only when a fitting delimiter was found and the whole remainder is too
				// wide: the piece keeps its delimiter and gets a trailing space. A remainder that
				// fits, or that has no usable delimiter, is appended whole and ends the loop.
				if (delimitor2 != -1 && smallFont.stringWidth(uperator_url) > (Scale.width - Scale.scaleX(16))) {
					str = str + uperator_url.substring(0, delimitor2 + 1) + " ";
					uperator_url = uperator_url.substring(delimitor2 + 1, uperator_url.length());
				} else {
					str = str + uperator_url;
					uperator_url = null;
				}
			}

			showMessage(operatorMessage + "\n\n" + str, showPrompt ? 26 : 4, -1, true);

		} catch (Exception ex) {
		}
	}

	/**
	 * Paints the operator message and URL straight to the screen on white, used in the intro when
	 * the logo image cannot be loaded. The message wraps when wider than the screen minus a button
	 * icon, otherwise it is centred. The URL is split as in showOperatorMessage, but only two
	 * lines are drawn: all earlier pieces joined, then the last piece. Exceptions stop the drawing
	 * silently.
	 */
	private void drawOperatorMessage(Graphics sgs) {
		try {
			String uperator_url = operatorUrl == null ? null : operatorUrl.toUpperCase();
			String tempStr = "";
			String tempStr2 = "";
			sgs.setColor(0xffffff);
			sgs.fillRect(0, 0, Scale.width, Scale.height);

			if (smallFont.stringWidth(operatorMessage) > (Scale.width - buttonIcon.getWidth(0))) {
				String draw = wrapTextWidth(operatorMessage, Scale.width - buttonIcon.getWidth(0));
				drawWrappedTextAt(sgs, smallFont, draw, (Scale.height >> 1) - 55);
			} else {
				drawCenteredText(sgs, smallFont, operatorMessage, (Scale.height >> 1) - 35);
			}

			while (uperator_url != null) {
				int delimitor = findDelimiter(uperator_url, 0);
				int i2 = -1;

				while (delimitor != -1 && smallFont.stringWidth(uperator_url.substring(0, delimitor)) < (Scale.width - Scale.scaleX(16))) {
					i2 = delimitor;
					delimitor = findDelimiter(uperator_url, delimitor);
				}

				if (i2 != -1 && smallFont.stringWidth(uperator_url) > (Scale.width - Scale.scaleX(16))) {
					tempStr = tempStr + uperator_url.substring(0, i2 + 1) + " ";
					// After a split, tempStr2 holds the remainder, so when the loop ends it holds
					// the last piece and tempStr all earlier ones.
					tempStr2 = uperator_url = uperator_url.substring(i2 + 1, uperator_url.length());
				} else {
					tempStr2 = uperator_url;
					uperator_url = null;
				}
			}

			drawCenteredText(sgs, smallFont, tempStr, (Scale.height >> 1) - 10);
			drawCenteredText(sgs, smallFont, tempStr2, (Scale.height >> 1) + 10);
		} catch (Exception ex) {
		}
	}

	/**
	 * Passes the URL to MIDlet.platformRequest and returns true if no exception was thrown; a
	 * missing connection or any other exception is printed and gives false.
	 */
	public static final boolean openUrl(String url) {
		try {
			((MIDlet) Application.instance).platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException cnfe) {
			System.out.println(cnfe.toString());
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}

		return false;
	}

	public Draw() {
		instance = this;
		// One entry per screen row, each a random width between scaleX(25) and scaleX(50)
		// inclusive.
		starX = new short[Scale.height];
		for (int i = 0; i < starX.length; i++) {
			starX[i] = (short) (randomRange(Scale.scaleX(25), Scale.scaleX(50)));
		}
		// Fonts load here and again in initGame.
		initFonts();
	}

	/**
	 * Returns a value from min to max inclusive: the modulus has max - min + 1 outcomes shifted by
	 * min. With 25 and 50, abs(nextInt) % 26 gives 0 to 25, and adding 25 gives 25 to 50.
	 */
	public static final int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Loads images and sprites, sizes menus for the screen height, builds every menu's items in
	 * order and resets the score rows. Exceptions are swallowed, so a failed load leaves the rest
	 * of the setup undone.
	 */
	public final void initGame() {
		try {
			initFonts();

			slgShineImage = Anim.loadImage("/slg-shine.png");
			splashImage = Anim.loadImage("/slg-splash.png");
			playerLogoImage = Anim.loadImage("/plr1logo.png");
			Anim.loadImage("/thqlogo.png");
			cashmereImage = Anim.loadImage("/cashmere.png");

			// Reseeds the shared generator once assets are loaded.
			random.setSeed((int) System.currentTimeMillis());

			streetBackground = Animation.load("/street-scroll_00.png");
			menuSprites = new Anim("/menu.is", true);
			// The button icon is taken from the menu sheet here; its size drives menuHeight, the
			// soft keys and several text widths below.
			buttonIcon = menuSprites.findAnimation("button-icon");
			leftArrow = menuSprites.findAnimation("left-tri");
			rightArrow = menuSprites.findAnimation("right-tri");
			turntableIcon = menuSprites.findAnimation("turntable");
			congratsIcon = menuSprites.findAnimation("congratulations-icon");
			miamiIcon = menuSprites.findAnimation("miami-icon");
			losAngelesIcon = menuSprites.findAnimation("losangeles-icon");
			chicagoIcon = menuSprites.findAnimation("chicago-icon");
			newYorkIcon = menuSprites.findAnimation("newyork-icon");
			handIcon = menuSprites.findAnimation("hand");
			mapIcon = menuSprites.findAnimation("map");
			quickPlayIcon = menuSprites.findAnimation("quickplay-icon");
			arcadeIcon = menuSprites.findAnimation("arcade-icon");
			aboutIcon = menuSprites.findAnimation("about-icon");
			gmgIcon = menuSprites.findAnimation("gmg-icon");
			optionsIcon = menuSprites.findAnimation("options-icon");
			highscoreIcon = menuSprites.findAnimation("highscore-icon");
			helpIcon = menuSprites.findAnimation("help-icon");
			quitIcon = menuSprites.findAnimation("quit-icon");
			scrollStrip = menuSprites.findAnimation("scroll-strip");
			new Toggle(leftArrow, 0);
			new Toggle(rightArrow, 0);

			Application.throttleFrame();

			// Menu row height is the button icon height plus 2 pixels.
			super.menuHeight = buttonIcon.getHeight(0) + 2;
			mainMenu.cyclic = true;
			mainMenu.centered = true;
			mainMenu.highlight = true;
			mainMenu.bounds.x = 64;
			mainMenu.bounds.height = (short) Scale.scaleY(Scale.height >> 1);

			// Main menu Y by screen height: over 220 gives 132; over 160 up to 220 gives 88 with
			// height fixed at 120; 160 or less gives 48. For a height of 208, y is 88 and height
			// 120.
			mainMenu.bounds.y = 132;
			if (Scale.height > 220) {
				mainMenu.bounds.y = 132;
			} else if (Scale.height > 160 && Scale.height <= 220) {
				mainMenu.bounds.y = 88;
				mainMenu.bounds.height = 120;
			} else {
				mainMenu.bounds.y = 48;
			}

			itemY = mainMenu.bounds.y;
			itemSize = mainMenu.bounds.height;

			// The other menus and info panels share the main menu's top and height.
			selectMenu.bounds.y = optionsMenu.bounds.y = aboutScreen.bounds.y = creditsScreen.bounds.y = helpScreen.bounds.y = itemY;
			selectMenu.bounds.height = optionsMenu.bounds.height = aboutScreen.bounds.height = creditsScreen.bounds.height = helpScreen.bounds.height = itemSize;

			settingsMenu.bounds.y = itemY;
			// Below 160 pixels the settings menu gets its own fixed top of 12 and height of 100.
			if (Scale.height < 160) {
				settingsMenu.bounds.y = 12;
				settingsMenu.bounds.height = 100;
			} else {
				settingsMenu.bounds.height = itemSize;
			}

			instructionsScreen.bounds.y = (short) Scale.scaleY(114);
			instructionsScreen.bounds.height = (short) Scale.height;
			itemSpacing = (short) (Scale.height - super.menuHeight);
			// Created before refreshMenuText, which gives every language item its label.
			levelItems = new MenuItem[Strings.count];
			for (int i = 0; i < Strings.count; i++) {
				levelItems[i] = new MenuItem(true);
			}
			// Reads the operator properties before refreshMenuText and setupGetMoreGames2 use
			// them.
			readOperatorProperties();
			refreshMenuText();
			// Adding order sets each item's index and must match the icon order in paintScreen and
			// the cases of menuLabel.
			mainMenu.addItem(quickPlayItem);
			mainMenu.addItem(playItem);
			mainMenu.addItem(exitItem);
			mainMenu.addItem(skill40Item);
			mainMenu.addItem(skill41Item);
			mainMenu.addItem(instructionsItem);
			try {
				// Runs between the sixth item and aboutItem so the optional item lands at index 6;
				// a failure here is printed and the rest of the setup goes on.
				setupGetMoreGames2();
			} catch (Exception ex) {
				System.out.println("Exception in setupGetMoreGames()");
			}

			mainMenu.addItem(aboutItem);
			optionsMenu.addItem(vibrateItem);
			optionsMenu.addItem(soundToggleItem);
			optionsMenu.addItem(settingsItem);
			settingsMenu.addItem(backItem);
			for (int i = 0; i < Strings.count; i++) {
				settingsMenu.addItem(levelItems[i]);
			}

			optionsMenu.addItem(vibrateToggleItem);
			optionsMenu.addItem(versusItem);
			selectMenu.addItem(backToTitleItem);
			selectMenu.addItem(creditsItem);
			selectMenu.addItem(helpItem);
			setupTitleLabels();

			// Fills rows 0 to 7 of both score tables with "-" entries.
			for (int i = 0; i < 8; i++) {
				drawRows(i);
			}

			GameApp.updateUnlocks();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets up the versus score screen: a title label naming the first selected character followed
	 * by "VS", three columns bound to step 3 of the timeline and the title bound to step 1.
	 * updateInput calls it again each time the table side changes.
	 */
	public static final void setupTitleLabels() {
		titleLabel.anchor = 257;
		titleLabel.setText(mediumFont, CharacterSelect.getCharacterName(GameApp.selectedCharacters[0]) + " VS");
		rightColumn.anchor = middleColumn.anchor = leftColumn.anchor = 257;
		titleLabel.reset();

		gameScreen.addStep(0, 1, 1, 0);
		gameScreen.addStep(1, 1, -1, 0);
		gameScreen.addStep(2, 1, 1, 0);
		gameScreen.addStep(3, 3, -1, 0);
		gameScreen.addStep(4, 1, 1, 0);
		gameScreen.bindLabel(1, 0, titleLabel, 1, 0);
		gameScreen.bindLabel(3, 0, leftColumn, 1, 0);
		gameScreen.bindLabel(3, 1, middleColumn, 1, 0);
		gameScreen.bindLabel(3, 2, rightColumn, 1, 0);
	}

	/**
	 * Writes a "-" entry with zero values into row i of the quick-play table and of the arcade
	 * table, eight times each. Before each write a random value from 0 to 7 other than i is drawn.
	 */
	public final void drawRows(int i) {
		int rand;
		for (int col2 = 0; col2 < 8; col2++) {
			for (rand = randomRange(0, 7); rand == i; rand = randomRange(0, 7)) {
				;
			}

			GameApp.quickPlayScores.setEntry(i, 0, 0, "-");
		}

		for (int col3 = 0; col3 < 8; col3++) {
			for (rand = randomRange(0, 7); rand == i; rand = randomRange(0, 7)) {
				;
			}

			GameApp.arcadeScores.setEntry(i, 0, 0, "-");
		}
	}

	/**
	 * Fills the three score columns for one category from source: fixed ranks 1 to 7 on the left,
	 * names in the middle and "wins - losses" on the right, one line per entry. A name that is
	 * null or the text "null" shows as "-". It then starts gameScreen's timeline.
	 */
	public final void fillScoreTable(int category, ScoreSource source) {
		// Column wrap width is one and a half font heights: a font 10 pixels high gives 10 + 5 =
		// 15.
		rightColumn.wrapWidth = middleColumn.wrapWidth = leftColumn.wrapWidth = smallFont.getHeight() + (smallFont.getHeight() >> 1);
		leftColumn.clear();
		middleColumn.clear();
		rightColumn.clear();
		String l3 = "";
		String l2 = "";

		for (int i = 0; i < source.getCount(category); i++) {
			source.getLosses(category, i);
			source.getWins(category, i);
			String cm = "";

			String l1 = source.getName(category, i);
			if ("null".equals(l1) || l1 == null) {
				l1 = "-";
			}

			l3 += l1 + "\n";
			l2 += source.getWins(category, i) + " - " + source.getLosses(category, i) + cm + "\n";
		}

		leftColumn.setText(smallFont, "1\n2\n3\n4\n5\n6\n7\n");
		rightColumn.setText(smallFont, l2);
		middleColumn.setText(smallFont, l3);
		leftColumn.reset();
		middleColumn.reset();
		rightColumn.reset();
		gameScreen.start();
	}

	public final void initFonts() {
		// The small font is required; the medium font falls back to it when the medium sheet lacks
		// its animation.
		Anim smallFontAnimation = new Anim("/smallfont.is", true);
		smallFont = new Font(smallFontAnimation, "smallfont");
		Anim mediumFontAnimation = new Anim("/mediumfont.is", true);
		Animation animation = mediumFontAnimation.findAnimation("mediumfont");
		if (animation != null) {
			mediumFont = new Font(mediumFontAnimation, "mediumfont");
			mediumFont.offsetX = 0;
			mediumFont.offsetY = 0;
		} else {
			// In the fallback both names point to one Font object, so the tracking set just below
			// ends at -1 for both, since smallFont's value is set last.
			mediumFont = smallFont;
		}

		mediumFont.tracking = 0;
		smallFont.tracking = -1;
		// The tiny font is built from the small font after its tracking is set, with tracking -1
		// of its own.
		tinyFont = new Font(smallFont);
		tinyFont.tracking = -1;
	}

	/**
	 * Rebuilds every menu label from the current language text, including the sound and vibrate
	 * rows with their toggles. Call it after a language change or toggle change; it needs
	 * levelItems, the fonts and buttonIcon to be set up already.
	 */
	public static final void refreshMenuText() {
		quickPlayItem.content = new Label(smallFont, "$menu.game.quickplay$");
		playItem.content = new Label(smallFont, Strings.text(62) + "");
		exitItem.content = new Label(smallFont, Strings.text(62) + "");
		skill40Item.content = new Label(smallFont, Strings.text(40) + "");
		skill41Item.content = new Label(smallFont, Strings.text(41) + "");
		aboutItem.content = new Label(smallFont, Strings.text(42) + "");
		for (int i = 0; i < Strings.count; i++) {
			levelItems[i].content = new Label(smallFont, Strings.optionNames [ i ]);
		}

		backItem.content = new Label(mediumFont, Strings.text(22) + "");
		settingsItem.content = new Label(smallFont, Strings.text(22) + "");
		vibrateItem.content = new Label(mediumFont, Strings.text(40) + "");

		soundLabel = new Label(smallFont, Strings.text(20) + " ");
		vibrateLabel = new Label(smallFont, Strings.text(21) + "");

		// Toggle frame 0 means on and 1 means off, for both sound and vibration.
		soundToggle = new Toggle(buttonIcon, soundEnabled ? 0 : 1);
		vibrateToggle = new Toggle(buttonIcon, vibrateEnabled ? 0 : 1);

		ItemRow menu = new ItemRow(1, false);
		// Each row puts the label centre at half its width and the toggle centre just after the
		// label. A 40-pixel label with a 12-pixel toggle gives centres at 20 and 46 and a row
		// width of 52.
		menu.addChild(soundLabel, soundLabel.bounds.width / 2);
		menu.addChild(soundToggle, soundLabel.bounds.width + soundToggle.bounds.width / 2);
		menu.bounds.width = (short) (soundLabel.bounds.width + soundToggle.bounds.width);
		// Row height is the taller of label and toggle.
		menu.bounds.height = soundLabel.bounds.height > soundToggle.bounds.height ? soundLabel.bounds.height : soundToggle.bounds.height;
		menu.layoutChildren();
		soundToggleItem.content = menu;
		ItemRow menu2 = new ItemRow(1, false);
		menu2.addChild(vibrateLabel, vibrateLabel.bounds.width / 2);
		menu2.addChild(vibrateToggle, vibrateLabel.bounds.width + vibrateToggle.bounds.width / 2);
		menu2.bounds.width = (short) (vibrateLabel.bounds.width + vibrateToggle.bounds.width);
		menu2.bounds.height = vibrateLabel.bounds.height > vibrateToggle.bounds.height ? vibrateLabel.bounds.height : vibrateToggle.bounds.height;
		menu2.layoutChildren();
		vibrateToggleItem.content = menu2;
		versusItem.content = new Label(smallFont, Strings.text(255) + "");
		backToTitleItem.content = new Label(mediumFont, Strings.text(41) + "");
		creditsItem.content = new Label(smallFont, Strings.text(24) + "");
		instructionsItem.content = new Label(smallFont, Strings.text(28) + "");
		creditsScreen.text.anchor = 1;
		helpScreen.text.anchor = 1;
		helpItem.content = new Label(smallFont, Strings.text(25) + "");
		highscoreItem.content = new Label(smallFont, Strings.text(27) + "");
		instructionsScreen.anchor = 1;
		aboutScreen.text.anchor = 1;
	}

	/**
	 * Returns to the title state: appState 0, screenMode -1, backColor 4, gameState active.
	 * Clock.play(0, 1, true, 0, 100) runs unless Clock.getState() is already 1.
	 */
	public final void resetGameState() {
		Application.suspendGame();
		Application.throttleFrame();
		Application.suspendGame();
		Application.collectGarbage();
		super.screenMode = -1;
		super.backColor = 4;
		GameApp.appState = 0;
		if (Clock.getState() != 1) {
			Clock.play(0, 1, true, 0, 100);
		}

		gameState = stateActive;
	}

	/**
	 * Loads the title background and logo only when their fields are null, so repeated calls keep
	 * the loaded images.
	 */
	public final void loadTitleImages() {
		Image image = null;
		if (titleBackground == null) {
			titleBackground = Animation.load("/titleblank.png");
		}

		if (titleLogo == null) {
			titleLogo = Animation.load("/titlelogo.png");
		}
	}

	public final void releaseTitleImage() {
		titleBackground = null;
	}

	/**
	 * Pauses the current screen and frees the title background before the app is suspended,
	 * logging memory before and after.
	 */
	public final void pauseAssets() {
		Application.logMemory();
		if (currentScreen != null) {
			currentScreen.pause();
		}

		if (titleBackground != null) {
			titleBackground.release();
		}

		// Clears the reference after release, so resumeAssets skips restore and loadTitleImages
		// loads the file again.
		releaseTitleImage();
		Application.logMemory();
	}

	/**
	 * Reloads the menu sprites and title images after a pause, then resets Scale.
	 */
	public final void resumeAssets() {
		Application.logMemory();
		menuSprites.reload();
		if (titleBackground != null) {
			titleBackground.restore();
		}

		loadTitleImages();
		Application.logMemory();
		Scale.reset();
	}

	public final void showMainMenu() {
		super.setScreen(mainMenu);
		super.screenMode = 0;
		restartSound();
	}

	/**
	 * Plays the Clock track only when sound is on, the app state is 1 and Clock.getState() is not
	 * 0.
	 */
	public final void restartSound() {
		if (soundEnabled && GameApp.appState == 1 && Clock.getState() != 0) {
			Clock.play(0, 0, true, 0, 100);
		}
	}

	/**
	 * Sets the background colour and text for a newly shown screen unless the game itself is
	 * running (app state 2). Later checks override earlier ones: a ScrollPanel first gets 2 or 1
	 * from isLoggedIn, and the about, credits and help panels are then forced to 1.
	 */
	public final void onScreenShown(BaseScreen screen) {
		if (GameApp.appState != 2) {
			if (screen instanceof Menu) {
				Menu menu = (Menu) screen;
				// Clears the selection before refreshSelection so the menu picks its focus again
				// from scratch.
				menu.selectedIndex = -1;
				menu.refreshSelection();
				if (menu == mainMenu) {
					super.backColor = 2;
				} else {
					super.backColor = 3;
				}
			}

			if (screen instanceof ScrollPanel || screen instanceof TextBlock) {
				if (isLoggedIn) {
					super.backColor = 2;
				} else {
					super.backColor = 1;
				}
			}

			if (screen == aboutScreen || screen == creditsScreen || screen == helpScreen) {
				super.backColor = 1;
			}

			if (screen == instructionsScreen) {
				if (isLoggedIn) {
					super.backColor = 0;
				} else {
					super.backColor = 1;
				}

				// Each info screen rebuilds its text whenever it is shown, so a language change
				// takes effect on the next visit.
				showInstructionsText();
			}

			if (screen == aboutScreen) {
				showAboutText();
			}

			if (screen == creditsScreen) {
				showCreditsText();
			}

			if (screen == helpScreen) {
				showHelpText();
			}

			restartSound();
		}
	}

	public final void showAboutText() {
		aboutScreen.text.clear();
		aboutScreen.text.setText(mediumFont, Strings.text(31) + "");
		// The version comes from the MIDlet-Version property, followed by three blank lines.
		aboutScreen.text.setText(smallFont, Strings.text(32) + "V" + ((MIDlet) Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
		aboutScreen.text.setText(smallFont, Strings.text(33) + "\n\n");
		aboutScreen.text.setText(smallFont, Strings.text(263) + "\n\n");
	}

	public final void showCreditsText() {
		creditsScreen.text.clear();
		creditsScreen.text.setText(mediumFont, Strings.text(29) + "\n");
		creditsScreen.text.setText(smallFont, Strings.text(73) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(76) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(77) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(78) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(79) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(80) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(81) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(82) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(83) + " \n\n");
		creditsScreen.text.setText(smallFont, Strings.text(84) + " \n\n");
	}

	public final void showHelpText() {
		helpScreen.text.clear();
		helpScreen.text.setText(mediumFont, Strings.text(30) + "");
		helpScreen.text.setText(smallFont, Strings.text(85) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(86) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(87) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(88) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(89) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(90) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(91) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(92) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(93) + "");
		helpScreen.text.setText(smallFont, Strings.text(94) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(95) + " \n\n");
		helpScreen.text.setText(smallFont, Strings.text(96) + "");
		helpScreen.text.setText(smallFont, Strings.text(97) + "\n");
		helpScreen.text.setText(smallFont, Strings.text(99) + "\n");
		helpScreen.text.setText(smallFont, Strings.text(98) + "\n");
	}

	/**
	 * Builds the instructions text, padded with blank lines at both ends so the automatic scroll
	 * in updateInput starts and ends on empty space. Text 56 is added only when logged in.
	 */
	public final void showInstructionsText() {
		instructionsScreen.clear();
		instructionsScreen.setText(mediumFont, "\n\n\n\n\n\n\n\n\n");
		instructionsScreen.setText(smallFont, "***\n\n");
		instructionsScreen.setText(mediumFont, Strings.text(43) + "");
		instructionsScreen.setText(smallFont, "\n\n***\n\n\n");
		instructionsScreen.setText(smallFont, Strings.text(44) + "");
		instructionsScreen.setText(smallFont, "\n\n\n***\n\n\n\n");
		if (isLoggedIn) {
			instructionsScreen.setText(smallFont, Strings.text(56) + "\n\n");
		}

		instructionsScreen.setText(smallFont, Strings.text(262) + "\n\n");
		instructionsScreen.setText(smallFont, Strings.text(45) + "\n");
		instructionsScreen.setText(smallFont, Strings.text(51) + "\n\n\n");
		instructionsScreen.setText(smallFont, Strings.text(46) + "\n");
		instructionsScreen.setText(smallFont, Strings.text(52) + "\n\n\n");
		instructionsScreen.setText(smallFont, Strings.text(47) + "\n");
		instructionsScreen.setText(smallFont, Strings.text(53) + "\n\n\n");
		instructionsScreen.setText(smallFont, Strings.text(48) + "\n");
		instructionsScreen.setText(smallFont, Strings.text(54) + "\n\n\n");
		instructionsScreen.setText(smallFont, Strings.text(50) + "\n");
		instructionsScreen.setText(smallFont, Strings.text(55) + "\n");
		instructionsScreen.setText(smallFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
	}

	/**
	 * Asks whether to continue the saved game; the action passed is 17 (open the versus scene) and
	 * the second action is 18 (reset the match and start sessionMode).
	 */
	private void showGameLinkPrompt() {
		GameApp.prepareContinue();
		PlayScreen.gameMode = sessionMode;
		showMessage(Strings.text(220) + " " + StageSelectScreen.getCurrentLevelLabel() + " ?", 17, 18, false);
	}

	/**
	 * Handles a selection on any menu. The screen checks follow one another, so one call can pass
	 * through several of them; each of the three optionsMenu blocks calls saveSettings, so every
	 * selection there saves three times.
	 */
	public final void onMenuItemSelected(BaseScreen screen, MenuItem item) {
		if (item == moreGamesItem) {
			Application.suspendGame();
			// At 220 pixels or less the title logo is hidden while the prompt is up; a key in
			// updateInput shows it again.
			if (Scale.height <= 220) {
				hidePrompt = true;
			}

			// Properties are read again so the prompt and URL follow the current language.
			readOperatorProperties();
			showOperatorPrompt();
		}

		if (screen == mainMenu) {
			if (item == quickPlayItem) {
				GameApp.game.reset(true);
				CharacterSelect.quickMode = false;
				if (PlayScreen.isBonusMode()) {
					GameApp.resetMatch();
				}

				enterMode(defaultMode);
			}

			// Play resumes or starts sessionMode. With a saved game it asks first; when PlayScreen
			// is not playable and the saved game is already in this mode, it shows text 221 with
			// actions 15 and 16 instead.
			if (item == playItem) {
				CharacterSelect.quickMode = false;
				if (PlayScreen.isBonusMode()) {
					GameApp.resetMatch();
				}

				if (PlayScreen.isPlayable()) {
					if (GameApp.hasSavedGame()) {
						showGameLinkPrompt();
					} else {
						enterMode(sessionMode);
					}
				} else {
					if (GameApp.hasSavedGame()) {
						// Kept for actions 13 and 16, which start pendingMode.
						pendingMode = sessionMode;
						if (PlayScreen.gameMode == sessionMode) {
							showMessage(Strings.text(221) + "", 15, 16, false);
						} else {
							showGameLinkPrompt();
						}
					} else {
						enterMode(sessionMode);
					}
				}
			}

			if (item == exitItem) {
				startQuickPlay();
			}

			if (item == aboutItem) {
				showMessage(Strings.text(23) + "", 3, 4, false);
			}
		}

		if (screen == optionsMenu) {
			if (item == soundToggleItem) {
				// Toggle frame and Clock follow the new flag; the track plays at once so the
				// change can be heard.
				soundEnabled = !soundEnabled;
				soundToggle.state = soundEnabled ? 0 : 1;
				Clock.setEnabled(soundEnabled);
				Clock.play(0, 0, true, 0, 100);
			}

			GameApp.saveSettings();
		}

		if (screen == optionsMenu) {
			if (item == versusItem) {
				// On screens under 160 pixels the logo is hidden while the reset question (actions
				// 23 and 24) is shown.
				if (Scale.height < 160) {
					hidePrompt = true;
				}

				showMessage(Strings.text(256) + "", 23, 24, false);
			}

			GameApp.saveSettings();
		}

		if (screen == optionsMenu) {
			if (item == vibrateToggleItem) {
				vibrateEnabled = !vibrateEnabled;
				vibrateToggle.state = vibrateEnabled ? 0 : 1;
				// GameApp.vibration mirrors the flag as 1 or 0; switching it on gives a 200 ms
				// vibration.
				GameApp.vibration = 1;
				if (!vibrateEnabled) {
					GameApp.vibration = 0;
				}

				if (GameApp.vibration == 1) {
					Application.display.vibrate(200);
				}
			}

			GameApp.saveSettings();
		}

		if (screen == settingsMenu) {
			// Finds which language item was chosen, selects it and rebuilds all labels and the
			// screen.
			for (int i = 0; i < Strings.count; i++) {
				if (item == levelItems[i]) {
					Strings.select(i);
					refreshMenuText();
					refresh(true);
				}
			}

			GameApp.saveSettings();
		}
	}

	public final void resumeMenu() {
		enterMode(defaultMode);
	}

	public final void startQuickPlay() {
		Application.suspendGame();
		CharacterSelect.quickMode = true;
		GameApp.setScene(GameApp.gameScene);
	}

	/**
	 * Resets the match and opens the game scene with PlayScreen.gameMode set to the given mode;
	 * the two named modes also query GameApp.hasSavedGame first.
	 */
	public final void enterMode(int mode) {
		Application.suspendGame();
		GameApp.resetMatch();
		switch (mode) {
			case MODE_QUICKPLAY: {
				GameApp.hasSavedGame();
				PlayScreen.gameMode = mode;
				GameApp.setScene(GameApp.gameScene);
				break;
			}

			case MODE_ARCADE: {
				GameApp.hasSavedGame();
				PlayScreen.gameMode = mode;
				GameApp.setScene(GameApp.gameScene);
				break;
			}

			default: {
				PlayScreen.gameMode = mode;
				GameApp.setScene(GameApp.gameScene);
				break;
			}
		}
	}

	/**
	 * Scrolls a text panel while key bit 1 or 8 is held, and only when its text is taller than the
	 * panel. The step is a 16.16 fixed-point product of 0x800000, Scale.fixedScale and
	 * Application.speedFactor; with both factors at 0x10000 the step is 0x800000. The scroll bar
	 * then follows the text offset.
	 */
	private void scrollSlider(ScrollPanel panel) {
		if (panel.text.textBounds.height <= panel.bounds.height) {
			return;
		}

		// Fixed-point (16.16) scroll speed scaled by the frame speed factor
		int delta = ((0x800000 ^ Scale.fixedScale) & 0x8000000) != 0 ? -(int) (-8388608L * Scale.fixedScale >> 16) : (int) (8388608L * Scale.fixedScale >> 16);
		// Both branches multiply the same magnitudes; a bit test on the XOR of the operands only
		// decides where the minus sign goes.
		int step = ((Application.speedFactor ^ delta) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * delta >> 16) : (int) ((long) Application.speedFactor * delta >> 16);
		if (Scale.isHeld(1)) {
			panel.text.scroll(step);
		} else if (Scale.isHeld(8)) {
			panel.text.scroll(-step);
		}

		panel.scrollBar.scrollBy(-panel.text.offset);
	}

	/**
	 * Per-frame input for the front end. On the title (app state 0 with gameState not 2) it only
	 * runs updateTitle and returns before the base class's input. Otherwise it handles the versus
	 * screen keys, starts carousel animations, runs cheats, advances the blink timer, applies
	 * toggle shortcuts and scrolls the info screens, then calls super.updateInput.
	 */
	public final void updateInput() {
		if (Scale.wasPressed(65536) && hidePrompt) {
			hidePrompt = false;
		}

		// The operator logo in intro stage 3 stays until key bit 16 is pressed; paintScreen then
		// moves on to stage 4.
		if (Scale.wasPressed(16) && introStep == 3 && operatorMode == OPERATOR_LOGO && showLogo) {
			showLogo = false;
		}

		if (soundEnabled && Clock.getState() != 0) {
			restartSound();
		}

		if (GameApp.appState == 0 && gameState != 2) {
			updateTitle();
			return;
		}

		// On the versus screen one key returns to the game scene, and keys 2 and 4 both flip
		// versusSide and reload the table.
		if (currentScreen == gameScreen) {
			if (Scale.wasPressed(65536)) {
				versusSide = 0;
				GameApp.setScene(GameApp.gameScene);
			}

			if (Scale.wasPressed(2)) {
				if (versusSide == 0) {
					versusSide = 1;
				} else {
					versusSide = 0;
				}

				// The first selected character is saved and written back around setupTitleLabels
				// and refresh, so the table reload keeps it.
				savedScore = GameApp.selectedCharacters[0];
				setupTitleLabels();
				refresh(false);
				GameApp.selectedCharacters[0] = savedScore;
				loadLevelIfReady(GameApp.selectedCharacters[0], versusSide);
			}

			if (Scale.wasPressed(4)) {
				if (versusSide == 0) {
					versusSide = 1;
				} else {
					versusSide = 0;
				}

				savedScore = GameApp.selectedCharacters[0];
				setupTitleLabels();
				refresh(false);
				GameApp.selectedCharacters[0] = savedScore;
				loadLevelIfReady(GameApp.selectedCharacters[0], versusSide);
			}
		}

		// These keys also start the carousel animation, read by paintScreen: 2 gives direction 1,
		// 4 gives direction 2.
		if (Scale.wasPressed(2)) {
			scrollDir = 1;
		}

		if (Scale.wasPressed(4)) {
			scrollDir = 2;
		}

		if (Scale.cheatsEnabled) {
			handleCheats();
		}

		if (!paused) {
			elapsedTime = elapsedTime + Application.frameDelta;
			// Keeps the timer within about one second: 480 plus a 40 ms frame gives 520, which
			// shows the blinking prompt; 990 plus 40 gives 1030, wrapped to 30, which hides it.
			if (elapsedTime > 1000) {
				elapsedTime = elapsedTime - 1000;
			}

			if (currentScreen == optionsMenu) {
				// Key 6 flips a focused toggle directly, going through the same code as a menu
				// selection.
				if (optionsMenu.focusedItem() == soundToggleItem && Scale.wasPressed(6)) {
					onMenuItemSelected(optionsMenu, soundToggleItem);
				}

				if (optionsMenu.focusedItem() == vibrateToggleItem && Scale.wasPressed(6)) {
					onMenuItemSelected(optionsMenu, vibrateToggleItem);
				}
			}

			if (currentScreen instanceof ScrollPanel) {
				scrollSlider((ScrollPanel) currentScreen);
			}

			if (currentScreen == instructionsScreen) {
				TextBlock scroller = (TextBlock) currentScreen;
				// Auto-scroll at a quarter of scrollSlider's base speed (0x200000 against
				// 0x800000), scaled the same way.
				int amount = ((0x200000 ^ Scale.fixedScale) & 0x8000000) != 0 ? -(int) (-2097152L * Scale.fixedScale >> 16) : (int) (2097152L * Scale.fixedScale >> 16);
				int scroll = ((Application.speedFactor ^ amount) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * amount >> 16) : (int) ((long) Application.speedFactor * amount >> 16);
				// When scroll reports no more movement, refresh(true) is called.
				if (!scroller.scroll(-scroll)) {
					refresh(true);
				}
			}
		}

		super.updateInput();
	}

	/**
	 * Title-screen input: once the title background is loaded, key bit 16 in intro stage 4 ends
	 * the title, frees the background and leaves the title through GameApp. Without a title
	 * background it leaves the title at once.
	 */
	public final void updateTitle() {
		if (titleBackground != null) {
			elapsedTime = elapsedTime + Application.frameDelta;
			if (elapsedTime > 1000) {
				elapsedTime = elapsedTime - 1000;
			}

			if (Scale.wasPressed(16) && introStep == 4) {
				gameState = stateDone;
				releaseTitleImage();
				GameApp.leaveTitle();
				GameApp.inGame = false;
			}
		} else {
			GameApp.leaveTitle();
			GameApp.inGame = false;
		}
	}

	public final void renderGame(Graphics graphics) {
		GameApp.gameScene.render(graphics);
	}

	/**
	 * Draws the title screen behind the menus. At stateIdle it paints a white cover from slideX to
	 * the right edge with the ragged row edge, a turntable icon, soft keys and text 58. Above
	 * stateIdle it draws the game scene, the title background and logo while active, and moves
	 * slideX. Without a title background it fills the screen with screenMode.
	 */
	public final void renderMenu(Graphics graphics) {
		if (titleBackground != null) {
			if (Animation.clipDirty) {
				// The clip is opened to twice the screen size, then the shared dirty flag is
				// cleared so other draw calls skip this reset.
				graphics.setClip(0, 0, Scale.width * 2, Scale.height * 2);
				Animation.clipDirty = false;
			}

			if (gameState > stateIdle) {
				clearBackground = false;
				renderGame(graphics);
				if (gameState == stateActive) {
					if (titleBackground != null) {
						titleBackground.draw(graphics, 0, Scale.width - titleBackground.getWidth(0) >> 1, Scale.height - titleBackground.getHeight(0) >> 1);
					}

					drawTitleLogo(graphics);
				}

				// Closes half the gap to width + 8 each frame. For a width of 176, slideX goes 0,
				// 92, 138, 161, 172, 178, passing the width after five frames.
				slideX += Scale.width + 8 - slideX >> 1;
			}

			if (slideX < Scale.width && gameState == stateIdle) {
				graphics.setColor(0xffffff);
				graphics.fillRect(slideX, 0, Scale.width - slideX, Scale.height);
				for (int i = 0; i < starX.length; i++) {
					graphics.fillRect(slideX - starX [ i ], i, starX [ i ], 1);
				}

				if (turntableIcon != null) {
					clearBackground = false;
					turntableIcon.draw(graphics, 0, Scale.width - turntableIcon.getWidth(0) >> 1, (Scale.height - turntableIcon.getHeight(0) >> 1) - 20);
				}

				drawSoftKeys(graphics, 1, 1, 0xffffff, 0xffffff);
				drawCenteredText(graphics, smallFont, Strings.text(58) + "", Scale.height - (Scale.height >> 2));
			}
		} else {
			// Graphics.setColor uses only the low 24 bits, so -1 from resetGameState gives white
			// and 0 from showMainMenu gives black.
			graphics.setColor(super.screenMode);
			graphics.fillRect(0, 0, Scale.width, Scale.height);
		}
	}

	/**
	 * Draws the title logo at a fixed spot, a smaller offset for a 128-pixel-wide screen, unless
	 * hidePrompt is set.
	 */
	public final void drawTitleLogo(Graphics graphics) {
		if (!hidePrompt) {
			if (Scale.width == 128) {
				titleLogo.draw(graphics, 0, 7, 4);
			} else {
				titleLogo.draw(graphics, 0, 13, 5);
			}
		}
	}

	/**
	 * Runs numbered actions from message boxes, menus and cheats after the base class has handled
	 * the same number. Actions 3, 21 and 22 quit; 9 and 10 set sound on or off and go back to the
	 * title; 13 and 16 start pendingMode; 19 and 20 set vibration; 23 wipes every saved record; 25
	 * opens the operator URL; 26 shows the main menu.
	 */
	public final void handleAction(int action) {
		super.handleAction(action);
		switch (action) {
			case 3:
				Application.quit();
				break;
			case 4:
				break;
			case 5:
				resumeMenu();
				break;
			case 6:
				showMainMenu();
				break;
			case 7:
				resumeMenu();
				break;
			case 8:
				GameApp.leaveTitle();
				GameApp.inGame = false;
				break;
			case 9:
				soundEnabled = true;
				Application.suspendGame();
				// Toggle and Clock follow the new flag before the title state is reset.
				soundToggle.state = soundEnabled ? 0 : 1;
				Clock.setEnabled(soundEnabled);
				resetGameState();
				break;
			case 10:
				soundEnabled = false;
				soundToggle.state = soundEnabled ? 0 : 1;
				Clock.setEnabled(soundEnabled);
				resetGameState();
				break;
			case 11:
				// Only leaves when the game screen is showing.
				if (currentScreen == GameApp.game) {
					GameApp.leaveTitle();
					GameApp.inGame = false;
				}
				break;
			case 12:
				break;
			case 13:
			case 16:
				enterMode(pendingMode);
				break;
			case 14:
				break;
			case 15:
				GameApp.setState(2);
				GameApp.inGame = true;
				break;
			case 17:
				CharacterSelect.selectSlot(0, GameApp.selectedCharacters[0]);
				CharacterSelect.selectSlot(1, GameApp.selectedCharacters[1]);
				GameApp.setScene(GameApp.versusScene);
				GameApp.inGame = true;
				break;
			case 18:
				GameApp.resetMatch();
				enterMode(sessionMode);
				break;
			case 19:
				GameApp.vibration = 1;
				Application.display.vibrate(500);
				vibrateEnabled = true;
				break;
			case 20:
				GameApp.vibration = 0;
				vibrateEnabled = false;
				break;
			case 21:
				Application.quit();
				break;
			case 22:
				Application.quit();
				break;
			// Full reset: clears the save, scores and every kind of progress, rewrites all data,
			// clears pendingMode and the win and loss totals. flashTimer makes paintScreen show
			// text 268 for 60 frames.
			case 23:
				GameApp.clearSave();
				GameApp.resetScores();
				for (int i = 0; i < 8; i++) {
					drawRows(i);
				}

				GameApp.resetLevels();
				GameApp.resetBling();
				GameApp.updateUnlocks();
				GameApp.resetStats();
				GameApp.resetCharacters();
				GameApp.resetOptions();
				GameApp.resetRecords();
				flashTimer = 60;
				GameApp.saveAll();
				pendingMode = -1;
				GameApp.totalWins = 0;
				GameApp.totalLosses = 0;
				break;
			case 25:
				connectOperatorUrl();
				// Forces a repaint after the platform request returns.
				Scale.needsRepaint = true;
				break;
			case 26:
				showMainMenu();
				break;
		}
	}

	/**
	 * Starts menu slide-in animations on a key action, after the base class. In app state 2 the
	 * key goes to the game instead, apart from action 1. The placeItem offsets grow by 75 per
	 * step, and setPanelBounds gets the largest offset plus 250.
	 */
	public final void onKeyAction(int action) {
		super.onKeyAction(action);

		if (GameApp.appState == 2) {
			setPanelBounds(1, 250);
			if (action != 1) {
				GameApp.game.handleKey();
			}

			return;
		}

		switch (action) {
			case 0:
				if (currentScreen instanceof Menu) {
					Menu menu = (Menu) currentScreen;
					menu.layout();
					int i = 0;
					for (i = 0; i < menu.children.size(); i++) {
						MenuItem item = (MenuItem) menu.children.elementAt(i);
						if (menu == mainMenu) {
							// Items go in top-down order: with 8 items the offsets are 0 to 525
							// and the panel bound is 775.
							placeItem(item, 18, i * 75, 250);
						} else {
							placeItem(item, 17, i * 75, 250);
						}
					}

					setPanelBounds(1, ((i - 1) * 75) + 250);
				} else {
					setPanelBounds(1, 0);
				}
				break;
			case 2:
				if (currentScreen instanceof Menu) {
					Menu menu = (Menu) currentScreen;
					menu.layout();
					int i = 0;
					// step is the larger of the selected index and the count minus it. Each other
					// item gets (step - distance) * 75, so far items come first: with 8 items and
					// index 2, step is 6, item 7 gets 75 and item 0 gets 300.
					int step = menu.selectedIndex > menu.children.size() - menu.selectedIndex ? menu.selectedIndex : menu.children.size() - menu.selectedIndex;
					for (i = 0; i < menu.children.size(); i++) {
						MenuItem item = (MenuItem) menu.children.elementAt(i);
						if (menu.selectedIndex != i) {
							int jj = menu.selectedIndex - i < 0 ? -(menu.selectedIndex - i) : menu.selectedIndex - i;
							int place = step - jj;
							placeItem(item, 34, place * 75, 250);
						}
					}

					setPanelBounds(1, (step * 75) + 250);
				} else {
					setPanelBounds(1, 0);
				}
				break;
			case 3:
				if (currentScreen instanceof Menu) {
					Menu menu = (Menu) currentScreen;
					menu.layout();
					int i = 0;
					for (i = 0; i < menu.children.size(); i++) {
						MenuItem item = (MenuItem) menu.children.elementAt(i);
						// Reverse order: the last item gets 0 and the first gets (count - 1) * 75.
						placeItem(item, 33, (menu.children.size() - i - 1) * 75, 250);
					}

					setPanelBounds(1, ((i - 1) * 75) + 250);
				} else {
					setPanelBounds(1, 0);
				}
				break;
		}
	}

	// Inserts '|' line breaks so that each line fits within maxWidth
	public static final String wrapText(Font font, String s, int maxWidth) {
		s = s + "  ";
		int width = maxWidth;
		if (font.stringWidth(s) <= width) {
			return s;
		}

		StringBuffer buffer = new StringBuffer(s);
		buffer.append('|');
		int end = 0;
		int i = 0;
		for (int ptr1 = 0; ptr1 < buffer.length(); ptr1 = end) {
			scan: while (true) {
				if (i < buffer.length() && buffer.charAt(i) != ' ') {
					if (buffer.charAt(i) == '|') {
						// An existing '|' is a forced break: if the line before it fits, the next
						// line starts there.
						if (measureSubstringWithFont(font, buffer.toString(), ptr1, i - ptr1) < width) {
							end = i;
							break;
						}

						int j = i;
						do {
							// A line that cannot hold even one character stops the scan of this
							// line.
							if (j <= ptr1) {
								break scan;
							}
							j--;
						} while (measureSubstringWithFont(font, buffer.toString(), ptr1, j - ptr1) >= width);
						buffer.insert(j, '|');
						break;
					}
				} else {
					// At a space or the end of the buffer, a line that is already too wide breaks
					// at the previous space, tracked in end.
					if (measureSubstringWithFont(font, buffer.toString(), ptr1, i - ptr1) >= width || i >= buffer.length()) {
						buffer.setCharAt(end, '|');
						break;
					}
					end = i;
				}
				i++;
			}
			// The next line starts after the marker that was just placed.
			end++;
			i = end;
		}

		buffer.append('|');
		return buffer.toString();
	}

	/**
	 * Same wrapping as wrapText, measured with smallFont through measureSubstring.
	 */
	public static final String wrapTextWidth(String s, int maxWidth) {
		s = s + "  ";
		int width = maxWidth;
		if (smallFont.stringWidth(s) <= width) {
			return s;
		}

		StringBuffer buffer = new StringBuffer(s);
		buffer.append('|');
		int end = 0;
		int i = 0;
		for (int ptr1 = 0; ptr1 < buffer.length(); ptr1 = end) {
			scan: while (true) {
				if (i < buffer.length() && buffer.charAt(i) != ' ') {
					if (buffer.charAt(i) == '|') {
						if (measureSubstring(buffer.toString(), ptr1, i - ptr1) < width) {
							end = i;
							break;
						}

						int j = i;
						do {
							if (j <= ptr1) {
								break scan;
							}
							j--;
						} while (measureSubstring(buffer.toString(), ptr1, j - ptr1) >= width);
						buffer.insert(j, '|');
						break;
					}
				} else {
					if (measureSubstring(buffer.toString(), ptr1, i - ptr1) >= width || i >= buffer.length()) {
						buffer.setCharAt(end, '|');
						break;
					}
					end = i;
				}
				i++;
			}
			end++;
			i = end;
		}

		buffer.append('|');
		return buffer.toString();
	}

	/**
	 * Width in smallFont as the sum of single-character widths: characters below 0x100 other than
	 * space count their own width, all others count as a space. Widths are per character, so any
	 * pairing between characters is not included.
	 */
	public static final int measureText(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '\u0100' && c != ' ') {
				w += smallFont.stringWidth(c + "");
			} else {
				w += smallFont.stringWidth(" ");
			}
		}

		return w;
	}

	public static final int measureTextWithFont(Font font, String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '\u0100' && c != ' ') {
				w += font.stringWidth(c + "");
			} else {
				w += font.stringWidth(" ");
			}
		}

		return w;
	}

	/**
	 * Measures w characters starting at offset; offset + w must not exceed the string length.
	 */
	public static final int measureSubstring(String s, int offset, int w) {
		return measureText(s.substring(offset, offset + w));
	}

	public static final int measureSubstringWithFont(Font font, String s, int offset, int w) {
		return measureTextWithFont(font, s.substring(offset, offset + w));
	}

	/**
	 * Main-menu text for a carousel index 0 to 7, the same order as the icons in paintScreen;
	 * index 6 is the operator entry, and any other index gives an empty string.
	 */
	public final String menuLabel(int itemIndex) {
		switch (itemIndex) {
			case 0:
				return Strings.text(63) + "";
			case 1:
				return Strings.text(62) + "";
			case 2:
				return Strings.text(261) + "";
			case 3:
				return Strings.text(66) + "";
			case 4:
				return Strings.text(67) + "";
			case 5:
				return Strings.text(68) + "";
			case 6:
				return operatorMenuLabel();
			case 7:
				return Strings.text(69) + "";
		}

		return "";
	}

	/**
	 * Without an operator entry the text for index 6 becomes text 69, the entry that then takes
	 * that place.
	 */
	public final String operatorMenuLabel() {
		if (operatorMode == OPERATOR_OFF || operatorMode == OPERATOR_LOGO) {
			return Strings.text(69) + "";
		} else {
			return operatorMenuName;
		}
	}

	/**
	 * Paints one frame for the current app state. State 1 draws the title, the main-menu icon
	 * carousel or a highlighted sub-menu, the base-class screen and the soft keys; state 0 runs
	 * the intro stages; state 2 draws the game screen, offset for pause. Cheat status, the reset
	 * notice and the about-screen soft keys follow. An exception prints the debugStage last
	 * reached.
	 */
	public final void paintScreen(Graphics graphics) {
		try {
			// Moves the side icons by scrollStep until the shift reaches scaleX(40) either way,
			// then ends the animation so the selection is drawn still again.
			if (scrollDir == 1) {
				if (scrollOffset < Scale.scaleX(40)) {
					scrollOffset = scrollOffset + scrollStep;
				} else {
					scrollDir = 0;
					scrollOffset = 0;
				}
			}

			if (scrollDir == 2) {
				if (scrollOffset > -Scale.scaleX(40)) {
					scrollOffset = scrollOffset - scrollStep;
				} else {
					scrollDir = 0;
					scrollOffset = 0;
				}
			}

			// The icon list is rebuilt each frame: seven icons without an operator link, eight
			// with the operator icon at index 6.
			if ((operatorMode == OPERATOR_OFF) || (operatorMode == OPERATOR_LOGO)) {
				menuItems = new Animation[7];
				menuItems [ 0 ] = quickPlayIcon;
				menuItems [ 1 ] = arcadeIcon;
				menuItems [ 2 ] = highscoreIcon;
				menuItems [ 3 ] = optionsIcon;
				menuItems [ 4 ] = helpIcon;
				menuItems [ 5 ] = aboutIcon;
				menuItems [ 6 ] = quitIcon;
			} else {
				menuItems = new Animation[8];
				menuItems [ 0 ] = quickPlayIcon;
				menuItems [ 1 ] = arcadeIcon;
				menuItems [ 2 ] = highscoreIcon;
				menuItems [ 3 ] = optionsIcon;
				menuItems [ 4 ] = helpIcon;
				menuItems [ 5 ] = aboutIcon;
				menuItems [ 6 ] = gmgIcon;
				menuItems [ 7 ] = quitIcon;
			}

			Menu mmenu = null;
			if (GameApp.appState == 1) {
				debugStage = 1;
				if (currentScreen instanceof Menu) {
					mmenu = (Menu) currentScreen;
				}

				renderMenu(graphics);
				// Sub-menus get a drawn highlight and the main menu's own highlight is turned off;
				// elsewhere it is turned back on.
				if (currentScreen == optionsMenu || currentScreen == selectMenu || currentScreen == settingsMenu) {
					if (mmenu != null) {
						drawMenuHighlight(graphics, mmenu);
					}

					mainMenu.highlight = false;
				} else {
					mainMenu.highlight = true;

					// The whole condition needs currentScreen to be a Menu, because it ends with
					// that test.
					if ((currentScreen != null && currentScreen instanceof Menu || currentScreen == aboutScreen || currentScreen == creditsScreen || currentScreen == helpScreen || currentScreen == instructionsScreen) && currentScreen instanceof Menu) {
						renderGame(graphics);
						drawTitleLogo(graphics);
						int xPos = Scale.width / 6;
						// Carousel of menu icons around the selected entry
						for (int j = 2; j < 5; j++) {
							int halfIndex = j - 2;
							int rotIndex;
							if (scrollDir == 0) {
								// Adding the list length keeps the sum positive before the
								// modulus; directions 1 and 2 shift the index by one so the
								// animation starts from the previous position.
								rotIndex = (mainMenu.selectedIndex + halfIndex + menuItems.length) % menuItems.length;
							} else if (scrollDir == 1) {
								rotIndex = (mainMenu.selectedIndex + halfIndex + menuItems.length + 1) % menuItems.length;
							} else {
								rotIndex = (mainMenu.selectedIndex + halfIndex + menuItems.length - 1) % menuItems.length;
							}

							if (2 == j && scrollDir == 0) {
								menuItems [ rotIndex ].draw(graphics, 0, (Scale.width >> 1) - (menuItems [ rotIndex ].getFrameWidth(0) >> 1), Scale.scaleY(170));
								if (Scale.width < 176) {
									if (Scale.height <= 160) {
										drawCenteredText(graphics, smallFont, menuLabel(rotIndex), (Scale.height >> 1) + 26);
									} else {
										drawCenteredText(graphics, smallFont, menuLabel(rotIndex), (Scale.height >> 1) - 10);
									}
								} else {
									// From 176 pixels wide the label uses the medium font, centred
									// at three sixths of the width.
									drawTextAt(graphics, mediumFont, menuLabel(rotIndex), xPos * 3 - (mediumFont.stringWidth(menuLabel(rotIndex)) >> 1), (Scale.height >> 1) - 10);
								}
							} else if (Scale.height < 160) {
								// Side icons use frame 1 at xPos times (j + 1), shifted by
								// scrollOffset during the animation.
								menuItems [ rotIndex ].draw(graphics, 1, xPos * (j + 1) - (menuItems [ rotIndex ].getFrameWidth(1) >> 1) + scrollOffset, Scale.scaleY(160));
							} else {
								menuItems [ rotIndex ].draw(graphics, 1, xPos * (j + 1) - (menuItems [ rotIndex ].getFrameWidth(1) >> 1) + scrollOffset, Scale.scaleY(180));
							}
						}

						// Draws the two icons before the selection at the first and second sixths,
						// plus the selection again. With 7 icons and index 0, the offsets -2, -1,
						// 0 give icons 5, 6, 0.
						for (int j2 = 0; j2 < 3; j2++) {
							int halfIndex = j2 - 2;
							int rotIndex;
							if (scrollDir == 0) {
								rotIndex = (mainMenu.selectedIndex + halfIndex + menuItems.length) % menuItems.length;
							} else if (scrollDir == 1) {
								rotIndex = (mainMenu.selectedIndex + halfIndex + menuItems.length + 1) % menuItems.length;
							} else {
								rotIndex = (mainMenu.selectedIndex + halfIndex + menuItems.length - 1) % menuItems.length;
							}

							if (2 == j2 && scrollDir == 0) {
								menuItems [ rotIndex ].draw(graphics, 0, (Scale.width >> 1) - (menuItems [ rotIndex ].getFrameWidth(0) >> 1), Scale.scaleY(170));
							} else {
								menuItems [ rotIndex ].draw(graphics, 1, xPos * (j2 + 1) - (menuItems [ rotIndex ].getFrameWidth(1) >> 1) + scrollOffset, Scale.scaleY(180));
							}
						}

						// Text 64 wraps when wider than the screen minus three button icons,
						// otherwise it is centred near the bottom.
						if (smallFont.stringWidth(Strings.text(64) + "") > Scale.width - buttonIcon.getWidth(0) * 3) {
							String draw = wrapTextWidth(Strings.text(64) + "", Scale.width - buttonIcon.getWidth(0));
							drawWrappedTextAt(graphics, smallFont, draw, Scale.height - 28);
						} else {
							drawCenteredText(graphics, smallFont, Strings.text(64) + "", Scale.height - 14);
						}

						drawSoftKeys(graphics, 1, 0, 0, 0xffffff);
					}
				}

				// The title background covers the menu until the wipe passes the screen width.
				if (gameState > stateIdle && slideX < Scale.width) {
					titleBackground.draw(graphics, 0, Scale.width - titleBackground.getWidth(0) >> 1, Scale.height - titleBackground.getHeight(0) >> 1);
					if (gameState == 2) {
						drawTitleLogo(graphics);
					}
				}

				super.paintScreen(graphics);
				// gameState 2 adds the title logo on most info and menu screens and picks the soft
				// keys for the current screen.
				if (gameState == 2) {
					if (currentScreen == instructionsScreen || currentScreen == creditsScreen || currentScreen == helpScreen || currentScreen == aboutScreen || currentScreen == messageBox || currentScreen == optionsMenu || currentScreen == selectMenu) {
						drawTitleLogo(graphics);
					}

					if (currentScreen != mainMenu) {
						if (currentScreen != selectMenu) {
							if (currentScreen == gameScreen) {
								drawVersusPanel(graphics, false);
							} else if (currentScreen == messageBox) {
								if (isToggled) {
									drawSoftKeys(graphics, 1, 0, 0, 0xffffff);
								} else {
									drawSoftKeys(graphics, 1, 1, 0, 0xffffff);
								}
							} else if (currentScreen == optionsMenu
									&& (optionsMenu.focusedItem() == settingsItem || optionsMenu.focusedItem() == versusItem || optionsMenu.focusedItem() == soundToggleItem || optionsMenu.focusedItem() == vibrateToggleItem)) {
								drawSoftKeys(graphics, 1, 2, 0, 0xffffff);
							} else if (currentScreen == settingsMenu) {
								drawSoftKeys(graphics, 1, 2, 0, 0xffffff);
							}
						} else {
							drawSoftKeys(graphics, 1, 2, 0, 0xffffff);
						}
					}

					if (currentScreen == instructionsScreen) {
						drawCenteredText(graphics, mediumFont, Strings.text(27) + "", Scale.scaleY(92));
					}
				}
			} else if (GameApp.appState == 0) {
				debugStage = 2;
				// Stage 0 only moves to stage 1, one frame later.
				if (introStep == 0) {
					introStep++;
				} else if (introStep == 1) {
					debugStage = 21;
					// The player logo stays for 100 frames as introY counts down; then introY is
					// set to the screen height for stage 2.
					if (introY > 0) {
						introY--;
					} else {
						introY = Scale.height;
						introStep++;
					}

					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, Scale.width, Scale.height);
					graphics.drawImage(playerLogoImage, Scale.width / 2 - playerLogoImage.getWidth() / 2, Scale.height / 2 - playerLogoImage.getHeight() / 2, 0);
				} else if (introStep == 2) {
					debugStage = 22;
					debugStage = 222;
					// The shine image climbs 8 pixels per frame from the screen height until it is
					// above minus the splash height, over a black background with the splash
					// centred.
					if (introY > 0 - splashImage.getHeight()) {
						introY = introY - 8;
						graphics.setColor(0);
						graphics.fillRect(0, 0, Scale.width, Scale.height);
						graphics.drawImage(slgShineImage, Scale.width / 2 - slgShineImage.getWidth() / 2, introY, 0);
						graphics.drawImage(splashImage, Scale.width / 2 - splashImage.getWidth() / 2, Scale.height / 2 - splashImage.getHeight() / 2, 0);
					} else {
						introStep++;
						introY = 60;
					}
				} else if (introStep == 3) {
					// The operator logo shows only in logo mode and until showLogo is cleared; its
					// file is loaded again each frame. When it cannot be loaded, the text from
					// drawOperatorMessage is drawn instead.
					if (operatorMode == OPERATOR_LOGO) {
						if (showLogo) {
							operatorLogo = readAppProperty("Operator-Logo");
							if (operatorLogo == null) {
								operatorLogo = "gmg.png";
							}

							operatorLogoImage = Anim.loadImage("/" + operatorLogo);
							if (operatorLogoImage == null) {
								drawOperatorMessage(graphics);
							} else {
								graphics.drawImage(operatorLogoImage, Scale.width / 2 - operatorLogoImage.getWidth() / 2, Scale.height / 2 - operatorLogoImage.getHeight() / 2, 0);
							}

							if (elapsedTime > 500) {
								String tempStr = wrapTextWidth(Strings.text(1) + "", Scale.width - 16);
								drawWrappedTextAt(graphics, smallFont, tempStr, Scale.height - smallFont.getHeight() * 2);
							}
						} else {
							introStep++;
						}
					} else {
						introStep++;
					}
				} else {
					debugStage = 24;
					// The image loaded in initGame is dropped once the intro reaches the title.
					if (cashmereImage != null) {
						cashmereImage = null;
					}

					renderMenu(graphics);
					if (elapsedTime > 500) {
						String draw = wrapTextWidth(Strings.text(1) + "", Scale.width - 16);
						drawWrappedTextAt(graphics, smallFont, draw, Scale.height - smallFont.getHeight() * 2);
					}
				}
			} else if (GameApp.appState == 2) {
				debugStage = 3;
				// While paused, a region of sheetImage is drawn at the scroll widget's position,
				// and the same translation stays in place while the game screen paints.
				if (paused) {
					graphics.translate(scrollWidget.bounds.x, scrollWidget.bounds.y);
					try {
						graphics.drawRegion(sheetImage, sheetRegion.x, sheetRegion.y, sheetRegion.width, sheetRegion.height, 0, sheetRegion.x, sheetRegion.y, Graphics.TOP | Graphics.LEFT);
					} catch (Exception ex) {
					}

					graphics.translate(Resources.translateX, Resources.translateY);
				}

				debugStage = 31;
				debugStage = 32;
				currentScreen.paint(graphics);
				debugStage = 33;
				// Undoes both translations so later drawing uses screen coordinates.
				if (paused) {
					graphics.translate( - Resources.translateX, - Resources.translateY);
					graphics.translate( - scrollWidget.bounds.x, - scrollWidget.bounds.y);
				}

				debugStage = 34;
			}

			graphics.setColor(0);
			// Cheat status lines shown for messageTimer frames after a cheat key.
			if (messageTimer > 0) {
				if (GameApp.alwaysDraw) {
					drawTextAt(graphics, smallFont, "Always DRAW", 2, 2);
				} else if (GameApp.alwaysWin) {
					drawTextAt(graphics, smallFont, "Always WIN", 2, 2);
				} else if (GameApp.alwaysLose) {
					drawTextAt(graphics, smallFont, "Always LOSE", 2, 2);
				} else if (!GameApp.alwaysLose && !GameApp.alwaysWin && !GameApp.alwaysDraw) {
					drawTextAt(graphics, smallFont, "Regular Scoring", 2, 2);
				}

				if (GameApp.blingUnlocked) {
					drawTextAt(graphics, smallFont, "Bling UNLOCKED", 2, 12);
				}

				if (GameApp.levelsUnlocked) {
					drawTextAt(graphics, smallFont, "Levels UNLOCKED", 2, 22);
				}

				messageTimer--;
			}

			debugStage = 35;
			// clearBackground starts as true; renderMenu clears it once the title is drawn. While
			// it stays true, suspendGame runs every frame.
			if (clearBackground) {
				Application.suspendGame();
			}

			debugStage = 36;
			// Shows text 268 over the game scene for the frames left after a full reset.
			if (flashTimer > 0) {
				flashTimer = flashTimer - 1;
				renderGame(graphics);
				drawCenteredText(graphics, smallFont, Strings.text(268) + "", Scale.scaleY(20));
			}

			debugStage = 37;
		} catch (Exception ex) {
			System.out.println("PROBLEM:" + debugStage);
			ex.printStackTrace();
		}

		// Outside the try, so these soft keys are drawn even if the frame failed.
		if (currentScreen == aboutScreen || currentScreen == creditsScreen || currentScreen == helpScreen) {
			drawSoftKeys(graphics, 0, 2, 0, 0xffffff);
		}

		if (Animation.clipDirty) {
			graphics.setClip(0, 0, Scale.width * 2, Scale.height * 2);
			Animation.clipDirty = false;
		}
	}

	/**
	 * Draws the versus header with the first character's portrait, its name followed by "-vs-",
	 * the current table side between arrows and text 64 at the bottom. The bool argument also
	 * draws the game scene first.
	 */
	public final void drawVersusPanel(Graphics graphics, boolean bool) {
		if (bool) {
			renderGame(graphics);
		}

		drawCenteredText(graphics, mediumFont, CharacterSelect.getCharacterName(GameApp.selectedCharacters[0]) + " -vs-", Scale.scaleY(16) + CharacterSelect.portrait.getFrameHeight(0));
		CharacterSelect.portrait.draw(graphics, GameApp.selectedCharacters [ 0 ], (Scale.width >> 1) - (CharacterSelect.portrait.getFrameWidth(0) >> 1), Scale.scaleY(16));
		drawSoftKeys(graphics, 0, 2, 0, 0xffffff);
		if (versusSide == 0) {
			drawCenteredText(graphics, smallFont, "< " + Strings.text(63) + "" + " >", Scale.scaleY(16) + CharacterSelect.portrait.getFrameHeight(0) + mediumFont.getHeight());
		} else {
			drawCenteredText(graphics, smallFont, "< " + Strings.text(62) + "" + " >", Scale.scaleY(16) + CharacterSelect.portrait.getFrameHeight(0) + mediumFont.getHeight());
		}

		if (smallFont.stringWidth(Strings.text(64) + "") > Scale.width - buttonIcon.getWidth(0) * 3) {
			String draw = wrapTextWidth(Strings.text(64) + "", Scale.width - buttonIcon.getWidth(0));
			drawWrappedTextAt(graphics, smallFont, draw, Scale.height - 28);
		} else {
			drawCenteredText(graphics, smallFont, Strings.text(64) + "", Scale.height - 14);
		}
	}

	/**
	 * Centres text by its measured width: on a 176-pixel screen a 60-pixel string starts at 58.
	 */
	public static final void drawCenteredText(Graphics graphics, Font font, String text, int y) {
		short w = font.stringWidth(text);
		font.drawString(graphics, text, (Scale.width - w) / 2, y, Scale.textAnchor);
	}

	/**
	 * Sets the toggle frame from a stored option (0 on, 1 off) and rebuilds the labels;
	 * refreshMenuText creates a new toggle from vibrateEnabled, so the row shows the flag rather
	 * than this value.
	 */
	public static final void setVibrateOption(int option) {
		vibrateToggle.state = option;
		refreshMenuText();
	}

	public static final void setSoundOption(int option) {
		soundToggle.state = option;
		refreshMenuText();
	}

	/**
	 * Splits text made by wrapText at each '|' and at its last character, keeping the '|' in each
	 * piece, and draws the pieces in smallFont from (x, y) down, one font height apart. The text
	 * must split into at most 16 pieces, the size of newValues.
	 */
	public static final void drawWrappedText(Graphics graphics, Font font, String text, int x, int y) {
		int [ ] newValues = new int[16];
		String[] newString;
		int offset = 0;
		int pos = 0;
		int cur = 0;
		int length = text.length();

		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '|' || i == length - 1) {
				newValues [ pos++ ] = i;
			}
		}

		newString = new String[pos];
		for (int i = 0; i < newString.length; i++) {
			cur = newValues [ i ];
			newString [ i ] = text.substring(offset, cur + 1);
			offset = cur + 1;
			drawTextAt(graphics, smallFont, newString [ i ], x, y);
			y += font.getHeight();
		}
	}

	/**
	 * Same splitting as drawWrappedText, but each piece is centred across the screen; x is used as
	 * the Y of the first line.
	 */
	public static final void drawWrappedTextAt(Graphics graphics, Font font, String text, int x) {
		int [ ] newValues = new int[16];
		String[] newString;
		int offset = 0;
		int pos = 0;
		int cur = 0;
		int length = text.length();

		for (int i = 0; i < length; i++) {
			char c = text.charAt(i);
			if (c == '|' || i == length - 1) {
				newValues [ pos++ ] = i;
			}
		}

		newString = new String[pos];
		for (int i = 0; i < newString.length; i++) {
			cur = newValues [ i ];
			newString [ i ] = text.substring(offset, cur + 1);
			offset = cur + 1;
			drawCenteredText(graphics, font, newString [ i ], x);
			x += font.getHeight();
		}
	}

	public static final void drawTextAt(Graphics graphics, Font arg1, String arg2, int x, int y) {
		arg1.drawString(graphics, arg2, x, y, Scale.textAnchor);
	}

	/**
	 * Draws a gold box with a white outline around the selected item of menu, wider and taller
	 * from 160 pixels of height up. menu.selectedIndex must index an existing child.
	 */
	public final void drawMenuHighlight(Graphics graphics, Menu menu) {
		Vector items = menu.children;
		for (int i = 0; i < items.size() - 1; i++) {
			MenuItem item = (MenuItem) items.elementAt(i);
			if (!item.hidden && item.selectable) {
				items.elementAt(i + 1);
			}
		}

		MenuItem item = (MenuItem) items.elementAt(menu.selectedIndex);
		Bounds bounds = item.bounds;
		if (Animation.clipDirty) {
			graphics.setClip(0, 0, Scale.width * 2, Scale.height * 2);
			Animation.clipDirty = false;
		}

		if (Scale.height < 160) {
			graphics.setColor(0xa98f35);
			graphics.fillRect(bounds.x - 2, bounds.y, bounds.width + 2, bounds.height);
		} else {
			graphics.setColor(0xa98f35);
			graphics.fillRect(bounds.x - 3, bounds.y - 1, bounds.width + 5, bounds.height + 3);
		}

		graphics.setColor(0xffffff);
		graphics.drawRect(bounds.x - 2, bounds.y, bounds.width + 2, bounds.height);
	}

	/**
	 * Draws soft-key boxes in the bottom corners: the first int at 1 draws the left one, the
	 * second int at 1 or 2 draws the right one with button frame 1 or 9. The third int fills the
	 * boxes and the fourth outlines them; the colour ends at the fill value.
	 */
	public static final void drawSoftKeys(Graphics arg1, int arg2, int arg3, int arg4, int arg5) {
		if (Animation.clipDirty) {
			arg1.setClip(0, 0, Scale.width * 2, Scale.height * 2);
			Animation.clipDirty = false;
		}

		// Boxes are sized from the button icon plus 2 pixels.
		int height = buttonIcon.getHeight(0) + 2;
		int width = buttonIcon.getWidth(0) + 2;
		if (arg2 == 1) {
			arg1.setColor(arg4);
			arg1.fillRect(0, Scale.height - height - 2, width + 2, height + 2);
			arg1.setColor(arg5);
			arg1.drawRect( -1, Scale.height - height - 2, width + 2 + 1, height + 2);
			buttonIcon.draw(arg1, 0, 2, Scale.height - height);
			arg1.setColor(arg4);
		}

		if (arg3 > 0) {
			arg1.setColor(arg4);
			arg1.fillRect(Scale.width - width - 3, Scale.height - height - 2, width + 3, height + 4);
			arg1.setColor(arg5);
			arg1.drawRect(Scale.width - width - 3, Scale.height - height - 2, width + 3, height + 4);
			if (arg3 == 2) {
				buttonIcon.draw(arg1, 9, Scale.width - width, Scale.height - height);
			} else if (arg3 == 1) {
				buttonIcon.draw(arg1, 1, Scale.width - width, Scale.height - height);
			}

			arg1.setColor(arg4);
		}
	}

	/**
	 * Writes in this order: the cheat flag, every bling level, every level score, saved progress,
	 * saved record, the vibrate flag, then the win and loss totals, all as ints. loadState reads
	 * the same order, and both loops use the current array lengths, so the arrays must keep their
	 * size between saving and loading.
	 */
	public final void saveState(DataOutputStream out) {
		try {
			if (Scale.cheatsEnabled) {
				out.writeInt(1);
			} else {
				out.writeInt(0);
			}

			for (int i = 0; i < GameApp.blingLevels.length; i++) {
				out.writeInt(GameApp.blingLevels [ i ]);
			}

			for (int i = 0; i < GameApp.levelScores.length; i++) {
				out.writeInt(GameApp.levelScores [ i ]);
			}

			out.writeInt(GameApp.savedProgress);
			out.writeInt(GameApp.savedRecord);
			out.writeInt(vibrateEnabled ? 1 : 0);
			out.writeInt(GameApp.totalWins);
			out.writeInt(GameApp.totalLosses);
		} catch (Exception ex1) {
			Exception ex = ex1;
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the saveState layout back into the same fields. If the stream ends or fails partway,
	 * the exception is printed and the fields read before it keep their new values.
	 */
	public final void loadState(DataInputStream in) throws IOException {
		try {
			int bool = in.readInt();
			if (bool == 1) {
				Scale.cheatsEnabled = true;
			} else {
				Scale.cheatsEnabled = false;
			}

			for (int i = 0; i < GameApp.blingLevels.length; i++) {
				GameApp.blingLevels [ i ] = in.readInt();
			}

			for (int i = 0; i < GameApp.levelScores.length; i++) {
				GameApp.levelScores [ i ] = in.readInt();
			}

			GameApp.savedProgress = in.readInt();
			GameApp.savedRecord = in.readInt();
			vibrateEnabled = in.readInt() == 1;
			GameApp.totalWins = in.readInt();
			GameApp.totalLosses = in.readInt();
		} catch (Exception ex1) {
			Exception ex = ex1;
			ex.printStackTrace();
		}
	}

	/**
	 * Cheat keys while cheats are enabled. Key 4096 first turns sound on and resets to the title
	 * on any screen; the other keys only act on the main menu. There 4096 cycles the forced result
	 * through win, lose, draw and none, key 1 toggles bling, and key 8 toggles unlocked levels,
	 * each showing the status for 90 frames.
	 */
	public final void handleCheats() {
		if (Scale.wasPressed(4096)) {
			soundEnabled = true;
			Application.suspendGame();
			soundToggle.state = soundEnabled ? 0 : 1;
			Clock.setEnabled(soundEnabled);
			resetGameState();
		}

		if (currentScreen != mainMenu) {
			return;
		}

		if (Scale.wasPressed(4096)) {
			if (GameApp.alwaysWin) {
				GameApp.alwaysWin = false;
				GameApp.alwaysLose = true;
				GameApp.alwaysDraw = false;
			} else if (GameApp.alwaysLose) {
				GameApp.alwaysWin = false;
				GameApp.alwaysLose = false;
				GameApp.alwaysDraw = true;
			} else if (GameApp.alwaysDraw) {
				GameApp.alwaysWin = false;
				GameApp.alwaysLose = false;
				GameApp.alwaysDraw = false;
			} else {
				GameApp.alwaysWin = true;
				GameApp.alwaysLose = false;
				GameApp.alwaysDraw = false;
			}

			messageTimer = 90;
		}

		if (Scale.wasPressed(1)) {
			GameApp.blingUnlocked = !GameApp.blingUnlocked;
			if (GameApp.blingUnlocked) {
				// Turning bling on sets the first eight bling levels to 3; the array needs at
				// least eight entries.
				GameApp.blingLevels [ 0] = 3;
				GameApp.blingLevels [ 1] = 3;
				GameApp.blingLevels [ 2] = 3;
				GameApp.blingLevels [ 3] = 3;
				GameApp.blingLevels [ 4] = 3;
				GameApp.blingLevels [ 5] = 3;
				GameApp.blingLevels [ 6] = 3;
				GameApp.blingLevels [ 7] = 3;
			}

			messageTimer = 90;
		}

		if (Scale.wasPressed(8)) {
			GameApp.levelsUnlocked = !GameApp.levelsUnlocked;
			if (GameApp.levelsUnlocked) {
				GameApp.unlockAllLevels();
			}

			messageTimer = 90;
		}
	}

	/**
	 * Fills the score table from the arcade scores when side equals sessionMode and from the
	 * quick-play scores otherwise, then shows the versus screen.
	 */
	public final void loadLevelIfReady(int level, int side) {
		if (side == sessionMode) {
			fillScoreTable(level, GameApp.arcadeScores);
		} else {
			fillScoreTable(level, GameApp.quickPlayScores);
		}

		showScreen(gameScreen, true);
	}
}
