/*
 * Runs the game's front end: a title image that waits for any key, then menus, text pages and a
 * high-score table drawn over a background image or a vertical gradient. The static initializer
 * creates every menu, page and button. initMenus must then run once to load fonts and sprites,
 * label the buttons and fill the menus. After that, onPageEnter, onButtonPressed and handleEvent
 * react to navigation, layoutMenu places items, and tick and drawFrame run each frame. Bits of
 * super.flags pick the soft keys that drawSoftKeys shows. Operator settings from application
 * properties can add a main-menu entry that opens a URL through platformRequest or shows a
 * message.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.FrameSet;
import com.dorbeno.j2me.lib.gfx.GameScreen;
import com.dorbeno.j2me.lib.gfx.Painter;
import com.dorbeno.j2me.lib.gfx.SpriteBank;
import com.dorbeno.j2me.lib.gui.Font;
import com.dorbeno.j2me.lib.gui.control.Button;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.image.ImageSprite;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.BitmapFont;
import com.dorbeno.j2me.lib.gui.layout.GridLayout;
import com.dorbeno.j2me.lib.gui.layout.Menu;
import com.dorbeno.j2me.lib.gui.layout.Page;
import com.dorbeno.j2me.lib.gui.layout.TextBlock;
import com.dorbeno.j2me.lib.gui.layout.TextPage;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.Math;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TitleScreen extends BitmapFont
{
  /**
   * Set by the constructor to the most recently built TitleScreen.
   */
  public static TitleScreen instance;
  public static Button operatorButton;
  /**
   * Read by readOperatorMode. 0 adds no operator entry. 1 opens the URL and then exits. 2 opens
   * the URL and stays running. 3 shows the operator message instead of connecting.
   */
  public static int operatorMode;
  public static String operatorUrl;
  public static String operatorPrompt;
  public static String operatorLogo;
  public static String operatorMessage;
  public static String operatorMenu;
  /**
   * Tokens where findSeparator may break the operator URL across lines. Only their positions
   * matter, not their order.
   */
  String[] urlSeparators;
  public static int modeState;
  public static int menuIndex;
  /**
   * Set by event 17 and cleared by event 18 in handleEvent.
   */
  public static boolean interrupted;
  public static boolean soundOn;
  public static boolean musicOn;
  public static GridLayout mainLayout;
  public Control logoControl;
  public static Menu mainMenu;
  public static Menu optionsMenu;
  public static Menu helpMenu;
  public static Menu modeMenu;
  public static Menu arcadeMenu;
  public static Menu recordsMenu;
  public static Menu recordsListMenu;
  public static GridLayout recordsLayout;
  private static TextBlock recordsTitle;
  private static TextBlock rankColumn;
  private static TextBlock nameColumn;
  private static TextBlock scoreColumn;
  private static TextPage controlsPage;
  private static TextPage howToPage;
  private static TextPage aboutPage;
  public static TextBlock creditsPage;
  public static Button startButton;
  private static Button optionsButton;
  private static Button helpButton;
  private static Button quitButton;
  public static Button modeSelectButton;
  public static Button arcadeButton;
  public static Button huntButton;
  public static Button arcadeHeader;
  public static Button[] levelButtons;
  public static Button recordsButton;
  public static Button recordsHeader;
  public static Button hiScoresButton;
  public static Button hiScoresHeader;
  public static Button[] recordsCategoryButtons;
  private static Button optionsHeader;
  private static Button cheatResetButton;
  private static Button helpHeader;
  private static Button controlsButton;
  private static Button howToPlayButton;
  public static Button creditsButton;
  private static Button resetButton;
  private static Button aboutButton;
  public static boolean extraButtonsShown;
  /**
   * Accumulates Application.frameDelta in drawCursor and advances cursorFrame each time it passes
   * its threshold.
   */
  private static int blinkTimer;
  private static int cursorFrame;
  private static ImageSprite titleSprite;
  public static SpriteBank menuSheet;
  public static FrameSet stickSprite;
  public static FrameSet titleImage;
  public static FrameSet cursorSprite;
  public static FrameSet frameSprite;
  public static FrameSet leftArrowSprite;
  public static FrameSet rightArrowSprite;
  public static FrameSet postSprite;
  /**
   * Copied into each Menu's style by onPageEnter.
   */
  public int menuStyle;
  /**
   * Counts Application.frameTime and wraps at 1000. drawFrame shows "PRESS ANY KEY" only while it
   * is above 500, so the prompt blinks.
   */
  private static int menuTimer;

  /**
   * Called when the operator button is pressed. Modes 1 and 2 connect, either directly or after a
   * confirmation. Mode 3 shows the operator message. Mode 0 does nothing.
   */
  private void showOperatorPrompt()
  {
    if ((operatorMode != 1) && (operatorMode != 2))
    {
      if (operatorMode == 3)
        showOperatorMessage(false);
      return;
    }
    // With a non-empty prompt, the message box is opened empty and its text is then replaced with
    // the prompt in titleFont. The box carries event 25, which handleEvent sends to
    // connectToOperator.
    if ((operatorPrompt != null) && (operatorPrompt.length() != 0)) {
      showMessage("", 25, 3, true);
      promptPanel.text.clear();
      promptPanel.text.append(titleFont, operatorPrompt);
      promptPanel.layout();
      return;
    }

    // With no prompt text, the confirmation step is skipped and event 25 is fired directly.
    handleEvent(25);
  }

  /**
   * A successful platformRequest in mode 1 exits the app through event 2, while mode 2 keeps
   * running. On failure the operator message is shown only if one is set. Any exception, including
   * a null operatorUrl reaching openUrl, also exits.
   */
  private void connectToOperator()
  {
    try {
      System.out.println(new StringBuffer().append("Attempting to connect to: ").append(operatorUrl).toString());
      if (openUrl(operatorUrl))
      {
        if (operatorMode == 1) {
          System.out.println("Connected OK, quitting...");
          handleEvent(2);
        }
      }
      else if ((operatorMessage != null) && (operatorMessage.length() != 0)) {
        System.out.println("Failed to connect, showing error message...");
        showOperatorMessage(false);
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer().append("Exception reading app property: ").append(ex).toString());
      handleEvent(2);
    }
  }

  /**
   * The first digit found, checked in the order 0, 1, 2, 3, wins: "10" gives mode 0. Without an
   * "Operator-Mode" property, a "GameLinkEnabled" value containing TRUE, True or true selects mode
   * 2.
   */
  private void readOperatorMode() {
    String operator = ((MIDlet) Application.instance).getAppProperty("Operator-Mode");
    if (operator != null)
    {
      if (operator.indexOf("0") != -1)
        operatorMode = 0;
      else if (operator.indexOf("1") != -1)
        operatorMode = 1;
      else if (operator.indexOf("2") != -1)
        operatorMode = 2;
      else if (operator.indexOf("3") != -1)
        operatorMode = 3;
    }
    else {
      String operatorProperty = ((MIDlet) Application.instance).getAppProperty("GameLinkEnabled");
      if ((operatorProperty != null) && ((operatorProperty.indexOf("TRUE") != -1) || (operatorProperty.indexOf("True") != -1) || (operatorProperty.indexOf("true") != -1)))
      {
        operatorMode = 2;
      }
    }
    if (operatorMode != 0) {
      loadOperatorSettings();
      operatorLogo = getLocalizedProperty("Operator-Logo");
      if (operatorLogo == null)
        operatorLogo = "gmg.png";

      if (operatorMode == 3) {
        // Mode 3 loads the logo as the screen background. If loading leaves the background null,
        // operatorLogo is cleared.
        Application.beginLoading();
        setBackground(new StringBuffer().append("/").append(operatorLogo).toString());
        if (super.background == null) operatorLogo = null;
      }
      // Modes 1 and 2 need both a non-empty menu label and a non-empty URL. Otherwise the mode
      // falls back to 0 and no button is added. initMenus calls this before adding the quit
      // button, so the operator entry sits just above QUIT.
      if ((operatorMode == 1) || (operatorMode == 2))
        if ((operatorMenu == null) || (operatorUrl == null) || (operatorMenu.length() == 0) || (operatorUrl.length() == 0))
        {
          System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
          operatorMode = 0;
        } else {
          operatorButton.label = new TextImage(titleFont, operatorMenu);
          mainMenu.add(operatorButton);
        }
    }
  }

  /**
   * Returns the smallest index of any separator found strictly after startIndex, or -1 if none is
   * found. Because the search starts at startIndex + 1, a separator at index 0 is never returned
   * for a start of 0. For "A/B.C" from 0 it returns 1, and from 1 it returns 3.
   */
  private int findSeparator(String url, int startIndex)
  {
    int foundIndex = -1;
    for (int i = 0; i < this.urlSeparators.length; i++) {
      int newIndex = url.indexOf(this.urlSeparators[i], startIndex + 1);
      if ((newIndex != -1) && ((newIndex < foundIndex) || (foundIndex == -1)))
        foundIndex = newIndex;
    }
    return foundIndex;
  }

  private String decodeUnicodeEscapes(String s)
  {
    int i = 0;
    int len = s.length();
    char c = '\000';

    StringBuffer buf = new StringBuffer();
    while (i < len)
    {
      c = s.charAt(i);
      if ((c == '\\') && (i + 6 <= len) && (s.charAt(i + 1) == 'u')) {
        String hex = s.substring(i + 2, i + 6);
        c = (char)Integer.parseInt(hex, 16);
        buf.append(c);
        i += 6;
      }
      else
      {
        buf.append(c);
        i++;
      }
    }

    return buf.toString();
  }

  /**
   * Looks up the property with an "-en" suffix first, then with "-gn", then with no suffix. The
   * first non-null value is decoded. Any exception, including a decoding failure, yields null.
   */
  private String getLocalizedProperty(String propertyName)
  {
    try {
      Object locale = ((MIDlet) Application.instance).getAppProperty(new StringBuffer().append(propertyName).append("-").append("en").toString());
      if (locale == null) {
        locale = ((MIDlet) Application.instance).getAppProperty(new StringBuffer().append(propertyName).append("-gn").toString());
      }
      if (locale == null) {
        locale = ((MIDlet) Application.instance).getAppProperty(propertyName);
      }
      if (locale == null) {
        return null;
      }
      String decoded_s = decodeUnicodeEscapes((String)locale);
      return decoded_s;
    }
    catch (Exception ex) {
    }
    return null;
  }

  /**
   * Old property names are used as fallbacks: "GameUrl" for the URL and "GameLinkName" for the
   * menu label. The prompt, the message and the label are upper-cased, presumably so they match
   * the upper-case menu text. Called both from setMenuLabels and from readOperatorMode.
   */
  private void loadOperatorSettings() {
    try {
      operatorUrl = getLocalizedProperty("Operator-URL");
      if (operatorUrl == null) {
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
      operatorMenu = getLocalizedProperty("Operator-Menu");
      if (operatorMenu == null) {
        operatorMenu = getLocalizedProperty("GameLinkName");
      }
      if (operatorMenu != null) {
        operatorMenu = operatorMenu.toUpperCase();
      }
      if (operatorButton.label != null)
        operatorButton.label = new TextImage(titleFont, operatorMenu);
    } catch (Exception ex) {
      Application.reportError(4);
    }
  }

  /**
   * Builds the operator message followed by a blank line and the URL wrapped to the screen width.
   * Event 26 returns to the main menu after dismissal, otherwise event 3 is used. It does nothing
   * while the application is suspended, and any exception, such as a null URL, is swallowed.
   */
  private void showOperatorMessage(boolean returnToMainMenu) {
    if (Application.suspended) return;
    try {
      String urlText = operatorUrl.toUpperCase();
      String wrappedUrlText = "";
      // break the URL at separators so that each line fits the screen width
      while (urlText != null)
      {
        // Walks separators while the text before them fits within the screen width less 16 scaled
        // units. lastFit ends on the last separator that fits.
        int i = findSeparator(urlText, 0);
        int lastFit = -1;
        while ((i != -1) && (smallFont.textWidth(urlText.substring(0, i)) < GameScreen.screenWidth - GameScreen.toScreenX(16)))
        {
          lastFit = i;
          i = findSeparator(urlText, i);
        }
        // Stops when no separator fits or the whole remainder fits. Otherwise it cuts just after
        // lastFit and adds a space so the text can break there. lastFit is at least 1, so the
        // remainder always shrinks and the loop ends.
        if ((lastFit == -1) || (smallFont.textWidth(urlText) <= GameScreen.screenWidth - GameScreen.toScreenX(16)))
        {
          wrappedUrlText = new StringBuffer().append(wrappedUrlText).append(urlText).toString();
          urlText = null;
        } else {
          wrappedUrlText = new StringBuffer().append(wrappedUrlText).append(urlText.substring(0, lastFit + 1)).append(" ").toString();
          urlText = urlText.substring(lastFit + 1, urlText.length());
        }

      }

      showMessage(new StringBuffer().append(operatorMessage).append("\n\n").append(wrappedUrlText).toString(), returnToMainMenu ? 26 : 3, -1, true);
    } catch (Exception ex) {
    }
  }

  private boolean canContinue() {
    return true;
  }

  /**
   * Returns true only when platformRequest returns without throwing. Every exception is printed
   * and gives false.
   */
  public static final boolean openUrl(String s)
  {
    try {
      ((MIDlet) Application.instance).platformRequest(s);
      return true;
    } catch (ConnectionNotFoundException exc) {
      System.out.println(exc.toString());
    } catch (Exception exc) {
      System.out.println(exc.toString());
    }return false;
  }

  /**
   * The separator list must exist before showOperatorMessage runs, because findSeparator reads it.
   */
  public TitleScreen()
  {
    this.urlSeparators = new String[] { "/", "?", "." };

    this.menuStyle = 1;

    instance = this;
  }

  /**
   * Must run after the static initializer and before any menu is shown. It loads fonts and
   * sprites, creates the level and record-category buttons, labels every button and fills each
   * menu.
   */
  public final void initMenus() {
    SpriteBank sb = new SpriteBank("/smallfont.is", true);
    smallFont = new Font(sb, "smallfont");
    SpriteBank mb;
    // If the medium font sheet lacks its set, mediumFont becomes the same object as smallFont. The
    // spacing settings below then apply to both.
    if ((mb = new SpriteBank("/mediumfont.is", true)).getSet("mediumfont") != null)
    {
      mediumFont = new Font(mb, "mediumfont");
      mediumFont.offsetX = 0;
      mediumFont.offsetY = 0;
    }
    else {
      mediumFont = smallFont;
    }
    mediumFont.spacing = 0;
    smallFont.spacing = 0;
    // titleFont is a copy of smallFont with spacing -1, which packs its glyphs one unit tighter.
    titleFont = new Font(smallFont);
    titleFont.spacing = -1;
    smallFont.spacing = 0;
    titleImage = FrameSet.loadFrame("/menu-title_00.png");

    menuSheet = new SpriteBank("/menu.is", true);
    buttonIcon = menuSheet.getSet("button-icon");
    stickSprite = menuSheet.getSet("stick");
    leftArrowSprite = menuSheet.getSet("left-tri");
    rightArrowSprite = menuSheet.getSet("right-tri");

    cursorSprite = menuSheet.getSet("menu-cursor");

    frameSprite = menuSheet.getSet("menu-frame");
    postSprite = FrameSet.loadFrame("menu-post_00.png");
    new ImageSprite(leftArrowSprite, 0);
    new ImageSprite(rightArrowSprite, 0);
    titleSprite = new ImageSprite(titleImage, 0);

    this.logoControl = new Control();
    // The bottom strip is tall enough for either a line of titleFont text or frame 2 of the button
    // icon. softKeyY reuses this height for the soft-key labels.
    this.logoControl.bounds.h = Math.max(titleFont.lineHeight(), buttonIcon.height(2));
    softKeyY = this.logoControl.bounds.h;
    mainLayout.owner = this;
    mainLayout.setColumn(0, 1, -1);
    mainLayout.setColumn(1, 1, 1);
    mainLayout.setColumn(2, 2, 6);
    mainLayout.setColumn(3, 1, -1);
    mainLayout.placeCell(0, 0, titleSprite, 1, 3);
    mainLayout.placeCell(3, 0, this.logoControl, 1, 0);

    // These buttons must exist before setMenuLabels, which assigns labels to levelButtons[0..15]
    // and recordsCategoryButtons[0..2].
    for (int i = 0; i < levelButtons.length; i++) {
      levelButtons[i] = new Button(true);
    }
    for (int i = 0; i < recordsCategoryButtons.length; i++) {
      recordsCategoryButtons[i] = new Button(true);
    }
    recordsTitle.flags = 257;
    rankColumn.flags = 256;
    nameColumn.flags = 256;
    scoreColumn.flags = 256;
    recordsTitle.layout();
    recordsLayout.setColumn(0, 1, 1);
    recordsLayout.setColumn(1, 1, -1);
    recordsLayout.setColumn(2, 1, 1);
    recordsLayout.setColumn(3, 3, -1);
    recordsLayout.setColumn(4, 1, 1);
    recordsLayout.placeCell(1, 0, recordsTitle, -1, 3);
    recordsLayout.placeCell(3, 0, rankColumn, 1, 0);
    recordsLayout.placeCell(3, 1, nameColumn, 1, 0);
    recordsLayout.placeCell(3, 2, scoreColumn, 1, 0);
    setMenuLabels();

    mainMenu.add(startButton);
    mainMenu.add(recordsButton);
    mainMenu.add(helpButton);

    mainMenu.add(aboutButton);
    recordsMenu.add(recordsHeader);
    recordsMenu.add(hiScoresButton);
    // A failure while reading operator properties is ignored, so the menus are still built without
    // an operator entry.
    try
    {
      readOperatorMode();
    }
    catch (Exception ex) {
    }
    mainMenu.add(quitButton);

    modeMenu.add(modeSelectButton);
    modeMenu.add(arcadeButton);
    arcadeMenu.add(arcadeHeader);
    for (int i = 0; i < levelButtons.length; i++) {
      arcadeMenu.add(levelButtons[i]);
    }
    recordsListMenu.add(hiScoresHeader);
    for (int i = 0; i < recordsCategoryButtons.length; i++) {
      recordsListMenu.add(recordsCategoryButtons[i]);
    }
    optionsMenu.add(optionsHeader);
    optionsMenu.add(resetButton);
    optionsMenu.add(cheatResetButton);
    helpMenu.add(helpHeader);
    helpMenu.add(controlsButton);
    helpMenu.add(howToPlayButton);
    helpMenu.add(creditsButton);

    Application.logMemory("MEM AFTER STARTUP");
  }

  /**
   * Builds every label again from the current fonts. It also reloads operator settings, so the
   * operator button's label is refreshed when one is already set.
   */
  public final void setMenuLabels() {
    loadOperatorSettings();

    arcadeHeader.label = new TextImage(smallFont, "ARCADE");

    for (int i = 0; i < 16; i++) {
      levelButtons[i].label = new TextImage(smallFont, "Let's go !");
    }

    startButton.label = new TextImage(smallFont, "START");
    optionsButton.label = new TextImage(smallFont, "OPTIONS");
    helpButton.label = new TextImage(smallFont, "HELP");
    quitButton.label = new TextImage(smallFont, "QUIT");
    modeSelectButton.label = new TextImage(mediumFont, "MODE SELECT");
    arcadeButton.label = new TextImage(smallFont, "ARCADE");
    huntButton.label = new TextImage(smallFont, "THE HUNT");
    recordsButton.label = new TextImage(titleFont, "RECORDS");
    recordsHeader.label = new TextImage(mediumFont, "RECORDS");
    hiScoresButton.label = new TextImage(titleFont, "HI SCORES");
    hiScoresHeader.label = new TextImage(mediumFont, "HI SCORES");
    for (int i = 0; i < 3; i++) {
      recordsCategoryButtons[i].label = new TextImage(titleFont, HighScores.categoryName(i));
    }
    optionsHeader.label = new TextImage(mediumFont, "OPTIONS");
    resetButton.label = new TextImage(smallFont, "RESET");
    cheatResetButton.label = new TextImage(smallFont, "CHEAT: RESET HISCORES");
    helpHeader.label = new TextImage(mediumFont, "HELP");
    controlsButton.label = new TextImage(smallFont, "CONTROLS");
    aboutButton.label = new TextImage(smallFont, "ABOUT");
    controlsPage.text.flags = 1;
    howToPage.text.flags = 1;
    howToPlayButton.label = new TextImage(smallFont, "HOW TO PLAY");
    creditsButton.label = new TextImage(smallFont, "CREDITS");
    creditsPage.flags = 1;
    aboutPage.text.flags = 1;
  }

  /**
   * Called on each entry to the about page. It clears the text and rebuilds it, inserting the
   * "MIDlet-Version" application property after "V". Both the text and the page are then laid out.
   */
  public final void buildAboutPage() {
    Application.freeMemory();
    aboutPage.text.clear();
    aboutPage.text.append(mediumFont, "\nABOUT\n\n");

    aboutPage.text.append(smallFont, new StringBuffer().append("\nHUNTING MANIA 2\nV").append(((MIDlet) Application.instance).getAppProperty("MIDlet-Version")).append("\n\n\n").toString());

    aboutPage.text.append(smallFont, "Published and Developed by Acme Games Inc. All rights reserved.\n\u00c2\u00a9 Technology is copyright of Northwind Tech Corp, 2010.\nAll rights reserved.\n\n\n\n");

    aboutPage.text.append(smallFont, "WWW.ACME.EXAMPLE\n\n\n\n");

    aboutPage.text.layout();
    aboutPage.layout();
  }

  public final void buildControlsPage() {
    Application.freeMemory();
    controlsPage.text.clear();
    controlsPage.text.append(mediumFont, "\nCONTROLS\n");
    controlsPage.text.append(smallFont, "WEAPON CONTROLS\n\n Up: UP or 2\n Left: LEFT or 4\n Right: RIGHT or 6\n Down: DOWN or 8\n Diagonal: 1, 3, 7 or 9 \n Fire: FIRE or 5.\n\n\n\n");
  }

  public final void buildHowToPage() {
    Application.freeMemory();
    howToPage.text.clear();
    howToPage.text.append(mediumFont, "\nHOW TO PLAY\n");
    howToPage.text.append(smallFont, "HUNTING MANIA 2\n\n Arcade\n-------------\n\nDo you have just a couple of minutes? Then try the Arcade mode. Score as many points as possible within the time limit.\n\n");
  }

  /**
   * Rebuilt on each entry to the credits page. tick scrolls the block upward until scrollBy
   * reports the end.
   */
  public final void buildCreditsPage() {
    Application.freeMemory();
    String vSpacerText = "";
    // Builds one newline per medium-font line until the gap between the title image bottom and the
    // soft-key strip is covered. A 50-pixel gap with 12-pixel lines gives 5 newlines. The same
    // spacer pads both ends, so the text starts and finishes off the visible area.
    for (int vSpacerHeight = logoControl.bounds.y - titleImage.height(0); vSpacerHeight > 0; vSpacerText = new StringBuffer().append(vSpacerText).append("\n").toString())
      vSpacerHeight -= mediumFont.lineHeight();
    creditsPage.clear();
    creditsPage.append(mediumFont, vSpacerText);
    creditsPage.append(smallFont, "***\n\n");
    creditsPage.append(mediumFont, "HUNTING MANIA 2");
    creditsPage.append(smallFont, "\n\n***\n\n\n");

    creditsPage.append(smallFont, "DEVELOPED BY\nACME GAMES INC");
    creditsPage.append(smallFont, "\n\n\n***\n\n\n\n");

    creditsPage.append(mediumFont, "CREDITS\n\n\n\n");

    creditsPage.append(smallFont, "PRODUCER\n\n");
    creditsPage.append(smallFont, "Alex Smith\n\n\n");

    creditsPage.append(smallFont, "CODING\n\n");
    creditsPage.append(smallFont, "Sam Taylor\nChris Brown\n\n\n");

    creditsPage.append(smallFont, "ART\n\n");
    creditsPage.append(smallFont, "Jordan Lee\n\n\n");

    creditsPage.append(smallFont, "SOUND\n\n");
    creditsPage.append(smallFont, "Sam Taylor\n\n\n");

    creditsPage.append(smallFont, "BRIGHTLINE PARTNERS INC\n\n");
    creditsPage.append(smallFont, "Pat Jones\nRobin Clark\n\n\n");

    creditsPage.append(smallFont, "DESIGN\n\n");
    creditsPage.append(smallFont, "Pat Jones\nRobin Clark\n\n\n");

    creditsPage.append(smallFont, "QUALITY ASSURANCE\n\n");
    creditsPage.append(smallFont, "Dana White\nKim Green\nLee Black\nTerry Gray");
    creditsPage.append(mediumFont, "\n");

    creditsPage.append(smallFont, "***\n\n");
    creditsPage.append(mediumFont, vSpacerText);
  }

  /**
   * The reset-hiscores cheat entry is shown only while GameScreen.cheatActive is set.
   */
  private void updateCheatButton() {
    cheatResetButton.hidden = (!GameScreen.cheatActive);
  }

  private void resetModeButtons() {
    modeSelectButton.hidden = false;
    arcadeButton.hidden = false;
    huntButton.hidden = false;
    modeMenu.layoutItems();
  }

  /**
   * Inserts commas every three digits, and zero-pads inner groups through Application.padNumber
   * with width 3 and '0'. For 5042, lower is 42 and middle is 5: the 42 goes to padNumber and the
   * result is prefixed by "5,". A value below 1000 is returned as its plain digits.
   */
  public static final String formatNumber(int i) {
    int lower = i % 1000;
    int middle = i / 1000 % 1000;
    int higher = i / 1000000;
    String body = new StringBuffer().append("").append(middle + higher > 0 ? Application.padNumber(lower, 3, '0') : new StringBuffer().append("").append(lower).toString()).toString();
    if (middle + higher > 0)
      body = new StringBuffer().append("").append(higher > 0 ? Application.padNumber(middle, 3, '0') : new StringBuffer().append("").append(middle).toString()).append(",").append(body).toString();
    if (higher > 0) {
      body = new StringBuffer().append("").append(higher).append(",").append(body).toString();
    }
    return body;
  }

  /**
   * Shortens large scores. 2345678 gives higher 2 and middle 345, which is above 99, so the result
   * is "2.3M ". 150000 gives "150K ". 100000 has middle exactly 100, which fails the check ">
   * 100", so it goes through formatNumber.
   */
  public static final String formatScore(int v) {
    int middle = v / 1000 % 1000;
    int higher = v / 1000000;
    String body = null;

    if (higher > 0)
      body = new StringBuffer().append("").append(higher).append(middle > 99 ? new StringBuffer().append(".").append(middle / 100).toString() : "").append("M ").toString();
    else if (middle > 100) {
      body = new StringBuffer().append("").append(middle).append("K ").toString();
    }
    else {
      body = formatNumber(v);
    }
    return body;
  }

  /**
   * All three columns use the small font's line height as spacing, so the rank, name and score
   * rows line up. The rank column always lists 1 to 5 on separate lines, whatever count(category)
   * returns.
   */
  public final void showRecords(int category) {
    rankColumn.spacing = (nameColumn.spacing = scoreColumn.spacing = (short)smallFont.lineHeight());
    rankColumn.clear();
    nameColumn.clear();
    scoreColumn.clear();
    recordsTitle.clear();
    recordsTitle.append(mediumFont, HighScores.categoryName(category));
    recordsTitle.layout();
    String ranks = "";
    String names = "";
    String scores = "";
    for (int i = 0; i < GameApp.records.count(category); i++) {
      names = new StringBuffer().append(names).append(GameApp.records.name(category, i)).append("\n").toString();

      scores = new StringBuffer().append(scores).append(formatScore(GameApp.records.score(category, i))).append("\n").toString();
    }

    ranks = "    1\n    2\n    3\n    4\n    5";
    rankColumn.append(smallFont, ranks);
    scoreColumn.append(smallFont, scores);
    nameColumn.append(smallFont, names);
    rankColumn.layout();
    nameColumn.layout();
    scoreColumn.layout();
    recordsLayout.layout();
  }

  /**
   * The old background is nulled and garbage is collected before the new image is loaded, so both
   * need not be held at once. Setting flags to 8 lets any tap trigger refresh in tick.
   */
  public final void loadTitleBackground() {
    Application.beginLoading();
    Application.freeMemory();
    super.background = null;
    Application.collectGarbage();
    super.background = SpriteBank.loadImage("/title_bg.png");
    super.pageState = -1;
    super.flags = 8;
  }

  public final void showTitleBackground() {
    setBackground("/title_bg.png");
  }

  /**
   * Clears the game's mode, pause, lock and level state before entering the main menu, so a later
   * start begins from level 0 in mode 0.
   */
  public final void returnToMainMenu() {
    GameApp.inMenu = true;
    GameApp.paused = false;
    GameApp.keyboardLocked = false;
    GameApp.arcadeMode = false;
    GameApp.mode = 0;
    GameApp.levelIndex = 0;
    super.enterMenu(mainMenu);
    super.pageState = 0;
  }

  /**
   * Puts every page other than the game page into cell (2,0) of the main grid. It then sets
   * super.flags, whose bits pick the soft keys drawSoftKeys shows: 1 is BACK, 2 is OK and 4 is
   * SELECT. Later checks override earlier ones, so the about, controls and how-to pages always get
   * BACK only.
   */
  public final void onPageEnter(Page page) {
    if (page != GameApp.gamePage)
    {
      mainLayout.placeCell(2, 0, page, 3, 3);
      mainLayout.placeCell(2, 1, null, 1, 0);

      if ((page instanceof Menu)) {
        Menu menu = (Menu)page;
        menu.style = this.menuStyle;
      }

      // Text pages and the records table use spacing 0 on row 1, while menus use spacing 1.
      if ((page == recordsLayout) || ((page instanceof TextBlock)) || ((page instanceof TextPage)))
      {
        mainLayout.setSpacing(0, -1, 0);
        mainLayout.setSpacing(1, 0, 0);
      }
      else {
        mainLayout.setSpacing(0, -1, 0);
        mainLayout.setSpacing(1, 1, 0);
      }

      mainLayout.layout();
    }

    if ((page instanceof Menu)) {
      Menu menu = (Menu)page;
      // Clearing the selection before activate lets the menu choose its own first item. The main
      // menu gets SELECT alone, and every other menu also gets BACK.
      menu.selected = -1;
      menu.activate();
      if (menu == mainMenu) {
        super.flags = 4;
      } else {
        super.flags = 5;
      }updateMenuIndex();
    }

    if (((page instanceof TextPage)) || ((page instanceof TextBlock))) {
      if (TitleScreen.extraButtonsShown)
        super.flags = 2;
      else
        super.flags = 1;
    }

    if ((page == aboutPage) || (page == controlsPage) || (page == howToPage))
      super.flags = 1;
    if (page == aboutPage) {
      buildAboutPage();
    }
    if (page == controlsPage) {
      buildControlsPage();
    }
    if (page == howToPage) {
      buildHowToPage();
    }
    if (page == creditsPage) {
      super.flags = 1;
      buildCreditsPage();
    }
    if (page == promptPanel) {
      // Prompts with promptChoice -1 get OK only. Others also get bit 1, although drawSoftKeys
      // draws its own OK or YES/NO keys for this panel.
      super.flags = (2 | (promptChoice == -1 ? 0 : 1));
    }
    if (page == recordsLayout) {
      super.flags = 1;
    }
    if (page == mainMenu) {
      menuIndex = -1;
      optionsButton.hidden = false;
    }
  }

  /**
   * Handles only the mentioned buttons. Pages that buttons open directly, such as help text or
   * records menus, need no case here.
   */
  public final void onButtonPressed(Page page, Button button)
  {
    if (button == operatorButton)
    {
      showOperatorPrompt();
    }
    if (page == mainMenu) {
      if (button == startButton) {
        resetModeButtons();
        openMenu(modeMenu, true);
      }
      if (button == helpButton) {
        openMenu(helpMenu, true);
      }
      if (button == optionsButton) {
        updateCheatButton();
        openMenu(optionsMenu, true);
      }
      if (button == quitButton) {
        showMessage("Are you sure you want to quit?", 2, 3, false);
      }
    }
    if ((page == modeMenu) && (button == arcadeButton)) {
      menuIndex = 1;
      // Starts an arcade game unless modeState is 1 and the game page is locked. The start resets
      // the lock, the mode and the game page, then opens it.
      if ((modeState != 1) || (!GameApp.gamePage.isLocked()))
      {
        Application.freeMemory();
        GameApp.setLocked(false);
        GameApp.mode = 0;
        modeState = 0;
        GameApp.gamePage.reset();
        openMenu(GameApp.gamePage, true);
      }
    }

    if (page == recordsListMenu) {
      // The three category buttons map to record categories 0 to 2 by index.
      for (int i = 0; i < 3; i++) {
        if (button == recordsCategoryButtons[i]) {
          showRecords(i);
          openMenu(recordsLayout, true);
        }
      }
    }

    if (page == optionsMenu) {
      if (button == cheatResetButton) {
        GameApp.setLocked(true);
        showMessage("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
      }
      else if (button == resetButton) {
        // Confirming fires event 27, which handleEvent turns into GameApp.setLocked(true).
        showMessage("Reset game progress?", 27, 3, false);
      }
    }
  }

  /**
   * Scrolls only when the text is taller than the page. Held input 1 scrolls by a positive step
   * and input 8 by a negative one. The step is frameDelta times a constant scaled by
   * GameScreen.scaleY. The scroller is then moved by minus the text's offset so the two stay in
   * step.
   */
  private void scrollPage(TextPage page)
  {
    int scale = GameScreen.scaleY;
    // only scroll when the text is taller than the visible area
    if (page.text.content.h > page.bounds.h)
    {
      int minScroll = Math.mul(8388608, scale);
      int scroll = Math.mul(Application.frameDelta, minScroll);
      if (GameScreen.isHeld(1)) page.text.scrollBy(scroll); else
        if (GameScreen.isHeld(8)) page.text.scrollBy(-scroll);
      page.scroller.moveBy(-page.text.scrollOffset);
    }
  }

  /**
   * With no current page it runs the title screen. While a transition is playing it returns before
   * super.tick, so nothing else advances.
   */
  public final void tick() {
    if (currentPage == null) {
      updateTitle();
      super.tick();
      return;
    }
    if (transitioning) return;
    menuTimer += Application.frameTime;
    if (menuTimer > 1000) menuTimer -= 1000;
    if (((super.flags & 0x8) != 0) && (GameScreen.wasTapped(1048575))) {
      refresh(true);
    }
    if ((currentPage instanceof TextPage)) {
      scrollPage((TextPage)currentPage);
    }
    if (currentPage == creditsPage) {
      TextBlock creditsBlock = (TextBlock)currentPage;
      int scale = Math.mul(2097152, GameScreen.scaleY);
      int scroll = Math.mul(Application.frameDelta, scale);
      // When the credits can scroll no further, refresh(true) is called.
      if (!creditsBlock.scrollBy(-scroll))
      {
        refresh(true);
      }
    }
    super.tick();
  }

  /**
   * Keeps menuIndex at 1 for modeState 0 and at 0 for modeState 1. Other states leave it
   * unchanged.
   */
  private void updateMenuIndex()
  {
    if (modeState == 0)
      menuIndex = 1;
    else if (modeState == 1)
      menuIndex = 0;
  }

  /**
   * The base class handles the event first. Cases 2, 12, 19, 25, 26 and 27 match the event ids
   * passed to showMessage and used elsewhere in this class.
   */
  public final void handleEvent(int id)
  {
    super.handleEvent(id);
    switch (id) {
    case 2:
      Application.exit();
      break;
    case 3:
      break;
    case 12:
      returnToMainMenu();
      break;
    // Events 17 and 18 return without further handling. Because canContinue returns true, they
    // only set or clear interrupted, and 17 also frees memory.
    case 17:
      interrupted = true;
      Application.freeMemory();
      if (!canContinue())
        returnToMainMenu();
      return;
    case 18:
      interrupted = false;
      if (!canContinue())
        returnToMainMenu();
      return;
    case 19:
      GameApp.reset();
      break;
    case 25:
      connectToOperator();
      break;
    case 26:
      returnToMainMenu();
      break;
    case 27:
      GameApp.setLocked(true);
    }
  }

  /**
   * The flags value selects a layout. 0 stacks items at 100-unit steps, and the main menu uses a
   * different placement code from other menus. 2 spreads the unselected items by their distance
   * from the selection. 3 stacks items in reverse order. Each case sets scroll axis 1's range to
   * match. Always returns 0.
   */
  public final int layoutMenu(int flags)
  {
    super.layoutMenu(flags);
    switch (flags) {
    case 0:
      if ((currentPage instanceof Menu)) {
        Menu menu = (Menu)currentPage;
        menu.layoutItems();
        int itemSpacing = 100;
        int i;
        for (i = 0; i < menu.items.size(); i++) {
          Button button = (Button)menu.items.elementAt(i);
          int controlOffset = i * itemSpacing;
          if (menu == mainMenu)
            placeControl(button, 18, controlOffset, itemSpacing);
          else
            placeControl(button, 17, controlOffset, itemSpacing);
        }
        // i equals the item count here, so 5 items give a range of 500.
        setScrollRange(1, (i - 1) * itemSpacing + itemSpacing);
        break;
      }
      if (((currentPage instanceof TextPage)) || ((currentPage instanceof TextBlock))) {
        placeControl(currentPage, 24, 0, 200);
        setScrollRange(1, 200);
        break;
      }

      setScrollRange(1, 0);
      break;
    case 2:
      if ((currentPage instanceof Menu)) {
        Menu menu = (Menu)currentPage;
        menu.layoutItems();
        // With 5 items and item 1 selected, midIndex is max(1, 4), which is 4. Items 0 and 2 get
        // offset 300, item 3 gets 200 and item 4 gets 100. The range is 500.
        int midIndex = Math.maxOf(menu.selected, menu.items.size() - menu.selected);
        int i;
        for (i = 0; i < menu.items.size(); i++) {
          Button button = (Button)menu.items.elementAt(i);
          if (menu.selected != i) {
            int controlOffset = (midIndex - Math.abs(menu.selected - i)) * 100;
            placeControl(button, 34, controlOffset, 100);
          }
        }
        setScrollRange(1, midIndex * 100 + 100);
        break;
      }
      setScrollRange(1, 0);
      break;
    case 3:
      if ((currentPage instanceof Menu)) {
        Menu menu = (Menu)currentPage;
        menu.layoutItems();
        int itemSpacing = 100;
        int i;
        for (i = 0; i < menu.items.size(); i++) {
          Button button = (Button)menu.items.elementAt(i);
          // The last item gets offset 0 and the first gets the largest offset.
          int controlOffset = (menu.items.size() - i - 1) * itemSpacing;
          placeControl(button, 33, controlOffset, itemSpacing);
        }
        setScrollRange(1, (i - 1) * itemSpacing + itemSpacing);
        break;
      }
      if (((currentPage instanceof TextPage)) || ((currentPage instanceof TextBlock))) {
        placeControl(currentPage, 40, 0, 200);
        setScrollRange(1, 200);
        break;
      }

      setScrollRange(1, 0);
    }

    return 0;
  }

  /**
   * Shown while the splash background exists. Any tap swaps in the title background, enters the
   * main menu, clears pending input and places the title sprite. With no background it goes
   * straight to the main menu.
   */
  public final void updateTitle() {
    if (super.background != null) {
      menuTimer += Application.frameTime;
      if (menuTimer > 1000) menuTimer -= 1000;
      if (GameScreen.wasTapped(1048575)) {
        super.background = null;
        showTitleBackground();
        returnToMainMenu();
        GameScreen.resetInput();
        placeControl(titleSprite, 20, 100, 200);
      }
    } else {
      returnToMainMenu();
    }
  }
  /**
   * Draws the background image with the Painter.drawHatch overlay on top. If no image is loaded,
   * it draws the gradient instead.
   */
  public final void drawScreen(Graphics g) {
    if (super.background != null) {
      g.drawImage(super.background, 0, 0, 20);
      Painter.drawHatch(g, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    } else {
      drawBackground(g);
    }
  }

  /**
   * During a transition the stored frame region is drawn first, relative to the viewport. The page
   * is then drawn at the transition offset, and both translations are undone at the end.
   */
  public final void drawFrame(Graphics g) {
    if (transitioning) {
      g.translate(viewport.bounds.x, viewport.bounds.y);
      try {
        g.drawRegion(transitionImage, transitionRect.x, transitionRect.y, transitionRect.w, transitionRect.h, 0, transitionRect.x, transitionRect.y, 20);
      } catch (Exception ex) {
      }
      g.translate(offsetX, offsetY);
    }
    if (currentPage == null) {
      super.drawFrame(g);
      if (GameApp.gamePage != null) {
        titleImage.draw(g, 0, 0, 0);
      }
      // Centers "PRESS ANY KEY" on the bottom line, in the second half of each menuTimer cycle.
      if (menuTimer > 500) {
        int x2 = titleFont.lineHeight();
        int vx2 = titleFont.textWidth("PRESS ANY KEY");
        int i2 = (GameScreen.screenWidth - vx2) / 2;
        titleFont.drawText(g, "PRESS ANY KEY", i2, GameScreen.screenHeight - x2, GameScreen.clipRect);
      }
    }
    else if (currentPage != GameApp.gamePage) {
      drawScreen(g);
      // Because of the final instanceof check, items are drawn only for Menu pages. The records
      // list is drawn without selection frames.
      if (((currentPage != null) && ((currentPage instanceof Menu)) || (currentPage == aboutPage) || (currentPage == controlsPage) || (currentPage == recordsLayout) || (currentPage == howToPage) || (currentPage == creditsPage)) && ((currentPage instanceof Menu))) {
        Menu menu = (Menu)currentPage;
        if (menu == recordsListMenu)
          drawMenuItems(g, menu, false);
        else {
          drawMenuItems(g, menu, true);
        }
      }
      mainLayout.draw(g);
      drawSoftKeys(g);
    }
    else if (currentPage == GameApp.gamePage) {
      currentPage.draw(g);
    }
    if (transitioning) {
      g.translate(-offsetX, -offsetY);
      g.translate(-viewport.bounds.x, -viewport.bounds.y);
    }
  }
  /**
   * Resets the clip, when marked dirty, to twice the screen size before filling. Each row's color
   * blends two fixed colors by the row's position, from 0 at the top toward 1 at the bottom,
   * computed with both values shifted left 16 bits.
   */
  public final void drawBackground(Graphics g) {
    if (FrameSet.clipDirty) {
      g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
      FrameSet.clipDirty = false;
    }
    // vertical gradient, one line at a time
    for (int y = 0; y < GameScreen.screenHeight; y++)
    {
      int i = Math.div(y < 0 ? -(-y << 16) : y << 16, GameScreen.screenHeight < 0 ? -(-GameScreen.screenHeight << 16) : GameScreen.screenHeight << 16);
      g.setColor(Painter.blendColor(i, 9025535, 3700264));

      g.fillRect(0, 0 + y, GameScreen.screenWidth, 1);
    }
  }

  /**
   * Centers a frame on item i. Even items shift 5 scaled units right and odd items 5 left. Even
   * and odd items use alternate frames unless the sprite has only one frame.
   */
  public final void drawSelectionFrame(Graphics g, Menu menu, int i, int dx, int dy) {
    Vector items = menu.items;
    Button button = (Button)items.elementAt(i);
    int xs = i % 2 == 0 ? 5 : -5;
    xs = GameScreen.toScreenX(xs);
    int frameIndex = i % 2;
    if (frameSprite.frameCount == 1) frameIndex = 0;
    frameSprite.draw(g, frameIndex, dx + button.bounds.x + button.bounds.w / 2 - frameSprite.width(frameIndex) / 2 + xs, dy + button.bounds.y + button.bounds.h / 2 - frameSprite.height(frameIndex) / 2);
  }

  /**
   * Draws the post sprite centered at the bottom. Frames are drawn only for items that are visible
   * and either enabled or highlighted. The cursor needs menu.selected to be a valid item index,
   * because elementAt is called with it directly.
   */
  public final void drawMenuItems(Graphics g, Menu menu, boolean drawSelection) {
    Vector items = menu.items;
    int dx = 0;
    int dy = 0;

    if (drawSelection) {
      if (postSprite.frames[0] != null) {
        postSprite.draw(g, 0, GameScreen.screenWidth / 2 - postSprite.width(0) / 2, GameScreen.screenHeight - postSprite.height(0));
      }
      for (int i = 0; i < items.size(); i++) {
        Button button = (Button)items.elementAt(i);
        if ((button.hidden) || ((!button.enabled) && (!button.highlighted)))
        {
          continue;
        }

        drawSelectionFrame(g, menu, i, dx, dy);
      }
    }
    drawCursor(g, (Control)menu.items.elementAt(menu.selected));
  }

  /**
   * Places the cursor to the left of the control with a one-scaled-unit gap, centered vertically
   * on it. The animation frame wraps modulo cursorSprite.frameCount.
   */
  public final void drawCursor(Graphics g, Control control)
  {
    blinkTimer += Application.frameDelta;
    if (blinkTimer > 13107)
    {
      blinkTimer -= 13107;

      cursorFrame = ((cursorFrame + 1) % cursorSprite.frameCount);
    }
    int x = control.bounds.x - cursorSprite.width(0) - GameScreen.toScreenX(1);
    int y = control.bounds.y - (cursorSprite.height(0) - control.bounds.h) / 2;
    cursorSprite.draw(g, cursorFrame, x, y);
  }

  /**
   * Scroll hint 3 is set when a text page's content is taller than the page. Frame 3 of the stick
   * sprite is then drawn centered in the strip below logoControl, clamped so it stays on screen.
   */
  public final void drawSoftKeys(Graphics g) {
    int scrollHint = -1;
    short vBottom = logoControl.bounds.y;

    if ((currentPage != null) && ((currentPage instanceof TextPage))) {
      TextPage textPage = (TextPage)currentPage;
      if ((textPage.text.content.h > textPage.bounds.h)) scrollHint = 3;
    }

    // Prompts with promptChoice -1 show OK alone. Other prompts show YES on key 0 and NO on key 1.
    if (currentPage == promptPanel) {
      if (promptChoice == -1) {
        drawSoftKey(g, 0, "OK", vBottom, softKeyY, 0, 0);
      } else {
        drawSoftKey(g, 0, "YES", vBottom, softKeyY, 0, 0);
        drawSoftKey(g, 1, "NO", vBottom, softKeyY, 0, 1);
      }
    }
    else {
      if ((super.flags & 0x1) != 0) {
        drawSoftKey(g, 1, "BACK", vBottom, softKeyY, 0, 2);
      }
      if (((super.flags & 0x2) != 0) && (
        (scrollHint == -1) || (scrollHint == 3))) {
        drawSoftKey(g, 0, "OK", vBottom, softKeyY, 0, 0);
      }
      if (((super.flags & 0x4) != 0) && (
        (scrollHint == -1) || (scrollHint == 3))) {
        drawSoftKey(g, 0, "SELECT", vBottom, softKeyY, 0, 0);
      }
    }

    if ((scrollHint != -1) && (stickSprite != null)) {
      int y = vBottom + (GameScreen.screenHeight - vBottom - stickSprite.height(scrollHint)) / 2;
      y = Math.min(y, GameScreen.screenHeight - stickSprite.height(scrollHint));
      stickSprite.draw(g, scrollHint, (GameScreen.screenWidth - stickSprite.width(scrollHint)) / 2, y);
    }
  }

  /**
   * Writes music then sound. loadSettings must read them in the same order. Write errors are
   * printed, not thrown.
   */
  public final void saveSettings(DataOutputStream out) {
    try {
      out.writeBoolean(musicOn);
      out.writeBoolean(soundOn);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Read errors are printed and swallowed, so a short stream leaves the remaining flags at their
   * current values.
   */
  public final void loadSettings(DataInputStream in) throws IOException {
    try {
      musicOn = in.readBoolean();
      soundOn = in.readBoolean();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  static {
    operatorButton = new Button(true);
    operatorMode = 0;
    operatorUrl = null;
    operatorPrompt = null;
    operatorLogo = null;
    operatorMessage = null;
    operatorMenu = null;
    modeState = 0;
    menuIndex = -1;
    interrupted = false;
    soundOn = true;
    musicOn = true;

    mainLayout = new GridLayout(4);
    mainMenu = new Menu();
    optionsMenu = new Menu();
    helpMenu = new Menu();
    modeMenu = new Menu();
    arcadeMenu = new Menu();
    recordsMenu = new Menu();
    recordsListMenu = new Menu();
    recordsLayout = new GridLayout(5);
    recordsTitle = new TextBlock();
    rankColumn = new TextBlock();
    nameColumn = new TextBlock();
    scoreColumn = new TextBlock();
    controlsPage = new TextPage();
    howToPage = new TextPage();
    aboutPage = new TextPage();

    creditsPage = new TextBlock();
    new Button(false);
    startButton = new Button(true);
    optionsButton = new Button(true);
    helpButton = new Button(true);
    quitButton = new Button(true);
    modeSelectButton = new Button(false);
    arcadeButton = new Button(true);
    huntButton = new Button(true);
    arcadeHeader = new Button(false);
    levelButtons = new Button[16];
    // These buttons take a page argument: the records menu, the records list, or a help, credits
    // or about page.
    recordsButton = new Button(recordsMenu);
    recordsHeader = new Button(false);
    hiScoresButton = new Button(recordsListMenu);
    hiScoresHeader = new Button(false);
    recordsCategoryButtons = new Button[3];
    optionsHeader = new Button(false);
    new Button(true);
    cheatResetButton = new Button(true);
    helpHeader = new Button(false);
    controlsButton = new Button(controlsPage);
    howToPlayButton = new Button(howToPage);
    creditsButton = new Button(creditsPage);
    resetButton = new Button(true);
    aboutButton = new Button(aboutPage);

    extraButtonsShown = false;

    blinkTimer = 0;
    cursorFrame = 0;
    menuTimer = 0;
  }
}
