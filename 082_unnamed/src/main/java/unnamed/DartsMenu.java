/*
 * Runs the game's front end: it loads fonts and menu images, builds a fixed set of menus and text
 * panels, reacts to selections and numbered commands, and paints the title screen, the menus and
 * the soft-key bar. The framework drives it through update, paint, onScreenShown, onItemSelected
 * and handleCommand. A selection path goes from player count to mode to an optional tournament,
 * and then into prepareGame, which switches GameApp to state 2. Progress is kept in static fields
 * shared with other classes and saved by saveState and loadState. Application properties can add
 * an extra menu entry that opens a URL.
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

/**
 * Expects a single instance. The constructor publishes it in instance, and nearly all state is
 * static, so menus, masks and images are shared by every caller. Screen, background and soft-key
 * state such as currentScreen, background and screenFlags comes from the superclass.
 */
public final class DartsMenu extends Fonts {
    public static DartsMenu instance;
    /**
     * When true, onScreenShown changes the soft keys of the message and credits screens, and
     * fillCredits adds an extra line.
     */
    public static boolean gameComplete = false;
    /**
     * Set from 0 to 5 in onItemSelected. Values 0 to 4 also index modeNames, which names each
     * mode's saved-game record store.
     */
    public static int selectedMode = 0;
    /**
     * Set to 0, 1 or 2 by the three tournament entries. saveState writes it first.
     */
    public static int matchIndex = 0;
    /**
     * Bit n is set for match n by setUnlocked. Because the mask is held in a byte, only indexes 0
     * to 7 map to its bits.
     */
    public static byte unlockedMask = 0;
    /**
     * Bit n marks match n through setCompleted. The constructor sets bit 0, and handleCommand and
     * paint read bits 0 to 2 for the tournament entries.
     */
    public static byte completedMask = 0;
    /**
     * Set by command 9 and cleared by command 10, each time just before the main menu is shown.
     */
    public static boolean resumeFlag = false;
    /**
     * Record store names, one per mode. Their order must match selectedMode values 0 to 4 because
     * handleCommand and onItemSelected index this array with it.
     */
    public static final String[] modeNames = {"QuickMatch", "Tournament", "ATC", "Killer", "Cricket"};
    public static MenuEntry startItem;

    /**
     * Each screen is built once as a static object. loadAssets later gives them all the same
     * vertical band and fills the menus with entries.
     */
    public static Menu mainMenu = new Menu();
    private static Menu optionsMenu = new Menu();
    private static Menu helpMenu = new Menu();
    private static Menu spareMenu = new Menu();
    private static Menu playerCountMenu = new Menu();
    private static Menu gameModeMenu = new Menu();
    private static Menu tournamentMenu = new Menu();
    private static ScoreScreen scoreScreen = new ScoreScreen();
    private static MessageBox controlsPanel = new MessageBox();
    private static MessageBox gameModesPanel = new MessageBox();
    private static MessageBox gameRulesPanel = new MessageBox();
    private static MessageBox aboutPanel = new MessageBox();
    public static CreditsPanel creditsPanel = new CreditsPanel();
    /**
     * Image groups stay null until loadAssets runs. paint checks menuBar before drawing any menu,
     * so nothing menu-related is drawn early.
     */
    public static ImageGroup menuBar;
    public static ImageGroup menuTitle;
    public static ImageGroup leftArrow;
    public static ImageGroup rightArrow;
    public static ImageGroup dartFlight;
    public static ImageGroup dartTip;
    public static ImageGroup mesh;
    public static ImageGroup vegasBanner;
    public static ImageGroup ukOpenBanner;
    public static ImageGroup worldBanner;
    private static ImageGroup trophyOverlay;
    private static MenuEntry optionsItem;
    private static MenuEntry helpItem;
    private static MenuEntry quitItem;
    public static MenuEntry continueItem;
    public static MenuEntry restartItem;
    private static MenuEntry controlsItem;
    private static MenuEntry howToPlayItem;
    private static MenuEntry gameRulesItem;
    private static MenuEntry creditsItem;
    public static MenuEntry moreGamesItem; // the operator link menu item

    public static int operatorMode; // 0 = disabled, 1 = open URL then quit, 2 = open URL, 3 = message only
    public static String operatorUrl; // URL to launch when the operator link is invoked
    public static String operatorPrompt; // prompt shown before opening the URL
    public static String operatorLogo; // operator logo image, only loaded in mode 3
    public static String operatorMessage; // message shown together with the URL
    public static String operatorMenuName; // label of the operator menu item
    /**
     * findBreak searches for all three characters and takes the earliest match found.
     */
    public String[] urlBreakChars = {"/", "?", "."}; // characters to use as 'natural' word breaks in the URL string
    private static MenuEntry aboutItem;
    private static MenuEntry oneItem;
    private static MenuEntry twoItem;
    private static MenuEntry threeItem;
    private static MenuEntry fourItem;
    private static MenuEntry quickMatchItem;
    private static MenuEntry tournamentItem;
    private static MenuEntry clockTurboItem;
	private static MenuEntry killerItem;
	private static MenuEntry cricketItem;
	private static MenuEntry photoKillerItem;
    private static MenuEntry vegasItem;
    private static MenuEntry ukOpenItem;
    private static MenuEntry worldItem;
    /**
     * Ranges from 1 to 4, chosen in the player count menu. It decides whether a saved game is
     * looked for and feeds ScoreScreen.scoreMode and the game's player setup.
     */
    public static int playerCount = 1;
    /**
     * update flips this each time idleTimer passes 500. It picks arrow frame 0 or 1 in
     * paintCenteredLabel.
     */
    public static boolean blinkOn;
    /**
     * Banks loaded by loadAssets. resumeScreen reloads everything in menuImages after
     * releaseScreen.
     */
    public static ImageBank menuImages;
    public static ImageBank menubarImages;
    public static ImageBank bannerImages;
    public static BitmapFont hudFont;
    /**
     * Position of the dart flight animation, with the frame number in the upper 16 bits. update
     * advances and wraps it, and paintDartCursor takes the frame from aimOffset >> 16.
     */
    private static int aimOffset;
    /**
     * Holds the top y of the menu area, copied from mainMenu.bounds.y. The other screens copy it
     * into their bounds.
     */
    public static short menuX;
    public static short menuHeight;
    /**
     * Accumulates frameTime. On the title screen it cycles below 500 to time the blinking prompt;
     * in the menus it toggles blinkOn.
     */
    private static int idleTimer = 0;

    static {
        // Entries are created once, before any instance exists. onItemSelected and handleCommand
        // tell them apart by reference, so each must remain a single shared object. Their labels
        // are attached later by createLabels, after the fonts load.
        new MenuEntry(false);
        startItem = new MenuEntry(playerCountMenu);
        optionsItem = new MenuEntry(optionsMenu);
        helpItem = new MenuEntry(helpMenu);
        quitItem = new MenuEntry(true);
        new MenuEntry(false);

        continueItem = new MenuEntry(true);
        restartItem = new MenuEntry(true);

        controlsItem = new MenuEntry(controlsPanel);
        howToPlayItem = new MenuEntry(gameModesPanel);
        gameRulesItem = new MenuEntry(gameRulesPanel);
        creditsItem = new MenuEntry(creditsPanel);

        // The link entry reaches the main menu only through readOperatorProperties. The mode
        // starts at 0, so nothing is offered until the properties enable it.
        moreGamesItem = new MenuEntry(true);
        operatorMode = 0;

        operatorUrl = null;
        operatorPrompt = null;
        operatorLogo = null;
        operatorMessage = null;
        operatorMenuName = null;

        aboutItem = new MenuEntry(aboutPanel);
        oneItem = new MenuEntry(gameModeMenu);
        twoItem = new MenuEntry(gameModeMenu);
        threeItem = new MenuEntry(gameModeMenu);
        fourItem = new MenuEntry(gameModeMenu);
        quickMatchItem = new MenuEntry(true);
        tournamentItem = new MenuEntry(true);
        clockTurboItem = new MenuEntry(true);
		killerItem = new MenuEntry(true);
		cricketItem = new MenuEntry(true);
		photoKillerItem = new MenuEntry(true);
        vegasItem = new MenuEntry(true);
        ukOpenItem = new MenuEntry(true);
        worldItem = new MenuEntry(true);
    }

    /**
     * Tests bit index of unlockedMask; for example, index 2 tests the value 4.
     */
    public static final boolean isUnlocked(int index) {
        return (unlockedMask & (1 << index)) != 0;
    }

    public static final void setUnlocked(int match) {
        // ORs the bit in and narrows the result back to a byte. Setting a bit that is already set
        // changes nothing. For example, mask 1 with match 1 becomes 3.
        unlockedMask = (byte)(unlockedMask | (1 << match));
    }

    public static final boolean isCompleted(int match) {
        // Same bit test as isUnlocked, applied to completedMask.
        return (completedMask & (1 << match)) != 0;
    }

    public static final void setCompleted(int match) {
        // ORs bit match into completedMask, so repeated calls are harmless.
        completedMask = (byte)(completedMask | (1 << match));
    }

    /**
     * In modes 1 and 2 with a non-empty prompt, it opens a message box whose codes 12 and 4 match
     * handleCommand's URL-opening and do-nothing cases, then replaces the box text with the
     * prompt. Without a prompt it shows the URL text directly. Mode 3 only shows the text, and
     * mode 0 does nothing.
     */
    private void onOperatorSelected() {
        switch(operatorMode) {
            case 1:
            case 2:
                if (operatorPrompt != null && operatorPrompt.length() != 0) {
                    // The box is opened with empty text and then cleared and refilled, so the
                    // prompt is laid out in textFont.
                    showMessage("", 12, 4, true);
                    messageBox.clear();
                    messageBox.addText(textFont, operatorPrompt);
                    messageBox.show();
                } else {
                    showOperatorMessage(false);
                }
                break;
            case 3:
                showOperatorMessage(false);
                break;
        }
    }

    /**
     * Reached through command 12. On success, mode 1 exits through command 3 and mode 2 stays in
     * the menu. On failure, the message and URL are shown only when a non-empty operator message
     * exists; otherwise nothing visible happens.
     */
    private void connectOperatorUrl() {
        try {
            System.out.println("Attempting to connect to: " + operatorUrl);
            if (openUrl(operatorUrl)) {
                if (operatorMode == 1) { // connected ok, quit now
                    System.out.println("Connected OK, quitting...");
                    handleCommand(3);
                }
            } else if (operatorMessage != null && operatorMessage.length() != 0) { // failed, show the operator message
                System.out.println("Failed to connect, showing error message...");
                showOperatorMessage(false);
            }
        } catch (Exception e) {
            System.out.println("Exception reading app property: " + e);
            handleCommand(3);
        }
    }

    /**
     * Decides operatorMode from the application properties, then loads the strings and adds the
     * menu entry. loadAssets calls it between adding About and Quit, so the link entry sits just
     * above Quit.
     */
    private void readOperatorProperties() {
        // check for new operator settings
        String modeStr = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode");
        if (modeStr != null) {
            // Digits are tested as substrings in the order 0, 1, 2, 3. A value such as 21
            // therefore gives mode 1, and anything containing 0 disables the link. A value with no
            // digit leaves the mode unchanged.
            if (modeStr.indexOf("0") != -1) {
                operatorMode = 0;
            } else if (modeStr.indexOf("1") != -1) {
                operatorMode = 1;
            } else if (modeStr.indexOf("2") != -1) {
                operatorMode = 2;
            } else if (modeStr.indexOf("3") != -1) {
                operatorMode = 3;
            }
        } else { // otherwise check whether GameLinkEnabled is set
            // Only consulted when Operator-Mode is absent. Any of the three spellings of true,
            // found as a substring, selects mode 2; any other value leaves the mode as it was.
            String gameLinkEnabled = ((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled");
            if (gameLinkEnabled != null &&
                    (gameLinkEnabled.indexOf("TRUE") != -1 ||
                    gameLinkEnabled.indexOf("True") != -1 ||
                    gameLinkEnabled.indexOf("true") != -1)) {
                operatorMode = 2;
            }
        }

        if (operatorMode != 0) {
            loadOperatorStrings();
            // Falls back to a bundled image name when no logo property is set.
            operatorLogo = getLocalizedProperty("Operator-Logo");

            if (operatorLogo == null) {
                operatorLogo = "gmg.png";
            }

            // Mode 3 shows the logo as the full background. Memory is freed first, and a failed
            // load clears operatorLogo.
            if (operatorMode == 3) {
            	// load the logo as the background image
            	Application.freeMemory();
                loadBackground("/" + operatorLogo);
                if (background == null) {
                    operatorLogo = null;
                }
            }

            // add the operator menu item
            if (operatorMode == 1 || operatorMode == 2) {
                // Modes 1 and 2 need both a label and a URL. If either is missing or empty, the
                // link is switched off and the entry is never added.
                if (operatorMenuName == null || operatorUrl == null ||
                        operatorMenuName.length() == 0 || operatorUrl.length() == 0) {
                    System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                    operatorMode = 0;
                    return;
                }
                // A fresh label is built here because loadOperatorStrings only refreshes an entry
                // that already has content.
                moreGamesItem.content = new TextLabel(textFont, operatorMenuName);
                mainMenu.addItem(moreGamesItem);
            }
        }
    }

    /**
     * Returns the lowest index of any break character strictly after startPos, or -1 when none
     * remains. For AB/CD.EF searched from 0, the slash is at 2 and the dot at 5, so 2 is returned;
     * a call from 2 then returns 5. startPos itself is never returned, so repeated calls always
     * move forward.
     */
    private int findBreak(String text, int startPos) {
        int bestBreak = -1;
        int index = -1;

        for (int i = 0; i < urlBreakChars.length; ++i) {
            if ((index = text.indexOf(urlBreakChars[i], startPos + 1)) != -1) {
                if (index < bestBreak || bestBreak == -1) {
                    bestBreak = index;
                }
            }
        }

        return bestBreak;
    }

    /**
     * Copies the string, replacing each backslash, u and four hex digits with the single char they
     * encode. A backslash not followed by u, or with fewer than six characters left, is copied
     * unchanged. Non-hex digits make parseInt throw NumberFormatException, which
     * getLocalizedProperty turns into null.
     */
    private String unescapeUnicode(String str) {
        // turns \\uXXXX sequences into characters
        String result;
        int len = str.length();
        int i = 0;
        StringBuffer buffer = new StringBuffer();

        while (i < len) {
            char ch = str.charAt(i);
            // Testing i + 6 > len first keeps the substring below within range.
            if (ch != '\\' || i + 6 > len || str.charAt(i + 1) != 'u') {
                buffer.append(ch);
                ++i;
                continue;
            }

            String hex = str.substring(i + 2, i + 6);

            ch = (char)Integer.parseInt(hex, 16);
            buffer.append(ch);
            i += 6;
        }

        result = buffer.toString();
        return result;
    }

    /**
     * Tries the -en variant, then -gn, then the bare name. For Operator-URL the keys tried are
     * Operator-URL-en, Operator-URL-gn and Operator-URL. Returns null when none exists or any step
     * throws.
     */
    private String getLocalizedProperty(String propertyName) {
        String propertyString;
        String baseString;

        try {
            // check the localized properties first
            baseString = ((MIDlet) Application.midlet).getAppProperty(propertyName + "-" + "en");
            if (baseString == null) {
                baseString = ((MIDlet) Application.midlet).getAppProperty(propertyName + "-gn");
            }
            // fallback to default
            if (null == baseString) {
                baseString = ((MIDlet) Application.midlet).getAppProperty(propertyName);
            }

            if (null == baseString) {
                return null;
            } else {
                // unescape any UNICODE characters (if any)
            	propertyString = unescapeUnicode(baseString);
            }
            return propertyString;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the URL, prompt, message and menu label, with GameUrl and GameLinkName as fallbacks
     * for the URL and the label. The prompt, message and label are upper-cased; the URL keeps its
     * case here. It runs from createLabels and again from readOperatorProperties, and any failure
     * reports error 4.
     */
    private void loadOperatorStrings() {
        try {
            operatorUrl = getLocalizedProperty("Operator-URL");
            if (null == operatorUrl) {
                operatorUrl = getLocalizedProperty("GameUrl");
            }
            operatorPrompt = getLocalizedProperty("Operator-Prompt");
            if (operatorPrompt != null) {
                operatorPrompt = operatorPrompt.toUpperCase();
            }
            operatorMessage = getLocalizedProperty("Operator-Message");
            if (operatorMessage != null) {
                operatorMessage = operatorMessage.toUpperCase();
            }
            operatorMenuName = getLocalizedProperty("Operator-Menu");
            if (operatorMenuName == null) {
                operatorMenuName = getLocalizedProperty("GameLinkName");
            }
            if (operatorMenuName != null) {
                operatorMenuName = operatorMenuName.toUpperCase();
            }

            // The label is rebuilt only when the entry already has content, that is, after
            // readOperatorProperties has set it up. This lets a second call pick up the new text.
            if (moreGamesItem.content != null) {
                moreGamesItem.content = new TextLabel(textFont, operatorMenuName);
            }
        } catch (Exception e) {
        	Application.reportError(4);
        }
    }

    /**
     * Shows the optional operator message, a blank line, then the upper-cased URL wrapped for
     * smallFont. justCancelled selects code 13, which returns to the main menu, instead of code 4.
     * Any exception, such as one from a null URL, is swallowed, and then nothing is shown.
     */
    private void showOperatorMessage(boolean justCancelled) {
        try {
            String longString = operatorUrl.toUpperCase();
            String text = "";

            // break the URL into lines that fit the screen width
            while (longString != null) {
                int split = -1;

                int index = findBreak(longString, 0);
                // Greedy wrapping: it keeps the furthest break whose prefix is still narrower than
                // the screen width minus a scaled 16-pixel margin.
                while (index != -1 && smallFont.stringWidth(longString.substring(0, index)) < Display.width - Display.scale(16)) {
                    split = index;
                    index = findBreak(longString, index);
                }
                // The remaining text is appended whole when it already fits, or when no break
                // position fits at all.
                if (split == -1 || smallFont.stringWidth(longString) <= Display.width - Display.scale(16)) {
                    text = text + longString;
                    longString = null;
                } else {
                    // Keeps the break character on the current line and appends a space where the
                    // message layout can wrap. For example, A/BCD split at index 1 yields A/
                    // followed by BCD on the next pass.
                    text = text + longString.substring(0, split + 1) + " ";
                    longString = longString.substring(split + 1, longString.length());
                }
            }
            showMessage((operatorMessage != null ? operatorMessage + "\n\n" : "") + text, justCancelled ? 13 : 4, -1, true);
        } catch (Exception e) {}
    }

    /**
     * Returns true whenever platformRequest returns without throwing. ConnectionNotFoundException
     * and any other exception are printed, and false is returned.
     */
    public static final boolean openUrl(String url) {
    	try {
    		((MIDlet) Application.midlet).platformRequest(url);
    		return true;
    	} catch (ConnectionNotFoundException cnf) {
    		System.out.println(cnf.toString());
        } catch (Exception ex) {
        	System.out.println(ex.toString());
        }
    	return false;
    }

    /**
     * Publishes itself in instance and marks match 0 completed. This keeps the first tournament
     * entry from being painted LOCKED.
     */
    public DartsMenu() {
        DartsMenu.instance = this;
        setCompleted(0);
    }

    /**
     * Must run after construction and before any menu is shown. Fonts load first because the
     * labels need them. Then the images load, the shared layout band is derived from image
     * heights, and the menus are filled in display order.
     */
    public final void loadAssets() {
        ImageBank imgFont = new ImageBank("/smallfont.is", true);
        smallFont = new BitmapFont(imgFont, "smallfont");
        smallFont.spacing = -2;
        textFont = new BitmapFont(smallFont);
        textFont.spacing = -2;

        imgFont = new ImageBank("/mediumfont.is", true);
        // A missing medium font group falls back to the small font. hudFont in turn falls back to
        // mediumFont, which may itself be the small font.
        if (imgFont.getGroup("mediumfont") != null) {
            mediumFont = new BitmapFont(imgFont, "mediumfont");
            mediumFont.offsetX = 0;
            mediumFont.offsetY = 0;
            mediumFont.spacing = -1;
        } else {
        	mediumFont = smallFont;
        }

        imgFont = new ImageBank("/hudfont.is", true);
        if (imgFont.getGroup("hudfont") != null) {
        	hudFont = new BitmapFont(imgFont, "hudfont");
            hudFont.spacing = -1;
        } else {
        	hudFont = mediumFont;
        }

        menubarImages = new ImageBank("/menubars.is", true);
        menuBar = menubarImages.getGroup("bar");
        menuTitle = ImageGroup.loadImage("/menu-title_00.png");
        menuImages = new ImageBank("/menu.is", true);
        buttonIcon = menuImages.getGroup("button-icon");
        leftArrow = menuImages.getGroup("left-tri");
        rightArrow = menuImages.getGroup("right-tri");
        dartFlight = menuImages.getGroup("dart-flight");
        dartTip = menuImages.getGroup("dart-tip");
        mesh = menuImages.getGroup("mesh");
        trophyOverlay = menuImages.getGroup("trophy-overlay");
        new ImageIndicator(leftArrow, 0);
        new ImageIndicator(rightArrow, 0);
        bannerImages = new ImageBank("/banners.is", true);
        vegasBanner = bannerImages.getGroup("banner-vegas");
        ukOpenBanner = bannerImages.getGroup("banner-ukopen");
        worldBanner = bannerImages.getGroup("banner-world");

        // Layout reads loaded image heights, so it must come after the image loads.
        Application.freeMemory();
        menuHeightPx = menuBar.getHeight(0);
        // The menu band starts below the title image plus one medium-font line plus
        // Display.scaleY(0), and ends above the menu bar. For example, a title of 40 and a line of
        // 12 give a top of 52 plus that scaled term. A screen of 320 with a bar of 20 then gives a
        // height of 248 minus the same term.
        mainMenu.bounds.y = (short)(menuTitle.getHeight(0) + mediumFont.lineHeight() + Display.scaleY(0));
        mainMenu.bounds.height = (short)(Display.height - mainMenu.bounds.y - menuHeightPx);
        menuX = mainMenu.bounds.y;
        menuHeight = mainMenu.bounds.height;
        // Every other menu, panel and the score screen share this band, so switching screens keeps
        // the same frame.
        DartsMenu.gameModesPanel.bounds.y = DartsMenu.controlsPanel.bounds.y = DartsMenu.aboutPanel.bounds.y = DartsMenu.optionsMenu.bounds.y = DartsMenu.helpMenu.bounds.y = menuX;
        DartsMenu.gameModesPanel.bounds.height = DartsMenu.controlsPanel.bounds.height = DartsMenu.aboutPanel.bounds.height = DartsMenu.optionsMenu.bounds.height = DartsMenu.helpMenu.bounds.height = menuHeight;
        gameRulesPanel.bounds.y = menuX;
        gameRulesPanel.bounds.height = DartsMenu.menuHeight;
        playerCountMenu.bounds.y = menuX;
        playerCountMenu.bounds.height = DartsMenu.menuHeight;
        gameModeMenu.bounds.y = menuX;
        gameModeMenu.bounds.height = DartsMenu.menuHeight;
        tournamentMenu.bounds.y = menuX;
        tournamentMenu.bounds.height = DartsMenu.menuHeight;
        scoreScreen.bounds.y = menuX;
        scoreScreen.bounds.height = DartsMenu.menuHeight;
        creditsPanel.bounds.y = menuX;
        creditsPanel.bounds.height = DartsMenu.menuHeight;

        // Labels are attached before any entry is added to a menu.
        createLabels();
        mainMenu.addItem(startItem);
        mainMenu.addItem(helpItem);
        mainMenu.addItem(aboutItem);

        // A failure during operator setup is caught, so the Quit entry is still added after it.
        try {
            readOperatorProperties();
        } catch (Exception ex) {
            System.out.println("Exception in setupGetMoreGames()");
        }

        mainMenu.addItem(quitItem);
        helpMenu.addItem(controlsItem);
        helpMenu.addItem(howToPlayItem);
        helpMenu.addItem(gameRulesItem);
        helpMenu.addItem(creditsItem);
        playerCountMenu.addItem(oneItem);
        playerCountMenu.addItem(twoItem);
        playerCountMenu.addItem(threeItem);
        playerCountMenu.addItem(fourItem);
        gameModeMenu.addItem(quickMatchItem);
        gameModeMenu.addItem(tournamentItem);
        gameModeMenu.addItem(clockTurboItem);
        gameModeMenu.addItem(killerItem);
        gameModeMenu.addItem(cricketItem);
        tournamentMenu.addItem(vegasItem);
        tournamentMenu.addItem(ukOpenItem);
        tournamentMenu.addItem(worldItem);
    }

    /**
     * Gives every entry its label and sets a scroll step of 1 on the text panels. It first calls
     * loadOperatorStrings so the link label can be refreshed too. Tournament entries get banner
     * indicators with trophy overlay frame -1, which handleCommand later changes to match
     * progress.
     */
    public final void createLabels() {
        loadOperatorStrings();
        continueItem.content = new TextLabel(smallFont, "CONTINUE");
        restartItem.content = new TextLabel(smallFont, "RESTART");
        startItem.content = new TextLabel(smallFont, "START");
        optionsItem.content = new TextLabel(smallFont, "OPTIONS");
        helpItem.content = new TextLabel(smallFont, "HELP");
        quitItem.content = new TextLabel(smallFont, "QUIT");
        controlsItem.content = new TextLabel(smallFont, "CONTROLS");
        aboutItem.content = new TextLabel(smallFont, "ABOUT");
        controlsPanel.text.scrollStep = 1;
        gameModesPanel.text.scrollStep = 1;
        gameRulesPanel.text.scrollStep = 1;
        howToPlayItem.content = new TextLabel(smallFont, "HOW TO PLAY");
        gameRulesItem.content = new TextLabel(smallFont, "GAME RULES");
        creditsItem.content = new TextLabel(smallFont, "CREDITS");
        creditsPanel.scrollStep = 1;
        aboutPanel.text.scrollStep = 1;
        oneItem.content = new TextLabel(smallFont, "ONE");
        twoItem.content = new TextLabel(smallFont, "TWO");
        threeItem.content = new TextLabel(smallFont, "THREE");
        fourItem.content = new TextLabel(smallFont, "FOUR");
        quickMatchItem.content = new TextLabel(smallFont, "QUICKMATCH");
        tournamentItem.content = new TextLabel(smallFont, "TOURNAMENT");
        clockTurboItem.content = new TextLabel(smallFont, "CLOCK TURBO");
		killerItem.content = new TextLabel(smallFont, "KILLER");
		cricketItem.content = new TextLabel(smallFont, "CRICKET");
		photoKillerItem.content = new TextLabel(smallFont, "PHOTO KILLER");
        vegasItem.content = new ImageIndicator(vegasBanner, 1, trophyOverlay, -1);
        ukOpenItem.content = new ImageIndicator(ukOpenBanner, 1, trophyOverlay, -1);
        worldItem.content = new ImageIndicator(worldBanner, 1, trophyOverlay, -1);
    }

    /**
     * Stops sound and releases the old background reference before restarting sound and loading
     * the title image. screenFlags 4 sets the bit that update checks to dismiss the screen on a
     * key press.
     */
    public final void showTitleScreen() {
        Application.stopSound();
        background = null;
        Application.startSound();
        loadBackground("/title.png");
        bgColor = -1;
        screenFlags = 4;
    }

    /**
     * Counterpart of resumeScreen. It releases the current screen's resources, unloads the title
     * image and drops the background, collecting garbage before and after.
     */
    public final void releaseScreen() {
    	Application.collectGarbage();
        if (currentScreen != null) {
        	currentScreen.release();
        }

        menuTitle.unload();
        background = null;
        Application.collectGarbage();
    }

    /**
     * Reloads what releaseScreen dropped: the menu background if missing, all menu images, the bar
     * and the title. Clearing keys afterwards discards presses made while loading.
     */
    public final void resumeScreen() {
    	Application.collectGarbage();
        if (background == null) {
            loadBackground("/menu_bg.png");
        }

        menuImages.loadAll();
        if (menuBar != null) {
        	menuBar.load();
        }
        if (menuTitle != null) {
        	menuTitle.load();
        }

        Application.collectGarbage();
        Display.clearKeys();
    }

    /**
     * Pushes the main menu and sets a black fill colour for frames drawn without a background.
     */
    public final void showMainMenu() {
        pushScreen(mainMenu);
        bgColor = 0;
    }

    /**
     * Selects the first entry of any menu and sets screenFlags, where bit 1 shows BACK and bit 2
     * shows SELECT in paintMenuBar. Later checks override earlier ones, so the four text panels
     * always end with 1 and the credits with 0 or 1. Text panels are refilled every time they
     * appear. Nothing here runs in state 2.
     */
    public final void onScreenShown(Screen screen) {
        if (GameApp.state != 2) {
            if (screen instanceof Menu) {
                Menu menu = (Menu)screen;
                // Clearing the index first means each visit starts at the first entry rather than
                // the previous choice.
                menu.selectedIndex = -1;
                menu.selectFirst();
                if (menu == mainMenu) {
                    screenFlags = 2;
                } else {
                    screenFlags = 3;
                }
            }
            if (screen instanceof MessageBox || screen instanceof CreditsPanel) {
                if (gameComplete) {
                    screenFlags = 2;
                } else {
                    screenFlags = 1;
                }
            }
            if (screen instanceof ScoreScreen) {
                screenFlags = 3;
            }
            if (screen == aboutPanel || screen == controlsPanel || screen == gameModesPanel || screen == gameRulesPanel) {
                screenFlags = 1;
            }
            if (screen == creditsPanel) {
                if (gameComplete) {
                    screenFlags = 0;
                } else {
                    screenFlags = 1;
                }
                fillCredits();
            }
            if (screen == aboutPanel) {
                fillAboutText();
            }
            if (screen == controlsPanel) {
                fillControlsText();
            }
            if (screen == gameModesPanel) {
                fillGameModesText();
            }
            if (screen == gameRulesPanel) {
                fillRulesText();
            }
        }
    }

    /**
     * Clears the panel first so repeated visits do not stack text. The version comes from the
     * MIDlet-Version property; if that property were null, string concatenation would print null.
     */
    public final void fillAboutText() {
        aboutPanel.text.clear();
        aboutPanel.text.addText(smallFont,
                "\n\nPDC WORLD CHAMPIONSHIP DARTS\nV" + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
        aboutPanel.text.addText(smallFont,
                "PUBLISHED BY NORTHWIND MEDIA INC.\n\nCOPYRIGHT (C) 2008 NORTHWIND MEDIA INC.\n\nDEVELOPED BY BLUEFERN STUDIO INC.\n\n\n\n\n");
        aboutPanel.text.addText(smallFont, "WWW.BLUEFERN.EXAMPLE\n\nWWW.NORTHWIND.EXAMPLE\n\n\n\n\n");
    }

    /**
     * Rebuilt on each visit, so clearing first keeps a single copy of the key list.
     */
    public final void fillControlsText() {
        controlsPanel.text.clear();
        controlsPanel.text.addText(smallFont,
                "MOVE AIMING CURSOR UP:\n2 or up on the joystick\n\nMOVE AIMING CURSOR DOWN:\n8 or down on the joystick\n\nMOVE AIMING CURSOR LEFT:\n4 or left on the joystick\n\nMOVE AIMING CURSOR RIGHT:\n6 or right on the joystick\n\nTHROW DART:\n5 or fire on the joystick \n\n");
    }

    /**
     * Builds three sections in a fixed order after clearing: quick match, competition and
     * multiplayer.
     */
    public final void fillGameModesText() {
        String competitionText = "COMPETITION\n===========\n\nFeel like a real challenge? This is where you can enter one of the three most important international Darts competitions. You will play against all the best players on your way to becoming the world champion. Winning one will unlock the next. Can you complete them all? \n\n";
        gameModesPanel.text.clear();
        gameModesPanel.text.addText(smallFont,
                "QUICK MATCH\n===========\n\nJust got time for one quick game? Play one leg against any player.\n\n");
        gameModesPanel.text.addText(smallFont, competitionText);
        gameModesPanel.text.addText(smallFont,
                "MULTIPLAYER\n===========\n\nTake on your friends (or enemies) in head to head darts matches. 501, Killer, Clock Turbo and Cricket allow up to 4 players! Simply pass the phone between turns.\n\n");
    }

    /**
     * Replaces the panel text with one block of rules on every visit.
     */
    public final void fillRulesText() {
        gameRulesPanel.text.clear();
        gameRulesPanel.text.addText(smallFont,
                "CONFIDENCE BOOST\n\nWHEN YOU GET A SCORE OF 180, YOUR CONFIDENCE IS BOOSTED FOR THE NEXT GO, RESULTING IN IMPROVED ACCURACY!\n\n501\n\nSTARTING FROM A SCORE OF 501, A PLAYER WINS BY REDUCING HIS SCORE TO EXACTLY ZERO. THE LAST DART IN THE LEG MUST HIT EITHER A DOUBLE OR THE INNER PORTION OF THE BULLSEYE.\n\n\nCRICKET\n\nTHE GOAL OF CRICKET IS TO BE THE FIRST PLAYER TO CLOSE ALL THE CRICKET NUMBERS AND HAVE A HIGHER POINT TOTAL. CRICKET USES THE NUMBERS 15 TO 20 AND THE BULLS EYE. TO CLOSE A NUMBER, THE PLAYER MUST TO HIT IT 3 TIMES ON ONE OR MORE TURNS. HITTING THE TRIPLE WILL CLOSE A NUMBER IN ONE THROW; A SINGLE AND THE DOUBLE WILL CLOSE IT IN TWO THROWS OR THREE SINGLES WILL CLOSE IT IN THREE THROWS. THE SCOREBOARD IS USED TO KEEP TRACK OF THE HITS ON ALL THE NUMBERS.\n\nONCE A NUMBER IS OPENED, FURTHER HITS ON THE NUMBER SCORE THAT NUMBER OF POINTS (E.G. TRIPLE 20 GAINS 60 POINTS) UNTIL HIS OPPONENT ALSO HITS THAT NUMBER THREE TIMES AND CLOSES IT, THEN THAT NUMBER IS REMOVED FROM PLAY. ONCE A PLAYER HAS OPENED OR CLOSED ALL THE REQUIRED NUMBERS AND BULL AND HAS MORE POINTS THAN HIS OPPONENT THAT PLAYER WINS.\n\n\nKILLER\n\nTO BEGIN THE GAME, EACH PLAYER THROWS A DART. THE NUMBER THAT YOU HIT IS THEN YOUR NUMBER. EVERY PLAYER MUST HAVE THEIR OWN NUMBER SO IF YOU HIT A NUMBER ALREADY TAKEN, THROW AGAIN.\n\nEACH PLAYER SHOULD TRY TO HIT HIS NUMBER. ONCE YOU HAVE HIT YOUR NUMBER, YOU BECOME A KILLER. ONCE YOU ARE A KILLER, YOU THEN AIM FOR THE OTHER PLAYERS NUMBERS. EACH PLAYER HAS THREE LIVES AND ONCE YOUR NUMBER HAS BEEN HIT THREE TIMES YOU ARE OUT OF THE GAME. THE LAST PLAYER STANDING WINS. BE CAREFUL THOUGH, IF YOU HIT YOUR OWN NUMBER AFTER YOU HAVE BECOME A KILLER, YOU LOSE A LIFE, SO IT IS POSSIBLE TO KILL YOURSELF.\n\n\nCLOCK TURBO\n\nTAKE IT IN TURN TO THROW ALL 3 DARTS AT THE BOARD. THE IDEA IS TO WORK YOUR WAY FROM 1 TO 20 IN ORDER. FIRST PLAYER TO HIT THE 20 WINS. HIT A DOUBLE TO SKIP 1 NUMBER. HIT A TRIPLE TO SKIP 2 NUMBERS.\n\n");
    }

    /**
     * Rebuilt on each visit in a fixed order: blank padding, the title, the developer line, an
     * extra line when gameComplete is true, then role headings in smallFont with names in
     * mediumFont. Trailing newlines pad the end of the scroll.
     */
    public final void fillCredits() {
        creditsPanel.clear();
        creditsPanel.addText(mediumFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsPanel.addText(smallFont, "***\n\n");
        creditsPanel.addText(mediumFont, "PDC WORLD CHAMPIONSHIP DARTS\n\n");
        creditsPanel.addText(smallFont, "\n\n***\n\n\n");
        creditsPanel.addText(smallFont, "DEVELOPED BY BLUEFERN STUDIO INC");
        creditsPanel.addText(smallFont, "\n\n\n***\n\n\n\n");
        if (gameComplete) {
            creditsPanel.addText(smallFont, "$menu.help.credits.complete.well_done$\n\n");
        }
        creditsPanel.addText(mediumFont, "CREDITS\n\n\n\n");
        creditsPanel.addText(smallFont, "CODING\n\n");
        creditsPanel.addText(mediumFont, "ALEX MORGAN\nSAM TAYLOR\n\n\n\n");
        creditsPanel.addText(smallFont, "ART\n\n");
        creditsPanel.addText(mediumFont, "JORDAN BLAKE\nROBIN 'ROBBO' ELLIS\n\n\n");
        creditsPanel.addText(smallFont, "PRODUCER\n\n");
        creditsPanel.addText(mediumFont, "CASEY QUINN\n\n\n\n");
        creditsPanel.addText(smallFont, "QUALITY ASSURANCE\n\n");
        creditsPanel.addText(mediumFont, "DREW PARKER\n");
        creditsPanel.addText(smallFont, "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    }

    /**
     * Compares screen and entry references to act on a choice. In state 1, selections are ignored
     * unless menuPhase is 1. Choosing a player count hides some modes, choosing a mode looks for a
     * saved game, and choosing a tournament sets matchIndex and opens the score screen.
     */
    public final void onItemSelected(Screen screen, MenuEntry item) {
        if (menuPhase != 1 && GameApp.state == 1) {
            return;
        }

        if (item == moreGamesItem) {
            onOperatorSelected();
        }

        // Codes 3 and 4 match handleCommand's quit and do-nothing cases.
        if (screen == mainMenu && item == quitItem) {
            showMessage("ARE YOU SURE YOU WANT TO QUIT?", 3, 4, false);
        }

        // hide the game modes that don't suit the chosen number of players
        if (screen == playerCountMenu) {
            // With one player, only photo killer is hidden; with two, tournament is hidden too.
            // Three or four players hide quick match, tournament and cricket. Clock turbo and
            // killer are never hidden here.
            if (item == oneItem) {
                playerCount = 1;
                quickMatchItem.hidden = false;
                tournamentItem.hidden = false;
                photoKillerItem.hidden = true;
                cricketItem.hidden = false;
            }
            if (item == twoItem) {
                playerCount = 2;
                quickMatchItem.hidden = false;
                tournamentItem.hidden = true;
                photoKillerItem.hidden = false;
                cricketItem.hidden = false;
            }
            if (item == threeItem) {
                playerCount = 3;
                quickMatchItem.hidden = true;
                tournamentItem.hidden = true;
                photoKillerItem.hidden = false;
                cricketItem.hidden = true;
            }
            if (item == fourItem) {
                playerCount = 4;
                quickMatchItem.hidden = true;
                tournamentItem.hidden = true;
                photoKillerItem.hidden = false;
                cricketItem.hidden = true;
            }
        }

        if (screen == gameModeMenu) {
            if (item == quickMatchItem) {
                selectedMode = 0;
            } else if (item == tournamentItem) {
                selectedMode = 1;
            } else if (item == clockTurboItem) {
                selectedMode = 2;
            } else if (item == killerItem) {
                selectedMode = 3;
            } else if (item == cricketItem) {
                selectedMode = 4;
            } else if (item == photoKillerItem) {
                selectedMode = 5;
            }

            // single player games may have a saved game to resume
            boolean hasSavedGame = false;
            // Only single-player games are checked. Opening with create set to false throws
            // RecordStoreNotFoundException when the store is absent, and the catch leaves
            // hasSavedGame false.
            if (playerCount == 1) {
                try {
                    RecordStore rs;
                    if ((rs = RecordStore.openRecordStore(modeNames[selectedMode], false)) != null) {
                        hasSavedGame = true;
                        rs.closeRecordStore();
                    }
                } catch (Exception e) {}
            }

            if (hasSavedGame) {
                // Codes 5 and 6 are the pair that paintMenuBar labels NEW and RESUME, and that
                // handleCommand treats as new game and resume.
                showMessage("THERE IS A SAVED GAME. WOULD YOU LIKE TO RESUME OR START A NEW GAME?", 5, 6, false);
            } else {
                // Without a saved game, match setup starts straight away through command 16.
                handleCommand(16);
            }
        }

        if (screen == tournamentMenu) {
            if (item == vegasItem) {
                matchIndex = 0;
                showScreen(scoreScreen, true);
            }
            // Only the first tournament ignores the disabled flag. The other two open only after
            // handleCommand has enabled them from completedMask.
            if (item == ukOpenItem && !ukOpenItem.disabled) {
                matchIndex = 1;
                showScreen(scoreScreen, true);
            }
            if (item == worldItem && !worldItem.disabled) {
                matchIndex = 2;
                showScreen(scoreScreen, true);
            }
        }
    }

    /**
     * Passes playerCount to the game and switches GameApp to state 2. In that state onScreenShown
     * and layoutItems stop handling menus, and paint draws the game screen.
     */
    public static final void prepareGame() {
        GameApp.game.setPlayers(playerCount);
        GameApp.setState(2);
        GameApp.game.setPlayers(playerCount);
    }

    /**
     * Scrolls only when the text is taller than the box. Key 1 scrolls by +step and key 8 by
     * -step, where step grows with frameDelta and Display.scaleFactor. The scroll bar follows the
     * negated scroll offset.
     */
    public static final void scrollMessageBox(MessageBox box) {
        if (box.text.textBounds.height > box.bounds.height) {
            int speed = FixedMath.multiply(8388608, Display.scaleFactor);
            int step = FixedMath.multiply(Application.frameDelta, speed);

            if (Display.isKeyDown(1)) {
                box.text.scroll(step);
            } else if (Display.isKeyDown(8)) {
                box.text.scroll(-step);
            }

            System.out.println("++++++++tsl.textLayout.iYScroll:" + box.text.scrollY);
            box.scrollBar.setPosition(-box.text.scrollY);
        }
    }

    /**
     * Per-frame driver. On the title screen it only runs updateTitle. Otherwise it advances the
     * dart animation and, while scrollActive is false, toggles blinkOn, handles dismissal on any
     * key, and scrolls message boxes and credits, before the superclass update.
     */
    public final void update() {
        if (GameApp.state == 0) {
            updateTitle();
            return;
        }

        aimOffset += FixedMath.multiply(Application.frameDelta, 1048576);

        // wrap the animation position to the dart flight's frames
        while (aimOffset < 0) {
        	// Shift binds more loosely than minus, so the bound is (frameCount - 1) << 16. With 4
        	// frames that is 196608, which is frame 3, and stepping by bound + 1 keeps the
        	// position within 0 to bound.
        	aimOffset += (dartFlight.frameCount - 1 << 16) - 0 + 1;
        }

		while (aimOffset > (dartFlight.frameCount - 1 << 16)) {
	        aimOffset -= (dartFlight.frameCount - 1 << 16) - 0 + 1;
	    }

        if (!scrollActive) {
            idleTimer += Application.frameTime;
            if (idleTimer > 500) {
                idleTimer -= 500;
                blinkOn = !blinkOn;
            }

            // Only screens whose flags include bit 4 react, and any key covered by the mask
            // dismisses them.
            if ((screenFlags & 4) != 0 && Display.isKeyPressed(1048575)) {
                this.dismiss(true);
            }

            if (currentScreen instanceof MessageBox) {
                scrollMessageBox((MessageBox)currentScreen);
            }

            if (currentScreen == creditsPanel) {
                CreditsPanel cp = (CreditsPanel)currentScreen;
                int creditScrollSpeed = FixedMath.multiply(2097152, Display.scaleFactor);

                // The credits move upward every frame. Once scrollBy reports false, the panel
                // closes by itself.
                if (!cp.scrollBy(-FixedMath.multiply(Application.frameDelta, creditScrollSpeed))) {
                    this.dismiss(true);
                }
            }
        }

        super.update();
    }

    /**
     * A key press on the title swaps in the menu background, advances GameApp and clears keys, so
     * the same press is not seen by the next screen. With no title image, it advances at once.
     * idleTimer keeps cycling below 500 for the prompt drawn in paint.
     */
    public final void updateTitle() {
        if (background != null) {
            idleTimer += Application.frameTime;
            if (idleTimer > 500) {
                idleTimer -= 500;
            }

            if (Display.isKeyPressed(1048575)) {
                background = null;
                loadBackground("/menu_bg.png");

                GameApp.advance();
                Display.clearKeys();
            }
        } else {
        	GameApp.advance();
        }
    }

    /**
     * Runs the superclass handling first, then acts on these codes: 3 exits, 4 does nothing, 5
     * deletes the saved game and falls into 16, and 6 resumes. 7 starts play, 8 and 11 advance
     * GameApp, 9 and 10 show the main menu, 12 opens the operator URL and 13 returns to the main
     * menu.
     */
    public final void handleCommand(int cmd) {
        super.handleCommand(cmd);

        switch (cmd) {
            case 3: // quit the application
                Application.exit();
                return;
            case 4:
                return;
            case 5: // start a new game: delete the saved one, then set up the match
                try {
                    // Deleting a store that does not exist throws, and the exception is ignored.
                    // The message box is then dismissed, and case 16 below sets up the new match.
                    RecordStore.deleteRecordStore(modeNames[selectedMode]);
                } catch (Exception e) {}

                this.dismiss(false);
                // falls through
            case 16: // match setup for the selected mode
                // Quick match uses score mode 2 and tournament uses 1. The other modes use
                // playerCount, or 2 for a single player; for example, solo Killer gives 2 and
                // three-player Cricket gives 3.
                if (selectedMode == 0) {
                    ScoreScreen.scoreMode = 2;
                    showScreen(scoreScreen, true);
                } else if (selectedMode == 1) {
                    // Tournament entries reflect progress. The second and third are disabled and
                    // show frame 0 unless their completed bit is set. Each shows overlay frame 0
                    // only when its unlocked bit is set, and -1 otherwise.
                    ScoreScreen.scoreMode = 1;
                    ((ImageIndicator)vegasItem.content).overlayFrame = isUnlocked(0) ? 0 : -1;
                    ukOpenItem.disabled = !isCompleted(1);
                    ((ImageIndicator)ukOpenItem.content).frame = isCompleted(1) ? 1 : 0;
                    ((ImageIndicator)ukOpenItem.content).overlayFrame = isUnlocked(1) ? 0 : -1;
                    worldItem.disabled = !isCompleted(2);
                    ((ImageIndicator)worldItem.content).frame = isCompleted(2) ? 1 : 0;
                    ((ImageIndicator)worldItem.content).overlayFrame = isUnlocked(2) ? 0 : -1;
                    showScreen(tournamentMenu, true);
                } else if (selectedMode == 2) {
                    ScoreScreen.scoreMode = playerCount > 1 ? playerCount : 2;
                    showScreen(scoreScreen, true);
                } else if (selectedMode == 3) {
                    ScoreScreen.scoreMode = playerCount > 1 ? playerCount : 2;
                    showScreen(scoreScreen, true);
				} else if (selectedMode == 4) {
				    ScoreScreen.scoreMode = playerCount > 1 ? playerCount : 2;
				    showScreen(scoreScreen, true);
				} else if (selectedMode == 5) {
				    ScoreScreen.scoreMode = playerCount > 1 ? playerCount : 2;
				    showScreen(scoreScreen, true);
                }

                break;
            case 6: // resume the saved game
            {
                // The players are set before record 1 is read, so loadState receives a game
                // already switched to state 2.
                prepareGame();

                try {
                    RecordStore rs;
					if ((rs = RecordStore.openRecordStore(modeNames[selectedMode], false)) != null) {
                        ByteArrayInputStream bis = null;
                        DataInputStream dis = null;

                        try {
                            byte[] data = rs.getRecord(1);
                            bis = new ByteArrayInputStream(data);
                            dis = new DataInputStream(bis);
                            GameApp.game.loadState(dis);
                        } catch (Exception ex) {
                            rs.closeRecordStore();
                        } finally {
                            try {
                                bis.close();
                                dis.close();
                            } catch (Exception e) {}
                        }
                        rs.closeRecordStore();
                    }
                } catch (Exception ex) {
                }
                break;
            }
            case 7:
                prepareGame();
                break;
            case 8:
                GameApp.advance();
                break;
            case 9:
                // Command 9 remembers that play can be resumed and stops sound, while command 10
                // clears that flag. Both then show the main menu.
                resumeFlag = true;
                Application.stopSound();
                showMainMenu();
                break;
            case 10:
                resumeFlag = false;
                showMainMenu();
                break;
            case 11:
                // Advances only while the game screen is current, so this command has no effect
                // from the menus.
                if (currentScreen == GameApp.game) {
                    GameApp.advance();
                }
                break;
            case 12: // open the operator URL
                connectOperatorUrl();
                break;
            case 13: // back to the main menu
                // Control then falls into default, which only returns.
                showMainMenu();
            default:
                return;
        }
    }

    /**
     * After the superclass layout, positions menu entries for the given style and sets the scroll
     * range. Each entry gets a 125-unit slot, and the range is the last slot plus 250. In state 2
     * it instead sets range 250 and relayouts the game, unless the style is 1.
     */
    public final void layoutItems(int screenFlags) {
        super.layoutItems(screenFlags);
        if (GameApp.state != 2) {
            switch(screenFlags) {
                case 0: {
                    if (currentScreen instanceof Menu) {
                        Menu menu = (Menu)currentScreen;

                        menu.refresh();

                        int i;

                        for (i = 0; i < menu.items.size(); ++i) {
                            MenuEntry mi = (MenuEntry) menu.items.elementAt(i);

                            // Style 0 stacks entries downward. Four entries get offsets 0, 125,
                            // 250 and 375, and the range is 625.
                            placeItem(mi, 17, i * 125, 250, 0);
                        }

                        setScrollRange(1, (i - 1) * 125 + 250);
                        break;
                    } else {
                        setScrollRange(1, 0);
                    }
                    break;
                }
                case 2:
                    if (currentScreen instanceof Menu) {
                        Menu menu = (Menu)currentScreen;

                        menu.refresh();

                        // The range covers the farther side from the selection. With 5 entries and
                        // selection 1, max(1, 4) = 4, giving 4 * 125 + 250 = 750.
                        int y = FixedMath.max(menu.selectedIndex, menu.items.size() - menu.selectedIndex);

                        for (int i = 0; i < menu.items.size(); ++i) {
                            MenuEntry mi = (MenuEntry) menu.items.elementAt(i);

                            if (i == menu.selectedIndex) {
                            	// The selected entry sits at offset 0 and is given the dart flight
                            	// width, which leaves room for the cursor drawn to its left.
                            	placeItem(mi, 34, 0, 250, dartFlight.getWidth(0));
                            } else {
                                placeItem(mi, 34, FixedMath.signed(i - menu.selectedIndex) * 125, 250, 0);
                            }
                        }

                        setScrollRange(1, y * 125 + 250);
                        break;
                    } else {
                        setScrollRange(1, 0);
                    }
                    break;
                case 3:
                    if (currentScreen instanceof Menu) {
                        Menu menu = (Menu)currentScreen;

                        menu.refresh();

                        int i;
                        for (i = 0; i < menu.items.size(); ++i) {
                            MenuEntry mi = (MenuEntry) menu.items.elementAt(i);
                            // Style 3 lists entries in reverse, so the last entry gets offset 0
                            // and the first gets the largest offset.
                            placeItem(mi, 33, (menu.items.size() - i - 1) * 125, 250, 0);
                        }

                        setScrollRange(1, (i - 1) * 125 + 250);
                        break;
                    }

                    setScrollRange(1, 0);
                    break;
                default:
                    break;
            }
            return;
        }

        if (screenFlags != 1) {
            setScrollRange(1, 250);
            GameApp.game.relayout();
        }
    }

    /**
     * Paints one of three states. In state 1 it draws the background or a fill, the superclass
     * screens, a selection marker, the title image over menus and panels, and then the soft-key
     * bar. State 0 draws the title with a split sliding effect and a blinking prompt. State 2
     * paints the current screen, shifted when scrollActive is set.
     */
    public final void paint(Graphics g) {
        if (GameApp.state == 1 && menuBar != null) {
            if (background != null) {
                g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(bgColor);
                g.fillRect(0, 0, Display.width, Display.height);
            }

            super.paint(g);

            if (currentScreen != null && currentScreen instanceof Menu) {
                Menu menu = (Menu)currentScreen;

                // The tournament menu uses a framed highlight, captioned LOCKED when the completed
                // bit for the selected index is clear. All other menus use the animated dart.
                if (menu == tournamentMenu) {
                    if (!isCompleted(menu.selectedIndex)) {
                        paintItemFrame(g, menu, "LOCKED", mediumFont);
                    } else {
                        paintItemFrame(g, menu, null, null);
                    }
                } else {
                	paintDartCursor(g, menu, null, null);
                }
            }

            if ((currentScreen != null && currentScreen instanceof Menu) || currentScreen == aboutPanel
                    || currentScreen == controlsPanel || currentScreen == gameModesPanel || currentScreen == gameRulesPanel
                    || currentScreen == creditsPanel || currentScreen == scoreScreen) {
                menuTitle.draw(g, 0, (Display.width - menuTitle.getWidth(0)) / 2, 0);
            }

            paintMenuBar(g);
        } else if (GameApp.state == 0) {
            bgColor = ColorUtil.blend(GameApp.titleFade, 0, 16777215);
            g.setColor(bgColor);
            g.fillRect(0, 0, Display.width, Display.height);

            // Centres the title image. Shift binds more loosely than minus, so the whole
            // difference is halved.
            int offsetX = Display.width - background.getWidth() >> 1;
            int offsetY = Display.height - background.getHeight() >> 1;
            // ease falls from 65536 toward 0 as titleFade grows, and reaches 0 once the
            // fixed-point product reaches 65536. dx, the slide distance, shrinks with it.
            int ease = 65536 - FixedMath.min(FixedMath.multiply(GameApp.titleFade, 98304), 65536);
            int squash = FixedMath.multiply(background.getWidth() << 16, FixedMath.multiply(32768, ease));
            // Negating before shifting truncates toward zero, because >> on a negative int rounds
            // down. For example, -98304 gives -1 this way, where a plain shift would give -2.
            int dx = squash < 0 ? -(-squash >> 16) : squash >> 16;

            // use clipping for left and right sides (isolate 'squash' effect)
            g.setClip(0, 0, Display.width / 2, Display.height);
            // The clipDirty flag tells paintDartCursor and paintItemFrame to reset the clip before
            // their next draw.
            ImageGroup.clipDirty = true;
            // The left half is drawn shifted by +dx and the right half by -dx. Both halves settle
            // at the centred position when dx reaches 0, and the final setClip restores the
            // display clip.
            g.drawImage(background, offsetX + dx, offsetY, Graphics.TOP | Graphics.LEFT);
            g.setClip(Display.width / 2, 0, Display.width / 2, Display.height);
            ImageGroup.clipDirty = true;
            g.drawImage(background, offsetX - dx, offsetY, Graphics.TOP | Graphics.LEFT);
            g.setClip(Display.clipRect.x, Display.clipRect.y, Display.clipRect.width, Display.clipRect.height);
            ImageGroup.clipDirty = true;

            // blinking 'press any key' message
            if (idleTimer > 250) {
                // updateTitle keeps idleTimer between 0 and 500, so the prompt shows during the
                // upper half of each cycle.
                String msg = "PRESS ANY KEY";
                short sw = textFont.stringWidth(msg);
                textFont.drawString(g, msg, (Display.width - sw) / 2, Display.scaleY(290), Display.clipRect);
            }
        } else if (GameApp.state == 2) {
            // While scrollActive is set, the cached scrollImage is drawn inside clipBounds and the
            // screen is painted offset by scrollX and scrollY. The two translates after painting
            // undo both shifts in reverse order.
            if (scrollActive) {
            	g.translate(scrollPanel.bounds.x, scrollPanel.bounds.y);

                try {
                	g.setClip(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
                    ImageGroup.clipDirty = true;
                    g.drawImage(scrollImage, clipBounds.x, clipBounds.y, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {}

                g.translate(scrollX, scrollY);
            }

            currentScreen.paint(g);

            if (scrollActive) {
                g.translate(-scrollX, -scrollY);
                g.translate(-scrollPanel.bounds.x, -scrollPanel.bounds.y);
            }
        }
    }

    /**
     * Draws the current dart flight frame to the left of the selected entry, half a small-font
     * line away, vertically centred and one pixel higher. It needs a valid selectedIndex, because
     * elementAt throws otherwise.
     */
    public final void paintDartCursor(Graphics g, Menu menu, String caption, BitmapFont captionFont) {
        Vector items = menu.items;
        MenuEntry entry = (MenuEntry) items.elementAt(menu.selectedIndex);
        Bounds b = entry.bounds;

        // After a clip change it widens the clip to twice the screen once, then clears the flag so
        // later draws skip this step.
        if (ImageGroup.clipDirty) {
        	g.setClip(0, 0, Display.width * 2, Display.height * 2);
            ImageGroup.clipDirty = false;
        }

        // Same truncation toward zero as in the title effect, giving the whole frame number.
        int frame = aimOffset < 0 ? -(-aimOffset >> 16) : aimOffset >> 16;

        dartFlight.draw(g, frame, b.x - dartFlight.getWidth(frame) - (smallFont.lineHeight() >> 1),
        		b.y + (b.height - dartFlight.getHeight(frame)) / 2 - 1);
    }

    /**
     * Marks the selected entry with white lines one pixel above and below it, stopping 18 pixels
     * short of its right edge. A caption is centred across the screen on a black box two pixels
     * wider on each side, vertically centred on the entry.
     */
    public final void paintItemFrame(Graphics g, Menu menu, String caption, BitmapFont captionFont) {
        Vector items = menu.items;
        MenuEntry entry = (MenuEntry) items.elementAt(menu.selectedIndex);
        Bounds b = entry.bounds;

        if (ImageGroup.clipDirty) {
            g.setClip(0, 0, Display.width * 2, Display.height * 2);
            ImageGroup.clipDirty = false;
        }

        g.setColor(16777215);
        g.drawLine(b.x - 2, b.y - 1, b.x + b.width + 1 - 18, b.y - 1);
        g.drawLine(b.x - 2, b.y + b.height + 1, b.x + b.width + 1 - 18, b.y + b.height + 1);

        if (caption != null) {
            short sw = captionFont.stringWidth(caption);
            short sh = captionFont.lineHeight();
            int x = Display.width - sw >> 1;
            int y = b.y + (b.height - sh) / 2;

            g.setColor(0);
            g.fillRect(x - 2, y, sw + 4, sh);
            captionFont.drawString(g, caption, (short)x, (short)y, Display.clipRect);
        }
    }

    /**
     * Draws the bar 2 pixels above the bottom edge and labels soft keys 0 and 1. On the message
     * box, code -1 gives OK, code 6 with variant 5 gives NEW and RESUME, and anything else gives
     * YES and NO. On other screens, bits 1 and 2 of screenFlags add BACK and SELECT.
     */
    public final void paintMenuBar(Graphics g) {
        int y = Display.height - menuBar.getHeight(0) - 2;
        short h = menuBar.getHeight(0);

        menuBar.draw(g, 0, 0, y);

        if (currentScreen == messageBox) {
            if (messageCode == -1) {
            	paintSoftKey(g, 0, "OK", y, h, 0, 0);
            } else if (messageCode == 6 && messageVariant == 5) {
            	paintSoftKey(g, 0, "NEW", y, h, 0, 0);
                paintSoftKey(g, 1, "RESUME", y, h, 0, 0);
            } else {
            	paintSoftKey(g, 0, "YES", y, h, 0, 0);
                paintSoftKey(g, 1, "NO", y, h, 0, 1);
            }
        } else {
            if ((screenFlags & 1) != 0) {
            	paintSoftKey(g, 1, "BACK", y, h, 0, 2);
            }
            if ((screenFlags & 2) != 0) {
            	paintSoftKey(g, 0, "SELECT", y, h, 0, 0);
            }
        }
    }

    /**
     * Draws text centred across the screen at y, with arrows directly beside it. Flag 0x100 adds
     * the left arrow and 0x200 the right one, each vertically centred on the line and alternating
     * frames with blinkOn.
     */
    public static final void paintCenteredLabel(Graphics g, BitmapFont font, String text, int y, int flags) {
        short sw = font.stringWidth(text);
        short sh = font.lineHeight();
        int x = Display.width - sw >> 1;

        font.drawString(g, text, (short)x, (short)y, Display.clipRect);

        int leftX = x - leftArrow.getWidth(0) - 0;
        int leftY = y + (sh - leftArrow.getHeight(0) >> 1);

        if ((flags & 0x100) > 0) {
        	leftArrow.draw(g, blinkOn ? 0 : 1, leftX, leftY);
        }

        int rightX = x + sw + 0;
        int rightY = y + (sh - rightArrow.getHeight(0) >> 1);

        if ((flags & 0x200) > 0) {
        	rightArrow.draw(g, blinkOn ? 0 : 1, rightX, rightY);
        }
    }

    /**
     * Writes six bytes: matchIndex as an int, then the unlocked and the completed mask. loadState
     * must read them in the same order. Errors are printed, not thrown.
     */
    public final void saveState(DataOutputStream dos) {
        try {
            dos.writeInt(matchIndex);
            dos.writeByte(unlockedMask);
            dos.writeByte(completedMask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the layout that saveState writes. If the stream ends early, fields read before the
     * failure keep their new values and the rest keep their old ones.
     */
    public final void loadState(DataInputStream dis) throws IOException {
        try {
            matchIndex = dis.readInt();
            unlockedMask = dis.readByte();
            completedMask = dis.readByte();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
