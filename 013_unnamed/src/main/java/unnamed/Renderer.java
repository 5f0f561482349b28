/*
 * Runs the game's front end: the startup intro, the main-menu icon carousel, the option, help and
 * credits screens, the team statistics grid, the operator "more games" link and the saved settings
 * block. Most state is static or lives in GameApp, and load() fills the fonts, sprites and menus
 * that the drawing and input methods read directly. Each frame, update() handles keys and title
 * progress, and drawFrame() draws according to GameApp.state: 0 runs the intro stages, 1 draws the
 * carousel and menu overlays, and 2 paints the current screen. Dialog choices come back as
 * numbered commands through handleCommand. saveState and loadState write and read the same fixed
 * sequence of ints.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Overrides BaseScreen's update, draw, pointer, layout and command hooks. Most fields are static
 * so other classes can reach them, and instance points at the most recently constructed renderer.
 */
public final class Renderer extends BaseScreen {
	public static Renderer instance;
	/**
	 * When true, help and text screens get soft-key set 2 instead of 1, and the credits get
	 * soft-key set 0 and an extra completion line.
	 */
	public static boolean gameCompleted = false;
	public static boolean showPromo = false;
	public static boolean musicOn = false;
	public static boolean vibrationOn = true;
	/**
	 * Mode handed to startMode by commands 13 and 16. It is set to challengeMode when a saved game
	 * exists but no challenge has started, and reset to -1 by command 23; startMode routes -1 to
	 * its default branch.
	 */
	public static int pendingAction = -1;
	/**
	 * Added to mainMenu only by setupMoreGames, in operator modes 1 and 2, and only when both the
	 * menu name and the URL are non-empty. onItemSelected compares the selected item against this
	 * object.
	 */
	public static MenuItem moreGamesItem = new MenuItem(true);
	/**
	 * Read from the JAD in setupMoreGames. Mode 0 means no operator link. Modes 1 and 2 add the
	 * menu item and open operatorUrl, and mode 1 also exits after a successful request. Mode 3
	 * shows the operator logo during the intro and a message dialog instead of a menu item.
	 */
	public static int operatorMode = 0;
	/**
	 * These five strings are filled by loadOperatorProperties and getProperty from the JAD. The
	 * prompt, message and menu name are stored uppercased.
	 */
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenuName = null;

	/**
	 * Characters after which an operator URL may be broken onto a new line; nextSeparator returns
	 * the nearest of them.
	 */
	public String[] urlSeparators = new String[] { "/", "?", "." };

	public static Menu mainMenu = new Menu();
	public static Menu optionsMenu;
	public static Menu helpMenu;
	public static Menu statsMenu;
	public static Menu spareMenu;

	/**
	 * Holds the versus header and the three team statistics text boxes. setupGrid fills it and
	 * showTeamStats lays it out.
	 */
	public static Grid gameGrid;
	private static TextBox vsText;
	private static TextBox numberText;
	private static TextBox valueText;
	private static TextBox labelText;

	/**
	 * Rebuilt on every drawFrame: eight entries in operator modes 1 and 2, seven otherwise. The
	 * order matches menuLabel, so index 6 is the more-games icon, or in the seven-entry form the
	 * quit icon, which menuLabel(6) then also names "Quit".
	 */
	public Sprite[] menuIcons;

	/**
	 * Intro progress while GameApp.state is 0. drawFrame moves it from 0 through 3, each stage
	 * advancing when its animation or logo ends. At 4, updateTitle waits for key 16 before leaving
	 * the title.
	 */
	public byte introStage = 0;

	private static HelpScreen controlsScreen;
	private static HelpScreen howToPlayScreen;
	private static HelpScreen aboutScreen;
	public static TextBox creditsScreen;

	public static Sprite turntable;
	public static Sprite congratsIcon;
	public static Sprite titleBackground;
	public static Sprite titleLogo;
	public static Sprite leftArrow;
	public static Sprite rightArrow;
	public static Sprite miamiIcon;
	public static Sprite losAngelesIcon;
	public static Sprite chicagoIcon;
	public static Sprite newYorkIcon;
	public static Sprite handIcon;
	public static Sprite mapIcon;
	public static Sprite streetScroll;
	public static Sprite scrollStrip;
	public static Sprite quickPlayIcon;
	public static Sprite arcadeIcon;
	public static Sprite optionsIcon;
	public static Sprite aboutIcon;
	public static Sprite helpIcon;
	public static Sprite quitIcon;
	public static Sprite highscoreIcon;
	public static Sprite gmgIcon;

	public Image shineImage;
	public Image splashImage;
	public Image cashmereImage;
	public Image plrLogoImage;
	public Image operatorLogoImage;

	public static MenuItem quickPlayItem;
	public static MenuItem challengeItem;
	public static MenuItem challengeAltItem;
	private static MenuItem optionsItem;
	private static MenuItem helpItem;
	private static MenuItem quitItem;
	private static MenuItem optionsTitle;
	private static MenuItem soundItem;
	private static MenuItem vibrationItem;
	private static TextLabel soundLabel;
	private static IconSprite soundIcon;
	private static TextLabel vibrationLabel;
	private static IconSprite vibrationIcon;
	private static MenuItem resetItem;
	private static MenuItem helpTitle;
	private static MenuItem controlsItem;
	private static MenuItem howToPlayItem;
	private static MenuItem creditsItem;
	private static MenuItem aboutItem;

	public static SpriteSheet menuSheet;

	/**
	 * Given the values 0, 1 and 2 in the static block and compared with renderState. update runs
	 * the title logic only while renderState is not 2.
	 */
	public static int stateHidden;
	public static int stateTitle;
	public static int stateMenu;

	public static int renderState;

	/**
	 * Arguments for startMode; cases 0 and 1 there take the same path.
	 */
	public static int quickPlayMode;
	public static int challengeMode;

	/**
	 * bottomY is the screen height minus lineHeight, set in load. menuY and menuHeight copy
	 * mainMenu's bounds so the other menus and help screens share them.
	 */
	public static short bottomY;
	public static short menuY;
	public static short menuHeight;

	/**
	 * One random streak length per screen row, between scaleX(25) and scaleX(50) inclusive, used
	 * by drawBackground for the sliding streaks.
	 */
	public short[] streakLengths = new short[Metrics.screenHeight];

	public static RandomSource random;

	/**
	 * Cleared once drawBackground draws the backdrop or the turntable. While it stays true,
	 * drawFrame clears the whole screen at the end of every frame.
	 */
	public boolean clearNeeded = true;
	public boolean hideLogo = false;

	/**
	 * Frames left to show the cheat status text. handleCheats sets it to 90 and drawFrame counts
	 * it down.
	 */
	public int cheatTimer = 0;
	public int savedChoice = 0;

	/**
	 * Milliseconds, stepped back by 1000 once it passes 1000. Text drawn only when it exceeds 500
	 * therefore blinks about once a second.
	 */
	private static int blinkTimer;

	/**
	 * Eased toward screenWidth + 8 by half the remaining gap per frame in drawBackground. With
	 * screenWidth 240 it goes 0, 124, 186, 217, 232, 240, so after five frames slideX <
	 * screenWidth is false and the slide overlays stop.
	 */
	public int slideX = 0;
	/**
	 * Counts down from 100 frames in intro stage 1, then holds the shine image's y position in
	 * stage 2.
	 */
	public int introY = 100;

	/**
	 * Frames left to show the "Game Data Reset" banner; command 23 sets it to 60.
	 */
	private int resetTimer = 0;

	/**
	 * Horizontal carousel nudge. bounceDir 1 adds bounceStep each frame up to scaleX(40), and
	 * bounceDir 2 subtracts down to -scaleX(40); at the limit drawFrame snaps both back to 0. With
	 * scaleX(4) = 4 and scaleX(40) = 40, a nudge lasts ten frames plus the reset frame.
	 */
	public int bounceOffset = 0;
	public byte bounceDir = 0;
	private final int bounceStep = Metrics.scaleX(4);

	/**
	 * 0 selects quick play and 1 selects challenge on the team grid. Keys 2 and 4 toggle it in
	 * update, and setupTeams picks the matching stats table.
	 */
	public int gameMode = 0;

	/**
	 * Checkpoint value written at steps through drawFrame; its catch prints the value so a failing
	 * draw can be located.
	 */
	public int debugStep = 0;

	/**
	 * Cleared by key 16 during intro stage 3 in operator mode 3, which ends the operator logo
	 * screen.
	 */
	public boolean showLogo = true;

	static {
		// Builds the menus, items and text screens when the class loads, so load() and the static
		// helpers can fill them. Items tied to optionsMenu, helpMenu or a help screen receive that
		// object, while plain action items get a boolean.
		new Menu();
		optionsMenu = new Menu();
		helpMenu = new Menu();
		new Menu();
		statsMenu = new Menu();
		spareMenu = new Menu();
		gameGrid = new Grid(5);
		vsText = new TextBox();
		numberText = new TextBox();
		valueText = new TextBox();
		labelText = new TextBox();
		new MenuItem(spareMenu);
		new Menu();
		controlsScreen = new HelpScreen();
		howToPlayScreen = new HelpScreen();
		aboutScreen = new HelpScreen();
		creditsScreen = new TextBox();
		new MenuItem(false);
		new MenuItem(true);
		quickPlayItem = new MenuItem(true);
		challengeItem = new MenuItem(true);
		challengeAltItem = new MenuItem(true);
		optionsItem = new MenuItem(optionsMenu);
		new MenuItem(statsMenu);
		helpItem = new MenuItem(helpMenu);
		quitItem = new MenuItem(true);
		new MenuItem(true);
		optionsTitle = new MenuItem(false);
		soundItem = new MenuItem(true);
		vibrationItem = new MenuItem(true);
		resetItem = new MenuItem(true);
		helpTitle = new MenuItem(false);
		controlsItem = new MenuItem(controlsScreen);
		howToPlayItem = new MenuItem(howToPlayScreen);
		creditsItem = new MenuItem(creditsScreen);
		aboutItem = new MenuItem(aboutScreen);
		// The render-state and mode constants are assigned here, not at their declarations.
		// renderState itself starts at 0, the hidden value.
		stateHidden = 0;
		stateTitle = 1;
		stateMenu = 2;
		quickPlayMode = 0;
		challengeMode = 1;
		random = new RandomSource();
		blinkTimer = 0;
	}

	/*
	 * Fallback screen when the operator logo is missing: message and wrapped URL
	 */
	private void drawOperatorMessage(Graphics g) {
		try {
			String url = operatorUrl == null ? null : operatorUrl.toUpperCase();
			// firstLine collects every URL piece but the last, each followed by a space;
			// secondLine receives the final piece.
			String firstLine = "";
			String secondLine = "";
			g.setColor(16777215);
			g.fillRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);
			if (smallFont.stringWidth(operatorMessage) > Metrics.screenWidth - buttonIcons.width(0)) {
				String wrappedString = wrapSmall(operatorMessage, Metrics.screenWidth - buttonIcons.width(0));
				drawParagraph(g, smallFont, wrappedString, (Metrics.screenHeight >> 1) - 55);
			} else {
				drawCentered(g, smallFont, operatorMessage, (Metrics.screenHeight >> 1) - 35);
			}
			// Split the URL at separators so that each part fits the screen width
			while (url != null) {
				// The inner loop keeps the furthest separator whose prefix still fits. Example:
				// for "ABC/DEF?GH", if "ABC/DEF" fits but the whole does not, lastFit becomes 7,
				// firstLine gets "ABC/DEF? " and the loop continues with "GH", which becomes
				// secondLine.
				int separator = nextSeparator(url, 0);
				int lastFit = -1;
				for (; separator != -1 && smallFont.stringWidth(url.substring(0, separator)) < Metrics.screenWidth - Metrics.scaleX(16); separator = nextSeparator(url, separator)) {
					lastFit = separator;
				}
				// A break happens only when a separator fits and the remainder is too wide.
				// Otherwise the remainder is kept whole, even if it has no separator and
				// overflows.
				if (lastFit != -1 && smallFont.stringWidth(url) > Metrics.screenWidth - Metrics.scaleX(16)) {
					firstLine = firstLine + url.substring(0, lastFit + 1) + " ";
					secondLine = url = url.substring(lastFit + 1, url.length());
					continue;
				}
				secondLine = url;
				url = null;
			}
			drawCentered(g, smallFont, firstLine, (Metrics.screenHeight >> 1) - 10);
			drawCentered(g, smallFont, secondLine, (Metrics.screenHeight >> 1) + 10);
		} catch (Exception ex) {
		}
	}

	private void showOperatorPrompt() {
		// Modes 1 and 2 ask before opening the link, mode 3 only shows the operator message, and
		// mode 0 does nothing.
		if (operatorMode != 1 && operatorMode != 2) {
			if (operatorMode == 3) {
				showOperatorMessage(false);
			}
			return;
		}
		if (operatorPrompt != null && operatorPrompt.length() != 0) {
			// Command 25 is the same one run directly below when there is no prompt; handleCommand
			// maps it to openOperatorUrl.
			showDialog("", 25, 4, true);
			textBox.clear();
			textBox.append(labelFont, operatorPrompt);
			textBox.show();
			return;
		}
		handleCommand(25);
	}

	private void openOperatorUrl() {
		// Sound is stopped before handing the URL to the platform.
		Sound.stop();
		try {
			System.out.println("Attempting to connect to: " + operatorUrl);
			// A true result only means platformRequest returned without throwing.
			if (openUrl(operatorUrl)) {
				// In mode 1, command 3 exits the application after the request; mode 2 stays in
				// the game.
				if (operatorMode == 1) {
					System.out.println("Connected OK, quitting...");
					handleCommand(3);
				}
			} else if (operatorMessage != null && operatorMessage.length() != 0) {
				System.out.println("Failed to connect, showing error message...");
				showOperatorMessage(false);
			}
		} catch (Exception ex) {
			System.out.println("Exception reading app property: " + ex);
			// Any exception, including a null URL, also exits through command 3.
			handleCommand(3);
		}
	}

	/*
	 * Operator-Mode (or GameLinkEnabled) from the JAD selects how the get-more-games link behaves
	 */
	private void setupMoreGames() {
		String mode;
		if ((mode = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode")) != null) {
			// Digits are tested in the order 0, 1, 2, 3, so a value containing several takes the
			// first one matched; "13" gives mode 1. A value with none of them leaves operatorMode
			// unchanged.
			if (mode.indexOf("0") != -1) {
				operatorMode = 0;
			} else if (mode.indexOf("1") != -1) {
				operatorMode = 1;
			} else if (mode.indexOf("2") != -1) {
				operatorMode = 2;
			} else if (mode.indexOf("3") != -1) {
				operatorMode = 3;
			}
		} else {
			String linkEnabled;
			// GameLinkEnabled is consulted only when Operator-Mode is absent; any of the three
			// spellings of true selects mode 2.
			if ((linkEnabled = ((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled")) != null
					&& (linkEnabled.indexOf("TRUE") != -1 || linkEnabled.indexOf("True") != -1
					|| linkEnabled.indexOf("true") != -1)) {
				operatorMode = 2;
			}
		}
		if (operatorMode != 0) {
			loadOperatorProperties();
			operatorLogo = getProperty("Operator-Logo");
			if (operatorLogo == null) {
				// Without an Operator-Logo property the logo file falls back to gmg.png.
				operatorLogo = "gmg.png";
			}
			if (operatorMode == 3) {
				// In mode 3 the logo is loaded now, and if logoImage is still null afterwards,
				// operatorLogo is cleared.
				Application.refreshScreen();
				loadLogo("/" + operatorLogo);
				if (logoImage == null) {
					operatorLogo = null;
				}
			}
			if (operatorMode == 1 || operatorMode == 2) {
				// Both strings must be non-empty. Otherwise the mode drops to 0, so no menu item,
				// carousel icon or operator label appears.
				if (operatorMenuName != null && operatorUrl != null && operatorMenuName.length() != 0 && operatorUrl.length() != 0) {
					moreGamesItem.content = new TextLabel(labelFont, operatorMenuName);
					// load() adds quitItem after this call, so the more-games item sits just
					// before Quit at index 6, matching menuIcons and menuLabel.
					mainMenu.add(moreGamesItem);
					return;
				}
				System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
				operatorMode = 0;
			}
		}
	}

	private int nextSeparator(String text, int from) {
		// Searches from from + 1, so a separator at from itself is skipped; callers pass the
		// previous separator index to advance. It returns the smallest index among the separators,
		// or -1. Example: "A.B/C" from 0 gives 1, the '.'.
		int nearest = -1;
		for (int i = 0; i < urlSeparators.length; i++) {
			int index;
			if ((index = text.indexOf(urlSeparators[i], from + 1)) != -1 && (index < nearest || nearest == -1)) {
				nearest = index;
			}
		}
		return nearest;
	}

	/*
	 * Decodes \\uXXXX escapes in JAD property values
	 */
	private String unescape(String text) {
		// Only a backslash followed by 'u' with at least four more characters is decoded. Those
		// four characters are parsed as hexadecimal, and a non-hex digit throws
		// NumberFormatException, which getProperty turns into null. Other backslashes are copied
		// unchanged.
		int i = 0;
		int length = text.length();
		StringBuffer buffer = new StringBuffer();
		while (i < length) {
			char ch;
			if ((ch = text.charAt(i)) == '\\' && i + 6 <= length && text.charAt(i + 1) == 'u') {
				buffer.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
				i += 6;
				continue;
			}
			buffer.append(ch);
			i++;
		}
		return buffer.toString();
	}

	private String getProperty(String key) {
		// Looks up key-en, then key-gn, then the bare key, and returns the first non-null value
		// unescaped. Any exception, such as a bad escape, gives null.
		try {
			String value;
			if ((value = ((MIDlet) Application.midlet).getAppProperty(key + "-" + "en")) == null) {
				value = ((MIDlet) Application.midlet).getAppProperty(key + "-gn");
			}
			if (value == null) {
				value = ((MIDlet) Application.midlet).getAppProperty(key);
			}
			if (value == null) {
				return null;
			}
			return unescape(value);
		} catch (Exception ex) {
			return null;
		}
	}

	private void loadOperatorProperties() {
		// Operator-URL falls back to GameUrl and Operator-Menu to GameLinkName. This runs from
		// load, from setupMoreGames and on every selection of the more-games item, so the item's
		// label is rebuilt whenever it already has content.
		try {
			operatorUrl = getProperty("Operator-URL");
			if (operatorUrl == null) {
				operatorUrl = getProperty("GameUrl");
			}
			operatorPrompt = getProperty("Operator-Prompt");
			if (operatorPrompt != null) {
				operatorPrompt = operatorPrompt.toUpperCase();
			}
			operatorMessage = getProperty("Operator-Message");
			if (operatorMessage != null) {
				operatorMessage = operatorMessage.toUpperCase();
			}
			operatorMenuName = getProperty("Operator-Menu");
			if (operatorMenuName == null) {
				operatorMenuName = getProperty("GameLinkName");
			}
			if (operatorMenuName != null) {
				operatorMenuName = operatorMenuName.toUpperCase();
			}
			if (moreGamesItem.content != null) {
				moreGamesItem.content = new TextLabel(labelFont, operatorMenuName);
			}
		} catch (Exception ex) {
			// Any failure is reported with error code 4 and leaves the fields read so far in
			// place.
			Application.reportError(4);
		}
	}

	private void showOperatorMessage(boolean confirm) {
		// Wraps operatorUrl with the same separator rule as drawOperatorMessage but joins every
		// piece into one string under the message. With confirm, the dialog carries command 26,
		// which returns to the main menu; otherwise it carries command 4. A null operatorUrl makes
		// toUpperCase throw, and the catch shows nothing.
		try {
			String url = operatorUrl.toUpperCase();
			String wrapped = "";
			while (url != null) {
				int separator = nextSeparator(url, 0);
				int lastFit = -1;
				for (; separator != -1 && smallFont.stringWidth(url.substring(0, separator)) < Metrics.screenWidth - Metrics.scaleX(16); separator = nextSeparator(url, separator)) {
					lastFit = separator;
				}
				if (lastFit != -1 && smallFont.stringWidth(url) > Metrics.screenWidth - Metrics.scaleX(16)) {
					wrapped = wrapped + url.substring(0, lastFit + 1) + " ";
					url = url.substring(lastFit + 1, url.length());
					continue;
				}
				wrapped = wrapped + url;
				url = null;
			}
			showDialog(operatorMessage + "\n\n" + wrapped, confirm ? 26 : 4, -1, true);
		} catch (Exception ex) {
		}
	}

	public static final boolean openUrl(String url) {
		// Returns true only when platformRequest returns normally; any exception is printed and
		// gives false.
		try {
			((MIDlet) Application.midlet).platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException ex) {
			System.out.println(ex.toString());
		} catch (Exception ex) {
			System.out.println(ex.toString());
		}
		return false;
	}

	public Renderer() {
		// streakLengths is filled from random before load() seeds it, so these lengths come from
		// the generator's initial state.
		instance = this;

		for (int i = 0; i < streakLengths.length; i++)
			streakLengths[i] = (short)randomRange(Metrics.scaleX(25), Metrics.scaleX(50));

		loadFonts();
	}

	public static final int randomRange(int min, int max) {
		// Both bounds are inclusive: randomRange(0, 7) takes the absolute value modulo 8 and
		// yields 0 to 7.
		return Math.abs(random.next()) % (max - min + 1) + min;
	}

	public final void load() {
		// Order matters here: fonts come first, menuSheet must exist before buttonIcons,
		// lineHeight uses buttonIcons, and buildLabels needs both fonts and buttonIcons. Any
		// exception stops the remaining steps and is swallowed.
		try {
			loadFonts();
			shineImage = SpriteSheet.loadImage("/slg-shine.png");
			splashImage = SpriteSheet.loadImage("/slg-splash.png");
			plrLogoImage = SpriteSheet.loadImage("/plr1logo.png");
			SpriteSheet.loadImage("/thqlogo.png");
			cashmereImage = SpriteSheet.loadImage("/cashmere.png");

			// The generator is seeded from the clock here; the constructor's earlier draws ran
			// before this seed.
			random.seed((int)System.currentTimeMillis());

			streetScroll = Sprite.load("/street-scroll_00.png");

			menuSheet = new SpriteSheet("/menu.is", true);

			buttonIcons = menuSheet.sprite("button-icon");
			leftArrow = menuSheet.sprite("left-tri");
			rightArrow = menuSheet.sprite("right-tri");

			turntable = menuSheet.sprite("turntable");
			congratsIcon = menuSheet.sprite("congratulations-icon");
			miamiIcon = menuSheet.sprite("miami-icon");
			losAngelesIcon = menuSheet.sprite("losangeles-icon");
			chicagoIcon = menuSheet.sprite("chicago-icon");
			newYorkIcon = menuSheet.sprite("newyork-icon");

			handIcon = menuSheet.sprite("hand");
			mapIcon = menuSheet.sprite("map");

			quickPlayIcon = menuSheet.sprite("quickplay-icon");
			arcadeIcon = menuSheet.sprite("arcade-icon");
			aboutIcon = menuSheet.sprite("about-icon");
			gmgIcon = menuSheet.sprite("gmg-icon");
			optionsIcon = menuSheet.sprite("options-icon");
			highscoreIcon = menuSheet.sprite("highscore-icon");
			helpIcon = menuSheet.sprite("help-icon");
			quitIcon = menuSheet.sprite("quit-icon");
			scrollStrip = menuSheet.sprite("scroll-strip");

			new IconSprite(leftArrow, 0);
			new IconSprite(rightArrow, 0);

			Application.refreshScreen();

			// Two pixels of padding over the button icon height; bottomY and the menu spacing
			// derive from it.
			lineHeight = buttonIcons.height(0) + 2;
			mainMenu.circular = true;
			mainMenu.focusable = true;
			mainMenu.highlight = true;
			mainMenu.bounds.x = 64;
			mainMenu.bounds.height = (short)Metrics.scaleY(Metrics.screenHeight / 2);

			// Screens taller than 220 px put the menu at y 132. Heights from 161 to 220 use y 88
			// with height 120. Shorter screens use y 48. For example, a 176-pixel-high screen gets
			// y 88.
			mainMenu.bounds.y = 132;
			if(Metrics.screenHeight > 220)
				mainMenu.bounds.y = 132;
			else if(Metrics.screenHeight > 160 && Metrics.screenHeight <= 220){
				mainMenu.bounds.y = 88;
				mainMenu.bounds.height = 120;
			}
			else
				mainMenu.bounds.y = 48;
			menuY = mainMenu.bounds.y;
			menuHeight = mainMenu.bounds.height;

			// The help screens and the options and help menus share mainMenu's y and height so
			// they occupy the same area.
			howToPlayScreen.bounds.y = controlsScreen.bounds.y = aboutScreen.bounds.y = optionsMenu.bounds.y = helpMenu.bounds.y = menuY;
			howToPlayScreen.bounds.height = controlsScreen.bounds.height = aboutScreen.bounds.height = optionsMenu.bounds.height = helpMenu.bounds.height = menuHeight;

			// The credits start below the "CREDITS" heading that drawFrame draws at scaleY(92),
			// and span the full screen height.
			creditsScreen.bounds.y = (short)Metrics.scaleY(92 + 22);
			creditsScreen.bounds.height = (short)Metrics.screenHeight;

			bottomY = (short)(Metrics.screenHeight - lineHeight);

			loadOperatorProperties();

			buildLabels();
			// The add order sets the selectedIndex values that drawFrame maps to menuIcons and
			// menuLabel, so a change here must be mirrored there.
			mainMenu.add(quickPlayItem);
			mainMenu.add(challengeItem);
			mainMenu.add(challengeAltItem);
			mainMenu.add(optionsItem);
			mainMenu.add(helpItem);
			mainMenu.add(aboutItem);
			try{
				// A failure in setupMoreGames is only logged, so quitItem is still added after it.
				setupMoreGames();
			}catch(Exception ex)
				{ System.out.println("Exception in setupGetMoreGames()"); }
			mainMenu.add(quitItem);

			optionsMenu.add(optionsTitle);
			optionsMenu.add(soundItem);
			optionsMenu.add(vibrationItem);
			optionsMenu.add(resetItem);

			helpMenu.add(helpTitle);
			helpMenu.add(controlsItem);
			helpMenu.add(howToPlayItem);

			setupGrid();

			// Writes the placeholder statistics rows for all eight teams before GameApp.initTeams
			// runs.
			for(int i = 0; i < 8; i++) {
				shufflePlayers(i);
			}

			GameApp.initTeams();
		} catch(Exception ex) { }
	}

	public static final void setupGrid() {
		// Flag value 257 is shared by all four grid text boxes. vsText is appended to here without
		// being cleared, so each call adds another header line after the existing text.
		vsText.flags = 257;
		vsText.append(mediumFont, "" + Roster.playerName(GameApp.selectedTeams[0]) + " VS");

		labelText.flags = valueText.flags = numberText.flags = 257;

		vsText.show();

		// Each of the five grid cells is configured, then vsText goes in cell 1 and the three
		// statistics boxes in cell 3 at positions 0, 1 and 2.
		gameGrid.setCell(0, 1, 1, 0);
		gameGrid.setCell(1, 1, -1, 0);
		gameGrid.setCell(2, 1, 1, 0);
		gameGrid.setCell(3, 3, -1, 0);
		gameGrid.setCell(4, 1, 1, 0);

		gameGrid.place(1, 0, vsText, 1, 0);
		gameGrid.place(3, 0, numberText, 1, 0);
		gameGrid.place(3, 1, valueText, 1, 0);
		gameGrid.place(3, 2, labelText, 1, 0);
	}

	public final void pointerPressed(int x, int y) {

		// Press and release both go through handlePointer, which turns touch positions into key
		// presses or releases.
		handlePointer(x, y, true);
	}

	public final void pointerReleased(int x, int y) {

		handlePointer(x, y, false);
	}

	/*
	 * Maps touch positions to key presses for the current screen
	 */
	public final void handlePointer(int i, int j, boolean pressed) {
		// During the intro and title (state 0), or while the game screen is locked, every touch
		// becomes key 53, both on press and on release.
		if (GameApp.state == 0 || (currentScreen instanceof GameState && ((GameState)currentScreen).locked))
		{
			sendKey (pressed, 53);
			return;
		}

			boolean inGrid = true;

			// On the game screen outside a challenge, the left soft-key area is disabled.
			if(currentScreen instanceof GameState) {
				if(!GameState.challengeActive) {
					inGrid = false;
				}
			}

			// The soft-key strip is y 241 to 279. x below 40 sends -6 and x above 200 sends -7.
			// The checks below are not exclusive, so one touch can also reach a screen handler.
			if(j < 280 && j > 240){
				if(i < 40 && inGrid) {
					sendKey (pressed, -6);
				}
				else if(i > 200){
					sendKey (pressed, -7);
				}
			}


			if(currentScreen == gameGrid) {
				// On the team grid, touches within one touchIcon height of y 40 act as left or
				// right at the screen edges.
				if(j > 40 - Metrics.touchIcon.getHeight() && j < 40 + Metrics.touchIcon.getHeight()) {
					if(i < 40) {
							sendKey (pressed, getKeyCode(Canvas.LEFT));
					}
					else if(i > 200) {
						sendKey (pressed, getKeyCode(Canvas.RIGHT));
					}
				}
			}

			if (currentScreen instanceof Menu)
			{
	            if(currentScreen == mainMenu) {
	            	// On the main menu the band is centred on y 120. With a 30-pixel touchIcon it
	            	// spans y 91 to 149, and the left and right zones turn the carousel.
	            	if(j > 120 - Metrics.touchIcon.getHeight() && j < 120 + Metrics.touchIcon.getHeight()) {
						if(i < 40) {
								sendKey (pressed, getKeyCode(Canvas.LEFT));
						}
						else if(i > 200) {
							sendKey (pressed, getKeyCode(Canvas.RIGHT));
						}
					}
	            }
	            else {
		            // Other menus select the item at the touched y on press only.
		            if (pressed)
		                ((Menu) currentScreen).selectAt(j);
	            }
			}

			if(currentScreen instanceof HelpScreen) {
				if(pressed)
					super.pointerPressed(i, j);
				else
					super.pointerReleased(i, j);
			}

			if(currentScreen instanceof GameState && GameState.challengeActive && pressed) {
				((GameState)currentScreen).controls.selectAt(j);
			}

			// Four fixed boxes act as a direction pad: left x 45 to 103, y 203 to 241; up x 102 to
			// 160, y 192 to 230; right x 162 to 220, y 233 to 271; down x 107 to 165, y 271 to
			// 309. Touches where boxes overlap send two keys.
			if (currentScreen instanceof CityMenu) {
				if(i > 44 && i < 104 && j > 202 && j < 242)
					sendKey (pressed, getKeyCode(Canvas.LEFT));

				if(i > 101 && i < 161 && j > 191 && j < 231)
					sendKey (pressed, getKeyCode(Canvas.UP));
				if(i > 161 && i < 221 && j > 232 && j < 272)
					sendKey (pressed, getKeyCode(Canvas.RIGHT));

				if(i > 106 && i < 166 && j > 270 && j < 310)
					sendKey (pressed, getKeyCode(Canvas.DOWN));
			}
	}

	private void sendKey (boolean pressed, int key)
	{
		// Routes to keyPressed or keyReleased, so a touch follows the same path as the hardware
		// key.
		if (pressed)
			keyPressed(key);
		else
			keyReleased(key);
	}

	public final void shufflePlayers(int teamID) {
		// Sets row 0 of team teamID in both the quick-play and challenge tables to the "-"
		// placeholder. Each random draw is repeated while it equals teamID.
		int randPlayer;
		for(int i = 0; i < 8; i++) {
			randPlayer = randomRange(0, 7);
			while(randPlayer == teamID)
				randPlayer = randomRange(0, 7);

			GameApp.quickPlayStats.setRow(teamID, 0, 0, "-");
		}

		for(int i = 0; i < 8; i++) {
			randPlayer = randomRange(0, 7);
			while(randPlayer == teamID)
				randPlayer = randomRange(0, 7);

			GameApp.challengeStats.setRow(teamID, 0, 0, "-");
		}
	}

	public final void showTeamStats(int teamID, TeamStats teamStats) {
		// Rebuilds the three statistics columns for teamID and then relayouts the grid so its
		// cells fit the new text.
		String values = "";
		String labels = "";

		// Line spacing is one and a half small-font lines; a 10-pixel line height gives 15.
		labelText.lineGap = valueText.lineGap = numberText.lineGap = smallFont.lineHeight() + (smallFont.lineHeight() >> 1);

		numberText.clear();
		valueText.clear();
		labelText.clear();

		for (int i = 0; i < teamStats.rowCount(teamID); i++) {
			teamStats.detail(teamID, i);
			teamStats.label(teamID, i);

			String value = teamStats.value(teamID, i);
			// A missing value is shown as "-".
			if (value ==  "null" || value ==  null)
				value = "-";

			values = values + value + "\n";
			labels = labels + teamStats.label(teamID, i) + " - " + teamStats.detail(teamID, i) + "\n";
		}

		// The row numbers are always 1 to 7, whatever rowCount returns.
		numberText.append(smallFont, "1\n2\n3\n4\n5\n6\n7\n");
		labelText.append(smallFont, labels);
		valueText.append(smallFont, values);
		numberText.show();
		valueText.show();
		labelText.show();

		gameGrid.layout();
	}

	public final void loadFonts() {
		// When the medium sheet lacks its sprite, mediumFont is the same object as smallFont. In
		// that case its spacing of 0 is overwritten by -1 on the next line, and padX and padY stay
		// untouched. labelFont is a separate copy with spacing -1.
		SpriteSheet fontSheet = new SpriteSheet("/smallfont.is", true);
		smallFont = new BitmapFont(fontSheet, "smallfont");

		SpriteSheet mediumSheet = new SpriteSheet("/mediumfont.is", true);
		if (mediumSheet.sprite("mediumfont") != null)
		{
			mediumFont = new BitmapFont(mediumSheet, "mediumfont");
			mediumFont.padX = 0;
			mediumFont.padY = 0;
		}
		else
		{
			mediumFont = smallFont;
		}
		mediumFont.spacing = 0;
		smallFont.spacing = -1;
		labelFont = new BitmapFont(smallFont);
		labelFont.spacing = -1;

	}


	public static final void buildLabels() {
		// Creates fresh labels and icons on every call. Icon frame 0 means on and frame 1 means
		// off, taken from musicOn and vibrationOn.
		quickPlayItem.content = new TextLabel(smallFont, "$menu.game.quickplay$");
		challengeItem.content = new TextLabel(smallFont, "Challenge");
		challengeAltItem.content = new TextLabel(smallFont, "Challenge");
		optionsItem.content = new TextLabel(smallFont, "OPTIONS");
		helpItem.content = new TextLabel(smallFont, "HELP");
		quitItem.content = new TextLabel(smallFont, "QUIT");

		optionsTitle.content = new TextLabel(mediumFont, "OPTIONS");

		soundLabel = new TextLabel(smallFont, "SOUND ");
		vibrationLabel = new TextLabel(smallFont, "VIBRATION");

		soundIcon = new IconSprite(buttonIcons, (musicOn ? 0 : 1));
		vibrationIcon = new IconSprite(buttonIcons, (vibrationOn ? 0 : 1));

		// Label and on/off icon side by side
		Screen soundScreen = new Screen(1, false);
		// Each label is placed at half its width and the icon just after it, so the two sit side
		// by side. Example: a 40-pixel label and a 12-pixel icon go at 20 and 46, with a total
		// width of 52.
		soundScreen.add(soundLabel, soundLabel.bounds.width / 2);
		soundScreen.add(soundIcon, soundLabel.bounds.width + soundIcon.bounds.width / 2);
		soundScreen.bounds.width = (short) (soundLabel.bounds.width + soundIcon.bounds.width);
		soundScreen.bounds.height = (short) (soundLabel.bounds.height > soundIcon.bounds.height ? soundLabel.bounds.height : soundIcon.bounds.height);
		soundScreen.layout();

		soundItem.content = soundScreen;

		Screen vibScreen = new Screen(1, false);
		vibScreen.add(vibrationLabel, vibrationLabel.bounds.width / 2);
		vibScreen.add(vibrationIcon, vibrationLabel.bounds.width + vibrationIcon.bounds.width / 2);
		vibScreen.bounds.width = (short) (vibrationLabel.bounds.width + vibrationIcon.bounds.width);
		vibScreen.bounds.height = (short) (vibrationLabel.bounds.height > vibrationIcon.bounds.height ? vibrationLabel.bounds.height : vibrationIcon.bounds.height);
		vibScreen.layout();
		vibrationItem.content = vibScreen;
		resetItem.content = new TextLabel(smallFont, "RESET");

		helpTitle.content = new TextLabel(mediumFont, "HELP");
		controlsItem.content = new TextLabel(smallFont, "CONTROLS");
		aboutItem.content = new TextLabel(smallFont, "ABOUT");

		controlsScreen.text.flags = 1;
		howToPlayScreen.text.flags = 1;
		howToPlayItem.content = new TextLabel(smallFont, "HOW TO PLAY");
		creditsItem.content =  new TextLabel(smallFont, "CREDITS");

		creditsScreen.flags = 1;

		aboutScreen.text.flags = 1;
	}

	public final void resetState() {
		// Clears the screen twice around a refresh and restarts the clock before returning to the
		// title. background -1 and soft-key set 4 apply to the title.
		Application.clearScreen();
		Application.refreshScreen();
		Application.clearScreen();
		Application.resetClock();

		this.background = -1;
		this.softKeys = 4;

		GameApp.state = 0;
		// Title music restarts unless Sound.state() already reports 1.
		if (Sound.state() != 1)
			Sound.play(0, 1, true, 0, 100);
		renderState = stateTitle;
	}


	public final void loadTitle() {
		// Both title sprites are loaded only when absent, so calling this again after releaseTitle
		// reloads just the background.
		if (titleBackground == null)
			titleBackground = Sprite.load("/titleblank.png");
		if (titleLogo == null)
			titleLogo = Sprite.load("/titlelogo.png");

		// Preload front-end images
		try
		{
			Image.createImage("/front_end-return.png");
			Image.createImage("/front_end-cancel.png");
			Image.createImage("/front_end-select.png");
			Image.createImage("/front_end-menu.png");
		}
		catch (Exception e)
		{
			/* Just continue */
		}
	}

	public final void releaseTitle() {
		// Nulling the background switches drawBackground to its plain fill, and makes updateTitle
		// enter the menu on its next call.
		titleBackground = null;
	}

	public final void onPause() {
		// The title background is unloaded and dropped, so onResume's loadTitle reads it from file
		// again.
		Application.collectGarbage();

		if (currentScreen != null)
			currentScreen.onHide();

		if (titleBackground != null)
			titleBackground.unload();
		releaseTitle();

		Application.collectGarbage();
	}

	public final void onResume() {
		// The menu sheet and title images are reloaded between garbage collections, then held keys
		// are cleared so a key held across the pause does not act.
		Application.collectGarbage();

		menuSheet.reload();

		if (titleBackground != null)
			titleBackground.reload();

		loadTitle();

		Application.collectGarbage();

		Metrics.clearKeys();
	}

	public final void showMainMenu() {
		// Switching to mainMenu also triggers onScreenChanged; background 0 replaces the title's
		// -1.
		switchTo(mainMenu);

		this.background = 0;

		updateMusic();
	}

	public final void updateMusic()
	{
		// Plays only while music is on, GameApp.state is 1 and Sound.state() is not 0.
		if (musicOn && GameApp.state == 1 && Sound.state() != 0)
		{
			Sound.play(0, 0, true, 0, 100);
		}
	}
	public final void onScreenChanged(Input newScreen) {
		// Ignored in state 2, so in-game screen changes keep their soft keys and text.
		if (GameApp.state == 2)
		{
			return;
		}

		if (newScreen instanceof Menu)
		{
			Menu menu = (Menu)newScreen;

			// The menu's selection is set to -1 before reset(). Soft-key set 2 is for the main
			// menu and set 3 for every other menu.
			menu.selectedIndex = -1;
			menu.reset();

			if (menu == mainMenu) {
				this.softKeys = 2;
			} else {
				this.softKeys = 3;
			}
		}

		if (newScreen instanceof HelpScreen || newScreen instanceof TextBox)
		{
			if(gameCompleted)
				this.softKeys = 2;
			else
				this.softKeys = 1;
		}

		// The three help screens always use set 1, overriding the gameCompleted choice just above.
		if(newScreen == aboutScreen || newScreen == controlsScreen || newScreen == howToPlayScreen) {
			this.softKeys = 1;
		}

		if(newScreen == creditsScreen) {
			if(gameCompleted)
				this.softKeys = 0;
			else
				this.softKeys = 1;
			// Each text screen's content is rebuilt on every visit, so a new gameCompleted value
			// shows up in the credits.
			buildCredits();
		}
		if(newScreen == aboutScreen) {
			buildAbout();
		}
		if(newScreen == controlsScreen) {
			buildControls();
		}
		if(newScreen == howToPlayScreen) {
			buildHowToPlay();
		}

		updateMusic();
	}
/*
 * Build Text Screens
 */
	public final void buildAbout()
	{
		// The version comes from the MIDlet-Version JAD property; if it is absent, string
		// concatenation writes "null".
		aboutScreen.text.clear();

		aboutScreen.text.append(mediumFont, "\nABOUT\n");
		aboutScreen.text.append(smallFont, "\n" + "TRIBAL BASKETBALL\n" + "V" + ((MIDlet)Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");

		aboutScreen.text.append(smallFont, "(c) 2008, Sample Publisher Ltd. Developed by Example Studio.\n\n");
		aboutScreen.text.append(smallFont, "www.studio.example\n\nwww.publisher.example\n\n\n\n");
	}

	public final void buildControls()
	{
		// Cleared first, because onScreenChanged rebuilds the text on each visit.
		controlsScreen.text.clear();

		controlsScreen.text.append(mediumFont, "\nCONTROLS\n\n");

		controlsScreen.text.append(smallFont, "Menu: \n\n");

		controlsScreen.text.append(smallFont, "Tap Icon: \nconfirm action. \n\n");

		controlsScreen.text.append(smallFont, "Tick: \nConfirm action. \n\n");

		controlsScreen.text.append(smallFont, "Back Arrow: \nBack to the previous screen. \n\n");

		controlsScreen.text.append(smallFont, "Game: \n\n");

		controlsScreen.text.append(smallFont, "UP Arrow: \nMove player up. \n\n");

		controlsScreen.text.append(smallFont, "LEFT Arrow: \nMove player to the left. \n\n");

		controlsScreen.text.append(smallFont, "RIGHT Arrow: \nMove player to the right. \n\n");

		controlsScreen.text.append(smallFont, "DOWN Arrow: \nMove player down the court \n\n");

		controlsScreen.text.append(smallFont, "Double tapping any \nof the above arrows\n will perform tricks. \n\n");
	}

	public final void buildHowToPlay()
	{
		// Cleared first for the same reason; the text is long enough that scrollHelp lets the
		// player scroll it.
		howToPlayScreen.text.clear();

		howToPlayScreen.text.append(mediumFont, "\n" + "HOW TO PLAY" + "\n\n");

		howToPlayScreen.text.append(smallFont, "Defense: \n\n");

		howToPlayScreen.text.append(smallFont, "Tap OK icon: \nTackle \n\n");

		howToPlayScreen.text.append(smallFont, "Double tap UP Arrow: \nJump-Block \n\n");

		howToPlayScreen.text.append(smallFont, "Offense: \n\n");

		howToPlayScreen.text.append(smallFont, "Hold the OK icon\nto begin aiming for\nthe basket.\n" +
												"Release at the right\nmoment to make the shot. \n\n");

		howToPlayScreen.text.append(smallFont, "When under the basket, \npressing the OK icon \nwill perform a slam dunk. \n\n");

		howToPlayScreen.text.append(smallFont, "HOW TO PLAY \n\n");
		howToPlayScreen.text.append(smallFont, "Multi dunks: \n\nPress the OK icon after the \nfirst slam dunk (Double dunk). \nPress the OK icon again after \nsecond dunk (Triple dunk) \n\n");

		howToPlayScreen.text.append(smallFont, "Energy Bar:\n\n");
		howToPlayScreen.text.append(smallFont, "Super (Yellow) Energy Bar - Doing tricks will fill the bar. " +
											   "When full you can do two or three slam dunks in a row.  \n\n");
		howToPlayScreen.text.append(smallFont, "Stamina (Blue) Energy Bar - The energy bar will deplete as you perform tricks. " +
												"After a certain amount of time it will start to increase. \n\n");

		howToPlayScreen.text.append(smallFont, "Scoring:\n\n");
		howToPlayScreen.text.append(smallFont, "1 point for a slam dunk\n");
		howToPlayScreen.text.append(smallFont, "2 points for shot inside Key\n");
		howToPlayScreen.text.append(smallFont, "3 points for shot outside the Key\n");
	}

	public final void buildCredits()
	{
		// The leading blank lines start the text below the visible area. The trailing run
		// lengthens it, so the scroll keeps going after the last line before update sees scrollBy
		// return false and calls reload(true).
		creditsScreen.clear();

		creditsScreen.append(mediumFont, "\n\n\n\n\n\n\n\n\n");

		creditsScreen.append(smallFont, "***\n\n");

		creditsScreen.append(mediumFont, "TRIBAL BASKETBALL");

		creditsScreen.append(smallFont, "\n\n***\n\n\n");
		creditsScreen.append(smallFont, "DEVELOPED BY\nEXAMPLE STUDIO");
		creditsScreen.append(smallFont, "\n\n\n***\n\n\n\n");

		if(gameCompleted)
			creditsScreen.append(smallFont, "NICE WORK: YOU HAVE COMPLETED TRIBAL BASKETBALL!\n\n\n\n\n");


		creditsScreen.append(smallFont, "(c) 2008, Sample Publisher Ltd. Developed by Example Studio.\n\n");


		creditsScreen.append(smallFont, "CODING\n");
		creditsScreen.append(smallFont, "ALEX SAMPLE\nJAMIE EXAMPLE\nCHRIS PLACEHOLDER\n\n\n");

		creditsScreen.append(smallFont, "ART\n");
		creditsScreen.append(smallFont, "ROBIN SAMPLE\n\n\n");

		creditsScreen.append(smallFont, "ANIMATOR\n");
		creditsScreen.append(smallFont, "TAYLOR EXAMPLE\n\n\n");

		creditsScreen.append(smallFont, "PRODUCER\n");
		creditsScreen.append(smallFont, "MORGAN SAMPLE\n\n\n");

		creditsScreen.append(smallFont, "QUALITY ASSURANCE\n");
		creditsScreen.append(smallFont, "TAYLOR EXAMPLE\n");

		creditsScreen.append(smallFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
	}

	private void askContinueChallenge() {
		// Loads the save and sets challenge mode before asking. Command 17 then starts the match
		// with the saved teams, and command 18 clears the game and starts a new challenge.
		GameApp.loadSavedGame();
		GameState.mode = challengeMode;
		showDialog("Do you want to continue saved Challenge game in   " + CityMenu.savedCityName() + " ?", 17, 18, false);
	}

	public final void onItemSelected(Input menu, MenuItem item) {
		if (item == moreGamesItem) {
			// hideLogo ends up true on every screen height; update clears it again on key 65536.
			if (Metrics.screenHeight <= 220)
				hideLogo = true;
			hideLogo = true;
			loadOperatorProperties();
			showOperatorPrompt();
		}
		if (menu == mainMenu) {
			if (item == quickPlayItem) {
				Roster.versusMode = false;
				if (GameState.isRunning())
					GameApp.clearGame();
				startMode(quickPlayMode);
			}
			if (item == challengeItem) {
				Roster.versusMode = false;
				if (GameState.isRunning())
					GameApp.clearGame();
				// A started challenge with a save asks to continue it, and one without a save
				// starts fresh. With no challenge started but a save present, pendingAction is
				// set. If the current mode is already challenge, the dialog offers commands 15 and
				// 16; otherwise askContinueChallenge runs.
				if (GameState.challengeStarted()) {
					if (GameApp.hasSavedGame())
						askContinueChallenge();
					else
						startMode(challengeMode);
				} else if (GameApp.hasSavedGame()) {
					pendingAction = challengeMode;
					if (GameState.mode == challengeMode)
						showDialog("Would you like to continue the current Challenge game?\t\t", 15, 16, false);
					else
						askContinueChallenge();
				} else {
					startMode(challengeMode);
				}
			}
			if (item == challengeAltItem) {
				startVersus();
			}
			if (item == quitItem) {
				showDialog("ARE YOU SURE YOU WANT TO QUIT?", 3, 4, false);
			}
		}
		// Options are saved after every selection in optionsMenu, once per block, so one selection
		// saves three times.
		if (menu == optionsMenu) {
			if (item == soundItem) {
				musicOn = !musicOn;
				soundIcon.frame = musicOn ? 0 : 1;
				Sound.setEnabled(musicOn);
				// Playing immediately lets the player hear the new setting take effect.
				Sound.play(0, 0, true, 0, 100);
			}
			GameApp.saveOptions();
		}
		if (menu == optionsMenu) {
			if (item == resetItem) {
				showDialog("Reset game progress?", 23, 24, false);
			}
			GameApp.saveOptions();
		}
		if (menu == optionsMenu) {
			if (item == vibrationItem) {
				vibrationOn = !vibrationOn;
				vibrationIcon.frame = vibrationOn ? 0 : 1;
				// GameApp.vibration mirrors vibrationOn as 1 or 0, and a 200 ms buzz confirms
				// switching it on.
				GameApp.vibration = 1;
				if (!vibrationOn)
					GameApp.vibration = 0;
				if (GameApp.vibration == 1)
					Application.display.vibrate(200);
			}
			GameApp.saveOptions();
		}
	}

	public final void startDefault() {
		startMode(quickPlayMode);
	}

	public final void startVersus() {
		// Versus mode is flagged on Roster before the game screen takes over.
		Application.clearScreen();
		Roster.versusMode = true;
		GameApp.changeState(GameApp.gameScreen);
	}

	public final void startMode(int mode) {
		// The game is cleared before every start. All three branches set GameState.mode and change
		// to the game screen; modes 0 and 1 also call hasSavedGame first.
		Application.clearScreen();
		GameApp.clearGame();
		switch (mode) {
			case 0:
				GameApp.hasSavedGame();
				GameState.mode = mode;
				GameApp.changeState(GameApp.gameScreen);
				return;
			case 1:
				GameApp.hasSavedGame();
				GameState.mode = mode;
				GameApp.changeState(GameApp.gameScreen);
				return;
			default:
				GameState.mode = mode;
				GameApp.changeState(GameApp.gameScreen);
				return;
		}
	}

	/*
	 * Scrolled lists for text screens
	 */
	private void scrollHelp(HelpScreen helpScreen) {
		// Scrolls only when the text is taller than the screen's area. Key 1 scrolls by the
		// positive speed and key 8 by the negative, and the scroll bar takes the negated offset.
		if(helpScreen.text.textBounds.height > helpScreen.bounds.height) {
			// 16.16 fixed-point speed, scaled by screen and frame time
			int scrollSpeed = ((0x800000 ^ Metrics.scaleFactor) & 0x8000000) != 0 ? -(int) (-8388608L * Metrics.scaleFactor >> 16) : (int) (8388608L * Metrics.scaleFactor >> 16);
			scrollSpeed = ((Application.frameScale ^ scrollSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * scrollSpeed >> 16)
					: (int) ((long) Application.frameScale * scrollSpeed >> 16);

			if(Metrics.isHeld(1)) {
				helpScreen.text.scrollBy(scrollSpeed);
			}
			else if(Metrics.isHeld(8)) {
				helpScreen.text.scrollBy(-scrollSpeed);
			}

			helpScreen.scrollBar.setValue(-helpScreen.text.scrollOffset);
		}
	}

	public final void update() {
		// Key 16 ends the operator logo only in intro stage 3 of operator mode 3; key 65536 clears
		// hideLogo.
		if(Metrics.wasPressed(16) && introStage == 3 && operatorMode == 3 && showLogo) {
			showLogo = false;
		}

		if(Metrics.wasPressed(65536) && hideLogo) {
			hideLogo = false;
		}

		if (musicOn && Sound.state() != 0)
		{
			updateMusic();
		}

		// Before the menu is reached, only the title logic runs, so none of the checks below act
		// during the intro.
		if (GameApp.state == 0 && renderState != 2)
		{
			updateTitle();

			return;
		}

		if(currentScreen == gameGrid) {
			// On the team grid, key 65536 always starts with gameMode reset to 0.
			if (Metrics.wasPressed(65536)) {
				gameMode = 0;
				GameApp.changeState(GameApp.gameScreen);
			}

			// Keys 2 and 4 both toggle gameMode. selectedTeams[0] is saved and restored around
			// setupGrid and reload so the chosen team survives the rebuild.
			if (Metrics.wasPressed(2)) {
				if(gameMode == 0)
					gameMode = 1;
				else
					gameMode = 0;

				savedChoice = GameApp.selectedTeams[0];
				setupGrid();
				reload(false);

				GameApp.selectedTeams[0] = savedChoice;
				setupTeams(GameApp.selectedTeams[0], gameMode);
			}

			if (Metrics.wasPressed(4)) {
				if(gameMode == 0)
					gameMode = 1;
				else
					gameMode = 0;

				savedChoice = GameApp.selectedTeams[0];
				setupGrid();
				reload(false);

				GameApp.selectedTeams[0] = savedChoice;
				setupTeams(GameApp.selectedTeams[0], gameMode);
			}
		}

		// The same keys 2 and 4 also start the carousel nudge, right for 2 and left for 4.
		if(Metrics.wasPressed(2)) {
			bounceDir = 1;
		}
		if(Metrics.wasPressed(4)) {
			bounceDir = 2;
		}

		if (Metrics.cheatsEnabled)
			handleCheats();

		// Blinking, option shortcuts and scrolling all run only while the cursor is hidden.
		if (!cursorVisible)
		{
			blinkTimer += Application.frameTime;

			if (blinkTimer > 1000)
				blinkTimer -= 1000;

			if(currentScreen == optionsMenu) {
				// Key 6 toggles sound or vibration directly when that item is highlighted, through
				// the same onItemSelected path as a selection.
				if(optionsMenu.selectedItem() == soundItem && Metrics.wasPressed(6)) {
					onItemSelected(optionsMenu, soundItem);
				}

				if(optionsMenu.selectedItem() == vibrationItem && Metrics.wasPressed(6)){
					onItemSelected(optionsMenu, vibrationItem);
				}
			}

			if(currentScreen instanceof HelpScreen)
				scrollHelp((HelpScreen)currentScreen);
			if(currentScreen == creditsScreen) {
				TextBox theCredits = (TextBox)currentScreen;
				// The credits speed base is 0x200000, a quarter of the help-screen speed, and it
				// is scaled by frameScale in the same way.
				int scrollSpeed = ((0x200000 ^ Metrics.scaleFactor) & 0x8000000) != 0 ? -(int) (-2097152L * Metrics.scaleFactor >> 16)
						: (int) (2097152L * Metrics.scaleFactor >> 16);
				// Return when the credits have scrolled out
				if(!theCredits.scrollBy(-(((Application.frameScale ^ scrollSpeed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameScale * scrollSpeed >> 16)
						: (int) ((long) Application.frameScale * scrollSpeed >> 16)))) {
					reload(true);
				}
			}
		}

		super.update();
	}

	public final void updateTitle()
	{
		if (titleBackground != null)
		{
			blinkTimer += Application.frameTime;
			if (blinkTimer > 1000)
				blinkTimer -= 1000;

			if (Metrics.wasPressed(16) && introStage == 4)
			{
				// Switching to stateMenu stops update from calling this method again, and held
				// keys are cleared so key 16 does not also act in the menu.
				renderState = stateMenu;
				releaseTitle();

				GameApp.enterMenu();
				GameApp.playing = false;

				Metrics.clearKeys();
			}
		}
		else
		{
			GameApp.enterMenu();
			GameApp.playing = false;
		}
	}

	public final void drawScreen(Graphics g)
	{
		GameApp.gameScreen.drawBackdrop(g);
	}
	/*
	 * Draw Background
	 */
	public final void drawBackground(Graphics g) {
		// With no title background, the screen is filled with the background colour. Otherwise the
		// title and slide are drawn according to renderState.
		if (titleBackground != null) {
			if (Sprite.clipDirty) {

				// The clip is reset to twice the screen size only when Sprite reports it dirty,
				// and the flag is cleared afterwards.
				g.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);

				Sprite.clipDirty = false;
			}
			if (renderState > stateHidden)
			{
				clearNeeded = false;
				drawScreen(g);
				if (renderState == stateTitle)
				{
					if (titleBackground != null)
						titleBackground.draw(g, 0, 0, 0);
					drawTitleLogo(g);
				}
				slideX += ((Metrics.screenWidth + 8) - slideX) >> 1;
			}
			// The hidden-state slide uses a fixed 240 by 280 fill. Each row draws a one-pixel
			// streak that ends at slideX and has that row's random length.
			if(slideX < Metrics.screenWidth && renderState == stateHidden) {
				g.setColor(16777215);
				g.fillRect(0, 0, 240, 280);

				for (int i = 0; i < streakLengths.length; i++)
					g.fillRect(slideX - streakLengths[i], i, streakLengths[i], 1);

				if (turntable != null)
				{
					clearNeeded = false;
					// The turntable is centred horizontally and sits 20 px above the vertical
					// centre. The prompt below it sits at three quarters of the screen height, y
					// 240 on a 320-pixel screen.
					turntable.draw(g, 0, (Metrics.screenWidth - turntable.width(0)) >> 1, ((Metrics.screenHeight - turntable.height(0)) >> 1) - 20);
				}

				drawArrows(g, 1, 1, 16777215, 16777215);

				drawCentered(g, smallFont, "ENABLE MUSIC?", Metrics.screenHeight - (Metrics.screenHeight >> 2));

			}
		}
		else
		{
			g.setColor(background);
			g.fillRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);
		}

	}

	public final void drawTitleLogo(Graphics g)
    {
		// 128-pixel-wide screens draw the logo at (7, 4); all others at (13, 5).
		if(!hideLogo) {
			if(Metrics.screenWidth == 128)
				titleLogo.draw(g, 0, 7, 4);
			else
				titleLogo.draw(g, 0, 13, 5);
		}
    }

	public final void handleCommand(int command) {
		// The base class handles each command first, then the cases here add the menu-specific
		// actions.
		super.handleCommand(command);

		switch (command) {
			case 3:
				Application.exit();
				return;
			case 4:
				return;
			case 5:
				startDefault();
				return;
			case 6:
				showMainMenu();
				return;
			case 7:
				startDefault();
				return;
			case 8:
				GameApp.enterMenu();
				GameApp.playing = false;
				return;
			case 9:
				// Commands 9 and 10 set music on or off, update the sound icon and return to the
				// title through resetState.
				musicOn = true;
				Application.clearScreen();
				soundIcon.frame = (musicOn ? 0 : 1);
				Sound.setEnabled(musicOn);
				resetState();
				return;
			case 10:
				musicOn = false;
				soundIcon.frame = (musicOn ? 0 : 1);
				Sound.setEnabled(musicOn);
				resetState();
				return;
			case 11:
				// Command 11 returns to the menu only when the game screen is current.
				if (currentScreen == GameApp.game)
				{
					GameApp.enterMenu();
					GameApp.playing = false;
					return;
				}
				break;
			case 12:
				return;
			case 13:
			// 13 and 16 both start whatever mode pendingAction holds.
			case 16:
				startMode(pendingAction);
				return;
			case 14:
				return;
			case 15:
				// Command 15 switches GameApp to mode 2 and marks play as active.
				GameApp.setMode(2);
				GameApp.playing = true;
				return;
			case 17:
				// Both roster slots are filled from the selected teams before the match screen
				// opens.
				Roster.setPlayer(0, GameApp.selectedTeams[0]);
				Roster.setPlayer(1, GameApp.selectedTeams[1]);
				GameApp.changeState(GameApp.matchScreen);
				GameApp.playing = true;
				return;
			case 18:
				GameApp.clearGame();
				startMode(challengeMode);
				break;
			case 19:
				GameApp.vibration = 1;
				Application.display.vibrate(500);
				vibrationOn = true;
				return;
			case 20:
				GameApp.vibration = 0;
				vibrationOn = false;
				return;
			case 21:
				Application.exit();
				return;
			case 22:
				Application.exit();
				return;
			case 23:
				// Resets every progress table, rebuilds the placeholder rows and teams, and then
				// saves. The banner shows for 60 frames.
				GameApp.resetRecords();
				GameApp.resetScores();
				for(int i = 0; i < 8; i++) {
					shufflePlayers(i);
				}
				GameApp.resetUnlocks();
				GameApp.resetLevels();
				GameApp.initTeams();
				GameApp.resetAwards();
				GameApp.resetChallenge();
				GameApp.resetHighscores();
				GameApp.resetSettings();

				resetTimer = 60;
				GameApp.saveProgress();
				pendingAction = -1;
				GameApp.challengeLevel = 0;
				GameApp.challengeRound = 0;
				return;
			case 25:
				openOperatorUrl();
				return;
			case 26:
				showMainMenu();
				return;
			default:
				break;
		}
	}

	public final void layoutMenu(int left)
    {
		super.layoutMenu(left);

		// In game state 2 the extent is fixed at 250 and the game is refreshed unless left is 1.
		if (GameApp.state == 2)
		{
			setExtent(1, 250);

			if (left != 1)
				GameApp.game.refresh();

			return;
		}

		switch (left)
		{
			case 0:
				// Items are spaced 75 apart from the top. Four items go at 0, 75, 150 and 225, and
				// the extent is 3 * 75 + 250 = 475.
				if (currentScreen instanceof Menu)
				{
					Menu selectedMenu = (Menu)currentScreen;
					selectedMenu.prepare();

					MenuItem item;
		            int i;
		            for (i = 0; i < selectedMenu.items.size(); i++)
		            {
		                item = (MenuItem)selectedMenu.items.elementAt(i);
		                if (selectedMenu == mainMenu)
		                	placeItem(item, 18, i * 75, 250);
		                else
		                	placeItem(item, 17, i * 75, 250);
		            }

		            setExtent(1, (i - 1) * 75 + 250);
				}
				else
				{
					setExtent(1, 0);
				}

				break;

			case 2:
				if (currentScreen instanceof Menu)
				{
					Menu selectedMenu = (Menu)currentScreen;
					selectedMenu.prepare();

					// startY is the larger of the selected index and the count of items from it to
					// the end; others are placed by their distance from the selection. Example:
					// five items with selection 1 give startY 4, so items 0 and 2 sit at 225, item
					// 3 at 150 and item 4 at 75, with extent 550.
					int startY = selectedMenu.selectedIndex > selectedMenu.items.size() - selectedMenu.selectedIndex ?
		            		selectedMenu.selectedIndex : selectedMenu.items.size() - selectedMenu.selectedIndex;

		            MenuItem item;
		            for (int i = 0; i < selectedMenu.items.size(); i++)
		            {
		                item = (MenuItem)selectedMenu.items.elementAt(i);
		                if (selectedMenu.selectedIndex != i)
		                {
		                	int tWidth = selectedMenu.selectedIndex - i < 0 ? -(selectedMenu.selectedIndex - i) : (selectedMenu.selectedIndex - i);
		                	placeItem(item, 34, (startY - tWidth) * 75, 250);
		                }
		            }

		            setExtent(1, startY * 75 + 250);
				}
				else
				{
					setExtent(1, 0);
				}

				break;

			case 3:
				if (currentScreen instanceof Menu)
				{
					Menu selectedMenu = (Menu)currentScreen;
					selectedMenu.prepare();

					MenuItem item;
		            int i;
		            for (i = 0; i < selectedMenu.items.size(); i++)
		            {
		                item = (MenuItem)selectedMenu.items.elementAt(i);

	                	// Items are placed in reverse order, so the last one sits at 0.
	                	placeItem(item, 33, (selectedMenu.items.size() - i - 1) * 75, 250);
		            }

		            setExtent(1, (i - 1) * 75 + 250);
				}
				else
				{
					setExtent(1, 0);
				}

				break;

			default:
				break;
		}
    }

	/*
	 * Inserts '|' line breaks so that each line fits within maxWidth
	 */
	public static final String wrapText(BitmapFont font, String text, int maxWidth) {
		// Two spaces are appended. If the text then fits, it comes back without any '|'. Otherwise
		// the space after the last fitting word becomes '|', and a single word wider than maxWidth
		// is split by inserting '|'. Example: with 5-pixel characters and maxWidth 30, "AA BB CC"
		// becomes "AA BB|CC  ||".
		String padded = text + "  ";
		if (font.stringWidth(padded) <= maxWidth) {
			return padded;
		}
		StringBuffer buffer = new StringBuffer(padded);
		buffer.append('|');
		int lineEnd = 0;
		int pos = 0;
		for (int lineStart = 0; lineStart < buffer.length(); lineStart = lineEnd) {
			scan: while (true) {
				if (pos < buffer.length() && buffer.charAt(pos) != ' ') {
					if (buffer.charAt(pos) == '|') {
						if (substringWidth(font, buffer.toString(), lineStart, pos - lineStart) < maxWidth) {
							lineEnd = pos;
							break;
						}
						int split = pos;
						do {
							if (split <= lineStart) {
								break scan;
							}
							split--;
						} while (substringWidth(font, buffer.toString(), lineStart, split - lineStart) >= maxWidth);
						buffer.insert(split, '|');
						break;
					}
				} else {
					if (substringWidth(font, buffer.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= buffer.length()) {
						buffer.setCharAt(lineEnd, '|');
						break;
					}
					lineEnd = pos;
				}
				pos++;
			}
			lineEnd++;
			pos = lineEnd;
		}
		buffer.append('|');
		return buffer.toString();
	}

	public static final String wrapSmall(String text, int maxWidth) {
		// Same algorithm as wrapText, measured with smallFont. The no-wrap check uses stringWidth
		// of the whole string, while the break points use per-character sums.
		String padded = text + "  ";
		if (smallFont.stringWidth(padded) <= maxWidth) {
			return padded;
		}
		StringBuffer buffer = new StringBuffer(padded);
		buffer.append('|');
		int lineEnd = 0;
		int pos = 0;
		for (int lineStart = 0; lineStart < buffer.length(); lineStart = lineEnd) {
			scan: while (true) {
				if (pos < buffer.length() && buffer.charAt(pos) != ' ') {
					if (buffer.charAt(pos) == '|') {
						if (smallSubstringWidth(buffer.toString(), lineStart, pos - lineStart) < maxWidth) {
							lineEnd = pos;
							break;
						}
						int split = pos;
						do {
							if (split <= lineStart) {
								break scan;
							}
							split--;
						} while (smallSubstringWidth(buffer.toString(), lineStart, split - lineStart) >= maxWidth);
						buffer.insert(split, '|');
						break;
					}
				} else {
					if (smallSubstringWidth(buffer.toString(), lineStart, pos - lineStart) >= maxWidth || pos >= buffer.length()) {
						buffer.setCharAt(lineEnd, '|');
						break;
					}
					lineEnd = pos;
				}
				pos++;
			}
			lineEnd++;
			pos = lineEnd;
		}
		buffer.append('|');
		return buffer.toString();
	}

	/*
	 * Width summed per character; spaces and characters above 0xFF count as a space
	 */
	public static final int smallTextWidth(String text) {
		int width = 0;
		// Builds the width one character at a time, so the result is the sum of single-character
		// stringWidth calls.
		for (int i = 0; i < text.length(); i++) {
			char ch;
			if ((ch = text.charAt(i)) < '\u0100' && ch != ' ') {
				width += smallFont.stringWidth("" + ch);
			} else {
				width += smallFont.stringWidth(" ");
			}
		}
		return width;
	}

	public static final int textWidth(BitmapFont font, String text) {
		// Same per-character measure as smallTextWidth, for any font.
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch;
			if ((ch = text.charAt(i)) < '\u0100' && ch != ' ') {
				width += font.stringWidth("" + ch);
			} else {
				width += font.stringWidth(" ");
			}
		}
		return width;
	}

	public static final int smallSubstringWidth(String text, int start, int length) {
		// length counts characters from start; start + length must not exceed the string length,
		// or substring throws.
		return smallTextWidth(text.substring(start, start + length));
	}

	public static final int substringWidth(BitmapFont font, String text, int start, int length) {
		return textWidth(font, text.substring(start, start + length));
	}

    public final String menuLabel(int index)
    {
        // Indices follow mainMenu's item order and menuIcons. Index 6 is the operator entry, or
        // "Quit" when there is no operator link.
        switch (index)
        {
            case 0:
                return "Quick Play";

            case 1:
                return "Challenge";

            case 2:
                return "Highscores";

			case 3:
				return "Options";

			case 4:
				return "Help";

			case 5:
                return "About";

            case 6:
                return operatorMenuLabel();

            case 7:
                return "Quit";

            default:
                return "";
        }
    }
	public final String operatorMenuLabel()
	{
		// Modes 1 and 2 name the more-games item. Modes 0 and 3 have none, so index 6 is the quit
		// entry.
		if (operatorMode != 3 && operatorMode != 0)
		{
			return operatorMenuName;
		}
		else
			return "Quit";

	}

	public final void drawFrame(Graphics g) {
		try {
			// Advances the carousel nudge one bounceStep before drawing, so the icons below use
			// this frame's offset.
			if(bounceDir == 1) {
				if(bounceOffset < Metrics.scaleX(40) ) {
					bounceOffset += bounceStep;
				}
				else{
					bounceDir = 0;
					bounceOffset = 0;
				}
			}

			if(bounceDir == 2) {
				if(bounceOffset > -Metrics.scaleX(40) ) {
					bounceOffset -= bounceStep;
				}
				else{
					bounceDir = 0;
					bounceOffset = 0;
				}
			}

			// The get-more-games icon is only shown for operator modes 1 and 2
			if (operatorMode != 3 && operatorMode != 0) {
				menuIcons = new Sprite[8];
				menuIcons[0] = quickPlayIcon;
				menuIcons[1] = arcadeIcon;
				menuIcons[2] = highscoreIcon;
				menuIcons[3] = optionsIcon;
				menuIcons[4] = helpIcon;
				menuIcons[5] = aboutIcon;
				menuIcons[6] = gmgIcon;
				menuIcons[7] = quitIcon;
			} else {
				menuIcons = new Sprite[7];
				menuIcons[0] = quickPlayIcon;
				menuIcons[1] = arcadeIcon;
				menuIcons[2] = highscoreIcon;
				menuIcons[3] = optionsIcon;
				menuIcons[4] = helpIcon;
				menuIcons[5] = aboutIcon;
				menuIcons[6] = quitIcon;
			}

			Menu lastMenu = null;
			// State 1 draws the backdrop, the optional promo, the carousel or the selection box,
			// and the slide overlay, then lets the base class draw its frame.
			if (GameApp.state == 1)
			{
				debugStep = 1;

				if (currentScreen instanceof Menu)
				{
					lastMenu = (Menu)currentScreen;
				}

				drawBackground(g);

				/*
				 * Get More Games Promo Screen
				 */
				if(showPromo) {
					// The promo screen is black with the title logo and two wrapped paragraphs,
					// each wrapped at screen width minus one sixteenth (225 on a 240-pixel
					// screen).
					g.setColor(0);
					g.fillRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);

					drawTitleLogo(g);

					String wrapPromo1 = wrapSmall("Go to partner.example to get ringtones, wallpapers and more from DJ Khaled and all of your favorite Streetball 101 Artists!\t\t\t",
							Metrics.screenWidth - (Metrics.screenWidth >> 4));
					drawParagraph(g, smallFont, wrapPromo1, Metrics.screenHeight >> 1);

					String wrapPromo2 = wrapSmall("Subject to availability. Data charges may apply.", Metrics.screenWidth - (Metrics.screenWidth >> 4));
					drawParagraph(g, smallFont, wrapPromo2, Metrics.screenHeight - (smallFont.lineHeight() * 3));
				}

				// The carousel is drawn for every menu except the options and help menus, which
				// instead get a selection box and no main-menu highlight.
				if (currentScreen != optionsMenu && currentScreen != helpMenu)
				{
					mainMenu.highlight = true;

					if (currentScreen instanceof Menu)
					{
						drawScreen(g);

						drawTitleLogo(g);

						// Icon slots are at multiples of a sixth of the width, so on a 240-pixel
						// screen their centres are 40, 80, 120, 160 and 200 plus bounceOffset.
						int drawWidth = Metrics.screenWidth / 6;
						for (int k = 2; k < 5; k++) {
							int x = k - 2;
							int i;

							if(bounceDir == 0) {
								// Indices wrap around the icon list. Example: with 8 icons and
								// selectedIndex 7, k = 4 gives (7 + 2 + 8) % 8 = 1. During a nudge
								// the index shifts by one toward the new selection.
								i = (mainMenu.selectedIndex + x + menuIcons.length) % menuIcons.length;
							}
							else if(bounceDir == 1) {
								i = (mainMenu.selectedIndex + x + menuIcons.length + 1) % menuIcons.length;
							}
							else {
								i = (mainMenu.selectedIndex + x + menuIcons.length - 1) % menuIcons.length;
							}

							if (2 == k && bounceDir == 0) {
								menuIcons[i].draw(g, 0, (Metrics.screenWidth >> 1) - (menuIcons[i].frameWidth(0) >> 1), Metrics.scaleY(170));

								// Below 176 px of width, the label is drawn centred in the small
								// font. Otherwise it uses the medium font, centred on the middle
								// slot.
								if (Metrics.screenWidth < 176)
								{
									if(Metrics.screenHeight <= 160)
										drawCentered(g, smallFont, menuLabel(i), (Metrics.screenHeight >> 1) + 24);
									else
										drawCentered(g, smallFont, menuLabel(i), (Metrics.screenHeight >> 1) - 10);
								}
								else {
									drawText(
											g,
											mediumFont,
											menuLabel(i),
											(drawWidth * 3) - (mediumFont.stringWidth(menuLabel(i)) >> 1),
												(Metrics.screenHeight >> 1) - 10);
								}
							} else {

								menuIcons[i].draw(g, 1, (drawWidth * (k + 1)) - (menuIcons[i].frameWidth(1) >> 1) + bounceOffset, Metrics.scaleY(180));
							}
						}

						// Draws the two icons left of centre at k 0 and 1, and again the centre
						// icon at k 2.
						for (int k = 0; k < 3; k++) {
							int x = k - 2;
							int i;
							if(bounceDir == 0) {
								i = (mainMenu.selectedIndex + x + menuIcons.length) % menuIcons.length;
							}
							else if(bounceDir == 1) {
								i = (mainMenu.selectedIndex + x + menuIcons.length + 1) % menuIcons.length;
							}
							else {
								i = (mainMenu.selectedIndex + x + menuIcons.length - 1) % menuIcons.length;
							}

							if (2 == k && bounceDir == 0) {
								menuIcons[i].draw(g, 0, (Metrics.screenWidth >> 1) - (menuIcons[i].frameWidth(0) >> 1), Metrics.scaleY(170));
							} else {
								menuIcons[i].draw(g, 1, (drawWidth * (k + 1)) - (menuIcons[i].frameWidth(1) >> 1) + bounceOffset, Metrics.scaleY(180));
							}
						}

						// The hint is wrapped when it is wider than the screen minus three button
						// icons.
						if(smallFont.stringWidth("left/right to change ") > Metrics.screenWidth - (buttonIcons.width(0) * 3)) {
							String wrappedString = wrapSmall("left/right to change ", Metrics.screenWidth - (buttonIcons.width(0)));

							drawParagraph(g, smallFont, wrappedString, Metrics.screenHeight - 28);
						}
						else {
							drawCentered(g, smallFont, "left/right to change ", Metrics.screenHeight - 35);
						}


						drawArrows(g, 1, 0, 0, 16777215);
					}
				}
				else
				{
					if (lastMenu != null)
						drawSelection(g, lastMenu);

					mainMenu.highlight = false;
				}

				// While the slide is still running, the title background and logo are redrawn over
				// the menu.
				if (renderState > stateHidden && slideX < Metrics.screenWidth)
				{
					titleBackground.draw(g, 0, 0, 0);
					if (renderState == 2)
						drawTitleLogo(g);

					drawNewMenu(g);
				}

				super.drawFrame(g);

				if (renderState == 2)
				{
					// Text screens and the options and help menus keep the title logo above their
					// content.
					if ((currentScreen == creditsScreen) || currentScreen == controlsScreen ||
						currentScreen == howToPlayScreen || currentScreen == aboutScreen ||
						currentScreen == textBox || currentScreen == optionsMenu ||
						currentScreen == helpMenu)
						drawTitleLogo(g);

					if (currentScreen != mainMenu)
					{
						if(currentScreen == helpMenu)
							drawArrows(g, 1, 2, 0, 16777215);
						else if (currentScreen == gameGrid)
							drawVsHeader(g, false);
						else if(currentScreen == textBox){
							if(showPromo)
								drawArrows(g, 1, 0, 0, 16777215);
							else
								drawArrows(g, 1, 1, 0, 16777215);
						}
						else if(currentScreen == optionsMenu) {
							if(optionsMenu.selectedItem() == resetItem || optionsMenu.selectedItem() == soundItem || optionsMenu.selectedItem() == vibrationItem)
								drawArrows(g, 1, 2, 0, 16777215);

						}
					}

					if (currentScreen == creditsScreen)
					{
						drawCentered(g, mediumFont, "CREDITS", Metrics.scaleY(92));
					}
				}

			}
			else if (GameApp.state == 0)
			{
				// Stage 0 advances at once. Stage 1 shows the logo on a fixed 240 by 280 white
				// fill for 100 frames. Stage 2 then starts introY at the screen height.
				debugStep = 2;
				if(introStage == 0) {
					introStage++;
				}
				else if(introStage == 1) {
					debugStep = 21;
					if(introY > 0) {
						introY--;
					}
					else {
						introY = introY = Metrics.screenHeight;
						introStage++;
					}

					g.setColor(16777215);
					g.fillRect(0, 0, 240, 280);
					g.drawImage(plrLogoImage, (Metrics.screenWidth / 2) - (plrLogoImage.getWidth() / 2), (Metrics.screenHeight / 2) - (plrLogoImage.getHeight() / 2), 0);
				}
				else if(introStage == 2){
					debugStep = 22;
					debugStep = 222;
					// The shine image rises 8 px per frame behind the splash. With a 320-pixel
					// screen and splash, it takes 80 frames to go from 320 past -320, after which
					// stage 3 begins.
					if(introY > 0 - splashImage.getHeight()) {
						introY -= 8;
						g.setColor(0);
						g.fillRect(0, 0, Metrics.screenWidth, Metrics.screenHeight);

						g.drawImage(shineImage, (Metrics.screenWidth / 2) - (shineImage.getWidth() / 2), introY, 0);
						g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					}
					else
					{
						introStage++;
						introY = 60;
					}
				}
				else if(introStage == 3) {
					// Only operator mode 3 with showLogo keeps stage 3 visible. The logo is loaded
					// again every frame, and drawOperatorMessage is used when it cannot be loaded.
					if(operatorMode == 3) {
						if(showLogo) {
							operatorLogo = getProperty("Operator-Logo");
							if (operatorLogo == null)
								operatorLogo = "gmg.png";
							operatorLogoImage = SpriteSheet.loadImage("/" + operatorLogo);
							if (operatorLogoImage == null)
								drawOperatorMessage(g);
							else
								g.drawImage(operatorLogoImage, (Metrics.screenWidth / 2) - (operatorLogoImage.getWidth() / 2), (Metrics.screenHeight / 2) - (operatorLogoImage.getHeight() / 2), 0);

							if (blinkTimer > 500)
							{
								String wrappedString = wrapSmall("Tap to Continue", Metrics.screenWidth - 16);
								drawParagraph(g, smallFont, wrappedString, Metrics.screenHeight - (smallFont.lineHeight() * 2));
							}
						}
						else
							introStage++;
					}
					else
						introStage++;
				}
				else
				{
					debugStep = 24;
					// The cashmere image is dropped at stage 4, then the title is drawn with a
					// blinking "Tap to Continue".
					if(cashmereImage != null) {
						cashmereImage = null;
					}
					drawBackground(g);
					if (blinkTimer > 500)
					{
						String wrappedString = wrapSmall("Tap to Continue", Metrics.screenWidth - 16);
						drawParagraph(g, smallFont, wrappedString, Metrics.screenHeight - (smallFont.lineHeight() * 2));
					}
				}
			}
			else if (GameApp.state == 2)
			{
				debugStep = 3;
				if (cursorVisible)
				{
					// The cursor's saved region is drawn at the cursor position, and the graphics
					// origin is shifted by the cursor offset while the screen paints. Both
					// translations are undone afterwards, in reverse order.
					g.translate(cursor.bounds.x, cursor.bounds.y);
					try
					{
						g.drawRegion(cursorImage, cursorRegion.x, cursorRegion.y, cursorRegion.width, cursorRegion.height, 0, cursorRegion.x, cursorRegion.y, Graphics.TOP | Graphics.LEFT);
					}
					catch (Exception ex)
					{
					}
					g.translate(cursorOffsetX, cursorOffsetY);
				}

				debugStep = 31;
				debugStep = 32;
				currentScreen.paint(g);
				debugStep = 33;

				if (cursorVisible)
				{
					g.translate(-cursorOffsetX, -cursorOffsetY);
					g.translate(-cursor.bounds.x, -cursor.bounds.y);
				}

				debugStep = 34;
			}

			g.setColor(0);

/*
 * 	CHEAT / DEBUG INFO
 */
			if (cheatTimer > 0)
			{
				if (GameApp.alwaysDraw)
				{
					drawText(g, smallFont, "Always DRAW", 2, 2);
				}
				else if (GameApp.alwaysWin)
				{
					drawText(g, smallFont, "Always WIN", 2, 2);
				}
				else if (GameApp.alwaysLose)
				{
					drawText(g, smallFont, "Always LOSE", 2, 2);
				}
				else if (!GameApp.alwaysLose && !GameApp.alwaysWin && !GameApp.alwaysDraw)
				{
					drawText(g, smallFont, "Regular Scoring", 2, 2);
				}

				if (GameApp.blingUnlocked)
				{
					drawText(g, smallFont, "Bling UNLOCKED", 2, 12);
				}
				if (GameApp.levelsUnlocked)
				{
					drawText(g, smallFont, "Levels UNLOCKED", 2, 22);
				}

				cheatTimer--;
			}

			debugStep = 35;
			// Full-screen clearing stops once clearNeeded has been cleared by drawBackground.
			if (clearNeeded)
				Application.clearScreen();

			debugStep = 36;
			// The reset banner is drawn over the backdrop for the 60 frames set by command 23.
			if (resetTimer > 0) {
				resetTimer--;
				drawScreen(g);
				drawCentered(g, mediumFont, "Game Data Reset", Metrics.scaleY(20));
			}

			debugStep = 37;

		} catch (Exception ex) {
			// debugStep tells how far the frame got before the exception.
			System.out.println("PROBLEM:" + debugStep);
			ex.printStackTrace();
		}

		// Runs outside the try, so these screens get their soft-key icon even when drawing failed.
		if(currentScreen == aboutScreen || currentScreen == controlsScreen || currentScreen == howToPlayScreen)
			drawArrows(g, 0, 2, 0, 16777215);
	}

	public final void drawVsHeader(Graphics g, boolean drawBkgd) {
		// Draws the selected team's portrait at scaleY(16), its name below it, the mode line one
		// medium-font line lower, and the change hint at the bottom.
		if(drawBkgd)
			drawScreen(g);

		drawCentered(g, mediumFont, "" + Roster.playerName(GameApp.selectedTeams[0]) + " -vs-", Metrics.scaleY(16) + Roster.portraits.frameHeight(0));

		Roster.portraits.draw(g, GameApp.selectedTeams[0], (Metrics.screenWidth >> 1) - (Roster.portraits.frameWidth(0) >> 1), Metrics.scaleY(16));

		drawArrows(g, 0, 2, 0, 16777215);

		if(gameMode == 0) {
			drawCentered(g, smallFont, "< Quick Play >", Metrics.scaleY(16) + Roster.portraits.frameHeight(0) + (mediumFont.lineHeight()));
		} else {
			drawCentered(g, smallFont, "< Challenge >", Metrics.scaleY(16) + Roster.portraits.frameHeight(0) + (mediumFont.lineHeight()));
		}

		if(smallFont.stringWidth("left/right to change ") > Metrics.screenWidth - (buttonIcons.width(0) * 3)) {
			String wrappedString = wrapSmall("left/right to change ", Metrics.screenWidth - (buttonIcons.width(0)));

			drawParagraph(g, smallFont, wrappedString, Metrics.screenHeight - 28);
			return;
		}
		drawCentered(g, smallFont, "left/right to change ", Metrics.screenHeight - 14);
	}

	public final void drawNewMenu(Graphics g) {
		// Drawn at the fixed position (32, 32) in the medium font.
		mediumFont.drawString(g, "NEW MENU", 32, 32, Metrics.fontColor);
	}

	public static final void drawCentered(Graphics g, BitmapFont font, String t, int y) {
		// Example: a 100-pixel-wide text on a 240-pixel screen starts at x 70.
		short width = font.stringWidth(t);
		font.drawString(g, t, (Metrics.screenWidth - width) / 2, y, Metrics.fontColor);
	}

	public static final void setVibrationFrame(int frame) {
		// buildLabels then recreates the icons from vibrationOn and musicOn, so their frames end
		// up following those flags.
		vibrationIcon.frame = frame;
		buildLabels();
	}

	public static final void setSoundFrame(int frame) {
		soundIcon.frame = frame;
		buildLabels();
	}

	/*
	 * Draws '|'-separated lines at x, 12 pixels apart, in the small font
	 */
	public static final void drawLines(Graphics g, BitmapFont font, String t, int x, int y) {
		// Holds at most 16 line ends; a seventeenth '|' throws ArrayIndexOutOfBoundsException.
		// Each line keeps its closing '|', and the last line runs to the final character. An empty
		// string draws nothing.
		int[] endIndexes = new int[16];
		int count = 0;
		int start = 0;
		int length = t.length();
		for (int i = 0; i < length; i++)
		{
			char c = t.charAt(i);
			if (c == '|' || i == length - 1)
			{
				endIndexes[count] = i;
				count++;
			}
		}

		String[] lines = new String[count];
		for (int i = 0; i < count; i++)
		{
			int index = endIndexes[i];
			lines[i] = t.substring(start, index + 1);
			start = index + 1;

			drawText(g, smallFont, lines[i], x, y);
			y += 12;
		}
	}

	/*
	 * Draws '|'-separated lines centered, one font line apart
	 */
	public static final void drawParagraph(Graphics g, BitmapFont font, String t, int y) {
		// Same splitting and 16-line limit as drawLines, but each line is centred with the given
		// font and spaced by its line height.
		int[] endIndexes = new int[16];
		int count = 0;
		int start = 0;
		int length = t.length();
		for (int i = 0; i < length; i++)
		{
			char c = t.charAt(i);
			if (c == '|' || i == length - 1)
			{
				endIndexes[count] = i;
				count++;
			}
		}

		String[] lines = new String[count];
		for (int i = 0; i < count; i++)
		{
			int index = endIndexes[i];
			lines[i] = t.substring(start, index + 1);
			start = index + 1;

			drawCentered(g, font, lines[i], y);
			y += font.lineHeight();
		}
	}
	/*
	 * Draws text using screen coordinates
	 */
	public static final void drawText(Graphics g, BitmapFont font, String t, int x, int y) {
		// Every text helper here draws in Metrics.fontColor.
		font.drawString(g, t, x, y, Metrics.fontColor);
	}

	public final void drawSelection(Graphics g, Menu menu)
	{
		Vector items = menu.items;
		MenuItem menuItem;

		for (int i = 0; i < items.size() - 1; i++)
		{
			menuItem = (MenuItem)items.elementAt(i);
			if (!menuItem.hidden && menuItem.selectable)
			{
				items.elementAt(i + 1);
			}
		}

		// menu.selectedIndex must be a valid item index. The box is a filled rectangle 3 px left
		// and 1 px above the item, 5 wider and 3 taller, with a white outline just inside it.
		menuItem = (MenuItem)items.elementAt(menu.selectedIndex);
		Bounds b = menuItem.bounds;

		if (Sprite.clipDirty)
		{
			g.setClip(0, 0, Metrics.screenWidth * 2, Metrics.screenHeight * 2);
			Sprite.clipDirty = false;
		}

		g.setColor(0xa98f35);
		g.fillRect(b.x - 3, b.y - 1, b.width + 5, b.height + 3);
		g.setColor(0xffffff);
		g.drawRect(b.x - 2, b.y, b.width + 2, b.height);
	}

	/*
	 * Draws the left and right softkey icons; rightType 1 and 2 select different icons
	 */
	public static final void drawArrows(Graphics g, int leftType, int rightType, int color, int outlineColor) {
		// The left icon uses frame 0 at x 2. The right icon is right-aligned with a 2-pixel
		// margin, using frame 9 for type 2 and frame 1 for type 1; type 0 draws no right icon.
		int lh = buttonIcons.height(0) + 2;
		int adjustWidth = 0;

		if (leftType == 1) {
			buttonIcons.draw(g, 0, 2, Metrics.screenHeight + 20 - lh);
			g.setColor(color);
		}

		lh = buttonIcons.height(1) + 2;
		adjustWidth = buttonIcons.width(1) + 2;
		if (rightType > 0) {
			if (rightType == 2)
				buttonIcons.draw(g, 9, Metrics.screenWidth - adjustWidth, Metrics.screenHeight + 20 - lh);
			else if (rightType == 1)
				buttonIcons.draw(g, 1, Metrics.screenWidth - adjustWidth, Metrics.screenHeight + 20 - lh);

			g.setColor(color);
		}
	}
	public final void saveState(DataOutputStream stream) {
		// Writes the cheat flag, every bling level, every level score, the high and total scores,
		// the vibration flag, and the challenge level and round, all as ints. loadState must read
		// them in the same order, and the array lengths must match on both sides.
		try {
			if(Metrics.cheatsEnabled)
				stream.writeInt(1);
			else
				stream.writeInt(0);


			for (int i = 0; i < GameApp.blingLevels.length; i++)
			{
				stream.writeInt(GameApp.blingLevels[i]);
			}

			for (int i = 0; i < GameApp.levelScores.length; i++)
			{
				stream.writeInt(GameApp.levelScores[i]);
			}

			stream.writeInt(GameApp.highScore);
			stream.writeInt(GameApp.totalScore);

			stream.writeInt(vibrationOn ? 1 : 0);
			stream.writeInt(GameApp.challengeLevel);
			stream.writeInt(GameApp.challengeRound);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void loadState(DataInputStream stream) throws IOException {
		// Reads in saveState's order. An exception stops reading, leaving later fields at their
		// previous values, and is only printed.
		try {
			int tmp = stream.readInt();

			if(tmp == 1)
				Metrics.cheatsEnabled = true;
			else
				Metrics.cheatsEnabled = false;

			for (int i = 0; i < GameApp.blingLevels.length; i++)
			{
				GameApp.blingLevels[i] = stream.readInt();
			}

			for (int i = 0; i < GameApp.levelScores.length; i++)
			{
				GameApp.levelScores[i] = stream.readInt();
			}

			GameApp.highScore = stream.readInt();
			GameApp.totalScore = stream.readInt();

			vibrationOn = stream.readInt() == 1;
			GameApp.challengeLevel = stream.readInt();
			GameApp.challengeRound = stream.readInt();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void handleCheats() {
		// Key 4096 turns music on and returns to the title from any screen. On the main menu the
		// same press also cycles the scoring cheat: win, lose, draw, then regular scoring.
		if (Metrics.wasPressed(4096))
		{
			musicOn = true;

			Application.clearScreen();

			soundIcon.frame = musicOn ? 0 : 1;
			Sound.setEnabled(musicOn);
			resetState();
		}

		if (currentScreen != mainMenu)
			return;

		// Cycles win, lose, draw and regular scoring
		if (Metrics.wasPressed(4096))
		{
			if (GameApp.alwaysWin)
			{
				GameApp.alwaysWin = false;
				GameApp.alwaysLose = true;
				GameApp.alwaysDraw = false;
			}
			else if (GameApp.alwaysLose)
			{
				GameApp.alwaysWin = false;
				GameApp.alwaysLose = false;
				GameApp.alwaysDraw = true;
			}
			else if (GameApp.alwaysDraw)
			{
				GameApp.alwaysWin = false;
				GameApp.alwaysLose = false;
				GameApp.alwaysDraw = false;
			}
			else
			{
				GameApp.alwaysWin = true;
				GameApp.alwaysLose = false;
				GameApp.alwaysDraw = false;
			}

			cheatTimer = 90;
		}

		if (Metrics.wasPressed(1))
		{
			GameApp.blingUnlocked = !GameApp.blingUnlocked;

			// Enabling sets all eight bling levels to 3; disabling leaves them as they are.
			if (GameApp.blingUnlocked) {
				GameApp.blingLevels[0] = 3;
				GameApp.blingLevels[1] = 3;
				GameApp.blingLevels[2] = 3;
				GameApp.blingLevels[3] = 3;
				GameApp.blingLevels[4] = 3;
				GameApp.blingLevels[5] = 3;
				GameApp.blingLevels[6] = 3;
				GameApp.blingLevels[7] = 3;
			}

			cheatTimer = 90;
		}


		if (Metrics.wasPressed(8))
		{
			// Key 8 toggles the level unlock, unlocking all levels only when switched on.
			GameApp.levelsUnlocked = !GameApp.levelsUnlocked;
			if (GameApp.levelsUnlocked){
				GameApp.unlockLevels();
			}

			cheatTimer = 90;
		}
	}

	public final void setupTeams(int choice, int mode) {

		// Picks the challenge or quick-play table by mode and then shows the grid.
		if(mode == challengeMode)
			showTeamStats(choice, GameApp.challengeStats);
		else
			showTeamStats(choice, GameApp.quickPlayStats);

		showScreen(gameGrid, true);

	}
}
