/*
 * Runs a two-step selection menu: the player first picks their own character and then, after one
 * confirm press, an opponent. A second confirm hands the opponent to CompoundSprite and starts the
 * game through MainMenu. Both choices are positions into playerOrder, which maps each position to
 * a row shared by playerNames and playerStats. The positions and the confirmed and active flags
 * are static, so they outlast a single showing of the screen and are read by getOpponent. Moves
 * are capped by MainMenu.levelScores[0], and paint draws blinking arrows beside whichever label is
 * being changed.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.Application;

import ex.Audio;
import ex.Dial;
import ex.Font;
import ex.ImageBank;
import ex.Label;
import ex.Menu;
import ex.Screen;
import ex.StringTable;
import ex.Texts;
import ex.Widget;

import javax.microedition.lcdui.Graphics;

final class PlayerSelectScreen extends Menu
{
   /**
    * Positions into playerOrder, not rows of the name or stat tables; leftIndex picks the player
    * and rightIndex the opponent.
    */
   private static int leftIndex  = 0;
   private static int rightIndex = 0;
   /**
    * False while the player is being chosen; the first confirm press in handleInput sets it, after
    * which moves, arrows and the header text apply to the opponent.
    */
   public static boolean confirmed = false;
   public static boolean paused  = false;
   /**
    * Maps a selection position to a row of playerNames and playerStats; position 0 gives row 2 and
    * the last position, 9, gives row 0.
    */
   public static final int[] playerOrder =
      { 2,3,4,5,6,7,8,9,10, 0 };
   private static String[] playerNames = new String[]
   {
      "Ronnie O'Sullivan", "REFEREE", "Umar Machine",
      "Frankie Hutch",         "Kaz Mo D", "Ray Jones",
      "Aamar Ranaway",         "Piotr Kempowski",
      "Nicky Nicholson", "Bob Bailey", "Merk Lunchski",
      "1990_SCN1", "1990_SCN2",
      "1991_SCN1", "1991_SCN2",
      "1993_SCN1", "1993_SCN2", "1993_SCN3",
      "2000_SCN1", "2000_SCN2",
      "2001_SCN1", "2001_SCN2", "2001_SCN3",
      "2002_SCN1",
      "2004_SCN1", "2004_SCN2", "2004_SCN3",
      "2007_SCN1", "2007_SCN2"
   };
   /**
    * Searched by indexOfPlayerCode; a code's index is a row in the same numbering as playerNames.
    */
   public static final String[] playerCodes   = new String[]
   {
      "O'SULLIVAN", "REF", "UMAR", "FRANKIE", "KAZ", "JONES", 
      "AAMAR", "PIOTR", "TRICKY", "BAILEY", "LUNCHSKI", 
      "1990_SCN1", "1990_SCN2",
      "1991_SCN1", "1991_SCN2",
      "1993_SCN1", "1993_SCN3",
      "2000_SCN1", "2000_SCN2",
      "2001_SCN1", "2001_SCN2", "2001_SCN3",
      "2002_SCN1",
      "2004_SCN1", "2004_SCN2", "2004_SCN3", 
      "2007_SCN1", "2007_SCN2"
   };
   // Four stat values per player
   private static int[][] playerStats = new int[][]
   {
      {   95,   95,  100,   95 },
      {    0,    0,    0,    0 },
      {  15,   20,   20,   50 },
      {  20,   25,   25,   55 },
      {  25,   30,   30,   40 },
      {  35,   40,   30,   70 },
      {  50,   50,   50,   80 },
      {  60,   60,   40,   70 },
      {  70,   70,   50,   80 },
      {  75,   80,   80,   90 },
      {  80,   85,   85,   85 },
      {  20,   20,   20,   20 },
      {  30,   30,   30,   20 },
      {  30,   30,   30,   20 },
      {  35,   35,   35,   20 },
      {  40,   40,   20,   30 },
      {  40,   40,   20,   35 },
      {  20,   40,   20,   80 },
      {  50,   40,   40,   40 },
      {  70,   40,   70,   50 },
      {  70,   50,   70,   50 },
      {  70,   70,   70,   70 },
      {  75,   70,   70,   70 },
      {  85,   70,   80,   70 },
      {  85,   70,   80,   70 },
      {  85,   70,   80,   70 },
      {  95,   80,   95,   80 },
      {  95,   90,   95,   90 },
   };

   static {
      // Unused values
      String[] unusedHeader = { "" + Texts.get(13) + "" };
      String[] unusedLabels = {
         "" + Texts.get(93) + "",
         "" + Texts.get(94) + "",
         "" + Texts.get(95) + "",
         "" + Texts.get(96) + ""
      };
      int[] unusedSteps = { 21845, 43690, 65536 };
   }
   
   /**
    * Returns one of the four values in the given row; getPlayerStat below does the same lookup,
    * and a row or column outside the table throws ArrayIndexOutOfBoundsException.
    */
   public static int getStat(int aiPlayerIndex, int aiStatIndex)
   {
      return playerStats[aiPlayerIndex][aiStatIndex];
   }

   public static int getPlayerStat(int aiPlayerIndex, int aiStatIndex)
   {
      return playerStats[aiPlayerIndex][aiStatIndex];
   }

   /**
    * Reverse lookup of playerOrder: returns the position holding row s, so row 2 gives 0 and row 0
    * gives 9; a row not in playerOrder also gives 0.
    */
   public static int indexOfOpponent(int s) {
      for (int i = 0; i < playerOrder.length; i++) {
         if (s == playerOrder[i]) return i;
      }
      return 0;
   }
   
   /**
    * Case-insensitive prefix match: the trimmed s must begin with a whole code, and the first code
    * in table order that fits wins, so "ref " gives 1 and "1990_SCN10" gives 11; no match returns
    * 0.
    */
   public static int indexOfPlayerCode(String s) {
      // Leading and trailing spaces in s are removed before matching.
      s = s.trim();
      for (int i = 0; i < playerCodes.length; i++) {
         if (s.regionMatches(true, 0, playerCodes[i], 0, playerCodes[i].length())) return i;
      }
      return 0;
   }


   private Label headerLabel;
   private Label playerLabel;
   private Label versusLabel;
   private Label opponentLabel;
   private Widget portraitSprite;
   /**
    * frame alternates between 0 and 1 to animate the arrows, and frameTimer counts down the
    * milliseconds until the next switch.
    */
   private int frame = 0;
   private int frameTimer = 200;

   public static Dial portrait;
   private int leftX, centerX, rightX, rowY, portraitY;
   private int padding, portraitSpan;
   int lineHeight;
   /**
    * Set by onShow and cleared by onHide; paint draws nothing while it is false.
    */
   private static boolean active = false;
   private static ImageBank animation;
   /**
    * Returns the opponent's row, not its position.
    */
   public static int  getOpponent() { return playerOrder[rightIndex]; }

   public PlayerSelectScreen()
   {
      super(2, true);
      animation = new ImageBank("/portraits.is.anim", false, false);
      portrait = animation.getAnimation("portrait");
      Font monoFont = StringTable.nameFont;
      headerLabel =
         new Label(StringTable.headerFont, 
         "" + Texts.get(87) + "");
      playerLabel = new Label(monoFont, playerCodes[0]);
      versusLabel = new Label(StringTable.headerFont, "VS");
      opponentLabel =
         new Label(monoFont, playerCodes[playerOrder[rightIndex]]);
      padding = Screen.spacing(4);
      // Portrait frame height plus padding on both sides, or 0 when the bank has no portrait
      // animation.
      portraitSpan = ((portrait != null) ?
       portrait.getFrameHeight(0) + (padding << 1) : 0);
      lineHeight = StringTable.nameFont.getHeight() + 2 + 2;
      short itemHeight = MainMenu.menuBar.getFrameHeight(0);
      // The offsets passed to add below are built from the menu bar item height; with itemHeight
      // 20, margin 4, padding 4 and portraitSpan 0, leftX is 14, centerX 44, rightX 68 and rowY
      // 88.
      leftX = Screen.margin(2) + itemHeight / 2;
      centerX = leftX + itemHeight + itemHeight / 2;
      rightX =
         leftX + (itemHeight << 1) +
         padding + portraitSpan + itemHeight / 2;
      rowY =
         leftX + itemHeight * 3 + padding +
         portraitSpan + itemHeight / 2;
      portraitY = rowY + Screen.spacing(2);
      portraitSprite = new PortraitSprite(this);
      portraitSprite.init();
      add(headerLabel, itemHeight / 2);
      add(playerLabel, centerX);
      // versusLabel sits halfway between the offsets of the player and opponent labels, 56 in the
      // example above.
      add(versusLabel, centerX + (rightX - centerX) / 2);
      add(opponentLabel, rightX);
      add(portraitSprite,
       portraitY + portraitSprite.bounds.height / 2);
      refresh();
   }
   public final void onShow() {
      if (MainMenu.mode != 1) {
         setPlayerLabel(0);
         // Outside mode 1 the opponent position restarts at levelScores[0], capped at the last
         // position; a score of 3 gives position 3 (row 5) and a score of 12 gives position 9 (row
         // 0).
         rightIndex =
          (MainMenu.levelScores[0] < playerOrder.length - 1) ?
           MainMenu.levelScores[0] : playerOrder.length - 1;
      }
      // In mode 0 an unset selection (-1) defaults to 1.
      if (MainMenu.selection == -1 && MainMenu.mode == 0)
         MainMenu.selection = 1;
      Audio.play(0, 1, true);
      try {
         // A failed load is printed and ignored, so the screen still opens.
         animation.load();
      } catch (Exception e) { e.printStackTrace(); }
      // Labels get their final text before super.onShow and the transitions below run.
      refresh();
      super.onShow();
      StringTable.startTransition(headerLabel, 18, 700, 300);
      StringTable.startTransition(versusLabel, 18, 800, 300);
      StringTable.startTransition(playerLabel, 16, 900, 350);
      StringTable.startTransition(opponentLabel, 17, 1200, 350);
      StringTable.startTransition(portraitSprite, 19, 1200, 750);
      // Set last, so paint draws nothing until the screen is fully set up.
      active = true;
   }
   public final void onHide() {
      // Cleared before the animation is unloaded, so paint stops drawing first.
      active = false;
      super.onHide();
      try {
         animation.unload();
      } catch (Exception e) { e.printStackTrace(); }
   }
   public final void refresh() {
      super.refresh();
      // In mode 1 the header keeps whatever text it already has; otherwise one of two table texts
      // is chosen by confirmed.
      if (MainMenu.mode != 1) {
         if (confirmed) {
            String opponentStr = "" +
             Texts.get(92) + "";
            headerLabel.setText(opponentStr);
         }
         else {
            String playerStr = "" +
             Texts.get(88) + "";
            headerLabel.setText(playerStr);
         }
      }
      // The player label shows the player currently selected by leftIndex.
      playerLabel.setText(playerNames[playerOrder[leftIndex]]);
      opponentLabel.setText(playerNames[playerOrder[rightIndex]]);
   }
   public final void paint(Graphics g) {
      if (!active) return;
      // deltaTime is subtracted on each paint, and 200 is added back once the timer drops below 0,
      // keeping the overshoot; from 10 with a 30 ms frame it goes to -20, then 180, and frame
      // flips.
      frameTimer -= Application.deltaTime;
      if (frameTimer < 0) {
         frameTimer += 200;
         frame = 1 - frame;
      }
      super.paint(g);
      // Arrows appear only in modes 0 and 2, where handleInput allows moves, around the label
      // being edited: the left one ends 2 pixels before it and the right one starts 2 pixels after
      // it, both centred on its height.
      if (MainMenu.mode == 0 ||
          MainMenu.mode == 2) {
         Widget g2 =
          confirmed ? opponentLabel : playerLabel;
         short ty = g2.bounds.y;
         MainMenu.leftArrowImage.drawFrame(g, frame,
          g2.bounds.x - 
          MainMenu.leftArrowImage.getFrameWidth(0) - 2,
          ty + g2.bounds.height / 2 -
          MainMenu.leftArrowImage.getFrameHeight(0) / 2);
         MainMenu.rightArrowImage.drawFrame(g, frame,
          g2.bounds.x + g2.bounds.width + 2, ty + g2.bounds.height / 2 -
          MainMenu.rightArrowImage.getFrameHeight(0) / 2);
      }
   }
   /**
    * Both setters write the label from the position and then call refresh, which sets both labels
    * again from leftIndex and rightIndex.
    */
   private void setOpponentLabel(int index) {
      int pl = playerOrder[index];
      opponentLabel.setText(playerNames[pl]);
      refresh();
   }
   private void setPlayerLabel(int index) {
      int pl = playerOrder[index];
      playerLabel.setText(playerNames[pl]);
      refresh();
   }

   /**
    * Flag bit 2 moves back, bit 4 moves forward, and bits 0x200 or 0x10 confirm; moves work only
    * in modes 0 and 2, and the event is always reported as handled.
    */
   public final boolean handleInput(int flags, int key)
   {
      if (MainMenu.mode == 0 ||
          MainMenu.mode == 2) {
         if ((flags & 2) != 0) {
            if (confirmed) {
               // Moving back stops at position 0.
               rightIndex = (rightIndex - 1 > 0) ? rightIndex - 1 : 0;
               setOpponentLabel(rightIndex);
            }
            else {
               leftIndex = 
                (leftIndex - 1 > 0) ? leftIndex - 1 : 0;
               setPlayerLabel(leftIndex);      
            }
         }
         if ((flags & 4) != 0) {
            if (confirmed) {
               // Moving forward is capped first by levelScores[0] and then by the last position;
               // with a score of 3, an index of 3 stays 3 and an index of 5 drops to 3.
               rightIndex = (rightIndex + 1 < MainMenu.levelScores[0]) ?
                rightIndex + 1 : MainMenu.levelScores[0];
               rightIndex = (rightIndex < playerOrder.length - 1) ?
                rightIndex : playerOrder.length - 1;
               setOpponentLabel(rightIndex);
            }
            else {
               leftIndex = (leftIndex + 1 < MainMenu.levelScores[0]) ?
                leftIndex + 1 : MainMenu.levelScores[0];
               leftIndex = (leftIndex < playerOrder.length - 1) ?
                leftIndex : playerOrder.length - 1;
               setPlayerLabel(leftIndex);
            }
         }
      }
      if ((flags & 0x210) != 0) {
         if (confirmed) {
            // Second confirm: stores the opponent's row and, outside mode 1, sets frames to win to
            // 1 before the game starts.
            CompoundSprite.setOpponent(playerOrder[rightIndex]);
            if (MainMenu.mode != 1) 
               Camera.setFramesToWin(1);
            MainMenu.instance.startGame();
         }
         else {
            // First confirm: stores the player's row in CompoundSprite.playerIndex and switches
            // editing to the opponent.
            confirmed = true;
            CompoundSprite.playerIndex = playerOrder[leftIndex];
            setOpponentLabel(rightIndex);
            refresh();
         }
      }
      return true;
   }
}
