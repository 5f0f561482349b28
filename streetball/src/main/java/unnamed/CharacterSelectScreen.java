/*
 * Shows the chosen player with four stacked accessory layers and lets the user step each one from
 * 0 to that player's unlocked count, where 0 means none and value k draws frame k-1. update
 * fetches the five layers from the first skeleton and resets the selected row, and start places
 * the highlight on the top row. render slides the player in and draws the rows. handleInput
 * changes values, moves the highlight and runs the slide-out before opening the map screen. The
 * exiting flag links render and handleInput: once set, handleInput drives the exit animation until
 * the switch.
 */
package unnamed;
import com.dorbeno.j2me.lib.util.MultiLingual;

import com.dorbeno.j2me.game.GameApp;
import com.dorbeno.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class CharacterSelectScreen extends Page2
{
   public CharacterSelectScreen()
   {
      super(2, true);
   }
   
   /**
    * Unlike the base update this does not call layout; it resets selectedCategory without touching
    * cursorY, so start is what puts the highlight back on the top row.
    */
   public final void update()
   {
      selectedCategory = 0;
      baseLayer = VersusMenu.skeletons[0].getSprite("base");
      blingLayer = VersusMenu.skeletons[0].getSprite("bling");
      eyewearLayer = VersusMenu.skeletons[0].getSprite("eyewear");
      headgearLayer = VersusMenu.skeletons[0].getSprite("headgear");
      topsLayer = VersusMenu.skeletons[0].getSprite("tops");
      // A negative index means no player is chosen, and the name is then blank.
      if (GameApp.playerIndices[0] > -1)
      {
         playerName = VersusMenu.playerName(GameApp.playerIndices[0]);
      }
      else
      {
         playerName = "";
      }
   }
   
   public final void start()
   {
      // cursorY must stay in step with selectedCategory, since each row is toScreenY(16) below the
      // previous one.
      cursorY = (Screen2.toScreenY(236));
      super.start();
   }
   
   public final void stop()
   {
      super.stop();
   }
   
   public final void layout()
   {
      super.layout();
   }
   
   public final void render(Graphics g)
   {
      VersusMenu.drawBackground(g);
      g.setColor(16777215);
      // With no player chosen or nothing unlocked for this player the screen starts exiting at
      // once and draws no menu.
      if (GameApp.playerIndices[0] < 0 || GameApp.blingUnlocked[GameApp.playerIndices[0]] == 0)
      {
         this.exiting = true;
         return;
      }
      // Slide-in: scrollX grows by a sixteenth of the screen width per frame until the player is
      // centred, then is clamped. Example: width 240 and frame width 40 give target 100 and step
      // 15, so 0, 15, ..., 90, 105, clamped to 100.
      if (!this.exiting)
      {
         if (this.scrollX < (Screen2.screenWidth >> 1) - (VersusMenu.sprites[0].frameWidth(0) >> 1))
         {
            this.scrollX += Screen2.screenWidth >> 4;
         }
         else
         {
            if (this.scrollX > (Screen2.screenWidth >> 1) - (VersusMenu.sprites[0].frameWidth(0) >> 1))
            {
               this.scrollX = (Screen2.screenWidth >> 1) - (VersusMenu.sprites[0].frameWidth(0) >> 1);
            }
         }
      }
      
      int y = Screen2.toScreenY(190) - VersusMenu.sprites[0].frameHeight(0);
      drawPlayer(g, this.scrollX, y);
      FrontEnd.drawCenteredText(g, FrontEnd.titleFont, playerName, Screen2.toScreenY(40));
      FrontEnd.drawCenteredText(g, FrontEnd.mainFont, "" + MultiLingual.get(240), Screen2.toScreenY(16));
      // The highlight bar is centred and sized from the headgear row's text plus 2 pixels
      // whichever row is selected. It is filled before the row texts so they draw over it.
      int xx = (Screen2.screenWidth >> 1) - (FrontEnd.mainFont.measureWidth(" < " + MultiLingual.get(236) + "(" + GameApp.iCurrentHeadgear + "/" + GameApp.blingUnlocked[GameApp.playerIndices[0]] + ") >") >> 1);
      int width = FrontEnd.mainFont.measureWidth(" < " + MultiLingual.get(236) + "(" + GameApp.iCurrentHeadgear + "/" + GameApp.blingUnlocked[GameApp.playerIndices[0]] + ") >") + 2;
      g.setColor(11112245);
      g.fillRect(xx, cursorY - 2, width, 11);
      FrontEnd.drawCenteredText(g, FrontEnd.mainFont, "" + MultiLingual.get(64), Screen2.screenHeight - 14);
      // Rows show the headgear, eyewear, top and bling values in selectedCategory order 0 to 3,
      // each followed by the unlocked count.
      FrontEnd.drawCenteredText(g, FrontEnd.mainFont, " < " + MultiLingual.get(236) + "(" + GameApp.iCurrentHeadgear + "/" + GameApp.blingUnlocked[GameApp.playerIndices[0]] + ") >", Screen2.toScreenY(230));
      FrontEnd.drawCenteredText(g, FrontEnd.mainFont, " < " + MultiLingual.get(237) + "(" + GameApp.iCurrentEyewear + "/" + GameApp.blingUnlocked[GameApp.playerIndices[0]] + ") >", Screen2.toScreenY(246));
      FrontEnd.drawCenteredText(g, FrontEnd.mainFont, " < " + MultiLingual.get(238) + "(" + GameApp.iCurrentTop + "/" + GameApp.blingUnlocked[GameApp.playerIndices[0]] + ") >", Screen2.toScreenY(262));
      FrontEnd.drawCenteredText(g, FrontEnd.mainFont, " < " + MultiLingual.get(239) + "(" + GameApp.iCurrentBling + "/" + GameApp.blingUnlocked[GameApp.playerIndices[0]] + ") >", Screen2.toScreenY(278));
      FrontEnd.drawArrows(g, 1, 1, 0, 16777215);
   }
   
   /**
    * Also refreshes playerName; this needs playerIndices[0] >= 0, which render checks before
    * calling.
    */
   private static void drawPlayer(Graphics g, int xx, int yy)
   {
      playerName = VersusMenu.playerName(GameApp.playerIndices[0]);
      baseLayer.drawFrame(g, 0, xx, yy);
      drawAccessories(g, xx, yy);
   }
   
   /**
    * Layers are drawn top, eyewear, headgear, then bling, so later ones cover earlier ones.
    */
   private static void drawAccessories(Graphics g, int xx, int yy)
   {
      if (GameApp.iCurrentTop > 0)
      {
         topsLayer.drawFrame(g, GameApp.iCurrentTop - 1, xx, yy);
      }
      
      if (GameApp.iCurrentEyewear > 0)
      {
         eyewearLayer.drawFrame(g, GameApp.iCurrentEyewear - 1, xx, yy);
      }
      
      if (GameApp.iCurrentHeadgear > 0)
      {
         headgearLayer.drawFrame(g, GameApp.iCurrentHeadgear - 1, xx, yy);
      }
      
      if (GameApp.iCurrentBling > 0)
      {
         blingLayer.drawFrame(g, GameApp.iCurrentBling - 1, xx, yy);
      }
   }
   
   public final void handleInput()
   {
      try
      {
         // While exiting, input is ignored and each call moves the player left by a sixteenth of
         // the screen width. Once scrollX reaches minus the frame width it is reset for the next
         // visit and the map screen opens. Example from 100 with step 15 and width 40: ..., -35,
         // -50, then the switch.
         if (this.exiting)
         {
            System.out.println("Go To Map " + this.scrollX);
            if (this.scrollX > -baseLayer.frameWidth(0))
            {
               this.scrollX -= Screen2.screenWidth >> 4;
            }
            else
            {
               this.scrollX = 0;
               this.exiting = false;
               GameApp.openMenuScreen(GameApp.mapScreen);
            }
            
            return;
         }
                  
         // Only one of the masks 4, 2, 1 and 8 is acted on per call, in that priority. Mask 4
         // steps the selected value up and wraps from the unlocked count to 0. Mask 2 steps down
         // and wraps from 0 to the unlocked count. Example with 3 unlocked: 3 goes up to 0, and 0
         // goes down to 3.
         if (isKeyPressed(4))
         {
            if (selectedCategory == 0)
            {
                if (GameApp.iCurrentHeadgear < GameApp.blingUnlocked[GameApp.playerIndices[0]])
                { 
                    int currentHeadgear = GameApp.iCurrentHeadgear;
                    currentHeadgear++;
                    GameApp.iCurrentHeadgear = currentHeadgear;
                }
                else
                {
                    GameApp.iCurrentHeadgear = 0;
                }
            }
            if (selectedCategory == 1)
            {
                if (GameApp.iCurrentEyewear < GameApp.blingUnlocked[GameApp.playerIndices[0]])
                {
                    int currentEyewear = GameApp.iCurrentEyewear;
                    currentEyewear++;
                    GameApp.iCurrentEyewear = currentEyewear;
                }
                else
                {
                    GameApp.iCurrentEyewear = 0;
                }
            }        
            if (selectedCategory == 2)
            {
                if (GameApp.iCurrentTop < GameApp.blingUnlocked[GameApp.playerIndices[0]])
                {
                    int currentTops = GameApp.iCurrentTop;
                    currentTops++;
                    GameApp.iCurrentTop = currentTops;
                }
                else
                {
                    GameApp.iCurrentTop = 0;
                }
            }        
            if (selectedCategory == 3)
            {
                if (GameApp.iCurrentBling < GameApp.blingUnlocked[GameApp.playerIndices[0]])
                {
                    int currentBling = GameApp.iCurrentBling;
                    currentBling++;
                    GameApp.iCurrentBling = currentBling;
                }
                else
                {
                    GameApp.iCurrentBling = 0;
                }
            }
         }
         else if (isKeyPressed(2))
         {
            if (selectedCategory == 0)
            {
                if (GameApp.iCurrentHeadgear > 0)
                {
                    int currentHeadgear = GameApp.iCurrentHeadgear;
                    currentHeadgear--;
                    GameApp.iCurrentHeadgear = currentHeadgear;
                }
                else
                {
                    GameApp.iCurrentHeadgear = GameApp.blingUnlocked[GameApp.playerIndices[0]];
                }
            }
            if (selectedCategory == 1)
            {
                if (GameApp.iCurrentEyewear > 0)
                {
                    int currentEyewear = GameApp.iCurrentEyewear;
                    currentEyewear--;
                    GameApp.iCurrentEyewear = currentEyewear;
                }
                else
                {
                    GameApp.iCurrentEyewear = GameApp.blingUnlocked[GameApp.playerIndices[0]];
                }
            }
            if (selectedCategory == 2)
            {
                if (GameApp.iCurrentTop > 0)
                {
                    int currentTops = GameApp.iCurrentTop;
                    currentTops--;
                    GameApp.iCurrentTop = currentTops;
                }
                else
                {
                    GameApp.iCurrentTop = GameApp.blingUnlocked[GameApp.playerIndices[0]];
                }
            }
            if (selectedCategory == 3)
            {
                if (GameApp.iCurrentBling > 0)
                {
                    int currentBling = GameApp.iCurrentBling;
                    currentBling--;
                    GameApp.iCurrentBling = currentBling;
                }
                else
                {
                    GameApp.iCurrentBling = GameApp.blingUnlocked[GameApp.playerIndices[0]];
                }
            }
         }
         else if (isKeyPressed(1))
         {
            // Row moves are clamped to 0 to 3 and shift cursorY by the same spacing as the drawn
            // rows.
            if (selectedCategory > 0)
            {
               selectedCategory--;
               cursorY -= Screen2.toScreenY(16);
            }
         }
         else
         {
            if (isKeyPressed(8))
            {
               if (selectedCategory < 3)
               {
                  selectedCategory++;
                  cursorY += Screen2.toScreenY(16);
               }
            }
         }
         
         // Checked after the value and row keys, so those still apply in this call; the slide-out
         // itself runs on later calls.
         if (isKeyPressed(16) || isKeyPressed(32768))
         {
            Application.setAppLoading();
            exiting = true;
            return;
         }
         
         // With a game in progress it saves, returns to the menu and clears the flag; otherwise it
         // reopens this screen and resets all four accessories to none.
         if (isKeyPressed(65536))
         {
            if (GameApp.bGameInProgress)
            {
               GameApp.autoSave();
               GameApp.openMenu();
               GameApp.bGameInProgress = false;
               return;
            }
            else
            {
               GameApp.openMenuScreen(GameApp.characterSelectScreen);
               GameApp.iCurrentBling = 0;
               GameApp.iCurrentEyewear = 0;
               GameApp.iCurrentHeadgear = 0;
               GameApp.iCurrentTop = 0;
            }
         }
      }
      catch (Exception ex)
      {
         // Any exception from input handling is printed and dropped so the screen keeps running.
         ex.printStackTrace();
      }
   }
   
   /**
    * These statics are shared by every instance of the screen.
    */
   public static GlyphSheet baseLayer;
   public static GlyphSheet blingLayer;
   public static GlyphSheet eyewearLayer;
   public static GlyphSheet headgearLayer;
   public static GlyphSheet topsLayer;
   private static String playerName = "";
   public static int selectedCategory;
   public static int cursorY;
   /**
    * Horizontal draw position of the player; 0 starts the slide-in from the left edge.
    */
   public int scrollX = 0;
   public boolean exiting = false;
}
