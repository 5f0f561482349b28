/*
 * Runs the front end of the game outside play: a title screen with a blinking start prompt, a tree
 * of menu lists, text panels, a scrolling credits block, a high-score table and an optional
 * operator link read from JAD properties. buildScreens must run first, because it loads the fonts
 * and sprite sheets, creates the items, labels them through populateLabels and fills the menu
 * lists, and the later methods read those static objects. When the base MenuScreen shows a
 * component, onMenuChange puts it into the central cell of menuLayout and sets softLabelFlags. A
 * chosen item arrives in onMenuItemSelected, and dialog and soft-key results come back as numbers
 * to handleCommand. update and paint both branch on MenuScreen.current, where null means the title
 * screen, and saveSettings and loadSettings keep a flag, the volume and vibration in a fixed
 * order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.sound.SoundPlayer;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Texts;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.item.Item;
import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.label.ImageLabel;
import com.dorbeno.j2me.lib.ui.label.TextLabel;
import com.dorbeno.j2me.lib.ui.menu.Component;
import com.dorbeno.j2me.lib.ui.menu.GridLayout;
import com.dorbeno.j2me.lib.ui.menu.MenuList;
import com.dorbeno.j2me.lib.ui.menu.MenuScreen;
import com.dorbeno.j2me.lib.ui.menu.TextBlock;
import com.dorbeno.j2me.lib.ui.menu.TextPanel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The main menu screen: title, menus, options, hiscores and credits.
 */
public final class MainMenuScreen extends MenuScreen
 {
  /**
   * Set by the constructor to the screen most recently built, giving static callers a handle on
   * it.
   */
  static public MainMenuScreen instance;

  // game link item that can be dynamically turned on/off
  static private MenuItem gameLinkItem = new MenuItem(true);

  // operator mode (controlled from the JAD file)
  // 0 = disabled/not found
  // 1 = menu link, quits after opening the URL
  // 2 = menu link
  // 3 = shows the operator message with the URL
  static private int operatorMode = 0;
  /**
   * Link target used by operatorEvent and showWrappedMessage, taken from Operator-URL or from
   * GameUrl when that is absent.
   */
  static private String operatorUrl = null;
  /**
   * Upper-cased confirmation text; when it is null or empty, the link opens without asking.
   */
  static private String operatorPrompt = null;
  static private String operatorLogo = null;
  /**
   * Upper-cased text placed above the wrapped URL, both in mode 3 and after a failed link;
   * operatorEvent only shows it when it is non-empty.
   */
  static private String operatorMessage = null;
  /**
   * Upper-cased label for gameLinkItem, from Operator-Menu or GameLinkName; modes 1 and 2 fall
   * back to mode 0 when it is null or empty.
   */
  static private String operatorMenuText = null;

  /**
   * Strings at which showWrappedMessage may break the URL; each break keeps the separator at the
   * end of its own line.
   */
  private String[] wrapSeparators = { "/", "?", "."};

  /**
   * Set to 0 when a game is started from the game menu.
   */
  static public int gameState = 0;
  /**
   * Becomes 1 when any menu list is shown or a game starts, and -1 when the main menu is shown.
   */
  static public int pendingAction = -1;
  /**
   * Starts off; it is toggled from the options menu and by commands 17 and 18, and mirrored in
   * soundIcon as frame 0 for on and 1 for off.
   */
  static private boolean soundOn = false;
  public static boolean vibrateOn = true;

  /**
   * Only written to and read back from the settings stream within this class.
   */
  static private boolean saveFlag = true;

  /**
   * Four-row screen layout: row 0 holds the title image, row 2 the current component and row 3 the
   * menu bar, and onMenuChange resizes rows 0 and 1.
   */
  static private GridLayout menuLayout = new GridLayout(4);
  /**
   * Empty item whose height reserves the soft-key bar; its top y bounds the credits padding and
   * the scroll stick.
   */
  public Item menuBar;
  public static MenuList mainMenu = new MenuList();
  public static MenuList optionsMenu = new MenuList();
  private static MenuList extrasMenu = new MenuList();
  private static MenuList gameMenu = new MenuList();
  private static MenuList levelSelectMenu = new MenuList();
  private static MenuList helpSubmenu = new MenuList();
  private static MenuList levelPickMenu = new MenuList();

  /**
   * Five-row table: row 1 holds the mode title and row 3 holds the rank, name and value columns
   * side by side.
   */
  private static GridLayout scoreTable = new GridLayout(5);
  private static TextBlock scoreTextTitle = new TextBlock();
  private static TextBlock scoreRankColumn = new TextBlock();
  private static TextBlock scoreNameColumn = new TextBlock();
  private static TextBlock scoreValueColumn = new TextBlock();

  private static MenuList hiscoreMenu = new MenuList();
  /**
   * Opens hiscoreMenu, which lists the language choices; picking one of them switches the
   * language.
   */
  private static MenuItem optionsInfoItem = new MenuItem(hiscoreMenu);
  private static MenuItem hiscoreInfoItem = new MenuItem(false);
  /**
   * One item per language, created in buildScreens once Texts.languageCount is known.
   */
  private static MenuItem[] languageItems;

  private static TextPanel helpScreen = new TextPanel();
  private static TextPanel aboutScreen = new TextPanel();
  private static TextPanel creditsScreen = new TextPanel();
  /**
   * Shown through creditsItem; buildCredits rebuilds its text on each visit, and it scrolls until
   * scroll returns false.
   */
  private static TextBlock creditsScroller = new TextBlock();

  static
   {
    new MenuItem(false);
   }

  private static MenuItem playItem = new MenuItem(true);
  private static MenuItem optionsItem = new MenuItem(true);
  private static MenuItem extrasItem = new MenuItem(true);
  private static MenuItem helpItem = new MenuItem(true);

  private static MenuItem newGameItem = new MenuItem(false);
  private static MenuItem startItem = new MenuItem(true);
  private static MenuItem resumeItem = new MenuItem(true);
  private static MenuItem backItem = new MenuItem(false);
  /**
   * Sixteen items that all carry the same label, listed after backItem in levelSelectMenu.
   */
  private static MenuItem[] levelItems = new MenuItem[16];
  /**
   * Opens helpSubmenu, which holds aboutItem and modeSelectItem.
   */
  private static MenuItem hiScoresItem = new MenuItem(helpSubmenu);
  private static MenuItem aboutItem = new MenuItem(false);
  /**
   * Opens levelPickMenu, where each mode item shows the high-score table for that mode.
   */
  private static MenuItem modeSelectItem = new MenuItem(levelPickMenu);
  private static MenuItem scoresItem = new MenuItem(false);
  /**
   * One item per game mode, 0 to 2, each labelled by GameModes.modeName.
   */
  private static MenuItem[] levelSelectItems = new MenuItem[3];
  private static MenuItem optionsLabelItem = new MenuItem(false);
  private static MenuItem soundToggle = new MenuItem(true);
  public static MenuItem vibrateToggle = new MenuItem(true);
  /**
   * Hidden unless Device.cheatMode is set; this is checked again each time the options menu opens.
   */
  private static MenuItem cheatResetItem = new MenuItem(true);
  private static MenuItem extrasLabelItem = new MenuItem(false);
  private static MenuItem helpScreenItem = new MenuItem(helpScreen);
  private static MenuItem aboutScreenItem = new MenuItem(aboutScreen);
  private static MenuItem creditsItem = new MenuItem(creditsScroller);
  private static MenuItem resetItem = new MenuItem(true);
  private static MenuItem creditsScreenItem = new MenuItem(creditsScreen);

  private static TextLabel soundLabel;
  /**
   * Replaced on each populateLabels call, so the toggle code reaches the instance held in this
   * field, which is the one inside the current sound label grid.
   */
  private static ImageLabel soundIcon;

  private static TextLabel vibrateLabel;
  private static ImageLabel vibrateIcon;

  private static boolean startupDone = false;

  /**
   * Accumulates frameDelta in drawMenu; each time it passes 13107 the cursor advances one frame
   * and the excess time is kept.
   */
  private static int animTimer = 0;
  private static int animFrame = 0;

  private static ImageLabel buttonIconImage;
  private static SpriteSheet menuAssets;

  private static Sprite stickImage;
  private static Sprite menuTitleImage;
  private static Sprite menuCursor;
  public static Sprite menuFrame;
  private static Sprite leftTriImage;
  private static Sprite rightTriImage;

  private static Sprite menuPostImage;

  /**
   * Copied into layoutStyle of each menu list that onMenuChange shows.
   */
  private int itemIndex = 1;

  /**
   * Blink timer held between 0 and 1000 by subtracting 1000; paint shows the start prompt while it
   * is above 500.
   */
  private static int idleTimer = 0;

  /**
   * Returns the next separator in the given string, finding one only after the
   * given index value. This method matches any string in the separators
   * array.
   * 
   * @param str
   *          the string to search
   * @param startIndex
   *          the start search index
   * @return the found index or -1
   */
  private int indexOfSeparator(String str, int startIndex)
   {
    // Holds the smallest match found so far and stays -1 when no separator occurs after
    // startIndex.
    int endIndex = -1;

    for (int s = 0; s < wrapSeparators.length; s++)
     {
      // Searching from startIndex + 1 skips a separator at startIndex itself, which lets the wrap
      // loop step past the last match. For A.B/C with startIndex 0 the matches are 1 and 3, so 1
      // is returned; with startIndex 1 the result is 3.
      int index = str.indexOf(wrapSeparators[s], startIndex + 1);
      if (index != -1 && (index < endIndex || endIndex == -1))
       endIndex = index;
     }

    return (endIndex);
   }

  /**
   * Replaces the backslash-u hexadecimal escape sequences in a String with the
   * characters they encode.
   *
   * @param input
   *          the input string with escape sequences
   * @return the filtered unicode string
   */
  private static String unescapeUnicode(String input)
   {
    int i = 0;

    int length = input.length();

    StringBuffer buffer = new StringBuffer();

    while (i < length)
     {
      char ch = input.charAt(i);
      // Six characters must remain: the backslash, the u and four hex digits. A shorter tail, such
      // as a trailing backslash, is copied unchanged.
      if (ch == '\\' && (i + 6) <= length && (input.charAt(i + 1) == 'u'))
       {
        String unicodeValue = input.substring(i + 2, i + 6);

        // The four digits are read as base 16, so backslash-u-0041 followed by B gives AB. Non-hex
        // digits make parseInt throw, and readAppProperty turns that into null.
        char unicodeChar = (char) Integer.parseInt(unicodeValue, 16);
        buffer.append(unicodeChar);

        i += 6;
       }
      else
       {
        buffer.append(ch);
        i++;
       }
     }

    return buffer.toString();
   }

  /**
   * Reads an application JAD property based on the current locale. First tries
   * the locale dependent value, then uses other defaults.
   * 
   * @param propName
   *          an application parameter name
   * @return a property value as a String, or null if not found
   */
  private String readAppProperty(String propName)
   {
    // find the locale language code
    try
     {
      // Three keys are tried in order: the language-specific key, then the -gn key, then the bare
      // name. For Operator-URL with code xx these are Operator-URL-xx, Operator-URL-gn and
      // Operator-URL.
      String language = Texts.languageCode();

      String propValue = ((MIDlet) Application.midlet).getAppProperty(propName + "-"
          + language);
      if (propValue == null)
       propValue = ((MIDlet) Application.midlet).getAppProperty(propName + "-gn");
      if (propValue == null)
       propValue = ((MIDlet) Application.midlet).getAppProperty(propName);

      if (propValue == null)
       return (null);

      // Escapes are decoded only in the value that was found, so JAD values can carry non-ASCII
      // text.
      propValue = unescapeUnicode(propValue);

      return (propValue);
     }
    catch (Exception e)
     {
     }
    // Any exception, including one from unescapeUnicode, gives null, the same as a missing
    // property.
    return (null);
   }

  /**
   * Reads the operator properties and prepares them for use.
   */
  private void loadOperatorSettings()
   {
    try
     {
      // Also called from populateLabels, so these strings follow the active language after a
      // language switch.
      operatorUrl = readAppProperty("Operator-URL");
      if (operatorUrl == null)
       operatorUrl = readAppProperty("GameUrl");

      operatorPrompt = readAppProperty("Operator-Prompt");
      if (operatorPrompt != null)
       operatorPrompt = operatorPrompt.toUpperCase();

      operatorMessage = readAppProperty("Operator-Message");
      if (operatorMessage != null)
       operatorMessage = operatorMessage.toUpperCase();

      operatorMenuText = readAppProperty("Operator-Menu");
      if (operatorMenuText == null)
       operatorMenuText = readAppProperty("GameLinkName");

      if (operatorMenuText != null)
       operatorMenuText = operatorMenuText.toUpperCase();

      // The link label is only replaced here, never created; buildScreens creates it for modes 1
      // and 2.
      if (gameLinkItem.label != null)
       {
        gameLinkItem.label = new TextLabel(MenuScreen.selectedFont,
            operatorMenuText);
       }
     }
    catch (Exception e)
     {
      // A failure reports error code 4 through Application.showError, and fields already read keep
      // their new values.
      Application.showError(4);
     }
   }

  /**
   * Wraps the operator URL at its separators so that it fits the screen and
   * shows it below the operator message in a dialog.
   */
  private void showWrappedMessage(boolean fromGameLink)
   {
    // Nothing is shown while Application.suppressMessages is set.
    if (Application.suppressMessages)
     return;

    try
     {
      // Upper-casing first means widths are measured on the same text that is displayed.
      String url = operatorUrl.toUpperCase();
      String display = "";

      // do the word wrapping thing on the url
      while (url != null)
       {
        // find the last separator that still fits the line
        int endIndex = indexOfSeparator(url, 0);
        int lastIndex = -1;

        // Walks forward through separators while the prefix before each one still fits the screen
        // width minus a scaled 16-pixel margin, remembering the last prefix that fits in
        // lastIndex.
        while (endIndex != -1
            && MenuScreen.smallFont.stringWidth(url.substring(0,
                endIndex)) < (Device.width - Device.scale(16)))
         {
          lastIndex = endIndex;
          endIndex = indexOfSeparator(url, endIndex);
         }

        // did we exceed limits?
        if (lastIndex != -1
            && MenuScreen.smallFont.stringWidth(url) > (Device.width - Device
            .scale(16)))
         {
          // Breaks after the remembered separator, which stays on this line, and continues with
          // the remainder. For AAAA.BBBB/CCCC, where AAAA.BBBB fits but the whole does not,
          // lastIndex ends at 9, display gets AAAA.BBBB/ and the next pass appends CCCC.
          endIndex = lastIndex;
          display += url.substring(0, endIndex + 1) + " ";
          url = url.substring(endIndex + 1, url.length());
         }
        else
         {
          // Taken when the rest fits or when no separator prefix fits, so a first segment wider
          // than the screen is appended unbroken.
          display += url;
          url = null;
         }
       }
      // The message goes above the URL, with a blank line between them.
      display = operatorMessage + "\n\n" + display;

      // Any exception, such as one from a null operatorUrl, is caught below and no dialog appears.
      showDialog(display, 3, -1, true);
     }
    catch (Exception e)
     {
     }
   }

  /**
   * Opens the given URL as a platform request.
   * 
   * @return true if successful, false if not
   */
  static private boolean openUrl(String url)
   {
    // Success means platformRequest returned without throwing; both caught exception types are
    // printed and give false.
    try
     {
      ((MIDlet) Application.midlet).platformRequest(url);
      return (true);
     }
    catch (ConnectionNotFoundException e)
     {
      System.out.println(e.toString());
     }
    catch (Exception e)
     {
      System.out.println(e.toString());
     }
    return (false);
   }

  /**
   * The main menu screen constructor.
   */
  public MainMenuScreen()
   {
    instance = this;
   }

  /**
   * Builds the screens required on startup.
   * 
   */
  public void buildScreens()
   {
    // create fonts
    SpriteSheet smallFontSheet = new SpriteSheet("/smallfont.is", true);
    // Fonts come first, because the menu bar height, the labels built in populateLabels and the
    // credits all measure with them.
    MenuScreen.smallFont = new BitmapFont(smallFontSheet, "smallfont");

    SpriteSheet mediumFontSheet = new SpriteSheet("/mediumfont.is", true);
    // When the sheet lacks the medium font, mediumFont becomes the same object as smallFont, so
    // the colour set below applies under both names.
    if (mediumFontSheet.get("mediumfont") != null)
     {
      MenuScreen.mediumFont = new BitmapFont(mediumFontSheet, "mediumfont");
      MenuScreen.mediumFont.charSpacing = 0;
      MenuScreen.mediumFont.lineSpacing = 0;
     }
    else
     {
      MenuScreen.mediumFont = MenuScreen.smallFont;
     }

    MenuScreen.mediumFont.color = 0;
    MenuScreen.smallFont.color = 0;

    // create selected font from menu font
    MenuScreen.selectedFont = new BitmapFont(MenuScreen.smallFont);
    // selectedFont is a new BitmapFont built from the small font and given colour -1, while the
    // other two fonts get colour 0.
    MenuScreen.selectedFont.color = -1;

    menuTitleImage = Sprite.load(
        "/menu-title_00.png");
    // set all images we need as variables
    menuAssets = new SpriteSheet("/menu.is", true);
    // buttonIcons must exist before the menu bar height below and before populateLabels, which
    // builds the sound and vibrate icons from it.
    MenuScreen.buttonIcons = menuAssets.get("button-icon");
    stickImage = menuAssets.get("stick");
    leftTriImage = menuAssets.get("left-tri");
    rightTriImage = menuAssets.get("right-tri");
    menuCursor = menuAssets.get("menu-cursor");
    menuFrame = menuAssets.get("menu-frame");
    menuPostImage = Sprite.load(
    	"menu-post_00.png");

    new ImageLabel(leftTriImage, 0);

    new ImageLabel(rightTriImage, 0);

    buttonIconImage = new ImageLabel(menuTitleImage, 0);

    // set up the menu bar
    menuBar = new Item();
    // The bar is as tall as the larger of the selected font height and frame 2 of the button
    // icons. A 12-pixel font and a 16-pixel icon give 16, which is stored as softBarHeight for
    // drawSoftLabel.
    menuBar.bounds.height = (MenuScreen.selectedFont.height() > (MenuScreen.buttonIcons.frameHeight(2)) ? MenuScreen.selectedFont
        .height() : (MenuScreen.buttonIcons.frameHeight(2)));
    MenuScreen.softBarHeight = menuBar.bounds.height;

    // set up the menu layout
    menuLayout.listener = this;

    // Row 2 is left empty here; onMenuChange fills it with each component that is shown.
    menuLayout.setRow(0, 1, -1);
    menuLayout.setRow(1, 1, 1);
    menuLayout.setRow(2, 2, 6);
    menuLayout.setRow(3, 1, -1);
    menuLayout.setCell(0, 0, buttonIconImage, 1, 3);
    menuLayout.setCell(3, 0, menuBar, 1, 0);

    // create all the items
    for (int i = 0; i < 16; i++)
     {
      // Every item must exist before populateLabels runs, because it sets a label on each one.
      levelItems[i] = new MenuItem(true);
     }

    // create all menu items for language menu
    languageItems = new MenuItem[Texts.languageCount];
    for (int i = 0; i < Texts.languageCount; i++)
     languageItems[i] = new MenuItem(true);

    // create menu items for level selection
    for (int i = 0; i < 3; i++)
     levelSelectItems[i] = new MenuItem(true);

    // create the score table
    scoreTextTitle.alignment = 257;
    scoreValueColumn.alignment = scoreNameColumn.alignment = scoreRankColumn.alignment = 256;

    scoreTextTitle.layout();

    scoreTable.setRow(0, 1, 1);
    scoreTable.setRow(1, 1, -1);
    scoreTable.setRow(2, 1, 1);
    scoreTable.setRow(3, 3, -1);
    scoreTable.setRow(4, 1, 1);
    scoreTable.setCell(1, 0, scoreTextTitle, -1, 3);
    scoreTable.setCell(3, 0, scoreRankColumn, 1, 0);
    scoreTable.setCell(3, 1, scoreNameColumn, 1, 0);
    scoreTable.setCell(3, 2, scoreValueColumn, 1, 0);

    // build menus
    populateLabels();

    // set up menus
    mainMenu.add(playItem);
    // The main menu order is play, hiScoresItem, options, extras, credits, the optional operator
    // link and then help, because helpItem is added after the JAD check.
    mainMenu.add(hiScoresItem);
    mainMenu.add(optionsItem);
    mainMenu.add(extrasItem);
    mainMenu.add(creditsScreenItem);
    helpSubmenu.add(aboutItem);
    helpSubmenu.add(modeSelectItem);

    // read the JAD config to add the get more games item
    try
     {
      // The digits are tested in the order 0, 1, 2, 3, and the first one present wins: a value of
      // 12 gives mode 1, while 20 gives mode 0.
      String getGamesMode = (((MIDlet) Application.midlet).getAppProperty("Operator-Mode"));
      if (getGamesMode != null)
       {
        if (getGamesMode.indexOf("0") != -1)
         operatorMode = 0;
        else if (getGamesMode.indexOf("1") != -1)
         operatorMode = 1;
        else if (getGamesMode.indexOf("2") != -1)
         operatorMode = 2;
        else if (getGamesMode.indexOf("3") != -1)
         operatorMode = 3;
       }
      else
       {
        // see if legacy property method is available for old jad files
        String gameLinkMode = (((MIDlet) Application.midlet).getAppProperty("GameLinkEnabled"));
        // Older JAD files switch on mode 2 through GameLinkEnabled when its value contains TRUE,
        // True or true.
        if (gameLinkMode != null && (
            gameLinkMode.indexOf("TRUE") != -1 || gameLinkMode.indexOf("True") != -1 
            || (gameLinkMode.indexOf("true") != -1)))
         operatorMode = 2;
       }

      if (operatorMode != 0)
       {
        // load operator properties
        loadOperatorSettings();

        // load the operator logo name
        operatorLogo = readAppProperty("Operator-Logo");
        // Without Operator-Logo, the fixed image name gmg.png is used.
        if (operatorLogo == null)
         operatorLogo = "gmg.png";

        if (operatorMode == 3)
         {
          // Mode 3 releases cached images before loading the logo as the background; if no image
          // results, operatorLogo is cleared.
          Application.releaseImages();
          // see if we have a logo
          loadBackground(
              "/" + operatorLogo);
          if (backgroundImage == null)
           operatorLogo = null;
         }

        if ((operatorMode == 1) || (operatorMode == 2))
         {
          // Modes 1 and 2 need both a menu text and a URL; otherwise the mode falls back to 0 and
          // no link item is added.
          if (operatorMenuText == null || operatorUrl == null || operatorMenuText.length() == 0 || operatorUrl.length() == 0)
           {
            System.out
                .println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
            operatorMode = 0;
           }
          else
           {
            gameLinkItem.label = new TextLabel(
                MenuScreen.selectedFont, operatorMenuText);

            // Added here, before helpItem, so the link sits between the credits and help entries.
            mainMenu.add(gameLinkItem);
           }
         }
       }
     }
    catch (Exception e)
     {
     }

    // Added after the try block, so help is present even when reading the JAD fails.
    mainMenu.add(helpItem);

    gameMenu.add(newGameItem);
    gameMenu.add(startItem);

    levelSelectMenu.add(backItem);
    for (int i = 0; i < 16; i++)
     {
      levelSelectMenu.add(levelItems[i]);
     }

    // levelPickMenu starts with a title item, followed by one item per game mode.
    levelPickMenu.add(scoresItem);
    for (int j = 0; j < 3; j++)
     levelPickMenu.add(levelSelectItems[j]);

    optionsMenu.add(optionsLabelItem);
    optionsMenu.add(soundToggle);
    optionsMenu.add(vibrateToggle);
    optionsMenu.add(resetItem);
    // optionsInfoItem is followed later by cheatResetItem, which is appended after hiscoreMenu has
    // been filled.
    optionsMenu.add(optionsInfoItem);

    hiscoreMenu.add(hiscoreInfoItem);

    for (int j = 0; j < Texts.languageCount; j++)
     hiscoreMenu.add(languageItems[j]);

    optionsMenu.add(cheatResetItem);

    extrasMenu.add(extrasLabelItem);
    extrasMenu.add(helpScreenItem);
    extrasMenu.add(aboutScreenItem);
    extrasMenu.add(creditsItem);
    Application.logMemory("MEM AFTER STARTUP");
   }

  /**
   * Sets the labels of the menu items in the current language.
   */
  private void populateLabels()
   {
    // Re-reads the operator texts so they match the language now active in Texts.
    loadOperatorSettings();

    backItem.label = new TextLabel(MenuScreen.smallFont, "" + Texts.get(30) + "");

    for (int j = 0; j < 16; j++)
     {
      levelItems[j].label = new TextLabel(MenuScreen.smallFont, "Let's go !");
     }

    // set up main menu
    playItem.label = new TextLabel(MenuScreen.smallFont,
        "" + Texts.get(14) + "");

    optionsItem.label = new TextLabel(
        MenuScreen.smallFont, "" + Texts.get(16) + "");

    extrasItem.label = new TextLabel(
        MenuScreen.smallFont, "" + Texts.get(17) + "");

    helpItem.label = new TextLabel(MenuScreen.smallFont,
        "" + Texts.get(18) + "");

    newGameItem.label = new TextLabel(
        MenuScreen.mediumFont, "" + Texts.get(29) + "");

    startItem.label = new TextLabel(MenuScreen.smallFont,
        "" + Texts.get(30) + "");

    resumeItem.label = new TextLabel(
        MenuScreen.smallFont, "" + Texts.get(31) + "");

    // currentFont is only another name for smallFont, used for the mode-related labels.
    BitmapFont currentFont = MenuScreen.smallFont;
    hiScoresItem.label = (new TextLabel(
        currentFont, "" + Texts.get(15) + ""));

    aboutItem.label = new TextLabel(
        MenuScreen.mediumFont, "" + Texts.get(19) + "");

    modeSelectItem.label = (new TextLabel(currentFont,
        "" + Texts.get(20) + ""));

    scoresItem.label = new TextLabel(
        MenuScreen.mediumFont, "" + Texts.get(24) + "");

    for (int i = 0; i < 3; i++)
     {
      levelSelectItems[i].label = new TextLabel(currentFont,
          GameModes.modeName(i));
     }

    for (int j = 0; j < Texts.languageCount; j++)
     {
      languageItems[j].label = new TextLabel(MenuScreen.smallFont,
          Texts.languageNames[j]);
     }

    hiscoreInfoItem.label = new TextLabel(
        MenuScreen.mediumFont, "" + Texts.get(35) + "");

    optionsInfoItem.label = new TextLabel(
        MenuScreen.smallFont, "" + Texts.get(35) + "");

    optionsLabelItem.label = new TextLabel(
        MenuScreen.mediumFont, "" + Texts.get(16) + "");

    new TextLabel(MenuScreen.smallFont, " " + Texts.get(32) + " ");

    soundLabel = new TextLabel(MenuScreen.smallFont, "" + Texts.get(33) + " ");

    // The icon reflects soundOn at the moment of the call, with frame 0 for on and 1 for off.
    soundIcon = new ImageLabel(MenuScreen.buttonIcons, soundOn ? 0 : 1);

    // A one-row grid places the text and its icon side by side and becomes the item's label.
    GridLayout soundLabelBar = new GridLayout(1);
    soundLabelBar.setRow(0, 2, -1);
    soundLabelBar.setCell(0, 0, soundLabel, -1, 2);
    soundLabelBar.setCell(0, 1, soundIcon, -1, 2);
    soundLabelBar.layout();
    soundToggle.label = soundLabelBar;

    vibrateLabel = new TextLabel(MenuScreen.smallFont, "" + Texts.get(34) + " ");
    vibrateIcon = new ImageLabel(MenuScreen.buttonIcons, vibrateOn ? 0 : 1);
    GridLayout vibrateLabelBar = new GridLayout(1);
    vibrateLabelBar.setRow(0, 2, -1);
    vibrateLabelBar.setCell(0, 0, vibrateLabel, -1, 2);
    vibrateLabelBar.setCell(0, 1, vibrateIcon, -1, 2);
    vibrateLabelBar.layout();
    vibrateToggle.label = vibrateLabelBar;

    resetItem.label = (new TextLabel(MenuScreen.smallFont,
        "" + Texts.get(132) + ""));

    cheatResetItem.label = (new TextLabel(MenuScreen.smallFont,
        "CHEAT: RESET HISCORES"));

    extrasLabelItem.label = (new TextLabel(MenuScreen.mediumFont,
        "" + Texts.get(17) + ""));

    helpScreenItem.label = (new TextLabel(MenuScreen.smallFont,
        "" + Texts.get(36) + ""));

    creditsScreenItem.label = (new TextLabel(MenuScreen.smallFont,
        "" + Texts.get(39) + ""));

    helpScreen.text.alignment = 1;
    aboutScreen.text.alignment = 1;

    aboutScreenItem.label = (new TextLabel(MenuScreen.smallFont,
        "" + Texts.get(37) + ""));

    creditsItem.label = (new TextLabel(MenuScreen.smallFont,
        "" + Texts.get(38) + ""));

    creditsScroller.alignment = 1;

    creditsScreen.text.alignment = 1;
   }

  /**
   * Handles building the scrolling credits screen.
   * 
   */
  private void buildCredits()
   {
    // Separator text placed between the credit sections.
    String lineBreak = "***\n\n";
    
    Application.collectGarbage();
    
    // add padding at the beginning
    String creditsPadding = "";

    // Padding fills the gap between the title image and the menu bar with blank medium-font lines,
    // rounding up. A gap of 100 with 12-pixel lines gives 9 newlines, because 100 minus eight
    // lines still leaves 4.
    int slack = menuBar.bounds.y
        - menuTitleImage.frameHeight(0);

    while (slack > 0)
     {
      slack -= MenuScreen.mediumFont.height();
      creditsPadding += "\n";
     }

    // Clearing first keeps repeat visits from appending a second copy.
    creditsScroller.reset();

    // The same padding opens and closes the text, so it scrolls in from blank space and out again
    // before scroll reports the end.
    creditsScroller.append(MenuScreen.mediumFont, creditsPadding);

    creditsScroller.append(MenuScreen.smallFont, lineBreak);
    creditsScroller.append(MenuScreen.mediumFont, "" + Texts.get(48) + "");
    creditsScroller
        .append(MenuScreen.smallFont, "\n\n" + lineBreak + "\n");
    creditsScroller.append(MenuScreen.smallFont, "" + Texts.get(49) + "");
    creditsScroller.append(MenuScreen.smallFont, "\n\n\n" + lineBreak
        + "\n\n");
    creditsScroller.append(MenuScreen.mediumFont,
        "" + Texts.get(38) 
        + "\n\n\n\n");
    creditsScroller
        .append(MenuScreen.smallFont, "" + Texts.get(55) 
            + "\n\n");
    creditsScroller.append(MenuScreen.smallFont, "Alan Pryce\n\n\n");
    creditsScroller.append(MenuScreen.smallFont, "" + Texts.get(52) 
        + "\n\n");
    creditsScroller.append(MenuScreen.smallFont, "Owen Tully\nNeil Barton\n\n\n");
    creditsScroller
        .append(MenuScreen.smallFont, "" + Texts.get(53) 
            + "\n\n");
    creditsScroller.append(MenuScreen.smallFont, "Gary Lomas\n\n\n");
    creditsScroller
        .append(MenuScreen.smallFont, "" + Texts.get(54) 
            + "\n\n");
    creditsScroller.append(MenuScreen.smallFont, "Owen Tully\n\n\n");
    creditsScroller.append(MenuScreen.smallFont, "BRIGHTLANE GAMES CO\n\n");
    creditsScroller.append(MenuScreen.smallFont, "Dan Fielding\nKen Marsh\n\n\n");
    creditsScroller
        .append(MenuScreen.smallFont, "" + Texts.get(51) + "\n\n");
    creditsScroller.append(MenuScreen.smallFont, "Dan Fielding\nKen Marsh\n\n\n");
    creditsScroller.append(MenuScreen.smallFont, "" + Texts.get(56) 
        + "\n\n");
    creditsScroller.append(MenuScreen.smallFont, "Ruth Ellery\nIvy Carden\nLee Brisk\nSam Wexley");
    creditsScroller.append(MenuScreen.mediumFont, "\n");
    creditsScroller.append(MenuScreen.smallFont, lineBreak);
    creditsScroller.append(MenuScreen.mediumFont, creditsPadding);
   }

  /**
   * Sets up the high score table for the given game mode.
   * 
   * @param level
   *          the mode to find score data for
   */
  static private void buildScoreTable(int level)
   {
    // set up columns with common font values
    scoreValueColumn.lineHeight = scoreNameColumn.lineHeight = scoreRankColumn.lineHeight = MenuScreen.smallFont
        .height();

    // All four blocks are cleared before appending, so the table shows only the chosen mode.
    scoreRankColumn.reset();

    scoreNameColumn.reset();

    scoreValueColumn.reset();

    scoreTextTitle.reset();

    // set up selected text title
    scoreTextTitle.append(MenuScreen.mediumFont,
        GameModes.modeName(level)
            + "\n"
            + Texts.get(24)
            + "");
    scoreTextTitle.layout();

    // set up scrolling text list
    String nameText = "", valueText = "";
    // One line per stored entry for this mode; names and values each end with a newline, so their
    // rows line up with the rank column.
    for (int i = 0; i < GameApp.hiscores
        .count(level); i++)
     {
      nameText += GameApp.hiscores.name(
          level, i)
          + "\n";
      int value = GameApp.hiscores.score(
          level, i);
      String scoreValueText;
      // Large scores are shortened. 2,345,678 gives millions 2 and hundreds 345, so it shows as
      // 2.3M; 1,050,000 shows as 1M because 50 is not above 99; 456,789 shows as 456K.
      int hundreds = (value / 1000) % 1000;
      int millions = value / 1000000;

      if (millions > 0)
       {
        scoreValueText = "" + millions
            + (hundreds > 99 ? "." + (hundreds / 100) : "") + "M ";
       }
      else if (hundreds > 99)
       {
        scoreValueText = "" + hundreds + "K ";
       }
      else
       {
        // Values below 100,000 are written in full, with Texts.get(5) between the groups. 45,678
        // becomes 45, that text, then 678 passed through Application.pad with width 3 and '0'. 512
        // has no thousands and stays 512 without padding.
        int thousands = (value / 1000) % 1000;
        millions = value / 1000000;
        int zeroes = value % 1000;
        String hundredString = "" + ((millions + thousands) > 0 ? Application.pad(zeroes, 3, '0') : "" + zeroes);

        if ((millions + thousands) > 0)
         {
          hundredString = "" + (millions > 0 ? Application.pad(thousands, 3, '0') : "" + thousands)
              + "" + Texts.get(5) + "" + hundredString;
         }

        if (millions > 0)
         {
          hundredString = "" + millions + "" + Texts.get(5)
              + "" + hundredString;
         }
        scoreValueText = hundredString;
       }
      valueText += scoreValueText + "\n";
     }

    // prepare text items for list
    scoreRankColumn.append(MenuScreen.smallFont,
        "    1\n    2\n    3\n    4\n    5");
    scoreValueColumn.append(MenuScreen.smallFont, valueText);
    scoreNameColumn.append(MenuScreen.smallFont, nameText);

    // Each column is laid out before the table, so the table measures their final sizes; the rank
    // column always lists five lines, whatever the entry count.
    scoreRankColumn.layout();
    scoreNameColumn.layout();
    scoreValueColumn.layout();
    scoreTable.layout();
   }

  /**
   * Shows the game title screen.
   */
  public void showTitleScreen()
   {
    // Frees image memory before the title background loads, so the two sets of images are not held
    // at once.
    Application.releaseImages();
    Application.collectGarbage();
    backgroundImage = null;
    Application.clearImageCache();
    backgroundImage = SpriteSheet
        .loadImage("/title_bg.png");
    // Flag 8 makes update call goBack on a matching key press once a component is current.
    setState(-1);
    softLabelFlags = 8;
   }

  /**
   * Loads the title background image.
   */
  public void showTitleBackground()
   {
    loadBackground(
        "/title_bg.png");
   }

  /**
   * Shows the main menu.
   */
  public void showMainMenu()
   {
    // Clears the game flags and resets level and score to 0 before the root menu is shown.
    GameApp.menuActive = true;
    
    GameApp.gameRunning = false;
    GameApp.gamePaused = false;
    GameApp.gameOver = false;

    GameApp.level = 0;
    GameApp.score = 0;

    super.showRootMenu(mainMenu);
    setState(0);
   }

  /**
   * Takes action when the menu screen changes.
   * 
   * @param menu
   *          the new menu object
   */
  public void onMenuChange(Component menu)
   {
    // only do stuff here if we are not re-showing the game
    if (menu != GameApp.gameScreen)
     {
      // The new component takes row 2 of menuLayout, and cell (2,1) is cleared.
      menuLayout.setCell(2, 0, menu, 3, 3);
      menuLayout.setCell(2, 1, null, 1, 0);

      if (menu instanceof MenuList)
       {
        ((MenuList) menu).layoutStyle = itemIndex;
       }

      // set up the menu bar according to the menu type
      if (menu == scoreTable
          || menu instanceof TextBlock || menu instanceof TextPanel)
       {
        // Text screens and the score table collapse row 1 to size 0, while menus restore it to 1.
        menuLayout.rowSizes[0] = -1;
        menuLayout.rowSizes[1] = 0;
       }
      else
       {
        menuLayout.rowSizes[0] = -1;
        menuLayout.rowSizes[1] = 1;
       }
      menuLayout.layout();
     }

    if (menu instanceof MenuList)
     {
      MenuList submenu = (MenuList) menu;
      // Clears the selection and resets the list. The main menu uses flag 4; other lists use 5,
      // which is 1 and 4 together.
      submenu.selectedIndex = -1;
      submenu.reset();
      if (submenu == mainMenu)
       {
        softLabelFlags = 4;
       }
      else
       {
        softLabelFlags = 5;
       }
      // pendingAction becomes 1 here and is set back to -1 further down when the list is the main
      // menu.
      pendingAction = 1;
     }

    // handle set up/reset issues for screens
    if (menu instanceof TextPanel || menu instanceof TextBlock)
     {
      // The checks run in order and each may overwrite softLabelFlags, so the last matching one
      // decides.
      softLabelFlags = 1;
     }

    if (menu == creditsScreen || menu == helpScreen
        || menu == aboutScreen)
     {
      softLabelFlags = 1;
     }

    // update text for credits
    if (menu == creditsScreen)
     {
      // The credits text is rebuilt on each visit and includes the MIDlet-Version property after
      // the letter V.
      Application.collectGarbage();
      creditsScreen.text.reset();
      creditsScreen.text.append(MenuScreen.mediumFont,
          "" + Texts.get(43) + "");
      creditsScreen.text.append(
          MenuScreen.smallFont,
          "" + Texts.get(44) 
              + "V"
              + ((MIDlet) Application.midlet)
                  .getAppProperty("MIDlet-Version") + "\n\n\n");
      creditsScreen
          .text
          .append(MenuScreen.smallFont, ""
              + Texts.get(45) 
              + "\n\n");
      creditsScreen.text.append(MenuScreen.smallFont,
          "" + Texts.get(47) + "\n\n");
      // The text and then the panel are laid out again after the text changes.
      creditsScreen.text.layout();
      creditsScreen.layout();
     }

    // update text for help
    if (menu == helpScreen)
     {
      Application.collectGarbage();
      helpScreen.text.reset();
      helpScreen.text.append(
          MenuScreen.mediumFont, "\n" + Texts.get(36) 
              + "\n");
      helpScreen.text.append(
          MenuScreen.smallFont, ""
              + Texts.get(40) + "\n\n");
     }

    if (menu == aboutScreen)
     {
      Application.collectGarbage();
      aboutScreen.text.reset();
      aboutScreen.text.append(
          MenuScreen.mediumFont, "\n"
              + Texts.get(37) 
              + "\n");
      aboutScreen.text.append(
          MenuScreen.smallFont,
          ""
              + Texts.get(41) + "");
     }

    // enable scrolling
    if (menu == creditsScroller)
     {
      softLabelFlags = 1;
      // The credits text is rebuilt on each visit to the scroller.
      buildCredits();
     }

    // enable soft labels on standard dialog
    if (menu == MenuScreen.dialog)
     {
      // Flag 2 is set for every dialog, and 1 is added when dialogCancelCommand is not -1.
      softLabelFlags = 2 | (MenuScreen.dialogCancelCommand == -1 ? 0 : 1);
     }

    // allow return
    if (menu == scoreTable)
     {
      softLabelFlags = 1;
     }

    if (menu == mainMenu)
     {
      // Returning to the main menu clears pendingAction and unhides optionsItem.
      pendingAction = -1;
      optionsItem.hidden = false;
     }
   }

  public void onMenuItemSelected(Component menu, MenuItem item)
   {
    // The operator link is checked before the per-menu branches. Modes 1 and 2 open the URL, and
    // mode 3 shows the message with the wrapped URL.
    if (item == gameLinkItem)
     {
      if ((operatorMode == 1) || (operatorMode == 2))
       {
        // launch the url game link
        if (operatorPrompt == null || operatorPrompt.length() == 0)
         {
          // Without a prompt, the link opens at once through command 25.
          handleCommand(25);
         }
        else
         {
          // With a prompt, a dialog is shown with commands 25 and 3. Command 25 leads to
          // operatorEvent and 3 does nothing in handleCommand; the dialog text is then replaced by
          // the prompt and laid out again.
          showDialog("", 25, 3, true);

          // set up standard dialog
          MenuScreen.dialog.text.reset();

          MenuScreen.dialog.text.append(MenuScreen.selectedFont,
              operatorPrompt);

          MenuScreen.dialog.layout();
         }
       }
      else if (operatorMode == 3)
       {
        showWrappedMessage(false);
       }
     }

    // immediate menu actions
    if (menu == mainMenu)
     {
      if (item == playItem)
       {
        // show the game menu
        newGameItem.hidden = false;
        startItem.hidden = false;
        resumeItem.hidden = false;
        gameMenu.layout();
        show(gameMenu);
       }
      if (item == extrasItem)
       {
        show(extrasMenu);
       }
      if (item == optionsItem)
       {
        // Recomputed on each opening, so the cheat entry follows Device.cheatMode.
        cheatResetItem.hidden = !Device.cheatMode;

        show(optionsMenu);
       }

      if (item == helpItem)
       {
        showDialog(
            ""
                + Texts.get(60) + "",
            2, 3, false);
       }
     }

    if (menu == gameMenu)
     {
      if (item == startItem)
       {
        // Resets the game without the true flag used by the reset commands and sets the level and
        // gameState to 0. It then starts the game screen before showing it.
        pendingAction = 1;
        Application.collectGarbage();
        GameApp.resetGame(false);
        GameApp.level = 0;
        gameState = 0;
        GameApp.gameScreen.start();
        show(GameApp.gameScreen);
       }
     }

    if (menu == levelPickMenu)
     {
      for (int i = 0; i < 3; i++)
       {
        // Item i maps to game mode i in buildScoreTable.
        if (item == levelSelectItems[i])
         {
          buildScoreTable(i);
          show(scoreTable);
         }
       }
     }

    if (menu == optionsMenu)
     {
      if (item == soundToggle)
       {
        // Flips the flag, the icon frame and the player state. Inside a list it plays track 0;
        // otherwise it resets the game input.
        soundOn = !soundOn;
        soundIcon.frame = soundOn ? 0 : 1;
        SoundPlayer.setEnabled(soundOn);
        
        if (MenuScreen.current instanceof MenuList)
         {
          SoundPlayer.play(0, 0, true);
         }
        else
         {
          GameScreen.resetInput();
         }
       }
      if (item == vibrateToggle)
       {
        vibrateOn = !vibrateOn;
        vibrateIcon.frame = vibrateOn ? 0 : 1;
        // Turning vibration on vibrates the device for 100 ms through the Display.
        if (vibrateOn)
         Application.display.vibrate(100);
       }
      // The cheat reset runs at once. The normal reset only asks first, and its dialog's command
      // 27 performs the reset in handleCommand.
      if (item == cheatResetItem)
       {
        GameApp.resetGame(true);
        showDialog("LOCKED LEVELS BACK TO NORMAL."
            , -1, -1, false);
       }
      else if (item == resetItem)
       {
        showDialog(
            "" + Texts.get(133)
            + "", 27, 3, false);
       }
     }
    
    if (menu == hiscoreMenu)
    {
      for (int i = 0; i < Texts.languageCount; i++)
       {
        if (item == languageItems[i])
         {
          // switch language and rebuild the texts
          Texts.setLanguage(i);

          // Every label is rebuilt and the game screen menus are rebuilt and reset; goBack then
          // leaves the language list and the choice is saved.
          populateLabels();

          GameScreen.initMenus();
          GameApp.gameScreen.reset();

          goBack();

          GameApp.saveData();
         }
       }
    }
   }

  /**
   * Handles updating cycle.
   */
  public void update()
   {
    // A null current component means the title screen is showing.
    if (MenuScreen.current == null)
     {
      if (backgroundImage != null)
       {
        // cycle the blink timer of the start prompt
        idleTimer += Application.frameMillis;
        if (idleTimer > 1000)
         idleTimer -= 1000;
        // A key in the isPressed mask reloads the background, opens the main menu and clears
        // input. It then shows the Texts.get(61) dialog, whose commands 17 and 18 switch sound on
        // and off.
        if (Device.isPressed(1048575))
         {
          backgroundImage = null;
          showTitleBackground();

          showMainMenu();
          Device.clearInput();
          showDialog(
              ""
                  + Texts.get(61)
                  + "", 17, 18, true);
         }
       }
      else
       {
        // Without a background image, the dialog is shown straight away.
        showDialog(
            ""
                + Texts.get(61)
                + "", 17, 18, true);
       }
      super.update();
      // Returning here skips the menu handling below while the title screen is active.
      return;
     }

    // cycle the blink timer of the start prompt
    idleTimer += Application.frameMillis;
    if (idleTimer > 1000)
     idleTimer -= 1000;

    if ((softLabelFlags & 8) != 0 && Device.isPressed(1048575))
     {
      goBack();
     }
    if (MenuScreen.current instanceof TextPanel)
     {
      TextPanel textPanel = (TextPanel) MenuScreen.current;

      // move around the displayed text
      int axis = Device.axisValue;
      // Scrolling only applies when the text is taller than the panel.
      if (textPanel.text.contentBounds.height > textPanel.bounds.height)
       {
        // fixed-point scroll speed scaled by the frame time
        int speed = ((0x800000 ^ axis) & 0x8000000) != 0 ? -(int) (-8388608L * axis >> 16)
            : (int) (8388608L * axis >> 16);
        // dx is speed multiplied by frameDelta with the product shifted right by 16, and the
        // branch chooses which factor is negated first. Holding 1 scrolls one way and holding 8
        // the other.
        int dx = ((Application.frameDelta ^ speed) & 0x8000000) != 0
            ? -(int) ((long) -Application.frameDelta * speed >> 16)
            : (int) ((long) Application.frameDelta * speed >> 16);

        if (Device.isHeld(1))
         {
          textPanel.text.scroll(dx);
         }
        else if (Device.isHeld(8))
         {
          textPanel.text.scroll(-dx);
         }
        // The scroll bar takes the negated scroll offset.
        textPanel.scrollBar.setPosition(-textPanel.text.scrollOffset);
       }
     }
    // scroll the credits, going back when they have finished
    if (MenuScreen.current == creditsScroller)
     {
      TextBlock cs = (TextBlock) MenuScreen.current;

      // The credits use the same product as the text panel with a smaller base speed. When scroll
      // returns false the end has been reached, and goBack leaves the screen.
      int dx = ((0x200000 ^ Device.axisValue) & 0x8000000) != 0
          ? -(int) (-2097152L * Device.axisValue >> 16)
          : (int) (2097152L * Device.axisValue >> 16);

      if (!cs.scroll(-(((Application.frameDelta ^ dx) & 0x8000000) != 0
          ? -(int) ((long) -Application.frameDelta * dx >> 16)
          : (int) ((long) Application.frameDelta * dx >> 16))))
       goBack();
     }
    super.update();
    // switch back to the menu music outside the game
    if (MenuScreen.current != GameApp.gameScreen && soundOn && !Device.paused
        && SoundPlayer.currentTrack != 0)
     {
      // Outside the game, with sound on and the device not paused, track 0 is restarted whenever
      // another track is current.
      SoundPlayer.play(0, 0, true);
     }
   }

  /**
   * Handles generic command input.
   * 
   * @param command
   *          the command to process
   */
  public void handleCommand(int command)
   {
    // The base class handles the command first; the cases below then add this screen's actions,
    // and unknown numbers fall through to default.
    super.handleCommand(command);

    switch (command)
     {
      case 2:
       Application.quit();
       break;

      case 3:
       // Command 3, the cancel answer of the operator prompt, does nothing here.
       break;

      case 12:
       showMainMenu();
       break;

      case 17:
       // Turns sound on, refreshes the icon, starts track 0 and reapplies the stored volume.
       soundOn = true;
       Application.collectGarbage();
       soundIcon.frame = soundOn ? 0 : 1;
       SoundPlayer.setEnabled(soundOn);
       SoundPlayer.play(0, 0, true);
       SoundPlayer.setVolume(0, SoundPlayer.volume);
       break;

      case 18:
       soundOn = false;
       soundIcon.frame = soundOn ? 0 : 1;
       SoundPlayer.setEnabled(soundOn);
       break;

      case 19:
       GameApp.saveData();
       break;

      case 25:
       operatorEvent();
       break;

      case 26:
       showMainMenu();
       break;

      case 27:
       // The confirmation of the options reset dialog resets the game with the same flag the cheat
       // reset uses.
       GameApp.resetGame(true);
       break;

      default:
       break;
     }
   }

  /**
   * Sends the user to the operator platform request URL.
   */
  private void operatorEvent()
  {
   // Sound stops before the platform request.
   SoundPlayer.stop();
   try
     {
         System.out.println("Attempting to connect to: " + operatorUrl);
         
         if (openUrl(operatorUrl))
            {
            // Mode 1 quits through command 2 once the request succeeds, while mode 2 stays in the
            // application.
            if (operatorMode == 1)
               {
                  System.out.println("Connected OK, quitting...");
                  handleCommand(2);
               }
            }
         else
            {
            // On failure, the wrapped message appears only when an operator message exists.
            if (operatorMessage != null && operatorMessage.length() > 0)
               {
               System.out.println("Failed to connect, showing error message...");
                  
               // show the error message to the user
               showWrappedMessage(false);
               }
            }
      } 
   catch (Exception ex)
      {
         System.out.println("Exception reading app property: " + ex);

         // Any exception while connecting quits the application.
         handleCommand(2);
      }
   }

  /**
   * Draws the background image, or a vertical colour gradient if none is
   * loaded.
   */
  private void drawBackground(Graphics g)
   {
    // paint the background image
    if (backgroundImage != null)
     {
      // With a background image loaded, the image is drawn with a shade over the whole screen and
      // the gradient is skipped.
      g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      GraphicsUtil.drawShade(g, 0, 0, 0, Device.width, Device.height);
      return;
     }

    if (Sprite.clipDirty)
     {
      // A pending clip change left by Sprite drawing is undone by setting a clip twice the screen
      // size.
      g.setClip(0, 0, Device.width << 1, Device.height << 1);
      Sprite.clipDirty = false;
     }

    for (int i = 0; i < Device.height; i++)
     {
      // Each row blends the two colours by i divided by height in 16.16 fixed point. With height
      // 320, row 160 gives 32768, which is halfway.
      g.setColor(GraphicsUtil.blendColor((int) (((long) (i < 0 ? -(-i << 16) : i << 16) << 16)
          / (Device.height < 0 ? -(-Device.height << 16) : Device.height << 16)),
          9025535, 3700264));
      g.fillRect(0, i, Device.width, 1);
     }
   }

  /**
   * Renders the title screen, the current menu with its soft labels, or the
   * game screen.
   * 
   * @param graphics
   *          drawable
   */
  public void paint(Graphics graphics)
    {
    if (MenuScreen.current == null)
     {
      // render the screen
      super.paint(graphics);

      if (GameApp.gameScreen != null)
       {
        menuTitleImage.draw(graphics, 0, 0, 0);
       }

      // blink the start prompt
      if (idleTimer > 500)
       {
        // The prompt is centred horizontally on the bottom text line.
        short lineHeight = MenuScreen.selectedFont.height();

        short tw = MenuScreen.selectedFont.stringWidth(""
            + Texts.get(12) 
            + "");
        MenuScreen.selectedFont.drawString(graphics,
            "" + Texts.get(12) + "", (Device.width - tw) / 2, Device.height
                - lineHeight, Device.textAnchor);
        return;
       }
     }
    else
     {
      if (MenuScreen.current != GameApp.gameScreen)
       {
        drawBackground(graphics);
        // Only menu lists get frames and the cursor, and levelPickMenu gets the cursor without
        // frames.
        if ((MenuScreen.current != null && MenuScreen.current instanceof MenuList
            || MenuScreen.current == creditsScreen
            || MenuScreen.current == helpScreen
            || MenuScreen.current == scoreTable
            || MenuScreen.current == aboutScreen
            || MenuScreen.current == creditsScroller)
            && MenuScreen.current instanceof MenuList)
         {
          MenuList menu = (MenuList) MenuScreen.current;
          if (menu == levelPickMenu)
              {
                  drawMenu(graphics, menu, false);
          }
          else
              {
                  drawMenu(graphics, menu, true);
          }
         }

        // render menu layout
        menuLayout.paint(
            graphics);

        // show the scroll stick when a text panel has more text than fits
        Graphics g = graphics;
        // targetY holds the stick frame index, with -1 meaning no stick; frame 3 is used for an
        // overflowing text panel.
        int targetY = -1;
        // xOffset holds the menu bar's top y, used for the soft labels and as the upper bound of
        // the stick.
        short xOffset = menuBar.bounds.y;
        if (MenuScreen.current != null && MenuScreen.current instanceof TextPanel)
         {
          TextPanel textPanel = (TextPanel) MenuScreen.current;
          if (textPanel.text.contentBounds.height > textPanel.bounds.height)
           {
            targetY = 3;
           }
         }

        if (MenuScreen.current == MenuScreen.dialog)
         {
          // A dialog without a cancel command shows one label; otherwise it shows two labels, on
          // sides 0 and 1.
          if (MenuScreen.dialogCancelCommand == -1)
           {
            MenuScreen.drawSoftLabel(
                g,
                0,
                ""
                    + Texts.get(68) 
                    + "",
                    xOffset, MenuScreen.softBarHeight, 0, 0);
           }
          else
           {
            MenuScreen.drawSoftLabel(
                g,
                0,
                ""
                    + Texts.get(71) 
                    + "",
                    xOffset, MenuScreen.softBarHeight, 0, 0);
            MenuScreen.drawSoftLabel(
                g,
                1,
                ""
                    + Texts.get(72) 
                    + "",
                    xOffset, MenuScreen.softBarHeight, 0, 1);
           }
         }
        else
         {
          // Outside dialogs, bit 1 draws Texts.get(69) on side 1, while bits 2 and 4 draw
          // Texts.get(68) and Texts.get(70) on side 0. Flags 5 therefore draw labels for both 1
          // and 4.
          if ((softLabelFlags & 1) != 0)
           {
            MenuScreen.drawSoftLabel(
                g,
                1,
                ""
                    + Texts.get(69) 
                    + "",
                    xOffset, MenuScreen.softBarHeight, 0, 2);
           }
          if ((softLabelFlags & 2) != 0)
           {
            MenuScreen.drawSoftLabel(
                g,
                0,
                ""
                    + Texts.get(68) 
                    + "",
                    xOffset, MenuScreen.softBarHeight, 0, 0);
           }
          if ((softLabelFlags & 4) != 0)
           {
            MenuScreen.drawSoftLabel(
                g,
                0,
                ""
                    + Texts.get(70) 
                    + "",
                    xOffset, MenuScreen.softBarHeight, 0, 0);
           }
         }

        // draw scroll stick if applicable
        if (targetY != -1 && stickImage != null)
         {
          // The stick is centred between the bar top and the screen bottom but clamped so its
          // bottom stays on screen. A bar top of 280, height 320 and a 20-pixel frame give centreY
          // 290 and bottom 300, so 290 is used.
          int centreY = xOffset + (Device.height - xOffset - stickImage.frameHeight(targetY)) / 2;
          int bottom = Device.height - stickImage.frameHeight(targetY);
          int ver = centreY < bottom ? centreY : bottom;
          stickImage.draw(g, targetY,
              (Device.width - stickImage.frameWidth(targetY)) / 2, 
              ver);
         }
        return;
       }
      if (MenuScreen.current == GameApp.gameScreen)
       {
        MenuScreen.current.paint(graphics);
       }
     }
   }

  /**
   * Draws item frames when draw is true, then the animated cursor beside the selected item of
   * menu.
   */
  public void drawMenu(Graphics g, MenuList menu, boolean draw)
   {
    Vector itemList = menu.items;
    MenuItem item;

    // draw frame for each menu item
    if (draw)
     {
      // The post image sits centred at the bottom of the screen when its first frame is loaded.
      if (menuPostImage.frames[0] != null)
       {
        menuPostImage.draw(g, 0, (Device.width / 2) - (menuPostImage.frameWidth(0) / 2), Device.height - menuPostImage.frameHeight(0));
       }
      
      // The loop variable itemIndex hides the field of the same name, so the field is not changed
      // here.
      for (int itemIndex = 0; itemIndex < itemList.size(); itemIndex++)
       {
        item = (MenuItem) itemList.elementAt(itemIndex);

        // Hidden or unselectable items get no frame.
        if (item.hidden || !(item.selectable))
         continue;

        Item menuItem = (MenuItem) menu.items
            .elementAt(itemIndex);
        
        // shift alternate items left and right
        int tXOff = Device.scale((itemIndex & 1) == 0 ? 5 : -5); 
        // Even items shift right and odd items left by a scaled 5 pixels, and they use frames 0
        // and 1 respectively unless the sheet has only one frame.
        int frame = itemIndex & 1;

        // single frame image: use it for all items
        if (menuFrame.frameCount == 1)
         {
          frame = 0;
         }
        
        menuFrame.draw(g, frame, 0 + menuItem.bounds.x
            + menuItem.bounds.width / 2 - (menuFrame.frameWidth(frame)) / 2
            + tXOff, 0 + menuItem.bounds.y
            + menuItem.bounds.height / 2 - (menuFrame.frameHeight(frame)) / 2);
       }
     }

    // draw the cursor next to the selected menu item
    Item button = 
        (Item) menu.items
            .elementAt(menu.selectedIndex);

    // advance the cursor animation
    if ((animTimer += Application.frameDelta) > 13107)
     {
      // Subtracting instead of zeroing keeps the leftover time, and frames wrap using modulo
      // frameCount.
      animTimer -= 13107;
      animFrame = (animFrame + 1) % (menuCursor.frameCount);
     }
    // The cursor sits left of the item by its own width plus a scaled gap and is centred
    // vertically on the item.
    int xPos = button.bounds.x
        - menuCursor.frameWidth(0) - Device.scale(5);
    int yPos = button.bounds.y - (menuCursor
        .frameHeight(0) - button.bounds.height) / 2;

    // render and anim cursor
    menuCursor.draw(g, animFrame, xPos, yPos);
   }

  /**
   * Saves the settings (flag, sound volume and vibration).
   * 
   * @param dos
   *          data output stream to write settings to
   */
  public static void saveSettings(DataOutputStream dos)
   {
    try
     {
      // The order is flag, volume, vibration, and loadSettings must read the same sequence.
      dos.writeBoolean(saveFlag);
      dos.writeInt(SoundPlayer.volume);
      dos.writeBoolean(vibrateOn);
     }
    catch (Exception e)
     {
      e.printStackTrace();
     }
   }

  /**
   * Loads the settings (flag, sound volume and vibration).
   * 
   * @param dis
   *          data input stream to read settings from
   */
  public static void loadSettings(DataInputStream dis)
   {
    try
     {
      saveFlag = dis.readBoolean();
      int settingValue = (dis.readInt());
      // The icon shows the current soundOn state, and the stored volume is passed to
      // SoundPlayer.setVolume(0, ...).
      if (soundIcon != null)
       {
        soundIcon.frame = soundOn ? 0 : 1;
       }
      SoundPlayer.setVolume(0, settingValue);
      vibrateOn = dis.readBoolean();
     }
    catch (Exception e)
     {
      // A read failure skips the remaining fields, which keep their previous values.
      e.printStackTrace();
     }
   }
 }
