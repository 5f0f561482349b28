/*
 * Runs the game's front-end menus, from the press-any-key title through the option, help and
 * game-select navigators to starting a match. loadAssets builds the fonts, bar sprites, layout and
 * navigators once, and createMenuItems gives the items their text and icons. Input reaches
 * keyPressed2 and onItemChanged, which switch screens or raise dialogs whose answers return
 * through handleAction. setState staggers item transitions and ends them with a timer, while
 * paintMenu, paint2 and paintSoftKeys draw each frame from shared static menu state. GameApp.mode
 * gates the work: 0 is the title prompt, 1 the menus, and 2 is set when a match starts; pause and
 * resume toggle initialized around background loading.
 */
package unnamed;

import com.dorbeno.j2me.game.GameState;
import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Subclass of GameEngine whose screen stack, state, flags, timers and dialogs the methods below
 * drive; the constructor stores itself in the static instance field that initGame uses.
 */
public final class MainScreen extends GameEngine
{
   
   //---------------------------------------------------------------------------
   // Static Variables
   //---------------------------------------------------------------------------
   
   public static MainScreen instance;
   
   /**
    * Game mode index from 0 to 5, set by the game select menu in item order. initGame and action 6
    * start a match with it, and openSelect copies it into the setup screen's step.
    */
   public static int selectedLevel = 0;
   
   // Options
   public static boolean soundOn = false;
   /**
    * soundOn starts false and changes only when the sound prompt is answered or the sound item is
    * toggled; saveState and loadState persist vibrateOn but not soundOn.
    */
   public static boolean vibrateOn = true;
   
   // Navigators
   public static Navigator mainMenu = new Navigator();   
   /**
    * Private, but compared by identity in keyPressed2 and paintSoftKeys to give the volume and
    * sound rows their own key handling and soft keys.
    */
   private static Navigator optionsMenu = new Navigator();
   public static Navigator helpMenu = new Navigator();
   public static Navigator gameSelectMenu = new Navigator();
   
   /**
    * Built in loadAssets; if its constructor throws, the exception is only printed and this stays
    * null.
    */
   public static MatchSetupScreen selectScreen;
   
   /**
    * While this page is current, key bits 0x210 in keyPressed2 pop it and open the match setup
    * screen.
    */
   public static TextFlow playPage = new TextFlow();

   /**
    * Help and about panels. onScreenEnter refills controlsPanel and aboutPanel on every entry, and
    * update scrolls whichever ScrollScreen is current.
    */
   private static ScrollScreen controlsPanel = new ScrollScreen();
   private static ScrollScreen rulesPanel = new ScrollScreen();
   private static ScrollScreen aboutPanel = new ScrollScreen();

   /**
    * Gets the same sub-menu y and height as playPage in loadAssets.
    */
   public static TextFlow blankPage = new TextFlow();
   
   // Animations
   public static FrameSet menuBall;
   /**
    * Arrow frame sets drawn by paintArrows and wrapped in the volume row's arrow icons.
    */
   public static FrameSet leftArrow;
   public static FrameSet rightArrow;
   /**
    * Four confetti groups loaded in loadAssets; this class only fills the array.
    */
   public static FrameSet confettiFrames[] = new FrameSet[4];
   
   // Main menu
   public static ClippedView continueItem;
   /**
    * continueItem.active is set to the opposite of GameState.isInProgress on load and on each main
    * menu entry. startItem's label reads Restart while a game is in progress and Start otherwise.
    */
   public static ClippedView startItem;
   private static ClippedView gameSelectItem;
   
   // Game select menu
   private static ClippedView oneDayItem;
   /**
    * These six mode items are created in loadAssets, not in the static block, and their position
    * in gameSelectMenu does not matter because onItemChanged matches them by identity.
    */
   private static ClippedView challengesItem;
   private static ClippedView twentyTwentyItem;
   private static ClippedView triangularItem;
   private static ClippedView tournamentItem;
   private static ClippedView practiceItem;
   
   /**
    * optionsItem and helpItem are constructed with the navigators they belong to; quitItem takes a
    * flag instead.
    */
   private static ClippedView optionsItem;
   private static ClippedView helpItem;
   private static ClippedView quitItem;
   
   // Options menu
   private static ClippedView optionsMenuItem;
   private static ClippedView vibrateItem;
   private static TextItem vibrateLabel;
   /**
    * The sound and vibrate toggles show frame 0 when their option is on and frame 1 when it is
    * off.
    */
   private static IconWidget vibrateToggle;
   private static ClippedView volumeItem;
   private static ClippedView soundItem;
   private static TextItem soundLabel;
   private static IconWidget soundToggle;
   
   // Help menu
   private static ClippedView helpTitleItem;
   private static ClippedView controlsItem;
   private static ClippedView howToPlayItem;
   private static ClippedView aboutItem;
   
   // Volume arrows
   private static IconWidget volumeLeftIcon;
   /**
    * Created in loadAssets before createMenuItems runs, because createMenuItems reads their widths
    * to lay out the volume row.
    */
   private static IconWidget volumeRightIcon;
   
   // Menu graphics
   public static SpriteLoader menuAnim;
   /**
    * pause calls startAll on barAnim and overlayAnim and resume calls stopAll on them; menuAnim
    * supplies the ball, arrows, toggle icons and confetti.
    */
   public static SpriteLoader barAnim;
   public static SpriteLoader overlayAnim;
   /**
    * barSprite frame 0 is drawn at the top, frame 1 at the footer and frame 2 as the title bar.
    * When the group is missing it is null, drawing is skipped and fixed heights are used.
    */
   public static FrameSet barSprite;
   public static FrameSet titleSprite;
   public static FrameSet menuOverlaySprite;
   /**
    * Exists only when the overlay image loads; setState slides it in and out with the main menu,
    * and paintMenu draws it.
    */
   private static IconWidget overlayIcon;
   
   // Bar heights
   public static int[] barHeights = new int[3];
   /**
    * barHeights holds the top bar, footer bar and title bar heights in that order. footerY is set
    * at the end of loadAssets to the screen height minus the item height minus the pause font's
    * line height.
    */
   public static int footerY;
   
   /**
    * Items are built at class load, so they exist before loadAssets adds them to menus and
    * createMenuItems gives them children. Items tied to a navigator or panel take it as the
    * argument; the others take a flag.
    */
   static
   {
      new ClippedView(false);
      continueItem = new ClippedView(true);
      startItem = new ClippedView(true);
      gameSelectItem = new ClippedView(false);
      optionsItem = new ClippedView(optionsMenu);
      helpItem = new ClippedView(helpMenu);
      quitItem = new ClippedView(true);
      optionsMenuItem = new ClippedView(false);
      vibrateItem = new ClippedView(true);
      volumeItem = new ClippedView(true);
      soundItem = new ClippedView(true);
      helpTitleItem = new ClippedView(false);
      controlsItem = new ClippedView(controlsPanel);
      new ClippedView(false);
      howToPlayItem = new ClippedView(rulesPanel);
      new ClippedView(blankPage);
      aboutItem = new ClippedView(aboutPanel);
   }

   // Main menu
   public int gapSize = BaseCanvas.scaleY(86);
   
   
   /**
    * Keeps the newest instance in the static field; initGame calls pause through it.
    */
   public MainScreen()
   {
      instance = this;
   }
   
   
   public final void initGame()
   {
      // Clears any message. pause then sets initialized false and drops the background so menu
      // painting and input stop before the match for selectedLevel starts in mode 2.
      Application.showMessage("");
      
      instance.pause();
      
      // Start game...
      GameState.resumeDrawing();
      GameState.startMatch(selectedLevel);
      GameApp.setMode(2);
   }
   
   
   public final void loadAssets()
   {
      // Load Fonts
      SpriteLoader fontLoader = new SpriteLoader("/display-small.is.anim", false, true, true);
      // The small font is required. The medium and gunship fonts fall back to copies of it when
      // their group is absent from the loaded sprite file.
      mainFont = new BitmapFont(fontLoader, "display-small");
      mainFont.padTop = 0;
      
      fontLoader = new SpriteLoader("/display-medium.is.anim", false, true, true);
      if(fontLoader.getGroup("display-medium") != null)
      {
         // Only the dedicated medium font gets padTop -1 here; a copied fallback keeps whatever
         // padTop the copy carries.
         pauseFont = new BitmapFont(fontLoader, "display-medium");
         pauseFont.padTop = -1;
      }
      else
      {
         pauseFont = new BitmapFont(mainFont);
      }
      
      fontLoader = new SpriteLoader("/gunship.is.anim", false, true, true);
      if(fontLoader.getGroup("gunship") != null)
      {
         loadingFont = new BitmapFont(fontLoader, "gunship");
         loadingFont.padTop = 0;
      }
      else
      {
         loadingFont = new BitmapFont(mainFont);
      }

      // padTop is set again here after the optional fonts load, so the small font ends up with
      // -1.
      mainFont.padTop = -1;
            
      // Load menu graphics
      barAnim = new SpriteLoader("/menubars.is.anim", false, true, false);
      
      // Fetched before any layout because the three bar heights below drive every menu position.
      barSprite = barAnim.getGroup("bar");

      if(barSprite != null)
      {
         // Heights come from frames 0, 1 and 2 so the layout matches the artwork.
         barHeights[0] = barSprite.getHeight2(0);
         barHeights[1] = barSprite.getHeight2(1);
         barHeights[2] =  barSprite.getHeight2(2);
      }
      else
      {
         // Without bar art, fixed scaled heights stand in for top, footer and title bars: 29, 29
         // and 55 before scaling.
         barHeights[0] = BaseCanvas.scaleY(29);
         barHeights[1] = BaseCanvas.scaleY(29);
         barHeights[2] = BaseCanvas.scaleY(55);
      }

      overlayAnim  = new SpriteLoader("/overlays.is.anim", false, true, false);
      titleSprite = overlayAnim.getGroup("title-text");
      // Loaded separately from a plain image; overlayIcon is created only if this returns
      // non-null, so later code checks overlayIcon rather than the sprite.
      menuOverlaySprite = FrameSet.load("/menu-overlay_00.png");
      
      if(menuOverlaySprite != null)
      {
         overlayIcon = new IconWidget(menuOverlaySprite, 0);
      }
         
      // Load animations
      menuAnim = new SpriteLoader("/menu.is.anim", false, true, false);
      menuBall = menuAnim.getGroup("menu-ball");
      icons = menuAnim.getGroup("button-icon");
      leftArrow = menuAnim.getGroup("left-tri");
      rightArrow = menuAnim.getGroup("right-tri");
      menuAnim.getGroup("lock");
      menuAnim.getGroup("tip");
      confettiFrames[0] = menuAnim.getGroup("confetti-1");
      confettiFrames[1] = menuAnim.getGroup("confetti-2");
      confettiFrames[2] = menuAnim.getGroup("confetti-3");
      confettiFrames[3] = menuAnim.getGroup("confetti-4");
      
      // Both arrows start on frame 0. They must exist before createMenuItems measures their
      // widths.
      volumeLeftIcon = new IconWidget(leftArrow, 0);
      volumeRightIcon = new IconWidget(rightArrow, 0);      
      
      // Load general graphics      
      Application.waitFrame();
      // Waits a frame before loading the logo image used while the remaining setup runs.
      loadBackground("/slglogo.png");
      
      // Main menu layout. With bar heights 29, 29 and 55, a gap of 86 and a 320 high screen, the
      // title bar starts at 115, the menu starts at 115 + 55 = 170, and the footer starts at 320 -
      // 29 = 291.
      int barHeight = barHeights[0] + gapSize;
      int logoY = barHeight + barHeights[2];
      int textY = BaseCanvas.screenHeight - barHeights[1];
      
      // Disable continue item if no game in progress
      continueItem.active = !GameState.isInProgress();
            
      // Initialize normal menu
      itemHeight = barHeights[1];
      
      // Create menu
      mainMenu.bounds.x = (short)(screenWidth / 2);
      // The main menu fills the right half of the screen, from below the title bar to the footer.
      // With the numbers above its height is 291 - 170 = 121.
      mainMenu.bounds.width = (short)(screenWidth / 2);
      mainMenu.bounds.y = (short)logoY;
      mainMenu.bounds.height = (short)(textY - logoY);
      mainMenu.centred = true;
      
      // Sub menus start under the top and title bars and stop at the footer; with heights 29 and
      // 55 on a 320 high screen that is y 84 with height 320 - 84 - 29 = 207.
      menuY = (short)(barHeights[0] + barHeights[2]);
      menuHeight = (short)(screenHeight - menuY - barHeights[1]);
      
      // Every sub navigator and panel shares the same vertical area, so switching between them
      // does not shift the content.
      rulesPanel.bounds.y = controlsPanel.bounds.y = aboutPanel.bounds.y = gameSelectMenu.bounds.y = optionsMenu.bounds.y = helpMenu.bounds.y = menuY;
      
      rulesPanel.bounds.height = controlsPanel.bounds.height = aboutPanel.bounds.height = gameSelectMenu.bounds.height = optionsMenu.bounds.height = helpMenu.bounds.height = menuHeight;
           
      blankPage.bounds.y = playPage.bounds.y = menuY;
      blankPage.bounds.height = playPage.bounds.height = menuHeight;
      
      try
      {
         // A failure is printed and swallowed so the menus still load.
         selectScreen = new MatchSetupScreen();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }

      // Created before createMenuItems, which sets their child text and would fail on a null item.
      oneDayItem = new ClippedView(true);
      challengesItem = new ClippedView(true);
      twentyTwentyItem = new ClippedView(true);
      triangularItem = new ClippedView(true);
      tournamentItem = new ClippedView(true);
      practiceItem = new ClippedView(true);
      
      // Create menu items
      createMenuItems();
      
      // Add items to menu
      mainMenu.addItem(continueItem);
      // Insertion order sets navigation order and the item indexes that setState uses for stagger
      // delays.
      mainMenu.addItem(startItem);
      mainMenu.addItem(optionsItem);
      mainMenu.addItem(helpItem);
      mainMenu.addItem(aboutItem);
      mainMenu.addItem(quitItem);
      
      gameSelectMenu.addItem(gameSelectItem);
      // The first entry is the title item. The six modes follow in the same order as the
      // selectedLevel values 0 to 5 in onItemChanged.
      gameSelectMenu.addItem(oneDayItem);
      gameSelectMenu.addItem(challengesItem);
      gameSelectMenu.addItem(twentyTwentyItem);
      gameSelectMenu.addItem(triangularItem);
      gameSelectMenu.addItem(tournamentItem);
      gameSelectMenu.addItem(practiceItem);
      
      optionsMenu.addItem(optionsMenuItem);
      optionsMenu.addItem(soundItem);      
      optionsMenu.addItem(vibrateItem);
      optionsMenu.addItem(volumeItem);
 
      helpMenu.addItem(helpTitleItem);
      helpMenu.addItem(controlsItem);
      helpMenu.addItem(howToPlayItem);
      
     // Must run after the fonts load, because it reads pauseFont's line height.
     footerY = BaseCanvas.screenHeight - itemHeight - pauseFont.getLineHeight();
      
  }
   
   
   /**
    * Called once from loadAssets after the fonts, the toggle icon group and the volume arrows
    * exist. It rebuilds every item's child, so calling it again would replace the labels and the
    * toggle widgets.
    */
   public final void createMenuItems()
   {
      // Menu buttons
      continueItem.child = new TextItem(pauseFont, "Continue");
      startItem.child = new TextItem(pauseFont, "Start");
      optionsItem.child = new TextItem(pauseFont, "Options");
      helpItem.child = new TextItem(pauseFont, "Help");
      aboutItem.child = new TextItem(pauseFont, "About");
      quitItem.child = new TextItem(pauseFont, "Quit");
      
      // Game select items
      gameSelectItem.child = new TextItem(loadingFont, "Game Select");
      oneDayItem.child = new TextItem(pauseFont, "One Day Int.");
      challengesItem.child = new TextItem(pauseFont, "Challenges");
      twentyTwentyItem.child = new TextItem(pauseFont, "20-20");
      triangularItem.child = new TextItem(pauseFont, "Triangular Series");
      tournamentItem.child = new TextItem(pauseFont, "Tournament");
      practiceItem.child = new TextItem(pauseFont, "Practice Nets");
      
      // Options menu items
      optionsMenuItem.child = new TextItem(loadingFont, "Options");

      TextItem volumeLabel = new TextItem(pauseFont, " Volume ");
      
      // Add arrow icons around the volume label
      AlignBox volumeContainer = new AlignBox(1, false);
      // Each AlignBox offset is the child's midpoint from the row's left edge: half its own width
      // plus the widths before it. With arrows 10 wide and a label 60 wide, the offsets are 5, 40
      // and 75 and the row is 80 wide.
      volumeContainer.addChild(volumeLeftIcon, volumeLeftIcon.bounds.width / 2);
      volumeContainer.addChild(volumeLabel, volumeLeftIcon.bounds.width + (volumeLabel.bounds.width / 2));      
      volumeContainer.addChild(volumeRightIcon, volumeLeftIcon.bounds.width + volumeLabel.bounds.width + (volumeRightIcon.bounds.width / 2));
      
      volumeContainer.bounds.width = (short)(volumeLeftIcon.bounds.width + volumeLabel.bounds.width + volumeRightIcon.bounds.width);
      volumeContainer.bounds.height = volumeLabel.bounds.height;
      volumeContainer.onTick();
      
      volumeItem.child = volumeContainer;

      // Sounds item
      soundLabel = new TextItem(pauseFont, "Sound ");
      // Frame chosen from soundOn at build time; handleAction and onItemChanged update frameIndex
      // later.
      soundToggle = new IconWidget(icons, soundOn ? 0 : 1);
      AlignBox soundContainer = new AlignBox(1, false);
      soundContainer.addChild(soundLabel, soundLabel.bounds.width / 2);
      soundContainer.addChild(soundToggle, soundLabel.bounds.width + (soundToggle.bounds.width / 2));            
      soundContainer.bounds.width = (short)(soundLabel.bounds.width + soundToggle.bounds.width);
      // The row is as tall as the taller of label and icon, so neither is cut off.
      soundContainer.bounds.height = FixedMath.maxShort(soundLabel.bounds.height, soundToggle.bounds.height);
      soundContainer.onTick();
      
      soundItem.child = soundContainer;
      
      // Add vibrate option
      vibrateLabel = new TextItem(pauseFont, "Vibrate ");
      vibrateToggle = new IconWidget(icons, 0);
      // Set after construction from vibrateOn, which may already hold a loaded value.
      vibrateToggle.frameIndex = vibrateOn ? 0 : 1;
      
      AlignBox vibrateContainer = new AlignBox(1, true);
      vibrateContainer.addChild(vibrateLabel, vibrateLabel.bounds.width / 2);
      vibrateContainer.addChild(vibrateToggle, vibrateLabel.bounds.width + (vibrateToggle.bounds.width / 2));            
      vibrateContainer.bounds.width = (short)(vibrateLabel.bounds.width + vibrateToggle.bounds.width);
      vibrateContainer.bounds.height = FixedMath.maxShort(vibrateLabel.bounds.height, vibrateToggle.bounds.height);
      vibrateContainer.onTick();
      
      vibrateItem.child = vibrateContainer;
      
      helpTitleItem.child = new TextItem(loadingFont, "Help");
      controlsItem.child = new TextItem(pauseFont, "Controls");
      howToPlayItem.child = new TextItem(pauseFont, "How To Play");
      
      // Set text flow flags for help panels
      controlsPanel.flow.flags = 1;
      // All three help panels use flag value 1 on their text flows.
      rulesPanel.flow.flags = 1;
      aboutPanel.flow.flags = 1;
   }
   
   
   /**
    * Clears the flow first, because onScreenEnter calls this on every entry to controlsPanel and
    * appending alone would repeat the text. The text is split across three appends in mainFont
    * after a heading in loadingFont.
    */
   public final void createControlsText()
   {
      controlsPanel.flow.clear();
      controlsPanel.flow.appendText(loadingFont, "CONTROLS");
      controlsPanel.flow.appendText(mainFont,
          "\n\n" +
          "Batting before ball is released\n" +
          "Move batsman left: LEFT\n" +
          "Move batsman right: RIGHT\n" +
          "Move batsman up: UP\n" +
          "Move batsman down: DOWN\n\n" +
          
          "Batting after ball is bowled\n" +
          "Forward defence: UP\n" +
          "Crouch: FIRE UP\n" +
          "Pull shot: RIGHT\n" +
          "Hook Shot: FIRE RIGHT\n" +
          "Straight Drive: DOWN\n" +
          "Loft: FIRE DOWN\n" +
          "Cover drive: LEFT\n" +
          "Square cut: FIRE LEFT\n"+
          "Start a single: FIRE or 5 KEY\n"+
          "Cancel a single: FIRE or 5 KEY\n\n"
          );

    // Bowling section follows the batting text in the same flow.
    controlsPanel.flow.appendText(mainFont,
          
          "Bowling before running\n" +
          "Select left or right side for run-up\n" +
          "LEFT/RIGHT\n\n" +
          
          "Set side FIRE or 5 KEY\n\n" +
          
          "Scroll through the balls available\n" +
          "LEFT/RIGHT\n\n" +       
          
          "Move bounce cursor\n" +
          "UP/DOWN/LEFT/RIGHT\n\n" +
          
          "Set bounce position / start run\n" +
          "FIRE or 5 KEY\n\n" );
          
      // Fielding section ends the flow.
      controlsPanel.flow.appendText(mainFont,
          
          "Fielding\n" +
          "Catch the ball\n" +
          "FIRE or 5 KEY\n\n");
   }
   
   
   /**
    * Cleared first for the same reason as the controls text, since it runs on every entry to
    * aboutPanel. The version line reads the MIDlet-Version application property, and
    * MIDlet.getAppProperty returns null when that property is undefined.
    */
   public final void createAboutText()
   {
      aboutPanel.flow.clear();
      aboutPanel.flow.appendText(loadingFont, "\nAbout\n\n");
      aboutPanel.flow.appendText(mainFont,"\nMichael Vaughan's Pro Cricket '08\nV. " + ((MIDlet)Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
      aboutPanel.flow.appendText(mainFont,"Michael Vaughan's Pro Cricket '08 Published by Example Publisher Ltd. Copyright (c) Example Publisher 2008. Developed by Example Studio Ltd. Michael Vaughan's name and images are under license from MVP Ltd. England players' names used under license from PCA. Michael Vaughan images supplied by Actionplus Sports Images." + "\n\n");

      // Join the address without its space if it fits on one line
      String string = "www.devstudio site.example\n\n";
      // Builds the string without its first space from the text before and after it. For example,
      // "ab cd\n\n" becomes "ab" + "cd\n\n" = "abcd\n\n". The byte offsets equal character offsets
      // only for single-byte text.
      String temp = new String(string.getBytes(), 0, string.indexOf(' '));
      temp += new String(string.getBytes(), string.indexOf(' ') + 1, string.length() - (string.indexOf(' ') + 1));
      int textWidth = 0;
      textWidth = mainFont.measureWidth(temp);
      // Only the first joined string is measured, and that result decides the form of both lines.
      // When it is wider than the screen, the spaced forms are used so the flow can break at the
      // space.
      if(textWidth > BaseCanvas.screenWidth)
      {
         aboutPanel.flow.appendText(mainFont,"www.devstudio site.example" + "\n\n\n\n");
         aboutPanel.flow.appendText(mainFont,"www.publisher apps.example" + "\n\n\n");
      }
      else
      {
         // The joined strings already end in two newlines, so this branch gives four and then
         // three newlines, the same as the wide branch.
         aboutPanel.flow.appendText(mainFont,temp + "\n\n");
         
         string = "www.publisher apps.example\n\n";
         // The same first-space removal is applied to the second string.
         temp = new String(string.getBytes(), 0, string.indexOf(' '));
         temp += new String(string.getBytes(), string.indexOf(' ') + 1, string.length() - (string.indexOf(' ') + 1));
         aboutPanel.flow.appendText(mainFont,temp + "\n");
      }
   }
   
   
   /**
    * Returns from game selection by opening the setup screen with the level just chosen.
    */
   public final void goBack()
   {
      openSelect(false);
   }
   
   
   /**
    * Releases the old background and collects garbage before loading the title image, so both
    * images are not held together. flags 4 makes any key in mode 1 call pauseGame, as handled in
    * keyPressed2.
    */
   public final void resetToTitle()
   {
      Application.waitFrame();
      Application.showMessage("");
      background = null;
      Application.collectGarbage();
      
      // Load new background
      loadBackground("/title.png");
      super.backgroundColor = 0xFFFFFFFF;
      super.flags = 4;
      initialized = true;
   }
   
   
   /**
    * Guarded by initialized, so a second call does nothing. Clearing initialized makes paint2 and
    * keyPressed2 return early until resume runs.
    */
   public final void pause()
   {
      // Check for redundant pause
      if(initialized)
      {
         initialized = false;
         
         Application.loading = true;
         Application.logMemory();
         
         // Notify screen
         if(currentScreen != null)
         {
            // The current screen is told it is hidden before the background is released.
            currentScreen.onHide();
         }
         
         barAnim.startAll();
         overlayAnim.startAll();
         
         // Unload background
         background = null;
         
         Application.logMemory();
      }
   }
   
   
   /**
    * Reloads the background and sets initialized again; repeated calls are ignored. If neither
    * image loads, the background stays null and showSoundPrompt shows the sound dialog again.
    */
   public final void resume()
   {
      // Check for redundant resume
      if(!initialized)
      {
         // Memory is logged before and after, as in pause, to bracket the image load.
         Application.loading = true;
         Application.logMemory();
                                 
         barAnim.stopAll();
         overlayAnim.stopAll();
         
         // Load new background
         loadBackground("/menu_bg.png");
                  
         // Falls back to a second image when the first fails to load.
         if(background == null)
         {
            loadBackground("/cam_1.png");
         }
         
         Application.logMemory();
         
         initialized = true;
      }
   }


   /**
    * Falls back to the main menu with a dark blue fill colour. Sound 0 is started only when sound
    * is on and a different sound index is current, so re-entry does not restart it.
    */
   public final void onNoScreen()
   {
      ready = false;
      
      super.switchScreen(mainMenu);
      super.backgroundColor = 0x474E79;

      if(soundOn && SoundPlayer.currentIndex != 0)
      {
         SoundPlayer.play(0, 0, true, 0);
      }
   }
   
   /**
    * Only a false argument does anything here: it pushes the setup screen at the step matching
    * selectedLevel. With true nothing happens, and action 6 starts the match itself.
    */
   public final void openSelect(boolean startGame)
   {
      if(startGame == false)
      {
         selectScreen.step = selectedLevel;
         nextScreen = selectScreen;
         pushScreen();
      }
   }   
   
   /**
    * Sets the soft-key flags for the entered screen. Bit 1 shows BACK and bit 2 shows OK or SELECT
    * in paintSoftKeys. Later checks override earlier ones, so controlsPanel and aboutPanel end
    * with 1.
    */
   public final void onScreenEnter(Widget2 screen)
   {
      // Menu screens
      if(screen == mainMenu)
      {
         // Refreshed on each entry because a match may have started or ended since the menu was
         // built.
         continueItem.active = !GameState.isInProgress();
         TextItem startText = (TextItem)startItem.child;
         startText.setText(GameState.isInProgress() ? "Restart" : "Start");
         mainMenu.onTick();
      }

      if(screen instanceof Navigator)
      {
         Navigator menu = (Navigator)screen;
         
         // Reset index
         menu.index = -1;
         // Index -1 followed by selectNext lands on whatever the navigator picks as its next item
         // from the top, so each entry starts fresh.
         menu.selectNext();

         // The main menu shows only OK; sub menus show both OK and BACK.
         super.flags = (menu == mainMenu) ? 2 : 3;
      }
      
      // Scroll text flows
      if(screen instanceof ScrollScreen || screen instanceof TextFlow)
      {
         // Scroll panels show OK when ready is set and only BACK otherwise.
         super.flags = ready ? 2 : 1;
      }
      
      if(screen == controlsPanel)
      {
         // Generate controls text
         createControlsText();
         super.flags = 1;
      }

      if(screen == aboutPanel)
      {
         // Generate about text
         createAboutText();
         super.flags = 1;
      }      
      
      // Dialog
      if(screen == dialogScreen)
      {
         // Dialogs always get OK, and BACK only when a secondary action exists.
         super.flags = 2 | ((secondaryAction == -1) ? 0 : 1);
      }
      
      if(screen == selectScreen)
      {
         super.flags = 3;
      }
   }   
   
   
   /**
    * Drops all keys while the game isn't ready, the screen is paused or a load is under way.
    * Exceptions are printed and swallowed so one bad key event can't break input.
    */
   public final void keyPressed2(int key)
   {
      try
      {
         if(!Application.gameReady || !initialized || Application.loading) return;
         
         super.keyPressed2(key);
         
         // First key on the title screen: input is reset so the same press is not reused, mode
         // moves to 1, the sound dialog is raised with actions 10 and 11, and the menu background
         // is loaded with the same fallback as resume.
         if(GameApp.mode == 0)
         {
            BaseCanvas.resetInput();

            GameApp.mode = 1;
            showDialog("ENABLE MUSIC AND SOUNDS?", 10, 11, true);
            dialogScreen.onTick();
            
            loadBackground("/menu_bg.png");
            
            if(background == null)
            {
               loadBackground("/cam_1.png");
            }
         }
         else if(GameApp.mode == 1)
         {
            // Flags bit 4, set by resetToTitle, makes any key pause the game.
            if((flags & 4) != 0)
            {
               if(BaseCanvas.keyFlags != 0)
               {
                  pauseGame();
               }
            }   
            
            if(currentScreen == playPage && (BaseCanvas.keyFlags & 0x210) != 0)
            {
               popScreen();
               openSelect(false);
            }
            
            if(currentScreen == optionsMenu)
            {
               if(optionsMenu.getSelected() == volumeItem)
               {
                  // Key bit 2 lowers and bit 4 raises the volume in steps of 10, clamped to
                  // 0..100; for example 95 + 10 gives 100 and 5 - 10 gives 0.
                  if((BaseCanvas.keyFlags & 2) != 0)
                  {
                     SoundPlayer.setVolume(0, FixedMath.clamp(SoundPlayer.volume - 10, 0, 100));
                  }

                  if((BaseCanvas.keyFlags & 4) != 0)
                  {
                     SoundPlayer.setVolume(0, FixedMath.clamp(SoundPlayer.volume + 10, 0, 100));
                  }
               }
               
               if(optionsMenu.getSelected() == soundItem)
               {
                  // Either of those two bits toggles sound, reusing the select path in
                  // onItemChanged.
                  if((BaseCanvas.keyFlags & 6) != 0)
                  {
                     this.onItemChanged(optionsMenu, soundItem);   
                  }
               }
            }
         }
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
   
   
   /**
    * Acts on a chosen item. Each branch matches items by identity, so reordering items does not
    * change what they do.
    */
   public final void onItemChanged(Widget2 screen, ClippedView selectedItem)
   {
      // Ignore all input when buttons animating
      if(state != 1 && GameApp.mode == 1) return;

      // Menu screens
      if(screen == mainMenu)
      {
         // Continue works only with a match in progress; it plays sound 5 and returns to the
         // game's first screen in mode 2.
         if(selectedItem == continueItem && GameState.isInProgress())
         {
            // Play sound
            SoundPlayer.play(0, 5, true, 0);
            
            GameApp.setMode(2);
            GameApp.game.showScreen(0);
         }
            
         if(selectedItem == startItem)
         {
            if(GameState.isInProgress())
            {
               // A running game needs confirmation through actions 4 (restart) and 5 (cancel);
               // without one, the menu goes straight to game select.
               showDialog("Starting a new game will end previous game, are you sure?", 4, 5, true);
            }
            else
            {
               switchScreen(gameSelectMenu);
            }
            
         }  
         
         if(selectedItem == quitItem)
         {
            // Quit confirms through actions 2 and 3.
            showDialog("Are you sure you want to quit?", 2, 3, true);
         }
      }
      else if(screen == gameSelectMenu)
      {

         // Each mode item sets its level. The title item matches none of them, so goBack still
         // runs with the previous selectedLevel.
         if(selectedItem == oneDayItem)
         {
            selectedLevel = 0;
         }
         else if (selectedItem == challengesItem)
         {
            selectedLevel = 1;
         }
         else if (selectedItem == twentyTwentyItem)
         {
            selectedLevel = 2;
         }
         else if (selectedItem == triangularItem)
         {
            selectedLevel = 3;
         }
         else if (selectedItem == tournamentItem)
         {
            selectedLevel = 4;
         }
         else if (selectedItem == practiceItem)
         {
            selectedLevel = 5;
         }
         goBack();
      }   
      else if(screen == optionsMenu)
      {
         // Check item
         if(selectedItem == soundItem)
         {
            // Toggle setting
            soundOn = !soundOn;
            
            // Change icon
            soundToggle.frameIndex = soundOn ? 0 : 1;
            
            // Set sound engine
            SoundPlayer.setEnabled(soundOn);
            // Sound 0 is played right after each toggle.
            SoundPlayer.play(0, 0, true, 0);
         }
         
         if(selectedItem == vibrateItem)
         {
            vibrateOn = !vibrateOn;
            // The vibrate icon follows the new value, and a 500 vibration is given only when
            // vibration is turned on.
            vibrateToggle.frameIndex = vibrateOn ? 0 : 1;
            
            if(vibrateOn)
            {
               Application.display.vibrate(500);
            }
         }
      }
   }
   
   
   /**
    * Scrolls only when the text is taller than the panel. The step is frameTicks times a speed
    * scaled by scaleFactorY, so distance per second stays the same whatever the frame rate. Key
    * bit 1 scrolls by +delta and bit 8 by -delta. The scrollbar takes the negated scrollY.
    */
   public static final void scrollText(ScrollScreen screen)
   {
      if(screen.flow.contentBounds.height > screen.bounds.height)
      {
         int scrollSpeed = FixedMath.multiplySigned(8388608, scaleFactorY);
         int delta = FixedMath.multiplySigned(Application.frameTicks, scrollSpeed);
         if((keyFlags & 1) != 0)
         {
            screen.flow.scrollBy(delta);
         }
         else if((keyFlags & 8) != 0)
         {
            screen.flow.scrollBy(-delta);
         }

         // Sync scrollbar
         screen.scrollbar.setCurrentValue(-screen.flow.scrollY);
      }
   }
   
   
   /**
    * The engine update runs first, then any current scroll panel is scrolled by the held keys.
    */
   public final void update()
   {
      super.update();
      
      // Scroll panels
      if(currentScreen instanceof ScrollScreen)
      {
         scrollText((ScrollScreen)currentScreen);
      }
   }
   
   
   /**
    * Receives dialog results after the engine has handled the action itself. 2 quits, 3 and 5
    * close their dialogs, 4 restarts at game select with items animating in, 6 starts a match, 7
    * leaves a match for game select, and 10 and 11 answer the sound prompt.
    */
   public final void handleAction(int action)
   {
      super.handleAction(action);
      
      // Handle action
      switch(action)
      {
         // Exit game
         case 2:
            Application.quit();
            break;
            
         // Cancel quit
         case 3:
            break;
            
         // Restart game
         case 4:
            System.out.println("EVENT RESTARTED!");
            
            nextScreen = gameSelectMenu;
            pushScreen();
            // State 0 is set after pushScreen, so the items that animate in are the game select
            // ones.
            setState(0);
            break;
            
         // Cancel restart
         case 5:
            break;
            
         // Start match
         case 6:
            // openSelect(true) does nothing, so this case starts the match directly in mode 2.
            openSelect(true);
            GameState.startMatch(selectedLevel);
            GameApp.setMode(2);
            break;

         // Exit match
         case 7:
            // GameApp.startMenu runs before game select is pushed back onto the stack.
            GameApp.startMenu();
            nextScreen = gameSelectMenu;
            pushScreen();
            
            break;  
            
         case 10:         
            
            // Yes to the prompt turns sound on, syncs the icon and the player, and plays sound 0
            // before falling back to the main menu.
            soundOn = true;
            soundToggle.frameIndex = soundOn ? 0 : 1;
            SoundPlayer.setEnabled(soundOn);
            SoundPlayer.play(0, 0, true, 0);
               
            onNoScreen();
            break;
            
         case 11:
            // No turns sound off and syncs the player before falling back to the main menu.
            soundOn = false;
            soundToggle.frameIndex = soundOn ? 0 : 1;
            SoundPlayer.setEnabled(soundOn);
               
            onNoScreen();
            break;
      }
   }
   
   
   /**
    * Drives the menu item transitions for state 0 (items enter), 2 (items leave, keeping the
    * selected one) and 3 (all items leave). Each case ends with a timer 1 that fires when the last
    * transition finishes, or at once for screens that are not navigators.
    */
   public final void setState(int newState)
   {
      super.setState(newState);
      
      switch(newState)
      {
         case 0:
            if(currentScreen instanceof Navigator)
            {
               Navigator menu = (Navigator)currentScreen;
               menu.onTick();
               
               int i;
               // Bring menu items in
               for(i = 0; i < menu.items.size(); i ++)
               {                  
                  ClippedView item = (ClippedView)menu.items.elementAt(i);
                  
                  if(menu == mainMenu)
                  {
                     // The main menu uses type 17 and sub menus 16. Each item starts 75 after the
                     // one above it and runs for 250.
                     GameEngine.createTransition(item, 17, i * 75, 250);
                  }
                  else
                  {
                     GameEngine.createTransition(item, 16, i * 75, 250);
                  }
               }
               
               // The timer fires when the last item ends: with 6 items the last starts at 375 and
               // finishes at 625 = (6 - 1) × 75 + 250.
               addTimer(1, ((i - 1) * 75) + 250);
               
               if(menu == mainMenu)
               {
                  // Slide overlay in
                  if(overlayIcon != null)
                  {
                     if(overlayIcon != null)
                     {
                        overlayIcon.bounds.x = 0;
                        // Slides the overlay from the left edge, centred vertically on the screen;
                        // its progress drives paintMenu's interpolation.
                        overlayIcon.bounds.y = (short)(screenHeight - (menuOverlaySprite.getHeight2(0)) >> 1);
                        tween = GameEngine.createTransition(overlayIcon, 16, 0, 500);
                     }
                  }
               }
            }
            else
            {
               addTimer(1, 0);
            }
            
            break;
            
         case 1:
            break;
           
         case 2:
            if(currentScreen instanceof Navigator)
            {
               Navigator menu = (Navigator)currentScreen;
               menu.onTick();
               
               // Items farthest from the selection leave first and its neighbours last. With 6
               // items and index 1, maxTicks is max(1, 4) = 4: item 5 starts at 0, item 4 at 75,
               // item 3 at 150, items 0 and 2 at 225, and the timer fires at 4 × 75 + 250 = 550.
               int maxTicks = FixedMath.max(menu.index, menu.items.size() - 1 - menu.index);
               
               for(int i = 0; i < menu.items.size(); i ++)
               {
                  ClippedView item = (ClippedView)menu.items.elementAt(i);
                  
                  if(menu.index == i) continue;
                  GameEngine.createTransition(item, 33, ((maxTicks - FixedMath.abs(menu.index - i)) * 75), 250);
               }
               
               addTimer(1, (maxTicks * 75) + 250);
               
               if(menu == mainMenu && overlayIcon != null)
               {
                  // The overlay leaves over the same 500 span it took to enter.
                  tween = GameEngine.createTransition(overlayIcon, 32, 0, 500);
               }
            }
            else
            {
               addTimer(1, 0);
            }
            
            break;
         
         case 3:
            if(currentScreen instanceof Navigator)
            {
               Navigator menu = (Navigator)currentScreen;
               menu.onTick();
               int i;
               
               // Take menu items off
               for(i = 0; i < menu.items.size(); i ++)
               {                  
                  ClippedView item = (ClippedView)menu.items.elementAt(i);
                  // Items leave bottom first: the last item starts at 0 and the first at (size -
                  // 1) × 75, so the timer matches state 0's.
                  GameEngine.createTransition(item, 32, ((menu.items.size() - i - 1) * 75), 250);
               }
               
               addTimer(1, ((i - 1) * 75) + 250);
            }
            else
            {
               addTimer(1, 0);
            }
            
            break;
      }
   }
   
   
   /**
    * Raises the sound dialog only when no background is loaded, which is the case after both
    * background loads fail in resume.
    */
   public final void showSoundPrompt()
   {
      if(background == null)
      {
         GameApp.mode = 1;
         showDialog("ENABLE MUSIC AND SOUNDS?", 10, 11, true);
         dialogScreen.onTick();
      }
   }
   
   
   /**
    * Eases in by squaring the progress fraction, where 65536 stands for full progress. At 32768
    * the square is 16384, a quarter, so blending from 0 to 100 gives 25.
    */
   private int clampLerp(int percent, int min, int max)
   {
      percent = FixedMath.multiply(FixedMath.clamp(percent, 0, 65536), FixedMath.clamp(percent, 0, 65536));
      return min + FixedMath.multiplySigned(max - min, percent);
   }
   
   
   // Tween of the main menu overlay
   public Tween tween = null;
   /**
    * Draws the background, bars, overlay and title art. The main menu places its title bar lower,
    * under the logo; sub menus place it just below the top bar. While the main menu animates,
    * tween progress blends between the two layouts. The tween field above holds the overlay
    * transition that setState creates.
    */
   public final void paintMenu(Graphics g)
   {
      // Main menu layout
      int barY = barHeights[0] + gapSize;
      int barBottom = barY + barHeights[2];
      int footerTop = screenHeight - barHeights[1];

      // The logo is right-aligned and sits 4 scaled pixels above the title bar, while the title
      // text is centred inside the bar.
      int logoX = screenWidth - titleSprite.getWidth2(1);
      int titleY = barY + (barBottom - barY - titleSprite.getHeight2(0)) / 2;
      int logoY = barY - titleSprite.getHeight2(1) - BaseCanvas.scaleY(4);
      
      // Sub menu layout
      int menuBarBottom = barHeights[0] + barHeights[2];
      int menuBarY = barHeights[0];
      int menuTitleY = menuBarY + (menuBarBottom - menuBarY - titleSprite.getHeight2(0)) / 2;
      
      boolean subMenu = false;
      
      // Decide if this is a sub menu screen
      if(currentScreen != mainMenu &&
          (currentScreen instanceof Navigator ||
         currentScreen instanceof ScrollScreen ||
         currentScreen instanceof TextFlow))
      {
         // Sub menus and panels use the upper title bar position without animating.
         subMenu = true;
         barY = menuBarY;
         titleY = menuTitleY;
      }
      else if(state != 1 && currentScreen == mainMenu && tween != null)
      {
         int percent = tween.getProgress();
         
         // Move items on
         if(state == 0)
         {
            // Entering moves from the sub menu layout to the main one. With the bar at 29 in sub
            // menus and 115 in the main menu, half progress gives 29 + 86 × 0.25 = 50. The logo
            // starts at the top-left corner.
            barY = clampLerp(percent, menuBarY, barY);
            titleY = clampLerp(percent, menuTitleY, titleY);
            logoY = clampLerp(percent, 0, logoY);
            logoX = clampLerp(percent, 0, logoX);
         }
         
         // Move items off
         if(state == 2)
         {
            // Leaving runs the same blend in reverse, back to the sub menu layout and the corner.
            barY = clampLerp(percent, barY, menuBarY);
            titleY = clampLerp(percent, titleY, menuTitleY);
            logoY = clampLerp(percent, logoY, 0);
            logoX = clampLerp(percent, logoX, 0);
         }   
      }
      
      // Paint background
      if(background != null)
      {
         // The background image is centred horizontally and aligned to the bottom of the screen.
         g.drawImage(background, (screenWidth - background.getWidth()) / 2, screenHeight - background.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      else
      {
         // When FrameSet.clipReset is set, the clip is opened to twice the screen size once and
         // the flag is cleared.
         if( FrameSet.clipReset )
         {
            g.setClip( 0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1 );
            FrameSet.clipReset = false;
         }
         paintBackground(g);
      }
      
      if(barSprite != null)
      {
         // Top and footer bars are drawn on every menu screen.
         barSprite.drawFrame(g,0,0,0);
      }
     
      if(barSprite != null)
      { 
         barSprite.drawFrame(g,1,0,footerTop);
      }
      
      if(currentScreen == mainMenu)
      {
         if(barSprite != null)
         {
            barSprite.drawFrame(g,2,0,barY);
         }
         
         if(overlayIcon != null)
         {
            overlayIcon.paint(g);
         }

         // The main menu draws its own title art and returns, skipping the sub menu branch.
         titleSprite.drawFrame(g,1, logoX, logoY);
         titleSprite.drawFrame(g,0, screenWidth - titleSprite.getWidth2(0), titleY);
         return;
      }
      
      if(subMenu)
      {
         if(barSprite != null)
         {
            barSprite.drawFrame(g,2,0,barY);
         }
         
         titleSprite.drawFrame(g,0, screenWidth - titleSprite.getWidth2(0), titleY);
         // On sub menus, logo frame 1 is drawn at the top-left corner.
         titleSprite.drawFrame(g,1,0,0);
      }
   }
   
   
   /**
    * Paints a two-part gradient out from the middle row: sky rows go upward and ground rows go
    * downward. The blend fraction is i divided by the screen height, so it grows from 0 to about
    * one half. On a 320 high screen the loop runs 162 times and covers rows -2 to 321.
    */
   public final void paintBackground(Graphics g)
   {
     if( FrameSet.clipReset )
     {
        g.setClip( 0, 0, BaseCanvas.screenWidth << 1, BaseCanvas.screenHeight << 1);
        FrameSet.clipReset = false;
     }
     
      int skyColor,groundColor;

      // Draw gradient outwards from the centre line
      for(int i = 0; i < (screenHeight >> 1) + 2; i ++)
      {
         // Integer-to-fixed conversion that shifts the magnitude of negative values; here i and
         // the height are not negative.
         skyColor = ColorBlend.blendColor(FixedMath.divide(i < 0 ? -(-i << 16) : i << 16, screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16), 0xD5FDFD, 0x16B7F2);
         g.setColor(skyColor);
         g.fillRect(0,(screenHeight >> 1) - (i + 1),screenWidth,1);
         
         groundColor = ColorBlend.blendColor(FixedMath.divide(i < 0 ? -(-i << 16) : i << 16, screenHeight < 0 ? -(-screenHeight << 16) : screenHeight << 16), 0xA8B764, 0x275809);
         g.setColor(groundColor);
         g.fillRect(0,(screenHeight >> 1) + i,screenWidth,1);
      }
   }
   
   /**
    * Draws nothing while paused or loading. Mode 1 draws the menus, then the engine's screens,
    * then the soft keys on top; mode 0 draws the engine's screens plus a blinking prompt; other
    * modes draw nothing here.
    */
   public final void paint2(Graphics g)
   {
      if(!initialized || Application.loading) return;
      
      if(GameApp.mode == 1)
      {
         paintMenu(g);

         // Paint navigators
         if(((currentScreen != null && currentScreen instanceof Navigator) ||
             currentScreen == aboutPanel ||
             currentScreen == controlsPanel ||
             currentScreen == rulesPanel ||
             currentScreen == blankPage) &&
             currentScreen instanceof Navigator)
         {
            // Only a current Navigator gets its item marker painted.
            this.paintMenuItems(g, (Navigator)currentScreen);
         }
         
         super.paint2(g);
         this.paintSoftKeys(g);
      }
      else 
      {
         if(GameApp.mode == 0)
         {
            super.paint2(g);
            
            if(GameApp.blink)
            {
               // The prompt is centred horizontally at a scaled y of 300 and shown only on blink
               // frames.
               short textWidth = pauseFont.measureWidth("Press Any Key");
               pauseFont.drawText(g,"Press Any Key", (screenWidth - textWidth) / 2, BaseCanvas.scaleY(300), BaseCanvas.currentClip);
            }
         }
      }
   }
   
   
   /**
    * Draws the menu ball just right of the item at menu.index, and only when that item's active
    * flag is false.
    */
   public final void paintMenuItems(Graphics g, Navigator menu)
   {
      // Loop through items to paint ball
      Vector items = menu.items;
      
      for(int i = 0; i < items.size(); i ++)
      {
         ClippedView item = ((ClippedView)items.elementAt(i));
         Widget widget = (item);
         
         if(item.active || i != menu.index)
         {
            continue;
         }
         
         int x = widget.bounds.x + widget.bounds.width;
         
         int centreY = widget.bounds.y;
         int frameHeight = menuBall.getHeight2(0);
         // Centres the ball on the item: a 20 high ball on a 12 high item is moved up 4.
         centreY -= (frameHeight - widget.bounds.height) / 2;
         
         menuBall.drawFrame(g, 0, x, centreY);
      }
   }
   
   
   /**
    * Draws each arrow 3 pixels outside the parent and centred on its height. Bit 0x100 enables the
    * left arrow and bit 0x200 the right; the frame alternates with the blink flag.
    */
   public static final void paintArrows(Graphics g, int x, int y, int parentWidth, int parentHeight, int flags)
   {
      // Draw left
      int centreX = x - 3 - leftArrow.getWidth2(0);
      int sy = y + ((parentHeight - leftArrow.getHeight2(0)) >> 1);
      if( ( flags & 0x100 ) > 0 )
         leftArrow.drawFrame(g, GameApp.blink ? 0 : 1, centreX, sy);
      
      // Draw right
      centreX = x + parentWidth + 3;

      sy = y + ((parentHeight - rightArrow.getHeight2(0)) >> 1);
      if( ( flags & 0x200 ) > 0 )
         rightArrow.drawFrame(g, GameApp.blink ? 0 : 1, centreX, sy);
      }
   

   /**
    * Takes the arrow position from a widget's bounds.
    */
   public static final void paintArrowsAt( Graphics g, Widget parent, int flags){
      paintArrows(g, parent.bounds.x, parent.bounds.y, parent.bounds.width, parent.bounds.height, flags);
   }
   
   
   /**
    * Chooses the soft-key labels. menuItemState is 0 for the volume row, 1 for the sound row, 2
    * for other navigators and 3 for a scrollable panel. Dialogs and the setup screen return early
    * with their own labels; otherwise BACK follows flags bit 1, and OK or SELECT follows bit 2
    * only for states -1 and 2.
    */
   public final void paintSoftKeys( Graphics g )
   {
      // Flag to determine if a prompt should be shown for the selected menu item
      int menuItemState = -1;
      
      int gap = BaseCanvas.scaleY(6);
      // Labels sit a scaled 6 below the top of the footer item row.
      int softY = screenHeight - itemHeight + gap;
      
      // If this is a navigator, check for items with a prompt
      if(currentScreen != null && currentScreen instanceof Navigator)
      {
         Navigator menu = (Navigator)currentScreen;  

         if(menu == optionsMenu)
         {
            // Check if volume item is selected
            if(menu.getSelected() == volumeItem)
            {
               // The volume row shows no OK, since left and right change the value directly.
               menuItemState = 0;
            }
            
            // Check if sound item is selected
            if(menu.getSelected() == soundItem)
            {
               menuItemState = 1;
               // The sound row draws SELECT itself, which keeps the generic OK below from being
               // drawn.
               drawLabelWithIcon(g, 0, "SELECT", softY, 0, 0);
            }
         }         
         else
         {
            menuItemState = 2;
         }
      }
      
      // If this screen is a scroll screen, check for scrolling
      if(currentScreen != null && currentScreen instanceof ScrollScreen)
      {
         ScrollScreen screen = (ScrollScreen)currentScreen;
         
         if(screen.flow.contentBounds.height > screen.bounds.height)
         {
            menuItemState = 3;
         }
      }
      
      // Display dialog softkeys
      if(currentScreen == dialogScreen)
      {
         // Without a secondary action the dialog shows only OK; otherwise YES and NO.
         if(secondaryAction == -1)
         {
            drawLabelWithIcon(g, 0, "OK", softY, 0, 0);
         }
         else
         {
            drawLabelWithIcon(g, 0, "YES", softY, 0, 0);
            drawLabelWithIcon(g, 1, "NO", softY, 0, 1);
         }
         
         return;
      }
      
      // Display select screen labels
      if(currentScreen == selectScreen)
      {
         // SELECT appears only when the setup screen allows it, while BACK is always drawn.
         if(selectScreen.canShowPrompt())
         {
            drawLabelWithIcon(g, 0, "SELECT", softY, 0, 0);
         }
         
         drawLabelWithIcon(g, 1, "BACK", softY, 0, 2);
         return;
         
      }
      
      // Paint back
      if((flags & 1) != 0)
      {
         drawLabelWithIcon(g, 1, "BACK", softY, 0, 2);
      }
      
      // Paint OK
      if((flags & 2) != 0 && (menuItemState == -1 || menuItemState == 2))
      {
         // ready selects the OK wording; otherwise SELECT is shown.
         if(ready)
         {
            drawLabelWithIcon(g, 0, "OK", softY, 0, 0);
         }
         else
         {
            drawLabelWithIcon(g, 0, "SELECT", softY, 0, 0);
         }
      }

   }


   // Save state
   public final void saveState(DataOutputStream stream)
   {
      // Writes the volume and then the vibrate flag; loadState must read them in the same order.
      // Write errors are printed and dropped.
      try
      {
         stream.writeInt(SoundPlayer.volume);
         stream.writeBoolean(vibrateOn);
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }


   // Load state
   public final void loadState(DataInputStream stream) throws IOException
   {
      try
      {
         // Reads the values in save order. If the boolean read fails, the volume has already been
         // applied and vibrateOn keeps its value. The sound icon is only resynced to the current
         // soundOn, because sound isn't stored.
         int volume = stream.readInt();
         
         if(soundToggle != null)
         {
            soundToggle.frameIndex = soundOn ? 0 : 1;
         }
         
         SoundPlayer.setVolume(0, volume);
         
         vibrateOn = stream.readBoolean();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }
}
