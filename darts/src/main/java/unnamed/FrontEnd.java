/*
 * Runs the game's menu front end on top of ScreenManager. load builds the fonts, sprite groups and
 * a fixed tree of SelectionPanels, ActionWidgets and text pages. tick and paintScreen run each
 * frame, and onAccept plus handleEvent turn menu choices into numbered events. Much of the state
 * is static and shared: the menu widgets, the chosen gameMode and difficulty, two unlock bit sets
 * that saveSettings and loadSettings persist, and operator settings read from application
 * properties. GameApp.state steers both frame loops: 0 for the title, 1 for the menus, and 2 after
 * resetProgress starts a match, where enterScreen returns early. load must run before
 * buildMenuItems and before any painting.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class FrontEnd extends ScreenManager {

	/**
	 * Set by the constructor.
	 */
	public static FrontEnd instance;
	/**
	 * Once set, text and credits screens get different soft keys on entry, and the credits gain an
	 * extra line.
	 */
	public static boolean gameWon = false;
	/**
	 * Index into gameNames, which also names a saved game's record store; chosen from practiceMenu
	 * and read by handleEvent to pick the next screen.
	 */
	public static int gameMode = 0;
	public static int menuChoice = 0;
	/**
	 * Bits 0 to 2 show the trophy overlay on the three banner items.
	 */
	public static byte unlockedFlags = 0;
	/**
	 * Bits 1 and 2 unlock the second and third banners. The constructor sets bit 0, and event 17
	 * leaves only that bit. paintScreen tests the bit for the selected banner to decide on the
	 * locked hint.
	 */
	public static byte unlockedFlagsB = 0;
	public static boolean recordsValid = true;
	public static boolean soundOn = false;
	public static boolean subtitlesEnabled = true;
	/**
	 * Eleven names indexed by gameMode 0 to 10; entries 5 and 9 hold the same text, so those two
	 * modes share one store name.
	 */
	public static final String[] gameNames = { "QuickMatch", "Tournament",
			"ATC", "Killer", "Cricket", "RTW", "Golf", "301", "701", "RTW", "501" };
	/**
	 * Main menu root; paintScreen draws it through drawCarousel, not through ScreenManager's
	 * painting.
	 */
	public static SelectionPanel mainMenu = new SelectionPanel();
	public static SelectionPanel optionsMenu = new SelectionPanel();
	public static SelectionPanel gameSelectMenu = new SelectionPanel();
	private static SelectionPanel helpMenu = new SelectionPanel();
	public static SelectionPanel opponentMenu = new SelectionPanel();
	public static SelectionPanel practiceMenu = new SelectionPanel();
	public static SelectionPanel creditsMenu = new SelectionPanel();
	public static CharacterSelectScreen gameScreen = new CharacterSelectScreen();
	public static SelectionPanel trackMenu = new SelectionPanel();
	public static ActionWidget soundToggle = new ActionWidget(trackMenu);
	private static ActionWidget musicToggle = new ActionWidget(false);
	/**
	 * One toggle per track, created in load once Strings.trackCount is known.
	 */
	public static ActionWidget[] trackToggles;
	public static ActionWidget helpToggle = new ActionWidget(true);
	/**
	 * Help text pages whose labels enterScreen refills on each entry.
	 */
	public static Cursor rulesPage = new Cursor();
	public static Cursor scorePage = new Cursor();
	public static Cursor tipsPage = new Cursor();
	public static Cursor aboutPage = new Cursor();
	/**
	 * Credits that scroll on their own and are rebuilt on each entry.
	 */
	public static Dialog creditsPage = new Dialog();
	public static Sprite menuBarImage;
	public static Sprite menuTitle;
	public static Sprite leftArrow;
	public static Sprite rightArrow;
	public static Sprite dartFlightSprite;
	public static Sprite dartTip;
	public static Sprite mesh;
	public static Sprite startIcon;
	public static Sprite optionsIcon;
	public static Sprite aboutIcon;
	public static Sprite helpIcon;
	public static Sprite gmgIcon;
	public static Sprite quitIcon;
	/**
	 * Carousel icons, index for index with mainMenu's items; load fills it with five or six
	 * entries to match.
	 */
	public Sprite[] menuItems;
	public static Sprite bannerVegas;
	public static Sprite bannerUkOpen;
	public static Sprite bannerWorld;
	private static Sprite trophyOverlay;
	static {
		new ActionWidget(false);
	}
	public static ActionWidget sizeChoice = new ActionWidget(opponentMenu);
	private static ActionWidget optionsItem = new ActionWidget(optionsMenu);
	private static ActionWidget gameSelectItem = new ActionWidget(
			gameSelectMenu);
	public static ActionWidget moreGamesItem = new ActionWidget(true);
	static {
		new ActionWidget(false);
	}
	public static ActionWidget quickMatchItem = new ActionWidget(true);
	public static ActionWidget playItem = new ActionWidget(true);
	private static ActionWidget headerItem = new ActionWidget(true);
	public static ActionWidget soundItem = new ActionWidget(true);
	private static Label soundLabel;
	private static TileSprite soundIcon;
	private static ActionWidget rulesItem = new ActionWidget(rulesPage);
	private static ActionWidget scoreItem = new ActionWidget(scorePage);
	private static ActionWidget tipsItem = new ActionWidget(tipsPage);
	private static ActionWidget creditsItem = new ActionWidget(creditsPage);
	/**
	 * Gets a label and joins mainMenu only when the operator settings are complete.
	 */
	public static ActionWidget operatorMenuItem = new ActionWidget(true);
	/**
	 * 0 means no operator link; 1 to 3 come from the Operator-Mode property, and GameLinkEnabled
	 * can also give 2. Mode 1 quits after a successful launch, and mode 3 shows the message
	 * instead of a prompt.
	 */
	public static int operatorModeValue = 0;
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenuName = null;
	/**
	 * Break points for long URLs, searched by indexOfSeparator.
	 */
	public String[] urlSeparators = { "/", "?", "." };
	private static ActionWidget aboutItem = new ActionWidget(aboutPage);
	public static ActionWidget difficulty1Item = new ActionWidget(practiceMenu);
	public static ActionWidget difficulty2Item = new ActionWidget(practiceMenu);
	public static ActionWidget difficulty3Item = new ActionWidget(practiceMenu);
	public static ActionWidget difficulty4Item = new ActionWidget(practiceMenu);
	public static ActionWidget gameMode0Item = new ActionWidget(true);
	public static ActionWidget gameMode1Item = new ActionWidget(true);
	public static ActionWidget gameMode2Item = new ActionWidget(true);
	public static ActionWidget gameMode3Item = new ActionWidget(true);
	public static ActionWidget gameMode4Item = new ActionWidget(true);
	public static ActionWidget gameMode5Item = new ActionWidget(true);
	private static ActionWidget gameMode9Item = new ActionWidget(true);
	private static ActionWidget rtwItem = new ActionWidget(true);
	public static ActionWidget gameMode6Item = new ActionWidget(true);
	public static ActionWidget gameMode10Item = new ActionWidget(true);
	public static ActionWidget gameMode7Item = new ActionWidget(true);
	public static ActionWidget vegasItem = new ActionWidget(true);
	public static ActionWidget ukOpenItem = new ActionWidget(true);
	public static ActionWidget worldItem = new ActionWidget(true);
	/**
	 * 1 to 4, set from opponentMenu; passed to startMatch and, when above 1, used as the player
	 * count.
	 */
	public static int difficulty = 1;
	private static TileSprite leftArrowSprite;
	private static TileSprite rightArrowSprite;
	/**
	 * Flipped every 500 ms by tick; drawArrowText uses it to alternate arrow frames.
	 */
	public static boolean blinkState;
	public static ImageCache menuAtlas;
	public static ImageCache menuBarsAtlas;
	public static ImageCache bannerAtlas;
	public static Font hudFont;
	/**
	 * 16.16 value that tick advances and keeps within the dart flight frame range.
	 */
	private static int scrollOffset;
	/**
	 * Set by load and reused as the top of most pages and panels.
	 */
	public static short mainMenuY;
	public static short mainMenuH;
	/**
	 * Set whenever this class starts or toggles sound.
	 */
	public static boolean needsSoundRefresh;
	/**
	 * Set once the main menu is painted or the operator item is chosen.
	 */
	public boolean menuShown = false;
	/**
	 * Milliseconds toward the next 500 ms step; on the title it also gates the prompt text, which
	 * shows while the value is above 250.
	 */
	private static int timerMs = 0;
	/**
	 * Set by setState level 3 to hide the locked hint on the banner menu.
	 */
	private boolean hintSuppressed = false;
	/**
	 * Pixel shift for the carousel; slideDirection 1 moves it up, 2 moves it down, 0 is idle.
	 */
	public int slideOffset = 0;
	public byte slideDirection = 0;
	/**
	 * toScreenX(4), added or subtracted on each paint while sliding.
	 */
	private final int slideStep = MainCanvas.toScreenX(4);

	/**
	 * Meaningful for bits 0 to 7; setFlag keeps only those, since the compound assignment narrows
	 * the result back to byte.
	 */
	public static final boolean isFlagSet(int index) {
		return (unlockedFlags & 1 << index) != 0;
	}

	public static final void setFlag(int index) {
		unlockedFlags |= 1 << index;
	}

	public static final boolean isFlagBSet(int index) {
		return (unlockedFlagsB & 1 << index) != 0;
	}

	public static final void setFlagB(int index) {
		unlockedFlagsB |= 1 << index;
	}

	/**
	 * Runs when the operator item is chosen. Modes 1 and 2 connect at once if there is no prompt.
	 * Otherwise a dialog is shown with events 12 and 4, where handleEvent maps 12 to
	 * connectToOperator and ignores 4, and menu is then cleared and refilled with the prompt in
	 * smallFont. Mode 3 shows the URL message without connecting.
	 */
	private void showNextScreen() {
		if ((operatorModeValue == 1) || (operatorModeValue == 2)) {
			if ((operatorPrompt == null) || (operatorPrompt.length() == 0)) {
				handleEvent(12);
			} else {
				showDialog("", 12, 4, true);
				menu.clear();
				menu.appendLine(smallFont, operatorPrompt);
				menu.update();
			}
		} else if (operatorModeValue == 3) {
			showOperatorMessage(false);
		}
	}

	/**
	 * A successful launch quits only in mode 1, through event 3. A failed one shows
	 * operatorMessage when it is set, and any exception quits.
	 */
	private void connectToOperator() {
		try {
			System.out.println("Attempting to connect to: " + operatorUrl);
			if (launchUrl(operatorUrl)) {
				if (operatorModeValue == 1) {
					System.out.println("Connected OK, quitting...");
					handleEvent(3);
				}
			} else if ((operatorMessage != null) && (operatorMessage.length() != 0)) {
				System.out.println("Failed to connect, showing error message...");
				showOperatorMessage(false);
			}
		} catch (Exception e) {
			System.out.println("Exception reading app property: " + e);
			handleEvent(3);
		}
	}

	/**
	 * Digits are tested in the order 0, 1, 2, 3, so a value holding several takes the first in
	 * that order; "13" gives 1. When Operator-Mode is absent, GameLinkEnabled containing TRUE,
	 * True or true turns on mode 2. With a mode set, the item is added only when both menu name
	 * and URL are non-empty; otherwise the mode falls back to 0. load calls this after the first
	 * four main menu items, so the operator item sits fifth, before moreGamesItem.
	 */
	private void readOperatorMode() {
		String s = ((MIDlet) Application.instance)
				.getAppProperty("Operator-Mode");
		if (s != null) {
			if (s.indexOf("0") != -1) {
				operatorModeValue = 0;
			} else if (s.indexOf("1") != -1) {
				operatorModeValue = 1;
			} else if (s.indexOf("2") != -1) {
				operatorModeValue = 2;
			} else if (s.indexOf("3") != -1) {
				operatorModeValue = 3;
			}
		} else {
			String s2 = ((MIDlet) Application.instance)
					.getAppProperty("GameLinkEnabled");
			if ((s2 != null) && ((s2.indexOf("TRUE") != -1)
					|| (s2.indexOf("True") != -1) || (s2.indexOf("true") != -1))) {
				operatorModeValue = 2;
			}
		}
		if (operatorModeValue != 0) {
			loadOperatorProps();

			// The logo defaults to gmg.png when no property gives one.
			operatorLogo = readAppProperty("Operator-Logo");
			if (operatorLogo == null) {
				operatorLogo = "gmg.png";
			}

			if ((operatorModeValue == 1) || (operatorModeValue == 2)
					|| (operatorModeValue == 3)) {
				if ((operatorMenuName == null) || (operatorUrl == null)
						|| (operatorMenuName.length() == 0) || (operatorUrl.length() == 0)) {
					System.out
							.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
					operatorModeValue = 0;
				} else {
					operatorMenuItem.child = new Label(smallFont,
							operatorMenuName);
					mainMenu.addItem(operatorMenuItem);
				}
			}
		}
	}

	/**
	 * Returns the smallest index of any separator strictly after fromIndex, or -1. For "A.B/C"
	 * from 0, "." at 1 beats "/" at 3. With fromIndex 0, a separator at index 0 is never found.
	 */
	private int indexOfSeparator(String url, int fromIndex) {
		int index2 = -1;
		for (int i = 0; i < urlSeparators.length; ++i) {
			int j = url.indexOf(urlSeparators[i], fromIndex + 1);
			if ((j != -1) && ((j < index2) || (index2 == -1))) {
				index2 = j;
			}
		}
		return index2;
	}

	/**
	 * A backslash followed by u and four hex digits becomes one char; backslash u0041 becomes A. A
	 * backslash without u, or one too near the end, is copied as is. Bad hex makes parseInt throw,
	 * and readAppProperty turns that into null.
	 */
	private String decodeUnicodeEscapes(String s) {
		int i = 0;
		int j = s.length();
		StringBuffer sb = new StringBuffer();

		while (i < j) {
			char c;

			if (((c = s.charAt(i)) == '\\') && (i + 6 <= j)
					&& (s.charAt(i + 1) == 'u')) {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6),
						16));
				i += 6;
			} else {
				sb.append(c);
				++i;
			}
		}

		return sb.toString();
	}

	/**
	 * Looks up name-language first, then name-gn, then the bare name, and returns the first one
	 * found after escape decoding; a missing property or any exception gives null.
	 */
	private String readAppProperty(String s) {
		try {
			String lang = Strings.getLanguage();
			String s2 = ((MIDlet) Application.instance).getAppProperty(s
					+ "-" + lang);
			if (s2 == null) {
				s2 = ((MIDlet) Application.instance).getAppProperty(s + "-gn");
			}
			if (s2 == null) {
				s2 = ((MIDlet) Application.instance).getAppProperty(s);
			}
			if (s2 == null) {
				return null;
			}

			s2 = decodeUnicodeEscapes(s2);
			return s2;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Fills the operator strings, falling back to GameUrl and GameLinkName when Operator-URL and
	 * Operator-Menu are missing, and uppercases prompt, message and menu name. buildMenuItems also
	 * calls this, so the strings are read again on every relabel. The item's label is replaced
	 * only once readOperatorMode has given it one. A failure reports error 4 through
	 * Application.showError.
	 */
	private void loadOperatorProps() {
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

			if (operatorMenuItem.child != null) {
				operatorMenuItem.child = new Label(smallFont, operatorMenuName);
			}
		} catch (Exception e) {
			Application.showError(4);
		}
	}

	/**
	 * Does nothing while the application is paused. A null operatorUrl or any other exception is
	 * swallowed, and no dialog appears. The dialog uses event 13, which calls update, when isGmg
	 * is true, and 4 otherwise.
	 */
	private void showOperatorMessage(boolean isGmg) {
		if (Application.paused) {
			return;
		}
		try {
			String url = operatorUrl.toUpperCase();
			String s3 = "";
			// break the URL at separators so each line fits the screen
			while (url != null) {
				int separatorIndex = -1;

				// Steps forward over separators while the text before each one fits the screen
				// width less 16 scaled pixels, keeping the last one that fits.
				int breakIndex2 = indexOfSeparator(url, 0);
				while ((breakIndex2 != -1)
						&& (titleFont.getWidth(url.substring(0, breakIndex2)) < MainCanvas.screenWidth
								- MainCanvas.toScreenX(16))) {
					separatorIndex = breakIndex2;
					breakIndex2 = indexOfSeparator(url, breakIndex2);
				}
				// Only a URL wider than the limit is split. Each piece keeps its separator and
				// gets a trailing space so Dialog can wrap there. For "AAA/BBB/CCC", where
				// "AAA/BBB" fits but the whole does not, s3 becomes "AAA/BBB/ " and the next pass
				// appends "CCC".
				if ((separatorIndex != -1)
						&& (titleFont.getWidth(url) > MainCanvas.screenWidth
								- MainCanvas.toScreenX(16))) {
					s3 = s3 + url.substring(0, separatorIndex + 1) + " ";
					url = url.substring(separatorIndex + 1, url.length());
				} else {
					s3 = s3 + url;
					url = null;
				}
			}

			showDialog((operatorMessage != null ? operatorMessage + "\n\n" : "") + s3,
					isGmg ? 13 : 4, -1, true);
		} catch (Exception ignored) {
		}
	}

	/**
	 * True once platformRequest returns without throwing; any exception is printed and gives
	 * false.
	 */
	public static final boolean launchUrl(String url) {
		try {
			((MIDlet) Application.instance).platformRequest(url);
			return true;
		} catch (ConnectionNotFoundException e) {
			System.out.println(e.toString());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
		return false;
	}

	public FrontEnd() {
		FrontEnd.instance = this;
		// Marks the first banner unlocked; loadSettings later replaces the whole byte.
		setFlagB(0);
	}

	/**
	 * Creates the fonts, sprite groups and per-track toggles that buildMenuItems and the paint
	 * code read, then lays out screen bounds and fills each menu in display order.
	 */
	public final void load() {
		final ImageCache fontAtlas = new ImageCache("/smallfont.is", true);
		// titleFont and smallFont share one glyph set, both with spacing -2; the medium and HUD
		// fonts fall back to titleFont and font when their atlas lacks the group.
		titleFont = new Font(fontAtlas, "smallfont");
		titleFont.spacing = -2;
		smallFont = new Font(titleFont);
		smallFont.spacing = -2;
		final ImageCache mediumAtlas = new ImageCache("/mediumfont.is", true);
		if (mediumAtlas.getGroup("mediumfont") != null) {
			font = new Font(mediumAtlas, "mediumfont");
			font.offsetX = 0;
			font.offsetY = 0;
			font.spacing = -1;
		} else {
			font = titleFont;
		}
		final ImageCache hudAtlas = new ImageCache("/hudfont.is", true);
		if (hudAtlas.getGroup("hudfont") != null) {
			hudFont = new Font(hudAtlas, "hudfont");
			hudFont.spacing = -1;
		} else {
			hudFont = font;
		}
		FrontEnd.menuBarsAtlas = new ImageCache("/menubars.is", true);
		FrontEnd.menuBarImage = FrontEnd.menuBarsAtlas.getGroup("bar");
		FrontEnd.menuTitle = Sprite.loadSprite("/menu-title_00.png");
		FrontEnd.menuAtlas = new ImageCache("/menu.is", true);
		FrontEnd.iconSet = FrontEnd.menuAtlas.getGroup("button-icon");
		FrontEnd.leftArrow = FrontEnd.menuAtlas.getGroup("left-tri");
		FrontEnd.rightArrow = FrontEnd.menuAtlas.getGroup("right-tri");
		FrontEnd.dartFlightSprite = FrontEnd.menuAtlas.getGroup("dart-flight");
		FrontEnd.dartTip = FrontEnd.menuAtlas.getGroup("dart-tip");
		FrontEnd.mesh = FrontEnd.menuAtlas.getGroup("mesh");
		FrontEnd.startIcon = FrontEnd.menuAtlas.getGroup("start-icon");
		FrontEnd.optionsIcon = FrontEnd.menuAtlas.getGroup("options-icon");
		FrontEnd.aboutIcon = FrontEnd.menuAtlas.getGroup("about-icon");
		FrontEnd.helpIcon = FrontEnd.menuAtlas.getGroup("help-icon");
		FrontEnd.gmgIcon = FrontEnd.menuAtlas.getGroup("gmg-icon");
		FrontEnd.quitIcon = FrontEnd.menuAtlas.getGroup("quit-icon");
		FrontEnd.trophyOverlay = FrontEnd.menuAtlas
				.getGroup("trophy-overlay");
		FrontEnd.leftArrowSprite = new TileSprite(FrontEnd.leftArrow, 0);
		FrontEnd.rightArrowSprite = new TileSprite(FrontEnd.rightArrow, 0);
		FrontEnd.bannerAtlas = new ImageCache("/banners.is", false);
		FrontEnd.bannerVegas = FrontEnd.bannerAtlas.getGroup("banner-vegas");
		FrontEnd.bannerUkOpen = FrontEnd.bannerAtlas
				.getGroup("banner-ukopen");
		FrontEnd.bannerWorld = FrontEnd.bannerAtlas.getGroup("banner-world");
		Application.throttle();
		// itemGap equals the bottom bar height, so the main menu height computed next ends where
		// the bar starts.
		super.itemGap = FrontEnd.menuBarImage.getHeight(0);
		((Widget) FrontEnd.mainMenu).bounds.y = (short) (FrontEnd.menuTitle
				.getHeight(0)
				+ FrontEnd.font.getHeight() + MainCanvas.toScreenY(0));
		((Widget) FrontEnd.mainMenu).bounds.height = (short) (MainCanvas.screenHeight
				- ((Widget) FrontEnd.mainMenu).bounds.y - super.itemGap);
		// The pages and panels below reuse the main menu's top and height. creditsMenu is 250
		// scaled pixels tall and centred, so on a 320 high screen at scale 1 it starts at 160 -
		// 125 = 35. trackMenu gets fixed, unscaled values.
		FrontEnd.mainMenuY = ((Widget) FrontEnd.mainMenu).bounds.y;
		FrontEnd.mainMenuH = ((Widget) FrontEnd.mainMenu).bounds.height;
		((Widget) FrontEnd.scorePage).bounds.y = ((Widget) FrontEnd.rulesPage).bounds.y = ((Widget) FrontEnd.aboutPage).bounds.y = ((Widget) FrontEnd.optionsMenu).bounds.y = ((Widget) FrontEnd.gameSelectMenu).bounds.y = FrontEnd.mainMenuY;
		((Widget) FrontEnd.scorePage).bounds.height = ((Widget) FrontEnd.rulesPage).bounds.height = ((Widget) FrontEnd.aboutPage).bounds.height = ((Widget) FrontEnd.optionsMenu).bounds.height = ((Widget) FrontEnd.gameSelectMenu).bounds.height = FrontEnd.mainMenuH;
		((Widget) FrontEnd.tipsPage).bounds.y = FrontEnd.mainMenuY;
		((Widget) FrontEnd.tipsPage).bounds.height = FrontEnd.mainMenuH;
		((Widget) FrontEnd.opponentMenu).bounds.y = FrontEnd.mainMenuY;
		((Widget) FrontEnd.opponentMenu).bounds.height = FrontEnd.mainMenuH;
		((Widget) FrontEnd.practiceMenu).bounds.y = FrontEnd.mainMenuY;
		((Widget) FrontEnd.practiceMenu).bounds.height = FrontEnd.mainMenuH;
		((Widget) FrontEnd.creditsMenu).bounds.height = (short) MainCanvas
				.toScreenY(250);
		((Widget) FrontEnd.creditsMenu).bounds.y = (short) ((MainCanvas.screenHeight >> 1) - (((Widget) FrontEnd.creditsMenu).bounds.height >> 1));
		((Widget) FrontEnd.gameScreen).bounds.y = FrontEnd.mainMenuY;
		((Widget) FrontEnd.gameScreen).bounds.height = FrontEnd.mainMenuH;
		((Widget) FrontEnd.trackMenu).bounds.y = 45;
		((Widget) FrontEnd.trackMenu).bounds.height = 107;

		System.out.println("mainMenuY---  " + FrontEnd.mainMenuY);
		System.out.println("mainMenuH---  " + FrontEnd.mainMenuH);

		((Widget) FrontEnd.creditsPage).bounds.y = FrontEnd.mainMenuY;
		((Widget) FrontEnd.creditsPage).bounds.height = FrontEnd.mainMenuH;
		// Sized from Strings.trackCount; the toggles must exist before buildMenuItems labels them.
		FrontEnd.trackToggles = new ActionWidget[Strings.trackCount];
		for (int i = 0; i < Strings.trackCount; ++i) {
			FrontEnd.trackToggles[i] = new ActionWidget(true);
		}
		// Labels are made before the items are added; sizeChoice, options, game select and about
		// fill slots 0 to 3 of mainMenu.
		this.buildMenuItems();
		FrontEnd.mainMenu.addItem(FrontEnd.sizeChoice);
		FrontEnd.mainMenu.addItem(FrontEnd.optionsItem);
		FrontEnd.mainMenu.addItem(FrontEnd.gameSelectItem);
		FrontEnd.mainMenu.addItem(FrontEnd.aboutItem);
		// A failure here is only logged, and mainMenu goes on without the operator item.
		try {
			readOperatorMode();
		} catch (Exception ex) {
			System.out.println("Exception in setupGetMoreGames()");
		}
		// moreGamesItem goes last, so it is index 4 or 5 depending on whether the operator item
		// was added.
		FrontEnd.mainMenu.addItem(FrontEnd.moreGamesItem);
		FrontEnd.optionsMenu.addItem(FrontEnd.soundItem);
		FrontEnd.optionsMenu.addItem(FrontEnd.headerItem);
		FrontEnd.optionsMenu.addItem(FrontEnd.soundToggle);
		FrontEnd.trackMenu.addItem(FrontEnd.musicToggle);
		for (int i = 0; i < Strings.trackCount; ++i) {
			FrontEnd.trackMenu.addItem(FrontEnd.trackToggles[i]);
		}
		FrontEnd.optionsMenu.addItem(FrontEnd.helpToggle);
		FrontEnd.gameSelectMenu.addItem(FrontEnd.rulesItem);
		FrontEnd.gameSelectMenu.addItem(FrontEnd.scoreItem);
		FrontEnd.gameSelectMenu.addItem(FrontEnd.tipsItem);
		FrontEnd.gameSelectMenu.addItem(FrontEnd.creditsItem);

		FrontEnd.opponentMenu.addItem(FrontEnd.difficulty1Item);
		FrontEnd.opponentMenu.addItem(FrontEnd.difficulty2Item);
		FrontEnd.opponentMenu.addItem(FrontEnd.difficulty3Item);
		FrontEnd.opponentMenu.addItem(FrontEnd.difficulty4Item);
		((Widget) FrontEnd.practiceMenu).bounds.y = (short) MainCanvas
				.toScreenY(32);
		((Widget) FrontEnd.practiceMenu).bounds.height = (short) (MainCanvas.screenHeight - 32);
		// practiceMenu now starts 32 scaled pixels down rather than at mainMenuY. Its items go in
		// display order, so gameMode9Item, labelled Round The World, sits between modes 4 and 6.
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode0Item);
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode1Item);
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode2Item);
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode3Item);
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode4Item);
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode9Item);
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode6Item);
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode10Item);
		FrontEnd.practiceMenu.addItem(FrontEnd.gameMode7Item);
		FrontEnd.creditsMenu.addItem(FrontEnd.vegasItem);
		FrontEnd.creditsMenu.addItem(FrontEnd.ukOpenItem);
		FrontEnd.creditsMenu.addItem(FrontEnd.worldItem);
		// Icons follow mainMenu order. With no operator item, the fifth item, moreGamesItem, gets
		// quitIcon. With one, gmgIcon takes slot 4 and quitIcon slot 5.
		if (operatorModeValue == 0) {
			(menuItems = new Sprite[5])[0] = FrontEnd.startIcon;
			menuItems[1] = FrontEnd.optionsIcon;
			menuItems[2] = FrontEnd.helpIcon;
			menuItems[3] = FrontEnd.aboutIcon;
			menuItems[4] = FrontEnd.quitIcon;
		} else {
			(menuItems = new Sprite[6])[0] = FrontEnd.startIcon;
			menuItems[1] = FrontEnd.optionsIcon;
			menuItems[2] = FrontEnd.helpIcon;
			menuItems[3] = FrontEnd.aboutIcon;
			menuItems[4] = FrontEnd.gmgIcon;
			menuItems[5] = FrontEnd.quitIcon;
		}
	}

	/**
	 * Rebuilds every item label from Strings, so it can run again after Strings.setTrack, and it
	 * first rereads the operator properties. It needs the arrow sprites, iconSet and trackToggles
	 * that load sets.
	 */
	public final void buildMenuItems() {
		loadOperatorProps();
		FrontEnd.quickMatchItem.child = new Label(FrontEnd.titleFont,
				"" + Strings.getString(5) + "");
		FrontEnd.playItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(4) + "");
		FrontEnd.sizeChoice.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(3) + "");
		FrontEnd.optionsItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(7) + "");
		FrontEnd.gameSelectItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(8) + "");
		FrontEnd.moreGamesItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(9) + "");
		FrontEnd.helpToggle.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(168) + "");
		for (int i = 0; i < Strings.trackCount; ++i) {
			FrontEnd.trackToggles[i].child = new Label(FrontEnd.titleFont,
					Strings.trackNames[i]);
		}
		FrontEnd.musicToggle.child = new Label(FrontEnd.font, ""
				+ Strings.getString(14) + "");
		FrontEnd.soundToggle.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(14) + "");

		final Label sizeLabel = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(11) + "");

		// label framed by a left and a right arrow
		LayoutContainer sizeContainer = new LayoutContainer(1, false);
		// The second addChild argument is each child's horizontal centre in the row, and the row
		// is as wide as the three widths together; arrows 10 wide around a label 60 wide give
		// centres 5, 40 and 75 and a width of 80.
		sizeContainer.addChild(FrontEnd.leftArrowSprite,
				((Widget) FrontEnd.leftArrowSprite).bounds.width / 2);

		sizeContainer.addChild(sizeLabel,
				((Widget) FrontEnd.leftArrowSprite).bounds.width
						+ sizeLabel.bounds.width / 2);
		sizeContainer
				.addChild(
						FrontEnd.rightArrowSprite,
						((Widget) FrontEnd.leftArrowSprite).bounds.width
								+ sizeLabel.bounds.width
								+ ((Widget) FrontEnd.rightArrowSprite).bounds.width
								/ 2);

		((Widget) sizeContainer).bounds.width = (short) (((Widget) FrontEnd.leftArrowSprite).bounds.width
				+ sizeLabel.bounds.width + ((Widget) FrontEnd.rightArrowSprite).bounds.width);
		((Widget) sizeContainer).bounds.height = sizeLabel.bounds.height;
		sizeContainer.onUpdate();

		FrontEnd.headerItem.child = sizeContainer;

		FrontEnd.soundLabel = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(12) + "");
		// Frame 0 of iconSet shows sound on and frame 1 shows it off; onAccept, handleEvent and
		// loadSettings keep tileIndex in step with soundOn.
		FrontEnd.soundIcon = new TileSprite(FrontEnd.iconSet,
				FrontEnd.soundOn ? 0 : 1);

		LayoutContainer soundContainer = new LayoutContainer(1, false);
		soundContainer.addChild(FrontEnd.soundLabel,
				((Widget) FrontEnd.soundLabel).bounds.width / 2);

		soundContainer.addChild(FrontEnd.soundIcon,
				((Widget) FrontEnd.soundLabel).bounds.width
						+ ((Widget) FrontEnd.soundIcon).bounds.width / 2);

		((Widget) soundContainer).bounds.width = (short) (((Widget) FrontEnd.soundLabel).bounds.width + ((Widget) FrontEnd.soundIcon).bounds.width);
		((Widget) soundContainer).bounds.height = (short) MathUtil.max(
				((Widget) FrontEnd.soundLabel).bounds.height,
				((Widget) FrontEnd.soundIcon).bounds.height);
		// The row is as tall as the taller of label and icon; onUpdate runs once the children and
		// size are set.
		soundContainer.onUpdate();

		FrontEnd.soundItem.child = soundContainer;
		FrontEnd.rulesItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(16) + "");
		FrontEnd.aboutItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(20) + "");
		// Centred text for the help pages, about page and credits.
		FrontEnd.rulesPage.label.alignment = 1;
		FrontEnd.scorePage.label.alignment = 1;
		FrontEnd.tipsPage.label.alignment = 1;
		FrontEnd.scoreItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(17) + "");
		FrontEnd.tipsItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(18) + "");
		FrontEnd.creditsItem.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(19) + "");
		FrontEnd.creditsPage.alignment = 1;
		FrontEnd.aboutPage.label.alignment = 1;
		FrontEnd.difficulty1Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(44) + "");
		FrontEnd.difficulty2Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(45) + "");
		FrontEnd.difficulty3Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(46) + "");
		FrontEnd.difficulty4Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(47) + "");
		FrontEnd.gameMode0Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(49) + "");
		FrontEnd.gameMode1Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(50) + "");
		FrontEnd.gameMode2Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(51) + "");
		FrontEnd.gameMode3Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(52) + "");
		FrontEnd.gameMode4Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(53) + "");
		FrontEnd.gameMode5Item.child = new Label(FrontEnd.titleFont, ""
				+ Strings.getString(54) + "");
		FrontEnd.gameMode9Item.child = new Label(FrontEnd.titleFont,
				"Round The World");
		FrontEnd.gameMode6Item.child = new Label(FrontEnd.titleFont, "301");
		FrontEnd.gameMode10Item.child = new Label(FrontEnd.titleFont, "501");
		FrontEnd.gameMode7Item.child = new Label(FrontEnd.titleFont, "701");
		// Banner items start on tile 1 with no overlay (-1); handleEvent's mode 1 branch sets tile
		// and overlay from the unlock bits before the menu is shown.
		FrontEnd.vegasItem.child = new TileSprite(FrontEnd.bannerVegas, 1,
				FrontEnd.trophyOverlay, -1);
		FrontEnd.ukOpenItem.child = new TileSprite(FrontEnd.bannerUkOpen, 1,
				FrontEnd.trophyOverlay, -1);
		FrontEnd.worldItem.child = new TileSprite(FrontEnd.bannerWorld, 1,
				FrontEnd.trophyOverlay, -1);
	}

	/**
	 * Draws the splash image once and waits for loading, then swaps to the title image with
	 * bgColor -1 and inputFlags 4.
	 */
	public final void startLogo() {
		this.loadBackground("/SLGLogo.png");
		GameApp.waitForLoad();
		MainCanvas.refresh();
		super.background = null;
		Application.throttle();
		this.loadBackground("/title.png");
		super.bgColor = -1;
		super.inputFlags = 4;
	}

	/**
	 * Calls onExit on the current screen before freeing the title sprite, the menu atlas and the
	 * background; restoreResources reloads them, loading the menu background only if none is held.
	 */
	public final void releaseResources() {
		Application.collectGarbage();
		if (ScreenManager.currentScreen != null) {
			ScreenManager.currentScreen.onExit();
		}
		FrontEnd.menuTitle.release();
		FrontEnd.menuAtlas.releaseAll();
		super.background = null;
		Application.collectGarbage();
	}

	public final void restoreResources() {
		Application.collectGarbage();
		if (super.background == null) {
			this.loadBackground("/menu_bg.png");
		}
		// menuAtlas gets unloadAll here, the same call enterScreen makes on bannerAtlas for the
		// one screen that shows banners; releaseResources uses releaseAll instead.
		FrontEnd.menuAtlas.unloadAll();
		if (FrontEnd.menuBarImage != null) {
			FrontEnd.menuBarImage.load();
		}
		if (FrontEnd.menuTitle != null) {
			FrontEnd.menuTitle.load();
		}
		Application.collectGarbage();
		MainCanvas.resetKeys();
	}

	/**
	 * Makes mainMenu the root screen; events 9, 10 and 13 call this to go from a dialog to the
	 * menu.
	 */
	public final void update() {
		super.setRootScreen(FrontEnd.mainMenu);
		super.bgColor = 0;
		this.startMusicIfEnabled();
	}

	/**
	 * Music starts only with sound on, in menu state 1, and when Effects.getCurrentIndex(0) is not
	 * 0; needsSoundRefresh is set along with it.
	 */
	public final void startMusicIfEnabled() {
		if (FrontEnd.soundOn && GameApp.state == 1
				&& Effects.getCurrentIndex(0) != 0) {
			Effects.playSound(0, 0, true, 0, 100);
			FrontEnd.needsSoundRefresh = true;
		}
	}

	/**
	 * Ignored while in a match (state 2). The checks run in sequence, and later ones override
	 * earlier ones. The four help pages are Cursors, so they first get 1 or 2 from gameWon and are
	 * then forced to 1. creditsPage, a Dialog, ends with 0 once the game is won and 1 before. Text
	 * pages are rebuilt on every entry, and bannerAtlas is held only while creditsMenu is current.
	 */
	public final void enterScreen(final Screen screen) {
		if (GameApp.state == 2) {
			return;
		}
		if (screen instanceof SelectionPanel) {
			final SelectionPanel menu = (SelectionPanel) screen;
			// With selected at -1, selectNext lands on the first item it accepts, so each visit
			// starts at the top.
			menu.selected = -1;
			menu.selectNext();
			if (menu == FrontEnd.mainMenu) {
				super.inputFlags = 2;
			} else {
				super.inputFlags = 3;
			}
		}
		if ((screen instanceof Cursor) || (screen instanceof Dialog)) {
			if (FrontEnd.gameWon) {
				super.inputFlags = 2;
			} else {
				super.inputFlags = 1;
			}
		}
		if (screen instanceof CharacterSelectScreen) {
			super.inputFlags = 3;
		}
		if (screen == FrontEnd.aboutPage || screen == FrontEnd.rulesPage
				|| screen == FrontEnd.scorePage || screen == FrontEnd.tipsPage) {
			super.inputFlags = 1;
		}
		if (screen == FrontEnd.creditsPage) {
			if (FrontEnd.gameWon) {
				super.inputFlags = 0;
			} else {
				super.inputFlags = 1;
			}
			this.showCreditsText();
		}
		if (screen == FrontEnd.aboutPage) {
			this.showAboutText();
		}
		if (screen == FrontEnd.rulesPage) {
			this.showRulesText();
		}
		if (screen == FrontEnd.scorePage) {
			this.showScoreText();
		}
		if (screen == FrontEnd.tipsPage) {
			this.showTipsText();
		}
		if (screen == FrontEnd.creditsMenu) {
			FrontEnd.bannerAtlas.unloadAll();
		} else {
			FrontEnd.bannerAtlas.releaseAll();
		}
		this.startMusicIfEnabled();
	}

	/**
	 * A version line followed by three newlines gives the version plus two blank lines, since
	 * Dialog drops the empty part after the last newline.
	 */
	public final void showAboutText() {
		((Cursor) FrontEnd.aboutPage).label.clear();
		((Cursor) FrontEnd.aboutPage).label
				.appendLine(
						FrontEnd.titleFont,
						""
								+ Strings.getString(32)
								+ "V"
								+ ((MIDlet) Application.instance)
										.getAppProperty("MIDlet-Version")
								+ "\n\n\n");
		((Cursor) FrontEnd.aboutPage).label.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(33) + "\n\n");
		((Cursor) FrontEnd.aboutPage).label.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(34) + "\n\n");
	}

	public final void showRulesText() {
		((Cursor) FrontEnd.rulesPage).label.clear();
		((Cursor) FrontEnd.rulesPage).label.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(22) + " \n\n");
	}

	public final void showScoreText() {
		final String scoreInfo = "" + Strings.getString(25) + "";
		((Cursor) FrontEnd.scorePage).label.clear();
		((Cursor) FrontEnd.scorePage).label.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(24) + "");
		((Cursor) FrontEnd.scorePage).label.appendLine(FrontEnd.titleFont,
				scoreInfo);
		((Cursor) FrontEnd.scorePage).label.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(26) + "");
	}

	public final void showTipsText() {
		((Cursor) FrontEnd.tipsPage).label.clear();
		final String tipsInfo = "" + Strings.getString(28) + "";
		((Cursor) FrontEnd.tipsPage).label.appendLine(FrontEnd.titleFont,
				tipsInfo);
	}

	/**
	 * The eleven leading newlines make eleven blank lines in font's height, so the text starts
	 * below the top. The long trailing block keeps the page scrolling past the last text until
	 * scroll reaches its end and tick closes the page. The extra line appears only once gameWon is
	 * set.
	 */
	public final void showCreditsText() {
		FrontEnd.creditsPage.clear();
		FrontEnd.creditsPage.appendLine(FrontEnd.font,
				"\n\n\n\n\n\n\n\n\n\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont, "***\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.font, ""
				+ Strings.getString(36) + "");

		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont, "\n\n***\n\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(37) + "");
		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont, "\n\n\n***\n\n\n\n");
		if (FrontEnd.gameWon) {
			FrontEnd.creditsPage
					.appendLine(FrontEnd.titleFont,
							"$menu.help.credits.complete.well_done$\n\n");
		}
		FrontEnd.creditsPage.appendLine(FrontEnd.font, ""
				+ Strings.getString(19) + "\n\n\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(38) + "\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.font,
				"ALEX MORROW\nSAM TURNER\nJO BRENNAN\n\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(39) + "\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.font,
				"LEE FOSTER\nDAN 'SPARKS' WARD\n\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(40) + "\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.font, "ROB HALLORAN\n\n\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont, ""
				+ Strings.getString(42) + "\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.font, ""
				+ Strings.getString(167) + "\n\n");
		FrontEnd.creditsPage.appendLine(FrontEnd.titleFont,
				"\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
	}

	/**
	 * Tests screen and item against the static widgets one block after another, so more than one
	 * block can act on a single call.
	 */
	@Override
	public final void onAccept(final Screen screen,
			final ActionWidget actionItem) {
		if (actionItem == FrontEnd.operatorMenuItem) {
			this.showNextScreen();
			this.menuShown = true;
		}
		if (screen == FrontEnd.mainMenu && actionItem == FrontEnd.moreGamesItem) {
			this.showDialog("" + Strings.getString(80) + "", 3, 4, false);
		}
		if (actionItem == FrontEnd.helpToggle) {
			this.showDialog("" + Strings.getString(169) + "", 17, 4,
					false);
		}
		// Each difficulty also sets the selected flags of the gameMode 0, 1, 4, 5 and 10 items;
		// levels 2, 3 and 4 set the same flags.
		if (screen == FrontEnd.opponentMenu) {
			if (actionItem == FrontEnd.difficulty1Item) {
				FrontEnd.difficulty = 1;
				FrontEnd.gameMode0Item.selected = false;
				FrontEnd.gameMode1Item.selected = false;
				FrontEnd.gameMode5Item.selected = true;
				FrontEnd.gameMode4Item.selected = true;
				FrontEnd.gameMode10Item.selected = true;
			}
			if (actionItem == FrontEnd.difficulty2Item) {
				FrontEnd.difficulty = 2;
				FrontEnd.gameMode0Item.selected = true;
				FrontEnd.gameMode1Item.selected = true;
				FrontEnd.gameMode5Item.selected = false;
				FrontEnd.gameMode4Item.selected = true;
				FrontEnd.gameMode10Item.selected = false;
			}
			if (actionItem == FrontEnd.difficulty3Item) {
				FrontEnd.difficulty = 3;
				FrontEnd.gameMode0Item.selected = true;
				FrontEnd.gameMode1Item.selected = true;
				FrontEnd.gameMode5Item.selected = false;
				FrontEnd.gameMode4Item.selected = true;
				FrontEnd.gameMode10Item.selected = false;
			}
			if (actionItem == FrontEnd.difficulty4Item) {
				FrontEnd.difficulty = 4;
				FrontEnd.gameMode0Item.selected = true;
				FrontEnd.gameMode1Item.selected = true;
				FrontEnd.gameMode5Item.selected = false;
				FrontEnd.gameMode4Item.selected = true;
				FrontEnd.gameMode10Item.selected = false;
			}
		}
		// tournamentMode is true only for gameMode1Item. For mode 1, an existing store named
		// gameNames[1] means a saved match, and the dialog offers event 5 (delete it) or 6 (load
		// it). Otherwise event 16 goes straight to handleEvent's game-mode switch.
		if (screen == FrontEnd.practiceMenu) {
			Application.tournamentMode = false;

			if (actionItem == FrontEnd.gameMode1Item) {
				Application.tournamentMode = true;
				FrontEnd.gameMode = 1;
			} else if (actionItem == FrontEnd.gameMode0Item) {
				FrontEnd.gameMode = 0;
			} else if (actionItem == FrontEnd.gameMode2Item) {
				FrontEnd.gameMode = 2;
			} else if (actionItem == FrontEnd.gameMode3Item) {
				FrontEnd.gameMode = 3;
			} else if (actionItem == FrontEnd.gameMode4Item) {
				FrontEnd.gameMode = 4;
			} else if (actionItem == FrontEnd.gameMode9Item) {
				FrontEnd.gameMode = 9;
			} else if (actionItem == FrontEnd.gameMode7Item) {
				FrontEnd.gameMode = 7;
			} else if (actionItem == FrontEnd.gameMode6Item) {
				FrontEnd.gameMode = 6;
			} else if (actionItem == FrontEnd.gameMode10Item) {
				FrontEnd.gameMode = 10;
			} else if (actionItem == FrontEnd.gameMode5Item) {
				FrontEnd.gameMode = 5;
			}
			boolean resumeGameExists = false;
			if (FrontEnd.gameMode == 1) {
				try {
					// Opening with false throws when the store is missing, leaving
					// resumeGameExists false.
					final RecordStore rs = RecordStore.openRecordStore(
							FrontEnd.gameNames[FrontEnd.gameMode], false);
					if (rs != null) {
						resumeGameExists = true;
						rs.closeRecordStore();
					}
				} catch (Exception ex) {
				}
			}
			if (resumeGameExists) {
				this.showDialog("" + Strings.getString(77)
						+ "", 5, 6, false);
			} else {
				this.handleEvent(16);
			}
		}
		// vegasItem always proceeds. The other two need pressed to be false, and handleEvent sets
		// pressed true while their bit in unlockedFlagsB is clear. menuChoice 0 to 2 records the
		// banner taken and is saved by saveSettings.
		if (screen == FrontEnd.creditsMenu) {
			if (actionItem == FrontEnd.vegasItem) {
				FrontEnd.menuChoice = 0;
				this.onConfirm(FrontEnd.gameScreen, true);
			}
			if (actionItem == FrontEnd.ukOpenItem
					&& !FrontEnd.ukOpenItem.pressed) {
				FrontEnd.menuChoice = 1;
				this.onConfirm(FrontEnd.gameScreen, true);
			}
			if (actionItem == FrontEnd.worldItem && !FrontEnd.worldItem.pressed) {
				FrontEnd.menuChoice = 2;
				this.onConfirm(FrontEnd.gameScreen, true);
			}
		}
		// Toggling sound flips the icon and effects state the same way event 9 does, without
		// reapplying the volume.
		if (screen == FrontEnd.optionsMenu && actionItem == FrontEnd.soundItem) {
			FrontEnd.soundOn = !FrontEnd.soundOn;
			FrontEnd.soundIcon.tileIndex = (FrontEnd.soundOn ? 0 : 1);
			Effects.setEnabled(FrontEnd.soundOn);
			FrontEnd.needsSoundRefresh = true;
			Effects.playSound(0, 0, true, 0, 100);
		}
		// Choosing a track switches Strings, rebuilds the menu labels and game text, leaves the
		// menu and calls GameApp.saveState.
		if (screen == FrontEnd.trackMenu) {
			for (int i = 0; i < Strings.trackCount; ++i) {
				if (actionItem == FrontEnd.trackToggles[i]) {
					Strings.setTrack(i);
					this.buildMenuItems();
					DartsGameScreen.loadText();
					this.popOrExit(true);
					GameApp.saveState();
					System.gc();
				}
			}
		}
	}

	/**
	 * Called by events 6 and 7. State 2 makes enterScreen return early and paintScreen draw only
	 * the current screen.
	 */
	public static final void resetProgress() {
		GameApp.progress.startMatch(FrontEnd.difficulty);
		GameApp.setState(2);
		GameApp.progress.startMatch(FrontEnd.difficulty);
	}

	/**
	 * Acts only when the label is taller than the cursor. The step is a fixed rate scaled by
	 * MainCanvas.scaleY and Application.frameBudget. Key 1 scrolls toward the top and key 8 toward
	 * the end. The scroller gets -scrollY, which is never negative, since scroll keeps scrollY at
	 * or below 0.
	 */
	public static final void updateScroll(final Cursor cursor) {
		if (cursor.label.contentBounds.height > ((Widget) cursor).bounds.height) {
			final int scrollRate = MathUtil.multiply(8388608, MainCanvas.scaleY);
			final int scrollStep = MathUtil.multiply(Application.frameBudget,
					scrollRate);
			if (MainCanvas.isHeld(1)) {
				cursor.label.scroll(scrollStep);
			} else if (MainCanvas.isHeld(8)) {
				cursor.label.scroll(-scrollStep);
			}
			cursor.scroller.setValue(-cursor.label.scrollY);
		}
	}

	/**
	 * State 0 runs only the title. Otherwise the dart flight offset advances and wraps. While no
	 * screen slide runs, the blink timer, the any-key exit, the volume keys, page scrolling and
	 * the credits scroll are handled, all before ScreenManager.tick.
	 */
	public final void tick() {
		if (GameApp.state == 0) {
			this.updateTitle();
			return;
		}
		FrontEnd.scrollOffset += MathUtil.multiply(Application.frameBudget,
				1048576);
		// wrap the fixed-point offset into the dart flight frame range
		while (FrontEnd.scrollOffset < 0) {
			FrontEnd.scrollOffset += FrontEnd.dartFlightSprite.frameCount - 1 << 16;
			FrontEnd.scrollOffset -= 0;
			++FrontEnd.scrollOffset;
		}
		// frameCount - 1 << 16 parses as (frameCount - 1) << 16, since minus binds tighter than
		// shift; with 9 frames the limit is 524288.
		while (FrontEnd.scrollOffset > FrontEnd.dartFlightSprite.frameCount - 1 << 16) {
			FrontEnd.scrollOffset -= FrontEnd.dartFlightSprite.frameCount - 1 << 16;
			FrontEnd.scrollOffset -= 0;
			++FrontEnd.scrollOffset;
		}
		if (!ScreenManager.slidingFlag) {
			FrontEnd.timerMs += Application.frameTime;
			if (FrontEnd.timerMs > 500) {
				FrontEnd.timerMs -= 500;
				FrontEnd.blinkState = !FrontEnd.blinkState;
			}
			// Bit 4 of inputFlags lets any key in the mask leave the current screen.
			if ((super.inputFlags & 0x4) != 0x0
					&& MainCanvas.isKeyPressed(1048575)) {
				this.popOrExit(true);
			}
			if (ScreenManager.currentScreen == FrontEnd.optionsMenu) {
				final SelectionPanel menu = FrontEnd.optionsMenu;
				// On the options screen with headerItem selected, keys 2 and 4 lower or raise
				// volume 0 by 10 within 0 to 100; 95 plus 10 clamps to 100.
				if (menu.getSelected() == FrontEnd.headerItem) {
					if (MainCanvas.isKeyPressed(2)) {
						Effects.setVolume(0, MathUtil.clamp(
								Effects.volumes[0] - 10, 0, 100));
					}
					if (MainCanvas.isKeyPressed(4)) {
						Effects.setVolume(0, MathUtil.clamp(
								Effects.volumes[0] + 10, 0, 100));
					}
				}
			}
			if (ScreenManager.currentScreen instanceof Cursor) {
				updateScroll((Cursor) ScreenManager.currentScreen);
			}
			// Credits move up by 32 scaled pixels times frameBudget each tick. The first tick that
			// cannot move closes the page, which happens at once when the content fits inside the
			// bounds.
			if (ScreenManager.currentScreen == FrontEnd.creditsPage) {
				final Dialog cursor = (Dialog) ScreenManager.currentScreen;
				final int scrollRate = MathUtil.multiply(32 << 16,
						MainCanvas.scaleY);
				if (!cursor.scroll(-MathUtil.multiply(Application.frameBudget,
						scrollRate))) {
					this.popOrExit(true);
				}
			}
		}
		super.tick();
	}

	/**
	 * While the title image shows, timerMs cycles through 0 to 500 for the flashing prompt. A key
	 * or soft key loads the menu background, starts the game in state 1 and asks the sound
	 * question with events 9 (on) and 10 (off). Without a background, the game starts directly.
	 */
	public final void updateTitle() {
		if (super.background != null) {
			FrontEnd.timerMs += Application.frameTime;
			if (FrontEnd.timerMs > 500) {
				FrontEnd.timerMs -= 500;
			}
			if (MainCanvas.isKeyPressed(1048575)
					|| ((MainCanvas) this).softKeyDown) {
				((MainCanvas) this).softKeyDown = false;
				super.background = null;
				this.loadBackground("/menu_bg.png");
				GameApp.startGame();
				MainCanvas.resetKeys();
				GameApp.state = 1;
				String question;
				String s2 = question = "" + Strings.getString(81) + "";
				// For one exact text of string 81, a line break is put after its first word.
				if (s2.compareTo("ACTIVER LA MUSIQUE ET L'AUDIO ?") == 0) {
					question = "ACTIVER\nLA MUSIQUE ET L'AUDIO ?";
				}
				this.showDialog(question, 9, 10, true);
			}
		} else {
			GameApp.startGame();
		}
	}

	/**
	 * ScreenManager handles the event first. Most cases return from the first switch; events 5 and
	 * 16 break out to the second switch, which opens the next screen for gameMode.
	 */
	@Override
	public final void handleEvent(final int event) {
		System.out.println("-FrontEnd---------------event:" + event);
		super.handleEvent(event);
		switch (event) {
		case 3: {
			Application.quit();
			return;
		}
		case 4: {
			return;
		}
		// Declining the saved match marks records invalid, deletes the store and pops, then
		// continues to the game-mode switch, which for this dialog is mode 1.
		case 5: {
			FrontEnd.recordsValid = false;

			try {
				RecordStore.deleteRecordStore(FrontEnd.gameNames[FrontEnd.gameMode]);
			} catch (Exception ex) {
			}

			this.popOrExit(false);
			break;
		}
		// Starts a fresh match, then reads record 1 of the saved store into progress; a missing
		// store or bad data is ignored, and the fresh match stays.
		case 6: {
			resetProgress();
			try {
				RecordStore rs = RecordStore.openRecordStore(
						FrontEnd.gameNames[FrontEnd.gameMode], false);
				if (rs != null) {
					ByteArrayInputStream is = null;
					DataInputStream dis = null;
					try {
						byte[] data = rs.getRecord(1);
						is = new ByteArrayInputStream(data);
						dis = new DataInputStream(is);
						GameApp.progress.loadState(dis);
					} catch (Exception ex2) {
						rs.closeRecordStore();
					} finally {
						try {
							is.close();
							dis.close();
						} catch (Exception ex3) {
						}
					}
					rs.closeRecordStore();
				}
			} catch (Exception ex4) {
			}
			return;
		}
		case 7: {
			resetProgress();
			return;
		}
		case 8: {
			GameApp.startGame();
			return;
		}
		// Event 9 turns sound on and reapplies the stored volume, and event 10 turns it off; both
		// return to the main menu through update.
		case 9: {
			FrontEnd.soundOn = true;
			MainCanvas.refresh();
			FrontEnd.soundIcon.tileIndex = (FrontEnd.soundOn ? 0 : 1);
			Effects.setEnabled(FrontEnd.soundOn);
			FrontEnd.needsSoundRefresh = true;
			Effects.playSound(0, 0, true, 0, 100);
			Effects.setVolume(0, Effects.volumes[0]);
			this.update();
			return;
		}
		case 10: {
			FrontEnd.soundOn = false;
			FrontEnd.soundIcon.tileIndex = (FrontEnd.soundOn ? 0 : 1);
			Effects.setEnabled(FrontEnd.soundOn);
			this.update();
			return;
		}
		case 11: {
			if (ScreenManager.currentScreen == GameApp.progress) {
				GameApp.startGame();
				return;
			}
			return;
		}
		case 12: {
			this.connectToOperator();
			return;
		}
		case 13: {
			this.update();
			return;
		}
		case 16: {
			break;
		}
		// Resets banner unlocks to bit 0 alone and deletes the saved tournament store.
		case 17: {
			try {
				FrontEnd.unlockedFlagsB = 1;
				RecordStore.deleteRecordStore(FrontEnd.gameNames[1]);
				FrontEnd.helpToggle.selected = false;
			} catch (Exception ex5) {
			}
			return;
		}
		default: {
			return;
		}
		}
		// Mode 0 sets two players. Mode 1 sets one player and opens the banner menu. Any other
		// mode uses difficulty as the player count when it is above 1 and 2 otherwise, so
		// difficulty 3 gives 3 players and difficulty 1 gives 2.
		switch (FrontEnd.gameMode) {
		case 0: {
			CharacterSelectScreen.playerCount = 2;
			this.onConfirm(FrontEnd.gameScreen, true);
			return;
		}
		case 1: {
			// Each banner's overlay shows when its unlockedFlags bit is set. The second and third
			// banners stay pressed on tile 0 until their unlockedFlagsB bit is set, then show tile
			// 1.
			FrontEnd.recordsValid = true;
			CharacterSelectScreen.playerCount = 1;
			((TileSprite) FrontEnd.vegasItem.child).overlayIndex = (isFlagSet(0) ? 0
					: -1);
			FrontEnd.ukOpenItem.pressed = !isFlagBSet(1);
			((TileSprite) FrontEnd.ukOpenItem.child).tileIndex = (!isFlagBSet(1) ? 0
					: 1);
			((TileSprite) FrontEnd.ukOpenItem.child).overlayIndex = (isFlagSet(1) ? 0
					: -1);
			FrontEnd.worldItem.pressed = !isFlagBSet(2);
			((TileSprite) FrontEnd.worldItem.child).tileIndex = (!isFlagBSet(2) ? 0
					: 1);
			((TileSprite) FrontEnd.worldItem.child).overlayIndex = (isFlagSet(2) ? 0
					: -1);
			this.onConfirm(FrontEnd.creditsMenu, true);
			return;
		}
		default: {
			CharacterSelectScreen.playerCount = ((FrontEnd.difficulty > 1) ? FrontEnd.difficulty
					: 2);
			this.onConfirm(FrontEnd.gameScreen, true);
		}
		}
	}

	/**
	 * Clears hintSuppressed before ScreenManager.setState. Outside a match, timer 1 is added with
	 * 0 when on the main menu and for levels 0, 2 and 3; level 3 also hides the banner hint. In a
	 * match, every level but 1 adds timer 1 with 250 and calls progress.onEnter.
	 */
	@Override
	public final void setState(int level) {
		this.hintSuppressed = false;
		super.setState(level);
		if (GameApp.state != 2) {
			if (ScreenManager.currentScreen == FrontEnd.mainMenu) {
				ScreenManager.addTimer(1, 0);
			}
			switch (level) {
			case 0:
				ScreenManager.addTimer(1, 0);
				break;
			case 2:
				ScreenManager.addTimer(1, 0);
				break;
			case 3:
				this.hintSuppressed = true;
				ScreenManager.addTimer(1, 0);
				break;
			default:
				break;
			}
			return;
		}
		if (level != 1) {
			ScreenManager.addTimer(1, 250);
			GameApp.progress.onEnter();
		}
	}

	/**
	 * Index order matches mainMenu and menuItems. Index 4 is the operator label, which without
	 * operator mode is string 9, the text moreGamesItem shows in that slot.
	 */
	public final String getMenuLabel(int index) {
		switch (index) {
		case 0:
			return "" + Strings.getString(3) + "";
		case 1:
			return "" + Strings.getString(7) + "";
		case 2:
			return "" + Strings.getString(8) + "";
		case 3:
			return "" + Strings.getString(20) + "";
		case 4:
			return this.getOperatorMenuLabel();
		case 5:
			return "" + Strings.getString(9) + "";
		default:
			return "";
		}
	}

	public final String getOperatorMenuLabel() {
		if (operatorModeValue == 0) {
			return "" + Strings.getString(9) + "";
		}
		return operatorMenuName;
	}

	/**
	 * State 1 with the bar loaded draws the menus, state 0 draws the logo, and state 2 draws the
	 * current screen inside the slide transition. mainMenu.reversed is set on every paint.
	 */
	public final void paintScreen(Graphics graphics) {
		FrontEnd.mainMenu.reversed = true;
		if (GameApp.state == 1 && FrontEnd.menuBarImage != null) {
			if (super.background != null) {
				graphics.drawImage(super.background, 0, 0, 20);
			} else {
				drawMenuBackground(graphics);
			}
			if (ScreenManager.currentScreen == FrontEnd.mainMenu) {
				if (!this.menuShown) {
					this.menuShown = true;
				}
				// Each paint moves slideOffset by slideStep until it reaches 40 scaled pixels
				// either way, then returns to idle at 0; meanwhile drawCarousel shows indices
				// shifted by one.
				if (this.slideDirection == 1) {
					if (this.slideOffset < MainCanvas.toScreenX(40)) {
						this.slideOffset += this.slideStep;
					} else {
						this.slideDirection = 0;
						this.slideOffset = 0;
					}
				}
				if (this.slideDirection == 2) {
					if (this.slideOffset > -MainCanvas.toScreenX(40)) {
						this.slideOffset -= this.slideStep;
					} else {
						this.slideDirection = 0;
						this.slideOffset = 0;
					}
				}
				this.drawCarousel(graphics);
			} else {
				super.paintScreen(graphics);
			}
			if (ScreenManager.currentScreen != FrontEnd.mainMenu
					&& ScreenManager.currentScreen != null
					&& ScreenManager.currentScreen instanceof SelectionPanel) {
				final SelectionPanel panel = (SelectionPanel) ScreenManager.currentScreen;
				// The banner menu shows string 66 over a locked banner unless setState level 3 hid
				// it; other panels get the box highlight.
				if (panel == FrontEnd.creditsMenu) {
					if (!isFlagBSet(panel.selected) && !this.hintSuppressed) {
						this.drawSelectionLines(graphics, panel, ""
								+ Strings.getString(66) + "", FrontEnd.font);
					} else {
						this.drawSelectionLines(graphics, panel, null, null);
					}
				} else {
					this.drawSelectionBox(graphics, panel, null, null);
				}
			}
			if ((ScreenManager.currentScreen != null && ScreenManager.currentScreen instanceof SelectionPanel)
					|| ScreenManager.currentScreen == FrontEnd.aboutPage
					|| ScreenManager.currentScreen == FrontEnd.rulesPage
					|| ScreenManager.currentScreen == FrontEnd.scorePage
					|| ScreenManager.currentScreen == FrontEnd.tipsPage
					|| ScreenManager.currentScreen == FrontEnd.creditsPage
					|| ScreenManager.currentScreen == FrontEnd.gameScreen) {
				// The title sprite is drawn centred at the top except on gameScreen, creditsMenu
				// and practiceMenu.
				if (ScreenManager.currentScreen != FrontEnd.gameScreen
						&& ScreenManager.currentScreen != FrontEnd.creditsMenu
						&& ScreenManager.currentScreen != FrontEnd.practiceMenu) {
					FrontEnd.menuTitle.drawFrame(graphics, 0,
							(MainCanvas.screenWidth - FrontEnd.menuTitle.getWidth(0)) / 2, 0);
				}
				// the heading text is chosen here but not drawn
				String title;
				if (ScreenManager.currentScreen == FrontEnd.aboutPage) {
					title = "" + Strings.getString(31) + "";
				} else if (ScreenManager.currentScreen == FrontEnd.rulesPage) {
					title = "" + Strings.getString(21) + "";
				} else if (ScreenManager.currentScreen == FrontEnd.scorePage) {
					title = "" + Strings.getString(23) + "";
				} else if (ScreenManager.currentScreen == FrontEnd.tipsPage) {
					title = "" + Strings.getString(27) + "";
				} else if (ScreenManager.currentScreen == FrontEnd.creditsPage) {
					title = "" + Strings.getString(35) + "";
				} else if (ScreenManager.currentScreen == FrontEnd.mainMenu) {
					title = "" + Strings.getString(2) + "";
				} else if (ScreenManager.currentScreen == FrontEnd.optionsMenu) {
					title = "" + Strings.getString(10) + "";
				} else if (ScreenManager.currentScreen == FrontEnd.gameSelectMenu) {
					title = "" + Strings.getString(15) + "";
				} else if (ScreenManager.currentScreen != FrontEnd.helpMenu) {
					if (ScreenManager.currentScreen == FrontEnd.opponentMenu) {
						title = "" + Strings.getString(43) + "";
					} else if (ScreenManager.currentScreen == FrontEnd.practiceMenu) {
						title = "" + Strings.getString(48) + "";
					} else if (ScreenManager.currentScreen == FrontEnd.gameScreen) {
						title = "" + Strings.getString(70) + "";
					} else if (ScreenManager.currentScreen == FrontEnd.creditsMenu) {
						title = "" + Strings.getString(56) + "";
					}
				}
			}
			this.drawSoftKeys(graphics);
			// The volume bar is drawn under headerItem on the options screen.
			if (ScreenManager.currentScreen == FrontEnd.optionsMenu) {
				this.drawVolumeBar(graphics, FrontEnd.headerItem);
				return;
			}
		} else {
			if (GameApp.state == 0) {
				graphics.setColor(super.bgColor);
				graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				int logoX = MainCanvas.screenWidth - super.background.getWidth() >> 1;
				int logoY = MainCanvas.screenHeight - super.background.getHeight() >> 1;
				int grow = ((GameApp.titleTimer ^ 0x18000) & 0x8000000) != 0
						? -(int) (-GameApp.titleTimer * 98304L >> 16)
						: (int) (GameApp.titleTimer * 98304L >> 16);
				int fade = 65536 - (grow < 65536 ? grow : 65536);
				int halfFade = ((0x8000 ^ fade) & 0x8000000) != 0
						? -(int) (-32768L * fade >> 16)
						: (int) (32768L * fade >> 16);
				int widthFixed = super.background.getWidth() << 16;
				// scaled logo width, computed but not used
				int scaledWidth = ((widthFixed ^ halfFade) & 0x8000000) != 0
						? -(int) ((long) -widthFixed * halfFade >> 16)
						: (int) ((long) widthFixed * halfFade >> 16);
				graphics.drawImage(super.background, logoX, logoY, 20);
				graphics.setClip(MainCanvas.screenRect.x, MainCanvas.screenRect.y,
						MainCanvas.screenRect.width, MainCanvas.screenRect.height);
				Sprite.clipDirty = true;
				// updateTitle wraps timerMs at 500, so the prompt shows while it is above 250,
				// about half of each cycle.
				if (FrontEnd.timerMs > 250) {
					short textWidth = smallFont.getWidth("" + Strings.getString(0) + "");
					smallFont.drawString(graphics, "" + Strings.getString(0) + "",
							(MainCanvas.screenWidth - textWidth) / 2,
							MainCanvas.toScreenY(290), MainCanvas.screenRect);
				}
				return;
			}
			if (GameApp.state == 2) {
				// The origin moves by the transition rect to draw the buffered image, then by the
				// slide offset. After painting, both translations are undone in reverse so the
				// origin returns to where it was.
				if (ScreenManager.slidingFlag) {
					graphics.translate(((Widget) ScreenManager.transitionRect).bounds.x,
							((Widget) ScreenManager.transitionRect).bounds.y);
					try {
						graphics.drawRegion(ScreenManager.bufferImage,
								ScreenManager.screenRect2.x, ScreenManager.screenRect2.y,
								ScreenManager.screenRect2.width, ScreenManager.screenRect2.height, 0,
								ScreenManager.screenRect2.x, ScreenManager.screenRect2.y, 20);
					} catch (Exception e) {
					}
					graphics.translate(ScreenManager.slideX, ScreenManager.slideY);
				}
				ScreenManager.currentScreen.paint(graphics);
				if (ScreenManager.slidingFlag) {
					graphics.translate(-ScreenManager.slideX, -ScreenManager.slideY);
					graphics.translate(-((Widget) ScreenManager.transitionRect).bounds.x,
							-((Widget) ScreenManager.transitionRect).bounds.y);
				}
			}
		}
	}

	/**
	 * Resets the clip to twice the screen size only when Sprite.clipDirty is set, which the logo
	 * paint does. Each row's ratio is i over screenHeight in 16.16, blended between two colours
	 * and filled one pixel tall, so row 0 gets ratio 0 and the middle row about half.
	 */
	public static final void drawMenuBackground(Graphics graphics) {
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
		}
		// vertical gradient, one line at a time
		for (int i = 0; i < MainCanvas.screenHeight; ++i) {
			int ratio = MathUtil.divide(i << 16, MainCanvas.screenHeight << 16);
			graphics.setColor(GraphicsUtil.blendColor(ratio, 1512851, 8884445));
			graphics.fillRect(0, 0 + i, MainCanvas.screenWidth, 1);
		}
	}

	/**
	 * Five slots sit at multiples of screenWidth / 6, so on a 240 wide screen the slot centres are
	 * 40, 80, 120, 160 and 200. Slot 2, the centre, holds the selected item, drawn with frame 0
	 * and its label. The others use frame 1, shifted by slideOffset.
	 */
	public final void drawCarousel(Graphics graphics) {
		int column = MainCanvas.screenWidth / 6;
		int size = FrontEnd.mainMenu.items.size();
		int skipIndex = FrontEnd.mainMenu.items.size() == menuItems.length ? -1 : size - 1;
		for (int slot = 0; slot < 5; ++slot) {
			int offset = slot - 2;
			int centerX = 0;
			int index;
			if (this.slideDirection == 0) {
				// Adding size keeps the left operand non-negative, as Java's % keeps the sign of
				// its left operand: selected 0, size 5, slot 0 gives (0 - 2 + 5) % 5 = 3.
				index = (FrontEnd.mainMenu.selected + offset + size) % size;
			} else if (this.slideDirection == 1) {
				// While sliding, indices shift by one so icons appear from the neighbouring
				// position.
				index = (FrontEnd.mainMenu.selected + offset + size + 1) % size;
			} else {
				index = (FrontEnd.mainMenu.selected + offset + size - 1) % size;
			}
			if (index == skipIndex) {
				++index;
			}
			if (2 == slot) {
				int halfWidth = menuItems[index].getFrameWidth(0) / 2;
				centerX = (MainCanvas.screenWidth >> 1) - halfWidth;
			}
			if (2 == slot && this.slideDirection == 0) {
				// The label is centred on column * 3, the screen middle, 20 pixels above the
				// vertical middle.
				menuItems[index].drawFrame(graphics, 0, centerX - 3, MainCanvas.toScreenY(170));
				FrontEnd.font.drawString(graphics, this.getMenuLabel(index),
						column * 3 - (FrontEnd.font.getWidth(this.getMenuLabel(index)) >> 1),
						(MainCanvas.screenHeight >> 1) - 20, MainCanvas.screenRect);
			} else {
				menuItems[index].drawFrame(graphics, 1,
						column * (slot + 1) - (menuItems[index].getFrameWidth(1) >> 1) + this.slideOffset,
						MainCanvas.toScreenY(180));
			}
		}
		FrontEnd.leftArrow.drawFrame(graphics, 0, 2, MainCanvas.toScreenY(190));
		FrontEnd.rightArrow.drawFrame(graphics, 0,
				MainCanvas.screenWidth - (FrontEnd.rightArrow.getWidth(0) + 2),
				MainCanvas.toScreenY(190));
	}

	/**
	 * Draws a 4 pixel track under the item, inset 16 scaled pixels on each side, with a 2 pixel
	 * fill inside it. With width 200, pad 16 and volume 50, the fill is (200 - 32 - 2) * 50 / 100
	 * = 83 pixels.
	 */
	public final void drawVolumeBar(Graphics graphics, ActionWidget item) {
		Rect bounds = ((Widget) item).bounds;
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
		}
		int pad = MainCanvas.toScreenX(16);
		graphics.setColor(4144959);
		graphics.fillRect(bounds.x + pad, bounds.y + bounds.height, bounds.width - pad * 2, 4);
		graphics.setColor(FrontEnd.soundOn ? 11513775 : 7303023);
		int volume = MathUtil.clamp(Effects.volumes[0], 0, 100);
		graphics.fillRect(bounds.x + pad + 1, bounds.y + bounds.height + 1,
				(bounds.width - pad * 2 - 2) * volume / 100, 2);
	}

	/**
	 * panel.selected must be a valid index, since elementAt throws on -1. Bars 3 pixels high frame
	 * the selected item above and below, each with a drawRect outline over it.
	 */
	public final void drawSelectionBox(Graphics graphics, SelectionPanel panel, String text, Font textFont) {
		Vector items = panel.items;
		ActionWidget item = (ActionWidget) items.elementAt(panel.selected);
		Rect bounds = ((Widget) item).bounds;
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
		}
		graphics.setColor(6710886);
		graphics.fillRect(bounds.x - 5, bounds.y - 2, bounds.width + 10, 3);
		graphics.setColor(16777215);
		graphics.drawRect(bounds.x - 3, bounds.y - 1, bounds.width + 6, 1);
		graphics.setColor(6710886);
		graphics.fillRect(bounds.x - 5, bounds.y + bounds.height, bounds.width + 10, 3);
		graphics.setColor(16777215);
		graphics.drawRect(bounds.x - 3, bounds.y + bounds.height - 1, bounds.width + 6, 1);
	}

	/**
	 * Draws one line above and one below the selected item. When text is given, it is centred
	 * across the screen on a box of colour 0, at the item's vertical middle.
	 */
	public final void drawSelectionLines(Graphics graphics, SelectionPanel panel, String text, Font textFont) {
		Vector items = panel.items;
		ActionWidget item = (ActionWidget) items.elementAt(panel.selected);
		Rect bounds = ((Widget) item).bounds;
		if (Sprite.clipDirty) {
			graphics.setClip(0, 0, MainCanvas.screenWidth * 2, MainCanvas.screenHeight * 2);
			Sprite.clipDirty = false;
		}
		graphics.setColor(16777215);
		graphics.drawLine(bounds.x - 2, bounds.y - 1, bounds.x + bounds.width + 1, bounds.y - 1);
		graphics.drawLine(bounds.x - 2, bounds.y + bounds.height + 1,
				bounds.x + bounds.width + 1, bounds.y + bounds.height + 1);
		if (text != null) {
			short textWidth = textFont.getWidth(text);
			short textHeight = textFont.getHeight();
			int textX = MainCanvas.screenWidth - textWidth >> 1;
			int textY = bounds.y + (bounds.height - textHeight) / 2;
			graphics.setColor(0);
			graphics.fillRect(textX - 2, textY, textWidth + 4, textHeight);
			textFont.drawString(graphics, text, (short) textX, (short) textY, MainCanvas.screenRect);
		}
	}

	/**
	 * On the dialog screen, menu, the labels depend on keyBack and keyFire: -1 shows string 82, 6
	 * with 5 shows strings 79 and 78 at the two corners, and anything else shows 85 and 86.
	 * Elsewhere, inputFlags bits 1, 2 and 8 each add a label; bit 4 has no label and only drives
	 * tick's any-key exit.
	 */
	public final void drawSoftKeys(Graphics graphics) {
		int barY = MainCanvas.screenHeight - FrontEnd.menuBarImage.getHeight(0);
		short barHeight = FrontEnd.menuBarImage.getHeight(0);
		FrontEnd.menuBarImage.drawFrame(graphics, 0, 0, barY);
		if (ScreenManager.currentScreen == ScreenManager.menu) {
			if (ScreenManager.keyBack == -1) {
				this.drawLabel(graphics, 0, "" + Strings.getString(82) + "", barY, barHeight, 0, 0);
				return;
			}
			if (ScreenManager.keyBack == 6 && ScreenManager.keyFire == 5) {
				smallFont.drawString(graphics, "" + Strings.getString(79) + "", 0, barY,
						MainCanvas.screenRect);
				String rightLabel = "" + Strings.getString(78) + "";
				smallFont.drawString(graphics, "" + Strings.getString(78) + "",
						MainCanvas.screenWidth - smallFont.getWidth(rightLabel), barY,
						MainCanvas.screenRect);
				return;
			}
			this.drawLabel(graphics, 0, "" + Strings.getString(85) + "", barY, barHeight, 0, 0);
			this.drawLabel(graphics, 1, "" + Strings.getString(86) + "", barY, barHeight, 0, 1);
			return;
		}
		if ((super.inputFlags & 1) != 0) {
			this.drawLabel(graphics, 1, "" + Strings.getString(84) + "", barY, barHeight, 0, 2);
		}
		if ((super.inputFlags & 2) != 0) {
			this.drawLabel(graphics, 0, "" + Strings.getString(87) + "", barY, barHeight, 0, 0);
		}
		if ((super.inputFlags & 8) != 0) {
			this.drawLabel(graphics, 0, "" + Strings.getString(82) + "", barY, barHeight, 0, 0);
		}
	}

	/**
	 * Centres the text across the screen and draws the left and right arrows beside it when flags
	 * has 0x100 and 0x200, centred vertically on the text. Text 12 high with arrows 8 high places
	 * them 2 pixels below y. Arrow frames alternate with blinkState.
	 */
	public static final void drawArrowText(Graphics graphics, Font textFont, String text, int y, int flags) {
		short textWidth = textFont.getWidth(text);
		short textHeight = textFont.getHeight();
		int textX = MainCanvas.screenWidth - textWidth >> 1;
		textFont.drawString(graphics, text, (short) textX, (short) y, MainCanvas.screenRect);
		int leftX = textX - FrontEnd.leftArrow.getWidth(0) - 0;
		int leftY = y + (textHeight - FrontEnd.leftArrow.getHeight(0) >> 1);
		if ((flags & 0x100) > 0) {
			FrontEnd.leftArrow.drawFrame(graphics, FrontEnd.blinkState ? 0 : 1, leftX, leftY);
		}
		int rightX = textX + textWidth + 0;
		int rightY = y + (textHeight - FrontEnd.rightArrow.getHeight(0) >> 1);
		if ((flags & 0x200) > 0) {
			FrontEnd.rightArrow.drawFrame(graphics, FrontEnd.blinkState ? 0 : 1, rightX, rightY);
		}
	}

	/**
	 * Writes volume 0, menuChoice and the two unlock bytes, 10 bytes in all; loadSettings reads
	 * them in the same order. Errors are printed, not thrown.
	 */
	public final void saveSettings(DataOutputStream stream) {
		try {
			stream.writeInt(Effects.volumes[0]);
			stream.writeInt(FrontEnd.menuChoice);
			stream.writeByte(FrontEnd.unlockedFlags);
			stream.writeByte(FrontEnd.unlockedFlagsB);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * soundOn is not stored, so the icon follows the current soundOn. An error stops reading and
	 * leaves the later fields unchanged.
	 */
	public final void loadSettings(DataInputStream stream) throws IOException {
		try {
			int volume = stream.readInt();
			if (FrontEnd.soundIcon != null) {
				FrontEnd.soundIcon.tileIndex = FrontEnd.soundOn ? 0 : 1;
			}
			Effects.setVolume(0, volume);
			FrontEnd.menuChoice = stream.readInt();
			FrontEnd.unlockedFlags = stream.readByte();
			FrontEnd.unlockedFlagsB = stream.readByte();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
