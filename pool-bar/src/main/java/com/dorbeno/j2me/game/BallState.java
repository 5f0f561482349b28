/*
 * Holds one candidate shot's evaluation data and turns it into 16.16 fixed-point numbers.
 * computeScore builds score from speed, modifier bits, distance and flags. computeRating scales
 * that score by a factor taken from Route geometry, chosen by state, and maps the result into the
 * LIMITS band for that state. computePriority combines closeness, target preference, timer and the
 * score left over. computeRating and computePriority both read score, so computeScore must run
 * first for them to see current values. States 3 and 4 count as placed, and states 3, 4 and 6
 * always get a zero score and a zero rating.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedPoint;

public final class BallState {
   short extra;
   int[] targetPos;
   int velocityX;
   int velocityY;
   int spin;
   int[] lastPos = new int[2];
   int[] prevPos = new int[2];
   short targetIndex;
   short pocketIndex;
   short nearestIndex = -1;
   short holeIndex;
   int priority;
   int state;
   private int score;
   int rating;
   int distance;
   int modifier;
   private int flagBits = 0;
   short power;
   /**
    * Starts at 100.0, so a placed ball adds nothing in computePriority until the timer drops below
    * that.
    */
   int timer = 100 << 16;
   /**
    * Low and high rating bounds in whole units, indexed by state 0..7; a state outside that range
    * throws in computeRating. Rows of {0, 0} pin the rating to 0.
    */
   private static int[][] LIMITS = new int[][]{{10, 50}, {20, 60}, {0, 0}, {0, 0}, {0, 0}, {60, 80}, {0, 0}, {70, 100}};

   public BallState() {
      this.targetPos = new int[2];
   }

   /**
    * Builds a new instance with its own arrays and copies every field element by element, so
    * changing the copy's position arrays leaves this one untouched.
    */
   protected final BallState copy() {
      BallState result = new BallState();
      result.velocityX = this.velocityX;
      result.velocityY = this.velocityY;
      result.spin = this.spin;
      result.lastPos[0] = this.lastPos[0];
      result.lastPos[1] = this.lastPos[1];
      result.targetPos[0] = this.targetPos[0];
      result.targetPos[1] = this.targetPos[1];
      result.prevPos[0] = this.prevPos[0];
      result.prevPos[1] = this.prevPos[1];
      result.targetIndex = this.targetIndex;
      result.pocketIndex = this.pocketIndex;
      result.nearestIndex = this.nearestIndex;
      result.extra = this.extra;
      result.holeIndex = this.holeIndex;
      result.priority = this.priority;
      result.state = this.state;
      result.score = this.score;
      result.rating = this.rating;
      result.distance = this.distance;
      result.modifier = this.modifier;
      result.flagBits = this.flagBits;
      result.power = this.power;
      result.timer = this.timer;
      return result;
   }

   final boolean isPlaced() {
      return this.state == 3 || this.state == 4;
   }

   public final void computeScore() {
      this.score = 0;
      switch(this.state) {
      case 3:
      case 4:
      case 6:
         break;
      default:
         // All values are 16.16 fixed point
         this.score += ((10 << 16 ^ (this.velocityX < 0 ? -this.velocityX : this.velocityX)) & 0x8000000) != 0 ? -((int)((long)(-10 << 16) * (long)(this.velocityX < 0 ? -this.velocityX : this.velocityX) >> 16)) : (int)((long)(10 << 16) * (long)(this.velocityX < 0 ? -this.velocityX : this.velocityX) >> 16);
         this.score += ((10 << 16 ^ (this.velocityY < 0 ? -this.velocityY : this.velocityY)) & 0x8000000) != 0 ? -((int)((long)(-10 << 16) * (long)(this.velocityY < 0 ? -this.velocityY : this.velocityY) >> 16)) : (int)((long)(10 << 16) * (long)(this.velocityY < 0 ? -this.velocityY : this.velocityY) >> 16);
         if(this.modifier != 0) {
            this.score += 5 << 16;
            // A second bonus of 5 applies when more than one modifier bit is set, so the modifier
            // adds 0, 5 or 10.
            if(FixedPoint.getBitCount(this.modifier) > 1) {
               this.score += 5 << 16;
            }
         }

         // Expresses distance as a 16.16 fraction of a fixed divisor; the next line weights it by
         // 50.
         int distanceRatio = (int)(((long)this.distance << 16) / 12683768L);
         this.score += ((50 << 16 ^ distanceRatio) & 0x8000000) != 0 ? -((int)((long)(-distanceRatio) * (50 << 16) >> 16)) : (int)((long)distanceRatio * (50 << 16) >> 16);
         if(this.hasFlag(0)) {
            this.score += 30 << 16;
         }

         if(this.hasFlag(1)) {
            this.score += 10 << 16;
         }

         // Divides the raw sum by 120 and multiplies by 100; for example, a raw 10.0 gives 655360
         // * 65536 / 7864320 = 5461, and times 100 gives 546100, about 8.33.
         this.score = (int)(((long)this.score << 16) / 7864320L);
         this.score *= 100;
      }
   }

   final void computeRating(Route route) {
      if(this.state != 3 && this.state != 4 && this.state != 6) {
         int factor = 65536;
         switch(this.state) {
         case 0: {
            // State 0 uses the length from ball 0 to the target; the clamp caps the factor at
            // 3374769 / 8879793, about 0.38.
            int shotLength = FixedPoint.sqrt_bits((int)((long)(route.points[0][0] - route.points[this.targetIndex][0]) * (long)(route.points[0][0] - route.points[this.targetIndex][0]) >> 16) + (int)((long)(route.points[0][1] - route.points[this.targetIndex][1]) * (long)(route.points[0][1] - route.points[this.targetIndex][1]) >> 16));
            int clamped = shotLength < 0 ? 0 : (shotLength > 3374769 ? 3374769 : shotLength);
            factor = (int)(((long)clamped << 16) / 8879793L);
            break;
         }
         case 1: {
            // State 1 uses how far ball 0 lies from the target-to-hole line, clamped to 0..64 so
            // the factor runs from 0 to 1.0.
            int cutDistance = Court.distanceToSegment(route.points[this.targetIndex], Court.holes[this.holeIndex], route.points[0]);
            int clamped = cutDistance < 0 ? 0 : (cutDistance > 64 << 16 ? 64 << 16 : cutDistance);
            factor = (int)(((long)clamped << 16) / 4194304L);
            break;
         }
         case 5: {
            // State 5 uses the gap between the pocket ball and the target, clamped to 12 units, so
            // the factor runs from 0 to 1.0.
            int pocketGap = FixedPoint.sqrt_bits((int)((long)(route.points[this.pocketIndex][0] - route.points[this.targetIndex][0]) * (long)(route.points[this.pocketIndex][0] - route.points[this.targetIndex][0]) >> 16) + (int)((long)(route.points[this.pocketIndex][1] - route.points[this.targetIndex][1]) * (long)(route.points[this.pocketIndex][1] - route.points[this.targetIndex][1]) >> 16));
            int clamped = pocketGap < 0 ? 0 : (pocketGap > 12 << 16 ? 12 << 16 : pocketGap);
            factor = (int)(((long)clamped << 16) / 786432L);
            break;
         }
         case 7: {
            // State 7 uses the target's distance to its hole, clamped to 84 units, so the factor
            // runs from 0 to 1.0.
            int holeGap = FixedPoint.sqrt_bits((int)((long)(route.points[this.targetIndex][0] - Court.holes[this.holeIndex][0]) * (long)(route.points[this.targetIndex][0] - Court.holes[this.holeIndex][0]) >> 16) + (int)((long)(route.points[this.targetIndex][1] - Court.holes[this.holeIndex][1]) * (long)(route.points[this.targetIndex][1] - Court.holes[this.holeIndex][1]) >> 16));
            int clamped = holeGap < 0 ? 0 : (holeGap > 84 << 16 ? 84 << 16 : holeGap);
            factor = (int)(((long)clamped << 16) / 5505024L);
            break;
         }
         default:
            break;
         }

         this.rating = 0;
         // Computes score * factor, divides it by 100 to get a fraction, and places that fraction
         // between low and high. For example, state 5 with score 50.0 and factor 1.0 gives 0.5 of
         // the 60..80 band, which is 70.0.
         this.rating = ((this.score ^ factor) & 0x8000000) != 0 ? -((int)((long)(-this.score) * factor >> 16)) : (int)((long)this.score * factor >> 16);
         int low = LIMITS[this.state][0] << 16;
         int high = LIMITS[this.state][1] << 16;
         int span = high - low;
         this.rating = (int)(((long)this.rating << 16) / 6553600L);
         this.rating = low + (((span ^ this.rating) & 0x8000000) != 0 ? -((int)((long)(-span) * this.rating >> 16)) : (int)((long)span * this.rating >> 16));
         return;
      }

      this.rating = 0;
   }

   final void computePriority(Route route, int preferredTarget) {
      this.priority = 0;
      if(this.nearestIndex != -1) {
         // Closeness is (48 - distance) / 48 between targetPos and the nearest ball: 1.0 when they
         // coincide and negative beyond 48 units. It is then weighted by 50.
         int closeness = (int)(((long)((48 << 16) - FixedPoint.sqrt_bits((int)((long)(this.targetPos[0] - route.points[this.nearestIndex][0]) * (long)(this.targetPos[0] - route.points[this.nearestIndex][0]) >> 16) + (int)((long)(this.targetPos[1] - route.points[this.nearestIndex][1]) * (long)(this.targetPos[1] - route.points[this.nearestIndex][1]) >> 16))) << 16) / 3145728L);
         this.priority += ((50 << 16 ^ closeness) & 0x8000000) != 0 ? -((int)((long)(-50 << 16) * (long)closeness >> 16)) : (int)((long)(50 << 16) * (long)closeness >> 16);
      }

      if(preferredTarget != -1 && this.targetIndex == preferredTarget) {
         this.priority += 10 << 16;
      }

      if(this.state == 3 || this.state == 4) {
         // The clamp is stored back, so a negative timer stays reset to 0 after this call.
         this.timer = 0 > this.timer ? 0 : this.timer;
         this.priority += (100 << 16) - this.timer;
      } else {
         this.priority += 30 << 16;
      }

      // Scales the total by (100 - score) / 100, so a higher score lowers the priority, and a
      // score of exactly 100 makes it 0.
      int remaining = (int)(((long)((100 << 16) - this.score) << 16) / 6553600L);
      this.priority = ((this.priority ^ remaining) & 0x8000000) != 0 ? -((int)((long)(-this.priority) * remaining >> 16)) : (int)((long)this.priority * remaining >> 16);
   }

   final boolean hasFlag(int bit) {
      // The bit index is taken as 0..31; in computeScore, flag 0 adds 30 and flag 1 adds 10.
      return (this.flagBits & 1 << bit) != 0;
   }

   final void setFlag(int bit) {
      this.flagBits |= 1 << bit;
   }
}
