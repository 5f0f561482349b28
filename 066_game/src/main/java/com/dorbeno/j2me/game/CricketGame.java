/*
 * Runs a two-player Cricket leg on top of BaseDarts. endTurn turns each dart's value and ring code
 * into marks on 20 down to 15 or the bull, caps each number at three marks, and adds any surplus
 * as points while the opponent still has that number open. It then checks whether either player
 * has closed every number without trailing on points. update hands the turn over once the dart
 * count reaches lastPlayer, and switches state when the leg is over. The marks grid is shared by
 * the target, drawing, scoreboard, winner and save/load code, indexed by animTime for the thrower
 * and animTime ^ 1 for the opponent.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.graphics.font.Font;

public final class CricketGame extends BaseDarts {
   // Cricket numbers 20 down to 15, then the bull.
   private static int[] sectorValues = new int[]{20, 19, 18, 17, 16, 15, 25};
   // Hits per player and number; three hits close a number.
   private int[][] marks = new int[2][sectorValues.length];
   /**
    * Set to 1 by endTurn once a player has closed all seven numbers without trailing, otherwise 0.
    * update reads it to choose between passing the turn and changeState(5).
    */
   private int legFinished;

   /**
    * lastPlayer is set to 3 before super.reset; it is the dart count at which update passes the
    * turn. Only the first opponentScore players are cleared, and marks holds rows for two.
    */
   public final void reset(int mode, int option) {
      lastPlayer = 3;
      super.reset(mode, option);

      for(int player = 0; player < opponentScore; ++player) {
         scores[player] = 0;

         for(int sector = 0; sector < this.marks[player].length; ++sector) {
            this.marks[player][sector] = 0;
         }

         closeDialogEvent[player] = 0;
      }

   }

   public final void paint(Graphics g, int x, int y) {
      super.paintBoard(g, x, y);
   }

   protected final void endTurn() {
      // The dart's value. Together with the code in busy it decides which number is hit and how
      // many marks it earns.
      menuRect[animCurrent] = isMessageNewerThan(inputLocked);
      int sector = -1;
      int hits = -1;
      // Code 0 gives the bull two marks and code 1 gives it one. For other codes a positive value
      // is divided by the multiplier: code 5 halves it for two marks, code 3 thirds it for three,
      // and anything else counts once.
      if (busy[animCurrent] == 0) {
         sector = 6;
         hits = 2;
      } else if (busy[animCurrent] == 1) {
         sector = 6;
         hits = 1;
      } else if (menuRect[animCurrent] > 0) {
         int number;
         if (busy[animCurrent] == 5) {
            number = menuRect[animCurrent] / 2;
            hits = 2;
         } else if (busy[animCurrent] == 3) {
            number = menuRect[animCurrent] / 3;
            hits = 3;
         } else {
            number = menuRect[animCurrent];
            hits = 1;
         }

         // Only numbers 15 to 20 map to a row, 20 to index 0 down to 15 to index 5. For example,
         // code 3 with value 57 gives 19, then index 1 with three marks, while a 14 fails the test
         // and leaves sector at -1.
         if (6 > 20 - number) {
            sector = 20 - number;
         }
      }

      if (sector != -1) {
         this.marks[animTime][sector] += hits;
         // Hits beyond three score while the opponent still has the number open.
         if (this.marks[animTime][sector] - 3 > 0) {
            // Example: two marks on 20 plus a triple make 5, so extra is 2. The thrower gains 40
            // if the opponent has fewer than three marks on 20, and the mark count drops back to 3
            // either way.
            int extra = this.marks[animTime][sector] - 3;
            if (this.marks[animTime ^ 1][sector] < 3) {
               this.scores[animTime] += extra * sectorValues[sector];
            }

            this.marks[animTime][sector] -= extra;
         }
      }

      // Player 0 is tested first. A leg ends for a player with all seven numbers at three marks
      // and points at least equal to the opponent's.
      int closed = 0;

      for(int i = 0; i < this.marks[0].length; ++i) {
         closed += this.marks[0][i] >= 3 ? 1 : 0;
      }

      int finished;
      if (closed == sectorValues.length && this.scores[0] >= this.scores[1]) {
         finished = 1;
      } else {
         closed = 0;

         for(int i = 0; i < this.marks[1].length; ++i) {
            closed += this.marks[1][i] >= 3 ? 1 : 0;
         }

         finished = closed == sectorValues.length && this.scores[1] >= this.scores[0] ? 1 : 0;
      }

      // Only an unfinished leg advances animCurrent to the next dart. A finished leg keeps the
      // thrower and dart as they were for getWinner and the end state.
      if (finished != 0) {
         this.legFinished = 1;
      } else {
         ++animCurrent;
         this.legFinished = 0;
      }

      boardOffset = 65536;
      super.endTurn();
   }

   public final boolean canPause() {
      return false;
   }

   /**
    * Nothing happens until cheatsHeadingLabel passes 65536. After that, a running leg either hands
    * the turn over on the third dart or just returns to state 0, and a finished leg goes to state
    * 5.
    */
   public final void update() {
      if (this.legFinished == 0) {
         if (cheatsHeadingLabel > 65536) {
            if (animCurrent == lastPlayer) {
               ++animTime;

               // The two loops wrap animTime into 0..opponentScore-1. With two players, 1 becomes
               // 2 and then 0.
               while(animTime < 0) {
                  animTime += opponentScore - 1 + 1;
               }

               while(animTime > opponentScore - 1) {
                  animTime -= opponentScore - 1 + 1;
               }

               if (shouldAnnounce()) {
                  GameScreen.showMessage("" + com.dorbeno.j2me.lib.text.Localization.getString(114) + " " + (animTime + 1) + " " + com.dorbeno.j2me.lib.text.Localization.getString(115) + "", true, 131072, 0);
               }
            }

            changeState(0);
         }
      } else if (this.legFinished == 1 && cheatsHeadingLabel > 65536) {
         changeState(5);
      }

   }

   /**
    * When trailing or level, this aims at a number the opponent has closed and the thrower still
    * has open, or at one the thrower can score on. It keeps the higher of the two values, so the
    * bull at 25 beats any other.
    */
   protected final void chooseTarget() {
      animating = 0;
      if (this.scores[animTime ^ 1] >= this.scores[animTime]) {
         // Number the opponent closed that is still open here.
         int closeTarget = 0;

         for(int sector = 0; sector < this.marks[0].length; ++sector) {
            if (this.marks[animTime ^ 1][sector] >= 3 && this.marks[animTime][sector] < 3) {
               closeTarget = sectorValues[sector];
               break;
            }
         }

         // Number closed here that the opponent still has open.
         int scoreTarget = 0;

         for(int sector = 0; sector < this.marks[0].length; ++sector) {
            if (this.marks[animTime][sector] >= 3 && this.marks[animTime ^ 1][sector] < 3) {
               scoreTarget = sectorValues[sector];
               break;
            }
         }

         // Example: the opponent closed 19 while 19 is open here, and 18 is closed here but open
         // for the opponent. The target is then 19; a 0 means neither search found a number.
         animating = closeTarget > scoreTarget ? closeTarget : scoreTarget;
      }

      // When leading, or when nothing was found, the first open number from 20 down to the bull is
      // taken. If every number is closed, the target stays 0.
      if (animating == 0) {
         for(int sector = 0; sector < this.marks[0].length; ++sector) {
            if (this.marks[animTime][sector] < 3) {
               animating = sectorValues[sector];
               break;
            }
         }
      }

      dialogOpen = 3;
   }

   /**
    * Returns a player index. A player with every number closed and more points wins; otherwise the
    * higher score wins.
    */
   public final int getWinner() {
      int closed = 0;

      for(int sector = 0; sector < this.marks[0].length; ++sector) {
         closed += this.marks[0][sector] >= 3 ? 1 : 0;
      }

      if (closed == sectorValues.length && this.scores[0] > this.scores[1]) {
         return 0;
      } else {
         closed = 0;

         for(int sector = 0; sector < this.marks[1].length; ++sector) {
            closed += this.marks[1][sector] >= 3 ? 1 : 0;
         }

         if (closed == sectorValues.length && this.scores[1] > this.scores[0]) {
            return 1;
         } else if (this.scores[1] > this.scores[0]) {
            return 1;
         } else {
            // On equal points the current thrower, animTime, is returned.
            return this.scores[0] > this.scores[1] ? 0 : animTime;
         }
      }
   }

   /**
    * Gives player 0 three marks on every number and clears every other player, so player 0 starts
    * with all numbers closed.
    */
   public final void initMarks(int mode) {
      for(int player = 0; player < opponentScore; ++player) {
         if (player != 0) {
            for(int sector = 0; sector < this.marks[player].length; ++sector) {
               this.marks[player][sector] = 0;
            }
         } else {
            for(int sector = 0; sector < this.marks[player].length; ++sector) {
               this.marks[player][sector] = 3;
            }
         }
      }

   }

   /**
    * Marks only the numbers still in play for the thrower. Numbers open on both sides are drawn
    * with a different value at the centre than at the four one-pixel offsets around it. Numbers
    * only the opponent closed use one value at all five positions, and numbers only the thrower
    * closed are drawn once.
    */
   public final void drawMarks(Graphics g, int x, int y) {
      for(int sector = 0; sector < this.marks[0].length; ++sector) {
         if (this.marks[animTime][sector] < 3) {
            if (this.marks[animTime ^ 1][sector] < 3) {
               this.drawSector(g, x, y, 16776960, sectorValues[sector], 1);
               this.drawSector(g, x + 1, y, 13421772, sectorValues[sector], 1);
               this.drawSector(g, x - 1, y, 13421772, sectorValues[sector], 1);
               this.drawSector(g, x, y + 1, 13421772, sectorValues[sector], 1);
               this.drawSector(g, x, y - 1, 13421772, sectorValues[sector], 1);
            } else {
               this.drawSector(g, x, y, 16711680, sectorValues[sector], 1);
               this.drawSector(g, x + 1, y, 16711680, sectorValues[sector], 1);
               this.drawSector(g, x - 1, y, 16711680, sectorValues[sector], 1);
               this.drawSector(g, x, y + 1, 16711680, sectorValues[sector], 1);
               this.drawSector(g, x, y - 1, 16711680, sectorValues[sector], 1);
            }
         } else if (this.marks[animTime ^ 1][sector] < 3) {
            this.drawSector(g, x, y, '\uff00', sectorValues[sector], 1);
         }
      }

      super.drawMarks(g, x, y - 2);
   }

   /**
    * Draws a header row and then one row per player. Each cell is centred in a column whose width
    * comes from the column font.
    */
   public final void drawScoreboard(Graphics g) {
      int textOffset = (GameScreen.iconLeft.getFrameHeight(0) - Font.textFont.getHeight()) / 2;
      int markerOffset = (GameScreen.iconLeft.getFrameHeight(0) - 7) / 2;
      // The name column is sized to a fixed sample name plus padding, not to the real names.
      int nameWidth = 6 + Font.textFont.stringWidth("Barneveld") + 7;
      int gapWidth = GameScreen.iconRight.getFrameWidth(0);
      int width20 = Font.columnFont.stringWidth("20");
      int width19 = Font.columnFont.stringWidth("19");
      int width18 = Font.columnFont.stringWidth("18");
      int width17 = Font.columnFont.stringWidth("17");
      int width16 = Font.columnFont.stringWidth("16");
      int width15 = Font.columnFont.stringWidth("15");
      int widthBull = Font.columnFont.stringWidth("B");
      int widthPoints;
      // The points column fits the wider of the heading and a three-digit score.
      if (Font.columnFont.stringWidth("Pts") > Font.columnFont.stringWidth("501")) {
         widthPoints = Font.columnFont.stringWidth("Pts");
      } else {
         widthPoints = Font.columnFont.stringWidth("501");
      }

      // Every column gets 2 pixels after it, and an extra 2 leads the first column, matching the +
      // 2 in columnX and cellX.
      int columnsWidth = width20 + 2 + 2 + width19 + 2 + width18 + 2 + width17 + 2 + width16 + 2 + width15 + 2 + widthBull + 2 + widthPoints + 2;
      int totalWidth = nameWidth + gapWidth + columnsWidth;
      int rowY = GameScreen.activeRect.y;
      GameScreen.drawTiled(g, GameScreen.exitIcon, 0, 0, rowY, totalWidth, GameScreen.exitIcon.getFrameHeight(0));
      int headerY = rowY + (GameScreen.exitIcon.getFrameHeight(0) - Font.textFont.getHeight()) / 2;
      int columnX = nameWidth + 0 + 2 + gapWidth;
      Font.textFont.drawString(g, "20", columnX, headerY, BaseDarts.textAnchor);
      columnX += width20 + 2;
      Font.textFont.drawString(g, "19", columnX, headerY, BaseDarts.textAnchor);
      columnX += width19 + 2;
      Font.textFont.drawString(g, "18", columnX, headerY, BaseDarts.textAnchor);
      columnX += width18 + 2;
      Font.textFont.drawString(g, "17", columnX, headerY, BaseDarts.textAnchor);
      columnX += width17 + 2;
      Font.textFont.drawString(g, "16", columnX, headerY, BaseDarts.textAnchor);
      columnX += width16 + 2;
      Font.textFont.drawString(g, "15", columnX, headerY, BaseDarts.textAnchor);
      columnX += width15 + 2;
      Font.textFont.drawString(g, "B", columnX, headerY, BaseDarts.textAnchor);
      // Only the points heading is centred; the number headings start at the left edge of their
      // column.
      Font.textFont.drawString(g, "Pts", columnX + (widthBull + 2) + (widthPoints - Font.textFont.stringWidth("Pts")) / 2, headerY, BaseDarts.textAnchor);
      rowY += GameScreen.exitIcon.getFrameHeight(0);

      for(int player = 0; player < opponentScore; ++player) {
         GameScreen.drawTiled(g, GameScreen.iconLeft, 0, 0, rowY, nameWidth, GameScreen.iconLeft.getFrameHeight(0));
         Font.textFont.drawString(g, GameScreen.displayNames[GameScreen.playerIndices[player]], 2, rowY + textOffset, BaseDarts.textAnchor);
         GameScreen.drawTiled(g, GameScreen.iconRight, 0, nameWidth + 0, rowY, gapWidth, GameScreen.iconRight.getFrameHeight(0));
         GameScreen.drawTiled(g, GameScreen.menuIcon, 0, nameWidth + 0 + gapWidth, rowY, columnsWidth, GameScreen.menuIcon.getFrameHeight(0));
         // Each value is centred by taking half of the column width minus the text width. A
         // one-digit mark in a wider column shifts right by that half.
         int cellX = nameWidth + 0 + gapWidth + 2;
         String text = "" + this.marks[player][0] + "";
         Font.textFont.drawString(g, text, cellX + (width20 - Font.textFont.stringWidth(text)) / 2, rowY + textOffset, BaseDarts.textAnchor);
         cellX += width20 + 2;
         text = "" + this.marks[player][1] + "";
         Font.textFont.drawString(g, text, cellX + (width19 - Font.textFont.stringWidth(text)) / 2, rowY + textOffset, BaseDarts.textAnchor);
         cellX += width19 + 2;
         text = "" + this.marks[player][2] + "";
         Font.textFont.drawString(g, text, cellX + (width18 - Font.textFont.stringWidth(text)) / 2, rowY + textOffset, BaseDarts.textAnchor);
         cellX += width18 + 2;
         text = "" + this.marks[player][3] + "";
         Font.textFont.drawString(g, text, cellX + (width17 - Font.textFont.stringWidth(text)) / 2, rowY + textOffset, BaseDarts.textAnchor);
         cellX += width17 + 2;
         text = "" + this.marks[player][4] + "";
         Font.textFont.drawString(g, text, cellX + (width16 - Font.textFont.stringWidth(text)) / 2, rowY + textOffset, BaseDarts.textAnchor);
         cellX += width16 + 2;
         text = "" + this.marks[player][5] + "";
         Font.textFont.drawString(g, text, cellX + (width15 - Font.textFont.stringWidth(text)) / 2, rowY + textOffset, BaseDarts.textAnchor);
         cellX += width15 + 2;
         text = "" + this.marks[player][6] + "";
         Font.textFont.drawString(g, text, cellX + (widthBull - Font.textFont.stringWidth(text)) / 2, rowY + textOffset, BaseDarts.textAnchor);
         cellX += widthBull + 2;
         text = "" + this.scores[player] + "";
         Font.textFont.drawString(g, text, cellX + (widthPoints - Font.textFont.stringWidth(text)) / 2, rowY + textOffset, BaseDarts.textAnchor);
         if (animTime == player) {
            // Marker in front of the player whose turn it is.
            g.setColor(16777215);
            // A 7-pixel square filled and then outlined, placed 9 pixels left of the end of the
            // name column and centred vertically by markerOffset.
            g.fillRect(nameWidth + 0 - 9, rowY + markerOffset, 7, 7);
            g.setColor(0);
            g.drawRect(nameWidth + 0 - 9, rowY + markerOffset, 7, 7);
         }

         rowY += GameScreen.iconLeft.getFrameHeight(0);
      }

   }

   /**
    * Writes nothing when opponentScore is above 2. Otherwise, after the base state, it writes 14
    * ints, player 0 then player 1 for each number from 20 to the bull.
    */
   protected final void saveState(DataOutputStream stream) throws IOException {
      if (opponentScore <= 2) {
         super.saveState(stream);

         for(int sector = 0; sector < this.marks[0].length; ++sector) {
            stream.writeInt(this.marks[0][sector]);
            stream.writeInt(this.marks[1][sector]);
         }
      }

   }

   /**
    * Reads the base state and then the marks in the same interleaved order that saveState writes
    * them, so changing one requires changing the other.
    */
   protected final void loadState(DataInputStream stream) throws IOException {
      super.loadState(stream);

      for(int sector = 0; sector < this.marks[0].length; ++sector) {
         this.marks[0][sector] = stream.readInt();
         this.marks[1][sector] = stream.readInt();
      }

   }
}
