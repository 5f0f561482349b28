/*
 * Runs a countdown darts leg on top of BaseDarts: each player starts from 301, 501 or 701 and
 * subtracts the total of each three-dart visit. onLanding adds each dart to the running visit
 * total pendingAction and detects busts, exact finishes, 180s and nine-dart finishes; it then sets
 * turnState, stateDuration and messageId. updateFrame waits out those timings and messages, then
 * applies the visit to the score and passes the turn. findCheckout, together with the shared
 * GameScreen checkout tables, drives both the on-screen route hint and the aim that
 * computeDartPosition picks. drawBoard and paintScene draw the player view and the score table
 * from the same fields, and saveState/loadState store the visit total and the per-player dart
 * counts around the base state.
 */
package com.dorbeno.j2me.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import com.dorbeno.j2me.lib.gfx.ScaledCanvas;
import com.dorbeno.j2me.lib.gfx.Sprite;
import com.dorbeno.j2me.lib.gui.layout.LayoutFonts;
import com.dorbeno.j2me.lib.sys.FixedPoint;
import com.dorbeno.j2me.lib.util.MultiLingual;

public final class CountdownDarts extends BaseDarts {
   /**
    * 0 while a visit is being thrown, 1 once the current player has checked out; updateFrame moves
    * from 1 to state 5.
    */
   private int turnState;
   /**
    * Id of the last message onLanding put up, or -1; updateFrame waits until GameScreen reports it
    * replaced before ending the step.
    */
   private int messageId;
   /**
    * Frame counter for the white flash in drawBoard; it counts 1 to 300, then resets to 0.
    */
   int flashFrame = 0;

   /**
    * Picks the start score from the game type (6 gives 301, 7 gives 701, any other 501) and resets
    * every player's per-leg counters.
    */
   public final void beginPlayerTurn(int player, int round) {
      int startScore = 501;
      if(MainMenuScreen.gameType == 6) {
         startScore = 301;
      }

      if(MainMenuScreen.gameType == 7) {
         startScore = 701;
      }

      // The three-dart visit length is set before the base call runs.
      this.defaultTurns = 3;
      super.beginPlayerTurn(player, round);

      for(int index = 0; index < this.playerCount; ++index) {
         this.playerScores[index] = startScore;
         // dartSectors holds the previous visit total that updateFrame compares against, seeded
         // with 90; dartMultipliers counts darts thrown in the leg and is checked against 9 for a
         // nine-dart finish.
         this.dartSectors[index] = 90;
         this.dartAngles[index] = 0;
         this.dartMultipliers[index] = 0;
      }

      this.turnState = 0;
   }

   /**
    * Returns the index of the checkout route whose total equals what the current player still
    * needs after this visit's darts, but only if the route fits in the darts left; otherwise -1.
    * With one dart thrown, routes of up to two darts are accepted.
    */
   protected final int findCheckout() {
      int remaining = this.playerScores[this.currentPlayer] - this.pendingAction;
      int checkout = -1;

      for(int index = 0; index < GameScreen.checkoutScores.length; ++index) {
         int total;
         // Only the low eight bits of each checkout entry are compared.
         if((total = GameScreen.checkoutScores[index] & 255) == remaining) {
            checkout = index;
            break;
         }
      }

      if(checkout != -1 && GameScreen.checkoutDartCounts[checkout] <= 3 - this.dartCount) {
         return checkout;
      } else {
         return -1;
      }
   }

   /**
    * Returns 1 for values 1–20, or 2 for an even one when preferDouble is set. Larger values give
    * 2 if they are a double of 1–20, else 3 if a treble of 1–20, else 0, as for 25 and 50. Doubles
    * are tried first: 36 gives 2 (D18), 57 gives 3 (T19), and 50 gives 0 because 25 is over 20.
    */
   protected final int getMultiplier(int value, boolean preferDouble) {
      int score = value;
      int half = value / 2;
      int third = value / 3;
      if(score <= 20) {
         if(preferDouble && value == half * 2) {
            return 2;
         } else {
            return 1;
         }
      } else if(value == half * 2 && half <= 20) {
         return 2;
      } else if(value == third * 3 && third <= 20) {
         return 3;
      } else {
         return 0;
      }
   }

   /**
    * Formats a segment total as S, D or T plus the base number, e.g. 60 gives "T20" and 16 with
    * preferDouble gives "D8"; a 0 multiplier maps 25 to "Outer Bull" and any other such value to
    * "Bull".
    */
   protected final String describeSegment(int value, boolean preferDouble) {
      int multiplier;
      if((multiplier = this.getMultiplier(value, preferDouble)) == 1) {
         return (new StringBuffer()).append("S").append(value).toString();
      } else if(multiplier == 2) {
         return (new StringBuffer()).append("D").append(value / 2).toString();
      } else if(multiplier == 3) {
         return (new StringBuffer()).append("T").append(value / 3).toString();
      } else {
         return value == 25?"Outer Bull":"Bull";
      }
   }

   /**
    * The visit total is cleared only on the first dart, so later darts keep adding to it; the hint
    * is then refreshed for the new remaining score.
    */
   protected final void startThrow() {
      super.startThrow();
      if(this.dartCount == 0) {
         this.pendingAction = 0;
      }

      this.showCheckoutHint();
   }

   /**
    * Builds a space-separated route from the dartThrows column, one entry per dart the route
    * needs, with only the last dart asking for a double. A two-dart route of 60 and 40 reads " T20
    * D20". It is shown for 524288 (8.0 in the 16.16 timing used here) only when no other message
    * is up and hints are enabled.
    */
   private void showCheckoutHint() {
      int checkout;
      if((checkout = this.findCheckout()) != -1) {
         String hint = "";
         byte dartsNeeded = GameScreen.checkoutDartCounts[checkout];

         for(int dart = 0; dart < dartsNeeded; ++dart) {
            hint = (new StringBuffer()).append(hint).append(" ").append(this.describeSegment(GameScreen.dartThrows[dart][checkout], dart == dartsNeeded - 1)).toString();
         }

         if(!GameScreen.isMessageShown() && GameApp.instance.isHintsEnabled()) {
            GameScreen.showMessage(hint, true, 524288, 1);
            return;
         }
      }

   }

   /**
    * Scores the landed dart into dartDistances and pendingAction, counts it for the player, then
    * resolves a bust, a finish or the next dart.
    */
   protected final void onLanding() {
      this.dartDistances[this.dartCount] = this.scoreDart(this.dartOffset);
      this.pendingAction += this.dartDistances[this.dartCount];
      this.dartMultipliers[this.currentPlayer] += 1;
      this.messageId = -1;
      // bust: finished without a double, left exactly 1, or went below zero
      if(this.playerScores[this.currentPlayer] == this.pendingAction && this.dartResults[this.dartCount] != 0 && this.dartResults[this.dartCount] != 5 || this.playerScores[this.currentPlayer] - this.pendingAction == 1 || this.playerScores[this.currentPlayer] - this.pendingAction < 0) {
         this.messageId = GameScreen.showMessage((new StringBuffer()).append("").append(MultiLingual.get(138)).append("").toString(), false, 98304, 1);

         // The dart slots after the bust repeat the last landed dart's position and hit zone.
         for(int dart = this.dartCount + 1; dart < this.defaultTurns; ++dart) {
            this.dartPositions[dart][0] = this.dartPositions[dart - 1][0];
            this.dartPositions[dart][1] = this.dartPositions[dart - 1][1];
            this.dartHitZones[dart] = this.dartHitZones[dart - 1];
         }

         // Clearing the total and setting dartCount to 2 ends the visit. With a nonzero score the
         // finish test below fails, so the else branch raises dartCount to 3, the visit length,
         // and the bust scores nothing.
         this.pendingAction = 0;
         this.dartCount = 2;
         this.remainingThrows = 0;
      }

      // An exact finish sets the score to 0 at once and switches to turnState 1, which updateFrame
      // turns into state 5 once stateDuration has passed.
      if(this.playerScores[this.currentPlayer] == this.pendingAction) {
         this.playerScores[this.currentPlayer] = 0;
         this.turnState = 1;
         this.stateDuration = 65536;
         // A finish on the ninth dart of the leg counts as a nine-darter only in game types 0 and
         // 1; it gets the longer 524288 hold and message 140.
         if(this.dartMultipliers[this.currentPlayer] == 9 && (MainMenuScreen.gameType == 0 || MainMenuScreen.gameType == 1)) {
            this.isGameOver = true;
            this.stateDuration = 524288;
            this.messageId = GameScreen.showMessage((new StringBuffer()).append("").append(MultiLingual.get(140)).append("").toString(), false, this.stateDuration, 1);
            return;
         }
      } else {
         ++this.dartCount;
         // A visit totalling 180 raises isGameOver with a 524288 hold; updateFrame clears the flag
         // once that hold has elapsed.
         if(this.pendingAction == 180) {
            this.isGameOver = true;
            this.messageId = GameScreen.showMessage((new StringBuffer()).append("").append(MultiLingual.get(139)).append("").toString(), false, 196608, 1);
            this.stateDuration = 524288;
         } else {
            this.stateDuration = 65536;
            // After the last dart of the visit, the hint is hidden and the target rate is set over
            // the hold.
            if(this.dartCount >= this.defaultTurns) {
               GameScreen.hideMessage();
               GameScreen.setTargetRate(65536, this.stateDuration);
            }
         }

         this.turnState = 0;
      }

   }

   public final void updateFrame() {
      if(this.turnState == 0) {
         // For a nine-dart count, or a 180 below, the flag is cleared and animFrame reset to -1
         // once the hold ends; without the flag, the target rate is set for the remaining half of
         // the hold.
         if(this.dartMultipliers[this.currentPlayer] == 9) {
            // half of the state duration in 16.16 fixed point
            int half = ((this.stateDuration ^ 0x8000) & 0x8000000) != 0?-(int)(-this.stateDuration * 32768L >> 16):(int)(this.stateDuration * 32768L >> 16);
            if(this.isGameOver) {
               if(this.stateTime > this.stateDuration) {
                  this.isGameOver = false;
                  BaseDarts.animFrame = -1;
               }
            } else {
               GameScreen.setTargetRate(65536, this.stateDuration - half);
            }
         }

         if(this.pendingAction == 180) {
            int half = ((this.stateDuration ^ 0x8000) & 0x8000000) != 0?-(int)(-this.stateDuration * 32768L >> 16):(int)(this.stateDuration * 32768L >> 16);
            if(this.isGameOver) {
               if(this.stateTime > this.stateDuration) {
                  this.isGameOver = false;
                  BaseDarts.animFrame = -1;
               }
            } else {
               GameScreen.setTargetRate(65536, this.stateDuration - half);
            }
         }

         // Nothing advances until messageId has been replaced and the hold is over; a visit still
         // in progress just returns to state 0 for the next dart.
         if(GameScreen.isMessageReplaced(this.messageId) && this.stateTime > this.stateDuration) {
            if(this.dartCount == this.defaultTurns) {
               int difference;
               // The change from the previous visit total becomes a 16.16 step of difference/256.
               // For 100 after 90, 10 << 32 shifted down by 24 bits gives 2560, about 0.039.
               int adjustment = (int)(((long)((difference = this.pendingAction - this.dartSectors[this.currentPlayer]) < 0?-(-difference << 16):difference << 16) << 16) / 16777216L);
               this.dartAngles[this.currentPlayer] += adjustment;
               // The running value is clamped to 0..65536 (0.0 to 1.0).
               this.dartAngles[this.currentPlayer] = this.dartAngles[this.currentPlayer] < 0?0:(this.dartAngles[this.currentPlayer] > 65536?65536:this.dartAngles[this.currentPlayer]);
               // This visit's total becomes the base for the next comparison; a bust visit has
               // total 0 and leaves the score unchanged.
               this.dartSectors[this.currentPlayer] = this.pendingAction;
               this.playerScores[this.currentPlayer] -= this.pendingAction;
               // In game type 1 the turn passes only while the score is above zero; in other game
               // types it always passes.
               if(MainMenuScreen.gameType == 1) {
                  if(this.playerScores[this.currentPlayer] > 0) {
                     ++this.currentPlayer;

                     // The loops wrap the index into 0..playerCount-1. After a single increment at
                     // most one subtraction runs, e.g. 2 with two players becomes 0.
                     while(this.currentPlayer < 0) {
                        this.currentPlayer += this.playerCount - 1 - 0 + 1;
                     }

                     while(this.currentPlayer > this.playerCount - 1) {
                        this.currentPlayer -= this.playerCount - 1 - 0 + 1;
                     }
                  }
               } else {
                  ++this.currentPlayer;

                  while(this.currentPlayer < 0) {
                     this.currentPlayer += this.playerCount - 1 - 0 + 1;
                  }

                  while(this.currentPlayer > this.playerCount - 1) {
                     this.currentPlayer -= this.playerCount - 1 - 0 + 1;
                  }
               }

               // The prompt names the player now due to throw, numbered from 1.
               if(this.isComputerControlled()) {
                  GameScreen.showMessage((new StringBuffer()).append("").append(MultiLingual.get(114)).append(" ").append(this.currentPlayer + 1).append(" ").append(MultiLingual.get(115)).append("").toString(), true, 131072, 0);
               }

               GameScreen.hideMessage();
            }

            this.setState(0);
            return;
         }
      } else if(this.turnState == 1 && this.stateTime > this.stateDuration) {
         this.isGameOver = false;
         GameScreen.setTargetRate(0, 196608);
         this.setState(5);
      }

   }

   /**
    * Sets lastScore to the segment and lastMultiplier to the multiplier to aim at. A known
    * checkout route comes first, then scoring on T20 while more than 61 remains, then a direct
    * double.
    */
   protected final void computeDartPosition() {
      int checkout;
      if((checkout = this.findCheckout()) != -1) {
         // A route that opens on 25 or 50 aims at that raw value with multiplier 1.
         if(GameScreen.dartThrows[0][checkout] == 25 || GameScreen.dartThrows[0][checkout] == 50) {
            this.lastScore = GameScreen.dartThrows[0][checkout];
            this.lastMultiplier = 1;
            return;
         }

         // Only a one-dart route must end on a double, so only then is a double preferred.
         // lastScore is the base number: 57 gives T19.
         boolean lastDart = GameScreen.checkoutDartCounts[checkout] == 1;
         this.lastMultiplier = this.getMultiplier(GameScreen.dartThrows[0][checkout], lastDart);
         this.lastScore = GameScreen.dartThrows[0][checkout] / this.lastMultiplier;
         return;
      }

      int remaining;
      // With no route found and more than 61 left, the aim stays on treble 20.
      if((remaining = this.playerScores[this.currentPlayer] - this.pendingAction) > 61) {
         this.lastScore = 20;
         this.lastMultiplier = 3;
         return;
      }

      // Exactly 50 left means the bull, marked by multiplier 0.
      if(remaining == 50) {
         this.lastScore = 50;
         this.lastMultiplier = 0;
         return;
      }

      // An even score up to 40 is finished directly, e.g. 32 gives D16.
      if((remaining & 1) == 0 && remaining <= 40) {
         this.lastScore = remaining >> 1;
         this.lastMultiplier = 2;
         return;
      }

      int setup;
      // Otherwise the dart aims to leave 2, so setup is what it should score; 27 left makes setup
      // 25, the outer bull.
      if((setup = remaining - 2) == 25) {
         this.lastScore = 25;
         this.lastMultiplier = 0;
         return;
      }

      int treble;
      // treble ends as setup / 3 rounded down, which is at most 19 because setup is at most 59.
      for(treble = 0; (treble + 1) * 3 <= setup; ++treble) {
         ;
      }

      if(treble != 0) {
         // An even remainder after the treble leaves a double. 47 left gives setup 45 and T15,
         // leaving 2. 45 left gives setup 43 with an odd remainder, so T13 is used instead,
         // leaving 6.
         if((setup - treble * 3 & 1) == 0) {
            this.lastScore = treble;
            this.lastMultiplier = 3;
            return;
         }

         if(treble > 1) {
            this.lastScore = treble - 1;
            this.lastMultiplier = 3;
            return;
         }
      }

      int doubleValue;
      // doubleValue ends as setup / 2 rounded down and is used only if that leaves an even
      // remainder.
      for(doubleValue = 0; (doubleValue + 1) * 2 <= setup; ++doubleValue) {
         ;
      }

      if(doubleValue != 0 && (setup - doubleValue * 2 & 1) == 0) {
         this.lastScore = doubleValue;
         this.lastMultiplier = 2;
         return;
      }

      int single;
      // The fallback single equals setup, e.g. 3 left gives S1, leaving 2.
      for(single = 0; single + 1 <= setup; ++single) {
         ;
      }

      this.lastScore = single;
      this.lastMultiplier = 1;
   }

   /**
    * Returns the first player whose score is 0, or -1 while nobody has finished.
    */
   public final int getWinner() {
      for(int player = 0; player < this.playerCount; ++player) {
         if(this.playerScores[player] == 0) {
            return player;
         }
      }

      return -1;
   }

   /**
    * Sets the given player's score to 0 and every other player's to 501, whatever start score the
    * game type uses.
    */
   public final void setMode(int winner) {
      for(int player = 0; player < this.playerCount; ++player) {
         if(player != winner) {
            this.playerScores[player] = 501;
         } else {
            this.playerScores[player] = 0;
         }
      }

   }

   /**
    * Draws the player view each frame and refreshes the checkout hint first.
    */
   public final void drawBoard(Graphics graphics, int x, int y) {
      this.showCheckoutHint();
      // Game types 1 and 2 use one background and the rest the pub one. Each sprite loads on first
      // use, is kept in GameScreen, and is tiled over twice the screen width starting left of
      // rectLeft.
      if(MainMenuScreen.gameType == 1 || MainMenuScreen.gameType == 2) {
         if(GameScreen.sideViewBackground == null) {
            GameScreen.sideViewBackground = Sprite.loadSprite("player-side-view-background_00.png");
         }

         GameScreen.tileFill(graphics, GameScreen.sideViewBackground, 0, -GameScreen.rectLeft.x, GameScreen.rectLeft.y, ScaledCanvas.screenWidth << 1, GameScreen.rectLeft.height, 0);
      } else {
         if(GameScreen.pubBackgroundSprite == null) {
            GameScreen.pubBackgroundSprite = Sprite.loadSprite("player-side-view-pub-background_00.png");
         }

         GameScreen.tileFill(graphics, GameScreen.pubBackgroundSprite, 0, -GameScreen.rectLeft.x, GameScreen.rectLeft.y, ScaledCanvas.screenWidth << 1, GameScreen.rectLeft.height, 0);
      }

      // In state 5 of game types 1 and 2, unless flashes are disabled, a 300-frame cycle fills the
      // screen white on frames divisible by 29, 34 or 47 (29, 34, 47, 58, 68 …).
      if((MainMenuScreen.gameType == 1 || MainMenuScreen.gameType == 2) && this.state == 5 && !GameApp.instance.flashDisabled) {
         if(this.flashFrame < 300) {
            ++this.flashFrame;
            if(this.flashFrame % 29 == 0 || this.flashFrame % 34 == 0 || this.flashFrame % 47 == 0) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, ScaledCanvas.screenWidth, ScaledCanvas.screenHeight);
            }
         } else {
            this.flashFrame = 0;
         }
      }

      // States 2 and 3 draw mode 3 and state 5 draws the winner in mode 1. Other states from 2 up
      // draw mode 1 once 32768 (0.5) has passed in a 180 visit, and mode 3 otherwise.
      if(this.state >= 2) {
         if(this.state <= 3) {
            GameScreen.drawStack(graphics, this.currentPlayer, 3, x, y, this.displayValue, false, this.displayValue);
            return;
         }

         if(this.state == 5) {
            GameScreen.drawStack(graphics, this.getWinner(), 1, x, y, this.displayValue, false, this.displayValue);
            return;
         }

         int maximum = this.pendingAction == 180?1:0;
         if(this.stateTime >= 32768 && maximum != 0) {
            GameScreen.drawStack(graphics, this.currentPlayer, 1, x, y, this.displayValue, false, this.displayValue);
         } else {
            GameScreen.drawStack(graphics, this.currentPlayer, 3, x, y, this.displayValue, false, this.displayValue);
         }

         return;
      }

      // Below state 2, state 1 with a checkout available plays a 0.7 lean: 0.15 in, 0.4 held, and
      // the remaining 0.15 back out.
      int hintDuration = FixedPoint.stringToFP("0.7");
      int leanIn = FixedPoint.stringToFP("0.15");
      int hold = FixedPoint.stringToFP("0.4");
      int leanOut = hintDuration - (leanIn + hold);
      boolean showHint = this.findCheckout() != -1 && this.stateTime < hintDuration && this.state == 1;
      int hintOffset = 0;
      if(showHint) {
         int reach = ScaledCanvas.toScreenX(16);
         int reachFixed = reach < 0?-(-reach << 16):reach << 16;
         int fraction;
         if(this.stateTime < leanIn + hold) {
            // fraction rises from 0 to 65536 over leanIn, stays capped through the hold, then
            // falls back to 0 over leanOut; at stateTime 0.075 it is 32768.
            fraction = Math.min(65536, (int)(((long)this.stateTime << 16) / leanIn));
         } else {
            fraction = 65536 - (int)(((long)(this.stateTime - leanIn - hold) << 16) / leanOut);
         }

         // fixed-point product, converted back to an integer offset
         int product = ((reachFixed ^ fraction) & 0x8000000) != 0?-(int)((long)-reachFixed * fraction >> 16):(int)((long)reachFixed * fraction >> 16);
         // The sign-preserving shift turns the 16.16 product back into whole pixels: a reach of 16
         // with fraction 32768 gives an offset of 8.
         hintOffset = product < 0?-(-product >> 16):product >> 16;
      }

      GameScreen.drawStack(graphics, this.currentPlayer, 2, x, y, this.displayValue, showHint, hintOffset);
   }

   /**
    * Draws the score table at the right screen edge and the visit total centred in the space to
    * its left.
    */
   public final void paintScene(Graphics graphics) {
      String legsLabel = "Legs";
      // Column widths come from the small font. The name column fits the sample widest name plus
      // three paddings and the 7-pixel marker, and the stats column fits "Legs" and "501". padding
      // is eight times the text's vertical inset in a row.
      int textOffset = (GameScreen.buttonSprite.getHeight2(0) - LayoutFonts.smallFont.getHeight()) / 2;
      short rowHeight = GameScreen.buttonSprite.getHeight2(0);
      String widestName = "Barneveld";
      int padding = (textOffset < 0?-textOffset:textOffset) * 8;
      int nameWidth = padding * 3 + LayoutFonts.smallFont.stringWidth(widestName) + 7;
      int markerOffset = (GameScreen.buttonSprite.getHeight2(0) - 7) / 2;
      short dividerWidth = GameScreen.frameSprite.getWidth2(0);
      short legsWidth = LayoutFonts.smallFont.stringWidth(legsLabel);
      short scoreWidth = LayoutFonts.smallFont.stringWidth("501");
      int statsWidth = padding * 3 + legsWidth + scoreWidth;
      int tableWidth = nameWidth + dividerWidth + statsWidth;
      int tableX = ScaledCanvas.screenWidth - tableWidth;
      short tableY = GameScreen.activeRect.y;
      // playerCount is taken from the menu's game mode here, with 1 raised to 2, so a one-player
      // mode still lists two rows.
      this.playerCount = MainMenuScreen.gameMode;
      if(this.playerCount == 1) {
         this.playerCount = 2;
      }

      GameScreen.tileFill(graphics, GameScreen.iconSprite, 0, tableX, tableY, tableWidth, GameScreen.iconSprite.getHeight2(0), 0);
      int headerTextY = tableY + (GameScreen.iconSprite.getHeight2(0) - LayoutFonts.smallFont.getHeight()) / 2;
      LayoutFonts.smallFont.drawString(graphics, legsLabel, tableX + nameWidth + dividerWidth + padding, headerTextY, BaseDarts.labelFont);
      int rowY = tableY + GameScreen.iconSprite.getHeight2(0);

      for(int row = 0; row < this.playerCount; ++row) {
         GameScreen.tileFill(graphics, GameScreen.buttonSprite, 0, tableX, rowY, nameWidth, GameScreen.buttonSprite.getHeight2(0), 10263708);
         LayoutFonts.smallFont.drawString(graphics, GameScreen.playerNames[GameScreen.indices[row]], tableX + padding, rowY + textOffset, BaseDarts.labelFont);
         GameScreen.tileFill(graphics, GameScreen.frameSprite, 0, tableX + nameWidth, rowY, dividerWidth, GameScreen.frameSprite.getHeight2(0), 0);
         GameScreen.tileFill(graphics, GameScreen.cursorSprite, 0, tableX + nameWidth + dividerWidth, rowY, statsWidth, GameScreen.cursorSprite.getHeight2(0), 2701162);
         String legsText = (new StringBuffer()).append("").append(GameScreen.legsWon[row]).toString();
         int legsX = tableX + nameWidth + dividerWidth + padding + (legsWidth - LayoutFonts.smallFont.stringWidth(legsText)) / 2;
         if(GameScreen.elapsedFrames != 1) {
            LayoutFonts.smallFont.drawString(graphics, legsText, legsX, rowY + textOffset, BaseDarts.labelFont);
         }

         // In state 5 every row shows 0 instead of the stored score.
         String scoreText = this.state != 5?(new StringBuffer()).append("").append(this.playerScores[row]).toString():"0";
         int scoreX = tableX + nameWidth + dividerWidth + padding * 2 + legsWidth + (scoreWidth - LayoutFonts.smallFont.stringWidth(scoreText)) / 2;
         if(GameScreen.elapsedFrames != 1) {
            LayoutFonts.smallFont.drawString(graphics, scoreText, scoreX, rowY + textOffset, BaseDarts.labelFont);
         }

         if(GameScreen.elapsedFrames == 1) {
            // In the bull-off's throwing step (elapsedFrames 1) all text is hidden, and the marker follows the app's current game
            // rather than this one.
            if(GameApp.gameScreen.playerTwo.currentPlayer == row) {
               int markerX = tableX + nameWidth - (padding + 7);
               int markerY = rowY + markerOffset;
               graphics.setColor(16777215);
               graphics.fillRect(markerX, markerY, 7, 7);
               graphics.setColor(0);
               graphics.drawRect(markerX, markerY, 7, 7);
            }
         } else if(this.currentPlayer == row) {
            int markerX = tableX + nameWidth - (padding + 7);
            int markerY = rowY + markerOffset;
            graphics.setColor(16777215);
            graphics.fillRect(markerX, markerY, 7, 7);
            graphics.setColor(0);
            graphics.drawRect(markerX, markerY, 7, 7);
         }

         rowY += rowHeight;
      }

      if(this.state != 5) {
         // The >> 1 applies after the subtraction, so the total is centred in the strip from 0 to
         // tableX; turnY likewise centres it within activeRect's height.
         int turnX = tableX - LayoutFonts.mediumFont.stringWidth((new StringBuffer()).append("").append(this.pendingAction).toString()) >> 1;
         int turnY = GameScreen.activeRect.height - LayoutFonts.mediumFont.getHeight() >> 1;
         if(GameScreen.elapsedFrames != 1) {
            LayoutFonts.mediumFont.drawString(graphics, (new StringBuffer()).append("").append(this.pendingAction).toString(), turnX, GameScreen.activeRect.y + turnY, BaseDarts.labelFont);
         }
      }

   }

   /**
    * Writes nothing with more than two players. Otherwise it writes the visit total, then the base
    * state, then each player's dart count, the order loadState reads back.
    */
   protected final void saveState(DataOutputStream stream) throws IOException {
      if(this.playerCount > 2) {
         return;
      }

      stream.writeInt(this.pendingAction);
      super.saveState(stream);

      for(int player = 0; player < this.playerCount; ++player) {
         stream.writeInt(this.dartMultipliers[player]);
      }

   }

   public final boolean isTurnComplete() {
      return false;
   }

   /**
    * Reads in saveState's order and sizes the per-player loop by the current playerCount, so that
    * count must match the one used when saving.
    */
   protected final void loadState(DataInputStream stream) throws IOException {
      this.pendingAction = stream.readInt();
      super.loadState(stream);

      for(int player = 0; player < this.playerCount; ++player) {
         this.dartMultipliers[player] = stream.readInt();
      }

   }
}
