/*
 * Paints the heads-up layer of the game screen once per frame, choosing what to draw from
 * game.state, phase and the GameState statics. drawHud lays down the soft-key labels and the
 * player bar, then the prompts, markers and panels for the current state, then a status line, a
 * sliding selected-unit panel and the hint panel. Animations run on 16.16 fixed-point timers
 * (65536 is 1.0) kept in static fields that persist between frames. Painting also has side
 * effects: some states call setPhase once stateTime passes 5.0, and state 5 calls
 * GameState.updateBonus on every paint.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.Backdrop;
import com.dorbeno.j2me.lib.gfx.ImageBuffer;
import com.dorbeno.j2me.lib.gfx.Rect;
import com.dorbeno.j2me.lib.gfx.ScreenMetrics;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.sys.Application;
import com.dorbeno.j2me.lib.sys.MathUtil;
import com.dorbeno.j2me.lib.text.Texts;
import com.dorbeno.j2me.lib.ui.BitmapFont;
import com.dorbeno.j2me.lib.ui.command.Command;
import com.dorbeno.j2me.lib.ui.command.CommandListener;
import com.dorbeno.j2me.lib.ui.widget.ImagePanel;
import com.dorbeno.j2me.lib.ui.widget.Screen;
import com.dorbeno.j2me.lib.ui.widget.Skin;
import com.dorbeno.j2me.lib.ui.widget.TextPanel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static and shared by every GameScreen instance; only cameraIndex and
 * arrowBlinkTimer belong to an instance.
 */
public class GameScreen extends Screen implements CommandListener {

   private static BitmapFont textFont;
   
   public static GameState game;
   private static boolean initialized = false;
   public static int currentMode = 0;
   
   public static boolean debugMode = false;
   private static int[] bestTime = new int[2];
   public static int difficulty = 1;
   
   private static int cellSize = 64;
   
   public static int currentScroll = 0;
   private static int originY;
   private static boolean introShown;
   /**
    * RGB fills for the unit dot, indexed by the value GameState.colorOf returns, so the eight
    * entries cover indexes 0 to 7.
    */
   private static int[] paletteColors = new int[]{16250871, 15455531, 2201105, 9588224, 2974448, 16751008, 2763306, 15550794};
   /**
    * Indexed by player number: the bar reads the left and right slots, and the state 1 intro reads
    * GameState.currentPlayer.
    */
   public static String[] playerNames;
   private static String bestTimeText;
 
   /**
    * Indexed the same way as playerNames; each entry is drawn beside the centre box on its
    * player's side.
    */
   private static String unitNames[];
   /**
    * A value of -1 means no drag; otherwise it is a unit bit index that is checked against the
    * selection mask to detect drag mode.
    */
   private static int dragIndex;   
   public static int nextState;
   private static TextPanel infoPanel2;
   private static TextPanel actionPanel;
   private static String statusKey;
   /**
    * Recomputed on every paint while statusKey is set.
    */
   private static int toastY;
   private static TextPanel messagePanel;
   private int cameraIndex;
   public static int phase;
   /**
    * Passed to every drawBottomBar call, and it also decides whether the "?" or "!" marker is
    * drawn over the unit dot.
    */
   private static boolean showBottomBar;
   /**
    * Baseline y for the waiting prompts; playerInfoY is derived from it as two message-font lines
    * higher.
    */
   private static int messageY;
   /**
    * Frame countdown for the hint text in states 2 and 3; it is reloaded from frameTime only when
    * resetBlink is set.
    */
   private int arrowBlinkTimer;
   /**
    * Slide distance of the unit panel in pixels: at least the width of the units label plus 42,
    * and widened to the team label if that is wider.
    */
   private static int initialOffset;
   /**
    * 16.16 time since the selected unit last changed; the panel slides out only after this passes
    * 3.0.
    */
   private static int accumX;
   /**
    * 16.16 pixel slide of the unit panel, clamped to 0..initialOffset<<16.
    */
   private static int accumY;
   /**
    * Selected unit seen on the previous frame; a change restarts the panel's slide timer.
    */
   private static int lastIndex; 
   private static int coins;
   public static boolean dialogOpen;   
   private static int cameraX;
   /**
    * 16.16 pulse phase shared by states 13 and 14; it wraps to 0 once it passes 1.0.
    */
   private static int pulseTimer;
   /**
    * Row of GameState.spawnPoints that states 9 and 10 ring.
    */
   private static int currentPointIndex;
   private static ImagePanel infoPanel;
   private static int lastUnitIndex;
   private static Image frameImage; 
   private static Image barImage;
   private static Image iconImage;
   private static Image overlayImage;   
   /**
    * Cleared when states 15 and 21 time out.
    */
   private static String pendingMessage;
   private static String bottomText;   
   private static String lastTitle;
   public static int cursorX = 0;
   
   private static Command activeCommand;
   private static ImageBuffer fontBuffer;
   private static int frameCounter = 0;
   
   private static boolean tutorialShown = false;
   
   private static int leftCount;
   
   private static int screenWidth;
   private static int screenHeight;
   private static int bottomBarHeight;
   private static int barHeight;
   private static int promptTimer;
   
   /**
    * When set, the next frame in state 2 or 3 reloads arrowBlinkTimer and clears the flag.
    */
   private static boolean resetBlink;
   private static Sprite cursorSprite;
   private static Sprite focusSprite;
   private static Sprite barSprite;
   
   /**
    * Scratch rectangle reused for every player-bar string; its x and y are rewritten before each
    * draw.
    */
   private static Rect textRect;
   
   /**
    * 16.16 slide progress for the soft-key labels, rewritten on every paint.
    */
   private static int slideOffset; 
   
   /**
    * Only labels whose flag is set are drawn at slideOffset; both flags clear once the slide
    * reaches 1.0, and after that the labels are drawn at a full 65536.
    */
   private static boolean bottomSlide;
   private static Rect textStyle;
   
   private static boolean titleChanged;
   private static int titleId;
   private static int bottomTextOffset;
   
   private static Command forceWinAllItem;
   
   private static Command demoButton;
   
   /**
    * Draw order matters because later layers overwrite earlier ones: soft keys and bar come first,
    * then state content, then the status line, the unit panel and the hint panel last. Needs game,
    * playerNames, unitNames, textRect and textStyle set beforehand.
    */
   private void drawHud(Graphics gfx)
   {       
      // barY starts at the top edge of the player bar; when the bar is shown, barY moves up by
      // bottomBarHeight so the soft keys sit above it.
      int barY = screenHeight - barHeight;
      
      if (game.state != 0) {
         GameData.hudBackground.draw(gfx, 0, 0, barY);
         barY -= bottomBarHeight;
      }
      
      // While a dialog is open, both labels are drawn with a slide value of 0 and slideOffset is
      // reset.
      if (dialogOpen) {
         slideOffset = 0;
         Skin.drawSoftKey(gfx, 0, lastTitle, barY, bottomBarHeight, 0, titleId);
         Skin.drawSoftKey(gfx, 1, bottomText, barY, bottomBarHeight, 0, bottomTextOffset);
     
      } else {
         // Until stateTime passes 3.0 the slide is 1.0 - originY. After that it is stateTime -
         // 3.0, clamped to 0..1.0; for example, stateTime 212992 (3.25) gives 16384 (0.25).
         slideOffset = 65536 - originY;
   
         if (game.stateTime > 196608) {
            slideOffset = (game.stateTime - 196608 < 0)? 0: ((game.stateTime - 196608 > 65536)? 65536: game.stateTime - 196608);
            // Once the slide completes, the flags drop so later frames draw both labels fully in
            // place.
            if (slideOffset == 65536) {
               titleChanged = false;
               bottomSlide = false;
            }
         }
         
         // A null label draws nothing on its side.
         if (lastTitle != null) {
            Skin.drawSoftKey(gfx, 0, lastTitle, barY, bottomBarHeight, titleChanged? slideOffset: 65536, titleId);
         }
         if (bottomText != null) {
            Skin.drawSoftKey(gfx, 1, bottomText, barY, bottomBarHeight, bottomSlide? slideOffset: 65536, bottomTextOffset);
         }
      }
      
      if (game.state != 0) {
         // False in modes 1 and 2, where only the left player's name and unit label are drawn.
         boolean show2PlayerLabels = (GameState.gameMode != 2 && GameState.gameMode != 1);         
                  
         short fontHeight = Skin.titleFont.getHeight();
         
         // Despite its name, this holds the y where the bar starts, not a height.
         final int TOPBAR_HEIGHT = screenHeight - barHeight;
         
         // Text is vertically centred in the bar and moved down one pixel, matching the fill that
         // starts one pixel below the bar top.
         int texty = TOPBAR_HEIGHT + (barHeight - fontHeight)/2;
         texty++;
         
         int red, yellow;
         
         
         // With two or fewer players the sides are fixed (player 0 left, player 1 right); with
         // more players the left side is always the current player and the right side is
         // GameState.otherPlayer().
         if (GameState.playerCount <= 2) {
            red = 0;
            yellow = 1;
         } else {
            red = GameState.currentPlayer;
            yellow = GameState.otherPlayer();
         }
                  
         // True whenever playerCount is above 2, because the left side then shows the current
         // player; with 2 players it is true only when currentPlayer is 0.
         boolean isRedTurn = !(GameState.playerCount <= 2 && GameState.currentPlayer != 0);
         
         gfx.setColor(0x349a);
         gfx.fillRect(0, TOPBAR_HEIGHT + 1, screenWidth, barHeight);
         
         // Twice the width of "144"; hW is therefore exactly one "144" width and pads the name
         // areas away from the centre box.
         int blinkIndicatorWidth = Skin.smallFont.stringWidth("144") << 1;
         int hW = (int)(blinkIndicatorWidth >> 1);
         
         // In mode 2 the centre box is the indicator plus a space; in other modes it is sized to
         // the sample " 4(4)4 ", which holds the centred bestTimeText.
         int separatorWidth = blinkIndicatorWidth + Skin.smallFont.stringWidth(" ");
          
         if (GameState.gameMode != 2) {
            separatorWidth = Skin.smallFont.stringWidth(" 4(4)4 ");
         }   
         
         // Centres the box: for example, a 176-pixel screen with a 40-pixel box gives separatorX
         // 68, so the box spans 68 to 107.
         int separatorX = (screenWidth - separatorWidth) >> 1; 
   
         int separatorY = screenHeight - barHeight;
         
         gfx.setColor(0xff0000);
         
         gfx.fillRect(separatorX, separatorY, separatorWidth, barHeight);
         
         short textWidth = Skin.titleFont.stringWidth(playerNames[red]);
         // Centres the left name in the gap from x=6 to separatorX-hW.
         textRect.x = (short)(6 + (((separatorX - hW - 6) - textWidth) >> 1));
         textRect.y = (short)texty;
         textRect.width = (short)screenWidth;
         textRect.height = (short)barHeight;
         Skin.titleFont.drawString(gfx, playerNames[red], textRect.x , textRect.y, textRect);
   
   
         if (show2PlayerLabels) {
            textWidth = Skin.titleFont.stringWidth(playerNames[yellow]);
            // The right name starts hW beyond the box's right edge and is centred in a gap of the
            // same width as the left one.
            textRect.x = (short)(separatorX + separatorWidth + hW + ((separatorX - hW - 6 - textWidth) >> 1));
            textRect.y = (short)texty;
            Skin.titleFont.drawString(gfx, playerNames[yellow], textRect.x , textRect.y, textRect);
         }
          
         textWidth =  Skin.smallFont.stringWidth(unitNames[red]);
         // The left unit label is right-aligned to end 1 pixel before the box; the right label
         // starts 1 pixel past the box's right edge, screenWidth - separatorX.
         textRect.x = (short)(separatorX - textWidth - 1);
         textRect.y = (short)texty;
         
         Skin.smallFont.drawString(gfx, unitNames[red], textRect.x, textRect.y, textRect);
         
         if (show2PlayerLabels) {      
            textWidth =  Skin.smallFont.stringWidth(unitNames[yellow]);
            textRect.x = (short)(screenWidth - separatorX + 1);
            textRect.y = (short)texty;
            Skin.smallFont.drawString(gfx, unitNames[yellow], textRect.x, textRect.y, textRect);
            
         }      
         
         if (GameState.gameMode != 2) {
            textWidth = Skin.smallFont.stringWidth(bestTimeText);
            textRect.x = (short)(screenWidth / 2 - textWidth / 2);
            textRect.y = (short)texty;
            Skin.smallFont.drawString(gfx, bestTimeText, textRect.x, textRect.y, textRect);
         }   
         gfx.setColor(0xff0000);
         
         // A 2-pixel line above the bar, separatorX wide, underlines whichever side holds the
         // turn.
         if (isRedTurn) {
            gfx.fillRect(0, screenHeight - barHeight - 2, separatorX, 2);
         } else {
            gfx.fillRect(screenWidth - separatorX, screenHeight - barHeight - 2, separatorX, 2);
         }
      }
      
          
      // Three large-font lines; used only to place the state 19 rows.
      final int actualSpacing = 3 * Skin.largeFont.getHeight(); 
      
      int fontHeight = Skin.messageFont.getHeight();
      
      // playerInfoY is reused further down as the y of the unit dot.
      int playerInfoY = messageY - (fontHeight<<1);
      
      // Interactive states 2, 3, 4 and 8 highlight the cursor; states 1 to 6 also highlight
      // highlightIndex when it is not negative, so two highlights can show together.
      if (game.isInteractive()) {
         switch(game.state) {
            case 2:
            case 3:
            case 4:
               drawHighlight(gfx, GameState.cursorIndex);
            break;
            case 8:
               drawHighlight(gfx, GameState.cursorIndex);
            break;
         }
      }
      
      if (GameState.highlightIndex >= 0) {
         switch(game.state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
               drawHighlight(gfx, GameState.highlightIndex);
            break;
         }
      }
      
      String s;
      
      switch(game.state) {   
         
         case 1:
            
            // State 1 is the turn intro. The extra line appears only on a human turn in mode 2
            // while waitCount is non-zero.
            if (!GameState.aiTurn && GameState.gameMode == 2 && GameState.waitCount != 0) {
               s = "" + Texts.get(280) + "";
               
               drawCenteredText(gfx, Skin.messageFont, s, screenHeight - 5 * fontHeight);
            }
            
            // Centred on screen using the message font's height, although the name is drawn in the
            // large font.
            drawCenteredText(gfx, Skin.largeFont, playerNames[GameState.currentPlayer], (screenHeight - fontHeight) >> 1);
            
            // Only the first true flag of skipTurn, stunned and turnEnded gets a line.
            if (GameState.skipTurn) {
               s = "" + Texts.get(232) + "";
               
               drawCenteredText(gfx, Skin.largeFont, s, playerInfoY);
            } else if (GameState.stunned) {
               s = "" + Texts.get(167) + "";
               
               drawCenteredText(gfx, Skin.largeFont, s, playerInfoY);
            } else if (GameState.turnEnded) {
               s = "" + Texts.get(233) + "";
               
               drawCenteredText(gfx, Skin.largeFont, s, playerInfoY);
            }
            
            // While promptTimer is at or below 8192 (0.125), phases other than 0 and 2 skip both
            // the AI text and the bottom bar.
            if (promptTimer <= 8192 && phase != 0 && phase != 2) {
               break;
            }
            
            if (GameState.aiTurn) {
               s = "" + Texts.get(168) + "";
               
               drawCenteredText(gfx, Skin.messageFont, s, messageY);
               break;
            }
            
            if (phase == 0) {
               drawBottomBar(gfx, showBottomBar);
            }
            break;
            
         case 0:
         
            // The intro panel appears only in modes 0 to 2 past stage 0; it fills from mid-screen
            // down to messageY and is painted only once introShown is set.
            if ((GameState.gameMode == 0 || GameState.gameMode == 1 || GameState.gameMode == 2) && GameData.stage != 0) {
               if (GameState.gameMode != 2) {
                  drawScrollBar(gfx);
               }

               actionPanel.bounds.y = (short)(screenHeight / 2);
               actionPanel.bounds.height = (short)(messageY - actionPanel.bounds.y);
               
               if (introShown) {
                  actionPanel.paint(gfx);
               }
            } 
            drawBottomBar(gfx, showBottomBar);
            
            break;

            
         case 2:
            
            
            drawStageBars(gfx);
            
            if (GameState.showHint) {
               if (resetBlink) {
                  // 2^32/frameTime is 1.0/frameTime in 16.16, i.e. frames per 1.0 of time;
                  // shifting by 16 and doubling gives frames in 2.0. For frameTime 4096, that is
                  // 1048576>>16=16, doubled to 32 frames. A frameTime of 0 gives 0, so no hint is
                  // shown.
                  arrowBlinkTimer = (int)(Application.frameTime != 0? (4294967296L / Application.frameTime):0);
                  arrowBlinkTimer = (int)((arrowBlinkTimer < 0)? -(-arrowBlinkTimer >> 16):arrowBlinkTimer >> 16) << 1;
     
                  resetBlink = false;
               }
               
               // Counts down one per painted frame, so the hint stays up for that many frames.
               if (arrowBlinkTimer > 0) {
                  s = "" + Texts.get(237) + "";
                  
                  drawCenteredText(gfx, Skin.largeFont, s, playerInfoY);
                  
                  --arrowBlinkTimer;
               }
            }
            
            break;
         case 3: 
             
            // Same hint countdown as state 2, drawn over the tile grid instead of the stage bars.
            drawTileGrid(gfx);
            
            if (GameState.showHint) {
               if (resetBlink) {
                  arrowBlinkTimer = Application.frameTime != 0? (int) (4294967296L / Application.frameTime):0;
                  arrowBlinkTimer = (int)((arrowBlinkTimer < 0)? -(-arrowBlinkTimer >> 16):arrowBlinkTimer >> 16) << 1;
     
                  resetBlink = false;
               }
               
               if (arrowBlinkTimer > 0) {                  
                  s = "" + Texts.get(237) + "";
                  
                  drawCenteredText(gfx, Skin.largeFont, s, playerInfoY);
                  
                  --arrowBlinkTimer;
               }
            }

            break;
            
         case 4: 
         
            drawTileGrid(gfx);
            drawPowerBar(gfx);
            
            break;
            
         case 5:
            
            // Called on each paint before bonusCount is read; the title and the "+value" line are
            // stacked around the screen's middle, spaced by the message font's height.
            GameState.updateBonus();
            
            if (GameState.bonusCount > 0) {               
               int stringY = screenHeight / 2 - fontHeight / 2;
               
               s = "" + Texts.get(281) + "";
               
               drawCenteredText(gfx, textFont, s, stringY);
               
               s = "+" + GameState.bonusValues[GameState.bonusIndex] + " " + Texts.get(282) + "";
               
               drawCenteredText(gfx, textFont, s, stringY + fontHeight);
            }
            break; 
         
         case 6: 
            
            // In stage 3 only the phase 0 bottom bar is drawn. Elsewhere the scroll bar comes
            // first; modes other than 0 then show the bottom bar at once.
            if (GameData.stage == 3) {
               if (phase == 0) {
                  drawBottomBar(gfx, showBottomBar);
               }       
               break;
            } else {
               drawScrollBar(gfx);
            }  
            
            if (GameState.gameMode != 0) {
               drawBottomBar(gfx, showBottomBar);
          
               break;
            }
            
            if (phase == 0) {
               // In mode 0 and phase 0, nothing more appears until stateTime passes 81920 (1.25);
               // after that an AI turn that has neither moved nor attacked shows the waiting text
               // in place of the bottom bar.
               if (game.stateTime > 81920) {               
                  if (GameState.gameMode == 0 && GameState.aiTurn && 
                      !GameState.hasMoved && !GameState.hasAttacked && GameData.stage != 3) {
                     s = "" + Texts.get(168) + "";
                     
                     drawCenteredText(gfx, Skin.messageFont, s, messageY);
                  } else {  
                     drawBottomBar(gfx, showBottomBar);
                  }
               }
            }
            break; 
         
         case 9:

            // Rings the current spawn point with markerSize and twice markerSize as the size
            // arguments; state 10 uses 1.5 times instead, so markerSize 8 gives 16 here and 12
            // there.
            drawCircle(gfx, 
               GameState.spawnPoints[currentPointIndex][0], 
               GameState.spawnPoints[currentPointIndex][1],
               MapData.markerSize,
               MapData.markerSize << 1,            
               getPaletteColor(0));
              
            break;
            
         case 10:

            drawCircle(gfx, 
                  GameState.spawnPoints[currentPointIndex][0], 
                  GameState.spawnPoints[currentPointIndex][1],
                  MapData.markerSize,
                  MapData.markerSize * 3 / 2,            
                  getPaletteColor(0));
            break;
         case 11:

              // infoPanel2 appears after 0.5 (or at once in phase 2), and the bottom bar after
              // 1.0.
              if (phase == 2 || game.stateTime > 32768) {  
            	  infoPanel2.paint(gfx); 
              
	              if (game.stateTime > 65536) {
	                  drawBottomBar(gfx, showBottomBar);
	              }
              }

            break;
            
         case 12:
            // After 0.5, and unless a dialog is open, the scroll bar is shown in stage 1 outside
            // mode 2 and infoPanel2 otherwise; the bottom bar follows after 1.0.
            if (game.stateTime > 32768) {          
               if (!dialogOpen) {
                  if (GameData.stage == 1 && GameState.gameMode != 2) {
                     drawScrollBar(gfx);
                  } else {
                     infoPanel2.paint(gfx);
                  }
               }
               
               if (game.stateTime > 65536) {
                  drawBottomBar(gfx, showBottomBar);
               }
            }            
            break; 
         
         case 13:
            
            // The timer keeps advancing even when no target is set.
            pulseTimer += Application.frameTime; 
            
            if (pulseTimer > 65536) {
               pulseTimer = 0;
            }  

            int pulseRadius = MapData.markerSize;
            // Dividing pulseTimer<<16 by 65536 leaves pulseTimer unchanged, a 16.16 fraction in
            // 0..1.0.
            int changingRadius = (int)(((long)pulseTimer << 16) / 65536);
            
            // fixed-point multiply: pulseRadius * changingRadius
            int variableSize;
            if(((pulseRadius ^ changingRadius) & 0x8000000) != 0)
               variableSize = -(int)((long)-pulseRadius * (long)changingRadius >> 16);
            else
               variableSize = (int)((long)pulseRadius * (long)changingRadius >> 16);
            
            // markerSize times the fraction, added to markerSize, grows the ring from markerSize
            // toward twice that each cycle; markerSize 10 at 32768 gives 5, so circleSize is 15.
            int circleSize = pulseRadius + variableSize;
            
            
            if (GameState.targetPoint != -1) {
               
               drawCircle(gfx, 
                  GameState.spawnPoints[GameState.targetPoint][0], 
                  GameState.spawnPoints[GameState.targetPoint][1],
                  pulseRadius,
                  circleSize,            
                  getPaletteColor(0));
            }
            
            break;
            
         
         case 14:
            
            pulseTimer += Application.frameTime;  
            
            if (pulseTimer > 65536) {
               pulseTimer = 0;
            }  

            int cs = 65536;
            // r is pulseTimer itself, for the same reason as in state 13.
            int r = (int)(((long)pulseTimer << 16) / cs);
            
            int cs2;
            if(((MapData.markerSize ^ r) & 0x8000000) != 0)
               cs2 = -(int)((long)-MapData.markerSize * (long)r >> 16);
            else
               cs2 = (int)((long)MapData.markerSize * (long)r >> 16);
            
            // Two rings grow together: s2 runs from markerSize to about twice that, and s3 from 0
            // to markerSize. For markerSize 10 at 49152 (0.75), s2 is 17 and s3 is 7.
            int s2 = MapData.markerSize + cs2;
            
            int cs3;
            if(((MapData.markerSize ^ r) & 0x8000000) != 0)
               cs3 = -(int)((long)-MapData.markerSize * (long)r >> 16);
            else
               cs3 = (int)((long)MapData.markerSize * (long)r >> 16);
            
            int s3 = cs3;
            
            
            
            // A targetObjective of -1 means nothing is ringed.
            if (GameState.targetObjective != -1) {

               drawCircle(gfx, 
                  MapData.objectives[GameState.targetObjective][0], 
                  MapData.objectives[GameState.targetObjective][1],
                  MapData.markerSize,
                  s2,            
                  getPaletteColor(0));                        
               drawCircle(gfx, 
                  MapData.objectives[GameState.targetObjective][0], 
                  MapData.objectives[GameState.targetObjective][1],
                  MapData.markerSize,
                  s3,
                  getPaletteColor(0));                       
            }
            
            break;   
         
         case 15:
            drawScrollBar(gfx);
            
            // Once stateTime passes 327680 (5.0), painting itself moves on to nextState; the
            // bottom bar is still drawn on that frame.
            if (game.stateTime > 327680) {
               pendingMessage = "";
               
               setPhase(nextState);            
            }
            
            drawBottomBar(gfx, showBottomBar);
            
            break;
         
         case 16:
            
            // The backdrop covers exactly the panel's bounds before the panel is painted.
            Backdrop.draw(gfx, 0, infoPanel.bounds.x, infoPanel.bounds.y, infoPanel.bounds.width, infoPanel.bounds.height);
            infoPanel.paint(gfx);
            
            if (game.stateTime > 65536) {
            	drawBottomBar(gfx, showBottomBar);
            }
            
            break;
                  
         case 17:
            
            drawScrollBar(gfx);
            
            break;
            
         case 18:
            
            drawScrollBar(gfx);
            
            break;
            
         case 19: // killer 
            // Rows are placed from actualSpacing: two message lines at 3 and 4 message-font
            // heights and the player count at 5.
            drawCenteredText(gfx, Skin.messageFont,
               "$game.killer.howmany1$", 
               (int)(actualSpacing + (fontHeight << 1) + fontHeight)); 
            drawCenteredText(gfx, Skin.messageFont,
               "$game.killer.howmany2$", 
               (int)(actualSpacing + (fontHeight << 1) + (fontHeight << 1))); 
            
            drawCenteredText(gfx, Skin.messageFont,
                  "" + GameState.playerCount + "", 
                  (int)(actualSpacing + (fontHeight * 5))); 
            
            int txtWidth = textFont.stringWidth("" + GameState.playerCount + "");
            
            int triangleSize = 8;
            
            // The 8 set above is replaced by the screen-scaled value.
            triangleSize = ScreenMetrics.scale(8); 
            // The arrow centres sit one count-width either side of the screen centre, measured
            // with textFont although the count is drawn with messageFont.
            final int leftCenter = (screenWidth / 2) - txtWidth ;
            final int rightCenter = (screenWidth / 2) + txtWidth ;
            
            int upperY = (int)(actualSpacing + (fontHeight * 5) + (triangleSize) + (fontHeight/4));
            // The left triangle's apex points up and the right one's points down; both span the
            // same band, from a quarter line below the count row down by triangleSize.
            drawTriangle(gfx, leftCenter - (triangleSize / 2), upperY, leftCenter + (triangleSize / 2), upperY, leftCenter, upperY - triangleSize, 0xffff00);   
   
            upperY = (int)(actualSpacing + (fontHeight * 5) + (fontHeight/4));
            drawTriangle(gfx, rightCenter - (triangleSize / 2), upperY, rightCenter + (triangleSize / 2), upperY, rightCenter, upperY + triangleSize, 0xffff00);              
   
            drawBottomBar(gfx, showBottomBar);
            
            break;
            
         case 20:
            
            // Only the bottom bar, after 98304 (1.5).
            if (game.stateTime > 98304) {
               drawBottomBar(gfx, showBottomBar);
            }
            break;    
            
         case 21:
            
            drawScrollBar(gfx);
            
            // Like state 15 but without a bottom bar, and it always goes to phase 1.
            if (game.stateTime > 327680) {
               pendingMessage = "";
               
               setPhase(1);            
            }
            break;      
      }
      
      // draw status
      

      if(statusKey != null) {
         int statusFontHeight = Skin.messageFont.getHeight(); 
         // States 2 to 4 use a value that holds at 1.0 until stateTime 3.0, then falls to 0 by
         // 4.0, and is capped at originY. For example, 3.5 gives 32768.
         int updatedYPosition = originY;
         
         if (game.state >= 2 && game.state <= 4) {
            updatedYPosition = game.stateTime > 196608? 65536 - (game.stateTime - 196608):65536;
            updatedYPosition = (updatedYPosition < 0)? 0: ((updatedYPosition > 65536)? 65536: updatedYPosition);
            updatedYPosition = (updatedYPosition < originY)? updatedYPosition: originY;
         }
         
         // The last lerp argument depends on the state when the message font is the large font: 0
         // in state 11, half a line in 16, two lines otherwise. With any other font it is two
         // large-font lines.
         if (Skin.messageFont == Skin.largeFont) {
            switch (game.state) {
            case 11:
               toastY = MathUtil.lerp(5 + updatedYPosition, -statusFontHeight, 0);
               break;
               
            case 16:
               toastY = MathUtil.lerp(5 + updatedYPosition, -statusFontHeight, statusFontHeight >> 1);
               break;
               
               default:
            	   toastY = MathUtil.lerp(5 + updatedYPosition, -statusFontHeight, statusFontHeight << 1);
                  break;
            }
   
         } else {
            toastY =  MathUtil.lerp(5 + updatedYPosition, -statusFontHeight, Skin.largeFont.getHeight() << 1);
         }
         
         drawCenteredText(gfx, Skin.messageFont, statusKey, toastY);
   
         // When the status contains text 216, arrow frames 2 and 3 are drawn either side of a
         // screen-centred span that text's width, vertically centred on the line.
         int colorIndex = statusKey.indexOf("" + Texts.get(216) + "");

         if (colorIndex != -1) {
            int txtWidth = Skin.messageFont.stringWidth("" + Texts.get(216) + "");
            int finalY = toastY + (Skin.messageFont.getHeight() >> 1) - (Skin.arrowStrip.frameHeight(3) >> 1);
            Skin.arrowStrip.drawFrame(gfx, 2, (int)(ScreenMetrics.width >> 1) - (txtWidth >> 1) - Skin.arrowStrip.frameWidth(2) - 1, finalY);
            Skin.arrowStrip.drawFrame(gfx, 3, (ScreenMetrics.width >> 1) + (txtWidth >> 1) + 1, finalY);
         }
      }
      
      
      if (GameState.gameMode == 0 || GameState.gameMode == 2 || GameState.gameMode == 1) {
         // selected unit panel
 
         int widthOfUnits = 0;
         
         // The panel shows only with more than one unit, in states 1 to 5 or 10, and while coins
         // is not 6.
         if (GameState.unitCount > 1 && game.state != 0 && (game.state < 6 || game.state == 10) && coins != 6) {
            
            BitmapFont normalFont = Skin.smallFont;
            
            int selectedUnits = game.getSelectionMask();
            boolean dragMode = false;
            
            // Drag mode means that in states 2 to 4 the dragged unit is not part of the current
            // selection.
            if (game.state >= 2 && game.state <= 4 && dragIndex != -1 && (selectedUnits & 1 << dragIndex) == 0) {
               dragMode = true;
            }
            
            // A result of -1 is treated as no selection; during an AI turn a forcedUnit that is
            // not -1 replaces it.
            int selectedUnit = MathUtil.bitIndex(selectedUnits, -1);
            
            if (GameState.aiTurn && GameState.forcedUnit != -1) {
               selectedUnit = GameState.forcedUnit;
            }
            
            if (!dragMode) {
               lastUnitIndex = dragIndex;
            }
   
            if (GameState.gameMode == 0 || GameState.gameMode == 2 || GameState.gameMode == 1) {
               
               widthOfUnits = normalFont.stringWidth("" + Texts.get(170) + "");
               
               // Centres the 10-pixel dot against a small-font line.
               playerInfoY = (normalFont.getHeight() - 10) >> 1;
               initialOffset = widthOfUnits + 20+22;
               
               s = "";
   
               // Label precedence: stunned, then shuffling, then the red-unit bit, then one of
               // texts 153 to 160 chosen by colorOf 0 to 7.
               if (GameState.stunned) {
                  
                  s = "" + Texts.get(167) + "";
               
               } else if (GameState.shuffling) {         
                  
                  s = "" + Texts.get(171) + "";
               
               } else if (selectedUnit != -1 && (GameState.redUnits & (1 << selectedUnit)) != 0) {
                  
                  s = "$game.reds$";
               
               } else if (selectedUnit != -1) {
                  switch(GameState.colorOf(selectedUnit)){
                     case 0: s = "" + Texts.get(153) + ""; break;
                     case 1: s = "" + Texts.get(154) + ""; break;
                     case 2: s = "" + Texts.get(155) + ""; break;
                     case 3: s = "" + Texts.get(156) + ""; break;
                     case 4: s = "" + Texts.get(157) + ""; break;
                     case 5: s = "" + Texts.get(158) + ""; break;
                     case 6: s = "" + Texts.get(159) + ""; break;
                     case 7: s = "" + Texts.get(160) + ""; break;
                     default: s = ""; break;
                  }
               }
               
               short teamNameWidth = 0;
               
               if ((teamNameWidth = (short)normalFont.stringWidth(s)) > initialOffset) {
                  initialOffset = teamNameWidth;
               } 
   
               
               if (phase == 0) {
               
                  // In phase 0 a new selection or a drag restarts the timer. After 3.0 the panel
                  // slides by 2×initialOffset×frameTime per frame, so a full slide takes 0.5;
                  // before 3.0 it slides back at the same rate. Outside phase 0 the slide is
                  // frozen.
                  if (selectedUnit != lastIndex || dragMode) {
                     accumX = 0;
                     
                     lastIndex = selectedUnit;
                  }                
                  if ((accumX += Application.frameTime) > (3 << 16)) {
                     if (accumY < (initialOffset << 16)) {                    
                        accumY += (initialOffset * Application.frameTime << 1);
                     } 
                  }
                  if (accumX < (3 << 16) && accumY > 0) {
                          accumY -= (initialOffset * Application.frameTime << 1); 
                     
                  }                     
                  accumY = (accumY < 0)? 0: ((accumY > (initialOffset << 16))? (initialOffset << 16): accumY);
               }
               
               // Integer pixels of the slide, truncated toward zero; they are added to every x
               // below, pushing the panel off the right edge.
               int panelOffset = (accumY < 0? -(-accumY >> 16):accumY >> 16);            
               
               short lineHeight = normalFont.getHeight();
               
               // Left edge of the 10-pixel dot, 10 pixels from the right edge before sliding.
               int tempNiceX = (screenWidth - 10) + panelOffset;
               
               if (selectedUnit != -1) {         
                  
                  int unitColor = GameState.colorOf(selectedUnit);
   
                  if (GameState.shuffling && !GameState.aiTurn) {
                     
                     // Doubling stateTime in 16.16 steps the colour twice per 1.0 through
                     // colorOf(1..6). For example, 98304 (1.5) gives 3, then 3%6+1=4.
                     long t = (long)game.stateTime << 16;
                     int t2 = (int)(t / (4 << 13));
                     
                     unitColor = GameState.colorOf((t2<0? -(-t2>>16):t2>>16) % 6 + 1);               
                     
                  }            
                  
                  // Resets the clip to twice the screen size whenever Sprite.clipDirty is set, so
                  // the fill is not limited by a clip a sprite left behind.
                  if (Sprite.clipDirty) {
                     gfx.setClip(0,0,ScreenMetrics.width<<1,ScreenMetrics.height<<1);
                     
                     Sprite.clipDirty = false;
                  }                                
                  
                  gfx.setColor(paletteColors[unitColor]);                
                  gfx.fillArc(tempNiceX, playerInfoY, 10, 10, 0, 360);
                  
                  if (Sprite.clipDirty) {
                     gfx.setClip(0,0,ScreenMetrics.width<<1,ScreenMetrics.height<<1);
                     
                     Sprite.clipDirty = false;
                  }             
               }               
   
   
               int initialY = lineHeight;
   
               // The units label ends at the dot's left edge on row 0; the team label below is
               // right-aligned to the screen edge and shifted by the same slide.
               normalFont.drawString(gfx, "" + Texts.get(170) + "", tempNiceX - widthOfUnits, 0, textStyle);
               
               
               teamNameWidth = normalFont.stringWidth(s);
               
               normalFont.drawString(gfx, s, panelOffset + screenWidth - teamNameWidth, initialY, textStyle);
               
               if (showBottomBar) {
                  
                  s = "?";
                  
                  if (selectedUnit == -1) {
                     // The marker is centred on the dot (tempNiceX+5): "?" with no selection, "!"
                     // while dragging, and nothing otherwise.
                     normalFont.drawString(gfx, s, tempNiceX + 5 - (normalFont.stringWidth(s) >> 1), 0, textStyle);
                  } else {       
                     if (dragMode) {                  
                        
                        s = "!";    
                        
                        normalFont.drawString(gfx, s, tempNiceX + 5 - (normalFont.stringWidth(s) >> 1), 0, textStyle);
                     }
                  }   
               }   
            }    
         }
      }
      
      if (GameData.hintsEnabled && hintReady()) {
         // After 5.0, or outside phase 0, the hint panel is only repositioned and not painted: for
         // example, a 176-pixel screen gives x 11 and width 154. Otherwise it is painted unless a
         // dialog is open.
         if (phase != 0 || game.stateTime >= 327680) {

            infoPanel2.bounds.x = (short)(screenWidth / 16);
            infoPanel2.bounds.width = (short)(screenWidth * 7 / 8);
         } else {
            if (infoPanel2 != null && !dialogOpen) {
               infoPanel2.paint(gfx);
            }
         }
      }
   
   }
   

}
