/*
 * Scores one unit for the game logic in 16.16 fixed-point arithmetic. computeForce folds position,
 * flag, angle and distance terms into steerForce and maps the result into the current state's
 * statTable range. computeSteer does a similar mapping into result. updateScore combines lock,
 * focus, role and stamina terms, then damps them by steerForce, so computeForce should run first
 * for the score to reflect the current force. computeTerm supplies the squared, normalized
 * distance that both force methods use, and copy makes an independent snapshot.
 */
package com.dorbeno.j2me.game;

import com.dorbeno.j2me.lib.sys.FixedMath;
import com.dorbeno.j2me.lib.sys.VectorUtil;

public final class Unit {
   /**
    * Each row is a {low, high} integer pair indexed by state, and the results are interpolated
    * between the two, so state must stay within 0..7. Row 0 maps every ratio to 0.
    */
   public static final int[][] statTable = new int[][]{{0, 0}, {10, 90}, {60, 100}, {40, 100}, {99, 100}, {10, 50}, {30, 80}, {50, 90}};
   int posX;
   int posY;
   int heading;
   int[] velocity = new int[2];
   int[] position = new int[2];
   int[] relative = new int[2];
   int angle;
   int flags;
   short slot;
   short partnerSlot;
   short trackIndex;
   short scale;
   short lockSlot = -1;
   short offsetIndex;
   short counter;
   /**
    * Bit set kept apart from flags; bit 0 adds a fixed 30.0 to the force.
    */
   int flagBits = 0;
   int steerForce;
   int state;
   int score;
   int stamina = 100;
   int result;
   static final int doubleUnit = World.lengthUnit * 2;
   static final int unitScale = World.lengthUnit;

   /**
    * Writes into the new unit's own arrays element by element, so the copy shares no arrays with
    * this unit.
    */
   protected final Unit copy() {
      Unit copy;
      (copy = new Unit()).posX = this.posX;
      copy.posY = this.posY;
      copy.heading = this.heading;
      copy.velocity[0] = this.velocity[0];
      copy.velocity[1] = this.velocity[1];
      copy.relative[0] = this.relative[0];
      copy.relative[1] = this.relative[1];
      copy.position[0] = this.position[0];
      copy.position[1] = this.position[1];
      copy.slot = this.slot;
      copy.partnerSlot = this.partnerSlot;
      copy.lockSlot = this.lockSlot;
      copy.offsetIndex = this.offsetIndex;
      copy.trackIndex = this.trackIndex;
      copy.scale = this.scale;
      copy.score = this.score;
      copy.state = this.state;
      copy.steerForce = this.steerForce;
      copy.angle = this.angle;
      copy.flags = this.flags;
      copy.flagBits = this.flagBits;
      copy.counter = this.counter;
      copy.stamina = this.stamina;
      copy.result = this.result;
      return copy;
   }

   final boolean isActiveState() {
      return this.state == 5 || this.state == 6 || this.state == 7;
   }

   public final void computeForce(Match match) {
      // State 0 leaves the force at zero and skips every term.
      this.steerForce = 0;
      if (this.state == 0) {
         return;
      }

      // weights below are 16.16 fixed-point values
      this.steerForce += FixedMath.mul(655360, this.posX);
      this.steerForce += FixedMath.mul(655360, FixedMath.abs(this.posY));
      if (this.flags != 0) {
         int flagCount = FixedMath.bitCount(this.flags);
         this.steerForce += 655360 * flagCount;
      }

      // Angle as a fraction of doubleUnit, capped at 1.0 and weighted by 20.0.
      int angleRatio = FixedMath.min(65536, FixedMath.div(this.angle, doubleUnit));
      this.steerForce += FixedMath.mul(angleRatio, 1310720);
      if (this.hasFlag(0)) {
         this.steerForce += 1966080;
      }

      int distanceRatio;
      // Inactive states measure from match.position[0] to the partner and add the squared term.
      // Active states (5, 6, 7) measure to the unit's own slot instead.
      if (!this.isActiveState()) {
         distanceRatio = FixedMath.min(65536, FixedMath.div(VectorUtil.distance(match.position[0], match.position[this.partnerSlot]), unitScale));
         this.steerForce += FixedMath.mul(distanceRatio, 4587520);
         int term = this.computeTerm(match);
         this.steerForce += FixedMath.mul(term, 1310720);
      } else {
         distanceRatio = FixedMath.min(65536, FixedMath.div(VectorUtil.distance(match.position[0], match.position[this.slot]), unitScale));
         this.steerForce += FixedMath.mul(distanceRatio, 4587520);
      }

      int limit = 6553600;
      // Caps the sum at 100.0 and divides by it, which gives a ratio of at most 1.0.
      this.steerForce = FixedMath.min(this.steerForce, 6553600);
      this.steerForce = FixedMath.div(this.steerForce, limit);
      // Maps the ratio into statTable[state]. For state 2 ({60, 100}), a ratio of 0.5 gives 60.0 +
      // 40.0 * 0.5 = 80.0, which the final shift turns into 80.
      int range = statTable[this.state][1] - statTable[this.state][0] < 0 ? -(-(statTable[this.state][1] - statTable[this.state][0]) << 16) : statTable[this.state][1] - statTable[this.state][0] << 16;
      int base = statTable[this.state][0] < 0 ? -(-statTable[this.state][0] << 16) : statTable[this.state][0] << 16;
      int scaled = FixedMath.mul(range, this.steerForce);
      this.steerForce = base + scaled;
      // Shifting the magnitude makes negative values truncate toward zero instead of toward minus
      // infinity.
      this.steerForce = this.steerForce < 0 ? -(-this.steerForce >> 16) : this.steerForce >> 16;
   }

   final void computeSteer(Match match) {
      // Uses half of unitScale, so the distance ratio reaches 1.0 at half the distance it does in
      // computeForce.
      int distanceRatio = FixedMath.min(65536, FixedMath.div(VectorUtil.distance(match.position[0], match.position[this.partnerSlot]), unitScale >> 1));
      int term;
      int weighted = FixedMath.mul(term = this.computeTerm(match), distanceRatio);
      int range = statTable[this.state][1] - statTable[this.state][0] < 0 ? -(-(statTable[this.state][1] - statTable[this.state][0]) << 16) : statTable[this.state][1] - statTable[this.state][0] << 16;
      int scaled;
      int base = statTable[this.state][0] < 0 ? -(-statTable[this.state][0] << 16) : statTable[this.state][0] << 16;
      scaled = FixedMath.mul(range, weighted);
      // result ends as a plain integer, not a fixed-point value.
      this.result = base + scaled;
      this.result = this.result < 0 ? -(-this.result >> 16) : this.result >> 16;
   }

   /**
    * Returns the square of a distance normalized by a per-state cap. In state 3, a distance of 6.0
    * against the 12.0 cap gives 0.5, which squares to 0.25. States outside 1..4 return 0.
    */
   final int computeTerm(Match match) {
      int term = 0;
      int distance;
      int clamped;
      switch(this.state) {
      case 1:
      case 2:
         distance = VectorUtil.distance(match.position[this.slot], World.anchors[this.trackIndex]);
         clamped = FixedMath.clamp(distance, 0, 5505024);
         term = FixedMath.div(clamped, 5505024);
         break;
      case 3:
         distance = VectorUtil.distance(match.position[this.partnerSlot], match.position[this.slot]);
         clamped = FixedMath.clamp(distance, 0, 786432);
         term = FixedMath.div(clamped, 786432);
         break;
      case 4:
         distance = World.zoneDistance(match.position[this.slot], this.scale);
         clamped = FixedMath.clamp(distance, 0, 1572864);
         term = FixedMath.div(clamped, 1572864);
      }

      return FixedMath.mul(term, term);
   }

   final void updateScore(Match match, int selector, int focusSlot) {
      this.score = 0;
      // A lockSlot of -1 means no lock. The gaps turn negative past 48.0 and 84.0, so distant
      // targets lower the score.
      if (this.lockSlot != -1) {
         int lockDistance = VectorUtil.distance(this.relative, match.position[this.lockSlot]);
         int lockGap = 3145728 - lockDistance;
         int lockRatio = FixedMath.div(lockGap, 3145728);
         this.score += FixedMath.mul(2621440, lockRatio);
         int anchorDistance = VectorUtil.distance(match.position[this.lockSlot], World.anchors[this.offsetIndex]);
         int anchorGap = 5505024 - anchorDistance;
         int anchorRatio = FixedMath.div(anchorGap, 5505024);
         this.score += FixedMath.mul(1310720, anchorRatio);
      }

      if (focusSlot != -1) {
         int focused = this.slot == focusSlot ? 1 : 0;
         if (focused != 0) {
            this.score += 1310720;
         }
      }

      if (this.state != 5 && this.state != 6) {
         this.score += 655360 * Roles.weight(this.slot);
         // The role-flag bonus applies only while the match has at most two role bits set.
         if (FixedMath.bitCount(match.flagsIn(Roles.mask)) <= 2) {
            int roleCount = FixedMath.bitCount(this.flags & Roles.mask);
            this.score += 655360 * roleCount;
         }
      } else {
         // Stamina is clamped at zero in place, so the deficit tops out at 100.
         this.stamina = FixedMath.max(0, this.stamina);
         this.score += 100 - this.stamina < 0 ? -(-(100 - this.stamina) << 16) : 100 - this.stamina << 16;
      }

      // steerForce is an integer here. The score is scaled by (100 - steerForce) / 100, so 30.0
      // with a force of 80 becomes 6.
      int forceFactor = 6553600 - (this.steerForce < 0 ? -(-this.steerForce << 16) : this.steerForce << 16);
      forceFactor = FixedMath.div(forceFactor, 6553600);
      this.score = FixedMath.mul(this.score, forceFactor);
      this.score = this.score < 0 ? -(-this.score >> 16) : this.score >> 16;
   }

   final boolean hasFlag(int bit) {
      // bit must be within 0..31.
      return (this.flagBits & 1 << bit) != 0;
   }

   final void setFlag(int bit) {
      this.flagBits |= 1 << bit;
   }
}
