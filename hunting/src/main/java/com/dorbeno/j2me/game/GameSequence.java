/*
 * Runs the briefing, result and game-over pages that sit between hunting rounds, in a two-row
 * layout: a title banner above a scrolling body text. The constructor loads per-mission item types
 * and amounts from a CSV resource. Each call of process() reads the confirm key and moves between
 * pages kept in screenPage. A confirm on an intro page resets the round counters and pushes the
 * main game screen; enterResults() and open() bring the player back to the results page, and from
 * there to the next stage, a retry, the final page or the main menu. Progress lives in static
 * fields of GameApp, GameScreen and MapScreen, which save() and load() write and read in one fixed
 * order.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.BaseScreen;
import com.dorbeno.j2me.lib.gfx.ImageSet;
import com.dorbeno.j2me.lib.gui.BitmapFont;
import com.dorbeno.j2me.lib.gui.control.GuiContainer;
import com.dorbeno.j2me.lib.gui.layout.CellLayout;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.ScreenStack;
import com.dorbeno.j2me.lib.gui.layout.TextLayout;
import com.dorbeno.j2me.lib.gui.layout.TextScrollLayout;
import com.dorbeno.j2me.lib.snd.SoundBank;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.util.CSVLoader;
import com.dorbeno.j2me.lib.util.MultiLingual;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows mission details and scores
final class GameSequence extends CellLayout {
   /**
    * Drawn under the widgets. open() and drawBackground() load it; close() releases it only while
    * GameApp.firstRun is false.
    */
   private static Image shopImage;

   /**
    * The constructor sets both fonts to ScreenStack.fontSmall. messageFont formats the banner and
    * textFont formats the body.
    */
   private static BitmapFont messageFont;
   private static BitmapFont textFont;

   static {
      String[] pageNames = {"Welcome", "WillyWelcome", "DayIntroWilly", "DayIntro", "ResultSummary",
            "ResultSummaryWilly", "ShowAchs", "NewEquipment", "GameOver", "GameComplete"};
   }

   /**
    * Set true when a confirm on an intro page starts a level. Set false by reset() and by the
    * failure page (8).
    */
   public static boolean levelActive = false;

   /**
    * Page now shown. showScreen() stores its argument here, and process() and open() branch on it.
    */
   public static int screenPage = 0;

   /**
    * Filled from the "Mission" table and set back to null at the end of the constructor.
    */
   private static short[] missionData = null;
   private static byte[] locationData = null;
   /**
    * typeData[part][mission] is the item type of part 0-4 of mission 0-15, read from tables
    * "Type1" to "Type5". Type 10 is skipped when the totals are summed.
    */
   private static byte[][] typeData = new byte[5][];
   /**
    * Parallel to typeData: amountData[part][mission] is the count paired with that part's type,
    * read from "Amount1" to "Amount5".
    */
   private static short[][] amountData = new short[5][];
  
   /**
    * Target animal type for each stage. It is indexed by GameApp.stageTimer, so the stage must be
    * 0-15.
    */
   private static byte[] missionTypes = new byte[]{1, 0, 9, 7, 2, 3, 8, 5, 9, 6, 4, 2, 1, 6, 3, 4};
   /**
    * Required count for each stage, parallel to missionTypes. getRating() gives its top mark when
    * totalItems equals this value.
    */
   private static short[] missionAmounts = new short[]{3, 3, 3, 5, 4, 4, 5, 6, 5, 5, 6, 6, 5, 5, 5, 5};

   /**
    * Ring of the last 32 GameScreen.timeLimit values, written by recordTime(). The index is masked
    * with 31.
    */
   private static int[] timeLog = new int[32];
   private static int timeLogIndex = 0;

   /**
    * Ring of the last 8 timeLimit values, written by recordTime() only for hits.
    */
   private static int[] recentTimes = new int[8];
   private static int recentTimesIndex = 0;

   /**
    * Both counters are cleared when a level starts. showResults() prints itemsFound as a
    * percentage of totalItems, and getRating() grades totalItems.
    */
   public static int itemsFound = 0;
   public static int totalItems = 0;
   /**
    * Cleared when a level starts and kept across sessions by save() and load().
    */
   private static int bonusState = 0;
   private static int spareCounter = 0;
   /**
    * Time limit in seconds. 120 shows as "2:00" on page 3 and becomes 120000 in
    * GameScreen.timeLimit. Zero sets GameScreen.timeLimit to -1 instead.
    */
   private static short timeLimit = 120;
   /**
    * Scrolling body widget. textBox is its inner text layout, so text written to textBox scrolls
    * inside menu.
    */
   public static TextScrollLayout menu;
   private static TextLayout messageBox;
   private static TextLayout textBox;

   /**
    * Rebuilt from scratch on every getHintText() call.
    */
   private static String hintText = "";
   
   /**
    * Scratch per-type totals with 10 slots, so every summed type must be in 0-9. It is refilled
    * once for each of the 16 stages when a level starts.
    */
   private static int[] itemCounts = new int[10];

   public GameSequence() {
      super(2);
      messageFont = ScreenStack.fontSmall;
      textFont = ScreenStack.fontSmall;

      // Banner in row 0. The body text goes into the scroll layout in row 1.
      messageBox = new TextLayout();
      messageBox.iLayoutFlags = 1;
      menu = new TextScrollLayout();
      textBox = menu.textLayout;
      textBox.iLayoutFlags = 3;

      // Row 0 holds the banner cell and row 1 the scrolling body cell.
      setRow(0, 1, 2, 0);
      setRow(1, 1, 7, 0);
      setCell(0, 0, messageBox, 1, 0);
      setCell(1, 0, menu, 1, 0);

      ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;

      // Load the mission population file.
      Vector missionTables = new Vector();
      // loadCSV fills missionTables with one entry per table and returns the tables' tags in the
      // same order, so one index serves both.
      String[] missionTags = CSVLoader.loadCSV("/missionpopulation.bin", missionTables);
      // The tables are found by the names stored with them.
      for (int table = 0; table < missionTags.length; table++) {
         // Mission
         if (missionTags[table].compareTo("Mission") == 0) {
            // A missing table leaves its array null. process() later indexes every typeData and
            // amountData row, so all five Type and five Amount tables must be present before a
            // level starts.
            missionData = CSVLoader.getCSVShortArray(missionTables, table);
            if (missionData == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Location") == 0) {
            // Location
            locationData = CSVLoader.getCSVByteArray(missionTables, table);
            if (locationData == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Type1") == 0) {
            // Type1
            typeData[0] = CSVLoader.getCSVByteArray(missionTables, table);
            if (typeData[0] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Type2") == 0) {
            // Type2
            typeData[1] = CSVLoader.getCSVByteArray(missionTables, table);
            if (typeData[1] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Type3") == 0) {
            // Type3
            typeData[2] = CSVLoader.getCSVByteArray(missionTables, table);
            if (typeData[2] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Type4") == 0) {
            // Type4
            typeData[3] = CSVLoader.getCSVByteArray(missionTables, table);
            if (typeData[3] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Type5") == 0) {
            // Type5
            typeData[4] = CSVLoader.getCSVByteArray(missionTables, table);
            if (typeData[4] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Amount1") == 0) {
            // Amount1
            amountData[0] = CSVLoader.getCSVShortArray(missionTables, table);
            if (amountData[0] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Amount2") == 0) {
            // Amount2
            amountData[1] = CSVLoader.getCSVShortArray(missionTables, table);
            if (amountData[1] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Amount3") == 0) {
            // Amount3
            amountData[2] = CSVLoader.getCSVShortArray(missionTables, table);
            if (amountData[2] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Amount4") == 0) {
            // Amount4
            amountData[3] = CSVLoader.getCSVShortArray(missionTables, table);
            if (amountData[3] == null) {
               // error
            }
         } else if (missionTags[table].compareTo("Amount5") == 0) {
            // Amount5
            amountData[4] = CSVLoader.getCSVShortArray(missionTables, table);
         }
      }
      // The loaded tables are dropped once the needed arrays have been taken out.
      missionTables.removeAllElements();
      missionData = null;
   }

  
   public static boolean isLevelActive() {
      return levelActive;
   }

   /** Returns the title for the given mission. */
   private static String getPageTitle(int mission) {
      // Missions 0-15 map to fixed string ids. Any other value gives an empty title.
      switch (mission) {
         case 0:
            return "" + MultiLingual.get(149) + "";
         case 1:
            return "" + MultiLingual.get(152) + "";
         case 2:
            return "" + MultiLingual.get(156) + "";
         case 3:
            return "" + MultiLingual.get(160) + "";
         case 4:
            return "" + MultiLingual.get(164) + "";
         case 5:
            return "" + MultiLingual.get(168) + "";
         case 6:
            return "" + MultiLingual.get(172) + "";
         case 7:
            return "" + MultiLingual.get(176) + "";
         case 8:
            return "" + MultiLingual.get(180) + "";
         case 9:
            return "" + MultiLingual.get(184) + "";
         case 10:
            return "" + MultiLingual.get(188) + "";
         case 11:
            return "" + MultiLingual.get(192) + "";
         case 12:
            return "" + MultiLingual.get(196) + "";
         case 13:
            return "" + MultiLingual.get(200) + "";
         case 14:
            return "" + MultiLingual.get(204) + "";
         case 15:
            return "" + MultiLingual.get(208) + "";
         default:
            return "";
      }
   }

   /** resets */
   public static void reset() {
      // Leaves the round counters alone. They are cleared only when a level starts.
      screenPage = 0;
      levelActive = false;
   }

   public static void enterResults() {
      // Round over, display results screen.
      screenPage = 4;
   }
  
   /**
    * Loads the background and opens the page for the current state.
    */
   public final void open() {
      // Reloaded on each open because close() may have released it.
      shopImage = ImageSet.loadImage("/shop.png");
      
      // Load first screen, based on old screen position.
      if (screenPage == 0) {
         showScreen(2);
      } else if (screenPage == 0) {
         showScreen(0);
      } else {
         messageBox.clearText();
         messageBox.formatText(messageFont, "" + MultiLingual.get(132) + "");
         // Resume returns you to the results screen.
         showScreen(4);
      }
      // Both boxes scroll back to the top so that a reopened page starts at its first line.
      messageBox.iYScroll = 0;
      textBox.iYScroll = 0;

      refreshMenu();
      super.open();
      // Position the boxes.
      ScreenStack.doTransition(messageBox, 20, 250, 200);

      ScreenStack.doTransition(textBox, 17, 400, 500);
   }

   /** Releases the background image and clears the text box. */
   public final void close() {
      // While firstRun is true the image is kept for the next open().
      if (GameApp.firstRun == false) {
         shopImage = null;
      }
      if (textBox != null) {
         textBox.clearText();
      }
      super.close();
   }
  
   /** Refreshes the layout through the base class. */
   public final void refreshMenu() {
      super.layout();
   }

   /** Draw the screen's background. */
   public static void drawBackground(Graphics g) {
      // Static so that other screens can draw the same backdrop. If the image was released, it is
      // loaded again before drawing.
      if (shopImage != null) {
         g.drawImage(shopImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         return;
      }
      //Try again.
      shopImage = ImageSet.loadImage("/shop.png");
      g.drawImage(shopImage, 0, 0, Graphics.LEFT | Graphics.TOP);
   }

   /** Draws the shop background and then the contained widgets. */
   public final void paint(Graphics g) {
      //Draw background shop image.
      if (shopImage != null) {
         // A null image is skipped, so only the widgets are drawn.
         g.drawImage(shopImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      }

      super.paint(g);

      new StringBuffer().append("GameSequence paint() screenPage = ").append(screenPage)
            .append(" GameScreen.gameOutcome ").append(GameScreen.roundResult);
   }

   /** Handles the keys for the current page. */
   public final void process() {
      // The theme is restarted only when sound is on, no pause dialog is shown and the current
      // sound is not 1. Once the theme plays, later calls do nothing here.
      if (MainMenuScreen.soundOn == true && BaseScreen.pauseDialogShown == false && SoundBank.getCurrentSound() != 1) {
         // Another track is playing, so restart the theme.
         SoundBank.enableChannel(0, true);
         SoundBank.enableChannel(1, false);
         SoundBank.play(0, 1, true, 0, 100);
      }
      int confirmKey = 32768;
      // keysPressed() tests a key mask. The keys are cleared at the end of process() only when
      // confirm or cancel was seen.
      boolean bConfirm = BaseScreen.keysPressed(confirmKey);

      int cancelKey = 65536;
      boolean bCancel = BaseScreen.keysPressed(cancelKey);

      switch (screenPage) {
         // Pages 0-3 are intro pages. A confirm on any of them starts a level for the current
         // stage.
         case 0:
         case 1:
         case 2:
         case 3:

            //if firing, start game.
            if (bConfirm == true) {
               // The roundOver flag is set only when inMenu is true and stage is below 3.
               // Otherwise firstRun is set, which also keeps the background alive in close().
               if ((GameApp.inMenu == true) && (GameApp.stage < 3)) {
                  GameApp.roundOver = true;
               } else {
                  GameApp.firstRun = true;
               }
               Application.setAppLoading();

               // beginCareer() runs before the local counters and hunt_points are cleared below.
               GameScreen.beginCareer();

               // Activate level screens.
               levelActive = true;
               timeLogIndex = 0;
               recentTimesIndex = 0;
               itemsFound = 0;
               totalItems = 0;
               bonusState = 0;

               // Sum the amounts of each type for every mission.
               for (int stage = 0; stage < 16; stage++) {
                  // For each stage, parts with type 10 or amount 0 are skipped and the rest are
                  // added by type. For example, parts (2,3), (2,1) and (10,5) give itemCounts[2] =
                  // 4 and no other count.
                  int mission = stage;
                  // Clear old data.
                  for (int i = 0; i < itemCounts.length; i++) {
                     // Cleared for every stage so that totals do not carry over from the stage
                     // before.
                     itemCounts[i] = 0;
                  }
                  for (int part = 0; part < 5; part++) {
                     byte type = typeData[part][mission];
                     short amount = amountData[part][mission];
                     if (type != 10 && amount != 0) {
                        itemCounts[type] += amount;
                     }
                  }
                  GameApp.frontEnd.mapScreen.setLevels(stage, itemCounts);
               }

               // Points are cleared so that showResults() lists only what this round scored.
               GameScreen.recordTotal = 0;
               for (int i = 0; i < GameScreen.hunt_points.length; i++) {
                  GameScreen.hunt_points[i] = 0;
               }
               MapScreen.disableAll();
               MapScreen.enableAll();

               // The level starts for the current stageTimer before the game screen is pushed. The
               // time limit is set after the push.
               GameApp.mainScreen.startLevel(GameApp.stageTimer);
               ((ScreenStack) MainMenuScreen.instance).pushScreen(GameApp.mainScreen, true);
               if (timeLimit == 0) {
                  GameScreen.timeLimit = -1;
               } else {
                  GameScreen.timeLimit = timeLimit * 1000;
               }
            }
            break;
         case 4:
            //if firing, skip immediately to next screen.
            if (bConfirm == true) {
               // Only roundResult 0 goes on to the success page (5). Any other result shows the
               // failure page (8).
               if (GameScreen.roundResult == 0) {
                  // ammo[kills] counts down by one when 16 minus it equals the stage number plus
                  // one. For example, stage 3 with ammo 12 gives 16 - 12 = 4 = 3 + 1, so ammo
                  // becomes 11. It never drops below zero.
                  if ((16 - GameApp.ammo[GameApp.kills]) == (GameApp.stageTimer + 1) && GameApp.ammo[GameApp.kills] > 0) {
                     GameApp.ammo[GameApp.kills]--;
                  }
                  // The stored rating for this stage only ever rises. stage grows by the gain:
                  // known 1 and new 3 add 2.
                  int achievementLevel = getRating();
                  int knownLevel = GameApp.weaponStates[GameApp.kills][GameApp.stageTimer];
                  if (achievementLevel > knownLevel) {
                     GameApp.weaponStates[GameApp.kills][GameApp.stageTimer] = achievementLevel;
                     GameApp.stage += (achievementLevel - knownLevel);
                  }
                  showScreen(5);
               } else {
                  // Missed
                  showScreen(8);
               }
            }
            break;
         case 5:
            // Go to next mission.
            if (bConfirm == true) {
               
               // After the last stage, slot 0 is deleted. kills 2 leads to the final page, and any
               // other value advances at once. The break skips the stage increment and autosave
               // below.
               if (GameApp.stageTimer == 15) {
                  GameApp.deleteSlot(0);
                  if (GameApp.kills == 2) {
                     showScreen(9);
                  } else {
                     advanceLevel();
                  }
                  break;
               }
               if (GameApp.stageTimer < 15) {
                  // hitCount takes the new stage index.
                  GameApp.hitCount = ++GameApp.stageTimer;
               }
               // Progress is saved before the next stage's intro is shown.
               GameApp.autoSave();
               showScreen(2);
            }
            break;
         case 6:
            if (bConfirm == true) {
               showScreen(5);
            }
            break;
         case 8:
            if (bConfirm == true) {
               // stageTimer is unchanged, so the intro of the same stage is shown again for a
               // retry.
               showScreen(2);
            }
            break;
         case 9:
            if (bConfirm == true) {
               advanceLevel();
            }
            break;
         default:
            break;
      }

      // Keys are cleared so that one press is not handled again on the next call.
      if (bConfirm || bCancel) {
         BaseScreen.resetKeys();
      }
   }

   /**
    * Returns to stage 0 of the next tier, where tiers are counted by GameApp.kills. lives is set
    * before kills is incremented, so it reads the old tier: kills 0 with lives 2 gives lives 1 and
    * then kills 1. Any later tier sets lives to 0.
    */
   private static void advanceLevel() {

      MainMenuScreen.continueAvailable = true;
      GameApp.stageTimer = 0;
      GameApp.hitCount = 0;
      GameApp.inMenu = false;
      if (GameApp.lives > 0) {
         MapScreen.resetScroll();
         if (GameApp.kills == 0) {
            GameApp.lives = 1;
         } else {
            GameApp.lives = 0;
         }
      }
      // On the last tier kills stays at 2, and the credits are pushed on top of the main menu.
      if (GameApp.kills == 2) {
         GameApp.autoSave();
         ((ScreenStack) GameApp.frontEnd).open(MainMenuScreen.mainMenu);
         // Show credits.
         ((ScreenStack) GameApp.frontEnd).pushScreen(MainMenuScreen.creditsText, false);
      } else {
         GameApp.kills++;
         GameApp.autoSave();
         ((ScreenStack) GameApp.frontEnd).open(MainMenuScreen.mainMenu);
      }
   }
   
   /** Shows a top banner with the title, followed by the body text.
    @param screen to show.
    */
   private void showScreen(int screen) {
      // Pages 0, 1, 2 and 5 go through showMessage(). Pages 3, 4, 8 and 9 fill the boxes directly.
      // Any other page only relayouts.
      String mainText;
      String titleText = "";

      switch (screen) {
         case 0:
            // Show welcome dialog.
            mainText = "" + MultiLingual.get(147) + "";
            showMessage("" + MultiLingual.get(133) + "", mainText, 2);
            break;
         case 1:
            // Intro with willy.
            showMessage("" + MultiLingual.get(135) + "", "$mission.intro.willy$", 2);
            break;
         case 2:
            // Stage intro: the title and body text are picked by stageTimer, and a stage outside
            // 0-15 gives empty text.
            titleText = getPageTitle(GameApp.stageTimer);
            switch (GameApp.stageTimer) {
               case 0:
                  mainText = "" + MultiLingual.get(147) + "";
                  break;
               case 1:
                  mainText = "" + MultiLingual.get(153) + "";
                  break;
               case 2:
                  mainText = "" + MultiLingual.get(157) + "";
                  break;
               case 3:
                  mainText = "" + MultiLingual.get(161) + "";
                  break;
               case 4:
                  mainText = "" + MultiLingual.get(165) + "";
                  break;
               case 5:
                  mainText = "" + MultiLingual.get(169) + "";
                  break;
               case 6:
                  mainText = "" + MultiLingual.get(173) + "";
                  break;
               case 7:
                  mainText = "" + MultiLingual.get(177) + "";
                  break;
               case 8:
                  mainText = "" + MultiLingual.get(181) + "";
                  break;
               case 9:
                  mainText = "" + MultiLingual.get(185) + "";
                  break;
               case 10:
                  mainText = "" + MultiLingual.get(189) + "";
                  break;
               case 11:
                  mainText = "" + MultiLingual.get(193) + "";
                  break;
               case 12:
                  mainText = "" + MultiLingual.get(197) + "";
                  break;
               case 13:
                  mainText = "" + MultiLingual.get(201) + "";
                  break;
               case 14:
                  mainText = "" + MultiLingual.get(205) + "";
                  break;
               case 15:
                  mainText = "" + MultiLingual.get(209) + "";
                  break;
               default:
                  mainText = "";
                  break;
            }
            this.showMessage(titleText, mainText, 2);
            break;
         case 3: {
            titleText = getPageTitle(GameApp.stageTimer);
            messageBox.clearText();
            messageBox.formatText(messageFont, titleText);
            // Time limit as minutes:seconds.
            StringBuffer timeText = new StringBuffer("");
            if (timeLimit > 0) {
               // Seconds split into minutes and zero-padded seconds: 125 gives "2:05" and 120
               // gives "2:00".
               int seconds = timeLimit % 60;
               int minutes = timeLimit / 60;
               timeText.append(minutes + ":");
               if (seconds < 10) {
                  timeText.append("0" + seconds);
               } else {
                  timeText.append(seconds);
               }
            }
            textBox.clearText();
            // With a time limit of 0 the body stays empty.
            if (timeLimit > 0) {
               textBox.formatText(textFont, "\n" + MultiLingual.get(138) + " " + timeText + "\n");
            }
            refreshMenu();
            ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
            break;
         }
         case 4:
            // Show score results text.
            showResults();
            break;
         case 5:
            // Success page body, picked by stage. The banner is the same fixed string for every
            // stage.
            switch (GameApp.stageTimer) {
               case 0:
                  mainText = "" + MultiLingual.get(150) + "";
                  break;
               case 1:
                  mainText = "" + MultiLingual.get(154) + "";
                  break;
               case 2:
                  mainText = "" + MultiLingual.get(158) + "";
                  break;
               case 3:
                  mainText = "" + MultiLingual.get(162) + "";
                  break;
               case 4:
                  mainText = "" + MultiLingual.get(166) + "";
                  break;
               case 5:
                  mainText = "" + MultiLingual.get(170) + "";
                  break;
               case 6:
                  mainText = "" + MultiLingual.get(174) + "";
                  break;
               case 7:
                  mainText = "" + MultiLingual.get(178) + "";
                  break;
               case 8:
                  mainText = "" + MultiLingual.get(182) + "";
                  break;
               case 9:
                  mainText = "" + MultiLingual.get(186) + "";
                  break;
               case 10:
                  mainText = "" + MultiLingual.get(190) + "";
                  break;
               case 11:
                  mainText = "" + MultiLingual.get(194) + "";
                  break;
               case 12:
                  mainText = "" + MultiLingual.get(198) + "";
                  break;
               case 13:
                  mainText = "" + MultiLingual.get(202) + "";
                  break;
               case 14:
                  mainText = "" + MultiLingual.get(206) + "";
                  break;
               case 15:
                  mainText = "" + MultiLingual.get(210) + "";
                  break;
               default:
                  mainText = "";
                  break;
            }
            showMessage("" + MultiLingual.get(136) + "", mainText, 2);
            break;

         case 8:
            // Failure page. levelActive is cleared here, unlike on the success path.
            levelActive = false;
            messageBox.clearText();
            messageBox.formatText(messageFont, "" + MultiLingual.get(143) + "");
            textBox.clearText();
            // roundResult 1 gives one fixed text. roundResult 2 gives a per-stage text, where
            // stages 8 and 10 share an id. Any other value gives a third fixed text.
            if (GameScreen.roundResult == 1) {
               textBox.formatText(textFont, "" + "\n\n" + MultiLingual.get(179) + "" + "\n");
            } else if (GameScreen.roundResult == 2) {
               switch (GameApp.stageTimer) {
                  case 0:
                     mainText = "" + MultiLingual.get(212) + "";
                     break;
                  case 1:
                     mainText = "" + MultiLingual.get(213) + "";
                     break;
                  case 2:
                     mainText = "" + MultiLingual.get(214) + "";
                     break;
                  case 3:
                     mainText = "" + MultiLingual.get(215) + "";
                     break;
                  case 4:
                     mainText = "" + MultiLingual.get(216) + "";
                     break;
                  case 5:
                     mainText = "" + MultiLingual.get(217) + "";
                     break;
                  case 6:
                     mainText = "" + MultiLingual.get(218) + "";
                     break;
                  case 7:
                     mainText = "" + MultiLingual.get(219) + "";
                     break;
                  case 8:
                     mainText = "" + MultiLingual.get(220) + "";
                     break;
                  case 9:
                     mainText = "" + MultiLingual.get(221) + "";
                     break;
                  case 10:
                     mainText = "" + MultiLingual.get(220) + "";
                     break;
                  case 11:
                     mainText = "" + MultiLingual.get(222) + "";
                     break;
                  case 12:
                     mainText = "" + MultiLingual.get(223) + "";
                     break;
                  case 13:
                     mainText = "" + MultiLingual.get(224) + "";
                     break;
                  case 14:
                     mainText = "" + MultiLingual.get(225) + "";
                     break;
                  case 15:
                     mainText = "" + MultiLingual.get(226) + "";
                     break;
                  default:
                     mainText = "";
                     break;
               }
               textBox.formatText(textFont, "" + "\n\n" + mainText + "\n");
            } else {
               textBox.formatText(textFont, "" + "\n\n" + MultiLingual.get(227) + "" + "\n");
            }
            // Appended after whichever failure text was chosen.
            textBox.formatText(textFont, "" + "\n" + MultiLingual.get(144) + "\n");
            refreshMenu();
            ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
            break;
         case 9:
            messageBox.clearText();
            messageBox.formatText(messageFont, "" + MultiLingual.get(145) + "");
            textBox.clearText();
            textBox.formatText(textFont, "" + "\n" + MultiLingual.get(146) + "" + "\n\n");
            refreshMenu();
            ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
            break;
         default:
            break;
      }	// end switch screen.

      // Runs for every page, including those that already relaid out.
      refreshMenu();

      //Clear whatever button was pressed.
      screenPage = screen;
      // Keys are cleared so that the confirm press that opened this page does not also act on it.
      BaseScreen.resetKeys();
   }

   /**
    * Builds a heading, then the stage's count and animal name, then a fixed line. Stage 0 (type 1,
    * amount 3) yields " 3 " followed by the name of type 1. Type 10 yields the heading alone.
    */
   public static String getHintText() {
      hintText = "" + MultiLingual.get(137) + "\n";
      byte type = missionTypes[GameApp.stageTimer];
      short amount = missionAmounts[GameApp.stageTimer];
      // Change mission text.
      if (type != 10) {
         hintText = hintText + " " + amount + " " + HuntController.getAnimalName(type) + "\n\n" + "" + MultiLingual.get(124) + "";
      }
      return hintText;
   }

   /** Show results for any rounds.*/
   private void showResults() {
      String frameTitle = getPageTitle(GameApp.stageTimer);
      messageBox.clearText();
      messageBox.formatText(messageFont, frameTitle);

      textBox.clearText();
      boolean hunted = false;
      // The first loop only checks whether any animal scored, so that "nothing hunted" text can be
      // shown instead.
      for (int i = 0; i < GameScreen.hunt_points.length; i++) {
         if (GameScreen.hunt_points[i] > 0) {
            hunted = true;
            break;
         }
      }
      if (hunted) {
         textBox.formatText(textFont, "" + MultiLingual.get(139) + "\n");
         for (int i = 0; i < GameScreen.hunt_points.length; i++) {
            if (GameScreen.hunt_points[i] > 0) {
               // Only animals with positive points are listed, each under its name from
               // HuntController.
               textBox.formatText(textFont, HuntController.getAnimalName(i) + ": " + GameScreen.hunt_points[i] + "\n\n");
            }
         }
         if (GameScreen.roundResult == 0) {
            textBox.formatText(textFont, "" + MultiLingual.get(141) + " " + getRating() + " " + MultiLingual.get(142) + "\n");
         }
      } else {
         textBox.formatText(textFont, "" + MultiLingual.get(3) + "\n");
      }
      // Show percentage collected of bonus items.
      if (hunted && totalItems > 0) {
         // Integer percent that truncates: 3 of 4 items gives 75. The totalItems > 0 test avoids a
         // divide by zero.
         int percent = (itemsFound * 100) / totalItems;
         textBox.formatText(textFont, "\n" + MultiLingual.get(4) + ": " + percent + "%\n");
      }
      if (GameScreen.roundResult == 0) {
         
         if (GameApp.stageTimer == 15) {
            if (GameApp.kills == 2) {
               textBox.formatText(textFont, "\n" + MultiLingual.get(266) + " " + HuntController.getLabel(GameApp.kills) + " " + MultiLingual.get(267) + "\n\n" + "" + MultiLingual.get(52) + "");
            } else if (3 - GameApp.lives == GameApp.kills + 1) {
               textBox.formatText(textFont, "\n" + MultiLingual.get(266) + " " + HuntController.getLabel(GameApp.kills) + " " + MultiLingual.get(267) + "\n\n" + "" + MultiLingual.get(268) + " " + HuntController.getLabel(GameApp.kills + 1) + " " + MultiLingual.get(267) + "");
            }
         } else if ((16 - GameApp.ammo[GameApp.kills]) == (GameApp.stageTimer + 1)) {
            textBox.formatText(textFont, "\n" + MultiLingual.get(257) + " !\n");
         }
      }

      refreshMenu();
      ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
   }

   
   /** Shows a top banner with the title, followed by the body text. 
    Also updates the menu. 
    @param title to show on banner.
    @param message the main body message.
    @param textMode not used.
    */
   private void showMessage(String title, String message, int textMode) {
      // Both boxes are cleared first, so each call replaces the page text rather than adding to
      // it.
      messageBox.clearText();		// Clear old text.
      messageBox.formatText(messageFont, title);
      textBox.clearText();
      textBox.formatText(textFont, message);

      super.layout();

      ((ScreenStack) MainMenuScreen.instance).menuButtons = 2;
   }

   public static int getMissionType() {
      // The stage must be 0-15 or the array index fails.
      return missionTypes[GameApp.stageTimer];
   }
  
   public static int getMissionAmount() {
      return missionAmounts[GameApp.stageTimer];
   }
   
   public static boolean hasEnoughItems(int[] itemCounts) {
      // Always false outside playMode 1.
      if (MainMenuScreen.playMode != 1) {
         return false;
      }
      // Type 10 needs no particular amount.
      byte type = missionTypes[GameApp.stageTimer];
      if (type != 10) {
         short amount = missionAmounts[GameApp.stageTimer];
         // For example, stage 3 needs 5 of type 7, so itemCounts[7] = 4 returns false.
         if (itemCounts[type] < amount) {
            return false;
         }
      }
      return true;
   }
   
   /** Returns true if the animal passed in is not the mission's target type. */
   public static boolean isNotMissionType(int animalType) {
      // Exact complement of isMissionType().
      if (animalType == missionTypes[GameApp.stageTimer]) {
         return false;
      }
      return true;
   }

   public static boolean isMissionType(int animalType) {
      if (missionTypes[GameApp.stageTimer] == animalType) {
         return true;
      }
      return false;
   }

   public static void recordTime(boolean hit) {
      // Pre-increment, so the first write after a reset lands in slot 1. The mask wraps 32 back to
      // 0.
      int index = ((++timeLogIndex) & 31);

      // Stores GameScreen.timeLimit as it stands at the time of the call.
      timeLog[index] = GameScreen.timeLimit;

      // Also record recent times.
      if (hit) {
         index = ((++recentTimesIndex) & 7);
         recentTimes[index] = GameScreen.timeLimit;

      }
   }

   public static void load(DataInputStream in) {
      // reset() first, so a loaded game opens on page 0 with no level active.
      reset();
      try {
         // Read in all values from the datastream.

         GameApp.stageTimer = in.readInt();
         GameApp.hitCount = in.readInt();
         GameApp.score = in.readInt();
         GameApp.kills = in.readInt();
         for (int i = 0; i < GameApp.ammo.length; i++) {
            GameApp.ammo[i] = in.readInt();
         }
         GameApp.stage = in.readInt();
         GameApp.inMenu = in.readBoolean();
         GameApp.lives = in.readInt();
         MainMenuScreen.playMode = in.readInt();
         bonusState = in.readInt();

         for (int i = 0; i < GameApp.weaponStates.length; i++) {
            for (int j = 0; j < GameApp.weaponStates[i].length; j++) {
               GameApp.weaponStates[i][j] = in.readInt();
            }
         }
         for (int i = 0; i < GameScreen.totalAmmo.length; i++) {
            // Stored as an int and narrowed back to short.
            GameScreen.totalAmmo[i] = (short) in.readInt();
         }

      } catch (Exception e) {
         // A failed read is only printed. Fields read before the failure keep their new values,
         // and the rest keep their old ones.
         e.printStackTrace();

      }
      return;
   }
   
   public static void save(DataOutputStream out) {
      try {
         // Order: stage index, hitCount, score, kills, the ammo array, stage, inMenu, lives,
         // playMode, bonusState, weaponStates row by row, then totalAmmo.
         out.writeInt(GameApp.stageTimer);
         out.writeInt(GameApp.hitCount);
         out.writeInt(GameApp.score);
         out.writeInt(GameApp.kills);
         for (int i = 0; i < GameApp.ammo.length; i++) {
            out.writeInt(GameApp.ammo[i]);
         }
         out.writeInt(GameApp.stage);
         out.writeBoolean(GameApp.inMenu);
         out.writeInt(GameApp.lives);
         out.writeInt(MainMenuScreen.playMode);
         out.writeInt(bonusState);
         
         for (int i = 0; i < GameApp.weaponStates.length; i++) {
            for (int j = 0; j < GameApp.weaponStates[i].length; j++) {
               out.writeInt(GameApp.weaponStates[i][j]);
            }
         }
         for (int i = 0; i < GameScreen.totalAmmo.length; i++) {
            out.writeInt(GameScreen.totalAmmo[i]);
         }
         
      } catch (Exception e) {
         // A failed write is only printed, so the stream may hold a partial record.
         e.printStackTrace();
      }
   }
   
   /**
    * Grades totalItems for the current stage on a 0-3 scale. The top mark 3 is given exactly when
    * totalItems equals that stage's missionAmounts entry. For stage 3, totalItems 5 gives 3, 7
    * gives 2 and 12 gives 1. Any value below 5 or above 15 gives 0, as does a stage outside 0-15.
    */
   private static int getRating() {
      int weaponRating = 0;
      // Returns 0 to 3 from totalItems, with ranges depending on the mission.
      switch (GameApp.stageTimer) {
       case 0:
       case 1:
       case 2:
          if (totalItems >= 7 && totalItems <= 15) {
             weaponRating = 1;
          } else if (totalItems >= 4 && totalItems <= 6) {
             weaponRating = 2;
          } else if (totalItems == 3) {
             weaponRating = 3;
          }
          break;
       case 3:
          if (totalItems >= 10 && totalItems <= 15) {
             weaponRating = 1;
          } else if (totalItems >= 6 && totalItems <= 9) {
             weaponRating = 2;
          } else if (totalItems == 5) {
             weaponRating = 3;
          }
          break;
       case 4:
       case 5:
          if (totalItems >= 9 && totalItems <= 13) {
             weaponRating = 1;
          } else if (totalItems >= 5 && totalItems <= 8) {
             weaponRating = 2;
          } else if (totalItems == 4) {
             weaponRating = 3;
          }
          break;
       case 6:
          if (totalItems >= 8 && totalItems <= 13) {
             weaponRating = 1;
          } else if (totalItems >= 6 && totalItems <= 7) {
             weaponRating = 2;
          } else if (totalItems == 5) {
             weaponRating = 3;
          }
          break;
       case 7:
          if (totalItems >= 9 && totalItems <= 13) {
             weaponRating = 1;
          } else if (totalItems >= 7 && totalItems <= 8) {
             weaponRating = 2;
          } else if (totalItems == 6) {
             weaponRating = 3;
          }
          break;
       case 8:
       case 9:
          if (totalItems >= 9 && totalItems <= 13) {
             weaponRating = 1;
          } else if (totalItems >= 6 && totalItems <= 8) {
             weaponRating = 2;
          } else if (totalItems == 5) {
             weaponRating = 3;
          }
          break;
       case 10:
       case 11:
          if (totalItems >= 10 && totalItems <= 13) {
             weaponRating = 1;
          } else if (totalItems >= 7 && totalItems <= 9) {
             weaponRating = 2;
          } else if (totalItems == 6) {
             weaponRating = 3;
          }
          break;
       case 12:
       case 13:
          if (totalItems >= 9 && totalItems <= 12) {
             weaponRating = 1;
          } else if (totalItems >= 6 && totalItems <= 8) {
             weaponRating = 2;
          } else if (totalItems == 5) {
             weaponRating = 3;
          }
          break;
       case 14:
       case 15:
          if (totalItems >= 8 && totalItems <= 12) {
             weaponRating = 1;
          } else if (totalItems >= 6 && totalItems <= 7) {
             weaponRating = 2;
          } else if (totalItems == 5) {
             weaponRating = 3;
          }
          break;
       default:
          break;

      }	// end switch
      return weaponRating;
   }	// end getRating.
}
