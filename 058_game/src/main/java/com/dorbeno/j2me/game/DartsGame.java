/*
 * Keeps an (x, y) pair per player and ranks players by it, on top of the BaseDarts turn machinery.
 * Each turn is one throw: enterHitBoard records it, and nextTurn copies the first throwResult pair
 * into the current player's row, then passes to the next player or, after the last, to state 5.
 * findLeader picks the smallest sum of squares.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.sys.FixedMath;

public final class DartsGame extends BaseDarts {
   /**
    * Four rows, one per possible player, each holding the two components copied from
    * throwResult[0].
    */
   public int[][] scores = new int[4][2];

   public final void reset(int players, int mode) {
      this.throwsPerTurn = 1;
      super.reset(players, mode);

      for(int i = 0; i < this.numPlayers; ++i) {
         super.playerStatus[i] = 1;
         super.playerCounters[i] = 0;
      }

   }

   protected final void enterHitBoard() {
      super.throwValues[super.throwCount] = this.computeScore(super.inputData);
      ++super.throwCount;
      super.stepTime = 65536;
   }

   /**
    * Does nothing until elapsed exceeds 65536; after that each call stores the player's pair and
    * changes state once.
    */
   public final void nextTurn() {
      if(super.elapsed > 65536) {
         this.scores[super.currentPlayer][0] = super.throwResult[0][0];
         this.scores[super.currentPlayer][1] = super.throwResult[0][1];
         if(super.currentPlayer + 1 >= super.numPlayers) {
            this.changeState(5);
         } else {
            ++super.currentPlayer;
            if(this.shouldAnnounce()) {
               GameScreen.showText("SPIELER " + (super.currentPlayer + 1) + " AN DER REIHE!", true, 131072, 0);
            }

            this.changeState(0);
         }

      }
   }

   protected final void initTiming() {
      super.timeLimit = 50;
      super.timeStep = 1;
   }

   public final int findLeader() {
      int leaderIndex = 0;
      int bestValue = FixedMath.mul(this.scores[0][0], this.scores[0][0]) + FixedMath.mul(this.scores[0][1], this.scores[0][1]);

      for(int i = 1; i < this.numPlayers; ++i) {
         int currentValue = FixedMath.mul(this.scores[i][0], this.scores[i][0]) + FixedMath.mul(this.scores[i][1], this.scores[i][1]);
         // The comparison is strict, so among equal sums the lowest player index wins.
         if(currentValue < bestValue) {
            leaderIndex = i;
            bestValue = currentValue;
         }
      }

      return leaderIndex;
   }

   public final void setActivePlayer(int activeIndex) {
      for(int i = 0; i < this.numPlayers; ++i) {
         if(i != activeIndex) {
            this.scores[i][0] = 655360;
            this.scores[i][1] = 655360;
         } else {
            this.scores[i][0] = 0;
            this.scores[i][1] = 0;
         }
      }

   }

   public final void paint(Graphics g) {
   }

   protected final boolean hasPendingThrow() {
      return this.pendingThrow != 0;
   }

   /**
    * Writes nothing when more than two players are in play. Otherwise it writes the base state and
    * then all four rows as eight ints, whatever numPlayers is, which is exactly what load reads
    * back.
    */
   protected final void save(DataOutputStream out) throws IOException {
      if(this.numPlayers > 2) {
         return;
      }

      super.save(out);

      for(int i = 0; i < 4; ++i) {
         out.writeInt(this.scores[i][0]);
         out.writeInt(this.scores[i][1]);
      }

   }

   public final boolean isGoodScore() {
      return false;
   }

   protected final void load(DataInputStream in) throws IOException {
      super.load(in);

      for(int i = 0; i < 4; ++i) {
         this.scores[i][0] = in.readInt();
         this.scores[i][1] = in.readInt();
      }

   }
}
