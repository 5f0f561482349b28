/*
 * Runs the game's front end: it builds every menu list and text screen, routes the player's
 * choices into game, replay, records and settings flows, paints the menu backgrounds and soft-key
 * labels, and saves and restores menu-side progress. initScreens must run first. It loads fonts
 * and pictures, creates the pooled menu items, labels them through updateMenuText, fills the lists
 * and reads the JAD operator settings. After that, onItemSelected reacts to picks by setting
 * shared static fields in GameState, SaveData and TrackScreen and pushing screens. setScreen then
 * places the new screen in the layout and picks the soft-key mask. handleCommand receives the
 * numeric answers of dialogs opened with showMessage. update and paintScreen run every frame,
 * keyed on GameApp.gameState. writeState and readState must keep the same field order.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenu extends GameScreen {
    /**
     * Set by the constructor so other code can reach the single menu screen statically.
     */
    public static MainMenu instance;
    private static boolean resetPending = false;
    public static MenuItem operatorMenuItem = new MenuItem(true);
    /**
     * 0 turns the operator link off. 1 and 2 add a main-menu entry that opens operatorUrl, and 1
     * also quits the app once the request is accepted. 3 shows operatorMessage as a screen after
     * the sound question.
     */
    public static int operatorMode = 0;
    public static String operatorUrl = null;
    public static String operatorPrompt = null;
    public static String operatorLogo = null;
    public static String operatorMessage = null;
    public static String operatorMenuName = null;
    /**
     * Candidate break points that showWrappedMessage may use when it splits a long URL across
     * lines.
     */
    public String[] urlSeparators = {"/", "?", "."};
    /**
     * Selected flow: 0 opponent or level game, 1 track, 2 practice, 3 replay playback, 4 track
     * challenge. It decides how startGame, returnToTrack and syncLevelIndex behave.
     */
    public static int gameMode = 0;
    /**
     * Save-slot id passed to GameApp.saveExists, loadSave and deleteSave: 0 track, 1 opponent
     * game, 2 level game, 3 track challenge, 4 practice. It is reset to -1 whenever the main menu
     * is shown.
     */
    public static int pendingLevel = -1;
    public static boolean soundOn = false;
    public static boolean levelsLocked = true;
    /**
     * Four rows: row 0 holds the title icon, row 2 holds whatever screen setScreen installs, and
     * row 3 holds the soft-key bar.
     */
    public static MenuLayout menuLayout = new MenuLayout(4);
    public MenuBar titleBar;
    public static HelpScreen helpScreen;
    public static TrackScreen trackScreen;
    public static ResultsScreen resultsScreen;
    public static ItemList mainMenu = new ItemList();
    public static ItemList recordsMenu = new ItemList();
    public static ItemList extraMenu = new ItemList();
    public static ItemList settingsMenu = new ItemList();
    public static ItemList aboutMenu = new ItemList();
    public static ItemList gameMenu = new ItemList();
    public static ItemList modeMenu = new ItemList();
    public static ItemList opponentMenu = new ItemList();
    public static ItemList locationMenu = new ItemList();
    public static ItemList levelMenu = new ItemList();
    public static ItemList replayMenu;
    public static ItemList hiscoreReplayMenu;
    public static ItemList spareMenu;
    public static MenuLayout scoreTableLayout;
    private static TextBlock scoreTableTitle;
    private static TextBlock scoreTableRanks;
    private static TextBlock scoreTableNames;
    private static TextBlock scoreTableScores;
    public static MenuLayout statsLayout;
    private static TextBlock statsTitle;
    private static TextBlock statsLabels;
    private static TextBlock statsValues;
    private static ItemList languageMenu;
    private static MenuItem languageItem;
    private static MenuItem languageTitle;
    private static MenuItem[] languageItems;
    private static Actor aboutScreen;
    private static Actor creditsScreen;
    private static Actor legalScreen;
    private static Actor creditsTextScreen;
    public static TextBlock placeholderBlock;
    public static MenuItem playItem;
    private static MenuItem optionsItem;
    private static MenuItem aboutItem;
    private static MenuItem exitItem;
    public static MenuItem gameTitle;
    public static MenuItem opponentGameItem;
    public static MenuItem trackItem;
    public static MenuItem trackChallengeItem;
    public static MenuItem levelGameItem;
    public static MenuItem practiceItem;
    public static MenuItem modeTitle;
    public static MenuItem[] modeItems;
    public static MenuItem menuHeaderItem;
    public static MenuItem spareHeaderItem;
    public static MenuItem gameMenuItem;
    public static MenuItem opponentTitle;
    public static MenuItem[] opponentItems;
    public static MenuItem locationTitle;
    public static MenuItem[] locationItems;
    public static MenuItem levelTitle;
    public static MenuItem[] levelItems;
    public static MenuItem extraTitle;
    public static MenuItem breakBuildingItem;
    public static MenuItem recordsItem;
    public static MenuItem recordsTitle;
    public static MenuItem playerStatsItem;
    public static MenuItem replayMenuItem;
    public static MenuItem hiscoreReplayMenuItem;
    public static MenuItem replayHeader;
    public static MenuItem hiscoreReplayHeader;
    public static MenuItem[] replaySlots;
    public static MenuItem[] hiscoreReplaySlots;
    public static MenuItem hiscoresItem;
    public static MenuItem statsItem;
    private static MenuItem settingsTitle;
    public static MenuItem volumeItem;
    public static MenuItem soundItem;
    private static TextLabel soundLabel;
    private static IconView soundIcon;
    private static MenuItem resetCheatItem;
    private static MenuItem unlockCheatItem;
    private static MenuItem aboutTitle;
    private static MenuItem aboutLinkItem;
    private static MenuItem creditsItem;
    public static boolean confirmMode;
    public static boolean savingReplay;
    private static int pulseTimer;
    private static int pulseFrame;
    private static IconView titleIcon;
    private static IconView[] menuBanners;
    private static IconView leftArrowIcon;
    private static IconView rightArrowIcon;
    public static ResourceFile menuResources;
    public static ResourceFile menuBarResources;
    public static Picture barImage;
    public static Picture stickImage;
    public static Picture titleImage;
    public static Picture chalkImage;
    public static Picture leftTriImage;
    public static Picture rightTriImage;
    /**
     * Background layers drawn by paintBackground, loaded from numbered files. A null first entry
     * means no layered background, so the single backgroundImage or the gradient is used instead.
     */
    public Image[] backgroundImages = new Image[1];
    /**
     * Vertical draw position of each background layer, indexed like backgroundImages.
     */
    public static int[] backgroundY;
    public static boolean replayFlag;
    /**
     * Copied into every ItemList that setScreen installs.
     */
    public int menuAlpha = 1;
    /**
     * Player-stats table of up to five entries kept in parallel arrays (name, summed score, summed
     * count). slotUsed counts the filled entries, and saveScore keeps it at most 5.
     */
    public static String[] slotNames;
    public static int[] slotScores;
    public static int[] slotCounts;
    public static int slotUsed;
    public static boolean musicPending;
    /**
     * Starting unlock mask that lockLevels restores. lockBits is a separate array so that cheats
     * and claimFlag can change it without losing the default.
     */
    public static final int[] defaultLockBits;
    /**
     * One-word bitmask of unlocked or claimed flags, written and read by writeState and readState.
     */
    public static int[] lockBits;
    /**
     * Replay slot picked while saving a replay. showResultDialog reads it, including after the
     * overwrite question answered with command 21.
     */
    private static int pendingSlot;
    /**
     * Millisecond counter that wraps back below 1000. paintScreen shows the start prompt only
     * while it is above 500, which makes the prompt blink.
     */
    private static int animTicks;
    /**
     * Grows by Application.speedFactor each painted frame while the screen is pausable.
     * paintBackground turns it into a back-and-forth pan.
     */
    private int scrollOffset = 0;

    static {
        new ItemList();
        replayMenu = new ItemList();
        hiscoreReplayMenu = new ItemList();
        spareMenu = new ItemList();
        scoreTableLayout = new MenuLayout(5);
        scoreTableTitle = new TextBlock();
        scoreTableRanks = new TextBlock();
        scoreTableNames = new TextBlock();
        scoreTableScores = new TextBlock();
        new ItemList();
        statsLayout = new MenuLayout(3);
        statsTitle = new TextBlock();
        statsLabels = new TextBlock();
        statsValues = new TextBlock();
        languageMenu = new ItemList();
        languageItem = new MenuItem(languageMenu);
        languageTitle = new MenuItem(false);
        aboutScreen = new Actor();
        creditsScreen = new Actor();
        legalScreen = new Actor();
        creditsTextScreen = new Actor();
        placeholderBlock = new TextBlock();
        new MenuItem(false);
        playItem = new MenuItem(true);
        optionsItem = new MenuItem(true);
        aboutItem = new MenuItem(true);
        exitItem = new MenuItem(true);
        gameTitle = new MenuItem(false);
        opponentGameItem = new MenuItem(true);
        trackItem = new MenuItem(true);
        trackChallengeItem = new MenuItem(true);
        levelGameItem = new MenuItem(true);
        practiceItem = new MenuItem(true);
        modeTitle = new MenuItem(false);
        modeItems = new MenuItem[3];
        menuHeaderItem = new MenuItem(false);
        spareHeaderItem = new MenuItem(true);
        gameMenuItem = new MenuItem(true);
        opponentTitle = new MenuItem(false);
        opponentItems = new MenuItem[3];
        locationTitle = new MenuItem(false);
        locationItems = new MenuItem[4];
        levelTitle = new MenuItem(false);
        levelItems = new MenuItem[3];
        extraTitle = new MenuItem(false);
        breakBuildingItem = new MenuItem(true);
        recordsItem = new MenuItem(true);
        recordsTitle = new MenuItem(false);
        playerStatsItem = new MenuItem(true);
        replayMenuItem = new MenuItem(replayMenu);
        hiscoreReplayMenuItem = new MenuItem(hiscoreReplayMenu);
        replayHeader = new MenuItem(false);
        hiscoreReplayHeader = new MenuItem(false);
        replaySlots = new MenuItem[5];
        hiscoreReplaySlots = new MenuItem[5];
        hiscoresItem = new MenuItem(true);
        new MenuItem(false);
        statsItem = new MenuItem(true);
        settingsTitle = new MenuItem(false);
        volumeItem = new MenuItem(true);
        soundItem = new MenuItem(true);
        resetCheatItem = new MenuItem(true);
        unlockCheatItem = new MenuItem(true);
        aboutTitle = new MenuItem(false);
        aboutLinkItem = new MenuItem(aboutScreen);
        new MenuItem(creditsScreen);
        new MenuItem(legalScreen);
        new MenuItem(placeholderBlock);
        creditsItem = new MenuItem(creditsTextScreen);
        confirmMode = false;
        savingReplay = false;
        pulseTimer = 0;
        pulseFrame = 0;
        menuBanners = new IconView[4];
        // The second layer's y offset comes from Display2.keyFor and depends on the screen size.
        backgroundY = new int[]{0, Display2.keyFor(287)};
        // Placeholder names shown in the player-stats table before any score is saved.
        slotNames = new String[]{"______", "______", "______", "______", "______"};
        slotScores = new int[5];
        slotCounts = new int[5];
        slotUsed = 0;
        defaultLockBits = new int[]{3584};
        // A separate copy of the default so that claimFlag and the cheats never change
        // defaultLockBits.
        lockBits = new int[]{3584};
        pendingSlot = -1;
        animTicks = 0;
    }

    private void showOperatorPrompt() {
        // Modes 1 and 2 come here from the operator menu entry. A non-empty prompt opens a dialog
        // whose command 25 reaches openOperatorUrl through handleCommand. With no prompt, the URL
        // is opened at once.
        if (operatorMode == 1 || operatorMode == 2) {
            if (operatorPrompt != null && operatorPrompt.length() != 0) {
                showMessage("", 25, 3, true);
                pauseScreen.clear();
                pauseScreen.addText(baseFont, operatorPrompt);
                pauseScreen.layout();
            } else {
                handleCommand(25);
            }
        } else if (operatorMode == 3) {
            // Mode 3 shows the message with command 3, which handleCommand ignores, so the current
            // screen stays.
            showWrappedMessage(false);
        }
    }

    private void openOperatorUrl() {
        // Sound is stopped before the platform request because the platform may switch away from
        // the game.
        Sound.stopAll();
        try {
            System.out.println("Attempting to connect to: " + operatorUrl);
            // A true result only means the platform accepted the request, not that a page loaded.
            // In mode 1 command 2 then quits through Application.quit.
            if (openUrl(operatorUrl)) {
                if (operatorMode == 1) {
                    System.out.println("Connected OK, quitting...");
                    handleCommand(2);
                }
            } else {
                // If the request is refused, the operator message is shown only when one was
                // configured. Otherwise nothing visible happens.
                if (operatorMessage != null && operatorMessage.length() != 0) {
                    System.out.println("Failed to connect, showing error message...");
                    showWrappedMessage(false);
                }
            }
        } catch (Exception e) {
            System.out.println("Exception reading app property: " + e);
            // Any unexpected exception also sends command 2, which quits the app.
            handleCommand(2);
        }
    }

    private void readOperatorMode() {
        String modeValue;
        // The first digit found in the order 0, 1, 2, 3 wins. For example, "3" gives mode 3, but
        // "13" gives mode 1 because "1" is checked before "3".
        if ((modeValue = ((MIDlet) Application.instance).getAppProperty("Operator-Mode")) != null) {
            if (modeValue.indexOf("0") != -1) {
                operatorMode = 0;
            } else if (modeValue.indexOf("1") != -1) {
                operatorMode = 1;
            } else if (modeValue.indexOf("2") != -1) {
                operatorMode = 2;
            } else if (modeValue.indexOf("3") != -1) {
                operatorMode = 3;
            }
        } else if ((modeValue = ((MIDlet) Application.instance).getAppProperty("GameLinkEnabled")) != null
                && (modeValue.indexOf("TRUE") != -1 || modeValue.indexOf("True") != -1
                || modeValue.indexOf("true") != -1)) {
            operatorMode = 2;
        }
        if (operatorMode != 0) {
            readOperatorSettings();
            // A missing Operator-Logo property falls back to a fixed PNG name in the JAR root.
            operatorLogo = readProperty("Operator-Logo");
            if (operatorLogo == null) {
                operatorLogo = "gmg.png";
            }
            if (operatorMode == 3) {
                // In mode 3 the logo becomes the loading background. If it fails to load, the logo
                // is cleared, and that makes showGetMoreGames show the text message instead.
                Application.limitFrameRate();
                loadBackground("/" + operatorLogo);
                if (backgroundImage == null) {
                    operatorLogo = null;
                }
            }
            if (operatorMode == 1 || operatorMode == 2) {
                // The link needs both a menu name and a URL. Because initScreens calls this method
                // after adding creditsItem and before exitItem, the link entry sits just above
                // Exit.
                if (operatorMenuName != null && operatorUrl != null && operatorMenuName.length() != 0
                        && operatorUrl.length() != 0) {
                    operatorMenuItem.label = new TextLabel(baseFont, operatorMenuName);
                    mainMenu.add(operatorMenuItem);
                } else {
                    System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                    // Dropping to mode 0 keeps later code from treating the half-configured link
                    // as active.
                    operatorMode = 0;
                }
            }
        }
    }

    /**
     * Returns the lowest index after from where any separator occurs, or -1. For example, with
     * "A.B/C" and from 0, "." is at 1 and "/" at 3, so the result is 1. The search begins at
     * from+1, so a separator at from itself is skipped, which lets the caller step forward from
     * the last one found.
     */
    private int findSeparator(String text, int from) {
        int result = -1;
        for (int i = 0; i < urlSeparators.length; i++) {
            int pos;
            if ((pos = text.indexOf(urlSeparators[i], from + 1)) != -1 && (pos < result || result == -1)) {
                result = pos;
            }
        }
        return result;
    }

    // Decodes \\uXXXX escape sequences found in JAD property values
    private String unescapeUnicode(String text) {
        int pos = 0;
        int length = text.length();
        StringBuffer buffer = new StringBuffer();
        while (pos < length) {
            char c;
            // An escape is decoded only when all six characters fit. For example, a backslash, 'u'
            // and "0041" append 'A'. A shorter tail at the end is copied as it is.
            if ((c = text.charAt(pos)) == '\\' && pos + 6 <= length && text.charAt(pos + 1) == 'u') {
                String hex;
                // Bad hex digits make parseInt throw. readProperty catches that and returns null
                // for the whole property.
                buffer.append((char) Integer.parseInt(hex = text.substring(pos + 2, pos + 6), 16));
                pos += 6;
            } else {
                buffer.append(c);
                pos++;
            }
        }
        return buffer.toString();
    }

    private String readProperty(String key) {
        try {
            // Lookup order is the key with the current language code, then the key with "-gn",
            // then the bare key. For example, with language "fr", "Operator-Menu-fr" is tried
            // first.
            String lang = Text.languageCode();
            String raw;
            if ((raw = ((MIDlet) Application.instance).getAppProperty(key + "-" + lang)) == null) {
                raw = ((MIDlet) Application.instance).getAppProperty(key + "-gn");
            }
            if (raw == null) {
                raw = ((MIDlet) Application.instance).getAppProperty(key);
            }
            if (raw == null) {
                return null;
            }
            String result;
            return result = unescapeUnicode(raw);
        } catch (Exception e) {
            // Any failure, including a bad escape, is treated as a missing property.
            return null;
        }
    }

    private void readOperatorSettings() {
        try {
            operatorUrl = readProperty("Operator-URL");
            if (operatorUrl == null) {
                // Each value has an older fallback key: GameUrl for the URL and GameLinkName for
                // the menu name.
                operatorUrl = readProperty("GameUrl");
            }
            operatorPrompt = readProperty("Operator-Prompt");
            if (operatorPrompt != null) {
                // Prompt, message and menu name are upper-cased, presumably to suit the bitmap
                // fonts. The URL keeps its case here, and showWrappedMessage upper-cases it only
                // for display.
                operatorPrompt = operatorPrompt.toUpperCase();
            }
            operatorMessage = readProperty("Operator-Message");
            if (operatorMessage != null) {
                operatorMessage = operatorMessage.toUpperCase();
            }
            operatorMenuName = readProperty("Operator-Menu");
            if (operatorMenuName == null) {
                operatorMenuName = readProperty("GameLinkName");
            }
            if (operatorMenuName != null) {
                operatorMenuName = operatorMenuName.toUpperCase();
            }
            // The label is rebuilt only once readOperatorMode has given the link item a label.
            // This lets updateMenuText relabel the link in the new language after a language
            // change.
            if (operatorMenuItem.label != null) {
                operatorMenuItem.label = new TextLabel(baseFont, operatorMenuName);
            }
        } catch (Exception e) {
            Application.setColourScheme(4);
        }
    }

    // Breaks the URL at separators so that each line fits on screen; with no URL only the message
    // is shown
    private void showWrappedMessage(boolean thenShowMenu) {
        try {
            // The URL is wrapped only for display. The stored operatorUrl is left unchanged.
            String remaining = operatorUrl == null ? null : operatorUrl.toUpperCase();
            String result = "";
            while (remaining != null) {
                int sep = findSeparator(remaining, 0);
                int lastFit = -1;
                // The line width is the screen width less 16 scaled pixels. The loop moves from
                // separator to separator while the text before it still fits, and lastFit keeps
                // the last one that did.
                while (sep != -1 && smallFont.stringWidth(remaining.substring(0, sep)) < Display2.width - Display2.scaledPixels(16)) {
                    lastFit = sep;
                    sep = findSeparator(remaining, sep);
                }
                if (lastFit != -1 && smallFont.stringWidth(remaining) > Display2.width - Display2.scaledPixels(16)) {
                    result = result + remaining.substring(0, lastFit + 1) + " ";
                    remaining = remaining.substring(lastFit + 1, remaining.length());
                } else {
                    // If the rest fits, or no separator fits, it is appended whole and the loop
                    // ends.
                    result = result + remaining;
                    remaining = null;
                }
            }
            // Command 26 makes handleCommand open the main menu after the message. Command 3
            // leaves the current screen in place.
            showMessage(operatorMessage + "\n\n" + result, thenShowMenu ? 26 : 3, -1, true);
        } catch (Exception e) {
            return;
        }
    }

    private boolean showGetMoreGames() {
        // Called after the start-up sound question. It returns true only in mode 3 with no usable
        // logo and a non-empty message. In that case the message screen itself leads on to the
        // main menu through command 26.
        if (operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0)) {
            if (operatorMessage != null && operatorMessage.length() != 0) {
                System.out.println("GetMoreGames: showing screen");
                showWrappedMessage(true);
                return true;
            }
            System.out.println("GetMoreGames: error reading Operator-Message from JAD");
            // Mode 3 without a message is switched off so that later code sees no operator link.
            operatorMode = 0;
        }
        System.out.println("GetMoreGames: Message not active");
        System.out.println("gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo);
        return false;
    }

    /**
     * Asks the MIDlet platform to open the URL. It returns false, after printing the error, when
     * the platform throws for any reason.
     */
    public static final boolean openUrl(String url) {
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

    /**
     * Maps 0 to 2 to localized opponent names. Any other index gives an empty string.
     */
    public static final String getOpponentName(int index) {
        switch (index) {
            case 0:
                return "" + Text.getString(36) + "";
            case 1:
                return "" + Text.getString(37) + "";
            case 2:
                return "" + Text.getString(38) + "";
            default:
                return "";
        }
    }

    /**
     * Maps 0 to 3 to localized location names. Any other index gives an empty string.
     */
    public static final String getLocationName(int index) {
        switch (index) {
            case 0:
                return "" + Text.getString(25) + "";
            case 1:
                return "" + Text.getString(26) + "";
            case 2:
                return "" + Text.getString(27) + "";
            case 3:
                return "" + Text.getString(28) + "";
            default:
                return "";
        }
    }

    /**
     * Maps 0 to 2 to localized level names. Any other index gives an empty string.
     */
    public static final String getLevelName(int index) {
        switch (index) {
            case 0:
                return "" + Text.getString(40) + "";
            case 1:
                return "" + Text.getString(41) + "";
            case 2:
                return "" + Text.getString(42) + "";
            default:
                return "";
        }
    }

    public MainMenu() {
        instance = this;
    }

    public final void startGame() {
        // The finished flag survives only in track mode (gameMode 1). Every other mode starts
        // unfinished.
        if (gameMode != 1) {
            SaveData.finished = false;
        }
        // The cheat flag is kept in track mode or when resultType is 2 (track challenge).
        // Otherwise it is cleared.
        if (gameMode == 1 || GameState.resultType == 2) {
        } else {
            SaveData.cheatEnabled = false;
        }
        // Save data is fully reset, switched to the mode picked in the mode menu, and stat rows 1
        // and 0 are cleared before GameApp enters state 2. Row 2, which holds the lifetime stats
        // shown by buildStatsText, is kept.
        SaveData.fullReset();
        SaveData.setMode(SaveData.menuIndex);
        SaveData.clearStatRow(1);
        SaveData.clearStatRow(0);
        GameApp.setGameState(2);
    }

    public final void initScreens() {
        ResourceFile smallRes = new ResourceFile("/smallfont.is", true);
        smallFont = new Font(smallRes, "smallfont");
        ResourceFile mediumRes;
        // If the medium font picture is missing, the small font is used for every medium-font
        // label.
        if ((mediumRes = new ResourceFile("/mediumfont.is", true)).getPicture("mediumfont") != null) {
            mediumFont = new Font(mediumRes, "mediumfont");
            mediumFont.spacingX = 0;
            mediumFont.spacingY = 0;
        } else {
            mediumFont = smallFont;
        }
        mediumFont.outlineColour = 0;
        smallFont.outlineColour = 1;
        smallFont.spacingX = -1;
        smallFont.spacingY = -1;
        // baseFont is built from smallFont after the spacing change. smallFont's outline colour is
        // then also set to -1.
        baseFont = new Font(smallFont);
        baseFont.outlineColour = -1;
        smallFont.outlineColour = -1;
        menuBarResources = new ResourceFile("/menubars.is", false);
        barImage = menuBarResources.getPicture("bar");
        titleImage = Picture.load("/menu-title_00.png");
        menuResources = new ResourceFile("/menu.is", false);
        buttonIcon = menuResources.getPicture("button-icon");
        stickImage = menuResources.getPicture("stick");
        leftTriImage = menuResources.getPicture("left-tri");
        rightTriImage = menuResources.getPicture("right-tri");
        chalkImage = menuResources.getPicture("chalk");
        leftArrowIcon = new IconView(leftTriImage, 0);
        rightArrowIcon = new IconView(rightTriImage, 0);
        Application.limitFrameRate();
        titleIcon = new IconView(titleImage, 0);
        titleBar = new MenuBar();
        // The soft-key bar is as tall as the larger of the font height and frame 2 of the button
        // icon.
        titleBar.bounds.height = baseFont.height() > buttonIcon.frameHeight(2) ? baseFont.height() : buttonIcon.frameHeight(2);
        menuLayout.screen = this;
        // Row 2 is the flexible row that setScreen fills with the current screen. Rows 0 and 3
        // hold the title and the soft-key bar.
        menuLayout.defineRow(0, 1, -1, 0);
        menuLayout.defineRow(1, 1, 1, 0);
        menuLayout.defineRow(2, 1, 6, 0);
        menuLayout.defineRow(3, 1, -1, 0);
        menuLayout.setCell(0, 0, titleIcon, 1, 3);
        menuLayout.setCell(3, 0, titleBar, 1, 0);
        // Each sub-screen is built in its own try block, so a failure leaves only that field null
        // and prints the trace. Each one takes the full height above the footer.
        try {
            helpScreen = new HelpScreen();
            helpScreen.bounds.top = 0;
            helpScreen.bounds.height = (short) (Display2.height - footerHeight);
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
        try {
            resultsScreen = new ResultsScreen();
            resultsScreen.refresh();
            resultsScreen.bounds.top = 0;
            resultsScreen.bounds.height = (short) (Display2.height - footerHeight);
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
        try {
            trackScreen = new TrackScreen();
            trackScreen.bounds.top = 0;
            trackScreen.bounds.height = (short) (Display2.height - footerHeight);
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
        // The pooled items must exist before updateMenuText, which sets a label on every one of
        // them.
        for (int i = 0; i < 5; i++) {
            replaySlots[i] = new MenuItem(true);
            hiscoreReplaySlots[i] = new MenuItem(true);
        }
        languageItems = new MenuItem[Text.count];
        for (int i = 0; i < Text.count; i++) {
            languageItems[i] = new MenuItem(true);
        }
        // All four table blocks get flags 257 here. buildLevelListFor and buildResultText later
        // set their own flags before each fill.
        scoreTableTitle.flags = 257;
        TextBlock ranksBlock = scoreTableRanks;
        TextBlock namesBlock = scoreTableNames;
        scoreTableScores.flags = 257;
        namesBlock.flags = 257;
        ranksBlock.flags = 257;
        scoreTableTitle.layout();
        // Row 3 has three columns (rank, score, name). Rows 0, 2 and 4 are spacers around the
        // title in row 1.
        scoreTableLayout.defineRow(0, 1, 1, 0);
        scoreTableLayout.defineRow(1, 1, -1, 0);
        scoreTableLayout.defineRow(2, 1, 1, 0);
        scoreTableLayout.defineRow(3, 3, -1, 0);
        scoreTableLayout.defineRow(4, 1, 1, 0);
        scoreTableLayout.setCell(1, 0, scoreTableTitle, -1, 3);
        scoreTableLayout.setCell(3, 0, scoreTableRanks, 1, 0);
        scoreTableLayout.setCell(3, 1, scoreTableScores, 3, 0);
        scoreTableLayout.setCell(3, 2, scoreTableNames, 3, 0);
        statsTitle.flags = 257;
        statsLabels.flags = 768;
        statsValues.flags = 256;
        statsTitle.layout();
        statsLayout.defineRow(0, 1, 1, 0);
        statsLayout.defineRow(1, 3, 5, 0);
        statsLayout.defineRow(2, 1, 1, 0);
        statsLayout.setCell(0, 0, statsTitle, -1, 3);
        statsLayout.setCell(1, 0, statsLabels, 4, 0);
        // The middle column is left empty as a gap between stat labels and values.
        statsLayout.setCell(1, 1, null, 1, 0);
        statsLayout.setCell(1, 2, statsValues, 2, 0);
        for (int i = 0; i < 3; i++) {
            modeItems[i] = new MenuItem(true);
        }
        for (int i = 0; i < 3; i++) {
            opponentItems[i] = new MenuItem(true);
        }
        for (int i = 0; i < 4; i++) {
            locationItems[i] = new MenuItem(true);
        }
        for (int i = 0; i < 3; i++) {
            levelItems[i] = new MenuItem(true);
        }
        // Labels are set before the lists are filled, so every item has a label when an ItemList
        // lays it out.
        updateMenuText();
        mainMenu.add(playItem);
        mainMenu.add(recordsItem);
        mainMenu.add(optionsItem);
        mainMenu.add(aboutItem);
        mainMenu.add(creditsItem);
        // readOperatorMode is called here so that any link entry goes between Credits and Exit. A
        // failure only prints a line and the menu still gets Exit.
        try {
            readOperatorMode();
        } catch (Exception e) {
            System.out.println("Exception in setupGetMoreGames()");
        }
        mainMenu.add(exitItem);
        // The game menu starts with the game item and header. resetGameMenu leaves only these two
        // enabled each time the list is shown.
        gameMenu.add(gameMenuItem);
        gameMenu.add(menuHeaderItem);
        gameMenu.add(gameTitle);
        gameMenu.add(opponentGameItem);
        gameMenu.add(trackItem);
        gameMenu.add(trackChallengeItem);
        gameMenu.add(levelGameItem);
        modeMenu.add(modeTitle);
        for (int i = 0; i < 3; i++) {
            modeMenu.add(modeItems[i]);
        }
        opponentMenu.add(opponentTitle);
        for (int i = 0; i < 3; i++) {
            opponentMenu.add(opponentItems[i]);
        }
        locationMenu.add(locationTitle);
        for (int i = 0; i < 4; i++) {
            locationMenu.add(locationItems[i]);
        }
        levelMenu.add(levelTitle);
        for (int i = 0; i < 3; i++) {
            levelMenu.add(levelItems[i]);
        }
        recordsMenu.add(recordsTitle);
        recordsMenu.add(hiscoresItem);
        recordsMenu.add(hiscoreReplayMenuItem);
        recordsMenu.add(replayMenuItem);
        recordsMenu.add(playerStatsItem);
        recordsMenu.add(statsItem);
        replayMenu.add(replayHeader);
        hiscoreReplayMenu.add(hiscoreReplayHeader);
        for (int i = 0; i < 5; i++) {
            replayMenu.add(replaySlots[i]);
            hiscoreReplayMenu.add(hiscoreReplaySlots[i]);
        }
        settingsMenu.add(settingsTitle);
        settingsMenu.add(soundItem);
        settingsMenu.add(unlockCheatItem);
        settingsMenu.add(resetCheatItem);
        settingsMenu.add(languageItem);
        languageMenu.add(languageTitle);
        for (int i = 0; i < Text.count; i++) {
            languageMenu.add(languageItems[i]);
        }
        aboutMenu.add(aboutTitle);
        aboutMenu.add(aboutLinkItem);
    }

    public final void updateMenuText() {
        // The operator strings are read again first, so their language-specific property variants
        // follow a language change.
        readOperatorSettings();
        menuHeaderItem.label = new TextLabel(smallFont, "" + Text.getString(9) + "");
        spareHeaderItem.label = new TextLabel(smallFont, "" + Text.getString(9) + "");
        gameMenuItem.label = new TextLabel(smallFont, "" + Text.getString(8) + "");
        playItem.label = new TextLabel(smallFont, "" + Text.getString(7) + "");
        recordsItem.label = new TextLabel(smallFont, "" + Text.getString(10) + "");
        optionsItem.label = new TextLabel(smallFont, "" + Text.getString(11) + "");
        aboutItem.label = new TextLabel(smallFont, "" + Text.getString(12) + "");
        exitItem.label = new TextLabel(smallFont, "" + Text.getString(13) + "");
        gameTitle.label = new TextLabel(mediumFont, "" + Text.getString(14) + "");
        opponentGameItem.label = new TextLabel(smallFont, "" + Text.getString(15) + "");
        trackItem.label = new TextLabel(smallFont, "" + Text.getString(16) + "");
        levelGameItem.label = new TextLabel(smallFont, "" + Text.getString(18) + "");
        trackChallengeItem.label = new TextLabel(smallFont, "" + Text.getString(17) + "");
        practiceItem.label = new TextLabel(smallFont, "" + Text.getString(19) + "");
        // Option rows (mode, opponent, location, level, replay and records entries) use baseFont,
        // while headers and main entries use smallFont or mediumFont.
        Font labelFont = baseFont;
        modeTitle.label = new TextLabel(mediumFont, "" + Text.getString(20) + "");
        for (int i = 0; i < 3; i++) {
            modeItems[i].label = new TextLabel(labelFont, SaveData.getOptionText(0, i));
        }
        // Fixed text that updateOpponentTitle replaces with the localized title before the
        // opponent menu is shown.
        opponentTitle.label = new TextLabel(smallFont, "DIFF_DUMMY");
        for (int i = 0; i < 3; i++) {
            opponentItems[i].label = new TextLabel(labelFont, getOpponentName(i));
        }
        locationTitle.label = new TextLabel(mediumFont, "" + Text.getString(24) + "");
        for (int i = 0; i < 4; i++) {
            locationItems[i].label = new TextLabel(labelFont, getLocationName(i));
        }
        levelTitle.label = new TextLabel(smallFont, "" + Text.getString(39) + "");
        for (int i = 0; i < 3; i++) {
            levelItems[i].label = new TextLabel(labelFont, getLevelName(i));
        }
        extraTitle.label = new TextLabel(mediumFont, "" + Text.getString(43) + "");
        breakBuildingItem.label = new TextLabel(smallFont, "$menu.game.practice.breakbuilding$");
        recordsTitle.label = new TextLabel(mediumFont, "" + Text.getString(54) + "");
        replayMenuItem.label = new TextLabel(labelFont, "" + Text.getString(55) + "");
        hiscoreReplayMenuItem.label = new TextLabel(labelFont, "" + Text.getString(57) + "");
        replayHeader.label = new TextLabel(labelFont, "" + Text.getString(64) + "");
        hiscoreReplayHeader.label = new TextLabel(labelFont, "" + Text.getString(57) + "");
        for (int i = 0; i < 5; i++) {
            replaySlots[i].label = new TextLabel(labelFont, "" + Text.getString(66) + "");
            // High-score replay labels start as numbered placeholders. refreshHiscoreSlots
            // overwrites the ones that match a table entry when the list is shown.
            hiscoreReplaySlots[i].label = new TextLabel(labelFont, "" + i + ".REPLAY");
        }
        statsItem.label = new TextLabel(labelFont, "" + Text.getString(58) + "");
        playerStatsItem.label = new TextLabel(labelFont, "" + Text.getString(59) + "");
        hiscoresItem.label = new TextLabel(labelFont, buildLevelList(0));
        for (int i = 0; i < Text.count; i++) {
            languageItems[i].label = new TextLabel(smallFont, Text.names[i]);
        }
        languageTitle.label = new TextLabel(mediumFont, "" + Text.getString(74) + "");
        languageItem.label = new TextLabel(smallFont, "" + Text.getString(74) + "");
        settingsTitle.label = new TextLabel(mediumFont, "" + Text.getString(11) + "");
        // The volume row is a one-row layout: left arrow, text, right arrow. adjustVolume reacts
        // to the arrow keys while this item is selected.
        TextLabel volumeText = new TextLabel(smallFont, " " + Text.getString(72) + " ");
        MenuLayout volumeLayout;
        (volumeLayout = new MenuLayout(1)).defineRow(0, 3, -1, 0);
        volumeLayout.setCell(0, 0, leftArrowIcon, -1, 2);
        volumeLayout.setCell(0, 1, volumeText, -1, 2);
        volumeLayout.setCell(0, 2, rightArrowIcon, -1, 2);
        volumeLayout.layout();
        volumeItem.label = volumeLayout;
        soundLabel = new TextLabel(smallFont, "" + Text.getString(73) + " ");
        // Frame 0 of the button icon shows sound on and frame 1 shows it off. The same mapping is
        // used wherever soundOn changes.
        soundIcon = new IconView(buttonIcon, soundOn ? 0 : 1);
        MenuLayout soundLayout;
        (soundLayout = new MenuLayout(1)).defineRow(0, 2, -1, 0);
        soundLayout.setCell(0, 0, soundLabel, -1, 2);
        soundLayout.setCell(0, 1, soundIcon, -1, 2);
        soundLayout.layout();
        soundItem.label = soundLayout;
        resetCheatItem.label = new TextLabel(smallFont, "CHEAT: RESET HISCORES");
        unlockCheatItem.label = new TextLabel(smallFont, "CHEAT: UNLOCK ALL");
        aboutTitle.label = new TextLabel(mediumFont, "" + Text.getString(12) + "");
        aboutLinkItem.label = new TextLabel(smallFont, "" + Text.getString(75) + "");
        creditsItem.label = new TextLabel(smallFont, "" + Text.getString(79) + "");
        aboutScreen.body.flags = 1;
        creditsScreen.body.flags = 1;
        legalScreen.body.flags = 1;
        creditsTextScreen.body.flags = 1;
    }

    /**
     * Rebuilds the credits text from scratch each time setScreen shows it. It clears the body
     * first, so repeat visits do not stack copies, and takes the version from the MIDlet-Version
     * property.
     */
    public final void buildAboutText() {
        Application.suspend();
        creditsTextScreen.body.clear();
        creditsTextScreen.body.addText(mediumFont, "" + Text.getString(93) + "");
        creditsTextScreen.body.addText(smallFont, "" + Text.getString(94) + "V" + ((MIDlet) Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
        creditsTextScreen.body.addText(smallFont, "" + Text.getString(95) + "\n\n");
        creditsTextScreen.body.addText(smallFont, "" + Text.getString(96) + "\n\n");
        creditsTextScreen.body.addText(smallFont, "" + Text.getString(97) + "\n\n");
        creditsTextScreen.body.addText(smallFont, "" + Text.getString(98) + "\n\n");
        creditsTextScreen.body.addText(smallFont, "" + Text.getString(100) + "\n\n");
        creditsTextScreen.body.addText(smallFont, "" + Text.getString(99) + "\n\n");
    }

    /**
     * Rebuilds the about text (a title and two paragraphs) each time setScreen shows it. It clears
     * the body first, so the text always matches the current language.
     */
    public final void buildHelpText() {
        Application.suspend();
        aboutScreen.body.clear();
        aboutScreen.body.addText(mediumFont, "" + Text.getString(82) + "");
        aboutScreen.body.addText(smallFont, "" + Text.getString(83) + " \n\n");
        aboutScreen.body.addText(smallFont, "" + Text.getString(85) + " \n\n");
    }

    /**
     * The reset and unlock cheat entries are enabled only on devices without touch input.
     */
    private void updateCheatItems() {
        resetCheatItem.enabled = !Display2.touchEnabled;
        unlockCheatItem.enabled = !Display2.touchEnabled;
    }

    /**
     * The cast relies on updateMenuText having given this item a TextLabel.
     */
    private void updateOpponentTitle() {
        TextLabel label;
        (label = (TextLabel) opponentTitle.label).setText("" + Text.getString(35) + "");
    }

    /**
     * Called by setScreen whenever the game menu is shown. It leaves only the first two items
     * enabled and puts the selection on the first item.
     */
    private void resetGameMenu() {
        resetPending = false;
        gameTitle.enabled = false;
        opponentGameItem.enabled = false;
        trackItem.enabled = false;
        trackChallengeItem.enabled = false;
        levelGameItem.enabled = false;
        practiceItem.enabled = false;
        gameMenuItem.enabled = true;
        menuHeaderItem.enabled = true;
        gameMenu.selected = 0;
        gameMenu.layout();
    }

    public final void refreshReplaySlots() {
        // Stored names that are missing, or that start with EMPTY in any letter case, are shown
        // with the localized empty-slot text. onItemSelected later compares labels with that text
        // to tell free slots from used ones.
        String[] names = GameApp.loadReplayNames();
        for (int i = 0; i < 5; i++) {
            TextLabel label = (TextLabel) replaySlots[i].label;
            if (names != null && i < names.length && !names[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length())) {
                label.setText(names[i]);
            } else {
                label.setText("" + Text.getString(66) + "");
            }
        }
        TextLabel headerLabel = (TextLabel) replayHeader.label;
        // The header shows whether the player is picking a slot to save into or a replay to watch.
        if (savingReplay) {
            headerLabel.setText("" + Text.getString(65) + "");
            return;
        }
        headerLabel.setText("" + Text.getString(64) + "");
    }

    public final void refreshHiscoreSlots() {
        // Reads table 1 of the high-score store. An entry with a score above zero is shown as a
        // prefix, the name and the score. Any other entry shows the empty-slot text, which blocks
        // playback in onItemSelected.
        for (int i = 0; i < GameApp.hiscores.count(1); i++) {
            TextLabel label = (TextLabel) hiscoreReplaySlots[i].label;
            int score;
            if ((score = GameApp.hiscores.scoreAt(1, i)) > 0) {
                label.setText("" + Text.getString(67) + " " + GameApp.hiscores.nameAt(1, i) + " : " + score);
            } else {
                label.setText("" + Text.getString(66) + "");
            }
        }
    }

    /**
     * Only index 0 has a table title. Any other index gives an empty string.
     */
    public static final String buildLevelList(int index) {
        switch (index) {
            case 0:
                return "" + Text.getString(71) + "";
            default:
                return "";
        }
    }

    /**
     * Adds thousands separators by splitting into three-digit groups. Inner groups are zero-padded
     * only when a higher group exists. For example, 1234567 gives "1,234,567" and 45007 gives
     * "45,007".
     */
    public static final String formatNumber(int value) {
        int low = value % 1000;
        int mid = value / 1000 % 1000;
        int high = value / 1000000;
        String s = "" + (mid + high > 0 ? Application.padNumber(low, 3, '0') : "" + low) + "";
        if (mid + high > 0) {
            s = "" + (high > 0 ? Application.padNumber(mid, 3, '0') : "" + mid) + "," + s;
        }
        if (high > 0) {
            s = "" + high + "," + s;
        }
        return s;
    }

    /**
     * Values of a million or more become millions with one decimal when the thousands part is
     * above 99. For example, 2345678 gives "2.3M " and 2050000 gives "2M ". Thousands above 100
     * become "150K " for 150000. Anything smaller goes through formatNumber, so 100500 gives
     * "100,500".
     */
    public static final String formatScore(int value) {
        int mid = value / 1000 % 1000;
        int high = value / 1000000;
        Object spare = null;
        String s;
        if (high > 0) {
            s = "" + high + (mid > 99 ? "." + mid / 100 : "") + "M ";
        } else if (mid > 100) {
            s = "" + mid + "K ";
        } else {
            s = formatNumber(value);
        }
        return s;
    }

    public final void buildLevelListFor(int index) {
        TextBlock ranks = scoreTableRanks;
        TextBlock names = scoreTableNames;
        TextBlock scores = scoreTableScores;
        // All three columns share the small font's line height, so row n lines up across rank,
        // score and name.
        short lineHeight = smallFont.height();
        scores.lineHeight = lineHeight;
        names.lineHeight = lineHeight;
        ranks.lineHeight = lineHeight;
        scoreTableRanks.clear();
        scoreTableNames.clear();
        scoreTableScores.clear();
        scoreTableTitle.clear();
        scoreTableTitle.addText(mediumFont, buildLevelList(index));
        scoreTableTitle.layout();
        String namesText = "";
        String scoresText = "";
        // One line per table entry. Each score is prefixed with a pound sign and compacted by
        // formatScore.
        for (int i = 0; i < GameApp.hiscores.count(index); i++) {
            namesText = namesText + GameApp.hiscores.nameAt(index, i) + "\n";
            scoresText = scoresText + "\u00a3" + formatScore(GameApp.hiscores.scoreAt(index, i)) + "\n";
        }
        // The rank column is fixed at five lines whatever the number of entries.
        scoreTableRanks.addText(smallFont, "1\n2\n3\n4\n5");
        scoreTableScores.addText(smallFont, scoresText);
        scoreTableNames.addText(smallFont, namesText);
        scoreTableNames.flags = 256;
        scoreTableRanks.flags = 256;
        scoreTableScores.flags = 256;
        // The cells are assigned again because buildResultText reorders these same blocks into
        // other columns.
        scoreTableLayout.setCell(1, 0, scoreTableTitle, -1, 3);
        scoreTableLayout.setCell(3, 0, scoreTableRanks, 1, 0);
        scoreTableLayout.setCell(3, 1, scoreTableScores, 3, 0);
        scoreTableLayout.setCell(3, 2, scoreTableNames, 3, 0);
        // The column blocks are laid out before the table, so the table sizes its columns from the
        // new contents.
        scoreTableRanks.layout();
        scoreTableNames.layout();
        scoreTableScores.layout();
        scoreTableLayout.layout();
    }

    public final void buildResultText() {
        TextBlock ranks = scoreTableRanks;
        TextBlock names = scoreTableNames;
        TextBlock scores = scoreTableScores;
        short lineHeight = smallFont.height();
        scores.lineHeight = lineHeight;
        names.lineHeight = lineHeight;
        ranks.lineHeight = lineHeight;
        scoreTableRanks.clear();
        scoreTableNames.clear();
        scoreTableScores.clear();
        scoreTableTitle.clear();
        scoreTableTitle.addText(mediumFont, "" + Text.getString(59) + "");
        scoreTableTitle.addText(smallFont, "\n" + Text.getString(60) + "");
        scoreTableTitle.layout();
        scoreTableNames.flags = 256;
        // The blocks are reused with other meanings here: ranks holds the summed scores and scores
        // holds the summed counts of the five player entries.
        scoreTableRanks.flags = 768;
        scoreTableScores.flags = 768;
        scoreTableNames.addText(smallFont, "" + Text.getString(61) + "\n");
        scoreTableRanks.addText(smallFont, "" + Text.getString(62) + "\n");
        scoreTableScores.addText(smallFont, "" + Text.getString(63) + "\n");
        // All five rows are written even when fewer are used, so empty rows show the underscore
        // placeholders and zeros.
        for (int i = 0; i < 5; i++) {
            scoreTableNames.addText(smallFont, slotNames[i] + "\n");
            scoreTableRanks.addText(smallFont, slotScores[i] + "\n");
            scoreTableScores.addText(smallFont, slotCounts[i] + "\n");
        }
        scoreTableLayout.setCell(1, 0, scoreTableTitle, -1, 3);
        // The column order here is name, score, count, which differs from the high-score layout.
        scoreTableLayout.setCell(3, 0, scoreTableNames, 2, 0);
        scoreTableLayout.setCell(3, 1, scoreTableRanks, 2, 0);
        scoreTableLayout.setCell(3, 2, scoreTableScores, 1, 0);
        scoreTableRanks.layout();
        scoreTableNames.layout();
        scoreTableScores.layout();
        scoreTableLayout.layout();
    }

    public final void buildStatsText() {
        statsLabels.lineHeight = statsValues.lineHeight = smallFont.height();
        statsLabels.clear();
        statsValues.clear();
        statsTitle.clear();
        statsTitle.addText(mediumFont, "" + Text.getString(58) + "");
        statsTitle.layout();
        // Seven stats are read from row 2. Stat 1 is shown as a percentage of stat 0 and stat 5 as
        // a percentage of stat 4. Stat 2 is divided by stat 0 and followed by a unit word. For
        // example, stat 0 = 20 and stat 1 = 5 show "25%".
        for (int i = 0; i < 7; i++) {
            int value = SaveData.getStat(2, i);
            int suffix = 0;
            if (i == 1) {
                // A value of zero or less is shown as 0 without dividing.
                value = value > 0 ? value * 100 / SaveData.getStat(2, 0) : 0;
                suffix = 1;
            } else if (i == 5) {
                value = value > 0 ? value * 100 / SaveData.getStat(2, 4) : 0;
                suffix = 1;
            } else if (i == 2) {
                value = value > 0 ? value / SaveData.getStat(2, 0) : 0;
            }
            statsLabels.addText(smallFont, SaveData.getSoundName(i) + "\n");
            statsValues.addText(smallFont, "" + value + (suffix != 0 ? "%" : ""));
            if (i == 2) {
                statsValues.addText(smallFont, " " + Text.getString(252) + "");
            }
            statsValues.addText(smallFont, "\n");
        }
        statsLabels.layout();
        statsValues.layout();
        statsLayout.layout();
    }

    public final void resetToTitle() {
        // The old background is dropped and memory is collected before the title image loads. If
        // the title picture is missing, the menu title picture is loaded instead.
        Application.limitFrameRate();
        Application.suspend();
        backgroundImage = null;
        Application.collectGarbage();
        loadBackground("/title.png");
        if (backgroundImage == null) {
            loadBackground("/menu-title_00.png");
        }
        transition = -1;
        // Mask 4 makes update pop the screen on any key press.
        softKeyMask = 4;
    }

    public final void drawBanners() {
        for (int i = 0; i < 3; i++) {
            if (menuBanners[i] != null) {
                // The first three banners are staggered at 400, 800 and 1200 ms, and the fourth
                // follows at 1600 ms.
                animate(menuBanners[i], 17, 400 * (i + 1), 500);
            }
        }
        if (menuBanners[3] != null) {
            animate(menuBanners[3], 18, 1600, 500);
        }
    }

    /**
     * Releases the current screen, the title picture, the first three banners and every background
     * image. It logs memory before and after each step.
     */
    public final void freeResources() {
        Application.logMemory();
        if (current != null) {
            current.dispose();
        }
        titleImage.unload();
        for (int i = 0; i < 3; i++) {
            menuBanners[i] = null;
        }
        backgroundImage = null;
        Application.logMemory();
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = null;
        }
        Application.logMemory();
    }

    public final void unloadMenuResources() {
        Application.logMemory();
        // The menu backgrounds are reloaded before the menu pictures are unloaded. Keys are
        // cleared at the end, so a press held across the switch is not seen as new input.
        loadMenuBackground();
        menuResources.unload();
        if (titleImage != null) {
            titleImage.reload();
        }
        Application.logMemory();
        Display2.clearKeys();
    }

    public final void loadMenuBackground() {
        // The layered images are loaded only while the first slot is empty, so repeat calls do not
        // reload them.
        if (backgroundImages[0] == null) {
            for (int i = 0; i < backgroundImages.length; i++) {
                backgroundImages[i] = ResourceFile.loadImage("/menu-bg_" + i + ".png");
            }
        }
        // If no layered image could be loaded, a single image is loaded into backgroundImage
        // instead.
        if (backgroundImages[0] == null) {
            loadBackground("/menu_bg.png");
        }
    }

    public final void showMainMenu() {
        setRootScreen(mainMenu);
        transition = 0;
        // The menu music is restarted only when sound is on and track 0 is not already the current
        // track.
        if (soundOn && Sound.getTrack() != 0) {
            Sound.play(0, 0, true, 0, 100);
        }
    }

    public static final void lockLevels() {
        lockBits[0] = defaultLockBits[0];
        levelsLocked = true;
    }

    public static final void unlockLevels() {
        // Sets one bit for each help entry. For example, 12 entries give (1 << 12) - 1 = 4095.
        lockBits[0] = (1 << HelpScreen.entries.length) - 1;
        levelsLocked = false;
    }

    /**
     * Sets a bit and reports whether it was newly set: it returns true only on the first claim.
     * For example, bit 3 on an empty mask sets the value 8 and returns true, and a second call
     * returns false.
     */
    public static final boolean claimFlag(int index, int bit) {
        if ((lockBits[index] & 1 << bit) != 0) {
            return false;
        }
        lockBits[index] |= 1 << bit;
        return true;
    }

    public final void setScreen(Screen screen) {
        // The game screen is never placed in the menu layout, but it still goes through the
        // soft-key rules below.
        if (screen != GameApp.gameScreen) {
            menuLayout.setCell(2, 0, screen, 1, 0);
            if (screen instanceof ItemList) {
                ItemList list;
                (list = (ItemList) screen).alpha = menuAlpha;
            }
            // Help and track screens clear both header rows' alignment. Tables and text views keep
            // row 0 at -1 and row 1 at 0. Lists use -1 and 1.
            if (screen == helpScreen || screen == trackScreen) {
                menuLayout.setRowAlign(0, 0, 0);
                menuLayout.setRowAlign(1, 0, 0);
            } else if (screen == scoreTableLayout || (screen instanceof TextBlock) || (screen instanceof Actor)) {
                menuLayout.setRowAlign(0, -1, 0);
                menuLayout.setRowAlign(1, 0, 0);
            } else {
                menuLayout.setRowAlign(0, -1, 0);
                menuLayout.setRowAlign(1, 1, 0);
            }
            menuLayout.layout();
        }
        // A newly shown list starts with no selection. Only the main menu uses mask 2.
        if (screen instanceof ItemList) {
            ItemList list;
            (list = (ItemList) screen).selected = -1;
            list.prepare();
            if (list == mainMenu) {
                softKeyMask = 2;
            } else {
                softKeyMask = 3;
            }
        }
        // The checks below run in order and later ones override earlier ones. For example, the
        // credits text is an Actor, so it first gets mask 1 or 2 and then is forced to 1.
        if (screen instanceof Actor || (screen instanceof TextBlock)) {
            if (confirmMode) {
                softKeyMask = 2;
            } else {
                softKeyMask = 1;
            }
        }
        if (screen == creditsTextScreen
                || screen == aboutScreen
                || screen == legalScreen
                || screen == statsLayout
                || screen == creditsScreen) {
            softKeyMask = 1;
        }
        if (screen == creditsTextScreen) {
            buildAboutText();
        }
        if (screen == aboutScreen) {
            buildHelpText();
        }
        if (screen == pauseScreen) {
            // Bit 1 is added only when the open dialog has a second answer.
            softKeyMask = 2 | (dialogResult == -1 ? 0 : 1);
        }
        if (screen == helpScreen) {
            // In track mode the help screen offers only one key. Otherwise mask 4 lets any key
            // close it.
            if (gameMode == 1) {
                softKeyMask = 2;
            } else {
                softKeyMask = 4;
            }
        }
        if (screen == scoreTableLayout) {
            softKeyMask = 1;
        }
        if (screen == replayMenu) {
            refreshReplaySlots();
            softKeyMask = 2;
        }
        if (screen == hiscoreReplayMenu) {
            refreshHiscoreSlots();
        }
        if (screen == resultsScreen) {
            softKeyMask = 2;
        }
        if (screen == mainMenu) {
            // Back at the main menu, no save-slot flow is pending.
            pendingLevel = -1;
            optionsItem.enabled = false;
        }
        if (soundOn && Sound.getTrack() != 0) {
            Sound.play(0, 0, true, 0, 100);
        }
        if (screen == gameMenu) {
            resetGameMenu();
        }
    }

    public static final void resetSaveMode() {
        SaveData.resetRound(1);
    }

    /**
     * Plays back a stored replay: slots 0 to 4 are the player's replays and 5 to 9 are the
     * high-score replays. A label containing the practice text switches to practice results with
     * 12 rounds.
     */
    public final void launchLevel(int level, String name) {
        gameMode = 3;
        boolean flag = false;
        if (name.indexOf("" + Text.getString(19) + "") != -1) {
            GameState.resultType = 1;
            GameState.roundCount = 12;
            flag = true;
        } else {
            GameState.roundCount = 0;
            GameState.resultType = 0;
        }
        SaveData.fullReset();
        SaveData.setMode(0);
        // The game state changes only if the replay loaded. A failed load leaves the menu as it
        // is.
        boolean ok = GameApp.loadReplay(level);
        SaveData.initLabels(flag);
        if (ok) {
            GameApp.setGameState(2);
            SaveData.restartFromStart();
        }
    }

    public final void showResultDialog() {
        int slot = pendingSlot;
        // The label stored with the replay is the player name and score. A prefix is added for
        // slot 0 with throttle 5 or more. Practice and challenge runs use their own title and drop
        // the name.
        String text = SaveData.playerNames[1] + " : " + GameState.scoreValue;
        if (GameState.slot == 0 && SaveData.gameState.throttle >= 5) {
            text = "" + Text.getString(67) + " " + text;
        }
        if (GameState.resultType == 1) {
            text = "" + Text.getString(19) + " : " + GameState.scoreValue;
        }
        if (GameState.resultType == 2) {
            text = "" + Text.getString(17) + " : " + GameState.scoreValue;
        }
        int saved;
        // A result of 1 shows the success text. Anything else shows a failure text that includes
        // the label. Both dialogs send command 20, which returns to state 2.
        if ((saved = GameApp.saveReplay(text, slot)) == 1) {
            showMessage("" + Text.getString(113) + "", 20, -1, false);
        } else {
            showMessage("" + Text.getString(114) + "" + text + "" + Text.getString(115) + "", 20, -1, false);
        }
        // Cleared here so that the replay menu goes back to playback behaviour.
        savingReplay = false;
    }

    public final void startPracticeMode() {
        GameState.mode = 0;
        SaveData.menuIndex = 2;
        GameState.resultType = 1;
        GameState.roundCount = 12;
        gameMode = 2;
        pendingLevel = 4;
        // If a practice save exists, the player is asked first. Command 4 continues it through
        // returnToTrack, and command 5 deletes it and calls this method again.
        if (GameApp.saveExists(pendingLevel)) {
            showMessage("" + Text.getString(110) + "", 4, 5, false);
            return;
        }
        startGame();
    }

    public final void onItemSelected(Screen screen, MenuItem item) {
        // Selections are ignored in the menu state unless input mode 1 is active.
        if (inputMode != 1 && GameApp.gameState == 1) {
            return;
        }
        // The operator link can sit in any list, so it is checked before the per-list branches.
        // musicPending keeps update from restarting menu music while the link flow runs.
        if (item == operatorMenuItem) {
            showOperatorPrompt();
            Sound.playEffect(1);
            musicPending = true;
        }
        if (screen == mainMenu) {
            if (item == playItem) {
                pushScreen(gameMenu, true);
            }
            if (item == recordsItem) {
                pushScreen(recordsMenu, true);
            }
            if (item == aboutItem) {
                pushScreen(aboutScreen, true);
            }
            if (item == optionsItem) {
                updateCheatItems();
                pushScreen(settingsMenu, true);
            }
            if (item == exitItem) {
                showMessage("" + Text.getString(111) + "", 2, 3, false);
            }
        }
        // The game menu leads through opponent, level, location and mode menus to the results
        // screen. Each step stores its choice in GameState or SaveData.
        if (screen == opponentMenu) {
            int index = -1;
            for (int i = 0; i < 3; i++) {
                if (item == opponentItems[i]) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                GameState.levelIndex = index;
                pushScreen(levelMenu, true);
            }
        }
        if (screen == locationMenu) {
            int index = -1;
            for (int i = 0; i < 4; i++) {
                if (item == locationItems[i]) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                GameState.speedIndex = index;
                pushScreen(modeMenu, true);
            }
        }
        if (screen == levelMenu) {
            int index = -1;
            for (int i = 0; i < 3; i++) {
                if (item == levelItems[i]) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                int rounds;
                // The level index sets an odd round limit. Index 0 gives 1 round, 1 gives 3 and 2
                // gives 5.
                SaveData.setRoundLimit(rounds = 2 * index + 1);
                pushScreen(locationMenu, true);
            }
        }
        if (screen == gameMenu) {
            if (item == gameMenuItem) {
                pushScreen(gameMenu, true);
            }
            if (item == opponentGameItem) {
                GameState.mode = 1;
                gameMode = 0;
                GameState.resultType = 0;
                // Each game type first checks its own save slot. If a save exists, the
                // continue-or-restart dialog opens (commands 4 and 5) instead of the next menu.
                pendingLevel = 1;
                if (GameApp.saveExists(pendingLevel)) {
                    showMessage("" + Text.getString(110) + "", 4, 5, false);
                } else {
                    updateOpponentTitle();
                    pushScreen(opponentMenu, true);
                }
            }
            if (item == levelGameItem) {
                GameState.mode = 0;
                gameMode = 0;
                GameState.resultType = 0;
                pendingLevel = 2;
                GameState.startFlag = 0;
                if (GameApp.saveExists(pendingLevel)) {
                    showMessage("" + Text.getString(110) + "", 4, 5, false);
                } else {
                    pushScreen(levelMenu, true);
                }
            }
            if (item == trackItem) {
                gameMode = 1;
                GameState.resultType = 0;
                pendingLevel = 0;
                if (GameApp.saveExists(pendingLevel)) {
                    showMessage("" + Text.getString(110) + "", 4, 5, false);
                } else {
                    TrackScreen.reset();
                    TrackScreen.trackMode = 0;
                    pushScreen(trackScreen, true);
                }
            }
            if (item == practiceItem) {
                startPracticeMode();
            }
            if (item == trackChallengeItem) {
                gameMode = 4;
                GameState.resultType = 2;
                pendingLevel = 3;
                if (GameApp.saveExists(pendingLevel)) {
                    showMessage("" + Text.getString(110) + "", 4, 5, false);
                } else {
                    TrackScreen.reset();
                    TrackScreen.trackMode = 1;
                    pushScreen(trackScreen, true);
                }
            }
        }
        if (screen == modeMenu) {
            int index;
            // The loop stops at the matching item. Index 3 means the item was not a mode entry.
            for (index = 0; index < 3 && item != modeItems[index]; index++) {
            }
            if (index != 3) {
                GameState.resultType = 0;
                SaveData.menuIndex = index;
                pushScreen(resultsScreen, true);
            }
        }
        if (screen == replayMenu) {
            if (item == backItem) {
                // While saving, Back skips saving and goes straight back to state 2 instead of
                // popping the list.
                if (savingReplay) {
                    GameApp.setGameState(2);
                } else {
                    popScreen(true);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    if (item == replaySlots[i]) {
                        TextLabel label = (TextLabel) replaySlots[i].label;
                        String emptyText = "" + Text.getString(66) + "";
                        // A slot is free when its label starts with the localized empty text,
                        // ignoring letter case.
                        boolean isEmpty = label.text.regionMatches(true, 0, emptyText, 0, emptyText.length());
                        if (savingReplay) {
                            pendingSlot = i;
                            // A free slot saves at once. A used slot asks first, and command 21
                            // pops the dialog and saves while command 22 cancels.
                            if (isEmpty) {
                                showResultDialog();
                            } else {
                                showMessage("" + Text.getString(116) + "" + label.text + "" + Text.getString(117) + "", 21, 22, false);
                            }
                        } else if (isEmpty) {
                            showMessage("" + Text.getString(118) + "", -1, -1, false);
                        } else {
                            replayFlag = true;
                            launchLevel(i, label.text);
                        }
                    }
                }
            }
        }
        if (screen == hiscoreReplayMenu) {
            for (int i = 0; i < 5; i++) {
                if (item == hiscoreReplaySlots[i]) {
                    TextLabel label = (TextLabel) hiscoreReplaySlots[i].label;
                    String emptyText = "" + Text.getString(66) + "";
                    if (label.text.regionMatches(true, 0, emptyText, 0, emptyText.length())) {
                        showMessage("" + Text.getString(119) + "", -1, -1, false);
                    } else {
                        replayFlag = false;
                        // High-score replays come after the five player slots, so slot i loads
                        // replay i + 5.
                        launchLevel(i + 5, label.text);
                    }
                }
            }
        }
        if (screen == recordsMenu) {
            if (item == statsItem) {
                buildStatsText();
                pushScreen(statsLayout, true);
            }
            if (item == playerStatsItem) {
                buildResultText();
                pushScreen(scoreTableLayout, true);
            }
            if (item == hiscoresItem) {
                buildLevelListFor(0);
                pushScreen(scoreTableLayout, true);
            }
        }
        if (screen == settingsMenu) {
            if (item == soundItem) {
                // Toggling sound updates the icon and the sound system. In the menu state the menu
                // music starts again at once. Otherwise the game screen is updated.
                soundOn = !soundOn;
                soundIcon.frame = soundOn ? 0 : 1;
                Sound.setEnabled(soundOn);
                if (GameApp.gameState == 1) {
                    Sound.play(0, 0, true, 0, 100);
                } else {
                    GameApp.gameScreen.update();
                }
            }
            if (item == unlockCheatItem) {
                unlockLevels();
                showMessage("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
            } else if (item == resetCheatItem) {
                // Resets the unlock mask and clears all three stat rows, including the lifetime
                // stats in row 2.
                lockLevels();
                SaveData.clearStatRow(2);
                SaveData.clearStatRow(1);
                SaveData.clearStatRow(0);
                showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
            }
        }
        if (screen == languageMenu) {
            for (int i = 0; i < Text.count; i++) {
                if (item == languageItems[i]) {
                    // A language change relabels every item, refreshes the results screen, goes
                    // back one screen and saves the setting.
                    Text.select(i);
                    updateMenuText();
                    resultsScreen.refresh();
                    popScreen(true);
                    GameApp.saveSettings();
                }
            }
        }
    }

    private void showLevelDialogIfNeeded() {
        // A finished track run returns to the track screen only in replay mode. Otherwise it goes
        // straight to state 2.
        if (TrackScreen.finished) {
            if (GameState.replayMode) {
                pushScreen(trackScreen, true);
            } else {
                GameApp.setGameState(2);
            }
        } else {
            pushScreen(trackScreen, true);
        }
    }

    /**
     * Runs on command 4 (continue). Track mode resets the track first. The saved game for
     * pendingLevel is loaded, then track and challenge runs reopen the track screen, and other
     * modes start play when SaveData is not busy.
     */
    private void returnToTrack() {
        if (gameMode == 1) {
            TrackScreen.reset();
        }
        GameApp.loadSave(pendingLevel);
        if (gameMode == 1) {
            showLevelDialogIfNeeded();
        } else if (gameMode == 4 && GameState.resultType == 2) {
            showLevelDialogIfNeeded();
        } else if (SaveData.isNotBusy()) {
            GameApp.setGameState(2);
        }
    }

    // Scrolls the view's text with up/down keys using 16.16 fixed-point speed
    private void steerActor(Actor actor) {
        if (actor.body.contentBounds.height > actor.bounds.height) {
            // The scroll step is 128 pixels in 16.16 fixed point, scaled by Display2.scaleY and
            // then by Application.speedFactor. The branches multiply magnitudes and put the sign
            // back, so the shift rounds toward zero. For example, scaleY = speedFactor = 65536
            // gives a step of 128.0.
            int x = ((0x800000 ^ Display2.scaleY) & 0x8000000) != 0 ? -(int) (-8388608L * Display2.scaleY >> 16) : (int) (8388608L * Display2.scaleY >> 16);
            int y = ((Application.speedFactor ^ x) & 0x8000000) != 0 ? -(int) ((long) -Application.speedFactor * x >> 16) : (int) ((long) Application.speedFactor * x >> 16);
            // Key 1 scrolls one way and key 8 the other. The scroll bar mirrors the negated body
            // offset.
            if (Display2.isHeld(1)) {
                actor.body.scroll(y);
            } else if (Display2.isHeld(8)) {
                actor.body.scroll(-y);
            }
            actor.scrollBar.setOffset(-actor.body.scrollOffset);
        }
    }

    public final void update() {
        // State 0 is the loading or title phase, which only runs the start prompt.
        if (GameApp.gameState == 0) {
            showLoadingScreen();
            super.update();
            return;
        }
        animTicks += Application.frameDelta;
        if (animTicks > 1000) {
            animTicks -= 1000;
        }
        // Under mask 4, any key pops the current screen, except on help and track screens, which
        // handle their own keys.
        if ((softKeyMask & 4) != 0
                && current != helpScreen
                && current != trackScreen
                && Display2.isPressed(1048575)) {
            popScreen(true);
        }
        if (current == settingsMenu && settingsMenu.getSelected() == volumeItem) {
            adjustVolume();
        }
        if (current instanceof Actor) {
            steerActor((Actor) current);
        }
        if (current == trackScreen) {
            steerActor(TrackScreen.car);
        }
        super.update();
        // When no music is playing (track -1) and sound is on, the menu loop is set up again. The
        // track screen stops its own sounds instead, and musicPending keeps the operator link flow
        // quiet.
        if (current != GameApp.gameScreen && soundOn && !Display2.paused && Sound.getTrack() == -1) {
            Sound.setLoop(0, true);
            Sound.setLoop(1, false);
            if (current == trackScreen) {
                trackScreen.stopSounds();
                return;
            }
            if (!musicPending) {
                Sound.play(0, 0, true, 0, 100);
            }
        }
    }

    public final void adjustVolume() {
        if (Display2.isPressed(2)) {
            int value;
            // Each arrow press moves the volume 20 steps, kept within 20 to 100. For example, 40
            // goes to 20 on a left press, and 20 stays 20.
            Sound.setVolume(0, (value = Sound.volumes[0]) - 20 < 20 ? 20 : value - 20 > 100 ? 100 : value - 20);
        }
        if (Display2.isPressed(4)) {
            int value;
            Sound.setVolume(0, (value = Sound.volumes[0]) + 20 < 20 ? 20 : value + 20 > 100 ? 100 : value + 20);
        }
    }

    /**
     * Restores pendingLevel from gameMode with the same mapping onItemSelected uses. Mode 3
     * (replay) leaves it unchanged.
     */
    private void syncLevelIndex() {
        if (gameMode == 0) {
            if (GameState.mode == 1) {
                pendingLevel = 1;
            } else {
                pendingLevel = 2;
            }
        } else if (gameMode == 1) {
            pendingLevel = 0;
        } else if (gameMode == 4) {
            pendingLevel = 3;
        } else if (gameMode == 2) {
            pendingLevel = 4;
        }
    }

    public final void handleCommand(int command) {
        // The base class handles each command first, then the cases below add menu-specific
        // actions.
        super.handleCommand(command);
        switch (command) {
            case 2:
                Application.quit();
                return;
            case 3:
                return;
            case 4:
                returnToTrack();
                return;
            // Command 5 (restart) deletes the save for pendingLevel and reopens the first menu of
            // that flow. The target stays null only for slot 0, which takes its own branch.
            case 5: {
                Screen target = null;
                switch (pendingLevel) {
                    case 0:
                        target = null;
                        break;
                    case 1:
                        updateOpponentTitle();
                        target = opponentMenu;
                        break;
                    case 2:
                        target = levelMenu;
                        break;
                    case 3:
                        target = trackScreen;
                        break;
                    case 4:
                        target = gameMenu;
                        break;
                    default:
                        break;
                }
                resetSaveMode();
                TrackScreen.reset();
                GameApp.deleteSave(pendingLevel);
                if (pendingLevel == 3) {
                    // Challenge restarts reopen the track screen in track mode 1. Plain track
                    // restarts use mode 0 in the branch below.
                    TrackScreen.trackMode = 1;
                }
                if (pendingLevel == 4) {
                    startPracticeMode();
                } else if (pendingLevel == 0) {
                    TrackScreen.trackMode = 0;
                    pushScreen(trackScreen, true);
                    showCurrent();
                } else {
                    pushScreen(target, true);
                    showCurrent();
                }
                // Sets pendingLevel again, since startPracticeMode and the pushed screens may have
                // changed gameMode.
                syncLevelIndex();
                return;
            }
            case 10:
                popScreen(true);
                return;
            case 11:
                startGame();
                return;
            case 12:
                GameApp.showMenu();
                return;
            // Commands 17 and 18 answer the start-up sound question with on or off. Then either
            // the operator message screen or the main menu opens.
            case 17:
                soundOn = true;
                Application.suspend();
                soundIcon.frame = soundOn ? 0 : 1;
                Sound.setEnabled(soundOn);
                Sound.play(0, 0, true, 0, 100);
                Sound.setVolume(0, Sound.volumes[0]);
                if (!showGetMoreGames()) {
                    showMainMenu();
                    return;
                }
                break;
            case 18:
                soundOn = false;
                soundIcon.frame = soundOn ? 0 : 1;
                Sound.setEnabled(soundOn);
                if (!showGetMoreGames()) {
                    showMainMenu();
                    return;
                }
                break;
            case 19:
                GameApp.saveSettings();
                GameApp.showScreen(mainMenu);
                return;
            case 20:
                GameApp.setGameState(2);
                return;
            case 21:
                popScreen(true);
                showResultDialog();
                return;
            case 22:
                return;
            // Commands 23 and 24 resume play. Command 23 also sets the game count, to the current
            // slot in mode 0 and to zero otherwise.
            case 23:
                GameApp.setGameState(2);
                if (GameState.mode == 0) {
                    SaveData.gameState.setCount(GameState.slot);
                } else {
                    SaveData.gameState.setCount(0);
                }
                SaveData.inMenu = false;
                syncLevelIndex();
                return;
            case 24:
                GameApp.setGameState(2);
                SaveData.inMenu = false;
                syncLevelIndex();
                return;
            case 25:
                openOperatorUrl();
                return;
            case 26:
                showMainMenu();
                break;
            default:
                break;
        }
    }

    public final void layoutScreen(int phase) {
        super.layoutScreen(phase);
        switch (phase) {
            case 0:
                // Each layout phase animates by screen type: lists animate every item, text views
                // animate as a whole, and the other screens only set bounds.
                if (current instanceof ItemList) {
                    ItemList list;
                    (list = (ItemList) current).layout();
                    for (int i = 0; i < list.items.size(); i++) {
                        MenuItem item;
                        animate(item = (MenuItem) list.items.elementAt(i), 18, 75, 250);
                    }
                    setBounds(1, 325);
                } else if ((current instanceof Actor) || (current instanceof TextBlock)) {
                    animate(current, 24, 0, 500);
                    setBounds(1, 500);
                } else if (current == scoreTableLayout) {
                    setBounds(1, 0);
                } else if (current == helpScreen) {
                    setBounds(1, 800);
                } else {
                    setBounds(1, 0);
                }
                break;
            case 1:
                break;
            case 2:
                // In this phase every item except the selected one animates.
                if (current instanceof ItemList) {
                    ItemList list;
                    (list = (ItemList) current).layout();
                    if (list.selected <= list.items.size() - list.selected) {
                        list.items.size();
                    }
                    int placed = 0;
                    for (int i = 0; i < list.items.size(); i++) {
                        MenuItem item = (MenuItem) list.items.elementAt(i);
                        if (list.selected != i) {
                            animate(item, 34, 75, 250);
                        }
                    }
                    setBounds(1, 325);
                } else {
                    setBounds(1, 0);
                }
                break;
            case 3:
                if (current instanceof ItemList) {
                    ItemList list;
                    (list = (ItemList) current).layout();
                    for (int i = 0; i < list.items.size(); i++) {
                        MenuItem item;
                        animate(item = (MenuItem) list.items.elementAt(i), 34, 75, 250);
                    }
                    setBounds(1, 325);
                } else if ((current instanceof Actor) || (current instanceof TextBlock)) {
                    animate(current, 40, 0, 500);
                    setBounds(1, 500);
                } else if (current == scoreTableLayout) {
                    setBounds(1, 0);
                } else {
                    setBounds(1, 0);
                }
                break;
            default:
                break;
        }
    }

    public final void showLoadingScreen() {
        // While the title background is shown, the prompt blinks and any key moves on. The key
        // test is skipped while the display is paused.
        if (backgroundImage != null) {
            animTicks += Application.frameDelta;
            if (animTicks > 1000) {
                animTicks -= 1000;
            }
            if (Display2.isPressed(1048575) && !Display2.paused) {
                backgroundImage = null;
                GameApp.showMenu();
                Display2.clearKeys();
                // The state is set to 1 before the sound question, so the dialog's answers arrive
                // in the menu state.
                GameApp.gameState = 1;
                showMessage("" + Text.getString(112) + "", 17, 18, true);
                animate(titleIcon, 20, 250, 500);
            }
        } else {
            GameApp.gameState = 1;
            showMessage("" + Text.getString(112) + "", 17, 18, true);
            animate(titleIcon, 20, 250, 500);
        }
    }

    public final boolean isPausable() {
        // Background panning stops while the track screen is running.
        if (current == trackScreen && TrackScreen.isRunning()) {
            return false;
        }
        return true;
    }

    public final void paintBackground(Graphics graphics) {
        if (backgroundImages[0] != null) {
            // In track phase 10, the single background image is drawn still instead of the layers.
            if (backgroundImage != null && TrackScreen.phase == 10) {
                graphics.drawImage(backgroundImage, 0, 0, 20);
                return;
            }
            if (isPausable()) {
                scrollOffset += Application.speedFactor;
            }
            // Ping-pong scroll position in 16.16 fixed point
            int offset;
            // scrollOffset/32 is kept to 16 bits and doubled, and values above 65536 are
            // reflected, so the pan goes back and forth between 0 and 1.0 in 16.16. For example,
            // 49152 doubles to 98304 and reflects to 32768 (0.5).
            if ((offset = scrollOffset / 32 < 0 ? -(scrollOffset / 32) & 0xffff : (scrollOffset / 32 & 0xffff) * 2) > 65536) {
                offset = 65536 - (offset - 65536);
            }
            // Layers are drawn from last to first. Each one moves by the offset times its extra
            // width. For example, a 480-pixel image on a 240-pixel screen at 0.5 moves 120 pixels
            // left.
            for (int i = backgroundImages.length - 1; i >= 0; i--) {
                int span = offset * (backgroundImages[i].getWidth() - Display2.width);
                graphics.drawImage(backgroundImages[i], -(span < 0 ? -(-span >> 16) : span >> 16), backgroundY[i], 20);
            }
            return;
        }
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
            return;
        }
        paintFallbackBackground(graphics);
    }

    public final void paintScreen(Graphics graphics) {
        // State 1 paints the menu (background, selection marker, layout, soft keys). State 0
        // paints the title with banners and the prompt. State 2 paints only the current screen.
        if (GameApp.gameState == 1 && barImage != null) {
            paintBackground(graphics);
            // The marker is drawn only when the current screen is an ItemList, whatever the other
            // comparisons give.
            if (((current != null && (current instanceof ItemList)) || current == creditsTextScreen || current == aboutScreen
                    || current == scoreTableLayout || current == creditsScreen || current == legalScreen
                    || current == statsLayout || current == placeholderBlock) && (current instanceof ItemList)) {
                paintItems(graphics, (ItemList) current);
            }
            menuLayout.paint(graphics);
            paintMenuText(graphics);
        } else if (GameApp.gameState == 0) {
            super.paintScreen(graphics);
            // Banners are painted from index 2 down to 0 and then index 3 on top. Only banner 0 is
            // checked, so the others are expected to be loaded together with it.
            if (menuBanners[0] != null) {
                for (int i = 0; i < 3; i++) {
                    menuBanners[2 - i].paint(graphics);
                }
                menuBanners[3].paint(graphics);
            }
            // Drawn only in the upper half of each 1000 ms cycle, which makes the prompt blink. It
            // is centred at the bottom edge.
            if (animTicks > 500) {
                short height = baseFont.height();
                short width = baseFont.stringWidth("" + Text.getString(6) + "");
                baseFont.drawString(graphics, "" + Text.getString(6) + "", (Display2.width - width) / 2, Display2.height - height, Display2.textColour);
            }
        } else if (GameApp.gameState == 2) {
            current.paint(graphics);
        }
    }

    public final void paintFallbackBackground(Graphics graphics) {
        // A picture flagged as dirty resets the clip to cover the whole screen before the gradient
        // rows are drawn.
        if (Picture.dirty) {
            graphics.setClip(0, 0, Display2.width * 2, Display2.height * 2);
            Picture.dirty = false;
        }
        for (int i = 0; i < Display2.height; i++) {
            int ratio;
            // Each row blends two fixed colours by its position i / height in 16.16. Row 0 gets 0,
            // and the middle row of a 320-row screen gets 32768.
            graphics.setColor(ShapeRenderer.blendColor(ratio = (int) (((long) (i < 0 ? -(-i << 16) : i << 16) << 16) / (Display2.height < 0 ? -(-Display2.height << 16) : Display2.height << 16)), 666411, 438924));
            graphics.fillRect(0, 0 + i, Display2.width, 1);
        }
    }

    public final void paintItems(Graphics graphics, ItemList list) {
        // The selected item must be a MenuBar and the selection must be a valid index.
        paintPulse(graphics, (MenuBar) list.items.elementAt(list.selected));
    }

    public final void paintPulse(Graphics graphics, MenuBar bar) {
        // Each frame lasts 65536 / frameCount of accumulated speed. With 4 frames, the marker
        // advances after 16384.
        pulseTimer += Application.speedFactor;
        if (pulseTimer > 65536 / chalkImage.frameCount) {
            pulseTimer -= 65536 / chalkImage.frameCount;
            pulseFrame = (pulseFrame + 1) % chalkImage.frameCount;
        }
        // The marker sits just left of the selected bar, one scaled pixel away, and is centred on
        // the bar vertically.
        int x = bar.bounds.left - chalkImage.frameWidth(0) - Display2.scaledPixels(1);
        int y = bar.bounds.top - (chalkImage.frameHeight(0) - bar.bounds.height) / 2;
        chalkImage.drawFrame(graphics, pulseFrame, x, y);
    }

    public final void paintMenuText(Graphics graphics) {
        // Mode picks the stick frame: 0 while volume is selected, 2 for ordinary screens, 3 for
        // scrollable text, and -1 to draw none.
        int mode = -1;
        short top = titleBar.bounds.top;
        if (current != null && (current instanceof ItemList)) {
            ItemList list;
            if ((list = (ItemList) current) == settingsMenu) {
                if (list.getSelected() == volumeItem) {
                    mode = 0;
                } else {
                    mode = 2;
                }
            } else {
                mode = 2;
            }
        }
        if (current != null && ((current instanceof Actor) || current == trackScreen)) {
            Actor actor;
            if (current == trackScreen) {
                actor = TrackScreen.car;
            } else {
                actor = (Actor) current;
            }
            // Frame 3 is used only when the text is taller than its view and can scroll.
            if (actor.body.contentBounds.height > actor.bounds.height) {
                mode = 3;
            } else {
                mode = 2;
            }
        }
        if (current == pauseScreen) {
            // A one-answer dialog gets a single label. A two-answer dialog labels both keys.
            if (dialogResult == -1) {
                drawOption(graphics, 0, "" + Text.getString(120) + "", top, footerHeight, 0, 0);
            } else {
                drawOption(graphics, 0, "" + Text.getString(123) + "", top, footerHeight, 0, 0);
                drawOption(graphics, 1, "" + Text.getString(124) + "", top, footerHeight, 0, 1);
            }
        } else {
            if (current == trackScreen || current == helpScreen) {
                // Mask 4 always shows both keys. Other masks show key 0 for bit 2 and key 1 for
                // bit 1.
                if (softKeyMask == 4) {
                    drawOption(graphics, 0, "" + Text.getString(120) + "", top, footerHeight, 0, 0);
                    drawOption(graphics, 1, "" + Text.getString(121) + "", top, footerHeight, 0, 2);
                } else {
                    if ((softKeyMask & 2) != 0) {
                        drawOption(graphics, 0, "" + Text.getString(120) + "", top, footerHeight, 0, 0);
                    }
                    if ((softKeyMask & 1) != 0) {
                        drawOption(graphics, 1, "" + Text.getString(121) + "", top, footerHeight, 0, 2);
                    }
                    if (mode == -1) {
                        mode = 2;
                    }
                }
            } else {
                if (current == resultsScreen) {
                    drawOption(graphics, 0, "" + Text.getString(128) + "", top, footerHeight, 0, 0);
                    drawOption(graphics, 1, "" + Text.getString(130) + "", top, footerHeight, 0, 1);
                } else {
                    if (current == replayMenu) {
                        if (savingReplay) {
                            drawOption(graphics, 0, "" + Text.getString(120) + "", top, footerHeight, 0, 0);
                            drawOption(graphics, 1, "" + Text.getString(125) + "", top, footerHeight, 0, 2);
                        } else {
                            drawOption(graphics, 0, "" + Text.getString(120) + "", top, footerHeight, 0, 0);
                            drawOption(graphics, 1, "" + Text.getString(121) + "", top, footerHeight, 0, 2);
                        }
                    } else {
                        if ((softKeyMask & 1) != 0) {
                            drawOption(graphics, 1, "" + Text.getString(121) + "", top, footerHeight, 0, 2);
                        }
                        // The left label needs bit 2 and is hidden while volume is selected.
                        // confirmMode switches its text.
                        if ((softKeyMask & 2) != 0 && (mode == -1 || mode == 2)) {
                            if (confirmMode) {
                                drawOption(graphics, 0, "" + Text.getString(120) + "", top, footerHeight, 0, 0);
                            } else {
                                drawOption(graphics, 0, "" + Text.getString(122) + "", top, footerHeight, 0, 0);
                            }
                        }
                    }
                }
            }
        }
        if (mode != -1 && stickImage != null) {
            int y;
            // The stick is centred between the bar top and the screen bottom, but never placed
            // below the screen, and centred horizontally.
            int clamped = (y = top + (Display2.height - top - stickImage.frameHeight(mode)) / 2) < Display2.height - stickImage.frameHeight(mode) ? y : Display2.height - stickImage.frameHeight(mode);
            stickImage.drawFrame(graphics, mode, (Display2.width - stickImage.frameWidth(mode)) / 2, clamped);
        }
    }

    public final int findSlotByName(String name) {
        for (int i = 0; i < slotUsed; i++) {
            // The match ignores letter case and checks only the stored name's length, so a stored
            // "BOB" also matches "BOBBY". Only used entries are searched.
            if (name.regionMatches(true, 0, slotNames[i], 0, slotNames[i].length())) {
                return i;
            }
        }
        return -1;
    }

    public final int findWorstSlot() {
        int worst;
        int worstScore;

        // While fewer than five entries are used, the next free index is returned.
        if (slotUsed < 5) {
            return slotUsed;
        }
        worst = 0;
        // Picks the lowest score; on a tie the earliest slot wins. The search starts from slot 0,
        // so a slot is always returned.
        worstScore = slotScores[0];
        for (int i = 0; i < slotUsed; i++) {
            if (slotScores[i] < worstScore) {
                worst = i;
                worstScore = slotScores[i];
            }
        }
        return worst;
    }

    public final void saveScore(String name, int score, int count) {
        int found;
        // A known name adds to its totals. A new name fills the next free entry or replaces the
        // lowest score, and slotUsed grows up to 5.
        if ((found = findSlotByName(name)) == -1) {
            int slot = findWorstSlot();
            slotScores[slot] = score;
            slotCounts[slot] = count;
            slotNames[slot] = name;
            slotUsed = slotUsed + 1 < 5 ? slotUsed + 1 : 5;
        } else {
            slotScores[found] += score;
            slotCounts[found] += count;
        }
    }

    /**
     * Writes the lock mask, the locked flag, the seven lifetime stats, two result names, the used
     * player entries and the volume, in the order readState expects. An exception prints its trace
     * and the rest is skipped.
     */
    public final void writeState(DataOutputStream stream) {
        try {
            for (int i = 0; i < lockBits.length; i++) {
                stream.writeInt(lockBits[i]);
            }
            stream.writeBoolean(levelsLocked);
            for (int i = 0; i < 7; i++) {
                stream.writeInt(SaveData.cellTable[2][i]);
            }
            stream.writeUTF(ResultsScreen.names[0]);
            stream.writeUTF(ResultsScreen.names[1]);
            stream.writeInt(slotUsed);
            for (int i = 0; i < slotUsed; i++) {
                stream.writeUTF(slotNames[i]);
                stream.writeInt(slotScores[i]);
                stream.writeInt(slotCounts[i]);
            }
            stream.writeInt(Sound.volumes[0]);
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
    }

    public final void readState(DataInputStream stream) throws IOException {
        try {
            for (int i = 0; i < lockBits.length; i++) {
                lockBits[i] = stream.readInt();
            }
            levelsLocked = stream.readBoolean();
            for (int i = 0; i < 7; i++) {
                SaveData.cellTable[2][i] = stream.readInt();
            }
            ResultsScreen.names[0] = stream.readUTF();
            ResultsScreen.names[1] = stream.readUTF();
            // Only the stored number of player entries is read back. The entries after them keep
            // their current values.
            slotUsed = stream.readInt();
            for (int i = 0; i < slotUsed; i++) {
                slotNames[i] = stream.readUTF();
                slotScores[i] = stream.readInt();
                slotCounts[i] = stream.readInt();
            }
            int volume = stream.readInt();
            // soundOn is not stored, so the icon is set from the current flag. The icon may still
            // be null if this runs before updateMenuText.
            if (soundIcon != null) {
                soundIcon.frame = soundOn ? 0 : 1;
            }
            Sound.setVolume(0, volume);
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
    }
}
