/*
 * Runs the game's front-end menus on top of Display. setupScreens builds the menu groups, items
 * and panels, and setupMenuItems labels them again for the current language. setScreen and
 * onItemSelected move between screens, and handleCommand turns dialog answers into actions. Nearly
 * all state is static: groups, items, unlock limits, menuMode and lastDifficulty. The single
 * instance, other classes and this code therefore share the same values. update and the paint
 * methods run every frame, animating the layered background, overlay and selection bars, scrolling
 * panels and drawing soft-key labels; operator application properties can add an extra main-menu
 * entry that opens a URL or shows a message.
 */
package unnamed;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMenu extends Display {

   /**
    * Set by the constructor, so it points at the most recently created menu.
    */
   public static GameMenu instance;
   /**
    * True while playMenu is in its resume form (built by enableHiscoreButtons). Picking a mode
    * then resumes its saved game instead of starting one; setScreen clears it whenever any other
    * screen is shown.
    */
   private static boolean menuLocked = false;
   /**
    * Added to mainMenu only by setupGetMoreGames, and only in operator modes 1 or 2 with both a
    * menu label and a URL present. It is checked before any screen test in onItemSelected.
    */
   public static MenuItem moreGamesItem = new MenuItem(true);
   /**
    * Set from the Operator-Mode property to 0 to 3: 0 means no extra entry, 1 and 2 open
    * operatorUrl, and 3 shows a logo or message. It drops back to 0 whenever the needed properties
    * are missing.
    */
   public static int operatorMode = 0;
   public static String operatorUrl = null;
   public static String operatorPrompt = null;
   public static String operatorLogo = null;
   public static String operatorMessage = null;
   public static String operatorMenu = null;
   /**
    * Break points for wrapping the operator URL in showOperatorMessage. Each separator stays at
    * the end of the line it closes.
    */
   public String[] urlSeparators = new String[]{"/", "?", "."};
   /**
    * Built when the class loads, so the names stay in the language active at that moment even
    * after Strings.selectData switches languages.
    */
   public static final String[] difficultyNames = {"" + Strings.get(365) + "", "" + Strings.get(366) + "", "" + Strings.get(367) + ""};
   /**
    * Which play path started the current game: 0 for rookie or champion, 1 for beginner, 3 for
    * replays, 4 for expert and challenges, 5 for practice. updateMenuModeFromState maps it back to
    * lastDifficulty.
    */
   public static int menuMode = 0;
   /**
    * Saved-game slot index of the chosen mode (0 beginner, 1 rookie, 2 champion, 3 expert), or -1
    * after the main menu is shown. handleCommand(4) uses it to pick the screen to show and the
    * save to delete.
    */
   public static int lastDifficulty = -1;
   public static boolean soundEnabled = false;
   public static boolean musicOn = true;
   public static GameScreen menuLayout = new GameScreen(4);
   public SpriteWrapper titleSprite;
   public Drawable spacer;
   public static PlayerSelectMenu playerSelectScreen;
   public static PoolChallenge challengeScreen;
   public static ItemGroup mainMenu = new ItemGroup();
   public static ItemGroup cupMenu = new ItemGroup();
   public static ItemGroup modeMenu = new ItemGroup();
   public static ItemGroup optionsMenu = new ItemGroup();
   public static ItemGroup extrasMenu = new ItemGroup();
   public static ItemGroup levelMenu = new ItemGroup();
   public static ItemGroup continueMenu = new ItemGroup();
   public static ItemGroup playMenu = new ItemGroup();
   public static ItemGroup matchMenu = new ItemGroup();
   public static ItemGroup statsMenu = new ItemGroup();
   public static ItemGroup replayMenu = new ItemGroup();
   public static ItemGroup slotMenu = new ItemGroup();
   public static GameScreen levelMenuScreen = new GameScreen(5);
   private static TextPanel headerPanel = new TextPanel();
   private static TextPanel indexPanel = new TextPanel();
   private static TextPanel namePanel = new TextPanel();
   private static TextPanel statsPanel = new TextPanel();
   private static ItemGroup languageMenu = new ItemGroup();
   private static MenuItem languageItem = new MenuItem(languageMenu);
   private static MenuItem languageHeaderItem = new MenuItem(false);
   private static MenuItem[] languageItems;
   private static PanelHolder storyPanel = new PanelHolder();
   private static PanelHolder creditsPanel = new PanelHolder();
   private static PanelHolder optionsPanel = new PanelHolder();
   private static PanelHolder helpPanel = new PanelHolder();
   public static TextPanel endingPanel = new TextPanel();
   public static MenuItem playButton;
   private static MenuItem optionsButton;
   private static MenuItem extrasButton;
   private static MenuItem quitButton;
   public static MenuItem playHeaderItem;
   public static MenuItem rookieItem;
   public static MenuItem beginnerItem;
   public static MenuItem expertItem;
   public static MenuItem championItem;
   public static MenuItem hiscoreMenuItem;
   public static MenuItem[] slotItems;
   public static MenuItem challengeItem;
   public static MenuItem infoItem;
   public static MenuItem startChallengeItem;
   public static MenuItem lockedItem;
   public static MenuItem ownedItem;
   public static MenuItem cancelItem;
   public static MenuItem returnItem;
   public static MenuItem[] levelItems;
   public static MenuItem[] difficultyItems;
   public static MenuItem cupButton;
   public static MenuItem cupItem;
   public static MenuItem statsButton;
   public static MenuItem replaysButton;
   public static MenuItem statusItem;
   public static MenuItem replayHeaderItem;
   public static MenuItem[] loadSlots;
   public static MenuItem[] saveSlots;
   public static MenuItem slotButton;
   public static MenuItem slotHeaderItem;
   public static MenuItem[] tableItems;
   private static MenuItem optionsHeaderItem;
   public static MenuItem volumeItem;
   public static MenuItem soundItem;
   private static Caption soundLabel;
   private static SpriteWrapper soundIcon;
   private static MenuItem resetHiscoresItem;
   private static MenuItem unlockAllItem;
   private static MenuItem extrasHeaderItem;
   private static MenuItem storyItem;
   private static MenuItem creditsItem;
   private static MenuItem optionsPanelItem;
   private static MenuItem endingItem;
   private static MenuItem aboutItem;
   /**
    * When true, the text panels and the ending roll use different soft keys, and the ending text
    * gets an extra line.
    */
   public static boolean matchFinished;
   /**
    * True while statsMenu is used to pick a slot to save a replay into rather than to load one.
    * saveReplay clears it.
    */
   public static boolean hasSaveSlot;
   /**
    * Accumulates Application.deltaFixed. Every 4096 units it advances cloudFrame, the animation
    * frame of the ball drawn beside the selected item.
    */
   private static int cloudTimer;
   private static int cloudFrame;
   private static SpriteWrapper leftArrowSprite;
   private static SpriteWrapper rightArrowSprite;
   public static ResourceLoader menuLoader;
   public static ResourceLoader menubarLoader;
   public static Sprite barSprite;
   public static Sprite stickSprite;
   public static Sprite titleImage;
   public static Sprite menuBall;
   public static Sprite overlayImage;
   public static Sprite leftArrow;
   public static Sprite rightArrow;
   public static Sprite brightBar;
   public static Sprite darkBar;
   private static SpriteWrapper overlaySprite;
   public static Sprite blinkSprite;
   public static Sprite chalkSprite;
   /**
    * Timers in milliseconds for the overlay's two small animations. paintOverlay resets them to
    * random values after each showing.
    */
   public int blinkTimer;
   public int blinkX;
   public int blinkY;
   public int chalkX;
   public int chalkY;
   public Image[] menuBackgrounds;
   /**
    * Y position of each background layer, indexed like menuBackgrounds.
    */
   public static int[] backgroundOffsets;
   public int chalkTimer;
   /**
    * Records whether the last replay came from statsMenu (true) or replayMenu (false).
    */
   public static boolean isLoadSlot;
   /**
    * Copied into ItemGroup.columns by setScreen and tested when building level labels. It is 1 by
    * default and 512 once an overlay image exists.
    */
   public static int layoutMode;
   /**
    * Unlock level for each kind, compared inclusively by isUnlocked. Index 1 gates the challenge
    * levels in levelMenu.
    */
   public static int[] unlockLimits;
   private static int selectedLoadSlot;
   /**
    * Millisecond counter that wraps each second. The loading prompt is drawn only in its second
    * half.
    */
   private static int menuTimer;
   /**
    * Running parallax counter fed by Application.deltaFixed; paintBackground folds it into a
    * back-and-forth offset.
    */
   private int backgroundScroll;

   /**
    * Runs when moreGamesItem is picked. In modes 1 and 2 a non-empty prompt is shown as a dialog
    * whose confirm answer is command 25 and whose cancel is command 3, which does nothing. Without
    * a prompt, command 25 runs at once, stopping music and opening the URL. Mode 3 shows the
    * message dialog; mode 0 does nothing.
    */
   private void updateMenuMode() {
      if(operatorMode != 1 && operatorMode != 2) {
         if(operatorMode == 3) {
            this.showOperatorMessage(false);
         }
      } else if(operatorPrompt != null && operatorPrompt.length() != 0) {
         this.showDialog("", 25, 3, true);
         messageBox.clear();
         messageBox.append(defaultFont, operatorPrompt);
         messageBox.layout();
      } else {
         this.handleCommand(25);
      }

   }

   /**
    * openPlatformUrl catches its own exceptions and returns false. Only mode 1 quits after a
    * successful request. On failure the message is shown only when one is configured.
    */
   private void tryConnectOperator() {
      try {
         System.out.println(new StringBuffer().append("Attempting to connect to: ").append(operatorUrl).toString());
         if(openPlatformUrl(operatorUrl)) {
            if(operatorMode == 1) {
               System.out.println("Connected OK, quitting...");
               this.handleCommand(2);
            }
         } else if(operatorMessage != null && operatorMessage.length() != 0) {
            System.out.println("Failed to connect, showing error message...");
            this.showOperatorMessage(false);
         }
      } catch (Exception exception) {
         // Any other exception here quits the application through command 2.
         System.out.println(new StringBuffer().append("Exception reading app property: ").append(exception).toString());
         this.handleCommand(2);
      }

   }

   /**
    * Runs once from setupScreens, between adding extrasButton and quitButton, so an added entry
    * sits just above quit.
    */
   private void setupGetMoreGames() {
      String mode;
      if((mode = ((MIDlet)Application.midlet).getAppProperty("Operator-Mode")) != null) {
         // Digits are tested in order 0 to 3, so a value containing several digits takes the first
         // one found. For example, "12" gives mode 1.
         if(mode.indexOf("0") != -1) {
            operatorMode = 0;
         } else if(mode.indexOf("1") != -1) {
            operatorMode = 1;
         } else if(mode.indexOf("2") != -1) {
            operatorMode = 2;
         } else if(mode.indexOf("3") != -1) {
            operatorMode = 3;
         }
      } else {
         String linkEnabled;
         // Without Operator-Mode, a GameLinkEnabled value containing TRUE, True or true selects
         // mode 2.
         if((linkEnabled = ((MIDlet)Application.midlet).getAppProperty("GameLinkEnabled")) != null && (linkEnabled.indexOf("TRUE") != -1 || linkEnabled.indexOf("True") != -1 || linkEnabled.indexOf("true") != -1)) {
            operatorMode = 2;
         }
      }

      if(operatorMode != 0) {
         this.loadOperatorProperties();
         operatorLogo = this.getOperatorProperty("Operator-Logo");
         if(operatorLogo == null) {
            operatorLogo = "gmg.png";
         }

         // In mode 3 the logo becomes the screen background. If it fails to load, operatorLogo is
         // cleared, which makes isGetMoreGamesActive show the text message instead.
         if(operatorMode == 3) {
            Application.flushImages();
            this.loadBackground(new StringBuffer().append("/").append(operatorLogo).toString());
            if(this.background == null) {
               operatorLogo = null;
            }
         }

         if(operatorMode == 1 || operatorMode == 2) {
            if(operatorMenu != null && operatorUrl != null && operatorMenu.length() != 0 && operatorUrl.length() != 0) {
               moreGamesItem.label = new Caption(defaultFont, operatorMenu);
               mainMenu.add(moreGamesItem);
            } else {
               System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
               operatorMode = 0;
            }
         }
      }

   }

   /**
    * Returns the smallest index of any separator that lies strictly after start, or -1 if there is
    * none. Because the search begins at start + 1, a separator at index 0 is never found. For
    * "A.B/C", start 0 gives 1 (the dot), and start 1 then gives 3 (the slash).
    */
   private int findSeparator(String text, int start) {
      int nearest = -1;

      for(int i = 0; i < this.urlSeparators.length; ++i) {
         int index;
         if((index = text.indexOf(this.urlSeparators[i], start + 1)) != -1 && (index < nearest || nearest == -1)) {
            nearest = index;
         }
      }

      return nearest;
   }

   /**
    * Copies text, replacing each six-character sequence of a backslash, 'u' and four hex digits
    * with the single char of that code. A sequence cut short at the end of the text is copied
    * unchanged. Bad hex digits make parseInt throw, and getOperatorProperty catches that and
    * returns null.
    */
   private String decodeUnicode(String text) {
      int pos = 0;
      int length = text.length();
      StringBuffer buffer = new StringBuffer();

      while(pos < length) {
         char ch;
         if((ch = text.charAt(pos)) == '\\' && pos + 6 <= length && text.charAt(pos + 1) == 'u') {
            int code = Integer.parseInt(text.substring(pos + 2, pos + 6), 16);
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
    * Tries the key suffixed with the current locale, then with "-gn", then the bare key, and
    * returns the first one found after Unicode unescaping. Any exception gives null.
    */
   private String getOperatorProperty(String key) {
      try {
         String locale = Strings.locale();
         String value;
         if((value = ((MIDlet)Application.midlet).getAppProperty(new StringBuffer().append(key).append("-").append(locale).toString())) == null) {
            value = ((MIDlet)Application.midlet).getAppProperty(new StringBuffer().append(key).append("-gn").toString());
         }

         if(value == null) {
            value = ((MIDlet)Application.midlet).getAppProperty(key);
         }

         if(value == null) {
            return null;
         } else {
            String decoded;
            decoded = this.decodeUnicode(value);
            return decoded;
         }
      } catch (Exception exception) {
         return null;
      }
   }

   /**
    * Re-run by setupMenuItems after a language change, so the URL, prompt, message and menu label
    * follow the new locale. Prompt, message and label are upper-cased. The entry's label is
    * rebuilt only if it already has one, that is, only after setupGetMoreGames added it.
    */
   private void loadOperatorProperties() {
      try {
         operatorUrl = this.getOperatorProperty("Operator-URL");
         if(operatorUrl == null) {
            operatorUrl = this.getOperatorProperty("GameUrl");
         }

         operatorPrompt = this.getOperatorProperty("Operator-Prompt");
         if(operatorPrompt != null) {
            operatorPrompt = operatorPrompt.toUpperCase();
         }

         operatorMessage = this.getOperatorProperty("Operator-Message");
         if(operatorMessage != null) {
            operatorMessage = operatorMessage.toUpperCase();
         }

         operatorMenu = this.getOperatorProperty("Operator-Menu");
         if(operatorMenu == null) {
            operatorMenu = this.getOperatorProperty("GameLinkName");
         }

         if(operatorMenu != null) {
            operatorMenu = operatorMenu.toUpperCase();
         }

         if(moreGamesItem.label != null) {
            moreGamesItem.label = new Caption(defaultFont, operatorMenu);
         }
      } catch (Exception exception) {
         Application.reportError(4);
      }

   }

   /**
    * The URL is upper-cased and wrapped at separators, so that each line stays under screen width
    * minus px(16). The separator itself stays at the end of its line, and lines are joined by a
    * space. With no URL only the message is shown. Any exception shows no dialog at all.
    */
   private void showOperatorMessage(boolean returnToMenu) {
      try {
         String remaining = operatorUrl == null ? null : operatorUrl.toUpperCase();
         String wrapped = "";

         // break the URL at separators so each line fits the screen width
         while(remaining != null) {
            // lastFitting ends as the furthest separator whose preceding text fits the width
            // limit.
            int separator = this.findSeparator(remaining, 0);
            int lastFitting = -1;

            for(; separator != -1 && smallFont.stringWidth(remaining.substring(0, separator)) < Layout.screenWidth - Layout.px(16); separator = this.findSeparator(remaining, separator)) {
               lastFitting = separator;
            }

            // If no separator fits, lastFitting is -1 and the whole remainder is taken as one
            // line, even when it is too wide.
            if(lastFitting != -1 && smallFont.stringWidth(remaining) > Layout.screenWidth - Layout.px(16)) {
               wrapped = new StringBuffer().append(wrapped).append(remaining.substring(0, lastFitting + 1)).append(" ").toString();
               remaining = remaining.substring(lastFitting + 1, remaining.length());
            } else {
               wrapped = new StringBuffer().append(wrapped).append(remaining).toString();
               remaining = null;
            }
         }

         // With returnToMenu the dialog answers with command 26, which stops music and returns to
         // the main menu; otherwise it answers with command 3, which does nothing.
         this.showDialog(new StringBuffer().append(operatorMessage).append("\n\n").append(wrapped).toString(), returnToMenu?26:3, -1, true);
      } catch (Exception exception) {
         if(returnToMenu) {
            this.showMainMenu();
         }
         return;
      }

   }

   /**
    * Called after the startup sound question. It returns true only in mode 3 when no logo is
    * loaded and a message exists; it then shows that message, and the caller skips showing the
    * main menu. With mode 3, no logo and no message, the mode drops to 0.
    */
   private boolean isGetMoreGamesActive() {
      if(operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0)) {
         if(operatorMessage != null && operatorMessage.length() != 0) {
            System.out.println("GetMoreGames: showing screen");
            this.showOperatorMessage(true);
            return true;
         }

         System.out.println("GetMoreGames: error reading Operator-Message from JAD");
         operatorMode = 0;
      }

      System.out.println("GetMoreGames: Message not active");
      System.out.println(new StringBuffer().append("gmgMode=").append(operatorMode).append(" gmgLogo=").append(operatorLogo).toString());
      return false;
   }

   /**
    * Returns true once platformRequest returns without throwing. Every exception is printed and
    * gives false.
    */
   public static final boolean openPlatformUrl(String url) {
      try {
         ((MIDlet)Application.midlet).platformRequest(url);
         return true;
      } catch (ConnectionNotFoundException exception) {
         System.out.println(exception.toString());
      } catch (Exception exception) {
         System.out.println(exception.toString());
      }

      return false;
   }

   /**
    * The blink and chalk spots are offsets from the overlay sprite's position, scaled to the
    * screen by Layout.
    */
   public GameMenu() {
      this.blinkTimer = 0;
      this.blinkX = Layout.px(43);
      this.blinkY = Layout.py(51);
      this.chalkX = Layout.px(68);
      this.chalkY = Layout.py(149);
      this.menuBackgrounds = new Image[4];
      this.chalkTimer = 0;
      this.backgroundScroll = 0;
      instance = this;
   }

   /**
    * Menu mode 1 keeps BallControl active and its mode as they are. keepState is also kept during
    * session state 3. After the reset the game screen starts on the row chosen in
    * BallControl.selectedIndex.
    */
   public final void restartGame() {
      if(menuMode != 1) {
         BallControl.active = false;
         BallControl.setMode(3);
      }

      if(menuMode != 1 && Session.sessionState != 3) {
         BallControl.keepState = false;
      }

      GameApp.gameScreen.resetGame();
      BallControl.setFlag(BallControl.selectedIndex);
      GameApp.setState(2);
   }

   /**
    * Must run before setupMenuItems, because the slot, level, table and language arrays are filled
    * with items here and setupMenuItems relabels every entry.
    */
   public final void setupScreens() {
      ResourceLoader smallFontLoader = new ResourceLoader("/smallfont.is", false, true, true);
      smallFont = new TextFont(smallFontLoader, "smallfont");
      ResourceLoader mediumFontLoader;
      if((mediumFontLoader = new ResourceLoader("/mediumfont.is", false, true, true)).getSprite("mediumfont") != null) {
         mediumFont = new TextFont(mediumFontLoader, "mediumfont");
         mediumFont.spacingX = 0;
         mediumFont.spacingY = 0;
      } else {
         // With no medium font sheet, mediumFont is the same object as smallFont. The two
         // colorIndex writes below then land on one font, and the later -1 is the one kept.
         mediumFont = smallFont;
      }

      mediumFont.colorIndex = 0;
      smallFont.colorIndex = -1;
      // defaultFont is a separate font built from smallFont, so its colorIndex of -2 does not
      // affect smallFont.
      defaultFont = new TextFont(smallFont);
      defaultFont.colorIndex = -2;
      menubarLoader = new ResourceLoader("/menubars.is", false, true, false);
      barSprite = menubarLoader.getSprite("bar");
      titleImage = Sprite.load("/menu-title_00.png");
      menuLoader = new ResourceLoader("/menu.is", false, true, false);
      buttonIcon = menuLoader.getSprite("button-icon");
      stickSprite = menuLoader.getSprite("stick");
      leftArrow = menuLoader.getSprite("left-tri");
      rightArrow = menuLoader.getSprite("right-tri");
      menuBall = menuLoader.getSprite("menu-ball");
      brightBar = Sprite.load("/menubarbright.png");
      darkBar = Sprite.load("/menubardark.png");
      leftArrowSprite = new SpriteWrapper(leftArrow, 0);
      rightArrowSprite = new SpriteWrapper(rightArrow, 0);
      overlayImage = Sprite.load("/menu_overlay.png");
      if(overlayImage != null) {
         overlaySprite = new SpriteWrapper(overlayImage, 0);
         // The overlay starts fully left of the screen and bottom-aligned. onFrame(0) later moves
         // it to x 0 and animates it in.
         overlaySprite.bounds.x = (short)-overlayImage.width(0);
         overlaySprite.bounds.y = (short)(Layout.screenHeight - overlayImage.height(0));
      }

      blinkSprite = Sprite.load("/davis_blink.png");
      chalkSprite = Sprite.load("/cue_chalk.png");
      Application.flushImages();
      this.titleSprite = new SpriteWrapper(titleImage, 0);
      this.spacer = new Drawable();
      // Spacer height is the larger of the font line height and frame 2 of the button icon. For
      // example, 12 and 16 give 16.
      this.spacer.bounds.height = defaultFont.lineHeight() > buttonIcon.height(2)?defaultFont.lineHeight():buttonIcon.height(2);
      menuLayout.owner = this;
      // Four rows: the title in row 0, the current screen in row 2 (placed by setScreen), and the
      // spacer in row 3. The spacer's y is later used as the top of the soft-key area.
      menuLayout.setCell(0, 1, -1, 0);
      menuLayout.setCell(1, 1, 1, 0);
      menuLayout.setCell(2, 1, 3, 0);
      menuLayout.setCell(3, 1, -1, 0);
      menuLayout.setCellContent(0, 0, this.titleSprite, 1, 3);
      menuLayout.setCellContent(3, 0, this.spacer, 1, 0);
      if(overlayImage != null) {
         layoutMode = 512;
      }

      // A failure building either of these screens is only printed, and the field stays null.
      try {
         playerSelectScreen = new PlayerSelectMenu();
         playerSelectScreen.bounds.y = 0;
         playerSelectScreen.bounds.height = (short)(Layout.screenHeight - this.bottomMargin);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      try {
         challengeScreen = new PoolChallenge();
         challengeScreen.bounds.y = 0;
         challengeScreen.bounds.height = (short)(Layout.screenHeight - this.bottomMargin);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      int i;
      for(i = 0; i < 5; ++i) {
         loadSlots[i] = new MenuItem(true);
         saveSlots[i] = new MenuItem(true);
      }

      languageItems = new MenuItem[Strings.itemCount];

      for(i = 0; i < Strings.itemCount; ++i) {
         languageItems[i] = new MenuItem(true);
      }

      for(i = 0; i < 3; ++i) {
         tableItems[i] = new MenuItem(true);
      }

      // The four panels laid out in levelMenuScreen by showReplayList: a header, then index, score
      // and name columns in row 3.
      headerPanel.mode = 257;
      statsPanel.mode = 257;
      namePanel.mode = 257;
      indexPanel.mode = 257;
      headerPanel.layout();
      levelMenuScreen.setCell(0, 1, 1, 0);
      levelMenuScreen.setCell(1, 1, -1, 0);
      levelMenuScreen.setCell(2, 1, 1, 0);
      levelMenuScreen.setCell(3, 3, -1, 0);
      levelMenuScreen.setCell(4, 1, 1, 0);
      levelMenuScreen.setCellContent(1, 0, headerPanel, -1, 3);
      levelMenuScreen.setCellContent(3, 0, indexPanel, 1, 0);
      levelMenuScreen.setCellContent(3, 1, statsPanel, 3, 0);
      levelMenuScreen.setCellContent(3, 2, namePanel, 3, 0);

      for(i = 0; i < 6; ++i) {
         slotItems[i] = new MenuItem(true);
      }

      for(i = 0; i < levelItems.length; ++i) {
         levelItems[i] = new MenuItem(true);
      }

      this.setupMenuItems();
      // Main menu order is play, cup, options, extras, then any operator entry, then quit.
      mainMenu.add(playButton);
      mainMenu.add(cupButton);
      mainMenu.add(optionsButton);
      mainMenu.add(extrasButton);

      try {
         this.setupGetMoreGames();
      } catch (Exception exception) {
         System.out.println("Exception in setupGetMoreGames()");
      }

      mainMenu.add(quitButton);
      // cancelItem and lockedItem lead the group but are hidden by resetRaceLocks and shown by
      // enableHiscoreButtons.
      playMenu.add(cancelItem);
      playMenu.add(lockedItem);
      playMenu.add(playHeaderItem);
      playMenu.add(beginnerItem);
      playMenu.add(rookieItem);
      playMenu.add(expertItem);
      playMenu.add(championItem);
      matchMenu.add(hiscoreMenuItem);

      for(i = 0; i < 6; ++i) {
         matchMenu.add(slotItems[i]);
      }

      // returnItem is the same object in both levelMenu and continueMenu.
      levelMenu.add(returnItem);

      for(i = 0; i < levelItems.length; ++i) {
         levelMenu.add(levelItems[i]);
      }

      continueMenu.add(returnItem);

      for(i = 0; i < difficultyItems.length; ++i) {
         continueMenu.add(difficultyItems[i]);
      }

      modeMenu.add(challengeItem);
      modeMenu.add(infoItem);
      modeMenu.add(startChallengeItem);
      cupMenu.add(cupItem);
      cupMenu.add(slotButton);
      cupMenu.add(replaysButton);
      cupMenu.add(statsButton);
      slotMenu.add(slotHeaderItem);

      for(i = 0; i < 3; ++i) {
         slotMenu.add(tableItems[i]);
      }

      statsMenu.add(statusItem);
      replayMenu.add(replayHeaderItem);

      for(i = 0; i < 5; ++i) {
         // statsMenu holds the five replay-slot items and replayMenu holds the five hiscore-replay
         // items. onItemSelected maps them to replay slots 0 to 4 and 5 to 9.
         statsMenu.add(loadSlots[i]);
         replayMenu.add(saveSlots[i]);
      }

      optionsMenu.add(optionsHeaderItem);
      optionsMenu.add(soundItem);
      optionsMenu.add(volumeItem);
      optionsMenu.add(unlockAllItem);
      optionsMenu.add(resetHiscoresItem);
      optionsMenu.add(languageItem);
      languageMenu.add(languageHeaderItem);

      for(i = 0; i < Strings.itemCount; ++i) {
         languageMenu.add(languageItems[i]);
      }

      extrasMenu.add(extrasHeaderItem);
      extrasMenu.add(storyItem);
      extrasMenu.add(aboutItem);
      extrasMenu.add(creditsItem);
      extrasMenu.add(optionsPanelItem);
      extrasMenu.add(endingItem);
   }

   /**
    * This reloads the operator strings and rebuilds every label for the current language. It is
    * called again after a language switch. It also creates difficultyItems on the first call and
    * relabels the same items on later calls.
    */
   public final void setupMenuItems() {
      this.loadOperatorProperties();
      // Each call makes new label objects, so layouts built earlier must be laid out again to use
      // them.
      lockedItem.label = new Caption(smallFont, "" + Strings.get(9) + "");
      ownedItem.label = new Caption(smallFont, "" + Strings.get(9) + "");
      cancelItem.label = new Caption(smallFont, "" + Strings.get(8) + "");
      playButton.label = new Caption(smallFont, "" + Strings.get(7) + "");
      cupButton.label = new Caption(smallFont, "" + Strings.get(10) + "");
      optionsButton.label = new Caption(smallFont, "" + Strings.get(11) + "");
      extrasButton.label = new Caption(smallFont, "" + Strings.get(12) + "");
      quitButton.label = new Caption(smallFont, "" + Strings.get(13) + "");
      playHeaderItem.label = new Caption(mediumFont, "" + Strings.get(15) + "");
      rookieItem.label = new Caption(smallFont, "" + Strings.get(16) + "");
      beginnerItem.label = new Caption(smallFont, "" + Strings.get(356) + "");
      championItem.label = new Caption(smallFont, "" + Strings.get(19) + "");
      expertItem.label = new Caption(smallFont, "" + Strings.get(18) + "");
      hiscoreMenuItem.label = new Caption(mediumFont, "" + Strings.get(21) + "");
      returnItem.label = new Caption(mediumFont, "" + Strings.get(17) + "");

      int i;
      for(i = 0; i < 6; ++i) {
         slotItems[i].label = new Caption(smallFont, BallControl.getStatLabel(0, i));
      }

      for(i = 0; i < difficultyItems.length; ++i) {
         // difficultyItems are created lazily on the first call. setupScreens then adds them to
         // continueMenu, which it can do because it calls this method first.
         if(difficultyItems[i] == null) {
            difficultyItems[i] = new MenuItem(true);
         }
         difficultyItems[i].label = new Caption(smallFont, difficultyNames[i]);
      }

      for(i = 0; i < levelItems.length; ++i) {
         // With the default limit of 0 for kind 1, only level 0 shows a difficulty name. Levels 1
         // and 2 show the locked text and are disabled.
         String text = isUnlocked(1, i)?difficultyNames[i]:"" + Strings.get(14) + "";
         levelItems[i].enabled = isUnlocked(1, i);
         BallSprite sprite;
         (sprite = new BallSprite(layoutMode == 1 ? 1 : 0, defaultFont, text)).bounds.width = defaultFont.stringWidth(new StringBuffer().append(text).append("a").toString());
         levelItems[i].label = sprite;
      }

      challengeItem.label = new Caption(mediumFont, "" + Strings.get(18) + "");
      infoItem.label = new Caption(smallFont, "" + Strings.get(27) + "");
      startChallengeItem.label = new Caption(smallFont, "" + Strings.get(28) + "");
      TextFont font = smallFont;
      cupItem.label = new Caption(mediumFont, "" + Strings.get(34) + "");
      statsButton.label = new Caption(font, "" + Strings.get(35) + "");
      replaysButton.label = new Caption(font, "" + Strings.get(38) + "");
      statusItem.label = new Caption(font, "" + Strings.get(39) + "");
      replayHeaderItem.label = new Caption(font, "" + Strings.get(38) + "");

      for(i = 0; i < 5; ++i) {
         loadSlots[i].label = new Caption(font, "" + Strings.get(41) + "");
         saveSlots[i].label = new Caption(font, new StringBuffer().append("").append(i).append(".REPLAY").toString());
      }

      slotButton.label = new Caption(font, "" + Strings.get(36) + "");
      slotHeaderItem.label = new Caption(mediumFont, "" + Strings.get(48) + "");

      for(i = 0; i < 3; ++i) {
         tableItems[i].label = new Caption(defaultFont, getDifficultyName(i));
      }

      for(i = 0; i < Strings.itemCount; ++i) {
         languageItems[i].label = new Caption(smallFont, Strings.labels[i]);
      }

      languageHeaderItem.label = new Caption(mediumFont, "" + Strings.get(58) + "");
      languageItem.label = new Caption(smallFont, "" + Strings.get(58) + "");
      optionsHeaderItem.label = new Caption(mediumFont, "" + Strings.get(11) + "");
      // Volume row: the label with an arrow sprite in the cells on each side. paintSlider draws
      // the level bar under it.
      Caption volumeLabel = new Caption(smallFont, new StringBuffer().append(" ").append(Strings.get(56)).append(" ").toString());
      GameScreen volumeScreen;
      (volumeScreen = new GameScreen(1)).setCell(0, 3, -1, 0);
      volumeScreen.setCellContent(0, 0, leftArrowSprite, -1, 2);
      volumeScreen.setCellContent(0, 1, volumeLabel, -1, 2);
      volumeScreen.setCellContent(0, 2, rightArrowSprite, -1, 2);
      volumeScreen.layout();
      volumeItem.label = volumeScreen;
      soundLabel = new Caption(smallFont, new StringBuffer().append("").append(Strings.get(57)).append(" ").toString());
      // soundIcon is replaced on every call. Later frame updates reach the new icon because they
      // go through this field.
      soundIcon = new SpriteWrapper(buttonIcon, soundEnabled?0:1);
      GameScreen soundScreen;
      (soundScreen = new GameScreen(1)).setCell(0, 2, -1, 0);
      soundScreen.setCellContent(0, 0, soundLabel, -1, 2);
      soundScreen.setCellContent(0, 1, soundIcon, -1, 2);
      soundScreen.layout();
      soundItem.label = soundScreen;
      // These two labels are fixed and not translated; updateToggleStates hides both unless
      // Layout.cheatsEnabled.
      resetHiscoresItem.label = new Caption(smallFont, "CHEAT: RESET HISCORES");
      unlockAllItem.label = new Caption(smallFont, "CHEAT: UNLOCK ALL");
      extrasHeaderItem.label = new Caption(mediumFont, "" + Strings.get(12) + "");
      storyItem.label = new Caption(smallFont, "" + Strings.get(59) + "");
      aboutItem.label = new Caption(smallFont, "" + Strings.get(63) + "");
      storyPanel.panel.mode = 1;
      creditsPanel.panel.mode = 1;
      optionsPanel.panel.mode = 1;
      creditsItem.label = new Caption(smallFont, new StringBuffer().append("").append(Strings.get(60)).append("").toString());
      optionsPanelItem.label = new Caption(smallFont, new StringBuffer().append("").append(Strings.get(61)).append("").toString());
      endingItem.label = new Caption(smallFont, new StringBuffer().append("").append(Strings.get(62)).append("").toString());
      endingPanel.mode = 1;
      helpPanel.panel.mode = 1;
   }

   /**
    * This and the other build methods below are called from setScreen each time their panel opens,
    * so the text follows the current language. Pending keys are cleared first, and the panel is
    * emptied before new text is added.
    */
   public final void buildHelpText() {
      Application.clearKeys();
      helpPanel.panel.clear();
      helpPanel.panel.append(mediumFont, "" + Strings.get(75) + "");
      // Shows the MIDlet-Version application property after a "V".
      helpPanel.panel.append(smallFont, new StringBuffer().append("").append(Strings.get(76)).append("V").append(((MIDlet)Application.midlet).getAppProperty("MIDlet-Version")).append("\n\n\n").toString());
      helpPanel.panel.append(smallFont, "" + Strings.get(77) + "\n\n");
      helpPanel.panel.append(smallFont, "" + Strings.get(78) + "\n\n");
      helpPanel.panel.append(smallFont, "" + Strings.get(79) + "\n\n");
   }

   public final void buildStoryText() {
      Application.clearKeys();
      storyPanel.panel.clear();
      storyPanel.panel.append(mediumFont, "" + Strings.get(64) + "");
      storyPanel.panel.append(smallFont, "" + Strings.get(65) + " \n\n");
      storyPanel.panel.append(smallFont, "" + Strings.get(67) + " \n\n");
   }

   public final void buildCreditsText() {
      Application.clearKeys();
      creditsPanel.panel.clear();
      creditsPanel.panel.append(mediumFont, "" + Strings.get(70) + "");
      creditsPanel.panel.append(smallFont, "" + Strings.get(71) + "");
      creditsPanel.panel.append(smallFont, "" + Strings.get(72) + "");
      creditsPanel.panel.append(smallFont, "" + Strings.get(74) + "");
   }

   public final void buildOptionsText() {
      Application.clearKeys();
      optionsPanel.panel.clear();
      optionsPanel.panel.append(mediumFont, "" + Strings.get(80) + "");
      optionsPanel.panel.append(smallFont, "" + Strings.get(81) + "");
      optionsPanel.panel.append(smallFont, "" + Strings.get(82) + "");
      optionsPanel.panel.append(smallFont, "" + Strings.get(83) + "");
      optionsPanel.panel.append(smallFont, "" + Strings.get(84) + "");
      optionsPanel.panel.append(smallFont, "" + Strings.get(85) + "");
      optionsPanel.panel.append(smallFont, "" + Strings.get(86) + "");
      optionsPanel.panel.append(smallFont, "" + Strings.get(87) + "");
   }

   public final void buildEndingText() {
      Application.clearKeys();
      String padding = "";
      // Gap between the title and the spacer, in pixels. The loop adds one newline per started
      // line height: a gap of 100 with a 12-pixel line gives 9 newlines.
      int remaining = this.spacer.bounds.y - titleImage.height(0);

      // trailing blank lines so the roll scrolls fully off the screen
      while(remaining > 0) {
         remaining -= mediumFont.lineHeight();
         padding = new StringBuffer().append(padding).append("\n").toString();
      }

      endingPanel.clear();
      // The leading newlines start the roll below the visible area, and update scrolls it up.
      endingPanel.append(mediumFont, "\n\n\n\n\n\n\n\n\n\n\n");
      endingPanel.append(smallFont, "***\n\n");
      endingPanel.append(mediumFont, "" + Strings.get(88) + "");
      endingPanel.append(smallFont, "\n\n***\n\n\n");
      endingPanel.append(smallFont, "" + Strings.get(89) + "");
      endingPanel.append(smallFont, "\n\n\n***\n\n\n\n");
      if(matchFinished) {
         endingPanel.append(smallFont, new StringBuffer().append("").append(Strings.get(95)).append("\n\n").toString());
      }

      endingPanel.append(mediumFont, "" + Strings.get(62) + "\n\n\n\n");
      endingPanel.append(smallFont, "" + Strings.get(90) + "\n\n");
      endingPanel.append(mediumFont, "ALEX MORGAN\nSAM TURNER\n\n\n\n");
      endingPanel.append(smallFont, "" + Strings.get(91) + "\n\n");
      endingPanel.append(mediumFont, "JORDAN BLAKE\nROBIN \'ACE\' WELLS\n\n\n");
      endingPanel.append(smallFont, "" + Strings.get(94) + "\n\n");
      endingPanel.append(mediumFont, "DANA KELLER\n");
      endingPanel.append(mediumFont, padding);
   }

   /**
    * All six match slots show for lastDifficulty 2 (champion); any other value shows only slots 0
    * to 3.
    */
   private void updateRaceLocks() {
      for(int i = 0; i < 6; ++i) {
         slotItems[i].hidden = true;
         if(lastDifficulty == 2) {
            slotItems[i].hidden = false;
         } else if(i < 4) {
            slotItems[i].hidden = false;
         }
      }

   }

   private void updateToggleStates() {
      resetHiscoresItem.hidden = !Layout.cheatsEnabled;
      unlockAllItem.hidden = !Layout.cheatsEnabled;
   }

   /**
    * Puts playMenu in its normal form: a header and the four modes, with cancel and the "none"
    * item hidden. Picking a mode then starts a new game.
    */
   private void resetRaceLocks() {
      menuLocked = false;
      playHeaderItem.hidden = false;
      rookieItem.hidden = false;
      beginnerItem.hidden = false;
      expertItem.hidden = false;
      championItem.hidden = false;
      cancelItem.hidden = true;
      lockedItem.hidden = true;
      playMenu.selectedIndex = 0;
      playMenu.layout();
   }

   private void resetContinueMenu() {
      continueMenu.selectedIndex = 0;
      continueMenu.layout();
   }

   /**
    * Resume form: only modes that have a saved game are shown, checked with the same indices that
    * onItemSelected stores in lastDifficulty. lockedItem appears only when all four are hidden.
    * cancelItem returns to the normal form.
    */
   private void enableHiscoreButtons() {
      playMenu.selectedIndex = 0;
      menuLocked = true;
      playHeaderItem.hidden = true;
      cancelItem.hidden = false;
      rookieItem.hidden = !GameApp.hasSavedGame(1);
      beginnerItem.hidden = !GameApp.hasSavedGame(0);
      expertItem.hidden = !GameApp.hasSavedGame(3);
      championItem.hidden = !GameApp.hasSavedGame(2);
      lockedItem.hidden = rookieItem.hidden && beginnerItem.hidden && expertItem.hidden && championItem.hidden;
      playMenu.layout();
   }

   /**
    * An empty slot is shown by the placeholder from Strings.get(41). onItemSelected compares a
    * label with that text to decide whether a slot is empty, so the label text holds the slot's
    * state.
    */
   public final void refreshHiscoreLabels() {
      String[] names = GameApp.getReplayNames();

      for(int i = 0; i < 5; ++i) {
         Caption caption = (Caption)loadSlots[i].label;
         // A missing name, or one starting with "EMPTY" in any case, counts as empty.
         if(names != null && i < names.length && !names[i].regionMatches(true, 0, "EMPTY", 0, "EMPTY".length())) {
            caption.setText(names[i]);
         } else {
            caption.setText("" + Strings.get(41) + "");
         }
      }

      Caption status = (Caption)statusItem.label;
      if(hasSaveSlot) {
         status.setText("" + Strings.get(40) + "");
      } else {
         status.setText("" + Strings.get(39) + "");
      }

   }

   /**
    * A table-3 entry with a score above 0 shows its name and score; any other entry shows the
    * empty placeholder that onItemSelected checks for.
    */
   public final void refreshReplayLabels() {
      for(int i = 0; i < GameApp.hiscores.count(3); ++i) {
         Caption caption = (Caption)saveSlots[i].label;
         int score;
         if((score = GameApp.hiscores.getScore(3, i)) > 0) {
            caption.setText(new StringBuffer().append("").append(Strings.get(42)).append(" ").append(GameApp.hiscores.getName(3, i)).append(" : ").append(score).toString());
         } else {
            caption.setText("" + Strings.get(41) + "");
         }
      }

   }

   /**
    * Maps table 0, 1 and 2 to their name strings. Any other index gives an empty string.
    */
   public static final String getDifficultyName(int index) {
      switch(index) {
      case 0:
         return "" + Strings.get(45) + "";
      case 1:
         return "" + Strings.get(47) + "";
      case 2:
         return "" + Strings.get(46) + "";
      default:
         return "";
      }
   }

   /**
    * Groups digits with commas and zero-pads every group except the first. For 1234567: units 567,
    * thousands 234, millions 1, giving "1,234,567". For 1005, the units are padded to "005" and
    * the thousands are not, giving "1,005".
    */
   public static final String formatNumber(int value) {
      int units = value % 1000;
      int thousands = value / 1000 % 1000;
      int millions = value / 1000000;
      String text = "" + (thousands + millions > 0?Application.padNumber(units, 3, '0'):new StringBuffer().append("").append(units).toString());
      if(thousands + millions > 0) {
         text = new StringBuffer().append("").append(millions > 0?Application.padNumber(thousands, 3, '0'):new StringBuffer().append("").append(thousands).toString()).append(",").append(text).toString();
      }

      if(millions > 0) {
         text = new StringBuffer().append("").append(millions).append(",").append(text).toString();
      }

      return text;
   }

   /**
    * Shortens large amounts: 2500000 gives "2.5M " (one decimal, only when thousands exceed 99),
    * and 250000 gives "250K ". At exactly 100 thousand the thousands test fails, so 100000 is
    * passed to formatNumber and gives "100,000".
    */
   public static final String formatAmount(int value) {
      int thousands = value / 1000 % 1000;
      int millions = value / 1000000;
      String text;
      if(millions > 0) {
         text = new StringBuffer().append("").append(millions).append(thousands > 99?new StringBuffer().append(".").append(thousands / 100).toString():"").append("M ").toString();
      } else if(thousands > 100) {
         text = new StringBuffer().append("").append(thousands).append("K ").toString();
      } else {
         text = formatNumber(value);
      }

      return text;
   }

   /**
    * Fills the four levelMenuScreen panels with one hiscore table. Each row is 1.5 line heights; a
    * line height of 10 gives 15. The index column is fixed at 1 to 5, and scores are prefixed with
    * "$" and shortened by formatAmount.
    */
   public final void showReplayList(int table) {
      int rowHeight = smallFont.lineHeight() * 3 / 2;
      statsPanel.rowHeight = rowHeight;
      namePanel.rowHeight = rowHeight;
      indexPanel.rowHeight = rowHeight;
      indexPanel.clear();
      namePanel.clear();
      statsPanel.clear();
      headerPanel.clear();
      headerPanel.append(mediumFont, new StringBuffer().append(getDifficultyName(table)).append("\n").append(Strings.get(48)).append("").toString());
      headerPanel.layout();
      String names = "";
      String scores = "";

      for(int i = 0; i < GameApp.hiscores.count(table); ++i) {
         names = new StringBuffer().append(names).append(GameApp.hiscores.getName(table, i)).append("\n").toString();
         scores = new StringBuffer().append(scores).append("$").append(formatAmount(GameApp.hiscores.getScore(table, i))).append("\n").toString();
      }

      indexPanel.append(smallFont, "1\n2\n3\n4\n5");
      statsPanel.append(smallFont, scores);
      namePanel.append(smallFont, names);
      indexPanel.layout();
      namePanel.layout();
      statsPanel.layout();
      levelMenuScreen.layout();
   }

   /**
    * Tries /title.png, then the menu title image, as the background. updateLoadingScreen waits for
    * a key while that background is set.
    */
   public final void showTitleScreen() {
      Application.flushImages();
      Application.clearKeys();
      this.background = null;
      Application.resetTimer();
      this.loadBackground("/title.png");
      if(this.background == null) {
         this.loadBackground("/menu-title_00.png");
      }

      this.transition = -1;
      this.softKeys = 4;
   }

   /**
    * unloadResources frees the title sprite and all four background layers. loadResources reloads
    * them and the menu sprite sheet, then flushes Layout's cache.
    */
   public final void unloadResources() {
      Application.gc();
      if(currentScreen != null) {
         currentScreen.unload();
      }

      titleImage.unload();
      Application.gc();

      for(int i = 0; i < 4; ++i) {
         this.menuBackgrounds[i] = null;
      }

      Application.gc();
   }

   public final void loadResources() {
      Application.gc();
      this.loadBackgrounds();
      menuLoader.reload();
      if(titleImage != null) {
         titleImage.reload();
      }

      Application.gc();
      Layout.flushCache();
   }

   /**
    * Loads four layered backgrounds only when the first is missing. If layer 0 still fails, one
    * image is loaded into background, and paintBackground then draws that instead.
    */
   public final void loadBackgrounds() {
      if(this.menuBackgrounds[0] == null) {
         for(int i = 0; i < 4; ++i) {
            this.menuBackgrounds[i] = ResourceLoader.loadImage(new StringBuffer().append("/menu-bg_").append(i).append(".png").toString());
         }
      }

      if(this.menuBackgrounds[0] == null) {
         this.loadBackground("/menu_bg.png");
      }

   }

   public final void showMainMenu() {
      this.setRoot(mainMenu);
      this.transition = 0;
      // Music track 0 is started only when sound is on and it is not already the current track.
      if(soundEnabled && SoundControl.getCurrentTrack() != 0) {
         SoundControl.playMusic(0, 0, true, 0, 100);
      }

   }

   /**
    * The default limits: 3 for kind 0, 0 for kinds 1 and 2.
    */
   public static final void resetUnlocks() {
      unlockLimits[0] = 3;
      unlockLimits[1] = 0;
      unlockLimits[2] = 0;
      musicOn = true;
   }

   public static final void unlockAll() {
      // Kind 0 is raised to the number of player names, and kinds 1 and 2 to 2 and 3.
      unlockLimits[0] = PlayerSelectMenu.playerNames.length;
      unlockLimits[1] = 2;
      unlockLimits[2] = 3;
      musicOn = false;
   }

   /**
    * Only raises a limit, never lowers it, and reports whether it changed.
    */
   public static final boolean raiseLimit(int kind, int limit) {
      boolean raised = false;
      if(unlockLimits[kind] < limit) {
         unlockLimits[kind] = limit;
         raised = true;
      }

      return raised;
   }

   /**
    * Inclusive test: with a limit of 0 only level 0 is unlocked; with 2, levels 0 to 2 are.
    */
   public static final boolean isUnlocked(int kind, int level) {
      boolean unlocked = false;
      if(level <= unlockLimits[kind]) {
         unlocked = true;
      }

      return unlocked;
   }

   /**
    * Places the screen in the content row, then sets soft keys and per-screen state. Soft-key bit
    * 2 draws the left label, bit 1 the right label, and bit 4 lets update treat a key press as
    * back. The tests run in order, so a later match overrides an earlier softKeys value.
    */
   public final void setScreen(Keys screen) {
      if(screen != GameApp.gameScreen) {
         menuLayout.setCellContent(2, 0, screen, 1, 0);
         if(screen instanceof ItemGroup) {
            ItemGroup group;
            (group = (ItemGroup)screen).columns = layoutMode;
         }

         // Player select and challenge screens zero both row offsets; list screens and text panels
         // each use their own offsets.
         if(screen != playerSelectScreen && screen != challengeScreen) {
            if(screen != levelMenuScreen && !(screen instanceof TextPanel) && !(screen instanceof PanelHolder)) {
               menuLayout.setRowOffset(0, -1, 0);
               menuLayout.setRowOffset(1, 1, 0);
            } else {
               menuLayout.setRowOffset(0, -1, 0);
               menuLayout.setRowOffset(1, 0, 0);
            }
         } else {
            menuLayout.setRowOffset(0, 0, 0);
            menuLayout.setRowOffset(1, 0, 0);
         }

         menuLayout.layout();
      }

      if(screen instanceof ItemGroup) {
         ItemGroup group;
         (group = (ItemGroup)screen).selectedIndex = -1;
         group.selectFirst();
         if(group == mainMenu) {
            this.softKeys = 2;
         } else {
            this.softKeys = 3;
         }
      }

      if(screen instanceof PanelHolder || screen instanceof TextPanel) {
         if(matchFinished) {
            this.softKeys = 2;
         } else {
            this.softKeys = 1;
         }
      }

      // These panels always get the right key only, overriding the matchFinished choice just
      // above.
      if(screen == helpPanel || screen == storyPanel || screen == optionsPanel || screen == creditsPanel) {
         this.softKeys = 1;
      }

      if(screen == helpPanel) {
         this.buildHelpText();
      }

      if(screen == storyPanel) {
         this.buildStoryText();
      }

      if(screen == creditsPanel) {
         this.buildCreditsText();
      }

      if(screen == optionsPanel) {
         this.buildOptionsText();
      }

      if(screen == endingPanel) {
         if(matchFinished) {
            this.softKeys = 0;
         } else {
            this.softKeys = 1;
         }

         this.buildEndingText();
      }

      if(screen == messageBox) {
         // Always bit 2, plus bit 1 when focusIndex is not -1. For example, focusIndex 0 gives 3.
         this.softKeys = 2 | (focusIndex == -1?0:1);
      }

      if(screen == playerSelectScreen) {
         this.softKeys = 2 | (menuMode != 1?1:0);
      }

      if(screen == levelMenuScreen) {
         this.softKeys = 1;
      }

      if(screen == statsMenu) {
         this.refreshHiscoreLabels();
         this.softKeys = 2;
      }

      if(screen == replayMenu) {
         this.refreshReplayLabels();
      }

      if(screen == mainMenu) {
         lastDifficulty = -1;
         optionsButton.hidden = false;
      }

      if(soundEnabled && SoundControl.getCurrentTrack() != 0) {
         SoundControl.playMusic(0, 0, true, 0, 100);
      }

      if(screen == playMenu) {
         boolean hasSavedGame;
         // Resume form is used only when some saved game exists, playMenu is not already showing
         // and it is not already locked. Showing playMenu again from itself, as cancelItem does,
         // clears the history and returns to the normal form.
         if((hasSavedGame = !GameApp.hasSavedGame(0) && !GameApp.hasSavedGame(1) && !GameApp.hasSavedGame(2) && !GameApp.hasSavedGame(3)?false:true) && this.getCurrentScreen() != playMenu && !menuLocked) {
            this.enableHiscoreButtons();
         } else {
            if(this.getCurrentScreen() == playMenu) {
               this.resetHistory();
            }

            this.resetRaceLocks();
         }
      } else {
         // Leaving for any other screen ends resume form.
         menuLocked = false;
      }

      // Level labels are refreshed on entry because unlock limits may have changed since
      // setupMenuItems. Each label is the BallSprite created there.
      if(screen == levelMenu) {
         for(int i = 0; i < levelItems.length; ++i) {
            String text = isUnlocked(1, i)?difficultyNames[i]:"" + Strings.get(14) + "";
            levelItems[i].enabled = isUnlocked(1, i);
            BallSprite sprite;
            (sprite = (BallSprite)levelItems[i].label).setText(defaultFont, text);
         }
      }

   }

   public static final void selectDefault() {
      BallControl.selectSlot(1);
   }

   /**
    * Replay slots 0 to 4 come from statsMenu and 5 to 9 from replayMenu. The game state changes
    * only when loadReplay succeeds.
    */
   public final void startRace(int slot, String name) {
      menuMode = 3;
      Session.sessionState = 0;
      GameApp.gameScreen.resetGame();
      BallControl.setFlag(0);
      boolean loaded = GameApp.loadReplay(slot);
      BallControl.prepareReplay();
      if(loaded) {
         GameApp.setState(2);
         BallControl.startReplay();
      }

   }

   public final void saveReplay() {
      int slot = selectedLoadSlot;
      String title;
      if(Session.sessionState == 3) {
         title = new StringBuffer().append("").append(Strings.get(43)).append("").append(BallControl.selectedIndex).append(" ").append(BallControl.statsLines[0]).toString();
      } else {
         title = new StringBuffer().append(BallControl.statsLines[1]).append(" : ").append(Session.lastScore).toString();
         if(Session.levelIndex == 0 && BallControl.matchInfo.roundCount >= 5) {
            title = new StringBuffer().append("").append(Strings.get(42)).append(" ").append(title).toString();
         }
      }

      int result;
      // Both outcome dialogs answer with command 20, which returns to the game.
      if((result = GameApp.writeReplay(title, slot)) == 1) {
         this.showDialog(new StringBuffer().append("").append(Strings.get(100)).append("").toString(), 20, -1, false);
      } else {
         this.showDialog(new StringBuffer().append("").append(Strings.get(101)).append("").append(title).append("").append(Strings.get(102)).append("").toString(), 20, -1, false);
      }

      hasSaveSlot = false;
   }

   /**
    * Reached through command 29 from the info dialog in modeMenu.
    */
   public final void startPracticeGame() {
      menuMode = 5;
      Session.sessionState = 6;
      BallControl.selectedIndex = 5;
      Session.sessionPhase = 3;
      this.restartGame();
   }

   public final void onItemSelected(Keys screen, MenuItem item) {
      // Items act only when phase is 1 or the game is not in the menu state 1.
      if(phase == 1 || GameApp.state != 1) {
         if(item == moreGamesItem) {
            this.updateMenuMode();
         }

         int index;
         if(screen == mainMenu) {
            if(item == playButton) {
               this.showScreen(playMenu, true);
            }

            if(item == cupButton) {
               this.showScreen(cupMenu, true);
            }

            if(item == extrasButton) {
               this.showScreen(extrasMenu, true);
            }

            if(item == optionsButton) {
               this.updateToggleStates();
               this.showScreen(optionsMenu, true);
            }

            if(item == quitButton) {
               this.showDialog(new StringBuffer().append("").append(Strings.get(97)).append("").toString(), 2, 3, false);
            }
         }

         // The chosen difficulty is stored in both Session and PoolChallenge, and the match slots
         // are then filtered for lastDifficulty.
         if(screen == continueMenu) {
            for(index = 0; index < difficultyItems.length; ++index) {
               if(item == difficultyItems[index]) {
                  System.out.println(new StringBuffer().append("diff = ").append(index).toString());
                  Session.selectedDifficulty = index;
                  PoolChallenge.gameStage = index;
                  this.updateRaceLocks();
                  this.showScreen(matchMenu, true);
               }
            }
         }

         if(screen == playMenu) {
            if(item == cancelItem) {
               this.showScreen(playMenu, true);
            }

            // Each mode follows three paths. In resume form it resumes at once. If a save exists,
            // it asks, and command 4 starts over while command 3 keeps the menu. Otherwise it
            // opens the mode's next screen.
            if(item == rookieItem) {
               Session.cupMode = 1;
               menuMode = 0;
               lastDifficulty = 1;
               if(menuLocked) {
                  GameApp.hasSavedGame(lastDifficulty);
                  this.startSelectedRace();
               } else if(GameApp.hasSavedGame(lastDifficulty)) {
                  this.showDialog(new StringBuffer().append("").append(Strings.get(96)).append("").toString(), 4, 3, false);
               } else {
                  this.resetContinueMenu();
                  this.showScreen(continueMenu, true);
               }
            }

            if(item == championItem) {
               Session.cupMode = 0;
               menuMode = 0;
               lastDifficulty = 2;
               if(menuLocked) {
                  GameApp.hasSavedGame(lastDifficulty);
                  this.startSelectedRace();
               } else {
                  Session.selectedCup = 0;
                  if(GameApp.hasSavedGame(lastDifficulty)) {
                     this.showDialog(new StringBuffer().append("").append(Strings.get(96)).append("").toString(), 4, 3, false);
                  } else {
                     this.updateRaceLocks();
                     this.showScreen(matchMenu, true);
                  }
               }
            }

            if(item == beginnerItem) {
               menuMode = 1;
               lastDifficulty = 0;
               if(menuLocked) {
                  GameApp.hasSavedGame(lastDifficulty);
                  this.startSelectedRace();
               } else if(GameApp.hasSavedGame(lastDifficulty)) {
                  this.showDialog(new StringBuffer().append("").append(Strings.get(96)).append("").toString(), 4, 3, false);
               } else {
                  PoolChallenge.resetGame();
                  this.showScreen(levelMenu, true);
               }
            }

            if(item == expertItem) {
               menuMode = 4;
               lastDifficulty = 3;
               if(menuLocked) {
                  GameApp.hasSavedGame(lastDifficulty);
                  this.startSelectedRace();
               } else if(GameApp.hasSavedGame(lastDifficulty)) {
                  this.showDialog(new StringBuffer().append("").append(Strings.get(96)).append("").toString(), 4, 3, false);
               } else {
                  this.showScreen(modeMenu, true);
               }
            }
         }

         if(screen == matchMenu) {
            // The loop leaves index at 6 when the item is not a match slot, and that case is
            // skipped.
            for(index = 0; index < 6 && item != slotItems[index]; ++index) {
               ;
            }

            if(index != 6) {
               Session.sessionState = 0;
               BallControl.selectedIndex = index;
               // Slots 3 and 5 set a reward limit of 20 and 5000; the other slots keep the
               // previous value.
               if(index == 3) {
                  Session.rewardLimit = 20;
               } else if(index == 5) {
                  Session.rewardLimit = 5000;
               }

               // Cup mode 1 (rookie) goes through player selection first; other cup modes start
               // straight away.
               if(Session.cupMode == 1) {
                  this.showScreen(playerSelectScreen, true);
               } else {
                  this.restartGame();
               }
            }
         }

         if(screen == levelMenu) {
            for(index = 0; index < levelItems.length && item != levelItems[index]; ++index) {
               ;
            }

            if(index != levelItems.length) {
               System.out.println(new StringBuffer().append("diff = ").append(index).toString());
               Session.selectedDifficulty = index;
               PoolChallenge.resetGame();
               PoolChallenge.gameStage = index;
               PoolChallenge.gameType = 0;
               this.showScreen(challengeScreen, true);
            }
         }

         if(screen == modeMenu) {
            if(item == infoItem) {
               this.showDialog(new StringBuffer().append("").append(Strings.get(148)).append("").toString(), 29, 30, false);
            } else if(item == startChallengeItem) {
               menuMode = 4;
               PoolChallenge.resetGame();
               PoolChallenge.gameType = 3;
               this.showScreen(challengeScreen, true);
            }
         }

         if(screen == statsMenu) {
            if(item == backButton) {
               if(hasSaveSlot) {
                  GameApp.setState(2);
               } else {
                  this.goBack(true);
               }
            } else {
               for(index = 0; index < 5; ++index) {
                  if(item == loadSlots[index]) {
                     Caption caption = (Caption)loadSlots[index].label;
                     String emptyText = "" + Strings.get(41) + "";
                     boolean isEmpty = caption.text.regionMatches(true, 0, emptyText, 0, emptyText.length());
                     // In save mode an empty slot saves at once. A filled slot asks to overwrite:
                     // command 21 goes back and saves, command 22 does nothing. In load mode an
                     // empty slot shows a notice and a filled one plays.
                     if(hasSaveSlot) {
                        selectedLoadSlot = index;
                        if(isEmpty) {
                           this.saveReplay();
                        } else {
                           this.showDialog(new StringBuffer().append("").append(Strings.get(103)).append("").append(caption.text).append("").append(Strings.get(104)).append("").toString(), 21, 22, false);
                        }
                     } else if(isEmpty) {
                        this.showDialog(new StringBuffer().append("").append(Strings.get(105)).append("").toString(), -1, -1, false);
                     } else {
                        isLoadSlot = true;
                        this.startRace(index, caption.text);
                     }
                  }
               }
            }
         }

         if(screen == replayMenu) {
            for(index = 0; index < 5; ++index) {
               if(item == saveSlots[index]) {
                  Caption caption = (Caption)saveSlots[index].label;
                  String emptyText = "" + Strings.get(41) + "";
                  if(caption.text.regionMatches(true, 0, emptyText, 0, emptyText.length())) {
                     this.showDialog(new StringBuffer().append("").append(Strings.get(106)).append("").toString(), -1, -1, false);
                  } else {
                     isLoadSlot = false;
                     this.startRace(index + 5, caption.text);
                  }
               }
            }
         }

         if(screen == slotMenu) {
            for(index = 0; index < 3; ++index) {
               if(item == tableItems[index]) {
                  this.showReplayList(index);
                  this.showScreen(levelMenuScreen, true);
               }
            }
         }

         if(screen == optionsMenu) {
            if(item == soundItem) {
               // Inside the menu (state 1) the looping menu track restarts; otherwise the game
               // screen refreshes its sound and track 1 plays.
               soundEnabled = !soundEnabled;
               soundIcon.frame = soundEnabled?0:1;
               SoundControl.setMusic(soundEnabled);
               if(GameApp.state == 1) {
                  SoundControl.playMusic(0, 0, true, 0, 100);
               } else {
                  GameApp.gameScreen.refreshSound();
                  SoundControl.playMusic(1, 3, false, 3, 100);
               }
            }

            if(item == unlockAllItem) {
               unlockAll();
               this.showDialog("ALL CUPS, OPPONENTS AND LOCATIONS UNLOCKED.", -1, -1, false);
            } else if(item == resetHiscoresItem) {
               resetUnlocks();
               this.showDialog("LOCKED LEVELS BACK TO NORMAL.", -1, -1, false);
            }
         }

         if(screen == languageMenu) {
            for(index = 0; index < Strings.itemCount; ++index) {
               if(item == languageItems[index]) {
                  // Switching data then calls setupMenuItems, which relabels every item and
                  // reloads operator strings in the new language.
                  Strings.selectData(index);
                  this.setupMenuItems();
                  this.goBack(true);
               }
            }
         }

      }
   }

   /**
    * A started match with resumeAvailable set, or a match not yet started, opens the challenge
    * screen. A started match without resume goes straight to the game.
    */
   private void continueChallenge() {
      if(PoolChallenge.matchStarted) {
         if(Session.resumeAvailable) {
            this.showScreen(challengeScreen, true);
         } else {
            GameApp.setState(2);
         }
      } else {
         this.showScreen(challengeScreen, true);
      }

   }

   /**
    * The challenge is reset before the save loads in mode 1. Modes other than 1 and 4 enter the
    * game only while BallControl reports rounds remaining.
    */
   private void startSelectedRace() {
      if(menuMode == 1) {
         PoolChallenge.resetGame();
      }

      GameApp.loadGame(lastDifficulty);
      if(menuMode == 1) {
         this.continueChallenge();
      } else if(menuMode == 4) {
         this.continueChallenge();
      } else if(BallControl.hasMoreRounds()) {
         GameApp.setState(2);
      }

   }

   /**
    * Scrolling happens only when the content is taller than the holder. Held key 1 scrolls by
    * +step and key 8 by -step, and the scroll bar then shows the negated offset.
    */
   private void scrollPanel(PanelHolder holder) {
      if(holder.panel.contentBounds.height > holder.bounds.height) {
         // scroll step scaled by frame time (16.16 fixed point)
         int speed = ((0x800000 ^ Layout.scale) & 0x8000000) != 0 ? -(int)(-8388608L * Layout.scale >> 16) : (int)(8388608L * Layout.scale >> 16);
         int step = ((Application.deltaFixed ^ speed) & 0x8000000) != 0 ? -(int)((long)-Application.deltaFixed * speed >> 16) : (int)((long)Application.deltaFixed * speed >> 16);
         if(Layout.isHeld(1)) {
            holder.panel.scroll(step);
         } else if(Layout.isHeld(8)) {
            holder.panel.scroll(-step);
         }

         holder.scrollBar.setScroll(-holder.panel.scrollOffset);
      }

   }

   public final void update() {
      if(GameApp.state == 0) {
         this.updateLoadingScreen();
         super.update();
      } else {
         // Wraps to keep the counter in 0 to 1000 ms; for example, 1030 becomes 30.
         menuTimer += Application.deltaMillis;
         if(menuTimer > 1000) {
            menuTimer -= 1000;
         }

         cloudTimer += Application.deltaFixed;
         if(cloudTimer > 4096) {
            cloudTimer -= 4096;
            cloudFrame = (cloudFrame + 1) % menuBall.frameCount;
         }

         // Back is triggered only when soft-key bit 4 is set, and never on the challenge screen.
         if((this.softKeys & 4) != 0 && currentScreen != challengeScreen && Layout.wasPressed(1048575)) {
            this.goBack(true);
         }

         if(currentScreen == optionsMenu && optionsMenu.getSelected() == volumeItem) {
            this.handleScrollKeys();
         }

         if(currentScreen instanceof PanelHolder) {
            this.scrollPanel((PanelHolder)currentScreen);
         }

         if(currentScreen == challengeScreen) {
            this.scrollPanel(PoolChallenge.layout);
         }

         if(currentScreen == endingPanel) {
            TextPanel panel = (TextPanel)currentScreen;
            // Same fixed-point scaling as scrollPanel, with 0x200000 (32 in 16.16) as the base
            // speed. When scroll returns false the roll has finished and the screen goes back.
            int speed = ((0x200000 ^ Layout.scale) & 0x8000000) != 0 ? -(int)(-2097152L * Layout.scale >> 16) : (int)(2097152L * Layout.scale >> 16);
            if(!panel.scroll(-(((Application.deltaFixed ^ speed) & 0x8000000) != 0 ? -(int)((long)-Application.deltaFixed * speed >> 16) : (int)((long)Application.deltaFixed * speed >> 16)))) {
               this.goBack(true);
            }
         }

         super.update();
      }
   }

   /**
    * Steps music volume by 20 and clamps it to 20..100. For example, 30 goes down to 20, not 10,
    * and 90 goes up to 100.
    */
   public final void handleScrollKeys() {
      if(Layout.wasPressed(2)) {
         int volume;
         SoundControl.setMusicVolume(0, (volume = SoundControl.musicVolume) - 20 < 20?20:(volume - 20 > 100?100:volume - 20));
      }

      if(Layout.wasPressed(4)) {
         int volume;
         SoundControl.setMusicVolume(0, (volume = SoundControl.musicVolume) + 20 < 20?20:(volume + 20 > 100?100:volume + 20));
      }

   }

   /**
    * Inverse of the assignments in onItemSelected. Menu mode 3 (replays) leaves lastDifficulty
    * unchanged.
    */
   private void updateMenuModeFromState() {
      if(menuMode == 0) {
         if(Session.cupMode == 1) {
            lastDifficulty = 1;
         } else {
            lastDifficulty = 2;
         }
      } else if(menuMode == 1) {
         lastDifficulty = 0;
      } else if(menuMode == 4 || menuMode == 5) {
         lastDifficulty = 3;
      }

   }

   public final void handleCommand(int command) {
      // The base class handles the command first, then the cases below add this menu's actions.
      super.handleCommand(command);
      switch(command) {
      case 2:
         Application.quit();
         break;
      case 3:
         break;
      // Starts over after the saved-game question: it deletes that save, shows the mode's first
      // screen and then clears the history. Difficulty 0 also resets the unlock limits.
      case 4:
         ItemGroup target = null;
         switch(lastDifficulty) {
         case 0:
            target = levelMenu;
            resetUnlocks();
            break;
         case 1:
            target = matchMenu;
            break;
         case 2:
            target = matchMenu;
            break;
         case 3:
            target = modeMenu;
            break;
         default:
            break;
         }

         selectDefault();
         PoolChallenge.resetGame();
         this.updateRaceLocks();
         GameApp.deleteSavedGame(lastDifficulty);
         this.showScreen(target, true);
         this.resetHistory();
         this.updateMenuModeFromState();
         break;
      case 5:
         this.showMainMenu();
         this.updateMenuModeFromState();
         break;
      case 10:
         this.goBack(true);
         break;
      case 11:
         this.restartGame();
         break;
      case 12:
         GameApp.loadSettings();
         break;
      // Commands 17 and 18 answer the sound question shown by updateLoadingScreen. The main menu
      // follows unless the operator message takes over.
      case 17:
         soundEnabled = true;
         Application.clearKeys();
         soundIcon.frame = soundEnabled?0:1;
         SoundControl.setMusic(soundEnabled);
         SoundControl.playMusic(0, 0, true, 0, 100);
         SoundControl.setMusicVolume(0, SoundControl.musicVolume);
         if(!this.isGetMoreGamesActive()) {
            this.showMainMenu();
         }
         break;
      case 18:
         soundEnabled = false;
         soundIcon.frame = soundEnabled?0:1;
         SoundControl.setMusic(soundEnabled);
         if(!this.isGetMoreGamesActive()) {
            this.showMainMenu();
         }
         break;
      case 19:
         GameApp.showScreen(playerSelectScreen);
         break;
      case 20:
         GameApp.setState(2);
         break;
      case 21:
         this.goBack(true);
         this.saveReplay();
         break;
      case 22:
         break;
      // Resumes the current round: it restores the round number from Session.levelIndex and clears
      // matchOver.
      case 23:
         GameApp.setState(2);
         BallControl.matchInfo.setRound(Session.levelIndex);
         BallControl.matchOver = false;
         this.updateMenuModeFromState();
         break;
      case 24:
         GameApp.setState(2);
         this.updateMenuModeFromState();
         break;
      case 25:
         SoundControl.stopMusic(0);
         this.tryConnectOperator();
         break;
      case 26:
         SoundControl.stopMusic(0);
         this.showMainMenu();
         break;
      case 29:
         this.startPracticeGame();
         break;
      default:
         break;
      }

   }

   /**
    * Frame 0 animates a screen in; frames 2 and 3 animate it out. In frame 2 the selected item is
    * left still, and the overlay leaves only when the previous screen was not a list.
    */
   public final void onFrame(int frame) {
      super.onFrame(frame);
      switch(frame) {
      case 0:
         if(currentScreen instanceof ItemGroup) {
            ItemGroup group;
            (group = (ItemGroup)currentScreen).layout();

            for(int i = 0; i < group.items.size(); ++i) {
               Display.animate((MenuItem)group.items.elementAt(i), 17, 75, 250);
            }

            Display.showPanel(1, 325);
            // Only an overlay still off-screen, placed there by setupScreens, is moved in and
            // animated, so it enters once.
            if(overlaySprite != null && overlaySprite.bounds.x < 0) {
               overlaySprite.bounds.x = 0;
               overlaySprite.bounds.y = (short)(Layout.screenHeight - overlayImage.height(0));
               Display.animate(overlaySprite, 18, 0, 500);
            }
         } else if(!(currentScreen instanceof PanelHolder) && !(currentScreen instanceof TextPanel)) {
            if(currentScreen == levelMenuScreen) {
               Display.showPanel(1, 0);
            } else {
               Display.showPanel(1, 0);
            }
         } else {
            Display.animate(currentScreen, 24, 0, 500);
            Display.showPanel(1, 500);
         }
         break;
      case 1:
         break;
      case 2:
         if(currentScreen instanceof ItemGroup) {
            ItemGroup group;
            (group = (ItemGroup)currentScreen).layout();
            if(group.selectedIndex <= group.items.size() - group.selectedIndex) {
               group.items.size();
            }

            for(int i = 0; i < group.items.size(); ++i) {
               MenuItem item = (MenuItem)group.items.elementAt(i);
               if(group.selectedIndex != i) {
                  Display.animate(item, 33, 75, 250);
               }
            }

            Display.showPanel(1, 325);
            if(overlaySprite != null && overlaySprite.bounds.x == 0 && !(previousScreen instanceof ItemGroup)) {
               Display.animate(overlaySprite, 34, 0, 500);
            }
         } else {
            Display.showPanel(1, 0);
         }
         break;
      case 3:
         if(currentScreen instanceof ItemGroup) {
            ItemGroup group;
            (group = (ItemGroup)currentScreen).layout();

            for(int i = 0; i < group.items.size(); ++i) {
               Display.animate((MenuItem)group.items.elementAt(i), 33, 75, 250);
            }

            Display.showPanel(1, 325);
         } else if(!(currentScreen instanceof PanelHolder) && !(currentScreen instanceof TextPanel)) {
            if(currentScreen == levelMenuScreen) {
               Display.showPanel(1, 0);
            } else {
               Display.showPanel(1, 0);
            }
         } else {
            Display.animate(currentScreen, 40, 0, 500);
            Display.showPanel(1, 500);
         }
         break;
      default:
         break;
      }

   }

   /**
    * While the title background is shown, any key press loads settings, switches to menu state 1
    * and asks about sound (answers 17 and 18). Without a background, only loadSettings runs.
    */
   public final void updateLoadingScreen() {
      if(this.background != null) {
         menuTimer += Application.deltaMillis;
         if(menuTimer > 1000) {
            menuTimer -= 1000;
         }

         if(Layout.wasPressed(1048575)) {
            this.background = null;
            GameApp.loadSettings();
            Layout.flushCache();
            GameApp.state = 1;
            this.showDialog(new StringBuffer().append("").append(Strings.get(98)).append("").toString(), 17, 18, true);
            Display.resetAnimations();
            Display.resetKeys();
            phase = 1;
         }
      } else {
         GameApp.loadSettings();
      }

   }

   public final void paintBackground(Graphics graphics) {
      if(this.menuBackgrounds[0] != null) {
         // When a background image is set, such as the mode 3 operator logo, it is drawn instead
         // of the layers.
         if(this.background != null) {
            graphics.drawImage(this.background, 0, 0, 0);
         } else {
            this.backgroundScroll += Application.deltaFixed;
            int offset;
            // ping-pong parallax offset in 16.16 fixed point
            if((offset = this.backgroundScroll / 32 < 0 ? -(this.backgroundScroll / 32) & 0xffff : (this.backgroundScroll / 32 & 0xffff) * 2) > 65536) {
               offset = 65536 - (offset - 65536);
            }

            for(int layer = 3; layer >= 0; --layer) {
               // Shift is offset times the layer's extra width, in 16.16. A 300-pixel layer on a
               // 240 screen at offset 32768 gives x -30. Layers are drawn from 3 down to 0, so
               // layer 0 is on top.
               int shift = offset * (this.menuBackgrounds[layer].getWidth() - Layout.screenWidth);
               graphics.drawImage(this.menuBackgrounds[layer], -(shift < 0 ? -(-shift >> 16) : shift >> 16), backgroundOffsets[layer], 20);
            }
         }
      } else if(this.background != null) {
         graphics.drawImage(this.background, 0, 0, 20);
      } else {
         this.paintSky(graphics);
      }

   }

   public final void paintOverlay(Graphics graphics) {
      if(overlaySprite != null) {
         overlaySprite.paint(graphics);
         if(chalkSprite != null) {
            this.chalkTimer += Application.deltaMillis;
            // The chalk blinks during the 250 ms halves of each 500 ms once the timer passes 15 s.
            // At 15300 the remainder is 300, so it draws. After 16 s the timer restarts at a
            // random value up to 7500.
            if(this.chalkTimer > 15000 && this.chalkTimer % 500 > 250) {
               chalkSprite.draw(graphics, 0, overlaySprite.bounds.x + this.chalkX, overlaySprite.bounds.y + this.chalkY);
               if(this.chalkTimer > 16000) {
                  this.chalkTimer = Session.randomBetween(0, 7500);
               }
            }
         }

         if(blinkSprite != null) {
            this.blinkTimer += Application.deltaMillis;
            // The blink shows from 20000 to 20100 ms, then restarts at a random value up to 10000.
            // Both sprites are placed relative to the overlay, so they move with it.
            if(this.blinkTimer > 20000) {
               blinkSprite.draw(graphics, 0, overlaySprite.bounds.x + this.blinkX, overlaySprite.bounds.y + this.blinkY);
               if(this.blinkTimer > 20100) {
                  this.blinkTimer = Session.randomBetween(0, 10000);
               }
            }
         }
      }

   }

   public final void paintScreen(Graphics graphics) {
      if(GameApp.state == 1 && barSprite != null) {
         this.paintBackground(graphics);
         this.paintOverlay(graphics);
         // Selection bars are drawn for list screens; the volume slider is added only on the
         // options list.
         if(currentScreen != null && currentScreen instanceof ItemGroup || currentScreen == helpPanel || currentScreen == storyPanel || currentScreen == levelMenuScreen || currentScreen == creditsPanel || currentScreen == optionsPanel || currentScreen == endingPanel) {
            if(currentScreen instanceof ItemGroup) {
               this.paintSelection(graphics, (ItemGroup)currentScreen);
            }

            if(currentScreen == optionsMenu) {
               this.paintSlider(graphics, volumeItem);
            }
         }

         menuLayout.paint(graphics);
         this.paintMenuButtons(graphics);
      } else if(GameApp.state == 0) {
         super.paintScreen(graphics);
         // The prompt shows during the second half of each menuTimer second, which makes it blink.
         if(menuTimer > 500) {
            short width = defaultFont.stringWidth("" + Strings.get(6) + "");
            defaultFont.drawString(graphics, "" + Strings.get(6) + "", (Layout.screenWidth - width) / 2, Layout.py(290), Layout.highlight);
         }
      } else if(GameApp.state == 2) {
         currentScreen.paint(graphics);
      }

   }

   /**
    * Draws a track under the item and a fill sized to the volume clamped to 0..100. With width 200
    * and margin 16 the fill spans up to 166 pixels; at volume 60 it is 166 * 60 / 100 = 99.
    */
   public final void paintSlider(Graphics graphics, MenuItem item) {
      Bounds bounds = item.bounds;
      if(Sprite.clipDirty) {
         graphics.setClip(0, 0, Layout.screenWidth * 2, Layout.screenHeight * 2);
         Sprite.clipDirty = false;
      }

      int margin = Layout.px(16);
      graphics.setColor(4144959);
      graphics.fillRect(bounds.x + margin, bounds.y + bounds.height, bounds.width - margin * 2, 4);
      graphics.setColor(soundEnabled?11513775:7303023);
      int volume;
      int level = (volume = SoundControl.musicVolume) < 0?0:(volume > 100?100:volume);
      graphics.fillRect(bounds.x + margin + 1, bounds.y + bounds.height + 1, (bounds.width - margin * 2 - 2) * level / 100, 2);
   }

   public final void paintSky(Graphics graphics) {
      if(Sprite.clipDirty) {
         graphics.setClip(0, 0, Layout.screenWidth * 2, Layout.screenHeight * 2);
         Sprite.clipDirty = false;
      }

      // Paints two gradients outward from the middle row, one line per step. The ratio is row /
      // screenHeight in 16.16, so it stays below 0.5; with height 320, row 80 gives 16384.
      for(int row = 0; row < Layout.screenHeight >> 1; ++row) {
         int ratio = (int)(((long)(row < 0 ? -(-row << 16) : row << 16) << 16) / (Layout.screenHeight < 0 ? -(-Layout.screenHeight << 16) : Layout.screenHeight << 16));
         graphics.setColor(ColorUtil.blend(ratio, 14024189, 1488882));
         graphics.fillRect(0, (Layout.screenHeight >> 1) - (row + 1), Layout.screenWidth, 1);
         int lowerRatio = (int)(((long)(row < 0 ? -(-row << 16) : row << 16) << 16) / (Layout.screenHeight < 0 ? -(-Layout.screenHeight << 16) : Layout.screenHeight << 16));
         graphics.setColor(ColorUtil.blend(lowerRatio, 13416430, 1312807));
         graphics.fillRect(0, (Layout.screenHeight >> 1) + row, Layout.screenWidth, 1);
      }

   }

   /**
    * Bars are right-aligned to one column: the widest item plus half the ball, plus a margin. Each
    * bar is vertically centred on its item. Disabled and hidden items get no bar; the selected
    * item gets a bright bar and the current ball frame.
    */
   public final void paintSelection(Graphics graphics, ItemGroup group) {
      int count = group.items.size();
      short widest = 0;

      MenuItem item;
      for(int i = 0; i < count; ++i) {
         item = (MenuItem)group.items.elementAt(i);
         if(item.bounds.width > widest) {
            widest = item.bounds.width;
         }
      }

      for(int i = 0; i < count; ++i) {
         item = (MenuItem)group.items.elementAt(i);
         int barX = item.bounds.x + widest + menuBall.width(0) / 2 + Layout.px(10) - darkBar.width(0);
         int barY = item.bounds.y - (darkBar.height(0) - item.bounds.height) / 2;
         if(item.enabled && !item.hidden) {
            if(i == group.selectedIndex) {
               brightBar.draw(graphics, 0, barX, barY);
               menuBall.draw(graphics, cloudFrame, item.bounds.x + widest + Layout.px(9), item.bounds.y - (menuBall.height(0) - item.bounds.height) / 2);
            } else {
               darkBar.draw(graphics, 0, barX, barY);
            }
         }
      }

   }

   public final void paintMenuButtons(Graphics graphics) {
      // Stick sprite frame: 2 for lists, 0 while the volume row is selected, 3 for panels taller
      // than their box; -1 draws no stick.
      int arrowFrame = -1;
      short top = this.spacer.bounds.y;
      if(currentScreen != null && currentScreen instanceof ItemGroup) {
         ItemGroup group;
         if((group = (ItemGroup)currentScreen) == optionsMenu) {
            if(group.getSelected() == volumeItem) {
               arrowFrame = 0;
            } else {
               arrowFrame = 2;
            }
         } else {
            arrowFrame = 2;
         }
      }

      if(currentScreen != null && (currentScreen instanceof PanelHolder || currentScreen == challengeScreen)) {
         PanelHolder holder;
         if(currentScreen == challengeScreen) {
            holder = PoolChallenge.layout;
         } else {
            holder = (PanelHolder)currentScreen;
         }

         if(holder.panel.contentBounds.height > holder.bounds.height) {
            arrowFrame = 3;
         }
      }

      if(currentScreen == messageBox) {
         if(focusIndex == -1) {
            this.drawMenuItem(graphics, 0, "" + Strings.get(107) + "", top, this.bottomMargin, 0, 0);
         } else {
            this.drawMenuItem(graphics, 0, "" + Strings.get(110) + "", top, this.bottomMargin, 0, 0);
            this.drawMenuItem(graphics, 1, "" + Strings.get(111) + "", top, this.bottomMargin, 0, 1);
         }
      } else if(currentScreen == challengeScreen) {
         if(this.softKeys == 4) {
            this.drawMenuItem(graphics, 0, "" + Strings.get(107) + "", top, this.bottomMargin, 0, 0);
            this.drawMenuItem(graphics, 1, "" + Strings.get(108) + "", top, this.bottomMargin, 0, 2);
         } else {
            if((this.softKeys & 2) != 0) {
               this.drawMenuItem(graphics, 0, "" + Strings.get(107) + "", top, this.bottomMargin, 0, 0);
            }

            if((this.softKeys & 1) != 0) {
               this.drawMenuItem(graphics, 1, "" + Strings.get(108) + "", top, this.bottomMargin, 0, 2);
            }
         }
      } else if(currentScreen == statsMenu) {
         if(hasSaveSlot) {
            this.drawMenuItem(graphics, 0, "" + Strings.get(107) + "", top, this.bottomMargin, 0, 0);
            this.drawMenuItem(graphics, 1, "" + Strings.get(112) + "", top, this.bottomMargin, 0, 2);
         } else {
            this.drawMenuItem(graphics, 0, "" + Strings.get(107) + "", top, this.bottomMargin, 0, 0);
            this.drawMenuItem(graphics, 1, "" + Strings.get(108) + "", top, this.bottomMargin, 0, 2);
         }
      } else {
         if((this.softKeys & 1) != 0) {
            this.drawMenuItem(graphics, 1, "" + Strings.get(108) + "", top, this.bottomMargin, 0, 2);
         }

         // On the volume row and on scrollable panels the left label is left out.
         if((this.softKeys & 2) != 0 && (arrowFrame == -1 || arrowFrame == 2)) {
            if(matchFinished) {
               this.drawMenuItem(graphics, 0, "" + Strings.get(107) + "", top, this.bottomMargin, 0, 0);
            } else {
               this.drawMenuItem(graphics, 0, "" + Strings.get(109) + "", top, this.bottomMargin, 0, 0);
            }
         }
      }

      if(arrowFrame != -1 && stickSprite != null) {
         int centered;
         // The stick is centred between the spacer's top and the screen bottom, then moved up if
         // needed so it does not pass the bottom edge.
         int stickY = (centered = top + (Layout.screenHeight - top - stickSprite.height(arrowFrame)) / 2) < Layout.screenHeight - stickSprite.height(arrowFrame)?centered:Layout.screenHeight - stickSprite.height(arrowFrame);
         stickSprite.draw(graphics, arrowFrame, (Layout.screenWidth - stickSprite.width(arrowFrame)) / 2, stickY);
      }

   }

   /**
    * Writes each unlock limit, then musicOn, then the volume. loadState reads them in the same
    * order, so the two must change together. Write errors are printed only.
    */
   public final void saveState(DataOutputStream stream) {
      try {
         for(int i = 0; i < unlockLimits.length; ++i) {
            stream.writeInt(unlockLimits[i]);
         }

         stream.writeBoolean(musicOn);
         stream.writeInt(SoundControl.musicVolume);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void loadState(DataInputStream stream) throws IOException {
      try {
         for(int i = 0; i < unlockLimits.length; ++i) {
            unlockLimits[i] = stream.readInt();
         }

         // soundIcon is refreshed from the current soundEnabled flag, not from the stream.
         musicOn = stream.readBoolean();
         int volume = stream.readInt();
         if(soundIcon != null) {
            soundIcon.frame = soundEnabled?0:1;
         }

         SoundControl.setMusicVolume(0, volume);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   static {
      new MenuItem(false);
      playButton = new MenuItem(true);
      optionsButton = new MenuItem(true);
      extrasButton = new MenuItem(true);
      quitButton = new MenuItem(true);
      playHeaderItem = new MenuItem(false);
      rookieItem = new MenuItem(true);
      beginnerItem = new MenuItem(true);
      expertItem = new MenuItem(true);
      championItem = new MenuItem(true);
      hiscoreMenuItem = new MenuItem(false);
      // These arrays start empty; setupScreens fills them with items before any label is set.
      slotItems = new MenuItem[6];
      new MenuItem(true);
      new MenuItem(true);
      challengeItem = new MenuItem(false);
      infoItem = new MenuItem(true);
      startChallengeItem = new MenuItem(true);
      lockedItem = new MenuItem(false);
      ownedItem = new MenuItem(true);
      cancelItem = new MenuItem(true);
      returnItem = new MenuItem(false);
      levelItems = new MenuItem[3];
      difficultyItems = new MenuItem[3];
      cupButton = new MenuItem(true);
      cupItem = new MenuItem(false);
      statsButton = new MenuItem(statsMenu);
      replaysButton = new MenuItem(replayMenu);
      statusItem = new MenuItem(false);
      replayHeaderItem = new MenuItem(false);
      loadSlots = new MenuItem[5];
      saveSlots = new MenuItem[5];
      slotButton = new MenuItem(slotMenu);
      slotHeaderItem = new MenuItem(false);
      tableItems = new MenuItem[3];
      optionsHeaderItem = new MenuItem(false);
      volumeItem = new MenuItem(true);
      soundItem = new MenuItem(true);
      resetHiscoresItem = new MenuItem(true);
      unlockAllItem = new MenuItem(true);
      extrasHeaderItem = new MenuItem(false);
      storyItem = new MenuItem(storyPanel);
      creditsItem = new MenuItem(creditsPanel);
      optionsPanelItem = new MenuItem(optionsPanel);
      endingItem = new MenuItem(endingPanel);
      aboutItem = new MenuItem(helpPanel);
      matchFinished = false;
      hasSaveSlot = false;
      cloudTimer = 0;
      cloudFrame = 0;
      backgroundOffsets = new int[]{Layout.py(0), Layout.py(70), Layout.py(40), Layout.py(0)};
      layoutMode = 1;
      // Defaults match resetUnlocks.
      unlockLimits = new int[]{3, 0, 0};
      selectedLoadSlot = -1;
      menuTimer = 0;
   }
}
