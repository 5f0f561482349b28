/*
 * Drives the front end of a snooker game: it shows the title screen, then a stack of menus, text
 * pages, score tables and dialogs, and turns menu picks and dialog events into game settings and
 * state changes. loadResources builds the fonts, art and every menu once; setupButtons runs as
 * each scene becomes current and picks the soft-key layout and refreshes text. controlExecuted and
 * handleEvent route input to other scenes or to GameApp states. process and paintInternal run each
 * frame for scrolling, the title prompt and drawing. Nearly all state is static, so the game
 * screens read and change menuMode, choice, soundOn and unlockCounts directly.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.sys.VecMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.util.MultiLingual;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;

public final class MainMenuScreen extends ScreenStack {
  public static MainMenuScreen instance;

  /**
   * True while controlsMenu lists saved games to continue; option buttons then resume a save
   * instead of starting a new game.
   */
  private static boolean waitingForConfirm = false;

  /**
   * Optional main-menu entry that opens an operator link; it is added to mainMenu only in gmgMode
   * 1 or 2.
   */
  private static GuiControl gmgItem = new GuiControl(true);

  /**
   * Set from the Operator-Mode or GameLinkEnabled JAD property in loadResources. Zero means no
   * link entry; it is forced back to zero when the settings it needs are missing.
   */
  private static int gmgMode = 0;

  private static String operatorUrl = null;

  private static String operatorPrompt = null;

  private static String gmgLogo = null;

  private static String operatorMessage = null;

  private static String operatorMenu = null;

  /**
   * Characters where showGmgMessage may break the URL into lines; indexOfSeparator returns the
   * nearest one.
   */
  private String[] separators = { "/", "?", "." };

  /**
   * Values used here: 0 for a normal match, 1 for the challenge mode (option0Button), and 4, which
   * resumeSavedGame and updateModeSelection also check.
   */
  public static int menuMode = 0;

  /**
   * Tells which controlsMenu option was picked and which save slot applies: 0, 1 or 2 for option0,
   * option1 or option2, and 3 when menuMode is 4. Reset to -1 on each return to mainMenu.
   */
  public static int choice = -1;

  public static boolean soundOn = false;

  public static boolean showControls = true;

  /**
   * Four-row frame around every menu scene: title in row 0, the current scene in row 2, headerItem
   * in row 3.
   */
  private static CellLayout menuLayout = new CellLayout(4);

  private GuiContainer headerItem;

  public static PlayerSelect playScreen;

  public static ChallengeScreen levelSelectScreen;

  public static MenuLayout mainMenu = new MenuLayout();

  public static MenuLayout optionsMenu = new MenuLayout();

  public static MenuLayout emptyMenu = new MenuLayout();

  public static MenuLayout cheatMenu = new MenuLayout();

  private static MenuLayout helpMenu = new MenuLayout();

  private static MenuLayout controlsMenu = new MenuLayout();

  private static MenuLayout difficultyMenu = new MenuLayout();

  private static MenuLayout chooseMenu = new MenuLayout();

  private static MenuLayout pauseMenu = new MenuLayout();

  private static MenuLayout cupMenu;

  private static CellLayout resultsLayout;

  private static TextLayout resultsTitle;

  private static TextLayout resultsRanks;

  private static TextLayout resultsNames;

  private static TextLayout resultsScores;

  private static MenuLayout playerMenu;

  private static GuiControl playerMenuButton;

  private static GuiControl playerMenuBack;

  private static GuiControl[] playerItems;

  private static TextScrollLayout instructionsText;

  private static TextScrollLayout strategyText;

  private static TextScrollLayout cheatInfoText;

  private static TextScrollLayout aboutText;

  public static TextLayout creditsText;

  private static GuiControl startButton;

  private static GuiControl cheatButton;

  private static GuiControl helpButton;

  private static GuiControl exitButton;

  private static GuiControl confirmButton;

  private static GuiControl option1Button;

  private static GuiControl option0Button;

  private static GuiControl option2Button;

  private static GuiControl backButton;

  private static GuiControl[] difficultyButtons;

  private static GuiControl allOptionsButton;

  private static GuiControl resetButton;

  private static GuiControl startGameButton;

  private static GuiControl dummyButton;

  private static GuiControl[] modeButtons;

  private static GuiControl optionsButton;

  private static GuiControl difficultyButton;

  private static GuiControl levelButton;

  private static GuiControl cupButton;

  private static GuiControl[] cupButtons;

  private static GuiControl unlockButton;

  private static GuiControl levelInfoButton;

  public static GuiControl soundButton;

  private static TextImage soundLabel;

  private static IconImage soundIconSprite;

  private static GuiControl resetScoresButton;

  private static GuiControl unlockAllButton;

  private static GuiControl creditsButton;

  private static GuiControl instructionsButton;

  private static GuiControl strategyButton;

  private static GuiControl cheatInfoButton;

  private static GuiControl creditsInfoButton;

  private static GuiControl aboutButton;

  private static boolean loaded;

  public static boolean helpEnabled;

  private static int chalkTimer;

  private static int chalkFrame;

  private static IconImage menuTitle;

  private static IconImage curtainLeftSprite;

  private static IconImage curtainRightSprite;

  private static IconImage[] titleSprites;

  private static IconImage leftTriSprite;

  private static IconImage rightTriSprite;

  private static ImageSet menuAtlas;

  private static ImageSet barAtlas;

  public static ImageSequence barImage;

  private static ImageSequence stickImage;

  private static ImageSequence menuTitleImage;

  private static ImageSequence chalkImage;

  private static ImageSequence curtainImage;

  private static ImageSequence curtainLeftImage;

  private static ImageSequence curtainRightImage;

  public static ImageSequence leftTriImage;

  public static ImageSequence rightTriImage;

  private static ImageSequence[] titleImages;

  /**
   * Written into each MenuLayout's iLayoutFlags by setupButtons.
   */
  private int styleIndex = 1;

  /**
   * Unlock levels per category; entry 1 caps how many modeButtons are shown, and unlockUpTo only
   * ever raises an entry.
   */
  public static int[] unlockCounts;

  /**
   * When true, the next playCurtainIntro runs the curtain transitions; the start button sets it
   * again after closing them.
   */
  private boolean curtainPending = true;

  /**
   * Wraps at 1000; the title prompt is drawn only while it is above 500, which makes it blink.
   */
  private static int idleTicks;

  static {
    // Static setup builds every menu, button and text page with no images, so labels and fonts can
    // only be attached in loadResources once the fonts exist.
    new MenuLayout();
    cupMenu = new MenuLayout();
    resultsLayout = new CellLayout(5);
    resultsTitle = new TextLayout();
    resultsRanks = new TextLayout();
    resultsNames = new TextLayout();
    resultsScores = new TextLayout();
    playerMenu = new MenuLayout();
    playerMenuButton = new GuiControl(playerMenu);
    playerMenuBack = new GuiControl(false);
    instructionsText = new TextScrollLayout();
    strategyText = new TextScrollLayout();
    cheatInfoText = new TextScrollLayout();
    aboutText = new TextScrollLayout();
    creditsText = new TextLayout();
    new GuiControl(false);
    startButton = new GuiControl(true);
    cheatButton = new GuiControl(true);
    helpButton = new GuiControl(true);
    exitButton = new GuiControl(true);
    confirmButton = new GuiControl(false);
    option1Button = new GuiControl(true);
    option0Button = new GuiControl(true);
    option2Button = new GuiControl(true);
    backButton = new GuiControl(false);
    difficultyButtons = new GuiControl[3];
    allOptionsButton = new GuiControl(false);
    resetButton = new GuiControl(true);
    startGameButton = new GuiControl(true);
    dummyButton = new GuiControl(false);
    modeButtons = new GuiControl[3];
    optionsButton = new GuiControl(true);
    difficultyButton = new GuiControl(false);
    levelButton = new GuiControl(cupMenu);
    cupButton = new GuiControl(false);
    cupButtons = new GuiControl[2];
    unlockButton = new GuiControl(false);
    levelInfoButton = new GuiControl(true);
    soundButton = new GuiControl(true);
    resetScoresButton = new GuiControl(true);
    unlockAllButton = new GuiControl(true);
    creditsButton = new GuiControl(false);
    instructionsButton = new GuiControl(instructionsText);
    strategyButton = new GuiControl(strategyText);
    cheatInfoButton = new GuiControl(cheatInfoText);
    creditsInfoButton = new GuiControl(creditsText);
    aboutButton = new GuiControl(aboutText);
    loaded = false;
    helpEnabled = false;
    chalkTimer = 0;
    chalkFrame = 0;
    titleSprites = new IconImage[4];
    titleImages = new ImageSequence[4];
    // Same defaults that resetUnlocks restores.
    unlockCounts = new int[] { 3, 1, 1 };
    idleTicks = 0;
  }

  /**
   * Returns the lowest index of any separator found after start, or -1. The search begins at start
   * + 1, so a separator at start is skipped; for "A/B.C" from 0, '/' at 1 beats '.' at 3.
   */
  private int indexOfSeparator(String text, int start) {
    int result = -1;
    // Keeps the smallest hit, treating -1 as no result yet.
    for (int i = 0; i < this.separators.length; i++) {
      int index = -1;
      if ((index = text.indexOf(this.separators[i], start + 1)) != -1 && (index < result || result == -1))
        result = index;
    }
    return result;
  }

  /**
   * Turns each backslash-u escape with four hex digits into one char and copies every other char
   * unchanged. An escape with fewer than four characters left is copied as plain text; bad hex
   * digits throw NumberFormatException, which readAppProperty catches and turns into null.
   */
  private static String unescapeUnicode(String text) {
    int marker = 0;
    int length = text.length();
    StringBuffer buffer = new StringBuffer();
    while (marker < length) {
      char currentChar;
      if ((currentChar = text.charAt(marker)) == '\\' && marker + 6 <= length && text.charAt(marker + 1) == 'u') {
        String hex;
        int codepoint = Integer.parseInt(hex = text.substring(marker + 2, marker + 6), 16);
        buffer.append((char)codepoint);
        marker += 6;
      } else {
        buffer.append(currentChar);
        marker++;
      }
    }
    return buffer.toString();
  }

  // Looks up a JAD property, preferring the locale-specific and then the generic variant.
  private String readAppProperty(String key) {
    try {
      // The locale key is the property name with "-" and the short language name added, then the
      // "-gn" form, then the bare name; the first one that is not null wins.
      String locale = MultiLingual.getShortLanguageName();
      String val;
      if ((val = ((MIDlet)Application.instance).getAppProperty(key + "-" + locale)) == null)
        val = ((MIDlet)Application.instance).getAppProperty(key + "-gn");
      if (val == null)
        val = ((MIDlet)Application.instance).getAppProperty(key);
      if (val == null)
        return null;
      String result;
      result = val;
      // Escapes are decoded only here, so every property read through this method can carry
      // characters the JAD cannot hold directly.
      String unescaped = unescapeUnicode(result);
      return unescaped;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Reads the link URL, prompt, message and menu text, with GameUrl and GameLinkName as fallbacks.
   * Prompt, message and menu are upper-cased.
   */
  private void loadOperatorSettings() {
    try {
      if ((operatorUrl = readAppProperty("Operator-URL")) == null)
        operatorUrl = readAppProperty("GameUrl");
      operatorPrompt = readAppProperty("Operator-Prompt");
      if (operatorPrompt != null)
        operatorPrompt = operatorPrompt.toUpperCase();
      operatorMessage = readAppProperty("Operator-Message");
      if (operatorMessage != null)
        operatorMessage = operatorMessage.toUpperCase();
      operatorMenu = readAppProperty("Operator-Menu");
      if (operatorMenu == null)
        operatorMenu = readAppProperty("GameLinkName");
      if (operatorMenu != null)
        operatorMenu = operatorMenu.toUpperCase();
      // Refreshes the label only if gmgItem already has one, which is the case once it was added
      // to mainMenu; calling this again from buildMenuLabels after a language change then relabels
      // it in the new locale.
      if (gmgItem.controlImage != null)
        gmgItem.controlImage = new TextImage(ScreenStack.fontSmallTight, operatorMenu);
    } catch (Exception e) {
      // Any failure leaves the fields read so far and logs error code 4.
      Application.logError(4);
    }
  }

  // Breaks the URL at separators so that each line fits the screen width.
  private void showGmgMessage(boolean allowContinue) {
    try {
      // Works on an upper-cased copy; a null URL skips the loop and leaves wrappedUrl empty.
      String temp = operatorUrl == null ? null : operatorUrl.toUpperCase();
      String wrappedUrl = "";
      int separatorIndex = -1;
      int lastSeparatorIndex = -1;
      while (temp != null) {
        separatorIndex = -1;
        lastSeparatorIndex = -1;
        // Advances to the last separator whose prefix still fits within the display width minus a
        // scaled 16-pixel margin.
        separatorIndex = indexOfSeparator(temp, 0);
        while (separatorIndex != -1 && (ScreenStack.fontSmall.getTextWidth(temp.substring(0, separatorIndex)) < BaseScreen.displayWidth - BaseScreen.getScaledX(16))) {
          lastSeparatorIndex = separatorIndex;
          separatorIndex = indexOfSeparator(temp, separatorIndex);
        }
        // Breaks only when a fitting separator exists and the whole rest is too wide. The piece
        // keeps its separator and gets a trailing space, and the loop runs again on the remainder.
        // With no fitting separator the rest is appended whole, even if too wide.
        if (lastSeparatorIndex != -1 && ScreenStack.fontSmall.getTextWidth(temp) > BaseScreen.displayWidth - BaseScreen.getScaledX(16)) {
          wrappedUrl = wrappedUrl + temp.substring(0, lastSeparatorIndex + 1) + " ";
          temp = temp.substring(lastSeparatorIndex + 1, temp.length());
          continue;
        }
        wrappedUrl = wrappedUrl + temp;
        temp = null;
      }
      // A null operatorMessage would appear here as the text "null"; the callers check it first.
      String fullMessage = operatorMessage + "\n\n" + wrappedUrl;
      // Event 26 reopens the main menu after the message; event 3 does nothing in handleEvent
      // here, so the dialog just closes.
      openConfirmDialog(fullMessage, allowContinue ? 26 : 3, -1, true);
    } catch (Exception e) {}
  }

  /**
   * Only mode 3 without a loaded logo shows the operator message as a full-screen dialog, and then
   * returns true so the caller does not open the main menu itself. An empty message turns the
   * feature off for good by clearing gmgMode.
   */
  private boolean isGmgActive() {
    if (gmgMode == 3 && (gmgLogo == null || "".equals(gmgLogo))) {
      if (operatorMessage != null && !"".equals(operatorMessage)) {
        System.out.println("GetMoreGames: showing screen");
        showGmgMessage(true);
        return true;
      }
      System.out.println("GetMoreGames: error reading Operator-Message from JAD");
      gmgMode = 0;
    }
    System.out.println("GetMoreGames: Message not active");
    System.out.println("gmgMode=" + gmgMode + " gmgLogo=" + gmgLogo);
    return false;
  }

  /**
   * Asks the platform to open the URL; returns false when it throws, so handleEvent can show the
   * message instead.
   */
  private static boolean openPlatformUrl(String url) {
    try {
      ((MIDlet)Application.instance).platformRequest(url);
      return true;
    } catch (ConnectionNotFoundException e) {
      System.out.println(e.toString());
    } catch (Exception e) {
      System.out.println(e.toString());
    }
    return false;
  }

  /**
   * Label for a modeButtons entry; any index outside 0..2 gives an empty string.
   */
  public static String getModeName(int mode) {
    switch (mode) {
      case 0:
        return "" + MultiLingual.get(26) + "";
      case 1:
        return "" + MultiLingual.get(27) + "";
      case 2:
        return "" + MultiLingual.get(28) + "";
    }
    return "";
  }

  /**
   * Stores itself in the static instance so static code can reach the live screen.
   */
  public MainMenuScreen() {
    instance = this;
  }

  /**
   * Rounds and ChallengeScreen.challengeStarted are reset only outside menuMode 1; the flag is also
   * kept when gameMode is 2.
   */
  public static void startGame() {
    if (menuMode != 1) {
      PoolGameScreen.playing = false;
      PoolGameScreen.setRounds(1);
    }
    if (menuMode != 1 && PoolTable.gameMode != 2)
      ChallengeScreen.challengeStarted = false;
    // restartGame runs before setTurnCount, so the reds setting is applied after the reset, not
    // wiped by it.
    GameApp.game.restartGame();
    PoolGameScreen.setTurnCount(PoolGameScreen.elapsedTime);
    GameApp.setState(2);
  }

  /**
   * Must run before any menu is shown: it creates the fonts every label needs, loads the art and
   * fills all menus. Without a "mediumfont" sequence the small font is used for both sizes.
   */
  public final void loadResources() {
    ImageSet sf = new ImageSet("/smallfont.is", true);
    ScreenStack.fontSmall = new BitmapFont(sf, "smallfont");
    ImageSet mf;
    if ((mf = new ImageSet("/mediumfont.is", true)).getImageSequence("mediumfont") != null) {
      ScreenStack.font = new BitmapFont(mf, "mediumfont");
      ScreenStack.font.iOffsetTop = 0;
      ScreenStack.font.iOffsetBottom = 0;
    } else {
      ScreenStack.font = ScreenStack.fontSmall;
    }
    ScreenStack.font.iSpacing = 0;
    ScreenStack.fontSmall.iSpacing = -1;
    // The tight font is a copy of the small font with spacing -2, used where space is short.
    ScreenStack.fontSmallTight = new BitmapFont(ScreenStack.fontSmall);
    ScreenStack.fontSmallTight.iSpacing = -2;
    barAtlas = new ImageSet("/menubars.is", true);
    barImage = barAtlas.getImageSequence("bar");
    menuTitleImage = ImageSequence.createFromImage("/menu-title_00.png");
    menuAtlas = new ImageSet("/menu.is", true);
    ScreenStack.gfxButtonIcons = menuAtlas.getImageSequence("button-icon");
    stickImage = menuAtlas.getImageSequence("stick");
    leftTriImage = menuAtlas.getImageSequence("left-tri");
    rightTriImage = menuAtlas.getImageSequence("right-tri");
    chalkImage = menuAtlas.getImageSequence("chalk");
    leftTriSprite = new IconImage(leftTriImage, 0);
    rightTriSprite = new IconImage(rightTriImage, 0);
    curtainImage = ImageSequence.createFromImage("/curtain_2.png");
    curtainLeftImage = ImageSequence.createFromImage("/curtain_0.png");
    curtainRightImage = ImageSequence.createFromImage("/curtain_1.png");
    // The curtains exist only when both halves loaded; every later curtain step checks both for
    // null.
    if (curtainLeftImage != null && curtainRightImage != null) {
      curtainLeftSprite = new IconImage(curtainLeftImage, 0);
      curtainLeftSprite.clipRect.x0 = 0;
      curtainLeftSprite.clipRect.y0 = 0;
      curtainRightSprite = new IconImage(curtainRightImage, 0);
      // The right half is anchored so its right edge meets the screen edge.
      curtainRightSprite.clipRect.x0 = (short)(BaseScreen.displayWidth - curtainRightImage.getRectWidth(0));
      curtainRightSprite.clipRect.y0 = 0;
    }
    Application.setAppLoading();
    loadImage("/slglogo.png");
    menuTitle = new IconImage(menuTitleImage, 0);
    this.headerItem = new GuiContainer();
    // The header row is as tall as the taller of a text line and a button icon.
    this.headerItem.clipRect.h = (short)Math.max(ScreenStack.fontSmallTight.getFontHeight(), ScreenStack.gfxButtonIcons.getRectHeight(2));
    menuLayout.controlHandler = this;
    menuLayout.clipRect.w = (short)BaseScreen.displayWidth;
    // Row 2 holds the current scene, put there by setupButtons.
    menuLayout.setRow(0, 1, -1, 0);
    menuLayout.setRow(1, 1, 1, 0);
    menuLayout.setRow(2, 1, 6, 0);
    menuLayout.setRow(3, 1, -1, 0);
    menuLayout.setCell(0, 0, menuTitle, 1, 3);
    menuLayout.setCell(3, 0, this.headerItem, 1, 0);
    // Each sub-screen is built in its own try so one failing leaves just that field null. Both are
    // shortened by menuButtonHeight so the soft-key bar stays visible.
    try {
      playScreen = new PlayerSelect();
      playScreen.clipRect.y0 = 0;
      playScreen.clipRect.h = (short)(BaseScreen.displayHeight - this.menuButtonHeight);
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      levelSelectScreen = new ChallengeScreen();
      levelSelectScreen.clipRect.y0 = 0;
      levelSelectScreen.clipRect.h = (short)(BaseScreen.displayHeight - this.menuButtonHeight);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // One language entry per language that MultiLingual reports.
    playerItems = new GuiControl[MultiLingual.languages];
    for (int i = 0; i < MultiLingual.languages; i++)
      playerItems[i] = new GuiControl(true);
    for (int i = 0; i < 2; i++)
      cupButtons[i] = new GuiControl(true);
    resultsTitle.iLayoutFlags = 257;
    resultsRanks.iLayoutFlags = resultsNames.iLayoutFlags = resultsScores.iLayoutFlags = 257;
    resultsTitle.layout();
    resultsLayout.setRow(0, 1, 1, 0);
    resultsLayout.setRow(1, 1, -1, 0);
    resultsLayout.setRow(2, 1, 1, 0);
    resultsLayout.setRow(3, 3, -1, 0);
    resultsLayout.setRow(4, 1, 1, 0);
    resultsLayout.setCell(1, 0, resultsTitle, -1, 3);
    resultsLayout.setCell(3, 0, resultsRanks, 1, 0);
    resultsLayout.setCell(3, 1, resultsScores, 3, 0);
    resultsLayout.setCell(3, 2, resultsNames, 3, 0);
    for (int i = 0; i < 3; i++)
      difficultyButtons[i] = new GuiControl(true);
    for (int i = 0; i < 3; i++)
      modeButtons[i] = new GuiControl(true);
    // Labels need the buttons above to exist, because buildMenuLabels writes into each one.
    buildMenuLabels();
    mainMenu.addControl(startButton);
    mainMenu.addControl(optionsButton);
    mainMenu.addControl(cheatButton);
    mainMenu.addControl(helpButton);
    mainMenu.addControl(aboutButton);
    try {
      String getMoreGames;
      // Digits are tested in the order 0, 1, 2, 3, so a value holding more than one digit takes
      // the first in that order.
      if ((getMoreGames = ((MIDlet)Application.instance).getAppProperty("Operator-Mode")) != null) {
        if (getMoreGames.indexOf("0") != -1) {
          gmgMode = 0;
        } else if (getMoreGames.indexOf("1") != -1) {
          gmgMode = 1;
        } else if (getMoreGames.indexOf("2") != -1) {
          gmgMode = 2;
        } else if (getMoreGames.indexOf("3") != -1) {
          gmgMode = 3;
        }
      } else {
        String gameLinkEnabled;
        // Without Operator-Mode, a GameLinkEnabled value with any of the three cases of "true" in
        // it selects mode 2.
        if ((gameLinkEnabled = ((MIDlet)Application.instance).getAppProperty("GameLinkEnabled")) != null && (
          gameLinkEnabled.indexOf("TRUE") != -1 || gameLinkEnabled.indexOf("True") != -1 || gameLinkEnabled.indexOf("true") != -1)) {
          gmgMode = 2;
        }
      }
      if (gmgMode != 0) {
        loadOperatorSettings();
        gmgLogo = readAppProperty("Operator-Logo");
        // With no Operator-Logo property the default file name is used.
        if (gmgLogo == null)
          gmgLogo = "gmg.png";
        if (gmgMode == 3) {
          Application.setAppLoading();
          loadImage("/" + gmgLogo);
          // In mode 3 the logo is loaded as the background; if it fails, gmgLogo is cleared, and
          // isGmgActive then shows the text message.
          if (this.backgroundImage == null)
            gmgLogo = null;
        }
        // Modes 1 and 2 need both menu text and URL; without them the entry is dropped and the
        // feature turned off.
        if (gmgMode == 1 || gmgMode == 2)
          if (operatorMenu != null && operatorUrl != null && !"".equals(operatorMenu) && !"".equals(operatorUrl)) {
            gmgItem.controlImage = new TextImage(ScreenStack.fontSmallTight, operatorMenu);
            mainMenu.addControl(gmgItem);
          } else {
            System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
            gmgMode = 0;
          }
      }
    } catch (Exception e) {
      System.out.println("Exception in setupGetMoreGames()");
    }
    // Added after the optional link entry so exit stays at the bottom of mainMenu.
    mainMenu.addControl(exitButton);
    // controlsMenu holds two sets of buttons; setupButtons hides one set, depending on whether
    // saved games exist.
    controlsMenu.addControl(startGameButton);
    controlsMenu.addControl(allOptionsButton);
    controlsMenu.addControl(confirmButton);
    controlsMenu.addControl(option1Button);
    controlsMenu.addControl(option0Button);
    controlsMenu.addControl(option2Button);
    difficultyMenu.addControl(backButton);
    for (int i = 0; i < 3; i++)
      difficultyMenu.addControl(difficultyButtons[i]);
    chooseMenu.addControl(dummyButton);
    for (int i = 0; i < 3; i++)
      chooseMenu.addControl(modeButtons[i]);
    optionsMenu.addControl(difficultyButton);
    optionsMenu.addControl(levelButton);
    cupMenu.addControl(cupButton);
    for (int i = 0; i < 2; i++)
      cupMenu.addControl(cupButtons[i]);
    cheatMenu.addControl(unlockButton);
    cheatMenu.addControl(soundButton);
    cheatMenu.addControl(unlockAllButton);
    cheatMenu.addControl(resetScoresButton);
    cheatMenu.addControl(playerMenuButton);
    playerMenu.addControl(playerMenuBack);
    for (int i = 0; i < MultiLingual.languages; i++)
      playerMenu.addControl(playerItems[i]);
    helpMenu.addControl(creditsButton);
    helpMenu.addControl(instructionsButton);
    helpMenu.addControl(strategyButton);
    helpMenu.addControl(cheatInfoButton);
    helpMenu.addControl(creditsInfoButton);
  }

  /**
   * Sets the text on every button from the current language; it runs at load and again after a
   * language change, replacing each controlImage.
   */
  private void buildMenuLabels() {
    loadOperatorSettings();
    allOptionsButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(9) + "");
    resetButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(9) + "");
    startGameButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(8) + "");
    startButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(7) + "");
    optionsButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(10) + "");
    cheatButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(11) + "");
    helpButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(12) + "");
    exitButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(13) + "");
    confirmButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(14) + "");
    option1Button.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(15) + "");
    option0Button.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(16) + "");
    option2Button.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(18) + "");
    BitmapFont font = ScreenStack.fontSmall;
    backButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(20) + "");
    for (int i = 0; i < 3; i++)
      difficultyButtons[i].controlImage = new TextImage(font, PoolGameScreen.formatLabel(0, i));
    dummyButton.controlImage = new TextImage(ScreenStack.fontSmall, "DIFF_DUMMY");
    for (int i = 0; i < 3; i++)
      modeButtons[i].controlImage = new TextImage(font, getModeName(i));
    difficultyButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(31) + "");
    levelButton.controlImage = new TextImage(font, "" + MultiLingual.get(33) + "");
    cupButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(40) + "");
    for (int i = 0; i < 2; i++)
      cupButtons[i].controlImage = new TextImage(ScreenStack.fontSmallTight, getCupLabel(i));
    for (int i = 0; i < MultiLingual.languages; i++)
      playerItems[i].controlImage = new TextImage(ScreenStack.fontSmall, MultiLingual.languageLongName[i]);
    playerMenuBack.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(45) + "");
    playerMenuButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(45) + "");
    unlockButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(11) + "");
    // The label is padded with a space on each side and placed between the two triangle sprites in
    // a one-row, three-cell layout.
    TextImage secretLabel = new TextImage(ScreenStack.fontSmall, " " + MultiLingual.get(43) + " ");
    CellLayout layout = new CellLayout(1);
    layout.setRow(0, 3, -1, 0);
    layout.setCell(0, 0, leftTriSprite, -1, 2);
    layout.setCell(0, 1, secretLabel, -1, 2);
    layout.setCell(0, 2, rightTriSprite, -1, 2);
    layout.layout();
    levelInfoButton.controlImage = layout;
    soundLabel = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(44) + " ");
    // Icon frame 0 means sound on and frame 1 means off; every later sound toggle sets the same
    // frame.
    soundIconSprite = new IconImage(ScreenStack.gfxButtonIcons, soundOn ? 0 : 1);
    CellLayout soundLayout = new CellLayout(1);
    soundLayout.setRow(0, 2, -1, 0);
    soundLayout.setCell(0, 0, soundLabel, -1, 2);
    soundLayout.setCell(0, 1, soundIconSprite, -1, 2);
    soundLayout.layout();
    soundButton.controlImage = soundLayout;
    resetScoresButton.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: RESET HISCORES");
    unlockAllButton.controlImage = new TextImage(ScreenStack.fontSmall, "CHEAT: UNLOCK ALL");
    creditsButton.controlImage = new TextImage(ScreenStack.font, "" + MultiLingual.get(12) + "");
    instructionsButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(46) + "");
    aboutButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(50) + "");
    instructionsText.textLayout.iLayoutFlags = 1;
    strategyText.textLayout.iLayoutFlags = 1;
    cheatInfoText.textLayout.iLayoutFlags = 1;
    strategyButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(47) + "");
    cheatInfoButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(48) + "");
    creditsInfoButton.controlImage = new TextImage(ScreenStack.fontSmall, "" + MultiLingual.get(49) + "");
    creditsText.iLayoutFlags = 1;
    aboutText.textLayout.iLayoutFlags = 1;
  }

  /**
   * Rebuilds the scrolling credits each time they open. It adds one trailing blank line per font
   * height that headerItem's top sits below the title height. For example, a gap of 50 with a
   * 12-pixel font gives 5 lines (50, 38, 26, 14, 2, then below zero).
   */
  private void buildCreditsText() {
    Application.resetFrameTime();
    String padding = "";
    int extraHeight = this.headerItem.clipRect.y0 - menuTitleImage.getRectHeight(0);
    while (extraHeight > 0) {
      extraHeight -= ScreenStack.font.getFontHeight();
      padding = padding + "\n";
    }
    creditsText.clearText();
    // The leading blank lines make the credits start below the visible area before they scroll up.
    creditsText.formatText(ScreenStack.font, "\n\n\n\n\n\n\n\n\n\n\n");
    creditsText.formatText(ScreenStack.fontSmall, "***\n\n");
    creditsText.formatText(ScreenStack.font, "" + MultiLingual.get(69) + "");
    creditsText.formatText(ScreenStack.fontSmall, "\n\n***\n\n\n");
    creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(70) + "");
    creditsText.formatText(ScreenStack.fontSmall, "\n\n\n***\n\n\n\n");
    creditsText.formatText(ScreenStack.font, "" + MultiLingual.get(49) + "\n\n\n\n");
    creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(71) + "\n\n");
    creditsText.formatText(ScreenStack.font, "JOHN SMITH\nJANE DOE\n\n\n\n");
    creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(72) + "\n\n");
    creditsText.formatText(ScreenStack.font, "ALEX BROWN\nSAM 'SAMMY' GREEN\n\n\n");
    creditsText.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(75) + "\n\n");
    creditsText.formatText(ScreenStack.font, "ROBIN WHITE\n");
    creditsText.formatText(ScreenStack.font, padding);
  }

  /**
   * Sets the chooseMenu heading text for choice 1 or any other choice. Shows mode i only while i
   * is at most unlockCounts[1]: the default of 1 shows modes 0 and 1, and unlocking all (2) shows
   * all three.
   */
  private static void updateModeButtons() {
    TextImage dummyLabel = (TextImage)dummyButton.controlImage;
    if (choice == 1) {
      dummyLabel.setText("" + MultiLingual.get(25) + "");
    } else {
      dummyLabel.setText("" + MultiLingual.get(24) + "");
    }
    for (int i = 0; i < 3; i++) {
      modeButtons[i].hidden = !(i <= unlockCounts[1]);
    }
  }

  /**
   * Name of cup 0 or 1; other indexes give an empty string.
   */
  private static String getCupLabel(int index) {
    switch (index) {
      case 0:
        return "" + MultiLingual.get(41) + "";
      case 1:
        return "" + MultiLingual.get(42) + "";
    }
    return "";
  }

  /**
   * Fills the four columns of the results table for one cup and lays them out; the line height is
   * one and a half small-font lines.
   */
  private static void buildResultsTable(int cupType) {
    resultsRanks.iLineHeight = resultsNames.iLineHeight = resultsScores.iLineHeight = ScreenStack.fontSmall.getFontHeight() * 3 / 2;
    resultsRanks.clearText();
    resultsNames.clearText();
    resultsScores.clearText();
    resultsTitle.clearText();
    resultsTitle.formatText(ScreenStack.font, getCupLabel(cupType) + "\n" + MultiLingual.get(40) + "");
    resultsTitle.layout();
    String names = "";
    String scores = "";
    for (int i = 0; i < GameApp.hiscores.getCount(cupType); i++) {
      names = names + GameApp.hiscores.getName(cupType, i) + "\n";
      StringBuffer buffer = new StringBuffer().append(scores).append("\u00a3");
      int scoreValue;
      int thousands = (scoreValue = GameApp.hiscores.getScore(cupType, i)) / 1000 % 1000;
      int millions = scoreValue / 1000000;
      String strScore;
      if (millions > 0) {
        // The decimal is shown only for 100 thousand or more, so 1,050,000 gives "1M".
        strScore = "" + millions + ((thousands > 99) ? ("." + (thousands / 100)) : "") + "M ";
      } else if (thousands > 100) {
        strScore = "" + thousands + "K ";
      } else {
        int unitsPart = scoreValue % 1000;
        int thousandsPart = scoreValue / 1000 % 1000;
        int millionsPart = scoreValue / 1000000;
        // Units get zero-padded to three digits only when a higher group exists.
        String strScore2 = "" + ((thousandsPart + millionsPart > 0) ? Application.formatNumber(unitsPart, 3, '0') : ("" + unitsPart));
        if (thousandsPart + millionsPart > 0)
          strScore2 = "" + ((millionsPart > 0) ? Application.formatNumber(thousandsPart, 3, '0') : ("" + thousandsPart)) + "," + strScore2;
        if (millionsPart > 0)
          strScore2 = "" + millionsPart + "," + strScore2;
        strScore = strScore2;
      }
      scores = buffer.append(strScore).append("\n").toString();
    }
    // The rank column always holds five lines, however many entries getCount returns.
    resultsRanks.formatText(ScreenStack.fontSmall, "1\n2\n3\n4\n5");
    resultsScores.formatText(ScreenStack.fontSmall, scores);
    resultsNames.formatText(ScreenStack.fontSmall, names);
    resultsRanks.layout();
    resultsNames.layout();
    resultsScores.layout();
    resultsLayout.layout();
  }

  /**
   * Prepares the title screen: frees the old background before loading title.png, then places
   * title_0 to title_2 at the bottom-right corner and title_3 centred across, with its middle at
   * three quarters of the screen height. Missing images leave those sprites null.
   */
  public final void loadTitle() {
    Application.setAppLoading();
    Application.resetFrameTime();
    this.backgroundImage = null;
    Application.gc();
    loadImage("/title.png");
    setScreenState(-1);
    // Bit 4 of menuButtons makes process pop the screen on a key press; the value is set here for
    // the title stage.
    this.menuButtons = 4;
    for (int i = 0; i < 3; i++) {
      titleImages[i] = ImageSequence.createFromImage("/title_" + i + ".png");
      if (titleImages[i] != null) {
        titleSprites[i] = new IconImage(titleImages[i], 0);
        titleSprites[i].clipRect.x0 = (short)(BaseScreen.displayWidth - titleImages[i].getRectWidth(0));
        titleSprites[i].clipRect.y0 = (short)(BaseScreen.displayHeight - titleImages[i].getRectHeight(0));
      }
    }
    titleImages[3] = ImageSequence.createFromImage("/title_3.png");
    if (titleImages[3] != null) {
      titleSprites[3] = new IconImage(titleImages[3], 0);
      titleSprites[3].clipRect.x0 = (short)((BaseScreen.displayWidth - titleImages[3].getRectWidth(0)) / 2);
      titleSprites[3].clipRect.y0 = (short)(BaseScreen.displayHeight * 3 / 4 - titleImages[3].getRectHeight(0) / 2);
    }
  }

  /**
   * Staggers the three corner sprites to start at 400, 800 and 1200 and the centre one at 1600,
   * each lasting 500.
   */
  public static void animateTitle() {
    for (int i = 0; i < 3; i++) {
      if (titleSprites[i] != null)
        ScreenStack.doTransition(titleSprites[i], 17, 400 * (i + 1), 500);
    }
    if (titleSprites[3] != null)
      ScreenStack.doTransition(titleSprites[3], 18, 1600, 500);
  }

  /**
   * Clears only the three corner sprites; paintInternal tests titleSprites[0] before drawing any
   * of the four, so the title art stops drawing.
   */
  public final void releaseTitle() {
    Application.gc();
    if (ScreenStack.currentContainer != null)
      ScreenStack.currentContainer.close();
    menuTitleImage.unload();
    for (int i = 0; i < 3; i++)
      titleSprites[i] = null;
    this.backgroundImage = null;
    Application.gc();
  }

  /**
   * Reloads art that may have been unloaded while the game ran, then forces a full redraw.
   */
  public final void restoreResources() {
    Application.gc();
    if (this.backgroundImage == null)
      loadImage("/menu_bg.png");
    menuAtlas.reloadImages();
    if (menuTitleImage != null)
      menuTitleImage.reload();
    Application.gc();
    BaseScreen.forceRedraw = true;
  }

  /**
   * Shows the main menu, starts the menu music if sound is on and a track is set, and runs the
   * curtain intro if one is pending.
   */
  public final void open() {
    open(mainMenu);
    setScreenState(0);
    if (soundOn && SoundBank.currentSound[0] != 0)
      SoundBank.play(0, 0, true, 0);
    playCurtainIntro();
  }

  /**
   * Restores the default unlock levels and turns the controls screen back on.
   */
  private static void resetUnlocks() {
    unlockCounts[0] = 3;
    unlockCounts[1] = 1;
    unlockCounts[2] = 1;
    showControls = true;
  }

  /**
   * Raises unlockCounts[index] to value and returns true only if it went up; a lower or equal
   * value changes nothing.
   */
  public static boolean unlockUpTo(int index, int value) {
    if (unlockCounts[index] < value) {
      unlockCounts[index] = value;
      return true;
    }
    return false;
  }

  /**
   * Runs when a scene becomes current. Outside the game scene it places the scene in row 2 and
   * picks which frame rows show. It then sets menuButtons, whose bit 1 draws the right soft key,
   * bit 2 the left one and bit 4 lets any key go back. Text pages are refilled here so they follow
   * the current language.
   */
  public final void setupButtons(ScreenLayout scene) {
    if (scene != GameApp.game) {
      menuLayout.setCell(2, 0, scene, 1, 0);
      if (scene instanceof MenuLayout)
        ((MenuLayout)scene).iLayoutFlags = this.styleIndex;
      // The player and challenge screens hide the title row and row 1; score and text pages keep
      // the title but hide row 1.
      if (scene != playScreen && scene != levelSelectScreen) {
        if (scene != resultsLayout && !(scene instanceof TextLayout) && !(scene instanceof TextScrollLayout)) {
          menuLayout.setRowFlags(0, -1, 0);
          menuLayout.setRowFlags(1, 1, 0);
        } else {
          menuLayout.setRowFlags(0, -1, 0);
          menuLayout.setRowFlags(1, 0, 0);
        }
      } else {
        menuLayout.setRowFlags(0, 0, 0);
        menuLayout.setRowFlags(1, 0, 0);
      }
      menuLayout.layout();
    }
    if (scene instanceof MenuLayout) {
      MenuLayout menu = (MenuLayout)scene;
      // Clearing iSelected before down() lets down() pick the first selectable item.
      menu.iSelected = -1;
      menu.down();
      if (menu == mainMenu) {
        this.menuButtons = 2;
      } else {
        this.menuButtons = 3;
      }
    }
    if (scene instanceof TextScrollLayout || scene instanceof TextLayout)
      this.menuButtons = 1;
    if (scene == aboutText || scene == instructionsText || scene == cheatInfoText || scene == strategyText)
      this.menuButtons = 1;
    if (scene == aboutText) {
      Application.resetFrameTime();
      aboutText.textLayout.clearText();
      aboutText.textLayout.formatText(ScreenStack.font, "" + MultiLingual.get(63) + "");
      aboutText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(64) + "V" + ((MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
      aboutText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(65) + "\n\n");
      aboutText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(66) + "\n\n");
      aboutText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(67) + "\n\n");
      aboutText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(68) + "\n\n");
    }
    if (scene == instructionsText) {
      Application.resetFrameTime();
      instructionsText.textLayout.clearText();
      instructionsText.textLayout.formatText(ScreenStack.font, "" + MultiLingual.get(52) + "");
      instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(54) + " \n\n");
      instructionsText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(55) + " \n\n");
    }
    if (scene == strategyText) {
      Application.resetFrameTime();
      strategyText.textLayout.clearText();
      strategyText.textLayout.formatText(ScreenStack.font, "" + MultiLingual.get(58) + "");
      strategyText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(59) + "");
      strategyText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(60) + "");
      strategyText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(61) + "");
    }
    if (scene == cheatInfoText) {
      Application.resetFrameTime();
      cheatInfoText.textLayout.clearText();
      cheatInfoText.textLayout.formatText(ScreenStack.font, "" + MultiLingual.get(48) + "");
      cheatInfoText.textLayout.formatText(ScreenStack.fontSmall, "" + MultiLingual.get(51) + "");
    }
    if (scene == creditsText) {
      this.menuButtons = 1;
      buildCreditsText();
    }
    // A confirm dialog always has the left key and adds the right one when it has a No event.
    if (scene == ScreenStack.confirmDialog)
      this.menuButtons = 2 | (ScreenStack.confirmNoEvent == -1 ? 0 : 1);
    if (scene == playScreen) {
      if (menuMode == 1) {
        this.menuButtons = 2;
      } else {
        this.menuButtons = 4;
      }
    }
    if (scene == resultsLayout)
      this.menuButtons = 1;
    if (scene == mainMenu) {
      choice = -1;
      cheatButton.hidden = false;
    }
    if (soundOn && SoundBank.currentSound[0] != 0)
      SoundBank.play(0, 0, true, 0);
    if (scene == controlsMenu) {
      boolean hasSaves = GameApp.hasSaveSlot(0) || GameApp.hasSaveSlot(1) || GameApp.hasSaveSlot(2) || GameApp.hasSaveSlot(3);
      // Shows the new-game buttons when no slot holds a save, when waitingForConfirm was set by an
      // earlier pass, or when controlsMenu sits under itself. That last case follows
      // startGameButton, which pushes controlsMenu again; the duplicate entry is then dropped
      // without a transition.
      if (!hasSaves || getPreviousScreen() == controlsMenu || waitingForConfirm) {
        if (getPreviousScreen() == controlsMenu)
          popScreen(false);
        waitingForConfirm = false;
        confirmButton.hidden = false;
        option1Button.hidden = false;
        option0Button.hidden = false;
        option2Button.hidden = false;
        startGameButton.hidden = true;
        allOptionsButton.hidden = true;
        controlsMenu.iSelected = 0;
        controlsMenu.layout();
        return;
      }
      // Saved games exist: offer to continue the ones that are present.
      controlsMenu.iSelected = 0;
      waitingForConfirm = true;
      confirmButton.hidden = true;
      startGameButton.hidden = false;
      option1Button.hidden = !GameApp.hasSaveSlot(1);
      option0Button.hidden = !GameApp.hasSaveSlot(0);
      option2Button.hidden = !GameApp.hasSaveSlot(2);
      // The all-options entry is hidden when none of the three slots it stands for has a save.
      allOptionsButton.hidden = option1Button.hidden && option0Button.hidden && option2Button.hidden;
      controlsMenu.layout();
    } else {
      // Any other scene clears the flag, so a later visit to controlsMenu starts from the save
      // check again.
      waitingForConfirm = false;
    }
  }

  /**
   * Handles a selected menu item, with one block per menu. Input on the front end is ignored while
   * a screen transition runs (screenState other than 1). The blocks are not exclusive, but each
   * item belongs to one menu.
   */
  public final void controlExecuted(ScreenLayout menu, GuiControl item) {
    if (ScreenStack.screenState != 1 && GameApp.state == 1)
      return;
    if (item == gmgItem) {
      // Modes 1 and 2 ask first if a prompt is set (event 25 opens the link, event 3 cancels);
      // without a prompt they open it at once. Mode 3 shows the message with no way into the menu.
      if (gmgMode != 1 && gmgMode != 2) {
        if (gmgMode == 3)
          showGmgMessage(false);
      } else if (operatorPrompt != null && !"".equals(operatorPrompt)) {
        openConfirmDialog("", 25, 3, true);
        ScreenStack.confirmDialog.clearText();
        ScreenStack.confirmDialog.formatText(ScreenStack.fontSmallTight, operatorPrompt);
        ScreenStack.confirmDialog.layout();
      } else {
        handleEvent(25);
      }
    }
    if (menu == mainMenu) {
      if (item == startButton) {
        pushScreen(controlsMenu, true);
        // Closing the curtains sets curtainPending, so the next open() of the main menu plays the
        // intro again.
        if (curtainLeftSprite != null && curtainRightSprite != null && !this.curtainPending) {
          curtainLeftSprite.clipRect.x0 = 0;
          curtainLeftSprite.clipRect.y0 = 0;
          ScreenStack.doTransition(curtainLeftSprite, 33, 0, 500);
          curtainRightSprite.clipRect.x0 = (short)(BaseScreen.displayWidth - curtainRightSprite.clipRect.w);
          curtainRightSprite.clipRect.y0 = 0;
          ScreenStack.doTransition(curtainRightSprite, 34, 0, 500);
          this.curtainPending = true;
        }
      }
      if (item == optionsButton)
        pushScreen(optionsMenu, true);
      if (item == helpButton)
        pushScreen(helpMenu, true);
      if (item == cheatButton) {
        resetScoresButton.hidden = !BaseScreen.cheatsEnabled;
        unlockAllButton.hidden = !BaseScreen.cheatsEnabled;
        pushScreen(cheatMenu, true);
      }
      // Exit goes through a dialog; its event 2 quits, and event 3 cancels.
      if (item == exitButton)
        openConfirmDialog("" + MultiLingual.get(78) + "", 2, 3, false);
    }
    if (menu == chooseMenu) {
      int index = -1;
      for (int i = 0; i < 3; i++) {
        if (item == modeButtons[i]) {
          index = i;
          break;
        }
      }
      // In challenge mode the pick sets the multiplier and goes to level select; otherwise it sets
      // the difficulty and goes to the reds menu.
      if (index != -1) {
        if (choice == 0) {
          ChallengeScreen.multiplierIndex = index;
          pushScreen(levelSelectScreen, true);
        } else {
          PoolTable.difficulty = index;
          pushScreen(difficultyMenu, true);
        }
      }
    }
    if (menu == controlsMenu) {
      if (item == startGameButton)
        pushScreen(controlsMenu, true);
      if (item == option1Button) {
        PoolTable.playerMode = 1;
        menuMode = 0;
        choice = 1;
        // When saves are listed the pick resumes that slot; otherwise an existing save triggers
        // the overwrite dialog (event 4), and a free slot goes on to set up a new game.
        if (waitingForConfirm) {
          GameApp.hasSaveSlot(choice);
          resumeSavedGame();
        } else if (GameApp.hasSaveSlot(choice)) {
          openConfirmDialog("" + MultiLingual.get(77) + "", 4, 3, false);
        } else {
          updateModeButtons();
          pushScreen(chooseMenu, true);
        }
      }
      if (item == option2Button) {
        PoolTable.playerMode = 0;
        menuMode = 0;
        choice = 2;
        if (waitingForConfirm) {
          GameApp.hasSaveSlot(choice);
          resumeSavedGame();
        } else {
          PoolTable.opponent = 0;
          if (GameApp.hasSaveSlot(choice)) {
            openConfirmDialog("" + MultiLingual.get(77) + "", 4, 3, false);
          } else {
            pushScreen(difficultyMenu, true);
          }
        }
      }
      if (item == option0Button) {
        menuMode = 1;
        choice = 0;
        if (waitingForConfirm) {
          GameApp.hasSaveSlot(choice);
          resumeSavedGame();
        } else if (GameApp.hasSaveSlot(choice)) {
          openConfirmDialog("" + MultiLingual.get(77) + "", 4, 3, false);
        } else {
          ChallengeScreen.resetChallenge();
          ChallengeScreen.stageIndex = 0;
          updateModeButtons();
          pushScreen(chooseMenu, true);
        }
      }
    }
    if (menu == difficultyMenu) {
      int i;
      // The loop leaves i at 3 when the item is not a difficulty button (the back entry), and
      // nothing starts.
      for (i = 0; i < 3 && item != difficultyButtons[i]; i++) {}
      if (i != 3) {
        PoolTable.gameMode = 0;
        // The reds index (6, 10 or 15) is stored in elapsedTime, and startGame passes it on to
        // setTurnCount (PoolTable.loadSettings reads it).
        PoolGameScreen.elapsedTime = i;
        // Two-player games (playerMode 1) go through player selection; the other modes start at
        // once.
        if (PoolTable.playerMode == 1) {
          PlayerSelect.matchConfirmed = false;
          PlayerSelect.selectingOpponent = false;
          pushScreen(playScreen, true);
        } else {
          startGame();
        }
      }
    }
    if (menu == cupMenu) {
      // Each cup button fills the results table for its cup before showing it.
      for (int i = 0; i < 2; i++) {
        if (item == cupButtons[i]) {
          buildResultsTable(i);
          pushScreen(resultsLayout, true);
        }
      }
    }
    if (menu == cheatMenu) {
      if (item == soundButton) {
        soundOn = !soundOn;
        soundIconSprite.image = soundOn ? 0 : 1;
        SoundBank.enableSound(soundOn);
        // Music restarts at once only on the front end; elsewhere it is stopped.
        if (GameApp.state == 1) {
          SoundBank.play(0, 0, true, 0);
        } else {
          PoolGameScreen.stopMusic();
        }
      }
      if (item == unlockAllButton) {
        // Unlocking all sets category 0 to the number of players in playerOrder and category 1 to
        // 2, which shows every mode button.
        unlockCounts[0] = PlayerSelect.playerOrder.length;
        unlockCounts[1] = 2;
        unlockCounts[2] = 1;
        showControls = false;
        openConfirmDialog("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
      } else if (item == resetScoresButton) {
        resetUnlocks();
        openConfirmDialog("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
      }
    }
    if (menu == playerMenu) {
      // Picking a language rebuilds the labels here and in PoolGameScreen, then leaves the
      // language menu.
      for (int i = 0; i < MultiLingual.languages; i++) {
        if (item == playerItems[i]) {
          MultiLingual.setLanguage(i);
          buildMenuLabels();
          PoolGameScreen.buildMenuLabels();
          popScreen(true);
        }
      }
    }
  }

  /**
   * Returns straight to a challenge that is under way and not over; otherwise it opens level
   * select.
   */
  private void continueChallenge() {
    if (ChallengeScreen.challengeStarted && !PoolTable.gameOver) {
      GameApp.setState(2);
      return;
    }
    pushScreen(levelSelectScreen, true);
  }

  /**
   * Loads the save slot for choice. The challenge is reset before loading so the slot's data is
   * what remains. Challenge saves continue the challenge, as do menuMode 4 saves whose gameMode is
   * 2. Any other save enters the game only if PoolGameScreen.canAct() agrees.
   */
  private void resumeSavedGame() {
    if (menuMode == 1)
      ChallengeScreen.resetChallenge();
    GameApp.loadSaveSlot(choice);
    if (menuMode == 1) {
      continueChallenge();
      return;
    }
    if (menuMode == 4 && PoolTable.gameMode == 2) {
      continueChallenge();
      return;
    }
    if (PoolGameScreen.canAct())
      GameApp.setState(2);
  }

  /**
   * Scrolls a text panel only when its text is taller than its view. The step is scaled by the
   * screen scale and the frame time, so speed does not depend on frame rate, and the scroll bar
   * follows the offset.
   */
  private static void updateScroll(TextScrollLayout target) {
    if (target.textLayout.rectDocument.h > target.clipRect.h) {
      int step = FixedPoint.fpMul(8388608, BaseScreen.fp_sx);
      int delta = FixedPoint.fpMul(Application.fp_deltatime, step);
      if (BaseScreen.keysDown(1)) {
        target.textLayout.scroll(delta);
      } else if (BaseScreen.keysDown(8)) {
        target.textLayout.scroll(-delta);
      }
      target.scrollBar.setPosition(-target.textLayout.iYScroll);
    }
  }

  public final void process() {
    // On the title screen, a key press while the title image shows (or no title image at all)
    // switches to the menu background. It sets state 1 and opens the sound question dialog, whose
    // events 17 and 18 turn sound on or off. One key group also turns cheats on.
    if (GameApp.state == 0) {
      if (this.backgroundImage != null) {
        idleTicks += Application.lastFrameTime;
        if (idleTicks > 1000)
          idleTicks -= 1000;
        if (BaseScreen.keysPressed(1048575)) {
          this.backgroundImage = null;
          if (BaseScreen.keysPressed(16384))
            BaseScreen.cheatsEnabled = true;
          loadImage("/menu_bg.png");
          GameApp.restartFrontEnd();
          BaseScreen.forceRedraw = true;
          GameApp.state = 1;
          openConfirmDialog("" + MultiLingual.get(79) + "", 17, 18, true);
          ScreenStack.doTransition(menuTitle, 20, 250, 500);
        }
      } else {
        GameApp.state = 1;
        openConfirmDialog("" + MultiLingual.get(79) + "", 17, 18, true);
        ScreenStack.doTransition(menuTitle, 20, 250, 500);
      }
      super.process();
      return;
    }
    idleTicks += Application.lastFrameTime;
    if (idleTicks > 1000)
      idleTicks -= 1000;
    // Bit 4 lets any key go back, except on the player and challenge screens, which handle their
    // own keys.
    if ((this.menuButtons & 0x4) != 0 && ScreenStack.currentContainer != playScreen && ScreenStack.currentContainer != levelSelectScreen &&
      BaseScreen.keysPressed(1048575))
      popScreen(true);
    if (ScreenStack.currentContainer instanceof TextScrollLayout)
      updateScroll((TextScrollLayout)ScreenStack.currentContainer);
    if (ScreenStack.currentContainer == levelSelectScreen)
      updateScroll(ChallengeScreen.menuPanel);
    // Credits scroll up by themselves and close when scroll reports it can go no further.
    if (ScreenStack.currentContainer == creditsText) {
      TextLayout textPanel = (TextLayout)ScreenStack.currentContainer;
      int step = FixedPoint.fpMul(2097152, BaseScreen.fp_sx);
      if (!textPanel.scroll(-FixedPoint.fpMul(Application.fp_deltatime, step)))
        popScreen(true);
    }
    super.process();
  }

  /**
   * Sets choice again from the current mode so it names the save slot of the game that is active.
   */
  private static void updateModeSelection() {
    if (menuMode == 0) {
      if (PoolTable.playerMode == 1) {
        choice = 1;
      } else {
        choice = 2;
      }
    } else if (menuMode == 1) {
      choice = 0;
    } else if (menuMode == 4) {
      choice = 3;
    }
  }

  /**
   * Runs the base handler first, then the command. Commands 17 and 18 come from the sound dialog,
   * 25 and 26 from the link feature, and 4 from the save-overwrite dialog.
   */
  public final void handleEvent(int command) {
    super.handleEvent(command);
    switch (command) {
      case 2:
        Application.quit();
        break;
      case 3:
        break;
      case 4:
        // Overwriting a save: it finishes the round, resets the challenge, deletes the slot, then
        // moves on to the menu that starts a new game of that kind. Choice 0 also resets unlocks.
        ScreenLayout new_scene = null;
        switch (choice) {
          case 0:
            updateModeButtons();
            new_scene = chooseMenu;
            resetUnlocks();
            break;
          case 1:
            updateModeButtons();
            new_scene = chooseMenu;
            break;
          case 2:
            new_scene = difficultyMenu;
            break;
          case 3:
            new_scene = levelSelectScreen;
            break;
        }
        PoolGameScreen.finishRound(1);
        ChallengeScreen.resetChallenge();
        GameApp.deleteSaveSlot(choice);
        pushScreen(new_scene, true);
        popScreen(false);
        updateModeSelection();
        break;
      case 5:
        open();
        updateModeSelection();
        break;
      case 10:
        popScreen(true);
        break;
      case 11:
        startGame();
        break;
      case 12:
        GameApp.restartFrontEnd();
        break;
      case 17:
        soundOn = true;
        Application.resetFrameTime();
        soundIconSprite.image = soundOn ? 0 : 1;
        SoundBank.enableSound(soundOn);
        SoundBank.play(0, 0, true, 0);
        SoundBank.setVolume(0, SoundBank.volume_level[0]);
        // After the sound choice the operator message takes over if active; otherwise the main
        // menu opens.
        if (!isGmgActive())
          open();
        break;
      case 18:
        soundOn = false;
        soundIconSprite.image = soundOn ? 0 : 1;
        SoundBank.enableSound(soundOn);
        if (!isGmgActive())
          open();
        break;
      case 19:
        PlayerSelect.selectingOpponent = true;
        PlayerSelect.matchConfirmed = false;
        GameApp.showScene(playScreen);
        break;
      case 23:
        GameApp.setState(2);
        PoolTable.finishGame(0);
        PoolGameScreen.menuOpen = false;
        updateModeSelection();
        break;
      case 24:
        GameApp.setState(2);
        updateModeSelection();
        break;
      case 25:
        try {
          System.out.println("Attempting to connect to: " + operatorUrl);
          // A link that opens in mode 1 quits the app; a link that fails shows the operator
          // message if there is one.
          if (openPlatformUrl(operatorUrl)) {
            if (gmgMode == 1) {
              System.out.println("Connected OK, quitting...");
              handleEvent(2);
            }
          } else {
            if (operatorMessage != null && !"".equals(operatorMessage)) {
              System.out.println("Failed to connect, showing error message...");
              showGmgMessage(false);
              break;
            }
          }
        } catch (Exception e) {
          // Any exception while opening also quits.
          System.out.println("Exception reading app property: " + e);
          handleEvent(2);
        }
        break;
      case 26:
        open();
        break;
    }
  }

  /**
   * Slides the curtains with transitions 17 and 18 once, then clears curtainPending so later
   * main-menu entries skip it.
   */
  private void playCurtainIntro() {
    if (curtainLeftSprite != null && curtainRightSprite != null && this.curtainPending) {
      curtainLeftSprite.clipRect.x0 = 0;
      curtainLeftSprite.clipRect.y0 = 0;
      ScreenStack.doTransition(curtainLeftSprite, 17, 0, 500);
      curtainRightSprite.clipRect.x0 = (short)(BaseScreen.displayWidth - curtainRightSprite.clipRect.w);
      curtainRightSprite.clipRect.y0 = 0;
      ScreenStack.doTransition(curtainRightSprite, 18, 0, 500);
      this.curtainPending = false;
    }
  }

  /**
   * Adds the menu animations for each transition step after the base class has set the step. Step
   * 0 enters, step 2 leaves with the chosen item kept, and step 3 leaves with all items. Event 1
   * is scheduled for when the animations end: each item starts at 75 and lasts 250, so it fires at
   * 325, and text pages at 500.
   */
  public final void setScreenState(int step) {
    super.setScreenState(step);
    switch (step) {
      case 0:
        if (ScreenStack.currentContainer == mainMenu)
          playCurtainIntro();
        if (ScreenStack.currentContainer instanceof MenuLayout) {
          MenuLayout menu;
          (menu = (MenuLayout)ScreenStack.currentContainer).layout();
          for (int i = 0; i < menu.controlList.size(); i++) {
            GuiControl item = (GuiControl)menu.controlList.elementAt(i);
            ScreenStack.doTransition(item, 18, 75, 250);
          }
          ScreenStack.addEvent(1, 325);
        } else if (ScreenStack.currentContainer instanceof TextScrollLayout || ScreenStack.currentContainer instanceof TextLayout) {
          ScreenStack.doTransition(ScreenStack.currentContainer, 24, 0, 500);
          ScreenStack.addEvent(1, 500);
        } else if (ScreenStack.currentContainer == playScreen) {
          // The player screen has no animation here but still gets an 800 delay before event 1.
          ScreenStack.addEvent(1, 800);
        } else {
          ScreenStack.addEvent(1, 0);
        }
        break;
      case 1:
        break;
      case 2:
        if (ScreenStack.currentContainer instanceof MenuLayout) {
          MenuLayout menu;
          (menu = (MenuLayout)ScreenStack.currentContainer).layout();
          for (int i = 0; i < menu.controlList.size(); i++) {
            GuiControl item = (GuiControl)menu.controlList.elementAt(i);
            // On step 2 only unselected items leave, so the chosen entry stays in view.
            if (menu.iSelected != i)
              ScreenStack.doTransition(item, 34, 75, 250);
          }
          ScreenStack.addEvent(1, 325);
        } else {
          ScreenStack.addEvent(1, 0);
        }
        break;
      case 3:
        if (ScreenStack.currentContainer instanceof MenuLayout) {
          MenuLayout menu;
          (menu = (MenuLayout)ScreenStack.currentContainer).layout();
          for (int i = 0; i < menu.controlList.size(); i++) {
            GuiControl item = (GuiControl)menu.controlList.elementAt(i);
            ScreenStack.doTransition(item, 34, 75, 250);
          }
          ScreenStack.addEvent(1, 325);
        } else if (ScreenStack.currentContainer instanceof TextScrollLayout || ScreenStack.currentContainer instanceof TextLayout) {
          ScreenStack.doTransition(ScreenStack.currentContainer, 40, 0, 500);
          ScreenStack.addEvent(1, 500);
        } else {
          ScreenStack.addEvent(1, 0);
        }
        break;
    }
  }

  /**
   * Draws by GameApp state: 1 is the front end with background, curtains, menu frame, soft keys
   * and cue stick; 0 is the title with its blinking prompt; 2 is the current container only.
   */
  public final void paintInternal(Graphics g) {
    if (GameApp.state == 1 && barImage != null) {
      if (this.backgroundImage != null) {
        g.drawImage(this.backgroundImage, 0, 0, 20);
      } else {
        // Resets the clip to cover the screen if ImageSequence left one set, so the gradient fills
        // every row.
        if (ImageSequence.clipSet) {
          g.setClip(0, 0, BaseScreen.displayWidth << 1, BaseScreen.displayHeight << 1);
          ImageSequence.clipSet = false;
        }
        // Vertical gradient drawn outwards from the middle of the screen.
        for (int i = 0; i < BaseScreen.displayHeight >> 1; i++) {
          // Each row's colour is the fraction i / BaseScreen.displayHeight in 16.16 fixed point, so i runs
          // from 0 up to just under one half and each half covers only half of its colour range.
          g.setColor(GfxUtils.lerpColour(VecMath.divFP(i < 0 ? -(-i << 16) : i << 16,
            BaseScreen.displayHeight < 0 ? -(-BaseScreen.displayHeight << 16) : BaseScreen.displayHeight << 16), 2753798, 10756915));
          // The top half is drawn upward from the middle and the bottom half downward, each with
          // its own colour pair.
          g.fillRect(0, (BaseScreen.displayHeight >> 1) - (i + 1), BaseScreen.displayWidth, 1);
          g.setColor(GfxUtils.lerpColour(VecMath.divFP(i < 0 ? -(-i << 16) : i << 16,
            BaseScreen.displayHeight < 0 ? -(-BaseScreen.displayHeight << 16) : BaseScreen.displayHeight << 16), 1707020, 3550003));
          g.fillRect(0, (BaseScreen.displayHeight >> 1) + i, BaseScreen.displayWidth, 1);
        }
      }
      if (curtainLeftSprite != null && curtainRightSprite != null) {
        curtainLeftSprite.paint(g);
        curtainRightSprite.paint(g);
        if (curtainImage != null) {
          // The curtain image is drawn twice, clipped to each curtain half's current rectangle, so
          // it shows only where the curtains cover the screen.
          int[] clipLeft = { 0, 0, curtainLeftSprite.clipRect.x0 + curtainLeftSprite.clipRect.w,
            curtainLeftSprite.clipRect.y0 + curtainLeftSprite.clipRect.h };
          curtainImage.drawImageClipped(g, 0, menuTitle.clipRect.x0, menuTitle.clipRect.y0 + BaseScreen.getScaledY(16), clipLeft);
          int[] clipRight = { curtainRightSprite.clipRect.x0, curtainRightSprite.clipRect.y0, BaseScreen.displayWidth, BaseScreen.displayHeight };
          curtainImage.drawImageClipped(g, 0, menuTitle.clipRect.x0, menuTitle.clipRect.y0 + BaseScreen.getScaledY(16), clipRight);
        }
      }
      if (((ScreenStack.currentContainer != null && ScreenStack.currentContainer instanceof MenuLayout) || ScreenStack.currentContainer == aboutText || ScreenStack.currentContainer == instructionsText || ScreenStack.currentContainer == resultsLayout || ScreenStack.currentContainer == strategyText || ScreenStack.currentContainer == cheatInfoText || ScreenStack.currentContainer == creditsText) && ScreenStack.currentContainer instanceof MenuLayout)
        paintMenuCursor(g, (MenuLayout)ScreenStack.currentContainer);
      menuLayout.paint(g);
      int stickFrame = -1;
      // Soft keys and the stick are placed relative to the top of the header row.
      short top = this.headerItem.clipRect.y0;
      if (ScreenStack.currentContainer != null && ScreenStack.currentContainer instanceof MenuLayout) {
        MenuLayout menu;
        // The stick frame depends on the scene: frame 0 for levelInfoButton in cheatMenu, frame 3
        // for a scrollable page taller than its view, otherwise frame 2. The value -1 means no
        // stick.
        if ((menu = (MenuLayout)ScreenStack.currentContainer) == cheatMenu) {
          if ((GuiControl)menu.controlList.elementAt(menu.iSelected) == levelInfoButton) {
            stickFrame = 0;
          } else {
            stickFrame = 2;
          }
        } else {
          stickFrame = 2;
        }
      }
      if (ScreenStack.currentContainer != null && (ScreenStack.currentContainer instanceof TextScrollLayout || ScreenStack.currentContainer == levelSelectScreen)) {
        TextScrollLayout panel;
        if (ScreenStack.currentContainer == levelSelectScreen) {
          panel = ChallengeScreen.menuPanel;
        } else {
          panel = (TextScrollLayout)ScreenStack.currentContainer;
        }
        if (panel.textLayout.rectDocument.h > panel.clipRect.h) {
          stickFrame = 3;
        } else {
          stickFrame = 2;
        }
      }
      if (ScreenStack.currentContainer == ScreenStack.confirmDialog) {
        if (ScreenStack.confirmNoEvent == -1) {
          drawButton(g, 0, "" + MultiLingual.get(88) + "", top, this.menuButtonHeight, 0, 0);
        } else {
          drawButton(g, 0, "" + MultiLingual.get(91) + "", top, this.menuButtonHeight, 0, 0);
          drawButton(g, 1, "" + MultiLingual.get(92) + "", top, this.menuButtonHeight, 0, 1);
        }
      } else if (ScreenStack.currentContainer != levelSelectScreen && ScreenStack.currentContainer != playScreen) {
        if (ScreenStack.currentContainer == pauseMenu) {
          drawButton(g, 0, "" + MultiLingual.get(88) + "", top, this.menuButtonHeight, 0, 0);
          drawButton(g, 1, "" + MultiLingual.get(89) + "", top, this.menuButtonHeight, 0, 2);
        } else {
          // The left key on menu scenes is drawn only when no stick frame other than 2 is set.
          if ((this.menuButtons & 1) != 0)
            drawButton(g, 1, "" + MultiLingual.get(89) + "", top, this.menuButtonHeight, 0, 2);
          if ((this.menuButtons & 2) != 0 && (stickFrame == -1 || stickFrame == 2))
            drawButton(g, 0, "" + MultiLingual.get(90) + "", top, this.menuButtonHeight, 0, 0);
        }
      } else if (this.menuButtons == 4) {
        drawButton(g, 0, "" + MultiLingual.get(88) + "", top, this.menuButtonHeight, 0, 0);
        drawButton(g, 1, "" + MultiLingual.get(89) + "", top, this.menuButtonHeight, 0, 2);
      } else {
        if ((this.menuButtons & 2) != 0)
          drawButton(g, 0, "" + MultiLingual.get(88) + "", top, this.menuButtonHeight, 0, 0);
        if ((this.menuButtons & 1) != 0)
          drawButton(g, 1, "" + MultiLingual.get(89) + "", top, this.menuButtonHeight, 0, 2);
        if (stickFrame == -1)
          stickFrame = 2;
      }
      // The stick is centred between the header top and the screen bottom, and clamped so it stays
      // on screen. For example, with top 280, height 320 and stick 20: 280 + (320 − 280 − 20) / 2
      // = 290, min(290, 300) is 290, drawn at 291.
      if (stickFrame != -1 && stickImage != null) {
        int y = Math.min(top + (BaseScreen.displayHeight - top - stickImage.getRectHeight(stickFrame)) / 2,
          BaseScreen.displayHeight - stickImage.getRectHeight(stickFrame));
        stickImage.drawImage(g, stickFrame, (BaseScreen.displayWidth - stickImage.getRectWidth(stickFrame)) / 2, y + 1);
      }
    } else if (GameApp.state == 0) {
      super.paintInternal(g);
      if (titleSprites[0] != null) {
        for (int i = 0; i < 3; i++)
          titleSprites[2 - i].paint(g);
        titleSprites[3].paint(g);
      }
      // The prompt shows only while idleTicks is in the upper half of its 0..1000 cycle, and is
      // drawn at a scaled height of 290.
      if (idleTicks > 500) {
        int width = ScreenStack.fontSmallTight.getTextWidth("" + MultiLingual.get(6) + "");
        ScreenStack.fontSmallTight.drawText(g, "" + MultiLingual.get(6) + "", (BaseScreen.displayWidth - width) / 2, BaseScreen.getScaledY(290), BaseScreen.visibleRect);
      }
    } else if (GameApp.state == 2) {
      ScreenStack.currentContainer.paint(g);
    }
  }

  /**
   * Draws the animated chalk cursor beside the selected menu item. Frame time builds up in
   * chalkTimer, and each time it passes 8192 the cursor moves one frame, wrapping at numFrames.
   */
  public static void paintMenuCursor(Graphics g, MenuLayout menu) {
    Vector items = menu.controlList;
    chalkTimer += Application.fp_deltatime;
    if (chalkTimer > 8192) {
      chalkTimer -= 8192;
      chalkFrame = (chalkFrame + 1) % chalkImage.numFrames;
    }
    for (int i = 0; i < items.size(); i++) {
      items.elementAt(i);
    }
    for (int i = 0; i < items.size(); i++) {
      GuiControl item = (GuiControl)items.elementAt(menu.iSelected);
      // The cursor sits a scaled 5 pixels to the right of the item and is centred on it
      // vertically. An item at y 100 and height 20 with a 30-high chalk image gives y = 100 − (30
      // − 20) / 2 = 95.
      int widgetLeft = item.clipRect.x0 + item.clipRect.w + BaseScreen.getScaledX(5);
      int y = item.clipRect.y0 - (chalkImage.getRectHeight(0) - item.clipRect.h) / 2;
      chalkImage.drawImage(g, chalkFrame, widgetLeft, y);
    }
  }

  /**
   * The order must match loadState: the unlockCounts entries in index order, then showControls,
   * then the sound level.
   */
  public static void saveState(DataOutputStream data) {
    // Any write failure is printed and the rest is skipped.
    try {
      for (int i = 0; i < unlockCounts.length; i++)
        data.writeInt(unlockCounts[i]);
      data.writeBoolean(showControls);
      data.writeInt(SoundBank.volume_level[0]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads in saveState's order; a failure part way through leaves the entries read so far.
   */
  public static void loadState(DataInputStream data) {
    try {
      for (int i = 0; i < unlockCounts.length; i++)
        unlockCounts[i] = data.readInt();
      showControls = data.readBoolean();
      int vol = data.readInt();
      // soundOn is not in the stream, so the icon is only refreshed from its current value; the
      // stored volume is applied to sound channel 0.
      if (soundIconSprite != null)
        soundIconSprite.image = soundOn ? 0 : 1;
      SoundBank.setVolume(0, vol);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
