/*
 * Runs the game's whole menu system: initMenus loads fonts and sprites and fills every menu list,
 * setScreen puts each shown screen into the middle row of a five-row layout table and sets its
 * softkeys, onItemSelected and onCommand react to picks and numbered commands, and update and
 * paintScreen animate and draw the title, menus and footer. Most state is static and shared
 * between these methods. gameMode and storeIndex together decide which save store a pick resumes,
 * deletes or reopens, and restoreStoreIndex rebuilds one from the other. unlockLevels and
 * unlockedLevelsFlag hold progress that saveState and loadState write and read in one fixed order.
 * An optional "get more games" entry, message or link is driven by application properties.
 * initMenus must run before setScreen, onItemSelected or paintScreen, because they use the items
 * and lists it fills.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Archive;
import unnamed.ChoiceItem;
import unnamed.ColorUtil;
import unnamed.IconItem;
import unnamed.Input;
import unnamed.Label;
import unnamed.MenuItem;
import unnamed.MenuList;
import unnamed.Page;
import unnamed.Scene;
import unnamed.Screen;
import unnamed.Screens;
import unnamed.Sprite;
import unnamed.TextFont;
import unnamed.TextItem;
import unnamed.TextRenderer;
import unnamed.TextTable;
import unnamed.Theme;

public final class MainMenu extends TextRenderer
{
    /**
     * Static handle to this menu, set by the constructor, so static code elsewhere can reach the
     * last MainMenu that was built.
     */
    public static MainMenu instance;

    /**
     * True while optionsList shows its "continue" form, which lists only modes that have a saved
     * game. setScreen sets and clears it, and the mode handlers in onItemSelected read it to
     * choose between resuming the save and starting fresh.
     */
    private static boolean menuTransitioning = false;

    /**
     * Main menu entry for the operator link. setupGetMoreGames adds it only in modes 1 and 2, and
     * only when both the menu name and the URL are non-empty.
     */
    private static Theme getMoreGamesButton = new Theme(true);
    /**
     * Other values, as set in setupGetMoreGames: 1 and 2 add the menu entry that opens operatorUrl
     * (after a successful launch, mode 1 also exits the application), and 3 shows operatorMessage
     * at startup when no logo image was loaded.
     */
    private static int getMoreGamesMode = 0;  // 0 = disabled
    /**
     * The operator strings below are filled by loadOperatorProperties. The prompt, message and
     * menu name are upper-cased when read; the URL is upper-cased only for display in
     * showGetMoreGamesMessage, and is passed to the platform as it was read.
     */
    private static String operatorUrl = null;
    private static String operatorPrompt = null;
    private static String getMoreGamesLogo = null;
    private static String operatorMessage = null;
    private static String operatorMenuName = null;

    /**
     * Characters at which showGetMoreGamesMessage may break a long URL; findSeparator picks the
     * nearest of them.
     */
    private String[] urlSeparators = new String[] {"/", "?", "."};

    /**
     * Labels for the three difficulty levels, filled in the current language here and filled again
     * by setupMenuItems after a language change.
     */
    public static String[] difficultyNames = {"" + TextTable.text(349) + "", "" + TextTable.text(350) + "", "" + TextTable.text(351) + ""};
    /**
     * Values assigned in this class: 0 by the quick game and practice items, 1 by career, 3 by
     * loadReplay, 4 by the stick item and 5 by trick shots. restoreStoreIndex turns this back into
     * a storeIndex.
     */
    public static int gameMode = 0;
    /**
     * Save store for the current mode: 0 career, 1 quick game, 2 practice, 3 stick, 4 trick shots.
     * It is -1 while the main menu is shown. It also picks which list onCommand(4) reopens and how
     * many level items resetDifficultyItems shows.
     */
    public static int storeIndex = -1;
    /**
     * Turned on by command 17 and off by command 18. While it is on, showMainMenu and setScreen
     * show screen 0 of Screens whenever Screens.getState() is non-zero.
     */
    public static boolean adsEnabled = false;
    /**
     * Set true by resetUnlocks and false by the unlock-all cheat; it is persisted with
     * unlockLevels by saveState and loadState.
     */
    public static boolean unlockedLevelsFlag = true;

    /**
     * Frame shared by all menu screens: row 0 holds the title banner, row 4 the footer scoreItem,
     * and cell (2,0) the screen that setScreen places. Rows 1 and 3 have no cell set.
     */
    private static Scene menuTable = new Scene(5);

    /**
     * titleItem draws the banner in row 0. scoreItem fills the footer row; its y position is the
     * top of the footer, where paintScreen draws softkeys and the stick sprite.
     */
    private IconItem titleItem;
    private MenuItem scoreItem;

    // the screen that sets up players and game
    public static PlayerSelectScene careerScreen;

    /**
     * Setup screen pushed by showSetupScreen, by the team list and by continueSetup. While it is
     * current, its TrickShotData.infoPage is scrolled in update and measured in paintScreen.
     */
    public static TrickShotData setupScreen;

    /**
     * Each list is filled once in initMenus, except difficultyList, which setupMenuItems rebuilds
     * every time it runs. setScreen resets a list's selection and softkeys whenever it is shown.
     */
    public static MenuList mainMenuList = new MenuList();
    public static MenuList playerMenuList = new MenuList();
    public static MenuList secondaryMenuList = new MenuList();
    private static MenuList cheatOptionsList = new MenuList();
    private static MenuList extrasList = new MenuList();
    private static MenuList teamMenuList = new MenuList();
    private static MenuList difficultyList = new MenuList();
    private static MenuList optionsList = new MenuList();
    private static MenuList levelSelectList = new MenuList();
    public static MenuList replayMenuList = new MenuList();
    public static MenuList replayCrowdList = new MenuList();
    private static MenuList statsMenuList = new MenuList();
    /**
     * Layout for the high-score view: a header label in row 1 and three side-by-side label columns
     * (rank, score, name) in row 3, all filled by buildStatsText.
     */
    private static Scene statsTable = new Scene(5);
    private static Label headerLabel = new Label();
    private static Label rankLabel = new Label();
    private static Label nameLabel = new Label();
    private static Label scoreLabel = new Label();

    private static MenuList cheatMenuList = new MenuList();
    /**
     * Built around cheatMenuList, in the same way as loadReplayItem, crowdReplayItem and statsItem
     * are built around their own lists.
     */
    private static Theme cheatResume = new Theme(cheatMenuList);
    private static Theme cheatNone = new Theme(false);

    /**
     * One item per entry of TextTable.names, sized to TextTable.count in initMenus. Picking item i
     * in cheatMenuList calls TextTable.selectLanguage(i) and relabels every menu.
     */
    private static Theme[] levelUnlockItems;

    /**
     * Text pages whose contents setScreen clears and rebuilds from TextTable each time they are
     * shown, so they always use the current language.
     */
    private static Page rulesPage = new Page();
    private static Page scoringPage = new Page();
    private static Page tipsPage = new Page();
    private static Page aboutPage = new Page();
    /**
     * Credits label, filled by showCredits and scrolled by update until scrolling stops, which
     * closes it.
     */
    public static Label creditsText = new Label();

    private static Theme playItem;
    private static Theme cheatsItem;
    private static Theme extrasItem;
    private static Theme helpItem;
    private static Theme playTitleItem;
    private static Theme quickGameItem;
    private static Theme careerItem;
    private static Theme secondaryItem;
    private static Theme practiceItem;
    private static Theme levelTitleItem;
    /**
     * Six level entries. resetDifficultyItems shows all six for practice (storeIndex 2) and only
     * the first four otherwise.
     */
    private static Theme[] levelItems;
    private static Theme secondaryTitleItem;
    private static Theme trickShotsItem;
    private static Theme stickItem;
    private static Theme noSavesItem;
    private static Theme noSavesLabelItem;
    private static Theme newGameItem;
    private static Theme difficultyTitleItem;
    /**
     * Three difficulty choice items. setupMenuItems and setScreen enable each one and label it by
     * isDifficultyUnlocked, showing a locked text when it is not unlocked.
     */
    private static Theme[] teamItems;
    private static Theme[] diffItems;
    private static Theme replaysItem;
    private static Theme replaysTitleItem;
    private static Theme loadReplayItem;
    private static Theme crowdReplayItem;
    private static Theme replaySlotsTitleItem;
    private static Theme crowdTitleItem;
    private static Theme[] replayItems;
    private static Theme[] replayCrowdItems;
    private static Theme statsTitleItem;
    private static Theme statsItem;
    private static Theme[] matchItems;
    private static Theme cheatTitleItem;
    private static Theme cheatResetItem;
    private static Theme cheatUnlockItem;
    private static Theme extrasTitleItem;
    private static Theme rulesItem;
    private static Theme scoringItem;
    private static Theme tipsItem;
    private static Theme creditsItem;
    private static Theme aboutItem;

    private static boolean shownFlag;
    /**
     * When true, the replay slot list saves the current match instead of loading one, draws a
     * different right softkey, and its back item returns to the game. saveReplay clears it.
     */
    public static boolean hasSave;

    /**
     * Accumulates Application.frameDelta; each time it passes 4096, 4096 is taken off and
     * markerFrame moves on one frame, wrapping at the menu ball's frame count.
     */
    private static int ballTimer;
    private static int markerFrame;
    private static Archive menuArchive;
    private static Archive barArchive;
    public static Sprite barSprite;
    public static Sprite stickSprite;
    private static Sprite titleBanner;
    private static Sprite menuBallSprite;
    public static Sprite leftTriSprite;
    public static Sprite rightTriSprite;
    private static Sprite barBright;
    private static Sprite barDark;
    /**
     * Four background layers loaded by loadMenuGraphics and drawn with sideways panning by
     * paintScreen. Whether element 0 is non-null decides whether that path is used.
     */
    private Image[] menuBackgrounds = new Image[4];
    /**
     * Vertical draw position of each background layer, scaled to the screen by Input.scaleY.
     */
    private static int[] backgroundOffsets;
    public static boolean newGameFlag;
    /**
     * Copied into each MenuList's style by setScreen, and chooses the first argument of the
     * difficulty ChoiceItems (1 when this is 1, otherwise 0).
     */
    private static int displayMode;
    /**
     * Three progress values, {3, 0, 0} by default and after resetUnlocks. Index 1 is the highest
     * unlocked difficulty, read by isDifficultyUnlocked; updateUnlockLevel only ever raises a
     * value.
     */
    public static int[] unlockLevels;
    /**
     * Slot picked in the replay list while saving; saveReplay stores to it. It stays -1 until a
     * slot is picked.
     */
    private static int replaySlot;
    /**
     * Set when command 25 starts to open the operator URL; this class never clears it.
     */
    public static boolean connecting;
    /**
     * Milliseconds kept in the range 0 to 1000. The title prompt is drawn only while it is above
     * 500, so the prompt blinks once a second, shown for about half of it.
     */
    private static int idleTimer;

    /**
     * Running sum of frameDelta that drives the sideways sway of the background layers in
     * paintScreen.
     */
    private int scrollPhase = 0;

    /**
     * Creates the item objects, but not their labels: setupMenuItems sets labels later, and the
     * arrays created here are filled in initMenus, except diffItems, which setupMenuItems fills.
     * Static initializers run in textual order, so the list fields declared above already exist
     * when items such as loadReplayItem are built around them.
     */
    static
    {
        new Theme(false);
        playItem = new Theme(true);
        cheatsItem = new Theme(true);
        extrasItem = new Theme(true);
        helpItem = new Theme(true);
        playTitleItem = new Theme(false);
        quickGameItem = new Theme(true);
        careerItem = new Theme(true);
        secondaryItem = new Theme(true);
        practiceItem = new Theme(true);
        levelTitleItem = new Theme(false);
        levelItems = new Theme[6];
        new Theme(true);
        new Theme(true);
        secondaryTitleItem = new Theme(false);
        trickShotsItem = new Theme(true);
        stickItem = new Theme(true);
        noSavesItem = new Theme(false);
        noSavesLabelItem = new Theme(true);
        newGameItem = new Theme(true);
        difficultyTitleItem = new Theme(false);
        teamItems = new Theme[3];
        diffItems = new Theme[3];
        replaysItem = new Theme(true);
        replaysTitleItem = new Theme(false);
        loadReplayItem = new Theme(replayMenuList);
        crowdReplayItem = new Theme(replayCrowdList);
        replaySlotsTitleItem = new Theme(false);
        crowdTitleItem = new Theme(false);
        replayItems = new Theme[5];
        replayCrowdItems = new Theme[5];
        statsTitleItem = new Theme(false);
        statsItem = new Theme(statsMenuList);
        matchItems = new Theme[3];
        cheatTitleItem = new Theme(false);
        cheatResetItem = new Theme(true);
        cheatUnlockItem = new Theme(true);
        extrasTitleItem = new Theme(false);
        rulesItem = new Theme(rulesPage);
        scoringItem = new Theme(scoringPage);
        tipsItem = new Theme(tipsPage);
        creditsItem = new Theme(creditsText);
        aboutItem = new Theme(aboutPage);
        shownFlag = false;
        hasSave = false;
        ballTimer = 0;
        markerFrame = 0;
        // The four layer offsets, scaled from a 0, 70, 40 and 0 pixel layout to the actual screen
        // height.
        backgroundOffsets = new int[] {Input.scaleY(0), Input.scaleY(70), Input.scaleY(40), Input.scaleY(0)};
        displayMode = 1;
        // Same default progress as resetUnlocks sets.
        unlockLevels = new int[] {3, 0, 0};
        replaySlot = -1;
        connecting = false;
        idleTimer = 0;
    }

    /**
     * Returns the smallest index greater than i at which any of urlSeparators occurs, or -1 if
     * there is none. The search starts at i + 1, so passing the last found position gives the next
     * one, and a separator at index 0 is never found when i is 0. Example: "ABC.DEF/GH" with i = 0
     * finds "." at 3 and "/" at 7 and returns 3; with i = 3 it returns 7.
     */
    private int findSeparator(String str, int i)
    {
        int bestPosition = -1;

        for (int n = 0; n < urlSeparators.length; n++)
        {
            int v;
            if ((v = str.indexOf(urlSeparators[n], i + 1)) != -1)
            {
                if (v < bestPosition || bestPosition == -1)
                {
                    bestPosition = v;
                }
            }
        }
        return bestPosition;
    }

    private static String unescapeUnicode(String str)
    {
        int p = 0;
        int length = str.length();
        StringBuffer sb = new StringBuffer();

        while (p < length)
        {
            char c;

            if ((c = str.charAt(p)) == '\\' && p + 6 <= length && str.charAt(p + 1) == 'u')
            {
                String h;
                sb.append((char)Integer.parseInt(h = str.substring(p + 2, p + 6), 16));
                p += 6;
            }
            else
            {
                sb.append(c);
                p++;
            }
        }
        return sb.toString();
    }

    // looks up the language specific property first, then the generic ones
    private String readAppProperty(String propertyName)
    {
        // Example for name "Operator-URL" and language code "en": "Operator-URL-en" is tried
        // first, then "Operator-URL-gn", then plain "Operator-URL". The first non-null value wins
        // and is unescaped.
        try
        {
            String buffer, lang = TextTable.languageCode();

            if ((buffer = ((MIDlet) Application.midlet).getAppProperty(propertyName + "-" + lang)) == null)
            {
                buffer = ((MIDlet) Application.midlet).getAppProperty(propertyName + "-" + "gn");
            }
            if (buffer == null)
            {
                buffer = ((MIDlet) Application.midlet).getAppProperty(propertyName);
            }
            if (buffer == null)
            {
                return null;
            }
            String s;

            // Property files cannot easily hold non-ASCII text, so escaped characters are decoded
            // here before the value is used for display.
            s = unescapeUnicode(buffer);

            return s;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Reads the operator strings, each with a fallback to an older property name: Operator-URL
     * then GameUrl, and Operator-Menu then GameLinkName. It runs from setupMenuItems, so after
     * every language change, and again from setupGetMoreGames. Prompt, message and menu name are
     * upper-cased when present. If anything throws, Application error code 4 is set and fields
     * read before the failure keep their new values.
     */
    private void loadOperatorProperties()
    {
        try
        {
            if ( (operatorUrl = readAppProperty("Operator-URL")) == null)
            {
                operatorUrl = readAppProperty("GameUrl");
            }
            if ( (operatorPrompt = readAppProperty("Operator-Prompt")) != null)
            {
                operatorPrompt = operatorPrompt.toUpperCase();
            }

            if ( (operatorMessage = readAppProperty("Operator-Message")) != null)
            {
                operatorMessage = operatorMessage.toUpperCase();
            }

            if ( (operatorMenuName = readAppProperty("Operator-Menu")) == null)
            {
                operatorMenuName = readAppProperty("GameLinkName");
            }
            if (operatorMenuName != null) operatorMenuName = operatorMenuName.toUpperCase();

            // update the button name
            if (getMoreGamesButton.content != null)
            {
                getMoreGamesButton.content = new TextItem(TextRenderer.fontBold, operatorMenuName);
            }
        }
        catch (Exception e)
        {
            Application.setErrorCode(4);
        }
    }

    /**
     * Shows the operator message followed by the URL, wrapped to fit the screen. The startup flag
     * picks which command the message confirms with: 26 returns to the main menu, 3 does nothing.
     * With no URL only the message is shown. Any exception is swallowed and no message appears.
     */
    private void showGetMoreGamesMessage(boolean startup)
    {
        try
        {
            // The URL is upper-cased only for display here. With a null URL the loop is skipped,
            // so only the message and two blank lines are shown.
            String s, remaining = operatorUrl == null ? null : operatorUrl.toUpperCase();
            String str = "";

            // wrap the url at its separators so that it fits on the screen
            while (remaining != null)
            {
                int p = -1;
                // p ends as the last separator whose prefix (the text before it) fits within the
                // screen width minus a 16-pixel scaled margin. It stays -1 when even the first
                // prefix is too wide.
                int q = findSeparator(remaining, 0);

                while (q != -1 &&
                    TextRenderer.fontSmall.stringWidth(remaining.substring(0, q)) < Input.screenWidth - Input.scaleX(16))
                {
                    p = q;
                    q = findSeparator(remaining, q);
                }
                // A line is split only when the remaining text is too wide and a fitting separator
                // exists. The separator stays at the end of the line and a space is added so the
                // message renderer can wrap there. Example: if "ABC.DEF/GH" is too wide but
                // "ABC.DEF" fits, the result so far is "ABC.DEF/ " and the loop continues with
                // "GH". Without a fitting separator, the rest is appended whole even if it is too
                // wide.
                if (p != -1 && TextRenderer.fontSmall.stringWidth(remaining) > Input.screenWidth - Input.scaleX(16))
                {
                    str += remaining.substring(0, p + 1) + " ";
                    remaining = remaining.substring(p + 1, remaining.length());
                }
                else
                {
                    str += remaining;
                    remaining = null;
                }
            }
            s = operatorMessage + "\n\n" + str;
            // The startup form confirms with command 26, which shows the main menu; otherwise
            // command 3, which does nothing. There is no cancel command, and the last argument
            // true is passed to showMessage.
            showMessage(s, startup ? 26 : 3, -1, true);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Shows the operator message at startup only in mode 3 with no logo image loaded, and then
     * returns true so the caller does not show the main menu itself. If the message is missing or
     * empty the mode is turned off. Every other path logs and returns false. Commands 17 and 18
     * call it after setting up ads.
     */
    private boolean checkGetMoreGamesMessage()
    {
        if (getMoreGamesMode == 3 && (getMoreGamesLogo == null || getMoreGamesLogo.length() == 0))
        {
            if (operatorMessage != null && operatorMessage.length() != 0)
            {
                System.out.println("GetMoreGames: showing screen");
                showGetMoreGamesMessage(true);
                return true;
            }
            System.out.println("GetMoreGames: error reading Operator-Message from JAD");
            getMoreGamesMode = 0;
        }
        System.out.println("GetMoreGames: Message not active");
        System.out.println("gmgMode=" + getMoreGamesMode + " gmgLogo=" + getMoreGamesLogo);
        return false;
    }

    /**
     * Returns true when MIDlet.platformRequest returned without throwing, and false after logging
     * any exception. Callers treat false as a failed connection.
     */
    private static boolean launchPlatformUrl(String url)
    {
        try
        {
            ((MIDlet) Application.midlet).platformRequest(url);
            return true;
        }
        catch (ConnectionNotFoundException e)
        {
            System.out.println(e.toString());
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        return false;
    }

    /**
     * Only records the instance; menus are built later by initMenus.
     */
    public MainMenu()
    {
        instance = this;
    }

    /**
     * Non-career modes turn practice mode off and set flow mode 3. Unless the mode is career or
     * the match state is 3, PoolGame.continuing is cleared so a fresh match begins. The game is
     * then reset, the trick shot data for PoolGame.displayMode is reloaded, and the app switches
     * to state 2, in which paintScreen only paints the current screen.
     */
    public final void startGame()
    {
        if (gameMode != 1)
        {
            PoolGame.practiceMode = false;
            GameFlowScreen.setMode(3);
        }
        if (gameMode != 1 && GameSession.matchState != 3)
        {
            PoolGame.continuing = false;
        }
        GameApp.gameScreen.resetGame();
        GameFlowScreen.reloadTrickShot(PoolGame.displayMode);
        GameApp.setState(2);
    }

    /**
     * Builds everything the menus need, in an order that matters. Fonts come first because later
     * sizes use their heights. Sprites are loaded before the layout table that shows them. Item
     * arrays are filled before setupMenuItems sets their labels, or it would dereference null
     * elements. setupGetMoreGames runs between adding the extras and help items, so the operator
     * entry, when present, sits just above help.
     */
    public final void initMenus()
    {
        Archive smallArchive;
        smallArchive = new Archive("/smallfont.is", true);
        TextRenderer.fontSmall = new TextFont(smallArchive, "smallfont");
        Archive mediumArchive;
        // The medium font is used only when its archive contains the "mediumfont" sprite;
        // otherwise the small font object itself serves as fontMedium. Because it is the same
        // object, the spacing set on one in the next lines applies to both.
        if ((mediumArchive = new Archive("/mediumfont.is", true)).getSprite("mediumfont") != null)
        {
            TextRenderer.fontMedium = new TextFont(mediumArchive, "mediumfont");
            TextRenderer.fontMedium.marginTop = 0;
            TextRenderer.fontMedium.marginBottom = 0;
        }
        else
        {
            TextRenderer.fontMedium = TextRenderer.fontSmall;
        }

        TextRenderer.fontMedium.spacing = 0;
        TextRenderer.fontSmall.spacing = 0;
        // Bold and plain are separate copies of the small font, so their tighter spacing of -1
        // does not change fontSmall.
        TextRenderer.fontBold = new TextFont(TextRenderer.fontSmall);
        TextRenderer.fontBold.spacing = -1;
        TextRenderer.fontPlain = new TextFont(TextRenderer.fontSmall);
        TextRenderer.fontPlain.spacing = -1;

        barArchive = new Archive("/menubars.is", true);
        barSprite = barArchive.getSprite("bar");

        titleBanner = Sprite.load("/menu-title_00.png");

        menuArchive = new Archive("/menu.is", true);
        TextRenderer.buttonIcon = menuArchive.getSprite("button-icon");
        stickSprite = menuArchive.getSprite("stick");
        leftTriSprite = menuArchive.getSprite("left-tri");
        rightTriSprite = menuArchive.getSprite("right-tri");
        menuBallSprite = menuArchive.getSprite("menu-ball");
        barBright = barArchive.getSprite("barbright");
        barDark = barArchive.getSprite("bardark");

        new IconItem(leftTriSprite, 0);
        new IconItem(rightTriSprite, 0);
        // Leaves room for three lines of the medium font outside the menu area; with a medium line
        // height of 12, a 320-pixel screen gives 284.
        Input.menuAreaHeight = Input.screenHeight - TextRenderer.fontMedium.getHeight() * 3;

        Application.prepareResources();
        titleItem = new IconItem(titleBanner, 0);
        scoreItem = new MenuItem();
        // The footer row is as tall as the taller of one bold text line and frame 2 of the button
        // icon, so softkeys and the stick sprite both fit in it.
        scoreItem.bounds.height = (short)((TextRenderer.fontBold.getHeight() > TextRenderer.buttonIcon.height(2)) ? TextRenderer.fontBold.getHeight() : TextRenderer.buttonIcon.height(2));

        // The table gets this renderer as its owner; rows 0 and 4 get the title and footer cells,
        // and row 2 is left for setScreen to fill.
        menuTable.owner = this;

        menuTable.setRow(0, 1, -1, 0);
        menuTable.setRow(1, 1, 1, 0);
        menuTable.setRow(2, 1, 5, 0);
        menuTable.setRow(3, 1, 1, 0);
        menuTable.setRow(4, 1, -1, 0);

        menuTable.setCell(0, 0, titleItem, 1, 3);
        menuTable.setCell(4, 0, scoreItem, 1, 0);

        try
        {
            // If building the screen throws, the trace is printed and careerScreen stays null.
            // Both screens are sized to the full height above the footer.
            careerScreen = new PlayerSelectScene();  /* screen that controls team selection and nature of match */
            careerScreen.bounds.y = 0;
            careerScreen.bounds.height = (short)(Input.screenHeight - footerHeight);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            setupScreen = new TrickShotData();  /* screen that controls level select and nature of match */
            setupScreen.bounds.y = 0;
            setupScreen.bounds.height = (short)(Input.screenHeight - footerHeight);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // These arrays must be filled before setupMenuItems sets their labels; levelUnlockItems is
        // sized by TextTable.count, so it matches the number of names.
        for (int i = 0; i < 5; i++)
        {
            replayItems[i] = new Theme(true);
            replayCrowdItems[i] = new Theme(true);
        }

        levelUnlockItems = new Theme[TextTable.count];
        for (int i = 0; i < TextTable.count; i++)
        {
            levelUnlockItems[i] = new Theme(true);
        }

        for (int i = 0; i < 3; i++)
        {
            matchItems[i] = new Theme(true);
        }

        headerLabel.alignment = 257;
        scoreLabel.alignment = nameLabel.alignment = rankLabel.alignment = 257;

        headerLabel.layout();

        // Row 3 spans three columns, holding the rank, score and name labels side by side, so
        // their lines must stay aligned one entry per line.
        statsTable.setRow(0, 1, 1, 0);
        statsTable.setRow(1, 1, -1, 0);
        statsTable.setRow(2, 1, 1, 0);
        statsTable.setRow(3, 3, -1, 0);
        statsTable.setRow(4, 1, 1, 0);

        statsTable.setCell(1, 0, headerLabel, -1, 3);
        statsTable.setCell(3, 0, rankLabel, 1, 0);
        statsTable.setCell(3, 1, scoreLabel, 3, 0);
        statsTable.setCell(3, 2, nameLabel, 3, 0);

        for (int i = 0; i < 6; i++)
        {
            levelItems[i] = new Theme(true);
        }

        for (int i = 0; i < teamItems.length; i++)
        {
            teamItems[i] = new Theme(true);
        }

        // Needs loadOperatorProperties and all item objects; it is called again after a language
        // change to relabel everything.
        setupMenuItems();

        mainMenuList.add(playItem);
        mainMenuList.add(replaysItem);
        mainMenuList.add(cheatsItem);
        mainMenuList.add(extrasItem);

        setupGetMoreGames();

        mainMenuList.add(helpItem);

        // Both forms of the play menu come from this one list: setScreen hides either the
        // "continue" entries or the normal mode entries.
        optionsList.add(newGameItem);
        optionsList.add(noSavesItem);
        optionsList.add(playTitleItem);
        optionsList.add(careerItem);
        optionsList.add(quickGameItem);
        optionsList.add(trickShotsItem);
        optionsList.add(stickItem);
        optionsList.add(practiceItem);

        // Index 0 is the title, so level item i sits at list position i + 1; onItemSelected
        // matches items by identity, not by position.
        levelSelectList.add(levelTitleItem);
        for (int i = 0; i < 6; i++)
        {
            levelSelectList.add(levelItems[i]);
        }

        teamMenuList.add(difficultyTitleItem);
        for (int i = 0; i < teamItems.length; i++)
        {
            teamMenuList.add(teamItems[i]);
        }

        secondaryMenuList.add(secondaryTitleItem);

        playerMenuList.add(replaysTitleItem);
        playerMenuList.add(statsItem);
        playerMenuList.add(crowdReplayItem);
        playerMenuList.add(loadReplayItem);

        statsMenuList.add(statsTitleItem);
        for (int i = 0; i < 3; i++)
        {
            statsMenuList.add(matchItems[i]);
        }

        // The saved-replay list and the crowd list each have five slots after their title. Crowd
        // slot i loads store slot i + 5.
        replayMenuList.add(replaySlotsTitleItem);
        replayCrowdList.add(crowdTitleItem);
        for (int i = 0; i < 5; i++)
        {
            replayMenuList.add(replayItems[i]);
            replayCrowdList.add(replayCrowdItems[i]);
        }

        cheatOptionsList.add(cheatTitleItem);
        cheatOptionsList.add(cheatUnlockItem);
        cheatOptionsList.add(cheatResetItem);
        cheatOptionsList.add(cheatResume);

        // The language list: cheatNone first, then one item per TextTable name.
        cheatMenuList.add(cheatNone);
        for (int i = 0; i < TextTable.count; i++)
        {
            cheatMenuList.add(levelUnlockItems[i]);
        }

        extrasList.add(extrasTitleItem);
        extrasList.add(rulesItem);
        extrasList.add(aboutItem);
        extrasList.add(scoringItem);
        extrasList.add(tipsItem);
        extrasList.add(creditsItem);
    }

    /**
     * Sets every label from TextTable in the current language and rebuilds difficultyList with new
     * diffItems, so it must run again after TextTable.selectLanguage. Any reference to the old
     * difficulty items is dropped. Team items get new ChoiceItems labelled by unlock state. Labels
     * that depend on data, such as replay slots and score lines, get placeholders here and are
     * refreshed when their list is shown.
     */
    private void setupMenuItems()
    {
        loadOperatorProperties();

        noSavesItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(9) + "");
        noSavesLabelItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(9) + "");
        newGameItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(8) + "");
        playItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(7) + "");
        replaysItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(10) + "");
        // With cheats enabled the main menu entry leads to the cheat options and uses the small
        // font; otherwise it uses text 51 in the medium font and leads to the language list.
        if (Input.cheatsEnabled)
        {
            cheatsItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(11) + "");
        }
        else
        {
            cheatsItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(51) + "");
        }
        extrasItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(12) + "");
        helpItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(13) + "");
        playTitleItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(15) + "");
        quickGameItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(16) + "");
        careerItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(340) + "");
        practiceItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(18) + "");
        secondaryItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(17) + "");
        levelTitleItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(20) + "");
        difficultyTitleItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(348) + "");

        for (int i = 0; i < 6; i++)
        {
            // Level names come from PoolGame.levelName with 0 as its first argument, one per level
            // index.
            levelItems[i].content = new TextItem(TextRenderer.fontSmall, PoolGame.levelName(0, i));
        }

        difficultyNames[0] = "" + TextTable.text(349) + "";
        difficultyNames[1] = "" + TextTable.text(350) + "";
        difficultyNames[2] = "" + TextTable.text(351) + "";

        // A fresh list is built on each call, so the static difficultyList must be read again
        // after this runs, not cached.
        difficultyList = new MenuList();
        difficultyList.add(difficultyTitleItem);
        for (int i = 0; i < diffItems.length; i++)
        {
            diffItems[i] = new Theme(true);
            diffItems[i].content = new TextItem(TextRenderer.fontSmall, difficultyNames[i]);
            difficultyList.add(diffItems[i]);
        }

        for (int i = 0; i < teamItems.length; i++)
        {
            // A locked difficulty shows text 14 instead of its name and is disabled, so
            // paintMenuList draws no bar for it. The choice is made one character wider than the
            // label it shows.
            String temp = isDifficultyUnlocked(1, i) ? difficultyNames[i] : "" + TextTable.text(14) + "";
            teamItems[i].enabled = isDifficultyUnlocked(1, i);
            ChoiceItem levelsChoice;
            (levelsChoice = new ChoiceItem(displayMode == 1 ? 1 : 0, TextRenderer.fontBold, temp)).bounds.width = TextRenderer.fontBold.stringWidth(temp + "a");
            teamItems[i].content = levelsChoice;
        }

        secondaryTitleItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(17) + "");
        trickShotsItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(26) + "");
        stickItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(27) + "");

        TextFont font = TextRenderer.fontSmall;

        replaysTitleItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(33) + "");
        loadReplayItem.content = new TextItem(font, "" + TextTable.text(34) + "");
        crowdReplayItem.content = new TextItem(font, "" + TextTable.text(37) + "");
        replaySlotsTitleItem.content = new TextItem(font, "" + TextTable.text(38) + "");
        crowdTitleItem.content = new TextItem(font, "" + TextTable.text(37) + "");

        // Slot labels start as the empty-slot text (text 40); updateHiscoreItems and
        // updateRecordItems replace them with real entries when their lists are shown.
        for (int i = 0; i < 5; i++)
        {
            replayItems[i].content = new TextItem(font, "" + TextTable.text(40) + "");
            replayCrowdItems[i].content = new TextItem(font, "" + i + ".REPLAY");
        }

        statsItem.content = new TextItem(font, "" + TextTable.text(35) + "");
        statsTitleItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(47) + "");

        for (int i = 0; i < 3; i++)
        {
            matchItems[i].content = new TextItem(TextRenderer.fontBold, levelNameForIndex(i));
        }

        // Each entry is labelled with its own name from TextTable.names, as given by the table for
        // each language.
        for (int i = 0; i < TextTable.count; i++)
        {
            levelUnlockItems[i].content = new TextItem(TextRenderer.fontSmall, TextTable.names[i]);
        }

        cheatNone.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(51) + "");
        cheatResume.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(51) + "");
        cheatTitleItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(11) + "");
        cheatResetItem.content = new TextItem(TextRenderer.fontSmall, "CHEAT: RESET HISCORES");
        cheatUnlockItem.content = new TextItem(TextRenderer.fontSmall, "CHEAT: UNLOCK ALL");

        extrasTitleItem.content = new TextItem(TextRenderer.fontMedium, "" + TextTable.text(12) + "");
        rulesItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(52) + "");
        aboutItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(56) + "");
        rulesPage.text.alignment = 1;
        scoringPage.text.alignment = 1;
        tipsPage.text.alignment = 1;

        scoringItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(53) + "");
        tipsItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(54) + "");
        creditsItem.content = new TextItem(TextRenderer.fontSmall, "" + TextTable.text(55) + "");

        creditsText.alignment = 1;
        aboutPage.text.alignment = 1;
    }

    /**
     * Operator-Mode is read raw, without language fallback or unescaping. The digits are tested in
     * the order 0, 1, 2, 3 and anywhere in the value, so "10" gives mode 0. Without Operator-Mode,
     * a GameLinkEnabled value containing "TRUE", "True" or "true" gives mode 2. When a mode is on,
     * the operator strings are reloaded and the logo defaults to "gmg.png". In mode 3 the logo is
     * loaded as the background, and a failed load clears the logo so the startup message is used
     * instead.
     */
    private void setupGetMoreGames()
    {
        try
        {
            String s;
            if ( (s = ((MIDlet) Application.midlet).getAppProperty("Operator-Mode")) != null)
            {
                String u = s;
                if (u.indexOf("0") != -1) getMoreGamesMode = 0;
                else if (u.indexOf("1") != -1) getMoreGamesMode = 1;
                else if (u.indexOf("2") != -1) getMoreGamesMode = 2;
                else if (u.indexOf("3") != -1) getMoreGamesMode = 3;
            }
            else
            {
                if ( (s = ((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled")) != null)
                {
                    if (s.indexOf("TRUE") != -1 || s.indexOf("True") != -1 || s.indexOf("true") != -1)
                    {
                        getMoreGamesMode = 2;
                    }
                }
            }
            if (getMoreGamesMode != 0)
            {
                loadOperatorProperties();
                getMoreGamesLogo = readAppProperty("Operator-Logo");
                if (getMoreGamesLogo == null) getMoreGamesLogo = "gmg.png";
                if (getMoreGamesMode == 3)
                {
                    Application.prepareResources();
                    loadBackground("/" + getMoreGamesLogo);
                    if (backgroundImage == null) getMoreGamesLogo = null;
                }
                if (getMoreGamesMode == 1 || getMoreGamesMode == 2)
                {
                    // Modes 1 and 2 need both a menu name and a URL; without either the mode falls
                    // back to 0 and no entry is added.
                    if (operatorMenuName != null && operatorUrl != null && operatorMenuName.length() != 0 && operatorUrl.length() != 0)
                    {
                        getMoreGamesButton.content = new TextItem(TextRenderer.fontBold, operatorMenuName);
                        mainMenuList.add(getMoreGamesButton);
                    }
                    else
                    {
                        System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                        getMoreGamesMode = 0;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is only logged; whatever mode was set before it stays.
            System.out.println("Exception in setupGetMoreGames()");
        }
    }

    private void showCredits()
    {
        Application.refresh();

        // blank lines so that the credits scroll in from below the title
        String toolong = "";
        // The gap between the title bottom and the footer top is covered with blank medium-font
        // lines, rounded up. Example: a 100-pixel gap and 12-pixel lines give 9 newlines (100, 88,
        // ..., 4, then -8 stops the loop). The same padding is added at the end so the last lines
        // scroll fully out of view.
        int spaceLines = scoreItem.bounds.y - titleBanner.height(0);
        while (spaceLines > 0)
        {
            spaceLines -= TextRenderer.fontMedium.getHeight();
            toolong += "\n";
        }

        // The label is cleared and rebuilt from scratch each time the credits open, so repeat
        // visits do not pile up text.
        creditsText.clear();
        creditsText.append(TextRenderer.fontMedium, toolong);
        creditsText.append(TextRenderer.fontSmall, "***\n\n");
        creditsText.append(TextRenderer.fontMedium, "" + TextTable.text(79) + "");

        creditsText.append(TextRenderer.fontSmall, "\n\n***\n\n\n");
        creditsText.append(TextRenderer.fontSmall, "" + TextTable.text(80) + "");

        creditsText.append(TextRenderer.fontSmall, "\n\n\n***\n\n\n\n");
        creditsText.append(TextRenderer.fontMedium, "" + TextTable.text(55) + "\n\n\n");

        creditsText.append(TextRenderer.fontMedium, "NORTHFIELD GAMES\n\n");
        creditsText.append(TextRenderer.fontSmall, "" + TextTable.text(83) + "\n");
        creditsText.append(TextRenderer.fontMedium, "ALEX MORROW\n\n");
        creditsText.append(TextRenderer.fontSmall, "" + TextTable.text(81) + "\n");
        creditsText.append(TextRenderer.fontMedium, "JORDAN HALE\n");
        creditsText.append(TextRenderer.fontMedium, "CASEY BRANT\n\n");
        creditsText.append(TextRenderer.fontSmall, "" + TextTable.text(82) + "\n");
        creditsText.append(TextRenderer.fontMedium, "RILEY DUNNE\n\n");

        creditsText.append(TextRenderer.fontSmall, "" + TextTable.text(85) + "\n");
        creditsText.append(TextRenderer.fontMedium, "MORGAN TATE\n\n\n");

        creditsText.append(TextRenderer.fontMedium, "BRIGHTLANE SOFTWARE\n\n");
        creditsText.append(TextRenderer.fontMedium, "DREW COLLINS\n");
        creditsText.append(TextRenderer.fontMedium, "PAT LINDQVIST\n");
        creditsText.append(TextRenderer.fontMedium, "ELENA MARSH\n\n");

        creditsText.append(TextRenderer.fontSmall, "" + TextTable.text(84) + "\n");
        creditsText.append(TextRenderer.fontMedium, "BRIGHTLANE SOFTWARE\n\n");

        creditsText.append(TextRenderer.fontSmall, "" + TextTable.text(85) + "\n");
        creditsText.append(TextRenderer.fontMedium, "ELENA MARSH\n");
        creditsText.append(TextRenderer.fontMedium, "RAVI ANAND K\n");
        creditsText.append(TextRenderer.fontMedium, "S PRAKASH\n");

        creditsText.append(TextRenderer.fontMedium, toolong);
    }

    /**
     * Hides every level item and then shows all six for practice (storeIndex 2), or only indices 0
     * to 3 for any other store.
     */
    private static void resetDifficultyItems()
    {
        for (int i = 0; i < 6; i++)
        {
            levelItems[i].hidden = true;
            if (storeIndex == 2)
            {
                levelItems[i].hidden = false;
            }
            else if (i < 4)
            {
                levelItems[i].hidden = false;
            }
        }
    }

    /**
     * Puts the selection back to index 0, the title row, and lays the list out again; this uses
     * the list that setupMenuItems built most recently.
     */
    private static void resetDifficultyList()
    {
        difficultyList.selectedIndex = 0;
        difficultyList.layout();
    }

    /**
     * A slot shows its save name unless the name list is null, shorter than the slot index, or the
     * name starts with "EMPTY" (case ignored); those slots show the empty text 40, which
     * onItemSelected later checks for. The title shows text 39 while saving (hasSave) and text 38
     * otherwise.
     */
    private static void updateHiscoreItems()
    {
        String[] scoreStore = GameApp.getSaveNames();

        for (int i = 0; i < 5; i++)
        {
            TextItem q = (TextItem) replayItems[i].content;
            if (scoreStore != null && i < scoreStore.length && !(scoreStore[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length())))
            {
                q.setText(scoreStore[i]);
            }
            else
            {
                q.setText("" + TextTable.text(40) + "");
            }
        }
        TextItem q = (TextItem) replaySlotsTitleItem.content;
        if (hasSave)
        {
            q.setText("" + TextTable.text(39) + "");
            return;
        }
        q.setText("" + TextTable.text(38) + "");
    }

    /**
     * Covers as many rows as hiscores.count(3) reports, indexing the five crowd items. A score
     * above zero shows as text 41, the name, " : " and the score; zero or less shows the
     * empty-slot text, which the click handler checks for.
     */
    private static void updateRecordItems()
    {
        for (int i = 0; i < GameApp.hiscores.count(3); i++)
        {
            TextItem q = (TextItem) replayCrowdItems[i].content;
            int value;

            if ( (value = GameApp.hiscores.score(3, i)) > 0)
            {
                q.setText("" + TextTable.text(41) + " " + GameApp.hiscores.name(3, i) + " : " + value);
            }
            else
            {
                q.setText("" + TextTable.text(40) + "");
            }
        }
    }

    /**
     * Maps a stats index to its title: 0 to text 44, 1 to text 46, 2 to text 45. Any other index
     * gives an empty string.
     */
    private static String levelNameForIndex(int i)
    {
         switch(i)
         {
         case 0:  return "" + TextTable.text(44) + "";
         case 1:  return "" + TextTable.text(46) + "";
         case 2:  return "" + TextTable.text(45) + "";
         default: return "";
         }
    }

    /**
     * Fills the three stats columns for the given high-score table; the parameter hides the
     * storeIndex field of the same name. Lines are spaced one and a half small-font heights apart
     * so the three columns line up. Rank text is always 1 to 5, whatever the count of entries.
     */
    private static void buildStatsText(int storeIndex)  // target for stats text
    {
        scoreLabel.lineHeight = nameLabel.lineHeight = rankLabel.lineHeight = TextRenderer.fontSmall.getHeight() * 3 / 2;
        rankLabel.clear();
        nameLabel.clear();
        scoreLabel.clear();

        headerLabel.clear();
        headerLabel.append(TextRenderer.fontMedium, levelNameForIndex(storeIndex) + "\n" + TextTable.text(47) + "");
        headerLabel.layout();

        String players = "";
        String scores = "";

        for (int i = 0; i < GameApp.hiscores.count(storeIndex); i++)
        {
            players += GameApp.hiscores.name(storeIndex, i) + "\n";

            int value = GameApp.hiscores.score(storeIndex, i);
            // Scores shrink to fit a narrow column: millions show one decimal when the thousands
            // part is over 99, and thousands over 100 show as "K". Example: 2,345,678 gives k =
            // 345 and m = 2, so "2.3M "; 2,050,000 gives "2M "; 150,000 gives "150K ".
            int k = value / 1000 % 1000;
            int m;
            String label;
            if ((m = value / 1000000) > 0)
            {
                label = "" + m + (k > 99 ? "." + (k / 100) : "") + "M ";
            }
            else if (k > 100)
            {
                label = "" + k + "K ";
            }
            else
            {
                // Smaller values get comma grouping with zero-padded lower groups. Example:
                // 100,500 has k = 100, which is not over 100, so it gives "100,500"; 7,005 gives
                // "7,005"; 42 gives "42". Each line is then prefixed with "$".
                int units = value % 1000;
                int thousands = value / 1000 % 1000;
                int millions = value / 1000000;
                String digits = "" + (thousands + millions > 0 ? Application.padNumber(units, 3, '0') : "" + units);
                if (thousands + millions > 0)
                {
                    digits = "" + (millions > 0 ? Application.padNumber(thousands, 3, '0') : "" + thousands) + "," + digits;
                }
                if (millions > 0)
                {
                    digits = "" + millions + "," + digits;
                }
                label = digits;
            }

            scores += "$" + label + "\n";
        }

        rankLabel.append(TextRenderer.fontSmall, "1\n2\n3\n4\n5");
        scoreLabel.append(TextRenderer.fontSmall, scores);
        nameLabel.append(TextRenderer.fontSmall, players);
        rankLabel.layout();
        nameLabel.layout();
        scoreLabel.layout();

        // The header and the columns are laid out first so the table can size its rows from them.
        statsTable.layout();
    }

    /**
     * Clears any earlier background and loads the title image, falling back to the menu banner
     * image if the title image is missing. softkeyFlags 4 is the value paintScreen tests for when
     * the setup screen is shown.
     */
    public final void initTitle()
    {
        Application.prepareResources();
        Application.refresh();
        backgroundImage = null;
        Application.resetTimers();
        setBackColor(26164);
        loadBackground("/title.png");
        if (backgroundImage == null)
        {
            loadBackground("/menu-title_00.png");
        }
        softkeyFlags = 4;
    }

    /**
     * Frees menu graphics, with garbage collection between steps so each freed part can be
     * reclaimed before the next. loadMenuGraphics must run before the menus are painted again,
     * because paintScreen uses menuBackgrounds[0] to pick its drawing path.
     */
    public final void unloadMenuGraphics()
    {
        Application.collectGarbage();
        if (TextRenderer.currentScreen != null)
        {
            TextRenderer.currentScreen.release();
        }
        titleBanner.unload();
        Application.collectGarbage();
        for (int i = 0; i < 4; i++)
        {
            menuBackgrounds[i] = null;
        }
        Application.collectGarbage();
    }

    /**
     * Layers are loaded only when layer 0 is missing, so calling this again while they are loaded
     * costs nothing. If layer 0 still fails to load, a single background image is used instead.
     * The menu archive and title banner are reloaded, and pending keys are cleared so a key held
     * during loading does not pick a menu item.
     */
    public final void loadMenuGraphics()
    {
        Application.collectGarbage();
        if (menuBackgrounds[0] == null)
        {
            for (int i = 0; i < 4; i++)
            {
                menuBackgrounds[i] = Archive.loadImage("/menu-bg_" + i + ".png");
            }
        }
        if (menuBackgrounds[0] == null)
        {
            loadBackground("/menu_bg.png");
        }
        menuArchive.reload();
        if (titleBanner != null)
        {
            titleBanner.reload();
        }
        Application.collectGarbage();
        Input.clearKeys();
    }

    /**
     * Makes the main menu the root screen on a black back colour and brings up the ad screen when
     * ads are on.
     */
    public final void showMainMenu()
    {
        super.setRootMenu(mainMenuList);
        setBackColor(0);
        if (adsEnabled && Screens.getState() != 0)
        {
            Screens.show(0, 0, true, 0, 100);
        }
    }

    /**
     * Same values as the static default: {3, 0, 0}, with the flag set to true.
     */
    private static void resetUnlocks()
    {
        unlockLevels[0] = 3;
        unlockLevels[1] = 0;
        unlockLevels[2] = 0;
        unlockedLevelsFlag = true;
    }

    /**
     * Raises one progress value and reports whether it changed. Example: with unlockLevels[1] at
     * 0, level 2 sets it to 2 and returns true, and a later level 1 returns false and leaves 2.
     */
    public static boolean updateUnlockLevel(int category, int level)
    {
        if (unlockLevels[category] < level)
        {
            unlockLevels[category] = level;
            return true;
        }
        return false;
    }

    /**
     * A difficulty is open when its index is not above unlockLevels[1]. With the default of 0 only
     * difficulty 0 is open; after the unlock-all cheat sets 2, all three are.
     */
    private static boolean isDifficultyUnlocked(int mode, int diff)
    {
        if (diff <= unlockLevels[1])
        {
            return true;
        }
        return false;
    }

    /**
     * Puts screen into the content cell and sets up its softkeys and contents; the game screen
     * itself is never put in the table. The career and setup screens get mode 0 for title and
     * spacer rows, plain menus get modes -1 and 1, and pages, labels and the stats table get -1
     * and 0. Softkey bit 1 draws the right softkey and bit 2 the left one in paintScreen, and
     * later checks in this method override earlier ones.
     */
    public final void setScreen(Screen screen)
    {
        if (screen != GameApp.gameScreen)
        {
            menuTable.setCell(2, 0, screen, 1, 0);

            if (screen instanceof MenuList)
            {
                MenuList m = (MenuList)screen;
                m.style = displayMode;
            }

            if (screen == careerScreen || screen == setupScreen)
            {
                menuTable.setRowMode(0, 0, 0);
                menuTable.setRowMode(1, 0, 0);
            }
            else if (screen != statsTable && !(screen instanceof Label) && !(screen instanceof Page))
            {
                menuTable.setRowMode(0, -1, 0);
                menuTable.setRowMode(1, 1, 0);
            }
            else
            {
                menuTable.setRowMode(0, -1, 0);
                menuTable.setRowMode(1, 0, 0);
            }
            menuTable.layout();
        }

        if (screen instanceof MenuList)
        {
            MenuList list = (MenuList)screen;
            // Each list opens with no selection and its animation state reset.
            list.selectedIndex = -1;
            list.reset();

            if (list == mainMenuList)
            {
                softkeyFlags = 2;
            }
            else
            {
                softkeyFlags = 2 | 1;
            }
        }
        if (screen instanceof Page || screen instanceof Label)
        {
            softkeyFlags = 1;
        }

        if (screen == aboutPage || screen == rulesPage || screen == tipsPage || screen == scoringPage)
        {
            softkeyFlags = 1;
        }
        // Each text page is rebuilt on every visit, so a language change shows at once;
        // Application.refresh runs before the text is rebuilt.
        if (screen == aboutPage)
        {
            Application.refresh();

            aboutPage.text.clear();
            aboutPage.text.append(TextRenderer.fontMedium, "" + TextTable.text(66) + "");
            // The version comes from the MIDlet-Version application property.
            aboutPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(67) + "V" + ((MIDlet) Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
            aboutPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(68) + "\n\n");
            aboutPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(69) + "\n\n");
            aboutPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(70) + "\n\n");
        }

        if (screen == rulesPage)
        {
            Application.refresh();

            rulesPage.text.clear();
            rulesPage.text.append(TextRenderer.fontMedium, "" + TextTable.text(57) + "");
            rulesPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(59) + " \n\n");
            rulesPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(61) + " \n\n");
        }

        if (screen == scoringPage)
        {
            Application.refresh();

            scoringPage.text.clear();
            TextFont font = TextRenderer.fontSmall;

            scoringPage.text.append(TextRenderer.fontMedium, "" + TextTable.text(62) + "");
            scoringPage.text.append(font, "" + TextTable.text(63) + "");
            scoringPage.text.append(font, "" + TextTable.text(64) + "");
            scoringPage.text.append(font, "" + TextTable.text(65) + "");
        }

        if (screen == tipsPage)
        {
            Application.refresh();

            tipsPage.text.clear();

            tipsPage.text.append(TextRenderer.fontMedium, "" + TextTable.text(71) + "");

            tipsPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(72) + "");
            tipsPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(73) + "");
            tipsPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(74) + "");
            tipsPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(75) + "");
            tipsPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(76) + "");
            tipsPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(77) + "");
            tipsPage.text.append(TextRenderer.fontSmall, "" + TextTable.text(78) + "");
        }

        if (screen == creditsText)
        {
            softkeyFlags = 1;
            showCredits();
        }
        if (screen == TextRenderer.messageScreen)
        {
            // Message screens always show the left softkey and show the right one only when the
            // message has a cancel command.
            softkeyFlags = 2 | (TextRenderer.messageCancelState == -1 ? 0 : 1);
        }

        if (screen == careerScreen)
        {
            // The career screen's right softkey is hidden in career mode (gameMode 1).
            softkeyFlags = 2 | ((gameMode != 1) ? 1 : 0);
        }

        if (screen == statsTable)
        {
            softkeyFlags = 1;
        }

        // Replay and crowd slot labels are refreshed from storage each time their list opens.
        if (screen == replayMenuList)
        {
            updateHiscoreItems();
            softkeyFlags = 2;
        }
        if (screen == replayCrowdList)
        {
            updateRecordItems();
        }

        if (screen == mainMenuList)
        {
            // Returning to the main menu clears the store selection and shows the cheats entry
            // again.
            storeIndex = -1;
            cheatsItem.hidden = false;
        }
        if (adsEnabled && Screens.getState() != 0)
        {
            Screens.show(0, 0, true, 0, 100);
        }
        if (screen == optionsList)
        {
            // with saved games the play menu first offers to continue them
            boolean storeBlocked = GameApp.hasSavedGame(0) || GameApp.hasSavedGame(1) || GameApp.hasSavedGame(3) || GameApp.hasSavedGame(4);

            // The "continue" form appears only on the first arrival: practice is never offered,
            // and each other mode shows only if its store has a save. noSavesItem shows when every
            // mode entry ends up hidden. If peekScreen already returns optionsList, as when
            // newGameItem pushes the list again, that entry is popped and the normal form is shown
            // with all mode entries.
            if (storeBlocked && peekScreen() != optionsList && !menuTransitioning)
            {
                optionsList.selectedIndex = 0;
                menuTransitioning = true;

                playTitleItem.hidden = true;
                newGameItem.hidden = false;
                quickGameItem.hidden = !GameApp.hasSavedGame(1);
                careerItem.hidden = !GameApp.hasSavedGame(0);
                stickItem.hidden = !GameApp.hasSavedGame(3);
                trickShotsItem.hidden = !GameApp.hasSavedGame(4);
                practiceItem.hidden = true;

                noSavesItem.hidden = (quickGameItem.hidden && careerItem.hidden && stickItem.hidden && trickShotsItem.hidden && practiceItem.hidden);

                optionsList.layout();
            }
            else
            {
                if (peekScreen() == optionsList)
                {
                    popScreen();
                }
                menuTransitioning = false;

                playTitleItem.hidden = false;
                quickGameItem.hidden = false;
                careerItem.hidden = false;
                trickShotsItem.hidden = false;
                stickItem.hidden = false;
                practiceItem.hidden = false;

                newGameItem.hidden = true;
                noSavesItem.hidden = true;

                optionsList.selectedIndex = 0;
                optionsList.layout();
            }
        }
        else
        {
            // Leaving the play menu ends the continue form, so the next visit decides again.
            menuTransitioning = false;
        }
        // Team labels are refreshed each time the list opens, so difficulties unlocked in play
        // show without rebuilding the list.
        if (screen == teamMenuList)
        {
            for (int i = 0; i < teamItems.length; i++)
            {
                String temp = isDifficultyUnlocked(1, i) ? difficultyNames[i] : "" + TextTable.text(14) + "";
                teamItems[i].enabled = isDifficultyUnlocked(1, i);
                ChoiceItem levelsChoice = (ChoiceItem)teamItems[i].content;
                levelsChoice.setText(TextRenderer.fontBold, temp);
            }
        }
    }

    /**
     * Loads a replay from slot: 0 to 4 for saved replays and 5 to 9 for the crowd list. The game
     * is reset before loading. Labels are reset whatever the result, but the game state and
     * snapshots are set up only when GameApp.loadGame succeeds.
     */
    private static void loadReplay(int slot)
    {
        gameMode = 3;

        GameSession.matchState = 0;
        GameApp.gameScreen.resetGame();
        GameFlowScreen.reloadTrickShot(0);

        boolean result = GameApp.loadGame(slot);
        PoolGame.resetLabels();
        if (result)
        {
            GameApp.setState(2);
            PoolGame.loadSnapshots();
        }
    }

    private void saveReplay()
    {
        String label;
        int replayIndex = replaySlot;

        // A match in state 3 is labelled with text 42, the display mode and the first player
        // label. Any other match is labelled with the second player label and the prize, with the
        // text 41 prefix only when no cheat level was used and at least five turns were played.
        if (GameSession.matchState == 3)
        {
            label = "" + TextTable.text(42) + "" + PoolGame.displayMode + " " + PoolGame.playerLabels[0];
        }
        else
        {
            label = PoolGame.playerLabels[1] + " : " + GameSession.prize;
            if (GameSession.cheatLevel == 0 && PoolGame.stateManager.turns >= 5)
            {
                label = "" + TextTable.text(41) + " " + label;
            }
        }

        // Both outcomes confirm with command 20, which returns to the game; a result other than 1
        // shows a message containing the label.
        int result = GameApp.storeReplay(label, replayIndex);

        if (result == 1)
        {
            showMessage("" + TextTable.text(91) + "", 20, -1, false);
        }
        else
        {
            showMessage("" + TextTable.text(92) + "" + label + "" + TextTable.text(93) + "", 20, -1, false);
        }
        hasSave = false;
    }

    /**
     * Starts the setup screen fresh at course 3, the path used for the stick mode.
     */
    private void showSetupScreen()
    {
        TrickShotData.reset();
        TrickShotData.startCourse = 3;
        pushScreen(setupScreen, true);
    }

    /**
     * Handles a pick in any menu. Each screen is checked in its own if, not an else-if chain, so a
     * pick falls through every test. Picks are ignored while the app is in state 1 and
     * TextRenderer.inputMode is not 1.
     */
    public final void onItemSelected(Screen screen, Theme item)
    {
        if (TextRenderer.inputMode != 1 && GameApp.state == 1)
        {
            return;
        }

        if (item == getMoreGamesButton)
        {
            // Mode 3 only shows the message; modes 1 and 2 ask first when a prompt exists, with
            // command 25 to connect and 3 to cancel. The message text is then replaced by the
            // prompt in the plain font. Without a prompt they connect at once.
            if (getMoreGamesMode != 1 && getMoreGamesMode != 2)
            {
                if (getMoreGamesMode == 3)
                {
                    showGetMoreGamesMessage(false);
                }
            }
            else if (operatorPrompt != null && operatorPrompt.length() != 0)
            {
                showMessage("", 25, 3, true);
                TextRenderer.messageScreen.clear();
                TextRenderer.messageScreen.append(TextRenderer.fontPlain, operatorPrompt);
                TextRenderer.messageScreen.layout();
            }
            else
            {
                onCommand(25);
            }
        }

        if (screen == mainMenuList)
        {
            if (item == playItem)
            {
                pushScreen(optionsList, true);
            }
            if (item == replaysItem)
            {
                pushScreen(playerMenuList, true);
            }
            if (item == extrasItem)
            {
                pushScreen(extrasList, true);
            }
            if (item == cheatsItem)
            {
                if (Input.cheatsEnabled)
                {
                    cheatResetItem.hidden = !Input.cheatsEnabled;
                    cheatUnlockItem.hidden = !Input.cheatsEnabled;
                    pushScreen(cheatOptionsList, true);
                }
                else
                {
                    pushScreen(cheatMenuList, true);
                }
            }
            if (item == helpItem)
            {
                // Confirm sends command 2, which exits the application; cancel sends 3, which does
                // nothing.
                showMessage("" + TextTable.text(88) + "", 2, 3, false);
            }
        }
        if (screen == difficultyList)
        {
            // Picking a difficulty sets both the session difficulty and the trick shot stage to
            // the same index before the level list opens.
            for (int i = 0; i < diffItems.length; i++)
            {
                if (item == diffItems[i])
                {
                    System.out.println("diff = " + i);
                    GameSession.difficulty = i;
                    TrickShotData.stage = i;
                    resetDifficultyItems();
                    pushScreen(levelSelectList, true);
                }
            }
        }
        if (screen == optionsList)
        {
            if (item == newGameItem)
            {
                pushScreen(optionsList, true);
            }
            if (item == quickGameItem)
            {
                // Quick game uses store 1. In the continue form the save is resumed. Otherwise an
                // existing save brings a message whose confirm (command 4) deletes it and
                // restarts, and with no save the difficulty list opens.
                GameSession.sessionType = 1;
                gameMode = 0;
                storeIndex = 1;
                if (menuTransitioning)
                {
                    GameApp.hasSavedGame(storeIndex);
                    resumeSavedGame();
                }
                else if (GameApp.hasSavedGame(storeIndex))
                {
                    showMessage("" + TextTable.text(87) + "", 4, 3, false);
                }
                else
                {
                    resetDifficultyList();
                    pushScreen(difficultyList, true);
                }
            }
            if (item == practiceItem)
            {
                // Practice has no save check: it uses store 2, starts at level 0 and shows all six
                // levels.
                GameSession.sessionType = 0;
                gameMode = 0;
                storeIndex = 2;
                GameSession.startLevel = 0;
                resetDifficultyItems();
                pushScreen(levelSelectList, true);
            }
            if (item == careerItem)
            {
                System.out.println("gameCareer");
                // Career uses store 0 and, when starting fresh, clears the setup data before the
                // team list opens.
                gameMode = 1;
                storeIndex = 0;
                if (menuTransitioning)
                {
                    GameApp.hasSavedGame(storeIndex);
                    resumeSavedGame();
                }
                else if (GameApp.hasSavedGame(storeIndex))
                {
                    showMessage("" + TextTable.text(87) + "", 4, 3, false);
                }
                else
                {
                    TrickShotData.reset();
                    pushScreen(teamMenuList, true);
                }
            }
            if (item == trickShotsItem)
            {
                System.out.println("Here");
                // Trick shots use store 4; a fresh start shows text 139, where confirm (command
                // 29) starts the trick shot game and cancel (30) does nothing.
                gameMode = 5;
                storeIndex = 4;
                if (menuTransitioning)
                {
                    GameApp.hasSavedGame(storeIndex);
                    resumeSavedGame();
                }
                else if (GameApp.hasSavedGame(storeIndex))
                {
                    showMessage("" + TextTable.text(87) + "", 4, 3, false);
                }
                else
                {
                    showMessage("" + TextTable.text(139) + "", 29, 30, false);
                }
            }
            if (item == stickItem)
            {
                // Stick mode uses store 3; a fresh start opens the setup screen through
                // showSetupScreen.
                gameMode = 4;
                storeIndex = 3;
                if (menuTransitioning)
                {
                    GameApp.hasSavedGame(storeIndex);
                    resumeSavedGame();
                }
                else if (GameApp.hasSavedGame(storeIndex))
                {
                    showMessage("" + TextTable.text(87) + "", 4, 3, false);
                }
                else
                {
                    showSetupScreen();
                }
            }
        }
        if (screen == levelSelectList)
        {
            int i;
            // A search that ends at 6 means the pick was not a level, for example the title row,
            // and is ignored. Levels 3 and 5 set their own goal value; other levels keep the
            // previous one.
            for (i = 0; i < 6 && item != levelItems[i]; i++)
            {
            }
            if (i != 6)
            {
                GameSession.matchState = 0;
                PoolGame.displayMode = i;
                if (i == 3)
                {
                    GameSession.goalValue = 20;
                }
                else if (i == 5)
                {
                    GameSession.goalValue = 5000;
                }
                // Session type 1, set by quick game, goes through the career screen first;
                // practice starts the game directly.
                if (GameSession.sessionType == 1)
                {
                    pushScreen(careerScreen, true);
                }
                else
                {
                    startGame();
                }
            }
        }
        if (screen == teamMenuList)
        {
            int i;
            for (i = 0; i < teamItems.length && item != teamItems[i]; i++)
            {
            }
            // A team pick sets the difficulty and opens the setup screen at course 0 with fresh
            // data.
            if (i != teamItems.length)
            {
                System.out.println("diff = " + i);
                GameSession.difficulty = i;
                TrickShotData.reset();
                TrickShotData.stage = i;
                TrickShotData.startCourse = 0;
                pushScreen(setupScreen, true);
            }
        }
        if (screen == replayMenuList)
        {
            // While saving, back returns to the running game; otherwise it just closes the list.
            if (item == TextRenderer.backItem)
            {
                if (hasSave)
                {
                    GameApp.setState(2);
                }
                else
                {
                    closeScreen(true);
                }
            }
            else
            {
                for (int i = 0; i < 5; i++)
                {
                    if (item == replayItems[i])
                    {
                        TextItem g = (TextItem) replayItems[i].content;
                        String buffer = "" + TextTable.text(40) + "";
                        // A slot counts as empty when its label starts with the empty-slot text,
                        // case ignored. When saving, an empty slot is written at once and a used
                        // one asks to overwrite: command 21 closes the message and saves, 22 does
                        // nothing. When loading, an empty slot shows a message and a used one
                        // loads with newGameFlag set.
                        boolean result = g.text.regionMatches(true, 0, buffer, 0, buffer.length());
                        if (hasSave)
                        {
                            replaySlot = i;
                            if (result)
                            {
                                saveReplay();
                            }
                            else
                            {
                                showMessage("" + TextTable.text(94) + "" + g.text + "" + TextTable.text(95) + "", 21, 22, false);
                            }
                        }
                        else if (result)
                        {
                            showMessage("" + TextTable.text(96) + "", -1, -1, false);
                        }
                        else
                        {
                            newGameFlag = true;
                            loadReplay(i);
                        }
                    }
                }
            }
        }

        if (screen == replayCrowdList)
        {
            for (int i = 0; i < 5; i++)
            {
                if (item == replayCrowdItems[i])
                {
                    TextItem g = (TextItem) replayCrowdItems[i].content;
                    String buffer = "" + TextTable.text(40) + "";
                    // Crowd entries load from store slots 5 to 9 and clear newGameFlag.
                    if (g.text.regionMatches(true, 0, buffer, 0, buffer.length()))
                    {
                        showMessage("" + TextTable.text(97) + "", -1, -1, false);
                    }
                    else
                    {
                        newGameFlag = false;
                        loadReplay(i + 5);
                    }
                }
            }
        }
        if (screen == statsMenuList)
        {
            for (int i = 0; i < 3; i++)
            {
                if (item == matchItems[i])
                {
                    buildStatsText(i);
                    pushScreen(statsTable, true);
                }
            }
        }
        if (screen == cheatOptionsList)
        {
            if (item == cheatUnlockItem)
            {
                // Unlock-all opens every cup, sets difficulty progress to 2 so that
                // isDifficultyUnlocked opens all three difficulties, and sets the third value to
                // 3.
                unlockLevels[0] = PlayerSelectScene.cups.length;
                unlockLevels[1] = 2;
                unlockLevels[2] = 3;
                unlockedLevelsFlag = false;
                showMessage("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
            }
            else if (item == cheatResetItem)
            {
                resetUnlocks();
                showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
            }
        }
        if (screen == cheatMenuList)
        {
            for (int i = 0; i < TextTable.count; i++)
            {
                // A language pick relabels every menu, resets the difficulty list and the player
                // select scene, and closes this list.
                if (item == levelUnlockItems[i])
                {
                    TextTable.selectLanguage(i);
                    setupMenuItems();
                    resetDifficultyList();
                    PlayerSelectScene.reset();
                    closeScreen(true);
                }
            }
        }
    }

    /**
     * A completed setup in an unfinished session goes straight back to the game; otherwise the
     * setup screen is shown again.
     */
    private void continueSetup()
    {
        if (TrickShotData.completed && !GameSession.finished)
        {
            GameApp.setState(2);
            return;
        }
        pushScreen(setupScreen, true);
    }

    /**
     * Input is switched off while the save is resumed and switched back on at the end. Career
     * clears setup data before GameApp.resumeGame reads the store. Career and stick continue
     * through continueSetup, and stick then forces display mode 2. Other modes enter the game only
     * when PoolGame.prepareGame returns true.
     */
    private void resumeSavedGame()
    {
        GameFlowScreen.inputEnabled = false;
        if (gameMode == 1)
        {
            TrickShotData.reset();
        }
        GameApp.resumeGame(storeIndex);
        if (gameMode == 1)
        {
            continueSetup();
        }
        else if (gameMode == 4)
        {
            continueSetup();
            System.out.println("Trying to hardwire this so it doesnt rerack the balls!");
            PoolGame.displayMode = 2;
        }
        else if (PoolGame.prepareGame())
        {
            GameApp.setState(2);
        }
        GameFlowScreen.inputEnabled = true;
    }

    private static void scrollPage(Page page)
    {
        // Only pages whose text is taller than the page scroll. Speed is 0x800000 scaled by
        // Input.timeScale in 16.16 fixed point, and the step is that times frameDelta, each
        // product computed in long and shifted right by 16. Example: a timeScale of 0x10000 keeps
        // speed at 0x800000, and a frameDelta of 0x1000 then gives a step of 0x80000. Key 1
        // scrolls by +step and key 8 by -step; the scroll bar follows the negated scroll position.
        if (page.text.contentBounds.height > page.bounds.height)
        {
            int speed = ((0x800000 ^ Input.timeScale) & 0x8000000) != 0 ? -(int) (-8388608L * Input.timeScale >> 16) : (int) (8388608L * Input.timeScale >> 16);
            int step = ((Application.frameDelta ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameDelta * speed >> 16)
                    : (int) ((long) Application.frameDelta * speed >> 16);
            if (Input.isKeyDown(1))
            {
                page.text.scroll(step);
            }
            else if (Input.isKeyDown(8))
            {
                page.text.scroll(-step);
            }
            page.scrollBar.setPosition(-page.text.scrollY);
        }
    }

    public final void update()
    {
        // On the title screen, idleTimer drives the blinking prompt, and any key in the mask
        // clears the title image and enters the menu. Without a title image the menu is entered at
        // once. Either way the superclass update still runs for this frame.
        if (GameApp.state == 0)
        {
            if (backgroundImage != null)
            {
                if ((idleTimer += Application.frameTimeMs) > 1000)
                {
                    idleTimer -= 1000;
                }
                if (Input.wasKeyPressed(1048575))
                {
                    backgroundImage = null;
                    GameApp.enterMenu();
                    Input.clearKeys();
                }
            }
            else
            {
                GameApp.enterMenu();
            }
            super.update();
            return;
        }
        if ((idleTimer += Application.frameTimeMs) > 1000)
        {
            idleTimer -= 1000;
        }
        // The menu ball advances one frame for every 4096 units of frameDelta, wrapping at its
        // frame count.
        if ((ballTimer += Application.frameDelta) > 4096)
        {
            ballTimer -= 4096;
            markerFrame = (markerFrame + 1) % menuBallSprite.frameCount;
        }
        // With softkey bit 4 set, any key closes the current screen, except on the setup screen.
        if ((softkeyFlags & 4) != 0 && TextRenderer.currentScreen != setupScreen && Input.wasKeyPressed(1048575))
        {
            closeScreen(true);
        }
        if (TextRenderer.currentScreen instanceof Page)
        {
            scrollPage((Page) TextRenderer.currentScreen);
        }
        // The setup screen scrolls its info page with the same rule as plain pages.
        if (TextRenderer.currentScreen == setupScreen)
        {
            scrollPage(TrickShotData.infoPage);
        }
        if (TextRenderer.currentScreen == creditsText)
        {
            Label credits = (Label) TextRenderer.currentScreen;
            // Credits scroll upward at 0x200000 scaled by timeScale, a quarter of the page speed,
            // using the same fixed-point steps as scrollPage. When Label.scroll returns false the
            // credits close.
            int speed = ((0x200000 ^ Input.timeScale) & 0x8000000) != 0 ? -(int) (-2097152L * Input.timeScale >> 16) : (int) (2097152L * Input.timeScale >> 16);
            // the credits close themselves once they have scrolled through
            if (!credits.scroll(-(((Application.frameDelta ^ speed) & 0x8000000) != 0 ? -(int) ((long) -Application.frameDelta * speed >> 16)
                    : (int) ((long) Application.frameDelta * speed >> 16))))
            {
                closeScreen(true);
            }
        }
        super.update();
    }

    /**
     * Rebuilds storeIndex from gameMode after a return to the main menu may have set it to -1.
     * Mode 0 gives 1 for session type 1 and 2 otherwise, mode 1 gives 0, 4 gives 3 and 5 gives 4.
     * Replay mode 3 leaves storeIndex as it is.
     */
    private static void restoreStoreIndex()
    {
        if (gameMode == 0)
        {
            if (GameSession.sessionType == 1)
            {
                storeIndex = 1;
                return;
            }
            storeIndex = 2;
            return;
        }
        if (gameMode == 1)
        {
            storeIndex = 0;
            return;
        }
        if (gameMode == 4)
        {
            storeIndex = 3;
            return;
        }
        if (gameMode == 5)
        {
            storeIndex = 4;
        }
    }

    public final void onCommand(int command)
    {
        // The superclass handles the command first; the cases below add this menu's own behaviour,
        // and unknown commands do nothing more here.
        super.onCommand(command);
        switch (command)
        {
            case 2:
            {
                Application.exitApp();
                return;
            }
            case 3:
            {
                return;
            }
            // Restart from scratch: the round is ended, setup data and level visibility are reset,
            // and the store is deleted. The screen for that mode then opens: difficulty list for
            // store 1, setup screen for 3, trick shot message for 4, and for 0 or 2 the list
            // chosen in the switch. Career (store 0) also resets unlocks. Afterwards one screen is
            // popped and storeIndex is rebuilt from gameMode.
            case 4:
            {
                MenuList cycleList = null;

                switch (storeIndex)
                {
                    case 0:
                        cycleList = teamMenuList;
                        resetUnlocks();
                        break;
                    case 1:
                        cycleList = levelSelectList;
                        break;
                    case 2:
                        cycleList = levelSelectList;
                        break;
                    case 3:
                        System.out.println("In the wrong place somehow");
                        cycleList = optionsList;
                        break;
                    case 4:
                        System.out.println("In the right place");
                        cycleList = optionsList;
                        break;
                    default:
                        break;
                }
                PoolGame.endRound(1);
                TrickShotData.reset();
                resetDifficultyItems();
                System.out.println("Deleting store: " + storeIndex);
                GameApp.deleteStore(storeIndex);
                if (storeIndex == 1)
                {
                    resetDifficultyList();
                    pushScreen(difficultyList, true);
                }
                else if (storeIndex == 3)
                {
                    showSetupScreen();
                }
                else if (storeIndex == 4)
                {
                    showMessage("" + TextTable.text(139) + "", 29, 30, false);
                }
                else
                {
                    pushScreen(cycleList, true);
                }
                popScreen();
                restoreStoreIndex();
                return;
            }
            case 5:
            {
                showMainMenu();
                restoreStoreIndex();
                return;
            }
            case 10:
            {
                closeScreen(true);
                return;
            }
            case 11:
            {
                startGame();
                return;
            }
            case 12:
            {
                GameApp.enterMenu();
                return;
            }
            // Commands 17 and 18 turn ads on or off. The main menu is shown unless the startup
            // operator message was shown instead, in which case its command 26 shows the menu
            // later.
            case 17:
            {
                adsEnabled = true;
                Application.refresh();
                Screens.setEnabled(adsEnabled);
                Screens.show(0, 0, true, 0, 100);
                Screens.setBanner(0, Screens.defaultBanner);
                if (!checkGetMoreGamesMessage())
                {
                    showMainMenu();
                    return;
                }
                break;
            }
            case 18:
            {
                adsEnabled = false;
                Screens.setEnabled(false);
                if (!checkGetMoreGamesMessage())
                {
                    showMainMenu();
                    return;
                }
                break;
            }
            case 19:
            {
                GameApp.startSetup(careerScreen);
                return;
            }
            case 20:
            {
                GameApp.setState(2);
                return;
            }
            // Overwrite confirmed: the message is closed before saving, so saveReplay's own result
            // message is the one left shown.
            case 21:
            {
                closeScreen(true);
                saveReplay();
                return;
            }
            case 22:
            {
                return;
            }
            // Command 23 returns to the game, finishes the round at the current cheat level and
            // stops ball movement.
            case 23:
            {
                GameApp.setState(2);
                GameSession.finishRound(GameSession.cheatLevel);
                PoolGame.isBallMoving = false;
                restoreStoreIndex();
                return;
            }
            case 24:
            {
                GameApp.setState(2);
                restoreStoreIndex();
                return;
            }
            // Ads are turned off and hidden, and their state is kept in GameApp.adMode before the
            // platform opens the URL. In mode 1 a successful launch exits through command 2. A
            // failed launch shows the operator message when there is one; an exception exits the
            // application.
            case 25:
            {
                Screens.setEnabled(false);
                connecting = true;
                GameApp.adMode = Screens.getState();
                Screens.hide();
                try
                {
                    System.out.println("Attempting to connect to: " + operatorUrl);
                    if (launchPlatformUrl(operatorUrl))
                    {
                        if (getMoreGamesMode == 1)
                        {
                            System.out.println("Connected OK, quitting...");
                            onCommand(2);
                        }
                    }
                    else if (operatorMessage != null && operatorMessage.length() != 0)
                    {
                        System.out.println("Failed to connect, showing error message...");
                        showGetMoreGamesMessage(false);
                    }
                }
                catch (Exception e)
                {
                    System.out.println("Exception reading app property: " + e);
                    onCommand(2);
                }
                System.out.println("TOP");
                return;
            }
            case 26:
            {
                showMainMenu();
                System.out.println("BOTTOM");
                return;
            }
            // Sets up a trick shot match (match state 6, display mode 5, sub-mode 3) and starts it
            // straight away.
            case 29:
            {
                gameMode = 5;
                GameSession.matchState = 6;
                PoolGame.displayMode = 5;
                GameSession.subMode = 3;
                startGame();
                return;
            }
            case 30:
            {
                return;
            }
            case 31:
            {
                showSetupScreen();
                return;
            }
            case 32:
            {
                return;
            }
            // Marks the session finished, stops the balls and goes back to the menu with the store
            // selection rebuilt.
            case 33:
            {
                GameSession.finished = true;
                PoolGame.isBallMoving = false;
                restoreStoreIndex();
                GameApp.enterMenu();
                return;
            }
            case 34:
            {
                GameApp.setState(2);
                restoreStoreIndex();
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Sets up menu animations for transition stages 0, 2 and 3 and then calls setTransition(1,
     * ...) with the length they take; 325 is the 75 plus 250 passed to each item animation. Stage
     * 0 animates every item with style 17, or a page or label with style 24 over 500. Stage 3
     * animates every item with style 33, or a page with style 40. Screens with no animation get
     * length 0, partly through the final call after the switch.
     */
    public final void paintTransition(int position)
    {
        super.paintTransition(position);

        switch (position)
        {
            case 0:
                {
                    if (TextRenderer.currentScreen instanceof MenuList)
                    {
                        MenuList lst = (MenuList)TextRenderer.currentScreen;
                        lst.layout();

                        for (int i = 0; i < lst.items.size(); i++)
                        {
                            Theme menuItem = (Theme)lst.items.elementAt(i);
                            TextRenderer.animateItem(menuItem, 17, 75, 250);
                        }
                        TextRenderer.setTransition(1, 325);
                        return;
                    }
                    if (!(TextRenderer.currentScreen instanceof Page) && !(TextRenderer.currentScreen instanceof Label))
                    {
                        if (TextRenderer.currentScreen != statsTable)
                        {
                            TextRenderer.setTransition(1, 0);
                            return;
                        }
                        break;
                    }
                    TextRenderer.animatePage(TextRenderer.currentScreen, 24, 0, 500);
                    TextRenderer.setTransition(1, 500);
                    return;
                }

            case 1:
                {
                    return;
                }

            case 2:
                {
                    if (TextRenderer.currentScreen instanceof MenuList)
                    {
                        MenuList lst = (MenuList)TextRenderer.currentScreen;
                        lst.layout();

                        // This comparison leads only to a size() call and has no effect on the
                        // animation.
                        if (lst.selectedIndex <= lst.items.size() - lst.selectedIndex)
                        {
                            lst.items.size();
                        }

                        // everything but the selected item slides away
                        for (int i = 0; i < lst.items.size(); i++)
                        {
                            Theme menuItem = (Theme)lst.items.elementAt(i);
                            if (lst.selectedIndex != i)
                            {
                                TextRenderer.animateItem(menuItem, 33, 75, 250);
                            }
                        }
                        TextRenderer.setTransition(1, 325);
                        return;
                    }
                    TextRenderer.setTransition(1, 0);
                    return;
                }

            case 3:
                {
                    if (TextRenderer.currentScreen instanceof MenuList)
                    {
                        MenuList lst = (MenuList)TextRenderer.currentScreen;
                        lst.layout();
                        for (int i = 0; i < lst.items.size(); i++)
                        {
                            Theme menuItem = (Theme)lst.items.elementAt(i);
                            TextRenderer.animateItem(menuItem, 33, 75, 250);
                        }

                        TextRenderer.setTransition(1, 325);
                        return;
                    }
                    if (!(TextRenderer.currentScreen instanceof Page) && !(TextRenderer.currentScreen instanceof Label))
                    {
                        break;
                    }
                    TextRenderer.animatePage(TextRenderer.currentScreen, 40, 0, 500);
                    TextRenderer.setTransition(1, 500);
                    return;
                }

            default:
                {
                    return;
                }
        }
        TextRenderer.setTransition(1, 0);
    }

    /**
     * In menu state 1 this draws, in order: the background, the selection bars, the layout table,
     * the softkeys, and the stick sprite in the footer. Bars are drawn before the table so item
     * labels appear on top. Title state 0 draws the superclass screen plus the blinking prompt,
     * and state 2 paints only the current screen.
     */
    public final void paintScreen(Graphics graphics)
    {
        if (GameApp.state == 1 && barSprite != null)
        {
            Graphics g = graphics;

            if (menuBackgrounds[0] != null)
            {
                if (backgroundImage != null)
                {
                    g.drawImage(backgroundImage, 0, 0, 0);
                }
                else
                {
                    // the background layers swing from side to side
                    scrollPhase += Application.frameDelta;
                    // m is a triangle wave in 16.16 fixed point: phase/32 is masked to 16 bits and
                    // doubled, then values above 0x10000 fold back down, so the layers pan one way
                    // and back. Each layer is shifted by m times its extra width, so every layer
                    // runs from its left edge to its right edge. Example: m = 0x8000 (one half)
                    // with a 400-pixel layer on a 240-pixel screen gives t >> 16 = 80, and the
                    // layer is drawn at x = -80.
                    int m = ((scrollPhase / 32) < 0) ? (-(scrollPhase / 32) & 0xFFFF) : ((scrollPhase / 32) & 0xFFFF) << 1;
                    if (m > 0x10000)
                    {
                            m = 0x10000 - (m - 0x10000);
                    }

                    for (int j = 3; j >= 0; j--)
                    {
                        int t = m * (menuBackgrounds[j].getWidth() -
                            Input.screenWidth);

                        g.drawImage(menuBackgrounds[j],
                                    -((t < 0) ? -(-t >> 16) : t >> 16),
                            backgroundOffsets[j],
                            20);
                    }
                }
            }
            else if (backgroundImage != null)
            {
                g.drawImage(backgroundImage, 0, 0, 20);
            }
            else
            {
                if (Sprite.resetClip)
                {
                    // The clip is widened to twice the screen size once, after Sprite.resetClip is
                    // set, so the gradient rows are not cut off.
                    g.setClip(0, 0, Input.screenWidth << 1, Input.screenHeight << 1);
                    Sprite.resetClip = false;
                }
                // vertical gradient mirrored around the middle of the screen
                for (int i = 0; i < Input.screenHeight >> 1; i++)
                {
                    // The blend ratio is i divided by screen height in 16.16, so it runs from 0 at
                    // the centre to just under one half at the edges. Each i fills the row just
                    // above the middle and its mirror just below. Example: a 320-pixel screen
                    // gives rows 159 and 160 for i = 0 and rows 0 and 319 for i = 159.
                    g.setColor(ColorUtil.blend((int) (((long) (i < 0 ? -(-i << 16) : i << 16) << 16)
                            / (Input.screenHeight < 0 ? -(-Input.screenHeight << 16) : Input.screenHeight << 16)), 26164, 202507));
                    g.fillRect(0, (Input.screenHeight >> 1) - (i + 1), Input.screenWidth, 1);
                    g.setColor(ColorUtil.blend((int) (((long) (i < 0 ? -(-i << 16) : i << 16) << 16)
                            / (Input.screenHeight < 0 ? -(-Input.screenHeight << 16) : Input.screenHeight << 16)), 26164, 202507));
                    g.fillRect(0, (Input.screenHeight >> 1) + i, Input.screenWidth, 1);
                }
            }
            if ( (TextRenderer.currentScreen != null && TextRenderer.currentScreen instanceof MenuList) || TextRenderer.currentScreen == aboutPage ||
                TextRenderer.currentScreen == rulesPage || TextRenderer.currentScreen == statsTable || TextRenderer.currentScreen == scoringPage || TextRenderer.currentScreen == tipsPage ||
                TextRenderer.currentScreen == creditsText)
            {
                if (TextRenderer.currentScreen instanceof MenuList)
                {
                    paintMenuList(graphics, (MenuList)TextRenderer.currentScreen);
                }
            }

            menuTable.paint(graphics);

            // stickFrame -1 means no stick is drawn, 2 marks a menu list, and 3 a page (or the
            // setup info page) whose text is taller than the page and so can scroll.
            int stickFrame = -1;
            short footerY = scoreItem.bounds.y;
            if (TextRenderer.currentScreen != null && TextRenderer.currentScreen instanceof MenuList)
            {
                stickFrame = 2;
            }
            if (TextRenderer.currentScreen != null && (TextRenderer.currentScreen instanceof Page || TextRenderer.currentScreen == setupScreen))
            {
                Page page;
                if (TextRenderer.currentScreen == setupScreen)
                {
                    page = TrickShotData.infoPage;
                }
                else
                {
                    page = (Page) TextRenderer.currentScreen;
                }
                if (page.text.contentBounds.height > page.bounds.height)
                {
                    stickFrame = 3;
                }
            }
            // A message with a cancel command shows two softkeys with texts 101 and 102; one
            // without shows only the left one.
            if (TextRenderer.currentScreen == TextRenderer.messageScreen)
            {
                if (TextRenderer.messageCancelState == -1)
                {
                    TextRenderer.drawSoftkey(graphics, 0, "" + TextTable.text(98) + "", footerY, footerHeight, 0, 0);
                }
                else
                {
                    TextRenderer.drawSoftkey(graphics, 0, "" + TextTable.text(101) + "", footerY, footerHeight, 0, 0);
                    TextRenderer.drawSoftkey(graphics, 1, "" + TextTable.text(102) + "", footerY, footerHeight, 0, 1);
                }
            }
            else if (TextRenderer.currentScreen == setupScreen)
            {
                if (softkeyFlags == 4)
                {
                    TextRenderer.drawSoftkey(graphics, 0, "" + TextTable.text(98) + "", footerY, footerHeight, 0, 0);
                    TextRenderer.drawSoftkey(graphics, 1, "" + TextTable.text(99) + "", footerY, footerHeight, 0, 2);
                }
                else
                {
                    if ((softkeyFlags & 2) != 0)
                    {
                        TextRenderer.drawSoftkey(graphics, 0, "" + TextTable.text(98) + "", footerY, footerHeight, 0, 0);
                    }
                    if ((softkeyFlags & 1) != 0)
                    {
                        TextRenderer.drawSoftkey(graphics, 1, "" + TextTable.text(99) + "", footerY, footerHeight, 0, 2);
                    }
                }
            }
            else if (TextRenderer.currentScreen == replayMenuList)
            {
                // While saving, the replay list's right softkey shows text 103 instead of the
                // usual text 99.
                if (hasSave)
                {
                    TextRenderer.drawSoftkey(graphics, 0, "" + TextTable.text(98) + "", footerY, footerHeight, 0, 0);
                    TextRenderer.drawSoftkey(graphics, 1, "" + TextTable.text(103) + "", footerY, footerHeight, 0, 2);
                }
                else
                {
                    TextRenderer.drawSoftkey(graphics, 0, "" + TextTable.text(98) + "", footerY, footerHeight, 0, 0);
                    TextRenderer.drawSoftkey(graphics, 1, "" + TextTable.text(99) + "", footerY, footerHeight, 0, 2);
                }
            }
            else
            {
                if ((softkeyFlags & 1) != 0)
                {
                    TextRenderer.drawSoftkey(graphics, 1, "" + TextTable.text(99) + "", footerY, footerHeight, 0, 2);
                }
                // The left softkey is left out when a scrollable page has put stickFrame at 3, so
                // it does not clash with the scroll stick.
                if ((softkeyFlags & 2) != 0 && (stickFrame == -1 || stickFrame == 2))
                {
                    TextRenderer.drawSoftkey(graphics, 0, "" + TextTable.text(100) + "", footerY, footerHeight, 0, 0);
                }
            }
            if (stickFrame != -1 && stickSprite != null)
            {
                int centreY;
                // The stick is centred in the footer and then clamped so its bottom never goes
                // past the screen. Example: footer top 290 on a 320-pixel screen with a 20-pixel
                // stick gives 295.
                int stickY = (centreY = footerY + (Input.screenHeight - footerY - stickSprite.height(stickFrame)) / 2) < Input.screenHeight - stickSprite.height(stickFrame)
                        ? centreY : Input.screenHeight - stickSprite.height(stickFrame);
                stickSprite.draw(graphics, stickFrame, (Input.screenWidth - stickSprite.width(stickFrame)) / 2, stickY);
            }
            return;
        }
        if (GameApp.state == 0)
        {
            super.paintScreen(graphics);
            // blinking prompt on the title screen
            if (idleTimer > 500)
            {
                // The prompt is centred across the screen at the scaled height 290.
                short width = TextRenderer.fontBold.stringWidth("" + TextTable.text(6) + "");
                TextRenderer.fontBold.drawString(graphics, "" + TextTable.text(6) + "",
                        (Input.screenWidth - width) / 2, Input.scaleY(290), Input.centerAnchor);
                return;
            }
        }
        else if (GameApp.state == 2)
        {
            TextRenderer.currentScreen.paint(graphics);
        }
    }

    /**
     * Draws a bar behind each visible, enabled item, right-aligned to one shared edge. That edge
     * is the item x plus the widest label, plus half the ball width and 10 scaled pixels, so every
     * bar ends at the same column whatever its label width. Bars are centred vertically on their
     * item. The selected item gets the bright bar and the animated ball just past the widest
     * label; disabled or hidden items get no bar.
     */
    public static void paintMenuList(Graphics g, MenuList menu)
    {
        int longestWidth = 0;

        int count = menu.items.size();
        for (int i = 0; i < count; i++)  // calculate the largest item label
        {
            Theme menuItem = (Theme)menu.items.elementAt(i);
            if (menuItem.enabled && !menuItem.hidden)
            {
                if (menuItem.bounds.width > longestWidth)
                {
                    longestWidth = menuItem.bounds.width;
                }
            }
        }

        int root;
        for (int i = 0; i < count; i++)
        {
            Theme menuItem = (Theme)menu.items.elementAt(i);

            root = menuItem.bounds.x + longestWidth + menuBallSprite.width(0) / 2 +
                Input.scaleX(10) - barDark.width(0);
            int vcentre = menuItem.bounds.y -
                          (barDark.height(0) - menuItem.bounds.height) / 2;

            if (menuItem.enabled &&
                !menuItem.hidden)
            {
                if (i == menu.selectedIndex)
                {
                    barBright.draw(g, 0, root, vcentre);
                    menuBallSprite.draw(g, markerFrame,
                        menuItem.bounds.x + longestWidth +
                        Input.scaleX(9),
                        menuItem.bounds.y -
                        (menuBallSprite.height(0) -
                        menuItem.bounds.height) / 2);
                }
                else
                {
                    barDark.draw(g, 0, root, vcentre);
                }
            }
        }
    }

    /**
     * Writes the three progress ints and then the flag: 4 + 4 + 4 + 1 = 13 bytes. loadState must
     * read them in exactly this order. A write error is printed and the rest is skipped.
     */
    public static void saveState(DataOutputStream eventData)
    {
        try
        {
            for (int i = 0; i < unlockLevels.length; i++)
            {
                eventData.writeInt(unlockLevels[i]);
            }
            eventData.writeBoolean(unlockedLevelsFlag);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads values in the order saveState writes them. On a short or broken stream the trace is
     * printed, and values read before the failure are kept while the rest keep their old contents.
     */
    public static void loadState(DataInputStream eventData)
    {
        try
        {
            for (int i = 0; i < unlockLevels.length; i++)
            {
                unlockLevels[i] = eventData.readInt();
            }
            unlockedLevelsFlag = eventData.readBoolean();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
