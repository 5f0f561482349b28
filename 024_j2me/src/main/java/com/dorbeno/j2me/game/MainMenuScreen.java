/*
 * Runs the dart game's front end: the title splash, an icon-carousel main menu, its submenus, the
 * help, about and credits pages, and the route into a match. load() builds fonts, sprites, menu
 * layouts and items, and reads application properties for an optional more-games link.
 * onScreenEnter fills in page text and soft-key flags as each screen appears. onItemSelected and
 * handleAction turn selections and dialog answers into a game mode, saved-game checks in the
 * record store and screen pushes. update() advances timers and animations each frame, and paint()
 * draws according to GameApp.state: 0 for the splash, 1 for the menus, 2 for the game screen and
 * its transition.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.DisplayUtil;
import com.dorbeno.j2me.lib.gfx.GraphicsUtil;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ResourceSet;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.ui.Font;
import com.dorbeno.j2me.lib.ui.menu.MenuItem;
import com.dorbeno.j2me.lib.ui.screen.BaseScreen;
import com.dorbeno.j2me.lib.ui.screen.GameFonts;
import com.dorbeno.j2me.lib.ui.screen.MenuStack;
import com.dorbeno.j2me.lib.ui.screen.ScrollingText;
import com.dorbeno.j2me.lib.ui.screen.TextPage;
import com.dorbeno.j2me.lib.ui.widget.ImageLabel;
import com.dorbeno.j2me.lib.ui.widget.TextLabel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainMenuScreen extends GameFonts {
   /**
    * Set by the constructor, so it holds the most recently constructed screen.
    */
   public static MainMenuScreen instance;
   private static boolean unusedFlag = false;
   /**
    * Index into SAVE_NAMES, chosen in onItemSelected. Quick match and 501 both map to 0, so they
    * share one save store.
    */
   public static int gameMode = 0;
   public static int reservedValue = 0;
   /**
    * Bits are set by setFlag. The byte cast keeps only bits 0 to 7.
    */
   private static byte flagMask = 0;
   /**
    * The constructor sets bit 0. paint tests bits against the tournament menu's selected index to
    * decide whether to show SELECT.
    */
   private static byte unlockMask = 0;
   /**
    * True when the menu was opened with action 9 and false when it was opened with action 10.
    */
   public static boolean menuFromGame = false;
   /**
    * Record store names indexed by gameMode. For example, gameMode 6 reads and deletes the store
    * "301", and gameMode 9 uses "Golf".
    */
   public static final String[] SAVE_NAMES = new String[]{"QuickMatch", "Tournament", "ATC", "Killer", "Cricket", "PhotoKiller", "301", "701", "RTW", "Golf"};
   public static MenuStack mainMenu = new MenuStack();
   private static MenuStack optionsMenu = new MenuStack();
   private static MenuStack helpMenu = new MenuStack();
   private static MenuStack continueMenu = new MenuStack();
   private static MenuStack playerCountMenu = new MenuStack();
   private static MenuStack gameSelectMenu = new MenuStack();
   private static MenuStack tournamentMenu = new MenuStack();
   /**
    * Pushed by actions 5 and 16 once a game mode and player count are fixed.
    */
   private static PlayerSelectScreen characterSelectScreen = new PlayerSelectScreen();
   /**
    * Placed in the options menu; selecting it opens the reset dialog, whose yes action is 17.
    */
   private static MenuItem resetItem = new MenuItem(true);
   private static TextPage controlsPage = new TextPage();
   private static TextPage howToPlayPage = new TextPage();
   private static TextPage gameRulesPage = new TextPage();
   private static TextPage aboutPage = new TextPage();
   private static ScrollingText creditsText = new ScrollingText();
   private static Sprite titleSprite;
   private static Sprite leftArrowSprite;
   private static Sprite rightArrowSprite;
   private static Sprite dartFlightSprite;
   private static Sprite dartTipSprite;
   private static Sprite startIcon;
   private static Sprite optionsIcon;
   private static Sprite aboutIcon;
   private static Sprite helpIcon;
   private static Sprite moreGamesIcon;
   private static Sprite quitIcon;
   /**
    * Parallel to the main menu's items in insertion order, so icon i and getIconLabel(i) describe
    * main menu item i. It has 5 entries without a more-games entry and 6 with one.
    */
   private static Sprite[] menuIcons;
   private static MenuItem startItem;
   private static MenuItem optionsItem;
   private static MenuItem helpItem;
   private static MenuItem quitItem;
   private static MenuItem continueItem;
   private static MenuItem restartItem;
   private static MenuItem controlsItem;
   private static MenuItem howToPlayItem;
   private static MenuItem gameRulesItem;
   private static MenuItem creditsItem;
   private static MenuItem moreGamesItem;
   /**
    * Set to 0 to 3 by load. Modes 1 and 2 prompt or open the URL directly, mode 3 shows the
    * operator message, and action 12 quits after a successful open only in mode 1.
    */
   private static int operatorMode;
   /**
    * Filled from application properties by readOperatorProperties; prompt, message and menu text
    * are stored in upper case.
    */
   private static String operatorUrl;
   private static String operatorPrompt;
   private static String operatorLogo;
   private static String operatorMessage;
   private static String operatorMenu;
   /**
    * Characters where showOperatorMessage may wrap a long URL; findBreak picks whichever occurs
    * first.
    */
   private String[] urlBreakChars = new String[]{"/", "?", "."};
   private static MenuItem aboutItem;
   private static MenuItem onePlayerItem;
   private static MenuItem twoPlayersItem;
   private static MenuItem threePlayersItem;
   private static MenuItem fourPlayersItem;
   private static MenuItem quickMatchItem;
   private static MenuItem tournamentItem;
   private static MenuItem clockTurboItem;
   private static MenuItem killerItem;
   private static MenuItem cricketItem;
   private static MenuItem photoKillerItem;
   private static MenuItem golfItem;
   private static MenuItem game301Item;
   private static MenuItem game501Item;
   private static MenuItem game701Item;
   public static int playerCount;
   /**
    * Flipped every 500 ms by update; drawArrowedText uses it to alternate arrow frames.
    */
   public static boolean blinkOn;
   private static ResourceSet menuResources;
   public static Font hudFont;
   /**
    * Frame index in 16.16 fixed point. update advances and wraps it, and drawSelectionDarts takes
    * its integer part.
    */
   private static int dartFlightFrame;
   public static short menuTop;
   private static short menuHeight;
   private static int maxIconHeight;
   /**
    * Set when the main menu is first painted or the more-games item is chosen. Action 4 only
    * restores the main menu selection once this is true.
    */
   private boolean menuVisited = false;
   /**
    * Milliseconds accumulated from Application.frameTime and wrapped back by 500. On the splash,
    * paint shows the prompt while it is above 250.
    */
   private static int blinkTimer;
   public static boolean moreGamesLaunched;
   /**
    * Pixel slide of the carousel's side icons, stepped by scrollStep during a slide and reset to 0
    * when the slide ends.
    */
   private int iconScrollOffset = 0;
   // 2 = idle, below 2 = scrolling one way, above 2 = scrolling the other way
   private static byte scrollDirection;
   private final int scrollStep = DisplayUtil.scaleX(4);
   /**
    * Position and width of the centred icon label, recomputed each time paint draws the idle main
    * menu.
    */
   private static int labelX;
   private static int labelWidth;

   static {
      new MenuItem(false);
      startItem = new MenuItem(playerCountMenu);
      optionsItem = new MenuItem(optionsMenu);
      helpItem = new MenuItem(helpMenu);
      quitItem = new MenuItem(true);
      new MenuItem(false);
      continueItem = new MenuItem(true);
      restartItem = new MenuItem(true);
      controlsItem = new MenuItem(controlsPage);
      howToPlayItem = new MenuItem(howToPlayPage);
      gameRulesItem = new MenuItem(gameRulesPage);
      creditsItem = new MenuItem(creditsText);
      moreGamesItem = new MenuItem(true);
      operatorMode = 0;
      operatorUrl = null;
      operatorPrompt = null;
      operatorLogo = null;
      operatorMessage = null;
      operatorMenu = null;
      aboutItem = new MenuItem(aboutPage);
      onePlayerItem = new MenuItem(gameSelectMenu);
      twoPlayersItem = new MenuItem(gameSelectMenu);
      threePlayersItem = new MenuItem(gameSelectMenu);
      fourPlayersItem = new MenuItem(gameSelectMenu);
      quickMatchItem = new MenuItem(true);
      tournamentItem = new MenuItem(true);
      clockTurboItem = new MenuItem(true);
      killerItem = new MenuItem(true);
      cricketItem = new MenuItem(true);
      photoKillerItem = new MenuItem(true);
      golfItem = new MenuItem(true);
      new MenuItem(true);
      game301Item = new MenuItem(true);
      game501Item = new MenuItem(true);
      game701Item = new MenuItem(true);
      new MenuItem(true);
      new MenuItem(true);
      new MenuItem(true);
      new MenuItem(true);
      playerCount = 1;
      blinkTimer = 0;
      moreGamesLaunched = false;
      scrollDirection = 2;
   }

   /**
    * ORs in one bit. For example, setFlag(3) ORs in 0x08; bits above 7 are dropped by the byte
    * cast.
    */
   public static void setFlag(int bit) {
      flagMask = (byte)(flagMask | 1 << bit);
   }

   /**
    * Tests one bit of unlockMask, which the constructor seeds with bit 0.
    */
   public static boolean isUnlocked(int bit) {
      return (1 << bit & unlockMask) != 0;
   }

   /**
    * Same bit arithmetic as setFlag, applied to the mask that isUnlocked reads.
    */
   public static void unlock(int bit) {
      unlockMask = (byte)(unlockMask | 1 << bit);
   }

   /**
    * Returns the smallest index of any break character found after position from, or -1 when none
    * occurs. For "AB.C/D" with from 0, "." is at 2 and "/" at 4, so the result is 2. Because the
    * search starts at from + 1, passing the previous result moves on to the next break, and a
    * break at index 0 is not found.
    */
   private int findBreak(String text, int from) {
      int best = -1;

      for(int i = 0; i < this.urlBreakChars.length; ++i) {
         int index = text.indexOf(this.urlBreakChars[i], from + 1);
         if (index != -1 && (index < best || best == -1)) {
            best = index;
         }
      }

      return best;
   }

   /**
    * Copies text, replacing each backslash, 'u', four-hex-digit sequence with that character, so
    * backslash, u, 0, 0, 4, 1 becomes 'A'. A backslash without a following 'u', or with fewer than
    * six characters left, is copied as is. Non-hex digits make Integer.parseInt throw, and the
    * caller getLocalizedAppProperty turns that into null.
    */
   private static String decodeUnicodeEscapes(String text) {
      int pos = 0;
      int length = text.length();
      StringBuffer buffer = new StringBuffer();

      while(pos < length) {
         char ch;
         if ((ch = text.charAt(pos)) == '\\' && pos + 6 <= length && text.charAt(pos + 1) == 'u') {
            String hex = text.substring(pos + 2, pos + 6);
            int code = Integer.parseInt(hex, 16);
            buffer.append((char)code);
            pos += 6;
         } else {
            buffer.append(ch);
            ++pos;
         }
      }

      return buffer.toString();
   }

   /**
    * Looks the key up with the "-en" suffix, then the "-gn" suffix, then bare, and decodes the
    * first value found. It returns null when all three are absent or when any step throws.
    */
   private String getLocalizedAppProperty(String key) {
      try {
         String value;
         if ((value = ((MIDlet)Application.midlet).getAppProperty(key + "-" + "en")) == null) {
            value = ((MIDlet)Application.midlet).getAppProperty(key + "-gn");
         }

         if (value == null) {
            value = ((MIDlet)Application.midlet).getAppProperty(key);
         }

         if (value == null) {
            return null;
         } else {
            String decoded;
            return decoded = decodeUnicodeEscapes(value);
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Each property has a fallback name: the URL falls back to GameUrl and the menu text to
    * GameLinkName. load calls this once unconditionally and again when an operator mode is set; on
    * the first call the more-games item has no label yet, so its label is not replaced there. Any
    * failure is reported as error 4.
    */
   private void readOperatorProperties() {
      try {
         operatorUrl = this.getLocalizedAppProperty("Operator-URL");
         if (operatorUrl == null) {
            operatorUrl = this.getLocalizedAppProperty("GameUrl");
         }

         operatorPrompt = this.getLocalizedAppProperty("Operator-Prompt");
         if (operatorPrompt != null) {
            operatorPrompt = operatorPrompt.toUpperCase();
         }

         operatorMessage = this.getLocalizedAppProperty("Operator-Message");
         if (operatorMessage != null) {
            operatorMessage = operatorMessage.toUpperCase();
         }

         operatorMenu = this.getLocalizedAppProperty("Operator-Menu");
         if (operatorMenu == null) {
            operatorMenu = this.getLocalizedAppProperty("GameLinkName");
         }

         if (operatorMenu != null) {
            operatorMenu = operatorMenu.toUpperCase();
         }

         if (moreGamesItem.label != null) {
            moreGamesItem.label = new TextLabel(highlightFont, operatorMenu);
         }
      } catch (Exception e) {
         Application.reportError(4);
      }

   }

   /**
    * Shows the operator message with the upper-cased URL beneath it, wrapped to the screen. When
    * showDialog has no "no" action (-1), paint draws only an OK soft key, and the yes action is 4.
    * A null URL makes toUpperCase throw, which the catch absorbs, and no dialog is shown.
    */
   private void showOperatorMessage(boolean flag) {
      if (!Application.dialogsSuppressed) {
         try {
            String remaining = operatorUrl.toUpperCase();
            String wrapped = "";

            // Breaks the URL at '/', '?' or '.' so that each line fits on screen
            while(remaining != null) {
               // Advances break by break while the prefix up to the break fits in the width less
               // scaleX(16), keeping the last one that fits.
               int breakAt = this.findBreak(remaining, 0);
               int lastFit = -1;

               for(; breakAt != -1 && smallFont.stringWidth(remaining.substring(0, breakAt)) < DisplayUtil.width - DisplayUtil.scaleX(16); breakAt = this.findBreak(remaining, breakAt)) {
                  lastFit = breakAt;
               }

               // The text is cut only when the whole remainder is too wide and some break fits.
               // For example, "AAAA.BBBB/CCCC" too wide for one line, with "/" the last fitting
               // break, yields "AAAA.BBBB/ " and then "CCCC". If no break fits, the rest goes on
               // one line unwrapped.
               if (lastFit != -1 && smallFont.stringWidth(remaining) > DisplayUtil.width - DisplayUtil.scaleX(16)) {
                  wrapped = wrapped + remaining.substring(0, lastFit + 1) + " ";
                  remaining = remaining.substring(lastFit + 1, remaining.length());
               } else {
                  wrapped = wrapped + remaining;
                  remaining = null;
               }
            }

            this.showDialog(operatorMessage + "\n\n" + wrapped, 4, -1, true);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Hands the URL to the platform and reports true when platformRequest returns normally. Any
    * exception is printed and gives false.
    */
   private static boolean openUrl(String url) {
      try {
         ((MIDlet)Application.midlet).platformRequest(url);
         return true;
      } catch (ConnectionNotFoundException e) {
         System.out.println(e.toString());
      } catch (Exception e) {
         System.out.println(e.toString());
      }

      return false;
   }

   /**
    * Unlocking bit 0 makes the first tournament entry selectable from the start.
    */
   public MainMenuScreen() {
      instance = this;
      unlock(0);
   }

   /**
    * Fonts are loaded first because item heights and page bounds below are derived from
    * smallFont's height. The medium font falls back to smallFont, and the HUD font falls back to
    * mediumFont, when their sprite set lacks the named sprite.
    */
   public final void load() {
      ResourceSet smallFontSet = new ResourceSet("/smallfont.is", true);
      smallFont = new Font(smallFontSet, "smallfont");
      smallFont.colour = 0;
      highlightFont = new Font(smallFont);
      highlightFont.colour = -1;
      ResourceSet mediumFontSet = new ResourceSet("/mediumfont.is", true);
      if (mediumFontSet.getSprite("mediumfont") != null) {
         mediumFont = new Font(mediumFontSet, "mediumfont");
         mediumFont.spacing = 0;
         mediumFont.lineSpacing = 0;
         mediumFont.colour = -1;
      } else {
         mediumFont = smallFont;
      }

      ResourceSet hudFontSet = new ResourceSet("/hudfont.is", true);
      if (hudFontSet.getSprite("hudfont") != null) {
         hudFont = new Font(hudFontSet, "hudfont");
         hudFont.colour = -1;
      } else {
         hudFont = mediumFont;
      }

      titleSprite = Sprite.load("/menu_title.png");
      buttonIcon = (menuResources = new ResourceSet("/menu.is", true)).getSprite("button-icon");
      leftArrowSprite = menuResources.getSprite("left-tri");
      rightArrowSprite = menuResources.getSprite("right-tri");
      dartFlightSprite = menuResources.getSprite("dart-flight");
      dartTipSprite = menuResources.getSprite("dart-tip");
      startIcon = menuResources.getSprite("start-icon");
      optionsIcon = menuResources.getSprite("options-icon");
      aboutIcon = menuResources.getSprite("about-icon");
      helpIcon = menuResources.getSprite("help-icon");
      moreGamesIcon = menuResources.getSprite("gmg-icon");
      quitIcon = menuResources.getSprite("quit-icon");
      new ImageLabel(leftArrowSprite, 0);
      new ImageLabel(rightArrowSprite, 0);
      // Lets pending events run between the resource loading above and the layout below.
      Application.processEvents();
      super.itemHeight = smallFont.getHeight();
      mainMenu.bounds.y = 8;
      // Leaves two item heights below the menu. For example, a 320-pixel screen with 10-pixel
      // items gives a height of 300.
      mainMenu.bounds.height = (short)(DisplayUtil.height - (super.itemHeight << 1));
      menuTop = mainMenu.bounds.y;
      menuHeight = mainMenu.bounds.height;
      short pageTop = (short)(smallFont.getHeight() + 1);
      gameRulesPage.bounds.y = pageTop;
      aboutPage.bounds.y = pageTop;
      controlsPage.bounds.y = pageTop;
      howToPlayPage.bounds.y = pageTop;
      // Evaluates as height - h + 1 - h for a small-font height h. For example, 320 and 10 give
      // 301.
      short pageHeight = (short)(DisplayUtil.height - smallFont.getHeight() + 1 - smallFont.getHeight());
      gameRulesPage.bounds.height = pageHeight;
      aboutPage.bounds.height = pageHeight;
      controlsPage.bounds.height = pageHeight;
      howToPlayPage.bounds.height = pageHeight;
      optionsMenu.bounds.y = helpMenu.bounds.y = menuTop;
      optionsMenu.bounds.height = helpMenu.bounds.height = menuHeight;
      playerCountMenu.bounds.y = menuTop;
      playerCountMenu.bounds.height = menuHeight;
      gameSelectMenu.bounds.y = menuTop;
      gameSelectMenu.bounds.height = menuHeight;
      characterSelectScreen.bounds.y = menuTop;
      characterSelectScreen.bounds.height = menuHeight;
      creditsText.bounds.y = howToPlayPage.bounds.y;
      creditsText.bounds.height = howToPlayPage.bounds.height;
      this.readOperatorProperties();
      continueItem.label = new TextLabel(smallFont, "CONTINUE");
      restartItem.label = new TextLabel(smallFont, "RESTART");
      startItem.label = new TextLabel(smallFont, "START");
      optionsItem.label = new TextLabel(smallFont, "OPTIONS");
      helpItem.label = new TextLabel(smallFont, "HELP");
      quitItem.label = new TextLabel(smallFont, "QUIT");
      resetItem.label = new TextLabel(smallFont, "RESET");
      controlsItem.label = new TextLabel(smallFont, "CONTROLS");
      aboutItem.label = new TextLabel(smallFont, "ABOUT");
      controlsPage.text.align = 1;
      howToPlayPage.text.align = 1;
      gameRulesPage.text.align = 1;
      howToPlayItem.label = new TextLabel(smallFont, "HOW TO PLAY");
      gameRulesItem.label = new TextLabel(smallFont, "GAME RULES");
      creditsItem.label = new TextLabel(smallFont, "CREDITS");
      creditsText.align = 1;
      aboutPage.text.align = 1;
      onePlayerItem.label = new TextLabel(smallFont, "ONE");
      twoPlayersItem.label = new TextLabel(smallFont, "TWO");
      threePlayersItem.label = new TextLabel(smallFont, "THREE");
      fourPlayersItem.label = new TextLabel(smallFont, "FOUR");
      quickMatchItem.label = new TextLabel(smallFont, "QUICKMATCH");
      clockTurboItem.label = new TextLabel(smallFont, "CLOCK TURBO");
      killerItem.label = new TextLabel(smallFont, "KILLER");
      cricketItem.label = new TextLabel(smallFont, "CRICKET");
      golfItem.label = new TextLabel(smallFont, "GOLF");
      game301Item.label = new TextLabel(smallFont, "301");
      game501Item.label = new TextLabel(smallFont, "501");
      game701Item.label = new TextLabel(smallFont, "701");
      // Insertion order must match the menuIcons order built below, because the carousel and
      // getIconLabel pair icons and items by index.
      mainMenu.addItem(startItem);
      mainMenu.addItem(optionsItem);
      mainMenu.addItem(helpItem);
      mainMenu.addItem(aboutItem);

      try {
         String mode;
         // The first of "0", "1", "2", "3" found in the property wins, checked in that order. For
         // example, "12" gives mode 1, and a value containing none of them leaves mode 0.
         if ((mode = ((MIDlet)Application.midlet).getAppProperty("Operator-Mode")) != null) {
            if (mode.indexOf("0") != -1) {
               operatorMode = 0;
            } else if (mode.indexOf("1") != -1) {
               operatorMode = 1;
            } else if (mode.indexOf("2") != -1) {
               operatorMode = 2;
            } else if (mode.indexOf("3") != -1) {
               operatorMode = 3;
            }
         } else {
            String linkEnabled = ((MIDlet)Application.midlet).getAppProperty("GameLinkEnabled");
            // Without Operator-Mode, GameLinkEnabled containing TRUE, True or true selects mode 2.
            if (linkEnabled != null && (linkEnabled.indexOf("TRUE") != -1 || linkEnabled.indexOf("True") != -1 || linkEnabled.indexOf("true") != -1)) {
               operatorMode = 2;
            }
         }

         if (operatorMode != 0) {
            this.readOperatorProperties();
            if ((operatorLogo = this.getLocalizedAppProperty("Operator-Logo")) == null) {
               operatorLogo = "gmg.png";
            }

            if (operatorMode == 1 || operatorMode == 2 || operatorMode == 3) {
               // The more-games item is added only when both menu text and URL are non-empty.
               // Otherwise the mode drops back to 0, which also selects the five-icon layout
               // below.
               if (operatorMenu != null && operatorUrl != null && operatorMenu.length() != 0 && operatorUrl.length() != 0) {
                  moreGamesItem.label = new TextLabel(highlightFont, operatorMenu);
                  mainMenu.addItem(moreGamesItem);
               } else {
                  System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                  operatorMode = 0;
               }
            }
         }
      } catch (Exception e) {
         System.out.println("Exception in setupGetMoreGames()");
      }

      // Quit is added after the optional more-games item so that it is last in both the five- and
      // six-item layouts.
      mainMenu.addItem(quitItem);
      optionsMenu.addItem(resetItem);
      helpMenu.addItem(controlsItem);
      helpMenu.addItem(howToPlayItem);
      helpMenu.addItem(gameRulesItem);
      helpMenu.addItem(creditsItem);
      playerCountMenu.addItem(onePlayerItem);
      playerCountMenu.addItem(twoPlayersItem);
      // Replaces the game-select bounds set earlier to leave scaleY(32) at the top.
      gameSelectMenu.bounds.y = (short)DisplayUtil.scaleY(32);
      gameSelectMenu.bounds.height = (short)(DisplayUtil.height - DisplayUtil.scaleY(32));
      gameSelectMenu.addItem(quickMatchItem);
      gameSelectMenu.addItem(clockTurboItem);
      gameSelectMenu.addItem(game501Item);
      gameSelectMenu.addItem(game301Item);
      gameSelectMenu.addItem(game701Item);
      if (operatorMode == 0) {
         menuIcons = new Sprite[5];
         menuIcons[0] = startIcon;
         menuIcons[1] = optionsIcon;
         menuIcons[2] = helpIcon;
         menuIcons[3] = aboutIcon;
         menuIcons[4] = quitIcon;
      } else {
         menuIcons = new Sprite[6];
         menuIcons[0] = startIcon;
         menuIcons[1] = optionsIcon;
         menuIcons[2] = helpIcon;
         menuIcons[3] = aboutIcon;
         menuIcons[4] = moreGamesIcon;
         menuIcons[5] = quitIcon;
      }

      // Records the tallest frame-0 icon height; it starts from the static default of 0.
      for(int i = 0; i < menuIcons.length; ++i) {
         if (maxIconHeight < menuIcons[i].getHeight(0)) {
            maxIconHeight = menuIcons[i].getHeight(0);
         }
      }

   }

   /**
    * Soft-key bit 4 makes update treat a key press as a request to go back. Releasing resources
    * before loading the title image frees memory for it.
    */
   public final void showTitle() {
      Application.stopSounds();
      GameApp.showPublisherLogo = false;
      super.backgroundImage = null;
      Application.releaseResources();
      this.loadBackground("/title.png");
      this.beginTransition(-1);
      super.softKeys = 4;
   }

   /**
    * Collects garbage both before and after the release so that the memory is reclaimed promptly.
    */
   public static void releaseCurrentScreen() {
      Application.collectGarbage();
      if (currentScreen != null) {
         currentScreen.release();
      }

      Application.collectGarbage();
   }

   /**
    * Clearing keys afterwards keeps a press made during the release from reaching the next screen.
    */
   public static void releaseMenuResources() {
      Application.collectGarbage();
      menuResources.release();
      Application.collectGarbage();
      DisplayUtil.clearKeys();
   }

   public final void showMainMenu() {
      super.showScreen(mainMenu);
      this.beginTransition(0);
   }

   /**
    * Does nothing while a game is running (state 2). Soft-key bits, as paint reads them, are 1 for
    * BACK, 2 for SELECT, 4 for go back on any key, and 8 for OK.
    */
   public final void onScreenEnter(BaseScreen screen) {
      if (GameApp.state != 2) {
         if (screen instanceof MenuStack) {
            MenuStack menu;
            (menu = (MenuStack)screen).reset();
            if (menu == mainMenu) {
               super.softKeys = 2;
               menu.selectedIndex = menu.lastIndex;
            } else {
               super.softKeys = 3;
               menu.selectedIndex = 0;
            }
         }

         if (screen instanceof TextPage || screen instanceof ScrollingText) {
            super.softKeys = 1;
         }

         if (screen instanceof PlayerSelectScreen) {
            super.softKeys = 3;
         }

         if (screen == aboutPage || screen == controlsPage || screen == howToPlayPage || screen == gameRulesPage) {
            super.softKeys = 1;
         }

         // Credits are rebuilt on every entry. The padding holds enough blank medium-font lines to
         // fill the view, so the text scrolls in from below and out past the top. For example, a
         // height of 300 with 20-pixel lines gives 15 newlines.
         if (screen == creditsText) {
            super.softKeys = 1;
            String padding = "";

            int remaining;
            for(remaining = creditsText.bounds.height; remaining > 0; remaining -= mediumFont.getHeight()) {
               padding = padding + "\n";
            }

            creditsText.clear();
            creditsText.append(mediumFont, padding);
            creditsText.append(smallFont, "***\n\n");
            creditsText.append(mediumFont, "\n\nSLH WORLD DARTS\n");
            creditsText.append(mediumFont, "CHAMPIONSHIP 2011\n");
            creditsText.append(smallFont, "\n\n***\n\n\n");
            creditsText.append(smallFont, "DEVELOPED BY EXAMPLE INTERACTIVE");
            creditsText.append(smallFont, "\n\n\n***\n\n\n\n");
            creditsText.append(smallFont, "PRODUCER\n\n");
            creditsText.append(smallFont, "Alex Carter\n\n\n");
            creditsText.append(smallFont, "CODING\n\n");
            creditsText.append(smallFont, "Sam Turner\nJamie Reed\n\n\n");
            creditsText.append(smallFont, "ART\n\n");
            creditsText.append(smallFont, "Chris Palmer\n\n\n");
            creditsText.append(smallFont, "SOUND\n\n");
            creditsText.append(smallFont, "Sam Turner\n\n\n");
            creditsText.append(smallFont, "BLUEFIELD TEAM\n\n");
            creditsText.append(smallFont, "Jordan Blake\nCasey Morgan\nTaylor Quinn\n\n\n");
            creditsText.append(smallFont, "DESIGN\n\n");
            creditsText.append(smallFont, "BLUEFIELD TEAM\n\n\n");
            creditsText.append(smallFont, "QUALITY ASSURANCE\n\n");
            creditsText.append(smallFont, "Taylor Quinn\nRobin Hale\nDrew Ellis\nRiley Shaw");
            creditsText.append(mediumFont, "\n");
            creditsText.append(smallFont, "***\n\n");
            creditsText.append(mediumFont, padding);
         }

         if (screen == aboutPage) {
            aboutPage.text.clear();
            aboutPage.text.append(smallFont, "\n\nSLH WORLD DARTS\n");
            aboutPage.text.append(smallFont, "CHAMPIONSHIP 2011\n" + ((MIDlet)Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
            aboutPage.text.append(smallFont, "Published and Developed by Example Interactive. All rights reserved. The SLH and SLH WORLD DARTS CHAMPIONSHIP 2011 are the properties of Sample League Holdings. Licensed by Placeholder Promotions. Produced under license by Example Interactive. \u00a9 Technology is copyright of Demo Tech Studios, 2010. All rights reserved. \n\n\n\n");
            aboutPage.text.append(smallFont, "WWW.PUBLISHER.EXAMPLE\n\n\n\n");
         }

         if (screen == controlsPage) {
            controlsPage.text.clear();
            controlsPage.text.append(smallFont, "\nMove the crosshair to where you want your dart to land and press fire, press fire again to stop the expanding and shrinking ring when it is at its smallest and your shot will have perfect accuracy!\n\nINTERFACE:\nUp/2, Down/8, Left/4, Right/6\n\nSELECT OPTION:\nFire/5, Left Softkey\n\nBACK TO PREVIOUS MENU:\nRight Softkey\n\nIN GAME:\n\nMOVE CROSSHAIR:\nUp/2, Down/8, Left/4, Right/6\n\nTHROW:\nFire/5\n\nCANCEL THROW:\nRight Softkey \n\n");
         }

         if (screen == howToPlayPage) {
            howToPlayPage.text.clear();
            // Each marker is replaced in turn by the text between markers. This relies on %1, %2
            // and %3 each appearing once and in that order.
            String template = "MULTIPLAYER\n===========\n\nTake on your friends (or enemies) in head to head darts matches. Play the games %1. %2 allow up to %3 players! Simply pass the phone between turns.\n\n";
            String gameList = "301, 501, 701 and Clock Turbo";
            String multiplayerGames = "301, 501, 701 and Clock Turbo";
            String maxPlayers = "2";
            int first = template.indexOf("%1");
            int second = template.indexOf("%2");
            int third = template.indexOf("%3");
            String result = template.substring(0, first) + gameList + template.substring(first + 2, second) + multiplayerGames + template.substring(second + 2, third) + maxPlayers + template.substring(third + 2, template.length());
            System.out.println("newStr" + result);
            howToPlayPage.text.append(smallFont, result);
         }

         if (screen == gameRulesPage) {
            Application.stopSounds();
            gameRulesPage.text.clear();
            gameRulesPage.text.append(smallFont, "\n301 / 501 / 701\n\nStarting from a score of 301, 501, 701, a player wins by reducing their score to exactly zero. The last dart in the leg must hit either a double or the inner portion of the bullseye.\n\n\nCLOCK TURBO:\n\nTake it in turn to throw all 3 darts at the board. The idea is to work your way from 1 to the Bullseye in order. First player to hit the Bullseye wins. Hit a double to skip 1 number. Hit a triple to skip 2 numbers.");
         }

         // SELECT is always offered; BACK is added only when the dialog has a "no" action.
         if (screen == dialog) {
            super.softKeys = 2 | (dialogNoAction == -1 ? 0 : 1);
         }
      }

   }

   /**
    * Handles activations in any menu; several independent checks can fire for a single item.
    */
   public final void onItemSelected(BaseScreen screen, MenuItem item) {
      if (item == moreGamesItem) {
         // Modes 1 and 2 with a prompt ask first: the yes action 12 opens the URL and the no
         // action 4 returns to the menu. Without a prompt, action 12 runs at once, and mode 3 only
         // shows the message.
         if (operatorMode != 1 && operatorMode != 2) {
            if (operatorMode == 3) {
               this.showOperatorMessage(false);
            }
         } else if (operatorPrompt != null && operatorPrompt.length() != 0) {
            this.showDialog("", 12, 4, true);
            dialog.clear();
            dialog.append(highlightFont, operatorPrompt);
            dialog.layout();
         } else {
            this.handleAction(12);
         }

         this.menuVisited = true;
      }

      if (screen == mainMenu && item == quitItem) {
         // Yes runs action 3 (quit); no runs action 4.
         this.showDialog("ARE YOU SURE YOU WANT TO QUIT?", 3, 4, false);
      }

      if (item == resetItem) {
         this.showDialog("Reset game progress?", 17, 4, false);
      }

      // Sets the player count and which game items are enabled for that count before the
      // game-select menu opens.
      if (screen == playerCountMenu) {
         if (item == onePlayerItem) {
            playerCount = 1;
            quickMatchItem.enabled = true;
            tournamentItem.enabled = false;
            photoKillerItem.enabled = true;
            cricketItem.enabled = false;
            game501Item.enabled = false;
            golfItem.enabled = false;
         }

         if (item == twoPlayersItem) {
            playerCount = 2;
            quickMatchItem.enabled = true;
            tournamentItem.enabled = true;
            photoKillerItem.enabled = false;
            cricketItem.enabled = false;
            game501Item.enabled = false;
            golfItem.enabled = false;
         }

         if (item == threePlayersItem) {
            playerCount = 3;
            quickMatchItem.enabled = true;
            tournamentItem.enabled = true;
            photoKillerItem.enabled = false;
            cricketItem.enabled = true;
            game501Item.enabled = false;
            golfItem.enabled = true;
         }

         if (item == fourPlayersItem) {
            playerCount = 4;
            quickMatchItem.enabled = true;
            tournamentItem.enabled = true;
            photoKillerItem.enabled = false;
            cricketItem.enabled = true;
            game501Item.enabled = false;
            golfItem.enabled = true;
         }
      }

      // Each branch maps a game item to a mode index. Items not listed leave gameMode as it was.
      if (screen == gameSelectMenu) {
         Application.paused = false;
         if (item == quickMatchItem) {
            gameMode = 0;
         } else if (item == clockTurboItem) {
            gameMode = 2;
         } else if (item == killerItem) {
            gameMode = 3;
         } else if (item == cricketItem) {
            gameMode = 4;
         } else if (item == golfItem) {
            gameMode = 9;
         } else if (item == game701Item) {
            gameMode = 7;
         } else if (item == game301Item) {
            gameMode = 6;
         } else if (item == game501Item) {
            gameMode = 0;
         }

         // Only single-player games have saves. Opening the store without creation throws when it
         // does not exist, and the catch leaves hasSavedGame false.
         if (playerCount == 1) {
            GameApp.hasSavedGame = false;

            try {
               RecordStore store;
               if ((store = RecordStore.openRecordStore(SAVE_NAMES[gameMode], false)) != null) {
                  GameApp.hasSavedGame = true;
                  store.closeRecordStore();
               }
            } catch (Exception e) {
            }
         }

         if (GameApp.hasSavedGame && playerCount == 1) {
            // The yes action 5 starts a new game and the no action 6 resumes; paint labels these
            // NEW and RESUME.
            this.showDialog("STARTING A NEW GAME WILL OVERWRITE YOUR PROGRESS !!\n\nWOULD YOU LIKE TO RESUME OR START A NEW GAME? ", 5, 6, false);
            return;
         }

         this.handleAction(16);
      }

   }

   /**
    * Passes the player count to the game screen both before and after the state change, so the
    * count is in place on either side of setState(2).
    */
   public static void startGame() {
      GameApp.gameScreen.setPlayerCount(playerCount);
      GameApp.setState(2);
      GameApp.gameScreen.setPlayerCount(playerCount);
   }

   /**
    * Scrolls only when the content is taller than the page. The step is the frame delta times a
    * speed scaled by DisplayUtil.scaleFactor. Key 1 scrolls by +step and key 8 by -step, and the
    * scroll bar is kept at the negated offset.
    */
   public static void scrollTextPage(TextPage page) {
      if (page.text.contentBounds.height > page.bounds.height) {
         int speed = FixedMath.mul(8388608, DisplayUtil.scaleFactor);
         int step = FixedMath.mul(Application.frameDelta, speed);
         if (DisplayUtil.isKeyDown(1)) {
            page.text.scroll(step);
         } else if (DisplayUtil.isKeyDown(8)) {
            page.text.scroll(-step);
         }

         page.scrollBar.setPosition(-page.text.scrollY);
      }

   }

   public final void update() {
      // On the splash, the timer drives the blinking prompt. A key press swaps in the menu
      // background and advances the app, and clearing keys keeps that press from also acting in
      // the menu.
      if (GameApp.state == 0) {
         if (super.backgroundImage != null) {
            blinkTimer += Application.frameTime;
            if (blinkTimer > 500) {
               blinkTimer -= 500;
            }

            if (DisplayUtil.isKeyPressed(1048575)) {
               super.backgroundImage = null;
               this.loadBackground("/menu_bg.png");
               GameApp.advance();
               DisplayUtil.clearKeys();
            }
         } else {
            GameApp.advance();
         }

      } else {
         // Starts a carousel slide; paint performs the slide and returns the direction to 2.
         if (DisplayUtil.isKeyPressed(2)) {
            scrollDirection = 1;
         }

         if (DisplayUtil.isKeyPressed(4)) {
            scrollDirection = 3;
         }

         dartFlightFrame += FixedMath.mul(Application.frameDelta, 1048576);

         // Wrap the fixed-point frame index into the flight sprite's frame range
         while(dartFlightFrame < 0) {
            dartFlightFrame += (dartFlightSprite.frameCount - 1 < 0 ? -(-(dartFlightSprite.frameCount - 1) << 16) : dartFlightSprite.frameCount - 1 << 16) + 1;
         }

         while(dartFlightFrame > (dartFlightSprite.frameCount - 1 < 0 ? -(-(dartFlightSprite.frameCount - 1) << 16) : dartFlightSprite.frameCount - 1 << 16)) {
            dartFlightFrame -= (dartFlightSprite.frameCount - 1 < 0 ? -(-(dartFlightSprite.frameCount - 1) << 16) : dartFlightSprite.frameCount - 1 << 16) + 1;
         }

         // Input and page scrolling are ignored while a transition runs, though the dart animation
         // above still advances.
         if (!transitioning) {
            blinkTimer += Application.frameTime;
            if (blinkTimer > 500) {
               blinkTimer -= 500;
               blinkOn = !blinkOn;
            }

            if ((super.softKeys & 4) != 0 && DisplayUtil.isKeyPressed(1048575)) {
               this.goBack(true);
            }

            if (currentScreen instanceof TextPage) {
               scrollTextPage((TextPage)currentScreen);
            }

            if (currentScreen == creditsText) {
               ScrollingText credits = (ScrollingText)currentScreen;
               int speed = FixedMath.mul(2097152, DisplayUtil.scaleFactor);
               // Scrolls the credits upward each frame and leaves the page as soon as scroll
               // reports false.
               if (!credits.scroll(-FixedMath.mul(Application.frameDelta, speed))) {
                  this.goBack(true);
               }
            }
         }

         // Runs last, so the base screen sees the scroll direction and page state set above.
         super.update();
      }
   }

   /**
    * The base class handles the action first, then this switch adds menu-specific effects.
    */
   public final void handleAction(int action) {
      super.handleAction(action);
      switch(action) {
      case 3:
         Application.quit();
         return;
      case 4:
         // Action 4 is the "no" action of several dialogs; it puts the main menu back on its
         // remembered item.
         if (this.menuVisited) {
            mainMenu.selectedIndex = mainMenu.lastIndex;
            return;
         }
         break;
      case 5:
         // Closes the resume-or-new dialog, then falls into case 16 to start a fresh game.
         GameApp.hasSavedGame = false;
         this.goBack(true);
         // falls through to start a new game
      case 16:
         GameApp.hasSavedGame = false;

         try {
            // Discards any save for the chosen mode; a missing store only throws into the empty
            // catch.
            RecordStore.deleteRecordStore(SAVE_NAMES[gameMode]);
         } catch (Exception e) {
         }

         if (GameApp.gameScreen == null) {
            GameApp.gameScreen = new GameScreen();
         }

         GameApp.gameScreen.setPlayerCount(playerCount);
         // Character select is shown for at least two characters, even in a one-player game.
         PlayerSelectScreen.characterCount = playerCount > 1 ? playerCount : 2;
         this.pushScreen(characterSelectScreen, true);
         return;
      case 6:
         // Resumes a save: the game starts, then record 1 of the mode's store is read into the
         // game screen. The outer catch absorbs any failure, including a missing store, and resume
         // runs either way.
         startGame();

         try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(SAVE_NAMES[gameMode], false)) != null) {
               ByteArrayInputStream byteStream = null;
               DataInputStream dataStream = null;

               try {
                  byte[] record = store.getRecord(1);
                  byteStream = new ByteArrayInputStream(record);
                  dataStream = new DataInputStream(byteStream);
                  GameApp.gameScreen.load(dataStream);
               } catch (Exception e) {
                  store.closeRecordStore();
               } finally {
                  try {
                     byteStream.close();
                     dataStream.close();
                  } catch (Exception e) {
                  }

               }

               store.closeRecordStore();
            }
         } catch (Exception e) {
         }

         GameApp.gameScreen.resume();
         return;
      case 7:
         startGame();
         return;
      case 8:
         GameApp.advance();
         return;
      case 9:
         menuFromGame = true;
         Application.stopSounds();
         this.showMainMenu();
         return;
      case 10:
         menuFromGame = false;
         this.showMainMenu();
         return;
      case 11:
         if (currentScreen == GameApp.gameScreen) {
            GameApp.advance();
            return;
         }
         break;
      case 12:
         moreGamesLaunched = true;

         try {
            System.out.println("Attempting to connect to: " + operatorUrl);
            // A failed open shows the operator message when there is one. A successful open quits
            // only in mode 1, and any exception also quits.
            if (!openUrl(operatorUrl)) {
               if (operatorMessage != null && operatorMessage.length() != 0) {
                  System.out.println("Failed to connect, showing error message...");
                  this.showOperatorMessage(false);
               }
            } else if (operatorMode == 1) {
               System.out.println("Connected OK, quitting...");
               this.handleAction(3);
            }
         } catch (Exception e) {
            System.out.println("Exception reading app property: " + e);
            this.handleAction(3);
         }
         return;
      case 13:
         this.showMainMenu();
         break;
      case 17:
         // Deletes each save store by name, each in its own try, so a missing store does not stop
         // the rest.
         GameApp.hasSavedGame = false;

         try {
            RecordStore.deleteRecordStore("QuickMatch");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("ATC");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("Killer");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("Cricket");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("PhotoKiller");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("301");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("701");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("RTW");
         } catch (Exception e) {
         }

         try {
            RecordStore.deleteRecordStore("Golf");
            return;
         } catch (Exception e) {
            return;
         }
      default:
         break;
      }

   }

   /**
    * Outside a game, the main menu restores its selection and signals at once. Other menus animate
    * their items with a 125 ms stagger and 250 ms duration, then schedule event 1 for when the
    * last item finishes. During a game, any type other than 1 schedules event 1 after 250 ms.
    */
   public final void onTransition(int type) {
      super.onTransition(type);
      if (GameApp.state != 2) {
         if (currentScreen == mainMenu) {
            mainMenu.selectedIndex = mainMenu.lastIndex;
            scheduleEvent(1, 0);
            return;
         }

         switch(type) {
         case 0:
            if (currentScreen instanceof MenuStack) {
               MenuStack menu;
               (menu = (MenuStack)currentScreen).layout();

               int i;
               for(i = 0; i < menu.items.size(); ++i) {
                  MenuItem item = (MenuItem)menu.items.elementAt(i);
                  animateItem(item, 17, i * 125, 250, 0);
               }

               // i equals the item count here. For example, 4 items give 3 × 125 + 250 = 625 ms.
               scheduleEvent(1, (i - 1) * 125 + 250);
               return;
            }

            scheduleEvent(1, 0);
            return;
         case 1:
            return;
         case 2:
            if (currentScreen instanceof MenuStack) {
               MenuStack menu;
               (menu = (MenuStack)currentScreen).layout();
               // The farthest item from the selection sets the wait. For example, 5 items with
               // index 1 selected give max(1, 4) = 4, so 4 × 125 + 250 = 750 ms.
               int longest = FixedMath.max(menu.selectedIndex, menu.items.size() - menu.selectedIndex);

               for(int i = 0; i < menu.items.size(); ++i) {
                  MenuItem item = (MenuItem)menu.items.elementAt(i);
                  if (i == menu.selectedIndex) {
                     animateItem(item, 34, 0, 250, dartFlightSprite.getWidth(0));
                  } else {
                     animateItem(item, 34, FixedMath.abs(i - menu.selectedIndex) * 125, 250, 0);
                  }
               }

               scheduleEvent(1, longest * 125 + 250);
               return;
            }

            scheduleEvent(1, 0);
            return;
         case 3:
            if (currentScreen instanceof MenuStack) {
               MenuStack menu;
               (menu = (MenuStack)currentScreen).layout();

               int i;
               for(i = 0; i < menu.items.size(); ++i) {
                  MenuItem item = (MenuItem)menu.items.elementAt(i);
                  // Staggers in reverse, so the last item moves first.
                  animateItem(item, 33, (menu.items.size() - i - 1) * 125, 250, 0);
               }

               scheduleEvent(1, (i - 1) * 125 + 250);
               return;
            }

            scheduleEvent(1, 0);
            break;
         default:
            break;
         }

         return;
      }

      if (type != 1) {
         scheduleEvent(1, 250);
         GameApp.gameScreen.prepareTransition();
      }
   }

   /**
    * Labels follow the menuIcons order built in load.
    */
   private String getIconLabel(int index) {
      switch(index) {
      case 0:
         return "START";
      case 1:
         return "OPTIONS";
      case 2:
         return "HELP";
      case 3:
         return "ABOUT";
      case 4:
         // With a more-games entry present, index 4 uses the same menu name as the more-games
         // item.
         return operatorMode == 0 ? "QUIT" : operatorMenu;
      case 5:
         return "QUIT";
      default:
         return "";
      }
   }

   /**
    * Flags the main menu for redraw on every paint. State 1 draws the menus, state 0 the splash
    * and state 2 the game screen.
    */
   public final void paint(Graphics graphics) {
      mainMenu.needsRedraw = true;
      if (GameApp.state == 1) {
         if (super.backgroundImage != null) {
            graphics.drawImage(super.backgroundImage, 0, 0, 20);
         } else {
            if (Sprite.clipModified) {
               // Widens the clip to twice the screen size after sprite drawing has narrowed it,
               // then clears the flag so this happens once.
               graphics.setClip(0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1);
               Sprite.clipModified = false;
            }

            // Vertical gradient background
            for(int row = 0; row < DisplayUtil.height; ++row) {
               // The blend ratio is row / height in 16.16 form, from 0 at the top towards 65536 at
               // the bottom. For example, row 160 of 320 gives 32768, halfway between the two
               // colours.
               graphics.setColor(GraphicsUtil.blendColor(FixedMath.div(row < 0 ? -(-row << 16) : row << 16, DisplayUtil.height < 0 ? -(-DisplayUtil.height << 16) : DisplayUtil.height << 16), 3819112, 11975368));
               graphics.fillRect(0, row + 0, DisplayUtil.width, 1);
            }
         }

         if (currentScreen == mainMenu) {
            if (!this.menuVisited) {
               this.menuVisited = true;
            }

            // A slide moves the side icons by scrollStep each paint until scaleX(40) is covered.
            // The direction then steps back to 2 and the offset resets.
            if (scrollDirection < 2) {
               if (this.iconScrollOffset < DisplayUtil.scaleX(40)) {
                  this.iconScrollOffset += this.scrollStep;
               } else {
                  ++scrollDirection;
                  this.iconScrollOffset = 0;
               }
            } else if (scrollDirection > 2) {
               if (this.iconScrollOffset > -DisplayUtil.scaleX(40)) {
                  this.iconScrollOffset -= this.scrollStep;
               } else {
                  --scrollDirection;
                  this.iconScrollOffset = 0;
               }
            }

            // For example, a screen 240 pixels wide gives a spacing of 42, centring slot 0 near x
            // 42 and slot 4 near x 210.
            int spacing = DisplayUtil.width / 6 + 2;
            int size = mainMenu.items.size();
            // When the item and icon counts match, no index is skipped; otherwise the last item's
            // index is skipped.
            int skipped = mainMenu.items.size() == menuIcons.length ? -1 : size - 1;

            try {
               // Five slots show the selection and two neighbours on each side, wrapping modulo
               // the item count. For example, with 5 items and selection 0, slot 0 shows index 3.
               // During a slide, indices are shifted by +1 or -1 according to the direction.
               for(int slot = 0; slot < 5; ++slot) {
                  int offset = slot - 2;
                  int x = 0;
                  int index;
                  if (scrollDirection == 2) {
                     index = (mainMenu.selectedIndex + offset + size) % size;
                  } else if (scrollDirection < 2) {
                     index = (mainMenu.selectedIndex + offset + size + 1) % size;
                  } else {
                     index = (mainMenu.selectedIndex + offset + size - 1) % size;
                  }

                  if (index == skipped) {
                     ++index;
                  }

                  if (2 == slot) {
                     int halfWidth = menuIcons[index].getWidth(0) >> 1;
                     x = (DisplayUtil.width >> 1) - halfWidth;
                  }

                  // Only an idle carousel draws the centre icon at frame 0 with its name above the
                  // screen's midline. All other slots, and the centre during a slide, use frame 1
                  // at the lower row.
                  if (2 == slot && scrollDirection == 2) {
                     menuIcons[index].draw(graphics, 0, x, DisplayUtil.scaleY(170));
                     labelWidth = mediumFont.stringWidth(this.getIconLabel(index));
                     labelX = DisplayUtil.width - labelWidth >> 1;
                     mediumFont.drawString(graphics, this.getIconLabel(index), labelX, (DisplayUtil.height >> 1) - mediumFont.getHeight(), DisplayUtil.clipRect);
                  } else {
                     int lift = 0;
                     if (slot < 2) {
                        lift = 4;
                     }

                     menuIcons[index].draw(graphics, 1, spacing * (slot + 1) - ((menuIcons[index].getWidth(1) >> 1) + lift) + this.iconScrollOffset, DisplayUtil.scaleY(180));
                  }
               }

               // Both arrows are vertically centred using the right arrow's height, with 4-pixel
               // margins.
               leftArrowSprite.draw(graphics, 0, 4, (DisplayUtil.height >> 1) - (rightArrowSprite.getHeight(0) >> 1));
               rightArrowSprite.draw(graphics, 0, DisplayUtil.width - (rightArrowSprite.getWidth(0) + 4), (DisplayUtil.height >> 1) - (rightArrowSprite.getHeight(0) >> 1));
            } catch (Exception e) {
            }
         } else {
            super.paint(graphics);
         }

         if (currentScreen != mainMenu && currentScreen != null && currentScreen instanceof MenuStack) {
            drawSelectionDarts(graphics, (MenuStack)currentScreen);
         }

         if (currentScreen != null && currentScreen instanceof MenuStack || currentScreen == aboutPage || currentScreen == controlsPage || currentScreen == howToPlayPage || currentScreen == gameRulesPage || currentScreen == creditsText || currentScreen == characterSelectScreen) {
            // This condition holds only on the main menu, so the title sprite is drawn only there.
            if (currentScreen != characterSelectScreen && currentScreen != tournamentMenu && currentScreen != gameSelectMenu && currentScreen == mainMenu) {
               titleSprite.draw(graphics, 0, (DisplayUtil.width - titleSprite.getWidth(0)) / 2, 0);
            }

            String title;
            if (currentScreen == aboutPage) {
               title = "ABOUT";
            } else if (currentScreen == controlsPage) {
               title = "CONTROLS";
            } else if (currentScreen == howToPlayPage) {
               title = "\nHOW TO PLAY\n\n";
            } else if (currentScreen == gameRulesPage) {
               title = "GAME RULES\n";
            } else if (currentScreen == creditsText) {
               title = "CREDITS";
            } else if (currentScreen == mainMenu) {
               title = "MAIN";
            } else if (currentScreen == optionsMenu) {
               title = "OPTIONS";
            } else if (currentScreen == helpMenu) {
               title = "HELP";
            } else if (currentScreen == continueMenu) {
               title = "$menu.continue.title$";
            } else if (currentScreen == playerCountMenu) {
               title = "PLAYER SELECT";
            } else if (currentScreen == gameSelectMenu) {
               title = "GAME SELECT";
            } else if (currentScreen == characterSelectScreen) {
               title = "CHARACTER SELECT";
            } else {
               title = "";
            }

            // The tournament menu uses a two-line title; every other screen except the main menu
            // gets one centred title line.
            if (currentScreen == tournamentMenu) {
               mediumFont.drawString(graphics, "TOURNAMENT", (DisplayUtil.width - mediumFont.stringWidth("TOURNAMENT")) / 2, 0, DisplayUtil.clipRect);
               mediumFont.drawString(graphics, "SELECT", (DisplayUtil.width - mediumFont.stringWidth("SELECT")) / 2, 10, DisplayUtil.clipRect);
            } else if (currentScreen != mainMenu && currentScreen != tournamentMenu) {
               mediumFont.drawString(graphics, title, (DisplayUtil.width - mediumFont.stringWidth(title)) / 2, 1, DisplayUtil.clipRect);
            }
         }

         // The soft-key bar is skipped only when character select is in full-screen mode.
         if (currentScreen != characterSelectScreen || !characterSelectScreen.fullScreen) {
            if (softKeyStyle == 1) {
               if (Sprite.clipModified) {
                  graphics.setClip(0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1);
                  Sprite.clipModified = false;
               }

               short softKeyHeight = smallFont.getHeight();
               graphics.setColor(9175040);
               graphics.fillRect(0, DisplayUtil.height - softKeyHeight, DisplayUtil.width, softKeyHeight);
               // Dialogs pick labels from their actions: OK alone when there is no "no" action,
               // NEW and RESUME for the saved-game dialog, and YES and NO otherwise.
               if (currentScreen == dialog) {
                  if (dialogNoAction == -1) {
                     drawSoftKey(graphics, 0, "OK", 13, softKeyHeight, 0, 0);
                     return;
                  }

                  if (dialogNoAction == 6 && dialogYesAction == 5) {
                     drawSoftKey(graphics, 0, "NEW", 13, softKeyHeight, 0, 0);
                     drawSoftKey(graphics, 1, "RESUME", 13, softKeyHeight, 0, 0);
                     return;
                  }

                  drawSoftKey(graphics, 0, "YES", 13, softKeyHeight, 0, 0);
                  drawSoftKey(graphics, 1, "NO", 13, softKeyHeight, 0, 1);
                  return;
               }

               if (currentScreen == tournamentMenu) {
                  MenuStack menu = (MenuStack)currentScreen;
                  if ((this.softKeys & 1) != 0) {
                     drawSoftKey(graphics, 1, "BACK", 13, softKeyHeight, 0, 2);
                  }

                  // SELECT appears only for tournament entries whose bit is set in unlockMask.
                  if ((this.softKeys & 2) != 0 && isUnlocked(menu.selectedIndex)) {
                     drawSoftKey(graphics, 0, "SELECT", 13, softKeyHeight, 0, 0);
                  }

                  return;
               }

               if ((this.softKeys & 1) != 0) {
                  drawSoftKey(graphics, 1, "BACK", 13, softKeyHeight, 0, 2);
               }

               if ((this.softKeys & 2) != 0) {
                  drawSoftKey(graphics, 0, "SELECT", 13, softKeyHeight, 0, 0);
               }

               if ((this.softKeys & 8) != 0) {
                  drawSoftKey(graphics, 0, "OK", 13, softKeyHeight, 0, 0);
               }
            }

            return;
         }
      } else {
         if (GameApp.state == 0) {
            // The background colour blends by GameApp.stateTime between the two colours.
            super.backgroundColor = GraphicsUtil.blendColor(GameApp.stateTime, 0, 16777215);
            graphics.setColor(super.backgroundColor);
            graphics.fillRect(0, 0, DisplayUtil.width, DisplayUtil.height);
            if (super.backgroundImage == null) {
               if (GameApp.showPublisherLogo) {
                  this.loadBackground("/plr1logo.png");
               } else {
                  this.loadBackground("/title.png");
               }
            }

            int x = DisplayUtil.width - super.backgroundImage.getWidth() >> 1;
            int y = DisplayUtil.height - super.backgroundImage.getHeight() >> 1;
            // Falls from 65536 to 0 as stateTime grows, and stays at 0 once
            // FixedMath.mul(stateTime, 98304) reaches 65536.
            int scale = 65536 - FixedMath.min(FixedMath.mul(GameApp.stateTime, 98304), 65536);
            // Horizontal offset by which the two halves of the title slide together
            int split = FixedMath.mul(super.backgroundImage.getWidth() < 0 ? -(-super.backgroundImage.getWidth() << 16) : super.backgroundImage.getWidth() << 16, FixedMath.mul(32768, scale)) < 0 ? -(-FixedMath.mul(super.backgroundImage.getWidth() < 0 ? -(-super.backgroundImage.getWidth() << 16) : super.backgroundImage.getWidth() << 16, FixedMath.mul(32768, scale)) >> 16) : FixedMath.mul(super.backgroundImage.getWidth() < 0 ? -(-super.backgroundImage.getWidth() << 16) : super.backgroundImage.getWidth() << 16, FixedMath.mul(32768, scale)) >> 16;
            // Each half of the screen is clipped separately and shows the image offset by split in
            // opposite directions. For example, an image 200 pixels wide starts 100 pixels
            // off-centre on each side, and both halves meet at the centred position when scale
            // reaches 0.
            graphics.setClip(0, 0, DisplayUtil.width / 2, DisplayUtil.height);
            Sprite.clipModified = true;
            graphics.drawImage(super.backgroundImage, x + split, y, 20);
            graphics.setClip(DisplayUtil.width / 2, 0, DisplayUtil.width / 2, DisplayUtil.height);
            Sprite.clipModified = true;
            graphics.drawImage(super.backgroundImage, x - split, y, 20);
            graphics.setClip(DisplayUtil.clipRect.x, DisplayUtil.clipRect.y, DisplayUtil.clipRect.width, DisplayUtil.clipRect.height);
            Sprite.clipModified = true;
            // Shows the prompt for the upper half of each 500 ms blink cycle.
            if (blinkTimer > 250) {
               short textWidth = highlightFont.stringWidth("PRESS ANY KEY");
               highlightFont.drawString(graphics, "PRESS ANY KEY", (DisplayUtil.width - textWidth) / 2, DisplayUtil.scaleY(290), DisplayUtil.clipRect);
            }

            return;
         }

         // During a transition, the saved transition image is drawn at the outgoing screen's
         // origin and the current screen is painted at the transition offset. The two translations
         // are then undone in reverse order.
         if (GameApp.state == 2) {
            if (transitioning) {
               graphics.translate(transitionScreen.bounds.x, transitionScreen.bounds.y);

               try {
                  graphics.drawRegion(transitionImage, transitionRect.x, transitionRect.y, transitionRect.width, transitionRect.height, 0, transitionRect.x, transitionRect.y, 20);
               } catch (Exception e) {
               }

               graphics.translate(transitionOffsetX, transitionOffsetY);
            }

            currentScreen.paint(graphics);
            if (transitioning) {
               graphics.translate(-transitionOffsetX, -transitionOffsetY);
               graphics.translate(-transitionScreen.bounds.x, -transitionScreen.bounds.y);
            }
         }
      }

   }

   /**
    * Draws the animated dart flight just left of the selected item and the dart tip just right of
    * it, each vertically centred on the item. The menu's selectedIndex must be a valid item index,
    * or elementAt throws.
    */
   public static void drawSelectionDarts(Graphics graphics, MenuStack menu) {
      Vector items = menu.items;
      MenuItem selected = (MenuItem)items.elementAt(menu.selectedIndex);
      Rect bounds = selected.bounds;
      if (Sprite.clipModified) {
         graphics.setClip(0, 0, DisplayUtil.width << 1, DisplayUtil.height << 1);
         Sprite.clipModified = false;
      }

      // Takes the integer part of the fixed-point frame; the sign handling mirrors the wrapping in
      // update.
      int frame = dartFlightFrame < 0 ? -(-dartFlightFrame >> 16) : dartFlightFrame >> 16;
      dartFlightSprite.draw(graphics, frame, bounds.x - dartFlightSprite.getWidth(frame) - 1, bounds.y + (bounds.height - dartFlightSprite.getHeight(frame)) / 2 - 1);
      dartTipSprite.draw(graphics, 0, bounds.x + bounds.width + 1, bounds.y + (bounds.height - dartTipSprite.getHeight(0)) / 2);
   }

   /**
    * Centres text horizontally at y. Flag 0x100 adds the left arrow and 0x200 the right arrow,
    * each touching the text, vertically centred on it, and blinking with blinkOn.
    */
   public static void drawArrowedText(Graphics graphics, Font font, String text, int y, int flags) {
      short textWidth = font.stringWidth(text);
      short textHeight = font.getHeight();
      int x = DisplayUtil.width - textWidth >> 1;
      font.drawString(graphics, text, (short)x, (short)y, DisplayUtil.clipRect);
      int leftX = x - leftArrowSprite.getWidth(0);
      int leftY = y + (textHeight - leftArrowSprite.getHeight(0) >> 1);
      if ((flags & 0x100) > 0) {
         leftArrowSprite.draw(graphics, blinkOn ? 0 : 1, leftX, leftY);
      }

      int rightX = x + textWidth;
      int rightY = y + (textHeight - rightArrowSprite.getHeight(0) >> 1);
      if ((flags & 0x200) > 0) {
         rightArrowSprite.draw(graphics, blinkOn ? 0 : 1, rightX, rightY);
      }

   }
}
