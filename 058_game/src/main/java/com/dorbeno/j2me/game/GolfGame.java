/*
 * Runs an 18-hole golf scorecard on the dartboard with at least two score rows, storing a result
 * from 1 to 5 per player and hole. enterHitBoard grades each throw against the segment matching
 * the current hole. Once a turn's three throws are used, it advances the hole if every player has
 * a result, or marks the round over after the eighteenth. nextTurn then rotates players or moves
 * to state 5, and paint draws a four-column window of the card for the first two players.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.Screen;
import com.dorbeno.j2me.lib.gui.layout.Layout;

public final class GolfGame extends BaseDarts {
   /**
    * Indexed by lastResult - 1, so results 1 to 5 map to these names; 5 is also what a throw
    * missing the hole's segment gets.
    */
   String[] resultNames = new String[]{"HOLE IN ONE", "BIRDIE", "PAR", "BOGEY", "DOUBLE BOGEY"};
   /**
    * One row per player (at least two), 18 holes each; 0 means the hole is not yet scored, which
    * allPlayersScored and getTotal rely on.
    */
   private int[][] holeScores;
   private int[] totals;
   private int currentHole = 0;
   private int lastResult;
   /**
    * Never below 2 after reset, even for one player, so the two-row card in paint always has a
    * second row.
    */
   private int playerCount = 1;
   private int roundState;
   private static int HOLE_IN_ONE = 1;
   private static int BIRDIE = 2;
   private static int PAR = 3;
   private static int BOGEY = 4;

   public final void reset(int players, int mode) {
      if(players > 1) {
         this.holeScores = new int[players][18];
         this.totals = new int[players];
      } else {
         this.holeScores = new int[2][18];
         this.totals = new int[2];
      }

      this.throwsPerTurn = 3;
      this.playerCount = players;
      if(players < 2) {
         this.playerCount = 2;
      }

      super.reset(players, mode);

      for(int i = 0; i < this.playerCount; ++i) {
         for(int j = 0; j < this.holeScores[i].length; ++j) {
            this.holeScores[i][j] = 0;
         }

         super.playerStatus[i] = 1;
         super.playerCounters[i] = 0;
      }

   }

   protected final void enterHitBoard() {
      System.out.println("enterStateHitBoard bSkipped:: " + super.skipped + " iPoints:: " + this.lastResult);
      if(!super.skipped) {
         super.readHit(super.inputData);
         super.throwValues[super.throwCount] = super.hitValue;
         // A throw counts only if its value equals currentHole + 1: hit value 5 gives a hole in
         // one, 3 a birdie, a double a par, and any other hit a bogey. Each graded throw
         // overwrites the hole's score, so the last one in the turn stands.
         if(super.throwValues[super.throwCount] == this.currentHole + 1) {
            if(super.hitValues[super.throwCount] == 5) {
               int scratch = 0;
               this.lastResult = HOLE_IN_ONE;
            } else if(super.hitValues[super.throwCount] == 3) {
               int scratch = 0;
               this.lastResult = BIRDIE;
            } else {
               int scratch = 0;
               this.lastResult = BOGEY;
               if(super.isDoubleHit(super.inputData)) {
                  this.lastResult = PAR;
               }
            }
         } else {
            this.lastResult = 5;
         }

         this.holeScores[super.currentPlayer][this.currentHole] = this.lastResult;
      }

      // A skipped turn jumps to the end of the turn without writing a score, so that hole stays 0
      // for this player and cannot advance yet.
      if(super.skipped) {
         super.throwCount = super.throwsPerTurn;
      } else {
         ++super.throwCount;
      }

      // Example: with currentHole 17 and every player scored, roundState becomes 1 instead of
      // moving past the last of the 18 holes.
      if(super.throwCount == super.throwsPerTurn) {
         GameScreen.showText("" + this.resultNames[this.lastResult - 1], true, 131072, 1);
         this.roundState = 0;
         if(this.allPlayersScored()) {
            if(this.currentHole < 17) {
               ++this.currentHole;
            } else {
               this.roundState = 1;
            }
         }
      }

      super.stepTime = 65536;
   }

   /**
    * roundState 0 re-enters state 0 after each throw once elapsed passes 65536, rotating players
    * at the turn's end; roundState 1 waits for 196608, three times as long, before state 5.
    */
   public final void nextTurn() {
      if(this.roundState == 0) {
         if(super.elapsed > 65536) {
            if(super.skipped) {
               super.throwCount = super.throwsPerTurn;
               super.pendingThrow = 0;
            }

            if(super.throwCount == super.throwsPerTurn) {
               ++super.currentPlayer;

               // The two loops wrap the index into 0..playerCount-1; with two players, player 1
               // becomes 2 and then 0.
               while(super.currentPlayer < 0) {
                  super.currentPlayer += this.playerCount - 1 - 0 + 1;
               }

               while(super.currentPlayer > this.playerCount - 1) {
                  super.currentPlayer -= this.playerCount - 1 - 0 + 1;
               }

               super.throwCount = 0;
               super.turnStep = 0;
               super.skipped = false;
               if(this.shouldAnnounce()) {
                  GameScreen.showText("SPIELER " + (super.currentPlayer + 1) + " AN DER REIHE!", true, 131072, 0);
               }
            }

            this.changeState(0);
         }
      } else if(this.roundState == 1 && super.elapsed > 196608) {
         this.changeState(5);
      }

   }

   private boolean allPlayersScored() {
      for(int i = 0; i < this.playerCount; ++i) {
         if(this.holeScores[i][this.currentHole] == 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * The time limit grows with the hole, from 1 on the first to 18 on the last. Integer division
    * turns any random value from 1000 to 3999 into 1, 2 or 3.
    */
   protected final void initTiming() {
      super.timeLimit = this.currentHole + 1;
      super.timeStep = randomInRange(1000, 3999) / 1000;
   }

   /**
    * Rebuilds every player's total from all 18 holes on each call, so paint's two calls each redo
    * the whole sum; unscored holes add 0.
    */
   public final int getTotal(int player) {
      for(int i = 0; i < this.playerCount; ++i) {
         this.totals[i] = 0;
      }

      for(int i = 0; i < this.playerCount; ++i) {
         for(int j = 0; j < this.holeScores[i].length; ++j) {
            this.totals[i] += this.holeScores[i][j];
         }
      }

      return this.totals[player];
   }

   // Lowest total wins; -1 when the first two players are tied.
   public final int findLeader() {
      int lowIndex = 0;
      int lowValue = 0;

      for(int i = 0; i < this.playerCount; ++i) {
         this.totals[i] = 0;
      }

      for(int i = 0; i < this.playerCount; ++i) {
         for(int j = 0; j < this.holeScores[i].length; ++j) {
            this.totals[i] += this.holeScores[i][j];
         }
      }

      // The strict comparison keeps the earliest index among equal totals.
      for(int i = 0; i < this.playerCount; ++i) {
         int lowRef = this.totals[lowIndex];
         if(this.totals[i] < lowRef) {
            lowIndex = i;
         }
      }

      if(this.totals[0] == this.totals[1]) {
         lowIndex = -1;
      }

      return lowIndex;
   }

   /**
    * Status 60 for the active player and 0 for the others; drawMarker draws only while the current
    * player's status is at most 18 or exactly 50.
    */
   public final void setActivePlayer(int currentPlayerIndex) {
      for(int i = 0; i < this.playerCount; ++i) {
         if(i != currentPlayerIndex) {
            super.playerStatus[i] = 0;
         } else {
            super.playerStatus[i] = 60;
         }
      }

   }

   public final void drawMarker(Graphics g, int x, int y) {
      if(super.gameState != 5) {
         if(super.playerStatus[super.currentPlayer] <= 18 || super.playerStatus[super.currentPlayer] == 50) {
            int color = this.isTurnOver()?16711680:'\uff00';
            // The hole number is drawn at its position and one pixel up, down, left and right, and
            // only in the blink phase, so it flashes.
            if(Game.blinkPhase) {
               this.drawNumber(g, x, y, color, this.currentHole + 1, 1);
               this.drawNumber(g, x + 1, y, color, this.currentHole + 1, 1);
               this.drawNumber(g, x - 1, y, color, this.currentHole + 1, 1);
               this.drawNumber(g, x, y + 1, color, this.currentHole + 1, 1);
               this.drawNumber(g, x, y - 1, color, this.currentHole + 1, 1);
            }

         }
      }
   }

   public final void paint(Graphics g) {
      Layout.titleFont.stringWidth("GOLF");
      int xPos = 0;
      int yPos = 0;
      // The prompt to press zero appears only after a first throw, while the turn is still open
      // and the game is not in state 5.
      if(super.throwCount > 0) {
         if(!this.isTurnOver()) {
            if(super.gameState != 5) {
               Layout.textFont.drawString(g, "DR\u00dcCKE AUF NULL", 4, (Screen.height >> 3) - Layout.titleFont.getHeight() / 2, super.textAnchor);
               Layout.textFont.drawString(g, "UM DIE RUNDE ZU BEENDEN", 4, (Screen.height >> 3) + 3, super.textAnchor);
            }
         }
      }

      int row = 0;
      // X_OFS is a y coordinate: it starts at the top of the game area and steps down one
      // small-font line per row.
      int X_OFS = GameScreen.gameClip.y;
      int Y_STEP = Layout.smallFont.getHeight() - 1;
      if(super.gameState > -1) {
         int margin = Screen.scale(8);
         int holeColumnX = Layout.smallFont.stringWidth("LOCH") + (margin << 1);
         Layout.smallFont.drawString(g, "LOCH", margin, X_OFS, super.textAnchor);
         Layout.smallFont.drawString(g, "TOTAL", Screen.width - Layout.smallFont.stringWidth("TOTAL") - 1, X_OFS, super.textAnchor);
         g.setColor(16777215);
         g.drawLine(0, X_OFS + Y_STEP, Screen.width, X_OFS + Y_STEP);
         int totalColumnX = Screen.width - Layout.smallFont.stringWidth("TOTAL") - 3;
         g.drawLine(holeColumnX, X_OFS + Y_STEP, holeColumnX, X_OFS + GameScreen.gameClip.height);
         g.drawLine(totalColumnX, X_OFS + Y_STEP, totalColumnX, X_OFS + GameScreen.gameClip.height);
         X_OFS += Y_STEP;
         Layout.smallFont.drawString(g, "P1", margin, X_OFS, super.textAnchor);
         Layout.smallFont.drawString(g, "" + this.getTotal(0), Screen.width - Layout.smallFont.stringWidth("TOTAL") + 6, X_OFS, super.textAnchor);
         X_OFS += Y_STEP;
         Layout.smallFont.drawString(g, "P2", margin, X_OFS, super.textAnchor);
         Layout.smallFont.drawString(g, "" + this.getTotal(1), Screen.width - Layout.smallFont.stringWidth("TOTAL") + 6, X_OFS, super.textAnchor);
         int yPosLook = GameScreen.gameClip.y;
         byte star = 0;
         // At most four hole columns, scrolled so the current hole stays visible.
         int colE = 4;
         int offs2 = 0;
         int colS = 0;
         // Example: with currentHole 6, colS is 3 and colE 7, so holes 4 to 7 are shown with the
         // current one in the last column. Since currentHole stops at 17, colE never passes 18.
         if(this.currentHole > 3) {
            colS = this.currentHole - 3;
            colE = colS + 4;
         }

         int column = 0;
         int blockWOfs = 0;
         int blockW = Layout.smallFont.stringWidth("4") + 2;
         // Each column gets a quarter of the space between the separators. If that exceeds one
         // digit plus 2 pixels, offs2 centres the cell; otherwise the cell shrinks to the digit
         // width with no offset.
         int blockWM = (totalColumnX - holeColumnX) / 4;
         short numW;
         if(blockWM > blockW) {
            offs2 = blockWM - blockW >> 1;
         } else {
            blockW = (short)(numW = Layout.smallFont.stringWidth("4"));
            blockWM = numW;
         }

         for(int i = colS; i < colE; ++i) {
            int columnX = holeColumnX + 1 + blockWM * column;
            // The current hole's two score cells get a 0xFFFF00 background before the numbers are
            // drawn over it.
            if(this.currentHole == i) {
               g.setColor(16776960);
               g.fillRect(columnX + offs2, yPosLook + Y_STEP + 1, blockW, Y_STEP << 1);
            }

            Layout.smallFont.drawString(g, "" + (i + 1), columnX + offs2 + 1, yPosLook, super.textAnchor);
            Layout.smallFont.drawString(g, "" + this.holeScores[0][i], columnX + offs2 + 1, yPosLook + Y_STEP, super.textAnchor);
            Layout.smallFont.drawString(g, "" + this.holeScores[1][i], columnX + offs2 + 1, yPosLook + (Y_STEP << 1), super.textAnchor);
            ++column;
         }
      }

   }

   /**
    * True for results 1 to 3, and also for an unscored 0.
    */
   public final boolean isGoodScore() {
      return this.holeScores[super.currentPlayer][this.currentHole] < 4;
   }

   /**
    * Writes nothing for more than two players. Otherwise it writes the base state, then
    * currentHole, then for each player 18 scores, total, status and counter, in the order load
    * reads them.
    */
   protected final void save(DataOutputStream out) throws IOException {
      if(this.playerCount > 2) {
         return;
      }

      super.save(out);
      out.writeInt(this.currentHole);

      for(int i = 0; i < this.playerCount; ++i) {
         for(int j = 0; j < this.holeScores[i].length; ++j) {
            out.writeInt(this.holeScores[i][j]);
         }

         out.writeInt(this.totals[i]);
         out.writeInt(super.playerStatus[i]);
         out.writeInt(super.playerCounters[i]);
      }

   }

   protected final void load(DataInputStream in) throws IOException {
      // Any exception from the base load, runtime ones included, is reported as an IOException.
      try {
         super.load(in);
      } catch (Exception e) {
         e.printStackTrace();
         throw new IOException(e.toString());
      }

      // Arrays are rebuilt from the current playerCount field, which the stream does not carry, so
      // it must match the count used when saving.
      if(this.playerCount > 1) {
         this.holeScores = new int[this.playerCount][18];
         this.totals = new int[this.playerCount];
      } else {
         this.holeScores = new int[2][18];
         this.totals = new int[2];
      }

      this.throwsPerTurn = 3;
      if(this.playerCount < 2) {
         this.playerCount = 2;
      }

      this.currentHole = in.readInt();

      for(int i = 0; i < this.playerCount; ++i) {
         for(int j = 0; j < this.holeScores[i].length; ++j) {
            this.holeScores[i][j] = in.readInt();
         }

         this.totals[i] = in.readInt();
         super.playerStatus[i] = in.readInt();
         super.playerCounters[i] = in.readInt();
      }

      this.lastResult = this.holeScores[super.currentPlayer][this.currentHole];
   }
}
