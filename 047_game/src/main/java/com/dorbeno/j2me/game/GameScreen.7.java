/*
 * Draws every frame of the game's screens. renderFrame is the per-frame entry point: it either
 * paints one black frame, draws the main menu, or draws the play scene (three depth layers back to
 * front, a tiled ground strip and a drifting bonus sprite), then hands over to drawGUI or the
 * scoreboard. drawGUI switches on currentScreen.state to draw the HUD, menus, the board or the
 * name-entry letter grid. All of these share layout and selection values through static fields
 * that other code in the game also reads and sets. White flashes, soft keys and the timed message
 * are drawn last so they sit on top of everything.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.gfx.ScreenInfo;
import com.dorbeno.j2me.lib.gfx.Shapes;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gfx.TextColor;
import com.dorbeno.j2me.lib.gui.control.Control;
import com.dorbeno.j2me.lib.gui.control.ControlListener;
import com.dorbeno.j2me.lib.gui.layout.DialogLayout;
import com.dorbeno.j2me.lib.gui.layout.LayoutScreen;
import com.dorbeno.j2me.lib.gui.layout.MenuLayout;
import com.dorbeno.j2me.lib.gui.layout.StyledScreen;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.Texts;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends LayoutScreen implements ControlListener {
   public static com.dorbeno.j2me.game.GameLogic currentScreen;
   /**
    * The board is four screens wide; renderFrame clamps horizontal scrolling to boardWidth minus
    * one screen width.
    */
   public static int boardWidth = ScreenInfo.width * 4;
   /**
    * Bottom edge of the ground strip: renderFrame draws the ground sprite at cameraY minus its
    * height.
    */
   public static int cameraY = ScreenInfo.height + scaleToScreen(80);
   private static String cameraKey;
   public static final String[] animalNames;
   public static final int[][] animalWeights;
   /**
    * Index 6 is the ground tile that renderFrame repeats across the screen.
    */
   private static Sprite[] backgroundImages;
   /**
    * Cursor sprite for the name-entry grid; its size also centres the cursor on a cell.
    */
   public static Sprite bowImage;
   public static Sprite gameIcon;
   public static Sprite fontSmall;
   public static Sprite[] coinIcons;
   public static MenuLayout menuLayoutLeft;
   public static DialogLayout bgLayout;
   public static Control activeControl;
   public static int phase;
   /**
    * In state 4 outside simple mode, a true value replaces the counter text with two soft keys.
    */
   private static boolean confirmMode;
   /**
    * drawLayers draws the static part of a layer only while this is zero.
    */
   public static int elapsedTime;
   static boolean blinkOn;
   public static int screenWidth;
   public static int screenHeight;
   public static TextColor textStyle;
   public static EffectManager effectLayer;
   public static int timeLeft;
   public static int coins;
   public static int bonusCount;
   /**
    * When set, the next renderFrame paints the whole screen white once and clears the flag.
    */
   private static boolean dirtyFlag;
   public static final int baseSize;
   /**
    * When set, the next play-scene frame applies camera preset 0 before drawing and clears the
    * flag.
    */
   private static boolean dirty2;
   boolean vehicleVisible = true;
   public static int bonusTimer;
   public static int cameraX;
   public static int ammo;
   /**
    * Horizontal scroll in 16.16 fixed point; renderFrame clamps it to the board before using it.
    */
   private static int gridOrigin;
   static final int cellWidth;
   static final int cellHeight;
   static final char[] letterSetA;
   static final char[] letterSetB;
   static final char[] letterSetC;
   static int charWidth;
   static int bonusMultiplier;
   static int boxWidth;
   static int boxHeight;
   static int boxX;
   static int boxY;
   static int panelWidth;
   static int panelX;
   static int panelHeight;
   static int panelY;
   static int colGap;
   static int rowGap;
   /**
    * Name-entry selection: values below 30 pick a grid cell, 30 picks the confirm button.
    */
   static int animFrame;
   static int cursorWidth;
   static int cursorHeight;
   /**
    * cursorDrawX/Y, hoverY, focusX, focusY and clickCount are scratch values rewritten for each
    * grid column while drawGUI lays out the name-entry grid.
    */
   static int cursorDrawX;
   static int cursorDrawY;
   static int hoverY;
   static int focusX;
   static int focusY;
   static int clickCount;
   public static String playerName;
   /**
    * Index into playerName of the character that drawGUI underlines.
    */
   public static int menuIndex;
   public static int charIndex;
   /**
    * The bonus sprite starts one screen to the right and one screen above the view, so it drifts
    * in from off screen.
    */
   private int bonusX = ScreenInfo.width;
   private int bonusY = 0 - ScreenInfo.height;
   private int bonusW = 32;
   private int bonusH = 32;
   private int frameCount = 0;
   public String leftHint;
   public String playerDisplay;
   /**
    * Only element 0 is shown, beside the first coin icon, and only while it is positive.
    */
   public static short[] ammo2;
   private boolean animating = false;
   /**
    * Length in milliseconds of the message overlay; zero means no message is shown.
    */
   private int animFrame2 = 0;
   private int animTimer = 0;
   private String message = "";
   public static Sprite arrowImage;

   public void drawGUI(Graphics graphics) {
      // The vehicle, corner sprite and counter icon appear only during state 2 while the game is
      // not paused.
      if(!isPaused() && currentScreen.state == 2) {
         if(this.vehicleVisible) {
            this.drawVehicle(graphics);
         }

         // Placed in the bottom-right corner, inset by one cell width and one cell height.
         fontSmall.draw(graphics, 0, screenWidth - fontSmall.getWidth(0) - cellWidth, screenHeight - fontSmall.getHeight(0) - cellHeight);
         if(ammo2[0] > 0) {
            String label = "X " + ammo2[0];
            // The icon starts 12 pixels left of the screen edge and its label starts at half the
            // icon's width, so the two overlap on the bottom line.
            coinIcons[0].draw(graphics, 0, -12, ScreenInfo.height - coinIcons[0].getHeight(0));
            StyledScreen.smallFont.drawString(graphics, label, coinIcons[0].getWidth(0) >> 1, ScreenInfo.height - StyledScreen.smallFont.getHeight(), textStyle);
         }
      }

      // The item list shows in states 2 and 3; the countdown is added only while ammo is positive.
      if(currentScreen.state == 2 || currentScreen.state == 3) {
         this.drawItemList(graphics);
         if(ammo > 0) {
            this.drawCountdown(graphics);
         }
      }

      this.drawTimer(graphics);
      int textX;
      switch(currentScreen.state) {
      case 1:
         // The panel extends 16 pixels above the menu bounds; case 1 has no break and falls into
         // case 2's break, which only ends the switch.
         Shapes.drawPanel(graphics, 0, menuLayoutLeft.bounds.x, menuLayoutLeft.bounds.y - 16, menuLayoutLeft.bounds.width, menuLayoutLeft.bounds.height + 16);
         menuLayoutLeft.draw(graphics);
         this.drawCounterText(graphics, blinkOn);
      case 2:
         break;
      case 3:
         int titleY = ScreenInfo.scaleY(100);
         // The heading is left out when the last main-menu mode was 1.
         if(MainMenuScreen.lastMode != 1) {
            this.drawCentered(graphics, StyledScreen.largeFont, "" + Texts.get(146) + "", titleY);
         }

         menuLayoutLeft.draw(graphics);
         this.drawCounterText(graphics, blinkOn);
         break;
      case 4:
         // Both branches draw the board; simple mode always shows the counter text, otherwise
         // confirmMode decides between it and the two soft keys.
         if(GameApp.simpleMode) {
            this.drawBoard(graphics);
            this.drawCounterText(graphics, blinkOn);
         } else {
            this.drawBoard(graphics);
            if(confirmMode) {
               // The soft keys are aligned with the main menu's title control.
               short softKeyY = MainMenuScreen.instance.titleControl.bounds.y;
               ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 0, "" + Texts.get(88) + "", softKeyY, StyledScreen.softKeyHeight, 0, 0);
               ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 1, "" + Texts.get(89) + "", softKeyY, StyledScreen.softKeyHeight, 0, 1);
            } else {
               this.drawCounterText(graphics, blinkOn);
            }
         }
         break;
      case 5:
         // Name entry: current name on top, letter grid below
         Shapes.drawPanel(graphics, 0, menuLayoutLeft.bounds.x, menuLayoutLeft.bounds.y - 16, menuLayoutLeft.bounds.width, menuLayoutLeft.bounds.height + 16);
         // The name box is filled white, then black inset 2 pixels on each side, leaving a 2-pixel
         // white border.
         graphics.setColor(16777215);
         graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
         graphics.setColor(0);
         graphics.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
         // The name is centred in the box with each character taking charWidth plus colGap; with
         // charWidth 8, colGap 2 and a five-letter name the text is 50 pixels wide and starts 25
         // left of the box centre.
         textX = boxX + (boxWidth >> 1) - ((charWidth + colGap) * playerName.length() >> 1);
         int textY = boxY + (boxHeight >> 1) - (StyledScreen.smallFont.getHeight() >> 1);
         int charCount = 0;

         for(int pos = 0; pos < playerName.length(); ++pos) {
            char ch = playerName.charAt(pos);
            graphics.setColor(16777215);
            StyledScreen.smallFont.drawString(graphics, "" + ch + "", textX + (charWidth + colGap) * pos, textY, textStyle);
            if(menuIndex == pos) {
               // The underline is as wide as "W" and 2 pixels tall, just below the glyph.
               graphics.fillRect(textX + (charWidth + colGap) * pos, textY + StyledScreen.smallFont.getHeight(), StyledScreen.smallFont.stringWidth("W"), 2);
            }
         }

         // Button width is the label text plus one charWidth of margin; height is two and a half
         // font heights.
         int buttonWidth = StyledScreen.smallFont.stringWidth("" + Texts.get(249) + "") + charWidth;
         int buttonHeight = StyledScreen.smallFont.getHeight() * 2 + (StyledScreen.smallFont.getHeight() >> 1);
         graphics.setColor(16777215);
         // The white outline extends half a charWidth left and right and half a bonusMultiplier
         // above and below, with bonusMultiplier acting as the grid's row height.
         graphics.fillRect(panelX - (charWidth >> 1), panelY - (bonusMultiplier >> 1), panelWidth + charWidth, panelHeight + bonusMultiplier);
         // The button box is centred on the panel and straddles its bottom edge.
         graphics.fillRect(panelX + (panelWidth >> 1) - (buttonWidth >> 1), panelY + panelHeight - (buttonHeight >> 1), buttonWidth, buttonHeight);
         graphics.setColor(0);
         graphics.fillRect(panelX - (charWidth >> 1) + 2, panelY - (bonusMultiplier >> 1) + 2, panelWidth + charWidth - 4, panelHeight + bonusMultiplier - 4);
         // The black fill keeps the box's top edge and is 2 pixels shorter, so the white border
         // shows only on the sides and bottom.
         graphics.fillRect(panelX + (panelWidth >> 1) - (buttonWidth >> 1) + 2, panelY + panelHeight - (buttonHeight >> 1), buttonWidth - 4, buttonHeight - 2);
         graphics.setColor(16777215);

         // Each column draws one letter from each of the three sets, stacked one row pitch
         // (bonusMultiplier plus rowGap) apart, so letterSetB and letterSetC must be at least as
         // long as letterSetA.
         for(int col = 0; col < letterSetA.length; ++col) {
            hoverY = panelX + col * (charWidth + colGap);
            focusX = panelY;
            focusY = hoverY + (charWidth >> 1) - (StyledScreen.smallFont.stringWidth("" + letterSetA[col]) >> 1);
            // Vertically centres the first row's letters within a row height.
            clickCount = panelY + (bonusMultiplier >> 1) - (StyledScreen.smallFont.getHeight() >> 1);
            cursorWidth = bowImage.getWidth(0);
            cursorHeight = bowImage.getHeight(0);
            StyledScreen.smallFont.drawString(graphics, "" + letterSetA[col], focusY, clickCount, textStyle);
            clickCount = clickCount + bonusMultiplier + rowGap;
            StyledScreen.smallFont.drawString(graphics, "" + letterSetB[col], focusY, clickCount, textStyle);
            clickCount = clickCount + bonusMultiplier + rowGap;
            StyledScreen.smallFont.drawString(graphics, "" + letterSetC[col], focusY, clickCount, textStyle);
            // The cursor starts centred on the column's first-row cell.
            cursorDrawX = hoverY + (charWidth >> 1) - (cursorWidth >> 1);
            cursorDrawY = focusX + (bonusMultiplier >> 1) - (cursorHeight >> 1);
            // animFrame 0-9, 10-19 and 20-29 select a column in the first, second and third row
            charIndex = animFrame;
            // The tens of animFrame choose the row; for example 14 gives column 4 moved down one
            // row pitch, and 25 gives column 5 moved down two.
            if(charIndex > 9) {
               if(charIndex > 19) {
                  charIndex -= 20;
                  cursorDrawY = focusX + (bonusMultiplier >> 1) - (cursorHeight >> 1) + (bonusMultiplier + rowGap) * 2;
               } else {
                  charIndex -= 10;
                  cursorDrawY = focusX + (bonusMultiplier >> 1) - (cursorHeight >> 1) + (bonusMultiplier + rowGap);
               }
            }

            // When animFrame is 30 no grid cell matches, so only the button cursor below is drawn.
            if(col == charIndex && animFrame < 30) {
               bowImage.draw(graphics, 0, cursorDrawX, cursorDrawY);
            }
         }

         // The confirm label sits one row pitch below the third row.
         clickCount += bonusMultiplier + rowGap;
         this.drawCentered(graphics, StyledScreen.smallFont, "" + Texts.get(249) + "", clickCount);
         if(animFrame == 30) {
            // On the button the cursor is centred horizontally on the screen and vertically on the
            // label line.
            cursorDrawX = (ScreenInfo.width >> 1) - (cursorWidth >> 1);
            cursorDrawY = clickCount + (StyledScreen.smallFont.getHeight() >> 1) - (cursorHeight >> 1);
            bowImage.draw(graphics, 0, cursorDrawX, cursorDrawY);
         }

         this.drawCounterText(graphics, blinkOn);
      }

   }

   /**
    * Draws one depth layer: the static layer only while elapsedTime is zero, then path sprites and
    * effects for that same layer so they paint over it.
    */
   private void drawLayers(Graphics graphics, int layer) {
      if(elapsedTime == 0) {
         this.drawLayer(graphics, layer);
      }

      this.drawPathSprites(graphics, layer);
      effectLayer.draw(graphics, layer);
   }

   public final void renderFrame(Graphics graphics) {
      // Paints a single black frame, resets the screen flow and returns early, so none of the
      // overlays below are drawn this frame.
      if(GameApp.clearScreen) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
         GameApp.clearScreen = false;
         GameApp.screenFlow.reset();
         return;
      } else if(GameApp.showMainMenu) {
         this.drawMainMenu(graphics);
      } else {
         if(dirty2) {
            this.setCameraPreset(0);
            dirty2 = false;
         }

         // Sorting runs before any layer is drawn so sprites appear in the right depth order.
         this.sortDrawOrder();
         this.drawBackground(graphics);
         // After a sprite marks the clip as changed, the clip is widened to twice the screen size
         // once and the mark is cleared.
         if(Sprite.clipDirty) {
            graphics.setClip(0, 0, ScreenInfo.width * 2, ScreenInfo.height * 2);
            Sprite.clipDirty = false;
         }

         // Layer 2 is drawn first and layer 0 last, so lower-numbered layers paint over higher
         // ones.
         this.drawLayers(graphics, 2);
         this.drawLayers(graphics, 1);
         this.drawLayers(graphics, 0);
         Sprite ground = backgroundImages[6];
         // Scroll offset in 16.16 fixed point, clamped to the board
         int scrollFixed = -FixedPoint.clamp(gridOrigin, 0, boardWidth - ScreenInfo.width < 0?-(-(boardWidth - ScreenInfo.width) << 16):boardWidth - ScreenInfo.width << 16);
         int groundY = cameraY - ground.getHeight(0);
         // Shifting the magnitude and restoring the sign truncates toward zero instead of flooring
         // negative values.
         int scrollX = scrollFixed < 0?-(-scrollFixed >> 16):scrollFixed >> 16;
         // The bonus sprite moves only in main-menu mode 0 while the game is not paused.
         if(MainMenuScreen.lastMode == 0 && !isPaused()) {
            // Drifting bonus sprite; when it is off screen a hint points towards it
            if(this.bonusY < ScreenInfo.height) {
               this.bonusX = this.bonusX + -1 + GameLogic.randomRange(0, 2);
               // It falls only while bonusTimer is zero or less: by a scaled 3 pixels a frame when
               // in view and 1 pixel when off screen.
               if(bonusTimer <= 0) {
                  ++this.frameCount;
                  if(this.bonusX + scrollX >= 0 - this.bonusW && this.bonusX + scrollX <= ScreenInfo.width) {
                     this.bonusY += ScreenInfo.scaleY(3);
                  } else {
                     ++this.bonusY;
                  }
               }

               // Nothing is drawn until the sprite's top has come within its own height of the
               // screen top.
               if(this.bonusY >= 0 - this.bonusH) {
                  if(this.bonusX + scrollX >= 0 - this.bonusW && this.bonusX + scrollX <= ScreenInfo.width) {
                     if(arrowImage != null) {
                        arrowImage.draw(graphics, 0, this.bonusX + scrollX, this.bonusY);
                     }
                  } else {
                     // Both hint strings are built once on first need and then reused.
                     if(this.leftHint == null) {
                        this.leftHint = "<< " + Texts.get(294) + "";
                     }

                     if(this.playerDisplay == null) {
                        this.playerDisplay = "" + Texts.get(294) + "" + " >>";
                     }

                     // The arrow hint points left or right at mid-screen height depending on which
                     // side the sprite is off.
                     if(this.bonusX + scrollX < 0 - this.bonusW) {
                        StyledScreen.largeFont.drawString(graphics, this.leftHint, 2, ScreenInfo.height >> 1, textStyle);
                     } else if(this.bonusX + scrollX > ScreenInfo.width) {
                        StyledScreen.largeFont.drawString(graphics, this.playerDisplay, ScreenInfo.width - (StyledScreen.largeFont.stringWidth(this.playerDisplay) + 2), ScreenInfo.height >> 1, textStyle);
                     }
                  }
               }
            } else {
               // Once the sprite reaches the bottom of the screen, the bonus round starts.
               this.startBonusRound(0);
            }
         }

         // The do-while tiles the ground from scrollX across screenWidth and draws at least one
         // tile even if scrollX is already past it.
         do {
            ground.draw(graphics, 0, scrollX, groundY);
            scrollX += ground.getWidth(0);
         } while(scrollX < screenWidth);

         if(phase == 1) {
            if(Sprite.clipDirty) {
               graphics.setClip(0, 0, ScreenInfo.width * 2, ScreenInfo.height * 2);
               Sprite.clipDirty = false;
            }

            // Phase 1 shows the scoreboard; bonusCount takes the clock truncated to int and coins
            // takes timeLeft before it is drawn.
            bonusCount = (int)System.currentTimeMillis();
            coins = timeLeft;
            MainMenuScreen.instance.paintMenu(graphics, bgLayout, true);
            bgLayout.draw(graphics);
            this.drawScoreBoard(graphics);
         } else {
            this.drawGUI(graphics);
         }
      }

      // The white flash is drawn after the scene so it covers it for one frame.
      if(dirtyFlag) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, ScreenInfo.width, ScreenInfo.height);
         dirtyFlag = false;
      }

      if(MainMenuScreen.lastMode != 0) {
         drawOverlay(graphics);
      }

      // The message overlay keeps drawing for animFrame2 milliseconds after animTimer; the frame
      // that reaches the limit clears it but still draws the text.
      if(this.animFrame2 > 0) {
         GameSequence.drawBackground(graphics);
         drawOverlay(graphics);
         int elapsed;
         if((elapsed = (int)(System.currentTimeMillis() - this.animTimer)) >= this.animFrame2) {
            this.animFrame2 = 0;
         }

         this.drawMessageText(graphics, StyledScreen.smallFont, "" + this.message, ScreenInfo.height / 3 - (StyledScreen.smallFont.getHeight() >> 1));
      }

   }

   private void drawMainMenu(Graphics graphics) {
      int column = 0;
      GameSequence.drawBackground(graphics);
      int row = 0;
      int itemY = 0;
      // Top-left of a 156 by 212 panel centred on the screen (half sizes 78 and 106).
      int panelLeft = ScreenInfo.width / 2 - 78;
      int panelTop = ScreenInfo.height / 2 - 106;
      short softKeyY = MainMenuScreen.instance.titleControl.bounds.y;
      // In mode 1, once unlocked with fewer than three remaining and no message showing, the next
      // renderFrame is asked to clear the screen.
      if(MainMenuScreen.lastMode == 1 && GameApp.unlocked && GameApp.remaining < 3 && this.animFrame2 == 0) {
         GameApp.clearScreen = true;
      }

      int border;
      // The same framed panel, with its border scaled from 8 pixels, is drawn for mode 0 with
      // heading 245 and when locked with heading 246.
      if(MainMenuScreen.lastMode == 0) {
         graphics.setColor(13203748);
         graphics.fillRect(panelLeft, panelTop, 156, 212);
         graphics.setColor(14157575);
         border = ScreenInfo.scaleX(8);
         graphics.fillRect(panelLeft + border, panelTop + border, 156 - (border << 1), 212 - (border << 1));
         graphics.setColor(0);
         graphics.drawRect(panelLeft, panelTop, 156, 212);
         this.drawCentered(graphics, StyledScreen.largeFont, "" + Texts.get(245) + "", 16);
      } else if(!GameApp.unlocked) {
         graphics.setColor(13203748);
         graphics.fillRect(panelLeft, panelTop, 156, 212);
         graphics.setColor(14157575);
         border = ScreenInfo.scaleX(8);
         graphics.fillRect(panelLeft + border, panelTop + border, 156 - (border << 1), 212 - (border << 1));
         graphics.setColor(0);
         graphics.drawRect(panelLeft, panelTop, 156, 212);
         this.drawCentered(graphics, StyledScreen.largeFont, "" + Texts.get(246) + "", 16);
      }

      // Unlocked mode 1 shows help text and soft keys; every other case lists the selectable
      // options.
      if(MainMenuScreen.lastMode == 1 && GameApp.unlocked) {
         if(!GameApp.showDetails) {
            drawHelpText(graphics);
         }

         if(GameApp.remaining > 0) {
            if(GameApp.showDetails) {
               this.drawPanel(graphics);
               ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 1, "" + Texts.get(86) + "", softKeyY, StyledScreen.softKeyHeight, 0, 2);
               ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 0, "" + Texts.get(252) + "", softKeyY, StyledScreen.softKeyHeight, 0, 0);
            } else if(GameApp.remaining >= 3) {
               ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 0, "" + Texts.get(254) + "", softKeyY, StyledScreen.softKeyHeight, 0, 0);
               ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 1, "" + Texts.get(89) + "", softKeyY, StyledScreen.softKeyHeight, 0, 1);
            }
         }
      } else {
         itemY = panelTop + 28;

         // Up to three options are listed, fewer by hiddenCount, each 60 pixels below the last;
         // the selected one gets a frame 8 pixels wider on each side and 4 pixels taller above and
         // below.
         for(int option = 0; option < 3 - GameApp.hiddenCount; ++option) {
            gameIcon.draw(graphics, option, ScreenInfo.width / 2 - gameIcon.getWidth(option) / 2, itemY);
            this.drawCentered(graphics, StyledScreen.smallFont, "" + GameLogic.animalName(option), itemY + gameIcon.getHeight(option) + 6);
            if(GameApp.selectedIndex == option) {
               graphics.setColor(15658734);
               graphics.drawRect(ScreenInfo.width / 2 - gameIcon.getWidth(option) / 2 - 8, itemY - 4, gameIcon.getWidth(option) + 16, gameIcon.getHeight(option) + 8);
            }

            itemY += 60;
         }

         if(!GameApp.showDetails) {
            // The counter text sits one soft-key height above the soft-key row.
            this.drawCounterTextAt(graphics, blinkOn, softKeyY - StyledScreen.softKeyHeight);
         }

         if(GameApp.remaining > 0) {
            if(GameApp.showDetails) {
               this.drawPanel(graphics);
               // While animating, the soft keys switch to texts 88 and 89.
               if(this.animating) {
                  ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 0, "" + Texts.get(88) + "", softKeyY, StyledScreen.softKeyHeight, 0, 0);
                  ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 1, "" + Texts.get(89) + "", softKeyY, StyledScreen.softKeyHeight, 0, 1);
               } else {
                  ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 0, "" + Texts.get(86) + "", softKeyY, StyledScreen.softKeyHeight, 0, 2);
                  ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 1, "" + Texts.get(252) + "", softKeyY, StyledScreen.softKeyHeight, 0, 0);
               }
            } else if(GameApp.remaining >= 3 && !GameApp.showMainMenu) {
               ((StyledScreen)MainMenuScreen.instance).drawSoftKey(graphics, 0, "" + Texts.get(254) + "", softKeyY, StyledScreen.softKeyHeight, 0, 0);
            }
         }
      }

   }

   /**
    * Draws four help lines, texts 284 to 287, one small-font line apart, starting 5 pixels below
    * the value returned by drawWilly.
    */
   private static void drawHelpText(Graphics graphics) {
      int left = 0;
      int top = 0;
      int lineY = GameSequence.drawWilly(graphics) + 5;
      drawCentered(graphics, StyledScreen.smallFont, "" + Texts.get(284) + "", lineY);
      int secondY = lineY + StyledScreen.smallFont.getHeight();
      drawCentered(graphics, StyledScreen.smallFont, "" + Texts.get(285) + "", secondY);
      int thirdY = secondY + StyledScreen.smallFont.getHeight();
      drawCentered(graphics, StyledScreen.smallFont, "" + Texts.get(286) + "", thirdY);
      int fourthY = thirdY + StyledScreen.smallFont.getHeight();
      drawCentered(graphics, StyledScreen.smallFont, "" + Texts.get(287) + "", fourthY);
   }

   /**
    * Maps options 0 to 6 to text ids that are not in option order; any other value gives an empty
    * label.
    */
   private String getOptionLabel(int option) {
      switch(option) {
      case 0:
         return "" + Texts.get(255) + "";
      case 1:
         return "" + Texts.get(257) + "";
      case 2:
         return "" + Texts.get(260) + "";
      case 3:
         return "" + Texts.get(261) + "";
      case 4:
         return "" + Texts.get(258) + "";
      case 5:
         return "" + Texts.get(262) + "";
      case 6:
         return "" + Texts.get(259) + "";
      default:
         return "";
      }
   }
}
