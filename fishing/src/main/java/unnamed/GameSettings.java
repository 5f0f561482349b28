/*
 * Runs the game's menu front end as a screen stack: it loads fonts and menu art, builds the shared
 * frame (menuTable) and the main, play, options, extras, records and language menus, and turns
 * menu choices and numbered dialog events into screen pushes, pops and game starts. Application
 * properties from the JAD can set up an optional operator link, shown as a menu entry or a message
 * dialog. Each frame, process scrolls text panels and the credits roll and loops the menu music,
 * and paintInternal draws the backdrop, item markers, frame and buttons. loadAssets must run
 * first, because every label needs the fonts it loads.
 */
package unnamed;

import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.GfxUtils;
import com.dorbeno.j2me.lib.gfx.ImageSequence;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiControl;
import com.dorbeno.j2me.lib.gui.image.IconImage;
import com.dorbeno.j2me.lib.gui.image.TextImage;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores each new object in the static instance field, while most menus, controls
 * and flags are static, so they are shared by every instance.
 */
public final class GameSettings extends ScreenStack
{
   /**
    * Set by the constructor so other classes can reach the live stack.
    */
   public static GameSettings instance;

   /**
    * Created in loadAssets. Each of these screens is built in its own try block, so a constructor
    * that throws leaves only that field null.
    */
   public PlayScreen    playScreen    = null;
   public ShopScreen shopScreen = null;
   public GameSequence  courseScreen  = null;
   /**
    * Replaced with a new object each time showLoading runs.
    */
   public WeighInScreen weighInScreen = null;

   /**
    * The mode picked in startCareer, confirmStart or confirmResume. handleEvent copies it into
    * gameMode for events 4, 7 and 9, so it must be set before those dialogs are answered.
    */
   private static int savedMode;

   // ***************************************
   // 	 	GAME SETTINGS
   public static boolean brandedBuild = false;

   //GetMoreGames in-game menu option and flags set from JAD
   public static GuiControl operatorEntry = new GuiControl(true);
   /**
    * 0 means no operator link. 1 and 2 add operatorEntry to the main menu, and only 1 quits after
    * a successful connect. 3 shows the message dialog from isOperatorMessageActive and
    * onOperatorEntry.
    */
   public static int operatorMode = 0;
   /**
    * Filled by loadOperatorStrings, which upper-cases the prompt, the message and the menu name;
    * the URL keeps its case.
    */
   public static String operatorUrl = null;
   public static String operatorPrompt = null;
   public static String operatorLogo = null;
   public static String operatorMessage = null;
   public static String operatorMenuName = null;
   /**
    * Characters where showOperatorMessage may break the URL onto a new line. findSeparator returns
    * the earliest match of any of them.
    */
   public String [] urlSeparators = { "/", "?", "." };

   public static int gameMode    = 0; // 0=freeplay, 1=career
   /**
    * 1 after New Game, 0 after Continue, and reset to -1 whenever setupButtons shows the main
    * menu.
    */
   public static int lastChoice  = -1;
   /**
    * Set by the startup sound question (events 17 and 18) and toggled in the options menu. It is
    * not written by saveState.
    */
   public static boolean soundOn = false;
   public static boolean vibrateOn = true;
   /**
    * Set by unlockCheats and cleared by lockCheats. It is stored first in the save record by
    * saveState.
    */
   public static boolean unlocked = false;

   // ***************************************

   public static CellLayout menuTable = new CellLayout(4);
   /**
    * Sized in loadAssets. Its clipRect.y0 is used as the top of the button area in drawOverlay and
    * as the target for the credits padding in buildCreditsRoll.
    */
   public GuiControl headerItem;

   // ***************************************
   //    	STANDARD MENUS
   public static MenuLayout mainMenu      = new MenuLayout();
   /**
    * Filled with the per-stage record entries, one for each hiscore level from 0 to 2.
    */
   public static MenuLayout moreGamesMenu  = new MenuLayout();
   /**
    * Filled in loadAssets. syncCheatItems runs before it is pushed, so the cheat entries follow
    * the current cheatsEnabled flag.
    */
   public static MenuLayout optionsMenu     = new MenuLayout();
   public static MenuLayout extrasMenu     = new MenuLayout();
   /**
    * Holds resume, new game and continue. resetPlayMenu unhides all three and selects the first
    * one before each push.
    */
   public static MenuLayout playMenu     = new MenuLayout();

   static
   {
      new MenuLayout();
      new MenuLayout();
   }

   //	 STAGE SCORECARDS
   public static CellLayout panelGrid     = new CellLayout(5);
   /**
    * The scorecard panels are rebuilt by setupStageList each time a stage record is opened.
    */
   private static TextLayout   titlePanel = new TextLayout();
   private static TextLayout   rankPanel  = new TextLayout();
   private static TextLayout   namePanel  = new TextLayout();
   private static TextLayout   scorePanel  = new TextLayout();
   private static TextLayout   barPanel  = new TextLayout();

   //    LANGUAGE
   private static MenuLayout    languageMenu  = new MenuLayout();
   /**
    * Opens languageMenu from the options menu. Its label is refreshed together with languageBack
    * in initMenus.
    */
   private static GuiControl languageEntry  = new GuiControl(languageMenu);
   private static GuiControl languageBack   = new GuiControl(false);
   /**
    * One entry per MultiLingual language, with the array index matching the id passed to
    * MultiLingual.setLanguage. Created in loadAssets before initMenus labels them.
    */
   private static GuiControl [] languageItems;

   //	 HELP / INFORMATION
   private static TextScrollLayout   helpInfo     = new TextScrollLayout();
   private static TextScrollLayout   instructionsInfo     = new TextScrollLayout();
   private static TextScrollLayout   creditsInfo      = new TextScrollLayout();
   /**
    * The credits roll. process scrolls it upward every frame and pops it once scroll reports no
    * further movement.
    */
   public static TextLayout  creditsPanel = new TextLayout();

   static
   {
      new GuiControl(false);
   }

   public static GuiControl playItem        = new GuiControl(true);
   private static GuiControl optionsItem    = new GuiControl(true);
   private static GuiControl extrasItem     = new GuiControl(true);
   private static GuiControl exitItem       = new GuiControl(true);
   public static GuiControl resumeItem      = new GuiControl(false);
   public static GuiControl newGameItem     = new GuiControl(true);
   public static GuiControl continueItem    = new GuiControl(true);
   public static GuiControl moreGamesItem    = new GuiControl(moreGamesMenu);
   public static GuiControl moreGamesHeader    = new GuiControl(false);
   /**
    * Created in loadAssets before initMenus, which reads each element to set its label.
    */
   public static GuiControl [] stageItems  = new GuiControl[3];

   private static GuiControl optionsHeader     = new GuiControl(false);

   private static TextImage soundLabel;
   /**
    * Frame 0 of gfxButtonIcons means on and frame 1 means off. initMenus replaces this object, so
    * the toggles always update the icon in the current layout.
    */
   private static IconImage soundIcon;
   public static GuiControl soundItem      = new GuiControl(true);

   private static TextImage vibrateLabel;
   private static IconImage vibrateIcon;
   public static GuiControl vibrateItem      = new GuiControl(true);

   /**
    * Hidden unless BaseScreen.cheatsEnabled. Selecting it calls lockCheats and shows a dialog.
    */
   private static GuiControl resetScoresItem      = new GuiControl(true);
   private static GuiControl unlockItem      = new GuiControl(true);

   private static GuiControl extrasHeader   = new GuiControl(false);
   private static GuiControl helpItem       = new GuiControl(helpInfo);
   private static GuiControl instructionsItem       = new GuiControl(instructionsInfo);
   private static GuiControl creditsItem       = new GuiControl(creditsPanel);
   private static GuiControl aboutItem       = new GuiControl(creditsInfo);

   /**
    * When set, it adds a section to the credits roll, and drawOverlay uses the string-92 label
    * instead of string 95 for the slot-0 button.
    */
   public static boolean finalUnlocked = false;
   /**
    * While false, the credits roll shows no buttons. It becomes true when the roll reaches its end
    * in process.
    */
   public static boolean creditsSeen = true;
   public static boolean bassUnlocked = false, fullGame = false, introSeen = false;

   // ***************************************
   // 	 DISPLAY ICONS & CONTROLS
   private static IconImage backIcon;
   public static ImageSet menuResources;
   /**
    * paintInternal draws the menu frame, markers and buttons only once barImage is loaded.
    * drawItemMarker alternates its frames by row.
    */
   public static ImageSequence barImage, stickImage, titleImage;
   /**
    * Filled from the four confetti sequences in menuResources by loadAssets.
    */
   public static ImageSequence [] confettiImages = new ImageSequence[4];

   static
   {
      int [] offsets = { 0, BaseScreen.getScaledY(287) };
   }

   // ***************************************
   // 	 BACKDROP PROPERTIES
   public Image [] backdropImages = new Image[2];

   /**
    * Copied into iLayoutFlags of every menu that setupButtons shows.
    */
   public int startLevel = 1;

   /**
    * Counts frame time and wraps back by 1000 once it passes 1000. paintInternal shows the intro
    * prompt only above 500, so the prompt blinks on a 1000-tick cycle, shown for about the upper
    * half of it.
    */
   private static int blinkClock = 0;

   /**
    * The number of paints left for the cheat banner. paintInternal lowers it by one each time it
    * draws the banner.
    */
   public static int cheatBannerTime = 0;

   /**
    * Grows by fp_deltatime on every paintBackdrop call. It drives the back-and-forth pan of the
    * backdrop layers.
    */
   private int backdropOffset = 0;


   //GetMoreGames code

   private void onOperatorEntry()
   {
      if (operatorMode == 1 || operatorMode == 2)
      {
         //Show extra prompt
         if (operatorPrompt != null && operatorPrompt != "")
         {
            // The dialog opens with an empty text. The prompt is then formatted into it, and
            // layout is needed after that text change.
            openConfirmDialog("", 25, 3, true);
            confirmDialog.clearText();
            confirmDialog.formatText(fontSmallTight, operatorPrompt);
            confirmDialog.layout();
         }
         else
         {
            //Open URL straight away
            handleEvent(25);
         }
      }
      else if (operatorMode == 3)
      {
         showOperatorMessage(false);
      }
   }

   /**
    * Sound is shut down before the platform request in every case. If the connect works, mode 1
    * quits through event 2 and mode 2 stays in the game. If it fails, the message dialog appears
    * only when a message exists. Any exception thrown here quits through event 2.
    */
   private void connectOperatorUrl()
   {
      SoundBank.shutdown();

      try
      {
         System.out.println("Attempting to connect to: " + operatorUrl);

         if (openUrl(operatorUrl))
         {
            //We connected OK
            if (operatorMode == 1)
            {
               System.out.println("Connected OK, quitting...");
               handleEvent(2);
            }
         }
         else
         {
            //Unable to connect - show message
            if (operatorMessage != null && operatorMessage != "")
            {
               System.out.println("Failed to connect, showing error message...");
               showOperatorMessage(false);
            }
         }
      }
      catch (Exception e)
      {
         System.out.println("Exception reading app property: " + e);
         handleEvent(2);
      }
   }

   /**
    * Operator-Mode is checked by looking for the substrings 0, 1, 2 and 3 in that order, so the
    * first one found wins. For example, "12" gives 1, and a value with none of these digits leaves
    * operatorMode as it is. GameLinkEnabled is read only when Operator-Mode is absent, and "TRUE",
    * "True" or "true" anywhere in it selects mode 2.
    */
   private void setupMoreGames()
   {
      //Read MIDlet properties
      String str;
      if ((str = ((MIDlet)Application.instance).getAppProperty("Operator-Mode")) != null)
      {
         //Switch on Operator-Mode
         if (str.indexOf("0") != -1)
         {
            //Disabled
            operatorMode = 0;
         }
         else if (str.indexOf("1") != -1)
         {
            //Use menu option
            operatorMode = 1;
         }
         else if (str.indexOf("2") != -1)
         {
            //Direct link
            operatorMode = 2;
         }
         else if (str.indexOf("3") != -1)
         {
            //Splash screen
            operatorMode = 3;
         }
      }
      else
      {
         //Check for GameLinkEnabled
         if ((str = ((MIDlet)Application.instance).getAppProperty("GameLinkEnabled")) != null)
         {
            if (str.indexOf("TRUE") != -1 || str.indexOf("True") != -1 || str.indexOf("true") != -1)
            {
               operatorMode = 2;
            }
         }
      }

      if (operatorMode != 0)
      {
         // The strings are loaded before the mode checks below because the menu entry needs
         // operatorMenuName and operatorUrl.
         loadOperatorStrings();

         //Read Operator-Logo
         operatorLogo = readOperatorProperty("Operator-Logo");
         if (operatorLogo == null)
         {
            operatorLogo = "gmg.png";
         }
         // In mode 3 the logo is loaded as backgroundImage. If it loads, isOperatorMessageActive
         // later returns false; if it fails, operatorLogo becomes null, which lets the text
         // message show instead.
         if (operatorMode == 3)
         {
            Application.waitForLogoTimeout();
            loadImage("/" + operatorLogo);
            if (backgroundImage == null)
            {
               //Unable to load image
               operatorLogo = null;
            }
         }

         //Need to set menu name and which launcher to create
         if (operatorMode == 1 || operatorMode == 2)
         {
            // The menu entry needs both a non-empty name and a non-empty URL, or the mode falls
            // back to 0. Because loadAssets calls this after adding aboutItem and before exitItem,
            // the entry lands just above exit.
            if (operatorMenuName != null && operatorUrl != null && 
                  operatorMenuName.length() > 0 && operatorUrl.length() > 0)
            {
               //Set menu name to Operator-Menu
               operatorEntry.controlImage = new TextImage(fontSmallTight, operatorMenuName);

               //Add menu entry
               mainMenu.addControl(operatorEntry);
            }
            else
            {
               //Unable to read Operator-Menu/Operator-URL
               System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
               operatorMode = 0;
            }
         }
      }
   }

   /**
    * Looks for each separator from start + 1 onward, so a separator at start itself is skipped,
    * and a call with start 0 never returns 0. For example, "A.B/C" from 0 finds "." at 1 and "/"
    * at 3 and returns 1. It returns -1 when none is found.
    */
   private int findSeparator(String url, int start)
   {
      int result = -1;
      for (int i=0; i<urlSeparators.length; i++)
      {
         int pos = url.indexOf(urlSeparators[i], start + 1);
         // Keeps the smallest position found so far, treating -1 as no result yet.
         if (pos != -1 && (pos < result || result == -1))
         {
            result = pos;
         }
      }

      return result;
   }

   /**
    * Turns each backslash, 'u' and four hex digits into the single char with that code and copies
    * every other char unchanged. A backslash with fewer than five chars after it is copied as is.
    * Bad hex makes parseInt throw, and readOperatorProperty catches that and returns null.
    */
   private String decodeEscapes(String str)
   {
      int n = 0;
      int length = str.length();
      StringBuffer sb = new StringBuffer();

      while (n < length)
      {
         char c = str.charAt(n);
         if (c == '\\' && n + 6 <= length && str.charAt(n+1) == 'u')
         {
            int value = Integer.parseInt(str.substring(n+2, n+6), 16);
            sb.append((char)value);
            n+=6;
         }
         else
         {
            sb.append(c);
            n++;
         }
      }

      return sb.toString();
   }

   /**
    * Tries the property under the name plus "-" plus the short language name, then the name plus
    * "-gn", then the bare name, and takes the first one found. With language "xx", Operator-URL is
    * looked up as Operator-URL-xx, then Operator-URL-gn, then Operator-URL. Any exception gives
    * null.
    */
   private String readOperatorProperty(String name)
   {
      try
      {
         String result = null;
         String locale = MultiLingual.getShortLanguageName();

         //Read [name]-[locale] property
         if ((result = ((MIDlet)Application.instance).getAppProperty(name + "-" + locale)) == null)
         {
            //Read [name]-gn, instead
            result = ((MIDlet)Application.instance).getAppProperty(name + "-gn");
         }

         if (result == null)
         {
            //Read [name], instead
            result = ((MIDlet)Application.instance).getAppProperty(name);
         }

         if (result == null)
         {
            //Not found
            return null;
         }

         //Decode the property
         return decodeEscapes(result);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Called from setupMoreGames and from initMenus, so a language change reloads the operator
    * strings for the new language. GameUrl and GameLinkName serve as fallbacks for the URL and the
    * menu name. Any exception is reported through Application.logError and leaves the fields read
    * so far.
    */
   private void loadOperatorStrings()
   {
      //Read Operator-URL
      try
      {
         operatorUrl = readOperatorProperty("Operator-URL");
         if (operatorUrl == null)
         {
            //Read GameUrl, instead
            operatorUrl = readOperatorProperty("GameUrl");
         }

         //Read Operator-Prompt
         operatorPrompt = readOperatorProperty("Operator-Prompt");
         //Ensure the message is in capitals
         if (operatorPrompt != null)
         {
            operatorPrompt = operatorPrompt.toUpperCase();
         }

         //Read Operator-Message
         operatorMessage = readOperatorProperty("Operator-Message");
         //Ensure the message is in capitals
         if (operatorMessage != null)
         {
            operatorMessage = operatorMessage.toUpperCase();
         }

         //Read Operator-Menu
         operatorMenuName = readOperatorProperty("Operator-Menu");
         if (operatorMenuName == null)
         {
            //Read GameLinkName, instead
            operatorMenuName = readOperatorProperty("GameLinkName");
         }
         //Ensure the menu name is in capitals
         if (operatorMenuName != null)
         {
            operatorMenuName = operatorMenuName.toUpperCase();
         }

         // Skipped while the entry has no label yet, which is the case on the initMenus call that
         // loadAssets makes before setupMoreGames labels it.
         if (operatorEntry.controlImage != null)
         {
            //Update label to match locale
            operatorEntry.controlImage = new TextImage(fontSmallTight, operatorMenuName);
         }
      }
      catch (Exception e)
      {
         Application.logError(4);
      }
   }

   /**
    * This shows operatorMessage followed by the URL in upper case, wrapped to the screen width
    * less 16 logical pixels. A null operatorUrl shows the message alone. With yesButton set, the
    * yes command is 26, which goes to the main menu. Otherwise it is 3.
    */
   private void showOperatorMessage(boolean yesButton)
   {
      try
      {
         //Wrap the URL onto new lines
         String text = operatorUrl == null ? null : operatorUrl.toUpperCase();
         String str = "";

         // Each pass either splits off one line that fits, ending at a separator, or appends the
         // rest as the last line and ends the loop.
         while (text != null)
         {
            //Find length of next line
            int nextBreak = findSeparator(text, 0);
            int prev = -1;

            // Moves forward to the furthest separator whose prefix is still narrower than the
            // usable width. prev keeps the last separator that fitted.
            while (nextBreak != -1 && fontSmall.getTextWidth(text.substring(0, nextBreak)) < BaseScreen.displayWidth - BaseScreen.getScaledX(16))
            {
               //Go to next point
               prev = nextBreak;
               nextBreak = findSeparator(text, nextBreak);
            }

            // A break happens only when the whole remainder is too wide and at least one fitting
            // separator was found. If no separator fits, prev stays -1 and the remainder becomes
            // the last line even if it is too wide.
            if (prev != -1 && fontSmall.getTextWidth(text) > BaseScreen.displayWidth - BaseScreen.getScaledX(16))
            {
               //Break the line at the last point we found
               str += text.substring(0, prev + 1) + " ";
               text = text.substring(prev + 1, text.length());
            }
            else
            {
               //This is the final line
               str += text;
               text = null;
            }
         }

         //Show the dialog
         int yesCommand = yesButton ? 26 : 3;
         openConfirmDialog(operatorMessage + "\n\n" + str, yesCommand, -1, true);
      }
      catch (Exception e)
      {
         //Do nothing
      }
   }

   /**
    * Called after the startup sound question. It returns true only in mode 3 when no logo was set
    * or loaded and a message exists; in that case the dialog's yes event 26 opens the main menu
    * later. A missing message turns the mode off.
    */
   private boolean isOperatorMessageActive()
   {
      if (operatorMode == 3 && (operatorLogo == null || operatorLogo == ""))
      {
         //Operator-Message is active
         if (operatorMessage != null && operatorMessage != "")
         {
            System.out.println("GetMoreGames: showing screen");
            showOperatorMessage(true);
            return true;
         }
         else
         {
            System.out.println("GetMoreGames: error reading Operator-Message from JAD");
            operatorMode = 0;
         }
      }

      System.out.println("GetMoreGames: Message not active");
      System.out.println("gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo);
      return false;
   }

   /**
    * Any exception, including ConnectionNotFoundException, is printed and gives false. A call that
    * throws nothing counts as success.
    */
   public final static boolean openUrl(String url)
   {
      try
      {
         ((MIDlet)Application.instance).platformRequest(url);

         // no exception, we assume the platform order worked
         return true;
      }
      catch (ConnectionNotFoundException e)
      {
         System.out.println(e.toString());
      }
      catch (Exception e)
      {
         // Some other platform error
         System.out.println(e.toString());
      }
      return false;
   }


   public GameSettings()
   {
      instance = this;
   }

   // ********************************************************
   // ********************************************************

   public final void openPlay(boolean allowCheck)
   {
      Application.gc();
      popScreen(false);
      if (allowCheck)
      {
         PlayScreen.firstRun = true;
      }
      else
      {
         PlayScreen.firstRun = false;
      }
      pushScreen(playScreen, false);
   }

   /**
    * Starts the level on the game screen before pushing it. Outside career mode (gameMode != 1)
    * the time limit is set to 10 * 60000 = 600000.
    */
   public final void openGame(int levelIndex)
   {
      Application.gc();
      GameApp.gameScreen.startGame(levelIndex);
      if (gameMode != 1)
      {
         GameLogic.timeLeft = 10 * 60000;
      }

      pushScreen(GameApp.gameScreen, false);
   }

   /**
    * Forces free play. onStart must run before selectLevel, and the screen is pushed only after
    * the level is chosen.
    */
   public final void openLevel(int levelIndex)
   {
      Application.gc();

      gameMode = 0;

      GameApp.gameScreen.onStart();
      GameApp.gameScreen.selectLevel(levelIndex);
      pushScreen(GameApp.gameScreen, false);
   }

   /**
    * Same as openLevel, but it calls selectLevelAndStart instead of selectLevel.
    */
   public final void openLevelAndStart(int levelIndex)
   {
      Application.gc();

      gameMode = 0;

      GameApp.gameScreen.onStart();
      GameApp.gameScreen.selectLevelAndStart(levelIndex);
      pushScreen(GameApp.gameScreen, false);
   }

   /**
    * Order matters here. The fonts come first because every TextImage built later needs them.
    * stageItems and languageItems are created before initMenus, which reads them. The menus are
    * filled only after initMenus has labelled their controls, and setupMoreGames runs between the
    * about entry and the exit entry so that an operator entry sits before exit.
    */
   public final void loadAssets()
   {
      int i;

      ImageSet res = new ImageSet("/smallfont.is", true);
      fontSmall = new BitmapFont(res, "smallfont");

      res = new ImageSet("/mediumfont.is", true);
      // The medium font is optional. Without it, font is the small font itself, so the spacing
      // lines below set the same object twice.
      if (res.getImageSequence("mediumfont") != null)
      {
         font = new BitmapFont(res, "mediumfont");
         font.iOffsetLeft = 0;
         font.iOffsetTop = 0;
      }
      else
      {
         font = fontSmall;
      }

      font.iSpacing = 0;
      fontSmall.iSpacing = 0;

      // A copy of the small font whose spacing is -1, used for tight labels such as the operator
      // strings and the intro prompt.
      fontSmallTight = new BitmapFont(fontSmall);
      fontSmallTight.iSpacing = -1;

      // create main menu logo
      String str;
      if ((str = ((MIDlet)Application.instance).getAppProperty("Bundle-img")) != null)
      {
         // A case-insensitive match of the first three chars. A Bundle-img of "FLW..." selects the
         // branded title art here and in resetBackground.
         brandedBuild = str.regionMatches(true, 0, "flw", 0, "flw".length());
      }
      else
      {
         brandedBuild = false;
      }
      if (brandedBuild)
      {
         titleImage = ImageSequence.createFromImage("/menu-title_00.png");
      }
      else
      {
         titleImage = ImageSequence.createFromImage("/menu-title-unbranded_00.png");
      }

      menuResources = new ImageSet("/menu.is", true);

      gfxButtonIcons         = menuResources.getImageSequence("button-icon");

      stickImage      = menuResources.getImageSequence("stick");
      barImage        = menuResources.getImageSequence("bar");

      confettiImages[0] = menuResources.getImageSequence("confetti-1");
      confettiImages[1] = menuResources.getImageSequence("confetti-2");
      confettiImages[2] = menuResources.getImageSequence("confetti-3");
      confettiImages[3] = menuResources.getImageSequence("confetti-4");

      Application.waitForLogoTimeout();

      backIcon = new IconImage(titleImage, 0);

      headerItem = new GuiControl(false);
      // Takes the larger of the tight font height and the height of button-icon frame 2. For
      // example, 10 and 12 give 12.
      headerItem.clipRect.h = ((fontSmallTight.getFontHeight() > gfxButtonIcons.getRectHeight(2)) ? fontSmallTight.getFontHeight() : gfxButtonIcons.getRectHeight(2));

      // Row 0 holds backIcon and row 3 holds headerItem. setupButtons later places the current
      // scene in cell (2, 0).
      menuTable.controlHandler = this;
      menuTable.setRow(0, 1, -1, 0);
      menuTable.setRow(1, 1, 1, 0);
      menuTable.setRow(2, 1, 6, 0);
      menuTable.setRow(3, 1, -1, 0);
      menuTable.setCell(0, 0, backIcon, 1, 3);
      menuTable.setCell(3, 0, headerItem, 1, 0);

      try
      {
         // Each screen constructor has its own try block, so a failure prints a stack trace and
         // leaves only that field null.
         playScreen      = new PlayScreen();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      try
      {
         shopScreen   = new ShopScreen();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      try
      {
         courseScreen    = new GameSequence();
         courseScreen.clipRect.y0 = 0;
         // Ends the course screen above the button bar, at the display height minus
         // menuButtonHeight.
         courseScreen.clipRect.h = (short)(BaseScreen.displayHeight - menuButtonHeight);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      languageItems = new GuiControl[MultiLingual.languages];
      for (int l=0; l<MultiLingual.languages; l++)
      {
         languageItems[l] = new GuiControl(true);
      }
      
      for (i=0; i<3; i++)
      {
         stageItems[i] = new GuiControl(true);
      }
      
      titlePanel.iLayoutFlags = 257;
      
      rankPanel.iLayoutFlags = 257;
      namePanel.iLayoutFlags = 257;
      scorePanel.iLayoutFlags = 257;
      barPanel.iLayoutFlags = 257;

      titlePanel.layout();

      // The title goes in row 1 and the rank, name and score columns in row 3, built from the
      // panels that setupStageList fills.
      panelGrid.setRow(0, 1, 1, 0);
      panelGrid.setRow(1, 1, -1, 0);
      panelGrid.setRow(2, 1, 1, 0);
      panelGrid.setRow(3, 4, -1, 0);
      panelGrid.setRow(4, 1, 1, 0);
      panelGrid.setCell(1, 0, titlePanel, -1, 3);
      panelGrid.setCell(3, 0, rankPanel, 1, 0);
      panelGrid.setCell(3, 1, namePanel, 4, 0);
      panelGrid.setCell(3, 2, scorePanel, 4, 0);
      panelGrid.setCell(3, 3, null, 0, 0);

      initMenus();

      mainMenu.addControl(playItem);
      mainMenu.addControl(moreGamesItem);
      mainMenu.addControl(optionsItem);
      mainMenu.addControl(extrasItem);
      mainMenu.addControl(aboutItem);
      //GetMoreGames code
      try
      {
         // Caught here so that an error in the operator setup still lets exitItem be added below.
         setupMoreGames();
      }
      catch (Exception e)
      {
         System.out.println("Exception in setupGetMoreGames()");
      }
      mainMenu.addControl(exitItem);

      playMenu.addControl(resumeItem);
      playMenu.addControl(newGameItem);
      playMenu.addControl(continueItem);

      moreGamesMenu.addControl(moreGamesHeader);
      for (i=0; i<3; i++)
      {
         moreGamesMenu.addControl(stageItems[i]);
      }

      optionsMenu.addControl(optionsHeader);
      optionsMenu.addControl(soundItem);
      optionsMenu.addControl(vibrateItem);
      optionsMenu.addControl(unlockItem);
      optionsMenu.addControl(resetScoresItem);
      optionsMenu.addControl(languageEntry);

      languageMenu.addControl(languageBack);
      for (i=0; i<MultiLingual.languages; i++)
      {
         languageMenu.addControl(languageItems[i]);
      }

      extrasMenu.addControl(extrasHeader);
      extrasMenu.addControl(helpItem);
      extrasMenu.addControl(instructionsItem);
      extrasMenu.addControl(creditsItem);
   }

   /**
    * Rebuilds every menu label from the current language, so it must run after
    * MultiLingual.setLanguage when the language changes. It needs the fonts and gfxButtonIcons
    * from loadAssets. The sound and vibrate entries each become a one-row CellLayout of a label
    * and a new on/off icon whose frame follows the current flag.
    */
   public final void initMenus()
   {
      int i;

      //GetMoreGames code
      loadOperatorStrings();

      playItem.controlImage = new TextImage(fontSmall, MultiLingual.get(14) + "");
      moreGamesItem.controlImage = new TextImage(fontSmall, MultiLingual.get(15) + "");
      optionsItem.controlImage = new TextImage(fontSmall, MultiLingual.get(16) + "");
      extrasItem.controlImage = new TextImage(fontSmall, MultiLingual.get(17) + "");
      exitItem.controlImage = new TextImage(fontSmall, MultiLingual.get(18) + "");

      resumeItem.controlImage = new TextImage(font, MultiLingual.get(30) + "");
      newGameItem.controlImage = new TextImage(fontSmall, MultiLingual.get(31) + "");
      continueItem.controlImage = new TextImage(fontSmall, MultiLingual.get(32) + "");

      MenuLayout menu = null;

      moreGamesHeader.controlImage = new TextImage(font, MultiLingual.get(20) + "");

      // Labels come from getStageTitle, which has text only for stages 0 to 2.
      for (i=0; i<3; i++)
      {
         stageItems[i].controlImage = new TextImage(fontSmall, getStageTitle(i));
      }
      
      for (i=0; i<MultiLingual.languages; i++)
      {
         languageItems[i].controlImage = new TextImage(fontSmall, MultiLingual.languageLongName[i]);
      }
      
      languageBack.controlImage = new TextImage(font, MultiLingual.get(42) + "");
      languageEntry.controlImage = new TextImage(fontSmall, MultiLingual.get(42) + "");
      optionsHeader.controlImage = new TextImage(font, MultiLingual.get(16) + "");

      new TextImage(fontSmall, " " + MultiLingual.get(39) + " ");
      soundLabel        = new TextImage(fontSmall, MultiLingual.get(40) + " ");

      soundIcon = new IconImage(gfxButtonIcons, (soundOn ? 0 : 1));
      CellLayout layout = new CellLayout(1);
      layout.setRow(0, 2, -1, 0);
      layout.setCell(0, 0, soundLabel, -1, 2);
      layout.setCell(0, 1, soundIcon, -1, 2);
      layout.layout();
      // The entry's image is the whole label-and-icon layout. Changing soundIcon.image later
      // changes what this entry draws.
      soundItem.controlImage = layout;

      vibrateLabel      = new TextImage(fontSmall, MultiLingual.get(41) + " ");
      vibrateIcon = new IconImage(gfxButtonIcons, (vibrateOn ? 0 : 1));
      layout = new CellLayout(1);
      layout.setRow(0, 2, -1, 0);
      layout.setCell(0, 0, vibrateLabel, -1, 2);
      layout.setCell(0, 1, vibrateIcon, -1, 2);
      layout.layout();
      vibrateItem.controlImage = layout;

      // These cheat labels are fixed text and are not translated.
      resetScoresItem.controlImage   = new TextImage(fontSmall, "CHEAT: RESET HISCORES");
      unlockItem.controlImage        = new TextImage(fontSmall, "CHEAT: UNLOCK ALL");

      extrasHeader.controlImage       = new TextImage(font, MultiLingual.get(17) + "");
      helpItem.controlImage         = new TextImage(fontSmall, MultiLingual.get(43) + "");
      aboutItem.controlImage          = new TextImage(fontSmall, MultiLingual.get(47) + "");

      helpInfo.textLayout.iLayoutFlags = 1;
      instructionsInfo.textLayout.iLayoutFlags = 1;

      instructionsItem.controlImage   = new TextImage(fontSmall, MultiLingual.get(44) + "");
      creditsItem.controlImage        = new TextImage(fontSmall, MultiLingual.get(46) + "");

      creditsPanel.iLayoutFlags = 1;
      creditsInfo.textLayout.iLayoutFlags = 1;
   }

   /**
    * Rebuilt each time setupButtons shows creditsInfo. The version line is "V" followed by the
    * MIDlet-Version application property.
    */
   public final void buildCredits()
   {
      Application.gc();

      creditsInfo.textLayout.clearText();

      creditsInfo.textLayout.formatText(font, MultiLingual.get(60) + "");
      creditsInfo.textLayout.formatText(fontSmall, MultiLingual.get(61) + "V" + ((MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
      creditsInfo.textLayout.formatText(fontSmall, MultiLingual.get(62) + "\n\n");
      creditsInfo.textLayout.formatText(fontSmall, MultiLingual.get(64) + "\n\n");
      creditsInfo.textLayout.formatText(fontSmall, "WWW.BASSTOUR.EXAMPLE\n\n");
   }

   /**
    * Rebuilt each time setupButtons shows helpInfo, starting from a cleared text each time.
    */
   public final void buildHelp()
   {
      Application.gc();

      helpInfo.textLayout.clearText();

      helpInfo.textLayout.formatText(font, MultiLingual.get(43) + "\n\n");
      helpInfo.textLayout.formatText(fontSmall, MultiLingual.get(52) + "\n");
      helpInfo.textLayout.formatText(fontSmall, MultiLingual.get(51) + "\n");
      helpInfo.textLayout.formatText(fontSmall, MultiLingual.get(53) + "\n");
   }

   /**
    * Rebuilt each time setupButtons shows instructionsInfo. Its heading is wrapped in newlines,
    * unlike the help heading.
    */
   public final void buildInstructions()
   {
      Application.gc();

      instructionsInfo.textLayout.clearText();

      instructionsInfo.textLayout.formatText(font, "\n" + MultiLingual.get(44) + "\n");
      instructionsInfo.textLayout.formatText(fontSmall, MultiLingual.get(54) + "");
      instructionsInfo.textLayout.formatText(fontSmall, MultiLingual.get(55) + "");
      instructionsInfo.textLayout.formatText(fontSmall, MultiLingual.get(56) + "");
      instructionsInfo.textLayout.formatText(fontSmall, MultiLingual.get(57) + "");
      instructionsInfo.textLayout.formatText(fontSmall, MultiLingual.get(58) + "");
      instructionsInfo.textLayout.formatText(fontSmall, MultiLingual.get(59) + "");
   }

   /**
    * Builds the credits roll text. The trailing padding has one newline for each font height
    * needed to cover the gap from the bottom of the title image to headerItem's top, rounded up.
    * For example, a gap of 50 with a 12-pixel font goes 50, 38, 26, 14, 2, -10 and adds five
    * newlines.
    */
   public final void buildCreditsRoll()
   {
      Application.gc();

      String padding = "";
      int h = headerItem.clipRect.y0 - titleImage.getRectHeight(0);
      while (h > 0)
      {
         h -= font.getFontHeight();
         padding += "\n";
      }

      creditsPanel.clearText();

      // The leading blank lines place the first credits below the visible area, so the roll starts
      // empty.
      creditsPanel.formatText(font,  "\n\n\n\n\n\n\n\n\n\n\n");

      creditsPanel.formatText(fontSmall,  "***\n\n");
      creditsPanel.formatText(font,  MultiLingual.get(65) + "");
      creditsPanel.formatText(fontSmall,  "\n\n***\n\n\n");

      creditsPanel.formatText(fontSmall, MultiLingual.get(66) + "");
      creditsPanel.formatText(fontSmall, "\n\n\n***\n\n\n");

      // This block appears only after the final unlock.
      if (finalUnlocked)
      {
         creditsPanel.formatText(fontSmall, MultiLingual.get(67) + "\n\n");
      }

      creditsPanel.formatText(font,  MultiLingual.get(46) + "\n\n\n\n");

      creditsPanel.formatText(fontSmall, "***\n\n");
      creditsPanel.formatText(font, "NORTHWIND GAMES");
      creditsPanel.formatText(fontSmall, "\n\n***\n\n\n");

      creditsPanel.formatText(fontSmall, MultiLingual.get(68) + "\n\n");
      creditsPanel.formatText(font, "ALEX CARTER\nSAM MORGAN\nJORDAN BLAKE\n\n");

      creditsPanel.formatText(fontSmall, MultiLingual.get(69) + "\n\n");
      creditsPanel.formatText(font, "CAPT. SKETCHPAD\n\n");

      creditsPanel.formatText(fontSmall, MultiLingual.get(71) + "\n\n");
      creditsPanel.formatText(font, "CHRIS DALE\n");

      creditsPanel.formatText(fontSmall, "\n\n\n***\n\n");
      creditsPanel.formatText(font, "BLUEPINE STUDIOS");
      creditsPanel.formatText(fontSmall, "\n\n***\n\n\n");

      creditsPanel.formatText(font, "TAYLOR REED\nCASEY HOLT\n");

      creditsPanel.formatText(fontSmall, "\n" + MultiLingual.get(72) + "\n\n");
      creditsPanel.formatText(font, "PAT LANE\nR SINGH\nROBIN SHAW\n\n");

      creditsPanel.formatText(fontSmall, MultiLingual.get(73) + "\n\n");
      creditsPanel.formatText(font, "DREW HALL\nMORGAN WEST\nKAI BROOKS\nRILEY STONE\nQUINN HART\nAVERY LANG\n\n");

      creditsPanel.formatText(font, padding);
   }

   /**
    * Runs just before the options menu is pushed, so the cheat entries match
    * BaseScreen.cheatsEnabled at that moment.
    */
   private void syncCheatItems()
   {
      resetScoresItem.hidden = !BaseScreen.cheatsEnabled;
      unlockItem.hidden = !BaseScreen.cheatsEnabled;
   }

   private void resetPlayMenu()
   {
      resumeItem.hidden = false;
      newGameItem.hidden = false;
      continueItem.hidden = false;

      playMenu.iSelected = 0;
      playMenu.layout();
   }

   /**
    * Only modes 0 and 1 have text; any other mode gives an empty string.
    */
   private static String getRankLabel(int mode)
   {
      switch (mode)
      {
         case 0:
            return MultiLingual.get(76) + "";
         case 1:
            return MultiLingual.get(77) + "";
         default:
            return "";
      }
   }

   /**
    * Only modes 0 and 1 have text. It is used with gameMode in the start and resume dialogs.
    */
   private static String getModeLabel(int mode)
   {
      switch (mode)
      {
         case 0:
            return MultiLingual.get(74) + "";
         case 1:
            return MultiLingual.get(75) + "";
         default:
            return "";
      }
   }

   /**
    * Stages 0, 1 and 2 each map to a string; other values give an empty string.
    */
   public final static String getStageTitle(int stage)
   {
      switch (stage)
      {
         case 0:
            return MultiLingual.get(21) + "";
         case 1:
            return MultiLingual.get(22) + "";
         case 2:
            return MultiLingual.get(301) + "";
         default:
            return "";
      }
   }

   /**
    * Adds thousands commas by splitting value into groups of three digits. For 1234567 the groups
    * are 567, 234 and 1, and the result is "1,234,567". The lowest group is zero-padded whenever a
    * higher group exists, so 1005 gives "1,005". The middle group is padded only when there are
    * millions, so 45000 gives "45,000" and 1002003 gives "1,002,003".
    */
   public final static String formatNumber(int value)
   {
      int ones = value % 1000;
      int thousands = (value / 1000) % 1000;
      int millions = value / 1000000;

      String str = ones + "";
      if (thousands + millions > 0)
      {
         str = Application.formatNumber(ones, 3, '0');
      }
      if (thousands + millions > 0)
      {
         str = ((millions > 0) ? Application.formatNumber(thousands, 3, '0') : (thousands + "")) + "," + str;
      }
      if (millions > 0)
      {
         str = millions + "," + str;
      }

      return str;
   }

   /**
    * This gives a short form with a trailing space. For example, 2345678 becomes "2.3M " and
    * 150000 becomes "150K ". From 100000 on the K form is used.
    */
   public final static String formatShortValue(int value)
   {
      int thousands = (value / 1000) % 1000;
      int millions = value / 1000000;
      String decimal = "";

      String str = "";
      if (millions > 0)
      {
            // One decimal digit is added only when the thousands part is at least 100, so 1050000
            // gives "1M " without a decimal.
            str = millions + ((thousands > 99) ? ("." + (thousands / 100)) : "") + "M ";
      }
      else if (thousands >= 100)
      {
         str = thousands + "K ";
      }
      else
      {
         // Below 100000 this falls back to formatNumber, which adds no trailing space. For
         // example, 99999 gives "99,999".
         str = formatNumber(value);
      }

      return str;
   }

   /**
    * Splits value into value >> 4 and its low four bits, each followed by a localized unit string.
    * For example, 37 gives 2 and 5.
    */
   public final static String formatLbOz(int value)
   {
      return (value >> 4) + " " + MultiLingual.get(194) + " " + (value & 0xF) + " " + MultiLingual.get(195) + "";
   }

   /**
    * Fills the record columns for one stage. Level 2 shows scores in the short form, rounded down
    * to a multiple of 10 (12345 shows as "12,340"). The other levels show formatLbOz, and level 1
    * also adds a label from FishingGame.weightClass for results 0 to 5; any other result adds no
    * line. The column widths are set to one and a half times the small font height before any text
    * is added.
    */
   public final void setupStageList(int level)
   {
      int i;

      rankPanel.clipRect.w = namePanel.clipRect.w = scorePanel.clipRect.w = barPanel.clipRect.w = (short)(fontSmall.getFontHeight() * 3 / 2);
      rankPanel.clearText();
      namePanel.clearText();
      scorePanel.clearText();
      barPanel.clearText();

      titlePanel.clearText();
      titlePanel.formatText(font, getStageTitle(level));
      titlePanel.layout();

      String scores = "";
      String names = "";
      String bars = "";

      int score;
      for (i=0; i<GameApp.hiScoreTable.getCount(level); i++)
      {
         names += GameApp.hiScoreTable.getName(level, i) + "\n";
         if (level == 2)
         {
            int s = GameApp.hiScoreTable.getScore(level, i);
            scores += formatShortValue(s - (s % 10)) + "\n";
         }
         else
         {
            score = GameApp.hiScoreTable.getScore(level, i);
            scores += formatLbOz(score) + "\n";

            if (level == 1)
            {
               switch (FishingGame.weightClass(score))
               {
                  case 0:
                     bars += "" + MultiLingual.get(24) + "\n";
                     break;
                  case 1:
                     bars += "" + MultiLingual.get(25) + "\n";
                     break;
                  case 2:
                     bars += "" + MultiLingual.get(26) + "\n";
                     break;
                  case 3:
                     bars += "" + MultiLingual.get(27) + "\n";
                     break;
                  case 4:
                     bars += "" + MultiLingual.get(28) + "\n";
                     break;
                  case 5:
                     bars += "$menu.records.fish.kempy$\n";
                     break;
               }
            }
         }
      }

      BitmapFont font = fontSmall;
      // The rank column always lists 1 to 5, whatever hiScoreTable.getCount returns.
      rankPanel.formatText(font, "1\n2\n3\n4\n5");
      scorePanel.formatText(font, scores);
      namePanel.formatText(font, names);
      barPanel.formatText(font, bars);

      rankPanel.layout();
      namePanel.layout();
      scorePanel.layout();
      barPanel.layout();

      // The grid is laid out last, after every column has been laid out with its new text.
      panelGrid.layout();
   }

   /**
    * Builds a new WeighInScreen on every call and drops the reference to the old one first. The
    * screen is then pushed with the flag set to true.
    */
   public final void showLoading()
   {
      if (weighInScreen != null)
      {
         weighInScreen = null;
      }

      try
      {
         weighInScreen = new WeighInScreen();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      pushScreen(weighInScreen, true);
   }

   /**
    * Drops the current background before loading the title image, with gc calls around the drop,
    * so the old and new images are not both referenced. menuButtons is set to 4, which makes
    * process pop the screen on a key press.
    */
   public final void resetBackground()
   {
      Application.waitForLogoTimeout();
      Application.gc();

      backgroundImage = null;

      Application.gc();
      if (brandedBuild)
      {
         loadImage("/title.png");
      }
      else
      {
         loadImage("/title-unbranded.png");
      }

      colBackground = -1;

      menuButtons = 4;
      HitArea.panels = new HitArea[2];
   }

   /**
    * Loads the numbered backdrop layers only once. If the first layer is still missing afterwards,
    * it loads the single fallback image into backgroundImage instead.
    */
   public final void loadBackdrops()
   {
      if (backdropImages[0] == null)
      {
         for (int i=0; i<backdropImages.length; i++)
         {
            backdropImages[i] = ImageSet.loadImage("/menu-bg_" + i + ".png");
         }
      }
      if (backdropImages[0] == null)
      {
         loadImage("/menu-bg.png");
      }
   }

   /**
    * Opens the main menu and sets the background colour to 0.
    */
   public final void open()
   {
      open(mainMenu);
      colBackground = 0x000000;
   }

   public final static void lockCheats()
   {
      unlocked = false;
   }

   public final static void unlockCheats()
   {
      unlocked = true;
      // Also clears the play-screen zones after unlocking.
      PlayScreen.clearZones();
   }

   /**
    * Sets the flags of rows 0 and 1 back to 0 and 2, then lays the table out again.
    */
   public final void resetMenuTable()
   {
      menuTable.setRowFlags(0, 0, 0);
      menuTable.setRowFlags(1, 2, 0);
      menuTable.layout();
   }

   /** Touches on the fishing screen, the lake map and the shop go to their own handlers; a tap elsewhere (the shop, the pause menu) is fire. */
   protected void pointerPressed(int x, int y)
   {
      super.pointerPressed(x, y);
      if (currentContainer == GameApp.gameScreen) GameLogic.onPointerPressed(x, y);
      else if (currentContainer == playScreen) PlayScreen.onTouchPressed(x, y);
      else if (currentContainer == shopScreen) ShopScreen.handleTouch(x, y);
   }

   /**
    * Sends drags to the same three screens as presses, after the base class has handled them.
    */
   protected void pointerDragged(int x, int y)
   {
      super.pointerDragged(x, y);
      if (currentContainer == GameApp.gameScreen) GameLogic.onPointerDragged(x, y);
      else if (currentContainer == playScreen) PlayScreen.onTouchDragged(x, y);
      else if (currentContainer == shopScreen) ShopScreen.forwardDrag(x, y);
   }

   protected void pointerReleased(int x, int y)
   {
      // The game screen handles the release itself unless GameLogic has an active menu showing. In
      // that case the release falls through to the menu handling below.
      if (currentContainer == GameApp.gameScreen && !(GameLogic.activeMenu != null && GameLogic.isActive())) GameLogic.onPointerReleased(x, y);
      else if (currentContainer == playScreen) PlayScreen.onTouchReleased(x, y);
      else
      {
         // A menu's tap chooses the item under it (006's screen stack did so); the tap's fire executes it.
         if (currentContainer instanceof MenuLayout && screenState == 1)
         {
            MenuLayout menu = (MenuLayout)currentContainer;
            // The last enabled, visible item whose vertical band contains y becomes the selection.
            // Only y is tested, so x does not matter.
            for (int i = 0; i < menu.controlList.size(); i++)
            {
               GuiControl c = (GuiControl)menu.controlList.elementAt(i);
               if (!c.hidden && c.enabled && y >= c.clipRect.y0 && y < c.clipRect.y0 + c.clipRect.h) menu.iSelected = i;
            }
         }
         super.pointerReleased(x, y);
      }
      // This bit of liveInputState is cleared after every release, whichever branch ran.
      liveInputState &= ~0x800;
   }

   /**
    * Sets up the frame and the button mask for the scene being shown. Bit 0x01 of menuButtons
    * draws button slot 1, bit 0x02 draws slot 0, and bit 0x04 lets any key pop the screen in
    * process. The checks below run in order, so later ones override earlier ones: creditsInfo
    * first gets 0x02 or 0x01 as a text scroll panel and is then forced to 0x01.
    */
   public final void setupButtons(ScreenLayout scene)
   {
      if (scene != GameApp.gameScreen)
      {
         // Places the scene in the table's content cell. The game screen is skipped because
         // paintInternal paints it on its own.
         menuTable.setCell(2, 0, scene, 1, 0);

         if (scene instanceof MenuLayout)
         {
            MenuLayout menu = (MenuLayout)scene;
            menu.iLayoutFlags = startLevel;
         }

         if (scene == shopScreen)
         {
            menuTable.setRowFlags(0, 0, 0);
            menuTable.setRowFlags(1, 0, 0);
         }
         else if (scene == courseScreen)
         {
            if (courseScreen.isIntroActive())
            {
               menuTable.setRowFlags(0, 0, 0);
               menuTable.setRowFlags(1, 0, 0);
            }
            else
            {
               menuTable.setRowFlags(0, 0, 0);
               menuTable.setRowFlags(1, 2, 0);
            }
         }
         else if (scene == panelGrid || scene instanceof TextLayout || scene instanceof TextScrollLayout)
         {
            menuTable.setRowFlags(0, -1, 0);
            menuTable.setRowFlags(1, 0, 0);
         }
         else
         {
            menuTable.setCell(0, 0, backIcon, 1, 3);
            menuTable.setRowFlags(0, -1, 0);
            menuTable.setRowFlags(1, 1, 0);
         }
         menuTable.layout();
      }

      if (scene instanceof MenuLayout)
      {
         MenuLayout menu = (MenuLayout)scene;
         // Clears the selection to -1 and then calls down(), so the first selected item is chosen
         // by down's own rules rather than fixed at index 0.
         menu.iSelected = -1;
         menu.down();
         if (menu == mainMenu)
         {
            menuButtons = 0;
         }
         else
         {
            menuButtons = 0x01;
         }
      }

      if (scene instanceof TextScrollLayout || scene instanceof TextLayout)
      {
         if (GameSettings.finalUnlocked)
         {
            menuButtons = 0x02;
         }
         else
         {
            menuButtons = 0x01;
         }
      }

      if (scene == creditsInfo || scene == helpInfo || scene == instructionsInfo)
      {
         menuButtons = 0x01;
      }

      if (scene == creditsInfo)
      {
         buildCredits();
      }

      if (scene == helpInfo)
      {
         buildHelp();
      }

      if (scene == instructionsInfo)
      {
         buildInstructions();
      }

      if (scene == creditsPanel)
      {
         if (!creditsSeen)
         {
            menuButtons = 0;
         }
         else
         {
            menuButtons = 0x01;
         }

         buildCreditsRoll();
      }

      if (scene == confirmDialog)
      {
         // Slot 0 is always drawn, and slot 1 is added only when the dialog has a no event.
         menuButtons = 0x02 | ((confirmNoEvent == -1) ? 0 : 1);
      }

      if (scene == panelGrid)
      {
         menuButtons = 0x01;
      }

      if (scene == mainMenu)
      {
         lastChoice = -1;
         optionsItem.hidden = false;
      }

      // Hit areas are reset on every scene change, as they are in resetBackground.
      HitArea.panels = new HitArea[2];
   }

   /**
    * With a save in slot 0, it loads the career and asks whether to carry on; round and day are
    * shown one higher than stored. Yes (event 8) pushes the course screen. No (event 9) sets
    * gameMode to savedMode 1, deletes the save and calls this method again, which now finds no
    * save, resets the game and pushes the course screen.
    */
   public final void startCareer()
   {
      gameMode = 1;

      if (GameApp.hasSave(0))
      {
         GameApp.loadCareer();
         savedMode = 1;

         openConfirmDialog(MultiLingual.get(84) + " " + (GameSequence.round + 1) + ", "
                 + MultiLingual.get(85) + " " + (GameSequence.day + 1) + ""
                 + MultiLingual.get(86) + "\n\n"
                 + MultiLingual.get(87) + "",
                 8, 9, true);
      }
      else
      {
         Application.gc();
         GameSequence.resetGame();
         Application.gc();
         pushScreen(courseScreen, false);
      }
   }

   /**
    * Yes (event 6) pops back through the stack as handleEvent does. No (event 7) runs the same
    * restart path as events 4 and 9, in the mode stored here. Mode 1 adds one more line of text to
    * the dialog.
    */
   public final void confirmStart(int mode)
   {
      savedMode = mode;

      if (mode == 1)
      {
         openConfirmDialog(MultiLingual.get(88) + " " + getModeLabel(gameMode) + "?\n\n" +
                    MultiLingual.get(87) + " ",
                    6, 7, true);
      }
      else
      {
         openConfirmDialog(MultiLingual.get(88) + " " + getModeLabel(gameMode) + "? ",
                    6, 7, true);
      }
   }

   /**
    * Yes (event 4) restarts in the given mode. No (event 5) does nothing beyond the base class
    * handling. The last argument to openConfirmDialog is false here, while the start dialogs pass
    * true.
    */
   public final void confirmResume(int mode)
   {
      savedMode = mode;

      openConfirmDialog(MultiLingual.get(89) + " " +
         getRankLabel(mode) + " " + MultiLingual.get(90) + " "
         + getModeLabel(gameMode) + ". " + MultiLingual.get(91) + "",
         4, 5, false);
   }

   /**
    * Ignores every choice while a menu is still in transition (screenState is not 1). The scene
    * checks are separate if blocks, so each item is matched only against the scene it belongs to.
    */
   public final void controlExecuted(ScreenLayout scene, GuiControl item)
   {
      if (screenState != 1 && currentContainer instanceof MenuLayout)
      {
         return;
      }

      if (item == operatorEntry)
      {
         //GetMoreGames code
         onOperatorEntry();
      }

      if (scene == mainMenu)
      {
         if (item == playItem)
         {
            resetPlayMenu();
            pushScreen(playMenu, true);
         }
         if (item == extrasItem)
         {
            pushScreen(extrasMenu, true);
         }
         if (item == optionsItem)
         {
            syncCheatItems();
            pushScreen(optionsMenu, true);
         }
         if (item == exitItem)
         {
            openConfirmDialog(MultiLingual.get(80) + "", 2, 3, false);
         }
      }

      if (scene == playMenu)
      {
         if (item == newGameItem)
         {
            lastChoice = 1;

            playScreen.resetState();

            // A career in progress asks about resuming, a free game in progress asks about
            // starting, and otherwise a fresh free game starts with timeLeft set to 5 * 60000.
            if (GameSettings.gameMode == 1 && GameLogic.isNotEnd())
            {
               confirmResume(0);
            }
            else
            {
               if (GameLogic.isNotEnd())
               {
                  confirmStart(0);
               }
               else
               {
                  if (GameSettings.gameMode == 1)
                  {
                     GameSettings.gameMode = 0;
                  }

                  GameLogic.timeLeft = 5 * 60000;
                  playScreen.resetState();
                  PlayScreen.clearZones();
                  openPlay(true);
               }
            }
         }
         if (item == continueItem)
         {
            lastChoice  = 0;

            // A switch from free play to career in progress shows the resume dialog. Confirming it
            // calls startCareer, which may open its own dialog.
            if (GameSettings.gameMode == 0 && GameLogic.isNotEnd())
            {
               confirmResume(1);
            }
            else
            {
               if (GameLogic.isNotEnd())
               {
                  confirmStart(1);
               }
               else
               {
                  startCareer();
               }
            }

         }
      }

      if (scene == moreGamesMenu)
      {
         for (int n=0; n<3; n++)
         {
            // Builds that stage's scorecard before pushing panelGrid, so the grid never shows an
            // older stage.
            if (item == stageItems[n])
            {
               setupStageList(n);
               pushScreen(panelGrid, true);
            }
         }
      }

      if (scene == optionsMenu)
      {
         if (item == soundItem)
         {
            // Flips the flag, switches the icon frame (0 for on, 1 for off) and tells SoundBank.
            soundOn = !soundOn;
            soundIcon.image = (soundOn ? 0 : 1);
            SoundBank.enableSound(soundOn);
         }
         if (item == vibrateItem)
         {
            vibrateOn = !vibrateOn;
            vibrateIcon.image = (vibrateOn ? 0 : 1);
            if (vibrateOn)
            {
               // A 100 vibration is played only when vibration has just been turned on.
               Application.display.vibrate(100);
            }
         }

         if (item == unlockItem)
         {
            unlockCheats();
            openConfirmDialog("SCARY BASS UNLOCKED", -1, -1, false);
         }
         else if (item == resetScoresItem)
         {
            lockCheats();
            openConfirmDialog("SCARY BASS RE-LOCKED", -1, -1, false);
         }
      }

      if (scene == languageMenu)
      {
         for (int l=0; l<MultiLingual.languages; l++)
         {
            if (item == languageItems[l])
            {
               // The language must be set before initMenus and the other screens rebuild their
               // labels, because all of them read MultiLingual. Then the language menu is popped
               // and everything is saved.
               MultiLingual.setLanguage(l);
               initMenus();

               GameApp.gameScreen.createButtons();
               playScreen.buildMenus();
               playScreen.initPanels();
               shopScreen.buildLabels();

               popScreen(true);

               GameApp.saveAll();
            }
         }
      }
   }

   /**
    * Scrolls a text panel only when its document is taller than the panel. The base speed is
    * 0x800000, which is 128.0 in 16.16, scaled by fp_sx.
    */
   private void slidePanel(TextScrollLayout panel)
   {
      int scale = BaseScreen.fp_sx;

      if (panel.textLayout.rectDocument.h > panel.clipRect.h)
      {
         // 16.16 fixed-point scroll speed, scaled by the screen and the frame time
         int offset = ((0x800000 ^ scale) & 0x8000000) != 0 ? -(int)(-8388608L * scale >> 16) : (int)(8388608L * scale >> 16);
         // d is fp_deltatime times offset in 16.16. With fp_sx at 65536 (1.0) and fp_deltatime at
         // 3277 (about 0.05), d is about 419000, roughly 6.4. keysDown(1) scrolls by d and
         // keysDown(8) by -d, and the scroll bar then follows the new -iYScroll.
         int d = ((Application.fp_deltatime ^ offset) & 0x8000000) != 0 ? -(int)((long)-Application.fp_deltatime * offset >> 16) : (int)((long)Application.fp_deltatime * offset >> 16);

         if (BaseScreen.keysDown(1))
         {
            panel.textLayout.scroll(d);
         }
         else if (BaseScreen.keysDown(8))
         {
            panel.textLayout.scroll(-d);
         }
         panel.scrollBar.setPosition(-panel.textLayout.iYScroll);
      }
   }

   /**
    * With no screen yet it runs the intro instead. During a wipe it returns early, so
    * super.process is skipped for that frame. Otherwise it scrolls the open text panels, rolls the
    * credits, runs the base processing and loops sound 0 on menu screens.
    */
   public final void process()
   {
      if (currentContainer == null)
      {
         updateIntro();
         super.process();
         return;
      }

      if (wipeInProgress)
      {
         return;
      }

      blinkClock += Application.lastFrameTime;
      if (blinkClock > 1000)
      {
         blinkClock -= 1000;
      }
      
      // Only screens whose mask has bit 0x04, such as the one set by resetBackground, pop on any
      // key in this mask.
      if ((menuButtons & 0x04) != 0 && BaseScreen.keysPressed(1048575))
      {
         popScreen(true);
      }
      if (currentContainer instanceof TextScrollLayout)
      {
         slidePanel((TextScrollLayout)currentContainer);
      }

      if (currentContainer == shopScreen)
      {
         if (shopScreen.popup != null)
         {
            slidePanel(shopScreen.popup);
         }
      }

      // The course screen scrolls its own dialog panel, because it is not a TextScrollLayout
      // itself.
      if (currentContainer == courseScreen)
      {
         slidePanel(GameSequence.dialog);
      }

      if (currentContainer == creditsPanel)
      {
         TextLayout p = (TextLayout)currentContainer;

         // 16.16 fixed-point credits speed, scaled by the screen and the frame time
         int offset = ((0x200000 ^ BaseScreen.fp_sx) & 0x8000000) != 0 ? -(int)(-2097152L * BaseScreen.fp_sx >> 16) : (int)(2097152L * BaseScreen.fp_sx >> 16);
         // The credits speed is 0x200000 (32.0), a quarter of the panel scroll speed. The roll
         // moves up by d each frame, and when scroll returns false the credits are marked as seen
         // and the panel is popped.
         int d = ((Application.fp_deltatime ^ offset) & 0x8000000) != 0 ? -(int)((long)-Application.fp_deltatime * offset >> 16) : (int)((long)Application.fp_deltatime * offset >> 16);
         if (!p.scroll(-d))
         {
            if (!GameSettings.creditsSeen)
            {
               GameSettings.creditsSeen = true;
            }

            popScreen(true);
         }
      }

      super.process();
      // Music plays only on menu screens, with sound on, no pause dialog, the application not
      // paused and at least one sound loaded in bank 0.
      if (currentContainer != GameApp.gameScreen && currentContainer != courseScreen && currentContainer != playScreen && currentContainer != shopScreen
            && soundOn && !BaseScreen.pauseDialogShown && !Application.applicationPaused && SoundBank.numSounds[0] != 0)
      {
         SoundBank.play(0, 0, true, 0);
      }
   }

   /**
    * The base class handles each event first. 2 quits. 4, 7 and 9 restart in savedMode: free play
    * opens the play screen with 5 * 60000 time, and career deletes the save and calls startCareer.
    * 17 and 18 answer the startup sound question and open the main menu unless the operator
    * message takes over. 25 connects the operator link and 26 opens the main menu.
    */
   public final void handleEvent(int command)
   {
      super.handleEvent(command);
      switch (command)
      {
         case 2:
            Application.quit();
            return;
         case 4:
         case 7:
         case 9:
            // Sets the game state machine to 10 and clears introSeen before either mode restarts.
            GameLogic.stateMachine.state = 10;
            GameSettings.introSeen = false;
            gameMode = savedMode;
            if (gameMode == 0)
            {
               popScreenUntil(mainMenu, null);
               GameLogic.timeLeft = 5 * 60000;
               PlayScreen.clearZones();
               openPlay(true);
               return;
            }
            GameApp.deleteSave(0);
            startCareer();
            return;
         case 5:
            return;
         case 6:
            Application.gc();
            popScreenUntil(GameApp.gameScreen, playScreen);
            return;
         case 8:
            pushScreen(courseScreen, false);
            // Unlike the other cases this one breaks rather than returning, but nothing follows
            // the switch.
            break;
         case 12:
            open();
            return;
         case 17:
            soundOn = true;
            Application.gc();
            soundIcon.image = (soundOn ? 0 : 1);
            SoundBank.enableSound(soundOn);
            SoundBank.play(0, 0, true, 0);
            // Sound is enabled and started before the volume is set from the stored level for
            // channel 0.
            SoundBank.setVolume(0, SoundBank.volume_level[0]);
            if (!isOperatorMessageActive())
            {
               open();
               return;
            }
            break;
         case 18:
            soundOn = false;
            soundIcon.image = (soundOn ? 0 : 1);
            SoundBank.enableSound(soundOn);
            if (!isOperatorMessageActive())
            {
               open();
               return;
            }
            break;
         case 19:
            GameApp.saveAll();
            return;
         case 25:
            connectOperatorUrl();
            return;
         case 26:
            open();
            return;
         default:
            break;
      }
   }

   /**
    * Starts the transition for the new state and schedules event 1 for when it ends. Entering a
    * menu (type 0) staggers each item by 75 with a length of 250, so the last one ends at (n - 1)
    * * 75 + 250. For five items that is 550. An empty menu gives 175. Text screens use a single
    * transition of 500, and other screens get the event at once.
    */
   public final void setScreenState(int type)
   {
      super.setScreenState(type);
      switch (type)
      {
         case 0:
            if (currentContainer instanceof MenuLayout)
            {
               MenuLayout menu = (MenuLayout)currentContainer;
               menu.layout();
               int i;
               for (i=0; i<menu.controlList.size(); i++)
               {
                  GuiControl item = (GuiControl)menu.controlList.elementAt(i);
                  if (menu == mainMenu)
                  {
                     ScreenStack.doTransition(item, 18, i * 75, 250);
                  }
                  else
                  {
                     ScreenStack.doTransition(item, 17, i * 75, 250);
                  }
               }
               ScreenStack.addEvent(1, (i - 1) * 75 + 250);
               break;
            }
            if (!(currentContainer instanceof TextScrollLayout) && !(currentContainer instanceof TextLayout))
            {
               ScreenStack.addEvent(1, 0);
               break;
            }
            ScreenStack.doTransition(currentContainer, 24, 0, 500);
            ScreenStack.addEvent(1, 500);
            break;
         case 2:
            if (currentContainer instanceof MenuLayout)
            {
               MenuLayout menu = (MenuLayout)currentContainer;
               menu.layout();
               // Items furthest from the selection move first
               int furthest = menu.iSelected > menu.controlList.size() - menu.iSelected ? menu.iSelected : menu.controlList.size() - menu.iSelected;
               for (int i=0; i<menu.controlList.size(); i++)
               {
                  GuiControl item = (GuiControl)menu.controlList.elementAt(i);
                  if (menu.iSelected != i)
                  {
                     ScreenStack.doTransition(item, 34, (furthest - (menu.iSelected - i < 0 ? -(menu.iSelected - i) : menu.iSelected - i)) * 75, 250);
                  }
               }
               ScreenStack.addEvent(1, furthest * 75 + 250);
               break;
            }
            ScreenStack.addEvent(1, 0);
            break;
         case 3:
            if (currentContainer instanceof MenuLayout)
            {
               MenuLayout menu = (MenuLayout)currentContainer;
               menu.layout();
               int i;
               for (i=0; i<menu.controlList.size(); i++)
               {
                  GuiControl item = (GuiControl)menu.controlList.elementAt(i);
                  // Leaving a menu (type 3) runs in reverse order, so the last item moves first
                  // with delay 0 and item 0 moves last.
                  ScreenStack.doTransition(item, 33, (menu.controlList.size() - i - 1) * 75, 250);
               }
               ScreenStack.addEvent(1, (i - 1) * 75 + 250);
               break;
            }
            if (!(currentContainer instanceof TextScrollLayout) && !(currentContainer instanceof TextLayout))
            {
               ScreenStack.addEvent(1, 0);
               break;
            }
            ScreenStack.doTransition(currentContainer, 40, 0, 500);
            ScreenStack.addEvent(1, 500);
            break;
         default:
            break;
      }
      return;
   }

   /**
    * While a title or logo image is shown, it keeps the blink clock running and waits for a key in
    * the mask. The key swaps in the backdrops and main menu, clears keys and asks the sound
    * question (yes 17, no 18). Without an image it asks straight away.
    */
   public final void updateIntro()
   {
      if (backgroundImage != null)
      {
         blinkClock += Application.lastFrameTime;
         if (blinkClock > 1000)
         {
            blinkClock -= 1000;
         }
         if (BaseScreen.keysPressed(1048575))
         {
            backgroundImage = null;
            loadBackdrops();
            open();
            BaseScreen.resetKeys();
            openConfirmDialog(MultiLingual.get(83) + "", 17, 18, true);
            ScreenStack.doTransition(backIcon, 20, 250, 500);
         }
      }
      else
      {
         openConfirmDialog(MultiLingual.get(83) + "", 17, 18, true);
         ScreenStack.doTransition(backIcon, 20, 250, 500);
      }
   }

   public final boolean isScrollingBackdrop()
   {
      // Always true, so paintBackdrop always advances the pan.
      return true;
   }

   /**
    * Draws the scrolling backdrop layers when they are loaded. Otherwise it draws the single
    * background image, and failing that the gradient.
    */
   public final void paintBackdrop(Graphics g)
   {
      if (backdropImages[0] != null)
      {
         if (isScrollingBackdrop())
         {
            backdropOffset += Application.fp_deltatime;
         }

         // r is a 16.16 fraction from 0 to 1.0 that moves up and then back down. The 16-bit count
         // is doubled and values past 65536 are folded back, so a count of 40000 gives 80000 and
         // then 51072, about 0.78. Negative offsets take the undoubled branch.
         int r = backdropOffset / 32;
         if (r < 0)
         {
            r = -(backdropOffset / 32) & 0xFFFF;
         }
         else
         {
            r = ((backdropOffset / 32) & 0xFFFF) * 2;
         }
         
         if (r > 65536)
         {
            r = 65536 - (r - 65536);
         }

         for (int i=backdropImages.length-1; i>=0; i--)
         {
            // Multiplying by the width the layer overhangs the screen gives its pan in 16.16. A
            // 480-wide layer on a 240-wide screen with r at 32768 is drawn at x -120.
            int offset = r * (backdropImages[i].getWidth() - BaseScreen.displayWidth);
            // Layer 0 is anchored at the top and layer 1 at the bottom. The loop draws from the
            // last index down, so layer 0 is painted over layer 1.
            int y = (i == 0) ? 0 : (BaseScreen.displayHeight - backdropImages[i].getHeight());
            if (i == 1)
            {
               GameLogic.waterFx.DrawWaterWithInOutAnimation(g, backdropImages[i], -(offset < 0 ? -(-offset >> 16) : (offset >> 16)), 0, y + BaseScreen.getScaledY(93), 0, FixedPoint.stringToFP("2.5"), FixedPoint.stringToFP("0.07"), false);
            }
            else
            {
               g.drawImage(backdropImages[i], -(offset < 0 ? -(-offset >> 16) : (offset >> 16)), y, Graphics.TOP | Graphics.LEFT);
            }
         }
         return;
      }
      
      if (backgroundImage != null)
      {
         g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         return;
      }

      this.paintGradient(g);
   }

   /**
    * Wraps painting in the wipe offsets, which are undone after drawing. With no screen it shows
    * the intro and its blinking prompt. Menu screens draw the backdrop, the item markers, the
    * frame and the buttons, and the game screen paints itself. The cheat banner is drawn last,
    * over everything.
    */
   public final void paintInternal(Graphics g)
   {
      if (wipeInProgress)
      {
         g.translate(wipeContainer.clipRect.x0, wipeContainer.clipRect.y0);
         try
         {
            g.drawRegion(imgWipeScreen, wipeClip.x0, wipeClip.y0, wipeClip.w, wipeClip.h, 0, wipeClip.x0, wipeClip.y0, Graphics.TOP | Graphics.LEFT);
         }
         catch (Exception e)
         {
         }
         g.translate(wipeOffsetX, wipeOffsetY);
      }

      if (currentContainer == null)
      {
         super.paintInternal(g);

         // The prompt is drawn only in the upper half of the blink cycle, centred at the bottom of
         // the screen.
         if (blinkClock > 500)
         {
            int h = fontSmallTight.getFontHeight();
            MultiLingual.get(13);
            final String str = "" + MultiLingual.get(138) + "";
            int w = fontSmallTight.getTextWidth(str);

            fontSmallTight.drawText(g, str, (BaseScreen.displayWidth - w) / 2, BaseScreen.displayHeight - h, BaseScreen.visibleRect);
         }
      }
      else if (currentContainer != GameApp.gameScreen && barImage != null)
      {
         // The course, play and shop screens get no backdrop here.
         if (currentContainer != courseScreen && currentContainer != playScreen && currentContainer != shopScreen)
         {
            paintBackdrop(g);
         }
         if ((currentContainer != null && currentContainer instanceof MenuLayout) || currentContainer == creditsInfo || currentContainer == helpInfo || currentContainer == GameSettings.panelGrid || currentContainer == instructionsInfo || currentContainer == creditsPanel)
         {
            if (currentContainer instanceof MenuLayout)
            {
               drawMenuItems(g, (MenuLayout)currentContainer);
            }
         }
         menuTable.paint(g);
         drawOverlay(g);
      }
      else if (currentContainer == GameApp.gameScreen)
      {
         currentContainer.paint(g);
      }

      if (wipeInProgress)
      {
         g.translate(-wipeOffsetX, -wipeOffsetY);
         g.translate(-wipeContainer.clipRect.x0, -wipeContainer.clipRect.y0);
      }

      if (cheatBannerTime > 0)
      {
         g.setColor(0);
         g.fillRect(0, (BaseScreen.displayHeight / 2) + 6, BaseScreen.displayWidth, 14);
         // Drawn on a black strip 14 pixels high just below the middle of the screen. Each paint
         // uses up one frame of cheatBannerTime.
         fontSmallTight.drawText(g, "CHEATS ENABLED", 2, (BaseScreen.displayHeight / 2) + 6, BaseScreen.visibleRect);
         cheatBannerTime--;
      }
   }

   /**
    * Resets the clip if ImageSequence left one set, then fills the screen row by row with a colour
    * that moves from the first to the second value passed to lerpColour.
    */
   public final void paintGradient(Graphics g)
   {
      if (ImageSequence.clipSet)
      {
         g.setClip(0, 0, BaseScreen.displayWidth * 2, BaseScreen.displayHeight * 2);
         ImageSequence.clipSet = false;
      }

      int n, color;

      for (int i=0; i<BaseScreen.displayHeight; i++)
      {
         // 16.16 fixed-point position of this row down the screen
         n = (int)(((long)(i < 0 ? -(-i << 16) : i << 16) << 16) / (BaseScreen.displayHeight < 0 ? -(-BaseScreen.displayHeight << 16) : BaseScreen.displayHeight << 16));
         color = GfxUtils.lerpColour(n, 666411, 438924);
         g.setColor(color);
         g.fillRect(0, 0 + i, BaseScreen.displayWidth, 1);
      }
   }

   /**
    * Centres a bar frame on the item's rectangle. With a single frame it always uses frame 0;
    * otherwise even rows use frame 1 and odd rows frame 0.
    */
   public final void drawItemMarker(Graphics g, MenuLayout menu, int count, int xpos, int ypos)
   {
      Vector controlList = menu.controlList;
      GuiControl item = (GuiControl)controlList.elementAt(count);
      int wi = 0;
      int odd = count & 1;

      int index = 0;
      if (barImage.numFrames == 1)
      {
         index = 0;
      }
      else if ((odd % 2) == 0)
      {
         index = 1;
      }
      else
      {
         index = 0;
      }

      barImage.drawImage(g, index, (xpos + item.clipRect.x0 + (item.clipRect.w / 2) - (barImage.getRectWidth(index) / 2) + wi), ypos + item.clipRect.y0 + (item.clipRect.h / 2) - (barImage.getRectHeight(index) / 2));
   }

   /**
    * Draws markers for items that are visible and either enabled or greyed, then the slider on the
    * selected item. menu.iSelected must be a valid index, because it is passed straight to
    * elementAt.
    */
   public final void drawMenuItems(Graphics g, MenuLayout menu)
   {
      GuiControl item;
      Vector controlList = menu.controlList;
      int i, xpos = 0, ypos = 0;

      for (i=0; i<controlList.size(); i++)
      {
         item = ((GuiControl)controlList.elementAt(i));
         if (!item.hidden && (item.enabled || item.greyed))
         {
            drawItemMarker(g, menu, i, xpos, ypos);
         }
      }

      drawSlider(g, (GuiControl)menu.controlList.elementAt(menu.iSelected));
   }

   /**
    * Draws a 2-pixel white bar, outlined in black, at the top and bottom of the item. For the
    * sound and vibrate entries the height becomes icon frame 1's height plus 4, centred on the
    * item. For example, an item 10 high with a 12-pixel icon gets a height of 16 and starts 3
    * above its own top.
    */
   public final void drawSlider(Graphics g, GuiControl item)
   {
      int h = item.clipRect.h;
      int w = item.clipRect.w;
      int x, y;

      if (item == soundItem || item == vibrateItem)
      {
         h = gfxButtonIcons.getRectHeight(1) + 4;
      }
      x = item.clipRect.x0;
      y = item.clipRect.y0 - ((h - item.clipRect.h) >> 1);

      g.setColor(0xFFFFFF);
      g.fillRect(x, y - 2 + h, w, 2);
      g.setColor(0);
      g.drawRect(x, y - 2 + h, w, 2);

      g.setColor(0xFFFFFF);
      g.fillRect(x, y, w, 2);
      g.setColor(0);
      g.drawRect(x, y, w, 2);
   }

   /**
    * Scrollable text, including the course dialog, gets stick frame 3 centred under the header's
    * top and clamped to the screen bottom. A confirm dialog shows one button when it has no no
    * event and two otherwise. Other screens draw slots 1 and 0 according to menuButtons.
    */
   public final void drawOverlay(Graphics g)
   {
      int stick = -1;
      int cancel = headerItem.clipRect.y0;
      TextScrollLayout content = null;
      if (currentContainer != null && ((currentContainer instanceof TextScrollLayout) || currentContainer == courseScreen))
      {
         if (currentContainer == courseScreen)
         {
            content = GameSequence.dialog;
         }
         else
         {
            content = (TextScrollLayout)currentContainer;
         }

         if (content.textLayout.rectDocument.h > content.clipRect.h)
         {
            stick = 3;
         }
      }

      if (currentContainer == confirmDialog)
      {
         if (confirmNoEvent == -1)
         {
            drawButton(g, 0, "" + MultiLingual.get(92) + "", cancel, menuButtonHeight, 0, 0);
         }
         else
         {
            drawButton(g, 0, "" + MultiLingual.get(96) + "", cancel, menuButtonHeight, 0, 0);
            drawButton(g, 1, "" + MultiLingual.get(97) + "", cancel, menuButtonHeight, 0, 1);
         }
      }
      else
      {
         if ((menuButtons & 1) != 0)
         {
            drawButton(g, 1, "" + MultiLingual.get(94) + "", cancel, menuButtonHeight, 0, 2);
         }
         if (((menuButtons & 2) != 0) && (stick == -1 || stick == 3))
         {
            if (GameSettings.finalUnlocked)
            {
               drawButton(g, 0, "" + MultiLingual.get(92) + "", cancel, menuButtonHeight, 0, 0);
            }
            else
            {
               drawButton(g, 0, "" + MultiLingual.get(95) + "", cancel, menuButtonHeight, 0, 0);
            }
         }
      }

      if (stick != -1 && stickImage != null)
      {
         int y = cancel + ((BaseScreen.displayHeight - cancel - stickImage.getRectHeight(stick)) / 2);
         y = (y < BaseScreen.displayHeight - stickImage.getRectHeight(stick)) ? y : (BaseScreen.displayHeight - stickImage.getRectHeight(stick));
         stickImage.drawImage(g, stick, (BaseScreen.displayWidth - stickImage.getRectWidth(stick)) / 2, y);
      }
   }

   /**
    * Writes unlocked and then vibrateOn. loadState must read them back in the same order.
    */
   public final void saveState(DataOutputStream s)
   {
      try
      {
         s.writeBoolean(unlocked);
         s.writeBoolean(vibrateOn);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Reads the two flags in the order saveState wrote them, then updates the vibrate icon. If
    * initMenus has not yet created vibrateIcon, the exception is caught and printed after both
    * flags have already been read.
    */
   public final void loadState(DataInputStream s) throws IOException
   {
      try
      {
         unlocked = s.readBoolean();
         vibrateOn = s.readBoolean();
         vibrateIcon.image = (vibrateOn ? 0 : 1);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}
