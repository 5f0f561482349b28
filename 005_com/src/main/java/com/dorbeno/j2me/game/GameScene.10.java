/*
 * Emits particle bursts and maps input for a game screen. spawnParticles fills free slots of the
 * parallel particle arrays with 16.16 fixed-point values. onKeyInput records whether a key action
 * was accepted. chooseSwipeDirection turns a two-point drag or a direction index into a facing
 * value and an action for sendAction.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedMath;
import javax.microedition.lcdui.Image;
import unnamed.GameScreen;
import unnamed.GroupSprite;
import unnamed.Listener;
import unnamed.Screen;

public final class GameScene extends Screen implements Listener {

   private static Image sprite;
   private GroupSprite effectsA = new GroupSprite(true);
   private GroupSprite effectsD = new GroupSprite(true);
   private GroupSprite effectsE = new GroupSprite(true);
   private GroupSprite bottomSegments = new GroupSprite(true);
   static int state = -1;
   private int[] posX;
   private int[] posY;
   private int difficulty;
   private int mode;
   int maxEnemies;
   public static boolean paused;
   /**
    * Parallel arrays indexed by slot; a slot is free while particleAlive holds 0.
    */
   private int[] particleX;
   private int[] particleY;
   private int[] particleVX;
   private int[] particleVY;
   private int[] particleType;
   private int[] particleSize;
   private int[] particleAlive;
   private int particleCount;
   private int lastKeyAction;
   private int actionCount;

   // Emits bursts of 16 particles at the given point; particleCount is the countdown between bursts.
   private void spawnParticles(int sourceX, int sourceY, int count, int spawnY) {
      // Each pass either emits a burst, resetting the countdown to 60 and using up one of spawnY
      // bursts, or ticks the countdown down, so every burst after the first costs 60 extra passes.
      int remaining = spawnY;
      while(remaining > 0) {
         if(this.particleCount == 0) {
            for(int n = 0; n < 16; ++n) {
               // Each of the 16 rounds claims the first free slot; with none free the round emits
               // nothing, yet the burst still counts.
               for(int slot = 0; slot < this.particleAlive.length; ++slot) {
                  if(this.particleAlive[slot] != 0) {
                     continue;
                  }

                  this.particleAlive[slot] = 1;
                  this.particleType[slot] = 0;
                  // positions are 16.16 fixed point
                  this.particleX[slot] = sourceX < 0?-(-sourceX << 16):sourceX << 16;
                  this.particleY[slot] = sourceY < 0?-(-sourceY << 16):sourceY << 16;
                  switch(this.particleType[slot]) {
                  case 0: {
                     int angle = RandomUtil.randomInt(0, 255);
                     this.particleSize[slot] = 655360;
                     // Speed runs from 7 to 22 whole units, the angle from 0 to 255.
                     int speed = 6 + RandomUtil.randomInt(1, 16);
                     int speedFx = speed < 0?-(-speed << 16):speed << 16;
                     int angleFx = angle < 0?-(-angle << 16):angle << 16;
                     this.particleVX[slot] = ((speedFx ^ FixedMath.interpolate(angleFx)) & 0x8000000) != 0?-(int)((long)-speedFx * FixedMath.interpolate(angleFx) >> 16):(int)((long)speedFx * FixedMath.interpolate(angleFx) >> 16);
                     // The vertical part samples interpolate at the angle plus 4194304, which is
                     // 64 in 16.16, a quarter of the angle range.
                     this.particleVY[slot] = ((speedFx ^ FixedMath.interpolate(angleFx + 4194304)) & 0x8000000) != 0?-(int)((long)-speedFx * FixedMath.interpolate(angleFx + 4194304) >> 16):(int)((long)speedFx * FixedMath.interpolate(angleFx + 4194304) >> 16);
                     break;
                  }
                  default:
                     break;
                  }
                  break;
               }
            }

            this.particleCount = 60;
            --remaining;
            continue;
         }

         --this.particleCount;
      }
   }

   private void onKeyInput(int actionId) {
      // Actions 9, 10 and 11 are always accepted; other ids count only from 0 to actionCount - 1.
      if(actionId != 9 && actionId != 10 && actionId != 11) {
         if(actionId >= 0 && actionId < this.actionCount) {
            RandomUtil.randomInt(0, this.actionCount - 5);
            this.lastKeyAction = 1;
         }
      } else {
         this.lastKeyAction = 1;
      }
   }

   private void chooseSwipeDirection(int dir) {
      if(this.mode == 17) {
         // The larger axis of the drag from point 0 to point 1 wins, ties going horizontal: from
         // (10,5) to (40,15) the x span 30 beats 10 and x grows, so difficulty becomes 2 and
         // action 6 is sent unless isWalkState(1) holds.
         if(Math.abs(this.posX[0] - this.posX[1]) >= Math.abs(this.posY[0] - this.posY[1])) {
            if(this.posX[1] > this.posX[0]) {
               this.difficulty = 2;
               if(!isWalkState(1)) {
                  this.sendAction(6);
               }
            } else {
               this.difficulty = 3;
               if(!isWalkState(1)) {
                  this.sendAction(4);
               }
            }
         } else if(this.posY[1] > this.posY[0]) {
            this.difficulty = 0;
            if(!isWalkState(1)) {
               this.sendAction(7);
            }
         } else {
            this.difficulty = 1;
            if(!isWalkState(1)) {
               this.sendAction(5);
            }
         }
      } else if(this.mode == 15) {
         // Any index outside 0 to 7 changes nothing.
         switch(dir) {
         case 0:
         case 1:
         case 6:
         case 7:
            this.difficulty = 3;
            this.sendAction(4);
            break;
         case 2:
         case 3:
         case 4:
         case 5:
            this.difficulty = 2;
            this.sendAction(6);
         }
      }

   }

   private static int snapToPixel(int n) {
      // Drops the fraction toward zero, scales the whole part and shifts it back to 16.16, so 3.5
      // becomes the scaled value of 3 with no fraction.
      n = GameScreen.scaleYToPixels(n < 0?-(-n >> 16):n >> 16) < 0?-(-GameScreen.scaleYToPixels(n < 0?-(-n >> 16):n >> 16) << 16):GameScreen.scaleYToPixels(n < 0?-(-n >> 16):n >> 16) << 16;
      return n;
   }
}
