/*
 * Runs the game's front end. loadResources builds the fonts, art, game screens and every menu
 * tree, and updateGame and paintScreen then drive the title, the start-up sound question, the
 * menus and the scrolling panels. onItemPressed turns selections into screen switches or
 * confirmation messages, whose numbered answers come back through handleAction. Whenever a screen
 * becomes active, onScreenChanged places it in the shared menuLayout, rebuilds panel text and sets
 * commandFlags, whose bits paintScreen reads to draw softkey labels. JAD operator properties
 * decide whether an extra entry or message opens an external URL, and saveSettings and
 * loadSettings persist two flags in a fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Animation;
import unnamed.AudioPlayer;
import unnamed.Color;
import unnamed.Device;
import unnamed.Font;
import unnamed.FrameSprite;
import unnamed.GameFonts;
import unnamed.GameState;
import unnamed.Listener2;
import unnamed.Menu;
import unnamed.MenuItem;
import unnamed.MenuScreen;
import unnamed.Panel;
import unnamed.ResourceLoader;
import unnamed.StringTable;
import unnamed.TextLabel;
import unnamed.Widget;

/**
 * Top-level menu: handles title screen, menu navigation, state transitions,
 * and operator / get-more-games integration.
 */
public final class MainMenuScreen extends GameFonts {

    // -------------------------------------------------------------------------
    // Static singletons
    // -------------------------------------------------------------------------

    public static MainMenuScreen instance;

    // -------------------------------------------------------------------------
    // Screen references
    // -------------------------------------------------------------------------

    public LakeMapScreen    menuScreen      = null;
    /**
     * Created in loadResources, each inside its own try block, so a constructor that throws leaves
     * the field null. onScreenChanged, updateGame and paintScreen compare currentScreen against
     * these references to choose layout, scrolling and background.
     */
    public ShopScreen       selectScreen    = null;
    public GameSequence     fishingScreen   = null;
    /**
     * Replaced by a freshly built WeighInScreen on every showAbout call.
     */
    private WeighInScreen   aboutScreen     = null;

    // -------------------------------------------------------------------------
    // Session state
    // -------------------------------------------------------------------------

    private static int promptChoice = 0;

    // -------------------------------------------------------------------------
    // Operator / get-more-games
    // -------------------------------------------------------------------------

    private static boolean brandedBuild = false;
    /**
     * Extra main-menu entry, added only in operator modes 1 and 2. Its label stays null until
     * loadResources assigns one, and loadOperatorSettings only rebuilds a label that already
     * exists.
     */
    private static MenuItem getMoreGamesCommand = new MenuItem(true);
    /**
     * Operator mode. 0 is off. 1 and 2 add the menu entry that opens operatorUrl, and mode 1 quits
     * after the platform request succeeds. 3 uses the operator logo as background, or shows the
     * operator message when no logo could be loaded.
     */
    private static int     gmgMode       = 0;
    /**
     * Filled by loadOperatorSettings from localized JAD properties; the prompt, message and menu
     * name are upper-cased there, the URL is kept as read.
     */
    private static String  operatorUrl        = null;
    private static String  operatorPrompt     = null;
    private static String  gmgLogo            = null;
    private static String  operatorMessage    = null;
    private static String  operatorMenuName   = null;

    /**
     * Characters at which showGetMoreGamesMessage may break a long URL; findSeparator returns the
     * nearest of them after a position.
     */
    private String[] separators = new String[] { "/", "?", "." };

    // -------------------------------------------------------------------------
    // Screen mode
    // -------------------------------------------------------------------------

    public static int screenMode = 0;

    /** Last chosen play option; -1 = none selected. */
    public static int menuChoice = -1;

    /**
     * Sound starts off until the start-up question is answered by actions 17 or 18. Vibration
     * starts on and is written by saveSettings, which does not write the sound flag.
     */
    public static boolean soundOn   = false;
    public static boolean vibrateOn = true;

    /** True when the scary bass is unlocked. */
    public static boolean scaryBassUnlocked = false;

    // -------------------------------------------------------------------------
    // Menu widgets
    // -------------------------------------------------------------------------

    private static GameState menuLayout = new GameState(4);

    /**
     * Header row at the bottom of menuLayout. Its y position is the reference for the softkey
     * labels, the scroll arrow and the credits padding.
     */
    public Widget headerItem;

    // Main menu + sub-menus
    public static Menu mainMenu    = new Menu();
    /**
     * Holds the three difficultyButtons; choosing one shows that difficulty's score table through
     * populateScores.
     */
    private static Menu levelMenu  = new Menu();
    /**
     * Settings entries in order: fishing heading, sound, vibration, the two cheat entries and the
     * entry that opens levelSelectMenu.
     */
    public static Menu settingsMenu = new Menu();
    /**
     * Info entries: a heading followed by the credits, legal and about entries.
     */
    private static Menu infoMenu   = new Menu();
    /**
     * Opened by newGameButton; onItemPressed unhides its three entries and puts the cursor on the
     * first each time it opens.
     */
    private static Menu playMenu   = new Menu();

    static {
        new Menu();
        new Menu();
    }

    /**
     * Five-row layout for a score table: the level title sits in row 1, and the rank, name and
     * score columns sit side by side in row 3, where populateScores places them again for each
     * table.
     */
    private static GameState scoreLayout     = new GameState(5);
    private static Panel     levelTitle      = new Panel();
    private static Panel     rankLabels      = new Panel();
    private static Panel     nameLabels      = new Panel();
    private static Panel     scoreLabels     = new Panel();
    private static Panel     extraLabels     = new Panel();

    /**
     * Each entry after backButton switches the language: pressing levelButtons[i] calls
     * StringTable.setLanguage(i) and restarts the application.
     */
    private static Menu     levelSelectMenu  = new Menu();
    private static MenuItem levelSelectButton = new MenuItem(levelSelectMenu);
    private static MenuItem backButton        = new MenuItem(false);
    /**
     * One button per StringTable.levelCount. They are created in loadResources before
     * setupButtonText labels them from StringTable.levelNames.
     */
    private static MenuItem[] levelButtons;

    /**
     * onScreenChanged rebuilds the text of these panels each time they are shown, so a language
     * change appears on the next visit.
     */
    private static MenuScreen helpPanel      = new MenuScreen();
    private static MenuScreen arcadeHelpPanel= new MenuScreen();
    private static MenuScreen aboutPanel     = new MenuScreen();
    /**
     * Filled by buildCredits when it is shown, and scrolled automatically by updateGame. Reaching
     * the end starts a transition away.
     */
    public  static Panel      creditsText    = new Panel();

    // Individual menu items
    static {
        new MenuItem(false);
    }
    /**
     * Items built with a boolean get their labels in setupButtonText. Items built with a screen or
     * menu argument are the entries linked to helpPanel, arcadeHelpPanel, creditsText, aboutPanel,
     * levelMenu or levelSelectMenu.
     */
    private static MenuItem newGameButton      = new MenuItem(true);
    private static MenuItem settingsButton     = new MenuItem(true);
    private static MenuItem infoButton         = new MenuItem(true);
    private static MenuItem quitButton         = new MenuItem(true);
    private static MenuItem practiceButton     = new MenuItem(false);
    private static MenuItem startGameButton    = new MenuItem(true);
    private static MenuItem challengeButton    = new MenuItem(true);
    private static MenuItem levelsButton       = new MenuItem(levelMenu);
    private static MenuItem difficultyButton   = new MenuItem(false);
    /**
     * Filled in loadResources. Entry i is labelled levelTitleFor(i) and, when pressed, shows score
     * table i.
     */
    private static MenuItem[] difficultyButtons= new MenuItem[3];
    private static MenuItem fishingButton      = new MenuItem(false);
    /**
     * The sound and vibration labels are one-row GameStates that pair a TextLabel with a
     * FrameSprite. The sprite uses frame 0 when the option is on and 1 when it is off, and the
     * toggles set that frame directly.
     */
    public  static MenuItem soundButton        = new MenuItem(true);
    private static TextLabel soundLabel;
    private static FrameSprite soundIcon;
    private static TextLabel vibrateLabel;
    private static FrameSprite vibrateIcon;
    public  static MenuItem vibrateButton      = new MenuItem(true);
    /**
     * Cheat entries, unhidden only when Device.releaseBuild is true. Unlock-all sets
     * scaryBassUnlocked; reset-hiscores clears it.
     */
    private static MenuItem  resetHiscoresButton = new MenuItem(true);
    private static MenuItem  unlockAllButton     = new MenuItem(true);
    private static MenuItem infoBackButton     = new MenuItem(false);
    /**
     * By their constructor arguments, creditsButton links to helpPanel, legalButton to
     * arcadeHelpPanel, aboutButton to creditsText and creditsLinkButton to aboutPanel.
     */
    private static MenuItem creditsButton      = new MenuItem(helpPanel);
    private static MenuItem legalButton        = new MenuItem(arcadeHelpPanel);
    private static MenuItem aboutButton        = new MenuItem(creditsText);
    private static MenuItem creditsLinkButton  = new MenuItem(aboutPanel);

    // -------------------------------------------------------------------------
    // State flags
    // -------------------------------------------------------------------------

    /** True once the game has been completed. */
    public static boolean gameCompleted = false;

    /** When false, the credits offer no back command until they have scrolled to the end. */
    public static boolean creditsRunning = true;

    // -------------------------------------------------------------------------
    // Art (loaded in loadResources())
    // -------------------------------------------------------------------------

    private static FrameSprite cursorIcon;
    /**
     * Sheet holding the button icons, the stick arrow, the menu bar and four confetti images.
     * unloadImages leaves it loaded, and reloadMenuAssets calls reload on it.
     */
    private static ResourceLoader menuSheet;
    /**
     * paintScreen skips all menu drawing while this is null.
     */
    public  static Animation barImage;
    public  static Animation stickImage;
    public  static Animation titleImage;
    /**
     * Filled from the confetti-1 to confetti-4 entries of menuSheet.
     */
    public  static Animation[] confettiImages = new Animation[4];

    static {
        Device.scale(287);
    }

    // -------------------------------------------------------------------------
    // Menu background layers
    // -------------------------------------------------------------------------

    private Image[] backgroundImages = new Image[2];

    /**
     * Copied into Menu.savedIndex whenever a menu becomes active; no code in this class changes it
     * from 1.
     */
    private int selectedIndex = 1;

    // -------------------------------------------------------------------------
    // Misc state
    // -------------------------------------------------------------------------

    private static int elapsedTime    = 0;
    /**
     * While positive, paintScreen draws the cheats banner and lowers this by one per paint.
     */
    public  static int cheatsFlashTimer = 0;
    /**
     * Accumulated frame time that drives the sway of the layered background in drawBackground.
     */
    private int waveAnim = 0;

    // =========================================================================
    // Constructor
    // =========================================================================

    public MainMenuScreen() {
        // Published for static code, such as the instance.reloadMenuAssets call in
        // onScreenChanged; a later construction replaces it.
        instance = this;
    }

    // =========================================================================
    // Public helpers
    // =========================================================================

    public final void showGameScreen(boolean fishMode) {
        // Like every screen switch in this class, this resets the frame timer first. Clearing
        // transitioning re-enables the input handling in updateGame, and manualControl mirrors
        // fishMode before the map screen appears.
        Application.resetFrameTimer();
        setTransitioning(false);
        if (fishMode) {
            LakeMapScreen.manualControl = true;
        } else {
            LakeMapScreen.manualControl = false;
        }
        showScreen(menuScreen, false);
    }

    public final void startLevel(int level) {
        Application.resetFrameTimer();
        // Outside screen mode 1 the fishing timer is set to 600000 before the game screen appears;
        // mode 1 keeps the current timeLeft.
        GameApp.gameScreen.setLevel(level);
        if (screenMode != 1) {
            FishingScreen.timeLeft = 600000;
        }
        showScreen(GameApp.gameScreen, false);
    }

    public final void startNewGame(int level) {
        Application.resetFrameTimer();
        // Forces screen mode 0 and clears the fishing session before newGame. resumeGame below
        // takes the same steps but calls resume instead.
        screenMode            = 0;
        FishingScreen.resetSession();
        GameApp.gameScreen.newGame(level);
        showScreen(GameApp.gameScreen, false);
    }

    public final void resumeGame(int level) {
        Application.resetFrameTimer();
        screenMode            = 0;
        FishingScreen.resetSession();
        GameApp.gameScreen.resume(level);
        showScreen(GameApp.gameScreen, false);
    }

    // =========================================================================
    // Resource loading
    // =========================================================================

    public final void loadResources() {
        // Must run once before any menu is shown: it creates the fonts, art and screens that
        // setupButtonText, onScreenChanged and paintScreen use without null checks. When the
        // medium font entry is absent, mediumFont is the same object as smallFont, so the
        // small-font settings below also apply to it.
        ResourceLoader rl = new ResourceLoader("/smallfont.is", true);
        smallFont = new Font(rl, "smallfont");

        rl = new ResourceLoader("/mediumfont.is", true);
        if (rl.getEntry("mediumfont") != null) {
            mediumFont = new Font(rl, "mediumfont");
            mediumFont.leading  = 0;
            mediumFont.tracking = 0;
        } else {
            mediumFont = smallFont;
        }
        // hudFont is built after the small font's leading and tracking are set, and it gets its
        // own vertical offset before smallFont's offset becomes -1.
        mediumFont.verticalOffset = 0;
        smallFont.verticalOffset  = 0;
        smallFont.leading  = -1;
        smallFont.tracking = -2;
        hudFont = new Font(smallFont);
        hudFont.verticalOffset = -1;
        smallFont.verticalOffset = -1;

        // A build counts as branded when Bundle-img starts with flw, ignoring case. An absent
        // property means unbranded. The flag picks the title sprite here and the title background
        // in showTitle.
        String bundleImg = ((MIDlet) Application.midlet).getAppProperty("Bundle-img");
        if (bundleImg != null) {
            brandedBuild = bundleImg.regionMatches(true, 0, "flw", 0, "flw".length());
        } else {
            brandedBuild = false;
        }

        if (brandedBuild) {
            titleImage = Animation.loadAnimation("/menu-title_00.png");
        } else {
            titleImage = Animation.loadAnimation("/menu-title-unbranded_00.png");
        }
        // The button icons must be loaded here because setupButtonText builds the sound and
        // vibration sprites from buttonIcon.
        menuSheet  = new ResourceLoader("/menu.is", true);
        buttonIcon = menuSheet.getEntry("button-icon");
        stickImage = menuSheet.getEntry("stick");
        barImage   = menuSheet.getEntry("bar");
        confettiImages[0] = menuSheet.getEntry("confetti-1");
        confettiImages[1] = menuSheet.getEntry("confetti-2");
        confettiImages[2] = menuSheet.getEntry("confetti-3");
        confettiImages[3] = menuSheet.getEntry("confetti-4");

        Application.collectGarbage();
        // cursorIcon shows frame 0 of the title sprite in row 0 of menuLayout; updateGame slides
        // it in once the title is left.
        cursorIcon = new FrameSprite(titleImage, 0);
        headerItem = new Widget();
        // The header is as tall as the larger of one hud line and frame 2 of the button icon; for
        // example, a line height of 9 and an icon height of 12 give 12.
        headerItem.bounds.height = (short) (hudFont.lineHeight() > buttonIcon.height(2)
                                            ? hudFont.lineHeight()
                                            : buttonIcon.height(2));

        // Frame layout: title sprite, active screen and header row
        menuLayout.owner = this;
        // Four rows: row 0 holds the title sprite, onScreenChanged places the active screen in row
        // 2, and row 3 holds the header. onScreenChanged and resetMenuLayout later overwrite
        // spans[0] and spans[1] for each screen.
        menuLayout.setSpan(0, 1, -1);
        menuLayout.setSpan(1, 1, 1);
        menuLayout.setSpan(2, 1, 6);
        menuLayout.setSpan(3, 1, -1);
        menuLayout.place(0, 0, cursorIcon,              1, 3);
        menuLayout.place(3, 0, headerItem,              1, 0);

        // Instantiate game screens
        try { menuScreen  = new LakeMapScreen();  } catch (Exception e) { e.printStackTrace(); }
        // Each game screen is built in its own try block, so one failure does not stop the others
        // or the menu setup below.
        try { selectScreen = new ShopScreen();    } catch (Exception e) { e.printStackTrace(); }
        try {
            fishingScreen = new GameSequence();
            fishingScreen.bounds.y      = 0;
            // The sequence screen starts at y 0 and fills the height above bottomMargin.
            fishingScreen.bounds.height = (short)(Device.screenHeight - bottomMargin);
        } catch (Exception e) { e.printStackTrace(); }

        // The buttons must exist before setupButtonText, which runs a few lines below and assigns
        // their labels.
        levelButtons = new MenuItem[StringTable.levelCount];
        for (int i = 0; i < StringTable.levelCount; i++) {
            levelButtons[i] = new MenuItem(true);
        }
        for (int i = 0; i < 3; i++) {
            difficultyButtons[i] = new MenuItem(true);
        }

        // Score panels
        levelTitle.anchor = 257;
        rankLabels.anchor = nameLabels.anchor = scoreLabels.anchor = extraLabels.anchor = 257;
        levelTitle.layout();

        // Score rows: 0 and 2 are spacers of weight 1, row 1 holds the title, row 3 has three
        // columns for the table, and row 4 is another spacer.
        scoreLayout.setSpan(0, 1, 1);
        scoreLayout.setSpan(1, 1, -1);
        scoreLayout.setSpan(2, 1, 1);
        scoreLayout.setSpan(3, 3, -1);
        scoreLayout.setSpan(4, 1, 1);
        scoreLayout.place(1, 0, levelTitle,  -1, 3);
        scoreLayout.place(3, 0, rankLabels,   1, 0);
        scoreLayout.place(3, 1, nameLabels,   2, 0);
        scoreLayout.place(3, 2, scoreLabels,  2, 0);

        // setupButtonText also calls loadOperatorSettings, so the operator strings are read before
        // the mode is known. getMoreGamesCommand has no label yet, so no entry label is made at
        // this point.
        setupButtonText();

        // ---- Main menu ----
        mainMenu.addItem(newGameButton);
        // The main menu order is fixed here: play, scores, settings, info, about. The operator
        // entry and quit are appended further down, so quit stays last.
        mainMenu.addItem(levelsButton);
        mainMenu.addItem(settingsButton);
        mainMenu.addItem(infoButton);
        mainMenu.addItem(creditsLinkButton);

        // Operator / GetMoreGames setup
        try {
            // The value is searched for 0, 1, 2 and 3 in that order, and the first digit found in
            // that order wins; for example, 21 gives mode 1, not 2. A value with none of these
            // digits keeps mode 0.
            String mode = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode");
            if (mode != null) {
                if      (mode.indexOf("0") != -1) gmgMode = 0;
                else if (mode.indexOf("1") != -1) gmgMode = 1;
                else if (mode.indexOf("2") != -1) gmgMode = 2;
                else if (mode.indexOf("3") != -1) gmgMode = 3;
            } else {
                // Without Operator-Mode, a GameLinkEnabled value containing TRUE, True or true
                // selects mode 2; any other spelling leaves mode 0.
                String linkEnabled = ((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled");
                if (linkEnabled != null && (linkEnabled.indexOf("TRUE") != -1
                        || linkEnabled.indexOf("True") != -1
                        || linkEnabled.indexOf("true") != -1)) {
                    gmgMode = 2;
                }
            }

            if (gmgMode != 0) {
                // The settings are read a second time here. In mode 3 the logo is tried as the
                // background, and if backgroundImage is still null afterwards the logo name is
                // cleared; that null is what makes showGetMoreGamesIfActive show the text message
                // instead.
                loadOperatorSettings();
                gmgLogo = readAppProperty("Operator-Logo");
                // Default logo file name when Operator-Logo is absent in every localized form.
                if (gmgLogo == null) gmgLogo = "gmg.png";
                if (gmgMode == 3) {
                    Application.collectGarbage();
                    setBackground("/" + gmgLogo);
                    if (backgroundImage == null) gmgLogo = null;
                }
                if (gmgMode == 1 || gmgMode == 2) {
                    // Modes 1 and 2 need both a menu name and a URL. If either is absent, the mode
                    // drops to 0 and no entry is added.
                    if (operatorMenuName == null || operatorUrl == null || operatorMenuName == "" || operatorUrl == "") {
                        System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                        gmgMode = 0;
                    } else {
                        getMoreGamesCommand.label = new TextLabel(hudFont, operatorMenuName);
                        mainMenu.addItem(getMoreGamesCommand);
                    }
                }
            }
        } catch (Exception e) {
            // An exception leaves gmgMode and the entry as far as they got, and quitButton is
            // still appended next.
            System.out.println("Exception in setupGetMoreGames()");
        }

        mainMenu.addItem(quitButton);

        // ---- Play sub-menu ----
        playMenu.addItem(practiceButton);
        // Play sub-menu order: practice heading, start game, challenge.
        playMenu.addItem(startGameButton);
        playMenu.addItem(challengeButton);

        // ---- Level sub-menu ----
        levelMenu.addItem(difficultyButton);
        // The difficulty heading comes first, then the three difficulty entries.
        for (int i = 0; i < 3; i++) {
            levelMenu.addItem(difficultyButtons[i]);
        }

        // ---- Settings sub-menu ----
        settingsMenu.addItem(fishingButton);
        // The sound and vibration entries carry the composite labels built in setupButtonText.
        settingsMenu.addItem(soundButton);
        settingsMenu.addItem(vibrateButton);
        settingsMenu.addItem(unlockAllButton);
        settingsMenu.addItem(resetHiscoresButton);
        settingsMenu.addItem(levelSelectButton);

        // backButton comes first, then one entry per level name, so entry index i + 1 maps to
        // levelButtons[i].
        levelSelectMenu.addItem(backButton);
        for (int i = 0; i < StringTable.levelCount; i++) {
            levelSelectMenu.addItem(levelButtons[i]);
        }

        // ---- Info sub-menu ----
        infoMenu.addItem(infoBackButton);
        // Info sub-menu: heading first, then the three panel entries.
        infoMenu.addItem(creditsButton);
        infoMenu.addItem(legalButton);
        infoMenu.addItem(aboutButton);
    }

    // =========================================================================
    // Operator / GetMoreGames helpers
    // =========================================================================

    private int findSeparator(String s, int from) {
        // Returns the smallest index after from at which any separator occurs, or -1 if there is
        // none. Example: for AB/CD?EF from 0, / is at 2 and ? at 5, so the result is 2; from 2 it
        // is 5, and from 5 it is -1. Because the search starts at from + 1, a separator at index 0
        // is never found when from is 0.
        int earliest = -1;
        for (int i = 0; i < separators.length; i++) {
            int idx = s.indexOf(separators[i], from + 1);
            // The earliest == -1 test lets the first hit be taken before any comparison.
            if (idx != -1 && (idx < earliest || earliest == -1)) {
                earliest = idx;
            }
        }
        return earliest;
    }

    /** Replaces {@code \\u XXXX} escape sequences in a string. */
    private static String unescapeUnicode(String input) {
        // Copies chars one at a time. A backslash followed by the letter u, with at least five
        // more chars after the backslash, is replaced by the char whose code is the next four hex
        // digits, and the scan skips all six. Any other backslash is copied as is. Non-hex digits
        // make Integer.parseInt throw NumberFormatException, which readAppProperty turns into
        // null.
        int i = 0;
        int len = input.length();
        StringBuffer out = new StringBuffer();
        while (i < len) {
            char c = input.charAt(i);
            if (c == '\\' && i + 6 <= len) {
                char next = input.charAt(i + 1);
                if (next == 'u') {
                    String hex = input.substring(i + 2, i + 6);
                    out.append((char) Integer.parseInt(hex, 16));
                    i += 6;
                    continue;
                }
            }
            out.append(c);
            ++i;
        }
        return out.toString();
    }

    /**
     * Reads an application property, trying a language-specific key first,
     * then language-neutral, then the plain key.
     */
    private String readAppProperty(String key) {
        // Example: if localeCode() returns xx, Operator-URL is looked up as Operator-URL-xx, then
        // Operator-URL-gn, then Operator-URL, and the first non-null value is unescaped. Any
        // exception, including one from unescaping, gives null, just as an absent property does.
        try {
            String locale = StringTable.localeCode();
            String value  = ((MIDlet) Application.midlet).getAppProperty(key + "-" + locale);
            if (value == null) {
                value = ((MIDlet) Application.midlet).getAppProperty(key + "-gn");
            }
            if (value == null) {
                value = ((MIDlet) Application.midlet).getAppProperty(key);
            }
            if (value == null) return null;
            return unescapeUnicode(value);
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads Operator-* JAD properties into static fields. */
    private void loadOperatorSettings() {
        // The URL and menu name fall back to the GameUrl and GameLinkName properties. An exception
        // reports error 4 through Application and keeps whatever fields were already assigned.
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
            // Only an existing label is rebuilt. After a language change, setupButtonText
            // refreshes the entry text this way without creating a label for builds that never
            // added the entry.
            if (getMoreGamesCommand.label != null) {
                getMoreGamesCommand.label = new TextLabel(hudFont, operatorMenuName);
            }
        } catch (Exception e) {
            Application.reportError(4);
        }
    }

    /**
     * Shows the operator message followed by the operator URL, wrapped at separators. With no URL
     * only the message is shown.
     */
    private void showGetMoreGamesMessage(boolean startUp) {
        try {
            // Builds the shown URL line by line. Each pass finds the last separator whose prefix
            // fits, and breaks there only when the whole remainder is too wide. The URL is
            // upper-cased only for display; operatorUrl itself is left as read.
            String url        = operatorUrl == null ? null : operatorUrl.toUpperCase();
            String displayUrl = "";
            while (url != null) {
                int sep  = findSeparator(url, 0);
                int best = -1;
                // Moves through the separators while the text before the separator is narrower
                // than Device.screenWidth minus Device.dp(16); best ends as the last such
                // separator, and the separator char itself is not measured.
                while (sep != -1 && smallFont.stringWidth(url.substring(0, sep)) < Device.screenWidth - Device.dp(16)) {
                    best = sep;
                    sep  = findSeparator(url, sep);
                }
                // The separator stays at the end of the first part, followed by a space. Example:
                // for AB/CD?EF where AB/CD fits but the whole does not, the result is AB/CD? EF.
                // With no fitting separator, the rest is appended unbroken even if it is too wide.
                if (best != -1 && smallFont.stringWidth(url) > Device.screenWidth - Device.dp(16)) {
                    displayUrl = displayUrl + url.substring(0, best + 1) + " ";
                    url = url.substring(best + 1, url.length());
                } else {
                    displayUrl = displayUrl + url;
                    url = null;
                }
            }
            // A blank line separates the message from the wrapped URL. At start-up the message
            // uses action 26, which handleAction answers with showMainMenu; otherwise it uses 3.
            // Exceptions drop the message silently.
            showMessage(operatorMessage + "\n\n" + displayUrl,
                        startUp ? 26 : 3, -1, true);
        } catch (Exception e) {
            // Suppress
        }
    }

    /** Returns true (after showing the screen) when the operator message is the active GMG mode. */
    private boolean showGetMoreGamesIfActive() {
        // Returns true only in mode 3 when no logo is available and an operator message is set. A
        // mode-3 build without a message is switched to mode 0. Actions 17 and 18 show the main
        // menu only when this returns false.
        if (gmgMode == 3 && (gmgLogo == null || gmgLogo == "")) {
            if (operatorMessage == null || operatorMessage == "") {
                System.out.println("GetMoreGames: error reading Operator-Message from JAD");
                gmgMode = 0;
            } else {
                System.out.println("GetMoreGames: showing screen");
                showGetMoreGamesMessage(true);
                return true;
            }
        }
        System.out.println("GetMoreGames: Message not active");
        System.out.println("gmgMode=" + gmgMode + " gmgLogo=" + gmgLogo);
        return false;
    }

    private static boolean openPlatformUrl(String url) {
        // Returns true when MIDlet.platformRequest returns without throwing, and ignores the
        // boolean it returns. ConnectionNotFoundException and any other exception are printed and
        // give false.
        try {
            ((MIDlet) Application.midlet).platformRequest(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            System.out.println(((Throwable) e).toString());
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return false;
    }

    // =========================================================================
    // Button text / score helpers
    // =========================================================================

    private void setupButtonText() {
        // Rebuilds every label from StringTable, both at load time and after a language change. It
        // needs the fonts, buttonIcon, difficultyButtons and levelButtons from loadResources.
        // Appending an empty string makes each StringTable.text result a String.
        loadOperatorSettings();

        newGameButton.label    = new TextLabel(smallFont, StringTable.text(14) + "");
        levelsButton.label     = new TextLabel(smallFont, StringTable.text(15) + "");
        settingsButton.label   = new TextLabel(smallFont, StringTable.text(16) + "");
        infoButton.label       = new TextLabel(smallFont, StringTable.text(17) + "");
        quitButton.label       = new TextLabel(smallFont, StringTable.text(18) + "");
        practiceButton.label   = new TextLabel(mediumFont, StringTable.text(30) + "");
        startGameButton.label  = new TextLabel(smallFont, StringTable.text(31) + "");
        challengeButton.label  = new TextLabel(smallFont, StringTable.text(32) + "");
        difficultyButton.label = new TextLabel(mediumFont, StringTable.text(20) + "");

        for (int i = 0; i < 3; i++) {
            // Difficulty labels come from the same levelTitleFor used for the score-table heading,
            // so the entry and the table title match.
            difficultyButtons[i].label = new TextLabel(smallFont, levelTitleFor(i));
        }
        for (int i = 0; i < StringTable.levelCount; i++) {
            levelButtons[i].label = new TextLabel(smallFont, StringTable.levelNames[i]);
        }

        backButton.label       = new TextLabel(mediumFont, StringTable.text(41) + "");
        levelSelectButton.label = new TextLabel(smallFont, StringTable.text(41) + "");
        fishingButton.label    = new TextLabel(mediumFont, StringTable.text(16) + "");

        new TextLabel(smallFont, " " + StringTable.text(38) + " ");

        // The sound row is a one-row GameState with the label and icon in two columns. The icon
        // frame is taken from soundOn at build time, so a rebuild keeps the current state.
        soundLabel    = new TextLabel(smallFont, StringTable.text(39) + " ");
        soundIcon     = new FrameSprite(buttonIcon, (soundOn ? 0 : 1));
        GameState sndLower = new GameState(1);
        sndLower.setSpan(0, 2, -1);
        sndLower.place(0, 0, soundLabel, -1, 2);
        sndLower.place(0, 1, soundIcon,  -1, 2);
        sndLower.layout();
        soundButton.label = sndLower;

        // The vibration row is built the same way from vibrateOn; loadSettings later sets the
        // frame of this vibrateIcon.
        vibrateLabel = new TextLabel(smallFont, StringTable.text(40) + " ");
        vibrateIcon  = new FrameSprite(buttonIcon, (vibrateOn ? 0 : 1));
        GameState vibLower = new GameState(1);
        vibLower.setSpan(0, 2, -1);
        vibLower.place(0, 0, vibrateLabel, -1, 2);
        vibLower.place(0, 1, vibrateIcon,  -1, 2);
        vibLower.layout();
        vibrateButton.label = vibLower;

        // Fixed English labels that are not taken from StringTable, so they do not change with the
        // language.
        resetHiscoresButton.label = new TextLabel(smallFont, "CHEAT: RESET HISCORES");
        unlockAllButton.label     = new TextLabel(smallFont, "CHEAT: UNLOCK ALL");

        infoBackButton.label  = new TextLabel(mediumFont, StringTable.text(17) + "");
        creditsButton.label   = new TextLabel(smallFont, StringTable.text(42) + "");
        creditsLinkButton.label = new TextLabel(smallFont, StringTable.text(46) + "");

        // The panel text anchors are set here, alongside the labels, so each rebuild sets them
        // again.
        helpPanel.panel.anchor      = 1;
        arcadeHelpPanel.panel.anchor = 1;

        legalButton.label = new TextLabel(smallFont, StringTable.text(43) + "");
        aboutButton.label = new TextLabel(smallFont, StringTable.text(45) + "");

        creditsText.anchor = 1;
        aboutPanel.panel.anchor = 1;
    }

    private void buildCredits() {
        // Builds the scrolling credits from top to bottom: blank lines, the title between star
        // rows, headings from StringTable with team lists, and finally padding. The padding adds
        // one medium-font line per line height between the title sprite's height and the header
        // top. Example: header y 120, title height 70 and line height 12 give px 50, and the loop
        // runs at 50, 38, 26, 14 and 2, adding five lines.
        Application.resetFrameTimer();
        String padding = "";
        int px = headerItem.bounds.y - titleImage.height(0);
        while (px > 0) {
            px -= mediumFont.lineHeight();
            padding = padding + "\n";
        }

        // Cleared first because the panel is rebuilt on every visit.
        creditsText.clear();
        creditsText.appendText(mediumFont, "\n\n\n\n\n\n\n\n");

        creditsText.appendText(smallFont, "***\n\n");
        creditsText.appendText(mediumFont, "BassFishingMania3");
        creditsText.appendText(smallFont, "\n\n***\n\n\n");

        creditsText.appendText(smallFont, StringTable.text(65) + "");
        creditsText.appendText(smallFont, "\n\n\n***\n\n\n");

        // A congratulation is added only once the game is completed, and only for languages 0 to
        // 4; other language values add nothing.
        if (gameCompleted) {
            if (StringTable.language == 0) {
                creditsText.appendText(smallFont, "NICE WORK: YOU HAVE \n");
                creditsText.appendText(smallFont, "COMPLETED BassFishingMania3!\n\n");
            } else if (StringTable.language == 1) {
                creditsText.appendText(smallFont, " BIEN JOU\u00c9\u00a0: VOUS AVEZ \n");
                creditsText.appendText(smallFont, "TERMIN\u00c9 BassFishingMania3\u00a0!\n\n");
            } else if (StringTable.language == 2) {
                creditsText.appendText(smallFont, "BRAVO: HAI COMPLETATO \n");
                creditsText.appendText(smallFont, "BassFishingMania3!\n\n");
            } else if (StringTable.language == 3) {
                creditsText.appendText(smallFont, "GUT GEMACHT: DU HAST \n");
                creditsText.appendText(smallFont, "BassFishingMania3 ABGESCHLOSSEN!\n\n");
            } else if (StringTable.language == 4) {
                creditsText.appendText(smallFont, " BIEN HECHO: \u00a1HAS \n");
                creditsText.appendText(smallFont, "COMPLETADO BassFishingMania3!\n\n");
            }
        }

        creditsText.appendText(mediumFont, StringTable.text(45) + "\n\n\n\n");

        creditsText.appendText(smallFont, "***\n\n");
        creditsText.appendText(mediumFont, "BLUEFIN SOFT");
        creditsText.appendText(smallFont, "\n\n***\n\n\n");
        creditsText.appendText(smallFont, StringTable.text(67) + "\n\n");
        creditsText.appendText(mediumFont, "ALEX RIVERS\nSAM FORD\nJORDAN BLAKE\n\n");
        creditsText.appendText(smallFont, StringTable.text(68) + "\n\n");
        creditsText.appendText(mediumFont, "CPT. PALETTE\n\n");
        creditsText.appendText(smallFont, StringTable.text(70) + "\n\n");
        creditsText.appendText(mediumFont, "CHRIS DALE\n");

        creditsText.appendText(smallFont, "\n\n\n***\n\n");
        creditsText.appendText(mediumFont, "GEARHOUSE LABS");
        creditsText.appendText(smallFont, "\n\n***\n\n\n");
        creditsText.appendText(mediumFont, "TAYLOR QUINN\nMORGAN HALE\n");
        creditsText.appendText(smallFont, "\n" + StringTable.text(71) + "\n\n");
        creditsText.appendText(mediumFont, "ROBIN LANE\nK ARJUN\nMEERA V\n\n");

        creditsText.appendText(smallFont, StringTable.text(72) + "\n\n");
        creditsText.appendText(mediumFont, "CASEY WOOD\nJAMIE COLE\nOMAR FARID\nTARIQ NAZ\nLEE GRANT\nPAUL STONE\n\n");

        creditsText.appendText(mediumFont, padding);
    }

    // =========================================================================
    // Static text helpers
    // =========================================================================

    private static String levelName(int level) {
        // Name used in the prompts for screen mode 0 or 1; any other value gives an empty string.
        switch (level) {
            case 0:  return StringTable.text(73) + "";
            case 1:  return StringTable.text(74) + "";
            default: return "";
        }
    }

    private static String levelTitleFor(int difficulty) {
        // Title of score table 0, 1 or 2; any other value gives an empty string.
        switch (difficulty) {
            case 0:  return StringTable.text(21) + "";
            case 1:  return StringTable.text(22) + "";
            case 2:  return StringTable.text(295) + "";
            default: return "";
        }
    }

    private static void populateScores(int level) {
        // Fills the score table for one difficulty. All four columns share the small font's line
        // height so their rows line up, names and scores are joined with newlines, and the column
        // placement is chosen per table.
        Panel rank  = rankLabels;
        Panel name  = nameLabels;
        Panel score = scoreLabels;
        Panel extra = extraLabels;

        short lh = smallFont.lineHeight();
        extra.lineHeight = lh;
        score.lineHeight = lh;
        name.lineHeight  = lh;
        rank.lineHeight  = lh;

        rankLabels.clear();
        nameLabels.clear();
        scoreLabels.clear();
        extraLabels.clear();

        levelTitle.clear();
        levelTitle.appendText(mediumFont, levelTitleFor(level));
        levelTitle.layout();

        String names  = "";
        String scores = "";
        String extras = "";

        // Runs for getCount(level) entries, while the rank column below holds the fixed text 1 to
        // 5 whatever the count.
        for (int i = 0; i < GameApp.scoreBoard.getCount(level); i++) {
            names = names + GameApp.scoreBoard.getName(level, i) + "\n";

            if (level == 2) {
                int value     = GameApp.scoreBoard.getScore(level, i);
                // Table 2 drops the last digit before formatting. Example: 1234567 becomes 1234560
                // with thousands 234 and millions 1, giving 1.2M. 456789 gives 456K. 12345 gives
                // 12,340, with the unit part zero-padded to three digits. 100500 shows as 100,500,
                // because the K form needs thousands above 100.
                int lastDigit = (value % 10);
                value -= lastDigit;
                int thousands = value / 1000 % 1000;
                int millions = value / 1000000;
                String s;
                if (millions > 0) {
                    s = millions + "" + (thousands > 99 ? "." + thousands / 100 : "") + "M ";
                } else if (thousands > 100) {
                    s = thousands + "K ";
                } else {
                    int unit = value % 1000;
                    thousands = value / 1000 % 1000;
                    millions  = value / 1000000;
                    s = (millions + thousands > 0
                            ? Application.padLeft(unit, 3, '0')
                            : unit + "") + "";
                    if (millions + thousands > 0) {
                        s = (millions > 0 ? Application.padLeft(thousands, 3, '0') : thousands + "")
                            + "," + s;
                    }
                    if (millions > 0) {
                        s = millions + "," + s;
                    }
                }
                scores = scores + s + "\n";
            } else {
                // The other tables pack two counts into one int, with the low 4 bits as the second
                // count and the rest as the first. Example: raw 83 gives 83 >> 4 = 5 and 83 & 15 =
                // 3; the low field only holds 0 to 15.
                int raw       = GameApp.scoreBoard.getScore(level, i);
                int specimens = raw >> 4;
                int biggest   = raw & 15;
                String s = specimens + " " + StringTable.text(188) + " "
                           + biggest + " " + StringTable.text(189) + "";
                scores = scores + s + "\n";
            }
        }

        Font f = smallFont;
        rankLabels.appendText(f,  "1\n2\n3\n4\n5");
        scoreLabels.appendText(f, scores);
        nameLabels.appendText(f,  names);
        extraLabels.appendText(f, extras);
        rankLabels.layout();
        nameLabels.layout();
        scoreLabels.layout();
        extraLabels.layout();

        // The columns are placed again for each table, with the third place argument set to 1, 3,
        // 4 for table 0, to 3, 5, 9 for table 1, and to 1, 3, 3 otherwise, before
        // scoreLayout.layout recomputes the positions.
        if (level == 0) {
            scoreLayout.place(3, 0, rankLabels,  1, 0);
            scoreLayout.place(3, 1, nameLabels,  3, 0);
            scoreLayout.place(3, 2, scoreLabels, 4, 0);
        } else if (level == 1) {
            scoreLayout.place(3, 0, rankLabels,  3, 0);
            scoreLayout.place(3, 1, nameLabels,  5, 0);
            scoreLayout.place(3, 2, scoreLabels, 9, 0);
        } else {
            scoreLayout.place(3, 0, rankLabels,  1, 0);
            scoreLayout.place(3, 1, nameLabels,  3, 0);
            scoreLayout.place(3, 2, scoreLabels, 3, 0);
        }
        scoreLayout.layout();
    }

    // =========================================================================
    // Navigation helpers
    // =========================================================================

    public final void showAbout() {
        // Builds a new WeighInScreen on every call. If the constructor throws, the trace is
        // printed and showScreen receives null.
        if (aboutScreen != null) aboutScreen = null;
        try {
            aboutScreen = new WeighInScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
        showScreen(aboutScreen, true);
    }

    public final void showTitle() {
        // Frees images before loading the full-screen title background chosen by brandedBuild.
        // commandFlags becomes 4, the bit that updateGame tests to start a transition on a key
        // press.
        Application.collectGarbage();
        Application.resetFrameTimer();
        backgroundImage = null;
        Application.flushImages();

        if (brandedBuild) {
            setBackground("/title.png");
        } else {
            setBackground("/title-unbranded.png");
        }
        setMode(-1);
        commandFlags = 0x4;
    }

    public final void unloadImages() {
        // Releases menu art before gameplay. The current screen's onExit runs first, then the
        // title sprite and both background forms are dropped, with freeMemory between steps.
        // menuSheet stays loaded, and reloadMenuAssets restores the rest when the main menu
        // becomes active.
        Application.freeMemory();
        if (currentScreen != null) {
            currentScreen.onExit();
        }
        titleImage.unload();
        backgroundImage = null;
        Application.freeMemory();
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = null;
        }
        Application.freeMemory();
    }

    public final void reloadMenuAssets() {
        // titleImage is reloaded only when set, but menuSheet is used unchecked, so this must not
        // run before loadResources.
        Application.freeMemory();
        loadBackground();
        menuSheet.reload();
        if (titleImage != null) titleImage.reload();
        Application.freeMemory();
    }

    private void loadBackground() {
        // The two layer images are loaded only while layer 0 is absent. If layer 0 still cannot be
        // loaded, the single menu-bg image becomes the background. drawBackground prefers the
        // layers, then the single image, then a gradient.
        if (backgroundImages[0] == null) {
            for (int i = 0; i < backgroundImages.length; i++) {
                backgroundImages[i] = ResourceLoader.loadImage("/menu-bg_" + i + ".png");
            }
        }
        if (backgroundImages[0] == null) {
            setBackground("/menu-bg.png");
        }
    }

    public final void showMainMenu() {
        // Makes mainMenu the root; onScreenChanged then reloads the menu art and clears
        // menuChoice.
        setRootScreen(mainMenu);
        setMode(0);
    }

    public static void resetMenuLayout() {
        // Restores the first two row values to 0 and 2, the same pair onScreenChanged uses for the
        // sequence screen outside an intermission.
        menuLayout.spans[0] = 0;
        menuLayout.spans[1] = 2;
        menuLayout.layout();
    }

    // =========================================================================
    // GameState-listener callback
    // =========================================================================

    public final void onScreenChanged(Listener2 screen) {
        // The game screen draws itself full screen, so only other screens are placed into row 2 of
        // menuLayout and given title-row sizes by type.
        if (screen != GameApp.gameScreen) {
            menuLayout.place(2, 0, screen, 1, 0);
            // A menu receives selectedIndex as its saved index before its cursor is reset below.
            if (screen instanceof Menu) {
                Menu m = (Menu) screen;
                m.savedIndex = selectedIndex;
            }

            // The shop screen and sequence intermissions set both values to 0, and the running
            // sequence uses 0 and 2. The score table, panels and MenuScreens use -1 and 0, and any
            // other screen, menus included, also puts the title sprite back into row 0.
            if (screen == selectScreen) {
                menuLayout.spans[0] = 0;
                menuLayout.spans[1] = 0;
            } else if (screen == fishingScreen) {
                if (GameSequence.isIntermission()) {
                    menuLayout.spans[0] = 0;
                    menuLayout.spans[1] = 0;
                } else {
                    menuLayout.spans[0] = 0;
                    menuLayout.spans[1] = 2;
                }
            } else if (screen == scoreLayout || screen instanceof Panel || screen instanceof MenuScreen) {
                menuLayout.spans[0] = -1;
                menuLayout.spans[1] = 0;
            } else {
                menuLayout.place(0, 0, cursorIcon, 1, 3);
                menuLayout.spans[0] = -1;
                menuLayout.spans[1] = 0;
            }
            menuLayout.layout();
        }

        // The commandFlags assignments below run in order, so later ones win. Bit 1 draws the
        // text(93) softkey on side 1, bit 2 the side-0 softkey, and bit 4 lets a key start a
        // transition. Example: aboutPanel is first given 1 or 2 by gameCompleted and then forced
        // to 1.
        if (screen instanceof Menu) {
            Menu m = (Menu) screen;
            m.cursor = -1;
            m.reset();
            // The main menu shows only the side-0 softkey; submenus show both.
            if (m == mainMenu) {
                commandFlags = 2;
            } else {
                commandFlags = 3;
            }
        }

        // Panels and MenuScreens show the side-0 softkey after the game is completed and the
        // side-1 softkey before.
        if (screen instanceof MenuScreen || screen instanceof Panel) {
            if (gameCompleted) {
                commandFlags = 2;
            } else {
                commandFlags = 1;
            }
        }

        if (screen == aboutPanel || screen == helpPanel || screen == arcadeHelpPanel) {
            commandFlags = 1;
        }

        // --- About panel ---
        if (screen == aboutPanel) {
            // Rebuilt on each visit. A heading from StringTable comes first; then, for languages 0
            // to 4, the game name with the MIDlet-Version property, a legal paragraph in that
            // language, text(63) and a web address follow. Any other language value gets only the
            // heading.
            Application.resetFrameTimer();
            aboutPanel.panel.clear();
            aboutPanel.panel.appendText(mediumFont, StringTable.text(59) + "");

            if (StringTable.language == 0) {
                aboutPanel.panel.appendText(smallFont,
                        "BassFishingMania3\nv " + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
                aboutPanel.panel.appendText(smallFont, "BassFishingMania3");
                aboutPanel.panel.appendText(smallFont, " developed and published by ");
                aboutPanel.panel.appendText(smallFont, " Bluefin Soft Co. Copyright \u00a9 2010 Bluefin");
                aboutPanel.panel.appendText(smallFont, " Soft Co. \u00a9 Technology is copyright");
                aboutPanel.panel.appendText(smallFont, " of Redwood Engine Works 2010.");
                aboutPanel.panel.appendText(smallFont, " All rights reserved. Officially");
                aboutPanel.panel.appendText(smallFont, " endorsed  by Riverbend Angling Co,");
                aboutPanel.panel.appendText(smallFont, " dba Riverbend Trails.All other trademarks");
                aboutPanel.panel.appendText(smallFont, " and copyrights are property of their");
                aboutPanel.panel.appendText(smallFont, " respective owners. All rights reserved\n\n");
                aboutPanel.panel.appendText(smallFont, StringTable.text(63) + "\n\n");
                aboutPanel.panel.appendText(smallFont, "WWW.RIVERBEND-TRAILS.EXAMPLE\n\n");
            } else if (StringTable.language == 1) {
                aboutPanel.panel.appendText(smallFont,
                        "BassFishingMania3\nv " + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
                aboutPanel.panel.appendText(smallFont, "BassFishingMania3");
                aboutPanel.panel.appendText(smallFont, " est \u00e9dit\u00e9 et d\u00e9velopp\u00e9 par Bluefin");
                aboutPanel.panel.appendText(smallFont, " Soft\u00a0Co. Copyright \u00a9 2010 Bluefin");
                aboutPanel.panel.appendText(smallFont, " Soft Co. \u00a9 Technologie prot\u00e9g\u00e9e");
                aboutPanel.panel.appendText(smallFont, " par copyright de Redwood Engine");
                aboutPanel.panel.appendText(smallFont, " Works, 2010. Tous ");
                aboutPanel.panel.appendText(smallFont, " droits r\u00e9serv\u00e9s. Officiellement ");
                aboutPanel.panel.appendText(smallFont, " approuv\u00e9 par Riverbend\u00a0Angling Co.,");
                aboutPanel.panel.appendText(smallFont, " op\u00e9rant sous le nom de Riverbend Trails.");
                aboutPanel.panel.appendText(smallFont, " Tous les autres droits d'auteur et marques");
                aboutPanel.panel.appendText(smallFont, " de commerce appartiennent \u00e0 leurs");
                aboutPanel.panel.appendText(smallFont, " propri\u00e9taires respectifs.Tous");
                aboutPanel.panel.appendText(smallFont, " droits r\u00e9serv\u00e9s.\n\n");
                aboutPanel.panel.appendText(smallFont, StringTable.text(63) + "\n\n");
                aboutPanel.panel.appendText(smallFont, "WWW.RIVERBEND-TRAILS.EXAMPLE\n\n");
            } else if (StringTable.language == 2) {
                aboutPanel.panel.appendText(smallFont,
                        "BassFishingMania3\nv " + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
                aboutPanel.panel.appendText(smallFont, "BassFishingMania3");
                aboutPanel.panel.appendText(smallFont, " sviluppato e pubblicato da Bluefin ");
                aboutPanel.panel.appendText(smallFont, " Soft Co. Copyright \u00a9 2010 Bluefin ");
                aboutPanel.panel.appendText(smallFont, " Soft Co. \u00a9 Technology \u00e8 un marchio");
                aboutPanel.panel.appendText(smallFont, " registrato di Redwood Engine ");
                aboutPanel.panel.appendText(smallFont, " Works, 2010.Tutti i diritti");
                aboutPanel.panel.appendText(smallFont, " riservati. Ufficialmente approvato da ");
                aboutPanel.panel.appendText(smallFont, " Riverbend Angling Co, nome commerciale");
                aboutPanel.panel.appendText(smallFont, " Riverbend Trails. Tutti gli altri marchi");
                aboutPanel.panel.appendText(smallFont, " o copyright sono propriet\u00e0 dei");
                aboutPanel.panel.appendText(smallFont, " loro rispettivi possessori.");
                aboutPanel.panel.appendText(smallFont, " Tutti i diritti riservati.\n\n");
                aboutPanel.panel.appendText(smallFont, StringTable.text(63) + "\n\n");
                aboutPanel.panel.appendText(smallFont, "WWW.RIVERBEND-TRAILS.EXAMPLE\n\n");
            } else if (StringTable.language == 3) {
                aboutPanel.panel.appendText(smallFont,
                        "BassFishingMania3\nv " + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
                aboutPanel.panel.appendText(smallFont, "BassFishingMania3");
                aboutPanel.panel.appendText(smallFont, " entwickelt und herausgegeben von Bluefin ");
                aboutPanel.panel.appendText(smallFont, " Soft Co. Copyright \u00a9 2010 Bluefin Soft");
                aboutPanel.panel.appendText(smallFont, " Co. \u00a9 Technology ist urheberrechtlich von");
                aboutPanel.panel.appendText(smallFont, " Redwood Engine Works, 2010.");
                aboutPanel.panel.appendText(smallFont, " Alle Rechte vorbehalten. Offiziell ");
                aboutPanel.panel.appendText(smallFont, " unterst\u00fctzt von Riverbend Angling Co,");
                aboutPanel.panel.appendText(smallFont, " dba Riverbend Trails. Alle anderen ");
                aboutPanel.panel.appendText(smallFont, " Warenzeichen und Urheberrechte sind ");
                aboutPanel.panel.appendText(smallFont, " Eigentum ihrer jeweiligen ");
                aboutPanel.panel.appendText(smallFont, " Besitzer. Alle Rechte vorbehalten.\n\n");
                aboutPanel.panel.appendText(smallFont, StringTable.text(63) + "\n\n");
                aboutPanel.panel.appendText(smallFont, "WWW.RIVERBEND-TRAILS.EXAMPLE\n\n");
            }

            // A separate if for language 4; it cannot overlap the chain above, so at most one
            // language block is appended.
            if (StringTable.language == 4) {
                aboutPanel.panel.appendText(smallFont,
                        "BassFishingMania3\nv " + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
                aboutPanel.panel.appendText(smallFont, "BassFishingMania3");
                aboutPanel.panel.appendText(smallFont, " desarrollado y publicado por Bluefin");
                aboutPanel.panel.appendText(smallFont, " Soft Co. Copyright \u00a9 2010 Bluefin Soft");
                aboutPanel.panel.appendText(smallFont, " Co. \u00a9 Los derechos de autor de");
                aboutPanel.panel.appendText(smallFont, " Technology pertenecen a Redwood Engine");
                aboutPanel.panel.appendText(smallFont, " Works, 2010. Todos los");
                aboutPanel.panel.appendText(smallFont, " derechos reservados. Aprovado oficialmente");
                aboutPanel.panel.appendText(smallFont, " por Riverbend Angling Co, dba Riverbend");
                aboutPanel.panel.appendText(smallFont, " Trails. Todas las dem\u00e1s marcas ");
                aboutPanel.panel.appendText(smallFont, " registradas y derechos de autor son ");
                aboutPanel.panel.appendText(smallFont, " propiedad de sus respectivos ");
                aboutPanel.panel.appendText(smallFont, " propietarios. Todos los derechos");
                aboutPanel.panel.appendText(smallFont, " reservados.\n\n");
                aboutPanel.panel.appendText(smallFont, StringTable.text(63) + "\n\n");
                aboutPanel.panel.appendText(smallFont, "WWW.RIVERBEND-TRAILS.EXAMPLE\n\n");
            }
        }

        // --- Help panel ---
        if (screen == helpPanel) {
            // The help panel is rebuilt from four StringTable entries on each visit, so it follows
            // the current language without any per-language branch.
            Application.resetFrameTimer();
            helpPanel.panel.clear();
            helpPanel.panel.appendText(mediumFont, StringTable.text(42) + "\n\n");
            helpPanel.panel.appendText(smallFont, StringTable.text(48) + "\n");
            helpPanel.panel.appendText(smallFont, StringTable.text(47) + "\n");
            helpPanel.panel.appendText(smallFont, StringTable.text(49) + "\n");
        }

        // --- Arcade help panel ---
        if (screen == arcadeHelpPanel) {
            // Language blocks for 0 to 4 come first, then text(54) to text(58) are appended for
            // every language.
            Application.resetFrameTimer();
            arcadeHelpPanel.panel.clear();
            arcadeHelpPanel.panel.appendText(mediumFont, "\n" + StringTable.text(43) + "\n");

            if (StringTable.language == 0) {
                arcadeHelpPanel.panel.appendText(smallFont, "BassFishingMania3\n");
                arcadeHelpPanel.panel.appendText(smallFont, "ARCADE\n");
                arcadeHelpPanel.panel.appendText(smallFont, "\nOnly got 5 minutes to spare?");
                arcadeHelpPanel.panel.appendText(smallFont, " Then try the Arcade Mode. Sail");
                arcadeHelpPanel.panel.appendText(smallFont, " around the entire lake and see how much");
                arcadeHelpPanel.panel.appendText(smallFont, " fish you can catch in 5 minutes.");
                arcadeHelpPanel.panel.appendText(smallFont, " The more weight you catch, the bigger");
                arcadeHelpPanel.panel.appendText(smallFont, " your score !!\n");
            }
            if (StringTable.language == 1) {
                arcadeHelpPanel.panel.appendText(smallFont, "BassFishingMania3\n");
                arcadeHelpPanel.panel.appendText(smallFont, "ARCADE\n");
                arcadeHelpPanel.panel.appendText(smallFont, "\nVous n'avez que 5\u00a0minutes devant vous\u00a0?");
                arcadeHelpPanel.panel.appendText(smallFont, " Essayez donc le mode Arcade.");
                arcadeHelpPanel.panel.appendText(smallFont, " Parcourez le lac en bateau et voyez");
                arcadeHelpPanel.panel.appendText(smallFont, " combien de poissons vous pouvez");
                arcadeHelpPanel.panel.appendText(smallFont, " attraper en 5\u00a0minutes. Plus leur");
                arcadeHelpPanel.panel.appendText(smallFont, " poids est \u00e9lev\u00e9, plus vous ");
                arcadeHelpPanel.panel.appendText(smallFont, " marquez de points\u00a0!!\n");
            }
            if (StringTable.language == 2) {
                arcadeHelpPanel.panel.appendText(smallFont, "BassFishingMania3\n");
                arcadeHelpPanel.panel.appendText(smallFont, "ARCADE\n");
                arcadeHelpPanel.panel.appendText(smallFont, "\nHai solo 5 minuti?Allora ");
                arcadeHelpPanel.panel.appendText(smallFont, " prova la Modalit\u00e0 Arcade. Naviga");
                arcadeHelpPanel.panel.appendText(smallFont, " per tutto il lago e scopri quanti ");
                arcadeHelpPanel.panel.appendText(smallFont, " pesci puoi prendere in 5 minuti. Pi\u00f9");
                arcadeHelpPanel.panel.appendText(smallFont, " grande sar\u00e0 il peso del tuo pesce,");
                arcadeHelpPanel.panel.appendText(smallFont, " pi\u00f9 punti totalizzerai!!\n");
            }
            if (StringTable.language == 3) {
                arcadeHelpPanel.panel.appendText(smallFont, "BassFishingMania3\n");
                arcadeHelpPanel.panel.appendText(smallFont, "ARCADE\n");
                arcadeHelpPanel.panel.appendText(smallFont, "\nNur 5 Minuten Zeit? Dann s");
                arcadeHelpPanel.panel.appendText(smallFont, " piele den Arcade-Modus. Segle ");
                arcadeHelpPanel.panel.appendText(smallFont, " auf dem gesamten See und versuche,");
                arcadeHelpPanel.panel.appendText(smallFont, " innerhalb von 5 Minuten m\u00f6glichst viele");
                arcadeHelpPanel.panel.appendText(smallFont, " Fische zu fangen. Je schwerer");
                arcadeHelpPanel.panel.appendText(smallFont, " dein Fang, um so h\u00f6her deine");
                arcadeHelpPanel.panel.appendText(smallFont, " Punktzahl!!\n");
            }
            if (StringTable.language == 4) {
                arcadeHelpPanel.panel.appendText(smallFont, "BassFishingMania3\n");
                arcadeHelpPanel.panel.appendText(smallFont, "ARCADE\n");
                arcadeHelpPanel.panel.appendText(smallFont, "\n\u00bfS\u00f3lo tienes 5 minutos? Prueba el");
                arcadeHelpPanel.panel.appendText(smallFont, " modo Arcade. Navega por todo el lago y");
                arcadeHelpPanel.panel.appendText(smallFont, " averigua cuantos peces puedes capturar");
                arcadeHelpPanel.panel.appendText(smallFont, " en 5 minutos. \u00a1\u00a1A m\u00e1s peces,");
                arcadeHelpPanel.panel.appendText(smallFont, " mayor puntuaci\u00f3n!!\n");
            }

            arcadeHelpPanel.panel.appendText(smallFont, StringTable.text(54) + "");
            arcadeHelpPanel.panel.appendText(smallFont, StringTable.text(55) + "");
            arcadeHelpPanel.panel.appendText(smallFont, StringTable.text(56) + "");
            arcadeHelpPanel.panel.appendText(smallFont, StringTable.text(57) + "");
            arcadeHelpPanel.panel.appendText(smallFont, StringTable.text(58) + "");
        }

        // --- Credits panel ---
        if (screen == creditsText) {
            // Credits shown while creditsRunning is false get no softkey flags, so they play to
            // the end; updateGame sets creditsRunning when the scroll finishes.
            if (!creditsRunning) {
                commandFlags = 0;
            } else {
                commandFlags = 1;
            }
            buildCredits();
        }

        // The message screen always gets bit 2 and gets bit 1 only when a command is selected;
        // paintScreen draws this screen's labels from selectedCommand directly.
        if (screen == messageScreen) {
            commandFlags = (selectedCommand == -1 ? 0 : 1) | 2;
        }

        if (screen == scoreLayout) {
            commandFlags = 1;
        }

        // Entering the main menu restores the art dropped by unloadImages, clears the last play
        // choice and unhides the settings entry.
        if (screen == mainMenu) {
            instance.reloadMenuAssets();
            menuChoice = -1;
            settingsButton.hidden = false;
        }
    }

    // =========================================================================
    // Challenge / prompt flows
    // =========================================================================

    private void beginChallenge() {
        // Enters screen mode 1. With a save in slot 0, it loads the save and names the saved
        // competition and round, both shown one-based, for example index 0 and round 2 as 1 and 3.
        // Action 8 continues; action 9 starts over, and promptChoice 1 keeps that path in mode 1.
        // Without a save, the sequence state is reset and the sequence screen is shown.
        screenMode = 1;
        if (GameApp.hasSave(0)) {
            GameApp.loadSaved();
            promptChoice = 1;
            showMessage(StringTable.text(83) + " "
                        + (GameSequence.competitionIndex + 1) + ", "
                        + StringTable.text(84) + " "
                        + (GameSequence.round + 1) + ""
                        + StringTable.text(85) + "\n\n"
                        + StringTable.text(86) + "", 8, 9, true);
            return;
        }
        Application.resetFrameTimer();
        GameSequence.resetState();
        Application.resetFrameTimer();
        showScreen(fishingScreen, false);
    }

    private void showContinuePrompt(int level) {
        // Asks whether to continue in the current mode. Action 6 switches to the game screen;
        // action 7 starts over in mode promptChoice. Level 1 adds text(86) to the question.
        promptChoice = level;
        if (level == 1) {
            showMessage(StringTable.text(87) + " "
                        + levelName(screenMode) + "?\n\n"
                        + StringTable.text(86) + " ", 6, 7, true);
        } else {
            showMessage(StringTable.text(87) + " "
                        + levelName(screenMode) + "? ", 6, 7, true);
        }
    }

    private void showDifficultyPrompt(int idx) {
        // Action 4 starts over with screenMode set to idx, and action 5 does nothing here. idx 0
        // picks text(75), any other value text(76).
        promptChoice = idx;
        showMessage(StringTable.text(88) + " "
                    + ((idx == 0) ? StringTable.text(75) + ""
                                  : StringTable.text(76) + "")
                    + " " + StringTable.text(89) + " "
                    + levelName(screenMode) + ". " + StringTable.text(90) + "", 4, 5, false);
    }

    // =========================================================================
    // Menu item pressed handler
    // =========================================================================

    public final void onItemPressed(Listener2 parentScreen, MenuItem item) {
        // While currentScreen is a menu, presses count only when transitionState equals 1; other
        // screens accept presses in any state.
        if (transitionState != 1 && currentScreen instanceof Menu) {
            return;
        }

        // The operator entry is checked before parentScreen. Mode 3 shows the message. Modes 1 and
        // 2 open the URL at once through action 25 when no prompt is set, or first show the prompt
        // with actions 25 and 3.
        if (item == getMoreGamesCommand) {
            MainMenuScreen self = this;
            if (gmgMode != 1 && gmgMode != 2) {
                if (gmgMode == 3) {
                    self.showGetMoreGamesMessage(false);
                }
            } else if (operatorPrompt == null || operatorPrompt == "") {
                self.handleAction(25);
            } else {
                // The message is created empty, then its panel text is replaced by the prompt in
                // the hud font and laid out again.
                showMessage("", 25, 3, true);
                messageScreen.panel.clear();
                messageScreen.panel.appendText(hudFont, operatorPrompt);
                messageScreen.layout();
            }
        }

        if (parentScreen == mainMenu) {
            // All three play entries are unhidden and the cursor is put on the first before the
            // menu opens.
            if (item == newGameButton) {
                practiceButton.hidden = false;
                startGameButton.hidden = false;
                challengeButton.hidden = false;
                playMenu.cursor = 0;
                playMenu.layout();
                showScreen(playMenu, true);
            }
            if (item == quitButton) {
                // Quit asks first; action 2 quits in handleAction.
                showMessage(StringTable.text(79) + "", 2, 3, false);
            }
            if (item == settingsButton) {
                resetHiscoresButton.hidden = !Device.releaseBuild;
                unlockAllButton.hidden     = !Device.releaseBuild;
                showScreen(settingsMenu, true);
            }
            if (item == infoButton) {
                showScreen(infoMenu, true);
            }
        }

        if (parentScreen == playMenu) {
            // With a saved fishing game, mode 1 asks through the difficulty prompt and mode 0
            // through the continue prompt. Without one, the mode is forced to 0, the timer set to
            // 300000, the barriers cleared and the map screen opened under manual control.
            if (item == startGameButton) {
                menuChoice = 1;
                menuScreen.resetState();
                if (screenMode == 1 && FishingScreen.hasSavedGame()) {
                    showDifficultyPrompt(0);
                } else if (FishingScreen.hasSavedGame()) {
                    showContinuePrompt(0);
                } else {
                    if (screenMode == 1) {
                        screenMode = 0;
                    }
                    FishingScreen.timeLeft = 300000;
                    menuScreen.resetState();
                    LakeMapScreen.clearBarriers();
                    showGameScreen(true);
                }
            }
            // In mode 0 with a saved fishing game, the difficulty prompt for 1 is shown and
            // beginChallenge runs straight after it. Otherwise a save leads to the continue prompt
            // for 1, and no save to beginChallenge.
            if (item == challengeButton) {
                menuChoice = 0;
                if (screenMode != 0 || !FishingScreen.hasSavedGame()) {
                    if (FishingScreen.hasSavedGame()) {
                        showContinuePrompt(1);
                    } else {
                        beginChallenge();
                    }
                } else {
                    showDifficultyPrompt(1);
                    beginChallenge();
                }
            }
        }

        if (parentScreen == levelMenu) {
            // Difficulty i shows score table i; populateScores has to fill the table before
            // showScreen displays it.
            for (int i = 0; i < 3; i++) {
                if (item == difficultyButtons[i]) {
                    populateScores(i);
                    showScreen(scoreLayout, true);
                }
            }
        }

        if (parentScreen == levelSelectMenu) {
            for (int i = 0; i < StringTable.levelCount; i++) {
                // Language switch: all labels are rebuilt and the dependent screens recreate their
                // widgets. transitioning is then set, which stops the updateGame body here, and
                // GameApp.restart runs.
                if (item == levelButtons[i]) {
                    Application.resetFrameTimer();
                    StringTable.setLanguage(i);
                    setupButtonText();
                    GameApp.gameScreen.reset();
                    LakeMapScreen.initMenus();
                    selectScreen.createWidgets();
                    selectScreen.refreshCategory();
                    setTransitioning(true);
                    GameApp.restart();
                }
            }
        }

        if (parentScreen == settingsMenu) {
            // Sound toggle
            if (item == soundButton) {
                // The icon frame and AudioPlayer follow the new value; the label text is not
                // rebuilt.
                soundOn = !soundOn;
                soundIcon.frame = (soundOn ? 0 : 1);
                AudioPlayer.setEnabled(soundOn);
            }

            // Vibration toggle
            if (item == vibrateButton) {
                vibrateOn = !vibrateOn;
                vibrateIcon.frame = (vibrateOn ? 0 : 1);
                // vibrate(100) runs only when the option is switched on, not when it is switched
                // off.
                if (vibrateOn) {
                    Application.display.vibrate(100);
                }
            }

            // Cheat items: lock or unlock the scary bass
            if (item == unlockAllButton) {
                // Both cheat entries only change scaryBassUnlocked; unlocking also clears the map
                // barriers. Their messages pass -1 for both actions.
                scaryBassUnlocked = true;
                LakeMapScreen.clearBarriers();
                showMessage("SCARY BASS UNLOCKED", -1, -1, false);
            } else if (item == resetHiscoresButton) {
                scaryBassUnlocked = false;
                showMessage("SCARY BASS RE-LOCKED", -1, -1, false);
            }
        }
    }

    // =========================================================================
    // Scroll panel helper
    // =========================================================================

    private static void scrollPanel(MenuScreen screen) {
        // Scrolls a MenuScreen while a key is held, and only when its content is taller than its
        // bounds. The step is Device.speed times a constant, then times Application.frameTime,
        // each product shifted right by 16, so the distance grows with the frame time. Key mask 1
        // scrolls by the step and 8 by its negative.
        int dt = Device.speed;

        if (screen.panel.content.height > screen.bounds.height) {
            // When the tested bit of the operands' XOR is set, the operand is negated before the
            // shift and the result negated after it; otherwise the product is shifted directly.
            dt = ((0x800000 ^ dt) & 0x8000000) != 0
                    ? -(int)(-8388608L * dt >> 16)
                    : (int)(8388608L * dt >> 16);

            int mult;
            if (((Application.frameTime ^ dt) & 0x8000000) != 0) {
                mult = -(int)((long)(-Application.frameTime) * dt >> 16);
            } else {
                mult = (int)((long)Application.frameTime * dt >> 16);
            }
            if (Device.isPressed(1)) {
                screen.panel.scrollBy(mult);
            } else if (Device.isPressed(8)) {
                screen.panel.scrollBy(-mult);
            }
            // The scrollbar is moved to the negated panel offset so it follows the panel after
            // either direction.
            screen.scrollbar.scrollTo(-screen.panel.scrollOffset);
        }
    }

    // =========================================================================
    // Game logic update
    // =========================================================================

    public final void updateGame() {
        // A null currentScreen is the title. The elapsedTime cycle drives the blinking prompt, and
        // the first key in mask 1048575 swaps the title for the menu background, makes mainMenu
        // the root, clears keys and asks the sound question while cursorIcon slides in. Without a
        // title background the question is asked at once.
        if (currentScreen == null) {
            MainMenuScreen self = this;
            if (self.backgroundImage != null) {
                elapsedTime += Application.frameMillis;
                // Keeps elapsedTime inside a one-second cycle; for example, 980 plus a 40 ms frame
                // becomes 20. paintScreen shows the prompt while the value is above 500.
                if (elapsedTime > 1000) elapsedTime -= 1000;

                if (Device.wasPressed(1048575)) {
                    self.backgroundImage = null;
                    self.loadBackground();
                    self.showMainMenu();
                    Device.clearKeys();
                    showMessage(StringTable.text(82) + "", 17, 18, true);
                    GameFonts.slideScreen(cursorIcon, 20, 250, 500);
                }
            } else {
                showMessage(StringTable.text(82) + "", 17, 18, true);
                GameFonts.slideScreen(cursorIcon, 20, 250, 500);
            }

            super.updateGame();
            return;
        }

        // Nothing below runs during a transition, including the scrolling, the credits and the
        // music check.
        if (!transitioning) {
            elapsedTime += Application.frameMillis;
            if (elapsedTime > 1000) elapsedTime -= 1000;

            // Bit 4 of commandFlags, set by showTitle, lets any key in the mask start a
            // transition.
            if ((commandFlags & 4) != 0 && Device.wasPressed(1048575)) {
                setTransitioning(true);
            }

            if (currentScreen instanceof MenuScreen) {
                scrollPanel((MenuScreen) currentScreen);
            }
            // The shop screen's dialogs scroll like MenuScreens while they are open.
            if (currentScreen == selectScreen && selectScreen.transitionDialog != null) {
                scrollPanel(selectScreen.transitionDialog);
            }
            if (currentScreen == selectScreen && selectScreen.dialog != null) {
                scrollPanel(selectScreen.dialog);
            }
            if (currentScreen == fishingScreen) {
                scrollPanel(GameSequence.menu);
                // In sequence state 0, the key mask 1 << 16 also reloads the menu art.
                if (GameSequence.state == 0 && Device.wasPressed(1 << 16)) {
                    instance.reloadMenuAssets();
                }
            }

            // Credits auto-scroll
            if (currentScreen == creditsText) {
                Panel p = (Panel) currentScreen;
                // The credits step uses the same signed multiply as scrollPanel, with a smaller
                // constant, and needs no key.
                int scrollDelta = ((0x200000 ^ Device.speed) & 0x8000000) != 0
                        ? -(int)(-2097152L * Device.speed >> 16)
                        : (int)(2097152L * Device.speed >> 16);

                int scaled = ((Application.frameTime ^ scrollDelta) & 0x8000000) != 0
                        ? -(int)((long)(-Application.frameTime) * scrollDelta >> 16)
                        : (int)((long)Application.frameTime * scrollDelta >> 16);

                // scrollBy returns false once the panel cannot scroll further. The end sets
                // creditsRunning, so later visits show a softkey, and starts the transition away.
                if (!p.scrollBy(-scaled)) {
                    // Reached the end of credits
                    if (!creditsRunning) {
                        creditsRunning = true;
                    }
                    setTransitioning(true);
                }
            }

            // The base update runs after the screen-specific work above.
            super.updateGame();

            // Return to track 0 on the menu screens while sound is on
            if (currentScreen != GameApp.gameScreen
                    && currentScreen != fishingScreen
                    && currentScreen != menuScreen
                    && currentScreen != selectScreen
                    && soundOn && !Device.paused && !Application.suspended
                    && AudioPlayer.currentTrack != 0) {
                // Menu screens restart track 0 whenever another track is current, sound is on and
                // the app is neither paused nor suspended; the four gameplay screens are left out
                // so their music keeps playing.
                AudioPlayer.play(0, 0, true);
            }
        }
    }

    // =========================================================================
    // Action handler
    // =========================================================================

    public final void handleAction(int action) {
        // Base handling runs first; the cases below are the action codes passed by this class's
        // messages.
        super.handleAction(action);

        switch (action) {
            case 2:
                // Quit
                Application.quit();
                break;

            case 4:
            case 7:
            case 9:
                // Start over after confirmation
                FishingScreen.session.state = 10;
                GameSequence.running = false;
                screenMode = promptChoice;
                instance.unloadImages();
                if (screenMode == 0) {
                    switchScreen(mainMenu, null);
                    FishingScreen.timeLeft = 300000;
                    LakeMapScreen.clearBarriers();
                    showGameScreen(true);
                } else {
                    GameApp.setMode(0);
                    beginChallenge();
                }
                break;

            case 5:
                // Action 5, the negative answer of the difficulty prompt, needs nothing beyond the
                // base handling.
                break;

            case 6:
                // Continue with the game screen
                Application.resetFrameTimer();
                instance.unloadImages();
                switchScreen(GameApp.gameScreen, menuScreen);
                break;

            case 8:
                // Continue the saved competition
                instance.unloadImages();
                showScreen(fishingScreen, false);
                break;

            case 12:
                showMainMenu();
                break;

            case 17:
                // Sound chosen on at start-up
                soundOn = true;
                Application.resetFrameTimer();
                soundIcon.frame = (soundOn ? 0 : 1);
                AudioPlayer.setEnabled(soundOn);
                AudioPlayer.play(0, 0, true);
                AudioPlayer.playTrack(0, AudioPlayer.defaultTrack);
                if (!showGetMoreGamesIfActive()) showMainMenu();
                break;

            case 18:
                // Sound chosen off at start-up
                soundOn = false;
                soundIcon.frame = (soundOn ? 0 : 1);
                AudioPlayer.setEnabled(soundOn);
                if (!showGetMoreGamesIfActive()) showMainMenu();
                break;

            case 19:
                GameApp.restart();
                break;

            case 25: {
                // Open the operator URL
                MainMenuScreen self = this;
                // The current track is kept in GameApp and audio stops before the platform
                // request. On success, mode 1 quits through action 2. On failure, the operator
                // message is shown when set. Any exception quits.
                GameApp.savedTrack = AudioPlayer.currentTrack;
                AudioPlayer.stop();
                try {
                    System.out.println("Attempting to connect to: " + operatorUrl);
                    if (openPlatformUrl(operatorUrl)) {
                        if (gmgMode == 1) {
                            System.out.println("Connected OK, quitting...");
                            self.handleAction(2);
                        }
                    } else {
                        if (operatorMessage != null && operatorMessage != "") {
                            System.out.println("Failed to connect, showing error message...");
                            self.showGetMoreGamesMessage(false);
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Exception reading app property: " + e);
                    self.handleAction(2);
                }
                break;
            }

            case 26:
                showMainMenu();
                break;
        }
    }

    // =========================================================================
    // Item arrangement (slide list items when a menu transitions)
    // =========================================================================

    public final int arrangeItems(int direction) {
        // After the base handling, each item of the current menu gets a slide whose third argument
        // grows by 75 per step, and scroll limit 1 is set to the largest such value plus 250.
        // Panels and MenuScreens slide as a whole with limit 500, other screens get limit 0, and
        // the result is always 0.
        super.arrangeItems(direction);

        switch (direction) {
            case 0:
                // Opening
                if (currentScreen instanceof Menu) {
                    Menu menu = (Menu) currentScreen;
                    menu.layout();
                    int i;
                    // Opening example: four items get 0, 75, 150 and 225, and the limit is 75 * 3
                    // + 250 = 475. The main menu passes 18 as the second argument, submenus 17. An
                    // empty menu gives 75 * -1 + 250 = 175.
                    for (i = 0; i < menu.items.size(); i++) {
                        MenuItem item = (MenuItem) menu.items.elementAt(i);
                        if (menu == mainMenu) {
                            GameFonts.slideItem(item, 18, 75 * i, 250);
                        } else {
                            GameFonts.slideItem(item, 17, 75 * i, 250);
                        }
                    }
                    GameFonts.setScrollLimit(1, 75 * (i - 1) + 250);
                } else if (currentScreen instanceof MenuScreen || currentScreen instanceof Panel) {
                    GameFonts.slideScreen(currentScreen, 24, 0, 500);
                    GameFonts.setScrollLimit(1, 500);
                } else {
                    GameFonts.setScrollLimit(1, 0);
                }
                break;

            case 2:
                // Items other than the cursor slide, delayed by their distance from it
                if (currentScreen instanceof Menu) {
                    Menu menu = (Menu) currentScreen;
                    menu.layout();
                    // radius is the larger distance from the cursor to either end. Example: five
                    // items with the cursor at 1 give radius max(1, 4) = 4. Items 0 and 2 get 225,
                    // item 3 gets 150 and item 4 gets 75, the cursor item gets no slide, and the
                    // limit is 75 * 4 + 250 = 550.
                    int radius = menu.cursor > menu.items.size() - menu.cursor
                            ? menu.cursor
                            : menu.items.size() - menu.cursor;

                    for (int i = 0; i < menu.items.size(); i++) {
                        MenuItem item = (MenuItem) menu.items.elementAt(i);
                        if (menu.cursor != i) {
                            int offset = 75 * (radius
                                    - (menu.cursor - i < 0 ? -(menu.cursor - i) : menu.cursor - i));
                            GameFonts.slideItem(item, 34, offset, 250);
                        }
                    }
                    GameFonts.setScrollLimit(1, 75 * radius + 250);
                } else {
                    GameFonts.setScrollLimit(1, 0);
                }
                break;

            case 3:
                // Closing
                if (currentScreen instanceof Menu) {
                    Menu menu = (Menu) currentScreen;
                    menu.layout();
                    int i;
                    for (i = 0; i < menu.items.size(); i++) {
                        MenuItem item = (MenuItem) menu.items.elementAt(i);
                        // Closing reverses the opening order: with four items the values are 225,
                        // 150, 75 and 0, so the last item gets 0 and the limit matches the opening
                        // one.
                        GameFonts.slideItem(item, 33, 75 * (menu.items.size() - i - 1), 250);
                    }
                    GameFonts.setScrollLimit(1, 75 * (i - 1) + 250);
                } else if (currentScreen instanceof MenuScreen || currentScreen instanceof Panel) {
                    GameFonts.slideScreen(currentScreen, 40, 0, 500);
                    GameFonts.setScrollLimit(1, 500);
                } else {
                    GameFonts.setScrollLimit(1, 0);
                }
                break;
        }

        return 0;
    }

    // =========================================================================
    // Background drawing
    // =========================================================================

    private void drawBackground(Graphics g) {
        // Layers take precedence over the single background image, which takes precedence over the
        // drawn gradient.
        if (backgroundImages[0] != null) {
            // Layered background swaying back and forth
            waveAnim += Application.frameTime;
            int wave;
            // wave is a 16-bit fraction that rises from 0 to 65536 and falls back: the shifted
            // counter spans 0 to 131070, and the part above 65536 is folded down. Example:
            // waveAnim / 32 = 40000 gives 80000, which folds to 51072.
            if (waveAnim / 32 < 0) {
                wave = -(waveAnim / 32) & 0xFFFF;
            } else {
                wave = (waveAnim / 32 & 0xFFFF) << 1;
            }
            if (wave > 65536) wave = 65536 - (wave - 65536);

            // Drawn from the last layer to the first, so layer 0 lands on top. Each layer shifts
            // left by the wave fraction of its extra width. Example: wave 32768 with an image 40
            // pixels wider than the screen gives xShift 1310720, which shifts down to 20 pixels.
            for (int layer = backgroundImages.length - 1; layer >= 0; layer--) {
                int xShift = wave * (backgroundImages[layer].getWidth() - Device.screenWidth);
                // Layer 0 is top-aligned, and every other layer is bottom-aligned.
                int yOffset = layer == 0 ? 0
                        : Device.screenHeight - backgroundImages[layer].getHeight();

                // Layer 1 goes through FishingScreen.effects with two fixed-point parameters and
                // an extra Device.scale(50) offset. The others use drawImage with anchor 20, which
                // is Graphics.TOP | Graphics.LEFT.
                if (layer == 1) {
                    FishingScreen.effects.draw(
                            g, backgroundImages[layer],
                            -(xShift < 0 ? -(-xShift >> 16) : xShift >> 16),
                            0, yOffset + Device.scale(50),
                            FixedPoint.parse("2.5"), FixedPoint.parse("0.07"), false);
                } else {
                    g.drawImage(backgroundImages[layer],
                            -(xShift < 0 ? -(-xShift >> 16) : xShift >> 16),
                            yOffset, 20);
                }
            }
        } else if (backgroundImage != null) {
            // Static background image
            g.drawImage(backgroundImage, 0, 0, 20);
        } else {
            // Fallback gradient
            Graphics gfx = g;
            // When Animation marks the clip dirty, the clip is widened to twice the screen size
            // before filling, and the flag is cleared.
            if (Animation.clipDirty) {
                gfx.setClip(0, 0, Device.screenWidth << 1, Device.screenHeight << 1);
                Animation.clipDirty = false;
            }
            // One line per row. The first blend argument is row divided by screenHeight as a 16.16
            // fraction; for example, row 60 of 240 gives 60 * 65536 / 240 = 16384, a quarter of
            // the way between the two colours.
            for (int row = 0; row < Device.screenHeight; row++) {
                gfx.setColor(
                        Color.blend(
                                (int)(((long)(row < 0 ? -(-row << 16) : row << 16) << 16)
                                        / (Device.screenHeight < 0 ? -(-Device.screenHeight << 16) : Device.screenHeight << 16)),
                                666411, 438924));
                gfx.fillRect(0, row + 0, Device.screenWidth, 1);
            }
        }
    }

    // =========================================================================
    // Main paint
    // =========================================================================

    public final void paintScreen(Graphics g) {
        // Draw the overlay region while transitioning
        if (transitioning) {
            // During a transition, the overlay region is drawn at the panel position, and
            // everything after it is offset by transitionX and transitionY. Both translations are
            // undone at the end in reverse order, and drawRegion exceptions are ignored so that
            // undo still runs.
            g.translate(transitionPanel.bounds.x, transitionPanel.bounds.y);
            try {
                g.drawRegion(overlayImage,
                             overlayRect.x, overlayRect.y,
                             overlayRect.width, overlayRect.height,
                             0, overlayRect.x, overlayRect.y, 20);
            } catch (Exception e) {
                // suppress
            }
            g.translate(transitionX, transitionY);
        }

        if (currentScreen == null) {
            // Title screen
            super.paintScreen(g);
            // On the title, prompt text(13) is drawn centred at the bottom only in the second half
            // of each elapsedTime cycle, which makes it blink.
            if (elapsedTime > 500) {
                int th = hudFont.lineHeight();
                String prompt = StringTable.text(13) + "";
                int tw = hudFont.stringWidth(prompt);
                hudFont.draw(g, prompt,
                             (Device.screenWidth - tw) / 2,
                             Device.screenHeight - th,
                             Device.textAnchor);
            }
        } else {
            // Menu art is drawn only once barImage has loaded; the game screen paints itself in
            // the branch below.
            if (currentScreen != GameApp.gameScreen && barImage != null) {
                // Background
                if (currentScreen != fishingScreen
                        && currentScreen != menuScreen
                        && currentScreen != selectScreen) {
                    // The map, shop and sequence screens paint their own backgrounds.
                    drawBackground(g);
                }

                // Menu item bars
                if ((currentScreen != null && currentScreen instanceof Menu)
                        || currentScreen == aboutPanel
                        || currentScreen == helpPanel
                        || currentScreen == scoreLayout
                        || currentScreen == arcadeHelpPanel
                        || currentScreen == creditsText) {
                    // Only menus get item bars; the other listed screens pass through without
                    // extra drawing.
                    if (currentScreen instanceof Menu) {
                        paintMenuItems(g, (Menu) currentScreen);
                    }
                }

                // Frame layout
                menuLayout.paint(g);

                // Softkey labels and scroll arrow
                Graphics gfx = g;
                MainMenuScreen self = this;
                // arrowFrame stays -1 unless the active MenuScreen, or the sequence screen's menu,
                // has content taller than its bounds; in that case frame 3 of stickImage is drawn
                // below the header.
                int arrowFrame = -1;
                short headerY = self.headerItem.bounds.y;
                MenuScreen activePanel = null;

                if (currentScreen != null) {
                    if (currentScreen instanceof MenuScreen || currentScreen == self.fishingScreen) {
                        if (currentScreen == self.fishingScreen) {
                            activePanel = GameSequence.menu;
                        } else {
                            activePanel = (MenuScreen) currentScreen;
                        }
                        if (activePanel.panel.content.height > activePanel.bounds.height) {
                            arrowFrame = 3;
                        }
                    }
                }

                // Message-screen softkeys follow selectedCommand: a single text(91) label when
                // none is selected, otherwise text(95) and text(96) on the two sides. Other
                // screens use bits 1 and 2 of commandFlags.
                if (currentScreen == messageScreen) {
                    if (selectedCommand == -1) {
                        drawText(gfx, 0, StringTable.text(91) + "",
                                 headerY, bottomMargin, 0, 0);
                    } else {
                        drawText(gfx, 0, StringTable.text(95) + "",
                                 headerY, bottomMargin, 0, 0);
                        drawText(gfx, 1, StringTable.text(96) + "",
                                 headerY, bottomMargin, 0, 1);
                    }
                } else {
                    if ((self.commandFlags & 1) != 0) {
                        drawText(gfx, 1, StringTable.text(93) + "",
                                 headerY, bottomMargin, 0, 2);
                    }
                    if ((self.commandFlags & 2) != 0) {
                        if (arrowFrame == -1 || arrowFrame == 3) {
                            // Side 0 reads text(91) once the game is completed and text(94)
                            // before.
                            if (gameCompleted) {
                                drawText(gfx, 0, StringTable.text(91) + "",
                                         headerY, bottomMargin, 0, 0);
                            } else {
                                drawText(gfx, 0, StringTable.text(94) + "",
                                         headerY, bottomMargin, 0, 0);
                            }
                        }
                    }
                }

                // Scroll arrow below the header row
                if (arrowFrame != -1 && stickImage != null) {
                    // The arrow is centred in the strip between headerY and the screen bottom, and
                    // clamped so it never passes the bottom. Example: screen 240, headerY 220 and
                    // an arrow 12 high give 220 + 4 = 224.
                    int ay = headerY + (Device.screenHeight - headerY - stickImage.height(arrowFrame)) / 2;
                    if (ay >= Device.screenHeight - stickImage.height(arrowFrame)) {
                        ay = Device.screenHeight - stickImage.height(arrowFrame);
                    }
                    stickImage.draw(gfx, arrowFrame,
                            (Device.screenWidth - stickImage.width(arrowFrame)) / 2, ay);
                }

            } else if (currentScreen == GameApp.gameScreen) {
                // In-game rendering
                currentScreen.paint(g);
            }
        }

        if (transitioning) {
            g.translate(-transitionX, -transitionY);
            g.translate(-transitionPanel.bounds.x, -transitionPanel.bounds.y);
        }

        // Cheats-enabled overlay flash
        if (cheatsFlashTimer > 0) {
            // A black strip with the banner text; cheatsFlashTimer falls by one per paint, so the
            // banner lasts as many paints as the value set.
            g.setColor(0);
            g.fillRect(0, Device.screenHeight / 2 + 6, Device.screenHeight, 14);
            hudFont.draw(g, "CHEATS ENABLED", 2,
                         Device.screenHeight / 2 + 6,
                         Device.textAnchor);
            cheatsFlashTimer--;
        }
    }

    /** Renders all visible Menu items using the bar sprite background. */
    public final void paintMenuItems(Graphics g, Menu menu) {
        // Bars are drawn behind every entry that is visible and enabled, centred on its bounds.
        // Then two white lines mark the cursor entry, so menu.cursor must be a valid index when
        // this runs.
        Vector items = menu.items;
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (!item.hidden && item.enabled) {
                // Bar behind the item
                int ox = 0;
                int oy = 0;
                int index = i;
                Menu list = menu;
                Graphics gfx = g;

                Widget widget = (MenuItem) list.items.elementAt(index);
                // Even indexes use bar frame 1 and odd ones frame 0, unless the sheet has a single
                // frame, in which case every entry uses frame 0.
                int frame = (barImage.frameCount == 1 || (index & 1) % 2 != 0) ? 0 : 1;
                barImage.draw(gfx, frame,
                        ox + widget.bounds.x + widget.bounds.width / 2  - barImage.width(frame)  / 2,
                        oy + widget.bounds.y + widget.bounds.height / 2 - barImage.height(frame) / 2);
            }
        }

        // Lines above and below the selected item
        Widget widget = (Widget) menu.items.elementAt(menu.cursor);
        Graphics gfx = g;
        int height = widget.bounds.height;
        short width = widget.bounds.width;
        if (widget == soundButton || widget == vibrateButton) {
            // For the sound and vibration rows the lines are spaced by the icon height plus 4, so
            // they frame the icon rather than the row.
            height = buttonIcon.height(1) + 4;
        }
        short x = widget.bounds.x;
        int y = widget.bounds.y - (height - widget.bounds.height >> 1);
        gfx.setColor(0xFFFFFF);
        gfx.drawLine(x, y, x + width, y);
        gfx.drawLine(x, y + height, x + width, y + height);
    }

    // =========================================================================
    // Persistence
    // =========================================================================

    public static void saveSettings(DataOutputStream dos) {
        // Writes scaryBassUnlocked, then vibrateOn; loadSettings reads them in the same order, so
        // the two methods must change together. Write errors are printed and ignored.
        try {
            dos.writeBoolean(scaryBassUnlocked);
            dos.writeBoolean(vibrateOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadSettings(DataInputStream dis) {
        try {
            // Setting vibrateIcon needs setupButtonText to have run first. If it has not, the
            // NullPointerException is caught and printed after both flags have already been read.
            scaryBassUnlocked = dis.readBoolean();
            vibrateOn         = dis.readBoolean();
            vibrateIcon.frame = (vibrateOn ? 0 : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
