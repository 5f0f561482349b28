/*
 * Runs the front end of a mobile game: the title screen with a blinking prompt, the main menu and
 * its submenus, help and info text, scrolling credits, high-score tables, and an optional operator
 * link configured from JAD properties. buildMenus must run once before any screen is shown,
 * because it loads fonts and sprites, fills the item arrays, lays out the soft-key and score
 * grids, labels every item and assembles the menus. After that, the ScreenManager hooks overridden
 * here share static state: changeScreen sets the per-screen soft-key flags and text,
 * onItemActivated and onCommand react to selections and message-box results, onAction schedules
 * transition animations, and updateFrame and paint advance and draw each frame.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.graphics.ColorUtil;
import com.dorbeno.j2me.lib.graphics.Device;
import com.dorbeno.j2me.lib.graphics.Sprite;
import com.dorbeno.j2me.lib.graphics.SpriteFile;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.items.MenuItem;
import com.dorbeno.j2me.lib.ui.items.Widget;
import com.dorbeno.j2me.lib.ui.screens.GridScreen;
import com.dorbeno.j2me.lib.ui.screens.MenuScreen;
import com.dorbeno.j2me.lib.ui.screens.Screen;
import com.dorbeno.j2me.lib.ui.screens.ScreenManager;
import com.dorbeno.j2me.lib.ui.screens.ScrollTextScreen;
import com.dorbeno.j2me.lib.ui.screens.TextPanel;
import com.dorbeno.j2me.lib.ui.widgets.ImageWidget;
import com.dorbeno.j2me.lib.ui.widgets.TextLabel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainMenuScreen extends ScreenManager
{
    /**
     * Set by the constructor, so it points at the most recently constructed object; statics below
     * are shared by every instance.
     */
    public static MainMenuScreen instance;
    /**
     * Added to the main menu only when the operator mode is 1 or 2 and both the menu name and the
     * URL are non-empty; otherwise it exists but is never shown.
     */
    private static MenuItem moreGamesItem;
    /**
     * 0 means no operator feature. 1 and 2 add the link item, and after a successful URL open mode
     * 1 also quits. 3 loads the operator logo as the background and answers the link with a
     * message.
     */
    private static int operatorMode;
    private static String operatorUrl;
    private static String operatorPrompt;
    private static String operatorLogo;
    private static String operatorMessage;
    private static String operatorMenuName;
    /**
     * Characters at which showOperatorMessage may break a long URL; each break keeps the separator
     * at the end of the earlier piece.
     */
    private String[] urlSeparators;
    public static int levelIndex;
    /**
     * Written as 1 whenever a menu or the arcade game is entered, and reset to -1 when the main
     * menu becomes current.
     */
    public static int pendingAction;
    /**
     * Raised by command 17 and lowered by command 18 in onCommand.
     */
    private static boolean suppressKeys;
    /**
     * Persisted together with hintsEnabled by saveSettings and loadSettings, which must keep the
     * same field order.
     */
    private static boolean soundEnabled;
    private static boolean hintsEnabled;
    /**
     * Four-row layout shared by every non-game screen: the title in row 0, the active screen
     * placed into row 2 by changeScreen, and the info bar in row 3.
     */
    private static GridScreen softKeys;
    /**
     * Empty widget used only for its bounds: its height becomes the soft-key height, and its y
     * gives the baseline for soft-key labels, the stick hint and the credits padding.
     */
    public Widget infoBar;
    public static MenuScreen mainMenu;
    private static MenuScreen optionsMenu;
    private static MenuScreen helpMenu;
    private static MenuScreen startMenu;
    private static MenuScreen levelMenu;
    private static MenuScreen recordsMenu;
    private static MenuScreen highScoresMenu;
    /**
     * Five-row grid with the mode name as the header in row 1 and the rank, name and score columns
     * side by side in row 3.
     */
    private static GridScreen scoreScreen;
    private static TextPanel scoreHeader;
    private static TextPanel rankColumn;
    private static TextPanel nameColumn;
    private static TextPanel scoreColumn;
    private static ScrollTextScreen controlsScreen;
    private static ScrollTextScreen gameModesScreen;
    private static ScrollTextScreen infoScreen;
    private static TextPanel creditsScreen;
    private static MenuItem startItem;
    private static MenuItem optionsItem;
    private static MenuItem helpItem;
    private static MenuItem quitItem;
    private static MenuItem modeItem;
    private static MenuItem arcadeStartItem;
    private static MenuItem careerItem;
    private static MenuItem arcadeLevelItem;
    /**
     * Only the slots are allocated here; buildMenus creates the 16 items, so it has to run before
     * anything reads this array.
     */
    private static MenuItem[] levelItems;
    private static MenuItem recordsItem;
    private static MenuItem recordsTitleItem;
    private static MenuItem highScoresItem;
    private static MenuItem highScoresTitleItem;
    /**
     * One item per game mode, indexes 0 to 2, matching the mode index passed to the high-score
     * table.
     */
    private static MenuItem[] recordItems;
    private static MenuItem optionsTitleItem;
    private static MenuItem resetHiscoresItem;
    private static MenuItem helpTitleItem;
    private static MenuItem controlsItem;
    private static MenuItem gameModesItem;
    private static MenuItem creditsItem;
    private static MenuItem resetDataItem;
    private static MenuItem infoItem;
    private static boolean busy;
    /**
     * Accumulates frame deltas in paintMenuItems; cursorFrame advances once each time this passes
     * its threshold.
     */
    private static int cursorTimer;
    private static int cursorFrame;
    private static ImageWidget titleSprite;
    private static SpriteFile menuFile;
    private static Sprite stickSprite;
    private static Sprite titleImage;
    private static Sprite cursorSprite;
    public static Sprite menuFrameSprite;
    private static Sprite leftTriSprite;
    private static Sprite rightTriSprite;
    private static Sprite postSprite;
    /**
     * Applied as initialSelection to every MenuScreen in changeScreen; in the submenus index 0
     * holds a title item constructed with false.
     */
    private int defaultSelection;
    /**
     * Shared by the title prompt and the menu screens and kept between 0 and 1000 ms; paint shows
     * the prompt only above 500, so it blinks once per second.
     */
    private static int blinkTimer;
    
    static {
        // Every menu, screen and item is created at class load, so the object graph already exists
        // when buildMenus runs and that method only sets fonts, labels, layout and menu order.
        // Title items are built with false and selectable entries with true, while items built
        // with a screen are linked to that screen.
        MainMenuScreen.instance = null;
        MainMenuScreen.moreGamesItem = new MenuItem(true);
        MainMenuScreen.operatorMode = 0;
        MainMenuScreen.operatorUrl = null;
        MainMenuScreen.operatorPrompt = null;
        MainMenuScreen.operatorLogo = null;
        MainMenuScreen.operatorMessage = null;
        MainMenuScreen.operatorMenuName = null;
        MainMenuScreen.levelIndex = 0;
        MainMenuScreen.pendingAction = -1;
        MainMenuScreen.suppressKeys = false;
        MainMenuScreen.soundEnabled = true;
        MainMenuScreen.hintsEnabled = true;
        MainMenuScreen.softKeys = new GridScreen(4);
        MainMenuScreen.mainMenu = new MenuScreen();
        MainMenuScreen.optionsMenu = new MenuScreen();
        MainMenuScreen.helpMenu = new MenuScreen();
        MainMenuScreen.startMenu = new MenuScreen();
        MainMenuScreen.levelMenu = new MenuScreen();
        MainMenuScreen.recordsMenu = new MenuScreen();
        MainMenuScreen.highScoresMenu = new MenuScreen();
        MainMenuScreen.scoreScreen = new GridScreen(5);
        MainMenuScreen.scoreHeader = new TextPanel();
        MainMenuScreen.rankColumn = new TextPanel();
        MainMenuScreen.nameColumn = new TextPanel();
        MainMenuScreen.scoreColumn = new TextPanel();
        MainMenuScreen.controlsScreen = new ScrollTextScreen();
        MainMenuScreen.gameModesScreen = new ScrollTextScreen();
        MainMenuScreen.infoScreen = new ScrollTextScreen();
        MainMenuScreen.creditsScreen = new TextPanel();
        new MenuItem(false);
        MainMenuScreen.startItem = new MenuItem(true);
        MainMenuScreen.optionsItem = new MenuItem(true);
        MainMenuScreen.helpItem = new MenuItem(true);
        MainMenuScreen.quitItem = new MenuItem(true);
        MainMenuScreen.modeItem = new MenuItem(false);
        MainMenuScreen.arcadeStartItem = new MenuItem(true);
        MainMenuScreen.careerItem = new MenuItem(true);
        MainMenuScreen.arcadeLevelItem = new MenuItem(false);
        // The array holds 16 empty slots until buildMenus fills it.
        MainMenuScreen.levelItems = new MenuItem[16];
        MainMenuScreen.recordsItem = new MenuItem(MainMenuScreen.recordsMenu);
        MainMenuScreen.recordsTitleItem = new MenuItem(false);
        MainMenuScreen.highScoresItem = new MenuItem(MainMenuScreen.highScoresMenu);
        MainMenuScreen.highScoresTitleItem = new MenuItem(false);
        MainMenuScreen.recordItems = new MenuItem[3];
        MainMenuScreen.optionsTitleItem = new MenuItem(false);
        new MenuItem(true);
        MainMenuScreen.resetHiscoresItem = new MenuItem(true);
        MainMenuScreen.helpTitleItem = new MenuItem(false);
        MainMenuScreen.controlsItem = new MenuItem(MainMenuScreen.controlsScreen);
        MainMenuScreen.gameModesItem = new MenuItem(MainMenuScreen.gameModesScreen);
        MainMenuScreen.creditsItem = new MenuItem(MainMenuScreen.creditsScreen);
        MainMenuScreen.resetDataItem = new MenuItem(true);
        MainMenuScreen.infoItem = new MenuItem(MainMenuScreen.infoScreen);
        MainMenuScreen.busy = false;
        MainMenuScreen.cursorTimer = 0;
        MainMenuScreen.cursorFrame = 0;
        MainMenuScreen.blinkTimer = 0;
    }
    
    /**
     * Records this object as the shared instance, and sets the URL separators and the default menu
     * selection used later by changeScreen.
     */
    public MainMenuScreen() {
        this.urlSeparators = new String[] { "/", "?", "." };
        this.defaultSelection = 1;
        MainMenuScreen.instance = this;
    }
    
    /**
     * Returns the smallest position after n at which any separator occurs, or -1 when none does.
     * For example, with s = "AB.CD/E" and n = 0, "/" is found at 5 and "." at 2, so the result is
     * 2. The search starts at n + 1, so a separator at position n itself is never returned, and
     * calling again with the previous result moves on to the next one.
     */
    private int nextSeparatorIndex(final String s, final int n) {
        int n2 = -1;
        for (int i = 0; i < this.urlSeparators.length; ++i) {
            final int index;
            if ((index = s.indexOf(this.urlSeparators[i], n + 1)) != -1 && (index < n2 || n2 == -1)) {
                n2 = index;
            }
        }
        return n2;
    }
    
    // Turns \\uXXXX escapes from the JAD into characters.
    private static String unescapeUnicode(final String s) {
        int i = 0;
        final int length = s.length();
        final StringBuffer sb = new StringBuffer();
        while (i < length) {
            final char char1;
            if ((char1 = s.charAt(i)) == '\\' && i + 6 <= length && s.charAt(i + 1) == 'u') {
                final String substring;
                sb.append((char)Integer.parseInt(substring = s.substring(i + 2, i + 6), 16));
                i += 6;
            }
            else {
                sb.append(char1);
                ++i;
            }
        }
        return sb.toString();
    }
    
    // Prefers the "-de" variant of a property, then "-gn", then the plain key.
    private String readAppProperty(final String s) {
        try {
            String s2;
            // The lookup falls through from the "-de" key to the "-gn" key and then to the bare
            // key, and stops at the first one that is present.
            if ((s2 = ((MIDlet)Application.instance).getAppProperty(String.valueOf(s) + "-" + "de")) == null) {
                s2 = ((MIDlet)Application.instance).getAppProperty(String.valueOf(s) + "-gn");
            }
            if (s2 == null) {
                s2 = ((MIDlet)Application.instance).getAppProperty(s);
            }
            if (s2 == null) {
                return null;
            }
            final String unescapeUnicode;
            return unescapeUnicode = unescapeUnicode(s2);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Reads the operator strings from the JAD through readAppProperty, using GameUrl and
     * GameLinkName as fallbacks for the URL and the menu name. The prompt, message and menu name
     * are stored in upper case, and each one stays null when its property is absent.
     */
    private void loadOperatorSettings() {
        try {
            if ((MainMenuScreen.operatorUrl = this.readAppProperty("Operator-URL")) == null) {
                MainMenuScreen.operatorUrl = this.readAppProperty("GameUrl");
            }
            if ((MainMenuScreen.operatorPrompt = this.readAppProperty("Operator-Prompt")) != null) {
                MainMenuScreen.operatorPrompt = MainMenuScreen.operatorPrompt.toUpperCase();
            }
            if ((MainMenuScreen.operatorMessage = this.readAppProperty("Operator-Message")) != null) {
                MainMenuScreen.operatorMessage = MainMenuScreen.operatorMessage.toUpperCase();
            }
            if ((MainMenuScreen.operatorMenuName = this.readAppProperty("Operator-Menu")) == null) {
                MainMenuScreen.operatorMenuName = this.readAppProperty("GameLinkName");
            }
            if (MainMenuScreen.operatorMenuName != null) {
                MainMenuScreen.operatorMenuName = MainMenuScreen.operatorMenuName.toUpperCase();
            }
            // The link item is relabelled only if it already has a label; both calls in buildMenus
            // happen before that label is first assigned there.
            if (MainMenuScreen.moreGamesItem.label != null) {
                MainMenuScreen.moreGamesItem.label = new TextLabel(ScreenManager.labelFont, MainMenuScreen.operatorMenuName);
            }
        }
        catch (Exception ex) {
            Application.reportError(4);
        }
    }
    
    // Shows the operator message followed by the URL, broken at separators to fit the screen width.
    private void showOperatorMessage(final boolean b) {
        // Returns at once when the application has turned messages off, so no message box appears
        // for a failed link.
        if (Application.messagesDisabled) {
            return;
        }
        try {
            String s6;
            String s = "";
            // The URL is wrapped greedily. The inner loop walks from one separator to the next
            // while the prefix up to it, measured in the small font, still fits within the screen
            // width minus scale(16), and it remembers the last separator that fit. If the
            // remaining text is too wide and such a separator exists, the text up to and including
            // it is added with a trailing space and the loop goes on with the rest; otherwise the
            // rest is added and the loop ends.
            for (String upperCase = MainMenuScreen.operatorUrl.toUpperCase(); upperCase != null; upperCase = s6) {
                int nextSeparatorIndex;
                int nextSeparatorIndex2;
                for (nextSeparatorIndex = this.nextSeparatorIndex(upperCase, 0), nextSeparatorIndex2 = -1; nextSeparatorIndex != -1 && ScreenManager.smallFont.stringWidth(upperCase.substring(0, nextSeparatorIndex)) < Device.width - Device.scale(16); nextSeparatorIndex = this.nextSeparatorIndex(upperCase, nextSeparatorIndex)) {
                    nextSeparatorIndex2 = nextSeparatorIndex;
                }
                // A remainder that fits whole, or one with no separator before the width limit, is
                // appended in one piece even if it is wider than the screen.
                if (nextSeparatorIndex2 != -1 && ScreenManager.smallFont.stringWidth(upperCase) > Device.width - Device.scale(16)) {
                    s = String.valueOf(s) + upperCase.substring(0, nextSeparatorIndex2 + 1) + " ";
                    s6 = upperCase.substring(nextSeparatorIndex2 + 1, upperCase.length());
                }
                else {
                    s = String.valueOf(s) + upperCase;
                    s6 = null;
                }
            }
            // The message and the wrapped URL are separated by one blank line. A null operatorUrl
            // throws inside the try, and the catch means nothing is shown.
            this.showMessage(String.valueOf(MainMenuScreen.operatorMessage) + "\n\n" + s, 3, -1, true);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Hands the URL to MIDlet.platformRequest and returns true when the call returns normally. A
     * ConnectionNotFoundException, or any other exception, is printed to the console and gives
     * false.
     */
    private static boolean openUrl(final String s) {
        try {
            ((MIDlet)Application.instance).platformRequest(s);
            return true;
        }
        catch (ConnectionNotFoundException ex) {
            System.out.println(((Throwable)ex).toString());
        }
        catch (Exception ex2) {
            System.out.println(((Throwable)ex2).toString());
        }
        return false;
    }
    
    public final void buildMenus() {
        // The small font file is required. Every other font below is derived from it or falls back
        // to it.
        final SpriteFile menuFile = new SpriteFile("/smallfont.is", true);
        ScreenManager.smallFont = new BitmapFont(menuFile, "smallfont");
        final SpriteFile menuFile2 = new SpriteFile("/mediumfont.is", true);
        // When the medium font sprite is missing, mediumFont becomes the same object as smallFont,
        // so the spacing and palette changes made to smallFont below also apply to mediumFont.
        if (menuFile2.getSprite("mediumfont") != null) {
            ScreenManager.mediumFont = new BitmapFont(menuFile2, "mediumfont");
            ScreenManager.mediumFont.lineSpacing = 0;
            ScreenManager.mediumFont.charSpacing = 0;
        }
        else {
            ScreenManager.mediumFont = ScreenManager.smallFont;
        }
        // These values are set before labelFont is copied from smallFont. The palettes of
        // smallFont and labelFont are then both set to -1 after the copy, so both end with that
        // value whatever the copy takes over.
        ScreenManager.mediumFont.palette = 0;
        ScreenManager.smallFont.palette = 0;
        ScreenManager.smallFont.lineSpacing = -1;
        ScreenManager.smallFont.charSpacing = -2;
        ScreenManager.labelFont = new BitmapFont(ScreenManager.smallFont);
        ScreenManager.smallFont.palette = -1;
        ScreenManager.labelFont.palette = -1;
        MainMenuScreen.titleImage = Sprite.load("/menu-title_00.png");
        // All menu decoration comes from one sprite file. Any of these may be null if the name is
        // missing, but paint and paintMenuItems use the cursor, frame and post sprites without a
        // null check.
        MainMenuScreen.menuFile = new SpriteFile("/menu.is", true);
        ScreenManager.buttonIcon = MainMenuScreen.menuFile.getSprite("button-icon");
        MainMenuScreen.stickSprite = MainMenuScreen.menuFile.getSprite("stick");
        MainMenuScreen.leftTriSprite = MainMenuScreen.menuFile.getSprite("left-tri");
        MainMenuScreen.rightTriSprite = MainMenuScreen.menuFile.getSprite("right-tri");
        MainMenuScreen.cursorSprite = MainMenuScreen.menuFile.getSprite("menu-cursor");
        MainMenuScreen.menuFrameSprite = MainMenuScreen.menuFile.getSprite("menu-frame");
        MainMenuScreen.postSprite = Sprite.load("menu-post_00.png");
        new ImageWidget(MainMenuScreen.leftTriSprite, 0);
        new ImageWidget(MainMenuScreen.rightTriSprite, 0);
        MainMenuScreen.titleSprite = new ImageWidget(MainMenuScreen.titleImage, 0);
        this.infoBar = new Widget();
        // The info bar height is the larger of the label font height and the button icon frame
        // height.
        this.infoBar.bounds.height = FixedMath.max(ScreenManager.labelFont.getHeight(), ScreenManager.buttonIcon.getFrameHeight(2));
        // drawSoftKey in paint uses this shared height, so it has to be set before the first menu
        // frame is drawn.
        ScreenManager.softKeyHeight = this.infoBar.bounds.height;
        MainMenuScreen.softKeys.listener = this;
        // Row 2 is the content row whose cells changeScreen replaces each time the screen changes.
        MainMenuScreen.softKeys.setRow(0, 1, -1);
        MainMenuScreen.softKeys.setRow(1, 1, 1);
        MainMenuScreen.softKeys.setRow(2, 2, 6);
        MainMenuScreen.softKeys.setRow(3, 1, -1);
        MainMenuScreen.softKeys.setCell(0, 0, MainMenuScreen.titleSprite, 1, 3);
        MainMenuScreen.softKeys.setCell(3, 0, this.infoBar, 1, 0);
        // The items must exist before they are labelled further down and added to the level menu.
        for (int i = 0; i < 16; ++i) {
            MainMenuScreen.levelItems[i] = new MenuItem(true);
        }
        for (int j = 0; j < 3; ++j) {
            MainMenuScreen.recordItems[j] = new MenuItem(true);
        }
        // The header is given a different alignment value from the three columns. Its layout runs
        // now, and again each time its text changes in onItemActivated.
        MainMenuScreen.scoreHeader.alignment = 257;
        MainMenuScreen.scoreColumn.alignment = 256;
        MainMenuScreen.nameColumn.alignment = 256;
        MainMenuScreen.rankColumn.alignment = 256;
        MainMenuScreen.scoreHeader.layout();
        // Only rows 1 and 3 receive cells: the mode header in row 1 and the rank, name and score
        // columns in cells 0 to 2 of row 3.
        MainMenuScreen.scoreScreen.setRow(0, 1, 1);
        MainMenuScreen.scoreScreen.setRow(1, 1, -1);
        MainMenuScreen.scoreScreen.setRow(2, 1, 1);
        MainMenuScreen.scoreScreen.setRow(3, 3, -1);
        MainMenuScreen.scoreScreen.setRow(4, 1, 1);
        MainMenuScreen.scoreScreen.setCell(1, 0, MainMenuScreen.scoreHeader, -1, 3);
        MainMenuScreen.scoreScreen.setCell(3, 0, MainMenuScreen.rankColumn, 1, 0);
        MainMenuScreen.scoreScreen.setCell(3, 1, MainMenuScreen.nameColumn, 4, 0);
        MainMenuScreen.scoreScreen.setCell(3, 2, MainMenuScreen.scoreColumn, 2, 0);
        // Loads the operator strings early, before operatorMode is known; they are loaded again
        // later only when a mode other than 0 is selected.
        this.loadOperatorSettings();
        MainMenuScreen.arcadeLevelItem.label = new TextLabel(ScreenManager.smallFont, "ARCADE");
        // All 16 level items share the same label text.
        for (int k = 0; k < 16; ++k) {
            MainMenuScreen.levelItems[k].label = new TextLabel(ScreenManager.smallFont, "Let's go !");
        }
        MainMenuScreen.startItem.label = new TextLabel(ScreenManager.smallFont, "START");
        MainMenuScreen.optionsItem.label = new TextLabel(ScreenManager.smallFont, "OPTIONEN");
        MainMenuScreen.helpItem.label = new TextLabel(ScreenManager.smallFont, "HILFE");
        MainMenuScreen.quitItem.label = new TextLabel(ScreenManager.smallFont, "BEENDEN");
        MainMenuScreen.modeItem.label = new TextLabel(ScreenManager.mediumFont, "MODUSAUSWAHL");
        MainMenuScreen.arcadeStartItem.label = new TextLabel(ScreenManager.smallFont, "ARCADE");
        MainMenuScreen.careerItem.label = new TextLabel(ScreenManager.smallFont, "KARRIERE");
        // Entries that lead to the record screens use the label font, while title items use the
        // medium font.
        final BitmapFont labelFont = ScreenManager.labelFont;
        MainMenuScreen.recordsItem.label = new TextLabel(labelFont, "REKORDE");
        MainMenuScreen.recordsTitleItem.label = new TextLabel(ScreenManager.mediumFont, "REKORDE");
        MainMenuScreen.highScoresItem.label = new TextLabel(labelFont, "HIGHSCORES");
        MainMenuScreen.highScoresTitleItem.label = new TextLabel(ScreenManager.mediumFont, "HIGHSCORES");
        // The item labels come from GameModes for modes 0 to 2, the same indexes onItemActivated
        // uses to read the high-score table.
        for (int l = 0; l < 3; ++l) {
            MainMenuScreen.recordItems[l].label = new TextLabel(labelFont, GameModes.getModeName(l));
        }
        MainMenuScreen.optionsTitleItem.label = new TextLabel(ScreenManager.mediumFont, "OPTIONEN");
        MainMenuScreen.resetDataItem.label = new TextLabel(ScreenManager.smallFont, "ZUR\u00dcCKSETZEN");
        MainMenuScreen.resetHiscoresItem.label = new TextLabel(ScreenManager.smallFont, "CHEAT: RESET HISCORES");
        MainMenuScreen.helpTitleItem.label = new TextLabel(ScreenManager.mediumFont, "HILFE");
        MainMenuScreen.controlsItem.label = new TextLabel(ScreenManager.smallFont, "STEUERUNG");
        MainMenuScreen.infoItem.label = new TextLabel(ScreenManager.smallFont, "INFO");
        MainMenuScreen.controlsScreen.text.alignment = 1;
        MainMenuScreen.gameModesScreen.text.alignment = 1;
        MainMenuScreen.gameModesItem.label = new TextLabel(ScreenManager.smallFont, "SPIELMODI");
        MainMenuScreen.creditsItem.label = new TextLabel(ScreenManager.smallFont, "MITARBEITER");
        MainMenuScreen.creditsScreen.alignment = 1;
        MainMenuScreen.infoScreen.text.alignment = 1;
        // The main menu order is start, records, help and info, then the optional operator link,
        // and then quit, which is added after the operator block so that it is always last.
        MainMenuScreen.mainMenu.addItem(MainMenuScreen.startItem);
        MainMenuScreen.mainMenu.addItem(MainMenuScreen.recordsItem);
        MainMenuScreen.mainMenu.addItem(MainMenuScreen.helpItem);
        MainMenuScreen.mainMenu.addItem(MainMenuScreen.infoItem);
        MainMenuScreen.recordsMenu.addItem(MainMenuScreen.recordsTitleItem);
        MainMenuScreen.recordsMenu.addItem(MainMenuScreen.highScoresItem);
        try {
            // Operator mode from the JAD: 1 and 2 add a link item to the main menu, 3 loads the operator logo.
            final String appProperty;
            // Operator-Mode is matched by substring in the order 0, 1, 2, 3, so a value containing
            // several digits takes the first one in that order. For example, "12" gives 1, "30"
            // gives 0, and a value with none of these digits leaves the mode at 0.
            if ((appProperty = ((MIDlet)Application.instance).getAppProperty("Operator-Mode")) != null) {
                if (appProperty.indexOf("0") != -1) {
                    MainMenuScreen.operatorMode = 0;
                }
                else if (appProperty.indexOf("1") != -1) {
                    MainMenuScreen.operatorMode = 1;
                }
                else if (appProperty.indexOf("2") != -1) {
                    MainMenuScreen.operatorMode = 2;
                }
                else if (appProperty.indexOf("3") != -1) {
                    MainMenuScreen.operatorMode = 3;
                }
            }
            else {
                final String appProperty2;
                // GameLinkEnabled is read only when Operator-Mode is absent; a value containing
                // "TRUE", "True" or "true" switches to mode 2.
                if ((appProperty2 = ((MIDlet)Application.instance).getAppProperty("GameLinkEnabled")) != null && (appProperty2.indexOf("TRUE") != -1 || appProperty2.indexOf("True") != -1 || appProperty2.indexOf("true") != -1)) {
                    MainMenuScreen.operatorMode = 2;
                }
            }
            if (MainMenuScreen.operatorMode != 0) {
                this.loadOperatorSettings();
                // When no logo property is given, a fixed default file name is used.
                if ((MainMenuScreen.operatorLogo = this.readAppProperty("Operator-Logo")) == null) {
                    MainMenuScreen.operatorLogo = "gmg.png";
                }
                // Mode 3 frees images first and then loads the logo as the menu background. If
                // loading leaves no background, the logo name is cleared but the mode stays 3.
                if (MainMenuScreen.operatorMode == 3) {
                    Application.releaseImages();
                    this.loadBackground("/" + MainMenuScreen.operatorLogo);
                    if (this.background == null) {
                        MainMenuScreen.operatorLogo = null;
                    }
                }
                if (MainMenuScreen.operatorMode == 1 || MainMenuScreen.operatorMode == 2) {
                    // Modes 1 and 2 need a non-empty menu name and URL; without them the mode
                    // drops back to 0 and no link item is added.
                    if (MainMenuScreen.operatorMenuName == null || MainMenuScreen.operatorUrl == null || MainMenuScreen.operatorMenuName.length() == 0 || MainMenuScreen.operatorUrl.length() == 0) {
                        System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                        MainMenuScreen.operatorMode = 0;
                    }
                    else {
                        MainMenuScreen.moreGamesItem.label = new TextLabel(ScreenManager.labelFont, MainMenuScreen.operatorMenuName);
                        MainMenuScreen.mainMenu.addItem(MainMenuScreen.moreGamesItem);
                    }
                }
            }
        }
        catch (Exception ex) {}
        // The remaining menus are assembled in display order, with each submenu's title item at
        // index 0.
        MainMenuScreen.mainMenu.addItem(MainMenuScreen.quitItem);
        MainMenuScreen.startMenu.addItem(MainMenuScreen.modeItem);
        MainMenuScreen.startMenu.addItem(MainMenuScreen.arcadeStartItem);
        MainMenuScreen.levelMenu.addItem(MainMenuScreen.arcadeLevelItem);
        for (int n = 0; n < 16; ++n) {
            MainMenuScreen.levelMenu.addItem(MainMenuScreen.levelItems[n]);
        }
        MainMenuScreen.highScoresMenu.addItem(MainMenuScreen.highScoresTitleItem);
        for (int n2 = 0; n2 < 3; ++n2) {
            MainMenuScreen.highScoresMenu.addItem(MainMenuScreen.recordItems[n2]);
        }
        MainMenuScreen.optionsMenu.addItem(MainMenuScreen.optionsTitleItem);
        MainMenuScreen.optionsMenu.addItem(MainMenuScreen.resetDataItem);
        MainMenuScreen.optionsMenu.addItem(MainMenuScreen.resetHiscoresItem);
        MainMenuScreen.helpMenu.addItem(MainMenuScreen.helpTitleItem);
        MainMenuScreen.helpMenu.addItem(MainMenuScreen.controlsItem);
        MainMenuScreen.helpMenu.addItem(MainMenuScreen.gameModesItem);
        MainMenuScreen.helpMenu.addItem(MainMenuScreen.creditsItem);
        Application.logMemory("MEM AFTER STARTUP");
    }
    
    private void buildCredits() {
        // The credits are rebuilt every time the credits screen opens, so garbage is collected
        // first to make room for the new text.
        Application.collectGarbage();
        String s = "";
        // blank lines so the credits start below the title image
        for (int i = this.infoBar.bounds.y - MainMenuScreen.titleImage.getFrameHeight(0); i > 0; i -= ScreenManager.mediumFont.getHeight()) {
            s = String.valueOf(s) + "\n";
        }
        // Clears the text from the previous visit so that the sections are not appended twice.
        MainMenuScreen.creditsScreen.reset();
        MainMenuScreen.creditsScreen.addText(ScreenManager.mediumFont, s);
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "***\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.mediumFont, "HUNTING MANIA 2");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "\n\n***\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "ENTWICKELT VON\nSAMPLE STUDIO CO.");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "\n\n\n***\n\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.mediumFont, "MITARBEITER\n\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "PRODUZENT\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "Alex Brook\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "PROGRAMMIERUNG\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "Sam Carter\nJamie Field\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "GRAFIK\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "Chris Dale\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "TON\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "Sam Carter\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "MAPLE WORKS INC\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "Pat Morgan\nLee Harper\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "DESIGN\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "Pat Morgan\nLee Harper\n\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "QUALIT\u00c4TSSICHERUNG\n\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "Dana Ellis\nRobin Gray\nKim Walsh\nJordan Reed");
        MainMenuScreen.creditsScreen.addText(ScreenManager.mediumFont, "\n");
        MainMenuScreen.creditsScreen.addText(ScreenManager.smallFont, "***\n\n");
        // The same padding is repeated at the end, so the blank height after the last line matches
        // the blank height before the first.
        MainMenuScreen.creditsScreen.addText(ScreenManager.mediumFont, s);
    }
    
    public final void showTitleScreen() {
        // Images are released and the old background is dropped before compaction, so its memory
        // can be reclaimed before the title image is loaded.
        Application.releaseImages();
        Application.collectGarbage();
        this.background = null;
        Application.compactMemory();
        this.background = SpriteFile.loadImage("/title_bg.png");
        this.setMode(-1);
        // Flag 8 lets any key in updateFrame's mask go back from the title, and it draws no
        // soft-key label.
        this.softKeyFlags = 8;
    }
    
    public final void loadTitleBackground() {
        this.loadBackground("/title_bg.png");
    }
    
    /**
     * Clears the game flags, level and score before making the main menu the root, so leaving a
     * game always returns to a fresh state.
     */
    public final void showMainMenu() {
        GameApp.inMenu = true;
        GameApp.inGame = false;
        GameApp.paused = false;
        GameApp.gameOver = false;
        GameApp.currentLevel = 0;
        GameApp.currentScore = 0;
        super.setRootMenu(MainMenuScreen.mainMenu);
        this.setMode(0);
    }
    
    /**
     * Configures the soft-key grid and flags and fills text for the screen about to become
     * current; the checks run in order, so a later match overrides flags set by an earlier one.
     */
    public final void changeScreen(final Screen screen) {
        // The game screen draws itself in full, so only other screens are placed into row 2 of the
        // shared grid; the second cell is emptied so nothing from the previous screen remains.
        if (screen != GameApp.gameScreen) {
            MainMenuScreen.softKeys.setCell(2, 0, screen, 3, 3);
            MainMenuScreen.softKeys.setCell(2, 1, null, 1, 0);
            // Each menu starts on the default selection instead of the item chosen on its last
            // visit.
            if (screen instanceof MenuScreen) {
                ((MenuScreen)screen).initialSelection = this.defaultSelection;
            }
            // The score screen and text screens use a different mode for row 1 than menus do; in
            // both cases row 0 gets -1.
            if (screen == MainMenuScreen.scoreScreen || screen instanceof TextPanel || screen instanceof ScrollTextScreen) {
                MainMenuScreen.softKeys.rowModes[0] = -1;
                MainMenuScreen.softKeys.rowModes[1] = 0;
            }
            else {
                MainMenuScreen.softKeys.rowModes[0] = -1;
                MainMenuScreen.softKeys.rowModes[1] = 1;
            }
            MainMenuScreen.softKeys.layout();
        }
        if (screen instanceof MenuScreen) {
            final MenuScreen menu = (MenuScreen)screen;
            // The selection is cleared before reset is called. The main menu shows only the select
            // key because it has no parent, while submenus show select plus back (flags 4 and 5).
            menu.selectedIndex = -1;
            menu.reset();
            if (menu == MainMenuScreen.mainMenu) {
                this.softKeyFlags = 4;
            }
            else {
                this.softKeyFlags = 5;
            }
            MainMenuScreen.pendingAction = 1;
        }
        // Text screens offer only the back key, flag 1.
        if (screen instanceof ScrollTextScreen || screen instanceof TextPanel) {
            this.softKeyFlags = 1;
        }
        if (screen == MainMenuScreen.infoScreen || screen == MainMenuScreen.controlsScreen || screen == MainMenuScreen.gameModesScreen) {
            this.softKeyFlags = 1;
        }
        // The info text is rebuilt on each visit and includes the MIDlet-Version property from the
        // JAD; the text is laid out first, then the screen, so the screen sees the new content
        // size.
        if (screen == MainMenuScreen.infoScreen) {
            Application.collectGarbage();
            MainMenuScreen.infoScreen.text.reset();
            MainMenuScreen.infoScreen.text.addText(ScreenManager.mediumFont, "\nINFO\n\n");
            MainMenuScreen.infoScreen.text.addText(ScreenManager.smallFont, "\nHUNTING MANIA 2\nV" + ((MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
            MainMenuScreen.infoScreen.text.addText(ScreenManager.smallFont, "Herausgegeben und entwickelt von Sample Studio Co. Alle Rechte vorbehalten. Hergestellt unter Lizenz von Sample Studio Co.\n\u00c2\u00a9 Die Technologie unterliegt dem Copyright von Northwind Tech Company, 2010.\nAlle Rechte vorbehalten.\n\n\n\n");
            MainMenuScreen.infoScreen.text.addText(ScreenManager.smallFont, "WWW.SAMPLESTUDIO.EXAMPLE\n\n\n\n");
            MainMenuScreen.infoScreen.text.layout();
            MainMenuScreen.infoScreen.layout();
        }
        // The controls and game-mode texts are rebuilt each time, after a garbage collection, so
        // they take memory only while shown.
        if (screen == MainMenuScreen.controlsScreen) {
            Application.collectGarbage();
            MainMenuScreen.controlsScreen.text.reset();
            MainMenuScreen.controlsScreen.text.addText(ScreenManager.mediumFont, "\nSTEUERUNG\n");
            MainMenuScreen.controlsScreen.text.addText(ScreenManager.smallFont, "WAFFENSTEUERUNG\n\n Nach oben: OBEN oder 2\n Nach links: LINKS oder 4\n Nach rechts: RECHTS oder 6\n Nach unten: UNTEN oder 8\n Diagonal: 1, 3, 7 oder 9 \n Feuern: FEUER oder 5.\n\n\n\n");
        }
        if (screen == MainMenuScreen.gameModesScreen) {
            Application.collectGarbage();
            MainMenuScreen.gameModesScreen.text.reset();
            MainMenuScreen.gameModesScreen.text.addText(ScreenManager.mediumFont, "\nSPIELMODI\n");
            MainMenuScreen.gameModesScreen.text.addText(ScreenManager.smallFont, "HUNTING MANIA 2\n\n Arcade\n-------------\n\n Du hast nur wenig Zeit? Dann probiere den Arcade-Modus aus. Hol dir innerhalb des Zeitlimits so viele Punkte wie m\u00f6glich.\n\n");
        }
        // The credits screen is a TextPanel and so already has flag 1; this branch exists to build
        // its text.
        if (screen == MainMenuScreen.creditsScreen) {
            this.softKeyFlags = 1;
            this.buildCredits();
        }
        if (screen == ScreenManager.messageBox) {
            // The message box always sets flag 2, and also flag 1 when a cancel command is set, so
            // a plain notice gets only O.K.
            this.softKeyFlags = 2 | ((ScreenManager.messageCancelCommand == -1) ? 0 : 1);
        }
        if (screen == MainMenuScreen.scoreScreen) {
            this.softKeyFlags = 1;
        }
        // This check comes last, so the main menu overrides the pendingAction value of 1 set above
        // and makes the options item visible again.
        if (screen == MainMenuScreen.mainMenu) {
            MainMenuScreen.pendingAction = -1;
            MainMenuScreen.optionsItem.hidden = false;
        }
    }
    
    /**
     * The operator link item is handled whichever screen reports it. The later checks compare the
     * screen first, so an item only acts within its own menu.
     */
    public final void onItemActivated(final Screen screen, final MenuItem item) {
        if (item == MainMenuScreen.moreGamesItem) {
            if (MainMenuScreen.operatorMode == 1 || MainMenuScreen.operatorMode == 2) {
                // With a non-empty prompt, a message box asks for confirmation and its command 25
                // opens the URL through onCommand; the box text is replaced with the prompt in the
                // label font and laid out again. Without a prompt, command 25 runs at once.
                if (MainMenuScreen.operatorPrompt != null && MainMenuScreen.operatorPrompt.length() != 0) {
                    this.showMessage("", 25, 3, true);
                    ScreenManager.messageBox.text.reset();
                    ScreenManager.messageBox.text.addText(ScreenManager.labelFont, MainMenuScreen.operatorPrompt);
                    ScreenManager.messageBox.layout();
                }
                else {
                    this.onCommand(25);
                }
            }
            else if (MainMenuScreen.operatorMode == 3) {
                this.showOperatorMessage(false);
            }
        }
        if (screen == MainMenuScreen.mainMenu) {
            if (item == MainMenuScreen.startItem) {
                // The start menu items are unhidden before layout, so their positions are measured
                // with every item present.
                MainMenuScreen.modeItem.hidden = false;
                MainMenuScreen.arcadeStartItem.hidden = false;
                MainMenuScreen.careerItem.hidden = false;
                MainMenuScreen.startMenu.layout();
                this.pushScreen(MainMenuScreen.startMenu, true);
            }
            if (item == MainMenuScreen.helpItem) {
                this.pushScreen(MainMenuScreen.helpMenu, true);
            }
            if (item == MainMenuScreen.optionsItem) {
                // The hiscore reset entry is visible only on devices with cheats enabled.
                MainMenuScreen.resetHiscoresItem.hidden = !Device.cheatsEnabled;
                this.pushScreen(MainMenuScreen.optionsMenu, true);
            }
            if (item == MainMenuScreen.quitItem) {
                // Confirming sends command 2, which quits in onCommand.
                this.showMessage("M\u00f6chtest du wirklich beenden?", 2, 3, false);
            }
        }
        // Starting arcade clears the progress without the full reset, sets level 0 and resets the
        // game screen before pushing it, so no state from an earlier run remains.
        if (screen == MainMenuScreen.startMenu && item == MainMenuScreen.arcadeStartItem) {
            MainMenuScreen.pendingAction = 1;
            Application.collectGarbage();
            GameApp.resetProgress(false);
            GameApp.currentLevel = 0;
            MainMenuScreen.levelIndex = 0;
            GameApp.gameScreen.reset();
            this.pushScreen(GameApp.gameScreen, true);
        }
        if (screen == MainMenuScreen.highScoresMenu) {
            for (int i = 0; i < 3; ++i) {
                if (item == MainMenuScreen.recordItems[i]) {
                    // All three columns share the small font's line height, so rank, name and
                    // score on one row line up.
                    MainMenuScreen.rankColumn.lineHeight = (MainMenuScreen.nameColumn.lineHeight = (MainMenuScreen.scoreColumn.lineHeight = ScreenManager.smallFont.getHeight()));
                    MainMenuScreen.rankColumn.reset();
                    MainMenuScreen.nameColumn.reset();
                    MainMenuScreen.scoreColumn.reset();
                    MainMenuScreen.scoreHeader.reset();
                    MainMenuScreen.scoreHeader.addText(ScreenManager.mediumFont, GameModes.getModeName(i));
                    MainMenuScreen.scoreHeader.layout();
                    String s = "";
                    String s2 = "";
                    // Only the stored entries are listed; a mode with fewer entries leaves the
                    // lower rows of the name and score columns empty.
                    for (int j = 0; j < GameApp.highScores.getEntryCount(i); ++j) {
                        s = String.valueOf(s) + GameApp.highScores.getName(i, j) + "\n";
                        final int score = GameApp.highScores.getScore(i, j);
                        final int thousands = score / 1000 % 1000;
                        final int millions = score / 1000000;
                        String scoreText;
                        // large scores are shortened to millions or thousands, smaller ones are written with dot separators
                        if (millions > 0) {
                            scoreText = "" + millions + (thousands > 99 ? "." + thousands / 100 : "") + "M ";
                        }
                        else if (thousands > 100) {
                            scoreText = "" + thousands + "K ";
                        }
                        else {
                            final int units = score % 1000;
                            // In this branch millions is always 0, so units are padded to three
                            // digits only when a thousands part comes before them.
                            scoreText = "" + (thousands + millions > 0 ? Application.padNumber(units, 3, '0') : "" + units);
                            if (thousands + millions > 0) {
                                scoreText = "" + (millions > 0 ? Application.padNumber(thousands, 3, '0') : "" + thousands) + "." + scoreText;
                            }
                            if (millions > 0) {
                                scoreText = "" + millions + "." + scoreText;
                            }
                        }
                        s2 = String.valueOf(s2) + scoreText + "\n";
                    }
                    // The rank column always lists five positions, whatever the number of stored
                    // entries.
                    MainMenuScreen.rankColumn.addText(ScreenManager.smallFont, " 1\n 2\n 3\n 4\n 5");
                    MainMenuScreen.nameColumn.addText(ScreenManager.smallFont, s);
                    MainMenuScreen.scoreColumn.addText(ScreenManager.smallFont, s2);
                    MainMenuScreen.rankColumn.layout();
                    MainMenuScreen.nameColumn.layout();
                    MainMenuScreen.scoreColumn.layout();
                    MainMenuScreen.scoreScreen.layout();
                    this.pushScreen(MainMenuScreen.scoreScreen, true);
                }
            }
        }
        if (screen == MainMenuScreen.optionsMenu) {
            // Resets all progress, shows a notice and returns at once, so the reset-data check
            // below is skipped.
            if (item == MainMenuScreen.resetHiscoresItem) {
                GameApp.resetProgress(true);
                this.showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
                return;
            }
            if (item == MainMenuScreen.resetDataItem) {
                // Confirming sends command 27, which does the full progress reset in onCommand.
                this.showMessage("Alle gespeicherten Spieldaten werden zur\u00fcckgesetzt. Bist du sicher?", 27, 3, false);
            }
        }
    }
    
    /**
     * With no current screen the title is showing: a loaded background means waiting for a key,
     * and no background means going straight to the main menu. With a screen, frame updates pause
     * during transitions, and the scrolling of text and credits is advanced here before the base
     * class update.
     */
    public final void updateFrame() {
        if (ScreenManager.currentScreen == null) {
            if (this.background != null) {
                MainMenuScreen.blinkTimer += Application.frameMillis;
                if (MainMenuScreen.blinkTimer > 1000) {
                    MainMenuScreen.blinkTimer -= 1000;
                }
                // A key press reloads the menu background, switches to the main menu, clears the
                // keys so the same press does not also select a menu item, and animates the title
                // sprite in.
                if (Device.isKeyPressed(1048575)) {
                    this.background = null;
                    this.loadBackground("/title_bg.png");
                    this.showMainMenu();
                    Device.clearKeys();
                    ScreenManager.animate(MainMenuScreen.titleSprite, 20, 100, 200);
                }
            }
            else {
                this.showMainMenu();
            }
            super.updateFrame();
        }
        else {
            // Nothing advances while a transition image is on screen, not even the base class
            // update.
            if (ScreenManager.transitionActive) {
                return;
            }
            MainMenuScreen.blinkTimer += Application.frameMillis;
            if (MainMenuScreen.blinkTimer > 1000) {
                MainMenuScreen.blinkTimer -= 1000;
            }
            // Flag 8 comes from showTitleScreen; when it is set, any key in the mask goes back.
            if ((this.softKeyFlags & 0x8) != 0x0 && Device.isKeyPressed(1048575)) {
                this.goBack(true);
            }
            if (ScreenManager.currentScreen instanceof ScrollTextScreen) {
                final ScrollTextScreen scrollScreen = (ScrollTextScreen)ScreenManager.currentScreen;
                final int n = Device.scaleFixed;
                // Manual scrolling is used only when the text is taller than its screen. The step
                // is the frame delta times a speed scaled by the device's fixed-point scale, so
                // scrolling speed does not depend on frame rate.
                if (scrollScreen.text.contentBounds.height > scrollScreen.bounds.height) {
                    final int speed = FixedMath.mul(8388608, n);
                    final int step = FixedMath.mul(Application.frameDelta, speed);
                    if (Device.isKeyDown(1)) {
                        scrollScreen.text.scroll(step);
                    }
                    else if (Device.isKeyDown(8)) {
                        scrollScreen.text.scroll(-step);
                    }
                    // The scroll bar follows the negated text offset, so it moves down as the text
                    // moves up.
                    scrollScreen.scrollBar.setPosition(-scrollScreen.text.scrollOffset);
                }
            }
            if (ScreenManager.currentScreen == MainMenuScreen.creditsScreen) {
                final TextPanel panel = (TextPanel)ScreenManager.currentScreen;
                final int speed = FixedMath.mul(2097152, Device.scaleFixed);
                // leave the credits once they have scrolled to the end
                if (!panel.scroll(-FixedMath.mul(Application.frameDelta, speed))) {
                    this.goBack(true);
                }
            }
            super.updateFrame();
        }
    }
    
    public final void onCommand(final int n) {
        // The base class handles the command first; the cases below add this screen's own
        // handling.
        super.onCommand(n);
        switch (n) {
            case 2: {
                Application.quit();
                break;
            }
            case 12: {
                this.showMainMenu();
                break;
            }
            case 17: {
                // Garbage is collected each time keys are suppressed.
                MainMenuScreen.suppressKeys = true;
                Application.collectGarbage();
                break;
            }
            case 18: {
                MainMenuScreen.suppressKeys = false;
                break;
            }
            case 25: {
                try {
                    // A successful open quits only in mode 1. A failed open shows the operator
                    // message only when one is set, otherwise nothing happens. Any exception quits
                    // through command 2.
                    System.out.println("Attempting to connect to: " + MainMenuScreen.operatorUrl);
                    if (openUrl(MainMenuScreen.operatorUrl)) {
                        if (MainMenuScreen.operatorMode == 1) {
                            System.out.println("Connected OK, quitting...");
                            this.onCommand(2);
                        }
                    }
                    else if (MainMenuScreen.operatorMessage != null && MainMenuScreen.operatorMessage.length() != 0) {
                        System.out.println("Failed to connect, showing error message...");
                        this.showOperatorMessage(false);
                    }
                }
                catch (Exception ex) {
                    System.out.println("Exception reading app property: " + ex);
                    this.onCommand(2);
                }
                break;
            }
            case 26: {
                this.showMainMenu();
                break;
            }
            case 27: {
                GameApp.resetProgress(true);
                break;
            }
            case 19: {
                GameApp.continueGame();
                break;
            }
        }
    }
    
    /**
     * Starts the animations for a screen transition and schedules event 1 for when they finish;
     * the return value is always 0.
     */
    public final int onAction(final int n) {
        super.onAction(n);
        switch (n) {
            case 0: {
                if (ScreenManager.currentScreen instanceof MenuScreen) {
                    final MenuScreen menu = (MenuScreen)ScreenManager.currentScreen;
                    menu.layout();
                    int n2;
                    // Items are animated one after another, 100 ms apart, each for 100 ms, so the
                    // event comes when the last one ends. For example, 4 items start at 0, 100,
                    // 200 and 300, and the event fires at 400. An empty menu schedules it at 0.
                    for (n2 = 0; n2 < menu.items.size(); ++n2) {
                        final MenuItem item = (MenuItem)menu.items.elementAt(n2);
                        if (menu == MainMenuScreen.mainMenu) {
                            ScreenManager.animate(item, 18, n2 * 100, 100);
                        }
                        else {
                            ScreenManager.animate(item, 17, n2 * 100, 100);
                        }
                    }
                    ScreenManager.scheduleEvent(1, (n2 - 1) * 100 + 100);
                    break;
                }
                // Text and score screens animate as a single widget for 200 ms, and the event is
                // scheduled to match.
                if (ScreenManager.currentScreen instanceof ScrollTextScreen || ScreenManager.currentScreen instanceof TextPanel) {
                    ScreenManager.animate(ScreenManager.currentScreen, 24, 0, 200);
                    ScreenManager.scheduleEvent(1, 200);
                    break;
                }
                ScreenManager.scheduleEvent(1, 0);
                break;
            }
            case 2: {
                if (ScreenManager.currentScreen instanceof MenuScreen) {
                    final MenuScreen menu = (MenuScreen)ScreenManager.currentScreen;
                    menu.layout();
                    // Items animate toward the selection: an item's delay is the largest distance
                    // minus its own distance, and the selected item itself is not animated. For
                    // example, with selection 1 of 5, the largest distance is 4, so item 4 starts
                    // at 0, item 3 at 200, items 0 and 2 at 300, and the event fires at 500.
                    final int maxDistance = FixedMath.max(menu.selectedIndex, menu.items.size() - menu.selectedIndex);
                    for (int i = 0; i < menu.items.size(); ++i) {
                        final MenuItem item = (MenuItem)menu.items.elementAt(i);
                        if (menu.selectedIndex != i) {
                            ScreenManager.animate(item, 34, (maxDistance - FixedMath.abs(menu.selectedIndex - i)) * 100, 100);
                        }
                    }
                    ScreenManager.scheduleEvent(1, maxDistance * 100 + 100);
                    break;
                }
                ScreenManager.scheduleEvent(1, 0);
                break;
            }
            case 3: {
                if (ScreenManager.currentScreen instanceof MenuScreen) {
                    final MenuScreen menu = (MenuScreen)ScreenManager.currentScreen;
                    menu.layout();
                    int n3;
                    for (n3 = 0; n3 < menu.items.size(); ++n3) {
                        final MenuItem item = (MenuItem)menu.items.elementAt(n3);
                        // Here the order is reversed: the last item starts at 0 and the first at
                        // (size - 1) × 100 ms, and the event again fires once they all finish.
                        ScreenManager.animate(item, 33, (menu.items.size() - n3 - 1) * 100, 100);
                    }
                    ScreenManager.scheduleEvent(1, (n3 - 1) * 100 + 100);
                    break;
                }
                if (ScreenManager.currentScreen instanceof ScrollTextScreen || ScreenManager.currentScreen instanceof TextPanel) {
                    ScreenManager.animate(ScreenManager.currentScreen, 40, 0, 200);
                    ScreenManager.scheduleEvent(1, 200);
                    break;
                }
                ScreenManager.scheduleEvent(1, 0);
                break;
            }
        }
        return 0;
    }
    
    /**
     * While a transition runs, the captured image is drawn at the transition widget's position and
     * everything after it is shifted by the manager's offset; both translations are undone in
     * reverse order at the end. Anchor 20 is TOP|LEFT.
     */
    public final void paint(final Graphics graphics) {
        if (ScreenManager.transitionActive) {
            graphics.translate(ScreenManager.transitionWidget.bounds.x, ScreenManager.transitionWidget.bounds.y);
            try {
                graphics.drawRegion(ScreenManager.transitionImage, ScreenManager.transitionRect.x, ScreenManager.transitionRect.y, ScreenManager.transitionRect.width, ScreenManager.transitionRect.height, 0, ScreenManager.transitionRect.x, ScreenManager.transitionRect.y, 20);
            }
            catch (Exception ex) {}
            graphics.translate(ScreenManager.offsetX, ScreenManager.offsetY);
        }
        // With no current screen, the title is drawn. The title image is drawn only once a game
        // screen exists, and the prompt is centred at the bottom during the second half of each
        // blink second.
        if (ScreenManager.currentScreen == null) {
            super.paint(graphics);
            if (GameApp.gameScreen != null) {
                MainMenuScreen.titleImage.draw(graphics, 0, 0, 0);
            }
            if (MainMenuScreen.blinkTimer > 500) {
                final int fontHeight = ScreenManager.labelFont.getHeight();
                final int textWidth = ScreenManager.labelFont.stringWidth("BELIEB. TASTE DR\u00dcCKEN");
                ScreenManager.labelFont.drawString(graphics, "BELIEB. TASTE DR\u00dcCKEN", (Device.width - textWidth) / 2, Device.height - fontHeight, Device.textAnchor);
            }
        }
        else if (ScreenManager.currentScreen != GameApp.gameScreen) {
            // Menus draw either the loaded background with a shade over it, or a vertical gradient
            // between two fixed colours.
            if (this.background != null) {
                graphics.drawImage(this.background, 0, 0, 20);
                ColorUtil.fillShade(graphics, 0, 0, 0, Device.width, Device.height);
            }
            else {
                if (Sprite.clipDirty) {
                    graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
                    Sprite.clipDirty = false;
                }
                // vertical colour gradient, one line at a time
                for (int i = 0; i < Device.height; ++i) {
                    graphics.setColor(ColorUtil.blend(FixedMath.div(i < 0 ? -(-i << 16) : i << 16, Device.height < 0 ? -(-Device.height << 16) : Device.height << 16), 9025535, 3700264));
                    graphics.fillRect(0, i, Device.width, 1);
                }
            }
            // Only menu screens have items and a cursor drawn here; the high-score menu is drawn
            // without item frames.
            if ((ScreenManager.currentScreen instanceof MenuScreen || ScreenManager.currentScreen == MainMenuScreen.infoScreen || ScreenManager.currentScreen == MainMenuScreen.controlsScreen || ScreenManager.currentScreen == MainMenuScreen.scoreScreen || ScreenManager.currentScreen == MainMenuScreen.gameModesScreen || ScreenManager.currentScreen == MainMenuScreen.creditsScreen) && ScreenManager.currentScreen instanceof MenuScreen) {
                final MenuScreen menu = (MenuScreen)ScreenManager.currentScreen;
                if (menu == MainMenuScreen.highScoresMenu) {
                    this.paintMenuItems(graphics, menu, false);
                }
                else {
                    this.paintMenuItems(graphics, menu, true);
                }
            }
            MainMenuScreen.softKeys.paint(graphics);
            int n = -1;
            final int barY = this.infoBar.bounds.y;
            // Stick frame 3 is shown only for text that is taller than its screen and can
            // therefore scroll.
            if (ScreenManager.currentScreen instanceof ScrollTextScreen) {
                final ScrollTextScreen scrollScreen = (ScrollTextScreen)ScreenManager.currentScreen;
                // text longer than the screen gets the scroll stick hint
                if (scrollScreen.text.contentBounds.height > scrollScreen.bounds.height) {
                    n = 3;
                }
            }
            // Message boxes use their own labels: one O.K. key for a plain notice, or yes and no
            // keys when a cancel command exists. The flag bits below are ignored for them.
            if (ScreenManager.currentScreen == ScreenManager.messageBox) {
                if (ScreenManager.messageCancelCommand == -1) {
                    ScreenManager.drawSoftKey(graphics, 0, "O.K.", barY, ScreenManager.softKeyHeight, 0, 0);
                }
                else {
                    ScreenManager.drawSoftKey(graphics, 0, "JA", barY, ScreenManager.softKeyHeight, 0, 0);
                    ScreenManager.drawSoftKey(graphics, 1, "NEIN", barY, ScreenManager.softKeyHeight, 0, 1);
                }
            }
            else {
                if ((this.softKeyFlags & 0x1) != 0x0) {
                    ScreenManager.drawSoftKey(graphics, 1, "ZUR\u00dcCK", barY, ScreenManager.softKeyHeight, 0, 2);
                }
                if ((this.softKeyFlags & 0x2) != 0x0) {
                    ScreenManager.drawSoftKey(graphics, 0, "O.K.", barY, ScreenManager.softKeyHeight, 0, 0);
                }
                if ((this.softKeyFlags & 0x4) != 0x0) {
                    ScreenManager.drawSoftKey(graphics, 0, "W\u00c4HLE", barY, ScreenManager.softKeyHeight, 0, 0);
                }
            }
            if (n != -1 && MainMenuScreen.stickSprite != null) {
                // The stick is centred in the area below the info bar but kept fully on screen.
                // For example, with a screen 320 pixels high, the bar at 300 and a frame 30 pixels
                // high, centring gives 295, which the clamp moves up to 290.
                final int c = FixedMath.min(barY + (Device.height - barY - MainMenuScreen.stickSprite.getFrameHeight(n)) / 2, Device.height - MainMenuScreen.stickSprite.getFrameHeight(n));
                MainMenuScreen.stickSprite.draw(graphics, n, (Device.width - MainMenuScreen.stickSprite.getFrameWidth(n)) / 2, c);
            }
        }
        else if (ScreenManager.currentScreen == GameApp.gameScreen) {
            // The game screen draws itself, with no menu background or soft keys.
            ScreenManager.currentScreen.paint(graphics);
        }
        if (ScreenManager.transitionActive) {
            graphics.translate(-ScreenManager.offsetX, -ScreenManager.offsetY);
            graphics.translate(-ScreenManager.transitionWidget.bounds.x, -ScreenManager.transitionWidget.bounds.y);
        }
    }
    
    public final void paintMenuItems(final Graphics graphics, final MenuScreen menu, final boolean drawFrames) {
        final Vector items = menu.items;
        if (drawFrames) {
            // The post sprite is drawn at the bottom centre only when its first frame loaded.
            if (MainMenuScreen.postSprite.frames[0] != null) {
                MainMenuScreen.postSprite.draw(graphics, 0, Device.width / 2 - MainMenuScreen.postSprite.getFrameWidth(0) / 2, Device.height - MainMenuScreen.postSprite.getFrameHeight(0));
            }
            for (int i = 0; i < items.size(); ++i) {
                final MenuItem item = (MenuItem)items.elementAt(i);
                // Hidden items, and items without a frame such as titles, get no frame. Even rows
                // are shifted right by scale(5) and odd rows left, and they alternate sprite
                // frames unless the sprite has only one frame.
                if (!item.hidden && item.hasFrame) {
                    // frames of alternate rows are shifted left and right
                    final int offset = Device.scale((i & 1) == 0 ? 5 : -5);
                    int frame = i & 1;
                    if (MainMenuScreen.menuFrameSprite.frameCount == 1) {
                        frame = 0;
                    }
                    MainMenuScreen.menuFrameSprite.draw(graphics, frame, item.bounds.x + item.bounds.width / 2 - MainMenuScreen.menuFrameSprite.getFrameWidth(frame) / 2 + offset, item.bounds.y + item.bounds.height / 2 - MainMenuScreen.menuFrameSprite.getFrameHeight(frame) / 2);
                }
            }
        }
        final Widget selected = (Widget)menu.items.elementAt(menu.selectedIndex);
        // step the cursor animation at a fixed interval
        if ((MainMenuScreen.cursorTimer += Application.frameDelta) > 13107) {
            MainMenuScreen.cursorTimer -= 13107;
            MainMenuScreen.cursorFrame = (MainMenuScreen.cursorFrame + 1) % MainMenuScreen.cursorSprite.frameCount;
        }
        // The cursor sits to the left of the selected item with a one-unit gap and is centred on
        // it vertically. For example, an item at y = 100 that is 20 pixels high, with a cursor 30
        // pixels high, puts the cursor at y = 95.
        final int cursorX = selected.bounds.x - MainMenuScreen.cursorSprite.getFrameWidth(0) - Device.scale(1);
        final int cursorY = selected.bounds.y - (MainMenuScreen.cursorSprite.getFrameHeight(0) - selected.bounds.height) / 2;
        MainMenuScreen.cursorSprite.draw(graphics, MainMenuScreen.cursorFrame, cursorX, cursorY);
    }
    
    /**
     * Writes hints then sound as two booleans; loadSettings reads them in the same order, so the
     * two must change together. A write error is printed and not passed on.
     */
    public static void saveSettings(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeBoolean(MainMenuScreen.hintsEnabled);
            dataOutputStream.writeBoolean(MainMenuScreen.soundEnabled);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Fields read before an error keep their new values, and the rest keep their previous ones,
     * since the exception is only printed.
     */
    public static void loadSettings(final DataInputStream dataInputStream) {
        try {
            MainMenuScreen.hintsEnabled = dataInputStream.readBoolean();
            MainMenuScreen.soundEnabled = dataInputStream.readBoolean();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
