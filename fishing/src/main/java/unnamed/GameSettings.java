package unnamed;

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

public final class GameSettings extends BaseCanvas
{
   public static GameSettings instance;

   public PlayScreen    playScreen    = null;
   public ResultsScreen resultsScreen = null;
   public CourseScreen  courseScreen  = null;
   public LoadingScreen loadingScreen = null;

   private static int savedMode;

   // ***************************************
   // 	 	GAME SETTINGS
   public static boolean brandedBuild = false;

   //GetMoreGames in-game menu option and flags set from JAD
   public static MenuItem operatorEntry = new MenuItem(true);
   public static int operatorMode = 0;
   public static String operatorUrl = null;
   public static String operatorPrompt = null;
   public static String operatorLogo = null;
   public static String operatorMessage = null;
   public static String operatorMenuName = null;
   public String [] urlSeparators = { "/", "?", "." };

   public static int gameMode    = 0; // 0=freeplay, 1=career
   public static int lastChoice  = -1;
   public static boolean soundOn = false;
   public static boolean vibrateOn = true;
   public static boolean unlocked = false;

   // ***************************************

   public static ItemTable menuTable = new ItemTable(4);
   public HeaderItem headerItem;

   // ***************************************
   //    	STANDARD MENUS
   public static Menu mainMenu      = new Menu();
   public static Menu moreGamesMenu  = new Menu();
   public static Menu optionsMenu     = new Menu();
   public static Menu extrasMenu     = new Menu();
   public static Menu playMenu     = new Menu();

   static
   {
      new Menu();
      new Menu();
   }

   //	 STAGE SCORECARDS
   public static ItemTable panelGrid     = new ItemTable(5);
   private static TextPanel   titlePanel = new TextPanel();
   private static TextPanel   rankPanel  = new TextPanel();
   private static TextPanel   namePanel  = new TextPanel();
   private static TextPanel   scorePanel  = new TextPanel();
   private static TextPanel   barPanel  = new TextPanel();

   //    LANGUAGE
   private static Menu    languageMenu  = new Menu();
   private static MenuItem languageEntry  = new MenuItem(languageMenu);
   private static MenuItem languageBack   = new MenuItem(false);
   private static MenuItem [] languageItems;

   //	 HELP / INFORMATION
   private static InfoPanel   helpInfo     = new InfoPanel();
   private static InfoPanel   instructionsInfo     = new InfoPanel();
   private static InfoPanel   creditsInfo      = new InfoPanel();
   public static TextPanel  creditsPanel = new TextPanel();

   static
   {
      new MenuItem(false);
   }

   public static MenuItem playItem        = new MenuItem(true);
   private static MenuItem optionsItem    = new MenuItem(true);
   private static MenuItem extrasItem     = new MenuItem(true);
   private static MenuItem exitItem       = new MenuItem(true);
   public static MenuItem resumeItem      = new MenuItem(false);
   public static MenuItem newGameItem     = new MenuItem(true);
   public static MenuItem continueItem    = new MenuItem(true);
   public static MenuItem moreGamesItem    = new MenuItem(moreGamesMenu);
   public static MenuItem moreGamesHeader    = new MenuItem(false);
   public static MenuItem [] stageItems  = new MenuItem[3];

   private static MenuItem optionsHeader     = new MenuItem(false);

   private static TextItem soundLabel;
   private static ToggleIcon soundIcon;
   public static MenuItem soundItem      = new MenuItem(true);

   private static TextItem vibrateLabel;
   private static ToggleIcon vibrateIcon;
   public static MenuItem vibrateItem      = new MenuItem(true);

   private static MenuItem resetScoresItem      = new MenuItem(true);
   private static MenuItem unlockItem      = new MenuItem(true);

   private static MenuItem extrasHeader   = new MenuItem(false);
   private static MenuItem helpItem       = new MenuItem(helpInfo);
   private static MenuItem instructionsItem       = new MenuItem(instructionsInfo);
   private static MenuItem creditsItem       = new MenuItem(creditsPanel);
   private static MenuItem aboutItem       = new MenuItem(creditsInfo);

   public static boolean finalUnlocked = false;
   public static boolean creditsSeen = true;

   // ***************************************
   // 	 DISPLAY ICONS & CONTROLS
   private static ToggleIcon backIcon;
   public static ResourceFile menuResources;
   public static ImageLoader barImage, stickImage, titleImage;
   public static ImageLoader [] confettiImages = new ImageLoader[4];

   static
   {
      int [] offsets = { 0, Device.toLogicalY(287) };
   }

   // ***************************************
   // 	 BACKDROP PROPERTIES
   public Image [] backdropImages = new Image[2];

   public int startLevel = 1;

   private static int blinkClock = 0;

   public static int cheatBannerTime = 0;

   private int backdropOffset = 0;


   //GetMoreGames code

   private void onOperatorEntry()
   {
      if (operatorMode == 1 || operatorMode == 2)
      {
         //Show extra prompt
         if (operatorPrompt != null && operatorPrompt != "")
         {
            showDialog("", 25, 3, true);
            dialog.panel.clear();
            dialog.panel.addLine(bodyFont, operatorPrompt);
            dialog.layout();
         }
         else
         {
            //Open URL straight away
            handleCommand(25);
         }
      }
      else if (operatorMode == 3)
      {
         showOperatorMessage(false);
      }
   }

   /**
    * All sound is stopped before handing the URL to the platform. In mode 1 a successful request
    * quits the application with command 2. A failed request shows the message only when one is
    * configured. An exception quits.
    */
   private void connectOperatorUrl()
   {
      SoundManager.stopAll();

      try
      {
         System.out.println("Attempting to connect to: " + operatorUrl);

         if (openUrl(operatorUrl))
         {
            //We connected OK
            if (operatorMode == 1)
            {
               System.out.println("Connected OK, quitting...");
               handleCommand(2);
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
         handleCommand(2);
      }
   }

   /**
    * Operator-Mode is checked for the digits 0, 1, 2 and 3 in that order, so the first digit found
    * wins. For example, "10" selects 0. GameLinkEnabled is consulted only when Operator-Mode is
    * absent, and it can only select mode 2. This must run after the other main menu entries are
    * added and before exitItem, so the operator entry lands just above exit.
    */
   private void setupMoreGames()
   {
      //Read MIDlet properties
      String str;
      if ((str = ((MIDlet)Application.midlet).getAppProperty("Operator-Mode")) != null)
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
         if ((str = ((MIDlet)Application.midlet).getAppProperty("GameLinkEnabled")) != null)
         {
            if (str.indexOf("TRUE") != -1 || str.indexOf("True") != -1 || str.indexOf("true") != -1)
            {
               operatorMode = 2;
            }
         }
      }

      if (operatorMode != 0)
      {
         loadOperatorStrings();

         //Read Operator-Logo
         operatorLogo = readOperatorProperty("Operator-Logo");
         if (operatorLogo == null)
         {
            operatorLogo = "gmg.png";
         }
         // In mode 3 the logo is shown as the background. If it fails to load, operatorLogo is
         // cleared, so isOperatorMessageActive shows the text message instead.
         if (operatorMode == 3)
         {
            Application.resetTimer();
            setBackground("/" + operatorLogo);
            if (background == null)
            {
               //Unable to load image
               operatorLogo = null;
            }
         }

         //Need to set menu name and which launcher to create
         if (operatorMode == 1 || operatorMode == 2)
         {
            // Modes 1 and 2 need both a non-empty menu name and a URL. Otherwise the feature is
            // switched off with mode 0.
            if (operatorMenuName != null && operatorUrl != null && 
                  operatorMenuName != "" && operatorUrl != "")
            {
               //Set menu name to Operator-Menu
               operatorEntry.label = new TextItem(bodyFont, operatorMenuName);

               //Add menu entry
               mainMenu.addItem(operatorEntry);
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
    * This returns the earliest index of any of the urlSeparators found after start, or -1 if there
    * is none. The search begins at start + 1, so a separator sitting at start is skipped. That
    * lets the caller pass the last hit back in to find the next one. With start 0, a separator at
    * index 0 is never found.
    */
   private int findSeparator(String url, int start)
   {
      int result = -1;
      for (int i=0; i<urlSeparators.length; i++)
      {
         int n = url.indexOf(urlSeparators[i], start + 1);
         if (n != -1 && (n < result || result == -1))
         {
            result = n;
         }
      }

      return result;
   }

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
    * The lookup order is "name-locale", then "name-gn", then plain "name". The first non-null
    * value wins and is decoded for escapes. Any exception, including a bad escape, gives null.
    */
   private String readOperatorProperty(String name)
   {
      try
      {
         String result = null;
         String locale = StringTable.localeCode();

         //Read [name]-[locale] property
         if ((result = ((MIDlet)Application.midlet).getAppProperty(name + "-" + locale)) == null)
         {
            //Read [name]-gn, instead
            result = ((MIDlet)Application.midlet).getAppProperty(name + "-gn");
         }

         if (result == null)
         {
            //Read [name], instead
            result = ((MIDlet)Application.midlet).getAppProperty(name);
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
    * This is also called from initMenus, so a language change rereads the locale-specific
    * properties. Any failure is reported through Application.reportError and leaves the earlier
    * values partly replaced.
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

         // The label is replaced only once setupMoreGames has given the entry a label, so this
         // never creates a label for an entry that was not added.
         if (operatorEntry.label != null)
         {
            //Update label to match locale
            operatorEntry.label = new TextItem(bodyFont, operatorMenuName);
         }
      }
      catch (Exception e)
      {
         Application.reportError(4);
      }
   }

   /**
    * This shows operatorMessage followed by the URL in upper case, wrapped to the screen width
    * less 16 logical pixels. A null operatorUrl throws inside the try, and then no dialog is shown
    * at all. With yesButton set, the yes command is 26, which goes to the main menu. Otherwise it
    * is 3.
    */
   private void showOperatorMessage(boolean yesButton)
   {
      try
      {
         //Wrap the URL onto new lines
         String text = operatorUrl.toUpperCase();
         String str = "";

         while (text != null)
         {
            //Find length of next line
            int n = findSeparator(text, 0);
            int prev = -1;

            // This advances prev to the last separator whose prefix still fits the width.
            while (n != -1 && titleFont.stringWidth(text.substring(0, n)) < Device.screenWidth - Device.toLogicalX(16))
            {
               //Go to next point
               prev = n;
               n = findSeparator(text, n);
            }

            // The text is broken only when the remaining text is too wide and a break point was
            // found. A long run with no separator stays on one overlong line.
            if (prev != -1 && titleFont.stringWidth(text) > Device.screenWidth - Device.toLogicalX(16))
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
         showDialog(operatorMessage + "\n\n" + str, yesCommand, -1, true);
      }
      catch (Exception e)
      {
         //Do nothing
      }
   }

   /**
    * A mode 3 message is shown only when there is no logo. A mode 3 setting without a message
    * drops to mode 0. The method returns true only when the message dialog was shown.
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
    * This returns true when platformRequest throws nothing, and false on any exception. It does
    * not report whether the URL actually opened.
    */
   public final static boolean openUrl(String url)
   {
      try
      {
         ((MIDlet)Application.midlet).platformRequest(url);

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
      Application.collectGarbage();
      popScene(false);
      if (allowCheck)
      {
         PlayScreen.firstRun = true;
      }
      else
      {
         PlayScreen.firstRun = false;
      }
      pushScene(playScreen, false);
   }

   /**
    * Outside career mode the timer gets 10 minutes, in milliseconds.
    */
   public final void openGame(int levelIndex)
   {
      Application.collectGarbage();
      GameApp.mainMenu.startGame(levelIndex);
      if (gameMode != 1)
      {
         GameWorld.timeLeft = 10 * 60000;
      }

      pushScene(GameApp.mainMenu, false);
   }

   public final void openLevel(int levelIndex)
   {
      Application.collectGarbage();

      gameMode = 0;

      GameApp.mainMenu.onStart();
      GameApp.mainMenu.selectLevel(levelIndex);
      pushScene(GameApp.mainMenu, false);
   }

   public final void openLevelAndStart(int levelIndex)
   {
      Application.collectGarbage();

      gameMode = 0;

      GameApp.mainMenu.onStart();
      GameApp.mainMenu.selectLevelAndStart(levelIndex);
      pushScene(GameApp.mainMenu, false);
   }

   /**
    * This must run before initMenus. The language and stage items are created here and initMenus
    * only labels them. The fonts must also exist before any TextItem is built.
    */
   public final void loadAssets()
   {
      int i;

      ResourceFile res = new ResourceFile("/smallfont.is", true);
      titleFont = new FontLoader(res, "smallfont");

      res = new ResourceFile("/mediumfont.is", true);
      // This falls back to the small font when the medium font is missing from its resource file.
      if (res.getEntry("mediumfont") != null)
      {
         defaultFont = new FontLoader(res, "mediumfont");
         defaultFont.offsetX = 0;
         defaultFont.offsetY = 0;
      }
      else
      {
         defaultFont = titleFont;
      }

      defaultFont.spacing = 0;
      titleFont.spacing = 0;

      // bodyFont is a copy of titleFont with tighter spacing, so changing its spacing leaves
      // titleFont unchanged.
      bodyFont = new FontLoader(titleFont);
      bodyFont.spacing = -1;

      // create main menu logo
      String str;
      if ((str = ((MIDlet)Application.midlet).getAppProperty("Bundle-img")) != null)
      {
         brandedBuild = str.regionMatches(true, 0, "flw", 0, "flw".length());
      }
      else
      {
         brandedBuild = false;
      }
      if (brandedBuild)
      {
         titleImage = ImageLoader.load("/menu-title_00.png");
      }
      else
      {
         titleImage = ImageLoader.load("/menu-title-unbranded_00.png");
      }

      menuResources = new ResourceFile("/menu.is", true);

      menuBox         = menuResources.getEntry("button-icon");

      stickImage      = menuResources.getEntry("stick");
      barImage        = menuResources.getEntry("bar");

      confettiImages[0] = menuResources.getEntry("confetti-1");
      confettiImages[1] = menuResources.getEntry("confetti-2");
      confettiImages[2] = menuResources.getEntry("confetti-3");
      confettiImages[3] = menuResources.getEntry("confetti-4");

      Application.resetTimer();

      backIcon = new ToggleIcon(titleImage, 0);

      headerItem = new HeaderItem();
      // The header is at least as tall as a button frame, so the row height fits both the text and
      // the icon.
      headerItem.bounds.h = (short)((bodyFont.lineHeight() > menuBox.frameHeight(2)) ? bodyFont.lineHeight() : menuBox.frameHeight(2));

      menuTable.owner = this;
      menuTable.setRowLayout(0, 1, -1);
      menuTable.setRowLayout(1, 1, 1);
      menuTable.setRowLayout(2, 1, 6);
      menuTable.setRowLayout(3, 1, -1);
      menuTable.setCell(0, 0, backIcon, 1, 3);
      menuTable.setCell(3, 0, headerItem, 1, 0);

      try
      {
         playScreen      = new PlayScreen();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      try
      {
         resultsScreen   = new ResultsScreen();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      try
      {
         courseScreen    = new CourseScreen();
         courseScreen.bounds.y = 0;
         courseScreen.bounds.h = (short)(Device.screenHeight - bottomMargin);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      
      languageItems = new MenuItem[StringTable.languageCount];
      for (int l=0; l<StringTable.languageCount; l++)
      {
         languageItems[l] = new MenuItem(true);
      }
      
      for (i=0; i<3; i++)
      {
         stageItems[i] = new MenuItem(true);
      }
      
      titlePanel.anchor = 257;
      
      rankPanel.anchor = 257;
      namePanel.anchor = 257;
      scorePanel.anchor = 257;
      barPanel.anchor = 257;

      titlePanel.layout();

      panelGrid.setRowLayout(0, 1, 1);
      panelGrid.setRowLayout(1, 1, -1);
      panelGrid.setRowLayout(2, 1, 1);
      panelGrid.setRowLayout(3, 4, -1);
      panelGrid.setRowLayout(4, 1, 1);
      panelGrid.setCell(1, 0, titlePanel, -1, 3);
      panelGrid.setCell(3, 0, rankPanel, 1, 0);
      panelGrid.setCell(3, 1, namePanel, 4, 0);
      panelGrid.setCell(3, 2, scorePanel, 4, 0);
      panelGrid.setCell(3, 3, null, 0, 0);

      initMenus();

      mainMenu.addItem(playItem);
      mainMenu.addItem(moreGamesItem);
      mainMenu.addItem(optionsItem);
      mainMenu.addItem(extrasItem);
      mainMenu.addItem(aboutItem);
      //GetMoreGames code
      try
      {
         setupMoreGames();
      }
      catch (Exception e)
      {
         System.out.println("Exception in setupGetMoreGames()");
      }
      mainMenu.addItem(exitItem);

      playMenu.addItem(resumeItem);
      playMenu.addItem(newGameItem);
      playMenu.addItem(continueItem);

      moreGamesMenu.addItem(moreGamesHeader);
      for (i=0; i<3; i++)
      {
         moreGamesMenu.addItem(stageItems[i]);
      }

      optionsMenu.addItem(optionsHeader);
      optionsMenu.addItem(soundItem);
      optionsMenu.addItem(vibrateItem);
      optionsMenu.addItem(unlockItem);
      optionsMenu.addItem(resetScoresItem);
      optionsMenu.addItem(languageEntry);

      languageMenu.addItem(languageBack);
      for (i=0; i<StringTable.languageCount; i++)
      {
         languageMenu.addItem(languageItems[i]);
      }

      extrasMenu.addItem(extrasHeader);
      extrasMenu.addItem(helpItem);
      extrasMenu.addItem(instructionsItem);
      extrasMenu.addItem(creditsItem);
   }

   public final void initMenus()
   {
      int i;

      //GetMoreGames code
      loadOperatorStrings();

      playItem.label = new TextItem(titleFont, StringTable.getString(14) + "");
      moreGamesItem.label = new TextItem(titleFont, StringTable.getString(15) + "");
      optionsItem.label = new TextItem(titleFont, StringTable.getString(16) + "");
      extrasItem.label = new TextItem(titleFont, StringTable.getString(17) + "");
      exitItem.label = new TextItem(titleFont, StringTable.getString(18) + "");

      resumeItem.label = new TextItem(defaultFont, StringTable.getString(30) + "");
      newGameItem.label = new TextItem(titleFont, StringTable.getString(31) + "");
      continueItem.label = new TextItem(titleFont, StringTable.getString(32) + "");

      Menu menu = null;

      moreGamesHeader.label = new TextItem(defaultFont, StringTable.getString(20) + "");

      for (i=0; i<3; i++)
      {
         stageItems[i].label = new TextItem(titleFont, getStageTitle(i));
      }
      
      for (i=0; i<StringTable.languageCount; i++)
      {
         languageItems[i].label = new TextItem(titleFont, StringTable.languageNames[i]);
      }
      
      languageBack.label = new TextItem(defaultFont, StringTable.getString(42) + "");
      languageEntry.label = new TextItem(titleFont, StringTable.getString(42) + "");
      optionsHeader.label = new TextItem(defaultFont, StringTable.getString(16) + "");

      new TextItem(titleFont, " " + StringTable.getString(39) + " ");
      soundLabel        = new TextItem(titleFont, StringTable.getString(40) + " ");

      soundIcon = new ToggleIcon(menuBox, (soundOn ? 0 : 1));
      ItemTable layout = new ItemTable(1);
      layout.setRowLayout(0, 2, -1);
      layout.setCell(0, 0, soundLabel, -1, 2);
      layout.setCell(0, 1, soundIcon, -1, 2);
      layout.layout();
      soundItem.label = layout;

      vibrateLabel      = new TextItem(titleFont, StringTable.getString(41) + " ");
      vibrateIcon = new ToggleIcon(menuBox, (vibrateOn ? 0 : 1));
      layout = new ItemTable(1);
      layout.setRowLayout(0, 2, -1);
      layout.setCell(0, 0, vibrateLabel, -1, 2);
      layout.setCell(0, 1, vibrateIcon, -1, 2);
      layout.layout();
      vibrateItem.label = layout;

      resetScoresItem.label   = new TextItem(titleFont, "CHEAT: RESET HISCORES");
      unlockItem.label        = new TextItem(titleFont, "CHEAT: UNLOCK ALL");

      extrasHeader.label       = new TextItem(defaultFont, StringTable.getString(17) + "");
      helpItem.label         = new TextItem(titleFont, StringTable.getString(43) + "");
      aboutItem.label          = new TextItem(titleFont, StringTable.getString(47) + "");

      helpInfo.panel.anchor = 1;
      instructionsInfo.panel.anchor = 1;

      instructionsItem.label   = new TextItem(titleFont, StringTable.getString(44) + "");
      creditsItem.label        = new TextItem(titleFont, StringTable.getString(46) + "");

      creditsPanel.anchor = 1;
      creditsInfo.panel.anchor = 1;
   }

   public final void buildCredits()
   {
      Application.collectGarbage();

      creditsInfo.panel.clear();

      creditsInfo.panel.addLine(defaultFont, StringTable.getString(60) + "");
      creditsInfo.panel.addLine(titleFont, StringTable.getString(61) + "V" + ((MIDlet)Application.midlet).getAppProperty("MIDlet-Version") + "\n\n\n");
      creditsInfo.panel.addLine(titleFont, StringTable.getString(62) + "\n\n");
      creditsInfo.panel.addLine(titleFont, StringTable.getString(64) + "\n\n");
      creditsInfo.panel.addLine(titleFont, "WWW.BASSTOUR.EXAMPLE\n\n");
   }

   public final void buildHelp()
   {
      Application.collectGarbage();

      helpInfo.panel.clear();

      helpInfo.panel.addLine(defaultFont, StringTable.getString(43) + "\n\n");
      helpInfo.panel.addLine(titleFont, StringTable.getString(52) + "\n");
      helpInfo.panel.addLine(titleFont, StringTable.getString(51) + "\n");
      helpInfo.panel.addLine(titleFont, StringTable.getString(53) + "\n");
   }

   public final void buildInstructions()
   {
      Application.collectGarbage();

      instructionsInfo.panel.clear();

      instructionsInfo.panel.addLine(defaultFont, "\n" + StringTable.getString(44) + "\n");
      instructionsInfo.panel.addLine(titleFont, StringTable.getString(54) + "");
      instructionsInfo.panel.addLine(titleFont, StringTable.getString(55) + "");
      instructionsInfo.panel.addLine(titleFont, StringTable.getString(56) + "");
      instructionsInfo.panel.addLine(titleFont, StringTable.getString(57) + "");
      instructionsInfo.panel.addLine(titleFont, StringTable.getString(58) + "");
      instructionsInfo.panel.addLine(titleFont, StringTable.getString(59) + "");
   }

   public final void buildCreditsRoll()
   {
      Application.collectGarbage();

      String padding = "";
      int h = headerItem.bounds.y - titleImage.frameHeight(0);
      while (h > 0)
      {
         h -= defaultFont.lineHeight();
         padding += "\n";
      }

      creditsPanel.clear();

      creditsPanel.addLine(defaultFont,  "\n\n\n\n\n\n\n\n\n\n\n");

      creditsPanel.addLine(titleFont,  "***\n\n");
      creditsPanel.addLine(defaultFont,  StringTable.getString(65) + "");
      creditsPanel.addLine(titleFont,  "\n\n***\n\n\n");

      creditsPanel.addLine(titleFont, StringTable.getString(66) + "");
      creditsPanel.addLine(titleFont, "\n\n\n***\n\n\n");

      if (finalUnlocked)
      {
         creditsPanel.addLine(titleFont, StringTable.getString(67) + "\n\n");
      }

      creditsPanel.addLine(defaultFont,  StringTable.getString(46) + "\n\n\n\n");

      creditsPanel.addLine(titleFont, "***\n\n");
      creditsPanel.addLine(defaultFont, "NORTHWIND GAMES");
      creditsPanel.addLine(titleFont, "\n\n***\n\n\n");

      creditsPanel.addLine(titleFont, StringTable.getString(68) + "\n\n");
      creditsPanel.addLine(defaultFont, "ALEX CARTER\nSAM MORGAN\nJORDAN BLAKE\n\n");

      creditsPanel.addLine(titleFont, StringTable.getString(69) + "\n\n");
      creditsPanel.addLine(defaultFont, "CAPT. SKETCHPAD\n\n");

      creditsPanel.addLine(titleFont, StringTable.getString(71) + "\n\n");
      creditsPanel.addLine(defaultFont, "CHRIS DALE\n");

      creditsPanel.addLine(titleFont, "\n\n\n***\n\n");
      creditsPanel.addLine(defaultFont, "BLUEPINE STUDIOS");
      creditsPanel.addLine(titleFont, "\n\n***\n\n\n");

      creditsPanel.addLine(defaultFont, "TAYLOR REED\nCASEY HOLT\n");

      creditsPanel.addLine(titleFont, "\n" + StringTable.getString(72) + "\n\n");
      creditsPanel.addLine(defaultFont, "PAT LANE\nR SINGH\nROBIN SHAW\n\n");

      creditsPanel.addLine(titleFont, StringTable.getString(73) + "\n\n");
      creditsPanel.addLine(defaultFont, "DREW HALL\nMORGAN WEST\nKAI BROOKS\nRILEY STONE\nQUINN HART\nAVERY LANG\n\n");

      creditsPanel.addLine(defaultFont, padding);
   }

   private void syncCheatItems()
   {
      resetScoresItem.hidden = !Device.cheatEnabled;
      unlockItem.hidden = !Device.cheatEnabled;
   }

   private void resetPlayMenu()
   {
      resumeItem.hidden = false;
      newGameItem.hidden = false;
      continueItem.hidden = false;

      playMenu.selected = 0;
      playMenu.rebuild();
   }

   private static String getRankLabel(int mode)
   {
      switch (mode)
      {
         case 0:
            return StringTable.getString(76) + "";
         case 1:
            return StringTable.getString(77) + "";
         default:
            return "";
      }
   }

   private static String getModeLabel(int mode)
   {
      switch (mode)
      {
         case 0:
            return StringTable.getString(74) + "";
         case 1:
            return StringTable.getString(75) + "";
         default:
            return "";
      }
   }

   public final static String getStageTitle(int stage)
   {
      switch (stage)
      {
         case 0:
            return StringTable.getString(21) + "";
         case 1:
            return StringTable.getString(22) + "";
         case 2:
            return StringTable.getString(301) + "";
         default:
            return "";
      }
   }

   /**
    * This groups digits with commas. For example, 1234567 becomes "1,234,567" and 5007 becomes
    * "5,007". Inner groups are zero-padded only when a higher group exists.
    */
   public final static String formatNumber(int value)
   {
      int ones = value % 1000;
      int thousands = (value / 1000) % 1000;
      int millions = value / 1000000;

      String str = ones + "";
      if (thousands + millions > 0)
      {
         str = Application.padNumber(ones, 3, '0');
      }
      if (thousands + millions > 0)
      {
         str = ((millions > 0) ? Application.padNumber(thousands, 3, '0') : (thousands + "")) + "," + str;
      }
      if (millions > 0)
      {
         str = millions + "," + str;
      }

      return str;
   }

   /**
    * This gives a short form with a trailing space. For example, 2345678 becomes "2.3M " and
    * 150000 becomes "150K ". A value of 100000 has thousands equal to 100, which is not over 100,
    * so it falls through to formatNumber as "100,000".
    */
   public final static String formatShortValue(int value)
   {
      int thousands = (value / 1000) % 1000;
      int millions = value / 1000000;
      String decimal = "";

      String str = "";
      if (millions > 0)
      {
            // Only one decimal digit is shown, taken from the hundreds of thousands. For example,
            // 2,050,000 shows as "2M " because 50 is not over 99.
            str = millions + ((thousands > 99) ? ("." + (thousands / 100)) : "") + "M ";
      }
      else if (thousands > 100)
      {
         str = thousands + "K ";
      }
      else
      {
         str = formatNumber(value);
      }

      return str;
   }

   /**
    * The value packs the whole units above the low four bits and 0 to 15 in the low four bits. For
    * example, 37 is 2 and 5.
    */
   public final static String formatLbOz(int value)
   {
      return (value >> 4) + " " + StringTable.getString(194) + " " + (value & 0xF) + " " + StringTable.getString(195) + "";
   }

   public final void setupStageList(int level)
   {
      int i;

      // The four column panels share one width, 1.5 line heights of titleFont.
      rankPanel.width = namePanel.width = scorePanel.width = barPanel.width = titleFont.lineHeight() * 3 / 2;
      rankPanel.clear();
      namePanel.clear();
      scorePanel.clear();
      barPanel.clear();

      titlePanel.clear();
      titlePanel.addLine(defaultFont, getStageTitle(level));
      titlePanel.layout();

      String scores = "";
      String names = "";
      String bars = "";

      int score;
      for (i=0; i<GameApp.hiScoreTable.count(level); i++)
      {
         names += GameApp.hiScoreTable.name(level, i) + "\n";
         if (level == 2)
         {
            int s = GameApp.hiScoreTable.score(level, i);
            // On stage 2 the last digit of each score is dropped before formatting. For example,
            // 1237 is shown as 1230.
            scores += formatShortValue(s - (s % 10)) + "\n";
         }
         else
         {
            score = GameApp.hiScoreTable.score(level, i);
            scores += formatLbOz(score) + "\n";

            if (level == 1)
            {
               switch (RankTable.weightClass(score))
               {
                  case 0:
                     bars += "" + StringTable.getString(24) + "\n";
                     break;
                  case 1:
                     bars += "" + StringTable.getString(25) + "\n";
                     break;
                  case 2:
                     bars += "" + StringTable.getString(26) + "\n";
                     break;
                  case 3:
                     bars += "" + StringTable.getString(27) + "\n";
                     break;
                  case 4:
                     bars += "" + StringTable.getString(28) + "\n";
                     break;
                  case 5:
                     bars += "$menu.records.fish.kempy$\n";
                     break;
               }
            }
         }
      }

      FontLoader font = titleFont;
      // Rank numbers are fixed at five rows, whatever the score count.
      rankPanel.addLine(font, "1\n2\n3\n4\n5");
      scorePanel.addLine(font, scores);
      namePanel.addLine(font, names);
      barPanel.addLine(font, bars);

      rankPanel.layout();
      namePanel.layout();
      scorePanel.layout();
      barPanel.layout();

      panelGrid.layout();
   }

   public final void showLoading()
   {
      if (loadingScreen != null)
      {
         loadingScreen = null;
      }

      try
      {
         loadingScreen = new LoadingScreen();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      pushScene(loadingScreen, true);
   }

   public final void resetBackground()
   {
      Application.resetTimer();
      Application.collectGarbage();

      background = null;

      Application.releaseMemory();
      if (brandedBuild)
      {
         setBackground("/title.png");
      }
      else
      {
         setBackground("/title-unbranded.png");
      }

      backgroundColor = -1;

      transitionPhase = 4;
      Scene.panels = new HitArea[2];
   }

   /**
    * The backdrop layers are loaded only once. If the first layer is missing, a single background
    * image is used instead.
    */
   public final void loadBackdrops()
   {
      if (backdropImages[0] == null)
      {
         for (int i=0; i<backdropImages.length; i++)
         {
            backdropImages[i] = ResourceFile.loadImage("/menu-bg_" + i + ".png");
         }
      }
      if (backdropImages[0] == null)
      {
         setBackground("/menu-bg.png");
      }
   }

   public final void showMainMenu()
   {
      resetTo(mainMenu);
      backgroundColor = 0x000000;
   }

   public final static void lockCheats()
   {
      unlocked = false;
   }

   public final static void unlockCheats()
   {
      unlocked = true;
      PlayScreen.clearZones();
   }

   public final void resetMenuTable()
   {
      menuTable.setFocus(0, 0, 0);
      menuTable.setFocus(1, 2, 0);
      menuTable.layout();
   }

   /**
    * Row 2 of menuTable holds the entered scene. The focus calls choose which rows of the table
    * are active per scene type. The main menu scene bypasses this table.
    */
   public final void enterScene(Scene scene)
   {
      if (scene != GameApp.mainMenu)
      {
         menuTable.setCell(2, 0, scene, 1, 0);

         if (scene instanceof Menu)
         {
            Menu menu = (Menu)scene;
            menu.startLevel = startLevel;
         }

         if (scene == resultsScreen)
         {
            menuTable.setFocus(0, 0, 0);
            menuTable.setFocus(1, 0, 0);
         }
         else if (scene == courseScreen)
         {
            if (courseScreen.isIntroActive())
            {
               menuTable.setFocus(0, 0, 0);
               menuTable.setFocus(1, 0, 0);
            }
            else
            {
               menuTable.setFocus(0, 0, 0);
               menuTable.setFocus(1, 2, 0);
            }
         }
         else if (scene == panelGrid || scene instanceof TextPanel || scene instanceof InfoPanel)
         {
            menuTable.setFocus(0, -1, 0);
            menuTable.setFocus(1, 0, 0);
         }
         else
         {
            menuTable.setCell(0, 0, backIcon, 1, 3);
            menuTable.setFocus(0, -1, 0);
            menuTable.setFocus(1, 1, 0);
         }
         menuTable.layout();
      }

      // The checks below run in order, and later ones override transitionPhase. Bit 1 and bit 2
      // choose the captions in drawOverlay. Bit 4, set elsewhere, lets any key pop the scene in
      // update.
      if (scene instanceof Menu)
      {
         Menu menu = (Menu)scene;
         menu.selected = -1;
         menu.reset();
         if (menu == mainMenu)
         {
            transitionPhase = 0;
         }
         else
         {
            transitionPhase = 0x01;
         }
      }

      if (scene instanceof InfoPanel || scene instanceof TextPanel)
      {
         if (GameSettings.finalUnlocked)
         {
            transitionPhase = 0x02;
         }
         else
         {
            transitionPhase = 0x01;
         }
      }

      if (scene == creditsInfo || scene == helpInfo || scene == instructionsInfo)
      {
         transitionPhase = 0x01;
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

      // The first viewing of the credits roll shows no back caption, so the roll plays through.
      // Later viewings allow backing out.
      if (scene == creditsPanel)
      {
         if (!creditsSeen)
         {
            transitionPhase = 0;
         }
         else
         {
            transitionPhase = 0x01;
         }

         buildCreditsRoll();
      }

      if (scene == dialog)
      {
         // A dialog with a cancel key gets bit 1 as well as bit 2.
         transitionPhase = 0x02 | ((cancelKey == -1) ? 0 : 1);
      }

      if (scene == panelGrid)
      {
         transitionPhase = 0x01;
      }

      if (scene == mainMenu)
      {
         lastChoice = -1;
         optionsItem.hidden = false;
      }

      // Hit areas are reset on every scene entry, so stale touch zones from the previous scene are
      // dropped.
      Scene.panels = new HitArea[2];
   }

   /**
    * When save 0 exists, the career is loaded and the player is asked to continue with command 8
    * or restart with command 9. savedMode is set to 1, so a restart stays in career mode. Round
    * and day are shown one-based.
    */
   public final void startCareer()
   {
      gameMode = 1;

      if (GameApp.hasSave(0))
      {
         GameApp.loadCareer();
         savedMode = 1;

         showDialog(StringTable.getString(84) + " " + (CourseScreen.round + 1) + ", "
                 + StringTable.getString(85) + " " + (CourseScreen.day + 1) + ""
                 + StringTable.getString(86) + "\n\n"
                 + StringTable.getString(87) + "",
                 8, 9, true);
      }
      else
      {
         Application.collectGarbage();
         CourseScreen.resetGame();
         Application.collectGarbage();
         pushScene(courseScreen, false);
      }
   }

   /**
    * The mode passed in is stored for the yes command 6 or 7. Mode 1 adds an extra line of text.
    */
   public final void confirmStart(int mode)
   {
      savedMode = mode;

      if (mode == 1)
      {
         showDialog(StringTable.getString(88) + " " + getModeLabel(gameMode) + "?\n\n" +
                    StringTable.getString(87) + " ",
                    6, 7, true);
      }
      else
      {
         showDialog(StringTable.getString(88) + " " + getModeLabel(gameMode) + "? ",
                    6, 7, true);
      }
   }

   /**
    * The mode passed in is stored for command 4. Command 5 cancels and does nothing.
    */
   public final void confirmResume(int mode)
   {
      savedMode = mode;

      showDialog(StringTable.getString(89) + " " +
         getRankLabel(mode) + " " + StringTable.getString(90) + " "
         + getModeLabel(gameMode) + ". " + StringTable.getString(91) + "",
         4, 5, false);
   }

   /**
    * While a menu is current, input is ignored unless state is 1, which blocks selections
    * mid-transition.
    */
   public final void handleKeyInScene(Scene scene, MenuItem item)
   {
      if (state != 1 && currentScene instanceof Menu)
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
            pushScene(playMenu, true);
         }
         if (item == extrasItem)
         {
            pushScene(extrasMenu, true);
         }
         if (item == optionsItem)
         {
            syncCheatItems();
            pushScene(optionsMenu, true);
         }
         if (item == exitItem)
         {
            showDialog(StringTable.getString(80) + "", 2, 3, false);
         }
      }

      if (scene == playMenu)
      {
         if (item == newGameItem)
         {
            lastChoice = 1;

            playScreen.resetState();

            if (GameSettings.gameMode == 1 && GameWorld.isNotEnd())
            {
               confirmResume(0);
            }
            else
            {
               if (GameWorld.isNotEnd())
               {
                  confirmStart(0);
               }
               else
               {
                  if (GameSettings.gameMode == 1)
                  {
                     GameSettings.gameMode = 0;
                  }

                  GameWorld.timeLeft = 5 * 60000;
                  playScreen.resetState();
                  PlayScreen.clearZones();
                  openPlay(true);
               }
            }
         }
         if (item == continueItem)
         {
            lastChoice  = 0;

            // A switch from free play to career in progress shows the resume dialog and then calls
            // startCareer, which may open its own dialog.
            if (GameSettings.gameMode == 0 && GameWorld.isNotEnd())
            {
               confirmResume(1);
               startCareer();
            }
            else
            {
               if (GameWorld.isNotEnd())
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
            if (item == stageItems[n])
            {
               setupStageList(n);
               pushScene(panelGrid, true);
            }
         }
      }

      if (scene == optionsMenu)
      {
         if (item == soundItem)
         {
            soundOn = !soundOn;
            soundIcon.frame = (soundOn ? 0 : 1);
            SoundManager.setEnabled(soundOn);
         }
         if (item == vibrateItem)
         {
            vibrateOn = !vibrateOn;
            vibrateIcon.frame = (vibrateOn ? 0 : 1);
            if (vibrateOn)
            {
               Application.display.vibrate(100);
            }
         }

         if (item == unlockItem)
         {
            unlockCheats();
            showDialog("SCARY BASS UNLOCKED", -1, -1, false);
         }
         else if (item == resetScoresItem)
         {
            lockCheats();
            showDialog("SCARY BASS RE-LOCKED", -1, -1, false);
         }
      }

      // A new language rebuilds every label set from StringTable: menus, the main menu buttons,
      // the play screen and the results labels. It then closes the language menu and saves, so the
      // choice persists.
      if (scene == languageMenu)
      {
         for (int l=0; l<StringTable.languageCount; l++)
         {
            if (item == languageItems[l])
            {
               StringTable.setLanguage(l);
               initMenus();

               GameApp.mainMenu.createButtons();
               playScreen.buildMenus();
               playScreen.initPanels();
               resultsScreen.buildLabels();

               popScene(true);

               GameApp.saveAll();
            }
         }
      }
   }

   /**
    * This scrolls an info panel only when its content is taller than its bounds. Key 1 scrolls one
    * way and key 8 the other, by a distance proportional to the frame time. The scroll bar
    * position is then synced to the panel.
    */
   private void slidePanel(InfoPanel panel)
   {
      int scale = Device.scaleFactor;

      if (panel.panel.viewport.h > panel.bounds.h)
      {
         // 16.16 fixed-point scroll speed, scaled by the screen and the frame time
         int offset = ((0x800000 ^ scale) & 0x8000000) != 0 ? -(int)(-8388608L * scale >> 16) : (int)(8388608L * scale >> 16);
         int d = ((Application.elapsedFixed ^ offset) & 0x8000000) != 0 ? -(int)((long)-Application.elapsedFixed * offset >> 16) : (int)((long)Application.elapsedFixed * offset >> 16);

         if (Device.isKeyDown(1))
         {
            panel.panel.scroll(d);
         }
         else if (Device.isKeyDown(8))
         {
            panel.panel.scroll(-d);
         }
         panel.scroll.scrollBy(-panel.panel.scrollPos);
      }
   }

   public final void update()
   {
      if (currentScene == null)
      {
         updateIntro();
         super.update();
         return;
      }

      if (transitioning)
      {
         return;
      }

      // blinkClock cycles from 0 to 1000 ms, and paint shows the intro prompt only in its upper
      // half, so it blinks once a second.
      blinkClock += Application.elapsedMillis;
      if (blinkClock > 1000)
      {
         blinkClock -= 1000;
      }
      
      if ((transitionPhase & 0x04) != 0 && Device.isKeyPressedThisFrame(1048575))
      {
         popScene(true);
      }
      if (currentScene instanceof InfoPanel)
      {
         slidePanel((InfoPanel)currentScene);
      }

      if (currentScene == resultsScreen)
      {
         if (resultsScreen.resultsPanel != null)
         {
            slidePanel(resultsScreen.resultsPanel);
         }
      }

      if (currentScene == courseScreen)
      {
         slidePanel(CourseScreen.dialog);
      }

      if (currentScene == creditsPanel)
      {
         TextPanel p = (TextPanel)currentScene;

         // 16.16 fixed-point credits speed, scaled by the screen and the frame time
         int offset = ((0x200000 ^ Device.scaleFactor) & 0x8000000) != 0 ? -(int)(-2097152L * Device.scaleFactor >> 16) : (int)(2097152L * Device.scaleFactor >> 16);
         // This scrolls the roll by a frame-time step. When the roll reaches its end, scroll
         // returns false, the credits are marked seen and the scene is popped.
         int d = ((Application.elapsedFixed ^ offset) & 0x8000000) != 0 ? -(int)((long)-Application.elapsedFixed * offset >> 16) : (int)((long)Application.elapsedFixed * offset >> 16);
         if (!p.scroll(-d))
         {
            if (!GameSettings.creditsSeen)
            {
               GameSettings.creditsSeen = true;
            }

            popScene(true);
         }
      }

      super.update();
      // The menu music loop runs only on the plain menu scenes, and only while sound is on and the
      // game is not paused or suspended.
      if (currentScene != GameApp.mainMenu && currentScene != courseScreen && currentScene != playScreen && currentScene != resultsScreen
            && soundOn && !Device.paused && !Application.suspended && SoundManager.channelCount != 0)
      {
         SoundManager.playLoop(0, 0, true, 0);
      }
   }

   /**
    * The base handler always runs first. Commands not listed here have no extra effect.
    */
   public final void handleCommand(int command)
   {
      super.handleCommand(command);
      switch (command)
      {
         case 2:
            Application.quit();
            return;
         // Commands 4, 7 and 9 confirm a new game in the mode stored by the last confirm dialog.
         // Free play restarts with 5 minutes. For career, save 0 is deleted first, so startCareer
         // takes the fresh-game branch.
         case 4:
         case 7:
         case 9:
            GameWorld.session.status = 10;
            CourseScreen.introShown = false;
            gameMode = savedMode;
            if (gameMode == 0)
            {
               replaceScene(mainMenu, null);
               GameWorld.timeLeft = 5 * 60000;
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
            Application.collectGarbage();
            replaceScene(GameApp.mainMenu, playScreen);
            return;
         // This breaks rather than returns, unlike the other cases. Nothing follows the switch, so
         // the effect is the same.
         case 8:
            pushScene(courseScreen, false);
            break;
         case 12:
            showMainMenu();
            return;
         // Commands 17 and 18 answer the start-up sound question. The main menu opens unless the
         // operator message takes the screen first.
         case 17:
            soundOn = true;
            Application.collectGarbage();
            soundIcon.frame = (soundOn ? 0 : 1);
            SoundManager.setEnabled(soundOn);
            SoundManager.playLoop(0, 0, true, 0);
            SoundManager.play(0, SoundManager.volume);
            if (!isOperatorMessageActive())
            {
               showMainMenu();
               return;
            }
            break;
         case 18:
            soundOn = false;
            soundIcon.frame = (soundOn ? 0 : 1);
            SoundManager.setEnabled(soundOn);
            if (!isOperatorMessageActive())
            {
               showMainMenu();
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
            showMainMenu();
            return;
         default:
            break;
      }
   }

   /**
    * Menu items slide in staggered 75 ms apart, each taking 250 ms. The follow-up transition is
    * scheduled after the last one. For example, 4 items give 3 * 75 + 250 = 475 ms. Panels slide
    * in 500 ms, and other scenes go on at once.
    */
   public final int startTransition(int type)
   {
      super.startTransition(type);
      switch (type)
      {
         case 0:
            if (currentScene instanceof Menu)
            {
               Menu menu = (Menu)currentScene;
               menu.rebuild();
               int i;
               for (i=0; i<menu.items.size(); i++)
               {
                  MenuItem item = (MenuItem)menu.items.elementAt(i);
                  if (menu == mainMenu)
                  {
                     BaseCanvas.slideActor(item, 18, i * 75, 250);
                  }
                  else
                  {
                     BaseCanvas.slideActor(item, 17, i * 75, 250);
                  }
               }
               BaseCanvas.scheduleTransition(1, (i - 1) * 75 + 250);
               break;
            }
            if (!(currentScene instanceof InfoPanel) && !(currentScene instanceof TextPanel))
            {
               BaseCanvas.scheduleTransition(1, 0);
               break;
            }
            BaseCanvas.slideActor(currentScene, 24, 0, 500);
            BaseCanvas.scheduleTransition(1, 500);
            break;
         case 2:
            if (currentScene instanceof Menu)
            {
               Menu menu = (Menu)currentScene;
               menu.rebuild();
               // Items furthest from the selection move first
               int furthest = menu.selected > menu.items.size() - menu.selected ? menu.selected : menu.items.size() - menu.selected;
               for (int i=0; i<menu.items.size(); i++)
               {
                  MenuItem item = (MenuItem)menu.items.elementAt(i);
                  if (menu.selected != i)
                  {
                     BaseCanvas.slideActor(item, 34, (furthest - (menu.selected - i < 0 ? -(menu.selected - i) : menu.selected - i)) * 75, 250);
                  }
               }
               BaseCanvas.scheduleTransition(1, furthest * 75 + 250);
               break;
            }
            BaseCanvas.scheduleTransition(1, 0);
            break;
         case 3:
            if (currentScene instanceof Menu)
            {
               Menu menu = (Menu)currentScene;
               menu.rebuild();
               int i;
               for (i=0; i<menu.items.size(); i++)
               {
                  MenuItem item = (MenuItem)menu.items.elementAt(i);
                  // For closing, the stagger runs in reverse, so the last item moves first.
                  BaseCanvas.slideActor(item, 33, (menu.items.size() - i - 1) * 75, 250);
               }
               BaseCanvas.scheduleTransition(1, (i - 1) * 75 + 250);
               break;
            }
            if (!(currentScene instanceof InfoPanel) && !(currentScene instanceof TextPanel))
            {
               BaseCanvas.scheduleTransition(1, 0);
               break;
            }
            BaseCanvas.slideActor(currentScene, 40, 0, 500);
            BaseCanvas.scheduleTransition(1, 500);
            break;
         default:
            break;
      }
      return 0;
   }

   /**
    * This runs while no scene is current. If a background image is present, it waits for any key.
    * If none is present, it goes straight to the start-up question.
    */
   public final void updateIntro()
   {
      if (background != null)
      {
         blinkClock += Application.elapsedMillis;
         if (blinkClock > 1000)
         {
            blinkClock -= 1000;
         }
         if (Device.isKeyPressedThisFrame(1048575))
         {
            background = null;
            loadBackdrops();
            showMainMenu();
            Device.clearKeys();
            showDialog(StringTable.getString(83) + "", 17, 18, true);
            BaseCanvas.slideActor(backIcon, 20, 250, 500);
         }
      }
      else
      {
         showDialog(StringTable.getString(83) + "", 17, 18, true);
         BaseCanvas.slideActor(backIcon, 20, 250, 500);
      }
   }

   public final boolean isScrollingBackdrop()
   {
      return true;
   }

   /**
    * The two layers are drawn from last to first. When backdropOffset is negative, the r
    * computation uses the opposite rounding and scaling.
    */
   public final void paintBackdrop(Graphics g)
   {
      if (backdropImages[0] != null)
      {
         if (isScrollingBackdrop())
         {
            backdropOffset += Application.elapsedFixed;
         }

         int r = backdropOffset / 32;
         if (r < 0)
         {
            r = -(backdropOffset / 32) & 0xFFFF;
         }
         else
         {
            r = ((backdropOffset / 32) & 0xFFFF) * 2;
         }
         
         // Values over 65536 are folded back, so the pan moves out and back. r is a 16.16 fraction
         // of the spare width.
         if (r > 65536)
         {
            r = 65536 - (r - 65536);
         }

         for (int i=backdropImages.length-1; i>=0; i--)
         {
            // This is the pan distance in pixels, once shifted down by 16. For example, r = 32768
            // with an image 100 pixels wider than the screen gives 50 pixels, so r from 0 to 65536
            // pans from the left edge to the right edge.
            int offset = r * (backdropImages[i].getWidth() - Device.screenWidth);
            int y = (i == 0) ? 0 : (Device.screenHeight - backdropImages[i].getHeight());
            if (i == 1)
            {
               // Layer 1 is drawn scaled by GameWorld.backdrop, shifted down 93 logical pixels
               // from its bottom-aligned position.
               GameWorld.backdrop.drawScaled(g, backdropImages[i], -(offset < 0 ? -(-offset >> 16) : (offset >> 16)), 0, y + Device.toLogicalY(93), 0, QuickMath.parse("2.5"), QuickMath.parse("0.07"), false);
            }
            else
            {
               g.drawImage(backdropImages[i], -(offset < 0 ? -(-offset >> 16) : (offset >> 16)), y, Graphics.TOP | Graphics.LEFT);
            }
         }
         return;
      }
      
      if (background != null)
      {
         g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
         return;
      }

      this.paintGradient(g);
   }

   /**
    * During a transition, the snapshot and the live scene are drawn offset by the slide. The same
    * translations are undone at the end, so both translate blocks must stay paired.
    */
   public final void paint(Graphics g)
   {
      if (transitioning)
      {
         g.translate(snapshotSprite.bounds.x, snapshotSprite.bounds.y);
         try
         {
            g.drawRegion(snapshot, screenBounds.x, screenBounds.y, screenBounds.w, screenBounds.h, 0, screenBounds.x, screenBounds.y, Graphics.TOP | Graphics.LEFT);
         }
         catch (Exception e)
         {
         }
         g.translate(slideX, slideY);
      }

      if (currentScene == null)
      {
         super.paint(g);

         if (blinkClock > 500)
         {
            int h = bodyFont.lineHeight();
            StringTable.getString(13);
            final String str = "" + StringTable.getString(138) + "";
            int w = bodyFont.stringWidth(str);

            bodyFont.drawString(g, str, (Device.screenWidth - w) / 2, Device.screenHeight - h, Device.clip);
         }
      }
      else if (currentScene != GameApp.mainMenu && barImage != null)
      {
         if (currentScene != courseScreen && currentScene != playScreen && currentScene != resultsScreen)
         {
            paintBackdrop(g);
         }
         if ((currentScene != null && currentScene instanceof Menu) || currentScene == creditsInfo || currentScene == helpInfo || currentScene == GameSettings.panelGrid || currentScene == instructionsInfo || currentScene == creditsPanel)
         {
            if (currentScene instanceof Menu)
            {
               drawMenuItems(g, (Menu)currentScene);
            }
         }
         menuTable.paint(g);
         drawOverlay(g);
      }
      else if (currentScene == GameApp.mainMenu)
      {
         currentScene.paint(g);
      }

      if (transitioning)
      {
         g.translate(-slideX, -slideY);
         g.translate(-snapshotSprite.bounds.x, -snapshotSprite.bounds.y);
      }

      // The banner counts down once per painted frame, not per millisecond.
      if (cheatBannerTime > 0)
      {
         g.setColor(0);
         g.fillRect(0, (Device.screenHeight / 2) + 6, Device.screenHeight, 14);
         bodyFont.drawString(g, "CHEATS ENABLED", 2, (Device.screenHeight / 2) + 6, Device.clip);
         cheatBannerTime--;
      }
   }

   /**
    * Each row gets a colour interpolated between two fixed colours by its 16.16 fraction down the
    * screen. For example, row 160 of 320 gives 32768, which is half way.
    */
   public final void paintGradient(Graphics g)
   {
      // The clip is widened once, and the flag is cleared so the next call leaves it as set.
      if (ImageLoader.needsClip)
      {
         g.setClip(0, 0, Device.screenWidth * 2, Device.screenHeight * 2);
         ImageLoader.needsClip = false;
      }

      int n, color;

      for (int i=0; i<Device.screenHeight; i++)
      {
         // 16.16 fixed-point position of this row down the screen
         n = (int)(((long)(i < 0 ? -(-i << 16) : i << 16) << 16) / (Device.screenHeight < 0 ? -(-Device.screenHeight << 16) : Device.screenHeight << 16));
         color = ColorRamp.interpolate(n, 666411, 438924);
         g.setColor(color);
         g.fillRect(0, 0 + i, Device.screenWidth, 1);
      }
   }

   /**
    * With more than one frame, the marker frame alternates between rows: even rows use frame 1 and
    * odd rows use frame 0. The marker is centred on the item bounds.
    */
   public final void drawItemMarker(Graphics g, Menu menu, int count, int xpos, int ypos)
   {
      Vector items = menu.items;
      HeaderItem item = (MenuItem)items.elementAt(count);
      int wi = 0;
      int odd = count & 1;

      int index = 0;
      if (barImage.frameCount == 1)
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

      barImage.drawFrame(g, index, (xpos + item.bounds.x + (item.bounds.w / 2) - (barImage.frameWidth(index) / 2) + wi), ypos + item.bounds.y + (item.bounds.h / 2) - (barImage.frameHeight(index) / 2));
   }

   public final void drawMenuItems(Graphics g, Menu menu)
   {
      MenuItem item;
      Vector items = menu.items;
      int i, xpos = 0, ypos = 0;

      for (i=0; i<items.size(); i++)
      {
         item = ((MenuItem)items.elementAt(i));
         if (!item.hidden && (item.enabled || item.selectable))
         {
            drawItemMarker(g, menu, i, xpos, ypos);
         }
      }

      // The selected item is cast to HeaderItem, so selected must be a valid index when this is
      // drawn.
      drawSlider(g, (HeaderItem)menu.items.elementAt(menu.selected));
   }

   public final void drawSlider(Graphics g, HeaderItem item)
   {
      int h = item.bounds.h;
      int w = item.bounds.w;
      int x, y;

      // Sound and vibrate rows contain the toggle icon, so the slider height follows the icon
      // frame, with 4 pixels of margin.
      if (item == soundItem || item == vibrateItem)
      {
         h = menuBox.frameHeight(1) + 4;
      }
      x = item.bounds.x;
      y = item.bounds.y - ((h - item.bounds.h) >> 1);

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
    * A scroll indicator is shown only when an info panel, or the course dialog, has content taller
    * than its bounds. It is centred below the header and clamped so it never runs past the bottom
    * of the screen.
    */
   public final void drawOverlay(Graphics g)
   {
      int stick = -1;
      int cancel = headerItem.bounds.y;
      InfoPanel content = null;
      if (currentScene != null && ((currentScene instanceof InfoPanel) || currentScene == courseScreen))
      {
         if (currentScene == courseScreen)
         {
            content = CourseScreen.dialog;
         }
         else
         {
            content = (InfoPanel)currentScene;
         }

         if (content.panel.viewport.h > content.bounds.h)
         {
            stick = 3;
         }
      }

      if (currentScene == dialog)
      {
         if (cancelKey == -1)
         {
            drawCaption(g, 0, "" + StringTable.getString(92) + "", cancel, bottomMargin, 0, 0);
         }
         else
         {
            drawCaption(g, 0, "" + StringTable.getString(96) + "", cancel, bottomMargin, 0, 0);
            drawCaption(g, 1, "" + StringTable.getString(97) + "", cancel, bottomMargin, 0, 1);
         }
      }
      else
      {
         if ((transitionPhase & 1) != 0)
         {
            drawCaption(g, 1, "" + StringTable.getString(94) + "", cancel, bottomMargin, 0, 2);
         }
         if (((transitionPhase & 2) != 0) && (stick == -1 || stick == 3))
         {
            if (GameSettings.finalUnlocked)
            {
               drawCaption(g, 0, "" + StringTable.getString(92) + "", cancel, bottomMargin, 0, 0);
            }
            else
            {
               drawCaption(g, 0, "" + StringTable.getString(95) + "", cancel, bottomMargin, 0, 0);
            }
         }
      }

      if (stick != -1 && stickImage != null)
      {
         int y = cancel + ((Device.screenHeight - cancel - stickImage.frameHeight(stick)) / 2);
         y = (y < Device.screenHeight - stickImage.frameHeight(stick)) ? y : (Device.screenHeight - stickImage.frameHeight(stick));
         stickImage.drawFrame(g, stick, (Device.screenWidth - stickImage.frameWidth(stick)) / 2, y);
      }
   }

   /**
    * The state is two booleans. loadState must read them in the same order, unlocked first and
    * then vibrateOn.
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
    * Read failures are printed and swallowed, leaving any value not yet read at its previous
    * setting.
    */
   public final void loadState(DataInputStream s) throws IOException
   {
      try
      {
         unlocked = s.readBoolean();
         vibrateOn = s.readBoolean();
         vibrateIcon.frame = (vibrateOn ? 0 : 1);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
}
