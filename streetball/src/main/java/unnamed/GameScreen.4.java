package unnamed;

import com.dorbeno.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameScreen extends Screen implements GameEventListener {
   public static int savedValue = 0;
   public static int courtCenter = GameScreen.courtWidth_shift - 5;
   public MenuGroup ball = new MenuGroup();
   public Command actionButton = new Command(false);
   public Command frontWheel = new Command(true);
   public Command challengeLoadItem = new Command(true);
   public Command hood = new Command(true);
   public Command bottomSensor = new Command(true);
   public Command item4 = new Command(true);
   public Command bottomList = new Command(true);
   public GlyphSheet aimSprite;
   public GlyphSheet aimSource;
   public GlyphSheet accuracyArrowSprite;
   public static int activeIndex = -1;
   public int offsetX = 0;
   public int offsetY = 0;
   public int[] posX = new int[2];
   public int[] posY = new int[2];
   public int[] energy = new int[4];
   public int[] jumpPower = new int[2];
   public int[] lapScores = new int[2];
   public int currentAngle = GameScreen.courtWidth_shift < 0 ? -(-GameScreen.courtWidth_shift << 16) : GameScreen.courtWidth_shift << 16;
   public int actionIndex = 0;
   public int targetX = 0;
   public int targetY = 0;
   public int ballStartX = 0;
   public int ballStartY = 0;
   public int dragX = 0;
   public int delayTicks = 0;
   public int dirX = 0;
   public int dirY = 0;
   public int gravity2 = MathUtil.parse("0.3");
   public int phase = 0;
   public int attackStep = 0;
   public int durationIdle = MathUtil.parse("60");
   public int countdown = MathUtil.parse("15");
   public int hitCooldown = 0;
   public int bounceCooldown = 0;
   public int blockTimer = 0;
   public int invulnTimer = 0;
   public int attackCount = 0;
   public int bumpCount = 0;
   public int comboIndex = 0;
   public boolean isOver = false;
   public int cooldown = 0;
   public boolean dead = false;
   public int currentAction = 0;
   public int currentAnim = 0;
   public int[] shiftTable = {0, -2, 1, 2, -2, 3, -1};
   public int stepIndex = 0;
   public boolean finished = false;
   public boolean blingAwarded = false;
   public static boolean isMuted = false;
   public static boolean challengeSaveDirty = false;
   public static boolean isDebug = false;
   public int aiMode = 0;
   public static int gameMode = GameUtil.QUICKPLAY_MODE;
   public static String firstName = "";
   public static String player2Name = "";
   public static int currentLevel = 1;
   public int height;
   public int bumpTimer = 0;
   public int bannerPhase = 0;
   public int pathLength = 16;
   public int[] pathPosX = new int[pathLength];
   public int[] pathPosY = new int[pathLength];
   public int[] pathVelX = new int[pathLength];
   public int[] pathVelY = new int[pathLength];
   public boolean crashFlag = false;
   public byte[] hitOrder = {0, 1, 2};
   public int ballSpeedTarget = Screen2.toScreenX(50);
   public int comboCount = 0;
   private int currentPlayer = 0;
   public int aiChoice = 0;
   public int timeSeconds = GameScreen.courtWidth_shift;
   public boolean pendingReset = false;
   public int cooldown2 = 0;
   private int highscoreFlashTimer = 0;
   public int candidateIndex;
   public boolean canDash;
   private int autoSaveTimer;

   // Positions and speeds are 16.16 fixed point; the shifts by 16 convert them to whole pixels.
   private void updateState3() {
      int gr = 0;
      int gc = 0;
      int bl = 0;
      // These two checks run in this order, so when both flags start true, pendingReset wins: dead
      // is cleared first and the second check then finds it false.
      if (this.pendingReset) {
         this.dead = false;
      }

      if (this.dead) {
         this.pendingReset = false;
      }

      switch(this.phase) {
      case 0:
         return;
      case 1: {
         if (this.crashFlag) {
            int roll = GameUtil.randomInt(0, 100);
            // A crash reflects vertical speed at 30% strength, so a downward 2.0 becomes an upward
            // 0.6 after rounding.
            this.delayTicks = -roundFixed(MathUtil.mul(this.delayTicks, MathUtil.parse("0.3")));
            // A roll of 33 falls in neither of the first two ranges and takes the else branch,
            // which stops horizontal motion.
            if (roll >= 0 && roll < 33) {
               this.dragX = MathUtil.mul(this.dragX, MathUtil.parse("0.3"));
            } else if (roll >= 34 && roll < 66) {
               // The two negations cancel, so this branch gives the same 30% horizontal speed as
               // the first one.
               this.dragX = -MathUtil.mul(this.dragX, -MathUtil.parse("0.3"));
            } else {
               this.dragX = MathUtil.mul(this.dragX, MathUtil.parse("0.0"));
            }

            this.phase = 4;
            this.crashFlag = false;
            return;
         }

         this.delayTicks += this.gravity2;
         this.ballStartX += MathUtil.mul(GameApp.fp_deltatime, this.dirX * 15);
         this.targetX = this.ballStartX;
         // While actionIndex is 0, a height of 24 or more marks the shot as dead and a height of 8
         // or less marks it for reset. Heights from 9 to 23 leave both flags as they were.
         if (this.actionIndex == 0 && this.height >= 24) {
            this.pendingReset = false;
            this.dead = true;
         }

         if (this.actionIndex == 0 && this.height <= 8) {
            this.pendingReset = true;
            this.dead = false;
         }

         if (this.ballStartY >= this.targetY) {
            if (this.pendingReset) {
               // A shot marked for reset moves at scale 75 instead of 50, so it covers half as
               // much ground again each frame.
               this.targetY += roundFixed(MathUtil.mul(GameApp.fp_deltatime, this.delayTicks * 75));
               this.ballStartY += roundFixed(MathUtil.mul(GameApp.fp_deltatime, this.dirY * 75));
            } else {
               this.targetY += roundFixed(MathUtil.mul(GameApp.fp_deltatime, this.delayTicks * 50));
               this.ballStartY += roundFixed(MathUtil.mul(GameApp.fp_deltatime, this.dirY * 50));
            }

            // The ground line is at pixel row 75, and 4915200 is 75 << 16. The shadow is never
            // allowed above that row.
            if ((this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16) < 75) {
               this.ballStartY = 4915200;
            }
         } else {
            // When the ball drops below its shadow, it keeps 80% of its vertical speed and starts
            // bouncing in phase 5.
            this.delayTicks = roundFixed(MathUtil.mul(this.delayTicks, MathUtil.parse("0.8")));
            this.phase = 5;
         }

         // The shift rounds toward zero on both sides, so -1.5 gives -1 and not -2.
         int screenX = Screen2.toScreenX(this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16);
         int screenY = Screen2.toScreenY(this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16);
         int shadowY = Screen2.toScreenY(this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16);
         if (this.pendingReset) {
            // For a reset shot, the round ends once the shadow reaches row 75. endRound adds 2
            // points if isNearGoal passes and 3 points if it does not.
            if (shadowY <= 75) {
               if (this.actionIndex == 0) {
                  if (this.isNearGoal(0)) {
                     this.endRound(1);
                     return;
                  }

                  this.endRound(2);
                  return;
               }

               if (this.isNearGoal(1)) {
                  this.endRound(1);
               } else {
                  this.endRound(2);
               }

               // canDash only flips when actionIndex is not 0. The branch for actionIndex 0
               // returns before it gets here.
               this.canDash = !this.canDash;
               return;
            }

            // A reset shot that is still on screen continues with the bounds checks below. If it
            // has left the screen, the round is reset and the aim range is rolled again.
            if (screenY - this.offsetY <= Screen2.screenHeight && screenY - this.offsetY >= 0 && screenX - this.offsetX >= 0 && screenX - this.offsetX <= Screen2.screenWidth) {
               break;
            }

            this.resetRound();
            this.randomizeAimRange();
            return;
         }

         // This is the scoring window: screen rows 19 to 32, within 8 scaled pixels of column 110.
         // Dead shots cannot score.
         if (!this.dead && screenY > 18 && screenY <= 32) {
            if (screenX >= 110 - Screen2.toScreenX(8) && screenX <= 110 + Screen2.toScreenX(8)) {
               if (this.actionIndex == 0) {
                  if (this.isNearGoal(0)) {
                     this.endRound(1);
                     return;
                  }

                  this.endRound(2);
                  return;
               }

               if (this.isNearGoal(1)) {
                  this.endRound(1);
               } else {
                  this.endRound(2);
               }

               this.canDash = !this.canDash;
               return;
            }

            break;
         }

         // The rim and backboard area, or anything above row 10, sends the ball back at 30% of its
         // speed on both axes.
         if (screenX >= 92 && screenX <= 128 && screenY <= 24 || screenY < 10) {
            this.delayTicks = -roundFixed(MathUtil.mul(this.delayTicks, MathUtil.parse("0.3")));
            this.dragX = MathUtil.mul(this.dragX, MathUtil.parse("0.3"));
            if (this.pendingReset) {
               if (this.actionIndex == 0) {
                  if (this.isNearGoal(0)) {
                     this.endRound(1);
                     return;
                  }

                  this.endRound(2);
               }

               return;
            }

            this.phase = 4;
         }

         if (screenY - this.offsetY <= Screen2.screenHeight && screenY - this.offsetY >= 0 && screenX - this.offsetX >= 0 && screenX - this.offsetX > Screen2.screenWidth) {
            return;
         }

         break;
      }
      case 2:
         this.targetX += this.dragX;
         // During the reset drop, gravity is quadrupled and vertical speed counts double, so the
         // ball falls in quickly.
         this.targetY += this.delayTicks << 1;
         this.delayTicks += this.gravity2 << 2;
         // Landing on row 75 either passes the turn down the hitOrder using bumpCount, or restarts
         // the round. The restart keeps 70% of the speed and flips it upward.
         if ((this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) >= 75) {
            int landed = 0;
            if (this.currentPlayer == 0) {
               if (isEndState(this.currentAction)) {
               }
            } else {
               this.restartRound();
            }

            if (this.bumpCount > 0) {
               // With bumpCount 1 this reads hitOrder[1], and with bumpCount 2 it reads
               // hitOrder[0]. A value above 2 would index below zero.
               this.startTurn(this.hitOrder[2 - this.bumpCount]);
               break;
            }

            this.delayTicks = MathUtil.mul(this.delayTicks, MathUtil.parse("0.7"));
            this.restartRound();
            this.delayTicks = -this.delayTicks;
            return;
         }
         break;
      case 3:
         if ((this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16) < 75) {
            // A resting ball is clamped to the ground row, and its shadow is kept under it.
            this.targetY = 4915200;
         }

         this.ballStartY = this.targetY;
         this.pickActiveCar();
         break;
      case 4:
         // The ball only moves sideways if its next position is still inside the bounds. Vertical
         // motion and gravity always apply.
         if (this.isInsideBounds((this.targetX + MathUtil.mul(GameApp.fp_deltatime, this.dragX * 50) < 0 ? -(-(this.targetX + MathUtil.mul(GameApp.fp_deltatime, this.dragX * 50)) >> 16) : this.targetX + MathUtil.mul(GameApp.fp_deltatime, this.dragX * 50) >> 16) - this.offsetX, this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16)) {
            this.targetX += MathUtil.mul(GameApp.fp_deltatime, this.dragX * 30);
         }

         this.targetY += roundFixed(MathUtil.mul(GameApp.fp_deltatime, this.delayTicks * 50));
         this.ballStartY += roundFixed(MathUtil.mul(GameApp.fp_deltatime, this.delayTicks * 5));
         this.delayTicks += this.gravity2;
         if (this.targetY >= this.ballStartY) {
            this.phase = 5;
            return;
         }
         break;
      case 5: {
         // nextX is the next whole-pixel X relative to the camera, scaled by ballSpeedTarget. It
         // is used for the wall tests below.
         int nextX = (this.targetX + MathUtil.mul(GameApp.fp_deltatime, this.dragX * this.ballSpeedTarget) < 0 ? -(-(this.targetX + MathUtil.mul(GameApp.fp_deltatime, this.dragX * this.ballSpeedTarget)) >> 16) : this.targetX + MathUtil.mul(GameApp.fp_deltatime, this.dragX * this.ballSpeedTarget) >> 16) - this.offsetX;
         int bounced = 0;
         if (!this.isInsideBounds(nextX, this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16)) {
            if (this.isInsideBounds(nextX, this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16)) {
               this.dragX = MathUtil.mul(this.dragX, MathUtil.parse("0.6"));
            } else if (nextX > Screen2.toScreenX(150)) {
               if (this.dragX > MathUtil.parse("1.0")) {
                  this.dragX = -MathUtil.mul(this.dragX, MathUtil.parse("0.6"));
               } else {
                  this.dragX = MathUtil.parse("-0.6");
               }
            } else if (this.dragX < MathUtil.parse("-1.0")) {
               this.dragX = -MathUtil.mul(this.dragX, MathUtil.parse("0.6"));
            } else {
               this.dragX = MathUtil.parse("0.6");
            }
         }

         this.targetX += MathUtil.mul(GameApp.fp_deltatime, this.dragX * 30);
         this.targetY += MathUtil.mul(GameApp.fp_deltatime, this.delayTicks * Screen2.toScreenY(50));
         this.delayTicks += this.gravity2;
         if (this.targetY >= this.ballStartY && this.delayTicks > 0) {
            // 131072 is 2.0 in fixed point. A bounce slower than that settles onto the floor, and
            // ballSpeedTarget then drains by 4 each frame before the ball moves to phase 3.
            if (this.delayTicks < 131072) {
               this.targetY = this.ballStartY;
               if (this.ballSpeedTarget > 0) {
                  this.ballSpeedTarget -= 4;
                  return;
               }

               this.ballSpeedTarget = 0;
               this.phase = 3;
               return;
            }

            if (this.isInsideBounds(nextX, this.ballStartY < 0 ? -(-this.ballStartY >> 16) : this.ballStartY >> 16)) {
               this.dragX = MathUtil.mul(this.dragX, MathUtil.parse("0.6"));
            } else {
               this.dragX = -MathUtil.mul(this.dragX, MathUtil.parse("0.6"));
            }

            // Each floor bounce keeps 75% of the vertical speed, reversed in direction.
            this.delayTicks = -MathUtil.mul(this.delayTicks, MathUtil.parse("0.75"));
            this.pickActiveCar();
            return;
         }
         break;
      }
      case 6: {
         int screenX = Screen2.toScreenX(this.targetX < 0 ? -(-this.targetX >> 16) : this.targetX >> 16) - this.offsetX;
         int screenY = Screen2.toScreenY(this.targetY < 0 ? -(-this.targetY >> 16) : this.targetY >> 16);
         // Once all pathLength recorded samples have been replayed, the round ends with the same
         // scoring as a live shot.
         if (this.comboCount >= this.pathLength) {
            this.comboCount = 0;
            if (this.actionIndex == 0) {
               if (this.isNearGoal(0)) {
                  this.endRound(1);
               } else {
                  this.endRound(2);
               }
            } else {
               if (this.isNearGoal(1)) {
                  this.endRound(1);
               } else {
                  this.endRound(2);
               }

               this.canDash = !this.canDash;
            }
         } else {
            // Replay the recorded path, converting whole pixels back to fixed point.
            this.targetX = this.pathPosX[this.comboCount] + this.offsetX < 0 ? -(-(this.pathPosX[this.comboCount] + this.offsetX) << 16) : this.pathPosX[this.comboCount] + this.offsetX << 16;
            // Y subtracts offsetY while X adds offsetX. The recorded path stores the two axes
            // relative to the camera in opposite directions.
            this.targetY = this.pathPosY[this.comboCount] - this.offsetY < 0 ? -(-(this.pathPosY[this.comboCount] - this.offsetY) << 16) : this.pathPosY[this.comboCount] - this.offsetY << 16;
            this.ballStartX = this.pathVelX[this.comboCount] + this.offsetX < 0 ? -(-(this.pathVelX[this.comboCount] + this.offsetX) << 16) : this.pathVelX[this.comboCount] + this.offsetX << 16;
            this.ballStartY = this.pathVelY[this.comboCount] - this.offsetY < 0 ? -(-(this.pathVelY[this.comboCount] - this.offsetY) << 16) : this.pathVelY[this.comboCount] - this.offsetY << 16;
            ++this.comboCount;
         }

         if (screenY - this.offsetY <= Screen2.screenHeight && screenY - this.offsetY >= 0 && screenX - this.offsetX >= 0 && screenX - this.offsetX > Screen2.screenWidth) {
            return;
         }
         break;
      }
      default:
         break;
      }

   }

   private void restartRound() {
      this.resetRound();
   }

   /**
    * This does nothing while the scoring cooldown is running, so a reset is skipped during that
    * time. Otherwise it places the two players again, in 16.16 fixed point, for whoever
    * currentPlayer says moves next.
    */
   private void resetRound() {
      if (this.cooldown > 0) {
         return;
      }

      this.initPositions();
      this.phase = 0;
      if (this.currentPlayer == 0) {
         this.posX[1] = 7208960;
         this.posY[1] = 9830400;
         this.posX[0] = 7208960;
         this.posY[0] = 5898240;
         this.actionIndex = 1;
         this.setAnimation(3);
         this.playAction(1, 8);
      } else {
         this.posX[0] = 7208960;
         this.posY[0] = 9830400;
         this.posX[1] = 7208960;
         this.posY[1] = 5898240;
         this.actionIndex = 0;
         this.setAnimation(1);
         this.playAction(33, 8);
      }

      this.attackStep = 0;
      if (this.phase == 0) {
      }

      this.aiMode = 0;
      this.bumpCount = 0;
      this.comboIndex = 0;
      this.randomizeAimRange();
      // An overrun costs 75.0 of jump power, and the result is clamped at zero.
      if (this.isOver) {
         this.jumpPower[this.currentPlayer] -= 4915200;
         this.isOver = false;
      }

      if (this.jumpPower[this.currentPlayer] < 0) {
         this.jumpPower[this.currentPlayer] = 0;
      }

   }

   private void clearMotion() {
      this.dragX = 0;
      this.delayTicks = 0;
   }

   /**
    * points selects the award: 0 gives 1 point, 1 gives 2 points, 2 gives 3 points. Any other
    * value adds nothing. The ball is then recentred for the phase 2 drop.
    */
   private void endRound(int points) {
      this.timeSeconds = this.currentAngle < 0 ? -(-this.currentAngle >> 16) : this.currentAngle >> 16;
      this.dragX = 0;
      this.delayTicks = 0;
      this.targetX = 110 - (this.aimSprite.frameWidth(0) >> 1) < 0 ? -(-(110 - (this.aimSprite.frameWidth(0) >> 1)) << 16) : 110 - (this.aimSprite.frameWidth(0) >> 1) << 16;
      this.targetY = 1179648;
      this.phase = 2;
      this.stepIndex = this.shiftTable.length - 1;
      // By default the player who did not score gets the next turn. If the opponent is in a climb
      // state, the turn goes to the other side instead.
      this.currentPlayer = this.actionIndex;
      if (this.actionIndex == 1) {
         if (isClimbState(this.currentAnim)) {
            this.currentPlayer = 0;
         }
      } else if (isClimbState(this.currentAction)) {
         this.currentPlayer = 1;
      }

      if (points == 0) {
         this.lapScores[this.currentPlayer]++;
      } else if (points == 1) {
         this.lapScores[this.currentPlayer] += 2;
      } else if (points == 2) {
         this.lapScores[this.currentPlayer] += 3;
      }

      this.spawnTimed(110, 18, 16711680, 8);
      this.pendingReset = false;
      // Only a scoring shot by player 0 starts the 30-frame cooldown that blocks resetRound.
      if (points > 0 && this.actionIndex == 0) {
         this.cooldown = 30;
      }

      this.candidateIndex = -1;
   }

   private void tickTimers() {
      if (this.invulnTimer > 0) {
         --this.invulnTimer;
      }

      if (this.blockTimer > 0) {
         --this.blockTimer;
      }

      if (this.hitCooldown > 0) {
         --this.hitCooldown;
      }

      if (this.bounceCooldown > 0) {
         --this.bounceCooldown;
      }

      if (this.attackCount > 0) {
         --this.attackCount;
      }

   }

   private void unlockRewards() {
      GameApp.blingUnlocked[GameApp.playerIndices[0]]++;
      // The unlocked count is capped at 3, so the check below is always true and blingAwarded is
      // always set.
      if (GameApp.blingUnlocked[GameApp.playerIndices[0]] > 3) {
         GameApp.blingUnlocked[GameApp.playerIndices[0]] = 3;
      }

      if (GameApp.blingUnlocked[GameApp.playerIndices[0]] <= 3) {
         this.blingAwarded = true;
      }

      switch(GameApp.iCurrentLevel) {
      case 0:
         GameApp.unlockLevel(0);
         GameApp.iLocation = 0;
         break;
      case 1:
         GameApp.unlockLevel(1);
         GameApp.iLocation = 1;
         break;
      case 2:
         GameApp.unlockLevel(2);
         GameApp.iLocation = 2;
         break;
      case 3:
         GameApp.unlockLevel(3);
         GameApp.iLocation = 3;
         break;
      case 4:
         GameApp.unlockAllLevels();
         GameApp.iLocation = 0;
         break;
      case 5:
         GameApp.unlockAllLevels();
         GameApp.iLocation = 1;
         break;
      case 6:
         GameApp.unlockAllLevels();
         GameApp.iLocation = 2;
         break;
      default:
         break;
      }

      GameApp.autoSave();
   }

   /**
    * currentAngle is the round clock in 16.16 seconds. After it reaches zero, the result waits 91
    * more frames before it is decided.
    */
   private void updateRoundTimer() {
      this.currentAngle -= GameApp.fp_deltatime;
      // These debug flags override the score on every frame. When several are set, the last one
      // wins.
      if (GameApp.bAlwaysDraw) {
         this.lapScores[0] = 1;
         this.lapScores[1] = 1;
      }

      if (GameApp.bAlwaysWin) {
         this.lapScores[0] = 1;
         this.lapScores[1] = 0;
      }

      if (GameApp.bAlwaysLose) {
         this.lapScores[0] = 0;
         this.lapScores[1] = 1;
      }

      if (this.currentAngle <= 0) {
         this.currentAngle = 0;
         if (this.cooldown2 > 90) {
            this.cooldown2 = 0;
            this.autoSaveTimer = 0;
            if (this.lapScores[0] < this.lapScores[1]) {
               activeIndex = 3;
               GameApp.deleteGame();
            } else if (this.lapScores[0] > this.lapScores[1]) {
               activeIndex = 2;
               if (gameMode == GameUtil.CHALLENGE_MODE) {
                  // A challenge win moves on to the next opponent. Winning against the last one
                  // deletes the save and sets activeIndex to 5.
                  if (GameApp.iCurrentLevel < Challenge.defaultOpponents[GameApp.playerIndices[0]].length - 1) {
                     GameApp.iCurrentLevel++;
                     this.unlockRewards();
                     this.saveHighscore(this.lapScores[0]);
                  } else {
                     GameApp.deleteGame();
                     activeIndex = 5;
                  }
               } else {
                  this.saveHighscore(this.lapScores[0]);
               }
            } else {
               if (gameMode == GameUtil.CHALLENGE_MODE) {
               }

               this.saveHighscore(this.lapScores[0]);
               activeIndex = 6;
            }

            this.bannerPhase = 0;
            this.aiChoice = GameUtil.randomInt(0, 3);
            this.finished = true;
            return;
         }

         ++this.cooldown2;
      }

   }

   private void saveHighscore(int score) {
      if (gameMode == GameUtil.QUICKPLAY_MODE) {
         // Only a score that beats the stored one is saved, so a tie does not overwrite it.
         if (score > GameApp.highscoreQuickplay.getScore(GameApp.playerIndices[0])) {
            GameApp.highscoreQuickplay.setScore(GameApp.playerIndices[0], this.lapScores[0], this.lapScores[1], Challenge.playerName(GameApp.playerIndices[1]));
            GameApp.saveQuickScores();
            this.highscoreFlashTimer = 60;
         }
      } else if (score > GameApp.highscoreChallenge.getScore(GameApp.playerIndices[0])) {
         GameApp.highscoreChallenge.setScore(GameApp.playerIndices[0], this.lapScores[0], this.lapScores[1], Challenge.playerName(GameApp.playerIndices[1]));
         GameApp.saveChallengeScores();
         this.highscoreFlashTimer = 60;
      }

   }

   /**
    * The read order must match the order of the writes exactly. Any exception is swallowed, which
    * leaves the fields read before it updated and the rest unchanged.
    */
   public static void readQuickSave(DataInputStream dis) throws IOException {
      try {
         GameApp.iLocation = dis.readInt();
         GameApp.iCurrentLevel = dis.readInt();
         GameApp.playerIndices[0] = dis.readInt();
         GameApp.playerIndices[1] = dis.readInt();
         Challenge.setPlayer(0, GameApp.playerIndices[0]);
         Challenge.setPlayer(1, GameApp.playerIndices[1]);
         firstName = Challenge.playerName(GameApp.playerIndices[0]);
         player2Name = Challenge.playerName(GameApp.playerIndices[1]);
         GameApp.iCurrentHeadgear = dis.readInt();
         GameApp.iCurrentEyewear = dis.readInt();
         GameApp.iCurrentTop = dis.readInt();
         GameApp.iCurrentBling = dis.readInt();
         currentLevel = GameApp.iLocation;
         GameApp.gameScreen.lapScores[0] = dis.readInt();
         GameApp.gameScreen.lapScores[1] = dis.readInt();
         savedValue = dis.readInt();
      } catch (Exception e) {
         e.printStackTrace();
      }

      isDebug = false;
      challengeSaveDirty = false;
      isMuted = false;
   }

   public static void writeQuickSave(DataOutputStream dos) {
      try {
         // currentLevel is written in the slot that the reader loads into iLocation. readQuickSave
         // then copies iLocation back into currentLevel.
         dos.writeInt(currentLevel);
         dos.writeInt(GameApp.iCurrentLevel);
         dos.writeInt(GameApp.playerIndices[0]);
         dos.writeInt(GameApp.playerIndices[1]);
         dos.writeInt(GameApp.iCurrentHeadgear);
         dos.writeInt(GameApp.iCurrentEyewear);
         dos.writeInt(GameApp.iCurrentTop);
         dos.writeInt(GameApp.iCurrentBling);
         dos.writeInt(GameApp.gameScreen.lapScores[0]);
         dos.writeInt(GameApp.gameScreen.lapScores[1]);
         dos.writeInt(savedValue);
         GameApp.iQuickLoadAvailable = 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameApp.autoSave();
      isDebug = false;
      challengeSaveDirty = false;
      isMuted = false;
   }

   public static void readChallengeSave(DataInputStream dis) throws IOException {
      try {
         GameApp.iLocation = dis.readInt();
         GameApp.iCurrentLevel = dis.readInt();
         GameApp.playerIndices[0] = dis.readInt();
         GameApp.playerIndices[1] = dis.readInt();
         GameApp.iCurrentHeadgear = dis.readInt();
         GameApp.iCurrentEyewear = dis.readInt();
         GameApp.iCurrentTop = dis.readInt();
         GameApp.iCurrentBling = dis.readInt();
         currentLevel = GameApp.iLocation;
         GameApp.gameScreen.lapScores[0] = dis.readInt();
         GameApp.gameScreen.lapScores[1] = dis.readInt();
         savedValue = dis.readInt();
      } catch (Exception e) {
         e.printStackTrace();
      }

      isDebug = false;
      challengeSaveDirty = false;
      isMuted = false;
   }

   public static void writeChallengeSave(DataOutputStream dos) {
      try {
         dos.writeInt(currentLevel);
         dos.writeInt(GameApp.iCurrentLevel);
         dos.writeInt(GameApp.playerIndices[0]);
         dos.writeInt(GameApp.playerIndices[1]);
         dos.writeInt(GameApp.iCurrentHeadgear);
         dos.writeInt(GameApp.iCurrentEyewear);
         dos.writeInt(GameApp.iCurrentTop);
         dos.writeInt(GameApp.iCurrentBling);
         dos.writeInt(GameApp.gameScreen.lapScores[0]);
         dos.writeInt(GameApp.gameScreen.lapScores[1]);
         dos.writeInt(savedValue);
         GameApp.iChallengeLoadAvailable = 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

      GameApp.autoSave();
      isDebug = false;
      challengeSaveDirty = false;
      isMuted = false;
   }

   public static void writeLocation(DataOutputStream dos) {
      try {
         dos.writeInt(GameApp.iLocation);
         dos.writeInt(GameApp.iCurrentLevel);
         dos.writeInt(GameApp.playerIndices[0]);
         dos.writeInt(GameApp.playerIndices[1]);
         dos.writeInt(GameApp.iCurrentHeadgear);
         dos.writeInt(GameApp.iCurrentEyewear);
         dos.writeInt(GameApp.iCurrentTop);
         dos.writeInt(GameApp.iCurrentBling);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static void readLocation(DataInputStream dis) throws IOException {
      try {
         GameApp.iLocation = dis.readInt();
         GameApp.iCurrentLevel = dis.readInt();
         GameApp.playerIndices[0] = dis.readInt();
         GameApp.playerIndices[1] = dis.readInt();
         GameApp.iCurrentHeadgear = dis.readInt();
         GameApp.iCurrentEyewear = dis.readInt();
         GameApp.iCurrentTop = dis.readInt();
         GameApp.iCurrentBling = dis.readInt();
         // Unlike the other readers, this one sets currentLevel to iLocation plus one.
         currentLevel = GameApp.iLocation + 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void recalcLayout() {
      // The height is recomputed from the visible items only, one font line each, so hidden items
      // take up no space.
      this.ball.bounds.height = 0;

      for(int index = 0; index < this.ball.items.size(); ++index) {
         Command item;
         if (!(item = (Command)this.ball.items.elementAt(index)).hidden) {
            this.ball.bounds.height += GameUtil.font.getHeight();
         }
      }

   }

   private void setupScene() {
      this.buildMenuItems();
      this.ball.add(this.actionButton);
      this.ball.add(this.frontWheel);
      this.ball.add(this.challengeLoadItem);
      this.ball.add(this.item4);
      this.ball.add(this.bottomList);
      this.ball.add(this.bottomSensor);
      this.ball.owner = this;
      this.recalcLayout();
      this.ball.bounds.width = (short)Screen2.screenWidth;
      this.ball.bounds.x = 0;
      // recalcLayout has to run before this line, because the menu is centred vertically using the
      // height it sets.
      this.ball.bounds.y = (short)((Screen2.screenHeight - this.ball.bounds.height) / 2);
      this.ball.start();
   }
}
