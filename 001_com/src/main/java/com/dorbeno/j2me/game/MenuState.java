/*
 * Runs the game's front end outside play: the title screen, the menu tree for choosing a mode,
 * venue, frame count and difficulty, save and load slots, options, help text, statistics, a score
 * table, and an optional link whose behaviour comes from JAD properties. The static initialiser
 * creates every menu and item, and initialise then loads fonts and sprites, lays out the screen
 * grid, labels items through createMenuItems and adds them to menus, so it must run before any
 * menu is shown. MenuManager calls back into onScreenShown, onItemSelected, onAction and onKey,
 * while update and paint drive the animated selection cue, the bars and the soft keys. Static
 * fields such as playMode, saveSlot and progressData are shared with GameScreen, MatchState and
 * GameApp, and save and load write and read persistent progress in one fixed order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.sound.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Strings;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.item.SoftKeyBar;
import com.dorbeno.j2me.lib.ui.screen.Grid;
import com.dorbeno.j2me.lib.ui.screen.Menu;
import com.dorbeno.j2me.lib.ui.screen.MenuManager;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.screen.TextBox;
import com.dorbeno.j2me.lib.ui.screen.TextScreen;
import com.dorbeno.j2me.lib.ui.widget.ImageLabel;
import com.dorbeno.j2me.lib.ui.widget.Label;
import com.dorbeno.j2me.lib.ui.widget.StyledLabel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Front-end menus: title screen, main menu, game setup, options, help,
 * high scores and the operator "get more games" link.
 */
public final class MenuState extends MenuManager {
    /**
     * Set to the most recently constructed instance by the constructor, so static callers can
     * reach the active menu manager.
     */
    public static MenuState instance;
    private static boolean selectionPending = false;
    /**
     * Main menu entry for the JAD-configured link; initialise gives it a label and adds it only
     * when both a menu name and a URL are present, and readOperatorProperties relabels it only
     * once that label exists.
     */
    private static MenuItem moreGamesItem = new MenuItem(true);
    /**
     * Link mode parsed in initialise: 0 disables the link, 1 and 2 add a menu entry that opens the
     * URL (mode 1 then quits after a successful request), and 3 shows a message screen after the
     * sound prompt when the logo image could not be loaded.
     */
    private static int gmgMode = 0;

    //Operator settings read from the JAD
    private static String operatorUrl = null;
    /**
     * Prompt and message text are stored upper-cased; a non-empty prompt is shown as a dialog
     * before the URL is opened.
     */
    private static String operatorPrompt = null;
    private static String operatorLogo = null;
    private static String operatorMessage = null;
    private static String operatorMenuName = null;
    /**
     * Characters after which a long URL may be broken when showOperatorMessage wraps it for
     * display.
     */
    private String[] urlSeparators = {"/", "?", "."};

    /**
     * Chosen mode as set by the play menu: 0 quick match or match, 1 cup, 2 practice, 3 a loaded
     * save, 4 challenge; restoreSaveSlot maps it back to a save slot.
     */
    public static int playMode;
    /**
     * Suspended-game slot for the chosen mode: 0 cup, 1 quick match, 2 match, 3 challenge, 4
     * practice, and -1 for none; it is set back to -1 each time the main menu is shown.
     */
    public static int saveSlot;
    public static boolean soundOn;
    public static boolean levelsLocked;
    public static int targetScore;

    //Screen layout
    private static Grid mainLayout;
    /**
     * Its height becomes MenuManager.softKeyHeight, which also limits the heights of the location
     * and tournament screens and places the stick in paint.
     */
    private static SoftKeyBar softKeyBar;
    public static LocationScreen locationScreen;
    public static TournamentScreen tournamentScreen;

    //Menus
    public static Menu mainMenu;
    public static Menu extrasMenu;
    public static Menu auxMenu;
    private static Menu optionsMenu;
    private static Menu helpMenu;
    private static Menu cupMenu;
    private static Menu playMenu;
    private static Menu difficultyMenu;
    private static Menu venueMenu;
    private static Menu framesMenu;
    private static Menu practiceMenu;
    /**
     * Lists five save slots; while saveMode is set the same menu is used to pick the slot the
     * running game is saved into.
     */
    public static Menu loadGameMenu;
    /**
     * Lists entries from score table 0; choosing one loads slot index plus 5.
     */
    public static Menu bestGamesMenu;

    //High score and statistics tables
    private static Grid highScoreGrid;
    private static TextBox highScoreTitle;
    private static TextBox highScoreValues;
    private static TextBox highScoreNames;
    private static TextBox highScoreExtras;
    /**
     * Three-row grid holding the title, then stat labels, an empty spacer column and stat values.
     */
    private static Grid statsGrid;
    private static TextBox statsTitle;
    private static TextBox statsLabels;
    private static TextBox statsValues;

    private static Menu languageMenu;
    private static MenuItem languageItem;
    private static MenuItem languageHeader;
    /**
     * One item per language, allocated in initialise once Strings.languageCount is known; the
     * index of the chosen item becomes pendingLanguage.
     */
    private static MenuItem[] languageItems;

    //Text screens
    private static TextScreen controlsScreen;
    private static TextScreen rulesScreen;
    private static TextScreen tipsScreen;
    private static TextScreen aboutScreen;
    /**
     * Scrolls by itself in update and returns to the previous screen when its scroll call returns
     * false.
     */
    public static TextBox creditsText;

    //Menu items
    private static MenuItem playItem;
    private static MenuItem optionsItem;
    private static MenuItem helpItem;
    private static MenuItem exitItem;
    private static MenuItem playHeader;
    private static MenuItem quickMatchItem;
    private static MenuItem cupItem;
    private static MenuItem challengeItem;
    private static MenuItem matchItem;
    private static MenuItem practiceItem;
    private static MenuItem difficultyHeader;
    private static MenuItem[] difficultyItems;
    private static MenuItem restartItem;
    private static MenuItem retryItem;
    private static MenuItem resumeItem;
    private static MenuItem venueHeader;
    private static MenuItem[] venueItems;
    private static MenuItem cupHeader;
    private static MenuItem[] cupItems;
    private static MenuItem framesHeader;
    private static MenuItem[] framesItems;
    private static MenuItem practiceHeader;
    private static MenuItem breakBuildingItem;
    private static MenuItem extrasItem;
    private static MenuItem extrasHeader;
    private static MenuItem highScoresItem;
    private static MenuItem loadGameItem;
    private static MenuItem bestGamesItem;
    private static MenuItem loadGameHeader;
    private static MenuItem bestGamesHeader;
    private static MenuItem[] saveSlotItems;
    private static MenuItem[] bestGameItems;
    private static MenuItem statsItem;
    private static MenuItem optionsHeader;
    private static MenuItem volumeItem;
    public static MenuItem soundItem;
    private static Label soundLabel;
    private static ImageLabel soundIcon;
    private static MenuItem resetCheatItem;
    private static MenuItem unlockCheatItem;
    private static MenuItem helpHeader;
    private static MenuItem controlsItem;
    private static MenuItem rulesItem;
    private static MenuItem tipsItem;
    private static MenuItem creditsItem;
    private static MenuItem aboutItem;
    private static boolean spareFlag;
    /**
     * When set, the load menu chooses a slot to save the running game in and its back item returns
     * to the game instead of the previous screen; saveGame clears it.
     */
    public static boolean saveMode;

    //Selection cue animation
    private static int chalkFrame;
    /**
     * Distance of the cue sprite from the right edge of the screen; paintSelection draws the cue
     * at Device.width - cueOffset.
     */
    private static int cueOffset;
    /**
     * Lower and upper limits of the idle cue swing; update recomputes both from cueStart after
     * each swing so the forward stroke reaches the chalk.
     */
    private static int cueMinOffset;
    private static int cueMaxOffset;
    /**
     * Frames still to wait before the next idle swing begins.
     */
    private static int cueDelay;
    /**
     * 0 while the cue moves forward, 1 while it draws back.
     */
    private static int cueDirection;
    /**
     * Right edge of the chalk beside the selected item, written by paintSelection on every paint.
     */
    private static int cueStart;
    /**
     * Left edge of the chalk before it slides; the struck chalk is drawn at chalkX - chalkSlide.
     */
    private static int chalkX;
    private static int chalkSlide;
    /**
     * Set when a selection starts the shot animation; update clears it once the chalk has left the
     * screen, and pending options wait until then.
     */
    public static boolean cueShot;

    private static ImageLabel titleLabel;
    private static ImageLabel leftArrowLabel;
    private static ImageLabel rightArrowLabel;

    //Image resources
    private static SpriteSheet menuSprites;
    private static SpriteSheet menuBarSprites;
    public static Sprite barSprite;
    public static Sprite stickSprite;
    private static Sprite titleSprite;
    public static Sprite chalkSprite;
    private static Sprite leftTriSprite;
    private static Sprite rightTriSprite;
    private static Sprite barBrightSprite;
    private static Sprite barDarkSprite;
    private static Sprite selectionCueSprite;

    /**
     * Background layers of the menu; loadMenuBackground fills them and releaseImages sets them
     * back to null.
     */
    private Image[] backgroundImages = new Image[1];
    /**
     * Vertical draw position for each background layer, by layer index; paint reads one entry per
     * layer.
     */
    private static int[] backgroundOffsets;
    public static boolean loadedSavedGame;
    /**
     * Style handed to every menu in onScreenShown; it also selects the StyledLabel style of the
     * cup items.
     */
    private int menuStyle = 1;

    //High score table
    private static String[] scoreNames;
    /**
     * Score table entries in slot order, not sorted; only the first scoreCount entries are live
     * and addScore fills or replaces them.
     */
    private static int[] scoreValues;
    private static int[] scoreExtras;
    /**
     * Number of live score entries, never more than 5 after addScore.
     */
    private static int scoreCount;

    /**
     * Persistent progress: index 1 is the highest unlocked cup, tested by isCupUnlocked and raised
     * by unlockCup; the unlock cheat sets index 0 to the location count, and resetProgress
     * restores the starting values.
     */
    private static int[] progressData;
    /**
     * Slot picked in the load menu for the pending save.
     */
    private static int saveSlotIndex;
    /**
     * Option picked in the options or language menu and applied by processPendingOption once the
     * cue shot ends: 0 sound, 1 unlock all, 2 reset, 3 language, -1 none.
     */
    private static int pendingOption;
    /**
     * Index into Strings.languageNames for a pending language change.
     */
    private static int pendingLanguage;
    /**
     * Milliseconds into the current one-second blink cycle of the title prompt.
     */
    private static int blinkTimer;
    /**
     * Running total of frame steps that drives the background pan in paint.
     */
    private int backgroundScroll = 0;
    /**
     * Height of the top bar, computed in initialise from the medium font.
     */
    public static int menuBarHeight;

    static {
        String[] cupNames = {"" + Strings.get(37), "" + Strings.get(38), "" + Strings.get(39)};
        playMode = 0;
        saveSlot = -1;
        soundOn = false;
        levelsLocked = true;
        targetScore = 5940000;
        // Five rows: title, gap, content, gap and soft key bar; onScreenShown puts each shown
        // screen into row 2 and resizes rows 0, 1 and 3.
        mainLayout = new Grid(5);
        mainMenu = new Menu();
        extrasMenu = new Menu();
        auxMenu = new Menu();
        optionsMenu = new Menu();
        helpMenu = new Menu();
        cupMenu = new Menu();
        playMenu = new Menu();
        difficultyMenu = new Menu();
        venueMenu = new Menu();
        framesMenu = new Menu();
        practiceMenu = new Menu();
        loadGameMenu = new Menu();
        bestGamesMenu = new Menu();
        highScoreGrid = new Grid(5);
        highScoreTitle = new TextBox();
        highScoreValues = new TextBox();
        highScoreNames = new TextBox();
        highScoreExtras = new TextBox();
        new Menu();
        statsGrid = new Grid(3);
        statsTitle = new TextBox();
        statsLabels = new TextBox();
        statsValues = new TextBox();
        languageMenu = new Menu();
        languageItem = new MenuItem(languageMenu);
        languageHeader = new MenuItem(false);
        controlsScreen = new TextScreen();
        rulesScreen = new TextScreen();
        tipsScreen = new TextScreen();
        aboutScreen = new TextScreen();
        creditsText = new TextBox();
        new MenuItem(false);
        playItem = new MenuItem(true);
        optionsItem = new MenuItem(true);
        helpItem = new MenuItem(true);
        exitItem = new MenuItem(true);
        playHeader = new MenuItem(false);
        quickMatchItem = new MenuItem(true);
        cupItem = new MenuItem(true);
        challengeItem = new MenuItem(true);
        matchItem = new MenuItem(true);
        practiceItem = new MenuItem(true);
        difficultyHeader = new MenuItem(false);
        difficultyItems = new MenuItem[3];
        restartItem = new MenuItem(false);
        retryItem = new MenuItem(true);
        resumeItem = new MenuItem(true);
        venueHeader = new MenuItem(false);
        venueItems = new MenuItem[4];
        cupHeader = new MenuItem(false);
        cupItems = new MenuItem[3];
        framesHeader = new MenuItem(false);
        framesItems = new MenuItem[3];
        practiceHeader = new MenuItem(false);
        breakBuildingItem = new MenuItem(true);
        extrasItem = new MenuItem(true);
        extrasHeader = new MenuItem(false);
        highScoresItem = new MenuItem(true);
        loadGameItem = new MenuItem(loadGameMenu);
        bestGamesItem = new MenuItem(bestGamesMenu);
        loadGameHeader = new MenuItem(false);
        bestGamesHeader = new MenuItem(false);
        saveSlotItems = new MenuItem[5];
        bestGameItems = new MenuItem[5];
        statsItem = new MenuItem(true);
        optionsHeader = new MenuItem(false);
        volumeItem = new MenuItem(true);
        soundItem = new MenuItem(true);
        resetCheatItem = new MenuItem(true);
        unlockCheatItem = new MenuItem(true);
        helpHeader = new MenuItem(false);
        controlsItem = new MenuItem(controlsScreen);
        rulesItem = new MenuItem(rulesScreen);
        tipsItem = new MenuItem(tipsScreen);
        creditsItem = new MenuItem(creditsText);
        aboutItem = new MenuItem(aboutScreen);
        spareFlag = false;
        saveMode = false;
        chalkFrame = 0;
        cueOffset = 0;
        cueMinOffset = 20;
        cueMaxOffset = 80;
        cueDelay = 0;
        cueDirection = 0;
        // Until the first menu is painted the cue's reach is the default maximum offset, so
        // cueStart begins that far from the right edge.
        cueStart = Device.width - cueMaxOffset;
        chalkSlide = 0;
        cueShot = false;
        backgroundOffsets = new int[]{0, Device.scaleY(287)};
        // Empty entries show as underscores in the score table until addScore replaces the names.
        scoreNames = new String[]{"______", "______", "______", "______", "______"};
        scoreValues = new int[5];
        scoreExtras = new int[5];
        scoreCount = 0;
        // Starting progress; resetProgress writes the same three values.
        progressData = new int[]{3, 0, 0};
        saveSlotIndex = -1;
        pendingOption = -1;
        pendingLanguage = -1;
        blinkTimer = 0;
    }

    //Finds the nearest URL separator after the given position, used to wrap long URLs
    private int nextSeparator(String text, int from) {
        // Returns the smallest index greater than from at which any separator occurs, or -1 if
        // none. For text A.B/C and from 0, the slash is found at 3 and the dot at 1, so 1 is
        // returned; passing 1 back next gives 3.
        int next = -1;
        for (int i = 0; i < urlSeparators.length; i++) {
            int index;
            if ((index = text.indexOf(urlSeparators[i], from + 1)) != -1 && (index < next || next == -1)) {
                next = index;
            }
        }
        return next;
    }

    //Decodes unicode escape sequences found in JAD values
    private static String unescape(String text) {
        // Replaces each backslash-u sequence with the char whose four hex digits follow it,
        // advancing by six, and copies all other chars. A sequence that would run past the end is
        // copied literally: in a six-char string with the backslash at index 2, i + 6 is 8, so the
        // rest is kept as is. Non-hex digits make parseInt throw, which getJadProperty turns into
        // null.
        int i = 0;
        int length = text.length();
        StringBuffer buffer = new StringBuffer();
        while (i < length) {
            char c;
            if ((c = text.charAt(i)) == '\\' && i + 6 <= length && text.charAt(i + 1) == 'u') {
                buffer.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
                continue;
            }
            buffer.append(c);
            i++;
        }
        return buffer.toString();
    }

    //Reads a JAD property, preferring the language specific variant
    private String getJadProperty(String key) {
        // Tries key-xx for the current language code xx, then key-gn, then the bare key, and
        // returns the first present value unescaped; for Operator-URL that is Operator-URL-xx,
        // Operator-URL-gn and Operator-URL in turn. Any exception yields null.
        try {
            String language = Strings.getLanguageCode();
            String value;
            if ((value = ((MIDlet) Application.midlet).getAppProperty(key + "-" + language)) == null) {
                value = ((MIDlet) Application.midlet).getAppProperty(key + "-gn");
            }
            if (value == null) {
                value = ((MIDlet) Application.midlet).getAppProperty(key);
            }
            if (value == null) {
                return null;
            }
            return unescape(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reloads the link settings in the current language, falling back from the Operator keys to
     * GameUrl and GameLinkName. createMenuItems calls it again after a language change so the link
     * label follows the language; the label is rebuilt only if the item already has a widget.
     */
    private void readOperatorProperties() {
        try {
            if ((operatorUrl = getJadProperty("Operator-URL")) == null) {
                operatorUrl = getJadProperty("GameUrl");
            }
            if ((operatorPrompt = getJadProperty("Operator-Prompt")) != null) {
                operatorPrompt = operatorPrompt.toUpperCase();
            }
            if ((operatorMessage = getJadProperty("Operator-Message")) != null) {
                operatorMessage = operatorMessage.toUpperCase();
            }
            if ((operatorMenuName = getJadProperty("Operator-Menu")) == null) {
                operatorMenuName = getJadProperty("GameLinkName");
            }
            if (operatorMenuName != null) {
                operatorMenuName = operatorMenuName.toUpperCase();
            }
            if (moreGamesItem.widget != null) {
                moreGamesItem.widget = new Label(MenuManager.menuFont, operatorMenuName);
            }
        } catch (Exception e) {
            // A failure is reported with code 4 instead of being thrown, and the fields read
            // before it keep their values.
            Application.reportError(4);
        }
    }

    /**
     * Wraps the upper-cased URL so each piece fits the screen width less a scaled 16-pixel margin,
     * then shows it below the message. If the rest is still too wide and a separator fits, the
     * text up to and including the last fitting separator is emitted with a space and the loop
     * goes on with what remains; if none fits, the rest is appended whole. The dialog's action is
     * 26, main menu, on the start-up path, or 3, which does nothing, from the menu entry.
     */
    private void showOperatorMessage(boolean fromStart) {
        try {
            String remaining = operatorUrl == null ? null : operatorUrl.toUpperCase();
            String wrapped = "";
            while (remaining != null) {
                int separator = nextSeparator(remaining, 0);
                int lastFit = -1;
                // Keeps moving to the next separator while the prefix before it still fits, so
                // lastFit ends at the last break that fits.
                for (; separator != -1 && MenuManager.smallFont.getStringWidth(remaining.substring(0, separator))
                        < Device.width - Device.scaleX(16); separator = nextSeparator(remaining, separator)) {
                    lastFit = separator;
                }
                if (lastFit != -1 && MenuManager.smallFont.getStringWidth(remaining) > Device.width - Device.scaleX(16)) {
                    wrapped = wrapped + remaining.substring(0, lastFit + 1) + " ";
                    remaining = remaining.substring(lastFit + 1, remaining.length());
                    continue;
                }
                wrapped = wrapped + remaining;
                remaining = null;
            }
            // With no URL the wrapped part stays empty and only the message is shown; any
            // exception leaves no dialog shown.
            showMessage(operatorMessage + "\n\n" + wrapped, fromStart ? 26 : 3, -1, true);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the link message and returns true only in mode 3 when the logo is missing or empty and
     * a non-empty message exists; without a message it resets the mode to 0. Actions 17 and 18
     * show the main menu when this returns false.
     */
    private boolean showOperatorScreen() {
        if (gmgMode == 3 && (operatorLogo == null || "".equals(operatorLogo))) {
            if (operatorMessage != null && !"".equals(operatorMessage)) {
                System.out.println("GetMoreGames: showing screen");
                showOperatorMessage(true);
                return true;
            }
            System.out.println("GetMoreGames: error reading Operator-Message from JAD");
            gmgMode = 0;
        }
        System.out.println("GetMoreGames: Message not active");
        System.out.println("gmgMode=" + gmgMode + " gmgLogo=" + operatorLogo);
        return false;
    }

    /**
     * Asks the platform to open the URL and returns true if the request did not throw; a missing
     * handler or any other exception is printed and gives false. The boolean platformRequest
     * returns is not used, and action 25 decides whether to quit from gmgMode.
     */
    private static boolean openUrl(String url) {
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

    /**
     * Maps venue index 0 to 3 to its localized name and any other index to an empty string; the
     * cup items reuse indices 0 to 2.
     */
    public static String getVenueName(int index) {
        switch (index) {
            case 0:
                return "" + Strings.get(37);
            case 1:
                return "" + Strings.get(38);
            case 2:
                return "" + Strings.get(39);
            case 3:
                return "" + Strings.get(40);
            default:
                return "";
        }
    }

    public MenuState() {
        instance = this;
    }

    /**
     * Clears the cup flag unless a cup is being played, and the competition flag unless it is a
     * cup or match type 2, then resets the game, reapplies the chosen difficulty, clears stats
     * tables 1 and 0 and switches the application to state 2. Table 2, the running totals written
     * by save, is left untouched.
     */
    public static void startGame() {
        if (playMode != 1) {
            GameScreen.cupActive = false;
        }
        if (playMode != 1 && MatchState.matchType != 2) {
            GameScreen.competitionActive = false;
        }
        GameScreen.reset();
        GameScreen.setDifficulty(GameScreen.difficulty);
        GameScreen.clearStats(1);
        GameScreen.clearStats(0);
        GameApp.setState(2);
    }

    /**
     * Loads fonts and sprites and builds the whole menu tree. The item arrays must be filled and
     * the arrow labels created before createMenuItems, since it writes a widget into every slot
     * and puts the arrows into the volume grid.
     */
    public final void initialise() {
        SpriteSheet smallFontSheet = new SpriteSheet("/smallfont.is", true);
        MenuManager.smallFont = new BitmapFont(smallFontSheet, "smallfont");
        SpriteSheet mediumFontSheet;
        // Without a medium font sprite the small font serves for both, so later code can use
        // mediumFont freely.
        if ((mediumFontSheet = new SpriteSheet("/mediumfont.is", true)).getSprite("mediumfont") != null) {
            (MenuManager.mediumFont = new BitmapFont(mediumFontSheet, "mediumfont")).xSpacing = 0;
            MenuManager.mediumFont.ySpacing = 0;
        } else {
            MenuManager.mediumFont = MenuManager.smallFont;
        }
        MenuManager.mediumFont.colourMode = 0;
        MenuManager.smallFont.colourMode = 0;
        // Menu and prompt fonts are built from the small font but set to colour mode -1, while the
        // small and medium fonts use mode 0.
        MenuManager.menuFont = new BitmapFont(MenuManager.smallFont);
        MenuManager.promptFont = new BitmapFont(MenuManager.menuFont);
        MenuManager.menuFont.colourMode = -1;
        MenuManager.promptFont.colourMode = -1;
        barSprite = (menuBarSprites = new SpriteSheet("/menubars.is", true)).getSprite("bar");
        barBrightSprite = menuBarSprites.getSprite("barbright");
        barDarkSprite = menuBarSprites.getSprite("bardark");
        selectionCueSprite = menuBarSprites.getSprite("selectioncue");
        titleSprite = Sprite.load("/menu-title_00.png");
        MenuManager.buttonIconSprite = (menuSprites = new SpriteSheet("/menu.is", false)).getSprite("button-icon");
        stickSprite = menuSprites.getSprite("stick");
        leftTriSprite = menuSprites.getSprite("left-tri");
        rightTriSprite = menuSprites.getSprite("right-tri");
        chalkSprite = menuSprites.getSprite("chalk");
        leftArrowLabel = new ImageLabel(leftTriSprite, 0);
        rightArrowLabel = new ImageLabel(rightTriSprite, 0);
        Application.updateLoading();
        titleLabel = new ImageLabel(titleSprite, 0);
        //The soft key bar is as tall as the tallest of the bar, the menu font and the stick
        MenuManager.softKeyHeight = (softKeyBar = new SoftKeyBar()).bounds.height = barSprite.getFrameHeight(0)
                > (MenuManager.menuFont.getHeight() > stickSprite.getFrameHeight(3) ? MenuManager.menuFont.getHeight() : stickSprite.getFrameHeight(3)) ? barSprite.getFrameHeight(0)
                : MenuManager.menuFont.getHeight() > stickSprite.getFrameHeight(3) ? MenuManager.menuFont.getHeight() : stickSprite.getFrameHeight(3);
        // Content ends three medium font lines above the bottom edge; with a 10-pixel font on a
        // 320-pixel screen that is 290.
        Device.contentBottom = Device.height - MenuManager.mediumFont.getHeight() * 3;
        // Two medium font lines plus a scaled 6; a 10-pixel font with no scaling gives 26.
        menuBarHeight = (MenuManager.mediumFont.getHeight() << 1) + Device.scaleY(6);
        // Title goes in row 0 and the soft key bar in row 4; onScreenShown fills row 2.
        mainLayout.owner = this;
        mainLayout.setRow(0, 1, -1, 0);
        mainLayout.setRow(1, 1, 1, 0);
        mainLayout.setRow(2, 1, 6, 0);
        mainLayout.setRow(3, 1, 1, 0);
        mainLayout.setRow(4, 1, -1, 0);
        mainLayout.setCell(0, 0, titleLabel, 1, 3);
        mainLayout.setCell(4, 0, softKeyBar, 1, 0);
        // Both full-height screens stop above the soft key bar; a failure here is printed and
        // startup continues.
        try {
            (locationScreen = new LocationScreen()).bounds.y = 0;
            locationScreen.bounds.height = (short) (Device.height - MenuManager.softKeyHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            (tournamentScreen = new TournamentScreen()).bounds.y = 0;
            tournamentScreen.bounds.height = (short) (Device.height - MenuManager.softKeyHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Five save slots and five best-game slots, matching the five labels refreshSaveSlots and
        // refreshBestGames write.
        for (int i = 0; i < 5; i++) {
            saveSlotItems[i] = new MenuItem(true);
            bestGameItems[i] = new MenuItem(true);
        }
        languageItems = new MenuItem[Strings.languageCount];
        for (int i = 0; i < Strings.languageCount; i++) {
            languageItems[i] = new MenuItem(true);
        }
        highScoreTitle.align = 257;
        highScoreValues.align = highScoreNames.align = highScoreExtras.align = 257;
        highScoreTitle.layout();
        highScoreGrid.setRow(0, 1, 1, 0);
        highScoreGrid.setRow(1, 1, -1, 0);
        highScoreGrid.setRow(2, 1, 1, 0);
        // Row 3 holds the three score columns side by side; buildHighScoreTable later reassigns
        // them in name, value, extra order.
        highScoreGrid.setRow(3, 3, -1, 0);
        highScoreGrid.setRow(4, 1, 1, 0);
        highScoreGrid.setCell(1, 0, highScoreTitle, -1, 3);
        highScoreGrid.setCell(3, 0, highScoreValues, 1, 0);
        highScoreGrid.setCell(3, 1, highScoreExtras, 3, 0);
        highScoreGrid.setCell(3, 2, highScoreNames, 3, 0);
        statsTitle.align = 257;
        statsLabels.align = 768;
        statsValues.align = 256;
        statsTitle.layout();
        statsGrid.setRow(0, 1, 1, 0);
        statsGrid.setRow(1, 3, 5, 0);
        statsGrid.setRow(2, 1, 1, 0);
        statsGrid.setCell(0, 0, statsTitle, -1, 3);
        statsGrid.setCell(1, 0, statsLabels, 3, 0);
        // The middle cell stays empty as a spacer between labels and values.
        statsGrid.setCell(1, 1, null, 1, 0);
        statsGrid.setCell(1, 2, statsValues, 2, 0);
        for (int i = 0; i < 3; i++) {
            difficultyItems[i] = new MenuItem(true);
        }
        for (int i = 0; i < 4; i++) {
            venueItems[i] = new MenuItem(true);
        }
        for (int i = 0; i < 3; i++) {
            cupItems[i] = new MenuItem(true);
        }
        for (int i = 0; i < 3; i++) {
            framesItems[i] = new MenuItem(true);
        }
        // Must follow the loops above, because it writes a widget into every array slot they
        // filled.
        createMenuItems();
        mainMenu.add(playItem);
        mainMenu.add(extrasItem);
        mainMenu.add(optionsItem);
        mainMenu.add(helpItem);
        mainMenu.add(aboutItem);
        //Set up the operator "get more games" link
        try {
            String mode;
            // The digits 0 to 3 are searched in that order, so the first listed digit present
            // wins: a value containing both 0 and 2 selects mode 0. Without Operator-Mode, a
            // GameLinkEnabled value containing TRUE, True or true selects mode 2.
            if ((mode = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode")) != null) {
                if (mode.indexOf("0") != -1) {
                    gmgMode = 0;
                } else if (mode.indexOf("1") != -1) {
                    gmgMode = 1;
                } else if (mode.indexOf("2") != -1) {
                    gmgMode = 2;
                } else if (mode.indexOf("3") != -1) {
                    gmgMode = 3;
                }
            } else {
                String linkEnabled;
                if ((linkEnabled = ((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled")) != null
                        && (linkEnabled.indexOf("TRUE") != -1 || linkEnabled.indexOf("True") != -1
                        || linkEnabled.indexOf("true") != -1)) {
                    gmgMode = 2;
                }
            }
            if (gmgMode != 0) {
                readOperatorProperties();
                // From here a logo name is always set, defaulting to gmg.png; in mode 3 it is
                // loaded as the background and cleared if loading fails, which is what later makes
                // showOperatorScreen show the message.
                if ((operatorLogo = getJadProperty("Operator-Logo")) == null) {
                    operatorLogo = "gmg.png";
                }
                if (gmgMode == 3) {
                    Application.updateLoading();
                    setBackgroundColour(0);
                    loadBackground("/" + operatorLogo);
                    if (backgroundImage == null) {
                        operatorLogo = null;
                    }
                }
                // Modes 1 and 2 need both a non-empty menu name and a non-empty URL; otherwise the
                // link is dropped and the mode reset to 0.
                if (gmgMode == 1 || gmgMode == 2) {
                    if (operatorMenuName != null && operatorUrl != null && !"".equals(operatorMenuName)
                            && !"".equals(operatorUrl)) {
                        moreGamesItem.widget = new Label(MenuManager.menuFont, operatorMenuName);
                        mainMenu.add(moreGamesItem);
                    } else {
                        System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                        gmgMode = 0;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while setting up the link is printed, and the remaining menus are still
            // built below.
            System.out.println("Exception in setupGetMoreGames()");
        }
        // Exit is added after the optional link entry, so it stays last.
        mainMenu.add(exitItem);
        // Resume and restart are at the top of the play menu, but onScreenShown hides both each
        // time that menu is shown.
        playMenu.add(resumeItem);
        playMenu.add(restartItem);
        playMenu.add(playHeader);
        playMenu.add(quickMatchItem);
        playMenu.add(cupItem);
        playMenu.add(challengeItem);
        playMenu.add(matchItem);
        playMenu.add(practiceItem);
        difficultyMenu.add(difficultyHeader);
        for (int i = 0; i < 3; i++) {
            difficultyMenu.add(difficultyItems[i]);
        }
        cupMenu.add(cupHeader);
        for (int i = 0; i < cupItems.length; i++) {
            cupMenu.add(cupItems[i]);
        }
        venueMenu.add(venueHeader);
        for (int i = 0; i < 4; i++) {
            venueMenu.add(venueItems[i]);
        }
        framesMenu.add(framesHeader);
        for (int i = 0; i < 3; i++) {
            framesMenu.add(framesItems[i]);
        }
        practiceMenu.add(practiceHeader);
        practiceMenu.add(breakBuildingItem);
        extrasMenu.add(extrasHeader);
        extrasMenu.add(bestGamesItem);
        extrasMenu.add(loadGameItem);
        extrasMenu.add(highScoresItem);
        extrasMenu.add(statsItem);
        loadGameMenu.add(loadGameHeader);
        bestGamesMenu.add(bestGamesHeader);
        for (int i = 0; i < 5; i++) {
            loadGameMenu.add(saveSlotItems[i]);
            bestGamesMenu.add(bestGameItems[i]);
        }
        // The two cheat items are hidden unless debug mode is on, which onItemSelected checks each
        // time the options menu opens.
        optionsMenu.add(optionsHeader);
        optionsMenu.add(soundItem);
        optionsMenu.add(unlockCheatItem);
        optionsMenu.add(resetCheatItem);
        optionsMenu.add(languageItem);
        languageMenu.add(languageHeader);
        for (int i = 0; i < Strings.languageCount; i++) {
            languageMenu.add(languageItems[i]);
        }
        helpMenu.add(helpHeader);
        helpMenu.add(controlsItem);
        helpMenu.add(rulesItem);
        helpMenu.add(tipsItem);
        helpMenu.add(creditsItem);
    }

    //Creates the labels of all menu items in the current language
    private void createMenuItems() {
        // Gives every item a fresh widget in the current language while keeping the items
        // themselves, so the menus built in initialise stay intact when processPendingOption calls
        // this again after a language change. It also rereads the JAD link settings so the link
        // label follows the language.
        readOperatorProperties();
        restartItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(9));
        retryItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(9));
        resumeItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(8));
        playItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(7));
        extrasItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(10));
        optionsItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(11));
        helpItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(12));
        exitItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(13));
        playHeader.widget = new Label(MenuManager.mediumFont, "" + Strings.get(14));
        quickMatchItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(15));
        cupItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(16));
        challengeItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(17));
        matchItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(18));
        practiceItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(19));
        BitmapFont small = MenuManager.smallFont;
        difficultyHeader.widget = new Label(MenuManager.mediumFont, "" + Strings.get(20));
        for (int i = 0; i < 3; i++) {
            difficultyItems[i].widget = new Label(small, GameScreen.getDifficultyName(0, i));
        }
        // setCupHeaders replaces this header text before the venue menu is shown.
        venueHeader.widget = new Label(MenuManager.smallFont, "DIFF_DUMMY");
        for (int i = 0; i < 4; i++) {
            venueItems[i].widget = new Label(small, getVenueName(i));
        }
        cupHeader.widget = new Label(MenuManager.smallFont, "" + Strings.get(35));
        for (int i = 0; i < 3; i++) {
            cupItems[i].widget = new Label(small, getVenueName(i));
        }
        // Cups above progressData[1] get the locked text and are disabled, so with a stored value
        // of 1 cups 0 and 1 are named and cup 2 is locked. Each label is a StyledLabel one
        // character wider than its text, the type onScreenShown casts to when refreshing them.
        for (int i = 0; i < cupItems.length; i++) {
            String name = isCupUnlocked(1, i) ? getVenueName(i) : "" + Strings.get(42);
            cupItems[i].enabled = isCupUnlocked(1, i);
            StyledLabel label;
            (label = new StyledLabel(menuStyle == 1 ? 1 : 0, MenuManager.menuFont, name)).bounds.width =
                    MenuManager.menuFont.getStringWidth(name + "a");
            cupItems[i].widget = label;
        }
        framesHeader.widget = new Label(MenuManager.smallFont, "" + Strings.get(43));
        for (int i = 0; i < 3; i++) {
            MenuItem item = framesItems[i];
            String name;
            switch (i) {
                case 0:
                    name = "" + Strings.get(44);
                    break;
                case 1:
                    name = "" + Strings.get(45);
                    break;
                case 2:
                    name = "" + Strings.get(46);
                    break;
                default:
                    name = "";
                    break;
            }
            item.widget = new Label(small, name);
        }
        practiceHeader.widget = new Label(MenuManager.mediumFont, "" + Strings.get(47));
        breakBuildingItem.widget = new Label(MenuManager.smallFont, "$menu.game.practice.breakbuilding$");
        extrasHeader.widget = new Label(MenuManager.mediumFont, "" + Strings.get(58));
        loadGameItem.widget = new Label(small, "" + Strings.get(59));
        bestGamesItem.widget = new Label(small, "" + Strings.get(61));
        loadGameHeader.widget = new Label(small, "" + Strings.get(70));
        bestGamesHeader.widget = new Label(small, "" + Strings.get(61));
        for (int i = 0; i < 5; i++) {
            saveSlotItems[i].widget = new Label(small, "" + Strings.get(72));
            bestGameItems[i].widget = new Label(small, "" + Strings.get(72));
        }
        statsItem.widget = new Label(small, "" + Strings.get(62));
        highScoresItem.widget = new Label(small, "" + Strings.get(63));
        for (int i = 0; i < Strings.languageCount; i++) {
            languageItems[i].widget = new Label(MenuManager.smallFont, Strings.languageNames[i]);
        }
        languageHeader.widget = new Label(MenuManager.mediumFont, "" + Strings.get(80));
        languageItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(80));
        optionsHeader.widget = new Label(MenuManager.mediumFont, "" + Strings.get(11));
        // The volume item shows its text between left and right arrows in a one-row, three-column
        // grid.
        Label volumeText = new Label(MenuManager.smallFont, " " + Strings.get(78) + " ");
        Grid volumeGrid;
        (volumeGrid = new Grid(1)).setRow(0, 3, -1, 0);
        volumeGrid.setCell(0, 0, leftArrowLabel, -1, 2);
        volumeGrid.setCell(0, 1, volumeText, -1, 2);
        volumeGrid.setCell(0, 2, rightArrowLabel, -1, 2);
        volumeGrid.layout();
        volumeItem.widget = volumeGrid;
        soundLabel = new Label(MenuManager.smallFont, "" + Strings.get(79) + " ");
        // Icon frame 0 means sound on and 1 off; toggleSound, load and actions 17 and 18 keep it
        // in step with soundOn.
        soundIcon = new ImageLabel(MenuManager.buttonIconSprite, soundOn ? 0 : 1);
        Grid soundGrid;
        (soundGrid = new Grid(1)).setRow(0, 2, -1, 0);
        soundGrid.setCell(0, 0, soundLabel, -1, 2);
        soundGrid.setCell(0, 1, soundIcon, -1, 2);
        soundGrid.layout();
        soundItem.widget = soundGrid;
        // Cheat labels are fixed text and not localized.
        resetCheatItem.widget = new Label(MenuManager.smallFont, "CHEAT: RESET HISCORES");
        unlockCheatItem.widget = new Label(MenuManager.smallFont, "CHEAT: UNLOCK ALL");
        helpHeader.widget = new Label(MenuManager.mediumFont, "" + Strings.get(12));
        controlsItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(81));
        aboutItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(85));
        controlsScreen.textBox.align = 1;
        rulesScreen.textBox.align = 1;
        tipsScreen.textBox.align = 1;
        rulesItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(82));
        tipsItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(83));
        creditsItem.widget = new Label(MenuManager.smallFont, "" + Strings.get(84));
        creditsText.align = 1;
        aboutScreen.textBox.align = 1;
    }

    /**
     * Rebuilds the credits each time they are shown, padded at both ends with blank medium lines
     * covering the space between the title and the soft key bar, rounded up: 100 pixels with a
     * 12-pixel font gives 9 lines. Headings use the small font and names the medium font.
     */
    private static void buildCredits() {
        Application.resetFrameTimer();
        String padding = "";
        int space = softKeyBar.bounds.y - titleSprite.getFrameHeight(0);
        while (space > 0) {
            space -= MenuManager.mediumFont.getHeight();
            padding = padding + "\n";
        }
        creditsText.clear();
        creditsText.append(MenuManager.mediumFont, padding);
        creditsText.append(MenuManager.smallFont, "***\n\n");
        creditsText.append(MenuManager.mediumFont, "" + Strings.get(106));
        creditsText.append(MenuManager.smallFont, "\n\n***\n\n\n");
        creditsText.append(MenuManager.smallFont, "" + Strings.get(107));
        creditsText.append(MenuManager.smallFont, "\n\n\n***\n\n\n\n");
        creditsText.append(MenuManager.mediumFont, "" + Strings.get(84) + "\n\n\n\n");
        creditsText.append(MenuManager.smallFont, "" + Strings.get(110) + "\n");
        creditsText.append(MenuManager.mediumFont, "OWEN BRIGHT\n\n\n");
        creditsText.append(MenuManager.smallFont, "" + Strings.get(108) + "\n");
        creditsText.append(MenuManager.mediumFont, "SAM TAYLOR\n");
        creditsText.append(MenuManager.mediumFont, "CHRIS BAKER\n\n\n");
        creditsText.append(MenuManager.smallFont, "" + Strings.get(109) + "\n");
        creditsText.append(MenuManager.mediumFont, "JAMIE REED\n\n\n");
        creditsText.append(MenuManager.smallFont, "" + Strings.get(113) + "\n");
        creditsText.append(MenuManager.mediumFont, "ROBIN HALE\n\n\n");
        creditsText.append(MenuManager.smallFont, "" + Strings.get(112) + "\n");
        creditsText.append(MenuManager.mediumFont, "DANNY FOX\n\n\n");
        creditsText.append(MenuManager.smallFont, "NORTHWIND GAMES\n");
        creditsText.append(MenuManager.mediumFont, "PAT QUINN\n");
        creditsText.append(MenuManager.mediumFont, "LEE CARTER\n");
        creditsText.append(MenuManager.mediumFont, "MARIA STONE\n\n\n");
        creditsText.append(MenuManager.smallFont, "DESIGN\n");
        creditsText.append(MenuManager.mediumFont, "NORTHWIND GAMES\n\n\n");
        creditsText.append(MenuManager.smallFont, "" + Strings.get(112) + "\n");
        creditsText.append(MenuManager.mediumFont, "MARIA STONE\n");
        creditsText.append(MenuManager.mediumFont, "ELENA FROST\n");
        creditsText.append(MenuManager.mediumFont, "VICTOR LANE\n");
        creditsText.append(MenuManager.mediumFont, padding);
    }

    /**
     * Sets the venue and cup headers to the same localized title; called before either menu is
     * shown, so the venue header's initial text never appears.
     */
    private static void setCupHeaders() {
        Label venueText;
        (venueText = (Label) venueHeader.widget).setText("" + Strings.get(35));
        Label cupText;
        (cupText = (Label) cupHeader.widget).setText("" + Strings.get(35));
    }

    /**
     * Labels the five load slots from GameApp's save names: a missing name, or one starting with
     * EMPTY in any case, shows the empty-slot text, which onItemSelected later tests to tell empty
     * slots apart. The header reads differently in save mode.
     */
    private static void refreshSaveSlots() {
        String[] names = GameApp.getSaveNames();
        for (int i = 0; i < 5; i++) {
            Label label = (Label) saveSlotItems[i].widget;
            if (names != null && i < names.length && !names[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length())) {
                label.setText(names[i]);
            } else {
                label.setText("" + Strings.get(72));
            }
        }
        Label header = (Label) loadGameHeader.widget;
        if (saveMode) {
            header.setText("" + Strings.get(71));
            return;
        }
        header.setText("" + Strings.get(70));
    }

    /**
     * For each stored entry of score table 0 shows a prefix, the name and the score when the score
     * is positive, and the empty text otherwise; onItemSelected relies on that text to refuse
     * empty entries.
     */
    private static void refreshBestGames() {
        for (int i = 0; i < GameApp.highScores.getCount(0); i++) {
            Label label = (Label) bestGameItems[i].widget;
            int score;
            if ((score = GameApp.highScores.getScore(0, i)) > 0) {
                label.setText("" + Strings.get(73) + " " + GameApp.highScores.getName(0, i) + " : " + score);
            } else {
                label.setText("" + Strings.get(72));
            }
        }
    }

    /**
     * Rebuilds the three columns from the score arrays, each with a header row and all five rows
     * whether filled or not. Line spacing is one and a half small font heights, 15 for a 10-pixel
     * font, so the columns stay level. Alignments and cells are reassigned, then each box and the
     * grid are laid out.
     */
    private static void buildHighScoreTable() {
        BitmapFont small = MenuManager.smallFont;
        TextBox values = highScoreValues;
        TextBox names = highScoreNames;
        TextBox extras = highScoreExtras;
        int lineSpacing = small.getHeight() * 3 / 2;
        extras.lineSpacing = lineSpacing;
        names.lineSpacing = lineSpacing;
        values.lineSpacing = lineSpacing;
        highScoreValues.clear();
        highScoreNames.clear();
        highScoreExtras.clear();
        highScoreTitle.clear();
        highScoreTitle.append(MenuManager.mediumFont, "" + Strings.get(63));
        highScoreTitle.append(small, "\n" + Strings.get(64));
        highScoreTitle.layout();
        highScoreNames.align = 256;
        highScoreValues.align = 768;
        highScoreExtras.align = 768;
        highScoreNames.append(small, " " + Strings.get(65) + "\n");
        highScoreValues.append(small, "" + Strings.get(66) + "\n");
        highScoreExtras.append(small, "" + Strings.get(67) + " \n");
        for (int i = 0; i < 5; i++) {
            highScoreNames.append(small, " " + scoreNames[i] + "\n");
            highScoreValues.append(small, scoreValues[i] + "\n");
            highScoreExtras.append(small, scoreExtras[i] + " \n");
        }
        highScoreGrid.setCell(1, 0, highScoreTitle, -1, 3);
        highScoreGrid.setCell(3, 0, highScoreNames, 2, 0);
        highScoreGrid.setCell(3, 1, highScoreValues, 1, 0);
        highScoreGrid.setCell(3, 2, highScoreExtras, 1, 0);
        highScoreValues.layout();
        highScoreNames.layout();
        highScoreExtras.layout();
        highScoreGrid.layout();
    }

    /**
     * Shows the seven running totals of stats table 2. Stats 1 and 5 become whole percentages of
     * stats 0 and 4, and stat 2 becomes an average per stat 0 with a unit suffix; 5 of 20 gives
     * 25%, and integer division drops any fraction. A zero value skips the division and shows 0.
     */
    private static void buildStatsTable() {
        BitmapFont medium = MenuManager.mediumFont;
        BitmapFont small = MenuManager.smallFont;
        statsLabels.lineSpacing = statsValues.lineSpacing = small.getHeight() * 3 / 2;
        statsLabels.clear();
        statsValues.clear();
        statsTitle.clear();
        statsTitle.append(medium, "" + Strings.get(62));
        statsTitle.layout();
        for (int i = 0; i < 7; i++) {
            int value = GameScreen.getStat(2, i);
            boolean percent = false;
            if (i == 1) {
                value = value > 0 ? value * 100 / GameScreen.getStat(2, 0) : 0;
                percent = true;
            } else if (i == 5) {
                value = value > 0 ? value * 100 / GameScreen.getStat(2, 4) : 0;
                percent = true;
            } else if (i == 2) {
                value = value > 0 ? value / GameScreen.getStat(2, 0) : 0;
            }
            statsLabels.append(small, GameScreen.getStatName(i) + "\n");
            statsValues.append(small, "" + value + (percent ? "%" : ""));
            if (i == 2) {
                statsValues.append(small, " " + Strings.get(250));
            }
            statsValues.append(small, "\n");
        }
        statsLabels.layout();
        statsValues.layout();
        statsGrid.layout();
    }

    /**
     * Drops any old background, tries title.png and falls back to the menu title image, so the
     * title state in update knows from backgroundImage whether to wait for a key.
     */
    public final void loadTitle() {
        Application.updateLoading();
        Application.resetFrameTimer();
        backgroundImage = null;
        Application.clearScreen();
        loadBackground("/title.png");
        if (backgroundImage == null) {
            loadBackground("/menu-title_00.png");
        }
        setBackgroundColour(2169177);
        softKeyFlags = 4;
    }

    /**
     * Frees the current screen's resources, the title image and the background layers, collecting
     * garbage between steps; loadMenuBackground reloads the layers because it checks the first one
     * for null.
     */
    public final void releaseImages() {
        Application.collectGarbage();
        if (MenuManager.currentScreen != null) {
            MenuManager.currentScreen.release();
        }
        titleSprite.releaseImage();
        Application.collectGarbage();
        for (int i = 0; i < backgroundImages.length; i++) {
            backgroundImages[i] = null;
        }
        Application.collectGarbage();
    }

    /**
     * Reloads the menu background, disposes the menu sprite sheet and title sprite, and clears
     * pending keys so none carries over into the next state.
     */
    public final void unloadResources() {
        Application.collectGarbage();
        loadMenuBackground();
        menuSprites.dispose();
        if (titleSprite != null) {
            titleSprite.dispose();
        }
        Application.collectGarbage();
        Device.clearKeys();
    }

    /**
     * Loads the layers only when the first is missing and falls back to one full-screen image when
     * layer loading gives nothing; paint prefers the layers, then that image, then the plain
     * colour. Errors leave whatever was loaded so far.
     */
    public final void loadMenuBackground() {
        try {
            setBackgroundColour(2169177);
            if (backgroundImages[0] == null) {
                for (int i = 0; i < backgroundImages.length; i++) {
                    backgroundImages[i] = SpriteSheet.loadImage("/menu-bg_" + i + ".png");
                }
            }
            if (backgroundImages[0] == null) {
                loadBackground("/menu_bg.png");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Makes the main menu the root screen and restarts the menu music when sound is on and the
     * player state is nonzero.
     */
    public final void showMainMenu() {
        super.setRootScreen(mainMenu);
        setBackgroundColour(2169177);
        if (soundOn && SoundPlayer.getState() != 0) {
            SoundPlayer.play(0, 0, true, 0, 100);
        }
    }

    /**
     * Restores the starting progress and relocks levels; used by the reset cheat and when a
     * suspended cup is discarded.
     */
    private static void resetProgress() {
        progressData[0] = 3;
        progressData[1] = 0;
        progressData[2] = 0;
        levelsLocked = true;
    }

    /**
     * Raises the highest unlocked cup to cup and returns true only when that changed it; with a
     * stored value of 1, cup 2 returns true and cup 1 false.
     */
    public static boolean unlockCup(int table, int cup) {
        if (progressData[1] < cup) {
            progressData[1] = cup;
            return true;
        }
        return false;
    }

    /**
     * A cup is open when its index is at most the highest unlocked cup, so with a stored 0 only
     * the first cup is open.
     */
    private static boolean isCupUnlocked(int table, int cup) {
        if (cup <= progressData[1]) {
            return true;
        }
        return false;
    }

    /**
     * Called for each newly shown screen: places it in the layout, chooses the soft keys through
     * softKeyFlags, and rebuilds screens whose text depends on language, saves or progress. In
     * paint, bit 1 of softKeyFlags shows one soft key and bit 2 the other, while the value 4 is
     * used by the title, location and tournament screens.
     */
    public final void onScreenShown(Screen screen) {
        // The game screen draws itself, so the menu layout is left alone for it.
        if (screen != GameApp.gameScreen) {
            mainLayout.setCell(2, 0, screen, 1, 0);
            if (screen instanceof Menu) {
                Menu menu;
                (menu = (Menu) screen).style = menuStyle;
            }
            // Location and tournament screens drop the title and top gap; the score table and text
            // screens keep the title but drop both gaps; other screens keep all rows.
            if (screen != locationScreen && screen != tournamentScreen) {
                if (screen != highScoreGrid && !(screen instanceof TextBox) && !(screen instanceof TextScreen)) {
                    mainLayout.setRowSize(0, -1, 0);
                    mainLayout.setRowSize(1, 1, 0);
                    mainLayout.setRowSize(3, 1, 0);
                } else {
                    mainLayout.setRowSize(0, -1, 0);
                    mainLayout.setRowSize(1, 0, 0);
                    mainLayout.setRowSize(3, 0, 0);
                }
            } else {
                mainLayout.setRowSize(0, 0, 0);
                mainLayout.setRowSize(1, 0, 0);
                mainLayout.setRowSize(3, 1, 0);
            }
            mainLayout.layout();
        }
        // Every menu is shown with its selection cleared and reset; the main menu offers only the
        // bit 2 key, other menus both.
        if (screen instanceof Menu) {
            Menu menu;
            (menu = (Menu) screen).selectedIndex = -1;
            menu.reset();
            if (menu == mainMenu) {
                softKeyFlags = 2;
            } else {
                softKeyFlags = 3;
            }
        }
        if (screen instanceof TextScreen || screen instanceof TextBox) {
            softKeyFlags = 1;
        }
        // These screens offer only the bit 1 key.
        if (screen == aboutScreen || screen == controlsScreen || screen == tipsScreen || screen == statsGrid
                || screen == rulesScreen) {
            softKeyFlags = 1;
        }
        // Help and about texts are rebuilt on every show, so they follow a language change; the
        // about text includes the MIDlet-Version property.
        if (screen == aboutScreen) {
            Application.resetFrameTimer();
            aboutScreen.textBox.clear();
            aboutScreen.textBox.append(MenuManager.mediumFont, "" + Strings.get(98));
            aboutScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(99) + "V"
                    + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
            aboutScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(100) + "\n\n");
            aboutScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(101) + "\n\n");
            aboutScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(102) + "\n\n");
            aboutScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(103) + "\n\n");
            aboutScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(105) + "\n\n");
            aboutScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(104) + "\n\n");
        }
        if (screen == controlsScreen) {
            Application.resetFrameTimer();
            controlsScreen.textBox.clear();
            controlsScreen.textBox.append(MenuManager.mediumFont, "" + Strings.get(88));
            controlsScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(90) + " \n\n");
            controlsScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(92) + " \n\n");
        }
        if (screen == rulesScreen) {
            Application.resetFrameTimer();
            rulesScreen.textBox.clear();
            rulesScreen.textBox.append(MenuManager.mediumFont, "" + Strings.get(93));
            rulesScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(94));
            rulesScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(95));
            rulesScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(96));
        }
        if (screen == tipsScreen) {
            Application.resetFrameTimer();
            tipsScreen.textBox.clear();
            tipsScreen.textBox.append(MenuManager.mediumFont, "" + Strings.get(83));
            tipsScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(86));
            tipsScreen.textBox.append(MenuManager.smallFont, "" + Strings.get(87));
        }
        if (screen == creditsText) {
            softKeyFlags = 1;
            buildCredits();
        }
        if (screen == MenuManager.messageScreen) {
            // Dialogs always show the bit 2 key and add the bit 1 key only when a cancel action
            // was given.
            softKeyFlags = 2 | (MenuManager.messageCancelAction == -1 ? 0 : 1);
        }
        if (screen == locationScreen) {
            if (playMode == 1) {
                softKeyFlags = 2;
            } else {
                softKeyFlags = 4;
            }
        }
        if (screen == highScoreGrid) {
            softKeyFlags = 1;
        }
        if (screen == loadGameMenu) {
            refreshSaveSlots();
            softKeyFlags = 2;
        }
        if (screen == bestGamesMenu) {
            refreshBestGames();
        }
        // Returning to the main menu forgets the chosen save slot.
        if (screen == mainMenu) {
            saveSlot = -1;
            optionsItem.hidden = false;
        }
        // Menu music is restarted on every screen change while sound is on.
        if (soundOn && SoundPlayer.getState() != 0) {
            SoundPlayer.play(0, 0, true, 0, 100);
        }
        // The play menu always starts on its first entry with resume and restart hidden and the
        // mode choices visible.
        if (screen == playMenu) {
            selectionPending = false;
            playHeader.hidden = false;
            quickMatchItem.hidden = false;
            cupItem.hidden = false;
            challengeItem.hidden = false;
            matchItem.hidden = false;
            practiceItem.hidden = false;
            resumeItem.hidden = true;
            restartItem.hidden = true;
            playMenu.selectedIndex = 0;
            playMenu.layout();
        }
        // Relabels the cups on each show so newly unlocked cups appear; the cast relies on
        // createMenuItems having made these StyledLabels.
        if (screen == cupMenu) {
            for (int i = 0; i < cupItems.length; i++) {
                String name = isCupUnlocked(1, i) ? getVenueName(i) : "" + Strings.get(42);
                cupItems[i].enabled = isCupUnlocked(1, i);
                StyledLabel label;
                (label = (StyledLabel) cupItems[i].widget).setText(MenuManager.menuFont, name);
            }
        }
    }

    /**
     * Starts a saved game: a name containing the practice item's text restores practice rules with
     * 12 balls, anything else plain match rules. The game is reset at difficulty 0 before
     * GameApp.loadGame restores it, practice mode is set either way, and play starts only if
     * loading succeeded.
     */
    private static void loadGame(int slot, String name) {
        playMode = 3;
        boolean practice = false;
        if (name.indexOf("" + Strings.get(19)) != -1) {
            MatchState.matchType = 1;
            MatchState.ballCount = 12;
            practice = true;
        } else {
            MatchState.ballCount = 0;
            MatchState.matchType = 0;
        }
        GameScreen.reset();
        GameScreen.setDifficulty(0);
        boolean loaded = GameApp.loadGame(slot);
        GameScreen.setPracticeMode(practice);
        if (loaded) {
            GameApp.setState(2);
            GameScreen.startLoadedGame();
        }
    }

    /**
     * Saves into the slot picked in the load menu under a name built from a mode name and the
     * stage, prefixed when player 0 is at frame 5 or later; practice and challenge names replace
     * that name completely. A result of 1 shows one message and anything else a message naming the
     * save; both lead to action 20, back into the game.
     */
    private void saveGame() {
        int slot = saveSlotIndex;
        String name = GameScreen.modeNames[1] + " : " + MatchState.stage;
        if (MatchState.currentPlayer == 0 && GameScreen.match.frame >= 5) {
            name = "" + Strings.get(73) + " " + name;
        }
        if (MatchState.matchType == 1) {
            name = "" + Strings.get(19) + " : " + MatchState.stage;
        }
        if (MatchState.matchType == 2) {
            name = "" + Strings.get(17) + " : " + MatchState.stage;
        }
        if (GameApp.saveGame(name, slot) == 1) {
            showMessage("" + Strings.get(118), 20, -1, false);
        } else {
            showMessage("" + Strings.get(119) + name + Strings.get(120), 20, -1, false);
        }
        saveMode = false;
    }

    /**
     * Sets practice rules, 12 balls at difficulty 2, in slot 4; if a practice game is suspended it
     * asks first, with action 4 resuming it and action 5 discarding it and calling this again.
     */
    private void startPractice() {
        MatchState.quickMatch = 0;
        GameScreen.difficulty = 2;
        MatchState.matchType = 1;
        MatchState.ballCount = 12;
        playMode = 2;
        saveSlot = 4;
        if (GameApp.hasSuspendedGame(4)) {
            showMessage("" + Strings.get(115), 4, 5, false);
            return;
        }
        startGame();
    }

    /**
     * Routes each selection by the screen it came from. Quick match goes venue, frames,
     * difficulty, location; match goes frames, difficulty; cup goes cup menu, tournament;
     * challenge goes straight to the tournament screen. Each first checks its save slot for a
     * suspended game and asks to resume with action 4 or discard with action 5.
     */
    public final void onItemSelected(Screen screen, MenuItem item) {
        // In menu state 1, selections that arrive while transitionState is not 1 are ignored.
        if (MenuManager.transitionState != 1 && GameApp.state == 1) {
            return;
        }
        // Link modes 1 and 2 open the URL, through a dialog whose confirm is action 25 when a
        // prompt is set; mode 3 shows the link message instead.
        if (item == moreGamesItem) {
            if (gmgMode != 1 && gmgMode != 2) {
                if (gmgMode == 3) {
                    showOperatorMessage(false);
                }
            } else if (operatorPrompt != null && !"".equals(operatorPrompt)) {
                showMessage("", 25, 3, true);
                MenuManager.messageScreen.clear();
                MenuManager.messageScreen.append(MenuManager.promptFont, operatorPrompt);
                MenuManager.messageScreen.layout();
            } else {
                onAction(25);
            }
        }
        if (screen == mainMenu) {
            if (item == playItem) {
                showScreen(playMenu, true);
            }
            if (item == extrasItem) {
                showScreen(extrasMenu, true);
            }
            if (item == helpItem) {
                showScreen(helpMenu, true);
            }
            if (item == optionsItem) {
                // Cheat entries are visible only in debug mode, which the title screen can turn
                // on.
                resetCheatItem.hidden = !Device.debugMode;
                unlockCheatItem.hidden = !Device.debugMode;
                showScreen(optionsMenu, true);
            }
            if (item == exitItem) {
                showMessage("" + Strings.get(116), 2, 3, false);
            }
        }
        if (screen == venueMenu) {
            int selected = -1;
            for (int i = 0; i < 4; i++) {
                if (item == venueItems[i]) {
                    selected = i;
                    break;
                }
            }
            if (selected != -1) {
                // The venue index is the item's position, 0 to 3.
                MatchState.venue = selected;
                showScreen(framesMenu, true);
            }
        }
        if (screen == framesMenu) {
            int selected = -1;
            for (int i = 0; i < 3; i++) {
                if (item == framesItems[i]) {
                    selected = i;
                    break;
                }
            }
            if (selected != -1) {
                //Matches are played over 1, 3 or 5 frames
                GameScreen.setFrameCount(selected * 2 + 1);
                showScreen(difficultyMenu, true);
            }
        }
        if (screen == playMenu) {
            if (item == resumeItem) {
                showScreen(playMenu, true);
            }
            // Quick match uses slot 1; setCupHeaders runs first so the venue menu gets its title.
            if (item == quickMatchItem) {
                MatchState.quickMatch = 1;
                playMode = 0;
                MatchState.matchType = 0;
                saveSlot = 1;
                if (GameApp.hasSuspendedGame(1)) {
                    showMessage("" + Strings.get(115), 4, 5, false);
                } else {
                    setCupHeaders();
                    showScreen(venueMenu, true);
                }
            }
            if (item == matchItem) {
                MatchState.quickMatch = 0;
                playMode = 0;
                MatchState.matchType = 0;
                saveSlot = 2;
                MatchState.opponent = 0;
                if (GameApp.hasSuspendedGame(saveSlot)) {
                    showMessage("" + Strings.get(115), 4, 5, false);
                } else {
                    showScreen(framesMenu, true);
                }
            }
            if (item == cupItem) {
                playMode = 1;
                MatchState.matchType = 0;
                saveSlot = 0;
                if (GameApp.hasSuspendedGame(0)) {
                    showMessage("" + Strings.get(115), 4, 5, false);
                } else {
                    TournamentScreen.reset();
                    TournamentScreen.mode = 0;
                    showScreen(cupMenu, true);
                }
            }
            if (item == practiceItem) {
                startPractice();
            }
            if (item == challengeItem) {
                playMode = 4;
                MatchState.matchType = 2;
                saveSlot = 3;
                if (GameApp.hasSuspendedGame(3)) {
                    showMessage("" + Strings.get(115), 4, 5, false);
                } else {
                    TournamentScreen.reset();
                    TournamentScreen.mode = 1;
                    showScreen(tournamentScreen, true);
                }
            }
        }
        if (screen == difficultyMenu) {
            int selected;
            // The empty loop leaves selected at the item's index, or 3 when the item is not a
            // difficulty, such as the header.
            for (selected = 0; selected < 3 && item != difficultyItems[selected]; selected++) {
            }
            if (selected != 3) {
                MatchState.matchType = 0;
                GameScreen.difficulty = selected;
                // Quick matches still pick a location; other modes start at once.
                if (MatchState.quickMatch == 1) {
                    showScreen(locationScreen, true);
                } else {
                    startGame();
                }
            }
        }
        if (screen == cupMenu) {
            int selected;
            for (selected = 0; selected < cupItems.length && item != cupItems[selected]; selected++) {
            }
            // Picking a cup sets both the venue and the tournament cup to its index and opens the
            // tournament screen in cup mode.
            if (selected != cupItems.length) {
                MatchState.venue = selected;
                TournamentScreen.reset();
                TournamentScreen.cup = selected;
                TournamentScreen.mode = 0;
                showScreen(tournamentScreen, true);
            }
        }
        if (screen == loadGameMenu) {
            // In save mode back returns to the running game instead of the previous menu.
            if (item == MenuManager.backItem) {
                if (saveMode) {
                    GameApp.setState(2);
                } else {
                    goBack(true);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    if (item == saveSlotItems[i]) {
                        Label label = (Label) saveSlotItems[i].widget;
                        String emptyText = "" + Strings.get(72);
                        // A slot counts as empty when its label starts with the empty-slot text
                        // written by refreshSaveSlots.
                        boolean empty = label.text.regionMatches(true, 0, emptyText, 0, emptyText.length());
                        if (saveMode) {
                            // Saving into an empty slot happens at once; an occupied slot asks
                            // first, with action 21 saving and 22 cancelling.
                            saveSlotIndex = i;
                            if (empty) {
                                saveGame();
                            } else {
                                showMessage("" + Strings.get(121) + label.text + Strings.get(122), 21, 22, false);
                            }
                        } else if (empty) {
                            showMessage("" + Strings.get(123), -1, -1, false);
                        } else {
                            // loadedSavedGame marks a load from the save slots; score table
                            // entries clear it and load slots 5 to 9.
                            loadedSavedGame = true;
                            loadGame(i, label.text);
                        }
                    }
                }
            }
        }
        if (screen == bestGamesMenu) {
            for (int i = 0; i < 5; i++) {
                if (item == bestGameItems[i]) {
                    Label label = (Label) bestGameItems[i].widget;
                    String emptyText = "" + Strings.get(72);
                    if (label.text.regionMatches(true, 0, emptyText, 0, emptyText.length())) {
                        showMessage("" + Strings.get(124), -1, -1, false);
                    } else {
                        loadedSavedGame = false;
                        loadGame(i + 5, label.text);
                    }
                }
            }
        }
        if (screen == extrasMenu) {
            if (item == statsItem) {
                buildStatsTable();
                showScreen(statsGrid, true);
            }
            if (item == highScoresItem) {
                buildHighScoreTable();
                showScreen(highScoreGrid, true);
            }
        }
        //Option changes are applied once the selection cue has finished its shot
        if (screen == optionsMenu) {
            // Every selection here starts the cue shot; an item other than the three listed leaves
            // pendingOption as it was.
            cueShot = true;
            if (item == soundItem) {
                pendingOption = 0;
            } else if (item == unlockCheatItem) {
                pendingOption = 1;
            } else if (item == resetCheatItem) {
                pendingOption = 2;
            }
        }
        if (screen == languageMenu) {
            cueShot = true;
            // Option 3 and the chosen index are applied later by processPendingOption.
            pendingOption = 3;
            for (int i = 0; i < Strings.languageCount; i++) {
                if (item == languageItems[i]) {
                    pendingLanguage = i;
                }
            }
        }
    }

    /**
     * Runs the stored option once the cue shot has finished and then clears it, so it runs once;
     * while cueShot is set it does nothing and update retries it next frame. Unlock sets all
     * locations, cup 2 and a third value of 1; reset restores starting progress and clears all
     * three stats tables; a language change relabels every item, goes back one screen and reloads
     * resources.
     */
    private void processPendingOption() {
        if (!cueShot) {
            if (pendingOption == 0) {
                toggleSound();
            } else if (pendingOption == 1) {
                progressData[0] = LocationScreen.locations.length;
                progressData[1] = 2;
                progressData[2] = 1;
                levelsLocked = false;
                showMessage("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
            } else if (pendingOption == 2) {
                resetProgress();
                GameScreen.clearStats(2);
                GameScreen.clearStats(1);
                GameScreen.clearStats(0);
                showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
            } else if (pendingOption == 3) {
                Application.resetFrameTimer();
                Strings.setLanguage(pendingLanguage);
                createMenuItems();
                goBack(true);
                GameApp.reloadResources();
            }
            pendingOption = -1;
        }
    }

    /**
     * Flips sound and keeps the icon in step; in menu state 1 it restarts the menu music,
     * otherwise the game screen updates its own sound.
     */
    public static void toggleSound() {
        soundOn = !soundOn;
        soundIcon.frame = soundOn ? 0 : 1;
        SoundPlayer.setEnabled(soundOn);
        if (GameApp.state == 1) {
            SoundPlayer.play(0, 0, true, 0, 100);
            return;
        }
        GameScreen.updateSound();
    }

    /**
     * After a resume, a finished tournament whose match is still in progress goes straight back
     * into play; otherwise the tournament screen is shown.
     */
    private void showTournament() {
        if (TournamentScreen.complete && !MatchState.matchOver) {
            GameApp.setState(2);
            return;
        }
        showScreen(tournamentScreen, true);
    }

    //Scrolls a text screen with the up and down keys
    private static void scrollText(TextScreen screen) {
        // Scrolls only when the text is taller than the screen. speed and step are 16.16
        // fixed-point products, first of a constant and the frame scale and then of the frame
        // step, each taken on magnitudes with the sign put back after, so the shift rounds toward
        // zero. Key 1 scrolls by step, key 8 by minus step, and the scroll bar follows scrollY.
        if (screen.textBox.content.height > screen.bounds.height) {
            int speed = ((0x800000 ^ Device.frameScale) & 0x8000000) != 0
                    ? -(int) (-8388608L * Device.frameScale >> 16)
                    : (int) (8388608L * Device.frameScale >> 16);
            int step = ((Application.frameStep ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameStep * speed >> 16)
                    : (int) ((long) Application.frameStep * speed >> 16);
            if (Device.isKeyHeld(1)) {
                screen.textBox.scroll(step);
            } else if (Device.isKeyHeld(8)) {
                screen.textBox.scroll(-step);
            }
            screen.scrollBar.setPosition(-screen.textBox.scrollY);
        }
    }

    /**
     * Runs once per frame. In state 0 it waits on the title screen, then saves progress, moves to
     * state 1, asks about sound with actions 17 and 18, and animates the title. In later states it
     * advances the blink timer and the cue, lets flags-4 screens go back on a key, and handles
     * volume, pending options, text scrolling and the credits roll before MenuManager's update.
     */
    public final void update() {
        if (GameApp.state == 0) {
            if (backgroundImage != null) {
                // The timer wraps after 1000 ms, and paint shows the prompt only above 500: 980
                // plus a 40 ms frame becomes 20.
                if ((blinkTimer += Application.frameMillis) > 1000) {
                    blinkTimer -= 1000;
                }
                // Any key in the mask leaves the title; if the press also includes the 16384 bit,
                // debug mode is turned on.
                if (Device.wasKeyPressed(1048575)) {
                    backgroundImage = null;
                    if (Device.wasKeyPressed(16384)) {
                        Device.debugMode = true;
                    }
                    GameApp.saveProgress();
                    Device.clearKeys();
                    GameApp.state = 1;
                    showMessage("" + Strings.get(117), 17, 18, true);
                    MenuManager.startAnimation(titleLabel, 20, 250, 500);
                }
            } else {
                // Without a title image the sound prompt appears at once.
                GameApp.state = 1;
                showMessage("" + Strings.get(117), 17, 18, true);
                MenuManager.startAnimation(titleLabel, 20, 250, 500);
            }
            super.update();
            return;
        }
        if ((blinkTimer += Application.frameMillis) > 1000) {
            blinkTimer -= 1000;
        }
        //Move the selection cue back and forth, or play the shot after a selection
        if (!cueShot) {
            // Idle swing: after the delay the cue moves 2 per frame up to cueMaxOffset, draws back
            // 4 per frame to cueMinOffset, then waits a random delay. The new range runs from half
            // the distance to the chalk up to the chalk: with width 240 and cueStart 200, min 20
            // and max 40.
            if (cueDelay == 0) {
                if (cueDirection == 0) {
                    if ((cueOffset += 2) >= cueMaxOffset) {
                        cueOffset = cueMaxOffset;
                        cueDirection = 1;
                    }
                } else if ((cueOffset -= 4) <= cueMinOffset) {
                    cueOffset = cueMinOffset;
                    cueDirection = 0;
                    cueDelay = MatchState.random(10, 100);
                    cueMinOffset = Device.width - cueStart >> 1;
                    cueMaxOffset = Device.width - cueStart;
                }
            } else {
                cueDelay--;
            }
        } else if (Device.width - cueOffset > chalkX + chalkSprite.getFrameWidth(0)) {
            cueOffset += 10;
        } else {
            chalkSlide += 10;
            chalkFrame = (chalkFrame + 1) % chalkSprite.frameCount;
            // The shot ends here: clearing cueShot lets processPendingOption run, a sound plays
            // and the idle swing starts again from its minimum.
            if (chalkX - chalkSlide < 0 - chalkSprite.getFrameWidth(0)) {
                cueShot = false;
                MenuManager.playSound(1, 0);
                chalkSlide = 0;
                cueOffset = cueMinOffset;
                cueDirection = 0;
                cueDelay = MatchState.random(10, 100);
                cueMinOffset = Device.width - cueStart >> 1;
                cueMaxOffset = Device.width - cueStart;
            }
        }
        // Screens using flag 4 go back on any key in the mask, except the location and tournament
        // screens.
        if ((softKeyFlags & 4) != 0 && MenuManager.currentScreen != locationScreen && MenuManager.currentScreen != tournamentScreen
                && Device.wasKeyPressed(1048575)) {
            goBack(true);
        }
        if (MenuManager.currentScreen == optionsMenu || MenuManager.currentScreen == languageMenu) {
            if (optionsMenu.getSelectedItem() == volumeItem) {
                if (Device.wasKeyPressed(2)) {
                    // Volume moves in steps of 20 clamped to 20..100: 40 goes down to 20, 20 stays
                    // at 20, and 100 stays at 100 going up.
                    int volume = SoundPlayer.volumes[0];
                    SoundPlayer.setVolume(0, volume - 20 < 20 ? 20 : volume - 20 > 100 ? 100 : volume - 20);
                }
                if (Device.wasKeyPressed(4)) {
                    int volume = SoundPlayer.volumes[0];
                    SoundPlayer.setVolume(0, volume + 20 < 20 ? 20 : volume + 20 > 100 ? 100 : volume + 20);
                }
            }
            processPendingOption();
        }
        if (MenuManager.currentScreen instanceof TextScreen) {
            scrollText((TextScreen) MenuManager.currentScreen);
        }
        if (MenuManager.currentScreen == tournamentScreen) {
            scrollText(TournamentScreen.textScreen);
        }
        // Credits scroll by themselves at a 16.16 speed scaled by frame scale and frame step; when
        // scroll returns false the screen goes back.
        if (MenuManager.currentScreen == creditsText) {
            TextBox credits = (TextBox) MenuManager.currentScreen;
            int speed = ((0x200000 ^ Device.frameScale) & 0x8000000) != 0
                    ? -(int) (-2097152L * Device.frameScale >> 16)
                    : (int) (2097152L * Device.frameScale >> 16);
            if (!credits.scroll(-(((Application.frameStep ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameStep * speed >> 16)
                    : (int) ((long) Application.frameStep * speed >> 16)))) {
                goBack(true);
            }
        }
        super.update();
    }

    /**
     * Derives the save slot from the mode, matching the assignments in onItemSelected: quick match
     * 1, match 2, cup 0, challenge 3, practice 4; playMode 3 keeps the current slot. Actions that
     * return to the game call it so saveSlot matches the mode even after the main menu has set it
     * to -1.
     */
    private static void restoreSaveSlot() {
        if (playMode == 0) {
            if (MatchState.quickMatch == 1) {
                saveSlot = 1;
                return;
            }
            saveSlot = 2;
            return;
        }
        if (playMode == 1) {
            saveSlot = 0;
            return;
        }
        if (playMode == 4) {
            saveSlot = 3;
            return;
        }
        if (playMode == 2) {
            saveSlot = 4;
        }
    }

    /**
     * Handles actions after MenuManager's own handling. Action numbers pair with the showMessage
     * calls in this class: 2 quit and 3 do nothing from the exit dialog, 4 resume and 5 discard
     * for a suspended game, 17 and 18 sound on and off from the start-up prompt, 21 and 22 for
     * overwriting a save, and 25 opening the link.
     */
    public final void onAction(int action) {
        super.onAction(action);
        switch (action) {
            case 2:
                Application.quit();
                return;
            case 3:
                return;
            case 4:
                {
                    // A resumed cup starts from a reset tournament and, like a resumed challenge,
                    // goes to showTournament; other modes enter play only if GameScreen.isReady.
                    if (playMode == 1) {
                        TournamentScreen.reset();
                    }
                    GameApp.resumeGame(saveSlot);
                    if (playMode == 1) {
                        showTournament();
                        break;
                    }
                    if (playMode == 4 && MatchState.matchType == 2) {
                        showTournament();
                        break;
                    }
                    if (GameScreen.isReady()) {
                        GameApp.setState(2);
                    }
                    return;
                }
            case 5:
                {
                    // Discarding chooses the screen that starts the same mode afresh; discarding a
                    // cup also resets cup progress.
                    Screen target = null;
                    switch (saveSlot) {
                        case 0:
                            setCupHeaders();
                            target = cupMenu;
                            resetProgress();
                            break;
                        case 1:
                            setCupHeaders();
                            target = venueMenu;
                            break;
                        case 2:
                            target = framesMenu;
                            break;
                        case 3:
                            target = tournamentScreen;
                            break;
                        case 4:
                            target = playMenu;
                            break;
                        default:
                            break;
                    }
                    // The old game and tournament are cleared and the suspended slot removed
                    // before the setup screen is shown, and the screen history is cleared after
                    // it.
                    GameScreen.prepare(1);
                    TournamentScreen.reset();
                    GameApp.discardSuspendedGame(saveSlot);
                    if (saveSlot == 3) {
                        TournamentScreen.mode = 1;
                    }
                    if (saveSlot == 4) {
                        startPractice();
                    } else if (saveSlot == 0) {
                        TournamentScreen.mode = 0;
                        showScreen(cupMenu, true);
                        clearHistory();
                    } else {
                        showScreen(target, true);
                        clearHistory();
                    }
                    // Re-derived so saveSlot matches playMode whichever branch ran above.
                    restoreSaveSlot();
                    return;
                }
            case 10:
                goBack(true);
                return;
            case 11:
                startGame();
                return;
            case 12:
                GameApp.saveProgress();
                return;
            case 17:
                // Turns sound on and starts the music at the stored volume; action 18 turns it
                // off. Both then show the link message when showOperatorScreen applies, otherwise
                // the main menu.
                soundOn = true;
                Application.resetFrameTimer();
                soundIcon.frame = soundOn ? 0 : 1;
                SoundPlayer.setEnabled(soundOn);
                SoundPlayer.play(0, 0, true, 0, 100);
                SoundPlayer.setVolume(0, SoundPlayer.volumes[0]);
                if (!showOperatorScreen()) {
                    showMainMenu();
                    return;
                }
                break;
            case 18:
                soundOn = false;
                soundIcon.frame = soundOn ? 0 : 1;
                SoundPlayer.setEnabled(soundOn);
                if (!showOperatorScreen()) {
                    showMainMenu();
                    return;
                }
                break;
            case 19:
                GameApp.reloadResources();
                GameApp.returnToMenu(mainMenu);
                return;
            case 20:
                GameApp.setState(2);
                return;
            case 21:
                goBack(true);
                saveGame();
                return;
            case 22:
                return;
            case 23:
                GameApp.setState(2);
                // In a match the current player concedes; in a quick match player 0 concedes.
                if (MatchState.quickMatch == 0) {
                    MatchState.concede(MatchState.currentPlayer);
                } else {
                    MatchState.concede(0);
                }
                GameScreen.paused = false;
                restoreSaveSlot();
                return;
            case 24:
                GameApp.setState(2);
                GameScreen.paused = false;
                // Restarts the current frame of the match and returns to play.
                GameScreen.replayFrame(GameScreen.match.frame);
                restoreSaveSlot();
                return;
            case 25:
                {
                    // Sound is disabled and externalLaunch set before leaving for the link. If the
                    // request fails the message, when present, is shown; on success only mode 1
                    // quits, so mode 2 stays in the menu. An exception quits.
                    SoundPlayer.setEnabled(false);
                    GameApp.externalLaunch = true;
                    try {
                        System.out.println("Attempting to connect to: " + operatorUrl);
                        if (!openUrl(operatorUrl)) {
                            if (operatorMessage != null && !"".equals(operatorMessage)) {
                                System.out.println("Failed to connect, showing error message...");
                                showOperatorMessage(false);
                            }
                            break;
                        }
                        if (gmgMode != 1) {
                            break;
                        }
                        System.out.println("Connected OK, quitting...");
                        onAction(2);
                    } catch (Exception e) {
                        System.out.println("Exception reading app property: " + e);
                        onAction(2);
                    }
                    return;
                }
            case 26:
                showMainMenu();
                return;
            case 31:
                // Marks the match over, unpauses, restores the slot and saves progress without
                // changing state.
                MatchState.matchOver = true;
                GameScreen.paused = false;
                restoreSaveSlot();
                GameApp.saveProgress();
                return;
            case 32:
                GameApp.setState(2);
                restoreSaveSlot();
                break;
            default:
                break;
        }
    }

    /**
     * After MenuManager's handling plays a feedback sound whose second argument depends on the
     * screen type. Key 2 on a menu instead starts the cue shot, which holds back pending options
     * until it ends. Cases that break fall through to the plain sound at the end.
     */
    public final void onKey(int key) {
        super.onKey(key);
        switch (key) {
            case 0:
                if (MenuManager.currentScreen instanceof Menu) {
                    MenuManager.playSound(1, 325);
                    return;
                }
                if (!(MenuManager.currentScreen instanceof TextScreen)
                        && !(MenuManager.currentScreen instanceof TextBox)) {
                    if (MenuManager.currentScreen != highScoreGrid) {
                        if (MenuManager.currentScreen == locationScreen) {
                            MenuManager.playSound(1, 800);
                            return;
                        }
                        MenuManager.playSound(1, 0);
                        return;
                    }
                    break;
                }
                MenuManager.playSound(1, 500);
                return;
            case 1:
                return;
            case 2:
                if (MenuManager.currentScreen instanceof Menu) {
                    cueShot = true;
                    return;
                }
                MenuManager.playSound(1, 0);
                return;
            case 3:
                if (MenuManager.currentScreen instanceof Menu) {
                    MenuManager.playSound(1, 325);
                    return;
                }
                if (!(MenuManager.currentScreen instanceof TextScreen)
                        && !(MenuManager.currentScreen instanceof TextBox)) {
                    break;
                }
                MenuManager.playSound(1, 500);
                return;
            default:
                return;
        }
        MenuManager.playSound(1, 0);
    }

    /**
     * In state 1 draws the background, both bars, the selection bars and cue for menus, the
     * layout, the soft keys and the centred stick; in state 0 the title with its blinking prompt;
     * in state 2 only the current screen.
     */
    public final void paint(Graphics graphics) {
        if (GameApp.state == 1 && barDarkSprite != null) {
            if (backgroundImages[0] != null) {
                //Pan the background slowly back and forth
                backgroundScroll += Application.frameStep;
                int phase;
                // backgroundScroll / 32 is taken modulo 65536 and doubled, and values past 65536
                // are reflected back, giving a triangle wave from 0 to 65536, which is 1.0 for the
                // 16.16 multiply below. At 49152 the doubled 98304 reflects to 32768, one half, so
                // a 480-wide layer on a 240-wide screen is drawn at x -120.
                if ((phase = backgroundScroll / 32 < 0 ? -(backgroundScroll / 32) & 0xffff : (backgroundScroll / 32 & 0xffff) << 1) > 65536) {
                    phase = 65536 - (phase - 65536);
                }
                for (int i = backgroundImages.length - 1; i >= 0; i--) {
                    int offset = phase * (backgroundImages[i].getWidth() - Device.width);
                    graphics.drawImage(backgroundImages[i], -(offset < 0 ? -(-offset >> 16) : offset >> 16), backgroundOffsets[i], 20);
                }
            } else if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 0, 0, 20);
            } else {
                graphics.setColor(backgroundColour);
                graphics.fillRect(0, 0, Device.width, Device.height);
            }
            // Each bar is a full fill with a second colour drawn 2 pixels short, leaving a 2-pixel
            // edge facing the content.
            graphics.setColor(9575);
            graphics.fillRect(0, 0, Device.width, menuBarHeight);
            graphics.setColor(1133710);
            graphics.fillRect(0, 0, Device.width, menuBarHeight - 2);
            graphics.setColor(9575);
            graphics.fillRect(0, Device.height - MenuManager.softKeyHeight, Device.width,
                    MenuManager.softKeyHeight);
            graphics.setColor(1133710);
            graphics.fillRect(0, Device.height - MenuManager.softKeyHeight + 2, Device.width,
                    MenuManager.softKeyHeight);
            // Selection bars and the cue are drawn only when the current screen is a menu, and
            // before the layout so the items draw over them.
            if ((MenuManager.currentScreen != null && MenuManager.currentScreen instanceof Menu
                    || MenuManager.currentScreen == aboutScreen || MenuManager.currentScreen == controlsScreen
                    || MenuManager.currentScreen == highScoreGrid || MenuManager.currentScreen == rulesScreen
                    || MenuManager.currentScreen == tipsScreen || MenuManager.currentScreen == statsGrid
                    || MenuManager.currentScreen == creditsText)
                    && MenuManager.currentScreen instanceof Menu) {
                paintSelection(graphics, (Menu) MenuManager.currentScreen);
            }
            mainLayout.paint(graphics);
            // stickFrame chooses the stick picture in the soft key bar: 0 when the volume item is
            // selected, 3 on text that can scroll, 2 otherwise, and -1 for none.
            int stickFrame = -1;
            short barY = softKeyBar.bounds.y;
            if (MenuManager.currentScreen != null && MenuManager.currentScreen instanceof Menu) {
                Menu menu;
                if ((menu = (Menu) MenuManager.currentScreen) == optionsMenu) {
                    if (menu.getSelectedItem() == volumeItem) {
                        stickFrame = 0;
                    } else {
                        stickFrame = 2;
                    }
                } else {
                    stickFrame = 2;
                }
            }
            if (MenuManager.currentScreen != null && (MenuManager.currentScreen instanceof TextScreen
                    || MenuManager.currentScreen == tournamentScreen)) {
                TextScreen textScreen;
                if (MenuManager.currentScreen == tournamentScreen) {
                    textScreen = TournamentScreen.textScreen;
                } else {
                    textScreen = (TextScreen) MenuManager.currentScreen;
                }
                if (textScreen.textBox.content.height > textScreen.bounds.height) {
                    stickFrame = 3;
                } else {
                    stickFrame = 2;
                }
            }
            // Soft key labels depend on the screen: dialogs, the load menu in save or load mode,
            // the flag bits elsewhere, and both keys for flag value 4 on the location and
            // tournament screens.
            if (MenuManager.currentScreen == MenuManager.messageScreen) {
                if (MenuManager.messageCancelAction == -1) {
                    MenuManager.drawSoftKey(graphics, 0, "" + Strings.get(125), barY, MenuManager.softKeyHeight, 0, 0);
                } else {
                    MenuManager.drawSoftKey(graphics, 0, "" + Strings.get(128), barY, MenuManager.softKeyHeight, 0, 0);
                    MenuManager.drawSoftKey(graphics, 1, "" + Strings.get(129), barY, MenuManager.softKeyHeight, 0, 1);
                }
            } else if (MenuManager.currentScreen != tournamentScreen && MenuManager.currentScreen != locationScreen) {
                if (MenuManager.currentScreen == loadGameMenu) {
                    if (saveMode) {
                        MenuManager.drawSoftKey(graphics, 0, "" + Strings.get(125), barY, MenuManager.softKeyHeight, 0, 0);
                        MenuManager.drawSoftKey(graphics, 1, "" + Strings.get(130), barY, MenuManager.softKeyHeight, 0, 2);
                    } else {
                        MenuManager.drawSoftKey(graphics, 0, "" + Strings.get(125), barY, MenuManager.softKeyHeight, 0, 0);
                        MenuManager.drawSoftKey(graphics, 1, "" + Strings.get(126), barY, MenuManager.softKeyHeight, 0, 2);
                    }
                } else {
                    if ((softKeyFlags & 1) != 0) {
                        MenuManager.drawSoftKey(graphics, 1, "" + Strings.get(126), barY, MenuManager.softKeyHeight, 0, 2);
                    }
                    // The bit 2 key label is hidden while the stick shows frame 0 or 3.
                    if ((softKeyFlags & 2) != 0 && (stickFrame == -1 || stickFrame == 2)) {
                        MenuManager.drawSoftKey(graphics, 0, "" + Strings.get(127), barY, MenuManager.softKeyHeight, 0, 0);
                    }
                }
            } else if (softKeyFlags == 4) {
                MenuManager.drawSoftKey(graphics, 0, "" + Strings.get(125), barY, MenuManager.softKeyHeight, 0, 0);
                MenuManager.drawSoftKey(graphics, 1, "" + Strings.get(126), barY, MenuManager.softKeyHeight, 0, 2);
            } else {
                if ((softKeyFlags & 2) != 0) {
                    MenuManager.drawSoftKey(graphics, 0, "" + Strings.get(125), barY, MenuManager.softKeyHeight, 0, 0);
                }
                if ((softKeyFlags & 1) != 0) {
                    MenuManager.drawSoftKey(graphics, 1, "" + Strings.get(126), barY, MenuManager.softKeyHeight, 0, 2);
                }
                if (stickFrame == -1) {
                    stickFrame = 2;
                }
            }
            // The stick is centred in the soft key bar and skipped while the tournament screen is
            // busy.
            if (stickFrame != -1 && stickSprite != null && !TournamentScreen.busy) {
                int stickY = barY + (MenuManager.softKeyHeight - stickSprite.getFrameHeight(stickFrame)) / 2;
                stickSprite.drawFrame(graphics, stickFrame, (Device.width - stickSprite.getFrameWidth(stickFrame)) / 2, stickY);
            }
            return;
        }
        if (GameApp.state == 0) {
            super.paint(graphics);
            //Blink the "press any key" prompt on the title screen
            if (blinkTimer > 500) {
                // The prompt is centred horizontally at the bottom edge.
                short textHeight = MenuManager.menuFont.getHeight();
                short textWidth = MenuManager.menuFont.getStringWidth("" + Strings.get(6));
                MenuManager.menuFont.drawString(graphics, "" + Strings.get(6), (Device.width - textWidth) / 2,
                        Device.height - textHeight, Device.textAnchor);
                return;
            }
        } else if (GameApp.state == 2) {
            MenuManager.currentScreen.paint(graphics);
        }
    }

    //Draws the bars behind menu items and the chalk and cue beside the selected one
    public static void paintSelection(Graphics graphics, Menu menu) {
        // Each enabled, visible item's bar ends the same distance from its x, found from the
        // widest such item plus half the chalk and a scaled 16. The selected item gets the bright
        // bar, the chalk just right of the text and the cue at Device.width - cueOffset; each
        // sprite is centred on the item, so a 20-pixel bar on a 12-pixel item starts 4 above it.
        // cueStart and cueMaxOffset are updated here to follow the selected item.
        int size = menu.items.size();
        short maxWidth = 0;
        for (int i = 0; i < size; i++) {
            MenuItem item;
            if ((item = (MenuItem) menu.items.elementAt(i)).enabled && !item.hidden && item.bounds.width > maxWidth) {
                maxWidth = item.bounds.width;
            }
        }
        for (int i = 0; i < size; i++) {
            MenuItem item;
            int barX = (item = (MenuItem) menu.items.elementAt(i)).bounds.x + maxWidth + chalkSprite.getFrameWidth(0) / 2
                    + Device.scaleX(16) - barDarkSprite.getFrameWidth(0);
            int barY = item.bounds.y - (barDarkSprite.getFrameHeight(0) - item.bounds.height) / 2;
            if (item.enabled && !item.hidden) {
                if (i == menu.selectedIndex) {
                    barBrightSprite.drawFrame(graphics, 0, barX, barY);
                    cueStart = (chalkX = item.bounds.x + maxWidth + Device.scaleX(9)) + chalkSprite.getFrameWidth(0);
                    cueMaxOffset = Device.width - cueStart;
                    chalkSprite.drawFrame(graphics, chalkFrame, chalkX - chalkSlide, item.bounds.y - (chalkSprite.getFrameHeight(0) - item.bounds.height) / 2);
                    selectionCueSprite.drawFrame(graphics, 0, Device.width - cueOffset, item.bounds.y - (selectionCueSprite.getFrameHeight(0) - item.bounds.height) / 2);
                } else {
                    barDarkSprite.drawFrame(graphics, 0, barX, barY);
                }
            }
        }
    }

    //Adds to a player's totals, replacing the lowest entry when the table is full
    public final void addScore(String name, int score, int extra) {
        // Looks the name up case-insensitively among live entries and adds score and extra to the
        // match. A new name takes the next free slot or, once five are live, the slot with the
        // lowest score, the first on ties: with scores 50, 20, 70, 20, 90 it replaces index 1. The
        // table is not sorted, and buildHighScoreTable shows it in slot order.
        int i = 0;
        int found;
        while (true) {
            if (i >= scoreCount) {
                found = -1;
                break;
            }
            if (name.equalsIgnoreCase(scoreNames[i])) {
                found = i;
                break;
            }
            i++;
        }
        if (found == -1) {
            int slot;
            if (scoreCount < 5) {
                slot = scoreCount;
            } else {
                int lowest = -1;
                int lowestScore = 99999999;
                for (int j = 0; j < scoreCount; j++) {
                    if (scoreValues[j] < lowestScore) {
                        lowest = j;
                        lowestScore = scoreValues[j];
                    }
                }
                slot = lowest;
            }
            scoreValues[slot] = score;
            scoreExtras[slot] = extra;
            scoreNames[slot] = name;
            scoreCount = scoreCount + 1 < 5 ? scoreCount + 1 : 5;
            return;
        }
        scoreValues[found] += score;
        scoreExtras[found] += extra;
    }

    /**
     * Writes in a fixed order that load reads back: the three progress ints, the lock flag, the
     * target score, seven totals from stats table 2, the entry count with that many name, score
     * and extra triples, then the music volume. Errors are printed and leave the stream partly
     * written.
     */
    public static void save(DataOutputStream stream) {
        try {
            for (int i = 0; i < progressData.length; i++) {
                stream.writeInt(progressData[i]);
            }
            stream.writeBoolean(levelsLocked);
            stream.writeInt(targetScore);
            for (int i = 0; i < 7; i++) {
                stream.writeInt(GameScreen.stats[2][i]);
            }
            stream.writeInt(scoreCount);
            for (int i = 0; i < scoreCount; i++) {
                stream.writeUTF(scoreNames[i]);
                stream.writeInt(scoreValues[i]);
                stream.writeInt(scoreExtras[i]);
            }
            stream.writeInt(SoundPlayer.volumes[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the same layout as save; after an error the fields read so far keep their new values.
     * The stored volume is applied, and the sound icon is synced to the current soundOn, which is
     * not part of the data.
     */
    public static void load(DataInputStream stream) {
        try {
            for (int i = 0; i < progressData.length; i++) {
                progressData[i] = stream.readInt();
            }
            levelsLocked = stream.readBoolean();
            targetScore = stream.readInt();
            for (int i = 0; i < 7; i++) {
                GameScreen.stats[2][i] = stream.readInt();
            }
            scoreCount = stream.readInt();
            for (int i = 0; i < scoreCount; i++) {
                scoreNames[i] = stream.readUTF();
                scoreValues[i] = stream.readInt();
                scoreExtras[i] = stream.readInt();
            }
            int volume = stream.readInt();
            if (soundIcon != null) {
                soundIcon.frame = soundOn ? 0 : 1;
            }
            SoundPlayer.setVolume(0, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
