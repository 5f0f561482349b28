/*
 * Runs the front end of a J2ME game: the splash screen, the main, mode, options, help and language
 * menus, the text panels, the scrolling credits and an optional operator "more games" link.
 * loadResources must run first. It loads fonts and sprite sheets, sizes every screen to the band
 * between the title image and the softkey bar, builds the menus and reads application properties;
 * loadMenuImages then prepares the splash. The inherited ScreenController calls back into the key
 * and pointer handlers, onItemSelected, onCommand, setScreenFlags, layoutMenu, updateFrame and the
 * paint methods, which all share the static menus, softkeyFlags and currentScreen. saveState and
 * loadState write and read progress and volume in one matching order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.SpriteSheet;
import com.dorbeno.j2me.lib.gfx.TouchArea;
import com.dorbeno.j2me.lib.sound.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Lang;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.item.Component;
import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.screen.Menu;
import com.dorbeno.j2me.lib.ui.screen.Row;
import com.dorbeno.j2me.lib.ui.screen.Screen;
import com.dorbeno.j2me.lib.ui.screen.ScreenController;
import com.dorbeno.j2me.lib.ui.screen.TextBox;
import com.dorbeno.j2me.lib.ui.screen.TextPanel;
import com.dorbeno.j2me.lib.ui.widget.FrameImage;
import com.dorbeno.j2me.lib.ui.widget.Label;
import com.dorbeno.j2me.lib.ui.widget.SpriteIcon;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainMenuScreen extends ScreenController
{
   /**
    * Set by the constructor so that static code can reach the single controller.
    */
   public static MainMenuScreen instance;

   public static int menuState = 0;

   public static boolean gameReset = false;
   public static boolean restarting = false;
   /**
    * 0 selects the quick game and 1 the challenge. onItemSelected sets it before the resume dialog
    * or the mode prompt, and it then picks the prompt text, the softkeys and how touches are
    * handled.
    */
   public static int gameMode = 0;
   /**
    * Flipped by the sound menu item and set by commands 17 and 18. soundToggle's frame mirrors it:
    * 0 when on, 1 when off.
    */
   public static boolean soundEnabled = false;

   private static Menu mainMenu = new Menu();
   public static Menu optionsMenu = new Menu();
   private static Menu helpMenu = new Menu();
   private static Menu modeMenu = new Menu();

   public static QuickGameScreen quickGameScreen;
   private static ChallengeScreen challengeScreen;
   private static TextPanel modePrompt = new TextPanel(false);

   private static TextBox infoBox = new TextBox();

   private static Menu profileMenu = new Menu();
   private static MenuItem backItem = new MenuItem(profileMenu);
   private static MenuItem closeItem = new MenuItem(false);
   /**
    * One entry per language, sized from Lang.count in loadResources; selecting entry i calls
    * Lang.select(i).
    */
   private static MenuItem[] profileItems;
   private static TextPanel helpPanel = new TextPanel(true);
   private static TextPanel instructionsPanel = new TextPanel(true);
   public static TextPanel aboutPanel = new TextPanel(true);
   public static TextBox creditsBox = new TextBox();

   public static Sprite topBar;
   private static Sprite titleImage;
   public static Sprite playerBar;
   public static Sprite shadowTile;
   private static Sprite shadowBorder;
   public static Sprite leftTriangle;
   public static Sprite rightTriangle;

   static {
       new MenuItem(false);
   }

   private static MenuItem playItem = new MenuItem(true);
   private static MenuItem quickGameHeader = new MenuItem(false);
   private static MenuItem quickGameItem = new MenuItem(true);
   private static MenuItem challengeItem = new MenuItem(true);
   private static MenuItem newGameItem = new MenuItem(optionsMenu);
   private static MenuItem optionsItem = new MenuItem(helpMenu);
   private static MenuItem quitItem = new MenuItem(true);
   private static MenuItem newGameHeader = new MenuItem(false);
   private static SpriteSheet paddleResource;
   private static SpriteSheet rpaddleResource;
   private static Sprite paddleImage;
   private static Sprite rpaddleImage;
   private static Sprite menuBall;

   public static MenuItem volumeItem = new MenuItem(true);
   private int rowLeftX;
   private int rowRightX;

   public static MenuItem soundItem = new MenuItem(true);
   private static Label soundLabel;
   public static SpriteIcon soundToggle;
   private static MenuItem optionsHeader = new MenuItem(false);
   private static MenuItem helpItem = new MenuItem(helpPanel);

   static {
       new MenuItem(false);
   }

   private static MenuItem instructionsItem = new MenuItem(instructionsPanel);

   private static MenuItem creditsItem = new MenuItem(creditsBox);
   private static MenuItem aboutItem = new MenuItem(aboutPanel);

   private static SpriteIcon leftArrowButton;
   private static SpriteIcon rightArrowButton;
   private static SpriteIcon leftArrowPressed;
   private static SpriteIcon rightArrowPressed;

   private static SpriteSheet menuResource;
   private static SpriteSheet menuBarsResource;
   /**
    * Y of the softkey bar at the bottom of the screen, worked out in loadResources from the taller
    * of the button and bar sprites.
    */
   public static short barOffsetY;
   private static short topY;
   /**
    * Holds a height, not a y coordinate; loadResources copies it into the height of every submenu
    * and panel.
    */
   private static short bottomY;

   /**
    * Hit areas for the left and right volume arrows. paintMenuItems creates them lazily while the
    * volume item is selected and clears them for any other selection; the quick game and challenge
    * touch handlers read the same slots.
    */
   public static TouchArea[] touchAreas = new TouchArea[2];
   /**
    * Number of paints left for the cheats banner; paintScreen draws the banner and lowers the
    * count by one on each paint.
    */
   public static int cheatFrames = 0;

   /**
    * Stack of up to two recorded challenge results. recordSelection pushes onto it,
    * advanceChallenge pops from it, and historyIndex is the number of entries held.
    */
   protected static int[] levelHistory = new int[2];
   private static int historyIndex = 0;
   /**
    * Milliseconds within a one-second cycle, advanced by updateFrame and tickAnimTimer; the splash
    * prompt is drawn only while it is above 500.
    */
   private static int animTimer = 0;
   private static int scrollX = 0;
   private static int scrollBgX = 0;
   private int[] characterX = new int[2];
   private int[] characterY = new int[2];
   private Image girlImage;
   private Image boyImage;
   private Image explosionImage;
   private static int spareIndex = 0;
   /**
    * Animation state for the paddles and ball drawn around the selected menu entry. rpaddleX and
    * paddleX are frame indices that bounce between 0 and the last frame, and the frame counters
    * advance them once every two paints.
    */
   private static int rpaddleDy = Device.scaleY(-10);
   private static int rpaddleFrame = 0;
   private static int rpaddleStep = 1;
   private static int rpaddleFrameLimit = 2;
   private static int rpaddleX = 0;
   private static int paddleBaseY = Device.scaleX(240);
   private static int paddleDy = Device.scaleY(-10);
   private static int paddleFrame = 0;
   private static int paddleStep = 1;
   private static int paddleFrameLimit = 2;
   private static int paddleX = 4;
   private static int ballX = Device.scaleX(50);
   private static int ballStep = 10;
   private static int ballDy = 1;
   private static int ballDirection = 1;

   private Image gradientOverlay;
   private static MenuItem operatorItem = new MenuItem(true);
   /**
    * 0 turns the link off. 1 and 2 add a menu item that opens operatorUrl, and in mode 1 the game
    * exits after the request succeeds. 3 shows a logo or a text message in its place.
    */
   private static int moreGamesMode = 0;
   /**
    * operatorUrl and the fields below it are filled by loadOperatorSettings from application
    * properties; the prompt, message and menu name are upper-cased.
    */
   private static String operatorUrl = null;
   private static String operatorPrompt = null;
   private static String operatorLogo = null;
   private static String operatorMessage = null;
   private static String operatorMenuName = null;
   /**
    * Set by onMenuEntered. While it is set, backing out of the challenge screen saves the settings
    * and goes to the mode menu instead of doing the default back step.
    */
   private boolean pendingMenu = false;
   /**
    * Characters after which showOperatorMessage may insert a space so a long URL can wrap.
    */
   private String[] urlDelimiters = { "/", "?", "." };
   private Row buttonRow;
   /**
    * Screen to show once the info box runs out of history entries; advanceChallenge sets it.
    */
   private Screen returnScreen;
   /**
    * Set the first time the splash is painted after startup. Until then a key press in state 0
    * does not leave the splash.
    */
   private boolean splashShown = false;
   private boolean initialized = false;

   public MainMenuScreen() { instance = this; }

   public final void loadResources()
   {
       SpriteSheet smallFontFile;
       SpriteSheet gameFontFile;

       // Fonts come first because every label built by buildMenus measures itself with them. If
       // the game font sheet has no "gamefont" sprite, the small font is used as the large font
       // too.
       smallFontFile = new SpriteSheet("/display-small.is", true);
       smallFont = new Font(smallFontFile, "display-small");

       gameFontFile = new SpriteSheet("/gamefont.is", true);
       if (gameFontFile.getSprite("gamefont") != null) {
           largeFont = new Font(gameFontFile, "gamefont");
           largeFont.charSpacing = 0;
           largeFont.lineSpacing = 0;
       }
       else
       {
           largeFont = smallFont;
       }
       // Base fonts get colour 0 and the highlight fonts, built from them, get -1, so the two sets
       // can differ in colour.
       largeFont.colour = 0;
       smallFont.colour = 0;
       largeHighlightFont = new Font(largeFont);
       largeHighlightFont.colour = -1;

       smallHighlightFont = new Font(smallFont);
       smallHighlightFont.colour = -1;

       menuBarsResource = new SpriteSheet("/menubars.is", true);
       topBar = menuBarsResource.getSprite("bar");
       shadowTile = menuBarsResource.getSprite("shadow");
       shadowBorder = menuBarsResource.getSprite("shadowborder");

       paddleResource = new SpriteSheet("/paddle.is", true);
       paddleImage = paddleResource.getSprite("paddle");

       rpaddleResource = new SpriteSheet("/rpaddle.is", true);
       rpaddleImage = rpaddleResource.getSprite("rpaddle");

       titleImage = Sprite.load("/menu-title.png");

       menuResource = new SpriteSheet("/menu.is", true);
       playerBar = menuResource.getSprite("player-bar");
       buttonSprite = menuResource.getSprite("button");
       buttonIconSprite = menuResource.getSprite("button-icon");
       leftTriangle = menuResource.getSprite("left-tri");
       rightTriangle = menuResource.getSprite("right-tri");
       menuBall = menuResource.getSprite("menuball");

       // Frame 0 of each triangle is the normal arrow and frame 1 the pressed one; the volume row
       // stacks each pair at the same centre.
       leftArrowButton = new SpriteIcon(leftTriangle, 0);
       rightArrowButton = new SpriteIcon(rightTriangle, 0);
       leftArrowPressed = new SpriteIcon(leftTriangle, 1);
       rightArrowPressed = new SpriteIcon(rightTriangle, 1);

       this.gradientOverlay = SpriteSheet.loadImage("/gradient_overlay.png");
       // Starts the girl one screen width off the left edge; layoutCharacters later refines this
       // from the image size.
       this.characterX[0] = -Device.width;

       mainMenu.bounds.x = (short)Device.scaleX(0);
       mainMenu.bounds.width = (short)Device.scaleX(240);
       // The menu begins two pixels below the title image, which paintScreen draws at y = 2.
       mainMenu.bounds.y = (short)(titleImage.getFrameHeight(0) + 2);
       // The softkey bar is as tall as the taller of the button and bar sprites, and barOffsetY
       // pins it to the bottom. For example, on a 320-high screen with a 30-high button and a
       // 24-high bar, the bar height is 30 and barOffsetY is 290.
       if (buttonSprite.getFrameHeight(0) > topBar.getFrameHeight(0)) { softkeyBarHeight = buttonSprite.getFrameHeight(0); barOffsetY = (short)(Device.height - buttonSprite.getFrameHeight(0)); }
       else                                  { softkeyBarHeight = topBar.getFrameHeight(0); barOffsetY = (short)(Device.height - topBar.getFrameHeight(0)); }

       // Height of the band between the title and the bar, plus 4. With a 60-high title (y = 62),
       // a 320-high screen and a 30-high bar, the height is 320 - 62 - 30 + 4 = 232.
       mainMenu.bounds.height = (short)((Device.height - mainMenu.bounds.y - softkeyBarHeight) + 4);
       topY = mainMenu.bounds.y;
       bottomY = mainMenu.bounds.height;

       // Every submenu and panel gets the same top and height as the main menu, so menu
       // transitions and panels occupy the same band.
       Rect instructionsEdge = instructionsPanel.bounds;
       Rect helpEdge = helpPanel.bounds;
       Rect aboutEdge = aboutPanel.bounds;
       Rect modeEdge = modeMenu.bounds;
       Rect optionsEdge = optionsMenu.bounds;
       Rect helpMenuEdge = helpMenu.bounds;
       short top = topY;
       helpMenuEdge.y = top;
       optionsEdge.y = top;
       modeEdge.y = top;
       aboutEdge.y = top;
       helpEdge.y = top;
       instructionsEdge.y = top;
       Rect instructionsEdge2 = instructionsPanel.bounds;
       Rect helpEdge2 = helpPanel.bounds;
       Rect aboutEdge2 = aboutPanel.bounds;
       Rect modeEdge2 = modeMenu.bounds;
       Rect optionsEdge2 = optionsMenu.bounds;
       Rect helpMenuEdge2 = helpMenu.bounds;
       short bottom = bottomY;
       helpMenuEdge2.height = bottom;
       optionsEdge2.height = bottom;
       modeEdge2.height = bottom;
       aboutEdge2.height = bottom;
       helpEdge2.height = bottom;
       instructionsEdge2.height = bottom;

       creditsBox.bounds.y = topY;
       creditsBox.bounds.height = bottomY;
       // infoBox and modePrompt start at the top of the screen and reach down to the bar, plus 4.
       infoBox.bounds.height = modePrompt.bounds.height = (short)((Device.height - softkeyBarHeight) + 4);

       // A failure while building either game screen is printed and leaves that screen null.
       try {
           quickGameScreen = new QuickGameScreen();
       } catch (Exception exception) {
           exception.printStackTrace();
       }
       try {
           challengeScreen = new ChallengeScreen();
       } catch (Exception exception) {
           exception.printStackTrace();
       }

       // The items must exist before buildMenus, which gives each one its language name.
       profileItems = new MenuItem[Lang.count];
       for (int i = 0; i < Lang.count; i++) {
           profileItems[i] = new MenuItem(true);
       }

       // buildMenus needs the fonts, the arrow icons and the button-icon sprite loaded above.
       buildMenus();

       mainMenu.addItem(playItem);
       mainMenu.addItem(newGameItem);
       mainMenu.addItem(optionsItem);
       mainMenu.addItem(aboutItem);

       // JAD properties decide whether and how the "more games" link is offered
       try {
           // Operator-Mode takes precedence over GameLinkEnabled. The digits are tested from 0 to
           // 3 and the first match wins, so a value of "10" gives mode 0. A value with none of
           // these digits leaves the mode at 0.
           String operatorLinkEnabled = ((MIDlet)Application.midlet).getAppProperty("Operator-Mode");
           if (operatorLinkEnabled != null) {
               if (operatorLinkEnabled.indexOf("0") != -1) {
                   moreGamesMode = 0;
               }
               else if (operatorLinkEnabled.indexOf("1") != -1) {
                   moreGamesMode = 1;
               }
               else if (operatorLinkEnabled.indexOf("2") != -1) {
                   moreGamesMode = 2;
               }
               else if (operatorLinkEnabled.indexOf("3") != -1) {
                   moreGamesMode = 3;
               }
           } else {
               operatorLinkEnabled = ((MIDlet)Application.midlet).getAppProperty("GameLinkEnabled");
               if (operatorLinkEnabled != null) {
                   // GameLinkEnabled containing "true" in any of the three listed casings selects
                   // mode 2.
                   if ((operatorLinkEnabled.indexOf("TRUE") != -1) || (operatorLinkEnabled.indexOf("True") != -1) || (operatorLinkEnabled.indexOf("true") != -1))
                       moreGamesMode = 2;
               }
           }
           if (moreGamesMode != 0) {
               // Settings are read before the logo name and the menu item use them.
               loadOperatorSettings();
               operatorLogo = getOperatorProperty("Operator-Logo");
               if (operatorLogo == null) {
                   operatorLogo = "gmg.png";
               }
               if (moreGamesMode == 3) {
                   // In mode 3 the logo is loaded now. If that leaves logoImage null, the logo
                   // name is cleared, which later makes showMoreGamesIfNeeded show the text
                   // message instead.
                   Application.beginLoading();
                   setBackgroundColour(0);
                   loadLogo(new StringBuffer().append("/").append(operatorLogo).toString());
                   if (logoImage == null) {
                       operatorLogo = null;
                   }
               }
               if ((moreGamesMode == 1) || (moreGamesMode == 2)) {
                   // Modes 1 and 2 need both a non-empty menu name and a non-empty URL; otherwise
                   // the link is switched off.
                   if ((operatorMenuName != null) && (operatorUrl != null) && (operatorMenuName.length() != 0) && (operatorUrl.length() != 0)) {
                       operatorItem.content = new Label(smallHighlightFont, operatorMenuName);
                       mainMenu.addItem(operatorItem);
                   } else {
                       System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                       moreGamesMode = 0;
                   }
               }
           }
       } catch (Exception exception) {
       }

       // Added after the optional operator item so that quit stays the last entry even if the
       // property code above throws.
       mainMenu.addItem(quitItem);

       modeMenu.addItem(quickGameHeader);
       modeMenu.addItem(quickGameItem);
       modeMenu.addItem(challengeItem);

       optionsMenu.addItem(newGameHeader);
       optionsMenu.addItem(soundItem);
       optionsMenu.addItem(volumeItem);
       // The language menu shares the same top and height as the other submenus.
       profileMenu.bounds.y = topY;
       profileMenu.bounds.height = bottomY;

       optionsMenu.addItem(backItem);
       profileMenu.addItem(closeItem);
       for (int i = 0; i < Lang.count; i++) {
           profileMenu.addItem(profileItems[i]);
       }
       helpMenu.addItem(optionsHeader);
       helpMenu.addItem(helpItem);
       helpMenu.addItem(instructionsItem);
       helpMenu.addItem(creditsItem);
   }

   private void buildMenus()
   {
       // Each label is a new object built from the current Lang strings. This method runs at load
       // time and again after a language change, so every label is swapped for one in the new
       // language.
       playItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(12)).append("").toString());
       newGameItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(15)).append("").toString());
       optionsItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(16)).append("").toString());
       aboutItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(33)).append("").toString());
       quitItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(17)).append("").toString());

       quickGameHeader.content = new Label(largeFont, new StringBuffer().append("").append(Lang.get(18)).append("").toString());
       quickGameItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(19)).append("").toString());
       challengeItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(20)).append("").toString());
       // Reloaded here because property names may carry a language suffix; after a language change
       // the operator item's label is refreshed to match.
       loadOperatorSettings();
       for (int i = 0; i < Lang.count; i++) {
           profileItems[i].content = new Label(smallFont, Lang.names[i]);
       }
       closeItem.content = new Label(largeFont, new StringBuffer().append("").append(Lang.get(11)).append("").toString());
       backItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(11)).append("").toString());
       newGameHeader.content = new Label(largeFont, new StringBuffer().append("").append(Lang.get(15)).append("").toString());

       Component modeLabel = new Label(smallFont, new StringBuffer().append(" ").append(Lang.get(27)).append(" ").toString());
       // The volume row holds the left arrow pair, the label and the right arrow pair; each add
       // position is the centre of that component measured from the row's left edge.
       this.buttonRow = new Row(1);
       this.buttonRow.selectable = true;
       this.buttonRow.add(leftArrowButton, leftArrowButton.bounds.width / 2);
       this.buttonRow.add(leftArrowPressed, leftArrowButton.bounds.width / 2);
       this.buttonRow.add(modeLabel, leftArrowButton.bounds.width + modeLabel.bounds.width / 2);
       this.buttonRow.add(rightArrowButton, leftArrowButton.bounds.width + modeLabel.bounds.width + rightArrowButton.bounds.width / 2);
       this.buttonRow.add(rightArrowPressed, leftArrowButton.bounds.width + modeLabel.bounds.width + rightArrowButton.bounds.width / 2);
       this.buttonRow.bounds.width = (short)(leftArrowButton.bounds.width + modeLabel.bounds.width + rightArrowButton.bounds.width);
       this.buttonRow.bounds.height = modeLabel.bounds.height;
       this.buttonRow.layout();
       // Subtraction binds tighter than the shift, so this centres the row. For example, with a
       // 240-wide screen, 20-wide arrows and an 80-wide label, the row is 120 wide, rowLeftX is 60
       // and rowRightX is 160. paintMenuItems uses both values to place the arrow touch areas.
       this.rowLeftX = Device.width - (leftArrowButton.bounds.width + modeLabel.bounds.width + rightArrowButton.bounds.width) >> 1;
       this.rowRightX = this.rowLeftX + leftArrowButton.bounds.width + modeLabel.bounds.width;
       volumeItem.content = this.buttonRow;

       soundLabel = new Label(smallFont, new StringBuffer().append("").append(Lang.get(28)).append(" ").toString());
       // The toggle's frame follows soundEnabled: 0 when on, 1 when off.
       soundToggle = new SpriteIcon(buttonIconSprite, soundEnabled ? 0 : 1);
       Row soundRow = new Row(1);
       soundRow.add(soundLabel, soundLabel.bounds.width / 2);
       soundRow.add(soundToggle, soundLabel.bounds.width + (soundToggle.bounds.width / 2));
       soundRow.bounds.width = (short)(soundLabel.bounds.width + soundToggle.bounds.width);
       // The row is as tall as the taller of the label and the toggle icon.
       soundRow.bounds.height = soundLabel.bounds.height > soundToggle.bounds.height ? soundLabel.bounds.height : soundToggle.bounds.height;
       soundRow.layout();
       soundItem.content = soundRow;

       optionsHeader.content = new Label(largeFont, new StringBuffer().append("").append(Lang.get(16)).append("").toString());

       helpItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(30)).append("").toString());
       instructionsItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(31)).append("").toString());
       helpPanel.text.alignment = 1;
       instructionsPanel.text.alignment = 1;
       creditsItem.content = new Label(smallFont, new StringBuffer().append("").append(Lang.get(32)).append("").toString());
       creditsBox.alignment = 1;

       aboutPanel.text.alignment = 1;
   }

   private static void buildCreditsText()
   {
       // The loop below adds blank lines until they fill the gap between the title and the button
       // bar. With a 320-high screen, a 60-high title, a 30-high button and a 20-high font, the
       // gap is 230, so 12 newlines are added. The same padding is appended at the end, so the
       // last line scrolls fully away before updateFrame sees the scroll end.
       int total = 0;
       String str = "";
       // leading blank lines so the credits scroll in from below the title
       while (total < Device.height - titleImage.getFrameHeight(0) - buttonSprite.getFrameHeight(0)) {
           total += largeFont.getHeight();
           str = new StringBuffer().append(str).append("\n").toString();
       }
       // Cleared first because this runs every time the credits are shown.
       creditsBox.clear();
       creditsBox.append(largeFont, str);
       creditsBox.append(smallFont, "***\n\n");

       creditsBox.append(largeFont, new StringBuffer().append("").append(Lang.get(53)).append("").toString());
       creditsBox.append(smallFont, "\n\n***\n\n");

       creditsBox.append(smallFont, new StringBuffer().append("").append(Lang.get(54)).append("").toString());
       creditsBox.append(smallFont, "\n\n***\n\n");
       // One extra line is added only while autoAdvance is set.
       if (autoAdvance) {
           creditsBox.append(smallFont, new StringBuffer().append("").append(Lang.get(55)).append("\n\n").toString());
       }
       creditsBox.append(largeFont, new StringBuffer().append("").append(Lang.get(32)).append("\n\n").toString());

       creditsBox.append(smallFont, new StringBuffer().append("").append(Lang.get(56)).append("\n\n").toString());

       creditsBox.append(largeFont, "JOHN SAMPLE\n");
       creditsBox.append(largeFont, "JANE EXAMPLE\n\n\n");

       creditsBox.append(smallFont,
         new StringBuffer().append("").append(Lang.get(57)).append("\n\n").toString());
       creditsBox.append(largeFont, "PETER TESTER\n");
       creditsBox.append(largeFont, "MARY PLACEHOLDER\n");
       creditsBox.append(largeFont, "DAVID DEMO\n\n\n");

       creditsBox.append(smallFont, new StringBuffer().append("").append(Lang.get(58)).append("\n\n").toString());
       creditsBox.append(largeFont, "CHRIS MOCK\n\n\n");

       creditsBox.append(smallFont, new StringBuffer().append("").append(Lang.get(59)).append("\n\n").toString());

       creditsBox.append(largeFont, "PAT DUMMY\n\n\n");

       creditsBox.append(smallFont, new StringBuffer().append("").append(Lang.get(60)).append("\n\n").toString());
       creditsBox.append(largeFont, "SAM SPECIMEN\n");

       creditsBox.append(smallFont, "\n\n***\n\n");

       creditsBox.append(largeFont, "SAMPLE GAMES CO.\n");

       creditsBox.append(smallFont, "\n\n***\n\n\n");
       creditsBox.append(largeFont, "LEE FICTION\n");
       creditsBox.append(largeFont, "KIM INVENTED\n\n\n");

       creditsBox.append(smallFont, new StringBuffer().append("").append(Lang.get(60)).append("\n\n").toString());
       creditsBox.append(largeFont, "ANA EXEMPLU\n");
       creditsBox.append(largeFont, "IOANA MODEL\n");
       creditsBox.append(largeFont, "RADU PROBA\n");
       creditsBox.append(largeFont, "VLAD TEST\n");
       creditsBox.append(largeFont, str);
   }

   private boolean advanceChallenge()
   {
       // Returns whether the info box should be shown. The box is cleared and given its heading
       // even when nothing is popped, but callers do not show it when this returns false.
       infoBox.alignment = 3;
       infoBox.clear();
       infoBox.append(largeFont, new StringBuffer().append("").append(Lang.get(63)).append("\n\n").toString());
       switch (historyIndex) {
       // With no recorded results there is nothing to show, so the challenge screen becomes the
       // return target.
       case 0:
           returnScreen = challengeScreen;
           return false;
       default:
           // Pops the newest result. The challenge sprites are reloaded before levelIcons is read
           // for the icon.
           historyIndex -= 1;
           ChallengeScreen.sprites.reload();
           infoBox.append(smallFont, new StringBuffer().append("\n").append(Lang.get(64)).append("\n\n").toString());
           if (ChallengeScreen.levelIcons != null) {
               infoBox.append(new FrameImage(ChallengeScreen.levelIcons, levelHistory[historyIndex], 2716622, 1590137, -1, 3));
           }
           infoBox.append(smallFont, new StringBuffer().append("\n").append(ChallengeScreen.getLevelName(levelHistory[historyIndex])).toString());
           returnScreen = infoBox;
           // When Game.resetHistory is set, the flag is cleared, and once the stack is empty it
           // also gets a fresh two-slot array.
           if (Game.resetHistory) {
               if (historyIndex == 0) {
                   levelHistory = new int[2];
               }
               Game.resetHistory = false;
           }
           infoBox.layout();

           Sound.play(0, 1, false);
           return true;
       }
   }

   public final void loadMenuImages()
   {
       // Sound is initialised between beginLoading and endLoading. logoImage is cleared so no logo
       // is kept for the menus.
       Application.beginLoading();
       Application.initSound();
       logoImage = null;
       Application.endLoading();
       this.girlImage = SpriteSheet.loadImage("/menu_girl.png");
       this.boyImage = SpriteSheet.loadImage("/menu_boy.png");
       this.explosionImage = SpriteSheet.loadImage("/explosion.png");
       // Puts both characters off screen so the splash slide-in starts from the edges.
       layoutCharacters();
       setBackgroundColour(4111871);
       // Bit 4 makes handleKey call back() for any key press in state 1.
       softkeyFlags = 4;
       // Setting this lets handleKey and paintScreen act.
       resourcesLoaded = true;
   }

   private void layoutCharacters()
   {
       // Skipped when the girl image did not load; the boy image is read here without its own null
       // check. Subtraction binds before the shift, so the y value centres each image: a 200-high
       // image on a 320-high screen gets y = 60.
       if (this.girlImage != null) {
           this.characterX[0] = -this.girlImage.getWidth();
           this.characterY[0] = Device.height - this.girlImage.getHeight() >> 1;
           this.characterX[1] = Device.width;
           this.characterY[1] = Device.height - this.boyImage.getHeight() >> 1;
       }
   }

   public final void unloadResources()
   {
       // The resourcesLoaded guard makes a second call do nothing until reloadResources runs.
       if (resourcesLoaded) {
           resourcesLoaded = false;
           Application.collectGarbage();

           if (currentScreen != null) {
               // Releases the current screen and both game screens' sprite sheets, collecting
               // garbage before and after so the memory is freed.
               currentScreen.release();
           }

           QuickGameScreen.sprites.unload();

           ChallengeScreen.sprites.unload();

           Application.collectGarbage();
       }
   }

   public final void reloadResources() {
       // Restores only the gradient overlay, if it was dropped, and the menu sprite sheet.
       if (!resourcesLoaded) {
           Application.collectGarbage();
           if (this.gradientOverlay == null) {
               this.gradientOverlay = SpriteSheet.loadImage("/gradient_overlay.png");
           }

           menuResource.reload();

           Application.collectGarbage();

           resourcesLoaded = true;
       }
   }

   public final void showMainMenu() {
       // Switches to the main menu and restarts the menu tune when sound is on and
       // Sound.playingState is non-zero.
       super.showMenu(mainMenu);
       setBackgroundColour(4673145);
       if ((soundEnabled) && (Sound.playingState != 0)) {
           Sound.play(0, 0, true);
       }
       // A fresh two-slot array drops any touch areas left by the previous screen.
       Device.touchAreas = new TouchArea[2];
   }

   public final boolean onBack()
   {
       // Only the challenge screen gets special handling; every other screen takes the inherited
       // back step.
       if (currentScreen == challengeScreen) {
           // After a challenge result, backing out saves, goes to the mode menu and clears
           // pendingMenu.
           if (this.pendingMenu) {
               GameApp.persistSettings();

               nextScreen = modeMenu;
               switchToNextScreen();
               this.pendingMenu = false;

               return true;
           }
           if ((soundEnabled) && (Sound.playingState != 0)) {
               Sound.play(0, 0, true);
           }
       }
       return super.onBack();
   }

   public final void onMenuEntered()
   {
       // Saves settings, clears the touch areas and sets pendingMenu. Only challenge mode
       // (gameMode 1) does more.
       GameApp.persistSettings();

       Device.touchAreas[0] = null;
       Device.touchAreas[1] = null;
       this.pendingMenu = true;
       if (gameMode == 1)
       {
           // A win, where the first score beats the second, goes to the info box when a recorded
           // result remains and to the challenge screen otherwise.
           if (Game.scores[0] > Game.scores[1])
           {
               if (advanceChallenge())
               {
                   nextScreen = infoBox;
                   switchToNextScreen();
                   return;
               }
               nextScreen = challengeScreen;
               switchToNextScreen();
               return;
           }
           // A loss or a tie shows a dialog whose commands are 11 (replay the current level) and
           // 12 (save and go to the mode menu). The message box is then refilled in the large
           // font, and a sound is played.
           showDialog(new StringBuffer().append("").append(Lang.get(160)).append("").toString(), 11, 12, true);
           messageBox.clear();
           messageBox.append(largeFont, new StringBuffer().append("").append(Lang.get(160)).append("").toString());
           messageBox.layout();
           Sound.play(0, 0, true);
       }
   }

   public static void launchGame()
   {
       // Starts the level chosen on the quick game screen and switches the app to state 2.
       Game.startLevel(QuickGameScreen.getSelection());
       GameApp.setState(2);
   }

   public static void recordSelection(int level, int result) {
       // levelHistory has two slots, so historyIndex must be below 2 when this is called. The
       // result's level is also marked completed, and allCompleted is recomputed.
       levelHistory[historyIndex] = result;

       historyIndex += 1;

       ChallengeScreen.completed[result] = 1;

       ChallengeScreen.allCompleted = ChallengeScreen.checkAllCompleted();
   }

   private void showChallengeScreen(boolean forceNext) {
       // Moves to the challenge screen only when forceNext is false; with true the current screen
       // stays as it is.
       if (!forceNext)
       {
           nextScreen = challengeScreen;
           switchToNextScreen();
       }
   }

   public final void setScreenFlags(Screen screen) {
       // Runs when a screen is shown. It sets softkeyFlags, where bit 1 draws the right softkey,
       // bit 2 the left one and bit 4 makes any key go back. Later checks override earlier ones:
       // aboutPanel is a TextPanel, so it first gets 1 or 2 and is then set to 1.
       Device.touchAreas[0] = null;
       Device.touchAreas[1] = null;
       if ((screen instanceof Menu)) {
           Menu menu = (Menu)screen;
           // Shown menus start with nothing selected and are reset; the main menu gets only the
           // left softkey.
           menu.selectedIndex = -1;
           menu.reset();

           softkeyFlags = (menu == mainMenu ? 2 : 3);
       }
       if (((screen instanceof TextPanel)) || ((screen instanceof TextBox))) {
           softkeyFlags = (autoAdvance ? 2 : 1);
       }
       if (screen == aboutPanel) {
           softkeyFlags = 1;

           // Panel texts are rebuilt from Lang each time they are shown, so a language change
           // appears without rebuilding the panels.
           aboutPanel.text.clear();
           aboutPanel.text.append(largeFont, new StringBuffer().append("").append(Lang.get(49)).append("").toString());
           // Appends "V" and the MIDlet-Version application property to the version line.
           aboutPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(50)).append("V").append(((MIDlet)Application.midlet).getAppProperty("MIDlet-Version")).append("\n\n\n").toString());
           aboutPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(51)).append("").toString());
           aboutPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(52)).append("\n\n").toString());
       }
       if (screen == helpPanel) {
           softkeyFlags = 1;

           helpPanel.text.clear();
           helpPanel.text.append(largeFont, new StringBuffer().append("\n").append(Lang.get(30)).append("\n").toString());
           helpPanel.text.append(smallFont, new StringBuffer().append("\n").append(Lang.get(39)).append("").toString());

           helpPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(40)).append("").toString());
           helpPanel.text.append(smallFont, "\n\n");
       }
       if (screen == instructionsPanel) {
           softkeyFlags = 1;
           instructionsPanel.text.clear();
           instructionsPanel.text.append(largeFont, new StringBuffer().append("\n").append(Lang.get(31)).append("\n").toString());
           instructionsPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(42)).append("").toString());
           instructionsPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(43)).append("").toString());
           instructionsPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(44)).append("").toString());
           instructionsPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(45)).append("").toString());
           instructionsPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(46)).append("").toString());
           instructionsPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(47)).append("").toString());
           instructionsPanel.text.append(smallFont, new StringBuffer().append("").append(Lang.get(48)).append("\n\n").toString());
       }
       if (screen == creditsBox) {
           softkeyFlags = (autoAdvance ? 2 : 1);
           buildCreditsText();
       }
       if (screen == messageBox) {
           // The left softkey is always shown; the right one is added only when the dialog has a
           // "no" command (dialogNoCommand not -1).
           softkeyFlags = (2 | (dialogNoCommand == -1 ? 0 : 1));
       }
       if (screen == quickGameScreen) {
           if (gameMode == 0) {
               softkeyFlags = 3;
           } else {
               softkeyFlags = 2;
           }
       }
       if (screen == challengeScreen) {
           // Phase 6 of the challenge screen drops the right softkey.
           if (ChallengeScreen.phase != 6) {
               softkeyFlags = 3;
           } else {
               softkeyFlags = 2;
           }
       }

       if (screen == modePrompt) {
           modePrompt.text.alignment = 3;
           modePrompt.text.clear();
           // The prompt text depends on the game mode; any other mode value leaves it empty.
           switch (gameMode) {
           case 0:
               modePrompt.text.append(largeFont, new StringBuffer().append("").append(Lang.get(22)).append("\n").toString());
               modePrompt.text.append(smallFont, new StringBuffer().append("").append(Lang.get(23)).append("").toString());
               break;
           case 1:
               modePrompt.text.append(largeFont, new StringBuffer().append("").append(Lang.get(25)).append("\n").toString());
               modePrompt.text.append(smallFont, new StringBuffer().append("").append(Lang.get(26)).append("").toString());
               break;
           }
           modePrompt.layout();
           softkeyFlags = 3;
       }
       if (screen == infoBox) {
           softkeyFlags = 2;
       }
   }

   public final void handleKey(int key)
   {
       try {
           // Keys are ignored until the application has started and loaded its resources, and
           // while it is paused. Any exception below is printed rather than thrown.
           if ((!Application.started) || (!resourcesLoaded) || (Application.paused)) return;

           super.handleKey(key);

           // On the splash, once it has been painted, any key moves on to the sound question.
           if (GameApp.state == 0 && this.splashShown) {
               returnToTitle();
               return;
           }

           if (GameApp.state == 1) {
               // With bit 4 set, any pressed key goes back.
               if (((softkeyFlags & 0x4) != 0) &&
                   (Device.keyState != 0)) {
                   back();
               }

               // The bits in mask 0x8010 confirm the mode prompt: the default back step runs
               // first, then the challenge screen is shown.
               if ((currentScreen == modePrompt) && ((Device.keyState & 0x8010) != 0)) {
                   onBack();
                   showChallengeScreen(false);
               }

               // Confirming the info box pops the next recorded result. If one remains, the box is
               // rebuilt with it and stays; otherwise returnScreen is shown, or settings are just
               // saved when there is none.
               if ((currentScreen == infoBox) && ((Device.keyState & 0x8010) != 0) && (!advanceChallenge())) {
                   if (this.returnScreen != null) {
                       showScreen(this.returnScreen);
                   } else
                   {
                       GameApp.persistSettings();
                   }
               }

               if ((currentScreen == optionsMenu) && (optionsMenu.getSelectedItem() == volumeItem)) {
                   // Left or right on the volume row, by key bit 2 or 4 or by the menu's
                   // leftPressed or rightPressed flag, marks the matching arrow as pressed and
                   // moves the volume by 10.
                   if (((Device.keyState & 2) != 0) || (optionsMenu.leftPressed)) {
                       this.buttonRow.setState(0, 1);
                       scrollVolume(false, 10);
                   }
                   if (((Device.keyState & 4) != 0) || (optionsMenu.rightPressed)) {
                       this.buttonRow.setState(0, 2);
                       scrollVolume(true, 10);
                   }
               }
           }
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

   private void returnToTitle()
   {
       // Drops the splash images so they can be collected, saves settings, and asks a question
       // whose yes runs command 17 (sound on) and whose no runs command 18 (sound off).
       this.girlImage = null;
       this.boyImage = null;
       this.explosionImage = null;
       GameApp.persistSettings();
       showDialog(new StringBuffer().append("").append(Lang.get(10)).append("").toString(), 17, 18, true);
   }

   private void scrollVolume(boolean up, int amount) {
       int vol;
       // The new volume is clamped to 0–100: at 95 a step up of 10 gives 105, which is set to 100,
       // and at 4 a step down of 10 gives -6, which is set to 0. The row state is then set to 3
       // after either direction.
       if (!up)
       {
           vol = Sound.volume;
           Sound.setVolume(0, vol - amount < 0 ? 0 : vol - amount > 100 ? 100 : vol - amount);
       } else {
           vol = Sound.volume;
           Sound.setVolume(0, vol + amount < 0 ? 0 : vol + amount > 100 ? 100 : vol + amount);
       }

       buttonRow.setState(0, 3);
   }

   protected final void onPointerPressed(int x, int y)
   {
       // Touches are ignored on wide screens and while the screen size is changing.
       if ((Device.wideScreen) || (Device.sizeChanged)) return;

       Device.inputMode = 3;
       super.onPointerPressed(x, y);

       // A touch in the bottom or top zone of a text panel sets key bit 8 or 1, scrolls once
       // through scrollTextPanel and clears the pointer so nothing else handles it.
       if ((currentScreen instanceof TextPanel)) {
           if (Device.pointerInBottom) Device.keyState |= 8;
           else if (Device.pointerInTop) Device.keyState |= 1;
           scrollTextPanel((TextPanel)currentScreen);

           Device.clearPointer();
           return;
       }

       // Touching the left or right side while the volume item is selected moves the volume by 2,
       // a finer step than the key step of 10.
       if ((currentScreen == optionsMenu) && (optionsMenu.getSelectedItem() == volumeItem)) {
           if (Device.pointerInLeft) {
               scrollVolume(false, 2);
               return;
           }
           if (Device.pointerInRight) {
               scrollVolume(true, 2);
               return;
           }
       }
   }

   protected final void onPointerDragged(int x, int y)
   {
       if ((Device.wideScreen) || (Device.sizeChanged)) return;
       super.onPointerDragged(x, y);
       // On the splash, drags are passed only to the base class.
       if (GameApp.state == 0) {
           return;
       }

       // Drags scroll any menu directly.
       if ((currentScreen instanceof Menu)) {
           Menu menu = (Menu)currentScreen;
           menu.dragTo(x, y);
       }
   }

   protected final void onPointerReleased(int x, int y)
   {
       if (Device.wideScreen) return;
       super.onPointerReleased(x, y);

       // -9999 means no key is to be synthesised; the challenge screen's level tap may replace it
       // with -6, which is then sent through handleKey and handleKeyRelease.
       int key = -9999;
       // Unlike key presses, any release on the splash leaves it without waiting for splashShown.
       if (GameApp.state == 0) {
           returnToTitle();
           return;
       }

       // Releasing on the arrow areas changes the volume by the same 10 as the keys.
       if (currentScreen == optionsMenu) {
           if (optionsMenu.getSelectedItem() == volumeItem) {
               if ((touchAreas[0] != null) && (touchAreas[0].contains(x, y)))
               {
                   scrollVolume(false, 10);
               } else if ((touchAreas[1] != null) && (touchAreas[1].contains(x, y))) {
                   scrollVolume(true, 10);
               }
           }
       } else if (currentScreen == quickGameScreen) {
           // The quick game arrows move the selection outside challenge mode only, and
           // refreshSelection applies the new index.
           if (gameMode != 1) {
               boolean moved = false;

               if ((touchAreas[0] != null) && (touchAreas[0].contains(x, y))) {
                   QuickGameScreen.selectedIndex -= 1;
                   moved = true;
               } else if ((touchAreas[1] != null) && (touchAreas[1].contains(x, y))) {
                   QuickGameScreen.selectedIndex += 1;
                   moved = true;
               }

               if (moved)
               {
                   quickGameScreen.refreshSelection();
               }
           }
       }
       else if (!(currentScreen instanceof Menu)) {
           if ((currentScreen instanceof ChallengeScreen)) {
               ChallengeScreen challenge = (ChallengeScreen)currentScreen;
               // The first scroll argument is 1 in phase 2 and 0 otherwise; the second picks the
               // left or right area.
               int numColours = ChallengeScreen.phase == 2 ? 1 : 0;

               if ((touchAreas[0] != null) && (touchAreas[0].contains(x, y))) {
                   challenge.scroll(numColours, 0);
                   return;
               }
               if ((touchAreas[1] != null) && (touchAreas[1].contains(x, y))) {
                   challenge.scroll(numColours, 1);
                   return;
               }
               // Tapping a level that is not selected selects it; tapping the selected one ends
               // the loop with the key set.
               for (int i = 0; i < challenge.levelAreas.length; i++) {
                   if ((challenge.levelAreas[i] != null) && (challenge.levelAreas[i].contains(x, y))) {
                       // tapping the already selected level acts as the select key
                       if (ChallengeScreen.getSelectedIndex() == i) {
                           key = -6;
                           break;
                       }
                       challenge.select(i);
                       break;
                   }
               }
           }
       }

       if (key != -9999) {
           handleKey(key);
           handleKeyRelease(key);
       }
   }

   public final void onItemSelected(Screen screen, MenuItem item)
   {
       // In state 1, items act only while transitionPhase is 1; other states pass straight
       // through.
       if (transitionPhase != 1 && GameApp.state == 1) {
           return;
       }

       if (screen == mainMenu) {
           if (item == playItem) {
               showScreen(modeMenu);
           }
           if (item == quitItem) {
               showDialog(new StringBuffer().append("").append(Lang.get(62)).append("").toString(), 2, 3, false);
           }
       }
       // The operator item is checked whatever screen it came from. Modes 1 and 2 show the prompt
       // as a dialog when one is set, with command 19 opening the link and 3 doing nothing;
       // without a prompt, command 19 runs at once. Mode 3 shows the operator message.
       if (item == operatorItem) {
           if ((moreGamesMode == 1) || (moreGamesMode == 2)) {
               if ((operatorPrompt != null) && (operatorPrompt.length() != 0))
               {
                   showDialog("", 19, 3, true);

                   messageBox.clear();
                   messageBox.append(smallFont, operatorPrompt);
                   messageBox.layout();
               } else {
                   onCommand(19);
               }
           } else if (moreGamesMode == 3) {
               showOperatorMessage(false);
           }
       }
       if (screen == modeMenu) {
           if (item == quickGameItem) {
               // With a save for the chosen mode, a dialog offers command 21 (continue the game)
               // or command 22 (clear the save and start over). Without one, the flags and the
               // challenge screen are reset and the mode prompt is shown.
               if (GameApp.hasSavedGame(0)) {
                   gameMode = 0;
                   showDialog(new StringBuffer().append("").append(Lang.get(61)).append("").toString(), 21, 22, true);
               } else {
                   gameMode = 0;
                   restarting = false;
                   gameReset = false;
                   challengeScreen.reset();
                   showScreen(modePrompt);
               }
           }
           if (item == challengeItem) {
               if (GameApp.hasSavedGame(1)) {
                   gameMode = 1;
                   showDialog(new StringBuffer().append("").append(Lang.get(61)).append("").toString(), 21, 22, true);
               } else {
                   gameMode = 1;
                   gameReset = false;
                   restarting = false;
                   challengeScreen.reset();
                   showScreen(modePrompt);
               }
           }
       }

       if ((screen == optionsMenu) && (item == soundItem))
       {
           // Flips sound, updates the toggle icon and the sound system, then plays sound 0.
           soundEnabled = !soundEnabled;
           soundToggle.frame = (soundEnabled ? 0 : 1);
           Sound.setEnabled(soundEnabled);
           Sound.play(0, 0, true);
       }
       if (screen == profileMenu) {
           for (int i = 0; i < Lang.count; i++) {
               if (item == profileItems[i]) {
                   // Selecting a language rebuilds every label, unloads and nulls the game sprite
                   // sheets, then steps back and restarts the menu.
                   Lang.select(i);
                   buildMenus();

                   if (Game.backgroundSprites != null) {
                       Game.backgroundSprites.unload();
                       Game.backgroundSprites = null;
                   }
                   if (Game.gameSprites != null) {
                       Game.gameSprites.unload();
                       Game.gameSprites = null;
                   }

                   back();
                   GameApp.restartMenu();
               }
           }
       }
   }

   private static void scrollTextPanel(TextPanel panel) {
       // Scrolls only when the text is taller than the panel. The step is computed as a 16.16
       // fixed-point product of the base step and Device.scrollSpeed, then multiplied by the frame
       // delta; the product is shifted right by 16 so it stays in the same format.
       if (panel.text.contentBounds.height > panel.bounds.height)
       {
           // 16.16 fixed-point scroll step, scaled by the frame delta
           int myStep = ((0x800000 ^ Device.scrollSpeed) & 0x8000000) != 0
                   ? -(int)(-8388608L * Device.scrollSpeed >> 16)
                   : (int)(8388608L * Device.scrollSpeed >> 16);
           int scaled = ((Application.frameDelta ^ myStep) & 0x8000000) != 0
                   ? -(int)((long)-Application.frameDelta * myStep >> 16)
                   : (int)((long)Application.frameDelta * myStep >> 16);

           // Key bit 1 scrolls by the positive step and bit 8 by the negative one; the scroll bar
           // is then set to the negated text offset.
           if ((Device.keyState & 1) != 0) {
               panel.text.scroll(scaled);
           } else if ((Device.keyState & 0x8) != 0) {
               panel.text.scroll(-scaled);
           }
           panel.scrollBar.setPosition(-panel.text.scrollOffset);
       }
   }

   public final void updateFrame() {
       super.updateFrame();
       // animTimer wraps once it passes 1000, so it cycles through one second: 980 plus a 40 ms
       // frame gives 20.
       animTimer += Application.frameTime;
       if (animTimer > 1000) {
           animTimer -= 1000;
       }

       // Text panels scroll on every frame while a scroll key bit is held.
       if ((currentScreen instanceof TextPanel)) {
           scrollTextPanel((TextPanel)currentScreen);
       }

       if (currentScreen == creditsBox) {
           TextBox credits = (TextBox)currentScreen;
           // The credits scroll on their own at a smaller base step, using the same fixed-point
           // arithmetic as scrollTextPanel.
           int myStep = ((0x200000 ^ Device.scrollSpeed) & 0x8000000) != 0
                   ? -(int)(-2097152L * Device.scrollSpeed >> 16)
                   : (int)(2097152L * Device.scrollSpeed >> 16);
           int scrollY = ((Application.frameDelta ^ myStep) & 0x8000000) != 0
                   ? -(int)((long)-Application.frameDelta * myStep >> 16)
                   : (int)((long)Application.frameDelta * myStep >> 16);
           // slower scrolling on screens narrower than 3:4
           if ((int)(((long)Device.width << 16) / Device.height) < 49152) {
               scrollY >>= 1;
           }
           // When the text can scroll no further, the credits close and autoAdvance is cleared.
           if (!credits.scroll(-scrollY)) {
               back();
               autoAdvance = false;
           }
       }
   }

   public final void onCommand(int commandId) {
       // The base class handles each command first; ids not listed here, and ids 3 and 5, do
       // nothing more.
       super.onCommand(commandId);

       switch (commandId)
       {
       // Commands 17 and 18 answer the sound question from the splash. After either one, the
       // operator message is shown if mode 3 needs it; otherwise the main menu is shown.
       case 17:
           soundEnabled = true;
           Application.initSound();
           soundToggle.frame = (soundEnabled ? 0 : 1);
           Sound.setEnabled(soundEnabled);
           Sound.play(0, 0, true);
           if (!showMoreGamesIfNeeded()) {
               showMainMenu();
           }
           break;
       case 24:
           GameApp.setState(2);
           break;
       case 2:
           Application.exit();
           break;
       case 23:
           GameApp.resetProgress();
           GameApp.persistSettings();
           break;
       case 18:
           soundEnabled = false;
           soundToggle.frame = (soundEnabled ? 0 : 1);
           Sound.setEnabled(soundEnabled);
           if (!showMoreGamesIfNeeded()) {
               showMainMenu();
           }
           break;
       case 21:
           GameApp.setState(2);
           break;
       case 22:
           // Clears the save for the current mode, resets the challenge screen and moves to the
           // mode prompt.
           if (gameMode == 0) GameApp.clearSave("quickgame");
           else {
               GameApp.clearSave("challenge");
           }
           challengeScreen.reset();
           nextScreen = modePrompt;
           switchToNextScreen();
           break;
       case 20:
           showMainMenu();
           break;
       case 10:
           back();
           break;
       case 11:
           // Called with true, so the screen stays as it is; the current level restarts in state
           // 2.
           showChallengeScreen(true);
           Game.startLevel(Game.currentLevel);
           GameApp.setState(2);
           break;
       case 12:
           GameApp.persistSettings();

           nextScreen = modeMenu;
           switchToNextScreen();
           break;
       case 3:
           break;
       case 19:
           {
               // Sound is turned off and GameApp.openingUrl is set before the platform request. In
               // mode 1 a successful request exits the game. A failed request shows the operator
               // message if there is one, and an exception exits.
               Sound.setEnabled(false);
               GameApp.openingUrl = true;

               try {
                   System.out.println(new StringBuffer().append("Attempting to connect to: ").append(operatorUrl).toString());
                   if (openUrl(operatorUrl)) {
                       if (moreGamesMode == 1) {
                           System.out.println("Connected OK, quitting...");
                           onCommand(2);
                       }
                   } else if ((operatorMessage != null) && (operatorMessage.length() != 0))
                   {
                       System.out.println("Failed to connect, showing error message...");
                       showOperatorMessage(false);
                   }
               } catch (Exception e) {
                   System.out.println(new StringBuffer().append("Exception reading app property: ").append(e).toString());
                   onCommand(2);
               }
           }
           break;
       case 5:
           break;
       case 7:
           // Commands 7 and 6 cancel or confirm the quick game selection.
           quickGameScreen.cancelSelection();
           break;
       case 6:
           QuickGameScreen.confirmSelection();
           break;
       }
   }

   public final void layoutMenu(int menuId)
   {
       // The three menu layouts stagger item animations 75 ms apart, each lasting 250 ms, and
       // schedule transition phase 1 once the last one ends.
       super.layoutMenu(menuId);
       switch (menuId) {
       // Layout 0 animates items top to bottom, using a different style for the main menu. With 5
       // items, the delays are 0 to 300 ms and the transition runs at 300 + 250 = 550 ms. The
       // quick game screen runs its intro with a 750 ms transition, and any other screen switches
       // at once.
       case 0:
           if ((currentScreen instanceof Menu))
           {
               Menu menu = (Menu)currentScreen;
               menu.layoutItems();

               int i = 0;
               for (i = 0; i < menu.items.size(); i++) {
                   MenuItem item = (MenuItem)menu.items.elementAt(i);
                   if (menu == mainMenu) {
                       animateItem(item, 17, i * 75, 250);
                   } else {
                       animateItem(item, 16, i * 75, 250);
                   }
               }
               scheduleTransition(1, (i - 1) * 75 + 250);
           }
           else if (currentScreen == quickGameScreen)
           {
               quickGameScreen.startIntro();
               scheduleTransition(1, 750);
           }
           else
           {
               scheduleTransition(1, 0);
           }
           break;
       case 1:
           break;
       case 2:
           if ((currentScreen instanceof Menu))
           {
               Menu menu = (Menu)currentScreen;
               menu.layoutItems();

               // Layout 2 leaves the selected item still and animates the others, starting with
               // the furthest. The delay base is the larger of the selected index and the count
               // after it. With 5 items and index 1, the base is 4: item 4 starts at 75 ms, items
               // 0 and 2 at 225 ms, item 3 at 150 ms, and the transition runs at 550 ms.
               int item = menu.selectedIndex > menu.items.size() - menu.selectedIndex ? menu.selectedIndex : menu.items.size() - menu.selectedIndex;
               for (int i = 0; i < menu.items.size(); i++) {
                   MenuItem value = (MenuItem)menu.items.elementAt(i);
                   if (menu.selectedIndex != i)
                       animateItem(value, 33, (item - (menu.selectedIndex - i < 0 ? -(menu.selectedIndex - i) : menu.selectedIndex - i)) * 75, 250);
               }
               scheduleTransition(1, item * 75 + 250);
           }
           else
           {
               scheduleTransition(1, 0);
           }
           break;
       case 3:
           if ((currentScreen instanceof Menu)) {
               Menu menu = (Menu)currentScreen;
               menu.layoutItems();

               int i = 0;
               for (i = 0; i < menu.items.size(); i++) {
                   MenuItem item = (MenuItem)menu.items.elementAt(i);
                   // Layout 3 animates bottom to top, so the last item starts first and the first
                   // item starts at (n - 1) × 75 ms.
                   animateItem(item, 32, (menu.items.size() - i - 1) * 75, 250);
               }
               scheduleTransition(1, (i - 1) * 75 + 250);
           }
           else
           {
               scheduleTransition(1, 0);
           }
           break;
       }
   }

   public static void tickAnimTimer() {
       // Same wrap as in updateFrame, for callers that advance the timer without running a menu
       // frame.
       animTimer += Application.frameTime;
       if (animTimer > 1000)
       {
           animTimer -= 1000;
       }
   }

   public final void paintBackground(Graphics gfx) {
       if (this.gradientOverlay != null) {
           // The overlay moves 3 pixels per paint and wraps to 0 once it passes its own width.
           // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so two copies meet at scrollBgX; wide
           // screens add a copy one width further out on each side.
           scrollBgX += 3;
           if (scrollBgX > this.gradientOverlay.getWidth()) {
               scrollBgX = 0;
           }
           gfx.drawImage(this.gradientOverlay, scrollBgX, 0, 20);
           gfx.drawImage(this.gradientOverlay, scrollBgX, 0, 24);
           if (Device.wideScreen) {
               gfx.drawImage(this.gradientOverlay, scrollBgX + this.gradientOverlay.getWidth(), 0, 20);
               gfx.drawImage(this.gradientOverlay, scrollBgX - this.gradientOverlay.getWidth(), 0, 24);
           }
       } else
       {
           // Without the overlay image, the background is a flat fill.
           gfx.setColor(4111871);
           gfx.fillRect(0, 0, Device.width, Device.height);
       }
   }

   public final void paintScreen(Graphics gfx)
   {
       // Before loading finishes or while paused, only the splash state paints: the base screen,
       // plus the background once the splash has been shown.
       if ((!resourcesLoaded) || (Application.paused)) {
           if (GameApp.state == 0) {
               super.paintScreen(gfx);
               if (this.splashShown)
               {
                   paintBackground(gfx);
               }
           }
       } else {
           if (GameApp.state == 1 && topBar != null) {
               paintBackground(gfx);
               // The title is drawn above menus and the text screens; menus also get the paddle
               // decoration.
               if ((currentScreen != null && currentScreen instanceof Menu) ||
                   (currentScreen == aboutPanel) || (currentScreen == helpPanel) ||
                   (currentScreen == instructionsPanel) ||
                   (currentScreen == creditsBox)) {
                   titleImage.draw(gfx, 0,
                       (Device.width - titleImage.getFrameWidth(0)) / 2, 2);
                   if ((currentScreen instanceof Menu)) {
                       paintMenuItems(gfx, (Menu)currentScreen);
                   }
               }
               super.paintScreen(gfx);

               int lightStyle = -1;
               int infoY = 0;
               // When the bar is taller than the button, the button is centred in it: with a
               // 30-high bar, a 20-high button and barOffsetY 290, infoY is 295. Otherwise the
               // button sits on the bottom edge.
               if (topBar.getFrameHeight(0) > buttonSprite.getFrameHeight(0)) { infoY = barOffsetY + ((topBar.getFrameHeight(0) - buttonSprite.getFrameHeight(0) >> 1)); }
               else                                  { infoY = Device.height - buttonSprite.getFrameHeight(0); }

               // lightStyle controls the default left softkey further down: it is drawn only for
               // -1 or 2. The volume item gives 0 and scrollable text panels give 3, and both
               // suppress it.
               if ((currentScreen != null) && ((currentScreen instanceof Menu))) {
                   Menu menu = (Menu)currentScreen;
                   lightStyle = 2;
                   if (menu == optionsMenu) {
                       if (menu.getSelectedItem() == volumeItem)
                           lightStyle = 0;
                       else {
                           lightStyle = 2;
                       }
                   }
               }

               if ((currentScreen != null) && ((currentScreen instanceof TextPanel)))
               {
                   TextPanel textPanel = (TextPanel)currentScreen;
                   if (textPanel.text.contentBounds.height > textPanel.bounds.height) {
                       lightStyle = 3;
                   }
               }

               // Dialogs show one softkey when there is no "no" command and two otherwise.
               if (currentScreen == messageBox) {
                   topBar.draw(gfx, 0, 0, barOffsetY);
                   if (dialogNoCommand == -1) {
                       drawSoftkey(gfx, 0, new StringBuffer().append("").append(Lang.get(65)).append("").toString(), infoY, 0, 0);
                   } else {
                       drawSoftkey(gfx, 0, new StringBuffer().append("").append(Lang.get(69)).append("").toString(), infoY, 0, 0);

                       drawSoftkey(gfx, 1, new StringBuffer().append("").append(Lang.get(70)).append("").toString(), infoY, 0, 1);
                   }
               }
               else if ((currentScreen == quickGameScreen) && (gameMode == 1))
               {
                   topBar.draw(gfx, 0, 0, barOffsetY);
               }
               else if (currentScreen == infoBox) {
                   topBar.draw(gfx, 0, 0, barOffsetY);
                   drawSoftkey(gfx, 0, new StringBuffer().append("").append(Lang.get(65)).append("").toString(), infoY, 0, 0);
               }
               else if (currentScreen == creditsBox) {
                   topBar.draw(gfx, 0, 0, barOffsetY);
                   if (!autoAdvance)
                       drawSoftkey(gfx, 1, new StringBuffer().append("").append(Lang.get(67)).append("").toString(), infoY, 0, 2);
               }
               else if (currentScreen == challengeScreen) {
                   if (ChallengeScreen.phase != 6) {
                       topBar.draw(gfx, 0, 0, barOffsetY);
                       // On the challenge screen, the left softkey appears only when the level
                       // under the cursor is completed.
                       if (ChallengeScreen.completed[ChallengeScreen.cursor] == 1) {
                           drawSoftkey(gfx, 0, new StringBuffer().append("").append(Lang.get(65)).append("").toString(), infoY, 0, 0);
                       }
                       if ((softkeyFlags & 1) != 0)
                           drawSoftkey(gfx, 1, new StringBuffer().append("").append(Lang.get(67)).append("").toString(), infoY, 0, 2);
                   }
                   else if (currentScreen == modePrompt) {
                       topBar.draw(gfx, 0, 0, barOffsetY);
                       drawSoftkey(gfx, 0, new StringBuffer().append("").append(Lang.get(65)).append("").toString(), infoY, 0, 0);
                       drawSoftkey(gfx, 1, new StringBuffer().append("").append(Lang.get(67)).append("").toString(), infoY, 0, 2);
                   } else {
                       drawSoftkey(gfx, 0, " ", infoY, 0, 0);
                   }
               } else {
                   // Default softkeys: bits 1 and 2 each draw one key, and the bar is drawn when
                   // either bit is set. The left key's text depends on autoAdvance.
                   if ((softkeyFlags & 0x3) != 0) {
                       topBar.draw(gfx, 0, 0, barOffsetY);
                   }
                   if ((softkeyFlags & 0x1) != 0) {
                       drawSoftkey(gfx, 1, new StringBuffer().append("").append(Lang.get(67)).append("").toString(), infoY, 0, 2);
                   }
                   if (((softkeyFlags & 0x2) != 0) && ((lightStyle == -1) || (lightStyle == 2))) {
                       if (autoAdvance) {
                           drawSoftkey(gfx, 0, new StringBuffer().append("").append(Lang.get(65)).append("").toString(), infoY, 0, 0);
                       }
                       else
                           drawSoftkey(gfx, 0, new StringBuffer().append("").append(Lang.get(68)).append("").toString(), infoY, 0, 0);
                   }
               }
           } else if (GameApp.state == 0) {
               paintBackground(gfx);
               if (Application.started)
               {
                   // The splash draws a centred explosion. The boy then moves left by a scaled 8
                   // pixels per paint until centred. After that, the girl's x is halved each
                   // paint: -120 becomes -60, -30, -15, -8, -4 and then -2, where it snaps to her
                   // centred x.
                   this.splashShown = true;
                   // While the screen size is changing, the characters are repositioned and
                   // nothing more is drawn on this paint.
                   if (Device.sizeChanged) {
                       layoutCharacters();
                       return;
                   }

                   int x = Device.width - this.explosionImage.getWidth() >> 1;
                   int y = Device.height - this.explosionImage.getHeight() >> 1;
                   gfx.drawImage(this.explosionImage, x, y, 20);

                   if ((this.boyImage != null) && (this.girlImage != null))
                   {
                       // the boy slides in from the right first, then the girl from the left
                       int boyX = Device.width - this.boyImage.getWidth() >> 1;
                       if (this.characterX[1] > boyX) {
                           this.characterX[1] -= Device.scaleX(8);
                       } else {
                           int girlX = Device.width - this.girlImage.getWidth() >> 1;
                           if (this.characterX[0] < girlX) {
                               this.characterX[0] >>= 1;

                               if (this.characterX[0] >= -2) {
                                   this.characterX[0] = girlX;
                               }
                           }
                       }

                       gfx.drawImage(this.boyImage, this.characterX[1], this.characterY[1], 20);

                       gfx.drawImage(this.girlImage, this.characterX[0], this.characterY[0], 20);

                   } else {
                       // Without the character images, the main menu is widened to the full
                       // screen.
                       mainMenu.bounds.x = 0;
                       mainMenu.bounds.width = (short)Device.width;
                   }

                   // The prompt blinks because it is drawn only in the second half of each
                   // one-second animTimer cycle.
                   if (animTimer > 500) {
                       int spareW = smallFont.stringWidth(new StringBuffer().append("").append(Lang.get(9)).append("").toString());
                       smallFont.drawString(gfx, new StringBuffer().append("").append(Lang.get(9)).append("").toString(), (Device.width - spareW) / 2, Device.scaleY(280), Device.textAnchor);
                   }
               }
               else
               {
                   super.paintScreen(gfx);
               }
           }
           // The banner is drawn in any loaded state and counts down one paint at a time.
           if (cheatFrames > 0) {
               gfx.setColor(0);
               gfx.fillRect(0, Device.height / 2 + 6, Device.height, 14);
               smallFont.drawString(gfx, "CHEATS ENABLED", 2, Device.height / 2 + 6, Device.textAnchor);
               cheatFrames -= 1;
           }
       }
   }

   public final void paintMenuItems(Graphics gfx, Menu menu)
   {
       Vector items = menu.items;

       for (int i = 0; i < items.size(); i++) {
           MenuItem item = (MenuItem)items.elementAt(i);
           // Hidden items are skipped and get neither the decoration nor a bar.
           if (item.hidden)
           {
               continue;
           }
           scrollX += Application.frameDelta * 10;
           // scrollX is kept between 0 and the screen width in 16.16 by adding or subtracting the
           // width plus one; it advances by ten times the frame delta per visible item.
           while (scrollX < 0) {
               scrollX += ((Device.width < 0 ? -(-Device.width << 16) : Device.width << 16) + 1);
           }
           while (scrollX > (Device.width < 0 ? -(-Device.width << 16) : Device.width << 16)) {
               scrollX -= ((Device.width < 0 ? -(-Device.width << 16) : Device.width << 16) + 1);
           }
           // Only the selected item gets the paddles and ball. Other items that are not plain get
           // the bar sprite, centred vertically on the item.
           if (i == menu.selectedIndex)
           {
               // animated paddles and ball around the selected entry
               rpaddleImage.draw(gfx, rpaddleX, 0, item.bounds.y + rpaddleDy);
               rpaddleFrame += 1;
               if (rpaddleFrame == rpaddleFrameLimit)
               {
                   rpaddleFrame = 0;
                   rpaddleX += rpaddleStep;
                   if ((rpaddleX == paddleImage.frameCount - 1) || (rpaddleX == 0))
                       rpaddleStep = -rpaddleStep;
               }
               paddleImage.draw(gfx, paddleX, paddleBaseY - paddleImage.getFrameHeight(0), item.bounds.y + paddleDy);
               paddleFrame += 1;
               if (paddleFrame == paddleFrameLimit)
               {
                   paddleFrame = 0;
                   paddleX += paddleStep;
                   if ((paddleX == paddleImage.frameCount - 1) || (paddleX == 0))
                       paddleStep = -paddleStep;
               }
               // The ball moves 10 pixels per paint and turns back at a quarter of the paddle
               // width on the left and at paddleBaseY minus half the paddle width on the right.
               // Its vertical offset doubles from 1 up to 16 and then halves back to 1.
               menuBall.draw(gfx, 0, ballX, item.bounds.y + ballDy);
               ballX += ballStep;
               if ((ballX >= paddleBaseY - (paddleImage.getFrameWidth(0) >> 1)) || (ballX <= 0 + (paddleImage.getFrameWidth(0) >> 2)))
                   ballStep = -ballStep;
               if (ballDirection == 1)
               {
                   ballDy <<= 1;
                   if (ballDy == 16)
                       ballDirection = 0;
               }
               else {
                   ballDy >>= 1;
                   if (ballDy == 1) {
                       ballDirection = 1;
                   }
               }

               // The arrow areas are twice each arrow's width, centred on rowLeftX and rowRightX,
               // and as tall as the bar. They are built once and kept until another item is
               // selected.
               if (item.equals(volumeItem))
               {
                   if (touchAreas[0] == null) {
                       touchAreas[0] = new TouchArea(rowLeftX - (leftArrowButton.bounds.width >> 1), item.bounds.y - (topBar.getFrameHeight(0) - item.bounds.height >> 1), leftArrowButton.bounds.width << 1, topBar.getFrameHeight(0));

                       touchAreas[1] = new TouchArea(rowRightX - (rightArrowButton.bounds.width >> 1), item.bounds.y - (topBar.getFrameHeight(0) - item.bounds.height >> 1), rightArrowButton.bounds.width << 1, topBar.getFrameHeight(0));
                   }
               }
               else {
                   touchAreas[0] = null;
                   touchAreas[1] = null;
               }
           }
           else if (!item.plain) {
               topBar.draw(gfx, 0, 0, item.bounds.y - (topBar.getFrameHeight(0) - item.bounds.height) / 2);
           }
       }
   }

   public static void paintShadow(Graphics gfx, int x, int y, int height) {
       // Draws a border piece at the top and the bottom and fills the space between with tiles
       // clipped to that space. With a height of 100, a border of 10 and a tile of 16, the inner
       // space is 80 high and 80 / 16 + 1 = 6 tiles are drawn; the last is clipped.
       int tiles = (height - (shadowBorder.getFrameHeight(0) << 1)) / shadowTile.getFrameHeight(0) + 1;
       short edge = shadowBorder.getFrameHeight(0);
       shadowBorder.draw(gfx, 0, 0, y);
       shadowBorder.draw(gfx, 0, 0, y + height - edge);
       y += edge;

       int[] shadowBox = {0, y, Device.width, height - (edge << 1)};

       for (int i = 0; i < tiles; i++) {
           shadowTile.drawClipped(gfx, 0, 0, y, shadowBox);
           y += shadowTile.getFrameHeight(0);
       }
   }

   public static void saveState(DataOutputStream output) {
       // The write order must match loadState: one boolean per unlocked flag, the completed bytes,
       // allCompleted, the high score and then the volume. Errors are printed and end the write
       // early.
       try {
           for (int i = 0; i < ChallengeScreen.unlocked.length; i++) {
               output.writeBoolean(ChallengeScreen.unlocked[i]);
           }
           output.write(ChallengeScreen.completed);
           output.writeBoolean(ChallengeScreen.allCompleted);

           output.writeInt(Game.highScore);

           output.writeInt(Sound.volume);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

   public static void loadState(DataInputStream input)
   {
       try {
           for (int i = 0; i < ChallengeScreen.unlocked.length; i++) {
               ChallengeScreen.unlocked[i] = input.readBoolean();
           }
           input.read(ChallengeScreen.completed);
           ChallengeScreen.allCompleted = input.readBoolean();

           Game.highScore = input.readInt();

           int vol = input.readInt();

           if (soundToggle != null) {
               soundToggle.frame = (soundEnabled ? 0 : 1);
           }
           Sound.setVolume(0, vol);
       } catch (Exception e) {
           e.printStackTrace();
       }
   }

   private int findDelimiter(String stringToCheck, int startIdx) {
       // Returns the earliest index of any delimiter after startIdx, or -1. The search starts at
       // startIdx + 1, so the delimiter just found is skipped: for "A.B/C", start 0 gives 1, start
       // 1 gives 3 and start 3 gives -1.
       int firstDelimeterIdx = -1;

       for (int i = 0; i < this.urlDelimiters.length; i++) {
           int nextDelimeterIdx = stringToCheck.indexOf(this.urlDelimiters[i], startIdx + 1);
           if ((nextDelimeterIdx != -1) &&
                   ((nextDelimeterIdx < firstDelimeterIdx) || (firstDelimeterIdx == -1)))
               firstDelimeterIdx = nextDelimeterIdx;
       }
       return firstDelimeterIdx;
   }

   private static String decodeUnicodeEscapes(String str)
   {
       int i = 0;
       int len = str.length();
       StringBuffer stringBuffer = new StringBuffer();

       while (i < len) {
           char ch = str.charAt(i);
           if ((ch == '\\') && (i + 6 <= len) && (str.charAt(i + 1) == 'u')) {
               String hex = str.substring(i + 2, i + 6);
               int codePoint = Integer.parseInt(hex, 16);
               stringBuffer.append((char)codePoint);
               i += 6;
           } else {
               stringBuffer.append(ch);
               i++;
           }
       }
       return stringBuffer.toString();
   }

   // tries "<name>-<language>", then "<name>-gn", then the plain property name
   private String getOperatorProperty(String propName)
   {
       try {
           // Lang.getCode() supplies the language suffix for the first lookup.
           String language = Lang.getCode();

           String result = ((MIDlet)Application.midlet).getAppProperty(new StringBuffer().append(propName).append("-").append(language).toString());
           if (result == null) {
               result = ((MIDlet)Application.midlet).getAppProperty(new StringBuffer().append(propName).append("-gn").toString());
           }
           if (result == null) {
               result = ((MIDlet)Application.midlet).getAppProperty(propName);
           }
           if (result == null) {
               return null;
           }

           // Property values may carry backslash-u escapes, which are decoded before use.
           String decoded = decodeUnicodeEscapes(result);
           return decoded;
       } catch (Exception localException) {
       }
       return null;
   }

   private void loadOperatorSettings() {
       try {
           // Each setting falls back to an older property name when the Operator- name is missing.
           // If reading fails, application error 4 is set instead.
           operatorUrl = getOperatorProperty("Operator-URL");
           if (operatorUrl == null) {
               operatorUrl = getOperatorProperty("GameUrl");
           }
           operatorPrompt = getOperatorProperty("Operator-Prompt");
           if (operatorPrompt != null) {
               operatorPrompt = operatorPrompt.toUpperCase();
           }
           operatorMessage = getOperatorProperty("Operator-Message");
           if (operatorMessage != null) {
               operatorMessage = operatorMessage.toUpperCase();
           }
           operatorMenuName = getOperatorProperty("Operator-Menu");
           if (operatorMenuName == null) {
               operatorMenuName = getOperatorProperty("GameLinkName");
           }
           if (operatorMenuName != null) {
               operatorMenuName = operatorMenuName.toUpperCase();
           }
           // The item's label is refreshed only if one already exists, which happens once
           // loadResources has added the operator item.
           if (operatorItem.content != null)
               operatorItem.content = new Label(smallHighlightFont, operatorMenuName);
       }
       catch (Exception localException) {
           Application.setError(4);
       }
   }

   private void showOperatorMessage(boolean cancelable) {
       try {
           // The URL is shown in upper case; with no operatorUrl only the message is shown.
           String tempUrl = operatorUrl == null ? null : operatorUrl.toUpperCase();
           String breakUrl = "";

           // insert spaces after delimiters so a long URL can wrap on screen
           while (tempUrl != null) {
               int delimeterIdx = findDelimiter(tempUrl, 0);
               int lastDelimeterIdx = -1;
               while ((delimeterIdx != -1) && (smallFont.stringWidth(tempUrl.substring(0, delimeterIdx)) < Device.width - Device.scaleX(16))) {
                   lastDelimeterIdx = delimeterIdx;
                   delimeterIdx = findDelimiter(tempUrl, delimeterIdx);
               }

               if ((lastDelimeterIdx != -1) && (smallFont.stringWidth(tempUrl) > Device.width - Device.scaleX(16))) {
                   breakUrl = new StringBuffer().append(breakUrl).append(tempUrl.substring(0, lastDelimeterIdx + 1)).append(" ").toString();
                   tempUrl = tempUrl.substring(lastDelimeterIdx + 1, tempUrl.length());
               } else {
                   breakUrl = new StringBuffer().append(breakUrl).append(tempUrl).toString();
                   tempUrl = null;
               }
           }

           // When cancelable, command 20 returns to the main menu; otherwise command 3 does
           // nothing. -1 means there is no "no" command, so only one softkey shows.
           showDialog(new StringBuffer().append(operatorMessage).append("\n\n").append(breakUrl).toString(), cancelable ? 20 : 3, -1, true);
       } catch (Exception localException) {
       }
   }

   private boolean showMoreGamesIfNeeded() {
       // Returns true only when it has shown the message. That happens in mode 3 with no usable
       // logo and a non-empty message; with no message, mode 3 is switched off.
       if ((moreGamesMode == 3) && ((operatorLogo == null) || (operatorLogo.length() == 0)))
       {
           if ((operatorMessage != null) && (operatorMessage.length() != 0))
           {
               System.out.println("GetMoreGames: showing screen");

               showOperatorMessage(true);
               return true;
           }
           System.out.println("GetMoreGames: error reading Operator-Message from JAD");
           moreGamesMode = 0;
       }

       System.out.println("GetMoreGames: Message not active");

       System.out.println(new StringBuffer().append("gmgMode=").append(moreGamesMode).append(" gmgLogo=").append(operatorLogo).toString());
       return false;
   }

   private static boolean openUrl(String url)
   {
       // Returns true when the platform request does not throw. A ConnectionNotFoundException or
       // any other exception is printed, and the method returns false.
       try {
           ((MIDlet)Application.midlet).platformRequest(url);
           return true;
       } catch (ConnectionNotFoundException ex) {
           System.out.println(ex.toString());
       } catch (Exception ex) {
           System.out.println(ex.toString());
       }

       return false;
   }
}
