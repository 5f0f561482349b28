/*
 * Runs the main menu of a pool game on a MIDP device: it builds every menu page and its items,
 * reacts to item selections and dialog answers, and paints the menu backgrounds, highlight bars
 * and soft keys. Almost all state is static, so game classes read and write fields such as
 * gameMode, storeSlot, soundEnabled and unlockProgress directly. The constructor stores the single
 * instance, and setupMenus must run before any page is shown, because it fills the item arrays
 * that setupLabels and the selection handler index. Selections either open another page, show a
 * dialog whose id later returns through onDialogResult, or hand control to the game through
 * GameApp.setState(2). Unlock progress, the unlock flag and the volume are written and read back
 * in one fixed order by save and load.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ColorUtil;
import com.dorbeno.j2me.lib.gfx.Device;
import com.dorbeno.j2me.lib.gfx.ImagePack;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sound.Sound;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.text.Text;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.item.MenuItem;
import com.dorbeno.j2me.lib.ui.item.Spacer;
import com.dorbeno.j2me.lib.ui.label.IconLabel;
import com.dorbeno.j2me.lib.ui.label.ImageLabel;
import com.dorbeno.j2me.lib.ui.label.TextLabel;
import com.dorbeno.j2me.lib.ui.menu.GridLayout;
import com.dorbeno.j2me.lib.ui.menu.ListMenu;
import com.dorbeno.j2me.lib.ui.menu.MenuPage;
import com.dorbeno.j2me.lib.ui.menu.MenuScreen;
import com.dorbeno.j2me.lib.ui.menu.ScrollPage;
import com.dorbeno.j2me.lib.ui.menu.TextPanel;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Menu screen subclass whose page history, dialog page, soft key bar and transitions come from
 * MenuScreen; this class decides which page opens next and what each soft key shows.
 */
public final class MainMenuScreen extends MenuScreen
{
   /**
    * Set by the constructor, so it refers to the most recently constructed screen.
    */
   public static MainMenuScreen instance;
   // true while the play menu only offers the modes that have a saved game
   private static boolean loaderload = false;
   /**
    * Added to mainMenu only when gmgMode is 1 or 2 and both the menu label and the URL are
    * non-empty; its content stays null until then, which loadOperatorSettings checks before
    * relabelling it.
    */
   private static MenuItem getMoreGamesItem = new MenuItem(true);
   /**
    * Mode 0 turns the feature off, 1 and 2 add a main menu entry (after a successful URL open,
    * mode 1 also quits), and 3 shows a message screen after the sound question at startup.
    * setupMenus sets it from the Operator-Mode property by testing for the digits 0, 1, 2 and 3 in
    * that order; for example "31" contains no 0 but does contain 1, so the mode becomes 1.
    */
   private static int gmgMode = 0;
   /**
    * Each operator string comes from getJadProperty, so it is already unescaped; prompt, message
    * and menu label are then converted to upper case.
    */
   private static String operatorUrl = null;
   private static String operatorPrompt = null;
   private static String gmgLogo = null;
   private static String operatorMessage = null;
   private static String operatorMenu = null;
   /**
    * Candidate break points that findSeparator uses when wrapping a long URL across dialog lines.
    */
   private String[] urlSeparators = {"/", "?", "."};
   /**
    * Built from the language active when the class loads, then rebuilt by setupLabels each time
    * the language changes.
    */
   public static String[] difficultyNames = {Text.get(348) + "", Text.get(349) + "", Text.get(350) + ""};
   /**
    * Values set in this class: 0 for versus and quick play, 1 for career, 3 for a game loaded from
    * a slot, 4 for the tournament and 5 for trick shots; restoreStoreSlot maps each one back to
    * its store slot.
    */
   public static int gameMode = 0;
   /**
    * Store slot of the current mode: 0 career, 1 versus, 2 quick play, 3 tournament, 4 trick shot,
    * and -1 once the main menu opens. It is the index passed to hasSave, loadStore and
    * deleteStore.
    */
   public static int storeSlot = -1;
   public static boolean soundEnabled = false;
   /**
    * True by default and after resetUnlocks; only the unlock cheat sets it to false. It is
    * persisted by save and load.
    */
   public static boolean levelsUnlocked = true;
   /**
    * Four-row frame around every menu page: row 0 holds the title icon, row 2 the current page and
    * row 3 a spacer as tall as the soft key bar. onPageOpened changes the modes of rows 0 and 1
    * depending on the page.
    */
   private static GridLayout _gameMode = new GridLayout(4);
   private ImageLabel menuIcon;
   private Spacer softKeySpacer;
   public static OpponentMenu opponentMenu;
   public static CareerMenu careerMenu;
   public static ListMenu mainMenu = new ListMenu();
   public static ListMenu recordsMenu = new ListMenu();
   public static ListMenu saveMenu = new ListMenu();
   public static ListMenu optionsMenu = new ListMenu();
   private static ListMenu helpMenu = new ListMenu();
   private static ListMenu cupMenu = new ListMenu();
   private static ListMenu difficultyMenu = new ListMenu();
   private static ListMenu playMenu = new ListMenu();
   private static ListMenu modeMenu = new ListMenu();
   public static ListMenu slotMenu = new ListMenu();
   public static ListMenu replayMenu = new ListMenu();
   private static ListMenu hiscoreMenu = new ListMenu();
   private static GridLayout hiscoreTable = new GridLayout(5);
   private static TextPanel hiscoreTitle = new TextPanel();
   private static TextPanel hiscoreRanks = new TextPanel();
   private static TextPanel hiscoreNames = new TextPanel();
   private static TextPanel hiscoreScores = new TextPanel();
   private static ListMenu languageMenu = new ListMenu();
   private static MenuItem languageButton = new MenuItem(languageMenu);
   private static MenuItem languageTitle = new MenuItem(false);
   private static MenuItem[] languageItems;
   private static ScrollPage howToPlayPage = new ScrollPage();
   private static ScrollPage rulesPage = new ScrollPage();
   private static ScrollPage hintsPage = new ScrollPage();
   private static ScrollPage aboutPage = new ScrollPage();
   public static TextPanel creditsText = new TextPanel();
   private static MenuItem playButton;
   private static MenuItem optionsButton;
   private static MenuItem helpButton;
   private static MenuItem exitButton;
   private static MenuItem playTitle;
   private static MenuItem versusButton;
   private static MenuItem careerButton;
   private static MenuItem quickMatchButton;
   private static MenuItem quickPlayButton;
   private static MenuItem modeTitle;
   private static MenuItem[] modeButtons;
   private static MenuItem saveMenuTitle;
   private static MenuItem trickShotButton;
   private static MenuItem tournamentButton;
   private static MenuItem continueTitle;
   private static MenuItem continueLabel;
   private static MenuItem newGameButton;
   private static MenuItem difficultyTitle;
   private static MenuItem[] difficultyButtons;
   private static MenuItem[] cupButtons;
   private static MenuItem recordsButton;
   private static MenuItem recordsTitle;
   private static MenuItem loadButton;
   private static MenuItem replaysButton;
   private static MenuItem slotTitle;
   private static MenuItem replayTitle;
   private static MenuItem[] jobButtons;
   private static MenuItem[] replayButtons;
   private static MenuItem hiscoreMenuTitle;
   private static MenuItem hiscoresButton;
   private static MenuItem[] trophyButtons;
   private static MenuItem optionsHeader;
   public static MenuItem volumeSlider;
   public static MenuItem soundToggleButton;
   private static TextLabel soundLabel;
   private static ImageLabel soundIcon;
   private static MenuItem resetCheatButton;
   private static MenuItem unlockCheatButton;
   private static MenuItem helpTitle;
   private static MenuItem howToPlayButton;
   private static MenuItem rulesButton;
   private static MenuItem hintsButton;
   private static MenuItem creditsButton;
   private static MenuItem aboutButton;
   private static boolean pendingDialog;
   /**
    * While true, the slot menu acts as a save target instead of a load list, its back key returns
    * to the game, and paint shows a different right soft key label; saveGame clears it.
    */
   public static boolean retryPending;
   /**
    * Accumulates frameDelta; each time it passes 4096 the menu ball sprite advances one frame.
    */
   private static int ballFrameTimer;
   private static int ballFrame;
   private static ImageLabel leftArrow;
   private static ImageLabel rightArrow;
   private static ImagePack menuPack;
   private static ImagePack menuBarsPack;
   public static Sprite barSprite;
   public static Sprite stickSprite;
   private static Sprite titleSprite;
   private static Sprite menuBallSprite;
   public static Sprite leftTriSprite;
   public static Sprite rightTriSprite;
   private static Sprite barBrightSprite;
   private static Sprite barDarkSprite;
   /**
    * Four parallax layers filled by reloadResources and cleared by unloadResources; a null first
    * entry means the layers are not loaded.
    */
   private Image[] backgroundLayers = new Image[4];
   /**
    * Vertical draw position for each parallax layer, scaled for the current screen.
    */
   private static int[] backgroundLayerY;
   /**
    * True when a user save slot is being loaded, false when a replay is loaded.
    */
   public static boolean loadingSavedGame;
   /**
    * Copied into the style of every ListMenu when it opens, and used to pick the IconLabel frame
    * of the difficulty buttons.
    */
   private static int menuStyle;
   // unlocked opponents, cups and locations
   public static int[] unlockProgress;
   /**
    * Slot picked in the slot menu while retryPending is set; saveGame reads it.
    */
   private static int selectedSlot;
   public static boolean urlOpened;
   /**
    * Counts milliseconds and wraps every 1000 ms; paint shows the title prompt only while it is
    * above 500, so the prompt blinks once per second.
    */
   private static int blinkTimer;
   /**
    * Grows by frameDelta every painted frame and drives the back-and-forth swing of the parallax
    * layers.
    */
   private int scrollTimer = 0;

   /**
    * Creates the fixed menu items before any instance exists. The item arrays get only their
    * lengths here; setupMenus fills their elements, so they hold nulls until it runs. Items built
    * with a page argument (load, replays, hiscores, help pages) have no branch of their own in
    * onItemSelected.
    */
   static
   {
      new MenuItem(false);
      playButton = new MenuItem(true);
      optionsButton = new MenuItem(true);
      helpButton = new MenuItem(true);
      exitButton = new MenuItem(true);
      playTitle = new MenuItem(false);
      versusButton = new MenuItem(true);
      careerButton = new MenuItem(true);
      quickMatchButton = new MenuItem(true);
      quickPlayButton = new MenuItem(true);
      modeTitle = new MenuItem(false);
      modeButtons = new MenuItem[6];
      new MenuItem(true);
      new MenuItem(true);
      saveMenuTitle = new MenuItem(false);
      trickShotButton = new MenuItem(true);
      tournamentButton = new MenuItem(true);
      continueTitle = new MenuItem(false);
      continueLabel = new MenuItem(true);
      newGameButton = new MenuItem(true);
      difficultyTitle = new MenuItem(false);
      difficultyButtons = new MenuItem[3];
      cupButtons = new MenuItem[3];
      recordsButton = new MenuItem(true);
      recordsTitle = new MenuItem(false);
      loadButton = new MenuItem(slotMenu);
      replaysButton = new MenuItem(replayMenu);
      slotTitle = new MenuItem(false);
      replayTitle = new MenuItem(false);
      jobButtons = new MenuItem[5];
      replayButtons = new MenuItem[5];
      hiscoreMenuTitle = new MenuItem(false);
      hiscoresButton = new MenuItem(hiscoreMenu);
      trophyButtons = new MenuItem[3];
      optionsHeader = new MenuItem(false);
      volumeSlider = new MenuItem(true);
      soundToggleButton = new MenuItem(true);
      resetCheatButton = new MenuItem(true);
      unlockCheatButton = new MenuItem(true);
      helpTitle = new MenuItem(false);
      howToPlayButton = new MenuItem(howToPlayPage);
      rulesButton = new MenuItem(rulesPage);
      hintsButton = new MenuItem(hintsPage);
      creditsButton = new MenuItem(creditsText);
      aboutButton = new MenuItem(aboutPage);
      pendingDialog = false;
      retryPending = false;
      ballFrameTimer = 0;
      ballFrame = 0;
      backgroundLayerY = new int[]{Device.scaleY(0), Device.scaleY(70), Device.scaleY(40), Device.scaleY(0)};
      menuStyle = 1;
      // Same starting values that resetUnlocks restores.
      unlockProgress = new int[]{3, 0, 0};
      selectedSlot = -1;
      urlOpened = false;
      blinkTimer = 0;
   }

   /**
    * Returns the smallest position after from at which any separator occurs, or -1 if there is
    * none. Example: for "AB.C/D" and from 0, "/" is at 4 and "." is at 2, so the result is 2. The
    * search starts at from + 1, so the caller can pass the previous hit to move on, and a
    * separator at index 0 is never reported when from is 0.
    */
   private int findSeparator(String text, int from)
   {
      int found   = -1;

      for(int index = 0; index < this.urlSeparators.length; ++index)
      {
         int position;
         if((position = text.indexOf(this.urlSeparators[index], from + 1)) != -1 && (position < found || found == -1))
         {
            found = position;
         }
      }

      return found;
   }

   private static String unescapeUnicode(String text)
   {
      int index   = 0;
      int length   = text.length();
      StringBuffer buffer   = new StringBuffer();

      while(index < length)
      {
         char current;
         if((current = text.charAt(index)) == '\\' && index + 6 <= length && text.charAt(index + 1) == 'u')
         {
            int code   = Integer.parseInt(text.substring(index + 2, index + 6), 16);
            buffer.append((char)code);
            index += 6;
         }
         else
         {
            buffer.append(current);
            ++index;
         }
      }

      return buffer.toString();
   }

   // looks up a JAD property, first for the current language, then the "-gn" variant, then the plain key
   private String getJadProperty(String settings)
   {
      try
      {
         String language = Text.getLanguageCode();
         String propertyVal;
         if((propertyVal = ((MIDlet)Application.midlet).getAppProperty(settings + "-" + language)) == null)
         {
            propertyVal = ((MIDlet)Application.midlet).getAppProperty(settings + "-gn");
         }

         if(propertyVal == null)
         {
            propertyVal = ((MIDlet)Application.midlet).getAppProperty(settings);
         }

         if(propertyVal == null)
         {
            return null;
         }

         return unescapeUnicode(propertyVal);
      }
      catch(Exception e)
      {
         return null;
      }
   }

   /**
    * Called from setupLabels on every language change as well as from setupMenus, so the operator
    * texts follow the active language. The URL falls back to GameUrl and the menu label to
    * GameLinkName.
    */
   private void loadOperatorSettings()
   {
      try
      {
         operatorUrl = this.getJadProperty("Operator-URL");
         if(operatorUrl == null)
         {
            operatorUrl = this.getJadProperty("GameUrl");
         }

         operatorPrompt = this.getJadProperty("Operator-Prompt");
         if(operatorPrompt != null)
         {
            operatorPrompt = operatorPrompt.toUpperCase();
         }

         operatorMessage = this.getJadProperty("Operator-Message");
         if(operatorMessage != null)
         {
            operatorMessage = operatorMessage.toUpperCase();
         }

         operatorMenu = this.getJadProperty("Operator-Menu");
         if(operatorMenu == null)
         {
            operatorMenu = this.getJadProperty("GameLinkName");
         }

         if(operatorMenu != null)
         {
            operatorMenu = operatorMenu.toUpperCase();
         }

         // Content is non-null only after setupMenus has added the entry, so the label is rebuilt
         // only for an entry that is actually shown; before that the constructor-time item stays
         // blank.
         if(getMoreGamesItem.content != null)
         {
            getMoreGamesItem.content = new TextLabel(softKeyFont, operatorMenu);
         }
      }
      catch(Exception e)
      {
         // Any failure while reading the properties is reported with error code 4, and the fields
         // read so far are kept.
         Application.reportError(4);
      }

   }

   // breaks the URL at separators so that each line fits the screen width
   private void showGetMoreGamesMessage(boolean fromStartup)
   {
      try
      {
         // The URL is shown in upper case, matching the upper-cased message. A null URL skips the
         // loop and shows the message with an empty second part.
         String remaining   = operatorUrl != null ? operatorUrl.toUpperCase() : null;
         String wrapped = "";

         // Greedy wrapping: on each pass the loop below finds the last separator whose prefix is
         // narrower than the screen width minus a 16-unit scaled margin. If the rest of the string
         // is still too wide, it is cut just after that separator, with a space added so the
         // dialog can wrap there.
         while(remaining != null)
         {
            int position   = this.findSeparator(remaining, 0);
            int lastFit   = -1;

            // Each step calls findSeparator from the previous hit, so lastFit ends at the
            // rightmost separator whose prefix still fits.
            for(; position != -1 && smallFont.stringWidth(remaining.substring(0, position)) < Device.width - Device.scaleX(16); position = this.findSeparator(remaining, position))
            {
               lastFit = position;
            }

            // When no separator fits, or the remaining text already fits, the whole remainder is
            // appended unbroken and the loop ends.
            if(lastFit != -1 && smallFont.stringWidth(remaining) > Device.width - Device.scaleX(16))
            {
               wrapped = wrapped + remaining.substring(0, lastFit + 1) + " ";
               remaining = remaining.substring(lastFit + 1, remaining.length());
               continue;
            }

            wrapped = wrapped + remaining;
            remaining = null;
         }

         // Dialog id 26 is used when called from startup; that case in onDialogResult opens the
         // main menu. Otherwise id 3 is used, which only closes the dialog. Exceptions are
         // swallowed, so nothing is shown on failure.
         this.showDialog(operatorMessage + "\n\n" + wrapped, fromStartup ? 26 : 3, -1, true);
      }
      catch(Exception e)
      {
      }

   }

   /**
    * Shows the message only in mode 3 when no logo is set or it failed to load (setupMenus nulls
    * gmgLogo in that case). It returns true when the message is shown so the sound dialog cases
    * skip showMainMenu. With an empty message the feature is switched off by setting gmgMode to 0.
    */
   private boolean showGetMoreGamesIfActive()
   {
      if(gmgMode == 3 && (gmgLogo == null || gmgLogo.length() == 0))
      {
         if(operatorMessage == null || operatorMessage.length() == 0)
         {
            System.out.println("GetMoreGames: error reading Operator-Message from JAD");
            gmgMode = 0;
         }
         else
         {
            System.out.println("GetMoreGames: showing screen");
            this.showGetMoreGamesMessage(true);
            return true;
         }
      }

      System.out.println("GetMoreGames: Message not active");
      System.out.println("gmgMode=" + gmgMode + " gmgLogo=" + gmgLogo);
      return false;
   }

   /**
    * Passes the URL to the MIDlet's platformRequest and returns true if no exception is thrown;
    * any exception is printed and false is returned.
    */
   private static boolean openUrl(String url)
   {
      boolean opened   = false;

      try
      {
         ((MIDlet)Application.midlet).platformRequest(url);
         return true;
      }
      catch(ConnectionNotFoundException e)
      {
         System.out.println(e.toString());
      }
      catch(Exception e)
      {
         System.out.println(e.toString());
      }

      return opened;
   }

   public MainMenuScreen()
   {
      instance = this;
   }

   /**
    * Starts play in the mode and trick shot set already chosen: outside career mode it resets the
    * game flag and round, and clears the result display unless BallSet.phase is 3.
    * PoolGame.lastResult holds the mode index chosen in the mode menu or the value set by dialog
    * 29, and is passed to reloadTrickShot. Switching to app state 2 makes paint draw the game
    * page.
    */
   public final void restart()
   {
      if(gameMode != 1)
      {
         PoolGame.isActive = false;
         GameScreen.initRound(3);
      }

      if(gameMode != 1 && BallSet.phase != 3)
      {
         PoolGame.showingResult = false;
      }

      GameApp.gamePage.reset();
      GameScreen.reloadTrickShot(PoolGame.lastResult);
      GameApp.setState(2);
   }

   /**
    * Order matters: fonts come first because the spacer and every label use them, the sprites come
    * next, and all item arrays are filled before setupLabels writes into them. The Get More Games
    * entry is added between the help and exit buttons, so exit stays last in the main menu.
    */
   public final void setupMenus()
   {
      ImagePack fontPack = new ImagePack("/smallfont.is", true);
      smallFont = new BitmapFont(fontPack, "smallfont");

      ImagePack mediumPack;
      // When the pack has no medium font sprite, the small font is used for titles too, and the
      // spacing changes below then apply to that shared object.
      if((mediumPack = new ImagePack("/mediumfont.is", true)).getSprite("mediumfont") != null)
      {
         (mediumFont = new BitmapFont(mediumPack, "mediumfont")).paddingTop = 0;
         mediumFont.paddingBottom = 0;
      }
      else
      {
         mediumFont = smallFont;
      }

      mediumFont.charSpacing = 0;  // char spacing
      smallFont.charSpacing = 0;

      (softKeyFont = new BitmapFont(smallFont)).charSpacing = -1;
      (dialogFont = new BitmapFont(smallFont)).charSpacing = -1;

      barSprite = (menuBarsPack = new ImagePack("/menubars.is", true)).getSprite("bar");
      titleSprite = Sprite.load("/menu-title_00.png");
      buttonIcons = (menuPack = new ImagePack("/menu.is", true)).getSprite("button-icon");
      stickSprite = menuPack.getSprite("stick");
      leftTriSprite = menuPack.getSprite("left-tri");
      rightTriSprite = menuPack.getSprite("right-tri");
      menuBallSprite = menuPack.getSprite("menu-ball");
      barBrightSprite = menuBarsPack.getSprite("barbright");
      barDarkSprite = menuBarsPack.getSprite("bardark");
      leftArrow = new ImageLabel(leftTriSprite, 0);
      rightArrow = new ImageLabel(rightTriSprite, 0);
      Application.prepareLoad();
      this.menuIcon = new ImageLabel(titleSprite, 0);
      this.softKeySpacer = new Spacer();
      // The spacer takes the larger of the soft key font height and the height of frame 2 of the
      // button icons; for example, 10 and 12 give 12.
      this.softKeySpacer.bounds.height = softKeyFont.getHeight() > buttonIcons.getFrameHeight(2) ? softKeyFont.getHeight() : buttonIcons.getFrameHeight(2);
      _gameMode.listener = this;
      _gameMode.setRow(0, 1, -1, 0);
      _gameMode.setRow(1, 1, 1, 0);
      _gameMode.setRow(2, 1, 3, 0);
      _gameMode.setRow(3, 1, -1, 0);
      _gameMode.setCell(0, 0, this.menuIcon, 1, 3);
      _gameMode.setCell(3, 0, this.softKeySpacer, 1, 0);

      // Both full-height menus fill the screen above the soft key bar. A failure is only printed,
      // which leaves that field null.
      try
      {
         (opponentMenu = new OpponentMenu()).bounds.y = 0;
         opponentMenu.bounds.height = (short)(Device.height - super.softKeyHeight);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      try
      {
         (careerMenu = new CareerMenu()).bounds.y = 0;
         careerMenu.bounds.height = (short)(Device.height - super.softKeyHeight);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      for(int index = 0; index < 5; ++index)
      {
         jobButtons[index] = new MenuItem(true);
         replayButtons[index] = new MenuItem(true);
      }

      // One item per language, labelled in setupLabels and listed in languageMenu.
      languageItems = new MenuItem[Text.languageCount];

      for(int index = 0; index < Text.languageCount; ++index)
      {
         languageItems[index] = new MenuItem(true);
      }

      for(int index = 0; index < 3; ++index)
      {
         trophyButtons[index] = new MenuItem(true);
      }

      // Hiscore page layout: the title in row 1, then row 3 holds three columns for ranks, scores
      // and names.
      hiscoreTitle.flags = 1 | 256;
      hiscoreScores.flags = 1 | 256;
      hiscoreNames.flags = 1 | 256;
      hiscoreRanks.flags = 1 | 256;
      hiscoreTitle.layout();
      hiscoreTable.setRow(0, 1, 1, 0);
      hiscoreTable.setRow(1, 1, -1, 0);
      hiscoreTable.setRow(2, 1, 1, 0);
      hiscoreTable.setRow(3, 3, -1, 0);
      hiscoreTable.setRow(4, 1, 1, 0);
      hiscoreTable.setCell(1, 0, hiscoreTitle, -1, 3);
      hiscoreTable.setCell(3, 0, hiscoreRanks, 1, 0);
      hiscoreTable.setCell(3, 1, hiscoreScores, 3, 0);
      hiscoreTable.setCell(3, 2, hiscoreNames, 3, 0);

      for(int index = 0; index < 6; ++index)
      {
         modeButtons[index] = new MenuItem(true);
      }

      for(int index = 0; index < difficultyButtons.length; ++index)
      {
         difficultyButtons[index] = new MenuItem(true);
      }

      // Needs every array filled above: modeButtons, difficultyButtons, jobButtons, replayButtons,
      // trophyButtons and languageItems.
      this.setupLabels();
      mainMenu.add(playButton);
      mainMenu.add(recordsButton);
      mainMenu.add(optionsButton);
      mainMenu.add(helpButton);

      try
      {
         String mode;
         // Operator-Mode takes priority; GameLinkEnabled is consulted only when it is missing.
         if((mode = ((MIDlet)Application.midlet).getAppProperty("Operator-Mode")) != null)
         {
            if(mode.indexOf("0") != -1)
            {
               gmgMode = 0;
            }
            else if(mode.indexOf("1") != -1)
            {
               gmgMode = 1;
            }
            else if(mode.indexOf("2") != -1)
            {
               gmgMode = 2;
            }
            else if(mode.indexOf("3") != -1)
            {
               gmgMode = 3;
            }
         }
         else
         {
            String linkEnabled;
            // A GameLinkEnabled value containing TRUE, True or true selects mode 2; any other
            // value leaves mode 0.
            if((linkEnabled = ((MIDlet)Application.midlet).getAppProperty("GameLinkEnabled")) != null && (linkEnabled.indexOf("TRUE") != -1 || linkEnabled.indexOf("True") != -1 || linkEnabled.indexOf("true") != -1))
            {
               gmgMode = 2;
            }
         }

         if(gmgMode != 0)
         {
            this.loadOperatorSettings();
            // The logo falls back to a fixed file name when the property is missing.
            if((gmgLogo = this.getJadProperty("Operator-Logo")) == null)
            {
               gmgLogo = "gmg.png";
            }

            // In mode 3 the logo is loaded as the screen background; if the image cannot be
            // loaded, gmgLogo becomes null and showGetMoreGamesIfActive shows the text message
            // instead.
            if(gmgMode == 3)
            {
               Application.prepareLoad();
               this.loadBackground("/" + gmgLogo);
               if(this.backgroundImage == null)
               {
                  gmgLogo = null;
               }
            }

            if(gmgMode == 1 || gmgMode == 2)
            {
               // The entry needs both a label and a URL; otherwise the feature is switched off.
               if(operatorMenu != null && operatorUrl != null && operatorMenu.length() != 0 && operatorUrl.length() != 0)
               {
                  getMoreGamesItem.content = new TextLabel(softKeyFont, operatorMenu);
                  mainMenu.add(getMoreGamesItem);
               }
               else
               {
                  System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
                  gmgMode = 0;
               }
            }
         }
      }
      catch(Exception e)
      {
         System.out.println("Exception in setupGetMoreGames()");
      }

      mainMenu.add(exitButton);
      // The play menu holds every entry; onPageOpened hides and shows them to switch between the
      // continue list and the full list.
      playMenu.add(newGameButton);
      playMenu.add(continueTitle);
      playMenu.add(playTitle);
      playMenu.add(careerButton);
      playMenu.add(versusButton);
      playMenu.add(trickShotButton);
      playMenu.add(tournamentButton);
      playMenu.add(quickPlayButton);
      modeMenu.add(modeTitle);

      for(int index = 0; index < 6; ++index)
      {
         modeMenu.add(modeButtons[index]);
      }

      cupMenu.add(difficultyTitle);

      for(int index = 0; index < difficultyButtons.length; ++index)
      {
         cupMenu.add(difficultyButtons[index]);
      }

      saveMenu.add(saveMenuTitle);
      recordsMenu.add(recordsTitle);
      recordsMenu.add(hiscoresButton);
      recordsMenu.add(replaysButton);
      recordsMenu.add(loadButton);
      hiscoreMenu.add(hiscoreMenuTitle);

      for(int index = 0; index < 3; ++index)
      {
         hiscoreMenu.add(trophyButtons[index]);
      }

      slotMenu.add(slotTitle);
      replayMenu.add(replayTitle);

      for(int index = 0; index < 5; ++index)
      {
         slotMenu.add(jobButtons[index]);
         replayMenu.add(replayButtons[index]);
      }

      optionsMenu.add(optionsHeader);
      optionsMenu.add(soundToggleButton);
      optionsMenu.add(volumeSlider);
      optionsMenu.add(unlockCheatButton);
      optionsMenu.add(resetCheatButton);
      optionsMenu.add(languageButton);
      languageMenu.add(languageTitle);

      for(int index = 0; index < Text.languageCount; ++index)
      {
         languageMenu.add(languageItems[index]);
      }

      helpMenu.add(helpTitle);
      helpMenu.add(howToPlayButton);
      helpMenu.add(aboutButton);
      helpMenu.add(rulesButton);
      helpMenu.add(hintsButton);
      helpMenu.add(creditsButton);
   }

   /**
    * Builds every label in the current language. It runs at setup and after each language change,
    * and each call replaces difficultyMenu and the cup buttons with new objects.
    */
   private void setupLabels()
   {
      this.loadOperatorSettings();
      continueTitle.content = new TextLabel(smallFont, Text.get(9) + "");
      continueLabel.content = new TextLabel(smallFont, Text.get(9) + "");
      newGameButton.content = new TextLabel(smallFont, Text.get(8) + "");
      playButton.content = new TextLabel(smallFont, Text.get(7) + "");
      recordsButton.content = new TextLabel(smallFont, Text.get(10) + "");
      optionsButton.content = new TextLabel(smallFont, Text.get(11) + "");
      helpButton.content = new TextLabel(smallFont, Text.get(12) + "");
      exitButton.content = new TextLabel(smallFont, Text.get(13) + "");
      playTitle.content = new TextLabel(mediumFont, Text.get(15) + "");
      versusButton.content = new TextLabel(smallFont, Text.get(16) + "");
      careerButton.content = new TextLabel(smallFont, Text.get(339) + "");
      quickPlayButton.content = new TextLabel(smallFont, Text.get(18) + "");
      quickMatchButton.content = new TextLabel(smallFont, Text.get(17) + "");
      modeTitle.content = new TextLabel(mediumFont, Text.get(20) + "");
      difficultyTitle.content = new TextLabel(mediumFont, Text.get(347) + "");

      // Mode names come from PoolGame.modeName with first argument 0 for all six buttons;
      // updateModeButtons decides how many are visible.
      for(int index = 0; index < 6; ++index)
      {
         modeButtons[index].content = new TextLabel(smallFont, PoolGame.modeName(0, index));
      }

      difficultyNames[0] = Text.get(348) + "";
      difficultyNames[1] = Text.get(349) + "";
      difficultyNames[2] = Text.get(350) + "";
      difficultyMenu = new ListMenu();
      difficultyMenu.add(difficultyTitle);

      for(int index = 0; index < cupButtons.length; ++index)
      {
         cupButtons[index] = new MenuItem(true);
         cupButtons[index].content = new TextLabel(smallFont, difficultyNames[index]);
         difficultyMenu.add(cupButtons[index]);
      }

      for(int index = 0; index < difficultyButtons.length; ++index)
      {
         String label;
         // A difficulty is open when its index is at most unlockProgress[1]; for example, with
         // progress 1, indices 0 and 1 show their names and index 2 shows the locked text and is
         // disabled.
         if(updateCupProgress_check(1, index))
         {
            label = difficultyNames[index];
         }
         else
         {
            label = Text.get(14) + "";
         }

         difficultyButtons[index].enabled = updateCupProgress_check(1, index);
         IconLabel icon;
         (icon = new IconLabel(menuStyle == 1 ? 1 : 0, softKeyFont, label)).bounds.width = softKeyFont.stringWidth(label + "a");
         difficultyButtons[index].content = icon;
      }

      saveMenuTitle.content = new TextLabel(mediumFont, Text.get(17) + "");
      trickShotButton.content = new TextLabel(smallFont, Text.get(26) + "");
      tournamentButton.content = new TextLabel(smallFont, Text.get(27) + "");
      BitmapFont font   = smallFont;
      recordsTitle.content = new TextLabel(mediumFont, Text.get(33) + "");
      loadButton.content = new TextLabel(font, Text.get(34) + "");
      replaysButton.content = new TextLabel(font, Text.get(37) + "");
      slotTitle.content = new TextLabel(font, Text.get(38) + "");
      replayTitle.content = new TextLabel(font, Text.get(37) + "");

      for(int index = 0; index < 5; ++index)
      {
         jobButtons[index].content = new TextLabel(font, Text.get(40) + "");
         // Replay labels start as numbered placeholders; updateReplayLabels overwrites them each
         // time the replay menu opens.
         replayButtons[index].content = new TextLabel(font, index + ".REPLAY");
      }

      hiscoresButton.content = new TextLabel(font, Text.get(35) + "");
      hiscoreMenuTitle.content = new TextLabel(mediumFont, Text.get(47) + "");

      for(int index = 0; index < 3; ++index)
      {
         // Trophy buttons use getTrophyLabel, the same titles buildHiscoreTable shows above each
         // table.
         trophyButtons[index].content = new TextLabel(softKeyFont, getTrophyLabel(index));
      }

      for(int index = 0; index < Text.languageCount; ++index)
      {
         languageItems[index].content = new TextLabel(smallFont, Text.languageNames[index]);
      }

      languageTitle.content = new TextLabel(mediumFont, Text.get(51) + "");
      languageButton.content = new TextLabel(smallFont, Text.get(51) + "");
      optionsHeader.content = new TextLabel(mediumFont, Text.get(11) + "");
      // The volume row places the label between the two arrow sprites; drawVolumeBar paints the
      // level bar under this item.
      TextLabel volumeLabel   = new TextLabel(smallFont, " " + Text.get(49) + " ");
      GridLayout volumeRow;
      (volumeRow = new GridLayout(1)).setRow(0, 3, -1, 0);
      volumeRow.setCell(0, 0, leftArrow, -1, 2);
      volumeRow.setCell(0, 1, volumeLabel, -1, 2);
      volumeRow.setCell(0, 2, rightArrow, -1, 2);
      volumeRow.layout();
      volumeSlider.content = volumeRow;
      soundLabel = new TextLabel(smallFont, Text.get(50) + " ");
      // Icon frame 0 means sound on and 1 off; every place that toggles sound keeps this frame in
      // step.
      soundIcon = new ImageLabel(buttonIcons, soundEnabled ? 0 : 1);
      GridLayout soundRow;
      (soundRow = new GridLayout(1)).setRow(0, 2, -1, 0);
      soundRow.setCell(0, 0, soundLabel, -1, 2);
      soundRow.setCell(0, 1, soundIcon, -1, 2);
      soundRow.layout();
      soundToggleButton.content = soundRow;
      // The cheat items are hidden unless Device.cheatsEnabled is set when the options menu opens.
      resetCheatButton.content = new TextLabel(smallFont, "CHEAT: RESET HISCORES");
      unlockCheatButton.content = new TextLabel(smallFont, "CHEAT: UNLOCK ALL");
      helpTitle.content = new TextLabel(mediumFont, Text.get(12) + "");
      howToPlayButton.content = new TextLabel(smallFont, Text.get(52) + "");
      aboutButton.content = new TextLabel(smallFont, Text.get(56) + "");
      howToPlayPage.text.flags = 1;
      rulesPage.text.flags = 1;
      hintsPage.text.flags = 1;
      rulesButton.content = new TextLabel(smallFont, Text.get(53) + "");
      hintsButton.content = new TextLabel(smallFont, Text.get(54) + "");
      creditsButton.content = new TextLabel(smallFont, Text.get(55) + "");
      creditsText.flags = 1;
      aboutPage.text.flags = 1;
   }

   /**
    * Rebuilds the scrolling credits each time that page opens, using the current language.
    */
   private void buildCredits()
   {
      Application.resetTextLayout();
      // blank lines so the credits start below the visible area
      String padding = "";
      int space = this.softKeySpacer.bounds.y - titleSprite.getFrameHeight(0);
      while(space > 0)
      {
         space -= mediumFont.getHeight();
         padding = padding + "\n";
      }

      creditsText.clear();
      creditsText.append(mediumFont, padding);
      // Headings come from the text table in the small font and the staff lines are fixed
      // upper-case strings in the medium font; the same padding is added again at the end.
      creditsText.append(smallFont, "***\n\n");
      creditsText.append(mediumFont, Text.get(79) + "");
      creditsText.append(smallFont, "\n\n***\n\n\n");
      creditsText.append(smallFont, Text.get(80) + "");
      creditsText.append(smallFont, "\n\n\n***\n\n\n\n");
      creditsText.append(mediumFont, Text.get(55) + "\n\n\n");
      creditsText.append(mediumFont, "NORTHWIND GAMES\n\n");
      creditsText.append(smallFont, Text.get(83) + "\n");
      creditsText.append(mediumFont, "ALEX MORROW\n\n");
      creditsText.append(smallFont, Text.get(81) + "\n");
      creditsText.append(mediumFont, "DANA HOLT\n");
      creditsText.append(mediumFont, "CHRIS LANE\n\n");
      creditsText.append(smallFont, Text.get(82) + "\n");
      creditsText.append(mediumFont, "JORDAN FIELD\n\n");
      creditsText.append(smallFont, Text.get(85) + "\n");
      creditsText.append(mediumFont, "SAM REEVES\n\n\n");
      creditsText.append(mediumFont, "BRIGHTLAKE MEDIA\n\n");
      creditsText.append(mediumFont, "PAT ELLIS\n");
      creditsText.append(mediumFont, "ROBIN HART\n");
      creditsText.append(mediumFont, "MARIA STONE\n\n");
      creditsText.append(smallFont, Text.get(84) + "\n");
      creditsText.append(mediumFont, "BRIGHTLAKE MEDIA\n\n");
      creditsText.append(smallFont, Text.get(85) + "\n");
      creditsText.append(mediumFont, "MARIA STONE\n");
      creditsText.append(mediumFont, "KIRAN DEV\n");
      creditsText.append(mediumFont, "T ANAND\n");
      creditsText.append(mediumFont, padding);
   }

   // hidden is true for items that are not shown
   private static void updateModeButtons()
   {
      for(int index = 0; index < 6; ++index)
      {
         modeButtons[index].hidden = true;
         if(storeSlot == 2)
         {
            modeButtons[index].hidden = false;
         }
         else if(index < 4)
         {
            modeButtons[index].hidden = false;
         }
      }
   }

   /**
    * Resets the selection to the top and lays the menu out again; it is called before showing the
    * menu and after a language change replaces it.
    */
   private static void resetDifficultyMenu()
   {
      difficultyMenu.selectedIndex = 0;
      difficultyMenu.layout();
   }

   /**
    * Fills the five slot buttons from GameApp.getSaveNames. A missing name, or one starting with
    * "EMPTY" in any letter case, shows the empty-slot text, which onItemSelected later compares
    * against to decide whether the slot is empty.
    */
   private static void updateSlotLabels()
   {
      String[] names = GameApp.getSaveNames();

      for(int index = 0; index < 5; ++index)
      {
         TextLabel label = (TextLabel)jobButtons[index].content;
         if(names != null && index < names.length && !names[index].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length()))
         {
            label.setText(names[index]);
         }
         else
         {
            label.setText(Text.get(40) + "");
         }
      }

      TextLabel title = (TextLabel)slotTitle.content;
      // The title shows a different text when the menu is opened to save after a game.
      if(retryPending)
      {
         title.setText(Text.get(39) + "");
         return;
      }

      title.setText(Text.get(38) + "");
   }

   /**
    * Reads hiscore table 3; the loop indexes replayButtons, so that table must report at most five
    * entries. A score above zero shows a prefix, the name and the score; otherwise the slot shows
    * the empty text.
    */
   private static void updateReplayLabels()
   {
      for(int index = 0; index < GameApp.hiscores.getCount(3); ++index)
      {
         TextLabel label = (TextLabel)replayButtons[index].content;
         int score;
         if((score = GameApp.hiscores.getScore(3, index)) > 0)
         {
            label.setText(Text.get(41) + " " + GameApp.hiscores.getName(3, index) + " : " + score);
         }
         else
         {
            label.setText(Text.get(40) + "");
         }
      }
   }

   /**
    * Maps a hiscore table index 0 to 2 to its title; any other index gives an empty string.
    */
   private static String getTrophyLabel(int table)
   {
      switch(table)
      {
         case 0:
            return Text.get(44) + "";
         case 1:
            return Text.get(46) + "";
         case 2:
            return Text.get(45) + "";
         default:
            return "";
      }
   }

   /**
    * Fills the three hiscore columns for one table, with line height 1.5 times the small font
    * height. The rank column always lists 1 to 5, however many entries the table reports.
    */
   private static void buildHiscoreTable(int table)
   {
      int lineHeight = smallFont.getHeight() * 3 / 2;
      hiscoreScores.lineHeight = lineHeight;
      hiscoreNames.lineHeight = lineHeight;
      hiscoreRanks.lineHeight = lineHeight;
      hiscoreRanks.clear();
      hiscoreNames.clear();
      hiscoreScores.clear();
      hiscoreTitle.clear();
      hiscoreTitle.append(mediumFont, getTrophyLabel(table));
      hiscoreTitle.layout();
      String names = "";
      String scores = "";

      for(int rank = 0; rank < GameApp.hiscores.getCount(table); ++rank)
      {
         names = names + GameApp.hiscores.getName(table, rank) + "\n";
         // Each score line starts with "$".
         StringBuffer line = new StringBuffer().append(scores).append("$");
         int score;
         // Compact forms: 2,345,678 has millions 2 and thousands 345, giving "2.3M "; 3,050,000
         // has thousands 50, giving "3M "; 456,789 gives "456K ". Values whose thousands part is
         // 100 or less take the full form below.
         int thousands = (score = GameApp.hiscores.getScore(table, rank)) / 1000 % 1000;
         int millions;
         String text;
         if((millions = score / 1000000) > 0)
         {
            text = "" + millions + (thousands > 99 ? "." + thousands / 100 : "") + "M ";
         }
         else if(thousands > 100)
         {
            text = "" + thousands + "K ";
         }
         else
         {
            // Full form with commas: 45,678 gives "45," followed by the three digits of 678 from
            // padNumber, and 100,500 gives "100,500". A score under 1000, such as 7, is printed
            // without padding.
            int units = score % 1000;
            int thousandsPart = score / 1000 % 1000;
            int millionsPart = score / 1000000;
            String digits = "" + (thousandsPart + millionsPart > 0 ? Application.padNumber(units, 3, '0') : "" + units);
            if(thousandsPart + millionsPart > 0)
            {
               digits = "" + (millionsPart > 0 ? Application.padNumber(thousandsPart, 3, '0') : "" + thousandsPart) + "," + digits;
            }

            if(millionsPart > 0)
            {
               digits = "" + millionsPart + "," + digits;
            }

            text = digits;
         }

         scores = line.append(text).append("\n").toString();
      }

      hiscoreRanks.append(smallFont, "1\n2\n3\n4\n5");
      hiscoreScores.append(smallFont, scores);
      hiscoreNames.append(smallFont, names);
      hiscoreRanks.layout();
      hiscoreNames.layout();
      hiscoreScores.layout();
      hiscoreTable.layout();
   }

   /**
    * Prepares the title screen shown while the app is in state 0: the background is cleared and
    * reloaded from the title image or, if that is missing, the menu title sprite image. Soft key
    * bit 4 is set.
    */
   public final void showTitleScreen()
   {
      Application.prepareLoad();
      Application.resetTextLayout();
      this.backgroundImage = null;
      Application.resetTimers();
      this.setBackgroundColor(26164);
      this.loadBackground("/title.png");
      if(this.backgroundImage == null)
      {
         this.loadBackground("/menu-title_00.png");
      }

      this.softKeys = 4;
   }

   /**
    * Frees the current page, the title sprite and the parallax layers; reloadResources brings them
    * back.
    */
   public final void unloadResources()
   {
      Application.freeMemory();
      if(currentPage != null)
      {
         currentPage.release();
      }

      titleSprite.unload();
      Application.freeMemory();

      for(int index = 0; index < 4; ++index)
      {
         this.backgroundLayers[index] = null;
      }

      Application.freeMemory();
   }

   /**
    * Loads the four parallax layers only when the first is missing. If they still cannot be
    * loaded, a single background image is used, and paint then draws that image instead of the
    * layers.
    */
   public final void reloadResources()
   {
      Application.freeMemory();
      if(this.backgroundLayers[0] == null)
      {
         for(int index = 0; index < 4; ++index)
         {
            this.backgroundLayers[index] = ImagePack.loadImage("/menu-bg_" + index + ".png");
         }
      }

      if(this.backgroundLayers[0] == null)
      {
         this.loadBackground("/menu_bg.png");
      }

      menuPack.reload();
      if(titleSprite != null)
      {
         titleSprite.reload();
      }

      Application.freeMemory();
      // Clears key state so a key held during loading is not read as a menu action.
      Device.clearKeys();
   }

   /**
    * Music track 0 is restarted only when another track is playing, so a running menu track is not
    * interrupted.
    */
   public final void showMainMenu()
   {
      super.setRootPage(mainMenu);
      this.setBackgroundColor(0);
      if(soundEnabled && Sound.getCurrentTrack() != 0)
      {
         Sound.play(0, 0, true, 0, 100);
      }
   }

   private static void resetUnlocks()
   {
      unlockProgress[0] = 3;
      unlockProgress[1] = 0;
      unlockProgress[2] = 0;
      levelsUnlocked = true;
   }

   /**
    * Progress only grows: with unlockProgress[1] at 1, unlock(1, 2) stores 2 and returns true,
    * while unlock(1, 1) leaves it and returns false.
    */
   public static boolean unlock(int type, int level)
   {
      if(unlockProgress[type] < level)
      {
         unlockProgress[type] = level;
         return true;
      }

      return false;
   }

   /**
    * True when level is at most unlockProgress[1]; with progress 1, levels 0 and 1 pass and level
    * 2 fails.
    */
   private static boolean updateCupProgress_check(int type, int level)
   {
      if(level <= unlockProgress[1])
      {
         return true;
      }

      return false;
   }

   /**
    * Runs each time a page opens: it places the page in row 2 of the frame, sets the soft key bits
    * and refreshes page-specific content. In paint, bit 1 draws the right soft key and bit 2 the
    * left one, and in update bit 4 lets a key press go back.
    */
   public final void onPageOpened(MenuPage page)
   {
      if(page != GameApp.gamePage)
      {
         _gameMode.setCell(2, 0, page, 1, 0);
         if(page instanceof ListMenu)
         {
            ((ListMenu)page).style = menuStyle;
         }

         // Three layouts: the opponent and career menus get row modes 0 for both top rows, text
         // pages and the hiscore table get -1 and 0, and other pages get -1 and 1.
         if(page != opponentMenu && page != careerMenu)
         {
            if(page != hiscoreTable && !(page instanceof TextPanel) && !(page instanceof ScrollPage))
            {
               _gameMode.setRowMode(0, -1, 0);
               _gameMode.setRowMode(1, 1, 0);
            }
            else
            {
               _gameMode.setRowMode(0, -1, 0);
               _gameMode.setRowMode(1, 0, 0);
            }
         }
         else
         {
            _gameMode.setRowMode(0, 0, 0);
            _gameMode.setRowMode(1, 0, 0);
         }

         _gameMode.layout();
         System.out.println("HEEREEE");
      }

      // The selection is cleared and then moved to the first enabled item, so every list opens
      // with that item selected.
      if(page instanceof ListMenu)
      {
         ListMenu menu;
         (menu = (ListMenu)page).selectedIndex = -1;
         menu.selectFirstEnabled();
         if(menu == mainMenu)
         {
            this.softKeys = 2;
         }
         else
         {
            this.softKeys = 3;
         }
      }

      if(page instanceof ScrollPage || page instanceof TextPanel)
      {
         this.softKeys = 1;
      }

      if(page == aboutPage || page == howToPlayPage || page == hintsPage || page == rulesPage)
      {
         this.softKeys = 1;
      }

      // Each help page is rebuilt from the text table when opened, so it shows the current
      // language; the about page also appends the MIDlet-Version property.
      if(page == aboutPage)
      {
         Application.resetTextLayout();
         aboutPage.text.clear();
         aboutPage.text.append(mediumFont, Text.get(66) + "");
         aboutPage.text.append(smallFont, Text.get(67) + "V" + ((MIDlet)Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
         aboutPage.text.append(smallFont, Text.get(68) + "\n\n");
         aboutPage.text.append(smallFont, Text.get(69) + "\n\n");
         aboutPage.text.append(smallFont, Text.get(70) + "\n\n");
      }

      if(page == howToPlayPage)
      {
         Application.resetTextLayout();
         howToPlayPage.text.clear();
         howToPlayPage.text.append(mediumFont, Text.get(57) + "");
         howToPlayPage.text.append(smallFont, Text.get(59) + " \n\n");
         howToPlayPage.text.append(smallFont, Text.get(61) + " \n\n");
      }

      if(page == rulesPage)
      {
         Application.resetTextLayout();
         rulesPage.text.clear();
         BitmapFont font = smallFont;
         rulesPage.text.append(mediumFont, Text.get(62) + "");
         rulesPage.text.append(font, Text.get(63) + "");
         rulesPage.text.append(font, Text.get(64) + "");
         rulesPage.text.append(font, Text.get(65) + "");
      }

      if(page == hintsPage)
      {
         Application.resetTextLayout();
         hintsPage.text.clear();
         hintsPage.text.append(mediumFont, Text.get(71) + "");
         hintsPage.text.append(smallFont, Text.get(72) + "");
         hintsPage.text.append(smallFont, Text.get(73) + "");
         hintsPage.text.append(smallFont, Text.get(74) + "");
         hintsPage.text.append(smallFont, Text.get(75) + "");
         hintsPage.text.append(smallFont, Text.get(76) + "");
         hintsPage.text.append(smallFont, Text.get(77) + "");
         hintsPage.text.append(smallFont, Text.get(78) + "");
      }

      if(page == creditsText)
      {
         this.softKeys = 1;
         this.buildCredits();
      }

      if(page == dialogPage)
      {
         // Dialogs without a cancel action show one soft key (value 2); otherwise both (value 3).
         this.softKeys = 2 | (dialogCancelAction == -1 ? 0 : 1);
      }

      if(page == opponentMenu)
      {
         // The opponent menu offers the right soft key only outside career mode.
         this.softKeys = 2 | (gameMode != 1 ? 1 : 0);
      }

      if(page == hiscoreTable)
      {
         this.softKeys = 1;
      }

      if(page == slotMenu)
      {
         updateSlotLabels();
         this.softKeys = 2;
      }

      if(page == replayMenu)
      {
         updateReplayLabels();
      }

      if(page == mainMenu)
      {
         // Opening the main menu clears the current store slot and shows the options button again.
         storeSlot = -1;
         optionsButton.hidden = false;
      }

      if(soundEnabled && Sound.getCurrentTrack() != 0)
      {
         Sound.play(0, 0, true, 0, 100);
      }

      // Two-stage play menu: with saved games it first shows only the modes that can be continued.
      // Picking the new game entry reopens the play menu; because the previous page is then the
      // play menu itself, the full list is shown and dropPage is called.
      if(page == playMenu)
      {
         boolean hasSaves = GameApp.hasSave(0) || GameApp.hasSave(1) || GameApp.hasSave(3) || GameApp.hasSave(4);
         // with saved games present, first offer only the modes that can be continued
         if(hasSaves && this.previousPage() != playMenu && !loaderload)
         {
            playMenu.selectedIndex = 0;
            loaderload = true;
            playTitle.hidden = true;
            newGameButton.hidden = false;
            versusButton.hidden = !GameApp.hasSave(1);
            careerButton.hidden = !GameApp.hasSave(0);
            tournamentButton.hidden = !GameApp.hasSave(3);
            trickShotButton.hidden = !GameApp.hasSave(4);
            quickPlayButton.hidden = true;
            // The continue heading is hidden when none of the save-backed entries is visible; the
            // quick play entry is always hidden at this point.
            continueTitle.hidden = versusButton.hidden && careerButton.hidden && tournamentButton.hidden && trickShotButton.hidden && quickPlayButton.hidden;
            playMenu.layout();
         }
         else
         {
            if(this.previousPage() == playMenu)
            {
               this.dropPage();
            }

            loaderload = false;
            playTitle.hidden = false;
            versusButton.hidden = false;
            careerButton.hidden = false;
            trickShotButton.hidden = false;
            tournamentButton.hidden = false;
            quickPlayButton.hidden = false;
            newGameButton.hidden = true;
            continueTitle.hidden = true;
            playMenu.selectedIndex = 0;
            playMenu.layout();
         }
      }
      else
      {
         // Leaving for any other page ends continue mode, so the next visit to the play menu
         // starts again from the saves check.
         loaderload = false;
      }

      // Refreshes the difficulty buttons because unlock progress can have changed since
      // setupLabels built them.
      if(page == cupMenu)
      {
         for(int index = 0; index < difficultyButtons.length; ++index)
         {
            String label = updateCupProgress_check(1, index) ? difficultyNames[index] : Text.get(14) + "";
            difficultyButtons[index].enabled = updateCupProgress_check(1, index);
            ((IconLabel)difficultyButtons[index].content).setText(softKeyFont, label);
         }
      }
   }

   /**
    * Slots 0 to 4 are user saves and 5 to 9 replays, as the replay menu passes index + 5.
    * PoolGame.reset runs in both cases, but the game starts only when loadSlot reports success.
    */
   private static void loadGame(int slot)
   {
      gameMode = 3;
      BallSet.phase = 0;
      GameApp.gamePage.reset();
      GameScreen.reloadTrickShot(0);
      boolean loaded = GameApp.loadSlot(slot);
      PoolGame.reset();
      if(loaded)
      {
         GameApp.setState(2);
         PoolGame.start();
      }
   }

   /**
    * The save name describes the game: one form when BallSet.phase is 3, otherwise the second
    * player's name and score, with a prefix when player 0 won with at least five frames. Both
    * result dialogs use id 20, which onDialogResult turns into a return to the game.
    */
   private void saveGame()
   {
      int slot = selectedSlot;
      String name;
      if(BallSet.phase == 3)
      {
         name = Text.get(42) + "" + PoolGame.lastResult + " " + PoolGame.playerNames[0];
      }
      else
      {
         name = PoolGame.playerNames[1] + " : " + BallSet.score;
         if(BallSet.winner == 0 && PoolGame.matchState.framesWon >= 5)
         {
            name = Text.get(41) + " " + name;
         }
      }

      if(GameApp.saveSlot(name, slot) == 1)
      {
         this.showDialog(Text.get(91) + "", 20, -1, false);
      }
      else
      {
         this.showDialog(Text.get(92) + "" + name + "" + Text.get(93) + "", 20, -1, false);
      }

      retryPending = false;
   }

   /**
    * Opens the career menu with entry mode 3; the cup menu path uses entry mode 0.
    */
   private void openCareerTournament()
   {
      CareerMenu.reset();
      CareerMenu.entryMode = 3;
      this.openPage(careerMenu, true);
   }

   public final void onItemSelected(MenuPage page, MenuItem item)
   {
      // Selections are ignored while the menus are running (state 1) and inputState is not 1.
      if(inputState != 1 && GameApp.state == 1)
      {
         return;
      }

      if(item == getMoreGamesItem)
      {
         // Modes 1 and 2 show the prompt with id 25 (open the URL) and 3 (cancel), or go straight
         // to id 25 when there is no prompt; mode 3 shows the message dialog with id 3.
         if(gmgMode != 1 && gmgMode != 2)
         {
            if(gmgMode == 3)
            {
               this.showGetMoreGamesMessage(false);
            }
         }
         else if(operatorPrompt != null && operatorPrompt.length() != 0)
         {
            this.showDialog("", 25, 3, true);
            dialogPage.clear();
            dialogPage.append(dialogFont, operatorPrompt);
            dialogPage.layout();
         }
         else
         {
            this.onDialogResult(25);
         }
      }

      if(page == mainMenu)
      {
         if(item == playButton)
         {
            this.openPage(playMenu, true);
         }

         if(item == recordsButton)
         {
            this.openPage(recordsMenu, true);
         }

         if(item == helpButton)
         {
            this.openPage(helpMenu, true);
         }

         if(item == optionsButton)
         {
            resetCheatButton.hidden = !Device.cheatsEnabled;
            unlockCheatButton.hidden = !Device.cheatsEnabled;
            this.openPage(optionsMenu, true);
         }

         if(item == exitButton)
         {
            // Confirmation id 2 quits the application in onDialogResult.
            this.showDialog(Text.get(88) + "", 2, 3, false);
         }
      }

      // Difficulty choice on the versus path: both difficulty fields are set, then the mode list
      // opens.
      if(page == difficultyMenu)
      {
         for(int index = 0; index < cupButtons.length; ++index)
         {
            if(item == cupButtons[index])
            {
               System.out.println("diff = " + index);
               BallSet.difficulty = index;
               CareerMenu.difficulty = index;
               updateModeButtons();
               this.openPage(modeMenu, true);
            }
         }
      }

      if(page == playMenu)
      {
         if(item == newGameButton)
         {
            this.openPage(playMenu, true);
         }

         // Save-backed entries share one pattern: in continue mode the saved game resumes, an
         // existing save asks whether to start over (dialog id 4 deletes that store in
         // onDialogResult), and otherwise a new game setup begins.
         if(item == versusButton)
         {
            BallSet.opponentMode = 1;
            gameMode = 0;
            storeSlot = 1;
            if(loaderload)
            {
               GameApp.hasSave(storeSlot);
               this.resumeGame();
            }
            else if(GameApp.hasSave(storeSlot))
            {
               this.showDialog(Text.get(87) + "", 4, 3, false);
            }
            else
            {
               resetDifficultyMenu();
               this.openPage(difficultyMenu, true);
            }
         }

         // Quick play has no save check: it sets handicap 0, uses store slot 2 and shows all six
         // modes.
         if(item == quickPlayButton)
         {
            BallSet.opponentMode = 0;
            gameMode = 0;
            storeSlot = 2;
            BallSet.handicap = 0;
            updateModeButtons();
            this.openPage(modeMenu, true);
         }

         if(item == careerButton)
         {
            System.out.println("gameCareer");
            gameMode = 1;
            storeSlot = 0;
            if(loaderload)
            {
               GameApp.hasSave(storeSlot);
               this.resumeGame();
            }
            else if(GameApp.hasSave(storeSlot))
            {
               this.showDialog(Text.get(87) + "", 4, 3, false);
            }
            else
            {
               CareerMenu.reset();
               this.openPage(cupMenu, true);
            }
         }

         if(item == trickShotButton)
         {
            System.out.println("Here");
            gameMode = 5;
            storeSlot = 4;
            if(loaderload)
            {
               GameApp.hasSave(storeSlot);
               this.resumeGame();
            }
            else if(GameApp.hasSave(storeSlot))
            {
               this.showDialog(Text.get(87) + "", 4, 3, false);
            }
            else
            {
               // Trick shots start from a dialog: id 29 sets up the trick shot set and restarts,
               // id 30 cancels.
               this.showDialog(Text.get(139) + "", 29, 30, false);
            }
         }

         if(item == tournamentButton)
         {
            gameMode = 4;
            storeSlot = 3;
            if(loaderload)
            {
               GameApp.hasSave(storeSlot);
               this.resumeGame();
            }
            else if(GameApp.hasSave(storeSlot))
            {
               this.showDialog(Text.get(87) + "", 4, 3, false);
            }
            else
            {
               this.openCareerTournament();
            }
         }
      }

      if(page == modeMenu)
      {
         int index;
         // Finds the index of the chosen mode button; 6 means the item is not a mode button.
         for(index = 0; index < 6 && item != modeButtons[index]; ++index)
         {
         }

         if(index != 6)
         {
            BallSet.phase = 0;
            // The mode index is kept in lastResult, which restart passes to reloadTrickShot.
            PoolGame.lastResult = index;
            // Only modes 3 and 5 set a target score (20 and 5000); other modes keep the last
            // value.
            if(index == 3)
            {
               BallSet.targetScore = 20;
            }
            else if(index == 5)
            {
               BallSet.targetScore = 5000;
            }

            // Versus goes on to opponent choice; quick play starts at once.
            if(BallSet.opponentMode == 1)
            {
               this.openPage(opponentMenu, true);
            }
            else
            {
               this.restart();
            }
         }
      }

      if(page == cupMenu)
      {
         int index;
         for(index = 0; index < difficultyButtons.length && item != difficultyButtons[index]; ++index)
         {
         }

         if(index != difficultyButtons.length)
         {
            System.out.println("diff = " + index);
            BallSet.difficulty = index;
            CareerMenu.reset();
            CareerMenu.difficulty = index;
            CareerMenu.entryMode = 0;
            this.openPage(careerMenu, true);
         }
      }

      if(page == slotMenu)
      {
         // While saving after a game, back returns to the game page instead of the previous menu
         // page.
         if(item == backItem)
         {
            if(retryPending)
            {
               GameApp.setState(2);
            }
            else
            {
               this.goBack(true);
            }
         }
         else
         {
            for(int index = 0; index < 5; ++index)
            {
               if(item == jobButtons[index])
               {
                  TextLabel label = (TextLabel)jobButtons[index].content;
                  String empty = Text.get(40) + "";
                  // A slot counts as empty when its label starts with the empty-slot text, in any
                  // letter case, the text updateSlotLabels writes.
                  boolean isEmpty = label.text.regionMatches(true, 0, empty, 0, empty.length());
                  if(retryPending)
                  {
                     selectedSlot = index;
                     if(isEmpty)
                     {
                        this.saveGame();
                     }
                     else
                     {
                        // Overwrite confirmation: id 21 goes back and saves into selectedSlot, id
                        // 22 cancels.
                        this.showDialog(Text.get(94) + "" + label.text + "" + Text.get(95) + "", 21, 22, false);
                     }
                  }
                  else if(isEmpty)
                  {
                     this.showDialog(Text.get(96) + "", -1, -1, false);
                  }
                  else
                  {
                     loadingSavedGame = true;
                     loadGame(index);
                  }
               }
            }
         }
      }

      if(page == replayMenu)
      {
         for(int index = 0; index < 5; ++index)
         {
            if(item == replayButtons[index])
            {
               TextLabel label = (TextLabel)replayButtons[index].content;
               String empty = Text.get(40) + "";
               if(label.text.regionMatches(true, 0, empty, 0, empty.length()))
               {
                  this.showDialog(Text.get(97) + "", -1, -1, false);
               }
               else
               {
                  loadingSavedGame = false;
                  loadGame(index + 5);
               }
            }
         }
      }

      if(page == hiscoreMenu)
      {
         for(int index = 0; index < 3; ++index)
         {
            if(item == trophyButtons[index])
            {
               buildHiscoreTable(index);
               this.openPage(hiscoreTable, true);
            }
         }
      }

      if(page == optionsMenu)
      {
         if(item == soundToggleButton)
         {
            // The icon frame and the Sound state change together. In the menus music track 0
            // plays; otherwise the game music is prepared and track 1 plays once.
            soundEnabled = !soundEnabled;
            soundIcon.frame = soundEnabled ? 0 : 1;
            Sound.setEnabled(soundEnabled);
            if(GameApp.state == 1)
            {
               Sound.play(0, 0, true, 0, 100);
            }
            else
            {
               GameScreen.prepareMusic();
               Sound.play(1, 3, false, 3, 100);
            }
         }

         if(item == unlockCheatButton)
         {
            // Opens every opponent, cup progress 2 and location progress 3, and sets
            // levelsUnlocked to false.
            unlockProgress[0] = OpponentMenu.opponents.length;
            unlockProgress[1] = 2;
            unlockProgress[2] = 3;
            levelsUnlocked = false;
            this.showDialog("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
         }
         else if(item == resetCheatButton)
         {
            resetUnlocks();
            this.showDialog("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
         }
      }

      if(page == languageMenu)
      {
         for(int index = 0; index < Text.languageCount; ++index)
         {
            if(item == languageItems[index])
            {
               // Labels are rebuilt in the new language, then the new difficultyMenu is laid out
               // and the opponent labels refreshed before going back.
               Text.setLanguage(index);
               this.setupLabels();
               resetDifficultyMenu();
               OpponentMenu.refreshLabels();
               this.goBack(true);
            }
         }
      }
   }

   private void continueCareer()
   {
      // A career that is finished but not marked complete goes straight back into the game instead
      // of the career menu.
      if(CareerMenu.finished && !BallSet.careerComplete)
      {
         GameApp.setState(2);
         return;
      }

      this.openPage(careerMenu, true);
   }

   /**
    * Game input is disabled while a saved store is loaded and re-enabled at the end. Career state
    * is reset before loadStore runs.
    */
   private void resumeGame()
   {
      GameScreen.inputEnabled = false;
      if(gameMode == 1)
      {
         CareerMenu.reset();
      }

      GameApp.loadStore(storeSlot);
      if(gameMode == 1)
      {
         this.continueCareer();
      }
      else if(gameMode == 4)
      {
         // The tournament also goes through the career menu, and lastResult is set to 2
         // afterwards.
         this.continueCareer();
         System.out.println("Trying to hardwire this so it doesnt rerack the balls!");
         PoolGame.lastResult = 2;
      }
      else if(PoolGame.resumeSaved())
      {
         GameApp.setState(2);
      }

      GameScreen.inputEnabled = true;
   }

   // scrolls a text page with the up and down keys when its text is taller than the page
   private static void scrollText(ScrollPage page)
   {
      if(page.text.contentBounds.height > page.bounds.height)
      {
         // Fixed-point speed with 16 fraction bits: 8388608 is 128 in that format, scaled by
         // Device.speedScale, so a speedScale of 65536 keeps 8388608.
         int speed = ((0x800000 ^ Device.speedScale) & 0x8000000) != 0
               ? -(int)(-8388608L * Device.speedScale >> 16)
               : (int)(8388608L * Device.speedScale >> 16);
         // Per-frame distance is frameDelta times speed, shifted right by 16; for example, a
         // frameDelta of 4096 with speed 8388608 gives 524288.
         int step = ((Application.frameDelta ^ speed) & 0x8000000) != 0 ? -(int)((long)-Application.frameDelta * speed >> 16)
               : (int)((long)Application.frameDelta * speed >> 16);
         if(Device.isKeyDown(1))
         {
            page.text.scroll(step);
         }
         else if(Device.isKeyDown(8))
         {
            page.text.scroll(-step);
         }

         // The scroll bar follows the text, using the negated scroll offset.
         page.scrollBar.setOffset(-page.text.scrollY);
      }
   }

   public final void update()
   {
      // State 0 is the title screen. When a key in the mask is pressed, the menus load, the app
      // moves to state 1 and the sound question appears with ids 17 (on) and 18 (off), with
      // history and layout cleared.
      if(GameApp.state == 0)
      {
         if(this.backgroundImage != null)
         {
            if((blinkTimer += Application.frameMillis) > 1000)
            {
               blinkTimer -= 1000;
            }

            if(Device.isKeyPressed(1048575))
            {
               this.backgroundImage = null;
               GameApp.loadMenus();
               Device.clearKeys();
               GameApp.state = 1;
               this.showDialog(Text.get(89) + "", 17, 18, true);
               MenuScreen.clearHistory();
               MenuScreen.resetLayout();
               inputState = 1;
            }
         }
         else
         {
            // Without a title image the menus are loaded without waiting for a key.
            GameApp.loadMenus();
         }

         super.update();
         return;
      }

      if((blinkTimer += Application.frameMillis) > 1000)
      {
         blinkTimer -= 1000;
      }

      // The remainder is kept, so a timer at 4000 plus a delta of 200 becomes 104 and the ball
      // advances one frame.
      if((ballFrameTimer += Application.frameDelta) > 4096)
      {
         ballFrameTimer -= 4096;
         ballFrame = (ballFrame + 1) % menuBallSprite.frameCount;
      }

      // Back by key press works on pages with soft key bit 4, except in the career menu, which
      // handles its own keys.
      if((this.softKeys & 4) != 0 && currentPage != careerMenu && Device.isKeyPressed(1048575))
      {
         this.goBack(true);
      }

      if(currentPage == optionsMenu && optionsMenu.getSelectedItem() == volumeSlider)
      {
         handleVolumeKeys();
      }

      if(currentPage instanceof ScrollPage)
      {
         scrollText((ScrollPage)currentPage);
      }

      if(currentPage == careerMenu)
      {
         scrollText(CareerMenu.infoPage);
      }

      if(currentPage == creditsText)
      {
         TextPanel panel = (TextPanel)currentPage;
         // The credits scroll speed uses the same fixed-point form: 2097152 is 32 with 16 fraction
         // bits, scaled by speedScale.
         int speed = ((0x200000 ^ Device.speedScale) & 0x8000000) != 0
               ? -(int)(-2097152L * Device.speedScale >> 16)
               : (int)(2097152L * Device.speedScale >> 16);
         // credits scroll by themselves and close when they reach the end
         if(!panel.scroll(-(((Application.frameDelta ^ speed) & 0x8000000) != 0 ? -(int)((long)-Application.frameDelta * speed >> 16)
               : (int)((long)Application.frameDelta * speed >> 16))))
         {
            // The credits page closes by itself once panel.scroll returns false.
            this.goBack(true);
         }
      }

      super.update();
   }

   /**
    * Changes the volume in steps of 20, kept between 20 and 100: from 40, two presses down give 20
    * and then stay at 20, because 0 is below the minimum; from 100, a press up stays at 100.
    */
   public static void handleVolumeKeys()
   {
      if(Device.isKeyPressed(2))
      {
         int volume;
         Sound.setVolume(0, (volume = Sound.volume) - 20 < 20 ? 20 : volume - 20 > 100 ? 100 : volume - 20);
      }

      if(Device.isKeyPressed(4))
      {
         int volume;
         Sound.setVolume(0, (volume = Sound.volume) + 20 < 20 ? 20 : volume + 20 > 100 ? 100 : volume + 20);
      }
   }

   /**
    * Sets storeSlot back from gameMode and opponent mode after dialogs that change or clear it.
    * gameMode 3 (a loaded slot) leaves it unchanged.
    */
   private static void restoreStoreSlot()
   {
      if(gameMode == 0)
      {
         if(BallSet.opponentMode == 1)
         {
            storeSlot = 1;
            return;
         }

         storeSlot = 2;
         return;
      }

      if(gameMode == 1)
      {
         storeSlot = 0;
         return;
      }

      if(gameMode == 4)
      {
         storeSlot = 3;
         return;
      }

      if(gameMode == 5)
      {
         storeSlot = 4;
      }
   }

   public final void onDialogResult(int id)
   {
      // The base class handles the dialog first; each case below then acts on the id given when
      // the dialog was shown.
      super.onDialogResult(id);
      switch(id)
      {
         case 2:
            Application.quit();
            return;
         case 3:
            return;
         case 4:
         {
            // Starting over a saved game: the target page depends on the mode, and career also
            // resets all unlocks. The store is deleted before the new setup page opens, and
            // dropPage runs after it.
            ListMenu target = null;
            switch(storeSlot)
            {
               case 0:
                  target = cupMenu;
                  resetUnlocks();
                  break;
               case 1:
                  target = modeMenu;
                  break;
               case 2:
                  target = modeMenu;
                  break;
               case 3:
                  System.out.println("In the wrong place somehow");
                  target = playMenu;
                  break;
               case 4:
                  System.out.println("In the right place");
                  target = playMenu;
                  break;
               default:
                  break;
            }

            PoolGame.clearProgress(1);
            CareerMenu.reset();
            updateModeButtons();
            System.out.println("Deleting store: " + storeSlot);
            GameApp.deleteStore(storeSlot);
            if(storeSlot == 1)
            {
               resetDifficultyMenu();
               this.openPage(difficultyMenu, true);
            }
            else if(storeSlot == 3)
            {
               this.openCareerTournament();
            }
            else if(storeSlot == 4)
            {
               this.showDialog(Text.get(139) + "", 29, 30, false);
            }
            else
            {
               this.openPage(target, true);
            }

            this.dropPage();
            restoreStoreSlot();
            return;
         }
         case 5:
            this.showMainMenu();
            restoreStoreSlot();
            return;
         // Id 10 goes back a page, 11 restarts the chosen mode and 12 reloads the menus.
         case 10:
            this.goBack(true);
            return;
         case 11:
            this.restart();
            return;
         case 12:
            GameApp.loadMenus();
            return;
         // Startup sound answer: 17 turns sound on and starts the menu track, 18 turns it off.
         // Both show the Get More Games message when active; otherwise the main menu opens.
         case 17:
            soundEnabled = true;
            Application.resetTextLayout();
            soundIcon.frame = soundEnabled ? 0 : 1;
            Sound.setEnabled(soundEnabled);
            Sound.play(0, 0, true, 0, 100);
            Sound.setVolume(0, Sound.volume);
            if(!this.showGetMoreGamesIfActive())
            {
               this.showMainMenu();
               return;
            }
            break;
         case 18:
            soundEnabled = false;
            soundIcon.frame = soundEnabled ? 0 : 1;
            Sound.setEnabled(soundEnabled);
            if(!this.showGetMoreGamesIfActive())
            {
               this.showMainMenu();
               return;
            }
            break;
         case 19:
            GameApp.showOpponents(opponentMenu);
            return;
         case 20:
            GameApp.setState(2);
            return;
         case 21:
            this.goBack(true);
            this.saveGame();
            return;
         case 22:
            return;
         case 23:
            GameApp.setState(2);
            BallSet.endGame(BallSet.winner);
            PoolGame.inProgress = false;
            restoreStoreSlot();
            return;
         case 24:
            GameApp.setState(2);
            restoreStoreSlot();
            return;
         // Opening the operator URL: sound is disabled and the current track is saved in
         // GameApp.musicTrack before stopping. In mode 1 a successful request quits through id 2.
         // A failed request shows the message when one is set, and an exception also quits.
         case 25:
         {
            Sound.setEnabled(false);
            urlOpened = true;
            GameApp.musicTrack = Sound.getCurrentTrack();
            Sound.stop();
            try
            {
               System.out.println("Attempting to connect to: " + operatorUrl);
               if(openUrl(operatorUrl))
               {
                  if(gmgMode == 1)
                  {
                     System.out.println("Connected OK, quitting...");
                     this.onDialogResult(2);
                  }
               }
               else if(operatorMessage != null && operatorMessage.length() != 0)
               {
                  System.out.println("Failed to connect, showing error message...");
                  this.showGetMoreGamesMessage(false);
               }
            }
            catch(Exception e)
            {
               System.out.println("Exception reading app property: " + e);
               this.onDialogResult(2);
            }

            System.out.println("TOP");
            return;
         }
         case 26:
            this.showMainMenu();
            System.out.println("BOTTOM");
            return;
         // Starts trick shots with phase 6, lastResult 5 and trick shot set 3, then restarts.
         case 29:
            gameMode = 5;
            BallSet.phase = 6;
            PoolGame.lastResult = 5;
            BallSet.trickShotSet = 3;
            this.restart();
            return;
         case 30:
            return;
         case 31:
            this.openCareerTournament();
            return;
         case 32:
            return;
         // Id 33 marks the career complete, ends the game in progress and returns to the menus.
         case 33:
            BallSet.careerComplete = true;
            PoolGame.inProgress = false;
            restoreStoreSlot();
            GameApp.loadMenus();
            return;
         case 34:
            GameApp.setState(2);
            restoreStoreSlot();
            break;
         default:
            break;
      }
   }

   /**
    * Drives page transitions. Direction 0 animates every list item in, 2 animates every item
    * except the selected one, and 3 animates every item. The next stage is scheduled after 325,
    * the sum of the two timing arguments 75 and 250; whole text pages use 500, and other pages
    * move on at once.
    */
   public final void onTransition(int direction)
   {
      super.onTransition(direction);
      switch(direction)
      {
         case 0:
            if(currentPage instanceof ListMenu)
            {
               ListMenu menu;
               (menu = (ListMenu)currentPage).layout();
               for(int index = 0; index < menu.items.size(); ++index)
               {
                  animateItem((MenuItem)menu.items.elementAt(index), 17, 75, 250);
               }

               scheduleTransition(1, 325);
               return;
            }

            if(!(currentPage instanceof ScrollPage) && !(currentPage instanceof TextPanel))
            {
               if(currentPage != hiscoreTable)
               {
                  scheduleTransition(1, 0);
                  return;
               }

               // The hiscore table has no page animation; the break reaches the scheduleTransition
               // call at the end.
               break;
            }

            animatePage(currentPage, 24, 0, 500);
            scheduleTransition(1, 500);
            return;
         case 1:
            return;
         case 2:
            if(currentPage instanceof ListMenu)
            {
               ListMenu menu;
               (menu = (ListMenu)currentPage).layout();
               if(menu.selectedIndex <= menu.items.size() - menu.selectedIndex)
               {
                  menu.items.size();
               }

               for(int index = 0; index < menu.items.size(); ++index)
               {
                  MenuItem item = (MenuItem)menu.items.elementAt(index);
                  if(menu.selectedIndex != index)
                  {
                     animateItem(item, 33, 75, 250);
                  }
               }

               scheduleTransition(1, 325);
               return;
            }

            scheduleTransition(1, 0);
            return;
         case 3:
            if(currentPage instanceof ListMenu)
            {
               ListMenu menu;
               (menu = (ListMenu)currentPage).layout();
               for(int index = 0; index < menu.items.size(); ++index)
               {
                  animateItem((MenuItem)menu.items.elementAt(index), 33, 75, 250);
               }

               scheduleTransition(1, 325);
               return;
            }

            if(!(currentPage instanceof ScrollPage) && !(currentPage instanceof TextPanel))
            {
               break;
            }

            animatePage(currentPage, 40, 0, 500);
            scheduleTransition(1, 500);
            return;
         default:
            return;
      }

      scheduleTransition(1, 0);
   }

   public final void paint(Graphics graphics)
   {
      // Menu painting runs only in state 1 once the bar sprites are loaded; state 0 draws the
      // title and state 2 draws the current page.
      if(GameApp.state == 1 && barSprite != null)
      {
         if(this.backgroundLayers[0] != null)
         {
            if(this.backgroundImage != null)
            {
               graphics.drawImage(this.backgroundImage, 0, 0, 0);
            }
            else
            {
               // parallax layers swing back and forth
               this.scrollTimer += Application.frameDelta;
               int phase;
               // Triangle wave: scrollTimer / 32 is masked to 16 bits and doubled, and values
               // above 65536 are folded back, so the phase moves between 0 and 65536, that is 0 to
               // 1.0 with 16 fraction bits.
               if((phase = this.scrollTimer / 32 < 0 ? -(this.scrollTimer / 32) & 0xffff : (this.scrollTimer / 32 & 0xffff) << 1) > 65536)
               {
                  phase = 65536 - (phase - 65536);
               }

               // Layers are drawn from 3 down to 0, and each is shifted by the phase times its
               // extra width. Example: phase 32768 with a layer 480 wide on a 240-wide screen
               // gives an offset of 120, so that layer is drawn at x -120.
               for(int layer = 3; layer >= 0; --layer)
               {
                  int offset = phase * (this.backgroundLayers[layer].getWidth() - Device.width);
                  graphics.drawImage(this.backgroundLayers[layer], -(offset < 0 ? -(-offset >> 16) : offset >> 16), backgroundLayerY[layer], 20);
               }
            }
         }
         else if(this.backgroundImage != null)
         {
            graphics.drawImage(this.backgroundImage, 0, 0, 20);
         }
         else
         {
            // The clip is reset to the whole screen when Sprite.clipDirty is set, so the gradient
            // is not cut off.
            if(Sprite.clipDirty)
            {
               graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
               Sprite.clipDirty = false;
            }

            // vertical gradient mirrored around the screen centre
            for(int line = 0; line < Device.height >> 1; ++line)
            {
               graphics.setColor(ColorUtil.blend((int)(((long)(line < 0 ? -(-line << 16) : line << 16)
                     << 16) / (Device.height < 0 ? -(-Device.height << 16)
                     : Device.height << 16)), 26164, 202507));
               graphics.fillRect(0, (Device.height >> 1) - (line + 1), Device.width, 1);
               graphics.setColor(ColorUtil.blend((int)(((long)(line < 0 ? -(-line << 16) : line << 16)
                     << 16) / (Device.height < 0 ? -(-Device.height << 16)
                     : Device.height << 16)), 26164, 202507));
               graphics.fillRect(0, (Device.height >> 1) + line, Device.width, 1);
            }
         }

         // Highlight bars are drawn only under list menus, and the volume bar only in the options
         // menu.
         if(currentPage != null && currentPage instanceof ListMenu
               || currentPage == aboutPage || currentPage == howToPlayPage
               || currentPage == hiscoreTable || currentPage == rulesPage
               || currentPage == hintsPage || currentPage == creditsText)
         {
            if(currentPage instanceof ListMenu)
            {
               drawListHighlights(graphics, (ListMenu)currentPage);
            }

            if(currentPage == optionsMenu)
            {
               drawVolumeBar(graphics, volumeSlider);
            }
         }

         _gameMode.paint(graphics);
         // Frame of the stick hint sprite: 0 when the volume slider is selected, 2 for other
         // lists, 3 when a scroll page or the career info page has more text than fits, and -1 for
         // none.
         int hintFrame = -1;
         short barY = this.softKeySpacer.bounds.y;
         if(currentPage != null && currentPage instanceof ListMenu)
         {
            ListMenu menu;
            if((menu = (ListMenu)currentPage) == optionsMenu)
            {
               if(menu.getSelectedItem() == volumeSlider)
               {
                  hintFrame = 0;
               }
               else
               {
                  hintFrame = 2;
               }
            }
            else
            {
               hintFrame = 2;
            }
         }

         if(currentPage != null && (currentPage instanceof ScrollPage || currentPage == careerMenu))
         {
            ScrollPage page;
            if(currentPage == careerMenu)
            {
               page = CareerMenu.infoPage;
            }
            else
            {
               page = (ScrollPage)currentPage;
            }

            if(page.text.contentBounds.height > page.bounds.height)
            {
               hintFrame = 3;
            }
         }

         // Dialogs show one key when they have no cancel action and two when they do.
         if(currentPage == dialogPage)
         {
            if(dialogCancelAction == -1)
            {
               drawSoftKey(graphics, 0, Text.get(98) + "", barY, this.softKeyHeight, 0, 0);
            }
            else
            {
               drawSoftKey(graphics, 0, Text.get(101) + "", barY, this.softKeyHeight, 0, 0);
               drawSoftKey(graphics, 1, Text.get(102) + "", barY, this.softKeyHeight, 0, 1);
            }
         }
         else if(currentPage == careerMenu)
         {
            if(this.softKeys == 4)
            {
               drawSoftKey(graphics, 0, Text.get(98) + "", barY, this.softKeyHeight, 0, 0);
               drawSoftKey(graphics, 1, Text.get(99) + "", barY, this.softKeyHeight, 0, 2);
            }
            else
            {
               if((this.softKeys & 2) != 0)
               {
                  drawSoftKey(graphics, 0, Text.get(98) + "", barY, this.softKeyHeight, 0, 0);
               }

               if((this.softKeys & 1) != 0)
               {
                  drawSoftKey(graphics, 1, Text.get(99) + "", barY, this.softKeyHeight, 0, 2);
               }
            }
         }
         else if(currentPage == slotMenu)
         {
            if(retryPending)
            {
               drawSoftKey(graphics, 0, Text.get(98) + "", barY, this.softKeyHeight, 0, 0);
               drawSoftKey(graphics, 1, Text.get(103) + "", barY, this.softKeyHeight, 0, 2);
            }
            else
            {
               drawSoftKey(graphics, 0, Text.get(98) + "", barY, this.softKeyHeight, 0, 0);
               drawSoftKey(graphics, 1, Text.get(99) + "", barY, this.softKeyHeight, 0, 2);
            }
         }
         else
         {
            if((this.softKeys & 1) != 0)
            {
               drawSoftKey(graphics, 1, Text.get(99) + "", barY, this.softKeyHeight, 0, 2);
            }

            // The left soft key label is skipped when the stick sprite shows frame 0 or 3.
            if((this.softKeys & 2) != 0 && (hintFrame == -1 || hintFrame == 2))
            {
               drawSoftKey(graphics, 0, Text.get(100) + "", barY, this.softKeyHeight, 0, 0);
            }
         }

         if(hintFrame != -1 && stickSprite != null)
         {
            int centered;
            // The sprite is centred in the strip below the soft key bar and pushed up if it would
            // reach past the bottom of the screen.
            int y = (centered = barY + (Device.height - barY - stickSprite.getFrameHeight(hintFrame)) / 2)
                  < Device.height - stickSprite.getFrameHeight(hintFrame) ? centered : Device.height - stickSprite.getFrameHeight(hintFrame);
            stickSprite.drawFrame(graphics, hintFrame, (Device.width - stickSprite.getFrameWidth(hintFrame)) / 2, y);
         }

         return;
      }

      if(GameApp.state == 0)
      {
         // While blinkTimer is above 500 the prompt is drawn centred at scaled y 290; the return
         // skips the state 2 branch.
         super.paint(graphics);
         // blinking prompt on the title screen
         if(blinkTimer > 500)
         {
            short width = softKeyFont.stringWidth(Text.get(6) + "");
            softKeyFont.drawString(graphics, Text.get(6) + "", (Device.width - width) / 2, Device.scaleY(290), Device.textAnchor);
            return;
         }
      }
      else if(GameApp.state == 2)
      {
         currentPage.paint(graphics);
      }
   }

   /**
    * The track is 4 pixels high under the item, inset by a 16-unit scaled margin on each side, and
    * the fill is 2 pixels high inside it. Example: an item 200 wide with margin 16 at volume 60
    * gives a fill of (168 - 2) * 60 / 100 = 99. The fill colour depends on whether sound is on.
    */
   public static void drawVolumeBar(Graphics graphics, MenuItem item)
   {
      Rect bounds = item.bounds;
      if(Sprite.clipDirty)
      {
         graphics.setClip(0, 0, Device.width << 1, Device.height << 1);
         Sprite.clipDirty = false;
      }

      int margin = Device.scaleX(16);
      graphics.setColor(4144959);
      graphics.fillRect(bounds.x + margin, bounds.y + bounds.height, bounds.width - (margin << 1), 4);
      graphics.setColor(soundEnabled ? 11513775 : 7303023);
      int volume;
      // The volume is kept between 0 and 100 before use, so the fill never goes past the track.
      int level = (volume = Sound.volume) < 0 ? 0 : volume > 100 ? 100 : volume;
      graphics.fillRect(bounds.x + margin + 1, bounds.y + bounds.height + 1, (bounds.width - (margin << 1) - 2) * level / 100, 2);
   }

   /**
    * Draws highlight bars for every enabled, visible item, all positioned from the widest such
    * item so the bars line up. The selected item gets the bright bar and the animated ball;
    * disabled or hidden items get nothing.
    */
   public static void drawListHighlights(Graphics graphics, ListMenu menu)
   {
      int size = menu.items.size();
      short widest = 0;

      for(int index = 0; index < size; ++index)
      {
         MenuItem item;
         if((item = (MenuItem)menu.items.elementAt(index)).enabled && !item.hidden && item.bounds.width > widest)
         {
            widest = item.bounds.width;
         }
      }

      for(int index = 0; index < size; ++index)
      {
         MenuItem item;
         int x = (item = (MenuItem)menu.items.elementAt(index)).bounds.x + widest + menuBallSprite.getFrameWidth(0) / 2
               + Device.scaleX(10) - barDarkSprite.getFrameWidth(0);
         int y = item.bounds.y - (barDarkSprite.getFrameHeight(0) - item.bounds.height) / 2;
         if(item.enabled && !item.hidden)
         {
            if(index == menu.selectedIndex)
            {
               barBrightSprite.drawFrame(graphics, 0, x, y);
               menuBallSprite.drawFrame(graphics, ballFrame, item.bounds.x + widest + Device.scaleX(9),
                     item.bounds.y - (menuBallSprite.getFrameHeight(0) - item.bounds.height) / 2);
            }
            else
            {
               barDarkSprite.drawFrame(graphics, 0, x, y);
            }
         }
      }
   }

   /**
    * Writes three progress ints, the unlock flag and the volume; load must read them in this
    * order.
    */
   public static void save(DataOutputStream stream)
   {
      try
      {
         for(int index = 0; index < unlockProgress.length; ++index)
         {
            stream.writeInt(unlockProgress[index]);
         }

         stream.writeBoolean(levelsUnlocked);
         stream.writeInt(Sound.volume);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Reads the fields in the order save wrote them. soundEnabled is not stored, so the icon is set
    * from its current value. An exception part way through leaves the fields already read
    * overwritten.
    */
   public static void load(DataInputStream stream)
   {
      try
      {
         for(int index = 0; index < unlockProgress.length; ++index)
         {
            unlockProgress[index] = stream.readInt();
         }

         levelsUnlocked = stream.readBoolean();
         int volume = stream.readInt();
         if(soundIcon != null)
         {
            soundIcon.frame = soundEnabled ? 0 : 1;
         }

         Sound.setVolume(0, volume);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
}
